import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte[] textData;
    private static byte[] tileData;
    private static byte[] byteBufferC;
    private static Random random;

    private static boolean finished2;

    static boolean bloodCensor;

    private static Sprite activeSprite;
    static Graphics screenGraphics;
    static int[][] cellData;
    static Sprite[] sprites;
    private static Sprite font;
    // the saved backbuffer, shown behind the loading bar
    private static Image backBufferImage;

    private static void drawLoadingBar(int barWidth) {
        setClipRect(screenGraphics, 0, 0, 400, 240);
        screenGraphics.setColor(0);
        fillRectMirrored(screenGraphics, 0, 0, 400, 240);
        if (backBufferImage != null && !finished2) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            screenGraphics.drawImage(backBufferImage, 0, 0, 20);
        } else if (activeSprite != null) {
            paintOverlay(0);
        }

        drawGradientRect(screenGraphics, 15, 204, 370, 18, 0, 3026967, true);
        // Clipping to the track keeps a barWidth over 370 from drawing past the track's right end.
        setClipRect(screenGraphics, 15, 204, 370, 18);
        drawGradientRect(screenGraphics, 15, 204, barWidth, 18, 10639365, 15124744, true);
        // The full-screen clip is restored so the label below is not cut to the track.
        setClipRect(screenGraphics, 0, 0, 400, 240);
        font.setDamage(0);
        font.drawText(screenGraphics, getString(0), 200, 212, 3);
    }

    // Nearest entry of `row` lying in `direction` from the entry at `minIndex`,
    // packed as (row << 8 | entry), or -1 if that direction is closed or empty.
    private static short findNeighbor(int row, int minIndex, int direction) {
        // Each direction owns every other bit of the entry's flag word: direction 0 tests bit 0, 1
        // bit 2, 2 bit 4, 3 bit 6.
        int mask = 1 << (direction << 1);
        if ((cellData[row][minIndex + 2] & mask) == 0) {
            return -1;
        }

        // Starts above any real squared distance, so the first matching entry always wins.
        int bestDistSq = 0xFFFFFFF;
        byte bestIndex = -1;
        int baseX = cellData[row][minIndex];
        int baseY = cellData[row][minIndex + 1];

        // Entries are seven ints each, with x at offset 0, y at 1 and the flags at 2.
        for (int scan = 0; scan < cellData[row].length; scan += 7) {
            if (scan == minIndex) {
                continue;
            }
            switch (direction) {
                case 0: { // same y, x not smaller
                    if (cellData[row][scan + 1] != baseY || cellData[row][scan] < baseX) {
                        continue;
                    }
                    break;
                }
                case 1: { // same x, y not greater
                    if (cellData[row][scan] != baseX || cellData[row][scan + 1] > baseY) {
                        continue;
                    }
                    break;
                }
                case 2: { // same y, x not greater
                    if (cellData[row][scan + 1] != baseY || cellData[row][scan] > baseX) {
                        continue;
                    }
                    break;
                }
                case 3: { // same x, y not smaller
                    if (cellData[row][scan] != baseX || cellData[row][scan + 1] < baseY) {
                        continue;
                    }
                    break;
                }
            }

            int distSq = (cellData[row][scan] - baseX) * (cellData[row][scan] - baseX)
                    + (cellData[row][scan + 1] - baseY) * (cellData[row][scan + 1] - baseY);
            // Strict less-than keeps the earlier entry when two lie at the same distance.
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestIndex = (byte) (scan / 7);
            }
        }
        if (bestIndex == -1) {
            return -1;
        }
        // For example, row 3 and entry 5 pack to 0x0305, which is 773.
        return (short) ((bestIndex & 0xFF) | ((row & 0xFF) << 8));
    }

    // Creates sprite `index` from resource `baseResId`; the last three
    // arguments are not used here.
    private static void loadLayer(int index, int baseResId, int unusedPalette, boolean glowPalette, boolean lightPalette) {
        sprites[index] = new Sprite();
        byte[] spriteData = readBytes(baseResId);
        sprites[index].load(spriteData, 0);

        // Tests bit 29 of tileAnims.
        if ((sprites[index].tileAnims & 536870912) != 0) {
            // 1 >> slot is nonzero only for slot 0, so the body runs exactly once.
            for (int slot = 0; (1 >> slot) != 0; slot++) {
                sprites[index].setBounds(0, 0, -1, -1);
            }
        } else {
            if (index != 3 && index != 2) {
                sprites[index].setState(2);
            }
            if (index == 3 || index == 2) {
                for (int slot = 0; (1 >> slot) != 0; slot++) {
                    sprites[index].setBounds(0, 0, -1, -1);
                }
            }
        }
        System.gc();
    }
}
