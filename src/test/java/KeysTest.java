import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The screens before play worked by keys alone. */
public class KeysTest {
    @Test public void keysWorkTheIntroTheTitleTheMenuAndHelp() {
        MidletHarness.start();
        MidletHarness.waitForState(3, 20000);
        MidletHarness.key(-3); // left: the first sound option, "Music only"
        MidletHarness.waitForState(4, 5000);
        assertEquals(0, MidletHarness.getInt("soundMode"));
        MidletHarness.key(Canvas.KEY_NUM5);
        MidletHarness.waitForState(5, 5000);
        MidletHarness.waitFrames(3);
        MidletHarness.key(Canvas.KEY_STAR);
        MidletHarness.waitForState(12, 5000);
        MidletHarness.waitFrames(2);
        MidletHarness.key(-2); // down: the next help page
        assertEquals(1, MidletHarness.getInt("ammoCount"));
        MidletHarness.key(-7); // right soft key: back
        MidletHarness.waitForState(5, 5000);
    }
}
