import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the game canvas on the first start and shows it again on a resume.
 */
public final class GameMIDlet extends MIDlet {
    public MainCanvas canvas;

    protected final void startApp() {
        // startApp runs again on every resume; only the first call creates and starts the game,
        // and later calls just show the canvas again.
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startGame();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected final void pauseApp() {
        this.canvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        if (this.canvas.musicPlayer != null) {
            this.canvas.musicPlayer.stop();
        }
        this.notifyDestroyed();
    }

    /**
     * A failed platformRequest is ignored and the game carries on.
     */
    public final void wap(String url) {
        try {
            this.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
