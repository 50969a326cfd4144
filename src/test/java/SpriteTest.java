import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite's own layout, the turned screen, the font, and the pack reader, on data made here. */
public class SpriteTest {
    static final int RED = 0xFF0000, BLUE = 0x0000FF;

    @BeforeClass public static void startTheDevice() {
        MidletHarness.start(); // MicroEmulator's images need its device
        MidletHarness.waitForState(3, 20000); // the game's own loading is over
    }

    static ByteArrayOutputStream out;

    static void le(int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (i * 8));
    }

    /**
     * Module 0 is 4x2 (top row red then blue, bottom row blue then red), module 1 is 1x1 blue. Frame 0 places
     * module 0 at (-2, -1) in a box of the same size; frame 1 places module 0 flipped in x at
     * (1, 0) and module 1 at (5, 3). Animation 0 shows frame 1 for 3 ticks at offset (10, 20),
     * then frame 0 for 0 ticks.
     */
    static byte[] sprite() {
        out = new ByteArrayOutputStream();
        le(0, 4);
        out.write(0);
        le(2, 2);
        le(0, 2); le(0, 2); le(4, 2); le(2, 2);
        le(4, 2); le(0, 2); le(1, 2); le(1, 2);
        le(2, 2);
        le(-2, 2); le(-1, 2); le(4, 2); le(2, 2); out.write(1); le(0, 2); le(-2, 2); le(-1, 2); out.write(0);
        le(1, 2); le(0, 2); le(5, 2); le(4, 2); out.write(2); le(0, 2); le(1, 2); le(0, 2); out.write(1);
        le(1, 2); le(5, 2); le(3, 2); out.write(0);
        le(1, 2);
        out.write(2); le(1, 2); out.write(3); le(10, 2); le(20, 2); out.write(0);
        le(0, 2); out.write(0); le(0, 2); le(0, 2); out.write(0);
        out.write(1); le(3, 2); le(0, 4); le(0xFF000000 | RED, 4); le(0xFF000000 | BLUE, 4);
        le(5, 2); le(2, 2);
        out.write(new byte[] { 1, 1, 2, 2, 2, 2, 2, 1, 1, 0 }, 0, 10);
        return out.toByteArray();
    }

    @Test public void theLayoutReadsBackAsBounds() {
        Sprite s = new Sprite();
        s.load(sprite(), 0);
        int[] r = new int[4];
        s.getBounds(r, 0, 100, 50, 0);
        assertArrayEquals(new int[] { 98, 49, 102, 51 }, r);
        // The animation frame form: 1/256 pixel, with the animation frame's own offset.
        s.getBounds(r, 0, 0, 100 << 8, 50 << 8, 0);
        assertArrayEquals(new int[] { 111 << 8, 70 << 8, 116 << 8, 74 << 8 }, r);
    }

    static int rgb(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test public void framesLandTurnedOnThePortraitCanvasWithTheirFlips() {
        Sprite s = new Sprite();
        s.load(sprite(), 0);
        s.buildImages(0, 0, -1, -1);
        Image canvas = Image.createImage(240, 400);
        Graphics g = canvas.getGraphics();
        // Frame 0 at (100, 50) covers picture pixels x 98..101, y 49..50.
        s.drawFrame(g, 0, 100, 50, 0);
        // A picture point (x, y) is at (239 - y, x) on the canvas.
        assertEquals(RED, rgb(canvas, 239 - 49, 98));
        assertEquals(BLUE, rgb(canvas, 239 - 49, 101));
        assertEquals(BLUE, rgb(canvas, 239 - 50, 98));
        // Flipped in x at (300, 50): the module is mirrored, so blue comes first.
        s.drawFrame(g, 0, 300, 50, 1);
        assertEquals(BLUE, rgb(canvas, 239 - 49, 298));
        assertEquals(RED, rgb(canvas, 239 - 49, 301));
        // Flipped in y at (200, 150): the rows swap.
        s.drawFrame(g, 0, 200, 150, 2);
        assertEquals(BLUE, rgb(canvas, 239 - 149, 198));
        assertEquals(RED, rgb(canvas, 239 - 150, 198));
    }

    /** A font of two glyphs: 'a' 6 wide, the space 3 wide, line height 10. */
    static Sprite font() {
        out = new ByteArrayOutputStream();
        le(0, 4);
        out.write(10);
        le(2, 2);
        le(0, 2); le(0, 2); le(3, 2); le(10, 2);
        le(3, 2); le(0, 2); le(6, 2); le(10, 2);
        le(2, 2);
        le(0, 2); le(0, 2); le(3, 2); le(10, 2); out.write(1); le(0, 2); le(0, 2); le(0, 2); out.write(0);
        le(0, 2); le(0, 2); le(6, 2); le(10, 2); out.write(1); le(1, 2); le(0, 2); le(0, 2); out.write(0);
        le(0, 2);
        out.write(1); le(1, 2); le(0, 4);
        le(9, 2); le(10, 2);
        out.write(new byte[90], 0, 90);
        Sprite s = new Sprite();
        s.load(out.toByteArray(), 0);
        int[] map = new int[128];
        map['a'] = 1;
        s.setCharMap(map);
        return s;
    }

    @Test public void textIsMeasuredAndWrappedAtSpacesAndNewLines() {
        Sprite f = font();
        f.setLineSpacing(2);
        f.measure("aa a");
        assertEquals(6 + 6 + 3 + 6, Sprite.textWidth);
        assertEquals(10, Sprite.textHeight);
        // "\\1" picks palette 1 and takes no room.
        f.measure("a\\1a");
        assertEquals(12, Sprite.textWidth);
        short[] lines = f.wrapText("aa aa aa\naa", 20, -1);
        assertEquals(4, lines[0]);
        assertEquals(3 * 10 + 10 + 3 * 2, Sprite.textHeight);
        // A height limit keeps only the lines that fit.
        assertEquals(2, f.wrapText("aa aa aa\naa", 20, 22)[0]);
    }

    @Test public void thePackReaderFindsEntriesForwardBackwardAndTheLast() {
        // "/n", made by the data maker: entries 0-9 are MIDI files, 10 and 11 WAV files.
        String name = "/n";
        MidletHarness.call("openPack", name);
        byte[] middle = (byte[]) MidletHarness.call("readEntry", 5);
        byte[] back = (byte[]) MidletHarness.call("readEntry", 2);
        byte[] last = (byte[]) MidletHarness.call("readEntry", 11);
        MidletHarness.call("closePack");
        assertEquals("MThd", new String(middle, 0, 4));
        assertEquals("MThd", new String(back, 0, 4));
        assertEquals("RIFF", new String(last, 0, 4));
        assertEquals(last.length - 8, (last[4] & 0xFF) | (last[5] & 0xFF) << 8);
    }
}
