import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly all state here is static, so it is shared by every GameCanvas instance and survives past
 * any single one. The helpers below read and write these fields directly.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static GameMidlet midlet;
    static int unitScale;
    static final int wideStep;
    private static int[] layerOffsets;
    static final int narrowStep;
    private static byte[] mapData;
    private static int[] colorTable;
    private static byte[] tileFlags;
    private static byte[] tileTypes;
    private static byte[] tileAttributes;
    private static byte[] objectTypes;
    private static int[] objectPositions;
    static byte[] levelData;
    private static byte[] triggerData;
    static short[] frameIndices;
    private static short[] frameOffsets;
    static short[] moduleX;
    static short[] moduleY;
    private static short[] moduleWidths;
    static short[] moduleHeights;
    static short[] frameModules;
    private static short[] animFrames;
    private static InputStream packStream;
    private static String packName;
    private static int packEntryCount;
    private static int[] packOffsets;
    private static int packPosition;
    private static Random random;
    private static int[] sineTable;
    private static short stringCount;
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static int loadedStringBlock;
    private static boolean audioOn;
    private static int currentSound;
    private static Player mediaPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static String[] soundMimeTypes;
    private static int soundVolume;
    private static int pendingSound;
    private static byte[] soundTypes;
    private static int nextSound;
    static int gameState;
    private static int previousState;
    private static int stateTimer;
    private static byte subState;
    private static int menuIndex;
    private static boolean firstFrame;
    private static boolean paused;
    private static int menuItemCount;
    private static boolean hasSavedGame;
    private static String messageText;
    static boolean musicEnabled;
    static boolean vibrationEnabled;
    private static Animation backgroundAnimation;
    private static Animation menuAnimation;
    public static Animation fontAnimation;
    private static boolean loadingDone;
    private static boolean showLoading;
    private static Image splashImage;
    private static Animation cursorAnimation;
    private static int loadProgress;
    private static int loadStep;
    private static int progressBarY;
    private static int progressTextY;
    private static int selectedOption;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int scrollSpeed;
    static Graphics graphics;
    private static long frameStartTime;
    static byte[] saveData;
    private static byte[] recordBuffer;
    private static boolean isSuspended;
    private static boolean isHidden;
    private static boolean needsRepaint;
    private static long lastKeyTime;
    private boolean running;
    static long currentTime;
    static long lastTime;
    private static long pauseStartTime;
    private static long totalPauseTime;
    private static int timerMode;
    private static long timerStart;
    private static long timerDuration;
    private static boolean timerExpired;
    private static boolean timerPaused;
    private static boolean timerVisible;
    private static int[] keyMap;
    private static int keyCode;
    static byte difficulty;
    private static byte lastPressedKey;
    private static byte lastReleasedKey;
    private static boolean keyLocked;
    private static int keyRepeatCount;
    private static boolean anyKeyPressed;
    private static boolean acceptInput;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int previousKeys;
    private static int pointerX;
    private static int pointerY;
    private static int pointerStartX;
    private static int pointerStartY;
    static int[][] collisionBoxes;
    static int[][] attackBoxes;
    private static short[][] spriteModules;
    private static short[][] spriteFrames;
    private static short[][] spriteAnims;
    private static short[][] frameModuleLists;
    private static short[][] animFrameLists;
    private static short[][] frameTimings;
    static short[][] levelLayers;
    static short[][] levelObjects;
    private static short[][] pathNodes;
    static byte[][] tileCollision;
    static byte[][] tileProperties;
    private static byte[] enemyTypes;
    private static int[] specialTiles;
    private static String[] resourcePaths;
    private static byte[] itemFlags;
    private static byte[][] dialogData;
    private static boolean[] unlockedLevels;
    private static byte[][] scriptData;
    static int scriptIndex;
    static short[][] waypoints;
    private static int waypointCount;
    private static boolean levelLoaded;
    static boolean levelComplete;
    static Animation[] animations;
    static int cameraX;
    static int cameraY;
    private static int cameraTargetX;
    static int mapWidth;
    private static int cameraTargetY;
    static boolean cameraLocked;
    static int mapHeight;
    static int viewWidth;
    private static int viewHeight;
    private static int shakeTimer;
    private static int shakeAmount;
    private static long shakeStart;
    private static boolean isShaking;
    public static boolean isGameOver;
    private static boolean gameOverShown;
    public static boolean isVictory;
    private static Graphics bufferGraphics;
    private static boolean bufferReady;
    private static int hudY;
    private static int[] hudValues;
    private static boolean hudDirty;
    public static boolean showHud;
    private static int hudBlink;
    private static boolean[] weaponUnlocked;
    private static int[] weaponDamage;
    private static int[] levelNumbers;
    private static int targetIndex;
    private static int lockedTarget;
    private static boolean targeting;
    private static boolean autoAim;
    private static int aimAngle;
    static Entity hero;
    static boolean heroDead;
    static boolean heroHit;
    static Entity heroTarget;
    static byte heroState;
    static byte heroDirection;
    static byte heroAction;
    static byte heroWeapon;
    static byte heroLives;
    static short heroHealth;
    static final int[] heroStats;
    static short heroMaxHealth;
    static int score;
    static Entity boss;
    static Entity vehicle;
    static Entity pickup;
    private static Entity activeEnemy;
    private static Entity tempEntity;
    static int heroX;
    static int heroY;
    private static int heroVelocityX;
    private static int heroVelocityY;
    static int heroSpeed;
    private static byte jumpState;
    private static byte fallState;
    static boolean onGround;
    static boolean isJumping;
    static boolean isFalling;
    static boolean isCrouching;
    static boolean isFiring;
    private static boolean isClimbing;
    private static byte fireCooldown;
    static int ammo;
    private static long lastFireTime;
    private static int[] screenCorners;
    private static int[] clipRect;
    private static int[] tempRect;
    private static int[] drawRect;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static boolean clipping;
    private static boolean flipped;
    private static byte[] inputBuffer;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDistance;
    private static boolean touchEnabled;
    private static int touchX;
    private static int touchY;
    private static Button leftSoftkey;
    private static Button rightSoftkey;
    private static Button centerSoftkey;
    private static Animation buttonAnimation;
    private static Animation iconAnimation;
    private static Animation arrowAnimation;
    private static String[] menuLabels;
    private static int[] menuValues;
    private static int menuScroll;
    private static int menuSelection;
    public static int selectedLevel;
    private static int[] groundTileIds;
    private static int[] wallTileIds;
    private static int[][] tileGroups;
    static boolean tutorialActive;
    private static boolean tutorialShown;
    private static boolean hintVisible;
    private static int hintY;
    public static boolean hintPending;
    private static int hintTimer;
    private static int hintIndex;
    private static int hintCount;
    private static boolean effectsOn;
    private static boolean effectsReady;
    static short[] particleData;
    private static short[][] particleFrames;
    static final short[] particlePool;
    private static short[] particleSlots;
    private static int maxParticles;
    private static short[][] explosionFrames;
    private static short[][] smokeFrames;
    private static short[][] sparkFrames;
    private static short[][] debrisFrames;
    static int activeEffect;
    private static int pendingEffect;
    private static int effectTimer;
    static int effectX;
    private static int effectY;
    private static int effectWidth;
    private static int effectHeight;
    private static int effectColor;
    private static int effectAlpha;
    private static short effectFrame;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static int fadeColor;
    static boolean fadingIn;
    static boolean fadingOut;
    static boolean fadeDone;
    private static int flashTimer;
    private static byte flashRed;
    private static byte flashGreen;
    private static byte flashBlue;
    static final byte[] bonusCounts;
    static final Entity[] bonusEntities;
    private static int comboCount;
    private static int comboTimer;
    private static String comboText;
    private static int comboScore;
    private static boolean comboEnabled;
    private static int comboBest;
    static Entity nearestEnemy;
    private static Entity lastHitEnemy;
    static int killCount;
    static int enemyCount;
    static final Entity[] spawnSlot;
    private static byte[] spawnFlags;
    private static String titleText;
    private static String subtitleText;
    private static int titleTimer;
    private static int textLineStart;
    private static int textLineEnd;
    static int textScroll;
    static String inputText;
    private static int inputCursor;
    private static int inputLength;
    private static int inputLimit;
    private static byte[] nameChars;
    private static byte[] highScoreChars;
    private static final byte[] rankDigits;
    private static boolean scoresLoaded;
    private static int scoreRank;
    private static boolean newHighScore;
    private static boolean scoreSaved;
    private static boolean scoreSubmitted;
    private static byte scoreSlot;
    static boolean showIntro;
    private static boolean introFirstRun;
    private static boolean introSkippable;
    private static int introFrame;
    private static boolean introActive;
    static int worldWidth;
    static int worldHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int tilesX;
    private static int tilesY;
    private static int visibleTilesX;
    private static int visibleTilesY;
    private static int firstTileX;
    private static int firstTileY;
    private static int lastTileX;
    private static int lastTileY;
    private static byte tileLayer;
    private static byte tileRow;
    private static byte tileColumn;
    private static short tileIndex;
    private static short tileFrame;
    private static boolean mapDirty;
    private static Image mapImage;
    private static Entity mapCursor;
    private static int[] pixelBuffer;
    private static final Entity[] entityPool;
    private static int entityCount;
    static final Entity[] activeBullets;
    private static int[] bulletTimers;
    private static int[] spawnPoint;
    private static int scrollX;
    private static int scrollY;
    private static int scrollVelocityX;
    private static int scrollVelocityY;
    private static int scrollMinX;
    private static int scrollMinY;
    private static int scrollMaxX;
    private static int scrollMaxY;
    private static short[] scrollPath;
    private static int scrollPathIndex;
    private static final int[] renderQueue;
    private static final Entity[] renderEntities;
    private static final int[] renderDepths;
    private static Animation overlayAnimation;
    private static byte[] overlayData;
    private static byte[] overlayMask;
    private static byte[] overlayColors;
    private static int overlayX;
    private static int overlayY;
    private static int overlayFrame;
    static int viewportX;
    static int viewportY;
    static byte[] viewportFlags;
    static int viewportWidth;
    private static int viewportOffset;
    static int viewportHeight;
    private static int transitionType;
    private static int transitionStep;
    private static int transitionTotal;
    private static int[] transitionColors;
    private static int transitionColor;
    private static int[] backgroundColors;
    private static Entity[] sceneEntities;
    private static Image backBuffer;
    static Graphics backBufferGraphics;
    private static int backBufferX;
    private static int backBufferY;
    private static int backBufferWidth;
    private static int backBufferHeight;
    private static int zoomX;
    private static int zoomY;
    private static int[] zoomTable;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static int savedClipLeft;
    private static int savedClipTop;
    private static int savedClipRight;
    private static int savedClipBottom;
    private static int[] clipStack;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    private static int panelTargetX;
    private static int panelTargetY;
    private static int panelTargetWidth;
    private static int panelTargetHeight;
    private static byte panelStyle;
    public static int selectedItem;
    private static int hoverItem;
    private static int pressedItem;
    private static int itemCount;
    static Entity selectedEntity;
    private static int dialogX;
    private static int dialogY;
    private static int settingsNameOffset;
    private static int settingsFlagsOffset;
    private static int settingsExtraOffset;
    private static int settingsSize;
    private static byte[] settingsRecord;
    private static boolean settingsLoaded;
    private static int settingsVersion;
    private static int settingsChecksum;
    public static Graphics screenGraphics = null;
    private static Graphics offscreenGraphics = null;
    private static int screenWidth = 400;
    private static int screenHeight = 240;
    private static Display display;
    private static long startTime;
    static GameCanvas instance;
    private static Hashtable imageCache;
    private static Hashtable soundCache;
    private static int textureWidth = 256;
    private static int textureHeight = 256;
    /**
     * Field initializers run in textual order before the static block below. toAngle is called
     * here, so it can see only fields already set above this line, and not unitScale or anything
     * else assigned in the static block.
     */
    private static int angle90 = toAngle(90);
    private static int angle180 = toAngle(180);
    private static int angle270 = toAngle(270);
    static final int FULL_CIRCLE = toAngle(360);
    private static int tableBase = 804;
    private static int tableIndex;
    private static int[] lookupTable;
    private static boolean lookupReady = false;
    static final boolean DEBUG;
    private static int debugCounter;
    private static int[][] debugRects;
    private static Image debugImage;
    private static Image debugOverlay;
    private static int debugFrame;

    static {
        DEBUG = false;
        debugCounter = 0;
        debugRects = null;
        debugImage = null;
        debugOverlay = null;
        debugFrame = 0;
        unitScale = 100;
        // Blank finals fixed once from unitScale, which must already be set one line above. With
        // unitScale 100: 196608 / 200 = 983 and 65536 / 200 = 327, after integer truncation.
        // Changing unitScale later does not update them.
        wideStep = 196608 / (unitScale << 1);
        narrowStep = 65536 / (unitScale << 1);
        audioOn = true;
        currentSound = -1;
        soundMimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr"};
        pendingSound = -1;
        soundTypes = new byte[]{0, 1, 1, 1, 1, 1, 1, 3, 0, 2, 2, 4};
        nextSound = -1;
        firstFrame = true;
        paused = false;
        menuItemCount = 11;
        hasSavedGame = false;
        musicEnabled = true;
        vibrationEnabled = true;
        showLoading = false;
        progressBarY = 215;
        // Text sits 12 pixels above the progress bar: 215 - 12 = 203.
        progressTextY = 215 - 12;
        selectedOption = -1;
        graphics = null;
        isSuspended = false;
        isHidden = false;
        needsRepaint = false;
        currentTime = 0L;
        lastTime = 0L;
        pauseStartTime = 0L;
        totalPauseTime = 0L;
        timerMode = -1;
        timerStart = 0L;
        timerDuration = 3000L;
        timerExpired = false;
        timerPaused = false;
        timerVisible = true;
        keyMap = new int[9];
        byte[] order = {0, 1, 2};
        difficulty = 1;
        lastPressedKey = -1;
        lastReleasedKey = -1;
        keyLocked = false;
        keyRepeatCount = 0;
        acceptInput = true;
        pressedKeys = 0;
        pointerX = 0;
        pointerY = 0;
        pointerStartX = 0;
        pointerStartY = 0;
        specialTiles = new int[]{19, 18};
        resourcePaths = new String[]{"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
        levelLoaded = false;
        boolean[] flags = {false, false, true, false, false, false, false, false, true, true, true, true, true, true,
                false, true, true, true, false, false, false, false, false, false, false};
        animations = new Animation[27];
        shakeTimer = 0;
        shakeStart = 0L;
        isShaking = false;
        isGameOver = false;
        gameOverShown = false;
        isVictory = false;
        bufferReady = false;
        hudY = 233;
        hudDirty = false;
        showHud = false;
        int[] overlayColorValues = {1342177480, 1644167368, 1560281288, 2130706632};
        weaponDamage = new int[]{2, 10, 4, 8};
        levelNumbers = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        targetIndex = -1;
        lockedTarget = -1;
        targeting = false;
        autoAim = true;
        aimAngle = 0;
        hero = null;
        heroDead = false;
        heroHit = false;
        heroTarget = null;
        heroStats = new int[6];
        tempEntity = new Entity();
        fireCooldown = 0;
        // Four x,y pairs for the corners of a 400x240 area, matching screenWidth and screenHeight.
        screenCorners = new int[]{0, 0, 400, 0, 0, 240, 400, 240};
        clipRect = new int[4];
        tempRect = new int[4];
        drawRect = new int[4];
        flipped = false;
        inputBuffer = new byte[15];
        dragStartX = -1;
        dragStartY = -1;
        touchEnabled = true;
        menuLabels = new String[5];
        menuValues = new int[5];
        menuScroll = 0;
        menuSelection = 0;
        groundTileIds = new int[]{1, 2, 3, 12, 16, 17, 19};
        wallTileIds = new int[]{4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 18};
        // Index 0 groups the ground tile ids and index 1 groups the wall tile ids. The two lists
        // share no id.
        tileGroups = new int[][]{groundTileIds, wallTileIds};
        tutorialShown = false;
        hintVisible = false;
        hintY = 240;
        hintPending = false;
        effectsOn = false;
        effectsReady = false;
        particlePool = new short[70];
        particleSlots = new short[14];
        // Must be assigned before the settings record size is computed below, because that size
        // depends on it.
        maxParticles = 6;
        activeEffect = -1;
        pendingEffect = -1;
        bonusCounts = new byte[4];
        bonusEntities = new Entity[4];
        comboEnabled = true;
        spawnSlot = new Entity[1];
        spawnFlags = new byte[1];
        textLineStart = -1;
        textLineEnd = -1;
        textScroll = 0;
        inputText = "";
        inputCursor = 0;
        nameChars = new byte[15];
        highScoreChars = new byte[15];
        rankDigits = new byte[4];
        scoresLoaded = false;
        scoreRank = 0;
        newHighScore = false;
        scoreSaved = false;
        scoreSubmitted = false;
        scoreSlot = -1;
        showIntro = true;
        introFirstRun = true;
        introSkippable = true;
        introFrame = -1;
        introActive = true;
        pixelBuffer = new int[1];
        entityPool = new Entity[36];
        entityCount = 0;
        activeBullets = new Entity[5];
        bulletTimers = new int[5];
        spawnPoint = new int[2];
        scrollY = 0;
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        scrollPathIndex = 0;
        renderQueue = new int[96];
        renderEntities = new Entity[16];
        renderDepths = new int[64];
        zoomX = 1;
        zoomY = 1;
        clipLeft = 0;
        clipTop = 0;
        clipRight = 400;
        clipBottom = 240;
        clipStack = new int[4];
        selectedItem = -1;
        hoverItem = -1;
        pressedItem = -1;
        // record layout: offsets of the fields that follow the fixed-size block
        settingsRecord = new byte[settingsSize = (settingsExtraOffset = (settingsFlagsOffset = (settingsNameOffset = 225 + (7 * maxParticles << 1)) + 1) + 4) + 1];
        settingsLoaded = false;
        settingsVersion = 0;
        settingsChecksum = 0;
    }

    // Opens a resource pack and reads its table of entry offsets.
    private static boolean openPack(String name) {
        try {
            // Only the identical String reference counts as already open. closePack clears
            // packName, so the next call with any name reopens the pack.
            if (name == packName) {
                return true;
            }
            if (packStream != null) {
                packStream.close();
                packStream = null;
                System.gc();
            }
            System.gc();
            packName = name;
            // Opening a pack replaces whatever pack was open before, together with its read
            // position and offset table.
            packStream = name.getClass().getResourceAsStream(name);
            packPosition = 0;
            // Header layout: a 16-bit entry count, then one 32-bit offset per entry.
            packEntryCount = readShort();
            if (packOffsets != null) {
                packOffsets = null;
            }
            packOffsets = new int[packEntryCount];
            for (int index = 0; index < packEntryCount; index++) {
                // Stored offsets are relative to the end of the header, so the 2 + 4 * count
                // header bytes are added. With 3 entries the header is 14 bytes, and a stored
                // offset of 0 becomes absolute offset 14.
                packOffsets[index] = readInt() + 2 + 4 * packEntryCount;
            }
        } catch (Exception ignored) {}
        return true;
    }

    // Moves the pack stream to the start of the given entry, reopening it when seeking backwards.
    private static void seekEntry(int entry) {
        try {
            // The stream is already at this entry, so nothing is skipped. Only the position
            // advances, on the assumption that the caller reads the whole entry.
            if (packPosition == entry) {
                packPosition = entry + 1;
                return;
            }
            // Input streams cannot move backwards, so a fresh stream is opened and moved past the
            // header to the first entry.
            if (packPosition > entry) {
                packStream = packName.getClass().getResourceAsStream(packName);
                packPosition = 0;
                packStream.skip(packOffsets[0]);
            }
            int distance;
            if ((distance = packOffsets[entry] - packOffsets[packPosition]) > 0) {
                packStream.skip(distance);
            }
            packPosition = entry + 1;
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Clears packName as well, so a later openPack reopens the stream even for the same name.
     */
    private static void closePack() {
        try {
            if (packName != null) {
                if (packStream != null) {
                    packStream.close();
                    packStream = null;
                }
                packOffsets = null;
                packName = null;
            }
        } catch (Exception ignored) {}
        System.gc();
    }

    /**
     * Returns -1 at end of stream and 0 if the read throws. Callers that mask with 0xff see the -1
     * as 255.
     */
    private static int readByte() {
        try {
            return packStream.read();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Loops because a single read may return fewer bytes than requested. It stops early at end of
     * stream.
     */
    private static int readFully(byte[] buffer, int offset, int length) {
        int position = offset;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = packStream.read(buffer, position, remaining);
                if (read < 0) {
                    break;
                }
                remaining -= read;
                position += read;
            }
        } catch (Exception ignored) {}
        return length;
    }

    /**
     * The entry size is the gap to the next offset. Reading the whole entry leaves packPosition
     * consistent for the next seekEntry. Out-of-range entries return null without touching the
     * stream.
     */
    private static byte[] readEntry(int entry) {
        if (entry >= 0 && entry < packEntryCount) {
            seekEntry(entry);
            byte[] buffer = new byte[packOffsets[entry + 1] - packOffsets[entry]];
            byte[] result = buffer;
            readFully(buffer, 0, buffer.length);
            return result;
        }
        return null;
    }

    // Little-endian 16-bit value.
    private static int readShort() {
        // Java evaluates operands left to right, so the first byte read is the low byte. For
        // example, bytes 0x34, 0x12 give 0x1234.
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    // Little-endian 32-bit value.
    private static int readInt() {
        // The fourth byte lands in bits 24 to 31, so values with its top bit set come out
        // negative.
        return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    /**
     * Entry format: a one-byte row count, so at most 255 rows, then for each row a 16-bit length
     * followed by that many bytes.
     */
    private static byte[][] readByteTable(int entry) {
        seekEntry(entry);
        int rowCount;
        byte[][] table = new byte[rowCount = readByte() & 0xff][];
        for (int row = 0; row < rowCount; row++) {
            int length = readShort() & 0xffff;
            if (table[row] != null) {
                table[row] = null;
            }
            table[row] = new byte[length];
            for (int column = 0; column < length; column++) {
                table[row][column] = (byte) readByte();
            }
        }
        return table;
    }

    /**
     * Same layout as readByteTable, but each cell is 16 bits. The cast to short makes values from
     * 0x8000 upward negative.
     */
    private static short[][] readShortTable(int entry) {
        seekEntry(entry);
        int rowCount;
        short[][] table = new short[rowCount = readByte() & 0xff][];
        for (int row = 0; row < rowCount; row++) {
            int length = readShort() & 0xffff;
            if (table[row] != null) {
                table[row] = null;
            }
            table[row] = new short[length];
            for (int column = 0; column < length; column++) {
                table[row][column] = (short) readShort();
            }
        }
        return table;
    }

    private static int[][] readIntTable(int entry) {
        seekEntry(2);
        int rowCount;
        int[][] table = new int[rowCount = readByte() & 0xff][];
        for (int row = 0; row < rowCount; row++) {
            int length = readShort() & 0xffff;
            if (table[row] != null) {
                table[row] = null;
            }
            table[row] = new int[length];
            for (int column = 0; column < length; column++) {
                table[row][column] = readInt();
            }
        }
        return table;
    }

    static int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            // For max > min, the result lies in [min, max). For example, randomRange(3, 8) yields
            // 3 to 7. When max equals min, max is returned without drawing a number.
            return min + nextInt % (max - min);
        }
        return max;
    }

    static int cos(int angle) {
        // A full turn is 256 units and a quarter turn is 64, so the cosine is the sine shifted by
        // a quarter turn.
        return sin(64 - angle);
    }

    static int sin(int angle) {
        // The mask wraps any angle, negative ones included, into 0..255, so the table must hold at
        // least 256 entries.
        return sineTable[angle & 0xff];
    }

    /**
     * Cosine over sine in 8-bit fixed point.
     */
    private static int cotangent(int angle) {
        int sine;
        int result;
        if ((sine = sin(angle)) == 0) {
            // A zero sine yields 16777215 instead of dividing by zero.
            result = 16777215;
        } else {
            result = (sin(64 - angle) << 8) / sine;
        }
        return result;
    }

    // Maps a vector to one of twelve direction sectors.
    static int directionIndex(int dx, int dy) {
        if (Math.abs(dx) * 7 > Math.abs(dy) * 25) {
            if (dx > 0) {
                return 0;
            }
            return 6;
        }
        if (Math.abs(dy) * 7 > Math.abs(dx) * 25) {
            if (dy > 0) {
                return 9;
            }
            return 3;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                if (dy > 0) {
                    return 11;
                }
                return 1;
            }
            if (dy > 0) {
                return 7;
            }
            return 5;
        }
        if (dx > 0) {
            if (dy > 0) {
                return 10;
            }
            return 2;
        }
        if (dy > 0) {
            return 8;
        }
        return 4;
    }

    // Binary search for the angle in [low, high] whose cotangent matches the ratio.
    private static int searchAngle(int low, int high, int ratio) {
        while (low + 1 < high) {
            int middle = low + high >> 1;
            if (ratio > cotangent(middle)) {
                low = middle;
                continue;
            }
            high = middle;
        }
        if (ratio >= cotangent(high)) {
            return high;
        }
        return low;
    }

    /**
     * The zero vector returns 0, and vectors on an axis return the matching quarter angle without
     * searching. (dy << 8) overflows once |dy| reaches 2^23, so inputs must stay below that.
     */
    static int angleOf(int dx, int dy) {
        int y = dy;
        int x = dx;
        if (dx > 0) {
            if (y > 0) {
                return searchAngle(0, angle90, (y << 8) / x);
            }
            if (y == 0) {
                return 0;
            }
            return searchAngle(angle270, FULL_CIRCLE, (y << 8) / x);
        }
        if (x == 0) {
            if (y > 0) {
                return angle90;
            }
            if (y == 0) {
                return 0;
            }
            return angle270;
        }
        if (y > 0) {
            return searchAngle(angle90, angle180, (y << 8) / x);
        }
        if (y == 0) {
            return angle180;
        }
        return searchAngle(angle180, angle270, (y << 8) / x);
    }

    // Integer square root, bit by bit.
    static int sqrt(int value) {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            long currentShift = shift;
            shift = currentShift - 1L;
            // bit always equals 2^shift, so trial = (2 * root + bit) * bit = (root + bit)^2 -
            // root^2. That is how much value must still hold for bit to be added to the root.
            long trial = (root << 1) + bit << (int) currentShift;
            if (value >= trial) {
                root += bit;
                value = (int) (value - trial);
            }
        } while ((bit >>= 1) > 0L);
        return (int) root;
    }

    // Loads a block of zero-separated strings and records where each one starts.
    private static void loadStrings(int block) {
        if (block == loadedStringBlock) {
            return;
        }
        stringCount = 0;
        stringOffsets = null;
        stringData = null;
        // Uses its own pack and closes it at the end, so any pack a caller had open must be
        // reopened afterwards.
        openPack("/o");
        stringData = readEntry(block);
        loadedStringBlock = block;
        // One more string than separators. For example, "ab", zero, "c" is two strings.
        stringCount = 1;
        for (int index = 0; index < stringData.length; index++) {
            if (stringData[index] == 0) {
                stringCount++;
            }
        }
        if (stringOffsets != null) {
            stringOffsets = null;
        }
        stringOffsets = new int[stringCount + 2];
        int stringIndex = 0;
        // Slot k, for k >= 1, holds the index of the k-th zero byte, so a string begins one byte
        // after the value in its slot. Slot 0 stays 0 because the first string starts at the
        // beginning of the data.
        for (int position = 0; position < stringData.length; position++) {
            if (stringData[position] == 0) {
                stringIndex++;
                stringOffsets[stringIndex] = position;
            }
        }
        stringOffsets[stringCount + 1] = stringData.length;
        closePack();
    }
}
