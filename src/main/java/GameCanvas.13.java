import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * All of the state shown is static, so every instance of this canvas shares one game.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] healthTable;
    private static int[] tileFlags;
    private static byte[] tileData;
    private static byte[] byteBuffer;
    private static byte[] imageData;
    private static byte[] textData;
    private static byte[] byteBuffer2;
    static short[] shortTable;
    private static int hitCount;
    private static Random random;
    private static byte[] tileParams;
    private static int reloadWait;
    private static boolean dirty;
    private static int frameCounter;
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static int moveIdx;
    private static int ammoCount;
    private static boolean soundEnabled;
    private static String statusText;
    static long elapsed;
    private static long stallMillis;
    static byte difficulty;
    static int[][] cellData;
    private static short[][] collisionMap;
    static SpriteSet[] spriteSets;
    static int actionCount2;
    private static long startMillis;
    private static boolean dialogOpen;
    public static boolean bonusEnabled;
    public static boolean gameOver;
    private static int animIndex;
    static Actor playerActor;
    static Actor bgSprite;
    static byte levelIndex;
    static byte currentSkin;
    static short baseWeapon;
    static Actor chargeEffect;
    static Actor companion;
    static int killCount;
    private static int cameraOffsetX2;
    static int cash;
    static boolean allowSpawn;
    static boolean playerControl;
    private static boolean battleDeferred;
    private static int previousLevel;
    private static int nextLevel;
    public static int redrawFlags;
    private static short[][] bgFramesA;
    private static short[][] bgFramesB;
    static int levelIndex2;
    /**
     * Offset of the current record's length word inside bgFramesA[levelIndex2].
     */
    private static int scriptPos;
    static int boxWidth;
    private static int boxOffsetX;
    private static int boxOffsetY;
    private static short actionMask;
    static boolean closing;
    static boolean battleActive;
    static boolean backRequested;
    private static int levelSetIndex;
    private static byte cursorLow;
    private static byte cursorHigh;
    static final Actor[] actorSlots;
    private static int chargeTicks;
    private static int chargeValue;
    private static String hintText;
    private static int chargeMax;
    private static boolean canHint;
    static Actor activeSprite2;
    static int activeCount;
    private static String dialogText;
    private static String messageText2;
    private static int charIndex;
    static int levelTicks;
    static String messageText;
    private static int bonusTimer;
    private static boolean pauseRequested;
    private static boolean blockInput;
    static boolean canDraw;
    private static boolean fadeIn3;
    private static boolean arrowPressed;
    private static boolean altMode;
    static final Actor[] actorLists;
    private static int ammoMax;
    private static int ammoCur;
    private static int budgetLimit;
    private static short[] comboTable;
    static int cameraBaseX;
    static int cameraBaseY;
    static int cameraOffsetX;
    static int cameraOffsetY;
    public static int cooldown;
    private static int cameraScript;
    private static int lastTarget;
    static Actor activeObject;
    private static int transitionX;
    private static int transitionY;

    public static void runScript() {
        // The loop only repeats through the continue in opcodes 192 and 193; every other path
        // returns. Most opcodes chain to the next record by calling runScript recursively, and
        // clearing canDraw stops that chain at its next entry until something sets canDraw again.
        while (canDraw) {
            if (GameCanvas.levelIndex2 < 0) return;
            // each script record starts with its own length
            GameCanvas.scriptPos += bgFramesA[GameCanvas.levelIndex2][GameCanvas.scriptPos] + 1;
            int n = GameCanvas.scriptPos + 1;
            // scriptPos has already moved past this record, so the record just reached is skipped
            // when the level restarts.
            if (battleActive && (cursorHigh > cursorLow || cursorHigh == 127)) {
                ammoCount = 0;
                startLevel();
                return;
            }
            // n passes the end once the last record has been consumed. That ends the script, and a
            // running battle first stops the player.
            if (n > bgFramesA[levelIndex2].length) {
                if (battleActive) {
                    playerActor.halt(0);
                }
                finishScript();
                return;
            }
            short[] script = bgFramesA[levelIndex2];
            // The previous opcode is kept, because opcode 96 checks whether it follows another 96
            // or a 144.
            int n2 = boxWidth;
            // From here on boxWidth holds the current opcode.
            boxWidth = script[n];
            int n3 = n + 1;
            if (n3 < bgFramesA[levelIndex2].length) {
                // A record with no argument words gets a zero mask.
                actionMask = script[n3];
            } else {
                actionMask = 0;
            }
            // Every record, including ones that chain onward, resets bonusTimer to 1500.
            bonusTimer = 1500;
            int n4 = boxWidth;
            switch (n4) {
                case 1: {
                    GameCanvas.activeSprite2 = GameCanvas.findActor(2, -1, script[n3]);
                    GameCanvas.centerOnFocus();
                    break;
                }
                case 32: {
                    GameCanvas.activeSprite2 = GameCanvas.findActor(3, -1, script[n3]);
                    if (GameCanvas.activeSprite2 == null) {
                        GameCanvas.startLevel();
                        return;
                    }
                    GameCanvas.centerOnFocus();
                    break;
                }
                case 24:
                case 2: {
                    GameCanvas.activeSprite2 = null;
                    GameCanvas.boxOffsetX = -65535;
                    GameCanvas.boxOffsetY = -65535;
                    break;
                }
                case 3: {
                    GameCanvas.activeSprite2 = GameCanvas.findActor(3, -1, script[n + 2]);
                    if (GameCanvas.activeSprite2 == null) {
                        GameCanvas.runScript();
                        break;
                    }
                    GameCanvas.activeSprite2.flags |= 4;
                    GameCanvas.centerOnFocus();
                    break;
                }
                case 184: {
                    // The deduction is capped at the current cash: argument 3 with cash 1200 takes
                    // off 1200, not 3000.
                    GameCanvas.addScore(-Math.min(script[n + 1] * 1000, GameCanvas.cash));
                    GameCanvas.syncSaveData(true);
                    GameCanvas.runScript();
                    break;
                }
                case 96: {
                    // A dialog that directly follows another dialog, or a 144 record, starts with
                    // actionCount2 at 8.
                    GameCanvas.actionCount2 = n2 == 96 || n2 == 144 ? 8 : 0;
                    GameCanvas.dialogText = GameCanvas.getString(script[n3]);
                    GameCanvas.charIndex = 0;
                    // While a return is pending, the dialog's level arguments are ignored and
                    // previousLevel is forced to 1.
                    if (!GameCanvas.backRequested) {
                        GameCanvas.previousLevel = script[n + 2];
                        GameCanvas.nextLevel = script[n + 3];
                    } else {
                        GameCanvas.previousLevel = 1;
                    }
                    if (GameCanvas.previousLevel != 20) break;
                    GameCanvas.bonusEnabled = true;
                    break;
                }
                case 4: {
                    GameCanvas.setTileAttributes(script[n + 3], script[n + 2]);
                    if ((GameCanvas.activeSprite2 == null || GameCanvas.activeSprite2.props[0] != 4)) {
                        Actor actor = GameCanvas.actorLists[3];
                        while (actor != null) {
                            if ((actor.flags & 0x800) == 2048 && ((actor.flags & 0x4000) != 0)) {
                                GameCanvas.activeSprite2 = actor;
                                break;
                            }
                            actor = actor.next;
                        }
                    }
                    // These reads need activeSprite2 set, either by an earlier record or by the
                    // search above for the first actor in list 3 with bits 0x800 and 0x4000.
                    GameCanvas.chargeValue = GameCanvas.activeSprite2.params[0];
                    GameCanvas.chargeMax = GameCanvas.activeSprite2.params[1];
                    GameCanvas.hintText = GameCanvas.getString(74);
                    break;
                }
                case 8: {
                    GameCanvas.setTileAttributes(script[n + 3], script[n + 2]);
                    GameCanvas.activeSprite2 = null;
                    break;
                }
                case 35: {
                    Actor actor = GameCanvas.findActor(2, -1, script[n + 1]);
                    if (actor != null) {
                        actor.props[3] = (byte) script[n + 2];
                        // props[8] is only set from a positive props[3], to one less than it: a
                        // value of 3 gives 2.
                        if (actor.props[3] > 0) {
                            actor.props[8] = (byte) (actor.props[3] - 1);
                        }
                        actor.props[6] = (byte) script[n + 3];
                        // script[n - 1] is this record's length word; only a length of 5 carries
                        // the extra argument at n + 4.
                        if (script[n - 1] == 5) {
                            actor.props[2] = (byte) script[n + 4];
                        }
                    }
                    GameCanvas.runScript();
                    break;
                }
                case 36: {
                    // Assets are reloaded here only for script 0.
                    if (GameCanvas.levelIndex2 == 0) {
                        GameCanvas.loadAssets(false);
                    }
                    GameCanvas.startFade(false);
                    GameCanvas.dialogOpen = true;
                    GameCanvas.startMillis = System.currentTimeMillis();
                    GameCanvas.animIndex = script[n + 1];
                    GameCanvas.runScript();
                    break;
                }
                case 37: {
                    // A tag of -1 clears the whole list; any other tag releases only the first
                    // actor carrying it.
                    if (script[n + 2] != -1) {
                        short listIndex = script[n + 1];
                        short wantedTag = script[n + 2];
                        Actor next;
                        for (Actor actor = GameCanvas.actorLists[listIndex]; actor != null; actor = next) {
                            // next is read before the release so the walk does not go through a
                            // node that release may have changed.
                            next = actor.next;
                            if (actor.tag >= 0 && actor.tag == wantedTag) {
                                GameCanvas.releaseSprite(listIndex, actor);
                                break;
                            }
                        }
                    } else {
                        GameCanvas.clearActorList(script[n + 1], false);
                    }
                    GameCanvas.runScript();
                    break;
                }
                case 38: {
                    GameCanvas.transitionX = 0;
                    GameCanvas.transitionY = 0;
                    // Argument 0 clears list 3 and loads with true, 1 loads with false, and any
                    // other value only fades.
                    if (script[n + 1] == 0) {
                        GameCanvas.clearActorList(3, false);
                        GameCanvas.loadAssets(true);
                    } else if (script[n + 1] == 1) {
                        GameCanvas.loadAssets(false);
                    }
                    GameCanvas.startFade(false);
                    GameCanvas.runScript();
                    break;
                }
                case 40: {
                    GameCanvas.setTileAttributes(script[n + 3], script[n + 2]);
                    break;
                }
                case 44: {
                    GameCanvas.pauseRequested = true;
                    break;
                }
                case 56: {
                    // An expired timer restarts from zero instead of adding to a negative
                    // remainder; arguments are scaled by 1000, so 5 with 2000 left gives 7000.
                    if (GameCanvas.chargeTicks <= 0) {
                        GameCanvas.chargeTicks = 0;
                        GameCanvas.chargeMax = 0;
                    }
                    GameCanvas.chargeTicks += script[n + 1] * 1000;
                    // chargeMax only grows while chargeValue is negative, which opcodes 64, 72 and
                    // 168 set.
                    if (GameCanvas.chargeValue < 0) {
                        GameCanvas.chargeMax += script[n + 1] * 1000;
                        GameCanvas.hintText = GameCanvas.getString(script[n + 2]);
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
                    GameCanvas.cursorHigh = -1;
                    break;
                }
                case 72: {
                    GameCanvas.chargeTicks = script[n + 1] * 1000;
                    GameCanvas.chargeValue = -1;
                    GameCanvas.hintText = "";
                    GameCanvas.chargeMax = 0;
                    GameCanvas.canHint = false;
                    GameCanvas.playerControl = false;
                    break;
                }
                case 160: {
                    GameCanvas.playerActor.flags = 2;
                    GameCanvas.companion = null;
                    GameCanvas.chargeEffect = null;
                    GameCanvas.redrawFlags = 255;
                    GameCanvas.cameraOffsetX = GameCanvas.tileX(script[n + 3], script[n + 2]);
                    GameCanvas.cameraOffsetY = GameCanvas.tileY(script[n + 3], script[n + 2]);
                    // Positions are fixed point with 8 fractional bits; 51200 is 200 << 8 and
                    // 30720 is 120 << 8. This puts the player two such steps past the target
                    // offset.
                    GameCanvas.playerActor.x = GameCanvas.cameraOffsetX + 51200 + 51200;
                    GameCanvas.playerActor.y = GameCanvas.cameraOffsetY + 30720 + 30720;
                    // + binds before >>, so this is the midpoint in whole units: with an offset of
                    // 0, (0 + 102400 >> 8) / 2 = 200. It holds only while refreshTileSlots runs;
                    // the next lines set the base to the offset itself.
                    GameCanvas.cameraBaseX = (GameCanvas.cameraOffsetX + GameCanvas.playerActor.x >> 8) / 2;
                    GameCanvas.cameraBaseY = (GameCanvas.cameraOffsetY + GameCanvas.playerActor.y >> 8) / 2;
                    GameCanvas.refreshTileSlots();
                    GameCanvas.cameraBaseX = GameCanvas.cameraOffsetX >> 8;
                    GameCanvas.cameraBaseY = GameCanvas.cameraOffsetY >> 8;
                    // tileWidth is in whole units, so half of it is shifted into fixed point
                    // before it is added to the fixed-point tileX.
                    GameCanvas.playerActor.x = GameCanvas.tileX(script[n + 5], script[n + 4]) + (GameCanvas.tileWidth(script[n + 5], script[n + 4]) / 2 << 8);
                    GameCanvas.playerActor.y = GameCanvas.tileY(script[n + 5], script[n + 4]) + (GameCanvas.tileHeight(script[n + 5], script[n + 4]) / 2 << 8);
                    GameCanvas.backRequested = true;
                    GameCanvas.initView(176, 96, 48, 48, 5, 2, 3000, 500);
                    GameCanvas.runScript();
                    break;
                }
                case 168: {
                    GameCanvas.chargeMax = GameCanvas.chargeTicks = script[n + 1] * 1000;
                    GameCanvas.chargeValue = -1;
                    GameCanvas.hintText = GameCanvas.getString(76);
                    break;
                }
                case 176: {
                    int value;
                    short s = script[n + 1];
                    short[] levelData2 = bgFramesB[s];
                    Actor sprite = null;
                    int lastY = 0;
                    // Spawn records use the script's layout: a length word, then that many words
                    // starting with the sub-opcode. After the ++ below, offset is on the
                    // sub-opcode, so adding value lands on the next length word; for value 6 the
                    // record spans offset .. offset + 6.
                    for (int offset = 0; offset < levelData2.length; offset += value) {
                        value = levelData2[offset];
                        ++offset;
                        switch (levelData2[offset]) {
                            case 0: {
                                // tileX and tileY are fixed point, so they are shifted down to
                                // whole units before half the tile size is added to reach the tile
                                // centre.
                                int x0 = (GameCanvas.tileX(levelData2[offset + 3], levelData2[offset + 2]) >> 8) + GameCanvas.tileWidth(levelData2[offset + 3], levelData2[offset + 2]) / 2;
                                lastY = (GameCanvas.tileY(levelData2[offset + 3], levelData2[offset + 2]) >> 8) + GameCanvas.tileHeight(levelData2[offset + 3], levelData2[offset + 2]) / 2;
                                sprite = GameCanvas.obtainSprite(3);
                                // comboTable keeps 3 words per entry, the sprite set first and the
                                // frame set second; entry 2 reads words 6 and 7.
                                short spritesetId = GameCanvas.comboTable[levelData2[offset + 1] * 3];
                                short framesetId = GameCanvas.comboTable[levelData2[offset + 1] * 3 + 1];
                                sprite.init((byte) 6, x0, lastY, GameCanvas.spriteSets[spritesetId], framesetId, (byte) 1, 2051, 3300, 500, 40, -1);
                                sprite.setPhase(levelData2[offset + 4]);
                                if (levelData2[offset + 1] == 0) {
                                    sprite.flags |= 0x20;
                                }
                                sprite.props[8] = (byte) levelData2[offset + 5];
                                if (levelData2[offset + 6] == 1) {
                                    sprite.flags |= 4;
                                } else if (levelData2[offset + 6] == 2) {
                                    sprite.flags |= 0x4000;
                                    sprite.params[1] = 35;
                                    sprite.params[0] = 35;
                                } else if (levelData2[offset + 6] == 3) {
                                    sprite.params[1] = 400;
                                    sprite.params[0] = 400;
                                    sprite.flags |= 0x10000;
                                } else if (levelData2[offset + 6] == 4) {
                                    sprite.flags |= 0x8000;
                                } else if (levelData2[offset + 6] == 5) {
                                    sprite.params[1] = 32000;
                                    sprite.params[0] = 32000;
                                    sprite.flags |= 4;
                                }
                                sprite.props[14] = (byte) levelData2[offset + 1];
                                sprite.flags |= 0x100000;
                                GameCanvas.removeCollidingSprites(sprite);
                                break;
                            }
                            case 13: {
                                int x3 = (GameCanvas.tileX(levelData2[offset + 3], levelData2[offset + 2]) >> 8) + GameCanvas.tileWidth(levelData2[offset + 3], levelData2[offset + 2]) / 2;
                                lastY = (GameCanvas.tileY(levelData2[offset + 3], levelData2[offset + 2]) >> 8) + GameCanvas.tileHeight(levelData2[offset + 3], levelData2[offset + 2]) / 2;
                                sprite = GameCanvas.obtainSprite(3);
                                short spritesetId = GameCanvas.comboTable[levelData2[offset + 1] * 3];
                                short framesetId = GameCanvas.comboTable[levelData2[offset + 1] * 3 + 1];
                                sprite.init((byte) 4, x3, lastY, GameCanvas.spriteSets[spritesetId], framesetId, (byte) 1, 2051, 3300, 500, 40, -1);
                                sprite.setPhase(levelData2[offset + 4]);
                                // The current player is parked in bgSprite and its registered slot
                                // is freed. props[9] and props[10] are reset so that slot is not
                                // freed a second time. Sub-opcode 14 reverses the swap.
                                GameCanvas.bgSprite = GameCanvas.playerActor;
                                GameCanvas.freeSlot(GameCanvas.playerActor.props[10], GameCanvas.playerActor.props[9]);
                                GameCanvas.playerActor.props[9] = 0;
                                GameCanvas.playerActor.props[10] = -1;
                                GameCanvas.playerActor = sprite;
                                GameCanvas.activeObject = sprite;
                                GameCanvas.allowSpawn = false;
                                sprite.refresh();
                                sprite.props[14] = (byte) levelData2[offset + 1];
                                sprite.flags |= 0x100000;
                                GameCanvas.removeCollidingSprites(sprite);
                                break;
                            }
                            case 7:
                            case 6: {
                                boolean bl = false;
                                int l = 0;
                                // The search stops at the first match across lists 0 to 3, so a
                                // tag shared by several actors affects only the first one found.
                                while (l < 4 && !bl) {
                                    sprite = GameCanvas.actorLists[l];
                                    while (sprite != null) {
                                        if ((sprite.flags & 0x800) != 0 && sprite.tag == levelData2[offset + 1]) {
                                            if (levelData2[offset] == 7) {
                                                // 7 clears only bit 0x1000; 6 clears both 0x800 and
                                                // 0x1000.
                                                sprite.flags &= 0xFFFFEFFF;
                                            } else {
                                                sprite.flags &= 0xFFFFE7FF;
                                            }
                                            bl = true;
                                            break;
                                        }
                                        sprite = sprite.next;
                                    }
                                    ++l;
                                }
                                // This continue resumes the for loop and skips the tag numbering
                                // at the end of the record, so an existing actor found here keeps
                                // its tag.
                                continue;
                            }
                            case 5: {
                                sprite = GameCanvas.actorLists[2];
                                while (sprite != null) {
                                    if ((sprite.flags & 0x800) != 0 && sprite.tag == levelData2[offset + 1]) {
                                        GameCanvas.activeSprite2 = sprite;
                                        break;
                                    }
                                    sprite = sprite.next;
                                }
                                // List 3 is searched only when list 2 has no match.
                                if (sprite == null) {
                                    sprite = GameCanvas.actorLists[3];
                                    while (sprite != null) {
                                        if ((sprite.flags & 0x800) != 0 && sprite.tag == levelData2[offset + 1]) {
                                            GameCanvas.activeSprite2 = sprite;
                                            break;
                                        }
                                        sprite = sprite.next;
                                    }
                                }
                                if (sprite != null) {
                                    sprite.props[2] = (byte) levelData2[offset + 2];
                                    // A non-negative script index stops the script chain: canDraw
                                    // is cleared and one more pending spawn is counted. A negative
                                    // count is taken as zero before that increment.
                                    if (sprite.props[2] >= 0) {
                                        GameCanvas.canDraw = false;
                                        if (Actor.spawnCount < 0) {
                                            Actor.spawnCount = 0;
                                        }
                                        Actor.spawnCount++;
                                        sprite.awake = false;
                                    }
                                    if (sprite.props[0] == 6) {
                                        sprite.props[0] = 7;
                                    }
                                    sprite.props[16] = 0;
                                }
                                continue;
                            }
                            case 2:
                            case 3: {
                                int x6 = (GameCanvas.tileX(levelData2[offset + 4], levelData2[offset + 3]) >> 8) + GameCanvas.tileWidth(levelData2[offset + 4], levelData2[offset + 3]) / 2;
                                lastY = (GameCanvas.tileY(levelData2[offset + 4], levelData2[offset + 3]) >> 8) + GameCanvas.tileHeight(levelData2[offset + 4], levelData2[offset + 3]) / 2;
                                sprite = GameCanvas.obtainSprite(2);
                                if (levelData2[offset] == 2) {
                                    sprite.init((byte) 9, x6, lastY, GameCanvas.spriteSets[levelData2[offset + 1]],
                                            levelData2[offset + 2] == -1 ? 0 : (int) levelData2[offset + 2], (byte) 1, 2049, GameCanvas.healthTable[0],
                                            85, (levelData2[offset + 2] == -1 ? 8 : 1) * 35, levelData2[offset + 7]);
                                } else {
                                    // 6145 is 2049 | 0x1000, so sub-opcode 3 spawns with bit
                                    // 0x1000 set as well.
                                    sprite.init((byte) 9, x6, lastY, GameCanvas.spriteSets[levelData2[offset + 1]], levelData2[offset + 2], (byte) 1, 6145,
                                            GameCanvas.healthTable[0], 85, 35, levelData2[offset + 7]);
                                }
                                sprite.props[3] = (byte) levelData2[offset + 5];
                                if (levelData2[offset + 7] >= 0) {
                                    GameCanvas.canDraw = false;
                                    if (Actor.spawnCount < 0) {
                                        Actor.spawnCount = 0;
                                    }
                                    Actor.spawnCount++;
                                    sprite.awake = false;
                                }
                                if (levelData2[offset + 2] == 1) {
                                    sprite.flags |= 0x20;
                                }
                                if (sprite.props[2] >= 0) {
                                    sprite.loadScript();
                                }
                                if (sprite.props[3] > 0) {
                                    sprite.props[8] = (byte) (sprite.props[3] - 1);
                                }
                                sprite.setBehavior((byte) levelData2[offset + 6], GameCanvas.playerActor);
                                if (levelData2[offset + 6] == 0) {
                                    sprite.flags &= ~0x800;
                                }
                                if (levelData2[offset + 6] == 2) {
                                    sprite.flags &= ~0x800;
                                    if (!GameCanvas.backRequested) {
                                        sprite.params[7] = 1536;
                                    }
                                }
                                // A length of 9 marks the sprite with props[18] = 1, and opcode
                                // 194 later releases every sprite so marked.
                                if (value == 9) {
                                    sprite.props[18] = 1;
                                }
                                break;
                            }
                            case 4: {
                                int x4 = (GameCanvas.tileX(levelData2[offset + 4], levelData2[offset + 3]) >> 8) + GameCanvas.tileWidth(levelData2[offset + 4], levelData2[offset + 3]) / 2;
                                lastY = (GameCanvas.tileY(levelData2[offset + 4], levelData2[offset + 3]) >> 8) + GameCanvas.tileHeight(levelData2[offset + 4], levelData2[offset + 3]) / 2;
                                sprite = GameCanvas.obtainSprite(0);
                                sprite.initItem((byte) 2, x4, lastY, GameCanvas.spriteSets[levelData2[offset + 1]], levelData2[offset + 2], (byte) 0, 2048);
                                sprite.params[9] = levelData2[offset + 5];
                                // The price is lowered to 100 only when props[12] is 6 and cash
                                // covers the listed price.
                                if (sprite.props[12] != 6 || GameCanvas.cash < sprite.params[9]) break;
                                sprite.params[9] = 100;
                                break;
                            }
                            case 8: {
                                GameCanvas.ammoMax = levelData2[offset + 1];
                                break;
                            }
                            case 11: {
                                // The sound plays only when the count rises. A positive count must
                                // not exceed the length of tileFlags, since entry count - 1 is
                                // read.
                                if (GameCanvas.killCount < levelData2[offset + 1]) {
                                    GameCanvas.playSound(11);
                                }
                                GameCanvas.killCount = levelData2[offset + 1];
                                if (GameCanvas.killCount > 0) {
                                    GameCanvas.cameraOffsetX2 = GameCanvas.tileFlags[GameCanvas.killCount - 1] + 10;
                                } else {
                                    GameCanvas.cameraOffsetX2 = 0;
                                }
                                GameCanvas.redrawFlags |= 0x10;
                                break;
                            }
                            case 12: {
                                GameCanvas.altMode = levelData2[offset + 1] == 1;
                                break;
                            }
                            case 15: {
                                GameCanvas.applyEvent(levelData2[offset + 1], levelData2[offset + 2], false);
                                break;
                            }
                            case 1: {
                                short spritesetId = GameCanvas.comboTable[levelData2[offset + 1] * 3];
                                short framesetId = GameCanvas.comboTable[levelData2[offset + 1] * 3 + 1];
                                sprite = GameCanvas.obtainSprite(3);
                                // x is -1 and y is lastY from the last record in this table that
                                // placed a sprite from tile coordinates. If no such record came
                                // first, lastY is still 0.
                                sprite.init((byte) 7, -1, lastY, GameCanvas.spriteSets[spritesetId], framesetId, (byte) 1, 2051, 3300, 500, 40, levelData2[offset + 5]);
                                if (levelData2[offset + 1] == 0) {
                                    sprite.flags |= 0x20;
                                }
                                sprite.props[6] = (byte) levelData2[offset + 6];
                                short x2 = levelData2[offset + 3];
                                short y2 = levelData2[offset + 2];
                                int newOffsetY = -1;
                                // Shift binds before xor, so this is (v >> 2) ^ 2; for v = 4 the
                                // direction is 1 ^ 2 = 3.
                                int dir = levelData2[offset + 4] >> 2 ^ 2;
                                if (x2 >= 0 && y2 >= 0) {
                                    // cellData keeps 7 words per cell, and word 2 of cell y2 is at
                                    // y2 * 7 + 2. -1 means no cell was read, because x2 or y2 is
                                    // negative.
                                    newOffsetY = GameCanvas.cellData[x2][y2 * 7 + 2];
                                    sprite.setPhase(levelData2[offset + 4]);
                                    sprite.placeOnCell(x2, y2, dir);
                                } else {
                                    sprite.setPhase(levelData2[offset + 4]);
                                    sprite.placeOffCell(x2, y2);
                                }
                                sprite.refresh();
                                sprite.props[15] = sprite.props[1];
                                sprite.placeAt(x2, y2, dir);
                                // Subtraction binds before the shift: for props[1] = 2 the angle
                                // is (256 - 32) << 8 = 57344.
                                sprite.angle = 256 - (sprite.props[1] << 4) << 8;
                                if (GameCanvas.battleActive) {
                                    // Battle placement spreads the sprites out along their facing
                                    // by (activeCount + 2) * 2 * max(params[4], params[5]). Odd
                                    // counts are also pushed sideways by 1.5 * min, with the axes
                                    // swapped so the push is across the facing.
                                    int atkRange = Math.min(sprite.params[4], sprite.params[5]);
                                    int maxRange = Math.max(sprite.params[4], sprite.params[5]);
                                    int dist = maxRange << 1;
                                    int adx = Actor.DIRECTIONS[sprite.props[1] << 1] > 0 ? 1 : (Actor.DIRECTIONS[sprite.props[1] << 1] == 0 ? 0 : -1);
                                    int ady = Actor.DIRECTIONS[(sprite.props[1] << 1) + 1] > 0 ? 1 : (Actor.DIRECTIONS[(sprite.props[1] << 1) + 1] == 0 ? 0 : -1);
                                    sprite.x += adx * (GameCanvas.activeCount + 2) * dist;
                                    sprite.y += ady * (GameCanvas.activeCount + 2) * dist;
                                    if ((GameCanvas.activeCount & 1) != 0) {
                                        sprite.x += ady * (atkRange * 3) / 2;
                                        sprite.y += adx * (atkRange * 3) / 2;
                                    }
                                    // Both terms scale by (1 - activeCount) tenths: count 0 raises
                                    // params[6] and params[7] by a tenth of each, count 1 leaves
                                    // them, and count 2 lowers them by a tenth.
                                    sprite.params[6] += (1 - GameCanvas.activeCount) * (sprite.params[6] / 10);
                                    sprite.params[7] -= (GameCanvas.activeCount - 1) * (sprite.params[7] / 10);
                                    // activeCount is raised at the end of this record, so this
                                    // slot index matches the tag the sprite gets there.
                                    // activeCount must stay below the length of actorSlots.
                                    GameCanvas.actorSlots[GameCanvas.activeCount] = sprite;
                                } else if (newOffsetY != -1 && (newOffsetY & 2 << (dir << 1)) != 0) {
                                    short cells = Actor.cellAt(x2, y2, dir);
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
                                        boolean didPlace = false;
                                        while (actor != null) {
                                            if (actor != sprite && actor.collidesWith(sprite)) {
                                                didPlace = true;
                                                break;
                                            }
                                            actor = actor.next;
                                        }
                                        if (++ratio <= 5 && didPlace) continue;
                                        break;
                                    } while (true);
                                }
                                sprite.props[8] = (byte) levelData2[offset + 5];
                                sprite.props[14] = (byte) levelData2[offset + 1];
                                GameCanvas.removeCollidingSprites(sprite);
                                break;
                            }
                            case 9: {
                                GameCanvas.ammoCur = levelData2[offset + 1];
                                break;
                            }
                            case 10: {
                                GameCanvas.budgetLimit = levelData2[offset + 1];
                                break;
                            }
                            case 14: {
                                GameCanvas.blockInput = false;
                                GameCanvas.playerActor.props[0] = 6;
                                GameCanvas.playerActor = bgSprite;
                                GameCanvas.bgSprite = null;
                                GameCanvas.activeObject = GameCanvas.playerActor;
                                GameCanvas.playerActor.props[0] = 5;
                                GameCanvas.playerActor.flags = 2;
                                GameCanvas.playerActor.params[0] = GameCanvas.baseWeapon;
                                GameCanvas.playerActor.params[1] = 100;
                                GameCanvas.playerActor.mode = 1;
                                int x5 = (GameCanvas.tileX(levelData2[offset + 2], levelData2[offset + 1]) >> 8) + GameCanvas.tileWidth(levelData2[offset + 2], levelData2[offset + 1]) / 2;
                                lastY = (GameCanvas.tileY(levelData2[offset + 2], levelData2[offset + 1]) >> 8) + GameCanvas.tileHeight(levelData2[offset + 2], levelData2[offset + 1]) / 2;
                                GameCanvas.playerActor.x = x5 << 8;
                                GameCanvas.playerActor.y = lastY << 8;
                                // The camera is placed the same two fixed-point steps of 200 and
                                // 120 units before the player.
                                GameCanvas.setCamera(GameCanvas.playerActor.x - 51200, GameCanvas.playerActor.y - 30720);
                                GameCanvas.playerActor.refresh();
                                // props[10] = 1 marks the restored player as registered again,
                                // undoing the -1 set in sub-opcode 13.
                                GameCanvas.playerActor.props[9] = GameCanvas.registerSprite((byte) 1, GameCanvas.playerActor);
                                GameCanvas.playerActor.props[10] = 1;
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
                        if (sprite != null && (sprite.flags & 0x800) != 0) {
                            sprite.tag = GameCanvas.activeCount++;
                        }
                    }
                    GameCanvas.runScript();
                    break;
                }
                case 16: {
                    GameCanvas.activeSprite2 = GameCanvas.findActor(0, 2, script[n + 2]);
                    GameCanvas.centerOnFocus();
                    break;
                }
                case 80: {
                    GameCanvas.levelSetIndex = script[n + 2];
                    GameCanvas.cursorLow = 0;
                    GameCanvas.cursorHigh = -1;
                    GameCanvas.setRouteAttributes();
                    // Scripts whose index modulo 30 is 20 or more defer the battle: 47 starts it,
                    // while 52 waits.
                    if (GameCanvas.levelIndex2 % 30 >= 20) {
                        GameCanvas.battleDeferred = true;
                        GameCanvas.actionCount2 = 0;
                        return;
                    }
                    GameCanvas.updateHealthBars();
                    GameCanvas.battleActive = true;
                    GameCanvas.currentSkin = GameCanvas.levelIndex;
                    GameCanvas.setState(6);
                    return;
                }
                case 128: {
                    // A message still on screen is not replaced; its time is the argument times
                    // 1500, so 2 gives 3000.
                    if (GameCanvas.levelTicks == 0) {
                        GameCanvas.messageText = GameCanvas.getString(script[n + 1]);
                        GameCanvas.levelTicks = script[n + 2] * 1500;
                    }
                    GameCanvas.runScript();
                    break;
                }
                case 43: {
                    if (GameCanvas.levelTicks != 0) break;
                    GameCanvas.messageText = GameCanvas.messageText2 = GameCanvas.getString(script[n + 1]);
                    GameCanvas.levelTicks = 3000;
                    break;
                }
                case 112: {
                    GameCanvas.cameraScript = script[n + 1];
                    GameCanvas.lastTarget = -1;
                    GameCanvas.runCameraScript();
                    GameCanvas.closing = true;
                    if ((GameCanvas.playerActor.flags & 0x100) == 0) {
                        GameCanvas.playerActor.halt(0);
                    }
                    // Clears bits 0x40 and 0x80 of the player's flags.
                    GameCanvas.playerActor.flags &= 0xFFFFFF3F;
                    GameCanvas.playerActor.refresh();
                    break;
                }
                case 192: {
                    GameCanvas.soundEnabled = true;
                    // Goes straight to the next record in this loop, without the redraw flag set
                    // at the end.
                    continue;
                }
                case 193: {
                    GameCanvas.playerActor.setMode(0, GameCanvas.playerActor);
                    GameCanvas.cooldown = 5;
                    GameCanvas.playerControl = false;
                    GameCanvas.gameOver = true;
                    GameCanvas.fadeIn3 = true;
                    GameCanvas.arrowPressed = true;
                    // The script carries on unless spawning is allowed; in that case the camera is
                    // centred on the player and the script stops.
                    if (!GameCanvas.allowSpawn) continue;
                    GameCanvas.centerCameraOn(GameCanvas.playerActor);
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
                        if (next.props[18] == 1) {
                            GameCanvas.releaseSprite(2, next);
                        }
                        next = actor;
                    }
                    GameCanvas.runScript();
                    GameCanvas.redrawFlags |= 0xFF;
                    if (GameCanvas.frameCounter == 5 || GameCanvas.frameCounter == 6) {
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

}
