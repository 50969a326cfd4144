import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state here is static, so it is shared by every GameCanvas instance and survives past
 * any single one. The helpers below read and write these fields directly.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static GloftGRIO midlet;
    static int cycle;
    static final int wideStep;
    private static int[] layerOffsets;
    static final int narrowStep;
    private static byte[] mapData;
    private static int[] colorTable;
    private static byte[] tileTypes;
    private static byte[] tileAttributes;
    private static byte[] objectTypes;
    private static int[] objectPositions;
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
    private static byte animFrame;
    private static int menuIndex;
    private static boolean firstFrame;
    static boolean paused;
    private static int menuItemCount;
    private static boolean hasSavedGame;
    private static String messageText;
    static boolean musicEnabled;
    static boolean vibrationEnabled;
    private static Sprite currentScreen;
    private static Sprite backdropSprite;
    public static Sprite activeScreen;
    private static boolean loadingDone;
    private static boolean showLoading;
    private static Image splashImage;
    private static Sprite hud;
    private static int loadProgress;
    private static int loadStep;
    private static int progressBarY;
    private static int progressTextY;
    private static int selectedOption;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int scrollSpeed;
    static Graphics screenGraphics;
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
    private static long paintInterval;
    private static boolean timerExpired;
    private static boolean timerPaused;
    private static boolean timerVisible;
    private static int[] menuItems;
    private static int keyCode;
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
    static Sprite[] sprites;
    private static int cameraTargetX;
    static int mapWidth;
    private static int cameraTargetY;
    static boolean cameraLocked;
    static int mapHeight;
    static int viewWidth;
    private static int boardLeft;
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
    private static int[] cheatSequence;
    private static int[] cheatKeys;
    private static int targetIndex;
    private static int lockedTarget;
    private static boolean targeting;
    private static boolean autoAim;
    private static int aimAngle;
    static Actor hero;
    static boolean heroDead;
    static boolean heroHit;
    static Actor heroTarget;
    static byte heroState;
    static byte heroDirection;
    static byte heroAction;
    static byte heroWeapon;
    static byte heroLives;
    static short heroHealth;
    static final int[] weaponAmmo;
    static short heroMaxHealth;
    static int score;
    static Actor boss;
    static Actor vehicle;
    static Actor pickup;
    private static Actor activeEnemy;
    private static Actor aimSprite;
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
    private static int[] cornerZones;
    private static int[] lastMapTileIndex;
    private static int[] previousMapTileIndex;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static boolean clipping;
    private static boolean flipped;
    private static byte[] keyDirections;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDistance;
    private static boolean touchEnabled;
    private static int touchX;
    private static int touchY;
    private static AnimatedSprite leftSoftkey;
    private static AnimatedSprite rightSoftkey;
    private static AnimatedSprite centerSoftkey;
    private static Sprite buttonAnimation;
    private static Sprite iconAnimation;
    private static Sprite arrowAnimation;
    private static String[] menuLabels;
    private static int[] menuValues;
    private static int hintAge;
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
    private static int queuedHints;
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
    static final byte[] racerCheckpoints;
    static final Actor[] raceSlots;
    private static int comboCount;
    private static int comboTimer;
    private static String comboText;
    private static int comboScore;
    private static boolean comboEnabled;
    private static int comboBest;
    static Actor nearestEnemy;
    private static Actor lastHitEnemy;
    static int wantedLevel;
    static int enemyCount;
    static final Actor[] trackedActors;
    private static byte[] flagBytes;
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
    private static byte[] missionStates;
    private static byte[] savedMissionStates;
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
    private static int zonePlaceWidth;
    private static int zonePlaceHeight;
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
    private static Actor mapCursor;
    private static int[] pixelBuffer;
    private static final Actor[] actorPool;
    private static int entityCount;
    static final Actor[] specialActors;
    private static int[] specialTimers;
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
    private static final int[] movers;
    private static final Actor[] shotSources;
    private static final int[] effectList;
    private static Sprite tilesetSprite;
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
    private static Actor[] sceneEntities;
    private static Image backBufferImage;
    static Graphics backBuffer;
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
    static Actor selectedEntity;
    private static int cameraDriftX;
    private static int cameraDriftY;
    private static int settingsNameOffset;
    private static int saveTimeOffset;
    private static int saveFlagOffset;
    private static int saveRecordLength;
    private static byte[] saveRecord;
    private static boolean settingsLoaded;
    private static int settingsVersion;
    private static int settingsChecksum;
    public static Graphics currentGraphics = null;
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
     * here, so it can see only fields already set above this line, and not cycle or anything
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
        cycle = 100;
        // Blank finals fixed once from cycle, which must already be set one line above. With
        // cycle 100: 196608 / 200 = 983 and 65536 / 200 = 327, after integer truncation.
        // Changing cycle later does not update them.
        wideStep = 196608 / (cycle << 1);
        narrowStep = 65536 / (cycle << 1);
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
        screenGraphics = null;
        isSuspended = false;
        isHidden = false;
        needsRepaint = false;
        currentTime = 0L;
        lastTime = 0L;
        pauseStartTime = 0L;
        totalPauseTime = 0L;
        timerMode = -1;
        timerStart = 0L;
        paintInterval = 3000L;
        timerExpired = false;
        timerPaused = false;
        timerVisible = true;
        menuItems = new int[9];
        byte[] order = {0, 1, 2};
        soundMode = 1;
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
        sprites = new Sprite[27];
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
        cheatSequence = new int[]{2, 10, 4, 8};
        cheatKeys = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        targetIndex = -1;
        lockedTarget = -1;
        targeting = false;
        autoAim = true;
        aimAngle = 0;
        hero = null;
        heroDead = false;
        heroHit = false;
        heroTarget = null;
        weaponAmmo = new int[6];
        aimSprite = new Actor();
        fireCooldown = 0;
        // Four x,y pairs for the corners of a 400x240 area, matching screenWidth and screenHeight.
        screenCorners = new int[]{0, 0, 400, 0, 0, 240, 400, 240};
        cornerZones = new int[4];
        lastMapTileIndex = new int[4];
        previousMapTileIndex = new int[4];
        flipped = false;
        keyDirections = new byte[15];
        dragStartX = -1;
        dragStartY = -1;
        touchEnabled = true;
        menuLabels = new String[5];
        menuValues = new int[5];
        hintAge = 0;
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
        racerCheckpoints = new byte[4];
        raceSlots = new Actor[4];
        comboEnabled = true;
        trackedActors = new Actor[1];
        flagBytes = new byte[1];
        textLineStart = -1;
        textLineEnd = -1;
        textScroll = 0;
        inputText = "";
        inputCursor = 0;
        missionStates = new byte[15];
        savedMissionStates = new byte[15];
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
        actorPool = new Actor[36];
        entityCount = 0;
        specialActors = new Actor[5];
        specialTimers = new int[5];
        spawnPoint = new int[2];
        scrollY = 0;
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        scrollPathIndex = 0;
        movers = new int[96];
        shotSources = new Actor[16];
        effectList = new int[64];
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
        saveRecord = new byte[saveRecordLength = (saveFlagOffset = (saveTimeOffset = (settingsNameOffset = 225 + (7 * maxParticles << 1)) + 1) + 4) + 1];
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
                packStream.close();
                packStream = packName.getClass().getResourceAsStream(packName);
                packPosition = 0;
                skipFully(packOffsets[0]);
            }
            int distance;
            if ((distance = packOffsets[entry] - packOffsets[packPosition]) > 0) {
                skipFully(distance);
            }
            packPosition = entry + 1;
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // A single skip may stop short, at the end of a buffer, so it is repeated until the whole
    // distance is passed or the stream ends.
    private static void skipFully(long distance) throws java.io.IOException {
        long skipped;
        while (distance > 0 && (skipped = packStream.skip(distance)) > 0) {
            distance -= skipped;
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
            readFully(buffer, 0, buffer.length);
            return buffer;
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
        seekEntry(entry);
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
                // The mask keeps Integer.MIN_VALUE, whose negation is itself, from going below min.
                nextInt = -nextInt & Integer.MAX_VALUE;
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
    private static int[] intValues;
    private static byte[] rawData;
    private static byte[] auxData;
    private static byte[] packedData;
    static short[] shortValues;
    private static boolean stateSixReached;
    private static boolean stateSixPending;
    // Sound mode: 0 and 1 play sounds, 2 is silent
    static byte soundMode;

    // Decodes text entry index from the packed UTF-8 table
    static String getText(int index) {
        if (stringData == null) {
            return "";
        }
        if (index >= 0 && index < stringOffsets.length) {
            int start = stringOffsets[index];
            // Entries after the first are preceded by a separator byte
            if (start != 0) {
                start++;
            }
            // The entry ends at the next offset, so stringOffsets holds one more offset than there
            // are entries.
            int length = stringOffsets[index + 1] - start;
            if (length == 0) {
                return "";
            }
            byte[] bytes = stringData;
            // Each char uses at least one byte, so length bytes never yield more than length
            // chars.
            char[] chars = new char[length];
            int count = 0;
            int pos = start;
            int end = start + length;
            while (pos < end) {
                if ((bytes[pos] & 0x80) == 0) {
                    chars[count++] = (char) bytes[pos++];
                    continue;
                }
                // A three-byte UTF-8 sequence gives one char; E2 82 AC decodes to
                // (0x2<<12)|(0x02<<6)|0x2C = 0x20AC.
                if ((bytes[pos] & 0xe0) == 224 && pos + 2 < end && (bytes[pos + 1] & 0xc0) == 128 && (bytes[pos + 2] & 0xc0) == 128) {
                    chars[count++] = (char) ((bytes[pos] & 0xf) << 12 | (bytes[pos + 1] & 0x3f) << 6 | bytes[pos + 2] & 0x3f);
                    pos += 3;
                    continue;
                }
                // A malformed or truncated sequence, or any four-byte one, makes the whole entry
                // decode to an empty string.
                if ((bytes[pos] & 0xc0) != 192 || pos + 1 >= end || (bytes[pos + 1] & 0xc0) != 128) {
                    return "";
                }
                // A two-byte sequence such as C3 A9 decodes to (0x03<<6)|0x29 = 0xE9.
                chars[count++] = (char) ((bytes[pos] & 0x1f) << 6 | bytes[pos + 1] & 0x3f);
                pos += 2;
            }
            return new String(chars, 0, count);
        }
        return "";
    }

    private static String formatPlaceholder(int value) {
        return "$" + value;
    }

    private static void loadSound(int index) {
        if (index < 0) {
            return;
        }
        if (soundStreams == null) {
            // Twelve slots, matching the index < 12 check in playSound.
            soundStreams = new ByteArrayInputStream[12];
        }
        openPack("/n");
        byte[] bytes = readEntry(index);
        soundStreams[index] = new ByteArrayInputStream(bytes);
        closePack();
    }

    private static void unloadSound(int index) {
        if (index < 0) {
            return;
        }
        soundStreams[index] = null;
        System.gc();
    }

    static void playSound(int index) {
        if (soundVolume == 0) {
            return;
        }
        if (audioOn && index >= 0 && soundStreams != null && index < 12) {
            // In mode 0, sounds 7 and up play only in state 9; mode 2 plays nothing.
            if (soundMode == 0 && index >= 7 && gameState != 9 || soundMode == 2) {
                return;
            }
            // A playing sound is not interrupted by one with a greater priority value, nor
            // restarted by itself.
            if (isPlaying() && soundTypes[currentSound] < soundTypes[index] || isPlaying() && currentSound == index) {
                return;
            }
            if (currentSound == index && mediaPlayer != null) {
                try {
                    // Sounds 9 and up are stopped and deallocated before starting again.
                    if (currentSound >= 9) {
                        mediaPlayer.stop();
                        mediaPlayer.deallocate();
                    }
                    mediaPlayer.start();
                } catch (Exception e) {
                    currentSound = -1;
                }
            } else {
                stopSound();
                try {
                    int typeIndex;
                    // Sounds 10 and 11 use the second MIME type, all others the third.
                    if (index != 10 && index != 11) {
                        typeIndex = 2;
                    } else {
                        typeIndex = 1;
                    }
                    // Rewinds the shared stream so a sound played before can be read again from
                    // its start.
                    soundStreams[index].reset();
                    (mediaPlayer = Manager.createPlayer(soundStreams[index], soundMimeTypes[typeIndex])).realize();
                    mediaPlayer.prefetch();
                    mediaPlayer.setLoopCount(1);
                    ((VolumeControl) mediaPlayer.getControl("VolumeControl")).setLevel(soundVolume * 33);
                    mediaPlayer.start();
                    currentSound = index;
                } catch (Exception e) {
                    // Clearing currentSound makes the next call build a new player instead of
                    // reusing this one.
                    currentSound = -1;
                }
            }
            pendingSound = index;
            return;
        }
    }

    // True while the player is in the STARTED state
    private static boolean isPlaying() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static void stopSound() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.deallocate();
                mediaPlayer.close();
            } catch (Exception e) {}
            mediaPlayer = null;
            System.gc();
        }
    }

    private static void applySoundMode() {
        soundVolume = soundMode == 2 ? 0 : 3;
        stopSound();
        // Entering a new sound mode restarts the looping sound for states 5 and 9.
        if (soundVolume != 0 && gameState == 5) {
            if (soundMode == 0) {
                playSound(1);
            } else if (soundMode == 1) {
                playSound(9);
            }
        }
        if (soundVolume != 0 && gameState == 9) {
            if (soundMode == 0) {
                playSound(1);
                return;
            }
            if (soundMode == 1) {
                playSound(9);
            }
        }
    }

    static void setState(int newState) {
        if (newState == 7) {
            // Reset happens before state changes, while the old state is still current.
            PointerInput.reset();
        }
        previousState = gameState;
        gameState = newState;
        animFrame = 0;
        stateTimer = 0;
        if (newState == 6) {
            // Every load or teardown runs updateLoading from its first step.
            loadStep = 0;
            stateSixReached = true;
            if (stateSixPending) {
                stateSixPending = false;
            }
        }
    }
    static int sharedCounter;
    private static int[] flags;
    private static byte[] extraData;
    private static int[] wantedThresholds;
    private static byte[] weaponWeights;
    private static byte[] textData;
    private static byte[] policeShareByLevel;
    private static byte[] tileData;
    private static int[] aggroRanges;
    static byte[] spriteEntries;
    private static byte[] blockData;
    static short[] enemyPaths;
    private static short[] fallThresholds;
    static short[] shortTable;
    static short[] playerShotSpread;
    private static short[] shotDamage;
    static short[] damageTable;
    static short[] frameYs;
    private static short[] enemyShotSpread;
    private static String dataTag;
    private static int[] counters;
    private static String[] strings;
    private static byte[] resourceBuffer;
    private static int menuReturnCode;
    /**
     * Shared counter that each state reuses differently: the loading step in state 2, the help
     * page in state 12, and an argument for the level load chosen in the menu. Anything that reads
     * it has to know which state wrote it.
     */
    private static int stateCounter;
    private static boolean creditsSeen;
    private static boolean gameFinished;
    private static String statusText;
    static boolean audioEnabled;
    static boolean suspended;
    private static boolean continueAvailable;
    private static Image cursorImage;
    private static int menuBase;
    private static int savedPauseCursor;
    private static int pendingCounter;
    private static long stateTimer;
    static byte[] keyStates;
    private static byte[] keyCounts;
    static long paintCount;
    private static boolean fireHeld;
    private static boolean promoDisabled;
    private static int actionTimer;
    private static byte pendingSubScreen;
    private static boolean isScrolling;
    private static int scrollFramesLeft;
    private static boolean scrollDown;
    private static boolean needsRedraw;
    private static int overlayTicks;
    private static int auxCounter;
    private static int tickCounter;
    private static byte[] nameData;
    private static byte[] gfxData;
    private static byte[][] frameData;
    private static boolean[] flagArray;
    private static byte[][] pageUnlock;
    static int scrollX2;
    static short[][] menuData;
    private static long startMillis;
    private static boolean timingActive;
    public static boolean updatesFrozen;
    private static boolean pausePending;
    static Actor actor;
    static byte levelIndex;
    static byte currentSkin;
    static byte lives;
    private static int[] positions;
    private static byte[] pathBytes;
    private static Sprite menuFont;
    private static Sprite font;
    private static int[] targets;
    public static int redrawFlags;
    private static int[] rowOffsets;
    private static int[] spans;
    private static int[][] missionNumbers;
    public static boolean fadeActive;
    static short[] hueTable;
    private static short[][] cameraScripts;
    // -1 while no mission runs, from the start too: else the first map load's abortMission puts
    // the empty snapshot over the story a Continue has just read.
    static int activeMission = -1;
    private static int currentLevelStep;
    static boolean raceActive;
    static int stageNumber;
    private static String objectiveText;
    private static int cutsceneTimer;
    private static boolean alertShown;
    private static int[] workBuffer;
    private static int cacheMode;
    private static int[] tileTypeColors;
    private static int cursorIndex;

    /**
     * Runs the current state, then applies two checks that hold for every state. A raised pausePending
     * flag forces state 9, and updatesFrozen is cleared if it was already set on entry.
     */
    private static void updateState() {
        // Captured before the switch, so an updatesFrozen set during this frame survives into the
        // next frame, while one already set on entry is cleared at the end.
        final boolean previousFrozen = updatesFrozen;

        stateSwitch:
        switch (gameState) {
            // Teardown. It nulls sineTable, random and backdropSprite so that the null checks in
            // state 2 load them again on the next pass. The "/e" tables guarded by Actor.animTable
            // are kept.
            case -1: {
                syncSaveData(true);

                clearLevelState();

                workBuffer = null;
                sineTable = null;
                random = null;
                backdropSprite = null;

                break;
            }

            // Copies the three Settings.queueSizes into Sprite before the splash screen.
            case 0: {
                Sprite.initQueues(3);

                for (int i = 0; i < 3; i++) {
                    Sprite.setQueueSize(i, Settings.queueSizes[i]);
                }

                setState(1);
                break;
            }

            case 1: {
                // Clear the screen on the first frame
                if (animFrame == 0) {
                    // The first frame only clears the screen and returns. stateTimer restarts at 0
                    // here, so the 30-frame splash count begins on the next frame.
                    setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    screenGraphics.setColor(0);
                    fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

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
                        openPack("/t");
                        byte[] bytes = readEntry(1);
                        currentScreen = new Sprite();
                        currentScreen.load(bytes, 0);
                        currentScreen.buildImages(0, 0, -1, -1);
                        currentScreen.releaseData();
                        closePack();
                    } catch (Exception ex) {
                        break;
                    }
                    // Together with the increment below, the load frame moves animFrame from 1 to
                    // 3. That keeps the load from running a second time.
                    animFrame++;
                }

                // Render the splash screen
                animFrame++;

                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(0);
                fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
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
                if (stateCounter == 0) {
                    System.gc();

                    // Load font data
                    openPack("/c");

                    menuFont = new Sprite();
                    menuFont.load(readEntry(1), 0);

                    // Load and read font mapping table
                    byte[] bytes = readEntry(3);
                    // 16-bit little-endian entries start at byte 3, so an odd trailing byte is
                    // ignored. For example, bytes 0x34, 0x12 give 0x1234.
                    int[] charMap = new int[(bytes.length - 3) / 2];

                    for (int i = 0; i < charMap.length; i++) {
                        charMap[i] = (bytes[(i << 1) + 3] & 0xFF) + ((bytes[(i << 1) + 4] & 0xFF) << 8) & 0xFFFF;
                    }

                    menuFont.setCharMap(charMap);

                    // font and menuFont are the same Sprite object. Palette and line-spacing
                    // changes made through either one apply to both.
                    font = menuFont;

                    for (int i = 0; i < menuFont.paletteCount; i++) {
                        menuFont.buildImages(i, 0, -1, -1);
                    }

                    menuFont.releaseData();
                    font.setLineSpacing(1);
                    menuFont.setLineSpacing(4);
                    closePack();

                    if (backdropSprite == null) {
                        openPack("/t");
                        backdropSprite = new Sprite();
                        backdropSprite.load(readEntry(2), 0);
                        backdropSprite.buildImages(0, 0, -1, -1);
                        backdropSprite.releaseData();
                        fireHeld = false;
                    }

                    // sineTable and random are created together, so the teardown in state -1
                    // resets both. random is seeded from the clock on each reload.
                    if (sineTable == null) {
                        openPack("/a");
                        seekEntry(0);

                        if (sineTable != null) {
                            sineTable = null;
                        }

                        // Exactly 256 ints are read from stream 0 of "/a".
                        sineTable = new int[256];

                        for (int i = 0; i < 256; i++) {
                            sineTable[i] = readInt();
                        }

                        closePack();
                        random = new Random(System.currentTimeMillis());
                        System.gc();
                    }
                    cacheMode = 1;

                    buildTileCache();

                    System.gc();
                } else if (stateCounter == 1) {
                    // These tables are loaded once per process because state -1 never clears
                    // Actor.animTable. The packed file must hold at least 27 short lists (menuData
                    // uses 12 to 16, hueTable 20, cameraScripts 21 to 26), 8 int lists and 17 byte
                    // lists.
                    if (Actor.animTable == null) {
                        openPack("/e");

                        byte[][] indexedData = readByteTable(0);
                        short[][] shortLists = readShortTable(1);
                        int[][] intLists = readIntTable(2);

                        closePack();

                        Actor.animTable = shortLists[0];
                        Actor.boundsTable = shortLists[1];
                        shotDamage = shortLists[2];
                        damageTable = shortLists[3];
                        frameYs = shortLists[4];
                        enemyShotSpread = shortLists[5];
                        enemyPaths = shortLists[6];
                        fallThresholds = shortLists[7];
                        shortTable = shortLists[8];
                        playerShotSpread = shortLists[9];
                        // Pairs, one of them raised by the speed bonus (applyEvent 7).
                        speedTable = shortLists[10];
                        menuData = new short[5][];

                        for (int i = 0; i < 5; i++) {
                            menuData[i] = shortLists[i + 12];
                        }

                        hueTable = shortLists[20];
                        cameraScripts = new short[6][];

                        for (int i = 0; i < 6; i++) {
                            cameraScripts[i] = shortLists[i + 21];
                        }

                        flags = intLists[0];
                        wantedThresholds = intLists[1];
                        aggroRanges = intLists[2];
                        tileTypeColors = intLists[4];
                        Actor.paramTable = intLists[7];
                        // The mission numbers the banners show, one list per map.
                        missionNumbers = new int[][] { intLists[5], intLists[6] };

                        weaponWeights = indexedData[0];
                        textData = indexedData[1];
                        spriteEntries = indexedData[2];
                        blockData = indexedData[3];
                        // Rounds per clip of each weapon slot (applyEvent, restoreTimers).
                        clipSizes = indexedData[4];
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
                        policeShareByLevel = indexedData[16];

                        System.gc();
                    }

                    // Runs every time this step runs, even when the tables above were already
                    // loaded.
                    loadStrings(2);
                } else if (stateCounter == 2) {
                    // nothing to load at this step
                } else if (stateCounter == 3) {
                    // A failed load only prints the trace and leaves cursorImage null. The null
                    // check means the load is tried again on the next pass through loading.
                    if (cursorImage == null) {
                        try {
                            cursorImage = Image.createImage("/igp_new.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (stateCounter == 6) {
                    loadSound(1);
                    loadSound(0);
                    loadSound(9);

                    closePack();
                } else if (stateCounter == 4) {
                    openPack("/b");
                    byte[] bytes = readEntry(1);
                    hud = new Sprite();
                    hud.load(bytes, 0);
                    hud.buildImages(0, 0, -1, -1);
                    hud.releaseData();

                    // previousState below 2 marks the first start-up path, the one that ends in the
                    // intro (state 3) below.
                    if (previousState < 2) {
                        fireHeld = false;
                    }

                    closePack();

                    // The sprite data is read only once. buildImages and releaseData still run on
                    // every pass through this step.
                    if (activeScreen == null) {
                        openPack("/d");
                        byte[] screenBytes = readEntry(2);
                        activeScreen = new Sprite();
                        activeScreen.load(screenBytes, 0);
                        closePack();
                    }

                    activeScreen.buildImages(0, 0, -1, -1);
                    activeScreen.releaseData();
                }

                // Advance the loading bar
                int loadingBarWidth;

                // Bar width in pixels, out of 370. With previousState 1 the seven steps fill the
                // bar: step 3 gives 185. Otherwise the bar starts far along a 36-step scale: step
                // 0 gives 318 and step 5 gives 370.
                if (previousState == 1) {
                    loadingBarWidth = stateCounter * 370 / 6;
                } else {
                    loadingBarWidth = (31 + stateCounter) * 370 / 36;
                }
                drawLoadingBar(loadingBarWidth);
                // Incremented after drawing, so the bar shows the step just finished. The value
                // reaches 7 after step 6.
                stateCounter++;
                System.gc();

                if (stateCounter >= 7) {
                    if (previousState < 2) {
                        syncSaveData(false);
                        // Read after the game save: saveProgress alone writes a changed sound
                        // setting, so the game save's copy of it can be older.
                        loadProgress();

                        // PromoScreen is given the 400x240 screen size. When it reports itself
                        // disabled, promoDisabled is set, and that hides the menu entries for actions 4
                        // and 5.
                        PromoScreen.init(GloftGRIO.instance, GloftGRIO.display, VIEW_WIDTH, VIEW_HEIGHT);
                        promoDisabled = !PromoScreen.isEnabled();

                        setState(3);
                        // Reset because states 3 onward reuse stateCounter for their own counting.
                        stateCounter = 0;
                    } else {
                        if (alertShown) {
                            syncSaveData(true);
                        }

                        // gameFinished sends the player to the extras menu instead of the main menu.
                        if (gameFinished) {
                            setState(13);
                        } else {
                            setState(5);
                            cutsceneTimer = 0;
                            activeMission = -1;

                            // Music restarts only when nothing is already playing.
                            if (!isPlaying()) {
                                playSound(0);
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
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

                paintOverlay(0);

                menuFont.setPalette(0);

                // Blinking prompt
                if ((paintCount & 8L) == 0L) {
                    menuFont.drawString(screenGraphics, getText(3), 200, 120, 17);
                }

                if (PointerInput.held) {
                    menuReturnCode = -1;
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
                // init, 1 main list, 5 start game, 6 confirm, 7 sound mode.
                int currentItem = -1;

                if (animFrame == 1) {
                    // Input is ignored while the list is sliding, so a scroll always completes its
                    // 3 frames first.
                    if (!isScrolling) {
                        if (PointerInput.checkRowB()) {
                            currentItem = cursorIndex;
                        } else if (PointerInput.checkRowA()) {
                            currentItem = -1;
                            // scrollFramesLeft is the number of remaining scroll frames.
                            scrollFramesLeft = 3;
                            scrollDown = true;
                        } else if (PointerInput.checkRowC()) {
                            currentItem = -1;
                            scrollFramesLeft = 3;
                            scrollDown = false;
                        } else if (PointerInput.checkSideA()) {
                            // The last three entries of menuItems belong to the three soft
                            // buttons. The scrolling list covers indices 0 to itemCount-4.
                            currentItem = itemCount - 3;
                        } else if (PointerInput.checkSideB()) {
                            currentItem = itemCount - 2;
                        } else if (PointerInput.checkSideC()) {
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
                        currentItem = PointerInput.findButtonIndex(nbKeys, 0, itemCount > 4 ? 4 : itemCount);
                    }
                }

                switch (animFrame) {
                    case 0:
                        // Enter a pending sub-screen if one was requested
                        if (pendingSubScreen != -1) {
                            animFrame = pendingSubScreen;
                            pendingSubScreen = -1;

                            if (animFrame == 7) {
                                redrawFlags = 1;

                                getText(7);

                                menuBase = 19;
                                itemCount = 3;

                                stateCounter = 0;
                            }

                            if (animFrame == 1) {
                                resetMenu();

                                needsRedraw = true;
                                redrawFlags = 1;
                                animFrame = 1;

                                // Load the main menu
                                menuBase = 4;

                                getText(13);
                                initMenu();
                            }

                            break;
                        }

                        resetMenu();

                        needsRedraw = true;
                        redrawFlags = 1;
                        animFrame = 1;

                        // Load the main menu
                        menuBase = 4;

                        getText(13);
                        initMenu();

                        break;

                    case 1:
                        if (PointerInput.held && currentItem > -1) {
                            // Keeps the value stateCounter had when the item was chosen.
                            actionTimer = stateCounter;

                            // The switch is on the action stored for the item, not on its
                            // position, so the menu order comes from menuItems.
                            switch (menuItems[currentItem]) {
                                case 0: {
                                    pushState((byte) 5);
                                    resetGame();
                                }
                                break;
                                case 1: {
                                    if (continueAvailable) {
                                        fireHeld = true;
                                        // menuReturnCode records which prompt opened the confirm screen.
                                        // -2 means confirming over existing progress, -1 means the
                                        // exit prompt from action 8, and case 6 acts on it.
                                        menuReturnCode = -2;
                                        getText(5);
                                        pushState((byte) 6);
                                        redrawFlags = 1;
                                        stateCounter = 1;
                                        menuBase = 14;
                                        itemCount = 0;
                                        statusText = getText(22);
                                    } else {
                                        stateCounter = 1;
                                        pushState((byte) 5);
                                        resetGame();
                                    }
                                }
                                break;
                                case 2: {
                                    if (continueAvailable) {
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
                                    menuReturnCode = -1;
                                    getText(12);
                                    pushState((byte) 6);
                                    stateCounter = 1;
                                    redrawFlags = 1;
                                    menuBase = 14;
                                    itemCount = 0;
                                    statusText = getText(21);
                                }
                                break;

                                default:
                                    break;
                            }
                        }
                        break;

                    case 5:
                        // Starting game
                        if (stateCounter != 1 && stateCounter != 2 && stateCounter != 0) {
                            break;
                        }
                        scrollX2 = 0;
                        currentSkin = -1;
                        lives = -1;
                        // Timing starts only for a nonzero start mode outside a race and without a
                        // pending confirmation.
                        timingActive = stateCounter != 0 && !raceActive && currentSkin == -1 && !continueAvailable;

                        if (timingActive) {
                            startMillis = System.currentTimeMillis();
                        }

                        // Menu-only resources are released before the level load. menuFont is
                        // nulled, but the same sprite stays reachable through font.
                        cursorImage = null;
                        backdropSprite = null;

                        if (hud != null) {
                            hud.unload();
                            hud = null;
                        }

                        menuFont = null;
                        stopSound();
                        unloadSound(0);
                        System.gc();
                        setState(6);
                        // Leaves the outer switch so the menu drawing below, which uses hud and
                        // menuFont, is skipped now that they are null.
                        break stateSwitch;

                    case 6:
                        if (PointerInput.checkButtonB()) {
                            // Confirming the exit prompt tears the game down through state -1.
                            // Confirming the other prompt resets progress and starts a game in
                            // mode 1.
                            if (menuReturnCode == -1) {
                                setState(-1);
                                break stateSwitch;
                            }
                            raceActive = false;

                            resetGame();
                            pushState((byte) 5);
                            stateCounter = 1;
                            redrawFlags = 1;
                            statusText = "";
                            break stateSwitch;
                        }
                        if (PointerInput.checkButtonA()) {
                            // On back, menuReturnCode becomes 8 after the exit prompt and 1 after the
                            // other prompt.
                            menuReturnCode = menuReturnCode == -1 ? 8 : 1;
                            pushState((byte) 1);
                            statusText = "";
                            fireHeld = false;
                            break stateSwitch;
                        }
                        break;

                    case 7:
                        if (PointerInput.held && currentItem > -1) {
                            // Only items 0 to 2 change the sound mode. A soft-button item still saves
                            // and returns with the value unchanged.
                            switch (currentItem) {
                                case 0:
                                    soundMode = 0;
                                    break;
                                case 1:
                                    soundMode = 1;
                                    break;
                                case 2:
                                    soundMode = 2;
                                    break;

                                default:
                                    break;
                            }

                            saveProgress();
                            applySoundMode();
                            pushState((byte) 1);
                        }

                        // Back returns without saving.
                        if (PointerInput.checkButtonA()) {
                            pushState((byte) 1);
                        }
                        break;

                    default:
                        // An unknown sub-screen falls back to the main list.
                        animFrame = 1;
                        getText(13);
                        redrawFlags = 1;
                        break;
                }

                if (animFrame == 1) {
                    setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

                    paintCurrentOverlay();
                    currentGraphics = screenGraphics;
                    // hud frame 5 is drawn at y 120, which is why the module y values below get
                    // 120 added.
                    hud.drawFrame(screenGraphics, 5, 0, 120, 0);

                    final int nextId;
                    final int previousId;

                    // Neighbours wrap inside the list part, indices 0 to itemCount-4. With
                    // itemCount 7, the next item after 3 is 0 and the previous item before 0 is 3.
                    if (cursorIndex < itemCount - 1 - 3) {
                        nextId = cursorIndex + 1;
                    } else {
                        nextId = 0;
                    }

                    if (cursorIndex > 0) {
                        previousId = cursorIndex - 1;
                    } else {
                        previousId = itemCount - 1 - 3;
                    }

                    // The last three modules of frame 5 hold the positions of the three visible items
                    final int moduleCount = hud.getModuleCount(5);
                    final int cursorX = hud.getModuleX(5, moduleCount - 2);
                    final int cursorY = hud.getModuleY(5, moduleCount - 2) + 120;
                    final int previousX = hud.getModuleX(5, moduleCount - 3);
                    final int previousY = hud.getModuleY(5, moduleCount - 3) + 120;
                    final int nextX = hud.getModuleX(5, moduleCount - 1);
                    final int nextY = hud.getModuleY(5, moduleCount - 1) + 120;
                    final String cursorString;
                    final String previousString;
                    final String nextString;

                    // Action 3 takes its label from string 16 instead of menuBase+3.
                    if (menuItems[cursorIndex] == 3) {
                        cursorString = getText(16);
                    } else {
                        cursorString = getText(menuBase + menuItems[cursorIndex]);
                    }
                    if (menuItems[previousId] == 3) {
                        previousString = getText(16);
                    } else {
                        previousString = getText(menuBase + menuItems[previousId]);
                    }
                    if (menuItems[nextId] == 3) {
                        nextString = getText(16);
                    } else {
                        nextString = getText(menuBase + menuItems[nextId]);
                    }

                    if (scrollFramesLeft <= 0) {
                        isScrolling = false;

                        if (PointerInput.consumeRowB()) {
                            menuFont.setPalette(3);
                        } else {
                            menuFont.setPalette(0);
                        }

                        // Unless promoDisabled is set, actions 4 and 5 get palette 1 and their own
                        // strings: 251 for action 4, 9 for action 5.
                        if (!promoDisabled && animFrame == 1 && (menuItems[cursorIndex] == 4 || menuItems[cursorIndex] == 5)) {
                            menuFont.setPalette(1);

                            if (menuItems[cursorIndex] == 5) {
                                menuFont.drawString(screenGraphics, getText(9), cursorX, cursorY, 6);
                            } else {
                                menuFont.drawString(screenGraphics, getText(251), cursorX, cursorY, 6);
                            }
                        } else {
                            menuFont.drawString(screenGraphics, cursorString, cursorX, cursorY, 6);
                        }

                        if (!promoDisabled && animFrame == 1 && menuItems[cursorIndex] == 4) {
                            // The icon's coordinates are swapped and mirrored against 240 relative
                            // to the text slot. A slot at x 100, y 150 with a 20-pixel-wide image
                            // puts the icon at 80, 230.
                            PromoScreen.drawImage(screenGraphics, cursorImage, 240 - cursorY - (cursorImage.getWidth() >> 1),
                                    cursorX + 130, 0);
                        }

                        if (PointerInput.consumeRowA()) {
                            menuFont.setPalette(0);
                        } else {
                            menuFont.setPalette(2);
                        }

                        if (!promoDisabled && animFrame == 1 && (menuItems[previousId] == 4 || menuItems[previousId] == 5)) {
                            menuFont.setPalette(1);

                            if (menuItems[previousId] == 5) {
                                menuFont.drawString(screenGraphics, getText(9), previousX, previousY, 6);
                            } else {
                                menuFont.drawString(screenGraphics, getText(251), previousX, previousY, 6);
                            }
                        } else {
                            menuFont.drawString(screenGraphics, previousString, previousX, previousY, 6);
                        }

                        if (!promoDisabled && animFrame == 1 && menuItems[previousId] == 4) {
                            PromoScreen.drawImage(screenGraphics, cursorImage, 240 - previousY - (cursorImage.getWidth() >> 1),
                                    previousX + 130, 0);
                        }

                        if (PointerInput.consumeRowC()) {
                            menuFont.setPalette(0);
                        } else {
                            menuFont.setPalette(2);
                        }

                        if (!promoDisabled && animFrame == 1 && (menuItems[nextId] == 4 || menuItems[nextId] == 5)) {
                            menuFont.setPalette(1);

                            if (menuItems[nextId] == 5) {
                                menuFont.drawString(screenGraphics, getText(9), nextX, nextY, 6);
                            } else {
                                menuFont.drawString(screenGraphics, getText(251), nextX, nextY, 6);
                            }
                        } else {
                            menuFont.drawString(screenGraphics, nextString, nextX, nextY, 6);
                        }

                        if (!promoDisabled && animFrame == 1 && menuItems[nextId] == 4) {
                            PromoScreen.drawImage(screenGraphics, cursorImage, 240 - nextY - (cursorImage.getWidth() >> 1),
                                    nextX + 130, 0);
                        }
                    } else {
                        // Slide the items towards their new places while scrolling
                        isScrolling = true;

                        if (!scrollDown) {
                            // Each frame moves the text (4 - scrollFramesLeft) quarters of the way. The
                            // quarter is divided first, so a 30-pixel gap moves 7, 14 and then 21
                            // pixels before the final snap into place.
                            final int otherY = nextY + (cursorY - nextY) / 4 * (4 - scrollFramesLeft);
                            final int otherX = nextX + (cursorX - nextX) / 4 * (4 - scrollFramesLeft);
                            final int currentY = cursorY + (previousY - cursorY) / 4 * (4 - scrollFramesLeft);
                            final int currentX = cursorX + (previousX - cursorX) / 4 * (4 - scrollFramesLeft);

                            if (!promoDisabled && animFrame == 1 && (menuItems[cursorIndex] == 4 || menuItems[cursorIndex] == 5)) {
                                menuFont.setPalette(1);

                                final String message = menuItems[cursorIndex] == 5 ? getText(9) : getText(251);
                                menuFont.drawString(screenGraphics, message, currentX, currentY, 6);
                            } else {
                                menuFont.setPalette(2);
                                menuFont.drawString(screenGraphics, cursorString, currentX, currentY, 6);
                            }

                            if (!promoDisabled && animFrame == 1 && (menuItems[nextId] == 4 || menuItems[nextId] == 5)) {
                                menuFont.setPalette(1);

                                final String message = menuItems[nextId] == 5 ? getText(9) : getText(251);
                                menuFont.drawString(screenGraphics, message, otherX, otherY, 6);
                            } else {
                                menuFont.setPalette(2);
                                menuFont.drawString(screenGraphics, nextString, otherX, otherY, 6);
                            }
                        } else {
                            // Scrolling down moves the current item towards the next slot and the
                            // previous item into the centre. The other branch is the mirror image.
                            final int otherY = previousY + (cursorY - previousY) / 4 * (4 - scrollFramesLeft);
                            final int otherX = previousX + (cursorX - previousX) / 4 * (4 - scrollFramesLeft);
                            final int currentY = cursorY + (nextY - cursorY) / 4 * (4 - scrollFramesLeft);
                            final int currentX = cursorX + (nextX - cursorX) / 4 * (4 - scrollFramesLeft);

                            if (!promoDisabled && animFrame == 1 && (menuItems[cursorIndex] == 4 || menuItems[cursorIndex] == 5)) {
                                menuFont.setPalette(1);

                                final String message = menuItems[cursorIndex] == 5 ? getText(9) : getText(251);
                                menuFont.drawString(screenGraphics, message, currentX, currentY, 6);
                            } else {
                                menuFont.setPalette(2);
                                menuFont.drawString(screenGraphics, cursorString, currentX, currentY, 6);
                            }

                            if (!promoDisabled && animFrame == 1 && (menuItems[previousId] == 4 || menuItems[previousId] == 5)) {
                                menuFont.setPalette(1);

                                final String message = menuItems[previousId] == 5 ? getText(9) : getText(251);
                                menuFont.drawString(screenGraphics, message, otherX, otherY, 6);
                            } else {
                                menuFont.setPalette(2);
                                menuFont.drawString(screenGraphics, previousString, otherX, otherY, 6);
                            }
                        }

                        // On the last scroll frame the cursor moves by one. Adding the list length
                        // before the modulo keeps it non-negative: with 4 items, cursor 0 moving
                        // up becomes 3.
                        if (--scrollFramesLeft <= 0) {
                            cursorIndex += scrollDown ? -1 : 1;
                            cursorIndex += itemCount - 3;
                            cursorIndex = cursorIndex % (itemCount - 3);
                        }
                    }

                    // Soft buttons, with their pressed frames while held
                    int button1Frame = 29;

                    if (PointerInput.consumeSideA()) {
                        button1Frame = 50;
                    }

                    activeScreen.drawFrame(screenGraphics, button1Frame, PointerInput.sideAX, 210, 0);

                    int button2Frame = 30;

                    if (PointerInput.consumeSideB()) {
                        button2Frame = 51;
                    }

                    activeScreen.drawFrame(screenGraphics, button2Frame, PointerInput.sideBX, 210, 0);

                    int button3Frame = 31;

                    if (PointerInput.consumeSideC()) {
                        button3Frame = 52;
                    }

                    activeScreen.drawFrame(screenGraphics, button3Frame, PointerInput.sideCX, 210, 0);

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
                updateLoading();
                break;
            }

            case 7: {
                renderFrame();
                break;
            }

            case 8:
                break;

            case 9:
                updatePauseMenu();
                break;

            case 10:
                drawMapScreen();
                break;

            case 11: {
                screenGraphics.setColor(8461190);

                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

                fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

                font.setPalette(2);

                drawGradientRect(screenGraphics, 0, 10, 400, 20, 7787032, 1076545, true);

                font.drawString(screenGraphics, getText(21), 200, 20, Graphics.HCENTER | Graphics.VCENTER);

                // The font's line spacing is saved and restored, because font is shared with every
                // other screen.
                final int previousSpacing = font.getLineSpacing();

                font.setLineSpacing(4);

                if (activeMission >= 0) {
                    // The level text comes from string base 599 for level index 0 and base 568
                    // otherwise, offset by activeMission.
                    final String detail = "" + getText(235) + " "
                            + missionNumbers[levelIndex][currentLevelStep] + " : " + getText(
                            (levelIndex == 0 ? 599 : 568) + activeMission)
                            + "\n\n" + getText(21) + " : " + getText(257 + activeMission);

                    final short[] linePtr = font.wrapText(detail, 396, -1);
                    font.drawWrapped(screenGraphics, detail, linePtr, 200, 90, 0, -1,
                            Graphics.HCENTER | Graphics.VCENTER);
                }

                drawGradientRect(screenGraphics, 0, 125, 400, 70, 5619707, 15661307, false);
                screenGraphics.setColor(16554516);
                drawLineMirrored(screenGraphics, 0, 125, 400, 125);
                drawLineMirrored(screenGraphics, 0, 195, 400, 195);

                short[] linePtr = font.wrapText(objectiveText, 392, -1);

                font.drawWrapped(screenGraphics, objectiveText, linePtr, 200, 160,
                        0, -1, Graphics.HCENTER | Graphics.VCENTER);
                font.setLineSpacing(previousSpacing);

                // Return to the game
                if (PointerInput.checkButtonA()) {
                    // Sets bits 1, 16 and 32 of redrawFlags. gameState is assigned directly
                    // instead of through setState, and stateCounter is restored from savedPauseCursor.
                    redrawFlags |= 49;
                    updatesFrozen = true;

                    gameState = 9;
                    stateCounter = savedPauseCursor;
                    animFrame = 1;
                }

                if (pendingCounter < 0) {
                    drawHud(38, 39, -1);
                } else {
                    drawHud(38, -1, -1);
                }

                // pendingCounter counts up towards 0 only while keyStates[6] is negative, and its
                // sign chooses the marker drawn above.
                if (keyStates[6] < 0 && pendingCounter < 0) {
                    pendingCounter++;
                }

                break;
            }

            case 12:
                // The screen is cleared only when a page is redrawn, so unchanged frames keep the
                // previous page.
                if (needsRedraw) {
                    screenGraphics.setColor(0);
                    fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                }

                switch (animFrame) {
                    case 0:
                        stateCounter = 0;
                        animFrame = 1;
                        getText(13);
                        break;

                    case 1: {
                        // Draw the current help page
                        if (needsRedraw) {
                            if (previousState == 7) {
                                font.setPalette(1);
                                font.setLineSpacing(6);
                                font.drawString(screenGraphics, getText(22), 200, 10,
                                        Graphics.HCENTER | Graphics.VCENTER);

                                // Two strings per page, a title and a body. Page 2 uses 30 and 31
                                // here and 237 and 238 in the other branch.
                                int tutorialId = 26 + (stateCounter << 1);

                                font.drawString(screenGraphics, getText(tutorialId), 200, 70,
                                        Graphics.HCENTER | Graphics.VCENTER);
                                font.setPalette(0);

                                final short[] linePtr = font.wrapText(
                                        getText(tutorialId + 1), 396, -1);
                                font.drawWrapped(screenGraphics, getText(tutorialId + 1), linePtr, 200,
                                        151, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                                font.drawString(screenGraphics, "" + (stateCounter + 1) + "/" + 3, 2, 11,
                                        36);
                            } else {
                                menuFont.setPalette(1);
                                menuFont.drawString(screenGraphics, getText(10), 200, 10,
                                        Graphics.HCENTER | Graphics.VCENTER);

                                int tutorialId = 233 + (stateCounter << 1);

                                menuFont.setPalette(1);
                                menuFont.drawString(screenGraphics, getText(tutorialId), 200, 70,
                                        Graphics.HCENTER | Graphics.VCENTER);
                                menuFont.setPalette(0);

                                final short[] linePtr = menuFont.wrapText(
                                        getText(tutorialId + 1), 396, -1);
                                menuFont.drawWrapped(screenGraphics, getText(tutorialId + 1), linePtr, 200,
                                        151, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                                menuFont.setPalette(0);
                                menuFont.drawString(screenGraphics, "" + (stateCounter + 1) + "/" + 3, 2, 11,
                                        36);
                            }

                            needsRedraw = false;
                        }

                        // Handle input
                        if (stateCounter > 0 && PointerInput.checkButtonC()) {
                            {
                                stateCounter--;
                                if (stateCounter < 0) {
                                    stateCounter = 0;
                                }

                                needsRedraw = true;
                            }
                        } else if (stateCounter < 2 && PointerInput.checkButtonD()) {
                            if (gameState == 12 && stateCounter + 1 < 3) {
                                stateCounter++;
                            } else {
                                if (gameState == 12) {
                                    stateCounter = 2;
                                }
                            }

                            needsRedraw = true;
                        } else {
                            // With gameFinished the help screen is left with confirm, otherwise with
                            // back.
                            if ((gameFinished && PointerInput.checkButtonB())
                                    || (!gameFinished && PointerInput.checkButtonA())) {
                                animFrame = 5;
                            }
                        }

                        // Draw page arrows
                        if (!(stateCounter == 0)) {
                            int previousPageFrame = 4;

                            if (PointerInput.isButtonCActive()) {
                                previousPageFrame = 37;
                            }

                            activeScreen.drawFrame(screenGraphics, previousPageFrame, 200, 50, 0);
                        }

                        if (gameState == 12 && stateCounter < 2) {
                            int nextPageFrame = 5;

                            if (PointerInput.isButtonDActive()) {
                                nextPageFrame = 38;
                            }

                            activeScreen.drawFrame(screenGraphics, nextPageFrame, 200, 210, 0);
                        }

                        // The clip is narrowed to the bottom 30-pixel strip for the soft key, then
                        // restored to the full screen.
                        setClipRect(screenGraphics, 0, 210, 400, 30);

                        drawSoftKey(previousState == 7 ? 38 : 30, previousState == 7 ? font : menuFont, false);
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        overlayTicks++;
                        break;
                    }

                    case 5:
                        // When opened from the game, the help screen goes back to state 9 the same
                        // way state 11 does. Otherwise it returns to the main menu with menuReturnCode
                        // 6.
                        if (previousState == 7) {
                            redrawFlags |= 49;
                            updatesFrozen = true;

                            gameState = 9;
                            stateCounter = savedPauseCursor;
                            animFrame = 1;
                            getText(13);
                        } else {
                            menuReturnCode = 6;
                            needsRedraw = true;
                            setState(5);
                        }

                        break;

                    default:
                        break;
                }
                break;

            case 13:
                updateCredits();
                break;

            case 14: {
                // The 256x416 back buffer is freed while PromoScreen runs and rebuilt once update
                // reports it is done.
                backBuffer = null;
                backBufferImage = null;
                System.gc();

                int charset = 0;

                // Checks run in order and the first negative keyStates entry wins. If none is
                // negative, charset stays 0.
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    charset = 25;
                } else if (keyStates[3] < 0) {
                    charset = 21;
                } else if (keyStates[9] < 0) {
                    charset = 32;
                } else if (keyStates[5] < 0) {
                    charset = 23;
                } else if (keyStates[7] < 0) {
                    charset = 24;
                } else if (keyStates[13] < 0) {
                    charset = 26;
                }

                if (PromoScreen.update(charset)) {
                    backBufferImage = Image.createImage(256, 416);
                    backBuffer = backBufferImage.getGraphics();
                    setState(5);
                    menuReturnCode = 4;
                    playSound(0);
                }

                PromoScreen.paint(screenGraphics);

                if (PromoScreen.getState() == 0) {
                    menuFont.setPalette(0);
                    menuFont.drawString(screenGraphics, getText(0), 200, 94, Graphics.HCENTER |
                            Graphics.VCENTER);
                }
                break;
            }

            case 16:
                screenGraphics.setColor(0);
                fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

                if (gameFinished) {
                    // gameFinished is cleared after the reset, so the reset runs once.
                    resetGame();
                    gameFinished = false;
                }

                // With promoDisabled set, this screen goes straight to the menu. Otherwise it waits for
                // confirm and opens PromoScreen.
                if (promoDisabled) {
                    setState(5);

                    if (!isPlaying()) {
                        playSound(0);
                    }

                    creditsSeen = true;
                } else {
                    if (menuFont != null) {
                        final short[] linePtr;

                        menuFont.setPalette(0);
                        linePtr = menuFont.wrapText(getText(239), 394, 225);
                        menuFont.drawWrapped(screenGraphics, getText(239), linePtr, 200, 112, 0,
                                linePtr[0], Graphics.HCENTER | Graphics.VCENTER);

                        // Draw continue option
                        menuFont.setPalette(0);
                        drawSoftKey(247, menuFont, true);
                    }

                    if (PointerInput.checkButtonB()) {
                        PromoScreen.open("", 0);
                        setState(14);
                        creditsSeen = true;
                    }
                }
                break;

            default:
                setState(-1);
                break;
        }

        // Runs after any state, so it overrides a setState made earlier in the same frame.
        if (pausePending) {
            pausePending = false;

            setState(9);
            updatesFrozen = true;
        }

        // updatesFrozen lasts for one call. If it was true on entry, it is cleared here unless a
        // fade is running. If it was set during this call, it stays true into the next one.
        if (previousFrozen && !fadeActive) {
            updatesFrozen = false;
        }
    }
    private static PointerInput pointerInput;
    private static int[] colorBuffer = new int[5];
    private static byte[] resourceData;
    static short[] indexTable;
    static short[] valueTable;
    private static boolean musicOn;
    private static boolean bonusMenuEnabled;
    private static int viewTop;
    private static int viewRight;
    private static int boardY;
    private static boolean makeCurrentPending;
    private static boolean canvasHidden;
    private static long frameStart;
    private static int pendingMusic;
    private static int savedMenuIndex;
    private static byte attackCount;
    private static int firstCreditLine;
    private static int creditsEndLine;
    private static int creditsScroll;
    private static int lineHeight;
    private static int creditsTop;
    private static boolean dialogOpen;
    private static boolean pauseAllowed;
    static Actor player;
    static boolean falling;
    static boolean confirming;
    private static boolean exitMenuOpen;
    private static int[] mapColumns;
    private static boolean noDialog;
    static boolean closing;
    private static int chargeTicks;
    private static byte[] mapTiles;
    private static int blockCols;
    private static int blockRows;
    private static int blockTileCount;
    static byte[] blockMap;
    static int mapCols;
    private static int mapRows;
    private static int cacheTileX;
    private static int cacheTileY;
    private static int builtCacheMode;
    private static int cellScaleX;
    private static int cellScaleY;
    private static int hudSlot;
    private static int hudLayer;
    private static boolean frameReady;
    private static long lastTickTime;
    private static Hashtable keyCodeMap;
    private static Hashtable softKeyMap;

    public static void requestRedraw() {
        makeCurrentPending = true;
    }

    public final void paint(Graphics g) {
        long now;
        // A gap of at least paintInterval between paints is handled as if the canvas had been
        // hidden and shown again. That stops sound, queues the music to resume and forces a
        // redraw.
        if ((now = System.currentTimeMillis()) - elapsedMs >= paintInterval) {
            hideNotify();
            showNotify();
        }
        elapsedMs = now;
        // needsRepaint guards against a second frame starting while one is running. Every path
        // below resets it.
        if (!needsRepaint) {
            needsRepaint = true;
            // running becomes true only when run() starts, so earlier paints draw nothing.
            if (!this.running) {
                needsRepaint = false;
            } else if (canvasHidden) {
                needsRepaint = false;
            } else {
                paintCount++;
                try {
                    screenGraphics = g;
                    // Keys as keyPressed/keyReleased counted them (held keys positive, released
                    // ones negative for one frame) reach the game through keyStates, the array
                    // that the touch controls write too.
                    for (int idx = 0; idx < 15; idx++) {
                        if (keyStates[idx] == 0) {
                            keyStates[idx] = keyCounts[idx];
                        }
                    }
                    updateState();
                    // A queued sound stays queued while pausePending is set or the state is 9 to 12.
                    if (nextSound != -1 && !pausePending && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12) {
                        playSound(nextSound);
                        nextSound = -1;
                    }
                } catch (Exception ex) {
                }
                if (pointerInput != null) {
                    PointerInput.update();
                }
                // Input is cleared after every frame, so a press acts on one frame only.
                clearInputs();
                needsRepaint = false;
            }
        }
    }

    private static void drawMapScreen() {
        if (animFrame != 1) {
            cacheMode = 22;
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            drawBand(112, 128);
            font.drawString(screenGraphics, getText(0), 200, 120, 3);
            if (stateCounter == 0) {
                // The scales are 8.8 fixed point that fit the whole map into 400 x 188 pixels
                // (102400 = 400 * 256, 48128 = 188 * 256). For 40 tiles of 16 pixels, 102400 / 640
                // = 160, which is 0.625. The scale is capped at 256 so small maps are never
                // enlarged.
                cellScaleX = 102400 / (mapCols * blockCols);
                cellScaleY = 48128 / (mapRows * blockRows);
                if (cellScaleX > 256) {
                    cellScaleX = 256;
                }
                if (cellScaleY > 256) {
                    cellScaleY = 256;
                }
                cacheTileX = -1;
                cacheTileY = -1;
            } else if (stateCounter <= mapTiles.length / blockTileCount) {
                // builds one tile of the minimap per frame, 2 bits per pixel
                int tileNumber = stateCounter - 1;
                // Tiles are laid out in rows of 256 / blockCols in the back buffer, for example 16
                // per row for 16-pixel tiles. The board loop below reads them back with the same
                // layout.
                int columns = 256 / blockCols;
                int offsetX = tileNumber % columns * (blockCols * cellScaleX >> 8);
                int offsetY = tileNumber / columns * (blockRows * cellScaleY >> 8);
                for (int x = 0; x < blockCols; x++) {
                    for (int y = 0; y < blockRows; y++) {
                        int idx = tileNumber * blockTileCount + x + y * blockCols;
                        // Four 2-bit pixels are packed per byte, highest bits first, and each
                        // picks one of four colours from tileTypeColors. For idx 5 that is byte 1
                        // shifted right by (3 - 1) << 1 = 4. The shift binds after the
                        // subtraction.
                        backBuffer.setColor(tileTypeColors[tileTypes[idx / 4] >> (3 - (idx & 3) << 1) & 3]);
                        backBuffer.fillRect(offsetX + x * cellScaleX / 256, offsetY + y * cellScaleY / 256, 1, 1);
                    }
                }
            } else {
                // After the last tile the view switches to the board, with every low redraw bit
                // set.
                builtCacheMode = cacheMode;
                animFrame = 1;
                redrawFlags = 255;
            }
            stateCounter++;
            return;
        }
        if (redrawFlags != 0) {
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.setColor(2513926);
            fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            // boardLeft holds the left margin that centres the scaled board. A board 320 pixels
            // wide gives (400 - 320) / 2 = 40.
            boardLeft = (400 - (mapCols * blockCols * cellScaleX >> 8)) / 2;
            boardY = 22;
            screenGraphics.setColor(2513926);
            fillRectMirrored(screenGraphics, boardLeft, boardY, 400 - 2 * boardLeft, 240);
            int columns = 256 / blockCols;
            int tileW = cellScaleX * blockCols >> 8;
            int tileH = cellScaleY * blockRows >> 8;
            hudSlot = 0;
            hudLayer = 0;
            if (levelIndex == 1) {
                hudSlot = 2;
                hudLayer = 0;
            }
            for (int col = 0; col < mapCols; col++) {
                for (int row = 0; row < mapRows; row++) {
                    // Only the low 5 bits select a tile, so indices run 0 to 31 and the upper bits
                    // are ignored here.
                    int tileIndex = blockMap[col + row * mapCols] & 0x1f;
                    int destX = boardLeft + col * tileW + hudSlot;
                    int destY = boardY + row * tileH;
                    // tiles are drawn rotated by 90 degrees
                    screenGraphics.drawRegion(backBufferImage, tileIndex % columns * tileW, tileIndex / columns * tileH, tileW, tileH, 5, 214 - destY, destX, 20);
                }
            }
            drawPlayerOverlays();
            drawOverlay();
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            font.setPalette(2);
            screenGraphics.setColor(41215);
            // viewRight - (-10) is viewRight + 10. Each legend swatch is 8 x 8, with its outline
            // starting one pixel up and to the left. Its label is bottom-anchored at y + 8 so it
            // lines up with the swatch.
            fillRectMirrored(screenGraphics, 100, viewRight - (-10), 8, 8);
            screenGraphics.setColor(0);
            drawRectMirrored(screenGraphics, 99, (viewRight - 1) - (-10), 8 + 1, 8 + 1);
            font.drawString(screenGraphics, getText(235), 100 + 11, (viewRight + 8) - (-10), 4 | 32);
            screenGraphics.setColor(16776960);
            fillRectMirrored(screenGraphics, 100, viewTop - (-10), 8, 8);
            screenGraphics.setColor(0);
            drawRectMirrored(screenGraphics, 99, (viewTop - 1) - (-10), 8 + 1, 8 + 1);
            font.drawString(screenGraphics, getText(237), 100 + 11, (viewTop + 8) - (-10), 4 | 32);
            font.drawString(screenGraphics, getText(234), 190 + 11, (viewRight + 8) - (-10), 4 | 32);
            screenGraphics.setColor(16711935);
            fillRectMirrored(screenGraphics, 190, viewTop - (-10), 8, 8);
            screenGraphics.setColor(0);
            drawRectMirrored(screenGraphics, 189, (viewTop - 1) - (-10), 8 + 1, 8 + 1);
            font.drawString(screenGraphics, getText(238), 190 + 11, (viewTop + 8) - (-10), 4 | 32);
            // Only bits 8 to 15 are cleared, so any bit left in the low byte keeps this full
            // repaint running on later frames.
            redrawFlags &= ~0xff00;
        }
        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        // Player coordinates are 8.8 fixed point, so tileX counts spans of 256 tiles (4096 px)
        // and fracX is the pixel offset inside the span; both terms below are tiles times
        // cellScaleX >> 8. For x = 0x25000 the pixel is 592, tileX is 0 and fracX is 592, tile 37.
        int tileX = (player.x >> 8 >> 8) / 16;
        int fracX = (player.x >> 8) - (tileX << 4 << 8);
        int tileY = (player.y >> 8 >> 8) / 16;
        int fracY = (player.y >> 8) - (tileY << 4 << 8);
        // The -2 centres the 5-pixel marker on the position.
        int cursorX = boardLeft + tileX * cellScaleX + (fracX * cellScaleX / 16 >> 8) - 2;
        int cursorY = boardY + tileY * cellScaleY + (fracY * cellScaleY / 16 >> 8) - 2;
        // Only the left, right and bottom edges are clamped; the top is not.
        if (cursorX < boardLeft + hudSlot) {
            cursorX = boardLeft + hudSlot;
        }
        if (cursorX + 5 > mapCols * (cellScaleX * blockCols >> 8) + (boardLeft + hudSlot)) {
            cursorX = mapCols * (cellScaleX * blockCols >> 8) + (boardLeft + hudSlot) - 5;
        }
        if (cursorY + 5 > mapRows * (cellScaleY * blockRows >> 8) + boardY) {
            cursorY = mapRows * (cellScaleY * blockRows >> 8) + boardY - 5;
        }
        // pulsing red player marker
        screenGraphics.setColor(Math.abs(((int) paintCount * 6 & 0xff) - 127) + 126, 0, 0);
        fillRectMirrored(screenGraphics, cursorX, cursorY, 5, 5);
        fillRectMirrored(screenGraphics, 190, viewRight - (-10), 8, 8);
        screenGraphics.setColor(0);
        drawRectMirrored(screenGraphics, 189, (viewRight - 1) - (-10), 8 + 1, 8 + 1);
        drawGradientRect(screenGraphics, 0, 4, 400, 16, 7787032, 1076545, true);
        font.setPalette(2);
        font.drawString(screenGraphics, new StringBuffer().append(getText(19)).append("-").append(getText(levelIndex == 0 ? 231 : 232)).toString(), 200, 12, 3);
        // Button A leaves the map for state 9 and restores the earlier selection from savedPauseCursor.
        if (PointerInput.checkButtonA()) {
            cacheMode = 1;
            cacheTileX = -1;
            cacheTileY = -1;
            buildTileCache();
            redrawFlags = 49;
            updatesFrozen = true;
            gameState = 9;
            stateCounter = savedPauseCursor;
            animFrame = 1;
            return;
        }
        drawHud(38, -1, -1);
    }

    private static void drawHud(int softKeyId, int titleId, int hintId) {
        int cornerBtn;
        if (hintId == -1 && gameState != 10 && gameState != 11 && gameState != 9 && pauseAllowed && !closing && cutsceneTimer == 0 && !falling && !confirming) {
            cornerBtn = 8;
            // softKeyState 1 selects the pressed corner icon, 41 instead of 8.
            if (PointerInput.pauseOn == 1) {
                cornerBtn = 41;
            }
            activeScreen.drawFrame(screenGraphics, cornerBtn, 380, 22 - 2, 0, 0, 0);
            activeScreen.setPalette(0);
        }
        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        font.setPalette(0);
        font.setLineSpacing(1);
        // frameReady is reset on every call and set only for title 39 or index 40.
        frameReady = false;
        if (hintId == 41) {
            cornerBtn = 8;
            if (PointerInput.pauseOn == 1) {
                cornerBtn = 41;
            }
            activeScreen.drawFrame(screenGraphics, cornerBtn, 380, 22 - 2, 0, 0, 0);
            activeScreen.setPalette(0);
        } else {
            font.drawString(screenGraphics, getText(hintId), 1 + 0, 240 - 9, 32 | 4);
        }
        if (titleId == 39 || softKeyId == 40) {
            frameReady = true;
            // The title blinks on bit 3 of the frame counter: 8 frames on, 8 frames off.
            if (titleId == 39 && (paintCount & 8L) == 0L) {
                font.drawString(screenGraphics, getText(titleId), 200 - 20, (240 - 3) + 0, 32 | 1);
            }
        }
        if ((softKeyId == 40 || softKeyId == 38) && animFrame != 6) {
            drawSoftKey(softKeyId, font, false);
        }
    }

    public final void flushScreen() {
        // requestRedraw makes the canvas current once more before the next repaint.
        if (makeCurrentPending) {
            makeCurrentPending = false;
            Display.getDisplay(GloftGRIO.instance).setCurrent(this);
        }
        repaint();
    }

    public static void clearDisplay() {
        Display.getDisplay(GloftGRIO.instance).setCurrent(null);
    }

    public GameCanvas(Object app, Object appDisplay) {
        super();
        instance = this;
        display = (Display) appDisplay;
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
        running = false;
        pointerInput = PointerInput.getInstance(this);
        keyStates = new byte[15];
        keyCounts = new byte[15];
        // keyDirections must already be allocated with at least 11 entries. Entries not set below stay
        // -1.
        for (int idx = 0; idx < keyDirections.length; idx++) {
            keyDirections[idx] = -1;
        }
        keyDirections[7] = 0;
        keyDirections[5] = 8;
        keyDirections[3] = 4;
        keyDirections[9] = 12;
        keyDirections[4] = 2;
        keyDirections[2] = 6;
        keyDirections[8] = 10;
        keyDirections[10] = 14;
        setState(0);
        previousState = -1;
        menuReturnCode = -1;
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
            // A held key stays counted until keyReleased.
            if (keyCounts[idx] < 0) {
                keyCounts[idx] = 0;
            }
        }
    }

    public final void hideNotify() {
        noDialog = true;
        clearInputs();
        canvasHidden = true;
        if (isPlaying()) {
            // The music to resume is played by run() once the canvas is visible again.
            pendingMusic = pendingSound;
        }
        stopSound();
        if (gameState == 3 || (gameState != 14 && animFrame == 6)) {
            stateCounter = 0;
        } else if (raceActive && cutsceneTimer < 0) {
            stateCounter = 0;
        }
        // This picks which parts to redraw, or which freeze and pause flags to set, after a hide. Each
        // game state needs a different set.
        if (!raceActive || chargeTicks > 0 || overlayTicks <= 25 || cutsceneTimer >= 0) {
            if (raceActive && cutsceneTimer == 0 && chargeTicks > 0 && chargeTicks < 4000) {
                updatesFrozen = true;
                pausePending = true;
            } else if (gameState == 7 && !closing && !dialogOpen) {
                updatesFrozen = true;
                if (!exitMenuOpen && !falling && !confirming && cutsceneTimer == 0) {
                    pausePending = true;
                }
            } else if (gameState == 9) {
                updatesFrozen = true;
            } else if (gameState == 8) {
                redrawFlags = 983040;
            } else if (gameState == 10) {
                redrawFlags = 65280;
            } else if (gameState == 5 || gameState == 14) {
                redrawFlags = 1;
            }
        }
        if (updatesFrozen) {
            redrawFlags = 255;
        }
        needsRedraw = true;
        if (fadeActive) {
            pausePending = false;
        }
        // exitMenuOpen overrides any reset above and puts stateCounter at 1.
        if (exitMenuOpen) {
            stateCounter = 1;
        }
    }

    public final void showNotify() {
        canvasHidden = false;
        if ((5 == gameState && 1 == animFrame) || 4 == gameState) {
            playSound(0);
        }
    }

    public final void run() {
        try {
            this.setCommandListener(null);
            this.running = true;
            // The loop ends when gameState goes negative. An exception forces -1, and destroyApp
            // runs either way.
            while (gameState >= 0) {
                Thread.yield();
                if (!canvasHidden) {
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
                    if (pendingMusic != -1 && !canvasHidden && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12) {
                        playSound(pendingMusic);
                        pendingMusic = -1;
                    }
                }
            }
        } catch (Exception e) {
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
        // Outside play the screens read only PointerInput, so a key there is a tap on the control
        // it stands for: up and down the rows and arrows, fire the current row, left and right
        // the first and last of three buttons, the soft keys confirm and back, and *, 0 and # the
        // three square buttons.
        if (gameState != 7 && KEY_TAP_X[key] >= 0) {
            PointerInput.onPress(240 - KEY_TAP_Y[key], KEY_TAP_X[key]);
            PointerInput.onHold(240 - KEY_TAP_Y[key], KEY_TAP_X[key]);
        }
    }

    // Points in the 400x240 picture for the key indices of translateKey; -1 is no tap.
    private static final short[] KEY_TAP_X = { -1, 330, -1, 190, -1, 200, 200, 200, -1, 190, -1, 290, 370, 366, 34 };
    private static final short[] KEY_TAP_Y = { -1, 210, -1, 50, -1, 75, 120, 145, -1, 200, -1, 210, 210, 225, 225 };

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
        PointerInput.onPress(x, y);
        // Pointer events reach the menu only in state 14.
        if (gameState == 14) {
            PromoScreen.onPointerPressed(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        PointerInput.onHold(x, y);
        if (gameState == 14) {
            PromoScreen.onPointerReleased(x, y);
        }
    }

    public final void pointerDragged(int x, int y) {
        PointerInput.onDrag(x, y);
        if (gameState == 14) {
            PromoScreen.onPointerDragged(x, y);
        }
    }

    private static void initMenu() {
        int count = 0;
        if (continueAvailable) {
            menuItems[count++] = 2;
            menuItems[count++] = 1;
        } else {
            menuItems[count++] = 0;
            menuItems[count++] = 1;
        }
        menuItems[count++] = 3;
        if (!promoDisabled) {
            menuItems[count++] = 4;
        }
        if (bonusMenuEnabled) {
            menuItems[count++] = 5;
        }
        menuItems[count++] = 6;
        menuItems[count++] = 7;
        menuItems[count++] = 8;
        // itemCount receives the item count, which is 6 to 8 depending on the optional entries.
        itemCount = count;
        // The saved selection is restored unless the menu is entered from phase 2 or 4 with a
        // menuReturnCode other than 1, 3 or 8.
        if (previousState != 2 && previousState != 4 || menuReturnCode == 3 || menuReturnCode == 8 || menuReturnCode == 1) {
            stateCounter = savedMenuIndex;
        } else if (continueAvailable) {
            stateCounter = 0;
        } else {
            stateCounter = 0;
        }
        cursorIndex = 0;
    }

    private static void pushState(byte param) {
        // The current frame is kept in attackCount and the sub-state restarts at 0.
        attackCount = animFrame;
        pendingSubScreen = param;
        animFrame = 0;
    }

    private static void paintOverlay(int palette) {
        if (backdropSprite != null) {
            backdropSprite.setPalette(palette);
            backdropSprite.drawFrame(screenGraphics, 0, 0, 0, 0);
        }
    }

    private static void paintCurrentOverlay() {
        paintOverlay(fireHeld ? 1 : 0);
    }

    private static void updateCredits() {
        screenGraphics.setColor(0);
        fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        switch (animFrame) {
            case 0: {
                animFrame = 1;
                getText(13);
                creditsTop = 55;
                panelHeight = (VIEW_HEIGHT - creditsTop) - 35;
                lineHeight = (panelHeight / 15) + 3;
                firstCreditLine = (33 - lineHeight) + 3;
                creditsEndLine = Math.min(firstCreditLine + lineHeight, 233);
                creditsScroll = 0;
                scrollSpeed = 4;
                return;
            }
            case 1: {
                String version = GloftGRIO.instance.getAppProperty("MIDlet-Version");
                menuFont.setPalette(0);
                menuFont.drawString(screenGraphics, getText(11), 200, 10, 3);
                // creditsScroll is the pixel scroll. Every 15 pixels the window advances one line.
                if (creditsScroll > 15) {
                    creditsScroll %= 15;
                    creditsEndLine = Math.min(++firstCreditLine + lineHeight, 233);
                }
                if (musicOn) {
                    // With musicOn the credits end about half a screen before the last string at
                    // 233. Otherwise they wrap back to the top.
                    if (firstCreditLine >= 233 - (lineHeight >> 1)) {
                        animFrame = 5;
                    }
                } else if (firstCreditLine >= 233) {
                    creditsScroll = 0;
                    firstCreditLine = 33 - lineHeight + 2;
                    creditsEndLine = Math.min(firstCreditLine + lineHeight, 233);
                }
                setClipRect(screenGraphics, 0, creditsTop, VIEW_WIDTH, panelHeight);
                // extra lines taken by wrapped entries above the current one
                int extraLines = 0;
                for (int step = firstCreditLine; step < creditsEndLine; step++) {
                    if (step >= 33) {
                        String textRef = getText(step);
                        menuFont.setPalette(0);
                        if (step == 36) {
                            menuFont.drawString(screenGraphics, new StringBuffer().append(textRef).append(" ").append(version).toString(),
                                    200, creditsTop + (step - firstCreditLine) * 15 - 25 - creditsScroll, 17);
                        } else {
                            short[] lines;
                            if ((lines = menuFont.wrapText(textRef, 396, -1))[0] > 1) {
                                menuFont.drawWrapped(screenGraphics, textRef, lines, 200, creditsTop + (step - firstCreditLine + extraLines) * 15 - 30 - creditsScroll, 0, -1, 17);
                                // Wrapped entries push every later line down by their extra line
                                // count.
                                extraLines = extraLines + lines[0] - 1;
                            } else {
                                menuFont.drawString(screenGraphics, textRef, 200, creditsTop + (step - firstCreditLine + extraLines) * 15 - 30 - creditsScroll, 17);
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
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                menuFont.setPalette(0);
                if (musicOn) {
                    drawSoftKey(32, menuFont, true);
                } else {
                    drawSoftKey(30, menuFont, false);
                }
                creditsScroll += scrollSpeed;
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
                // menuReturnCode 7.
                if (musicOn) {
                    stopSound();
                    System.gc();
                    setState(16);
                    return;
                }
                menuReturnCode = 7;
                setState(5);
                break;
            default:
                break;
        }
    }
  static int currentFrame;
  private static byte[] scratchBytes;
  private static byte[] resourceIndex;
  private static byte[] resourceOffsets;
  static byte[] sharedBytes;
  private static byte[] tempBytes;
  private static int[] slotIds;
  private static ByteArrayInputStream[] packStreams;
  private static int pendingState;
  private static byte assetIndex;
  private static boolean loadingScreenDrawn;
  private static int tipIndex;
  static boolean bloodEnabled;
  static boolean copsEnabled;
  private static boolean limitedAssets;
  private static boolean optionToggle;
  static int[][] pathNodes;
  static int[][] triggerZones;
  private static short[][] objectGroup5;
  static byte[][] byteTableB;
  private static byte[] levelConfig;
  private static int[] mapLayerCounts = {1, 1};
  static int missionCounter;
  private static int packIndexOffset;
  private static int idleTicks;
  private static long levelStartTime;
  private static int loadingScreenId;
  private static int[] obstacleRects;
  static Actor playerVehicle;
  static byte resumeSlot = -1;
  static Actor focusActor;
  static Actor lockedActor;
  private static Actor pendingActor;
  private static boolean extraPackLoaded;
  private static AnimatedSprite cursorSprite;
  private static AnimatedSprite itemIcon;
  private static AnimatedSprite markerInactive;
  private static short[][] missionScripts;
  private static short[][] spawnTables;
  private static short[][] commonTable;
  static boolean restartingLevel;
  private static int tableVariant;
  private static boolean resourcesReady;
  private static int obstacleCount;
  private static int freeActorCount;
  private static int spawnCount;
  private static short[] currentSpawns;
  private static byte[] mapAttributes;
  static int blockWidth;
  static int blockHeight;
  static int blockCount;
  private static int sectorCount;
  private static int mapPixelHeight;
  private static int freeSlot;
  private static int[] nextIndex;
  private static Actor[] actors;
  private static int lastTouchX;
  private static int lastTouchY;

  // Runs one step of the level loading sequence per call and draws the loading screen.
  private static void updateLoading() {
    if (loadStep == 0) {
      if (levelIndex == 0) {
        beginLoading(0);
      } else {
        beginLoading(1);
      }
    } else if (loadStep == 1) {
      if (restartingLevel) {
        missionCounter = 0;
      }
      loadingScreenId = 233;
      if (pendingState != 2 && !restartingLevel && resumeSlot == -1) {
        // A first load with no restart or resume skips the teardown steps. The second if-chain
        // below tests loadStep again, so step 31 runs within this same call and the bar starts at
        // zero.
        loadStep = 31;
      } else {
        if (restartingLevel && resumeSlot == -1) {
          restartingLevel = false;
          for (int i = 0; i < trackedActors.length; i++) {
            trackedActors[i] = null;
          }
        }
        // Records which sprites exist before teardown, so a resume only clears those in steps 3 to
        // 29.
        for (int i = 0; i < flagArray.length; i++) {
          flagArray[i] = sprites[i] != null;
        }
        resetState();
        // A restart or resume walks every teardown step from 1. Step 1's releases also run in this
        // call, because the second chain sees loadStep 1.
        loadStep = 1;
      }
      openPack("/p");
      byte[] data = readEntry(1);
      sprites[26] = new Sprite();
      sprites[26].load(data, 0);
      closePack();
    }
    int progress;
    if (pendingState == 2) {
      // Each branch maps its own range of steps onto 0..370; for example, step 18 here gives 18 *
      // 370 / 30 = 222.
      progress = loadStep * 370 / 30;
    } else if (!restartingLevel && resumeSlot == -1) {
      // A first load runs steps 31 to 96, so step 96 gives (96 - 31) * 370 / 65 = 370.
      progress = (loadStep - 31) * 370 / 65;
    } else {
      progress = loadStep * 370 / 96;
    }
    // Title and tip are drawn once per load; later calls only redraw the bar.
    if (!loadingScreenDrawn) {
      needsRepaint = false;
      setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
      screenGraphics.setColor(0);
      fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
      font.setPalette(2);
      font.drawString(screenGraphics, getText(10), 200, 60, 33);
      font.setPalette(0);
      font.setLineSpacing(3);
      tipIndex = 11;
      short[] lines = font.wrapText(getText(tipIndex), 380, -1);
      font.drawWrapped(screenGraphics, getText(tipIndex), lines, 200, 70, 0, -1, 17);
      tipIndex = 11 + randomRange(0, 2);
      loadingScreenDrawn = true;
    }
    drawLoadingBar(progress);
    if (loadStep == 1) {
      releaseLevelState();
      releaseLevelExtras();
      player = null;
      playerVehicle = null;
      focusActor = null;
      lockedActor = null;
      pendingActor = null;
      activeObject = null;
    } else if (loadStep == 2) {
      releaseMissionData();
      for (int i = 0; i < 36; i++) {
        actorPool[i] = null;
      }
      for (int i = 0; i < 5; i++) {
        specialActors[i] = null;
      }
      obstacleCount = 0;
      obstacleRects = null;
      counters = null;
      currentSpawns = null;
      blockMap = null;
      clearTileImageData();
      clearTileImageSet();
      Actor.releaseAll();
      releaseLevelCache();
    } else if (loadStep >= 3 && loadStep < 30) {
      assetIndex = (byte) (loadStep - 3);
      // Sprite 26 is loaded in step 1 and stays in use while loading; step 96 releases it.
      if ((resumeSlot == -1 || flagArray[assetIndex]) && assetIndex != 26) {
        sprites[assetIndex] = null;
      }
    } else if (loadStep == 30) {
      cursorSprite = null;
      itemIcon = null;
      markerInactive = null;
      menuFont = null;
      Actor.markerImage = null;
      raceRoutes = null;
      byteTableB = null;
      pathNodes = null;
      triggerZones = null;
      entryPoints = null;
      animFramesB = null;
      collisionMap = null;
      objectGroup5 = null;
      carSpawns = null;
      npcSpawns = null;
      npcLayer = null;
      effectLayer = null;
      pickupSpawns = null;
      missionScripts = null;
      spawnTables = null;
      cameraScripts = null;
      commonTable = null;
      Actor.scriptTable = null;
      Actor.waypointTable = null;
      System.gc();
      levelConfig = null;
      resetState();
      // Slots 1 to 11 are the same ones step 91 prepares again.
      for (int slot = 1; slot < 12; slot++) {
        unloadSound(slot);
      }
      // release frames still queued in the sprite caches
      for (int cache = 0; cache < 3; cache++) {
        // A pending frame keeps an index in the bits above 10 and a frame number in the low 10
        // bits, e.g. 0x0805 gives 2 and 5.
        for (int k = 0; k < Sprite.queuedImages[cache].length; k++) {
          Sprite owner = Sprite.queuedOwners[cache][k];
          short frame = Sprite.queuedImages[cache][k];
          if (owner != null && frame != -1) {
            owner.releaseImage(frame >> 10, frame & 0x3ff);
            Sprite.queuedImages[cache][k] = -1;
            Sprite.queuedOwners[cache][k] = null;
          }
        }
        Sprite.nextSlots[cache] = 0;
      }
      resourcesReady = false;
      // Switching to state 2 ends after teardown. loadStep is reset to 0 and the early return
      // skips the increment at the end, so the next load starts from the beginning.
      if (pendingState == 2) {
        System.gc();
        loadStep = 0;
        // State 2 counts its loading steps in stateCounter from 0, where it loads the font again.
        stateCounter = 0;
        resumeSlot = -1;
        setState(pendingState);
        pendingState = -1;
        return;
      }
    } else if (loadStep == 31) {
      resetGameData(true);
      lastTouchX = -1;
      lastTouchY = -1;
      if (counters == null) {
        counters = new int[3];
      }
      for (int i = 0; i < 3; i++) {
        counters[i] = 0;
      }
      if (nextIndex == null) {
        nextIndex = new int[255];
        actors = new Actor[255];
      }
      freeSlot = 1;
      for (int i = 1; i < 254; i++) {
        nextIndex[i] = i + 1;
      }
      // Free list over indices 1 to 254, each cell holding the next free index. 0 ends the list
      // and is not part of it.
      nextIndex[254] = 0;
      for (int i = 0; i < movers.length; i += 6) {
        movers[i] = -1;
        movers[i + 1] = -1;
        movers[i + 2] = 0;
        movers[i + 3] = 0;
        movers[i + 4] = -1;
        movers[i + 5] = 0;
        shotSources[i / 6] = null;
      }
      for (int i = 0; i < effectList.length; i += 4) {
        effectList[i] = -1;
      }
      String bloodProperty;
      // Exactly "1" turns blood off; a missing property or any other value leaves it on.
      if ((bloodProperty = GloftGRIO.instance.getAppProperty("Blood-Censor")) != null
          && bloodProperty.compareTo("1") == 0) {
        bloodEnabled = false;
      } else {
        bloodEnabled = true;
      }
      String copProperty;
      // Exactly "1" turns cops off; a missing property or any other value leaves them on.
      if ((copProperty = GloftGRIO.instance.getAppProperty("Cop-Censor")) != null
          && copProperty.compareTo("1") == 0) {
        copsEnabled = false;
      } else {
        copsEnabled = true;
      }
    } else if (loadStep == 32) {
      openPack("/e");
      seekEntry(10);
      int size;
      // Entry 10 starts with its length as an unsigned 16-bit value, so it can hold up to 65535
      // bytes.
      byte[] data = new byte[size = readShort() & 0xffff];
      readFully(data, 0, size);
      levelConfig = data;
      closePack();
    } else if (loadStep == 33) {
      if (levelIndex == 0) {
        openPack("/r");
      } else {
        openPack("/g");
      }
      // levelConfig holds 11 bytes per level. Offset 0 is the map entry, 1 the layout entry, 2 the
      // tileset entry, 3 the object entry and 4 the table variant.
      byte tilesetEntry = levelConfig[levelIndex * 11 + 2];
      if (tilesetSprite == null) {
        try {
          byte[] data = readEntry(tilesetEntry);
          (tilesetSprite = new Sprite()).load(data, 0);
          tilesetSprite.buildImages(0, 0, -1, -1);
          tilesetSprite.releaseData();
          // Tile flags sit in the pack entry right after the tileset image.
          tileTypes = readEntry(tilesetEntry + 1);
        } catch (Exception ex) {
          clearTileImageSet();
        }
      }
      closePack();
    } else if (loadStep == 34) {
      if (levelIndex == 0) {
        openPack("/s");
      } else {
        openPack("/h");
      }
      // The pack opened here stays open: step 35 reads the layout entry from the same stream and
      // closes it.
      byte mapEntry = levelConfig[levelIndex * 11];
      if (blockMap == null) {
        try {
          seekEntry(mapEntry);
          // Map header: columns, rows, one unused byte and the sector count, followed by one byte
          // per block.
          mapCols = readByte() & 0xff;
          mapRows = readByte() & 0xff;
          // header byte that is not used
          readByte();
          blockCount = mapCols * mapRows;
          sectorCount = readByte() & 0xff;
          byte[] data = new byte[blockCount];
          blockMap = data;
          readFully(data, 0, blockCount);
        } catch (Exception ex) {
          blockMap = null;
        }
      }
    } else if (loadStep == 35) {
      byte layoutEntry = levelConfig[levelIndex * 11 + 1];
      if (mapTiles == null) {
        try {
          seekEntry(layoutEntry);
          int layers = mapLayerCounts[levelIndex];
          blockCols = readByte() & 0xff;
          blockRows = readByte() & 0xff;
          // Blocks are measured in 16-pixel tiles, so 8 columns give 128 pixels.
          blockWidth = blockCols << 4;
          blockHeight = blockRows << 4;
          blockTileCount = blockCols * blockRows;
          mapTiles = new byte[layers * blockTileCount];
          // four tiles share one attribute byte
          int attributeSize = (blockTileCount + 3) / 4;
          mapAttributes = new byte[layers * attributeSize];
          packStream.skip(2L);
          readFully(mapTiles, 0, layers * blockTileCount);
          readFully(mapAttributes, 0, layers * attributeSize);
        } catch (Exception ex) {
          clearTileImageData();
        }
        mapWidth = blockWidth * mapCols;
        mapPixelHeight = blockHeight * mapRows;
      }
      closePack();
    } else if (loadStep == 36) {
      packIndexOffset = 0;
      missionCounter = 0;
      spawnCount = menuData[0].length / 3;
      currentSpawns = menuData[0];
      // skipped counts the separators seen so far. It is both the pack number for resourcePaths and
      // the gap between an entry index and its sprite slot.
      int skipped = 0;
      if (restartingLevel) {
        assets: for (int entry = 0; entry < spriteEntries.length; entry++) {
          if (spriteEntries[entry] == -1) {
            skipped++;
          } else {
            int slot = entry - skipped;
            // On restart, a "/k" sprite is loaded only when it is not present and its slot is the
            // first value of some three-short spawn entry.
            if (resourcePaths[skipped] == "/k") {
              flagArray[slot] = false;
              int k = 0;
              while (true) {
                if (k >= spawnCount * 3) {
                  continue assets;
                }
                if (currentSpawns[k] == slot) {
                  flagArray[slot] = sprites[slot] == null;
                  continue assets;
                }
                k += 3;
              }
            }
            flagArray[slot] = pageUnlock[levelIndex][slot] == 1 && sprites[slot] == null;
          }
        }
      } else {
        for (int entry = 0; entry < spriteEntries.length; entry++) {
          if (spriteEntries[entry] == -1) {
            skipped++;
          } else {
            int slot = entry - skipped;
            // In limited mode, until the extra pack is loaded, a "/k" sprite loads only for pack
            // entries 0 and 1, and "/i" entry 1 never loads.
            if (limitedAssets && resourcePaths[skipped] == "/k" && !extraPackLoaded) {
              flagArray[slot] = false;
              if (spriteEntries[entry] == 0 || spriteEntries[entry] == 1) {
                flagArray[slot] = sprites[slot] == null;
              }
            } else {
              flagArray[slot] = frameData[levelIndex][slot] == 1 && sprites[slot] == null;
            }
            if (limitedAssets && resourcePaths[skipped] == "/i" && !extraPackLoaded && spriteEntries[entry] == 1) {
              flagArray[slot] = false;
            }
          }
        }
      }
    } else if (loadStep >= 37 && loadStep < 64) {
      // This indexes spriteEntries, where a -1 separates the entries of consecutive packs;
      // subtracting packIndexOffset gives the sprite slot. If the first pack has 5 entries, step
      // 42 lands on the separator at index 5, moves to index 6 in the second pack and fills sprite
      // 5.
      assetIndex = (byte) (loadStep + packIndexOffset - 37);
      int switchPack = 0;
      if (assetIndex == 0) {
        switchPack = 1;
      }
      // -1 separates the entries of two packs
      if (spriteEntries[assetIndex] == -1) {
        assetIndex++;
        packIndexOffset++;
        switchPack = 1;
      }
      if (switchPack != 0) {
        closePack();
        // The last pack opened here stays open until step 91 closes it.
        openPack(resourcePaths[packIndexOffset]);
      }
      if (flagArray[assetIndex - packIndexOffset]) {
        byte[] data = readEntry(spriteEntries[assetIndex]);
        sprites[assetIndex - packIndexOffset] = new Sprite();
        sprites[assetIndex - packIndexOffset].load(data, 0);
        // Sprites flagged 0x20000000 skip palette and cache-mode setup.
        if ((sprites[assetIndex - packIndexOffset].flags & 0x20000000) == 0) {
          // Sprite 2 on level 1 uses palette 1, here and again when its cache is built in steps 64
          // to 90.
          if (assetIndex - packIndexOffset == 2 && levelIndex == 1) {
            sprites[assetIndex - packIndexOffset].setPalette(1);
          }
          if (resourcePaths[packIndexOffset] != "/i") {
            sprites[assetIndex - packIndexOffset].setCacheMode(2);
          }
        }
      }
    } else if (loadStep >= 64 && loadStep < 91) {
      assetIndex = (byte) (loadStep - 64);
      if (flagArray[assetIndex]) {
        Sprite sprite;
        if ((sprite = sprites[assetIndex]).cachedPalette >= 0 && (sprite.flags & 0x20000000) == 0
            && assetIndex != 2 && assetIndex != 3) {
          // Sprites already cached without the 0x20000000 flag are skipped, except 2 and 3, which
          // are always rebuilt. This return advances loadStep itself and skips the trailing gc.
          loadStep++;
          return;
        }
        if (assetIndex == 2 && levelIndex == 1) {
          sprite.setPalette(1);
          sprite.buildImages(1, 0, -1, -1);
        } else {
          sprite.buildImages(0, 0, -1, -1);
        }
        sprite.releaseData();
        System.gc();
      }
    } else if (loadStep == 91) {
      // draw the 16x5 marker shape, then make its white background transparent
      Graphics graphics;
      (graphics = (Actor.markerImage = Image.createImage(16, 5)).getGraphics()).setColor(16777215);
      graphics.fillRect(0, 0, 16, 5);
      graphics.setColor(7500402);
      graphics.drawLine(6, 0, 10, 0);
      graphics.drawLine(2, 1, 13, 1);
      graphics.drawLine(0, 2, 15, 2);
      graphics.drawLine(2, 3, 13, 3);
      graphics.drawLine(6, 4, 10, 4);
      int[] pixels = new int[80];
      Actor.markerImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);
      for (int i = 0; i < pixels.length; i++) {
        // White as the image holds it. (getDisplayColor would give the device's white, but
        // MicroEmulator's image Graphics does not implement it; a 24-bit image keeps white exact.)
        if ((pixels[i] & 0xffffff) == 16777215) {
          pixels[i] = 0;
        }
      }
      // With alpha processing on, a pixel value of 0 is fully transparent.
      Actor.markerImage = Image.createRGBImage(pixels, 16, 5, true);
      System.gc();
      for (int slot = 1; slot < 12; slot++) {
        loadSound(slot);
      }
      closePack();
    } else if (loadStep == 92) {
      lastTouchX = -1;
      lastTouchY = -1;
      menuFont = font;
      font.setPalette(2);
      cursorSprite = new AnimatedSprite(sprites[0], 0, 0);
      itemIcon = new AnimatedSprite(sprites[18], 0, 0);
      (markerInactive = new AnimatedSprite(sprites[1], 0, 0)).setAnimation(1);
    } else if (loadStep == 93) {
      openPack("/e");
      // A negative variant leaves the three script tables as they were.
      if ((tableVariant = levelConfig[levelIndex * 11 + 4]) >= 0) {
        missionScripts = readShortTable(3 + tableVariant);
        spawnTables = readShortTable(5 + tableVariant);
        cameraScripts = readShortTable(7 + tableVariant);
      }
      commonTable = readShortTable(9);
      raceRoutes = readByteTable(11);
      byteTableB = readByteTable(12);
      Actor.scriptTable = readShortTable(13);
      Actor.waypointTable = readShortTable(14);
      closePack();
      for (int i = 0; i < 36; i++) {
        actorPool[i] = new Actor();
      }
      for (int i = 0; i < 5; i++) {
        specialTimers[i] = 0;
      }
      freeActorCount = 36;
      System.gc();
      byte objectEntry = levelConfig[levelIndex * 11 + 3];
      short[][][] groups = new short[12][][];
      // number of shorts stored per item of each object type
      int[] groupStrides = {-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3};
      // fieldCount in the object data must not exceed 11.
      short[] values = new short[11];
      short[] target = null;
      objects: {
        byte[] data;
        int pos;
        int sector;
        try {
          if (levelIndex == 0) {
            openPack("/u");
          } else {
            openPack("/f");
          }
          data = readEntry(objectEntry);
          closePack();
          pos = 0;
          sector = 0;
        } catch (Exception ex) {
          // If the object pack cannot be read, the object groups keep their previous values, but
          // the controller setup below still runs.
          break objects;
        }
        // There is one run per sector. Each run starts with its total item count, followed by
        // records of type, item count and field count bytes. Each record is followed by its items
        // as little-endian 16-bit fields.
        while (pos < data.length) {
          byte recordCount = data[pos++];
          short count;
          for (int done = 0; done < recordCount; done += count) {
            short type = (short) (data[pos++] & 0xff);
            count = (short) (data[pos++] & 0xff);
            short fieldCount = (short) (data[pos++] & 0xff);
            if (type == 0) {
              if (pathNodes == null) {
                pathNodes = new int[blockCount][];
              }
            } else if (type == 1) {
              if (triggerZones == null) {
                triggerZones = new int[sectorCount][];
              }
              triggerZones[sector] = new int[count * 5];
            } else {
              if (groups[type] == null) {
                groups[type] = new short[sectorCount][];
              }
              groups[type][sector] = new short[count * groupStrides[type]];
              target = groups[type][sector];
            }
            for (short item = 0; item < count; item++) {
              for (short field = 0; field < fieldCount; field++) {
                values[field] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
              }
              if (type == 0) {
                for (int block = 0; block < blockCount; block++) {
                  // Path nodes are copied into every block whose low five blockMap bits name this
                  // sector, offset by that block's origin.
                  if ((blockMap[block] & 0x1f) == sector) {
                    if (pathNodes[block] == null) {
                      pathNodes[block] = new int[count * 7];
                    }
                    // A node whose x is already nonzero is not overwritten.
                    if (pathNodes[block][item * 7] == 0) {
                      pathNodes[block][item * 7] = values[0] + cellXOf(block);
                      pathNodes[block][item * 7 + 1] = values[1] + cellYOf(block);
                      // Each signed value is shifted by 128 into one unsigned byte, e.g. -3
                      // becomes 125; four such bytes pack into one int.
                      pathNodes[block][item * 7 + 3] = (values[3] + 128 & 0xff) << 24
                          | (values[2] + 128 & 0xff) << 16 | (values[5] + 128 & 0xff) << 8
                          | values[4] + 128 & 0xff;
                      pathNodes[block][item * 7 + 4] = (values[6] + 128 & 0xff) << 24
                          | (values[7] + 128 & 0xff) << 16 | (values[8] + 128 & 0xff) << 8
                          | values[9] + 128 & 0xff;
                      pathNodes[block][item * 7 + 2] = values[10] & 0xff;
                      // -1 marks both link words as unlinked until step 94.
                      pathNodes[block][item * 7 + 5] = -1;
                      pathNodes[block][item * 7 + 6] = -1;
                    }
                  }
                }
              } else if (type == 1) {
                triggerZones[sector][item * 5] = values[0] + cellXOf(values[5]);
                triggerZones[sector][item * 5 + 1] = values[1] + cellYOf(values[5]);
                triggerZones[sector][item * 5 + 2] = values[2] & 0xff | values[3] << 8 | values[4] << 16;
                triggerZones[sector][item * 5 + 3] = 0;
                triggerZones[sector][item * 5 + 4] = values[6] & 0xffff | values[7] << 16;
              } else {
                target[item * groupStrides[type]] = values[0];
                target[item * groupStrides[type] + 1] = values[1];
                switch (type) {
                  case 2:
                  case 3:
                  case 5:
                  case 9:
                  case 11:
                    for (short field = 2; field < fieldCount; field++) {
                      target[item * groupStrides[type] + field] = values[field];
                    }
                    break;
                  case 4:
                    // 400 ints hold 80 rectangles of left, top, right, bottom and values[3];
                    // further rectangles are dropped. Sizes come from frame 0 of sprite 17, which
                    // must already be loaded.
                    if (obstacleRects == null) {
                      obstacleRects = new int[400];
                    }
                    for (int block = 0; block < blockMap.length; block++) {
                      // An obstacle is added once for every block of its sector.
                      if (values[4] == (blockMap[block] & 0x1f) && (obstacleCount + 1) * 5 <= obstacleRects.length) {
                        if (values[3] == 0) {
                          obstacleRects[obstacleCount * 5] = values[0] + block % mapCols * blockWidth;
                          obstacleRects[obstacleCount * 5 + 2] = values[0] + block % mapCols * blockWidth + sprites[17].getFrameWidth(0);
                        } else {
                          obstacleRects[obstacleCount * 5] = values[0] + block % mapCols * blockWidth - sprites[17].getFrameWidth(0);
                          obstacleRects[obstacleCount * 5 + 2] = values[0] + block % mapCols * blockWidth;
                        }
                        obstacleRects[obstacleCount * 5 + 1] = values[1] + block / mapCols * blockHeight;
                        obstacleRects[obstacleCount * 5 + 3] = values[1] + block / mapCols * blockHeight + sprites[17].getFrameHeight(0);
                        obstacleRects[obstacleCount * 5 + 4] = values[3];
                        obstacleCount++;
                      }
                    }
                    break;
                  case 6:
                    target[item * 3 + 2] = (short) (values[2] & 0xff | values[3] << 8);
                    break;
                  case 7:
                    target[item * 6 + 2] = values[2];
                    target[item * 6 + 3] = -1;
                    break;
                  case 8:
                    target[item * 6 + 2] = values[2];
                    target[item * 6 + 3] = (short) (values[3] | values[4] << 8);
                    target[item * 6 + 4] = (short) (values[5] & 0xff | values[6] << 8);
                    target[item * 6 + 5] = (short) (values[7] | values[8] << 8);
                    break;
                  case 10:
                    target[(item << 2) + 2] = (short) (values[2] | values[3] << 8);
                    target[(item << 2) + 3] = values[4];
                    break;
                  default:
                    break;
                }
              }
            }
          }
          sector++;
        }
        entryPoints = groups[2];
        animFramesB = groups[3];
        collisionMap = groups[4];
        objectGroup5 = groups[5];
        carSpawns = groups[6];
        npcSpawns = groups[7];
        npcLayer = groups[8];
        effectLayer = groups[9];
        pickupSpawns = groups[10];
        System.gc();
      }
      aimSprite.init((byte) 1, -1, -1, null, -1, (byte) -1, 0);
    } else if (loadStep == 94) {
      if (pathNodes != null) {
        // slot +5 holds the links in directions 0 and 1, slot +6 those in directions 2 and 3
        for (int block = 0; block < pathNodes.length; block++) {
          if (pathNodes[block] != null) {
            for (int node = 0; node < pathNodes[block].length; node += 7) {
              short link0 = findNeighbor(block, node, 0);
              short link1 = findNeighbor(block, node, 1);
              pathNodes[block][node + 5] = (link0 & 0xffff) << 16 | link1 & 0xffff;
              short link2 = findNeighbor(block, node, 2);
              short link3 = findNeighbor(block, node, 3);
              pathNodes[block][node + 6] = (link2 & 0xffff) << 16 | link3 & 0xffff;
            }
          }
        }
        // connect open node exits to matching nodes in the neighbouring blocks
        for (int block = 0; block < pathNodes.length; block++) {
          if (pathNodes[block] != null) {
            for (int node = 0; node < pathNodes[block].length; node += 7) {
              if (pathNodes[block] != null) {
                // Block offsets for directions 0 to 3: next column, previous row, previous column,
                // next row.
                int[] steps = {1, -mapCols, -1, mapCols};
                for (int dir = 0; dir < 4; dir++) {
                  // Bit dir*2 marks an exit in that direction. A neighbour is linked only when bit
                  // 2*(opposite direction)+1 of its own flags is set.
                  if ((pathNodes[block][node + 2] & 1 << (dir << 1)) != 0) {
                    switch (dir) {
                      case 0:
                        // A link already set by findLink or by an earlier reciprocal write skips
                        // the search.
                        if (pathNodes[block][node + 5] >> 16 >= 0) {
                          continue;
                        }
                        break;
                      case 1:
                        if ((short) pathNodes[block][node + 5] >= 0) {
                          continue;
                        }
                        break;
                      case 2:
                        if (pathNodes[block][node + 6] >> 16 >= 0) {
                          continue;
                        }
                        break;
                      case 3:
                        if ((short) pathNodes[block][node + 6] < 0) {
                          break;
                        }
                        continue;
                      default:
                        break;
                    }
                    int neighbor;
                    if ((neighbor = block + steps[dir]) >= 0 && neighbor < blockCount && pathNodes[neighbor] != null) {
                      // Leaving east from the last column or west from the first would wrap into
                      // another row, so that exit is closed.
                      if (dir == 0 && block % mapCols == mapCols - 1 || dir == 2 && block % mapCols == 0) {
                        pathNodes[block][node + 2] &= ~(3 << (dir << 1));
                      } else {
                        int nodeX = pathNodes[block][node];
                        int nodeY = pathNodes[block][node + 1];
                        // A link stores the node index in the low byte and the block index in the
                        // high byte.
                        short selfRef = (short) (node / 7 & 0xff | (block & 0xff) << 8);
                        int found = 0;
                        // Takes the first node in array order that lies on the same row or column
                        // ahead of this one, not necessarily the nearest.
                        for (int other = 0; found == 0 && other < pathNodes[neighbor].length; other += 7) {
                          switch (dir) {
                            case 0:
                              if (pathNodes[neighbor][other + 1] == nodeY && pathNodes[neighbor][other] >= nodeX) {
                                break;
                              }
                              continue;
                            case 1:
                              if (pathNodes[neighbor][other] == nodeX && pathNodes[neighbor][other + 1] <= nodeY) {
                                break;
                              }
                              continue;
                            case 2:
                              if (pathNodes[neighbor][other + 1] == nodeY && pathNodes[neighbor][other] <= nodeX) {
                                break;
                              }
                              continue;
                            case 3:
                              if (pathNodes[neighbor][other] == nodeX && pathNodes[neighbor][other + 1] >= nodeY) {
                                break;
                              }
                              continue;
                            default:
                              break;
                          }
                          // dir ^ 2 is the opposite direction, e.g. 0 and 2, or 1 and 3.
                          if ((pathNodes[neighbor][other + 2] & 2 << ((dir ^ 2) << 1)) != 0) {
                            short otherRef = (short) (other / 7 & 0xff | (neighbor & 0xff) << 8);
                            switch (dir) {
                              case 0:
                                // Both ends are linked at once: the neighbour gets this node in
                                // the slot for the opposite direction.
                                pathNodes[block][node + 5] = otherRef << 16 | pathNodes[block][node + 5] & 0xffff;
                                pathNodes[neighbor][other + 6] = selfRef << 16
                                    | pathNodes[neighbor][other + 6] & 0xffff;
                                break;
                              case 1:
                                pathNodes[block][node + 5] = pathNodes[block][node + 5] & ~0xffff | otherRef;
                                pathNodes[neighbor][other + 6] = pathNodes[neighbor][other + 6] & ~0xffff | selfRef;
                                break;
                              case 2:
                                pathNodes[block][node + 6] = otherRef << 16 | pathNodes[block][node + 6] & 0xffff;
                                pathNodes[neighbor][other + 5] = selfRef << 16
                                    | pathNodes[neighbor][other + 5] & 0xffff;
                                break;
                              case 3:
                                pathNodes[block][node + 6] = pathNodes[block][node + 6] & ~0xffff | otherRef;
                                pathNodes[neighbor][other + 5] = pathNodes[neighbor][other + 5] & ~0xffff | selfRef;
                                break;
                              default:
                                break;
                            }
                            found = 1;
                          }
                        }
                        // An exit with no matching node in the neighbour block, or one pointing
                        // off the map, is closed by clearing both of its bits.
                        if (found == 0) {
                          pathNodes[block][node + 2] &= ~(3 << (dir << 1));
                        }
                      }
                    } else {
                      pathNodes[block][node + 2] &= ~(3 << (dir << 1));
                    }
                  }
                }
              }
            }
          }
        }
      }
    } else if (loadStep == 95) {
      Actor.prepareAll();
    } else if (loadStep == 96) {
      // Only a first load passes true.
      initLevel(!restartingLevel && resumeSlot == -1);
      sprites[26] = null;
      idleTicks = 0;
      runScript();
      setState(7);
      fadeLevel = 255;
      if (pendingState != 2) {
        levelStartTime = System.currentTimeMillis();
      }
      resetState();
    }
    // Every call advances one step; the early returns above manage loadStep themselves.
    loadStep++;
    System.gc();
  }
    private static byte[] clipSizes;

    static boolean bloodCensor;

    private static void drawLoadingBar(int barWidth) {
        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(0);
        fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        if (backBufferImage != null && !creditsSeen) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            screenGraphics.drawImage(backBufferImage, 0, 0, 20);
        } else if (backdropSprite != null) {
            paintOverlay(0);
        }

        drawGradientRect(screenGraphics, 15, 204, 370, 18, 0, 3026967, true);
        // Clipping to the track keeps a barWidth over 370 from drawing past the track's right end.
        setClipRect(screenGraphics, 15, 204, 370, 18);
        drawGradientRect(screenGraphics, 15, 204, barWidth, 18, 10639365, 15124744, true);
        // The full-screen clip is restored so the label below is not cut to the track.
        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        font.setPalette(0);
        font.drawString(screenGraphics, getText(0), 200, 212, 3);
    }

    // Nearest entry of `block` lying in `direction` from the entry at `node`,
    // packed as (block << 8 | entry), or -1 if that direction is closed or empty.
    private static short findNeighbor(int block, int node, int direction) {
        // Each direction owns every other bit of the entry's flag word: direction 0 tests bit 0, 1
        // bit 2, 2 bit 4, 3 bit 6.
        int mask = 1 << (direction << 1);
        if ((pathNodes[block][node + 2] & mask) == 0) {
            return -1;
        }

        // Starts above any real squared distance, so the first matching entry always wins.
        int bestDistSq = 0xFFFFFFF;
        byte bestIndex = -1;
        int baseX = pathNodes[block][node];
        int baseY = pathNodes[block][node + 1];

        // Entries are seven ints each, with x at offset 0, y at 1 and the flags at 2.
        for (int scan = 0; scan < pathNodes[block].length; scan += 7) {
            if (scan == node) {
                continue;
            }
            switch (direction) {
                case 0: { // same y, x not smaller
                    if (pathNodes[block][scan + 1] != baseY || pathNodes[block][scan] < baseX) {
                        continue;
                    }
                    break;
                }
                case 1: { // same x, y not greater
                    if (pathNodes[block][scan] != baseX || pathNodes[block][scan + 1] > baseY) {
                        continue;
                    }
                    break;
                }
                case 2: { // same y, x not greater
                    if (pathNodes[block][scan + 1] != baseY || pathNodes[block][scan] > baseX) {
                        continue;
                    }
                    break;
                }
                case 3: { // same x, y not smaller
                    if (pathNodes[block][scan] != baseX || pathNodes[block][scan + 1] < baseY) {
                        continue;
                    }
                    break;
                }
            }

            int distSq = (pathNodes[block][scan] - baseX) * (pathNodes[block][scan] - baseX)
                    + (pathNodes[block][scan + 1] - baseY) * (pathNodes[block][scan + 1] - baseY);
            // Strict less-than keeps the earlier entry when two lie at the same distance.
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestIndex = (byte) (scan / 7);
            }
        }
        if (bestIndex == -1) {
            return -1;
        }
        // For example, block 3 and entry 5 pack to 0x0305, which is 773.
        return (short) ((bestIndex & 0xFF) | ((block & 0xFF) << 8));
    }

    // Creates sprite `index` from resource `baseResId`; the last three
    // arguments are not used here.
    private static void loadSprite(int index, int baseResId, int unusedPalette, boolean glowPalette, boolean lightPalette) {
        sprites[index] = new Sprite();
        byte[] spriteData = readEntry(baseResId);
        sprites[index].load(spriteData, 0);

        // Tests bit 29 of flags.
        if ((sprites[index].flags & 536870912) != 0) {
            // 1 >> slot is nonzero only for slot 0, so the body runs exactly once.
            for (int slot = 0; (1 >> slot) != 0; slot++) {
                sprites[index].buildImages(0, 0, -1, -1);
            }
        } else {
            if (index != 3 && index != 2) {
                sprites[index].setCacheMode(2);
            }
            if (index == 3 || index == 2) {
                for (int slot = 0; (1 >> slot) != 0; slot++) {
                    sprites[index].buildImages(0, 0, -1, -1);
                }
            }
        }
        System.gc();
    }

    private static final int VIEW_WIDTH = 400;
    private static final int VIEW_HEIGHT = 240;
    private static final int HUD_HEIGHT = 32;
    private static int[] intTable;
    private static String resourceName;
    private static int routeIndex;
    private static int messageCount;
    private static byte[] layerData;
    private static int overlayState;
    private static boolean soundEnabled;
    private static boolean introStarted;
    private static boolean autoSave;
    private static int menuTop;
    private static int menuCount;
    private static boolean soundLoaded;
    private static boolean imagesLoaded;
    private static boolean dataLoaded;
    private static long elapsedMs;
    private static long levelTime;
    private static long totalTime;
    private static int spawnTimer;
    private static short[][] animTable;
    static int stepCount;
    static int turnDelayTicks;
    private static int chargeTimer;
    static boolean firstCharge;
    static int worldShiftX;
    static int worldShiftY;
    private static int blackoutTimer;
    private static int fadeTimer;
    private static int messageTimer;
    public static boolean gameOver;
    private static Graphics savedScreenGraphics;
    private static int messageId;
    private static boolean introPlaying;
    public static boolean overlayActive;
    private static int codeIndex;
    private static boolean[] enabledFlags;
    private static int projX;
    private static int projY;
    private static boolean hasKey;
    private static boolean canMove;
    private static int savedLevel;
    static boolean hasShield;
    static boolean hasRing;
    static short baseWeapon;
    static Actor chargeEffect;
    static Actor companion;
    static int choice;
    private static int wantedPoints;
    static int cash;
    static boolean allowSpawn;
    static boolean boosting;
    static boolean hudEnabled;
    private static boolean altIcons;
    private static boolean aborted;
    private static int speaker;
    private static int captionOffset;
    private static boolean hurtFlash;
    private static int rewardCount;
    private static int pageCount;
    private static String[] hints = new String[5];
    private static int[] scores;
    static boolean hotspotsOpen;
    private static boolean exitPending;
    private static boolean resumeFlag;
    private static int scriptPos;
    static int tutorialStage;
    private static int boxOffsetX;
    private static int boxOffsetY;
    static boolean inScope;
    private static byte playerCheckpoint;
    private static byte leaderCheckpoint;
    private static int chargeValue;
    private static boolean canHint;
    static int scriptStep;
    static int turnCount;
    private static String dialogText;
    private static int charIndex;
    static int messageTicks;
    private static int currentRow;
    private static int blinkTick;
    private static boolean blockInput;
    private static byte pendingTarget;
    private static boolean speakerSoundPending;
    private static boolean arrowPressed;
    private static int delayTimer;
    static int scopePixelX;
    static int scopePixelY;
    private static int scopePixelWidth;
    private static int scopePixelHeight;
    private static int scopeRecoilSpeed;
    private static int scopeRecoil;
    private static int scopeX;
    private static int scopeY;
    private static int scopeWidth;
    private static int scopeHeight;
    private static int scopeStepX;
    private static int scopeStepY;
    private static byte scopeShots;
    private static byte scopeShotsPerRound;
    private static byte scopeRounds;
    private static short boostLimit;
    private static short scopeTimerFloor;
    private static Image bgImage;
    private static Actor scopeTarget;
    static final Actor[] actorLists = new Actor[4];
    private static boolean pauseHighlight;

    /**
     * Draws and updates one frame. The early returns are ordered: the timed message, the paused
     * screen, the overlay, the level-end banner, then the world, HUD, fade and prompts.
     */
    private static void renderFrame() {
        PointerInput.updateButtons();
        pauseAllowed = true;
        if (dialogOpen) {
            long elapsed = System.currentTimeMillis() - startMillis;
            // For 8000 ms after startMillis the whole frame is this message. 392 is the view width
            // less 8, and (200, 120) is the view centre.
            if (elapsed < 8000L) {
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(0x00FFFFFF);
                fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                font.setLineSpacing(1);
                font.setPalette(3);
                short[] lineLengths = font.wrapText(getText(messageId), 392, -1);
                font.drawWrapped(screenGraphics, getText(messageId), lineLengths, 200, 120, 0, -1, 3);
                return;
            } else if (startMillis > 0L) {
                dialogOpen = false;
                startMillis = 0L;
                introPlaying = false;
                // The fade op 36 started with the card has waited out the card, since this block
                // returns before updateFade; it ends now, so the first tap reaches the dialog.
                fadePhase = 3;
            }
        }
        if (paused && cutsceneTimer == 0) {
            // The first paused frame only arms the timer and still draws the rest of the frame.
            // From then on, each frame shows the paused screen for 6000 ms and then returns
            // without drawing anything else.
            if (fadeTimer == 0) {
                fadeTimer--;
                startMillis = System.currentTimeMillis();
            } else if (fadeTimer == -1) {
                // The start time was taken from the wall clock but is compared with elapsedMs;
                // clamping keeps the elapsed time from going negative.
                if (elapsedMs < startMillis) {
                    startMillis = elapsedMs;
                }
                long elapsed = elapsedMs - startMillis;
                if (elapsed < 6000L) {
                    setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    screenGraphics.setColor(0);
                    fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    sprites[18].drawFrame(screenGraphics, 5, 180, 20, 0, 0, 0);
                    sprites[18].drawFrame(screenGraphics, 5, 200, 20, 0, 0, 0);
                    sprites[18].drawFrame(screenGraphics, 5, 220, 20, 0, 0, 0);
                    String msg = getText(239);
                    short[] lines = font.wrapText(msg, 392, -1);
                    font.setLineSpacing(4);
                    font.drawWrapped(screenGraphics, msg, lines, 200, 120, 0, -1, 3);
                    return;
                } else if (startMillis > 0L) {
                    paused = true;
                    // The finished game leads through the teardown to the credits (gameFinished), which
                    // then end in state 16 (musicOn).
                    gameFinished = true;
                    musicOn = true;
                    setState(6);
                    pendingState = 2;
                    startMillis = 0L;
                }
                return;
            }
        }
        // Step counters and cheat keys advance only while updatesFrozen is clear.
        if (!updatesFrozen) {
            overlayTicks++;
            turnDelayTicks++;
            stepCount++;

            // Once the full cheat sequence has been entered, the next key picks a cheat.
            for (int code = 0; code < 15; code++) {
                if (keyStates[code] < 0) {
                    if (codeIndex >= cheatSequence.length) {
                        for (int kind = 0; kind < 10; kind++) {
                            if (code == cheatKeys[kind]) {
                                switch (kind) {
                                    case 1:
                                        // Needs an active level and unblocked input.
                                        if (activeMission >= 0 && !blockInput) {
                                            hasKey = !hasKey;
                                            savedLevel = activeMission;
                                            canMove = currentRow == 0;
                                        }
                                        break;
                                    case 2:
                                        enabledFlags[kind] = !enabledFlags[kind];
                                        if (kind == 2) {
                                            wantedPoints = 0;
                                            wantedLevel = 0;
                                        }
                                        break;
                                    case 3:
                                        baseWeapon = 0;
                                        player.stats[0] = baseWeapon;
                                        break;
                                    case 6:
                                        if (boxOffsetX > 0 && boxOffsetY > 0) {
                                            player.x = boxOffsetX;
                                            player.y = boxOffsetY;
                                            // 51200 and 30720 are 200 and 120 pixels in 1/256
                                            // units, so the camera puts the player at the centre
                                            // of the 400x240 view.
                                            setCamera(player.x - 51200, player.y - 30720);
                                        }
                                        if (activeMission < 0 && projX > 0 && projY > 0) {
                                            player.x = projX;
                                            player.y = projY;
                                            setCamera(player.x - 51200, player.y - 30720);
                                        }
                                        break;
                                    case 7:
                                        // Ignored outside a level, as is the next case.
                                        if (activeMission < 0) {
                                            break;
                                        }
                                        gameOver = false;
                                        messageTicks = 0;
                                        charIndex = 0;
                                        runScript();
                                        break;
                                    case 8:
                                        if (activeMission < 0) {
                                            break;
                                        }
                                        gameOver = false;
                                        messageTicks = 0;
                                        charIndex = 0;
                                        failMissionStep();
                                        break;
                                    default:
                                        break;
                                }
                                codeIndex = 0;
                                break;
                            }
                            // Runs for each cheatKeys entry checked before a match. A pressed key
                            // with no cheatKeys entry leaves codeIndex at full length, so the
                            // sequence stays armed.
                            redrawFlags = 0xFF;
                        }
                    } else if (code == cheatSequence[codeIndex]) {
                        codeIndex++;
                    } else {
                        codeIndex = 0;
                    }
                }
            }
        }

        boolean busy;
        overlay: {
            if (!fadeActive) {
                if (raceActive && cutsceneTimer == 0 && chargeTicks > 0) {
                    // Counts down 100 per frame. Below 4000 it draws frame chargeTicks / 1000,
                    // e.g. 3999 gives frame 3, so each frame of the countdown shows for 10 ticks.
                    if (chargeTicks < 4000) {
                        sprites[24].drawFrame(screenGraphics, chargeTicks / 1000, 200, 120, 0, 0, 0);
                        chargeTicks -= 100;
                        if (PointerInput.pauseTapped) {
                            setState(9);
                        }
                        busy = true;
                        break overlay;
                    }
                    chargeTicks -= 100;
                }
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                // Compares references, not contents: the text counts as cleared only when it holds
                // the "" literal, which every reset in this method assigns, so clear it the same
                // way elsewhere.
                if (dialogText != "" && cutsceneTimer == 0) {
                    fillRectMirrored(screenGraphics, 0, 208, VIEW_WIDTH, HUD_HEIGHT);
                    if (inScope) {
                        captionOffset = 0;
                        if (textScroll < 20) {
                            // Slides the caption in over 20 ticks: the offset runs from 60 down to
                            // 3. After tick 100 it slides out by 3 per tick, unless
                            // updateMenuReturn refuses, which holds the caption at tick 20.
                            captionOffset = 60 - textScroll * 3;
                        } else if (textScroll > 100) {
                            if (updateMenuReturn(false, true)) {
                                captionOffset = (textScroll - 100) * 3;
                            } else {
                                textScroll = 20;
                            }
                        }
                        // At tick 121 the caption has gone fully down (offset 60 at tick 120) and
                        // is cleared.
                        if (textScroll > 120) {
                            dialogText = "";
                            charIndex = 0;
                            textScroll = 0;
                        }
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        short[] lines = font.wrapText(dialogText, 392, -1);
                        font.drawWrapped(screenGraphics, dialogText, lines, 2, 235 + captionOffset, 0, -1, 36);
                        if (textScroll == 0) {
                            resetPrompt();
                        }
                        textScroll++;
                        busy = false;
                        break overlay;
                    }
                    // Input waits until overlayTicks passes 1.
                    if (overlayTicks > 1) {
                        if (PointerInput.pauseTapped) {
                            setState(9);
                            updatesFrozen = true;
                            busy = true;
                            break overlay;
                        }
                        if (PointerInput.checkButtonA()) {
                            overlayTicks = 8;
                            rewardCount = 0;
                            // Spins until updateMenuReturn reports done, so with these arguments
                            // that call must reach true or the frame never finishes.
                            while (!updateMenuReturn(true, false)) {
                            }
                            busy = true;
                            break overlay;
                        }
                        if (PointerInput.held) {
                            updatesFrozen = true;
                            keyStates[6] = 0;
                            if (rewardCount < pageCount - 1) {
                                rewardCount++;
                            } else {
                                rewardCount = 0;
                                if (updateMenuReturn(false, false)) {
                                    busy = true;
                                    break overlay;
                                }
                            }
                        }
                        if (gameState != 9) {
                            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                            screenGraphics.setColor(0);
                            // HUD values blink, drawing only on even steps.
                            boolean showValues = paintCount % 2L == 0L;
                            if (showValues) {
                                drawProgressMarkers(55, 7, wantedLevel, true);
                                font.setPalette(0);
                                font.drawString(screenGraphics, formatPlaceholder(cash), 190, 5, 20);
                            }
                            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        }
                        if ((overlayTicks == 8 || overlayTicks == 2) && (speaker == 3 || speaker == 4) && speakerSoundPending) {
                            playSound(8);
                            speakerSoundPending = false;
                            delayTimer = 10;
                        } else if (speaker >= 0 && gameState != 9) {
                            if (soundMode == 0) {
                                playSound(5);
                                arrowPressed = false;
                            } else if (soundMode == 1 && arrowPressed) {
                                playSound(6);
                                arrowPressed = false;
                            }
                        }
                        // A delay of 10 holds this reduced box for 11 frames, because the count
                        // runs down to -1.
                        if (delayTimer >= 0) {
                            delayTimer--;
                            drawHud(33, 32, -1);
                            busy = true;
                            break overlay;
                        }
                        int savedSpacing = font.getLineSpacing();
                        font.setLineSpacing(4);
                        short[] lines = font.wrapText(dialogText, 392, -1);
                        // Three lines per page, rounded up: 7 lines give (7 + 2) / 3 = 3 pages.
                        pageCount = (lines[0] + 3 - 1) / 3;
                        int firstLine = rewardCount * 3;
                        int skipPixels = 0;
                        int remaining = lines[0] - firstLine;
                        // On a short last page the box shrinks by the missing lines. Example: 7
                        // lines on page 2 give firstLine 6 and 1 remaining line, so it shrinks by 2
                        // line heights.
                        if (remaining < 3) {
                            skipPixels = (firstLine + 3 - lines[0])
                                    * (font.getLineHeight() + font.getLineSpacing());
                        }
                        // The box ends just above the 32-pixel bottom strip at y 208; the full
                        // 67-pixel box starts at y 141.
                        int boxTop = 208 - (67 - skipPixels);
                        drawGradientRect(screenGraphics, 0, boxTop - 1, VIEW_WIDTH, 67 - skipPixels, 7787032,
                                1076545, true);
                        screenGraphics.setColor(5244753);
                        drawLineMirrored(screenGraphics, 0, boxTop - 1, VIEW_WIDTH, boxTop - 1);
                        drawLineMirrored(screenGraphics, 0, boxTop + 64 + 2 - skipPixels, VIEW_WIDTH,
                                boxTop + 64 + 2 - skipPixels);
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        int portraitWidth;
                        if (speaker == 4) {
                            portraitWidth = sprites[4].getFrameWidth(1);
                        } else {
                            portraitWidth = sprites[4 + speaker].getFrameWidth(0);
                        }
                        // Speakers 0 and 4 sit at the left edge and the others sit at the right
                        // edge.
                        if (speaker >= 0) {
                            if (speaker == 4) {
                                sprites[4].drawFrame(screenGraphics, 1, 0, boxTop, 0, 0, 0);
                            } else if (speaker == 0) {
                                sprites[4 + speaker].drawFrame(screenGraphics, 0, 0, boxTop, 0, 0, 0);
                            } else {
                                sprites[4 + speaker].drawFrame(screenGraphics, 0, VIEW_WIDTH - portraitWidth, boxTop,
                                        0, 0, 0);
                            }
                        }
                        font.setPalette(0);
                        font.drawWrapped(screenGraphics, dialogText, lines, 2,
                                boxTop + (67 - skipPixels >> 1), firstLine, 3, 6);
                        font.setLineSpacing(savedSpacing);
                        // textScroll here selects the speaker label string from 240 onward; a
                        // negative value hides the label.
                        if (textScroll >= 0) {
                            int labelY = boxTop - 2 - 7;
                            String label = getText(240 + textScroll);
                            // Sprite.textWidth is read right after measure(label), so the label
                            // box is sized from this label.
                            font.measure(label);
                            screenGraphics.setColor(11260425);
                            if (speaker == 0 || speaker == 4) {
                                fillRectMirrored(screenGraphics, portraitWidth, boxTop - 1 - 15,
                                        Sprite.textWidth + 4, 15);
                                screenGraphics.setColor(5244753);
                                drawRectMirrored(screenGraphics, portraitWidth, boxTop - 1 - 15,
                                        Sprite.textWidth + 3, 14);
                                font.setPalette(3);
                                font.drawString(screenGraphics, label, portraitWidth + 1, labelY, 6);
                            } else {
                                fillRectMirrored(screenGraphics, VIEW_WIDTH - portraitWidth - Sprite.textWidth - 4,
                                        boxTop - 1 - 15, Sprite.textWidth + 4, 15);
                                screenGraphics.setColor(5244753);
                                drawRectMirrored(screenGraphics, VIEW_WIDTH - portraitWidth - Sprite.textWidth - 4,
                                        boxTop - 1 - 15, Sprite.textWidth + 3, 14);
                                font.setPalette(3);
                                font.drawString(screenGraphics, label, VIEW_WIDTH - portraitWidth - 3,
                                        labelY, 10);
                            }
                        }
                        drawHud(40, 39, -1);
                        busy = true;
                        break overlay;
                    }
                }
                if (cutsceneTimer != 0) {
                    if (chargeTicks != 4000) {
                        chargeTicks -= 100;
                        if (keyStates[13] < 0) {
                            // The first press on a positive timer jumps ahead to step 10. Any
                            // other press sets chargeTicks -1 and overlayTicks 26, which meets the
                            // closing test of the banner below on the next pass.
                            if (cutsceneTimer > 0 && overlayTicks < 10) {
                                overlayTicks = 10;
                            } else {
                                chargeTicks = -1;
                                overlayTicks = 26;
                            }
                            // Clears key 14 so this press is not read again below as a confirm or
                            // pause.
                            keyStates[14] = 0;
                        }
                    }
                    busy = false;
                } else if (exitMenuOpen) {
                    if (choice != -1) {
                        drawBand(70, 170);
                        font.setPalette(0);
                        String title = choice != -1 ? getText(65 + levelIndex) : getText(67);
                        short[] lines = font.wrapText(title, 392, -1);
                        font.drawWrapped(screenGraphics, title, lines, 200, 74, 0, -1, 17);

                        int[] box = new int[4];
                        menuBase = -1;
                        for (int i = 0; i < 2; i++) {
                            int stateImg = 2;
                            activeScreen.getBounds(box, 2, 200, 110 + i * 36, 0);
                            if (PointerInput.isInside(box)) {
                                stateImg = 36;
                                menuBase = i;
                            }
                            font.setPalette(menuBase == i ? 2 : 0);
                            activeScreen.drawFrame(screenGraphics, stateImg, 200, 110 + i * 36, 0, 0, 0);
                            font.drawString(screenGraphics, getText(i + 94), 200, 110 + i * 36, 3);
                        }
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        screenGraphics.setColor(0);
                        fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, 40);
                        fillRectMirrored(screenGraphics, 0, 208, VIEW_WIDTH, HUD_HEIGHT);
                        drawHud(-1, -1, -2);

                        aborted = false;
                        if (PointerInput.held && menuBase != -1) {
                            keyStates[6] = 0;
                            exitMenuOpen = false;
                            if (menuBase == 0) {
                                clearMessages();
                                if (choice != -1) {
                                    player.performAction(9, null);
                                    aborted = true;
                                    resumeFlag = true;
                                    hotspotsOpen = false;
                                    syncSaveData(true);
                                } else {
                                    raceActive = true;
                                    currentSkin = levelIndex;
                                    setState(6);
                                }
                                PointerInput.reset();
                            } else if (menuBase == 1) {
                                if (choice != -1) {
                                    player.setMode(0);
                                    player.attributes[17] = 0;
                                } else {
                                    failMissionStep();
                                    activeMission = -1;
                                    cutsceneTimer = 0;
                                    chargeTicks = 0;
                                    player.x += 12288;
                                }
                                setCamera(player.x - 51200, player.y - 30720);
                                redrawFlags |= 0xFF;
                                removeCollidingActors(player);
                                PointerInput.reset();
                            }
                        }
                    } else {
                        exitMenuOpen = false;
                    }
                    busy = overlayTicks > 1;
                } else {
                    busy = false;
                }
            } else {
                busy = false;
            }
        }
        overlayActive = busy;
        // A busy overlay owns the frame, and the world is drawn under it only while updatesFrozen is set.
        if (busy && !updatesFrozen) {
            return;
        }
        // During a level, frames whose messageTicks is not a multiple of 1500 only redraw the screen
        // layer and return. A full redraw happens on multiples of 1500 or when redrawFlags is
        // 0xFF.
        if (messageTicks > 0 && messageTicks % 1500 != 0 && activeMission >= 0 && allowSpawn && redrawFlags != 0xFF
                && gameState != 9) {
            renderScreen();
            if (PointerInput.pauseTapped) {
                setState(9);
                updatesFrozen = true;
            }
            if (fadeActive) {
                updateFade();
                updatesFrozen = true;
            }
            return;
        }
        if (cutsceneTimer != 0 && !falling && !confirming) {
            if (overlayTicks > 3 && !noDialog) {
                if (cutsceneTimer < 0 || cutsceneTimer > 0 && alertShown) {
                    // The positive-timer form of this banner also saves progress once, guarded by
                    // hurtFlash.
                    String text = "\\0" + getText(235) + " " + missionNumbers[levelIndex][currentLevelStep] + ": "
                            + getText((levelIndex == 0 ? 599 : 568) + currentLevelStep) + " \\1"
                            + getText(cutsceneTimer > 0 ? 90 : 91);
                    short[] lines = font.wrapText(text, 392, -1);
                    font.setLineSpacing(4);
                    // Band height is the wrapped lines times (font height + spacing) plus one more
                    // font height. The text appears only after step 5, once the band is already
                    // drawn.
                    int bandHeight = lines[0] * (font.getLineHeight() + font.getLineSpacing())
                            + font.getLineHeight();
                    drawBand(30, bandHeight + 30);

                    if (overlayTicks > 5) {
                        font.drawWrapped(screenGraphics, text, lines, 200, 30 + (bandHeight >> 1), 0, -1, 3);
                    }

                    font.setPalette(0);

                    if (chargeTicks == 4000) {
                        hurtFlash = false;
                    } else if (!hurtFlash) {
                        if (cutsceneTimer > 0) {
                            playSound(1);
                        } else {
                            playSound(2);
                        }
                        if (cutsceneTimer > 0 && !hotspotsOpen) {
                            pendingTarget = -1;
                            syncSaveData(true);
                            introStarted = true;
                            hurtFlash = true;
                        }
                        onCutsceneShown();
                    }

                    // Runs once the 100-per-frame countdown has reached zero and at least 26 steps
                    // have passed.
                    if (chargeTicks <= 0 && overlayTicks > 25) {
                        redrawFlags = 0xFF;
                        if (raceActive) {
                            if (cutsceneTimer <= 0) {
                                hudEnabled = false;
                                player.speed = 0;
                                drawBand(70, 170);
                                screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                                screenGraphics.setColor(0);
                                fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, 0);
                                fillRectMirrored(screenGraphics, 0, 208, VIEW_WIDTH, HUD_HEIGHT);
                                drawHud(-1, -1, 42);
                                font.drawString(screenGraphics, getText(93), 200, 74, 17);
                                // menuBase 0 shows strings 96 and 95; menuBase 1 shows 94 and 97.
                                font.drawString(screenGraphics, getText(96 - (menuBase << 1)), 200, 110, 3);
                                font.drawString(screenGraphics, getText(95 + (menuBase << 1)), 200, 138, 3);
                                // A tap on an answer picks it: the rows of findButtonIndex kind 2.
                                int row = PointerInput.findButtonIndex(2, 0, 2);
                                if (row != -1) {
                                    menuBase = row;
                                }
                                if (keyStates[9] < 0 || keyStates[3] < 0) {
                                    // XOR with 1 flips between 0 and 1; failMission starts
                                    // menuBase at 0.
                                    menuBase ^= 1;
                                } else if (row != -1 || keyStates[6] < 0 || keyStates[14] != 0) {
                                    cutsceneTimer = 0;
                                    if (menuBase == 0) {
                                        scriptPos = 0;
                                        scriptStep = 0;
                                        // Skip script entries until the restart marker.
                                        while (missionScripts[activeMission][scriptPos + 1] != 80) {
                                            scriptPos += missionScripts[activeMission][scriptPos] + 1;
                                        }
                                        clearAllSprites();
                                        playerCheckpoint = 0;
                                        leaderCheckpoint = -1;
                                        setRouteAttributes();
                                        restartScript(false);
                                        updatesFrozen = true;
                                    } else {
                                        activeMission = -1;
                                        currentSkin = -1;
                                        // The map comes back without the race.
                                        raceActive = false;
                                        setState(6);
                                    }
                                }
                            } else {
                                currentSkin = -1;
                                raceActive = false;
                                setState(6);
                                cutsceneTimer = 0;
                                activeMission = -1;
                                dialogText = "";
                                charIndex = 0;
                                cameraDriftX = 0;
                                cameraDriftY = 0;
                            }
                        } else {
                            cutsceneTimer = 0;
                            activeMission = -1;
                            dialogText = "";
                            charIndex = 0;
                            if (enabledFlags[1]) {
                                updateTimers();
                                // The load tears this map down first, so the other map's tiles,
                                // paths and art are read in place of this one's.
                                restartingLevel = true;
                                // Swaps levelIndex between 0 and 1 and gives currentSkin the new
                                // value, e.g. 0 becomes 1 and the skin becomes 1.
                                currentSkin = (byte) ((levelIndex = (byte) (levelIndex == 0 ? 1 : 0)) == 0 ? 0 : 1);
                                setState(6);
                            }
                            cameraDriftX = 0;
                            cameraDriftY = 0;
                        }
                    }

                    chargeTicks -= 100;
                    if (paused && cutsceneTimer == 0) {
                        // Starts the 10-frame scanline fade; when it reaches 0 the paused screen
                        // above takes over.
                        fadeTimer = 10;
                    }
                    return;
                }
                cutsceneTimer = 0;
            } else {
                updatesFrozen = true;
            }
        }
        clearMessages();
        // Draws black frames while blackoutTimer counts down, then forces a full redraw.
        if (!updatesFrozen && blackoutTimer >= 0) {
            blackoutTimer--;
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            redrawFlags = 0xFF;
        }
        if (!closing && activeMission >= 0 && !raceActive && (chargeValue >= 0 || cutsceneTimer == 0 && chargeTicks > 0)) {
            setClipRect(screenGraphics, 0, 12, VIEW_WIDTH, 228);
        }
        if (!inScope || dialogText == "" || cutsceneTimer != 0) {
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        } else {
            // Clips the world above the sliding caption, 4 pixels clear of its line height.
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, 235 + captionOffset - Sprite.textHeight - 4);
        }
        savedScreenGraphics = null;
        if (!hudEnabled) {
            Actor.cameraLocked = false;
        }
        if (!inScope) {
            if (!updatesFrozen && !Actor.cameraLocked) {
                updateCamera();
            }
            worldShiftX = -cameraBaseX;
            worldShiftY = -cameraBaseY;
        } else {
            redrawFlags |= 0xFF;
            drawScopeMask(true, 0);
            scopeTarget = null;
            if (!updatesFrozen) {
                scopeX += scopeStepX * 100;
                scopeY += scopeStepY * 100;
                if (scopeX < 0) {
                    scopeX = 0;
                } else if (scopeX + (scopeWidth << 1) >= 204800) {
                    scopeX = 204800 - (scopeWidth << 1) - 1;
                }
                if (scopeY < 0) {
                    scopeY = 0;
                } else if (scopeY + (scopeHeight << 1) >= 122880) {
                    scopeY = 122880 - (scopeHeight << 1) - 1;
                }
                if (scopeRecoilSpeed > 0 || scopeRecoil > 0) {
                    scopeRecoil += scopeRecoilSpeed * 100;
                    scopeRecoilSpeed -= 6;
                    // The lift rises by scopeRecoilSpeed * 100 per frame. scopeRecoilSpeed loses 6 each
                    // frame, and a further 2/5 while the lift is under 6144 (24 pixels).
                    if (scopeRecoil < 6144) {
                        scopeRecoilSpeed -= (scopeRecoilSpeed << 1) / 5;
                    }
                } else if (scopeRecoil < 0) {
                    scopeRecoil = 0;
                    scopeRecoilSpeed = 0;
                }
                int dx = sin((int) (paintCount & 0xFFFFL) * 10) / 2;
                int dy = sin(64 - (int) (paintCount & 0xFFFFL) * 15) / 2;
                if (scopeStepX != 0 || scopeStepY != 0) {
                    dx /= 2;
                    dy /= 2;
                }
                scopeX += dx;
                scopeY += dy;
                scopePixelX = scopeX >> 8;
                // Subtraction binds tighter than >>, so the lift is removed before converting to
                // pixels.
                scopePixelY = scopeY - scopeRecoil >> 8;
            }
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 12, VIEW_WIDTH, 228);
            worldShiftX = -(cameraBaseX + scopePixelX);
            worldShiftY = -(cameraBaseY + scopePixelY);
            drawMapView();
            savedScreenGraphics = screenGraphics;
            // From here the world is drawn into backBuffer; the real screen Graphics waits in
            // savedScreenGraphics until the map branch near the end of the frame puts it back and draws
            // the cached map onto it.
            screenGraphics = backBuffer;
        }
        if (!updatesFrozen) {
            updateAllActorLists();
            updateStreetActors();
            if (inScope) {
                if (boosting || player.timer < scopeTimerFloor) {
                    player.timer += 100;
                }
                int direction = -1;
                int stickForce = 0;
                // Positive keyStates values are read as held strength here, while the negative
                // values tested elsewhere are read as fresh presses. The first held key in this
                // order picks one of the even directions 0..14.
                if (keyStates[7] > 0) {
                    direction = 0;
                    stickForce = keyStates[7];
                } else if (keyStates[5] > 0) {
                    direction = 8;
                    stickForce = keyStates[5];
                } else if (keyStates[3] > 0) {
                    direction = 4;
                    stickForce = keyStates[3];
                } else if (keyStates[9] > 0) {
                    direction = 12;
                    stickForce = keyStates[9];
                } else if (keyStates[4] > 0) {
                    direction = 2;
                    stickForce = keyStates[4];
                } else if (keyStates[2] > 0) {
                    direction = 6;
                    stickForce = keyStates[2];
                } else if (keyStates[8] > 0) {
                    direction = 10;
                    stickForce = keyStates[8];
                } else if (keyStates[10] > 0) {
                    direction = 14;
                    stickForce = keyStates[10];
                }
                // Equals stats[7] * stickForce / 5, capped at stats[7]. Example: stats[7] 50 and
                // force 3 give 30; a force of 5 or more gives 50.
                int moveSpeed = 2 * player.stats[7] * stickForce * 100 / 1000;
                if (moveSpeed > player.stats[7]) {
                    moveSpeed = player.stats[7];
                }
                if (direction >= 0) {
                    player.setDirection(direction);
                    player.speed = moveSpeed;
                    // directionTable holds x,y pairs, so a direction d reads entries 2d and 2d +
                    // 1. speed / cycle is integer division and is done first.
                    player.velocityX += Actor.directionTable[player.attributes[1] << 1] * (player.speed / cycle) / 3;
                    player.velocityY += Actor.directionTable[(player.attributes[1] << 1) + 1]
                            * (player.speed / cycle) / 3;
                }

                // Damps velocity to 3/4 per frame. Integer division truncates, so a velocity of 1
                // becomes 0.
                player.velocityX *= 3;
                player.velocityY *= 3;
                player.velocityX /= 4;
                player.velocityY /= 4;

                // Converts pixel velocity to steps of 16/12: vx 768 (3 pixels) gives 48 / 12 = 4.
                scopeStepX = (player.velocityX >> 8 << 4) / 12;
                scopeStepY = (player.velocityY >> 8 << 4) / 12;

                if (boosting && player.timer > boostLimit) {
                    boosting = false;
                    // Zero scopeRounds restarts the level and a positive count uses one up; a negative
                    // count does neither.
                    if (scopeRounds == 0) {
                        failMissionStep();
                    } else if (scopeRounds > 0) {
                        scopeRounds--;
                        scopeShots = scopeShotsPerRound;
                    }
                    redrawFlags |= 4;
                }

                checkKey();
            } else if (!exitMenuOpen) {
                updateActors();
                player.computeHitBoxes();
                player.interact(actorLists[0], true, false);
            }
            // Outside state 7 the world is updated but nothing below is drawn.
            if (gameState != 7) {
                return;
            }
            drawMarkers();
        }
        if (frameReady) {
            // Ticks 1 and 3 flash the screen white. At tick 4 the flash ends and the prompt
            // resets.
            blinkTick++;
            if (blinkTick > 3) {
                frameReady = false;
                blinkTick = 0;
                resetPrompt();
            }
        }
        if (!inScope) {
            if (frameReady && blinkTick % 2 != 0) {
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(0xFFFFFF);
                fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            } else {
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                Graphics savedGraphics = screenGraphics;
                // The background repeats every 416x256 pixels; draw the four visible pieces.
                int offsetX = cameraBaseX % 416;
                int offsetY = cameraBaseY % 256;
                // cameraBaseX and cameraBaseY must be non-negative, because Java's % keeps the
                // sign. Example: scroll 500 gives offset 84, a left piece 332 wide and a right
                // piece 84 wide.
                int leftWidth = 416 - offsetX;
                int rightWidth = 416 - leftWidth;
                int topHeight = 256 - offsetY;
                int bottomHeight = 256 - topHeight;
                blitCache(0, 0, leftWidth, topHeight, 0 - offsetX, 0 - offsetY);
                blitCache(leftWidth, 0, rightWidth, topHeight, leftWidth, 0 - offsetY);
                blitCache(0, topHeight, leftWidth, bottomHeight, 0 - offsetX, topHeight);
                blitCache(leftWidth, topHeight, rightWidth, bottomHeight, leftWidth, topHeight);
                setClipRect(savedGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                drawHotspots();
                drawMapSelect();
            }
        }
        drawLayer(0);
        // nextIndex forms a ring: the low byte of each link is the next index, and the walk
        // stops only on returning to head, so a ring that never reaches head again would never
        // end.
        int head = counters[1];
        // 1: occluder drawn below the actors, 0: drawn above an actor it covers, -1: off screen.
        byte[] hidden = new byte[obstacleCount];
        for (int i = 0; i < obstacleCount; i++) {
            // obstacleRects holds five ints per occluder: left, top, right and bottom in pixels, then
            // flags whose low 4 bits shift the drawn frame sideways. It must therefore hold at
            // least obstacleCount * 5 entries.
            if (obstacleRects[i * 5] <= cameraBaseX + VIEW_WIDTH && obstacleRects[i * 5 + 2] >= cameraBaseX
                    && obstacleRects[i * 5 + 1] <= cameraBaseY + VIEW_HEIGHT && obstacleRects[i * 5 + 3] >= cameraBaseY) {
                Actor current;
                int idx = head;
                boolean overlap = false;
                do {
                    if ((current = actors[idx]) != null && isVisible(current)) {
                        // Actors with attrs[0] of 4 or 6 are tested by their three hit boxes,
                        // converted from 1/256 pixel units with >> 8. Other actors use
                        // intersects() in fixed point, and their y must also lie inside the
                        // occluder's vertical span.
                        if (current.attributes[0] == 4 || current.attributes[0] == 6) {
                            int[] bounds = new int[4];
                            current.computeHitBoxes();
                            for (int j = 0; j < 3; j++) {
                                bounds[0] = Actor.hitBoxX[j] >> 8;
                                bounds[1] = Actor.hitBoxY[j] >> 8;
                                bounds[2] = bounds[0] + (Actor.hitBoxWidth >> 8);
                                bounds[3] = bounds[1] + (Actor.hitBoxHeight >> 8);
                                if (obstacleRects[i * 5] <= bounds[2] && obstacleRects[i * 5 + 2] >= bounds[0]
                                        && obstacleRects[i * 5 + 1] <= bounds[3] && obstacleRects[i * 5 + 3] >= bounds[1]) {
                                    overlap = true;
                                    break;
                                }
                            }
                            if (overlap) {
                                break;
                            }
                        } else if (current.intersects(obstacleRects[i * 5] << 8, obstacleRects[i * 5 + 1] << 8,
                                obstacleRects[i * 5 + 2] << 8, obstacleRects[i * 5 + 3] << 8)
                                && current.y >> 8 > obstacleRects[i * 5 + 1] && current.y >> 8 < obstacleRects[i * 5 + 3]) {
                            overlap = true;
                            break;
                        }
                    }
                    if ((idx = nextIndex[idx] & 0xFF) == head) {
                        break;
                    }
                } while (true);
                hidden[i] = overlap ? (byte) 0 : (byte) 1;
            } else {
                hidden[i] = -1;
            }
        }
        for (int i = 0; i < obstacleCount; i++) {
            if (hidden[i] == 1) {
                // Example: flags low nibble 2 and a 16-pixel frame width move the frame 32 pixels
                // right of the occluder's left edge.
                sprites[17].drawFrame(screenGraphics, 0,
                        obstacleRects[i * 5] - cameraBaseX + (obstacleRects[i * 5 + 4] & 0xF) * sprites[17].getFrameWidth(0),
                        obstacleRects[i * 5 + 1] - cameraBaseY, obstacleRects[i * 5 + 4]);
            }
        }
        drawLayer(1);
        for (int i = 0; i < obstacleCount; i++) {
            if (hidden[i] == 0) {
                sprites[17].drawFrame(screenGraphics, 0,
                        obstacleRects[i * 5] - cameraBaseX + (obstacleRects[i * 5 + 4] & 0xF) * sprites[17].getFrameWidth(0),
                        obstacleRects[i * 5 + 1] - cameraBaseY, obstacleRects[i * 5 + 4]);
            }
        }
        if ((player.stateFlags & 0x100) != 0) {
            player.drawOverlay();
        }
        if (!updatesFrozen) {
            updateBullets();
            drawWorldEffects();
        }
        Actor.drawAll();
        drawLayer(2);

        if (!inScope) {
            if (chargeEffect != null && (player.stateFlags & 8) != 0 && !chargeEffect.isInactive()) {
                chargeTimer++;

                int itemType = player.attributes[3];
                if (player.attributes[0] == 4) {
                    itemType = 3;
                }

                if (player.attributes[3] == 5) {
                    chargeEffect.drawChargeRing(16, chargeTimer);
                } else if (itemType == 0 || weaponAmmo[itemType] > 0) {
                    if (firstCharge) {
                        // The first charged frame clamps the timer to 8 and glows in white once.
                        // Afterwards non-zero items keep glowing, while item 0 glows only for its
                        // first 15 frames.
                        chargeTimer = Math.min(8, chargeTimer);
                        chargeEffect.drawChargeBrackets(0xFFFFFF, 6, chargeTimer);
                        firstCharge = false;
                    } else if (itemType != 0 || chargeTimer <= 15) {
                        chargeEffect.drawChargeBrackets(-1, 6, chargeTimer);
                    }
                }
            } else {
                chargeTimer = 0;
            }

            if (companion != null) {
                companion.render();
            }
        } else if (savedScreenGraphics != null) {
            drawScopeMask(false, 0);
            screenGraphics = savedScreenGraphics;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The map sits at half the offset and 12
            // pixels below the top.
            // The screen is turned: a logical corner (x, y) of height h is the device's (240 - y - h, x).
            screenGraphics.drawRegion(backBufferImage, 240 - scopePixelHeight, 0, scopePixelHeight, scopePixelWidth, 0, 240 - scopePixelY / 2 - 12 - scopePixelHeight, scopePixelX / 2, 20);
            screenGraphics.drawImage(bgImage, 240 - scopePixelY / 2 - 12 - scopePixelHeight, scopePixelX / 2, 20);
            drawScopeMask(true, 11189247);
            int offsetX = scopePixelX / 2;
            int offsetY = scopePixelY / 2 + 12;
            screenGraphics.setColor(0);
            // Crosshair arms run from the quarter points to 8 pixels from the centre. With
            // scopePixelWidth 200 the left arm spans 50 to 92 and the right arm 150 to 108.
            drawLineMirrored(screenGraphics, offsetX + scopePixelWidth / 4, offsetY + scopePixelHeight / 2,
                    offsetX + (scopePixelWidth - 16) / 2, offsetY + scopePixelHeight / 2);
            drawLineMirrored(screenGraphics, offsetX + scopePixelWidth * 3 / 4, offsetY + scopePixelHeight / 2,
                    offsetX + (scopePixelWidth + 16) / 2, offsetY + scopePixelHeight / 2);
            drawLineMirrored(screenGraphics, offsetX + scopePixelWidth / 2, offsetY + scopePixelHeight / 4,
                    offsetX + scopePixelWidth / 2, offsetY + (scopePixelHeight - 16) / 2);
            drawLineMirrored(screenGraphics, offsetX + scopePixelWidth / 2, offsetY + scopePixelHeight * 3 / 4,
                    offsetX + scopePixelWidth / 2, offsetY + (scopePixelHeight + 16) / 2);
        }
        renderScreen();
        if (pauseAllowed && cutsceneTimer == 0 && dialogText == "" && !falling && !confirming && !updatesFrozen) {
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            int img = 8;
            // Each pressed button image has an id 33 above its idle one, e.g. 8 and 41, 13 and 46,
            // 11 and 44.
            if (PointerInput.pauseOn == 1) {
                img = 41;
            }
            activeScreen.drawFrame(screenGraphics, img, 380, 20, 0, 0, 0);
            if (hudEnabled) {
                // While highlighted, only the pause button is redrawn for this frame, and the flag
                // is consumed.
                if (pauseHighlight) {
                    img = 8;
                    if (PointerInput.pauseOn == 1) {
                        img = 41;
                    }
                    activeScreen.drawFrame(screenGraphics, img, 380, 20, 0, 0, 0);
                    pauseHighlight = false;
                } else {
                    activeScreen.drawFrame(screenGraphics, 18, 60, 180, 0, 0, 0);
                    if (PointerInput.padCell != -1) {
                        activeScreen.drawFrame(screenGraphics, PointerInput.keyForCell(), 60, 180, 0, 0, 0);
                    }
                    if (allowSpawn) {
                        if (player.attributes[3] != 0) {
                            img = 13;
                            if (PointerInput.dialOn == 1) {
                                img = 46;
                            }
                            activeScreen.drawFrame(screenGraphics, img, PointerInput.dialX, PointerInput.dialY,
                                    0, 0, 0);
                        } else {
                            img = 14;
                            if (PointerInput.dialOn == 1) {
                                img = 47;
                            }
                            activeScreen.drawFrame(screenGraphics, img, PointerInput.dialX, PointerInput.dialY,
                                    0, 0, 0);
                        }
                        if (companion != null) {
                            img = 9;
                            if (PointerInput.knobOn == 1) {
                                img = 42;
                            }
                            activeScreen.drawFrame(screenGraphics, img, PointerInput.knobX,
                                    PointerInput.knobY, 0, 0, 0);
                        }
                        if ((player.stateFlags & 8) != 0 && player.attributes[3] == 5) {
                            img = 12;
                            if (PointerInput.knobOn == 1) {
                                img = 45;
                            }
                            activeScreen.drawFrame(screenGraphics, img, PointerInput.knobX,
                                    PointerInput.knobY, 0, 0, 0);
                        }
                    } else if (hasShield || hasRing) {
                        img = 10;
                        if (player.chargeState() != 0) {
                            img = 11;
                        }
                        if (PointerInput.knobOn == 1) {
                            img = 43;
                            if (PointerInput.knobLatch == 1) {
                                img = 44;
                            }
                        }
                        // The shield/ring button is shown only while held, while charging, or when
                        // the shield is present.
                        if (PointerInput.knobLatch == 1 || player.chargeState() != 0 || hasShield) {
                            activeScreen.drawFrame(screenGraphics, img, PointerInput.knobX,
                                    PointerInput.knobY, 0, 0, 0);
                        }
                    }
                    if (hudEnabled && !closing && !gameOver && tutorialStage == 8 && (missionStates[0] & 3) != 2
                            && messageTimer < 30) {
                        // The stick hint alternates frames every 8 steps: steps 0-7 of each 15
                        // show frame 0 and steps 8-14 show frame 1. It shows for 30 frames.
                        activeScreen.drawAnimFrame(screenGraphics, 0, (int) (paintCount % 15L) / 8, 60, 180, 0, 0, 0);
                        messageTimer++;
                    }
                    if (player.attributes[0] != 4 || weaponAmmo[3] != 0) {
                        int itemType = player.attributes[0] == 4 ? 3 : player.attributes[3];
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        if (allowSpawn) {
                            int icon = itemType;
                            if (icon >= 0) {
                                if (altIcons) {
                                    icon += 16;
                                }
                                itemIcon.setAnimation(icon);
                                itemIcon.x = 370;
                                itemIcon.y = 80;
                                itemIcon.paint(screenGraphics);
                                if (icon >= 1) {
                                    int packed = weaponAmmo[icon];
                                    // Each weaponAmmo entry packs the shown value in its low 16
                                    // bits and the second drawValueText argument in its high bits.
                                    drawValueText(380, 93, packed & 0xFFFF, 15, packed >> 16);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!inScope && !closing && gameState == 7) {
            if (activeMission < 0) {
                // Each frame counts as 100 ms.
                levelTime += 100L;
            }
            totalTime += 100L;
            if (fadeTimer > 0) {
                fadeTimer--;
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(0);
                int spacing;
                if (paused && cutsceneTimer == 0) {
                    // Paused, the line spacing shrinks from 10 to 1 and closes to black. Otherwise
                    // it grows from 1 to 10 and opens up.
                    spacing = fadeTimer + 1;
                    fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, 16);
                    fillRectMirrored(screenGraphics, 0, 208, VIEW_WIDTH, HUD_HEIGHT);
                } else {
                    spacing = 10 - fadeTimer;
                }
                for (int y = 0; y < VIEW_HEIGHT; y += spacing) {
                    drawLineMirrored(screenGraphics, 0, y, VIEW_WIDTH, y);
                }
                redrawFlags = 0xFF;
            }
        }
        // Key 14 opens the pause state only when no dialog, banner or fall is on screen.
        if (!updatesFrozen && keyStates[14] < 0 && pauseAllowed && cutsceneTimer == 0 && dialogText == "" && !falling
                && !confirming) {
            setState(9);
            updatesFrozen = true;
            return;
        }
        if (fadeActive) {
            updateFade();
            updatesFrozen = true;
        }
        updateMissionStep();
        // choice is refreshed every frame; it stays -1 with no hotspot, which keeps the exit menu
        // above closed.
        if ((choice = findHotspotIndex()) != -1 && !exitMenuOpen) {
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            int savedSpacing = font.getLineSpacing();
            String title = getText(3);
            short[] lines = font.wrapText(title, 392, -1);
            font.setLineSpacing(4);
            font.setPalette(0);
            int bandHeight = lines[0] * (font.getLineHeight() + font.getLineSpacing())
                    + font.getLineSpacing();
            drawGradientRect(screenGraphics, 0, 68, VIEW_WIDTH, bandHeight, 7787032, 1076545, false);
            screenGraphics.setColor(0);
            drawLineMirrored(screenGraphics, 0, 68, VIEW_WIDTH, 68);
            drawLineMirrored(screenGraphics, 0, bandHeight + 68, VIEW_WIDTH, bandHeight + 68);
            font.drawWrapped(screenGraphics, title, lines, 200, 68 + bandHeight / 2, 0, -1, 3);
            font.setLineSpacing(savedSpacing);
            int img = 12;
            int tx;
            int ty;
            if (allowSpawn) {
                tx = PointerInput.knobX;
                ty = PointerInput.knobY;
            } else {
                tx = PointerInput.dialX;
                ty = PointerInput.dialY;
            }
            // The prompt uses the action button when spawning is allowed and the fire button
            // otherwise. Holding it opens the exit menu, which waits two frames before taking
            // input.
            if (PointerInput.isWithinRadius(tx, ty, PointerInput.regionRadius)) {
                if (PointerInput.dragged || PointerInput.pressed || PointerInput.released) {
                    img = 45;
                }
                if (PointerInput.held) {
                    exitMenuOpen = true;
                    overlayTicks = 0;
                    Actor.activeIndex = -1;
                    turnDelayTicks = 0;
                }
            }
            activeScreen.drawFrame(screenGraphics, img, tx, ty, 0);
        }
        if (exitPending) {
            if (queuedHints == 0) {
                exitPending = false;
                return;
            }
            if (fadeActive || closing || !raceActive && activeMission >= 0 && canHint
                    && (chargeValue >= 0 || cutsceneTimer == 0 && chargeTicks > 0)
                    && (!inScope || dialogText == "")) {
                return;
            }
            font.setPalette(2);
            if (hints[0] != null) {
                font.drawString(screenGraphics, hints[0], 200, 25, 17);
            }
        }
    }
	private static byte[] collisionData;
	private static int[] tileOffsets;
	private static int frameCounter;
	private static int[] mapOffsets;
	private static byte[] resourceBytes;
	private static boolean redrawPending;
	private static boolean missionStarting;
	private static boolean isLoading;
	private static long lastFrameTime;
	static byte gameMode;
	private static short[][] entryPoints;
	private static short[][] pathPoints;
	static int markerTextTimer;
	private static int missionIndex;
	private static boolean mailOpenFlag;
	private static boolean isDowntown;
	private static int mail_index;
	static Actor driver;
	static byte entryIndex;
	static byte spawnZone;
	static byte vehicleType;
	static short vehicleHealth;
	static int runCounter;
	private static int runTimer;
	private static int runTicks;
	static boolean controlLocked;
	static boolean missionFailed;
	static boolean missionPassed;
	static int currentZone;
	private static int curCamX;
	private static int curCamY;
	public static int fadeAlpha;
	private static int[][] missionIData;
	static int level;
	static boolean timerRunning;
	static boolean respawning;
	private static byte controlledSlot;
	private static int pendingMission;
	private static String missionTitle;
	private static String missionText;
	private static int tmpTrackBackup;
	static int fadeCount;
	static String missionHint;
	private static int cutSceneId;
	private static boolean cutScenePlaying;
	private static byte startZone;
	private static int retryCount;
	private static int continueCount;
	private static int startBonus;
	static int cameraBaseX;
	static int cameraBaseY;

	private static void resetMissionStatus()
	{
		enabledFlags = new boolean[10];
		for(int i=0; i< 10 ; i++)
			enabledFlags[i] = false;
		missionIndex = 0;
	}

	// Mission select
	private static void updateMissionSelect()
	{
		if(!mailOpenFlag)
			return;
		if(level>=0&& !cutScenePlaying)
		{
			System.out.println("current map is DownTown:"+isDowntown);
			screenGraphics.setColor(0);
			fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, 120);
			font.setPalette(0);
			int missionArray[];
			if(isDowntown)
			{
				screenGraphics.setColor(0x235612);
				fillRectMirrored(screenGraphics, 0, 20, VIEW_WIDTH, font.getLineHeight());
				missionArray = missionIData[0];
			}else{
				screenGraphics.setColor(0x235612);
				fillRectMirrored(screenGraphics, 0, 80, VIEW_WIDTH, font.getLineHeight());
				missionArray = missionIData[1];
			}
			int i;

			font.drawString(screenGraphics, "Downtown", 0, 20, 0);

			for (i = 0; i < missionIData[0].length; i++)
			{
				if (i==mail_index && isDowntown)
					font.setPalette(1);
				else
					font.setPalette(0);
				font.drawString(screenGraphics,(new StringBuffer() ).append(" ").append( i ).toString(), i * 15, 40, 0);
			}
			font.setPalette( 0);

			font.drawString(screenGraphics, "Ocean", 0, 80, 0);

			for (i = 0; i < missionIData[1].length; i++)
			{
				if (i==mail_index && !isDowntown)
					font.setPalette(1);
				else
					font.setPalette(0);
				font.drawString(screenGraphics,(new StringBuffer() ).append(" ").append( i ).toString(), i * 15, 100, 0);
			}

			font.drawString(screenGraphics, "7: select | 9 : BACK!", 200, 180, 33);

			if (keyStates[ 5 ] < 0)
			{
				// Wraps around, so stepping back from 0 lands on the last mission. The list must
				// not be empty, or the modulo divides by zero.
				mail_index = ( --mail_index + missionArray.length ) % missionArray.length;
			}else if (keyStates[ 7 ] < 0 )
			{
				mail_index = ( ++mail_index + missionArray.length ) % missionArray.length;
			}
			else if( keyStates[ 3 ] < 0 || keyStates[ 9 ] < 0 )
			{
				isDowntown = !isDowntown;

				mail_index = 0;
			}
			else if( keyStates[ 8 ] < 0 )
			{
				gameOver = false;
				fadeCount = 0;
				tmpTrackBackup = 0;
				// each mission takes two bits of missionStates
				int slot = level + currentRow * 30;
				// Missions are packed four per byte, two bits each at shift (slot % 4) * 2. Ocean
				// missions start at 30, so mission 7 on row 1 is slot 37, byte 9, shift 2. The
				// mission being left is set to state 2.
				missionStates[ slot / 4 ] &= ~(3 << (slot % 4 << 1));
				missionStates[ slot / 4 ] |= 2 << (slot % 4 << 1);

				// The chosen mission is set to state 1, using the same 30-per-row numbering.
				slot = mail_index + (isDowntown?0:1)*30;
				missionStates[ slot / 4 ] &= ~(3 << (slot % 4 << 1));
				missionStates[ slot / 4 ] |= 1 << (slot % 4 << 1);

				// enabledFlags[1] is raised only when the chosen mission lies on the other map.
				if(levelIndex==0 && !isDowntown)
				{
					enabledFlags[1]=true;
					System.out.println("change map ,will go to OceanDrive,the mission index is :"+mail_index);
				}else if(levelIndex==1&&isDowntown)
				{
					enabledFlags[1]=true;
					System.out.println("change Map ,will go to DownTown,the mission index is :"+mail_index);
				}
				System.out.println("current Map is "+(isDowntown?"DownTown":"OceanDrive"));
				cutSceneId = 1;
				syncSaveData( true );
				missionStarting = true;
				rollStyle();
				mailOpenFlag = false;

			}else if ( keyStates[10] < 0 )
			{
				mailOpenFlag = false;
			}
		}
	}

	public static boolean getMissionStatus( int index )
	{
		return enabledFlags[ index ];
	}

	private static void initLevel( boolean fullReset )
	{
		cutScenePlaying = false;
		allowSpawn = true;
		controlLocked = false;
		missionFailed = false;
		hudEnabled = true;
		gameOver = false;
		missionPassed = false;
		markerTextTimer = 0;
		driver = null;
		timerRunning = false;
		if( fullReset )
		{
			runCounter = 0;
			runTimer = 0;
			runTicks = 0;
		}
		if( level >= 0 && !respawning )
			abortMission();
		menuReturnCode = 0;
		boolean mapChanged = false;
		// levelConfig holds 11 bytes per map: offset 5 is the spawn zone and offset 6 the entry index.
		// Spawn zone 56 keeps the current entry point.
		if( spawnZone != 56 )
		{
			entryIndex = levelConfig[ levelIndex * 11 + 6 ];
			spawnZone = levelConfig[ levelIndex * 11 + 5 ];
			mapChanged = true;
		}
		byte zone = spawnZone;
		int entrySet = blockMap[ zone ] & 0x1f;
		// Each entry point is an (x, y, direction) triple, and the set is picked by the low 5 bits
		// of the zone flags.
		short entryX = entryPoints[ entrySet ][ entryIndex * 3 ];
		short entryY = entryPoints[ entrySet ][ entryIndex * 3 + 1 ];
		short entryDir = entryPoints[ entrySet ][ entryIndex * 3 + 2 ];
		int startX = entryX + cellXOf( zone );
		int startY = entryY + cellYOf( zone );
		// The start point was read from the incoming entryIndex and spawnZone. Only after that are
		// both reset to the map's defaults, so a custom entry point is used once.
		if( entryIndex != levelConfig[ levelIndex * 11 + 6 ] || spawnZone != levelConfig[ levelIndex * 11 + 5 ] )
		{
			entryIndex = levelConfig[ levelIndex * 11 + 6 ];
			spawnZone = levelConfig[ levelIndex * 11 + 5 ];
			mapChanged = true;
		}
		if( respawning )
		{
			resetActors();
			// pick the flagged vehicle with the highest order
			Actor vehicle = actorLists[ 3 ];
			int best = -1;
			Actor parked = null;
			for( ; vehicle != null; vehicle = vehicle.next )
			{
				if( ( vehicle.stateFlags & 0x800 ) != 0 && vehicle.tag > best )
				{
					parked = vehicle;
					best = vehicle.tag;
				}
			}
			player = obtainActor( 3 );
			byte dir = parked.attributes[ 1 ];
			int min = Math.min( parked.stats[ 4 ], parked.stats[ 5 ] );
			int max = Math.max( parked.stats[ 4 ], parked.stats[ 5 ] );
			// reach is twice the larger size, e.g. max 10 gives 80 / 4 = 20.
			int reach = ( max << 3 ) / 4;
			int dx = Actor.directionTable[ dir << 1 ] > 0 ? 1 : Actor.directionTable[ dir << 1 ] == 0 ? 0 : -1;
			int dy = Actor.directionTable[ ( dir << 1 ) + 1 ] > 0 ? 1 : Actor.directionTable[ ( dir << 1 ) + 1 ] == 0 ? 0 : -1;
			// Addition binds before the shift, so the fixed-point sum is converted to whole units.
			int px = parked.x + dx * reach >> 8;
			int py = parked.y + dy * reach >> 8;
			// True when best is even. The player is then offset sideways, across the facing
			// direction, by 1.5 times the smaller size.
			if( ( best + 1 & 1 ) != 0 )
			{
				px += dy * ( min * 3 ) / 2 >> 8;
				py += dx * ( min * 3 ) / 2 >> 8;
			}
			player.init( ( byte ) 4, px, py, sprites[ 15 ], 1, ( byte ) 1, 3, -1, -1, 40, -1 );
			player.setDirection( dir );
			// currentSpawns rows are triples; the row with sprite set 15 and variant 1 is recorded.
			// If none matches, params[14] is left as is.
			for( int i = 0; i < currentSpawns.length / 3; i++ )
			{
				if( currentSpawns[ i * 3 ] == 15 && currentSpawns[ i * 3 + 1 ] == 1 )
				{
					player.attributes[ 14 ] = ( byte ) i;
					break;
				}
			}
			allowSpawn = false;
			for( int i = 0; i < 4; i++ )
				racerCheckpoints[ i ] = 0;
			controlledSlot = 3;
			raceSlots[ controlledSlot ] = player;
			Actor.viewMode = 5;
		}
		else
		{
			player = new Actor();
			if( tileTypeAt( startX << 8, startY << 8 ) == 2 )
				startZone = zone;
			else
				startZone = -1;
			player.init( ( byte ) 5, startX, startY, sprites[ 2 ], 0, ( byte ) 1, 2, 1536, 32767, 100, -1 );
			player.setDirection( entryDir );
			// The player stands until the pad moves it.
			player.halt();
			player.stats[ 0 ] = baseWeapon;
			player.stateFlags &= ~0x18;
			player.attributes[ 3 ] = 0;
			clearFollowers();
			// Only the first follower slot is restored.
			for( int i = 0; i < 1; i++ )
			{
				if( flagBytes[ i ] > 0 )
				{
					byte health = flagBytes[ i ];
					Actor follower = obtainActor( 2 );
					follower.init( ( byte ) 9, ( player.x >> 8 ) + ( listSize / 2 << 2 ), ( player.y >> 8 ) + ( listSize % 2 << 2 ),
							sprites[ 2 ], 0, ( byte ) 1, 1, 1536, 32767, 35, -1 );
					follower.setDirection( 0 );
					follower.stats[ 0 ] = health;
					follower.attributes[ 3 ] = 3;
					follower.setBehavior( ( byte ) 2, player );
					follower.stateFlags |= 0x800000;
					trackedActors[ listSize ] = follower;
					listSize++;
				}
			}
			// The walker becomes the driver, and a vehicle of the carried type is spawned at the
			// start point. vehicleType is then cleared so this happens only once.
			if( vehicleType >= 0 )
			{
				driver = player;
				freeActorSlot( driver.attributes[ 10 ], driver.attributes[ 9 ] );
				player = obtainActor( 3 );
				player.init( ( byte ) 4, startX, startY, sprites[ currentSpawns[ vehicleType * 3 ] ], currentSpawns[ vehicleType * 3 + 1 ], ( byte ) 1, 3, -1, -1, 40, -1 );
				player.setDirection( levelIndex == 0 ? 0 : 8 );
				player.attributes[ 14 ] = vehicleType;
				player.stats[ 0 ] = vehicleHealth;
				player.setFrame( 0 );
				if( vehicleType == 0 )
					player.stateFlags |= 0x20;
				allowSpawn = false;
				enterVehicle( player, 1 );
			}
			vehicleType = -1;
		}
		resetHud();
		if( mapChanged && autoSave && ( level != 0 || cutSceneId >= 0 ) )
			syncSaveData( true );
		activeObject = player;
		// Positions are fixed point with 8 fraction bits, so the camera sits 200 by 120 units
		// up-left of the player.
		setCamera( player.x - 51200, player.y - 30720 );
		// Setting every corner to -1 makes updateZones treat all four corner tiles as new and
		// spawn their actors.
		for( int i = 0; i < 4; i++ )
		{
			lastMapTileIndex[ i ] = -1;
			previousMapTileIndex[ i ] = -1;
		}
		updateZones();
		// The camera is placed again after the zone pass.
		setCamera( player.x - 51200, player.y - 30720 );
		retryCount = 3;
		continueCount = 2;
		startBonus = blockData[ 0 ];
		// A respawn gets no scopeRounds, continues or start bonus, and skips zone and spawn
		// preparation.
		if( respawning )
		{
			retryCount = 0;
			continueCount = 0;
			startBonus = 0;
		}
		else
		{
			prepareZone();
			prepareSpawns();
		}
		fadeAlpha = 255;
		if( fullReset )
		{
			// Mission text is cleared only when no cutscene is queued.
			if( cutSceneId == 0 )
			{
				level = -1;
				pendingMission = -1;
				missionTitle = "";
				missionText = "";
				missionHint = "";
				tmpTrackBackup = 0;
			}
			initSession();
		}
	}

	private static void addCash( int value )
	{
		// Kept within 0 to 999999999.
		cash += value;
		if( cash > 999999999 )
			cash = 999999999;
		if( cash < 0 )
			cash = 0;
	}

	private static void updateZones(){
		int i, j;
		boolean found;
		currentZone = tileIndexAt( player.x, player.y );
		// Snaps down to the zone grid, e.g. x 530 with blockWidth 256 gives 512.
		curCamX = ( player.x >> 8 ) / blockWidth * blockWidth;
		curCamY = ( player.y >> 8 ) / blockHeight * blockHeight;
		// Test the four camera corners
		for(i = 0; i < 4; i++) {
			cornerZones[i] = tileIndexAt( ( cameraBaseX + screenCorners[i << 1] ) << 8, ( cameraBaseY + screenCorners[ ( i << 1 ) + 1] ) << 8 );
			previousMapTileIndex[i] = lastMapTileIndex[i];
			j = cellIndexAt( ( cameraBaseX + screenCorners[i << 1] ) << 8, ( cameraBaseY + screenCorners[ ( i << 1 ) + 1] ) << 8);
			lastMapTileIndex[i] = j;

			if(previousMapTileIndex[i]!=j)	{
				found = false;
				for( int n = 0; !found && n < 4; n++) {
					// Actors spawn only for a tile no corner held before and no other corner holds
					// now. This keeps a tile shared by two corners from spawning twice.
					if ( previousMapTileIndex[n] == j || (n != i && lastMapTileIndex[n] == j)) {
						found = true;
					}
				}

				if (!found) {
					spawnTileActors( cornerZones[ i ], lastMapTileIndex[ i ] );
				}
			}
		}
	}

	private static int[] frameTimes;
	private static byte[] byteBuffer;
	private static int[] cachedIds;
	private static int frameCounter2;
	static boolean copCensor;
	static boolean collisionOn;
	static int shotTimer;
	static short bulletX;
	static Actor chaseSprite;
	private static Actor lastHitSprite;
	private static int wantedDecay;
	static boolean reloadPending;
	static boolean lockedOn;
	private static long lastTurnTime;
	private static boolean flagT;
	private static short[] speedTable;
	static int scriptOpcode;
	private static int boxPixelWidth;
	private static int boxPixelHeight;
	static boolean scopeWindowOn;
	static Actor missionTarget;
	private static int hpCur;
	private static int lastMoveY;
	private static byte chaseTarget;
	static boolean canDraw;
	private static int policeShare;


	private static void updateGameLogic() {
		player.x = Math.max(1, player.x);
		// Positions are fixed point with 8 fractional bits. Subtraction binds tighter than <<, so
		// mapWidth 320 gives a limit of 319 << 8 = 81664.
		player.x = Math.min(player.x, mapWidth - 1 << 8);
		player.y = Math.max(1, player.y);
		player.y = Math.min(player.y, mapPixelHeight - 1 << 8);
		updateZones();
		if (shouldSkipFrame())
			return;
		if (wantedLevel > 0) {
			// Redraws while the accumulator is between -100 and -1.
			if (wantedDecay < 0 && 100 >= -wantedDecay)
				redrawFlags |= 0x10;
			if (!collisionOn) {
				wantedDecay += 100;
				// The accumulator gains 100 per frame, so wantedPoints loses one unit every
				// fourth frame. wantedLevel then drops while wantedPoints is below the threshold
				// of the level beneath it.
				while (wantedDecay >= 400) {
					int step = 1;
					wantedPoints--;
					int j = wantedLevel;
					// The wantedLevel >= 1 guard keeps the index wantedThresholds[wantedLevel - 1] from
					// reaching -1.
					while (wantedLevel >= step && wantedPoints < wantedThresholds[wantedLevel - 1]) {
						wantedLevel--;
					}
					if (wantedLevel <= 0) {
						wantedPoints = 0;
						wantedLevel = 0;
					}
					if (j != wantedLevel) {
						redrawFlags |= 0x10;
						if (wantedLevel != 0)
							addMessage((new StringBuffer()).append(getText(56)).append(wantedLevel).toString(), 0, true);
					}
					policeShare = policeShareByLevel[wantedLevel];
					wantedDecay -= 400;
				}
			}
		}
		if (falling || confirming) {
			chargeEffect = null;
			companion = null;
			player.setMode(0);
			updateCameraTarget();
			// The level is reloaded only after more than 30 frames of this state.
			if (overlayTicks > 30) {
				if (falling || confirming) {
					freeActorSlot(player.attributes[10], player.attributes[9]);
				}
				if (activeMission == 0 && levelIndex != 1) {
					entryIndex = 0;
					spawnZone = 49;
				} else if (falling) {
					// levelConfig has 11 bytes per level. Bytes 9 and 10 give the position after a
					// fall, bytes 7 and 8 after confirming.
					entryIndex = levelConfig[levelIndex * 11 + 10];
					spawnZone = levelConfig[levelIndex * 11 + 9];
				} else if (confirming) {
					entryIndex = levelConfig[levelIndex * 11 + 8];
					spawnZone = levelConfig[levelIndex * 11 + 7];
				}
				if (activeMission == 0 && levelIndex == 0) {
					entryIndex = 0;
					spawnZone = 56;
					loadAssets(true);
				} else if (chaseTarget != -1 && (activeMission != -1 || blockInput)) {
					spawnZone = chaseTarget;
					lives = 3;
					loadAssets(true);
				} else {
					loadAssets(false);
				}
				baseWeapon = 100;
				if (lives >= 0) {
					player.stats[0] = 40;
					bulletX = 40;
				}
				clearSpriteList();
				updateHealthBars();
				resetActors(true);
				// The player starts again at the entry point of spawnZone, on foot and unarmed.
				falling = false;
				confirming = false;
				initLevel(false);
				return;
			}
		} else if (!gameOver) {
			if (allowSpawn) {
				move: {
					if (lockedOn) {
						byte weaponSlot = player.attributes[3];
						if (reloadPending && player.timer > fallThresholds[weaponSlot]) {
							restoreTimers();
							reloadPending = false;
							redrawFlags |= 4;
							player.timer = 0;
						}
						if ((player.stateFlags & 8) != 0 && weaponSlot == 5) {
							int direction;
							if ((direction = findKeyDirection()) >= 0) {
								int dirIndex = direction << 1;
								// For example, a direction entry of 1 with cycle 100 gives
								// (2048 * 100 / 100) >> 8 = 8. cycle must not be zero.
								int distX = (Actor.directionTable[dirIndex] << 11) * 100 / cycle >> 8;
								int distY = (Actor.directionTable[dirIndex + 1] << 11) * 100 / cycle >> 8;
								aimSprite.x += distX;
								aimSprite.y += distY;
								// 93952 is 367 << 8. A step that would take the aim more than 367
								// pixels from the player on an axis is undone.
								if (Math.abs(aimSprite.x - player.x) > 93952)
									aimSprite.x -= distX;
								if (Math.abs(aimSprite.y - player.y) > 93952)
									aimSprite.y -= distY;
								// 4096 is 16 << 8, so the aim stays 16 pixels inside every map
								// edge.
								if (aimSprite.x < 4096)
									aimSprite.x = 4096;
								if (aimSprite.x > mapWidth - 16 << 8)
									aimSprite.x = mapWidth - 16 << 8;
								if (aimSprite.y < 4096)
									aimSprite.y = 4096;
								if (aimSprite.y > mapPixelHeight - 16 << 8)
									aimSprite.y = mapPixelHeight - 16 << 8;
							}
							// Clears bits 3 and 4, then sets bit 3 again.
							player.stateFlags &= ~0x18; // 00011000
							player.stateFlags |= 8;
							if (keyStates[6] == 1) {
								shotTimer = -30;
								player.performAction(4, chargeEffect);
								chargeEffect = aimSprite;
							} else if (keyStates[1] < 0) {
								player.stateFlags &= ~0x18; // 00011000
								centerCameraOn(player);
								break move;
							}
							// on-screen touch area
							int touchArea[] = new int[4];
							touchArea[0] = 335;
							touchArea[1] = 50;
							touchArea[2] = 405;
							touchArea[3] = 95;
							if (PointerInput.held && PointerInput.isInside(touchArea) && canDraw) {
								if (!reloadPending) {
									cycleSlot(1);
									chargeEffect = null;
									break move;
								}
							} else if (keyStates[11] < 0 && !reloadPending) {
								// Stepping by 5 modulo 6 moves back one slot, for example from
								// slot 2 to slot 1.
								cycleSlot(5);
								chargeEffect = null;
								break move;
							}
							player.setMode(0);
							player.clearAim();
							player.setPose(-1);
							player.update();
							centerCameraOn(aimSprite);
						} else {
							// activeMission is replaced only while it is -1. The assignment inside
							// the condition keeps the found index.
							if (activeMission == -1 && (activeMission = findNearbyTarget()) != -1) {
								objectiveText = "";
								startStep();
								clearBucket(3, false);
								clearBucket(2, false);
								if (activeMission != 0 || levelIndex != 0)
									playSound(3);
								runScript();
							}
							if ((companion = findNearestActor(3, 6912)) != null) {
								player.lookAt(companion.getCenterX(), companion.getCenterY());
							}
							// on-screen touch area
							int touchArea[] = new int[4];
							touchArea[0] = 335;
							touchArea[1] = 50;
							touchArea[2] = 405;
							touchArea[3] = 95;
							flagT = false;
							if ((PointerInput.pressed || PointerInput.held || PointerInput.released) && PointerInput.isInside(touchArea))
								flagT = true;
							// Short-circuiting means cycleSlot(1) only runs when the touch area is
							// hit, drawing is allowed, the game is running and reloadPending is clear. If
							// it lands on slot 5 the whole block is skipped. Otherwise the block
							// still runs with the new slot.
							if (!PointerInput.held || !PointerInput.isInside(touchArea) || !canDraw || gameOver || reloadPending
									|| !cycleSlot(1)) {
								if ((player.stateFlags & 8) != 0) {
									player.stateFlags &= ~0x18; // 00011000
									player.stateFlags |= 8;
									if (weaponSlot == 0) {
										// Slot 0 searches within 1200; other weapons search within
										// 16133.
										chargeEffect = findTarget(player, 0, 1200);
									} else {
										chargeEffect = findTarget(player, 0, 16133);
									}
									if (keyStates[6] != 0 && canDraw) {
										if (weaponSlot == 0) {
											if (chargeEffect != null && chargeEffect.attributes[0] == 9
													&& !isWithinReach(player, chargeEffect, 15, 3)) {
												chaseSprite = chargeEffect;
												chargeEffect = null;
												lockedOn = false;
												scrollX = 0;
												// Bit 0x2000000 marks a running chase. It is cleared
												// with 0xfdffffff when the chase ends.
												player.stateFlags |= 0x2000000; // 00000010000000000000000000000000
											} else if (isWithinReach(player, chargeEffect, 15, 3)) {
												player.performAction(4, chargeEffect);
											}
										} else if (chargeEffect != null && !chargeEffect.isInactive()) {
											player.performAction(4, chargeEffect);
											shotTimer = -30;
										}
									}
								} else if (keyStates[6] != 0) {
									player.stateFlags &= ~0x18; // 00011000
									player.stateFlags |= 8;
									player.halt();
									shotTimer = -30;
									pushNearbyActors(player.x, player.y, 0, 12288, player);
									if (player.attributes[3] == 5) {
										addMessage(getText(89), 0, true);
										spawnAimTarget();
										keyStates[6] = 0;
										break move;
									}
								}
								if ((chargeEffect != null || (player.stateFlags & 8) != 0) && shotTimer > 30) {
									updateCameraTarget();
									player.stateFlags &= ~0x18; // 00011000
									chargeEffect = null;
									player.halt();
								}
								if (keyStates[1] < 0 && companion != null && !companion.isInactive()) {
									lockedOn = false;
									player.faceTowards(companion);
									chargeEffect = null;
								}
								int direction;
								if ((direction = findKeyDirection()) >= 0) {
									if (direction != player.attributes[1])
										lastTurnTime = frameStart;
									if (chargeEffect != null && !isInSector(player, chargeEffect, direction)) {
										chargeEffect = null;
									}
									player.stateFlags &= ~0x18; // 00011000
									player.setDirection(direction);
									// 61439 is 0xEFFF, which clears only bit 12.
									player.maskFlags(61439);
									player.stateFlags &= ~8;
								} else if (player.getMoveState() != 0) {
									updateCameraTarget();
									player.setMode(0);
									player.halt();
									if (shotTimer < 0)
										player.stateFlags &= ~0x18; // 00011000
								} else {
									player.halt();
								}
								if (chargeEffect != null && player.velocityX == 0 && player.velocityY == 0) {
									centerCameraOn(chargeEffect);
								}
								player.update();
								reorderActor(player.attributes[10], player.attributes[9]);
							}
						}
					} else if ((player.stateFlags & 0x400) != 0) {
						player.update();
						reorderActor(player.attributes[10], player.attributes[9]);
						updateCameraTarget();
					} else if (chaseSprite != null) {
						if (isWithinReach(player, chaseSprite, 15, 3)) {
							lockedOn = true;
							player.timer = player.timer + enemyPaths[0];
							player.performAction(4, chaseSprite);
							shotTimer = -30;
							chaseSprite = null;
							player.stateFlags &= 0xfdffffff; // 11111101111111111111111111111111
						} else if (player.distanceTo(chaseSprite) > 900 || scrollX >= 3000
								|| (player.stateFlags & 0x2000000) != 33554432) {
							lockedOn = true;
							chaseSprite = null;
							player.stateFlags &= 0xfdffffff; // 11111101111111111111111111111111
						}
						// At 100 per frame, the 3000 limit abandons a chase after about 30 frames.
						scrollX += 100;
						player.update();
					} else {
						if (companion == null) {
							if (player.checkRelease()) {
								lockedOn = true;
								player.stateFlags = 2;
								player.halt();
								break move;
							}
						}
						if (companion != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0
								|| keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0 || keyStates[7] < 0
								|| keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
							lockedOn = true;
							companion.setBehavior((byte) 0, null);
							player.stateFlags = 2;
							player.halt();
						} else {
							player.update();
							reorderActor(player.attributes[10], player.attributes[9]);
							if (companion != null) {
								player.performAction(1, companion);
							}
						}
					}
				}
				// This equals max(stats[3], y), so y never drops below stats[3].
				player.y = Math.max(0, player.y - player.stats[3]) + player.stats[3];
			} else if (lockedOn) {
				if (scriptOpcode == 40 && (player.stateFlags & 0x800) != 0
						&& player.intersects(boxOffsetX, boxOffsetY, boxOffsetX + (boxPixelWidth << 8),
								boxOffsetY + (boxPixelHeight << 8))
						&& canPerformAction() && player.stats[0] > 0) {
					if (hpCur != -1 && lastMoveY != -1 && boxOffsetX == zonePlaceX(hpCur, lastMoveY)
							&& boxOffsetY == zonePlaceY(hpCur, lastMoveY)) {
						lastMoveY = -1;
						hpCur = -1;
					}
					player.stateFlags |= 4; // 00000000000000000000000000000100
					runScript();
				}
				if (scriptOpcode == 32 && (player.stateFlags & 0x800) != 0
						&& canPerformAction() && companion == missionTarget) {
					missionTarget = null;
					runScript();
				}
				companion = null;
				choice = findHotspotIndex();
				if (player.stats[0] > 0 && !allowSpawn)
					playSound(4);
				if (!raceActive && keyStates[1] < 0 && !player.isActive() && player.speed == 0 && player.stats[0] > 0) {
					player.performAction(2, null);
					stopSound();
				}
				if (activeMission == -1 && player.isActive() && (activeMission = findNearbyTarget()) != -1) {
					objectiveText = "";
					startStep();
					clearBucket(2, false);
					playSound(3);
					runScript();
				}
				if (Actor.targetDirection >= 0 && turnDelayTicks >= 5) {
					if (player.attributes[1] != Actor.targetDirection) {
						player.turn(false);
					} else {
						Actor.targetDirection = -1;
						player.attributes[17] = 0;
					}
				} else {
					int direction;
					if ((direction = findKeyDirection()) >= 0) {
						int diff;
						// A difference of 7 to 9 in either sign is treated as pointing roughly
						// backwards, so the player reverses instead of turning.
						if (Math.abs(diff = direction - player.attributes[1]) >= 7 && Math.abs(diff) <= 9) {
							Actor.reversing = true;
							player.accelerate(-1);
							player.steer(0);
							if (player.speed < 0 && Actor.targetDirection != direction) {
								player.accelerate(-1);
								turnDelayTicks = 0;
							}
						} else {
							// Odd directions tolerate a difference of 1 before accelerating. Even
							// directions need an exact match, unless attrs[17] is at most 2.
							if (Math.abs(diff) <= (player.attributes[1] & 1) || player.attributes[17] <= 2) {
								Actor.accelerating = true;
								player.accelerate(1);
							}
							if (Math.abs(diff) == 0) {
								player.steer(0);
							} else {
								// When |diff| exceeds 8 the steering sign is flipped.
								player.steer(Math.abs(diff) > 8 ? diff >= 0 ? 1 : -1 : -(diff >= 0 ? 1 : -1));
							}
						}
					} else if (keyStates[1] != 0) {
						Actor.braking = true;
						player.accelerate(-1);
						if (player.speed <= 0) {
							player.attributes[17] = 0;
							player.speed = 0;
						}
					} else {
						Actor.accelerating = false;
						Actor.braking = false;
						Actor.reversing = false;
						Actor.drifting = false;
						updateCameraTarget();
						player.steer(0);
					}
				}
				chargeEffect = null;
				player.attributes[5] = 0;
				if (Actor.actionRequested) {
					Actor.actionRequested = false;
					player.performAction(2, null);
					stopSound();
				}
			}
		}
		if (chargeEffect != null && (chargeEffect.stateFlags & 0x20) == 32 && chargeEffect.attributes[0] != 6) { // 00000000000000000000000000100000
			applyLevelCharge(10);
		}

		if (chargeEffect == null || player.velocityX != 0 || player.velocityY != 0) {
			updateCameraTarget();
		}
		lastHitSprite = null;

		// With spawning on, zero hit points triggers action 8. Otherwise overlayTicks is reset
		// while no level index is set.
		if (!falling && player.stats[0] <= 0 && allowSpawn) {
			player.performAction(8, null);
			// Wasted: the screen counts its 30 frames from here.
			falling = true;
			overlayTicks = 0;
		} else if (!confirming && !falling && allowSpawn && wantedLevel == 1 && isArrested()) {
			// Busted: a police officer reached the player on foot at wanted level 1.
			confirming = true;
			overlayTicks = 0;
		} else if (!falling && player.stats[0] <= 0 && !allowSpawn && activeMission == -1) {
			overlayTicks = 0;
		}
	}

	// A live police officer (flag 0x20) on foot stands within reach of the player.
	private static boolean isArrested() {
		for (Actor a = actorLists[2]; a != null; a = a.next) {
			if ((a.stateFlags & 0x20) != 0 && a.stats[0] > 0 && isWithinReach(a, player, 15, 3))
				return true;
		}
		return false;
	}

	// The range arguments are not used; fixed bounds of 15 horizontally and 3 vertically apply.
	public static boolean isWithinReach(Actor first, Actor second, int rangeX, int rangeY) {
		if (first == null || second == null)
			return false;
		// Each actor gets a vertical band of plus or minus 3 pixels. They match when the centres
		// are at most 6 pixels apart; for example, 16 and 22 match, but 16 and 23 do not.
		int firstTop = first.y >> 8;
		int firstBottom = first.y >> 8;
		firstTop -= 3;
		firstBottom += 3;
		int secondTop = second.y >> 8;
		int secondBottom = second.y >> 8;
		secondTop -= 3;
		secondBottom += 3;
		if (firstBottom < secondTop)
			return false;
		if (firstTop > secondBottom)
			return false;
		// The raw difference is shifted, so it compares whole pixels within plus or minus 15.
		if (first.x - second.x >> 8 < -15 || first.x - second.x >> 8 > 15)
			return false;
		return true;
	}

	public static void spawnAimTarget() {
		aimSprite.x = player.x;
		aimSprite.y = player.y;

		// The aim point is placed 82 times the direction entry ahead of the player, in fixed-point
		// units.
		aimSprite.x += Actor.directionTable[player.attributes[1] << 1] * 82;
		aimSprite.y += Actor.directionTable[(player.attributes[1] << 1) + 1] * 82;
		chargeEffect = aimSprite;
		player.faceTowards(aimSprite);
	}

	static void applyLevelCharge(int type) {
		if (enabledFlags[2]) {
			return;
		}
		if (!allowSpawn && (player.stateFlags & 0x8000) != 0 || scopeWindowOn) { // 1000000000000000
			return;
		}
		if (type != 3 && !collisionOn) {
			return;
		}
		// A positive accumulator is reset so the decay in updateGameLogic starts over from zero.
		if (wantedDecay > 0)
			wantedDecay = 0;
		// Level 5 is the top; nothing can raise it further.
		if (wantedLevel == 5)
			return;
		int prevLevel = wantedLevel;
		if (type >= 9) {
			if (type == 12) {
				wantedLevel++;
				wantedDecay = -100;
				// The forced raise for type 12 stops at 4.
				wantedLevel = Math.min(wantedLevel, 4);
				redrawFlags |= 0x10;
				wantedPoints = wantedThresholds[wantedLevel];
				policeShare = policeShareByLevel[wantedLevel];
				playSound(11);
			} else if (wantedLevel == 0) {
				wantedLevel = 1;
				wantedDecay = -100;
				redrawFlags |= 0x10;
				wantedPoints = 90;
				addMessage((new StringBuffer()).append(getText(56)).append(wantedLevel).toString(), 0, true);
				policeShare = policeShareByLevel[wantedLevel];
			}
		} else {
			// extraData holds 5 entries per charge type, indexed by the current wantedLevel.
			wantedPoints += extraData[type * 5 + wantedLevel];
			if (wantedPoints >= wantedThresholds[wantedLevel]) {
				if (wantedLevel == 0)
					wantedPoints = wantedThresholds[wantedLevel] + 15;
				wantedLevel++;
				wantedDecay = -100;
				redrawFlags |= 0x10;
				addMessage((new StringBuffer()).append(getText(56)).append(wantedLevel).toString(), 0, true);
				policeShare = policeShareByLevel[wantedLevel];
				playSound(11);
			}
		}
		if (prevLevel < wantedLevel)
			playSound(11);
	}

	static void triggerEvent(int eventId, int amount) {
		applyEvent(eventId, amount, true);
	}

	private static void applyEvent(int eventId, int amount, boolean playEffect) {
		String message = getText(eventId + 45);
		if (playEffect)
			playSound(7);
		switch (eventId) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			// high 16 bits hold the count, low 16 bits the timer
			int slot = 1 + eventId;
			int value;
			if ((value = weaponAmmo[slot]) == 0) {
				// A first pickup stores amount - 1 as the count and loads a full timer from
				// clipSizes.
				value = amount - 1 << 16 | clipSizes[slot];
				if (slot == player.attributes[3])
					reloadPending = true;
			} else {
				int low = value & 0xffff;
				int high = value >> 16;
				value = low + (Math.min(high + amount, 4095) << 16);
			}
			weaponAmmo[slot] = value;
			// slot is at most 5 here, so the weapon is upgraded automatically only to a higher
			// slot.
			if (allowSpawn && player.attributes[3] < slot && slot <= 5)
				player.attributes[3] = (byte) slot;
			redrawFlags |= 4;
			break;

		case 6:
			addCash(amount);
			addMessage((new StringBuffer()).append(formatPlaceholder(amount)).append(" ").append(getText(51)).toString(), 0, false);
			// Returning here skips the generic event message shown at the end.
			return;

		case 7:
			int index;
			// speedTable holds pairs; the second value of the pair chosen by randomRange(0, 7) is
			// raised.
			speedTable[(index = randomRange(0, 7) << 1) + 1] = (short) (speedTable[index + 1] + randomRange(1, 16));
			break;

		case 8:
			wantedLevel--;

			redrawFlags |= 0x10;
			// The level never goes below 0, and the decay counter is reset with it.
			if (wantedLevel <= 0) {
				wantedPoints = 0;
				wantedLevel = 0;
			} else {
				wantedPoints = wantedThresholds[wantedLevel];
				addMessage((new StringBuffer()).append(getText(56)).append(wantedLevel).toString(), 0, true);
			}
			policeShare = policeShareByLevel[wantedLevel];
			break;

		case 9:
			// Healing by 30 is capped at the maximum in stats[1].
			player.stats[0] += 30;
			if (player.stats[0] > player.stats[1])
				player.stats[0] = player.stats[1];
			baseWeapon = player.stats[0];
			redrawFlags |= 2;
			break;

		case 5:
		default:
			break;
		}
		addMessage(message, 0, false);
	}

	public static int findHotspotIndex() {
		if (!hotspotsOpen)
			return -1;
		if (raceActive) {
			return -1;
		}
		if (triggerZones == null)
			return -1;
		int area[];
		if ((area = triggerZones[currentZone]) == null)
			return -1;
		// five ints per hotspot: x, y, ..., packed width (low) and height (high)
		for (int i = 0; i < area.length; i += 5) {
			if (player.intersects(area[i] << 8, area[i + 1] << 8, area[i] + (area[i + 4] & 0xffff) << 8,
					area[i + 1] + (area[i + 4] >>> 16) << 8)) {
				// Returns the entry number, not the array offset.
				return i / 5;
			}
		}
		return -1;
	}

	private static int findKeyDirection() {
		if (canDraw)
			for (int l = 0; l < keyStates.length; l++) {
				if (keyDirections[l] >= 0 && keyStates[l] != 0) {
					// As a side effect, bit 0x400 is cleared when the player cannot move.
					if (!player.checkMove(false))
						player.stateFlags &= ~0x400; // ~0000010000000000
					return keyDirections[l];
				}
			}
		return -1;
	}

	private static boolean shouldSkipFrame() {
		// Cutscene checks and the closing skip apply only while a level index is set.
		if (activeMission >= 0) {
			if (cutsceneTimer == 0 && checkScriptCondition()) {
				runScript();
			}
			if (closing) {
				return true;
			}
		}
		return false;
	}

	public static void restoreTimers() {
		for (int i = 1; i < 6; i++) {
			int packed;
			// A slot is refilled only when its timer (low 16 bits) is zero and its count (high 16
			// bits) is not. For example, 0x00020000 becomes 0x00010000 plus clipSizes[i].
			if (((packed = weaponAmmo[i]) & 0xffff) == 0 && (packed & 0xffff0000) != 0) {
				packed -= 65536; // 2^16
				packed &= 0xffff0000;
				packed += clipSizes[i];
				weaponAmmo[i] = packed;
			}
		}
	}

	private static boolean cycleSlot(int step) {

		if ((player.stateFlags & 8) == 8) {
			player.stateFlags &= ~8;
		}
		byte startSlot = player.attributes[3];
		do {
			player.attributes[3] += step;
			player.attributes[3] %= 6;
		} while (player.attributes[3] != 0 && weaponAmmo[player.attributes[3]] <= 0 && startSlot != player.attributes[3]);
		redrawFlags |= 4;
		if (player.attributes[3] == startSlot)
			player.attributes[3] = 0;
		if (player.attributes[3] == 5) {
			spawnAimTarget();
			return true;
		} else {
			return false;
		}
	}
    private static int boardX;
    private static long idleTime;
    static short[][] npcLayer;
    static boolean flagM;
    private static int radarOriginX;
    private static int radarOriginY;
    private static int actorBarTop;
    private static int fadePhase;
    private static int fadeProgress;
    private static byte displayedRank;
    private static String hintText;
    private static int chargeMax;
    private static final byte[] cryptKey = new byte[16];
    private static byte animStep;

    // The drawing helpers below take a point (x, y) of the 400x240 picture and draw it turned
    // by 90 degrees on the 240-wide portrait canvas: it lands at (240 - y - height, x).
    static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(240 - y - height, x, height, width);
    }

    static void fillRectMirrored(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(240 - y - height, x, height, width);
    }

    static void drawRectMirrored(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(240 - y - height, x, height, width);
    }

    // A line has no height, so its end points turn one pixel short of the rectangles: 239 - y.
    static void drawLineMirrored(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(239 - y1, x1, 239 - y2, x2);
    }

    // Angles count counter-clockwise; turning the picture by 90 degrees clockwise takes 90 off.
    static void drawArcMirrored(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(240 - y - height, x, height, width, startAngle - 90, arcAngle);
    }

    // A full turn is 256 steps (see sin and cos).
    private static int toAngle(int degrees) {
        return degrees * 256 / 360;
    }

    // The physical canvas is 240 pixels wide; the picture is turned against it.
    static int getCanvasWidth() {
        return 240;
    }

    /** Fills the rectangle with two-pixel bands blending from startColor towards endColor. */
    private static void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int endColor, int startColor, boolean vertical) {
        // steps must be non-zero. The width, or the height when vertical, has to be at least 2.
        int steps = width / 2;
        if (vertical) {
            steps = height / 2;
        }
        // Channel deltas are kept in 8.8 fixed point so small per-band steps are not lost. For
        // example, red going from 0x10 to 0x76 over 41 bands gives 26112 / 41 = 636 per band,
        // which reaches 101 at the last band.
        int stepRed = ((endColor >> 16 & 0xff) - (startColor >> 16 & 0xff) << 8) / steps;
        int stepGreen = ((endColor >> 8 & 0xff) - (startColor >> 8 & 0xff) << 8) / steps;
        int stepBlue = ((endColor & 0xff) - (startColor & 0xff) << 8) / steps;
        for (int step = 1; step <= steps; step++) {
            graphics.setColor(startColor + (step * stepRed / 256 << 16) + (step * stepGreen / 256 << 8) + step * stepBlue / 256);
            if (vertical) {
                // Bands are filled from the bottom, or the right, toward the origin, so the start
                // colour sits at the far edge.
                fillRectMirrored(graphics, x, y + height - (step << 1), width, 2);
            } else {
                fillRectMirrored(graphics, x + width - (step << 1), y, 2, height);
            }
        }
    }

    /**
     * Clears the pending dialog unless keepDialog is set. It returns false while a closing camera
     * script has not finished, and also while keepMessage is set, more frames of the current level
     * remain and scriptOpcode matches (112 when closing, 96 otherwise).
     */
    private static boolean updateMenuReturn(boolean keepMessage, boolean keepDialog) {
        if (!keepMessage) {
            font.measure(dialogText);
        }
        if (!keepDialog) {
            dialogText = "";
            charIndex = 0;
            if (closing) {
                if (runCameraScript()) {
                    closing = false;
                    pauseAllowed = false;
                    redrawFlags = 255;
                    continueScript();
                    // Returns true unless the message is kept and the script can continue at this
                    // box width.
                    if (!keepMessage || activeMission < 0 || scriptPos + 1 >= missionScripts[activeMission].length || scriptOpcode != 112) {
                        return true;
                    }
                }
            } else {
                redrawFlags = 255;
                continueScript();
                if (!keepMessage || activeMission < 0 || scriptPos + 1 >= missionScripts[activeMission].length || scriptOpcode != 96) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static void renderScreen() {
        // && binds tighter than ||. A blinkTick of 3 or more alone is enough to leave dialog mode
        // and request the 0x31 redraw bits.
        if (fadePhase == 3 && !fadeActive && fadeProgress < 0 || blinkTick >= 3) {
            noDialog = true;
            redrawFlags |= 0x31;
            fadePhase = -1;
        }

        // While closing or after game over, only the bottom strip and HUD are drawn. Nothing below
        // this point runs.
        if ((closing || gameOver) && !noDialog && gameState != 9) {
            if (!fadeActive) {
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(0);
                fillRectMirrored(screenGraphics, 0, 208, VIEW_WIDTH, HUD_HEIGHT);
                if (!raceActive || cutsceneTimer != -1) {
                    drawHud(40, -1, -1);
                }
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }
            return;
        }

        noDialog = false;
        if (falling) {
            int rawFrame;
            if (overlayTicks < 0) {
                overlayTicks = 0;
            }
            drawGradientRect(screenGraphics, 0, 57, VIEW_WIDTH, 83, 0x76D218, 0x106D41, true);
            screenGraphics.setColor(0x500751);
            drawLineMirrored(screenGraphics, 0, 57, 400, 57);
            drawLineMirrored(screenGraphics, 0, 140, 400, 140);
            font.drawString(screenGraphics, getText(60), 200, 99, 3);
            // The animation frame grows at twice the frame count per 30 ticks, minus a two-tick
            // delay. For example, with 12 frames and overlayTicks 15, the frame is 10; larger
            // values are held at the last frame.
            if ((rawFrame = (overlayTicks * sprites[18].getFrameCount(11) << 1) / 30 - 2) >= 0) {
                int frame = Math.min(rawFrame, sprites[18].getFrameCount(11) - 1);
                sprites[18].drawAnimFrame(screenGraphics, 11, frame, 100, 80, 0, 0, 0);
            }
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, 16);
            fillRectMirrored(screenGraphics, 0, 208, VIEW_WIDTH, HUD_HEIGHT);
            return;
        }

        if (confirming) {
            drawGradientRect(screenGraphics, 0, 57, VIEW_WIDTH, 83, 0x76D218, 0x106D41, true);
            screenGraphics.setColor(0x500751);
            drawLineMirrored(screenGraphics, 0, 57, 400, 57);
            drawLineMirrored(screenGraphics, 0, 140, 400, 140);
            sprites[4].drawFrame(screenGraphics, 0, 200 - sprites[4].getFrameWidth(0) / 2, 126 - font.getLineHeight(), 0);
            font.drawString(screenGraphics, getText(61), 200, 126, 3);
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, 16);
            fillRectMirrored(screenGraphics, 0, 208, VIEW_WIDTH, HUD_HEIGHT);
            return;
        }

        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        hintAge++;
        if (queuedHints > 0) {
            // While hints are queued, the oldest is removed roughly every 30 frames.
            if (hintAge > 30) {
                removeOldestMessage();
                hintAge = 0;
            } else if (colorBuffer[0] == 1) {
                redrawFlags |= 1;
            }
        }
        // When spawning is allowed, any request for bits 0x102 becomes a full redraw.
        if ((redrawFlags & 0x102) != 0 && allowSpawn) {
            redrawFlags = 255;
        }

        if (!scopeWindowOn) {
            boolean blink = wantedLevel > 0 && wantedDecay < 0 && paintCount % 2L == 0L;
            drawProgressMarkers(55, 7, wantedLevel, blink);

            if (cutsceneTimer == 0) {
                if (queuedHints > 0) {
                    if (colorBuffer[0] == 0) {
                        exitPending = true;
                    } else {
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        font.setPalette(2);
                        font.drawString(screenGraphics, hints[0], 200, 60, 17);
                    }
                }
                setClipRect(screenGraphics, 0x91, 0, 0xff, 16);
                font.setPalette(0);
                font.drawString(screenGraphics, formatPlaceholder(cash), 190, 5, 20);
            }
            if (falling || confirming || (raceActive && cutsceneTimer < 0)) {
                setClipRect(screenGraphics, 0x91, 0, 0xff, 16);
                font.drawString(screenGraphics, formatPlaceholder(cash), 190, 5, 20);
            }

            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            if (!fadeActive) {
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                if (messageText.compareTo("") != 0 && messageTicks > 0) {
                    // The font is shared, so its line spacing is restored after the message is
                    // drawn.
                    int savedSize = font.getLineSpacing();
                    short[] sizes = font.wrapText(messageText, 392, -1);
                    font.setLineSpacing(4);
                    font.setPalette(0);
                    // The height is the line count times (line height + spacing), plus one
                    // spacing. For example, 2 lines at height 12 with spacing 4 gives 36.
                    int textHeight = sizes[0] * (font.getLineHeight() + font.getLineSpacing()) + font.getLineSpacing();
                    screenGraphics.setColor(0);
                    fillRectMirrored(screenGraphics, 0, 68, VIEW_WIDTH, textHeight);
                    screenGraphics.setColor(0xff00);
                    drawLineMirrored(screenGraphics, 0, 68, 400, 68);
                    drawLineMirrored(screenGraphics, 0, textHeight + 68, 400, textHeight + 68);
                    font.drawWrapped(screenGraphics, messageText, sizes, 200, 68 + textHeight / 2, 0, -1, 3);
                    font.setLineSpacing(savedSize);
                    // The message loses 100 ticks per frame and is cleared once messageTicks reaches
                    // zero.
                    if ((messageTicks -= 100) <= 0) {
                        messageText = "";
                        messageTicks = 0;
                        charIndex = 0;
                    }
                }
            }
        }

        if (raceActive) {
            if ((redrawFlags & 0xff) == 255) {
                setClipRect(screenGraphics, 0, 240, 400, 0);
            } else if ((redrawFlags & 4) == 4) {
                setClipRect(screenGraphics, 0x137, 0xf0, 0x59, 0);
                drawValueText(380, 231, displayedRank + 1, 16, 4);
            }
        } else {
            if ((redrawFlags & 0xff) == 255) {
                setClipRect(screenGraphics, 0, 240, 400, 0);
            } else if ((redrawFlags & 4) != 0) {
                setClipRect(screenGraphics, 0x13b, 0xf0, 0x55, 0);
            }
            if (scopeWindowOn) {
                screenGraphics.setClip(0, 240, 400, 0);
                sprites[1].drawAnimFrame(screenGraphics, 3, 0, 325, 78, 0, 0, 0);
                drawValueText(380, 231, scopeShots, 15, animStep);
            } else {
                setClipRect(screenGraphics, 0x13b, 0xf0, 0x55, 0);
            }
        }

        if (!allowSpawn) {
            int absSpeed = Math.abs(player.speed);
            short limit = Actor.typeStats[Actor.currentType][6];
            setClipRect(screenGraphics, 280, 5, 80, 22);
            sprites[1].drawFrame(screenGraphics, 5, 280, 5, 0, 0, 0);
            // The speed bar fills 80 pixels in proportion to |velocity| / limit, so limit must be
            // non-zero.
            setClipRect(screenGraphics, 280, 5, (absSpeed * 80) / limit, 22);
            sprites[1].drawFrame(screenGraphics, 6, 280, 5, 0, 0, 0);

            int speed;
            // Speed is capped at the type's limit, then squared. For example, velocity 540 gives
            // 20, so 400 / cycle is shown.
            if (Math.abs(player.speed) > Math.abs(limit)) {
                speed = limit / 27;
            } else {
                speed = player.speed / 27;
            }
            int squared;
            int power = (squared = speed * speed) / cycle;
            setClipRect(screenGraphics, 273, 0, 41, 16);
            font.setPalette(0);
            font.drawString(screenGraphics, power + "", 296, 17, 33);
        }

        if (!scopeWindowOn && (!updatesFrozen || !alertShown)) {
            drawPlayerOverlays();
        }

        if (!raceActive && activeMission >= 0 && canHint
                && (chargeValue >= 0 || (cutsceneTimer == 0 && chargeTicks > 0))
                && (!scopeWindowOn || dialogText == "")) {
            int offset = -20;
            if (scopeWindowOn) {
                offset = 0;
            }
            setClipRect(screenGraphics, 0, 0 - offset, VIEW_WIDTH, 12);
            font.setPalette(0);
            if (hintText != null) {
                font.drawString(screenGraphics, hintText, 104, 6 - offset - 1, 6);
            }
            screenGraphics.setColor(0xffffff);
            fillRectMirrored(screenGraphics, 46, 2 - offset, 56, 8);
            screenGraphics.setColor(0xff0000);
            int barWidth;
            if (chargeValue < 0) {
                barWidth = (54 * chargeTicks) / chargeMax;
            } else if (chargeValue * 5 < chargeMax && paintCount % (((30 * chargeValue) / chargeMax) + 1) == 0L) {
                barWidth = 0;
            } else {
                barWidth = (54 * chargeValue) / chargeMax;
            }
            fillRectMirrored(screenGraphics, 47, 3 - offset, barWidth, 6);
            // A low charge also frames the whole screen in red and requests redraw bit 0x200.
            if ((chargeValue >= 0 && chargeValue * 5 < chargeMax) || chargeValue == 0) {
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(0xff0000);
                drawRectMirrored(screenGraphics, 0, 0, 399, 239);
                redrawFlags |= 0x200;
            }
        }

        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        if (!updatesFrozen) {
            drawOverlay();
        }

        if (companion != null && (player.stateFlags & 0x200) != 0 && !flagM) {
            drawActorBar(companion);
        }
        if (!allowSpawn && (player.stateFlags & 4) != 0) {
            drawActorBar(player);
        }

        // Bit 0x100 survives only one frame: it is cleared and turned into bit 2 for the next
        // frame. Without it, the low ten request bits are all dropped once this frame has drawn
        // them.
        if ((redrawFlags & 0x100) != 0) {
            redrawFlags = (redrawFlags &= ~0x100) | 2;
        } else {
            redrawFlags &= ~0x3ff;
        }
        // While health is below 20, this sets 0x100 every other frame. That makes the health bar
        // in drawPlayerOverlays blink.
        if (allowSpawn && player.stats[0] < 20 && (paintCount & 1L) == 0L) {
            redrawFlags |= 0x100;
        }

        // When no actor bar is shown and actorBarTop has run out, the timer restarts at 240 and
        // requests the 0x31 bits.
        if (((companion == null || (player.stateFlags & 0x200) == 0 || flagM) && (allowSpawn || (player.stateFlags & 4) == 0))
                && actorBarTop < 0) {
            actorBarTop = 240;
            redrawFlags |= 0x31;
        }
        if (enabledFlags[2]) {
            font.setPalette(2);
            font.drawString(screenGraphics, "Invincible!!!", 160, 3, 0);
        }

        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    private static void drawProgressMarkers(int startX, int startY, int selected, boolean blink) {
        boolean blinkRow = blink;
        int selectedRow = selected;
        int rowY = 7;
        int rowX = 55;
        markerInactive.setAnimation(8);
        markerInactive.y = rowY;
        itemIcon.setAnimation(8);
        itemIcon.y = rowY;
        boolean active = true;
        // Once the selected row, or the blinking last-kill row, is reached, every later row uses
        // itemIcon. Earlier rows use markerInactive.
        for (int row = 0; row < 5; row++) {
            if (row == selectedRow || (row == wantedLevel - 1 && blinkRow && paintCount / 2L % 2L == 0L)) {
                active = false;
            }
            if (active) {
                markerInactive.x = rowX;
                markerInactive.paint(screenGraphics);
            } else {
                itemIcon.x = rowX;
                itemIcon.paint(screenGraphics);
            }
            // Five markers are drawn 20 pixels apart, from x 55 to 135.
            rowX += 20;
        }
    }

    private static void drawBand(int top, int bottom) {
        int endY = bottom;
        int width = VIEW_WIDTH;
        int startY = top;
        // The band's height is the absolute distance between top and bottom, so their order does
        // not matter.
        drawGradientRect(screenGraphics, 0, startY, Math.abs(width), Math.abs(endY - startY), 0x76D218, 0x106D41, true);
    }

    private static void drawValueText(int x, int y, int prefix, int key, int suffix) {
        font.setPalette(0);
        x -= 5;
        // A prefix or suffix of -1 is left out. menuFont is used only when both are left out.
        if (prefix != -1) {
            if (suffix != -1) {
                font.drawString(screenGraphics, new StringBuffer().append(prefix).append(getText(key)).append(suffix).toString(), x, y - 1, 33);
                return;
            }
            font.drawString(screenGraphics, new StringBuffer().append(prefix).append(getText(key)).toString(), x, y - 1, 33);
            return;
        }
        if (suffix != -1) {
            font.drawString(screenGraphics, new StringBuffer().append(getText(key)).append(suffix).toString(), x, y - 1, 33);
            return;
        }
        menuFont.drawString(screenGraphics, getText(key), x, y - 1, 33);
    }

    private static void drawPlayerOverlays() {
        int sx;
        int sy;
        // Nothing is overlaid during cutscenes, after game over or when drawing is disabled.
        if (!canDraw || gameOver || cutsceneTimer != 0 || exitMenuOpen) {
            return;
        }
        if (gameState == 7 || updatesFrozen) {
            setClipRect(screenGraphics, 0, 230, 43, 10);
            int barX = 40;
            int barY = 15;
            if ((redrawFlags & 0x100) == 0 || gameState == 8) {
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                sprites[18].drawFrame(screenGraphics, 22, 15, 40, 0, 0, 0);
                // The clip width follows the health fraction. For example, 50 of 100 shows 22 of
                // the 43 pixels.
                setClipRect(screenGraphics, 16, 40, 43 * player.stats[0] / player.stats[1] + 1, 12);
                if (player.stats[0] > 0) {
                    sprites[18].drawFrame(screenGraphics, 23, 15, 40, 0, 0, 0);
                }
            }
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.setColor(0xB200BD);
            fillRectMirrored(screenGraphics, 9, 4, 30, 30);
            screenGraphics.setColor(0xB0909);
            fillRectMirrored(screenGraphics, 10, 5, 28, 28);
            screenGraphics.setColor(0x6D2973);
            drawLineMirrored(screenGraphics, 24, 5, 24, 32);
            drawLineMirrored(screenGraphics, 10, 19, 37, 19);
        }

        if (npcLayer != null) {
            for (int tile = 0; tile < blockMap.length; tile++) {
                int slot = blockMap[tile] & 0x1f;
                if (npcLayer[slot] != null) {
                    short[] segments = npcLayer[slot];
                    for (int s = 0; s < segments.length; s += 6) {
                        // Each segment takes six shorts. Entry 3 carries the owning tile in its
                        // high byte and a cryptKey index in its low nibble. Negative entries are
                        // skipped.
                        if (segments[s + 3] >= 0 && cryptKey[segments[s + 3] & 0xf] != 0 && (segments[s + 3] >> 8) == tile) {
                            sx = segments[s] + cellXOf(tile);
                            sy = segments[s + 1] + cellYOf(tile);
                            screenGraphics.setColor(0xFF8000);
                            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                            drawRadarMarker(sx - radarOriginX, sy - radarOriginY, false);
                        }
                    }
                }
            }
        }

        if (hotspotsOpen && triggerZones != null) {
            for (int row = 0; row < triggerZones.length; row++) {
                if (triggerZones[row] != null) {
                    int[] points = triggerZones[row];
                    for (int p = 0; p < points.length; p += 5) {
                        // The colour cycles from cyan to red every 16 frames; frame 15 gives pure
                        // red.
                        int shade = (int) ((255L * (paintCount & 0xFL)) / 15L);
                        screenGraphics.setColor(shade, 255 - shade, 255 - shade);
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        // Each hotspot takes five ints. Entry 4 packs width in its low 16 bits and
                        // height in its high 16 bits, so the marker lands at the centre. x and y
                        // already hold the block origin, added when the level was loaded.
                        int px = points[p] + (points[p + 4] & 0xFFFF) / 2;
                        int py = points[p + 1] + (points[p + 4] >>> 16) / 2;
                        drawRadarMarker(px - radarOriginX, py - radarOriginY, true);
                        // The target marker takes coordinates shifted into 8.8 fixed point.
                        drawTargetMarker(px << 8, py << 8, false, false, false, false);
                    }
                }
            }
        }
    }

    /** Plots a marker either on the board map or on the radar around the player. */
    private static void drawRadarMarker(int worldX, int worldY, boolean clamp) {
        int sx;
        int sy;
        if (closing) {
            return;
        }

        int sizeX;
        int sizeY;
        if (gameState == 10) {
            int absX = worldX + radarOriginX;
            int absY = worldY + radarOriginY;
            int cellX = (absX / 16) >> 8;
            int offX = absX - ((cellX << 4) << 8);
            int cellY = (absY / 16) >> 8;
            int offY = absY - ((cellY << 4) << 8);
            // In board mode the inputs are 8.8 fixed point on 16-pixel cells. For example, absX
            // 5000 gives cell 1 and remainder 904; with cellScaleX 8 that adds 8 + 1 to boardX,
            // and the -2 centres the 5x5 dot.
            sx = boardX + cellX * cellScaleX + ((offX * cellScaleX / 16) >> 8) - 2;
            sy = boardY + cellY * cellScaleY + ((offY * cellScaleY / 16) >> 8) - 2;
            sizeX = 5;
            sizeY = 5;
        } else {
            int dx = worldX + radarOriginX - (player.x >> 8);
            int dy = worldY + radarOriginY - (player.y >> 8);
            sx = dx * 17 / blockWidth;
            sy = dy * 17 / blockHeight;
            int distSq;
            // 169 is 13 squared. Points outside that radius are dropped unless clamp is set, in
            // which case both axes are scaled by 14 / sqrt(distSq) to pull them back toward
            // the rim.
            if ((distSq = sx * sx + sy * sy) >= 169) {
                if (!clamp) {
                    return;
                }
                sx = sx * 14 / sqrt(distSq);
                sy = sy * 14 / sqrt(distSq);
            }
            // Adding 5 and then 18 and 13 moves the point from player-relative to radar-box
            // coordinates. A 3x3 dot placed at x 23 and y 18 is centred on the crosshair lines at
            // x 24 and y 19 drawn in drawPlayerOverlays.
            sx += 5;
            sy += 5;
            sx += 18;
            sy += 13;
            sizeX = 3;
            sizeY = 3;
            // These limits keep the 3x3 dot inside the 28x28 inner box that starts at (10, 5).
            if (sx + 3 > 38) {
                sx = 35;
            }
            if (sx < 10) {
                sx = 10;
            }
            if (sy + 3 > 33) {
                sy = 30;
            }
            if (sy < 5) {
                sy = 5;
            }
        }
        fillRectMirrored(screenGraphics, sx, sy, sizeX, sizeY);
    }
    private static int cameraX2;
    private static boolean actionFlagF;
    private static short[][] collisionMap;
    static byte[][] raceRoutes;
    static int barCharge;
    private static int fadeStep;
    private static boolean fadeInward;
    private static boolean fadeFlagZ2;
    private static short actionMask;
    private static int lastBoxX;
    private static int lastBoxY;
    private static int lastBoxPixelWidth;
    private static int lastBoxPixelHeight;
    private static int levelSetIndex;
    private static int markerTick;
    private static boolean dialogDone;
    private static boolean assetsLoaded;
    private static boolean enemyAlive;
    static int cameraOffsetX;
    static int cameraOffsetY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollDeltaX;
    private static int scrollDeltaY;
    private static byte cameraState;
    public static int cooldown;
    private static int cameraPathId;
    private static int cameraPathRecord;
    private static int cameraPathTimer;
    static Actor activeObject;

    private static void drawTargetMarker(int targetX, int targetY, boolean above, boolean below, boolean hidden, boolean canBoost) {
        if (gameOver || gameState == 10) {
            return;
        }
        // True only when actionMask has no bits above the low five.
        int maskAll = (actionMask | 31) == 31 ? 1 : 0;
        int spawnDone = (actionMask & 2) == 2 && allowSpawn ? 1 : 0;
        // These three tests mirror canPerformAction. When canBoost is set and the action would be
        // blocked, no marker is drawn at all.
        int playerChanged = (actionMask & 16) == 16 && (player.attributes[0] != 4 || (player.stateFlags & 2048) == 0) ? 1 : 0;
        if (canBoost && maskAll != 0 && (spawnDone != 0 || playerChanged != 0)) {
            return;
        }
        int clipTop = 0;
        int clipHeight = VIEW_HEIGHT;
        // Sizes are 24.8 fixed point: 102400 is 400<<8 and 61440 is 240<<8.
        int areaHeight = 61440;
        int areaWidth = 102400;
        // While the charge bar or the timer is showing, the top 12 px are reserved, so the view
        // becomes 228 px tall (228<<8 = 58368).
        if (chargeValue >= 0 || (chargeTicks > 0 && cutsceneTimer == 0)) {
            clipTop = 12;
            clipHeight = 228;
            areaHeight = 58368;
        }
        int centerX = cameraOffsetX + areaWidth / 2;
        int centerY = cameraOffsetY + areaHeight / 2;
        int dx = targetX - centerX;
        int dy = targetY - centerY;
        if (Math.abs(dx) < areaWidth / 2 && Math.abs(dy) < areaHeight / 2) {
            setClipRect(screenGraphics, 0, clipTop, VIEW_WIDTH, clipHeight);
            // The phase index stays in 0..255 and advances 4 per frame, so the bob repeats every
            // 64 frames. The offset is applied in fixed point before the shift to pixels.
            int bobOffset = 10 * sin((markerTick << 2) & 255) / 3;
            int screenX = (targetX >> 8) + scrollX;
            int screenY = ((targetY - bobOffset) >> 8) + scrollY - 20;
            if (above) {
                if ((scriptOpcode != 8 || (actionMask & 2) == 0 || (actionMask & 4) != 0) && scriptOpcode != 88) {
                    for (int k = 0; k < 10; k++) {
                        screenGraphics.setColor(10027161);
                        drawLineMirrored(screenGraphics, screenX - (10 - k) / 3, screenY + k, screenX, screenY + k);
                        screenGraphics.setColor(13369565);
                        drawLineMirrored(screenGraphics, screenX + 1, screenY + k, screenX + 1 + (10 - k) / 3, screenY + k);
                        screenGraphics.setColor(14483660);
                        drawLineMirrored(screenGraphics, screenX - (10 - k) / 3, screenY - k, screenX, screenY - k);
                        screenGraphics.setColor(16738047);
                        drawLineMirrored(screenGraphics, screenX + 1, screenY - k, screenX + 1 + (10 - k) / 3, screenY - k);
                    }
                }
            } else if (!below) {
                if (scriptOpcode == 40 && companion != null && !allowSpawn && missionTarget == null) {
                    return;
                }
                int startY = screenY - 7;
                for (int step = 0; step < 15; step++) {
                    drawLineMirrored(screenGraphics, screenX - (15 - step) / 3, startY + step, screenX + (15 - step) / 3, startY + step);
                }
            }
            return;
        }
        if (scopeWindowOn || hidden || messageTicks > 0) {
            return;
        }
        // Picks which screen edge the off-screen arrow sits on by comparing the offset against the
        // 400x240 aspect ratio. Integer division makes offsets under 240 or 400 count as 0, and a
        // tie goes to the side edges.
        if (Math.abs(dx / 240) < Math.abs(dy / 400)) {
            long angle;
            // The long arithmetic keeps 190*dx*400 from overflowing int. The off-screen test means
            // |dy| is at least 400 in this branch, so the divisor is never zero. Example: at
            // dx*400 == dy*240 this gives 200+190 = 390, 10 px inside the right edge.
            int edgeX = (int) (angle = 200L + 190L * dx * 400L / Math.abs(dy * 240));
            int baseY;
            int dir;
            if (dy > 0) {
                // Keeps all 10 rows of the triangle inside the clip area. The bottom row lands at
                // clipTop+clipHeight-2.
                baseY = clipTop + clipHeight - 10 - 1;
                dir = 1;
            } else {
                baseY = clipTop + 10;
                dir = -1;
            }
            for (int k = 0; k < 10; k++) {
                drawLineMirrored(screenGraphics, edgeX - (10 - k), baseY + k * dir, edgeX + (10 - k), baseY + k * dir);
            }
            screenGraphics.setColor(16777215);
            drawLineMirrored(screenGraphics, edgeX - 10, baseY, edgeX, baseY + dir * 10);
            drawLineMirrored(screenGraphics, edgeX + 10, baseY, edgeX, baseY + dir * 10);
            drawLineMirrored(screenGraphics, edgeX - 10, baseY, edgeX + 10, baseY);
            // The text shows on half the frames and drains markerTextTimer by 100 each time it shows.
            // It sits on the screen side of the arrow.
            if (canBoost && markerTextTimer > 0 && paintCount % 8L < 4L) {
                markerTextTimer -= 100;
                font.setPalette(2);
                if ((companion == null || (player.stateFlags & 512) == 0 || flagM) && (allowSpawn || (player.stateFlags & 4) == 0)) {
                    if (dir == 1) {
                        font.drawString(screenGraphics, getText(44), edgeX, baseY - 3, 33);
                        return;
                    } else {
                        font.drawString(screenGraphics, getText(44), edgeX, baseY + 3, 17);
                        return;
                    }
                }
            }
        } else {
            long angle;
            // In this branch the off-screen test forces dx to be nonzero. With clipTop 0 and
            // clipHeight 240, a corner direction gives 120+110 = 230, 10 px above the bottom.
            int edgeY = (int) (angle = clipHeight / 2 + clipTop + (long)((clipHeight - 20) / 2) * dy * clipHeight / Math.abs(dx * 400));
            int baseX;
            int dir;
            if (dx > 0) {
                baseX = 389;
                dir = 1;
            } else {
                baseX = 10;
                dir = -1;
            }
            for (int k = 0; k < 10; k++) {
                drawLineMirrored(screenGraphics, baseX + k * dir, edgeY - (10 - k), baseX + k * dir, edgeY + (10 - k));
            }
            screenGraphics.setColor(16777215);
            drawLineMirrored(screenGraphics, baseX, edgeY - 10, baseX + dir * 10, edgeY);
            drawLineMirrored(screenGraphics, baseX, edgeY + 10, baseX + dir * 10, edgeY);
            drawLineMirrored(screenGraphics, baseX, edgeY - 10, baseX, edgeY + 10);
            if (canBoost && markerTextTimer > 0 && paintCount % 8L < 4L) {
                markerTextTimer -= 100;
                font.setPalette(2);
                if ((companion == null || (player.stateFlags & 512) == 0 || flagM) && (allowSpawn || (player.stateFlags & 4) == 0)) {
                    if (dir == 1) {
                        font.drawString(screenGraphics, getText(44), baseX - 2, edgeY, 10);
                        return;
                    }
                    font.drawString(screenGraphics, getText(44), baseX + 2, edgeY, 6);
                }
            }
        }
    }

    private static void drawActorBar(Actor actor) {
        int barWidth;
        int barColor;
        int cx = (actor.x >> 8) + scrollX;
        // The bar is kept at least 41 px from the top: the 16 px floor plus 25.
        int cy = Math.max((actor.y - actor.stats[9] >> 8) + scrollY, 16) + 25;
        if (cy - 4 <= 0) {
            cy += 0 - cy + 12;
        }
        int charge = barCharge;
        int textId;
        if (actor.attributes[0] == 4) {
            textId = 61;
            barColor = 255;
        } else {
            if (actor.attributes[0] == 6) {
                // In state 6 the same charge fills the bar twice as fast.
                charge <<= 1;
                textId = 64;
            } else {
                textId = 63;
            }
            barColor = 16746029;
        }
        // The bar fills at 16 px per 500 charge and is capped at 48. Example: 1000 gives 32, 1500
        // or more gives 48.
        if ((barWidth = (charge << 4) / 500) > 48) {
            barWidth = 48;
        }
        screenGraphics.setColor(16777215);
        // The white frame is 50 px wide, one pixel around the 48 px interior.
        fillRectMirrored(screenGraphics, cx - 24 - 1, cy - 3, 50, 6);
        screenGraphics.setColor(barColor);
        fillRectMirrored(screenGraphics, cx - 24, cy - 2, barWidth, 4);
        font.measure(getText(textId));
        screenGraphics.setColor(0);
        fillRectMirrored(screenGraphics, cx - Sprite.textWidth / 2 - 1, cy - font.getLineHeight() - 7, Sprite.textWidth + 2, font.getLineHeight());
        actorBarTop = cy - 11;
        font.drawString(screenGraphics, getText(textId), cx, cy - font.getLineHeight() / 2 - 2, 33);
    }

    /**
     * hints and colorBuffer act as a queue of at most 5 entries, with queuedHints as the count.
     * replace overwrites the front entry and leaves the rest.
     */
    static void addMessage(String text, int color, boolean replace) { getText(89);
        if (replace) {
            hintAge = 0;
            hints[0] = text;
            colorBuffer[0] = color;
            if (queuedHints == 0) {
                queuedHints = 1;
            }
            redrawFlags |= 1;
        } else {
            queuedHints++;
            // A single removal suffices, because the count can exceed 5 by at most one here.
            while (queuedHints > 5) {
                removeOldestMessage();
            }
            hints[queuedHints - 1] = text;
            colorBuffer[queuedHints - 1] = color;
            if (queuedHints == 1) {
                hintAge = 0;
                redrawFlags |= 1;
            }
        }
    }

    private static void removeOldestMessage() {
        if (queuedHints > 0) {
            queuedHints--;
            // The last slot keeps a stale copy after the shift, but the count no longer covers it.
            for (int i = 1; i < 5; i++) {
                hints[i - 1] = hints[i];
                colorBuffer[i - 1] = colorBuffer[i];
            }
            redrawFlags |= 1;
        }
    }

    private static void clearMessages() {
        while (queuedHints > 0) {
            removeOldestMessage();
        }
    }

    /**
     * Phase 1 lasts 5 updates at 100 per call. updateFade then stretches phase 2.
     */
    private static void startFade(boolean inward) {
        fadeInward = inward;
        fadeActive = true;
        fadeStep = 500;
        fadePhase = 1;
        fadeProgress = 0;
    }

    private static void updateFade() {
        if (fadePhase == 3) {
            updatesFrozen = false;
            fadeActive = false;
            redrawFlags = 255;
            fadeInward = false;
            if (fadeFlagZ2) {
                fadeFlagZ2 = false;
            }
            return;
        }
        // Phase 2 runs 1500, or 2000 when fading inward, so 15 or 20 updates. Phase 3 draws
        // nothing and ends the fade on the next call.
        if ((fadeStep -= 100) <= 0) {
            fadePhase++;
            fadeStep = 500;
            if (fadePhase == 2) {
                fadeStep += 1000;
            }
            if (fadeInward) {
                redrawFlags |= 255;
                fadeStep += 500;
                messageTicks = 0;
            }
        }
        switch (fadePhase) {
            case 0:
                break;
            case 1:
                // This 120 seeds the outward phase: the two white bars start at 120 px each,
                // covering the full 240 px height.
                fadeProgress = 120;
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(16777215);
                fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                break;
            case 2:
                if (fadeInward) {
                    setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    screenGraphics.setColor(0);
                    fillRectMirrored(screenGraphics, 0, 0, 400, 0);
                    fillRectMirrored(screenGraphics, 0, 240, 400, 0);
                    // Level 0 takes its description strings from 599 onward; the other levels take
                    // theirs from 568, offset by the current step.
                    String text = new StringBuffer().append("\\0").append(getText(235)).append(" ").append(missionNumbers[levelIndex][currentLevelStep])
                        .append(":\n\n").append("\\0").append(getText((levelIndex == 0 ? 599 : 568) + currentLevelStep)).toString();
                    short[] layout = font.wrapText(text, 392, -1);
                    font.setLineSpacing(4);
                    // The box fits every laid-out line at full pitch plus one extra line height.
                    int boxHeight = layout[0] * (font.getLineHeight() + font.getLineSpacing()) + font.getLineHeight();
                    drawGradientRect(screenGraphics, 0, 30, VIEW_WIDTH, boxHeight, 15724288, 5596672, true);
                    font.drawWrapped(screenGraphics, text, layout, 200, 30 + (boxHeight >> 1), 0, -1, 3);
                    font.setPalette(0);
                    break;
                } else {
                    if (fadeProgress <= 0 || fadeProgress >= 240) {
                        redrawFlags = 255;
                    }
                    // The bars shrink 24 px per call, 120 to 0 in 5 calls. The full redraw starts
                    // once they reach zero.
                    if ((fadeProgress -= 24) <= 0) {
                        fadeProgress = 0;
                    }
                    setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    screenGraphics.setColor(16777215);
                    fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, fadeProgress);
                    fillRectMirrored(screenGraphics, 0, VIEW_HEIGHT - fadeProgress, VIEW_WIDTH, fadeProgress);
                    break;
                }
        }
    }

    private static int findNearbyTarget() {
        if (activeMission < 0 && cutsceneTimer == 0) {
            if (currentRow < 0) {
                return -1;
            }
            int base;
            // Each row spans 30 consecutive slots, and the returned step is relative to the row
            // start (0..29).
            int end = (base = currentRow * 30) + 30;
            for (int index = base; index < end; index++) {
                int bits;
                // two state bits per slot, four slots per byte
                if (((bits = ((missionStates[index / 4] & 255) >> ((index % 4) << 1)) & 3) & 1) == 1) {
                    int targetX = zonePlaceX(missionScripts[index - base][3], missionScripts[index - base][2]);
                    int targetY = zonePlaceY(missionScripts[index - base][3], missionScripts[index - base][2]);
                    int extentX = zonePlaceWidth(missionScripts[index - base][3], missionScripts[index - base][2]);
                    int extentY = zonePlaceHeight(missionScripts[index - base][3], missionScripts[index - base][2]);
                    // The trigger area is 24 px square (6144 = 24<<8) from the slot origin.
                    if (player.intersects(targetX, targetY, targetX + 6144, targetY + 6144)) {
                        if (wantedLevel == 0) {
                            // Slot 0 of the row keeps the player in place. Every other slot moves
                            // the player to the area centre and centres the camera on them (51200
                            // and 30720 are half of 400 and 240 in fixed point).
                            if (index != base) {
                                player.x = targetX + ((extentX << 8) >> 1);
                                player.y = targetY + ((extentY << 8) >> 1);
                                setCamera(player.x - 51200, player.y - 30720);
                                startFade(true);
                            }
                            enemyAlive = true;
                            currentLevelStep = index - base;
                            messageTicks = 0;
                            objectiveText = "";
                            messageText = "";
                            return currentLevelStep;
                        }
                        // While kills are pending, messageTicks keeps the warning from being
                        // reposted until it runs out.
                        if (messageTicks == 0) {
                            messageText = objectiveText = getText(256);
                            messageTicks = 3000;
                        }
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    private static void loadAssets(boolean done) {
        if (assetsLoaded) {
            return;
        }
        assetsLoaded = true;
        dialogDone = done;
        System.gc();
        // Every loadResource is followed by its loadSet calls and a releaseAssets before the next
        // resource. Keep new loads inside such a pair.
        openPack("/k");
        loadSprite(15, 3, 1, true, true);
        closePack();
        openPack("/i");
        loadSprite(3, 1, 1, true, true);
        closePack();
        System.gc();
        System.gc();
        openPack("/k");
        loadSprite(12, 0, 1, true, true);
        loadSprite(13, 1, 1, true, true);
        closePack();
        System.gc();
    }

    /**
     * Runs the per-update action of the current script step, chosen by scriptOpcode. Operands are read
     * from missionScripts[activeMission] after scriptPos.
     */
    private static void updateScriptStep() {
        if (activeMission < 0 || cutsceneTimer != 0) {
            return;
        }
        short[] script = missionScripts[activeMission];
        // chargeTicks is a countdown at 100 per update. On expiry, step 72 completes the level and
        // every other step calls failMissionStep.
        if (chargeTicks > 0 && (messageText == "" || !allowSpawn)) {
            if (!scopeWindowOn || dialogText == "") {
                chargeTicks -= 100;
            }
            if (scriptOpcode == 72) {
                if (chargeTicks <= 0) {
                    flagM = true;
                    runScript();
                    canHint = true;
                }
                return;
            }
            if (chargeTicks <= 0) {
                failMissionStep();
                return;
            }
        }
        switch (scriptOpcode) {
            case 1:
            case 16:
            case 32:
                centerOnFocus();
            return;
            case 3:
                if (missionTarget == null) {
                    chargeValue = -1;
                    return;
                }
                centerOnFocus();
                if (missionTarget.stats[0] <= missionTarget.stats[1]) {
                    return;
                }
            return;
            case 4:
                // Without spawning, this only mirrors the target's stats into the charge bar. With
                // spawning, chargeValue counts down by 100 per update.
                if (!allowSpawn) {
                    chargeValue = missionTarget.stats[0];
                    chargeMax = missionTarget.stats[1];
                    hintText = getText(74);
                    redrawFlags |= 32;
                    return;
                }
                if (chargeValue > 0 && (chargeValue -= 100) <= 0) {
                    pushNearbyActors(missionTarget.x, missionTarget.y, 100, 53333, null);
                    if (missionTarget != null) {
                        missionTarget.performAction(8, null);
                    }
                    if (player.stats[0] <= 0) {
                        failMissionStep();
                        return;
                    }
                    // -1 hides the charge bar, since drawTargetMarker only reserves space for
                    // values of 0 or more.
                    chargeValue = -1;
                    runScript();
                    return;
                }
            return;
            case 43:
                if (messageTicks == 0) {
                    runScript();
                    return;
                }
            return;
            case 44:
                if (!hotspotsOpen) {
                    runScript();
                }
            return;
            case 33:
                companion = findNearestActor(3, 30000);
                player.performAction(1, companion);
            return;
            case 34:
                player.speed = 0;
                player.needsRedraw = true;
                player.performAction(2, null);
            return;
            case 40:
                Actor actor;
                // Example: with stats[1] 500, failMissionStep runs once stats[0] falls below 400.
                if (missionNumbers[levelIndex][currentLevelStep] == 20 && (actor = findActor(3, -1, 0)).stats[0] < actor.stats[1] * 80 / 100) {
                    failMissionStep();
                }
            return;
            case 193:
                if (allowSpawn) {
                    if (cooldown < 0) {
                        runScript();
                        return;
                    }
                    updateCamera();
                    return;
                }
            return;
            case 39:
                int pos = scriptPos + 1;
                if (allowSpawn) {
                    failMissionStep();
                    return;
                }
                if (wantedLevel == script[pos+1]) { // kill target
                    runScript();
                    return;
                }
            return;
            case 45:
                pos = scriptPos + 1;
                // The cost is taken only when it can be paid in full, and the step completes in
                // the same update.
                if (cash >= script[pos+1]) { // need money
                    cash -= script[pos+1];
                    redrawFlags = 255;
                    runScript();
                    return;
                }
            return;
            case 197:
                for(Actor candidate = actorLists[3]; candidate != null; candidate = candidate.next) {
                    if(missionScripts[activeMission][scriptPos + 3] == candidate.tag) {
                        missionTarget = candidate;
                        break;
                    }
                }
                
                // If no listed actor matches the id, missionTarget keeps whatever it held before.
                if(missionTarget != null) {
                    missionTarget.stats[0] = (short) (missionTarget.stats[0] / 4);
                    missionTarget.performAction(10, missionTarget);
                    Actor effect;
                    (effect = obtainActor(0)).init((byte) 2, missionTarget.x >> 8, missionTarget.y >> 8, sprites[21], 23, (byte) 2, 2048);
                    effect.stats[9] = 1;
                    runScript();
                    return;
                }
                return;
            case 41:
                blockInput = true;
                wantedLevel = 0;
                companion = findNearestActor(3, 30000);
                player.performAction(14, companion);
            return;
            case 42:
                pos = scriptPos + 1;
                // The operands are type, id and percentage. Example: stats[1] 200 with 25
                // completes at 50 or less.
                if ((actor = findActor(script[pos+1], -1, script[pos+2])) != null && actor.stats[0] <= actor.stats[1] * script[pos+3] / 100) {
                    runScript();
                    return;
                }
            return;
            case 195:
                // The first update only sets the status. Completion is checked on later updates.
                if (player.getStatus() != script[scriptPos + 2]) {
                    player.setStatus(script[scriptPos + 2]);
                    return;
                }
                if (player.isDone()) {
                    runScript();
                    return;
                }
            return;
        }
        return;
    }

    /**
     * Reports whether the current step, selected by scriptOpcode, has met its condition. Steps 8 and
     * 88 use the box stored in boxOffsetX/Y, with the width and height in pixels shifted into
     * fixed point.
     */
    private static boolean checkScriptCondition() {
        switch (scriptOpcode) {
            case 1:
            case 3:
            case 4:
            case 16:
            case 32:
                if (canPerformAction() && missionTarget == null) {
                    return true;
                }
                return false;
            case 2:
                Actor actor;
                for (actor = actorLists[2]; actor != null; actor = actor.next) {
                    if ((actor.stateFlags & 2048) != 0) {
                        return false;
                    }
                }
                return true;
            case 8:
                if (canPerformAction() && player.intersects(boxOffsetX, boxOffsetY, boxOffsetX + (boxPixelWidth << 8), boxOffsetY + (boxPixelHeight << 8)) && (player.stateFlags & 256) == 0) {
                    if (allowSpawn) {
                        Actor first = player;
                        Actor second = player;
                        player.speed = 0;
                        second.velocityY = 0;
                        first.velocityX = 0;
                        player.halt();
                    }
                    return true;
                }
                return false;
            case 24:
                if (!canPerformAction()) {
                    return false;
                }
                for (actor = actorLists[0]; actor != null; actor = actor.next) {
                    if (actor.attributes[0] == 2 && (actor.stateFlags & 2048) != 0) {
                        return false;
                    }
                }
                return true;
            case 88:
                if (player.intersects(boxOffsetX, boxOffsetY, boxOffsetX + (boxPixelWidth << 8), boxOffsetY + (boxPixelHeight << 8))) {
                    // Each route record in raceRoutes[levelSetIndex] starts with its own payload
                    // length, so a leading byte of 3 moves the cursor 4 bytes. The player must be
                    // present in raceSlots, otherwise the scan below runs past the end.
                    playerCheckpoint += raceRoutes[levelSetIndex][playerCheckpoint] + 1;
                    int index;
                    for (index = 0; raceSlots[index] != player; index++) {}
                    racerCheckpoints[index] = playerCheckpoint;
                    // Reaching the end of the route data completes the step. Otherwise the current
                    // box is copied into the lastBox fields before setRouteAttributes runs.
                    if (playerCheckpoint >= raceRoutes[levelSetIndex].length) {
                        return true;
                    }
                    sortRanking();
                    addMessage(getText(100), 1, true);
                    lastBoxX = boxOffsetX;
                    lastBoxY = boxOffsetY;
                    lastBoxPixelWidth = boxPixelWidth;
                    lastBoxPixelHeight = boxPixelHeight;
                    setRouteAttributes();
                }
                return false;
            case 112:
                if ((player.stateFlags & 256) == 0) {
                    player.setMode(0);
                }
                player.halt();
                // -25 is ~24, so this clears flag 16 and flag 8 and then sets flag 8 again; the
                // net effect is flag 16 cleared and flag 8 set.
                if (stepCount < 0) {
                    player.stateFlags &= -25;
                    player.stateFlags |= 8;
                }
                short[] path = cameraScripts[cameraPathId];
                boolean finished;
                // Button A skips the whole camera path. Setting cameraPathRecord to the path length
                // marks it finished.
                if (PointerInput.checkButtonA()) {
                    cameraState = 0;
                    scrollStartX = (activeObject = player).getX() - 51200;
                    scrollStartY = activeObject.getY() - 30720;
                    scrollDeltaX = 0;
                    scrollDeltaY = 0;
                    setCamera(scrollStartX, scrollStartY);
                    cameraPathRecord = path.length;
                    finished = true;
                } else if (cameraPathRecord >= path.length) {
                    cameraState = 0;
                    activeObject = player;
                    finished = true;
                } else if (cameraState == 2) {
                    finished = false;
                } else {
                    switch (path[cameraPathRecord + 1]) {
                        case 0:
                        case 1:
                        case 2:
                            setCamera(scrollStartX, scrollStartY);
                            cameraState = 3;
                            finished = runCameraScript();
                            break;
                        case 6:
                            if (activeObject == null) {
                                finished = true;
                                break;
                            }
                            updateCameraTarget();
                            // A positive operand waits on the cameraPathTimer countdown. Otherwise the
                            // step waits until the followed object's state[2] becomes -1.
                            if (path[cameraPathRecord + 2] > 0) {
                                if ((cameraPathTimer -= 100) > 0) {
                                    finished = false;
                                    break;
                                }
                                finished = runCameraScript();
                                break;
                            }
                            if (activeObject.attributes[2] != -1) {
                                finished = false;
                                break;
                            }
                            finished = runCameraScript();
                            break;
                        case 7:
                            if ((cameraPathTimer -= 100) > 0) {
                                finished = false;
                                break;
                            }
                            finished = runCameraScript();
                            break;
                        case 8:
                            // Shrinks the visible window over 9 updates toward the centre of the
                            // 400x176 band. Example: at cameraPathTimer 5 the window is 200x88 at (100,
                            // 76).
                            if (++cameraPathTimer * 3 < 30) {
                                int boxW = VIEW_WIDTH - VIEW_WIDTH * cameraPathTimer * 3 / 30;
                                int boxH = 176 - 176 * cameraPathTimer * 3 / 30;
                                int boxX = 0 + (VIEW_WIDTH - boxW) / 2;
                                int boxY = 32 + (176 - boxH) / 2;
                                setClipRect(screenGraphics, 0, 32, VIEW_WIDTH, 176);
                                screenGraphics.setColor(0);
                                fillRectMirrored(screenGraphics, 0, 32, VIEW_WIDTH, 176);
                                setClipRect(screenGraphics, boxX, boxY, boxW, boxH);
                                finished = false;
                                break;
                            }
                            finished = runCameraScript();
                            break;
                        case 9:
                            // Command 9 never finishes by itself; only the skip button ends the
                            // path.
                            finished = false;
                            break;
                        default:
                            finished = runCameraScript();
                            break;
                    }
                }
                if (finished) {
                    closing = false;
                    pauseAllowed = false;
                    redrawFlags = 255;
                    return true;
                }
                return false;
            case 168:
                for (actor = actorLists[2]; actor != null; actor = actor.next) {
                    if ((actor.stateFlags & 2048) != 0 && (actor.stateFlags & 4096) == 0) {
                        return false;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Each actionMask bit forbids the action under one condition. Bit 1 forbids it without
     * spawning, bit 2 with spawning, bit 4 while the player holds items, bit 8 after any kill, and
     * bit 16 unless the player is in state 4 with flag 2048.
     */
    private static boolean canPerformAction() {
        if ((actionMask & 2) == 2 && allowSpawn || (actionMask & 1) == 1 && !allowSpawn || (actionMask & 4) == 4 && player.getItemCount() != 0 || (actionMask & 8) == 8 && wantedLevel > 0 || (actionMask & 16) == 16 && (player.attributes[0] != 4 || (player.stateFlags & 2048) == 0)) {
            return false;
        }
        return true;
    }
    private static boolean exitRequested;
    static Actor targetActor;
    static Actor lockActor;
    private static byte animState;
    private static int markerEdge;
    private static Actor enemyActor;
    static int activeCount;
    static int listSize;

    private static void drawMarkers() {
        Graphics g = screenGraphics;
        int fadeVal;
        int red;
        markerTick++;
        if (!scopeWindowOn && cutsceneTimer == 0) {
            if (currentRow >= 0) {
                if (activeMission >= 0) {
                    if (scriptOpcode == 40 || scriptOpcode == 4 || scriptOpcode == 8 || scriptOpcode == 88) {
                        // This is true only when actionMask has no bits outside the low five. A
                        // negative short always makes it false.
                        boolean maskAll = (actionMask | 31) == 31;
                        boolean spawnDone = (actionMask & 2) == 2 && allowSpawn;
                        boolean playerChanged = (actionMask & 0x10) == 16 && (player.attributes[0] != 4 || (player.stateFlags & 2048) == 0);
                        // The box is skipped only when every mask bit is low and either the spawn
                        // condition or the player condition holds. The same test appears in
                        // drawTargetMarkers and again for step[pos + 1] in onActorEvent.
                        if (!maskAll || !spawnDone && !playerChanged) {
                            // The offsets are 8-bit fixed point. For example, 0x1400 >> 8 gives 20
                            // pixels.
                            int boxX = boxOffsetX >> 8;
                            int boxY = boxOffsetY >> 8;
                            int mx = boxX + scrollX;
                            int my = boxY + scrollY;
                            // This culls against the 400x240 view, using boxPixelWidth as the width and
                            // boxPixelHeight as the height.
                            if (mx < VIEW_WIDTH && mx + boxPixelWidth >= 0 && my < VIEW_HEIGHT && my + boxPixelHeight >= 0) {
                                if (markerEdge == 255 || markerEdge == -1) {
                                    g.setColor(16733695);
                                    // The two outlines are 27 and 25 pixels wide and are centred
                                    // on the box. For boxPixelWidth 15, (25 - 15) >> 1 = 5, so the
                                    // outer one starts at mx - 6.
                                    if (scriptOpcode != 40 && boxPixelWidth <= 20) {
                                        for (int i = 0; i < 2; ++i) {
                                            drawArcMirrored(
                                                g,
                                                mx - 1 - (25 - boxPixelWidth >> 1) + i,
                                                my - 1 - (25 - boxPixelHeight >> 1) + i,
                                                27 - (i << 1),
                                                27 - (i << 1),
                                                0,
                                                360
                                            );
                                        }
                                    } else {
                                        for (int i = 0; i < 2; ++i) {
                                            int rectX = mx - 1 - (50 - boxPixelWidth >> 1) + i;
                                            int rectY = my - 1 - (50 - boxPixelHeight >> 1) + i;
                                            int rectSize = 52 - (i << 1);
                                            // the screen is rotated: x and y swap and y is mirrored against the height
                                            g.drawRoundRect(
                                                screenHeight - rectY - rectSize,
                                                rectX,
                                                rectSize,
                                                52 - (i << 1),
                                                5,
                                                5
                                            );
                                        }
                                    }
                                } else {
                                    // Skipping every tenth frame makes the edge markers blink.
                                    if (markerTick % 10 != 0) {
                                        // markerEdge values 0, 4 and 8 pick frames 6, 7 and 8. Any
                                        // other value draws along the bottom edge.
                                        cursorSprite.setAnimation(6 + (markerEdge >> 2));

                                        for (int i = 0; i < 4; ++i) {
                                            if (markerEdge == 0) {
                                                cursorSprite.x = mx + boxPixelWidth;
                                                // (2i + 1) / 8 spreads the four markers at 1/8, 3/8,
                                                // 5/8 and 7/8 of the edge. For boxPixelHeight 40 that
                                                // gives offsets 5, 15, 25 and 35.
                                                cursorSprite.y = my + (i * 2 + 1) * boxPixelHeight / 8;
                                            } else if (markerEdge == 8) {
                                                cursorSprite.x = mx;
                                                cursorSprite.y = my + (i * 2 + 1) * boxPixelHeight / 8;
                                            } else if (markerEdge == 4) {
                                                cursorSprite.x = mx + (i * 2 + 1) * boxPixelWidth / 8;
                                                cursorSprite.y = my;
                                            } else {
                                                cursorSprite.x = mx + (i * 2 + 1) * boxPixelWidth / 8;
                                                cursorSprite.y = my + boxPixelHeight;
                                            }

                                            cursorSprite.paint(g);
                                        }
                                    }
                                }
                            }

                            mx = (lastBoxX >> 8) + scrollX;
                            my = (lastBoxY >> 8) + scrollY;
                            if (mx < VIEW_WIDTH && mx + lastBoxPixelWidth >= 0 && my < VIEW_HEIGHT && my + lastBoxPixelHeight >= 0) {
                                // Only frames 1 and 3 of markerTick set the colour. On other
                                // frames after frame 2, the second box position collapses to -1.
                                if (markerTick != 1 && markerTick != 3) {
                                    if (markerTick > 2) {
                                        lastBoxX = -1;
                                        lastBoxY = -1;
                                    }

                                    return;
                                }

                                g.setColor(16777215);
                                return;
                            }
                        }
                    }
                } else {
                    // Each row covers 30 entries, packed two bits per entry with four entries per
                    // byte. Entry 37 is in byte 9 at shift 2, and only the low bit of each pair is
                    // tested.
                    int rowStart = currentRow * 30;
                    int rowEnd = rowStart + 30;

                    for (int index = rowStart; index < rowEnd; ++index) {
                        if ((((missionStates[index / 4] & 255) >> (index % 4 << 1)) & 1) == 1) {
                            // missionScripts is indexed relative to the row, so it needs at least 30
                            // rows with five or more columns.
                            short tileCol = missionScripts[index - rowStart][3];
                            short tileRow = missionScripts[index - rowStart][2];
                            projX = zonePlaceX(tileCol, tileRow);
                            projY = zonePlaceY(tileCol, tileRow);
                            int worldX = projX >> 8;
                            int worldY = projY >> 8;
                            int screenX = worldX + scrollX;
                            int screenY = worldY + scrollY;
                            // The cull box adds 2 pixels to the 26x14 marker for the ring
                            // outlines.
                            if (screenX <= VIEW_WIDTH && screenX + 26 + 2 >= 0 && screenY <= VIEW_HEIGHT && screenY + 14 + 2 >= 0) {
                                // The phase wraps at 256, so the colour cycle repeats roughly
                                // every 43 frames at a step of 6.
                                fadeVal = sin(markerTick * 6 & 255) * 255 / 256;
                                red = 127 + (fadeVal / 2);
                                int green = 191 + (fadeVal / 4);
                                g.setColor(red, green, 255);
                                if (gameState == 10) {
                                    fillRectMirrored(g, screenX, screenY, 26, 14);
                                } else {
                                    // These are three concentric ellipses, each 2 pixels smaller
                                    // and 1 pixel further in.
                                    for (int ring = 0; ring < 3; ++ring) {
                                        drawArcMirrored(g, screenX + ring, screenY + ring + 6, 26 - (ring << 1), 14 - (ring << 1), 0, 360);
                                    }

                                    int frame;
                                    // A negative value in column 4 means no icon is drawn.
                                    // Otherwise the sprite frame is that value plus 2.
                                    if ((frame = missionScripts[index - rowStart][4]) >= 0) {
                                        int iconY = screenY - ((10 * sin(markerTick * 10 & 255) / 3 >> 8) + 20);
                                        frame += 2;
                                        cursorSprite.setAnimation(frame);
                                        cursorSprite.x = screenX + 13;
                                        cursorSprite.y = iconY + 14 + 8;
                                        cursorSprite.paint(g);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawTargetMarkers() {
        if (!scopeWindowOn && cutsceneTimer == 0 && currentRow >= 0 && !falling && !confirming && !gameOver && canDraw) {
            if (activeMission >= 0) {
                if (scriptOpcode == 40 || scriptOpcode == 4 || scriptOpcode == 8 || scriptOpcode == 88) {
                    boolean maskAll = (actionMask | 0x1f) == 31;
                    boolean spawnDone = (actionMask & 2) == 2 && allowSpawn;
                    boolean playerChanged = (actionMask & 0x10) == 16 && (player.attributes[0] != 4 || (player.stateFlags & 0x800) == 0);
                    if (!maskAll || !spawnDone && !playerChanged) {
                        screenGraphics.setColor(16711935);
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        drawRadarMarker((boxOffsetX >> 8) - radarOriginX + boxPixelWidth / 2, (boxOffsetY >> 8) - radarOriginY + boxPixelHeight / 2, true);
                    }
                    // The low four bits of the frame counter ramp this from 0 to 255 over 16
                    // frames. For example, 8 gives 8 * 255 / 15 = 136.
                    int pulse = (int) ((paintCount & 0xfL) * 255L / 15L);
                    screenGraphics.setColor(pulse, 0, pulse);
                    // Positions are in 8-bit fixed point. Half the box size is shifted up to
                    // match, and 4096 is 16 pixels, so the arrow sits 16 pixels above the box
                    // centre.
                    drawTargetMarker(boxOffsetX + (boxPixelWidth / 2 << 8), boxOffsetY + (boxPixelHeight / 2 << 8) - 4096, true, false, false, true);
                    // Only box type 40 goes on to the actor markers. Types 4, 8 and 88 stop here.
                    if (scriptOpcode != 40) {
                        return;
                    }
                }
                if (missionTarget != null && (missionTarget.stateFlags & 0x800) != 0 && missionTarget != lockActor
                        || missionTarget == null && (scriptOpcode == 2 || scriptOpcode == 42)) {
                    if (scriptOpcode != 1 && scriptOpcode != 2 && scriptOpcode != 3) {
                        screenGraphics.setColor(16776960);
                    } else {
                        screenGraphics.setColor(16776960);
                    }
                    setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    int pulse = (int) ((paintCount & 0xfL) * 255L / 15L);
                    if (missionTarget == null) {
                        if (scriptOpcode == 2 || scriptOpcode == 42) {
                            for (int bucket = 0; bucket < 4; bucket++) {
                                for (Actor actor = actorLists[bucket]; actor != null; actor = actor.next) {
                                    if ((actor.stateFlags & 0x800) == 2048 && actor != player && actor.attributes[0] == 9) {
                                        int targetX = actor.getCenterX();
                                        int targetY = actor.getCenterY();
                                        screenGraphics.setColor(16711680);
                                        drawRadarMarker((targetX >> 8) - radarOriginX, (targetY >> 8) - radarOriginY, true);
                                        screenGraphics.setColor(pulse, 0, 0);
                                        drawTargetMarker(targetX, targetY - 4096, false, false, false, false);
                                    }
                                }
                            }
                        }
                    } else {
                        int targetX = missionTarget.getCenterX();
                        int targetY = missionTarget.getCenterY();
                        if (scriptOpcode != 1 && scriptOpcode != 3) {
                            screenGraphics.setColor(pulse, pulse, 0);
                        } else {
                            screenGraphics.setColor(pulse, 0, 0);
                        }
                        drawRadarMarker((targetX >> 8) - radarOriginX, (targetY >> 8) - radarOriginY, true);
                        drawTargetMarker(targetX, targetY - 4096, false, false, false, scriptOpcode != 40);
                    }
                    return;
                }
                // Types 96 and 144 draw no actor markers.
                if (scriptOpcode == 96 || scriptOpcode == 144) {
                    return;
                }
                // Only the first flagged actor found may pass true as the last drawArrow argument.
                boolean arrowDrawn = false;
                for (int bucket = 0; bucket < 4; bucket++) {
                    for (Actor actor = actorLists[bucket]; actor != null; actor = actor.next) {
                        if ((actor.stateFlags & 0x800) == 2048 && actor != player) {
                            if (scriptOpcode == 2 && actor.attributes[0] == 9 || scriptOpcode == 3) {
                                screenGraphics.setColor(16711680);
                            } else {
                                screenGraphics.setColor(16776960);
                            }
                            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                            int targetX = actor.getCenterX();
                            int targetY = actor.getCenterY();
                            if (messageTicks <= 0 && missionTarget == actor) {
                                drawRadarMarker((targetX >> 8) - radarOriginX, (targetY >> 8) - radarOriginY, true);
                            }
                            int pulse = (int) ((paintCount & 0xfL) * 255L / 15L);
                            if (scriptOpcode == 2 && actor.attributes[0] == 9 || scriptOpcode == 3) {
                                screenGraphics.setColor(pulse, 0, 0);
                            } else {
                                screenGraphics.setColor(pulse, pulse, 0);
                            }
                            if (messageTicks <= 0 && ((lockActor == null && actor == missionTarget || lockActor != null && lockActor != missionTarget) && bucket == 3
                                    && (scriptOpcode == 32 || scriptOpcode == 40) || scriptOpcode == 16 && bucket == 0)) {
                                drawTargetMarker(targetX, targetY - 4096, false, false, false, !arrowDrawn && scriptOpcode != 40);
                            }
                            if (!arrowDrawn) {
                                arrowDrawn = true;
                            }
                        }
                    }
                }
            } else {
                // A negative activeMission means no step is active, so every marked entry of the
                // current row is pointed at instead.
                int rowStart = currentRow * 30;
                int rowEnd = rowStart + 30;
                for (int index = rowStart; index < rowEnd; index++) {
                    if ((((missionStates[index / 4] & 0xff) >> (index % 4 << 1)) & 1) == 1) {
                        short tileCol = missionScripts[index - rowStart][3];
                        short tileRow = missionScripts[index - rowStart][2];
                        int worldX = zonePlaceX(tileCol, tileRow) >> 8;
                        int worldY = zonePlaceY(tileCol, tileRow) >> 8;
                        screenGraphics.setColor(41215);
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        drawRadarMarker(worldX - radarOriginX, worldY - radarOriginY, true);
                        // Addition binds tighter than the shift, so this is (worldX + 12) << 8, a
                        // point 12 pixels in, in 8-bit fixed point. Entries 20 to 29 of the row
                        // pass true as the fifth argument.
                        drawTargetMarker(worldX + 12 << 8, worldY + 12 << 8, false, true, index - rowStart >= 20, false);
                    }
                }
            }
        }
    }

    public static void updateProgress(Actor actor) {
        // 127 is Byte.MAX_VALUE, so once leaderCheckpoint is pinned here, no byte score can raise it in
        // sortRanking.
        if (actor.attributes[16] >= raceRoutes[actor.attributes[2]].length && actor.attributes[16] > playerCheckpoint) {
            leaderCheckpoint = 127;
        }
        sortRanking();
    }

    private static void sortRanking() {
        // This exchange sort puts the four scores in descending order. raceSlots is swapped in
        // the same step so that each score stays paired with its actor.
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (racerCheckpoints[i] < racerCheckpoints[j]) {
                    byte score = racerCheckpoints[i];
                    racerCheckpoints[i] = racerCheckpoints[j];
                    racerCheckpoints[j] = score;
                    Actor swap = raceSlots[i];
                    raceSlots[i] = raceSlots[j];
                    raceSlots[j] = swap;
                }
            }
        }
        // leaderCheckpoint only ever grows here. It ends up at the best score held by a slot other than
        // the player.
        for (int i = 0; i < 4; i++) {
            if (raceSlots[i] != player && leaderCheckpoint < racerCheckpoints[i]) {
                leaderCheckpoint = racerCheckpoints[i];
            }
        }
        byte playerRank;
        // This scan has no bound, so the player must be in raceSlots or it throws
        // ArrayIndexOutOfBoundsException. A player event 8 during a race returns at the top of
        // onActorEvent, so the player's slot is never cleared before this runs.
        for (playerRank = 0; raceSlots[playerRank] != player; playerRank++) {}
        if (displayedRank != playerRank) {
            displayedRank = playerRank;
            redrawFlags |= 4;
        }
    }

    public static void onActorEvent(Actor actor, int event) {
        if (listSize > 0) {
            for (int i = 0; i < listSize; i++) {
                if (event == 1) {
                    trackedActors[i].performAction(1, actor);
                    trackedActors[i].stateFlags &= ~0x200100;
                } else if (event == 2) {
                    trackedActors[i].performAction(514, actor);
                    trackedActors[i].halt();
                } else if (event == 4 && targetActor != null
                        && ((targetActor.stateFlags & 0x800) == 2048 || targetActor.attributes[6] == 7 || targetActor.attributes[6] == 5)) {
                    trackedActors[i].setBehavior((byte) 3, targetActor);
                }
            }
        }
        // With no active step, only the listener notifications above apply.
        if (activeMission < 0) {
            return;
        }
        if (listSize > 0 && actor.stats[0] <= 0) {
            for (int i = 0; i < listSize; i++) {
                if (actor == trackedActors[i] && (actor.stateFlags & 0x800) != 0) {
                    failMission();
                    return;
                }
            }
        }
        // An actor flagged 0x1000 that reaches zero hit points ends the objective at once.
        if ((actor.stateFlags & 0x1000) == 4096 && actor.stats[0] <= 0) {
            failMission();
            return;
        }
        if (scopeWindowOn && (actor.attributes[6] == 2 || actor.attributes[6] == 3) && actor.stats[0] <= 0) {
            failMission();
            return;
        }
        // While a cutscene runs, no step logic reacts to events.
        if (cutsceneTimer != 0) {
            return;
        }
        short[] step = missionScripts[activeMission];
        // pos + 1 is read from the step row below, so scriptPos + 2 must be within it.
        int pos = scriptPos + 1;
        if (actor == player) {
            if (raceActive && event == 8) {
                failMission();
                return;
            }
            switch (event) {
                case 1:
                    // Event 1 saves missionTarget and event 2 restores it, so a 2 is expected to
                    // follow its matching 1.
                    enemyActor = missionTarget;
                    if (scriptOpcode == 32 && (actor.stateFlags & 0x800) != 0 && actor == missionTarget) {
                        missionTarget = null;
                        runScript();
                        return;
                    }
                    if (scriptOpcode == 40 && (actor.stateFlags & 0x800) != 0 && actor == missionTarget) {
                        missionTarget = null;
                    }
                    if (scriptOpcode == 33) {
                        missionTarget = null;
                        runScript();
                    }
                    break;
                case 2:
                    missionTarget = enemyActor;
                    // The box size is shifted by 8 to match the fixed-point offsets before the
                    // overlap test.
                    if (scriptOpcode == 4 && (actor.stateFlags & 0x4000) != 0
                            && actor.intersects(boxOffsetX, boxOffsetY, boxOffsetX + (boxPixelWidth << 8), boxOffsetY + (boxPixelHeight << 8))) {
                        chargeValue = 7000;
                        chargeMax = 7000;
                        hintText = getText(68);
                        actor.stateFlags |= 4;
                        redrawFlags |= 0x20;
                    }
                    if (scriptOpcode == 34) {
                        missionTarget = null;
                        runScript();
                    }
                    break;
                case 14:
                    if (scriptOpcode == 41) {
                        // 51200 is 200 << 8 and 30720 is 120 << 8, which is half of the 400x240
                        // view. This centres the camera on the player.
                        setCamera(player.x - 51200, player.y - 30720);
                        missionTarget = null;
                        runScript();
                    }
                    break;
                default:
                    break;
            }
        }
        // From here on only actors flagged 0x800 affect the objective.
        if ((actor.stateFlags & 0x800) == 0) {
            return;
        }
        if (raceActive) {
            if (event == 8) {
                // The freed slot gets score -1 so that it sorts after any non-negative score.
                // Setting it to null first means the later iterations cannot match the same actor
                // again.
                for (int i = 0; i < raceSlots.length; i++) {
                    if (raceSlots[i] == actor) {
                        raceSlots[i] = null;
                        racerCheckpoints[i] = -1;
                        sortRanking();
                    }
                }
            }
            return;
        }
        switch (scriptOpcode) {
            case 1:
            case 2:
                if (actor.stats[0] <= 0) {
                    if (actor == missionTarget) {
                        // Resetting slot to -1 makes sure activeCount is decremented only once per
                        // actor.
                        if (actor.tag >= 0) {
                            activeCount--;
                            actor.tag = -1;
                        }
                        missionTarget = null;
                    }
                    // A dead mission actor no longer holds the step (checkScriptCondition 2).
                    actor.stateFlags &= ~0x800;
                    short stepFlags = step[pos + 1];
                    if ((stepFlags & 2) == 2 && allowSpawn
                            || (stepFlags & 0x10) == 16 && (player.attributes[0] != 4 || (player.stateFlags & 0x800) == 0)) {
                        failMission();
                    }
                    // When the level is cleared and spawning is off, the player is halted. This
                    // returns without calling failMission, unless it was already called just
                    // above.
                    if (isCleared() && !allowSpawn) {
                        player.velocityX = 0;
                        player.velocityY = 0;
                        player.performAction(2, null);
                        return;
                    }
                }
                return;
            case 4:
            case 32:
            case 40:
                // Both low flag bits must be set.
                if ((actor.stateFlags & 3) == 3 && actor.stats[0] <= 0) {
                    if (actor == missionTarget) {
                        missionTarget = null;
                    }
                    break;
                }
                return;
            case 8:
                if (actor.attributes[0] == 6 && actor.stats[0] <= 0 && (step[pos + 1] & 2) == 2) {
                    break;
                }
                return;
            default:
                return;
        }
        // This is reached only through the breaks of cases 4, 8, 32 and 40.
        failMission();
    }

    private static void clearBucket(int bucket, boolean unused) {
        Actor nextActor;
        // next is read before removeActor so that the walk does not depend on the removed actor's
        // link. The head is cleared afterwards.
        for (Actor actor = actorLists[bucket]; actor != null; actor = nextActor) {
            nextActor = actor.next;
            removeActor(bucket, actor);
        }
        actorLists[bucket] = null;
    }

    private static void startStep() {
        scriptPos = 0;
        cutsceneTimer = 0;
        chargeTicks = 0;
        // No bar at the start (the first mission after launch would show one of 0 otherwise); a
        // timed goal's bar shows, and only a wait step (72) hides it until the wait runs out.
        chargeValue = -1;
        canHint = true;
        activeCount = 0;
        scriptOpcode = missionScripts[activeMission][1];
        int slot = activeMission + currentRow * 30;
        int slotByte = slot / 4;
        if (slot == 1) {
            animState = 0;
        }
        // The slots are snapshotted before this step marks its entry, so restoreItemSlots can undo
        // the mark.
        System.arraycopy(missionStates, 0, savedMissionStates, 0, missionStates.length);
        // each slot holds two bits in its byte
        missionStates[slotByte] &= ~(3 << (slot % 4 << 1));
        // Both bits of the pair are set. Slot 6, for example, is byte 1 with mask 0x30.
        missionStates[slotByte] |= 3 << (slot % 4 << 1);
        // These raw values are shifted by 8 when drawn, so -400 becomes -2 pixels before
        // scrolling.
        lastBoxX = -400;
        lastBoxY = -240;
        alertShown = false;
    }

    public static void restoreItemSlots() {
        System.arraycopy(savedMissionStates, 0, missionStates, 0, savedMissionStates.length);
    }

    public static Actor findActor(int bucket, int type, int slot) {
        for (Actor actor = actorLists[bucket]; actor != null; actor = actor.next) {
            // A negative type matches any type. Only flagged actors count, and the first match in
            // list order is returned.
            if ((type < 0 || actor.attributes[0] == type) && (actor.stateFlags & 0x800) == 2048 && actor.tag == slot) {
                return actor;
            }
        }
        return null;
    }
    private static int[] healthTable;
    private static byte[] byteBuffer2;
    private static byte[] tileParams;
    private static int reloadWait;
    private static int moveIdx;
    private static long stallMillis;
    static Actor bgSprite;
    static boolean playerControl;
    private static boolean battleDeferred;
    private static int previousLevel;
    private static int nextLevel;
    private static boolean pauseRequested;
    private static boolean altMode;
    private static int walkerBudget;
    private static int trafficBudget;
    private static int cameraScript;
    private static int transitionX;
    private static int transitionY;

    public static void runScript() {
        // The loop only repeats through the continue in opcodes 192 and 193; every other path
        // returns. Most opcodes chain to the next record by calling runScript recursively, and
        // clearing canDraw stops that chain at its next entry until something sets canDraw again.
        while (canDraw) {
            if (GameCanvas.activeMission < 0) return;
            // each script record starts with its own length
            GameCanvas.scriptPos += missionScripts[GameCanvas.activeMission][GameCanvas.scriptPos] + 1;
            int pos = GameCanvas.scriptPos + 1;
            // scriptPos has already moved past this record, so the record just reached is skipped
            // when the level restarts.
            if (raceActive && (leaderCheckpoint > playerCheckpoint || leaderCheckpoint == 127)) {
                stateCounter = 0;
                failMissionStep();
                return;
            }
            // pos passes the end once the last record has been consumed. That ends the script, and a
            // running race first stops the player.
            if (pos > missionScripts[activeMission].length) {
                if (raceActive) {
                    player.halt(0);
                }
                passMission();
                return;
            }
            short[] script = missionScripts[activeMission];
            // The previous opcode is kept, because opcode 96 checks whether it follows another 96
            // or a 144.
            int prevOpcode = scriptOpcode;
            // From here on scriptOpcode holds the current opcode.
            scriptOpcode = script[pos];
            int argPos = pos + 1;
            if (argPos < missionScripts[activeMission].length) {
                // A record with no argument words gets a zero mask.
                actionMask = script[argPos];
            } else {
                actionMask = 0;
            }
            // Every record, including ones that chain onward, resets markerTextTimer to 1500.
            markerTextTimer = 1500;
            int opcode = scriptOpcode;
            switch (opcode) {
                case 1: {
                    GameCanvas.missionTarget = GameCanvas.findActor(2, -1, script[argPos]);
                    GameCanvas.centerOnFocus();
                    break;
                }
                case 32: {
                    GameCanvas.missionTarget = GameCanvas.findActor(3, -1, script[argPos]);
                    if (GameCanvas.missionTarget == null) {
                        GameCanvas.failMissionStep();
                        return;
                    }
                    GameCanvas.centerOnFocus();
                    break;
                }
                case 24:
                case 2: {
                    GameCanvas.missionTarget = null;
                    GameCanvas.boxOffsetX = -65535;
                    GameCanvas.boxOffsetY = -65535;
                    break;
                }
                case 3: {
                    GameCanvas.missionTarget = GameCanvas.findActor(3, -1, script[pos + 2]);
                    if (GameCanvas.missionTarget == null) {
                        GameCanvas.runScript();
                        break;
                    }
                    GameCanvas.missionTarget.stateFlags |= 4;
                    GameCanvas.centerOnFocus();
                    break;
                }
                case 184: {
                    // The deduction is capped at the current cash: argument 3 with cash 1200 takes
                    // off 1200, not 3000.
                    GameCanvas.addCash(-Math.min(script[pos + 1] * 1000, GameCanvas.cash));
                    GameCanvas.syncSaveData(true);
                    GameCanvas.runScript();
                    break;
                }
                case 96: {
                    // A dialog that directly follows another dialog, or a 144 record, starts with
                    // overlayTicks at 8.
                    GameCanvas.overlayTicks = prevOpcode == 96 || prevOpcode == 144 ? 8 : 0;
                    GameCanvas.dialogText = GameCanvas.getText(script[argPos]);
                    GameCanvas.charIndex = 0;
                    // While a return is pending, the dialog's level arguments are ignored and
                    // previousLevel is forced to 1.
                    if (!GameCanvas.scopeWindowOn) {
                        GameCanvas.speaker = script[pos + 2];
                        GameCanvas.textScroll = script[pos + 3];
                    } else {
                        GameCanvas.speaker = 1;
                    }
                    if (GameCanvas.speaker != 20) break;
                    GameCanvas.updatesFrozen = true;
                    break;
                }
                case 4: {
                    GameCanvas.setStepBox(script[pos + 3], script[pos + 2]);
                    if ((GameCanvas.missionTarget == null || GameCanvas.missionTarget.attributes[0] != 4)) {
                        Actor actor = GameCanvas.actorLists[3];
                        while (actor != null) {
                            if ((actor.stateFlags & 0x800) == 2048 && ((actor.stateFlags & 0x4000) != 0)) {
                                GameCanvas.missionTarget = actor;
                                break;
                            }
                            actor = actor.next;
                        }
                    }
                    // These reads need missionTarget set, either by an earlier record or by the
                    // search above for the first actor in list 3 with bits 0x800 and 0x4000;
                    // with neither there is no charge to show.
                    if (GameCanvas.missionTarget == null) break;
                    GameCanvas.chargeValue = GameCanvas.missionTarget.stats[0];
                    GameCanvas.chargeMax = GameCanvas.missionTarget.stats[1];
                    GameCanvas.hintText = GameCanvas.getText(74);
                    break;
                }
                case 8: {
                    GameCanvas.setStepBox(script[pos + 3], script[pos + 2]);
                    GameCanvas.missionTarget = null;
                    break;
                }
                case 35: {
                    Actor actor = GameCanvas.findActor(2, -1, script[pos + 1]);
                    if (actor != null) {
                        actor.attributes[3] = (byte) script[pos + 2];
                        // props[8] is only set from a positive props[3], to one less than it: a
                        // value of 3 gives 2.
                        if (actor.attributes[3] > 0) {
                            actor.attributes[8] = (byte) (actor.attributes[3] - 1);
                        }
                        actor.attributes[6] = (byte) script[pos + 3];
                        // script[pos - 1] is this record's length word; only a length of 5 carries
                        // the extra argument at pos + 4.
                        if (script[pos - 1] == 5) {
                            actor.attributes[2] = (byte) script[pos + 4];
                        }
                    }
                    GameCanvas.runScript();
                    break;
                }
                case 36: {
                    // Assets are reloaded here only for script 0.
                    if (GameCanvas.activeMission == 0) {
                        GameCanvas.loadAssets(false);
                    }
                    GameCanvas.startFade(false);
                    GameCanvas.dialogOpen = true;
                    GameCanvas.startMillis = System.currentTimeMillis();
                    GameCanvas.messageId = script[pos + 1];
                    GameCanvas.runScript();
                    break;
                }
                case 37: {
                    // A tag of -1 clears the whole list; any other tag releases only the first
                    // actor carrying it.
                    if (script[pos + 2] != -1) {
                        short listIndex = script[pos + 1];
                        short wantedTag = script[pos + 2];
                        Actor next;
                        for (Actor actor = GameCanvas.actorLists[listIndex]; actor != null; actor = next) {
                            // next is read before the release so the walk does not go through a
                            // node that release may have changed.
                            next = actor.next;
                            if (actor.tag >= 0 && actor.tag == wantedTag) {
                                GameCanvas.releaseActor(listIndex, actor);
                                break;
                            }
                        }
                    } else {
                        GameCanvas.clearBucket(script[pos + 1], false);
                    }
                    GameCanvas.runScript();
                    break;
                }
                case 38: {
                    GameCanvas.transitionX = 0;
                    GameCanvas.transitionY = 0;
                    // Argument 0 clears list 3 and loads with true, 1 loads with false, and any
                    // other value only fades.
                    if (script[pos + 1] == 0) {
                        GameCanvas.clearBucket(3, false);
                        GameCanvas.loadAssets(true);
                    } else if (script[pos + 1] == 1) {
                        GameCanvas.loadAssets(false);
                    }
                    GameCanvas.startFade(false);
                    GameCanvas.runScript();
                    break;
                }
                case 40: {
                    GameCanvas.setStepBox(script[pos + 3], script[pos + 2]);
                    break;
                }
                case 44: {
                    // Opens the hotspots; the step waits until one has been used.
                    GameCanvas.hotspotsOpen = true;
                    break;
                }
                case 56: {
                    // An expired timer restarts from zero instead of adding to a negative
                    // remainder; arguments are scaled by 1000, so 5 with 2000 left gives 7000.
                    if (GameCanvas.chargeTicks <= 0) {
                        GameCanvas.chargeTicks = 0;
                        GameCanvas.chargeMax = 0;
                    }
                    GameCanvas.chargeTicks += script[pos + 1] * 1000;
                    // chargeMax only grows while chargeValue is negative, which opcodes 64, 72 and
                    // 168 set.
                    if (GameCanvas.chargeValue < 0) {
                        GameCanvas.chargeMax += script[pos + 1] * 1000;
                        GameCanvas.hintText = GameCanvas.getText(script[pos + 2]);
                    }
                    GameCanvas.runScript();
                    break;
                }
                case 64: {
                    GameCanvas.chargeTicks = 0;
                    GameCanvas.chargeValue = -1;
                    GameCanvas.runScript();
                    break;
                }
                case 88: {
                    GameCanvas.chargeTicks = 4000;
                    GameCanvas.leaderCheckpoint = -1;
                    // The racers stand on the grid now: initLevel's race path puts the player's car
                    // behind the last of them, in ranking slot 3.
                    GameCanvas.respawning = true;
                    GameCanvas.initLevel(false);
                    GameCanvas.respawning = false;
                    break;
                }
                case 72: {
                    GameCanvas.chargeTicks = script[pos + 1] * 1000;
                    GameCanvas.chargeValue = -1;
                    GameCanvas.hintText = "";
                    GameCanvas.chargeMax = 0;
                    GameCanvas.canHint = false;
                    GameCanvas.playerControl = false;
                    break;
                }
                case 160: {
                    GameCanvas.player.stateFlags = 2;
                    GameCanvas.companion = null;
                    GameCanvas.chargeEffect = null;
                    GameCanvas.redrawFlags = 255;
                    GameCanvas.cameraOffsetX = GameCanvas.zonePlaceX(script[pos + 3], script[pos + 2]);
                    GameCanvas.cameraOffsetY = GameCanvas.zonePlaceY(script[pos + 3], script[pos + 2]);
                    // Positions are fixed point with 8 fractional bits; 51200 is 200 << 8 and
                    // 30720 is 120 << 8. This puts the player two such steps past the target
                    // offset.
                    GameCanvas.player.x = GameCanvas.cameraOffsetX + 51200 + 51200;
                    GameCanvas.player.y = GameCanvas.cameraOffsetY + 30720 + 30720;
                    // + binds before >>, so this is the midpoint in whole units: with an offset of
                    // 0, (0 + 102400 >> 8) / 2 = 200. It holds only while refreshTileSlots runs;
                    // the next lines set the base to the offset itself.
                    GameCanvas.cameraBaseX = (GameCanvas.cameraOffsetX + GameCanvas.player.x >> 8) / 2;
                    GameCanvas.cameraBaseY = (GameCanvas.cameraOffsetY + GameCanvas.player.y >> 8) / 2;
                    GameCanvas.updateZones();
                    GameCanvas.cameraBaseX = GameCanvas.cameraOffsetX >> 8;
                    GameCanvas.cameraBaseY = GameCanvas.cameraOffsetY >> 8;
                    // zonePlaceWidth is in whole units, so half of it is shifted into fixed point
                    // before it is added to the fixed-point zonePlaceX.
                    GameCanvas.player.x = GameCanvas.zonePlaceX(script[pos + 5], script[pos + 4]) + (GameCanvas.zonePlaceWidth(script[pos + 5], script[pos + 4]) / 2 << 8);
                    GameCanvas.player.y = GameCanvas.zonePlaceY(script[pos + 5], script[pos + 4]) + (GameCanvas.zonePlaceHeight(script[pos + 5], script[pos + 4]) / 2 << 8);
                    GameCanvas.scopeWindowOn = true;
                    GameCanvas.initScope(176, 96, 48, 48, 5, 2, 3000, 500);
                    // The scope game: the player's view is the scope until the mission ends.
                    GameCanvas.inScope = true;
                    GameCanvas.runScript();
                    break;
                }
                case 168: {
                    GameCanvas.chargeMax = GameCanvas.chargeTicks = script[pos + 1] * 1000;
                    GameCanvas.chargeValue = -1;
                    GameCanvas.hintText = GameCanvas.getText(76);
                    break;
                }
                case 176: {
                    int recordLength;
                    short s = script[pos + 1];
                    short[] spawnRecords = spawnTables[s];
                    Actor sprite = null;
                    int lastY = 0;
                    // Spawn records use the script's layout: a length word, then that many words
                    // starting with the sub-opcode. After the ++ below, offset is on the
                    // sub-opcode, so adding recordLength lands on the next length word; for length 6 the
                    // record spans offset .. offset + 6.
                    for (int offset = 0; offset < spawnRecords.length; offset += recordLength) {
                        recordLength = spawnRecords[offset];
                        ++offset;
                        switch (spawnRecords[offset]) {
                            case 0: {
                                // zonePlaceX and zonePlaceY are fixed point, so they are shifted down to
                                // whole units before half the tile size is added to reach the tile
                                // centre.
                                int spawnX = (GameCanvas.zonePlaceX(spawnRecords[offset + 3], spawnRecords[offset + 2]) >> 8) + GameCanvas.zonePlaceWidth(spawnRecords[offset + 3], spawnRecords[offset + 2]) / 2;
                                lastY = (GameCanvas.zonePlaceY(spawnRecords[offset + 3], spawnRecords[offset + 2]) >> 8) + GameCanvas.zonePlaceHeight(spawnRecords[offset + 3], spawnRecords[offset + 2]) / 2;
                                sprite = GameCanvas.obtainActor(3);
                                // currentSpawns keeps 3 words per entry, the sprite set first and the
                                // frame set second; entry 2 reads words 6 and 7.
                                short spritesetId = GameCanvas.currentSpawns[spawnRecords[offset + 1] * 3];
                                short framesetId = GameCanvas.currentSpawns[spawnRecords[offset + 1] * 3 + 1];
                                sprite.init((byte) 6, spawnX, lastY, GameCanvas.sprites[spritesetId], framesetId, (byte) 1, 2051, 3300, 500, 40, -1);
                                sprite.setDirection(spawnRecords[offset + 4]);
                                if (spawnRecords[offset + 1] == 0) {
                                    sprite.stateFlags |= 0x20;
                                }
                                sprite.attributes[8] = (byte) spawnRecords[offset + 5];
                                if (spawnRecords[offset + 6] == 1) {
                                    sprite.stateFlags |= 4;
                                } else if (spawnRecords[offset + 6] == 2) {
                                    sprite.stateFlags |= 0x4000;
                                    sprite.stats[1] = 35;
                                    sprite.stats[0] = 35;
                                } else if (spawnRecords[offset + 6] == 3) {
                                    sprite.stats[1] = 400;
                                    sprite.stats[0] = 400;
                                    sprite.stateFlags |= 0x10000;
                                } else if (spawnRecords[offset + 6] == 4) {
                                    sprite.stateFlags |= 0x8000;
                                } else if (spawnRecords[offset + 6] == 5) {
                                    sprite.stats[1] = 32000;
                                    sprite.stats[0] = 32000;
                                    sprite.stateFlags |= 4;
                                }
                                sprite.attributes[14] = (byte) spawnRecords[offset + 1];
                                sprite.stateFlags |= 0x100000;
                                GameCanvas.removeCollidingActors(sprite);
                                break;
                            }
                            case 13: {
                                int spawnX = (GameCanvas.zonePlaceX(spawnRecords[offset + 3], spawnRecords[offset + 2]) >> 8) + GameCanvas.zonePlaceWidth(spawnRecords[offset + 3], spawnRecords[offset + 2]) / 2;
                                lastY = (GameCanvas.zonePlaceY(spawnRecords[offset + 3], spawnRecords[offset + 2]) >> 8) + GameCanvas.zonePlaceHeight(spawnRecords[offset + 3], spawnRecords[offset + 2]) / 2;
                                sprite = GameCanvas.obtainActor(3);
                                short spritesetId = GameCanvas.currentSpawns[spawnRecords[offset + 1] * 3];
                                short framesetId = GameCanvas.currentSpawns[spawnRecords[offset + 1] * 3 + 1];
                                sprite.init((byte) 4, spawnX, lastY, GameCanvas.sprites[spritesetId], framesetId, (byte) 1, 2051, 3300, 500, 40, -1);
                                sprite.setDirection(spawnRecords[offset + 4]);
                                // The current player is parked in bgSprite and its registered slot
                                // is freed. props[9] and props[10] are reset so that slot is not
                                // freed a second time. Sub-opcode 14 reverses the swap.
                                GameCanvas.bgSprite = GameCanvas.player;
                                GameCanvas.freeActorSlot(GameCanvas.player.attributes[10], GameCanvas.player.attributes[9]);
                                GameCanvas.player.attributes[9] = 0;
                                GameCanvas.player.attributes[10] = -1;
                                GameCanvas.player = sprite;
                                GameCanvas.activeObject = sprite;
                                GameCanvas.allowSpawn = false;
                                sprite.reset();
                                sprite.attributes[14] = (byte) spawnRecords[offset + 1];
                                sprite.stateFlags |= 0x100000;
                                GameCanvas.removeCollidingActors(sprite);
                                break;
                            }
                            case 7:
                            case 6: {
                                boolean found = false;
                                int bucket = 0;
                                // The search stops at the first match across lists 0 to 3, so a
                                // tag shared by several actors affects only the first one found.
                                while (bucket < 4 && !found) {
                                    sprite = GameCanvas.actorLists[bucket];
                                    while (sprite != null) {
                                        if ((sprite.stateFlags & 0x800) != 0 && sprite.tag == spawnRecords[offset + 1]) {
                                            if (spawnRecords[offset] == 7) {
                                                // 7 clears only bit 0x1000; 6 clears both 0x800 and
                                                // 0x1000.
                                                sprite.stateFlags &= 0xFFFFEFFF;
                                            } else {
                                                sprite.stateFlags &= 0xFFFFE7FF;
                                            }
                                            found = true;
                                            break;
                                        }
                                        sprite = sprite.next;
                                    }
                                    ++bucket;
                                }
                                // This continue resumes the for loop and skips the tag numbering
                                // at the end of the record, so an existing actor found here keeps
                                // its tag.
                                continue;
                            }
                            case 5: {
                                sprite = GameCanvas.actorLists[2];
                                while (sprite != null) {
                                    if ((sprite.stateFlags & 0x800) != 0 && sprite.tag == spawnRecords[offset + 1]) {
                                        GameCanvas.missionTarget = sprite;
                                        break;
                                    }
                                    sprite = sprite.next;
                                }
                                // List 3 is searched only when list 2 has no match.
                                if (sprite == null) {
                                    sprite = GameCanvas.actorLists[3];
                                    while (sprite != null) {
                                        if ((sprite.stateFlags & 0x800) != 0 && sprite.tag == spawnRecords[offset + 1]) {
                                            GameCanvas.missionTarget = sprite;
                                            break;
                                        }
                                        sprite = sprite.next;
                                    }
                                }
                                if (sprite != null) {
                                    sprite.attributes[2] = (byte) spawnRecords[offset + 2];
                                    // A non-negative script index stops the script chain: canDraw
                                    // is cleared and one more pending spawn is counted. A negative
                                    // count is taken as zero before that increment.
                                    if (sprite.attributes[2] >= 0) {
                                        GameCanvas.canDraw = false;
                                        if (Actor.spawnCount < 0) {
                                            Actor.spawnCount = 0;
                                        }
                                        Actor.spawnCount++;
                                        sprite.awake = false;
                                    }
                                    if (sprite.attributes[0] == 6) {
                                        sprite.attributes[0] = 7;
                                    }
                                    sprite.attributes[16] = 0;
                                }
                                continue;
                            }
                            case 2:
                            case 3: {
                                int spawnX = (GameCanvas.zonePlaceX(spawnRecords[offset + 4], spawnRecords[offset + 3]) >> 8) + GameCanvas.zonePlaceWidth(spawnRecords[offset + 4], spawnRecords[offset + 3]) / 2;
                                lastY = (GameCanvas.zonePlaceY(spawnRecords[offset + 4], spawnRecords[offset + 3]) >> 8) + GameCanvas.zonePlaceHeight(spawnRecords[offset + 4], spawnRecords[offset + 3]) / 2;
                                sprite = GameCanvas.obtainActor(2);
                                if (spawnRecords[offset] == 2) {
                                    sprite.init((byte) 9, spawnX, lastY, GameCanvas.sprites[spawnRecords[offset + 1]],
                                            spawnRecords[offset + 2] == -1 ? 0 : (int) spawnRecords[offset + 2], (byte) 1, 2049, GameCanvas.flags[0],
                                            85, (spawnRecords[offset + 2] == -1 ? 8 : 1) * 35, spawnRecords[offset + 7]);
                                } else {
                                    // 6145 is 2049 | 0x1000, so sub-opcode 3 spawns with bit
                                    // 0x1000 set as well.
                                    sprite.init((byte) 9, spawnX, lastY, GameCanvas.sprites[spawnRecords[offset + 1]], spawnRecords[offset + 2], (byte) 1, 6145,
                                            GameCanvas.flags[0], 85, 35, spawnRecords[offset + 7]);
                                }
                                sprite.attributes[3] = (byte) spawnRecords[offset + 5];
                                if (spawnRecords[offset + 7] >= 0) {
                                    GameCanvas.canDraw = false;
                                    if (Actor.spawnCount < 0) {
                                        Actor.spawnCount = 0;
                                    }
                                    Actor.spawnCount++;
                                    sprite.awake = false;
                                }
                                if (spawnRecords[offset + 2] == 1) {
                                    sprite.stateFlags |= 0x20;
                                }
                                if (sprite.attributes[2] >= 0) {
                                    sprite.loadScript();
                                }
                                if (sprite.attributes[3] > 0) {
                                    sprite.attributes[8] = (byte) (sprite.attributes[3] - 1);
                                }
                                sprite.setBehavior((byte) spawnRecords[offset + 6], GameCanvas.player);
                                if (spawnRecords[offset + 6] == 0) {
                                    sprite.stateFlags &= ~0x800;
                                }
                                if (spawnRecords[offset + 6] == 2) {
                                    sprite.stateFlags &= ~0x800;
                                    if (!GameCanvas.scopeWindowOn) {
                                        sprite.stats[7] = 1536;
                                    }
                                }
                                // A length of 9 marks the sprite with props[18] = 1, and opcode
                                // 194 later releases every sprite so marked.
                                if (recordLength == 9) {
                                    sprite.attributes[18] = 1;
                                }
                                break;
                            }
                            case 4: {
                                int spawnX = (GameCanvas.zonePlaceX(spawnRecords[offset + 4], spawnRecords[offset + 3]) >> 8) + GameCanvas.zonePlaceWidth(spawnRecords[offset + 4], spawnRecords[offset + 3]) / 2;
                                lastY = (GameCanvas.zonePlaceY(spawnRecords[offset + 4], spawnRecords[offset + 3]) >> 8) + GameCanvas.zonePlaceHeight(spawnRecords[offset + 4], spawnRecords[offset + 3]) / 2;
                                sprite = GameCanvas.obtainActor(0);
                                sprite.init((byte) 2, spawnX, lastY, GameCanvas.sprites[spawnRecords[offset + 1]], spawnRecords[offset + 2], (byte) 0, 2048);
                                sprite.stats[9] = spawnRecords[offset + 5];
                                // The price is lowered to 100 only when props[12] is 6 and cash
                                // covers the listed price.
                                if (sprite.attributes[12] != 6 || GameCanvas.cash < sprite.stats[9]) break;
                                sprite.stats[9] = 100;
                                break;
                            }
                            case 8: {
                                GameCanvas.walkerBudget = spawnRecords[offset + 1];
                                break;
                            }
                            case 11: {
                                // The sound plays only when the count rises. A positive count must
                                // not exceed the length of wantedThresholds, since entry count - 1 is
                                // read.
                                if (GameCanvas.wantedLevel < spawnRecords[offset + 1]) {
                                    GameCanvas.playSound(11);
                                }
                                GameCanvas.wantedLevel = spawnRecords[offset + 1];
                                if (GameCanvas.wantedLevel > 0) {
                                    GameCanvas.wantedPoints = GameCanvas.wantedThresholds[GameCanvas.wantedLevel - 1] + 10;
                                } else {
                                    GameCanvas.wantedPoints = 0;
                                }
                                GameCanvas.redrawFlags |= 0x10;
                                break;
                            }
                            case 12: {
                                GameCanvas.altMode = spawnRecords[offset + 1] == 1;
                                break;
                            }
                            case 15: {
                                GameCanvas.applyEvent(spawnRecords[offset + 1], spawnRecords[offset + 2], false);
                                break;
                            }
                            case 1: {
                                short spritesetId = GameCanvas.currentSpawns[spawnRecords[offset + 1] * 3];
                                short framesetId = GameCanvas.currentSpawns[spawnRecords[offset + 1] * 3 + 1];
                                sprite = GameCanvas.obtainActor(3);
                                // x is -1 and y is lastY from the last record in this table that
                                // placed a sprite from tile coordinates. If no such record came
                                // first, lastY is still 0.
                                sprite.init((byte) 7, -1, lastY, GameCanvas.sprites[spritesetId], framesetId, (byte) 1, 2051, 3300, 500, 40, spawnRecords[offset + 5]);
                                if (spawnRecords[offset + 1] == 0) {
                                    sprite.stateFlags |= 0x20;
                                }
                                sprite.attributes[6] = (byte) spawnRecords[offset + 6];
                                short pathId = spawnRecords[offset + 3];
                                short node = spawnRecords[offset + 2];
                                int nodeFlags = -1;
                                // Shift binds before xor, so this is (v >> 2) ^ 2; for v = 4 the
                                // direction is 1 ^ 2 = 3.
                                int dir = spawnRecords[offset + 4] >> 2 ^ 2;
                                if (pathId >= 0 && node >= 0) {
                                    // pathNodes keeps 7 words per cell, and word 2 of node is at
                                    // node * 7 + 2. -1 means no cell was read, because pathId or node is
                                    // negative.
                                    nodeFlags = GameCanvas.pathNodes[pathId][node * 7 + 2];
                                    sprite.setDirection(spawnRecords[offset + 4]);
                                    sprite.placeOnCell(pathId, node, dir);
                                } else {
                                    sprite.setDirection(spawnRecords[offset + 4]);
                                    sprite.clearRoute(pathId, node);
                                }
                                sprite.reset();
                                sprite.attributes[15] = sprite.attributes[1];
                                sprite.setRoute(pathId, node, dir);
                                // Subtraction binds before the shift: for props[1] = 2 the angle
                                // is (256 - 32) << 8 = 57344.
                                sprite.angle = 256 - (sprite.attributes[1] << 4) << 8;
                                if (GameCanvas.raceActive) {
                                    // Race placement spreads the sprites out along their facing
                                    // by (activeCount + 2) * 2 * max(params[4], params[5]). Odd
                                    // counts are also pushed sideways by 1.5 * min, with the axes
                                    // swapped so the push is across the facing.
                                    int atkRange = Math.min(sprite.stats[4], sprite.stats[5]);
                                    int maxRange = Math.max(sprite.stats[4], sprite.stats[5]);
                                    int dist = maxRange << 1;
                                    int adx = Actor.directionTable[sprite.attributes[1] << 1] > 0 ? 1 : (Actor.directionTable[sprite.attributes[1] << 1] == 0 ? 0 : -1);
                                    int ady = Actor.directionTable[(sprite.attributes[1] << 1) + 1] > 0 ? 1 : (Actor.directionTable[(sprite.attributes[1] << 1) + 1] == 0 ? 0 : -1);
                                    sprite.x += adx * (GameCanvas.activeCount + 2) * dist;
                                    sprite.y += ady * (GameCanvas.activeCount + 2) * dist;
                                    if ((GameCanvas.activeCount & 1) != 0) {
                                        sprite.x += ady * (atkRange * 3) / 2;
                                        sprite.y += adx * (atkRange * 3) / 2;
                                    }
                                    // Both terms scale by (1 - activeCount) tenths: count 0 raises
                                    // params[6] and params[7] by a tenth of each, count 1 leaves
                                    // them, and count 2 lowers them by a tenth.
                                    sprite.stats[6] += (1 - GameCanvas.activeCount) * (sprite.stats[6] / 10);
                                    sprite.stats[7] -= (GameCanvas.activeCount - 1) * (sprite.stats[7] / 10);
                                    // activeCount is raised at the end of this record, so this
                                    // slot index matches the tag the sprite gets there.
                                    // activeCount must stay below the length of raceSlots.
                                    GameCanvas.raceSlots[GameCanvas.activeCount] = sprite;
                                } else if (nodeFlags != -1 && (nodeFlags & 2 << (dir << 1)) != 0) {
                                    short cells = Actor.waypointLink(pathId, node, dir);
                                    // The packed cell keeps the neighbouring cell's x in the high
                                    // byte, read signed, and its y in the low byte.
                                    byte cx = (byte) (cells >>> 8);
                                    short cy = (short) (cells & 0xFF);
                                    int adx = 0;
                                    int ady = 0;
                                    int ratio = 5;
                                    if (cy >= 0 && cx >= 0) {
                                        adx = Actor.cellCenterX(cx, cy, dir, 0) - sprite.x;
                                        ady = Actor.cellCenterY(cx, cy, dir, 0) - sprite.y;
                                        ratio = 0;
                                    }
                                    // step towards the neighbouring cell until the sprite no longer overlaps another
                                    do {
                                        // Each pass adds ratio fifths of the full offset on top of
                                        // the earlier passes. There are at most six passes, for
                                        // ratio 0 to 5. Without a neighbour, ratio starts at 5
                                        // with a zero offset, so the loop stops after one pass.
                                        sprite.x += adx * ratio / 5;
                                        sprite.y += ady * ratio / 5;
                                        Actor actor = GameCanvas.actorLists[3];
                                        boolean overlapping = false;
                                        while (actor != null) {
                                            if (actor != sprite && actor.collidesWith(sprite)) {
                                                overlapping = true;
                                                break;
                                            }
                                            actor = actor.next;
                                        }
                                        if (++ratio <= 5 && overlapping) continue;
                                        break;
                                    } while (true);
                                }
                                sprite.attributes[8] = (byte) spawnRecords[offset + 5];
                                sprite.attributes[14] = (byte) spawnRecords[offset + 1];
                                GameCanvas.removeCollidingActors(sprite);
                                break;
                            }
                            case 9: {
                                GameCanvas.trafficBudget = spawnRecords[offset + 1];
                                break;
                            }
                            case 10: {
                                GameCanvas.policeShare = spawnRecords[offset + 1];
                                break;
                            }
                            case 14: {
                                GameCanvas.blockInput = false;
                                GameCanvas.player.attributes[0] = 6;
                                GameCanvas.player = bgSprite;
                                GameCanvas.bgSprite = null;
                                GameCanvas.activeObject = GameCanvas.player;
                                GameCanvas.player.attributes[0] = 5;
                                GameCanvas.player.stateFlags = 2;
                                GameCanvas.player.stats[0] = GameCanvas.baseWeapon;
                                GameCanvas.player.stats[1] = 100;
                                GameCanvas.player.speed = 1;
                                int spawnX = (GameCanvas.zonePlaceX(spawnRecords[offset + 2], spawnRecords[offset + 1]) >> 8) + GameCanvas.zonePlaceWidth(spawnRecords[offset + 2], spawnRecords[offset + 1]) / 2;
                                lastY = (GameCanvas.zonePlaceY(spawnRecords[offset + 2], spawnRecords[offset + 1]) >> 8) + GameCanvas.zonePlaceHeight(spawnRecords[offset + 2], spawnRecords[offset + 1]) / 2;
                                GameCanvas.player.x = spawnX << 8;
                                GameCanvas.player.y = lastY << 8;
                                // The camera is placed the same two fixed-point steps of 200 and
                                // 120 units before the player.
                                GameCanvas.setCamera(GameCanvas.player.x - 51200, GameCanvas.player.y - 30720);
                                GameCanvas.player.reset();
                                // props[10] = 1 marks the restored player as registered again,
                                // undoing the -1 set in sub-opcode 13.
                                GameCanvas.player.attributes[9] = GameCanvas.addActorToList((byte) 1, GameCanvas.player);
                                GameCanvas.player.attributes[10] = 1;
                                GameCanvas.allowSpawn = true;
                                GameCanvas.stopSound();
                                GameCanvas.redrawFlags |= 0xFF;
                                break;
                            }
                            default:
                                break;
                        }
                        // Only records that leave sprite set with bit 0x800 take a tag, and tags
                        // follow spawn order from activeCount. Behaviours 0 and 2 clear that bit
                        // earlier in the record, so those sprites use up no tag number.
                        if (sprite != null && (sprite.stateFlags & 0x800) != 0) {
                            sprite.tag = GameCanvas.activeCount++;
                        }
                    }
                    GameCanvas.runScript();
                    break;
                }
                case 16: {
                    GameCanvas.missionTarget = GameCanvas.findActor(0, 2, script[pos + 2]);
                    GameCanvas.centerOnFocus();
                    break;
                }
                case 80: {
                    GameCanvas.levelSetIndex = script[pos + 2];
                    GameCanvas.playerCheckpoint = 0;
                    GameCanvas.leaderCheckpoint = -1;
                    GameCanvas.setRouteAttributes();
                    // Scripts whose index modulo 30 is 20 or more defer the race: 47 starts it,
                    // while 52 waits.
                    if (GameCanvas.activeMission % 30 >= 20) {
                        GameCanvas.battleDeferred = true;
                        GameCanvas.overlayTicks = 0;
                        return;
                    }
                    GameCanvas.updateHealthBars();
                    GameCanvas.raceActive = true;
                    GameCanvas.currentSkin = GameCanvas.levelIndex;
                    GameCanvas.setState(6);
                    return;
                }
                case 128: {
                    // A message still on screen is not replaced; its time is the argument times
                    // 1500, so 2 gives 3000.
                    if (GameCanvas.messageTicks == 0) {
                        GameCanvas.messageText = GameCanvas.getText(script[pos + 1]);
                        GameCanvas.messageTicks = script[pos + 2] * 1500;
                    }
                    GameCanvas.runScript();
                    break;
                }
                case 43: {
                    if (GameCanvas.messageTicks != 0) break;
                    GameCanvas.messageText = GameCanvas.objectiveText = GameCanvas.getText(script[pos + 1]);
                    GameCanvas.messageTicks = 3000;
                    break;
                }
                case 112: {
                    GameCanvas.cameraPathId = script[pos + 1];
                    GameCanvas.cameraPathRecord = -1;
                    GameCanvas.runCameraScript();
                    GameCanvas.closing = true;
                    if ((GameCanvas.player.stateFlags & 0x100) == 0) {
                        GameCanvas.player.halt(0);
                    }
                    // Clears bits 0x40 and 0x80 of the player's flags.
                    GameCanvas.player.stateFlags &= 0xFFFFFF3F;
                    GameCanvas.player.reset();
                    break;
                }
                case 192: {
                    GameCanvas.soundEnabled = true;
                    // Goes straight to the next record in this loop, without the redraw flag set
                    // at the end.
                    continue;
                }
                case 193: {
                    GameCanvas.player.setMode(0, GameCanvas.player);
                    GameCanvas.cooldown = 5;
                    GameCanvas.playerControl = false;
                    GameCanvas.gameOver = true;
                    GameCanvas.speakerSoundPending = true;
                    GameCanvas.arrowPressed = true;
                    // The script carries on unless spawning is allowed; in that case the camera is
                    // centred on the player and the script stops.
                    if (!GameCanvas.allowSpawn) continue;
                    GameCanvas.centerCameraOn(GameCanvas.player);
                    return;
                }
                case 194: {
                    GameCanvas.playerControl = true;
                    GameCanvas.gameOver = false;
                    Actor next = GameCanvas.actorLists[2];
                    while (next != null) {
                        // The successor is taken before any release so the walk can go on after a
                        // node is released.
                        Actor actor = next.next;
                        if (next.attributes[18] == 1) {
                            GameCanvas.releaseActor(2, next);
                        }
                        next = actor;
                    }
                    GameCanvas.runScript();
                    GameCanvas.redrawFlags |= 0xFF;
                    if (GameCanvas.currentSound == 5 || GameCanvas.currentSound == 6) {
                        GameCanvas.stopSound();
                    }
                    GameCanvas.stopSound();
                    return;
                }
                default:
                    break;
            }
            // Only records that break out of the switch reach this line; records that return never
            // set the flag.
            GameCanvas.redrawFlags |= 0x20;
            return;
        }
    }
      private static short[][] pickupSpawns;
      private static short[][] carSpawns;
      private static short[][] npcSpawns;
      static short[][] effectLayer;
      private static byte difficulty;
      private static int[] spawnCounts;
      private static int[] toughCounts;
      private static int walkerTimer;
      private static int trafficTimer;
      private static int budgetTimer;
      private static int unitRollCount;

      // Tests whether 'to' lies on the side of 'from' that faces the given one of 16 directions.
      private static boolean isInSector(final Actor from, final Actor to, final int angle) {
          final int dx = to.x - from.x;
          final int dy = to.y - from.y;
          switch (angle) {
              case 0:
                  if (dx > 0) {
                      return true;
                  }
                  break;
              case 1:
                  if (dy < 2 * dx) {
                      return true;
                  }
                  break;
              case 2:
                  if (dy < dx) {
                      return true;
                  }
                  break;
              case 3:
                  if (2 * dy < dx) {
                      return true;
                  }
                  break;
              case 4:
                  if (dy < 0) {
                      return true;
                  }
                  break;
              case 5:
                  if (2 * dy < -dx) {
                      return true;
                  }
                  break;
              case 6:
                  if (dy < -dx) {
                      return true;
                  }
                  break;
              case 7:
                  if (dy < -2 * dx) {
                      return true;
                  }
                  break;
              case 8:
                  if (dx < 0) {
                      return true;
                  }
                  break;
              case 9:
                  if (dy > 2 * dx) {
                      return true;
                  }
                  break;
              case 10:
                  if (dy > dx) {
                      return true;
                  }
                  break;
              case 11:
                  if (2 * dy > dx) {
                      return true;
                  }
                  break;
              case 12:
                  if (dy > 0) {
                      return true;
                  }
                  break;
              case 13:
                  if (2 * dy > -dx) {
                      return true;
                  }
                  break;
              case 14:
                  if (dy > -dx) {
                      return true;
                  }
                  break;
              case 15:
                  if (dy > 2 * -dx) {
                      return true;
                  }
                  break;
          }
          return false;
      }
      
      private static Actor findTarget(final Actor from, final int minDist, final int maxDist) {
          Actor target = null;
          int priority = 0;
          int dist = maxDist;
          int angle;
          final byte origang = from.attributes[1];
          if (from.attributes[0] == 4) {
              if (GameCanvas.keyStates[6] > 0) {
                  GameCanvas.player.attributes[5] = 6;
              }
              // attrs[0] == 4 aims along the actor's own stored angle.
              angle = origang & 15;
          }
          else {
              // Shifting by 2 puts the player's direction on the 16-step sector scale.
              angle = (GameCanvas.player.getDirection() << 2);
          }
          for (int i = 2; i != 4; ++i) {
              // Lists 2 and 3 are scanned in turn. A target found in list 2 is returned before
              // list 3 is looked at.
              for (Actor enemy = GameCanvas.actorLists[i]; enemy != null; enemy = enemy.next) {
                  if (enemy.stats[0] > 0 && enemy.attributes[0] != 11) {
                      if (from != GameCanvas.player || (enemy.attributes[6] != 2 && enemy.attributes[6] != 3 && (enemy.stateFlags & 0x800000) == 0)) {
                          if (GameCanvas.wantedLevel == 0 && (enemy.stateFlags & 0x20) != 0 && target != null && (target.stateFlags & 0x20) == 0) {
                              continue;
                          }
                          // Priority ranks candidates: 0 none, 1 attrs[6] > 4, 2 flag 0x20, 3 flag
                          // 0x800. Once a higher rank is held, lower-ranked enemies are skipped.
                          if ((priority < 1 || enemy.attributes[6] > 4 || (enemy.stateFlags & 0x20) != 0 || (enemy.stateFlags & 0x800) != 0) && (priority < 2 || (enemy.stateFlags & 0x20) != 0 || (enemy.stateFlags & 0x800) != 0) && (priority < 3 || (enemy.stateFlags & 0x800) != 0) && isInSector(from, enemy, angle)) {
                              // Distance is measured to the player, not to 'from'. Zero or
                              // negative distances are skipped.
                              final int d = enemy.distanceTo(GameCanvas.player);
                              if (d <= 0) {
                                  continue;
                              }
                              if (d >= maxDist) {
                                  continue;
                              }
                              if ((d < dist || (target != null && (target.stateFlags & 0x20) != 0 && GameCanvas.wantedLevel == 0)) || (enemy.attributes[6] > 4 && priority < 1)) {
                                  if (GameCanvas.wantedLevel != 0 && (enemy.stateFlags & 0x20) != 0) {
                                      if (priority > 2 || d > dist) {
                                          continue;
                                      }
                                      priority = 2;
                                  }
                                  else if ((enemy.stateFlags & 0x800) != 0) {
                                      if (priority > 3 || d > dist) {
                                          continue;
                                      }
                                      priority = 3;
                                  }
                                  else if (enemy.attributes[6] > 4) {
                                      if (priority > 1 || d > dist) {
                                          continue;
                                      }
                                      priority = 1;
                                  }
                                  dist = d;
                                  target = enemy;
                              }
                          }
                      }
                  }
              }
              if (target != null) {
                  return target;
              }
          }
          // This is reached only when neither list gave a target, so chargeEffect is the fallback.
          if (GameCanvas.chargeEffect != null && GameCanvas.chargeEffect.stats[0] > 0 && isInSector(from, GameCanvas.chargeEffect, angle) && (target == null || target.distanceTo(GameCanvas.player) > GameCanvas.chargeEffect.distanceTo(GameCanvas.player))) {
              return GameCanvas.chargeEffect;
          }
          return target;
      }
      
      private static void updateTimers() {
          walkerTimer -= 100;
          if (walkerTimer <= 0) {
              for (int i = 0; i < 1; ++i) {
                  if (!spawnWalker()) {
                      break;
                  }
              }
              walkerTimer = 1000 + randomRange(0, 500);
          }
          trafficTimer -= 100;
          if (trafficTimer <= 0 && GameCanvas.dialogDone) {
              for (int i = 0; i < 1; ++i) {
                  if (!spawnTraffic()) {
                      break;
                  }
              }
              trafficTimer = 1000 + randomRange(0, 1000);
          }
          // budgetTimer swings between +T and -T, where T is tileData[wantedLevel] * 1000; for
          // example T = 5 counts from 5000 down to -5000 in 100 steps, then jumps back to 5000.
          // Tough spawns happen only while it is positive.
          if ((budgetTimer -= 100) < -GameCanvas.tileData[GameCanvas.wantedLevel] * 1000) {
              budgetTimer = GameCanvas.tileData[GameCanvas.wantedLevel] * 1000;
          }
      }
      
      private static boolean isAreaBlocked(final int x1, final int y1, final int x2, final int y2) {
          for (Actor enemy = GameCanvas.actorLists[3]; enemy != null; enemy = enemy.next) {
              // hitBox[2] and [3] are offsets from the position, and hitBox[4] and [5] are the box
              // size. Touching edges count as a hit.
              final int ex1 = enemy.x - enemy.stats[2];
              final int ey1 = enemy.y - enemy.stats[3];
              final int ex2 = ex1 + enemy.stats[4];
              final int ey2 = ey1 + enemy.stats[5];
              if (x1 <= ex2 && x2 >= ex1 && y1 <= ey2 && y2 >= ey1) {
                  return true;
              }
          }
          return false;
      }
      
      private static boolean spawnWalker() {
          // freeSlots is the number of walker slots still free.
          final int freeSlots = GameCanvas.walkerBudget - GameCanvas.spawnCounts[2];
          if (freeSlots > 0) {
              int tries = 0;
              final int corner = randomRange(0, 4);
              int id = GameCanvas.cornerZones[corner];
              // Fall back to the current level's path when the random pick has none.
              if (GameCanvas.effectLayer[id] == null) {
                  id = GameCanvas.currentZone;
                  if (GameCanvas.effectLayer[id] == null) {
                      return false;
                  }
              }
              final int baseX = cellXOf(GameCanvas.lastMapTileIndex[corner]) << 8;
              final int baseY = cellYOf(GameCanvas.lastMapTileIndex[corner]) << 8;
              int pointCount;
              // effectLayer holds 5 values per path point.
              if ((pointCount = GameCanvas.effectLayer[id].length / 5) == 0) {
                  return false;
              }
              // Start at a random point and wrap around, so every point is tried at most once.
              int pointIndex = randomRange(0, pointCount);
              int tx;
              int ty;
              int distSq;
              do {
                  ++pointIndex;
                  pointIndex %= pointCount;
                  tx = Actor.pathOffsetX(id, pointIndex) + baseX;
                  ty = Actor.pathOffsetY(id, pointIndex) + baseY;
                  if (GameCanvas.scopeWindowOn) {
                      // While scopeWindowOn is set, distance is taken from the point 400,240
                      // pixels past the camera offset instead of from the player. Coordinates are
                      // 8.8 fixed point.
                      final int dx = (tx >> 8) - (GameCanvas.cameraOffsetX + 102400 >> 8);
                      final int dy = (ty >> 8) - (GameCanvas.cameraOffsetY + 61440 >> 8);
                      distSq = dx * dx + dy * dy;
                  }
                  else {
                      distSq = GameCanvas.player.distance(tx, ty);
                  }
              } while (tries++ < pointCount && (isOnScreen(tx - 3072, ty - 6144) || isOnScreen(tx + 3072, ty) || distSq < 0 || distSq > GameCanvas.aggroRanges[2] << 4));
              // Every candidate was rejected.
              if (tries >= pointCount) {
                  return false;
              }
              tx = Actor.pathOffsetX(id, pointIndex) + baseX;
              ty = Actor.pathOffsetY(id, pointIndex) + baseY;
              // A walker is tough only while the budget phase is positive and tough walkers make
              // up no more than policeShare percent of spawnCounts[2]; for example 2 of 10 is 20,
              // which passes a limit of 25. The spawnCounts[2] != 0 test guards the division.
              final boolean tough = GameCanvas.budgetTimer > 0 && GameCanvas.spawnCounts[2] != 0 && GameCanvas.toughCounts[0] * 100 / GameCanvas.spawnCounts[2] <= GameCanvas.policeShare;
              // Jitter by about -3 to +4 pixels.
              tx += randomRange(-768, 1024);
              ty += randomRange(-768, 1024);
              if (isAreaBlocked(tx, ty, tx, ty) || tileTypeAt(tx, ty) == 2) {
                  // Returns true only for a blocked or terrain-2 spot. A successful spawn returns
                  // false.
                  return true;
              }
              final Actor e = obtainActor(2);
              configureUnit(e, tx, ty, tough, -1);
              e.setPath(id, pointIndex);
              e.setDirection(randomRange(0, 4) << 2);
          }
          return false;
      }
      
      static void configureUnit(final Actor e, final int tx, final int ty, final boolean forceTough, final int bp) {
          boolean newPatrolPath = false;
          int type;
          if (forceTough) {
              type = 1;
          }
          else if (randomRange(0, 100) > 40) {
              type = 0;
          }
          else {
              type = 2;
              newPatrolPath = true;
          }
          e.init((byte)9, tx >> 8, ty >> 8, GameCanvas.sprites[2], type, (byte)1, 1, GameCanvas.flags[type], 85, 35, -1);
          if (forceTough) {
              final Actor actor = e;
              actor.stateFlags |= 32;
              // Tough rank grows with wantedLevel: 1 below 3, 2 at 3, 4 above. attrs[8] is one below
              // that rank.
              if (GameCanvas.wantedLevel < 3) {
                  e.attributes[3] = 1;
              }
              else if (GameCanvas.wantedLevel == 3) {
                  e.attributes[3] = 2;
              }
              else {
                  e.attributes[3] = 4;
              }
              e.attributes[8] = (byte)(e.attributes[3] - 1);
          }
          else {
              if (newPatrolPath) {
                  e.attributes[3] = 0;
                  if (randomRange(0, 100) < 50) {
                      e.attributes[8] = 6;
                  }
                  return;
              }
              int roll = randomRange(0, 100);
              int i = 0;
              // The weighted pick runs only for the first 20 calls; later units keep attrs[3] = 0.
              if (++GameCanvas.unitRollCount < 20) {
                  // difficulty is read as a percentage of the table length, so 50 reads the
                  // middle entry.
                  if (roll < GameCanvas.textData[GameCanvas.difficulty * GameCanvas.textData.length / 100]) {
                      e.setBehavior((byte)7, GameCanvas.player);
                      // Units aimed at the player re-roll starting at the first weight, so they
                      // skip bucket 0 more often.
                      roll = randomRange(GameCanvas.weaponWeights[0], 100);
                  }
                  // Weighted pick over weaponWeights: subtract weights until roll goes negative, and
                  // the count minus one is the bucket. With weights {30, 50, 20} and roll = 45, the
                  // result is 45 - 30 = 15, then 15 - 50 = -35, so the bucket is 1.
                  while (roll >= 0) {
                      roll -= GameCanvas.weaponWeights[i];
                      ++i;
                  }
                  if (i > 0) {
                      --i;
                  }
              }
              e.attributes[3] = (byte)i;
              if (randomRange(0, 100) < 50) {
                  if (randomRange(0, 100) < 30 && i > 0) {
                      e.attributes[8] = (byte)(i - 1);
                      return;
                  }
                  e.attributes[8] = 6;
              }
          }
      }
      
      private static boolean spawnTraffic() {
          final int freeSlots = GameCanvas.trafficBudget - GameCanvas.spawnCounts[3];
          if (freeSlots > 0) {
              final int id = GameCanvas.lastMapTileIndex[randomRange(0, 4)];
              if (GameCanvas.pathNodes != null && GameCanvas.pathNodes[id] != null) {
                  int waypointCount;
                  // pathNodes holds 7 values per waypoint.
                  if ((waypointCount = GameCanvas.pathNodes[id].length / 7) == 0) {
                      return false;
                  }
                  // Start above any reachable squared distance. Distances of zero are never
                  // chosen.
                  int bestDist = 268435455;
                  int nearest = -1;
                  for (int i = 0; i < waypointCount; ++i) {
                      int d;
                      if (GameCanvas.scopeWindowOn) {
                          final int nx = (Actor.waypointX(id, i) >> 8) - (GameCanvas.cameraOffsetX + 102400 >> 8);
                          final int ny = (Actor.waypointY(id, i) >> 8) - (GameCanvas.cameraOffsetY + 61440 >> 8);
                          d = nx * nx + ny * ny;
                      }
                      else {
                          d = GameCanvas.player.distance(Actor.waypointX(id, i), Actor.waypointY(id, i));
                      }
                      if (d < bestDist && d > 0) {
                          bestDist = d;
                          nearest = i;
                      }
                  }
                  final int a = nearest;
                  // No usable waypoint. This returns true without spawning.
                  if (nearest == -1) {
                      return true;
                  }
                  // This uses a strict "<", unlike the "<=" in spawnWalker. spawnType 0 picks the tough
                  // entry of currentSpawns.
                  final int spawnType = (GameCanvas.budgetTimer > 0 && GameCanvas.spawnCounts[3] != 0 && GameCanvas.toughCounts[1] * 100 / GameCanvas.spawnCounts[3] < GameCanvas.policeShare) ? 0 : 1;
                  final Actor e = obtainActor(3);
                  e.attributes[14] = (byte)spawnType;
                  // The unit is first placed at the player, and bindSlot then moves it onto the
                  // waypoint.
                  e.init((byte)7, GameCanvas.player.x >> 8, GameCanvas.player.y >> 8, GameCanvas.sprites[GameCanvas.currentSpawns[spawnType * 3]], GameCanvas.currentSpawns[spawnType * 3 + 1], (byte)1, 3, 3300, 500, 40, -1);
                  if (spawnType == 0) {
                      final Actor actor = e;
                      actor.stateFlags |= 32;
                      e.attributes[8] = 1;
                  }
                  else if (randomRange(0, 100) < 5) {
                      e.attributes[8] = 0;
                  }
                  else if (randomRange(0, 100) - 5 < 10) {
                      e.attributes[8] = 6;
                  }
                  final Actor ret = e;
                  int exit = randomRange(0, 4);
                  final int exits = GameCanvas.pathNodes[id][a * 7 + 2];
                  int tries = 0;
                  int fifths = 5;
                  do {
                      ++exit;
                      exit %= 4;
                      // Bit 2 << (exit * 2) marks whether that exit exists at this waypoint.
                      if ((exits & 2 << (exit << 1)) == 0x0) {
                          continue;
                      }
                      // The unit faces back toward the waypoint, opposite to the exit it came out
                      // of.
                      ret.setDirection((exit ^ 0x2) << 2);
                      ret.placeOnCell(id, a, exit);
                      ret.reset();
                      int dx = 0;
                      int dy = 0;
                      final short neighbourCell;
                      final byte neighbourX = (byte)((neighbourCell = Actor.waypointLink(id, a, exit)) >>> 8);
                      final int neighbourY = neighbourCell & 0xFF;
                      // neighbourY is masked to 0..255, so only a negative neighbourX skips the move.
                      // fifths = 5 then gives a single pass with no offset.
                      if (neighbourY >= 0 && neighbourX >= 0) {
                          dx = Actor.cellCenterX(neighbourX, neighbourY, exit, 0) - ret.x;
                          dy = Actor.cellCenterY(neighbourX, neighbourY, exit, 0) - ret.y;
                          fifths = 0;
                      }
                      else {
                          fifths = 5;
                      }
                      do {
                          // The unit slides toward the neighbour slot in fifths. A spot is kept
                          // when it neither overlaps a list-3 actor nor is visible.
                          ret.x += dx * fifths / 5;
                          ret.y += dy * fifths / 5;
                          boolean overlapping = false;
                          for (Actor other = GameCanvas.actorLists[3]; other != null; other = other.next) {
                              if (other != ret && other.collidesWith(ret)) {
                                  overlapping = true;
                                  break;
                              }
                          }
                          ++fifths;
                          if (fifths <= 5 && (overlapping || isVisible(ret))) {
                              continue;
                          }
                          break;
                      } while (fifths <= 5);
                  } while (tries++ < 4 && fifths >= 5);
                  // All tries are used up, so the unit goes back to the pool.
                  if (tries >= 4) {
                      releaseActor(3, ret);
                      return true;
                  }
                  ret.attributes[15] = (byte)((exit ^ 0x2) << 2);
                  ret.setRoute(id, a, exit);
                  ret.setCruiseSpeed(GameCanvas.cycle);
                  // A final overlap test, since the kept spot may still touch another unit.
                  for (Actor other = GameCanvas.actorLists[3]; other != null; other = other.next) {
                      if (other != ret && other.collidesWith(ret)) {
                          releaseActor(3, ret);
                          return true;
                      }
                  }
                  return false;
              }
          }
          return false;
      }
      
      private static void spawnTileActors(final int id, final int cx) {
          final int tx = cellXOf(cx);
          final int ty = cellYOf(cx);
          final int[] box = new int[4];
          if (GameCanvas.carSpawns != null && GameCanvas.carSpawns[id] != null) {
              final short[] carEntries = GameCanvas.carSpawns[id];
              for (Actor a = GameCanvas.actorLists[3]; a != null; a = a.next) {
                  // Mark table entries whose actor is already alive in this cell, so the loop
                  // below does not spawn them twice.
                  if (a.attributes[0] == 6 && (a.stateFlags & 0x800) == 0x0 && a.tag != -1 && a.tag >> 16 == cx) {
                      carEntries[(a.tag >> 8 & 0xFF) * 3 + 2] |= 0x4000;
                  }
              }
              for (int k = 0; k < carEntries.length; k += 3) {
                  if ((carEntries[k + 2] & 0x4000) == 0x0) {
                      final int spawnType = carEntries[k + 2] & 0xFF;
                      if (GameCanvas.currentSpawns[spawnType * 3] != -1) {
                          final Sprite sprite = GameCanvas.sprites[GameCanvas.currentSpawns[spawnType * 3]];
                          final short frame = GameCanvas.currentSpawns[spawnType * 3 + 1];
                          final int x = carEntries[k] + tx;
                          final int y = carEntries[k + 1] + ty;
                          sprite.getBounds(box, frame << 4, 0, x << 8, y << 8, 0);
                          if (!isAreaBlocked(box[0], box[1], box[2], box[3])) {
                              final Actor a;
                              (
                                  a = obtainActor(3)).init((byte)6, x, y, sprite, frame, (byte)1, 3, 3300, 500, 40, -1);
                              a.attributes[14] = (byte)spawnType;
                              a.setDirection(carEntries[k + 2] >> 8);
                              a.reset();
                              // Tag layout: table id in bits 0-7, entry index in bits 8-15, cell
                              // in bits 16 and up. The marking loops above read these fields back,
                              // and each field keeps only 8 bits.
                              a.tag = (id & 0xFF) | ((k / 3 & 0xFF) << 8) | (cx & 0xFF) << 16;
                          }
                      }
                  }
                  else {
                      // Clear the "alive" mark so the next visit to this cell tests the entry
                      // again.
                      carEntries[k + 2] &= -16385;
                  }
              }
          }
          if (GameCanvas.npcSpawns != null && GameCanvas.npcSpawns[id] != null) {
              final short[] npcEntries = GameCanvas.npcSpawns[id];
              for (Actor a = GameCanvas.actorLists[2]; a != null; a = a.next) {
                  if (a.attributes[0] == 11 && (a.stateFlags & 0x800) == 0x0 && a.tag != -1 && a.tag >> 16 == cx) {
                      npcEntries[(a.tag >> 8 & 0xFF) * 6 + 2] |= 0x80;
                  }
              }
              for (int k = 0; k < npcEntries.length; k += 6) {
                  if ((npcEntries[k + 2] & 0x80) == 0x0) {
                      // Entries with a negative cell field spawn anywhere. Others spawn only in
                      // their own cell, and only when the cryptKey byte chosen by the low four
                      // bits is nonzero.
                      if (npcEntries[k + 3] < 0 || (npcEntries[k + 3] >> 8 == cx && GameCanvas.cryptKey[npcEntries[k + 3] & 0xF] != 0)) {
                          final Actor a;
                          (
                              a = obtainActor(2)).init((byte)11, npcEntries[k] + tx, npcEntries[k + 1] + ty, GameCanvas.sprites[2], npcEntries[k + 2], (byte)1, 0, -1, -1, 35, -1);
                          a.tag = (id & 0xFF) | ((k / 6 & 0xFF) << 8) | (cx & 0xFF) << 16;
                      }
                  }
                  else {
                      npcEntries[k + 2] &= -129;
                  }
              }
          }
          if (GameCanvas.collisionMap != null && GameCanvas.collisionMap[id] != null) {
              final short[] blk = GameCanvas.collisionMap[id];
              for (int i = 0; i < 2; ++i) {
                  for (Actor a = GameCanvas.actorLists[i]; a != null; a = a.next) {
                      if (a.attributes[0] == 1 && (a.stateFlags & 0x800) == 0x0 && a.tag != -1 && a.tag >> 16 == cx) {
                          blk[(a.tag >> 8 & 0xFF) * 5 + 2] |= 0x80;
                      }
                  }
              }
          }
          if (GameCanvas.pickupSpawns != null && GameCanvas.pickupSpawns[id] != null) {
              final short[] pickupEntries = GameCanvas.pickupSpawns[id];
              for (Actor s = GameCanvas.actorLists[0]; s != null; s = s.next) {
                  if (s.attributes[0] == 2 && (s.stateFlags & 0x800) == 0x0 && s.tag != -1 && s.tag >> 16 == cx) {
                      pickupEntries[((s.tag >> 8 & 0xFF) << 2) + 2] |= 0x80;
                  }
              }
              for (int k = 0; k < pickupEntries.length; k += 4) {
                  // Both spawning and clearing the mark happen only for entries that belong to
                  // this cell or to no cell.
                  if (pickupEntries[k + 3] < 0 || pickupEntries[k + 3] == cx) {
                      if ((pickupEntries[k + 2] & 0x80) == 0x0) {
                          final Actor a;
                          (
                              a = obtainActor(0)).init((byte)2, pickupEntries[k] + tx, pickupEntries[k + 1] + ty, GameCanvas.sprites[18], pickupEntries[k + 2], (byte)0, 0);
                          a.tag = (id & 0xFF) | ((k / 4 & 0xFF) << 8) | (cx & 0xFF) << 16;
                      }
                      else {
                          pickupEntries[k + 2] &= -129;
                      }
                  }
              }
          }
      }
      
      static void addMover(final int x, final int y, final int dx, final int dy, final Actor src) {
          // A slot is free when its x is -1. When all slots are full, slot 0 is overwritten.
          int k = 0;
          while (k < GameCanvas.movers.length) {
              if (GameCanvas.movers[k] == -1) {
                  break;
              }
              k += 6;
          }
          if (k == GameCanvas.movers.length) {
              k = 0;
          }
          final int[] movers = GameCanvas.movers;
          final int n = k;
          final int n2 = x;
          movers[n + 0] = n2;
          movers[n + 1] = y;
          movers[n + 2] = dx;
          movers[n + 3] = dy;
          movers[n + 4] = src.attributes[3];
          movers[n + 5] = 1;
          // The spread comes from playerShotSpread for the player and from enemyShotSpread for others, indexed
          // by the source level.
          int range;
          if (src == GameCanvas.player) {
              range = GameCanvas.playerShotSpread[GameCanvas.movers[k + 4]];
          }
          else {
              range = GameCanvas.enemyShotSpread[GameCanvas.movers[k + 4]];
          }
          GameCanvas.movers[k + 2] += randomRange(-range, range);
          GameCanvas.movers[k + 3] += randomRange(-range, range);
          // The source is kept per slot so hits can be credited to it.
          GameCanvas.shotSources[k / 6] = src;
      }
      
      static void addEffect(final int x, final int y, final int type) {
          // Type 1 effects are kept only while bloodCensor is set.
          if (!GameCanvas.bloodCensor && type == 1) {
              return;
          }
          if (type == 0) {
              if (GameCanvas.scopeWindowOn) {
                  pushNearbyActors(x, y, 0, 8192, GameCanvas.player);
              }
              else {
                  pushNearbyActors(x, y, 0, 8192, null);
              }
          }
          int k = 0;
          // effectList holds 4 ints per entry: x, y, type and age. Slot 0 is reused when the list
          // is full.
          while (k < GameCanvas.effectList.length) {
              if (GameCanvas.effectList[k] == -1) {
                  break;
              }
              k += 4;
          }
          if (k == GameCanvas.effectList.length) {
              k = 0;
          }
          GameCanvas.effectList[k] = x;
          GameCanvas.effectList[k + 1] = y;
          GameCanvas.effectList[k + 2] = type;
          GameCanvas.effectList[k + 3] = 0;
      }
      
      private static void moveMovers() {
          for (int i = 0; i < GameCanvas.movers.length; i += 6) {
              if (GameCanvas.movers[i] >= 0) {
                  boolean done = false;
                  // The goal is 100 steps ahead. The mover advances at most 2048, which is 8
                  // pixels, per pass, so fast movers cannot pass through thin targets.
                  final int goalX = GameCanvas.movers[i] + GameCanvas.movers[i + 2] * 100;
                  final int goalY = GameCanvas.movers[i + 1] + GameCanvas.movers[i + 3] * 100;
                  do {
                      final int dx = goalX - GameCanvas.movers[i];
                      final int dy = goalY - GameCanvas.movers[i + 1];
                      final int deltax = ((dx > 0) ? 1 : ((dx == 0) ? 0 : -1)) * Math.min(Math.abs(dx), 2048);
                      final int deltay = ((dy > 0) ? 1 : ((dy == 0) ? 0 : -1)) * Math.min(Math.abs(dy), 2048);
                      // Shots from the player, or from an actor with attrs[6] == 3, test lists 3
                      // down to 1. A list walk stops at the player or at such an actor. All other
                      // shots test only the player.
                      if (GameCanvas.shotSources[i / 6] == GameCanvas.player || GameCanvas.shotSources[i / 6].attributes[6] == 3) {
                          for (int j = 3; !done && j >= 1; --j) {
                              for (Actor a = GameCanvas.actorLists[j]; !done && a != null && a != GameCanvas.player && a.attributes[6] != 3; a = a.next) {
                                  done = moveMover(i, a, deltax, deltay);
                              }
                          }
                      }
                      else {
                          done = moveMover(i, GameCanvas.player, deltax, deltay);
                      }
                      if (!done) {
                          GameCanvas.movers[i] += deltax;
                          GameCanvas.movers[i + 1] += deltay;
                      }
                  } while (!done && (GameCanvas.movers[i] != goalX || GameCanvas.movers[i + 1] != goalY));
                  // Drop movers that leave the 400 by 240 pixel window at the camera base.
                  if (GameCanvas.movers[i] >> 8 > GameCanvas.cameraBaseX + VIEW_WIDTH || GameCanvas.movers[i + 1] >> 8 > GameCanvas.cameraBaseY + VIEW_HEIGHT || GameCanvas.movers[i] >> 8 < GameCanvas.cameraBaseX || GameCanvas.movers[i + 1] >> 8 < GameCanvas.cameraBaseY) {
                      GameCanvas.movers[i] = -1;
                      GameCanvas.movers[i + 1] = -1;
                  }
                  GameCanvas.movers[i + 5] += 100;
              }
          }
          for (int k = 0; k < GameCanvas.effectList.length; k += 4) {
              if (GameCanvas.effectList[k] != -1) {
                  GameCanvas.effectList[k + 3] += 100;
                  // Type 2 effects expire after 300 and type 1 after 400. Ages grow by 100 per
                  // tick.
                  if ((GameCanvas.effectList[k + 2] == 2 && GameCanvas.effectList[k + 3] > 300) || (GameCanvas.bloodCensor && GameCanvas.effectList[k + 2] == 1 && GameCanvas.effectList[k + 3] > 400)) {
                      GameCanvas.effectList[k] = -1;
                  }
              }
          }
      }
      
      private static boolean moveMover(final int i, final Actor a, final int deltax, final int deltay) {
          if (a.intersects(GameCanvas.movers[i], GameCanvas.movers[i + 1], GameCanvas.movers[i] + deltax, GameCanvas.movers[i + 1] + deltay)) {
              int dmg;
              // Damage fades with age. Age starts at 1 and gains 100 per tick, so the divisor is
              // 100, then 101, then 201. A table value of 2000 gives 20 on the first tick and 9 at
              // age 201. Zero damage skips the hit, but the mover is still used up.
              if ((dmg = GameCanvas.shotDamage[GameCanvas.movers[i + 4]] / Math.max(GameCanvas.movers[i + 5], 100)) != 0) {
                  int mode = 0;
                  if ((GameCanvas.bloodCensor && a.attributes[0] == 9) || a.attributes[0] == 5) {
                      mode = 1;
                  }
                  addEffect(a.getX(), a.getY(), mode);
                  // Action 6 carries the damage in bits 8-15, so only its low 8 bits survive.
                  a.performAction(0x6 | (dmg & 0xFF) << 8, GameCanvas.shotSources[i / 6]);
              }
              // Level 5 movers also spawn a projectile where they hit.
              if (GameCanvas.movers[i + 4] == 5) {
                  pushNearbyActors(GameCanvas.movers[i], GameCanvas.movers[i + 1], 35, 30000, GameCanvas.player);
              }
              GameCanvas.movers[i] = -1;
              GameCanvas.movers[i + 1] = -1;
              return true;
          }
          return false;
      }
    private static byte[] byteStore;
    private static byte[] byteCache;
    private static int counter;
    static boolean effectsEnabled;
    private static int timer;
    private static int offset;
    private static int span;
    private static int currentIndex;
    private static int total;
    private static int mode;
    private static long storedTime;

    /** Per tile block: entries of five shorts (x, y, frame, flags, owner cell). */
    private static short[][] animFramesB;
    static short[][] shortGrid;
    static int key;
    static int viewOffsetX;
    static int viewOffsetY;
    public static int stateFlags;
    private static short chargeThreshold;
    private static int cacheBaseX;
    private static int cacheBaseY;
    private static int[] bounds;

    /**
     * Draws the active entries of the effect list and frees the finished ones.
     */
    private static void drawEffects() {
        // Effect positions are fixed point with 8 fraction bits, hence the >> 8 to pixels.
        for (int n = 0; n < effectList.length; n += 4) {
            if (effectList[n] != -1) {
                final int x = (effectList[n] >> 8) + viewOffsetX;
                final int y = (effectList[n + 1] >> 8) + viewOffsetY;
                if (effectList[n + 2] == 0) {
                    final int frame;
                    // One frame per 70 time units. The entry is freed once the time passes the
                    // last frame; only types 0 and 3 are freed here.
                    if ((frame = effectList[n + 3] / 70) >= sprites[22].getFrameCount(0)) {
                        effectList[n] = -1;
                    } else {
                        sprites[22].drawAnimFrame(screenGraphics, 0, frame, x, y, 0, 0, 0);
                    }
                } else if (effectsEnabled && effectList[n + 2] == 1) {
                    screenGraphics.setColor(0xff0000);
                    // Integer division: the dots sit above the point until the time reaches 120.
                    // Time 80 gives rise -1 and spread 2.
                    final int rise = (effectList[n + 3] - 120) / 40;
                    final int spread = effectList[n + 3] / 40;
                    for (int k = 0; k < 5; k++) {
                        // Five 2x2 dots in a chevron. k - 2 runs from -2 to 2; the outer dots move
                        // sideways by spread and sit up to 6 pixels higher than the middle one.
                        fillRectMirrored(screenGraphics, x + (k - 2) * 3 + (k - 2 > 0 ? 1 : k - 2 == 0 ? 0 : -1) * spread,
                                y + rise + -Math.abs(k - 2) * 3, 2, 2);
                    }
                } else if (effectList[n + 2] == 2) {
                    screenGraphics.setColor(0xffff00 + randomRange(40, 256));
                    final int radius = (effectList[n + 3] / 80) * randomRange(1, 4);
                    for (int k = 0; k < 5; k++) {
                        // Picks five of the 16 directions, three apart. The entry offset n rotates
                        // the pattern, so neighbouring entries differ.
                        final int dir = (k * 3 + n) & 0xf;
                        fillRectMirrored(screenGraphics, x + Actor.directionTable[dir << 1] * radius,
                                y + Actor.directionTable[(dir << 1) + 1] * radius, 2, 2);
                    }
                } else if (effectList[n + 2] == 3) {
                    final int frame;
                    if ((frame = effectList[n + 3] / 100) >= sprites[21].getFrameCount(26)) {
                        effectList[n] = -1;
                    } else {
                        sprites[21].drawAnimFrame(screenGraphics, 26, frame, x, y, 0, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Pushes and damages the actors in range of an explosion at x/y.
     * Lists 2 and 3 are checked (only list 2 for zero power); outside the scope game the player is checked too.
     */
    static void pushNearbyActors(final int x, final int y, final int power, final int r, final Actor referenceActor) {
        boolean playerChecked = false;
        int endList = 3;
        if (power == 0) {
            endList = 2;
        }
        for (int listIndex = 2; listIndex <= endList; listIndex++) {
            Actor target = actorLists[listIndex];
            while (target != null) {
                // Positions are fixed point; differences are taken in whole pixels.
                final int diffX = target.x - x >> 8; // Difference in x.
                final int diffY = target.y - y >> 8; // Difference in y.

                // There is no push direction here, so the actor takes neither force nor damage.
                if (diffX == 0 && diffY == 0) {
                    // Actor is at the explosion center.
                    target = target.next;
                    continue;
                }

                // Squared distances avoid a square root. r is fixed point, so radiusSq is the squared
                // radius in pixels.
                final int distance = diffX * diffX + diffY * diffY;
                final int radiusSq = (r >> 8) * (r >> 8);
                if (distance < radiusSq) {
                    // Multiplication and division run left to right before the shift, so this is
                    // (stat * (radiusSq - distance) / (radiusSq * cycle) * power) * 2 / 3. It reaches 0 at the
                    // edge of the radius.
                    final int force = (Actor.typeStats[0][6] * (radiusSq - distance) / (radiusSq * cycle) * power << 1) / 3;
                    // The force is split by each axis's Manhattan share and turned back into fixed
                    // point. With diffX 3 and diffY 4, dx = force * 3 / 8 << 8 and dy = force * 4 / 8 <<
                    // 8.
                    final int dx = force * diffX / (Math.abs(diffX) + Math.abs(diffY) + 1) << 8;
                    final int dy = force * diffY / (Math.abs(diffX) + Math.abs(diffY) + 1) << 8;

                    if (listIndex == 3) {
                        if (dx != 0 || dy != 0) {
                            if (target.attributes[0] == 7) {
                                target.setBehavior((byte) 9, referenceActor);
                            }
                            // A larger stats[8] damps the push. The + 1 keeps the divisor above
                            // zero, and the result is scaled by 3/4.
                            target.velocityX += dx / ((target.stats[8] >> 8) + 1) * 12 / 16;
                            target.velocityY += dy / ((target.stats[8] >> 8) + 1) * 12 / 16;
                            moveActor(target, referenceActor);
                        }
                        if (referenceActor == player) {
                            onPlayerHit(1);
                        }
                        // Damage falls linearly from power at the center to 0 at the radius. With
                        // power 20, radiusSq 100 and distance 25 it is 15.
                        target.damage((radiusSq - distance) * power / radiusSq);
                    } else {
                        if (power > 0 && (dx != 0 || dy != 0)) {
                            target.stateFlags &= ~0x18;
                            target.stateFlags &= ~0x100;
                            target.stateFlags &= ~0x200;
                            // Flag 0x400 makes updateActorList update this actor in its first
                            // pass.
                            if (target.attributes[0] != 4) {
                                target.stateFlags |= 0x400;
                            }
                            if (target.attributes[0] == 5) {
                                lockedOn = false;
                                lockActor = null;
                                targetActor = null;
                                key = 0;
                            }
                            moveActor(target, referenceActor);
                            // Face along the stronger push axis.
                            if (target.attributes[0] == 9) {
                                if (Math.abs(target.velocityX) > Math.abs(target.velocityY)) {
                                    if (target.velocityX > 0) {
                                        target.attributes[1] = 0;
                                    } else {
                                        target.attributes[1] = 8;
                                    }
                                } else if (target.velocityY > 0) {
                                    target.attributes[1] = 12;
                                } else {
                                    target.attributes[1] = 4;
                                }
                            }
                            target.refreshAnimation();
                        }
                        if (referenceActor == player) {
                            onPlayerHit(1);
                        }
                        // 0xa sits in the low bits, with the amount shifted above them. The amount
                        // is positive only while distance < radiusSq / 3: power 20, radiusSq 100, distance 25
                        // gives (100 - 75) * 20 / 100 = 5.
                        target.performAction(0xa | Math.max(0, (radiusSq - distance * 3) * power / radiusSq) << 8, referenceActor);
                    }
                }
                // The player is checked once, after the end of a list.
                if (playerChecked && target == player) {
                    target = null;
                    continue;
                }
                target = target.next;
                // In the scope game the player is never appended.
                if (!playerChecked && target == null && !inScope) {
                    target = player;
                    playerChecked = true;
                }
            }
        }
    }

    /**
     * Moves an actor, keeping its position, direction and velocity unless it gets blocked.
     */
    private static void moveActor(final Actor actor, final Actor referenceActor) {
        final int oldX = actor.x;
        final int oldY = actor.y;
        final int dx = actor.velocityX;
        final int dy = actor.velocityY;
        final int jp = actor.jumpPower;
        final int jf = actor.jumpFrame;
        final byte facing = actor.attributes[1];
        final int oldZ = actor.z;
        // reset() wipes the actor. Only position, facing and z are put back before the blocked
        // test.
        actor.reset();
        actor.x = oldX;
        actor.y = oldY;
        actor.attributes[1] = facing;
        actor.z = oldZ;
        // The blocked test runs before the velocity is restored, so a blocked actor is destroyed
        // without it.
        if (actor.isBlocked(false)) {
            actor.destroy(0);
            return;
        }
        actor.velocityX = dx;
        actor.velocityY = dy;
        actor.jumpPower = jp;
        actor.jumpFrame = jf;
        if (actor.attributes[0] == 7) {
            actor.setBehavior((byte) 9, referenceActor);
        }
    }

    /**
     * Clears the tile sprite and the tile types.
     */
    private static void clearTileImageSet() {
        tilesetSprite = null;
        tileTypes = null;
    }

    /**
     * Clears all tile image data.
     */
    private static void clearTileImageData() {
        // tileTypes is cleared only while mapTiles is set.
        if (mapTiles != null) {
            mapTiles = null;
            mapAttributes = null;
            tileTypes = null;
        }
    }

    /**
     * Converts a cell index to its x coordinate.
     */
    static int cellXOf(final int cellId) {
        // The result is in pixels, not fixed point. With mapCols 10, cell 23 is column 3, so x =
        // 3 * blockWidth.
        return cellId % mapCols * blockWidth;
    }

    /**
     * Converts a cell index to its y coordinate.
     */
    static int cellYOf(final int cellId) {
        return cellId / mapCols * blockHeight;
    }

    // triggerZones[zone] holds 5 ints per place: x and y in pixels, a packed attribute word, a
    // spare word and width | height << 16. x and y are returned in fixed point.
    static int zonePlaceX(int zone, int place) {
        return triggerZones[zone][place * 5] << 8;
    }

    static int zonePlaceY(int zone, int place) {
        return triggerZones[zone][place * 5 + 1] << 8;
    }

    static int zonePlaceWidth(int zone, int place) {
        return triggerZones[zone][place * 5 + 4] & 0xffff;
    }

    static int zonePlaceHeight(int zone, int place) {
        return triggerZones[zone][place * 5 + 4] >>> 16;
    }

    // Makes a place of a zone the box that the current script step tests (boxOffsetX/Y in fixed
    // point, boxPixelWidth by boxPixelHeight in pixels).
    static void setStepBox(int zone, int place) {
        boxOffsetX = zonePlaceX(zone, place);
        boxOffsetY = zonePlaceY(zone, place);
        boxPixelWidth = zonePlaceWidth(zone, place);
        boxPixelHeight = zonePlaceHeight(zone, place);
    }

    /**
     * Returns the cell index for a map position (clamped to the last cell).
     */
    static int cellIndexAt(final int x, final int y) {
        // x and y are fixed point; blockWidth and blockHeight are cell sizes in pixels. Only the
        // upper end is clamped.
        if ((x / blockWidth >> 8) + (y / blockHeight >> 8) * mapCols >= blockMap.length) {
            return blockMap.length - 1;
        }
        return (x / blockWidth >> 8) + (y / blockHeight >> 8) * mapCols;
    }

    /**
     * Returns the tile block index for a map position.
     */
    static int tileIndexAt(final int x, final int y) {
        // Only the low 5 bits name the tile block, so there are at most 32 blocks.
        return blockMap[cellIndexAt(x, y)] & 0x1f;
    }

    /**
     * Returns the 2-bit tile type for a map position; 3 outside the map.
     */
    static int tileTypeAt(final int x, final int y) {
        if (x >= 0 && y >= 0) {
            // Tiles are 16 pixels, and each cell holds blockCols by blockRows tiles.
            final int col = (x >> 8) / 16;
            final int row = (y >> 8) / 16;
            if (col < blockCols * mapCols && row < blockRows * mapRows) {
                final int blockX = col / blockCols;
                final int blockY = row / blockRows;
                final int subX = col % blockCols;
                final int subY = row % blockRows;
                final int cell = blockX + blockY * mapCols;
                final int sId = blockMap[cell] & 0x1f;
                final int sub = subX + subY * blockCols;
                // Each block owns blockTileCount tile entries. The first entry of a byte is in its top
                // two bits, so tId 5 reads byte 1 shifted right by 4.
                final int tId = sId * blockTileCount + sub;
                // Four 2-bit values per byte.
                return tileTypes[tId / 4] >> ((3 - (tId & 3)) << 1) & 3;
            }
            return 3;
        }
        return 3;
    }

    /**
     * Updates the actors of the specified list, flagged ones first.
     */
    private static void updateActorList(final int index) {
        final int head;
        // A head of 0 means the list is empty.
        if ((head = counters[index]) == 0) {
            return;
        }
        int i = head;
        do {
            final Actor actor;
            // First pass: only actors with flag 0x400. Both passes follow next links until they
            // return to head.
            if (((actor = actors[i]).stateFlags & 0x400) == 1024) {
                if (inScope && scopeRecoil == 0 && index == 1 && keyStates[6] > 0 && !gameOver && player.charge >= chargeThreshold) {
                    drawCrosshair();
                    actor.update();
                    checkHoverTarget(actor);
                } else {
                    actor.update();
                }
            }
        } while ((i = nextIndex[i] & 0xff) != head);

        do {
            final Actor actor;
            // Second pass: unflagged actors. An unflagged player is skipped while flag 0x100 is
            // set or in the scope game, and never gets hardMode set.
            if ((actor = actors[i]) == player && (player.stateFlags & 0x400) != 1024) {
                if ((player.stateFlags & 0x100) == 0 && !inScope) {
                    player.update();
                }
            } else if ((actor.stateFlags & 0x400) == 0) {
                if (inScope && scopeRecoil == 0 && index == 1 && keyStates[6] > 0 && !gameOver && player.charge >= chargeThreshold) {
                    drawCrosshair();
                    actor.update();
                    checkHoverTarget(actor);
                } else {
                    // hardMode is rewritten before every update from the current soundMode.
                    if (soundMode == 3) {
                        actor.hardMode = true;
                    } else {
                        actor.hardMode = false;
                    }
                    actor.update();
                }
            }
        } while ((i = nextIndex[i] & 0xff) != head);

        // Special shot.
        if (inScope && index == 1 && scopeRecoil == 0 && keyStates[6] > 0 && !gameOver && player.charge >= chargeThreshold) {
            if (scopeTarget != null) {
                scopeTarget.performAction(10246, player);
            } else {
                addEffect(cameraOffsetX + scopeX + scopeWidth / 2, cameraOffsetY + scopeY + scopeHeight / 2, 0);
            }
            // The special shot uses up a life and the charge; the game ends when scopeShots reaches
            // 0.
            scopeShots--;
            player.charge = 0;
            if (scopeShots == 0) {
                gameOver = true;
            }
            scopeRecoilSpeed = 48;
            player.velocityX = 0;
            player.velocityY = 0;
            stateFlags |= 4;
        }
    }

    /**
     * Clears the actor slot data.
     */
    private static void clearActorLists() {
        nextIndex = null;
        actors = null;
    }

    /**
     * Adds an actor to the specified list, keeping the list ordered by sort key.
     * @return The slot of the actor, or 0 if no slot is free.
     */
    static byte addActorToList(final byte index, final Actor actor) {
        // A return of 0 means no slot was free and the actor was not added.
        if (freeSlot == 0) {
            return 0;
        }
        final int objIndex = freeSlot;
        // Pops the free chain; the new slot's own link is rewritten below.
        freeSlot = nextIndex[objIndex];
        actors[objIndex] = actor;

        final int head;
        if ((head = counters[index]) != 0) {
            final int key = actor.sortKey();
            int i = head;
            do {
                // Stops at the first actor whose key is not smaller, so the new actor goes before
                // equal keys. If none is found, i wraps back to head: the actor is linked before
                // head, at the tail, without becoming head.
                if (actors[i].sortKey() >= key) {
                    // New first slot.
                    if (i == head) {
                        counters[index] = objIndex;
                    }
                    break;
                }
            } while ((i = nextIndex[i] & 0xff) != head);

            // Inserts between prev, the slot before i, and i. Slot numbers must fit in 8 bits for
            // this packing.
            final int prev = nextIndex[i] >>> 8;
            nextIndex[prev] = nextIndex[prev] & 0xff00 | objIndex;
            nextIndex[i] = objIndex << 8 | nextIndex[i] & 0xff;
            nextIndex[objIndex] = prev << 8 | i;
        } else {
            counters[index] = objIndex;
            // A lone slot links to itself both ways.
            nextIndex[objIndex] = objIndex << 8 | objIndex;
        }
        return (byte) objIndex;
    }

    /**
     * Moves a slot within its list to keep the list ordered by y.
     */
    private static void reorderActor(final byte index, final byte slot) {
        final int link = nextIndex[slot];
        int next = link & 0xff;
        int prev = link >>> 8;

        // Single actor.
        if (prev == next) {
            return;
        }

        // Only y is compared here, while addActorToList orders by sortKey().
        final int key = actors[slot].y;
        int head = counters[index];

        // Moves backward only when the previous actor is lower; the head slot never moves
        // backward.
        if (slot != head && actors[prev].y > key) {
            // Unlink.
            nextIndex[prev] = nextIndex[prev] & 0xff00 | next;
            nextIndex[next] = prev << 8 | nextIndex[next] & 0xff;

            // Move backward.
            for (; actors[prev].y > key; prev = nextIndex[prev] >>> 8) {
                if (prev == head) {
                    counters[index] = slot;
                    prev = nextIndex[prev] >>> 8;
                    break;
                }
            }

            final int after = nextIndex[prev] & 0xff;
            nextIndex[prev] = nextIndex[prev] & 0xff00 | slot;
            nextIndex[after] = slot << 8 | nextIndex[after] & 0xff;
            nextIndex[slot] = prev << 8 | after;
            return;
        }
        if (next != head && actors[next].y < key) {
            // Unlink.
            nextIndex[prev] = nextIndex[prev] & 0xff00 | next;
            nextIndex[next] = prev << 8 | nextIndex[next] & 0xff;
            // If the slot was head, next takes over, so the walk below still stops at the start of
            // the list.
            if (slot == counters[index]) {
                counters[index] = next;
                head = next;
            }

            // Move forward.
            while (actors[next].y < key && (next = nextIndex[next] & 0xff) != head) {
            }

            // The slot goes just before next. When the walk wrapped to head, this puts it at the
            // tail.
            final int before = nextIndex[next] >>> 8;
            nextIndex[before] = nextIndex[before] & 0xff00 | slot;
            nextIndex[next] = slot << 8 | nextIndex[next] & 0xff;
            nextIndex[slot] = before << 8 | next;
        }
    }

    /**
     * Removes a slot from the specified list and returns it to the free slots.
     */
    static void freeActorSlot(final byte listIndex, final byte index) {
        // A negative list index or slot 0 is ignored.
        if (listIndex >= 0 && index != 0) {
            final int link = nextIndex[index];
            final int next = link & 0xff;
            final int prev = link >>> 8;

            // Single element.
            if (prev == index) {
                counters[listIndex] = 0;
            } else {
                nextIndex[prev] = nextIndex[prev] & 0xff00 | next;
                nextIndex[next] = prev << 8 | nextIndex[next] & 0xff;

                // First slot.
                if (index == counters[listIndex]) {
                    counters[listIndex] = next;
                }
            }

            // Pushes the slot on the free chain with a plain next value.
            nextIndex[index] = freeSlot;
            freeSlot = index;
        }
    }

    /**
     * Creates the tile cache image and, unless the scale is 1, draws the tile overview into it.
     */
    private static void buildTileCache() {
        if (backBufferImage == null) {
            // Created once and kept. The drawing code wraps x at 416 and y at 256, swapped against
            // this image's 256x416 size; blitCache turns it by 90 degrees onto the screen.
            backBuffer = (backBufferImage = Image.createImage(256, 416)).getGraphics();
            System.gc();
        }

        if (cacheMode != 1) {
            // Scales are 8.8 fixed point; 256 means one pixel per tile and is the cap. 102400 is
            // 400 * 256: a map 800 tiles wide gets 128, two tiles per pixel, and one 100 wide
            // would get 1024, capped to 256. 48128 is 188 * 256.
            cellScaleX = 102400 / (mapCols * blockCols);
            cellScaleY = 48128 / (mapRows * blockRows);
            if (cellScaleX > 256) {
                cellScaleX = 256;
            }
            if (cellScaleY > 256) {
                cellScaleY = 256;
            }

            // Tile blocks are laid out side by side, wrapping after 416 / blockCols blocks per
            // row.
            final int tilesPerRow = 416 / blockCols;
            for (int tile = 0; tile < mapTiles.length / blockTileCount; tile++) {
                final int bx = tile % tilesPerRow * blockCols;
                final int by = tile / tilesPerRow * blockRows;
                for (int tx = 0; tx < blockCols; tx++) {
                    for (int ty = 0; ty < blockRows; ty++) {
                        final int frame = mapTiles[tile * blockTileCount + tx + ty * blockCols] & 0xff;
                        // The colour is tileTypeColors indexed by the 2-bit tile type of the tile's
                        // frame index.
                        backBuffer.setColor(tileTypeColors[tileTypes[frame / 4] >> ((3 - (frame & 3)) << 1) & 3]);
                        fillRectMirrored(backBuffer, bx + tx * cellScaleX / 256, by + ty * cellScaleY / 256, 1, 1);
                    }
                }
            }
        }

        // -1 forces the next drawMapView to redraw the whole cache.
        cacheTileX = -1;
        cacheTileY = -1;
    }

    /**
     * Redraws a rectangle of tiles into the tile cache.
     */
    private static void redrawCacheRegion(int startX, int startY, int endX, int endY) {
        // Only the ends are clamped. Tiles before the map start are drawn in the flat colour by
        // drawCacheTile.
        if (endX > mapCols * blockCols) {
            endX = mapCols * blockCols;
        }
        if (endY > mapRows * blockRows) {
            endY = mapRows * blockRows;
        }

        // An empty range draws nothing. The clip is opened to the whole image before the tiles set
        // their own.
        if (startX != endX && startY != endY) {
            backBuffer.setClip(0, 0, backBufferImage.getWidth(), backBufferImage.getHeight());
            for (int col = startX; col < endX; col++) {
                for (int row = startY; row < endY; row++) {
                    drawCacheTile(col, row);
                }
            }
        }
    }

    /**
     * Updates the tile cache for the current camera; in the scope game the visible tiles are drawn directly.
     */
    private static void drawMapView() {
        if (inScope) {
            // Camera positions are in pixels. The visible tiles are drawn at camera-relative
            // positions, with spare tiles each way.
            final int startX = (scopePixelX + cameraBaseX) / 16;
            final int startY = (scopePixelY + cameraBaseY) / 16;
            // scopePixelWidth 240 gives 239 / 16 + 2 = 16 tiles each way.
            final int count = (scopePixelWidth - 1) / 16 + 2;
            for (int x = startX; x < startX + count; x++) {
                for (int y = startY; y < startY + count; y++) {
                    if (x >= 0 && y >= 0) {
                        drawCacheTile(x, y);
                    }
                }
            }
            return;
        }

        // Scale changed: rebuild the cache.
        if (cacheMode != builtCacheMode) {
            cacheTileX = -1;
            cacheTileY = -1;
            buildTileCache();
            builtCacheMode = cacheMode;
        }

        // With scale 22 the cache stays as buildTileCache left it.
        if (cacheMode == 22) {
            return;
        }

        // cacheBaseX and cacheBaseY hold the previous call's camera base in pixels.
        final int reX = cameraBaseX;
        final int reY = cameraBaseY;
        final int startX = reX / 16;
        final int startY = reY / 16;
        final int endX = cacheBaseX / 16;
        final int endY = cacheBaseY / 16;

        // The cache has not moved by a whole tile.
        if (startX == cacheTileX && startY == cacheTileY) {
            cacheBaseX = reX;
            cacheBaseY = reY;
            return;
        }

        // The whole 26 by 16 tile window is redrawn on first use or after a move of at least the
        // cache size. && binds before ||.
        if (cacheTileX == -1 && cacheTileY == -1 || Math.abs(startX - endX) >= 26 || Math.abs(startY - endY) >= 16) {
            redrawCacheRegion(startX, startY, startX + 26, startY + 16);
        } else {
            // Redraw only the column and row strips that came into view.
            final int startAX = reX >= cacheBaseX ? endX : startX;
            final int startAY = reY >= cacheBaseY ? endY : startY;
            final int endAX = startX + endX - startAX;
            final int endAY = startY + endY - startAY;

            int minx = cacheBaseX < reX ? startAX + 26 : startAX;
            int maxx = minx - startAX + endAX;
            // An empty range after a move is widened by one tile in the direction of the move.
            if (minx == maxx) {
                if (reX > cacheBaseX) {
                    minx--;
                } else if (reX < cacheBaseX) {
                    maxx++;
                }
            }
            int miny;
            int maxy = miny = cacheBaseY <= reY ? endAY : startAY;
            redrawCacheRegion(minx, miny, maxx, maxy + 16);

            minx = endAX;
            maxx = startAX + 26;
            miny = cacheBaseY < reY ? startAY + 16 : startAY;
            maxy = cacheBaseY < reY ? endAY + 16 : endAY;
            if (miny == maxy) {
                if (reY > cacheBaseY) {
                    miny--;
                } else if (reY < cacheBaseY) {
                    maxy++;
                }
            }
            redrawCacheRegion(minx, miny, maxx, maxy);
        }

        // Remembers the tile origin now held in the cache.
        cacheTileX = startX;
        cacheTileY = startY;
        cacheBaseX = reX;
        cacheBaseY = reY;
    }

    /**
     * Draws one 16x16 tile and its tile animations into the cache.
     */
    private static void drawCacheTile(final int x, final int y) {
        final int tile;
        // Outside the map the id is -1 and a flat colour is drawn.
        if (x < mapCols * blockCols && x >= 0 && y < mapRows * blockRows && y >= 0) {
            final int sx = x / blockCols;
            final int sy = y / blockRows;
            final int tx = x % blockCols;
            final int ty = y % blockRows;

            final int sId = blockMap[sx + sy * mapCols] & 0x1f;
            final int sub = tx + ty * blockCols;

            // Flip bits are two per tile, four per byte, so each block has blockTileCount / 4 bytes and
            // blockTileCount must be a multiple of 4.
            final int paletteIndex = sId * (blockTileCount / 4);
            final int frameIndex = mapTiles[sId * blockTileCount + sub] & 0xff;
            final int paletteOffset = mapAttributes[paletteIndex + sub / 4] >>> ((3 - sub % 4) << 1) & 3;

            // Frame in the low 16 bits, flip flags above.
            tile = frameIndex | paletteOffset << 16;
        } else {
            tile = -1;
        }

        final int frame = tile & 0xffff;
        final int flip = tile >> 16;
        final int px = x << 4;
        final int py = y << 4;
        int dx;
        int dy;

        if (!inScope) {
            // The cache position wraps at 26 by 16 tiles; in the scope game it is relative to the
            // camera instead.
            dx = x % 26 << 4;
            dy = y % 16 << 4;
        } else {
            dx = px - (scopePixelX + cameraBaseX);
            dy = py - (scopePixelY + cameraBaseY);
        }

        // Everything in the cache is drawn one tile higher; drawWrappedSprite applies the same 16.
        dy -= 16;

        // Offset from map pixels to the cache position. It is taken before the flip shifts, so the
        // clip and overlays use the unflipped position.
        final int originX = px - dx;
        final int originY = py - dy;

        if (tile == -1) {
            backBuffer.setColor(0xbbbbdd);
            fillRectMirrored(backBuffer, dx, dy, 16, 16);
        } else {
            // Flipped tiles are anchored at the far edge, hence the 16-pixel shift.
            if ((flip & 1) != 0) {
                dx += 16;
            }
            if ((flip & 2) != 0) {
                dy += 16;
            }
            tilesetSprite.drawFrame(backBuffer, frame, dx, dy, flip, 0, 0);
        }

        if (animFramesB == null) {
            return;
        }

        final short[][] anim = animFramesB;
        // Converts back to fixed point for cellIndexAt.
        final int cell = cellIndexAt(px << 8, py << 8);
        final int block = blockMap[cell] & 0x1f;
        if (anim[block] == null) {
            return;
        }

        final Sprite spr = sprites[19];
        final int cellX = cellXOf(cell);
        final int cellY = cellYOf(cell);

        // Clipping to this tile lets an overlay spanning several tiles be drawn piece by piece as
        // each tile is redrawn.
        setClipRect(backBuffer, px - originX, py - originY, 16, 16);

        for (int anI = 0; anI < anim[block].length; anI += 5) {
            final short owner;
            // A negative owner draws the overlay in every cell using this block; otherwise it is
            // drawn only in the owner cell.
            if ((owner = anim[block][anI + 4]) < 0 || owner == cell) {
                final int ax = anim[block][anI] + cellX;
                final int ay = anim[block][anI + 1] + cellY;
                final short sid = anim[block][anI + 2];
                final short flag = anim[block][anI + 3];
                final int aw = spr.getFrameWidth(sid);
                final int ah = spr.getFrameHeight(sid);
                // Skips overlays that do not overlap this tile.
                if (ax < px + 16 && ax + aw > px && ay < py + 16 && ay + ah > py) {
                    spr.drawFrame(backBuffer, sid, ax - originX, ay - originY, flag);
                }
            }
        }
        backBuffer.setClip(0, 0, 256, 416);
    }

    /**
     * Copies an area of the cache to the screen, rotated by 90 degrees.
     */
    private static void blitCache(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // The source rectangle is cut to clipRight by clipBottom; an empty result draws nothing.
        if (srcX < 0) {
            width += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            height += srcY;
            srcY = 0;
        }
        if (srcX + width > 0 + clipRight) {
            width = 0 + clipRight - srcX;
        }
        if (srcY + height > 0 + clipBottom) {
            height = 0 + clipBottom - srcY;
        }
        if (width > 0 && height > 0) {
            // Axes are swapped: source x becomes screen y, and source y counts back from screen x
            // 240. The whole image is drawn under this clip.
            screenGraphics.setClip(240 - srcY - height, srcX, height, width);
            screenGraphics.drawImage(backBufferImage, 240 - dstY - backBufferImage.getWidth(), dstX, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a sprite into the wrapping tile cache, split into up to four parts.
     */
    static void drawWrappedSprite(Sprite sprt, int i, int y, int x, int y1, int j) {
        sprt.getBounds(bounds, 0, 0, x, y1, 0);

        // The camera base is snapped down to a whole tile, matching the cache origin.
        final int xx = cameraBaseX / 16 << 4;
        final int yy = cameraBaseY / 16 << 4;

        final int left = (bounds[0] >> 8) - xx;
        final int top = (bounds[1] >> 8) - yy;
        final int px = (x >> 8) - xx;
        final int py = (y1 >> 8) - yy;
        // Where that origin lands in the wrapping cache. cameraBaseX 500 gives xx 496 and wrapX 80
        // (column 31 % 26 = 5, times 16), so splitX is 336.
        final int wrapX = xx % 416;
        final int wrapY = yy % 256;
        final int drawX = px + wrapX;
        int drawY = py + wrapY;
        // The same one-tile upward shift as drawCacheTile.
        drawY -= 16;
        final int right = left + (bounds[2] - bounds[0] >> 8);
        final int bottom = top + (bounds[3] - bounds[1] >> 8);
        final int splitX = 416 - wrapX;
        final int splitY = 256 - wrapY;

        // Up to four parts are drawn, each clipped to one cache quadrant and shifted by 416 or 256
        // where the sprite crosses the wrap.
        if (left < splitX && top < splitY) {
            setClipRect(backBuffer, wrapX, wrapY, splitX, splitY);
            sprt.drawAnimFrame(backBuffer, 0, 0, drawX, drawY, 0, 0, 0);
        }
        if (right > splitX && top < splitY) {
            setClipRect(backBuffer, 0, wrapY, wrapX, splitY);
            sprt.drawAnimFrame(backBuffer, 0, 0, drawX - 416, drawY, 0, 0, 0);
        }
        if (right > splitX && bottom > splitY) {
            setClipRect(backBuffer, 0, 0, wrapX, wrapY);
            sprt.drawAnimFrame(backBuffer, 0, 0, drawX - 416, drawY - 256, 0, 0, 0);
        }
        if (left < splitX && bottom > splitY) {
            setClipRect(backBuffer, wrapX, 0, splitX, wrapY);
            sprt.drawAnimFrame(backBuffer, 0, 0, drawX, drawY - 256, 0, 0, 0);
        }
        backBuffer.setClip(0, 0, 256, 416);
    }

	private static int blinkCounter;

	private static byte hitbox;

	/**
	 * Draws count parallel lines, each shifted 1 pixel right and down by 1 pixel every second
	 * line. The back buffer's origin is the camera position rounded down to 16 pixels, e.g.
	 * cameraBaseX 37 gives 32. Inputs are 8-bit fixed point.
	 */
	static void drawStreak(final int x1, final int y1, final int x2, final int y2, final int count,
                                   final int color) {
        int alignedX = cameraBaseX / 16 << 4;
        int alignedY = cameraBaseY / 16 << 4;
        int relX = (x1 >> 8) - alignedX;
        int relY = (y1 >> 8) - alignedY;
        int offX = alignedX % 416;
        int offY = alignedY % 256;
        int startX = relX + offX;
        int startY = relY + offY;
        startY -= 16;
        int endX = startX + (x2 - x1 >> 8);
        int endY = startY + (y2 - y1 >> 8);
        backBuffer.setColor(color);
        // the back buffer wraps every 416x256 pixels, so the streak is drawn in up to four pieces
        setClipRect(backBuffer, offX, offY, 416 - offX, 256 - offY);
        for (int k = 0; k < count; ++k) {
            drawLineMirrored(backBuffer, startX + k, startY + k / 2, endX + k, endY + k / 2);
        }
        if (startX > 416 - offX || endX > 416 - offX) {
            setClipRect(backBuffer, 0, offY, offX, 256 - offY);
            for (int k = 0; k < count; ++k) {
                drawLineMirrored(
                        backBuffer,
                        startX + k - 416,
                        startY + k / 2,
                        endX + k - 416,
                        endY + k / 2
                );
            }
            if (startY > 256 - offY || endY > 256 - offY) {
                setClipRect(backBuffer, 0, 0, offX, offY);
                for (int k = 0; k < count; ++k) {
                    drawLineMirrored(
                            backBuffer,
                            startX + k - 416,
                            startY + k / 2 - 256,
                            endX + k - 416,
                            endY + k / 2 - 256
                    );
                }
            }
        }
        if (startY > 256 - offY || endY > 256 - offY) {
            setClipRect(backBuffer, offX, 0, 416 - offX, offY);
            for (int k = 0; k < count; ++k) {
                drawLineMirrored(
                        backBuffer,
                        startX + k,
                        startY + k / 2 - 256,
                        endX + k,
                        endY + k / 2 - 256
                );
            }
        }
        backBuffer.setClip(0, 0, 256, 416);
    }

	/**
	 * The bounds are strict, so a point exactly on the view's left or top edge is not on screen.
	 * 102400 and 61440 are the 400x240 view in 8-bit fixed point.
	 */
	private static boolean isOnScreen(final int x, final int y) {
        if (x < cameraOffsetX + 102400
                && y < cameraOffsetY + 61440
                && x > cameraOffsetX
                && y > cameraOffsetY) {
            return true;
        }
        return false;
    }

	/**
	 * Box overlap test. bounds[2]/[3] are the offset from the position to the box's left/top edge,
	 * and bounds[4]/[5] are its size. With scopeWindowOn, the window is the scope's, scopeX/Y
	 * by scopeWidth x scopeHeight relative to the camera.
	 */
	public static boolean isVisible(final Actor actor) {
        if (!scopeWindowOn) {
            if (actor.x - actor.stats[2] + actor.stats[4] > cameraOffsetX
                    && actor.y - actor.stats[3] + actor.stats[5] > cameraOffsetY
                    && actor.x - actor.stats[2] < cameraOffsetX + 102400
                    && actor.y - actor.stats[3] < cameraOffsetY + 61440) {
                return true;
            }
            return false;
        }
        if (actor.x - actor.stats[2] + actor.stats[4] > cameraOffsetX + scopeX
                && actor.y - actor.stats[3] + actor.stats[5] > cameraOffsetY + scopeY
                && actor.x - actor.stats[2] < cameraOffsetX + scopeX + scopeWidth
                && actor.y - actor.stats[3] < cameraOffsetY + scopeY + scopeHeight) {
            return true;
        }
        return false;
    }

	private static void setCamera(final int x, final int y) {
        cameraOffsetX = x;
        cameraOffsetY = y;
        // Positions are 8-bit fixed point. The view's left/top edge is kept between zero and one
        // pixel short of a full view before the map's far edge.
        cameraOffsetX = Math.max(0, cameraOffsetX);
        cameraOffsetY = Math.max(0, cameraOffsetY);
        // The shift binds after the subtraction, so the limit is (mapWidth - 401) << 8. A
        // 1000-pixel-wide map allows up to 599 << 8 = 153344.
        cameraOffsetX = Math.min(cameraOffsetX, mapWidth - VIEW_WIDTH - 1 << 8);
        cameraOffsetY = Math.min(cameraOffsetY, mapPixelHeight - VIEW_HEIGHT - 1 << 8);
        cameraBaseX = cameraOffsetX >> 8;
        cameraBaseY = cameraOffsetY >> 8;
        scrollStartX = cameraOffsetX;
        scrollStartY = cameraOffsetY;
        scrollDeltaX = 0;
        scrollDeltaY = 0;
        // A -1 cursor slot also blocks the idle fallback in updateCamera until it is set again.
        cacheTileX = -1;
        cacheTileY = -1;
        // In state 6 only the camera fields change and the view is not refreshed.
        if (gameState != 6) {
            drawMapView();
        }
    }

	/**
	 * Sets the free-follow target: the followed actor's centre minus half the view, pushed 16
	 * pixels (4096) toward the sign of the facing, plus a speed-scaled look-ahead. Script states 2
	 * and 3 keep their own target.
	 */
	private static void updateCameraTarget() {
        if (fadeActive) {
            player.speed = 0;
            player.velocityY = 0;
            player.velocityX = 0;
            scrollDeltaX = 0;
        }
        if (cameraState == 3 || cameraState == 2) {
            return;
        }
        // A still player in free mode clears the scroll speed so the view stops drifting.
        if (cameraState == 0 && (player.stateFlags & 0x8) == 0x0 &&  player.velocityX == 0 && player.velocityY == 0) {
            scrollDeltaX = 0;
            scrollDeltaY = 0;
            return;
        }
        int speedScale;
        if ((activeObject.stateFlags & 0x3) == 0x3) {
            // Scales speed against typeStats[0][6]; when the 0x3 flags are not both set, the scale
            // stays 10. For example, speed 16 against a stat of 12 also gives 10.
            speedScale = activeObject.speed * 12 / 16 * 10 / Actor.typeStats[0][6];
        }
        else {
            speedScale = 10;
        }
        scrollDeltaX = (activeObject.velocityX >> 8 << 4) / 12;
        scrollDeltaY = (activeObject.velocityY >> 8 << 4) / 12;
        // For 200 ms after lastTurnTime no look-ahead is used while following the player. A
        // negative difference does not count.
        if (activeObject == player && frameStart - lastTurnTime >= 0L && frameStart - lastTurnTime < 200L) {
            speedScale = 0;
            scrollDeltaX = 0;
            scrollDeltaY = 0;
        }
        // look ahead in the direction the followed actor is facing
        int dirX = sin(256 - (activeObject.attributes[1] << 4));
        int dirY = sin(64 - (256 - (activeObject.attributes[1] << 4)));
        int offsetX = 0;
        int offsetY = 0;
        if (dirX != 0) {
            offsetX = (dirX >= 0) ? 1 : -1;
            offsetX <<= 12;
        }
        if (dirY != 0) {
            offsetY = (dirY >= 0) ? 1 : -1;
            offsetY <<= 12;
        }
        scrollStartX = offsetX + activeObject.getCenterX() - 51200 + (speedScale << 4) / 12 * 400 * dirX / 50;
        scrollStartY = offsetY + activeObject.getCenterY() - 30720 + (speedScale << 4) / 12 * 240 * dirY / 50;
    }

	/**
	 * Aims halfway between the target's centre and the player's position. The view's left edge is
	 * kept within 384 pixels of the player, and its top edge within 224 pixels.
	 */
	private static void centerCameraOn(final Actor target) {
        final int targetX = target.getCenterX();
        final int targetY = target.getCenterY();
        final int playerX = player.x;
        final int playerY = player.y;
        // 51200 and 30720 are half of the 400x240 view in 8-bit fixed point
        scrollStartX = (targetX + playerX) / 2 - 51200;
        scrollStartY = (targetY + playerY) / 2 - 30720;
        scrollStartX = Math.min(scrollStartX, playerX + 102400 - 4096);
        scrollStartY = Math.min(scrollStartY, playerY + 61440 - 4096);
        scrollStartX = Math.max(scrollStartX, playerX - 102400 + 4096);
        scrollStartY = Math.max(scrollStartY, playerY - 61440 + 4096);
        scrollDeltaX = 0;
        scrollDeltaY = 0;
    }

	/**
	 * Pushes the view 3 pixels per frame when the player's centre comes within 100 pixels of the
	 * left/right edge or 94 of the top/bottom. The bottom zone counts 16 extra pixels. Nothing
	 * happens while player flag 0x8 is set.
	 */
	private static void pushCameraAtEdges() {
         if ((player.stateFlags & 0x8) != 0x0) {
            return;
        }
        final int actorX = player.getCenterX() >> 8;
        final int actorY = player.getCenterY() >> 8;
        if (actorX < cameraBaseX + 100) {
            cameraBaseX -= 3;
        }
        else if (actorX > cameraBaseX + VIEW_WIDTH - 100) {
            cameraBaseX += 3;
        }
        if (actorY < cameraBaseY + 94) {
            cameraBaseY -= 3;
        }
        else if (actorY > cameraBaseY + VIEW_HEIGHT + 16 - 94) {
            cameraBaseY += 3;
        }
        if (cameraBaseX < 0) {
            cameraBaseX = 0;
        }
        else if (cameraBaseX >= mapWidth - VIEW_WIDTH) {
            cameraBaseX = mapWidth - VIEW_WIDTH - 1;
        }
        if (cameraBaseY < 0) {
            cameraBaseY = 0;
        }
        else if (cameraBaseY >= mapPixelHeight - VIEW_HEIGHT) {
            cameraBaseY = mapPixelHeight - VIEW_HEIGHT - 1;
        }
        // The fixed-point offset is rebuilt from whole pixels, so any sub-pixel part is dropped
        // and the drift is cleared.
        cameraOffsetX = cameraBaseX << 8;
        cameraOffsetY = cameraBaseY << 8;
        cameraDriftX = 0;
        cameraDriftY = 0;
    }

	private static void updateCamera() {
        --cooldown;
        // Within 3 pixels (768) of the target with no drift, the camera settles. A timed pan
        // (state 2) that arrives becomes state 3.
        if (Math.abs(cameraOffsetX - scrollStartX) < 768
                && Math.abs(cameraOffsetY - scrollStartY) < 768
                && cameraDriftX == 0
                && cameraDriftY == 0) {
            scrollDeltaX = 0;
            scrollDeltaY = 0;
            if (scriptOpcode != 112) {
                pushCameraAtEdges();
            }
            drawMapView();
            if (cameraState == 2) {
                cameraState = 3;
            }
            return;
        }
        // cooldown drops on every call. Once it is negative and the player stands still in free
        // mode, the camera falls back to the edge push.
        if (cooldown < 0
                && cameraState == 0
                && (player.stateFlags & 0x8) == 0x0
                &&  player.velocityX == 0
                &&  player.velocityY == 0
                && cacheTileX != -1
                && cacheTileY != -1
                && scriptOpcode != 193
                && cameraDriftX == 0
                && cameraDriftY == 0) {
            pushCameraAtEdges();
            drawMapView();
            return;
        }
        final int prevX = cameraOffsetX;
        final int prevY = cameraOffsetY;
        cameraOffsetX += scrollDeltaX * 100;
        cameraOffsetY += scrollDeltaY * 100;
        if (cameraState == 2) {
            // Near the end of a timed pan, the step becomes half the remaining distance (remaining
            // / 200, applied x100). This lets the camera close in without overshooting by a full
            // step.
            if (Math.abs(cameraOffsetX - scrollStartX) <= Math.abs(scrollDeltaX * 100)) {
                scrollDeltaX = (scrollStartX - cameraOffsetX) / 200;
            }
            if (Math.abs(cameraOffsetY - scrollStartY) <= Math.abs(scrollDeltaY * 100)) {
                scrollDeltaY = (scrollStartY - cameraOffsetY) / 200;
            }
        }
        else {
            // Free follow eases by one ninth of the remaining distance each frame. For example,
            // 9000 away moves 1000.
            cameraOffsetX += (scrollStartX - cameraOffsetX) * 100 / 900;
            cameraOffsetY += (scrollStartY - cameraOffsetY) * 100 / 900;
        }
        cameraOffsetX = Math.max(0, cameraOffsetX);
        cameraOffsetY = Math.max(0, cameraOffsetY);
        cameraOffsetX = Math.min(cameraOffsetX, mapWidth - VIEW_WIDTH - 1 << 8);
        cameraOffsetY = Math.min(cameraOffsetY, mapPixelHeight - VIEW_HEIGHT - 1 << 8);
        // With allowSpawn set, a move that would put the player's centre more than half a view
        // from the middle is undone. This applies only while the player's centre is inside the
        // map.
        if (cameraState == 0 && allowSpawn
                && (Math.abs(cameraOffsetX - (player.getCenterX() - 51200)) > 51200
                && player.getCenterX() > 0
                && player.getCenterX() < mapWidth << 8
                || Math.abs(cameraOffsetY - (player.getCenterY() - 30720)) > 30720
                && player.getCenterY() > 0
                && player.getCenterY() < mapPixelHeight << 8)) {
            scrollDeltaX = 0;
            scrollDeltaY = 0;
            cameraOffsetX = prevX;
            cameraOffsetY = prevY;
        }
        // The drift is added to the pixel base only, never to cameraOffsetX/Y, so it does not feed
        // back into the easing.
        cameraBaseX = cameraOffsetX >> 8;
        cameraBaseY = cameraOffsetY >> 8;
        if (!allowSpawn) {
            // The drift grows 2 pixels per frame in the player's direction. Moving left, it grows
            // only while the player is more than 91 pixels from the view's right edge; moving
            // right, only while the player is more than 91 pixels from the left edge. Vertically
            // the margin is 63 pixels.
            if (player.velocityX != 0 || player.velocityY != 0) {
                if (player.velocityX < 0
                        && (player.x >> 8) - cameraBaseX - cameraDriftX < 309) {
                    cameraDriftX -= 2;
                }
                else if (player.velocityX > 0
                        && (player.x >> 8) - cameraBaseX - cameraDriftX > 91) {
                    cameraDriftX += 2;
                }
                if (player.velocityY < 0
                        && (player.y >> 8) - cameraBaseY - cameraDriftY < 177) {
                    cameraDriftY -= 2;
                }
                else if (player.velocityY > 0
                        && (player.y >> 8) - cameraBaseY - cameraDriftY > 63) {
                    cameraDriftY += 2;
                }
            }
        }
        // The drift only ever changes by 2 starting from zero, so it stays even and decays exactly
        // back to 0 once the player stops on that axis.
        if (player.velocityX == 0 && cameraDriftX != 0) {
            if (cameraDriftX > 0) {
                if ((cameraDriftX -= 2) < 0) {
                    cameraDriftX = 0;
                }
            }
            else {
                cameraDriftX += 2;
            }
        }
        if (player.velocityY == 0 && cameraDriftY != 0) {
            if (cameraDriftY > 0) {
                if ((cameraDriftY -= 2) < 0) {
                    cameraDriftY = 0;
                }
            }
            else {
                cameraDriftY += 2;
            }
        }
        cameraBaseX += cameraDriftX;
        cameraBaseY += cameraDriftY;
        if (cameraBaseX < 0) {
            cameraBaseX = 0;
        }
        else if (cameraBaseX >= mapWidth - VIEW_WIDTH) {
            cameraBaseX = mapWidth - VIEW_WIDTH - 1;
        }
        if (cameraBaseY < 0) {
            cameraBaseY = 0;
        }
        else if (cameraBaseY >= mapPixelHeight - VIEW_HEIGHT) {
            cameraBaseY = mapPixelHeight - VIEW_HEIGHT - 1;
        }
        drawMapView();
    }

	private static boolean runCameraScript() {
        final short[] script = cameraScripts[cameraPathId];
        if (cameraPathRecord < 0) {
            cameraPathRecord = 0;
        }
        else {
            // Each script record is a length word followed by that many entries, so this skips the
            // whole current record; a negative cameraPathRecord restarts at the first record.
            cameraPathRecord += (script[cameraPathRecord]) + 1;
        }
        // Past the last record the camera goes back to following the player, and true reports that
        // the script has ended.
        if (cameraPathRecord >= script.length) {
            cameraState = 0;
            activeObject = player;
            return true;
        }
        // The opcode is one entry after the length word. Cases 3, 5 and 4 fall through on purpose:
        // they switch to the timed pan (state 2) and then share the targeting code of cases 0/2
        // and 1.
        switch (script[cameraPathRecord + 1]) {
            case 3:
            case 5: {
                cameraState = 2;
            }
            case 0:
            case 2: {
                if (script[cameraPathRecord + 1] == 5 || script[cameraPathRecord + 1] == 2) {
                    activeObject = player;
                }
                else {
                    int list = -1;
                    // Operands 0, 1 and 2 pick actor lists 2, 3 and 0. The first actor in that
                    // list with flag 0x800 whose scriptId equals the next operand becomes the
                    // followed actor.
                    if (script[cameraPathRecord + 2] == 0) {
                        list = 2;
                    }
                    else if (script[cameraPathRecord + 2] == 1) {
                        list = 3;
                    }
                    else if (script[cameraPathRecord + 2] == 2) {
                        list = 0;
                    }
                    Actor t;
                    for (t = actorLists[list]; t != null && ((t.stateFlags & 0x800) == 0x0 || t.tag != script[cameraPathRecord + 3]); t = t.next) {
                    }
                    activeObject = t;
                }
                scrollStartX = activeObject.getCenterX() - 51200;
                scrollStartY = activeObject.getCenterY() - 30720;
                break;
            }
            case 4: {
                cameraState = 2;
            }
            case 1: {
                if (script[cameraPathRecord + 2] == 3) {
                    // Kind 3 aims at the middle of the area given by zonePlaceX/zonePlaceWidth and
                    // zonePlaceY/zonePlaceHeight. Kind 4 aims at a point offset from a tile cell. Both are
                    // then shifted back by half the view.
                    scrollStartX = zonePlaceX(script[cameraPathRecord + 4], script[cameraPathRecord + 3]) + (zonePlaceWidth(script[cameraPathRecord + 4], script[cameraPathRecord + 3]) / 2 << 8);
                    scrollStartY = zonePlaceY(script[cameraPathRecord + 4], script[cameraPathRecord + 3]) + (zonePlaceHeight(script[cameraPathRecord + 4], script[cameraPathRecord + 3]) / 2 << 8);
                }
                else if (script[cameraPathRecord + 2] == 4) {
                    final short tileIdx = script[cameraPathRecord + 4];
                    int tileSlot;
                    scrollStartX = Actor.pathOffsetX((tileSlot = (blockMap[tileIdx] & 0x1F)), script[cameraPathRecord + 3]) + (cellXOf(tileIdx) << 8);
                    scrollStartY = Actor.pathOffsetY(tileSlot, script[cameraPathRecord + 3]) + (cellYOf(tileIdx) << 8);
                }
                scrollStartX -= 51200;
                scrollStartY -= 30720;
                break;
            }
            case 6: {
                // The operand is in seconds; zero or less stores -1.
                if (script[cameraPathRecord + 2] > 0) {
                    cameraPathTimer = script[cameraPathRecord + 2] * 1000;
                }
                else {
                    cameraPathTimer = -1;
                }
                cameraState = 1;
                break;
            }
            case 7: {
                cameraPathTimer = script[cameraPathRecord + 2] * 1000;
                break;
            }
            case 8: {
                cameraPathTimer = 0;
                break;
            }
            case 9: {
                overlayTicks = 0;
                dialogText = getText(script[cameraPathRecord + 2]);
                charIndex = 0;
                speaker = script[cameraPathRecord + 3];
                break;
            }
        }
        scrollStartX = Math.max(0, scrollStartX);
        scrollStartY = Math.max(0, scrollStartY);
        scrollStartX = Math.min(scrollStartX, mapWidth - VIEW_WIDTH - 1 << 8);
        scrollStartY = Math.min(scrollStartY, mapPixelHeight - VIEW_HEIGHT - 1 << 8);
        // Sound and text opcodes 7, 8 and 9 leave the current pan speed unchanged.
        if (script[cameraPathRecord + 1] != 7 && script[cameraPathRecord + 1] != 8 && script[cameraPathRecord + 1] != 9) {
            if (cameraState == 2) {
                final int signX = scrollStartX - cameraOffsetX > 0 ? 1 : -1;
                final int signY = scrollStartY - cameraOffsetY > 0 ? 1 : -1;
                // A timed pan aims to cover the distance in about 100 frames, since each frame
                // moves delta*100. Steps under 4096 per frame are raised to 40 (4000 per frame).
                // For example, a 1000-pixel pan (256000) gives 25, which becomes 40. A zero
                // distance counts as negative.
                scrollDeltaX = (scrollStartX - cameraOffsetX) / 10000;
                scrollDeltaY = (scrollStartY - cameraOffsetY) / 10000;
                if (Math.abs(scrollDeltaX * 100) < 4096) {
                    if (signX < 0) {
                        scrollDeltaX = -40;
                    }
                    else {
                        scrollDeltaX = 40;
                    }
                }
                if (Math.abs(scrollDeltaY * 100) < 4096) {
                    if (signY < 0) {
                        scrollDeltaY = -40;
                    }
                    else {
                        scrollDeltaY = 40;
                    }
                }
            }
            else {
                scrollDeltaX = 0;
                scrollDeltaY = 0;
            }
        }
        return false;
    }

	/**
	 * Writes the shared saveRecord to the first record of "Gangstar2". Only bytes 0 and 2 are
	 * refreshed; the rest are saved as they stand. Any exception returns false, and the store is
	 * closed either way. Byte 0 is the sound setting, which loadProgress reads back at start-up.
	 */
	private static boolean saveProgress() {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("Gangstar2", true);
            records = store.enumerateRecords(null, null, false);
            saveRecord[0] = soundMode;
            saveRecord[2] = animState;
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), saveRecord, 0, saveRecord.length);
            }
            else {
                store.addRecord(saveRecord, 0, saveRecord.length);
            }
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            if (records != null) {
                records.reset();
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex2) {}
            }
            System.gc();
        }
        return true;
    }

	/**
	 * Reads back the two bytes saveProgress refreshes, from the first record of "Gangstar2". A
	 * missing store, no record or a record of another length than saveProgress writes changes
	 * nothing.
	 */
	private static void loadProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Gangstar2", false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            byte[] record = store.getRecord(records.nextRecordId());
            records.destroy();
            if (record.length == saveRecordLength) {
                soundMode = record[0];
                animState = record[2];
            }
        }
        catch (Exception ex) {}
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex2) {}
            }
        }
    }

	/**
	 * Record layout: byte 0 is soundMode, 2 animState, 3-6 cash big-endian, 7
	 * hitbox, 8 the low byte of baseWeapon, 9 one flag byte, 10-24 the 15 item-slot bytes, 25
	 * difficulty, 26 zero, 30-53 six big-endian icon ints, and 54-56 levelIndex, entryIndex and
	 * spawnZone. Only the first record of "GS3" is read or written.
	 */
	static boolean syncSaveData(final boolean write) {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("GS3", true);
            records = store.enumerateRecords(null, null, false);
            if (write) {
                saveRecord[0] = soundMode;
                saveRecord[2] = animState;
                // Cash is capped at 999,999,999, and the cap stays in memory after saving.
                if (cash > 999999999) {
                    cash = 999999999;
                }
                saveRecord[3] = (byte)(cash >> 24);
                saveRecord[4] = (byte)(cash >>> 16);
                saveRecord[5] = (byte)(cash >>> 8);
                saveRecord[6] = (byte)cash;
                saveRecord[7] = hitbox;
                saveRecord[8] = (byte)baseWeapon;
                System.arraycopy(flagBytes, 0, saveRecord, 9, 1);
                System.arraycopy(missionStates, 0, saveRecord, 10, 0xF);
                // difficulty = min(25, cash / 100000) + owned * 75 / 60. For example, cash
                // 1,500,000 with all 60 slots owned gives 15 + 75 = 90.
                final int pointsCap = Math.min(25, cash / 100000);
                // item slots pack four 2-bit states per byte; state 2 is counted
                int ownedCount = 0;
                for (int index = 0; index < 60; ++index) {
                    if (((missionStates[index / 4] & 0xFF) >> (index % 4 << 1) & 0x3) == 2) {
                        ++ownedCount;
                    }
                }
                saveRecord[25] = difficulty = (byte)(pointsCap + ownedCount * 75 / 60);
                saveRecord[26] = 0;
                for (int icon = 0; icon < 6; ++icon) {
                    saveRecord[30 + (icon << 2)] = (byte)(weaponAmmo[icon] >> 24);
                    saveRecord[30 + (icon << 2) + 1] = (byte)(weaponAmmo[icon] >>> 16);
                    saveRecord[30 + (icon << 2) + 2] = (byte)(weaponAmmo[icon] >>> 8);
                    saveRecord[30 + (icon << 2) + 3] = (byte)weaponAmmo[icon];
                }
                saveRecord[54] = levelIndex;
                saveRecord[55] = entryIndex;
                saveRecord[56] = spawnZone;
                saveRecord[saveTimeOffset] = (byte)((int)(idleTime / 1000L) >> 24);
                saveRecord[saveTimeOffset + 1] = (byte)((int)(idleTime / 1000L) >>> 16);
                saveRecord[saveTimeOffset + 2] = (byte)((int)(idleTime / 1000L) >>> 8);
                saveRecord[saveTimeOffset + 3] = (byte)(idleTime / 1000L & 0xFFL);
                saveRecord[saveFlagOffset] = (byte)(hotspotsOpen ? 1 : 0);
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), saveRecord, 0, saveRecord.length);
                }
                else {
                    store.addRecord(saveRecord, 0, saveRecord.length);
                }
            }
            else {
                try {
                    final byte[] record;
                    // A record whose length differs from saveRecordLength loads nothing. With an empty
                    // store, nextRecordId throws InvalidRecordIDException, which also returns
                    // false.
                    if ((record = store.getRecord(records.nextRecordId())).length == saveRecordLength) {
                        // baseWeapon reads back sign-extended as -128 to 127.
                        soundMode = record[0];
                        animState = record[2];
                        cash = ((record[3] & 0xFF) << 24 | (record[4] & 0xFF) << 16 | (record[5] & 0xFF) << 8 | (record[6] & 0xFF));
                        hitbox = record[7];
                        baseWeapon = record[8];
                        System.arraycopy(record, 9, flagBytes, 0, 1);
                        System.arraycopy(record, 10, missionStates, 0, 0xF);
                        difficulty = record[25];
                        for (int j = 0; j < 6; ++j) {
                            weaponAmmo[j] = ((record[30 + (j << 2)] & 0xFF) << 24 | (record[30 + (j << 2) + 1] & 0xFF) << 16 | (record[30 + (j << 2) + 2] & 0xFF) << 8 | (record[30 + (j << 2) + 3] & 0xFF));
                        }
                        levelIndex = record[54];
                        entryIndex = record[55];
                        spawnZone = record[56];
                        idleTime = (((record[saveTimeOffset] & 0xFF) << 24 | (record[saveTimeOffset + 1] & 0xFF) << 16 | (record[saveTimeOffset + 2] & 0xFF) << 8 | (record[saveTimeOffset + 3] & 0xFF)) * 1000);
                        hotspotsOpen = (record[saveFlagOffset] != 0);
                    }
                    else {
                        return false;
                    }
                }
                catch (InvalidRecordIDException ex) {
                    records.reset();
                    return false;
                }
            }
            // A first item slot in state 2 sets continueAvailable, whether saved or read back: the
            // menu offers Continue.
            if ((missionStates[0] & 0x3) == 0x2) {
                continueAvailable = true;
            }
        }
        catch (RecordStoreException ex3) {
            return false;
        }
        finally {
            if (records != null) {
                records.reset();
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex4) {}
            }
            System.gc();
        }
        return true;
    }

	/**
	 * Restores new-game values and saves them at once, replacing the stored record. missionStates[0] =
	 * 1 puts the first slot in state 1, and baseWeapon 100 fits its single save byte.
	 */
	private static void resetGame() {
        gameFinished = false;
        // A new game starts without the finished game's ending.
        paused = false;
        fadeTimer = 0;
        musicOn = false;
        idleTime = 0L;
        blinkCounter = 0;
        cash = 0;
        hitbox = 0;
        baseWeapon = 100;
        for (int index = 0; index < missionStates.length; ++index) {
            missionStates[index] = 0;
        }
        missionStates[0] = 1;
        for (int icon = 0; icon < 6; ++icon) {
            weaponAmmo[icon] = 0;
        }
        clearSpriteList();
        updateHealthBars();
        weaponAmmo[0] = -1;
        levelIndex = 0;
        spawnZone = 56;
        entryIndex = 0;
        activeMission = -1;
        objectiveText = "";
        hotspotsOpen = false;
        continueAvailable = false;
        syncSaveData(true);
    }

    /**
     * State 3, shown once on the first start: asks for the sound setting (the same three modes as
     * the menu's sound screen) before the title prompt.
     */
    private static void updateIntroScreen() {
        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        paintOverlay(0);
        drawSoundChoice(3);
        int choice = PointerInput.findButtonIndex(1, 0, 3);
        if (choice != -1) {
            soundMode = (byte) choice;
            saveProgress();
            applySoundMode();
            setState(4);
        }
    }

    // Puts the main list back at rest before it is filled again.
    private static void resetMenu() {
        scrollFramesLeft = 0;
        isScrolling = false;
        PointerInput.reset();
    }

    /**
     * Draws the main menu's sub-screens other than the list: 6 the yes/no prompt (confirm is
     * button B, back is button A) and 7 the sound setting.
     */
    private static void drawSubMenu() {
        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        paintCurrentOverlay();
        menuFont.setPalette(0);
        if (animFrame == 6) {
            short[] lines = menuFont.wrapText(statusText, 360, -1);
            menuFont.drawWrapped(screenGraphics, statusText, lines, 200, 100, 0, -1, 3);
            drawSoftKey(menuBase, menuFont, true);
            drawSoftKey(menuBase + 1, menuFont, false);
        } else if (animFrame == 7) {
            drawSoundChoice(itemCount);
            drawSoftKey(30, menuFont, false);
        }
    }

    /**
     * The sound question of the intro and of the menu's sound screen: its title and one button per
     * mode, texts 19 onwards, down the middle where findButtonIndex kind 1 tests them. The current
     * mode is drawn in the highlight palette.
     */
    private static void drawSoundChoice(int count) {
        menuFont.setPalette(0);
        menuFont.drawString(screenGraphics, getText(16), 200, 40, 3);
        for (int i = 0; i < count; i++) {
            activeScreen.drawFrame(screenGraphics, 0, PointerInput.sideX, PointerInput.menuItemYs[i], 0);
            menuFont.setPalette(i == soundMode ? 3 : 0);
            menuFont.drawString(screenGraphics, getText(19 + i), PointerInput.sideX, PointerInput.menuItemYs[i], 3);
        }
        menuFont.setPalette(0);
    }

    /**
     * Draws a soft key: the button frame of the touch sprite with its label. left is button B at
     * the bottom left (confirm), otherwise button A at the bottom right (back), where
     * PointerInput tests them.
     */
    private static void drawSoftKey(int textId, Sprite labelFont, boolean left) {
        int x = left ? 34 : PointerInput.buttonAX;
        activeScreen.drawFrame(screenGraphics, 2, x, PointerInput.buttonAY, 0);
        labelFont.drawString(screenGraphics, getText(textId), x, PointerInput.buttonAY, 3);
    }

    // Step 0 of a level load: the level's own strings, and a fresh loading screen.
    static void beginLoading(int map) {
        loadStrings(map);
        loadingScreenDrawn = false;
    }

    // Keys and touches held through a load do not act in the new state.
    static void resetState() {
        clearInputs();
    }

    // A first load starts on foot: no vehicle is carried into it. A load from play (a race or its
    // end) skips the teardown, so the old actors go here: their draw slots and pool
    // places belong to the old rings.
    static void resetGameData(boolean full) {
        vehicleType = -1;
        for (int i = 0; i < 4; i++) {
            actorLists[i] = null;
        }
    }

    static void releaseLevelState() {
        for (int i = 0; i < 4; i++) {
            actorLists[i] = null;
        }
        clearFollowers();
        companion = null;
        chargeEffect = null;
        chaseSprite = null;
        driver = null;
    }

    static void releaseLevelExtras() {
        missionTarget = null;
        bgSprite = null;
        scopeTarget = null;
    }

    static void releaseMissionData() {
        raceRoutes = null;
        cameraScripts = null;
    }

    // The slot rings are rebuilt at step 31.
    static void releaseLevelCache() {
        clearActorLists();
    }

    // Leaving the game: the level's map, paths and actors go.
    static void clearLevelState() {
        releaseLevelState();
        releaseLevelCache();
        clearTileImageData();
        clearTileImageSet();
        blockMap = null;
        pathNodes = null;
        player = null;
    }

    // Free roam: walkers and traffic spawn up to the budgets in aggroRanges[0] and [1]; a mission's
    // spawn lists change them. Traffic waits for its sprites while the extra pack is missing.
    static void prepareSpawns() {
        spawnCounts = new int[4];
        toughCounts = new int[2];
        walkerBudget = aggroRanges[0];
        trafficBudget = aggroRanges[1];
        dialogDone = !limitedAssets || assetsLoaded;
    }

    // The spawn timers start over, so the first walker and car come at once.
    static void prepareZone() {
        walkerTimer = 0;
        trafficTimer = 0;
        budgetTimer = tileData[wantedLevel] * 1000;
    }

    // The scope: its window (pixels), shots per round and rounds, then the breath and reload limits
    // of player.timer.
    static void initScope(int windowX, int windowY, int windowWidth, int windowHeight, int shotsPerRound,
            int rounds, int boostTime, int timerFloor) {
        scopeX = windowX << 8;
        scopeY = windowY << 8;
        scopeWidth = windowWidth << 8;
        scopeHeight = windowHeight << 8;
        // The same window in pixels, and the scope's overlay: clear, the ring and cross are drawn.
        scopePixelWidth = windowWidth;
        scopePixelHeight = windowHeight;
        bgImage = Image.createRGBImage(new int[windowWidth * windowHeight], windowWidth, windowHeight, true);
        scopeShots = scopeShotsPerRound = (byte) shotsPerRound;
        scopeRounds = (byte) rounds;
        boostLimit = (short) boostTime;
        scopeTimerFloor = (short) timerFloor;
    }

    // A dialog or a camera path has ended: the script goes on with its next record.
    static void continueScript() {
        runScript();
    }

    static void resetHud() {
        // The HUD compares these texts with "" by reference.
        messageText = "";
        dialogText = "";
        // Control and the level script run until a scripted actor makes them wait (Actor).
        canDraw = true;
        hudEnabled = true;
        redrawFlags = 0xFF;
    }

    static void resetPrompt() {
        redrawFlags |= 0xFF;
    }

    static void initSession() {
        resetMissionStatus();
    }

    // The followers' health is what the save keeps of them (flagBytes).
    static void updateHealthBars() {
        for (int i = 0; i < flagBytes.length; i++) {
            flagBytes[i] = trackedActors[i] == null ? 0 : (byte) trackedActors[i].stats[0];
        }
    }

    static void centerOnFocus() {
        if (missionTarget != null) {
            centerCameraOn(missionTarget);
        }
    }

    // Once a frame while the world runs: unflagged walkers and cars far off and out of view go, the
    // walkers (kind 9 in list 2) and traffic (kind 7 in list 3) and the tough ones among them are
    // counted for the spawners' budgets, a police unit in view is noted, and the spawn timers run.
    static void updateStreetActors() {
        // Crimes count, and the wanted level holds, while a live police unit (flag 0x20) is in view.
        collisionOn = false;
        for (int l = 2; l < 4; l++) {
            spawnCounts[l] = 0;
            toughCounts[l - 2] = 0;
            Actor following;
            for (Actor a = actorLists[l]; a != null; a = following) {
                following = a.next;
                if (a != player && (a.stateFlags & 0x800800) == 0 && !isVisible(a)
                        && player.distanceTo(a) > aggroRanges[2] << 4) {
                    releaseActor(l, a);
                    continue;
                }
                if ((a.stateFlags & 0x20) != 0 && a.stats[0] > 0 && isVisible(a)) {
                    collisionOn = true;
                }
                if (a.attributes[0] == (l == 2 ? 9 : 7)) {
                    spawnCounts[l]++;
                    if ((a.stateFlags & 0x20) != 0) {
                        toughCounts[l - 2]++;
                    }
                }
            }
        }
        updateTimers();
    }

    static void updateBullets() {
        moveMovers();
    }

    // The current script step acts once a frame while the world runs; the story row is the map's.
    static void updateMissionStep() {
        currentRow = levelIndex;
        if (!updatesFrozen) {
            updateScriptStep();
        }
    }

    // Mission pointers and arrows in the HUD and on the city map.
    static void drawOverlay() {
        drawTargetMarkers();
    }

    static void drawWorldEffects() {
        drawEffects();
    }

    // The mission rings and boxes go on the ground just blitted.
    static void drawHotspots() {
        drawMarkers();
    }

    static void drawMapSelect() {
        updateMissionSelect();
    }

    // A step or the scope's time ran out, a needed actor is gone, or the player gave up: failed.
    static void failMissionStep() {
        failMission();
    }

    /**
     * Fails the mission: its slot is available again, so its ring takes the player back to the
     * start, and the failed banner shows (cutsceneTimer -1; a race offers its retry there).
     */
    static void failMission() {
        if (activeMission < 0 || cutsceneTimer != 0) {
            return;
        }
        restoreItemSlots();
        endMission();
        cutsceneTimer = -1;
        // A race's question after the banner starts on its first answer.
        menuBase = 0;
    }

    /**
     * Passes the mission: its slot is done (2) and the next mission of the story is offered (1).
     * After the last one of a map the story goes on with the other map's first mission, loaded when
     * the banner ends; after the last one of all the game is finished. The banner autosaves.
     */
    static void passMission() {
        int slot = activeMission + currentRow * 30;
        missionStates[slot / 4] &= ~(3 << (slot % 4 << 1));
        missionStates[slot / 4] |= 2 << (slot % 4 << 1);
        if (activeMission + 1 < 30 && missionScripts[activeMission + 1].length > 5) {
            slot++;
        } else if (currentRow == 0) {
            slot = 30;
            enabledFlags[1] = true;
        } else {
            slot = -1;
            paused = true;
            musicOn = true;
        }
        if (slot >= 0) {
            missionStates[slot / 4] |= 1 << (slot % 4 << 1);
        }
        endMission();
        cutsceneTimer = 1;
        alertShown = true;
    }

    // What pass and fail share: the mission's people become ordinary ones (the spawners clear them
    // once out of sight), the scope goes, and the banner starts.
    private static void endMission() {
        for (int l = 0; l < 4; l++) {
            for (Actor a = actorLists[l]; a != null; a = a.next) {
                a.stateFlags &= ~0x1800;
            }
        }
        inScope = false;
        scopeWindowOn = false;
        closing = false;
        canDraw = true;
        playerControl = true;
        gameOver = false;
        blockInput = false;
        missionTarget = null;
        chargeValue = -1;
        dialogText = "";
        charIndex = 0;
        overlayTicks = 0;
        chargeTicks = 4000;
        redrawFlags = 0xFF;
        // The scope drew its view into the street's tile cache, and a frame it closes in would
        // draw on into it: that frame goes back to the screen and the cache is drawn anew.
        if (savedScreenGraphics != null) {
            screenGraphics = savedScreenGraphics;
        }
        cacheTileX = -1;
        cacheTileY = -1;
        drawMapView();
    }

    // A map load that is not a race's drops the running mission; it can be started again.
    static void abortMission() {
        if (activeMission >= 0 && !raceActive) {
            restoreItemSlots();
            activeMission = -1;
            cutsceneTimer = 0;
        }
    }

    // A race starts again from its marker record: the racers go back to the start line.
    static void restartScript(boolean b) {
        activeCount = 0;
        for (int i = 0; i < raceSlots.length; i++) {
            raceSlots[i] = null;
            racerCheckpoints[i] = 0;
        }
        canDraw = true;
        updateHealthBars();
        raceActive = true;
        currentSkin = levelIndex;
        setState(6);
    }

    // The banner's jingle has started: the passed mission's timer and hint go.
    static void onCutsceneShown() {
        chargeValue = -1;
        hintText = "";
    }

    static void rollStyle() {
    }

    // The next route box of the race becomes the box the step tests.
    static void setRouteAttributes() {
        byte[] route = raceRoutes[levelSetIndex];
        if (playerCheckpoint < route.length) {
            setStepBox(route[playerCheckpoint + 1], route[playerCheckpoint + 2]);
        }
    }

    // Key 1 leaves the scope: the shot is given up. The player's logic, which tests the script's
    // step, does not run in the scope, so the step is tested here.
    static void checkKey() {
        shouldSkipFrame();
        if (keyStates[1] < 0) {
            keyStates[1] = 0;
            failMissionStep();
        }
    }

    // The scope's cross, centred on its window (the world buffer's corner while the scope draws).
    static void drawCrosshair() {
        int cx = scopePixelWidth / 2;
        int cy = scopePixelHeight / 2;
        screenGraphics.setColor(0xFF0000);
        drawLineMirrored(screenGraphics, cx - 12, cy, cx + 12, cy);
        drawLineMirrored(screenGraphics, cx, cy - 12, cx, cy + 12);
    }

    // The actor under the cross is the one a shot hits.
    static void checkHoverTarget(Actor a) {
        int x = cameraOffsetX + scopeX + scopeWidth / 2;
        int y = cameraOffsetY + scopeY - scopeRecoil + scopeHeight / 2;
        if (a != player && a.stats[0] > 0 && a.intersects(x - 2048, y - 2048, x + 2048, y + 2048)) {
            scopeTarget = a;
        }
    }

    // The scope: black round the window (fill), or its ring in the given colour.
    static void drawScopeMask(boolean fill, int color) {
        int w = scopePixelWidth;
        int h = scopePixelHeight;
        // Where the frame draws the window: at half the scope's offset, below the top bar.
        int x = scopePixelX / 2;
        int y = scopePixelY / 2 + 12;
        Graphics g = savedScreenGraphics != null ? savedScreenGraphics : screenGraphics;
        setClipRect(g, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(color);
        if (fill && color == 0) {
            fillRectMirrored(g, 0, 0, VIEW_WIDTH, y);
            fillRectMirrored(g, 0, y + h, VIEW_WIDTH, VIEW_HEIGHT - y - h);
            fillRectMirrored(g, 0, y, x, h);
            fillRectMirrored(g, x + w, y, VIEW_WIDTH - x - w, h);
        } else {
            drawArcMirrored(g, x, y, w, h, 0, 360);
        }
    }

    /**
     * State 9, the pause menu. Sub-state 0 starts it, 1 is the list (cursor in stateCounter) and 6
     * asks before quitting. Map, objective and help are entered by setting gameState directly, so
     * previousState stays 7, and they come back to sub-state 1 with the cursor kept in savedPauseCursor.
     * The left soft key steps the sound setting, the right one resumes play.
     */
    private static void updatePauseMenu() {
        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(0);
        fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        font.setPalette(0);
        font.setLineSpacing(1);
        if (animFrame == 0) {
            stateCounter = 0;
            animFrame = 1;
        }
        if (animFrame == 6) {
            font.drawString(screenGraphics, getText(103), 200, 100, 3);
            drawSoftKey(94, font, true);
            drawSoftKey(95, font, false);
            if (PointerInput.checkButtonB()) {
                // The level is torn down and state 2 leads back to the main menu.
                pendingState = 2;
                setState(6);
            } else if (PointerInput.checkButtonA()) {
                animFrame = 1;
            }
            return;
        }
        font.drawString(screenGraphics, getText(102), 200, 40, 3);
        for (int i = 0; i < PAUSE_ITEMS.length; i++) {
            activeScreen.drawFrame(screenGraphics, 0, PointerInput.sideX, PointerInput.menuItemYs[i], 0);
            font.setPalette(i == stateCounter ? 1 : 0);
            font.drawString(screenGraphics, getText(PAUSE_ITEMS[i]), PointerInput.sideX, PointerInput.menuItemYs[i], 3);
        }
        font.setPalette(0);
        drawSoftKey(104 + soundMode, font, true);
        drawSoftKey(38, font, false);
        int item = PointerInput.findButtonIndex(1, 0, PAUSE_ITEMS.length);
        if (item >= 0) {
            stateCounter = item;
            savedPauseCursor = item;
        }
        if (PointerInput.checkButtonB()) {
            soundMode = (byte) ((soundMode + 1) % 3);
            saveProgress();
            applySoundMode();
        } else if (item == 0 || PointerInput.checkButtonA()) {
            setState(7);
            updatesFrozen = true;
            redrawFlags = 0xFF;
        } else if (item == 1) {
            // The map counts its build steps in stateCounter.
            gameState = 10;
            animFrame = 0;
            stateCounter = 0;
        } else if (item == 2) {
            gameState = 11;
        } else if (item == 3) {
            gameState = 12;
            animFrame = 0;
            needsRedraw = true;
        } else if (item == 4) {
            animFrame = 6;
        }
    }

    // Resume, city map, objective, help, quit.
    private static final short[] PAUSE_ITEMS = { 101, 19, 21, 22, 98 };

    // The player's control; the actors themselves were updated by updateAllActorLists.
    static void updateActors() {
        updateGameLogic();
    }

    static void updateAllActorLists() {
        for (int i = 0; i < counters.length; i++) {
            updateActorList(i);
        }
    }

    // Draws slot ring list in its y order.
    static void drawLayer(int list) {
        int head = counters[list];
        if (head == 0) {
            return;
        }
        int i = head;
        do {
            actors[i].render();
        } while ((i = nextIndex[i] & 0xff) != head);
    }

    // Takes an actor from the pool onto the front of actor list `list`.
    static Actor obtainActor(int list) {
        Actor a = actorPool[--freeActorCount];
        actorPool[freeActorCount] = null;
        a.next = actorLists[list];
        actorLists[list] = a;
        return a;
    }

    // Unlinks an actor from list `list`, frees its draw slot and gives it back to the pool.
    static void releaseActor(int list, Actor a) {
        if (actorLists[list] == a) {
            actorLists[list] = a.next;
        } else {
            Actor before = actorLists[list];
            while (before != null && before.next != a) {
                before = before.next;
            }
            if (before == null) {
                return;
            }
            before.next = a.next;
        }
        a.next = null;
        freeActorSlot(a.attributes[10], a.attributes[9]);
        a.attributes[9] = 0;
        a.attributes[10] = -1;
        actorPool[freeActorCount++] = a;
    }

    static void removeActor(int list, Actor a) {
        releaseActor(list, a);
    }

    /**
     * Mode 0: the walking player gets into car a, and the walker waits off the draw rings as the
     * driver. Mode 1: a is already the player's car (initLevel).
     */
    static void enterVehicle(Actor a, int mode) {
        if (mode == 0) {
            driver = player;
            freeActorSlot(driver.attributes[10], driver.attributes[9]);
            driver.attributes[9] = 0;
            driver.attributes[10] = -1;
            player = a;
            a.attributes[0] = 4;
            a.stateFlags |= 3;
            a.reset();
            allowSpawn = false;
        }
        activeObject = player;
        companion = null;
        lockedOn = true;
    }

    // The driver steps out on the car's left and walks again; the car stays parked.
    static void leaveVehicle(Actor a) {
        a.attributes[0] = 6;
        a.reset();
        Actor walker = driver;
        walker.x = a.x - a.stats[2] - walker.stats[4] + walker.stats[2];
        walker.y = a.y;
        walker.reset();
        walker.attributes[9] = addActorToList((byte) 1, walker);
        walker.attributes[10] = 1;
        player = walker;
        driver = null;
        activeObject = player;
        allowSpawn = true;
        companion = null;
    }

    static void clearFollowers() {
        for (int i = 0; i < trackedActors.length; i++) {
            trackedActors[i] = null;
        }
        listSize = 0;
    }

    // The live actor of list nearest to the player, if its squared distance is under range.
    static Actor findNearestActor(int list, int range) {
        Actor nearest = null;
        for (Actor a = actorLists[list]; a != null; a = a.next) {
            if (a != player && !a.isInactive()) {
                int d = player.distanceTo(a);
                if (d < range) {
                    range = d;
                    nearest = a;
                }
            }
        }
        return nearest;
    }

    // Makes room for a scripted actor: unflagged walkers and cars in its box go.
    static void removeCollidingActors(Actor a) {
        for (int l = 2; l < 4; l++) {
            Actor following;
            for (Actor other = actorLists[l]; other != null; other = following) {
                following = other.next;
                if (other != a && other != player && (other.stateFlags & 0x800) == 0 && other.collidesWith(a)) {
                    releaseActor(l, other);
                }
            }
        }
    }

    // No mission actor (flag 0x800) is left among the walkers and cars.
    static boolean isCleared() {
        for (int l = 2; l < 4; l++) {
            for (Actor a = actorLists[l]; a != null; a = a.next) {
                if ((a.stateFlags & 0x800) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // Before a race retry: items, walkers and cars go.
    static void clearAllSprites() {
        clearBucket(0, false);
        clearBucket(2, false);
        clearBucket(3, false);
    }

    // A new game or a death loses the followers.
    static void clearSpriteList() {
        clearFollowers();
    }

    static void resetActors() {
        resetActors(false);
    }

    // Releases the actors of every list but the player; mission actors (0x800) stay unless all.
    static void resetActors(boolean all) {
        for (int l = 0; l < 4; l++) {
            Actor following;
            for (Actor a = actorLists[l]; a != null; a = following) {
                following = a.next;
                if (a != player && (all || (a.stateFlags & 0x800) == 0)) {
                    releaseActor(l, a);
                }
            }
        }
    }

    // The player's blast hit someone: a crime of the given charge type.
    static void onPlayerHit(int chargeType) {
        applyLevelCharge(chargeType);
    }
}
