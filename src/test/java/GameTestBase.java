import static org.junit.Assert.assertTrue;

import org.junit.runner.RunWith;

/**
 * Plays the game through its keys. The methods of a test class (which carries
 * FixMethodOrder(NAME_ASCENDING)) run in name order on one game, each going on from where the last
 * one left it.
 */
@RunWith(EmulatorRunner.class)
public abstract class GameTestBase {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Set by EmulatorRunner. */
    public GameMIDlet midlet;

    /** A condition the game reaches within a time. */
    public interface Check {
        boolean ok();
    }

    protected MainCanvas canvas() {
        return this.midlet.canvas;
    }

    protected Game game() {
        return this.midlet.canvas.engine;
    }

    protected static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, each long enough for a frame to see it. */
    protected void press(int keyCode) {
        this.canvas().keyPressed(keyCode);
        sleep(160);
        this.canvas().keyReleased(keyCode);
        sleep(160);
    }

    /** Holds a key down for a time. */
    protected void hold(int keyCode, int millis) {
        this.canvas().keyPressed(keyCode);
        sleep(millis);
        this.canvas().keyReleased(keyCode);
        sleep(160);
    }

    protected void waitFor(String what, Check check) {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            sleep(50);
        }
        assertTrue(what, check.ok());
    }

    protected void waitForState(final int state) {
        this.waitFor("canvas state " + state, new Check() {
            public boolean ok() {
                return canvas().state == state;
            }
        });
    }

    /** From start-up: music off at the prompt, then the title menu with its entries shown. */
    protected void toTitleMenu() {
        this.waitForState(9);
        this.press(RIGHT_SOFT);
        this.waitFor("title screen", new Check() {
            public boolean ok() {
                return canvas().state == 60 && canvas().promptShown;
            }
        });
        this.press(FIRE);
    }

    /** From the title menu: the entry at index, chosen with left/right and confirmed. */
    protected void chooseTitleEntry(int index) {
        for (int i = 0; i < 8 && this.game().selectedIndex != index; i++) {
            this.press(RIGHT);
        }
        assertTrue("title entry " + index, this.game().selectedIndex == index);
        this.press(FIRE);
    }
}
