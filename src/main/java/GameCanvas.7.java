import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int VIEW_WIDTH = 400;
    private static final int VIEW_HEIGHT = 240;
    private static final int HUD_HEIGHT = 32;

    static int cycle;
    private static int[] intTable;
    private static byte[] resourceData;
    private static byte[] levelData;
    private static byte[] mapData;
    static short[] shortTable;
    private static String resourceName;
    private static int scriptIndex;
    private static Random random;
    private static int routeIndex;
    private static Player musicPlayer;
    private static int messageCount;
    private static byte[] layerData;
    static int gameState;
    private static int overlayState;
    private static int pendingMode;
    private static int menuBase;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int score;
    private static boolean paused;
    private static Sprite menuSprite;
    public static Sprite activeScreen;
    private static boolean introStarted;
    private static boolean autoSave;
    private static int menuScroll;
    private static int menuTop;
    private static int menuCount;
    static Graphics screenGraphics;
    static byte[] keyStates;
    private static boolean soundLoaded;
    private static boolean imagesLoaded;
    private static boolean dataLoaded;
    private static long elapsedMs;
    static long animStep;
    private static long levelTime;
    private static long totalTime;
    private static int spawnTimer;
    static byte difficulty;
    private static short[][] animTable;
    static Sprite[] sprites;
    static int actionCount2;
    static int stepCount;
    static int animTick2;
    private static int chargeTimer;
    static boolean firstCharge;
    static int cameraX4;
    static int cameraY3;
    private static int blackoutTimer;
    private static int fadeTimer;
    private static int messageTimer;
    private static long startMillis;
    private static boolean dialogOpen;
    public static boolean bonusEnabled;
    public static boolean gameOver;
    private static Graphics backBuffer2;
    private static boolean dirty2;
    private static int messageId;
    private static int[] hitBoxes;
    private static boolean introPlaying;
    public static boolean overlayActive;
    private static int codeIndex;
    private static boolean[] enabledFlags;
    private static int[] cheatCode;
    private static int[] keyMap;
    private static int projX;
    private static int projY;
    private static boolean hasKey;
    private static boolean canMove;
    private static int savedLevel;
    static Actor playerActor;
    static boolean hasShield;
    static boolean hasRing;
    static byte levelIndex;
    static byte currentSkin;
    static final int[] itemIcons;
    static short baseWeapon;
    static Actor chargeEffect;
    static Actor companion;
    static int choice;
    static int killCount;
    private static int cameraOffsetX2;
    static int cash;
    static boolean allowSpawn;
    static boolean falling;
    static boolean boosting;
    static boolean hudEnabled;
    static boolean confirming;
    private static boolean exitRequested2;
    private static boolean altIcons;
    private static boolean aborted;
    private static int textScroll;
    private static int speaker;
    private static int shakeOffset;
    private static boolean hurtFlash;
    private static int rewardCount;
    private static int pageCount;
    private static HudIcon itemIcon;
    private static Sprite currentScreen;
    private static String[] hints;
    private static int hintTimer;
    public static int redrawFlags;
    private static int[] scores;
    private static int[][] levelNames;
    static boolean confirmed2;
    private static boolean noDialog;
    private static boolean exitPending;
    public static boolean fadeActive;
    private static boolean resumeFlag;
    private static short[][] bgFramesA;
    static int levelIndex2;
    private static int currentLevelStep;
    private static int scriptPos;
    static int tutorialStage;
    private static int boxOffsetX;
    private static int boxOffsetY;
    static boolean closing;
    static boolean battleActive;
    static boolean inCutscene;
    private static byte cursorLow;
    private static byte cursorHigh;
    private static int chargeTicks;
    private static int chargeValue;
    private static boolean canHint;
    static int scriptStep;
    static int turnCount;
    private static String dialogText;
    private static int charIndex;
    static int levelTicks;
    private static int cutsceneTimer;
    private static int currentRow;
    private static byte[] saveData;
    private static boolean frameReady;
    private static int blinkTick;
    private static boolean blockInput;
    private static byte pendingTarget;
    private static boolean fadeIn3;
    private static boolean arrowPressed;
    private static int delayTimer;
    private static boolean alertShown;
    static int mapX;
    static int mapY;
    private static int mapViewW;
    private static int mapHeight3;
    private static int attackTimer;
    private static int combatPhase;
    private static int playerOffsetX;
    private static int playerOffsetY;
    private static int playerWidth;
    private static int playerHeight;
    private static int mapAlpha;
    private static int mapTimer;
    private static byte badgeValue;
    private static byte curAnim;
    private static byte retries;
    private static short boostLimit;
    private static short enemyHp;
    private static Image bgImage;
    private static Actor effectActor;
    private static int enemyIndex;
    static final Actor[] actorLists;
    private static int[] actorListHeads;
    private static int[] actorListLinks;
    private static Actor[] actorListItems;
    private static Image tileCacheImage;
    static Graphics backBuffer;
    static int scrollPixelX;
    static int scrollPixelY;
    private static int dialogX;
    private static int dialogY;
    private static boolean pauseHighlight;

    /**
     * Draws and updates one frame. The early returns are ordered: the timed message, the paused
     * screen, the overlay, the level-end banner, then the world, HUD, fade and prompts.
     */
    private static void renderFrame() {
        PointerInput.updateButtons();
        dirty2 = true;
        if (dialogOpen) {
            long elapsed = System.currentTimeMillis() - startMillis;
            // For 8000 ms after startMillis the whole frame is this message. 392 is the view width
            // less 8, and (200, 120) is the view centre.
            if (elapsed < 8000L) {
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(0x00FFFFFF);
                fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                currentScreen.setLineSpacing(1);
                currentScreen.setPalette(3);
                short[] lineLengths = currentScreen.wrapText(getString(messageId), 392, -1);
                currentScreen.drawWrapped(screenGraphics, getString(messageId), lineLengths, 200, 120, 0, -1, 3);
                return;
            } else if (startMillis > 0L) {
                dialogOpen = false;
                startMillis = 0L;
                introPlaying = false;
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
                    sprites[18].draw(screenGraphics, 5, 180, 20, 0, 0, 0);
                    sprites[18].draw(screenGraphics, 5, 200, 20, 0, 0, 0);
                    sprites[18].draw(screenGraphics, 5, 220, 20, 0, 0, 0);
                    String msg = getString(239);
                    short[] widthPair = currentScreen.wrapText(msg, 392, -1);
                    currentScreen.setLineSpacing(4);
                    currentScreen.drawWrapped(screenGraphics, msg, widthPair, 200, 120, 0, -1, 3);
                    return;
                } else if (startMillis > 0L) {
                    paused = true;
                    setState(6);
                    pendingMode = 2;
                    startMillis = 0L;
                }
                return;
            }
        }
        // Step counters and cheat keys advance only outside bonus mode.
        if (!bonusEnabled) {
            actionCount2++;
            animTick2++;
            stepCount++;

            // Once the full cheat sequence has been entered, the next key picks a cheat.
            for (int code = 0; code < 15; code++) {
                if (keyStates[code] < 0) {
                    if (codeIndex >= cheatCode.length) {
                        for (int kind = 0; kind < 10; kind++) {
                            if (code == keyMap[kind]) {
                                switch (kind) {
                                    case 1:
                                        // Needs an active level and unblocked input.
                                        if (levelIndex2 >= 0 && !blockInput) {
                                            hasKey = !hasKey;
                                            savedLevel = levelIndex2;
                                            canMove = currentRow == 0;
                                        }
                                        break;
                                    case 2:
                                        enabledFlags[kind] = !enabledFlags[kind];
                                        if (kind == 2) {
                                            cameraOffsetX2 = 0;
                                            killCount = 0;
                                        }
                                        break;
                                    case 3:
                                        baseWeapon = 0;
                                        playerActor.stats[0] = baseWeapon;
                                        break;
                                    case 6:
                                        if (boxOffsetX > 0 && boxOffsetY > 0) {
                                            playerActor.x = boxOffsetX;
                                            playerActor.y = boxOffsetY;
                                            // 51200 and 30720 are 200 and 120 pixels in 1/256
                                            // units, so the camera puts the player at the centre
                                            // of the 400x240 view.
                                            setCamera(playerActor.x - 51200, playerActor.y - 30720);
                                        }
                                        if (levelIndex2 < 0 && projX > 0 && projY > 0) {
                                            playerActor.x = projX;
                                            playerActor.y = projY;
                                            setCamera(playerActor.x - 51200, playerActor.y - 30720);
                                        }
                                        break;
                                    case 7:
                                        // Ignored outside a level, as is the next case.
                                        if (levelIndex2 < 0) {
                                            break;
                                        }
                                        gameOver = false;
                                        levelTicks = 0;
                                        charIndex = 0;
                                        runScript2();
                                        break;
                                    case 8:
                                        if (levelIndex2 < 0) {
                                            break;
                                        }
                                        gameOver = false;
                                        levelTicks = 0;
                                        charIndex = 0;
                                        startLevel();
                                        break;
                                    default:
                                        break;
                                }
                                codeIndex = 0;
                                break;
                            }
                            // Runs for each keyMap entry checked before a match. A pressed key
                            // with no keyMap entry leaves codeIndex at full length, so the
                            // sequence stays armed.
                            redrawFlags = 0xFF;
                        }
                    } else if (code == cheatCode[codeIndex]) {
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
                if (battleActive && cutsceneTimer == 0 && chargeTicks > 0) {
                    // Counts down 100 per frame. Below 4000 it draws frame chargeTicks / 1000,
                    // e.g. 3999 gives frame 3, so each frame of the countdown shows for 10 ticks.
                    if (chargeTicks < 4000) {
                        sprites[24].draw(screenGraphics, chargeTicks / 1000, 200, 120, 0, 0, 0);
                        chargeTicks -= 100;
                        if (PointerInput.backPressed) {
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
                    if (inCutscene) {
                        shakeOffset = 0;
                        if (textScroll < 20) {
                            // Slides the caption in over 20 ticks: the offset runs from 60 down to
                            // 3. After tick 100 it slides out by 3 per tick, unless
                            // updateMenuReturn refuses, which holds the caption at tick 20.
                            shakeOffset = 60 - textScroll * 3;
                        } else if (textScroll > 100) {
                            if (updateMenuReturn(false, true)) {
                                shakeOffset = (textScroll - 100) * 3;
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
                        short[] lines = currentScreen.wrapText(dialogText, 392, -1);
                        currentScreen.drawWrapped(screenGraphics, dialogText, lines, 2, 235 + shakeOffset, 0, -1, 36);
                        if (textScroll == 0) {
                            resetPrompt();
                        }
                        textScroll++;
                        busy = false;
                        break overlay;
                    }
                    // Input waits until actionCount2 passes 1.
                    if (actionCount2 > 1) {
                        if (PointerInput.backPressed) {
                            setState(9);
                            bonusEnabled = true;
                            busy = true;
                            break overlay;
                        }
                        if (PointerInput.skipPressed()) {
                            actionCount2 = 8;
                            rewardCount = 0;
                            // Spins until updateMenuReturn reports done, so with these arguments
                            // that call must reach true or the frame never finishes.
                            while (!updateMenuReturn(true, false)) {
                            }
                            busy = true;
                            break overlay;
                        }
                        if (PointerInput.held) {
                            bonusEnabled = true;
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
                            boolean drawPortrait = animStep % 2L == 0L;
                            if (drawPortrait) {
                                drawProgressMarkers(55, 7, killCount, true);
                                currentScreen.setPalette(0);
                                currentScreen.drawString(screenGraphics, keyName(cash), 190, 5, 20);
                            }
                            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        }
                        if ((actionCount2 == 8 || actionCount2 == 2) && (speaker == 3 || speaker == 4) && fadeIn3) {
                            playSound(8);
                            fadeIn3 = false;
                            delayTimer = 10;
                        } else if (speaker >= 0 && gameState != 9) {
                            if (difficulty == 0) {
                                playSound(5);
                                arrowPressed = false;
                            } else if (difficulty == 1 && arrowPressed) {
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
                        int savedStyle = currentScreen.getLineSpacing();
                        currentScreen.setLineSpacing(4);
                        short[] lines = currentScreen.wrapText(dialogText, 392, -1);
                        // Three lines per page, rounded up: 7 lines give (7 + 2) / 3 = 3 pages.
                        pageCount = (lines[0] + 3 - 1) / 3;
                        int maxChars = rewardCount * 3;
                        int skipPixels = 0;
                        int remaining = lines[0] - maxChars;
                        // On a short last page the box shrinks by the missing lines. Example: 7
                        // lines on page 2 give maxChars 6 and 1 remaining line, so it shrinks by 2
                        // line heights.
                        if (remaining < 3) {
                            skipPixels = (maxChars + 3 - lines[0])
                                    * (currentScreen.fontHeight() + currentScreen.getLineSpacing());
                        }
                        // The box ends just above the 32-pixel bottom strip at y 208; the full
                        // 67-pixel box starts at y 141.
                        int textHeight = 208 - (67 - skipPixels);
                        fillGradient(screenGraphics, 0, textHeight - 1, VIEW_WIDTH, 67 - skipPixels, 7787032,
                                1076545, true);
                        screenGraphics.setColor(5244753);
                        drawLineMirrored(screenGraphics, 0, textHeight - 1, VIEW_WIDTH, textHeight - 1);
                        drawLineMirrored(screenGraphics, 0, textHeight + 64 + 2 - skipPixels, VIEW_WIDTH,
                                textHeight + 64 + 2 - skipPixels);
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        int portraitWidth;
                        if (speaker == 4) {
                            portraitWidth = sprites[4].frameWidth(1);
                        } else {
                            portraitWidth = sprites[4 + speaker].frameWidth(0);
                        }
                        // Speakers 0 and 4 sit at the left edge and the others sit at the right
                        // edge.
                        if (speaker >= 0) {
                            if (speaker == 4) {
                                sprites[4].draw(screenGraphics, 1, 0, textHeight, 0, 0, 0);
                            } else if (speaker == 0) {
                                sprites[4 + speaker].draw(screenGraphics, 0, 0, textHeight, 0, 0, 0);
                            } else {
                                sprites[4 + speaker].draw(screenGraphics, 0, VIEW_WIDTH - portraitWidth, textHeight,
                                        0, 0, 0);
                            }
                        }
                        currentScreen.setPalette(0);
                        currentScreen.drawWrapped(screenGraphics, dialogText, lines, 2,
                                textHeight + (67 - skipPixels >> 1), maxChars, 3, 6);
                        currentScreen.setLineSpacing(savedStyle);
                        // textScroll here selects the speaker label string from 240 onward; a
                        // negative value hides the label.
                        if (textScroll >= 0) {
                            int labelY = textHeight - 2 - 7;
                            String label = getString(240 + textScroll);
                            // Sprite.textWidth is read right after measure(label), so the label
                            // box is sized from this label.
                            currentScreen.measure(label);
                            screenGraphics.setColor(11260425);
                            if (speaker == 0 || speaker == 4) {
                                fillRectMirrored(screenGraphics, portraitWidth, textHeight - 1 - 15,
                                        Sprite.textWidth + 4, 15);
                                screenGraphics.setColor(5244753);
                                drawRectMirrored(screenGraphics, portraitWidth, textHeight - 1 - 15,
                                        Sprite.textWidth + 3, 14);
                                currentScreen.setPalette(3);
                                currentScreen.drawString(screenGraphics, label, portraitWidth + 1, labelY, 6);
                            } else {
                                fillRectMirrored(screenGraphics, VIEW_WIDTH - portraitWidth - Sprite.textWidth - 4,
                                        textHeight - 1 - 15, Sprite.textWidth + 4, 15);
                                screenGraphics.setColor(5244753);
                                drawRectMirrored(screenGraphics, VIEW_WIDTH - portraitWidth - Sprite.textWidth - 4,
                                        textHeight - 1 - 15, Sprite.textWidth + 3, 14);
                                currentScreen.setPalette(3);
                                currentScreen.drawString(screenGraphics, label, VIEW_WIDTH - portraitWidth - 3,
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
                            // other press sets chargeTicks -1 and actionCount2 26, which meets the
                            // closing test of the banner below on the next pass.
                            if (cutsceneTimer > 0 && actionCount2 < 10) {
                                actionCount2 = 10;
                            } else {
                                chargeTicks = -1;
                                actionCount2 = 26;
                            }
                            // Clears key 14 so this press is not read again below as a confirm or
                            // pause.
                            keyStates[14] = 0;
                        }
                    }
                    busy = false;
                } else if (exitRequested2) {
                    if (choice != -1) {
                        drawBand(70, 170);
                        currentScreen.setPalette(0);
                        String title = choice != -1 ? getString(65 + levelIndex) : getString(67);
                        short[] lines = currentScreen.wrapText(title, 392, -1);
                        currentScreen.drawWrapped(screenGraphics, title, lines, 200, 74, 0, -1, 17);

                        int[] box = new int[4];
                        menuBase = -1;
                        for (int i = 0; i < 2; i++) {
                            int stateImg = 2;
                            activeScreen.getBounds(box, 2, 200, 110 + i * 36, 0);
                            if (PointerInput.isInside(box)) {
                                stateImg = 36;
                                menuBase = i;
                            }
                            currentScreen.setPalette(menuBase == i ? 2 : 0);
                            activeScreen.draw(screenGraphics, stateImg, 200, 110 + i * 36, 0, 0, 0);
                            currentScreen.drawString(screenGraphics, getString(i + 94), 200, 110 + i * 36, 3);
                        }
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        screenGraphics.setColor(0);
                        fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, 40);
                        fillRectMirrored(screenGraphics, 0, 208, VIEW_WIDTH, HUD_HEIGHT);
                        drawHud(-1, -1, -2);

                        aborted = false;
                        if (PointerInput.held && menuBase != -1) {
                            keyStates[6] = 0;
                            exitRequested2 = false;
                            if (menuBase == 0) {
                                clearMessages();
                                if (choice != -1) {
                                    playerActor.performAction(9, null);
                                    aborted = true;
                                    resumeFlag = true;
                                    confirmed2 = false;
                                    syncSaveData(true);
                                } else {
                                    battleActive = true;
                                    currentSkin = levelIndex;
                                    setState(6);
                                }
                                PointerInput.reset();
                            } else if (menuBase == 1) {
                                if (choice != -1) {
                                    playerActor.setMode(0);
                                    playerActor.attrs[17] = 0;
                                } else {
                                    startLevel();
                                    levelIndex2 = -1;
                                    cutsceneTimer = 0;
                                    chargeTicks = 0;
                                    playerActor.x += 12288;
                                }
                                setCamera(playerActor.x - 51200, playerActor.y - 30720);
                                redrawFlags |= 0xFF;
                                removeCollidingSprites(playerActor);
                                PointerInput.reset();
                            }
                        }
                    } else {
                        exitRequested2 = false;
                    }
                    busy = actionCount2 > 1;
                } else {
                    busy = false;
                }
            } else {
                busy = false;
            }
        }
        overlayActive = busy;
        // A busy overlay owns the frame, and the world is drawn under it only in bonus mode.
        if (busy && !bonusEnabled) {
            return;
        }
        // During a level, frames whose levelTicks is not a multiple of 1500 only redraw the screen
        // layer and return. A full redraw happens on multiples of 1500 or when redrawFlags is
        // 0xFF.
        if (levelTicks > 0 && levelTicks % 1500 != 0 && levelIndex2 >= 0 && allowSpawn && redrawFlags != 0xFF
                && gameState != 9) {
            renderScreen();
            if (PointerInput.backPressed) {
                setState(9);
                bonusEnabled = true;
            }
            if (fadeActive) {
                updateFade();
                bonusEnabled = true;
            }
            return;
        }
        if (cutsceneTimer != 0 && !falling && !confirming) {
            if (actionCount2 > 3 && !noDialog) {
                if (cutsceneTimer < 0 || cutsceneTimer > 0 && alertShown) {
                    // The positive-timer form of this banner also saves progress once, guarded by
                    // hurtFlash.
                    String text = "\\0" + getString(235) + " " + levelNames[levelIndex][currentLevelStep] + ": "
                            + getString((levelIndex == 0 ? 599 : 568) + currentLevelStep) + " \\1"
                            + getString(cutsceneTimer > 0 ? 90 : 91);
                    short[] lines = currentScreen.wrapText(text, 392, -1);
                    currentScreen.setLineSpacing(4);
                    // Band height is the wrapped lines times (font height + spacing) plus one more
                    // font height. The text appears only after step 5, once the band is already
                    // drawn.
                    int bandHeight = lines[0] * (currentScreen.fontHeight() + currentScreen.getLineSpacing())
                            + currentScreen.fontHeight();
                    drawBand(30, bandHeight + 30);

                    if (actionCount2 > 5) {
                        currentScreen.drawWrapped(screenGraphics, text, lines, 200, 30 + (bandHeight >> 1), 0, -1, 3);
                    }

                    currentScreen.setPalette(0);

                    if (chargeTicks == 4000) {
                        hurtFlash = false;
                    } else if (!hurtFlash) {
                        if (cutsceneTimer > 0) {
                            playSound(1);
                        } else {
                            playSound(2);
                        }
                        if (cutsceneTimer > 0 && !confirmed2) {
                            pendingTarget = -1;
                            syncSaveData(true);
                            introStarted = true;
                            hurtFlash = true;
                        }
                        onCutsceneShown();
                    }

                    // Runs once the 100-per-frame countdown has reached zero and at least 26 steps
                    // have passed.
                    if (chargeTicks <= 0 && actionCount2 > 25) {
                        redrawFlags = 0xFF;
                        if (battleActive) {
                            if (cutsceneTimer <= 0) {
                                hudEnabled = false;
                                playerActor.speed = 0;
                                drawBand(70, 170);
                                screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                                screenGraphics.setColor(0);
                                fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, 0);
                                fillRectMirrored(screenGraphics, 0, 208, VIEW_WIDTH, HUD_HEIGHT);
                                drawHud(-1, -1, 42);
                                currentScreen.drawString(screenGraphics, getString(93), 200, 74, 17);
                                // menuBase 0 shows strings 96 and 95; menuBase 1 shows 94 and 97.
                                currentScreen.drawString(screenGraphics, getString(96 - (menuBase << 1)), 200, 110, 3);
                                currentScreen.drawString(screenGraphics, getString(95 + (menuBase << 1)), 200, 138, 3);
                                if (keyStates[9] < 0 || keyStates[3] < 0) {
                                    // XOR with 1 flips between 0 and 1, so this expects menuBase
                                    // to be 0 or 1 on entry.
                                    menuBase ^= 1;
                                } else if (keyStates[6] < 0 || keyStates[14] != 0) {
                                    cutsceneTimer = 0;
                                    if (menuBase == 0) {
                                        scriptPos = 0;
                                        scriptStep = 0;
                                        // Skip script entries until the restart marker.
                                        while (bgFramesA[levelIndex2][scriptPos + 1] != 80) {
                                            scriptPos += bgFramesA[levelIndex2][scriptPos] + 1;
                                        }
                                        clearAllSprites();
                                        cursorLow = 0;
                                        cursorHigh = -1;
                                        setRouteAttributes();
                                        restartScript(false);
                                        bonusEnabled = true;
                                    } else {
                                        levelIndex2 = -1;
                                        currentSkin = -1;
                                        setState(6);
                                    }
                                }
                            } else {
                                currentSkin = -1;
                                setState(6);
                                cutsceneTimer = 0;
                                levelIndex2 = -1;
                                dialogText = "";
                                charIndex = 0;
                                dialogX = 0;
                                dialogY = 0;
                            }
                        } else {
                            cutsceneTimer = 0;
                            levelIndex2 = -1;
                            dialogText = "";
                            charIndex = 0;
                            if (enabledFlags[1]) {
                                updateTimers();
                                // Swaps levelIndex between 0 and 1 and gives currentSkin the new
                                // value, e.g. 0 becomes 1 and the skin becomes 1.
                                currentSkin = (byte) ((levelIndex = (byte) (levelIndex == 0 ? 1 : 0)) == 0 ? 0 : 1);
                                setState(6);
                            }
                            dialogX = 0;
                            dialogY = 0;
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
                bonusEnabled = true;
            }
        }
        clearMessages();
        // Draws black frames while blackoutTimer counts down, then forces a full redraw.
        if (!bonusEnabled && blackoutTimer >= 0) {
            blackoutTimer--;
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            redrawFlags = 0xFF;
        }
        if (!closing && levelIndex2 >= 0 && !battleActive && (chargeValue >= 0 || cutsceneTimer == 0 && chargeTicks > 0)) {
            setClipRect(screenGraphics, 0, 12, VIEW_WIDTH, 228);
        }
        if (!inCutscene || dialogText == "" || cutsceneTimer != 0) {
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        } else {
            // Clips the world above the sliding caption, 4 pixels clear of its line height.
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, 235 + shakeOffset - Sprite.lineHeight - 4);
        }
        backBuffer2 = null;
        if (!hudEnabled) {
            Actor.cameraLocked = false;
        }
        if (!inCutscene) {
            if (!bonusEnabled && !Actor.cameraLocked) {
                updateCamera();
            }
            cameraX4 = -scrollPixelX;
            cameraY3 = -scrollPixelY;
        } else {
            redrawFlags |= 0xFF;
            drawOffscreenMarkers(true, 0);
            effectActor = null;
            if (!bonusEnabled) {
                playerOffsetX += mapAlpha * 100;
                playerOffsetY += mapTimer * 100;
                if (playerOffsetX < 0) {
                    playerOffsetX = 0;
                } else if (playerOffsetX + (playerWidth << 1) >= 204800) {
                    playerOffsetX = 204800 - (playerWidth << 1) - 1;
                }
                if (playerOffsetY < 0) {
                    playerOffsetY = 0;
                } else if (playerOffsetY + (playerHeight << 1) >= 122880) {
                    playerOffsetY = 122880 - (playerHeight << 1) - 1;
                }
                if (attackTimer > 0 || combatPhase > 0) {
                    combatPhase += attackTimer * 100;
                    attackTimer -= 6;
                    // The lift rises by attackTimer * 100 per frame. attackTimer loses 6 each
                    // frame, and a further 2/5 while the lift is under 6144 (24 pixels).
                    if (combatPhase < 6144) {
                        attackTimer -= (attackTimer << 1) / 5;
                    }
                } else if (combatPhase < 0) {
                    combatPhase = 0;
                    attackTimer = 0;
                }
                int dx = combine((int) (animStep & 0xFFFFL) * 10) / 2;
                int dy = combine(64 - (int) (animStep & 0xFFFFL) * 15) / 2;
                if (mapAlpha != 0 || mapTimer != 0) {
                    dx /= 2;
                    dy /= 2;
                }
                playerOffsetX += dx;
                playerOffsetY += dy;
                mapX = playerOffsetX >> 8;
                // Subtraction binds tighter than >>, so the lift is removed before converting to
                // pixels.
                mapY = playerOffsetY - combatPhase >> 8;
            }
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 12, VIEW_WIDTH, 228);
            cameraX4 = -(scrollPixelX + mapX);
            cameraY3 = -(scrollPixelY + mapY);
            updateViewport();
            backBuffer2 = screenGraphics;
            // From here the world is drawn into backBuffer; the real screen Graphics waits in
            // backBuffer2 until the map branch near the end of the frame puts it back and draws
            // the cached map onto it.
            screenGraphics = backBuffer;
        }
        if (!bonusEnabled) {
            updateSprites();
            updateEffects();
            if (inCutscene) {
                if (boosting || playerActor.timer < enemyHp) {
                    playerActor.timer += 100;
                }
                int fireType = -1;
                int stickForce = 0;
                // Positive keyStates values are read as held strength here, while the negative
                // values tested elsewhere are read as fresh presses. The first held key in this
                // order picks one of the even directions 0..14.
                if (keyStates[7] > 0) {
                    fireType = 0;
                    stickForce = keyStates[7];
                } else if (keyStates[5] > 0) {
                    fireType = 8;
                    stickForce = keyStates[5];
                } else if (keyStates[3] > 0) {
                    fireType = 4;
                    stickForce = keyStates[3];
                } else if (keyStates[9] > 0) {
                    fireType = 12;
                    stickForce = keyStates[9];
                } else if (keyStates[4] > 0) {
                    fireType = 2;
                    stickForce = keyStates[4];
                } else if (keyStates[2] > 0) {
                    fireType = 6;
                    stickForce = keyStates[2];
                } else if (keyStates[8] > 0) {
                    fireType = 10;
                    stickForce = keyStates[8];
                } else if (keyStates[10] > 0) {
                    fireType = 14;
                    stickForce = keyStates[10];
                }
                // Equals stats[7] * stickForce / 5, capped at stats[7]. Example: stats[7] 50 and
                // force 3 give 30; a force of 5 or more gives 50.
                int telegraph = 2 * playerActor.stats[7] * stickForce * 100 / 1000;
                if (telegraph > playerActor.stats[7]) {
                    telegraph = playerActor.stats[7];
                }
                if (fireType >= 0) {
                    playerActor.setDirection(fireType);
                    playerActor.speed = telegraph;
                    // directionTable holds x,y pairs, so a direction d reads entries 2d and 2d +
                    // 1. speed / cycle is integer division and is done first.
                    playerActor.vx += Actor.directionTable[playerActor.attrs[1] << 1] * (playerActor.speed / cycle) / 3;
                    playerActor.vy += Actor.directionTable[(playerActor.attrs[1] << 1) + 1]
                            * (playerActor.speed / cycle) / 3;
                }

                // Damps velocity to 3/4 per frame. Integer division truncates, so a velocity of 1
                // becomes 0.
                playerActor.vx *= 3;
                playerActor.vy *= 3;
                playerActor.vx /= 4;
                playerActor.vy /= 4;

                // Converts pixel velocity to steps of 16/12: vx 768 (3 pixels) gives 48 / 12 = 4.
                mapAlpha = (playerActor.vx >> 8 << 4) / 12;
                mapTimer = (playerActor.vy >> 8 << 4) / 12;

                if (boosting && playerActor.timer > boostLimit) {
                    boosting = false;
                    // Zero retries restarts the level and a positive count uses one up; a negative
                    // count does neither.
                    if (retries == 0) {
                        startLevel();
                    } else if (retries > 0) {
                        retries--;
                        badgeValue = curAnim;
                    }
                    redrawFlags |= 4;
                }

                checkKey();
            } else if (!exitRequested2) {
                updateActors();
                playerActor.computeHitBoxes();
                playerActor.interact(actorLists[0], true, false);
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
        if (!inCutscene) {
            if (frameReady && blinkTick % 2 != 0) {
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(0xFFFFFF);
                fillRectMirrored(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            } else {
                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                Graphics savedGraphics = screenGraphics;
                // The background repeats every 416x256 pixels; draw the four visible pieces.
                int offsetX = scrollPixelX % 416;
                int offsetY = scrollPixelY % 256;
                // scrollPixelX and scrollPixelY must be non-negative, because Java's % keeps the
                // sign. Example: scroll 500 gives offset 84, a left piece 332 wide and a right
                // piece 84 wide.
                int leftWidth = 416 - offsetX;
                int rightWidth = 416 - leftWidth;
                int topHeight = 256 - offsetY;
                int bottomHeight = 256 - topHeight;
                drawTileBlock(0, 0, leftWidth, topHeight, 0 - offsetX, 0 - offsetY);
                drawTileBlock(leftWidth, 0, rightWidth, topHeight, leftWidth, 0 - offsetY);
                drawTileBlock(0, topHeight, leftWidth, bottomHeight, 0 - offsetX, topHeight);
                drawTileBlock(leftWidth, topHeight, rightWidth, bottomHeight, leftWidth, topHeight);
                setClipRect(savedGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

                setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                drawHotspots();
                drawMapSelect();
            }
        }
        drawLayer(0);
        // actorListLinks forms a ring: the low byte of each link is the next index, and the walk
        // stops only on returning to head, so a ring that never reaches head again would never
        // end.
        int head = actorListHeads[1];
        // 1: occluder drawn below the actors, 0: drawn above an actor it covers, -1: off screen.
        byte[] hidden = new byte[enemyIndex];
        for (int i = 0; i < enemyIndex; i++) {
            // hitBoxes holds five ints per occluder: left, top, right and bottom in pixels, then
            // flags whose low 4 bits shift the drawn frame sideways. It must therefore hold at
            // least enemyIndex * 5 entries.
            if (hitBoxes[i * 5] <= scrollPixelX + VIEW_WIDTH && hitBoxes[i * 5 + 2] >= scrollPixelX
                    && hitBoxes[i * 5 + 1] <= scrollPixelY + VIEW_HEIGHT && hitBoxes[i * 5 + 3] >= scrollPixelY) {
                Actor current;
                int idx = head;
                boolean overlap = false;
                do {
                    if ((current = actorListItems[idx]) != null && isVisible(current)) {
                        // Actors with attrs[0] of 4 or 6 are tested by their three hit boxes,
                        // converted from 1/256 pixel units with >> 8. Other actors use
                        // intersects() in fixed point, and their y must also lie inside the
                        // occluder's vertical span.
                        if (current.attrs[0] == 4 || current.attrs[0] == 6) {
                            int[] bounds = new int[4];
                            current.computeHitBoxes();
                            for (int j = 0; j < 3; j++) {
                                bounds[0] = Actor.hitBoxX[j] >> 8;
                                bounds[1] = Actor.hitBoxY[j] >> 8;
                                bounds[2] = bounds[0] + (Actor.hitBoxWidth >> 8);
                                bounds[3] = bounds[1] + (Actor.hitBoxHeight >> 8);
                                if (hitBoxes[i * 5] <= bounds[2] && hitBoxes[i * 5 + 2] >= bounds[0]
                                        && hitBoxes[i * 5 + 1] <= bounds[3] && hitBoxes[i * 5 + 3] >= bounds[1]) {
                                    overlap = true;
                                    break;
                                }
                            }
                            if (overlap) {
                                break;
                            }
                        } else if (current.intersects(hitBoxes[i * 5] << 8, hitBoxes[i * 5 + 1] << 8,
                                hitBoxes[i * 5 + 2] << 8, hitBoxes[i * 5 + 3] << 8)
                                && current.y >> 8 > hitBoxes[i * 5 + 1] && current.y >> 8 < hitBoxes[i * 5 + 3]) {
                            overlap = true;
                            break;
                        }
                    }
                    if ((idx = actorListLinks[idx] & 0xFF) == head) {
                        break;
                    }
                } while (true);
                hidden[i] = overlap ? (byte) 0 : (byte) 1;
            } else {
                hidden[i] = -1;
            }
        }
        for (int i = 0; i < enemyIndex; i++) {
            if (hidden[i] == 1) {
                // Example: flags low nibble 2 and a 16-pixel frame width move the frame 32 pixels
                // right of the occluder's left edge.
                sprites[17].drawFrame(screenGraphics, 0,
                        hitBoxes[i * 5] - scrollPixelX + (hitBoxes[i * 5 + 4] & 0xF) * sprites[17].frameWidth(0),
                        hitBoxes[i * 5 + 1] - scrollPixelY, hitBoxes[i * 5 + 4]);
            }
        }
        drawLayer(1);
        for (int i = 0; i < enemyIndex; i++) {
            if (hidden[i] == 0) {
                sprites[17].drawFrame(screenGraphics, 0,
                        hitBoxes[i * 5] - scrollPixelX + (hitBoxes[i * 5 + 4] & 0xF) * sprites[17].frameWidth(0),
                        hitBoxes[i * 5 + 1] - scrollPixelY, hitBoxes[i * 5 + 4]);
            }
        }
        if ((playerActor.flags & 0x100) != 0) {
            playerActor.drawOverlay();
        }
        if (!bonusEnabled) {
            updateBullets();
            drawTargetsPlaceholder();
        }
        Actor.drawAll();
        drawLayer(2);

        if (!inCutscene) {
            if (chargeEffect != null && (playerActor.flags & 8) != 0 && !chargeEffect.isFinished()) {
                chargeTimer++;

                int itemType = playerActor.attrs[3];
                if (playerActor.attrs[0] == 4) {
                    itemType = 3;
                }

                if (playerActor.attrs[3] == 5) {
                    chargeEffect.drawChargeRing(16, chargeTimer);
                } else if (itemType == 0 || itemIcons[itemType] > 0) {
                    if (firstCharge) {
                        // The first charged frame clamps the timer to 8 and glows in white once.
                        // Afterwards non-zero items keep glowing, while item 0 glows only for its
                        // first 15 frames.
                        chargeTimer = Math.min(8, chargeTimer);
                        chargeEffect.drawChargeGlow(0xFFFFFF, 6, chargeTimer);
                        firstCharge = false;
                    } else if (itemType != 0 || chargeTimer <= 15) {
                        chargeEffect.drawChargeGlow(-1, 6, chargeTimer);
                    }
                }
            } else {
                chargeTimer = 0;
            }

            if (companion != null) {
                companion.render();
            }
        } else if (backBuffer2 != null) {
            drawOffscreenMarkers(false, 0);
            screenGraphics = backBuffer2;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The map sits at half the offset and 12
            // pixels below the top.
            screenGraphics.drawRegion(tileCacheImage, 0, 0, mapViewW, mapHeight3, 0, mapX / 2, mapY / 2 + 12, 20);
            screenGraphics.drawImage(bgImage, mapX / 2, mapY / 2 + 12, 20);
            drawOffscreenMarkers(true, 11189247);
            int offsetX = mapX / 2;
            int offsetY = mapY / 2 + 12;
            screenGraphics.setColor(0);
            // Crosshair arms run from the quarter points to 8 pixels from the centre. With
            // mapViewW 200 the left arm spans 50 to 92 and the right arm 150 to 108.
            drawLineMirrored(screenGraphics, offsetX + mapViewW / 4, offsetY + mapHeight3 / 2,
                    offsetX + (mapViewW - 16) / 2, offsetY + mapHeight3 / 2);
            drawLineMirrored(screenGraphics, offsetX + mapViewW * 3 / 4, offsetY + mapHeight3 / 2,
                    offsetX + (mapViewW + 16) / 2, offsetY + mapHeight3 / 2);
            drawLineMirrored(screenGraphics, offsetX + mapViewW / 2, offsetY + mapHeight3 / 4,
                    offsetX + mapViewW / 2, offsetY + (mapHeight3 - 16) / 2);
            drawLineMirrored(screenGraphics, offsetX + mapViewW / 2, offsetY + mapHeight3 * 3 / 4,
                    offsetX + mapViewW / 2, offsetY + (mapHeight3 + 16) / 2);
        }
        renderScreen();
        if (dirty2 && cutsceneTimer == 0 && dialogText == "" && !falling && !confirming && !bonusEnabled) {
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            int img = 8;
            // Each pressed button image has an id 33 above its idle one, e.g. 8 and 41, 13 and 46,
            // 11 and 44.
            if (PointerInput.pauseButtonState == 1) {
                img = 41;
            }
            activeScreen.draw(screenGraphics, img, 380, 20, 0, 0, 0);
            if (hudEnabled) {
                // While highlighted, only the pause button is redrawn for this frame, and the flag
                // is consumed.
                if (pauseHighlight) {
                    img = 8;
                    if (PointerInput.pauseButtonState == 1) {
                        img = 41;
                    }
                    activeScreen.draw(screenGraphics, img, 380, 20, 0, 0, 0);
                    pauseHighlight = false;
                } else {
                    activeScreen.draw(screenGraphics, 18, 60, 180, 0, 0, 0);
                    if (PointerInput.stickDirection != -1) {
                        activeScreen.draw(screenGraphics, PointerInput.stickFrame(), 60, 180, 0, 0, 0);
                    }
                    if (allowSpawn) {
                        if (playerActor.attrs[3] != 0) {
                            img = 13;
                            if (PointerInput.fireButtonState == 1) {
                                img = 46;
                            }
                            activeScreen.draw(screenGraphics, img, PointerInput.fireButtonX, PointerInput.fireButtonY,
                                    0, 0, 0);
                        } else {
                            img = 14;
                            if (PointerInput.fireButtonState == 1) {
                                img = 47;
                            }
                            activeScreen.draw(screenGraphics, img, PointerInput.fireButtonX, PointerInput.fireButtonY,
                                    0, 0, 0);
                        }
                        if (companion != null) {
                            img = 9;
                            if (PointerInput.actionButtonState == 1) {
                                img = 42;
                            }
                            activeScreen.draw(screenGraphics, img, PointerInput.actionButtonX,
                                    PointerInput.actionButtonY, 0, 0, 0);
                        }
                        if ((playerActor.flags & 8) != 0 && playerActor.attrs[3] == 5) {
                            img = 12;
                            if (PointerInput.actionButtonState == 1) {
                                img = 45;
                            }
                            activeScreen.draw(screenGraphics, img, PointerInput.actionButtonX,
                                    PointerInput.actionButtonY, 0, 0, 0);
                        }
                    } else if (hasShield || hasRing) {
                        img = 10;
                        if (playerActor.chargeState() != 0) {
                            img = 11;
                        }
                        if (PointerInput.actionButtonState == 1) {
                            img = 43;
                            if (PointerInput.actionButtonHold == 1) {
                                img = 44;
                            }
                        }
                        // The shield/ring button is shown only while held, while charging, or when
                        // the shield is present.
                        if (PointerInput.actionButtonHold == 1 || playerActor.chargeState() != 0 || hasShield) {
                            activeScreen.draw(screenGraphics, img, PointerInput.actionButtonX,
                                    PointerInput.actionButtonY, 0, 0, 0);
                        }
                    }
                    if (hudEnabled && !closing && !gameOver && tutorialStage == 8 && (saveData[0] & 3) != 2
                            && messageTimer < 30) {
                        // The stick hint alternates frames every 8 steps: steps 0-7 of each 15
                        // show frame 0 and steps 8-14 show frame 1. It shows for 30 frames.
                        activeScreen.drawAnimated(screenGraphics, 0, (int) (animStep % 15L) / 8, 60, 180, 0, 0, 0);
                        messageTimer++;
                    }
                    if (playerActor.attrs[0] != 4 || itemIcons[3] != 0) {
                        int itemType = playerActor.attrs[0] == 4 ? 3 : playerActor.attrs[3];
                        setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        if (allowSpawn) {
                            int icon = itemType;
                            if (icon >= 0) {
                                if (altIcons) {
                                    icon += 16;
                                }
                                itemIcon.setFrame(icon);
                                itemIcon.x = 370;
                                itemIcon.y = 80;
                                itemIcon.draw(screenGraphics);
                                if (icon >= 1) {
                                    int packed = itemIcons[icon];
                                    // Each itemIcons entry packs the shown value in its low 16
                                    // bits and the second drawValueText argument in its high bits.
                                    drawValueText(380, 93, packed & 0xFFFF, 15, packed >> 16);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!inCutscene && !closing && gameState == 7) {
            if (levelIndex2 < 0) {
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
        if (!bonusEnabled && keyStates[14] < 0 && dirty2 && cutsceneTimer == 0 && dialogText == "" && !falling
                && !confirming) {
            setState(9);
            bonusEnabled = true;
            return;
        }
        if (fadeActive) {
            updateFade();
            bonusEnabled = true;
        }
        updateCameraRoutes();
        // choice is refreshed every frame; it stays -1 with no hotspot, which keeps the exit menu
        // above closed.
        if ((choice = findHotspotIndex()) != -1 && !exitRequested2) {
            setClipRect(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            int savedStyle = currentScreen.getLineSpacing();
            String title = getString(3);
            short[] lines = currentScreen.wrapText(title, 392, -1);
            currentScreen.setLineSpacing(4);
            currentScreen.setPalette(0);
            int bandHeight = lines[0] * (currentScreen.fontHeight() + currentScreen.getLineSpacing())
                    + currentScreen.getLineSpacing();
            fillGradient(screenGraphics, 0, 68, VIEW_WIDTH, bandHeight, 7787032, 1076545, false);
            screenGraphics.setColor(0);
            drawLineMirrored(screenGraphics, 0, 68, VIEW_WIDTH, 68);
            drawLineMirrored(screenGraphics, 0, bandHeight + 68, VIEW_WIDTH, bandHeight + 68);
            currentScreen.drawWrapped(screenGraphics, title, lines, 200, 68 + bandHeight / 2, 0, -1, 3);
            currentScreen.setLineSpacing(savedStyle);
            int img = 12;
            int tx;
            int ty;
            if (allowSpawn) {
                tx = PointerInput.actionButtonX;
                ty = PointerInput.actionButtonY;
            } else {
                tx = PointerInput.fireButtonX;
                ty = PointerInput.fireButtonY;
            }
            // The prompt uses the action button when spawning is allowed and the fire button
            // otherwise. Holding it opens the exit menu, which waits two frames before taking
            // input.
            if (PointerInput.isWithinRadius(tx, ty, PointerInput.buttonRadius)) {
                if (PointerInput.dragged || PointerInput.pressed || PointerInput.released) {
                    img = 45;
                }
                if (PointerInput.held) {
                    exitRequested2 = true;
                    actionCount2 = 0;
                    Actor.activeIndex = -1;
                    animTick2 = 0;
                }
            }
            activeScreen.drawFrame(screenGraphics, img, tx, ty, 0);
        }
        if (exitPending) {
            if (hintTimer == 0) {
                exitPending = false;
                return;
            }
            if (fadeActive || closing || !battleActive && levelIndex2 >= 0 && canHint
                    && (chargeValue >= 0 || cutsceneTimer == 0 && chargeTicks > 0)
                    && (!inCutscene || dialogText == "")) {
                return;
            }
            currentScreen.setPalette(2);
            if (hints[0] != null) {
                currentScreen.drawString(screenGraphics, hints[0], 200, 25, 17);
            }
        }
    }
}
