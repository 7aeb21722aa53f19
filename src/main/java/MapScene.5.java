import javax.microedition.lcdui.Graphics;

public final class MapScene {
    // Scene host, rendering surface, simulation containers, and camera state for the current map.
    public Game game;
    public Graphics graphics;
    public final byte[][] attackAnims;
    public final byte[][] skillAnims;
    public final byte[][][] animTable;
    public final byte[] deathAnims;
    private byte[][][] hitboxes;
    public final byte[] moveTable;
    public final byte[][] boxTable;
    public final byte[] dirSprites = { 2, 0, 1, 1 };
    public final byte[] dirOffsets = { 5, 3, 4, 4 };
    public static final byte[][] directionOffsets = {
            // point{dx, dy}, dir
            { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 }
    };
    public LevelData actorSheet;
    public static Unit player;
    public static Sprite partnerActor;
    public static Sprite bossEffect;
    public Unit[] units = new Unit[35];
    public Sprite[] effects;// 敌人精灵
    public Sprite[] effects3 = new Sprite[2];// 特效精灵数组
    public Sprite[] cursorSprites;

    public short[] eventProgress;
    public short[][] cellGrid = null;

    public short[] choices = { -1, -1, -1, -1 };

    private byte lastDirection = -1, lastAction, savedAction;
    public byte hitCount;
    public byte hitCount2;
    public byte activeSlot = -1;
    public byte selectedSlot = -1;
    public byte comboIndex, blockTimer = 0, actionIndex;
    private byte attackStep = 0;

    private short frameCounter = 0;
    private short attackTimer;
    private byte inputMode = 0;
    public byte phase = 0;
    public byte battleState;
    public byte bossPhase = 0;
    private byte eventIndex = 0;
    public static byte battleState2;
    public byte[][] canAct;
    public boolean canAttack = true;
    public boolean comboQueued;
    private boolean cameraLocked;
    public static byte autoPlay = 0;
    public static byte counterEnabled = 0;
    public short mapColumns, mapHeight;
    public short cameraTileX;
    public short delayTicks, addEffect;

    public short mapPixelWidth, mapPixelHeight;
    public int drawOffsetY;
    public static int cameraX, cameraY;

    public boolean autoSave;
    public byte[][] activeRows;
    public int cursorMapIndex, cursorMapIndex2;
    public static boolean[] keysHeld;

    public boolean active = true;
    public byte[][] enemyData;
    public byte[][] cellBackup;

    public final static boolean collidesBoxes(int x1, int y1, int width1,int height1,//AABB collision
                                              int x2, int y2, int width2, int height2) {
        // Each box is compared by doubled centre (2x + width), so no division is needed; the boxes
        // overlap only when the centre gap is strictly less than the summed sizes, which means
        // boxes that merely share an edge do not collide.
        if (Math.abs((x1 << 1) + width1 - ((x2 << 1) + width2)) < width1 + width2
                && Math.abs((y1 << 1) + height1 - ((y2 << 1) + height2)) < height1 + height2)
            return true;
        return false;
    }

    public final static boolean withinRadius(int x1, int y1, int distance,int x2, int y2) {//circle collision
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        // The squared distance is compared against the squared radius, so no square root is
        // needed; a point exactly on the radius counts as inside.
        if (distance * distance >= dx * dx + dy * dy)
            return true;
        return false;
    }

    public static final boolean overlaps(Unit me, Unit u1) {
        boolean flag = false;
        short[] hitbox1 = me.getSpriteData();
        short[] hitbox2 = u1.getAltSpriteData();
        // An empty frame box on either unit means there is nothing to test, so no overlap is
        // reported.
        if (hitbox1.length == 0 || hitbox2.length == 0)
            return false;
        // When facing direction 2 the attacker's box is mirrored about its x: the left edge
        // becomes x - offset - width, so the box lies on the other side of the unit.
        if (me.direction == 2)
            flag = collidesBoxes(
                    me.x - hitbox1[0] - hitbox1[2],hitbox1[1] + me.y,hitbox1[2],hitbox1[3],
                    hitbox2[0] + u1.x,hitbox2[1] + u1.y,hitbox2[2],hitbox2[3]);
        else
            flag = collidesBoxes(
                    hitbox1[0] + me.x,hitbox1[1] + me.y,hitbox1[2],hitbox1[3],
                    hitbox2[0] + u1.x,hitbox2[1] + u1.y,hitbox2[2],hitbox2[3]);
        return flag;
    }

