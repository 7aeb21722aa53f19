/*
 * Runs the menu pages that sit over the battle map, and the loading and saving around them. The
 * static byte state picks the page, and each frame logic(), logicInput() and draw() send work to
 * that page's update, input and paint methods. loadGame reads the data tables (loadData), then the
 * saved records, then the player record, and then calls applyEquipment. saveGame writes the same
 * records back through accessRecords. applyEquipment adds equipment effects and skill bonuses to
 * the player's base stats. It writes the six main stats into MapScene.player and the special
 * effects into the static attrs table, which the damage hooks read. The class also keeps the
 * scripted events, the blocking yes/no prompt, and the fades and floating numbers that the map
 * scene draws.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameView supplies the fields used all through this class without being declared here: tick, g
 * and gd, selectedIndex, cursorRow, topRow, popup and text panels, readPos and accessRecords.
 */
public final class Game extends GameView {
   public MainCanvas canvas;
   public static SmsShop uiManager;
   public MapScene battleScreen;
   /**
    * Page selector shared by logic, logicInput and draw. -10 is the battle map, -12 the map page,
    * 25 items, 26 shop, 35 equipment, 60 moves, 70 skills, 81 forge, 82 inlay, 99 the pause menu,
    * 100 saving, 101 tasks and 120 the shop manager.
    */
   public static byte state = 1;
   public byte saveStep = 0;
   /**
    * The state a page goes back to when closed. Shop, map and task pages test for 99, which
    * returns to the pause menu, and for -10, which returns to battle.
    */
   public byte prevState;
   public byte mode = 0;
   /**
    * 1 while the game is busy, 0 when idle. isBusy and isIdle test these two values exactly, so
    * any other value counts as neither.
    */
   public static byte busyFlag;
   public byte subMode;
   public int gold = 0;
   /**
    * Currency spent on skill upgrades and forging. giveItem adds 10 per unit of kind 52.
    */
   public static int soul = 0;
   public String[] menuItems;
   /**
    * Highlighted entry of menuItems, or -1 for none. moveMenuIndex wraps it at both ends.
    */
   public byte menuIndex = -1;
   public static boolean canAct = true;
   private byte progressPercent;
   /**
    * Skill just unlocked through unlockSkill, or -1. While it is set, back on the skill page
    * returns to battle instead of to the menu.
    */
   public static byte selectedSkill = -1;
   /**
    * Second skill queued by unlockSkills. drawSkillPage unlocks it when the first animation ends.
    */
   public static byte pendingSkill = -1;
   /**
    * Unlock animations still to play. drawSkillPage lowers it each time skillTimer runs out.
    */
   public byte unlocksLeft = 0;
   /**
    * Frames left of the unlock animation on the skill page. unlockSkill starts it at 10.
    */
   public byte skillTimer;
   public Sprite roleSprite;
   /**
    * Item type filter for each equipment slot, passed to Inventory.drawList in equip mode 1. Slot
    * 0 lists type 0, slot 1 lists type 1, and slots 2 and 3 both list type 2.
    */
   public final byte[] slotTypes = new byte[]{0, 1, 2, 2};
   /**
    * The six current stats, in attrNames order, written by applyEquipment.
    */
   private static short[] baseStats;
   /**
    * The same six stats with the highlighted item swapped in, written by previewEquip for the
    * comparison.
    */
   private static short[] curStats;
   /**
    * Inventory slot whose preview is in curStats, or -1 when none is shown.
    */
   private int previewSlot = -1;
   public final String[] attrNames = new String[]{"生命", "物攻", "法力", "法攻", "爆击", "防御"};
   public final String[] itemTypeNames = new String[]{"药品", "材料", "武器", "防具"};
   /**
    * Line colours for paintGauge, indexed [type][line]. Each type has four entries, so a gauge can
    * be at most four lines tall.
    */
   public final int[][] barColors = new int[][]{{14489344, 16338748, 14489344, 14489344}, {174016, 250591, 174016, 174016}, {11878911, 11878911, 11878911, 11878911}};
   public String lastMsg;
   public static int lastGainColor;
   private Image headImage;
   private Image aimImage;
   /**
    * Last line returned by nextRotatingLine, kept modulo the file's line count.
    */
   public byte rotIndex = 0;
   /**
    * City banner step. drawCityBanner opens the banner on steps 1 to 5, holds it with the name on
    * steps 6 to 19, closes it on 20 to 24, and sets it back to 0 at 25. 0 means no banner.
    */
   public byte animStep;
   public String[] cityNames;
   private String[] texts;
   public static String[] monNames;
   /**
    * One row per city. Entries 0 and 1 are its grid position in 6-pixel cells. When the row has at
    * least six entries, entries 2 to 5 are the neighbour reached in each of the four directions,
    * or -1.
    */
   public byte[][] cityPos;
   /**
    * For each zone, the city indices it contains. openMap finds the zone by searching these rows
    * for the current stage.
    */
   private byte[][] zoneCities;
   public byte curZone = -1;
   public byte curCity;
   /**
    * Scroll offset of the map page. drawMapPage moves mapX and mapY toward their targets by 10 at
    * most per frame.
    */
   public short mapX;
   public short mapY;
   /**
    * Height used to centre the map vertically. openMap places the city near the bottom and
    * drawMapPage scrolls it to mapH / 2.
    */
   public short mapH = 230;
   /**
    * City of the current main task, found while the cities are painted. -1 when none is drawn.
    */
   public byte taskCity;
   public static LevelData spriteSet;
   public static Sprite iconSprite;
   public static Sprite itemSprite;
   public static Sprite lockSprite;
   public static Sprite ringSprite;
   public static Sprite barSprite;
   public static Sprite[] introSprites;
   /**
    * Intro stage, 0 to 3 while running. drawIntro sets it to -1 when the intro ends.
    */
   public byte introStep = -1;
   /**
    * Frames since the intro began. It drives the scrolling background and the white flashes.
    */
   public short introTick = 0;
   /**
    * Last vertical scroll direction, -1 or 1, set by updateScrollDir. paintScrollArrows clears it.
    */
   public byte scrollDir;
   public byte moveMask = 63;
   /**
    * Portrait index for drawDialog, or -1 for no portrait. Indexes headImages, so it must stay
    * below 6.
    */
   public byte headId = -1;
   public String tipText;
   public Image[] headImages = new Image[6];
   /**
    * Special effect totals. computeStats creates the table anew and applyEffect and
    * applySkillBonuses fill it. Read here: 0, 2 and 3 are status chances on normal hits, 1 is a
    * status chance for types -1 and -2, and 4 a chance for -7 and -8. 5 is life steal percent, 6
    * the chance to cut damage taken to a tenth, 7 and 8 HP and MP regen, 10 reflect percent, 11 a
    * speed bonus, 13 status resistance, 14 weapon group and 15 weapon class.
    */
   public static short[] attrs = new short[18];
   /**
    * Level of each of the 12 skills. 0 is locked, 1 to 3 unlocked. getSkillBonus reads level - 1,
    * so callers check for 0 first.
    */
   public static byte[] skillLevels = new byte[12];
   /**
    * Calls since the last regeneration. regenTick heals every 70 calls.
    */
   public byte regenCounter;
   /**
    * Forge and inlay sub-page. 0 is the equipment list, 1 the forge page or socket page, 2 the gem
    * list (inlay only). drawForge and handleForge treat every non-zero value as the forge page.
    */
   private byte subState = 0;
   /**
    * Row of Inventory.BASIC_GROUPS and EXTRA_GROUPS used by forge and inlay.
    */
   private byte forgeType = 0;
   /**
    * Inventory slot of the item being forged or socketed. It is looked up again after items are
    * used up.
    */
   private byte forgeSlot = 0;
   /**
    * Item kind in forgeSlot. upgradeTargets is indexed by forgeKind - 18, so forging needs a kind
    * from 18 to 24.
    */
   private byte forgeKind = 0;
   /**
    * Cached forge figures: current physical and magic attack, the new ones, then have and need for
    * each of the two materials. Null means drawForgePage rebuilds it.
    */
   private int[] craftInfo;
   // upgrade target kind for each weapon kind from 18 on; -1 when it cannot be upgraded
   public final byte[] upgradeTargets = new byte[]{20, 21, 22, 23, -1, -1, -1};
   /**
    * Running event script, or -1. eventStep is the index of the current (op, argument) pair and
    * eventTick counts within a step.
    */
   public byte eventId = -1;
   public byte eventStep;
   public short eventTick;

   /**
    * Fits the longest whole number of CJK characters, less one, into the 176-pixel screen and
    * centres them. Example: a character width of 12 gives 176 / 12 - 1 = 13 characters, textWidth
    * 156 and textLeft (176 - 156) >> 1 = 10.
    */
   private void initTextLayout() {
      this.charsPerLine = (short)(176 / this.cjkCharWidth - 1);
      this.textWidth = (short)(this.charsPerLine * this.cjkCharWidth);
      this.textLeft = (byte)((176 - this.textWidth >> 1));
   }

   /** The one Game, for the static helpers that draw or play through it. */
   public static Game instance;

   /**
    * instance is set first so the static helpers work from here on. The font metrics must load
    * before initTextLayout, which divides by cjkCharWidth.
    */
   public Game(MainCanvas canvas) {
      instance = this;
      this.canvas = canvas;
      this.loadFontMetrics();
      this.loadTexts();
      this.initTextLayout();
   }

   /**
    * The text file's lines back the title menu entries.
    */
   public final void loadTexts() {
      this.texts = this.loadTextLines("text");
   }

