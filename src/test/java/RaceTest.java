import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1's race: from its ring a race against three racers along route 0, lost and retried, then won. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass public static void start() {
        LevelTest.newGame(1);
        MidletHarness.serially(() -> {             // the safe house and the scope are done, the race offered
            byte[] s = (byte[]) MidletHarness.get("missionStates");
            s[7] = (byte) (s[7] & ~0x3F | 2 << 4 | 2 << 6);
            s[8] = (byte) (s[8] & ~3 | 1);
        });
    }

    static int mission() { return MissionTest.mission(); }

    /** Puts the player's car on a place of the route (a box of zone 0) and waits a few frames. */
    static void driveInto(int place) {
        MidletHarness.serially(() -> {
            Object p = LevelTest.player();
            int x = (Integer) MidletHarness.call("zonePlaceX", 0, place), y = (Integer) MidletHarness.call("zonePlaceY", 0, place);
            MidletHarness.setOf(p, "x", x + (12 << 8));
            MidletHarness.setOf(p, "y", y + (12 << 8));
        });
        MidletHarness.waitFrames(3);
    }

    static void startFromTheRing() {
        MidletHarness.serially(() -> {             // a walk to the ring, skipped
            Object p = LevelTest.player();
            MidletHarness.setOf(p, "x", (Integer) MidletHarness.call("zonePlaceX", 0, 3) + (8 << 8));
            MidletHarness.setOf(p, "y", (Integer) MidletHarness.call("zonePlaceY", 0, 3) + (8 << 8));
        });
        MidletHarness.waitFor("the race starts", () -> mission() == 2, 5000);
        raceStart();
    }

    static void raceStart() {
        MidletHarness.waitForState(6, 5000);     // the map again, as a race
        MidletHarness.waitForState(7, 30000);
        Object[] slots = (Object[]) MidletHarness.get("raceSlots");
        assertSame("the player's car is fourth on the grid", LevelTest.player(), slots[3]);
        assertEquals("driven", 4, MidletHarness.attribute(LevelTest.player(), 0));
        for (int i = 0; i < 3; i++) assertEquals("a racer", 7, MidletHarness.attribute(slots[i], 0));
        MidletHarness.waitFor("the countdown", () -> MidletHarness.getInt("chargeTicks") < 3800, 5000);
        MidletHarness.waitFor("go", () -> MidletHarness.getInt("chargeTicks") <= 0, 10000);
    }

    /** The question after a lost race starts on its first answer, and a tap on No ends the race. */
    @Test public void a_0aLostRaceIsQuitByATapOnNo() {
        startFromTheRing();
        MidletHarness.serially(() -> {
            MidletHarness.set("menuBase", 1);      // No, answered to an earlier question
            MidletHarness.call("failMissionStep");      // the race given up: lost
        });
        MidletHarness.waitFor("the race lost", () -> MissionTest.banner() < 0, 3000);
        MidletHarness.waitFrames(45);
        assertEquals("Yes first", 0, MidletHarness.getInt("menuBase"));
        MidletHarness.tap(200, 138);               // No
        MidletHarness.waitForState(6, 5000);
        MidletHarness.waitForState(7, 30000);
        assertFalse((Boolean) MidletHarness.get("raceActive"));
        assertEquals(-1, mission());
    }

    @Test public void a_aRaceLostIsRetried() {
        startFromTheRing();
        MidletHarness.serially(() -> {
            MidletHarness.setOf(LevelTest.player(), "y", LevelTest.y(LevelTest.player()) + (120 << 8));  // off the road
            Object lead = null;                    // and a parked car in the leading racer's way
            for (Object a : (Object[]) MidletHarness.get("raceSlots"))
                if (a != LevelTest.player() && (lead == null || LevelTest.x(a) > LevelTest.x(lead))) lead = a;
            for (Object a = ((Object[]) MidletHarness.get("actorLists"))[3]; a != null; a = MidletHarness.of(a, "next"))
                if (MidletHarness.attribute(a, 0) == 6) {
                    MidletHarness.setOf(a, "x", LevelTest.x(lead) + (100 << 8));
                    MidletHarness.setOf(a, "y", LevelTest.y(lead));
                    break;
                }
        });
        MidletHarness.waitFor("the racers finish", () -> ((Number) MidletHarness.get("leaderCheckpoint")).intValue() == 127, 20000);
        driveInto(1);
        assertEquals("checkpoint", 3, ((Number) MidletHarness.get("playerCheckpoint")).intValue());
        driveInto(3);
        MidletHarness.waitFor("the race lost", () -> MissionTest.banner() < 0, 3000);
        MidletHarness.waitFrames(45);
        LevelTest.holdKey(53, 1);                  // fire: the first item, Retry
        raceStart();
        assertEquals(2, mission());
        assertEquals(0, MissionTest.banner());
    }

    @Test public void b_aRaceWonIsPassed() {
        driveInto(1);
        driveInto(3);
        MidletHarness.waitFor("the passed banner", () -> MissionTest.banner() > 0, 3000);
        assertEquals("done", 2, MissionTest.slot(32));
        MidletHarness.waitFor("the race is over", () -> !(Boolean) MidletHarness.get("raceActive"), 10000);
    }
}
