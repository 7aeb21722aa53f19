import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/** Helpers for tests played on the map of a new game: stand somewhere, read and close the boxes. */
public abstract class MapPlayBase extends GameTestBase {
    /**
     * Key codes are the character codes of the digits: '0' is 48 through '9' at 57.
     */
    public static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;
    /** Directions of the hero. */
    public static final int FACE_UP = 0, FACE_DOWN = 1, FACE_RIGHT = 3;

    protected MapScene scene() {
        return this.game().battleScreen;
    }

    protected static Unit player() {
        return MapScene.player;
    }

    /** From start-up through the title's new-game entry to play on the map. */
    protected void newGame() {
        this.toTitleMenu();
        this.chooseTitleEntry(1);
        this.waitForState(30);
        this.waitFor("play", new Check() {
            public boolean ok() {
                return Game.state == -10 && MapScene.sceneState == 0;
            }
        });
    }

    /** Puts the hero at a pixel spot with a facing, to reach it quickly. */
    protected void standAt(int x, int y, int facing) {
        player().x = (short) x;
        player().y = (short) y;
        player().direction = (byte) facing;
        // Gives the running game time to act on the new position before the next press.
        sleep(300);
    }

    /** Presses a key once the hero takes commands: free on the map, standing, walking or attacking. */
    protected void pressWhenReady(int key) {
        this.waitFor("hero takes commands", new Check() {
            public boolean ok() {
                // All four conditions must hold together; while a popup or letterbox is up, this
                // keeps waiting.
                return MapScene.sceneState == 0 && Game.popupTimer == 0 && scene().letterboxMode == 0 && player().actionState <= 3;
            }
        });
        this.press(key);
    }

    /** Presses a key until the game shows the effect (a hit hero may miss a press). */
    protected void pressUntil(int key, Check effect) {
        // Effect is checked before each press, so none is sent if it already shows; at most 5
        // presses, then the assert fails.
        for (int i = 0; i < 5 && !effect.ok(); i++) {
            this.pressWhenReady(key);
        }
        assertTrue("no effect of key " + key, effect.ok());
    }

    /** Confirms the map's text box until it closes. */
    protected void closeText() {
        // Stops as soon as topLine drops below 0, or after 10 presses, without failing if the box
        // is still open.
        for (int i = 0; i < 10 && Game.textBox.topLine >= 0; i++) {
            this.press(FIRE);
        }
    }

    /** Waits for a popup message, confirms it once read and returns its text. */
    protected String closePopup() {
        this.waitFor("popup", new Check() {
            public boolean ok() {
                return Game.popupTimer > 5;
            }
        });
        // Read before any confirm, since confirming can close the popup.
        String text = text(Game.popupPanel);
        // Each FIRE waits until the panel shows its end or the popup is gone; at most 6 rounds.
        for (int i = 0; i < 6 && Game.popupTimer > 0; i++) {
            this.waitFor("popup read", new Check() {
                public boolean ok() {
                    return Game.popupTimer == 0 || Game.popupPanel.isAtEnd();
                }
            });
            this.press(FIRE);
        }
        return text;
    }

    /** The question the map's yes/no dialog shows. */
    protected String dialog() {
        try {
            // Read by reflection with access forced; any failure is rethrown unchecked.
            Field title = Game.class.getDeclaredField("title");
            title.setAccessible(true);
            return (String) title.get(this.game());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected Unit liveMonster() {
        // First of slots 0-34 that is non-null, has stats[15] above 0 and state other than 8.
        for (int i = 0; i < 35; i++) {
            Unit u = this.scene().units[i];
            if (u != null && u.stats[15] > 0 && u.state != 8) {
                return u;
            }
        }
        throw new AssertionError("no monster alive");
    }

    /** Stands left of the monster facing it if it has moved away. */
    protected void faceMonster(Unit u) {
        // Moves only when more than 30 px apart across or 10 px down; a monster at x 100 puts the
        // hero at x 78.
        if (Math.abs(u.x - player().x) > 30 || Math.abs(u.y - player().y) > 10) {
            this.standAt(u.x - 22, u.y, FACE_RIGHT);
        }
    }

    /** Attacks with '5' until the monster dies. */
    protected void kill(Unit u) {
        // At most 60 presses; returns without failing if the monster still lives.
        for (int i = 0; i < 60 && u.stats[15] > 0; i++) {
            this.faceMonster(u);
            this.press(KEY_5);
        }
    }
}
