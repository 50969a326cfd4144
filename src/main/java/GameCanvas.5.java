import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose static fields hold the loaded level, its actors and its resources; updateLoading
 * fills them in one step per call.
 */
public final class GameCanvas extends Canvas implements Runnable {
  static int currentFrame;
  private static byte[] scratchBytes;
  private static byte[] resourceIndex;
  private static byte[] resourceOffsets;
  static byte[] sharedBytes;
  private static byte[] tempBytes;
  static short[] shortValues;
  private static InputStream packStream;
  private static int packEntryCount;
  private static Random random;
  private static int[] slotIds;
  private static ByteArrayInputStream[] packStreams;
  private static int pendingState;
  private static byte assetIndex;
  private static int loadStep;
  private static boolean needsRepaint;
  private static boolean loadingScreenDrawn;
  private static int tipIndex;
  static boolean bloodEnabled;
  static boolean copsEnabled;
  private static boolean limitedAssets;
  private static boolean optionToggle;
  private static int scrollX;
  private static int scrollY;
  private static int scrollSpeed;
  private static long lastTick;
  static int[][] pathNodes;
  static int[][] triggerZones;
  private static short[][] objectGroup2;
  private static short[][] objectGroup3;
  private static short[][] objectGroup4;
  private static short[][] objectGroup5;
  private static short[][] objectGroup6;
  private static short[][] objectGroup7;
  static short[][] objectGroup8;
  static short[][] objectGroup9;
  private static short[][] objectGroup10;
  static byte[][] byteTableA;
  static byte[][] byteTableB;
  private static byte[] levelConfig;
  private static int[] mapLayerCounts;
  private static String[] packNames;
  private static byte[] assetEntries;
  private static byte[][] levelAssetMask;
  private static boolean[] assetsToLoad;
  private static byte[][] restartAssetMask;
  static int missionCounter;
  static short[][] spawnEntries;
  private static int packIndexOffset;
  static Sprite[] sprites;
  private static int idleTicks;
  private static long levelStartTime;
  private static int loadingScreenId;
  private static int[] obstacleRects;
  static Actor player;
  static Actor playerVehicle;
  static byte levelIndex;
  static byte resumeSlot;
  static Actor focusActor;
  static Actor lockedActor;
  private static Actor pendingActor;
  private static Actor levelController;
  private static boolean extraPackLoaded;
  private static AnimationPlayer primaryAnim;
  private static AnimationPlayer secondaryAnim;
  private static AnimationPlayer overlayAnim;
  private static Sprite currentFont;
  private static Sprite font;
  public static int fadeLevel;
  private static int[] colorTable;
  private static short[][] levelTableA;
  private static short[][] levelTableB;
  private static short[][] levelTableC;
  private static short[][] commonTable;
  static boolean restartingLevel;
  static final Actor[] trackedActors;
  private static int tableVariant;
  private static boolean resourcesReady;
  private static final Actor[] actorPool;
  private static int obstacleCount;
  private static int freeActorCount;
  static final Actor[] specialActors;
  private static int[] specialTimers;
  private static int spawnCount;
  private static short[] currentSpawns;
  private static final int[] eventSlots;
  private static final Actor[] eventActors;
  private static final int[] markerSlots;
  private static Sprite tilesetSprite;
  private static byte[] tileFlags;
  private static byte[] mapTiles;
  private static byte[] mapAttributes;
  private static int blockCols;
  private static int blockRows;
  private static int blockTileCount;
  static int blockWidth;
  static int blockHeight;
  static byte[] blockMap;
  static int mapCols;
  private static int mapRows;
  static int blockCount;
  private static int sectorCount;
  private static int mapWidth;
  private static int mapHeight;
  private static int[] objectiveCounters;
  private static int freeListHead;
  private static int[] freeList;
  private static Actor[] linkedActors;
  static Graphics screenGraphics;
  private static int lastTouchX;
  private static int lastTouchY;
  static Actor cameraTarget;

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
        for (int i = 0; i < assetsToLoad.length; i++) {
          assetsToLoad[i] = sprites[i] != null;
        }
        resetState();
        // A restart or resume walks every teardown step from 1. Step 1's releases also run in this
        // call, because the second chain sees loadStep 1.
        loadStep = 1;
      }
      openPack("/p");
      byte[] data = readPackEntry(1);
      sprites[26] = new Sprite();
      sprites[26].load(data, 0);
      closePack();
    }
    int progress;
    if (pendingState == 2) {
      // Each branch maps its own range of steps onto 0..370; for example, step 18 here gives 18 *
      // 370 / 36 = 185.
      progress = loadStep * 370 / 36;
    } else if (!restartingLevel && resumeSlot == -1) {
      // A first load runs steps 31 to 96, so step 96 gives (96 - 31) * 370 / 65 = 370.
      progress = (loadStep - 31) * 370 / 65;
    } else {
      progress = loadStep * 370 / 96;
    }
    // Title and tip are drawn once per load; later calls only redraw the bar.
    if (!loadingScreenDrawn) {
      needsRepaint = false;
      setClip(screenGraphics, 0, 0, 400, 240);
      screenGraphics.setColor(0);
      fillRect(screenGraphics, 0, 0, 400, 240);
      font.setPalette(2);
      font.drawString(screenGraphics, getText(10), 200, 60, 33);
      font.setPalette(0);
      font.setSpacing(3);
      tipIndex = 11;
      short[] lines = font.wrapText(getText(tipIndex), 380, -1);
      font.drawWrappedText(screenGraphics, getText(tipIndex), lines, 200, 70, 0, -1, 17);
      tipIndex = 11 + randomInt(0, 2);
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
      cameraTarget = null;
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
      objectiveCounters = null;
      currentSpawns = null;
      blockMap = null;
      releaseTileMap();
      releaseTileset();
      Actor.releaseAll();
      releaseLevelCache();
    } else if (loadStep >= 3 && loadStep < 30) {
      assetIndex = (byte) (loadStep - 3);
      // Sprite 26 is loaded in step 1 and stays in use while loading; step 96 releases it.
      if ((resumeSlot == -1 || assetsToLoad[assetIndex]) && assetIndex != 26) {
        sprites[assetIndex] = null;
      }
    } else if (loadStep == 30) {
      primaryAnim = null;
      secondaryAnim = null;
      overlayAnim = null;
      currentFont = null;
      Actor.markerImage = null;
      byteTableA = null;
      byteTableB = null;
      pathNodes = null;
      triggerZones = null;
      objectGroup2 = null;
      objectGroup3 = null;
      objectGroup4 = null;
      objectGroup5 = null;
      objectGroup6 = null;
      objectGroup7 = null;
      objectGroup8 = null;
      objectGroup9 = null;
      objectGroup10 = null;
      levelTableA = null;
      levelTableB = null;
      levelTableC = null;
      commonTable = null;
      Actor.scriptTable = null;
      Actor.waypointTable = null;
      System.gc();
      levelConfig = null;
      resetState();
      // Slots 1 to 11 are the same ones step 91 prepares again.
      for (int slot = 1; slot < 12; slot++) {
        releaseSlot(slot);
      }
      // release frames still queued in the sprite caches
      for (int cache = 0; cache < 3; cache++) {
        // A pending frame keeps an index in the bits above 10 and a frame number in the low 10
        // bits, e.g. 0x0805 gives 2 and 5.
        for (int k = 0; k < Sprite.pendingFrames[cache].length; k++) {
          Sprite owner = Sprite.pendingOwners[cache][k];
          short frame = Sprite.pendingFrames[cache][k];
          if (owner != null && frame != -1) {
            owner.releaseFrame(frame >> 10, frame & 0x3ff);
            Sprite.pendingFrames[cache][k] = -1;
            Sprite.pendingOwners[cache][k] = null;
          }
        }
        Sprite.pendingCounts[cache] = 0;
      }
      resourcesReady = false;
      // Switching to state 2 ends after teardown. loadStep is reset to 0 and the early return
      // skips the increment at the end, so the next load starts from the beginning.
      if (pendingState == 2) {
        System.gc();
        loadStep = 0;
        resumeSlot = -1;
        setGameState(pendingState);
        pendingState = -1;
        return;
      }
    } else if (loadStep == 31) {
      resetGameData(true);
      lastTouchX = -1;
      lastTouchY = -1;
      if (objectiveCounters == null) {
        objectiveCounters = new int[3];
      }
      for (int i = 0; i < 3; i++) {
        objectiveCounters[i] = 0;
      }
      if (freeList == null) {
        freeList = new int[255];
        linkedActors = new Actor[255];
      }
      freeListHead = 1;
      for (int i = 1; i < 254; i++) {
        freeList[i] = i + 1;
      }
      // Free list over indices 1 to 254, each cell holding the next free index. 0 ends the list
      // and is not part of it.
      freeList[254] = 0;
      for (int i = 0; i < eventSlots.length; i += 6) {
        eventSlots[i] = -1;
        eventSlots[i + 1] = -1;
        eventSlots[i + 2] = 0;
        eventSlots[i + 3] = 0;
        eventSlots[i + 4] = -1;
        eventSlots[i + 5] = 0;
        eventActors[i / 6] = null;
      }
      for (int i = 0; i < markerSlots.length; i += 4) {
        markerSlots[i] = -1;
      }
      String appProperty;
      // Exactly "1" turns blood off; a missing property or any other value leaves it on.
      if ((appProperty = ((MIDlet) GloftGRIO.instance).getAppProperty("Blood-Censor")) != null
          && appProperty.compareTo("1") == 0) {
        bloodEnabled = false;
      } else {
        bloodEnabled = true;
      }
      String appProperty1;
      // Exactly "1" turns cops off; a missing property or any other value leaves them on.
      if ((appProperty1 = ((MIDlet) GloftGRIO.instance).getAppProperty("Cop-Censor")) != null
          && appProperty1.compareTo("1") == 0) {
        copsEnabled = false;
      } else {
        copsEnabled = true;
      }
    } else if (loadStep == 32) {
      openPack("/e");
      skipToEntry(10);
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
          byte[] data = readPackEntry((int) tilesetEntry);
          (tilesetSprite = new Sprite()).load(data, 0);
          tilesetSprite.buildCache(0, 0, -1, -1);
          tilesetSprite.releaseSource();
          // Tile flags sit in the pack entry right after the tileset image.
          tileFlags = readPackEntry(tilesetEntry + 1);
        } catch (Exception ex) {
          releaseTileset();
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
          skipToEntry(mapEntry);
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
          skipToEntry(layoutEntry);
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
          releaseTileMap();
        }
        mapWidth = blockWidth * mapCols;
        mapHeight = blockHeight * mapRows;
      }
      closePack();
    } else if (loadStep == 36) {
      packIndexOffset = 0;
      missionCounter = 0;
      spawnCount = spawnEntries[0].length / 3;
      currentSpawns = spawnEntries[0];
      // skipped counts the separators seen so far. It is both the pack number for packNames and
      // the gap between an entry index and its sprite slot.
      int skipped = 0;
      if (restartingLevel) {
        assets: for (int entry = 0; entry < assetEntries.length; entry++) {
          if (assetEntries[entry] == -1) {
            skipped++;
          } else {
            int slot = entry - skipped;
            // On restart, a "/k" sprite is loaded only when it is not present and its slot is the
            // first value of some three-short spawn entry.
            if (packNames[skipped] == "/k") {
              assetsToLoad[slot] = false;
              int k = 0;
              while (true) {
                if (k >= spawnCount * 3) {
                  continue assets;
                }
                if (currentSpawns[k] == slot) {
                  assetsToLoad[slot] = sprites[slot] == null;
                  continue assets;
                }
                k += 3;
              }
            }
            assetsToLoad[slot] = restartAssetMask[levelIndex][slot] == 1 && sprites[slot] == null;
          }
        }
      } else {
        for (int entry = 0; entry < assetEntries.length; entry++) {
          if (assetEntries[entry] == -1) {
            skipped++;
          } else {
            int slot = entry - skipped;
            // In limited mode, until the extra pack is loaded, a "/k" sprite loads only for pack
            // entries 0 and 1, and "/i" entry 1 never loads.
            if (limitedAssets && packNames[skipped] == "/k" && !extraPackLoaded) {
              assetsToLoad[slot] = false;
              if (assetEntries[entry] == 0 || assetEntries[entry] == 1) {
                assetsToLoad[slot] = sprites[slot] == null;
              }
            } else {
              assetsToLoad[slot] = levelAssetMask[levelIndex][slot] == 1 && sprites[slot] == null;
            }
            if (limitedAssets && packNames[skipped] == "/i" && !extraPackLoaded && assetEntries[entry] == 1) {
              assetsToLoad[slot] = false;
            }
          }
        }
      }
    } else if (loadStep >= 37 && loadStep < 64) {
      // This indexes assetEntries, where a -1 separates the entries of consecutive packs;
      // subtracting packIndexOffset gives the sprite slot. If the first pack has 5 entries, step
      // 42 lands on the separator at index 5, moves to index 6 in the second pack and fills sprite
      // 5.
      assetIndex = (byte) (loadStep + packIndexOffset - 37);
      int switchPack = 0;
      if (assetIndex == 0) {
        switchPack = 1;
      }
      // -1 separates the entries of two packs
      if (assetEntries[assetIndex] == -1) {
        assetIndex++;
        packIndexOffset++;
        switchPack = 1;
      }
      if (switchPack != 0) {
        closePack();
        // The last pack opened here stays open until step 91 closes it.
        openPack(packNames[packIndexOffset]);
      }
      if (assetsToLoad[assetIndex - packIndexOffset]) {
        byte[] data = readPackEntry((int) assetEntries[assetIndex]);
        sprites[assetIndex - packIndexOffset] = new Sprite();
        sprites[assetIndex - packIndexOffset].load(data, 0);
        // Sprites flagged 0x20000000 skip palette and cache-mode setup.
        if ((sprites[assetIndex - packIndexOffset].flags & 0x20000000) == 0) {
          // Sprite 2 on level 1 uses palette 1, here and again when its cache is built in steps 64
          // to 90.
          if (assetIndex - packIndexOffset == 2 && levelIndex == 1) {
            sprites[assetIndex - packIndexOffset].setPalette(1);
          }
          if (packNames[packIndexOffset] != "/i") {
            sprites[assetIndex - packIndexOffset].setCacheMode(2);
          }
        }
      }
    } else if (loadStep >= 64 && loadStep < 91) {
      assetIndex = (byte) (loadStep - 64);
      if (assetsToLoad[assetIndex]) {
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
          sprite.buildCache(1, 0, -1, -1);
        } else {
          sprite.buildCache(0, 0, -1, -1);
        }
        sprite.releaseSource();
        System.gc();
      }
    } else if (loadStep == 91) {
      // draw the 16x5 marker shape, then make its white background transparent
      Graphics graphics;
      (graphics = (Actor.markerImage = Image.createImage(16, 5)).getGraphics()).setColor(16777215);
      fillRect(graphics, 0, 0, 16, 5);
      graphics.setColor(7500402);
      drawLine(graphics, 6, 0, 10, 0);
      drawLine(graphics, 2, 1, 13, 1);
      drawLine(graphics, 0, 2, 15, 2);
      drawLine(graphics, 2, 3, 13, 3);
      drawLine(graphics, 6, 4, 10, 4);
      int[] pixels = new int[80];
      Actor.markerImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);
      for (int i = 0; i < pixels.length; i++) {
        // getDisplayColor gives white as the device actually shows it, so the match still holds on
        // displays with fewer colours.
        if ((pixels[i] & 0xffffff) == graphics.getDisplayColor(16777215)) {
          pixels[i] = 0;
        }
      }
      // With alpha processing on, a pixel value of 0 is fully transparent.
      Actor.markerImage = Image.createRGBImage(pixels, 16, 5, true);
      System.gc();
      for (int slot = 1; slot < 12; slot++) {
        prepareSlot(slot);
      }
      closePack();
    } else if (loadStep == 92) {
      lastTouchX = -1;
      lastTouchY = -1;
      currentFont = font;
      font.setPalette(2);
      primaryAnim = new AnimationPlayer(sprites[0], 0, 0);
      secondaryAnim = new AnimationPlayer(sprites[18], 0, 0);
      (overlayAnim = new AnimationPlayer(sprites[1], 0, 0)).setAnimation(1);
    } else if (loadStep == 93) {
      openPack("/e");
      // A negative variant leaves levelTableA to C as they were.
      if ((tableVariant = levelConfig[levelIndex * 11 + 4]) >= 0) {
        levelTableA = readShortTable(3 + tableVariant);
        levelTableB = readShortTable(5 + tableVariant);
        levelTableC = readShortTable(7 + tableVariant);
      }
      commonTable = readShortTable(9);
      byteTableA = readByteTable(11);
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
          data = readPackEntry((int) objectEntry);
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
                      pathNodes[block][item * 7] = values[0] + tileOriginX(block);
                      pathNodes[block][item * 7 + 1] = values[1] + tileOriginY(block);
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
                triggerZones[sector][item * 5] = values[0] + tileOriginX(values[5]);
                triggerZones[sector][item * 5 + 1] = values[1] + tileOriginY(values[5]);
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
        objectGroup2 = groups[2];
        objectGroup3 = groups[3];
        objectGroup4 = groups[4];
        objectGroup5 = groups[5];
        objectGroup6 = groups[6];
        objectGroup7 = groups[7];
        objectGroup8 = groups[8];
        objectGroup9 = groups[9];
        objectGroup10 = groups[10];
        System.gc();
      }
      levelController.setup((byte) 1, -1, -1, null, -1, (byte) -1, 0);
    } else if (loadStep == 94) {
      if (pathNodes != null) {
        // slot +5 holds the links in directions 0 and 1, slot +6 those in directions 2 and 3
        for (int block = 0; block < pathNodes.length; block++) {
          if (pathNodes[block] != null) {
            for (int node = 0; node < pathNodes[block].length; node += 7) {
              short link0 = findLink(block, node, 0);
              short link1 = findLink(block, node, 1);
              pathNodes[block][node + 5] = (link0 & 0xffff) << 16 | link1 & 0xffff;
              short link2 = findLink(block, node, 2);
              short link3 = findLink(block, node, 3);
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
      finishLoading(!restartingLevel && resumeSlot == -1);
      sprites[26] = null;
      idleTicks = 0;
      startLevel();
      setGameState(7);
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
}
