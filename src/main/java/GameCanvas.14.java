import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
      static int cycle;
      private static int[] flags;
      private static byte[] levelData2;
      private static byte[] textData;
      private static byte[] imageData;
      private static byte[] tileData;
      private static int[] aggroRanges;
      static short[] heights;
      private static short[] buttonLayout;
      private static short[] enemySpeeds;
      private static int[] lookupTable;
      private static int tickCounter;
      static boolean bloodCensor;
      private static Sprite hud;
      private static int menuBase;
      static byte[] keyStates;
      private static long idleTime;
      private static long elapsedMs;
      static byte difficulty;
      static int[][] cellData;
      private static short[][] collisionMap;
      private static short[][] animFramesD;
      private static short[][] animFramesE;
      private static short[][] animFramesF;
      static short[][] npcLayer;
      static short[][] effectLayer;
      private static boolean[] flagArray;
      static Sprite[] sprites;
      static Actor player;
      static Actor chargeEffect;
      static int killCount;
      private static byte difficulty2;
      static int currentLevel;
      private static int[] clipX;
      private static int[] clipW;
      static boolean backRequested;
      private static final byte[] cryptKey;
      private static boolean dialogDone;
      
      final static Actor[] actorLists;
      private static int[] xPositions;
      private static int[] enemyCounts;
      private static int bulletSpeed;
      private static int bulletDelay;
      private static int budgetTimer;
      private static int ammoMax;
      private static int ammoCur;
      private static int budgetLimit;
      private static short[] comboTable;
      private static int actionCount;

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
          final byte origang = from.attrs[1];
          if (from.attrs[0] == 4) {
              if (GameCanvas.keyStates[6] > 0) {
                  GameCanvas.player.attrs[5] = 6;
              }
              // attrs[0] == 4 aims along the actor's own stored angle.
              angle = origang % 15;
          }
          else {
              // Shifting by 2 puts the player's direction on the 16-step sector scale.
              angle = (GameCanvas.player.getDirection() << 2);
          }
          for (int i = 2; i != 4; ++i) {
              // Lists 2 and 3 are scanned in turn. A target found in list 2 is returned before
              // list 3 is looked at.
              for (Actor enemy = GameCanvas.actorLists[i]; enemy != null; enemy = enemy.next) {
                  if (enemy.hitBox[0] > 0 && enemy.attrs[0] != 11) {
                      if (from != GameCanvas.player || (enemy.attrs[6] != 2 && enemy.attrs[6] != 3 && (enemy.flags & 0x800000) == 0)) {
                          if (GameCanvas.killCount == 0 && (enemy.flags & 0x20) != 0 && target != null && (target.flags & 0x20) == 0) {
                              continue;
                          }
                          // Priority ranks candidates: 0 none, 1 attrs[6] > 4, 2 flag 0x20, 3 flag
                          // 0x800. Once a higher rank is held, lower-ranked enemies are skipped.
                          if ((priority < 1 || enemy.attrs[6] > 4 || (enemy.flags & 0x20) != 0 || (enemy.flags & 0x800) != 0) && (priority < 2 || (enemy.flags & 0x20) != 0 || (enemy.flags & 0x800) != 0) && (priority < 3 || (enemy.flags & 0x800) != 0) && isInSector(from, enemy, angle)) {
                              // Distance is measured to the player, not to 'from'. Zero or
                              // negative distances are skipped.
                              final int d = enemy.distanceTo(GameCanvas.player);
                              if (d <= 0) {
                                  continue;
                              }
                              if (d >= maxDist) {
                                  continue;
                              }
                              if ((d < dist || (target != null && (target.flags & 0x20) != 0 && GameCanvas.killCount == 0)) || (enemy.attrs[6] > 4 && priority < 1)) {
                                  if (GameCanvas.killCount != 0 && (enemy.flags & 0x20) != 0) {
                                      if (priority > 2 || d > dist) {
                                          continue;
                                      }
                                      priority = 2;
                                  }
                                  else if ((enemy.flags & 0x800) != 0) {
                                      if (priority > 3 || d > dist) {
                                          continue;
                                      }
                                      priority = 3;
                                  }
                                  else if (enemy.attrs[6] > 4) {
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
          if (GameCanvas.chargeEffect != null && GameCanvas.chargeEffect.hitBox[0] > 0 && isInSector(from, GameCanvas.chargeEffect, angle) && (target == null || target.distanceTo(GameCanvas.player) > GameCanvas.chargeEffect.distanceTo(GameCanvas.player))) {
              return GameCanvas.chargeEffect;
          }
          return target;
      }
      
      private static void updateTimers() {
          bulletSpeed -= 100;
          if (bulletSpeed <= 0) {
              for (int i = 0; i < 1; ++i) {
                  if (!spawnWalker()) {
                      break;
                  }
              }
              bulletSpeed = 1000 + randomRange(0, 500);
          }
          bulletDelay -= 100;
          if (bulletDelay <= 0 && GameCanvas.dialogDone) {
              for (int i = 0; i < 1; ++i) {
                  if (!spawnFromLayout()) {
                      break;
                  }
              }
              bulletDelay = 1000 + randomRange(0, 1000);
          }
          // budgetTimer swings between +T and -T, where T is tileData[killCount] * 1000; for
          // example T = 5 counts from 5000 down to -5000 in 100 steps, then jumps back to 5000.
          // Tough spawns happen only while it is positive.
          if ((budgetTimer -= 100) < -GameCanvas.tileData[GameCanvas.killCount] * 1000) {
              budgetTimer = GameCanvas.tileData[GameCanvas.killCount] * 1000;
          }
      }
      
      private static boolean isAreaBlocked(final int x1, final int y1, final int x2, final int y2) {
          for (Actor enemy = GameCanvas.actorLists[3]; enemy != null; enemy = enemy.next) {
              // hitBox[2] and [3] are offsets from the position, and hitBox[4] and [5] are the box
              // size. Touching edges count as a hit.
              final int ex1 = enemy.x - enemy.hitBox[2];
              final int ey1 = enemy.y - enemy.hitBox[3];
              final int ex2 = ex1 + enemy.hitBox[4];
              final int ey2 = ey1 + enemy.hitBox[5];
              if (x1 <= ex2 && x2 >= ex1 && y1 <= ey2 && y2 >= ey1) {
                  return true;
              }
          }
          return false;
      }
      
      private static boolean spawnWalker() {
          // n is the number of walker slots still free.
          final int n = GameCanvas.ammoMax - GameCanvas.xPositions[2];
          if (n > 0) {
              int j = 0;
              final int r = randomRange(0, 4);
              int id = GameCanvas.clipX[r];
              // Fall back to the current level's path when the random pick has none.
              if (GameCanvas.effectLayer[id] == null) {
                  id = GameCanvas.currentLevel;
                  if (GameCanvas.effectLayer[id] == null) {
                      return false;
                  }
              }
              final int baseX = cellX(GameCanvas.clipW[r]) << 8;
              final int baseY = cellY(GameCanvas.clipW[r]) << 8;
              int l;
              // effectLayer holds 5 values per path point.
              if ((l = GameCanvas.effectLayer[id].length / 5) == 0) {
                  return false;
              }
              // Start at a random point and wrap around, so every point is tried at most once.
              int ctr = randomRange(0, l);
              int tx;
              int ty;
              int pd;
              do {
                  ++ctr;
                  ctr %= l;
                  tx = Actor.pathOffsetX(id, ctr) + baseX;
                  ty = Actor.pathOffsetY(id, ctr) + baseY;
                  if (GameCanvas.backRequested) {
                      // While backRequested is set, distance is taken from the point 400,240
                      // pixels past the camera offset instead of from the player. Coordinates are
                      // 8.8 fixed point.
                      final int v = (tx >> 8) - (GameCanvas.cameraOffsetX + 102400 >> 8);
                      final int w = (ty >> 8) - (GameCanvas.cameraOffsetY + 61440 >> 8);
                      pd = v * v + w * w;
                  }
                  else {
                      pd = GameCanvas.player.distance(tx, ty);
                  }
              } while (j++ < l && (isOnScreen(tx - 3072, ty - 6144) || isOnScreen(tx + 3072, ty) || pd < 0 || pd > GameCanvas.aggroRanges[2] << 4));
              // Every candidate was rejected.
              if (j >= l) {
                  return false;
              }
              tx = Actor.pathOffsetX(id, ctr) + baseX;
              ty = Actor.pathOffsetY(id, ctr) + baseY;
              // A walker is tough only while the budget phase is positive and tough walkers make
              // up no more than budgetLimit percent of xPositions[2]; for example 2 of 10 is 20,
              // which passes a limit of 25. The xPositions[2] != 0 test guards the division.
              final boolean tough = GameCanvas.budgetTimer > 0 && GameCanvas.xPositions[2] != 0 && GameCanvas.enemyCounts[0] * 100 / GameCanvas.xPositions[2] <= GameCanvas.budgetLimit;
              // Jitter by about -3 to +4 pixels.
              tx += randomRange(-768, 1024);
              ty += randomRange(-768, 1024);
              if (isAreaBlocked(tx, ty, tx, ty) || terrainAt(tx, ty) == 2) {
                  // Returns true only for a blocked or terrain-2 spot. A successful spawn returns
                  // false.
                  return true;
              }
              final Actor e = obtainSprite(2);
              configureUnit(e, tx, ty, tough, -1);
              e.setPath(id, ctr);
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
              actor.flags |= 32;
              // Tough rank grows with killCount: 1 below 3, 2 at 3, 4 above. attrs[8] is one below
              // that rank.
              if (GameCanvas.killCount < 3) {
                  e.attrs[3] = 1;
              }
              else if (GameCanvas.killCount == 3) {
                  e.attrs[3] = 2;
              }
              else {
                  e.attrs[3] = 4;
              }
              e.attrs[8] = (byte)(e.attrs[3] - 1);
          }
          else {
              if (newPatrolPath) {
                  e.attrs[3] = 0;
                  if (randomRange(0, 100) < 50) {
                      e.attrs[8] = 6;
                  }
                  return;
              }
              int rn = randomRange(0, 100);
              int i = 0;
              // The weighted pick runs only for the first 20 calls; later units keep attrs[3] = 0.
              if (++GameCanvas.actionCount < 20) {
                  // difficulty2 is read as a percentage of the table length, so 50 reads the
                  // middle entry.
                  if (rn < GameCanvas.textData[GameCanvas.difficulty2 * GameCanvas.textData.length / 100]) {
                      e.setTarget((byte)7, GameCanvas.player);
                      // Units aimed at the player re-roll starting at the first weight, so they
                      // skip bucket 0 more often.
                      rn = randomRange(GameCanvas.levelData2[0], 100);
                  }
                  // Weighted pick over levelData2: subtract weights until rn goes negative, and
                  // the count minus one is the bucket. With weights {30, 50, 20} and rn = 45, the
                  // result is 45 - 30 = 15, then 15 - 50 = -35, so the bucket is 1.
                  while (rn >= 0) {
                      rn -= GameCanvas.levelData2[i];
                      ++i;
                  }
                  if (i > 0) {
                      --i;
                  }
              }
              e.attrs[3] = (byte)i;
              if (randomRange(0, 100) < 50) {
                  if (randomRange(0, 100) < 30 && i > 0) {
                      e.attrs[8] = (byte)(i - 1);
                      return;
                  }
                  e.attrs[8] = 6;
              }
          }
      }
      
      private static boolean spawnFromLayout() {
          final int n = GameCanvas.ammoCur - GameCanvas.xPositions[3];
          if (n > 0) {
              final int id = GameCanvas.clipW[randomRange(0, 4)];
              if (GameCanvas.cellData != null && GameCanvas.cellData[id] != null) {
                  int l;
                  // cellData holds 7 values per waypoint.
                  if ((l = GameCanvas.cellData[id].length / 7) == 0) {
                      return false;
                  }
                  // Start above any reachable squared distance. Distances of zero are never
                  // chosen.
                  int sd = 268435455;
                  int ind = -1;
                  for (int i = 0; i < l; ++i) {
                      int d;
                      if (GameCanvas.backRequested) {
                          final int nx = (Actor.waypointX(id, i) >> 8) - (GameCanvas.cameraOffsetX + 102400 >> 8);
                          final int ny = (Actor.waypointY(id, i) >> 8) - (GameCanvas.cameraOffsetY + 61440 >> 8);
                          d = nx * nx + ny * ny;
                      }
                      else {
                          d = GameCanvas.player.distance(Actor.waypointX(id, i), Actor.waypointY(id, i));
                      }
                      if (d < sd && d > 0) {
                          sd = d;
                          ind = i;
                      }
                  }
                  final int a = ind;
                  // No usable waypoint. This returns true without spawning.
                  if (ind == -1) {
                      return true;
                  }
                  // This uses a strict "<", unlike the "<=" in spawnWalker. t = 0 picks the tough
                  // entry of comboTable.
                  final int t = (GameCanvas.budgetTimer > 0 && GameCanvas.xPositions[3] != 0 && GameCanvas.enemyCounts[1] * 100 / GameCanvas.xPositions[3] < GameCanvas.budgetLimit) ? 0 : 1;
                  final Actor e = obtainSprite(3);
                  e.attrs[14] = (byte)t;
                  // The unit is first placed at the player, and bindSlot then moves it onto the
                  // waypoint.
                  e.init((byte)7, GameCanvas.player.x >> 8, GameCanvas.player.y >> 8, GameCanvas.sprites[GameCanvas.comboTable[t * 3]], GameCanvas.comboTable[t * 3 + 1], (byte)1, 3, 3300, 500, 40, -1);
                  if (t == 0) {
                      final Actor actor = e;
                      actor.flags |= 32;
                      e.attrs[8] = 1;
                  }
                  else if (randomRange(0, 100) < 5) {
                      e.attrs[8] = 0;
                  }
                  else if (randomRange(0, 100) - 5 < 10) {
                      e.attrs[8] = 6;
                  }
                  final Actor ret = e;
                  int o = randomRange(0, 4);
                  final int flgs = GameCanvas.cellData[id][a * 7 + 2];
                  int j = 0;
                  int found = 5;
                  do {
                      ++o;
                      o %= 4;
                      // Bit 2 << (o * 2) marks whether exit o exists at this waypoint.
                      if ((flgs & 2 << (o << 1)) == 0x0) {
                          continue;
                      }
                      // The unit faces back toward the waypoint, opposite to the exit it came out
                      // of.
                      ret.setDirection((o ^ 0x2) << 2);
                      ret.bindSlot(id, a, o);
                      ret.reset();
                      int xd = 0;
                      int yd = 0;
                      final short wf;
                      final byte w = (byte)((wf = Actor.waypointFlags(id, a, o)) >>> 8);
                      final int pth = wf & 0xFF;
                      // pth is masked to 0..255, so only a negative w skips the move. found = 5
                      // then gives a single pass with no offset.
                      if (pth >= 0 && w >= 0) {
                          xd = Actor.slotX(w, pth, o, 0) - ret.x;
                          yd = Actor.slotY(w, pth, o, 0) - ret.y;
                          found = 0;
                      }
                      else {
                          found = 5;
                      }
                      do {
                          // The unit slides toward the neighbour slot in fifths. A spot is kept
                          // when it neither overlaps a list-3 actor nor is visible.
                          ret.x += xd * found / 5;
                          ret.y += yd * found / 5;
                          boolean ongrid = false;
                          for (Actor ene = GameCanvas.actorLists[3]; ene != null; ene = ene.next) {
                              if (ene != ret && ene.overlaps(ret)) {
                                  ongrid = true;
                                  break;
                              }
                          }
                          ++found;
                          if (found <= 5 && (ongrid || isVisible(ret))) {
                              continue;
                          }
                          break;
                      } while (found <= 5);
                  } while (j++ < 4 && found >= 5);
                  // All tries are used up, so the unit goes back to the pool.
                  if (j >= 4) {
                      releaseSprite(3, ret);
                      return true;
                  }
                  ret.attrs[15] = (byte)((o ^ 0x2) << 2);
                  ret.setSlot(id, a, o);
                  ret.setScale(GameCanvas.cycle);
                  // A final overlap test, since the kept spot may still touch another unit.
                  for (Actor ene = GameCanvas.actorLists[3]; ene != null; ene = ene.next) {
                      if (ene != ret && ene.overlaps(ret)) {
                          releaseSprite(3, ret);
                          return true;
                      }
                  }
                  return false;
              }
          }
          return false;
      }
      
      private static void spawnTileActors(final int id, final int cx) {
          final int tx = cellX(cx);
          final int ty = cellY(cx);
          final int[] r = new int[4];
          if (GameCanvas.animFramesE != null && GameCanvas.animFramesE[id] != null) {
              final short[] asqns = GameCanvas.animFramesE[id];
              for (Actor a = GameCanvas.actorLists[3]; a != null; a = a.next) {
                  // Mark table entries whose actor is already alive in this cell, so the loop
                  // below does not spawn them twice.
                  if (a.attrs[0] == 6 && (a.flags & 0x800) == 0x0 && a.tag != -1 && a.tag >> 16 == cx) {
                      final short[] array = asqns;
                      final int n = (a.tag >> 8 & 0xFF) * 3 + 2;
                      array[n] |= 0x4000;
                  }
              }
              for (int k = 0; k < asqns.length; k += 3) {
                  if ((asqns[k + 2] & 0x4000) == 0x0) {
                      final int ty2 = asqns[k + 2] & 0xFF;
                      if (GameCanvas.comboTable[ty2 * 3] != -1) {
                          final Sprite mys = GameCanvas.sprites[GameCanvas.comboTable[ty2 * 3]];
                          final short mf = GameCanvas.comboTable[ty2 * 3 + 1];
                          final int mx = asqns[k] + tx;
                          final int my = asqns[k + 1] + ty;
                          mys.computeBounds(r, mf << 4, 0, mx << 8, my << 8, 0);
                          if (!isAreaBlocked(r[0], r[1], r[2], r[3])) {
                              final Actor a;
                              (
                                  a = obtainSprite(3)).init((byte)6, mx, my, mys, mf, (byte)1, 3, 3300, 500, 40, -1);
                              a.attrs[14] = (byte)ty2;
                              a.setDirection(asqns[k + 2] >> 8);
                              a.reset();
                              // Tag layout: table id in bits 0-7, entry index in bits 8-15, cell
                              // in bits 16 and up. The marking loops above read these fields back,
                              // and each field keeps only 8 bits.
                              a.tag = (id & 0xFF) | ((k / 3 & 0xFF) << 8) | (cx & 0xFF) << 16;
                          }
                      }
                  }
                  else {
                      final short[] array2 = asqns;
                      final int n2 = k + 2;
                      // Clear the "alive" mark so the next visit to this cell tests the entry
                      // again.
                      array2[n2] &= (short)-16385;
                  }
              }
          }
          if (GameCanvas.animFramesF != null && GameCanvas.animFramesF[id] != null) {
              final short[] nps = GameCanvas.animFramesF[id];
              for (Actor a = GameCanvas.actorLists[2]; a != null; a = a.next) {
                  if (a.attrs[0] == 11 && (a.flags & 0x800) == 0x0 && a.tag != -1 && a.tag >> 16 == cx) {
                      final short[] array3 = nps;
                      final int n3 = (a.tag >> 8 & 0xFF) * 6 + 2;
                      array3[n3] |= 0x80;
                  }
              }
              for (int k = 0; k < nps.length; k += 6) {
                  if ((nps[k + 2] & 0x80) == 0x0) {
                      // Entries with a negative cell field spawn anywhere. Others spawn only in
                      // their own cell, and only when the cryptKey byte chosen by the low four
                      // bits is nonzero.
                      if (nps[k + 3] < 0 || (nps[k + 3] >> 8 == cx && GameCanvas.cryptKey[nps[k + 3] & 0xF] != 0)) {
                          final Actor a;
                          (
                              a = obtainSprite(2)).init((byte)11, nps[k] + tx, nps[k + 1] + ty, GameCanvas.sprites[2], nps[k + 2], (byte)1, 0, -1, -1, 35, -1);
                          a.tag = (id & 0xFF) | ((k / 6 & 0xFF) << 8) | (cx & 0xFF) << 16;
                      }
                  }
                  else {
                      final short[] array4 = nps;
                      final int n4 = k + 2;
                      array4[n4] &= (short)-129;
                  }
              }
          }
          if (GameCanvas.collisionMap != null && GameCanvas.collisionMap[id] != null) {
              final short[] blk = GameCanvas.collisionMap[id];
              for (int i = 0; i < 2; ++i) {
                  for (Actor a = GameCanvas.actorLists[i]; a != null; a = a.next) {
                      if (a.attrs[0] == 1 && (a.flags & 0x800) == 0x0 && a.tag != -1 && a.tag >> 16 == cx) {
                          final short[] array5 = blk;
                          final int n5 = (a.tag >> 8 & 0xFF) * 5 + 2;
                          array5[n5] |= 0x80;
                      }
                  }
              }
          }
          if (GameCanvas.animFramesD != null && GameCanvas.animFramesD[id] != null) {
              final short[] str = GameCanvas.animFramesD[id];
              for (Actor s = GameCanvas.actorLists[0]; s != null; s = s.next) {
                  if (s.attrs[0] == 2 && (s.flags & 0x800) == 0x0 && s.tag != -1 && s.tag >> 16 == cx) {
                      final short[] array6 = str;
                      final int n6 = ((s.tag >> 8 & 0xFF) << 2) + 2;
                      array6[n6] |= 0x80;
                  }
              }
              for (int k = 0; k < str.length; k += 4) {
                  // Both spawning and clearing the mark happen only for entries that belong to
                  // this cell or to no cell.
                  if (str[k + 3] < 0 || str[k + 3] == cx) {
                      if ((str[k + 2] & 0x80) == 0x0) {
                          final Actor a;
                          (
                              a = obtainSprite(0)).init((byte)2, str[k] + tx, str[k + 1] + ty, GameCanvas.sprites[18], str[k + 2], (byte)0, 0);
                          a.tag = (id & 0xFF) | ((k / 4 & 0xFF) << 8) | (cx & 0xFF) << 16;
                      }
                      else {
                          final short[] array7 = str;
                          final int n7 = k + 2;
                          array7[n7] &= (short)-129;
                      }
                  }
              }
          }
      }
      
      // Each mover takes 6 ints: x, y, step x, step y, source level, age.
      private final static int[] movers;
      private final static Actor[] effectPool;
      private final static int[] effectList;
      static int cameraBaseX;
      static int cameraBaseY;
      static int cameraOffsetX;
      static int cameraOffsetY;
      
      static void addMover(final int x, final int y, final int x2, final int y2, final Actor src) {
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
          movers[n + 2] = x2;
          movers[n + 3] = y2;
          movers[n + 4] = src.attrs[3];
          movers[n + 5] = 1;
          // The spread comes from heights for the player and from enemySpeeds for others, indexed
          // by the source level.
          int range;
          if (src == GameCanvas.player) {
              range = GameCanvas.heights[GameCanvas.movers[k + 4]];
          }
          else {
              range = GameCanvas.enemySpeeds[GameCanvas.movers[k + 4]];
          }
          final int[] movers2 = GameCanvas.movers;
          final int n3 = k + 2;
          movers2[n3] += randomRange(-range, range);
          final int[] movers3 = GameCanvas.movers;
          final int n4 = k + 3;
          movers3[n4] += randomRange(-range, range);
          // The source is kept per slot so hits can be credited to it.
          GameCanvas.effectPool[k / 6] = src;
      }
      
      static void addEffect(final int x, final int y, final int type) {
          // Type 1 effects are kept only while bloodCensor is set.
          if (!GameCanvas.bloodCensor && type == 1) {
              return;
          }
          if (type == 0) {
              if (GameCanvas.backRequested) {
                  addProjectile(x, y, 0, 8192, GameCanvas.player);
              }
              else {
                  addProjectile(x, y, 0, 8192, null);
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
                  final int desx = GameCanvas.movers[i] + GameCanvas.movers[i + 2] * 100;
                  final int desy = GameCanvas.movers[i + 1] + GameCanvas.movers[i + 3] * 100;
                  do {
                      final int dx = desx - GameCanvas.movers[i];
                      final int dy = desy - GameCanvas.movers[i + 1];
                      final int deltax = ((dx > 0) ? 1 : ((dx == 0) ? 0 : -1)) * Math.min(Math.abs(dx), 2048);
                      final int deltay = ((dy > 0) ? 1 : ((dy == 0) ? 0 : -1)) * Math.min(Math.abs(dy), 2048);
                      // Shots from the player, or from an actor with attrs[6] == 3, test lists 3
                      // down to 1. A list walk stops at the player or at such an actor. All other
                      // shots test only the player.
                      if (GameCanvas.effectPool[i / 6] == GameCanvas.player || GameCanvas.effectPool[i / 6].attrs[6] == 3) {
                          for (int j = 3; !done && j >= 1; --j) {
                              for (Actor a = GameCanvas.actorLists[j]; !done && a != null && a != GameCanvas.player && a.attrs[6] != 3; a = a.next) {
                                  done = moveMover(i, a, deltax, deltay);
                              }
                          }
                      }
                      else {
                          done = moveMover(i, GameCanvas.player, deltax, deltay);
                      }
                      if (!done) {
                          final int[] movers = GameCanvas.movers;
                          final int n = i;
                          movers[n] += deltax;
                          final int[] movers2 = GameCanvas.movers;
                          final int n2 = i + 1;
                          movers2[n2] += deltay;
                      }
                  } while (!done && (GameCanvas.movers[i] != desx || GameCanvas.movers[i + 1] != desy));
                  // Drop movers that leave the 400 by 240 pixel window at the camera base.
                  if (GameCanvas.movers[i] >> 8 > GameCanvas.cameraBaseX + 400 || GameCanvas.movers[i + 1] >> 8 > GameCanvas.cameraBaseY + 240 || GameCanvas.movers[i] >> 8 < GameCanvas.cameraBaseX || GameCanvas.movers[i + 1] >> 8 < GameCanvas.cameraBaseY) {
                      GameCanvas.movers[i] = -1;
                      GameCanvas.movers[i + 1] = -1;
                  }
                  final int[] movers3 = GameCanvas.movers;
                  final int n3 = i + 5;
                  movers3[n3] += 100;
              }
          }
          for (int k = 0; k < GameCanvas.effectList.length; k += 4) {
              if (GameCanvas.effectList[k] != -1) {
                  final int[] effectList = GameCanvas.effectList;
                  final int n4 = k + 3;
                  effectList[n4] += 100;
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
              if ((dmg = GameCanvas.buttonLayout[GameCanvas.movers[i + 4]] / Math.max(GameCanvas.movers[i + 5], 100)) != 0) {
                  int mode = 0;
                  if ((GameCanvas.bloodCensor && a.attrs[0] == 9) || a.attrs[0] == 5) {
                      mode = 1;
                  }
                  addEffect(a.getX(), a.getY(), mode);
                  // Action 6 carries the damage in bits 8-15, so only its low 8 bits survive.
                  a.setAction(0x6 | (dmg & 0xFF) << 8, GameCanvas.effectPool[i / 6]);
              }
              // Level 5 movers also spawn a projectile where they hit.
              if (GameCanvas.movers[i + 4] == 5) {
                  addProjectile(GameCanvas.movers[i], GameCanvas.movers[i + 1], 35, 30000, GameCanvas.player);
              }
              GameCanvas.movers[i] = -1;
              GameCanvas.movers[i + 1] = -1;
              return true;
          }
          return false;
      }
  }
