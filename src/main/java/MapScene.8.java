import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {
    private short frameCounter = 0;
    public Graphics graphics;
    public Image bufferImage;
    public short cursorX;
    public short cursorY;
    public short mapPixelWidth;
    public short mapPixelHeight;
    public static int cameraX;
    public static int cameraY;
    public static Graphics screenGraphics;
    public short tileRows;
    public int[] columnPixels;
    public boolean active = true;
    public byte currentIndex = 0;
    public byte sceneIndex = 0;
    public byte startX;
    public byte startY;
    public Game game;
    public byte mode = 0;
    public byte subState = 0;
    public byte selection = -1;
    public short[][] tileMap = (short[][]) null;
    public Image[] images = null;
    public SpriteSheet actorSheet;
    public Unit activeMap;
    public Unit[] units = new Unit[35];
    public Sprite[] guards = new Sprite[35];
    public Unit[] bullets = new Unit[20];
    public int[] cooldowns = new int[35];
    public byte targetIndex = -1;
    public final byte[] dirSprites = {2, 0, 1, 1};
    public final byte[] dirOffsets = {5, 3, 4, 4};
    public final byte[][][] frameTables;
    private byte mapFlag;
    public static byte rewardEnabled;
    public static byte normalMode;
    public int effectCount;
    public short[][] effects2;
    public Image backImage;
    public static byte[][] spawnTable;
    public static byte[] spawnCountByLevel;
    private byte spellType;
    private byte bossActive;
    private short[] previewState;
    public static Vector pickups = new Vector<>();
    private Vector messages;
    public Sprite[] effects4;
    public static Unit player;
    public static byte battleState2;
    public static int expNeeded = 0;

    // 在首领身边的空格子里召唤同类怪物
    private boolean spawnMinions(int leaderIndex, int typeId, int count) {
        // First pass counts units of the same type already alive; count is decremented per match,
        // so reaching 0 means the cap is already filled. Note the loop also stops once count goes
        // negative.
        for (int slot = 0; count >= 0 && slot < 35; slot++) {
            if (units[slot] != null && units[slot].typeId == typeId) {
                count--;
            }
        }
        if (count == 0) {
            return false;
        }
        // Second pass takes the first empty slot and tries the three tiles below, below-left and
        // below-right of the leader (tile = pixel / 20); only one minion is placed per call, since
        // the first free tile returns true.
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
                    // the map edge reaches outside tileMap.
                    if (tileMap[tileX][tileY] == -1) {
                        units[slot] = new Unit(actorSheet);
                        units[slot].loadLevel(typeId, dirOffsets[0], units[leaderIndex].stats[1], tileToPixelX(tileX), tileToPixelY(tileY));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void aimAtPlayer(int fromX, int fromY, int index, int speed) {
        int dx = player.x - fromX;
        int dy = player.y - fromY;
        int distance;
        // Distance is the Manhattan sum, so steps is how many frames the bullet needs at this
        // speed; e.g. dx=60, dy=40, speed=10 gives steps 10 and velocity (6,4). If the player is
        // closer than speed, steps is 0 and the division throws.
        int steps = (distance = Math.abs(dx) + Math.abs(dy)) / speed;
        bullets[index].velocityX = (byte) (dx / steps);
        bullets[index].velocityY = (byte) (dy / steps);
    }

    public final void drawProjectiles() {
        for (int i = 0; i < 20; ++i) {
            if (this.bullets[i].cloned) {
                this.bullets[i].draw(MapScene.screenGraphics, MapScene.cameraX, MapScene.cameraY);
            }
        }
    }

    /**
     * Rolls every non-zero weight in place through GameView.rollValue and returns the index of the
     * highest roll; the array is changed, ties keep the earlier index, and an all-zero array
     * yields 0.
     */
    private int largestIndex(final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != 0) {
                array[i] = (byte) GameView.rollValue(array[i]);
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

    public final void loadSoulImage() { backImage = MainCanvas.loadImage("/soul.png"); }

    public final void clearEffects() {
        for (int n = 0; n < this.effectCount; ++n) {
            this.effects2[n][2] = 0;
        }
    }

    /**
     * Effect rows are {x, y, phase, timer, vx, vy}; phase 0 marks a free row. At most five free
     * rows are claimed per call, each starting in phase 1 with a four-frame burst of random spread
     * and an upward vy of -12..-5.
     */
    public final void spawnEffects(final Unit unit) {
        int numSprites = 0;
        for (int i = 0; i < this.effectCount && numSprites < 5; ++i) {
            if (this.effects2[i][2] == 0) {
                this.effects2[i][0] = (short)unit.x;
                this.effects2[i][1] = (short)(unit.y + unit.offsetY);
                this.effects2[i][4] = (short)Game.random(-12, 12);
                this.effects2[i][5] = (short)Game.random(-12, -5);
                this.effects2[i][3] = 4;
                this.effects2[i][2] = 1;
                ++numSprites;
            }
        }
    }

    // 灵魂粒子：先向外飞散，停顿一帧，再飞向玩家
    public final void updateEffects() {
        for (int i = 0; i < this.effectCount; ++i) {
            if (this.effects2[i][2] > 0) {
                // The timer drops every frame in every phase; each phase tests it to decide when
                // to advance.
                final short[] effects2 = this.effects2[i]; --effects2[3];
                final int n = this.effects2[i][2];
                if (n == 1) {
                    final short[] effects3 = this.effects2[i];
                    effects3[0] += this.effects2[i][4];
                    final short[] effects4 = this.effects2[i];
                    effects4[1] += this.effects2[i][5];
                    if (this.effects2[i][3] <= 0) {
                        this.effects2[i][2] = 2;
                        // Phase 2 lasts one frame, giving the pause before homing starts.
                        this.effects2[i][3] = 1;
                    }
                }
                else if (n == 2) {
                    if (this.effects2[i][3] <= 0) {
                        this.effects2[i][2] = 3;
                        final int dx = player.x - this.effects2[i][0];
                        // The target point is 10 pixels above the player's origin, roughly body
                        // height.
                        final int n2 = player.y - 10 - this.effects2[i][1];
                        // Homing frames are the Manhattan distance / 10, minus 0 or 1 at random,
                        // so particles arrive at slightly different times; e.g. a distance of 80
                        // gives 7 or 8 frames.
                        this.effects2[i][3] = (short)((Math.abs(dx) + Math.abs(n2)) / 10 - Game.randomInt(2));
                    }
                }
                else if (n == 3) {
                    // At 2 frames or fewer the particle is freed instead of moving, which also
                    // keeps the divisor below away from zero.
                    if (this.effects2[i][3] <= 2) {
                        this.effects2[i][2] = 0;
                    }
                    else {
                        // Dividing the remaining offset by the remaining frames closes the gap
                        // evenly and adapts while the player moves.
                        final int n3 = (player.x - this.effects2[i][0]) / this.effects2[i][3];
                        final int n4 = (player.y - 10 - this.effects2[i][1]) / this.effects2[i][3];
                        final short[] effects5 = this.effects2[i];
                        effects5[0] += (short)n3;
                        final short[] effects6 = this.effects2[i];
                        effects6[1] += (short)n4;
                    }
                }
                // Anchor 3 is HCENTER|VCENTER, so the soul image is centred on the particle.
                MapScene.screenGraphics.drawImage(this.backImage, this.effects2[i][0] + MapScene.cameraX, this.effects2[i][1] + MapScene.cameraY, 3);
            }
        }
    }

    public final void resetUnits() {
        // Segments 10..69 of the actor sheet are released before units are rebuilt from
        // spawnTable, so images are reloaded fresh for the new set.
        for (int i = 10; i < 70; ++i) {
            this.actorSheet.unloadSegment(i);
        }
        for (int j = 0; j < 35; ++j) {
            this.units[j] = null;
        }
        for (int k = 0; k < spawnTable.length; ++k) {
            spawnUnit(k, false);
        }
        this.cooldowns = new int[35];
    }

    public final void spawnUnit(final int index, final boolean b) {
        if (index >= spawnTable.length || index >= this.units.length) {
            return;
        }
        // Once the player reaches level 40, and the current level has an entry other than -1, that
        // entry replaces the per-spawn level from the table.
        final boolean b2 = player.stats[1] >= 40 && spawnCountByLevel[this.currentIndex] != -1;
        // spawnTable rows are {tileX, tileY, typeId, level}; a level of 0 leaves the slot empty.
        if (spawnTable[index][3] == 0) {
            return;
        }
        this.units[index] = new Unit(this.actorSheet);
        this.units[index].loadLevel(spawnTable[index][2], this.dirOffsets[this.units[index].direction], b2 ? spawnCountByLevel[this.currentIndex] : spawnTable[index][3], this.tileToPixelX(spawnTable[index][0]), this.tileToPixelY(spawnTable[index][1]));
        // With b set, the unit starts in state 0 with a summon sprite played at its position;
        // otherwise it starts in state 10.
        if (b) {
            this.units[index].state = 0;
            this.guards[index] = new Sprite(Game.effectSheet, 9);
            this.guards[index].play(0, this.units[index].x, this.units[index].y, 0);
        }
        else {
            this.units[index].state = 10;
        }
    }

    public final void addUnitAt(final int n, final int n2, final int n3, final int n4, final int n5) {
        for (int i = 0; i < 35; ++i) {
            if (this.units[i] == null) {
                (this.units[i] = new Unit(this.actorSheet)).loadLevel(n, this.dirOffsets[1], n2, n3 * 20 + 10, n4 * 20 + 10);
                // n5 == 0 is a summon with a visual effect; anything else is an ambush that sets
                // the global ambush flag. If all 35 slots are in use nothing is added.
                if (n5 == 0) {
                    this.units[i].state = 0;
                    this.game.onSummon();
                    (this.guards[i] = new Sprite(Game.effectSheet, 9)).play(0, this.units[i].x, this.units[i].y, 0);
                    break;
                }
                this.units[i].state = 10;
                this.game.onAmbush();
                Game.ambushActive = true;
                break;
            }
        }
    }

    public final void setSpellType(final int n) {
        this.spellType = (byte)n;
        this.player.initFromTable(n, this.dirOffsets[this.player.direction]);
    }

    // 记录玩家最近的六个位置，跟随者沿这条轨迹移动
    public final void setPreview(final int n) {
        // -1 removes the follower; any other value is the table entry it is built from.
        if ((this.bossActive = (byte)n) == -1) {
            this.activeMap = null;
            return;
        }
        if (this.activeMap == null) {
            this.activeMap = new Unit(this.actorSheet);
        }
        this.activeMap.initFromTable(n, this.dirOffsets[this.player.direction]);
        (this.previewState = new short[18])[0 * 3]     = (short)this.player.x;
        this.previewState[0 * 3 + 1] = (short)this.player.y;
        this.previewState[0 * 3 + 2] = (short)this.player.direction;
        this.previewState[1 * 3]     = (short)this.player.x;
        this.previewState[1 * 3 + 1] = (short)this.player.y;
        this.previewState[1 * 3 + 2] = (short)this.player.direction;
        this.previewState[2 * 3]     = (short)this.player.x;
        this.previewState[2 * 3 + 1] = (short)this.player.y;
        this.previewState[2 * 3 + 2] = (short)this.player.direction;
        this.previewState[3 * 3]     = (short)this.player.x;
        this.previewState[3 * 3 + 1] = (short)this.player.y;
        this.previewState[3 * 3 + 2] = (short)this.player.direction;
        this.previewState[4 * 3]     = (short)this.player.x;
        this.previewState[4 * 3 + 1] = (short)this.player.y;
        this.previewState[4 * 3 + 2] = (short)this.player.direction;
        this.previewState[5 * 3]     = (short)this.player.x;
        this.previewState[5 * 3 + 1] = (short)this.player.y;
        this.previewState[5 * 3 + 2] = (short)this.player.direction;
    }

    public final void updatePreview() {
        if (this.bossActive == -1) {
            return;
        }
        // The follower always takes the oldest record, six recorded moves behind the player.
        this.activeMap.x = this.previewState[0];
        this.activeMap.y = this.previewState[1];
        this.activeMap.direction = (byte)this.previewState[2];
        // History only advances while the player moves, so the follower stops when the player
        // stops.
        if (this.player.moveState == 1) {
            this.previewState[15] = (short)this.player.x;
            this.previewState[16] = (short)this.player.y;
            this.previewState[17] = (short)this.player.direction;
            // Shifts the records left by one; the newest, just written to 15..17, moves to 12..14,
            // and the old slot 0 is dropped.
            final short[] array = new short[this.previewState.length - 3];
            System.arraycopy(this.previewState, 3, array, 0, array.length);
            System.arraycopy(array, 0, this.previewState, 0, array.length);
        }
        byte b = 0;
        if (this.player.moveState == 1) {
            b = this.dirSprites[this.activeMap.direction];
        }
        else if (this.player.moveState == 0) {
            b = this.dirOffsets[this.activeMap.direction];
        }
        if (this.activeMap.action != b) {
            this.activeMap.setAction(b);
        }
        this.activeMap.update();
    }

    public static final void spawnSpellEffect(final int type, final int level, final int x, int y) {
        if (normalMode == 0) {
            return;
        }
        // Some monster types add a vertical offset so drops land near their visual body.
        if (type == 24) {
            y += 80;
        }
        else if (type == 28) {
            y += 120;
        }
        else if (type == 30) {
            y += 10;
        }
        // In level-based drop mode the table tier is 0 for levels below 15, 1 for 15..29, and 2
        // from 30 up; otherwise only types 22 and higher have per-monster tables.
        if (Game.dropMode == 0) {
            int n5 = 0;
            if (level < 15) {
                n5 = 0;
            }
            else if (level < 30) {
                n5 = 1;
            }
            else {
                n5 = 2;
            }
            rollDrops(DropTables.byLevel[n5], level, x, y);
        }
        else if (type >= 22) {
            rollDrops(DropTables.byMonster[type - 22], level, x, y);
        }
    }

    // 掉落表成对存放：物品编号、掉落几率
    private static void rollDrops(byte[] table, int level, int x, int y) {
        for (int i = 0; i < table.length; i += 2) {
            // Each item rolls on its own, with the global bonus in settings[12] added to its
            // chance, so several items can drop at once.
            if (Game.chance(table[i + 1] + Game.settings[12])) {
                addPickup(table[i], level, x + Game.random(-6, 6), y + Game.random(-5, 5));
            }
        }
    }

    public final void clearPickups() {
        pickups = new Vector<>();
    }

    public static final void addPickup(int item, int level, int x, int y) {
        Pickup pickup = new Pickup(Game.effectSheet, 2, DropTables.frames[item] << 1, x, y, item, level);
        pickups.addElement(pickup);
    }

    public final void updatePickups() {
        // Iterates backwards so removeElementAt does not skip the next element.
        for (int i = pickups.size() - 1; i >= 0; i--) {
            Pickup pickup = (Pickup) pickups.elementAt(i);
            pickup.timer++;
            switch (pickup.phase) {
                case -1:
                    pickups.removeElementAt(i);
                    break;
                case 0:
                    // Phase 0 waits two frames, phase 1 plays the drop animation, and phase 2
                    // idles on the ground until collected or expired.
                    if (pickup.timer > 1) {
                        pickup.timer = 0;
                        pickup.phase = 1;
                    }
                    break;
                case 1:
                    pickup.update();
                    if (pickup.isFinished()) {
                        pickup.setAction(pickup.action + 1);
                        pickup.setLoops(0);
                        pickup.timer = 0;
                        pickup.phase = 2;
                    }
                    break;
                case 2:
                    pickup.update();
                    // Pickup radius is under 50 pixels on each axis, a square rather than a
                    // circle.
                    if (Math.abs(pickup.x - player.x) < 50 && Math.abs(pickup.y - player.y) < 50) {
                        addMessage(game.getItemName(pickup.itemType, pickup.itemId), Game.pickupColor);
                        pickups.removeElementAt(i);
                    }
                    // After 350 frames on the ground the pickup moves to phase -1 and is removed
                    // on the next pass.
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
            Pickup pickup;
            switch ((pickup = (Pickup) pickups.elementAt(i)).phase) {
                case 1:
                    pickup.draw(screenGraphics, cameraX, cameraY);
                    break;
                case 2:
                    // 快消失时闪烁
                    if (pickup.timer > 300 && pickup.timer % 4 < 2) {
                        break;
                    }
                    pickup.draw(screenGraphics, cameraX, cameraY);
                    break;
                default:
                    break;
            }
        }
    }

    public final void drawMessages() {
        // Newest first, at most four lines, each 16 pixels above the previous one, starting at
        // y=170.
        int i = messages.size() - 1;
        int shown = 0;
        while (i >= 0) {
            if (shown >= 4) {
                return;
            }
            Message message;
            (message = (Message) messages.elementAt(i)).draw(screenGraphics, 170 - shown * 16);
            i--;
            shown++;
        }
    }

    public final void addMessage(String text, int color) {
        Message message = new Message(text, color);
        messages.addElement(message);
    }

    public final void moveObject(int index, int x, int y) {
        byte[] data;
        (data = getObjectData(index))[0] = (byte) x;
        data[1] = (byte) y;
        Sprite sprite;
        (sprite = getObjectSprite(index)).setPosition(x, y);
    }

    private void updateTrail() {
        // settings[15] chooses trail animation 19 or 20; a value of 2 picks one of them at random
        // each frame.
        emitTrail(Game.settings[15] == 2 ? Game.randomInt(2) + 19 : Game.settings[15] + 19, player.x + Game.random(-16, 16), player.y + Game.random(-38, -8));
        recycleTrail();
    }

    private void initTrail() {
        for (int i = effects4.length - 1; i >= 0; i--) {
            if (effects4[i] == null) {
                effects4[i] = new Sprite(actorSheet, 9);
            }
        }
    }

    private void emitTrail(int animation, int x, int y) {
        if (player.moveState == 2) {
            return;
        }
        // Standing still emits on only one frame in four; moveState 2 emits nothing.
        if (player.moveState == 0 && frameCounter % 4 < 3) {
            return;
        }
        for (int i = effects4.length - 1; i >= 0; i--) {
            // slotState -1 marks a free sprite; emission stops silently when all are busy.
            if (effects4[i].slotState == -1) {
                effects4[i].play(animation, x, y, 0);
                effects4[i].setLoops(-1);
                effects4[i].slotState = 1;
                return;
            }
        }
    }

    private void recycleTrail() {
        for (int i = effects4.length - 1; i >= 0; i--) {
            if (effects4[i].slotState == 1 && effects4[i].isFinished()) {
                effects4[i].slotState = -1;
            }
        }
    }

    private void drawTrail() {
        for (int i = effects4.length - 1; i >= 0; i--) {
            if (effects4[i].slotState == 1) {
                effects4[i].update();
                effects4[i].draw(screenGraphics, cameraX, cameraY, 0);
            }
        }
    }

    private static void addGold(int playerLevel, int monsterLevel) {
        if (rewardEnabled == 0) {
            return;
        }
        // Base gold is 5 + monsterLevel/5, cut by 10% or 20% when the player is 1 or 2 levels
        // higher, and replaced by a flat 3..5 beyond that.
        int amount = 5 + monsterLevel / 5;
        int diff;
        if ((diff = playerLevel - monsterLevel) == 1) {
            amount = amount * 9 / 10;
        } else if (diff == 2) {
            amount = amount * 8 / 10;
        } else if (diff > 2) {
            amount = Game.random(3, 5);
        }
        Game.gold += amount;
    }

    private static void gainKillExperience(int playerLevel, int monsterLevel) {
        int diff;
        // The level gap is clamped to 0..5, and anything above 5 becomes 10, which zeroes the
        // base; e.g. monster level 10 with gap 2 gives 38*8/10 = 30, plus 1..3.
        if ((diff = playerLevel - monsterLevel) > 5) {
            diff = 10;
        } else if (diff < 0) {
            diff = 0;
        }
        int exp = (monsterLevel * 2 + 18) * (10 - diff) / 10 + Game.random(1, 3);
        player.stats[11] += exp;
        Game.showFloatingNumber(exp, player.x, player.y, 2, 2, Game.randomInt(2));
        checkLevelUp();
    }

    public static final void addExperience(int amount) {
        player.stats[11] += amount;
        Game.showFloatingNumber(amount, player.x, player.y, 2, 2, Game.randomInt(2));
        checkLevelUp();
    }

    public static final void updateExpNeeded() {
        short level = player.stats[1];
        // Level 1 needs 2+130+68 = 200; level 10 needs 200+1300+59 = 1559.
        expNeeded = 2 * level * level + 130 * level + (69 - level);
    }

    public static final void checkLevelUp() {
        // The cap is level 50. Experience carries over and the method recurses, so one large gain
        // can raise several levels.
        if (player.stats[1] < 50 && player.stats[11] >= expNeeded) {
            playLevelUpEffect();
            player.stats[1]++;
            player.applyLevelUp();
            Inventory.refresh();
            Game.updateSkillStats();
            player.restoreStats();
            // Subtracts the old threshold before recomputing it for the new level.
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
        if (frameCounter % 10 == 0) {
            int i = 0;
            int potion;
            // Checked every tenth frame: mana below 35% of max and health below 40% of max each
            // try one potion.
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
        switch (skill) {
            case 0:
            case 4:
                // Cost is player level plus 50 or 100 per skill level; unlisted skills cost 0.
                // Mana is only spent in normal mode, though the check always applies.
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
            if (normalMode == 1) {
                player.stats[13] -= cost;
            }
            return true;
        }
        addMessage("\u9b54\u6cd5\u503c\u4e0d\u591f", -1);
        return false;
    }

    public final boolean noUnitsLeft() {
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
        switch (option) {
            case 0:
                {
                    player.stats[1] = 50;
                    updateExpNeeded();
                    Inventory.add(22, 1);
                    Inventory.add(23, 1);
                    Inventory.add(30, 1);
                    Inventory.equip(22, 0);
                    Inventory.equip(30, 1);
                    for (int i = 0; i < Game.skillLevels.length; i++) {
                        Game.skillLevels[i] = 3;
                    }
                    Inventory.refresh();
                    Game.updateSkillStats();
                    refreshPlayer();
                    player.restoreStats();
                    normalMode = 0;
                    return;
                }
            case 1:
                {
                    player.stats[1] = 1;
                    updateExpNeeded();
                    Inventory.clear();
                    Inventory.add(18, 1);
                    Inventory.equip(18, 0);
                    if (Game.progress.flags[6] == 1 && Inventory.count(24) <= 0) {
                        game.hintDialog.show(4);
                    }
                    for (int i = 0; i < Game.skillLevels.length; i++) {
                        Game.skillLevels[i] = 0;
                    }
                    Inventory.refresh();
                    Game.updateSkillStats();
                    refreshPlayer();
                    player.restoreStats();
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
                    Inventory.add(24, 1);
                    Inventory.equip(24, 0);
                    Inventory.refresh();
                    Game.updateSkillStats();
                    refreshPlayer();
                    player.restoreStats();
                    break;
                }
            default:
                break;
        }
    }

    public final void drawHudBar(int centerX, int y, int max, int value) {
        // A full bar is not drawn. Fill width is 28*value/max, e.g. 50/100 gives 14 pixels, inside
        // a 30-pixel frame centred on centerX.
        if (max == value) {
            return;
        }
        int offset = 0;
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
