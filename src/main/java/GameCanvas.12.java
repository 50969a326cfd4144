import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] textData;
    private static byte[] imageData;
    private static byte[] tileData;
    private static Random random;
    private static int screenHeight = 240;

    private static short menuSelection;
    static int gameState;

    private static byte animFrame;
    static Graphics screenGraphics;
    private static boolean exitRequested;
    private boolean dirty;
    static long frameCounter3;

    private static boolean actionFlagF;
    private static boolean fireHeld;

    private static short[][] collisionMap;
    static byte[][] levelData;
    static int scrollX;
    static int scrollY;
    public static boolean gameOver;
    private static int projX;
    private static int projY;
    static Actor player;
    static Actor targetActor;
    static Actor lockActor;
    static boolean allowSpawn;
    static boolean falling;
    static boolean confirming;
    private static byte animState;
    private static int cameraX3;
    private static int cameraY2;
    private static AnimatedSprite cursorSprite;
    public static int redrawFlags;

    private static short[][] bgFramesA;
    static int levelIndex2;
    private static int scriptPos;
    static int boxWidth;
    private static int boxOffsetX;
    private static int boxOffsetY;
    private static int boxColor;
    private static int boxAlpha;
    private static int boxTimer;
    private static short actionMask;
    private static int bossHp;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossCooldown;
    static boolean battleActive;
    static boolean backRequested;

    private static byte cursorLow;
    private static byte cursorHigh;
    private static byte bonusCount2;
    static final byte[] byteTable;
    static final Actor[] actorSlots;
    private static int chargeTicks;
    private static int chargeValue;
    private static String hintText;
    private static int chargeMax;
    private static int frameCounter5;
    static Actor activeSprite2;
    private static Actor enemyActor;
    static int activeCount;
    static int listSize;
    static final Actor[] listeners;
    static int levelTicks;
    private static int cutsceneTimer;
    private static int currentRow;
    private static byte[] itemSlots;
    private static byte[] itemCounts;
    static boolean canDraw;
    static final Actor[] actorBuckets;

    private static void drawMarkers() {
        Graphics g = screenGraphics;
        int fadeVal;
        int red;
        frameCounter5++;
        if (!backRequested && cutsceneTimer == 0) {
            if (currentRow >= 0) {
                if (levelIndex2 >= 0) {
                    if (boxWidth == 40 || boxWidth == 4 || boxWidth == 8 || boxWidth == 88) {
                        // This is true only when actionMask has no bits outside the low five. A
                        // negative short always makes it false.
                        boolean maskAll = (actionMask | 31) == 31;
                        boolean spawnDone = (actionMask & 2) == 2 && allowSpawn;
                        boolean playerChanged = (actionMask & 0x10) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0);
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
                            // This culls against the 400x240 view, using boxColor as the width and
                            // boxAlpha as the height.
                            if (mx < 400 && mx + boxColor >= 0 && my < 240 && my + boxAlpha >= 0) {
                                if (boxTimer == 255 || boxTimer == -1) {
                                    g.setColor(16733695);
                                    // The two outlines are 27 and 25 pixels wide and are centred
                                    // on the box. For boxColor 15, (25 - 15) >> 1 = 5, so the
                                    // outer one starts at mx - 6.
                                    if (boxWidth != 40 && boxColor <= 20) {
                                        for (int i = 0; i < 2; ++i) {
                                            drawArcMirrored(
                                                g,
                                                mx - 1 - (25 - boxColor >> 1) + i,
                                                my - 1 - (25 - boxAlpha >> 1) + i,
                                                27 - (i << 1),
                                                27 - (i << 1),
                                                0,
                                                360
                                            );
                                        }
                                    } else {
                                        for (int i = 0; i < 2; ++i) {
                                            int rectX = mx - 1 - (50 - boxColor >> 1) + i;
                                            int rectY = my - 1 - (50 - boxAlpha >> 1) + i;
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
                                    if (frameCounter5 % 10 != 0) {
                                        // boxTimer values 0, 4 and 8 pick frames 6, 7 and 8. Any
                                        // other value draws along the bottom edge.
                                        cursorSprite.setFrame(6 + (boxTimer >> 2));

                                        for (int i = 0; i < 4; ++i) {
                                            if (boxTimer == 0) {
                                                cursorSprite.x = mx + boxColor;
                                                // (2i + 1) / 8 spreads the four markers at 1/8, 3/8,
                                                // 5/8 and 7/8 of the edge. For boxAlpha 40 that
                                                // gives offsets 5, 15, 25 and 35.
                                                cursorSprite.y = my + (i * 2 + 1) * boxAlpha / 8;
                                            } else if (boxTimer == 8) {
                                                cursorSprite.x = mx;
                                                cursorSprite.y = my + (i * 2 + 1) * boxAlpha / 8;
                                            } else if (boxTimer == 4) {
                                                cursorSprite.x = mx + (i * 2 + 1) * boxColor / 8;
                                                cursorSprite.y = my;
                                            } else {
                                                cursorSprite.x = mx + (i * 2 + 1) * boxColor / 8;
                                                cursorSprite.y = my + boxAlpha;
                                            }

                                            cursorSprite.paint(g);
                                        }
                                    }
                                }
                            }

                            mx = (bossHp >> 8) + scrollX;
                            my = (bossPhase >> 8) + scrollY;
                            if (mx < 400 && mx + bossTimer >= 0 && my < 240 && my + bossCooldown >= 0) {
                                // Only frames 1 and 3 of frameCounter5 set the colour. On other
                                // frames after frame 2, the second box position collapses to -1.
                                if (frameCounter5 != 1 && frameCounter5 != 3) {
                                    if (frameCounter5 > 2) {
                                        bossHp = -1;
                                        bossPhase = -1;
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
                        if ((((itemSlots[index / 4] & 255) >> (index % 4 << 1)) & 1) == 1) {
                            // bgFramesA is indexed relative to the row, so it needs at least 30
                            // rows with five or more columns.
                            short tileCol = bgFramesA[index - rowStart][3];
                            short tileRow = bgFramesA[index - rowStart][2];
                            projX = tileX(tileCol, tileRow);
                            projY = tileY(tileCol, tileRow);
                            int worldX = projX >> 8;
                            int worldY = projY >> 8;
                            int screenX = worldX + scrollX;
                            int screenY = worldY + scrollY;
                            // The cull box adds 2 pixels to the 26x14 marker for the ring
                            // outlines.
                            if (screenX <= 400 && screenX + 26 + 2 >= 0 && screenY <= 240 && screenY + 14 + 2 >= 0) {
                                // The phase wraps at 256, so the colour cycle repeats roughly
                                // every 43 frames at a step of 6.
                                fadeVal = sinLookup(frameCounter5 * 6 & 255) * 255 / 256;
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
                                    if ((frame = bgFramesA[index - rowStart][4]) >= 0) {
                                        int iconY = screenY - ((10 * sinLookup(frameCounter5 * 10 & 255) / 3 >> 8) + 20);
                                        frame += 2;
                                        cursorSprite.setFrame(frame);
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
        if (!backRequested && cutsceneTimer == 0 && currentRow >= 0 && !falling && !confirming && !gameOver && canDraw) {
            if (levelIndex2 >= 0) {
                if (boxWidth == 40 || boxWidth == 4 || boxWidth == 8 || boxWidth == 88) {
                    boolean maskAll = (actionMask | 0x1f) == 31;
                    boolean spawnDone = (actionMask & 2) == 2 && allowSpawn;
                    boolean playerChanged = (actionMask & 0x10) == 16 && (player.attributes[0] != 4 || (player.flags & 0x800) == 0);
                    if (!maskAll || !spawnDone && !playerChanged) {
                        screenGraphics.setColor(16711935);
                        setClipRect(screenGraphics, 0, 0, 400, 240);
                        drawPointer((boxOffsetX >> 8) - cameraX3 + boxColor / 2, (boxOffsetY >> 8) - cameraY2 + boxAlpha / 2, true);
                    }
                    // The low four bits of the frame counter ramp this from 0 to 255 over 16
                    // frames. For example, 8 gives 8 * 255 / 15 = 136.
                    int pulse = (int) ((frameCounter3 & 0xfL) * 255L / 15L);
                    screenGraphics.setColor(pulse, 0, pulse);
                    // Positions are in 8-bit fixed point. Half the box size is shifted up to
                    // match, and 4096 is 16 pixels, so the arrow sits 16 pixels above the box
                    // centre.
                    drawArrow(boxOffsetX + (boxColor / 2 << 8), boxOffsetY + (boxAlpha / 2 << 8) - 4096, true, false, false, true);
                    // Only box type 40 goes on to the actor markers. Types 4, 8 and 88 stop here.
                    if (boxWidth != 40) {
                        return;
                    }
                }
                if (activeSprite2 != null && (activeSprite2.flags & 0x800) != 0 && activeSprite2 != lockActor
                        || activeSprite2 == null && (boxWidth == 2 || boxWidth == 42)) {
                    if (boxWidth != 1 && boxWidth != 2 && boxWidth != 3) {
                        screenGraphics.setColor(16776960);
                    } else {
                        screenGraphics.setColor(16776960);
                    }
                    setClipRect(screenGraphics, 0, 0, 400, 240);
                    int pulse = (int) ((frameCounter3 & 0xfL) * 255L / 15L);
                    if (activeSprite2 == null) {
                        if (boxWidth == 2 || boxWidth == 42) {
                            for (int bucket = 0; bucket < 4; bucket++) {
                                for (Actor actor = actorBuckets[bucket]; actor != null; actor = actor.next) {
                                    if ((actor.flags & 0x800) == 2048 && actor != player && actor.attributes[0] == 9) {
                                        int targetX = actor.getCenterX();
                                        int targetY = actor.getCenterY();
                                        screenGraphics.setColor(16711680);
                                        drawPointer((targetX >> 8) - cameraX3, (targetY >> 8) - cameraY2, true);
                                        screenGraphics.setColor(pulse, 0, 0);
                                        drawArrow(targetX, targetY - 4096, false, false, false, false);
                                    }
                                }
                            }
                        }
                    } else {
                        int targetX = activeSprite2.getCenterX();
                        int targetY = activeSprite2.getCenterY();
                        if (boxWidth != 1 && boxWidth != 3) {
                            screenGraphics.setColor(pulse, pulse, 0);
                        } else {
                            screenGraphics.setColor(pulse, 0, 0);
                        }
                        drawPointer((targetX >> 8) - cameraX3, (targetY >> 8) - cameraY2, true);
                        drawArrow(targetX, targetY - 4096, false, false, false, boxWidth != 40);
                    }
                    return;
                }
                // Types 96 and 144 draw no actor markers.
                if (boxWidth == 96 || boxWidth == 144) {
                    return;
                }
                // Only the first flagged actor found may pass true as the last drawArrow argument.
                boolean arrowDrawn = false;
                for (int bucket = 0; bucket < 4; bucket++) {
                    for (Actor actor = actorBuckets[bucket]; actor != null; actor = actor.next) {
                        if ((actor.flags & 0x800) == 2048 && actor != player) {
                            if (boxWidth == 2 && actor.attributes[0] == 9 || boxWidth == 3) {
                                screenGraphics.setColor(16711680);
                            } else {
                                screenGraphics.setColor(16776960);
                            }
                            setClipRect(screenGraphics, 0, 0, 400, 240);
                            int targetX = actor.getCenterX();
                            int targetY = actor.getCenterY();
                            if (levelTicks <= 0 && activeSprite2 == actor) {
                                drawPointer((targetX >> 8) - cameraX3, (targetY >> 8) - cameraY2, true);
                            }
                            int pulse = (int) ((frameCounter3 & 0xfL) * 255L / 15L);
                            if (boxWidth == 2 && actor.attributes[0] == 9 || boxWidth == 3) {
                                screenGraphics.setColor(pulse, 0, 0);
                            } else {
                                screenGraphics.setColor(pulse, pulse, 0);
                            }
                            if (levelTicks <= 0 && ((lockActor == null && actor == activeSprite2 || lockActor != null && lockActor != activeSprite2) && bucket == 3
                                    && (boxWidth == 32 || boxWidth == 40) || boxWidth == 16 && bucket == 0)) {
                                drawArrow(targetX, targetY - 4096, false, false, false, !arrowDrawn && boxWidth != 40);
                            }
                            if (!arrowDrawn) {
                                arrowDrawn = true;
                            }
                        }
                    }
                }
            } else {
                // A negative levelIndex2 means no step is active, so every marked entry of the
                // current row is pointed at instead.
                int rowStart = currentRow * 30;
                int rowEnd = rowStart + 30;
                for (int index = rowStart; index < rowEnd; index++) {
                    if ((((itemSlots[index / 4] & 0xff) >> (index % 4 << 1)) & 1) == 1) {
                        short tileCol = bgFramesA[index - rowStart][3];
                        short tileRow = bgFramesA[index - rowStart][2];
                        int worldX = tileX(tileCol, tileRow) >> 8;
                        int worldY = tileY(tileCol, tileRow) >> 8;
                        screenGraphics.setColor(41215);
                        setClipRect(screenGraphics, 0, 0, 400, 240);
                        drawPointer(worldX - cameraX3, worldY - cameraY2, true);
                        // Addition binds tighter than the shift, so this is (worldX + 12) << 8, a
                        // point 12 pixels in, in 8-bit fixed point. Entries 20 to 29 of the row
                        // pass true as the fifth argument.
                        drawArrow(worldX + 12 << 8, worldY + 12 << 8, false, true, index - rowStart >= 20, false);
                    }
                }
            }
        }
    }

    public static void updateProgress(Actor actor) {
        // 127 is Byte.MAX_VALUE, so once cursorHigh is pinned here, no byte score can raise it in
        // sortRanking.
        if (actor.attributes[16] >= levelData[actor.attributes[2]].length && actor.attributes[16] > cursorLow) {
            cursorHigh = 127;
        }
        sortRanking();
    }

    private static void sortRanking() {
        // This exchange sort puts the four scores in descending order. actorSlots is swapped in
        // the same step so that each score stays paired with its actor.
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (byteTable[i] < byteTable[j]) {
                    byte score = byteTable[i];
                    byteTable[i] = byteTable[j];
                    byteTable[j] = score;
                    Actor swap = actorSlots[i];
                    actorSlots[i] = actorSlots[j];
                    actorSlots[j] = swap;
                }
            }
        }
        // cursorHigh only ever grows here. It ends up at the best score held by a slot other than
        // the player.
        for (int i = 0; i < 4; i++) {
            if (actorSlots[i] != player && cursorHigh < byteTable[i]) {
                cursorHigh = byteTable[i];
            }
        }
        byte playerRank;
        // This scan has no bound, so the player must be in actorSlots or it throws
        // ArrayIndexOutOfBoundsException. A player event 8 during battle returns at the top of
        // onActorEvent, so the player's slot is never cleared before this runs.
        for (playerRank = 0; actorSlots[playerRank] != player; playerRank++) {}
        if (bonusCount2 != playerRank) {
            bonusCount2 = playerRank;
            redrawFlags |= 4;
        }
    }

    public static void onActorEvent(Actor actor, int event) {
        if (listSize > 0) {
            for (int i = 0; i < listSize; i++) {
                if (event == 1) {
                    listeners[i].setState(1, actor);
                    listeners[i].flags &= ~0x200100;
                } else if (event == 2) {
                    listeners[i].setState(514, actor);
                    listeners[i].stop();
                } else if (event == 4 && targetActor != null
                        && ((targetActor.flags & 0x800) == 2048 || targetActor.attributes[6] == 7 || targetActor.attributes[6] == 5)) {
                    listeners[i].notifyEvent((byte) 3, targetActor);
                }
            }
        }
        // With no active step, only the listener notifications above apply.
        if (levelIndex2 < 0) {
            return;
        }
        if (listSize > 0 && actor.hitPoints[0] <= 0) {
            for (int i = 0; i < listSize; i++) {
                if (actor == listeners[i] && (actor.flags & 0x800) != 0) {
                    finishObjective();
                    return;
                }
            }
        }
        // An actor flagged 0x1000 that reaches zero hit points ends the objective at once.
        if ((actor.flags & 0x1000) == 4096 && actor.hitPoints[0] <= 0) {
            finishObjective();
            return;
        }
        if (backRequested && (actor.attributes[6] == 2 || actor.attributes[6] == 3) && actor.hitPoints[0] <= 0) {
            finishObjective();
            return;
        }
        // While a cutscene runs, no step logic reacts to events.
        if (cutsceneTimer != 0) {
            return;
        }
        short[] step = bgFramesA[levelIndex2];
        // pos + 1 is read from the step row below, so scriptPos + 2 must be within it.
        int pos = scriptPos + 1;
        if (actor == player) {
            if (battleActive && event == 8) {
                finishObjective();
                return;
            }
            switch (event) {
                case 1:
                    // Event 1 saves activeSprite2 and event 2 restores it, so a 2 is expected to
                    // follow its matching 1.
                    enemyActor = activeSprite2;
                    if (boxWidth == 32 && (actor.flags & 0x800) != 0 && actor == activeSprite2) {
                        activeSprite2 = null;
                        advanceObjective();
                        return;
                    }
                    if (boxWidth == 40 && (actor.flags & 0x800) != 0 && actor == activeSprite2) {
                        activeSprite2 = null;
                    }
                    if (boxWidth == 33) {
                        activeSprite2 = null;
                        advanceObjective();
                    }
                    break;
                case 2:
                    activeSprite2 = enemyActor;
                    // The box size is shifted by 8 to match the fixed-point offsets before the
                    // overlap test.
                    if (boxWidth == 4 && (actor.flags & 0x4000) != 0
                            && actor.intersects(boxOffsetX, boxOffsetY, boxOffsetX + (boxColor << 8), boxOffsetY + (boxAlpha << 8))) {
                        chargeValue = 7000;
                        chargeMax = 7000;
                        hintText = getText(68);
                        actor.flags |= 4;
                        redrawFlags |= 0x20;
                    }
                    if (boxWidth == 34) {
                        activeSprite2 = null;
                        advanceObjective();
                    }
                    break;
                case 14:
                    if (boxWidth == 41) {
                        // 51200 is 200 << 8 and 30720 is 120 << 8, which is half of the 400x240
                        // view. This centres the camera on the player.
                        setCamera(player.x - 51200, player.y - 30720);
                        activeSprite2 = null;
                        advanceObjective();
                    }
                    break;
                default:
                    break;
            }
        }
        // From here on only actors flagged 0x800 affect the objective.
        if ((actor.flags & 0x800) == 0) {
            return;
        }
        if (battleActive) {
            if (event == 8) {
                // The freed slot gets score -1 so that it sorts after any non-negative score.
                // Setting it to null first means the later iterations cannot match the same actor
                // again.
                for (int i = 0; i < actorSlots.length; i++) {
                    if (actorSlots[i] == actor) {
                        actorSlots[i] = null;
                        byteTable[i] = -1;
                        sortRanking();
                    }
                }
            }
            return;
        }
        switch (boxWidth) {
            case 1:
            case 2:
                if (actor.hitPoints[0] <= 0) {
                    if (actor == activeSprite2) {
                        // Resetting slot to -1 makes sure activeCount is decremented only once per
                        // actor.
                        if (actor.slot >= 0) {
                            activeCount--;
                            actor.slot = -1;
                        }
                        activeSprite2 = null;
                    }
                    short stepFlags = step[pos + 1];
                    if ((stepFlags & 2) == 2 && allowSpawn
                            || (stepFlags & 0x10) == 16 && (player.attributes[0] != 4 || (player.flags & 0x800) == 0)) {
                        finishObjective();
                    }
                    // When the level is cleared and spawning is off, the player is halted. This
                    // returns without calling finishObjective, unless it was already called just
                    // above.
                    if (isCleared() && !allowSpawn) {
                        player.vx = 0;
                        player.vy = 0;
                        player.setState(2, null);
                        return;
                    }
                }
                return;
            case 4:
            case 32:
            case 40:
                // Both low flag bits must be set.
                if ((actor.flags & 3) == 3 && actor.hitPoints[0] <= 0) {
                    if (actor == activeSprite2) {
                        activeSprite2 = null;
                    }
                    break;
                }
                return;
            case 8:
                if (actor.attributes[0] == 6 && actor.hitPoints[0] <= 0 && (step[pos + 1] & 2) == 2) {
                    break;
                }
                return;
            default:
                return;
        }
        // This is reached only through the breaks of cases 4, 8, 32 and 40.
        finishObjective();
    }

    private static void clearBucket(int bucket, boolean unused) {
        Actor nextActor;
        // next is read before removeActor so that the walk does not depend on the removed actor's
        // link. The head is cleared afterwards.
        for (Actor actor = actorBuckets[bucket]; actor != null; actor = nextActor) {
            nextActor = actor.next;
            removeActor(bucket, actor);
        }
        actorBuckets[bucket] = null;
    }

    private static void startStep() {
        scriptPos = 0;
        cutsceneTimer = 0;
        chargeTicks = 0;
        activeCount = 0;
        boxWidth = bgFramesA[levelIndex2][1];
        int slot = levelIndex2 + currentRow * 30;
        int slotByte = slot / 4;
        if (slot == 1) {
            animState = 0;
        }
        // The slots are snapshotted before this step marks its entry, so restoreItemSlots can undo
        // the mark.
        System.arraycopy(itemSlots, 0, itemCounts, 0, itemSlots.length);
        // each slot holds two bits in its byte
        itemSlots[slotByte] &= ~(3 << (slot % 4 << 1));
        // Both bits of the pair are set. Slot 6, for example, is byte 1 with mask 0x30.
        itemSlots[slotByte] |= 3 << (slot % 4 << 1);
        // These raw values are shifted by 8 when drawn, so -400 becomes -2 pixels before
        // scrolling.
        bossHp = -400;
        bossPhase = -240;
    }

    public static void restoreItemSlots() {
        System.arraycopy(itemCounts, 0, itemSlots, 0, itemCounts.length);
    }

    public static Actor findActor(int bucket, int type, int slot) {
        for (Actor actor = actorBuckets[bucket]; actor != null; actor = actor.next) {
            // A negative type matches any type. Only flagged actors count, and the first match in
            // list order is returned.
            if ((type < 0 || actor.attributes[0] == type) && (actor.flags & 0x800) == 2048 && actor.slot == slot) {
                return actor;
            }
        }
        return null;
    }
}
