/**
 * Runs a load off the frame loop: mode 3 the start-up load, 1 a new game, 2 the saved game. When
 * it is done it sets the engine's phase to 3, which the tip screen waits for.
 */
public final class LoadingScreen implements Runnable {
    private final Game engine;
    private final int mode;

    public LoadingScreen(Game engine, int mode) {
        this.engine = engine;
        this.mode = mode;
        // The fields are assigned before start, so the new thread sees them.
        new Thread(this).start();
    }

    public final void run() {
        if (this.mode == 3) {
            this.engine.canvas.initGame();
        } else if (this.mode == 1) {
            this.engine.startNewGame();
        } else {
            this.engine.loadGame();
        }
        if (this.mode != 3) {
            this.engine.optionMenu = this.engine.canvas;
        }
        // Set only after all loading, so the tip screen cannot go on before the data is ready.
        this.engine.phase = 3;
    }
}
