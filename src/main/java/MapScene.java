/*
 * Runs the scrolling field map. It loads stage rows, save records and map tiles, interprets each
 * stage's event scripts, and steps the player, enemy units, bullets, pickups and effects before
 * drawing them. The constructor loads tables, the player, the save header, stage flags, the
 * current stage, its map, NPC sprites, events and text, in that order. Each frame updateGame
 * enters a queued stage, moves the player, runs scripts, updates battle and camera, and checks
 * triggers. Then render draws the cached ground buffer, depth-sorted actors, HUD, dialogs and
 * transitions. The static sceneState is the mode switch that scripts, input, update and drawing
 * all read and write. Every reader and writer shares game.readPos as a cursor, so each one resets
 * it before it starts.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * player, sceneState, cameraX and cameraY are static, so the static combat helpers (reduceHealth,
 * checkUnitDeath, addExperience) can reach them without an instance.
 */
public final class MapScene {
    /**
     * Off-screen buffer filled by initBuffer. It is 196x228, one 20-pixel tile wider and taller
     * than the 176x208 view, so the ground layer can be shifted by a sub-tile offset and still
     * cover the screen.
     */
    public Graphics graphics;
    public Image image;
    /**
     * Map size in tiles, read from the map file by loadMapFile. Together with mapHeight it bounds
     * cellGrid and the camera clamps.
     */
    public short mapColumns;
    public short mapHeight;
    /**
     * First tile column shown in the buffer. drawMap compares the new value with the previous one
     * to decide between no redraw, a scrolled redraw and a full redraw.
     */
    public short cameraTileX;
    public short cameraTileY;
    /**
     * Map size in pixels, always the tile count times 20. updateCamera clamps against it.
     */
    public short mapPixelWidth;
    public short mapPixelHeight;
    /**
     * Pixel offset used when the buffer is blitted. It is the remainder of the camera within one
     * tile, from 0 down to -19, or the whole camera value when the map is centred with a positive
     * offset.
     */
    public int drawOffsetX = 0;
    public int drawOffsetY = 0;
    /**
     * World-to-screen offset added to every world coordinate at draw time. It is zero or negative
     * when the map is larger than the view and positive when a small map is centred.
     */
    public static int cameraX;
    public static int cameraY;
    public static DirectGraphics directGraphics;
    public static Graphics screenGraphics;
    /**
     * Key code that opcode 42 is waiting for; -1 means no key is awaited.
     */
    public byte awaitedKey = -1;
    public short lastTriggerX;
    public short lastTriggerY;
    /**
     * Global mode shared by scripts, input, update and drawing. Values used here: 0 free play, 1
     * text shown, 2 talk to NPC, 3 open loot, 5 exit touched, 6 loading a stage, 10 script busy,
     * 11 popup wait, 16 save prompt, 17 after heal, 19 story dialog, 20 heal prompt, 21 story
     * mode, 22 revive screen.
     */
    public static byte sceneState;
    /**
     * Previous stage and the exit index used to leave it. applyExit swaps them back when an exit
     * row has -1 in column 3. Both are saved in the header.
     */
    public byte savedMapId = -1;
    public byte lastExit;
    /**
     * Row index being acted on. Its meaning depends on sceneState: an npcRows index in state 2, a
     * lootRows index in state 3, an exitZones index in state 5.
     */
    public byte actionIndex;
    /**
     * Set when opcode 7 adds an ambush unit and cleared on every stage entry. Opcodes 37 and 44
     * read it.
     */
    public boolean inBattle;
    public byte layer = 0;
    /**
     * One byte per stage. A 1 means stageData for that stage must be written to record 10 plus the
     * stage index on the next saveStage.
     */
    public byte[] stageDirty;
    /**
     * Two ints per stage. Bit idx of the odd slot marks event idx as done, so a stage can hold at
     * most 32 trackable events; stepStarted is sized to match.
     */
    public int[] stageFlags;
    /**
     * Exit rows: columns 0 and 1 are the tile, 2 picks a boxTable shape and the facing on arrival,
     * 3 is the entrance index or -1 for going back, 4 is the target stage, and 5 must be 0 for the
     * exit to fire.
     */
    public byte[][] exitZones;
    /**
     * Loot rows: columns 0 and 1 are the tile, 2 is the state (1 closed, 2 opening, -1 emptied),
     * and 3 is the DropTable.itemWeights index.
     */
    public byte[][] lootRows;
    /**
     * NPC rows. Columns 0 and 1 are the tile and 2 the animation set. 3 picks the sheet, 4 the
     * visibility (1 or 2 drawn, 1 or 3 solid), 5 the label number plus one, 6 the effect slot, 7
     * the signed animation (negative flips), 8 the motion mode, and 9 whether the row is saved.
     */
    public byte[][] npcRows;
    public byte[][] groupTwoRows;
    public byte[][] groupThreeRows;
    /**
     * One flag per stage, set on the first visit. A 0 reopens every loot row of that stage when it
     * is loaded.
     */
    public byte[] stageVisited = new byte[72];
    /**
     * Sprites parallel to the row arrays of the same group. Each index here matches the same index
     * in the rows.
     */
    public Sprite[] npcSprites;
    public Sprite[] groupTwoSprites;
    public Sprite[] groupThreeSprites;
    public Sprite[] lootSprites;
    /**
     * One path per npcRows entry. Byte 0 is a cursor into the pairs, byte 1 the speed in pixels,
     * then tile x,y pairs from byte 2. A null entry means the NPC is not following a path.
     */
    private byte[][] movePaths;
    /**
     * Actor table for the stage. Scripts name actors by 1-based number; each code splits into a
     * group (top two bits) and a row index (low six bits).
     */
    public byte[] cellCodes;
    /**
     * Hero path for opcode 22: byte 0 cursor, byte 1 speed, then (tiles, direction) pairs.
     */
    private byte[] heroPath;
    /**
     * When false the player is neither drawn nor controllable. Opcodes 53 and 64 toggle it.
     */
    public boolean active = true;
    /**
     * Stage shown before the current one, -1 before any switch. loadModuleFor compares the module
     * codes of the two to avoid reloading tile images.
     */
    public byte lastStageId;
    public byte currentStage = 0;
    public byte runNextStep = 0;
    /**
     * Number of events on the stage. Each event has a script in eventScripts, a byte cursor in
     * eventProgress, and a start flag in stepStarted.
     */
    public int eventCount;
    public byte[][] eventScripts;
    public short[] eventProgress;
    /**
     * Event cursors for every stage, with the current stage's row shared as eventProgress. 24224
     * is written as a done marker, and loadEvents leaves a script null when its cursor is not
     * below the script length.
     */
    public short[][] eventProgressAll;
    /**
     * Scratch byte reused by several opcodes for parsed offsets, actor numbers or results while a
     * step is in progress.
     */
    public byte stepScratch;
    public byte choiceCount;
    public Game game;
    /**
     * Saved dynamic rows per stage, as produced by buildSaveBytes. Null means not yet read from
     * its record.
     */
    public byte[][] stageData = new byte[72][];
    public byte facing;
    public LevelData npcSheet;
    public byte aggression;
    /**
     * Stage-change request. nextState -2 uses the touched exit zone, -1 (moveHero) keeps the
     * position already set, and -3 (queueMove) jumps to nextStage and faces entranceIndex.
     */
    public byte nextStage = 0;
    private byte entranceIndex = 0;
    public byte nextState = -2;
    /**
     * Cleared by updateCanAttack on stages where attacks are off. updatePlayer checks it before
     * starting a combo.
     */
    public boolean canAttack = true;
    public Sprite focusSprite;
    /**
     * True while opcode 50's focus animation plays. render draws focusSprite only then.
     */
    public boolean busy;
    /**
     * Per-event flag for two-phase steps: 0 means run the step's start code, 1 means wait for its
     * end condition.
     */
    public byte[] stepStarted = new byte[32];
    public byte savedSceneState = 0;
    private byte stepTarget;
    private byte stepValue;
    /**
     * One-shot guard for opcode 56. It is shared by every event of the stage and reset in
     * enterStage.
     */
    private byte oneShotDone = 0;
    public boolean paused;
    /**
     * Kill tracker: 0 off, 1 counting, 2 complete. Each row is [item id, kills so far, kills
     * needed]. The state survives through record 6.
     */
    private static byte trackerState = 0;
    private static byte[][] trackerRows = new byte[1][3];
    private static String[] menuLabels;
    private static String menuTitle = "";
    /**
     * Item-count banner: 0 off, 1 watching, 2 complete. Each row is [item id, count held, count
     * needed], with the count refreshed from the inventory.
     */
    private static byte bannerMode = 0;
    private static byte[][] bannerItems = new byte[1][3];
    private static String[] bannerLabels;
    private static String bannerTitle = "";
    public byte waitTicks;
    public byte repeatCount;
    /**
     * Counts render calls and wraps at 10000. It times combo input, potion checks, the trail rate
     * and the skill wind-up frame.
     */
    private short frameCounter = 0;
    /**
     * Step of the revive screen (sceneState 22), from 0 to 4.
     */
    public static byte eventCode;
    /**
     * 0 forces drawMap to redraw the whole buffer on its next call.
     */
    public byte firstDraw = 0;
    public Overlay effectQueue = new Overlay();
    public static boolean[] skillUnlocked;
    public Image bgLeftImage = null;
    public Image bgRightImage = null;
    /**
     * One cooldown per skill slot. -1 means ready; 0 up to 240 counts frames since use.
     */
    public short[] skillCooldowns = {-1, -1, -1, -1};
    public String lastMessage = null;
    /**
     * Price shown and charged by the heal prompt. Opcode 66 sets it from the player level.
     */
    public short healCost = 500;
    /**
     * State of opcode 64: -1 ready to hide, 0 hidden, 16 restore now.
     */
    public byte hideState = -1;
    public Vector effectSprites = new Vector();
    /**
     * Effect sprites indexed by an NPC row's column 6 value, created lazily by drawEffects.
     */
    public Sprite[] cellEffects = new Sprite[12];
    public Sprite pendingSprite;
    /**
     * Screen position computed by the last isOnScreen call.
     */
    private int checkX;
    private int checkY;
    public String[] labels;
    public String[] npcNames;
    /**
     * Rows describing each tile module: [0] index into frameImages, [1] and [2] source x and y,
     * [3] width, [4] height.
     */
    public short[][] moduleTiles = null;
    /**
     * Tile triples (column, row, value) for the ground layer drawn into the buffer and the top
     * layer drawn over actors.
     */
    public short[] groundTiles = null;
    public short[] topTiles = null;
    /**
     * Collision grid indexed [column][row]. -1 is free; anything else is a blocking cell value.
     */
    public short[][] cellGrid = null;
    public Image[] frameImages = null;
    public byte[][] moduleImageIds;
    public byte moduleId;
    public byte[] moduleCodes = null;
    public int backgroundColor;
    /**
     * NPC index that opcode 23 waits on, or -1. While it is set, updateSprite keeps the hero on
     * that NPC's position.
     */
    public byte movingNpcIndex = -1;
    /**
     * 0 off, 1 bars sliding in, 2 bars sliding out, 3 full black.
     */
    public byte letterboxMode = 0;
    public byte letterboxStep;
    /**
     * Countdown of the screen transition, 8 down to 0, or -1 when idle. drawTransition returns
     * sceneState to 0 when it runs out.
     */
    public byte fadeStep = -1;
    public byte fadeMode;
    /**
     * Portrait text card: -1 hidden, 1 shown. headCardSlide is the half-height already revealed.
     */
    private byte headCardState = -1;
    private Image headCardImage = null;
    private short headCardSlide;
    public LevelData actorSheet;
    public static Unit player;
    public static Sprite levelUpEffect;
    public static byte levelUpEffectState = 0;
    public Unit followerUnit;
    public static Sprite partnerActor;
    /**
     * Enemy slots. guards holds each slot's summon sprite while the unit is in state 0. cooldowns
     * counts down to a respawn after a death.
     */
    public Unit[] units = new Unit[35];
    public Sprite[] guards = new Sprite[35];
    /**
     * Enemy bullet pool, always filled with Unit objects; inUse marks the live ones.
     */
    public Unit[] bullets = new Unit[20];
    public int[] cooldowns = new int[35];
    public Sprite[] heroSkillEffects = new Sprite[2];
    private byte loadedSwordLevel = -1;
    /**
     * Knockback distances indexed by a non-negative skill number (combo index) and by the negated
     * negative skill numbers used by hero skills.
     */
    public final byte[] knockbackBySkill = {5, 5, 6, 8, 8, 15, 10};
    public final byte[] skillKnockback = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Damage scale per combo index, in tenths: 12 gives 1.2 times the base.
     */
    public final byte[] damageScales = {10, 10, 10, 10, 12, 15, 20, 10};
    /**
     * Hero skill running in cooldown slot terms (0 to 3), or -1 for none.
     */
    public byte activeSlot = -1;
    public byte comboIndex;
    /**
     * Animations per direction: 0 up, 1 down, 2 left, 3 right. Left and right share an entry and
     * differ by flip.
     */
    public final byte[] walkAnims = {2, 0, 1, 1};
    public final byte[] standAnims = {5, 3, 4, 4};
    public final byte[][] attackAnims = {{97, 100, 103}, {95, 98, 101}, {96, 99, 102}, {96, 99, 102}};
    /**
     * Combo animations indexed [direction][Game.attrs[14]][combo step]. The row length is the
     * number of hits in the combo.
     */
    public final byte[][][] animTable = {
            {{66, 67, 68, 69}, {36, 37, 38, 39}, {66, 67, 68, 69, 72}, {36, 37, 38, 39, 42}, {66, 67, 68, 69, 70, 71}, {36, 37, 38, 39, 40, 41}, {88, 89, 90, 91, 92, 93, 94}},
            {{50, 51, 52, 53}, {22, 23, 24, 25}, {50, 51, 52, 53, 56}, {22, 23, 24, 25, 28}, {50, 51, 52, 53, 54, 55}, {22, 23, 24, 25, 26, 27}, {74, 75, 76, 77, 78, 79, 80}},
            {{58, 59, 60, 61}, {29, 30, 31, 32}, {58, 59, 60, 61, 64}, {29, 30, 31, 32, 35}, {58, 59, 60, 61, 62, 63}, {29, 30, 31, 32, 33, 34}, {81, 82, 83, 84, 85, 86, 87}},
            {{58, 59, 60, 61}, {29, 30, 31, 32}, {58, 59, 60, 61, 64}, {29, 30, 31, 32, 35}, {58, 59, 60, 61, 62, 63}, {29, 30, 31, 32, 33, 34}, {81, 82, 83, 84, 85, 86, 87}}
    };
    public final byte[][] skillAnims = {{18, 16, 17, 17}, {18, 16, 17, 17}, {18, 16, 17, 17}};
    public final byte[] hitFrames = {8, 6, 7, 7};
    public final byte[] skillPoseAnims = {21, 19, 20, 20};
    /**
     * Per animation and frame, the [dx, dy] step the hero takes while that attack frame shows,
     * read from /00.sp.
     */
    private byte[][][] hitboxes;
    /**
     * Maps a skill key index to its cooldown slot. Keys 2 and 3 have no slot.
     */
    public final byte[] moveTable = {0, 1, -1, -1, 2, 3};
    public boolean comboQueued;
    private boolean cameraLocked;
    public static final byte[][] directionOffsets = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    public int nearNpcIndex = -1;
    public int nearLootIndex = -1;
    /**
     * Zone boxes [x offset, y offset, width, height] by exit column 2. Type 1 is a 60x10 strip
     * along the top of a cell, type 3 a 10x60 strip on its left.
     */
    public final byte[][] boxTable = {{0, 0, 0, 0}, {-20, 0, 60, 10}, {-20, 10, 60, 10}, {0, -20, 10, 60}, {10, -20, 10, 60}};
    /**
     * When false, exit triggers are ignored and dead normal units are not scheduled to respawn.
     * Opcodes 35 and 78 change it.
     */
    public boolean autoSave = true;
    /**
     * Frames left before another high-tier hit (skill 8 or more) can land; set to 20 after each
     * such hit.
     */
    public byte battleState = 0;
    /**
     * Draw list of [kind, index] pairs sorted by depth each frame. Kinds: 1 hero, 2 enemy slot, 3
     * NPC row, 4 follower.
     */
    private byte[][] drawOrder;
    public int drawOrderLength;
    private boolean heroDrawnFirst;
    /**
     * Shots spawned by hero skill slot 0 at enemies near the hero, one per enemy slot, each
     * hitting the enemy in the same slot.
     */
    public Unit[] enemyShots = new Unit[35];
    /**
     * Objects spawned by hero skill slot 3 that fall and damage enemies.
     */
    public Unit[] items = new Unit[35];
    private short dropTick;
    private byte shotTick;
    public Unit specialAttackUnit;
    public byte hitCount = 0;
    /**
     * Remaining frames of skill slot 0's aftereffect. While positive, shots keep spawning around
     * the hero.
     */
    public short delayTicks = 0;
    public Sprite[] sparks = new Sprite[12];
    /**
     * Counter and enemy slot shared by bullet styles 61, 102 and 4/5 to time the vanish-and-return
     * attack.
     */
    public int shadowBlinkTick;
    public int shadowOffset;
    public final byte[] bulletFrameByDirection = {2, 0, 1, 1};
    /**
     * Save flags: rewardEnabled 1 gives soul particles and soul rewards. normalMode 1 applies mana
     * costs, drops and high-tier damage.
     */
    public static byte rewardEnabled;
    public static byte normalMode;
    public int soulParticleCount = 4;
    /**
     * Per particle: [0] x, [1] y, [2] phase (0 free), [3] ticks left, [4] x velocity, [5] y
     * velocity.
     */
    public short[][] soulParticles = new short[soulParticleCount][6];
    public Image soulImage;
    public static byte[][] tileGroupsB;
    public static byte[][] tileGroupsA;
    public static byte[] tileFlags;
    public static byte[][][] tileMaps;
    /**
     * Spawn rows for the current stage: [0] tile x, [1] tile y, [2] unit type, [3] level, where 0
     * marks an empty row.
     */
    public static byte[][] spawnTable;
    public static byte[] spawnCountByLevel;
    /**
     * 0 is the normal hero. Any other value blocks attacks and skills in updatePlayer and draws
     * the hero without shadow or effects.
     */
    private byte spellType = 0;
    private byte followerEntry = -1;
    /**
     * Six x,y,direction entries of past player positions. The follower stands on the oldest one.
     */
    private short[] followerTrail;
    public static Vector pickups = new Vector();
    private Vector noticeLabels = new Vector();
    public Sprite[] trailSprites = new Sprite[9];
    /**
     * Experience needed for the next level, recomputed by updateExpNeeded from player.stats[1].
     */
    public static int expNeeded = 0;

    public final void initBuffer() {
        // firstDraw 0 makes the next drawMap fill the whole new buffer.
        firstDraw = 0;
        image = Image.createImage(196, 228);
        graphics = image.getGraphics();
    }
    
    public final void resetStageData() {
    	// Drops every cached stage byte array. Stages are read again from their records by
    	// loadStage or loadStageFlags.
    	stageData = null;
    	stageData = new byte[72][];
    }

