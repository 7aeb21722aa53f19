/*
 * Runs a menu of paid items bought by text message. open and reset enter it, handleInput and
 * update drive a result state machine, and drawShop renders the list, the paged description and
 * the status text. A successful send sets the buying phase, and the next update calls buy, which
 * counts payments toward each item's price and grants the reward once the price is reached.
 * Purchase progress lives in saveData and is written to one record store record after each buy.
 * loadConfig must run before drawing or input, because items, prices and maxOwned come from it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SmsShop extends GameView {
    /**
     * The result field moves through these phases: menu, buying after a successful send, then
     * granted or failed until it is confirmed, backed out of or timed out.
     */
    private static final byte PHASE_MENU = 1;
    private static final byte PHASE_BUYING = 4;
    private static final byte PHASE_FAILED = 3;
    private static final byte PHASE_GRANTED = 2;
    public Game game;
    /**
     * -1 means the four-row list is shown; any other value is the index of the one item opened
     * directly through open.
     */
    private byte selectedIndex2 = -1;
    /**
     * Row highlighted in the list; in single-item mode it stays 0.
     */
    private byte cursor;
    private byte result;
    /**
     * Item the last confirm or open acted on; back handling and grantReward branch on it.
     */
    private byte chosen = 0;
    /**
     * Game.state captured by open so that back and grantReward can return there; -1 when no return
     * state is set.
     */
    private byte returnMode = -1;
    /**
     * Rows from loadConfig: column 0 is the name, column 1 the description, column 2 the message
     * shown when maxOwned is reached.
     */
    private String[][] items;
    /**
     * Number of payments needed before an item is granted.
     */
    private byte[] prices;
    /**
     * Cap on how many times an item can be granted; 0 means no cap.
     */
    private byte[] maxOwned;
    /**
     * Holds a pair of bytes per item: byte 2i counts grants and byte 2i+1 counts payments toward
     * the current grant. Byte 26 holds the spent total shown for item 3.
     */
    public byte[] saveData = new byte[27];
    private byte saveOffset = 25;
    /**
     * Set to 1 on navigation or reward, so the next drawShop reloads the description into
     * infoPanel and recounts the pages.
     */
    private byte needsRedraw = 0;
    public byte page = 1;
    public byte pageCount = 1;
    public byte itemsPerPage = 5;
    public int listX = 100;
    /**
     * Initialized after itemsPerPage, so it is 5 * 18 - 8 = 82; each page step scrolls infoPanel
     * by listY + 10 = 92.
     */
    public int listY = this.itemsPerPage * 18 - 8;
    public RecordStore recordStore2;
    public SmsShop(Game game) {
        this.game = game;
    }
    /**
     * Checks the grant count, not partial progress; open uses index 5 to decide whether single
     * items may be opened.
     */
    public final boolean hasPurchased(int index) {
        if (this.saveData[index << 1] > 0) {
            return true;
        }
        return false;
    }
    public final void drawShop() {
        this.game.drawBackground(this.graphics);
        Game.iconSprite.drawFrame(this.graphics, 2, 88, 84, 0);
        drawOutlinedText(1, "\u77ed\u4fe1\u5546\u57ce", 2, 2, Graphics.TOP | Graphics.LEFT);
        // List mode draws all four rows, while single-item mode shows only the opened item's name;
        // either way the description is reloaded only when needsRedraw is set, which also resets
        // to page 1.
        if (this.selectedIndex2 == -1) {
            for (int row = 0; row < 4; row++) {
                if (this.cursor == row) {
                    Game.iconSprite.drawFrame(this.graphics, 17, 200, row * 16 + 37 - 0, 0);
                }
                drawOutlinedText(this.cursor == row ? 2 : 1, this.items[row][0], 88, 17 + row * 16, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.needsRedraw == 1) {
                this.game.infoPanel.setText(this.items[this.cursor][1], 156, 9);
                this.updatePages();
                this.needsRedraw = 0;
            }
        } else {
            drawOutlinedText(1, this.items[this.selectedIndex2][0], 88, 33, Graphics.TOP | Graphics.HCENTER);
            if (this.needsRedraw == 1) {
                this.game.infoPanel.setText(this.items[this.selectedIndex2][1], 156, 9);
                this.updatePages();
                this.needsRedraw = 0;
            }
        }
        // The description is drawn in both modes, scrolled by the offset handleInput shifts when
        // paging.
        this.game.infoPanel.drawScrollable(this.graphics, 10, this.listX, this.listY, false);
        this.graphics.setColor(16777215);
        if (this.pageCount > 1) {
            drawOutlinedText(1, new StringBuffer().append(this.page).append("/").append(this.pageCount).toString(), 88, 206, Graphics.BOTTOM | Graphics.HCENTER);
            Game.iconSprite.drawFrame(this.graphics, 12, 88, 198, 0);
        }
        if (this.result != PHASE_MENU) {
            if (this.result == PHASE_GRANTED) {
                // Item 5 gets no toast because grantReward shows its own message for it; row 3 has
                // separate text because it is claimed rather than bought.
                if (this.chosen != 5) {
					if (this.cursor == 3) {
						this.game
							.drawCenterText(
								"\u9886\u53d6\u6210\u529f\uff01 \u53bb\u8bd5\u8bd5\u5b83\u7684\u5a01\u529b\u5427\u3002\u8bf7\u6ce8\u610f\u4fdd\u5b58\u8bb0\u5f55\uff01");
					} else {
						this.game
							.drawCenterText("\u8d2d\u4e70\u6210\u529f\uff01 \u81ea\u52a8\u4fdd\u5b58\u6e38\u620f");
					}
				}
            } else if (this.result == PHASE_FAILED) {
                this.game.drawCenterText("\u8d2d\u4e70\u5931\u8d25\uff01");
            } else if (this.result == PHASE_BUYING) {
                this.game.drawCenterText("\u53d1\u9001\u4e2d...");
            }
        }
        // The left label reads as next page while pages remain and as confirm on the last page,
        // matching what the confirm key does.
        if (this.pageCount > this.page) {
            drawOutlinedText(1, "\u4e0b\u4e00\u9875", 1, 206, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            drawOutlinedText(1, "\u786e\u5b9a", 1, 206, Graphics.BOTTOM | Graphics.LEFT);
        }
        drawOutlinedText(1, "\u8fd4\u56de", 174, 207, Graphics.BOTTOM | Graphics.RIGHT);
        // Shows the spent total from saveData[26] for item 3; at 10 or more, a fixed text replaces
        // the number.
        if (this.cursor == 3 || this.chosen == 3) {
            drawOutlinedText(1, this.saveData[26] >= 10 ? "\u6d88\u8d39\u5df2\u6ee110\u5143" : new StringBuffer().append("\u5df2\u6d88\u8d39 ").append(this.saveData[26]).append("\u5143").toString(), 88, 188, Graphics.TOP | Graphics.HCENTER);
        }
    }
    /**
     * Rounds the line count up to whole pages: 12 lines at 5 per page give 2 + 1 = 3 pages, and 10
     * lines give exactly 2. Zero lines give 0 pages, so no page counter is drawn.
     */
    public final void updatePages() {
        this.page = 1;
        this.pageCount = (byte)(this.game.infoPanel.lineSegments.length / this.itemsPerPage + (this.game.infoPanel.lineSegments.length % this.itemsPerPage == 0 ? 0 : 1));
    }
    public final void handleInput() {
        // Back takes priority over confirm, and both take priority over navigation; only one of
        // them is handled per call.
        if (this.game.isBackPressed()) {
            this.needsRedraw = 1;
            switch (this.result) {
                case PHASE_MENU:
                    // Back first walks the pages back to 1 before it leaves anything.
                    if (this.page > 1) {
                        this.page--;
                        return;
                    }
                    if (this.chosen == 4) {
                        this.game. canvas.showTip(2);
                    } else if (this.chosen==5) {
						this.game.resumeBattle();
						this.game.canvas.musicPlayer.needsReplay = true;
						this.game.canvas.setMusicTrack(this.game.canvas.musicPlayer.currentTrack);
                    } else if ((this.chosen == 0 || this.chosen == 1 || this.chosen == 3) && this.returnMode != -1) {
                        Game.state = this.returnMode;
						if(this.returnMode==26){
							Inventory.selectedItem = -1;
						}
                    } else if (this.selectedIndex2 != -1) {
                        this.cursor = this.selectedIndex2;
                        this.selectedIndex2 = -1;
                    } else {
                        this.game.resumeBattle();
                        this.game.canvas.musicPlayer.needsReplay = true;
                        this.game.canvas.setMusicTrack(this.game.canvas.musicPlayer.currentTrack);
                    }
                    break;
				case PHASE_GRANTED:
				case PHASE_FAILED:
				this.result = PHASE_MENU;
				break;
		}
            // Reached after every back press that is not a page step, including from the granted,
            // failed and buying phases.
            this.game.activeMenu = null;
            return;
        }
 // Confirm advances pages before it buys, so the whole description must be paged through first.
 if (MainCanvas.isHeld(262144)) {
            if (this.pageCount > this.page) {
                this.page++;
                this. game.infoPanel.scrollOffset -= this.listY + 10;
            } else if (this.result == PHASE_MENU) {
                if (this.selectedIndex2 == -1) {
                    this.chosen = this.cursor;
                } else {
                    this.chosen = this.selectedIndex2;
                }
                // Item 2 is refused once the player's stats[1], the level that Unit's formulas
                // use, reaches 50.
                if (this.chosen == 2 && MapScene.player.stats[1] >= 50) {
                    Game.openMessage("\u7b49\u7ea7\u5df2\u6ee1", 0);
                    return;
                }
                // A nonzero maxOwned stops purchases once the grant count in saveData has reached
                // it.
                if (this.maxOwned[this.chosen] != 0 && this.saveData[this.chosen << 1] >= this.maxOwned[this.chosen]) {
                    Game.openMessage(this.items[this.chosen][2], 0);
                    return;
                }
                // Item 3 sends no message: it is claimed through buy once saveData[26] reaches 10,
                // provided its grant count is below maxOwned[3].
                if (this.chosen == 3) {
                    if (this.saveData[26] < 10) {
                        Game.openMessage("\u6d88\u8d39\u672a\u6ee110\u5143\uff0c\u65e0\u6cd5\u9886\u53d6\u3002", 0);
                        return;
                    }
                    if (this.saveData[26] >= 10 && this.saveData[this.chosen << 1] < this.maxOwned[this.chosen]) {
                        this.buy();
                    }
                } else {
                    // Sets the sending phase and repaints at once, so its text is on screen before
                    // sendMessage runs.
                    this.result = PHASE_BUYING;
                    this.game.canvas.repaintNow();
                    // Success stores phase 4, so the next update calls buy; failure shows the
                    // failed text until confirm or back.
                    this.result = (byte)(SmsSender.getInstance(this.game.canvas.midlet).sendMessage(this.chosen) ? 4 : PHASE_FAILED);
                }
            } else if (this.result == PHASE_GRANTED || this.result == PHASE_FAILED) {
                this.result = PHASE_MENU;
            } else {
                if (this.result == PHASE_MENU) {
                    return;
                }
            }
        } else if (this.result == PHASE_MENU) {
            // Four rows in the list and one in single-item mode, so the cursor cannot leave 0
            // there.
            int limit = this.selectedIndex2 == -1 ? 4 : PHASE_MENU;
            if (MainCanvas.isHeld(16640)) {
                this.needsRedraw = 1;
                this.cursor++;
                // Wraps around: moving down from row 3 goes to 0, and moving up from 0 goes to
                // limit - 1.
                if (this.cursor >= limit) {
                    this.cursor = 0;
					return;
                }
            } else if (MainCanvas.isHeld(8196)) {
                this.needsRedraw = 1;
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = (byte)(limit - 1);
					return;
                }
            } else if (MainCanvas.isHeld(32784)) {
                this.needsRedraw = 1;
                if (this.page > 1) {
                    this.page--;
					
                    return;
                }
            } else if (MainCanvas.isHeld(65600)) {
                if (this.pageCount > this.page) {
                    this.page++;
                    this.game.infoPanel.scrollOffset -= this.listY + 10;
					return;
                }
            }
            
        }
    }
/**
 * Completes a purchase on the frame after a successful send, and clears the granted toast once
 * game.tick, zeroed in buy, exceeds 8.
 */
public final void update() {
        if (this.result == PHASE_BUYING) {
            this.buy();
            return;
        }
        if (this.result == PHASE_GRANTED&&this.game.tick>8) {
            this.result = PHASE_MENU;
        }
    }
    /**
     * Each call counts one payment: progress at 2 * chosen + 1 rises by one, and when it reaches
     * prices[chosen] it resets to 0, the grant count at 2 * chosen rises and the reward is
     * applied. With a price of 2, the first call leaves progress at 1 and returns to the menu; the
     * second grants. The record is written either way.
     */
    private void buy() {
        this.saveData[this.chosen * 2 + 1]++;
        // The spent total grows by 2 per payment while it is below 10; starting from 0 it stops at
        // 10.
        if (this.saveData[26] < 10) {
            this.saveData[26] += 2;
        }
        if (this.saveData[this.chosen * 2 + 1] >= this.prices[this.chosen]) {
            this.game.tick = 0;
            this.result = 2;
            this.saveData[this.chosen * 2 + 1] = 0;
            byte[] counts = this.saveData;
            int slot = this.chosen * 2;
            counts[slot] = (byte)(counts[slot] + 1);
            // Repaints before grantReward so the granted text is shown before the reward can
            // change Game.state.
            this.game.canvas.repaintNow();
            this.grantReward(this.chosen);
        } else {
            this.result = PHASE_MENU;
        }
        this.writeStore();
    }
    /**
     * Applies the reward for one item. Then, if open recorded a return state, it goes back to that
     * state, restarts the current music track and drops the active menu.
     */
    private void grantReward(int index) {
        this.needsRedraw = 1;
        switch (index) {
            case 0:
                this.game.gold += 30000;
                Game.applyEquipment();
                break;
            case 1:
                Game.soul += 3000;
                Game.applyEquipment();
                break;
            case 2:
                // Adds expNeeded to stats[11] ten times with a level check after each, reading
                // expNeeded again on every pass.
                for (int step = 0; step < 10; step++) {
                    MapScene.player.stats[11] += MapScene.expNeeded;
                    MapScene.checkLevelUp();
                }
                Game.applyEquipment();
                break;
            case 3:
                this.game.battleScreen.applyCheat(4);
                break;
            case 4:
                MapScene.player.restoreAll();
                this.game.battleScreen.startWalk();
                // Five level steps like item 2, after a full HP and MP restore.
                for (int step = 0; step < 5; step++) {
                    MapScene.player.stats[11] += MapScene.expNeeded;
                    MapScene.checkLevelUp();
                }
                this.game.battleScreen.aggression = 1;
                MapScene.eventCode = 4;
                break;
            case 5:
                // Saves first, so the grant of item 5 is on record before the message appears.
                this.writeStore();
                Game.openMessage("\u8d2d\u4e70\u6210\u529f,\u6d88\u8d39\u8bb0\u5f55\u5df2\u4fdd\u5b58\uff01\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff0c\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39!\u611f\u8c22\u60a8\u652f\u6301\u6b63\u7248\u6e38\u620f\uff01\u7cbe\u5f69\u7684\u6e38\u620f\u9a6c\u4e0a\u4e3a\u60a8\u7ee7\u7eed\u6f14\u7ece\uff01", 0);
                break;
        }
        if (this.returnMode != -1) {
            Game.state = this.returnMode;
            this.game.canvas.musicPlayer.needsReplay = true;
            this.game.canvas.setMusicTrack(this.game.canvas.musicPlayer.currentTrack);
            this.game.activeMenu = null;
        }
    }
    /**
     * Reads chunk 11 starting at position 2; the string table, prices and maxOwned are read in
     * this order from the same buffer.
     */
    public final void loadConfig() {
        byte[] buffer = this.game.loadDataChunk(11);
        ((Game)this.game).readPos = 2;
        this.items = this.game.readStringTable(buffer);
        this.prices = this.game.readByteArray(buffer);
        this.maxOwned = this.game.readByteArray(buffer);
    }
    /**
     * Opening a single item other than 5 is refused until item 5 has been granted; -1 opens the
     * list. returnMode is taken before reset, because reset sets Game.state to 120.
     */
    public final void open(int item) {
        if (item != -1 && !this.hasPurchased(5) && item != 5) {
            return;
        }
        this.returnMode = Game.state;
        this.reset();
        this.selectedIndex2 = (byte)item;
        this.cursor = 0;
        if (this.selectedIndex2 == -1) {
            this.chosen = this.cursor;
            return;
        }
        this.chosen = this.selectedIndex2;
    }
    /**
     * Clears keys, stops the music and returns the shop to list mode, menu phase and cursor 0,
     * with a redraw pending; returnMode is kept.
     */
    public final void reset() {
        MainCanvas.clearKeys();
        MainCanvas.listDrawn = 0;
        this.needsRedraw = 1;
        Game.state = 120;
        this.game.canvas.stopMusic();
        this.game.canvas.updateSoundLabel();
        this.selectedIndex2 = -1;
        this.cursor = 0;
        this.result = PHASE_MENU;
        this.chosen = 0;
    }
    /**
     * Like reset, but also forgets the return state, so back and grants no longer switch
     * Game.state.
     */
    public final void close() {
        this.reset();
        this.returnMode = -1;
    }
    /**
     * Zeroes byte saveOffset of the stored record, then closes the store.
     */
    public final void closeStore() {
        this.accessStore(null, 0);
        this.accessStore(null, 4);
    }
    /**
     * Replaces saveData with the stored record; if accessStore throws, saveData becomes null.
     */
    public final void readStore() {
        this.saveData = this.accessStore(this.saveData, 1);
        this.accessStore(this.saveData, 4);
    }
    /**
     * Writes all 27 bytes to record 1 and then closes the store, so each call reopens it.
     */
    private void writeStore() {
        this.accessStore(this.saveData, 2);
        this.accessStore(this.saveData, 4);
    }
    // mode 0 clears the byte at saveOffset, 1 reads the record, 2 writes it, 4 closes the store
    public final byte[] accessStore(byte[] data, int mode) {
        int unused = 0;
        try {
            // Closing needs no open store; every other mode opens the store on demand.
            if (mode == 4) {
                if (this.recordStore2 != null) {
                    this.recordStore2.closeRecordStore();
                    this.recordStore2 = null;
                }
                return null;
            }
            if (this.recordStore2 == null) {
                this.recordStore2 = RecordStore.openRecordStore("arpgSms", true);
            }
            // A new store gets one 27-byte zero record, so record 1 exists for the reads and
            // writes below.
            if (this.recordStore2.getNumRecords() == 0) {
                byte[] empty = new byte[27];
                this.recordStore2.addRecord(empty, 0, empty.length);
            }
            if (mode == 0) {
                byte[] record;
                (record = this.recordStore2.getRecord(1))[this.saveOffset] = 0;
                this.recordStore2.setRecord(1, record, 0, record.length);
                return null;
            }
            if (mode != 1) {
                if (mode == 2) {
                    this.recordStore2.setRecord(1, data, 0, data.length);
                }
                return null;
            }
            byte[] record;
            return record = this.recordStore2.getRecord(1);
        }
        catch (Exception ex) {
            // Any record store error returns null, which is also what the non-read modes return.
            return null;
        }
    }
}
