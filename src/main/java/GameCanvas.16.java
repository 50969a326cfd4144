import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

	private static byte[] levelData2;

	private static byte[] textData;

	private static byte[] tileData;

	private static byte[] byteBufferC;

	private static short[] fallThresholds;

	private static Random random;

	private static int cameraY;

	private static int frameCounter2;

	static int gameState;
	
	private static boolean dirty2;

	private static boolean confirmPending;

	private static int boardX;

	private static int boardY;

	private static long frameStart;

	private static long idleTime;

	private static int pendingMusic;

	private static long elapsed;

	private static int actionTimer;

	private static int coinCount;

	private static short[][] collisionMap;

	private static boolean[] flagArray;
	
	static Sprite[] sprites;

	static int actionCount2;

	private static int blinkCounter;

	static Actor player;

	static byte levelIndex;

	static byte cursorX;

	static byte ammo;

	static final int[] itemIcons;

	static short baseWeapon;

	static int cash;

	private static byte hitbox;

	private static byte difficulty2;

	static boolean allowSpawn;

	private static byte animState;

	private static long bonusTimer2;

	private static int previousLevel;

	static boolean confirmed2;

	public static boolean fadeActive;

	private static short[][] animationData2;

	static int levelIndex2;

	static int boxWidth;

	static boolean backRequested;

	private static byte[] flagBytes;

	private static String dialogText;

	private static String messageText2;

	private static int charIndex;

	private static byte[] itemSlots;

	private static int mapOffsetX;

	private static int mapOffsetY;

	private static int mapScale;

	private static int mapFlags2;

	static final Actor[] actorLists;

	static byte[] tileIndices;

	private static int mapWidth;

	private static int mapHeight2;

	static Graphics backBuffer;

	private static int cursorSlotX;

	private static int cursorSlotY;

	static int cameraBaseX;

	static int cameraBaseY;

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

	private static int dialogX;

	private static int dialogY;

	private static int questProgress;

	private static int questReward;

	private static int questFlags;

	private static byte[] frameBuffer;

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
        setClip(backBuffer, offX, offY, 416 - offX, 256 - offY);
        for (int k = 0; k < count; ++k) {
            drawLine(backBuffer, startX + k, startY + k / 2, endX + k, endY + k / 2);
        }
        if (startX > 416 - offX || endX > 416 - offX) {
            setClip(backBuffer, 0, offY, offX, 256 - offY);
            for (int k = 0; k < count; ++k) {
                drawLine(
                        backBuffer,
                        startX + k - 416,
                        startY + k / 2,
                        endX + k - 416,
                        endY + k / 2
                );
            }
            if (startY > 256 - offY || endY > 256 - offY) {
                setClip(backBuffer, 0, 0, offX, offY);
                for (int k = 0; k < count; ++k) {
                    drawLine(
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
            setClip(backBuffer, offX, 0, 416 - offX, offY);
            for (int k = 0; k < count; ++k) {
                drawLine(
                        backBuffer,
                        startX + k,
                        startY + k / 2 - 256,
                        endX + k,
                        endY + k / 2 - 256
                );
            }
        }
        setClip(backBuffer, 0, 0, 256, 416);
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
	 * and bounds[4]/[5] are its size. With backRequested, the window is mapOffsetX/Y by mapScale x
	 * mapFlags2 relative to the camera.
	 */
	public static boolean isVisible(final Actor le) {
        if (!backRequested) {
            if (le.x - le.bounds[2] + le.bounds[4] > cameraOffsetX
                    && le.y - le.bounds[3] + le.bounds[5] > cameraOffsetY
                    && le.x - le.bounds[2] < cameraOffsetX + 102400
                    && le.y - le.bounds[3] < cameraOffsetY + 61440) {
                return true;
            }
            return false;
        }
        if (le.x - le.bounds[2] + le.bounds[4] > cameraOffsetX + mapOffsetX
                && le.y - le.bounds[3] + le.bounds[5] > cameraOffsetY + mapOffsetY
                && le.x - le.bounds[2] < cameraOffsetX + mapOffsetX + mapScale
                && le.y - le.bounds[3] < cameraOffsetY + mapOffsetY + mapFlags2) {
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
        cameraOffsetX = Math.min(cameraOffsetX, mapWidth - 400 - 1 << 8);
        cameraOffsetY = Math.min(cameraOffsetY, mapHeight2 - 240 - 1 << 8);
        cameraBaseX = cameraOffsetX >> 8;
        cameraBaseY = cameraOffsetY >> 8;
        scrollStartX = cameraOffsetX;
        scrollStartY = cameraOffsetY;
        scrollDeltaX = 0;
        scrollDeltaY = 0;
        // A -1 cursor slot also blocks the idle fallback in updateCamera until it is set again.
        cursorSlotX = -1;
        cursorSlotY = -1;
        // In state 6 only the camera fields change and the view is not refreshed.
        if (gameState != 6) {
            updateView();
        }
    }

	/**
	 * Sets the free-follow target: the followed actor's centre minus half the view, pushed 16
	 * pixels (4096) toward the sign of the facing, plus a speed-scaled look-ahead. Script states 2
	 * and 3 keep their own target.
	 */
	private static void updateCameraTarget() {
        if (fadeActive) {
            Actor playerA = player;
            Actor playerB = player;
            player.speed = 0;
            playerB.velocityY = 0;
            playerA.velocityX = 0;
            scrollDeltaX = 0;
        }
        if (cameraState == 3 || cameraState == 2) {
            return;
        }
        // A still player in free mode clears the scroll speed so the view stops drifting.
        if (cameraState == 0 && (player.flags & 0x8) == 0x0 &&  player.velocityX == 0 && player.velocityY == 0) {
            scrollDeltaX = 0;
            scrollDeltaY = 0;
            return;
        }
        int speedScale;
        if ((activeObject.flags & 0x3) == 0x3) {
            // Scales speed against typeStats[0][6]; when the 0x3 flags are not both set, the scale
            // stays 10. For example, speed 16 against a stat of 12 also gives 10.
            speedScale = activeObject.speed * 12 / 16 * 10 / Actor.typeStats[0][6];
        }
        else {
            speedScale = 10;
        }
        scrollDeltaX = (activeObject.velocityX >> 8 << 4) / 12;
        scrollDeltaY = (activeObject.velocityY >> 8 << 4) / 12;
        // For 200 ms after bonusTimer2 no look-ahead is used while following the player. A
        // negative difference does not count.
        if (activeObject == player && frameStart - bonusTimer2 >= 0L && frameStart - bonusTimer2 < 200L) {
            speedScale = 0;
            scrollDeltaX = 0;
            scrollDeltaY = 0;
        }
        // look ahead in the direction the followed actor is facing
        int dirX = cosine(256 - (activeObject.orientation[1] << 4));
        int dirY = cosine(64 - (256 - (activeObject.orientation[1] << 4)));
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
        scrollStartX = offsetX + activeObject.centerX() - 51200 + (speedScale << 4) / 12 * 400 * dirX / 50;
        scrollStartY = offsetY + activeObject.centerY() - 30720 + (speedScale << 4) / 12 * 240 * dirY / 50;
    }

	/**
	 * Aims halfway between the target's centre and the player's position. The view's left edge is
	 * kept within 384 pixels of the player, and its top edge within 224 pixels.
	 */
	private static void centerCameraOn(final Actor target) {
        final int targetX = target.centerX();
        final int targetY = target.centerY();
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
	private static void snapCameraToTile() {
         if ((player.flags & 0x8) != 0x0) {
            return;
        }
        final int actorX = player.centerX() >> 8;
        final int actorY = player.centerY() >> 8;
        if (actorX < cameraBaseX + 100) {
            cameraBaseX -= 3;
        }
        else if (actorX > cameraBaseX + 400 - 100) {
            cameraBaseX += 3;
        }
        if (actorY < cameraBaseY + 94) {
            cameraBaseY -= 3;
        }
        else if (actorY > cameraBaseY + 240 + 16 - 94) {
            cameraBaseY += 3;
        }
        if (cameraBaseX < 0) {
            cameraBaseX = 0;
        }
        else if (cameraBaseX >= mapWidth - 400) {
            cameraBaseX = mapWidth - 400 - 1;
        }
        if (cameraBaseY < 0) {
            cameraBaseY = 0;
        }
        else if (cameraBaseY >= mapHeight2 - 240) {
            cameraBaseY = mapHeight2 - 240 - 1;
        }
        // The fixed-point offset is rebuilt from whole pixels, so any sub-pixel part is dropped
        // and the drift is cleared.
        cameraOffsetX = cameraBaseX << 8;
        cameraOffsetY = cameraBaseY << 8;
        dialogX = 0;
        dialogY = 0;
    }

	private static void updateCamera() {
        --cooldown;
        // Within 3 pixels (768) of the target with no drift, the camera settles. A timed pan
        // (state 2) that arrives becomes state 3.
        if (Math.abs(cameraOffsetX - scrollStartX) < 768
                && Math.abs(cameraOffsetY - scrollStartY) < 768
                && dialogX == 0
                && dialogY == 0) {
            scrollDeltaX = 0;
            scrollDeltaY = 0;
            if (boxWidth != 112) {
                snapCameraToTile();
            }
            updateView();
            if (cameraState == 2) {
                cameraState = 3;
            }
            return;
        }
        // cooldown drops on every call. Once it is negative and the player stands still in free
        // mode, the camera falls back to the edge push.
        if (cooldown < 0
                && cameraState == 0
                && (player.flags & 0x8) == 0x0
                &&  player.velocityX == 0
                &&  player.velocityY == 0
                && cursorSlotX != -1
                && cursorSlotY != -1
                && boxWidth != 193
                && dialogX == 0
                && dialogY == 0) {
            snapCameraToTile();
            updateView();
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
        cameraOffsetX = Math.min(cameraOffsetX, mapWidth - 400 - 1 << 8);
        cameraOffsetY = Math.min(cameraOffsetY, mapHeight2 - 240 - 1 << 8);
        // With allowSpawn set, a move that would put the player's centre more than half a view
        // from the middle is undone. This applies only while the player's centre is inside the
        // map.
        if (cameraState == 0 && allowSpawn
                && (Math.abs(cameraOffsetX - (player.centerX() - 51200)) > 51200
                && player.centerX() > 0
                && player.centerX() < mapWidth << 8
                || Math.abs(cameraOffsetY - (player.centerY() - 30720)) > 30720
                && player.centerY() > 0
                && player.centerY() < mapHeight2 << 8)) {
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
                        && (player.x >> 8) - cameraBaseX - dialogX < 309) {
                    dialogX -= 2;
                }
                else if (player.velocityX > 0
                        && (player.x >> 8) - cameraBaseX - dialogX > 91) {
                    dialogX += 2;
                }
                if (player.velocityY < 0
                        && (player.y >> 8) - cameraBaseY - dialogY < 177) {
                    dialogY -= 2;
                }
                else if (player.velocityY > 0
                        && (player.y >> 8) - cameraBaseY - dialogY > 63) {
                    dialogY += 2;
                }
            }
        }
        // The drift only ever changes by 2 starting from zero, so it stays even and decays exactly
        // back to 0 once the player stops on that axis.
        if (player.velocityX == 0 && dialogX != 0) {
            if (dialogX > 0) {
                if ((dialogX -= 2) < 0) {
                    dialogX = 0;
                }
            }
            else {
                dialogX += 2;
            }
        }
        if (player.velocityY == 0 && dialogY != 0) {
            if (dialogY > 0) {
                if ((dialogY -= 2) < 0) {
                    dialogY = 0;
                }
            }
            else {
                dialogY += 2;
            }
        }
        cameraBaseX += dialogX;
        cameraBaseY += dialogY;
        if (cameraBaseX < 0) {
            cameraBaseX = 0;
        }
        else if (cameraBaseX >= mapWidth - 400) {
            cameraBaseX = mapWidth - 400 - 1;
        }
        if (cameraBaseY < 0) {
            cameraBaseY = 0;
        }
        else if (cameraBaseY >= mapHeight2 - 240) {
            cameraBaseY = mapHeight2 - 240 - 1;
        }
        updateView();
    }

	private static boolean runCameraScript() {
        final short[] script = animationData2[animIndex];
        if (lastTarget < 0) {
            lastTarget = 0;
        }
        else {
            // Each script record is a length word followed by that many entries, so this skips the
            // whole current record; a negative lastTarget restarts at the first record.
            lastTarget += (script[lastTarget]) + 1;
        }
        // Past the last record the camera goes back to following the player, and true reports that
        // the script has ended.
        if (lastTarget >= script.length) {
            cameraState = 0;
            activeObject = player;
            return true;
        }
        // The opcode is one entry after the length word. Cases 3, 5 and 4 fall through on purpose:
        // they switch to the timed pan (state 2) and then share the targeting code of cases 0/2
        // and 1.
        switch (script[lastTarget + 1]) {
            case 3:
            case 5: {
                cameraState = 2;
            }
            case 0:
            case 2: {
                if (script[lastTarget + 1] == 5 || script[lastTarget + 1] == 2) {
                    activeObject = player;
                }
                else {
                    int actorSlot = -1;
                    // Operands 0, 1 and 2 pick actor lists 2, 3 and 0. The first actor in that
                    // list with flag 0x800 whose scriptId equals the next operand becomes the
                    // followed actor.
                    if (script[lastTarget + 2] == 0) {
                        actorSlot = 2;
                    }
                    else if (script[lastTarget + 2] == 1) {
                        actorSlot = 3;
                    }
                    else if (script[lastTarget + 2] == 2) {
                        actorSlot = 0;
                    }
                    Actor t;
                    for (t = actorLists[actorSlot]; t != null && ((t.flags & 0x800) == 0x0 || t.scriptId != script[lastTarget + 3]); t = t.next) {
                    }
                    activeObject = t;
                }
                scrollStartX = activeObject.centerX() - 51200;
                scrollStartY = activeObject.centerY() - 30720;
                break;
            }
            case 4: {
                cameraState = 2;
            }
            case 1: {
                if (script[lastTarget + 2] == 3) {
                    // Kind 3 aims at the middle of the area given by tileX/tileWidth and
                    // tileY/tileHeight. Kind 4 aims at a point offset from a tile cell. Both are
                    // then shifted back by half the view.
                    scrollStartX = tileX(script[lastTarget + 4], script[lastTarget + 3]) + (tileWidth(script[lastTarget + 4], script[lastTarget + 3]) / 2 << 8);
                    scrollStartY = tileY(script[lastTarget + 4], script[lastTarget + 3]) + (tileHeight(script[lastTarget + 4], script[lastTarget + 3]) / 2 << 8);
                }
                else if (script[lastTarget + 2] == 4) {
                    final short tileIdx = script[lastTarget + 4];
                    int tileSlot;
                    scrollStartX = Actor.pointOffsetX((tileSlot = (tileIndices[tileIdx] & 0x1F)), script[lastTarget + 3]) + (cellX(tileIdx) << 8);
                    scrollStartY = Actor.pointOffsetY(tileSlot, script[lastTarget + 3]) + (cellY(tileIdx) << 8);
                }
                scrollStartX -= 51200;
                scrollStartY -= 30720;
                break;
            }
            case 6: {
                // The operand is in seconds; zero or less stores -1.
                if (script[lastTarget + 2] > 0) {
                    lastSound = script[lastTarget + 2] * 1000;
                }
                else {
                    lastSound = -1;
                }
                cameraState = 1;
                break;
            }
            case 7: {
                lastSound = script[lastTarget + 2] * 1000;
                break;
            }
            case 8: {
                lastSound = 0;
                break;
            }
            case 9: {
                actionCount2 = 0;
                dialogText = getString(script[lastTarget + 2]);
                charIndex = 0;
                previousLevel = script[lastTarget + 3];
                break;
            }
        }
        scrollStartX = Math.max(0, scrollStartX);
        scrollStartY = Math.max(0, scrollStartY);
        scrollStartX = Math.min(scrollStartX, mapWidth - 400 - 1 << 8);
        scrollStartY = Math.min(scrollStartY, mapHeight2 - 240 - 1 << 8);
        // Sound and text opcodes 7, 8 and 9 leave the current pan speed unchanged.
        if (script[lastTarget + 1] != 7 && script[lastTarget + 1] != 8 && script[lastTarget + 1] != 9) {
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
	 * Writes the shared frameBuffer to the first record of "Gangstar2". Only bytes 0 and 2 are
	 * refreshed; the rest are saved as they stand. Any exception returns false, and the store is
	 * closed either way.
	 */
	private static boolean saveProgress() {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("Gangstar2", true);
            records = store.enumerateRecords(null, null, false);
            frameBuffer[0] = (byte)cameraY;
            frameBuffer[2] = animState;
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), frameBuffer, 0, frameBuffer.length);
            }
            else {
                store.addRecord(frameBuffer, 0, frameBuffer.length);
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
	 * Record layout: byte 0 is the low byte of cameraY, 2 animState, 3-6 cash big-endian, 7
	 * hitbox, 8 the low byte of baseWeapon, 9 one flag byte, 10-24 the 15 item-slot bytes, 25
	 * difficulty2, 26 zero, 30-53 six big-endian icon ints, and 54-56 levelIndex, cursorX and
	 * ammo. Only the first record of "GS3" is read or written.
	 */
	static boolean syncSaveData(final boolean write) {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("GS3", true);
            records = store.enumerateRecords(null, null, false);
            if (write) {
                frameBuffer[0] = (byte)cameraY;
                frameBuffer[2] = animState;
                // Cash is capped at 999,999,999, and the cap stays in memory after saving.
                if (cash > 999999999) {
                    cash = 999999999;
                }
                frameBuffer[3] = (byte)(cash >> 24);
                frameBuffer[4] = (byte)(cash >>> 16);
                frameBuffer[5] = (byte)(cash >>> 8);
                frameBuffer[6] = (byte)cash;
                frameBuffer[7] = hitbox;
                frameBuffer[8] = (byte)baseWeapon;
                System.arraycopy(flagBytes, 0, frameBuffer, 9, 1);
                System.arraycopy(itemSlots, 0, frameBuffer, 10, 0xF);
                // difficulty2 = min(25, cash / 100000) + owned * 75 / 60. For example, cash
                // 1,500,000 with all 60 slots owned gives 15 + 75 = 90.
                final int pointsCap = Math.min(25, cash / 100000);
                // item slots pack four 2-bit states per byte; state 2 is counted
                int ownedCount = 0;
                for (int index = 0; index < 60; ++index) {
                    int bits;
                    if ((bits = (itemSlots[index / 4] & 0xFF) >> (index % 4 << 1) & 0x3) == 2) {
                        ++ownedCount;
                    }
                }
                int scaled;
                frameBuffer[25] = (byte)(difficulty2 = (byte)(pointsCap + (scaled = ownedCount * 75) / 60));
                frameBuffer[26] = 0;
                for (int icon = 0; icon < 6; ++icon) {
                    frameBuffer[30 + (icon << 2)] = (byte)(itemIcons[icon] >> 24);
                    frameBuffer[30 + (icon << 2) + 1] = (byte)(itemIcons[icon] >>> 16);
                    frameBuffer[30 + (icon << 2) + 2] = (byte)(itemIcons[icon] >>> 8);
                    frameBuffer[30 + (icon << 2) + 3] = (byte)itemIcons[icon];
                }
                frameBuffer[54] = levelIndex;
                frameBuffer[55] = cursorX;
                frameBuffer[56] = ammo;
                final byte[] buf1 = frameBuffer;
                final int cl1 = questProgress;
                final byte[] buf2 = frameBuffer;
                final int cl2 = questProgress;
                final int timeByte = (int)(idleTime / 1000L & 0xFFL) >> 24;
                buf2[cl2] = (byte)timeByte;
                buf1[cl1] = (byte)timeByte;
                frameBuffer[questProgress + 1] = (byte)((int)(idleTime / 1000L & 0xFFL) >>> 16);
                frameBuffer[questProgress + 2] = (byte)((int)(idleTime / 1000L & 0xFFL) >>> 8);
                frameBuffer[questProgress + 3] = (byte)(int)(idleTime / 1000L & 0xFFL);
                frameBuffer[questReward] = (byte)(confirmed2 ? 1 : 0);
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), frameBuffer, 0, frameBuffer.length);
                }
                else {
                    store.addRecord(frameBuffer, 0, frameBuffer.length);
                }
            }
            else {
                try {
                    final byte[] record;
                    // A record whose length differs from questFlags loads nothing. With an empty
                    // store, nextRecordId throws InvalidRecordIDException, which also returns
                    // false.
                    if ((record = store.getRecord(records.nextRecordId())).length == questFlags) {
                        // cameraY reads back as 0-255, while baseWeapon reads back sign-extended
                        // as -128 to 127.
                        cameraY = (record[0] & 0xFF);
                        animState = record[2];
                        cash = ((record[3] & 0xFF) << 24 | (record[4] & 0xFF) << 16 | (record[5] & 0xFF) << 8 | (record[6] & 0xFF));
                        hitbox = record[7];
                        baseWeapon = (short)record[8];
                        System.arraycopy(record, 9, flagBytes, 0, 1);
                        System.arraycopy(record, 10, itemSlots, 0, 0xF);
                        difficulty2 = record[25];
                        for (int j = 0; j < 6; ++j) {
                            itemIcons[j] = ((record[30 + (j << 2)] & 0xFF) << 24 | (record[30 + (j << 2) + 1] & 0xFF) << 16 | (record[30 + (j << 2) + 2] & 0xFF) << 8 | (record[30 + (j << 2) + 3] & 0xFF));
                        }
                        levelIndex = record[54];
                        cursorX = record[55];
                        ammo = record[56];
                        idleTime = (((record[questProgress] & 0xFF) << 24 | (record[questProgress + 1] & 0xFF) << 16 | (record[questProgress + 2] & 0xFF) << 8 | (record[questProgress + 3] & 0xFF)) * 1000);
                        confirmed2 = (record[questReward] != 0);
                        // A first item slot in state 2 sets confirmPending.
                        if ((itemSlots[0] & 0x3) == 0x2) {
                            confirmPending = true;
                        }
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
	 * Restores new-game values and saves them at once, replacing the stored record. itemSlots[0] =
	 * 1 puts the first slot in state 1, and baseWeapon 100 fits its single save byte.
	 */
	private static void resetGame() {
        dirty2 = false;
        idleTime = 0L;
        blinkCounter = 0;
        cash = 0;
        hitbox = 0;
        baseWeapon = 100;
        for (int index = 0; index < itemSlots.length; ++index) {
            itemSlots[index] = 0;
        }
        itemSlots[0] = 1;
        for (int icon = 0; icon < 6; ++icon) {
            itemIcons[icon] = 0;
        }
        clearSpriteList();
        updateHealthBars();
        itemIcons[0] = -1;
        levelIndex = 0;
        ammo = 56;
        cursorX = 0;
        levelIndex2 = -1;
        messageText2 = "";
        confirmed2 = false;
        confirmPending = false;
        syncSaveData(true);
    }
}
