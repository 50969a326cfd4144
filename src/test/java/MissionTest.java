/*
 * Drives level 0's story missions through the running game: tests feed keys and taps through
 * MidletHarness and LevelTest, then wait on or assert the game's statics, read by reflection. The
 * tests share one game started once and run in name order, so each begins with the player, story
 * and mission slots the one before left. The banner timer's sign tells a passed mission (above
 * zero) from a failed one (below).
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story missions of level 0, from their rings to the passed banner, and a failed one retried. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    @BeforeClass public static void start() {
        LevelTest.newGame(0);
    }

    /**
     * -1 when no mission runs, as bannerEnds expects.
     */
    static int mission() { return MidletHarness.getInt("activeMission"); }
    static int banner() { return MidletHarness.getInt("cutsceneTimer"); }
    // The 2-bit story state of a mission slot: 1 offered, 3 running, 2 done.
    static int slot(int i) { return (((byte[]) MidletHarness.get("missionStates"))[i / 4] & 255) >> (i % 4 * 2) & 3; }

    /**
     * Waits up to 10 seconds for dialog text and three frames more, then taps at (200, 120) until
     * the text is cleared, one LevelTest.hold per pass.
     */
    static void tapThroughDialog() {
        MidletHarness.waitFor("a dialog", () -> MidletHarness.get("dialogText") != "", 10000);
        MidletHarness.waitFrames(3);
        while (MidletHarness.get("dialogText") != "") {
            LevelTest.hold(200, 120, 2);
        }
    }

    /**
     * Holds the key down until cond holds or 20 seconds pass; the finally block releases it even
     * on a timeout, so the key is not left held for the next test in the shared game.
     */
    static void walkUntil(int key, String what, java.util.function.BooleanSupplier cond) {
        MidletHarness.display().keyPressed(key);
        try {
            MidletHarness.waitFor(what, cond, 20000);
        } finally {
            MidletHarness.display().keyReleased(key);
        }
        MidletHarness.waitFrames(2);
    }

    /**
     * Both must hold: the banner timer back at zero and no mission running.
     */
    static void bannerEnds() {
        MidletHarness.waitFor("the banner ends", () -> banner() == 0 && mission() == -1, 10000);
    }

    @Test public void a_aMissionFailedOnTimeIsOfferedAgain() {
        assertEquals("offered by a new game", 1, slot(0));
        walkUntil(54, "the mission starts", () -> mission() == 0);
        assertEquals("running", 3, slot(0));
        tapThroughDialog();
        assertEquals("the timed goal: reach the shop", 8, MidletHarness.getInt("scriptOpcode"));
        assertTrue("the clock runs", MidletHarness.getInt("chargeTicks") > 0);
        MidletHarness.waitFrames(2);               // its red bar, top left: (49, 25) turned
        // The picture point (49, 25) lands at column 239 - 25 = 214, row 49 of the portrait
        // screen; the mask drops the alpha byte before comparing with pure red.
        assertEquals("the timer shows", 0xff0000, MidletHarness.screen().getRGB(239 - 25, 49) & 0xffffff);
        LevelTest.holdKey(54, 20);                 // off the ring, towards the shop
        MidletHarness.set("chargeTicks", 300);     // the 40 seconds are nearly gone
        MidletHarness.waitFor("the failed banner", () -> banner() < 0, 5000);
        bannerEnds();
        assertEquals("offered again", 1, slot(0));
    }

    /**
     * Key 52 (MIDP's KEY_NUM4) walks the other way from test a's 54, back onto the ring; the
     * failed mission left slot 0 offered, so the ring starts it again.
     */
    @Test public void b_theRetriedMissionIsPassedAndTheNextOffered() {
        walkUntil(52, "back at the ring: the mission starts again", () -> mission() == 0);
        tapThroughDialog();
        walkUntil(54, "the passed banner", () -> banner() > 0);
        bannerEnds();
        assertEquals("done", 2, slot(0));
        assertEquals("the next one is offered", 1, slot(1));
    }

    /** The player is held a moment (193, 194) first: a hold that never ends would stop the card. */
    @Test public void c_aTextCardACameraPathADialogAndWaits() {
        walkUntil(52, "the second mission starts", () -> mission() == 1);
        MidletHarness.waitFor("the text card", () -> (Boolean) MidletHarness.get("dialogOpen"), 3000);
        MidletHarness.waitFor("the card's 8 seconds", () -> !(Boolean) MidletHarness.get("dialogOpen"), 12000);
        LevelTest.hold(200, 120, 2);               // the first tap after the card closes the dialog under it
        assertEquals("", MidletHarness.get("dialogText"));
        MidletHarness.waitFor("the camera path", () -> MidletHarness.getInt("scriptOpcode") == 112, 3000);
        MidletHarness.waitFor("the wait after it", () -> MidletHarness.getInt("scriptOpcode") == 72, 10000);
        MidletHarness.waitFor("the passed banner", () -> banner() > 0, 15000);
        bannerEnds();
        assertEquals(1, slot(2));
    }

    @Test public void d_aThugComesAndIsBeaten() {
        walkUntil(54, "the third mission starts", () -> mission() == 2);
        MidletHarness.waitFor("the thug's script lets the mission go on", () -> MidletHarness.getInt("scriptOpcode") == 1, 5000);
        Object thug = MidletHarness.call("findActor", 2, -1, 0);
        assertSame("marked", thug, MidletHarness.get("missionTarget"));
        assertEquals("armed by op 35", 1, MidletHarness.attribute(thug, 3));
        // Cash starts at 700 so the fee can be seen to stop at zero, and sound starts off so that
        // op 192 turning it on shows.
        MidletHarness.set("cash", 700);
        MidletHarness.set("soundEnabled", false);
        // performAction runs on the event thread, between two frames; it is looked up with the
        // thug's own class as the second parameter type, so the player passed must be that class.
        MidletHarness.serially(() -> { try {             // beaten: action 8, he dies
            java.lang.reflect.Method m = thug.getClass().getDeclaredMethod("performAction", int.class, thug.getClass());
            m.setAccessible(true);
            m.invoke(thug, 8, MidletHarness.get("player"));
        } catch (Exception e) { throw new AssertionError(e); } });
        MidletHarness.waitFor("the passed banner", () -> banner() > 0, 5000);
        assertEquals("the fee is capped at the cash", 0, MidletHarness.getInt("cash"));
        assertTrue("sound on by op 192", (Boolean) MidletHarness.get("soundEnabled"));
        bannerEnds();
        assertTrue("the story moves to the harbour", ((boolean[]) MidletHarness.get("enabledFlags"))[1]);
    }

    @Test public void e_theHarbourIsLoadedWithItsOwnTiles() {
        MidletHarness.waitForState(7, 30000);
        // Index 6 * 28 + 6 = 174: the tile array is read row by row with 28 tiles per row.
        assertEquals(1, MidletHarness.getInt("levelIndex"));
        // The block layout's tile in row 6, column 6: water (3) in the harbour, a roof (4) in town.
        assertEquals(3, ((byte[]) MidletHarness.get("mapTiles"))[6 * 28 + 6]);
    }
}
