/*
 * Runs the whole application on a fixed 176x208 full-screen canvas. A thread started by startGame
 * runs a frame loop: it latches key input, handles it according to the numeric state, advances
 * logic, repaints synchronously and then sleeps to keep roughly a 70 ms frame. paint hands the
 * current Graphics to static fields of Game, GameView and MapScene, and renderState then draws by
 * the same state, so input, logic and drawing all branch on state and, in state 60, on subState.
 * Key callbacks only OR bits into buffers, and latchKeys copies those into per-frame snapshots
 * that every key query reads. It also covers the logo sequence, loading and tip screens, title
 * menu, paged text pages, pause screen, a rotating promotion page, loaders for length-prefixed PNG
 * resources and pixel-width text wrapping.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is its own Runnable: startGame gives this object to a new thread for run, while the
 * UI thread calls paint and the key callbacks.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Replaced on every paint and only valid to draw on during a paint, which is why the run loop
     * never draws itself and goes through repaintNow.
     */
    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
    /**
     * The small system font is set on every paint, and wrapText measures with it, so wrapped tip
     * lines match the text as drawn.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Image logoImage;
    public GameMIDlet midlet;
    public Game engine;
    /**
     * Top-level screen code read by run, handleInput and renderState: 0 logo, 9 music question, 10
     * and 61 loading bars, 20 confirm dialog, 21 tip while loading, 30 play, 60 title screens, 98
     * pause.
     */
    public int state;
    /**
     * Only read while state is 60: 0 start screen, 3 paged list, 4 info page with logo, 7
     * promotion page.
     */
    private int subState;
    public boolean exitRequested = false;
    private boolean musicOn = false;
    public MusicPlayer musicPlayer;
    public int logoTimer = 0;
    public byte pageIndex = 0;
    public byte pageCount = 0;
    /**
     * 0 means the current list or info page must be drawn on the next paint; renderState sets it
     * to 1 after drawing once.
     */
    public static byte listDrawn;
    public boolean noSaveData;
    public Image cwaLogo = null;
    /**
     * Milliseconds the run loop sleeps once after the current frame instead of the regular wait;
     * reset to 0 after use.
     */
    public static int pendingSleep;
    public long frameStartTime = 0L;
    public long frameDuration = 0L;
    /**
     * Frames left until frameInterval is set back to 70; at 0 no countdown runs.
     */
    public int frameCountdown = 0;
    private boolean repainting;
    /**
     * Used as the loading bar value in states 10, 21 and 61, and as a plain frame counter that
     * times the blinking on the start screen.
     */
    public short progress = 9;
    public String message = "";
    public LevelData coverLoader;
    public Sprite[] covers;
    public boolean started;
    public boolean promptShown = false;
    /**
     * State restored when the pause screen of state 98 is left.
     */
    public byte savedState = 0;
    /**
     * Target frame length in milliseconds for the run loop.
     */
    public int frameInterval = 70;
    public StringBuffer[] messageLines;
    public int logoStep = 0;
    public Image sloganImage;
    /**
     * When false, key callbacks ignore input and isRepeated falls back to the per-frame press
     * test.
     */
    public static boolean keysEnabled = true;
    /**
     * Bits of the keys currently down, updated directly by keyPressed and keyReleased.
     */
    public static int keysHeld = 0;
    /**
     * Bits pressed or released since the last latchKeys; the Snap fields below hold the copies the
     * current frame reads.
     */
    private static int keysPressedBuf = 0;
    private static int keysReleasedBuf = 0;
    private static int keysHeldSnap = 0;
    private static int keysPressedSnap = 0;
    private static int keysReleasedSnap = 0;
    /**
     * Consecutive isRepeated calls that found the key down; every key release resets it.
     */
    public static int repeatCount = 0;
    public Image[] promoImages;
    private String[][] promoTexts;
    public int promoIndex = 0;
    public int scrollX = 0;
    private byte blinkPhase = 0;
    /**
     * One id per promotion page, picked by promoIndex when the download address is built.
     */
    public String[] promoIds = new String[]{"MA2011021200004", "MA2011010400001", "MA2010123100003"};
    public String brand = "Nokia";
    public String seriesTerm;
    public Image[] logoFrames;

    /**
     * Creates the engine and loads its UI sprites before the canvas is shown, and preloads the
     * image the info page draws.
     */
    public MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        this.engine = new Game(this);
        this.engine.loadUiSprites();
        this.cwaLogo = loadImage("/data/ui/cwa.png");
    }

    /**
     * Each setProgress repaints, so the bar visibly reaches 20 after engine data and 60 after the
     * save check.
     */
    private void loadData() {
        this.engine.loadData();
        this.setProgress(20);

        // With these arguments the record access puts -1 in its first element when nothing is
        // stored; noSaveData then makes title item 1 start loading at once instead of asking for
        // confirmation.
        this.noSaveData = this.engine.accessRecords(2, null, 1)[0] == -1;
        this.setProgress(60);

        // Frees memory before the cover animation is loaded.
        System.gc();
        this.loadCovers();
        Game.graphics = MainCanvas.screenGraphics;
    }

    private final void createPlayer() {
        this.musicPlayer = new MusicPlayer();
    }

    public final void startGame() {
        (new Thread(this)).start();
    }

    /**
     * Closes any open engine menu through handleAction and stops music; the music check guards
     * against a pause before createPlayer has run.
     */
    public final void pauseGame() {
        if (this.engine != null && this.engine.activeMenu != null) {
            this.engine.handleAction(0, null, 4);
        }

        if (null != this.musicPlayer) {
            this.stopMusic();
        }

    }

    /**
     * Lets any code ask for one longer pause; renderState uses it to slow down the loading
     * screens.
     */
    public static final void setPendingSleep(int sleepMillis) {
        pendingSleep = sleepMillis;
    }

    /**
     * Loop order each frame: snapshot keys, handle input, advance logic, paint synchronously, then
     * sleep what is left of the frame.
     */
    public final void run() {
        try {
            while (!this.exitRequested) {
                this.frameStartTime = System.currentTimeMillis();
                // Latching first means every key query in this frame sees the same snapshot, and
                // presses that arrive mid-frame wait for the next frame.
                latchKeys();
                this.handleInput();

                switch (this.state) {
                    case 21:
                        // The tip screen stays up until the engine's phase reaches 3; showTip sets
                        // it to 2 before loading starts. The switch to state 30 then runs one
                        // logic step right away.
                        if (this.engine.phase == 3) {
                            this.state = 30;
                            Game.state = -10;
                            this.engine.optionMenu.restartMusic();
                            // The wrapped tip text is only drawn in state 21, so it is dropped
                            // once play begins.
                            this.messageLines = null;
                            this.engine.logic();
                        }
                        break;
                    case 30:
                        this.engine.logic();
                        break;
                    case 61:
                        this.loadGame();
                        break;
                    case 98:
                        if (this.musicOn && this.musicPlayer != null && this.musicPlayer.isPlaying()) {
                            this.musicPlayer.start();
                        }
                }

                // Painting is synchronous, so frameDuration includes drawing time.
                this.repaintNow();
                this.frameDuration = System.currentTimeMillis() - this.frameStartTime;
                if (this.frameCountdown > 0) {
                    --this.frameCountdown;
                    if (this.frameCountdown == 0) {
                        this.frameInterval = 70;
                    }
                }

                // A one-off pause replaces the regular frame wait
                if (pendingSleep > 0) {
                    Thread.sleep(pendingSleep);
                    pendingSleep = 0;
                } else if (this.frameDuration < this.frameInterval) {
                    // Example: a frame that took 25 ms with a 70 ms interval sleeps 45 ms; one
                    // that took 80 ms does not sleep at all.
                    Thread.sleep(this.frameInterval - this.frameDuration);
                }
            }
        } catch (Exception e) {
            // No case of renderState matches 9999, so after a failure paint draws nothing over the
            // screen and the loop has ended.
            this.state = 9999;
            (new StringBuffer()).append("r").append(e.toString()).toString();
            this.repaintNow();
        }

        // Only an exit request destroys the MIDlet; after an exception the thread just ends.
        if (this.exitRequested) {
            this.midlet.destroyApp(true);
        }

    }

    /**
     * Drops the logo image before data loads to free memory, repaints progress at each step, and
     * finishes on the engine's title menu.
     */
    public final void initGame() {
        this.setProgress(0);
        this.logoImage = null;
        this.loadData();
        this.setProgress(90);
        this.createPlayer();
        this.setProgress(100);
        this.engine.initTitleMenu();
    }

    /**
     * Rebuilds title resources under the state 61 bar, whose maximum is 20. Every setProgress
     * repaints, so the short loops turn into visible bar growth around the battle screen disposal,
     * cover loading and title menu setup.
     */
    private void loadGame() {
        // Needs a direct reset because setProgress never lowers progress.
        this.progress = 0;

        byte step;
        for (step = 0; step <= 4; ++step) {
            this.setProgress(step);
        }

        this.engine.disposeBattleScreen();
        System.gc();
        this.setProgress(5);
        this.loadCovers();

        for (step = 6; step <= 9; ++step) {
            this.setProgress(step);
        }

        System.gc();

        for (step = 10; step <= 13; ++step) {
            this.setProgress(step);
        }

        this.engine.initTitleMenu();

        for (step = 14; step < 20; ++step) {
            this.setProgress(step);
        }

    }

    /**
     * Returns to the start screen (state 60, subState 0), not the promotion page, and keeps only
     * the single image that drawStartScreen draws in the corner once the menu is open.
     */
    public final void showPromo() {
        this.state = 60;
        this.subState = 0;
        listDrawn = 0;
        this.progress = 0;
        this.promoImages = new Image[1];
        this.promoImages[0] = loadImage("/tuijian/3.png");
    }

    /**
     * Progress only goes up here: setProgress(5) with progress at 10 leaves 10, but still
     * repaints.
     */
    public final void setProgress(int value) {
        if (this.progress < value) {
            this.progress = (short) value;
        }

        this.repaintNow();
    }

    /**
     * repaint followed by serviceRepaints blocks until paint has run, so the caller goes on with
     * the frame already on screen; the flag skips a nested call made during a repaint.
     */
    public final void repaintNow() {
        if (!this.repainting) {
            this.repainting = true;
            this.repaint();
            this.serviceRepaints();
        }

        this.repainting = false;
    }

    /**
     * Covers the whole fixed 176x208 screen using the Graphics of the current paint.
     */
    public final void fillScreen(int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Hands the platform Graphics to static fields of Game, GameView and MapScene on every paint,
     * so those classes can only draw within a paint call; the Nokia DirectGraphics wrapper comes
     * from the same Graphics.
     */
    public final void paint(Graphics g) {
        screenGraphics = g;
        Game.graphics = g;
        GameView.graphics = g;
        MapScene.screenGraphics = g;
        MainCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
        Game.directGraphics = MainCanvas.directGraphics;
        MapScene.directGraphics = MainCanvas.directGraphics;
        // Clip and font are reset because drawing in the previous paint may have changed them.
        g.setClip(0, 0, 176, 208);
        g.setFont(font);
        this.renderState();
    }

    private void renderState() {
        switch (this.state) {
            case 0:
                this.drawLogo();
                break;
            // Clears to black and falls through to case 20, so the music question uses the same
            // question box as the confirm dialog.
            case 9:
                this.fillScreen(0);
            case 20:
                // A negative menuIndex hides the dialog. showTip sets it to -1.
                if (this.engine.menuIndex >= 0) {
                    GameView.graphics = MainCanvas.screenGraphics;
                    this.engine.setTitle(this.message);
                    this.engine.drawQuestionBox();
                    this.engine.drawBackLabel();
                }
                break;
            case 10:
                this.fillScreen(13426904);
                this.engine.drawProgress(MainCanvas.screenGraphics, this.progress, 100);
                // Fills 3 per paint and each paint asks for a 110 ms pause, so from 0 the bar is
                // full after 34 paints.
                this.progress = (short) Math.min(this.progress + 3, 100);
                setPendingSleep(110);
                break;
            case 21:
                this.fillScreen(13426904);
                this.engine.drawPanelFrame(10, 30, 156, 100);
                MainCanvas.screenGraphics.setColor(16773120);
                MainCanvas.screenGraphics.drawString("\u5c0f\u63d0\u793a:", 19, 35, Graphics.TOP | Graphics.LEFT);
                this.drawMessage();
                this.engine.drawProgress(MainCanvas.screenGraphics, this.progress, 100);
                // Fills 1 per paint with a 90 ms pause, so the bar needs 100 paints no matter when
                // loading actually finishes.
                this.progress = (short) Math.min(this.progress + 1, 100);
                setPendingSleep(90);
                break;
            case 30:
                this.engine.draw(MainCanvas.screenGraphics);
                break;
            case 60:
                switch (this.subState) {
                    case 0:
                        this.drawStartScreen(MainCanvas.screenGraphics);
                        break;
                    case 3:
                        // Lists and the info page are drawn only once until listDrawn is reset by
                        // paging, menu entry or showNotify. Later frames leave the screen as it
                        // is.
                        if (listDrawn == 0) {
                            listDrawn = 1;
                            this.drawPagedList(MainCanvas.screenGraphics);
                        }
                        break;
                    case 4:
                        if (listDrawn == 0) {
                            listDrawn = 1;
                            this.drawPagedList(MainCanvas.screenGraphics);
                            // Loaded lazily if the field is null at this point.
                            if (null == this.cwaLogo) {
                                this.cwaLogo = loadImage("/data/ui/cwa.png");
                            }

                            MainCanvas.screenGraphics.drawImage(this.cwaLogo, 88, 4, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    case 7:
                        this.drawPromo();
                        break;
                    default:
                        break;
                }
                break;
            case 61:
                this.fillScreen(13426904);
                // The maximum is 20 to match the last step loadGame reports.
                this.engine.drawProgress(MainCanvas.screenGraphics, this.progress, 20);
                break;
            case 98:
                Game.graphics = screenGraphics;
                this.engine.drawBackground(screenGraphics);
                screenGraphics.setColor(0);
                screenGraphics.drawString("\u6e38\u620f\u6682\u505c", 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
                screenGraphics.drawString("\u63090\u952e\u8fd4\u56de\u6e38\u620f", 88, 108, Graphics.TOP | Graphics.HCENTER);
        }

    }

    public final void drawMessage() {
        if (this.messageLines != null) {
            for (int i = 0; i < this.messageLines.length; ++i) {
                String line = this.messageLines[i].toString();
                Game.drawOutlinedText(1, line, 16, 54 + i * 16, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Both sprites read from one LevelData in the cover folder and sit at screen centre (88,104);
     * they differ in the first setPosition argument, and drawStartScreen runs the second only
     * after the first finishes.
     */
    public final void loadCovers() {
        this.coverLoader = new LevelData(this.engine, "/data/cover/", 2);
        this.covers = new Sprite[2];
        this.covers[0] = new Sprite(this.coverLoader, 0);
        this.covers[0].setPosition(0, 88, 104, 0);
        this.covers[0].setLoop(-1);
        this.covers[1] = new Sprite(this.coverLoader, 0);
        this.covers[1].setPosition(1, 88, 104, 0);
    }

    /**
     * After this, loadCovers must run again before the start screen is drawn, because
     * drawStartScreen dereferences covers.
     */
    private void releaseCovers() {
        this.covers = null;
        this.coverLoader = null;
    }

    /**
     * The first cover animation advances every paint; once it finishes, the second one advances
     * and gets an overlay when done. Before the menu opens, a prompt blinks; after that, the
     * current menu item appears at the bottom with a blinking marker and the corner image.
     */
    private void drawStartScreen(Graphics g) {
        Game.graphics = g;
        this.covers[0].update();
        this.covers[0].draw(g, 0, 0, 0);
        if (this.covers[0].isFinished()) {
            this.covers[1].update();
            if (this.covers[1].isFinished()) {
                this.covers[1].setOverlay(Game.getCoverImage(1, 3));
            }

            this.covers[1].draw(g, 0, 0, 0);
            if (this.started) {
                // progress % 10 < 5 picks frame 63 for five paints, then frame 64 for five.
                this.covers[0].drawFrame(g, 63 + (this.progress % 10 < 5 ? 0 : 1), 88, 188, 0);
                if (this.engine.selectedIndex == 3) {
                    // Item 3 has the player's current sound label appended.
                    Game.drawOutlinedText(4, (new StringBuffer()).append(this.engine.menuItems[this.engine.selectedIndex]).append(this.musicPlayer.getLabel(this.musicOn)).toString(), 88, 195, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    Game.drawOutlinedText(4, this.engine.menuItems[this.engine.selectedIndex], 88, 195, Graphics.BOTTOM | Graphics.HCENTER);
                }

                g.drawImage(this.promoImages[0], 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.setColor(15658734);
                // Visible for 6 of every 10 paints; promptShown is set the first time it is drawn,
                // which is what lets handleStartKeys respond.
                if (this.progress % 10 < 6) {
                    g.drawString("\u63095\u952e\u7ee7\u7eed", 88, 195, Graphics.BOTTOM | Graphics.HCENTER);
                    this.promptShown = true;
                }
            }
        }

        // Here progress is only a frame counter that drives the blinking.
        ++this.progress;
    }

    /**
     * Mask 393248 holds the bits keyToMask gives codes -6, -5 and NUM5; mask 524288 is code -7.
     * Keys are ignored until the prompt has been drawn.
     */
    private void handleStartKeys() {
        // The first confirm after the prompt only sets started, which shows the menu; it selects
        // no item.
        if (!this.started && isHeld(393248) && this.promptShown) {
            this.started = true;
        } else if (!this.promptShown) {
            return;
        } else {
            if (isHeld(393248)) {
                switch (this.engine.selectedIndex) {
                    case 0:
                        this.showTip(2);
                        break;
                    case 1:
                        this.stopMusic();
                        // Without save data this item starts loading like item 0; otherwise state
                        // 20 asks a yes/no question, where handleInput maps confirm to showTip(1)
                        // and code -7 back to the title menu.
                        if (this.noSaveData) {
                            this.showTip(2);
                        } else {
                            this.repaintNow();
                            this.state = 20;
                            String[] choices = new String[]{"\u662f", "\u5426"};
                            this.message = "\u5b58\u50a8\u5c06\u6d88\u9664\uff0c\u786e\u5b9a\u5417?";
                            this.engine.menuItems = choices;
                            this.engine.menuIndex = 0;
                            this.repaintNow();
                        }
                        break;
                    case 2:
                        // Opens the address given in the GameCenterUrl application property
                        // through the MIDlet.
                        this.midlet.wap(this.midlet.getAppProperty("GameCenterUrl"));
                        break;
                    case 3:
                        this.toggleSound();
                        break;
                    case 4:
                        this.enterListMenu();
                        // prevState 0 tells the back handling of subState 3 to return to the start
                        // screen instead of to play.
                        this.engine.prevState = 0;
                        break;
                    case 5:
                        this.enterInfoMenu();
                        break;
                    case 6:
                        // The run loop then ends and destroys the MIDlet.
                        this.exitRequested = true;
                }
            } else if (isHeld(524288)) {
                this.loadPromo();
            } else {
                // Any other key moves the selection through engine.handleNavigation over
                // menuItems.length entries.
                this.engine.handleNavigation(this.engine.menuItems.length, 0, 16, 1, 0, 10);
            }

        }
    }

    public final void enterListMenu() {
        this.subState = 3;
        this.engine.showHelp();
        this.pageIndex = 0;
        this.logoTimer = 0;
        listDrawn = 0;
    }

    public final void enterInfoMenu() {
        listDrawn = 0;
        this.logoTimer = 0;
        this.pageIndex = 0;
        this.subState = 4;
        this.engine.showAbout();
    }

    private void drawPagedList(Graphics g) {
        this.engine.drawBackground(g);
        int itemCount = this.engine.textBox.lineSegments.length;
        // Nine entries per page
        this.pageCount = (byte) (itemCount % 9 == 0 ? itemCount / 9 : itemCount / 9 + 1);
        int drawn = 0;
        if (itemCount > 9) {
            Game.drawOutlinedText(1, (new StringBuffer()).append(this.pageIndex + 1).append("/").append(this.pageCount).toString(), 88, 206, Graphics.BOTTOM | Graphics.HCENTER);
            // The left label differs between pages that have a next page and the last page, where
            // paging forward wraps to the first.
            if (this.pageIndex + 1 < this.pageCount) {
                Game.drawOutlinedText(1, "\u4e0b\u4e00\u9875", 4, 206, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                Game.drawOutlinedText(1, "\u56de\u9996\u9875", 4, 206, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        this.engine.textBox.topLine = (byte) (9 * this.pageIndex);
        this.engine.textBox.drawTextReveal(g, this.engine.textLeft, 32, 9);
        this.engine.drawBackLabel();
    }

    public final void hideNotify() {
        clearKeys();
        // Going into the background saves the current state and switches to pause state 98. State
        // 98 itself is never saved, so a second hide cannot overwrite the state to return to. A
        // Game.state of 120 (the SMS shop) skips the pause.
        if (this.state != 98 && Game.state != 120) {
            this.savedState = (byte) this.state;
            this.state = 98;
        }

    }

    /**
     * Forces a paged list or info page to be redrawn once the canvas is visible again, since those
     * pages are otherwise drawn only once.
     */
    public final void showNotify() {
        listDrawn = 0;
    }

    /**
     * Rewrites only the first entry of DropTable.menuOptions[3] that starts with the sound prefix,
     * using the player's label for the current on/off state.
     */
    public final void updateSoundLabel() {
        for (int i = 0; i < DropTable.menuOptions[3].length; ++i) {
            if (DropTable.menuOptions[3][i].startsWith("\u58f0\u97f3")) {
                DropTable.menuOptions[3][i] = (new StringBuffer()).append("\u58f0\u97f3\uff1a").append(this.musicPlayer.getLabel(this.musicOn)).toString();
                break;
            }
        }

    }

    /**
     * The player's toggle returns the new on/off state. Turning on plays track 0 outside play and
     * lets the option menu restart music in state 30; either way the option label is refreshed.
     */
    public final void toggleSound() {
        this.musicOn = this.musicPlayer.toggle(this.musicOn);
        if (!this.musicOn) {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
            }
        } else if (this.state != 30) {
            this.setMusicTrack(0);
        } else {
            this.engine.optionMenu.restartMusic();
        }

        this.updateSoundLabel();
    }

    /**
     * The LoadingScreen is built with mode 3 and is not kept by this class.
     */
    private void startLoading() {
        this.state = 10;
        new LoadingScreen(this.engine, 3);
    }

    /**
     * Runs at the start of each frame, after latchKeys, and picks the key handling by state and
     * subState.
     */
    private final void handleInput() {
        switch (this.state) {
            case 9:
                // Confirm turns music on and code -7 turns it off; both then start loading.
                if (isHeld(393248)) {
                    this.musicOn = true;
                    this.startLoading();
                } else if (isHeld(524288)) {
                    this.musicOn = false;
                    this.startLoading();
                }
                break;
            case 20:
                if (isHeld(393248)) {
                    this.showTip(1);
                } else if (isHeld(524288)) {
                    this.engine.initTitleMenu();
                }
                break;
            case 30:
                this.engine.logicInput();
                break;
            case 60:
                switch (this.subState) {
                    case 0:
                        this.handleStartKeys();
                        break;
                    case 3:
                        if (isHeld(524288)) {
                            // prevState 99 means the list was opened from play, so back goes
                            // straight to state 30 and resets the text box topLine to -1.
                            if (this.engine.prevState == 99) {
                                this.state = 30;
                                this.engine.textBox.topLine = -1;
                            } else {
                                this.showPromo();
                                this.messageLines = null;
                            }
                        } else {
                            this.handlePaging();
                        }
                        break;
                    case 4:
                        if (isHeld(524288)) {
                            this.showPromo();
                        } else {
                            this.handlePaging();
                        }
                        break;
                    case 7:
                        this.handlePromoInput();
                        break;
                    default:
                        break;
                }
                break;
            case 98:
                // Mask 1 is NUM0; clearKeys drops the press so the restored state does not also
                // act on it.
                if (isHeld(1)) {
                    clearKeys();
                    this.state = this.savedState;
                    if (this.musicOn && this.musicPlayer != null) {
                        this.musicPlayer.start();
                    }
                }
        }

    }

    /**
     * Mask 40980 holds the bits of codes -3/2, -1/1, NUM2 and NUM4; mask 475488 holds -6, -5,
     * -4/5, -2/6, NUM5, NUM6 and NUM8. Both wrap: with 3 pages, going back from page 0 gives page
     * 2.
     */
    private void handlePaging() {
        if (isHeld(40980)) {
            --this.pageIndex;
            if (this.pageIndex < 0) {
                this.pageIndex = (byte) (this.pageCount - 1);
            }

            // Makes the next paint draw the new page.
            listDrawn = 0;
        } else if (isHeld(475488)) {
            ++this.pageIndex;
            if (this.pageIndex >= this.pageCount) {
                this.pageIndex = 0;
            }

            listDrawn = 0;
        }

    }

    /**
     * Releases title resources, picks a random tip, shows it under a rising bar in state 21 and
     * starts a LoadingScreen with the given mode (1 from the confirm dialog, 2 for new game or no
     * save data).
     */
    public final void showTip(int loadMode) {
        this.stopMusic();
        this.noSaveData = false;
        this.releaseCovers();
        this.logoImage = null;
        this.engine.optionMenu = null;
        String[] tips = this.engine.loadTextLines("tips");
        byte tipIndex = (byte) Game.random(tips.length);
        String tip = tips[tipIndex];
        // 144 px fits the text start at x 16 inside the panel drawn from x 10 with width 156.
        this.messageLines = this.wrapText(tip, 144);
        // A negative menuIndex keeps renderState from drawing the question box.
        this.engine.menuIndex = -1;
        this.progress = 0;
        this.state = 21;
        // Repaints before the LoadingScreen is created so the tip is on screen before loading
        // begins.
        this.repaintNow();
        this.engine.phase = 2;
        new LoadingScreen(this.engine, loadMode);
    }

    /**
     * Turns a signed 16-bit read back into 0..65535: -25536 becomes 40000; non-negative values
     * pass through.
     */
    public static final int unsignedShort(int value) {
        if (value < 0) {
            value += 65536;
        }

        return value;
    }

    // Resources are stored with a 16-bit length prefix before the PNG data
    public static final Image loadImage(String path) {
        try {
            Class owner = (new Object()).getClass();
            DataInputStream stream = new DataInputStream(owner.getResourceAsStream(path));
            // The prefix is read as a signed short, so lengths above 32767 need unsignedShort.
            int size = unsignedShort(stream.readShort());
            byte[] data = new byte[size];
            stream.readFully(data);
            stream.close();
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            // Any failure, including a missing resource, returns null, so callers must handle a
            // null image.
            return null;
        }
    }

    public final Image[] loadImageSet(String name) {
        return this.loadImageArray(name);
    }

    /**
     * Expects one count byte, then for each image a 16-bit length and that many PNG bytes. The
     * name gets a leading "/" and a ".dat" suffix, so "logo/logo" reads "/logo/logo.dat". On an
     * IOException the result is null or only partly filled.
     */
    public final Image[] loadImageArray(String name) {
        Image[] images = null;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).append(".dat").toString()));
            byte count = stream.readByte();
            images = new Image[count];

            for (byte i = 0; i < count; ++i) {
                byte[] data = new byte[stream.readShort()];
                stream.readFully(data);
                images[i] = Image.createImage(data, 0, data.length);
            }

            stream.close();
        } catch (IOException e) {
        }

        return images;
    }

    /**
     * Advances one step per paint. With a negative logoStep it first runs a 20-tick logoTimer
     * sequence and then sets logoStep to 0; from 0 it shows the main logo, the image-set frame,
     * and at step 42 moves on to the music question.
     */
    public final void drawLogo() {
        if (this.logoStep < 0) {
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.fillRect(0, 0, 176, 208);

            // Tick 0 only loads both images; ticks 1 to 11 reveal the slogan, 12 to 19 show both
            // images, and tick 20 frees them.
            if (this.logoTimer == 0) {
                this.screenGraphics.setColor(16777215);
                this.screenGraphics.fillRect(0, 0, 176, 208);
                this.logoImage = loadImage("/logo/monternet.png");
                this.sloganImage = loadImage("/logo/slogan.png");
            } else if (this.logoTimer >= 20) {
                this.logoStep = 0;
                this.logoImage = null;
                this.sloganImage = null;
                this.logoTimer = 0;
            } else if (this.logoTimer >= 12) {
                this.screenGraphics.drawImage(this.logoImage, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
                this.screenGraphics.drawImage(this.sloganImage, 88, 105, Graphics.TOP | Graphics.HCENTER);
            } else {
                // Reveals the slogan from its centred left edge with a clip 10 px wider each tick:
                // at tick 5 it is 50 px wide.
                this.screenGraphics.setClip(176 - this.sloganImage.getWidth() >> 1, 105, this.logoTimer * 10, 20);
                this.screenGraphics.drawImage(this.sloganImage, 176 - this.sloganImage.getWidth() >> 1, 105, Graphics.TOP | Graphics.LEFT);
            }

            ++this.logoTimer;
            this.screenGraphics.setClip(0, 0, 176, 208);
        } else {
            if (this.logoStep >= 0 && this.logoStep < 25) {
                this.fillScreen(16748544);
                // Loaded only on step 0 and drawn on steps 0 to 24; step 25 drops it before the
                // image-set frame takes over until step 41.
                if (this.logoStep == 0) {
                    this.logoImage = loadImage("/logo/logo.png");
                }

                this.screenGraphics.drawImage(this.logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            } else if (this.logoStep >= 25 && this.logoStep < 42) {
                if (this.logoStep == 25) {
                    this.logoImage = null;
                }

                this.drawLogoFrame(20);
            } else if (this.logoStep == 42) {
                Game.graphics = this.screenGraphics;
                this.logoFrames = null;
                this.logoImage = null;
                // menuIndex 0 makes case 9 of renderState draw the question box that asks about
                // music.
                this.engine.menuIndex = 0;
                this.state = 9;
                this.message = "\u662f\u5426\u5f00\u542f\u97f3\u4e50?";
            }

            ++this.logoStep;
        }

        this.screenGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Loads the image set once on first use and keeps it until step 42 of drawLogo clears
     * logoFrames.
     */
    public final void drawLogoFrame(int frame) {
        if (null == this.logoFrames) {
            this.logoFrames = this.loadImageSet("logo/logo");
        }

        this.fillScreen(16777215);
        this.screenGraphics.drawImage(this.logoFrames[0], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * -1 means no track; nothing plays while music is off or no player exists.
     */
    public final void setMusicTrack(int track) {
        if (this.musicOn && this.musicPlayer != null && track != -1) {
            this.musicPlayer.play(track);
        }

    }

    /** Restarts the current track from its beginning. */
    public final void restartMusic() {
        if (this.musicPlayer != null) {
            this.musicPlayer.needsReplay = true;
            this.setMusicTrack(this.musicPlayer.currentTrack);
        }
    }

    /**
     * Only calls stop while music is on.
     */
    public final void stopMusic() {
        if (this.musicOn && this.musicPlayer != null) {
            this.musicPlayer.stop();
        }

    }

    // Splits text into lines no wider than maxWidth pixels
    public final StringBuffer[] wrapText(String text, int maxWidth) {
        // Holds at most 50 lines.
        StringBuffer[] lines = new StringBuffer[50];
        StringBuffer line = new StringBuffer();
        StringBuffer measure = new StringBuffer();
        StringBuffer rest = new StringBuffer(text);
        int length = text.length();
        int lineIndex = -1;
        boolean breakLine = false;

        for (int i = 0; i < length; ++i) {
            measure.append(rest.charAt(0));
            if (MainCanvas.font.stringWidth(measure.toString()) <= maxWidth) {
                line.append(rest.charAt(0));
                rest.deleteCharAt(0);
            } else {
                i += -1;
                measure = new StringBuffer();
                breakLine = true;
                ++lineIndex;
            }

            // Closes the last line when its final character fit.
            if (i == length - 1 && !breakLine) {
                breakLine = true;
                ++lineIndex;
            }

            if (breakLine) {
                breakLine = false;
                lines[lineIndex] = line;
                line = new StringBuffer();
            }
        }

        // Copies only the used lines; empty text leaves lineIndex at -1 and gives an empty array.
        StringBuffer[] result = new StringBuffer[lineIndex + 1];
        System.arraycopy(lines, 0, result, 0, lineIndex + 1);
        return result;
    }

    /**
     * Sets the pressed bit for this frame's buffer and the live held bit; unmapped codes give mask
     * 0 and change nothing.
     */
    public final void keyPressed(int keyCode) {
        if (keysEnabled) {
            int mask = keyToMask(keyCode);
            // The lock keeps a press from landing between latchKeys' copy and its clearing.
            synchronized (MainCanvas.class) {
                keysPressedBuf |= mask;
            }
            keysHeld |= mask;
        }
    }

    /**
     * Adds bits as if those keys were pressed; latchKeys passes them on in the next frame's
     * snapshot.
     */
    public final void addKeys(int mask) {
        keysPressedBuf |= mask;
    }

    public final void keyReleased(int keyCode) {
        if (keysEnabled) {
            int mask = keyToMask(keyCode);
            synchronized (MainCanvas.class) {
                keysReleasedBuf |= mask;
            }
            keysHeld &= ~mask;
        }

        // Resets the repeat counter so the next hold starts the isRepeated sequence from 1 again.
        repeatCount = 0;
    }

    public static final void clearKeys() {
        keysHeld = 0;
        keysPressedBuf = 0;
        keysReleasedBuf = 0;
        // Latching after zeroing also empties the snapshots the current frame reads.
        latchKeys();
    }

    // Takes a per-frame snapshot of the key state gathered by the key callbacks
    public static final synchronized void latchKeys() {
        keysPressedSnap = keysPressedBuf;
        keysHeldSnap = keysHeld;
        keysReleasedSnap = keysReleasedBuf;
        keysPressedBuf = 0;
        keysReleasedBuf = 0;
    }

    /**
     * Maps device codes to one bit per key, with some negative codes and small positive codes
     * sharing a bit: both -4 and 5 give 65536. Digits 0 to 9 get bits 1 to 512, pound 1024, star
     * 4096; any other code gives 0.
     */
    private static final int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 524288;
            case -6:
                return 262144;
            case -5:
                return 131072;
            case -4:
            case 5:
                return 65536;
            case -3:
            case 2:
                return 32768;
            case -2:
            case 6:
                return 16384;
            case -1:
            case 1:
                return 8192;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 4096;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * True only in the frame the key went down, because it reads the pressed snapshot, not the
     * held one.
     */
    public static final boolean isHeld(int mask) {
        return (keysPressedSnap & mask) != 0 ? true : false;
    }

    /**
     * True only in the frame the key was released.
     */
    public static final boolean isPressed(int mask) {
        return (keysReleasedSnap & mask) != 0 ? true : false;
    }

    /**
     * True while the key was down when the frame latched.
     */
    public static final boolean wasHeld(int mask) {
        return (keysHeldSnap & mask) != 0 ? true : false;
    }

    /**
     * Counts the frames a key stays down and fires on count 1, count 10, then on each multiple of
     * 3 after that (12, 15, 18 and so on).
     */
    public static final boolean isRepeated(int mask) {
        if (!keysEnabled) {
            return isHeld(mask);
        } else if (wasHeld(mask)) {
            ++repeatCount;
            return repeatCount == 1 || repeatCount == 10 || repeatCount > 10 && repeatCount % 3 == 0;
        } else {
            return false;
        }
    }

    /**
     * Loads images 0 to 12 from /tuijian/; drawPromo uses 0 to 2 as page pictures, 4 to 6 as slot
     * markers, 7 to 9 as highlighted markers, 10 and 11 as side arrows and 12 as a bar. Three
     * pages of four text lines match promoIds, and logoStep is reused as the page timer.
     */
    private void loadPromo() {
        this.logoStep = 0;
        this.promoImages = new Image[13];

        for (int i = 0; i < this.promoImages.length; ++i) {
            this.promoImages[i] = loadImage((new StringBuffer()).append("/tuijian/").append(i).append(".png").toString());
        }

        String[][] texts = new String[][]{{"\u9b3c\u738b\u89c9\u9192\uff0c\u4e16\u754c\u5371\u673a!", "\u5371\u673a\u6765\u4e34\uff0c\u8c01\u6765\u6551\u4e16\uff01", "\u5929\u624d\u8d35\u516c\u5b50\u7684\u5192\u9669\u4e4b\u65c5!", "\u53ec\u96c6\u4f19\u4f34\u4eec\u5373\u523b\u51fa\u53d1\uff01"}, {"\u4f60\u7684\u654c\u4eba\u4e5f\u662f\u4f60\u7684\u6b66\u5668", "\u4e0a\u5e1d\u4e4b\u5b50\u66b4\u8650\u6076\u9b54\u6492\u65e6", "\u795e\u9a6c\u90fd\u662f\u6d6e\u4e91\u2026\u2026\uff01", "\u8d85\u70ed\u8840\u4e0d\u662f\u6d6e\u4e91\uff01\uff01"}, {"3D\u624b\u673a\u6e38\u620f\u5e74\u5ea6\u5de8\u4f5c", "\u524d\u6240\u672a\u6709\u7684\u771f\u5b9e\u6050\u6016\u4f53\u9a8c", "\u72f0\u72de\u7684\u7eb3\u7cb9\u50f5\u5c38\u864e\u89c6\u7708\u7708", "\u5341\u4f59\u79cd\u5f3a\u529b\u67aa\u68b0\u4efb\u60a8\u5347\u7ea7"}};
        // The Term application property becomes the series value in the download address.
        this.seriesTerm = this.midlet.getAppProperty("Term");
        this.promoTexts = texts;
        this.promoIndex = 0;
        this.subState = 7;
    }

    /**
     * Redraws the whole promotion page every paint and moves its animations forward: the scrolling
     * notice, the swaying arrows and the timer bar that turns the page.
     */
    private void drawPromo() {
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 0, 176, 208);
        this.screenGraphics.drawImage(this.promoImages[this.promoIndex], 88, 10, Graphics.TOP | Graphics.HCENTER);
        int imageHeight = this.promoImages[this.promoIndex].getHeight();
        this.screenGraphics.setColor(16777215);

        String text;
        for (int line = 0; line < this.promoTexts[this.promoIndex].length; ++line) {
            text = this.promoTexts[this.promoIndex][line];
            this.screenGraphics.drawString(text, 88, 10 + imageHeight + line * 14, Graphics.TOP | Graphics.HCENTER);
        }

        this.screenGraphics.setColor(16777215);
        text = "\u6e29\u99a8\u63d0\u793a\uff1a\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u6536\u53d6\u90e8\u5206\u529f\u80fd\u8d39\uff0c\u5177\u4f53\u8d44\u8d39\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a\u786e\u8ba4\uff01";
        // The notice starts at x 88 and moves 2 px left each paint.
        this.screenGraphics.drawString(text, 88 - this.scrollX, 10 + imageHeight + this.promoTexts[this.promoIndex].length * 14, Graphics.TOP | Graphics.LEFT);
        this.scrollX += 2;
        // Restarts once the scroll passes an estimated width: the character count times the width
        // of one wide glyph.
        if (this.scrollX > text.length() * font.stringWidth("\u56fd")) {
            this.scrollX = 0;
        }

        ++this.blinkPhase;
        // blinkPhase cycles through -3 to 3, so the two arrows move in and out by up to 3 px.
        if (this.blinkPhase > 3) {
            this.blinkPhase = -3;
        }

        this.screenGraphics.drawImage(this.promoImages[10], 5 - this.blinkPhase, 149, Graphics.TOP | Graphics.LEFT);
        this.screenGraphics.drawImage(this.promoImages[11], 171 + this.blinkPhase, 149, Graphics.TOP | Graphics.RIGHT);

        int slot;
        for (slot = 0; slot < 3; ++slot) {
            // Draws the three slot markers at x 33, 73 and 113; the current page's highlighted
            // marker is drawn over its slot.
            this.screenGraphics.drawImage(this.promoImages[slot + 4], 33 + slot * 40 + 0, 147, Graphics.TOP | Graphics.LEFT);
        }

        this.screenGraphics.drawImage(this.promoImages[this.promoIndex + 7], 33 + this.promoIndex * 40 + 0, 147, Graphics.TOP | Graphics.LEFT);
        this.screenGraphics.drawImage(this.promoImages[12], 88, 184 - this.promoImages[12].getHeight(), Graphics.TOP | Graphics.HCENTER);
        this.screenGraphics.setColor(14614564);
        this.logoStep += 3;
        // Grows by 3 per paint, so after 36 paints (past 105) the page moves on and wraps after
        // page 2.
        if (this.logoStep > 105) {
            this.logoStep = 0;
            ++this.promoIndex;
            if (this.promoIndex > 2) {
                this.promoIndex = 0;
            }
        }

        // The bar's width in pixels equals the timer value.
        this.screenGraphics.fillRect(36, 184 - this.promoImages[12].getHeight() + 3, this.logoStep, 3);
        this.screenGraphics.setColor(16777215);
        this.screenGraphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        this.screenGraphics.drawString("\u8fd4\u56de", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Mask 32784 holds codes -3/2 and NUM4; mask 65600 holds -4/5 and NUM6. Paging in either
     * direction restarts the page timer.
     */
    private void handlePromoInput() {
        if (isHeld(32784)) {
            --this.promoIndex;
            this.logoStep = 0;
            if (this.promoIndex < 0) {
                this.promoIndex = 2;
            }
        } else if (isHeld(65600)) {
            ++this.promoIndex;
            this.logoStep = 0;
            if (this.promoIndex > 2) {
                this.promoIndex = 0;
            }
        } else {
            String url;
            if (isHeld(393248)) {
                // Builds a download address from a fixed prefix, the current page's id, the brand
                // and seriesTerm, and opens it through the MIDlet.
                url = (new StringBuffer()).append("http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=").append(this.promoIds[this.promoIndex]).append("&chargeMethod=S&feeType=F&brand=").append(this.brand).append("&series=").append(this.seriesTerm).toString();
                this.midlet.wap(url);
            } else if (isHeld(524288)) {
                // Drops the promotion images and texts, then returns to the start screen with only
                // its single corner image.
                this.promoImages = null;
                this.promoTexts = null;
                this.showPromo();
                this.promoImages = new Image[1];
                this.promoImages[0] = loadImage("/tuijian/3.png");
            }
        }

    }
}
