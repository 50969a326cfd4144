import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	private static byte[] layerData;
	private static byte[] collisionData;
	private static byte[] counterDefaults;
	private static byte[] tileFlags;
	private static int[] tileOffsets;
	private static int frameCounter;
	private static int[] mapOffsets;
	private static byte[] resourceBytes;
	private static boolean redrawPending;
	private static int menuIndex;
	public static SpriteSet titleFont;
	private static boolean missionStarting;
	private static boolean isLoading;
	private static SpriteSet hudSprites;
	static Graphics cam;
	static byte[] keyStates;
	private static long lastFrameTime;
	private static long frameStartTime;
	static byte gameMode;
	private static short[][] entryPoints;
	private static short[][] pathPoints;
	private static byte[] mapInfo;
	static SpriteSet[] spriteSets;
	static int hitCount;
	static int bonusTimer;
	public static boolean gameOver;
	private static int missionIndex;
	private static boolean[] missionStatus;
	private static boolean mailOpenFlag;
	private static boolean isDowntown;
	private static int mail_index;
	static Actor player;
	static Actor driver;
	static byte currentMap;
	static byte entryIndex;
	static byte spawnZone;
	static byte vehicleType;
	static short vehicleHealth;
	static short playerHealth;
	static int runCounter;
	private static int runTimer;
	private static int runTicks;
	static int cash;
	static boolean onFoot;
	static boolean controlLocked;
	static boolean missionFailed;
	static boolean hudVisible;
	static boolean missionPassed;
	static int currentZone;
	private static int[] vertexPoint;
	private static int[] cornerZones;
	private static int[] previousMapTileIndex;
	private static int[] lastMapTileIndex;
	private static int curCamX;
	private static int curCamY;
	private static SpriteSet mFont2;
	public static int fadeAlpha;
	private static int[][] missionIData;
	static int level;
	static boolean timerRunning;
	static boolean respawning;
	private static byte controlledSlot;
	static final byte[] slotTimers;
	static final Actor[] slotActors;
	private static int pendingMission;
	static int followerCount;
	static final Actor[] followers;
	private static byte[] followerHealth;
	private static String missionTitle;
	private static String missionText;
	private static int tmpTrackBackup;
	static int fadeCount;
	static String missionHint;
	private static int cutSceneId;
	private static int currentRow;
	private static byte[] Mission_status;
	private static boolean cutScenePlaying;
	private static byte startZone;
	private static boolean autoSave;
	static final Actor[] actorLists;
	private static int retryCount;
	private static int continueCount;
	private static int startBonus;
	private static short[] vehicleTable;
	static int zoneWidth;
	static int zoneHeight;
	static byte[] zoneFlags;
	static int cameraBaseX;
	static int cameraBaseY;
	static Actor cameraTarget;

	private static void resetMissionStatus()
	{
		missionStatus = new boolean[10];
		for(int i=0; i< 10 ; i++)
			missionStatus[i] = false;
		missionIndex = 0;
	}

	// Mission select
	private static void updateMissionSelect()
	{
		if(!mailOpenFlag)
			return;
		if(level>=0&& !cutScenePlaying)
		{
			System.out.println("current map is DownTown:"+isDowntown);
			cam.setColor(0);
			fillRect(cam, 0, 0, 400, 120);
			mFont2.setStyle(0);
			int missionArray[];
			if(isDowntown)
			{
				cam.setColor(0x235612);
				fillRect(cam, 0, 20, 400, mFont2.getFontHeight());
				missionArray = missionIData[0];
			}else{
				cam.setColor(0x235612);
				fillRect(cam, 0, 80, 400, mFont2.getFontHeight());
				missionArray = missionIData[1];
			}
			int i;

			mFont2.drawString(cam, "Downtown", 0, 20, 0);

			for (i = 0; i < missionIData[0].length; i++)
			{
				if (i==mail_index && isDowntown)
					mFont2.setStyle(1);
				else
					mFont2.setStyle(0);
				mFont2.drawString(cam,(new StringBuffer() ).append(" ").append( i ).toString(), i * 15, 40, 0);
			}
			mFont2.setStyle( 0);

			mFont2.drawString(cam, "Ocean", 0, 80, 0);

			for (i = 0; i < missionIData[1].length; i++)
			{
				if (i==mail_index && !isDowntown)
					mFont2.setStyle(1);
				else
					mFont2.setStyle(0);
				mFont2.drawString(cam,(new StringBuffer() ).append(" ").append( i ).toString(), i * 15, 100, 0);
			}

			mFont2.drawString(cam, "7: select | 9 : BACK!", 200, 180, 33);

			if (keyStates[ 5 ] < 0)
			{
				// Wraps around, so stepping back from 0 lands on the last mission. The list must
				// not be empty, or the modulo divides by zero.
				mail_index = ( --mail_index + missionArray.length ) % missionArray.length;
			}else if (keyStates[ 7 ] < 0 )
			{
				mail_index = ( ++mail_index + missionArray.length ) % missionArray.length;
			}
			else if( keyStates[ 3 ] < 0 || keyStates[ 9 ] < 0 )
			{
				isDowntown = !isDowntown;

				mail_index = 0;
			}
			else if( keyStates[ 8 ] < 0 )
			{
				gameOver = false;
				fadeCount = 0;
				tmpTrackBackup = 0;
				// each mission takes two bits of Mission_status
				int tmp = level + currentRow * 30;
				// Missions are packed four per byte, two bits each at shift (tmp % 4) * 2. Ocean
				// missions start at 30, so mission 7 on row 1 is tmp 37, byte 9, shift 2. The
				// mission being left is set to state 2.
				Mission_status[ tmp / 4 ] &= ~(3 << (tmp % 4 << 1));
				Mission_status[ tmp / 4 ] |= 2 << (tmp % 4 << 1);

				// The chosen mission is set to state 1, using the same 30-per-row numbering.
				tmp = mail_index + (isDowntown?0:1)*30;
				Mission_status[ tmp / 4 ] &= ~(3 << (tmp % 4 << 1));
				Mission_status[ tmp / 4 ] |= 1 << (tmp % 4 << 1);

				// missionStatus[1] is raised only when the chosen mission lies on the other map.
				if(currentMap==0 && !isDowntown)
				{
					missionStatus[1]=true;
					System.out.println("change map ,will go to OceanDrive,the mission index is :"+mail_index);
				}else if(currentMap==1&&isDowntown)
				{
					missionStatus[1]=true;
					System.out.println("change Map ,will go to DownTown,the mission index is :"+mail_index);
				}
				System.out.println("current Map is "+(isDowntown?"DownTown":"OceanDrive"));
				cutSceneId = 1;
				syncSaveData( true );
				missionStarting = true;
				rollStyle();
				mailOpenFlag = false;

			}else if ( keyStates[10] < 0 )
			{
				mailOpenFlag = false;
			}
		}
	}

	public static boolean getMissionStatus( int index )
	{
		return missionStatus[ index ];
	}

	private static void initLevel( boolean fullReset )
	{
		cutScenePlaying = false;
		onFoot = true;
		controlLocked = false;
		missionFailed = false;
		hudVisible = true;
		gameOver = false;
		missionPassed = false;
		bonusTimer = 0;
		driver = null;
		timerRunning = false;
		if( fullReset )
		{
			runCounter = 0;
			runTimer = 0;
			runTicks = 0;
		}
		if( level >= 0 && !respawning )
			abortMission();
		hitCount = 0;
		boolean mapChanged = false;
		// mapInfo holds 11 bytes per map: offset 5 is the spawn zone and offset 6 the entry index.
		// Spawn zone 56 keeps the current entry point.
		if( spawnZone != 56 )
		{
			entryIndex = mapInfo[ currentMap * 11 + 6 ];
			spawnZone = mapInfo[ currentMap * 11 + 5 ];
			mapChanged = true;
		}
		byte zone = spawnZone;
		int entrySet = zoneFlags[ zone ] & 0x1f;
		// Each entry point is an (x, y, direction) triple, and the set is picked by the low 5 bits
		// of the zone flags.
		short entryX = entryPoints[ entrySet ][ entryIndex * 3 ];
		short entryY = entryPoints[ entrySet ][ entryIndex * 3 + 1 ];
		short entryDir = entryPoints[ entrySet ][ entryIndex * 3 + 2 ];
		int startX = entryX + zoneOriginX( zone );
		int startY = entryY + zoneOriginY( zone );
		// The start point was read from the incoming entryIndex and spawnZone. Only after that are
		// both reset to the map's defaults, so a custom entry point is used once.
		if( entryIndex != mapInfo[ currentMap * 11 + 6 ] || spawnZone != mapInfo[ currentMap * 11 + 5 ] )
		{
			entryIndex = mapInfo[ currentMap * 11 + 6 ];
			spawnZone = mapInfo[ currentMap * 11 + 5 ];
			mapChanged = true;
		}
		if( respawning )
		{
			resetActors();
			// pick the flagged vehicle with the highest order
			Actor vehicle = actorLists[ 3 ];
			int best = -1;
			Actor parked = null;
			for( ; vehicle != null; vehicle = vehicle.next )
			{
				if( ( vehicle.flags & 0x800 ) != 0 && vehicle.order > best )
				{
					parked = vehicle;
					best = vehicle.order;
				}
			}
			player = obtainSprite( 3 );
			byte dir = parked.params[ 1 ];
			int min = Math.min( parked.stats[ 4 ], parked.stats[ 5 ] );
			int max = Math.max( parked.stats[ 4 ], parked.stats[ 5 ] );
			// reach is twice the larger size, e.g. max 10 gives 80 / 4 = 20.
			int reach = ( max << 3 ) / 4;
			int dx = Actor.dirVectors[ dir << 1 ] > 0 ? 1 : Actor.dirVectors[ dir << 1 ] == 0 ? 0 : -1;
			int dy = Actor.dirVectors[ ( dir << 1 ) + 1 ] > 0 ? 1 : Actor.dirVectors[ ( dir << 1 ) + 1 ] == 0 ? 0 : -1;
			// Addition binds before the shift, so the fixed-point sum is converted to whole units.
			int px = parked.x + dx * reach >> 8;
			int py = parked.y + dy * reach >> 8;
			// True when best is even. The player is then offset sideways, across the facing
			// direction, by 1.5 times the smaller size.
			if( ( best + 1 & 1 ) != 0 )
			{
				px += dy * ( min * 3 ) / 2 >> 8;
				py += dx * ( min * 3 ) / 2 >> 8;
			}
			player.init( ( byte ) 4, px, py, spriteSets[ 15 ], 1, ( byte ) 1, 3, -1, -1, 40, -1 );
			player.setDirection( dir );
			// vehicleTable rows are triples; the row with sprite set 15 and variant 1 is recorded.
			// If none matches, params[14] is left as is.
			for( int i = 0; i < vehicleTable.length / 3; i++ )
			{
				if( vehicleTable[ i * 3 ] == 15 && vehicleTable[ i * 3 + 1 ] == 1 )
				{
					player.params[ 14 ] = ( byte ) i;
					break;
				}
			}
			onFoot = false;
			for( int i = 0; i < 4; i++ )
				slotTimers[ i ] = 0;
			controlledSlot = 3;
			slotActors[ controlledSlot ] = player;
			Actor.viewMode = 5;
		}
		else
		{
			player = new Actor();
			if( tileTypeAt( startX << 8, startY << 8 ) == 2 )
				startZone = zone;
			else
				startZone = ( byte ) -1;
			player.init( ( byte ) 5, startX, startY, spriteSets[ 2 ], 0, ( byte ) 1, 2, 1536, 32767, 100, -1 );
			player.setDirection( entryDir );
			player.stats[ 0 ] = playerHealth;
			player.flags &= ~0x18;
			player.params[ 3 ] = 0;
			clearFollowers();
			// Only the first follower slot is restored.
			for( int i = 0; i < 1; i++ )
			{
				if( followerHealth[ i ] > 0 )
				{
					byte health = followerHealth[ i ];
					Actor follower = obtainSprite( 2 );
					follower.init( ( byte ) 9, ( player.x >> 8 ) + ( followerCount / 2 << 2 ), ( player.y >> 8 ) + ( followerCount % 2 << 2 ),
							spriteSets[ 2 ], 0, ( byte ) 1, 1, 1536, 32767, 35, -1 );
					follower.setDirection( 0 );
					follower.stats[ 0 ] = ( short ) health;
					follower.params[ 3 ] = 3;
					follower.link( ( byte ) 2, player );
					follower.flags |= 0x800000;
					followers[ followerCount ] = follower;
					followerCount++;
				}
			}
			// The walker becomes the driver, and a vehicle of the carried type is spawned at the
			// start point. vehicleType is then cleared so this happens only once.
			if( vehicleType >= 0 )
			{
				driver = player;
				applyPose( driver.params[ 10 ], driver.params[ 9 ] );
				player = obtainSprite( 3 );
				player.init( ( byte ) 4, startX, startY, spriteSets[ vehicleTable[ vehicleType * 3 ] ], vehicleTable[ vehicleType * 3 + 1 ], ( byte ) 1, 3, -1, -1, 40, -1 );
				player.setDirection( currentMap == 0 ? 0 : 8 );
				player.params[ 14 ] = vehicleType;
				player.stats[ 0 ] = vehicleHealth;
				player.setFrame( 0 );
				if( vehicleType == 0 )
					player.flags |= 0x20;
				onFoot = false;
				enterVehicle( player, 1 );
			}
			vehicleType = -1;
		}
		resetHud();
		if( mapChanged && autoSave && ( level != 0 || cutSceneId >= 0 ) )
			syncSaveData( true );
		cameraTarget = player;
		// Positions are fixed point with 8 fraction bits, so the camera sits 200 by 120 units
		// up-left of the player.
		moveCamera( player.x - 51200, player.y - 30720 );
		// Setting every corner to -1 makes updateZones treat all four corner tiles as new and
		// spawn their actors.
		for( int i = 0; i < 4; i++ )
		{
			lastMapTileIndex[ i ] = -1;
			previousMapTileIndex[ i ] = -1;
		}
		updateZones();
		// The camera is placed again after the zone pass.
		moveCamera( player.x - 51200, player.y - 30720 );
		retryCount = 3;
		continueCount = 2;
		startBonus = counterDefaults[ 0 ];
		// A respawn gets no retries, continues or start bonus, and skips zone and spawn
		// preparation.
		if( respawning )
		{
			retryCount = 0;
			continueCount = 0;
			startBonus = 0;
		}
		else
		{
			prepareZone();
			prepareSpawns();
		}
		fadeAlpha = 255;
		if( fullReset )
		{
			// Mission text is cleared only when no cutscene is queued.
			if( cutSceneId == 0 )
			{
				level = -1;
				pendingMission = -1;
				missionTitle = "";
				missionText = "";
				missionHint = "";
				tmpTrackBackup = 0;
			}
			initSession();
		}
	}

	private static void addCash( int value )
	{
		// Kept within 0 to 999999999.
		cash += value;
		if( cash > 999999999 )
			cash = 999999999;
		if( cash < 0 )
			cash = 0;
	}

	private static void updateZones(){
		int i, j;
		boolean found;
		currentZone = zoneAt( player.x, player.y );
		// Snaps down to the zone grid, e.g. x 530 with zoneWidth 256 gives 512.
		curCamX = ( player.x >> 8 ) / zoneWidth * zoneWidth;
		curCamY = ( player.y >> 8 ) / zoneHeight * zoneHeight;
		// Test the four camera corners
		for(i = 0; i < 4; i++) {
			cornerZones[i] = zoneAt( ( cameraBaseX + vertexPoint[i << 1] ) << 8, ( cameraBaseY + vertexPoint[ ( i << 1 ) + 1] ) << 8 );
			previousMapTileIndex[i] = lastMapTileIndex[i];
			j = tileAt( ( cameraBaseX + vertexPoint[i << 1] ) << 8, ( cameraBaseY + vertexPoint[ ( i << 1 ) + 1] ) << 8);
			lastMapTileIndex[i] = j;

			if(previousMapTileIndex[i]!=j)	{
				found = false;
				for( int n = 0; !found && n < 4; n++) {
					// Actors spawn only for a tile no corner held before and no other corner holds
					// now. This keeps a tile shared by two corners from spawning twice.
					if ( previousMapTileIndex[n] == j || (n != i && lastMapTileIndex[n] == j)) {
						found = true;
					}
				}

				if (!found) {
					spawnTileActors( cornerZones[ i ], lastMapTileIndex[ i ] );
				}
			}
		}
	}
}
