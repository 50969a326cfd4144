/*
 * Drives one running MIDlet by taps from the intro (state 3) through the title (4), main menu (5),
 * help (12), credits (13), sound setting, promotion (14) and exit. The tests share that MIDlet and
 * run in name order, so each begins on the main menu where the one before left it, and a_ begins
 * at the intro the class setup waited for. Each test checks the screen state or a game field after
 * its taps, then returns to the menu via toMenu.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The screens before play, driven by touch the way a player uses them, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Kept so that f_ can see the bridge report another current MIDlet once this one has ended.
     */
    static MIDlet midlet;

    @BeforeClass public static void startAtTheIntro() {
        midlet = MidletHarness.start();
        MidletHarness.waitFor("the intro", () -> MidletHarness.state() == 3, 20000);
    }

    /**
     * The extra frames let the menu run before the next test taps it.
     */
    static void toMenu() {
        MidletHarness.waitFor("the main menu", () -> MidletHarness.state() == 5, 5000);
        MidletHarness.waitFrames(3);
    }

    @Test public void a_introSetsTheSoundAndTheTitleLeadsToTheMenu() {
        MidletHarness.tap(200, 75); // "Music only"
        MidletHarness.waitFor("the title", () -> MidletHarness.state() == 4, 5000);
        // The "Music only" option sets sound mode 0; d_ later expects 1 for "All sounds".
        assertEquals(0, MidletHarness.getInt("soundMode"));
        MidletHarness.tap(200, 120);
        toMenu();
    }

    @Test public void b_helpPagesTurnAndBackReturns() {
        MidletHarness.tap(PointerInput.sideAX, 210);
        MidletHarness.waitFor("help", () -> MidletHarness.state() == 12, 5000);
        MidletHarness.waitFrames(2);
        MidletHarness.tap(200, 210); // next page
        MidletHarness.waitFrames(2);
        // The help page shown is read from stateCounter, so one tap of next page must leave it at
        // 1.
        assertEquals(1, MidletHarness.getInt("stateCounter"));
        MidletHarness.tap(PointerInput.buttonAX, PointerInput.buttonAY);
        toMenu();
    }

    @Test public void c_creditsScrollAndBackReturns() {
        MidletHarness.tap(PointerInput.sideBX, 210);
        MidletHarness.waitFor("credits", () -> MidletHarness.state() == 13, 5000);
        MidletHarness.waitFrames(2);
        int firstLine = MidletHarness.getInt("firstCreditLine");
        MidletHarness.waitFrames(10);
        assertTrue(MidletHarness.getInt("firstCreditLine") > firstLine); // the lines scroll up
        MidletHarness.tap(PointerInput.buttonAX, PointerInput.buttonAY);
        toMenu();
    }

    @Test public void d_soundSettingChangesAndIsKept() {
        MidletHarness.tap(100, 65); // the item above the current one scrolls into place: "More games"
        MidletHarness.waitFrames(5);
        MidletHarness.tap(100, 65); // and the one above it: "Sound"
        MidletHarness.waitFrames(5);
        MidletHarness.tap(200, 120);
        MidletHarness.waitFrames(3);
        MidletHarness.tap(200, 110); // "All sounds"
        MidletHarness.waitFrames(3);
        assertEquals(1, MidletHarness.getInt("soundMode"));
        toMenu();
    }

    @Test public void e_moreGamesRunsThePromotionAndReturns() {
        MidletHarness.tap(100, 65); // the list starts again at "Play"; "More games" is above it
        MidletHarness.waitFrames(5);
        MidletHarness.tap(200, 120);
        MidletHarness.waitFor("the promotion", () -> MidletHarness.state() == 14, 5000);
        toMenu();
    }

    @Test public void f_exitAsksThenEndsTheMidlet() {
        MidletHarness.tap(PointerInput.sideCX, 210);
        MidletHarness.waitFrames(3);
        // Given straight to the display as (240 - y, x), like LevelTest.hold, this is a press at
        // picture point (34, buttonBY), the confirming button.
        MidletHarness.display().pointerPressed(240 - PointerInput.buttonBY, 34);
        MidletHarness.display().pointerReleased(240 - PointerInput.buttonBY, 34);
        MidletHarness.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }
}
