import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Steps of play shared by the tests of the in-game pages. */
public abstract class InGameTestBase extends GameTestBase {

    protected void waitForPlay() {
        this.waitFor("in play", new Check() {
            public boolean ok() {
                // Canvas state 30 and Game.state -10 together count as play.
                return canvas().state == 30 && Game.state == -10;
            }
        });
        // A short pause before the first key press.
        sleep(300);
    }

    protected void assertInPlay() {
        assertEquals(30, this.canvas().state);
        assertEquals(-10, Game.state);
    }

    /** From play or the menu: the menu's tab and row chosen with the arrows, then confirm. */
    protected void openMenuPage(int tab, int row) {
        // 99 is the open menu; LEFT_SOFT is pressed only from play.
        if (Game.state != 99) {
            this.press(LEFT_SOFT);
        }
        assertEquals(99, Game.state);
        // At most 4 presses each; the assertions below catch a tab or row that was not reached.
        for (int i = 0; i < 4 && this.game().selectedIndex != tab; i++) {
            this.press(RIGHT);
        }
        for (int i = 0; i < 4 && this.game().cursorRow != row; i++) {
            this.press(DOWN);
        }
        assertEquals(tab, this.game().selectedIndex);
        assertEquals(row, this.game().cursorRow);
        this.press(FIRE);
    }

    /** Stands at x, y facing up, talks, and reads the text to its end. */
    protected void talkTo(int x, int y) {
        MapScene.player.x = x;
        MapScene.player.y = y;
        // Direction 0 faces up.
        MapScene.player.direction = 0;
        sleep(300);
        this.press(FIRE);
        sleep(300);
        // FIRE is pressed while the text box has lines (topLine >= 0) or a message is up, at most
        // 12 times.
        for (int i = 0; i < 12 && (Game.textBox.topLine >= 0 || GameView.popupTimer > 0); i++) {
            this.press(FIRE);
        }
    }

    /** The chief's first talk: his text, the skill page for skills 4 and 5, then for 0 and 1, then the task message. */
    protected void talkToChief() {
        this.talkTo(170, 125);
        for (int i = 0; i < 2; i++) {
            // The first page is done once skill 5 is learned, the second once skill 1 is.
            final int second = i == 0 ? 5 : 1;
            this.waitFor("skill page after the chief's talk", new Check() {
                public boolean ok() {
                    return Game.state == 70 && Game.skillLevels[second] == 1;
                }
            });
            this.press(RIGHT_SOFT);
        }
        this.closeMessage();
    }

    /** Gives an item through the game and closes the message it shows. */
    protected void give(int item, int count) {
        assertTrue(this.game().giveItem(item, count));
        this.closeMessage();
    }

    protected void closeMessage() {
        this.waitFor("message shown", new Check() {
            public boolean ok() {
                // Waits for a message with more than 5 ticks left; at most 4 FIRE presses must
                // then bring the timer to 0.
                return GameView.popupTimer > 5;
            }
        });
        for (int i = 0; i < 4 && GameView.popupTimer > 0; i++) {
            this.press(FIRE);
        }
        assertEquals(0, GameView.popupTimer);
    }

    /** The text of the open message or question. */
    protected static String popupText() {
        return text(GameView.popupPanel);
    }
}
