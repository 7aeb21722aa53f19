/*
 * Holds one combatant, either the player or an enemy, with stats in a short array and, for
 * enemies, AI and skill data from MapScene tables. initPlayerStats and initFromTable fill base
 * values and derive attack, defense and HP (MP only for the player), and loadLevel binds a sprite
 * set and then calls initFromTable. changeHp and changeMp keep current values between 0 and the
 * maximum. Status effects are started by applyStatus, ticked by updateStatus, undone by
 * clearStatus and drawn through drawAll; these methods share statusEffect and moveSpeed.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Sprite {
    public byte moveSpeed = 7;
    public byte experience;

    public byte[] bodyBox = { -7, -9, 14, 9 };
    public byte stateTicks = 0;
    /**
     * Indexed stats: 1 is level, 15 and 16 are current and max HP, 13 and 14 are current and max
     * MP, 17 is attack and 18 is defense. Indexes 2, 3 and 4 are the bases those values are
     * derived from, and 11 is where SmsShop adds experience.
     */
    public short[] stats = new short[20];

    public byte skillIndex;

    public byte facingAxis;
    public byte[] skillScript;
    
    public byte motionStyle, removalStyle, velocityX, velocityY;
    /**
     * AI parameters; loadLevel overwrites these from tileGroupsB for sprite sets 10 to 30.
     */
    public short sightRange = 400;
    public byte retreatChance = 20;
    public byte retreatTicks = 20;
    public byte idleChance = 40;
    public byte idleTicks = 20;
    /**
     * A value of 1 makes applyStatus ignore new effects.
     */
    public byte bossFlag;
    public byte barOffsetY;
    public byte offsetY;
    public byte tier = 0;
    public byte state;
    public boolean choseByWeight;
    public byte heroFlag;
    /**
     * Rows from MapScene.tileMaps; row 0 supplies the reach values.
     */
    public byte[][] skillTable;
    /**
     * Sized to skillTable's row count by loadLevel.
     */
    public byte[] skillWeights;
    public boolean inUse = false;

    /**
     * A value of 4 lets drawWithFlip mirror the sprite when direction is 2; any other value draws
     * it unmirrored.
     */
    public byte drawVariant = 4;
    /** Action state: 0 standing, 1 walking, 2 combo attack, 4 hit, 11 skill wind-up, 12 after a skill. */
    public byte actionState;
    /** Offset from y to the feet; y is already the feet, so it stays 0. */
    public byte footOffset;
    /**
     * Null until the first applyStatus; a type of -1 means no effect is active.
     */
    public int[] statusEffect;
    public Sprite effectSprite;

    public Unit(LevelData levelData, int set) {
        super(levelData, set);
        this.facingAxis = (byte) Game.random(2);
    }
    public Unit(LevelData levelData) {
        super(levelData);
        this.facingAxis = (byte) Game.random(2);
    }
    /**
     * Max HP from level and HP base: level 1 with stats[2] of 100 gives 220 + 2 * 100 = 420; the
     * short cast keeps the low 16 bits.
     */
    public final short calcMaxHp() {
        return (short) (220 + (this.stats[1] + 1) * this.stats[2]);
    }
    /**
     * Uses half of the same growth term: level 1 with a base of 100 gives 220 + 200 / 2 = 320.
     */
    public final short calcMaxMp() {
        return (short) (220 + (this.stats[1] + 1) * this.stats[2] / 2);
    }
    /**
     * Attack has no growth at level 1 (it is 50); level 3 with a base of 8 gives 50 + 2 * 8 * 6 /
     * 10 = 50 + 9 = 59 after integer division.
     */
    public final short calcAttack() {
        return (short) (50 + (this.stats[1] - 1) * this.stats[3] * 6 / 10);
    }
    public final short calcDefense() {
        return (short) (10 + (this.stats[1] - 1) * this.stats[4] * 6 / 10);
    }
    /**
     * Level is raised to 1 if unset so the (level - 1) terms are not negative; current HP and MP
     * start at their maxima.
     */
    public final void initPlayerStats() {
        this.heroFlag = 1;
        this.offsetY = -30;
		if(this.stats[1]==0){
			this.stats[1] = 1;
		}
        // The HP base is scaled by 10 from the table; the attack and defense bases are used as
        // read.
        this.stats[2] = (short) (MapScene.tileFlags[0] * 10);
        this.stats[3] = MapScene.tileFlags[1];
       this. stats[4] = MapScene.tileFlags[2];
        
        this.stats[17] = this.calcAttack();
        this.stats[16] = this.stats[15] = this.calcMaxHp();
        this.stats[14] = this.stats[13] = this.calcMaxMp();
        this. stats[18] = this.calcDefense();
        this.stats[9] = 0;
        this. stats[7] = 0;
        this. stats[10] = 0;
        this. stats[8] = 0;
        new StringBuffer().append("M[M_P_ATK] = ").append(this.stats[3]).toString();
        new StringBuffer().append("M[M_P_HP] = ").append(this.stats[2]).toString();
        new StringBuffer().append("M[M_P_DEF] = ").append(this.stats[4]).toString();
        new StringBuffer().append("M[M_ATK]").append(this.stats[17]).toString();
        new StringBuffer().append("M[M_DEF]").append(this.stats[18]).toString();
    }
    /**
     * Enemy formulas differ from the player's: level 2 with an HP base of 30 gives 100 + 3 * 30 =
     * 190 HP, attack is 35 + (level - 1) * base and defense is 5 + (level - 1) * base. MP is not
     * set, and current HP starts full.
     */
    public final void initFromTable(int index, int level) {
        this. heroFlag = 0;
        this.stats[1] = (short) level;
        this.stats[2] = (short) (MapScene.tileGroupsA[index][0] * 10);
        this.stats[3] = MapScene.tileGroupsA[index][1];
        this.stats[4] = MapScene.tileGroupsA[index][2];
        this.stats[9] = MapScene.tileGroupsA[index][3];
        this. stats[10] = MapScene.tileGroupsA[index][5];
        this. stats[7] = MapScene.tileGroupsA[index][4];
        this. stats[8] = MapScene.tileGroupsA[index][6];
        this.stats[5] = MapScene.tileGroupsA[index][8];
        
        this.stats[17] = (short) (35 + (this.stats[1] - 1) * this.stats[3]);
        this. stats[16]
          = this. stats[15] = (short) (100 + (this.stats[1] + 1) * this.stats[2]);
        this.stats[18] = (short) (5 + (this.stats[1] - 1) * this.stats[4]);
        new StringBuffer().append("M[M_STR]").append(this.stats[12]).toString();
        new StringBuffer().append("M[M_ATK]").append(this.stats[17]).toString();
        new StringBuffer().append("M[M_DEF]").append(this.stats[18]).toString();
        new StringBuffer().append("M[M_LV]").append(this.stats[1]).toString();
    }
    public final void drawWithFlip(Graphics g, int x, int y) {
        if (this.drawVariant == 4) {
            super.draw(g, x, y, this.direction == 2 ? 1 : 0);
            return;
        }
        super.draw(g, x, y, 0);
    }
    /**
     * Sprite sets 10 to 30 also take skill and AI data from row spriteIndex - 10 of tileMaps and
     * tileGroupsB, the same row initFromTable reads. Other sets load only table stats and keep
     * their earlier skill and AI values.
     */
    public final void loadLevel(int spriteIndex, int anim, int level, int x, int y) {
        this.levelData.loadSegment(spriteIndex);
        this.spriteSet = (byte) spriteIndex;
        super.setPosition(anim, x, y, 0);
        if (spriteIndex < 10 || spriteIndex > 30) {
            this.initFromTable(spriteIndex - 10, level);
            return;
        }
        spriteIndex -= 10;
        this. skillTable = MapScene.tileMaps[spriteIndex];
        this.skillWeights = new byte[skillTable.length];
        this.moveSpeed = MapScene.tileGroupsB[spriteIndex][0];
        this.sightRange = MapScene.tileGroupsB[spriteIndex][1];
        this. retreatChance = MapScene.tileGroupsB[spriteIndex][2];
        this. retreatTicks = MapScene.tileGroupsB[spriteIndex][3];
        this.idleChance = MapScene.tileGroupsB[spriteIndex][4];
        this. idleTicks = MapScene.tileGroupsB[spriteIndex][5];
        this. bossFlag = MapScene.tileGroupsB[spriteIndex][6];
        this.barOffsetY = MapScene.tileGroupsB[spriteIndex][7];
        this. offsetY = MapScene.tileGroupsB[spriteIndex][8];
        this.initFromTable(spriteIndex, level);
    }
    /**
     * Takes the source's tier, attack and stats[5] but not its HP or level, and marks this unit as
     * in use.
     */
    public final void copyFrom(int spriteIndex, int anim, int x, int y, Unit source) {
        this.levelData.loadSegment(spriteIndex);
        this.spriteSet = (byte) spriteIndex;
        super.setPosition(anim, x, y, 0);
        this. inUse = true;
        this. tier = source.tier;
        this.stats[17] = source.stats[17];
        
        this. stats[5] = source.stats[5];
    }
    public final void drawAll(Graphics g, int x, int y) {
        super.draw(g, x, y, this.direction == 2 ? 1 : 0);
        this.drawStatusEffect(g, x, y);
    }
    /**
     * The current frame's first attribute selects the animation data row for this sprite set;
     * getAltSpriteData reads the same row from the alternate table.
     */
    public final short[] getSpriteData() {
        return this.levelData.animationData[this.spriteSet][this.levelData
          .attributeData[this.spriteSet][this.animation][this.frameIndex][0]];
    }
    public final short[] getAltSpriteData() {
        return this.levelData.altAnimationData[this.spriteSet][this.levelData
          .attributeData[this.spriteSet][this.animation][this.frameIndex][0]];
    }
    /**
     * Needs skillTable, which only loadLevel sets, for sprite sets 10 to 30.
     */
    public final byte getReach() {
        return this.skillTable[0][2];
    }
    public final byte getSideReach() {
        return this.skillTable[0][3];
    }
    /**
     * Healing at full HP returns false with no change; damage always returns true. The sum is
     * clamped, so 90 of 100 plus 30 stores 100, and 20 minus 50 stores 0.
     */
    public final boolean changeHp(int value) {
        if (value > 0 && this.stats[15] == this.stats[16]) {
            return false;
        }
        this.stats[15] += value;
        if (this.stats[15] > this.stats[16]) {
            this.stats[15] = this.stats[16];
        } else if (this.stats[15] < 0) {
            this.stats[15] = 0;
        }
        return true;
    }
    /**
     * Same rules as changeHp, applied to MP in stats[13] against stats[14].
     */
    public final boolean changeMp(int value) {
        if (value > 0 && this.stats[13] == this.stats[14]) {
            return false;
        }
        this.stats[13] += value;
        if (this.stats[13] > this.stats[14]) {
            this.stats[13] = this.stats[14];
        } else if (this.stats[13] < 0) {
            this.stats[13] = 0;
        }
        return true;
    }
    public final void restoreAll() {
        this.stats[13] = this.stats[14];
        this. stats[15] = this.stats[16];
    }
    /**
     * Changes moveSpeed, which is separate from the HP kept in stats[15].
     */
    public final void reduceSpeed(int amount) {
        this.moveSpeed -= amount;
        if (this.moveSpeed < 0) {
            this. moveSpeed = 0;
        }
    }
    /**
     * statusEffect holds type, ticks remaining, and the saved moveSpeed restored on clear; units with
     * bossFlag 1 ignore it.
     */
    public final void applyStatus(int effectType) {
        if(this.bossFlag==1) return;
        this.effectSprite = new Sprite(Game.spriteSet, 10);
        if (this.statusEffect == null) {
            this. statusEffect = new int[] { -1, 0, 0 };
        } else if (this. statusEffect[0] != -1) {
            this.clearStatus();
        }
        this.statusEffect[0] = effectType;
        switch (this. statusEffect[0]) {
            case 0:
                this.statusEffect[2] = this.moveSpeed;
                this. statusEffect[1] = 84;
                // Type 0 keeps the original moveSpeed in slot 2 and takes away two thirds, e.g. 9 becomes
                // 3.
                this.reduceSpeed(this.moveSpeed * 2 / 3);
                return;
            case 1:
                this.statusEffect[2] = this. moveSpeed;
                this.statusEffect[1] = 56;
                // Type 1 sets moveSpeed to zero for 56 ticks; clearStatus restores it from slot 2.
                this.moveSpeed = 0;
                return;
            case 2:
                // Types 2 and 3 only set a duration; updateStatus applies their drain.
                this.statusEffect[1] = 84;
                return;
            case 3:
                this.statusEffect[1] = 140;
                return;
            case 4:
                this.statusEffect[2] = this.moveSpeed;
                this.statusEffect[1] = 84;
                // Type 4 slows by a flat 3, stopping at 0, for 84 ticks.
                this.reduceSpeed(3);
                break;
			default:
				break;
        }
    }
    public final void updateStatus() {
		// Effects do not tick while state is 8.
		if(this.state==8) return;
        if (this.statusEffect==null||this. statusEffect[0] == -1) {
            return;
        }
        // The count drops before the drain check, so an 84-tick effect drains at 71, 57, 43, 29,
        // 15 and 1, six times in all, and a 140-tick effect drains ten times.
        this.statusEffect[1]--;
        switch (this. statusEffect[0]) {
            case 2:
                if (this.statusEffect[1] % 14 == 1) {
                    MapScene.changeHpPercent(this, -3, true);
                }
                break;
            case 3:
                if (this.statusEffect[1] % 14 == 1) {
                    MapScene.changeMpPercent(this, -2, true);
                }
                break;
            case 4:
                if (this.statusEffect[1] % 14 == 1) {
                    MapScene.changeHpPercent(this, -2, true);
                }
                break;
				default:
					break;
        }
        // Clears the effect at zero so the saved moveSpeed goes back.
        if (this.statusEffect[1] <= 0) {
            this. clearStatus();
        }
    }
    /**
     * The array is kept with type -1, so a later applyStatus reuses it.
     */
    public final void clearStatus() {
        if (this.statusEffect==null) {
            return;
        }
        switch (this. statusEffect[0]) {
            case 0:
                // Types 0, 1 and 4 put back the moveSpeed saved when the effect began; types 2 and 3
                // leave moveSpeed alone.
                this.moveSpeed =(byte)this. statusEffect[2];
                break;
            case 1:
                this.moveSpeed =(byte)this. statusEffect[2];
                break;
            case 4:
                this.moveSpeed =(byte)this. statusEffect[2];
				break;
				default:
        }
        this. statusEffect[0] = -1;
    }
    private void drawStatusEffect(Graphics g, int x, int y) {
		if(this.state==8) return;
        if (this.statusEffect==null||this.statusEffect[0] == -1) {
            return;
        }
        // The effect type doubles as the animation index of effectSprite.
        if (this.effectSprite.animation != this. statusEffect[0]) {
            this.effectSprite.setAnimation(this.statusEffect[0]);
        }
        this.effectSprite.update();
        // Type 1 is drawn at the feet; the other types are raised by offsetY plus 20.
        if (this. statusEffect[0] == 1) {
            this.effectSprite.draw(g, this.x + x, this.y + y, 0);
        } else {
            this.effectSprite.draw(g, this.x + x, this.y + y + this.offsetY - 20, 0);
        }
    }
}
