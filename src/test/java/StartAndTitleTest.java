/*
 * Drives the game from start-up to the title screen, then opens each title entry (help, about,
 * promo slides, sound, more games, continue) and checks the state each one leaves behind. It also
 * checks how text panels break lines. The tests run in name order, so t1's start-up comes first.
 * The later tests open entries straight from the title screen that t1 reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up and the title screen's entries (the exit is ExitTest). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndTitleTest extends GameTestBase {

    @Test
    public void t1_startUpGoesFromLogoThroughMusicPromptAndLoadingToTitle() {
        // State 0 is the state before start-up; waitForState then blocks until the canvas reaches
        // state 9, the music question.
        assertEquals(0, this.canvas().state);
        this.waitForState(9);
        assertEquals("是否开启音乐?", this.canvas().message);
        // The right soft key answers the music question. The following assertions only need the
        // loading that comes after it.
        this.press(RIGHT_SOFT);
        this.toTitleMenuFromLoading();
        assertTrue(this.canvas().started);
        // Without a save the cursor starts on the new-game entry.
        assertEquals(1, this.game().selectedIndex);
        assertEquals("更多游戏", this.game().menuItems[2]);
    }

    private void toTitleMenuFromLoading() {
        // Waits until the canvas is in state 60 and its prompt is drawn, then presses FIRE.
        // Pressing earlier would not reach the menu.
        this.waitFor("title screen", new Check() {
            public boolean ok() {
                return canvas().state == 60 && canvas().promptShown;
            }
        });
        this.press(FIRE);
    }

    @Test
    public void t2_helpPagesForwardAndBackThenReturns() {
        this.chooseTitleEntry(4);
        assertTrue("help needs two pages", this.canvas().pageCount > 1);
        assertEquals(0, this.canvas().pageIndex);
        // The left soft key moves forward a page and UP moves back, so the index goes 0, 1, 0.
        this.press(LEFT_SOFT);
        assertEquals(1, this.canvas().pageIndex);
        this.press(UP);
        assertEquals(0, this.canvas().pageIndex);
        this.press(RIGHT_SOFT);
        assertEquals(60, this.canvas().state);
        // A single promo image is what the title screen holds; t3 and t4 use the same check to
        // confirm the return.
        assertEquals(1, this.canvas().promoImages.length);
    }

    @Test
    public void t3_aboutShowsTheTextAndReturns() {
        this.chooseTitleEntry(5);
        assertTrue(Game.textBox.lineSegments.length > 0);
        this.press(RIGHT_SOFT);
        assertEquals(1, this.canvas().promoImages.length);
    }

    /** Text panels: a text ending in a tag keeps its last line; a space tag that wraps keeps the colour. */
    @Test
    public void t3b_textEndingInATagAndASpaceWrapKeepTheirLineAndColour() {
        TextPanel panel = new TextPanel(6);
        panel.setText("#红甲乙#黑", 100, 2);
        assertEquals("the line before the closing tag", 1, panel.lineSegments.length);
        // The width fits three characters plus 2 pixels, so the four-character text must wrap
        // once, giving two lines.
        int width = MainCanvas.font.stringWidth("甲乙丙");
        panel.setText("#红甲乙丙#空丁", width + 2, 2);
        assertEquals(2, panel.lineSegments.length);
        assertEquals("the wrapped line starts with a colour", -1, panel.lineSegments[1][0]);
        assertEquals("red", 1, panel.lineSegments[1][1]);
    }

    @Test
    public void t4_promoCarouselChangesSlidesAndReturns() {
        this.press(RIGHT_SOFT);
        // Opening the carousel from the title loads all 13 slides, starting at slide 0.
        assertEquals(13, this.canvas().promoImages.length);
        assertEquals(0, this.canvas().promoIndex);
        this.press(RIGHT);
        assertEquals(1, this.canvas().promoIndex);
        this.press(LEFT);
        // The assertions fix the index after each key: 1 after RIGHT, and 2 after two LEFT
        // presses.
        this.press(LEFT);
        assertEquals(2, this.canvas().promoIndex);
        this.press(RIGHT_SOFT);
        assertEquals(1, this.canvas().promoImages.length);
    }

    @Test
    public void t5_soundEntryTurnsMusicOnAndOff() {
        this.chooseTitleEntry(3);
        assertEquals("声音：开", DropTable.menuOptions[3][2]);
        assertEquals(0, this.canvas().musicPlayer.currentTrack);
        this.press(FIRE);
        assertEquals("声音：关", DropTable.menuOptions[3][2]);
    }

    @Test
    public void t6_moreGamesKeepsTheTitle() {
        this.chooseTitleEntry(2);
        assertEquals(60, this.canvas().state);
    }

    @Test
    public void t7_continueWithoutSaveStartsTheFirstStage() {
        this.chooseTitleEntry(0);
        this.waitForState(30);
        // Continuing without a save lands on stage 26 at 220,140, the same place a new game
        // starts.
        assertEquals(-10, Game.state);
        assertEquals(26, this.game().battleScreen.currentStage);
        assertEquals(220, MapScene.player.x);
        assertEquals(140, MapScene.player.y);
    }
}
