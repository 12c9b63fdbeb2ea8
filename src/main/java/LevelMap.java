/*
 * Loads level data from bundled resources into static tables and draws the level and a minimap
 * from them. loadTileData and loadActorShapes must run before loadLevel, because loadLevel reads
 * Sprite.frameTable for several object kinds. loadLevel resets the level state, builds the tile
 * images and reads the layout from l.dat and lp.dat. It then spawns objects into
 * GameCanvas.player, turrets, pathTiles, actors and minimapObjects, builds the finish-line image
 * and calls buildMinimap. Each frame, drawLevel paints the tiles under the GameCanvas camera;
 * drawMinimap then fixes the offsets that drawMinimapCursor reuses. All state is static, so only
 * one level is held at a time.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// level map: tile layout, minimap, per-level object spawning
public final class LevelMap {

	/**
	 * levelIndex is the 1-based number passed to loadLevel; stageIndex is that number minus one
	 * and indexes the per-level tables below.
	 */
	public static byte levelIndex;
	public static byte stageIndex;
	/**
	 * When GameCanvas.newGameMode is false, a difficulty up to 2 makes the player start as type 1
	 * and any higher value as type 7.
	 */
	public static byte difficulty;

	public static final byte[] lockedLevels = {4, 8, 14, 18};
	public static final boolean[] visitedFlags = {false, false, false, false};
	public static final byte[] slotIndices = {2, 5, 9, 12, 15, 19};

	public static byte defaultLevel = 1;
	public static byte lastLoaded = -1;
	/**
	 * One entry per level, valued 1 to 3; minus one it picks the entry in each colour table, and
	 * the raw value names the tile sheet, so level 2 (value 3) uses colour index 2 and /t3.png.
	 */
	public static byte[] tilesetIds = {1, 3, 2, 1, 2, 3, 2, 1, 1, 1, 3, 1, 2, 3, 1, 3, 2, 1, 1, 1};
	/**
	 * Read by stageIndex: type 4 draws no finish line, type 5 puts it 96 px before the far end of
	 * the map, and every other type puts it at y 96.
	 */
	public static final byte[] levelTypes = {
		0, 0, 1, 3, 0,
		2, 1, 4, 0, 0,
		0, 0, 1, 5, 0,
		2, 1, 6, 2, 0,};
	public static final byte[] levelParams = {
		0, 0, 0, -60, 0,
		90, 0, -120, 0, 0,
		0, 0, 0, -60, 0,
		90, 0, 0, 120, 0,};
	public static final byte[] moveDeltas = {-1, 0,  
		-1, -1, 
		-1, 1, 
		-1, -1, 
		-1, -1,	
		-1, 1, 
		-1, -1, 
		-1, 0, 
		-1, -1,
		-1, -1};

	public static final short[] firstItemPrices = {100, 140};
	public static final short[] secondItemPrices = {80, 100};

	public static final byte[] tileCategories = {
		0, 1, 2, 3, 4, 5, 6, 7,
		7, 7, 7, 7, 7, 7, 7,
		9, 9, 9
	};

	/**
	 * One byte per map row, read from l.dat; getTileAt uses a tile code's high byte as the index
	 * here and multiplies the value found by 256 to get the start of that row in tileMap.
	 */
	public static byte[] rowLookup;
	/**
	 * Holds 39 rows of mapStride bytes from lp.dat; negative values are empty cells that drawLevel
	 * and buildMinimap skip.
	 */
	public static byte[] tileMap;
	/**
	 * loadLevel reads both scales twice, first from l.dat and then from lp.dat, so the lp.dat
	 * values are the ones used for mapPixelWidth and mapPixelHeight.
	 */
	public static short mapScaleX = 32;
	public static short mapScaleY = 32;
	public static Image finishLineImage = null;
	/**
	 * toTileCode packs the tile row above tileShift bits and the column below them;
	 * cellColumnToPixel and cellRowToPixel unpack with tileMask and the shift, so a code only
	 * round-trips while the column stays under 16 with these defaults.
	 */
	public static short tileShift = 4;
	public static short tileMask = 15;
	public static short mapRows;
	public static short mapHeight;
	public static short mapWidth;
	public static short mapStride;
	public static short tileRows;
	public static short cellSize;
	/**
	 * Set to mapRows * mapStride; drawLevel checks a neighbour's index against it before reading
	 * that tile into a span.
	 */
	public static short mapDataLength;
	/**
	 * Both are three quarters of the scaled map size; mapPixelWidth serves as the vertical extent
	 * (minimap rows, finish line) and mapPixelHeight as the horizontal one (minimap columns).
	 */
	public static short mapPixelHeight;
	public static short mapPixelWidth;

	public static byte[] tileData;
	/**
	 * Holds the sprites of kinds 7 to 10 from the level file; loadLevel caches the size in
	 * minimapObjectCount as a byte, so more than 127 objects would wrap.
	 */
	public static Vector minimapObjects;
	public static byte minimapObjectCount;
	/**
	 * Holds every other spawned sprite, including the kind-14 companions created for kinds 8 and
	 * 9.
	 */
	public static Vector actors;
	public static byte actorCount;
	/**
	 * spawnCount counts the sprites stored in turrets; loadLevel keeps only the first kind-4
	 * sprite, so it ends at 0 or 1.
	 */
	public static byte spawnCount;
	public static byte spawnIndex;
	/**
	 * loadLevel allocates 11 slots on every load but fills only slot 0.
	 */
	public static Sprite[] turrets;
	/**
	 * Maps path object types 21, 22 and 23 to the third value of a pathTiles entry; types 24 to 29
	 * would index past these three entries.
	 */
	public static final byte[] towerTypeIds = {2, 3, 4,};
	// per map row: up to 5 entries of {x, y, tower type}
	public static short[][][] pathTiles;

	/**
	 * Each colour table has one entry per tileset id 1 to 3; loadLevel copies the chosen entries
	 * into the fields below.
	 */
	public static final int[] backgroundColors = {0x8800, 0xA18353, 0xDCEDEE};
	public static final int[] gridColors = {0x888888, 0x996633, 0xBBDDDD};
	public static final int[] accentColors = {0xDD8822, 0x663300, 0x99AAAC};
	public static final int[] trimColors = {0xEEEEEE, 0x996633, 0xFFFFFF};
	public static final int[] pathColors = {0x000000, 0x834F2D, 0xA9BFBF};

	public static int backgroundColor;
	public static int gridColor;
	public static int accentColor;
	public static int trimColor;
	public static int pathColor;
	/**
	 * A 14 px wide image built by buildMinimap; drawMinimap draws nothing while it is null.
	 */
	public static Image minimapImage = null;

	/**
	 * drawLevel stores here, each frame, the high byte of the tile code at the top-left of the
	 * view.
	 */
	public static byte startRow = 0;
	/**
	 * Byte length of each level block in l.dat, in file order; loadLevel skips the first index-1
	 * of them, so level 3 skips 413 + 587 = 1000 bytes. The furthest target is block 18 (level
	 * 19), because level 20 reuses block 9.
	 */
	static final short[] levelDataOffsets = {413, 587, 780, 498, 740, 448, 738, 177,
		540, 823, 483, 858, 822, 286, 907, 490, 766, 857, 326};
	public static int finishLineY = 0;
	/**
	 * minimapHeight is one minimap row for about every 20 map pixels; minimapCellWidth and
	 * minimapCellHeight are the map pixels covered by one minimap pixel.
	 */
	public static int minimapHeight = 0;
	public static int minimapCellWidth;
	public static int minimapCellHeight;
	/**
	 * The y at which the minimap top is drawn so that its bottom sits at y 76.
	 */
	public static short minimapOffsetY;
	/**
	 * These hold where drawMinimap last drew the minimap; drawMinimapCursor adds them, so it has
	 * to run after drawMinimap in the same frame.
	 */
	static int viewOffsetY = 0;
	static byte viewOffsetX = 0;
	public static int cursorColor = 0xffffff;
        /**
         * True for codes 10 to 31 inclusive, which are the codes drawn from the generated strip or
         * as flat fills; sheet codes 0 to 9 and negative empty codes give false.
         */
        public static final boolean isBlockingTile(byte code) {
        if (code >= 10 && code <= 31) {
            return true;
        }
        return false;
    }
	

