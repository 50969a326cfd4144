import static org.junit.Assert.*;

import org.junit.Test;

public class Level1Test {
    @Test public void levelOneLoadsIntoPlay() {
        LevelTest.newGame(1);
        // A new game keeps zone 56 on either map (initLevel); its entry point is (80, 214).
        Object p = LevelTest.player();
        assertEquals(6 * 448 + 80, LevelTest.x(p) >> 8);
        assertEquals(5 * 256 + 214, LevelTest.y(p) >> 8);
        assertTrue(LevelTest.visible(p));
        // Map 1 has water (tile 3, solid) where map 0 has roofs.
        assertEquals(1, MidletHarness.call("tileTypeAt", 6 * 448 + 100 << 8, 5 * 256 + 100 << 8));
        MidletHarness.screenshot("level1");
    }
}
