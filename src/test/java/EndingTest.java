import static org.junit.Assert.*;

import org.junit.Test;

/** A finished game shows its ending, then the credits, state 16 and the menu. */
public class EndingTest {
    @Test public void theEndingLeadsThroughTheCreditsToANewStart() {
        LevelTest.newGame(0);
        // What the last mission of the story sets when it is passed.
        MidletHarness.serially(new Runnable() { public void run() { MidletHarness.set("paused", true); } });
        long shown = System.currentTimeMillis();
        MidletHarness.waitForState(6, 10000);
        assertTrue("the ending holds its 6 seconds", System.currentTimeMillis() - shown > 5500);
        MidletHarness.waitForState(13, 20000); // the credits, to their end
        MidletHarness.waitFrames(3);
        MidletHarness.tap(34, 225);
        MidletHarness.waitForState(16, 5000);
        MidletHarness.waitFrames(2);
        assertFalse("the finished game is reset", (Boolean) MidletHarness.get("gameFinished"));
        assertFalse((Boolean) MidletHarness.get("paused"));
        MidletHarness.tap(34, 225);
        MidletHarness.waitForState(14, 5000); // the promotion
        MidletHarness.waitForState(5, 5000);
    }
}
