import static org.junit.Assert.*;

import org.junit.Test;

/** The menu's sound setting starts and stops the players. */
public class SoundTest {
    static void chooseSound(int y) {
        MidletHarness.tap(100, 65); // the list stands at "Play": two items up is "Sound"
        MidletHarness.waitFrames(5);
        MidletHarness.tap(100, 65);
        MidletHarness.waitFrames(5);
        MidletHarness.tap(200, 120); // the sound screen
        MidletHarness.waitFrames(3);
        assertEquals(7, MidletHarness.getInt("animFrame"));
        MidletHarness.tap(200, y);
        MidletHarness.waitFrames(3);
    }

    static boolean playing() {
        return (Boolean) MidletHarness.call("isPlaying");
    }

    @Test public void soundsPlayAndStopBySetting() {
        MidletHarness.start();
        MidletHarness.waitForState(3, 20000);
        MidletHarness.tap(200, 110); // "All sounds"
        MidletHarness.waitForState(4, 5000);
        MidletHarness.tap(200, 120);
        MidletHarness.waitForState(5, 5000);
        MidletHarness.waitFrames(3);

        chooseSound(75); // "Music only" plays its sample, sound 1
        assertTrue(playing());
        assertEquals(1, MidletHarness.getInt("currentSound"));

        chooseSound(145); // "Off" stops it, and nothing starts after
        assertFalse(playing());
        MidletHarness.call("playSound", 0);
        assertNull(MidletHarness.get("mediaPlayer"));
    }
}
