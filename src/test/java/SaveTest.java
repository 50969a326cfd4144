import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The record stores across restarts of the MIDlet in one JVM: MicroEmulator's file store, kept in
 * a fresh user.home. Each start loads the game through a new class loader, so its statics start
 * fresh and only the store carries over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass public static void fileStoreInATempHome() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
        MidletHarness.rms = "file";
        MidletHarness.start();
        MidletHarness.waitForState(3, 20000);
    }

    static void restart() {
        Class<?> before = MidletHarness.game;
        MidletHarness.stop();
        MidletHarness.start();
        assertNotSame(before, MidletHarness.game); // fresh statics, or nothing here would prove the store
        MidletHarness.waitForState(3, 20000);
    }

    static void introAndTitle(int introY) {
        MidletHarness.tap(200, introY);
        MidletHarness.waitForState(4, 5000);
        MidletHarness.tap(200, 120);
        MidletHarness.waitForState(5, 5000);
        MidletHarness.waitFrames(3);
    }

    @Test public void b_theSoundSettingSurvivesARestart() {
        MidletHarness.tap(200, 145); // "Off"
        MidletHarness.waitForState(4, 5000);
        restart();
        assertEquals(2, MidletHarness.getInt("soundMode"));
    }

    @Test public void c_progressSavedIsFoundByContinueAfterARestart() {
        introAndTitle(145);
        assertEquals(0, ((int[]) MidletHarness.get("menuItems"))[0]); // Play: no progress yet
        // What a passed first mission leaves, saved by its autosave.
        ((byte[]) MidletHarness.get("missionStates"))[0] = 2;
        MidletHarness.set("cash", 4321);
        MidletHarness.set("levelIndex", (byte) 1);
        MidletHarness.set("entryIndex", (byte) 3);
        MidletHarness.set("spawnZone", (byte) 12);
        MidletHarness.call("syncSaveData", true);
        restart();
        introAndTitle(145);
        assertEquals(2, ((int[]) MidletHarness.get("menuItems"))[0]); // Continue
        MidletHarness.tap(200, 120);
        MidletHarness.waitForState(6, 5000);
        assertEquals(4321, MidletHarness.getInt("cash"));
        assertEquals(1, MidletHarness.getInt("levelIndex"));
        assertEquals(3, MidletHarness.getInt("entryIndex"));
        assertEquals(12, MidletHarness.getInt("spawnZone"));
        MidletHarness.waitForState(7, 30000);
        assertEquals("the story as saved", 2, ((byte[]) MidletHarness.get("missionStates"))[0]);
    }

    @Test public void d_newGameOverTheSaveStartsAfresh() {
        restart();
        introAndTitle(145);
        MidletHarness.tap(100, 175); // New game, below Continue
        MidletHarness.waitFrames(5);
        MidletHarness.tap(200, 120);
        MidletHarness.waitFrames(2);
        assertEquals(6, MidletHarness.getInt("animFrame")); // the overwrite prompt
        MidletHarness.tap(34, 225); // Yes
        MidletHarness.waitForState(6, 5000);
        assertEquals(0, MidletHarness.getInt("cash"));
        assertEquals(0, MidletHarness.getInt("levelIndex"));
        assertEquals(56, MidletHarness.getInt("spawnZone"));
        assertEquals(1, ((byte[]) MidletHarness.get("missionStates"))[0]);
    }
}
