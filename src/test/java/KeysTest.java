import static org.junit.Assert.*;

import org.junit.Test;

/** The screens before play worked by keys alone: a key there is a tap on the control it stands for. */
public class KeysTest {
    @Test public void aKeyTapsItsControlOnTheScreensBeforePlay() {
        MidletHarness.start();
        MidletHarness.waitForState(3, 20000);
        MidletHarness.key(-3); // left: the first sound option, "Music only"
        MidletHarness.waitForState(4, 5000);
        assertEquals(0, MidletHarness.getInt("soundMode"));
    }
}
