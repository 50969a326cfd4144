import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game into level 0, then the player on foot and in a car, traffic and walkers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /** Starts the MIDlet and does what the main menu's New game does, then waits for play. */
    static void newGame(final int level) {
        MidletHarness.start();
        MidletHarness.waitForState(3, 20000);
        MidletHarness.serially(new Runnable() { public void run() {
            MidletHarness.set("stateCounter", 1);
            MidletHarness.call("resetGame");
            MidletHarness.set("levelIndex", (byte) level);
            MidletHarness.call("setState", 6);
        } });
        MidletHarness.waitForState(7, 30000);
        MidletHarness.waitFrames(3);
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

    static Object player() { return MidletHarness.get("player"); }
    static int x(Object a) { return MidletHarness.intOf(a, "x"); }
    static int y(Object a) { return MidletHarness.intOf(a, "y"); }
    static boolean visible(Object a) { return (Boolean) MidletHarness.call("isVisible", a); }

    @BeforeClass public static void start() {
        newGame(0);
    }

    @Test public void a_newGameLoadsLevelZeroAndPlayStarts() {
        Object p = player();
        assertEquals("on foot", 5, MidletHarness.attribute(p, 0));
        // Zone 56 is column 6, row 5 of the 10 x 8 map of 448 x 256 blocks; its entry point is (80, 214).
        assertEquals(6 * 448 + 80, x(p) >> 8);
        assertEquals(5 * 256 + 214, y(p) >> 8);
        assertTrue("the camera shows the player", visible(p));
    }

    @Test public void b_thePlayerWalksByPadAndByKeys() {
        Object p = player();
        int x = x(p);
        hold(20, 180, 8);                          // the pad's left side
        assertEquals("facing west", 8, MidletHarness.attribute(p, 1));
        assertTrue("walked west", x(p) < x - (10 << 8));
        MidletHarness.waitFrames(3);
        x = x(p);
        MidletHarness.waitFrames(3);
        assertEquals("stops when let go", x, x(p));
        holdKey(54, 8);                            // key 6: east
        assertTrue("walked east by key", x(p) > x + (10 << 8));
    }

    @Test public void c_thePlayerEntersDrivesAndLeavesACar() {
        Object walker = player();
        Object car = MidletHarness.call("findNearestActor", 3, 6912);
        assertNotNull("the parked car by the start is in reach", car);
        MidletHarness.tap(370, 135);               // the action knob (key 1)
        MidletHarness.waitFor("in the car", () -> player() == car, 5000);
        assertEquals("driven", 4, MidletHarness.attribute(car, 0));
        assertFalse((Boolean) MidletHarness.get("allowSpawn"));
        int x = x(car);
        hold(100, 180, 12);                        // the pad's right side: accelerate east
        assertTrue("drove east", x(car) > x + (30 << 8));
        hold(370, 135, 30);                        // hold the knob: brake to a stop, then get out
        MidletHarness.waitFor("on foot again", () -> player() == walker, 5000);
        assertEquals(0, MidletHarness.intOf(car, "speed"));
        assertEquals("parked", 6, MidletHarness.attribute(car, 0));
        assertTrue((Boolean) MidletHarness.get("allowSpawn"));
        int wx = x(walker);
        hold(20, 180, 5);
        assertTrue("walks again", x(walker) < wx);
    }

    /** Block-relative position (pixels) of an actor: blocks are 448 x 256. */
    static int inBlockX(Object a) { return (x(a) >> 8) % 448; }
    static int inBlockY(Object a) { return (y(a) >> 8) % 256; }

    // The roads run along the top and the left of each block; a car's anchor may stand a few
    // pixels over the edge into the block before.
    static boolean onRoad(int inBlock, int blockSize) { return inBlock < 40 || inBlock >= blockSize - 8; }

    static java.util.List<Object> all(int list, int kind) {
        java.util.List<Object> found = new java.util.ArrayList<>();
        for (Object a = ((Object[]) MidletHarness.get("actorLists"))[list]; a != null; a = MidletHarness.of(a, "next")) {
            if (MidletHarness.attribute(a, 0) == kind) found.add(a);
        }
        return found;
    }

    static java.util.Map<Object, int[]> positions(int list, int kind) {
        java.util.Map<Object, int[]> map = new java.util.IdentityHashMap<>();
        for (Object a : all(list, kind)) map.put(a, new int[] { x(a), y(a) });
        return map;
    }

    /** How far the actors of a kind that are still there moved since their positions were taken. */
    static int moved(java.util.Map<Object, int[]> from, int list, int kind) {
        int most = 0;
        for (Object a : all(list, kind)) {
            int[] p = from.get(a);
            if (p != null) most = Math.max(most, Math.abs(x(a) - p[0]) + Math.abs(y(a) - p[1]));
        }
        return most;
    }

    @Test public void d_trafficAndWalkersMoveAlongTheirPaths() {
        MidletHarness.waitFor("traffic and walkers", () -> !all(3, 7).isEmpty() && !all(2, 9).isEmpty(), 20000);
        java.util.Map<Object, int[]> cars = positions(3, 7), walkers = positions(2, 9);
        for (int i = 0; i < 20; i++) {
            MidletHarness.waitFrames(1);
            // Traffic keeps to the roads (2 tiles on the top and the left of each block), walkers to
            // the pavement round the houses, as long as they follow their paths (behaviour 0) and
            // are not fleeing or fighting.
            for (Object car : all(3, 7)) {
                if (MidletHarness.intOf(car, "behavior") == 0) assertTrue("car on the road", onRoad(inBlockX(car), 448) || onRoad(inBlockY(car), 256));
            }
            for (Object walker : all(2, 9)) {
                if (MidletHarness.intOf(walker, "behavior") != 0) continue;
                int bx = inBlockX(walker), by = inBlockY(walker);
                assertTrue("walker on the pavement", bx >= 30 && bx < 50 || bx >= 400 || by >= 30 && by < 50 || by >= 190);
            }
        }
        assertTrue("a car moved", moved(cars, 3, 7) > 20 << 8);
        assertTrue("a walker moved", moved(walkers, 2, 9) > 10 << 8);
    }

    @Test public void e_housesBlockThePlayerAndTheCameraKeepsItInView() {
        final Object p = player();
        MidletHarness.serially(new Runnable() { public void run() {
            // On the lawn of zone 56's first house, whose roof ends 160 px down the block.
            MidletHarness.setOf(p, "x", 6 * 448 + 100 << 8);
            MidletHarness.setOf(p, "y", 5 * 256 + 180 << 8);
        } });
        hold(60, 140, 12);                         // the pad's top: walk north into the house
        assertEquals("facing north", 4, MidletHarness.attribute(p, 1));
        assertTrue("walked up to the wall", inBlockY(p) < 175);
        assertTrue("but not into the house", inBlockY(p) >= 160);
        assertTrue("in view", visible(p));
        int camera = MidletHarness.getInt("cameraOffsetX");
        assertTrue(camera >= 0 && camera <= MidletHarness.getInt("mapWidth") - 401 << 8);
    }

    @Test public void f_aCarWreckedBesideThePlayerLeavesHimOnFoot() {
        final Object walker = player();
        final Object car = all(3, 6).get(0);        // a parked car
        MidletHarness.serially(new Runnable() { public void run() {
            MidletHarness.setOf(walker, "x", x(car) - (30 << 8));
            MidletHarness.setOf(walker, "y", y(car));
            ((short[]) MidletHarness.of(walker, "stats"))[0] = 100;
        } });
        MidletHarness.waitFrames(3);
        assertSame("the car is the one to get into", car, MidletHarness.get("companion"));
        MidletHarness.serially(() -> FightTest.act(car, "performAction", 8, null)); // wrecked: its blast pushes the player
        MidletHarness.waitFrames(40);
        assertSame("still on foot", walker, player());
        int x = x(walker);
        hold(20, 180, 8);
        assertTrue("walks again", x(walker) < x);
    }
}
