import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test public void withProgressContinueShowsAndNewGameAsksBeforeTheLevelLoad() {
        MidletHarness.start();
        MidletHarness.waitForState(3, 20000);
        MidletHarness.set("confirmPending", true); // what syncSaveData reports when it finds a save
        MidletHarness.tap(200, 110);
        MidletHarness.waitForState(4, 5000);
        MidletHarness.tap(200, 120);
        MidletHarness.waitForState(5, 5000);
        MidletHarness.waitFrames(3);
        assertEquals(2, ((int[]) MidletHarness.get("keyStates2"))[0]); // Continue comes first
        MidletHarness.tap(100, 175); // the next item, New game, scrolls into the middle
        MidletHarness.waitFrames(5);
        MidletHarness.tap(200, 120);
        MidletHarness.waitFrames(2);
        assertEquals(6, MidletHarness.getInt("animFrame")); // the overwrite prompt
        MidletHarness.tap(34, 225); // Yes
        MidletHarness.waitForState(6, 5000);
    }
}
