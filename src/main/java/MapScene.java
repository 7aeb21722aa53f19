import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {
    public Graphics graphics;
    public Image image;
    public short mapColumns;
    public short mapHeight;
    public short cameraTileX;
    public short cameraTileY;
    public short mapPixelWidth;
    public short mapPixelHeight;
    public int drawOffsetX = 0;
    public int drawOffsetY = 0;
    public static int cameraX;
    public static int cameraY;
    public static DirectGraphics directGraphics;
    public static Graphics screenGraphics;
    public byte activeRows = -1;
    public short targetX;
    public short cursorY;
    public static byte battleState2;
    public byte savedMapId = -1;
    public byte mode;
    public byte actionIndex;
    public boolean inBattle;
    public byte layer = 0;
    public byte[] moduleBytes;
    public int[] columnPixels;
    public byte[][] activeRowsB;
    public byte[][] canAct;
    public byte[][] enemyData;
    public byte[][] cellData;
    public byte[][] cellBackup;
    public byte[] buffer = new byte[72];
    public Sprite[] effects;
    public Sprite[] groupTwoSprites;
    public Sprite[] groupThreeSprites;
    public Sprite[] cursorSprites;
    private byte[][] movePaths;
    public byte[] cellCodes;
    private byte[] heroPath;
    public boolean active = true;
    public byte lastStageId;
    public byte currentIndex = 0;
    public byte phase = 0;
    public int eventCount;
    public byte[][] eventScripts;
    public short[] eventProgress;
    public short[][] eventProgressAll;
    public byte hitCount3;
    public byte chosenSkill;
    public Game game;
    public byte[][] stageData = new byte[72][];
    public byte facing;
    public LevelData codec;
    public byte aggression;
    public byte bossPhase = 0;
    private byte eventIndex = 0;
    public byte nextState = -2;
    public boolean canSave = true;
    public Sprite focusSprite;
    public boolean busy;
    public byte[] flagsPerStage = new byte[32];
    public byte savedPhase = 0;
    private byte lastAction;
    private byte hitCount2;
    private byte attackStep = 0;
    public boolean paused;
    private static byte animTick = 0;
    private static byte[][] cacheA = new byte[1][3];
    private static String[] menuLabels;
    private static String menuTitle = "";
    private static byte bannerMode = 0;
    private static byte[][] bannerItems = new byte[1][3];
    private static String[] bannerLabels;
    private static String bannerTitle = "";
    public byte scrollX;
    public byte repeatCount;
    private short pendingX = 0;
    public static byte eventCode;
    public byte firstDraw = 0;
    public Overlay effectQueue = new Overlay();
    public static boolean[] keysHeld;
    public Image bgLeftImage = null;
    public Image bgRightImage = null;
    public short[] choices = {-1, -1, -1, -1};
    public String lastMessage = null;
    public short healCost = 500;
    public byte selectedSlot = -1;
    public Vector messages = new Vector();
    public Sprite[] cellEffects = new Sprite[12];
    public Sprite pendingSprite;
    private int bannerTick;
    private int hudTick;
    public String[] labels;
    public String[] labelsB;
    public short[][] moduleTiles = (short[][]) null;
    public short[] colliders = null;
    public short[] backTiles = null;
    public short[][] cellGrid = (short[][]) null;
    public Image[] frameImages = null;
    public byte[][] dialogTable;
    public byte hoverIndex;
    public byte[] moduleCodes = null;
    public int backgroundColor;
    public byte activeSlot2 = -1;
    public byte blockTimer = 0;
    public byte cursorX;
    public byte cursorMapIndex = -1;
    public byte loadModuleData;
    private byte lastAction2 = -1;
    private Image fadeImage = null;
    private short spawnX;
    public LevelData actorSheet;
    public static Unit player;
    public static Sprite bossEffect;
    public static byte bossState = 0;
    public Unit activeMap;
    public static Sprite partnerActor;
    public Unit[] units = new Unit[35];
    public Sprite[] guards = new Sprite[35];
    public Unit[] bullets = new Unit[20];
    public int[] cooldowns = new int[35];
    public Sprite[] effects3 = new Sprite[2];
    private byte lastDirection = -1;
    public final byte[] frameDelays = {5, 5, 6, 8, 8, 15, 10};
    public final byte[] minMoves = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public final byte[] damageScales = {10, 10, 10, 10, 12, 15, 20, 10};
    public byte activeSlot = -1;
    public byte comboIndex;
    public final byte[] dirSprites = {2, 0, 1, 1};
    public final byte[] dirOffsets = {5, 3, 4, 4};
    public final byte[][] attackAnims = {{97, 100, 103}, {95, 98, 101}, {96, 99, 102}, {96, 99, 102}};
    public final byte[][][] animTable = {
            {{66, 67, 68, 69}, {36, 37, 38, 39}, {66, 67, 68, 69, 72}, {36, 37, 38, 39, 42}, {66, 67, 68, 69, 70, 71}, {36, 37, 38, 39, 40, 41}, {88, 89, 90, 91, 92, 93, 94}},
            {{50, 51, 52, 53}, {22, 23, 24, 25}, {50, 51, 52, 53, 56}, {22, 23, 24, 25, 28}, {50, 51, 52, 53, 54, 55}, {22, 23, 24, 25, 26, 27}, {74, 75, 76, 77, 78, 79, 80}},
            {{58, 59, 60, 61}, {29, 30, 31, 32}, {58, 59, 60, 61, 64}, {29, 30, 31, 32, 35}, {58, 59, 60, 61, 62, 63}, {29, 30, 31, 32, 33, 34}, {81, 82, 83, 84, 85, 86, 87}},
            {{58, 59, 60, 61}, {29, 30, 31, 32}, {58, 59, 60, 61, 64}, {29, 30, 31, 32, 35}, {58, 59, 60, 61, 62, 63}, {29, 30, 31, 32, 33, 34}, {81, 82, 83, 84, 85, 86, 87}}
    };
    public final byte[][] skillAnims = {{18, 16, 17, 17}, {18, 16, 17, 17}, {18, 16, 17, 17}};
    public final byte[] frameWidths = {8, 6, 7, 7};
    public final byte[] deathAnims = {21, 19, 20, 20};
    private byte[][][] hitboxes;
    public final byte[] moveTable = {0, 1, -1, -1, 2, 3};
    public boolean stageReady;
    private boolean cameraLocked;
    public static final byte[][] directionOffsets = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    public int cursorMapIndex2 = -1;
    public int cursorMapIndex3 = -1;
    public final byte[][] boxTable = {{0, 0, 0, 0}, {-20, 0, 60, 10}, {-20, 10, 60, 10}, {0, -20, 10, 60}, {10, -20, 10, 60}};
    public boolean autoSave = true;
    public byte battleState = 0;
    private byte[][] battleTable;
    public int battleTimer;
    private boolean battleOver;
    public Unit[] enemyShots = new Unit[35];
    public Unit[] items = new Unit[35];
    private short heroCount;
    private byte foeCount;
    public Unit targetUnit;
    public byte hitCount = 0;
    public short delayTicks = 0;
    public Sprite[] npcSlots = new Sprite[12];
    public int shadowBlinkTick;
    public int shadowOffset;
    public final byte[] dirTable = {2, 0, 1, 1};
    public static byte storyChapter;
    public static byte storyStep;
    public int effectCount = 4;
    public short[][] effects2 = new short[effectCount][6];
    public Image overlayImage;
    public static byte[][] spriteFrames;
    public static byte[][] spriteModules;
    public static byte[] spriteFlags;
    public static byte[][][] spriteAnims;
    public static byte[][] spawnTable;
    public static byte[] spawnFlags;
    private byte turnPhase = 0;
    private byte turnSlot = -1;
    private short[] previewState;
    public static Vector flyingObjects = new Vector();
    private Vector messages2 = new Vector();
    public Sprite[] effects4 = new Sprite[9];
    public static int expNeeded = 0;

    public final void initBuffer() {
        firstDraw = 0;
        // The off-screen buffer is 196 by 228 pixels.
        image = Image.createImage(196, 228);
        graphics = image.getGraphics();
    }
    
    public final void resetStageData() {
    	stageData = (byte[][])null;
    	stageData = new byte[72][];
    }

    public MapScene(Game game) {
        byte[] frameHeights = {13, 15, 17, 17};
        byte[] attackSpeed = {11, 9, 10, 10};
        byte[] hitWindows = {0, 2, 4};
        int[][] attackZones = {{-10, -1, 10, -1, 2, 3}, {10, 1, -10, 1, 3, 2}, {-1, 10, -1, -10, 1, 0}, {1, -10, 1, 10, 0, 1}};
        byte[][] baseBoxes = {{0, 0, 0, 0}, {0, 0, 60, 10}, {0, 10, 60, 10}, {0, 0, 10, 60}, {10, 0, 10, 60}};
        this.game = game;
        loadSpriteData();
        lastStageId = -1;
        aggression = 0;
        // The player must exist before loadHeader, which writes its position and direction.
        initPlayer();
        loadHeader();
        loadMenuState();
        loadStageFlags();
        loadStage();
        refreshView();
        loadNpcLayers();
        loadEvents();
        loadScriptText();
        updateCanSave();
    }

    private void checkRestore() {
        activeSlot = -1;
        // If the combo key mask is still held, a combo starts; otherwise the unit walks.
        if (MainCanvas.wasHeld(393248)) {
            startCombo();
            return;
        }
        startWalk();
    }

    private void loadStageFlags() {
        byte[] loadA;
        columnPixels = game.bytesToInts(loadA = game.recordStore(8, null, 1));
        moduleBytes = game.recordStore(1, null, 1);
        for (int i = 0; i < moduleBytes.length; i++) {
            // Only stages marked dirty and not already in memory are read from record 10 + i.
            if (moduleBytes[i] == 1 && null == stageData[i]) {
                stageData[i] = game.recordStore(10 + i, null, 1);
            }
        }
    }

    private void loadSpriteData() {
        byte[] loadA;
        loadA = game.readDataFile(0);
        game.readPos = 2;
        moduleCodes = game.readByteBlock(loadA);
        dialogTable = game.readByteTable(loadA);
        byte[] loadA2 = game.readFile("/00.sp");
        game.readPos = 0;
        hitboxes = game.readNestedTables(loadA2);
    }

    public final void loadHeader() {
        game.recordStore(2, null, 0);
        byte[] loadA;
        // The first byte is -1 when no header record exists yet. A default save is written first
        // and then parsed like a real one, so both paths reach the same fields.
        if ((loadA = game.recordStore(2, null, 1))[0] == -1) {
            // No save yet: write a default header and empty event progress.
            loadA = new byte[30];
            game.readPos = 0;
            game.writeByte(loadA, 26);
            game.writeShort(loadA, 220);
            game.writeShort(loadA, 140);
            game.writeByte(loadA, 1);
            game.writeByte(loadA, 0);
            game.writeByte(loadA, 1);
            game.writeByte(loadA, 0);
            game.writeInt(loadA, 0);
            game.writeInt(loadA, 0);
            game.writeByte(loadA, 0);
            game.writeByte(loadA, 63);
            game.writeByte(loadA, 1);
            game.writeByte(loadA, 1);
            game.recordStore(2, loadA, 2);
            // 74 slots, one progress array per stage index.
            eventProgressAll = new short[74][];
            game.recordStore(3, writeEventProgress(eventProgressAll), 2);
        }
        else {
            eventProgressAll = readEventProgress();
        }
        // The header is read back in the exact field order saveHeader writes. Adding or moving a
        // field needs both methods and the default block changed together.
        game.readPos = 0;
        currentIndex = game.readByte(loadA);
        player.x = game.readShort(loadA);
        player.y = game.readShort(loadA);
        player.direction = game.readByte(loadA);
        // The byte after direction is skipped on load and written as 0 on save.
        game.readByte(loadA);
        savedMapId = game.readByte(loadA);
        mode = game.readByte(loadA);
        game.money = game.readInt(loadA);
        Game.playTime = game.readInt(loadA);
        facing = game.readByte(loadA);
        game.options = game.readByte(loadA);
        storyChapter = game.readByte(loadA);
        storyStep = game.readByte(loadA);
    }

    public final void saveHeader() {
        byte[] saveA = new byte[30];
        game.readPos = 0;
        game.writeByte(saveA, currentIndex);
        game.writeShort(saveA, player.x);
        game.writeShort(saveA, player.y);
        game.writeByte(saveA, player.direction);
        game.writeByte(saveA, 0);
        game.writeByte(saveA, savedMapId);
        game.writeByte(saveA, mode);
        game.writeInt(saveA, game.money);
        game.writeInt(saveA, Game.playTime);
        game.writeByte(saveA, facing);
        game.writeByte(saveA, game.options);
        game.writeByte(saveA, storyChapter);
        game.writeByte(saveA, storyStep);
        game.recordStore(2, saveA, 2);
    }

    public final void saveStage() {
        saveHeader();
        // The current stage is stashed first, so it is marked dirty and included in the loop
        // below.
        stashStage();
        // columnPixels holds two ints per stage, so the length divided by 2 is the stage count.
        // Only stages marked dirty in moduleBytes are rewritten, and each is cleared as it is
        // written.
        for (int i = 0; i < columnPixels.length / 2; i++) {
            if (moduleBytes[i] == 1) {
                moduleBytes[i] = 0;
                game.recordStore(10 + i, stageData[i], 2);
            }
        }
        // After a save, stage data is dropped from memory. Later loads fetch it again from record
        // 10 + index.
        resetStageData();
        game.recordStore(8, game.intsToBytes(columnPixels), 2);
        game.recordStore(3, writeEventProgress(eventProgressAll), 2);
        game.recordStore(1, moduleBytes, 2);
    }

    public final void loadNpcLayers() {
        spawnLayer(enemyData, 0);
        spawnLayer(cellData, 1);
        spawnLayer(cellBackup, 2);
        spawnLayer(canAct, -1);
    }

    private void loadNpcData() {
        if (codec == null) {
            codec = new LevelData(game, "/data/npc/", 60);
        }
        codec.load();
    }

    private void spawnLayer(byte[][] rows, int group) {
        if (rows != null) {
            // The rows are walked from the last to the first. Each sprite is stored at its row
            // index, so the order does not affect placement.
            for (int index = rows.length - 1; index >= 0; index--) {
                if (group == 0) {
                    spawnNpc(rows, index, effects);
                }
                else if (group == 1) {
                    spawnNpc(rows, index, groupTwoSprites);
                }
                else if (group == 2) {
                    spawnNpc(rows, index, groupThreeSprites);
                }
                else if (group == -1) {
                    // Group -1 always uses the npc codec, with animation 50, at the row's own
                    // column and group.
                    cursorSprites[index] = new Sprite(codec, 50, 0, columnAt(rows[index][0]), groupAt(rows[index][1]),
                            0);
                }
            }
        }
    }

    private void spawnNpc(byte[][] rows, int index, Sprite[] sprites) {
        // Rows whose type is neither 1 nor 2 get a bare placeholder sprite set on a tile. Only
        // types 1 and 2 are animated.
        if (rows[index][4] != 1 && rows[index][4] != 2) {
            sprites[index] = new Sprite();
            sprites[index].setTile(rows[index][0], rows[index][1]);
            return;
        }
        // A negative value in column 7 selects the flipped variant, using its absolute value.
        sprites[index] = new Sprite(rows[index][3] == 0 ? codec : actorSheet, rows[index][2],
                Math.abs(rows[index][7]), columnAt(rows[index][0]),
                groupAt(rows[index][1]), rows[index][7] >= 0 ? 0 : 1);
    }

    public final void loadEvents() {
        byte[] eventFlags = game.readStageFile("ev", currentIndex);
        int i = 0;
        // A one-byte file means the stage has no events. eventScripts and eventProgress are then
        // left as they were.
        if (eventFlags.length == 1) {
            eventCount = 0;
            return;
        }
        // Skip the count byte, so that i points at the first event block.
        i++;
        eventCount = eventFlags[0];
        // columnPixels holds two ints per stage. Slot 0 is greater than zero once the stage has
        // been stashed, and slot 1 is the done-event bitmask. A first visit starts with zero
        // progress and clears the mask.
        if (columnPixels[currentIndex * 2] <= 0) {
            eventProgress = new short[eventCount];
            eventProgressAll[currentIndex] = eventProgress;
            columnPixels[currentIndex * 2 + 1] = 0;
        }
        else {
            // Bits in the second slot mark events that are already done.
            for (int index = 0; index < eventProgressAll[currentIndex].length; index++) {
                // Bit i of the second slot marks event i as done. Only events 0 to 31 can be
                // flagged, because the mask is an int.
                if ((columnPixels[currentIndex * 2 + 1] & 1 << index) != 0) {
                    eventProgressAll[currentIndex][index] = (short) 24224;
                }
            }
            eventProgress = eventProgressAll[currentIndex];
        }
        eventScripts = new byte[eventCount][];
        int i1 = 0;
        for (int index1 = 0; index1 < eventCount; index1++) {
            // Each event block is a big-endian 16-bit length followed by that many script bytes.
            // The length is always skipped, even when the script is not kept.
            short s1 = (short) (eventFlags[i++] << 8 | eventFlags[i++] & 255);
            // A script is kept only while its progress offset is still inside it. Finished events,
            // whose progress is 24224 or past the end, leave a null entry.
            if (eventProgress[index1] < s1) {
                eventScripts[index1] = new byte[s1];
                System.arraycopy(eventFlags, i, eventScripts[index1], 0, eventScripts[index1].length);
            }
            i += s1;
        }
    }

    public final void loadStage() {
        Object obj = null;
        game.readPos = 0;
        game.stageReadPos = 0;
        // readPos and stageReadPos must both be zero before parsing. Every read helper below
        // advances these two cursors in sequence.
        byte[] loadA = game.readPack(0);
        byte[] loadA2 = game.readEntry(loadA, currentIndex);
        cellCodes = readByteArray(loadA2, cellCodes);
        if (null == stageData[currentIndex]) {
        	stageData[currentIndex] = game.recordStore(10 + currentIndex, null, 1);
        }
        enemyData = readNpcRows(loadA2, enemyData);
        cellData = readNpcRows(loadA2, cellData);
        cellBackup = readNpcRows(loadA2, cellBackup);
        canAct = readRows(loadA2, canAct);
        activeRowsB = readRows(loadA2, activeRowsB);
        movePaths = new byte[enemyData.length][];
        // Entering stage 70 wipes every per-stage first-visit flag. The loop below then re-arms
        // the actors of whichever stage is loaded next.
        if (currentIndex == 70) buffer = new byte[72];
        // On the first visit to each stage, column 2 of every canAct row is set to 1.
        if (buffer[currentIndex] == 0) {
            buffer[currentIndex] = 1;
            for (int i = canAct.length - 1; i >= 0; i--)
                canAct[i][2] = 1;
        }
        effects = new Sprite[enemyData.length];
        groupTwoSprites = new Sprite[cellData.length];
        groupThreeSprites = new Sprite[cellBackup.length];
        cursorSprites = new Sprite[canAct.length];
        new StringBuffer().append("npc.length").append(enemyData.length).toString();
        new StringBuffer().append("npcT.length").append(cellData.length).toString();
        new StringBuffer().append("npcB.length").append(cellBackup.length).toString();
        loadNpcData();
        // The turn order is built only after every layer and its sprite arrays have been sized.
        buildTurnOrder();
        game.readPos = 0;
        game.stageReadPos = 0;
        byte[] loadA3 = game.readPack(3);
        byte[] loadA4 = game.readEntry(loadA3, currentIndex);
        spawnTable = game.readByteTable(loadA4);
    }

    public final byte[] readByteArray(byte[] data, byte[] previous) {
        // The length prefix is a signed byte, so a count of 128 or more would give a negative
        // array size.
        byte[] result = new byte[data[game.readPos++]];
        for (int i = 0; i < result.length; i++) {
            result[i] = data[game.readPos++];
        }
        return result;
    }

    public final byte[][] readNpcRows(byte[] data, byte[][] previous) {
        byte[][] result = new byte[data[game.readPos++]][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new byte[data[game.readPos++]];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = data[game.readPos++];
            }
            // NPCs drawn from the second sheet have their animation id shifted by 80 here. Any
            // code reading column 2 sees the shifted value.
            if (result[i][3] == 2) {
                result[i][2] = (byte) (result[i][2] + 80);
            }
        }
        new StringBuffer().append("npc = ").append(result).toString();
        // Rows flagged in column 9 are replaced by their saved state.
        if (columnPixels[currentIndex * 2] > 0) {
            for (int i = 0; i < result.length; i++) {
                if (result[i][9] == 1) {
                    for (int j = 0; j < result[i].length; j++) {
                        result[i][j] = stageData[currentIndex][game.stageReadPos++];
                    }
                }
            }
        }
        return result;
    }

    public final byte[][] readRows(byte[] data, byte[][] previous) {
        byte[][] result;
        // Once a stage has been stashed, these layers come wholly from the saved bytes instead of
        // the pack. The pack's readPos is then not advanced for them.
        if (columnPixels[currentIndex * 2] > 0) {
            byte[] stageDataHandle;
            result = new byte[(stageDataHandle = stageData[currentIndex])[game.stageReadPos++]][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new byte[stageDataHandle[game.stageReadPos++]];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = stageDataHandle[game.stageReadPos++];
                }
            }
        }
        else {
            result = new byte[data[game.readPos++]][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new byte[data[game.readPos++]];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = data[game.readPos++];
                }
            }
        }
        return result;
    }

    private void stashStage() {
        stageData[currentIndex] = null;
        stageData[currentIndex] = readStageBytes();
        // Marks the stage as visited. From then on, readNpcRows and readRows restore it from
        // stageData, and saveStage writes it out.
        columnPixels[currentIndex * 2] = 1;
        moduleBytes[currentIndex] = 1;
    }

    public final void refreshView() {
        restoreStage(currentIndex);
        computeScreenOffsets();
    }

    private void computeScreenOffsets() {
        cameraX = computeOffset(screenColumns(), mapColumns, 8, 4, 176, 20);
        cameraY = computeOffset(screenRows(), mapHeight, 10, 5, 208, 20);
        mapPixelWidth = (short) (mapColumns * 20);
        mapPixelHeight = (short) (mapHeight * 20);
    }

    public final byte applyExit(byte[][] exits) {
        int i = 0;
        byte result;
        // An exit with -1 in column 3 returns to the previous map. The current and saved map ids
        // are swapped, and the stored mode becomes the result.
        if (exits[actionIndex][3] == -1) {
            byte previous = currentIndex;
            currentIndex = savedMapId;
            savedMapId = previous;
            result = mode;
            mode = actionIndex;
        }
        else {
            savedMapId = currentIndex;
            mode = actionIndex;
            currentIndex = exits[actionIndex][4];
            result = exits[actionIndex][3];
        }
        return result;
    }

    public final void updateHud(int i) {
        // The HUD is updated only while battleState2 is 6, so these staged progress calls do
        // nothing otherwise.
        if (battleState2 == 6) {
            game.hud.progress = (short) (byte) i;
            game.hud.refresh();
        }
    }

    public final void enterStage() {
        cursorMapIndex2 = -1;
        inBattle = false;
        updateHud(0);
        // The leaving stage must be stashed before currentIndex changes, or its state would be
        // saved under the new index.
        stashStage();
        lastStageId = currentIndex;
        // A nextState of -2 means a normal exit through activeRowsB. Any other value jumps to
        // bossPhase, and eventIndex keeps its previous value.
        if (nextState == -2) {
            eventIndex = applyExit(activeRowsB);
        }
        else {
            currentIndex = bossPhase;
        }
        loadStage();
        // A nextState of -1 keeps the current player position instead of placing the player at an
        // entrance.
        if (nextState != -1) {
            placeAtEntrance(eventIndex, activeRowsB);
        }
        refreshView();
        updateHud(1);
        resetUnits();
        updateHud(2);
        loadNpcLayers();
        updateHud(3);
        loadEvents();
        // Reset to -2 so that the next transition is a normal exit unless set again.
        nextState = -2;
        firstDraw = 0;
        game.enterStep = 1;
        attackStep = 0;
        game.tick = 0;
        aggression = 0;
        flagsPerStage = new byte[32];
        game.recordStore(0, null, 4);
        updateHud(4);
        loadScriptText();
        updateHud(5);
        applyMenuSlot();
        updateHud(6);
        updateHud(7);
        updateHud(8);
        battleState2 = 0;
        clearFlyingObjects();
        resetBullets();
        clearEffects();
        clearEnemyShots();
        clearItems();
        game.onStageEntered();
        updateCanSave();
    }

    public final void updateCanSave() {
        canSave = true;
        // Saving is disabled on stages 0, 27, 70, 41 and 42.
        if (currentIndex == 0 || currentIndex == 27 || currentIndex == 70 || currentIndex == 41 || currentIndex == 42) canSave = false;
    }

    public final void applyMenuSlot() {
        // Maps hoverIndex to a HUD theme. Values above 9 would throw.
        byte[] slots = {0, 1, 3, 4, 4, 2, 5, 6, 0, 0};
        game.hud.selectTheme(slots[hoverIndex]);
    }

    /**
     * Returns the pixel offset at which the map is drawn so that the camera tile stays in view.
     * pos is a tile index, count is the map size in tiles, and fitCount is how many tiles fit on
     * screen.
     */
    public final int computeOffset(int pos, int count, int fitCount, int margin, int viewSize, int cellSize) {
        int off;
        if (count <= fitCount) {
            // When the whole map fits in the view, it is centred. For example, 6 columns of 20 px
            // in a 176 px view gives (176 - 120) >> 1 = 28.
            off = viewSize - cellSize * count >> 1;
        }
        else if (pos + 1 <= margin) {
            off = 0;
        }
        else if (pos >= count - margin) {
            off = viewSize - count * cellSize;
        }
        else {
            // Otherwise the camera tile is centred. For example, pos 10 in a 176 px view with 20
            // px cells gives 88 - 200 - 10 = -122.
            off = viewSize / 2 - pos * cellSize - cellSize / 2;
        }
        return off;
    }

    public final void addProgress(int index) {
        hitCount3 = 0;
        chosenSkill = 0;
        flagsPerStage[index] = 0;
        phase = 1;
        battleState2 = 0;
        // Skips past the current step: its length plus 2 header bytes. Unlike advanceProgress,
        // this also resets battleState2.
        eventProgress[index] += eventStepLength(index, 1) + 2;
    }

    public final void advanceProgress(int index) {
        hitCount3 = 0;
        chosenSkill = 0;
        flagsPerStage[index] = 0;
        phase = 1;
        eventProgress[index] += eventStepLength(index, 1) + 2;
    }

    public final void clearProgress(int index) {
        hitCount3 = 0;
        chosenSkill = 0;
        flagsPerStage[index] = 0;
        phase = 1;
        battleState2 = 0;
    }
}