    /**
     * Construction order matters. initPlayer makes the player and actorSheet before loadHeader
     * writes player.x and y. loadStageFlags runs before loadStage, whose row readers consult
     * stageFlags. loadSpriteData supplies moduleCodes before refreshView loads the module, and
     * loadNpcLayers needs the sheets from initPlayer and loadStage.
     */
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
        initPlayer();
        loadHeader();
        loadMenuState();
        loadStageFlags();
        loadStage();
        refreshView();
        loadNpcLayers();
        loadEvents();
        loadScriptText();
        updateCanAttack();
    }

    /**
     * Called when a combo or stagger ends. If the confirm key is still held the next combo starts
     * at once; otherwise the hero returns to standing with no skill slot active.
     */
    private void checkRestore() {
        activeSlot = -1;
        if (MainCanvas.wasHeld(393248)) {
            startCombo();
            return;
        }
        startWalk();
    }

    private void loadStageFlags() {
        // Record 8 holds the per-stage int pairs and record 1 the dirty bytes. Mode 1 is used for
        // every read and mode 2 for every write in this class.
        stageFlags = game.bytesToInts(game.accessRecords(8, null, 1));
        stageDirty = game.accessRecords(1, null, 1);
        // Dirty stages hold edits not yet reflected in the file data, so their saved rows are
        // loaded up front rather than on the first visit.
        for (int i = 0; i < stageDirty.length; i++) {
            if (stageDirty[i] == 1 && null == stageData[i]) {
                stageData[i] = game.accessRecords(10 + i, null, 1);
            }
        }
    }

    private void loadSpriteData() {
        byte[] dataChunk = game.loadDataChunk(0);
        // Skips the first two bytes of the chunk before the module code list and the module image
        // table.
        game.readPos = 2;
        moduleCodes = game.readByteArray(dataChunk);
        moduleImageIds = game.readByteTable(dataChunk);
        byte[] hitboxData = game.loadFile("/00.sp");
        game.readPos = 0;
        // The hitbox file is a separate resource, so the shared cursor starts again at 0.
        hitboxes = game.readByteTables(hitboxData);
    }

    public final void loadHeader() {
        // The header record is touched with mode 0 first. The first byte of the mode-1 read is -1
        // when nothing has been saved yet.
        game.accessRecords(2, null, 0);
        byte[] header;
        if ((header = game.accessRecords(2, null, 1))[0] == -1) {
            // No save yet: write a default header and empty event progress.
            header = new byte[30];
            game.readPos = 0;
            // Default values in saveHeader's field order: stage 26 at pixel (220, 140) facing 1,
            // then a spare byte, previous map 1, exit 0, zero gold and soul, facing 0, options 63,
            // and both reward and normal modes on.
            game.writeByte(header, 26);
            game.writeShort(header, 220);
            game.writeShort(header, 140);
            game.writeByte(header, 1);
            game.writeByte(header, 0);
            game.writeByte(header, 1);
            game.writeByte(header, 0);
            game.writeInt(header, 0);
            game.writeInt(header, 0);
            game.writeByte(header, 0);
            game.writeByte(header, 63);
            game.writeByte(header, 1);
            game.writeByte(header, 1);
            game.accessRecords(2, header, 2);
            // A fresh save gets 74 empty event rows so eventProgressAll has a slot for every stage
            // index.
            eventProgressAll = new short[74][];
            game.accessRecords(3, writeShortRows(eventProgressAll), 2);
        }
        else {
            eventProgressAll = loadShortRows();
        }
        // Both branches leave header holding the bytes to parse, so a new save is read back
        // through the same path as an old one.
        game.readPos = 0;
        currentStage = game.readByte(header);
        player.x = game.readShort(header);
        player.y = game.readShort(header);
        player.direction = game.readByte(header);
        // This byte is not used; saveHeader always writes 0 there.
        game.readByte(header);
        savedMapId = game.readByte(header);
        lastExit = game.readByte(header);
        game.gold = game.readInt(header);
        Game.soul = game.readInt(header);
        facing = game.readByte(header);
        game.options = game.readByte(header);
        rewardEnabled = game.readByte(header);
        normalMode = game.readByte(header);
    }

    public final void saveHeader() {
        // The 21 bytes written fit the 30-byte buffer: 1+2+2+1+1+1+1+4+4+1+1+1+1. The field order
        // must match loadHeader exactly.
        byte[] header = new byte[30];
        game.readPos = 0;
        game.writeByte(header, currentStage);
        game.writeShort(header, player.x);
        game.writeShort(header, player.y);
        game.writeByte(header, player.direction);
        game.writeByte(header, 0);
        game.writeByte(header, savedMapId);
        game.writeByte(header, lastExit);
        game.writeInt(header, game.gold);
        game.writeInt(header, Game.soul);
        game.writeByte(header, facing);
        game.writeByte(header, game.options);
        game.writeByte(header, rewardEnabled);
        game.writeByte(header, normalMode);
        game.accessRecords(2, header, 2);
    }

    public final void saveStage() {
        saveHeader();
        // The current stage has to be stashed first so its live rows are in stageData and marked
        // dirty before the loop writes them.
        stashStage();
        // stageFlags holds two ints per stage, so the length divided by 2 is the stage count.
        // Only stages marked dirty in stageDirty are rewritten, and each is cleared as it is
        // written.
        for (int i = 0; i < stageFlags.length / 2; i++) {
            if (stageDirty[i] == 1) {
                stageDirty[i] = 0;
                game.accessRecords(10 + i, stageData[i], 2);
            }
        }
        // After the per-stage records are written, the cached bytes are dropped. loadStage reloads
        // the current stage from its record the next time it runs.
        resetStageData();
        game.accessRecords(8, game.intsToBytes(stageFlags), 2);
        game.accessRecords(3, writeShortRows(eventProgressAll), 2);
        game.accessRecords(1, stageDirty, 2);
    }

    public final void loadNpcLayers() {
        // Groups 0 to 2 are actor groups that scripts address through cellCodes. -1 marks loot,
        // which always uses the NPC sheet.
        spawnLayer(npcRows, 0);
        spawnLayer(groupTwoRows, 1);
        spawnLayer(groupThreeRows, 2);
        spawnLayer(lootRows, -1);
    }

    private void loadNpcData() {
        if (npcSheet == null) {
            // The sheet object is created once and kept across stages; only its arrays are
            // reallocated for each stage.
            npcSheet = new LevelData(game, "/data/npc/", 60);
        }
        npcSheet.allocateArrays();
    }

    private void spawnLayer(byte[][] rows, int group) {
        if (rows != null) {
            // Rows are processed from last to first; each sprite lands at the same index as its
            // row.
            for (int index = rows.length - 1; index >= 0; index--) {
                if (group == 0) {
                    spawnNpc(rows, index, npcSprites);
                }
                else if (group == 1) {
                    spawnNpc(rows, index, groupTwoSprites);
                }
                else if (group == 2) {
                    spawnNpc(rows, index, groupThreeSprites);
                }
                else if (group == -1) {
                    // Group -1 always uses the npcSheet, with animation 50, at the row's own
                    // column and group.
                    lootSprites[index] = new Sprite(npcSheet, 50, 0, cellCenterX(rows[index][0]), cellBottomY(rows[index][1]),
                            0);
                }
            }
        }
    }

    private void spawnNpc(byte[][] rows, int index, Sprite[] sprites) {
        // Rows not visible (column 4 other than 1 or 2) still get an empty sprite placed on their
        // tile, so getSprite, moveObject and position-based checks work before the actor is shown.
        if (rows[index][4] != 1 && rows[index][4] != 2) {
            sprites[index] = new Sprite();
            sprites[index].setTile(rows[index][0], rows[index][1]);
            return;
        }
        // Column 3 equal to 0 selects the NPC sheet and anything else the actor sheet. Column 7
        // gives the animation by its size and the flip by its sign, so -4 plays animation 4
        // mirrored.
        sprites[index] = new Sprite(rows[index][3] == 0 ? npcSheet : actorSheet, rows[index][2],
                Math.abs(rows[index][7]), cellCenterX(rows[index][0]),
                cellBottomY(rows[index][1]), rows[index][7] >= 0 ? 0 : 1);
    }

    public final void loadEvents() {
        // Chunk layout: one count byte, then for each event a two-byte big-endian length and that
        // many script bytes. A chunk of a single byte means the stage has no events.
        byte[] eventData = game.loadChunk("ev", currentStage);
        int pos = 0;
        if (eventData.length == 1) {
            eventCount = 0;
            return;
        }
        // Skip the count byte, so that pos points at the first event block.
        pos++;
        eventCount = eventData[0];
        // stageFlags holds two ints per stage. Slot 0 is greater than zero once the stage has
        // been stashed, and slot 1 is the done-event bitmask. A first visit starts with zero
        // progress and clears the mask.
        if (stageFlags[currentStage * 2] <= 0) {
            eventProgress = new short[eventCount];
            eventProgressAll[currentStage] = eventProgress;
            stageFlags[currentStage * 2 + 1] = 0;
        }
        else {
            // Bits in the second slot mark events that are already done.
            for (int index = 0; index < eventProgressAll[currentStage].length; index++) {
                if ((stageFlags[currentStage * 2 + 1] & 1 << index) != 0) {
                    eventProgressAll[currentStage][index] = 24224;
                }
            }
            eventProgress = eventProgressAll[currentStage];
        }
        // Scripts whose cursor has already reached their length stay null, and runScripts skips
        // null scripts. For example, length bytes 0x01 and 0x2C give a 300-byte script.
        eventScripts = new byte[eventCount][];
        for (int event = 0; event < eventCount; event++) {
            // The low byte is masked so a high bit there does not sign-extend; the high byte keeps
            // its sign.
            short scriptLength = (short) (eventData[pos++] << 8 | eventData[pos++] & 255);
            if (eventProgress[event] < scriptLength) {
                eventScripts[event] = new byte[scriptLength];
                System.arraycopy(eventData, pos, eventScripts[event], 0, eventScripts[event].length);
            }
            pos += scriptLength;
        }
    }

    public final void loadStage() {
        // The file is read in the order the fields are stored: cell codes, the three NPC groups,
        // loot, then exits. stageReadPos walks stageData in the same order buildSaveBytes wrote
        // it.
        game.readPos = 0;
        game.stageReadPos = 0;
        byte[] stagePack = game.loadNpcChunk(0);
        byte[] stageEntry = game.readEntry(stagePack, currentStage);
        cellCodes = readByteArray(stageEntry, cellCodes);
        // Saved rows for a stage not cached yet are read from record 10 plus the stage index
        // before the row readers need them.
        if (null == stageData[currentStage]) {
        	stageData[currentStage] = game.accessRecords(10 + currentStage, null, 1);
        }
        npcRows = readNpcRows(stageEntry, npcRows);
        groupTwoRows = readNpcRows(stageEntry, groupTwoRows);
        groupThreeRows = readNpcRows(stageEntry, groupThreeRows);
        lootRows = readRows(stageEntry, lootRows);
        exitZones = readRows(stageEntry, exitZones);
        // Paths are cleared on each stage load, so NPCs start without a route until a script
        // assigns one.
        movePaths = new byte[npcRows.length][];
        // Entering stage 70 forgets every first-visit mark, so every stage's loot is reset to
        // closed on its next visit.
        if (currentStage == 70) stageVisited = new byte[72];
        // On the first visit to each stage, column 2 of every lootRows row is set to 1.
        if (stageVisited[currentStage] == 0) {
            stageVisited[currentStage] = 1;
            for (int i = lootRows.length - 1; i >= 0; i--)
                lootRows[i][2] = 1;
        }
        npcSprites = new Sprite[npcRows.length];
        groupTwoSprites = new Sprite[groupTwoRows.length];
        groupThreeSprites = new Sprite[groupThreeRows.length];
        lootSprites = new Sprite[lootRows.length];
        new StringBuffer().append("npc.length").append(npcRows.length).toString();
        new StringBuffer().append("npcT.length").append(groupTwoRows.length).toString();
        new StringBuffer().append("npcB.length").append(groupThreeRows.length).toString();
        // The NPC sheet must be ready before loadNpcLayers creates sprites from it. The draw list
        // is rebuilt because its length depends on npcRows.
        loadNpcData();
        buildDrawOrder();
        game.readPos = 0;
        game.stageReadPos = 0;
        byte[] spawnPack = game.loadNpcChunk(3);
        byte[] spawnEntry = game.readEntry(spawnPack, currentStage);
        // The spawn table comes from chunk 3 with fresh cursors, so the stage chunk's cursors are
        // reset again first.
        spawnTable = game.readByteTable(spawnEntry);
    }

    public final byte[] readByteArray(byte[] data, byte[] previous) {
        // Reads a length byte and then that many bytes, starting at game.readPos and advancing it.
        byte[] result = new byte[data[game.readPos++]];
        for (int i = 0; i < result.length; i++) {
            result[i] = data[game.readPos++];
        }
        return result;
    }

    public final byte[][] readNpcRows(byte[] data, byte[][] previous) {
        // Each row is length-prefixed. Rows whose column 3 is 2 get 80 added to their animation id
        // in column 2.
        byte[][] result = new byte[data[game.readPos++]][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new byte[data[game.readPos++]];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = data[game.readPos++];
            }
            if (result[i][3] == 2) {
                result[i][2] = (byte) (result[i][2] + 80);
            }
        }
        new StringBuffer().append("npc = ").append(result).toString();
        // Rows flagged in column 9 are replaced by their saved state.
        if (stageFlags[currentStage * 2] > 0) {
            for (int i = 0; i < result.length; i++) {
                if (result[i][9] == 1) {
                    for (int j = 0; j < result[i].length; j++) {
                        result[i][j] = stageData[currentStage][game.stageReadPos++];
                    }
                }
            }
        }
        return result;
    }

    public final byte[][] readRows(byte[] data, byte[][] previous) {
        byte[][] result;
        // Loot and exit rows are replaced wholesale by the saved copy once a stage has been
        // stashed, count and lengths included, in the format writeRowsWithLength writes.
        if (stageFlags[currentStage * 2] > 0) {
            byte[] saved = stageData[currentStage];
            result = new byte[saved[game.stageReadPos++]][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new byte[saved[game.stageReadPos++]];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = saved[game.stageReadPos++];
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
        // Captures the live rows of the current stage. The flag marks it as stashed for the row
        // readers and the dirty byte queues it for the next save.
        stageData[currentStage] = null;
        stageData[currentStage] = buildSaveBytes();
        stageFlags[currentStage * 2] = 1;
        stageDirty[currentStage] = 1;
    }

    public final void refreshView() {
        // The map and module load first, because the offsets need mapColumns and mapHeight.
        loadMap(currentStage);
        computeScreenOffsets();
    }

    private void computeScreenOffsets() {
        // 8 columns and 10 rows are the whole tiles that fit in the 176x208 view. The margins 4
        // and 5 are half of each.
        cameraX = computeOffset(getTileX(), mapColumns, 8, 4, 176, 20);
        cameraY = computeOffset(getTileY(), mapHeight, 10, 5, 208, 20);
        // Also set by loadMapFile; recomputed here from the same tile counts.
        mapPixelWidth = (short) (mapColumns * 20);
        mapPixelHeight = (short) (mapHeight * 20);
    }

    public final byte applyExit(byte[][] exits) {
        byte result;
        // An exit with -1 in column 3 returns to the previous map. The current and saved map ids
        // are swapped, and the stored lastExit becomes the result.
        if (exits[actionIndex][3] == -1) {
            byte previous = currentStage;
            currentStage = savedMapId;
            savedMapId = previous;
            result = lastExit;
            lastExit = actionIndex;
        }
        else {
            // Remembers where the player came from so a later return exit (-1) can swap back. The
            // result is the entrance index in the target stage.
            savedMapId = currentStage;
            lastExit = actionIndex;
            currentStage = exits[actionIndex][4];
            result = exits[actionIndex][3];
        }
        return result;
    }

    public final void showLoadProgress(int step) {
        // The HUD is updated only while sceneState is 6, so these staged progress calls do
        // nothing otherwise.
        if (sceneState == 6) {
            // The step is stored as progress, which the loading curtain turns into bar height;
            // steps run from 0 to 8.
            game.canvas.progress = (short) (byte) step;
            game.canvas.repaintNow();
        }
    }

    public final void enterStage() {
        // Interaction targets and the ambush flag refer to the old stage's rows, so they are
        // cleared before the rows are replaced.
        nearNpcIndex = -1;
        inBattle = false;
        showLoadProgress(0);
        // The leaving stage must be stashed before currentStage changes, or its state would be
        // saved under the new index.
        stashStage();
        lastStageId = currentStage;
        // A nextState of -2 means a normal exit through exitZones. Any other value jumps to
        // nextStage, and entranceIndex keeps its previous value.
        if (nextState == -2) {
            entranceIndex = applyExit(exitZones);
        }
        else {
            currentStage = nextStage;
        }
        // The rows of the new stage must be loaded before faceTowardZone reads
        // exitZones[entranceIndex] from them.
        loadStage();
        // A nextState of -1 comes from moveHero, which has already placed the player, so the
        // entrance position is not applied.
        if (nextState != -1) {
            faceTowardZone(entranceIndex, exitZones);
        }
        refreshView();
        showLoadProgress(1);
        // Enemies are spawned from the spawnTable that loadStage just read; this also unloads
        // enemy graphics from the previous stage.
        resetUnits();
        showLoadProgress(2);
        loadNpcLayers();
        showLoadProgress(3);
        loadEvents();
        // Clearing the request means the next exit touched is read from exitZones again.
        nextState = -2;
        firstDraw = 0;
        game.animStep = 1;
        oneShotDone = 0;
        game.tick = 0;
        aggression = 0;
        // A new per-event start flag array, because event indexes refer to a different stage now.
        stepStarted = new byte[32];
        game.accessRecords(0, null, 4);
        showLoadProgress(4);
        loadScriptText();
        showLoadProgress(5);
        applyStageMusic();
        showLoadProgress(6);
        showLoadProgress(7);
        showLoadProgress(8);
        // Returns to free play, ending the loading state 6 that drives the curtain and the
        // progress steps.
        sceneState = 0;
        clearPickups();
        resetBullets();
        clearSoulParticles();
        clearEnemyShots();
        clearItems();
        game.onStageEntered();
        updateCanAttack();
    }

    public final void updateCanAttack() {
        // Attacks are re-enabled by default on each call, so the list of closed stages is the only
        // source of the restriction.
        canAttack = true;
        // Attacking is disabled on stages 0, 27, 70, 41 and 42.
        if (currentStage == 0 || currentStage == 27 || currentStage == 70 || currentStage == 41 || currentStage == 42) canAttack = false;
    }

    public final void applyStageMusic() {
        // Maps moduleId to a HUD theme. Values above 9 would throw.
        byte[] slots = {0, 1, 3, 4, 4, 2, 5, 6, 0, 0};
        // slots indexes moduleId directly, so a module id of 3 or 4 gives track 4 for both.
        game.canvas.setMusicTrack(slots[moduleId]);
    }

    public final int computeOffset(int pos, int count, int fitCount, int margin, int viewSize, int cellSize) {
        // Returns the screen offset for one axis, in pixels.
        int off;
        // A map that fits is centred: 5 columns give (176 - 100) / 2 = 38.
        if (count <= fitCount) {
            off = viewSize - cellSize * count >> 1;
        }
        else if (pos + 1 <= margin) {
            off = 0;
        }
        else if (pos >= count - margin) {
            off = viewSize - count * cellSize;
        }
        else {
            // Otherwise the position is centred: position 15 gives 88 - 300 - 10 = -222.
            off = viewSize / 2 - pos * cellSize - cellSize / 2;
        }
        return off;
    }

    public final void addProgress(int index) {
        stepScratch = 0;
        choiceCount = 0;
        stepStarted[index] = 0;
        runNextStep = 1;
        sceneState = 0;
        // Skips past the current step: its length plus 2 header bytes. Unlike advanceProgress,
        // this also resets sceneState.
        eventProgress[index] += scriptByteAt(index, 1) + 2;
    }

    /**
     * Same skip as addProgress but leaves sceneState as it is. Opcode 74 uses it so checking an
     * NPC does not cancel the current mode.
     */
    public final void advanceProgress(int index) {
        stepScratch = 0;
        choiceCount = 0;
        stepStarted[index] = 0;
        runNextStep = 1;
        eventProgress[index] += scriptByteAt(index, 1) + 2;
    }

    public final void clearProgress(int index) {
        // Used by steps that have already moved eventProgress by a variable length themselves;
        // this resets the step state only.
        stepScratch = 0;
        choiceCount = 0;
        stepStarted[index] = 0;
        runNextStep = 1;
        sceneState = 0;
    }

	// =====================================================================
	// Event script interpreter
	// =====================================================================

	public final void runScripts() {
		// While paused, no event advances and the HUD shows the pause text in render.
		if (paused)
			return;
		// Each event runs every frame in index order. A step that chains (runNextStep 1) lets the
		// same event run its next step within the same call.
		for (int idx = 0; idx < eventCount; idx++) {
			if (eventScripts[idx] == null)
				continue;
			// A finished script is skipped here; its done bit was set when the cursor first passed
			// the end inside the loop.
			if (eventProgress[idx] >= eventScripts[idx].length)
				continue;
			// Steps that set runNextStep to 1 make the same event run its next step in this frame; every
			// other step ends the event's turn until the next call.
			do {
				runNextStep = 0;
				if (eventProgress[idx] >= eventScripts[idx].length) {
					// script finished: mark the event as done
					stageFlags[(currentStage << 1) + 1] |= 1 << idx;
					break;
				}
				// A step is laid out as opcode, payload length, then payload, so most steps are
				// payload length plus 2 bytes long.
				byte scriptByte = eventScripts[idx][eventProgress[idx]];

				switch (scriptByte) {
					// =========================================================
					// Case -1: Start a transition and wait for it to end
					// =========================================================
					case -1: {
						// stepStarted[idx] is a per-event first-visit flag: 0 means start the
						// step, 1 means wait for it to finish. Waiting steps depend on it being
						// back at 0 when the next step begins.
						if (stepStarted[idx] == 0) {
							sceneState = 10;
							Game.beginTransition(scriptByteAt(idx, 2), scriptByteAt(idx, 3));
							stepStarted[idx] = 1;
						} else {
							if (Game.transitionState == 0) {
								addProgress(idx);
							}
						}
						break;
					} // case -1 block

					// =========================================================
					// Case 1: Set movement path
					// =========================================================
					case 1: {
						// Byte 2 is a 1-based actor number and bytes 3 to 6 become the whole path:
						// cursor, speed, and one tile pair. The cursor byte should be 0 for the
						// path to start at its first point.
						byte actorIndex = getIndex(scriptByteAt(idx, 2) - 1);
						byte[] movePath = new byte[] {
								scriptByteAt(idx, 3), scriptByteAt(idx, 4),
								scriptByteAt(idx, 5), scriptByteAt(idx, 6) };
						movePaths[actorIndex] = movePath;
						addProgress(idx);
						break;
					} // case 1 block

					// =========================================================
					// Case 5: Check trigger flags
					// =========================================================
					case 5: {
						// Byte 3 holds the flag number plus one. Type 1 finishes the event when
						// the flag is already set and continues otherwise. Type 2 sets the flag.
						// Type 3 waits for the flag, otherwise rewinding to the start. Type 4
						// waits in place.
						byte triggerType = scriptByteAt(idx, 2);
						byte triggerIdx = (byte) (scriptByteAt(idx, 3) - 1);
						if (triggerType == 1) {
							if ((Game.storyFlags & 1 << triggerIdx) != 0) {

								// The script is marked done here without advancing the cursor. The
								// step repeats each frame until a reload drops the script through
								// its 24224 marker.
								stageFlags[(currentStage << 1) + 1] |= 1 << idx;
								if (eventProgressAll[currentStage] != null) {
									eventProgressAll[currentStage][idx] = 24224;
								}
							} else {
								addProgress(idx);

							}
						} else if (triggerType == 2) {
							Game.storyFlags |= 1 << triggerIdx;
							addProgress(idx);

						} else if (triggerType == 3) {
							if ((Game.storyFlags & 1 << triggerIdx) != 0) {
								addProgress(idx);

							} else {
								eventProgress[idx] = 0;

								sceneState = 0;

							}
						} else if (triggerType == 4) {
							if ((Game.storyFlags & 1 << triggerIdx) != 0) {
								addProgress(idx);
							}
						}
						break;
					} // case 5 block

					// =========================================================
					// Case 6: Check Player Collision
					// =========================================================
					case 6: {
						// Byte 2 of 0 tests the player, anything else a 1-based actor. The
						// rectangle in bytes 3 to 6 is in tiles and is tested strictly inside, so
						// a point on its border does not count.
						byte actorNumber;
						if ((actorNumber = scriptByteAt(idx, 2)) == 0) {
							if (isInsideRect(player.x, player.y,
									scriptByteAt(idx, 3) * 20,
									scriptByteAt(idx, 4) * 20,
									scriptByteAt(idx, 5) * 20,
									scriptByteAt(idx, 6) * 20)) {
								MainCanvas.clearKeys();
								startWalk();

								addProgress(idx);
							}
							break;
						} else {
							byte[] actorData = getActorRow(actorNumber - 1);
							// An actor is tested at the top-left pixel of its tile (column times
							// 20), while the player is tested at its exact pixel position.
							if (isInsideRect(actorData[0] * 20, actorData[1] * 20,
									scriptByteAt(idx, 3) * 20,
									scriptByteAt(idx, 4) * 20,
									scriptByteAt(idx, 5) * 20,
									scriptByteAt(idx, 6) * 20)) {

								addProgress(idx);
							}
						}
						break;
					} // case 6 block

					// =========================================================
					// Case 7: Add Unit
					// =========================================================
					case 7: {
						// Arguments are type, level, tile x, tile y and the ambush byte. A summon
						// (0) only needs the draw order rebuilt. An ambush marks battle mode,
						// which opcode 44 later waits on.
						addUnitAt(scriptByteAt(idx, 2), scriptByteAt(idx, 3),
								scriptByteAt(idx, 4), scriptByteAt(idx, 5),
								scriptByteAt(idx, 6));
						if (scriptByteAt(idx, 6) == 0) {
							buildDrawOrder();
						} else {
							inBattle = true;
							game.startEvent(7);

							Game.battleMode = true;
						}
						addProgress(idx);
						break;
					} // case 7 block

					// =========================================================
					// Case 8: Choice list with jump offsets
					// =========================================================
					case 8: {
						// Byte 1 is the number of choices, followed by each label as a length byte
						// and that many two-byte characters.
						if (stepStarted[idx] == 0) {
							choiceCount = scriptByteAt(idx, 1);
							stepScratch = 0;
							game.menuItems = new String[choiceCount];
							for (int i = 0; i < choiceCount; i++) {
								// stepScratch accumulates the bytes consumed by earlier entries, so
								// these offsets assume it starts at zero. For example, entry
								// lengths 2 and 3 give offsets 0 and 5 and a final value of 12.
								game.menuItems[i] = game.readText(eventScripts[idx],
										eventProgress[idx] + 2 + stepScratch + 1,
										scriptByteAt(idx, 2 + stepScratch));
								stepScratch += (scriptByteAt(idx, 2 + stepScratch) << 1) + 1;
							}

							game.menuIndex = 0;
							game.choiceState = 0;
							stepStarted[idx] = 1;
							sceneState = 11;

						} else {
							// choiceState 12 is set by handleChoiceMenu when confirm is pressed.
							if (game.choiceState == 12) {
								// Skips the two header bytes so stepScratch indexes the jump table,
								// which holds one two-byte entry per choice.
								stepScratch += 2;
								// 16-bit jump offset of the chosen entry
								short jump = (short) (
										(scriptByteAt(idx,
												stepScratch
														+ (game.menuIndex << 1))
												& 0xff) << 8
												| scriptByteAt(idx,
														stepScratch
																+ (game.menuIndex << 1)
																+ 1) & 0xff
										);
								// The jump is relative to the end of the jump table. With labels
								// of lengths 2 and 3, stepScratch becomes 14, the table covers
								// offsets 14 to 17, and the cursor moves by 18 plus the jump.
								eventProgress[idx] += stepScratch
										+ (choiceCount << 1) + jump;
								game.menuIndex = -1;
								clearProgress(idx);
							}
						}
						break;
					} // case 8 block

					// =========================================================
					// Case 3: Add Experience
					// =========================================================
					case 3: {
						// Experience is byte 2 times byte 3, so 10 and 5 give 50. The message and
						// the award happen once, and the step then waits for the popup to close.
						if (stepStarted[idx] == 0) {
							stepStarted[idx] = 1;
							Game.openMessage(
									"得到经验" + scriptByteAt(idx, 2)
											* scriptByteAt(idx, 3),
									0);
							addExperience(
									scriptByteAt(idx, 2)
											* scriptByteAt(idx, 3));

						} else {
							if (Game.popupTimer == 0) {
								addProgress(idx);

							}
						}
						break;
					} // case 3 block

					// =========================================================
					// Case 29: Story Dialog
					// =========================================================
					case 29: {
						// Byte 3 is the text length in two-byte characters, starting at offset 4,
						// so the step spans length times 2 plus 4 bytes.
						if (stepStarted[idx] == 0) {
							stepStarted[idx] = 1;
							String dialogText = game.readText(eventScripts[idx],
									eventProgress[idx] + 4,
									scriptByteAt(idx, 3));
							// Byte 2 selects the presentation: 0 gives state 19 with popupTimer
							// -1, and anything else gives story mode 3.
							sceneState = scriptByteAt(idx, 2) == 0
									? (byte) 19
									: (byte) 21;
							if (sceneState == 19) {
								Game.popupTimer = -1;
								Game.showStory(dialogText);
							} else if (sceneState == 21) {
								Game.storyMode = 3;
								Game.popupTimer = 0;
								Game.showStory(dialogText);
							}

							MainCanvas.clearKeys();

						} else {
							// The step ends only after story mode returns to 0 and the popup timer
							// is 0; then the cursor skips the text.
							if (Game.storyMode == 0) {
								if (Game.popupTimer == 0) {
									eventProgress[idx] += (scriptByteAt(idx, 3)
											<< 1) + 4;
									clearProgress(idx);

								}
							}
						}
						break;
					} // case 29 block

					// =========================================================
					// Case 31: Set a value slot and wait for it to clear
					// =========================================================
					case 31: {
						// Byte 2 is the transition mode passed to startTransition, which counts
						// fadeStep down from 8 each drawn frame.
						switch (stepStarted[idx]) {
							case 0: {
								sceneState = 10;
								startTransition(scriptByteAt(idx, 2));
								stepStarted[idx] = 1;

								break;
							} // case 0 block

							default: {
								// fadeStep returning to -1 is the only thing that releases this
								// wait.
								if (fadeStep == -1) {
									addProgress(idx);

								}

								break;
							} // case default block
						}

						break;
					} // case 31 block

					// =========================================================
					// Cases 10 & 49: Set / clear event flags
					// =========================================================
					case 10: {
						// Byte 2 is a stage index and byte 3 an event index in that stage, so one
						// stage's script can close another stage's event.
						stepTarget = scriptByteAt(idx, 2);
						stepValue = scriptByteAt(idx, 3);
						// Marks event stepValue of stage stepTarget as done from another event.
						// The stage index is doubled because each stage owns two int slots, with
						// the done bits in the odd one.
						stageFlags[(stepTarget << 1) + 1] |= 1
								<< stepValue;
						if (eventProgressAll[stepTarget] != null) {
							eventProgressAll[stepTarget][stepValue] = 24224;
						}
						addProgress(idx);
						break;
					}
					// The reverse of opcode 10. It clears the done bit (XOR only when set) and
					// rewinds that event's cursor to 0, so the event runs again on the next load
					// of its stage.
					case 49: {
						byte stage = scriptByteAt(idx, 2);
						byte flag = scriptByteAt(idx, 3);
						if ((stageFlags[(stage << 1) + 1]
								& 1 << flag) != 0) {
							stageFlags[(stage << 1) + 1] ^= 1
									<< flag;
						}
						if (eventProgressAll[stage] != null) {
							eventProgressAll[stage][flag] = 0;
						}
						addProgress(idx);
						break;
					}

					// =========================================================
					// Case 11: Set an enemy's field 5
					// =========================================================
					case 11: {
						// Column 5 stores a label number plus one, so byte 3 is a 0-based index
						// into labels. activateLabel shows labels[column 5 - 1] when the NPC is
						// talked to.
						stepTarget = (byte) (scriptByteAt(idx, 2) - 1);
						stepValue = (byte) (scriptByteAt(idx, 3) + 1);
						npcRows[getIndex(stepTarget)][5] = stepValue;
						addProgress(idx);
						break;
					} // case 11 block

					// =========================================================
					// Case 35: Repeat Counter
					// =========================================================
					case 35: {
						// Holds the script for the number of frames in byte 2 and keeps autoSave
						// off meanwhile, which blocks exit triggers and respawn scheduling. A
						// count of 3 ends on the third frame after the start.
						if (stepStarted[idx] == 0) {
							repeatCount = scriptByteAt(idx, 2);

							stepStarted[idx] = 1;
							autoSave = false;

						} else {
							repeatCount--;
							if (repeatCount > 0) {
							} else {
								autoSave = true;
								addProgress(idx);
							}
						}
						break;
					} // case 35 block

					// =========================================================
					// Case 25: Camera Pan
					// =========================================================
					case 25: {
						// Byte 3 selects a pan speed of 4, 8 or 16 pixels per frame. Byte 2 of 0
						// targets the player and any other value a 1-based actor.
						byte panTarget = scriptByteAt(idx, 2);
						byte panSpeed = new byte[] { 4, 8, 16 }[scriptByteAt(idx,
								3)];
						// While locked, updateCamera leaves cameraX and cameraY alone, so the pan
						// is not overwritten by the follow camera.
						cameraLocked = true;
						byte destX;
						byte destY;
						if (panTarget == 0) {
							destX = (byte) (player.x / 20);
							destY = (byte) (player.y / 20);
						} else {
							byte[] enemyPos = getActorRow(panTarget - 1);
							destX = enemyPos[0];
							destY = enemyPos[1];
						}
						sceneState = 10;
						int diffX = computeOffset(destX, mapColumns, 8,
								4, 176, 20) - cameraX;
						int diffY = computeOffset(destY, mapHeight, 10,
								5, 208, 20) - cameraY;
						// Ends when both axes are within one step of the target. Only a pan back
						// to the player unlocks the camera, so a pan to an actor keeps the view
						// there for later steps.
						if (Math.abs(diffY) < panSpeed && Math.abs(diffX) < panSpeed) {
							if (panTarget == 0) {
								cameraLocked = false;
							}
							addProgress(idx);

							break;
						} else {
							if (Math.abs(diffX) >= panSpeed) {
								// Moves one step toward the target per frame on each axis still
								// farther than a step; diff / |diff| gives the sign.
								cameraX += diffX / Math.abs(diffX) * panSpeed;
							}
							if (Math.abs(diffY) >= panSpeed) {
								cameraY += diffY / Math.abs(diffY) * panSpeed;
							}
						}
						break;
					} // case 25 block

					// =========================================================
					// Case 27: Distance Check
					// =========================================================
					case 27: {
						// Waits until the player is within byte 3 pixels of the actor on both
						// axes. Byte 2 is a 1-based actor number, and only the NPC group's sprites
						// are read here.
						byte actorIndex = getIndex(scriptByteAt(idx, 2) - 1);
						if (isWithinBox(npcSprites[actorIndex].x,
								npcSprites[actorIndex].y, player.x, player.y,
								scriptByteAt(idx, 3))) {
							addProgress(idx);

						}
						break;
					} // case 27 block

					// =========================================================
					// Case 14: Show Message line
					// =========================================================
					case 14: {
						// Byte 2 is the speaker as a 1-based actor number, or 0 for none. A name
						// equal to the literal in the check is shown without a name tag.
						if (stepStarted[idx] == 0) {
							stepScratch = scriptByteAt(idx, 2);
							if (stepScratch == 0) {
								game.tipText = null;
							} else {
								game.tipText = npcNames[getIndex(
										stepScratch - 1)];
								if (game.tipText.equals("路人")) {
									game.tipText = null;
								}
							}
							showMessage(
									"#白" + game.readText(eventScripts[idx],
											eventProgress[idx] + 4,
											scriptByteAt(idx, 3)));

							stepStarted[idx] = 1;
							sceneState = 10;

						} else {
							// topLine -1 means the text box has closed. The cursor then skips the
							// text, length times 2 plus 4 bytes.
							if (Game.textBox.topLine == -1) {
								eventProgress[idx] += (scriptByteAt(idx, 3) << 1)
										+ 4;
								clearProgress(idx);

							}
						}
						break;
					} // case 14 block

					// =========================================================
					// Case 59: Spawn Effect at location
					// =========================================================
					case 59: {
						// Byte 2 is a 1-based NPC actor and byte 3 a frame number. spawnSprite
						// with frame -1 clears the NPC's effect slot; any other frame marks it to
						// show pendingSprite.
						byte actorNumber = scriptByteAt(idx, 2);
						byte frame = scriptByteAt(idx, 3);
						if (actorNumber != 0) {
							spawnSprite(actorNumber - 1, frame);

						} else {
							spawnSprite(player.x, player.y - 52);

						}
						addProgress(idx);
						break;
					} // case 59 block

					// =========================================================
					// Case 60: Apply effect to an actor
					// =========================================================
					case 60: {
						// Byte 3 goes into the NPC's column 6, which drawEffects uses to pick the
						// cell effect drawn above it; 0 removes the effect and lets the ring
						// cursor show.
						byte actorNumber = scriptByteAt(idx, 2);
						byte value = scriptByteAt(idx, 3);
						if (actorNumber != 0) {
							setGroupOneValue(actorNumber - 1, value);
						}
						addProgress(idx);
						break;
					} // case 60 block

					// =========================================================
					// Case 61: Set player direction
					// =========================================================
					case 61: {
						// Byte 2 of 0 turns the player to the direction in byte 3 and resets the
						// stand animation; other actors are not turned by this step.
						byte actor = (byte) (scriptByteAt(idx, 2) - 1);
						byte newDirection = scriptByteAt(idx, 3);
						if (actor == -1) {
							player.direction = newDirection;
							startWalk();
						}
						addProgress(idx);
						break;
					} // case 61 block

					// =========================================================
					// Cases 24 & 48: Mask update / progress check
					// =========================================================
					case 24: {
						// Byte 2 and byte 3 are handed to game.updateMask on switchMask.
						game.switchMask = game.updateMask(game.switchMask,
								scriptByteAt(idx, 2),
								scriptByteAt(idx, 3));
						addProgress(idx);
						break;
					}
					// Waits until story progress reaches byte 2 times 100 plus byte 3, so 3 and 5
					// wait for 305.
					case 48: {
						if (Game.storyProgress >= scriptByteAt(idx, 2) * 100
								+ scriptByteAt(idx, 3)) {
							addProgress(idx);
						}
						break;
					}

					// =========================================================
					// Case 41: Move Hero / Force Position
					// =========================================================
					case 41:
						// runNextStep is 1 only when the final byte is 0. The script then jumps to its
						// end, and the next loop pass sets the done bit and exits. Otherwise the
						// script rewinds and stops for this frame.
						runNextStep = 1;
						// moveHero queues a stage change through sceneState 6, and updateGame
						// performs it on its next call.
						sceneState = 0;

						moveHero(scriptByteAt(idx, 2),
								scriptByteAt(idx, 3),
								scriptByteAt(idx, 4),
								scriptByteAt(idx, 5));
						if (scriptByteAt(idx, 6) == 0) {
							eventProgress[idx] = (short) eventScripts[idx].length;
							stageFlags[(currentStage << 1) + 1] |= 1 << idx;

						} else {
							eventProgress[idx] = 0;
							runNextStep = 0;

						}
						break;

					// =========================================================
					// Case 18
					// =========================================================
					case 18:
						// runNextStep is cleared after addProgress so no further step runs in the
						// frame the shop opens.
						game.openShop(scriptByteAt(idx, 2));
						addProgress(idx);
						runNextStep = 0;

						break;

					// =========================================================
					// Case 44: Wait for the battle to end
					// =========================================================
					case 44: {
						// In an ambush the step waits for every enemy slot to be empty. Otherwise
						// it waits for Game.battleMode to clear and restores the stage music.
						if (inBattle) {
							if (noUnitsLeft()) {
								addProgress(idx);

							}
						} else if (!Game.battleMode) {
							applyStageMusic();
							addProgress(idx);

						}
						break;
					} // case 44 block

					// =========================================================
					// Case 78: Auto save switch
					// =========================================================
					case 78:
						// Byte 2 of 0 turns autoSave off, which blocks exit triggers and stops
						// dead normal units from being scheduled to respawn.
						autoSave = scriptByteAt(idx, 2) != 0;
						addProgress(idx);

						break;

					// =========================================================
					// Case 50: Play focus animation
					// =========================================================
					case 50: {
						// The animation comes from bytes 2 and 3 of the script. busy keeps render
						// drawing and updating focusSprite until it finishes.
						if (stepStarted[idx] == 0) {
							sceneState = 10;

							busy = true;
							stepStarted[idx] = 1;

							if (focusSprite == null) {
								focusSprite = new Sprite(Game.spriteSet, 5);
							}

							focusSprite.setRect(0, 0, 0, 0);
							focusSprite.setLoop(-1);
							focusSprite.play(scriptByteAt(idx, 2),
									scriptByteAt(idx, 3));
						}

						if (focusSprite.isFinished()) {
							busy = false;

							addProgress(idx);

						}

						break;
					} // case 50 block

					// =========================================================
					// Case 68: Timed wait
					// =========================================================
					case 68: {
						// Waits byte 2 frames with sceneState 10. The previous sceneState is saved
						// and restored when the wait ends, so the step does not drop a mode set
						// earlier.
						if (stepStarted[idx] == 0) {
							waitTicks = scriptByteAt(idx, 2);

							stepStarted[idx] = 1;
							savedSceneState = sceneState;
							sceneState = 10;

						} else {
							waitTicks--;
							if (waitTicks > 0) {
							} else {
								addProgress(idx);

								sceneState = savedSceneState;

							}
						}
						break;
					} // case 68 block

					// =========================================================
					// Case 4: Jump if Flag Set
					// =========================================================
					case 4: {
						// When the done bit for stage byte 2, event byte 3 is set, the cursor
						// skips 4 bytes and runs on. Otherwise the step is checked again next
						// frame.
						if ((stageFlags[(scriptByteAt(idx, 2) << 1) + 1]
								& 1 << scriptByteAt(idx, 3)) != 0) {
							eventProgress[idx] += 4;
							runNextStep = 1;

						}
						break;
					} // case 4 block

					// =========================================================
					// Case 53: Occlusion Mode
					// =========================================================
					case 53: {
						// Byte 2 of 0 hides the player and takes away control; any other value
						// brings both back.
						active = scriptByteAt(idx, 2) != 0
								? true
								: false;
						addProgress(idx);

						break;
					} // case 53 block

					// =========================================================
					// Case 72: Unlock two skills
					// =========================================================
					case 72:
						// Passes bytes 2 and 3 with a count of 2 to game.unlockSkills, then stops
						// chaining for this frame.
						game.unlockSkills(scriptByteAt(idx, 2),
								scriptByteAt(idx, 3), 2);
						addProgress(idx);
						runNextStep = 0;

						break;

					// =========================================================
					// Case 43: Message with a named speaker
					// =========================================================
					case 43: {
						// Byte 2 is a speaker id that selects both the portrait (game.headId) and
						// the name. The text starts at offset 5, with its length in byte 4, so the
						// step spans length times 2 plus 5 bytes.
						if (stepStarted[idx] == 0) {
							game.headId = scriptByteAt(idx, 2);
							game.tipText = DropTable.speakerNames[game.headId];
							showMessage(
									"#白" + game.readText(eventScripts[idx],
											eventProgress[idx] + 5,
											scriptByteAt(idx, 4)));

							stepStarted[idx] = 1;
							sceneState = 10;

						} else {
							if (Game.textBox.topLine == -1) {
								game.headId = -1;
								eventProgress[idx] += (scriptByteAt(idx, 4) << 1)
										+ 5;
								clearProgress(idx);

							}
						}
						break;
					} // case 43 block

					// =========================================================
					// Case 64: Hide / Restore NPC Position
					// =========================================================
					case 64: {
						// Byte 2 is a 1-based actor number, where 0 means the player (stepScratch
						// -1). Bytes 3 and 4 give the restore tile.
						sceneState = 10;

						stepScratch = (byte) (scriptByteAt(idx, 2) - 1);
						// A final byte of 0 forces hideState to 16, so the restore branch runs
						// at once.
						if (scriptByteAt(idx, 5) == 0) {
							hideState = 16;

						}

						// hideState works as a small state machine. -1 hides the target by
						// moving the actor off map to -100 or lifting the player layer, and 16
						// restores it at bytes 3 and 4 and then advances. Value 9 holds without
						// action.
						if (hideState == -1) {
							hideState = 0;

							if (stepScratch == -1) {
								active = false;

							} else {
								// Moving the row to tile -100 puts the actor far off the map, so
								// it is neither hit nor seen until the restore moves it back.
								byte[] enemyState = getActorRow(stepScratch);
								enemyState[0] = -100;
								enemyState[1] = -100;
							}
						} else if (hideState == 9) {
						} else {
							if (hideState == 16) {
								hideState = -1;

								if (stepScratch == -1) {
									active = true;

									player.setTile(scriptByteAt(idx, 3), scriptByteAt(idx, 4));

								} else {
									moveObject(stepScratch, scriptByteAt(idx, 3),
											scriptByteAt(idx, 4));
								}

								addProgress(idx);

							}
						}
						break;
					} // case 64 block

					// =========================================================
					// Case 66: Open a menu
					// =========================================================
					case 66: {
						// The cursor advances first, so types other than 0 and 1 simply go on to
						// the next step.
						byte shopType = scriptByteAt(idx, 2);
						addProgress(idx);

						if (shopType != 0) {
							if (shopType != 1) {
								// continue in a do-while jumps to the runNextStep test, so shop types
								// other than 0 and 1 only advance the script.
								continue;
							}
							game.activeMenu = Game.baseMenu;

							// The heal price grows 15 per level from 100, so level 10 costs 235.
							// The cursor is rewound so the offer runs again next time the event
							// runs.
							healCost = (short) (100
									+ 15 * (player.stats[1] - 1));

							sceneState = 20;

							eventProgress[idx] = 0;

						} else {
							game.activeMenu = Game.baseMenu;

							// Type 0 opens the save prompt, handled by handleSavePrompt.
							sceneState = 16;

						}
						break;
					} // case 66 block

					// =========================================================
					// Case 67: Main quest update
					// =========================================================
					case 67: {
						// Bumps the count of unlocked main tasks and shows the update notice.
						DropTable.unlockedCount++;
						Game.openMessage("#白主线任务更新，按#红#键#白查看任务，按#红*号键#白查看小地图",
								0);
						addProgress(idx);
						break;
					} // case 67 block

					// =========================================================
					// Case 52: Refresh HUD
					// =========================================================
					case 52: {
						// Byte 2 is sent to the loading HUD, which only reacts while sceneState is
						// 6.
						showLoadProgress(scriptByteAt(idx, 2));
						addProgress(idx);
						break;
					} // case 52 block

					// =========================================================
					// Case 54: Set cell flag on map tile
					// =========================================================
					case 54: {
						// Byte 2 is the target (0 for the player, otherwise a 1-based actor) and
						// byte 3 the effect animation played above it.
						spawnEffect(scriptByteAt(idx, 2),
								scriptByteAt(idx, 3));
						addProgress(idx);
						break;
					} // case 54 block

					// =========================================================
					// Case 63: Change Mode
					// =========================================================
					case 63: {
						// Byte 2 is the letterbox mode: 1 slides bars in, 2 slides them out, 3
						// blacks out the screen.
						setLetterbox(scriptByteAt(idx, 2));
						addProgress(idx);

						break;
					} // case 63 block

					// =========================================================
					// Case 62: Show text and wait for it to close
					// =========================================================
					case 62: {
						// The text length is in byte 2 and the text starts at offset 3. The step
						// waits for updateHeadCard to set headCardState back to -1.
						if (stepStarted[idx] == 0) {
							showHeadCardMessage(
									game.readText(eventScripts[idx],
											eventProgress[idx] + 3,
											eventScripts[idx][eventProgress[idx] + 2]));

							stepStarted[idx] = 1;

						} else if (headCardState == -1) {
							eventProgress[idx] += (eventScripts[idx][eventProgress[idx] + 2]
									<< 1) + 3;
							clearProgress(idx);

						}
						break;
					} // case 62 block

					// =========================================================
					// Case 9: Prompt and wait
					// =========================================================
					case 9:
						// Bytes 2 and 3 are passed to game.giveItem. The step then waits for the
						// popup timer to reach 0.
						if (stepStarted[idx] == 0) {
							game.giveItem(scriptByteAt(idx, 2), scriptByteAt(idx, 3));
							stepStarted[idx] = 1;
							sceneState = 11;

						} else {
							if (Game.popupTimer == 0) {
								addProgress(idx);

							}
						}
						break;

					// =========================================================
					// Cases 23 & 22: Set move path (wait variant)
					// =========================================================
					case 23: {
						// The NPC path is built from offset 4 onward into index 1 upward. Index 0
						// is left as 0 for the cursor, so the script supplies the speed followed
						// by tile pairs.
						if (stepStarted[idx] == 0) {
							sceneState = 10;

							byte[] movePath = new byte[scriptByteAt(idx, 1) - 1];
							byte pathType = scriptByteAt(idx, 2);
							movingNpcIndex = getIndex(scriptByteAt(idx, 3) - 1);

							System.arraycopy(eventScripts[idx],
									eventProgress[idx] + 4, movePath, 1,
									movePath.length - 1);
							movePaths[movingNpcIndex] = movePath;
							// Type 0 waits until movingNpcIndex is reset to -1; any other type
							// continues at once.
							if (pathType == 0) {
								stepStarted[idx] = 1;

							} else {
								movingNpcIndex = -1;
								addProgress(idx);

							}
						} else if (movingNpcIndex == -1) {
							addProgress(idx);

						}
						break;
					} // case 23 block

					// Byte 2 of 0 gives the hero a path; otherwise byte 2 is a 1-based actor
					// number. Either way the payload is copied from offset 2, and index 0, which
					// received byte 2, is overwritten with the cursor 0, leaving byte 3 as the
					// speed.
					case 22:
						if (scriptByteAt(idx, 2) == 0) {
							if (stepStarted[idx] == 0) {
								stepStarted[idx] = 1;

								byte[] heroMovePath = new byte[scriptByteAt(idx, 1)];
								System.arraycopy(eventScripts[idx],
										eventProgress[idx] + 2,
										heroMovePath, 0,
										heroMovePath.length);
								heroPath = heroMovePath;
								heroPath[0] = 0;
							} else {
								// The hero path runs in (tiles, direction) pairs through
								// moveUnitDirection, and the step advances when advanceHeroPath
								// reports the path used up.
								if (advanceHeroPath()) {
									addProgress(idx);

								}
							}
							break;
						}
						byte[] movePath = new byte[scriptByteAt(idx, 1)];
						byte slot = getIndex(scriptByteAt(idx, 2)
								- 1);
						System.arraycopy(eventScripts[idx],
								eventProgress[idx] + 2, movePath, 0,
								movePath.length);
						movePaths[slot] = movePath;
						movePaths[slot][0] = 0;

						addProgress(idx);

						break;

					// Case 2: Check AI State
					case 2:
						// Reacts only in talk mode, to the NPC in byte 2 (1-based), and only while
						// that NPC's row is shown. It skips a fixed 3 bytes and continues in the
						// same frame.
						if (sceneState == 2) {
							byte enemySlot;
							if (actionIndex == (enemySlot = getIndex(scriptByteAt(idx, 2)
									- 1))) {
								if (npcRows[enemySlot][4] != 0) {
									eventProgress[idx] += 3;
									runNextStep = 1;
									savedSceneState = 1;

									nearNpcIndex = -1;

								}
							}
						}
						break;

					// =========================================================
					// Case 39
					// =========================================================
					case 39: {
						// Byte 2 of 0 changes the hero's spell type to byte 3; anything else sets
						// the follower to table entry byte 3.
						if (scriptByteAt(idx, 2) == 0) {
							setSpellType(scriptByteAt(idx, 3));
						} else {
							setFollower(scriptByteAt(idx, 3));
						}
						addProgress(idx);

						break;
					} // case 39 block

					// =========================================================
					// Case 65: Check Cost and Deduct
					// =========================================================
					case 65: {
						// The price is byte 2 times byte 3. Without enough money the message is
						// shown and the event rewinds to its start.
						if (game.spendMoney(
								scriptByteAt(idx, 2) * scriptByteAt(idx, 3))) {
							addProgress(idx);

							break;

						} else {
							Game.openMessage("你的钱不够",
									0);
							eventProgress[idx] = 0;
							runNextStep = 0;

						}
						break;
					} // case 65 block

					// =========================================================
					// Case 77: Clear Units
					// =========================================================
					case 77: {
						clearUnits();
						addProgress(idx);
						break;
					}

					// =========================================================
					// Case 16 (0x10)
					// =========================================================
					case 16: {
						// The cursor moves before game.startEvent runs, so the event does not
						// start again on the next frame.
						byte eventId = scriptByteAt(idx, 2);
						addProgress(idx);

						game.startEvent(eventId);
						break;
					} // case 16 block

					// =========================================================
					// Case 17 (0x11): Show Menu
					// =========================================================
					case 17:
						// Byte 2 of 0 installs a kill tracker: each pair gives an item id and a
						// needed count, with the progress column starting at 0. Any other value
						// waits until the tracker reports complete (state 2).
						if (scriptByteAt(idx, 2) == 0) {
							byte titleLength = scriptByteAt(idx, 3);
							// Layout is: opcode, length, type, title length, titleLength*2 bytes of
							// title text from offset 4, then length-2 bytes of item pairs.
							byte[] menuData = new byte[scriptByteAt(idx, 1)
									- 2];

							System.arraycopy(eventScripts[idx],
									eventProgress[idx] + 3 + 1 + titleLength * 2,
									menuData, 0, menuData.length);
							byte[][] shopItems = new byte[menuData.length
									/ 2][3];
							for (int s = 0; s < shopItems.length; s++) {
								shopItems[s][0] = menuData[s << 1];
								shopItems[s][2] = menuData[(s << 1) + 1];
							}

							setMenu(shopItems,
									game.readText(eventScripts[idx],
											eventProgress[idx] + 4,
											titleLength));
							// Skips the whole step in one move; for example, title length 3 and length 8
							// gives 3 + 6 + 1 + 6 = 16 bytes.
							eventProgress[idx] += 3 + titleLength * 2 + 1
									+ scriptByteAt(idx, 1) - 2;
							clearProgress(idx);

						} else {
							if (trackerState == 2) {
								addProgress(idx);

							}
						}
						break;

					// =========================================================
					// Case 57: Show Item Selection
					// =========================================================
					case 57:
						// Same layout as opcode 17, but the rows feed the item-count banner. A
						// non-zero byte 2 waits until every listed item is held in its needed
						// count (bannerMode 2).
						if (scriptByteAt(idx, 2) == 0) {
							byte titleLength = scriptByteAt(idx, 3);

							byte[] menuData = new byte[scriptByteAt(idx, 1)
									- 2];

							System.arraycopy(eventScripts[idx],
									eventProgress[idx] + 3 + 1 + titleLength * 2,
									menuData, 0, menuData.length);
							byte[][] shopItems = new byte[menuData.length
									/ 2][3];
							for (int s = 0; s < shopItems.length; s++) {
								shopItems[s][0] = menuData[s << 1];
								shopItems[s][2] = menuData[(s << 1) + 1];
							}

							setBanner(shopItems,
									game.readText(eventScripts[idx],
											eventProgress[idx] + 4,
											titleLength));
							eventProgress[idx] += 3 + titleLength * 2 + 1
									+ scriptByteAt(idx, 1) - 2;
							clearProgress(idx);

						} else {
							if (bannerMode == 2) {
								addProgress(idx);

							}
						}
						break;

					// =========================================================
					// Case 19 (0x13): Restart Event
					// =========================================================
					case 19:
						// A plain rewind that leaves stepStarted untouched, unlike steps that
						// call clearProgress.
						eventProgress[idx] = 0;
						break;

					// =========================================================
					// Case 33 (0x21): Update NPC/Entity
					// =========================================================
					case 33: {
						// Byte 2 is a 1-based actor, with 0 changing nothing. Bytes 3 to 5 set the
						// motion mode (column 8), visibility (column 4) and signed animation
						// (column 7), and updateActor applies them to the sprite.
						stepScratch = scriptByteAt(idx, 2);
						if (stepScratch != 0) {
							stepScratch--;
							byte[] actorData = getActorRow(stepScratch);
							actorData[8] = scriptByteAt(idx, 3);

							actorData[4] = scriptByteAt(idx, 4);

							actorData[7] = scriptByteAt(idx, 5);

							updateActor(stepScratch);
						}

						addProgress(idx);

						break;
					} // case 33 block

					// =========================================================
					// Case 38 (0x26): Check if Unit is in Position
					// =========================================================
					case 38: {
						// Byte 2 of 0 walks the player, anything else a 1-based actor. The target
						// tile is bytes 4 and 5, the speed byte 3, and byte 6 of 0 plays turning
						// animations. The step waits until arrival.
						switch (scriptByteAt(idx, 2)) {
							case 0: {
								sceneState = 10;

								if (moveUnitToCell(player, scriptByteAt(idx, 4), scriptByteAt(idx, 5), 0, scriptByteAt(idx, 3),
										scriptByteAt(idx, 6) == 0)) {
									addProgress(idx);

								}
								break;
							} // case 0 block
							default: {
								sceneState = 10;

								if (moveUnitToCell(getSprite(scriptByteAt(idx, 2)
										- 1), scriptByteAt(idx, 4), scriptByteAt(idx, 5), 0,
										scriptByteAt(idx, 3), scriptByteAt(idx, 6) == 0)) {
									// Commits the arrival tile to the actor's row so its saved
									// position and collision match the sprite.
									moveObject(scriptByteAt(idx, 2) - 1, scriptByteAt(idx, 4), scriptByteAt(idx, 5));

									addProgress(idx);

								}
								break;
							} // case default block
						}

						break;
					} // case 38 block

					// =========================================================
					// Case 56: One-shot step
					// =========================================================
					case 56: {
						// Only the first event reaching this step in a stage visit advances
						// through it; later ones wait here until the stage is entered again.
						if (oneShotDone == 0) {
							oneShotDone = 1;

							addProgress(idx);

						}

						break;
					} // case 56 block

					// =========================================================
					// Case 21 (0x15)
					// =========================================================
					case 21: {
						// Removes byte 3 of item byte 2 through Inventory.consumeItem.
						Inventory.consumeItem(scriptByteAt(idx, 2), scriptByteAt(idx, 3));

						addProgress(idx);

						break;
					} // case 21 block

					// =========================================================
					// Case 51: Check player location and layer
					// =========================================================
					case 51:
						// Needs the player on tile (byte 2, byte 3), at layer byte 5, with
						// player.direction equal to byte 4 plus one.
						if (getTileX() == scriptByteAt(idx, 2) && getTileY() == scriptByteAt(idx, 3)
								&& player.direction == scriptByteAt(idx, 4) + 1 && layer == scriptByteAt(idx, 5)) {
							addProgress(idx);
						}
						break;

					// =========================================================
					// Case 74: Interact with a nearby NPC
					// =========================================================
					case 74: {
						// An NPC that is not shown (column 4 other than 1 or 2) is skipped over at
						// once.
						byte[] actorData;
						if ((actorData = getActorRow(scriptByteAt(idx, 2) - 1))[4] != 1
								&& actorData[4] != 2) {

							advanceProgress(idx);

							break;
						}

						Sprite npcSprite = getSprite(scriptByteAt(idx, 2) - 1);
						// The NPC counts as near when the player is within 40 pixels of a point 20
						// pixels above the NPC's feet. It then plays animation byte 3, and confirm
						// queues a move to stage byte 5, entrance byte 6.
						if (Math.abs(player.x - npcSprite.x) < 40
								&& Math.abs(player.y - (npcSprite.y - 20)) < 40) {
							if (npcSprite.animation != scriptByteAt(idx, 3)) {
								npcSprite.setAnimation(scriptByteAt(idx, 3));

							}

							if (MainCanvas.isHeld(131104)) {
								queueMove(scriptByteAt(idx, 5), scriptByteAt(idx, 6));

								eventProgress[idx] = 0;
								runNextStep = 0;

								MainCanvas.clearKeys();

								break;
							}

							advanceProgress(idx);

							break;
						}

						// Out of range the NPC plays animation byte 4. advanceProgress keeps
						// sceneState, so the check runs again without changing modes.
						if (npcSprite.animation != scriptByteAt(idx, 4)) {
							npcSprite.setAnimation(scriptByteAt(idx, 4));

						}

						advanceProgress(idx);

						break;
					} // case 74 block

					// =========================================================
					// Case 12 (0x0C): Screen Effect
					// =========================================================
					case 12:
						// Byte 2 selects the effect: 1 and 2 pick screen effects 0 and 1, and 0
						// clears any effect. Other values change nothing.
						switch (scriptByteAt(idx, 2)) {
							case 1:
								game.setScreenEffect(0);

								break;
							case 2:
								game.setScreenEffect(1);

								break;
							case 0:
								game.clearScreenEffect();

								break;
						}
						addProgress(idx);

						break;

					// =========================================================
					// Case 36 (0x24): Gold gained or lost
					// =========================================================
					case 36:
						// Byte 2 times byte 3 is handed to game.addGold. Its result kept in
						// stepScratch decides, after the popup, whether the event advances (1) or
						// rewinds to the start.
						if (stepStarted[idx] == 0) {
							stepScratch = game.addGold(scriptByteAt(idx, 2)
									* scriptByteAt(idx, 3));
							stepStarted[idx] = 1;
							sceneState = 11;

						} else if (Game.popupTimer == 0) {
							if (stepScratch == 1) {
								addProgress(idx);

							} else {
								sceneState = 0;

								eventProgress[idx] = 0;

							}
						}
						break;

					// =========================================================
					// Case 37 (0x25): Area Trigger / Region Check
					// =========================================================
					case 37: {
						// The step waits while an ambush is active. The area is inclusive in
						// tiles: bytes 2 to 4 cover x from 40 to 100 pixels, since the right edge
						// is (4 + 1) times 20.
						if (inBattle) {
							break;
						}
						if (player.x >= scriptByteAt(idx, 2) * 20
								&& player.x <= (scriptByteAt(idx, 4) + 1)
										* 20
								&& player.y >= scriptByteAt(idx, 3) * 20
								&& player.y <= (scriptByteAt(idx, 5) + 1)
										* 20) {
							MainCanvas.clearKeys();
							startWalk();

							addProgress(idx);

						}
						break;
					} // case 37 block

					// =========================================================
					// Case 40 (0x28): Check Inventory Item Quantity
					// =========================================================
					case 40: {
						// Advances when at least one of item byte 2 is held. Otherwise resetFrame
						// rewinds this event and, when byte 4 is 0 or more, moves event byte 4's
						// cursor ahead by 3.
						if (Inventory.getCountByItem(scriptByteAt(idx, 2)) >= 1) {
							addProgress(idx);

							break;
						}

						resetFrame(idx, scriptByteAt(idx, 4));

						break;
					} // case 40 block

					// =========================================================
					// Case 47 (0x2F): Open panel and wait for it to close
					// =========================================================
					case 47:
						// Opens the help text and waits until the text box closes.
						if (stepStarted[idx] == 0) {
							stepStarted[idx] = 1;
							game.showHelp();
							sceneState = 10;

						} else if (Game.textBox.topLine == -1) {
							addProgress(idx);

						}
						break;

					// =========================================================
					// Case 42 (0x2A): Player on Trigger tile + key
					// =========================================================
					case 42:
						// The last matched position is remembered in lastTriggerX and lastTriggerY, so
						// awaitedKey is cleared only once the player leaves that tile.
						if (player.x != scriptByteAt(idx, 2) * 20
								|| player.y != scriptByteAt(idx,
										3)
												* 20) {
							// Off the tile, awaitedKey is kept only while the player still stands
							// where the last match was recorded.
							if (lastTriggerX == player.x && lastTriggerY == player.y) {
								break;
							}
							awaitedKey = -1;

							break;
						}

						lastTriggerX = (short) player.x;
						lastTriggerY = (short) player.y;

						awaitedKey = scriptByteAt(idx, 4);
						// awaitedKey holds the key code to wait for; pressing it clears the code and
						// advances.
						if (MainCanvas.isHeld(this.awaitedKey)) {
							awaitedKey = -1;
							addProgress(idx);

						}
						break;

					// =========================================================
					// Case 69 (0x45): Enable / disable keys
					// =========================================================
					case 69: {
						// Byte 2 of 0 enables keys and any other value disables them, so scripted
						// scenes can lock input.
						if (scriptByteAt(idx, 2) == 0) {
							MainCanvas.keysEnabled = true;

						} else {
							MainCanvas.keysEnabled = false;

						}
						addProgress(idx);

						break;
					} // case 69 block

					// =========================================================
					// Case 32 (0x20): No-op step
					// =========================================================
					case 32: {
						// An opcode that only moves the cursor past its payload.
						addProgress(idx);

						break;
					} // case 32 block

					// =========================================================
					// Case 70: Side quest state
					// =========================================================
					case 70: {
						// Byte 2 is the side-task index and byte 3 its new state. State 2 is
						// reported as complete using the task's name; any other state shows the
						// general update notice.
						byte questState = scriptByteAt(idx, 3);
						byte questIndex = scriptByteAt(idx, 2);
						DropTable.flags[questIndex] = questState;

						addProgress(idx);

						if (questState != 2) {
							Game.openMessage("#白支线任务更新，请到任务菜单查看",
									0);
							break;
						}
						Game.openMessage(
								"#红" + DropTable.sideTasks[questIndex][0] + "#白任务完成",
								0);
						break;
					} // End of Case 70 block

					// Unknown opcodes leave the cursor in place, so that event stays on this step
					// every frame.
					default:
						break;
				}

			} while (runNextStep == 1);

		}

	}

    private byte scriptByteAt(int script, int offset) {
        // Reads a byte relative to the current step of one event; offset 0 is the opcode and
        // offset 1 its payload length.
        return this.eventScripts[script][this.eventProgress[script] + offset];
    }

    private void resetFrame(int script, byte next) {
        // A negative next index leaves other events alone. Otherwise that event's cursor is moved
        // 3 bytes ahead, for example past a fixed-size step it is waiting in.
        if (next >= 0) {
            this.eventProgress[next] += 3;
        }

        this.eventProgress[script] = 0;
        sceneState = 0;
    }

    public final void loadMenuState() {
        byte[] record;
        // Record 6 holds, in order: tracker state, title, rows, then banner mode, title and rows.
        // A first byte of -1 means nothing was saved, so both trackers start off.
        if ((record = this.game.accessRecords(6, null, 1))[0] != -1) {
            this.game.readPos = 0;
            trackerState = this.game.readByte(record);
            menuTitle = this.game.readString(record);
            trackerRows = this.game.readByteTable(record);
            // Labels are rebuilt every frame by drawMenu and refreshBanner, so only arrays of the
            // right length are needed here.
            menuLabels = new String[trackerRows.length];
            bannerMode = this.game.readByte(record);
            bannerTitle = this.game.readString(record);
            bannerItems = this.game.readByteTable(record);
            bannerLabels = new String[bannerItems.length];
            return;
        }

        trackerState = 0;
        bannerMode = 0;
    }

    public final void saveMenuState() {
        try {
            // The 576-byte buffer must hold both titles and both tables. A write past its end
            // throws and is caught here, so nothing is saved for that call.
            byte[] data = new byte[576];
            this.game.readPos = 0;
            this.game.writeByte(data, trackerState);
            this.game.writeString(data, menuTitle);
            this.game.writeByteMatrix(data, trackerRows);
            this.game.writeByte(data, bannerMode);
            this.game.writeString(data, bannerTitle);
            this.game.writeByteMatrix(data, bannerItems);
            this.game.accessRecords(6, data, 2);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void setMenu(byte[][] items, String title) {
        // Starts counting from the progress values already in the rows; opcode 17 supplies them as
        // 0.
        trackerState = 1;
        trackerRows = items;
        menuLabels = new String[trackerRows.length];
        menuTitle = title;
    }

    private static void onMenuHit(int itemId) {
        // Called with the dying unit's sprite set. Only the first row with that id counts the
        // kill, and the tracker completes once every row has reached its needed count.
        if (trackerState == 1) {
            int i;
            for(i = 0; i < trackerRows.length; ++i) {
                if (itemId == trackerRows[i][0]) {
                    trackerRows[i][1]++;
                    break;
                }
            }

            // Stops at the first row still short, so i equals the row count only when all rows are
            // done. Rows [5,3,3] and [7,1,2] leave i at 1.
            for(i = 0; i < trackerRows.length && trackerRows[i][1] >= trackerRows[i][2]; ++i) {
            }

            if (i >= trackerRows.length) {
                trackerState = 2;
                Game.openMessage(menuTitle, 0);
            }

        }
    }

    private void drawMenu(int x, int y) {
        int i;
        if (trackerState == 1) {
            // Labels are rebuilt each frame from the live counts, then drawn one per 16-pixel
            // line.
            for(i = 0; i < menuLabels.length; ++i) {
                menuLabels[i] = Inventory.itemNames[trackerRows[i][0]] + " " + trackerRows[i][1] + "/" + trackerRows[i][2];
            }

            for(i = 0; i < menuLabels.length; ++i) {
                Game.drawOutlinedText(5, menuLabels[i], x, y + i * 16, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    private static void setBanner(byte[][] items, String title) {
        bannerMode = 1;
        bannerItems = items;
        bannerLabels = new String[items.length];
        bannerTitle = title;
        // Checking at once means items already held can complete the banner immediately.
        checkBannerDone();
    }

    private static void refreshBanner() {
        int i;
        for(i = 0; i < bannerItems.length; ++i) {
            // Counts are stored as bytes, so a count above 127 wraps when it is copied in.
            bannerItems[i][1] = (byte)Inventory.getCountByItem(bannerItems[i][0]);
        }

        for(i = 0; i < bannerLabels.length; ++i) {
            bannerLabels[i] = Inventory.getName(bannerItems[i][0]) + " " + bannerItems[i][1] + "/" + bannerItems[i][2];
        }

    }

    public static final void checkBannerDone() {
        // Only a watching banner is evaluated. Completion moves it to mode 2 and shows the banner
        // title once.
        if (bannerMode == 1) {
            refreshBanner();

            int i;
            for(i = 0; i < bannerItems.length && bannerItems[i][1] >= bannerItems[i][2]; ++i) {
            }

            if (i >= bannerItems.length) {
                bannerMode = 2;
                Game.openMessage(bannerTitle, 0);
            }

        }
    }

    private void drawBanner(int x, int y) {
        if (bannerMode == 1) {
            for(int i = 0; i < bannerLabels.length; ++i) {
                if (bannerLabels[i] != null) {
                    // The anchor is top-right, so x = 176 lines the text up with the right edge of
                    // the screen.
                    Game.drawOutlinedText(5, bannerLabels[i], x, y + i * 16, Graphics.TOP | Graphics.RIGHT);
                }
            }

        }
    }

    private void updateActor(int slot) {
        // Reapplies an actor row to its sprite after a script edit, for rows that are shown.
        byte[] frames = this.getActorRow(slot);
        Sprite sprite = this.getSprite(slot);
        byte group = this.getGroup(slot);
        byte index = this.getIndex(slot);
        if (frames[4] == 1 || frames[4] == 2) {
            // An actor first shown by a script still has the placeholder sprite from spawnNpc, so
            // a real sprite is built from its row first.
            if (sprite.image == null) {
                if (group == 0) {
                    this.spawnNpc(this.npcRows, index, this.npcSprites);
                } else if (group == 1) {
                    this.spawnNpc(this.groupTwoRows, index, this.groupTwoSprites);
                } else if (group == 2) {
                    this.spawnNpc(this.groupThreeRows, index, this.groupThreeSprites);
                }
            }

            if (group == 0) {
                this.npcSprites[index].setAnimation(Math.abs(frames[7]));
                this.npcSprites[index].flip = (byte)(frames[7] >= 0 ? 0 : 1);
            } else if (group == 1) {
                this.groupTwoSprites[index].setAnimation(Math.abs(frames[7]));
                this.groupTwoSprites[index].flip = (byte)(frames[7] >= 0 ? 0 : 1);
            } else if (group == 2) {
                this.groupThreeSprites[index].setAnimation(Math.abs(frames[7]));
                this.groupThreeSprites[index].flip = (byte)(frames[7] >= 0 ? 0 : 1);
            }
        }

    }

    private Sprite getSprite(int slot) {
        // Resolves a 0-based actor number through cellCodes. Group 3 has no sprites and gives
        // null.
        byte group = this.getGroup(slot);
        byte index = this.getIndex(slot);
        if (group == 0) {
            return this.npcSprites[index];
        } else if (group == 1) {
            return this.groupTwoSprites[index];
        } else {
            return group == 2 ? this.groupThreeSprites[index] : null;
        }
    }

    // A cell code holds the group in its top two bits and the index in its low six bits.
    private byte[] getActorRow(int slot) {
        int group = (this.cellCodes[slot] & 255) >> 6;
        int index = this.cellCodes[slot] & 63;
        if (group == 0) {
            return this.npcRows[index];
        } else if (group == 1) {
            return this.groupTwoRows[index];
        } else {
            return group == 2 ? this.groupThreeRows[index] : null;
        }
    }

    private byte getGroup(int slot) {
        // The code is masked to 0..255 first so a negative byte still yields a group from 0 to 3.
        return (byte)((this.cellCodes[slot] & 255) >> 6);
    }

    private byte getIndex(int slot) {
        return (byte)(this.cellCodes[slot] & 63);
    }

    public final void queueMove(int nextPhase, int nextEvent) {
        // The next updateGame call sees sceneState 6 and enters stage nextPhase. nextState -3
        // makes enterStage skip the exit lookup and place the player at entrance nextEvent.
        sceneState = 6;
        this.nextStage = (byte)nextPhase;
        this.nextState = -3;
        this.entranceIndex = (byte)nextEvent;
    }

    public final void moveHero(int nextPhase, int tileX, int tileY, int facing) {
        // The player is placed at the bottom centre of the tile: tile (3, 4) gives pixel (70,
        // 100).
        player.x = tileX * 20 + 10;
        player.y = tileY * 20 + 20;
        player.direction = (byte)facing;
        // nextState -1 tells enterStage to keep this position rather than place the player at an
        // exit.
        sceneState = 6;
        this.nextStage = (byte)nextPhase;
        this.nextState = -1;
    }

    public final void updateGame() {
        // The revive screen replaces the whole update while it is shown.
        if (sceneState == 22) {
            this.updateReviveScreen();
        } else {
            // A touched exit (state 5) turns into a stage load in the same call.
            if (sceneState == 5) {
                sceneState = 6;
            }

            if (sceneState == 6) {
                this.enterStage();
            }

            this.updatePlayer();
            this.runScripts();
            this.updateSkillEffects();
            this.updateFollower();
            this.updateBattle();
            this.sortDrawOrder();
            this.updateBullets();
            // The save, heal and after-heal prompts freeze the camera, triggers, NPCs, pickups and
            // timers. The player, scripts and battle are still called, but they gate themselves on
            // sceneState.
            if (sceneState != 16 && sceneState != 17 && sceneState != 20) {
                this.updateCamera();
                this.checkTriggers();
                this.findNearNpc();
                this.findNearItem();
                this.updateGroupOne();
                this.updatePickups();
                this.updateTrail();
                if (sceneState == 2) {
                    this.activateLabel();
                } else if (sceneState == 3) {
                    this.openLoot();
                }

                this.tickSkillCooldowns();
                this.autoUsePotions();
                this.game.regenTick();
                // Counts down the gap between high-tier hits set by performSkillAttack.
                if (battleState > 0) {
                    --battleState;
                }
            }
        }
    }

    public final void updateReviveScreen() {
        // Steps: 0 plays the fall, 1 checks for a revive item (id 6), 2 waits for a choice, 3
        // shows the game-over UI, 4 plays the revival and then returns to free play.
        player.update();
        switch (eventCode) {
            case 0:
                if (player.isFinished()) {
                    eventCode = 1;
                    player.setAnimation(104);
                }
            default:
                break;
            case 1:
                if (Inventory.getCountByItem(6) > 0) {
                    eventCode = 2;
                } else {
                    eventCode = 3;
                    Game.uiManager.open(4);
                }
                break;
            case 2:
                if (MainCanvas.isHeld(262144)) {
                    player.restoreAll();
                    Inventory.consumeItem(6, 1);
                    eventCode = 4;
                    this.startWalk();
                } else if (this.isCancelHeld()) {
                    eventCode = 3;
                    Game.uiManager.open(4);
                }
                break;
            case 3:
                // In the game-over step, an extra key press shows a tip while saveData[10] is
                // below 1.
                if (Game.uiManager.saveData[10] < 1 && MainCanvas.isHeld(262144)) {
                    this.game.canvas.showTip(2);
                }
                break;
            case 4:
                if (player.isFinished()) {
                    sceneState = 0;
                    this.startWalk();
                }
        }

    }

    public final void drawReviveDialog() {
        switch (eventCode) {
            case 0:
            case 1:
            default:
                break;
            case 2:
                this.game.showDialog("使用回命丸复活?");
                this.game.drawBackLabel();
                this.game.drawLeftSoftKey(); this.game.drawRightSoftKey();
                break;
            case 3:
                if (Game.uiManager.saveData[10] < 1) {
                    this.game.showDialog("游戏失败，按确定键读取存档");
                    this.game.drawBackLabel();
                }
        }

    }

    private void updateGroupOne() {
        if (null != this.npcRows) {
            for(int i = this.npcRows.length - 1; i >= 0; --i) {
                this.updateSprite(i, this.npcRows, 0);
            }

        }
    }

    public final void updateSprite(int index, byte[][] data, int group) {
        // Only shown NPCs move. Motion modes 2 and 4 follow the assigned path and mode 5 runs
        // checkNearby.
        if (data[index][4] == 1 || data[index][4] == 2) {
            switch(data[index][8]) {
            case 2:
            case 4:
                this.advanceMovePath(index);
                // A hero tied to this sprite (movingNpcIndex) is carried along with it.
                if (this.movingNpcIndex != -1 && index == this.movingNpcIndex) {
                    player.x = this.npcSprites[this.movingNpcIndex].x;
                    player.y = this.npcSprites[this.movingNpcIndex].y;
                }
                break;
            case 5:
                this.checkNearby(index);
            }

        }
    }

    public final void updateSpriteMove(int index, byte[][] data, int group, Sprite[] sprites) {
        // Off-screen sprites are neither animated nor drawn, so their animations pause until they
        // come back into view.
        if (this.isOnScreen(sprites[index])) {
            if (data[index][4] == 1 || data[index][4] == 2) {
                sprites[index].update();
                // Motion mode 3 plays its animation once, then switches to the row's animation
                // plus one and returns to mode 0.
                if (sprites[index].isFinished() && data[index][8] == 3) {
                    sprites[index].setAnimation(Math.abs(data[index][7]) + 1);
                    data[index][8] = 0;
                }

                this.drawSprite(index, data, group, sprites);
            }

        }
    }

    public final void openLoot() {
        // State 2 starts the opening animation. sceneState 10 holds the player until stepSprite
        // gives the contents.
        this.lootRows[this.actionIndex][2] = 2;
        sceneState = 10;
        this.lootSprites[this.actionIndex].setAnimation(0);
    }

    public final void stepSprite(int index, byte[][] data, Sprite[] sprites) {
        // Closed loot (1) shows frame 0 as a still image. Opening loot (2) animates. Any other
        // state is not drawn.
        switch(data[index][2]) {
        case 1:
            sprites[index].drawFrame(screenGraphics, 0, sprites[index].x + cameraX, sprites[index].y + cameraY, 0);
            break;
        case 2:
            sprites[index].update();
            sprites[index].draw(screenGraphics, cameraX, cameraY, 0);
            if (sprites[index].isFinished()) {
                // The item roll uses actionIndex, the loot being opened. If the item is given the
                // loot becomes empty (-1); otherwise it closes again and can be opened later.
                if (this.game.giveItem(this.rollDropTable(this.lootRows[this.actionIndex][3]), 1)) {
                    data[index][2] = -1;
                } else {
                    data[index][2] = 1;
                }

                sceneState = 0;
            }
        }

    }

    private int rollDropTable(int tableIndex) {
        // The table holds [item, weight] pairs whose weights share one roll from 0 to 99. Weights
        // 50, 30 and 20 with a roll of 65 fall through the first pair (65 - 50 = 15) and give the
        // second item.
        int roll = Game.random(100);
        byte[] table = DropTable.itemWeights[tableIndex];

        for(int i = 0; i < table.length; i += 2) {
            if (roll < table[i + 1]) {
                return table[i];
            }

            roll -= table[i + 1];
        }

        return table[table.length - 1];
    }

    public final void drawSprite(int index, byte[][] data, int group, Sprite[] sprites) {
        sprites[index].draw(screenGraphics, cameraX, cameraY, 0);
    }

    private void checkNearby(int index) {
        if (this.movePaths[index] != null) {
            if (Math.abs(player.x - this.npcSprites[index].x) <= 20 && Math.abs(player.y - this.npcSprites[index].y) <= 20) {
                return;
            }

            Game.random(100);
        }

    }

    public final void drawMap(Graphics g) {
        // Turns the camera into a first tile and a sub-tile offset. cameraX -47 gives tile 2 and
        // offset -7, since Java's % keeps the sign.
        short oldTileX = this.cameraTileX;
        short oldTileY = this.cameraTileY;
        if (cameraX >= 0) {
            this.cameraTileX = 0;
            this.drawOffsetX = cameraX;
        } else {
            this.cameraTileX = (short)(-cameraX / 20);
            this.drawOffsetX = cameraX % 20;
        }

        if (cameraY >= 0) {
            this.cameraTileY = 0;
            this.drawOffsetY = cameraY;
        } else {
            this.cameraTileY = (short)(-cameraY / 20);
            this.drawOffsetY = cameraY % 20;
        }

        int left = this.cameraTileX * 20;
        int top = this.cameraTileY * 20;
        // The first frame draws the whole buffer. Later frames redraw only when the camera crosses
        // a tile edge.
        if (this.firstDraw == 0) {
            this.firstDraw = 1;
            drawTileLayer(this.groundTiles, this.frameImages, left, top, this.moduleTiles, g, 0, 0, 196, 228, true);
        } else if (this.cameraTileX != oldTileX || this.cameraTileY != oldTileY) {
            // Scroll the cached map and redraw only the strips that came into view.
            g.setClip(0, 0, 196, 228);
            // copyArea shifts the existing pixels by whole tiles, and only the strips uncovered by
            // the shift are drawn again, to avoid a full redraw.
            g.copyArea(0, 0, 196, 228, -(this.cameraTileX - oldTileX) * 20, -(this.cameraTileY - oldTileY) * 20, Graphics.TOP | Graphics.LEFT);
            if (this.cameraTileX < oldTileX) {
                drawTileLayer(this.groundTiles, this.frameImages, left, top, this.moduleTiles, g, 0, 0, -(this.cameraTileX - oldTileX) * 20, 228, true);
            } else if (this.cameraTileX > oldTileX) {
                drawTileLayer(this.groundTiles, this.frameImages, left, top, this.moduleTiles, g, 196 - (this.cameraTileX - oldTileX) * 20, 0, 196, 228, true);
            }

            if (this.cameraTileY < oldTileY) {
                drawTileLayer(this.groundTiles, this.frameImages, left, top, this.moduleTiles, g, 0, 0, 196, -(this.cameraTileY - oldTileY) * 20, true);
            } else if (this.cameraTileY > oldTileY) {
                drawTileLayer(this.groundTiles, this.frameImages, left, top, this.moduleTiles, g, 0, 228 - (this.cameraTileY - oldTileY) * 20, 196, 228, true);
            }
        }

        screenGraphics.setColor(this.backgroundColor);
        // The view is cleared with the map colour before the buffer is blitted, so areas outside a
        // small map show that colour.
        screenGraphics.fillRect(0, 0, 176, 208);
        screenGraphics.drawImage(this.image, this.drawOffsetX, this.drawOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    public final void render(Graphics g) {
        // The direct graphics handle wraps the current frame's Graphics, because drawTransition
        // uses it for translucent fills.
        screenGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        this.game.resetTranslate();
        // While a stage loads only the curtain is drawn; the map and actors are skipped.
        if (sceneState == 6) {
            this.drawLoadingCurtain();
        } else {
            this.drawMap(this.graphics);
            // Layers go back to front: ground, group-three actors, loot behind the hero, pickups,
            // the depth-sorted list, loot in front, bullets, skill objects, sparks, top tiles,
            // effects and group two, then HUD and dialogs on top.
            this.updateGroupThree();
            this.drawLootBehindPlayer();
            this.drawPickups();
            this.game.resetClip();
            this.drawInOrder();
            this.drawLootInFrontOfPlayer();
            this.drawProjectiles();
            this.drawItems();
            this.drawSparks();
            this.drawTopTiles(g);
            this.game.drawCityBanner();
            this.drawCursors();
            this.drawEffects();
            this.updateGroupTwo();
            this.game.drawScreenEffects(cameraX, cameraY);
            this.game.drawCounterAt(146, 50);
            if (this.busy) {
                this.focusSprite.update();
                this.focusSprite.draw(g, cameraX, cameraY, 0);
            }

            this.updateSoulParticles();
            if (sceneState == 0) {
                this.drawHud();
            }

            this.drawMenu(1, 40);
            this.drawBanner(176, 40);
            if (this.game.pendingItem != -1) {
                this.game.drawTimer();
            }
            

            this.drawMessages();

            this.drawChoiceMenu();
            this.game.drawOverlay();
            this.drawDialogs();
            this.game.tickEffects();
            this.drawTransition();
            this.game.resetClip();
            if (sceneState == 22) {
                this.drawReviveDialog();
            }

            if (sceneState == 19) {
                Game.textBox.drawLines(g, this.game.textLeft, 104 - Game.textBox.lineSegments.length / 2 * 16);
                Overlay.draw(g);
            }

            if (this.headCardState != -1) {
                this.drawHeadCardSlide();
                Overlay.draw(g);
            }

            if (Game.hintState != 0) {
                this.game.drawMenuItems(88, 80, 28);
                this.game.drawBackLabel();
            }

            // The frame count lives in the render path, so everything timed by frameCounter
            // follows drawn frames, not update calls.
            ++this.frameCounter;
            if (this.frameCounter > 10000) {
                this.frameCounter = 0;
            }

            if (this.paused) {
                g.drawString("事件暂停", 10, 40, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    public final void drawHud() {
        // Stage 70 has no stat HUD, but the corner icons below still appear in free play.
        if (this.currentStage != 70) {
            this.game.resetTranslate();
            // Icons are picked by attrs[15] plus a fixed base (61 here, 19 after the slots).
            Game.iconSprite.drawFrame(screenGraphics, 61 + Game.attrs[15], 88, 104, 0);
            screenGraphics.drawImage(this.soulImage, 116, 10, Graphics.HCENTER | Graphics.VCENTER);
            this.game.drawSymbols(Integer.toString(Game.soul), 126, 15, 0, 12);
            // Gauges are current and maximum pairs: stats 15 and 16 are HP, 13 and 14 MP, and stat
            // 11 is experience against expNeeded.
            this.game.paintGauge(player.stats[15], player.stats[16], 36, 2, 58, 2, 0);
            this.game.paintGauge(player.stats[13], player.stats[14], 36, 8, 45, 2, 1);
            this.game.paintGauge(player.stats[11], expNeeded, 6, 205, 164, 2, 2);
            this.game.drawSymbols(String.valueOf(player.stats[1]), 41, 24, 1, 12);
            // Each of the four skill slots is shown only while its key flag is set, and its
            // cooldown comes from skillCooldowns[0..3].
            if (skillUnlocked[0]) {
                Game.iconSprite.drawFrame(screenGraphics, 84, 105, 186, 0);
                this.drawCooldownCover(105, 186, this.skillCooldowns[0], 32);
            }

            if (skillUnlocked[1]) {
                Game.iconSprite.drawFrame(screenGraphics, 85, 134, 186, 0);
                this.drawCooldownCover(134, 186, this.skillCooldowns[1], 34);
            }

            if (skillUnlocked[4]) {
                Game.iconSprite.drawFrame(screenGraphics, 82, 29, 186, 0);
                this.drawCooldownCover(29, 186, this.skillCooldowns[2], 38);
            }

            if (skillUnlocked[5]) {
                Game.iconSprite.drawFrame(screenGraphics, 83, 56, 186, 0);
                this.drawCooldownCover(56, 186, this.skillCooldowns[3], 40);
            }

            Game.iconSprite.drawFrame(screenGraphics, Game.attrs[15] + 19, 88, 104, 0);
        }

        if (sceneState == 0 && Game.state != 100) {
            // The two corner icons are loaded on first use and kept for later frames.
            if (null == this.bgLeftImage) {
                this.bgLeftImage = MainCanvas.loadImage("/xiaotubiao/2.png");
            }

            if (null == this.bgRightImage) {
                this.bgRightImage = MainCanvas.loadImage("/xiaotubiao/3.png");
            }

            screenGraphics.drawImage(this.bgLeftImage, 2, 184, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawImage(this.bgRightImage, 174, 184, Graphics.TOP | Graphics.RIGHT);
        }

    }

    private void tickSkillCooldowns() {
        // A used slot counts up each update and becomes ready again (-1) after passing 240, which
        // matches the cover drawn by drawCooldownCover.
        for(int i = 0; i < 4; ++i) {
            if (this.skillCooldowns[i] != -1) {
                ++this.skillCooldowns[i];
                if (this.skillCooldowns[i] > 240) {
                    this.skillCooldowns[i] = -1;
                }
            }
        }

    }

    public final void drawCooldownCover(int x, int y, int timer, int id) {
        if (timer != -1) {
            // Reveal the icon from the top as the timer runs up to 240.
            int covered = timer * 13 / 240;
            screenGraphics.setClip(x, y + covered, 13, 13 - covered);
            Game.lockSprite.drawFrame(screenGraphics, 0, x, y, 0);
            this.game.resetClip();
            // A white square flashes on the last frames of the cooldown to signal the skill is
            // ready.
            if (timer == 240 || timer == 238) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(x, y, 12, 12);
            }

        }
    }

    public final void loadTips() {
        this.lastMessage = this.game.nextRotatingLine("tips");
        // The width result is not kept.
        MainCanvas.font.stringWidth(this.lastMessage);
    }

    private void drawDialogs() {
        // The prompts are drawn for the states set by opcode 66, and updateInput handles their
        // keys.
        if (sceneState == 16) {
            this.game.showDialog("是否保存当前进度？");
            this.game.drawBackLabel();
            this.game.drawLeftSoftKey(); this.game.drawRightSoftKey();
        } else if (sceneState == 20) {
            this.game.resetClip();
            this.game.showDialog("是否花费" + this.healCost + "金币进行恢复？");
            this.game.drawBackLabel();
            this.game.drawLeftSoftKey(); this.game.drawRightSoftKey();
        }

    }

    private void drawChoiceMenu() {
        if (this.game.menuIndex != -1) {
            // Centres the list vertically in the 208-pixel view: three 28-pixel items start at y
            // 62.
            this.game.drawMenuItems(88, 208 - this.game.menuItems.length * 28 >> 1, 28);
        }

    }

    private void drawLoadingCurtain() {
        screenGraphics.setColor(0);
        // Progress 0 to 8 maps to a bar height of 0 to 104, and the two bars meet in the middle at
        // 8. Progress 4 gives 52.
        int height = this.game.canvas.progress * 208 / 2 / 8;
        screenGraphics.fillRect(0, -104 + height, 176, 104);
        screenGraphics.fillRect(0, 208 - height, 176, 208);
    }

    private void drawTopTiles(Graphics g) {
        // The top layer is skipped while the hero is drawn first during skill slot 1.
        if (this.topTiles != null && !this.heroDrawnFirst) {
            // drawTileLayer subtracts its camera argument, so the negated camera gives
            // world-to-screen placement here.
            drawTileLayer(this.topTiles, this.frameImages, -cameraX, -cameraY, this.moduleTiles, g, 0, 0, 176, 208, false);
        }

    }

    private void drawLootBehindPlayer() {
        if (null != this.lootRows) {
            for(int i = this.lootRows.length - 1; i >= 0; --i) {
                // Loot above the player's feet is drawn before the actors and loot at or below
                // after them, so the player overlaps correctly.
                if (this.isAbovePlayer(this.lootSprites[i]) && this.isOnScreen(this.lootSprites[i])) {
                    this.stepSprite(i, this.lootRows, this.lootSprites);
                }
            }

        }
    }

    private void drawLootInFrontOfPlayer() {
        if (null != this.lootRows) {
            for(int i = this.lootRows.length - 1; i >= 0; --i) {
                if (this.isBelowPlayer(this.lootSprites[i]) && this.isOnScreen(this.lootSprites[i])) {
                    this.stepSprite(i, this.lootRows, this.lootSprites);
                }
            }

        }
    }

    private void updateGroupThree() {
        if (null != this.groupThreeRows) {
            for(int i = 0; i < this.groupThreeRows.length; ++i) {
                this.updateSpriteMove(i, this.groupThreeRows, 2, this.groupThreeSprites);
            }

        }
    }

    private void updateGroupTwo() {
        if (null != this.groupTwoRows) {
            for(int i = 0; i < this.groupTwoRows.length; ++i) {
                this.updateSpriteMove(i, this.groupTwoRows, 1, this.groupTwoSprites);
            }

        }
    }

    private void setGroupOneValue(int slot, int value) {
        // Stores the value in the NPC's effect column; both branches store the same value.
        if (value == 0) {
            this.npcRows[this.getIndex(slot)][6] = 0;
        } else {
            this.npcRows[this.getIndex(slot)][6] = (byte)value;
        }

    }

    private void spawnSprite(int slot, int frame) {
        // Frame -1 clears the NPC's effect column. Any other frame marks it -1 and creates the
        // shared pendingSprite that drawEffects shows over that NPC.
        if (frame == -1) {
            this.npcRows[this.getIndex(slot)][6] = 0;
        } else {
            this.npcRows[this.getIndex(slot)][6] = -1;
            this.pendingSprite = new Sprite(Game.spriteSet, 10);
            this.pendingSprite.setPosition(frame, 0, 0, 0);
        }

    }

	// target 0 is the player, otherwise the (target - 1)th map entity
	private void spawnEffect(int target, int effectId) {
		// Effects are added to effectSprites and updated there until they finish.
		Sprite effect = new Sprite(Game.spriteSet, 4);
		int x;
		int y;
		if (target == 0) {
			x = player.x;
			y = player.y;
			y -= 40;
		} else {
			Sprite targetSprite = getSprite(target - 1);
			x = targetSprite.x;
			int baseY = targetSprite.y;
			byte[] row = getActorRow(target - 1);
			y = baseY - DropTable.heightOffsets[row[2]];
		}
		effect.setPosition(effectId, x, y, 0);
		effect.setLoop(-1);
		effectSprites.addElement(effect);
	}

	private void drawEffects() {
		// Iterates backwards so finished effects can be removed without skipping the next element.
		for (int i = effectSprites.size() - 1; i >= 0; i--) {
			Sprite sprite = (Sprite) effectSprites.elementAt(i);
			sprite.update();
			sprite.draw(screenGraphics, cameraX, cameraY, 0);
			if (sprite.isFinished())
				effectSprites.removeElementAt(i);
		}
		if (null != npcRows) {
			for (int i = cellEffects.length - 1; i >= 0; i--)
				if (cellEffects[i] != null)
					cellEffects[i].update();
			// A positive column 6 selects a looping effect shared by every on-screen NPC with the
			// same value, drawn above the head at the height DropTable.heightOffsets gives for the
			// animation set.
			for (int i = npcRows.length - 1; i >= 0; i--)
				if (npcRows[i][6] > 0) {
					if (isOnScreen(npcSprites[i])) {
						if (cellEffects[npcRows[i][6]] == null) {
							cellEffects[npcRows[i][6]] = new Sprite(
									Game.spriteSet, 4);
							cellEffects[npcRows[i][6]].setPosition(npcRows[i][6], 0,
									0, 0);
						}
						cellEffects[npcRows[i][6]].draw(
								screenGraphics,
								(cameraX + cellCenterX(npcRows[i][0])),
								(cameraY + cellBottomY(npcRows[i][1]))
										- DropTable.heightOffsets[npcRows[i][2]], 0);
					}
				} else if (npcRows[i][6] == -1 && pendingSprite != null) {
					pendingSprite.update();
					pendingSprite.draw(screenGraphics,
							(cameraX + cellCenterX(npcRows[i][0])),
							(cameraY + cellBottomY(npcRows[i][1]))
									- DropTable.heightOffsets[npcRows[i][2]], 0);
				}
		}

	}

	private void drawCursors() {
		// The ring appears only over NPCs without an effect icon (column 6 equal to 0), so an icon
		// replaces the ring.
		if (nearNpcIndex != -1 && npcRows[nearNpcIndex][6] == 0) {
			Game.ringSprite.update();
			Game.ringSprite.draw(
					screenGraphics,
					(npcSprites[nearNpcIndex].x + cameraX),
					(npcSprites[nearNpcIndex].y + cameraY)
							- DropTable.heightOffsets[npcRows[nearNpcIndex][2]], 0);
		}

		if (nearLootIndex != -1) {
			Game.ringSprite.update();
			Game.ringSprite.draw(screenGraphics,
					(lootSprites[nearLootIndex].x + cameraX),
					(lootSprites[nearLootIndex].y + cameraY)
							- 46, 0);
		}
	}

	private boolean isOnScreen(Sprite sprite) {
		// A 48-pixel margin beyond the 176x208 view counts as on screen, so sprites partly visible
		// at the edges still draw.
		checkX = (cameraX + sprite.x);
		checkY = (cameraY + sprite.y);
		if (checkX >= -48 && checkX < 224 && checkY >= -48
				&& checkY < 256)
			return true;
		return false;
	}

	private boolean isAbovePlayer(Sprite sprite) {
		if (player.y > sprite.y)
			return true;
		return false;
	}

	private boolean isBelowPlayer(Sprite sprite) {
		if (player.y <= sprite.y)
			return true;
		return false;
	}

	public final void updateInput() {
		// In free play, confirm talks to a near NPC before a near loot. The other keys open the
		// pause menu, task list, map or closes the UI, and each returns at once.
		if (sceneState == 0) {
			if (MainCanvas.isHeld(131104)) {
				if (nearNpcIndex != -1) {
					sceneState = 2;
					actionIndex = (byte) nearNpcIndex;
					return;
				} else if (nearLootIndex != -1) {
					sceneState = 3;
					actionIndex = (byte) nearLootIndex;
					return;
				}
			} else if (MainCanvas.isHeld(262144)) {
				game.openPauseMenu();
				return;
			} else if (MainCanvas.isHeld(1024)) {
				game.openTaskList(0);
				return;
			} else if (MainCanvas.isHeld(4096)) {
				game.openMap(false);
				return;
			} else if (MainCanvas.isHeld(524288)) {
				Game.uiManager.close();
				return;
			}
		} else if (sceneState == 19) {
			handleConfirmWait();
			MainCanvas.clearKeys();
			return;
		} else if (sceneState == 16) {
			handleSavePrompt();
			return;
		} else if (sceneState == 20) {
			handleHealPurchase();
			return;
		}

		// While a sleep sequence runs nothing else is handled until confirm is pressed.
		if (Game.sleepStep != 0) {
			if (!isConfirmHeld())
				return;
			finishSleep();
			MainCanvas.clearKeys();
		}

		// Only one of the choice list, text box and head card handles input per frame, in that
		// priority.
		if (game.menuIndex != -1) {
			handleChoiceMenu();
			MainCanvas.clearKeys();
			return;
		}

		if (Game.textBox.topLine >= 0) {
			handleMenuExit();
			MainCanvas.clearKeys();
			return;
		}

		if (headCardState != -1)
			updateHeadCard();
	}

	private void finishSleep() {
		// Confirm only closes the sleep text once its step reaches 5.
		if (Game.sleepStep >= 5) {
			game.closeTextBox();
			Game.sleepStep = 0;
			Game.dialogMode = 0;
			sceneState = 0;
		}
	}

	private void handleChoiceMenu() {
		// Confirm sets the choice state read by opcode 8; any other key moves the highlight.
		if (isConfirmHeld())
			game.choiceState = 12;
		else
			game.moveMenuIndex();
	}

	private void handleSavePrompt() {
		// Confirm starts the save (Game.state 100). Cancel returns to free play, going back to
		// state 99 first when the prompt came from there.
		if (isConfirmHeld()) {
			sceneState = 0;
			game.resetPopup();
			game.saveStep = 0;
			game.tick = 0;
			Game.state = 100;
		} else if (isCancelHeld()) {
			if (game.prevState == 99)
				Game.state = 99;
			sceneState = 0;
		}
	}

	private void handleConfirmWait() {
		// The story dialog closes only when its text has reached the end and the matching key is
		// pressed.
		if (MainCanvas.isHeld(1)
				&& Game.textBox.isAtEnd()) {
			game.closeTextBox();
			Game.dialogMode = 0;
			sceneState = 0;
			return;
		}
	}

	private void handleHealPurchase() {
		if (isConfirmHeld()) {
			// Full HP and MP skip the charge. Otherwise the price is paid and the player restored,
			// or, when short of money, a notice is shown and UI 0 opened.
			if (player.stats[15] >= player.stats[16]
					&& player.stats[13] >= player.stats[14]) {
				Game.openMessage("无需恢复！", 0);
				sceneState = 16;
			} else if (game.gold >= healCost) {
				game.gold -= healCost;
				player.restoreAll();
				Game.openMessage("恢复完毕！", 0);
				sceneState = 17;
			} else {
				Game.openMessage("您的钱不够！", 0);
				Game.uiManager.open(0);
			}
		} else if (isCancelHeld())
			sceneState = 16;
	}

	private void handleMenuExit() {
		// Confirm pages the text box, and free play resumes when advance reports it done.
		if (isConfirmHeld() && Game.textBox.advance())
			sceneState = 0;
	}

	public final void activateLabel() {
		// NPCs that are hidden or without a label (column 5 of 0 or less) do not speak when talked
		// to.
		if (npcRows[actionIndex][4] == 0
				|| npcRows[actionIndex][5] <= 0)
			return;
		game.tipText = npcNames[actionIndex];
		if (game.tipText.equals("路人"))
			game.tipText = null;
		showMessage(labels[npcRows[actionIndex][5] - 1]);
	}

	public final void clearStageData() {
		groupTwoRows = null;
		groupThreeRows = null;
		npcRows = null;
		lootRows = null;
		exitZones = null;
		eventScripts = null;
		player = null;
		levelUpEffect = null;
		units = new Unit[35];
		bullets = new Unit[20];
		// The sheet's arrays are reset before the reference is dropped.
		actorSheet.allocateArrays();
		actorSheet = null;
	}

	public final byte[] buildSaveBytes() {
		// The order must mirror loadStage: the three NPC groups as bare flagged rows, then loot
		// and exits with counts and lengths.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeFlaggedRows(out, npcRows);
		writeFlaggedRows(out, groupTwoRows);
		writeFlaggedRows(out, groupThreeRows);
		writeRowsWithLength(out, lootRows);
		writeRowsWithLength(out, exitZones);
		return out.toByteArray();
	}

	// only rows whose flag byte at index 9 is set are saved
	public final void writeFlaggedRows(ByteArrayOutputStream out, byte[][] rows) {
		try {
			for (int i = 0; i < rows.length; i++)
				if (rows[i][9] == 1)
					out.write(rows[i]);
		} catch (Exception e) {
		}
	}

	public final void writeRowsWithLength(ByteArrayOutputStream out, byte[][] rows) {
		// Count and length are written as single bytes, so at most 255 rows of at most 255 bytes
		// each round-trip.
		try {
			out.write(rows.length);
			for (int i = 0; i < rows.length; i++) {
				out.write(rows[i].length);
				out.write(rows[i]);
			}
		} catch (Exception e) {
		}
	}

	// values are stored as little-endian 16-bit pairs
	public final short[][] loadShortRows() {
		// The first byte is the row count and each row starts with its length. A length of 0
		// leaves the row null.
		ByteArrayInputStream in = new ByteArrayInputStream(
				game.accessRecords(0x03, null, 1));
		short[][] result = new short[in.read()][];
		for (int i = 0; i < result.length; i++) {
			int cnt = in.read();
			if (cnt == 0)
				continue;
			result[i] = new short[cnt];
			for (int j = 0; j < result[i].length; j++)
				result[i][j] = (short) (in.read() | (in.read() << 8));
		}
		return result;
	}

	public final byte[] writeShortRows(short[][] rows) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Null rows are written with length 0, so they come back null. A value of 300 is written
		// as 0x2C then 0x01.
		out.write(rows.length);
		for (int i = 0; i < rows.length; i++)
			if (rows[i] == null)
				out.write(0);
			else {
				out.write(rows[i].length);
				for (int j = 0; j < rows[i].length; j++) {
					out.write(rows[i][j] & 0xFF);
					out.write(rows[i][j] >> 8 & 0xFF);
				}
			}
		return out.toByteArray();
	}

	public final void loadScriptText() {
		// Text chunks 1 and 2 hold one entry per stage: the labels NPCs speak and the NPC names.
		byte[] raw = game.loadChunk("txt", 1);
		raw = game.readEntry(raw, currentStage);
		labels = game.splitStrings(raw);

		raw = game.loadChunk("txt", 2);
		raw = game.readEntry(raw, currentStage);
		npcNames = game.splitStrings(raw);
	}

	public final byte getTileX() {
		// Integer division truncates toward zero, so pixel x 59 is tile 2.
		return (byte) (player.x / 20);
	}

	public final byte getTileY() {
		return (byte) (player.y / 20);
	}

	public final int cellCenterX(int column) {
		// Converts a tile to its bottom-centre pixel, the anchor used for actors: column 3 gives x
		// 70 and row 3 gives y 80.
		return 20 * column + 10;
	}

	public final int cellBottomY(int row) {
		return 20 * row + 20;
	}

	public final void showMessage(String text) {
		// Sets the text and switches to sceneState 1, which the text box input path clears.
		Game.textBox.setText(text, Game.textWidth, 2);
		sceneState = 1;
	}

	public final void loadModuleFor(int index) {
		// Stages sharing a module keep the loaded tile images; only a change of module, or the
		// first load, reloads them.
		moduleId = moduleCodes[currentStage];
		if (lastStageId == -1 || moduleCodes[lastStageId] != moduleCodes[currentStage])
			loadModuleData();
	}

	public final void loadModuleData() {
		// The old tables and images are released and collected before the new ones load, to keep
		// peak memory down.
		this.moduleTiles = null;
		this.frameImages = null;
		System.gc();
		byte[] moduleData = game.loadFile("/data/module/" + this.moduleId
				+ ".data");
		this.game.readPos = 0;
		this.moduleTiles = this.game.readShortTable(moduleData);
		this.frameImages = new Image[this.moduleImageIds[this.moduleId].length];
		// An image id of -1 leaves that slot empty.
		for (int imageIndex = 0; imageIndex < this.moduleImageIds[this.moduleId].length; imageIndex++)
			if (this.moduleImageIds[this.moduleId][imageIndex] != -1)
				this.frameImages[imageIndex] = MainCanvas.loadImage(("/data/module/" + this.moduleImageIds[this.moduleId][imageIndex]) + ".png");
	}

	private void loadMap(int mapId) {
		// The module must load first, because drawing the map's tiles needs moduleTiles and
		// frameImages.
		loadModuleFor(mapId);
		loadMapFile(mapId);
	}

	// sections 1 and 3 hold tile triples (column, row, value); section 2 fills the cell grid
	private void loadMapFile(int mapId) {
		// Each entry's value is always two bytes; coordinates use the width given in the header.
		byte[] valueBytes = new byte[2];
		byte[] lengthBytes = new byte[4];
		int dataChunkLength = 0;
		groundTiles = null;
		topTiles = null;

		try {
			String mapPath = "/data/map/" + mapId + ".mid";
			DataInputStream mapStream = new DataInputStream(getClass().getResourceAsStream(mapPath));
			// The first two bytes are skipped and the next four give the background colour.
			mapStream.skip(2);
			byte[] headerBytes = new byte[4];
			mapStream.read(headerBytes);
			backgroundColor = (int) game.bytesToLong(headerBytes);
			int valueCount = 0;
			// The byte read here becomes the field width for every number that follows in the
			// header and the sections. The first read into fieldBytes discards one field before the
			// column count.
			byte[] fieldBytes = new byte[valueCount = mapStream.readByte()];
			mapStream.read(fieldBytes);
			mapStream.read(fieldBytes);
			mapColumns = (short) game.bytesToLong(fieldBytes);
			mapStream.read(fieldBytes);
			mapHeight = (short) game.bytesToLong(fieldBytes);
			mapPixelWidth = (short) (mapColumns * 20);
			mapPixelHeight = (short) (mapHeight * 20);
			// Every cell starts free (-1), and only cells listed in section 2 become blocking.
			cellGrid = new short[mapColumns][mapHeight];
			clearTileGrid();

			int section;

			for (int i = 0; i < 3; i++) {
				section = mapStream.readByte();
				// Sections must come in the order 1, 2, 3. Anything else stops loading quietly and
				// leaves the arrays partly filled, with groundTiles or topTiles still null.
				if (section != i + 1)
					return;
				mapStream.read(lengthBytes);
				dataChunkLength = (int) game.bytesToLong(lengthBytes);
				switch (section) {
				default:
					return;
				case 1:
					groundTiles = new short[dataChunkLength * 3];
					break;
				case 2:
					break;
				case 3:
					topTiles = new short[dataChunkLength * 3];
					break;
				}

				valueCount = dataChunkLength * 3;
				for (short j = 0; j < valueCount;) {
					mapStream.read(fieldBytes);
					short columnIdx = (short) game.bytesToLong(fieldBytes);
					mapStream.read(fieldBytes);
					// Rows are stored from the bottom up, so they are flipped: with 10 rows,
					// stored row 0 becomes row 9.
					short rowIdx = (short) (mapHeight - 1 - game.bytesToLong(fieldBytes));

					mapStream.read(valueBytes);
					short tileValue = (short) game.bytesToLong(valueBytes);
					switch (section) {
					default:
						break;
					case 1:
						groundTiles[(j++)] = columnIdx;
						groundTiles[(j++)] = rowIdx;
						groundTiles[(j++)] = tileValue;
						break;
					case 3:
						topTiles[(j++)] = columnIdx;
						topTiles[(j++)] = rowIdx;
						topTiles[(j++)] = tileValue;
						break;
					case 2:
						j += 3;

						// Collision cells keep only the value's upper bits (value >> 3), matching
						// the module slot field used by drawTileLayer.
						cellGrid[columnIdx][rowIdx] = (short) (tileValue >> 3);
					}
				}
			}
			mapStream.close();
		} catch (Exception e) {
		}
	}

	public final void drawTileLayer(short[] mapData, Image[] tileTextures, int cameraX,
			int cameraY, short[][] textureTable, Graphics g, int clipX1,
			int clipY1, int clipX2, int clipY2, boolean fillBackground) {
		// Tiles are anchored at their bottom-left, so the view moves up one tile to line tile rows
		// up with their bottom edges.
		cameraY -= 20;
		if (fillBackground) {
			g.setClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
			g.setColor(backgroundColor);

			g.fillRect(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
		}

		int objectSlot = 0;
		int objectCode = 0;
		int screenX = 0;
		int screenY = 0;
		int objectWidth = 0;
		int objectHeight = 0;
		for (int tileSlot = 0; tileSlot < mapData.length; tileSlot += 3)
			if (mapData[tileSlot + 2] >= 0) {
				// A tile value packs the module slot above bit 3 and a transform in the low three
				// bits. The lowest bit tells whether width and height are swapped.
				objectSlot = mapData[tileSlot + 2] >> 3;
				objectCode = mapData[tileSlot + 2] & 3;
				screenX = mapData[tileSlot] * 20 - cameraX;
				screenY = mapData[tileSlot + 1] * 20 - cameraY;
				// odd orientations swap width and height
				if (objectCode % 2 == 1) {
					objectWidth = textureTable[objectSlot][4];
					objectHeight = textureTable[objectSlot][3];
				} else {
					objectWidth = textureTable[objectSlot][3];
					objectHeight = textureTable[objectSlot][4];
				}
				// Tiles wholly outside the clip box are skipped before drawing.
				if (screenX + objectWidth < clipX1 || screenX > clipX2
						|| screenY < clipY1 || screenY - objectHeight > clipY2)
					continue;

				Game.drawRegion(tileTextures[textureTable[objectSlot][0]],
						textureTable[objectSlot][1], textureTable[objectSlot][2],
						textureTable[objectSlot][3], textureTable[objectSlot][4],
						screenX, screenY, Graphics.BOTTOM | Graphics.LEFT, mapData[tileSlot + 2] & 7, g);
			}

	}

	private void clearTileGrid() {
		// Marks every cell free; loadMapFile then fills the blocking cells.
		if (cellGrid == null)
			return;
		for (int tileIndex = 0; tileIndex < cellGrid.length; tileIndex++)
			for (int cellIndex = 0; cellIndex < cellGrid[tileIndex].length; cellIndex++)
				cellGrid[tileIndex][cellIndex] = -1;
	}

	public final void drawTransition() {
		// Each drawn frame shows one step, then fadeStep counts down to -1, when free play
		// resumes.
		if (fadeStep > -1) {
			switch (fadeMode) {
			default:
				break;
			// Mode 0 opens from black as two vertical bars part (full cover at step 8), and mode 1
			// closes the same way. Modes 4 and 5 do the same horizontally, with 11 pixels per
			// step.
			case 0:
				screenGraphics.setColor(0);

				screenGraphics.fillRect(0, -208 + 13 * fadeStep,
						176, 208);
				screenGraphics.fillRect(0, 208 - 13 * fadeStep,
						176, 208);
				break;
			case 1:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 104 + 13 * fadeStep,
						176, 208);
				screenGraphics.fillRect(0, -104 - 13 * fadeStep,
						176, 208);
				break;
			// Mode 2 covers the view from the left in 22-pixel steps, and mode 3 uncovers it
			// toward the right.
			case 2:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 22 * (8 - fadeStep), 208);
				break;
			case 3:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(22 * (8 - fadeStep), 0, 176, 208);
				break;
			case 4:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(-176 + 11 * fadeStep, 0,
						176, 208);
				screenGraphics.fillRect(176 - 11 * fadeStep, 0,
						176, 208);
				break;
			case 5:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(88 + 11 * fadeStep, 0, 176, 208);
				screenGraphics.fillRect(-88 - 11 * fadeStep, 0, 176, 208);
				break;
			case 6:
				// 520093696 is 0x1F000000, so each step adds 31 to the alpha of black. Mode 6
				// darkens to 248 over eight steps and mode 7 fades back.
				directGraphics.setARGBColor(520093696 * (8 - fadeStep));

				screenGraphics.fillRect(0, 0, 176, 208);
				break;
			case 7:
				directGraphics.setARGBColor(520093696 * fadeStep);

				screenGraphics.fillRect(0, 0, 176, 208);
				break;
			}
			fadeStep--;
			if (fadeStep == -1)
				sceneState = 0;
		}

		// Letterbox bars are drawn after the fade, on top of everything else.
		if (letterboxMode > 0) {
			game.resetTranslate();
			if (letterboxMode == 1 || letterboxMode == 2) {
				if (letterboxMode == 1) {
					letterboxStep++;
					if (letterboxStep > 8)
						letterboxStep = 8;
				} else if (letterboxMode == 2) {
					letterboxStep--;
					// Closing stops once letterboxStep drops below 0, and the bars drawn this frame use
					// that negative height.
					if (letterboxStep < 0)
						letterboxMode = 0;
				}
				// Each bar grows 4 pixels per step, so letterboxStep, clamped to 8, covers at most 32
				// pixels at the top and 32 at the bottom.
				int y = 0 + 4 * letterboxStep;
				screenGraphics.setColor(0);

				screenGraphics.fillRect(0, 0, 176, y);
				screenGraphics.fillRect(0, 208 - y, 176, y);
			} else if (letterboxMode == 3) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 176, 208);
			}
		}
	}

	public final void startTransition(int mode) {
		// Eight frames of transition follow, as drawTransition counts fadeStep down.
		fadeStep = 8;
		fadeMode = (byte) mode;
		sceneState = 10;
	}

	public final void setLetterbox(byte timer) {
		// Mode 1 starts the bars at 0 to slide in and mode 2 at 8 to slide out; mode 3 fills the
		// screen until changed.
		letterboxMode = timer;
		if (timer == 1)
			letterboxStep = 0;
		else if (timer == 2)
			letterboxStep = 8;
	}

	private boolean isConfirmHeld() {
		// Both helpers test key masks from MainCanvas and share them with the rest of the input
		// code.
		return MainCanvas.isHeld(393248);
	}

	private boolean isCancelHeld() {
		return MainCanvas.isHeld(524288);
	}

	private boolean isWithinBox(int x1, int y1, int x2, int y2, int margin) {
		// Inclusive square test on both axes around the first point.
		if (Math.abs(x1 - x2) <= margin && Math.abs(y1 - y2) <= margin)
			return true;
		return false;
	}

	private boolean isInsideRect(int x, int y, int left, int top, int right,
			int bottom) {
		// Strict on all four sides, so a point on an edge is outside.
		if (x > left && x < right && y > top && y < bottom)
			return true;
		return false;
	}

	private void drawHeadCardSlide() {
		// The text card is drawn over a black screen with a white band behind the portrait.
		game.fillScreen(0);
		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.fillRect(0, 0, 176, headCardImage.getHeight() - 1);
		// Opens 2 pixels per frame from the centre on each side, so a 100-pixel portrait is fully
		// shown after 25 frames, when the text appears below it.
		headCardSlide += 2;
		int h = headCardImage.getHeight();
		if (headCardSlide > h / 2) {
			headCardSlide = (short) (h / 2);
		}

		// the portrait opens outward from its vertical center
		screenGraphics.setClip(0, h / 2 - headCardSlide, 176,
				headCardSlide * 2);
		screenGraphics.drawImage(headCardImage, 88, h / 2 - headCardSlide,
				Graphics.TOP | Graphics.HCENTER);
		screenGraphics.setClip(0, 0, 176, 208);
		if (headCardSlide >= h / 2)
			Game.textBox.drawWithContinueHint(screenGraphics, game.textLeft, h + 4);
	}

	private void updateHeadCard() {
		// The card closes only when its text has been read to the end and the matching key is
		// pressed. Keys are cleared every frame so nothing leaks to the map.
		if (MainCanvas.isHeld(1)
				&& Game.textBox.isAtEnd()) {
			game.closeTextBox();
			headCardImage = null;
			headCardState = -1;
			sceneState = 0;
		}
		MainCanvas.clearKeys();
	}

	private void showHeadCardMessage(String msg) {
		// A message containing the phrase in the check is replaced by a fixed, longer narration
		// text.
		headCardImage = MainCanvas.loadImage("/data/head/6.png");
		headCardState = 1;
		headCardSlide = 0;
		sceneState = 10;
		if (msg.indexOf("凌云细看") != -1)
			msg = "#白凌云细看，这女孩五官细致，肤如凝脂。双目犹如一泓清水，而身上气质则清秀绝俗。";
		Game.showNarration(msg);
	}

    public final static boolean collidesBoxes(int x1, int y1, int width1,int height1,//AABB collision
                                              int x2, int y2, int width2, int height2) {
        // Compares doubled centres so no halving is needed: boxes at x 0 width 20 and x 15 width
        // 10 give |20 - 40| = 20, below 30, so they overlap.
        if (Math.abs((x1 << 1) + width1 - ((x2 << 1) + width2)) < width1 + width2
                && Math.abs((y1 << 1) + height1 - ((y2 << 1) + height2)) < height1 + height2)
            return true;
        return false;
    }

    public final static boolean withinRadius(int x1, int y1, int distance,int x2, int y2) {//circle collision
        // Inclusive circle test; the squares avoid a square root.
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        if (distance * distance >= dx * dx + dy * dy)
            return true;
        return false;
    }

    public static final boolean overlaps(Unit attacker, Unit target) {
        boolean hit = false;
        // Tests the attacker's current attack box against the target's body box; an empty box on
        // either side means no hit.
        short[] attackBox = attacker.getSpriteData();
        short[] targetBox = target.getAltSpriteData();
        if (attackBox.length == 0 || targetBox.length == 0)
            return false;
        // Boxes are stored for right-facing frames, so facing left (2) mirrors the attack box
        // around the attacker's x.
        if (attacker.direction == 2)
            hit = collidesBoxes(
                    attacker.x - attackBox[0] - attackBox[2],attackBox[1] + attacker.y,attackBox[2],attackBox[3],
                    targetBox[0] + target.x,targetBox[1] + target.y,targetBox[2],targetBox[3]);
        else
            hit = collidesBoxes(
                    attackBox[0] + attacker.x,attackBox[1] + attacker.y,attackBox[2],attackBox[3],
                    targetBox[0] + target.x,targetBox[1] + target.y,targetBox[2],targetBox[3]);
        return hit;
    }

    public final void updateSwordSprite() {
        // loadedSwordLevel holds the last sword level loaded here, and -1 marks that nothing has been
        // loaded yet; the first call loads tile image 2 from the sheet and records the level.
        if (loadedSwordLevel == -1) {
            actorSheet.loadTileImage(2);
            loadedSwordLevel = Inventory.getEquippedLevel();
        }
        byte swordLevel = Inventory.getEquippedLevel();
        // Image slot 2 of the actor sheet is replaced with the sword image for the equipped level
        // whenever that level changes or slot 3 is empty.
        if (actorSheet.tileImages[3] == null || swordLevel != loadedSwordLevel) {
            loadedSwordLevel = swordLevel;
            actorSheet.tileImages[2] = null;
            actorSheet.tileImages[2] = MainCanvas.loadImage(
                    "/data/sword/" + swordLevel + ".png");
        }
    }

    public final void initPlayer() {
        // The actor sheet must exist before any Unit or Sprite built from it, and the sword image
        // is loaded before the player.
        loadSoulImage();
        actorSheet = new LevelData(game, "/data/actor/", 70);
        actorSheet.hasExtendedData = true;

        partnerActor = new Unit(actorSheet, 6);
        levelUpEffect = new Unit(actorSheet, 5);
        updateSwordSprite();
        player = new Unit(actorSheet, 0);
        // The player starts at (40, 40) playing the animation that standAnims gives for its
        // facing.
        player.setPosition(standAnims[player.direction], 40, 40, 0);
        player.initPlayerStats();
        // expNeeded depends on the level set by initPlayerStats, and the pools that follow need
        // actorSheet.
        updateExpNeeded();
        initEffects();
        resetBullets();
        initSparks();
        initTrail();
    }

    public final void initEffects() {
        // Slot 0 is the slot-0 skill aftereffect and slot 1 the slot-3 skill effect, both drawn by
        // drawHero.
        heroSkillEffects[0] = new Sprite(actorSheet, 7);
        heroSkillEffects[1] = new Sprite(actorSheet, 8);
    }

    public final void startIdle() {
        // actionState 1 plays the walk animation for the facing.
        player.actionState = 1;
        player.setAnimation(walkAnims[player.direction]);
    }

    public final void startWalk() {
        // actionState 0 plays the stand animation for the facing.
        player.actionState = 0;
        player.setAnimation(standAnims[player.direction]);
    }

    /**
     * Called by Game.openPauseMenu when the pause menu opens over the map: held and latched keys
     * are dropped and the hero is put back to standing, so nothing carries on after the pause.
     */
    public final void clearKeys() {
        MainCanvas.clearKeys();
        comboQueued = false;
        startWalk();
    }

    /**
     * A skill starts only while its key is held, its choice slot is free (-1), and the mana check
     * passes; skillCooldowns[activeSlot] is then set to 0 so the skill cannot start again until the slot
     * is cleared.
     */
    public final void tryUseSkill(final int i) {
        if (skillUnlocked[i] && skillCooldowns[moveTable[i]] == -1 && useSkillMana(i)) {
            activeSlot = moveTable[i];
            frameCounter = 0;
            player.actionState = 11;
            player.setAnimation(skillAnims[Game.attrs[15]][player.direction]);
            skillCooldowns[activeSlot] = 0;
        }
    }

    public final void updatePlayer() {
        // Input is read only in free play with the player active and no menu, popup or letterbox.
        // The animation switch below still runs every call.
        if (sceneState == 0 && active && Game.menuState == 0 && Game.popupTimer == 0 && letterboxMode == 0) {
            player.updateStatus();

            if (spellType == 0) {
                if (player.actionState == 1 || player.actionState == 0 || player.actionState == 3 || player.actionState == 2) {
                    // Key priority: weapon switch, then the four skill keys, then attack, and only
                    // with none of them held does the hero move.
                    if (MainCanvas.isHeld(1)) {
                        if (game.switchWeapon()) {
                            activeSlot = -1;
                            delayTicks = 0;
                        }
                    } else if (MainCanvas.isHeld(128))
                        tryUseSkill(0);
                    else if (MainCanvas.isHeld(512))
                        tryUseSkill(1);
                    else if (MainCanvas.isHeld(2))
                        tryUseSkill(4);
                    else if (MainCanvas.isHeld(8))
                        tryUseSkill(5);
                    else if (canAttack
                            && (MainCanvas.wasHeld(131104)
                                    || MainCanvas.isHeld(131104))
                            && nearNpcIndex == -1
                            && nearLootIndex == -1) {
                        // Holding attack during a combo does not restart it; chaining is handled
                        // by comboQueued in case 2.
                        if (player.actionState != 2)
                            startCombo();
                    } else
                        handleMove();
                }
            } else {
                handleMove();
            }
        }
        // player.actionState: 0 and 1 come from startWalk and startIdle, 2 is a
        // combo attack, 11 is a skill wind-up, and 12 is the pose played after a skill.
        switch (player.actionState) {
            case 0:
                player.update();
                return;
            case 1:
                player.update();
                return;
            case 11:
                player.update();
                // When the wind-up ends, activeSlot decides what follows: slot 0 returns to
                // walking and keeps spawning shots for Game.getSkillBonus(0) * 14 ticks, so a value
                // of 3 gives 42 ticks; slot 2 starts a special attack; any other slot holds pose
                // 12.
                if (player.isFinished()) {
                    frameCounter = 0;
                    dropTick = 0;
                    if (activeSlot == 0) {
                        startWalk();
                        heroSkillEffects[0].setAnimation(0 + game.random(1));
                        delayTicks = (short) (Game.getSkillBonus(0) * 14);
                    } else if (activeSlot == 2)
                        startSpecial();
                    else {
                        player.actionState = 12;
                        player.setAnimation(skillPoseAnims[player.direction]);
                        if (activeSlot == 3) {
                            clearItems();
                            heroSkillEffects[1].setAnimation(0 + game.random(5));
                        }
                    }
                }
                return;
            case 2:
                player.update();
                if (frameCounter > 2 && MainCanvas.wasHeld(393248))
                    comboQueued = true;
                if (player.isFinished()) {
                    if (comboQueued && activeSlot == -1) {
                        // When the last step of the combo row has played, the combo ends like an
                        // unqueued one.
                        if (comboIndex >= animTable[player.direction][Game.attrs[14]].length - 1)
                            checkRestore();
                        else {
                            frameCounter = 0;
                            player.setAnimation(animTable[player.direction][Game.attrs[14]][++comboIndex]);
                        }
                    } else
                        checkRestore();
                    comboQueued = false;
                }
                // Each attack frame moves the hero by that frame's hitboxes step, mirrored when
                // facing left, so lunges follow the animation and stop at walls.
                moveWithCollision(
                        player,
                        player.direction == 2 ? -hitboxes[player.animation][player.frameIndex][0]
                                        : hitboxes[player.animation][player.frameIndex][0],
                        hitboxes[player.animation][player.frameIndex][1]);
                // Damage is applied on every frame of the attack, using comboIndex and twice
                // Game.attrs[15].
                applyToAllUnits(player, comboIndex, Game.attrs[15] << 1);
                return;
            case 3:
                player.update();
                if (player.isFinished())
                    checkRestore();
                return;
            case 4:
                player.update();
                if (player.isFinished()) {
                    startWalk();
                }
                return;
            case 5:
                player.update();
                if (player.isFinished()) {
                    startWalk();
                }
                return;
            case 12:
                player.update();
                return;
        }
    }

    private void startCombo() {
        // Starts step 0 of the combo row picked by direction and Game.attrs[14].
        comboIndex = 0;
        frameCounter = 0;
        player.actionState = 2;
        player.setAnimation(animTable[player.direction][Game.attrs[14]][0]);
    }

    private void startSpecial() {
        // Uses the attack code with skill slot 2 active, a random one of three attack animations,
        // and damage scaling from comboIndex 0.
        activeSlot = 2;
        comboIndex = 0;
        frameCounter = 0;
        player.actionState = 2;
        player.setAnimation(attackAnims[player.direction][game.random(3)]);
    }

    private void handleMove() {
        // A fresh press in a direction only turns the hero; holding it on later frames moves when
        // the facing already matches.
        if (MainCanvas.isPressed(123220)) {
            if (MainCanvas.wasHeld(123220))
                checkDirectionHold();
            else
                startWalk();
        } else if (MainCanvas.isHeld(123220)) {
            if (MainCanvas.isHeld(32784)) {
                if (player.direction == 2)
                    tryMoveDir(player, player.direction);
                player.direction = 2;
            } else if (MainCanvas.isHeld(65600)) {
                if (player.direction == 3)
                    tryMoveDir(player, player.direction);
                player.direction = 3;
            } else if (MainCanvas.isHeld(8196)) {
                if (player.direction == 0)
                    tryMoveDir(player, player.direction);
                player.direction = 0;
            } else if (MainCanvas.isHeld(16640)) {
                if (player.direction == 1)
                    tryMoveDir(player, player.direction);
                player.direction = 1;
            }
            startIdle();
        } else
            handleIdleDirection();
    }

    private void updateSkillEffects() {
        if (delayTicks > 0) {
            --delayTicks;
            spawnEnemyShots();
            updateEnemyShots();
            heroSkillEffects[0].update();
        }
        // Slot effects run after the wind-up (actionState 11) ends. Slot 1 drives the special
        // attack and slot 3 the falling objects.
        if (activeSlot != -1 && player.actionState != 11) {
            switch (activeSlot) {
                case 1:
                    // Started once: frameCounter is counted by the drawing, which the host may run
                    // alongside this update, so it can be past 0 on the first tick.
                    if (specialAttackUnit == null)
                        startSpecialAttack();
                    updateSpecialAttack();
                    return;
                case 3:
                    spawnDrops();
                    updateItems();
            }
        }
    }

    private void checkDirectionHold() {
        // Each held direction turns the hero and starts walking; when several are held the last
        // test wins.
        if (MainCanvas.wasHeld(32784)) {
            player.direction = 2;
            startIdle();
        }
        if (MainCanvas.wasHeld(65600)) {
            player.direction = 3;
            startIdle();
        }
        if (MainCanvas.wasHeld(8196)) {
            player.direction = 0;
            startIdle();
        }
        if (MainCanvas.wasHeld(16640)) {
            player.direction = 1;
            startIdle();
        }
    }

    private void handleIdleDirection() {
        // While walking with a direction still held the hero keeps moving that way; with none held
        // he stops. Standing with a direction held starts walking.
        if (player.actionState == 1) {
            if (MainCanvas.wasHeld(123220)) {
                if (MainCanvas.wasHeld(32784) && player.direction == 2)
                    tryMoveDir(player, player.direction);
                if (MainCanvas.wasHeld(65600) && player.direction == 3)
                    tryMoveDir(player, player.direction);
                if (MainCanvas.wasHeld(8196) && player.direction == 0)
                    tryMoveDir(player, player.direction);
                if (MainCanvas.wasHeld(16640) && player.direction == 1)
                    tryMoveDir(player, player.direction);
            } else
                startWalk();
        } else if (player.actionState == 0) {
            if (MainCanvas.wasHeld(32784)) {
                player.direction = 2;
                startIdle();
            } else if (MainCanvas.wasHeld(65600)) {
                player.direction = 3;
                startIdle();
            } else if (MainCanvas.wasHeld(8196)) {
                player.direction = 0;
                startIdle();
            } else if (MainCanvas.wasHeld(16640)) {
                player.direction = 1;
                startIdle();
            }
        }
    }

    public final void updateCamera() {
        // Pan steps from opcode 25 own the camera while it is locked.
        if (cameraLocked)
            return;
        final int halfScreenH = 104;
        final int screenW = 176;
        final int halfScreenW = screenW / 2;
        int x = player.x;
        int y = player.y;
        // X轴
        if (mapPixelWidth < screenW)
            cameraX = (screenW - mapPixelWidth) / 2;
        else if (x < halfScreenW)
            cameraX = 0;
        else if (x > mapPixelWidth - halfScreenW)
            cameraX = -(mapPixelWidth - screenW);
        else
            cameraX = -(player.x - halfScreenW);
        // Y轴
        if (mapPixelHeight < 208)
            cameraY = (208 - mapPixelHeight) / 2;
        else if (y < halfScreenH)
            cameraY = 0;
        else if (y > mapPixelHeight - halfScreenH)
            cameraY = -(mapPixelHeight - 208);
        else
            cameraY = -(player.y - halfScreenH);
    }

    public final boolean tryMoveDir(final Unit unit, final int dir) {
        // A unit's moveSpeed is its step length in pixels.
        return moveWithCollision(unit, directionOffsets[dir][0] * unit.moveSpeed, directionOffsets[dir][1] * unit.moveSpeed);
    }

    public final boolean tryMoveBy(final Unit unit, final int dir, final int distance) {
        // Moves a unit a given number of pixels in a direction, as knockback does.
        return moveWithCollision(unit, directionOffsets[dir][0] * distance, directionOffsets[dir][1] * distance);
    }

    public final boolean moveWithCollision(final Unit unit, final int x, final int y) {
        // Returns false when the unit moved freely or did not move, and true when something
        // blocked it, whether or not a partial move or slide happened.
        if (!(x == 0 && y == 0)) {
            unit.moveBy(x, y);
            if (!isBlocked(unit))// check rectangle box
                return false;
            unit.moveBy(-x, -y);
            // The blocked full move is undone, then the unit walks one unit step at a time until
            // blocked. 100 marks a side with no free slide.
            int i = 0, plusOffset = 100, minusOffset = 100;
            final int absx = Math.abs(x), absy = Math.abs(y);
            final int steps = absx <= absy ? absy : absx;
            // Integer division keeps only the dominant axis for uneven moves: (5, 3) steps as (1,
            // 0) five times.
            final int vx = x / steps;
            final int vy = y / steps;
            for (i = 0; i < steps; i++) {
                unit.moveBy(vx, vy);
                if (isBlocked(unit)) {
                    unit.moveBy(-vx, -vy);
                    break;
                }
            }
            // Any partial progress counts as a blocked move and ends here, with no slide.
            if (i > 0)
                return true;// move success
            // collision detected. Run slide detection
            int startX = unit.x;
            int startY = unit.y;
            int sideX = vx == 0 ? 1 : 0;
            int sideY = vy == 0 ? 1 : 0;
            // Probes odd perpendicular offsets from 1 to 49 on one side. The first offset where
            // the unit fits and can then step forward is kept; a blocked probe ends the search.
            for (int offset = 1; offset < 50; offset += 2) {
                unit.setPosition(startX + sideX * offset, startY + sideY * offset);
                if (!isBlocked(unit)) {
                    unit.moveBy(vx, vy);
                    if (!isBlocked(unit)) {
                        plusOffset = offset;
                        break;
                    }
                } else
                    break;
            }
            sideX = vx == 0 ? -1 : 0;
            sideY = vy == 0 ? -1 : 0;
            for (int offset = 1; offset < 50; offset += 2) {
                unit.setPosition(startX + sideX * offset, startY + sideY * offset);
                if (!isBlocked(unit)) {
                    unit.moveBy(vx, vy);
                    if (!isBlocked(unit)) {
                        minusOffset = offset;
                        break;
                    }
                } else
                    break;
            }
            // The nearer free side wins, with ties going to the positive side, and the slide is
            // capped at moveSpeed / 2 per call so the unit eases around corners rather than jumping.
            if (plusOffset == 100 && minusOffset == 100)
                unit.setPosition(startX, startY);
            else if (plusOffset <= minusOffset)
                unit.setPosition(
                        startX + Math.min(unit.moveSpeed >> 1, plusOffset) * (vx == 0 ? 1 : 0),
                        startY + Math.min(unit.moveSpeed >> 1, plusOffset) * (vy == 0 ? 1 : 0));
            else
                unit.setPosition(
                        startX + Math.min(unit.moveSpeed >> 1, minusOffset) * (vx == 0 ? -1 : 0),
                        startY + Math.min(unit.moveSpeed >> 1, minusOffset) * (vy == 0 ? -1 : 0));
            return true;
        }
        return false;
    }

    public final boolean isBlocked(final Unit unit) {
        if (hitsTile(unit) || hitsEntity(unit))
            return true;
        return false;
    }

    public final boolean hitsTile(final Unit unit) {
        // Tests every cell the body box can touch: a 16-wide box with its left edge at 45 covers
        // columns 2 and 3.
        final int left = unit.x + unit.bodyBox[0];
        final int top = unit.y + unit.bodyBox[1];
        final int firstColumn = left < 0 ? -1 : left / 20;
        final int firstRow = top < 0 ? -1 : top / 20;
        final int endColumn = (unit.bodyBox[2] - 1) / 20 + 2 + firstColumn;
        final int endRow = (unit.bodyBox[3] - 1) / 20 + 2 + firstRow;
        for (int i = firstRow; i < endRow; ++i) {
            for (int j = firstColumn; j < endColumn; ++j) {
                // Cells outside the map are treated as walls, so units cannot leave it.
                if (j < 0 || j >= mapColumns || i < 0 || i >= mapHeight) {
                    if (hitsCell(unit, j, i))
                        return true;
                } else if (cellGrid[j][i] != -1 && hitsCell(unit, j, i))
                    return true;
            }
        }
        return false;
    }

    public final boolean isNear(Unit unit, final int x, final int y) {
        // The interaction range is under 35 pixels on each axis.
        if (Math.abs(unit.x - x) < 35 && Math.abs(unit.y - y) < 35)
            return true;
        return false;
    }

    public final void findNearNpc() {
        // The highest matching index wins, and only labelled, shown NPCs count.
        nearNpcIndex = -1;
        for (int i = npcRows.length - 1; i >= 0; --i) {
            if (npcRows[i][5] > 0 && (npcRows[i][4] == 1 || npcRows[i][4] == 2) && isNear(player, npcSprites[i].x, npcSprites[i].y)) {
                nearNpcIndex = i;
                return;
            }
        }
    }

    public final void findNearItem() {
        // Only closed loot (state 1) can be opened.
        nearLootIndex = -1;
        for (int i = lootRows.length - 1; i >= 0; --i) {
            if (lootRows[i][2] == 1 && isNear(player, lootSprites[i].x, lootSprites[i].y)) {
                nearLootIndex = i;
                return;
            }
        }
    }

    public final boolean hitsEntity(Unit unit) {
        // Solid things: NPC and group-three rows whose column 4 is 1 or 3, and closed loot.
        // Group-two rows never block.
        for (int i = npcRows.length - 1; i >= 0; --i)
            if ((npcRows[i][4] == 1 || npcRows[i][4] == 3) && hitsCell(unit, npcRows[i][0], npcRows[i][1]))
                return true;
        for (int j = groupThreeRows.length - 1; j >= 0; --j)
            if ((groupThreeRows[j][4] == 1 || groupThreeRows[j][4] == 3) && hitsCell(unit, groupThreeRows[j][0], groupThreeRows[j][1]))
                return true;
        for (int k = lootRows.length - 1; k >= 0; --k)
            if (lootRows[k][2] == 1 && hitsCell(unit, lootRows[k][0], lootRows[k][1]))
                return true;
        return false;
    }

    public final boolean hitsCell(Unit unit, final int col, final int row) {
        return collidesBoxes(
                unit.x + unit.bodyBox[0],unit.y + unit.bodyBox[1],unit.bodyBox[2],unit.bodyBox[3],
                col * 20, row * 20, 20, 20);
    }

    public final boolean hitsZone(Unit unit, final byte[] zone) {
        // The zone box is the cell origin plus an offset and size from boxTable, selected by
        // zone[2].
        final int x1 = zone[0] * 20 + boxTable[zone[2]][0];
        final int y1 = zone[1] * 20 + boxTable[zone[2]][1];
        final byte w = boxTable[zone[2]][2];
        final byte h = boxTable[zone[2]][3];
        return collidesBoxes(
                unit.x + unit.bodyBox[0],
                unit.y + unit.bodyBox[1],
                unit.bodyBox[2],
                unit.bodyBox[3], x1, y1, w, h);
    }

    public final void checkTriggers() {
        if (Game.isBusy() && Game.skipEvents)
            return;
        if (!autoSave)
            return;
        // Only rows whose flag at index 5 is 0 fire; the highest matching index wins, and the
        // trigger is handled later through sceneState = 5.
        for (int i = exitZones.length - 1; i >= 0; --i) {
            if (exitZones[i][5] == 0 && hitsZone(player, exitZones[i])) {
                sceneState = 5;
                actionIndex = (byte) i;
                return;
            }
        }
    }

    private void faceTowardZone(final byte zoneIndex, final byte[][] zones) {
        // Zone type 1 faces down (1), 2 up (0), 3 right (3) and 4 left (2), and the player stands
        // one tile in that direction from the zone cell centre. Type 0 keeps the current facing.
        if (zones[zoneIndex][2] != 0)
            player.direction = (byte) ((zones[zoneIndex][2] - 1) / 2 * 2 + 1 + zones[zoneIndex][2] % 2 - 1);
        final int[][] cellOffsets = {
                { 0, -20 },
                { 0, 20 },
                { -20, 0 },
                { 20, 0 }
        };
        player.x = zones[zoneIndex][0] * 20 + 10 + cellOffsets[player.direction][0];
        player.y = zones[zoneIndex][1] * 20 + 10 + cellOffsets[player.direction][1];
    }

    private int manhattanDistance(Unit a, Unit b) {
        // Sum of the axis distances, used for sight range checks.
        return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
    }

    public final boolean canPass(Unit unit,Unit target,int type,int distance) {
        // A distance of -1 turns the check off. Otherwise the unit steps toward target along one
        // axis (type 0 is x, anything else is y) until it is closer than the distance.
        if (distance != -1) {
            if (type == 0) {
                if (Math.abs(unit.x - target.x) < distance)
                    return true;
                if (target.x > unit.x)
                    tryStep(unit, 3);
                else
                    tryStep(unit, 2);
            } else {
                if (Math.abs(unit.y - target.y) < distance)
                    return true;
                if (target.y > unit.y)
                    tryStep(unit, 1);
                else
                    tryStep(unit, 0);
            }
            return false;
        }
        return true;
    }

    public final boolean moveTowardPoint(Unit unit, final int x, final int y) {
        // Moves along x until within 4 pixels, then along y. Returns true on arrival or when
        // tryStep reports a stop.
        if (Math.abs(unit.x - x) < 4) {
            if (Math.abs(unit.y - y) < 4)
                return true;
            if (y > unit.y)
                return tryStep(unit, 1);
            return tryStep(unit, 0);
        } else {
            if (x > unit.x)
                return tryStep(unit, 3);
            return tryStep(unit, 2);
        }
    }

    // tests the decimal digit picked by the unit's stat ratio
    public final boolean checkBitFlag(final Unit unit, final byte[] array) {
        // The HP fraction hp * 9 / max picks one of nine decimal digits across columns 4 to 6.
        // Half HP gives 4, the tens digit of column 5. Full HP gives 9, which reads the same digit
        // as 8.
        switch (unit.stats[15] * 9 / unit.stats[16]) {
            case 0:
                if (array[4] / 100 != 0)
                    return true;
                return false;
            case 1:
                if (array[4] % 100 / 10 != 0)
                    return true;
                return false;
            case 2:
                if (array[4] % 100 % 10 != 0)
                    return true;
                return false;
            case 3:
                if (array[5] / 100 != 0)
                    return true;
                return false;
            case 4:
                if (array[5] % 100 / 10 != 0)
                    return true;
                return false;
            case 5:
                if (array[5] % 100 % 10 != 0)
                    return true;
                return false;
            case 6:
                if (array[6] / 100 != 0)
                    return true;
                return false;
            case 7:
                if (array[6] % 100 / 10 != 0)
                    return true;
                return false;
            case 8:
                if (array[6] % 100 % 10 != 0)
                    return true;
                return false;
            case 9:
                if (array[6] % 100 % 10 != 0)
                    return true;
                return false;
            default:
                return true;
        }
    }

    public final boolean withinRange(Unit unit, Unit target, int max, int min) {
        // check if based on distance isRange is satisfied
        if (max == -1)
            return true;
        // Tests the longer and shorter axis separately: max 60 and min 20 accept dx 50, dy 10.
        final int dx = Math.abs(unit.x - target.x), dy = Math.abs(unit.y - target.y),
                longSide = Math.max(dx, dy), shortSide = Math.min(dx, dy);
        if (longSide < max && shortSide < min)
            return true;
        return false;
    }

    public final boolean tryStep(Unit unit, final int dir) {
        // Immobile units report arrival at once. The first call in a new direction only switches
        // the walk animation and returns false.
        if (unit.moveSpeed == 0)
            return true;
        unit.direction = (byte) dir;
        if (unit.animation != walkAnims[dir]) {
            unit.actionState = 1;
            unit.setAnimation(walkAnims[dir]);
            return false;
        }
        return tryMoveDir(unit, dir);
    }

    public final void faceToward(Unit unit, Unit target) {
        if (Math.abs(unit.x - target.x) < Math.abs(unit.y - target.y)) {
            // facingAxis records the axis faced: 0 for vertical, 1 for horizontal. Ties go to the
            // horizontal axis.
            unit.facingAxis = 0;
            if (target.y > unit.y)
                unit.direction = 1;
            else
                unit.direction = 0;
        } else {
            unit.facingAxis = 1;
            if (target.x > unit.x)
                unit.direction = 3;
            else
                unit.direction = 2;
        }
    }

    public final boolean moveUnitDirection(Sprite sprite, int tiles, int dir, int speed, boolean turn) {
        // This works on 20-pixel tiles. Directions are 0 up, 1 down, 2 left, 3 right, and tiles is a
        // distance in tiles from the sprite's current cell.
        int cellX = sprite.x / 20;
        int cellY = sprite.y / 20;
        if (dir == 1) {
            return this.moveUnitToCell(sprite, cellX, cellY + tiles, 0, speed, turn);
        }
        if (dir == 0) {
            return this.moveUnitToCell(sprite, cellX, cellY - tiles, 0, speed, turn);
        }
        if (dir == 2) {
            return this.moveUnitToCell(sprite, cellX - tiles, cellY, 0, speed, turn);
        }
        if (dir == 3) {
            return this.moveUnitToCell(sprite, cellX + tiles, cellY, 0, speed, turn);
        }
        return true;
    }
    public final boolean moveUnitToCell(Sprite sprite, int cellX, int cellY, int pathStyle, int speed, boolean turn) {
        // The target is fixed on the first call and cleared on arrival, so later calls with a
        // different cell still head to the first target until it is reached.
        if (sprite.targetPos == null) {
            sprite.targetPos = new short[]{(short)(cellX * 20 + 10), (short)(cellY * 20 + 20)};
        }
        // The player is set to walking while scripted movement runs.
        if (sprite == player) {
            player.actionState = 1;
        }
        if (pathStyle == 0) {
            if (sprite.x != sprite.targetPos[0]) {
                // The step is clamped to the remaining distance, so the sprite lands exactly on
                // the target pixel.
                speed = Math.min(speed, Math.abs(sprite.targetPos[0] - sprite.x));
                if (sprite.targetPos[0] > sprite.x) {
                    this.stepSpriteDirection(sprite, 3, speed, turn);
                } else {
                    this.stepSpriteDirection(sprite, 2, speed, turn);
                }
                return false;
            }
            if (sprite.y != sprite.targetPos[1]) {
                speed = Math.min(speed, Math.abs(sprite.targetPos[1] - sprite.y));
                if (sprite.targetPos[1] > sprite.y) {
                    this.stepSpriteDirection(sprite, 1, speed, turn);
                } else {
                    this.stepSpriteDirection(sprite, 0, speed, turn);
                }
                return false;
            }
            sprite.targetPos = null;
            this.updateSpriteFacing(sprite, sprite.direction);
            return true;
        }
        // A non-zero pathStyle never moves the sprite and always reports not arrived.
        return false;
    }
    public final void stepSpriteDirection(Sprite sprite, int dir, int distance, boolean turn) {
        // With turn on, the first frame in a new direction only changes the animation and the
        // sprite does not move.
        if (turn && !this.turnSpriteFrame(sprite, dir)) {
            return;
        }
        if (dir == 0) {
            sprite.moveBy(0, -distance);
        } else if (dir == 1) {
            sprite.moveBy(0, distance);
        } else if (dir == 2) {
            sprite.moveBy(-distance, 0);
        } else {
            sprite.moveBy(distance, 0);
        }
    }
    private boolean updateSpriteFacing(Sprite sprite, int dir) {
        byte[] anims;
        if (sprite == player) {
            player.actionState = 0;
        }
        if (sprite == player) {
            anims = this.standAnims;
        } else {
            // Non-player sprites use animation 0 facing up and 1 for every other direction.
            byte[] otherAnims = new byte[4];
            otherAnims[1] = 1;
            otherAnims[2] = 1;
            otherAnims[3] = 1;
            anims = otherAnims;
        }
        sprite.direction = (byte)dir;
        if (sprite.animation != anims[dir]) {
            sprite.setAnimation(anims[dir]);
            return false;
        }
        return true;
    }
    private boolean turnSpriteFrame(Sprite sprite, int dir) {
        byte[] anims;
        if (sprite == player) {
            anims = this.walkAnims;
        } else {
            byte[] otherAnims = new byte[4];
            otherAnims[1] = 1;
            otherAnims[2] = 1;
            otherAnims[3] = 1;
            anims = otherAnims;
        }
        if (sprite.animation != anims[dir]) {
            sprite.direction = (byte)dir;
            sprite.setAnimation(anims[dir]);
            return false;
        }
        return true;
    }
    private boolean advanceMovePath(int slot) {
        // Heads to the pair at the cursor. On arrival the cursor moves 2, so a 6-byte path visits
        // (byte 2, byte 3) then (byte 4, byte 5) and ends with the cursor at 4.
        if (this.movePaths[slot] != null && this.movePaths[slot][0] + 2 < this.movePaths[slot].length && this.moveUnitToCell(this.npcSprites[slot], this.movePaths[slot][2 + this.movePaths[slot][0]], this.movePaths[slot][3 + this.movePaths[slot][0]], 0, this.movePaths[slot][1], false)) {
            this.movePaths[slot][0] = (byte)(this.movePaths[slot][0] + 2);
            if (this.movePaths[slot][0] + 2 >= this.movePaths[slot].length) {
                // At the end, the slot values take the last pair reached, and movingNpcIndex is
                // cleared.
                this.moveObject(slot, this.movePaths[slot][2 + this.movePaths[slot][0] - 2], this.movePaths[slot][3 + this.movePaths[slot][0] - 2]);
                this.movingNpcIndex = (byte)-1;
                return true;
            }
        }
        return false;
    }
    /**
     * Here the pairs are (tiles, direction) handed to moveUnitDirection, and byte 1 is the speed.
     * It returns true when the path is used up, or at once while sceneState is 5.
     */
    private boolean advanceHeroPath() {
        if (sceneState == 5) {
            return true;
        }
        if (this.heroPath != null && this.heroPath[0] + 2 < this.heroPath.length && this.moveUnitDirection(player, this.heroPath[2 + this.heroPath[0]], this.heroPath[3 + this.heroPath[0]], this.heroPath[1], true)) {
            this.heroPath[0] = (byte)(this.heroPath[0] + 2);
            if (this.heroPath[0] + 2 >= this.heroPath.length) {
                return true;
            }
        }
        return false;
    }
    public final void updateBattle() {
        // The whole simulation freezes unless sceneState is 0 or while the player's actionState is 12.
        if (sceneState != 0) {
            return;
        }
        if (player.actionState == 12) {
            return;
        }
        int i = 0;
        while (i < 35) {
            // Counts each dead slot's respawn delay down and respawns the unit, with its summon
            // effect, when it reaches 0.
            if (this.cooldowns[i] > 0) {
                this.cooldowns[i]--;
                if (this.cooldowns[i] == 0) {
                    this.spawnUnit(i, true);
                }
            }
            ++i;
        }
        int index = 0;
        while (index < 35) {
            if (this.units[index] != null) {
                this.units[index].updateStatus();
                this.units[index].update();
                // Hit stun (actionState 4) overrides the AI until the hit animation ends.
                if (this.units[index].actionState == 4) {
                    if (this.units[index].isFinished()) {
                        this.units[index].actionState = 0;
                        this.units[index].setAnimation(this.standAnims[this.units[index].direction]);
                    }
                } else {
                    int roll;
                    int skill;
                    // Unit states: 0 summon, 1 chase, 2 melee, 3 idle, 5 wind-up, 6 after firing,
                    // 7 retreat, 8 dying, 9 wander, 10 decide.
                    switch (this.units[index].state) {
                        case 0: {
                            if (this.guards[index] == null) {
                                this.units[index].state = 10;
                                break;
                            }
                            this.guards[index].update();
                            if (!this.guards[index].isFinished()) break;
                            this.guards[index] = null;
                            this.units[index].state = 10;
                            break;
                        }
                        case 2: {
                            if (this.units[index].isFinished()) {
                                // Units of sprite set 14 vanish after one melee attack.
                                if (this.units[index].spriteSet == 14) {
                                    this.units[index] = null;
                                    break;
                                }
                                this.units[index].state = 1;
                                this.units[index].actionState = 0;
                                this.units[index].setAnimation(this.standAnims[this.units[index].direction]);
                            }
                            // Melee hits are tested every frame of the attack animation with skill
                            // 8, so performSkillAttack's 20-frame gap applies.
                            this.unitAttackHero(this.units[index], 8);
                            break;
                        }
                        case 9: {
                            this.units[index].stateTicks++;
                            if (this.moveTowardPoint(this.units[index], this.units[index].targetPos[0], this.units[index].targetPos[1]) || this.units[index].stateTicks > 60) {
                                this.units[index].stateTicks = 0;
                                this.units[index].state = 10;
                            }
                            // Keep wandering while the hero is out of range; otherwise start chasing
                            if (this.manhattanDistance(player, this.units[index]) >= this.units[index].sightRange && this.units[index].sightRange != -1) break;
                            this.units[index].state = 1;
                            break;
                        }
                        case 10: {
                            // In the decide state, a 60% chance leads to idling; otherwise the
                            // unit picks a wander point.
                            if (Game.chance(60)) {
                                this.units[index].stateTicks = 0;
                                this.units[index].state = 3;
                                this.units[index].actionState = 0;
                                this.units[index].setAnimation(this.standAnims[this.units[index].direction]);
                                break;
                            }
                            if (this.units[index].targetPos == null) {
                                // The first decision records the unit's position in slots 2 and 3,
                                // so each wander point is within 25 pixels of that spot.
                                this.units[index].targetPos = new short[]{0, 0, (short)this.units[index].x, (short)this.units[index].y};
                            }
                            this.units[index].targetPos[0] = (short)(this.units[index].targetPos[2] + Game.random(-25, 25));
                            this.units[index].targetPos[1] = (short)(this.units[index].targetPos[3] + Game.random(-25, 25));
                            this.units[index].stateTicks = 0;
                            this.units[index].state = 9;
                            this.units[index].actionState = 0;
                            this.units[index].setAnimation(this.standAnims[this.units[index].direction]);
                            break;
                        }
                        case 7: {
                            this.units[index].stateTicks++;
                            this.tryMoveDir(this.units[index], this.units[index].direction);
                            // Retreat runs for retreatTicks+1 updates, then the unit falls back to
                            // choosing what to do next.
                            if (this.units[index].stateTicks <= this.units[index].retreatTicks) break;
                            this.units[index].stateTicks = 0;
                            this.units[index].state = 10;
                            break;
                        }
                        case 6: {
                            if (this.units[index].isFinished()) {
                                this.units[index].state = 1;
                                this.units[index].actionState = 0;
                                this.units[index].setAnimation(this.standAnims[this.units[index].direction]);
                            }
                            this.unitAttackHero(this.units[index], 8);
                            break;
                        }
                        case 5: {
                            if (!this.units[index].isFinished()) break;
                            this.units[index].state = 6;
                            this.units[index].actionState = 12;
                            this.units[index].setAnimation(this.getFrameIndex(index) + 3);
                            this.fireWeapon(index, this.units[index].skillTable[this.units[index].skillIndex][0]);
                            break;
                        }
                        case 1: {
                            this.units[index].stateTicks++;
                            // A chase ends after 100 updates and the unit goes back to deciding.
                            if (this.units[index].stateTicks >= 100) {
                                this.units[index].stateTicks = 0;
                                this.units[index].state = 10;
                                this.units[index].actionState = 0;
                                this.units[index].setAnimation(this.standAnims[this.units[index].direction]);
                                break;
                            }
                            // The unit closes in along its facing axis to its reach and along the
                            // other axis to its side reach before attacking; each failed check
                            // steps it closer.
                            if (!this.canPass(this.units[index], player, this.units[index].facingAxis, this.units[index].getReach()) || !this.canPass(this.units[index], player, this.units[index].facingAxis ^ 1, this.units[index].getSideReach())) break;
                            // A unit with skillScript follows a scripted skill sequence taken from
                            // the front of the array, one entry per attack. It skips the random
                            // retreat, idle and skill roll below.
                            if (this.units[index].skillScript != null) {
                                this.units[index].choseByWeight = false;
                                this.units[index].skillIndex = this.units[index].skillScript[0];
                                this.beginAttack(index);
                                byte[] remaining = new byte[this.units[index].skillScript.length - 1];
                                System.arraycopy(this.units[index].skillScript, 1, remaining, 0, remaining.length);
                                this.units[index].skillScript = remaining;
                                if (this.units[index].skillScript.length > 0) break;
                                this.units[index].skillScript = null;
                                break;
                            }
                            // One roll of 0 to 99 decides both checks. Below retreatChance, and with
                            // the unit able to move, the unit turns around and retreats. Otherwise, below
                            // idleChance, it idles.
                            roll = Game.random(100);
                            if (roll < this.units[index].retreatChance && this.units[index].moveSpeed > 0) {
                                this.units[index].stateTicks = 0;
                                this.units[index].state = 7;
                                this.units[index].direction = oppositeDirection(this.units[index].direction);
                                this.units[index].actionState = 1;
                                this.units[index].setAnimation(this.walkAnims[this.units[index].direction]);
                                break;
                            }
                            if (roll < this.units[index].idleChance) {
                                this.units[index].stateTicks = 0;
                                this.units[index].state = 3;
                                this.units[index].actionState = 0;
                                this.units[index].setAnimation(this.standAnims[this.units[index].direction]);
                                break;
                            }
                            this.units[index].choseByWeight = true;
                            skill = 0;
                            while (skill < this.units[index].skillTable.length) {
                                // Each skill's weight is its skillTable slot 1, but only when the
                                // hero is in that skill's range and the bit flag allows it.
                                // Otherwise the weight is 0. The heaviest skill wins.
                                this.units[index].skillWeights[skill] = this.withinRange(this.units[index], player, this.units[index].skillTable[skill][2], this.units[index].skillTable[skill][3]) && this.checkBitFlag(this.units[index], this.units[index].skillTable[skill]) ? this.units[index].skillTable[skill][1] : 0;
                                ++skill;
                            }
                            this.units[index].skillIndex = (byte)largestIndex(this.units[index].skillWeights);
                            new StringBuffer().append("\u602a\u7269\u4f7f\u7528\u6280\u80fd").append(this.units[index].skillIndex).toString();
                            this.beginAttack(index);
                            break;
                        }
                        case 8: {
                            if (!this.units[index].isFinished()) break;
                            // Soul particles fly only when rewards are on.
                            if (rewardEnabled == 1) {
                                this.spawnSoulParticles(this.units[index]);
                            }
                            if (this.autoSave && this.units[index].bossFlag == 0) {
                                // When autoSave is on, ordinary units (bossFlag 0) come back after
                                // 420 updates through the cooldown loop.
                                this.cooldowns[index] = 420;
                            }
                            // Clearing the slot removes the unit from updating and drawing.
                            this.units[index] = null;
                            break;
                        }
                        case 3: {
                            this.units[index].stateTicks++;
                            // Idles for idleTicks + 1 updates, then decides again.
                            if (this.units[index].stateTicks <= this.units[index].idleTicks) break;
                            this.units[index].stateTicks = 0;
                            this.units[index].state = 10;
                            break;
                        }
                        case 4: {
                        }
                    }
                }
            }
            ++index;
        }
    }
    private void beginAttack(int index) {
        // A skill whose skillTable slot 0 is -1 is pure melee (state 2). Any other skill goes
        // through a wind-up (state 5) that fires weapon slot 0 when its animation ends.
        if (this.units[index].skillTable[this.units[index].skillIndex][0] == -1) {
            this.units[index].actionState = 2;
            this.units[index].state = 2;
            this.faceToward(this.units[index], player);
            this.units[index].setAnimation(this.getFrameIndex(index));
            return;
        }
        this.units[index].actionState = 11;
        this.units[index].state = 5;
        this.faceToward(this.units[index], player);
        this.units[index].setAnimation(this.getFrameIndex(index));
    }
    public final int getFrameIndex(int index) {
        // skillTable column 7 is the base animation of the chosen skill.
        byte kind = this.units[index].skillIndex;
        return this.frameOffsetForFacing(this.units[index].skillTable[kind][7], this.units[index].direction);
    }
    public final int frameOffsetForFacing(int base, int dir) {
        // Down uses the base, left and right the base plus 1, and up the base plus 2.
        if (dir == 0) {
            return base + 2;
        }
        if (dir == 1) {
            return base;
        }
        return base + 1;
    }
    public final void applyToAllUnits(Unit unit, int skill, int weaponType) {
        // The attack is tried on every live enemy, so one swing can hit several enemies.
        int i = 0;
        while (i < 35) {
            if (this.units[i] != null && this.units[i].state != 8) {
                this.performSkillAttack(unit, this.units[i], skill, weaponType);
            }
            ++i;
        }
    }
    public final boolean unitAttackHero(Unit unit, int skill) {
        // The hero cannot be hit during skill slot 2's special attack.
        if (this.activeSlot == 2) {
            return false;
        }
        return this.performSkillAttack(unit, player, skill, unit.tier);
    }
    public final boolean performSkillAttack(Unit unit, Unit target, int skill, int weaponType) {
        // Dead targets are ignored. Knockback uses knockbackBySkill[skill] for skill of 0 or more, and
        // skillKnockback[-skill] for negative skill. The player is never pushed back.
        if (target.state == 8) {
            return false;
        }
        if (overlaps(unit, target)) {
            if (target != player && target.moveSpeed > 0) {
                target.direction = oppositeDirection(unit.direction);
                if (skill >= 0) {
                    this.tryMoveBy(target, unit.direction, this.knockbackBySkill[skill]);
                } else {
                    this.tryMoveBy(target, unit.direction, this.skillKnockback[-skill]);
                }
            }
            if (unit == player) {
                this.game.onPlayerHit();
            }
            // High-tier hits (8 and up) land only once per 20 frames and always stagger the
            // target, whatever its boss flag.
            if (skill >= 8) {
                if (this.battleState == 0) {
                    this.battleState = 20;
                    target.actionState = 4;
                    target.setAnimation(this.hitFrames[target.direction]);
                    this.resolveDamage(unit, target, skill, weaponType);
                }
            } else {
                // Only ordinary units (bossFlag 0) flinch. Others take damage without the hit
                // animation.
                if (target.bossFlag == 0) {
                    target.actionState = 4;
                    target.setAnimation(this.hitFrames[target.direction]);
                }
                this.resolveDamage(unit, target, skill, weaponType);
            }
            return true;
        }
        return false;
    }
    public final void performDirectAttack(Unit unit, Unit target, int skill, int weaponType) {
        // Applies a hit without testing overlap, for attacks that already chose their targets.
        if (target.state == 8) {
            return;
        }
        if (target.moveSpeed > 0) {
            target.direction = oppositeDirection(unit.direction);
            if (skill >= 0) {
                this.tryMoveBy(target, unit.direction, this.knockbackBySkill[skill]);
            } else {
                this.tryMoveBy(target, unit.direction, this.skillKnockback[-skill]);
            }
        }
        if (target.bossFlag == 0) {
            target.actionState = 4;
            target.setAnimation(this.hitFrames[target.direction]);
        }
        this.resolveDamage(unit, target, skill, weaponType);
    }
    private void resolveDamage(Unit unit, Unit target, int skill, int weaponType) {
        boolean crit;
        if (skill >= 8) {
            // High-tier skills deal damage only when aggression is 0 and normalMode is 1, and
            // they crit on Game.chance(3).
            if (this.aggression != 0) return;
            if (normalMode != 1) return;
            int damage = unit.stats[17] - target.stats[18];
            if (crit = Game.chance(3)) {
                damage = damage * 13 / 10;
            }
            int dealt = this.game.adjustDamageTaken(unit, target, damage, skill);
            this.showHitEffect(target, skill, weaponType, crit);
            MapScene.reduceHealth(target, dealt, crit);
            return;
        }
        int damage = 0;
        if (skill >= 0) {
            // Attack 100 against defence 40 with combo index 4 (scale 12) and a ratio of 75 gives
            // 60 * 12 * 75 / 1000 = 54.
            damage = (MapScene.player.stats[17] - target.stats[18]) * this.damageScales[skill] * this.getDefenseRatio(target, weaponType) / 1000;
        } else {
            // Negative skill numbers use stat 6 of the player instead of the attack stat, scaled
            // only by the defence ratio.
            int margin = MapScene.player.stats[6] - target.stats[18];
            damage = margin * this.getDefenseRatio(target, weaponType) / 100;
        }
        // Critical hit: +30% damage
        if (crit = Game.chance(unit.stats[19])) {
            damage = damage * 13 / 10;
        }
        int dealt = this.game.adjustDamageDealt(unit, target, damage, skill);
        this.showHitEffect(target, skill, weaponType, crit);
        MapScene.reduceHealth(target, dealt, crit);
    }
    public static final boolean changeUnitHp(Unit unit, int amount, boolean show) {
        if (show) {
            // Shows the change as a number, with different styles for loss and gain. The unit's
            // death is checked after the change.
            Game.showNumber(amount, unit.x, unit.y + unit.offsetY, 2, amount <= 0 ? 3 : 4, 0);
        }
        boolean changed = unit.changeHp(amount);
        MapScene.checkUnitDeath(unit);
        return changed;
    }
    public static final boolean changeUnitMp(Unit unit, int amount, boolean show) {
        if (show) {
            Game.showNumber(amount, unit.x, unit.y + unit.offsetY, 2, 5, 0);
        }
        return unit.changeMp(amount);
    }
    public static final boolean changeHpPercent(Unit unit, int percent, boolean show) {
        // Percent of maximum HP: 25% of 400 changes HP by 100.
        return MapScene.changeUnitHp(unit, percent * unit.stats[16] / 100, show);
    }
    public static final boolean changeMpPercent(Unit unit, int percent, boolean show) {
        return MapScene.changeUnitMp(unit, percent * unit.stats[14] / 100, show);
    }
    public static final void reduceHealth(Unit unit, int damage, boolean crit) {
        // Every hit deals at least 1 damage.
        if (damage <= 0) {
            damage = 1;
        }
        unit.stats[15] -= damage;
        Game.showNumber(damage, unit.x, unit.y + unit.offsetY, 2, crit ? 0 : 1, Game.random(2));
        MapScene.checkUnitDeath(unit);
    }
    public static final void checkUnitDeath(Unit unit) {
        if (unit.stats[15] <= 0) {
            // Rewards and the death animation apply only when heroFlag is 0. A non-zero heroFlag
            // instead sets sceneState to 22, which the draw loop still renders.
            if (unit.heroFlag == 0) {
                onMenuHit(unit.spriteSet);
                rollMonsterDrops(unit.spriteSet, unit.stats[1], unit.x, unit.y);
                gainKillExperience(player.stats[1], unit.stats[1]);
                addKillSoul(player.stats[1], unit.stats[1]);
                unit.state = 8;
                unit.actionState = 0;
                if (unit.statusEffect != null && unit.statusEffect[0] == 1) {
                    unit.playAnimation(Game.deathAnimation, 10);
                    unit.setAnimation(5);
                } else {
                    unit.playAnimation(9, 16 + Game.random(3));
                }
                // A dying unit with bossFlag 1 queues an event. When the stage check passes,
                // bossFight is cleared.
                if (unit.bossFlag == 1) {
                    Game.queueEvent(4, 12);
                    if (Game.checkStageClear()) {
                        Game.bossFight = false;
                        return;
                    }
                }
            } else {
                sceneState = 22;
                eventCode = 0;
                player.setAnimation(104);
            }
        }
    }
    public final short getDefenseRatio(Unit unit, int weaponType) {
        // Skill 4 ignores resistance. Other skills are reduced by stats[7+weaponType] percent, so 25 gives
        // a ratio of 75.
        if (weaponType == 4) {
            return 100;
        }
        return (short)(100 - unit.stats[7 + weaponType]);
    }
    public final byte oppositeDirection(byte dir) {
        if (dir == 0) {
            return 1;
        }
        if (dir == 1) {
            return 0;
        }
        if (dir == 2) {
            return 3;
        }
        return 2;
    }
    public final void buildDrawOrder() {
        // Two fixed entries (hero and follower), 35 enemy slots and one entry per NPC row.
        this.drawOrderLength = 37 + (this.npcRows == null ? 0 : this.npcRows.length);
        this.drawOrder = new byte[this.drawOrderLength][2];
        int next = 0;
        this.drawOrder[0][0] = 1;
        this.drawOrder[next++][1] = 0;
        this.drawOrder[1][0] = 4;
        this.drawOrder[next++][1] = 0;
        byte slot = 0;
        while (slot < 35) {
            this.drawOrder[next][0] = 2;
            this.drawOrder[next++][1] = slot;
            slot = (byte)(slot + 1);
        }
        if (null != this.npcRows) {
            byte effect = 0;
            while (effect < this.npcRows.length) {
                this.drawOrder[next][0] = 3;
                this.drawOrder[next++][1] = effect;
                effect = (byte)(effect + 1);
            }
        }
    }
    public final void sortDrawOrder() {
        // Depth is re-sorted every update because actors move.
        this.sortByDepth(this.drawOrder);
    }
    public final void drawInOrder() {
        byte slot;
        int i = 0;
        this.heroDrawnFirst = false;
        // During skill slot 1 the hero is drawn before everything else, so the special attack
        // appears in front.
        if (this.activeSlot == 1 && player.actionState != 11) {
            this.heroDrawnFirst = true;
        }
        if (this.heroDrawnFirst) {
            this.drawHero(0);
        }
        // When the hero is drawn early because heroDrawnFirst is set, its kind-1 entry is skipped,
        // so it is never drawn twice.
        while (i < this.drawOrderLength) {
            if (this.drawOrder[i][0] == 1) {
                if (!this.heroDrawnFirst && this.active) {
                    this.drawHero(this.spellType);
                }
            } else if (this.drawOrder[i][0] == 2 && this.letterboxMode == 0) {
                slot = this.drawOrder[i][1];
                // Enemies are drawn only in free play or on the revive screen, so cutscenes and
                // prompts hide them.
                if (this.units[slot] != null && (sceneState == 0 || sceneState == 22)) {
                    if (this.units[slot].state == 0 && this.guards[slot] != null) {
                        this.guards[slot].draw(screenGraphics, cameraX, cameraY, 0);
                    } else {
                        this.units[slot].drawAll(screenGraphics, cameraX, cameraY);
                        if (this.units[slot].state != 8) {
                            // Sprite set 28 shows its name and HP bar at a fixed place in the top
                            // right instead of over the unit.
                            if (this.units[slot].spriteSet == 28) {
                                Game.drawOutlinedText(5, Game.monNames[this.units[slot].spriteSet], 171, 80, Graphics.BOTTOM | Graphics.RIGHT);
                                this.drawHudBar(151, 83, this.units[slot].stats[16], this.units[slot].stats[15]);
                            } else {
                                this.drawHudBar(this.units[slot].x + cameraX, this.units[slot].y + this.units[slot].barOffsetY + cameraY, this.units[slot].stats[16], this.units[slot].stats[15]);
                            }
                        }
                        this.drawEnemyShot(screenGraphics, slot);
                    }
                }
            } else if (this.drawOrder[i][0] == 3) {
                // NPCs are skipped while Game.gameState is 4.
                if (Game.gameState != 4) {
                    this.updateSpriteMove(this.drawOrder[i][1], this.npcRows, 0, this.npcSprites);
                }
            } else if (this.drawOrder[i][0] == 4 && this.followerEntry != -1) {
                this.drawFollower(this.followerEntry);
            }
            ++i;
        }
    }
    public final void swapEntries(byte[][] entries, int i, int j) {
        // Swaps row references only; the inner arrays are not copied.
        byte[] held = entries[i];
        entries[i] = entries[j];
        entries[j] = held;
    }
    // Bubble sort of the draw list by each entry's depth, stopping early once a pass makes no swap
    public final void sortByDepth(byte[][] entries) {
        for (int pass = 1; pass < entries.length; ++pass) {
            int sorted = 1;
            for (int i = 0; i < entries.length - pass; ++i) {
                if (this.getObjectY(entries[i]) > this.getObjectY(entries[i + 1])) {
                    this.swapEntries(entries, i, i + 1);
                    sorted = 0;
                }
            }
            if (sorted != 0) {
                return;
            }
        }
    }

	/**
	 * y coordinate of the object described by {kind, index}
	 */
	public final int getObjectY(byte[] desc) {
		if (desc[0] == 1) {
			return player.y;
		}
		if (desc[0] == 2) {
			// An empty enemy slot reports 0 and sorts to the front, where it draws nothing.
			if (units[desc[1]] != null) {
				return units[desc[1]].y + units[desc[1]].footOffset;
			}
		} else {
			if (desc[0] == 3) {
				return npcSprites[desc[1]].y;
			}
			if (desc[0] == 4) {
				// 10000 is returned when followerEntry is -1, which puts the value far past any
				// on-screen y.
				if (followerEntry == -1) {
					return 10000;
				}
				return followerUnit.y;
			}
		}
		return 0;
	}

	public static final void startLevelUpEffect() {
		// drawHero plays the effect over the hero until it finishes.
		levelUpEffect.setAnimation(0);
		levelUpEffectState = 1;
	}

	/**
	 * draw the hero and the effects on it
	 */
	private void drawHero(int flag) {
		if (flag == 0) {
			// A flat ellipse under the feet serves as the hero's shadow.
			screenGraphics.setColor(3485493);
			screenGraphics.fillArc(player.x - 10 + cameraX, player.y - 5 + cameraY, 20, 9, 0, 360);
			if (delayTicks > 0) {
				heroSkillEffects[0].setPosition(player.x, player.y);
				heroSkillEffects[0].draw(screenGraphics, cameraX, cameraY, 0);
			}
			if (activeSlot == 3) {
				heroSkillEffects[1].update();
				heroSkillEffects[1].setPosition(player.x, player.y);
				heroSkillEffects[1].draw(screenGraphics, cameraX, cameraY, 0);
			}
			player.drawAll(screenGraphics, cameraX, cameraY);
			if (player.actionState == 0 || player.actionState == 1) {
				drawTrail();
			}
			// boss effect
			if (levelUpEffectState == 1) {
				levelUpEffect.update();
				levelUpEffect.draw(screenGraphics, player.x + cameraX, player.y + cameraY, 0);
				if (levelUpEffect.isFinished()) {
					levelUpEffectState = 0;
				}
			}
			// animation effect last
			if (player.actionState == 11) {
				// Frame 37 is used while activeSlot is at most 1; otherwise 45 plus frameCounter.
				player.drawFrame(screenGraphics, activeSlot <= 1 ? 37 : 45 + frameCounter, player.x + cameraX, player.y + cameraY, 0);
			}
		} else {
			player.drawAll(screenGraphics, cameraX, cameraY);
		}
	}

	/**
	 * draw the background unit
	 */
	private void drawFollower(int kind) {
		// Draws the follower unit where updateFollower last placed it.
		followerUnit.drawAll(screenGraphics, cameraX, cameraY);
	}

	public final void spawnDrops() { 
		dropTick++;
		int groupIndex = game.getSkillLevelIndex(5);
		for (int g = 0; g < DropTable.dropTimes[groupIndex].length; g++) {
			// A drop happens only on the exact tick listed, so dropTick must pass each value once;
			// being a short, it eventually wraps.
			if (dropTick == DropTable.dropTimes[groupIndex][g]) {
				for (int m = 0; m < 35; m++) {
					if (items[m] == null) {
						Game.playSound(1, 3);
						// Drop positions are stored in a 240x320 space and scaled to the 176x208
						// view, then turned into world positions by subtracting the camera.
						int spawnX = 100 + ((DropTable.dropPositions[groupIndex][g << 1] * 176) / 240);
						int spawnY = -200 + ((DropTable.dropPositions[groupIndex][(g << 1) + 1] * 208) / 320);
						items[m] = new Unit(actorSheet);
						items[m].copyFrom(8, 3 + game.getSkillLevelIndex(5), spawnX - cameraX, spawnY - cameraY, player);
						items[m].direction = 2;
						break;
					}
				}
			}
		} 
	}

	private void updateItems() {
		// update items
		for (int k = 0; k < 35; k++) {
			if (items[k] != null) {
				applyToAllUnits(items[k], -1, 3);
				if (items[k].stateTicks < 10) {
					// While its stateTicks is under 10, each object falls 20 pixels and drifts 10
					// pixels left per update.
					items[k].y += 20;
					items[k].x -= 10;
				}
			}
		}
		// The skill ends when its effect animation finishes, which frees the slot and returns the
		// hero to standing.
		if (heroSkillEffects[1].isFinished()) {
			activeSlot = -1;
			startWalk();
		}
	}

	private void drawItems() {
		// Nothing is drawn during the hero's wind-up.
		if (player.actionState == 11)
			return;
		if (activeSlot == 3) {
			for (int i = 0; i < 35; i++) {
				if (items[i] == null)
					continue;
				items[i].update();
				if (items[i].isFinished())
					items[i] = null;
				else
					items[i].draw(screenGraphics, cameraX, cameraY, 0);
			}
		}
	}
	
	public final void clearEnemyShots() {
		for (int i = 0; i < 35; i++) {
			enemyShots[i] = null;
		}
	}

	public final void clearItems() {
		for (int m = 0; m < 35; m++) {
			items[m] = null;
		}
	}
	
	public final void spawnEnemyShots() {
		// skill attack interval
		shotTick++;
		// Every 15 updates a shot is spawned at each enemy within the radius. Skill level index 2
		// gives a 70-pixel radius.
		int radius = 50 + game.getSkillLevelIndex(0) * 10;
		if (shotTick == 15) {
			for (int m = 0; m < 35; m++) {
				if (this.units[m] == null)
					continue;
				if (withinRadius(player.x, player.y, radius, units[m].x, units[m].y)) {
					enemyShots[m] = new Unit(actorSheet);
					enemyShots[m].copyFrom(7, 6 + game.getSkillLevelIndex(0), units[m].x, units[m].y + units[m].footOffset,
							player);
					enemyShots[m].direction = getDirection(player.x, player.y, units[m].x,
							units[m].y);
				}
			}
			shotTick = 0;
		}
	}
	
	public final void updateEnemyShots() {
		// Each shot attacks the enemy in its own slot with skill -7. When a shot finishes the hero
		// is set back to standing.
		for (int i = 0; i < 35; i++) {
			if (enemyShots[i] != null) {
				if (this.units[i] != null)
					performSkillAttack(enemyShots[i], units[i], -7, 1);
				if (enemyShots[i].isFinished()) {
					enemyShots[i] = null;
					startWalk();
				}
			}
		}
	}

	public final byte getDirection(int fromX, int fromY, int toX, int toY) {
		byte dir;
		// The dominant axis wins, and ties go to vertical. The result is 0 when fromY > toY, 1
		// otherwise, 2 when fromX > toX on x, and 3 otherwise.
		if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
			if (fromX - toX > 0) {
				dir = 2;
			} else {
				dir = 3;
			}
		} else {
			if (fromY - toY > 0) {
				dir = 0;
			} else {
				dir = 1;
			}
		}
		return dir;
	}
	
	public final void startSpecialAttack() {
		// Created from animation set 7 at the skill's level, facing right, with the hit counter
		// restarted.
		specialAttackUnit = new Unit(actorSheet);
		specialAttackUnit.copyFrom(7, 3 + game.getSkillLevelIndex(1), 0, 0, player);
		specialAttackUnit.direction = 3;
		hitCount = 0;
	}
	
	public final void updateSpecialAttack() {
		// Counts updates and on each count listed for the skill level hits every on-screen enemy
		// directly with skill -8.
		specialAttackUnit.update();
		hitCount++;
		int level = game.getSkillLevelIndex(1);
		for (int z = DropTable.hitFrames[level].length - 1; z >= 0; z--) {
			if (hitCount == DropTable.hitFrames[level][z]) {
				for (int m = 0; m < 35; m++) {
					if (units[m] == null)
						continue;
					if (isOnScreen(units[m])) {
						performDirectAttack(player, units[m], -8, 1);
					}
				}
				break;
			}
		}
		// When the animation ends the slot is freed and the hero stands again.
		if (specialAttackUnit.isFinished()) {
			hitCount = 0;
			specialAttackUnit = null;
			activeSlot = -1;
			startWalk();
		}
	}

	private void drawEnemyShot(Graphics g, int m) {
		// Hidden during the hero's wind-up.
		if (player.actionState == 11)
			return;
		if (delayTicks > 0 && enemyShots[m] != null) {
			enemyShots[m].update();
			if (!enemyShots[m].isFinished())
				enemyShots[m].draw(g, cameraX, cameraY, 0);
		}
		if (activeSlot == 1) {
			// This dereferences units[m] and specialAttackUnit, so it must not run with activeSlot 1 for an
			// empty slot or before startSpecialAttack.
			specialAttackUnit.draw(g, cameraX + units[m].x, cameraY + units[m].y + units[m].offsetY, 0);
			specialAttackUnit.draw(g, cameraX + player.x, cameraY + player.y, 0);
		}
	}
	
	//------------------ effect
	public final void initSparks() { 
		// All 12 sparks share the actor sheet's animation set 9. A free spark has animation -1.
		for (int i = 0; i < 12; i++) {
			sparks[i] = new Sprite(actorSheet, 9);
		}
	}

	/**
	 * show hit effect on a unit
	 * 
	 * @param target unit that was hit
	 * @param flag play the extra effect at a fixed screen position
	 */
	public final void showHitEffect(Unit target, int multiple, int weaponType, boolean flag) {
		int vIndex = 0;
		if (flag) {
			// A crit also flashes a spark at the screen centre (88, 104), converted to world
			// space.
			addSpark(88 - cameraX, 104 - cameraY, 9);
			Game.playSound(1, 2);
		}
		// The hit spark is picked by tier: 15 for high-tier hits, 6 to 8 for weapon type 4, 0 to 2
		// for types 2 and up, 3 to 5 otherwise. A 30% chance adds a spark from 10 to 13.
		if (multiple >= 8) {
			vIndex = 15;
		} else {
			if (weaponType == 4) {
				vIndex = Game.random(6, 8);
			} else {
				if (weaponType >= 2) {
					vIndex = Game.random(0, 2);
				} else {
					vIndex = Game.random(3, 5);
				}
			}
		}
		addSpark(target.x, target.y + target.offsetY, vIndex);

		if (Game.chance(30)) {
			vIndex = Game.random(10, 13);
			addSpark(target.x, target.y + target.offsetY, vIndex);
		}

	}

	public final void addSpark(int x, int y, int actionNO) {
		// Takes the first free spark. With all 12 busy the spark is not shown.
		for (int i = 0; i < 12; i++) {
			if (this.sparks[i].animation != -1)
				continue;
			this.sparks[i].play(actionNO, x, y,
					Game.random(2));
			break;
		}
	}

	public final void drawSparks() {
		for (int i = 0; i < 12; i++) {
			// Sparks that are playing are advanced and drawn; free ones are skipped.
			if (this.sparks[i].animation != -1) {
				this.sparks[i].update();
				this.sparks[i].draw(screenGraphics, cameraX, cameraY, 0);
			}
		}
	}

	public final void resetBullets() {
		for (int i = 0; i < 20; i++) {
			bullets[i] = null;
			// Every slot is refilled with a fresh Unit, so the update and fire loops can read the
			// inUse flag without null checks.
			bullets[i] = new Unit(actorSheet);
		}
	}
	
	public final void updateBullets() {
		for (int i = 0; i < 20; i++) { // enemy bullet
			if (bullets[i].inUse) {
				bullets[i].update();
				// Motion styles: 1, 2 and 4 move by velocity each frame, 3 reverses at the
				// midpoint of its animation, and 5 times the return of the carried enemy.
				switch (bullets[i].motionStyle) {
				case 1:
					bullets[i].moveBy(bullets[i].velocityX, bullets[i].velocityY);
					break;
				case 2:
					bullets[i].moveBy(bullets[i].velocityX, bullets[i].velocityY);
					break;
				case 3: // reverse direction halfway through the animation
					if (bullets[i].frameIndex == bullets[i].frameCount() >> 1) {
						bullets[i].velocityX = (byte) (-bullets[i].velocityX);
						bullets[i].velocityY = (byte) (-bullets[i].velocityY);
					}
					bullets[i].moveBy(bullets[i].velocityX, bullets[i].velocityY);
					break;
				case 4:
					bullets[i].moveBy(bullets[i].velocityX, bullets[i].velocityY);
					// shadowBlinkTick is shared with style 102 and reset by style 61. At counts 15, 20 and 25
					// up to three stationary bullets are dropped in rows at y 250, 300 and 350, at
					// this bullet's x.
					shadowBlinkTick++;
					int row = -1;
					if (shadowBlinkTick == 15)
						row = 0;
					else if (shadowBlinkTick == 20)
						row = 1;
					else if (shadowBlinkTick == 25)
						row = 2;
					byte placed = 0;
					// Fills up to three free slots with stationary bullets in one row. The scan
					// covers all 20 slots, including ones before this bullet.
					for (int j = 0; row != -1 && placed < 3 && j < 20; j++) {
						if (bullets[j].inUse)
							continue;
						bullets[j].copyFrom(60, 0, bullets[i].x, 250 + row * 50, units[shadowOffset]);
						bullets[j].motionStyle = 0;
						bullets[j].removalStyle = 0;
						placed++;
					}
					break;
				case 5:
					shadowBlinkTick++;
					// After 54 frames of style 102 the carried enemy is set back at x 310 and the
					// carrier bullet ends.
					if (shadowBlinkTick == 54) {
						units[shadowOffset].x = 310;
						units[shadowOffset].offsetY -= 100;
						bullets[i].inUse = false;
					}
					break;
				}
				// ------------ check collision ----
				boolean hit = unitAttackHero(bullets[i], 9);
				// removalStyle 0 ends with the animation; 1 also ends on a hit. Any other value, such
				// as 2 from style 102, is left for the motionStyle handling to clear.
				switch (bullets[i].removalStyle) {
				case 0: // remove when the animation ends
					if (bullets[i].isFinished()) {
						bullets[i].inUse = false;
					}
					break;

				case 1: // remove on hit or when the animation ends
					if (hit || bullets[i].isFinished()) {
						bullets[i].inUse = false;
					}
					break;

				}
			}
		}
	}
	
	/**
	 * fire an enemy bullet
	 * 
	 * @param enemy enemy's serial No.
	 * @param shootStyle bullet type
	 */
	public final void fireWeapon(int enemy, int shootStyle) {
		// Takes the first free bullet slot. Volley styles continue from that slot, and the final
		// break ends the call after one style has been handled.
		for (int i = 0; i < 20; i++) { // unused bullet
			if (bullets[i].inUse) { // used
				continue;
			}
			new StringBuffer().append("发出子弹").append(shootStyle).toString();
			switch (shootStyle) {
			// Case 20 never arms the free slot bullets[i]; it only starts an action on the enemy
			// itself, using standAnims[0] and the enemy's attrs[1].
			case 20: {
				int posX = units[enemy].x;
				int posY = units[enemy].y;
				short level = units[enemy].stats[1];
				units[enemy].loadLevel(shootStyle, standAnims[0], level, posX, posY);
				break;
			}
			case 41: // straight bullet in the facing direction
				// Flies straight in the enemy's facing at 7 pixels per frame and ends on a hit or
				// when its animation ends.
				bullets[i].motionStyle = 1;
				bullets[i].direction = units[enemy].direction;
				bullets[i].velocityY = 0;
				bullets[i].velocityX = 0;
				switch (bullets[i].direction) {
				case 0:
					bullets[i].velocityY = -7;
					break;
				case 1:
					bullets[i].velocityY = 7;
					break;
				case 2:
					bullets[i].velocityX = -7;
					break;
				default:
					bullets[i].velocityX = 7;
					break;
				}
				bullets[i].removalStyle = 1;
				bullets[i].copyFrom(shootStyle, bulletFrameByDirection[units[enemy].direction], units[enemy].x,
						units[enemy].y, units[enemy]);
				break;
			case 42:
				// Aimed at the hero's current position at speed 6.
				bullets[i].copyFrom(shootStyle, 0, units[enemy].x, units[enemy].y,
						units[enemy]);
				bullets[i].motionStyle = 1;
				aimAtPlayer(units[enemy].x, units[enemy].y, i, 6);
				bullets[i].removalStyle = 1;
				break;
			case 43:
				// Appears at the hero's position, 15 pixels up, and plays out in place.
				bullets[i].copyFrom(shootStyle, 0, player.x, player.y - 15,
						units[enemy]);
				bullets[i].motionStyle = 0;
				bullets[i].removalStyle = 0;
				break;
			case 44:
				bullets[i].copyFrom(shootStyle, 0, player.x, player.y - 15,
						units[enemy]);
				bullets[i].motionStyle = 0;
				bullets[i].removalStyle = 0;
				break;
			case 47:
				// Starts 86 pixels left of the enemy and turns back at its midpoint. When the
				// skill was picked by weight, it queues scripted skills 2, 1, 2.
				bullets[i].motionStyle = 3;
				bullets[i].copyFrom(shootStyle, 0, units[enemy].x - 86, units[enemy].y,
						units[enemy]);
				aimAtPlayer(units[enemy].x - 86, units[enemy].y, i, 10);
				bullets[i].direction = 3;
				bullets[i].removalStyle = 0;
				if (units[enemy].choseByWeight)
					units[enemy].skillScript = new byte[] { 2, 1, 2 };
				break;
			
			case 48: // six bullets from fixed points
				// Fills up to six free slots with stationary bullets at fixed world points, three
				// facing down and three facing up.
				int countInner = 0;
				short[][] fixedPoints = new short[][] { { 220, 300 - 150, 1 },
						{ 220, 300 - 90, 1 },
						{ 220, 300 - 30, 1 }, { 420, 300 - 150, 0 },
						{ 420, 300 - 90, 0 }, { 420, 300 - 30, 0 } };
				for (; i < 20 && countInner < fixedPoints.length; i++) {
					if (bullets[i].inUse)
						continue;
					bullets[i].motionStyle = 0;
					bullets[i].removalStyle = 0;
					bullets[i].direction = (byte) fixedPoints[countInner][2];
					bullets[i].copyFrom(shootStyle, frameOffsetForFacing(0, fixedPoints[countInner][2]), fixedPoints[countInner][0], fixedPoints[countInner][1],
							units[enemy]);
					countInner++;
				}
				break;
			case 49: //triple bullet
				// Fans three bullets out at (-5, 3), (0, 6) and (5, 3) pixels per frame.
				countInner = 0;
				byte[][] tripleSteps = new byte[][] { { -5, 3 },
						{ 0, 6 }, { 5, 3 } };
				for (; i < 20 && countInner < tripleSteps.length; i++) {
					if (bullets[i].inUse)
						continue;
					bullets[i].motionStyle = 1;
					bullets[i].velocityX = tripleSteps[countInner][0];
					bullets[i].velocityY = tripleSteps[countInner][1];
					bullets[i].removalStyle = 1;
					bullets[i].copyFrom(shootStyle, bulletFrameByDirection[units[enemy].direction],
							units[enemy].x, units[enemy].y, units[enemy]);
					countInner++;
				}
				break;
			case 100: // teleport to a new position
				short[] teleportSpots = new short[] { 220, 100, 360, 200, 240, 240, 400, 240 };
				// Picks one of four fixed positions at random and moves the enemy there, using no
				// bullet.
				int randPos = (Game.random((teleportSpots.length / 2)))*2;
				units[enemy].x = teleportSpots[randPos];
				units[enemy].y = teleportSpots[randPos + 1];
				break;
			case 101:
				// When spawnMinions adds nothing, the four-side volley fires instead.
				if (!spawnMinions(enemy, 12, 4)) {
					fireWeapon(enemy, 56);
				}
				break;
			case 102:
				// Style 102 carries the enemy: shadowOffset remembers which enemy and shadowBlinkTick counts frames
				// until updateBullets case 5 moves it back at 54 frames. The bodyOffset change of
				// +100 here is undone by -100 there, so the two must stay paired.
				bullets[i].inUse = true;
				bullets[i].motionStyle = 5;
				bullets[i].removalStyle = 2;
				bullets[i].copyFrom(61, 0, 0, -40, units[enemy]);
				bullets[i].velocityY = 0;
				bullets[i].velocityX = 0;
				shadowOffset = enemy;
				shadowBlinkTick = 0;
				units[shadowOffset].x = player.x;
				units[shadowOffset].offsetY += 100;
				break;

			case 103:
				// Mirror of style 47, starting 86 pixels to the right and facing left.
				bullets[i].motionStyle = 3;
				bullets[i].copyFrom(47, 0, units[enemy].x + 86, units[enemy].y,
						units[enemy]);
				aimAtPlayer(units[enemy].x + 86, units[enemy].y, i, 10);
				bullets[i].removalStyle = 0;
				bullets[i].direction = 2;
				break;

			case 104:
				// Aimed from 20 pixels above the enemy. A weighted pick queues two scripted uses
				// of skill 0.
				bullets[i].copyFrom(62, 0, units[enemy].x,
						units[enemy].y - 20, units[enemy]);
				bullets[i].motionStyle = 1;
				aimAtPlayer(units[enemy].x, units[enemy].y - 20, i, 6);
				bullets[i].removalStyle = 1;
				if (units[enemy].choseByWeight)
					units[enemy].skillScript = new byte[] { 0, 0 };
				break;

			case 54:
				bullets[i].copyFrom(shootStyle, 0, player.x, player.y - 15,
						units[enemy]);
				bullets[i].motionStyle = 0;
				bullets[i].removalStyle = 0;
				break;

			case 55:
				bullets[i].copyFrom(shootStyle, 0, units[enemy].x, units[enemy].y,
						units[enemy]);
				bullets[i].motionStyle = 1;
				aimAtPlayer(units[enemy].x, units[enemy].y, i, 6);
				bullets[i].removalStyle = 1;
				break;

			case 56: // bullets from four sides
				countInner = 0;
				// Records of four bytes: offset from the hero, then velocity. The first starts 80
				// above the hero and moves down 1 pixel per frame.
				byte[] sideRecords = new byte[] { 0, -80, 0, 1, 0, 70, 0, -1,
						-70, 0, 1, 0, 70, 0, -1, 0 };
				for (; i < 20 && countInner < sideRecords.length; i++) {
					if (bullets[i].inUse)
						continue;
					bullets[i].motionStyle = 1;
					bullets[i].velocityX = sideRecords[countInner + 2];
					bullets[i].velocityY = sideRecords[countInner + 3];
					bullets[i].removalStyle = 1;
					bullets[i].copyFrom(shootStyle, 0,
							sideRecords[countInner] + player.x, sideRecords[countInner + 1]
									+ player.y,

							units[enemy]);
					countInner += 4;
				}
				break;

			case 57:
				bullets[i].copyFrom(shootStyle, 0, player.x, player.y,
						units[enemy]);
				bullets[i].motionStyle = 0;
				bullets[i].removalStyle = 0;
				break;

			case 58:
				bullets[i].copyFrom(shootStyle, 0, units[enemy].x,
						units[enemy].y + 30, units[enemy]);
				bullets[i].motionStyle = 1;
				aimAtPlayer(units[enemy].x, units[enemy].y, i, 6);
				bullets[i].removalStyle = 0;
				break;
			case 59:
				bullets[i].motionStyle = 1;
				// Falls at 10 pixels per frame from the enemy's height, lined up with the hero's
				// x.
				bullets[i].velocityY = 10;
				bullets[i].removalStyle = 0;
				bullets[i].copyFrom(shootStyle, 0, player.x, units[enemy].y,
						units[enemy]);
				break;
			case 61:
				shadowBlinkTick = 0;
				// Starts the style-4 drop with the shared counter at 0. Falling at 22 pixels per
				// frame, it leaves rows of bullets at counts 15, 20 and 25.
				bullets[i].motionStyle = 4;
				bullets[i].velocityY = 22;
				bullets[i].velocityX = 0;
				bullets[i].removalStyle = 0;
				bullets[i].copyFrom(shootStyle, 0, player.x, units[enemy].y,
						units[enemy]);
				break;
			case 62:
				bullets[i].copyFrom(shootStyle, 0, units[enemy].x,
						units[enemy].y, units[enemy]);
				bullets[i].motionStyle = 1;
				aimAtPlayer(units[enemy].x, units[enemy].y, i, 6);
				bullets[i].removalStyle = 1;
				if (units[enemy].choseByWeight) {
					units[enemy].skillScript = new byte[] { 0, 0 };
				}
				break;
			case 63:
				bullets[i].copyFrom(shootStyle, 0, units[enemy].x,
						units[enemy].y, units[enemy]);
				bullets[i].motionStyle = 0;
				bullets[i].removalStyle = 0;
				break;

			case 64:
				// Appears 100 pixels above the hero. A weighted pick queues four scripted uses of
				// skill 1.
				bullets[i].copyFrom(shootStyle, 0, player.x, player.y - 100,
						units[enemy]);
				bullets[i].motionStyle = 0;
				bullets[i].removalStyle = 0;
				if (units[enemy].choseByWeight)
					units[enemy].skillScript = new byte[] { 1, 1, 1, 1, };
				break;

			case 65: // bullets in eight directions
				countInner = 0;
				// Eight bullets fly outward from 20 pixels above the enemy, at 6 pixels per frame
				// straight or 4 per axis diagonally.
				byte[][] eightSteps = new byte[][] { { -6, 0 }, { 6, 0 },
						{ 0, 6 }, { 0, -6 },
						{ -4, -4 }, { -4, 4 },
						{ 4, 4 }, { 4, -4 } };
				for (; i < 20 && countInner < eightSteps.length; i++) {
					if (bullets[i].inUse)
						continue;
					bullets[i].motionStyle = 1;
					bullets[i].velocityX = eightSteps[countInner][0];
					bullets[i].velocityY = eightSteps[countInner][1];
					bullets[i].removalStyle = 1;
					bullets[i].copyFrom(shootStyle, 0, units[enemy].x,
							units[enemy].y - 20,
							units[enemy]);
					countInner++;
				}
				break;

			case 46:
				bullets[i].copyFrom(shootStyle, 0, player.x, player.y,
						units[enemy]);
				bullets[i].motionStyle = 0;
				bullets[i].removalStyle = 0;

				break;
			case 53: 
				bullets[i].motionStyle = 1;
				// Like style 41 at 8 pixels per frame, but it ends only when its animation ends.
				bullets[i].direction = units[enemy].direction;
				switch (bullets[i].direction) {
				case 0:
					bullets[i].velocityY = -8;
					break;
				case 1:
					bullets[i].velocityY = 8;
					break;
				case 2:
					bullets[i].velocityX = -8;
					break;
				default:
					bullets[i].velocityX = 8;
					break;
				}
				bullets[i].removalStyle = 0;
				bullets[i].copyFrom(shootStyle, bulletFrameByDirection[units[enemy].direction],
						units[enemy].x, units[enemy].y, units[enemy]);
				break;

			default:
				break;
			}
			break;
		}
	}

    // 在首领身边的空格子里召唤同类怪物
    private boolean spawnMinions(int leaderIndex, int typeId, int count) {
        // Counts existing units of the type. When exactly count are present nothing is added: with
        // count 4 and four on the field, the caller falls back.
        for (int slot = 0; count >= 0 && slot < 35; slot++) {
            if (units[slot] != null && units[slot].spriteSet == typeId) {
                count--;
            }
        }
        if (count == 0) {
            return false;
        }
        // Puts one new unit in the first free slot on the first free tile below the leader, trying
        // (0, 1), (-1, 1) and (1, 1), then returns.
        for (int slot = 0; count >= 0 && slot < 35; slot++) {
            if (units[slot] == null) {
                count--;
                int offsetX = 0;
                int offsetY = 0;
                byte[] offsets = {0, 1, -1, 1, 1, 1};
                for (int k = 0; k < offsets.length / 2; k++) {
                    int tileX = offsets[k * 2] + units[leaderIndex].x / 20;
                    int tileY = offsets[k * 2 + 1] + units[leaderIndex].y / 20;
                    // -1 marks an empty tile; tileX/tileY are not range-checked, so a leader on
                    // the map edge reaches outside cellGrid.
                    if (cellGrid[tileX][tileY] == -1) {
                        units[slot] = new Unit(actorSheet);
                        units[slot].loadLevel(typeId, standAnims[0], units[leaderIndex].stats[1], cellCenterX(tileX), cellBottomY(tileY));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void aimAtPlayer(int fromX, int fromY, int index, int speed) {
        // The shot reaches the hero in about |dx| + |dy| divided by speed frames. dx 60 and dy 30
        // at speed 6 give 15 steps and a velocity of (4, 2).
        int dx = player.x - fromX;
        int dy = player.y - fromY;
        int steps = (Math.abs(dx) + Math.abs(dy)) / speed;
        bullets[index].velocityX = (byte) (dx / steps);
        bullets[index].velocityY = (byte) (dy / steps);
    }

    public final void drawProjectiles() {
        // Only live bullets from the pool are drawn.
        for (int i = 0; i < 20; ++i) {
            if (this.bullets[i].inUse) {
                this.bullets[i].draw(MapScene.screenGraphics, MapScene.cameraX, MapScene.cameraY, 0);
            }
        }
    }

    private int largestIndex(final byte[] array) {
        // Each non-zero weight is replaced by a random roll below it, then the largest roll wins,
        // with ties going to the first. The array is changed in place, and all zero weights give
        // index 0.
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != 0) {
                array[i] = (byte) GameView.random(array[i]);
            }
        }
        byte value = 0;
        int largestIndex = 0;
        for (int j = 0; j < array.length; ++j) {
            if (array[j] > value) {
                largestIndex = j;
                value = array[j];
            }
        }
        return largestIndex;
    }

    public final void loadSoulImage() { soulImage = MainCanvas.loadImage("/soul.png"); }

    public final void clearSoulParticles() {
        // Phase 0 marks a particle as free.
        for (int n = 0; n < this.soulParticleCount; ++n) {
            this.soulParticles[n][2] = 0;
        }
    }

    public final void spawnSoulParticles(final Unit unit) {
        int numSprites = 0;
        // Fills free particles up to the pool size of 4, starting each with a random outward
        // velocity and 4 ticks of flight.
        for (int i = 0; i < this.soulParticleCount && numSprites < 5; ++i) {
            if (this.soulParticles[i][2] == 0) {
                this.soulParticles[i][0] = (short)unit.x;
                this.soulParticles[i][1] = (short)(unit.y + unit.offsetY);
                this.soulParticles[i][4] = (short)Game.random(-12, 12);
                this.soulParticles[i][5] = (short)Game.random(-12, -5);
                this.soulParticles[i][3] = 4;
                this.soulParticles[i][2] = 1;
                ++numSprites;
            }
        }
    }

    // 灵魂粒子：先向外飞散，停顿一帧，再飞向玩家
    public final void updateSoulParticles() {
        for (int i = 0; i < this.soulParticleCount; ++i) {
            if (this.soulParticles[i][2] > 0) {
                // Phase 1 flies on its velocity for 4 ticks, phase 2 pauses one tick, and phase 3
                // homes in on a point 10 pixels above the hero's feet over about a tenth of the
                // distance in ticks, ending when 2 or fewer ticks remain.
                --this.soulParticles[i][3];
                final int particlePhase = this.soulParticles[i][2];
                if (particlePhase == 1) {
                    this.soulParticles[i][0] += this.soulParticles[i][4];
                    this.soulParticles[i][1] += this.soulParticles[i][5];
                    if (this.soulParticles[i][3] <= 0) {
                        this.soulParticles[i][2] = 2;
                        this.soulParticles[i][3] = 1;
                    }
                }
                else if (particlePhase == 2) {
                    if (this.soulParticles[i][3] <= 0) {
                        this.soulParticles[i][2] = 3;
                        final int dx = player.x - this.soulParticles[i][0];
                        final int dy = player.y - 10 - this.soulParticles[i][1];
                        this.soulParticles[i][3] = (short)((Math.abs(dx) + Math.abs(dy)) / 10 - Game.random(2));
                    }
                }
                else if (particlePhase == 3) {
                    if (this.soulParticles[i][3] <= 2) {
                        this.soulParticles[i][2] = 0;
                    }
                    else {
                        // Each step divides the remaining distance by the remaining ticks, so the
                        // particle speeds up to meet the hero as he moves.
                        final int stepX = (player.x - this.soulParticles[i][0]) / this.soulParticles[i][3];
                        final int stepY = (player.y - 10 - this.soulParticles[i][1]) / this.soulParticles[i][3];
                        this.soulParticles[i][0] += (short)stepX;
                        this.soulParticles[i][1] += (short)stepY;
                    }
                }
                MapScene.screenGraphics.drawImage(this.soulImage, this.soulParticles[i][0] + MapScene.cameraX, this.soulParticles[i][1] + MapScene.cameraY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    public final void resetUnits() {
        // Unloads segments 10 to 69 of the actor sheet, which belong to enemies of the previous
        // stage, before new units load.
        for (int i = 10; i < 70; ++i) {
            this.actorSheet.unloadSegment(i);
        }
        for (int j = 0; j < 35; ++j) {
            this.units[j] = null;
        }
        // Every spawn row is spawned without a summon effect, and pending respawns are cancelled.
        for (int k = 0; k < spawnTable.length; ++k) {
            spawnUnit(k, false);
        }
        this.cooldowns = new int[35];
    }

    public final void spawnUnit(final int index, final boolean withSummon) {
        if (index >= spawnTable.length || index >= this.units.length) {
            return;
        }
        // From player level 40, a stage whose spawnCountByLevel entry is not -1 spawns all its
        // units at that level instead.
        final boolean overrideLevel = player.stats[1] >= 40 && spawnCountByLevel[this.currentStage] != -1;
        if (spawnTable[index][3] == 0) {
            return;
        }
        this.units[index] = new Unit(this.actorSheet);
        // A spawn row with level 0 is left empty.
        this.units[index].loadLevel(spawnTable[index][2], this.standAnims[this.units[index].direction], overrideLevel ? spawnCountByLevel[this.currentStage] : spawnTable[index][3], this.cellCenterX(spawnTable[index][0]), this.cellBottomY(spawnTable[index][1]));
        // With withSummon set, the unit starts in state 0 with a summon sprite played at its position;
        // otherwise it starts in state 10.
        if (withSummon) {
            this.units[index].state = 0;
            this.guards[index] = new Sprite(Game.spriteSet, 9);
            this.guards[index].play(0, this.units[index].x, this.units[index].y, 0);
        }
        else {
            this.units[index].state = 10;
        }
    }

    public final void addUnitAt(final int type, final int level, final int tileX, final int tileY, final int ambush) {
        for (int i = 0; i < 35; ++i) {
            if (this.units[i] == null) {
                (this.units[i] = new Unit(this.actorSheet)).loadLevel(type, this.standAnims[1], level, tileX * 20 + 10, tileY * 20 + 10);
                // ambush == 0 is a summon with a visual effect; anything else is an ambush that sets
                // the global ambush flag. If all 35 slots are in use nothing is added.
                if (ambush == 0) {
                    this.units[i].state = 0;
                    this.game.onSummon();
                    (this.guards[i] = new Sprite(Game.spriteSet, 9)).play(0, this.units[i].x, this.units[i].y, 0);
                    break;
                }
                this.units[i].state = 10;
                this.game.onAmbush();
                Game.ambushActive = true;
                break;
            }
        }
    }

    public final void setSpellType(final int type) {
        this.spellType = (byte)type;
        // Reloads the player from table entry type with the stand animation for the current
        // facing.
        this.player.initFromTable(type, this.standAnims[this.player.direction]);
    }

    // 记录玩家最近的六个位置，跟随者沿这条轨迹移动
    public final void setFollower(final int entry) {
        if ((this.followerEntry = (byte)entry) == -1) {
            this.followerUnit = null;
            return;
        }
        if (this.followerUnit == null) {
            this.followerUnit = new Unit(this.actorSheet);
        }
        this.followerUnit.initFromTable(entry, this.standAnims[this.player.direction]);
        (this.followerTrail = new short[18])[0 * 3]     = (short)this.player.x;
        this.followerTrail[0 * 3 + 1] = (short)this.player.y;
        this.followerTrail[0 * 3 + 2] = (short)this.player.direction;
        this.followerTrail[1 * 3]     = (short)this.player.x;
        this.followerTrail[1 * 3 + 1] = (short)this.player.y;
        this.followerTrail[1 * 3 + 2] = (short)this.player.direction;
        this.followerTrail[2 * 3]     = (short)this.player.x;
        this.followerTrail[2 * 3 + 1] = (short)this.player.y;
        this.followerTrail[2 * 3 + 2] = (short)this.player.direction;
        this.followerTrail[3 * 3]     = (short)this.player.x;
        this.followerTrail[3 * 3 + 1] = (short)this.player.y;
        this.followerTrail[3 * 3 + 2] = (short)this.player.direction;
        this.followerTrail[4 * 3]     = (short)this.player.x;
        this.followerTrail[4 * 3 + 1] = (short)this.player.y;
        this.followerTrail[4 * 3 + 2] = (short)this.player.direction;
        this.followerTrail[5 * 3]     = (short)this.player.x;
        this.followerTrail[5 * 3 + 1] = (short)this.player.y;
        this.followerTrail[5 * 3 + 2] = (short)this.player.direction;
    }

    public final void updateFollower() {
        if (this.followerEntry == -1) {
            return;
        }
        // The follower stands on the oldest entry. The trail only advances while the player walks,
        // so the follower stays five walking updates behind and stops when the player stops.
        this.followerUnit.x = this.followerTrail[0];
        this.followerUnit.y = this.followerTrail[1];
        this.followerUnit.direction = (byte)this.followerTrail[2];
        if (this.player.actionState == 1) {
            this.followerTrail[15] = (short)this.player.x;
            this.followerTrail[16] = (short)this.player.y;
            this.followerTrail[17] = (short)this.player.direction;
            final short[] shifted = new short[this.followerTrail.length - 3];
            System.arraycopy(this.followerTrail, 3, shifted, 0, shifted.length);
            System.arraycopy(shifted, 0, this.followerTrail, 0, shifted.length);
        }
        byte anim = 0;
        // The follower copies walking or standing from the player; in other states it plays
        // animation 0.
        if (this.player.actionState == 1) {
            anim = this.walkAnims[this.followerUnit.direction];
        }
        else if (this.player.actionState == 0) {
            anim = this.standAnims[this.followerUnit.direction];
        }
        if (this.followerUnit.animation != anim) {
            this.followerUnit.setAnimation(anim);
        }
        this.followerUnit.update();
    }

    public static final void rollMonsterDrops(final int type, final int level, final int x, int y) {
        // With drops turned off (normalMode 0) nothing drops. Sprite sets 24, 28 and 30 drop lower
        // to match their larger bodies.
        if (normalMode == 0) {
            return;
        }
        if (type == 24) {
            y += 80;
        }
        else if (type == 28) {
            y += 120;
        }
        else if (type == 30) {
            y += 10;
        }
        // In drop mode 0 the table is chosen by level tier: level 20 gives tier 1. Otherwise
        // monsters of type 22 and up use their own table.
        if (Game.dropMode == 0) {
            int tier = 0;
            if (level < 15) {
                tier = 0;
            }
            else if (level < 30) {
                tier = 1;
            }
            else {
                tier = 2;
            }
            rollDrops(DropTable.byLevel[tier], level, x, y);
        }
        else if (type >= 22) {
            rollDrops(DropTable.byMonster[type - 22], level, x, y);
        }
    }

    // 掉落表成对存放：物品编号、掉落几率
    private static void rollDrops(byte[] table, int level, int x, int y) {
        for (int i = 0; i < table.length; i += 2) {
            // Game.attrs[12] is added to every chance, so each point raises every drop chance.
            if (Game.chance(table[i + 1] + Game.attrs[12])) {
                addPickup(table[i], level, x + Game.random(-6, 6), y + Game.random(-5, 5));
            }
        }
    }

    public final void clearPickups() {
        // A new empty list replaces the old one, dropping every pickup of the previous stage.
        pickups = new Vector<>();
    }

    public static final void addPickup(int item, int level, int x, int y) {
        // Each pickup starts in phase 0 with the drop frame for its item.
        Pickup pickup = new Pickup(Game.spriteSet, 2, DropTable.frames[item] << 1, x, y, item, level);
        pickups.addElement(pickup);
    }

    public final void updatePickups() {
        // Phases: 0 waits one tick, 1 plays the drop, 2 waits on the ground and is collected
        // within 50 pixels, and -1 removes it. Uncollected pickups expire after 350 ticks in phase
        // 2.
        for (int i = pickups.size() - 1; i >= 0; i--) {
            Pickup pickup = (Pickup) pickups.elementAt(i);
            pickup.timer++;
            switch (pickup.phase) {
                case -1:
                    pickups.removeElementAt(i);
                    break;
                case 0:
                    if (pickup.timer > 1) {
                        pickup.timer = 0;
                        pickup.phase = 1;
                    }
                    break;
                case 1:
                    pickup.update();
                    if (pickup.isFinished()) {
                        pickup.setAnimation(pickup.animation + 1);
                        pickup.setLoop(0);
                        pickup.timer = 0;
                        pickup.phase = 2;
                    }
                    break;
                case 2:
                    pickup.update();
                    if (Math.abs(pickup.x - player.x) < 50 && Math.abs(pickup.y - player.y) < 50) {
                        // Collection goes through game.buyItem, and its text appears as a notice
                        // line.
                        addMessage(game.buyItem(pickup.itemType, pickup.dropLevel), Game.lastGainColor);
                        pickups.removeElementAt(i);
                    }
                    if (pickup.timer > 350) {
                        pickup.timer = 0;
                        pickup.phase = -1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void drawPickups() {
        for (int i = pickups.size() - 1; i >= 0; i--) {
            Pickup pickup = (Pickup) pickups.elementAt(i);
            switch (pickup.phase) {
                case 1:
                    pickup.draw(screenGraphics, cameraX, cameraY, 0);
                    break;
                case 2:
                    // 快消失时闪烁
                    if (pickup.timer > 300 && pickup.timer % 4 < 2) {
                        break;
                    }
                    pickup.draw(screenGraphics, cameraX, cameraY, 0);
                    break;
                default:
                    break;
            }
        }
    }

    public final void drawMessages() {
        // Shows at most the four newest notices, the newest at y 170 and each older one 16 pixels
        // higher.
        int i = noticeLabels.size() - 1;
        int shown = 0;
        while (i >= 0) {
            if (shown >= 4) {
                return;
            }
            AnimatedLabel message = (AnimatedLabel) noticeLabels.elementAt(i);
            message.draw(screenGraphics, 170 - shown * 16);
            i--;
            shown++;
        }
    }

    public final void addMessage(String text, int color) {
        AnimatedLabel message = new AnimatedLabel(text, color);
        noticeLabels.addElement(message);
    }

    public final void moveObject(int index, int x, int y) {
        // Updates both the actor's row (tiles) and its sprite.
        byte[] data = getActorRow(index);
        data[0] = (byte) x;
        data[1] = (byte) y;
        getSprite(index).setPosition(x, y);
    }

    private void updateTrail() {
        // Emits at a random point around the hero's upper body. Form 2 picks animation 19 or 20 at
        // random; other forms use 19 plus the form.
        emitTrail(Game.attrs[15] == 2 ? Game.random(2) + 19 : Game.attrs[15] + 19, player.x + Game.random(-16, 16), player.y + Game.random(-38, -8));
        recycleTrail();
    }

    private void initTrail() {
        for (int i = trailSprites.length - 1; i >= 0; i--) {
            if (trailSprites[i] == null) {
                trailSprites[i] = new Sprite(actorSheet, 9);
            }
        }
    }

    private void emitTrail(int animation, int x, int y) {
        // No trail during combos. While standing only one frame in four emits, when frameCounter %
        // 4 is 3.
        if (player.actionState == 2) {
            return;
        }
        if (player.actionState == 0 && frameCounter % 4 < 3) {
            return;
        }
        // Takes the first free slot scanning downward; with all nine busy nothing is emitted.
        for (int i = trailSprites.length - 1; i >= 0; i--) {
            if (trailSprites[i].slotState == -1) {
                trailSprites[i].play(animation, x, y, 0);
                trailSprites[i].setLoop(-1);
                trailSprites[i].slotState = 1;
                return;
            }
        }
    }

    private void recycleTrail() {
        for (int i = trailSprites.length - 1; i >= 0; i--) {
            // Finished trail sprites go back to the free state (-1).
            if (trailSprites[i].slotState == 1 && trailSprites[i].isFinished()) {
                trailSprites[i].slotState = -1;
            }
        }
    }

    private void drawTrail() {
        for (int i = trailSprites.length - 1; i >= 0; i--) {
            // Only active trail sprites are drawn, and only while the hero stands or walks.
            if (trailSprites[i].slotState == 1) {
                trailSprites[i].update();
                trailSprites[i].draw(screenGraphics, cameraX, cameraY, 0);
            }
        }
    }

    private static void addKillSoul(int playerLevel, int monsterLevel) {
        if (rewardEnabled == 0) {
            return;
        }
        // Base soul is 5 + monsterLevel/5, cut by 10% or 20% when the player is 1 or 2 levels
        // higher, and replaced by a flat 3..5 beyond that.
        int amount = 5 + monsterLevel / 5;
        int diff;
        if ((diff = playerLevel - monsterLevel) == 1) {
            // Monster level 20 gives 9. A player two levels above gets 9 * 8 / 10 = 7.
            amount = amount * 9 / 10;
        } else if (diff == 2) {
            amount = amount * 8 / 10;
        } else if (diff > 2) {
            amount = Game.random(3, 5);
        }
        Game.soul += amount;
    }

    private static void gainKillExperience(int playerLevel, int monsterLevel) {
        int diff;
        // The level gap is clamped from 0 to 5, and anything over 5 becomes 10, which leaves only
        // the random 1 to 3. Monster 10 and player 12 give 38 * 8 / 10 = 30, plus 1 to 3.
        if ((diff = playerLevel - monsterLevel) > 5) {
            diff = 10;
        } else if (diff < 0) {
            diff = 0;
        }
        int exp = (monsterLevel * 2 + 18) * (10 - diff) / 10 + Game.random(1, 3);
        player.stats[11] += exp;
        Game.showNumber(exp, player.x, player.y, 2, 2, Game.random(2));
        checkLevelUp();
    }

    public static final void addExperience(int amount) {
        // Script experience is added without any level adjustment.
        player.stats[11] += amount;
        Game.showNumber(amount, player.x, player.y, 2, 2, Game.random(2));
        checkLevelUp();
    }

    public static final void updateExpNeeded() {
        short level = player.stats[1];
        // Level 10 needs 2*100 + 1300 + 59 = 1559.
        expNeeded = 2 * level * level + 130 * level + (69 - level);
    }

    public static final void checkLevelUp() {
        // The call repeats itself, so one large award can raise several levels. Level 50 is the
        // cap, and there the experience is set to 0.
        if (player.stats[1] < 50 && player.stats[11] >= expNeeded) {
            startLevelUpEffect();
            player.stats[1]++;
            player.initPlayerStats();
            Inventory.rebuildEquipped();
            Game.applyEquipment();
            player.restoreAll();
            player.stats[11] -= expNeeded;
            updateExpNeeded();
            if (player.stats[1] >= 50) {
                player.stats[11] = 0;
            }
            new StringBuffer().append("\u5347\u7ea7\u5566------------------").append(player.stats[1]).toString();
            new StringBuffer().append("\u5f53\u524d\u7ecf\u9a8c- ---------------").append(player.stats[11]).toString();
            new StringBuffer().append("\u4e0b\u7ea7\u9700\u8981\u7ecf\u9a8c- ---------------").append(expNeeded).toString();
            checkLevelUp();
        }
    }

    private void autoUsePotions() {
        // Checked on every tenth frame count. A mana potion is used below 35% MP and a health
        // potion below 40% HP.
        if (frameCounter % 10 == 0) {
            int potion;
            if (player.stats[13] < player.stats[14] * 35 / 100 && (potion = Inventory.useManaPotion(player)) != -1) {
                addMessage(new StringBuffer().append("\u81ea\u52a8\u4f7f\u7528").append(Inventory.getName(potion)).toString(), -1);
            }
            int healthPotion;
            if (player.stats[15] < player.stats[16] * 4 / 10 && (healthPotion = Inventory.useHealthPotion(player)) != -1) {
                addMessage(new StringBuffer().append("\u81ea\u52a8\u4f7f\u7528").append(Inventory.getName(healthPotion)).toString(), -1);
            }
        }
    }

    public final boolean useSkillMana(int skill) {
        int cost = 0;
        // Skills 0 and 4 cost the player level plus 50 per skill level, and 1 and 5 plus 100 per
        // level: level 10 with skill level 2 costs 110 or 210.
        switch (skill) {
            case 0:
            case 4:
                cost = player.stats[1] + 50 * Game.skillLevels[skill];
                break;
            case 1:
            case 5:
                cost = player.stats[1] + 100 * Game.skillLevels[skill];
                break;
            default:
                break;
        }
        if (player.stats[13] >= cost) {
            // With normalMode off the skill always passes the check but costs no mana.
            if (normalMode == 1) {
                player.stats[13] -= cost;
            }
            return true;
        }
        addMessage("\u9b54\u6cd5\u503c\u4e0d\u591f", -1);
        return false;
    }

    public final boolean noUnitsLeft() {
        // True only when all 35 enemy slots are empty.
        for (int i = 0; i < 35; i++) {
            if (units[i] != null) {
                return false;
            }
        }
        return true;
    }

    public final void clearUnits() {
        for (int i = 0; i < 35; i++) {
            if (units[i] != null) {
                units[i] = null;
            }
        }
    }

    public final void applyCheat(int option) {
        // Option 0 maxes level, gear and skills and turns normalMode off. Option 1 resets to level
        // 1 with starting gear and turns it on. Options 2 and 3 switch rewards. Option 4 grants
        // and equips item 24.
        switch (option) {
            case 0:
                {
                    player.stats[1] = 50;
                    updateExpNeeded();
                    Inventory.applyItem(22, 1);
                    Inventory.applyItem(23, 1);
                    Inventory.applyItem(30, 1);
                    Inventory.equipItemByIndex(22, 0);
                    Inventory.equipItemByIndex(30, 1);
                    for (int i = 0; i < Game.skillLevels.length; i++) {
                        Game.skillLevels[i] = 3;
                    }
                    Inventory.rebuildEquipped();
                    Game.applyEquipment();
                    updateSwordSprite();
                    player.restoreAll();
                    normalMode = 0;
                    return;
                }
            case 1:
                {
                    player.stats[1] = 1;
                    updateExpNeeded();
                    Inventory.initSlots();
                    Inventory.applyItem(18, 1);
                    Inventory.equipItemByIndex(18, 0);
                    if (DropTable.flags[6] == 1 && Inventory.getCountByItem(24) <= 0) {
                        game.startEvent(4);
                    }
                    for (int i = 0; i < Game.skillLevels.length; i++) {
                        Game.skillLevels[i] = 0;
                    }
                    Inventory.rebuildEquipped();
                    Game.applyEquipment();
                    updateSwordSprite();
                    player.restoreAll();
                    normalMode = 1;
                    return;
                }
            case 2:
                rewardEnabled = 0;
                return;
            case 3:
                rewardEnabled = 1;
                return;
            case 4:
                {
                    Inventory.applyItem(24, 1);
                    Inventory.equipItemByIndex(24, 0);
                    Inventory.rebuildEquipped();
                    Game.applyEquipment();
                    updateSwordSprite();
                    player.restoreAll();
                    break;
                }
            default:
                break;
        }
    }

    public final void drawHudBar(int centerX, int y, int max, int value) {
        // A full bar is not drawn. The fill is 28 times value over max, so 30 of 120 fills 7
        // pixels.
        if (max == value) {
            return;
        }
        int filled = 28 * value / max;
        int left = centerX - 15;
        screenGraphics.setColor(2105376);
        screenGraphics.fillRect(left, y + 1, 30, 2);
        screenGraphics.fillRect(left + 1, y, 28, 4);
        screenGraphics.setColor(7540255);
        screenGraphics.fillRect(left + 1, y + 1, 28, 1);
        screenGraphics.setColor(6488338);
        screenGraphics.fillRect(left + 1, y + 2, 28, 1);
        screenGraphics.setColor(16325183);
        screenGraphics.fillRect(left + 1, y + 1, filled, 1);
        screenGraphics.setColor(11668777);
        screenGraphics.fillRect(left + 1, y + 2, filled, 1);
    }
}
