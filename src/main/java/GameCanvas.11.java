import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state is static. Positions are 24.8 fixed point (shift right by 8 for pixels), and the
 * screen is 400x240.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static byte[] textData;
    private static byte[] imageData;
    private static byte[] tileData;
    private static byte[] byteBufferC;
    private static Random random;
    private static short menuSelection;
    private static int cameraX;
    private static int cameraX2;
    static int gameState;
    public static Sprite activeScreen;
    private static boolean confirmPending;
    private static boolean musicOn;
    private static int boardY;
    static Graphics screenGraphics;
    private static boolean fadeIn;
    private static boolean debugMode;
    static long frameCounter3;
    private static long elapsed;
    private static boolean actionFlagF;
    private static int actionTimer;
    static byte difficulty;
    static int[][] cellData;
    private static short[][] collisionMap;
    static byte[][] levelData;
    static Sprite[] sprites;
    static int stepCount;
    static int scrollX;
    static int scrollY;
    public static boolean bonusEnabled;
    public static boolean gameOver;
    private static boolean confirmed;
    static Actor player;
    static byte levelIndex;
    static int ammo2;
    static Actor companion;
    static int killCount;
    static int cash;
    static boolean allowSpawn;
    static boolean flagM;
    private static Sprite font;
    private static String[] hints;
    private static int[] colorBuffer;
    private static int hintTimer;
    private static int menuScroll;
    public static int redrawFlags;
    private static int[][] levelNames;
    private static int blinkTimer;
    public static boolean fadeActive;
    private static int fadeStep;
    private static int fadePhase;
    private static int fadeProgress;
    private static boolean fadeIn2;
    private static boolean fadeFlagZ2;
    private static short[][] bgFramesA;
    private static short[][] animationData2;
    static int levelIndex2;
    private static int currentLevelStep;
    private static int scriptPos;
    static int boxWidth;
    private static int boxOffsetX;
    private static int boxOffsetY;
    private static int boxColor;
    private static int boxAlpha;
    private static short actionMask;
    private static int bossHp;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossCooldown;
    static boolean closing;
    static boolean backRequested;
    private static int levelSetIndex;
    private static byte cursorLow;
    static final byte[] byteTable;
    static final Actor[] actorSlots;
    private static int chargeTicks;
    private static int chargeValue;
    private static String hintText;
    private static int chargeMax;
    private static boolean canHint;
    private static int frameCounter5;
    static Actor activeSprite2;
    private static String dialogText;
    private static String messageText2;
    static int levelTicks;
    static String messageText;
    private static int bonusTimer;
    private static int cutsceneTimer;
    private static int currentRow;
    private static byte[] itemSlots;
    private static boolean dialogDone;
    private static boolean assetsLoaded;
    private static boolean blockInput;
    private static boolean enemyAlive;
    static final Actor[] actorLists;
    static int cameraOffsetX;
    static int cameraOffsetY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollDeltaX;
    private static int scrollDeltaY;
    private static byte cameraState;
    public static int cooldown;
    private static int animIndex;
    private static int lastTarget;
    private static int lastSound;
    static Actor activeObject;

    private static void drawTargetMarker(int targetX, int targetY, boolean above, boolean below, boolean hidden, boolean canBoost) {
        if (gameOver || gameState == 10) {
            return;
        }
        // True only when actionMask has no bits above the low five.
        int flagA = (actionMask | 31) == 31 ? 1 : 0;
        int flagB = (actionMask & 2) == 2 && allowSpawn ? 1 : 0;
        // These three tests mirror canPerformAction. When canBoost is set and the action would be
        // blocked, no marker is drawn at all.
        int flagC = (actionMask & 16) == 16 && (player.state[0] != 4 || (player.flags & 2048) == 0) ? 1 : 0;
        if (canBoost && flagA != 0 && (flagB != 0 || flagC != 0)) {
            return;
        }
        int clipTop = 0;
        int clipHeight = 240;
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
            setClipRect(screenGraphics, 0, clipTop, 400, clipHeight);
            // The phase index stays in 0..255 and advances 4 per frame, so the bob repeats every
            // 64 frames. The offset is applied in fixed point before the shift to pixels.
            int arrowSize = 10 * sineValue((frameCounter5 << 2) & 255) / 3;
            int screenX = (targetX >> 8) + scrollX;
            int screenY = ((targetY - arrowSize) >> 8) + scrollY - 20;
            if (above) {
                if ((boxWidth != 8 || (actionMask & 2) == 0 || (actionMask & 4) != 0) && boxWidth != 88) {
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
                if (boxWidth == 40 && companion != null && !allowSpawn && activeSprite2 == null) {
                    return;
                }
                int startY = screenY - 7;
                for (int step = 0; step < 15; step++) {
                    drawLineMirrored(screenGraphics, screenX - (15 - step) / 3, startY + step, screenX + (15 - step) / 3, startY + step);
                }
            }
            return;
        }
        if (backRequested || hidden || levelTicks > 0) {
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
            // The text shows on half the frames and drains bonusTimer by 100 each time it shows.
            // It sits on the screen side of the arrow.
            if (canBoost && bonusTimer > 0 && frameCounter3 % 8L < 4L) {
                bonusTimer -= 100;
                font.setColorMode(2);
                if ((companion == null || (player.flags & 512) == 0 || flagM) && (allowSpawn || (player.flags & 4) == 0)) {
                    if (dir == 1) {
                        font.drawText(screenGraphics, getString(44), edgeX, baseY - 3, 33);
                        return;
                    } else {
                        font.drawText(screenGraphics, getString(44), edgeX, baseY + 3, 17);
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
            if (canBoost && bonusTimer > 0 && frameCounter3 % 8L < 4L) {
                bonusTimer -= 100;
                font.setColorMode(2);
                if ((companion == null || (player.flags & 512) == 0 || flagM) && (allowSpawn || (player.flags & 4) == 0)) {
                    if (dir == 1) {
                        font.drawText(screenGraphics, getString(44), baseX - 2, edgeY, 10);
                        return;
                    }
                    font.drawText(screenGraphics, getString(44), baseX + 2, edgeY, 6);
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
        int charge = ammo2;
        int textId2;
        if (actor.state[0] == 4) {
            textId2 = 61;
            barColor = 255;
        } else {
            if (actor.state[0] == 6) {
                // In state 6 the same charge fills the bar twice as fast.
                charge <<= 1;
                textId2 = 64;
            } else {
                textId2 = 63;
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
        font.setText(getString(textId2));
        screenGraphics.setColor(0);
        fillRectMirrored(screenGraphics, cx - Sprite.width / 2 - 1, cy - font.getLineHeight() - 7, Sprite.width + 2, font.getLineHeight());
        blinkTimer = cy - 11;
        font.drawText(screenGraphics, getString(textId2), cx, cy - font.getLineHeight() / 2 - 2, 33);
    }

    /**
     * hints and colorBuffer act as a queue of at most 5 entries, with hintTimer as the count.
     * replace overwrites the front entry and leaves the rest.
     */
    static void addMessage(String text, int color, boolean replace) { getString(89);
        if (replace) {
            menuScroll = 0;
            hints[0] = text;
            colorBuffer[0] = color;
            if (hintTimer == 0) {
                hintTimer = 1;
            }
            redrawFlags |= 1;
        } else {
            hintTimer++;
            // A single removal suffices, because the count can exceed 5 by at most one here.
            while (hintTimer > 5) {
                removeOldestMessage();
            }
            hints[hintTimer - 1] = text;
            colorBuffer[hintTimer - 1] = color;
            if (hintTimer == 1) {
                menuScroll = 0;
                redrawFlags |= 1;
            }
        }
    }

    private static void removeOldestMessage() {
        if (hintTimer > 0) {
            hintTimer--;
            // The last slot keeps a stale copy after the shift, but the count no longer covers it.
            for (int i = 1; i < 5; i++) {
                hints[i - 1] = hints[i];
                colorBuffer[i - 1] = colorBuffer[i];
            }
            redrawFlags |= 1;
        }
    }

    private static void clearMessages() {
        while (hintTimer > 0) {
            removeOldestMessage();
        }
    }

    /**
     * Phase 1 lasts 5 updates at 100 per call. updateFade then stretches phase 2.
     */
    private static void startFade(boolean inward) {
        fadeIn2 = inward;
        fadeActive = true;
        fadeStep = 500;
        fadePhase = 1;
        fadeProgress = 0;
    }

    private static void updateFade() {
        if (fadePhase == 3) {
            bonusEnabled = false;
            fadeActive = false;
            redrawFlags = 255;
            fadeIn2 = false;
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
            if (fadeIn2) {
                redrawFlags |= 255;
                fadeStep += 500;
                levelTicks = 0;
            }
        }
        switch (fadePhase) {
            case 0:
                break;
            case 1:
                // This 120 seeds the outward phase: the two white bars start at 120 px each,
                // covering the full 240 px height.
                fadeProgress = 120;
                setClipRect(screenGraphics, 0, 0, 400, 240);
                screenGraphics.setColor(16777215);
                fillRectMirrored(screenGraphics, 0, 0, 400, 240);
                break;
            case 2:
                if (fadeIn2) {
                    setClipRect(screenGraphics, 0, 0, 400, 240);
                    screenGraphics.setColor(0);
                    fillRectMirrored(screenGraphics, 0, 0, 400, 0);
                    fillRectMirrored(screenGraphics, 0, 240, 400, 0);
                    // Level 0 takes its description strings from 599 onward; the other levels take
                    // theirs from 568, offset by the current step.
                    String text = new StringBuffer().append("\\0").append(getString(235)).append(" ").append(levelNames[levelIndex][currentLevelStep])
                        .append(":\n\n").append("\\0").append(getString((levelIndex == 0 ? 599 : 568) + currentLevelStep)).toString();
                    short[] layout = font.layoutText(text, 392, -1);
                    font.setLineSpacing(4);
                    // The box fits every laid-out line at full pitch plus one extra line height.
                    int boxHeight = layout[0] * (font.getLineHeight() + font.getLineGap()) + font.getLineHeight();
                    drawGradientRect(screenGraphics, 0, 30, 400, boxHeight, 15724288, 5596672, true);
                    font.drawLayout(screenGraphics, text, layout, 200, 30 + (boxHeight >> 1), 0, -1, 3);
                    font.setColorMode(0);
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
                    setClipRect(screenGraphics, 0, 0, 400, 240);
                    screenGraphics.setColor(16777215);
                    fillRectMirrored(screenGraphics, 0, 0, 400, fadeProgress);
                    fillRectMirrored(screenGraphics, 0, 240 - fadeProgress, 400, fadeProgress);
                    break;
                }
        }
    }

    private static int findNearbyTarget() {
        if (levelIndex2 < 0 && cutsceneTimer == 0) {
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
                if (((bits = ((itemSlots[index / 4] & 255) >> ((index % 4) << 1)) & 3) & 1) == 1) {
                    int targetX = tileX(bgFramesA[index - base][3], bgFramesA[index - base][2]);
                    int targetY = tileY(bgFramesA[index - base][3], bgFramesA[index - base][2]);
                    int extentX = tileWidth(bgFramesA[index - base][3], bgFramesA[index - base][2]);
                    int extentY = tileHeight(bgFramesA[index - base][3], bgFramesA[index - base][2]);
                    // The trigger area is 24 px square (6144 = 24<<8) from the slot origin.
                    if (player.overlaps(targetX, targetY, targetX + 6144, targetY + 6144)) {
                        if (killCount == 0) {
                            // Slot 0 of the row keeps the player in place. Every other slot moves
                            // the player to the area centre and centres the camera on them (51200
                            // and 30720 are half of 400 and 240 in fixed point).
                            if (index != 0) {
                                player.x = targetX + ((extentX << 8) >> 1);
                                player.y = targetY + ((extentY << 8) >> 1);
                                setCamera(player.x - 51200, player.y - 30720);
                                startFade(true);
                            }
                            enemyAlive = true;
                            currentLevelStep = index - base;
                            levelTicks = 0;
                            messageText2 = "";
                            messageText = "";
                            return currentLevelStep;
                        }
                        // While kills are pending, levelTicks keeps the warning from being
                        // reposted until it runs out.
                        if (levelTicks == 0) {
                            byte levelCopy = levelIndex;
                            messageText = messageText2 = getString(256);
                            levelTicks = 3000;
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
        loadResource("/k");
        loadSet(15, 3, 1, true, true);
        releaseAssets();
        loadResource("/i");
        loadSet(3, 1, 1, true, true);
        releaseAssets();
        System.gc();
        System.gc();
        loadResource("/k");
        loadSet(12, 0, 1, true, true);
        loadSet(13, 1, 1, true, true);
        releaseAssets();
        System.gc();
    }

    /**
     * Runs the per-update action of the current script step, chosen by boxWidth. Operands are read
     * from bgFramesA[levelIndex2] after scriptPos.
     */
    private static void runScript() {
        if (levelIndex2 < 0 || cutsceneTimer != 0) {
            return;
        }
        short[] script = bgFramesA[levelIndex2];
        // chargeTicks is a countdown at 100 per update. On expiry, step 72 completes the level and
        // every other step calls startLevel.
        if (chargeTicks > 0 && (messageText == "" || !allowSpawn)) {
            if (!backRequested || dialogText == "") {
                chargeTicks -= 100;
            }
            if (boxWidth == 72) {
                if (chargeTicks <= 0) {
                    flagM = true;
                    completeLevel();
                    canHint = true;
                }
                return;
            }
            if (chargeTicks <= 0) {
                startLevel();
                return;
            }
        }
        switch (boxWidth) {
            case 1:
            case 16:
            case 32:
                centerOnFocus();
            return;
            case 3:
                if (activeSprite2 == null) {
                    chargeValue = -1;
                    return;
                }
                centerOnFocus();
                if (activeSprite2.stats[0] <= activeSprite2.stats[1]) {
                    return;
                }
            return;
            case 4:
                // Without spawning, this only mirrors the target's stats into the charge bar. With
                // spawning, chargeValue counts down by 100 per update.
                if (!allowSpawn) {
                    chargeValue = activeSprite2.stats[0];
                    chargeMax = activeSprite2.stats[1];
                    hintText = getString(74);
                    redrawFlags |= 32;
                    return;
                }
                if (chargeValue > 0 && (chargeValue -= 100) <= 0) {
                    spawnEffect(activeSprite2.x, activeSprite2.y, 100, 53333, null);
                    if (activeSprite2 != null) {
                        activeSprite2.sendMessage(8, null);
                    }
                    if (player.stats[0] <= 0) {
                        startLevel();
                        return;
                    }
                    // -1 hides the charge bar, since drawTargetMarker only reserves space for
                    // values of 0 or more.
                    chargeValue = -1;
                    completeLevel();
                    return;
                }
            return;
            case 43:
                if (levelTicks == 0) {
                    completeLevel();
                    return;
                }
            return;
            case 33:
                companion = findNearestSprite(3, 30000);
                player.sendMessage(1, companion);
            return;
            case 34:
                player.mode = 0;
                player.needsRedraw = true;
                player.sendMessage(2, null);
            return;
            case 40:
                Actor actor;
                // Example: with stats[1] 500, startLevel runs once stats[0] falls below 400.
                if (levelNames[levelIndex][currentLevelStep] == 20 && (actor = findActor(3, -1, 0)).stats[0] < actor.stats[1] * 80 / 100) {
                    startLevel();
                }
            return;
            case 193:
                if (allowSpawn) {
                    if (cooldown < 0) {
                        completeLevel();
                        return;
                    }
                    updateCamera();
                    return;
                }
            return;
            case 39:
                int pos = scriptPos + 1;
                if (allowSpawn) {
                    startLevel();
                    return;
                }
                if (killCount == script[pos+1]) { // kill target
                    completeLevel();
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
                    completeLevel();
                    return;
                }
            return;
            case 197:
                for(Actor candidate = actorLists[3]; candidate != null; candidate = candidate.next) {
                    if(bgFramesA[levelIndex2][scriptPos + 3] == candidate.id) {
                        activeSprite2 = candidate;
                        break;
                    }
                }
                
                // If no listed actor matches the id, activeSprite2 keeps whatever it held before.
                if(activeSprite2 != null) {
                    activeSprite2.stats[0] = (short) (activeSprite2.stats[0] / 4);
                    activeSprite2.sendMessage(10, activeSprite2);
                    Actor effect;
                    (effect = obtainSprite(0)).configure((byte) 2, activeSprite2.x >> 8, activeSprite2.y >> 8, sprites[21], 23, (byte) 2, 2048);
                    effect.stats[9] = 1;
                    completeLevel();
                    return;
                }
                return;
            case 41:
                blockInput = true;
                killCount = 0;
                companion = findNearestSprite(3, 30000);
                player.sendMessage(14, companion);
            return;
            case 42:
                pos = scriptPos + 1;
                // The operands are type, id and percentage. Example: stats[1] 200 with 25
                // completes at 50 or less.
                if ((actor = findActor(script[pos+1], -1, script[pos+2])) != null && actor.stats[0] <= actor.stats[1] * script[pos+3] / 100) {
                    completeLevel();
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
                    completeLevel();
                    return;
                }
            return;
        }
        return;
    }

    /**
     * Reports whether the current step, selected by boxWidth, has met its condition. Steps 8 and
     * 88 use the box stored in boxOffsetX/Y, with the width and height in pixels shifted into
     * fixed point.
     */
    private static boolean checkScriptCondition() {
        switch (boxWidth) {
            case 1:
            case 3:
            case 4:
            case 16:
            case 32:
                if (canPerformAction() && activeSprite2 == null) {
                    return true;
                }
                return false;
            case 2:
                Actor actor;
                for (actor = actorLists[2]; actor != null; actor = actor.next) {
                    if ((actor.flags & 2048) != 0) {
                        return false;
                    }
                }
                return true;
            case 8:
                if (canPerformAction() && player.overlaps(boxOffsetX, boxOffsetY, boxOffsetX + (boxColor << 8), boxOffsetY + (boxAlpha << 8)) && (player.flags & 256) == 0) {
                    if (allowSpawn) {
                        Actor first = player;
                        Actor second = player;
                        player.mode = 0;
                        second.velY = 0;
                        first.velX = 0;
                        player.stop();
                    }
                    return true;
                }
                return false;
            case 24:
                if (!canPerformAction()) {
                    return false;
                }
                for (actor = actorLists[0]; actor != null; actor = actor.next) {
                    if (actor.state[0] == 2 && (actor.flags & 2048) != 0) {
                        return false;
                    }
                }
                return true;
            case 88:
                if (player.overlaps(boxOffsetX, boxOffsetY, boxOffsetX + (boxColor << 8), boxOffsetY + (boxAlpha << 8))) {
                    // Each route record in levelData[levelSetIndex] starts with its own payload
                    // length, so a leading byte of 3 moves the cursor 4 bytes. The player must be
                    // present in actorSlots, otherwise the scan below runs past the end.
                    cursorLow += levelData[levelSetIndex][cursorLow] + 1;
                    int index;
                    for (index = 0; actorSlots[index] != player; index++) {}
                    byteTable[index] = cursorLow;
                    // Reaching the end of the route data completes the step. Otherwise the current
                    // box is copied into the boss fields before setRouteAttributes runs.
                    if (cursorLow >= levelData[levelSetIndex].length) {
                        return true;
                    }
                    sortRanks();
                    addMessage(getString(100), 1, true);
                    bossHp = boxOffsetX;
                    bossPhase = boxOffsetY;
                    bossTimer = boxColor;
                    bossCooldown = boxAlpha;
                    setRouteAttributes();
                }
                return false;
            case 112:
                if ((player.flags & 256) == 0) {
                    player.setMode(0);
                }
                player.stop();
                // -25 is ~24, so this clears flag 16 and flag 8 and then sets flag 8 again; the
                // net effect is flag 16 cleared and flag 8 set.
                if (stepCount < 0) {
                    player.flags &= -25;
                    player.flags |= 8;
                }
                short[] path = animationData2[animIndex];
                boolean finished;
                // Button A skips the whole camera path. Setting lastTarget to the path length
                // marks it finished.
                if (PointerInput.checkButtonA()) {
                    cameraState = 0;
                    scrollStartX = (activeObject = player).getPixelX() - 51200;
                    scrollStartY = activeObject.getPixelY() - 30720;
                    scrollDeltaX = 0;
                    scrollDeltaY = 0;
                    setCamera(scrollStartX, scrollStartY);
                    lastTarget = path.length;
                    finished = true;
                } else if (lastTarget >= path.length) {
                    cameraState = 0;
                    activeObject = player;
                    finished = true;
                } else if (cameraState == 2) {
                    finished = false;
                } else {
                    switch (path[lastTarget + 1]) {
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
                            // A positive operand waits on the lastSound countdown. Otherwise the
                            // step waits until the followed object's state[2] becomes -1.
                            if (path[lastTarget + 2] > 0) {
                                if ((lastSound -= 100) > 0) {
                                    finished = false;
                                    break;
                                }
                                finished = runCameraScript();
                                break;
                            }
                            if (activeObject.state[2] != -1) {
                                finished = false;
                                break;
                            }
                            finished = runCameraScript();
                            break;
                        case 7:
                            if ((lastSound -= 100) > 0) {
                                finished = false;
                                break;
                            }
                            finished = runCameraScript();
                            break;
                        case 8:
                            // Shrinks the visible window over 9 updates toward the centre of the
                            // 400x176 band. Example: at lastSound 5 the window is 200x88 at (100,
                            // 76).
                            if (++lastSound * 3 < 30) {
                                int boxW = 400 - 400 * lastSound * 3 / 30;
                                int boxH = 176 - 176 * lastSound * 3 / 30;
                                int boxX = 0 + (400 - boxW) / 2;
                                int boxY = 32 + (176 - boxH) / 2;
                                setClipRect(screenGraphics, 0, 32, 400, 176);
                                screenGraphics.setColor(0);
                                fillRectMirrored(screenGraphics, 0, 32, 400, 176);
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
                    confirmed = false;
                    redrawFlags = 255;
                    return true;
                }
                return false;
            case 168:
                for (actor = actorLists[2]; actor != null; actor = actor.next) {
                    if ((actor.flags & 2048) != 0 && (actor.flags & 4096) == 0) {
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
        if ((actionMask & 2) == 2 && allowSpawn || (actionMask & 1) == 1 && !allowSpawn || (actionMask & 4) == 4 && player.getItemCount() != 0 || (actionMask & 8) == 8 && killCount > 0 || (actionMask & 16) == 16 && (player.state[0] != 4 || (player.flags & 2048) == 0)) {
            return false;
        }
        return true;
    }
}
