/*
 * Loads level segments on demand from binary ".data" files, each holding a tile index list,
 * collision shapes, an attribute table and, when hasExtendedData is set and bytes remain, two
 * animation tables. Tile images and their ".m" rect files are loaded once per tile index and
 * shared by every segment that lists them. Unloading a segment drops its tables and frees only
 * tiles that no other loaded segment still lists. All readers advance the shared static cursor
 * readPos, which each file load resets to 0, so the reads for one file must run in the order the
 * file lays them out. A non-null collisionData entry marks a segment as loaded.
 */
import javax.microedition.lcdui.Image;

public final class LevelData
{
	public int segmentCount;

    /**
     * tileRects and tileImages are indexed by tile index, the other arrays by segment; every array
     * is sized segmentCount, so each tile index must be below segmentCount.
     */
    public short[][][] tileRects, collisionData;
    public short[][][][] attributeData;
    public short[][][] animationData, altAnimationData;
    public byte[][] tileIndexLists;

    public Image[] tileImages;
    public boolean hasExtendedData = false;

    private String basePath;

    public Game loader;
    /**
     * Byte cursor shared by all static readers and all instances; each reader call moves it past
     * what it consumed.
     */
    public static int readPos = 0;

    public final void allocateArrays()
    {
        // Allocate main storage arrays for all segments
        this.tileRects = new short [this.segmentCount][][];
        this.collisionData = new short [this.segmentCount][][];
        this.attributeData = new short [this.segmentCount][][][];
        this.tileImages = new Image [this.segmentCount];
        this.animationData = new short [this.segmentCount][][];
        this.altAnimationData = new short [this.segmentCount][][];
        this.tileIndexLists = new byte [this.segmentCount][];
    }

    public LevelData(Game loader, String basePath, int segmentCount)
    {
        this.hasExtendedData = false;
        this.loader = loader;
        this.basePath = basePath;
        this.segmentCount = segmentCount;
        // Allocate main storage arrays for all segments
        this.tileRects = new short [this.segmentCount][][];
        this.collisionData = new short [this.segmentCount][][];
        this.attributeData = new short [this.segmentCount][][][];
        this.tileImages = new Image [this.segmentCount];
        this.animationData = new short [this.segmentCount][][];
        this.altAnimationData = new short [this.segmentCount][][];
        this.tileIndexLists = new byte [this.segmentCount][];
    }

    public final void loadSegment(int segment)
    {
        // Already loaded, so the file is not read again.
        if (this.collisionData[segment] != null) {
            return;
        }
        // Load segment metadata file: basePath + segment + ".data"
        byte[] dataFile = this.loader.loadFile(this.basePath + segment/10 + segment%10 + ".data");
        readPos = 0;
        this.tileIndexLists[segment] = readByteArray(dataFile);
        this.collisionData[segment] = readCollisionShapes(dataFile);
        this.attributeData[segment] = readAttributeTable(dataFile);

        if (this.hasExtendedData) {
            // Needs at least two unread bytes, enough for the first table's count short; otherwise
            // both animation tables stay null.
            if (readPos < dataFile.length - 1) {
                this.animationData[segment] = readAnimationTable(dataFile);
                this.altAnimationData[segment] = readAnimationTable(dataFile);
            }
        }
        // Load the tile images this segment uses that are not loaded yet
        int i = 0;
        while (i < this.tileIndexLists[segment].length) {
            // Check if the current tile image is already loaded
            if (this.tileImages[this.tileIndexLists[segment][i]] == null) {
                // Load the tile image and its rect data
                byte imgIndex = this.tileIndexLists[segment][i];
                this.loadTileImage(imgIndex);
            }
            ++i;
        }
        return;
    }

