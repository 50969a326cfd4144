import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest {
    @Test public void theMidletStartsAndRunsThroughSplashAndLoading() {
        MIDlet midlet = MidletHarness.start();
        assertTrue(MidletHarness.display().getCurrent() instanceof GameCanvas);
        Canvas canvas = (Canvas) MidletHarness.display().getCurrent();
        assertEquals(240, canvas.getWidth());
        assertEquals(400, canvas.getHeight());
        MidletHarness.waitFor("the intro after loading", () -> GameCanvas.gameState == 3, 20000);
        MidletHarness.waitFrames(3);
        MidletHarness.screenshot("intro");
    }
}
