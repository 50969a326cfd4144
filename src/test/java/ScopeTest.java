/*
 * Plays level 1's scope mission twice in one shared game, in name order: first the five shots are
 * spent off the mark and the scope is left, failing the mission, then the aim is walked onto the
 * mark before firing. The mark is the first actor of list 2 carrying flag 0x800, and the aim is
 * the scope's centre in world pixels.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1's second story mission: the scope game, its shots running out, and the mark shot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScopeTest {
    /**
     * Slot 31 is byte 31 / 4 = 7, bits 31 % 4 * 2 = 6 and 7, so 1 << 6 marks it offered (1) and
     * clears every other slot in that byte.
     */
    @BeforeClass public static void start() {
        LevelTest.newGame(1);
        // Skip the first mission of level 1: the second one (slot 31) is offered.
        MidletHarness.serially(() -> ((byte[]) MidletHarness.get("missionStates"))[7] = (byte) (1 << 6));
    }

    static int shots() { return (Byte) MidletHarness.get("scopeShots"); }
    // The scope's centre in the world, where a shot lands.
    static int aimX() { return MidletHarness.getInt("cameraOffsetX") + MidletHarness.getInt("scopeX") + MidletHarness.getInt("scopeWidth") / 2 >> 8; }
    /**
     * The sum is in 1/256 pixel units; + binds tighter than >>, so the whole sum is shifted down
     * to pixels.
     */
    static int aimY() { return MidletHarness.getInt("cameraOffsetY") + MidletHarness.getInt("scopeY") + MidletHarness.getInt("scopeHeight") / 2 >> 8; }

    /**
     * Follows the next links from the list head; null if no actor carries the flag.
     */
    static Object mark() {
        for (Object a = ((Object[]) MidletHarness.get("actorLists"))[2]; a != null; a = MidletHarness.of(a, "next")) {
            if ((MidletHarness.intOf(a, "stateFlags") & 0x800) != 0) return a;
        }
        return null;
    }

    /**
     * key picks the direction walked onto the ring, as each test starts from where the one before
     * left the player.
     */
    static void enterTheScope(int key) {
        MissionTest.walkUntil(key, "the mission starts", () -> MissionTest.mission() == 1);
        MissionTest.tapThroughDialog();
        MidletHarness.waitFor("the scope", () -> (Boolean) MidletHarness.get("inScope"), 3000);
        assertTrue((Boolean) MidletHarness.get("scopeWindowOn"));
        assertEquals("five shots", 5, shots());
        assertNotNull("the mark", mark());
    }

    // The street's tile cache holds what a full redraw of it draws.
    static boolean streetCacheIsClean() {
        // Snapshots the back buffer, sets the cached tile position to -1 so drawMapView redraws
        // the whole view, snapshots again and compares; all in one serially call, so no frame is
        // painted between the two reads.
        int[][] cache = new int[2][256 * 416];
        MidletHarness.serially(() -> {
            javax.microedition.lcdui.Image i = (javax.microedition.lcdui.Image) MidletHarness.get("backBufferImage");
            i.getRGB(cache[0], 0, 256, 0, 0, 256, 416);
            MidletHarness.set("cacheTileX", -1);
            MidletHarness.set("cacheTileY", -1);
            MidletHarness.call("drawMapView");
            i.getRGB(cache[1], 0, 256, 0, 0, 256, 416);
        });
        return java.util.Arrays.equals(cache[0], cache[1]);
    }

    static void fire() {
        LevelTest.holdKey(53, 2);
        // Each fire returns only once the recoil is back to zero.
        MidletHarness.waitFor("the recoil settles", () -> MidletHarness.getInt("scopeRecoil") == 0, 3000);
    }

    @Test public void a_shotsRunOutAndTheScopeIsGivenUp() {
        enterTheScope(54);
        // After each of the five shots the count drops by one, from 4 down to 0.
        for (int i = 4; i >= 0; i--) {
            fire();                                // the cross starts off the mark
            assertEquals(i, shots());
        }
        assertTrue("out of shots", (Boolean) MidletHarness.get("gameOver"));
        fire();
        assertEquals("no more shots", 0, shots());
        LevelTest.holdKey(48, 2);                  // key 0 leaves the scope
        MidletHarness.waitFor("the failed banner", () -> MissionTest.banner() < 0, 3000);
        assertFalse((Boolean) MidletHarness.get("inScope"));
        MissionTest.bannerEnds();
        assertEquals("offered again", 1, MissionTest.slot(31));
    }

    @Test public void b_theMarkIsShot() {
        enterTheScope(52);                         // the scope left the player east of the ring
        Object mark = mark();
        // The target point is 10 pixels above the mark's y, in pixels like aimX and aimY.
        int mx = LevelTest.x(mark) >> 8, my = (LevelTest.y(mark) >> 8) - 10;
        MissionTest.walkUntil(54, "aimed across", () -> aimX() >= mx);
        MissionTest.walkUntil(50, "aimed up", () -> aimY() <= my);
        fire();
        MidletHarness.waitFor("the passed banner", () -> MissionTest.banner() > 0, 5000);
        assertTrue("the street is clean after the scope", streetCacheIsClean());
        assertTrue("the mark is down", ((short[]) MidletHarness.of(mark, "stats"))[0] <= 0);
        MissionTest.bannerEnds();
        assertEquals("done", 2, MissionTest.slot(31));
        assertEquals("the race is offered", 1, MissionTest.slot(32));
    }
}
