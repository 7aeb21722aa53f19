/**
 * The game's static tables: those from the data pack are filled by Game.loadData, the menus, moves,
 * tutorial scripts and skill timings are constants here.
 */
public final class DropTable {
    // ---- pause menu: four tabs and their rows; the sound row is rewritten by updateSoundLabel ----
    public static String[] menuTitles = {"信息", "装备", "技能", "系统"};
    /**
     * Rows line up with menuTitles by index, one row per tab, so both arrays must keep the same
     * length.
     */
    public static String[][] menuOptions = {
            {"地图", "任务", "帮助"},
            {"装备", "物品"},
            {"招式", "技能"},
            {"商店", "存档", "声音：开", "退出"}};

    // ---- moves page: the moves of each weapon group, with their icon and text ----
    public static byte[][] groupMembers = {{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6}};
    /**
     * One icon per row of groupMembers; groupMembers, groupIcons and groupNames are indexed by the
     * same group number, so all three hold seven entries.
     */
    public static byte[] groupIcons = {64, 65, 66, 67, 68, 69, 70};
    public static String[] groupNames = {
            "第一击：按5键攻击",
            "第二击：攻击中再按5键",
            "第三击：连续按5键",
            "第四击：连续按5键",
            "第五击：连续按5键",
            "第六击：连续按5键",
            "第七击：连续按5键"};

    // ---- tutorial scripts (op, argument) pairs: 0 presses key 1 << argument, 1 shows message
    // argument, 2 waits argument * 10 ticks; script 1 comes with the forge, 2 with the inlay and 7
    // with a scripted battle; 3 to 6 do nothing ----
    public static byte[][] eventScripts = {{1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {1, 0}};
    /**
     * Indexed by the argument of op 1; the scripts above use arguments 0 to 2.
     */
    public static String[] eventMessages = {
            "按5键攻击，7913键使用技能",
            "选择武器后按确定键锻造",
            "选择有孔的装备后按确定键镶嵌"};

    /** Bonus of each skill at levels 1 to 3; skill 0 sends its shots for 14 ticks per unit. */
    public static short[][] skillValues = {{3, 4, 5}, {0, 0, 0}, {5, 10, 15}, {5, 10, 15}, {0, 0, 0}, {0, 0, 0}, {10, 20, 30}, {5, 10, 15}, {5, 10, 15}, {10, 20, 30}, {1, 2, 3}, {5, 10, 15}};

    // ---- skill timings per skill level: ticks of the skill-5 drops with their positions in a
    // 240x320 layout, and the hit ticks of skill 1 ----
    public static byte[][] dropTimes = {{5, 15, 25}, {5, 12, 19, 26}, {5, 10, 15, 20, 25}};
    /**
     * x, y pairs, one pair per tick in dropTimes at the same level: level 1 has 3 ticks and 6
     * values, level 3 has 5 ticks and 10 values.
     */
    public static short[][] dropPositions = {
            {40, 80, 120, 100, 200, 80},
            {40, 80, 100, 100, 160, 80, 220, 100},
            {20, 80, 70, 100, 120, 80, 170, 100, 220, 80}};
    /**
     * One row per skill level, with 2, 3 and 4 hits.
     */
    public static byte[][] hitFrames = {{4, 10}, {4, 8, 12}, {4, 7, 10, 13}};

    /** Names of the speakers of scripted messages. */
    public static String[] speakerNames = {"主角", "村长", "商人"};

    // ---- tasks (chunk 7 and record 9) ----
    public static String[][] taskList;
    public static String[][] sideTasks;
    public static byte[] unlockIndex;
    public static byte unlockedCount;
    public static byte[] flags;
    /**
     * Starts empty rather than null, so its length reads as 0 until it is loaded.
     */
    public static byte[] stageStates = new byte[0];
    public static String[][] visibleTasks;

    // ---- skills (chunk 3) ----
    public static byte[][] requiredLevels;
    public static short[][] soulCosts;
    public static short[] craftSoul;
    public static String[][] skillNameTable;
    public static String[] skillTitles;

    // ---- zones (chunk 1) ----
    public static String[] zoneNames;
    public static String[] zoneAltNames;

    // ---- drops and sockets (chunks 4 to 6) ----
    public static byte[][] byLevel;
    public static byte[][] byMonster;
    public static byte[][] itemWeights;
    public static byte[] frames;
    public static byte[][] rulesE;
    public static byte[][] suffixRates;
    public static byte[] heightOffsets;
}
