import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting, the wanted level, pickups and cash, death and respawn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    @BeforeClass public static void start() {
        LevelTest.newGame(0);
    }

    /** A walker of the game's own make (configureUnit), standing idle dx px east of the player. */
    static Object walkerBeside(final int dx, final boolean police) {
        final Object[] made = new Object[1];
        MidletHarness.serially(new Runnable() { public void run() {
            Object p = LevelTest.player();
            // No car in reach: the player would turn to it (the one to get into).
            MidletHarness.call("clearBucket", 3, false);
            Object w = MidletHarness.call("obtainActor", 2);
            MidletHarness.call("configureUnit", w, LevelTest.x(p) + (dx << 8), LevelTest.y(p), police, -1);
            act(w, "setBehavior", 0, null);
            made[0] = w;
        } });
        return made[0];
    }

    static Object act(Object actor, String name, Object... args) {
        for (java.lang.reflect.Method m : actor.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try { return m.invoke(actor, args); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int hp(Object a) { return ((short[]) MidletHarness.of(a, "stats"))[0]; }

    /** Walkers spawned at a new game are not sent at the player (difficulty is 0). */
    @Test public void a0_walkersLeaveANewPlayerAlone() {
        Object p = LevelTest.player();
        for (int frame = 0; frame < 60; frame += 5) {
            for (Object a = ((Object[]) MidletHarness.get("actorLists"))[2]; a != null; a = MidletHarness.of(a, "next")) {
                assertFalse("a walker hunts the player", MidletHarness.intOf(a, "behavior") == 7 && MidletHarness.of(a, "target") == p);
            }
            MidletHarness.waitFrames(5);
        }
        assertTrue("unharmed", hp(p) == ((short[]) MidletHarness.of(p, "stats"))[1]);
    }

    @Test public void b_punchesHurtAndKill() {
        Object p = LevelTest.player();
        calm();
        switchTo(0);                   // the item icon steps from the pistol round to the fists
        LevelTest.hold(100, 180, 2);   // face east
        Object w = walkerBeside(12, false);
        int before = hp(w);
        for (int i = 0; i < 12 && hp(w) > 0; i++) {
            LevelTest.hold(370, 195, 3);
        }
        assertTrue(hp(w) < before);
        assertEquals(0, hp(w));
    }

    /** Taps the item icon until the weapon slot is the one wanted. */
    static void switchTo(int slot) {
        Object p = LevelTest.player();
        for (int i = 0; i < 8 && MidletHarness.attribute(p, 3) != slot; i++) {
            MidletHarness.tap(370, 80);
            MidletHarness.waitFrames(3);
        }
        assertEquals(slot, MidletHarness.attribute(p, 3));
    }

    /** Puts the player at block-relative (x, y) of zone 56 (column 6, row 5). */
    static void placePlayer(final int x, final int y) {
        MidletHarness.serially(new Runnable() { public void run() {
            Object p = LevelTest.player();
            MidletHarness.setOf(p, "x", 6 * 448 + x << 8);
            MidletHarness.setOf(p, "y", 5 * 256 + y << 8);
            MidletHarness.call("setCamera", 6 * 448 + x - 200 << 8, 5 * 256 + y - 120 << 8);
        } });
    }

    @Test public void a_pickupsGiveCashAGunAndHealth() {
        calm();
        Object p = LevelTest.player();
        ((short[]) MidletHarness.of(p, "stats"))[0] = 50;
        int cash = MidletHarness.getInt("cash");
        // No mission ring is offered, so the walk east is not stopped by the first mission.
        ((byte[]) MidletHarness.get("missionStates"))[0] = 0;
        placePlayer(100, 214);
        LevelTest.hold(100, 180, 40);   // walk east over the three pickups by the entry point
        assertEquals(cash + 100, MidletHarness.getInt("cash"));
        assertEquals("the pistol is drawn", 1, MidletHarness.attribute(p, 3));
        assertEquals(80, hp(p));
    }

    @Test public void c_shotsHurtAndKill() {
        Object p = LevelTest.player();
        calm();
        switchTo(1);
        LevelTest.hold(100, 180, 2);   // face east
        Object w = walkerBeside(60, false);
        int rounds = ((int[]) MidletHarness.get("weaponAmmo"))[1] & 0xffff;
        for (int i = 0; i < 30 && hp(w) > 0; i++) {
            LevelTest.hold(370, 195, 3);
        }
        assertEquals(0, hp(w));
        assertTrue("rounds used", (((int[]) MidletHarness.get("weaponAmmo"))[1] & 0xffff) < rounds);
    }

    /** Facing north, the aim takes no walker due west: the upward sector ends at the player's row. */
    @Test public void c2_aShotFacingNorthLeavesAWalkerDueWestAlone() {
        calm();
        switchTo(1);
        ((int[]) MidletHarness.get("weaponAmmo"))[1] = 60;
        LevelTest.hold(60, 140, 2);    // face north
        Object w = walkerBeside(-60, false);
        int before = hp(w);
        for (int i = 0; i < 6; i++) {
            LevelTest.hold(370, 195, 3);
        }
        assertEquals(before, hp(w));
    }

    @Test public void f_theOtherPickupsGiveWeaponsTheSpeedBonusAndALowerWantedLevel() {
        Object p = LevelTest.player();
        // No more walkers or cars, and a wanted level of 2 for the item to lower.
        MidletHarness.set("walkerBudget", 0);
        MidletHarness.set("trafficBudget", 0);
        MidletHarness.set("wantedLevel", 2);
        MidletHarness.set("wantedPoints", 300);
        ((byte[]) MidletHarness.get("missionStates"))[0] = 0;
        placePlayer(100, 242);
        LevelTest.hold(100, 180, 90);   // walk east along the row below the first pickups
        int[] icons = (int[]) MidletHarness.get("weaponAmmo");
        for (int slot = 2; slot <= 5; slot++) assertTrue("weapon " + slot, icons[slot] != 0);
        assertEquals("wanted level down", 1, MidletHarness.getInt("wantedLevel"));
        assertEquals("the aimed weapon is drawn", 5, MidletHarness.attribute(p, 3));
        int loaded = icons[5];
        MidletHarness.tap(370, 195);    // fire: the cross appears ahead
        assertSame(MidletHarness.get("aimSprite"), MidletHarness.get("chargeEffect"));
        MidletHarness.tap(370, 195);    // fire at it
        assertNotEquals("a round is spent", loaded, icons[5]);
    }

    @Test public void h_theHealthBarShrinksWithHealth() {
        final Object p = LevelTest.player();
        final int[] rgb = new int[4];
        ((short[]) MidletHarness.of(p, "stats"))[0] = 100;
        MidletHarness.waitFrames(3);
        // Read between frames: the bar's right end (55, 46) and its left part (30, 46) of the
        // picture, turned as the phone shows it.
        MidletHarness.serially(() -> {
            rgb[0] = MidletHarness.screen().getRGB(240 - 46, 55);
            rgb[1] = MidletHarness.screen().getRGB(240 - 46, 30);
            act(p, "damage", 50);
        });
        MidletHarness.waitFrames(3);
        MidletHarness.serially(() -> {
            rgb[2] = MidletHarness.screen().getRGB(240 - 46, 55);
            rgb[3] = MidletHarness.screen().getRGB(240 - 46, 30);
        });
        assertEquals("full", rgb[0], rgb[1]);
        assertNotEquals("the right end empties", rgb[0], rgb[2]);
        assertEquals(rgb[1], rgb[3]);
    }

    /** Calms the city: no wanted level, no walkers or cars, and the spawners' budgets at 0. */
    static void calm() {
        MidletHarness.serially(new Runnable() { public void run() {
            MidletHarness.set("walkerBudget", 0);
            MidletHarness.set("trafficBudget", 0);
            MidletHarness.set("wantedLevel", 0);
            MidletHarness.set("wantedPoints", 0);
            MidletHarness.call("clearBucket", 2, false);
            MidletHarness.call("clearBucket", 3, false);
        } });
    }

    @Test public void d_aCrimeSeenByThePoliceRaisesTheWantedLevelAndTheyArrest() {
        Object p = LevelTest.player();
        calm();
        switchTo(0);
        placePlayer(100, 214);
        LevelTest.hold(100, 180, 2);   // face east
        Object cop = walkerBeside(-90, true);
        assertEquals("police carry flag 0x20", 0x20, MidletHarness.intOf(cop, "stateFlags") & 0x20);
        Object w = walkerBeside(12, false);
        // An unarmed victim, and a player in full health: a shot back would end in death, not arrest.
        ((byte[]) MidletHarness.of(w, "attributes"))[3] = 0;
        ((short[]) MidletHarness.of(p, "stats"))[0] = 100;
        for (int i = 0; i < 6 && MidletHarness.getInt("wantedLevel") == 0; i++) LevelTest.hold(370, 195, 3);
        assertEquals("wanted", 1, MidletHarness.getInt("wantedLevel"));
        MidletHarness.waitFor("the officer comes for the player", () -> MidletHarness.intOf(cop, "behavior") == 7, 5000);
        MidletHarness.waitFor("busted", () -> (Boolean) MidletHarness.get("confirming"), 10000);
        MidletHarness.waitFor("respawn", () -> !(Boolean) MidletHarness.get("confirming"), 10000);
    }

    @Test public void e_deathLeadsToRespawn() {
        calm();
        final Object p = LevelTest.player();
        // Away from the entry point, in zone 45 (column 5, row 4).
        MidletHarness.serially(new Runnable() { public void run() {
            MidletHarness.setOf(p, "x", 5 * 448 + 100 << 8);
            MidletHarness.setOf(p, "y", 4 * 256 + 214 << 8);
            ((short[]) MidletHarness.of(p, "stats"))[0] = 10;
            MidletHarness.set("wantedLevel", 3);
            MidletHarness.set("wantedPoints", 300);
            // The camera goes along (shots that leave the view are dropped).
            MidletHarness.call("setCamera", (5 * 448 + 100 - 200) << 8, (4 * 256 + 214 - 120) << 8);
        } });
        MidletHarness.waitFrames(5);
        assertTrue(LevelTest.visible(p));
        walkerBeside(-60, true);       // an armed officer at wanted level 3 shoots
        MidletHarness.waitFor("wasted", () -> (Boolean) MidletHarness.get("falling"), 20000);
        MidletHarness.waitFor("respawn", () -> !(Boolean) MidletHarness.get("falling"), 10000);
        Object q = LevelTest.player();
        MidletHarness.waitFrames(3);
        assertTrue("alive", hp(q) > 0);
        assertEquals(6 * 448 + 80, LevelTest.x(q) >> 8);
        assertEquals(5 * 256 + 214, LevelTest.y(q) >> 8);
    }
}
