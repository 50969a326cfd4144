import static org.junit.Assert.*;

import org.junit.Test;

public class Level1Test {
    @Test public void levelOneLoadsIntoPlay() throws Exception {
        LevelTest.newGame(1);
        assertEquals(7, GameCanvas.gameState);
        // A new game keeps zone 56 on either map (initLevel); its entry point is (80, 214).
        Actor p = GameCanvas.player;
        assertEquals(6 * 448 + 80, p.x >> 8);
        assertEquals(5 * 256 + 214, p.y >> 8);
        assertTrue(GameCanvas.isVisible(p));
        // Map 1 has water (tile 3, solid) where map 0 has roofs.
        assertEquals(1, GameCanvas.tileTypeAt(6 * 448 + 100 << 8, 5 * 256 + 100 << 8));
        MidletHarness.screenshot("level1");
    }
}
