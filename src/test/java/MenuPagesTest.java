/*
 * Plays one new game through the in-game menu, its pages, saving, quitting and pausing, checking
 * `Game.state`, the selected tab (`selectedIndex`) and the cursor row after each key. JUnit runs
 * the tests in name order on shared static game state. `t1` starts the game, and each test ends
 * back in play for the next one. `t5` equips item 20, and `t7` checks that this is restored from
 * the save. `t7b` saves over `t7`'s save and continues from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu and its information and system pages, then save, quit to title, continue and
 * pause, played on one new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest extends InGameTestBase {
    /**
     * Key codes equal the character codes of `*`, `#` and the digits: the standard MIDP key codes
     * for the phone keypad.
     */
    static final int STAR = 42, HASH = 35, KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_6 = 54, KEY_8 = 56;

    @Test
    public void t1_menuTabsAndRowsMoveConfirmOpensAndBackReturnsToPlay() {
        // Only this test starts a game; all the later ones assume they begin in play on it.
        this.toTitleMenu();
        this.chooseTitleEntry(1);
        this.waitForPlay();
        // The left soft key opens the menu as state 99, with tab 3 selected.
        this.press(LEFT_SOFT);
        assertEquals(99, Game.state);
        assertEquals(3, this.game().selectedIndex);
        // The selected row's text is cyan (more blue than its box), the others black (less).
        int[] screen = screen();
        // Index 2 of `tint` is the blue part of the rectangle's colour against its box: above zero
        // on the selected row, below it on the others.
        assertTrue("row 0 selected", tint(screen, 40, 73, 135, 87)[2] > 0);
        assertTrue("row 1 not", tint(screen, 40, 95, 135, 109)[2] < 0);
        // Two presses from tab 3 reach tab 1, which has two rows, so a second DOWN wraps back to
        // row 0.
        this.press(LEFT);
        this.press(LEFT);
        assertEquals(1, this.game().selectedIndex);
        this.press(DOWN);
        assertEquals(1, this.game().cursorRow);
        this.press(DOWN);
        assertEquals("rows wrap", 0, this.game().cursorRow);
        this.press(UP);
        assertEquals(1, this.game().cursorRow);
        this.press(RIGHT);
        assertEquals(2, this.game().selectedIndex);
        assertEquals("a new tab starts on its first row", 0, this.game().cursorRow);
        // Fire on the chosen row opens the items page. The right soft key then steps back one
        // level at a time: from the page to the menu, then to play.
        this.press(LEFT);
        this.press(UP);
        this.press(FIRE);
        assertEquals("items page", 25, Game.state);
        this.press(RIGHT_SOFT);
        assertEquals(99, Game.state);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t2_mapPageMovesBetweenTheCitiesAndGoesBack() {
        // Tab 0, row 0 opens the map page (state -12) on city 26, the same number as the new
        // game's stage.
        this.openMenuPage(0, 0);
        assertEquals(-12, Game.state);
        assertEquals(26, this.game().curCity);
        // Index 0 is the red part of the tint.
        assertTrue("the zone - place line under the header", tint(screen(), 20, 28, 156, 44)[0] < 0);
        // Key 6 moves to city 25. Keys 2 and 8 leave it unchanged, and key 4 returns to 26.
        this.press(KEY_6);
        assertEquals(25, this.game().curCity);
        this.press(KEY_2);
        this.press(KEY_8);
        assertEquals("no city above or below", 25, this.game().curCity);
        this.press(KEY_4);
        assertEquals(26, this.game().curCity);
        this.press(RIGHT_SOFT);
        assertEquals("back to the menu it came from", 99, Game.state);
        this.press(RIGHT_SOFT);
        // The `*` key opens and closes the same page straight from play, without the menu.
        this.press(STAR);
        assertEquals(-12, Game.state);
        this.press(STAR);
        this.assertInPlay();
    }

    @Test
    public void t3_tasksListMainAndSideTasksAndGoBack() {
        // The `#` key opens the tasks page (state 101) from play, and `#` closes it again.
        this.press(HASH);
        assertEquals(101, Game.state);
        assertEquals("no task yet", 0, DropTable.unlockedCount);
        this.press(HASH);
        this.assertInPlay();
        // The chief's first talk opens main task 1 (and teaches skills on the skill page);
        // the smith's first talk opens side task 0.
        this.talkToChief();
        this.assertInPlay();
        // Talking at this spot sets `DropTable.flags[0]` to 1.
        this.talkTo(110, 165);
        assertEquals(1, DropTable.flags[0]);

        // Tab 0, row 1 is the tasks page. It opens on list 0, and the cursor row indexes
        // `taskList`.
        this.openMenuPage(0, 1);
        assertEquals(101, Game.state);
        assertEquals(0, this.game().selectedIndex);
        assertEquals(1, DropTable.unlockedCount);
        assertEquals("清剿山贼", DropTable.taskList[this.game().cursorRow][0]);
        // Key 6 switches to list 1, whose entries come from `visibleTasks`; key 4 switches back.
        this.press(KEY_6);
        assertEquals("side list", 1, this.game().selectedIndex);
        assertEquals(1, DropTable.stageStates.length);
        assertEquals("铁匠的请求", DropTable.visibleTasks[0][0]);
        this.press(KEY_4);
        assertEquals(0, this.game().selectedIndex);
        this.press(RIGHT_SOFT);
        assertEquals(99, Game.state);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t4_helpInGamePagesAndGoesBackToTheMenu() {
        // Tab 0, row 2 opens help on the canvas. The left soft key turns to page 1, and the right
        // soft key returns the canvas to state 30 and the game to menu state 99.
        this.openMenuPage(0, 2);
        this.waitForState(60);
        assertTrue("help needs two pages", this.canvas().pageCount > 1);
        this.press(LEFT_SOFT);
        assertEquals(1, this.canvas().pageIndex);
        this.press(RIGHT_SOFT);
        assertEquals(30, this.canvas().state);
        assertEquals(99, Game.state);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t5_movesPageListsTheMovesOfTheWeaponGroup() {
        // Tab 2, row 0 is the moves page (state 60), where `selectedIndex` picks the move.
        this.openMenuPage(2, 0);
        assertEquals(60, Game.state);
        // No weapon: group 0, four moves, so going left from the first wraps to the fourth.
        this.press(LEFT);
        assertEquals(3, this.game().selectedIndex);
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        // Item 20 is given, then equipped with two presses of fire on the items page. It stays
        // equipped for the rest of the class, including the save in `t7`.
        this.give(20, 1);
        this.openMenuPage(1, 0);
        this.press(FIRE);
        this.press(FIRE);
        assertEquals(20, Inventory.getSlotItem(Inventory.equippedSlots[0]));
        this.press(RIGHT_SOFT);
        this.openMenuPage(2, 0);
        this.press(LEFT);
        // Going left from the first move now lands on index 4, not 3, because the equipped weapon
        // changes the group.
        assertEquals("group 2 has five moves", 4, this.game().selectedIndex);
        this.press(RIGHT_SOFT);
        assertEquals(99, Game.state);
        assertEquals("the menu's tab is one of its four", 0, this.game().selectedIndex);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t6_soundRowTurnsTheMusicOnAndOff() {
        // The music was turned off at the start-up prompt.
        this.openMenuPage(3, 2);
        // The test runs its check against the music player's state at this point. Fire toggles it
        // and rewrites the row's label in `menuOptions[3][2]`, so the music stays off afterwards.
        assertTrue(this.canvas().musicPlayer.enabled);
        assertEquals("声音：开", DropTable.menuOptions[3][2]);
        this.press(FIRE);
        assertTrue(!this.canvas().musicPlayer.enabled);
        assertEquals("声音：关", DropTable.menuOptions[3][2]);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t7_saveThenQuitToTitleAndContinueRestoresTheGame() {
        // These values are set before saving; 250 experience raises the level in `stats[1]` to 2.
        MapScene.player.x = 150;
        MapScene.player.y = 160;
        this.game().gold = 345;
        this.give(10, 3);
        Game.soul = 40;
        MapScene.addExperience(250);
        final short level = MapScene.player.stats[1];
        assertEquals(2, level);
        // Tab 3, row 1 does not open a menu page. It opens the map's save dialog: state -10 with
        // `sceneState` 16, the same as the save point in `NewGameOverSaveTest`.
        this.openMenuPage(3, 1);
        assertEquals(-10, Game.state);
        assertEquals(16, MapScene.sceneState);
        // The left soft key confirms the save. `saveStep` reaching 2 in state 100 marks it done,
        // and a second left soft key returns to play.
        this.press(LEFT_SOFT);
        this.waitFor("saved", new Check() {
            public boolean ok() {
                return Game.state == 100 && game().saveStep == 2;
            }
        });
        this.press(LEFT_SOFT);
        this.assertInPlay();
        // What changes after the save is lost on quitting.
        this.game().gold = 999;
        this.give(10, 5);
        Game.soul = 77;
        MapScene.addExperience(400);
        MapScene.player.x = 250;
        MapScene.player.y = 100;

        // Tab 3, row 3 asks before quitting. The right soft key answers no, fire asks again, and
        // the left soft key answers yes, leading to the title (state 60).
        this.openMenuPage(3, 3);
        assertEquals("之前未保存的进度将会丢失，是否继续？", popupText());
        this.press(RIGHT_SOFT);
        assertEquals("no keeps the menu", 99, Game.state);
        this.press(FIRE);
        this.press(LEFT_SOFT);
        this.waitForState(60);
        assertEquals("cursor on continue", 0, this.game().selectedIndex);
        this.press(FIRE);
        this.waitForPlay();
        // Every value must match the saved one, not the later changes; this includes the weapon
        // equipped in `t5`.
        assertEquals(26, this.game().battleScreen.currentStage);
        assertEquals(150, MapScene.player.x);
        assertEquals(160, MapScene.player.y);
        assertEquals(345, this.game().gold);
        assertEquals(40, Game.soul);
        assertEquals(3, Inventory.getCountByItem(10));
        assertEquals(20, Inventory.getSlotItem(Inventory.equippedSlots[0]));
        assertEquals(level, MapScene.player.stats[1]);
    }

    @Test
    public void t7b_aLargeInventoryIsSavedAndRestored() {
        // Seventy armours, each with its effects, take more than 1200 bytes.
        while (Inventory.slotCount < 70) {
            // Each call adds one slot of item 25, so the loop stops at exactly 70.
            Inventory.applyItem(25, 1);
        }
        this.openMenuPage(3, 1);
        this.press(LEFT_SOFT);
        this.waitFor("saved", new Check() {
            public boolean ok() {
                return Game.state == 100 && game().saveStep == 2;
            }
        });
        this.press(LEFT_SOFT);
        this.openMenuPage(3, 3);
        this.press(LEFT_SOFT);
        this.waitForState(60);
        this.press(FIRE);
        this.waitForPlay();
        assertEquals(70, Inventory.slotCount);
        // Slot 69 is the last of the 70, so it checks the far end of the restored list.
        assertEquals(25, Inventory.getSlotItem(69));
    }

    @Test
    public void t8_hidingTheCanvasPausesAndZeroResumesExceptInTheSmsShop() {
        // `hideNotify` pauses the canvas as state 98. Only key 0 resumes play.
        this.canvas().hideNotify();
        assertEquals(98, this.canvas().state);
        this.press(LEFT_SOFT);
        assertEquals("other keys do nothing", 98, this.canvas().state);
        this.press(KEY_0);
        this.assertInPlay();
        // The SMS shop is not paused, so the phone's own SMS prompt does not stop a purchase.
        this.press(RIGHT_SOFT);
        // The right soft key opens the SMS shop (state 120) from play. Hiding the canvas there
        // leaves its state at 30 instead of pausing.
        assertEquals(120, Game.state);
        this.canvas().hideNotify();
        assertEquals(30, this.canvas().state);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }
}
