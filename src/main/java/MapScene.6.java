import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScene {
    public Graphics graphics;
    public short mapColumns;
    public short mapHeight;
    public short cameraTileX;
    public short mapPixelWidth;
    public short mapPixelHeight;
    public int drawOffsetX = 0;
    public int drawOffsetY = 0;
    public static int cameraX;
    public static int cameraY;
    public static DirectGraphics directGraphics;
    public static Graphics screenGraphics;
    public byte mapLayer = -1;
    public short spawnX;
    public short cursorY;
    public static byte battleState2;
    public byte savedMapId = -1;
    public byte mode;
    public boolean suspended;
    public byte layer = 0;
    public byte[][] enemyData;
    public byte[] buffer = new byte[72];
    public Sprite[] effects;
    public Sprite[] groupTwoSprites;
    private byte[][] movePaths;
    private byte[] heroPath;
    public boolean active = true;
    public byte phase = 0;
    public short[] eventProgress;
    public short[][] eventProgressAll;
    public byte chosenSkill;
    public Game game;
    public byte facing;
    public LevelData codec;
    public byte aggression;
    public byte bossPhase = 0;
    public Sprite focusSprite;
    public boolean focusActive;
    private static byte animTick = 0;
    private static byte bannerMode = 0;
    public static byte eventCode;
    public Overlay effectQueue = new Overlay();
    public static boolean[] keysHeld;
    public String lastMessage = null;
    public byte selectedSlot = -1;
    public Vector messages = new Vector();
    public byte activeSlot2 = -1;
    public byte unitsHidden = 0;
    public byte sortKey;
    private byte lastDirection = (byte)-1;
    public static Unit player;
    public Unit[] units = new Unit[35];
    public Sprite[] guards = new Sprite[35];
    public int[] cooldowns = new int[35];
    private byte pendingTarget = (byte)-1;
    public final byte[] frameDelays = new byte[]{5, 5, 6, 8, 8, 15, 10};
    public final byte[] skillKnockback = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public final byte[] damageScales = new byte[]{10, 10, 10, 10, 12, 15, 20, 10};
    public byte activeSlot = (byte)-1;
    public final byte[] dirSprites = new byte[]{2, 0, 1, 1};
    public final byte[] dirOffsets = new byte[]{5, 3, 4, 4};
    public final byte[] hitFrames;
    public boolean autoSave;
    public byte battleState;
    private byte[][] cachedFrames;
    public int cursorTicks;
    private boolean heroTurnNext;
    public static byte autoPlay;
    public static byte counterEnabled;
    private byte pendingDir;
    private byte bossActive;
    public final boolean moveUnitDirection(Sprite sprite, int n, int n2, int n3, boolean bl) {
        // This works on 20-pixel tiles. Directions are 0 up, 1 down, 2 left, 3 right, and n is a
        // distance in tiles from the sprite's current cell.
        int n4 = sprite.x / 20;
        int n5 = sprite.y / 20;
        if (n2 == 1) {
            return this.moveUnitToCell(sprite, n4, n5 + n, 0, n3, bl);
        }
        if (n2 == 0) {
            return this.moveUnitToCell(sprite, n4, n5 - n, 0, n3, bl);
        }
        if (n2 == 2) {
            return this.moveUnitToCell(sprite, n4 - n, n5, 0, n3, bl);
        }
        if (n2 == 3) {
            return this.moveUnitToCell(sprite, n4 + n, n5, 0, n3, bl);
        }
        // Any other direction code counts as already arrived, so a path holding a bad direction
        // moves on instead of stalling.
        return true;
    }
    public final boolean moveUnitToCell(Sprite sprite, int n, int n2, int n3, int n4, boolean bl) {
        if (sprite.targetPos == null) {
            sprite.targetPos = new short[]{(short)(n * 20 + 10), (short)(n2 * 20 + 20)};
        }
        // The pixel target is computed only on the first call and reused until arrival clears it.
        // Cell (3,2) becomes x = 3*20+10 = 70 (the column centre) and y = 2*20+20 = 60 (the bottom
        // edge of the row).
        if (sprite == player) {
            player.bonus = 1;
        }
        if (n3 == 0) {
            // X is closed first, then y, so paths are L-shaped. Each step is cut to the remaining
            // distance, so the sprite never overshoots: speed 4 with 3 px left moves 3.
            if (sprite.x != sprite.targetPos[0]) {
                n4 = Math.min(n4, Math.abs(sprite.targetPos[0] - sprite.x));
                if (sprite.targetPos[0] > sprite.x) {
                    this.stepSpriteDirection(sprite, 3, n4, bl);
                } else {
                    this.stepSpriteDirection(sprite, 2, n4, bl);
                }
                return false;
            }
            if (sprite.y != sprite.targetPos[1]) {
                n4 = Math.min(n4, Math.abs(sprite.targetPos[1] - sprite.y));
                if (sprite.targetPos[1] > sprite.y) {
                    this.stepSpriteDirection(sprite, 1, n4, bl);
                } else {
                    this.stepSpriteDirection(sprite, 0, n4, bl);
                }
                return false;
            }
            // Clearing targetPos here is what lets the next call to this method take a new cell.
            // True is returned only on the frame the sprite is already at the target, never on a
            // frame that still moved it.
            sprite.targetPos = null;
            this.updateSpriteFacing(sprite, sprite.direction);
            return true;
        }
        // A non-zero n3 never moves the sprite and always reports not arrived.
        return false;
    }
    public final void stepSpriteDirection(Sprite sprite, int n, int n2, boolean bl) {
        // When turning is requested and the facing animation has to change, this frame only
        // switches the animation. The move happens on a later call, once the animation already
        // matches.
        if (bl && !this.turnSpriteFrame(sprite, n)) {
            return;
        }
        if (n == 0) {
            sprite.moveBy(0, -n2);
        } else if (n == 1) {
            sprite.moveBy(0, n2);
        } else if (n == 2) {
            sprite.moveBy(-n2, 0);
        } else {
            sprite.moveBy(n2, 0);
        }
    }
    /**
     * Called on arrival. It resets the player's moving flag and switches to the standing animation
     * for the final direction. It returns false when the animation had to change.
     */
    private boolean updateSpriteFacing(Sprite sprite, int n) {
        byte[] byArray;
        if (sprite == player) {
            player.bonus = 0;
        }
        if (sprite == player) {
            byArray = this.dirOffsets;
        } else {
            // Sprites other than the player use animation 0 facing up and 1 for every other
            // direction.
            byte[] byArray2 = new byte[4];
            byArray2[1] = 1;
            byArray2[2] = 1;
            byArray2[3] = 1;
            byArray = byArray2;
        }
        sprite.direction = (byte)n;
        if (sprite.animId != byArray[n]) {
            sprite.setAnimation(byArray[n]);
            return false;
        }
        return true;
    }
    private boolean turnSpriteFrame(Sprite sprite, int n) {
        byte[] byArray;
        if (sprite == player) {
            byArray = this.dirSprites;
        } else {
            byte[] byArray2 = new byte[4];
            byArray2[1] = 1;
            byArray2[2] = 1;
            byArray2[3] = 1;
            byArray = byArray2;
        }
        if (sprite.animId != byArray[n]) {
            sprite.direction = (byte)n;
            sprite.setAnimation(byArray[n]);
            return false;
        }
        return true;
    }
    private boolean advanceMovePath(int n) {
        // A path is laid out as [cursor, speed, x0, y0, x1, y1, ...], with the cursor counting
        // from the first pair. The cursor moves on by 2 only when the current cell is reached.
        // With length 6, the cursor goes 0, then 2, then 4, and reaching 4 ends the path.
        if (this.movePaths[n] != null && this.movePaths[n][0] + 2 < this.movePaths[n].length && this.moveUnitToCell(this.effects[n], this.movePaths[n][2 + this.movePaths[n][0]], this.movePaths[n][3 + this.movePaths[n][0]], 0, this.movePaths[n][1], false)) {
            this.movePaths[n][0] = (byte)(this.movePaths[n][0] + 2);
            if (this.movePaths[n][0] + 2 >= this.movePaths[n].length) {
                // At the end, the slot values take the last pair reached, and activeSlot2 is
                // cleared.
                this.setSlotValues(n, this.movePaths[n][2 + this.movePaths[n][0] - 2], this.movePaths[n][3 + this.movePaths[n][0] - 2]);
                this.activeSlot2 = (byte)-1;
                return true;
            }
        }
        return false;
    }
    /**
     * Here the pairs are (tiles, direction) handed to moveUnitDirection, and byte 1 is the speed.
     * It returns true when the path is used up, or at once while battleState2 is 5.
     */
    private boolean advanceHeroPath() {
        if (battleState2 == 5) {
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
        // The whole simulation freezes unless battleState2 is 0 or while the player's bonus is 12.
        if (battleState2 != 0) {
            return;
        }
        if (player.bonus == 12) {
            return;
        }
        int n = 0;
        while (n < 35) {
            // Respawn timers count down one per update. A unit is spawned only on the exact tick
            // the count reaches 0, so a timer of 0 stays idle.
            if (this.cooldowns[n] > 0) {
                int[] nArray = this.cooldowns;
                int n2 = n;
                nArray[n2] = nArray[n2] - 1;
                if (this.cooldowns[n] == 0) {
                    this.spawnUnit(n, true);
                }
            }
            ++n;
        }
        int n3 = 0;
        while (n3 < 35) {
            if (this.units[n3] != null) {
                this.units[n3].updateStatus();
                this.units[n3].update();
                // Bonus 4 is the hit reaction. While it plays, the unit's state machine is paused,
                // and afterwards it goes back to the standing animation.
                if (this.units[n3].bonus == 4) {
                    if (this.units[n3].isAnimationDone()) {
                        this.units[n3].bonus = 0;
                        this.units[n3].setAnimation(this.dirOffsets[this.units[n3].direction]);
                    }
                } else {
                    int n4;
                    int n5;
                    switch (this.units[n3].state) {
                        case 0: {
                            if (this.guards[n3] == null) {
                                this.units[n3].state = 10;
                                break;
                            }
                            this.guards[n3].update();
                            if (!this.guards[n3].isAnimationDone()) break;
                            this.guards[n3] = null;
                            this.units[n3].state = 10;
                            break;
                        }
                        case 2: {
                            if (this.units[n3].isAnimationDone()) {
                                if (this.units[n3].typeId == 14) {
                                    this.units[n3] = null;
                                    break;
                                }
                                this.units[n3].state = 1;
                                this.units[n3].bonus = 0;
                                this.units[n3].setAnimation(this.dirOffsets[this.units[n3].direction]);
                            }
                            this.unitAttackHero(this.units[n3], 8);
                            break;
                        }
                        case 9: {
                            this.units[n3].mode++;
                            // A wander leg ends on arrival, or after 60 updates so an unreachable
                            // point never blocks the unit.
                            if (this.moveTowardPoint(this.units[n3], this.units[n3].targetPos[0], this.units[n3].targetPos[1]) || this.units[n3].mode > 60) {
                                this.units[n3].mode = 0;
                                this.units[n3].state = 10;
                            }
                            // Keep wandering while the hero is out of range; otherwise start chasing
                            if (this.manhattanDistance(player, this.units[n3]) >= this.units[n3].experience && this.units[n3].experience != -1) break;
                            this.units[n3].state = 1;
                            break;
                        }
                        case 10: {
                            // When Game.chance(60) succeeds the unit idles (state 3). Otherwise it
                            // picks a new wander point.
                            if (Game.chance(60)) {
                                this.units[n3].mode = 0;
                                this.units[n3].state = 3;
                                this.units[n3].bonus = 0;
                                this.units[n3].setAnimation(this.dirOffsets[this.units[n3].direction]);
                                break;
                            }
                            if (this.units[n3].targetPos == null) {
                                // Slots 2 and 3 keep the unit's home point, so every wander target
                                // stays within 25 px of where wandering began, not of where the
                                // unit drifted to.
                                this.units[n3].targetPos = new short[]{0, 0, (short)this.units[n3].x, (short)this.units[n3].y};
                            }
                            this.units[n3].targetPos[0] = (short)(this.units[n3].targetPos[2] + Game.randomRange(-25, 25));
                            this.units[n3].targetPos[1] = (short)(this.units[n3].targetPos[3] + Game.randomRange(-25, 25));
                            this.units[n3].mode = 0;
                            this.units[n3].state = 9;
                            this.units[n3].bonus = 0;
                            this.units[n3].setAnimation(this.dirOffsets[this.units[n3].direction]);
                            break;
                        }
                        case 7: {
                            this.units[n3].mode++;
                            this.tryMoveDir(this.units[n3], this.units[n3].direction);
                            // Retreat runs for defense+1 updates, then the unit falls back to
                            // choosing what to do next.
                            if (this.units[n3].mode <= this.units[n3].defense) break;
                            this.units[n3].mode = 0;
                            this.units[n3].state = 10;
                            break;
                        }
                        case 6: {
                            if (this.units[n3].isAnimationDone()) {
                                this.units[n3].state = 1;
                                this.units[n3].bonus = 0;
                                this.units[n3].setAnimation(this.dirOffsets[this.units[n3].direction]);
                            }
                            this.unitAttackHero(this.units[n3], 8);
                            break;
                        }
                        case 5: {
                            if (!this.units[n3].isAnimationDone()) break;
                            this.units[n3].state = 6;
                            this.units[n3].bonus = 12;
                            this.units[n3].setAnimation(this.getFrameIndex(n3) + 3);
                            this.fireWeapon(n3, this.units[n3].animTable[this.units[n3].kind][0]);
                            break;
                        }
                        case 1: {
                            this.units[n3].mode++;
                            // The chase gives up after 100 updates without landing an attack.
                            if (this.units[n3].mode >= 100) {
                                this.units[n3].mode = 0;
                                this.units[n3].state = 10;
                                this.units[n3].bonus = 0;
                                this.units[n3].setAnimation(this.dirOffsets[this.units[n3].direction]);
                                break;
                            }
                            // Both reach checks must pass, one with the unit's seed and one with
                            // the seed's low bit flipped, before any attack or retreat decision is
                            // made.
                            if (!this.canPass(this.units[n3], player, this.units[n3].randomSeed, this.units[n3].primaryReach()) || !this.canPass(this.units[n3], player, this.units[n3].randomSeed ^ 1, this.units[n3].secondaryReach())) break;
                            // A unit with keyFrames follows a scripted skill sequence taken from
                            // the front of the array, one entry per attack. It skips the random
                            // retreat, idle and skill roll below.
                            if (this.units[n3].keyFrames != null) {
                                this.units[n3].visible = false;
                                this.units[n3].kind = this.units[n3].keyFrames[0];
                                this.beginAttack(n3);
                                byte[] byArray = new byte[this.units[n3].keyFrames.length - 1];
                                System.arraycopy(this.units[n3].keyFrames, 1, byArray, 0, byArray.length);
                                this.units[n3].keyFrames = byArray;
                                if (this.units[n3].keyFrames.length > 1) break;
                                this.units[n3].keyFrames = null;
                                break;
                            }
                            // One roll of 0 to 99 decides both checks. Below attackPower, and with
                            // the unit alive, the unit turns around and retreats. Otherwise, below
                            // agility, it idles.
                            n4 = Game.random(100);
                            if (n4 < this.units[n3].attackPower && this.units[n3].hp > 0) {
                                this.units[n3].mode = 0;
                                this.units[n3].state = 7;
                                this.units[n3].direction = oppositeDirection(this.units[n3].direction);
                                this.units[n3].bonus = 1;
                                this.units[n3].setAnimation(this.dirSprites[this.units[n3].direction]);
                                break;
                            }
                            if (n4 < this.units[n3].agility) {
                                this.units[n3].mode = 0;
                                this.units[n3].state = 3;
                                this.units[n3].bonus = 0;
                                this.units[n3].setAnimation(this.dirOffsets[this.units[n3].direction]);
                                break;
                            }
                            this.units[n3].visible = true;
                            n5 = 0;
                            while (n5 < this.units[n3].animTable.length) {
                                // Each skill's weight is its animTable slot 1, but only when the
                                // hero is in that skill's range and the bit flag allows it.
                                // Otherwise the weight is 0. The heaviest skill wins.
                                this.units[n3].frameCounts[n5] = this.withinRange(this.units[n3], player, this.units[n3].animTable[n5][2], this.units[n3].animTable[n5][3]) && this.checkBitFlag(this.units[n3], this.units[n3].animTable[n5]) ? this.units[n3].animTable[n5][1] : 0;
                                ++n5;
                            }
                            this.units[n3].kind = (byte)indexOfMax(this.units[n3].frameCounts);
                            new StringBuffer().append("\u602a\u7269\u4f7f\u7528\u6280\u80fd").append(this.units[n3].kind).toString();
                            this.beginAttack(n3);
                            break;
                        }
                        case 8: {
                            if (!this.units[n3].isAnimationDone()) break;
                            // Dead units stay in their slot until the death animation ends, so
                            // they are still drawn during it.
                            if (autoPlay == 1) {
                                this.spawnEffects(this.units[n3]);
                            }
                            if (this.autoSave && this.units[n3].skillA == 0) {
                                // When autoSave is on, ordinary units (skillA 0) come back after
                                // 420 updates through the cooldown loop.
                                this.cooldowns[n3] = 420;
                            }
                            this.units[n3] = null;
                            break;
                        }
                        case 3: {
                            this.units[n3].mode++;
                            if (this.units[n3].mode <= this.units[n3].luck) break;
                            this.units[n3].mode = 0;
                            this.units[n3].state = 10;
                            break;
                        }
                        case 4: {
                        }
                    }
                }
            }
            ++n3;
        }
    }
    private void beginAttack(int n) {
        // A skill whose animTable slot 0 is -1 is pure melee (state 2). Any other skill goes
        // through a wind-up (state 5) that fires weapon slot 0 when its animation ends.
        if (this.units[n].animTable[this.units[n].kind][0] == -1) {
            this.units[n].bonus = 2;
            this.units[n].state = 2;
            this.faceToward(this.units[n], player);
            this.units[n].setAnimation(this.getFrameIndex(n));
            return;
        }
        this.units[n].bonus = 11;
        this.units[n].state = 5;
        this.faceToward(this.units[n], player);
        this.units[n].setAnimation(this.getFrameIndex(n));
    }
    public final int getFrameIndex(int n) {
        byte by;
        by = this.units[n].kind;
        return this.frameOffsetForFacing(this.units[n].animTable[by][7], this.units[n].direction);
    }
    public final int frameOffsetForFacing(int n, int n2) {
        // Frames for one action are stored as three in a row: down at base, side at base+1 and up
        // at base+2. Base 10 facing up gives 12.
        if (n2 == 0) {
            return n + 2;
        }
        if (n2 == 1) {
            return n;
        }
        return n + 1;
    }
    public final void applyToAllUnits(Unit unit, int n, int n2) {
        int n3 = 0;
        while (n3 < 35) {
            if (this.units[n3] != null && this.units[n3].state != 8) {
                this.performSkillAttack(unit, this.units[n3], n, n2);
            }
            ++n3;
        }
    }
    public final boolean unitAttackHero(Unit unit, int n) {
        // While activeSlot is 2, enemy attacks never connect.
        if (this.activeSlot == 2) {
            return false;
        }
        return this.performSkillAttack(unit, player, n, unit.tier);
    }
    public final boolean performSkillAttack(Unit unit, Unit unit2, int n, int n2) {
        // Dead targets are ignored. Knockback uses frameDelays[n] for n of 0 or more, and
        // skillKnockback[-n] for negative n. The player is never pushed back.
        if (unit2.state == 8) {
            return false;
        }
        if (overlaps(unit, unit2)) {
            if (unit2 != player && unit2.hp > 0) {
                unit2.direction = oppositeDirection(unit.direction);
                if (n >= 0) {
                    this.tryMoveBy(unit2, unit.direction, this.frameDelays[n]);
                } else {
                    this.tryMoveBy(unit2, unit.direction, this.skillKnockback[-n]);
                }
            }
            if (unit == player) {
                this.game.onPlayerHit();
            }
            // Skills 8 and up hit at most once while battleState is 0. Setting it to 20 blocks
            // further hits until something resets it.
            if (n >= 8) {
                if (this.battleState == 0) {
                    this.battleState = 20;
                    unit2.bonus = 4;
                    unit2.setAnimation(this.hitFrames[unit2.direction]);
                    this.resolveDamage(unit, unit2, n, n2);
                }
            } else {
                // Only ordinary units (skillA 0) flinch. Others take damage without the hit
                // animation.
                if (unit2.skillA == 0) {
                    unit2.bonus = 4;
                    unit2.setAnimation(this.hitFrames[unit2.direction]);
                }
                this.resolveDamage(unit, unit2, n, n2);
            }
            return true;
        }
        return false;
    }
    public final void performDirectAttack(Unit unit, Unit unit2, int n, int n2) {
        if (unit2.state == 8) {
            return;
        }
        if (unit2.hp > 0) {
            unit2.direction = oppositeDirection(unit.direction);
            if (n >= 0) {
                this.tryMoveBy(unit2, unit.direction, this.frameDelays[n]);
            } else {
                this.tryMoveBy(unit2, unit.direction, this.skillKnockback[-n]);
            }
        }
        if (unit2.skillA == 0) {
            unit2.bonus = 4;
            unit2.setAnimation(this.hitFrames[unit2.direction]);
        }
        this.resolveDamage(unit, unit2, n, n2);
    }
    private void resolveDamage(Unit unit, Unit unit2, int n, int n2) {
        boolean bl;
        if (n >= 8) {
            // High-tier skills deal damage only when aggression is 0 and counterEnabled is 1, and
            // they crit on Game.chance(3).
            if (this.aggression != 0) return;
            if (counterEnabled != 1) return;
            int n3 = unit.stats[17] - unit2.stats[18];
            if (bl = Game.chance(3)) {
                n3 = n3 * 13 / 10;
            }
            int n4 = this.game.calcSkillDamage(unit, unit2, n3, n);
            this.showHitEffect(unit2, n, n2, bl);
            MapScene.reduceHealth(unit2, n4, bl);
            return;
        }
        int n5 = 0;
        if (n >= 0) {
            // Attack 50 against defense 20 with skill 4 (scale 12) and ratio 100 gives
            // 30*12*100/1000 = 36. This path always reads the player's stats, whoever the attacker
            // is.
            n5 = (MapScene.player.stats[17] - unit2.stats[18]) * this.damageScales[n] * this.getDefenseRatio(unit2, n2) / 1000;
        } else {
            // Negative skill ids use stats[6] instead of stats[17] and have no per-skill scale.
            int n6 = MapScene.player.stats[6] - unit2.stats[18];
            n5 = n6 * this.getDefenseRatio(unit2, n2) / 100;
        }
        // Critical hit: +30% damage
        if (bl = Game.chance(unit.stats[19])) {
            n5 = n5 * 13 / 10;
        }
        int n7 = this.game.calcAttackDamage(unit, unit2, n5, n);
        this.showHitEffect(unit2, n, n2, bl);
        MapScene.reduceHealth(unit2, n7, bl);
    }
    public static final boolean applyDamageUnit(Unit unit, int n, boolean bl) {
        if (bl) {
            Game.showNumber(n, unit.x, unit.y + unit.offsetY, 2, n <= 0 ? 3 : 4, 0);
        }
        boolean bl2 = unit.changeHp(n);
        MapScene.checkUnitDeath(unit);
        return bl2;
    }
    public static final boolean applyStatusEffect(Unit unit, int n, boolean bl) {
        if (bl) {
            Game.showNumber(n, unit.x, unit.y + unit.offsetY, 2, 5, 0);
        }
        return unit.changeMp(n);
    }
    public static final boolean applyMagicDamage(Unit unit, int n, boolean bl) {
        // The amount is a percentage of stats[16]. 10 against a stats[16] of 300 gives 30.
        return MapScene.applyDamageUnit(unit, n * unit.stats[16] / 100, bl);
    }
    public static final boolean applyPhysicalDamage(Unit unit, int n, boolean bl) {
        return MapScene.applyStatusEffect(unit, n * unit.stats[14] / 100, bl);
    }
    public static final void reduceHealth(Unit unit, int n, boolean bl) {
        // Every hit takes at least 1 HP, even when defense cancels the damage.
        if (n <= 0) {
            n = 1;
        }
        unit.stats[15] -= n;
        Game.showNumber(n, unit.x, unit.y + unit.offsetY, 2, bl ? 0 : 1, Game.random(2));
        MapScene.checkUnitDeath(unit);
    }
    public static final void checkUnitDeath(Unit unit) {
        if (unit.stats[15] <= 0) {
            // Rewards and the death animation apply only when spawned is 0. A non-zero spawned
            // instead sets battleState2 to 22, which the draw loop still renders.
            if (unit.spawned == 0) {
                onMenuHit(unit.typeId);
                spawnSpellEffect(unit.typeId, unit.stats[1], unit.x, unit.y);
                gainExperience(player.stats[1], unit.stats[1]);
                addScore(player.stats[1], unit.stats[1]);
                unit.state = 8;
                unit.bonus = 0;
                if (unit.statusEffect != null && unit.statusEffect[0] == 1) {
                    unit.playAnimation(Game.deathAnimation, 10);
                    unit.setAnimation(5);
                } else {
                    unit.playAnimation(9, 16 + Game.random(3));
                }
                // A dying unit with skillA 1 queues an event. When the stage check passes,
                // bossFight is cleared.
                if (unit.skillA == 1) {
                    Game.queueEvent(4, 12);
                    if (Game.checkStageClear()) {
                        Game.bossFight = false;
                        return;
                    }
                }
            } else {
                battleState2 = 22;
                eventCode = 0;
                player.setAnimation(104);
            }
        }
    }
    public final short getDefenseRatio(Unit unit, int n) {
        // Skill 4 ignores resistance. Other skills are reduced by stats[7+n] percent, so 25 gives
        // a ratio of 75.
        if (n == 4) {
            return 100;
        }
        return (short)(100 - unit.stats[7 + n]);
    }
    public final byte oppositeDirection(byte by) {
        if (by == 0) {
            return 1;
        }
        if (by == 1) {
            return 0;
        }
        if (by == 2) {
            return 3;
        }
        // Any value other than 0, 1 or 2 maps to 2, which includes 3 mapping to 2.
        return 2;
    }
    public final void buildTurnOrder() {
        int n = 0;
        int n2 = 0;
        // The draw list has one hero entry, one boss entry, one per unit slot (35) and one per
        // effect, hence 37 plus the effect count. Each entry is [kind, index], with kinds 1 hero,
        // 4 boss, 2 unit and 3 effect.
        this.cursorTicks = 37 + this.enemyData.length;
        this.cachedFrames = new byte[this.cursorTicks][2];
        int n3 = 0;
        this.cachedFrames[0][0] = 1;
        byte[][] byArray = this.cachedFrames;
        int n4 = n3;
        n3++;
        byArray[n4][1] = 0;
        this.cachedFrames[1][0] = 4;
        byte[][] byArray2 = this.cachedFrames;
        int n5 = n3;
        n3++;
        byArray2[n5][1] = 0;
        byte by = 0;
        while (by < 35) {
            this.cachedFrames[n3][0] = 2;
            this.cachedFrames[n3++][1] = by;
            by = (byte)(by + 1);
        }
        if (null != this.enemyData) {
            byte by2 = 0;
            while (by2 < this.enemyData.length) {
                this.cachedFrames[n3][0] = 3;
                this.cachedFrames[n3++][1] = by2;
                by2 = (byte)(by2 + 1);
            }
        }
    }
    public final void sortTurnOrder() {
        this.sortByDepth(this.cachedFrames);
    }
    public final void runBattleTurn() {
        byte by;
        int n = 0;
        this.heroTurnNext = false;
        if (this.activeSlot == 1 && player.bonus != 11) {
            this.heroTurnNext = true;
        }
        if (this.heroTurnNext) {
            this.game.drawPlayer(0);
        }
        // When the hero is drawn early because heroTurnNext is set, its kind-1 entry is skipped,
        // so it is never drawn twice.
        while (n < this.cursorTicks) {
            if (this.cachedFrames[n][0] == 1) {
                if (!this.heroTurnNext && this.active) {
                    this.drawScene(this.pendingDir);
                }
            } else if (this.cachedFrames[n][0] == 2 && this.unitsHidden == 0) {
                by = this.cachedFrames[n][1];
                if (this.units[by] != null && (battleState2 == 0 || battleState2 == 22)) {
                    if (this.units[by].state == 0 && this.guards[by] != null) {
                        this.guards[by].draw(screenGraphics, cameraX, cameraY, 0);
                    } else {
                        this.units[by].paint(screenGraphics, cameraX, cameraY);
                        if (this.units[by].state != 8) {
                            // Type 28 shows its name and bar at a fixed screen spot. Every other
                            // unit gets a bar under its own position.
                            if (this.units[by].typeId == 28) {
                                Game.drawLabel(5, Game.monsterNames[this.units[by].typeId], 171, 80, 40);
                                this.drawBar(151, 83, this.units[by].stats[16], this.units[by].stats[15]);
                            } else {
                                this.drawBar(this.units[by].x + cameraX, this.units[by].y + this.units[by].skillB + cameraY, this.units[by].stats[16], this.units[by].stats[15]);
                            }
                        }
                        this.drawEnemyShot(screenGraphics, by);
                    }
                }
            } else if (this.cachedFrames[n][0] == 3) {
                if (Game.gameState != 4) {
                    this.updateSpriteMove(this.cachedFrames[n][1], this.enemyData, 0, this.effects);
                }
            } else if (this.cachedFrames[n][0] == 4 && this.bossActive != -1) {
                this.drawBoss(this.bossActive);
            }
            ++n;
        }
    }
    public final void swapEntries(byte[][] byArray, int n, int n2) {
        byte[] byArray2 = byArray[n];
        byArray[n] = byArray[n2];
        byArray[n2] = byArray2;
    }
    // Bubble sort of the draw list by each entry's depth, stopping early once a pass makes no swap
    public final void sortByDepth(byte[][] byArray) {
        // Entries of equal depth keep their order, since only a strictly greater depth swaps. That
        // keeps the draw list stable from frame to frame.
        for (int n = 1; n < byArray.length; ++n) {
            int n2 = 1;
            for (int n3 = 0; n3 < byArray.length - n; ++n3) {
                if (this.depthOf(byArray[n3]) > this.depthOf(byArray[n3 + 1])) {
                    this.swapEntries(byArray, n3, n3 + 1);
                    n2 = 0;
                }
            }
            if (n2 != 0) {
                return;
            }
        }
    }
}