    public final void updateSwordSprite() {
        // lastDirection holds the last sword level loaded here, and -1 marks that nothing has been
        // loaded yet; the first call loads tile image 2 from the sheet and records the level.
        if (lastDirection == -1) {
            actorSheet.loadTileImage(2);
            lastDirection = Inventory.getEquippedLevel();
        }
        byte swordLevel = Inventory.getEquippedLevel();
        // The sword image in slot 2 is reloaded only when slot 3 is empty or the equipped level
        // has changed since the last load.
        if (actorSheet.tileImages[3] == null || swordLevel != lastDirection) {
            lastDirection = swordLevel;
            // The old image is cleared before loading so the previous image is not still
            // referenced while the new one loads.
            actorSheet.tileImages[2] = null;
            actorSheet.tileImages[2] = MainCanvas.loadImage(
                    "/data/sword/" + swordLevel + ".png");
        }
    }

    /**
     * Order matters: the actor sheet must exist before any Unit or Sprite is built from it, and
     * updateSwordSprite reads actorSheet.tileImages.
     */
    public final void initPlayer() {
        loadSoulImage();
        actorSheet = new LevelData(game, "/data/actor/", 70);
        actorSheet.hasExtendedData = true;

        partnerActor = new Unit(actorSheet, 6);
        bossEffect = new Unit(actorSheet, 5);
        updateSwordSprite();
        player = new Unit(actorSheet, 0);
        // The player starts at (40, 40) playing the animation that dirOffsets gives for its
        // facing.
        player.setupAt(dirOffsets[player.direction], 40, 40, 0);
        player.initPlayerStats();
        initEffects();
        resetBullets();
        initSparks();
        ensureParticlePool();
    }

    public final void initEffects() {
        effects3[0] = new Sprite(actorSheet, 7);
        effects3[1] = new Sprite(actorSheet, 8);
    }

    public final void startIdle() {
        player.bonus = 1;
        player.playAnim(dirSprites[player.direction]);
    }

    public final void startWalk() {
        player.bonus = 0;
        player.playAnim(dirOffsets[player.direction]);
    }

    /**
     * A skill starts only while its key is held, its choice slot is free (-1), and the mana check
     * passes; choices[activeSlot] is then set to 0 so the skill cannot start again until the slot
     * is cleared.
     */
    public final void tryUseSkill(final int i) {
        if (keysHeld[i] && choices[moveTable[i]] == -1 && hasEnoughMana(i)) {
            activeSlot = moveTable[i];
            frameCounter = 0;
            player.bonus = 11;
            player.playAnim(skillAnims[Game.stateSlots[15]][player.direction]);
            choices[activeSlot] = 0;
        }
    }

