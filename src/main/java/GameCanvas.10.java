import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int distScale;
    private static int[] flags;
    private static byte[] textData;
    private static byte[] imageData;
    private static Random random;
    static int gameState;
    private static boolean paused;
    private static boolean dirty2;
    private static Sprite currentScreen;
    private static boolean confirmPending;
    private static int boardX;
    private static int boardY;
    static Graphics screenGraphics;
    private boolean dirty;
    static long frameCounter3;
    private static long idleTime;
    private static long elapsed;
    static int[][] hotspots;
    static short[][] npcLayer;
    static Sprite[] sprites;
    static int actionCount2;
    public static boolean bonusEnabled;
    public static boolean gameOver;
    private static boolean confirmed;
    private static boolean[] enabledFlags;
    static Actor player;
    static Actor companion;
    static int killCount;
    private static int cameraOffsetY2;
    static int cash;
    static boolean allowSpawn;
    static boolean falling;
    static boolean flagM;
    static boolean confirming;
    private static boolean exitRequested2;
    private static int cameraX3;
    private static int cameraY2;
    private static AnimatedSprite itemIcon;
    private static AnimatedSprite markerInactive;
    private static Sprite fontPlain;
    private static Sprite font;
    private static String[] hints;
    private static int[] colorBuffer;
    private static int hintTimer;
    private static int menuScroll;
    public static int redrawFlags;
    static boolean confirmed2;
    private static boolean noDialog;
    private static boolean exitPending;
    private static int blinkTimer;
    public static boolean fadeActive;
    private static int fadePhase;
    private static int fadeProgress;
    private static short[][] bgFramesA;
    static int levelIndex2;
    private static int scriptPos;
    static int boxWidth;
    static boolean closing;
    static boolean battleActive;
    static boolean backRequested;
    private static byte bonusCount2;
    private static int chargeTicks;
    private static int chargeValue;
    private static String hintText;
    private static int chargeMax;
    private static boolean canHint;
    private static String dialogText;
    private static int charIndex;
    static int levelTicks;
    static String messageText;
    private static int cutsceneTimer;
    private static final byte[] cryptKey;
    private static int blinkTick;
    static boolean canDraw;
    private static boolean alertShown;
    private static byte badgeValue;
    private static byte animStep;
    static int pixelWidth;
    static int pixelHeight;
    static byte[] tileIndices;
    private static int cellScaleX;
    private static int cellScaleY;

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
     * remain and boxWidth matches (112 when closing, 96 otherwise).
     */
    private static boolean updateMenuReturn(boolean keepMessage, boolean keepDialog) {
        if (!keepMessage) {
            font.setText(dialogText);
        }
        if (!keepDialog) {
            dialogText = "";
            charIndex = 0;
            if (closing) {
                if (runCameraScript()) {
                    closing = false;
                    confirmed = false;
                    redrawFlags = 255;
                    resetDisplay();
                    // Returns true unless the message is kept and the script can continue at this
                    // box width.
                    if (!keepMessage || levelIndex2 < 0 || scriptPos + 1 >= bgFramesA[levelIndex2].length || boxWidth != 112) {
                        return true;
                    }
                }
            } else {
                redrawFlags = 255;
                resetDisplay();
                if (!keepMessage || levelIndex2 < 0 || scriptPos + 1 >= bgFramesA[levelIndex2].length || boxWidth != 96) {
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
                setClipRect(screenGraphics, 0, 0, 400, 240);
                screenGraphics.setColor(0);
                fillRectMirrored(screenGraphics, 0, 208, 400, 32);
                if (!battleActive || cutsceneTimer != -1) {
                    drawHud(40, -1, -1);
                }
                setClipRect(screenGraphics, 0, 0, 400, 240);
            }
            return;
        }

        noDialog = false;
        if (falling) {
            int height;
            if (actionCount2 < 0) {
                actionCount2 = 0;
            }
            drawGradientRect(screenGraphics, 0, 57, 400, 83, 0x76D218, 0x106D41, true);
            screenGraphics.setColor(0x500751);
            drawLineMirrored(screenGraphics, 0, 57, 400, 57);
            drawLineMirrored(screenGraphics, 0, 140, 400, 140);
            font.drawString(screenGraphics, getString(60), 200, 99, 3);
            // The animation frame grows at twice the frame count per 30 ticks, minus a two-tick
            // delay. For example, with 12 frames and actionCount2 15, the frame is 10; larger
            // values are held at the last frame.
            if ((height = (actionCount2 * sprites[18].getFrameCount(11) << 1) / 30 - 2) >= 0) {
                int frame = Math.min(height, sprites[18].getFrameCount(11) - 1);
                sprites[18].drawAnimFrame(screenGraphics, 11, frame, 100, 80, 0, 0, 0);
            }
            setClipRect(screenGraphics, 0, 0, 400, 240);
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 0, 400, 16);
            fillRectMirrored(screenGraphics, 0, 208, 400, 32);
            return;
        }

        if (confirming) {
            drawGradientRect(screenGraphics, 0, 57, 400, 83, 0x76D218, 0x106D41, true);
            screenGraphics.setColor(0x500751);
            drawLineMirrored(screenGraphics, 0, 57, 400, 57);
            drawLineMirrored(screenGraphics, 0, 140, 400, 140);
            sprites[4].drawImage(screenGraphics, 0, 200 - sprites[4].getFrameWidth(0) / 2, 126 - font.getLineHeight(), 0);
            font.drawString(screenGraphics, getString(61), 200, 126, 3);
            setClipRect(screenGraphics, 0, 0, 400, 240);
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 0, 400, 16);
            fillRectMirrored(screenGraphics, 0, 208, 400, 32);
            return;
        }

        setClipRect(screenGraphics, 0, 0, 400, 240);
        menuScroll++;
        if (hintTimer > 0) {
            // While hints are queued, the oldest is removed roughly every 30 frames.
            if (menuScroll > 30) {
                removeOldestMessage();
                menuScroll = 0;
            } else if (colorBuffer[0] == 1) {
                redrawFlags |= 1;
            }
        }
        // When spawning is allowed, any request for bits 0x102 becomes a full redraw.
        if ((redrawFlags & 0x102) != 0 && allowSpawn) {
            redrawFlags = 255;
        }

        if (!backRequested) {
            boolean blink = killCount > 0 && cameraOffsetY2 < 0 && frameCounter3 % 2L == 0L;
            drawProgressMarkers(55, 7, killCount, blink);

            if (cutsceneTimer == 0) {
                if (hintTimer > 0) {
                    if (colorBuffer[0] == 0) {
                        exitPending = true;
                    } else {
                        setClipRect(screenGraphics, 0, 0, 400, 240);
                        font.setPalette(2);
                        font.drawString(screenGraphics, hints[0], 200, 60, 17);
                    }
                }
                setClipRect(screenGraphics, 0x91, 0, 0xff, 16);
                font.setPalette(0);
                font.drawString(screenGraphics, tagFor(cash), 190, 5, 20);
            }
            if (falling || confirming || (battleActive && cutsceneTimer < 0)) {
                setClipRect(screenGraphics, 0x91, 0, 0xff, 16);
                font.drawString(screenGraphics, tagFor(cash), 190, 5, 20);
            }

            setClipRect(screenGraphics, 0, 0, 400, 240);
            if (!fadeActive) {
                setClipRect(screenGraphics, 0, 0, 400, 240);
                if (messageText.compareTo("") != 0 && levelTicks > 0) {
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
                    fillRectMirrored(screenGraphics, 0, 68, 400, textHeight);
                    screenGraphics.setColor(0xff00);
                    drawLineMirrored(screenGraphics, 0, 68, 400, 68);
                    drawLineMirrored(screenGraphics, 0, textHeight + 68, 400, textHeight + 68);
                    font.drawWrappedText(screenGraphics, messageText, sizes, 200, 68 + textHeight / 2, 0, -1, 3);
                    font.setLineSpacing(savedSize);
                    // The message loses 100 ticks per frame and is cleared once levelTicks reaches
                    // zero.
                    if ((levelTicks -= 100) <= 0) {
                        messageText = "";
                        levelTicks = 0;
                        charIndex = 0;
                    }
                }
            }
        }

        if (battleActive) {
            if ((redrawFlags & 0xff) == 255) {
                setClipRect(screenGraphics, 0, 240, 400, 0);
            } else if ((redrawFlags & 4) == 4) {
                setClipRect(screenGraphics, 0x137, 0xf0, 0x59, 0);
                drawValueText(380, 231, bonusCount2 + 1, 16, 4);
            }
        } else {
            if ((redrawFlags & 0xff) == 255) {
                setClipRect(screenGraphics, 0, 240, 400, 0);
            } else if ((redrawFlags & 4) != 0) {
                setClipRect(screenGraphics, 0x13b, 0xf0, 0x55, 0);
            }
            if (backRequested) {
                screenGraphics.setClip(0, 240, 400, 0);
                sprites[1].drawAnimFrame(screenGraphics, 3, 0, 325, 78, 0, 0, 0);
                drawValueText(380, 231, badgeValue, 15, animStep);
            } else {
                setClipRect(screenGraphics, 0x13b, 0xf0, 0x55, 0);
            }
        }

        if (!allowSpawn) {
            int abs = Math.abs(player.velocity);
            short limit = Actor.statTable[Actor.currentType][6];
            setClipRect(screenGraphics, 280, 5, 80, 22);
            sprites[1].drawFrame(screenGraphics, 5, 280, 5, 0, 0, 0);
            // The speed bar fills 80 pixels in proportion to |velocity| / limit, so limit must be
            // non-zero.
            setClipRect(screenGraphics, 280, 5, (abs * 80) / limit, 22);
            sprites[1].drawFrame(screenGraphics, 6, 280, 5, 0, 0, 0);

            int speed;
            // Speed is capped at the type's limit, then squared. For example, velocity 540 gives
            // 20, so 400 / distScale is shown.
            if (Math.abs(player.velocity) > Math.abs(limit)) {
                speed = limit / 27;
            } else {
                speed = player.velocity / 27;
            }
            int squared;
            int power = (squared = speed * speed) / distScale;
            setClipRect(screenGraphics, 273, 0, 41, 16);
            font.setPalette(0);
            font.drawString(screenGraphics, power + "", 296, 17, 33);
        }

        if (!backRequested && (!bonusEnabled || !alertShown)) {
            drawPlayerOverlays();
        }

        if (!battleActive && levelIndex2 >= 0 && canHint
                && (chargeValue >= 0 || (cutsceneTimer == 0 && chargeTicks > 0))
                && (!backRequested || dialogText == "")) {
            int offset = -20;
            if (backRequested) {
                offset = 0;
            }
            setClipRect(screenGraphics, 0, 0 - offset, 400, 12);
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
            } else if (chargeValue * 5 < chargeMax && frameCounter3 % (((30 * chargeValue) / chargeMax) + 1) == 0L) {
                barWidth = 0;
            } else {
                barWidth = (54 * chargeValue) / chargeMax;
            }
            fillRectMirrored(screenGraphics, 47, 3 - offset, barWidth, 6);
            // A low charge also frames the whole screen in red and requests redraw bit 0x200.
            if ((chargeValue >= 0 && chargeValue * 5 < chargeMax) || chargeValue == 0) {
                setClipRect(screenGraphics, 0, 0, 400, 240);
                screenGraphics.setColor(0xff0000);
                drawRectMirrored(screenGraphics, 0, 0, 399, 239);
                redrawFlags |= 0x200;
            }
        }

        setClipRect(screenGraphics, 0, 0, 400, 240);
        if (!bonusEnabled) {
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
        if (allowSpawn && player.health[0] < 20 && (frameCounter3 & 1L) == 0L) {
            redrawFlags |= 0x100;
        }

        // When no actor bar is shown and blinkTimer has run out, the timer restarts at 240 and
        // requests the 0x31 bits.
        if (((companion == null || (player.stateFlags & 0x200) == 0 || flagM) && (allowSpawn || (player.stateFlags & 4) == 0))
                && blinkTimer < 0) {
            blinkTimer = 240;
            redrawFlags |= 0x31;
        }
        if (enabledFlags[2]) {
            font.setPalette(2);
            font.drawString(screenGraphics, "Invincible!!!", 160, 3, 0);
        }

        setClipRect(screenGraphics, 0, 0, 400, 240);
    }

    private static void drawProgressMarkers(int startX, int startY, int selected, boolean blink) {
        int rowCount = 5;
        boolean blinkRow = blink;
        int selectedRow = selected;
        int rowY = 7;
        int rowX = 55;
        markerInactive.setFrame(8);
        markerInactive.y = rowY;
        itemIcon.setFrame(8);
        itemIcon.y = rowY;
        boolean active = true;
        // Once the selected row, or the blinking last-kill row, is reached, every later row uses
        // itemIcon. Earlier rows use markerInactive.
        for (int row = 0; row < 5; row++) {
            if (row == selectedRow || (row == killCount - 1 && blinkRow && frameCounter3 / 2L % 2L == 0L)) {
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
        int width = 400;
        int startY = top;
        int unused = 0;
        // The band's height is the absolute distance between top and bottom, so their order does
        // not matter.
        drawGradientRect(screenGraphics, 0, startY, Math.abs(width), Math.abs(endY - startY), 0x76D218, 0x106D41, true);
    }

    private static void drawValueText(int x, int y, int prefix, int key, int suffix) {
        font.setPalette(0);
        x -= 5;
        // A prefix or suffix of -1 is left out. fontPlain is used only when both are left out.
        if (prefix != -1) {
            if (suffix != -1) {
                font.drawString(screenGraphics, new StringBuffer().append(prefix).append(getString(key)).append(suffix).toString(), x, y - 1, 33);
                return;
            }
            font.drawString(screenGraphics, new StringBuffer().append(prefix).append(getString(key)).toString(), x, y - 1, 33);
            return;
        }
        if (suffix != -1) {
            font.drawString(screenGraphics, new StringBuffer().append(getString(key)).append(suffix).toString(), x, y - 1, 33);
            return;
        }
        fontPlain.drawString(screenGraphics, getString(key), x, y - 1, 33);
    }

    private static void drawPlayerOverlays() {
        int sx;
        int sy;
        // Nothing is overlaid during cutscenes, after game over or when drawing is disabled.
        if (!canDraw || gameOver || cutsceneTimer != 0 || exitRequested2) {
            return;
        }
        if (gameState == 7 || bonusEnabled) {
            setClipRect(screenGraphics, 0, 230, 43, 10);
            int barX = 40;
            int barY = 15;
            if ((redrawFlags & 0x100) == 0 || gameState == 8) {
                setClipRect(screenGraphics, 0, 0, 400, 240);
                sprites[18].drawFrame(screenGraphics, 22, 15, 40, 0, 0, 0);
                // The clip width follows the health fraction. For example, 50 of 100 shows 22 of
                // the 43 pixels.
                setClipRect(screenGraphics, 16, 40, 43 * player.health[0] / player.health[1] + 1, 12);
                if (player.health[0] > 0) {
                    sprites[18].drawFrame(screenGraphics, 23, 15, 40, 0, 0, 0);
                }
            }
            setClipRect(screenGraphics, 0, 0, 400, 240);
            setClipRect(screenGraphics, 0, 0, 400, 240);
            screenGraphics.setColor(0xB200BD);
            fillRectMirrored(screenGraphics, 9, 4, 30, 30);
            screenGraphics.setColor(0xB0909);
            fillRectMirrored(screenGraphics, 10, 5, 28, 28);
            screenGraphics.setColor(0x6D2973);
            drawLineMirrored(screenGraphics, 24, 5, 24, 32);
            drawLineMirrored(screenGraphics, 10, 19, 37, 19);
        }

        if (npcLayer != null) {
            for (int tile = 0; tile < tileIndices.length; tile++) {
                int slot = tileIndices[tile] & 0x1f;
                if (npcLayer[slot] != null) {
                    short[] segments = npcLayer[slot];
                    for (int s = 0; s < segments.length; s += 6) {
                        // Each segment takes six shorts. Entry 3 carries the owning tile in its
                        // high byte and a cryptKey index in its low nibble. Negative entries are
                        // skipped.
                        if (segments[s + 3] >= 0 && cryptKey[segments[s + 3] & 0xf] != 0 && (segments[s + 3] >> 8) == tile) {
                            sx = segments[s] + tileOffsetX(tile);
                            sy = segments[s + 1] + tileOffsetY(tile);
                            screenGraphics.setColor(0xFF8000);
                            setClipRect(screenGraphics, 0, 0, 400, 240);
                            drawRadarMarker(sx - cameraX3, sy - cameraY2, false);
                        }
                    }
                }
            }
        }

        if (confirmed2 && hotspots != null) {
            for (int row = 0; row < hotspots.length; row++) {
                if (hotspots[row] != null) {
                    int[] points = hotspots[row];
                    for (int p = 0; p < points.length; p += 5) {
                        // The colour cycles from cyan to red every 16 frames; frame 15 gives pure
                        // red.
                        int shade = (int) ((255L * (frameCounter3 & 0xFL)) / 15L);
                        screenGraphics.setColor(shade, 255 - shade, 255 - shade);
                        setClipRect(screenGraphics, 0, 0, 400, 240);
                        // Each hotspot takes five ints. Entry 4 packs width in its low 16 bits and
                        // height in its high 16 bits, so the marker lands at the centre.
                        int px = points[p] + tileOffsetX(p) + (points[p + 4] & 0xFFFF) / 2;
                        int py = points[p + 1] + tileOffsetY(p) + (points[p + 4] >>> 16) / 2;
                        drawRadarMarker(px - cameraX3, py - cameraY2, true);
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
            int absX = worldX + cameraX3;
            int absY = worldY + cameraY2;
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
            int dx = worldX + cameraX3 - (player.posX >> 8);
            int dy = worldY + cameraY2 - (player.posY >> 8);
            sx = dx * 17 / pixelWidth;
            sy = dy * 17 / pixelHeight;
            int distSq;
            // 169 is 13 squared. Points outside that radius are dropped unless clamp is set, in
            // which case both axes are scaled by 14 / atan2Angle(distSq) to pull them back toward
            // the rim.
            if ((distSq = sx * sx + sy * sy) >= 169) {
                if (!clamp) {
                    return;
                }
                sx = sx * 14 / atan2Angle(distSq);
                sy = sy * 14 / atan2Angle(distSq);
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
}
