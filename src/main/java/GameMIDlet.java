/*
 * Runs the whole MIDlet on one background thread: run() loops until exitRequested is set, measures
 * each frame's time, averages it over eight frames, and passes the result to either a Screen scene
 * or its own state machine. While gameRunning is false, the GameData stage picks the scene (the
 * menu, this object or the scores client), and each frame that scene gets applyPendingStage, tick
 * and a synchronous repaint. While gameRunning is true, updateState moves through states -1 to -5,
 * then to title and playing, where subclass hooks take over. paint draws only inside repaintNow,
 * and keys and commands go to the same scene or state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Screen, Runnable {
    /**
     * Current STATE_ value; updateState, paint and handleKey switch on it whenever no scene is
     * current.
     */
    public int state;
    /**
     * Read from the canvas once in the constructor; paint lays out every logo image against these.
     */
    public static int screenWidth;
    public static int screenHeight;
    protected CanvasHost canvas;
    protected ScriptScreen menuScene;
    protected HybridServiceClient scoresScene;
    protected MidiPlayer soundController;
    /**
     * Cleared when the app is paused during play; while false, state 3 keeps sound disabled, and
     * ending the game sets it back to true.
     */
    private boolean ready;
    private boolean started;
    private boolean paused;
    /**
     * True only while repaintNow is servicing repaints; paint returns at once otherwise.
     */
    private boolean painting;
    private boolean destroyRequested;
    /**
     * Static and set by destroyApp or by stage 4 in pickScene; once true the run loop ends and
     * performs cleanup.
     */
    private static boolean exitRequested;
    private boolean resourcesReleased;
    /**
     * Selects which half of the loop runs: true uses updateState and the STATE_ machine, false
     * lets pickScene choose a Screen.
     */
    private boolean gameRunning;
    private Thread gameThread;

    /**
     * Milliseconds since the last resetTimers, summed from the raw frame gaps without the 500 ms
     * cap.
     */
    private int totalTime;
    private long lastFrameTime;
    private int frameIndex;
    /**
     * Ring of the last eight capped frame gaps; smoothedDelta holds their sum, so each frame swaps
     * one entry out and one in.
     */
    private int[] frameTimes;
    private int smoothedDelta;
    
    // --- Scene Management ---
    private Screen currentScene;
    private static final int DISPLAY_MODE_GPLUS = 1;
    private static int displayMode = DISPLAY_MODE_GPLUS;
    /**
     * Milliseconds accumulated in the timed states -2 and -3; reset to zero each time it reaches
     * STATE_UNIT.
     */
    private int stateTimer = 0;
    /**
     * Dwell time in milliseconds for states -2 and -3, compared against the smoothed deltas summed
     * in stateTimer.
     */
    private static int STATE_UNIT = 1800;
    private static final int STATE_FADEOUT = -5;
    private static final int STATE_SHOWLOGO = -4;
    private static final int STATE_SHOWMODELLOGO = -3;
    private static final int STATE_SHOWIVE = -2;
    private static final int STATE_INIT_GPLUS = -1;
    private static final int STATE_READY = 0;
    private static final int STATE_MODELLOGO = 1;
    private static final int STATE_TITLE = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_MENU = 4;

    // --- Resources ---
    private Image centerImage;
    private Image leftImage;
    private Image rightImage;
    private Image[] sequenceImages;
    private Image footerImage;
    private Image titleImage;
    /**
     * Last command delivered while the state machine runs; state -3 waits for it before leaving,
     * and state -4 compares it with the confirm and cancel commands.
     */
    private Command pendingCommand;
    private Command confirmCommand;
    private Command cancelCommand;
    // Vertical offsets of the sequence images, relative to the screen centre
    private int[] logoOffsets = { 16, 14, 5, 1, -3, -2, 2 };
    /**
     * Marker values in the offset slot of a step whose image slot is 5: the first three select
     * leftImage, sequenceImages[5] or rightImage, and the fourth draws nothing.
     */
    private int[] sequenceTags;
    private int[][] sequenceSteps;
    /**
     * Row of sequenceSteps shown by state -4; advanced once per update after sleeping that row's
     * delay.
     */
    private static int currentSequenceIndex = 0;
    private static int stepDuration = 40;

    /**
     * Set by the constructor to the most recently created instance.
     */
    private static GameMIDlet instance;

    public static GameMIDlet getInstance() {
        return instance;
    }

    public GameMIDlet() {
        this.leftImage = null;
        this.rightImage = null;
        this.centerImage = null;
        this.titleImage = null;
        this.sequenceTags = new int[] { 18, 15, -2, 0 };
        // The named locals are taken from logoOffsets (px 2, flag 5, flash2 14, end 16) so rows
        // can name their vertical positions; rotatedLogo is image slot 2.
        int px = logoOffsets[6];
        // The first row is held for 500 ms, most rows for stepDuration (40 ms), and the last row
        // for 1000 ms.
        int stepTime = 500;
        int flag = logoOffsets[2];
        int flash2 = logoOffsets[1];
        int end = logoOffsets[0];
        int rotatedLogo = 2;
        // Each step: three (image slot, offset) pairs followed by the step's delay
        this.sequenceSteps = new int[][] {
            { rotatedLogo, px, 0, px, 1, px, stepTime },
            { rotatedLogo, flag, 0, flag, 1, flag, stepDuration },
            { rotatedLogo, flash2, 0, flash2, 1, flash2, stepDuration },
            { rotatedLogo, end, 0, end, 1, end, stepDuration, rotatedLogo },
            { -1, this.sequenceTags[0], -1, this.sequenceTags[0], -1, this.sequenceTags[0], stepDuration },
            { -1, this.sequenceTags[0], 5, this.sequenceTags[0], -1, this.sequenceTags[0], stepDuration },
            { -1, this.sequenceTags[0], 5, this.sequenceTags[1], -1, this.sequenceTags[0], stepDuration },
            { -1, this.sequenceTags[0], 5, this.sequenceTags[2], -1, this.sequenceTags[0], stepDuration },
            { -1, this.sequenceTags[0], 5, this.sequenceTags[3], -1, this.sequenceTags[0], stepDuration },
            { -1, this.sequenceTags[0], 5, this.sequenceTags[0], -1, this.sequenceTags[0], stepDuration },
            { -1, this.sequenceTags[0], 5, this.sequenceTags[1], 5, this.sequenceTags[0], stepDuration, 1 },
            { -1, this.sequenceTags[0], 5, this.sequenceTags[2], 5, this.sequenceTags[1], stepDuration },
            { 5, this.sequenceTags[0], 5, this.sequenceTags[3], 5, this.sequenceTags[2], stepDuration },
            { 5, this.sequenceTags[2], 5, this.sequenceTags[1], 5, this.sequenceTags[0], stepDuration },
            { 5, this.sequenceTags[3], 5, this.sequenceTags[2], 5, this.sequenceTags[1], stepDuration },
            { 5, this.sequenceTags[0], 5, this.sequenceTags[3], 5, this.sequenceTags[2], stepDuration },
            { 5, this.sequenceTags[1], 5, this.sequenceTags[0], 5, this.sequenceTags[3], stepDuration },
            { 5, this.sequenceTags[2], rotatedLogo, end, 5, this.sequenceTags[0], stepDuration },
            { 5, this.sequenceTags[3], rotatedLogo, flash2, 5, this.sequenceTags[1], stepDuration },
            { 5, this.sequenceTags[0], rotatedLogo, flag, 5, this.sequenceTags[2], stepDuration },
            { 5, this.sequenceTags[1], rotatedLogo, logoOffsets[3], 5, this.sequenceTags[3], stepDuration },
            { 5, this.sequenceTags[2], rotatedLogo, logoOffsets[4], 5, this.sequenceTags[0], stepDuration },
            { 5, this.sequenceTags[3], rotatedLogo, logoOffsets[5], 5, this.sequenceTags[1], stepDuration },
            { 3, end, rotatedLogo, px, 5, this.sequenceTags[2], stepDuration },
            { 3, flash2, rotatedLogo, px, 5, this.sequenceTags[3], stepDuration },
            { 3, flag, rotatedLogo, px, 5, this.sequenceTags[0], stepDuration },
            { 3, logoOffsets[3], rotatedLogo, px, 5, this.sequenceTags[1], stepDuration },
            { 3, logoOffsets[4], rotatedLogo, px, 5, this.sequenceTags[2], stepDuration },
            { 3, logoOffsets[5], rotatedLogo, px, 5, this.sequenceTags[3], stepDuration },
            { 4, end, rotatedLogo, px, 3, px, stepDuration },
            { 4, flash2, rotatedLogo, px, 3, px, stepDuration },
            { 4, flag, rotatedLogo, px, 3, px, stepDuration },
            { 4, px, rotatedLogo, px, 3, px, 1000 }
        };
        // resetTimers inside the try block replaces these timing values once frameTimes exists.
        this.totalTime = -1;
        this.lastFrameTime = -1L;
        this.frameIndex = -1;
        this.smoothedDelta = -1;
        // A new instance starts at state -1, which loads resources on the first state-machine
        // update.
        this.state = STATE_INIT_GPLUS;
        this.ready = true;
        GameMIDlet.instance = this;
        // Any Throwable in the setup steps is caught and ignored, so the steps after the one that
        // threw are skipped without notice.
        try {
            this.frameTimes = new int[8];
            this.resetTimers();
            // MenuCanvas must also be a Canvas, because repaintNow casts the host to one.
            this.canvas = new MenuCanvas();
            this.screenWidth = this.canvas.getWidth();
            this.screenHeight = this.canvas.getHeight();
            this.soundController = new MidiPlayer();
            // Sound starts disabled; a confirm in state -4, or a game ending with int value 3 at
            // 0, turns it on.
            this.soundController.setEnabled(false);
            this.menuScene = new ScriptScreen(this.canvas);
            ResourceLoader.init();
            MenuCanvas.initLayout('W');
            MessageBox.init(ScriptScreen.getStageOffsets());
            GameData.setFlagValue(4, 1);
            (this.scoresScene = new HybridServiceClient()).initialize(this, this.menuScene, this.canvas);
            // Flag 8 is set before the online check so it ends as 1 only when the leaderboard is
            // online.
            GameData.setFlagValue(8, 1);
            if (!GameData.onlineEnabled) {
                GameData.setFlagValue(5, 1);
                GameData.setFlagValue(8, 0);
            }
            GameData.setFlagValue(9, 1);
            GameData.setFlagValue(7, 1);
            GameData.setFlagValue(6, 1);
        } catch (Throwable t) {
        }
    }
    
    /**
     * A later call after a pause only resumes; the first call attaches this game to the canvas,
     * activates it and starts the loop thread.
     */
    protected void startApp() {
        try {
            if (this.started) {
                this.resume();
                return;
            }
            // Set before the thread starts, so the first frame goes to updateState and state -1
            // rather than to a scene.
            this.gameRunning = true;
            this.canvas.attachGame(this);
            this.canvas.setActive(true);
            (this.gameThread = new Thread(this)).start();
            this.started = true;
        } catch (Throwable t) {
        }
    }
    
    /**
     * Stops the loop's work without stopping its thread: paused makes run skip each frame, and a
     * pause during play clears ready so sound stays off until the game ends.
     */
    protected void pauseApp() {
        try {
            this.soundController.releasePlayer();
            if (this.gameRunning && this.state == STATE_PLAYING) {
                this.ready = false;
                this.soundController.setEnabled(false);
            }
            this.paused = true;
            this.onPause();
        } catch (Throwable t) {
        }
    }
    
    /**
     * Resetting lastFrameTime keeps the paused interval out of the next frame's elapsed time;
     * without it, totalTime would jump by the whole pause.
     */
    protected final void resume() {
        try {
            // State -1 holds before the first load and again after finishGame, and in that state
            // the subclass resets its game here.
            if (this.state == STATE_INIT_GPLUS) {
                this.resetGame();
            }
            // Makes paint draw paintOverlay before the scene on the next frame.
            GameData.redrawPending = true;
            this.lastFrameTime = System.currentTimeMillis();
            this.paused = false;
            if (this.state != STATE_INIT_GPLUS) {
                MessageBox.scroll(0);
            }
        } catch (Throwable t) {}
    }
    
    /**
     * Setting exitRequested ends the loop, and joining the thread waits for run's cleanup before
     * returning; destroyRequested stops run from also calling notifyDestroyed.
     */
    protected void destroyApp(final boolean b) {
        try {
            this.destroyRequested = true;
            GameMIDlet.exitRequested = true;
            if (this.gameThread != null) {
                this.gameThread.join();
                this.gameThread = null;
            }
        } catch (Throwable t) {
        }
    }
    
    /**
     * The frame body runs only while not paused; every pass sleeps 1 ms so other threads get time.
     */
    public void run() {
        try {
            while (!GameMIDlet.exitRequested) {
                if (!this.paused) {
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Milliseconds since the previous frame; long gaps are capped at 500 for the
                    // average but still counted in full in totalTime.
                    final int elapsed = (int)(currentTimeMillis - this.lastFrameTime);
                    this.totalTime += elapsed;
                    this.lastFrameTime = currentTimeMillis;
                    int frameDelta = elapsed;
                    if (frameDelta > 500) {
                        frameDelta = 500;
                    }
                    // Moving average over the last eight frame times
                    this.smoothedDelta -= this.frameTimes[this.frameIndex];
                    this.smoothedDelta += frameDelta;
                    this.frameTimes[this.frameIndex] = frameDelta;
                    this.frameIndex = (this.frameIndex + 1 & 0x7);
                    // Example: from the seeded sum 320 (eight 40s), one 800 ms frame is capped to
                    // 500, the sum becomes 320 - 40 + 500 = 780, and delta is 780 >> 3 = 97; the &
                    // 7 wrap relies on frameTimes having eight entries.
                    final int delta = this.smoothedDelta >> 3;
                    // Null while gameRunning is true or after stage 4 has requested exit.
                    this.currentScene = this.pickScene();
                    if (this.currentScene != null) {
                        this.currentScene.applyPendingStage();
                        // Asked again because applyPendingStage may change the stage. On a switch
                        // the timers restart so the new scene starts from zero elapsed time.
                        final Screen nextScene = this.pickScene();
                        if (this.currentScene != nextScene) {
                            if (nextScene != null) {
                                // A null next scene gets no onEnter; when stage 4 caused it,
                                // exitRequested is set and the guard below skips the tick.
                                nextScene.onEnter();
                                this.resetTimers();
                            }
                            this.currentScene = nextScene;
                        }
                        else if (this.currentScene == this.menuScene) {
                            // While the menu stays the current scene, this subclass hook runs on
                            // every frame.
                            this.onSceneReady();
                        }
                        if (!GameMIDlet.exitRequested && !this.paused) {
                            // updateScene is skipped when this MIDlet itself is the current scene.
                            if (this.currentScene != this) {
                                this.updateScene(delta);
                            }
                            // The per-frame tick, with the smoothed delta and the total
                            // elapsed time.
                            this.currentScene.tick(delta, this.totalTime);
                            this.repaintNow();
                        }
                    }
                    else if (this.gameRunning) {
                        // With no scene, the state machine runs and reports whether this frame
                        // needs drawing; a finished game reports false.
                        final boolean repaint = this.updateState(delta, this.totalTime);
                        if (!GameMIDlet.exitRequested && !this.paused && repaint) {
                            this.repaintNow();
                        }
                    }
                }
                try {
                    Thread.sleep(1L);
                }
                catch (Exception ex2) {
                }
            }
            // Cleanup order: audio first, then subclass resources, then subclass shutdown, then
            // the shared ResourceLoader once.
            if (GameMIDlet.exitRequested) {
                this.soundController.releasePlayer();
                this.unloadResources();
                this.shutdown();
                if (!this.resourcesReleased) {
                    ResourceLoader.release();
                    this.resourcesReleased = true;
                }
                // notifyDestroyed is called only for exits requested from inside the game; after
                // destroyApp the platform is already destroying the MIDlet.
                if (!this.destroyRequested) {
                    this.notifyDestroyed();
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Draws synchronously on the calling thread: repaint queues a paint and serviceRepaints waits
     * for it, while painting tells paint that the request came from here.
     */
    private void repaintNow() {
        this.painting = true;
        final Canvas canvas = (Canvas) this.canvas;
        canvas.repaint();
        canvas.serviceRepaints();
        this.painting = false;
    }
    
    /**
     * Lets other code force an immediate frame through the same painting gate.
     */
    public final void requestRepaint() {
        this.repaintNow();
    }
    
    /**
     * Ignores repaints not started by repaintNow. With a scene, it draws the overlay when
     * redrawPending is set and then the scene; otherwise it draws the screen for the current
     * state.
     */
    public final void paint(final Graphics graphics) {
        if (!this.painting) {
            return;
        }
        if (this.currentScene != null) {
            if (this.currentScene != this && GameData.redrawPending) {
                this.paintOverlay(graphics);
            }
            this.currentScene.paintScreen(graphics);
            return;
        }
        if (!this.gameRunning) {
            return;
        }
        switch (this.state) {
            case STATE_INIT_GPLUS: { // -1
                return;
            }
            case STATE_FADEOUT: { // -5
                return;
            }
            case STATE_SHOWLOGO: { // -4
                // Nothing is drawn once the sequence index has run past the last row.
                if (displayMode != DISPLAY_MODE_GPLUS || currentSequenceIndex >= this.sequenceSteps.length) {
                    return;
                }
                
                final int[] columns =  { 35, 88, 140 };
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.drawImage(centerImage, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // Three columns spread over a 105-pixel span around the centre: for a
                // 176-pixel-wide screen they are 35, 88 and 140, the same as the initial values.
                columns[0] = (GameMIDlet.screenWidth - 105) / 2;
                columns[1] = GameMIDlet.screenWidth / 2;
                columns[2] = GameMIDlet.screenWidth - columns[0] - 1;
                for (int i = 0; i < 3; ++i) {
                    // Step rows hold (image slot, offset) pairs at indices 0, 2 and 4, one pair
                    // per column; slot -1 leaves that column empty.
                    final int slot = i << 1;
                    if (this.sequenceSteps[currentSequenceIndex][slot] != -1) {
                        int x = columns[i];
                        // Slots 3 and 4 are pinned to the left and right columns, whichever pair
                        // they sit in.
                        if (this.sequenceSteps[currentSequenceIndex][slot] == 3) {
                            x = columns[0];
                        }
                        else if (this.sequenceSteps[currentSequenceIndex][slot] == 4) {
                            x = columns[2];
                        }
                        // Slot 5 reads its offset as a sequenceTags marker, not a y offset;
                        // leftImage and rightImage hang 30 pixels above centre and shift 2 pixels
                        // left outside the first column.
                        if (this.sequenceSteps[currentSequenceIndex][slot] == 5) {
                            final int[] nudge = { 0, -2, -2 };
                            if (this.sequenceSteps[currentSequenceIndex][slot + 1] == this.sequenceTags[0]) {
                                graphics.drawImage(this.leftImage, x + nudge[i], GameMIDlet.screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                            }
                            else if (this.sequenceSteps[currentSequenceIndex][slot + 1] == this.sequenceTags[1]) {
                                graphics.drawImage(this.sequenceImages[this.sequenceSteps[currentSequenceIndex][slot]], x, GameMIDlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            else if (this.sequenceSteps[currentSequenceIndex][slot + 1] == this.sequenceTags[2]) {
                                graphics.drawImage(this.rightImage, x + nudge[i], GameMIDlet.screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        else {
                            // Any other slot indexes sequenceImages and is drawn at the screen
                            // centre plus the offset, so offset 16 draws 16 pixels below centre.
                            graphics.drawImage(this.sequenceImages[this.sequenceSteps[currentSequenceIndex][slot]], x, this.sequenceSteps[currentSequenceIndex][slot + 1] + GameMIDlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                return;
            }
            case STATE_SHOWMODELLOGO: { // -3
                if (displayMode != DISPLAY_MODE_GPLUS) {
                    return;
                }
                final int screenWidth = GameMIDlet.screenWidth;
                final int screenHeight = GameMIDlet.screenHeight;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (this.titleImage != null) {
                    // Centred 37 pixels above the screen centre (43 - 80).
                    graphics.drawImage(this.titleImage, screenWidth / 2, screenHeight / 2 + 43 - 80, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (this.footerImage != null) {
                    graphics.drawImage(this.footerImage, screenWidth / 2, screenHeight - 30, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                return;
            }
            case STATE_SHOWIVE: { // -2
                if (displayMode != DISPLAY_MODE_GPLUS) {
                    return;
                }
                final int screenWidth2 = GameMIDlet.screenWidth;
                final int screenHeight2 = GameMIDlet.screenHeight;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                if (this.titleImage != null) {
                    graphics.drawImage(this.titleImage, screenWidth2 / 2, screenHeight2 / 2 + 43 - 80, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                return;
            }
            case STATE_READY: { // 0
                return;
            }
            case STATE_MODELLOGO: { // 1
                return;
            }
            case STATE_TITLE: { // 2
                // State 2 lasts a single update, since updateState moves straight on to playing.
                MessageBox.paint(graphics);
                return;
            }
            case STATE_PLAYING: { // 3
                this.paintPlaying(graphics);
                return;
            }
            case STATE_MENU: { // 4
                return;
            }
        }
    }
    
    public void handleKeyPressed(final int n) {
        int gameAction = 0;
        // getGameAction can throw for key codes that have no game action; gameAction then stays 0.
        try {
            gameAction = this.canvas.getGameAction(n);
        }
        catch (Exception ex) {}
        // The current scene takes the key if there is one; otherwise the state machine gets it,
        // but only while gameRunning is true.
        if (this.currentScene != null) {
            this.currentScene.keyPressed(n, gameAction);
            return;
        }
        if (this.gameRunning) {
            this.handleKey(n, gameAction);
        }
    }
    
    public final void handleKeyHeld(final int n) {
        if (this.currentScene != null) {
            this.canvas.getGameAction(n);
            return;
        }
    }
    
    /**
     * Key releases go only to scenes; the state machine ignores them.
     */
    public final void handleKeyReleased(final int n) {
        if (this.currentScene != null) {
            this.currentScene.keyReleased(n, this.canvas.getGameAction(n));
            return;
        }
    }
    
    /**
     * During states -5 to -1 the command is only stored for updateState to read; in play, the
     * subclass gets it first and then a synthetic key 5 / FIRE press.
     */
    public final void handleCommand(final Command pendingCommand) {
        if (this.currentScene != null) {
            this.currentScene.commandAction(pendingCommand);
            return;
        }
        if (!this.gameRunning) {
            return;
        }
        this.pendingCommand = pendingCommand;
        if (this.state == STATE_PLAYING) {
            this.commandAction(pendingCommand);
            this.handleKey(Canvas.KEY_NUM5, Canvas.FIRE);
        }
    }
    
    /**
     * Called from resume when the state is -1.
     */
    protected abstract void resetGame();
    
    protected abstract void onPause();
    
    protected abstract void shutdown();
    
    protected abstract void unloadResources();
    
    /**
     * Called from state -1 after the logo images load, each time that state runs.
     */
    protected abstract void loadResources();
    
    /**
     * Called when updateGame returns false, before the state returns to -1.
     */
    protected abstract void finishGame();
    
    /**
     * Returns false to end the game; the state machine then hands control back to the menu stage.
     */
    protected abstract boolean updateGame(final int delta, final int totalTime);
    
    protected abstract void paintPlaying(final Graphics graphics);
    
    /**
     * Painted before the scene whenever GameData.redrawPending is set and the scene is not this
     * MIDlet.
     */
    protected abstract void paintOverlay(final Graphics graphics);
    
    protected abstract void updateScene(final int delta);
    
    /**
     * Called on every frame in which the menu scene stays current.
     */
    protected abstract void onSceneReady();
    
    public abstract int[][] getScoreTables();
    
    public abstract String getLabel(final int value);
    
    @Override
    public abstract void keyPressed(final int keyCode, final int gameAction);
    
    @Override
    public abstract void commandAction(final Command command);
    
    /**
     * State 2 treats key 5 or FIRE as choosing the confirm command. State 3 passes the key to
     * keyPressed and then falls into the empty STATE_MENU case. States -5 to -2 match no case, so
     * keys are ignored there.
     */
    private void handleKey(final int keyCode, final int n) {
        switch (this.state) {
            case STATE_INIT_GPLUS: {
                return;
            }
            case STATE_READY: {
                return;
            }
            case STATE_MODELLOGO: {
                return;
            }
            case STATE_TITLE: {
                if (keyCode == Canvas.KEY_NUM5 || n == Canvas.FIRE) {
                    this.pendingCommand = this.confirmCommand;
                    return;
                }
                return;
            }
            case STATE_PLAYING: {
                this.keyPressed(keyCode, n);
            }
            case STATE_MENU: {
                return;
            }
        }
    }
    
    /**
     * Advances the state machine by one step per frame and returns whether to repaint;
     * MessageBox.scroll(0) runs on every call.
     */
    private boolean updateState(int delta, int totalTime) {
        boolean repaint = true;
        MessageBox.scroll(0);
        switch (this.state) {
            case STATE_FADEOUT: { // -5
                try {
                    // Dropping the sequence image references lets them be collected before the
                    // title; an error here is logged and the state still moves on.
                    this.centerImage = null;
                    this.sequenceImages[0] = null;
                    this.sequenceImages[1] = null;
                    this.sequenceImages[2] = null;
                    this.sequenceImages[3] = null;
                    this.sequenceImages[4] = null;
                    this.sequenceImages[5] = null;
                    this.leftImage = null;
                    this.rightImage = null;
                } catch (Exception e) {
                    System.out.println("there is a error when uninit Gplus Resource");
                }
                this.state = STATE_TITLE;
                break;
            }
            case STATE_SHOWLOGO: { // -4
                // Confirm stores 0 as int value 3 and turns sound on; cancel stores 1 and keeps it
                // off. State 3 reads value 3 again when the game ends.
                if (this.pendingCommand != null) {
                    if (this.pendingCommand == this.confirmCommand) {
                        GameData.setIntValue(3, 0);
                        if (this.soundController != null) {
                            this.soundController.setEnabled(true);
                            this.soundController.playMusic(13, 1);
                        }
                    } else if (this.pendingCommand == this.cancelCommand) {
                        GameData.setIntValue(3, 1);
                        if (this.soundController != null) {
                            this.soundController.setEnabled(false);
                        }
                    }
                }
                // With both commands cleared, the stored pendingCommand matches neither on later
                // frames, so the choice takes effect only once.
                this.confirmCommand = null;
                this.cancelCommand = null;
                try {
                    // Sleeps the row's delay on the loop thread, so a 40 ms row stays on screen at
                    // least 40 ms; the index advances only if the sleep returns normally.
                    Thread.sleep(this.sequenceSteps[currentSequenceIndex][6]);
                    ++currentSequenceIndex;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                if (currentSequenceIndex >= this.sequenceSteps.length) {
                    this.state = STATE_FADEOUT; // -5
                }
                break;
            }
            case STATE_SHOWMODELLOGO: { // -3
                if (displayMode == DISPLAY_MODE_GPLUS) {
                    this.canvas.registerCommand(this.confirmCommand);
                    this.canvas.registerCommand(this.cancelCommand);
                    // A command is checked only once per 1800 ms window: a choice made at 500 ms
                    // is acted on at about 1800 ms, and with no choice the timer restarts and
                    // keeps waiting.
                    this.stateTimer += delta;
                    if (this.stateTimer >= STATE_UNIT) { // 1800
                        this.stateTimer = 0;
                        if (this.pendingCommand != null) {
                            this.canvas.unregisterCommand(this.confirmCommand);
                            this.canvas.unregisterCommand(this.cancelCommand);
                            this.state = STATE_SHOWLOGO; // -4
                        }
                    }
                }
                break;
            }
            case STATE_SHOWIVE: { // -2
                if (displayMode == DISPLAY_MODE_GPLUS) {
                    this.stateTimer += delta;
                    if (this.stateTimer >= STATE_UNIT) { // 1800
                        this.stateTimer = 0;
                        this.state = STATE_SHOWMODELLOGO; // -3
                    }
                }
                break;
            }
            case STATE_INIT_GPLUS: { // -1
                if (displayMode == DISPLAY_MODE_GPLUS) {
                    if (this.titleImage == null) {
                        // Later passes through state -1 keep the title image already loaded, while
                        // the footer and commands are recreated each time.
                        this.titleImage = ResourceLoader.loadImage(3);
                    }
                    this.footerImage = ResourceLoader.loadImage(0);
                    this.confirmCommand = new Command(ResourceLoader.getString(9), Command.OK, 1);
                    this.cancelCommand = new Command(ResourceLoader.getString(10), Command.CANCEL, 1);

                    // If a load fails, the error is logged and the remaining images stay unloaded.
                    try {
                        this.centerImage = ResourceLoader.loadImage(2);
                        this.sequenceImages = new Image[6];
                        this.sequenceImages[0] = ResourceLoader.loadImage(4);
                        this.sequenceImages[1] = ResourceLoader.loadImage(5);
                        this.sequenceImages[2] = ResourceLoader.loadImage(6);
                        this.sequenceImages[3] = ResourceLoader.loadImage(7);
                        this.sequenceImages[4] = ResourceLoader.loadImage(8);
                        this.sequenceImages[5] = ResourceLoader.loadImage(9);
                        this.leftImage = ResourceLoader.loadImage(10);
                        this.rightImage = ResourceLoader.loadImage(11);
                    } catch (Exception e) {
                        System.out.println("there is a error when init gplus resource");
                    }
                }
                this.loadResources();
                if (displayMode == DISPLAY_MODE_GPLUS) {
                    this.state = STATE_SHOWIVE; // -2
                } else {
                    this.state = STATE_TITLE; // 2
                }
                // Runs the newly chosen state in the same frame, so state -2 starts its timer with
                // this frame's delta.
                repaint = this.updateState(delta, totalTime);
                break;
            }
            case STATE_TITLE: { // 2
                this.state = STATE_PLAYING;
                break;
            }
            case STATE_PLAYING: { // 3
                // After a pause during play, sound is held off on every frame until the game ends.
                if (!this.ready) {
                    this.soundController.setEnabled(false);
                }
                if (!this.updateGame(delta, totalTime)) {
                    if (!this.ready) {
                        if (GameData.getIntValue(3) == 0) {
                            this.soundController.setEnabled(true);
                        }
                        this.ready = true;
                    }
                    this.finishGame();
                    // Back to state -1 with gameRunning false and stage 0, so the next frame's
                    // pickScene returns the menu scene; this frame is not repainted.
                    this.state = STATE_INIT_GPLUS;
                    this.gameRunning = false;
                    repaint = false;
                    GameData.setStage(0);
                }
                break;
            }
            default: {
                break;
            }
        }
        return repaint;
    }
    
    /**
     * Seeds every slot with 40 ms and the sum with 320, so the first smoothed delta is 40 instead
     * of climbing from zero; runs on construction and on each scene switch.
     */
    protected final void resetTimers() {
        this.totalTime = 0;
        this.lastFrameTime = System.currentTimeMillis();
        this.frameIndex = 0;
        for (int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }
        this.smoothedDelta = 320;
    }
    
    /**
     * Stage 0 gives the menu, 1 the MIDlet itself, 2 the scores scene, and 4 requests exit. Every
     * other stage keeps the current scene.
     */
    private Screen pickScene() {
        // While the state machine owns the game, no scene is chosen, so run falls through to
        // updateState.
        if (this.gameRunning) {
            return null;
        }
        switch (GameData.getStage()) {
            case 0: {
                return this.menuScene;
            }
            case 1: {
                return this;
            }
            case 2: {
                return this.scoresScene;
            }
            case 3: {
                return this.currentScene;
            }
            case 4: {
                GameMIDlet.exitRequested = true;
                return null;
            }
            case 6: {
                return this.currentScene;
            }
            default: {
                return this.currentScene;
            }
        }
    }
}
