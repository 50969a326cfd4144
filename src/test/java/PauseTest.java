/*
 * Walks the pause menu of one level 0 game, started once and shared by the tests in name order:
 * taps on the landscape picture open the pause state (9) and its screens, and backToPause brings
 * each back to it before the next. The last test saves progress, quits and checks that the main
 * menu offers Continue.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu and the screens behind it, quitting, the ending, and a cheat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass public static void play() {
        LevelTest.newGame(0);
    }

    /**
     * The tap at (380, 20) lands at (220, 380) on the portrait canvas, the top right of the
     * picture.
     */
    static void pause() {
        MidletHarness.tap(380, 20);
        MidletHarness.waitForState(9, 5000);
        MidletHarness.waitFrames(2);
    }

    /**
     * Waits for the opened screen's own state and three frames, taps button A, and expects pause
     * again.
     */
    static void backToPause(int from) {
        MidletHarness.waitForState(from, 5000);
        MidletHarness.waitFrames(3);
        MidletHarness.tap(366, 225); // button A
        MidletHarness.waitForState(9, 5000);
        MidletHarness.waitFrames(2);
    }

    @Test public void a_pauseAndResumeKeepThePlayerWhereItWas() {
        Object p = LevelTest.player();
        int x = LevelTest.x(p), y = LevelTest.y(p);
        pause();
        MidletHarness.waitFrames(5);
        MidletHarness.tap(200, 75); // Resume
        MidletHarness.waitForState(7, 5000);
        // The same player object, not a rebuilt one, at the same coordinates.
        assertSame(p, LevelTest.player());
        assertEquals(x, LevelTest.x(p));
        assertEquals(y, LevelTest.y(p));
    }

    @Test public void b_theMapTheObjectiveAndHelpOpenFromPauseAndReturnToIt() {
        pause();
        MidletHarness.tap(200, 110);
        backToPause(10);
        MidletHarness.tap(200, 145);
        backToPause(11);
        MidletHarness.tap(200, 180);
        MidletHarness.waitForState(12, 5000);
        MidletHarness.waitFrames(3);
        MidletHarness.tap(200, 210); // the next help page, from the in-game help texts
        // One tap on the help screen has moved the page counter to 1.
        assertEquals(1, MidletHarness.getInt("stateCounter"));
        backToPause(12);
        assertEquals(3, MidletHarness.getInt("stateCounter")); // the cursor is back on Help
        MidletHarness.tap(366, 225); // back resumes play
        MidletHarness.waitForState(7, 5000);
    }

    @Test public void c_aCheatTakesEffectWhenItsKeysAreEntered() {
        MidletHarness.waitFrames(3);
        // The code 1 9 3 7, then 2 picks the invincibility cheat.
        for (int key : new int[] { 49, 57, 51, 55, 50 }) MidletHarness.key(key);
        assertTrue(((boolean[]) MidletHarness.get("enabledFlags"))[2]); // invincible
        final Object p = LevelTest.player();
        int hp = FightTest.hp(p);
        // The damage is applied on the event thread, between frames.
        MidletHarness.serially(new Runnable() { public void run() { FightTest.act(p, "damage", 30); } });
        assertEquals("no health lost", hp, FightTest.hp(p));
    }

    @Test public void d_quitAsksThenTearsTheLevelDownToTheMainMenu() {
        // What a passed first mission leaves, saved by its autosave.
        ((byte[]) MidletHarness.get("missionStates"))[0] = 2;
        MidletHarness.call("syncSaveData", true);
        pause();
        short entry = ((short[]) MidletHarness.get("PAUSE_ITEMS"))[4];
        assertEquals("Quit", MidletHarness.call("getText", (int) entry));
        MidletHarness.tap(200, 220); // Quit
        MidletHarness.waitFrames(2);
        assertEquals(6, MidletHarness.getInt("animFrame")); // the question
        MidletHarness.tap(34, 225);  // Yes
        // Quitting passes through state 6 before the main menu (5); the player is gone once the
        // level is torn down.
        MidletHarness.waitForState(6, 5000);
        MidletHarness.waitForState(5, 20000);
        assertNull(MidletHarness.get("player"));
        MidletHarness.waitFrames(3);
        // menuItems[0] is 2, Continue, because slot 0 was saved as done (2) above.
        assertEquals("Continue", 2, ((int[]) MidletHarness.get("menuItems"))[0]);
    }
}
