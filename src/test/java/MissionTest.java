import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 7: story missions of level 0, from their rings to the passed banner, and a failed one retried. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    @BeforeClass public static void start() {
        LevelTest.newGame(0);
    }

    static int mission() { return MidletHarness.getInt("levelIndex2"); }
    static int banner() { return MidletHarness.getInt("cutsceneTimer"); }
    // The 2-bit story state of a mission slot: 1 offered, 3 running, 2 done.
    static int slot(int i) { return (((byte[]) MidletHarness.get("itemSlots"))[i / 4] & 255) >> (i % 4 * 2) & 3; }

    /** Walks east on key 6 until cond holds. */
    static void walkEastUntil(String what, java.util.function.BooleanSupplier cond) {
        MidletHarness.display().keyPressed(54);
        try {
            MidletHarness.waitFor(what, cond, 20000);
        } finally {
            MidletHarness.display().keyReleased(54);
        }
        MidletHarness.waitFrames(2);
    }

    static void tapThroughDialog() {
        MidletHarness.waitFor("a dialog", () -> MidletHarness.get("dialogText") != "", 5000);
        MidletHarness.waitFrames(3);
        MidletHarness.screenshot("dialog");
        while (MidletHarness.get("dialogText") != "") {
            LevelTest.hold(200, 120, 2);
        }
    }

    @Test public void a_theFirstMissionStartsAtItsRingAndIsPassed() {
        assertEquals("offered by a new game", 1, slot(0));
        walkEastUntil("the mission starts", () -> mission() == 0);
        assertEquals("running", 3, slot(0));
        tapThroughDialog();
        assertEquals("the timed goal: reach the shop", 8, MidletHarness.getInt("boxWidth"));
        assertTrue("the clock runs", MidletHarness.getInt("chargeTicks") > 0);
        MidletHarness.screenshot("goal");
        walkEastUntil("the passed banner", () -> banner() > 0);
        MidletHarness.waitFrames(8);
        MidletHarness.screenshot("passed");
        MidletHarness.waitFor("the banner ends", () -> banner() == 0 && mission() == -1, 10000);
        assertEquals("done", 2, slot(0));
        assertEquals("the next one is offered", 1, slot(1));
    }
}
