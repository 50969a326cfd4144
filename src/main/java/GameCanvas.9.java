import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	static int distScale;
	private static int[] flags;
	private static byte[] extraData;
	private static int[] tileFlags;
	private static byte[] levelData2;
	private static byte[] textData;
	private static byte[] imageData;
	private static int[] aggroRanges;
	static byte[] animationData;
	private static byte[] byteBufferC;
	static short[] enemyPaths;
	private static short[] fallThresholds;
	static short[] heights;
	static short[] damageTable;
	static short[] frameYs;
	private static String dataTag;
	private static Random random;
	private static int[] frameTimes;
	private static short menuSelection;
	private static byte[] byteBuffer;
	private static int[] cachedIds;
	private static boolean soundEnabled;
	private static Player musicPlayer;
	private static ByteArrayInputStream[] soundStreams;
	private static int cameraY;
	private static int frameCounter2;
	static int gameState;
	private static boolean finished2;
	private static String statusText;
	static boolean copCensor;
	private static Sprite currentScreen;
	public static Sprite activeScreen;
	private static Image cursorImage;
	private static int boardY;
	static Graphics screenGraphics;
	static byte[] keyStates;
	private static long frameStart;
	private static boolean fireHeld;
	static int[][] cellData;
	static int[][] hotspots;
	private static byte[] bitmapData;
	static boolean collisionOn;
	static int actionCount2;
	static int cameraOffsetX3;
	private static int scrollX;
	static int animTick2;
	public static boolean gameOver;
	private static boolean[] enabledFlags;
	static Actor player;
	static byte levelIndex;
	static byte cursorX;
	static byte ammo;
	static byte lives;
	static short bulletX;
	static final int[] itemIcons;
	static short baseWeapon;
	static Actor chargeEffect;
	static Actor companion;
	static Actor chaseSprite;
	private static Actor lastHitSprite;
	private static Actor aimSprite;
	static int choice;
	static int killCount;
	private static int cameraOffsetX2;
	private static int cameraOffsetY2;
	static boolean allowSpawn;
	static boolean falling;
	static boolean flagL;
	static boolean lockedOn;
	static boolean confirming;
	static int currentLevel;
	private static long bonusTimer2;
	private static boolean flagT;
	private static byte[] keyBuffer;
	public static int redrawFlags;
	static boolean confirmed2;
	private static short[] speedTable;
	static int levelIndex2;
	static int boxWidth;
	private static int boxOffsetX;
	private static int boxOffsetY;
	private static int boxColor;
	private static int boxAlpha;
	static boolean closing;
	static boolean battleActive;
	static boolean backRequested;
	static Actor activeSprite2;
	private static String messageText2;
	private static int hpCur;
	private static int lastMoveY;
	private static int cutsceneTimer;
	private static boolean blockInput;
	private static byte chaseTarget;
	static boolean canDraw;
	private static int budgetLimit;
	private static int mapWidth;
	private static int mapHeight2;


	private static void updateGameLogic() {
		player.x = Math.max(1, player.x);
		// Positions are fixed point with 8 fractional bits. Subtraction binds tighter than <<, so
		// mapWidth 320 gives a limit of 319 << 8 = 81664.
		player.x = Math.min(player.x, mapWidth - 1 << 8);
		player.y = Math.max(1, player.y);
		player.y = Math.min(player.y, mapHeight2 - 1 << 8);
		refreshTileSlots();
		if (shouldSkipFrame())
			return;
		if (killCount > 0) {
			// Redraws while the accumulator is between -100 and -1.
			if (cameraOffsetY2 < 0 && 100 >= -cameraOffsetY2)
				redrawFlags |= 0x10;
			if (!collisionOn) {
				cameraOffsetY2 += 100;
				// The accumulator gains 100 per frame, so cameraOffsetX2 loses one unit every
				// fourth frame. killCount then drops while cameraOffsetX2 is below the threshold
				// of the level beneath it.
				while (cameraOffsetY2 >= 400) {
					int step = 1;
					cameraOffsetX2--;
					int j = killCount;
					// The killCount >= 1 guard keeps the index tileFlags[killCount - 1] from
					// reaching -1.
					while (killCount >= step && cameraOffsetX2 < tileFlags[killCount - 1]) {
						killCount--;
					}
					if (killCount <= 0) {
						cameraOffsetX2 = 0;
						killCount = 0;
					}
					if (j != killCount) {
						redrawFlags |= 0x10;
						if (killCount != 0)
							addMessage((new StringBuffer()).append(getString(56)).append(killCount).toString(), 0, true);
					}
					budgetLimit = imageData[killCount];
					cameraOffsetY2 -= 400;
				}
			}
		}
		if (falling || confirming) {
			chargeEffect = null;
			companion = null;
			player.setMode(0);
			updateCameraTarget();
			// The level is reloaded only after more than 30 frames of this state.
			if (actionCount2 > 30) {
				if (falling || confirming) {
					applyDamage(player.attrs[10], player.attrs[9]);
				}
				if (levelIndex2 == 0 && levelIndex != 1) {
					cursorX = 0;
					ammo = 49;
				} else if (falling) {
					// bitmapData has 11 bytes per level. Bytes 9 and 10 give the position after a
					// fall, bytes 7 and 8 after confirming.
					cursorX = bitmapData[levelIndex * 11 + 10];
					ammo = bitmapData[levelIndex * 11 + 9];
				} else if (confirming) {
					cursorX = bitmapData[levelIndex * 11 + 8];
					ammo = bitmapData[levelIndex * 11 + 7];
				}
				if (levelIndex2 == 0 && levelIndex == 0) {
					cursorX = 0;
					ammo = 56;
					loadAssets(true);
				} else if ((chaseTarget != -1 ? true : false) && (levelIndex2 != -1 || blockInput)) {
					ammo = chaseTarget;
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
				return;
			}
		} else if (!gameOver) {
			if (allowSpawn) {
				move: {
					if (lockedOn) {
						byte weaponSlot = player.attrs[3];
						if (flagL && player.timer > fallThresholds[weaponSlot]) {
							restoreTimers();
							flagL = false;
							redrawFlags |= 4;
							player.timer = 0;
						}
						if ((player.stateFlags & 8) != 0 && weaponSlot == 5) {
							int actrVal;
							if ((actrVal = findTouchedSlot()) >= 0) {
								int i1 = actrVal << 1;
								// For example, a direction entry of 1 with distScale 100 gives
								// (2048 * 100 / 100) >> 8 = 8. distScale must not be zero.
								int distX = (Actor.directionTable[i1] << 11) * 100 / distScale >> 8;
								int distY = (Actor.directionTable[i1 + 1] << 11) * 100 / distScale >> 8;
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
								if (aimSprite.y > mapHeight2 - 16 << 8)
									aimSprite.y = mapHeight2 - 16 << 8;
							}
							// Clears bits 3 and 4, then sets bit 3 again.
							player.stateFlags &= ~0x18; // 00011000
							player.stateFlags |= 8;
							if (keyStates[6] == 1) {
								cameraOffsetX3 = -30;
								player.perform(4, chargeEffect);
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
							if (TouchPad.enabled && TouchPad.isTouched(touchArea) && canDraw) {
								if (!flagL) {
									cycleSlot(1);
									chargeEffect = null;
									break move;
								}
							} else if (keyStates[11] < 0 && !flagL) {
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
							// levelIndex2 is replaced only while it is -1. The assignment inside
							// the condition keeps the found index.
							if (levelIndex2 == -1 && (levelIndex2 = findNearbyTarget()) != -1) {
								messageText2 = "";
								resetLevel();
								clearActorList(3, false);
								clearActorList(2, false);
								if (levelIndex2 != 0 || levelIndex != 0)
									playSound(3);
								resetView();
							}
							if ((companion = findNearestSprite(3, 6912)) != null) {
								player.lookAt(companion.getCenterX(), companion.getCenterY());
							}
							// on-screen touch area
							int touchArea[] = new int[4];
							touchArea[0] = 335;
							touchArea[1] = 50;
							touchArea[2] = 405;
							touchArea[3] = 95;
							flagT = false;
							if ((TouchPad.pressed || TouchPad.held || TouchPad.released) && TouchPad.isTouched(touchArea))
								flagT = true;
							// Short-circuiting means cycleSlot(1) only runs when the touch area is
							// hit, drawing is allowed, the game is running and flagL is clear. If
							// it lands on slot 5 the whole block is skipped. Otherwise the block
							// still runs with the new slot.
							if (!TouchPad.enabled || !TouchPad.isTouched(touchArea) || !canDraw || gameOver || flagL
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
											if (chargeEffect != null && chargeEffect.attrs[0] == 9
													&& !isWithinReach(player, chargeEffect, 15, 3)) {
												chaseSprite = chargeEffect;
												chargeEffect = null;
												lockedOn = false;
												scrollX = 0;
												// Bit 0x2000000 marks a running chase. It is cleared
												// with 0xfdffffff when the chase ends.
												player.stateFlags |= 0x2000000; // 00000010000000000000000000000000
											} else if (isWithinReach(player, chargeEffect, 15, 3)) {
												player.perform(4, chargeEffect);
											}
										} else if (chargeEffect != null && !chargeEffect.isInactive()) {
											player.perform(4, chargeEffect);
											cameraOffsetX3 = -30;
										}
									}
								} else if (keyStates[6] != 0) {
									player.stateFlags &= ~0x18; // 00011000
									player.stateFlags |= 8;
									player.halt();
									cameraOffsetX3 = -30;
									moveActorTo(player.x, player.y, 0, 12288, player);
									if (player.attrs[3] == 5) {
										addMessage(getString(89), 0, true);
										spawnAimTarget();
										keyStates[6] = 0;
										break move;
									}
								}
								if ((chargeEffect != null || (player.stateFlags & 8) != 0) && cameraOffsetX3 > 30) {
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
								int slotIndex;
								if ((slotIndex = findTouchedSlot()) >= 0) {
									if (slotIndex != player.attrs[1])
										bonusTimer2 = frameStart;
									if (chargeEffect != null && !isInSector(player, chargeEffect, slotIndex)) {
										chargeEffect = null;
									}
									player.stateFlags &= ~0x18; // 00011000
									player.setDirection(slotIndex);
									// 61439 is 0xEFFF, which clears only bit 12.
									player.maskFlags(61439);
									player.stateFlags &= ~8;
								} else if (player.getMoveState() != 0) {
									updateCameraTarget();
									player.setMode(0);
									player.halt();
									if (cameraOffsetX3 < 0)
										player.stateFlags &= ~0x18; // 00011000
								} else {
									player.halt();
								}
								if (chargeEffect != null && player.dx == 0 && player.dy == 0) {
									centerCameraOn(chargeEffect);
								}
								player.update();
								snapToTile(player.attrs[10], player.attrs[9]);
							}
						}
					} else if ((player.stateFlags & 0x400) != 0) {
						player.update();
						snapToTile(player.attrs[10], player.attrs[9]);
						updateCameraTarget();
					} else if (chaseSprite != null) {
						if (isWithinReach(player, chaseSprite, 15, 3)) {
							lockedOn = true;
							player.timer = player.timer + enemyPaths[0];
							player.perform(4, chaseSprite);
							cameraOffsetX3 = -30;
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
							boolean released = false;
							if (player.checkRelease())
								released = true;
							if (released) {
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
							companion.assign((byte) 0, null);
							player.stateFlags = 2;
							player.halt();
						} else {
							player.update();
							snapToTile(player.attrs[10], player.attrs[9]);
							if (companion != null) {
								player.perform(1, companion);
							}
						}
					}
				}
				// This equals max(stats[3], y), so y never drops below stats[3].
				player.y = Math.max(0, player.y - player.stats[3]) + player.stats[3];
			} else if (lockedOn) {
				if (boxWidth == 40 && (player.stateFlags & 0x800) != 0
						&& player.isInside(boxOffsetX, boxOffsetY, boxOffsetX + (boxColor << 8),
								boxOffsetY + (boxAlpha << 8))
						&& canPerformAction() && player.stats[0] > 0) {
					if (hpCur != -1 && lastMoveY != -1 && boxOffsetX == tileX(hpCur, lastMoveY)
							&& boxOffsetY == tileY(hpCur, lastMoveY)) {
						lastMoveY = -1;
						hpCur = -1;
					}
					player.stateFlags |= 4; // 00000000000000000000000000000100
					resetView();
				}
				if (boxWidth == 32 && (player.stateFlags & 0x800) != 0
						&& canPerformAction() && companion == activeSprite2) {
					activeSprite2 = null;
					resetView();
				}
				companion = null;
				choice = findHotspotIndex();
				if (player.stats[0] > 0 && !allowSpawn)
					playSound(4);
				if (!battleActive && keyStates[1] < 0 && !player.isActive() && player.speed == 0 && player.stats[0] > 0) {
					player.perform(2, null);
					stopSound();
				}
				if (levelIndex2 == -1 && player.isActive() && (levelIndex2 = findNearbyTarget()) != -1) {
					messageText2 = "";
					resetLevel();
					clearActorList(2, false);
					playSound(3);
					resetView();
				}
				if (Actor.targetDirection >= 0 && animTick2 >= 5) {
					if (player.attrs[1] != Actor.targetDirection) {
						player.turn(false);
					} else {
						Actor.targetDirection = -1;
						player.attrs[17] = 0;
					}
				} else {
					int slotIndex;
					if ((slotIndex = findTouchedSlot()) >= 0) {
						int diff;
						// A difference of 7 to 9 in either sign is treated as pointing roughly
						// backwards, so the player reverses instead of turning.
						if (Math.abs(diff = slotIndex - player.attrs[1]) >= 7 && Math.abs(diff) <= 9) {
							Actor.reversing = true;
							player.accelerate(-1);
							player.steer(0);
							if (player.speed < 0 && Actor.targetDirection != slotIndex) {
								player.accelerate(-1);
								animTick2 = 0;
							}
						} else {
							// Odd directions tolerate a difference of 1 before accelerating. Even
							// directions need an exact match, unless attrs[17] is at most 2.
							if (Math.abs(diff) <= (player.attrs[1] & 1) || player.attrs[17] <= 2) {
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
							player.attrs[17] = 0;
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
				player.attrs[5] = 0;
				if (Actor.actionRequested) {
					Actor.actionRequested = false;
					player.perform(2, null);
					stopSound();
				}
			}
		}
		if (chargeEffect != null && (chargeEffect.stateFlags & 0x20) == 32 && chargeEffect.attrs[0] != 6) { // 00000000000000000000000000100000
			applyLevelCharge(10);
		}

		if (chargeEffect == null || player.dx != 0 || player.dy != 0) {
			updateCameraTarget();
		}
		lastHitSprite = null;

		// With spawning on, zero hit points triggers action 8. Otherwise actionCount2 is reset
		// while no level index is set.
		if (!falling && player.stats[0] <= 0 && allowSpawn) {
			player.perform(8, null);
		} else if (!falling && player.stats[0] <= 0 && !allowSpawn && levelIndex2 == -1) {
			actionCount2 = 0;
		}
	}

	// The range arguments are not used; fixed bounds of 15 horizontally and 3 vertically apply.
	public static boolean isWithinReach(Actor first, Actor second, int rangeX, int rangeY) {
		if (first == null || second == null)
			return false;
		// Each actor gets a vertical band of plus or minus 3 pixels. They match when the centres
		// are at most 6 pixels apart; for example, 16 and 22 match, but 16 and 23 do not.
		int ay = first.y >> 8;
		int az = first.y >> 8;
		ay -= 3;
		az += 3;
		int by = second.y >> 8;
		int bz = second.y >> 8;
		by -= 3;
		bz += 3;
		if (az < by)
			return false;
		if (ay > bz)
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
		aimSprite.x += Actor.directionTable[player.attrs[1] << 1] * 82;
		aimSprite.y += Actor.directionTable[(player.attrs[1] << 1) + 1] * 82;
		chargeEffect = aimSprite;
		player.faceTowards(aimSprite);
	}

	static void applyLevelCharge(int i) {
		if (enabledFlags[2]) {
			return;
		}
		if (!allowSpawn && (player.stateFlags & 0x8000) != 0 || backRequested) { // 1000000000000000
			return;
		}
		if (i != 3 && !collisionOn) {
			return;
		}
		// A positive accumulator is reset so the decay in updateGameLogic starts over from zero.
		if (cameraOffsetY2 > 0)
			cameraOffsetY2 = 0;
		// Level 5 is the top; nothing can raise it further.
		if (killCount == 5)
			return;
		int prevLevel = killCount;
		if (i >= 9) {
			if (i == 12) {
				killCount++;
				cameraOffsetY2 = -100;
				// The forced raise for type 12 stops at 4.
				killCount = Math.min(killCount, 4);
				redrawFlags |= 0x10;
				cameraOffsetX2 = tileFlags[killCount];
				budgetLimit = imageData[killCount];
				playSound(11);
			} else if (killCount == 0) {
				killCount = 1;
				cameraOffsetY2 = -100;
				redrawFlags |= 0x10;
				cameraOffsetX2 = 90;
				addMessage((new StringBuffer()).append(getString(56)).append(killCount).toString(), 0, true);
				budgetLimit = imageData[killCount];
			}
		} else {
			// extraData holds 5 entries per charge type, indexed by the current killCount.
			cameraOffsetX2 += extraData[i * 5 + killCount];
			if (cameraOffsetX2 >= tileFlags[killCount]) {
				if (killCount == 0)
					cameraOffsetX2 = tileFlags[killCount] + 15;
				killCount++;
				cameraOffsetY2 = -100;
				redrawFlags |= 0x10;
				addMessage((new StringBuffer()).append(getString(56)).append(killCount).toString(), 0, true);
				budgetLimit = imageData[killCount];
				playSound(11);
			}
		}
		if (prevLevel < killCount)
			playSound(11);
	}

	static void triggerEvent(int i, int j) {
		applyEvent(i, j, true);
	}

	private static void applyEvent(int eventId, int amount, boolean playEffect) {
		String message = getString(eventId + 45);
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
			if ((value = itemIcons[slot]) == 0) {
				// A first pickup stores amount - 1 as the count and loads a full timer from
				// byteBufferC.
				value = amount - 1 << 16 | byteBufferC[slot];
				if (slot == player.attrs[3])
					flagL = true;
			} else {
				int low = value & 0xffff;
				int high = value >> 16;
				value = low + (Math.min(high + amount, 4095) << 16);
			}
			itemIcons[slot] = value;
			// slot is at most 5 here, so the weapon is upgraded automatically only to a higher
			// slot.
			if (allowSpawn && player.attrs[3] < slot && slot <= 5)
				player.attrs[3] = (byte) slot;
			redrawFlags |= 4;
			break;

		case 6:
			addScore(amount);
			addMessage((new StringBuffer()).append(tagFor(amount)).append(" ").append(getString(51)).toString(), 0, false);
			// Returning here skips the generic event message shown at the end.
			return;

		case 7:
			int index, bonus;
			// speedTable holds pairs; the second value of the pair chosen by applyDamage(0, 7) is
			// raised.
			speedTable[(index = applyDamage(0, 7) << 1) + 1] = (short) (speedTable[index + 1] + (bonus = applyDamage(1,
					16)));
			break;

		case 8:
			killCount--;

			redrawFlags |= 0x10;
			// The level never goes below 0, and the decay counter is reset with it.
			if (killCount <= 0) {
				cameraOffsetX2 = 0;
				killCount = 0;
			} else {
				cameraOffsetX2 = tileFlags[killCount];
				addMessage((new StringBuffer()).append(getString(56)).append(killCount).toString(), 0, true);
			}
			budgetLimit = imageData[killCount];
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
		if (!confirmed2)
			return -1;
		if (battleActive) {
			return -1;
		}
		if (hotspots == null)
			return -1;
		int area[];
		if ((area = hotspots[currentLevel]) == null)
			return -1;
		// five ints per hotspot: x, y, ..., packed width (low) and height (high)
		for (int i = 0; i < area.length; i += 5) {
			if (player.isInside(area[i] << 8, area[i + 1] << 8, area[i] + (area[i + 4] & 0xffff) << 8,
					area[i + 1] + (area[i + 4] >>> 16) << 8)) {
				// Returns the entry number, not the array offset.
				return i / 5;
			}
		}
		return -1;
	}

	private static int findTouchedSlot() {
		if (canDraw)
			for (int l = 0; l < keyStates.length; l++) {
				if (keyBuffer[l] >= 0 && keyStates[l] != 0) {
					// As a side effect, bit 0x400 is cleared when the player cannot move.
					if (!player.checkMove(false))
						player.stateFlags &= ~0x400; // ~0000010000000000
					return keyBuffer[l];
				}
			}
		return -1;
	}

	private static boolean shouldSkipFrame() {
		// Cutscene checks and the closing skip apply only while a level index is set.
		if (levelIndex2 >= 0) {
			if (cutsceneTimer == 0 && checkScriptCondition()) {
				resetView();
			}
			if (closing) {
				return true;
			}
		}
		return false;
	}

	public static void restoreTimers() {
		for (int i = 1; i < 6; i++) {
			int l;
			// A slot is refilled only when its timer (low 16 bits) is zero and its count (high 16
			// bits) is not. For example, 0x00020000 becomes 0x00010000 plus byteBufferC[i].
			if (((l = itemIcons[i]) & 0xffff) == 0 && (l & 0xffff0000) != 0) {
				l -= 65536; // 2^16
				l &= 0xffff0000;
				l += byteBufferC[i];
				itemIcons[i] = l;
			}
		}
	}

	private static boolean cycleSlot(int i) {

		if ((player.stateFlags & 8) == 8) {
			player.stateFlags &= ~8;
		}
		byte startSlot = player.attrs[3];
		do {
			player.attrs[3] += i;
			player.attrs[3] %= 6;
		} while (player.attrs[3] != 0 && itemIcons[player.attrs[3]] <= 0 && startSlot != player.attrs[3]);
		redrawFlags |= 4;
		if (player.attrs[3] == startSlot)
			player.attrs[3] = 0;
		if (player.attrs[3] == 5) {
			spawnAimTarget();
			return true;
		} else {
			return false;
		}
	}

}
