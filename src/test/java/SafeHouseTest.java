import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1's first story mission: put in a car, sent to a safe house, in at a ring by holding the button. */
public class SafeHouseTest {
    @Test public void theSafeHouseIsEnteredAtARingAndTheNextMissionOffered() {
        LevelTest.newGame(1);
        // Map 1 has water (tile 3, solid) where map 0 has roofs.
        assertEquals(1, MidletHarness.call("tileTypeAt", 6 * 448 + 100 << 8, 5 * 256 + 100 << 8));
        // Level 1's story row is slots 30-59; level 0's last pass offers slot 30.
        MidletHarness.serially(() -> ((byte[]) MidletHarness.get("missionStates"))[7] |= 1 << 4);
        Object walker = LevelTest.player();
        MissionTest.walkUntil(54, "the mission starts", () -> MissionTest.mission() == 0);
        assertFalse("the row's first ring neither moves the player nor fades", (Boolean) MidletHarness.get("fadeActive"));
        Object car = LevelTest.player();
        assertNotSame("put in a car", walker, car);
        assertEquals("driven", 4, MidletHarness.attribute(car, 0));
        MissionTest.tapThroughDialog();
        assertTrue("the hotspots are open", (Boolean) MidletHarness.get("hotspotsOpen"));
        MidletHarness.waitFor("the car at a ring", () -> MidletHarness.getInt("choice") != -1, 3000);
        LevelTest.hold(370, 195, 4);               // hold the fire button (in a car): the question
        MidletHarness.waitFor("the question", () -> (Boolean) MidletHarness.get("exitMenuOpen"), 3000);
        MidletHarness.waitFrames(3);
        LevelTest.hold(200, 110, 3);               // the first answer: go in
        MidletHarness.waitFor("the passed banner", () -> MissionTest.banner() > 0, 10000);
        assertSame("on foot again", walker, LevelTest.player());
        assertEquals(5, MidletHarness.attribute(walker, 0));
        assertEquals("the car is left parked", 6, MidletHarness.attribute(car, 0));
        MissionTest.bannerEnds();
        MidletHarness.waitFrames(5);
        assertEquals("done", 2, MissionTest.slot(30));
        assertEquals("the next one is offered, not started", 1, MissionTest.slot(31));
        assertEquals(-1, MissionTest.mission());
    }
}
