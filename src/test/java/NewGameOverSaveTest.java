/*
 * Checks title entry 1 once a save exists, with JUnit running the three tests in name order on one
 * game. `t1` saves at the save point and quits to the title. `t2` sees the overwrite question and
 * declines back to the title. `t3` confirms and checks that play starts fresh on stage 26 rather
 * than at the saved spot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title entry 1 (New game) once a save exists: it asks before the save is overwritten. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameOverSaveTest extends GameTestBase {

    @Test
    public void t1_saveAtTheSavePointThenQuitToTitle() {
        this.toTitleMenu();
        this.chooseTitleEntry(1);
        this.waitForState(30);
        // The save point (tile 11,3), faced from below.
        MapScene.player.x = 230;
        MapScene.player.y = 105;
        // Direction 0 faces up. The pause lets the running game pick up the new position before
        // fire is pressed.
        MapScene.player.direction = 0;
        sleep(300);
        this.press(FIRE);
        this.waitFor("save dialog", new Check() {
            public boolean ok() {
                return MapScene.sceneState == 16;
            }
        });
        this.press(LEFT_SOFT);
        this.waitFor("saved", new Check() {
            public boolean ok() {
                // The save is finished once `saveStep` reaches 2 in state 100; the next left soft
                // key returns to play.
                return Game.state == 100 && game().saveStep == 2;
            }
        });
        this.press(LEFT_SOFT);
        this.waitFor("back in play", new Check() {
            public boolean ok() {
                return Game.state == -10;
            }
        });
        // Menu, tab 3 row 3: quit to the title, confirmed.
        this.press(LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            this.press(DOWN);
        }
        this.press(FIRE);
        this.press(LEFT_SOFT);
        this.waitForState(60);
    }

    @Test
    public void t2_newGameAsksAndBackReturnsToTheTitle() {
        this.chooseTitleEntry(1);
        this.waitForState(20);
        assertEquals("存储将消除，确定吗?", this.canvas().message);
        // The right soft key declines, leaving the title with its cursor on entry 0.
        this.press(RIGHT_SOFT);
        this.waitForState(60);
        assertEquals(0, this.game().selectedIndex);
    }

    @Test
    public void t3_confirmStartsANewGameNotTheSave() {
        this.chooseTitleEntry(1);
        this.waitForState(20);
        this.press(FIRE);
        this.waitForState(30);
        assertEquals(-10, Game.state);
        assertEquals(26, this.game().battleScreen.currentStage);
        // 220,140 differs from the saved 230,105, which shows that the save was not loaded.
        assertEquals(220, MapScene.player.x);
        assertEquals(140, MapScene.player.y);
    }
}
