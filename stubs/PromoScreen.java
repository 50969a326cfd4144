import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the in-game promotion ("more games") service, which cannot be had here.
 * It offers its menu entry, and when its screen is opened it finishes at once and hands back
 * to the menu. It has no outside link to open.
 */
final class PromoScreen {
    private PromoScreen() {
    }

    static void init(MIDlet midlet, Display display, int width, int height) {
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean isLinkAvailable() {
        return false;
    }

    static void open(String label, int index) {
    }

    static void launch() {
    }

    // true: the promotion has finished and the menu comes back
    static boolean update(int key) {
        return true;
    }

    static void paint(Graphics g) {
    }

    // not 0: nothing is loading
    static int getState() {
        return -1;
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    static void onPointerPressed(int x, int y) {
    }

    static void onPointerReleased(int x, int y) {
    }

    static void onPointerDragged(int x, int y) {
    }
}
