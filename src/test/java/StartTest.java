/*
 * Starts the MIDlet through the harness, checks that its shown canvas is the GameCanvas class,
 * then waits for game states 1, 2 and 3 in turn, each within its own time limit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test public void theMidletStartsAndRunsThroughSplashAndLoading() {
        MidletHarness.start();
        // The cast fails with a ClassCastException, before the name check, if the current screen
        // is not a Canvas.
        Canvas canvas = (Canvas) MidletHarness.display().getCurrent();
        assertEquals("GameCanvas", canvas.getClass().getName());
        MidletHarness.waitFor("the splash", () -> MidletHarness.state() == 1, 5000);
        MidletHarness.waitForState(2, 10000);
        MidletHarness.waitForState(3, 20000);
    }
}
