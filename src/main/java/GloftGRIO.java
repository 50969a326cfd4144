import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game canvas once and ends the application when the game loop stops.
 */
public final class GloftGRIO extends MIDlet {
    static GloftGRIO instance;
    static Display display;
    // destroyApp is reached twice on exit (the host, then run()'s own call); only the first counts
    private boolean destroyed;

    public GloftGRIO() {
        instance = this;
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        if (GameCanvas.instance == null) {
            new GameCanvas(this, display);
        } else {
            display.setCurrent(GameCanvas.instance);
        }
    }

    protected void pauseApp() {
    }

    // Public and without throws: GameCanvas.run() calls it when its loop ends.
    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        // Ends the game loop too when the host closes the application.
        GameCanvas.gameState = -1;
        notifyDestroyed();
    }
}
