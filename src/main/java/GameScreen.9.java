import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// Level data fields, and loading of a level from a stream, sorting each stored object into the
// arrays of its type.
public class GameScreen
	extends BaseCanvas
{
	private static final	int TILE_WIDTH = 20;
	private static final	int TILE_HEIGHT = 20;
	/**
	 * Half of the 20-pixel tile width, which is 10.
	 */
	private static final	int HALF_TILE_WIDTH = TILE_WIDTH / 2;

	// object types
	private static final int OT_STATIC_MAP_OBJ           = 0;
	/**
	 * These values are the type tags stored in the file. Renumbering them breaks existing level
	 * packs.
	 */
	private static final int OT_FUEL                     = 1;
	private static final int OT_PLATFORM                 = 2;
	private static final int OT_QUESTION_BLOCK           = 3;
	private static final int OT_SIMPLE_BLOCK             = 4;
	private static final int OT_TURRET                   = 5;
	private static final int OT_ELEVATOR                 = 6;
	private static final int OT_CANNONBALL               = 7;
	private static final int OT_BULLET                   = 8;
	private static final int OT_MOVING_BLOCK             = 9;
	private static final int OT_COIN_GROUP               = 10;
	private static final int OT_FLYER                    = 11;
	private static final int OT_BELT                     = 12;
	private static final int OT_CHASER                   = 13;
	private static final int OT_SWITCH                   = 14;
	private static final int OT_FOLLOW_PATH_WITH_CHAINS  = 15;
	private static final int OT_COIN                     = 16;

	public	List				menuList = null;
	private	int[]				extraValues;
	public	Image				tilesImage = null;
	public	Image				backgroundImage3 = null;
	public	int					mapWidth;						// level map width
	public	int					mapHeight;					// level map height
	public	int					highScore = 0;

	// type 5 objects
	public	int[] baseX;
	public	int[] baseY;
	public	int[] enemyType;
	public	int[] enemyState;
	public	int[] enemyDelays;
	public	int[] enemyDirection;
	public	int				pathCount;

	// type 1 objects
	public	int				fuel;
	public	int[] enemyStates2;
	public	int[] enemyFrames;

	// type 2 objects
	public	int				segmentCount;
	public	int[] blockStates2;
	public	int[] blockTimers2;
	public	int[] platformX;
	public	int[] platformY;
	public	int[] platformFrames;

	// type 6 objects
	public	int				platformCount;
	public	int[] blockX2;
	public	int[] blockY;
	public	int[] coinY2;
	public	int[] blockWidth;
	public	int[] blockHeight;
	public	boolean[]	alive;
	public	boolean[]	activeFlags;
	public	boolean[]	doorDirty;
	public	int[]   doorPathLength;
	public	int[][] doorPathX;
	public	int[][] doorPathY;
	public	int[] doorGroup;
	public	int[] doorTarget;
	public	int[] doorTimer;

	// type 7 objects
	public	int				bulletCount;
	public	int[] cellX;
	public	int[] cellY;
	public	int[] cellWidth;
	public	boolean[]	monkeyAlive;
	public	int[] cellHeight;
	public	boolean[]	alive2;
	public	boolean[]	doorOpen;
	public	boolean[]	springActive;
	public	int[] doorSwitchId;

	// type 9 objects
	public	int				bridgeCount;
	public	int[] bridgeStates;
	public	int[] bridgeTimers;
	public	int[] bridgeWidth;
	public	int[] bridgeHeight;
	public	int[] bridgeStart;
	public	int[] bridgeType;

	// type 8 objects
	public	int				enemyCount2;
	public	int[] enemyX;
	public	int[] enemyY;
	public	int[] enemyStates;
	public	int[] enemyKinds;

	// type 14 objects
	public	int				switchCount;
	public	boolean[] switchActive;
	public	int[] switchX;
	public	int[] switchY;
	public	int[] switchTimer;
	public	int[] switchState;

	// type 16 objects
	public	int				coinCount2;
	public	int[] bulletX;
	public	int[] bulletY;
	public	int[] bulletSpeed;
	public	int[] bulletState;
	public	int[] bulletDir;

	// type 13 objects
	public	int				chaserCount;
	public	int[] chaserRects;
	public	int[] chaserX;
	public	int[] chaserDir;
	public	int[] chaserY;
	public	int[] chaserPause;
	public	int[] pathLength;
	public	int[][]  pathX;
	public	int[][]  pathY;
	public	int[] batStates;

	// type 4 objects
	public	int				blockCount;
	public	int[] angleX;
	public	int[] blockStates;
	public	int[] blockY2;
	public	int[] brickVelX;
	public	int[] brickVelY;
	public	int[] brickX;
	public	int[] brickY;
	public	int[] brickWidth;
	public	int[] brickHeight;
	public	int[] blockTimers;

	// type 11 objects
	public	int				flyerCount;
	public	int[] flyerRects;
	public	int[] flyerX;
	public	int[] flyerDir;
	public	int[] flyerY;
	public	int[] flyerPointCount;
	public	int[][]  flyerPathX;
	public	int[][]  flyerPathY;
	public	int[] flyerTimer;
	public	int[] flyerFlags;
	public	int[] flyerPhase;
	public	int[] flyerSpeed;
	public	boolean[] flyerDirty;

	// type 15 objects
	public	int				anchorCount;
	public	int[] anchorPositions;
	public	int[] batKind;
	public	int[] chainPointCount;
	public	int[][] chainX;
	public	int[][] chainY;
	public	int[] anchorTarget;
	public	int[] chainLength;
	public	int[] batHit;

	// type 12 objects
	public	int				beltCount;
	public	int[] beltStates;
	public	int[] beltX;
	public	int[] beltDirection;
	public	int[] beltY;
	public	int[] beltPointCount;
	public	int[][] beltPathX;
	public	int[][] beltPathY;
	public	int[] beltPosition;
	public	int[] beltTimer;
	public	int[] beltSpeed;
	public	int[] beltLength;

	// type 10 objects
	public	int				coinCount;
	public	int[] coinX;
	public	int[] coinY;
	public	int[] coinDelay;

	// type 0 object
	public	int			arrowCount;
	public	int			arrowTimer;
	public	int			arrowSpeed;
	public	int			arrowDir;
	public	int			arrowX;
	public	int			arrowY;
	public	int			arrowState;

	// type 3 objects
	public	int				arrowHitTimer;
	public	int[] blockX;
	public	int[] blockY3;
	public	int[] blockKind;

	public	byte[]				levelData;

	/**
	 * Reads the level at levelIndex from a pack stream and fills the per-type arrays. The stream
	 * is consumed and closed on success.
	 */
	public void load( DataInputStream dstream, int levelIndex )
	{
		releaseArrays();

		try
		{
			// The pack's first byte is read before the offset table and becomes highScore below,
			// whichever level is chosen.
			byte	d = dstream.readByte();
			
			// stepping to correct chapter from the beginning of the level pack file
			dstream.skip( levelIndex * 4 );
			// The int read here is the chosen level's offset, and skipping it counts from just
			// after that int. Example: levelIndex 2 skips 8 table bytes, reads the int at bytes 9
			// to 12, then skips that many bytes from byte 13.
			dstream.skip( dstream.readInt() );

			short	mw = dstream.readShort();
			short	mh = dstream.readShort();

			mapWidth = mw;
			mapHeight = mh;
			
			int	o;
			int	t;
			short	v1;
			short	objCount;

			highScore = d;

			// Both arrays hold mapWidth * mapHeight bytes, one per tile, row size taken from the
			// map width.
			byte[] mapLayer1 = new byte[ mapWidth * mapHeight ];
			levelData = null;
			levelData = new byte[ mapWidth * mapHeight ];

			// tile map
			for( o = 0; o < mw * mh; o++ )
			{
				// Tiles are signed bytes, from -128 to 127.
				mapLayer1[ o ] = dstream.readByte();
				levelData[ o ] = mapLayer1[ o ];
			}
			// A count of zero leaves every per-type array empty. A negative count throws and ends
			// in the catch.
			objCount = dstream.readShort();

			int[][] levelObjects = new int[ objCount ][];

			// count level objects
			fuel = platformCount = segmentCount = blockCount = arrowHitTimer = 0;
			pathCount = bridgeCount = bulletCount = enemyCount2 = coinCount = chaserCount = flyerCount = beltCount = anchorCount = switchCount = coinCount2 = 0;
			
			for ( o = 0; o < objCount; o++ )
			{
				// v1 is the record's length in ints, counting the type slot. Each case must store
				// no more than v1 - 1 values or the array index fails.
				v1 = dstream.readShort();
				// The type goes into slot 0 so the second pass can dispatch without rereading the
				// stream.
				t = dstream.readByte();
				levelObjects[ o ] = new int[ v1 ];
				int	i = 0;
				levelObjects[ o ][ i++ ] = t;
				switch ( t )
				{
					// Type 0 is not counted. Its values go into single fields, so if several
					// appear, the last one wins.
					case	OT_STATIC_MAP_OBJ:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						break;
					}
					case	OT_FUEL:
					{
						levelObjects[o][i++] = dstream.readShort();
						levelObjects[o][i++] = dstream.readShort();
						fuel++;
						break;
					}
					case	OT_PLATFORM:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						segmentCount++;
						break;
					}
					case	OT_QUESTION_BLOCK:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						arrowHitTimer++;
						break;
					}
					case	OT_SIMPLE_BLOCK:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						blockCount++;
						break;
					}
					case	OT_TURRET:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						pathCount++;
						break;
					}
					case	OT_ELEVATOR:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						// The point count is a signed byte. A negative count stores no points
						// here, but allocating the path in the second pass then throws.
						int	pts = dstream.readByte();
						levelObjects[ o ][ i++ ]	= pts;
						while( pts > 0 )
						{
							// Path points are signed bytes, so tile coordinates range from -128 to
							// 127.
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							pts--;
						}
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						platformCount++;
						break;
					}
					case OT_CANNONBALL:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						// The last value is a full 32-bit int, unlike the other fields, which are
						// shorts or bytes.
						levelObjects[ o ][ i++ ]	= dstream.readInt();
						bulletCount++;
						break;
					}
					case	OT_BULLET:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						enemyCount2++;
						break;
					}
					case	OT_MOVING_BLOCK:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						bridgeCount++;
						break;
					}
					case	OT_COIN_GROUP:
					{
						levelObjects[o][i++] = dstream.readShort();
						levelObjects[o][i++] = dstream.readShort();
						levelObjects[o][i++] = dstream.readByte();
						coinCount++;
						break;
					}
					case	OT_FLYER:
					{
						int pts = dstream.readByte();
						levelObjects[ o ][ i++ ]	= pts;
						while( pts > 0 )
						{
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							pts--;
						}
						flyerCount++;
						break;
					}
					case	OT_BELT:
					{
						int pts = dstream.readByte();
						levelObjects[ o ][ i++ ]	= pts;
						while( pts > 0 )
						{
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							pts--;
						}
						beltCount++;
						break;
					}
					case	OT_CHASER:
					{
						int pts = dstream.readByte();
						levelObjects[ o ][ i++ ]	= pts;
						while( pts > 0 )
						{
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							pts--;
						}
						chaserCount++;
						break;
					}
					case	OT_SWITCH:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						switchCount++;
						break;
					}
					case	OT_FOLLOW_PATH_WITH_CHAINS:
					{
						int pts = dstream.readByte();
						levelObjects[ o ][ i++ ]	= pts;
						while( pts > 0 )
						{
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							pts--;
						}
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						anchorCount++;
						break;
					}
					case	OT_COIN:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						coinCount2++;
						break;
					}
					default:
					{
						// An unknown type ends the whole load. The catch below only prints it, so
						// no arrays are allocated for this level.
						throw new IllegalArgumentException( "objectType == " + t + " not supported" );
					}
				}
			}

			// The stream is closed only when every record was read without an exception.
			dstream.close();

			// initialize objects
			platformX = new int[ segmentCount ];
			platformY = new int[ segmentCount ];
			blockStates2 = new int[ segmentCount ];
			blockTimers2 = new int[ segmentCount ];
			platformFrames = new int[ segmentCount ];

			enemyStates2 = new int[ fuel ];
			enemyFrames = new int[ fuel ];

			baseX = new int[ pathCount ];
			baseY = new int[ pathCount ];
			enemyState = new int[ pathCount ];
			enemyDirection = new int[ pathCount ];
			enemyType = new int[ pathCount ];
			enemyDelays = new int[ pathCount ];

			blockWidth = new int[ platformCount ];
			blockHeight = new int[ platformCount ];
			blockX2 = new int[ platformCount ];
			blockY = new int[ platformCount ];
			coinY2 = new int[ platformCount ];
			activeFlags = new boolean[ platformCount ];
			alive = new boolean[ platformCount ];
			doorPathX = new int[ platformCount ][];
			doorPathY = new int[ platformCount ][];
			doorPathLength = new int[ platformCount ];
			doorGroup = new int[ platformCount ];
			doorTarget = new int[ platformCount ];
			doorTimer = new int[ platformCount ];
			doorDirty = new boolean[ platformCount ];

			switchX = new int[ switchCount ];
			switchY = new int[ switchCount ];
			switchTimer = new int[ switchCount ];
			switchActive = new boolean[ switchCount ];
			switchState = new int[ switchCount ];

			bulletX = new int[ coinCount2 ];
			bulletY = new int[ coinCount2 ];
			bulletSpeed = new int[ coinCount2 ];
			bulletState = new int[ coinCount2 ];
			bulletDir = new int[ coinCount2 ];

			// chaser's data
			chaserX = new int[ chaserCount ];
			chaserY = new int[ chaserCount ];
			chaserDir = new int[ chaserCount ];
			chaserPause = new int[ chaserCount ];
			pathX = new int[ chaserCount ][];
			pathY = new int[ chaserCount ][];
			pathLength = new int[ chaserCount ];
			batStates = new int[ chaserCount ];
			// Only slot 4 of each five-int entry is set during loading.
			chaserRects = new int[ chaserCount * 5 ]; // five ints per entry

			// block data
			angleX = new int[ blockCount ];
			blockY2 = new int[ blockCount ];
			brickVelX = new int[ blockCount ];
			brickVelY = new int[ blockCount ];
			blockStates = new int[ blockCount ];
			brickX = new int[ blockCount ];
			brickY = new int[ blockCount ];
			brickWidth = new int[ blockCount ];
			brickHeight = new int[ blockCount ];
			blockTimers = new int[ blockCount ];

			// flyer data
			flyerX = new int[ flyerCount ];
			flyerY = new int[ flyerCount ];
			flyerDir = new int[ flyerCount ];
			flyerPhase = new int[ flyerCount ];
			flyerPathX = new int[ flyerCount ][];
			flyerPathY = new int[ flyerCount ][];
			flyerPointCount = new int[ flyerCount ];
			flyerTimer = new int[ flyerCount ];
			flyerFlags = new int[ flyerCount ];
			flyerSpeed = new int[ flyerCount ];
			flyerDirty = new boolean[ flyerCount ];
			flyerRects = new int[ flyerCount * 5 ]; // five ints per entry
   		
			// anchor data
			anchorPositions = new int[ anchorCount << 1 ];
			chainLength = new int[ anchorCount ];
			batHit = new int[ anchorCount ];
			chainX = new int[ anchorCount ][];
			chainY = new int[ anchorCount ][];
			chainPointCount = new int[ anchorCount ];
			anchorTarget = new int[ anchorCount ];
			batKind = new int[ anchorCount ];

			// belt data
			beltX = new int[ beltCount ];
			beltY = new int[ beltCount ];
			beltDirection = new int[ beltCount ];
			beltPathX = new int[ beltCount ][];
			beltPathY = new int[ beltCount ][];
			beltPointCount = new int[ beltCount ];
			beltPosition = new int[ beltCount ];
			beltTimer = new int[ beltCount ];
			beltSpeed = new int[ beltCount ];
			beltLength = new int[ beltCount ];
			beltStates = new int[ beltCount * 5 ]; // five ints per entry

			// bridge data
			bridgeStates = new int[ bridgeCount ];
			bridgeTimers = new int[ bridgeCount ];
			bridgeWidth = new int[ bridgeCount ];
			bridgeHeight = new int[ bridgeCount ];
			bridgeStart = new int[ bridgeCount ];
			bridgeType = new int[ bridgeCount ];
			
			enemyX = new int[ enemyCount2 ];
			enemyY = new int[ enemyCount2 ];
			enemyStates = new int[ enemyCount2 ];
			enemyKinds = new int[ enemyCount2 ];

			// monkey data
			cellWidth = new int[ bulletCount ];
			cellHeight = new int[ bulletCount ];
			cellX = new int[ bulletCount ];
			cellY = new int[ bulletCount ];
			monkeyAlive = new boolean[ bulletCount ];
			doorOpen = new boolean[ bulletCount ];
			springActive = new boolean[ bulletCount ];
			doorSwitchId = new int[ bulletCount ];
			alive2 = new boolean[ bulletCount ];

			// coin group data
			coinX = new int[ coinCount ];
			coinY = new int[ coinCount ];
			coinDelay = new int[ coinCount ];

			// box data
			blockX = new int[ arrowHitTimer ];
			blockY3 = new int[ arrowHitTimer ];
			blockKind = new int[ arrowHitTimer ];
			
			// write index for each object type
			int f = 0;	// coin index
			int h = 0;
			int n = 0;
			int u = 0;
			int x = 0;
			int z = 0;
			int w = 0;
			int p = 0;
			int q = 0;
			int ls = 0;
			int ms = 0;
			int ns = 0;
			int rt = 0;
			int k = 0;
			int fl = 0;
			int ch = 0;

			int j = 0;
			for ( o = 0; o < objCount; o++ )
			{
				// Slot 0 holds the type, so values start at 1.
				j = 1;
				// Records are handled in file order, so coin groups and switches see arrowX and
				// arrowY only if the type 0 record comes before them. Otherwise they see whatever
				// those fields held already.
				switch ( levelObjects[ o ][ 0 ] )
				{
					case	OT_STATIC_MAP_OBJ:
					{
						arrowCount = levelObjects[ o ][ j++ ];
						arrowTimer = levelObjects[ o ][ j++ ];
						arrowSpeed = levelObjects[ o ][ j++ ];
						arrowDir = levelObjects[ o ][ j++ ];
						// These are scaled by 1000. Example: a stored 3 becomes 3000.
						arrowX = levelObjects[ o ][ j++ ] * 1000;
						arrowY = levelObjects[ o ][ j++ ] * 1000;
						arrowState = levelObjects[ o ][ j++ ] * 1000;
						break;
					}
					case	OT_FUEL:
					{
						// Tile coordinates become pixels. Example: tile 5 gives 100.
						enemyStates2[ ls ]	= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						enemyFrames[ ls ]	= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						ls++;
						break;
					}
					case	OT_PLATFORM:
					{
						platformX[ ms ]		= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						platformY[ ms ]		= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						blockStates2[ ms ]		= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						blockTimers2[ ms ]	= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						platformFrames[ ms ]	= levelObjects[ o ][ j++ ];
						ms++;
						break;
					}
					case	OT_QUESTION_BLOCK:
					{
						blockX[ q ]	= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						blockY3[ q ]	= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						blockKind[ q ]	= levelObjects[ o ][ j++ ];
						q++;
						break;
					}
					case	OT_SIMPLE_BLOCK:
					{
						brickX[ z ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
						brickY[ z ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						brickWidth[ z ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
						brickHeight[ z ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];

						// Positions are kept with 9 fractional bits, i.e. times 512. Example:
						// brickX 40 gives 20480.
						angleX[ z ]	= brickX[ z ] << 9;
						blockY2[ z ]	= brickY[ z ] << 9;
						brickVelX[ z ]	= 0;
						brickVelY[ z ]	= 0;
						blockStates[ z ]	= 1;
						blockTimers[ z ]	= 1;

						z++;
						break;
					}
					case	OT_TURRET:
					{
						baseX[ x ]	= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						baseY[ x ]	= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						enemyState[ x ]	= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						// The x position is moved right by half the width. Example: tile x 2 and
						// width 3 give 40 + 30 = 70.
						baseX[ x ] += enemyState[ x ] / 2;
						enemyDirection[ x ]	= levelObjects[ o ][ j++ ];
						enemyType[ x ]	= enemyDirection[ x ] * TILE_HEIGHT;
						// Java's remainder keeps the sign, so this is 0 or 1 for non-negative
						// bytes and -1 for negative odd bytes.
						enemyDelays[ x ]	= levelObjects[ o ][ j++ ] % 2;
						x++;
						break;
					}
					case	OT_ELEVATOR:
					{
						// The record's first two shorts are not used; the position comes from the
						// first path point.
						j += 2;
						blockWidth[ n ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
						blockHeight[ n ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						// A stored 0 makes the elevator both alive and active.
						alive[ n ]	= levelObjects[ o ][ j++ ] == 0;
						activeFlags[ n ]	= alive[ n ];

						doorPathLength[ n ]	= levelObjects[ o ][ j++ ];
						doorPathX[ n ]	= new int[ doorPathLength[ n ] ];
						doorPathY[ n ]	= new int[ doorPathLength[ n ] ];
						for ( t = 0; t < doorPathLength[ n ]; t++ )
						{
							doorPathX[ n ][ t ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
							doorPathY[ n ][ t ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						}
						// The start position is the first path point, so an elevator with zero
						// points fails here with an index error. The same holds for flyers, belts,
						// chasers and chain objects.
						blockX2[ n ]	= doorPathX[ n ][ 0 ];
						blockY[ n ]	= doorPathY[ n ][ 0 ];
						coinY2[ n ]	= blockY[ n ];
						doorGroup[ n ]	= levelObjects[ o ][ j++ ];
						doorDirty[ n ]	= false;
						doorTarget[ n ]	= levelObjects[ o ][ j++ ];
						doorTimer[ n ]	= 0;
						n++;
						break;
					}
					case	OT_CANNONBALL:
					{
						// Unlike the other types, these values are stored without tile scaling.
						cellX[ w ]			= levelObjects[ o ][ j++ ];
						cellY[ w ]			= levelObjects[ o ][ j++ ];
						cellWidth[ w ]		= levelObjects[ o ][ j++ ];
						cellHeight[ w ]		= levelObjects[ o ][ j++ ];
						monkeyAlive[ w ]	= levelObjects[ o ][ j++ ] == 0;
						doorOpen[ w ]		= monkeyAlive[ w ];
						doorSwitchId[ w ]		= levelObjects[ o ][ j++ ];
						alive2[ w ]		= false;
						w++;
						break;
					}
					case	OT_BULLET:
					{
						enemyX[ k ]	= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						enemyY[ k ]	= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						// The third value goes to enemyKinds and the fourth to enemyStates.
						enemyKinds[ k ]	= levelObjects[ o ][ j++ ];
						enemyStates[ k ]	= levelObjects[ o ][ j++ ];
						k++;
						break;
					}
					case	OT_MOVING_BLOCK:
					{
						bridgeStates[ rt ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
						bridgeTimers[ rt ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						bridgeWidth[ rt ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
						bridgeHeight[ rt ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						bridgeType[ rt ]	= levelObjects[ o ][ j++ ];
						bridgeStart[ rt ]	= levelObjects[ o ][ j++ ];
						rt++;
						break;
					}
					case	OT_COIN_GROUP:
					{
						coinX[ f ]		= levelObjects[ o ][ j++ ];
						coinY[ f ]		= levelObjects[ o ][ j++ ];
						// arrowY is already scaled by 1000, and multiplying before dividing keeps
						// the precision. Example: arrowY 2000 and a stored 3 give 2000 * 3 / 3 =
						// 2000.
						coinDelay[ f ]	= arrowY * levelObjects[ o ][ j++ ] / 3;
						f++;
						break;
					}
					case	OT_FLYER:
					{
						flyerPointCount[ fl ]	= levelObjects[ o ][ j++ ];
						flyerPathX[ fl ]	= new int[ flyerPointCount[ fl ] ];
						flyerPathY[ fl ]	= new int[ flyerPointCount[ fl ] ];
						for ( t = 0; t < flyerPointCount[ fl ]; t++ )
						{
							flyerPathX[ fl ][ t ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
							flyerPathY[ fl ][ t ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						}
						flyerX[ fl ]	= flyerPathX[ fl ][ 0 ];
						flyerY[ fl ]	= flyerPathY[ fl ][ 0 ];
						flyerDir[ fl ]	= 1;
						flyerPhase[ fl ]	= 0;
						flyerFlags[ fl ]	= 0;
						flyerSpeed[ fl ]	= 1;
						flyerTimer[ fl ]	= 0;
						flyerDirty[ fl ]	= false;
						fl++;
						break;
					}
					case	OT_BELT:
					{
						beltPointCount[ u ] = levelObjects[ o ][ j++ ];
						beltPathX[ u ]	= new int[ beltPointCount[ u ] ];
						beltPathY[ u ]	= new int[ beltPointCount[ u ] ];
						for ( t = 0; t < beltPointCount[ u ]; t++ )
						{
							beltPathX[ u ][ t ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
							beltPathY[ u ][ t ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						}
						beltX[ u ]	= beltPathX[ u ][ 0 ];
						beltY[ u ]	= beltPathY[ u ][ 0 ];
						beltDirection[ u ]	= 1;
						beltTimer[ u ]	= 0;
						beltPosition[ u ]	= 0;
						beltSpeed[ u ]	= 0;
						beltLength[ u ]	= 2;
						// Slot 4 of belt u's five-int entry starts at 1; the other slots stay 0.
						beltStates[ u * 5 + 4 ]	= 1;
						u++;
						break;
					}
					case	OT_CHASER:
					{
						pathLength[ ch ]	= levelObjects[ o ][ j++ ];
						pathX[ ch ]	= new int[ pathLength[ ch ] ];
						pathY[ ch ]	= new int[ pathLength[ ch ] ];
						for ( t = 0; t < pathLength[ ch ]; t++ )
						{
							pathX[ ch ][ t ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
							pathY[ ch ][ t ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						}
						// Slot 4 of chaser ch's five-int entry starts at 1.
						chaserRects[ ch * 5 + 4 ]	= 1;
						chaserX[ ch ]	= pathX[ ch ][ 0 ];
						chaserY[ ch ]	= pathY[ ch ][ 0 ];
						chaserDir[ ch ]	= 1;
						chaserPause[ ch ]	= 0;
						batStates[ ch ]	= 0;
						ch++;
						break;
					}
					case	OT_SWITCH:
					{
						switchState[ h ]	= 2;
						// Tile x times 20, plus half a tile, minus 11. Example: tile 3 gives 60 +
						// 10 - 11 = 59.
						switchX[ h ]	= TILE_WIDTH * levelObjects[ o ][ j++ ] + HALF_TILE_WIDTH - 11;
						// Example: tile 2 gives 40 + 4 = 44.
						switchY[ h ] = TILE_HEIGHT * levelObjects[ o ][ j++ ] + 4;
						// Each switch copies arrowX as it stands when the switch is reached, which
						// depends on the type 0 record coming earlier.
						switchTimer[ h ] = arrowX;
						switchActive[ h ] = true;
						h++;
						break;
					}
					case	OT_FOLLOW_PATH_WITH_CHAINS:
					{
						chainPointCount[ ns ]	= levelObjects[ o ][ j++ ];
						chainX[ ns ]	= new int[ chainPointCount[ ns ] ];
						chainY[ ns ]	= new int[ chainPointCount[ ns ] ];
						for ( t = 0; t < chainPointCount[ ns ]; t++ )
						{
							chainX[ ns ][ t ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
							chainY[ ns ][ t ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						}
						// The first path point is the anchor position.
						anchorPositions[ ( ns << 1 ) ]	= chainX[ ns ][ 0 ];
						anchorPositions[ ( ns << 1 ) + 1 ]	= chainY[ ns ][ 0 ];
						batKind[ ns ]	= levelObjects[ o ][ j++ ];
						// Every chain object starts with -1 here.
						anchorTarget[ ns ] = -1;
						// Scaled by 1000, the same as the type 0 values.
						chainLength[ ns ] = levelObjects[ o ][ j++ ] * 1000;
						batHit[ ns ] = 0;
						ns++;
						break;
					}
					case	OT_COIN:
					{
						// Coins sit 10 pixels right and 23 pixels below their tile corner.
						// Example: tile (2, 3) gives (50, 83).
						bulletX[ p ]			= levelObjects[ o ][ j++ ] * TILE_WIDTH + 10;
						bulletY[ p ]			= levelObjects[ o ][ j++ ] * TILE_HEIGHT + 23;
						bulletState[ p ]		= levelObjects[ o ][ j++ ];
						bulletDir[ p ]		= bulletState[ p ];
						// Every coin starts with the same speed, 1700.
						bulletSpeed[ p ]	= 4 * 425;
						p++;
						break;
					}
					// The first pass already rejected unknown types, so this branch is never
					// reached.
					default:
					{
						break;
					}
				}
			}

			return;
		}
		catch ( Exception ex )
		{
			// Every failure ends here, whether a short stream, a bad record length or a bad point
			// count. The method returns normally and the caller gets no signal.
			ex.printStackTrace();
		}
	}
}
