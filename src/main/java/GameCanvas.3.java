import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state lives in static fields, so there is only one game per process. updateState
 * advances whichever screen gameState selects by one frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int sharedCounter;
    private static int[] flags;
    private static byte[] extraData;
    private static int[] tileFlags;
    private static byte[] levelData2;
    private static byte[] textData;
    private static byte[] imageData;
    private static byte[] tileData;
    private static int[] aggroRanges;
    static byte[] animationData;
    private static byte[] blockData;
    static short[] enemyPaths;
    private static short[] fallThresholds;
    static short[] shortTable;
    static short[] heights;
    private static short[] buttonLayout;
    static short[] damageTable;
    static short[] frameYs;
    private static short[] enemySpeeds;
    private static String dataTag;
    private static Random random;
    private static int[] lookupTable;
    private static short menuSelection;
    private static byte[] keyBuffer;
    private static int[] counters;
    private static Player player;
    private static ByteArrayInputStream[] soundStreams;
    private static String[] strings;
    private static byte[] resourceBuffer;
    static int gameState;
    private static int lastKeyPhase;
    private static int hitCount;
    /**
     * Sub-step inside the current gameState. Each state gives it its own meaning, and setState
     * calls elsewhere decide its starting value.
     */
    private static byte animFrame;
    /**
     * Shared counter that each state reuses differently: the loading step in state 2, the help
     * page in state 12, and an argument for the level load chosen in the menu. Anything that reads
     * it has to know which state wrote it.
     */
    private static int ammoCount;
    private static boolean finished2;
    private static boolean dirty2;
    private static String statusText;
    static boolean audioEnabled;
    static boolean suspended;
    private static Sprite currentScreen;
    private static Sprite activeSprite;
    public static Sprite activeScreen;
    private static boolean confirmPending;
    private static Image cursorImage;
    private static Sprite hud;
    private static int menuBase;
    private static int itemCount;
    private static int hudTimer;
    private static int pendingCounter;
    static Graphics screenGraphics;
    private static long stateTimer;
    static byte[] keyCounts;
    private static byte[] miscData;
    static long frameCounter;
    private static boolean fireHeld;
    private static boolean autoFire;
    private static int[] keyStates2;
    private static int actionTimer;
    static byte difficulty;
    private static byte jumpCount;
    private static boolean isScrolling;
    private static int coinCount;
    private static boolean scrollDown;
    private static boolean needsRedraw;
    private static int actionCount2;
    private static int auxCounter;
    private static int tickCounter;
    private static byte[] nameData;
    private static byte[] gfxData;
    private static byte[][] frameData;
    private static boolean[] flagArray;
    private static byte[][] pageUnlock;
    static int scrollX2;
    static short[][] menuData;
    static int loadProgress;
    private static long startMillis;
    private static boolean timingActive;
    public static boolean bonusEnabled;
    private static boolean finished;
    static Actor actor;
    static byte levelIndex;
    static byte currentSkin;
    static byte lives;
    static int selectedOption;
    private static int[] positions;
    private static byte[] pathBytes;
    private static Sprite footerBar;
    private static Sprite font;
    private static int[] targets;
    public static int redrawFlags;
    private static int[] rowOffsets;
    private static int[] spans;
    private static int[][] levelNames;
    public static boolean fadeActive;
    static short[] hueTable;
    private static short[][] animFrames;
    static int levelIndex2;
    private static int currentLevelStep;
    static boolean battleActive;
    static int stageNumber;
    private static String messageText2;
    private static int cutsceneTimer;
    private static boolean alertShown;
    private static int[] workBuffer;
    private static Image backBufferImage;
    static Graphics backBuffer;
    private static int hudScale;
    private static int[] bonusValues;
    private static int cursorIndex;
    public static Graphics currentGraphics = null;

    /**
     * Runs the current state, then applies two checks that hold for every state. A raised finished
     * flag forces state 9, and bonusEnabled is cleared if it was already set on entry.
     */
    private static void updateState() {
        // Captured before the switch, so a bonusEnabled set during this frame survives into the
        // next frame, while one already set on entry is cleared at the end.
        final boolean previousBonus = bonusEnabled;

        stateSwitch:
        switch (gameState) {
            // Teardown. It nulls lookupTable, random and activeSprite so that the null checks in
            // state 2 load them again on the next pass. The "/e" tables guarded by Actor.animTable
            // are kept.
            case -1: {
                syncSaveData(true);

                clearLevelState();

                workBuffer = null;
                lookupTable = null;
                random = null;
                activeSprite = null;

                break;
            }

            // Copies the three Settings.values into Sprite before the splash screen.
            case 0: {
                Sprite.initValues(3);

                for (int i = 0; i < 3; i++) {
                    Sprite.setValue(i, Settings.values[i]);
                }

                setState(1);
                break;
            }

            case 1: {
                // Clear the screen on the first frame
                if (animFrame == 0) {
                    // The first frame only clears the screen and returns. stateTimer restarts at 0
                    // here, so the 30-frame splash count begins on the next frame.
                    setClipRect(screenGraphics, 0, 0, 400, 240);
                    screenGraphics.setColor(0);
                    fillRectMirrored(screenGraphics, 0, 0, 400, 240);

                    animFrame++;
                    stateTimer = 0L;
                    break;
                }

                stateTimer += 1L;

                // Load the splash image
                if (animFrame == 1) {
                    // If the splash load throws, animFrame stays at 1 and the load is tried again
                    // next frame.
                    try {
                        loadFile("/t");
                        byte[] bytes = readResource(1);
                        currentScreen = new Sprite();
                        currentScreen.load(bytes, 0);
                        currentScreen.buildImages(0, 0, -1, -1);
                        currentScreen.releaseData();
                        loadStep();
                    } catch (Exception ex) {
                        break;
                    }
                    // Together with the increment below, the load frame moves animFrame from 1 to
                    // 3. That keeps the load from running a second time.
                    animFrame++;
                }

                // Render the splash screen
                animFrame++;

                setClipRect(screenGraphics, 0, 0, 400, 240);
                screenGraphics.setColor(0);
                fillRectMirrored(screenGraphics, 0, 0, 400, 240);
                // 200,120 is the centre of the 400x240 screen.
                currentScreen.drawFrame(screenGraphics, 0, 200, 120, 0, 0, 0);

                // Leave the splash after 30 frames
                if (stateTimer == 30L) {
                    setState(2);
                    currentScreen = null;
                    System.gc();
                }

                break;
            }

            case 2: {
                // Loading runs one step per frame
                if (ammoCount == 0) {
                    System.gc();

                    // Load font data
                    loadFile("/c");

                    footerBar = new Sprite();
                    footerBar.load(readResource(1), 0);

                    // Load and read font mapping table
                    byte[] bytes = readResource(3);
                    // 16-bit little-endian entries start at byte 3, so an odd trailing byte is
                    // ignored. For example, bytes 0x34, 0x12 give 0x1234.
                    int[] filterTable = new int[(bytes.length - 3) / 2];

                    for (int i = 0; i < filterTable.length; i++) {
                        filterTable[i] = (bytes[(i << 1) + 3] & 0xFF) + ((bytes[(i << 1) + 4] & 0xFF) << 8) & 0xFFFF;
                    }

                    footerBar.setCharMap(filterTable);

                    // font and footerBar are the same Sprite object. Palette and line-spacing
                    // changes made through either one apply to both.
                    font = footerBar;

                    for (int i = 0; i < footerBar.paletteCount; i++) {
                        footerBar.buildImages(i, 0, -1, -1);
                    }

                    footerBar.releaseData();
                    font.setLineSpacing(1);
                    footerBar.setLineSpacing(4);
                    loadStep();

                    if (activeSprite == null) {
                        loadFile("/t");
                        activeSprite = new Sprite();
                        activeSprite.load(readResource(2), 0);
                        activeSprite.buildImages(0, 0, -1, -1);
                        activeSprite.releaseData();
                        fireHeld = false;
                    }

                    // lookupTable and random are created together, so the teardown in state -1
                    // resets both. random is seeded from the clock on each reload.
                    if (lookupTable == null) {
                        loadFile("/a");
                        openStream(0);

                        if (lookupTable != null) {
                            lookupTable = null;
                        }

                        // Exactly 256 ints are read from stream 0 of "/a".
                        lookupTable = new int[256];

                        for (int i = 0; i < 256; i++) {
                            lookupTable[i] = readInt();
                        }

                        loadStep();
                        random = new Random(System.currentTimeMillis());
                        System.gc();
                    }
                    hudScale = 1;

                    finishLoading();

                    System.gc();
                } else if (ammoCount == 1) {
                    // These tables are loaded once per process because state -1 never clears
                    // Actor.animTable. The packed file must hold at least 27 short lists (menuData
                    // uses 12 to 16, hueTable 20, animFrames 21 to 26), 8 int lists and 17 byte
                    // lists.
                    if (Actor.animTable == null) {
                        loadFile("/e");

                        byte[][] indexedData = readPacked2(0);
                        short[][] shortLists = readPacked3(1);
                        int[][] intLists = readPacked4(2);

                        loadStep();

                        Actor.animTable = shortLists[0];
                        Actor.boundsTable = shortLists[1];
                        buttonLayout = shortLists[2];
                        damageTable = shortLists[3];
                        frameYs = shortLists[4];
                        enemySpeeds = shortLists[5];
                        enemyPaths = shortLists[6];
                        fallThresholds = shortLists[7];
                        shortTable = shortLists[8];
                        heights = shortLists[9];
                        menuData = new short[5][];

                        for (int i = 0; i < 5; i++) {
                            menuData[i] = shortLists[i + 12];
                        }

                        hueTable = shortLists[20];
                        animFrames = new short[6][];

                        for (int i = 0; i < 6; i++) {
                            animFrames[i] = shortLists[i + 21];
                        }

                        flags = intLists[0];
                        tileFlags = intLists[1];
                        aggroRanges = intLists[2];
                        bonusValues = intLists[4];
                        Actor.paramTable = intLists[7];

                        levelData2 = indexedData[0];
                        textData = indexedData[1];
                        animationData = indexedData[2];
                        blockData = indexedData[3];
                        gfxData = indexedData[8];

                        frameData = new byte[2][];
                        frameData[0] = indexedData[9];
                        frameData[1] = indexedData[10];
                        // One flag per byte of frameData[0].
                        flagArray = new boolean[frameData[0].length];

                        pageUnlock = new byte[2][];
                        pageUnlock[0] = indexedData[11];
                        pageUnlock[1] = indexedData[12];

                        Actor.typeTable = indexedData[13];

                        extraData = indexedData[14];

                        tileData = indexedData[15];
                        imageData = indexedData[16];

                        System.gc();
                    }

                    // Runs every time this step runs, even when the tables above were already
                    // loaded.
                    prepareFrames(2);
                } else if (ammoCount == 2) {
                    // nothing to load at this step
                } else if (ammoCount == 3) {
                    // A failed load only prints the trace and leaves cursorImage null. The null
                    // check means the load is tried again on the next pass through loading.
                    if (cursorImage == null) {
                        try {
                            cursorImage = Image.createImage("/igp_new.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (ammoCount == 6) {
                    loadSound(1);
                    loadSound(0);
                    loadSound(9);

                    loadStep();
                } else if (ammoCount == 4) {
                    loadFile("/b");
                    byte[] bytes = readResource(1);
                    hud = new Sprite();
                    hud.load(bytes, 0);
                    hud.buildImages(0, 0, -1, -1);
                    hud.releaseData();

                    // lastKeyPhase below 2 marks the first start-up path, the one that ends in the
                    // intro (state 3) below.
                    if (lastKeyPhase < 2) {
                        fireHeld = false;
                    }

                    loadStep();

                    // The sprite data is read only once. buildImages and releaseData still run on
                    // every pass through this step.
                    if (activeScreen == null) {
                        loadFile("/d");
                        byte[] bytes2 = readResource(2);
                        activeScreen = new Sprite();
                        activeScreen.load(bytes2, 0);
                        loadStep();
                    }

                    activeScreen.buildImages(0, 0, -1, -1);
                    activeScreen.releaseData();
                }

                // Advance the loading bar
                int loadingBarX;

                // Bar width in pixels, out of 370. With lastKeyPhase 1 the seven steps fill the
                // bar: step 3 gives 185. Otherwise the bar starts far along a 36-step scale: step
                // 0 gives 318 and step 5 gives 370.
                if (lastKeyPhase == 1) {
                    loadingBarX = ammoCount * 370 / 6;
                } else {
                    loadingBarX = (31 + ammoCount) * 370 / 36;
                }
                drawLoadingBar(loadingBarX);
                // Incremented after drawing, so the bar shows the step just finished. The value
                // reaches 7 after step 6.
                ammoCount++;
                System.gc();

                if (ammoCount >= 7) {
                    if (lastKeyPhase < 2) {
                        syncSaveData(false);

                        // PromoScreen is given the 400x240 screen size. When it reports itself
                        // disabled, autoFire is set, and that hides the menu entries for actions 4
                        // and 5.
                        PromoScreen.init(GloftGRIO.instance, GloftGRIO.display, 400, 240);
                        autoFire = !PromoScreen.isEnabled();

                        setState(3);
                        // Reset because states 3 onward reuse ammoCount for their own counting.
                        ammoCount = 0;
                    } else {
                        if (alertShown) {
                            syncSaveData(true);
                        }

                        // dirty2 sends the player to the extras menu instead of the main menu.
                        if (dirty2) {
                            setState(13);
                        } else {
                            setState(5);
                            cutsceneTimer = 0;
                            levelIndex2 = -1;

                            // Music restarts only when nothing is already playing.
                            if (!isBusy()) {
                                playMusic(0);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                updateIntroScreen();
                break;
            }

            case 4: {
                setClipRect(screenGraphics, 0, 0, 400, 240);

                drawBackground(0);

                footerBar.setPalette(0);

                // Blinking prompt
                if ((frameCounter & 8L) == 0L) {
                    footerBar.drawString(screenGraphics, getString(3), 200, 120, 17);
                }

                if (Input.anyKeyPressed) {
                    hitCount = -1;
                    setState(5);
                }

                if (font != null) {
                    font.setPalette(0);
                    // Anchor 36 is LEFT|BOTTOM, so the text sits in the bottom-left corner at y
                    // 239.
                    font.drawString(screenGraphics, "" + '\u00a9' + " 2011 EXAMPLE STUDIO", 0, 239, 36);
                }
                break;
            }

            // Main menu
            case 5: {
                // -1 means no item was chosen this frame. animFrame selects the sub-screen: 0
                // init, 1 main list, 5 start game, 6 confirm, 7 difficulty.
                int currentItem = -1;

                if (animFrame == 1) {
                    // Input is ignored while the list is sliding, so a scroll always completes its
                    // 3 frames first.
                    if (!isScrolling) {
                        if (Input.isCurrentItemPressed()) {
                            currentItem = cursorIndex;
                        } else if (Input.isPrevItemPressed()) {
                            currentItem = -1;
                            // coinCount is the number of remaining scroll frames.
                            coinCount = 3;
                            scrollDown = true;
                        } else if (Input.isNextItemPressed()) {
                            currentItem = -1;
                            coinCount = 3;
                            scrollDown = false;
                        } else if (Input.isButton1Pressed()) {
                            // The last three entries of keyStates2 belong to the three soft
                            // buttons. The scrolling list covers indices 0 to itemCount-4.
                            currentItem = itemCount - 3;
                        } else if (Input.isButton2Pressed()) {
                            currentItem = itemCount - 2;
                        } else if (Input.isButton3Pressed()) {
                            currentItem = itemCount - 1;
                        }
                    }
                } else {
                    int nbKeys = 1;
                    if (animFrame == 6) {
                        nbKeys = 0;
                    }
                    if (animFrame != 0) {
                        // The visible item count passed here is capped at 4.
                        currentItem = Input.getMenuSelection(nbKeys, 0, itemCount > 4 ? 4 : itemCount);
                    }
                }

                switch (animFrame) {
                    case 0:
                        // Enter a pending sub-screen if one was requested
                        if (jumpCount != -1) {
                            animFrame = jumpCount;
                            jumpCount = -1;

                            if (animFrame == 7) {
                                redrawFlags = 1;

                                getString(7);

                                menuBase = 19;
                                itemCount = 3;

                                ammoCount = 0;
                            }

                            if (animFrame == 1) {
                                resetMenu();

                                needsRedraw = true;
                                redrawFlags = 1;
                                animFrame = 1;

                                // Load the main menu
                                menuBase = 4;

                                getString(13);
                                buildMenuItems();
                            }

                            break;
                        }

                        resetMenu();

                        needsRedraw = true;
                        redrawFlags = 1;
                        animFrame = 1;

                        // Load the main menu
                        menuBase = 4;

                        getString(13);
                        buildMenuItems();

                        break;

                    case 1:
                        if (Input.anyKeyPressed && currentItem > -1) {
                            // Keeps the value ammoCount had when the item was chosen.
                            actionTimer = ammoCount;

                            final int action;

                            // The switch is on the action stored for the item, not on its
                            // position, so the menu order comes from keyStates2.
                            switch (action = keyStates2[currentItem]) {
                                case 0: {
                                    pushState((byte) 5);
                                    resetProgress();
                                }
                                break;
                                case 1: {
                                    if (confirmPending) {
                                        fireHeld = true;
                                        // hitCount records which prompt opened the confirm screen.
                                        // -2 means confirming over existing progress, -1 means the
                                        // exit prompt from action 8, and case 6 acts on it.
                                        hitCount = -2;
                                        getString(5);
                                        pushState((byte) 6);
                                        redrawFlags = 1;
                                        ammoCount = 1;
                                        menuBase = 14;
                                        itemCount = 0;
                                        statusText = getString(22);
                                    } else {
                                        ammoCount = 1;
                                        pushState((byte) 5);
                                        resetProgress();
                                    }
                                }
                                break;
                                case 2: {
                                    if (confirmPending) {
                                        pushState((byte) 5);
                                    }
                                }
                                break;
                                case 3: {
                                    pushState((byte) 7);
                                }
                                break;
                                case 4: {
                                    stopSound();
                                    PromoScreen.open("", 0);
                                    setState(14);
                                }
                                break;
                                case 5: {
                                    if (PromoScreen.isLinkAvailable()) {
                                        stopSound();
                                        PromoScreen.launch();
                                        PromoScreen.update(0);
                                        PromoScreen.paint(screenGraphics);
                                    }
                                }
                                break;
                                case 6: {
                                    setState(12);
                                }
                                break;
                                case 7: {
                                    setState(13);
                                }
                                break;
                                case 8: {
                                    fireHeld = true;
                                    hitCount = -1;
                                    getString(12);
                                    pushState((byte) 6);
                                    ammoCount = 1;
                                    redrawFlags = 1;
                                    menuBase = 14;
                                    itemCount = 0;
                                    statusText = getString(21);
                                }
                                break;

                                default:
                                    break;
                            }
                        }
                        break;

                    case 5:
                        // Starting game
                        if (ammoCount != 1 && ammoCount != 2 && ammoCount != 0) {
                            break;
                        }
                        scrollX2 = 0;
                        currentSkin = -1;
                        lives = -1;
                        // Timing starts only for a nonzero start mode outside battle and without a
                        // pending confirmation.
                        timingActive = ammoCount != 0 && !battleActive && currentSkin == -1 && !confirmPending;

                        if (timingActive) {
                            startMillis = System.currentTimeMillis();
                        }

                        // Menu-only resources are released before the level load. footerBar is
                        // nulled, but the same sprite stays reachable through font.
                        cursorImage = null;
                        activeSprite = null;

                        if (hud != null) {
                            hud.unload();
                            hud = null;
                        }

                        footerBar = null;
                        stopSound();
                        unloadSound(0);
                        System.gc();
                        setState(6);
                        // Leaves the outer switch so the menu drawing below, which uses hud and
                        // footerBar, is skipped now that they are null.
                        break stateSwitch;

                    case 6:
                        if (Input.isConfirmPressed()) {
                            // Confirming the exit prompt tears the game down through state -1.
                            // Confirming the other prompt resets progress and starts a game in
                            // mode 1.
                            if (hitCount == -1) {
                                setState(-1);
                                break stateSwitch;
                            }
                            battleActive = false;

                            resetProgress();
                            pushState((byte) 5);
                            ammoCount = 1;
                            redrawFlags = 1;
                            statusText = "";
                            break stateSwitch;
                        }
                        if (Input.isBackPressed()) {
                            // On back, hitCount becomes 8 after the exit prompt and 1 after the
                            // other prompt.
                            hitCount = hitCount == -1 ? 8 : 1;
                            pushState((byte) 1);
                            statusText = "";
                            fireHeld = false;
                            break stateSwitch;
                        }
                        break;

                    case 7:
                        if (Input.anyKeyPressed && currentItem > -1) {
                            // Only items 0 to 2 change difficulty. A soft-button item still saves
                            // and returns with the value unchanged.
                            switch (currentItem) {
                                case 0:
                                    difficulty = 0;
                                    break;
                                case 1:
                                    difficulty = 1;
                                    break;
                                case 2:
                                    difficulty = 2;
                                    break;

                                default:
                                    break;
                            }

                            saveOptions();
                            applyDifficulty();
                            pushState((byte) 1);
                        }

                        // Back returns without saving.
                        if (Input.isBackPressed()) {
                            pushState((byte) 1);
                        }
                        break;

                    default:
                        // An unknown sub-screen falls back to the main list.
                        animFrame = 1;
                        getString(13);
                        redrawFlags = 1;
                        break;
                }

                if (animFrame == 1) {
                    setClipRect(screenGraphics, 0, 0, 400, 240);

                    drawMenuBackground();
                    currentGraphics = screenGraphics;
                    // hud frame 5 is drawn at y 120, which is why the module y values below get
                    // 120 added.
                    hud.paintFrame(screenGraphics, 5, 0, 120, 0);

                    final int nextId;
                    final int highId;

                    // Neighbours wrap inside the list part, indices 0 to itemCount-4. With
                    // itemCount 7, the next item after 3 is 0 and the previous item before 0 is 3.
                    if (cursorIndex < itemCount - 1 - 3) {
                        nextId = cursorIndex + 1;
                    } else {
                        nextId = 0;
                    }

                    if (cursorIndex > 0) {
                        highId = cursorIndex - 1;
                    } else {
                        highId = itemCount - 1 - 3;
                    }

                    // The last three modules of frame 5 hold the positions of the three visible items
                    final int highY = hud.getModuleCount(5);
                    final int cursorY = hud.getModuleX(5, highY - 2);
                    final int cursorY2 = hud.getModuleY(5, highY - 2) + 120;
                    final int crossY = hud.getModuleX(5, highY - 3);
                    final int crossY2 = hud.getModuleY(5, highY - 3) + 120;
                    final int nextY = hud.getModuleX(5, highY - 1);
                    final int nextY2 = hud.getModuleY(5, highY - 1) + 120;
                    final String cursorString;
                    final String crossString;
                    final String nextString;

                    // Action 3 takes its label from string 16 instead of menuBase+3.
                    if (keyStates2[cursorIndex] == 3) {
                        cursorString = getString(16);
                    } else {
                        cursorString = getString(menuBase + keyStates2[cursorIndex]);
                    }
                    if (keyStates2[highId] == 3) {
                        crossString = getString(16);
                    } else {
                        crossString = getString(menuBase + keyStates2[highId]);
                    }
                    if (keyStates2[nextId] == 3) {
                        nextString = getString(16);
                    } else {
                        nextString = getString(menuBase + keyStates2[nextId]);
                    }

                    if (coinCount <= 0) {
                        isScrolling = false;

                        if (Input.isCurrentItemHeld()) {
                            footerBar.setPalette(3);
                        } else {
                            footerBar.setPalette(0);
                        }

                        // Unless autoFire is set, actions 4 and 5 get palette 1 and their own
                        // strings: 251 for action 4, 9 for action 5.
                        if (!autoFire && animFrame == 1 && (keyStates2[cursorIndex] == 4 || keyStates2[cursorIndex] == 5)) {
                            footerBar.setPalette(1);

                            if (keyStates2[cursorIndex] == 5) {
                                footerBar.drawString(screenGraphics, getString(9), cursorY, cursorY2, 6);
                            } else {
                                footerBar.drawString(screenGraphics, getString(251), cursorY, cursorY2, 6);
                            }
                        } else {
                            footerBar.drawString(screenGraphics, cursorString, cursorY, cursorY2, 6);
                        }

                        if (!autoFire && animFrame == 1 && keyStates2[cursorIndex] == 4) {
                            // The icon's coordinates are swapped and mirrored against 240 relative
                            // to the text slot. A slot at x 100, y 150 with a 20-pixel-wide image
                            // puts the icon at 80, 230.
                            PromoScreen.drawImage(screenGraphics, cursorImage, 240 - cursorY2 - (cursorImage.getWidth() >> 1),
                                    cursorY + 130, 0);
                        }

                        if (Input.isPrevItemHeld()) {
                            footerBar.setPalette(0);
                        } else {
                            footerBar.setPalette(2);
                        }

                        if (!autoFire && animFrame == 1 && (keyStates2[highId] == 4 || keyStates2[highId] == 5)) {
                            footerBar.setPalette(1);

                            if (keyStates2[highId] == 5) {
                                footerBar.drawString(screenGraphics, getString(9), crossY, crossY2, 6);
                            } else {
                                footerBar.drawString(screenGraphics, getString(251), crossY, crossY2, 6);
                            }
                        } else {
                            footerBar.drawString(screenGraphics, crossString, crossY, crossY2, 6);
                        }

                        if (!autoFire && animFrame == 1 && keyStates2[highId] == 4) {
                            PromoScreen.drawImage(screenGraphics, cursorImage, 240 - crossY2 - (cursorImage.getWidth() >> 1),
                                    crossY + 130, 0);
                        }

                        if (Input.isNextItemHeld()) {
                            footerBar.setPalette(0);
                        } else {
                            footerBar.setPalette(2);
                        }

                        if (!autoFire && animFrame == 1 && (keyStates2[nextId] == 4 || keyStates2[nextId] == 5)) {
                            footerBar.setPalette(1);

                            if (keyStates2[nextId] == 5) {
                                footerBar.drawString(screenGraphics, getString(9), nextY, nextY2, 6);
                            } else {
                                footerBar.drawString(screenGraphics, getString(251), nextY, nextY2, 6);
                            }
                        } else {
                            footerBar.drawString(screenGraphics, nextString, nextY, nextY2, 6);
                        }

                        if (!autoFire && animFrame == 1 && keyStates2[nextId] == 4) {
                            PromoScreen.drawImage(screenGraphics, cursorImage, 240 - nextY2 - (cursorImage.getWidth() >> 1),
                                    nextY + 130, 0);
                        }
                    } else {
                        // Slide the items towards their new places while scrolling
                        isScrolling = true;

                        if (!scrollDown) {
                            // Each frame moves the text (4 - coinCount) quarters of the way. The
                            // quarter is divided first, so a 30-pixel gap moves 7, 14 and then 21
                            // pixels before the final snap into place.
                            final int otherY = nextY2 + (cursorY2 - nextY2) / 4 * (4 - coinCount);
                            final int otherX = nextY + (cursorY - nextY) / 4 * (4 - coinCount);
                            final int currentY = cursorY2 + (crossY2 - cursorY2) / 4 * (4 - coinCount);
                            final int currentX = cursorY + (crossY - cursorY) / 4 * (4 - coinCount);

                            if (!autoFire && animFrame == 1 && (keyStates2[cursorIndex] == 4 || keyStates2[cursorIndex] == 5)) {
                                footerBar.setPalette(1);

                                final String message = keyStates2[cursorIndex] == 5 ? getString(9) : getString(251);
                                footerBar.drawString(screenGraphics, message, currentX, currentY, 6);
                            } else {
                                footerBar.setPalette(2);
                                footerBar.drawString(screenGraphics, cursorString, currentX, currentY, 6);
                            }

                            if (!autoFire && animFrame == 1 && (keyStates2[nextId] == 4 || keyStates2[nextId] == 5)) {
                                footerBar.setPalette(1);

                                final String message = keyStates2[nextId] == 5 ? getString(9) : getString(251);
                                footerBar.drawString(screenGraphics, message, otherX, otherY, 6);
                            } else {
                                footerBar.setPalette(2);
                                footerBar.drawString(screenGraphics, nextString, otherX, otherY, 6);
                            }
                        } else {
                            // Scrolling down moves the current item towards the next slot and the
                            // previous item into the centre. The other branch is the mirror image.
                            final int otherY = crossY2 + (cursorY2 - crossY2) / 4 * (4 - coinCount);
                            final int otherX = crossY + (cursorY - crossY) / 4 * (4 - coinCount);
                            final int currentY = cursorY2 + (nextY2 - cursorY2) / 4 * (4 - coinCount);
                            final int currentX = cursorY + (nextY - cursorY) / 4 * (4 - coinCount);

                            if (!autoFire && animFrame == 1 && (keyStates2[cursorIndex] == 4 || keyStates2[cursorIndex] == 5)) {
                                footerBar.setPalette(1);

                                final String message = keyStates2[cursorIndex] == 5 ? getString(9) : getString(251);
                                footerBar.drawString(screenGraphics, message, currentX, currentY, 6);
                            } else {
                                footerBar.setPalette(2);
                                footerBar.drawString(screenGraphics, cursorString, currentX, currentY, 6);
                            }

                            if (!autoFire && animFrame == 1 && (keyStates2[highId] == 4 || keyStates2[highId] == 5)) {
                                footerBar.setPalette(1);

                                final String message = keyStates2[highId] == 5 ? getString(9) : getString(251);
                                footerBar.drawString(screenGraphics, message, otherX, otherY, 6);
                            } else {
                                footerBar.setPalette(2);
                                footerBar.drawString(screenGraphics, crossString, otherX, otherY, 6);
                            }
                        }

                        // On the last scroll frame the cursor moves by one. Adding the list length
                        // before the modulo keeps it non-negative: with 4 items, cursor 0 moving
                        // up becomes 3.
                        if (--coinCount <= 0) {
                            cursorIndex += scrollDown ? -1 : 1;
                            cursorIndex += itemCount - 3;
                            cursorIndex = cursorIndex % (itemCount - 3);
                        }
                    }

                    // Soft buttons, with their pressed frames while held
                    int button1Frame = 29;

                    if (Input.isButton1Held()) {
                        button1Frame = 50;
                    }

                    activeScreen.paintFrame(screenGraphics, button1Frame, Input.button1X, 210, 0);

                    int button2Frame = 30;

                    if (Input.isButton2Held()) {
                        button2Frame = 51;
                    }

                    activeScreen.paintFrame(screenGraphics, button2Frame, Input.button2X, 210, 0);

                    int button3Frame = 31;

                    if (Input.isButton3Held()) {
                        button3Frame = 52;
                    }

                    activeScreen.paintFrame(screenGraphics, button3Frame, Input.button3X, 210, 0);

                    if (font != null) {
                        font.setPalette(0);
                        font.drawString(screenGraphics, "" + '\u00a9' + " 2011 EXAMPLE STUDIO", 0, 239, 36);
                    }
                } else {
                    drawSubMenu();
                }

                break;
            }

            case 6: {
                updateLevelLoad();
                break;
            }

            case 7: {
                updateResults();
                break;
            }

            case 8:
                break;

            case 9:
                updateGame();
                break;

            case 10:
                updateTransition();
                break;

            case 11: {
                screenGraphics.setColor(8461190);

                setClipRect(screenGraphics, 0, 0, 400, 240);

                fillRectMirrored(screenGraphics, 0, 0, 400, 240);

                font.setPalette(2);

                fillPatternRect(screenGraphics, 0, 10, 400, 20, 7787032, 1076545, true);

                font.drawString(screenGraphics, getString(21), 200, 20, Graphics.HCENTER | Graphics.VCENTER);

                // The font's line spacing is saved and restored, because font is shared with every
                // other screen.
                final int previousHeight = font.getLineSpacing();

                font.setLineSpacing(4);

                if (levelIndex2 >= 0) {
                    // The level text comes from string base 599 for level index 0 and base 568
                    // otherwise, offset by levelIndex2.
                    final String detail = "" + getString(235) + " "
                            + levelNames[levelIndex][currentLevelStep] + " : " + getString(
                            (levelIndex == 0 ? 599 : 568) + levelIndex2)
                            + "\n\n" + getString(21) + " : " + getString(257 + levelIndex2);

                    final short[] linePtr = font.wrapText(detail, 396, -1);
                    font.drawPage(screenGraphics, detail, linePtr, 200, 90, 0, -1,
                            Graphics.HCENTER | Graphics.VCENTER);
                }

                fillPatternRect(screenGraphics, 0, 125, 400, 70, 5619707, 15661307, false);
                screenGraphics.setColor(16554516);
                drawLineMirrored(screenGraphics, 0, 125, 400, 125);
                drawLineMirrored(screenGraphics, 0, 195, 400, 195);

                short[] linePtr = font.wrapText(messageText2, 392, -1);

                font.drawPage(screenGraphics, messageText2, linePtr, 200, 160,
                        0, -1, Graphics.HCENTER | Graphics.VCENTER);
                font.setLineSpacing(previousHeight);

                // Return to the game
                if (Input.isBackPressed()) {
                    // Sets bits 1, 16 and 32 of redrawFlags. gameState is assigned directly
                    // instead of through setState, and ammoCount is restored from hudTimer.
                    redrawFlags |= 49;
                    bonusEnabled = true;

                    final int returnState = 9;

                    gameState = 9;
                    ammoCount = hudTimer;
                    animFrame = 1;
                }

                if (pendingCounter < 0) {
                    drawTargetMarker(38, 39, -1);
                } else {
                    drawTargetMarker(38, -1, -1);
                }

                // pendingCounter counts up towards 0 only while keyCounts[6] is negative, and its
                // sign chooses the marker drawn above.
                if (keyCounts[6] < 0 && pendingCounter < 0) {
                    pendingCounter++;
                }

                break;
            }

            case 12:
                // The screen is cleared only when a page is redrawn, so unchanged frames keep the
                // previous page.
                if (needsRedraw) {
                    screenGraphics.setColor(0);
                    fillRectMirrored(screenGraphics, 0, 0, 400, 240);
                }

                switch (animFrame) {
                    case 0:
                        ammoCount = 0;
                        animFrame = 1;
                        getString(13);
                        break;

                    case 1: {
                        // Draw the current help page
                        if (needsRedraw) {
                            if (lastKeyPhase == 7) {
                                font.setPalette(1);
                                font.setLineSpacing(6);
                                font.drawString(screenGraphics, getString(22), 200, 10,
                                        Graphics.HCENTER | Graphics.VCENTER);

                                // Two strings per page, a title and a body. Page 2 uses 30 and 31
                                // here and 237 and 238 in the other branch.
                                int tutorialId = 26 + (ammoCount << 1);

                                font.drawString(screenGraphics, getString(tutorialId), 200, 70,
                                        Graphics.HCENTER | Graphics.VCENTER);
                                font.setPalette(0);

                                final short[] linePtr = font.wrapText(
                                        getString(tutorialId + 1), 396, -1);
                                font.drawPage(screenGraphics, getString(tutorialId + 1), linePtr, 200,
                                        151, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                                font.drawString(screenGraphics, "" + (ammoCount + 1) + "/" + 3, 2, 11,
                                        36);
                            } else {
                                footerBar.setPalette(1);
                                footerBar.drawString(screenGraphics, getString(10), 200, 10,
                                        Graphics.HCENTER | Graphics.VCENTER);

                                int tutorialId = 233 + (ammoCount << 1);

                                footerBar.setPalette(1);
                                footerBar.drawString(screenGraphics, getString(tutorialId), 200, 70,
                                        Graphics.HCENTER | Graphics.VCENTER);
                                footerBar.setPalette(0);

                                final short[] linePtr = footerBar.wrapText(
                                        getString(tutorialId + 1), 396, -1);
                                footerBar.drawPage(screenGraphics, getString(tutorialId + 1), linePtr, 200,
                                        151, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                                footerBar.setPalette(0);
                                footerBar.drawString(screenGraphics, "" + (ammoCount + 1) + "/" + 3, 2, 11,
                                        36);
                            }

                            needsRedraw = false;
                        }

                        // Handle input
                        if (ammoCount > 0 && Input.isUpPressed()) {
                            {
                                ammoCount--;
                                if (ammoCount < 0) {
                                    ammoCount = 0;
                                }

                                needsRedraw = true;
                            }
                        } else if (ammoCount < 2 && Input.isDownPressed()) {
                            if (gameState == 12 && ammoCount + 1 < 3) {
                                ammoCount++;
                            } else {
                                if (gameState == 12) {
                                    ammoCount = 2;
                                }
                            }

                            needsRedraw = true;
                        } else {
                            // With dirty2 the help screen is left with confirm, otherwise with
                            // back.
                            if ((dirty2 && Input.isConfirmPressed())
                                    || (!dirty2 && Input.isBackPressed())) {
                                animFrame = 5;
                            }
                        }

                        // Draw page arrows
                        if (!(ammoCount == 0)) {
                            int b = 4;

                            if (Input.isUpHeld()) {
                                b = 37;
                            }

                            activeScreen.paintFrame(screenGraphics, b, 200, 50, 0);
                        }

                        if (gameState == 12 && ammoCount < 2) {
                            int b2 = 5;

                            if (Input.isDownHeld()) {
                                b2 = 38;
                            }

                            activeScreen.paintFrame(screenGraphics, b2, 200, 210, 0);
                        }

                        // The clip is narrowed to the bottom 30-pixel strip for the soft key, then
                        // restored to the full screen.
                        setClipRect(screenGraphics, 0, 210, 400, 30);

                        drawSoftKey(lastKeyPhase == 7 ? 38 : 30, lastKeyPhase == 7 ? font : footerBar, false);
                        setClipRect(screenGraphics, 0, 0, 400, 240);
                        actionCount2++;
                        break;
                    }

                    case 5:
                        // When opened from the game, the help screen goes back to state 9 the same
                        // way state 11 does. Otherwise it returns to the main menu with hitCount
                        // 6.
                        if (lastKeyPhase == 7) {
                            redrawFlags |= 49;
                            bonusEnabled = true;

                            final int returnState = 9;

                            gameState = 9;
                            ammoCount = hudTimer;
                            animFrame = 1;
                            getString(13);
                        } else {
                            hitCount = 6;
                            needsRedraw = true;
                            setState(5);
                        }

                        break;

                    default:
                        break;
                }
                break;

            case 13:
                updateExtrasMenu();
                break;

            case 14: {
                // The 256x416 back buffer is freed while PromoScreen runs and rebuilt once update
                // reports it is done.
                backBuffer = null;
                backBufferImage = null;
                System.gc();

                int charset = 0;

                // Checks run in order and the first negative keyCounts entry wins. If none is
                // negative, charset stays 0.
                if (keyCounts[6] < 0 || keyCounts[14] < 0) {
                    charset = 25;
                } else if (keyCounts[3] < 0) {
                    charset = 21;
                } else if (keyCounts[9] < 0) {
                    charset = 32;
                } else if (keyCounts[5] < 0) {
                    charset = 23;
                } else if (keyCounts[7] < 0) {
                    charset = 24;
                } else if (keyCounts[13] < 0) {
                    charset = 26;
                }

                if (PromoScreen.update(charset)) {
                    backBufferImage = Image.createImage(256, 416);
                    backBuffer = backBufferImage.getGraphics();
                    setState(5);
                    hitCount = 4;
                    playMusic(0);
                }

                PromoScreen.paint(screenGraphics);

                if (PromoScreen.getState() == 0) {
                    footerBar.setPalette(0);
                    footerBar.drawString(screenGraphics, getString(0), 200, 94, Graphics.HCENTER |
                            Graphics.VCENTER);
                }
                break;
            }

            case 16:
                screenGraphics.setColor(0);
                fillRectMirrored(screenGraphics, 0, 0, 400, 240);

                if (dirty2) {
                    // dirty2 is cleared after the reset, so the reset runs once.
                    resetProgress();
                    dirty2 = false;
                }

                // With autoFire set, this screen goes straight to the menu. Otherwise it waits for
                // confirm and opens PromoScreen.
                if (autoFire) {
                    setState(5);

                    if (!isBusy()) {
                        playMusic(0);
                    }

                    finished2 = true;
                } else {
                    if (footerBar != null) {
                        final short[] linePtr;

                        footerBar.setPalette(0);
                        linePtr = footerBar.wrapText(getString(239), 394, 225);
                        footerBar.drawPage(screenGraphics, getString(239), linePtr, 200, 112, 0,
                                linePtr[0], Graphics.HCENTER | Graphics.VCENTER);

                        // Draw continue option
                        footerBar.setPalette(0);
                        drawSoftKey(247, footerBar, true);
                    }

                    if (Input.isConfirmPressed()) {
                        PromoScreen.open("", 0);
                        setState(14);
                        finished2 = true;
                    }
                }
                break;

            default:
                setState(-1);
                break;
        }

        // Runs after any state, so it overrides a setState made earlier in the same frame.
        if (finished) {
            finished = false;

            setState(9);
            bonusEnabled = true;
        }

        // bonusEnabled lasts for one call. If it was true on entry, it is cleared here unless a
        // fade is running. If it was set during this call, it stays true into the next one.
        if (previousBonus && !fadeActive) {
            bonusEnabled = false;
        }
    }

}