    public final void loadTileImage(int index)
    {
        // Load the tile sprite image (.png)
        Image tileImage = MainCanvas.loadImage(this.basePath + index/10 + index%10 + ".png");
        this.tileImages[index] = tileImage;
        // Load the tile sprite rect data
        byte[] fileData = this.loader.loadFile(this.basePath + index/10 + index%10 + ".m");
        readPos = 0;
        this.tileRects[index] = readTileRects(fileData);
    }
    // unloadSegment
    public final void unloadSegment(int segment)
    {
        // collisionData doubles as the loaded flag, so unloading an unloaded segment does nothing.
        if (this.collisionData[segment] == null) return;
        
        // collisionData must be cleared before the tile loop so that isTileInUse skips this
        // segment and does not count its own tiles as in use.
        this.collisionData[segment] = null;
        this.attributeData[segment] = null;
        this.animationData[segment] = null;
        this.altAnimationData[segment] = null;
        int i = 0;
        while (i < this.tileIndexLists[segment].length) {
            // Tiles that another loaded segment still lists are kept.
            if (!this.isTileInUse(this.tileIndexLists[segment][i])) {
                this.tileImages[this.tileIndexLists[segment][i]] = null;
                this.tileRects[this.tileIndexLists[segment][i]] = null;
            }
            ++i;
        }
        this.tileIndexLists[segment] = null;
    }

    private boolean isTileInUse(int tile)
    {
        for (int segment = 0; segment < this.segmentCount; ++segment) {
            // Only segments whose collisionData is non-null count as loaded; their tileIndexLists
            // entry is then non-null as well.
            for (int k = 0; this.collisionData[segment] != null && k < this.tileIndexLists[segment].length; ++k) {
                if (this.tileIndexLists[segment][k] == tile) return true;
            }
        }
        return false;
    }
    // readShort
    public static final short readShort(byte[] data)
    {
        // Big-endian: bytes 0x01, 0x2C give 300; values above 32767 come back negative after the
        // cast.
        int value = (data[readPos++] & 0xFF) << 8 | data[readPos++] & 0xFF;
        return (short)value;
    }
    // readByteArray
    public static final byte[] readByteArray(byte[] src)
    {
        // The length byte is signed, so a list holds 0 to 127 entries.
        byte[] dest = new byte[src[readPos++]];
        for (int i = 0; i < dest.length; i++)
        {
            dest[i] = src[readPos++];
        }

        return dest;
    }
    // readTileRects
    public static final short[][] readTileRects(byte[] data)
    {
        // Format: a count short, then four shorts per rect.
        short[][] rects = new short [readShort(data)][4];

        for (int rect = 0; rect < rects.length; rect++)
        {
            for (int k = 0; k < 4; k++) {
                rects[rect][k] = readShort(data);
            }
        }
        return rects;
    }

    public static final short[][] readCollisionShapes(byte[] data)
    {
        short[][] shapes = new short [readShort(data)][];

        for (int shape = 0; shape < shapes.length; shape++)
        {
            // Each shape has a count byte followed by five values per entry
            int size = data[readPos++] * 5;
            shapes[shape] = new short [size];
            int pos = 0;
            while (pos < size)
            {
                shapes[shape][pos++] = (short) data[readPos++];
                shapes[shape][pos++] = (short) data[readPos++];
                // The second value is read as an unsigned byte
                if (shapes[shape][pos - 1] < 0) {
                    // E.g. byte 0xC8 reads as -56 and becomes 200.
                    shapes[shape][pos - 1] += 256;
                }

                shapes[shape][pos++] = readShort(data);
                shapes[shape][pos++] = readShort(data);
                shapes[shape][pos++] = (short) data[readPos++];
            }
        }
        return shapes;
    }

    public static final short[][][] readAttributeTable(byte[] data)
    {
        // Allocate group slots
        short[][][] table = new short [readShort(data)][][];

        // Each group is a list of short pairs
        for (int group = 0; group < table.length; group++)
        {
            // Format: a group count short, then per group an entry count short followed by two
            // shorts per entry.
            int count = readShort(data);
            table[group] = new short [count][2];
            for (int entry = 0; entry < table[group].length; entry++) {
                for (int k = 0; k < 2; k++) {
                    table[group][entry][k] = readShort(data);
                }
            }
        }
        return table;
    }

    public static final short [][] readAnimationTable(byte[] data)
    {
        // Allocate entries array
        short [][] table = new short [readShort(data)][];

        // Each entry has a count byte followed by that many shorts
        for (int entry = 0; entry < table.length; ++entry) {
            // Format: an entry count short, then per entry a signed count byte and that many
            // shorts.
            table[entry] = new short[data[readPos++]];
            for (int k = 0; k < table[entry].length; ++k)
                table[entry][k] = readShort(data);
        }
        return table;
    }
}
