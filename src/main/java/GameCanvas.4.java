import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static PointerInput animator;
    private static int[] colorBuffer;
    private static byte[] stringData;
    private static byte[] resourceData;
    static short[] indexTable;
    static short[] valueTable;
    private static Random random;
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static String[] mimeTypes;
    private static int currentMusic;
    private static byte[] levelData;
    private static int pendingHits;
    static int gameState;
    private static int lastKeyPhase;
    private static int hitCount;
    private static byte animFrame;
    private static int ammoCount;
    private static boolean musicOn;
    private static Sprite currentScreen;
    private static Sprite activeSprite;
    public static Sprite activeScreen;
    private static boolean confirmPending;
    private static boolean bonusMenuEnabled;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int viewHeight;
    private static int boardY;
    static Graphics screenGraphics;
    static byte[] keyStates;
    private static byte[] keyCounts;
    private static boolean fadeIn;
    private static boolean debugMode;
    private static boolean paused;
    private static long frameStart;
    private boolean dirty;
    static long frameCounter3;
    private static int pendingMusic;
    private static long elapsed;
    private static long paintInterval;
    private static boolean fireHeld;
    private static boolean autoFireEnabled;
    private static int[] keyStates2;
    private static int savedMenuIndex;
    private static byte jumpCount;
    private static byte attackCount;
    private static boolean needsRedraw;
    private static int lastTick;
    private static int menuWidth;
    private static int scrollSpeed;
    private static int lifeCount;
    private static int lineHeight;
    private static int bonusCount;
    private static int panelHeight;
    private static byte[] textData;
    private static byte[] gfxData;
    static int actionCount2;
    private static boolean dialogOpen;
    public static boolean bonusEnabled;
    private static boolean finished;
    private static boolean confirmed;
    static Actor player;
    static byte levelIndex;
    static boolean falling;
    static boolean confirming;
    private static boolean exitRequested2;
    private static int[] mapRows;
    private static byte[] keyBuffer;
    private static Sprite footerBar;
    private static Sprite font;
    private static int[] mapColumns;
    public static int redrawFlags;
    private static boolean noDialog;
    public static boolean fadeActive;
    static boolean closing;
    static boolean battleActive;
    private static int chargeTicks;
    private static int cutsceneTimer;
    private static byte[] animFrames2;
    private static byte[] bitmapData2;
    private static int tileCols;
    private static int tileRows;
    private static int tileBytes;
    static byte[] tileIndices;
    static int mapWidth2;
    private static int mapHeight;
    private static Image backBufferImage;
    static Graphics backBuffer;
    private static int cursorSlotX;
    private static int cursorSlotY;
    private static int hudScale;
    private static int hudAlpha;
    private static int[] bonusValues;
    private static int cellScaleX;
    private static int cellScaleY;
    private static int hudSlot;
    private static int hudLayer;
    private static boolean frameReady;
    private static int cursorIndex;
    private static Display display;
    private static long lastTickTime;
    static GameCanvas instance;
    private static Hashtable keyCodeMap;
    private static Hashtable softKeyMap;

    public static void requestRedraw() {
        fadeIn = true;
    }

    public final void paint(Graphics g) {
        long now;
        // A gap of at least paintInterval between paints is handled as if the canvas had been
        // hidden and shown again. That stops sound, queues the music to resume and forces a
        // redraw.
        if ((now = System.currentTimeMillis()) - elapsed >= paintInterval) {
            hideNotify();
            showNotify();
        }
        elapsed = now;
        // paused guards against a second frame starting while one is running. Every path below
        // resets it.
        if (!paused) {
            paused = true;
            // dirty becomes true only when run() starts, so earlier paints draw nothing.
            if (!this.dirty) {
                paused = false;
            } else if (debugMode) {
                paused = false;
            } else {
                frameCounter3++;
                try {
                    screenGraphics = g;
                    updateState();
                    // A queued sound stays queued while finished is set or the state is 9 to 12.
                    if (pendingHits != -1 && !finished && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12) {
                        playSound(pendingHits);
                        pendingHits = -1;
                    }
                } catch (Exception ex) {
                }
                if (animator != null) {
                    PointerInput.update();
                }
                // Input is cleared after every frame, so a press acts on one frame only.
                clearInputs();
                paused = false;
            }
        }
    }

    private static void drawGame() {
        if (animFrame != 1) {
            hudScale = 22;
            setClipRect(screenGraphics, 0, 0, 400, 240);
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 0, 400, 240);
            drawBand(112, 128);
            font.drawText(screenGraphics, getString(0), 200, 120, 3);
            if (ammoCount == 0) {
                // The scales are 8.8 fixed point that fit the whole map into 400 x 188 pixels
                // (102400 = 400 * 256, 48128 = 188 * 256). For 40 tiles of 16 pixels, 102400 / 640
                // = 160, which is 0.625. The scale is capped at 256 so small maps are never
                // enlarged.
                cellScaleX = 102400 / (mapWidth2 * tileCols);
                cellScaleY = 48128 / (mapHeight * tileRows);
                if (cellScaleX > 256) {
                    cellScaleX = 256;
                }
                if (cellScaleY > 256) {
                    cellScaleY = 256;
                }
                cursorSlotX = -1;
                cursorSlotY = -1;
            } else if (ammoCount <= bitmapData2.length / tileBytes) {
                // builds one tile of the minimap per frame, 2 bits per pixel
                int tileCount = ammoCount - 1;
                // Tiles are laid out in rows of 256 / tileCols in the back buffer, for example 16
                // per row for 16-pixel tiles. The board loop below reads them back with the same
                // layout.
                int columns = 256 / tileCols;
                int offsetX = tileCount % columns * (tileCols * cellScaleX >> 8);
                int offsetY = tileCount / columns * (tileRows * cellScaleY >> 8);
                for (int x = 0; x < tileCols; x++) {
                    for (int y = 0; y < tileRows; y++) {
                        int idx = tileCount * tileBytes + x + y * tileCols;
                        // Four 2-bit pixels are packed per byte, highest bits first, and each
                        // picks one of four colours from bonusValues. For idx 5 that is byte 1
                        // shifted right by (3 - 1) << 1 = 4. The shift binds after the
                        // subtraction.
                        backBuffer.setColor(bonusValues[animFrames2[idx / 4] >> (3 - (idx & 3) << 1) & 3]);
                        backBuffer.fillRect(offsetX + x * cellScaleX / 256, offsetY + y * cellScaleY / 256, 1, 1);
                    }
                }
            } else {
                // After the last tile the view switches to the board, with every low redraw bit
                // set.
                hudAlpha = hudScale;
                animFrame = 1;
                redrawFlags = 255;
            }
            ammoCount++;
            return;
        }
        if (redrawFlags != 0) {
            setClipRect(screenGraphics, 0, 0, 400, 240);
            screenGraphics.setColor(2513926);
            fillRectMirrored(screenGraphics, 0, 0, 400, 240);
            // viewHeight holds the left margin that centres the scaled board. A board 320 pixels
            // wide gives (400 - 320) / 2 = 40.
            viewHeight = (400 - (mapWidth2 * tileCols * cellScaleX >> 8)) / 2;
            boardY = 22;
            screenGraphics.setColor(2513926);
            fillRectMirrored(screenGraphics, viewHeight, boardY, 400 - 2 * viewHeight, 240);
            Graphics gc = screenGraphics;
            int columns2 = 256 / tileCols;
            int tileW = cellScaleX * tileCols >> 8;
            int tileH = cellScaleY * tileRows >> 8;
            hudSlot = 0;
            hudLayer = 0;
            if (levelIndex == 1) {
                hudSlot = 2;
                hudLayer = 0;
            }
            for (int col = 0; col < mapWidth2; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    // Only the low 5 bits select a tile, so indices run 0 to 31 and the upper bits
                    // are ignored here.
                    int tileIndex = tileIndices[col + row * mapWidth2] & 0x1f;
                    int destX = viewHeight + col * tileW + hudSlot;
                    int destY = boardY + row * tileH;
                    // tiles are drawn rotated by 90 degrees
                    gc.drawRegion(backBufferImage, tileIndex % columns2 * tileW, tileIndex / columns2 * tileH, tileW, tileH, 5, 214 - destY, destX, 20);
                }
            }
            drawPlayerOverlays();
            drawOverlay();
            setClipRect(screenGraphics, 0, 0, 400, 240);
            font.setPalette(2);
            screenGraphics.setColor(41215);
            // viewRight - (-10) is viewRight + 10. Each legend swatch is 8 x 8, with its outline
            // starting one pixel up and to the left. Its label is bottom-anchored at y + 8 so it
            // lines up with the swatch.
            fillRectMirrored(screenGraphics, 100, viewRight - (-10), 8, 8);
            screenGraphics.setColor(0);
            drawRectMirrored(screenGraphics, 99, (viewRight - 1) - (-10), 8 + 1, 8 + 1);
            font.drawText(screenGraphics, getString(235), 100 + 11, (viewRight + 8) - (-10), 4 | 32);
            screenGraphics.setColor(16776960);
            fillRectMirrored(screenGraphics, 100, viewTop - (-10), 8, 8);
            screenGraphics.setColor(0);
            drawRectMirrored(screenGraphics, 99, (viewTop - 1) - (-10), 8 + 1, 8 + 1);
            font.drawText(screenGraphics, getString(237), 100 + 11, (viewTop + 8) - (-10), 4 | 32);
            font.drawText(screenGraphics, getString(234), 190 + 11, (viewRight + 8) - (-10), 4 | 32);
            screenGraphics.setColor(16711935);
            fillRectMirrored(screenGraphics, 190, viewTop - (-10), 8, 8);
            screenGraphics.setColor(0);
            drawRectMirrored(screenGraphics, 189, (viewTop - 1) - (-10), 8 + 1, 8 + 1);
            font.drawText(screenGraphics, getString(238), 190 + 11, (viewTop + 8) - (-10), 4 | 32);
            // Only bits 8 to 15 are cleared, so any bit left in the low byte keeps this full
            // repaint running on later frames.
            redrawFlags &= ~0xff00;
        }
        setClipRect(screenGraphics, 0, 0, 400, 240);
        // Player coordinates carry 16 fractional bits and tiles are 16 pixels wide. fracX is the
        // offset inside the tile in 1/256 pixel, 0 to 4095. For x = 0x250000 the pixel is 37,
        // tileX is 2 and fracX is 0x500, which is 5 pixels.
        int tileX = (player.x >> 8 >> 8) / 16;
        int fracX = (player.x >> 8) - (tileX << 4 << 8);
        int tileY = (player.y >> 8 >> 8) / 16;
        int fracY = (player.y >> 8) - (tileY << 4 << 8);
        // The -2 centres the 5-pixel marker on the position.
        int cursorX = viewHeight + tileX * cellScaleX + (fracX * cellScaleX / 16 >> 8) - 2;
        int cursorY = boardY + tileY * cellScaleY + (fracY * cellScaleY / 16 >> 8) - 2;
        // Only the left, right and bottom edges are clamped; the top is not.
        if (cursorX < viewHeight + hudSlot) {
            cursorX = viewHeight + hudSlot;
        }
        if (cursorX + 5 > mapWidth2 * (cellScaleX * tileCols >> 8) + (viewHeight + hudSlot)) {
            cursorX = mapWidth2 * (cellScaleX * tileCols >> 8) + (viewHeight + hudSlot) - 5;
        }
        if (cursorY + 5 > mapHeight * (cellScaleY * tileRows >> 8) + boardY) {
            cursorY = mapHeight * (cellScaleY * tileRows >> 8) + boardY - 5;
        }
        // pulsing red player marker
        screenGraphics.setColor(Math.abs(((int) frameCounter3 * 6 & 0xff) - 127) + 126, 0, 0);
        fillRectMirrored(screenGraphics, cursorX, cursorY, 5, 5);
        fillRectMirrored(screenGraphics, 190, viewRight - (-10), 8, 8);
        screenGraphics.setColor(0);
        drawRectMirrored(screenGraphics, 189, (viewRight - 1) - (-10), 8 + 1, 8 + 1);
        drawGradientRect(screenGraphics, 0, 4, 400, 16, 7787032, 1076545, true);
        font.setPalette(2);
        font.drawText(screenGraphics, new StringBuffer().append(getString(19)).append("-").append(getString(levelIndex == 0 ? 231 : 232)).toString(), 200, 12, 3);
        // Button A leaves the map for state 9 and restores the earlier selection from viewBottom.
        if (PointerInput.checkButtonA()) {
            hudScale = 1;
            cursorSlotX = -1;
            cursorSlotY = -1;
            resetRender();
            redrawFlags = 49;
            bonusEnabled = true;
            gameState = 9;
            ammoCount = viewBottom;
            animFrame = 1;
            return;
        }
        drawHud(38, -1, -1);
    }

    private static void drawHud(int shakeIdx, int titleStr, int hintStr) {
        int cornerBtn;
        if (hintStr == -1 && gameState != 10 && gameState != 11 && gameState != 9 && confirmed && !closing && cutsceneTimer == 0 && !falling && !confirming) {
            cornerBtn = 8;
            // softKeyState 1 selects the pressed corner icon, 41 instead of 8.
            if (PointerInput.softKeyState == 1) {
                cornerBtn = 41;
            }
            activeScreen.drawIcon(screenGraphics, cornerBtn, 380, 22 - 2, 0, 0, 0);
            activeScreen.setPalette(0);
        }
        setClipRect(screenGraphics, 0, 0, 400, 240);
        font.setPalette(0);
        font.setAlignment(1);
        // frameReady is reset on every call and set only for title 39 or index 40.
        frameReady = false;
        if (hintStr == 41) {
            cornerBtn = 8;
            if (PointerInput.softKeyState == 1) {
                cornerBtn = 41;
            }
            activeScreen.drawIcon(screenGraphics, cornerBtn, 380, 22 - 2, 0, 0, 0);
            activeScreen.setPalette(0);
        } else {
            font.drawText(screenGraphics, getString(hintStr), 1 + 0, 240 - 9, 32 | 4);
        }
        if (titleStr == 39 || shakeIdx == 40) {
            frameReady = true;
            // The title blinks on bit 3 of the frame counter: 8 frames on, 8 frames off.
            if (titleStr == 39 && (frameCounter3 & 8L) == 0L) {
                font.drawText(screenGraphics, getString(titleStr), 200 - 20, (240 - 3) + 0, 32 | 1);
            }
        }
        if ((shakeIdx == 40 || shakeIdx == 38) && animFrame != 6) {
            drawOption(shakeIdx, font, false);
        }
    }

    public final void flushScreen() {
        // requestRedraw makes the canvas current once more before the next repaint.
        if (fadeIn) {
            fadeIn = false;
            Display.getDisplay(GloftGRIO.instance).setCurrent(this);
        }
        repaint();
    }

    public static void clearDisplay() {
        Display.getDisplay(GloftGRIO.instance).setCurrent((Displayable) null);
    }

    public GameCanvas(Object obj, Object obj2) {
        super();
        instance = this;
        display = (Display) obj2;
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        softKeyMap = new Hashtable();
        keyCodeMap = new Hashtable();
        // Keys 48 to 57 are the ASCII digits '0' to '9', 35 is '#' and 42 is '*'.
        keyCodeMap.put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        keyCodeMap.put(new Integer(-8), new Integer(24));
        softKeyMap.put(new Integer(-5), new Integer(5));
        softKeyMap.put(new Integer(-1), new Integer(1));
        softKeyMap.put(new Integer(-2), new Integer(2));
        softKeyMap.put(new Integer(-3), new Integer(3));
        softKeyMap.put(new Integer(-4), new Integer(4));
        lastTickTime = System.currentTimeMillis();
        dirty = false;
        animator = PointerInput.getInstance(this);
        keyStates = new byte[15];
        keyCounts = new byte[15];
        // keyBuffer must already be allocated with at least 11 entries. Entries not set below stay
        // -1.
        for (int idx = 0; idx < keyBuffer.length; idx++) {
            keyBuffer[idx] = -1;
        }
        keyBuffer[7] = 0;
        keyBuffer[5] = 8;
        keyBuffer[3] = 4;
        keyBuffer[9] = 12;
        keyBuffer[4] = 2;
        keyBuffer[2] = 6;
        keyBuffer[8] = 10;
        keyBuffer[10] = 14;
        setState(0);
        lastKeyPhase = -1;
        hitCount = -1;
        // The thread starts last, so run() sees fully initialised state.
        new Thread(this).start();
    }

    private static void clearInputs() {
        // paint and hideNotify can run before the constructor allocates these arrays, because the
        // canvas is made current before that.
        if (keyStates == null) {
            return;
        }
        if (keyCounts == null) {
            return;
        }
        for (int idx = 0; idx < 15; idx++) {
            keyStates[idx] = 0;
            keyCounts[idx] = 0;
        }
    }

    public final void hideNotify() {
        noDialog = true;
        clearInputs();
        debugMode = true;
        if (isPlaying()) {
            // The music to resume is played by run() once the canvas is visible again.
            pendingMusic = currentMusic;
        }
        stopSound();
        if (gameState == 3 || (gameState != 14 && animFrame == 6)) {
            ammoCount = 0;
        } else if (battleActive && cutsceneTimer < 0) {
            ammoCount = 0;
        }
        // This picks which parts to redraw, or which bonus/finish flags to set, after a hide. Each
        // game state needs a different set.
        if (!battleActive || chargeTicks > 0 || actionCount2 <= 25 || cutsceneTimer >= 0) {
            if (battleActive && cutsceneTimer == 0 && chargeTicks > 0 && chargeTicks < 4000) {
                bonusEnabled = true;
                finished = true;
            } else if (gameState == 7 && !closing && !dialogOpen) {
                bonusEnabled = true;
                if (!exitRequested2 && !falling && !confirming && cutsceneTimer == 0) {
                    finished = true;
                }
            } else if (gameState == 9) {
                bonusEnabled = true;
            } else if (gameState == 8) {
                redrawFlags = 983040;
            } else if (gameState == 10) {
                redrawFlags = 65280;
            } else if (gameState == 5 || gameState == 14) {
                redrawFlags = 1;
            }
        }
        if (bonusEnabled) {
            redrawFlags = 255;
        }
        needsRedraw = true;
        if (fadeActive) {
            finished = false;
        }
        // exitRequested2 overrides any reset above and puts ammoCount at 1.
        if (exitRequested2) {
            ammoCount = 1;
        }
    }

    public final void showNotify() {
        debugMode = false;
        if ((5 == gameState && 1 == animFrame) || 4 == gameState) {
            playSound(0);
        }
    }

    public final void run() {
        try {
            this.setCommandListener(null);
            this.dirty = true;
            // The loop ends when gameState goes negative. An exception forces -1, and destroyApp
            // runs either way.
            while (gameState >= 0) {
                Thread.yield();
                if (!debugMode) {
                    frameStart = System.currentTimeMillis();
                    this.repaint();
                    Thread.yield();
                    this.serviceRepaints();
                    if (gameState != 2) {
                        // wait out the rest of a 100 ms frame
                        long diff;
                        // This busy-waits the rest of a 100 ms frame. The diff >= 0 test ends the
                        // wait if the clock steps backwards. State 2 is never throttled.
                        do {
                            diff = System.currentTimeMillis() - frameStart;
                            Thread.yield();
                        } while (diff >= 0L && diff < 100L);
                    }
                    // Resumed music is started from this thread, outside paint, and only when the
                    // canvas is visible.
                    if (pendingMusic != -1 && !debugMode && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12) {
                        playSound(pendingMusic);
                        pendingMusic = -1;
                    }
                }
            }
        } catch (Exception e2) {
            gameState = -1;
        }
        GloftGRIO.instance.destroyApp(true);
    }

    protected final void keyPressed(int keyCode) {
        byte key = translateKey(keyCode);
        // A positive count means the key is held, and a repeat press while held is ignored. A
        // negative count left by keyReleased is reset first, so a new press counts from 1. Counts
        // are capped at 126.
        if (keyCounts[key] > 0) {
            return;
        }
        if (keyCounts[key] < 0) {
            keyCounts[key] = 0;
        }
        if (keyCounts[key] < 126) {
            keyCounts[key]++;
        }
    }

    protected final void keyRepeated(int keyCode) {}

    protected final void keyReleased(int keyCode) {
        byte key = translateKey(keyCode);
        // Negating rather than zeroing keeps a press that was released before the next frame
        // visible to that frame.
        if (keyCounts[key] > 0) {
            keyCounts[key] = (byte) -keyCounts[key];
        }
    }

    private byte translateKey(int keyCode) {
        // Soft keys -6 and -7 skip getGameAction. Their codes map to 14 and 13.
        if (keyCode != -7 && keyCode != -6) {
            gameActions: {
                int gameAction;
                try {
                    if ((gameAction = getGameAction(keyCode)) == 1) {
                        return 3;
                    }
                } catch (Exception ex) {
                    // getGameAction can throw for codes it does not know. The raw checks below
                    // then still apply.
                    break gameActions;
                }
                // Game actions and keypad digits share indices: UP and '2' give 3, LEFT and '4'
                // give 5, RIGHT and '6' give 7, DOWN and '8' give 9, FIRE and '5' give 6.
                if (gameAction == 2) {
                    return 5;
                }
                if (gameAction == 5) {
                    return 7;
                }
                if (gameAction == 6) {
                    return 9;
                }
                if (gameAction == 8) {
                    return 6;
                }
            }
            if (keyCode == 1) {
                return 3;
            }
            if (keyCode == 2) {
                return 5;
            }
            if (keyCode == 5) {
                return 7;
            }
            if (keyCode == 6) {
                return 9;
            }
            if (keyCode == 35) {
                return 12;
            }
            if (keyCode == 42) {
                return 11;
            }
            if (keyCode == 48) {
                return 1;
            }
            if (keyCode == 49) {
                return 2;
            }
            if (keyCode == 50) {
                return 3;
            }
            if (keyCode == 51) {
                return 4;
            }
            if (keyCode == 52) {
                return 5;
            }
            if (keyCode == 53) {
                return 6;
            }
            if (keyCode == 54) {
                return 7;
            }
            if (keyCode == 55) {
                return 8;
            }
            if (keyCode == 56) {
                return 9;
            }
            if (keyCode == 57) {
                return 10;
            }
        } else {
            if (keyCode == -7) {
                return 13;
            }
            if (keyCode == -6) {
                return 14;
            }
        }
        // Unmapped keys fall into index 0. All results stay below 15, the size of keyCounts.
        return 0;
    }

    public final void pointerPressed(int x, int y) {
        PointerInput.onPointerPressed(x, y);
        // Pointer events reach the menu only in state 14.
        if (gameState == 14) {
            MenuScreen.onPointerPressed(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        PointerInput.onPointerReleased(x, y);
        if (gameState == 14) {
            MenuScreen.onPointerReleased(x, y);
        }
    }

    public final void pointerDragged(int x, int y) {
        PointerInput.onPointerDragged(x, y);
        if (gameState == 14) {
            MenuScreen.onPointerDragged(x, y);
        }
    }

    private static void initMenu() {
        int count = 0;
        if (confirmPending) {
            keyStates2[count++] = 2;
            keyStates2[count++] = 1;
        } else {
            keyStates2[count++] = 0;
            keyStates2[count++] = 1;
        }
        keyStates2[count++] = 3;
        if (!autoFireEnabled) {
            keyStates2[count++] = 4;
        }
        if (bonusMenuEnabled) {
            keyStates2[count++] = 5;
        }
        keyStates2[count++] = 6;
        keyStates2[count++] = 7;
        keyStates2[count++] = 8;
        // viewLeft receives the item count, which is 6 to 8 depending on the optional entries.
        viewLeft = count;
        // The saved selection is restored unless the menu is entered from phase 2 or 4 with a
        // hitCount other than 1, 3 or 8.
        if (lastKeyPhase != 2 && lastKeyPhase != 4 || hitCount == 3 || hitCount == 8 || hitCount == 1) {
            ammoCount = savedMenuIndex;
        } else if (confirmPending) {
            ammoCount = 0;
        } else {
            ammoCount = 0;
        }
        cursorIndex = 0;
    }

    private static void pushState(byte param) {
        // The current frame is kept in attackCount and the sub-state restarts at 0.
        attackCount = animFrame;
        jumpCount = param;
        animFrame = 0;
    }

    private static void paintOverlay(int phase) {
        if (activeSprite != null) {
            activeSprite.setPalette(phase);
            activeSprite.drawFrame(screenGraphics, 0, 0, 0, 0);
        }
    }

    private static void paintCurrentOverlay() {
        paintOverlay(fireHeld ? 1 : 0);
    }

    private static void updateScreen() {
        screenGraphics.setColor(0);
        fillRectMirrored(screenGraphics, 0, 0, 400, 240);
        switch (animFrame) {
            case 0: {
                animFrame = 1;
                getString(13);
                bonusCount = 55;
                panelHeight = (240 - bonusCount) - 35;
                lineHeight = (panelHeight / 15) + 3;
                lastTick = (33 - lineHeight) + 3;
                menuWidth = Math.min(lastTick + lineHeight, 233);
                lifeCount = 0;
                scrollSpeed = 4;
                return;
            }
            case 1: {
                String version = ((MIDlet) GloftGRIO.instance).getAppProperty("MIDlet-Version");
                footerBar.setPalette(0);
                footerBar.drawText(screenGraphics, getString(11), 200, 10, 3);
                // lifeCount is the pixel scroll. Every 15 pixels the window advances one line.
                if (lifeCount > 15) {
                    lifeCount %= 15;
                    menuWidth = Math.min(++lastTick + lineHeight, 233);
                }
                if (musicOn) {
                    // With musicOn the credits end about half a screen before the last string at
                    // 233. Otherwise they wrap back to the top.
                    if (lastTick >= 233 - (lineHeight >> 1)) {
                        animFrame = 5;
                    }
                } else if (lastTick >= 233) {
                    lifeCount = 0;
                    lastTick = 33 - lineHeight + 2;
                    menuWidth = Math.min(lastTick + lineHeight, 233);
                }
                setClipRect(screenGraphics, 0, bonusCount, 400, panelHeight);
                // extra lines taken by wrapped entries above the current one
                int extraLines = 0;
                for (int step = lastTick; step < menuWidth; step++) {
                    if (step >= 33) {
                        String textRef = getString(step);
                        footerBar.setPalette(0);
                        if (step == 36) {
                            footerBar.drawText(screenGraphics, new StringBuffer().append(textRef).append(" ").append(version).toString(),
                                    200, bonusCount + (step - lastTick) * 15 - 25 - lifeCount, 17);
                        } else {
                            short[] dim4;
                            if ((dim4 = footerBar.measureText(textRef, 396, -1))[0] > 1) {
                                footerBar.drawWrapped(screenGraphics, textRef, dim4, 200, bonusCount + (step - lastTick + extraLines) * 15 - 30 - lifeCount, 0, -1, 17);
                                // Wrapped entries push every later line down by their extra line
                                // count.
                                extraLines = extraLines + dim4[0] - 1;
                            } else {
                                footerBar.drawText(screenGraphics, textRef, 200, bonusCount + (step - lastTick + extraLines) * 15 - 30 - lifeCount, 17);
                            }
                        }
                    }
                }
                // With musicOn, button B ends the screen; otherwise button A does. Buttons C and D
                // set the speed, 4 to 8 pixels per frame.
                if (musicOn && PointerInput.checkButtonB() || !musicOn && PointerInput.checkButtonA()) {
                    animFrame = 5;
                } else if (scrollSpeed > 4 && PointerInput.checkButtonC()) {
                    if (--scrollSpeed < 4) {
                        scrollSpeed = 4;
                    }
                } else if (scrollSpeed < 8 && PointerInput.checkButtonD() && ++scrollSpeed > 8) {
                    scrollSpeed = 8;
                }
                setClipRect(screenGraphics, 0, 0, 400, 240);
                footerBar.setPalette(0);
                if (musicOn) {
                    drawOption(32, footerBar, true);
                } else {
                    drawOption(30, footerBar, false);
                }
                lifeCount += scrollSpeed;
                // An arrow is hidden once the speed reaches that end of the range.
                if (scrollSpeed != 8) {
                    int arrowIcon = 5;
                    if (PointerInput.isButtonDActive()) {
                        arrowIcon = 38;
                    }
                    activeScreen.drawFrame(screenGraphics, arrowIcon, 200, 210, 0);
                }
                if (scrollSpeed != 4) {
                    int arrowIcon = 4;
                    if (PointerInput.isButtonCActive()) {
                        arrowIcon = 37;
                    }
                    activeScreen.drawFrame(screenGraphics, arrowIcon, 200, 50, 0);
                    return;
                }
                break;
            }
            case 5:
                // With musicOn the screen leads to state 16; otherwise it returns to state 5 with
                // hitCount 7.
                if (musicOn) {
                    stopSound();
                    System.gc();
                    setState(16);
                    return;
                }
                hitCount = 7;
                setState(5);
                break;
            default:
                break;
        }
    }
}
