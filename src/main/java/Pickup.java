/**
 * Item dropped on the map. MapScene moves it through phase 0 (short wait), 1 (drop animation),
 * 2 (resting animation, collectable, blinks after 300 ticks, expires after 350) and -1 (removed).
 */
public final class Pickup extends Sprite {
    public int phase;
    /** Ticks spent in the current phase. */
    public int timer;
    /** Item id, as passed to Game.buyItem. */
    public int itemType;
    /** Level of the item (second argument of Game.buyItem). */
    public int dropLevel;

    public Pickup(LevelData levelData, int set, int anim, int x, int y, int itemType, int level) {
        // Pickups are never mirrored; animation anim starts at (x, y).
        super(levelData, set, anim, x, y, 0);
        this.itemType = itemType;
        this.dropLevel = level;
    }
}
