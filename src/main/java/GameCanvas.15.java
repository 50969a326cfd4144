import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state kept in static fields: actor lists in slots, the tile map, a wrapping tile cache and
 * the effect list.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int cycle;
    private static byte[] byteTable;
    private static byte[] byteBuffer;
    private static byte[] byteStore;
    static short[] shortTable;
    private static byte[] byteCache;
    private static int counter;
    static boolean effectsEnabled;
    private static int timer;
    private static int offset;
    private static int span;
    private static int currentIndex;
    private static int total;
    private static int mode;
    static Graphics screenGraphics;
    static byte[] keyStates;
    private static long storedTime;

    /** Per tile block: entries of five shorts (x, y, frame, flags, owner cell). */
    private static short[][] animFramesB;
    static short[][] shortGrid;
    static byte[][] levelData;
    static Sprite[] sprites;
    static int key;
    static int viewOffsetX;
    static int viewOffsetY;
    static Actor player;
    static byte levelIndex;
    static Actor targetActor;
    static Actor lockActor;
    static boolean gameOver;
    static boolean lockedOn;
    public static int stateFlags;
    static int difficulty;
    static boolean inCutscene;
    static int cameraX;
    static int cameraY;
    private static int viewportSize;
    private static int attackCooldown;
    private static int attackTimer;
    private static int playerOffsetX;
    private static int playerOffsetY;
    private static int playerWidth;
    private static int playerHeight;
    private static byte livesLeft;
    private static short chargeThreshold;
    private static Actor effectActor;
    static final Actor[] actorBuckets;

    /** Four ints per entry: x, y, type and time; an x of -1 marks a free entry. */
    private static final int[] effectList;
    private static Sprite tileImageSet;

    /** 2-bit tile types, four per byte. */
    private static byte[] tileTypes;
    private static byte[] tileImageIndex;
    private static byte[] tileImagePalette;
    private static int tileColumns;
    private static int tileRows;
    private static int tileBytes;
    static int pixelWidth;
    static int pixelHeight;
    static byte[] tileIndices;
    static int mapWidth2;
    private static int mapHeight;

    /** Head slot of each actor list (0 = empty list). */
    private static int[] counters;
    /**
     * Head of the chain of free slots, 0 when none is left. In a free slot, nextIndex holds the
     * next free slot as a plain number, not a packed prev/next pair.
     */
    private static int freeSlot;

    /** Per slot: previous slot in the high byte, next slot in the low byte. */
    private static int[] nextIndex;
    /**
     * Indexed by slot. Slot 0 is never handed out, since 0 marks both an empty list and the end of
     * the free chain.
     */
    private static Actor[] actors;
    private static Image backBufferImage;
    static Graphics backBuffer;
    private static int cursorSlotX;
    private static int cursorSlotY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudScale;
    private static int hudAlpha;
    private static int[] bonusValues;
    private static int areaWidth;
    private static int areaHeight;
    private static int cellScaleX;
    private static int cellScaleY;
    private static int[] bounds;
    static int cameraBaseX;
    static int cameraBaseY;
    static int cameraOffsetX;
    static int cameraOffsetY;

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
                    if ((frame = effectList[n + 3] / 70) >= sprites[22].frameCount(0)) {
                        effectList[n] = -1;
                    } else {
                        sprites[22].drawAnimation(screenGraphics, 0, frame, x, y, 0, 0, 0);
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
                    screenGraphics.setColor(0xffff00 + randomBetween(40, 256));
                    final int radius = (effectList[n + 3] / 80) * randomBetween(1, 4);
                    for (int k = 0; k < 5; k++) {
                        // Picks five of the 16 directions, three apart. The entry offset n rotates
                        // the pattern, so neighbouring entries differ.
                        final int dir = (k * 3 + n) & 0xf;
                        fillRectMirrored(screenGraphics, x + Actor.directions[dir << 1] * radius,
                                y + Actor.directions[(dir << 1) + 1] * radius, 2, 2);
                    }
                } else if (effectList[n + 2] == 3) {
                    final int frame;
                    if ((frame = effectList[n + 3] / 100) >= sprites[21].frameCount(26)) {
                        effectList[n] = -1;
                    } else {
                        sprites[21].drawAnimation(screenGraphics, 26, frame, x, y, 0, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Pushes and damages the actors in range of an explosion at x/y.
     * Lists 2 and 3 are checked (only list 2 for zero power); outside cutscenes the player is checked too.
     */
    static void pushNearbyActors(final int x, final int y, final int var, final int r, final Actor referenceActor) {
        boolean playerChecked = false;
        int endList = 3;
        if (var == 0) {
            endList = 2;
        }
        for (int listIndex = 2; listIndex <= endList; listIndex++) {
            Actor checkForFall = actorBuckets[listIndex];
            while (checkForFall != null) {
                // Positions are fixed point; differences are taken in whole pixels.
                final int n = checkForFall.x - x >> 8; // Difference in x.
                final int rr = checkForFall.y - y >> 8; // Difference in y.

                // There is no push direction here, so the actor takes neither force nor damage.
                if (n == 0 && rr == 0) {
                    // Actor is at the explosion center.
                    checkForFall = checkForFall.next;
                    continue;
                }

                // Squared distances avoid a square root. r is fixed point, so exp is the squared
                // radius in pixels.
                final int distance = n * n + rr * rr;
                final int exp = (r >> 8) * (r >> 8);
                if (distance < exp) {
                    // Multiplication and division run left to right before the shift, so this is
                    // (stat * (exp - distance) / (exp * cycle) * var) * 2 / 3. It reaches 0 at the
                    // edge of the radius.
                    final int force = (Actor.baseStats[0][6] * (exp - distance) / (exp * cycle) * var << 1) / 3;
                    // The force is split by each axis's Manhattan share and turned back into fixed
                    // point. With n 3 and rr 4, dx = force * 3 / 8 << 8 and dy = force * 4 / 8 <<
                    // 8.
                    final int dx = force * n / (Math.abs(n) + Math.abs(rr) + 1) << 8;
                    final int dy = force * rr / (Math.abs(n) + Math.abs(rr) + 1) << 8;

                    if (listIndex == 3) {
                        if (dx != 0 || dy != 0) {
                            if (checkForFall.info[0] == 7) {
                                checkForFall.setState((byte) 9, referenceActor);
                            }
                            // A larger stats[8] damps the push. The + 1 keeps the divisor above
                            // zero, and the result is scaled by 3/4.
                            checkForFall.vx += dx / ((checkForFall.stats[8] >> 8) + 1) * 12 / 16;
                            checkForFall.vy += dy / ((checkForFall.stats[8] >> 8) + 1) * 12 / 16;
                            moveActor(checkForFall, referenceActor);
                        }
                        if (referenceActor == player) {
                            onPlayerHit(1);
                        }
                        // Damage falls linearly from var at the center to 0 at the radius. With
                        // var 20, exp 100 and distance 25 it is 15.
                        checkForFall.damage((exp - distance) * var / exp);
                    } else {
                        if (var > 0 && (dx != 0 || dy != 0)) {
                            checkForFall.flags &= ~0x18;
                            checkForFall.flags &= ~0x100;
                            checkForFall.flags &= ~0x200;
                            // Flag 0x400 makes updateActorList update this actor in its first
                            // pass.
                            if (checkForFall.info[0] != 4) {
                                checkForFall.flags |= 0x400;
                            }
                            if (checkForFall.info[0] == 5) {
                                lockedOn = false;
                                lockActor = null;
                                targetActor = null;
                                key = 0;
                            }
                            moveActor(checkForFall, referenceActor);
                            // Face along the stronger push axis.
                            if (checkForFall.info[0] == 9) {
                                if (Math.abs(checkForFall.vx) > Math.abs(checkForFall.vy)) {
                                    if (checkForFall.vx > 0) {
                                        checkForFall.info[1] = 0;
                                    } else {
                                        checkForFall.info[1] = 8;
                                    }
                                } else if (checkForFall.vy > 0) {
                                    checkForFall.info[1] = 12;
                                } else {
                                    checkForFall.info[1] = 4;
                                }
                            }
                            checkForFall.refreshAnimation();
                        }
                        if (referenceActor == player) {
                            onPlayerHit(1);
                        }
                        // 0xa sits in the low bits, with the amount shifted above them. The amount
                        // is positive only while distance < exp / 3: var 20, exp 100, distance 25
                        // gives (100 - 75) * 20 / 100 = 5.
                        checkForFall.hit(0xa | Math.max(0, (exp - distance * 3) * var / exp) << 8, referenceActor);
                    }
                }
                // The player is checked once, after the end of a list.
                if (playerChecked && checkForFall == player) {
                    checkForFall = null;
                    continue;
                }
                checkForFall = checkForFall.next;
                // In cutscenes the player is never appended.
                if (!playerChecked && checkForFall == null && !inCutscene) {
                    checkForFall = player;
                    playerChecked = true;
                }
            }
        }
    }

    /**
     * Moves an actor, keeping its position, direction and velocity unless it gets blocked.
     */
    private static void moveActor(final Actor actor, final Actor ef) {
        final int _x = actor.x;
        final int _y = actor.y;
        final int dx = actor.vx;
        final int dy = actor.vy;
        final int jp = actor.jumpPower;
        final int jf = actor.jumpFrame;
        final byte fl = actor.info[1];
        final int dz = actor.z;
        // reset() wipes the actor. Only position, facing and z are put back before the blocked
        // test.
        actor.reset();
        actor.x = _x;
        actor.y = _y;
        actor.info[1] = fl;
        actor.z = dz;
        // The blocked test runs before the velocity is restored, so a blocked actor is destroyed
        // without it.
        if (actor.isBlocked(false)) {
            actor.destroy(0);
            return;
        }
        actor.vx = dx;
        actor.vy = dy;
        actor.jumpPower = jp;
        actor.jumpFrame = jf;
        if (actor.info[0] == 7) {
            actor.setState((byte) 9, ef);
        }
    }

    /**
     * Clears the tile sprite and the tile types.
     */
    private static void clearTileImageSet() {
        tileImageSet = null;
        tileTypes = null;
    }

    /**
     * Clears all tile image data.
     */
    private static void clearTileImageData() {
        // tileTypes is cleared only while tileImageIndex is set.
        if (tileImageIndex != null) {
            tileImageIndex = null;
            tileImagePalette = null;
            tileTypes = null;
        }
    }

    /**
     * Converts a cell index to its x coordinate.
     */
    static int cellXOf(final int cellId) {
        // The result is in pixels, not fixed point. With mapWidth2 10, cell 23 is column 3, so x =
        // 3 * pixelWidth.
        return cellId % mapWidth2 * pixelWidth;
    }

    /**
     * Converts a cell index to its y coordinate.
     */
    static int cellYOf(final int cellId) {
        return cellId / mapWidth2 * pixelHeight;
    }

    /**
     * Returns the cell index for a map position (clamped to the last cell).
     */
    static int cellIndexAt(final int x, final int y) {
        // x and y are fixed point; pixelWidth and pixelHeight are cell sizes in pixels. Only the
        // upper end is clamped.
        if ((x / pixelWidth >> 8) + (y / pixelHeight >> 8) * mapWidth2 >= tileIndices.length) {
            return tileIndices.length - 1;
        }
        return (x / pixelWidth >> 8) + (y / pixelHeight >> 8) * mapWidth2;
    }

    /**
     * Returns the tile block index for a map position.
     */
    static int tileIndexAt(final int x, final int y) {
        // Only the low 5 bits name the tile block, so there are at most 32 blocks.
        return tileIndices[cellIndexAt(x, y)] & 0x1f;
    }

    /**
     * Returns the 2-bit tile type for a map position; 3 outside the map.
     */
    static int tileTypeAt(final int x, final int y) {
        if (x >= 0 && y >= 0) {
            // Tiles are 16 pixels, and each cell holds tileColumns by tileRows tiles.
            final int col = (x >> 8) / 16;
            final int row = (y >> 8) / 16;
            if (col < tileColumns * mapWidth2 && row < tileRows * mapHeight) {
                final int blockX = col / tileColumns;
                final int blockY = row / tileRows;
                final int subX = col % tileColumns;
                final int subY = row % tileRows;
                final int cell = blockX + blockY * mapWidth2;
                final int sId = tileIndices[cell] & 0x1f;
                final int sub = subX + subY * tileColumns;
                // Each block owns tileBytes tile entries. The first entry of a byte is in its top
                // two bits, so tId 5 reads byte 1 shifted right by 4.
                final int tId = sId * tileBytes + sub;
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
            if (((actor = actors[i]).flags & 0x400) == 1024) {
                if (inCutscene && attackTimer == 0 && index == 1 && keyStates[6] > 0 && !gameOver && player.charge >= chargeThreshold) {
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
            // set or in cutscenes, and never gets hardMode set.
            if ((actor = actors[i]) == player && (player.flags & 0x400) != 1024) {
                if ((player.flags & 0x100) == 0 && !inCutscene) {
                    player.update();
                }
            } else if ((actor.flags & 0x400) == 0) {
                if (inCutscene && attackTimer == 0 && index == 1 && keyStates[6] > 0 && !gameOver && player.charge >= chargeThreshold) {
                    drawCrosshair();
                    actor.update();
                    checkHoverTarget(actor);
                } else {
                    // hardMode is rewritten before every update from the current difficulty.
                    if (difficulty == 3) {
                        actor.hardMode = true;
                    } else {
                        actor.hardMode = false;
                    }
                    actor.update();
                }
            }
        } while ((i = nextIndex[i] & 0xff) != head);

        // Special shot.
        if (inCutscene && index == 1 && attackTimer == 0 && keyStates[6] > 0 && !gameOver && player.charge >= chargeThreshold) {
            if (effectActor != null) {
                effectActor.hit(10246, player);
            } else {
                addEffect(cameraOffsetX + playerOffsetX + playerWidth / 2, cameraOffsetY + playerOffsetY + playerHeight / 2, 0);
            }
            // The special shot uses up a life and the charge; the game ends when livesLeft reaches
            // 0.
            livesLeft--;
            player.charge = 0;
            if (livesLeft == 0) {
                gameOver = true;
            }
            attackCooldown = 48;
            player.vx = 0;
            player.vy = 0;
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

            // Inserts between pp, the slot before i, and i. Slot numbers must fit in 8 bits for
            // this packing.
            final int pp = nextIndex[i] >>> 8;
            nextIndex[pp] = nextIndex[pp] & 0xff00 | objIndex;
            nextIndex[i] = objIndex << 8 | nextIndex[i] & 0xff;
            nextIndex[objIndex] = pp << 8 | i;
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
        final int flag = nextIndex[slot];
        int nn = flag & 0xff;
        int pp = flag >>> 8;

        // Single actor.
        if (pp == nn) {
            return;
        }

        // Only y is compared here, while addActorToList orders by sortKey().
        final int key = actors[slot].y;
        int head = counters[index];

        // Moves backward only when the previous actor is lower; the head slot never moves
        // backward.
        if (slot != head && actors[pp].y > key) {
            // Unlink.
            nextIndex[pp] = nextIndex[pp] & 0xff00 | nn;
            nextIndex[nn] = pp << 8 | nextIndex[nn] & 0xff;

            // Move backward.
            for (; actors[pp].y > key; pp = nextIndex[pp] >>> 8) {
                if (pp == head) {
                    counters[index] = slot;
                    pp = nextIndex[pp] >>> 8;
                    break;
                }
            }

            final int nt = nextIndex[pp] & 0xff;
            nextIndex[pp] = nextIndex[pp] & 0xff00 | slot;
            nextIndex[nt] = slot << 8 | nextIndex[nt] & 0xff;
            nextIndex[slot] = pp << 8 | nt;
            return;
        }
        if (nn != head && actors[nn].y < key) {
            // Unlink.
            nextIndex[pp] = nextIndex[pp] & 0xff00 | nn;
            nextIndex[nn] = pp << 8 | nextIndex[nn] & 0xff;
            // If the slot was head, nn takes over, so the walk below still stops at the start of
            // the list.
            if (slot == counters[index]) {
                counters[index] = nn;
                head = nn;
            }

            // Move forward.
            while (actors[nn].y < key && (nn = nextIndex[nn] & 0xff) != head) {
            }

            // The slot goes just before nn. When the walk wrapped to head, this puts it at the
            // tail.
            final int tl = nextIndex[nn] >>> 8;
            nextIndex[tl] = nextIndex[tl] & 0xff00 | slot;
            nextIndex[nn] = slot << 8 | nextIndex[nn] & 0xff;
            nextIndex[slot] = tl << 8 | nn;
        }
    }

    /**
     * Removes a slot from the specified list and returns it to the free slots.
     */
    static void freeActorSlot(final byte listIndex, final byte index) {
        // A negative list index or slot 0 is ignored.
        if (listIndex >= 0 && index != 0) {
            final int tm = nextIndex[index];
            final int nt = tm & 0xff;
            final int pp = tm >>> 8;

            // Single element.
            if (pp == index) {
                counters[listIndex] = 0;
            } else {
                nextIndex[pp] = nextIndex[pp] & 0xff00 | nt;
                nextIndex[nt] = pp << 8 | nextIndex[nt] & 0xff;

                // First slot.
                if (index == counters[listIndex]) {
                    counters[listIndex] = nt;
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

        if (hudScale != 1) {
            // Scales are 8.8 fixed point; 256 means one pixel per tile and is the cap. 102400 is
            // 400 * 256: a map 800 tiles wide gets 128, two tiles per pixel, and one 100 wide
            // would get 1024, capped to 256. 48128 is 188 * 256.
            cellScaleX = 102400 / (mapWidth2 * tileColumns);
            cellScaleY = 48128 / (mapHeight * tileRows);
            if (cellScaleX > 256) {
                cellScaleX = 256;
            }
            if (cellScaleY > 256) {
                cellScaleY = 256;
            }

            // Tile blocks are laid out side by side, wrapping after 416 / tileColumns blocks per
            // row.
            final int tilesPerRow = 416 / tileColumns;
            for (int tile = 0; tile < tileImageIndex.length / tileBytes; tile++) {
                final int bx = tile % tilesPerRow * tileColumns;
                final int by = tile / tilesPerRow * tileRows;
                for (int tx = 0; tx < tileColumns; tx++) {
                    for (int ty = 0; ty < tileRows; ty++) {
                        final int aa = tileImageIndex[tile * tileBytes + tx + ty * tileColumns] & 0xff;
                        // The colour is bonusValues indexed by the 2-bit tile type of the tile's
                        // frame index.
                        backBuffer.setColor(bonusValues[tileTypes[aa / 4] >> ((3 - (aa & 3)) << 1) & 3]);
                        fillRectMirrored(backBuffer, bx + tx * cellScaleX / 256, by + ty * cellScaleY / 256, 1, 1);
                    }
                }
            }
        }

        // -1 forces the next drawMapView to redraw the whole cache.
        cursorSlotX = -1;
        cursorSlotY = -1;
    }

    /**
     * Redraws a rectangle of tiles into the tile cache.
     */
    private static void redrawCacheRegion(int startX, int startY, int endX, int endY) {
        // Only the ends are clamped. Tiles before the map start are drawn in the flat colour by
        // drawCacheTile.
        if (endX > mapWidth2 * tileColumns) {
            endX = mapWidth2 * tileColumns;
        }
        if (endY > mapHeight * tileRows) {
            endY = mapHeight * tileRows;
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
     * Updates the tile cache for the current camera; in cutscenes the visible tiles are drawn directly.
     */
    private static void drawMapView() {
        if (inCutscene) {
            // Camera positions are in pixels. The visible tiles are drawn at camera-relative
            // positions, with spare tiles each way.
            final int startX = (cameraX + cameraBaseX) / 16;
            final int startY = (cameraY + cameraBaseY) / 16;
            // viewportSize 240 gives 239 / 16 + 2 = 16 tiles each way.
            final int count = (viewportSize - 1) / 16 + 2;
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
        if (hudScale != hudAlpha) {
            cursorSlotX = -1;
            cursorSlotY = -1;
            buildTileCache();
            hudAlpha = hudScale;
        }

        // With scale 22 the cache stays as buildTileCache left it.
        if (hudScale == 22) {
            return;
        }

        // hudWidth and hudHeight hold the previous call's camera base in pixels.
        final int reX = cameraBaseX;
        final int reY = cameraBaseY;
        final int startX = reX / 16;
        final int startY = reY / 16;
        final int endX = hudWidth / 16;
        final int endY = hudHeight / 16;

        // The cache has not moved by a whole tile.
        if (startX == cursorSlotX && startY == cursorSlotY) {
            hudWidth = reX;
            hudHeight = reY;
            return;
        }

        // The whole 26 by 16 tile window is redrawn on first use or after a move of at least the
        // cache size. && binds before ||.
        if (cursorSlotX == -1 && cursorSlotY == -1 || Math.abs(startX - endX) >= 26 || Math.abs(startY - endY) >= 16) {
            redrawCacheRegion(startX, startY, startX + 26, startY + 16);
        } else {
            // Redraw only the column and row strips that came into view.
            final int startAX = reX >= hudWidth ? endX : startX;
            final int startAY = reY >= hudHeight ? endY : startY;
            final int endAX = startX + endX - startAX;
            final int endAY = startY + endY - startAY;

            int minx = hudWidth < reX ? startAX + 26 : startAX;
            int maxx = minx - startAX + endAX;
            // An empty range after a move is widened by one tile in the direction of the move.
            if (minx == maxx) {
                if (reX > hudWidth) {
                    minx--;
                } else if (reX < hudWidth) {
                    maxx++;
                }
            }
            int miny;
            int maxy = miny = hudHeight <= reY ? endAY : startAY;
            redrawCacheRegion(minx, miny, maxx, maxy + 16);

            minx = endAX;
            maxx = startAX + 26;
            miny = hudHeight < reY ? startAY + 16 : startAY;
            maxy = hudHeight < reY ? endAY + 16 : endAY;
            if (miny == maxy) {
                if (reY > hudHeight) {
                    miny--;
                } else if (reY < hudHeight) {
                    maxy++;
                }
            }
            redrawCacheRegion(minx, miny, maxx, maxy);
        }

        // Remembers the tile origin now held in the cache.
        cursorSlotX = startX;
        cursorSlotY = startY;
        hudWidth = reX;
        hudHeight = reY;
    }

    /**
     * Draws one 16x16 tile and its tile animations into the cache.
     */
    private static void drawCacheTile(final int x, final int y) {
        final int tid;
        // Outside the map the id is -1 and a flat colour is drawn.
        if (x < mapWidth2 * tileColumns && x >= 0 && y < mapHeight * tileRows && y >= 0) {
            final int sx = x / tileColumns;
            final int sy = y / tileRows;
            final int tx = x % tileColumns;
            final int ty = y % tileRows;

            final int sId = tileIndices[sx + sy * mapWidth2] & 0x1f;
            final int sub = tx + ty * tileColumns;

            // Flip bits are two per tile, four per byte, so each block has tileBytes / 4 bytes and
            // tileBytes must be a multiple of 4.
            final int paletteIndex = sId * (tileBytes / 4);
            final int frameIndex = tileImageIndex[sId * tileBytes + sub] & 0xff;
            final int paletteOffset = tileImagePalette[paletteIndex + sub / 4] >>> ((3 - sub % 4) << 1) & 3;

            // Frame in the low 16 bits, flip flags above.
            tid = frameIndex | paletteOffset << 16;
        } else {
            tid = -1;
        }

        final int si = tid & 0xffff;
        final int sf = tid >> 16;
        final int px = x << 4;
        final int py = y << 4;
        int dx;
        int dy;

        if (!inCutscene) {
            // The cache position wraps at 26 by 16 tiles; in cutscenes it is relative to the
            // camera instead.
            dx = x % 26 << 4;
            dy = y % 16 << 4;
        } else {
            dx = px - (cameraX + cameraBaseX);
            dy = py - (cameraY + cameraBaseY);
        }

        // Everything in the cache is drawn one tile higher; drawWrappedSprite applies the same 16.
        dy -= 16;

        // Offset from map pixels to the cache position. It is taken before the flip shifts, so the
        // clip and overlays use the unflipped position.
        final int oldX = px - dx;
        final int oldY = py - dy;

        if (tid == -1) {
            backBuffer.setColor(0xbbbbdd);
            fillRectMirrored(backBuffer, dx, dy, 16, 16);
        } else {
            // Flipped tiles are anchored at the far edge, hence the 16-pixel shift.
            if ((sf & 1) != 0) {
                dx += 16;
            }
            if ((sf & 2) != 0) {
                dy += 16;
            }
            tileImageSet.drawTile(backBuffer, si, dx, dy, sf, 0, 0);
        }

        if (animFramesB == null) {
            return;
        }

        final short[][] anim = animFramesB;
        // Converts back to fixed point for cellIndexAt.
        final int tm2 = cellIndexAt(px << 8, py << 8);
        final int ta = tileIndices[tm2] & 0x1f;
        if (anim[ta] == null) {
            return;
        }

        final Sprite[] spriteSet = sprites;
        final byte level = levelIndex;
        final Sprite spr = spriteSet[19];
        final int aroundMapXPos = cellXOf(tm2);
        final int aroundMapYPos = cellYOf(tm2);

        // Clipping to this tile lets an overlay spanning several tiles be drawn piece by piece as
        // each tile is redrawn.
        setClipRect(backBuffer, px - oldX, py - oldY, 16, 16);

        for (int anI = 0; anI < anim[ta].length; anI += 5) {
            final short owner;
            // A negative owner draws the overlay in every cell using this block; otherwise it is
            // drawn only in the owner cell.
            if ((owner = anim[ta][anI + 4]) < 0 || owner == tm2) {
                final int ax = anim[ta][anI] + aroundMapXPos;
                final int ay = anim[ta][anI + 1] + aroundMapYPos;
                final short sid = anim[ta][anI + 2];
                final short flag = anim[ta][anI + 3];
                final int aw = spr.frameWidth(sid);
                final int ah = spr.frameHeight(sid);
                // Skips overlays that do not overlap this tile.
                if (ax < px + 16 && ax + aw > px && ay < py + 16 && ay + ah > py) {
                    spr.drawFrame(backBuffer, sid, ax - oldX, ay - oldY, flag);
                }
            }
        }
        backBuffer.setClip(0, 0, 256, 416);
    }

    /**
     * Copies an area of the cache to the screen, rotated by 90 degrees.
     */
    private static void blitCache(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // The source rectangle is cut to areaWidth by areaHeight; an empty result draws nothing.
        if (srcX < 0) {
            width += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            height += srcY;
            srcY = 0;
        }
        if (srcX + width > 0 + areaWidth) {
            width = 0 + areaWidth - srcX;
        }
        if (srcY + height > 0 + areaHeight) {
            height = 0 + areaHeight - srcY;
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
            sprt.drawAnimation(backBuffer, 0, 0, drawX, drawY, 0, 0, 0);
        }
        if (right > splitX && top < splitY) {
            setClipRect(backBuffer, 0, wrapY, wrapX, splitY);
            sprt.drawAnimation(backBuffer, 0, 0, drawX - 416, drawY, 0, 0, 0);
        }
        if (right > splitX && bottom > splitY) {
            setClipRect(backBuffer, 0, 0, wrapX, wrapY);
            sprt.drawAnimation(backBuffer, 0, 0, drawX - 416, drawY - 256, 0, 0, 0);
        }
        if (left < splitX && bottom > splitY) {
            setClipRect(backBuffer, wrapX, 0, splitX, wrapY);
            sprt.drawAnimation(backBuffer, 0, 0, drawX, drawY - 256, 0, 0, 0);
        }
        setClipRect(backBuffer, 0, 0, 256, 416);
    }
}
