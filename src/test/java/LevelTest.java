import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 5: New game into level 0, then the player on foot and in a car, traffic and walkers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /** Starts the MIDlet and does what the main menu's New game does, then waits for play. */
    static void newGame(final int level) throws Exception {
        MidletHarness.start();
        MidletHarness.waitFor("the intro", () -> GameCanvas.gameState == 3, 20000);
        final Exception[] failed = new Exception[1];
        serially(new Runnable() { public void run() {
            try {
                Field ammo = GameCanvas.class.getDeclaredField("ammoCount");
                ammo.setAccessible(true);
                ammo.setInt(null, 1);
                Method reset = GameCanvas.class.getDeclaredMethod("resetGame");
                reset.setAccessible(true);
                reset.invoke(null);
                GameCanvas.levelIndex = (byte) level;
                GameCanvas.setState(6);
            } catch (Exception e) { failed[0] = e; }
        } });
        if (failed[0] != null) throw failed[0];
        MidletHarness.waitFor("play", () -> GameCanvas.gameState == 7, 30000);
        MidletHarness.waitFrames(3);
    }

    static void serially(Runnable r) {
        MidletHarness.display().getDisplay().callSerially(r);
        MidletHarness.drain();
    }

    /** Holds a finger at a point of the 400x240 picture for n frames. */
    static void hold(int x, int y, int frames) {
        MidletHarness.display().pointerPressed(240 - y, x);
        MidletHarness.waitFrames(frames);
        MidletHarness.display().pointerReleased(240 - y, x);
        MidletHarness.waitFrames(2);
    }

    static void holdKey(int code, int frames) {
        MidletHarness.display().keyPressed(code);
        MidletHarness.waitFrames(frames);
        MidletHarness.display().keyReleased(code);
        MidletHarness.waitFrames(2);
    }

    @BeforeClass public static void start() throws Exception {
        newGame(0);
    }

    @Test public void a_newGameLoadsLevelZeroAndPlayStarts() {
        assertEquals(7, GameCanvas.gameState);
        Actor p = GameCanvas.player;
        assertEquals("on foot", 5, p.attributes[0]);
        // Zone 56 is column 6, row 5 of the 10 x 8 map of 448 x 256 blocks; its entry point is (80, 214).
        assertEquals(6 * 448 + 80, p.x >> 8);
        assertEquals(5 * 256 + 214, p.y >> 8);
        // The camera shows the player.
        assertTrue(GameCanvas.isVisible(p));
        MidletHarness.screenshot("level0");
    }

    @Test public void b_thePlayerWalksByPadAndByKeys() {
        Actor p = GameCanvas.player;
        int x = p.x;
        hold(20, 180, 8);                          // the pad's left side
        assertEquals("facing west", 8, p.attributes[1]);
        assertTrue("walked west", p.x < x - (10 << 8));
        MidletHarness.waitFrames(3);
        x = p.x;
        MidletHarness.waitFrames(3);
        assertEquals("stops when let go", x, p.x);
        holdKey(54, 8);                            // key 6: east
        assertTrue("walked east by key", p.x > x + (10 << 8));
        MidletHarness.screenshot("walked");
    }

    @Test public void c_thePlayerEntersDrivesAndLeavesACar() {
        Actor walker = GameCanvas.player;
        Actor car = GameCanvas.findNearestSprite(3, 6912);
        assertNotNull("the parked car by the start is in reach", car);
        MidletHarness.tap(370, 135);               // the action knob (key 1)
        MidletHarness.waitFor("in the car", () -> GameCanvas.player == car, 5000);
        assertEquals("driven", 4, car.attributes[0]);
        assertFalse(GameCanvas.allowSpawn);
        int x = car.x;
        hold(100, 180, 12);                        // the pad's right side: accelerate east
        assertTrue("drove east", car.x > x + (30 << 8));
        MidletHarness.screenshot("driving");
        hold(370, 135, 30);                        // hold the knob: brake to a stop, then get out
        MidletHarness.waitFor("on foot again", () -> GameCanvas.player == walker, 5000);
        assertEquals(0, car.speed);
        assertEquals("parked", 6, car.attributes[0]);
        assertTrue(GameCanvas.allowSpawn);
        assertTrue("beside the car", walker.distanceTo(car) < 40 * 40);
        int wx = walker.x;
        hold(20, 180, 5);
        assertTrue("walks again", walker.x < wx);
    }

    /** Block-relative position (pixels) of an actor: blocks are 448 x 256. */
    static int inBlockX(Actor a) { return (a.x >> 8) % 448; }
    static int inBlockY(Actor a) { return (a.y >> 8) % 256; }

    @Test public void d_trafficAndWalkersMoveAlongTheirPaths() {
        MidletHarness.waitFor("traffic and walkers", () -> count(3, 7) > 0 && count(2, 9) > 0, 20000);
        Actor car = first(3, 7);
        Actor walker = first(2, 9);
        int cx = car.x, cy = car.y, wx = walker.x, wy = walker.y;
        for (int i = 0; i < 20; i++) {
            MidletHarness.waitFrames(1);
            // Traffic keeps to the roads (2 tiles on the top and the left of each block), walkers to
            // the pavement round the houses.
            assertTrue("car on the road", inBlockX(car) < 40 || inBlockY(car) < 40);
            int bx = inBlockX(walker), by = inBlockY(walker);
            assertTrue("walker on the pavement", bx >= 30 && bx < 50 || bx >= 400 || by >= 30 && by < 50 || by >= 190);
        }
        assertTrue("the car moved", Math.abs(car.x - cx) + Math.abs(car.y - cy) > 20 << 8);
        assertTrue("the walker moved", Math.abs(walker.x - wx) + Math.abs(walker.y - wy) > 10 << 8);
        MidletHarness.screenshot("traffic");
    }

    static int count(int list, int kind) {
        int n = 0;
        for (Actor a = GameCanvas.actorLists[list]; a != null; a = a.next) if (a.attributes[0] == kind) n++;
        return n;
    }

    static Actor first(int list, int kind) {
        for (Actor a = GameCanvas.actorLists[list]; a != null; a = a.next) if (a.attributes[0] == kind) return a;
        return null;
    }

    @Test public void e_housesBlockThePlayerAndTheCameraKeepsItInView() {
        final Actor p = GameCanvas.player;
        serially(new Runnable() { public void run() {
            // On the lawn of zone 56's first house, whose roof ends 160 px down the block.
            p.x = 6 * 448 + 100 << 8;
            p.y = 5 * 256 + 180 << 8;
        } });
        hold(60, 140, 12);                         // the pad's top: walk north into the house
        assertEquals("facing north", 4, p.attributes[1]);
        assertTrue("walked up to the wall", inBlockY(p) < 175);
        assertTrue("but not into the house", inBlockY(p) >= 160);
        assertTrue("in view", GameCanvas.isVisible(p));
        assertTrue(GameCanvas.cameraOffsetX >= 0 && GameCanvas.cameraOffsetX <= GameCanvas.mapWidth - 401 << 8);
    }
}