   /**
    * Builds the seven title entries. Text 2 becomes the GameCenterName application property, its
    * bytes decoded again as UTF-8. If that encoding is not supported, the line from the text file
    * stays.
    */
   public final void initTitleMenu() {
      try {
         this.texts[2] = new String(this.canvas.midlet.getAppProperty("GameCenterName").getBytes(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }

      this.menuItems = new String[]{this.texts[0], this.texts[1], this.texts[2], this.texts[3], this.texts[4], this.texts[5], this.texts[6]};
      // The title has no battle map, so any MapScene's stage data is released.
      this.disposeBattleScreen();
      this.cursorRow = 0;
      // The cursor starts on entry 1 when the canvas reports no save data, otherwise on entry 0.
      this.selectedIndex = (byte)(this.canvas.noSaveData ? 1 : 0);
      this.canvas.setMusicTrack(0);
      this.canvas.showPromo();
   }

   public final void disposeBattleScreen() {
      if (null != this.battleScreen) {
         this.battleScreen.clearStageData();
      }

      this.battleScreen = null;
   }

   /**
    * Switches the canvas to state 21 and only ever raises its progress value. repaintNow draws at
    * once, because loading runs inside one call and the normal frame loop is not running.
    */
   private void setLoadProgress(int target) {
      this.canvas.state = 21;
      if (this.canvas.progress < target) {
         this.canvas.progress = (short)target;
      }

      this.canvas.repaintNow();
   }

   /**
    * Calls accessRecords on record 0 with mode 3 and resets the shop manager, then runs the same
    * loading path as a saved game.
    */
   public final void startNewGame() {
      this.accessRecords(0, null, 3);
      uiManager.reset();
      this.loadGame();
   }

   public final void loadGame() {
      // Loading blocks, so the gc calls between stages free the previous game's data before the
      // next tables are built. roleSprite is dropped so it is rebuilt from the new actor sheet.
      this.canvas.frameInterval = 70;
      System.gc();
      this.roleSprite = null;
      this.setLoadProgress(10);
      this.setLoadProgress(20);
      // loadData must come before loadRecords. The task flags are sized from sideTasks, and
      // loadRecords calls uiManager, which loadData creates.
      this.loadData();
      this.setLoadProgress(30);
      this.loadRecords();
      // applyEquipment reads Inventory.equippedSlots and the player's calc values. So the equipped list
      // is rebuilt here, and the player record is loaded before applyEquipment runs below.
      Inventory.rebuildEquipped();
      System.gc();
      this.setLoadProgress(40);
      // The MapScene is built after the records are read and before the player record is read into
      // MapScene.player.
      this.battleScreen = new MapScene(this);
      this.loadPlayer();
      applyEquipment();
      this.setLoadProgress(80);
      System.gc();
      this.resetCursor();
      this.clearBusy();
      // Step 1 starts the city name banner when play begins.
      this.animStep = 1;
      this.battleScreen.initBuffer();
      this.setLoadProgress(90);
      this.accessRecords(0, null, 4);
      MainCanvas.clearKeys();
      // Units are reset last, after the draw buffer is set up and the keys are cleared, so no key
      // press from the loading screen reaches the first frame.
      this.battleScreen.resetUnits();
      this.setLoadProgress(100);
   }

   /**
    * Writes stage, task flags, menu state, inventory, player and skills in turn, then calls
    * accessRecords on record 0 with mode 4, the same call loadGame ends with.
    */
   public final void saveGame() {
      this.battleScreen.saveStage();
      this.saveTaskFlags();
      this.battleScreen.saveMenuState();
      this.saveInventory();
      this.savePlayer();
      this.saveSkills();
      this.accessRecords(0, null, 4);
   }

   /**
    * Only states -10, 100 and 120 have per-frame logic here. Every other page changes only through
    * logicInput. updateEvent runs every frame whatever the state.
    */
   public final void logic() {
      switch(state) {
      case -10:
         this.battleScreen.updateGame();
         break;
      case 100:
         // Save step 0 only advances, so at least one frame draws the "saving" text before step 1
         // does the blocking save. Step 2 then waits for confirm before returning to battle.
         if (this.saveStep == 0) {
            this.saveStep = 1;
         } else if (this.saveStep == 1) {
            this.saveGame();
            MainCanvas.clearKeys();
            this.saveStep = 2;
         } else if (this.isConfirmPressed()) {
            this.saveStep = 0;
            this.returnToBattle();
            MainCanvas.clearKeys();
         }
         break;
      case 120:
         uiManager.update();
         break;
      default:
         break;
      }

      // tick goes back to 0 after 10000, so the modulo blinks keep working. Drawing state -10 also
      // increments tick, so on the battle map it advances twice per frame.
      if (super.tick > 10000) {
         super.tick = 0;
      } else {
         ++super.tick;
      }

      this.updateEvent();
   }

   /**
    * g and gd are stored for every draw helper this frame calls, including the static ones.
    */
   public final void draw(Graphics g) {
      this.g = g;
      this.gd = DirectUtils.getDirectGraphics(g);
      switch(state) {
      case -12:
         this.drawMapPage();
         break;
      case -10:
         this.battleScreen.render(g);
         ++super.tick;
         break;
      case 25:
         this.drawItemPage();
         break;
      case 26:
         this.drawShopPage();
         break;
      case 35:
         this.drawEquipPage();
         break;
      case 60:
         this.drawMovesPage();
         break;
      case 70:
         this.drawSkillPage();
         break;
      case 81:
         this.drawForge();
         break;
      case 82:
         this.drawInlay();
         break;
      case 99:
         this.battleScreen.render(g);
         this.drawMenu();
         break;
      case 100:
         if (this.saveStep <= 1) {
            this.drawCenterText("存储中,请稍候");
         } else {
            this.battleScreen.render(g);
            this.drawCenterText("进度保存完毕");
         }

         this.drawLeftSoftKey();
         break;
      case 101:
         this.drawTaskPage();
         break;
      case 120:
         uiManager.drawShop();
         break;
      default:
         break;
      }

      // Dialog and popup are drawn last so they sit over every page.
      this.drawOverlay();
   }

   public final void clearBusy() {
      busyFlag = 0;
   }

   public final boolean isIdle() {
      return busyFlag == 0;
   }

   public static final boolean isBusy() {
      return busyFlag == 1;
   }

   public final void setBusy() {
      busyFlag = 1;
   }

   /**
    * Stops the music and clears the scene's keys before refreshing the inventory lists. The pause
    * menu then opens on tab 3 with row 0 highlighted.
    */
   public final void openPauseMenu() {
      super.popupTimer = 0;
      this.canvas.stopMusic();
      this.battleScreen.clearKeys();
      Inventory.refreshVisible();
      Inventory.rebuildEquipped();
      state = 99;
      this.selectedIndex = 3;
      this.cursorRow = 0;
      this.resetPopup();
      this.canvas.updateSoundLabel();
      this.menuIndex = -1;
   }

   /**
    * Clearing visibleTasks drops the side task list built for the task page.
    */
   public final void returnToMenu() {
      this.menuIndex = -1;
      this.resetPopup();
      state = 99;
      this.refreshMenu();
      DropTable.visibleTasks = null;
   }

   /**
    * Draws tab icons 34 pixels apart from x 28. The highlight on the selected tab shows when tick
    * % 4 < 2, so it blinks every two frames. The selected tab's options are listed 22 pixels apart
    * from y 80.
    */
   private void drawMenu() {
      this.clearScreen();
      iconSprite.drawFrame(this.g, 15, 88, 104, 0);
      this.drawArrows(88, 43, 63);
      iconSprite.drawFrame(this.g, 41 + this.selectedIndex, 0, 0, 0);

      for(int i = 0; i < DropTable.menuTitles.length; ++i) {
         itemSprite.drawFrame(this.g, 78 + i, 28 + i * 34, 35, 0);
      }

      if (super.tick % 4 < 2) {
         iconSprite.drawFrame(this.g, 13, 28 + this.selectedIndex * 34, 35, 0);
      }

      for(int i = 0; i < DropTable.menuOptions[this.selectedIndex].length; ++i) {
         this.paintOption(i == this.cursorRow, this.selectedIndex, i, 88, 80 + i * 22);
      }

      this.drawLeftSoftKey();
      this.drawRightSoftKey();
   }

   /**
    * The colour chosen here is left set for drawFontText, which draws the option text over the
    * frame.
    */
   public final void paintOption(boolean isSelected, int tab, int itemIndex, int centerX, int y) {
      if (isSelected) {
         this.g.setColor(64767);
      } else {
         this.g.setColor(0);
      }

      iconSprite.drawFrame(this.g, 16, centerX, y, 0);
      this.drawFontText(this.g, DropTable.menuOptions[tab][itemIndex], centerX, y + 2, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * selectedIndex is the tab and cursorRow the row in it. Confirm opens the page for that tab and
    * row, back returns to battle, and any other key moves the cursor through handleNavigation.
    */
   public final void handleMenuInput() {
      if (this.isConfirmPressed()) {
         switch(this.selectedIndex) {
         case 0:
            switch(this.cursorRow) {
            case 0:
               this.openMap(true);
               break;
            case 1:
               this.openTaskList(0);
               break;
            case 2:
               // Tab 0 row 2 hands control to the canvas's list menu (canvas state 60). prevState
               // 99 brings the menu back afterwards.
               this.canvas.state = 60;
               this.canvas.enterListMenu();
               this.prevState = 99;
               break;
            default:
               break;
            }
            break;
         case 1:
            switch(this.cursorRow) {
            case 0:
               this.openEquipPage();
               break;
            case 1:
               this.openItemPage();
               break;
            default:
               break;
            }
            break;
         case 2:
            switch(this.cursorRow) {
            case 0:
               this.openMovesPage();
               break;
            case 1:
               this.openSkillPage();
               break;
            default:
               break;
            }
            break;
         case 3:
            switch(this.cursorRow) {
            case 0:
               this.resetMenuState();
               this.openShop(15);
               break;
            case 1:
               // Saving is refused while the game is busy and canAct is set, while the scene's
               // autoSave is off, and on stage 70.
               if (isBusy() && canAct || !this.battleScreen.autoSave || this.battleScreen.currentStage == 70) {
                  this.openMessage("现在不能存档", 0);
                  return;
               }

               // The save is not done here. The battle screen is resumed with sceneState = 16,
               // and prevState 99 brings the menu back afterwards.
               MapScene.sceneState = 16;
               state = -10;
               this.prevState = 99;
               break;
            case 2:
               this.canvas.toggleSound();
               break;
            case 3:
               // askYesNo blocks until answered. Only yes moves the canvas to state 61.
               if (this.askYesNo("之前未保存的进度将会丢失，是否继续？")) {
                  this.canvas.state = 61;
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      } else if (this.isBackPressed()) {
         this.menuItems = null;
         this.returnToBattle();
      } else {
         super.handleNavigation(DropTable.menuTitles.length, DropTable.menuOptions[this.selectedIndex].length, 17, 1, 0, 10);
      }

      // Runs after every key so the task and menu scroll arrows know the last vertical direction.
      this.updateScrollDir();
   }

   public final void openTaskList(int menuNo) {
      this.lastMsg = "";
      this.resetMenuState();
      this.prevState = state;
      state = 101;
      super.tick = 0;
      this.selectTaskPage(menuNo);
   }

   /**
    * Switches the task page between main (0) and side (1) tasks. The side list is rebuilt first,
    * so stageStates is current before progress is counted.
    */
   private void selectTaskPage(int menuNo) {
      if (menuNo == 1) {
         this.buildSideTaskList();
      }

      this.selectedIndex = (byte)menuNo;
      if (this.selectedIndex == 0) {
         // The main list opens on the newest unlocked task. Example: unlockedCount 5 with 20 tasks
         // puts the cursor and top row on task 4.
         this.topRow = this.cursorRow = (byte)Math.min(DropTable.unlockedCount - 1, DropTable.taskList.length - 1);
      } else {
         this.cursorRow = 0;
         this.topRow = 0;
      }

      if (menuNo == 0) {
         // Example: unlockedCount 6 with 21 tasks gives 5 * 100 / 20 = 25 percent. The first
         // unlocked task counts as the starting point, not as finished.
         this.progressPercent = (byte)(Math.max(0, DropTable.unlockedCount - 1) * 100 / (DropTable.taskList.length - 1));
      } else {
         this.progressPercent = 0;

         for(int i = 0; i < DropTable.stageStates.length; ++i) {
            if (DropTable.stageStates[i] == 2) {
               ++this.progressPercent;
            }
         }

         // Side-task progress counts entries with state 2 against sideTasks.length - 1. The
         // result is clamped to 100 below.
         this.progressPercent = (byte)(this.progressPercent * 100 / (DropTable.sideTasks.length - 1));
      }

      if (this.progressPercent > 100) {
         this.progressPercent = 100;
      }

   }

   /**
    * Lists the members of the weapon group in attrs[14], spaced evenly over 118 pixels. Example: 4
    * members give a 29-pixel step, so icons sit at x 40, 69, 98 and 127.
    */
   private void drawMovesPage() {
      this.clearScreen();
      iconSprite.drawFrame(this.g, 3, 88, 104, 0);
      this.drawMenuTitle(3);
      iconSprite.drawFrame(this.g, 22 + attrs[15], 88, 104, 0);
      this.drawRoleAnimation(true);
      int step = 118 / DropTable.groupMembers[attrs[14]].length;

      for(int i = 0; i < DropTable.groupMembers[attrs[14]].length; ++i) {
         itemSprite.drawFrame(this.g, DropTable.groupIcons[DropTable.groupMembers[attrs[14]][i]], 40 + i * step, 94, 0);
      }

      iconSprite.drawFrame(this.g, 17, 57 + this.selectedIndex * step, 94, 0);
      // selectedIndex picks the member whose name is shown. The same index picks the role
      // animation in drawRoleAnimation.
      this.showInfoText("#黑" + DropTable.groupNames[DropTable.groupMembers[attrs[14]][this.selectedIndex]], 17, 139, 143, 56);
      this.drawRightSoftKey();
   }

   private void handleMovesInput() {
      if (this.isBackPressed()) {
         this.returnToMenu();
      } else {
         // One row of as many columns as the group has members.
         super.handleNavigation(DropTable.groupMembers[attrs[14]].length, 1, 17, 1, 1, 10);
      }

   }

   private void openMovesPage() {
      this.resetMenuState();
      state = 60;
   }

   /**
    * Sets the skill to level 1 and recomputes stats so the new skill applies at once. It then
    * opens the skill page with the cursor on that skill. Example: skill 6 lands in column 6 % 4 =
    * 2, row 6 / 4 = 1. skillTimer 10 starts the reveal that drawSkillPage plays.
    */
   public final void unlockSkill(int index) {
      selectedSkill = (byte)index;
      skillLevels[index] = 1;
      applyEquipment();
      this.selectedIndex = 2;
      this.cursorRow = 1;
      this.openSkillPage();
      this.selectedIndex = (byte)(selectedSkill % 4);
      this.cursorRow = (byte)(selectedSkill / 4);
      this.skillTimer = 10;
   }

   /**
    * count is the number of unlock animations to chain: from first, then to. If to is out of range,
    * no second unlock is queued and the count drops by one. For example, count 2 with a valid to
    * unlocks both skills. Count 2 with an invalid to stops after the first.
    */
   public final void unlockSkills(int from, int to, int count) {
      this.unlocksLeft = (byte)count;
      if (to < skillLevels.length) {
         pendingSkill = (byte)to;
      } else {
         pendingSkill = -1;
         --this.unlocksLeft;
      }

      this.unlockSkill(from);
   }

   /**
    * Twelve skills in four columns and three rows of 26 by 34 pixel cells, starting at 57, 34.
    * Locked skills get the lock frame. The level digit is frame 31 + level.
    */
   private void drawSkillPage() {
      this.clearScreen();
      iconSprite.drawFrame(this.g, 1, 88, 104, 0);
      this.drawMenuTitle(1);
      int col = 0;
      int row = 0;

      for(int i = 0; i < 12; ++i) {
         if (col >= 4) {
            col = 0;
            ++row;
         }

         itemSprite.drawFrame(this.g, 52 + i, 57 + col * 26, 34 + row * 34, 0);
         if (skillLevels[i] <= 0) {
            lockSprite.drawFrame(this.g, 0, 57 + col * 26, 34 + row * 34, 0);
         }

         iconSprite.drawFrame(this.g, 31 + skillLevels[i], 57 + col * 26 + 20, 34 + row * 34 + 23, 0);
         iconSprite.drawFrame(this.g, 55, 57 + col * 26 + 20, 34 + row * 34 + 17, 0);
         ++col;
      }

      // Unlock animation. Timer values 10 to 6 keep the lock over the cursor cell and 5 to 1 flash
      // the cell white on even values. At 0 one unlock is counted off, and the queued skill starts
      // if more remain. Example: unlockSkills(a, b, 2) sets unlocksLeft to 2, the first reveal
      // brings it to 1 and starts b, and the second reveal ends at 0.
      if (this.skillTimer > 0) {
         if (this.skillTimer > 5) {
            lockSprite.drawFrame(this.g, 0, 57 + this.selectedIndex * 26, 34 + this.cursorRow * 34, 0);
         } else if (this.skillTimer % 2 == 0) {
            this.g.setColor(16777215);
            this.g.fillRect(57 + this.selectedIndex * 26 + 1, 34 + this.cursorRow * 34 + 1, 16, 16);
         }

         --this.skillTimer;
         if (this.skillTimer == 0) {
            --this.unlocksLeft;
            if (this.unlocksLeft != 0) {
               this.unlockSkill(pendingSkill);
            }
         }
      }

      iconSprite.drawFrame(this.g, 17, 57 + this.selectedIndex * 26 + 16, 34 + this.cursorRow * 34 + 2, 0);
      // The skill index is row * 4 + column, matching the grid drawn above.
      int skill = this.cursorRow * 4 + this.selectedIndex;
      this.showInfoText("#黑" + DropTable.skillNameTable[skill][skillLevels[skill]], 16, 143, 138, 50);
      this.drawSoul();
      this.drawLeftSoftKey();
      this.drawRightSoftKey();
   }

   /**
    * Back returns to battle when the page was opened by an unlock (selectedSkill set). Otherwise
    * it returns to the pause menu.
    */
   private void handleSkillInput() {
      if (this.isBackPressed()) {
         if (selectedSkill == -1) {
            this.returnToMenu();
         } else {
            selectedSkill = -1;
            this.returnToBattle();
         }
      } else if (this.isConfirmPressed()) {
         int skill = this.cursorRow * 4 + this.selectedIndex;
         // Only levels 1 and 2 can be raised. Level and cost tables are indexed by level - 1.
         // Example: a level-1 skill needs requiredLevels[skill][0] and costs soulCosts[skill][0].
         // Confirm on a locked skill does nothing.
         if (skillLevels[skill] != 0 && skillLevels[skill] <= 2) {
            if (MapScene.player.stats[1] < DropTable.requiredLevels[skill][skillLevels[skill] - 1]) {
               this.openMessage("主角等级不够", 0);
            } else if (soul < DropTable.soulCosts[skill][skillLevels[skill] - 1]) {
               this.notEnoughSoul();
            } else if (this.askYesNo("你确定升级这个技能吗？")) {
               // Soul is paid before the level rises, and the stats are then recomputed for the
               // new level.
               soul -= DropTable.soulCosts[skill][skillLevels[skill] - 1];
               ++skillLevels[skill];
               this.openMessage(DropTable.skillTitles[skill] + " 升为 " + skillLevels[skill] + " 级", 0);
               applyEquipment();
            }
         } else if (skillLevels[skill] >= 3) {
            this.openMessage("等级已满！", 0);
         }

      } else {
         super.handleNavigation(4, 3, 17, 1, 1, 10);
      }
   }

   private void openSkillPage() {
      this.resetMenuState();
      state = 70;
   }

   /**
    * The sprite is made on first use and reused. Setting roleSprite to null forces a new one. Each
    * time an animation ends the next is picked: the front view plays the group's animation for the
    * highlighted move, and the back view plays animation 3.
    */
   private void drawRoleAnimation(boolean isFront) {
      if (this.roleSprite == null) {
         this.roleSprite = new Sprite(this.battleScreen.actorSheet, 0, 3, 88, 60, 0);
      }

      if (this.roleSprite.isFinished()) {
         this.roleSprite.setAnimation(isFront ? this.battleScreen.animTable[1][attrs[14]][this.selectedIndex] : 3);
      }

      this.roleSprite.update();
      this.roleSprite.draw(this.g, 0, 0, 0);
   }

   /**
    * Equip mode 0 shows the equipped slots and the item in the highlighted slot. Mode 1 lists
    * owned items of the type that slot takes, with a scroll bar.
    */
   private void drawEquipPage() {
      this.clearScreen();
      if (Inventory.equipMode == 0) {
         iconSprite.drawFrame(this.g, 4, 88, 104, 0);
         this.drawRoleAnimation(false);
         Inventory.drawEquipped(this.g);
         this.paintSlotInfo(Inventory.equippedSlots[Inventory.equipCursor], 12, 144, 152, 40);
      } else {
         iconSprite.drawFrame(this.g, 5, 88, 104, 0);
         this.drawRoleAnimation(false);
         Inventory.drawEquipped(this.g);
         Inventory.drawList(this.g, new byte[]{this.slotTypes[Inventory.equipCursor]}, 2);
         this.drawBar(157, 146, 3, 33, Inventory.cursorIndex, Inventory.visibleCount);
      }

      this.drawOutlinedText(1, "按5键更换装备", 88, 206, Graphics.BOTTOM | Graphics.HCENTER);
      this.drawMenuTitle(4);
      this.drawStatCompare(88, 166, 98, 114, 130);
      this.drawLeftSoftKey();
      this.drawRightSoftKey();
   }

   /**
    * In mode 0, back recomputes stats and drops roleSprite before returning to the menu.
    */
   private void handleEquipPageInput() {
      if (Inventory.equipMode == 0) {
         if (MainCanvas.isHeld(524288)) {
            applyEquipment();
            this.roleSprite = null;
            this.returnToMenu();
         } else {
            Inventory.handleEquipInput();
         }

      } else {
         // Before the selection is handed to Inventory, it is refused if the player's level is too
         // low or the item is already equipped. Slot entry 2 is not -1 for an equipped item.
         if (MainCanvas.isHeld(393248) && Inventory.visibleCount > 0) {
            if (!Inventory.canUseItem(MapScene.player.stats[1])) {
               this.openMessage("等级不够，无法装备", 0);
               return;
            }

            if (Inventory.slots[Inventory.visibleSlots[Inventory.cursorIndex]][2] != -1) {
               this.openMessage("已经装备", 0);
               return;
            }
         }

         // handleSelectKey reports a change of equipment. Only then are stats and the sword sprite
         // refreshed.
         if (Inventory.handleSelectKey()) {
            applyEquipment();
            this.battleScreen.updateSwordSprite();
         }

      }
   }

   private void openEquipPage() {
      Inventory.resetSelection();
      state = 35;
      this.resetMenuState();
      this.subMode = 1;
      this.menuIndex = -1;
   }

   /**
    * Draws the six stats two per row. While previewing, a stat that would rise is drawn in colour
    * 10 with frame 29, one that would fall in colour 11 with frame 30, and an unchanged one in
    * colour 9.
    */
   private void drawStatCompare(int leftX, int rightX, int row1, int row2, int row3) {
      if (Inventory.equipMode == 1) {
         // The preview is recomputed only when the highlighted item changes. previewSlot caches it
         // and is reset to -1 when the list is empty.
         if (Inventory.visibleCount > 0 && Inventory.visibleSlots[Inventory.cursorIndex] != this.previewSlot) {
            this.previewSlot = Inventory.visibleSlots[Inventory.cursorIndex];
            if (this.previewSlot != -1) {
               this.previewEquip(this.previewSlot, Inventory.equipCursor);
            }
         }

         if (Inventory.visibleCount == 0) {
            this.previewSlot = -1;
         }
      }

      // x, y pairs of the six stat fields, two per row
      int[] pos = new int[]{leftX, row1, rightX, row1, leftX, row2, rightX, row2, leftX, row3, rightX, row3};

      for(int i = 0; i < pos.length >> 1; ++i) {
         int color = 9;
         if (Inventory.equipMode == 1 && this.previewSlot != -1) {
            if (curStats[i] > baseStats[i]) {
               color = 10;
               iconSprite.drawFrame(this.g, 29, pos[i << 1] + 7, pos[(i << 1) + 1], 0);
            } else if (curStats[i] < baseStats[i]) {
               color = 11;
               iconSprite.drawFrame(this.g, 30, pos[i << 1] + 7, pos[(i << 1) + 1], 0);
            }

            this.drawSymbols(String.valueOf(curStats[i]), pos[i << 1], pos[(i << 1) + 1], 1, color);
         } else {
            this.drawSymbols(String.valueOf(baseStats[i]), pos[i << 1], pos[(i << 1) + 1], 1, 9);
         }

         // Labels are right-aligned 36 pixels left of their value.
         this.drawOutlinedText(1, this.attrNames[i], pos[i << 1] - 36, pos[(i << 1) + 1] + 7 - 3, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   /**
    * Builds the stats from the equipped slots and copies them into the player's stat slots: 0 to
    * 16, 1 to 17, 2 to 14, 3 to 6, 4 to 19, 5 to 18. computeStats creates a new attrs table, so
    * applySkillBonuses must run after it or its additions would be lost. updateWeaponSkills then
    * reads the weapon from the rebuilt equipped list.
    */
   public static final void applyEquipment() {
      baseStats = computeStats(buildBaseStats(), Inventory.equippedSlots, true);
      MapScene.player.stats[16] = baseStats[0];
      MapScene.player.stats[17] = baseStats[1];
      MapScene.player.stats[14] = baseStats[2];
      MapScene.player.stats[6] = baseStats[3];
      MapScene.player.stats[19] = baseStats[4];
      MapScene.player.stats[18] = baseStats[5];
      applySkillBonuses();
      updateWeaponSkills();
   }

   /**
    * Works on a copy of the equipped list with the candidate in equipSlot. isFinal false leaves
    * out the effects that only add to attrs. Skill 2's crit bonus is added as applySkillBonuses
    * would, so preview and real values match.
    */
   private void previewEquip(int slotIndex, int equipSlot) {
      int[] slots = copyInts(Inventory.equippedSlots);
      slots[equipSlot] = slotIndex;
      curStats = computeStats(buildBaseStats(), slots, false);
      if (skillLevels[2] != 0) {
         curStats[4] += getSkillBonus(2);
      }

   }

   /**
    * The base critical value is a fixed 3, and physical and magic attack both start from
    * calcAttack.
    */
   private static short[] buildBaseStats() {
      return new short[]{MapScene.player.calcMaxHp(), MapScene.player.calcAttack(), MapScene.player.calcMaxMp(), MapScene.player.calcAttack(), 3, MapScene.player.calcDefense()};
   }

   /**
    * Sorts the slot list, skips -1 entries, adds each item's effects into bonus, and returns base
    * + bonus for each of the six stats. Example: base life 100 with one item holding the pair {0,
    * 30} gives 130.
    */
   private static short[] computeStats(short[] base, int[] slots, boolean isFinal) {
      short[] bonus = new short[6];
      attrs = new short[18];
      slots = Util.sortValues(slots);

      for(int i = 0; i < slots.length; ++i) {
         if (slots[i] != -1) {
            applyEffect(Inventory.getEffectArray(slots[i]), base, bonus, isFinal);
         }
      }

      short[] result = new short[6];

      for(int i = 0; i < 6; ++i) {
         result[i] = (short)(base[i] + bonus[i]);
      }

      return result;
   }

   /**
    * effects is a flat list of (type, value) pairs. Types 0 to 5 add their value to the matching
    * stat. 6 and 7 add a percentage of base life and mana. 11 and 17 take a tenth-based percentage
    * of effects[3], the value of the second pair. The remaining types ignore their value and add
    * fixed amounts. Types 12, 13, 15 and 18 to 21 apply only when isFinal is set. Unknown types
    * add nothing.
    */
   private static void applyEffect(short[] effects, short[] base, short[] extra, boolean isFinal) {
      for(int i = 0; i < effects.length; i += 2) {
         short effectType = effects[i];
         short val = effects[i + 1];
         switch(effectType) {
         case 0:
            extra[0] += val;
            break;
         case 1:
            extra[1] += val;
            break;
         case 2:
            extra[2] += val;
            break;
         case 3:
            extra[3] += val;
            break;
         case 4:
            extra[4] += val;
            break;
         case 5:
            extra[5] += val;
            break;
         case 6:
            extra[0] += percentOf(base[0], val);
            break;
         case 7:
            extra[2] += percentOf(base[2], val);
            break;
         case 11:
            extra[1] += percentOf(effects[3], 10);
            break;
         case 12:
            if (isFinal) {
               attrs[0] += 20;
            }
            break;
         case 13:
            if (isFinal) {
               attrs[2] += 10;
            }
            break;
         case 14:
            extra[4] += 15;
            break;
         case 15:
            if (isFinal) {
               attrs[3] += 20;
            }
            break;
         case 16:
            attrs[5] += 5;
            break;
         case 17:
            extra[5] += percentOf(effects[3], 10);
            break;
         case 18:
            if (isFinal) {
               attrs[6] += 5;
            }
            break;
         case 19:
            if (isFinal) {
               attrs[13] += 20;
            }
            break;
         case 20:
            if (isFinal) {
               attrs[7] += 5;
            }
            break;
         case 21:
            if (isFinal) {
               attrs[10] += 20;
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Four item type tabs 33 pixels apart from x 40. The selected tab is drawn in style 4 one pixel
    * higher. In detail mode (detailCursor 1) the HP/MP panel is drawn over the list.
    */
   private void drawItemPage() {
      this.clearScreen();
      iconSprite.drawFrame(this.g, 10, 88, 104, 0);
      this.drawMenuTitle(10);

      for(int i = 0; i < 4; ++i) {
         if (i == Inventory.columnIndex) {
            this.drawOutlinedText(4, this.itemTypeNames[i], 40 + i * 33, 30, Graphics.TOP | Graphics.HCENTER);
         } else {
            this.drawOutlinedText(1, this.itemTypeNames[i], 40 + i * 33, 31, Graphics.TOP | Graphics.HCENTER);
         }
      }

      iconSprite.drawFrame(this.g, 12, 40 + Inventory.columnIndex * 33, 36, 0);
      this.drawLeftSoftKey();
      this.drawRightSoftKey();
      this.drawGold();
      Inventory.drawItemList(this.g, Inventory.ITEM_GROUPS[Inventory.columnIndex], 3);
      if (Inventory.visibleCount == 0) {
         return;
      }

      this.drawBar(161, 60, 3, 60, Inventory.cursorIndex, Inventory.visibleCount);
      int slotIndex = Inventory.visibleSlots[Inventory.cursorIndex];
      this.paintSlotInfo(slotIndex, 12, 139, 152, 57);
      if (Inventory.detailCursor == 1) {
         this.drawHpMpPanel();
      }

   }

   /**
    * applyEquipment writes max life to stats[16] and max mana to stats[14]. stats[15] and
    * stats[13] are the current values shown against them.
    */
   private void drawHpMpPanel() {
      iconSprite.drawFrame(this.g, 48, 88, 104, 0);
      this.paintGauge(MapScene.player.stats[15], MapScene.player.stats[16], 64, 95, 47, 2, 0);
      this.paintGauge(MapScene.player.stats[13], MapScene.player.stats[14], 64, 111, 47, 2, 1);
      this.drawSymbols(String.valueOf(MapScene.player.stats[15]), 98, 92, 1, 12);
      this.drawSymbols('/' + String.valueOf(MapScene.player.stats[16]), 98, 92, 0, 12);
      this.drawSymbols(String.valueOf(MapScene.player.stats[13]), 98, 108, 1, 12);
      this.drawSymbols('/' + String.valueOf(MapScene.player.stats[14]), 98, 108, 0, 12);
   }

   /**
    * Only column 0 has a use panel. Confirm in the other columns does nothing. In the panel, a
    * used item removes one unit; an item with no effect shows a message and stays.
    */
   public final void handleItemInput() {
      if (Inventory.detailCursor == 0) {
         if (MainCanvas.isHeld(524288)) {
            this.returnToMenu();
            return;
         }

         if (!MainCanvas.isHeld(393248) || Inventory.visibleCount == 0) {
            Inventory.moveCursor(4, 3);
            return;
         }

         if (Inventory.columnIndex == 0) {
            Inventory.detailCursor = 1;
            return;
         }
      } else {
         if (MainCanvas.isHeld(393248)) {
            if (Inventory.useItem(MapScene.player, Inventory.getSlotItem(Inventory.visibleSlots[Inventory.cursorIndex]))) {
               Inventory.detailCursor = 0;
               // tradeQuantity is set to 1 so removeItem takes exactly one unit.
               Inventory.tradeQuantity = 1;
               this.removeItem(Inventory.visibleSlots[Inventory.cursorIndex], Inventory.tradeQuantity);
               return;
            }

            this.openMessage("无需使用", 0);
            return;
         }

         if (MainCanvas.isHeld(524288)) {
            Inventory.detailCursor = 0;
         }
      }

   }

   public final void openItemPage() {
      Inventory.resetSelection();
      this.resetMenuState();
      Inventory.resetCursors();
      state = 25;
      this.menuIndex = -1;
   }

   /**
    * Fills width = value * barW / maxValue, line by line. Example: 30 of 100 over 47 pixels fills
    * 14. A type 0 gauge under half flashes white on two of every six ticks. A maxValue of 0 draws
    * nothing, which avoids the division.
    */
   public final void paintGauge(int value, int maxValue, int barX, int barY, int barW, int barH, int type) {
      if (maxValue == 0) {
         return;
      }

      int width = value * barW / maxValue;
      if (type == 0 && value < maxValue / 2 && super.tick % 6 < 2) {
         for(int line = 0; line < barH; ++line) {
            this.g.setColor(16777215);
            this.g.fillRect(barX, barY + line, width, 1);
         }
      } else {
         for(int line = 0; line < barH; ++line) {
            this.g.setColor(this.barColors[type][line]);
            this.g.fillRect(barX, barY + line, width, 1);
         }
      }

   }

   /**
    * Column 0 buys from the current shop page. Column 1 sells from the inventory items in group 4.
    * Detail mode adds the quantity and total box.
    */
   public final void drawShopPage() {
      this.clearScreen();
      iconSprite.drawFrame(this.g, 11, 88, 104, 0);
      this.drawMenuTitle(11);
      this.drawOutlinedText(1, "买", 51, 43, Graphics.BOTTOM | Graphics.LEFT);
      this.drawOutlinedText(1, "卖", 111, 43, Graphics.BOTTOM | Graphics.LEFT);
      iconSprite.drawFrame(this.g, 12, 58 + Inventory.columnIndex * 60, 38, 0);
      this.drawGold();
      if (Inventory.columnIndex == 0) {
         this.drawBar(154, 65, 3, 72, Inventory.cursorIndex, Inventory.getCurrentPage().length);
         Inventory.drawPageList(this.g, Inventory.getCurrentPage(), 4);
         this.paintItemInfo(Inventory.getSelectedPageValue(), 12, 164, 152, 35);
         if (Inventory.detailCursor == 1) {
            this.drawTradeAmount(Inventory.tradeQuantity, Inventory.getValue(Inventory.getSelectedPageValue()));
         }
      } else {
         Inventory.drawItemList(this.g, Inventory.ITEM_GROUPS[4], 4);
         if (Inventory.visibleCount == 0) {
            return;
         }

         this.drawBar(154, 65, 3, 72, Inventory.cursorIndex, Inventory.visibleCount);
         this.paintSlotInfo(Inventory.visibleSlots[Inventory.cursorIndex], 12, 164, 152, 35);
         if (Inventory.detailCursor == 1) {
            this.drawTradeAmount(Inventory.tradeQuantity, Inventory.getSlotDisplayValue(Inventory.visibleSlots[Inventory.cursorIndex]));
         }
      }

      this.drawLeftSoftKey();
      this.drawRightSoftKey();
   }

   public final void drawTradeAmount(int quantity, int unitPrice) {
      // The total is kept in Inventory.tradeTotal. handleShopInput charges or pays exactly this
      // value, so the amount on screen is the one used on confirm.
      Inventory.tradeTotal = quantity * unitPrice;
      iconSprite.drawFrame(this.g, 14, 88, 104, 0);
      this.drawSymbols(String.valueOf(quantity), 96, 104, 1, 11);
      this.drawSymbols(String.valueOf(Inventory.tradeTotal), 112, 121, 1, 11);
   }

   public final void drawGold() {
      this.drawSymbols(String.valueOf(this.gold), 128, 18, 0, 11);
   }

   /**
    * Back returns to the pause menu when the shop was opened from it (prevState 99). Otherwise it
    * resumes battle. Confirm selects an entry, but selling is blocked for an empty list or an
    * equipped item. The quantity box opens at 1.
    */
   public final void handleShopInput() {
      if (Inventory.detailCursor == 0) {
         if (MainCanvas.isHeld(524288)) {
            if (this.prevState == 99) {
               this.returnToMenu();
            } else {
               this.resumeBattle();
            }

            return;
         }

         if (MainCanvas.isHeld(393248)) {
            if (Inventory.columnIndex == 1 && Inventory.visibleCount == 0) {
               return;
            }

            if (Inventory.columnIndex == 1 && Inventory.slots[Inventory.visibleSlots[Inventory.cursorIndex]][2] != -1) {
               this.openMessage("被装备，不能卖", 0);
               return;
            }

            Inventory.detailCursor = 1;
            Inventory.tradeQuantity = 1;
            return;
         }

         // Two columns, buy and sell. The row count is the page length or the visible item count.
         Inventory.handleNavigation(2, Inventory.columnIndex == 0 ? Inventory.getCurrentPage().length : Inventory.visibleCount, 4);
      } else {
         if (MainCanvas.isHeld(393248)) {
            if (Inventory.columnIndex != 0) {
               // A sale pays the total shown, then removes the units sold.
               this.gold += Inventory.tradeTotal;
               Inventory.detailCursor = 0;
               this.removeItem(Inventory.visibleSlots[Inventory.cursorIndex], Inventory.tradeQuantity);
            } else {
               if (this.gold < Inventory.tradeTotal) {
                  this.notEnoughGold();
                  return;
               }

               Inventory.detailCursor = 0;
               // Gold is taken only if the item fit. When the stack is full, giveItem returns
               // false and nothing is charged.
               if (this.giveItem(Inventory.getSelectedPageValue(), Inventory.tradeQuantity)) {
                  this.gold -= Inventory.tradeTotal;
               }
            }

            return;
         }

         if (MainCanvas.isHeld(524288)) {
            Inventory.detailCursor = 0;
            return;
         }

         // Buying is capped by the item's maximum count, selling by the count held in the slot.
         Inventory.cycleQuantity(Inventory.columnIndex == 0 ? Inventory.getMaxCount(Inventory.getSelectedPageValue()) : Inventory.getSlotCount(Inventory.visibleSlots[Inventory.cursorIndex]));
      }

   }

   /**
    * After units are removed the list may be shorter. If the cursor ended past the end, cursor and
    * scroll each step back one. Example: three items with the cursor on the last, sold out, leave
    * two items with the cursor on index 1.
    */
   public final void removeItem(int slotIndex, int quantity) {
      Inventory.removeFromSlot(slotIndex, quantity);
      if (Inventory.cursorIndex >= Inventory.visibleCount) {
         if (Inventory.cursorIndex > 0) {
            --Inventory.cursorIndex;
         }

         if (Inventory.scrollTop > 0) {
            --Inventory.scrollTop;
         }
      }

   }

   /**
    * The shop type becomes the page of goods. The filter is cleared and the visible list rebuilt,
    * and prevState is stored so back knows where to return.
    */
   public final void openShop(int shopType) {
      this.prevState = state;
      Inventory.resetCursors();
      state = 26;
      this.menuIndex = -1;
      Inventory.currentPage = (byte)shopType;
      Inventory.visibleFilter = null;
      Inventory.refreshVisible();
   }

   private void paintSlotInfo(int slotIndex, int x, int y, int width, int height) {
      // On a change, the text is only laid out; drawing starts on the next frame. A slot of -1 lays
      // out and draws nothing.
      if (Inventory.selectedSlot != slotIndex) {
         Inventory.selectedSlot = slotIndex;
         if (Inventory.selectedSlot != -1) {
            super.infoPanel.setText(Inventory.getSlotFullName(slotIndex) + "#黑:" + Inventory.getSlotDisplayValue(slotIndex) + " ", width, 9);
         }
      } else if (Inventory.selectedSlot != -1) {
         super.infoPanel.drawScrollable(this.g, x, y, height, true);
      }

   }

   /**
    * Same caching as paintSlotInfo, keyed on the item kind instead of the slot, for items not yet
    * owned.
    */
   private void paintItemInfo(int itemId, int x, int y, int width, int height) {
      if (Inventory.selectedItem != itemId) {
         Inventory.selectedItem = itemId;
         if (Inventory.selectedItem != -1) {
            super.infoPanel.setText(Inventory.getColoredName(itemId) + ":#黑" + Inventory.buildEffectText(itemId) + " ", width, 9);
         }
      } else if (Inventory.selectedItem != -1) {
         super.infoPanel.drawScrollable(this.g, x, y, height, true);
      }

   }

   /**
    * The panel is laid out only when the message changes, and drawn on later frames. Setting
    * lastMsg to null forces a new layout; the forge handlers do this when they change page.
    */
   private void showInfoText(String message, int x, int y, int width, int height) {
      if (!message.equals(this.lastMsg)) {
         this.lastMsg = message;
         super.infoPanel.setText(message, width, 9);
      } else {
         super.infoPanel.drawScrollable(this.g, x, y, height, true);
      }

   }

   /**
    * Changes gold by amount and shows a gain or loss message with the positive value. Always
    * returns 1.
    */
   public final byte addGold(int amount) {
      if (amount >= 0) {
         this.gold += amount;
         this.openMessage("得到金钱#2" + amount, 0);
      } else {
         this.gold += amount;
         this.openMessage("失去金钱#2" + -amount, 0);
      }

      return 1;
   }

   public final boolean hasGold(int amount) {
      return this.gold >= amount;
   }

   /**
    * Kinds 51 and 52 are paid out as 10 gold or 10 soul per unit. Example: quantity 3 of kind 51
    * adds 30 gold. Other kinds go into the inventory. False means the stack was full and nothing
    * was added.
    */
   public final boolean giveItem(int itemType, int quantity) {
      if (itemType == 51) {
         this.openMessage("得到金钱" + quantity * 10, 2);
         this.gold += quantity * 10;
         return true;
      } else if (itemType == 52) {
         this.openMessage("得到魂" + quantity * 10, 2);
         soul += quantity * 10;
         return true;
      } else {
         if (Inventory.applyItem(itemType, quantity) != -1) {
            this.openMessage("获得" + Inventory.getColoredName(itemType) + "#白×" + quantity, 2);
            return true;
         } else {
            this.openMessage(Inventory.getColoredName(itemType) + "数量已满", 2);
            return false;
         }
      }
   }

   /**
    * Returns the text to show for a gain and leaves the text colour in lastGainColor. Gold is
    * quantity * 2 plus random(0, 3). Example: quantity 5 gives 10 plus the random part. Any other
    * kind adds one item, whatever quantity is.
    */
   public final String buyItem(int itemType, int quantity) {
      int itemId;
      if (itemType == 51) {
         // Kind 51 pays quantity * 2 plus a random(0, 3). lastGainColor -1 tells callers no item color
         // applies.
         itemId = quantity * 2 + random(0, 3);
         this.gold += itemId;
         lastGainColor = -1;
         return "获得金钱" + itemId;
      } else {
         Inventory.rollSuffixes = true;
         // Sets Inventory.rollSuffixes before adding the single item.
         if ((itemId = Inventory.applyItem(itemType, 1)) != -1) {
            lastGainColor = Inventory.getSlotColor(itemId);
            return Inventory.getName(itemType);
         } else {
            lastGainColor = -1;
            return Inventory.getName(itemType) + "数量已满";
         }
      }
   }

   /**
    * Example with 7 entries: down from 6 goes to 0 and up from 0 goes to 6.
    */
   public final void moveMenuIndex() {
      if (MainCanvas.isHeld(16640)) {
         ++this.menuIndex;
         if (this.menuIndex >= this.menuItems.length) {
            this.menuIndex = 0;
         }
      } else if (MainCanvas.isHeld(8196)) {
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = (byte)(this.menuItems.length - 1);
         }
      }

   }

   /**
    * While a popup has been up for more than 5 ticks, input only closes it, and only once its text
    * has scrolled to the end. Keys are cleared either way so they do not reach the page
    * underneath. Back closes an open dialog. Otherwise input goes to the page for the current
    * state, and state 46 takes no input.
    */
   public final void logicInput() {
      if (super.popupTimer > 5) {
         if (this.isConfirmPressed() && super.popupPanel.isAtEnd()) {
            this.closePopup();
         }

         MainCanvas.clearKeys();
      } else if (super.dialogActive != 0 && this.isBackPressed()) {
         super.dialogActive = 0;
         super.popupTimer = 0;
      } else {
         switch(state) {
         case -12:
            this.handleMapInput();
            return;
         case -10:
            this.battleScreen.updateInput();
            return;
         case 25:
            this.handleItemInput();
            return;
         case 26:
            this.handleShopInput();
            return;
         case 35:
            this.handleEquipPageInput();
            return;
         case 46:
            return;
         case 60:
            this.handleMovesInput();
            return;
         case 70:
            this.handleSkillInput();
            return;
         case 81:
            this.handleForge();
            return;
         case 82:
            this.handleInlay();
            return;
         case 99:
            this.handleMenuInput();
            return;
         case 101:
            this.handleTaskInput();
            return;
         case 120:
            uiManager.handleInput();
            break;
         default:
            break;
         }

      }
   }

   /**
    * The inventory is record 4. An exception while serialising is printed and the record is left
    * as it was.
    */
   private void saveInventory() {
      try {
         this.accessRecords(4, Inventory.serialize(), 2);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void loadInventory() {
      byte[] data = this.accessRecords(4, null, 1);
      Inventory.deserialize(data);
   }

   /**
    * Record layout: tier, actionState, then the stats array as bytes.
    */
   public final void writeUnit(ByteArrayOutputStream stream, Unit unit) {
      try {
         stream.write(unit.tier);
         stream.write(unit.actionState);
         byte[] data = shortsToBytes(unit.stats);
         stream.write(data);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void readUnit(ByteArrayInputStream stream, Unit unit) {
      try {
         unit.tier = (byte)stream.read();
         unit.actionState = (byte)stream.read();
         // The stats block is always read as exactly 40 bytes. If the number of stats written by
         // writeUnit changes, this length has to change with it. At end of stream, read returns
         // -1, so tier and actionState become -1.
         byte[] buffer = new byte[40];
         stream.read(buffer);
         unit.stats = toShortArray(buffer);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The record is always 100 bytes, zero-padded after the unit data. If the unit data were
    * longer, the copy would throw, the exception would be printed, and nothing would be saved.
    */
   public final void savePlayer() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      try {
         this.writeUnit(stream, MapScene.player);
         byte[] record = new byte[100];
         byte[] written = stream.toByteArray();
         System.arraycopy(written, 0, record, 0, written.length);
         this.accessRecords(5, record, 2);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A record starting with two -1 bytes is treated as empty, and the player keeps the values it
    * has. Otherwise the unit is read and the experience needed for the next level is recomputed.
    */
   public final void loadPlayer() {
      byte[] data = this.accessRecords(5, null, 1);
      if (data[0] == -1 && data[1] == -1) {
         return;
      }

      this.readUnit(new ByteArrayInputStream(data), MapScene.player);
      MapScene.updateExpNeeded();
   }

   /**
    * Skills are record 7, stored as the raw level array. A first byte of -1 marks an empty record
    * and gives 12 locked skills.
    */
   public final void loadSkills() {
      byte[] data = this.accessRecords(7, null, 1);
      if (data[0] != -1) {
         skillLevels = data;
      } else {
         skillLevels = new byte[12];
      }
   }

   public final void saveSkills() {
      try {
         this.accessRecords(7, skillLevels, 2);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Clears the screen to black before drawing the bar.
    */
   public final void drawLoading(Graphics gfx, int current, int total) {
      this.g = gfx;
      this.fillScreen(0);
      this.drawLoadingBar(13, 150, total, current);
      ++super.tick;
   }

   /** The loading bar over what the caller has drawn. */
   public final void drawProgress(Graphics gfx, int current, int total) {
      this.g = gfx;
      this.drawLoadingBar(13, 150, total, current);
      ++super.tick;
   }

   /**
    * Draws the filled part of frame 0 through a clip, the frame 1 overlay over the whole bar, and
    * the animated marker at the fill edge. Example: 3 of 4 over 150 pixels fills 112 and puts the
    * marker at x 127. Current is capped at total, and a total of 0 draws nothing.
    */
   private void drawLoadingBar(int x, int width, int total, int current) {
      if (total == 0) {
         return;
      }

      if (current > total) {
         current = total;
      }

      int filled = width * current / total;
      this.g.setClip(x, 0, filled, 208);
      barSprite.drawFrame(this.g, 0, 88, 104, 0);
      this.g.setClip(0, 0, 176, 208);
      barSprite.drawFrame(this.g, 1, 88, 104, 0);
      barSprite.update();
      barSprite.draw(this.g, filled + 15, 180, 0);
   }

   /**
    * Only the first line of the file is shown, wrapped to the text width.
    */
   public final void showHelp() {
      super.textBox.setText(this.loadTextLines("help")[0], this.textWidth, 9);
   }

   public final void showAbout() {
      super.textBox.setText(this.loadTextLines("about")[0], this.textWidth, 9);
   }

   /**
    * Every box is as wide as the longest entry plus 10 pixels each side. Example: a longest entry
    * of 4 characters at width 12 gives a half width of 34 and 68-pixel boxes, 22 pixels tall.
    */
   public final void drawMenuItems(int x, int y, int itemHeight) {
      int maxLen = 0;

      for(int i = 0; i < this.menuItems.length; ++i) {
         maxLen = Math.max(maxLen, this.menuItems[i].length());
      }

      int halfWidth = (maxLen * this.cjkCharWidth >> 1) + 10;

      for(int i = 0; i < this.menuItems.length; ++i) {
         this.drawPanelFrame(x - halfWidth, y + itemHeight * i, halfWidth << 1, 22);
         if (i == this.menuIndex) {
            this.g.setColor(16777215);
         } else {
            this.g.setColor(9744052);
         }

         this.g.drawString(this.menuItems[i], x, y + 4 + itemHeight * i, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Order matters: the task flags are sized from tables that loadData read, and the shop store is
    * read from the manager loadData created.
    */
   public final void loadRecords() {
      uiManager.readStore();
      this.loadInventory();
      this.loadTaskFlags();
      this.loadSkills();
   }

   public final String nextRotatingLine(String fileName) {
      String[] lines = this.loadTextLines(fileName);
      ++this.rotIndex;
      this.rotIndex = (byte)(this.rotIndex % lines.length);
      return lines[this.rotIndex];
   }

   /**
    * Unlike returnToBattle, the cursors, music and prevState are left as they are.
    */
   public final void resumeBattle() {
      this.resetPopup();
      this.canvas.state = 30;
      state = -10;
   }

   /**
    * Moves the cursor back, clears subMode, and restarts the track that was playing before the
    * page opened.
    */
   public final void returnToBattle() {
      this.resetCursor();
      this.subMode = 0;
      this.canvas.musicPlayer.needsReplay = true;
      this.canvas.setMusicTrack(this.canvas.musicPlayer.currentTrack);
      this.canvas.state = 30;
      state = -10;
      // Back in play, a later save question goes back to the map, not to the menu.
      this.prevState = -10;
   }

   /**
    * Scene state 0 also cancels anything the map scene was waiting on, such as the save request.
    */
   private void resetCursor() {
      MapScene.sceneState = 0;
      this.cursorRow = 0;
      this.selectedIndex = 0;
      this.topRow = 0;
      this.resetPopup();
   }

   public final byte[] loadDataChunk(int index) {
      return this.loadChunk("2.dat", index);
   }

   public final byte[] loadNpcChunk(int index) {
      return this.loadChunk("npc", index);
   }

   /**
    * Each call advances the banner one step, so it lasts 24 frames. Stage 56 has no banner.
    * openSteps and closeSteps are x, y, width and height of the message area. It grows from a thin
    * line in the middle to the full 176 by 30 band, and it shrinks toward the right edge when
    * closing.
    */
   public final void drawCityBanner() {
      if (this.battleScreen.currentStage == 56) {
         return;
      }

      if (this.animStep > 0 && state == -10 && this.cityNames != null) {
         int[][] openSteps = new int[][]{new int[0], {0, 103, 44, 2}, {0, 103, 44, 2}, {0, 103, 88, 2}, {0, 102, 176, 4}, {0, 96, 176, 15}, {0, 88, 176, 30}};
         int[][] closeSteps = new int[][]{{0, 88, 176, 30}, {0, 96, 176, 15}, {0, 102, 176, 4}, {88, 103, 88, 2}, {132, 103, 44, 2}};
         if (this.animStep < 6) {
            this.drawMessageArea(openSteps[this.animStep][0], openSteps[this.animStep][1], openSteps[this.animStep][2], openSteps[this.animStep][3]);
         } else if (this.animStep >= 20) {
            this.drawMessageArea(closeSteps[this.animStep - 20][0], closeSteps[this.animStep - 20][1], closeSteps[this.animStep - 20][2], closeSteps[this.animStep - 20][3]);
         } else {
            this.drawMessageArea(openSteps[6][0], openSteps[6][1], openSteps[6][2], openSteps[6][3]);
            this.g.setColor(4516050);
            this.drawFontText(this.g, this.cityNames[this.battleScreen.currentStage], 88, 97, Graphics.TOP | Graphics.HCENTER);
         }

         ++this.animStep;
      }

      if (this.animStep >= 25) {
         this.animStep = 0;
      }

   }

   /**
    * Each chunk is read from readPos 2 in its stored order. The shop manager is created after all
    * the tables so its config can use them. City and monster names come from text files.
    */
   public final void loadData() {
      this.loadTexts();
      byte[] data = this.loadDataChunk(2);
      Inventory.initSlots();
      // Each chunk's tables start at byte 2. The reads must follow the chunk layout exactly; the
      // results thrown away still advance readPos.
      this.readPos = 2;
      Inventory.itemEffects = this.readShortTable(data);
      this.readByteTable(data);
      Inventory.itemNames = this.readStringArray(data);
      Inventory.itemTitles = this.readStringArray(data);
      data = this.loadDataChunk(10);
      this.readPos = 2;
      Inventory.itemLevels = this.readByteArray(data);
      Inventory.itemPrices = this.readByteArray(data);
      Inventory.itemMaxCounts = this.readByteArray(data);
      Inventory.itemValues = this.readShortArray(data);
      Inventory.itemRequirements = this.readByteArray(data);
      Inventory.itemQualities = this.readByteArray(data);
      data = this.loadDataChunk(3);
      this.readPos = 2;
      DropTable.requiredLevels = this.readByteTable(data);
      DropTable.soulCosts = this.readShortTable(data);
      DropTable.craftSoul = this.readShortArray(data);
      DropTable.skillNameTable = this.readStringTable(data);
      DropTable.skillTitles = this.readStringArray(data);
      data = this.loadDataChunk(4);
      this.readPos = 2;
      DropTable.heightOffsets = this.readByteArray(data);
      data = this.loadDataChunk(9);
      this.readPos = 2;
      Inventory.pages = this.readByteTable(data);
      this.readByteArray(data);
      Inventory.tabGroups = this.readByteTable(data);
      data = this.loadDataChunk(5);
      this.readPos = 2;
      DropTable.suffixRates = this.readByteTable(data);
      data = this.loadDataChunk(1);
      this.readPos = 2;
      this.zoneCities = this.readByteTable(data);
      this.cityPos = this.readByteTable(data);
      DropTable.zoneNames = this.readStringArray(data);
      DropTable.zoneAltNames = this.readStringArray(data);
      data = this.loadDataChunk(7);
      this.readPos = 2;
      DropTable.taskList = this.readStringTable(data);
      DropTable.sideTasks = this.readStringTable(data);
      DropTable.unlockIndex = this.readByteArray(data);
      data = this.loadDataChunk(8);
      this.readPos = 2;
      MapScene.tileGroupsB = this.readByteTable(data);
      MapScene.tileGroupsA = this.readByteTable(data);
      MapScene.tileMaps = this.readByteTables(data);
      MapScene.spawnCountByLevel = this.readByteArray(data);
      MapScene.tileFlags = this.readByteArray(data);
      data = this.loadDataChunk(6);
      this.readPos = 2;
      DropTable.byLevel = this.readByteTable(data);
      DropTable.byMonster = this.readByteTable(data);
      DropTable.itemWeights = this.readByteTable(data);
      DropTable.frames = this.readByteArray(data);
      DropTable.rulesE = this.readByteTable(data);
      uiManager = new SmsShop(this);
      uiManager.loadConfig();
      this.cityNames = this.loadTextLines("cityname");
      monNames = this.loadTextLines("monname");
   }

   public final void drawLeftSoftKey() {
      iconSprite.drawFrame(this.g, 46, 9, 206, 0);
   }

   public final void drawRightSoftKey() {
      iconSprite.drawFrame(this.g, 47, 167, 206, 0);
   }

   /**
    * The fill is one pixel larger on each side than the outline. The current city is drawn in
    * different fill and outline colours.
    */
   private void drawCityBox(boolean isActive, int x, int y, int width, int height) {
      if (isActive) {
         this.g.setColor(6571525);
      } else {
         this.g.setColor(1987164);
      }

      this.g.fillRect(x - 1, y - 1, width + 2, height + 2);
      if (isActive) {
         this.g.setColor(16768512);
      } else {
         this.g.setColor(10158077);
      }

      this.g.drawRect(x, y, width, height);
   }

   /**
    * The image is loaded on first use. The head marker sits 5 pixels left of the box centre and
    * the aim marker 5 pixels right, so both fit in one box.
    */
   private void drawHeadMarker(int screenX, int screenY, int tileW, int tileH) {
      if (this.headImage == null) {
         this.headImage = MainCanvas.loadImage("/data/ui/head.png");
      }

      this.g.drawImage(this.headImage, screenX + (tileW >> 1) - 5, screenY + (tileH >> 1), Graphics.HCENTER | Graphics.VCENTER);
   }

   private void drawAimMarker(int screenX, int screenY, int tileW, int tileH) {
      if (this.aimImage == null) {
         this.aimImage = MainCanvas.loadImage("/data/ui/aim.png");
      }

      this.g.drawImage(this.aimImage, screenX + (tileW >> 1) + 5, screenY + (tileH >> 1), Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * Scrolls toward the highlighted city, paints every city of the zone, and then paints the
    * highlighted one again on top. The clip keeps the map above the bottom line. An unknown zone
    * shows only its text.
    */
   private void drawMapPage() {
      this.clearScreen();
      iconSprite.drawFrame(this.g, 8, 88, 104, 0);
      this.drawMenuTitle(8);
      this.drawRightSoftKey();
      this.g.setColor(16777157);
      this.g.setClip(0, 0, 176, 192);
      if (this.curZone == -1) {
         this.g.drawString("未知区域", 88, 150, Graphics.TOP | Graphics.HCENTER);
         return;
      }

      if (this.curZone != -1) {
         this.g.setColor(0);
         this.g.drawString(DropTable.zoneNames[this.curZone] + " - " + this.cityNames[this.curCity], 88, 28, Graphics.TOP | Graphics.HCENTER);
      }

      // Example: a city at grid x 10 gives a target of 88 - 60 - 30 = -2. Its 72-pixel box then
      // starts at x 57.
      short targetX = (short)(88 - this.cityPos[this.curCity][0] * 6 - 30);
      this.mapX = (short)this.approach(this.mapX, targetX, 10);
      // With mapH 230 and city row 10, openMap sets mapY to 150 and the target is 55, so the map
      // slides up toward it when opened.
      short targetY = (short)(this.mapH / 2 - this.cityPos[this.curCity][1] * 6);
      this.mapY = (short)this.approach(this.mapY, targetY, 10);
      // Reset each frame. paintCity sets it when it draws the city of the newest unlocked task.
      this.taskCity = -1;

      for(byte i = 0; i < this.zoneCities[this.curZone].length; ++i) {
         byte city = this.zoneCities[this.curZone][i];
         if (this.cityPos[city].length > 0) {
            this.paintCity(false, (byte)6, (byte)6, (byte)3, city);
         }
      }

      this.paintCity(true, (byte)6, (byte)6, (byte)3, this.curCity);
      this.drawHeader();
      this.drawBottomLine("按2,4,6,8键移动地图");
   }

   /**
    * Each box is 12 cells by 6. The name is split into rows of charsPerRow characters, 14 pixels
    * apart. Example: a 5-character name with 3 per row shows the first three characters, then the
    * last two. The markers show on 5 of every 7 ticks.
    */
   private void paintCity(boolean current, byte cellW, byte cellH, byte charsPerRow, int city) {
      this.drawCityBox(current, this.cityPos[city][0] * cellW - 1 + this.mapX, this.cityPos[city][1] * cellH - 1 + this.mapY, 12 * cellW, 6 * cellH);
      byte nameLength = (byte)this.cityNames[city].length();

      for(byte i = 0; i < nameLength; i += charsPerRow) {
         this.g.drawString(this.cityNames[city].substring(i, Math.min(nameLength, i + charsPerRow)), this.cityPos[city][0] * cellW + 6 * cellW + this.mapX, this.cityPos[city][1] * cellH + this.mapY + 14 * i / charsPerRow, Graphics.TOP | Graphics.HCENTER);
      }

      if (DropTable.unlockedCount - 1 >= 0 && DropTable.unlockedCount - 1 < DropTable.unlockIndex.length && city == DropTable.unlockIndex[DropTable.unlockedCount - 1]) {
         this.taskCity = (byte)city;
      }

      if (current && super.tick % 7 < 5) {
         // The head marker stays on the stage the player is in, not on the city being browsed.
         this.drawHeadMarker(this.cityPos[this.battleScreen.currentStage][0] * cellW - 1 + this.mapX, this.cityPos[this.battleScreen.currentStage][1] * cellH - 1 + this.mapY, 12 * cellW, 6 * cellH);
         if (this.taskCity != -1) {
            this.drawAimMarker(this.cityPos[this.taskCity][0] * cellW - 1 + this.mapX, this.cityPos[this.taskCity][1] * cellH - 1 + this.mapY, 12 * cellW, 6 * cellH);
         }
      }

   }

   /**
    * Back returns to wherever the map was opened from. Each direction key follows the neighbour
    * entry (dir + 2) of the highlighted city. Only the first held direction counts, and a -1
    * neighbour leaves the highlight where it is.
    */
   public final void handleMapInput() {
      if (this.isBackPressed()) {
         if (this.prevState == -10) {
            this.returnToBattle();
         } else {
            this.returnToMenu();
         }

      } else if (MainCanvas.isHeld(4096)) {
         this.returnToBattle();
      } else {
         int[] keys = new int[]{8196, 16640, 32784, 65600};
         byte dir = 0;

         while(dir < keys.length) {
            if (!MainCanvas.isHeld(keys[dir])) {
               ++dir;
            } else {
               if (this.cityPos[this.curCity].length >= 6 && this.cityPos[this.curCity][dir + 2] != -1) {
                  this.curCity = this.cityPos[this.curCity][dir + 2];
               }

               return;
            }
         }

      }
   }

   /**
    * Stores the calling state so back can return to it. clearPrev false keeps the caller's menu
    * cursor.
    */
   public final void openMap(boolean clearPrev) {
      if (clearPrev) {
         this.resetMenuState();
      }

      this.prevState = state;
      state = -12;
      this.curZone = -1;
      this.curCity = 0;

      // Finds the zone containing the current map. If none does, curZone stays -1 and the page
      // shows only the unknown-area text.
      for(byte zone = 0; zone < this.zoneCities.length; ++zone) {
         for(byte i = 0; i < this.zoneCities[zone].length; ++i) {
            if (this.battleScreen.currentStage == this.zoneCities[zone][i]) {
               this.curZone = zone;
               this.curCity = this.battleScreen.currentStage;
               this.mapX = (short)(88 - this.cityPos[this.curCity][0] * 6 - 30);
               this.mapY = (short)(this.mapH - this.cityPos[this.curCity][1] * 6 - 20);
               break;
            }
         }
      }

   }

   public final boolean isConfirmPressed() {
      return MainCanvas.isHeld(393248);
   }

   public final boolean isBackPressed() {
      return MainCanvas.isHeld(524288);
   }

   /**
    * Two sprites from sprite set 8 on the screen centre: the scrolling background and the title
    * animation. The title animation's speed is set to -1.
    */
   public final void initIntro() {
      introSprites = new Sprite[2];
      introSprites[0] = new Sprite(spriteSet, 8);
      introSprites[1] = new Sprite(spriteSet, 8);
      introSprites[0].setPosition(0, 88, 104, 0);
      introSprites[1].setPosition(1, 88, 104, 0);
      introSprites[1].setSpeed(-1);
      super.tick = 0;
      this.introTick = 0;
      this.introStep = 0;
   }

   /**
    * The background moves up 3 pixels a tick and is drawn twice, 208 pixels apart, so it tiles
    * down the screen. During steps 0 to 2 the screen flashes white at ticks 4 and 17 of every 30.
    * Each step waits for the animation to end, and steps 1 and 3 also wait for tick to reach
    * exactly 60 or 70. The last step frees the sprites and sets introStep to -1.
    */
   public final void drawIntro() {
      int offset = -this.introTick * 3 % 208;
      ++this.introTick;
      switch(this.introStep) {
      case 0:
      case 1:
      case 2:
         this.fillScreen(0);
         introSprites[0].update();
         introSprites[0].draw(this.g, 0, offset, 1);
         introSprites[0].draw(this.g, 0, offset + 208, 1);
         if (this.introTick % 30 == 4 || this.introTick % 30 == 17) {
            this.fillScreen(16777215);
         }
         break;
      default:
         break;
      }

      introSprites[1].update();
      introSprites[1].draw(this.g, 0, 0, 0);
      switch(this.introStep) {
      case 0:
         if (introSprites[1].isFinished()) {
            introSprites[1].setAnimation(2);
            introSprites[1].setSpeed(0);
            super.tick = 0;
            this.introStep = 1;
         }
         break;
      case 1:
         if (introSprites[1].isFinished() && super.tick == 60) {
            introSprites[1].setAnimation(3);
            super.tick = 0;
            this.introStep = 2;
         }
         break;
      case 2:
         if (introSprites[1].isFinished()) {
            introSprites[1].setAnimation(4);
            introSprites[1].setSpeed(-1);
            super.tick = 0;
            this.introStep = 3;
         }
         break;
      case 3:
         if (introSprites[1].isFinished() && super.tick == 70) {
            introSprites[1].release();
            introSprites = null;
            super.tick = 0;
            this.introStep = -1;
         }
         break;
      default:
         break;
      }
   }

   /**
    * All UI sprites share one LevelData. The ring sprite starts on animation 7.
    */
   public final void loadUiSprites() {
      spriteSet = new LevelData(this, "/data/ui/", 12);
      iconSprite = new Sprite(spriteSet, 0);
      itemSprite = new Sprite(spriteSet, 1);
      lockSprite = new Sprite(spriteSet, 3);
      ringSprite = new Sprite(spriteSet, 4);
      barSprite = new Sprite(spriteSet, 7);
      ringSprite.setAnimation(7);
   }

   /**
    * While either of the first two key groups repeats, scrollDir stays as it is. Otherwise the
    * third group sets it to -1 and the fourth to 1.
    */
   public final void updateScrollDir() {
      if (MainCanvas.isRepeated(32784)) {
         return;
      }

      if (MainCanvas.isRepeated(65600)) {
         return;
      }

      if (MainCanvas.isRepeated(8196)) {
         this.scrollDir = -1;
      } else if (MainCanvas.isRepeated(16640)) {
         this.scrollDir = 1;
      }

   }

   /**
    * Shows up to four tasks from topRow, 29 pixels apart, with the percentage at the top right.
    * Main tasks before unlockedCount - 1 are marked done. Side tasks are marked done when their
    * state is 2. The highlighted task's description is shown below.
    */
   private void drawTaskPage() {
      this.clearScreen();
      iconSprite.drawFrame(this.g, this.selectedIndex == 0 ? 6 : 7, 88, 104, 0);
      this.drawMenuTitle(this.selectedIndex == 0 ? 6 : 7);
      this.drawHeader();
      this.g.setColor(0);
      this.g.drawString(this.progressPercent + "%", 166, 5, Graphics.TOP | Graphics.RIGHT);
      String[][] tasks = this.selectedIndex == 0 ? DropTable.taskList : DropTable.visibleTasks;
      int count = this.selectedIndex == 0 ? DropTable.unlockedCount : DropTable.stageStates.length;
      // unlockedCount can exceed the number of main tasks. The count and the cursor are then
      // capped so the list stays in range.
      if (this.selectedIndex == 0 && count >= DropTable.taskList.length) {
         count = DropTable.taskList.length;
         if (this.cursorRow >= DropTable.taskList.length) {
            this.cursorRow = (byte)(DropTable.taskList.length - 1);
         }
      }

      String doneMark = "[完成]";
      this.g.setColor(64767);
      int index = this.topRow;

      for(int row = 0; this.topRow >= 0 && index < count && index < this.topRow + 4; ++row) {
         if (index == this.cursorRow) {
            iconSprite.drawFrame(this.g, 17, 145, 38 + 29 * row, 0);
         }

         if (this.selectedIndex == 0) {
            if (index < DropTable.unlockedCount - 1) {
               this.drawFontText(this.g, doneMark, 30, 38 + 29 * row, Graphics.VCENTER | Graphics.LEFT);
            }
         } else if (DropTable.stageStates[index] == 2) {
            this.drawFontText(this.g, doneMark, 30, 38 + 29 * row, Graphics.VCENTER | Graphics.LEFT);
         }

         this.drawFontText(this.g, tasks[index][0], 93, 38 + 29 * row, Graphics.HCENTER | Graphics.VCENTER);
         ++index;
      }

      this.paintScrollArrows(88, 79, 54, this.cursorRow > 0, this.cursorRow < count - 1);
      if (count > 0) {
         this.showInfoText(tasks[this.cursorRow][1], 12, 146, 152, 50);
      }

      this.drawRightSoftKey();
      this.drawBottomLine("按2,8选择任务，按4,6键更换任务类型");
   }

   public final void handleTaskInput() {
      if (this.isBackPressed()) {
         if (this.prevState == -10) {
            this.resumeBattle();
         } else {
            this.returnToMenu();
         }
      } else if (MainCanvas.isHeld(98384)) {
         // Toggles between the two task lists (0 and 1).
         this.selectTaskPage(this.selectedIndex ^ 1);
      } else if (MainCanvas.isHeld(1024)) {
         this.resumeBattle();
      } else {
         super.handleNavigation(1, this.selectedIndex == 0 ? DropTable.unlockedCount : DropTable.stageStates.length, 17, 1, 1, 4);
      }

      this.updateScrollDir();
   }

   /**
    * Keeps the side tasks whose flag is above 0, in their original order, with the flag as their
    * state. Example: flags {0, 1, 2, 0} keep tasks 1 and 2 with states 1 and 2. visibleTasks keeps
    * the full length with unused rows at the end. stageStates holds exactly the kept count, and
    * that is what the page uses as its length.
    */
   private void buildSideTaskList() {
      int length = DropTable.sideTasks.length;
      String[][] tasks = new String[length][2];
      byte[] states = new byte[length];
      int count = 0;

      for(int i = 0; i < length; ++i) {
         if (DropTable.flags[i] > 0) {
            tasks[count] = DropTable.sideTasks[i];
            states[count] = DropTable.flags[i];
            ++count;
         }
      }

      DropTable.visibleTasks = tasks;
      DropTable.stageStates = new byte[count];
      System.arraycopy(states, 0, DropTable.stageStates, 0, count);
   }

   private void loadTaskFlags() {
      byte[] data = this.accessRecords(9, null, 1);
      // Task record layout: byte 0 is unlockedCount, then one flag per side task. An empty record
      // gets flags sized to sideTasks, so loadData must already have run.
      if (data[0] == -1) {
         DropTable.flags = new byte[DropTable.sideTasks.length];
         DropTable.unlockedCount = 0;
      } else {
         DropTable.flags = new byte[data.length - 1];
         System.arraycopy(data, 1, DropTable.flags, 0, data.length - 1);
         DropTable.unlockedCount = data[0];
      }

   }

   /**
    * Writes the layout loadTaskFlags reads: the count byte, then one flag per side task.
    */
   public final void saveTaskFlags() {
      byte[] data = new byte[DropTable.flags.length + 1];
      data[0] = DropTable.unlockedCount;
      System.arraycopy(DropTable.flags, 0, data, 1, data.length - 1);
      this.accessRecords(9, data, 2);
   }

   /**
    * The up arrow is drawn offsetX above y and the down arrow offsetX below. scrollDir is cleared
    * after a down arrow is drawn.
    */
   public final void paintScrollArrows(int centerX, int y, int offsetX, boolean canUp, boolean canDown) {
      if (canUp) {
         if (this.scrollDir < 0) {
            iconSprite.drawFrame(this.g, 25, centerX, y - offsetX, 0);
         } else {
            iconSprite.drawFrame(this.g, 25, centerX, y - offsetX, 0);
         }
      }

      if (canDown) {
         if (this.scrollDir > 0) {
            iconSprite.drawFrame(this.g, 26, centerX, y + offsetX, 0);
         } else {
            iconSprite.drawFrame(this.g, 26, centerX, y + offsetX, 0);
         }

         this.scrollDir = 0;
      }

   }

   private void drawArrows(int centerX, int y, int offsetX) {
      iconSprite.drawFrame(this.g, 53, centerX - offsetX, y, 0);
      iconSprite.drawFrame(this.g, 54, centerX + offsetX, y, 0);
   }

   /**
    * Draws nothing while the text box has no line to show (topLine < 0). Portraits are loaded once
    * per headId and kept. The tip panel is 16 pixels per character plus 8, drawn above the
    * 40-pixel text panel.
    */
   public final void drawDialog() {
      if (super.textBox.topLine >= 0) {
         if (this.headId != -1) {
            if (this.headImages[this.headId] == null) {
               this.headImages[this.headId] = MainCanvas.loadImage("/data/head/" + this.headId + ".png");
            }

            this.g.drawImage(this.headImages[this.headId], 176, 168, Graphics.BOTTOM | Graphics.RIGHT);
         }

         if (null != this.tipText) {
            this.drawPanelFrame(0, 140, 16 * this.tipText.length() + 8, 28);
         }

         this.drawPanelFrame(0, 168, 176, 40);
         super.textBox.drawLines(this.g, this.textLeft, 173);
         if (null != this.tipText) {
            this.g.setColor(16777157);
            this.drawFontText(this.g, this.tipText, 16 * this.tipText.length() / 2 + 4, 154, Graphics.HCENTER | Graphics.VCENTER);
         }

      }
   }

   /**
    * Bonus at the skill's current level. The level must be at least 1, because level 0 would index
    * -1.
    */
   public static final int getSkillBonus(int index) {
      return DropTable.skillValues[index][skillLevels[index] - 1];
   }

   public final int getSkillLevelIndex(int index) {
      return skillLevels[index] - 1;
   }

   /**
    * Skill 2 raises crit, both in baseStats and in the player's stat 19. Skill 6 adds a percentage
    * of attack to stat 17. Skills 3, 7, 8 and 9 add to attrs. Skills 10 and 11 overwrite their
    * entries.
    */
   public static final void applySkillBonuses() {
      if (skillLevels[2] != 0) {
         baseStats[4] += getSkillBonus(2);
         MapScene.player.stats[19] = baseStats[4];
      }

      if (skillLevels[3] != 0) {
         attrs[4] += getSkillBonus(3);
      }

      if (skillLevels[6] != 0) {
         MapScene.player.stats[17] += percentOf(MapScene.player.calcAttack(), getSkillBonus(6));
      }

      if (skillLevels[7] != 0) {
         attrs[1] += getSkillBonus(7);
      }

      if (skillLevels[8] != 0) {
         attrs[8] += getSkillBonus(8);
      }

      if (skillLevels[9] != 0) {
         attrs[9] += getSkillBonus(9);
      }

      if (skillLevels[10] != 0) {
         // Skills 10 and 11 set their attrs entries instead of adding. Skill 10 also sets player
         // moveSpeed to 7 plus the bonus.
         attrs[11] = (short)getSkillBonus(10);
         MapScene.player.moveSpeed = (byte)(7 + attrs[11]);
      }

      if (skillLevels[11] != 0) {
         attrs[12] = (short)getSkillBonus(11);
      }

   }

   /**
    * attrs[6] is the chance to cut the damage to a tenth, rounded down. Example: 57 becomes 5. On
    * attack type 8, attrs[10] percent of the damage is taken from the attacker as well.
    */
   public final int adjustDamageTaken(Unit attacker, Unit defender, int damage, int attackType) {
      // The chance falls with the player's level and attrs[13]. For example, attacker level 10,
      // player level 20 and attrs[13] 20 give 8 + 10 - 10 - 20 = -12.
      if (attacker.stats[5] != -1 && chance(8 + attacker.stats[1] - MapScene.player.stats[1] / 2 - attrs[13])) {
         defender.applyStatus(attacker.stats[5]);
      }

      if (attrs[6] > 0 && chance(attrs[6])) {
         damage /= 10;
      }

      if (attackType == 8 && attrs[10] > 0) {
         MapScene.reduceHealth(attacker, percentOf(damage, attrs[10]), false);
      }

      return damage;
   }

   public final int adjustDamageDealt(Unit attacker, Unit defender, int damage, int attackType) {
      // attackType selects the branch. Values 0 and up use the attrs[0], [2], [3] and [5]
      // effects. -1 and -2 use attrs[1] and the fixed-damage rule. Other negatives only roll
      // attrs[4], and only for -7 and -8.
      if (attackType >= 0) {
         if (attrs[0] > 0 && chance(attrs[0])) {
            defender.applyStatus(2);
         }

         if (attrs[2] > 0 && chance(attrs[2])) {
            defender.applyStatus(4);
         }

         if (attrs[3] > 0 && chance(attrs[3])) {
            defender.applyStatus(0);
         }

         // attrs[5] heals the attacker by that percentage of the damage dealt.
         if (attrs[5] > 0) {
            MapScene.changeUnitHp(attacker, percentOf(damage, attrs[5]), true);
         }
      } else if (attackType != -1 && attackType != -2) {
         if ((attackType == -7 || attackType == -8) && attrs[4] > 0 && chance(attrs[4])) {
            defender.applyStatus(1);
         }
      } else {
         if (attrs[1] > 0 && chance(attrs[1])) {
            defender.applyStatus(2);
         }

         // Against a defender whose status entry 0 is 1 and whose bossFlag is 0, the result becomes
         // the defender's stats[15].
         if (defender.statusEffect != null && defender.statusEffect[0] == 1 && defender.bossFlag == 0) {
            damage = defender.stats[15];
         }
      }

      return damage;
   }

   /**
    * Every 70 calls restores attrs[7] HP and attrs[8] MP, then restarts the count.
    */
   public final void regenTick() {
      ++this.regenCounter;
      if (this.regenCounter >= 70) {
         MapScene.changeUnitHp(MapScene.player, attrs[7], false);
         MapScene.changeUnitMp(MapScene.player, attrs[8], false);
         this.regenCounter = 0;
      }

   }

   /**
    * Same layout as the item page but for the given groups, and without the HP/MP panel. Used by
    * forge and inlay.
    */
   public final void drawItemListPage(byte[] pageTypes) {
      this.clearScreen();
      iconSprite.drawFrame(this.g, 10, 88, 104, 0);
      this.drawMenuTitle(10);

      for(int i = 0; i < 4; ++i) {
         if (i == Inventory.columnIndex) {
            this.drawOutlinedText(4, this.itemTypeNames[i], 40 + i * 33, 30, Graphics.TOP | Graphics.HCENTER);
         } else {
            this.drawOutlinedText(1, this.itemTypeNames[i], 40 + i * 33, 31, Graphics.TOP | Graphics.HCENTER);
         }
      }

      iconSprite.drawFrame(this.g, 12, 40 + Inventory.columnIndex * 33, 36, 0);
      this.drawLeftSoftKey();
      this.drawRightSoftKey();
      this.drawGold();
      Inventory.drawItemList(this.g, pageTypes, 3);
      if (Inventory.visibleCount == 0) {
         return;
      }

      this.drawBar(161, 60, 3, 60, Inventory.cursorIndex, Inventory.visibleCount);
      int slotIndex = Inventory.visibleSlots[Inventory.cursorIndex];
      this.paintSlotInfo(slotIndex, 12, 139, 152, 57);
   }

   /**
    * Shared by forge (state 81) and inlay (state 82). Back leaves for battle. Confirm picks the
    * highlighted item, but forge refuses items with no upgrade. Inlay refuses items whose slot has
    * no socket entries, because sockets start at index 7. A valid pick opens the next page with a
    * fresh cursor.
    */
   public final void handleForgeSelect() {
      if (MainCanvas.isHeld(524288)) {
         this.returnToBattle();
      } else if (MainCanvas.isHeld(393248) && Inventory.visibleCount != 0) {
         this.forgeSlot = Inventory.visibleSlots[Inventory.cursorIndex];
         this.forgeKind = (byte)Inventory.getSlotItem(this.forgeSlot);
         if (state == 81 && this.upgradeTargets[this.forgeKind - 18] == -1) {
            this.openMessage("已是最高级,不能再升级", 0);
         } else if (state == 82 && Inventory.slots[this.forgeSlot].length <= 7) {
            this.openMessage("请选择一个有孔的装备", 0);
         } else {
            this.craftInfo = null;
            this.subState = 1;
            this.cursorRow = 0;
            Inventory.resetScroll();
         }
      } else {
         Inventory.moveCursor(1, 3);
      }
   }

   /**
    * Compares the current and upgraded attack values and lists the two materials and the soul
    * needed. The figures are computed once into craftInfo and reused until it is cleared. An item
    * with no upgrade sends the page back to the list.
    */
   public final void drawForgePage() {
      this.clearScreen();
      iconSprite.drawFrame(this.g, 9, 88, 104, 0);
      this.drawMenuTitle(9);
      int recipe = this.forgeKind - 18;
      byte target = this.upgradeTargets[recipe];
      this.drawLeftSoftKey();
      this.drawRightSoftKey();
      if (target == -1) {
         this.subState = 0;
      } else {
         itemSprite.drawFrame(this.g, this.forgeKind, 4, 26, 0);
         itemSprite.drawFrame(this.g, target, 96, 26, 0);
         drawItemName(this.g, this.forgeKind, 22, 34, Graphics.VCENTER | Graphics.LEFT);
         drawItemName(this.g, target, 114, 34, Graphics.VCENTER | Graphics.LEFT);
         this.g.setColor(0);
         if (this.craftInfo == null) {
            int attack = Inventory.findSlotValue(this.forgeSlot, 1);
            int magic = Inventory.findSlotValue(this.forgeSlot, 3);
            int newAttack = Inventory.findEffectValue(target, 1);
            int newMagic = Inventory.findEffectValue(target, 3);
            // Each tabGroups row is first material, amount needed, second material, amount needed.
            int haveFirst = Inventory.getCountByItem(Inventory.tabGroups[recipe][0]);
            int haveSecond = Inventory.getCountByItem(Inventory.tabGroups[recipe][2]);
            byte needFirst = Inventory.tabGroups[recipe][1];
            byte needSecond = Inventory.tabGroups[recipe][3];
            this.craftInfo = new int[]{attack, magic, newAttack, newMagic, haveFirst, needFirst, haveSecond, needSecond};
            this.lastMsg = null;
         }

         this.g.drawString("物攻：" + this.craftInfo[0], 25, 43, Graphics.TOP | Graphics.LEFT);
         this.g.drawString("法功：" + this.craftInfo[1], 25, 59, Graphics.TOP | Graphics.LEFT);
         iconSprite.drawFrame(this.g, 29, 110, 56, 0);
         iconSprite.drawFrame(this.g, 29, 110, 72, 0);
         this.g.drawString(String.valueOf(this.craftInfo[2]), 120, 43, Graphics.TOP | Graphics.LEFT);
         this.g.drawString(String.valueOf(this.craftInfo[3]), 120, 59, Graphics.TOP | Graphics.LEFT);
         this.paintCraftRow(Inventory.tabGroups[recipe][0], this.craftInfo[4], this.craftInfo[5], 25, 78);
         this.paintCraftRow(Inventory.tabGroups[recipe][2], this.craftInfo[6], this.craftInfo[7], 25, 98);
         // Item -1 makes paintCraftRow draw the soul icon and label in place of an item.
         this.paintCraftRow(-1, soul, DropTable.craftSoul[recipe], 25, 118);
         this.showInfoText("#黑由" + Inventory.getColoredName(this.forgeKind) + "#黑锻造成" + Inventory.getColoredName(target) + "#黑，需要主角等级" + Inventory.getRequirementByIndex(this.upgradeTargets[recipe]) + "，按确定键开始锻造", 26, 172, 138, 45);
      }

   }

   /**
    * The amount held is drawn in red while it is below the amount needed, and the needed amount
    * after a slash.
    */
   public final void paintCraftRow(int itemId, int current, int max, int x, int y) {
      if (itemId == -1) {
         this.g.drawImage(this.battleScreen.soulImage, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
         this.g.setColor(0);
         this.drawFontText(this.g, "魂", x + 40, y + 13, Graphics.VCENTER | Graphics.LEFT);
      } else {
         itemSprite.drawFrame(this.g, itemId, x, y, 0);
         drawItemName(this.g, itemId, x + 40, y + 13, Graphics.VCENTER | Graphics.LEFT);
      }

      if (current < max) {
         this.g.setColor(16711680);
      } else {
         this.g.setColor(0);
      }

      this.drawFontText(this.g, String.valueOf(current), x + 110, y + 13, Graphics.VCENTER | Graphics.RIGHT);
      this.g.setColor(0);
      this.drawFontText(this.g, "/" + max, x + 110, y + 13, Graphics.VCENTER | Graphics.LEFT);
   }

   /**
    * Checks in turn that an upgrade exists, that there is enough soul, that the player's level is
    * high enough, and that both materials are held, the last from the cached craftInfo. Confirming
    * replaces the item kind in its slot, recomputes stats and uses up the materials. Soul is paid
    * after the slot has been found again.
    */
   public final void handleForgeInput() {
      if (MainCanvas.isHeld(524288)) {
         this.subState = 0;
         this.lastMsg = null;
      } else if (MainCanvas.isHeld(393248)) {
         int recipe = this.forgeKind - 18;
         if (this.upgradeTargets[recipe] == -1) {
            return;
         }

         if (soul < DropTable.craftSoul[recipe]) {
            this.notEnoughSoul();
            return;
         }

         if (Inventory.getRequirementByIndex(this.upgradeTargets[recipe]) > MapScene.player.stats[1]) {
            this.openMessage("主角等级不够！", 0);
            return;
         }

         if (this.craftInfo[4] >= this.craftInfo[5] && this.craftInfo[6] >= this.craftInfo[7]) {
            if (this.askYesNo("你确定吗？打造后原有的宝石将消失")) {
               Inventory.setSlotItem(this.forgeSlot, this.upgradeTargets[recipe]);
               applyEquipment();
               Inventory.consumeItem(Inventory.tabGroups[recipe][0], Inventory.tabGroups[recipe][1]);
               Inventory.consumeItem(Inventory.tabGroups[recipe][2], Inventory.tabGroups[recipe][3]);
               this.openMessage("打造成功,武器升级为" + Inventory.getColoredName(this.upgradeTargets[recipe]), 0);
               this.craftInfo = null;
               // Moving forgeKind to the result lets the page offer the next upgrade right away. The
               // -1 check covers the top tier.
               this.forgeKind = this.upgradeTargets[recipe];
               // Using up the materials re-sorts the slots, so the weapon is looked up again.
               this.forgeSlot = (byte)Inventory.findSlotIndex(this.forgeKind);
               soul -= DropTable.craftSoul[recipe];
               Inventory.rebuildEquipped();
               this.battleScreen.updateSwordSprite();
            }
         } else {
            this.openMessage("材料不够！", 0);
         }

         // Any confirm ends on subState 2. drawForge and handleForge treat it like 1, so the forge
         // page stays open.
         this.subState = 2;
      }
   }

   public final void drawForge() {
      if (this.subState == 0) {
         this.drawItemListPage(Inventory.BASIC_GROUPS[this.forgeType]);
      } else {
         this.drawForgePage();
      }

   }

   public final void drawBackground(Graphics gfx) {
      this.clearScreen();
      iconSprite.drawFrame(gfx, 15, 88, 104, 0);
   }

   public final void handleForge() {
      if (this.subState == 0) {
         this.handleForgeSelect();
      } else {
         this.handleForgeInput();
      }

   }

   /**
    * Forge lists weapons: column 2 of the item groups and BASIC_GROUPS row 0.
    */
   public final void openForge() {
      Inventory.resetSelection();
      state = 81;
      this.forgeType = 0;
      this.subState = 0;
      Inventory.resetCursors();
      Inventory.columnIndex = 2;
      Inventory.refreshVisible();
   }

   /**
    * Reads the class and group of the weapon in slot 0. With no weapon both are 0. Class 0 allows
    * skills 0 and 1 on the map, class 1 allows skills 4 and 5, and class 2 allows all four, each
    * only if unlocked.
    */
   public static final void updateWeaponSkills() {
      Inventory.rebuildEquipped();
      if (Inventory.equippedSlots[0] == -1) {
         attrs[15] = 0;
         attrs[14] = 0;
      } else {
         int kind = Inventory.getSlotItem(Inventory.equippedSlots[0]);
         attrs[15] = (short)weaponClass(kind);
         attrs[14] = (short)weaponGroup(kind);
      }

      MapScene.skillUnlocked = new boolean[8];
      if (attrs[15] == 0 || attrs[15] == 2) {
         MapScene.skillUnlocked[0] = skillLevels[0] > 0;
         MapScene.skillUnlocked[1] = skillLevels[1] > 0;
      }

      if (attrs[15] == 1 || attrs[15] == 2) {
         MapScene.skillUnlocked[4] = skillLevels[4] > 0;
         MapScene.skillUnlocked[5] = skillLevels[5] > 0;
      }

   }

   /**
    * Equips the next item of type 0 after the current weapon, wrapping round. Example: with three
    * weapons and the second-to-last equipped it moves to the last, and from the last back to the
    * first. Returns false when nothing is equipped or the weapon is not in the list.
    */
   public final boolean switchWeapon() {
      Inventory.rebuildEquipped();
      if (Inventory.equippedSlots[0] == -1) {
         return false;
      } else {
         Inventory.updateVisibleList(new byte[]{0});

         for(int i = 0; i < Inventory.visibleCount; ++i) {
            if (Inventory.equippedSlots[0] == Inventory.visibleSlots[i]) {
               Inventory.equipItem(Inventory.visibleSlots[(i + 1) % Inventory.visibleCount], 0);
               applyEquipment();
               this.battleScreen.updateSwordSprite();
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Kinds 18, 20 and 22 are class 1, kinds 19, 21 and 23 class 0, and every other kind class 2.
    */
   public static final int weaponClass(int kind) {
      if (kind != 18 && kind != 20 && kind != 22) {
         return kind != 19 && kind != 21 && kind != 23 ? 2 : 0;
      } else {
         return 1;
      }
   }

   /**
    * Example: kind 20 is group 2. Used as the row of DropTable.groupMembers and of the role
    * animation table.
    */
   public static final int weaponGroup(int kind) {
      return kind - 18;
   }

   /**
    * type picks the BASIC_GROUPS and EXTRA_GROUPS rows, and so whether weapons (type 0) or armour
    * are listed.
    */
   public final void openInlay(int type) {
      Inventory.resetSelection();
      state = 82;
      this.forgeType = (byte)type;
      this.subState = 0;
      Inventory.resetCursors();
      Inventory.refreshVisible();
   }

   /**
    * The list column is set each frame: 2 or 3 for the equipment list depending on forgeType, and
    * 1 for the gem list.
    */
   public final void drawInlay() {
      if (this.subState == 0) {
         Inventory.columnIndex = (byte)(this.forgeType == 0 ? 2 : 3);
         this.drawItemListPage(Inventory.BASIC_GROUPS[this.forgeType]);
      } else if (this.subState == 1) {
         this.drawSocketPage();
      } else if (this.subState == 2) {
         Inventory.columnIndex = 1;
         this.drawItemListPage(Inventory.EXTRA_GROUPS[this.forgeType]);
      }

   }

   public final void handleInlay() {
      if (this.subState == 0) {
         this.handleForgeSelect();
      } else if (this.subState == 1) {
         this.handleSocketInput();
      } else if (this.subState == 2) {
         this.handleGemInput();
      }

   }

   /**
    * Socket i is the pair at 7 + 2i in the slot: the gem as item kind minus 20, or -1 for an empty
    * socket, then a second value. Rows are 17 pixels apart. The highlighted socket's gem is
    * described below it.
    */
   public final void drawSocketPage() {
      this.clearScreen();
      iconSprite.drawFrame(this.g, 51, 88, 104, 0);
      this.drawMenuTitle(51);
      this.drawLeftSoftKey();
      this.drawRightSoftKey();
      itemSprite.drawFrame(this.g, this.forgeKind, 25, 33, 0);
      drawItemName(this.g, this.forgeKind, 60, 44, Graphics.VCENTER | Graphics.LEFT);
      int socketCount = Inventory.getEffectCount(this.forgeSlot);

      for(int i = 0; i < socketCount; ++i) {
         short gem = Inventory.slots[this.forgeSlot][7 + i * 2];
         if (gem == -1) {
            iconSprite.drawFrame(this.g, 56, 25, 68 + i * 17, 0);
            this.g.setColor(0);
            this.drawFontText(this.g, "空孔", 75, 75 + i * 17, Graphics.VCENTER | Graphics.LEFT);
         } else {
            itemSprite.drawFrame(this.g, gem + 20, 25, 68 + i * 17, 0);
            drawItemName(this.g, gem + 20, 75, 75 + i * 17, Graphics.VCENTER | Graphics.LEFT);
         }
      }

      if (super.tick % 4 < 2) {
         iconSprite.drawFrame(this.g, 13, 25, 68 + this.cursorRow * 17, 0);
      }

      if (Inventory.slots[this.forgeSlot][7 + this.cursorRow * 2] != -1) {
         this.paintItemInfo(Inventory.slots[this.forgeSlot][7 + this.cursorRow * 2] + 20, 16, 146, 144, 50);
      }

   }

   /**
    * Confirm on any socket opens the gem list, whether the socket is empty or not.
    */
   public final void handleSocketInput() {
      if (MainCanvas.isHeld(524288)) {
         this.subState = 0;
         this.lastMsg = null;
      } else if (MainCanvas.isHeld(393248)) {
         Inventory.resetScroll();
         this.subState = 2;
      } else {
         super.handleNavigation(1, Inventory.getEffectCount(this.forgeSlot), 1, 1, 0, 10);
      }
   }

   /**
    * After a yes, the gem's kind minus 20 and the value 1 go into the highlighted socket, and one
    * gem is used up. Using up the gem can reorder the slots, so the item is found again by its
    * kind before the socket page returns.
    */
   public final void handleGemInput() {
      if (MainCanvas.isHeld(524288)) {
         this.subState = 1;
         Inventory.resetScroll();
         this.lastMsg = null;
      } else if (MainCanvas.isHeld(393248) && Inventory.visibleCount != 0) {
         if (this.askYesNo(Inventory.slots[this.forgeSlot][7 + this.cursorRow * 2] == -1 ? "确定镶嵌吗？" : "将替换原来的宝石，是否继续？")) {
            int gemKind = Inventory.getSlotItem(Inventory.visibleSlots[Inventory.cursorIndex]);
            Inventory.slots[this.forgeSlot][7 + this.cursorRow * 2] = (short)(gemKind - 20);
            Inventory.slots[this.forgeSlot][7 + (this.cursorRow * 2 + 1)] = 1;
            Inventory.consumeItem(gemKind, 1);
            this.forgeSlot = (byte)Inventory.findSlotIndex(this.forgeKind);
            this.subState = 1;
            this.openMessage("镶嵌完成", 0);
            Inventory.resetScroll();
         }

      } else {
         Inventory.moveCursor(1, 4);
      }
   }

   /**
    * Soul icon with the amount to its right, at the bottom centre.
    */
   public final void drawSoul() {
      this.g.drawImage(this.battleScreen.soulImage, 68, 199, Graphics.HCENTER | Graphics.VCENTER);
      this.drawSymbols(Integer.toString(soul), 78, 204, 0, 12);
   }

   // script steps: 0 presses a key, 1 shows a message and waits for it, 2 waits a number of ticks
   public final void updateEvent() {
      if (this.eventId != -1) {
         MainCanvas.keysEnabled = false;
         MainCanvas.keysHeld = 0;
         switch(DropTable.eventScripts[this.eventId][this.eventStep]) {
         case 0:
            this.canvas.addKeys(1 << DropTable.eventScripts[this.eventId][this.eventStep + 1]);
            this.nextEventStep();
            break;
         case 1:
            if (super.popupTimer > 5) {
               MainCanvas.keysEnabled = true;
            }

            if (this.eventTick == 0) {
               this.eventTick = 1;
               this.openMessage(DropTable.eventMessages[DropTable.eventScripts[this.eventId][this.eventStep + 1]], 0);
            } else if (super.popupTimer == 0) {
               this.nextEventStep();
            }
            break;
         case 2:
            ++this.eventTick;
            if (this.eventTick >= DropTable.eventScripts[this.eventId][this.eventStep + 1] * 10) {
               this.nextEventStep();
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Moves to the next pair. Past the script's end the event ends and keys come back.
    */
   public final void nextEventStep() {
      this.eventStep += 2;
      this.eventTick = 0;
      if (this.eventStep >= DropTable.eventScripts[this.eventId].length) {
         this.eventId = -1;
         MainCanvas.keysEnabled = true;
      }

   }

   /**
    * Every event runs its script. Event 1 also opens the forge and event 2 the weapon inlay.
    */
   public final void startEvent(int eventType) {
      MainCanvas.clearKeys();
      this.eventId = (byte)eventType;
      this.eventStep = 0;
      this.eventTick = 0;
      switch(eventType) {
      case 0:
         return;
      case 1:
         this.openForge();
         return;
      case 2:
         this.openInlay(0);
         break;
      default:
         break;
      }
   }

   /**
    * After the message, the shop manager opens on page 0 for gold. notEnoughSoul opens page 1.
    */
   private void notEnoughGold() {
      this.openMessage("您的钱不够！", 0);
      uiManager.open(0);
   }

   private void notEnoughSoul() {
      this.openMessage("您的魂不够！", 0);
      uiManager.open(1);
   }

   // ---- the canvas's dialogs, loading and pause ----

   /** Loading phase: the tip screen sets 2 and waits for the loader to set 3. */
   public int phase;
   /** Restarts the map music when play resumes; the loader points it at the canvas. */
   public MainCanvas optionMenu;
   /** The open in-game dialog, null when none is open. */
   public Object activeMenu;
   public static Object baseMenu = new Object();
   /**
    * Question text drawn by drawQuestionBox, set through setTitle.
    */
   private String title;
   private static Image coverImage;

   /** Action 4 comes when the application is paused: it closes the open dialog. */
   public final void handleAction(int index, String text, int action) {
      if (action == 4) {
         this.activeMenu = null;
      }
   }

   public final void setTitle(String text) {
      this.title = text;
   }

   /** The question box of the canvas's yes/no dialog, with the confirm label. */
   public final void drawQuestionBox() {
      this.drawPanelFrame(8, 80, 160, 40);
      drawOutlinedText(0, this.title, 88, 92, Graphics.TOP | Graphics.HCENTER);
      drawOutlinedText(0, "确定", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
   }

   public final void drawBackLabel() {
      drawOutlinedText(0, "返回", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Loads the image once and keeps it. Every later call returns that image whatever the
    * arguments. Set and index are joined as digits in the path, so set 1, index 2 loads
    * cover/12.png.
    */
   public static final Image getCoverImage(int set, int index) {
      if (coverImage == null) {
         coverImage = MainCanvas.loadImage("/data/cover/" + set + index + ".png");
      }

      return coverImage;
   }

   /**
    * Asks a yes/no question over the current page and waits for the answer: confirm is yes, back
    * is no.
    */
   public final boolean askYesNo(String question) {
      openMessage(question, 0);
      MainCanvas.clearKeys();

      try {
         popupPanel.skipToLineEnd();
         while(true) {
            this.canvas.repaintNow();
            Thread.sleep(70L);
            MainCanvas.latchKeys();
            if (this.isConfirmPressed()) {
               return true;
            }

            if (this.isBackPressed()) {
               return false;
            }
         }
      } catch (InterruptedException e) {
         return false;
      } finally {
         popupTimer = 0;
         popupPanel = null;
         MainCanvas.clearKeys();
      }
   }

   /** Drawn over every page: the dialog box, unless it holds story text, and the popup message. */
   public final void drawOverlay() {
      if (dialogMode == 0) {
         this.drawDialog();
      }

      this.drawPopup();
   }

   /**
    * Title frames start at 82 in the item sprite and are numbered by page.
    */
   public final void drawMenuTitle(int page) {
      itemSprite.drawFrame(this.g, 82 + page, 88, 12, 0);
   }

   public final void drawHeader() {
      this.g.setColor(10158077);
      this.g.drawLine(0, 24, 176, 24);
   }

   /**
    * Brings the lists up to date when a page goes back to the pause menu. The pages move
    * selectedIndex and cursorRow as their own cursor, so the menu's starts again at tab 0.
    */
   public final void refreshMenu() {
      this.resetMenuState();
      Inventory.refreshVisible();
      Inventory.rebuildEquipped();
   }

   // ---- drawing helpers of the inventory and the labels ----

   /** An item's name in the colour of its quality. */
   public static final void drawItemName(Graphics g, int itemId, int x, int y, int anchor) {
      TextPanel.currentColorValue = Inventory.getItemColor(itemId);
      g.setColor(TextPanel.currentColorValue);
      TextPanel.drawOutlinedString(g, Inventory.getName(itemId), x, y, anchor);
   }

   /** The name of the item in an inventory slot, in the slot's colour. */
   public static final void drawSlotName(Graphics g, int slot, int x, int y, int anchor) {
      TextPanel.currentColorValue = Inventory.getSlotColor(slot);
      g.setColor(TextPanel.currentColorValue);
      TextPanel.drawOutlinedString(g, Inventory.getSlotName(slot), x, y, anchor);
   }

   /** A translucent rectangle; argb carries the alpha. */
   public static final void fillRect(int x, int y, int w, int h, int argb) {
      directGraphics.setARGBColor(argb);
      graphics.fillRect(x, y, w, h);
   }

   public static final short[] concat(short[] first, short[] second) {
      short[] result = new short[first.length + second.length];
      System.arraycopy(first, 0, result, 0, first.length);
      System.arraycopy(second, 0, result, first.length, second.length);
      return result;
   }

   /** Entries from up to, not including, to. */
   public static final short[] copyRange(short[] values, int from, int to) {
      short[] result = new short[to - from];
      System.arraycopy(values, from, result, 0, result.length);
      return result;
   }

   // ---- state the map scene and its scripts keep here ----

   /** Saved in the save header. */
   public byte options;
   /** Cursor into the saved bytes of a stage, read alongside readPos. */
   public int stageReadPos;
   public static boolean ambushActive;
   public static boolean battleMode;
   public static boolean bossFight;
   public static boolean skipEvents;
   public static int deathAnimation = 9;
   public static int dropMode;
   public static int gameState;
   public static int hintState;
   public static int menuState;
   public static int sleepStep;
   /** Non-zero while the text box shows story or narration text, which the map scene draws. */
   public static int dialogMode;
   /** Non-zero while a story passage in story mode is open. */
   public static int storyMode;
   public static int storyProgress;
   /** Ticks left of a scripted fade, 0 when none runs. */
   public static int transitionState;
   /** Story flags set and tested by scripts, one bit each. */
   public static int storyFlags;
   public int switchMask;
   /** 12 once the open choice list has been answered. */
   public int choiceState;
   public int pendingItem = -1;
   /** -1 none, 0 darkened, 1 brightened. */
   private int screenEffect = -1;
   /** Floating numbers {value, x, y, colour, age, drift}. */
   private final java.util.Vector numbers = new java.util.Vector();
   /**
    * Colours of the floating numbers, picked by entry 3 of each number.
    */
   private static final int[] numberColors = {16777215, 16773120, 5701474, 16728385, 16359727, 61695};

   /** Text box for a story passage; the map scene draws it in state 19. */
   public static final void showStory(String text) {
      textBox.setText(text, textWidth, 10);
      dialogMode = popupTimer == -1 ? 1 : 0;
   }

   /** Text of the portrait card, which the map scene draws. */
   public static final void showNarration(String text) {
      textBox.setText(text, textWidth, 4);
      dialogMode = 1;
   }

   /** Closes the text box after story, narration or rest. */
   public final void closeTextBox() {
      textBox.resetText();
      dialogMode = 0;
      popupTimer = 0;
   }

   /** The question box of a yes/no dialog on the map. */
   public final void showDialog(String question) {
      this.setTitle(question);
      this.drawQuestionBox();
   }

   /**
    * Takes the gold only when enough is held, so gold never goes below zero here.
    */
   public final boolean spendMoney(int amount) {
      if (!this.hasGold(amount)) {
         return false;
      }

      gold -= amount;
      return true;
   }

   /** Bit index of mask set when on is non-zero, cleared otherwise. */
   public final int updateMask(int mask, byte index, byte on) {
      return on != 0 ? mask | 1 << index : mask & ~(1 << index);
   }

   /** True once no enemy is left on the stage. */
   public static final boolean checkStageClear() {
      return instance.battleScreen.noUnitsLeft();
   }

   /** The icon of the item a timed event waits for. */
   public final void drawTimer() {
      itemSprite.drawFrame(this.g, this.pendingItem, 88, 30, 0);
   }

   /** Story progress, major * 100 + minor, that scripts wait for. */
   public static final void queueEvent(int major, int minor) {
      storyProgress = major * 100 + minor;
   }

   /**
    * mode is not used. tickEffects counts ticks down to 0.
    */
   public static final void beginTransition(byte mode, byte ticks) {
      transitionState = ticks;
   }

   public final void setScreenEffect(int effect) {
      this.screenEffect = effect;
   }

   public final void clearScreenEffect() {
      this.screenEffect = -1;
   }

   /** A value floating up from map position x, y. */
   public static final void showNumber(int value, int x, int y, int speed, int color, int drift) {
      instance.numbers.addElement(new int[]{value, x, y, color, 0, drift});
   }

   /**
    * A number rises 2 pixels per tick of age from 30 pixels above its point, shifted 8 pixels per
    * drift unit. Example: age 5, drift 1 draws it 40 above and 8 to the right. The fade's alpha
    * grows with the ticks left, up to seven steps, so it lightens as transitionState counts down.
    */
   public final void drawScreenEffects(int cameraX, int cameraY) {
      for(int i = 0; i < this.numbers.size(); ++i) {
         int[] number = (int[])this.numbers.elementAt(i);
         this.g.setColor(numberColors[number[3]]);
         this.g.drawString(String.valueOf(number[0]), number[1] + cameraX + number[5] * 8, number[2] + cameraY - 30 - number[4] * 2, Graphics.BOTTOM | Graphics.HCENTER);
      }

      if (this.screenEffect >= 0) {
         fillRect(0, 0, 176, 208, this.screenEffect == 0 ? -1728053248 : 1727987712);
      }

      if (transitionState > 0) {
         fillRect(0, 0, 176, 208, 520093696 * Math.min(transitionState, 7));
      }
   }

   /** Ages the floating numbers and the scripted fade; story mode ends once its text is closed. */
   public final void tickEffects() {
      for(int i = this.numbers.size() - 1; i >= 0; --i) {
         int[] number = (int[])this.numbers.elementAt(i);
         if (++number[4] > 12) {
            this.numbers.removeElementAt(i);
         }
      }

      if (transitionState > 0) {
         --transitionState;
      }

      if (storyMode > 0 && textBox.topLine == -1) {
         storyMode = 0;
      }
   }

   /** The number of enemies left while the scene's scripted battle runs; it ends when none is left or the battle does. */
   public final void drawCounterAt(int x, int y) {
      battleMode &= this.battleScreen.inBattle;
      if (battleMode) {
         int count = 0;

         for(int i = 0; i < this.battleScreen.units.length; ++i) {
            if (this.battleScreen.units[i] != null) {
               ++count;
            }
         }

         this.drawSymbols(String.valueOf(count), x, y, 1, 12);
         battleMode = count > 0;
      }
   }

   /**
    * Cancels any translation left by the scene so page drawing uses screen coordinates.
    */
   public final void resetTranslate() {
      this.g.translate(-this.g.getTranslateX(), -this.g.getTranslateY());
   }

   public final void resetClip() {
      this.g.setClip(0, 0, 176, 208);
   }

   /** Region sx, sy, w, h of image drawn at x, y with a MIDP transform. */
   public static final void drawRegion(Image image, short sx, short sy, short w, short h, int x, int y, int anchor, int transform, Graphics g) {
      g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
   }

   /** A short tone; a phone without one stays silent. */
   public static final void playSound(int kind, int pitch) {
      if (instance.canvas.musicPlayer != null && instance.canvas.musicPlayer.isPlaying()) {
         try {
            javax.microedition.media.Manager.playTone(60 + kind * 12 + pitch, 80, 60);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Vibrates the phone for 80 ms on each hit.
    */
   public final void onPlayerHit() {
      javax.microedition.lcdui.Display.getDisplay(this.canvas.midlet).vibrate(80);
   }

   public final void onAmbush() {
      playSound(2, 0);
   }

   public final void onSummon() {
      playSound(1, 5);
   }

   /** Keys pressed while a stage loaded do not carry into it. */
   public final void onStageEntered() {
      MainCanvas.clearKeys();
   }
}