    /**
     * Input is read only when no battle state, menu, dialog or block timer is active; the
     * animation switch further down still runs every call, so animations keep ticking while input
     * is blocked.
     */
    public final void updatePlayer() {
        if (battleState2 == 0 && active && Game.menuState == 0 && Game.dialogTimer == 0 && blockTimer == 0) {
            player.updateStatus();

            if (inputMode == 0) {
                // New actions are accepted only from states 0 to 3; during a skill (11) or state
                // 12 input is ignored until the animation ends.
                if (player.bonus == 1 || player.bonus == 0 || player.bonus == 3 || player.bonus == 2) {
                    if (MainCanvas.isHeld(1)) {
                        if (game.canInteract()) {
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
                            && cursorMapIndex == -1
                            && cursorMapIndex2 == -1) {
                        // State 2 is an attack already in progress, so pressing attack again does
                        // not restart it; a later combo step is queued in case 2 instead.
                        if (player.bonus != 2)
                            startCombo();
                    } else
                        handleMove();
                }
            } else {
                handleMove();
            }
        }
        // player.bonus is the action state: 0 and 1 come from startWalk and startIdle, 2 is a
        // combo attack, 11 is a skill wind-up, and 12 is the pose played after a skill.
        switch (player.bonus) {
            case 0:
                player.tickAnim();
                return;
            case 1:
                player.tickAnim();
                return;
            case 11:
                player.tickAnim();
                // When the wind-up ends, activeSlot decides what follows: slot 0 returns to
                // walking and keeps spawning shots for Game.getSlotValue(0) * 14 ticks, so a value
                // of 3 gives 42 ticks; slot 2 starts a special attack; any other slot holds pose
                // 12.
                if (player.isAnimDone()) {
                    frameCounter = 0;
                    attackTimer = 0;
                    if (activeSlot == 0) {
                        startWalk();
                        effects3[0].start(0 + game.pickRandom(1));
                        delayTicks = (short) (Game.getSlotValue(0) * 14);
                    } else if (activeSlot == 2)
                        startSpecial();
                    else {
                        player.bonus = 12;
                        player.playAnim(deathAnims[player.direction]);
                        if (activeSlot == 3) {
                            clearItems();
                            effects3[1].start(0 + game.pickRandom(5));
                        }
                    }
                }
                return;
            case 2:
                player.tickAnim();
                // Further attack presses count only after the first few frames of a hit, so a
                // single press is not read as a combo request.
                if (frameCounter > 2 && MainCanvas.wasHeld(393248))
                    comboQueued = true;
                if (player.isAnimDone()) {
                    if (comboQueued && activeSlot == -1) {
                        // A queued press moves to the next animation in the combo list; at the
                        // last entry the combo ends and the previous state is restored.
                        if (comboIndex >= animTable[player.direction][Game.stateSlots[14]].length - 1)
                            checkRestore();
                        else {
                            frameCounter = 0;
                            player.playAnim(animTable[player.direction][Game.stateSlots[14]][++comboIndex]);
                        }
                    } else
                        checkRestore();
                    comboQueued = false;
                }
                // Every frame of an attack pushes the player by the frame's hitbox offset; the x
                // step is negated when facing direction 2 to match the mirrored box.
                moveWithCollision(
                        player,
                        player.direction == 2 ? -hitboxes[player.animIndex][player.frameIndex][0]
                                        : hitboxes[player.animIndex][player.frameIndex][0],
                        hitboxes[player.animIndex][player.frameIndex][1]);
                // Damage is applied on every frame of the attack, using comboIndex and twice
                // Game.stateSlots[15].
                applyToAllUnits(player, comboIndex, Game.stateSlots[15] << 1);
                return;
            case 3:
                player.tickAnim();
                if (player.isAnimDone())
                    checkRestore();
                return;
            case 4:
                player.tickAnim();
                if (player.isAnimDone()) {
                    startWalk();
                }
                return;
            case 5:
                player.tickAnim();
                if (player.isAnimDone()) {
                    startWalk();
                }
                return;
            case 12:
                player.tickAnim();
                return;
        }
    }

    private void startCombo() {
        comboIndex = 0;
        frameCounter = 0;
        player.bonus = 2;
        player.playAnim(animTable[player.direction][Game.stateSlots[14]][0]);
    }

    private void startSpecial() {
        activeSlot = 2;
        comboIndex = 0;
        frameCounter = 0;
        player.bonus = 2;
        player.playAnim(attackAnims[player.direction][game.pickRandom(4)]);
    }

    private void handleMove() {
        // The first frame a direction key is pressed turns or starts the walk animation; only
        // holding the key on later frames moves the player.
        if (MainCanvas.isPressed(123220)) {
            if (MainCanvas.wasHeld(123220))
                checkDirectionHold();
            else
                startWalk();
        } else if (MainCanvas.isHeld(123220)) {
            if (MainCanvas.isHeld(32784)) {
                // Holding a direction the player already faces moves one step; holding a new
                // direction only turns the player this frame.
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
            effects3[0].update();
        }
        // Skill effects run only after the wind-up animation (state 11) has finished.
        if (activeSlot != -1 && player.bonus != 11) {
            switch (activeSlot) {
                case 1:
                    if (frameCounter == 0)
                        startSpecialAttack();
                    updateSpecialAttack();
                    return;
                case 3:
                    resetAttack();
                    updateItems();
            }
        }
    }

    private void checkDirectionHold() {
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
        if (player.bonus == 1) {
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
        } else if (player.bonus == 0) {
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
        if (cameraLocked)
            return;
        final int textH = 104;
        final int screenW = 176;
        // The camera keeps the player centred inside a 176x208 screen and clamps at the map edges;
        // a map smaller than the screen is centred instead. For example, a map 400 wide with the
        // player at x 300 gives cameraX = -(300 - 88) = -212.
        final int cameraX2 = screenW / 2;
        int x, y;
        x = player.x;
        y = player.y;
        // X轴
        if (mapPixelWidth < screenW)
            cameraX = (screenW - mapPixelWidth) / 2;
        else if (x < cameraX2)
            cameraX = 0;
        else if (x > mapPixelWidth - cameraX2)
            cameraX = -(mapPixelWidth - screenW);
        else
            cameraX = -(player.x - cameraX2);
        // Y轴
        if (mapPixelHeight < 208)
            cameraY = (208 - mapPixelHeight) / 2;
        else if (y < textH)
            cameraY = 0;
        else if (y > mapPixelHeight - textH)
            cameraY = -(mapPixelHeight - 208);
        else
            cameraY = -(player.y - textH);
    }

    public final boolean tryMoveDir(final Unit unit, final int dir) {
        // A unit's hp field is used as its step length in pixels.
        return moveWithCollision(unit, directionOffsets[dir][0] * unit.hp, directionOffsets[dir][1] * unit.hp);
    }

    public final boolean tryMoveBy(final Unit unit, final int m, final int a) {
        return moveWithCollision(unit, directionOffsets[m][0] * a, directionOffsets[m][1] * a);
    }

    /**
     * Returns false when the full move fits or when the displacement is zero, and true when the
     * move had to be shortened or slid; the unit is always left at a position that has been
     * tested.
     */
    public final boolean moveWithCollision(final Unit unit, final int x, final int y) {
        if (!(x == 0 && y == 0)) {
            unit.move(x, y);
            if (!isBlocked(unit))// check rectangle box
                return false;
            unit.move(-x, -y);
            int i = 0, j = 100, m = 100;
            final int absx = Math.abs(x), absy = Math.abs(y);
            // The blocked move is retried one pixel at a time along its longer axis. Integer
            // division makes a diagonal move such as (3, 2) step as (1, 0), so the shorter
            // component is lost.
            final int vector = absx <= absy ? absy : absx;
            final int vx = x / vector;
            final int vy = y / vector;
            for (i = 0; i < vector; i++) {
                unit.move(vx, vy);
                if (isBlocked(unit)) {
                    unit.move(-vx, -vy);
                    break;
                }
            }
            // Any partial progress counts as movement and skips the slide search.
            if (i > 0)
                return true;// move success
            // collision detected. Run slide detection
            int x1 = unit.x;
            int y1 = unit.y;
            int u = vx == 0 ? 1 : 0;
            int v = vy == 0 ? 1 : 0;
            // Slide search: the unit is shifted sideways in odd steps of up to 49 pixels, first in
            // the positive direction and then the negative, looking for an offset where the
            // forward step is clear; a blocked sideways cell ends that side's search. 100 marks a
            // side with no result.
            for (int x2 = 1; x2 < 50; x2 += 2) {
                unit.setPosition(x1 + u * x2, y1 + v * x2);
                if (!isBlocked(unit)) {
                    unit.move(vx, vy);
                    if (!isBlocked(unit)) {
                        j = x2;
                        break;
                    }
                } else
                    break;
            }
            u = vx == 0 ? -1 : 0;
            v = vy == 0 ? -1 : 0;
            for (int y2 = 1; y2 < 50; y2 += 2) {
                unit.setPosition(x1 + u * y2, y1 + v * y2);
                if (!isBlocked(unit)) {
                    unit.move(vx, vy);
                    if (!isBlocked(unit)) {
                        m = y2;
                        break;
                    }
                } else
                    break;
            }
            // The nearer free side wins, with ties going to the positive side, and the slide is
            // capped at hp / 2 per call so the unit eases around corners rather than jumping.
            if (j == 100 && m == 100)
                unit.setPosition(x1, y1);
            else if (j <= m)
                unit.setPosition(
                        x1 + Math.min(unit.hp >> 1, j) * (vx == 0 ? 1 : 0),
                        y1 + Math.min(unit.hp >> 1, j) * (vy == 0 ? 1 : 0));
            else
                unit.setPosition(
                        x1 + Math.min(unit.hp >> 1, m) * (vx == 0 ? -1 : 0),
                        y1 + Math.min(unit.hp >> 1, m) * (vy == 0 ? -1 : 0));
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
        final int x1 = unit.x + unit.animOffsets[0];
        final int y1 = unit.y + unit.animOffsets[1];
        // Negative coordinates map to cell -1 so cells off the map are still tested; they are
        // checked against the cell box directly with no grid lookup, so map edges act as walls.
        final int n = x1 < 0 ? -1 : x1 / 20;
        final int n2 = y1 < 0 ? -1 : y1 / 20;
        // The scan covers every 20-pixel cell the box can touch, plus one extra column and row;
        // with width 20 at cell 0 this scans columns 0 and 1.
        final int n3 = (unit.animOffsets[2] - 1) / 20 + 2 + n;
        final int n4 = (unit.animOffsets[3] - 1) / 20 + 2 + n2;
        for (int i = n2; i < n4; ++i) {
            for (int j = n; j < n3; ++j) {
                if (j < 0 || j >= mapColumns || i < 0 || i >= mapHeight) {
                    if (hitsCell(unit, j, i))
                        return true;
                } else if (cellGrid[j][i] != -1 && hitsCell(unit, j, i))
                    return true;
            }
        }
        return false;
    }

    public final boolean isNear(Unit unit, final int n, final int n2) {
        if (Math.abs(unit.x - n) < 35 && Math.abs(unit.y - n2) < 35)
            return true;
        return false;
    }

    public final void findNearEnemy() {
        cursorMapIndex = -1;
        for (int i = enemyData.length - 1; i >= 0; --i) {
            // Scanning from the last index down, the highest-index enemy within 35 pixels that
            // matches the state wins.
            if (enemyData[i][5] > 0 && (enemyData[i][4] == 1 || enemyData[i][4] == 2) && isNear(player, effects[i].x, effects[i].y)) {
                cursorMapIndex = i;
                return;
            }
        }
    }

    public final void findNearItem() {
        cursorMapIndex2 = -1;
        for (int i = canAct.length - 1; i >= 0; --i) {
            if (canAct[i][2] == 1 && isNear(player, cursorSprites[i].x, cursorSprites[i].y)) {
                cursorMapIndex2 = i;
                return;
            }
        }
    }

    public final boolean hitsEntity(Unit unit) {
        for (int i = enemyData.length - 1; i >= 0; --i)
            if ((enemyData[i][4] == 1 || enemyData[i][4] == 3) && hitsCell(unit, enemyData[i][0], enemyData[i][1]))
                return true;
        for (int j = cellBackup.length - 1; j >= 0; --j)
            if ((cellBackup[j][4] == 1 || cellBackup[j][4] == 3) && hitsCell(unit, cellBackup[j][0], cellBackup[j][1]))
                return true;
        for (int k = canAct.length - 1; k >= 0; --k)
            if (canAct[k][2] == 1 && hitsCell(unit, canAct[k][0], canAct[k][1]))
                return true;
        return false;
    }

    public final boolean hitsCell(Unit unit, final int col, final int row) {
        return collidesBoxes(
                unit.x + unit.animOffsets[0],unit.y + unit.animOffsets[1],unit.animOffsets[2],unit.animOffsets[3],
                col * 20, row * 20, 20, 20);
    }

    public final boolean hitsZone(Unit unit, final byte[] array) {
        // The zone box is the cell origin plus an offset and size from boxTable, selected by
        // array[2].
        final int x1 = array[0] * 20 + boxTable[array[2]][0];
        final int y1 = array[1] * 20 + boxTable[array[2]][1];
        final byte w = boxTable[array[2]][2];
        final byte h = boxTable[array[2]][3];
        return collidesBoxes(
                unit.x + unit.animOffsets[0],
                unit.y + unit.animOffsets[1],
                unit.animOffsets[2],
                unit.animOffsets[3], x1, y1, w, h);
    }

    public final void checkTriggers() {
        if (Game.isBusy() && Game.skipEvents)
            return;
        if (!autoSave)
            return;
        // Only rows whose flag at index 5 is 0 fire; the highest matching index wins, and the
        // trigger is handled later through battleState2 = 5.
        for (int i = activeRows.length - 1; i >= 0; --i) {
            if (activeRows[i][5] == 0 && hitsZone(player, activeRows[i])) {
                battleState2 = 5;
                actionIndex = (byte) i;
                return;
            }
        }
    }

    private void faceTowardZone(final byte n, final byte[][] array) {
        if (array[n][2] != 0)
            player.direction = (byte) ((array[n][2] - 1) / 2 * 2 + 1 + array[n][2] % 2 - 1);
        int b = 0;
        final int[][] array2 = {
                { 0, -20 },
                { 0, 20 },
                { -20, 0 },
                { 20, 0 }
        };
        // The player is placed at the centre of the cell, then moved one cell in the facing
        // direction.
        player.x = array[n][0] * 20 + 10 + array2[player.direction][0];
        player.y = array[n][1] * 20 + 10 + array2[player.direction][1];
    }

    private int manhattanDistance(Unit unit1, Unit unit2) {
        return Math.abs(unit1.x - unit2.x) + Math.abs(unit1.y - unit2.y);
    }

    public final boolean canPass(Unit unit,Unit main,int type,int distance) {
        // A distance of -1 turns the check off. Otherwise the unit steps toward main along one
        // axis (type 0 is x, anything else is y) until it is closer than the distance.
        if (distance != -1) {
            if (type == 0) {
                if (Math.abs(unit.x - main.x) < distance)
                    return true;
                if (main.x > unit.x)
                    tryStep(unit, 3);
                else
                    tryStep(unit, 2);
            } else {
                if (Math.abs(unit.y - main.y) < distance)
                    return true;
                if (main.y > unit.y)
                    tryStep(unit, 1);
                else
                    tryStep(unit, 0);
            }
            return false;
        }
        return true;
    }

    public final boolean moveTowardPoint(Unit unit, final int x, final int y) {
        int b = 0;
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
        // Maps the ratio of stats[15] to stats[16] into 0 to 9 and tests one decimal digit of
        // array[4] to array[6]; 9 only happens when the two are equal and tests the same digit as
        // 8. A ratio above 1 gives true. stats[16] must not be zero.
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

    public final boolean withinRange(Unit unit1, Unit unit2, int max, int min) {
        // check if based on distance isRange is satisfied
        if (max == -1)
            return true;
        final int dx = Math.abs(unit1.x - unit2.x), dy = Math.abs(unit1.y - unit2.y),
                max2 = Math.max(dx, dy), min2 = Math.min(dx, dy);
        if (max2 < max && min2 < min)
            return true;
        return false;
    }

    public final boolean tryStep(Unit unit, final int dir) {
        // A unit with a step of 0 cannot move, so the step is reported as done.
        if (unit.hp == 0)
            return true;
        unit.direction = (byte) dir;
        // A unit not already showing the facing animation for dir spends this call turning and
        // does not move.
        if (unit.animIndex != dirSprites[dir]) {
            unit.bonus = 1;
            unit.playAnim(dirSprites[dir]);
            return false;
        }
        return tryMoveDir(unit, dir);
    }

    public final void faceToward(Unit unit1, Unit unit2) {
        if (Math.abs(unit1.x - unit2.x) < Math.abs(unit1.y - unit2.y)) {
            // randomSeed records the axis faced: 0 for vertical, 1 for horizontal. Ties go to the
            // horizontal axis.
            unit1.randomSeed = 0;
            if (unit2.y > unit1.y)
                unit1.direction = 1;
            else
                unit1.direction = 0;
        } else {
            unit1.randomSeed = 1;
            if (unit2.x > unit1.x)
                unit1.direction = 3;
            else
                unit1.direction = 2;
        }
    }
}
