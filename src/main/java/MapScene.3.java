import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {
    public byte[][] enemyData;
    public byte[] buffer = new byte[72];
    public byte[][] cellData;
    public byte[][] cellBackup;
    public Sprite[] effects; //group 0
    public Sprite[] groupTwoSprites;
    public Sprite[] groupThreeSprites;
    public Sprite[] cursorSprites;

    private byte[][] movePaths;
    public byte[] cellCodes;
    public byte currentIndex = 0;
    public byte phase = 0;

    public short mapColumns;
    public short cameraTileX;
    public short cameraTileY;
    public short mapPixelWidth;
    public short mapPixelHeight;
    public int drawOffsetX = 0;
    public int drawOffsetY = 0;
    public static int cameraX;
    public static int cameraY;
    public Image image;
    public byte[][] eventScripts;
    public short[] eventProgress;
    public byte hitCount3;
    public Graphics graphics;
    public Game game;
    public byte aggression;
    public byte bossPhase = 0;
    private byte eventIndex = 0;
    public byte nextState = -2;
    public static DirectGraphics directGraphics;
    public static Graphics screenGraphics;
    public static byte battleState2;
    public byte actionIndex;
    public byte[][] canAct;
    public Sprite focusSprite;
    public boolean busy;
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
    private short frameCounter = 0;
    public static byte eventCode;
    public byte firstDraw = 0;
    public static boolean[] keysHeld;
    public Image bgLeftImage = null;
    public Image bgRightImage = null;
    public short[] choices = new short[]{-1, -1, -1, -1};
    public String lastMessage = null;
    public short healCost = 500;
    public byte selectedSlot = -1;
    public Sprite pendingSprite;
    public short[][] moduleTiles = null;
    public short[] colliders = null;
    public short[] backTiles = null;
    public Image[] frameImages = null;
    public byte hoverIndex;
    public int backgroundColor;
    public byte activeSlot2 = -1;
    public byte blockTimer = 0;
    private byte lastAction2 = -1;
    public static Unit player;
    public static byte bossState = 0;
    private byte lastDirection = -1;
    public byte battleState;
    private boolean heroTurnNext;
    public static byte autoPlay;
    public static byte counterEnabled;
    public Image backImage;
    public static int expNeeded = 0;

    private byte getFrameCode(int script, int offset) {
        // The byte at offset 0 is the one at the script's current progress; eventProgress[script]
        // is the read cursor into eventScripts[script].
        return this.eventScripts[script][this.eventProgress[script] + offset];
    }

    /**
     * Moves the script named by next three bytes forward, so it goes on to its next entry, and
     * rewinds the script named by script to its start. A negative next leaves every cursor except
     * the rewound one as it was.
     */
    private void resetFrame(int script, byte next) {
        if (next >= 0) {
            this.eventProgress[next] += 3;
        }

        this.eventProgress[script] = 0;
        battleState2 = 0;
    }

    public final void loadMenuState() {
        byte[] record;
        // accessRecords mode 1 reads record 6. A first byte of -1 means nothing was stored, and
        // then both trackers start again in state 0.
        if ((record = ((Game)this.game).accessRecords(6, (byte[])null, 1))[0] != -1) {
            ((Game)this.game).saveSlot = 0;
            // The read order must stay the same as the write order in saveMenuState: tick, title,
            // matrix, then banner mode, title, matrix.
            animTick = this.game.readByte(record);
            menuTitle = this.game.readString(record);
            cacheA = this.game.readByteMatrix(record);
            // Labels are rebuilt every frame by drawMenu, so only an empty array of the matching
            // length is needed here.
            menuLabels = new String[cacheA.length];
            bannerMode = this.game.readByte(record);
            bannerTitle = this.game.readString(record);
            bannerItems = this.game.readByteMatrix(record);
            bannerLabels = new String[bannerItems.length];
            return;
        }

        animTick = 0;
        bannerMode = 0;
    }

    public final void saveMenuState() {
        try {
            // Every field goes into one fixed 576-byte buffer, so long titles or large matrices
            // must fit in that space.
            byte[] data = new byte[576];
            ((Game)this.game).saveSlot = 0;
            this.game.writeByte(data, animTick);
            this.game.writeString(data, menuTitle);
            this.game.writeByteMatrix(data, cacheA);
            this.game.writeByte(data, bannerMode);
            this.game.writeString(data, bannerTitle);
            this.game.writeByteMatrix(data, bannerItems);
            // Mode 2 writes the buffer to record 6, which loadMenuState reads back in mode 1.
            this.game.accessRecords(6, data, 2);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row of items is {itemId, current count, target count}. State 1 means tracking is
     * active, and onMenuHit raises the counts.
     */
    public static final void setMenu(byte[][] items, String title) {
        animTick = 1;
        cacheA = items;
        menuLabels = new String[cacheA.length];
        menuTitle = title;
    }

    /**
     * Only the first row whose id matches gets one more count, so duplicate ids past the first
     * never advance.
     */
    private static void onMenuHit(int itemId) {
        if (animTick == 1) {
            int i;
            for(i = 0; i < cacheA.length; ++i) {
                if (itemId == cacheA[i][0]) {
                    cacheA[i][1]++;
                    break;
                }
            }

            // Stops at the first row still below its target. If it runs past the end, every row is
            // done. An empty matrix counts as done at the first hit.
            for(i = 0; i < cacheA.length && cacheA[i][1] >= cacheA[i][2]; ++i) {
            }

            if (i >= cacheA.length) {
                // State 2 is terminal, so the completion message opens only once.
                animTick = 2;
                Game.openMessage(menuTitle, 0);
            }

        }
    }

    private void drawMenu(int x, int y) {
        int i;
        if (animTick == 1) {
            for(i = 0; i < menuLabels.length; ++i) {
                // Shows the item name and the count out of the target, e.g. "name 3/5".
                menuLabels[i] = Game.itemNames[cacheA[i][0]] + " " + cacheA[i][1] + "/" + cacheA[i][2];
            }

            for(i = 0; i < menuLabels.length; ++i) {
                Game.drawText(5, menuLabels[i], x, y + i * 16, 20);
            }
        }

    }

    /**
     * Each row uses the {itemId, count, target} layout, but the counts come from the inventory,
     * not from hits. The check runs at once, so items already owned can finish the banner right
     * away.
     */
    private static void setBanner(byte[][] items, String title) {
        bannerMode = 1;
        bannerItems = items;
        bannerLabels = new String[items.length];
        bannerTitle = title;
        checkBannerDone();
    }

    private static void refreshBanner() {
        int i;
        for(i = 0; i < bannerItems.length; ++i) {
            // Counts are narrowed to a byte, so a stock above 127 wraps around and can read as not
            // done.
            bannerItems[i][1] = (byte)Inventory.getCountByItem(bannerItems[i][0]);
        }

        for(i = 0; i < bannerLabels.length; ++i) {
            bannerLabels[i] = Inventory.getName(bannerItems[i][0]) + " " + bannerItems[i][1] + "/" + bannerItems[i][2];
        }

    }

    public static final void checkBannerDone() {
        if (bannerMode == 1) {
            refreshBanner();

            int i;
            for(i = 0; i < bannerItems.length && bannerItems[i][1] >= bannerItems[i][2]; ++i) {
            }

            // Same rule as the menu: every row must reach its target. State 2 stops further checks
            // and shows the title message once.
            if (i >= bannerItems.length) {
                bannerMode = 2;
                Game.openMessage(bannerTitle, 0);
            }

        }
    }

    private void drawBanner(int x, int y) {
        if (bannerMode == 1) {
            for(int i = 0; i < bannerLabels.length; ++i) {
                // Labels are filled only when refreshBanner runs, so slots that are still null are
                // skipped.
                if (bannerLabels[i] != null) {
                    // Anchor 24 is top-right, so x = 176 lines the text up with the right edge of
                    // the screen.
                    Game.drawText(5, bannerLabels[i], x, y + i * 16, 24);
                }
            }

        }
    }

    /**
     * Applies to a slot's sprite the frame stored in its data row. It acts only when row byte 4 is
     * 1 or 2, and it builds the sprite the first time it has no image.
     */
    private void updateActor(int slot) {
        byte[] frames = this.getFrames(slot);
        Sprite sprite = this.getSprite(slot);
        byte group = this.getGroup(slot);
        byte index = this.getIndex(slot);
        if (frames[4] == 1 || frames[4] == 2) {
            if (sprite.image == null) {
                if (group == 0) {
                    this.spawnNpc(this.enemyData, index, this.effects);
                } else if (group == 1) {
                    this.spawnNpc(this.cellData, index, this.groupTwoSprites);
                } else if (group == 2) {
                    this.spawnNpc(this.cellBackup, index, this.groupThreeSprites);
                }
            }

            if (group == 0) {
                // Byte 7 stores the frame as its size and the mirroring as its sign: -3 shows
                // frame 3 flipped, 3 shows it unflipped.
                this.effects[index].setFrame(Math.abs(frames[7]));
                this.effects[index].flip = (byte)(frames[7] >= 0 ? 0 : 1);
            } else if (group == 1) {
                this.groupTwoSprites[index].setFrame(Math.abs(frames[7]));
                this.groupTwoSprites[index].flip = (byte)(frames[7] >= 0 ? 0 : 1);
            } else if (group == 2) {
                this.groupThreeSprites[index].setFrame(Math.abs(frames[7]));
                this.groupThreeSprites[index].flip = (byte)(frames[7] >= 0 ? 0 : 1);
            }
        }

    }

    /**
     * A group of 3 or more has no sprite array and returns null.
     */
    private Sprite getSprite(int slot) {
        byte group = this.getGroup(slot);
        byte index = this.getIndex(slot);
        if (group == 0) {
            return this.effects[index];
        } else if (group == 1) {
            return this.groupTwoSprites[index];
        } else {
            return group == 2 ? this.groupThreeSprites[index] : null;
        }
    }

    // A cell code holds the group in its top two bits and the index in its low six bits.
    private byte[] getFrames(int slot) {
        // Masking with 255 first stops sign extension, so a code such as 0xC5 gives group 3 and
        // index 5, not a negative group.
        int group = (this.cellCodes[slot] & 255) >> 6;
        int index = this.cellCodes[slot] & 63;
        if (group == 0) {
            return this.enemyData[index];
        } else if (group == 1) {
            return this.cellData[index];
        } else {
            return group == 2 ? this.cellBackup[index] : null;
        }
    }

    private byte getGroup(int slot) {
        return (byte)((this.cellCodes[slot] & 255) >> 6);
    }

    private byte getIndex(int slot) {
        return (byte)(this.cellCodes[slot] & 63);
    }

    /**
     * Sets up a transition (state 6) to the phase nextPhase. A nextState of -3 marks that the next
     * position comes from event nextEvent.
     */
    public final void queueMove(int nextPhase, int nextEvent) {
        battleState2 = 6;
        this.bossPhase = (byte)nextPhase;
        this.nextState = -3;
        this.eventIndex = (byte)nextEvent;
    }

    public final void moveHero(int nextPhase, int tileX, int tileY, int facing) {
        // Tiles are 20 px. The hero stands at the middle of the tile across and on its bottom
        // edge, so tile (2,3) gives (50,80).
        player.posX = tileX * 20 + 10;
        player.posY = tileY * 20 + 20;
        player.facing = (byte)facing;
        battleState2 = 6;
        this.bossPhase = (byte)nextPhase;
        // A nextState of -1 marks that the hero position was already set here, unlike queueMove's
        // -3.
        this.nextState = -1;
    }

    public final void updateGame() {
        // State 22 is the defeat and revive screen, and it stops every other update until it ends.
        if (battleState2 == 22) {
            this.updateStageIntro();
        } else {
            // State 5 is moved on to 6 in the same frame, so enterStage runs now instead of one
            // frame later.
            if (battleState2 == 5) {
                battleState2 = 6;
            }

            if (battleState2 == 6) {
                this.enterStage();
            }

            this.updatePlayer();
            this.runScripts();
            this.updateSkillEffects();
            this.updatePreview();
            this.updateBattle();
            this.sortTurnOrder();
            this.updateBullets();
            // States 16, 17 and 20 are modal dialogs. The world, camera and triggers stay frozen
            // while one is open.
            if (battleState2 != 16 && battleState2 != 17 && battleState2 != 20) {
                this.updateCamera();
                this.checkTriggers();
                this.findNearEnemy();
                this.findNearItem();
                this.updateGroupOne();
                this.updateFlyingObjects();
                this.castAtCursor();
                if (battleState2 == 2) {
                    this.handleWalkState();
                } else if (battleState2 == 3) {
                    this.triggerCooldown();
                }

                this.tickChoices();
                this.autoUsePotions();
                this.game.tickGame();
                // battleState counts down once per unfrozen frame and stops at zero.
                if (battleState > 0) {
                    --battleState;
                }
            }
        }
    }

    public final void updateStageIntro() {
        player.update();
        switch (eventCode) {
            case 0:
                // Case 0 falls through to default, so once the death animation ends the next state
                // is handled on the next frame.
                if (player.isAnimDone()) {
                    eventCode = 1;
                    player.startAnim(104);
                }
            default:
                break;
            case 1:
                // Item 6 is the revive item. Without it the game goes straight to failure and
                // opens the shop.
                if (Inventory.getCountByItem(6) > 0) {
                    eventCode = 2;
                } else {
                    eventCode = 3;
                    Game.shop.open(4);
                }
                break;
            case 2:
                // Key mask 262144 is the confirm key. It spends one item 6 and restores the hero
                // fully.
                if (MainCanvas.isHeld(262144)) {
                    player.restoreAll();
                    Inventory.consumeItem(6, 1);
                    eventCode = 4;
                    this.startWalk();
                } else if (this.isStageOver()) {
                    eventCode = 3;
                    Game.shop.open(4);
                }
                break;
            case 3:
                // Confirming after failure shows tip 2 only while shop save data byte 10 is below
                // 1.
                if (Game.shop.saveData[10] < 1 && MainCanvas.isHeld(262144)) {
                    this.game.canvas.showTip(2);
                }
                break;
            case 4:
                // Leaves the intro only after the revive animation has finished.
                if (player.isAnimDone()) {
                    battleState2 = 0;
                    this.startWalk();
                }
        }

    }

    public final void drawStageText() {
        switch (eventCode) {
            case 0:
            case 1:
            default:
                break;
            case 2:
                this.game.showDialog("使用回命丸复活?");
                this.game.drawOptions();
                this.game.drawSoftKeys();
                break;
            case 3:
                if (Game.shop.saveData[10] < 1) {
                    this.game.showDialog("游戏失败，按确定键读取存档");
                    this.game.drawOptions();
                }
        }

    }

    private void updateGroupOne() {
        if (null != this.enemyData) {
            for(int i = this.enemyData.length - 1; i >= 0; --i) {
                this.updateSprite(i, this.enemyData, 0);
            }

        }
    }

    public final void updateSprite(int index, byte[][] data, int group) {
        // Only rows whose byte 4 is 1 or 2 are active. Byte 8 chooses the behaviour: 2 or 4 follow
        // a move path, 5 checks for nearby units.
        if (data[index][4] == 1 || data[index][4] == 2) {
            switch(data[index][8]) {
            case 2:
            case 4:
                this.advanceMovePath(index);
                // A hero tied to this sprite (activeSlot2) is carried along with it.
                if (this.activeSlot2 != -1 && index == this.activeSlot2) {
                    player.posX = this.effects[this.activeSlot2].x;
                    player.posY = this.effects[this.activeSlot2].y;
                }
                break;
            case 5:
                this.checkNearby(index);
            }

        }
    }

    public final void updateSpriteMove(int index, byte[][] data, int group, Sprite[] sprites) {
        if (this.isFinished(sprites[index])) {
            if (data[index][4] == 1 || data[index][4] == 2) {
                sprites[index].update();
                // Mode 3 is a one-shot animation. When it ends, the sprite rests on the frame
                // after its base frame and the row goes back to mode 0.
                if (sprites[index].isDone() && data[index][8] == 3) {
                    sprites[index].setFrame(Math.abs(data[index][7]) + 1);
                    data[index][8] = 0;
                }

                this.moveSprite(index, data, group, sprites);
            }

        }
    }

    public final void triggerCooldown() {
        this.canAct[this.actionIndex][2] = 2;
        battleState2 = 10;
        this.cursorSprites[this.actionIndex].setFrame(0);
    }

    public final void stepSprite(int index, byte[][] data, Sprite[] sprites) {
        switch(data[index][2]) {
        case 1:
            sprites[index].draw(screenGraphics, 0, sprites[index].x + cameraX, sprites[index].y + cameraY, 0);
            break;
        case 2:
            sprites[index].update();
            sprites[index].draw(screenGraphics, cameraX, cameraY, 0);
            if (sprites[index].isDone()) {
                // Byte 2 of the row is its state: 1 is idle, 2 is animating, -1 is used up. When
                // the animation ends, a roll from the drop table decides between used up and idle.
                if (this.game.checkRoll(this.pickRandomFrame(this.canAct[this.actionIndex][3]), 1)) {
                    data[index][2] = -1;
                } else {
                    data[index][2] = 1;
                }

                battleState2 = 0;
            }
        }

    }

    /**
     * The table holds (value, weight) pairs with weights in percent, e.g. {5,30,7,70}: a roll of
     * 0–29 gives 5 and 30–99 gives 7. If the weights add up to less than 100, the last byte is
     * returned.
     */
    private int pickRandomFrame(int tableIndex) {
        int roll = Game.nextRandom(100);
        byte[] table = DropTable.table[tableIndex];

        for(int i = 0; i < table.length; i += 2) {
            if (roll < table[i + 1]) {
                return table[i];
            }

            roll -= table[i + 1];
        }

        return table[table.length - 1];
    }

    public final void moveSprite(int index, byte[][] data, int group, Sprite[] sprites) {
        sprites[index].draw(screenGraphics, cameraX, cameraY);
    }

    private void checkNearby(int index) {
        if (this.movePaths[index] != null) {
            // Nothing happens when the hero is within one tile (20 px) on both axes.
            if (Math.abs(player.posX - this.effects[index].x) <= 20 && Math.abs(player.posY - this.effects[index].y) <= 20) {
                return;
            }

            Game.nextRandom(100);
        }

    }

    public final void drawMap(Graphics g) {
        short oldTileX = this.cameraTileX;
        short oldTileY = this.cameraTileY;
        // A camera at zero or above means the map starts on screen, so the whole offset is applied
        // as pixels. Otherwise it splits into whole tiles and a remainder in the range -19..0.
        if (cameraX >= 0) {
            this.cameraTileX = 0;
            this.drawOffsetX = cameraX;
        } else {
            // e.g. cameraX = -47 gives tile 2 and offset -7.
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
        if (this.firstDraw == 0) {
            this.firstDraw = 1;
            // The first draw fills the whole 196x228 cache, which is one tile wider and taller
            // than the 176x208 screen so there is room for the sub-tile offset.
            drawTiles(this.colliders, this.frameImages, left, top, this.moduleTiles, g, 0, 0, 196, 228, true);
        } else if (this.cameraTileX != oldTileX || this.cameraTileY != oldTileY) {
            // Scroll the cached map and redraw only the strips that came into view.
            g.setClip(0, 0, 196, 228);
            // Moves the old content by the tile change times 20 px. Only the strips uncovered on
            // the leading edges are drawn again.
            g.copyArea(0, 0, 196, 228, -(this.cameraTileX - oldTileX) * 20, -(this.cameraTileY - oldTileY) * 20, 20);
            if (this.cameraTileX < oldTileX) {
                drawTiles(this.colliders, this.frameImages, left, top, this.moduleTiles, g, 0, 0, -(this.cameraTileX - oldTileX) * 20, 228, true);
            } else if (this.cameraTileX > oldTileX) {
                drawTiles(this.colliders, this.frameImages, left, top, this.moduleTiles, g, 196 - (this.cameraTileX - oldTileX) * 20, 0, 196, 228, true);
            }

            if (this.cameraTileY < oldTileY) {
                drawTiles(this.colliders, this.frameImages, left, top, this.moduleTiles, g, 0, 0, 196, -(this.cameraTileY - oldTileY) * 20, true);
            } else if (this.cameraTileY > oldTileY) {
                drawTiles(this.colliders, this.frameImages, left, top, this.moduleTiles, g, 0, 228 - (this.cameraTileY - oldTileY) * 20, 196, 228, true);
            }
        }

        screenGraphics.setColor(this.backgroundColor);
        // Fills the screen first so the background colour shows where the map is smaller than the
        // screen.
        screenGraphics.fillRect(0, 0, 176, 208);
        screenGraphics.drawImage(this.image, this.drawOffsetX, this.drawOffsetY, 20);
    }

    public final void render(Graphics g) {
        screenGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        this.game.prepareFrame();
        // During a transition only the curtain is drawn. The world is not drawn or updated in this
        // frame.
        if (battleState2 == 6) {
            this.drawTransition();
        } else {
            this.drawMap(this.graphics);
            this.updateGroupThree();
            this.updateTriggers();
            this.drawFlyingObjects();
            this.game.clearUnits();
            this.runBattleTurn();
            this.updateCollisions();
            this.drawProjectiles();
            this.drawItems();
            this.drawSparks();
            this.drawBackground(g);
            this.game.drawMessages();
            this.drawCursors();
            this.drawEffects();
            this.updateGroupTwo();
            this.game.drawCameraView(cameraX, cameraY);
            this.game.drawCounterAt(146, 50);
            if (this.busy) {
                this.focusSprite.update();
                this.focusSprite.draw(g, cameraX, cameraY, 0);
            }

            this.updateEffects();
            if (battleState2 == 0) {
                this.drawHud();
            }

            this.drawMenu(1, 40);
            this.drawBanner(176, 40);
            if (this.game.pendingItem != -1) {
                this.game.drawTimer();
            }
            

            this.drawMessages();

            this.drawTitleText();
            this.game.drawOverlay();
            this.drawDialogs();
            this.game.tickEffects();
            this.drawStatusBars();
            this.game.flushFrame();
            if (battleState2 == 22) {
                this.drawStageText();
            }

            if (battleState2 == 19) {
                Game.menuPanel.drawAt(g, this.game.cursorX, 104 - Game.menuPanel.items.length / 2 * 16);
                Overlay.draw(g);
            }

            if (this.lastAction2 != -1) {
                this.drawHeadCardSlide();
                Overlay.draw(g);
            }

            if (Game.hintState != 0) {
                this.game.drawListBoxAlt();
                this.game.drawOptions();
            }

            ++this.frameCounter;
            // Wraps the counter well before the short limit of 32767.
            if (this.frameCounter > 10000) {
                this.frameCounter = 0;
            }

            if (this.paused) {
                g.drawString("事件暂停", 10, 40, 20);
            }

        }
    }

    public final void drawHud() {
        if (this.currentIndex != 70) {
            this.game.resetTranslate();
            // Icons are picked by playerStats[15] plus a fixed base (61 here, 19 after the slots).
            Game.hudPanel.drawIcon(screenGraphics, 61 + Game.playerStats[15], 88, 104, 0);
            screenGraphics.drawImage(this.backImage, 116, 10, 3);
            this.game.drawText(Integer.toString(Game.gold), 126, 15, 0, 12);
            this.game.drawStatBar(player.stats[15], player.stats[16], 36, 2, 58, 2, 0);
            this.game.drawStatBar(player.stats[13], player.stats[14], 36, 8, 45, 2, 1);
            this.game.drawStatBar(player.stats[11], expNeeded, 6, 205, 164, 2, 2);
            this.game.drawText(String.valueOf(player.stats[1]), 41, 24, 1, 12);
            // Each of the four skill slots is shown only while its key flag is set, and its
            // cooldown comes from choices[0..3].
            if (keysHeld[0]) {
                Game.iconSet.drawIcon(screenGraphics, 84, 105, 186, 0);
                this.drawTile(105, 186, this.choices[0], 32);
            }

            if (keysHeld[1]) {
                Game.iconSet.drawIcon(screenGraphics, 85, 134, 186, 0);
                this.drawTile(134, 186, this.choices[1], 34);
            }

            if (keysHeld[4]) {
                Game.iconSet.drawIcon(screenGraphics, 82, 29, 186, 0);
                this.drawTile(29, 186, this.choices[2], 38);
            }

            if (keysHeld[5]) {
                Game.iconSet.drawIcon(screenGraphics, 83, 56, 186, 0);
                this.drawTile(55, 185, this.choices[3], 40);
            }

            Game.hudPanel.drawIcon(screenGraphics, Game.playerStats[15] + 19, 88, 104, 0);
        }

        if (battleState2 == 0 && Game.currentStage != 100) {
            if (null == this.bgLeftImage) {
                // Images load lazily on first use and are then kept in this object.
                this.bgLeftImage = MainCanvas.loadImage("/xiaotubiao/2.png");
            }

            if (null == this.bgRightImage) {
                this.bgRightImage = MainCanvas.loadImage("/xiaotubiao/3.png");
            }

            screenGraphics.drawImage(this.bgLeftImage, 2, 184, 20);
            screenGraphics.drawImage(this.bgRightImage, 174, 184, 24);
        }

    }

    private void tickChoices() {
        for(int i = 0; i < 4; ++i) {
            // -1 means a slot is idle. A running timer counts up once per frame and frees the slot
            // after 240 frames.
            if (this.choices[i] != -1) {
                ++this.choices[i];
                if (this.choices[i] > 240) {
                    this.choices[i] = -1;
                }
            }
        }

    }

    public final void drawTile(int x, int y, int timer, int id) {
        if (timer != -1) {
            // Reveal the icon from the top as the timer runs up to 240.
            int covered = timer * 13 / 240;
            screenGraphics.setClip(x, y + covered, 13, 13 - covered);
            Game.tileSheet.drawIcon(screenGraphics, 0, x, y, 0);
            this.game.resetClip();
            // Flashes white on two of the last frames to show the slot is ready again.
            if (timer == 240 || timer == 238) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(x, y, 12, 12);
            }

        }
    }

    public final void loadTips() {
        this.lastMessage = this.game.loadText("tips");
        MainCanvas.font.stringWidth(this.lastMessage);
    }

    private void drawDialogs() {
        if (battleState2 == 16) {
            this.game.showDialog("是否保存当前进度？");
            this.game.drawOptions();
            this.game.drawSoftKeys();
        } else if (battleState2 == 20) {
            this.game.updateMenu();
            this.game.showDialog("是否花费" + this.healCost + "金币进行恢复？");
            this.game.drawOptions();
            this.game.drawSoftKeys();
        }

    }

    private void drawTitleText() {
        if (this.game.menuIndex != -1) {
            // Centres the box vertically: each item is 28 px high, so (208 - n*28) / 2.
            this.game.drawMenuBox(88, 208 - this.game.menuItems.length * 28 >> 1, 28);
        }

    }

    private void drawTransition() {
        screenGraphics.setColor(0);
        // progress ranges from 0 to 8. At 8 each half is 104 px and the two black panels meet in
        // the middle of the screen.
        int height = this.game.canvas.progress * 208 / 2 / 8;
        screenGraphics.fillRect(0, -104 + height, 176, 104);
        screenGraphics.fillRect(0, 208 - height, 176, 208);
    }

    private void drawBackground(Graphics g) {
        if (this.backTiles != null && !this.heroTurnNext) {
            drawTiles(this.backTiles, this.frameImages, -cameraX, -cameraY, this.moduleTiles, g, 0, 0, 176, 208, false);
        }

    }

    private void updateTriggers() {
        if (null != this.canAct) {
            for(int i = this.canAct.length - 1; i >= 0; --i) {
                // Ready cursors go on the pass before the world layer and waiting ones on the
                // later pass, so their drawing lands on different layers.
                if (this.isReady(this.cursorSprites[i]) && this.isFinished(this.cursorSprites[i])) {
                    this.stepSprite(i, this.canAct, this.cursorSprites);
                }
            }

        }
    }

    private void updateCollisions() {
        if (null != this.canAct) {
            for(int i = this.canAct.length - 1; i >= 0; --i) {
                if (this.isWaiting(this.cursorSprites[i]) && this.isFinished(this.cursorSprites[i])) {
                    this.stepSprite(i, this.canAct, this.cursorSprites);
                }
            }

        }
    }

    private void updateGroupThree() {
        if (null != this.cellBackup) {
            for(int i = 0; i < this.cellBackup.length; ++i) {
                this.updateSpriteMove(i, this.cellBackup, 2, this.groupThreeSprites);
            }

        }
    }

    private void updateGroupTwo() {
        if (null != this.cellData) {
            for(int i = 0; i < this.cellData.length; ++i) {
                this.updateSpriteMove(i, this.cellData, 1, this.groupTwoSprites);
            }

        }
    }

    private void setGroupOneValue(int slot, int value) {
        // A value of 0 and any other value are both stored directly.
        if (value == 0) {
            this.enemyData[this.getIndex(slot)][6] = 0;
        } else {
            this.enemyData[this.getIndex(slot)][6] = (byte)value;
        }

    }

    private void spawnSprite(int slot, int frame) {
        // A frame of -1 clears byte 6. Any other frame marks the row with -1 and makes a pending
        // effect sprite that starts on that frame.
        if (frame == -1) {
            this.enemyData[this.getIndex(slot)][6] = 0;
        } else {
            this.enemyData[this.getIndex(slot)][6] = -1;
            this.pendingSprite = new Sprite(Game.spriteSheet, 10);
            this.pendingSprite.init(frame, 0, 0, 0);
        }

    }
}
