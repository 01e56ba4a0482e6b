import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Party extends GameMIDlet implements Screen {
    public static boolean quitRequested = false;
    public static boolean debugMode = false;
    public static boolean demoMode = false;
    public static int demoTimeMs = 180000;
    private static int demoPlayCount = 0;
    private boolean firstLaunch = true;
    private int[] levelScores;
    private static int[][] levelTable;
    private int splashPhase = -1;
    private int splashDeadline = -1;
    private boolean splashSkip = false;
    private boolean splashAbort = false;
    private boolean splashDirty = false;
    private int resumeMode = 0;
    private Command selectCommand;
    private Command backCommand;
    private Command exitCommand;
    private Command pauseCommand;
    private Command resumeCommand;
    private Command menuCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command continueCommand;
    private Command cancelCommand;
    private Command nextCommand;
    private Command skipCommand;
    private Command helpCommand;
    private Command buyCommand;
    private boolean soundOn = true;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private int[] slotStates;
    private int[] gridState;
    private int[] activeCount;
    private int boardWidth;
    private int boardHeight;
    private int rowCount;
    private int columnCount;
    private int cellSize;
    private boolean boardReady;
    private int lives = 3;
    private int cursorX;
    private int cursorY;
    private int cursorColumn;
    private int cursorRow;
    private int scrollX;
    private int scrollY;
    private int targetX;
    private int targetY;
    private int moveSpeed;
    private int moveTimer;
    private int[] pieceX;
    private int[] pieceY;
    private int[] pieceType;
    private int[] pieceState;
    private int dropOffset;
    private int dropSpeed;
    private int[] cellY;
    private int[] blockFlags;
    private int[] blockColors;
    private int comboCount;
    private String[] creditLines;
    private String[][] creditWrapped;
    private String[] hints;
    private int smallFontHeight;
    private int largeFontHeight;
    private int lineSpacing;
    private Font smallFont;
    private Font boldFont;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private String[][] itemDescriptions;
    private int itemIndex;
    private int itemScroll;
    private int itemCount;
    private boolean itemSelected;
    private int menuIndex;
    private int menuScroll;
    private int menuCount;
    private int menuTop;
    private int menuOffset = 0;
    private int tutorialStep = -1;
    private boolean gameLoaded = false;
    private int previousScreen;
    private int currentScreen;
    private boolean gameRunning;
    private int[] pointerPosition = new int[2];
    private int nextScreen;
    private int pauseSelection;
    private int menuFrame = 0;
    private int[] effectX;
    private int[] effectY;
    private int[] effectTimer;
    private boolean[] effectActive;
    private boolean soundMuted;
    private boolean vibrationOn;
    private int[] lastValuesA;
    private int[] lastValuesB;
    private Sprite[] tileSprites;
    private Sprite[] pieceSprites;
    private Sprite[] gemSprites;
    private Sprite[] effectSprites;
    private Sprite cursorSprite;
    private Sprite frameSprite;
    private Sprite[] digitSprites;
    private Sprite bonusSprite;
    private Sprite coinSprite;
    private Sprite chestSprite;
    private Sprite[] flowerSprites;
    private Sprite barnSprite;
    private Sprite[] birdSprites;
    private Sprite[] cloudSprites;
    private Sprite[] enemySprites;
    private Sprite[] cardSprites;
    private Sprite houseSprite;
    private Sprite flagSprite;
    private Sprite markerSprite;
    private Sprite[] dialogButtons;
    private Sprite[] topicButtons;
    private Sprite auraSprite;
    private Sprite confirmSprite;
    private Sprite hudSprite;
    private Sprite[] menuSprites;
    private Sprite bodySprite;
    private Sprite bgTile;
    private Sprite[] altSprites;
    private Sprite[] iconSprites;
    private Sprite[] arrowSprites;
    private Sprite[] starSprites;
    private Sprite[] leafSprites;
    private Sprite[] fruitSprites;
    private Sprite logoSprite;
    private Sprite titleSprite;
    private Sprite timerSprite;
    private Sprite scoreSprite;
    private Sprite levelSprite;
    private Sprite livesSprite;
    private Sprite[] bushSprites;
    private Sprite pauseSprite;
    private Sprite umbrellaSprite;
    private Sprite[] waterSprites;
    private Sprite sunSprite;
    private Sprite[] lilySprites;
    private int[] lilyX;
    private int[] lilyY;
    private int[] tileXs;
    private int[] tileYs;
    private int[] distances;
    private Sprite cloudSprite;
    private Sprite glowSprite;
    private Image[] tileImages;
    private Image[] barImages;
    private Image[] iconImages = new Image[4];
    private Image[] cornerImages;
    private Image backdropImage;
    private Image[] arrowImages;
    private Image dialogImage;
    private Image frameImage;
    private Image[] dotImages;
    private Image[] optionImages;
    private Image[] dialogButtonImages;
    private Image[] pointerImages;
    private Image[] starImages;
    private Image[] leafImages;
    private Image[] fruitImages;
    private Image aboutImage;
    private Image highlightImage;
    private Image arrowLeftImage;
    private Image arrowDownImage;
    private Image umbrellaImage;
    private Image levelImage;
    private Image glowImage;
    private Image starImage;
    private Image[] waterImages;
    private Image[] bushImages;
    private Image[] lilyImages;
    private Image backBuffer;
    private Image bgTileImage;
    private Image auraImage;
    private WorldState world;
    private int gameTime;
    private int elapsedTime;
    private int leftoverTime;
    private int timeStep = 13;
    private int[][] boardCells;
    private boolean musicOn = true;
    private boolean paused;
    private boolean gameOver;
    private int level;
    private int[][] levelGoals;
    private int[][][] tileLayers;
    private int[][] gemLayout;
    private int[] goalTypes = new int[6];
    private int[] goalTargets = new int[6];
    private int[] goalProgress = new int[6];
    private int goalCount;
    private boolean goalsReached;
    private int scoreMode;
    private int bonusCount;
    private int bonusTimer;
    private int bonusValue;
    private boolean chainActive;
    private boolean comboActive;
    private int[] levelHistory = new int[10];
    private int[] scoreHistory = new int[10];
    private int[] buttonX;
    private int[] buttonY;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean scoresDisabled = false;
    private static final char[] cheatCode;
    private int cheatProgress;
    private int splashLine;
    private String[] splashTitle;
    private String[][] splashPages;
    private int[] starX = new int[3];
    private int[] starY = new int[3];
    private int worldConfig;
    private int digitOffset;
    private String digits = "0123456789";
    private int[] digitWidths;
    private String[][] helpPages;
    private boolean helpVisible;
    private boolean aboutVisible;
    private int helpPage;
    private int helpScroll;
    private int helpLines;
    private boolean[][] unlockedLevels;
    private int cameraX;
    private int cameraY;
    private int cameraTargetX;
    private int cameraTargetY;
    private int shakeX;
    private int shakeY;
    private int[] particleX;
    private int[] particleY;
    private int currentScore;
    private int lastReportedScore;
    private int playTime;
    private int frameTime;
    private int lastFrameTime;
    private boolean upPressed;
    private boolean downPressed;
    private boolean firePressed;
    private int[][] splashFrames;
    private int splashTime;
    private boolean splashDone;
    private int splashFrame;
    private Sprite splashSprite;
    private int splashAlpha;
    private int[] splashVelX;
    private int[] splashVelY;
    private int[] splashAngles;
    private boolean transitioning;
    private int transitionStep;
    private int transitionTarget;
    private boolean hidden = false;
    private boolean needsRedraw = true;
    private boolean confirmPending;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int dialogSelection;
    private int dialogType;
    private boolean dialogOpen;
    private boolean dialogResult;
    private int messageTimer;
    private String message;
    private int messageX;
    private int messageY;
    private int messageWidth;
    private int[] rewardValues;
    private Sprite[][] sceneSprites;
    private Sprite[][] sceneShadows;
    private int[] sceneX;
    private int[] sceneY;
    private int[][] pathX;
    private int[][] pathY;
    private int[][] pathSteps;
    private int[][] pathTimes;
    private int[][] pathTargets;
    private int pathIndex;
    private int pathCount;
    private int pathLength;
    private String[] shopNames;
    private String[] shopDescriptions;
    private int shopIndex;
    private int[] shopPrices;
    private int[] shopItems;
    private static final int[] directionDx;
    private static final int[] edgeIndices;
    private static final int[] bandTypes;
    private static int[][] optionsTable;
    private static final int[][] rewardTable;
    private static final int[][] itemTable;
    private static final int[][] toolTable;
    private static final int[][] decorTable;
    private int[][] decorChoices;
    private static final int[][] itemInfoTable;
    private static final int[][] bonusTable;
    private static final int[][][] prizeTable;
    private boolean restartPending = false;

    static {
        int[] scoreSteps = {30, 80, 300, 800, 2500};
        levelTable = new int[][]{{128, 2}, {126, 2}, {127, 2}, {3, 2}};
        cheatCode = "72789626".toCharArray();
        directionDx = new int[]{-16, 0, 0, 0, 0, -16, 16, 0, 0, 0, 0, 16, 0, -16, 0, 0, 16, 0};
        edgeIndices = new int[]{0, 1, 1, 2, 2, 3, 3, 0, 5, 0, 5, 1, 5, 2, 5, 3, 4, 0, 4, 1, 4, 2, 4, 3};
        bandTypes = new int[]{0, 1, 1, 0, 1};
        optionsTable = new int[][]{{29, 75}, {30, 76}, {31, 77}, {32, 78}, {33, 79}, {34, 80}};
        rewardTable = new int[][]{{0, 55}, {16, 71}, {12, 67}, {9, 64}, {6, 61}, {3, 58}, {1000, 126}};
        itemTable = new int[][]{{0, 55}, {1, 56}, {2, 57}, {16, 71}, {17, 72}, {18, 73}, {19, 74}, {12, 67}, {13, 68},
                {14, 69}, {15, 70}, {9, 64}, {10, 65}, {11, 66}, {6, 61}, {7, 62}, {8, 63}, {3, 58}, {4, 59}, {5, 60}};
        toolTable = new int[][]{{39, 81}, {40, 82}, {35, 83}};
        decorTable = new int[][]{{41, 84}, {42, 85}, {43, 86}, {20, 87}, {22, 89}, {21, 88}};
        itemInfoTable = new int[][]{{0, 190, 48}, {4, 175, 49}, {2, 193, 50}, {1, 178, 51}, {3, 184, 53}, {5, 187, 52},
                {6, 181, 54}};
        bonusTable = new int[][]{{0, 41}, {1, 46}, {3, 22}, {4, 43}, {5, 19}};
        prizeTable = new int[][][]{{{9, 64, 100}, {6, 61, 200}, {5, 60, 400}, {1000, 126, 800}},
                {{7, 62, 100}, {10, 65, 400}, {3, 58, 1000}, {1001, 127, 2000}},
                {{8, 63, 200}, {4, 59, 800}, {11, 66, 2000}, {38, 53, 4000}}};
    }

    public Party() {
        String demoProperty = GameMIDlet.getInstance().getAppProperty("DChoc-Demo");
        Settings.setFlag(10, 1);
        // Demo mode comes from the DChoc-Demo application property or from the static flag. Flag
        // 10 ends as 1 in the full game and 0 in demo.
        if (demoProperty != null || demoMode) {
            demoMode = true;
            Settings.setFlag(10, 0);
            if (GameMIDlet.getInstance().getAppProperty("DChoc-Demo-Time") != null) {
                // A non-numeric DChoc-Demo-Time value throws NumberFormatException out of the
                // constructor.
                demoTimeMs = Integer.parseInt(GameMIDlet.getInstance().getAppProperty("DChoc-Demo-Time"));
            }
            if (GameMIDlet.getInstance().getAppProperty("DChoc-Demo-Tries") != null) {
                Integer.parseInt(GameMIDlet.getInstance().getAppProperty("DChoc-Demo-Tries"));
            }
            try {
                DataInputStream stream;
                // A null stream is treated like a missing record store, and demoPlayCount keeps
                // its current value. Any other read failure is ignored the same way.
                if ((stream = Settings.openRecord("Party_Demo_RMS")) == null) {
                    throw new RecordStoreNotFoundException();
                }
                demoPlayCount = stream.readInt();
                Settings.closeRecord();
            } catch (RecordStoreNotFoundException e1) {} catch (Exception e1) {}
        }
        // MIDP constants: proportional face, plain style, small size. The bold font below is
        // proportional, bold, medium.
        smallFont = Font.getFont(32, 0, 8);
        boldFont = Font.getFont(32, 1, 0);
        digitWidths = new int[10];
        // Width of each digit 0-9 in the small font, indexed by digit value.
        for (int i1 = 0; i1 < 10; i1++) {
            digitWidths[i1] = smallFont.charWidth(digits.charAt(i1));
        }
        smallFontHeight = smallFont.getHeight();
        largeFontHeight = boldFont.getHeight();
        buttonX = new int[4];
        buttonY = new int[4];
        loadImages();
        try {
            if (false) {
                throw (IOException) null;
            }
            Sprite.loadAll();
        } catch (IOException e1) {}
        resetBoard();
        initMenus();
        // every decor entry except id 43
        int length = decorTable.length;
        // One slot fewer because exactly one entry has id 43. A table with no 43 would overflow
        // decorChoices, and two 43s would leave the last slot null.
        length--;
        decorChoices = new int[length][];
        int i1 = 0;
        for (int i2 = 0; i2 < decorTable.length; i2++) {
            if (decorTable[i2][0] != 43) {
                // Rows are copied element by element, so decorChoices shares no arrays with
                // decorTable.
                decorChoices[i1] = new int[decorTable[i2].length];
                for (int i3 = 0; i3 < decorChoices[i1].length; i3++) {
                    decorChoices[i1][i3] = decorTable[i2][i3];
                }
                i1++;
            }
        }
        // Setting 12 is the inverse of musicOn: 0 when music is on, 1 when it is off.
        if (musicOn) {
            Settings.setValue(12, 0);
        } else {
            Settings.setValue(12, 1);
        }
        NumberFormatter.setSeparator(Resources.getText(9).charAt(0));
        TextWrapper.init();
    }

    // Renders 16 frames morphing from one outline to another, each into a 176x208 mask.
    private int[][] buildMorphFrames(int[] points, int[] triangles, int[] from, int[] to, int startScale, int unused) {
        int[][] frames = new int[16][];
        for (int frame = 0; frame < 16; frame++) {
            // Progress is fixed point with 256 as 1.0. Frame 0 gives 0, frame 7 gives 1792/15 =
            // 119, and frame 15 gives 256, so the last frame lands exactly on the target outline.
            int progress = (frame << 8) / 15;
            for (int k = 0; k < points.length; k++) {
                // Overwrites the caller's points array with the interpolated outline, stored as
                // interleaved x,y pairs. The from, to and points arrays must share one length.
                points[k] = from[k] + ((to[k] - from[k]) * progress >> 8);
            }
            // Scale also runs in 1/256 units and moves toward 128, which is half size. A
            // startScale of 768 shrinks from 3x to 0.5x, while 128 keeps every frame at half size.
            int scale = startScale + ((128 - startScale) * progress >> 8);
            // One int per pixel of a 176x208 mask (176 * 208 = 36608). A fresh mask is made per
            // frame, so triangles from earlier frames do not accumulate.
            int[] mask = new int[36608];
            // Entries beyond the last full group of three are ignored.
            for (int tri = 0; tri < triangles.length / 3; tri++) {
                int v0 = triangles[tri * 3];
                int v1 = triangles[tri * 3 + 1];
                int v2 = triangles[tri * 3 + 2];
                // Vertex v's x sits at index 2v and its y at 2v+1.
                fillTriangle(mask, 176, 208, points[v0 << 1] * scale >> 8, points[(v0 << 1) + 1] * scale >> 8, points[v1 << 1] * scale >> 8,
                        points[(v1 << 1) + 1] * scale >> 8, points[v2 << 1] * scale >> 8, points[(v2 << 1) + 1] * scale >> 8);
            }
            frames[frame] = packMask(mask, 176, 208, -1);
        }
        return frames;
    }

    private void restartGame() {
        // Cleared before the reset, so onShow and onHide, which pause a running game, treat the
        // game as stopped meanwhile.
        gameRunning = false;
        resumeMode = 2;
        resetBoard();
        stopSounds();
        resetLevel();
        submitScores(false);
        updateCommands();
        startGame();
    }

    private void loadGame() {
        // Same ids as the first column of optionsTable.
        int[] toolIds = {29, 30, 31, 32, 33, 34};
        // The current time, truncated to int, seeds the world.
        world = new WorldState((int) System.currentTimeMillis(), toolIds);
        try {
            DataInputStream stream = Resources.openStream(612);
            worldConfig = WorldState.readConfig(stream);
            stream.close();
        } catch (IOException e1) {}
        Resources.release(-1);
        itemDescriptions = new String[itemInfoTable.length][];
        for (int i1 = 0; i1 < itemInfoTable.length; i1++) {
            // Descriptions wrap to 80% of the screen width, e.g. 176 * 8 / 10 = 140 pixels.
            itemDescriptions[i1] = TextWrapper.wrap(Resources.getText(itemInfoTable[i1][2]), (screenWidth << 3) / 10, boldFont);
        }
        if (level >= 10) {
            world.unlockExtras();
        }
        // Set last, so checkDemoTime only acts once the world and the descriptions exist.
        gameLoaded = true;
    }

    protected final void onShow() {
        // A pending quit request is consumed once and turns this show into a full restart.
        if (quitRequested) {
            quitRequested = false;
            restartGame();
            return;
        }
        // In demo mode, screen 14 ignores show and hide events.
        if (demoMode && currentScreen == 14) {
            return;
        }
        if (gameRunning) {
            hidden = false;
            // Screen 6 is the one pauseGame sets, so a game already on it is left as is.
            if (currentScreen != 6) {
                pauseGame();
                return;
            }
        } else {
            updateCommands();
        }
    }

    protected final void onHide() {
        if (demoMode && currentScreen == 14) {
            return;
        }
        if (gameRunning) {
            pauseGame();
            return;
        }
        // A level-0 tutorial still at step 0 is reset to -1 when hidden outside play.
        if (tutorialStep == 0 && level == 0) {
            tutorialStep = -1;
        }
        hidden = true;
        resumeMode = 2;
    }

    private void pauseGame() {
        pauseSelection = 0;
        setScreen(6);
        updateCommands();
    }

    protected final void checkDemoTime() {
        if (demoMode && gameLoaded) {
            checkDemoExpired();
        }
    }

    protected final void onExit() {
        stopSounds();
    }

    private void submitScores(boolean skipPlayTime) {
        // The timed report needs tracking on, scores enabled, playTime above 120000 and
        // skipPlayTime false. Only this report resets playTime and lastReportedScore.
        if (Settings.trackingEnabled && !scoresDisabled && playTime > 120000 && !skipPlayTime) {
            currentScore = world.getScore();
            int gained;
            // Score gained since the last timed report, scaled by 200/208 and floored at 0. For
            // example, 1040 points give 1000.
            if ((gained = (currentScore - lastReportedScore) * 200 / 208) < 0) {
                gained = 0;
            }
            int[] values;
            (values = new int[1])[0] = playTime / 450 - 7 * playTime / (3600 + gained * 24);
            scoreBoard.report(-1, values);
            lastReportedScore = currentScore;
            playTime = 0;
        }
        // Runs on every call unless scores are disabled, even when skipPlayTime is true.
        if (!scoresDisabled) {
            scoreBoard.report(scoreMode, new int[]{world.getScore()});
            int total = 0;
            // Sums entry 0 of the first three statistics and reports the total under id 3.
            for (int i2 = 0; i2 < 3; i2++) {
                total += Statistics.get(i2)[0];
            }
            scoreBoard.report(3, new int[]{total});
        }
    }

    protected final void initSplash() {
        splashSprite = new Sprite(0, 268);
        splashSprite.setFrame(0);
        int[][] points;
        // Both outline arrays are sized from frame 0's point count, so frame 1 must not have more
        // points than frame 0.
        int[] startOutline = new int[(points = splashSprite.getPoints()).length << 1];
        int[] endOutline = new int[points.length << 1];
        int i1 = 0;
        for (int i2 = 0; i2 < points.length; i2++) {
            // Columns 1 and 2 of each point row are taken as x and y and shifted by (150, 201)
            // into mask coordinates.
            startOutline[i1++] = points[i2][1] + 150;
            startOutline[i1++] = points[i2][2] + 201;
        }
        splashSprite.setFrame(1);
        int[][] endPoints = splashSprite.getPoints();
        int i2 = 0;
        for (int i3 = 0; i3 < endPoints.length; i3++) {
            endOutline[i2++] = endPoints[i3][1] + 150;
            endOutline[i2++] = endPoints[i3][2] + 201;
        }
        splashVelX = new int[16];
        splashVelY = new int[16];
        splashAngles = new int[16];
        for (int i3 = 0; i3 < 16; i3++) {
            // Spreads the 16 angles evenly in steps of 2048/16 = 128, so entry 5 starts at 640.
            splashAngles[i3] = (i3 << 11) / 16;
        }
        // Velocities are 16.16 fixed point, where 65536 is one unit.
        splashVelX[0] = -65536;
        splashVelY[0] = 65536;
        splashVelX[1] = 0;
        splashVelY[1] = 65536;
        splashVelX[2] = 65536;
        splashVelY[2] = 65536;
        splashVelX[3] = -65536;
        splashVelY[3] = -65536;
        splashVelX[4] = 0;
        splashVelY[4] = -65536;
        splashVelX[5] = 65536;
        splashVelX[6] = -65536;
        splashVelY[6] = 0;
        splashVelX[7] = 65536;
        splashVelY[7] = 0;
        // vertex index triples of the outline's triangles
        int[] triangles = {0, 1, 68, 0, 1, 67, 67, 66, 1, 66, 65, 1, 65, 64, 63, 65, 1, 2, 65, 63, 62, 65, 62, 61, 65, 2, 61,
                2, 61, 3, 3, 61, 60, 60, 59, 3, 3, 4, 59, 4, 5, 59, 59, 5, 58, 52, 53, 51, 53, 51, 50, 53, 49, 50, 53,
                54, 49, 49, 48, 54, 54, 48, 47, 47, 55, 54, 47, 46, 55, 55, 56, 46, 57, 56, 46, 57, 46, 45, 6, 5, 7, 5,
                58, 7, 57, 45, 43, 45, 44, 43, 58, 57, 7, 57, 43, 7, 7, 43, 42, 7, 8, 42, 42, 41, 8, 41, 40, 8, 8, 9,
                40, 40, 39, 9, 9, 21, 39, 39, 29, 21, 21, 22, 29, 29, 28, 22, 28, 27, 22, 27, 26, 22, 22, 23, 26, 26,
                25, 24, 23, 24, 26, 9, 21, 20, 9, 10, 20, 20, 19, 10, 10, 11, 19, 11, 12, 19, 12, 13, 19, 19, 18, 13,
                18, 17, 13, 13, 14, 17, 14, 15, 16, 14, 16, 17, 39, 30, 29, 39, 38, 30, 38, 37, 30, 30, 31, 37, 31, 32,
                37, 37, 32, 36, 36, 35, 32, 32, 35, 33, 33, 34, 35};
        int[] workPoints = new int[startOutline.length];
        splashFrames = buildMorphFrames(workPoints, triangles, startOutline, endOutline, 128, 128);
        buildMorphFrames(workPoints, triangles, startOutline, startOutline, 768, 128);
    }

    protected final void releaseSplash() {
        splashPages = null;
        splashTitle = null;
        splashFrames = null;
        resourceCache.release(14, -1);
    }

    protected final boolean updateSplash(int delta, int time) {
        boolean running = true;
        // Phase -1 arms the deadline at the current time. Phase 0 tests with a strict less-than,
        // so the title is built no earlier than the next call.
        if (splashPhase == -1) {
            this.splashDeadline = time;
            splashPhase = 0;
            splashDirty = true;
        }
        // The phase blocks are separate ifs, not else-ifs, so a phase entered in this call also
        // runs its own block in the same call.
        if (splashPhase == 0) {
            splashSkip = false;
            if (this.splashDeadline < time || splashSkip) {
                splashSkip = false;
                this.splashDeadline = time + 2000;
                splashTitle = TextWrapper.wrap(Resources.getText(129), screenWidth - 30, boldFont);
                // Page height leaves a 45-pixel margin plus the wrapped title's lines. Text is
                // wrapped 30 pixels narrower than the screen.
                int pageHeight = screenHeight - 45 - boldFont.getHeight() * splashTitle.length;
                splashPages = TextWrapper.paginate(Resources.getText(130), pageHeight, screenWidth - 30, smallFont);
                splashLine = 0;
                splashPhase = 1;
            }
            splashDirty = true;
        }
        if (splashPhase == 1) {
            if (this.splashDeadline < time || splashSkip) {
                // Each page stays for 2000 time units unless skipped. After the last page, the
                // skip command is added for phase 2.
                splashLine++;
                this.splashDeadline = time + 2000;
                if (splashLine >= splashPages.length) {
                    splashSkip = false;
                    this.splashDeadline = time + 3000;
                    splashPhase = 2;
                    skipCommand = new Command(Resources.getText(45), 4, 1);
                    canvas.addCommand(skipCommand);
                }
            }
            splashDirty = true;
        }
        if (splashPhase == 2) {
            // spin direction flips every four seconds
            int direction = splashTime % 8000 > 4000 ? 65536 : -65536;
            for (int i3 = 0; i3 < 16; i3++) {
                // Adds exactly plus or minus delta, since direction is 65536 with a sign and the
                // product is shifted down by 16. For example, delta 40 turns each angle by 40
                // units.
                splashAngles[i3] += delta * direction >> 16;
                // Angles stay within 1..2048. A single wrap per step is enough only while delta
                // stays below 2048.
                if (splashAngles[i3] > 2048) {
                    splashAngles[i3] -= 2048;
                }
                if (splashAngles[i3] <= 0) {
                    splashAngles[i3] += 2048;
                }
            }
            splashDirty = true;
            splashTime += delta;
            // Finishes once splashTime reaches 18000 or on abort. The phase is reset to -1 so a
            // later call starts over, and the skip command added on entering phase 2 is removed.
            if (splashTime >= 18000 || splashAbort) {
                splashPhase = -1;
                running = false;
                splashAbort = false;
                canvas.removeCommand(skipCommand);
            }
        }
        return running;
    }
}