/**
 * Codes 14 to 31 are a subset of the blocking range; buildMinimap draws them black and the
 * remaining blocking codes 10 to 13 dark grey.
 */
public static final boolean isHazardTile(byte code) {
        if (code >= 14 && code <= 31) {
            return true;
        }
        return false;
    }

    /**
     * Example with tileShift 4: x 50, y 100 give 50/24 = 2 and 100/24 = 4, and 4 << 4 = 64, so the
     * code is 66; Java division truncates toward zero, so small negative coordinates map to row or
     * column 0.
     */
    public static final short toTileCode(int x, int y) {

        return (short) ((x / 24) + (y / 24 << tileShift));
    }

    /**
     * Code 66 gives (66 & 15) * 24 = 48 here and (66 >> 4) * 24 = 96 below, the top-left pixel of
     * the tile that holds point (50, 100).
     */
    public static final short cellColumnToPixel(short tileCode) {
        return (short) ((tileCode & tileMask) * 24);
    }
    public static final short cellRowToPixel(short tileCode) {
        return (short) ((tileCode >> tileShift) * 24);
    }
	/**
	 * The first byte is the entry count, so at most 127 entries fit and a negative count throws; a
	 * leading slash makes getResourceAsStream resolve from the classpath root.
	 */
	public static final void loadTileData() throws Exception {

        DataInputStream stream;

        stream = new DataInputStream(new Object().getClass().getResourceAsStream("/td.dat"));
        tileData = new byte[stream.readByte()];
        for (short index = 0; index < tileData.length; index++) {
            tileData[index] = stream.readByte();
        }
        stream.close();

	}
    
    /**
     * Layout of s0d.dat: a byte type count, then per type a short frame count, then 14 shorts per
     * frame; loadLevel reads this table, so this method must run first.
     */
    public static final void loadActorShapes() throws Exception {

    DataInputStream stream = 
        new DataInputStream(new Object().getClass().getResourceAsStream("/s0d.dat"));
    
    Sprite.frameTable = new short[(short) stream.readByte()][][];
    for (short typeIndex = 0; typeIndex < Sprite.frameTable.length; typeIndex++) {
        // The frame count is stored as a short but cast to byte, so values above 127 wrap.
        Sprite.frameTable[typeIndex] = new short[((byte) stream.readShort())][];
        for (int frameIndex = 0; frameIndex < Sprite.frameTable[typeIndex].length; frameIndex++) {
            // Entries 2 and 3 serve as width and height for the kind-14 companions; entries 4 and
            // 5 are offsets that loadLevel subtracts from some start positions.
            Sprite.frameTable[typeIndex][frameIndex] = new short[14];
            Sprite.frameTable[typeIndex][frameIndex][0] = stream.readShort();
            Sprite.frameTable[typeIndex][frameIndex][1] = stream.readShort();
            Sprite.frameTable[typeIndex][frameIndex][2] = stream.readShort();
            Sprite.frameTable[typeIndex][frameIndex][3] = stream.readShort();
            for (int partIndex = 0; partIndex < 5; partIndex += 1) {
                Sprite.frameTable[typeIndex][frameIndex][4 + partIndex * 2] = stream.readShort();
                Sprite.frameTable[typeIndex][frameIndex][5 + partIndex * 2] = stream.readShort();
            }
        }
    }
    stream.close();
}
    
 /**
  * Returns true once every object record has been parsed. It returns false for an index above 20
  * or when parsing fails. An index of 0 or less makes stageIndex negative, so the tilesetIds
  * lookup, which sits outside the try, throws to the caller.
  */
 public static final boolean loadLevel(byte index) {

        boolean isLoaded = false;
        // loadStep records how far the load got; it only feeds the message built in the outer
        // catch.
        int loadStep = 0;
        int bytesReadCount = 0;
        int readOffset = 0;
        finishLineImage = null;
        RecordManager.tileImages[0] = null;
        RecordManager.tileImages[1] = null;
        // The old level's images are released before the collector runs, so their memory can be
        // reclaimed before the new images are allocated.
        System.gc();
        lastLoaded = -1;
        levelIndex = index;
        stageIndex = (byte) (levelIndex - 1);

        // The images are already cleared at this point, so a rejected index leaves no tile images
        // loaded.
        if (levelIndex > 20) {

            return false;
        }
        backgroundColor = backgroundColors[tilesetIds[stageIndex] - 1];
        gridColor = gridColors[tilesetIds[stageIndex] - 1];
        accentColor = accentColors[tilesetIds[stageIndex] - 1];
        trimColor = trimColors[tilesetIds[stageIndex] - 1];
        pathColor = pathColors[tilesetIds[stageIndex] - 1];
        loadStep = 10;

        try {

            // Builds a 96x24 strip of four 24 px cells in code; drawLevel takes codes 10 to 13
            // from these cells.
            RecordManager.tileImages[0] = Image.createImage(96, 24);
            Graphics gContext = RecordManager.tileImages[0].getGraphics();
            gContext.setColor(backgroundColor);
            gContext.fillRect(0, 0, RecordManager.tileImages[0].getWidth(), RecordManager.tileImages[0].getHeight());
            loadStep = 20;
            gContext.setColor(gridColor);
            // The lines from (x,23) to (x+23,0) fill the slanted band between the accent diagonals
            // that start at x 0 and 24, so cells 0 and 1 together show a rising edge; the next
            // loop mirrors this for cells 2 and 3.
            for (int x = 1; x < 24; x++) {
                gContext.drawLine(x, 23, 23 + x, 0);
            }
            for (int x = 49; x < 72; x++) {
                gContext.drawLine(x, 0, x + 23, 23);
            }
            gContext.setColor(accentColor);
            gContext.drawLine(0, 23, 23, 0);
            gContext.drawLine(24, 23, 47, 0);
            gContext.drawLine(48, 0, 71, 23);
            gContext.drawLine(72, 0, 95, 23);
            loadStep = 30;
            // Concatenating the byte gives a name such as /t3.png; drawLevel takes codes 0 to 9
            // from this sheet, five per row.
            RecordManager.tileImages[1] = Image.createImage("/t" + tilesetIds[index - 1] + ".png");

            DataInputStream levelsDis;
            Object levelsParser = new Object();
            InputStream levelsResIs;
            byte currentIndex = 0;
            byte targetIndex;
            // levels are located by skipping the sizes of the preceding ones

            targetIndex = (byte) (index - 1);
            // Level 20 reads the block of level 10.
            if (index == 20) {
                targetIndex = 9;
            }

            // Every load reopens l.dat and skips forward from its start.
            levelsResIs = levelsParser.getClass().getResourceAsStream("/l.dat");
            levelsDis = new DataInputStream(levelsResIs);
            // seek to the start of this level
            while (currentIndex < targetIndex) {
                levelsDis.skipBytes(levelDataOffsets[currentIndex]);
                currentIndex++;
            }
            // load the layout for this level
            mapRows = levelsDis.readShort();
            mapHeight = levelsDis.readShort();
            mapWidth = levelsDis.readShort();
            mapScaleX = levelsDis.readByte();
            mapScaleY = levelsDis.readByte();
            rowLookup = new byte[mapRows];
            bytesReadCount = 0;
            loadStep = 40;
            // read may return fewer bytes than asked, so the loop repeats until the table is full
            // or the stream ends.
            do {
                readOffset = levelsDis.read(rowLookup, bytesReadCount, mapRows - bytesReadCount);
                bytesReadCount += readOffset;
            } while ((readOffset != -1) && (bytesReadCount < mapRows));

            loadStep = 50;
            InputStream is;
            Object parser = new Object();
            DataInputStream dis;
            is = parser.getClass().getResourceAsStream("/lp.dat");
            dis = new DataInputStream(is);
            mapStride = dis.readShort();
            tileRows = dis.readShort();
            cellSize = dis.readShort();
            // These overwrite the scale values just read from l.dat.
            mapScaleX = dis.readByte();
            mapScaleY = dis.readByte();
            tileMap = new byte[mapStride * 39];

            loadStep = 60;
            int rowIndex = 0;

            for (; rowIndex < 39; rowIndex++) {
                if (rowIndex > 0) {
                    // Eight bytes separate consecutive rows in lp.dat; none come before the first
                    // row.
                    dis.skipBytes(8);
                }
                readOffset = 0;
                do {
                    bytesReadCount = dis.read(tileMap, (rowIndex * mapStride) + readOffset, mapStride - readOffset);
                    readOffset += bytesReadCount;
                } while ((bytesReadCount != -1) && (readOffset < mapStride));
            }
            loadStep = 70;
            mapDataLength = (short) (mapRows * mapStride);
            // Example: mapWidth 640, scale 32, cellSize 24 give 640/32 = 20, then 480, then >> 2 =
            // 120, then * 3 = 360; the division runs first, so any remainder of mapWidth is
            // dropped.
            mapPixelWidth =
                    (short) ((((mapWidth / mapScaleY) * cellSize) >> 2) * 3);
            mapPixelHeight =
                    (short) ((((mapHeight / mapScaleX) * tileRows) >> 2) * 3);


            // The vectors are cleared in place, so any code holding these references sees the
            // emptied lists.
            if (minimapObjects == null)
            {
                minimapObjects = new Vector();
            }
            else
            {
                minimapObjects.removeAllElements();
            }
            if (actors == null)
            {
                actors = new Vector();
            }
            else
            {
                actors.removeAllElements();
            }
            loadStep = 80;
            // 32 rows, so the row index mapRows - indObj - 1 used for path entries must stay below
            // 32.
            pathTiles = new short[32][][];
            spawnCount = 0;
            spawnIndex = 0;
            turrets = new Sprite[11];
            loadStep = 90;

            try {

                short objIndex;
                Sprite obj;
                byte type;
                short mapX;
                short mapY;
                byte width;
                byte height;

                // The first group in the file belongs to the last map row. Each record is a type
                // byte, x and y shorts and width and height bytes, then extra fields by type.
                // Every extra field must be read so the next record starts in the right place.
                for (int indObj = 0; indObj < mapRows; indObj++) {
                    objIndex = levelsDis.readShort();

                    for (short i = 0; i < objIndex; i++) {
                        type = levelsDis.readByte();
                        // Positions and sizes are scaled to three quarters; y is first moved down
                        // by its row, so mapRows 10, indObj 0, cellSize 24 and y 8 give (8 + 216)
                        // * 3 >> 2 = 168.
                        mapX = (short) ((levelsDis.readShort() * 3) >> 2);
                        mapY = (short) ((levelsDis.readShort() + (mapRows - indObj - 1) * cellSize) * 3 >> 2);
                        width = (byte) ((levelsDis.readByte() * 3) >> 2);
                        height = (byte) ((levelsDis.readByte() * 3) >> 2);
                        // Types 1 and 7 both place the player: type 1 gets image 0 and kind 0,
                        // type 7 gets image 6 and kind 6.
                        if (type - 1 == 0 || type - 1 == 6) {

                            // Outside new-game mode, difficulty replaces the type given in the
                            // file.
                            if (!GameCanvas.newGameMode) {
                                if (difficulty <= 2) {
                                    type = 1;

                                } else {
                                    type = 7;

                                    
                                }
                            }

                            if (type - 1 == 0) {

                                GameCanvas.player.image = RecordManager.images[0];
                                GameCanvas.player.kind = 0;
                            } else {

                                GameCanvas.player.image = RecordManager.images[6];
                                GameCanvas.player.kind = 6;
                            }

                            // Player records carry one extra short, the start angle.
                            short startAngle = levelsDis.readShort();
                            // x is shifted by 12 px, half of the 24 px tile width.
                            GameCanvas.player.placeAt(mapX+12, mapY, startAngle);
                            GameCanvas.player.dirIndex = Sprite.toDirection(GameCanvas.player.currentAngle);
                            GameCanvas.player.setLevelParams(GameCanvas.player.powerCounts[0], GameCanvas.player.powerCounts[1]);

                            // turrets
                        } else if (type >= 1 && type <= 5) {

                            // Only types 2 to 5 reach here, as type 1 is taken above. A sprite
                            // whose kind is 4 after construction reads 9 more bytes: health,
                            // speed, turn, acceleration and braking, then its angle. Sprites of
                            // other kinds here are not stored by this method.
                            obj = new Sprite(type, (byte) (type-1), mapX+12, mapY, width, height,(byte)1,(short)10,(short)20);
                            short speedA = 0, speedB = 0, startAngle = 0;
                            if (obj.kind == 4) {

                                if (levelIndex == 5) {
                                    obj.image = RecordManager.images[6];
                                }

                                obj.health = levelsDis.readShort();
                                obj.speed = 0;
                                // The speed byte is scaled by -32, so 3 becomes -96.
                                obj.topSpeed = (short) (levelsDis.readByte() * -32);
                                obj.targetSpeed = obj.topSpeed;
                                obj.turnSpeed = levelsDis.readByte();
                                obj.acceleration = levelsDis.readByte();
                                obj.braking = levelsDis.readByte();
                                obj.currentAngle = levelsDis.readShort();
                                obj.desiredAngle = obj.currentAngle;
                                obj.dirIndex = Sprite.toDirection(obj.currentAngle);
                                // Only the first kind-4 sprite is kept; later ones still have
                                // their fields read, which keeps the stream aligned.
                                if (spawnCount < 1) {

                                    turrets[spawnCount] = obj;
                                    spawnCount += 1;
                                }

                            }

                        } else if (type > 20 && type < 30) {

                            // The free-slot search walks to the first null, so a sixth entry in
                            // one row throws and the load returns false.
                            byte pathRow = (byte) (mapRows - indObj - 1);
                            if (pathTiles[pathRow] == null) {
                                pathTiles[pathRow] = new short[5][];
                            }
                            short terrainIndex = 0;
                            while (pathTiles[pathRow][terrainIndex] != null) {
                                terrainIndex++;
                            }
                            pathTiles[pathRow][terrainIndex] = new short[3];
                            pathTiles[pathRow][terrainIndex][0] = mapX;
                            pathTiles[pathRow][terrainIndex][1] = mapY;

                            // Type 21 maps to 2, 22 to 3 and 23 to 4.
                            pathTiles[pathRow][terrainIndex][2] = towerTypeIds[(short) (type - 21)];

                        } else if (type > 50 && type < 60) {

                            // Types 51 to 59 give a first constructor value of 8 to 16 (53 gives
                            // 10), all with 7 as the second.
                            obj = new Sprite((byte) (type - 51 + 8), (byte) 7, mapX, mapY, width, height,
                                    (byte) 4, (short) 0, (short) 0);
                            obj.topSpeed = -1;

                            // Kinds 11 and 12 read an extra state byte and shift their start by
                            // frame entries 4 and 5; the shifted point becomes their origin.
                            if (obj.kind == 12 || obj.kind == 11) {
                                obj.state = levelsDis.readByte();

                                obj.startX -= Sprite.frameTable[obj.kind][obj.dirIndex][4];
                                obj.startY -= Sprite.frameTable[obj.kind][obj.dirIndex][5];
                                obj.originX = obj.startX;
                                obj.originY = obj.startY;
                                obj.aiState = 0;
                            }

                            // Kinds 7 to 10 go only to the minimap list; any other kind goes to
                            // actors.
                            if (obj.kind == 7 || obj.kind == 8 || obj.kind == 9 || obj.kind == 10) {
                                minimapObjects.addElement(obj);

                                // Kinds 8 and 9 get a kind-14 companion at their left or right
                                // edge, centred vertically and sized from kind 14 frame 0; with
                                // mapX 40 and width 30, kind 8 puts it at 42 and kind 9 at 68, at
                                // angles 0 and 100.
                                if (obj.kind == 9 || obj.kind == 8) {

                                    short offsetLeft = 0;
                                    offsetLeft = (short) (mapX + 2);

                                    if (obj.kind == 9) {
                                        offsetLeft = (short) (mapX + width - 2);
                                    }
                                    Sprite obj2;
                                    obj2 = new Sprite((byte) (type - 51 + 8), (byte) 7, offsetLeft, mapY + (height >> 1), (byte) Sprite.frameTable[14][0][2], (byte) Sprite.frameTable[14][0][3],
                                            (byte) 4, (short) 0, (short) 0);
                                    obj2.topSpeed = -1;
                                    obj2.aiState = 0;
                                    obj2.kind = 14;
                                    obj2.currentAngle = 0;
                                    if (obj.kind == 9) {
                                        obj2.currentAngle = 100;
                                    }
                                    obj2.dirIndex = 0;
                                    obj2.originX = obj2.startX;
                                    obj2.originY = obj2.startY;
                                    obj2.visible = true;
                                    actors.addElement(obj2);


                                }

                            } else {
                                actors.addElement(obj);
                            }	
                        } else if (type > 80 && type < 90) {

                            // Types 81 to 89 give a first constructor value of 16 to 24 with 9 as
                            // the second, then shift the start by frame entries 4 and 5.
                            obj = new Sprite((byte) ((type - 81 + 11) + 5), (byte) 9, mapX, mapY, width, height,
                                    (byte) 4, (short) 0, (short) 0);
                            obj.startX -= Sprite.frameTable[obj.kind][obj.dirIndex][4];
                            obj.startY -= Sprite.frameTable[obj.kind][obj.dirIndex][5];
                            obj.topSpeed = -1;
                            actors.addElement(obj);

                        }
                    }
                }
                is.close();
                levelsDis.close();
                // Set only after the whole object section has been read.
                isLoaded = true;

            } catch (Exception e) {
                // The rethrow sends control to the outer catch with isLoaded still false; an
                // exception after this block (finish line, minimap) reaches that catch with
                // isLoaded already true, so the method then returns true.
                e.printStackTrace();
                loadStep = 110;
                throw new Exception();
            }
            loadStep = 120;
            // The image was set to null at the start of the load, so it is rebuilt on every
            // successful parse.
            if (finishLineImage == null) {

                // A white 96x6 image with 32 black 3x3 squares, where square i sits at x 3i and y
                // (i % 2) * 3, gives a two-row checker.
                finishLineImage = Image.createImage(96, 6);
                Graphics finishLineGraphics = finishLineImage.getGraphics();
                finishLineGraphics.setColor(0xFFFFFF);
                finishLineGraphics.fillRect(0, 0, mapPixelHeight, 10);
                finishLineGraphics.setColor(0);
                int segmentsCount = finishLineImage.getWidth() / 3;

                for (int segmentIndex = 0; segmentIndex < segmentsCount; segmentIndex++) {
                    finishLineGraphics.fillRect(segmentIndex * 3, (segmentIndex % 2) * 3, 3, 3);
                }

                // Example: a mapPixelWidth of 1200 puts the line at 1104.
                if (levelTypes[stageIndex] == 5) {
                    finishLineY = (mapPixelWidth - 96);
                } else {
                    finishLineY = 96;
                }

            }

            minimapObjectCount = (byte) minimapObjects.size();
            actorCount = (byte) actors.size();
            // Must follow object loading, as the minimap reads tileMap, rowLookup and
            // minimapObjects.
            buildMinimap();
            loadStep = 130;

        } catch (Exception e) {
            // The step reached is put into a message string here, and the method returns isLoaded.
            new StringBuffer().append("loadLevel:").append(loadStep).toString();
        }

        return isLoaded;
    }


	/**
	 * Example: a mapPixelWidth of 1000 gives 50 rows and a cell height of 20, and a mapPixelHeight
	 * of 260 gives a cell width of 20. A mapPixelWidth below 20 gives a zero height, which
	 * createImage rejects.
	 */
	public static final void buildMinimap(){

        int tile = 0;

        minimapImage = null;
        minimapHeight = mapPixelWidth / 20;
        
        
        minimapImage = Image.createImage(14,minimapHeight);
        
        minimapCellWidth = mapPixelHeight / 13;
        minimapCellHeight = mapPixelWidth / minimapHeight;

        Graphics g = minimapImage.getGraphics();

        // The light grey fill covers columns 0 to 12, and column 13 gets a black border line.
        g.setColor(12632256);
        g.fillRect(0,0,13,minimapHeight);
        
        g.setColor(0x000000);
        
        g.drawLine(13,0,13,minimapHeight);
        
        // Only columns 1 to 11 are sampled; pixel (i, j) takes the tile at map point (i * cell
        // width, j * cell height).
        for (int i = 1; i < 12; i++){
            
          

            for (int j = 0; j < minimapHeight; j++){ 
                tile = getTileAt(toTileCode(i*minimapCellWidth,j*minimapCellHeight));
                if(tile<0) continue;
                
                
                if (isBlockingTile((byte)tile)) {
              
                   
                    // Hazard tiles are drawn black and the other blocking codes 10 to 13 dark
                    // grey; non-blocking tiles keep the background.
                    if(isHazardTile((byte)tile)){
                        g.setColor(0x000000);
                    } else {
                        g.setColor(0x555555);
                    }
                    g.drawLine(i,j,i,j);
                 }  
            }
        }

         // A minimapHeight of 50 gives 26.
         minimapOffsetY = (short) (-minimapHeight + 76);
         
         Sprite obj;
        // mark objects of kinds 7, 8 and 9
        int index;
        for (index = 0; index < minimapObjectCount; index++) {
            obj = (Sprite) minimapObjects.elementAt(index);
            // The marker x is startX / cell width - 2, so the 4 px square is centred on the
            // object's column; kind 10 gets no marker.
            if (obj.kind == 8) {

                g.setColor(0xff0000);
                g.fillRect((obj.startX / minimapCellWidth-2), (obj.startY / minimapCellHeight),4,4);
                

            } else if (obj.kind == 9) {
                g.setColor(0x00ff00);
      
                g.fillRect((obj.startX / minimapCellWidth-2), (obj.startY / minimapCellHeight),4,4);

            } else if (obj.kind == 7) {

                g.setColor(0x0000ff);
                
                 g.fillRect((obj.startX / minimapCellWidth-2), (obj.startY / minimapCellHeight),4,4);
                 
            }
        }
    }

	/**
	 * Draws the minimap and a 3 px cursor for map point (mapX, mapY), sliding the image so the
	 * cursor stays visible, and saves the offsets for drawMinimapCursor.
	 */
	public static final void drawMinimap(Graphics g, int mapX, int mapY)
    {
        if (minimapImage != null) {
            
            int rowIndex = (mapY / minimapCellHeight);
            int colIndex = (mapX / minimapCellWidth) - 1;

            rowIndex += minimapOffsetY;
            viewOffsetY = minimapOffsetY;

            // Keeps the cursor at least at screen row 50 by moving the image down, but never lets
            // its top go below 0. With offset 26 and map row 10, the row is 36, the shift 14
            // becomes -26 after the cap, and the cursor lands at row 10 with the image at 0.
            if (rowIndex < 50) {

                int yAdjust = 50 - rowIndex;
                viewOffsetY += yAdjust;

                if (viewOffsetY > 0) {
                    yAdjust -= viewOffsetY;
                    viewOffsetY = 0;
                }
                rowIndex += yAdjust;
            }


            // The default shift is 2 px left; column 1 gives a shift of -1 and column 0 none,
            // while column 13 gives -2 - 3 = -5.
            viewOffsetX = -2;

            if (colIndex < 2) {
                viewOffsetX = (byte) (-colIndex);

            } else if (colIndex > 12) {

                int xAdjust = colIndex - 10;
                viewOffsetX -= xAdjust;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(minimapImage, viewOffsetX, viewOffsetY, 20);
            g.setColor(cursorColor);
            g.fillRect(colIndex + viewOffsetX, rowIndex, 3, 3);

        }
    }

	/**
	 * Uses the same column and row mapping as drawMinimap plus its saved offsets, so markers drawn
	 * here line up with the main cursor.
	 */
	public static final void drawMinimapCursor(Graphics g, int mapX, int mapY, int color)
    {
        byte xAdjust = 1;
        byte yAdjust = 0;

        int colIndex = (mapX / minimapCellWidth) - xAdjust;
        int rowIndex = (mapY / minimapCellHeight) + yAdjust;
        g.setColor(color);
        g.fillRect(colIndex+viewOffsetX, rowIndex+viewOffsetY, 3, 3);

    }
    
    /**
     * Example: code 0x0203 reads rowLookup[2]; if that byte is 5, the index is 5 * 256 + 3 = 1283.
     */
    public static final byte getTileAt(short tileCode) {

        return tileMap[(rowLookup[(short) (tileCode >> 8)] << 8) + (short) (tileCode & 255)];
    }

	/**
	 * Paints the visible part of the level into g, row by row and then left to right, merging runs
	 * of matching tiles into spans so each run takes one fill or one clipped image draw.
	 */
	public static final void drawLevel(Graphics g )
	{

		/* draw the current view of the level */
		byte tileCode;
		
		int codeX,codeY,codeW,codeH;
		
		int loadStep = 0;
		try
		{
		
                int imgIndex = 0;
		int imgOffsetX = 0;
                int imgOffsetY = 0;

                g.setColor(backgroundColor);
		g.fillRect(0,0,GameCanvas.width,GameCanvas.height);

                // Snaps the camera to the top-left corner of the tile that holds it, so drawing
                // starts up to 23 px above and left of the screen.
                short viewTileCode = toTileCode(GameCanvas.camX, GameCanvas.camY);
                short firstTileX = cellColumnToPixel(viewTileCode);
                short tileY = cellRowToPixel(viewTileCode);
                

                startRow=(byte)(viewTileCode>>8);

		/* tile drawing loops */
                loadStep = 1;
		while(tileY < GameCanvas.camBottom)
		{
                        short tileX = firstTileX;
                        while(tileX < GameCanvas.camRight)
                        {
                                loadStep = 10;
                                short tileIndex = toTileCode(tileX, tileY);
                                tileCode = getTileAt(tileIndex);
                                byte tileSpanCols = 1;
                                // Negative codes are empty; the span stays 1, so x still advances
                                // by 24.
                                if(tileCode >= 0)
                                {
                                        int tileSet = 1; // index into RecordManager.tileImages
                                        int rowTiles = 5;
                                        // Codes from 10 up use the generated strip, four cells per
                                        // row; after subtracting 10, values 0 to 3 are its
                                        // diagonal cells and 4 or more are flat fills.
                                        if(tileCode >= 10)
                                        {
                                                tileSet = 0;
                                                tileCode-=10;
                                                rowTiles = 4;
                                        }

                                        loadStep = 15;
                                        // Example: sheet code 7 with five per row gives sheet row
                                        // 1 and column 2.
                                        byte tileSheetRow = (byte)(tileCode/rowTiles);
                                        byte tileSheetCol = (byte)(tileCode-(tileSheetRow*rowTiles));

                                        /* position of the tile on screen */
                                        short tileScreenX = (short)(tileX - GameCanvas.camX);
                                        short tileScreenY = (short)(tileY - GameCanvas.camY);

                                        loadStep = 20;
                                        // merge neighbouring tiles into one span
                                        if (tileSet == 0)
                                        {
                                            loadStep = 21;
                                            // Flat tiles absorb following tiles coded 14 to 28
                                            // while the run stays inside the map and on screen; a
                                            // 29, 30 or 31 starts its own span, and diagonal cells
                                            // never merge.
                                            if (tileCode > 3)
                                            {
                                                while (((tileIndex + tileSpanCols) < mapDataLength) 
                                                        && ((getTileAt((short) (tileIndex + tileSpanCols)) >= 14)
                                                        && (getTileAt((short) (tileIndex + tileSpanCols)) <= 28)) 
                                                        && (tileX + (tileSpanCols * 24)) < GameCanvas.camRight) 
                                                {
                                                    tileSpanCols++;

                                                }
                                            }
                                        }
                                        else
                                        {
                                            loadStep = 23;
                                            // Sheet tiles merge while the next map tile holds the
                                            // next sheet code in the same sheet row: codes 2, 3
                                            // and 4 starting at column 2 make a span of 3, drawn
                                            // as one 72 px slice.
                                            while(tileSpanCols < (rowTiles-tileSheetCol) && ((tileIndex + tileSpanCols)< mapDataLength)
                                                    && getTileAt((short) (tileIndex + tileSpanCols)) == tileCode + tileSpanCols
                                                    && (tileX + (tileSpanCols * 24)) < GameCanvas.camRight)
                                            {
                                                tileSpanCols++;

                                            }
                                        }

                                        loadStep = 25;
						//render out the tile sections
                                        codeX = tileScreenX;
                                        codeY = tileScreenY;
                                        codeW = 24*tileSpanCols;
                                        codeH = 24;

						//flat fill with edge lines and marks
                                        if(tileSet == 0 && tileCode >= 4)
                                        {
                                                loadStep = 41;
                                                g.setColor(gridColor);
                                                g.fillRect(codeX,codeY,codeW,24);
                                                loadStep = 42;
                                                //finish line
                                                if(levelTypes[stageIndex] != 4)
                                                {
                                                    // For level type 5, the line shows once the camera
                                                    // bottom passes it; for the others, while the camera
                                                    // top is above it. It is drawn only across flat
                                                    // spans.
                                                    if((levelTypes[stageIndex] != 5 && GameCanvas.camY < finishLineY)
                                                    || (levelTypes[stageIndex] == 5 && GameCanvas.camBottom > finishLineY))
                                                    {
                                                        int finishLineScreenY = finishLineY - GameCanvas.camY;
                                                        // Both ends are inclusive, so a line exactly on a
                                                        // row boundary can be drawn by two rows.
                                                        if(finishLineScreenY >= codeY && finishLineScreenY <= codeY+24)
                                                        {
                                                                g.setClip(codeX,finishLineScreenY,codeW,finishLineImage.getHeight());
                                                                g.drawImage(finishLineImage,codeX,finishLineScreenY,20);
                                                                g.setClip(0,0,GameCanvas.width,GameCanvas.height);
                                                        }
                                                    }
                                                }
                                                // tileCode was reduced by 10 above, so the raw code
                                                // is read again for the edge tests.
                                                tileCode = getTileAt(tileIndex);
                                                loadStep = 44;
                                                //edge highlights
                                                g.setColor(accentColor);
                                                if(tileCode == 20 || tileCode == 14 || tileCode == 25)
                                                {
                                                    g.drawLine(tileScreenX,tileScreenY,tileScreenX,tileScreenY+24);
                                                }
                                                 
                                                // This test also leaves tileCode holding the code of
                                                // the span's last tile.
                                                if(((tileCode = getTileAt((short)(tileIndex+tileSpanCols-1)))==22 || tileCode == 17 || tileCode == 28))
                                                {
                                                    // The line sits in the span's last pixel column.
                                                    g.drawLine(tileScreenX+24*tileSpanCols-1,tileScreenY,tileScreenX+24*tileSpanCols-1,tileScreenY+24);
                                                }
                                            
							/*marks on tiles 29..31*/
                                                g.setColor(trimColor);
                                                loadStep = 45;
                                                for(short offsetIndex = 0; offsetIndex < tileSpanCols; offsetIndex++)
                                                {

                                                        switch(getTileAt((short)(tileIndex+offsetIndex)))
                                                        {
                                                        case 29:
                                                        {
                                                                // Code 29 draws a 2 px wide vertical mark, 12 px
                                                                // tall, at the tile's right edge.
                                                                int markX = codeX+(offsetIndex*24)+24;
                                                                int markBottom = codeY+12+6;
                                                                int markTop = codeY+12-6;
                                                                g.drawLine(markX,markBottom,markX,markTop);
                                                                g.drawLine(markX-1,markBottom,markX-1,markTop);
                                                                break;
                                                        }
                                                        case 30:
                                                        {
                                                                // Code 30 draws a 10 px diagonal across the tile's
                                                                // left edge; code 31 mirrors it at the right edge.
                                                                int markX = codeX+(offsetIndex*24);
                                                                int markY = codeY+12;
                                                                g.drawLine(markX-5,markY+5,markX+5,markY-5);
                                                                g.drawLine(markX-5,markY+6,markX+5,markY-5+1);
                                                                break;
                                                        }
                                                        case 31:
                                                        {
                                                                int markX = codeX+((offsetIndex+1)*24);
                                                                int markY = codeY+12;
                                                                g.drawLine(markX+5,markY+5,markX-5,markY-5);
                                                                g.drawLine(markX+5,markY+6,markX-5,markY-5+1);
                                                                break;
                                                        }
                                                        default:
                                                                break;
                                                        }
                                                }
                                                loadStep = 46;
                                        }
						//image tiles
						else
						{
							//check for left clipping
							loadStep = 30;
							// The clip is trimmed to the on-screen part: tileScreenX -10 with span
							// 1 gives a clip at x 0 that is 14 px wide.
							if(tileScreenX < 0)
							{
                                                                codeX = 0;
                                                                codeW += tileScreenX;
							}

							//check for top clipping
							if(tileScreenY < 0)
							{
                                                                codeY = 0;
                                                                codeH = 24+tileScreenY;
							}

							/*cliprect and draw the images*/
                                                        g.setClip(codeX,codeY,codeW,codeH);
                                                        // The whole sheet is drawn offset so the chosen cell
                                                        // lands on the tile (row 1, column 2 puts the image
                                                        // at x - 48, y - 24), and the clip limits output to
                                                        // the span.
                                                        g.drawImage(RecordManager.tileImages[tileSet],(short)(tileScreenX-(tileSheetCol*24)),(short)(tileScreenY-(tileSheetRow*24)),20);
                                                        g.setClip(0,0,GameCanvas.width,GameCanvas.height);
                                                        loadStep = 40;
						}
                                                loadStep = 50;
					}
                                	// Skips every tile already drawn as part of the span.
                                	tileX += (short)(24 * tileSpanCols);
			}
                        tileY += 24;
		}
                loadStep = 80;
		//restore clip
		g.setClip(0,0,GameCanvas.width,GameCanvas.height);
                } catch (Exception e) {
                // Any exception ends tile drawing for this frame; the step reached is put into the
                // message built here.
                new StringBuffer().append("L.p: ").append(loadStep).append(" ").append(e.toString()).toString();
 
            } 
	}
}
