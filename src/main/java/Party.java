/*
 * Runs a management game as one scene class. It shows a timed splash with a morphing outline, then
 * a slot select screen for the three difficulties and a staged loading bar. After that comes a
 * scrolling isometric room whose units, HUD, action bar, shop menus, pause menu, dialogs and
 * bonus-wheel round are all driven by one WorldState. Keys and soft commands only record intent in
 * pendingAction, moveX and moveY; tick consumes that intent each frame and branches on
 * screenState, and paintScreen branches on the same value to draw. The room is painted once into
 * backBuffer and later frames copy or scroll it, so anything that changes the room sets
 * bufferDirty. Each difficulty slot is saved to its own record store after every world turn, and
 * pendingExit tells applyPendingStage how to hand control back to the surrounding menu.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Party extends GameMIDlet implements Screen {

    /**
     * Set by the menu command and by the quit row of the pause menu. resetGame reads it, clears it
     * and restarts the game through restartGame. It is static, so the request lives on the class
     * rather than on one instance.
     */
    public static boolean quitRequested = false;
    /**
     * Raised by the help command, both directly and through the help row of the pause menu. It is
     * public and static, so code outside this instance can see the request.
     */
    public static boolean helpScreen = false;
    /**
     * Becomes true when the descriptor carries the demo property. If it is already true before
     * construction, the constructor keeps demo mode on even without that property, and the demo
     * time and tries are still read.
     */
    public static boolean demoMode = false;
    /**
     * Demo time limit in milliseconds; 180000 is three minutes. In demo mode the constructor
     * replaces it with the descriptor's demo time property when that property is present.
     */
    public static int demoTimeMs = 180000;
    /**
     * Number of games started in demo mode, kept across runs in the record store Party_Demo_RMS.
     * startSlot raises it before each start, and the demo ends once it is greater than demoTries,
     * so with three tries the fourth start goes to the buy screen.
     */
    private static int demoPlayCount = 0;
    /** Games a demo may start; a descriptor without DChoc-Demo-Tries sets no limit. */
    private static int demoTries = Integer.MAX_VALUE;
    private boolean firstLaunch = true;
    private int[] polygonX;
    /**
     * Four two-entry rows. getScoreTables returns this same array, so a caller that changes it
     * changes the table for every instance.
     */
    private static int[][] scoreTables;
    /**
     * Splash state shared by updateGame and paintPlaying: -1 not begun, 0 a white first wait, 1
     * the paged instructions, 2 the spinning intro. Ending phase 2 sets it back to -1.
     */
    private int splashPhase = -1;
    /**
     * Value of updateGame's time argument after which the current splash step moves on. Each
     * instruction page gets 2000 more, and the move into phase 2 gets 3000.
     */
    private int splashDeadline = -1;
    private boolean splashSkip = false;
    /**
     * Set by the skip command in commandAction. updateGame ends phase 2 on its next call and
     * clears the flag again.
     */
    private boolean splashAbort = false;
    /**
     * Set by updateGame whenever a splash phase ran and cleared by paintPlaying after it drew. A
     * repaint without a tick in between therefore draws nothing new.
     */
    private boolean splashDirty = false;
    /**
     * Request read once by applyPendingStage: 1 and 2 advance menuScene to that stage, 4 sets
     * GameData stage 2, and 3 makes paintScreen return without drawing. Whatever the value, it is
     * cleared after use.
     */
    private int pendingExit = 0;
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
    /**
     * Ascending band boundaries; the last entry is the total band width used for tiling.
     */
	// x positions where the wall segments of the scene start and end
    private static int[] columnOffsets;
    /**
     * Vertical positions of four coins inside the coin box, as fractions of the box height where
     * 65536 is the bottom. advanceVisuals lowers them, and any that drops below 0 starts again at
     * 65536.
     */
    private int[] slotStates;
    /**
     * Nine countdowns lowered by delta each tick and refilled with a random 0 to 255 whenever they
     * drop below zero.
     */
    private int[] gridState;
    /**
     * Active sprite count of each of the three bonus-round groups. Entries 0 to count - 1 of
     * activeSprites and of the sprite position arrays are the ones in use.
     */
    private int[] activeCount;
    /**
     * x offset from the avatar sprite's origin to its first collision box; the diamond grid of
     * floor cards is laid out from this point.
     */
    private int boardWidth;
    private int boardHeight;
    private int rowCount;
    private int columnCount;
    private int cellSize;
    private boolean shaking;
    /**
     * Number of beam pairs drawHalo spreads evenly around a full turn. It is also a divisor there,
     * so it must stay above 0.
     */
    private int lives = 3;
    /**
     * Horizontal scroll of the room: 0 at rest, down to screenWidth minus the back buffer's width.
     * Every scene sprite is drawn relative to it.
     */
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
    /**
     * Height of the spare stack in spareSprites for each group. spawnSprite pops from the top of
     * that stack and removeSprite pushes back onto it.
     */
    private int[] spareCount;
    private int[] rowBlockFlags;
    private int[] rowBlockColors;
    private int comboCount;
    private String[] creditLines;
    private String[][] creditWrapped;
    private String[] hints;
    private int lineHeight;
    private int headerHeight;
    private int lineSpacing;
    private Font smallFont;
    private Font titleFont;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    /**
     * Wrapped description of each cardTable row, 80 percent of the screen wide, printed under the
     * action bar for the centred card.
     */
    private String[][] cardTexts;
    private int itemIndex;
    private int itemScroll;
    private int itemCount;
    private boolean itemSelected;
    private int menuIndex;
    private int menuScroll;
    private int menuCount;
    private int menuTop;
    private int menuOffset = 0;
    /**
     * Tutorial step: -1 before the how-to-play pages, 0 while they are shown on the select screen,
     * 1 once a slot has started.
     */
    private int currentScreen = -1;
    private boolean gameLoaded = false;
    private int previousScreen;
    /**
     * Main state that tick, paintScreen, keyPressed and updateCommands all branch on: 1 play, 2 to
     * 5 shop menus, 6 pause menu, 7 select screen, 8 and 13 dialogs, 10 bonus round, 11 loading,
     * 12 missions list, 14 demo buy screen.
     */
    private int screenState;
    /**
     * True from the end of loading until restartGame or the end of the party. resetGame, onPause
     * and updateTempo treat the game as stopped while it is false.
     */
    private boolean gameRunning;
    private int[] pointerPosition = new int[2];
    private int nextScreen;
    private int menuFrame = 0;
    private boolean[] effectActive;
    private boolean soundMuted;
    private boolean vibrationOn;
    private int[] lastValuesA;
    private int[] lastValuesB;
    private SpriteAnimation[] tileSprites;
    private SpriteAnimation[] pieceSprites;
    private SpriteAnimation[] gemSprites;
    private SpriteAnimation[] effectSprites;
    private SpriteAnimation cursorSprite;
    private SpriteAnimation frameSprite;
    private SpriteAnimation[] digitSprites;
    private SpriteAnimation bonusSprite;
    private SpriteAnimation coinSprite;
    private SpriteAnimation chestSprite;
    private SpriteAnimation[] flowerSprites;
    private SpriteAnimation barnSprite;
    private SpriteAnimation[] birdSprites;
    private SpriteAnimation[] cloudSprites;
    private SpriteAnimation[] enemySprites;
    private SpriteAnimation[] cardSprites;
    private SpriteAnimation houseSprite;
    private SpriteAnimation flagSprite;
    private SpriteAnimation markerSprite;
    private SpriteAnimation[] dialogButtons;
    private SpriteAnimation[] topicButtons;
    private SpriteAnimation auraSprite;
    private SpriteAnimation confirmSprite;
    private SpriteAnimation hudSprite;
    private SpriteAnimation[] menuSprites;
    private SpriteAnimation bodySprite;
    private SpriteAnimation bgTile;
    private SpriteAnimation[] altSprites;
    private SpriteAnimation[] iconSprites;
    private SpriteAnimation[] arrowSprites;
    private SpriteAnimation[] starSprites;
    private SpriteAnimation[] leafSprites;
    private SpriteAnimation[] fruitSprites;
    private SpriteAnimation logoSprite;
    private SpriteAnimation titleSprite;
    private SpriteAnimation timerSprite;
    private SpriteAnimation scoreSprite;
    private SpriteAnimation levelSprite;
    private SpriteAnimation livesSprite;
    private SpriteAnimation[] bushSprites;
    private SpriteAnimation pauseSprite;
    private SpriteAnimation umbrellaSprite;
    private SpriteAnimation[] waterSprites;
    private SpriteAnimation sunSprite;
    private SpriteAnimation[] lilySprites;
    private int[] lilyX;
    private int[] lilyY;
    private int[] tileXs;
    private int[] tileYs;
    private int[] distances;
    private SpriteAnimation cloudSprite;
    private SpriteAnimation glowSprite;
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
    /**
     * Off-screen image that paintGameBoard paints the room into. prepareLayout makes it at least
     * 240 wide and 320 high plus the HUD strip, so on smaller screens the room can scroll.
     */
    private Image backBuffer;
    private Image bgTileImage;
    private Image auraImage;
    private WorldState gameState;
    private int gameTime;
    private int elapsedTime;
    private int leftoverTime;
    private int timeStep = 13;
    private int[][] boardCells;
    /**
     * Mirrored into setting 12 as its inverse. onSceneReady reads the setting back, and
     * choosePauseEntry toggles the field and the setting together.
     */
    private boolean effectsOn = true;
    private boolean paused;
    private boolean gameOver;
    /**
     * Missions won across all slots. The options card unlocks at 7, most other cards at 10, and
     * loadWorld lifts the world's caps at 10. loadProgress keeps the highest saved value, so it
     * never drops.
     */
    private int playerLevel;
    private int[][] levelGoals;
    private int[][][] tileLayers;
    private int[][] gemLayout;
    private int[] goalTypes = new int[6];
    private int[] goalTargets = new int[6];
    private int[] goalProgress = new int[6];
    private int goalCount;
    private boolean goalsReached;
    /**
     * Both the difficulty and the save slot number, 0 to 2. It picks the record store, the mission
     * list, and the sprite and image sets that loadAssets loads.
     */
    private int difficulty;
    /**
     * Venues bought, 0 to 2. On the select screen a slot whose difficulty is above this value is
     * drawn red and cannot be started.
     */
    private int venuesBought;
    /**
     * Counted down in advanceEffects. While it is positive, cloud sprite 1 and the small sprite on
     * that cloud's first box replace the usual cloud.
     */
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
	// key codes that have to be typed in order to enable the cheat mode
    private static final char[] cheatCode;
    /**
     * Index into cheatCode of the next key expected. A wrong key sets it back to 0, and the full
     * sequence resets it after enabling the cheat.
     */
    private int cheatProgress;
    private int splashLine;
    private String[] splashTitle;
    private String[][] splashPages;
    private int[] starX = new int[3];
    private int[] starY = new int[3];
    /**
     * Byte offset in resource 612 where the per-slot starting states begin, read from its header
     * by loadWorld. readState is always called after skipping this many bytes.
     */
    private int fileOffset;
    private int digitOffset;
    private String digits = "0123456789";
    /**
     * Width in smallFont of each digit 0 to 9. drawMenu uses the width of 0 to place the coin icon
     * to the left of a mission's stress level.
     */
    private int[] digitWidths;
    private String[][] helpPages;
    private boolean helpVisible;
    private boolean aboutVisible;
    private int helpPage;
    private int helpScroll;
    private int helpLineCount;
    /**
     * Missions won per slot: three slots of four missions. Each slot's row is written to its
     * record store and read back by loadProgress.
     */
    private boolean[][] missionsWon = new boolean[3][4];
    private int cameraX;
    private int cameraY;
    private int cameraTargetX;
    private int cameraTargetY;
    private int shakeX;
    private int shakeY;
    private int[] particleX;
    private int[] particleY;
    /**
     * Cash at the last play-time report; the next report counts only the cash gained since then.
     */
    private int currentScore;
    private int lastReportedScore;
    /**
     * Milliseconds of play since the last play-time report. submitScores reports only once this is
     * above 120000, and then resets it to 0.
     */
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
    private SpriteAnimation splashSprite;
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
    private SpriteAnimation[][] sceneSprites;
    private SpriteAnimation[][] sceneShadows;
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
    /**
     * Six vertices as x, y, z triples, each at plus or minus 16 on one axis. paintScreen rotates
     * and projects them into the wireframe above the unit 3 head.
     */
    private static final int[] directionDx;
    /**
     * Pairs of vertex indices into directionDx, twelve edges in all. Four join the ring vertices 0
     * to 3 in order, four join each ring vertex to vertex 5, and four join each to vertex 4.
     */
    private static final int[] edgeIndices;
	// 0: the wall segment rises to the right, 1: it falls to the right
    private static final int[] bandTypes;
    /**
     * Rows of unit id and name string id for the options menu, screenState 4. loadWorld passes the
     * same six ids, 29 to 34, to the world as its tool ids.
     */
    private static int[][] optionsTable;
    /**
     * Shop rows for menu 2, as base unit id and name string id. showMenu copies them and moves
     * each id on to the next tier the player can buy. Id 1000 is the venue row.
     */
    private static final int[][] rewardTable;
    private static final int[][] itemTable;
    /**
     * Rows of unit id and name string id for the tools menu, screenState 3.
     */
    private static final int[][] toolTable;
    /**
     * Rows of unit id and name string id. The constructor copies every row except id 43 into
     * decorChoices, which menu 5 lists.
     */
    private static final int[][] decorTable;
    private int[][] decorChoices;
    /**
     * One row per action-bar card: the card type that chooseCard acts on, the sprite id for
     * menuSprites, and the string id of its description.
     */
    private static final int[][] cardTable;
    /**
     * Pause-menu rows of entry id and name string id. choosePauseEntry treats id 0 as resume, 1 as
     * help, 3 as music, 4 as effects and any other as quit.
     */
    private static final int[][] bonusTable;
    /**
     * Missions per difficulty, four each, as wanted unit id, name string id and the stress level
     * that opens the mission. Ids of 1000 and above are venues.
     */
    private static final int[][][] missionTable;
    private boolean restartPending = false;

    static {
        int[] scoreSteps = {30, 80, 300, 800, 2500};
        scoreTables = new int[][]{{128, 2}, {126, 2}, {127, 2}, {3, 2}};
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
        cardTable = new int[][]{{0, 190, 48}, {4, 175, 49}, {2, 193, 50}, {1, 178, 51}, {3, 184, 53}, {5, 187, 52},
                {6, 181, 54}};
        bonusTable = new int[][]{{0, 41}, {1, 46}, {3, 22}, {4, 43}, {5, 19}};
        // For difficulty 0, mission 0 asks for unit 9 once stress reaches 100, and mission 3 asks
        // for venue 1000 at 800. Stress needs rise within each row.
        missionTable = new int[][][]{{{9, 64, 100}, {6, 61, 200}, {5, 60, 400}, {1000, 126, 800}},
                {{7, 62, 100}, {10, 65, 400}, {3, 58, 1000}, {1001, 127, 2000}},
                {{8, 63, 200}, {4, 59, 800}, {11, 66, 2000}, {38, 53, 4000}}};
    }

    /**
     * Reads the demo settings from the descriptor, measures the fonts, builds the lookup tables
     * and menu images, and copies the decor rows. The select screen and play both rely on all of
     * these before onEnter runs.
     */
    public Party() {
        String demoProperty = GameMIDlet.getInstance().getAppProperty("DChoc-Demo");
        // Flag 10 is 1 for the full game and is set to 0 as soon as demo mode is found on.
        GameData.setFlagValue(10, 1);
        if (demoProperty != null || demoMode) {
            demoMode = true;
            GameData.setFlagValue(10, 0);
            if (GameMIDlet.getInstance().getAppProperty("DChoc-Demo-Time") != null) {
                // Integer.parseInt throws NumberFormatException on a value that is not a decimal
                // number, and nothing in the constructor catches it. The same holds for the tries
                // property below.
                demoTimeMs = Integer.parseInt(GameMIDlet.getInstance().getAppProperty("DChoc-Demo-Time"));
            }
            if (GameMIDlet.getInstance().getAppProperty("DChoc-Demo-Tries") != null) {
                demoTries = Integer.parseInt(GameMIDlet.getInstance().getAppProperty("DChoc-Demo-Tries"));
            }
            // A demo store that does not exist yet gives a null reader, which is turned into
            // RecordStoreNotFoundException. Any failure here leaves demoPlayCount at its current
            // value.
            try {
                DataInputStream stream;
                if ((stream = GameData.openReader("Party_Demo_RMS")) == null) {
                    throw new RecordStoreNotFoundException();
                }
                demoPlayCount = stream.readInt();
                GameData.flushRecordStore();
            } catch (RecordStoreNotFoundException e1) {} catch (Exception e1) {}
        }
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        digitWidths = new int[10];
        for (int i1 = 0; i1 < 10; i1++) {
            digitWidths[i1] = smallFont.charWidth(digits.charAt(i1));
        }
        lineHeight = smallFont.getHeight();
        headerHeight = titleFont.getHeight();
        buttonX = new int[4];
        buttonY = new int[4];
        try {
            SpriteAnimation.loadResources();
        } catch (IOException e1) {}
        // initTables fills sineTable, which sin and cos index. It has to run before any drawing or
        // shape building, including loadMenuResources just below.
        initTables();
        loadMenuResources();
        // every decor entry except id 43
        int length = decorTable.length;
        // The copy is one row shorter than decorTable, so decorTable must hold id 43 exactly once;
        // the loop writes one row for every other id in table order.
        length--;
        decorChoices = new int[length][];
        int i1 = 0;
        for (int i2 = 0; i2 < decorTable.length; i2++) {
            if (decorTable[i2][0] != 43) {
                decorChoices[i1] = new int[decorTable[i2].length];
                for (int i3 = 0; i3 < decorChoices[i1].length; i3++) {
                    decorChoices[i1][i3] = decorTable[i2][i3];
                }
                i1++;
            }
        }
        // Setting 12 is the inverse of effectsOn: 0 when the effects are on, 1 when they are off.
        if (effectsOn) {
            GameData.setIntValue(12, 0);
        } else {
            GameData.setIntValue(12, 1);
        }
        MessageBox.loadHighlight();
    }

    // Renders 16 frames morphing from one outline to another, each into a 176x208 mask.
    private int[][] buildMorphFrames(int[] points, int[] triangles, int[] from, int[] to, int startScale, int unused) {
        int[][] frames = new int[16][];
        for (int frame = 0; frame < 16; frame++) {
            // progress runs from 0 to 256 over the 16 frames, so frame 0 is the start outline and
            // frame 15 the end outline exactly. Frame 8 gives (8 << 8) / 15 = 136.
            int progress = (frame << 8) / 15;
            for (int k = 0; k < points.length; k++) {
                // Each interpolated coordinate is written into the caller's points array, which
                // serves as scratch space and must be as long as from and to.
                points[k] = from[k] + ((to[k] - from[k]) * progress >> 8);
            }
            // scale is in 1/256 units, so 128 halves the coordinates. With startScale 768 the
            // outline starts at three times its size and shrinks to half by frame 15.
            int scale = startScale + ((128 - startScale) * progress >> 8);
            // One int per pixel of a 176 by 208 mask; fillTriangle sets each covered pixel to 1.
            int[] mask = new int[36608];
            for (int tri = 0; tri < triangles.length / 3; tri++) {
                int v0 = triangles[tri * 3];
                int v1 = triangles[tri * 3 + 1];
                int v2 = triangles[tri * 3 + 2];
                fillTriangle(mask, 176, 208, points[v0 << 1] * scale >> 8, points[(v0 << 1) + 1] * scale >> 8, points[v1 << 1] * scale >> 8,
                        points[(v1 << 1) + 1] * scale >> 8, points[v2 << 1] * scale >> 8, points[(v2 << 1) + 1] * scale >> 8);
            }
            // Mode -1 packs each frame as x, y, width triples of one-pixel-high runs, the form
            // paintPlaying reads three values at a time.
            frames[frame] = packMask(mask, 176, 208, -1);
        }
        return frames;
    }

    /**
     * Ends the running party after the menu command: saves the slot, stops the music, reports
     * scores, rebuilds the commands and restarts menu music before handing back to the menu.
     */
    private void restartGame() {
        // Cleared before the reset, so resetGame and onPause, which pause a running game, treat the
        // game as stopped meanwhile.
        gameRunning = false;
        // Reallocates the effect arrays, so particles, coins, strings and drifting shapes start
        // again from zero.
        initTables();
        stopSounds();
        resetLevel();
        submitScores(false);
        updateCommands();
        startGame();
        // The menu is asked for last: the key thread runs this while the game thread ticks, and
        // the menu's commands must come after the game has removed its own.
        pendingExit = 2;
    }

    /**
     * Builds the world once: a WorldState seeded from the clock with the six tool ids, the offset
     * of the starting states inside resource 612, and the wrapped card descriptions.
     */
    private void loadWorld() {
        int[] toolIds = {29, 30, 31, 32, 33, 34};
        // The current time, truncated to int, seeds the gameState.
        gameState = new WorldState((int) System.currentTimeMillis(), toolIds);
        try {
            // If the header cannot be read, fileOffset keeps its current value and later state
            // reads start there.
            DataInputStream stream = ResourceLoader.openStream(612);
            fileOffset = WorldState.readHeader(stream);
            stream.close();
        } catch (IOException e1) {}
        ResourceLoader.release();
        cardTexts = new String[cardTable.length][];
        for (int i1 = 0; i1 < cardTable.length; i1++) {
            // (screenWidth << 3) / 10 is 80 percent of the width, so a 240-pixel screen wraps the
            // descriptions at 192.
            cardTexts[i1] = MessageBox.wrapText(ResourceLoader.getString(cardTable[i1][2]), (screenWidth << 3) / 10, titleFont);
        }
        if (playerLevel >= 10) {
            gameState.disableCaps();
        }
        // Set last, so unloadResources only acts once the gameState and the descriptions exist.
        gameLoaded = true;
    }

    /**
     * Runs when the scene comes back. A quit request restarts the game, the demo buy screen is
     * left as it is, and a running game not already on the pause menu opens it. Otherwise the
     * commands of the current state are put back.
     */
    protected final void resetGame() {
        if (quitRequested) {
            quitRequested = false;
            restartGame();
            return;
        }
        if (demoMode && screenState == 14) {
            return;
        }
        if (gameRunning) {
            // onPause sets hidden when the game was not running, so it is cleared here on return.
            hidden = false;
            if (screenState != 6) {
                pauseGame();
                return;
            }
        } else {
            updateCommands();
        }
    }

    /**
     * A running game is paused through the pause menu; otherwise the scene is marked hidden and
     * asks the menu for stage 2.
     */
    protected final void onPause() {
        if (demoMode && screenState == 14) {
            return;
        }
        if (gameRunning) {
            pauseGame();
            return;
        }
        // A playerLevel-0 tutorial still at step 0 is reset to -1 when hidden outside play.
        if (currentScreen == 0 && playerLevel == 0) {
            currentScreen = -1;
        }
        hidden = true;
        pendingExit = 2;
    }

    /**
     * Opens the pause menu on its first row. showMenu lays it out from bonusTable, sets
     * screenState 6 and registers its commands.
     */
    private void pauseGame() {
        selectedIndex = 0;
        showMenu(6);
        updateCommands();
    }

    /**
     * In demo mode, once the world exists, switches to the buy screen when the time or the tries
     * are used up.
     */
    protected final void unloadResources() {
        if (demoMode && gameLoaded) {
            checkDemoExpired();
        }
    }

    protected final void shutdown() {
        stopSounds();
    }

    /**
     * Reports the play-time score when tracking is on and more than two minutes passed. Unless
     * scores are disabled, it then reports this slot's cash under its difficulty and the sum of
     * the three difficulty scores under id 3.
     */
    private void submitScores(boolean skipPlayTime) {
        if (GameData.trackingEnabled && !scoresDisabled && playTime > 120000 && !skipPlayTime) {
            currentScore = gameState.getCash();
            int gained;
            // gained is 200/208 of the cash earned since the last report, and never below 0.
            if ((gained = (currentScore - lastReportedScore) * 200 / 208) < 0) {
                gained = 0;
            }
            // Example: 180000 ms of play with nothing gained gives 180000 / 450 - 7 * 180000 /
            // 3600 = 400 - 350 = 50. More cash gained makes the subtracted part smaller.
            int[] values;
            (values = new int[1])[0] = playTime / 450 - 7 * playTime / (3600 + gained * 24);
            scoresScene.submitScore(-1, values);
            lastReportedScore = currentScore;
            playTime = 0;
        }
        if (!scoresDisabled) {
            scoresScene.submitScore(difficulty, new int[]{gameState.getCash()});
            int total = 0;
            for (int i2 = 0; i2 < 3; i2++) {
                // The stored first score of each difficulty is added up; the sum is reported below
                // as entry 3.
                total += HybridServiceClient.getScores(i2)[0];
            }
            scoresScene.submitScore(3, new int[]{total});
        }
    }

    /**
     * Prepares the splash. The outline of sprite 268 in frame 0 morphs into its frame 1, both
     * shifted by 150, 201, and sixteen angles and speeds seed the spinning phase.
     */
    protected final void loadResources() {
        splashSprite = new SpriteAnimation(0, 268);
        splashSprite.setFrame(0);
        int[][] points;
        int[] startOutline = new int[(points = splashSprite.getCollisionBoxes()).length << 1];
        int[] endOutline = new int[points.length << 1];
        int i1 = 0;
        for (int i2 = 0; i2 < points.length; i2++) {
            // Collision box entries 1 and 2 are a point's x and y. The outline is stored as x, y
            // pairs in one flat array, the layout buildMorphFrames expects.
            startOutline[i1++] = points[i2][1] + 150;
            startOutline[i1++] = points[i2][2] + 201;
        }
        splashSprite.setFrame(1);
        int[][] endPoints = splashSprite.getCollisionBoxes();
        int i2 = 0;
        for (int i3 = 0; i3 < endPoints.length; i3++) {
            endOutline[i2++] = endPoints[i3][1] + 150;
            endOutline[i2++] = endPoints[i3][2] + 201;
        }
        splashVelX = new int[16];
        splashVelY = new int[16];
        splashAngles = new int[16];
        for (int i3 = 0; i3 < 16; i3++) {
            // Starting angles are spread evenly from 0 to 1920 in steps of 128. updateGame keeps
            // them within 1 to 2048, and paintPlaying divides by them.
            splashAngles[i3] = (i3 << 11) / 16;
        }
        // Speeds are 16.16 values of plus or minus 1.0; entries not set here keep 0.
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
        // The morph is rasterised once here, so paintPlaying only walks the packed runs of one
        // frame per paint.
        splashFrames = buildMorphFrames(workPoints, triangles, startOutline, endOutline, 128, 128);
        buildMorphFrames(workPoints, triangles, startOutline, startOutline, 768, 128);
    }

    /**
     * Releases the splash text and frames and starts music track 14 looping.
     */
    protected final void finishGame() {
        splashPages = null;
        splashTitle = null;
        splashFrames = null;
        soundController.playMusic(14, -1);
    }

    /**
     * Advances the splash once per call and returns false in the call that ends it. time is the
     * absolute clock and delta the step since the last call.
     */
    protected final boolean updateGame(int delta, int time) {
        boolean running = true;
        if (splashPhase == -1) {
            // The first call stamps the deadline with the current time, so phase 0 moves on at the
            // first later call whose time is larger.
            this.splashDeadline = time;
            splashPhase = 0;
            splashDirty = true;
        }
        if (splashPhase == 0) {
            splashSkip = false;
            if (this.splashDeadline < time || splashSkip) {
                splashSkip = false;
                this.splashDeadline = time + 2000;
                // The title and instruction text are wrapped only here, when phase 1 is about to
                // show them.
                splashTitle = MessageBox.wrapText(ResourceLoader.getString(129), screenWidth - 30, titleFont);
                // Height left for instruction lines: the screen minus 45 pixels of margins and the
                // title lines. On a 208-high screen with two 16-pixel title lines that is 131.
                int pageHeight = screenHeight - 45 - titleFont.getHeight() * splashTitle.length;
                splashPages = MessageBox.wrapPages(ResourceLoader.getString(130), pageHeight, screenWidth - 30, smallFont);
                splashLine = 0;
                splashPhase = 1;
            }
            splashDirty = true;
        }
        if (splashPhase == 1) {
            // A page lasts 2000. After the last page the skip command is offered and the spinning
            // phase begins with a 3000 deadline.
            if (this.splashDeadline < time || splashSkip) {
                splashLine++;
                this.splashDeadline = time + 2000;
                if (splashLine >= splashPages.length) {
                    splashSkip = false;
                    this.splashDeadline = time + 3000;
                    splashPhase = 2;
                    skipCommand = new Command(ResourceLoader.getString(45), Command.OK, 1);
                    canvas.registerCommand(skipCommand);
                }
            }
            splashDirty = true;
        }
        if (splashPhase == 2) {
            // spin direction flips every four seconds
            int direction = splashTime % 8000 > 4000 ? 65536 : -65536;
            for (int i3 = 0; i3 < 16; i3++) {
                // delta * direction >> 16 is plus or minus delta, so each angle moves one unit per
                // millisecond, in a direction that flips every four seconds.
                splashAngles[i3] += delta * direction >> 16;
                if (splashAngles[i3] > 2048) {
                    splashAngles[i3] -= 2048;
                }
                if (splashAngles[i3] <= 0) {
                    splashAngles[i3] += 2048;
                }
            }
            splashDirty = true;
            splashTime += delta;
            // The intro ends after 18000 of spin time or on skip. Phase -1 makes a later call
            // start the splash over.
            if (splashTime >= 18000 || splashAbort) {
                splashPhase = -1;
                running = false;
                splashAbort = false;
                canvas.unregisterCommand(skipCommand);
            }
        }
        return running;
    }

    /* Constants for screen indices */
    private static final int SCREEN_CREDITS = 0;
    /**
     * These constants are compared with splashPhase in paintPlaying: 0 paints white, 1 paints an
     * instruction page, 2 runs the intro animation.
     */
    private static final int SCREEN_INSTRUCTIONS = 1;
    private static final int SCREEN_INTRO = 2;

    private static int frameCounter = 0;

    /**
     * Glow run tables of the four shapes, built by loadMenuResources and passed to drawHill as its
     * glows.
     */
    private int[][] enemyLayout;

    /**
     * Draws the splash only after updateGame marked it dirty, so repaints without a tick cost
     * nothing.
     */
    protected final void paintPlaying(Graphics graphics) {
        if(splashDirty) {
            if(splashPhase == SCREEN_CREDITS) {
                // Paint background white
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0,0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            } else if(splashPhase == SCREEN_INSTRUCTIONS) {
                // Paint background
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x303030);
                graphics.fillRect(0,0, screenWidth, screenHeight);

                // Write logo
                graphics.setColor(0xff0000);
                graphics.setFont(titleFont);
                int y = 15;
                // Title lines are centred from y 15, each one title-font line lower.
                for(int i = 0; i < splashTitle.length; i++) {
                    graphics.drawString(splashTitle[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += titleFont.getHeight();
                }
                y += 15;

                // Write instructions
                graphics.setColor(0xffffff);
                graphics.setFont(smallFont);
                // splashLine must be a valid page of splashPages.
                for(int i = 0; i < splashPages[splashLine].length; i++) {
                    graphics.drawString(splashPages[splashLine][i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += smallFont.getHeight();
                }
            } else if(splashPhase == SCREEN_INTRO) {
                // Paint background white
                graphics.setColor(0xffffff);
                graphics.fillRect(0,0,screenWidth,screenHeight);

                // The animation repeats every 8 seconds
                int loopTime = splashTime % 8000;

                // Default position determined by animation phase 
                int rotations = (loopTime - 2000) / 3;
                // The sin result is treated as a fraction of 0x10000, which swings the index
                // around the middle frame. It is clamped below, before any use.
                int rotationIndex = splashFrames.length / 2 + sin(rotations) * splashFrames.length / 2 / 0x10000;

                // Within each 4000 block the first 2000 show circles and hills and the rest the
                // morphing line image. After 14000 only the line image is shown.
                int scrollCounter = loopTime % 4000;

                int contrast = 0;

                if(scrollCounter <= 2000 && splashTime <= 14000) {
                    // Paint scrolling hills
                    int frame = loopTime / 1000;
                    // The offsets stay fixed for each second of loopTime and wrap within one and a
                    // half screen heights, so the hills start at a new height every second.
                    int xOffset1 = (frame * 949193 + 149) % (screenHeight * 3 / 2);
                    int xOffset2 = (frame * 34091 + 9147) % (screenHeight * 3 / 2);
                    int hill1Phase = loopTime % 1000;
                    int hill2Phase = (loopTime + 500) % 1000;

                    // contrast fades from 256 to 0 over the first second of each 4000 block; at
                    // 500 it is 128.
                    contrast = 256 - ((splashTime % 4000) << 8) / 1000;
                    if(contrast < 0) {
                        contrast = 0;
                    }

                    for(int r = 0; r < 16; r++) {
                        // angle steps through the 256-step turn in sixteen parts, one per circle.
                        int angle = (r << 8) / 16;

                        // sin and cos reach about plus or minus 65536, so shifting by 2 leaves
                        // about 16384. Dividing by the angle pulls circles with larger angles
                        // toward the centre: angle 256 sits about 64 pixels out.
                        int xOut = (sin(angle) >> 2);
                        int yOut = (cos(angle) >> 2);

                        // splashAngles needs 16 entries, all nonzero, since each one is a divisor.
                        int posX = (screenWidth >> 1) + xOut / splashAngles[r];
                        int posY = (screenHeight >> 1) + yOut / splashAngles[r];

                        // radius is 4096 over the angle, capped at 32. Angle 128 gives 32 and
                        // angle 512 gives 8, so circles shrink as their angle grows.
                        int radius = (4096 / splashAngles[r]);
                        if(radius > 32) radius = 32;

                        // Larger angles also brighten a circle, by up to 128 before contrast is
                        // added. Each channel is clamped to 255 below.
                        int shadow = splashAngles[r] >> 3;
                        if(shadow > 128) shadow = 128;
                        shadow += contrast;

                        int red = shadow + 0x22;
                        int green = shadow + 0x22;
                        int blue = shadow + 0x22;

                        if(red > 255) red = 255;
                        if(green > 255) green = 255;
                        if(blue > 255) blue = 255;

                        graphics.setColor(red, green, blue);
                        graphics.fillArc(posX - radius, posY - radius, radius << 1, radius << 1, 0, 360);
                    }
                    
                    // hill1Phase * screenWidth / 700 moves a hill one screen width left in 700 ms
                    // of its phase. The second hill runs half a second behind the first.
                    drawHill(graphics, screenWidth - ((hill1Phase * screenWidth) / 700), xOffset1 - ((hill1Phase * screenWidth) / 700), splashTime >> 6, gemLayout, enemyLayout);
                    drawHill(graphics, screenWidth - ((hill2Phase * screenWidth) / 700), xOffset2 - ((hill2Phase * screenWidth) / 700), splashTime >> 6, gemLayout, enemyLayout);
                } else {
                    // Paint the rotating line image
                    int xMod = 0;
                    int yMod = 0;

                    contrast = 0;

                    // Ensure index is in bounds
                    if(rotationIndex >= splashFrames.length) {
                        rotationIndex = (splashFrames.length - 1);
                    }

                    if(rotationIndex < 0) {
                        rotationIndex = 0;
                    }

                    // Brightness fade for each phase
                    if(splashTime < 4000) 
                        contrast = 256 - (((splashTime - 2000) << 8)) / 500;
                    
                    // In the first four seconds contrast falls to 0 at 2500, and 2250 gives 256 -
                    // (250 << 8) / 500 = 128. From 4000 to 8000 it falls the same way, reaching 0
                    // at 6500.
                    if(splashTime > 4000  && splashTime < 8000 )
                        contrast = 256 - (((splashTime - 6000 ) << 8) / 500);

                    if((splashTime < 12000  && splashTime > 8000)) 
                        contrast = 256 - (((splashTime % 4000 - 2000) << 8) / 500);
                    
                    if(splashTime > (12000) ) {
                        // After 12000 the image stops rotating at frame 0. contrast is 384 at
                        // 14000 and 192 at 14500, and after 16000 it rises again, 192 at 16750,
                        // fading the image to white.
                        contrast = 384 - ((splashTime - (14000)) * (384)) / 1000;
                        rotationIndex = 0;
                    }

                    if(splashTime > 16000) 
                        contrast = ((splashTime - 16000) * (384))/1500;
                    
                    if(contrast < 0) {
                        contrast = 0;
                    }

                    // Move image left/right and up/down
                    if(splashTime < 4000) 
                        xMod = -(((1500 - Math.min( splashTime % 2000, 1500)) * 50) / 1000);

                    // Each offset eases from 75 pixels to 0 over the first 1500 of every 2000. The
                    // first block moves the image left, the second right and the third down by up
                    // to 150.
                    if(splashTime > 4000  && splashTime < 8000 ) 
                        xMod += (((1500 - Math.min( splashTime % 2000, 1500)) * 50) / 1000);

                    if((splashTime < 12000  && splashTime > 8000)) 
                        yMod = (((1500 - Math.min( splashTime % 2000, 1500)) * 100) / 1000);

                    // Each frame is a list of x, y, width runs, so a third of its length is the
                    // run count.
                    int rotationSize = splashFrames[rotationIndex].length / 3;

                    // vertexCount walks the current frame three values a run. The image is
                    // mirrored horizontally in every other 4000 block, but never after 12000.
                    int vertexCount = 0;

                    // Reverse directions 
                    int flip = (((loopTime / 4000) & 1) == 0)? 1 : 0;

                    // Disable flip in the last phase
                    if(splashTime > (12000)) {
                        flip = 0;
                    }

                    // Paint lines
                    int gc = splashTime / 5;
                    for(int i = 0; i < rotationSize; i++) {
                        int x = 0;
                        int y = 0;
                        int w = 0;
                        int h = 0;

                        // Position line
                        if(flip == 0) {
                            x = splashFrames[rotationIndex][vertexCount++];
                        } else {
                            // When mirrored, x is measured from the right edge; subtracting the
                            // width below puts the run's left end back.
                            x = screenWidth - splashFrames[rotationIndex][vertexCount++];
                        }

                        y = splashFrames[rotationIndex][vertexCount++];

                        // Runs at or below the bottom are not drawn, but their width entry is
                        // still stepped over so the next run starts on its x.
                        if(y < screenHeight) {
                            w = splashFrames[rotationIndex][vertexCount++];
                            h = 1;

                            // Flip line
                            if(flip != 0) {
                                x -= w;
                            }

                            // Pendulum animation
                            int sn = sin(gc + (y >> 1));
                            // The sine phase moves with time and with y, giving a wave running
                            // down the image. Scaled to about plus or minus 640 and lowered by
                            // 512, only the crest above 512 brightens a line.
                            sn *= 640;
                            sn >>= 16;
                            sn += 0xFFFFFE00;

                            if(sn < 0) {
                                sn = 0;
                            }

                            if(sn > 140) sn = 140;

                            // Paint line
                            int red = sn + contrast + 0x22;
                            int green = sn + contrast + 0x22;
                            int blue = sn + contrast + 0x22;

                            if(red > 255) red = 255;
                            if(green > 255) green = 255;
                            if(blue > 255) blue = 255;

                            graphics.setColor(red, green, blue);
                            graphics.fillRect(x + xMod, y + yMod, w, h);
                        } else {
                            // Skip width of a line outside the screen
                            vertexCount++;
                        }
                    }
                }
            }

            // Cleared after drawing, so the next repaint without a tick draws nothing new.
            splashDirty = false;
        }
    }

    /**
     * Particles in the current burst; fireBurst adds 6 per burst, up to 30.
     */
    private int particleCount;
    /**
     * Countdown lowered by advanceEffects. While positive, cursorSprite3 appears over units whose
     * tool is present and marks those slots filled.
     */
    private int effectTimer2;
    /**
     * Bar heights of the visualizer, one per pixel of the boss button's first box width. On
     * difficulty 2, 512 means full height.
     */
    private int[] scoreValues;
    /**
     * Nine sideways offsets of -8 to 8 for one of the two strings of the unit 2 state 8 sprite;
     * curveY holds the other. Both are redrawn at random each tick.
     */
    private int[] cursorPath;
    private int[] curveY;
    private SpriteAnimation[] buttonsC;
    private SpriteAnimation[] altSprites2;
    /**
     * x offsets of the five flower sprites from the room origin, a random 0 to 239 whenever a
     * flower jumps.
     */
    private int[] ammo;
    private int[] hintY;
    /**
     * Horizontal offsets of the four coins from the box centre, as fractions of its width in
     * 1/65536.
     */
    private int[] bonusValues;
    /**
     * Burst particle positions as fractions of the screen, 0 to 65536 on each axis.
     */
    private int[] bulletX;
    private int[] bulletY;
    private SpriteAnimation[] butterflySprites;
    private SpriteAnimation[] buttonsA;
    private SpriteAnimation[] equipAltSprites;
    private SpriteAnimation[] buttons;
    private SpriteAnimation cursorSprite2;
    private SpriteAnimation[] grassSprites;
    private SpriteAnimation[] dirtSprites;
    private int panelX;
    /**
     * Upward speed of each burst particle. advanceVisuals lowers it every tick, so a particle
     * rises, slows and then falls back.
     */
    private int[] bulletType;
    /**
     * Milliseconds since the visualizer unit appeared; drawVisualizer shows noise during the first
     * 1000.
     */
    private int animTime;
    /**
     * Select screen slide timer: 800 when a slot comes in, counted down by tick. Keys change the
     * slot only once it reaches 0.
     */
    private int cooldown;
    private int frameCounter2;
    private SpriteAnimation cursorSprite3;
    private SpriteAnimation headSprite;
    private SpriteAnimation[] antSprites;
    private SpriteAnimation[] beeSprites;
    private SpriteAnimation[] cornerSprites;
    private Image[] cardImages2;
    /**
     * Running animation clock, raised by delta each play tick. Most pulsing, blinking and rotation
     * in the room is derived from it.
     */
    private int cellGap;
    private int animationTimer;
    /**
     * One value per cell of the 7 by 9 grid of floor state 14, each a phase offset from 0 to 255.
     */
    private int[] noteTable;
    private boolean musicOn = true;
    private boolean introShown;
    /**
     * Unscaled total durations of buttonsA and dirtSprites, taken once in loadAssets, so
     * updateTempo always scales from the original lengths.
     */
    private int[] startFrames;
    private int[] endFrames;
    /**
     * Milliseconds per beat, 60000 over the tempo; 120 beats a minute gives 500.
     */
    private int cycleLength;
    /**
     * Cash of each slot, and in barWidths below the stress of each slot, read by onEnter for the
     * select screen gauge and number.
     */
    private int[] barTargets = new int[3];
    private int[] barWidths = new int[3];
    private int selection = -1;
    private Command cmdStart;
    private Command cmdSelect;
    private Command cmdYes;
    private Command cmdNo;
    private Command cmdPause;
    private Command cmdMenu;
    private Command cmdBuy;
    private Command cmdChoose;
    private Command cmdPlace;
    private Command cmdActions;
    private Command cmdHelp;
    private Command cmdSkip;
    private int[] cardIndices;
    private int stageIndex;
    private boolean loadCancelled = false;
    private boolean autoPlay = true;
    /**
     * Guards onEnter so the commands are created on its first call only.
     */
    private boolean commandsBuilt;

    /**
     * Carries out the request in pendingExit. Removing this scene's commands first keeps them off
     * the canvas once menuScene moves on.
     */
    public final void applyPendingStage() {
        switch (this.pendingExit) {
            case 0:
            case 3:
            default:
                break;
            case 1:
                removeCommands();
                this.menuScene.advance(1);
                break;
            case 2:
                removeCommands();
                this.menuScene.advance(2);
                break;
            case 4:
                removeCommands();
                GameData.setStage(2);
                break;
        }
        // The pending action runs only once. pendingExit is cleared whatever the case, so a later
        // show does nothing unless it is set again.
        this.pendingExit = 0;
    }

    /**
     * Prepares the select screen on every entry: creates the commands once, opens the buy address
     * for scene 23, loads the world if needed, and reads every slot's cash and stress.
     */
    public final void onEnter() {
        this.loadCancelled = false;
        this.pendingExit = 0;
        // Commands are built only on the first call.
        if (!this.commandsBuilt) {
            this.commandsBuilt = true;
            this.cmdStart = new Command(ResourceLoader.getString(5), Command.OK, 1);
            this.backCommand = new Command(ResourceLoader.getString(7), Command.BACK, 1);
            this.cmdSelect = new Command(ResourceLoader.getString(4), Command.OK, 1);
            this.cmdYes = new Command(ResourceLoader.getString(9), Command.OK, 1);
            this.cmdNo = new Command(ResourceLoader.getString(10), Command.BACK, 1);
            this.cmdPause = new Command(ResourceLoader.getString(40), Command.BACK, 1);
            this.cmdMenu = new Command(ResourceLoader.getString(6), Command.BACK, 1);
            this.cmdBuy = new Command(ResourceLoader.getString(37), Command.OK, 1);
            this.cmdChoose = new Command(ResourceLoader.getString(38), Command.OK, 1);
            this.cmdPlace = new Command(ResourceLoader.getString(39), Command.OK, 1);
            this.cmdActions = new Command(ResourceLoader.getString(44), Command.OK, 1);
            this.buyCommand = new Command(ResourceLoader.getString(37), Command.OK, 1);
            this.cmdSkip = new Command(ResourceLoader.getString(21), Command.EXIT, 1);
            this.cmdHelp = new Command(ResourceLoader.getString(46), Command.HELP, 1);
        }
        // Scene 23 only opens the buy address; a request that throws returns without changing the
        // stage.
        if (GameData.getSceneId() == 23) {
            GameMIDlet game = GameMIDlet.getInstance();
            String buyLink = game.getAppProperty("DChoc-Buy-URL");
            try {
                game.platformRequest(buyLink);
                // Stage 4 ends the program through GameMIDlet's teardown.
                GameData.setStage(4);
                return;
            } catch (Exception e2) {
                return;
            }
        }
        this.autoPlay = false;
        if (this.gameState == null) {
            loadWorld();
        }
        int temp = this.difficulty;
        // Each save slot is read by pointing difficulty at it, because loadProgress and readState
        // go by that field; the saved value is put back after the loop so the current slot does
        // not change. The current slot is read last, so gameState holds it afterwards.
        for (int n = 1; n <= 3; n++) {
            // Example: with the current slot 1 the loop reads slots 2, 0 and then 1.
            int i = (temp + n) % 3;
            this.difficulty = i;
            try {
                loadProgress();
            } catch (Exception e3) {
                // A slot with no save falls back to its starting state from resource 612. A
                // failure there too leaves gameState as the previous slot left it.
                try {
                    DataInputStream stream = ResourceLoader.openStream(612);
                    stream.skip(this.fileOffset);
                    this.gameState.readState(this.difficulty, stream);
                    stream.close();
                } catch (Exception e4) {
                }
            }
            // Stress feeds the gauge and cash the number under it on the select screen.
            this.barWidths[i] = this.gameState.getStress();
            this.barTargets[i] = this.gameState.getCash();
        }
        this.difficulty = temp;
        this.introShown = false;
        // 800 starts the slide-in of the select screen; keys wait until it runs down.
        this.cooldown = 800;
        this.screenState = 7;
        updateCommands();
    }

    /**
     * Applies the saved settings: setting 3 is 0 for music on, and setting 12 is 0 for effects on.
     */
    protected final void onSceneReady() {
        boolean wasMusicOn = this.musicOn;
        if (GameData.getIntValue(3) == 0) {
            this.musicOn = true;
        } else {
            this.musicOn = false;
        }
        this.soundController.setEnabled(this.musicOn);
        // Music restarts only on a change from off to on, so a track that is already playing is
        // not restarted.
        if (!wasMusicOn && this.musicOn) {
            this.soundController.playMusic(14, -1);
        }
        if (GameData.getIntValue(12) == 0) {
            this.effectsOn = true;
        } else {
            this.effectsOn = false;
        }
    }

    /**
     * Steps every room animation by delta, keyed off the world's unit states, and refills the
     * random effects. It only changes fields; paintScreen draws them.
     */
    private void advanceVisuals(int delta) {
        int detailLevel;
        this.animationTimer -= delta;
        // Unit type 7 states 16 to 19 stack sprites: state 18, for example, advances bird 2,
        // butterfly 1 and dialog button 0.
        if ((detailLevel = this.gameState.getUnitState(7, 0)) != -1) {
            this.birdSprites[detailLevel - 16].advance(delta);
            if (detailLevel > 16) {
                this.butterflySprites[detailLevel - 17].advance(delta);
            }
            if (detailLevel > 17) {
                this.dialogButtons[detailLevel - 18].advance(delta);
            }
            if (detailLevel > 18) {
                this.antSprites[detailLevel - 19].advance(delta);
            }
        }
        this.cellGap += delta;
        this.auraSprite.advance(delta);
        this.cursorSprite3.advance(delta);
        // Each card index carries the image number in the bits above 8, so with five images the
        // range is 0 to 1279.
        int maxIndex = this.cardImages2.length << 8;
        // A sweep line moves one cell every 64 ms from -21 to 20, and vertical switches between
        // rows and columns every 2688 ms.
        int phase = (this.cellGap >> 6) % 42;
        int firstCell = 0;
        int centerX = phase - 21;
        int cell = 0;
        int vertical = (this.cellGap >> 7) % 42 / 21;
        if (this.gameState.isAssigned(42)) {
            this.cornerSprites[1].advance(delta);
        }
        // Floor state 12 is a 5 by 5 grid. Cells within five of the sweep line get an image by
        // distance; the others count down, odd cells twice as fast, and restart at a random index.
        if ((detailLevel = this.gameState.getUnitState(6, 0)) == 12) {
            int rows;
            int cols;
            if (detailLevel == 14) {
                rows = 7;
                cols = 9;
            } else {
                rows = 5;
                cols = 5;
            }
            int row = 0;
            while (row < cols) {
                int col = 0;
                while (col < rows) {
                    int ring;
                    if (vertical > 0) {
                        ring = Math.abs(row - centerX);
                    } else {
                        ring = Math.abs(col - centerX);
                    }
                    if (ring < this.cardImages2.length) {
                        // Example: ring 2 with five images gives 2 * 1280 / 5 = 512, which is
                        // image 2.
                        this.cardIndices[cell] = ring * maxIndex / this.cardImages2.length;
                    } else {
                        this.cardIndices[cell] -= delta + (((row + col) & 1) * delta);
                        if (this.cardIndices[cell] < 0) {
                            this.cardIndices[cell] = this.gameState.nextRandom(maxIndex);
                        }
                    }
                    cell++;
                    col++;
                }
                row++;
            }
        } else if (detailLevel == 13) {
            // Floor state 13 is a 7 by 7 grid centred on cell 0, 0.
            int index = 0;
            for (int row = -3; row < 4; row++) {
                for (int col = -3; col < 4; col++) {
                    int ring;
                    if (vertical > 0) {
                        ring = Math.abs(row - centerX);
                    } else {
                        ring = Math.abs(col - centerX);
                    }
                    if (ring < this.cardImages2.length) {
                        this.cardIndices[index] = ring * maxIndex / this.cardImages2.length;
                    } else {
                        // Off-sweep cells cycle with Manhattan distance from the centre, 64 per
                        // step, plus elapsed time, wrapped to maxIndex.
                        this.cardIndices[index] = (((Math.abs(col) + Math.abs(row)) << 6) + this.cellGap) % maxIndex;
                    }
                    index++;
                }
            }
        } else if (detailLevel == 15) {
            // Floor state 15 treats the 9 by 9 grid as five square rings, d counting from the edge
            // inward. Each ring has one level, halved on alternate cells.
            for (int d = 0; d < 5; d++) {
                // This is a triangle wave over twice maxIndex. It rises to maxIndex, then
                // mirrors back down. With maxIndex 1024, a raw 1280 becomes 2047 - 1280 = 767.
                int level = (((d + (this.cellGap >> 6)) << 8) % (maxIndex << 1));
                if (level >= maxIndex) {
                    level = ((maxIndex << 1) - 1) - level;
                }
                for (int col = d; col < 9 - d; col++) {
                    this.cardIndices[(d * 9) + col] = level >> ((col + d) & 1);
                    this.cardIndices[((8 - d) * 9) + col] = level >> ((col + d) & 1);
                }
                for (int row = d + 1; row < (9 - 1) - d; row++) {
                    this.cardIndices[(row * 9) + d] = level >> ((row + d) & 1);
                    this.cardIndices[((row * 9) + 9) - 1 - d] = level >> ((row + d) & 1);
                }
            }
        } else if (detailLevel == 14) {
            // Floor state 14 fills 63 cells, a 7 by 9 grid, each shifted by its noteTable phase.
            int length = this.cardImages2.length;
            int base = 256 - (this.cellGap >> 2);
            for (int i = 0; i < 63; i++) {
                // base falls by one every 4 units of cellGap. The difference is masked to 0..255
                // before scaling, so the result stays below maxIndex.
                this.cardIndices[i] = ((base - this.noteTable[i]) & 255) * length;
            }
        }
        // Runs once unit 3 reaches state 10 or unit 5 is assigned. As sin is about 65536, the
        // rotated points land in lastValuesA and lastValuesB at 24/32 = 0.75 of their size, and
        // drawVisualizer draws them on difficulty 0.
        if (this.gameState.getUnitState(3, 0) >= 10 || this.gameState.isAssigned(5)) {
            // rotate the logo's points around its origin
            int[][] points = this.logoSprite.getCollisionBoxes();
            int angle = this.cellGap >> 3;
            for (int i = 0; i < points.length; i++) {
                int px = points[i][1] - this.logoSprite.getOriginX();
                int py = points[i][2] - this.logoSprite.getOriginY();
                // This is a rotation in which sin(angle + 64) acts as the cosine term. The angle
                // advances one step per 8 units of cellGap.
                this.lastValuesA[i] = ((px * sin(angle + 64)) + (py * sin(angle))) * 24 >> 21;
                this.lastValuesB[i] = ((-px * sin(angle)) + (py * sin(angle + 64))) * 24 >> 21;
            }
        }
        if (this.gameState.getUnitState(3, 0) >= 9) {
            this.cursorSprite.advance(delta);
        }
        // Coins sway sideways by a sine of time and move up by about 30000 / 4096 units a
        // millisecond. A coin crosses the box in roughly nine seconds before starting again at the
        // bottom.
        if (this.gameState.isAssigned(7)) {
            for (int i = 0; i < 4; i++) {
                this.bonusValues[i] += sin((i * 23) + (this.cellGap / (i + 12))) * delta >> 12;
                this.slotStates[i] -= (30000 + sin((i * 40) + (this.cellGap / (20 + (i << 1))))) * delta >> 12;
                if (this.slotStates[i] < 0) {
                    this.bonusValues[i] = 0;
                    this.slotStates[i] = 65536;
                }
            }
        }
        // Unit 8 gives the strings fresh jitter every tick and counts the nine grid timers down.
        if (this.gameState.isAssigned(8)) {
            for (int i = 0; i < 9; i++) {
                this.cursorPath[i] = this.gameState.nextRandom(17) - 8;
                this.curveY[i] = this.gameState.nextRandom(17) - 8;
                this.gridState[i] = this.gridState[i] - delta;
                if (this.gridState[i] < 0) {
                    this.gridState[i] = this.gameState.nextRandom(256);
                }
            }
        }
        if (this.gameState.isAssigned(6)) {
            this.beeSprites[0].advance(delta);
        }
        if (this.gameState.getUnitState(3, 0) == 11) {
            this.bodySprite.advance(delta);
            this.headSprite.advance(delta);
        }
        // gameOver marks a running burst. It is cleared here and set again if any particle is
        // still inside the screen range, so the burst stops once every particle has fallen below.
        if (this.gameOver) {
            this.gameOver = false;
            for (int i = 0; i < this.particleCount; i++) {
                // Later particles sway more: particle 0 uses depth 15 and particle 10 uses 25 * 2
                // = 50.
                int depth = (i + 15) * (1 + ((i * 3) / 30));
                this.bulletX[i] += sin((i * 25) + (this.cellGap >> 4)) * delta * depth >> 18;
                this.bulletType[i] -= delta;
                this.bulletY[i] = this.bulletY[i] - ((this.bulletType[i] * delta) >> 4);
                if (this.bulletY[i] <= 0) {
                    this.bulletY[i] = 65536;
                    this.bulletX[i] = this.gameState.nextRandom(65536);
                }
                if (this.bulletY[i] >= 0 && this.bulletY[i] <= 65536) {
                    this.gameOver = true;
                }
            }
            for (int i = 0; i < this.flowerSprites.length; i++) {
                this.flowerSprites[i].advance(delta);
                // nextRandom(250) / delta is 0 with a chance of about delta in 250, so a flower
                // jumps to a new place about every quarter second.
                if (this.gameState.nextRandom(250) / delta == 0) {
                    this.ammo[i] = this.gameState.nextRandom(240);
                    this.hintY[i] = this.gameState.nextRandom(320);
                }
            }
        }
        // While the visualizer unit exists, difficulty 2 bars fall and restart at random heights,
        // and difficulty 1 draws a fresh random wave each tick.
        if (this.gameState.getUnitState(1, 0) != -1) {
            this.animTime += delta;
            if (this.difficulty == 2) {
                for (int i = 0; i < this.scoreValues.length; i++) {
                    this.scoreValues[i] -= delta;
                    if (this.scoreValues[i] < 0) {
                        this.scoreValues[i] = this.gameState.nextRandom(513);
                    }
                }
            } else if (this.difficulty == 1) {
                for (int i = 0; i < this.scoreValues.length; i++) {
                    this.scoreValues[i] = this.gameState.nextRandom(1025) - 512;
                }
            }
        }
    }

    /**
     * Steps the tool, cloud, unit and plant sprites by delta. Like advanceVisuals it only moves
     * animation state.
     */
    private void advanceEffects(int delta) {
        this.effectTimer2 -= delta;
        if (this.gameState.getSpecialA()) {
            this.buttons[1].advance(delta);
            if (this.gameState.isAssigned(39)) {
                this.cloudSprites[2].advance(delta);
            }
        }
        this.bonusTimer -= delta;
        if (this.bonusTimer > 0 && this.gameState.isAssigned(39)) {
            this.cloudSprites[1].advance(delta);
        }
        if (this.gameState.getUnitState(11, 0) != -1) {
            // Unit 11 states 29 to 34 pick their sprite by state - 29, from the special set while
            // special A is on.
            SpriteAnimation[] sprites = this.buttonsC;
            if (this.gameState.getSpecialA()) {
                sprites = this.altSprites2;
            }
            sprites[this.gameState.getUnitState(11, 0) - 29].advance(delta);
        }
        for (int i = 0; i < this.dirtSprites.length; i++) {
            this.dirtSprites[i].advance(delta);
        }
        for (int i = 0; i < 8; i++) {
            this.altSprites[i].advance(delta);
        }
        for (int i = 0; i < this.equipAltSprites.length; i++) {
            this.equipAltSprites[i].advance(delta);
        }
        for (int i = 0; i < 8; i++) {
            this.buttonsA[i].advance(delta);
        }
        this.buttons[0].advance(delta);
        this.cursorSprite2.advance(delta);
        if (this.gameState.isAssigned(39)) {
            this.cloudSprites[0].advance(delta);
        }
        for (int i = 0; i < 3; i++) {
            // Units 45 to 47 play their grass sprite only in their last turn, when the turns left
            // on 18 to 20 are 1 or fewer.
            if (this.gameState.isAssigned(i + 45) && this.gameState.remainingTurns(i + 18) <= 1) {
                this.grassSprites[i].advance(delta);
            }
        }
    }

    /**
     * Every key is allowed on the pause menu; in any other state only key code 43 is refused.
     */
    private boolean isKeyAllowed(int key) {
        if (this.screenState == 6) {
            return true;
        }
        if (key != 43) {
            return true;
        }
        return false;
    }

    /**
     * Picks the music for the current state and sets the beat. No game gives track 14, the pause
     * menu stops music, and units 29 to 34 each have their own track and tempo.
     */
    private void updateTempo() {
        int st = -1;
        if (this.gameRunning) {
            st = this.gameState.getUnitState(11, 0);
        }
        if (this.musicOn) {
            if (!this.gameRunning) {
                this.soundController.playMusic(14, -1);
            } else if (this.screenState == 6) {
                this.soundController.stopMusic();
            } else if (st == -1) {
                this.soundController.playMusic(14, -1);
            } else {
                if (st == 29) {
                    this.soundController.playMusic(15, -1);
                } else if (st == 30) {
                    this.soundController.playMusic(16, -1);
                }
                if (st == 31) {
                    this.soundController.playMusic(18, -1);
                } else if (st == 32) {
                    this.soundController.playMusic(17, -1);
                }
                if (st == 33) {
                    this.soundController.playMusic(19, -1);
                } else if (st == 34) {
                    this.soundController.playMusic(20, -1);
                }
            }
        }
        if (this.gameRunning) {
            int tempo = 120;
            if (st == 29) {
                tempo = 105;
            } else if (st == 30) {
                tempo = 200;
            } else if (st == 31) {
                tempo = 120;
            } else if (st == 32) {
                tempo = 95;
            } else if (st == 33) {
                tempo = 150;
            } else if (st == 34) {
                tempo = 117;
            }
            // Example: tempo 200 gives 300 ms a beat.
            this.cycleLength = 60000 / tempo;
            if (st == -1) {
                // Without a music unit the sprites go back to their recorded durations.
                for (int i = 0; i < 8; i++) {
                    this.buttonsA[i].scaleDuration(this.startFrames[i]);
                }
                for (int i = 0; i < this.dirtSprites.length; i++) {
                    this.dirtSprites[i].scaleDuration(this.endFrames[i]);
                }
                return;
            }
            for (int i = 0; i < 8; i++) {
                // Durations are scaled by cycleLength / 600, so tempo 200 halves them, and tempo
                // 95, at 631 ms a beat, stretches them by about a twentieth.
                this.buttonsA[i].scaleDuration((this.cycleLength * this.startFrames[i]) / 600);
            }
            for (int i = 0; i < this.dirtSprites.length; i++) {
                this.dirtSprites[i].scaleDuration((this.cycleLength * this.endFrames[i]) / 600);
            }
        }
    }

    /**
     * Highlighted row of the open menu; -1 before any menu was opened.
     */
    private int selectedIndex = -1;
    /**
     * Height the room is clipped to on screen, the screen height once prepareLayout ran.
     */
    private int clipHeight;
    /**
     * Extra y offset of the unit 3 head, added to baseLevel.
     */
    private int actionCount;
    /**
     * Index into cardTable of the centred action-bar card.
     */
    private int cardIndex;
    /**
     * Vertical scroll of the room, kept between screenHeight minus the buffer height plus
     * horizonOffset and horizonOffset. Room sprites are drawn relative to it.
     */
    private int baseLevel;
    /**
     * screenState to enter once loading finishes.
     */
    private int screenAfterLoad;
    /**
     * Bonus round step: 0 intro text, 1 the wheel, 2 result text.
     */
    private int subState;
    /**
     * Pause screen layout: 0 the menu list, 1 a message.
     */
    private int gameMode;
    /**
     * Panel unfold timer: 0 when a panel opens, counted up toward 500 by tick. drawPanel and most
     * menu keys wait for 500.
     */
    private int blinkCounter = 0;
    /**
     * Unit kind shown in each avatar collision box; -1 for an empty box.
     */
    private int[] resultCounts;
    /**
     * Slots a tool effect has reached; they then use the alternate sprite.
     */
    private boolean[] cellFilled;
    /**
     * When true, the next paint draws the scene into backBuffer and darkens it as the backdrop of
     * a panel.
     */
    private boolean drawToBuffer;
    /**
     * When true, the next paint repaints the room into backBuffer.
     */
    private boolean bufferDirty;
    private SpriteAnimation[] balloonSprites;
    private SpriteAnimation mainSprite;
    private SpriteAnimation coinButton;
    private SpriteAnimation[] bossSprites;
    private SpriteAnimation fishSprite;
    private SpriteAnimation playerSprite;
    private SpriteAnimation[] flagSprites;
    private SpriteAnimation[] mouseSprites;
    private SpriteAnimation bushSprite;
    private SpriteAnimation choiceRight;
    private SpriteAnimation fenceSprite;
    private SpriteAnimation[] gaugeSprites;
    private SpriteAnimation blinkSprite;
    private int[] screenX;
    private int[] screenY;
    private int[] angles;
    private SpriteAnimation avatarSprite;
    private Image[] digitImages;
    private Image backgroundImage;
    private Image altStarImage;
    private Image[] coinImages2;
    private Image[] flagImages;
    private Image arrowUpImage;
    private Image arrowRightImage;
    private Image[] arrowImages2;
    private Image[] glowImages;
    /**
     * Milliseconds since the action bar last slid; a new slide is allowed from 400.
     */
    private int cardSlideTimer;
    /**
     * Card centred before the last slide; it sets which way the slide runs.
     */
    private int previousCardIndex;
    /**
     * Height of the HUD strip, taken from image 458 in loadMenuResources. The room is drawn below
     * it.
     */
    private int horizonOffset = 13;
    private boolean alertFlag;
    /**
     * Position of each of six lightning bolts; effectTimer below is each bolt's age.
     */
    private int[] effectX = new int[6];
    private int[] effectY = new int[6];
    private int[] effectTimer = new int[6];
    /**
     * Milliseconds since the last select-screen message; arrow keys page it only after 500.
     */
    private int idleCounter;
    private boolean helpFlag;
    /**
     * True while the room scrolls freely, false while the action bar is shown.
     */
    private boolean inGameplay;
    /**
     * True when the room is scrolled off its rest position; the left and right arrows are drawn
     * then.
     */
    private boolean dragging;
    private boolean centerCamera;
    /**
     * Countdown from 1000 after a burst; it lifts the burst card by up to half its height.
     */
    private int bobLevel;
    /**
     * Wrapped name of each difficulty for the select screen.
     */
    private String[][] helpLines;
    private boolean checkPending;
    private int aboutLine;
    private int aboutCount;
    /**
     * Current mission of this slot, -1 when none remains.
     */
    private int missionIndex;
    /**
     * Bonus charge, one per turn up to 40; the bonus card works only when it is full.
     */
    private int energy;
    /**
     * Set by startSlot; the next select-screen paint moves on to the loading bar.
     */
    private boolean startPending;
    /**
     * Loading progress in percent, set by advanceStep.
     */
    private int loadPercent;
	// Bonus wheel
    private int phase;
    private boolean gameStarted = false;

    /**
     * Paints the scene, sprites, hud and overlays of the current state. screenState picks the
     * paint path: 11 draws the loading bar, 14 a dialog, 7 the selection screen, and any other
     * value the scene.
     */
    public final void paintScreen(Graphics g) {
        // Request 3 blanks the scene until applyPendingStage clears it.
        if (this.pendingExit == 3) {
            return;
        }
        if (this.screenState != 7) {
            if (this.screenState == 11) {
                // loading bar
                int w = 3 * this.screenWidth >> 2;
                int h;
                if ((h = 3 * this.screenHeight >> 6) < 4) {
                    h = 4;
                }
                int x = this.screenWidth - w >> 1;
                // Example on a 240 by 320 screen: the bar is 180 by 15 at x 30, y 255, and 50
                // percent fills 89 pixels.
                int y = (3 * this.screenHeight >> 2) + h;
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0x000000);
                g.fillRect(x, y, w, h);
                g.setColor(0xFFFFFF);
                // loadPercent is a percentage. At 100 the inner bar fills all w - 2 pixels.
                g.fillRect(x + 1, y + 1, this.loadPercent * (w - 2) / 100, h - 2);
                return;
            }

            if (this.screenState == 14) {
                this.paintBackground(g);
                // The buy text is set once on entering the state; gameStarted stops it from being
                // reset on every frame.
                if (!this.gameStarted) {
                    this.updateCommands();
                    this.showMessage(ResourceLoader.getString(36));
                    this.gameStarted = true;
                }
                this.drawToBuffer = true;
                this.drawDialog(g, 500);
                return;
            }

            boolean drewDialog = false;
            // Outside play with no repaint pending, the back buffer is copied as is, or the screen
            // is cleared to black while aboutLine or aboutCount runs without helpFlag. The HUD
            // follows except on the pause menu.
            if (this.screenState != 1 && !this.drawToBuffer && !this.bufferDirty) {
                if (this.aboutLine <= 0 && this.aboutCount <= 0 || this.helpFlag) {
                    this.paintBackground(g);
                } else {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                if (this.screenState != 6) {
                    this.paintHud(g);
                }
            } else {
                if (this.drawToBuffer) {
                    drewDialog = true;
                }
                // The room is rebuilt in the buffer first, so the scene drawn below stands on the
                // new room.
                if (this.bufferDirty) {
                    this.paintGameBoard(this.backBuffer.getGraphics());
                    this.bufferDirty = false;
                    this.finishBufferedFrame();
                }
                g.setClip(0, this.horizonOffset, this.screenWidth, this.clipHeight - this.horizonOffset);
                // baseLevel is shaken below and put back from oldY at the end.
                int oldY = this.baseLevel;
                if (this.drawToBuffer) {
                    // With drawToBuffer the whole scene goes into backBuffer, where it stays as
                    // the backdrop of the panel that follows.
                    g = this.backBuffer.getGraphics();
                    this.paintGameBoard(g);
                } else {
                    this.paintBackground(g);
                }

                // screen shake
                if (this.aboutLine > 0) {
                    int offsetY;
                    if (this.helpFlag) {
                        // Example: with helpFlag and aboutLine 2500 the shake is up to 18 pixels;
                        // without it, aboutLine 1500 gives 6.
                        offsetY = Math.min(36 * this.aboutLine / 5000, 24);
                    } else {
                        offsetY = Math.min(12 * (this.aboutLine % 1000) / 1000, 12);
                    }
                    // The random offset spans offsetY + 1 values centred on 0.
                    this.baseLevel = oldY + this.gameState.nextRandom(offsetY + 1) - (offsetY >> 1);
                }

                if (this.difficulty == 0) {
                    this.barnSprite.drawFrame(g, this.cursorX, this.baseLevel);
                }

                // Unit 3 lays rows of wall pictures that slide sideways with time. Each picture is
                // clipped to the band it falls in and moved by columnX to follow that band's
                // slope.
                if (this.gameState.getUnitState(3, 0) != -1) {
                    int backY = -44 + this.baseLevel;
                    int half = this.cellGap >> 1;
                    int flip = 0;
                    int tileH = Party.columnOffsets[Party.columnOffsets.length - 1] + 24;
                    int tileV = tileH / 3;
                    for (int tr = -1; tr < 2; tr++) {
                        flip ^= 1;
                        for (int tc = -2; tc < 2; tc++) {
                            // Each row is offset by half a picture from the last, and the slide
                            // moves tileH pixels every 2000 ms.
                            int x = (half * tileH / 1000 + (flip * tileV >> 1) + tc * tileV) % tileH - 12;
                            int y = tr * 24 + backY;
                            int halfW = this.backgroundImage.getWidth() >> 1;
                            int tx = x - halfW;
                            if (tx + this.backgroundImage.getWidth() >= 0
                                    && tx < Party.columnOffsets[Party.columnOffsets.length - 1]) {
                                for (int i = 1; i < Party.bandTypes.length + 1; i++) {
                                    if (tx < Party.columnOffsets[i] && tx + (halfW << 1) > Party.columnOffsets[i - 1]) {
                                        Image useImg;
                                        if (Party.bandTypes[i - 1] == 0) {
                                            useImg = this.backgroundImage;
                                        } else {
                                            useImg = this.altStarImage;
                                        }
                                        g.setClip(Party.columnOffsets[i - 1], 0,
                                                Party.columnOffsets[i] - Party.columnOffsets[i - 1], this.screenHeight);
                                        g.drawImage(useImg, tx, y + this.columnX(tx, i - 1), Graphics.TOP | Graphics.LEFT);
                                        // A picture that reaches past its band's end is drawn once
                                        // more, clipped to the next band at that band's height.
                                        if (i != Party.bandTypes.length && tx + (halfW << 1) >= Party.columnOffsets[i]) {
                                            g.setClip(Party.columnOffsets[i], 0,
                                                    Party.columnOffsets[i + 1] - Party.columnOffsets[i], this.screenHeight);
                                            Image nextImg;
                                            if (Party.bandTypes[i] == 0) {
                                                nextImg = this.backgroundImage;
                                            } else {
                                                nextImg = this.altStarImage;
                                            }
                                            g.drawImage(nextImg, tx, y + this.columnX(tx, i), Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                }

                int highlightAnim = this.gameState.getUnitState(7, 0);
                if (highlightAnim != -1 && highlightAnim > 17) {
                    this.dialogButtons[highlightAnim - 18].drawFrame(g, this.cursorX, this.baseLevel);
                }

                g.setClip(0, this.horizonOffset, this.screenWidth, this.clipHeight - this.horizonOffset);
                int beeX = this.cursorX;
                int beeY = this.baseLevel;
                // Unit 2 states 6, 7 and 8 draw different versions of the same sprite.
                int beeAnim = this.gameState.getUnitState(2, 0);
                if (beeAnim == 6) {
                    this.beeSprites[0].drawFrame(g, beeX, beeY);
                } else if (beeAnim == 8) {
                    int[][] bb = this.beeSprites[2].getCollisionBoxes();
                    // Two strings rise from box 0 toward box 1 in nine segments. Their sway is set
                    // by ampShift, which falls from 256 to 1 in each 512 ms.
                    int h = bb[0][2] - bb[1][2];
                    int ampShift = 512 - (this.cellGap & 0x1ff) >> 1;
                    int startX = beeX + bb[0][1] - this.beeSprites[2].getOriginX();
                    int startY = beeY + bb[0][2] - this.beeSprites[2].getOriginY();
                    int targetX = startX;
                    int targetY = startY;
                    g.setColor(16711807);
                    for (int pt = 0; pt < 9; pt++) {
                        int bezierY = targetY - (pt + 1) * h / 9;
                        int bezierX = targetX + (this.curveY[pt] * ampShift >> 8);
                        g.drawLine(startX, startY, bezierX, bezierY);
                        startY = bezierY;
                        startX = bezierX;
                    }
                    startY = targetY;
                    startX = targetX;
                    for (int pt = 0; pt < 9; pt++) {
                        int bezierY = targetY - (pt + 1) * h / 9;
                        int bezierX = targetX + (this.cursorPath[pt] * ampShift >> 8);
                        g.setColor(8323327);
                        g.drawLine(startX + 1, startY, bezierX + 1, bezierY);
                        g.drawLine(startX - 1, startY, bezierX - 1, bezierY);
                        g.setColor(0xFFFFFF);
                        g.drawLine(startX, startY, bezierX, bezierY);
                        startY = bezierY;
                        startX = bezierX;
                    }
                    this.beeSprites[2].drawFrame(g, this.cursorX, this.baseLevel);
                    // The glow at the start grows from image 0 to image 4 with ampShift.
                    g.drawImage(this.arrowImages2[Math.min(ampShift >> 6, this.arrowImages2.length - 1)], targetX, targetY, Graphics.HCENTER | Graphics.VCENTER);
                } else if (beeAnim == 7) {
                    int[][] bb = this.beeSprites[1].getCollisionBoxes();
                    int bx = beeX + bb[0][1] - this.beeSprites[1].getOriginX();
                    int by = beeY + bb[0][2] - this.beeSprites[1].getOriginY();
                    int bw = bb[0][3];
                    int bh = bb[0][4];
                    // The coins are clipped to box 0 of the sprite and drawn in two passes, image
                    // 1 first.
                    g.setClip(bx, by, bw, bh);
                    g.setColor(14238083);
                    g.fillRect(bx, by, bw, bh);
                    for (int pass = 1; pass >= 0; pass--) {
                        int halfW = this.coinImages2[pass].getWidth() >> 1;
                        for (int ci = 0; ci < 4; ci++) {
                            g.drawImage(this.coinImages2[pass], bx + (bw >> 1) + (this.bonusValues[ci] * bw >> 16) - halfW,
                                    by + (this.slotStates[ci] * bh >> 16) - halfW, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g.setClip(0, 0, this.screenWidth, this.clipHeight);
                    this.beeSprites[1].drawFrame(g, beeX, beeY);
                }

                if (this.difficulty == 1) {
                    this.flagSprites[2].drawFrame(g, this.cursorX, this.baseLevel);
                } else if (this.difficulty == 2) {
                    this.mouseSprites[0].drawFrame(g, this.cursorX, this.baseLevel);
                    this.mouseSprites[1].drawFrame(g, this.cursorX, this.baseLevel);
                }

                this.coinButton.drawFrame(g, this.cursorX, this.baseLevel);
                this.fishSprite.drawFrame(g, this.cursorX, this.baseLevel);

                // From unit 3 state 11, a head and a swaying body are drawn, with four beams and a
                // turning wireframe above.
                if (this.gameState.getUnitState(3, 0) >= 11) {
                    int avX = 216 + this.cursorX;
                    int avY = this.actionCount + this.baseLevel + (this.screenWidth - Party.columnOffsets[1] >> 1) + 11;
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // avS swings the body up and down by up to 24 pixels.
                    int avS = sin(this.cellGap / 26) * 24 >> 16;
                    int[][] hb = this.headSprite.getCollisionBoxes();
                    int hx = avX + hb[1][1] - this.headSprite.getOriginX();
                    int hy = avY + hb[1][2] - this.headSprite.getOriginY();
                    int bx = hx + (sin(this.cellGap >> 4) * 24 >> 18);
                    int by = avY + hb[0][2] - this.headSprite.getOriginY() + avS;
                    this.headSprite.drawFrame(g, avX, avY);
                    this.bodySprite.drawFrame(g, bx, by);

                    for (int vx = -3; vx <= 3; vx += 2) {
                        int c = 255 - (this.cellGap + (vx << 6) & 0xFF);
                        // The two inner beams are a quarter as bright as the outer ones.
                        if (vx == -1 || vx == 1) {
                            c >>= 2;
                        }
                        g.setColor(c >> 1, c, 0);
                        g.drawLine(hx + (vx * 24 >> 2), 0, hx, hy);
                    }

                    // rotation matrix for the wireframe
                    int angle = this.cellGap >> 4;
                    // The entries are built from 8.8 halves of sin and cos, so the results carry
                    // 16 fraction bits.
                    int[] mat = new int[9];
                    int sin = sin(angle);
                    int cos = cos(angle);
                    int sin2 = (sin >> 8) * (sin >> 8);
                    int cos2 = (cos >> 8) * (cos >> 8);
                    int mixed = (cos >> 8) * (sin >> 8);
                    mat[0] = cos2;
                    mat[1] = mixed;
                    mat[2] = -sin;
                    mat[3] = (sin2 * (cos >> 8) >> 8) - mixed;
                    mat[4] = (sin2 * (sin >> 8) >> 8) + cos2;
                    mat[5] = (sin >> 8) * (cos >> 8);
                    mat[6] = (cos2 * (sin >> 8) >> 8) + sin2;
                    mat[7] = ((cos >> 8) * sin2 >> 8) - mixed;
                    mat[8] = cos2;

                    for (int k = 0; k < this.angles.length; k++) {
                        this.angles[k] = mat[0] * Party.directionDx[k * 3] + mat[3] * Party.directionDx[k * 3 + 1]
                                + mat[6] * Party.directionDx[k * 3 + 2];
                        this.lilyX[k] = mat[1] * Party.directionDx[k * 3] + mat[4] * Party.directionDx[k * 3 + 1]
                                + mat[7] * Party.directionDx[k * 3 + 2];
                        this.distances[k] = mat[2] * Party.directionDx[k * 3] + mat[5] * Party.directionDx[k * 3 + 1]
                                + mat[8] * Party.directionDx[k * 3 + 2];
                        // Depth is shifted back to pixels and moved 240 away, then x and y are
                        // scaled by 24/4096 and divided by it. At angle 0, vertex 0 at -16, 0, 0
                        // lands about 25 pixels left of bx.
                        this.distances[k] >>= 16;
                        this.angles[k] *= 24;
                        this.lilyX[k] *= 24;
                        this.angles[k] >>= 12;
                        this.lilyX[k] >>= 12;
                        this.distances[k] += 240;
                        this.angles[k] /= this.distances[k];
                        this.angles[k] += bx;
                        this.lilyX[k] /= this.distances[k];
                        this.lilyX[k] += by;
                    }

                    for (int ei = 0; ei < Party.edgeIndices.length >> 1; ei++) {
                        // Edges farther than the average depth are lighter: a depth sum of 480
                        // gives 128, and each unit more adds 5.
                        int clr = 128 + (this.distances[Party.edgeIndices[ei << 1]]
                                + this.distances[Party.edgeIndices[(ei << 1) + 1]] - 480) * 5;
                        if (clr < 0) {
                            clr = 0;
                        }
                        if (clr > 255) {
                            clr = 255;
                        }
                        g.setColor(clr >> 1, clr, 0);
                        g.drawLine(this.angles[Party.edgeIndices[ei << 1]], this.lilyX[Party.edgeIndices[ei << 1]],
                                this.angles[Party.edgeIndices[(ei << 1) + 1]], this.lilyX[Party.edgeIndices[(ei << 1) + 1]]);
                    }

                    g.setClip(0, 0, this.screenWidth, this.clipHeight);
                }

                int raftAnim = this.gameState.getUnitState(7, 0);
                // Unit 7 state minus 16 picks the base sprite; the stacked parts are drawn later.
                if (raftAnim != -1) {
                    this.birdSprites[raftAnim - 16].drawFrame(g, this.cursorX, this.baseLevel);
                }

                if (this.difficulty == 1) {
                    this.flagSprites[0].drawFrame(g, this.cursorX, this.baseLevel);
                } else if (this.difficulty == 2) {
                    this.bushSprite.drawFrame(g, this.cursorX, this.baseLevel);
                    this.choiceRight.drawFrame(g, this.cursorX, this.baseLevel);
                } else if (this.difficulty == 0) {
                    this.confirmSprite.drawFrame(g, this.cursorX, this.baseLevel);
                }

                g.setClip(0, 0, this.screenWidth, this.clipHeight);
                int boardAnim = this.gameState.getUnitState(6, 0);
                // Floor cards form a diamond grid from the avatar's first box, stepping 12 across
                // and 6 down. State 12 gives 5 by 5, 13 gives 7 by 7, 15 gives 9 by 9, and 14
                // gives 9 rows of 7.
                if (boardAnim != -1) {
                    int rows = 0;
                    if (boardAnim == 12) {
                        rows = 5;
                    } else if (boardAnim == 13) {
                        rows = 7;
                    } else if (boardAnim == 15) {
                        rows = 9;
                    }
                    int cols;
                    if (boardAnim == 14) {
                        rows = 9;
                        cols = 7;
                    } else {
                        cols = rows;
                    }
                    int cx = this.cursorX + this.boardWidth - 12;
                    int cell = 0;
                    for (int r = 0; r < rows; r++) {
                        int px = cx - r * 12;
                        int py = this.baseLevel + this.boardHeight + r * 6;
                        for (int k = 0; k < cols; k++) {
                            // cardIndices >> 8 is the image number.
                            g.drawImage(this.cardImages2[this.cardIndices[cell++] >> 8], px, py, Graphics.TOP | Graphics.LEFT);
                            px += 12;
                            py += 6;
                        }
                    }
                }

                int[][] collisionBoxes = this.avatarSprite.getCollisionBoxes();
                int occ = 0;
                // Each avatar box is a slot showing the unit kind in resultCounts. Kinds above 8
                // use dirtSprites, kind 8 the next plant unit, and kinds 0 to 7 the two button
                // sets.
                for (int ci = 0; ci < this.resultCounts.length; ci++) {
                    int kind = this.resultCounts[ci];
                    boolean singleShot = false;
                    if (kind != -1) {
                        SpriteAnimation sprite;
                        if (kind > 8) {
                            sprite = this.dirtSprites[kind - 8 - 1];
                            if (this.cellFilled[ci] && kind != 12 && kind != 11) {
                                sprite = this.equipAltSprites[kind - 8 - 1];
                            }
                        } else if (kind == 8) {
                            sprite = this.cursorSprite2;
                            // occ carries across slots, so each kind-8 slot takes the next of
                            // units 45 to 47.
                            for (int h = occ; h < 3; h++) {
                                occ++;
                                if (this.gameState.isAssigned(h + 45)) {
                                    if (this.gameState.remainingTurns(h + 18) <= 1) {
                                        sprite = this.grassSprites[h];
                                        singleShot = true;
                                    }
                                    break;
                                }
                            }
                        } else if (kind != 0 && kind != 1 || this.gameState.eventFlag == 0) {
                            if (this.cellFilled[ci]) {
                                sprite = this.altSprites[kind];
                            } else {
                                sprite = this.buttonsA[kind];
                            }
                        } else if (this.gameState.eventFlag == 1) {
                            sprite = this.dirtSprites[3];
                        } else if (this.cellFilled[ci]) {
                            sprite = this.equipAltSprites[1];
                        } else {
                            sprite = this.dirtSprites[1];
                        }

                        int x = this.cursorX - this.avatarSprite.getOriginX() + collisionBoxes[ci][1];
                        int y = this.baseLevel - this.avatarSprite.getOriginY() + collisionBoxes[ci][2];
                        if (singleShot) {
                            if (!sprite.isFinished()) {
                                sprite.drawFrame(g, x, y);
                            }
                        } else {
                            // Odd slots run 251 ms apart from even ones, so neighbours do not
                            // animate in step.
                            sprite.drawAtTime(g, x, y, (ci & 1) * 251);
                        }
                        // Each kind has its tool: 7 with 34, 5 with 31, 2 with 29, 3 with 30, 4
                        // with 32, and 6 with 33.
                        if (this.effectTimer2 > 0 && (kind == 7 && this.gameState.isAssigned(34)
                                || kind == 5 && this.gameState.isAssigned(31)
                                || kind == 2 && this.gameState.isAssigned(29)
                                || kind == 3 && this.gameState.isAssigned(30)
                                || kind == 4 && this.gameState.isAssigned(32)
                                || kind == 6 && this.gameState.isAssigned(33))) {
                            this.cursorSprite3.drawFrame(g, x, y - (5 * sprite.getHeight() >> 4));
                            this.cellFilled[ci] = true;
                        }
                    }
                }

                // From unit 3 state 10 the aura and a string of dots along screenX and screenY are
                // drawn, each dot's size following a sine.
                if (this.gameState.getUnitState(3, 0) >= 10) {
                    this.auraSprite.drawFrame(g, this.cursorX, this.baseLevel);
                    int ux = this.cursorX + 120;
                    int uy = this.baseLevel + 287;
                    int n = this.screenX.length - 1;
                    int slices = this.dotImages.length;
                    for (int k = 0; k < n; k++) {
                        int px = ux - (this.screenX[k] * 320 >> 8);
                        int py = uy - (this.screenY[k] * 320 >> 9);
                        // idx is clamped to 0 and the last image, so the negative half of the sine
                        // uses the smallest dot.
                        int idx = sin((k << 5) + (this.cellGap >> 3)) * slices >> 16;
                        if (idx >= slices) {
                            idx = slices - 1;
                        }
                        if (idx < 0) {
                            idx = 0;
                        }
                        g.drawImage(this.dotImages[idx], px, py, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                if (this.difficulty == 1) {
                    this.flagSprites[1].drawFrame(g, this.cursorX, this.baseLevel);
                } else if (this.difficulty == 2) {
                    this.houseSprite.drawFrame(g, this.cursorX, this.baseLevel);
                } else if (this.difficulty == 0) {
                    this.fenceSprite.drawFrame(g, this.cursorX, this.baseLevel);
                }

                int skyAnim = this.gameState.getUnitState(7, 0);
                if (skyAnim != -1 && skyAnim > 16) {
                    this.butterflySprites[skyAnim - 17].drawFrame(g, this.cursorX, this.baseLevel);
                }

                this.drawVisualizer(g);
                this.playerSprite.drawFrame(g, this.cursorX, this.baseLevel);
                if (this.gameState.getUnitState(12, 0) != -1) {
                    SpriteAnimation[] clouds = this.cloudSprites;
                    int frame = 1;
                    if (this.bonusTimer > 0) {
                        clouds[1].drawFrame(g, this.cursorX, this.baseLevel);
                        int[][] cb = clouds[1].getCollisionBoxes();
                        this.cursorSprite2.drawFrame(g, this.cursorX + cb[0][1] - clouds[1].getOriginX(),
                                this.baseLevel + cb[0][2] - clouds[1].getOriginY());
                    } else if (this.gameState.getSpecialA()) {
                        frame = 2;
                        clouds[2].drawFrame(g, this.cursorX, this.baseLevel);
                    } else {
                        frame = 0;
                        clouds[0].drawFrame(g, this.cursorX, this.baseLevel);
                    }
                    if (this.gameState.remainingTurns(12) <= 4 && this.cellGap / 500 % 2 == 0) {
                        this.blinkSprite.drawFrame(g, this.cursorX - clouds[frame].getOriginX() + clouds[frame].getWidth() / 2,
                                this.baseLevel - clouds[frame].getOriginY() + clouds[frame].getHeight() / 2);
                    }
                }

                // Up to two alert sprites show how far the budget is over the cost of the next
                // floor tier: 2 * (budget - cost) / max(cost / 5, 1), clamped to 0 to 2. Cost 1000
                // with budget 1150 gives 1.
                int[][] playerBoxes = this.playerSprite.getCollisionBoxes();
                int alertCount = 0;
                int alertBase = 0;
                int sa = this.gameState.getUnitState(6, 0);
                if (sa != -1) {
                    // Floor state 12 gives tier 1; without a floor unit tier 0 is used.
                    alertBase = sa + 1 - 12;
                }
                if (this.gameState.getTotalBudget() >= WorldState.TIER_COSTS[alertBase]) {
                    alertCount = 2 * (this.gameState.getTotalBudget() - WorldState.TIER_COSTS[alertBase])
                            / Math.max(WorldState.TIER_COSTS[alertBase] / 5, 1);
                }
                alertCount = Math.min(Math.max(0, alertCount), 2);
                if (alertCount > 0 && !this.alertFlag) {
                    this.checkPending = true;
                }
                for (int ai = 0; ai < alertCount; ai++) {
                    SpriteAnimation alertSprite;
                    if (ai == 0) {
                        alertSprite = this.buttonsA[0];
                    } else {
                        alertSprite = this.buttonsA[1];
                    }
                    alertSprite.drawFrame(g, this.cursorX - this.playerSprite.getOriginX() + playerBoxes[ai][1],
                            this.baseLevel - this.playerSprite.getOriginY() + playerBoxes[ai][2]);
                }

                if (this.gameState.getUnitState(0, 0) != -1) {
                    int bossX = this.cursorX;
                    int bossY = this.baseLevel;
                    g.setClip(0, 0, this.screenWidth, this.clipHeight);
                    int bossAnim = this.gameState.getUnitState(0, 0);
                    int[][] hb = this.bossSprites[bossAnim].getCollisionBoxes();
                    this.bossSprites[bossAnim].drawFrame(g, bossX, bossY);
                    for (int i = 0; i < hb.length; i++) {
                        int hx = bossX + hb[i][1] - this.bossSprites[bossAnim].getOriginX();
                        int hy = bossY + hb[i][2] - this.bossSprites[bossAnim].getOriginY();
                        // The glows pulse with the beat: one sine turn takes two beats, and the
                        // index stays below bossAnim + 3 and below the image count.
                        int idx = sin((this.cellGap << 7) / this.cycleLength + (i << 7)) * this.arrowImages2.length >> 16;
                        if (idx >= 0) {
                            if (idx > bossAnim + 2) {
                                idx = bossAnim + 2;
                            }
                            if (idx >= this.arrowImages2.length) {
                                idx = this.arrowImages2.length - 1;
                            }
                            g.drawImage(this.arrowImages2[idx], hx, hy, Graphics.HCENTER | Graphics.VCENTER);
                            // From boss state 1 on, three smaller glows trail toward the screen
                            // centre, spaced by (j + 1) squared over 17.
                            if (bossAnim > 0) {
                                for (int j = 0; j < 3; j++) {
                                    int prop = 192 + (sin(this.cellGap / 11) << 6 >> 16);
                                    int dx = ((this.screenWidth >> 1) - hx) * prop >> 7;
                                    int dy = ((this.screenHeight >> 1) - hy) * prop >> 7;
                                    int gi = idx;
                                    if (idx > 3) {
                                        gi = 3;
                                    }
                                    g.drawImage(this.glowImages[gi],
                                            hx + ((dx << 1) + 1) * (j + 1) * (j + 1) / 17,
                                            hy + ((dy << 1) + 1) * (j + 1) * (j + 1) / 17, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        }
                    }
                }

                this.drawHalo(g);
                int bugAnim = this.gameState.getUnitState(7, 0);
                if (bugAnim != -1 && bugAnim > 18) {
                    this.antSprites[bugAnim - 19].drawFrame(g, this.cursorX, this.baseLevel);
                }

                int[][] mainBoxes = this.mainSprite.getCollisionBoxes();
                this.mainSprite.drawFrame(g, this.cursorX, this.baseLevel);
                int itemAnim = this.gameState.getUnitState(13, 0);
                // Unit 13 is drawn at the main sprite's last box and blinks in its last four
                // turns, on for half a second and off for half a second.
                if (itemAnim != -1) {
                    int ix = this.cursorX + mainBoxes[mainBoxes.length - 1][1] - this.mainSprite.getOriginX();
                    int iy = this.baseLevel + mainBoxes[mainBoxes.length - 1][2] - this.mainSprite.getOriginY();
                    SpriteAnimation itemSprite;
                    if (this.gameState.getSpecialA()) {
                        itemSprite = this.buttons[1];
                        if (itemAnim == 35) {
                            itemSprite = this.equipAltSprites[0];
                        }
                    } else {
                        itemSprite = this.buttons[0];
                        if (itemAnim == 35) {
                            itemSprite = this.dirtSprites[0];
                        }
                    }
                    itemSprite.drawFrame(g, ix, iy);
                    if (this.gameState.remainingTurns(13) <= 4 && this.cellGap / 500 % 2 == 0) {
                        this.blinkSprite.drawFrame(g, ix - itemSprite.getOriginX() + itemSprite.getWidth() / 2,
                                iy - itemSprite.getOriginY() + itemSprite.getHeight() / 2);
                    }
                }

                if (this.gameOver) {
                    for (int fi = 0; fi < this.particleCount; fi++) {
                        // Particle images cycle 0, 0, 1, 1, 2, 2.
                        int type = fi % 6 >> 1;
                        int px = this.bulletX[fi] * this.screenWidth >> 16;
                        int py = this.bulletY[fi] * this.screenHeight >> 16;
                        g.drawImage(this.flagImages[type], px, py, Graphics.TOP | Graphics.LEFT);
                    }
                    // The flower count follows the particle count: 30 particles with five flowers
                    // show five, and 12 show two.
                    int max = this.particleCount * this.flowerSprites.length / 30;
                    for (int bi = 0; bi < max; bi++) {
                        this.flowerSprites[bi].drawAtTime(g, this.cursorX + this.ammo[bi], this.baseLevel + this.hintY[bi], bi << 8);
                    }
                }

                // baseLevel returns to its unshaken value before the action bar and HUD are drawn.
                this.baseLevel = oldY;
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.aboutLine <= 0 && !this.inGameplay) {
                    // scrolling action bar
                    int bounce = this.cellGap / 70 % 10;
                    int cardW = this.menuSprites[0].getWidth();
                    int cardH = this.menuSprites[0].getHeight();
                    int baseY = this.screenHeight - (cardH << 1) - 20;
                    int step = cardW + 4;
                    // amount is card 0's left edge, chosen so card 3, the current cardIndex, sits
                    // centred. For example, width 240 and card 36 give step 40, amount -18, and
                    // card 3 at x 102.
                    int amount = (this.screenWidth - cardW >> 1) - step * 3;
                    // The slide is one full step when cardSlideTimer is 0 and none at 400 or more;
                    // cardSlideTimer 200 with step 40 gives 20. The direction flips when the
                    // previous index previousCardIndex was the next card, including the wrap from
                    // the last card to the first.
                    int panning = Math.max(0, 400 - this.cardSlideTimer) * step / 400;
                    int ga = this.cardIndex - this.previousCardIndex;
                    if (ga == -1 || ga == Party.cardTable.length - 1) {
                        panning = -panning;
                    }
                    // The clip shows cards 1 to 5 of the seven drawn, so the outer two slide in
                    // and out of view.
                    g.setClip(amount + step, 0, (step << 2) + cardW, this.screenHeight);
                    for (int ca = 0; ca < 7; ca++) {
                        int bob = 0;
                        // ri wraps in both directions: with card 1 centred and seven cards, the
                        // first place gives -2, which becomes 5.
                        int ri = (this.cardIndex - 3 + ca) % Party.cardTable.length;
                        if (ri < 0) {
                            ri += Party.cardTable.length;
                        }
                        if (Party.cardTable[ri][0] == 3) {
                            // The burst card bobs while bobLevel runs down from 1000, by up to
                            // half its height.
                            bob = Math.max(0, this.bobLevel) * cardH / 2 / 1000;
                        }
                        if (this.cardIndex == ri) {
                            this.menuSprites[ri].setFrame(1);
                        } else {
                            this.menuSprites[ri].setFrame(0);
                        }
                        this.menuSprites[ri].drawFrame(g, amount + panning + this.menuSprites[ri].getOriginX(),
                                baseY + bob + this.menuSprites[ri].getOriginY());
                        if (Party.cardTable[ri][0] == 5) {
                            g.setColor(0);
                            g.fillRect(amount + panning, baseY, 4, cardH);
                            // The bonus card's gauge fills with energy, red until it reaches 40
                            // and green at 40.
                            int eh = (cardH - 2) * Math.min(this.energy, 40) / 40;
                            if (this.energy >= 40) {
                                g.setColor(65280);
                            } else {
                                g.setColor(16711680);
                            }
                            g.fillRect(amount + panning + 1, baseY + cardH - eh, 2, eh - 2);
                        } else if (Party.cardTable[ri][0] == 3) {
                            g.setColor(0);
                            g.fillRect(amount + panning, baseY + bob, 4, cardH);
                            int eh = (cardH - 2) * this.gameState.getEnergy() / 100;
                            g.setColor(65280);
                            g.fillRect(amount + panning + 1, baseY + bob + cardH - eh, 2, eh - 2);
                        }
                        // The lock icon uses the same rules as chooseCard, so a card drawn locked
                        // does nothing when chosen.
                        if (Party.cardTable[ri][0] == 3 && !this.gameState.isDone(38)
                                || Party.cardTable[ri][0] == 4 && this.playerLevel < 7
                                || Party.cardTable[ri][0] != 3 && Party.cardTable[ri][0] != 4
                                && Party.cardTable[ri][0] != 0 && this.playerLevel < 10) {
                            g.drawImage(this.iconImages[2], amount + panning + (cardW * 3 >> 2), baseY + bob + (cardH * 3 >> 2), Graphics.HCENTER | Graphics.VCENTER);
                        }
                        // The mission marker sits on the shop card, or, for the last mission of
                        // difficulty 2, on the burst card.
                        if (this.missionIndex >= 0) {
                            if (this.difficulty == 2 && this.missionIndex == Party.missionTable[this.difficulty].length - 1) {
                                if (Party.cardTable[ri][0] == 3) {
                                    this.markerSprite.drawFrame(g, amount + panning + (cardW >> 1), baseY + bob + (cardH >> 1));
                                }
                            } else if (Party.cardTable[ri][0] == 0) {
                                this.markerSprite.drawFrame(g, amount + panning + (cardW >> 1), baseY + bob + (cardH >> 1));
                            }
                        }
                        amount += step;
                    }

                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.aboutImage, bounce, baseY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.highlightImage, this.screenWidth - bounce, baseY, Graphics.TOP | Graphics.RIGHT);

                    int fc = 0xFFFFFF;
                    if (Party.cardTable[this.cardIndex][0] == 3 && !this.gameState.isDone(38)
                            || Party.cardTable[this.cardIndex][0] == 4 && this.playerLevel < 7
                            || Party.cardTable[this.cardIndex][0] != 3 && Party.cardTable[this.cardIndex][0] != 4
                            && Party.cardTable[this.cardIndex][0] != 0 && this.playerLevel < 10) {
                        fc = 0xFF0000;
                    }

                    g.setFont(this.smallFont);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    int ty = baseY + (this.menuSprites[0].getHeight() + this.lineHeight / 2);
                    for (int li = 0; li < this.cardTexts[this.cardIndex].length; li++) {
                        drawOutlinedText(g, this.cardTexts[this.cardIndex][li], this.screenWidth >> 1, ty, Graphics.TOP | Graphics.HCENTER, fc, 0);
                        ty += this.lineHeight;
                    }
                }

                if (this.inGameplay) {
                    // Arrows point to room still off screen above or below, bouncing 24 pixels
                    // with time.
                    if (this.centerCamera) {
                        int sx = this.screenWidth >> 1;
                        if (this.baseLevel < this.horizonOffset) {
                            int val = (this.screenHeight - this.horizonOffset) / 4 + this.horizonOffset - (this.cellGap >> 6) % 24;
                            g.drawImage(this.arrowUpImage, sx, val, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (this.baseLevel > this.screenHeight - 320) {
                            int val = (this.screenHeight - this.horizonOffset) * 3 / 4 + this.horizonOffset + (this.cellGap >> 6) % 24;
                            g.drawImage(this.arrowDownImage, sx, val, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    if (this.dragging) {
                        if (this.cursorX < 0) {
                            g.drawImage(this.arrowLeftImage, this.screenWidth / 4 - (this.cellGap >> 6) % 24, this.screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                        }
                        if (this.cursorX > this.screenWidth - 240) {
                            g.drawImage(this.arrowRightImage, this.screenWidth * 3 / 4 + (this.cellGap >> 6) % 24, this.screenHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                        }
                    }
                }

                if (!this.drawToBuffer) {
                    this.paintHud(g);
                } else {
                    // darken the buffered frame with a translucent fill
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // The translucent ARGB fill goes through DirectGraphics, since plain Graphics
                    // fills are opaque.
                    DirectGraphics direct = DirectUtils.getDirectGraphics(g);
                    direct.fillPolygon(new int[]{0, this.screenWidth, this.screenWidth, 0}, 0,
                            new int[]{0, 0, this.screenHeight, this.screenHeight}, 0, 4, -1305791717);
                    // bufferDirty and drawToBuffer are both cleared, so later frames copy the
                    // darkened buffer behind the panel.
                    this.finishBufferedFrame();
                    this.drawToBuffer = false;
                }
            }

            if (this.screenState == 6) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Pause layout 0 draws the menu list and layout 1 a message panel, both fully
                // unfolded.
                switch (this.gameMode) {
                    case 0:
                        this.drawMenu(g, 500);
                        return;
                    case 1:
                        this.drawDialog(g, 500);
                        break;
                    default:
                        break;
                }
                return;
            }

            if (this.screenState == 10 && this.subState == 1) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                // The bonus round draws its current phase over the room.
                switch (this.phase) {
                    case 0:
                        this.paintCurtain(g);
                        break;
                    case 1:
                        this.paintCountdown(g);
                        break;
                    case 2:
                        this.paintBattle(g);
                        break;
                    case 3:
                        this.paintFinish(g);
                        break;
                    default:
                        break;
                }
            }

            // While blinkCounter is above 0 the open panel is drawn: a menu in most states, or a
            // dialog in 8, 10 and 13 unless one was already drawn this frame.
            if (this.blinkCounter > 0 && this.screenState != 1) {
                if (this.screenState != 10 && this.screenState != 8 && this.screenState != 13) {
                    this.drawMenu(g, this.blinkCounter);
                } else if (!drewDialog) {
                    this.drawDialog(g, this.blinkCounter);
                }
            }

            // flashing screen with lightning bolts
            if (this.aboutLine > 0 && !this.helpFlag) {
                g.setColor(0);
                g.setClip(0, this.horizonOffset, this.screenWidth, this.screenHeight - this.horizonOffset);
                if (this.aboutLine > 0) {
                    // The dark fill flashes, on for 150 ms and off for 150 ms.
                    if (this.aboutLine / 150 % 2 == 0) {
                        g.fillRect(0, this.horizonOffset, this.screenWidth, this.screenHeight - this.horizonOffset);
                    }
                } else {
                    g.fillRect(0, this.horizonOffset, this.screenWidth, this.screenHeight - this.horizonOffset);
                }
                for (int ei = 0; ei < this.effectTimer.length; ei++) {
                    int alpha = this.effectTimer[ei];
                    if (alpha > 256) {
                        alpha = 256;
                    }
                    g.setColor(alpha * 255 >> 8, alpha * 255 >> 8, alpha * 255 >> 8);
                    int cx = this.effectX[ei];
                    int cy = this.effectY[ei];
                    // Each bolt turns and grows with its age, and its nine points jitter by up to
                    // age / 32 pixels.
                    int ang = 32 + (this.effectTimer[ei] >> 1);
                    int r = this.effectTimer[ei] >> 3;
                    int dx = sin(ang) * r >> 16;
                    int dy = cos(ang) * r >> 16;
                    int segs = this.effectTimer[ei] >> 5;
                    int x0 = cx + dx;
                    int y0 = cy + dy;
                    int x1 = cx - dx;
                    int y1 = cy - dy;
                    int lx = x0;
                    int ly = y0;
                    for (int s = 1; s < 9; s++) {
                        int nx = x0 + ((x1 - x0) * s >> 3) + this.gameState.nextRandom(segs + 1) - (segs >> 1);
                        int ny = y0 + ((y1 - y0) * s >> 3) + this.gameState.nextRandom(segs + 1) - (segs >> 1);
                        g.drawLine(lx, ly, nx, ny);
                        lx = nx;
                        ly = ny;
                    }
                }
            }
            return;
        }

        // On the select screen, the first game's how-to-play text replaces the slot view.
        if (this.playerLevel == 0 && this.currentScreen == 0 && this.introShown) {
            this.drawDialog(g, this.idleCounter);
        } else {
            this.paintOverlay(g);
            this.introShown = true;
            g.setFont(this.titleFont);
            int color = 0xFFFFFF;
            // Red title and overlay icon mark a difficulty above venuesBought.
            if (this.difficulty > this.venuesBought) {
                color = 0xFF0000;
            }
            // offset and startY slide the arrows and title in as cooldown falls from 800. At 400
            // on a 240-wide screen the arrows sit 30 pixels out.
            int offset = (this.screenWidth >> 2) * this.cooldown / 800;
            int startY = this.screenHeight / 8 - (this.helpLines[this.difficulty].length * this.headerHeight >> 1)
                    - this.cooldown * this.screenHeight / 1600;
            for (int j = 0; j < this.helpLines[this.difficulty].length; j++) {
                drawOutlinedText(g, this.helpLines[this.difficulty][j], this.screenWidth >> 1, startY + j * this.headerHeight, Graphics.TOP | Graphics.HCENTER, color, 0);
            }
            // The balloon drops from one and a half screen heights down to the centre as cooldown
            // runs out.
            this.balloonSprites[this.difficulty].drawAtTime(g, this.screenWidth >> 1,
                    this.cooldown * this.screenHeight / 800 + (this.screenHeight >> 1), 3);
            if (!this.startPending) {
                if (this.difficulty > 0) {
                    g.drawImage(this.aboutImage, 4 - offset, this.screenHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
                }
                if (this.difficulty < 2) {
                    g.drawImage(this.highlightImage, offset + this.screenWidth - 4, this.screenHeight >> 1, Graphics.VCENTER | Graphics.RIGHT);
                }
            }
            int barX = (this.screenWidth >> 1) - (this.gaugeSprites[0].getWidth() >> 1) + this.gaugeSprites[0].getOriginX();
            int barY = (this.screenHeight << 2) / 7 + this.gaugeSprites[0].getOriginY();
            int currentWidth = this.barWidths[this.difficulty];
            int displayValue = this.barTargets[this.difficulty];
            this.gaugeSprites[0].drawFrame(g, barX, barY);
            // Stress is out of 10000, so 5000 shows half of the gauge.
            g.setClip(barX - this.gaugeSprites[0].getOriginX(), 0, currentWidth * this.gaugeSprites[0].getWidth() / 10000, this.screenHeight);
            this.gaugeSprites[1].drawFrame(g, barX, barY);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int valueX = barX - this.gaugeSprites[0].getOriginX();
            this.drawNumber(g, valueX + this.digitImages[0].getWidth() * 3 / 2, barY, currentWidth);
            int labelY = barY + this.gaugeSprites[0].getHeight() * 3 / 2 - this.gaugeSprites[0].getOriginY();
            g.drawImage(this.digitImages[0], valueX, labelY, Graphics.TOP | Graphics.LEFT);
            this.drawNumber(g, valueX + this.digitImages[0].getWidth() * 3 / 2, labelY + this.digitImages[0].getHeight() / 2, displayValue);
            if (this.difficulty > this.venuesBought) {
                g.drawImage(this.iconImages[2], this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // After the paint that sees startPending, the loading bar starts from 0, and play follows
        // it.
        if (this.startPending) {
            this.loadPercent = 0;
            this.startPending = false;
            this.screenState = 11;
            this.screenAfterLoad = 1;
        }
    }

    private static int sharedIndex = 0;
    private int pendingIndex = -1;
    /**
     * Geometry of the dialog panel, set by showMessage.
     */
    private int panelY, panelWidth, panelHeight;
    /**
     * Menu panel x and height, set by setTextPages.
     */
    private int hintCount, lastKey;
    /**
     * Wrapped menu title lines.
     */
    private String[] introLines;
    /**
     * Wrapped name lines of each menu row.
     */
    private String[][] itemLines;
    private int arrowWidth;
    /**
     * Time that drives the scrolling of wrapped title and row text; iconHeight is the height of
     * the up arrow.
     */
    private int selectionTimer, iconHeight;
    private boolean hasExtraText;
    private SpriteAnimation bossButton;
    private SpriteAnimation closeButton;
    private Image[] iconImages2;
    /**
     * Rows of the open menu, unit id first. It is the shared table itself for every menu except 2.
     */
    private int[][] itemInfo;
    /**
     * Shapes drifting behind panels at three sizes, four shapes each.
     */
    private int[][][] barShapes;
    private int bonusTimer2;
    /**
     * Positions of the five drifting shapes as screen fractions in 1/65536; y may go below 0 and
     * past 65536.
     */
    private int[] blinkX, blinkY;
    /**
     * Time in the current bonus phase, and the wheel angle in 16.16 steps of the 256-step turn.
     */
    private int phaseTime, radarAngle;
    /**
     * Wheel turn rate in 16.16 steps a second; the sign gives the direction.
     */
    private int radarSpeed;
    /**
     * Centre of the wheel on screen.
     */
    private int boardX, boardY;
    /**
     * Wheel speed steps, score multiplier steps (0 to 3), and the round's score.
     */
    private int speedLevel, multiplierLevel, bonusScore;
    /**
     * The twelve wheel slots in shuffled order; spawnSprite walks it from a random start.
     */
    private int[]  slotOrder;
    private SpriteAnimation[][] activeSprites;
    private SpriteAnimation[][] spareSprites;
    /**
     * Per group and sprite: 16.16 position, velocity in 16.16 pixels a second, and wheel slot 0 to
     * 11.
     */
    private int[][] spriteX, spriteY, spriteVX, spriteVY, spriteSlot;
    /**
     * Curtain top in 16.16 pixels.
     */
    private int curtainY;
    private int curtainRestY, curtainSpeed;  // 16.16 fixed point.
    /**
     * Total turn of the wheel so far in 16.16 steps; it caps how wide the radar trail can be.
     */
    private int radarSweep;
    private int[]  polygonY;

    /**
     * Draws the screen sprite and its extras. While the visualizer unit exists, it fills the first
     * box with a picture per difficulty: bars on 2, a wave on 1, and icons with the turning logo
     * on 0.
     */
    private void drawVisualizer(Graphics graphics) {
        int x = cursorX, y = baseLevel;
        int[][] b = bossButton.getCollisionBoxes();
        bossButton.drawFrame(graphics, x, y);
        SpriteAnimation[] options = buttonsC;
        if(gameState.getSpecialA()) options = altSprites2;
        if(gameState.getUnitState(11, 0) != -1) {
            int p = gameState.getUnitState(11, 0) - 29;
            options[p].drawFrame(graphics, x, y);
            if(effectTimer2 > 0) cursorSprite3.drawFrame(graphics, x - options[p].getOriginX() + options[p].getWidth() / 2, y - options[p].getOriginY() + options[p].getHeight());
            if(gameState.remainingTurns(11) <= 4 && (cellGap / 500) % 2 == 0) blinkSprite.drawFrame(graphics, -options[p].getOriginX() + cursorX + options[p].getWidth() / 2, -options[p].getOriginY() + baseLevel + options[p].getHeight() / 2);
        }
        if(gameState.isAssigned(41)) cornerSprites[0].drawFrame(graphics, cursorX, baseLevel);
        if(gameState.isAssigned(42)) cornerSprites[1].drawFrame(graphics, cursorX, baseLevel);
        if(gameState.getUnitState(1, 0) == -1) return;
        // Box 0 is the drawing area; the clip is widened by 2 pixels on each side.
        int canvasX = x - bossButton.getOriginX() + b[0][1], canvasY = y - bossButton.getOriginY() + b[0][2], width = b[0][3], height = b[0][4];
        graphics.setClip(canvasX - 2, 0, width +4, clipHeight);
        if(animTime < 1000) {
            // For the first second a random part of a noise image is shown; & 0xfffe keeps the
            // offset even.
            int delta = gameState.nextRandom(backdropImage.getWidth() - width) & 0xfffe;
            graphics.drawImage(backdropImage, canvasX - 2 - delta, canvasY - 4 - (delta >> 1), Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, screenWidth, clipHeight);
            return;
        } else if(difficulty == 2) {
            int l = 0, r = 0x00ff0000;
            // Each half of the bars steps one colour channel through 255 over its quarter-width
            // count of steps: the left half goes from red to yellow and the right half from yellow
            // to green.
            int spacing = 0x01fe0000 / (width >> 1);
            for(int i = 0; i < width >> 1; i += 2) {
                int altY = canvasY + (i >> 1);
                graphics.setColor(0x000000ff, l >> 16, 0);
                l += spacing;
                // Bar height is scoreValues * height / 512, rising from the box bottom, and the
                // rows slant down one pixel for every two across.
                int bottom = (scoreValues[i >> 1] * height) >> 9;
                graphics.fillRect(i + canvasX, altY + height - bottom, 2, bottom);
            }
            for(int i = width >> 1; i < width; i += 2) {
                int altY = canvasY + (i >> 1);
                graphics.setColor(r >> 16, 0x000000ff, 0);
                r -= spacing;
                int bottom = (scoreValues[i >> 1] * height) >> 9;
                graphics.fillRect(i + canvasX, altY + height - bottom, 2, bottom);
            }
        } else if(difficulty == 1) {
            int base = canvasY + (height >> 1), previous = base;
            for(int i = 2; i < width - 2; i += 3) {
                int altY = base + (i >> 1);
                int next = altY + ((scoreValues[i >> 1] * height) >> 11);
                // Line brightness pulses between about 129 and 255 with time and x.
                int ar = 192 + ((63 * sin((animTime >> 2) + (i << 4))) >> 16);
                graphics.setColor(ar, ar, 0);
                graphics.drawLine(i -2 + canvasX, previous, i -2  + canvasX + 2, next);
                graphics.drawLine(i -2 + canvasX, previous + 1, i -2  + canvasX + 2, next + 1);
                previous = next;
            }
        } else if(difficulty == 0) {
            int frameW = iconImages2[0].getWidth() >> 1, frameH = iconImages2[0].getHeight() - frameW;
            for(int i = 0; i < 8; i++) {
                // Eight icons form a V and cycle through the images every 100 ms; frames below 0
                // show image 0.
                int frame = (3 - (i + cellGap / 100) % 8);
                if(frame < 0) frame = 0;
                if(i >= 4) graphics.drawImage(iconImages2[frame], canvasX + ((7-i) * frameW << 1), canvasY + (7-i) * frameW + frameH, Graphics.LEFT | Graphics.TOP);
                else graphics.drawImage(iconImages2[frame], canvasX + (i * frameW << 1), canvasY + i * frameW, Graphics.LEFT | Graphics.TOP);
            }
            graphics.setColor(0xffffff);
            int count = lastValuesA.length - 1;
            // The logo outline breathes between scale 64 and about 191 out of 256 and sways
            // sideways, drawn as lines joining every second point.
            int lifetime = 64 + Math.abs(((sin(cellGap / 12) << 7) >> 16));
            int x0 = (width >> 1) + ((sin(cellGap / 21) * width) >> 17);
            for(int n = 0; n < count; n += 2) {
                int x1 = x0 + ((lastValuesA[n] * lifetime) >> 8), y1 = canvasY + (height >> 1) + ((lastValuesB[n] * lifetime) >> 8) + (x1 >> 1);
                int x2 = x0 + ((lastValuesA[(n + 2) % count] * lifetime) >> 8), y2 = canvasY + (height >> 1) + ((lastValuesB[(n + 2) % count] * lifetime) >> 8) + (x2 >> 1);
                graphics.drawLine(canvasX + x1, y1, canvasX + x2, y2);
            }
        }
        graphics.setClip(0, 0, screenWidth, clipHeight);
    }

    /**
     * From unit 3 on, turning half-transparent white beams, one pair per life, fan down from box 2
     * of the tile sprite, with the tile and two cursor frames on top.
     */
    private void drawHalo(Graphics graphics) {
        if(gameState.getUnitState(3, 0) != -1) {
            int x = cursorX, y = baseLevel;
            graphics.setClip(0, 0, screenWidth, clipHeight);
            int distance = 4 + ((2 * sin(cellGap >> 3)) >> 16);
            int color = 0xffffff | 0x7f000000;
            int baseAngle = cellGap / 10;
            int radius = (bgTile.getWidth() * 3) / 2;
            int[][] boxes = bgTile.getCollisionBoxes();
            int gemX = x - bgTile.getOriginX() + boxes[2][1], gemY = y - bgTile.getOriginY() + boxes[2][2];
            for(int i = 0; i < lives; i++) {
                // Beam i sits (i << 8) / lives steps around the turn, and the vertical part is
                // halved to flatten the circle.
                int relativeX = (sin(((i << 8) / lives) - baseAngle) * radius) >> 16;
                int relativeY1 = (sin(((i << 8) / lives) - baseAngle + 64) * radius) >> 17;
                fillTriangle3(graphics, gemX - distance, gemY, gemX + distance, gemY, gemX + relativeX - distance, gemY + relativeY1 + radius, color);
                fillTriangle3(graphics, gemX - distance, gemY, gemX + distance, gemY, gemX + relativeX + distance, gemY + relativeY1 + radius, color);
            }
            bgTile.drawFrame(graphics, x, y);
            cursorSprite.drawFrame(graphics, x + boxes[0][1] - bgTile.getOriginX(), y + boxes[0][2] - bgTile.getOriginY());
            cursorSprite.drawAtTime(graphics, x + boxes[1][1] - bgTile.getOriginX(), y + boxes[1][2] - bgTile.getOriginY(), 200);
        }
    }

    /**
     * Draws a menu panel and, once it is unfolded, a window of columnCount rows around the
     * selection, with arrows when rows lie above or below.
     */
    private void drawMenu(Graphics graphics, int ticksSince) {
        int x = hintCount, y = frameCounter2;
        drawPanel(graphics, ticksSince, introLines, hintCount, frameCounter2, textWidth, lastKey);
        if(ticksSince >= 500) {
            int height = lineHeight + 8;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setFont(smallFont);
            y += headerHeight + 12;
            int startIndex = 0, moreBelow = 0;
            if(itemCount > columnCount) {
                // Example: ten rows with four visible and selection 7 start at 5 with more below.
                // Selection 9 would pass the end, so the window starts at 6 and no lower arrow
                // shows.
                startIndex = selectedIndex - (columnCount >> 1);
                if(startIndex < 0) startIndex = 0;
                if(startIndex + columnCount >= itemCount) {
                    startIndex = itemCount - columnCount;
                    moreBelow = 0;
                } else {
                    moreBelow = 1;
                }
                if(startIndex > 0) graphics.drawImage(arrowUpImage, x + textWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
            y += 4 + iconHeight;
            // p counts visible rows and i is the item index, so rows stop at whichever of
            // columnCount or itemCount is smaller.
            for(int i = startIndex, p = 0; p < columnCount && p < itemCount; p++, i++) {
                int option = 0;
                if(i < itemCount) {
                    int offsetT = (height >> 1) - lineHeight * itemLines[i].length / 2;
                    graphics.setColor(0x000000);
                    int textX = x + 4;
                    if(i == selectedIndex) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(textX, y, textWidth - 8, height);
                    }
                    if(iconImages[3] != null && screenState != 6) textX = x + iconImages[3].getWidth() + 8;
                    int lineStep = lineHeight + 2;
                    // Shop rows show a bar of tiers, where the unit group's state gives how many
                    // are owned. Example: unit type 3 at state 10 fills 2 of 3.
                    if(screenState == 2) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        int barSize = 3, filled = 0;
                        // Ids 1000 and 1001 are pseudo items whose bar shows venuesBought + 1 cells
                        // out of 3.
                        if(itemInfo[i][0] == 1000 || itemInfo[i][0] == 1001) {
                            option = 1;
                            barSize = 3;
                            filled = venuesBought + 1;
                        } else {
                            int type = gameState.getUnitDef(itemInfo[i][0], 1);
                            int level;
                            switch(type) {
                                case 6: level = gameState.getUnitState(6, 0); barSize = 4; filled = level == -1 ? 0 : 1 + (level - 12);
                                break;
                                case 3: level = gameState.getUnitState(3, 0); barSize = 3; filled = level == -1 ? 0 : 1 + (level - 9);
                                break;
                                case 2: level = gameState.getUnitState(2, 0); barSize = 3; filled = level == -1 ? 0 : 1 + (level - 6);
                                break;
                                case 0: level = gameState.getUnitState(0, 0); barSize = 3; filled = level == -1 ? 0 : level + 1;
                                break;
                                case 7: level = gameState.getUnitState(7, 0); barSize = 4; filled = level == -1 ? 0 : 1 + (level - 16);
                                break;
                                case 1: level = gameState.getUnitState(1, 0); barSize = 1; filled = level == -1 ? 0 : 1;
                                break;
                                default: break;
                            }
                        }
                        int barX = textX + 4;
                        for(int p2 = 0; p2 < filled; p2++) {
                            graphics.drawImage(barImages[1], barX, y + lineStep, Graphics.LEFT | Graphics.TOP);
                            barX += barImages[0].getWidth() - 1;
                        }
                        for(int p2 = filled; p2 < barSize; p2++) {
                            graphics.drawImage(barImages[0], barX, y + lineStep, Graphics.LEFT | Graphics.TOP);
                            barX += barImages[0].getWidth() - 1;
                        }
                    }
                    // Names wrapped to several lines scroll in a one-line window, and only the
                    // selected row moves.
                    if(itemLines[i].length > 1) {
                        offsetT = 4;
                        graphics.setClip(0, y + 4 - 1, screenWidth, lineStep);
                        if(selectedIndex == i) {
                            offsetT = 4 + scrollOffset(itemLines[i].length, 1, selectionTimer, lineStep);
                        }
                    }
                    for(int p2 = 0; p2 < itemLines[i].length; p2++) drawOutlinedText(graphics, itemLines[i][p2], textX + 4, y + offsetT + p2 * lineStep, Graphics.LEFT | Graphics.TOP, 0xffffff, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    boolean hasImage = false;
                    if(screenState != 6) {
	                    int offsetX = x;
                        int offsetY = y + (height / 2);
                        if(iconImages[3] != null) {
                            graphics.drawImage(iconImages[3], x + 4, y + (height / 2), Graphics.VCENTER | Graphics.LEFT);
                            offsetX = x + iconImages[3].getWidth() / 2 + 4;
                        }
                        // On the missions list a tick marks each mission whose stress level has
                        // been reached.
                        if(screenState == 12) {
                            if(gameState.getStress() >= missionTable[difficulty][i][2]) {
                                graphics.drawImage(iconImages[1], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        } else {
                            if(option == 1) {
                                if(venuesBought == 2) {
                                    hasImage = true;
                                    graphics.drawImage(iconImages[1], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                                }
                            } else if(gameState.isAssigned(itemInfo[i][0])) {
                                int type = gameState.getUnitDef(itemInfo[i][0], 1);
                                if(type == 6 || type == 3 || type == 2 || type == 1 || type == 7 || type == 0) {
                                    int id = itemInfo[i][0];
                                    // For tiered groups only these ids show the owned tick.
                                    if(id == 15 || id == 11 || id == 2 || id == 19 || id == 8 || id == 3 || id == 4 || id == 5) {
                                        hasImage = true;
                                        graphics.drawImage(iconImages[1], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                                    }
                                } else {
                                    hasImage = true;
                                    graphics.drawImage(iconImages[1], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                                }
                            }
                            // The marker shows on the current mission's unit and on any unit of
                            // its group, 6 to 8 or 9 to 11.
                            if(missionIndex >= 0) {
                                int typeA = itemInfo[i][0], typeB = missionTable[difficulty][missionIndex][0];
                                if((typeA >= 6 && typeA <= 8 && typeB >= 6 && typeB <= 8) || (typeA >= 9 && typeA <= 11 && typeB >= 9 && typeB <= 11)
                                        || typeA == typeB) markerSprite.drawFrame(graphics, offsetX, offsetY);
                            }
                            // The lock icon shows on units not yet open, and on venue rows
                            // depending on bonusTimer2.
                            if(option == 1) {
                                if(bonusTimer2 == 0 || (bonusTimer2 == 1 && itemInfo[i][0] == 1001))
                                    graphics.drawImage(iconImages[2], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                            } else if(!gameState.isDone(itemInfo[i][0])) {
                                graphics.drawImage(iconImages[2], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                        // The selection pointer bobs 11 pixels in each 500 of blinkCounter.
                        if(selectedIndex == i) closeButton.drawFrame(graphics, offsetX, offsetY - (blinkCounter % 500 * 11 / 500));
                    }
                    // The price is right-aligned unless a tick took its place. A coin goes before
                    // mission levels, and a flag marks a price the player cannot pay.
                    if(hasExtraText) {
                        if(!hasImage) drawOutlinedText(graphics, hints[i], hintCount + textWidth - 4 - 4, y + (height >> 1) - (lineHeight >> 1), Graphics.RIGHT | Graphics.TOP, 0xffffff, 0);
                        if(screenState == 12) graphics.drawImage(digitImages[1], hintCount + textWidth - 4 - 4 - (digitWidths[0] * hints[i].length()), y + (height >> 1) - (digitImages[1].getHeight() >> 1), Graphics.RIGHT | Graphics.TOP);
                        else if(!gameState.canAfford(itemInfo[i][0]) && !hasImage) graphics.drawImage(iconImages[0], hintCount + textWidth - (arrowWidth >> 1), y + height / 2, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
                y += height;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if(moreBelow != 0) graphics.drawImage(arrowDownImage, x + textWidth / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawPanel(Graphics graphics, int ticksSince, String[] texts, int bigPanelX, int bigPanelY, int bigPanelWidth, int bigPanelHeight) {
        // The panel unfolds vertically from its middle during the first 500 ticks.
        int ticks = Math.min(500, ticksSince), height = (ticks * ticks / 500), startY = (((500 - height) * (bigPanelHeight >> 1)) / 500);
        // Example: height 200 at ticks 250 eases to 125, so the panel is 50 high and starts 75
        // lower, still centred.
        bigPanelHeight -= (((500 - height) * bigPanelHeight) / 500);
        bigPanelY += startY;
        graphics.setClip(bigPanelX, bigPanelY, bigPanelWidth, bigPanelHeight);
        int stepX = 0, stepY = bigPanelY, width = bgTileImage.getWidth();
        // The top row is one strip of bgTileImage; below it a solid colour and dialogImage tiles
        // fill the rest.
        for(; stepX < bigPanelWidth; stepX += width) graphics.drawImage(bgTileImage, stepX + bigPanelX, bigPanelY, Graphics.LEFT | Graphics.TOP);
        int needY = bigPanelHeight - bgTileImage.getHeight();
        if(needY > 0) {
            stepY += bgTileImage.getHeight();
            graphics.setColor(0x006a7c4b);
            graphics.fillRect(bigPanelX, stepY, screenWidth, needY);
            int tileHeight = dialogImage.getHeight();
            width = dialogImage.getWidth();
            for(int rowY = 0; rowY < needY; rowY += tileHeight) {
                for(stepX = 0; stepX < bigPanelWidth; stepX += width) graphics.drawImage(dialogImage, stepX + bigPanelX, stepY + rowY, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Shape size p >> 1 gives the five shapes sizes 0, 0, 1, 1, 2, and each changes shape at
        // its own speed.
        for(int p = 0; p < blinkY.length; p++) drawHill(graphics, (blinkX[p] * screenWidth) >> 16, (blinkY[p] * screenHeight) >> 16, ((ticksSince * (p + 5)) / 5), barShapes[p >> 1], null);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.drawRect(bigPanelX - 1, bigPanelY - 1, bigPanelWidth + 1, bigPanelHeight + 1);
        graphics.setColor(0xffffff);
        // Four white frames around a black one make the border.
        for(int p = 1; p < 5; p++) graphics.drawRect(bigPanelX -1-p, bigPanelY -1-p, bigPanelWidth + 1 + (p << 1), bigPanelHeight + 1+ (p << 1));
        int lineStep = lineHeight + 2, offsetT = 4;
        // The title appears only when the panel is fully open, and it scrolls like a row when it
        // wraps.
        if(texts != null && ticksSince >= 500) {
            if(texts.length > 1) {
                graphics.setFont(titleFont);
                graphics.setClip(0, bigPanelY + 4 - 1, screenWidth, lineStep);
                offsetT = 4 + scrollOffset(texts.length, 1, selectionTimer, lineStep);
            }
            for(int p = 0; p < texts.length; p++) drawOutlinedText(graphics, texts[p], bigPanelX + bigPanelWidth / 2, bigPanelY + offsetT + p * lineStep, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
            graphics.setClip(bigPanelX, bigPanelY, bigPanelWidth, bigPanelHeight);
        }
    }

    /**
     * Draws the dialog panel and, once it is unfolded, the MessageBox text inside it.
     */
    private void drawDialog(Graphics graphics, int ticksSince) {
        if(ticksSince > 0) {
            drawPanel(graphics, ticksSince, null, panelX, panelY, panelWidth, panelHeight);
            if(ticksSince >= 500) {
                MessageBox.scroll(0);
                MessageBox.paint(graphics);
            }
        }
    }

    /**
     * Sets up the bonus wheel: a quarter turn a second, eight spare sprites in each group, a
     * shuffled slot order and the curtain above the screen.
     */
    private void initState() {
        phase = 0;
        phaseTime = 0;
        radarAngle = 0;
        // 64 << 16 is 64 steps a second of the 256-step turn.
        radarSpeed = 64 << 16;
        // The wheel centre sits 84, 74 into the frame image.
        boardX = ((screenWidth - frameImage.getWidth()) >> 1) + 84;
        boardY = ((screenHeight - frameImage.getHeight()) >> 1) + 74;
        shaking = false;
        speedLevel = 0;
        multiplierLevel = 0;
        bonusScore = 0;
        activeSprites = new SpriteAnimation[3][8];
        spareSprites = new SpriteAnimation[3][8];
        activeCount = new int[3];
        spareCount = new int[3];
        spriteX = new int[3][8];
        spriteY = new int[3][8];
        spriteVX = new int[3][8];
        spriteVY = new int[3][8];
        spriteSlot = new int[3][8];
        for(int p = 0; p < 8; p++) {
            spareSprites[0][p] = new SpriteAnimation(0, 213);
            spareSprites[1][p] = new SpriteAnimation(0, 219);
            spareSprites[2][p] = new SpriteAnimation(0, 225);
            spareSprites[0][p].reset(false, true);
            spareSprites[1][p].reset(false, true);
            spareSprites[2][p].reset(false, true);
            spareCount[0]++;
            spareCount[1]++;
            spareCount[2]++;
        }
        slotOrder = new int[12];
        for(int p = 0; p < 12; p++) slotOrder[p] = p;
        // Up to 100 random swaps shuffle the slots; equal picks are skipped.
        for(int p = 0; p < 100; p++) {
            int first = gameState.nextRandom(12), last = gameState.nextRandom(12);
            if(first == last) continue;
            int temp = slotOrder[first];
            slotOrder[first] = slotOrder[last];
            slotOrder[last] = temp;
        }
        // The curtain starts with its bottom 30 pixels into the screen and first moves up at 25
        // pixels a second.
        curtainY = (30 - frameImage.getHeight()) << 16;
        curtainRestY = ((screenHeight - frameImage.getHeight()) >> 1) << 16;
        curtainSpeed = (-25 << 16);
        radarSweep = 0;
        polygonX = new int[4];
        polygonY = new int[4];
    }

  private int model;

  private int roundEnded;

  private SpriteAnimation optionButton;

  private boolean heavyShake;

  private int shakeTime;

  private String[] countdownLabels;

  private String[] multiplierLabels;

  /**
   * Runs the wheel's phases: 0 the curtain falls, 1 a 2400 countdown, 2 18000 of play, 3 1750 of
   * sprites leaving, and then the result.
   */
  private void updatePhase(int delta) {
    int i, j;
    switch (phase) {
      case 0:
        if (!shaking) {
          // Speeds are 16.16 pixels a second; the >> 8 before multiplying keeps the product in
          // range. Gravity adds 400 pixels a second each second.
          curtainY += delta * (curtainSpeed >> 8) / 1000 << 8;
          curtainSpeed += delta * 0x19000 / 1000 << 8;
        }
        // The curtain stops at rest and shakes for 500 ms, during which it does not move.
        if (curtainY > curtainRestY) {
          curtainY = curtainRestY;
          shaking = true;
          shakeTime = 0;
        } else {
          if (curtainY == curtainRestY) {
            shakeTime += delta;
            if (shakeTime > 500) {
              shaking = false;
              phaseTime = 0;
              phase = 1;
            }
          }
        }
        break;
      case 1:
        phaseTime += delta;
        if (phaseTime > 2400) {
          // Play starts with three group-0 sprites and five waves, and the bonus charge is spent.
          for (i = 0; i < 3; ++i)
            spawnSprite(0);
          for (i = 0; i < 5; ++i)
            spawnWave();
          energy = 0;
          phaseTime = 0;
          phase = 2;
        }

        break;
      case 2:
        phaseTime += delta;
        if (phaseTime > 18000) {
          for (i = 0; i < 3; ++i) {
            for (j = 0; j < activeCount[i]; ++j) {
              // At the end every sprite flies outward, its direction 32 steps past its slot angle,
              // which is slot * 256 / 12.
              setSpriteVelocity(i, j, (spriteSlot[i][j] << 8) / 12
                  + 32);
            }
          }
          phaseTime = 0;
          phase = 3;
        } else {

          // The radar angle turns by radarSpeed in either direction, while radarSweep grows by its
          // magnitude and widens the radar.
          radarAngle += radarSpeed * delta / 1000;
          if (radarSpeed > 0)
            radarSweep += radarSpeed * delta / 1000;
          else
            radarSweep -= radarSpeed * delta / 1000;

          moveSprites(delta);

          // sprites reaching the inner ring stop there, those moving out too far are removed
          for (i = 0; i < 3; ++i) {
            // j only advances when the slot is kept. removeSprite shifts later sprites down, so the
            // j-- below makes the loop look at the same index again.
            for (j = 0; j < activeCount[i];) {
              if (spriteVX[i][j] == 0 && spriteVY[i][j] == 0) {
                j++;
                continue;
              }
              int x0 = (spriteX[i][j] >> 16) - boardX;
              int y0 = (spriteY[i][j] >> 16) - boardY;
              spriteX[i][j] += spriteVX[i][j] * delta / 1000;
              spriteY[i][j] += spriteVY[i][j] * delta / 1000;
              int x1 = (spriteX[i][j] >> 16) - boardX;
              int y1 = (spriteY[i][j] >> 16) - boardY;
              int dist0 = x0 * x0 + y0 * y0;
              int dist1 = x1 * x1 + y1 * y1;
              // A sprite moving inward that comes within 53 pixels snaps to the ring at 53 on its
              // slot angle and stops.
              if (dist1 < dist0 && dist1 < 53 * 53) {
                spriteX[i][j] = boardX
                    + (sin((spriteSlot[i][j] << 8) / 12) * 53 >> 16) << 16;
                spriteY[i][j] = boardY
                    + (-cos((spriteSlot[i][j] << 8) / 12) * 53 >> 16) << 16;
                spriteVX[i][j] = 0;
                spriteVY[i][j] = 0;
              }
              // A sprite moving outward past 106 pixels goes back to the spare stack.
              if (dist1 > dist0 && dist1 > 106 * 106) {
                removeSprite(i, j);
                j--;
              }
              ++j;
            }
          }

          if (shaking) {
            shakeTime += delta;
            // A light shake lasts 750 ms and a heavy one 250 ms.
            if (heavyShake && shakeTime > 250 || !heavyShake
                && shakeTime > 750) {
              shaking = false;
            }
          }
        }
        break;
      case 3:
        phaseTime += delta;

        if (phaseTime > 1750) {
          // The score picks message 140 for 0, 141 under 200, 142 under 5000, and 143 above.
          if (bonusScore == 0)
            message = ResourceLoader.getString(140);
          else if (bonusScore < 200)
            message = ResourceLoader.getFormattedString(
                141, new String[] {Integer.toString(bonusScore)});
          else if (bonusScore < 5000)
            message = ResourceLoader.getFormattedString(
                142, new String[] {Integer.toString(bonusScore)});
          else
            message = ResourceLoader.getFormattedString(
                143, new String[] {Integer.toString(bonusScore)});
          // The score is added to cash and the round's arrays are dropped; tickBonusRound sees
          // roundEnded and shows the message.
          gameState.addCash(bonusScore);

          phase = -1;
          roundEnded = 1;
          activeSprites = null;
          spareSprites = null;
          activeCount = null;
          spareCount = null;
          spriteX = null;
          spriteY = null;
          spriteVX = null;
          spriteVY = null;
          spriteSlot = null;
          slotOrder = null;
          polygonX = null;
          polygonY = null;

          return;
        }

        moveSprites(delta);
        for (i = 0; i < 3; ++i) {
          for (j = 0; j < activeCount[i]; ++j) {
            spriteX[i][j] += spriteVX[i][j] * delta / 1000;
            spriteY[i][j] += spriteVY[i][j] * delta / 1000;
          }
        }
        if (shaking) {
          shakeTime += delta;
          if (heavyShake && shakeTime > 250 || !heavyShake && shakeTime > 750) {
            shaking = false;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Advances only sprites already hit, those past frame 0, and removes hit group-0 sprites whose
   * animation has ended. j-- makes the loop look at the sprite shifted into that place.
   */
  private void moveSprites(int delta) {
    int i, j;
    for (i = 0; i < 3; ++i) {
      for (j = 0; j < activeCount[i]; ++j) {
        if (activeSprites[i][j].getFrameIndex() > 0) {
          if (i == 0 && activeSprites[i][j].isFinished()) {
            removeSprite(i, j);
            j--;
          } else
            activeSprites[i][j].advance(delta);
        }
      }
    }
  }

  /**
   * The shake moves the frame up and down only, and the timer dial moves with the curtain.
   */
  private void paintCurtain(Graphics g) {
    int sw = screenWidth;
    int ox = 0;
    if (shaking) {
      ox = gameState.nextRandom(7) - 3;
    }
    g.drawImage(frameImage, sw >> 1, (curtainY >> 16) + ox,
        Graphics.HCENTER | Graphics.TOP);

    paintTimerDial(g, 0, (curtainY - curtainRestY >> 16) + ox, 1, 1);
  }

  private void paintCountdown(Graphics g) {
    int sw = screenWidth;
    int sh = screenHeight;
    g.drawImage(frameImage, sw >> 1, curtainRestY >> 16,
        Graphics.HCENTER | Graphics.TOP);
    paintTimerDial(g, 0, 0, 2400 - phaseTime, 2400);

    // show countdown message.
    g.setFont(titleFont);
    // Each countdown label is shown for 600 ms.
    String message = countdownLabels[phaseTime / 600];
    int w = g.getFont().stringWidth(message);

    int h = g.getFont().getHeight();

    drawOutlinedText(g, message, ((sw - frameImage.getWidth() - w) >> 1) + 84,
        ((sh - frameImage.getHeight() - h) >> 1) + 74, Graphics.TOP
            | Graphics.LEFT, 0xFFFFFF, 0x000000);

    paintProgressBar(g, 2400 - phaseTime, 2400);
  }

  private void paintBattle(Graphics g) {
    int sw = screenWidth;
    int sh = screenHeight;
    int ox = 0, oy = 0;
    if (shaking) {
      if (heavyShake) {
        ox = gameState.nextRandom(3) - 1;
        oy = gameState.nextRandom(3) - 1;
      } else {
        ox = gameState.nextRandom(7) - 3;
        oy = gameState.nextRandom(7) - 3;
      }
    }
    g.drawImage(frameImage, (sw >> 1) + ox, (sh >> 1) + oy, Graphics.HCENTER
        | Graphics.VCENTER);

    paintSprites(g, ox, oy);

    // paint the radar
    int curSeg;
    int radarWidth;
    // Radar width in angle steps is (speedLevel + 2) * 4, capped by the whole-pixel part of
    // radarSweep.
    if ((radarWidth = (speedLevel + 2) << 2) > radarSweep >> 16)
      radarWidth = radarSweep >> 16;

    // The trail lies behind the sweep, opposite to the turn.
    int direction = (radarSpeed > 0) ? -1 : +1;

    DirectGraphics dg;
    dg = DirectUtils.getDirectGraphics(g);
    // The trail is four quads between radius 30 and 65 whose alpha is 204, 166, 128 and 90 from
    // the front.
    for (curSeg = 0; curSeg < 4; ++curSeg) {
      int p0, p1;
      p0 = ((radarAngle >> 16) + curSeg * radarWidth * direction / 4) & 0xFF;
      p1 = ((radarAngle >> 16) + (curSeg + 1) * radarWidth * direction / 4) & 0xFF;
      if (p0 == p1)
        continue;
      // red, fading out segment by segment
      int argb = (204 + curSeg * -153 / 4) << 24 | 0xFF0000;

      // putting values to the instance pre-allocated arrays.
      polygonX[0] = outerX(p0);
      polygonX[1] = innerX(p0);
      polygonX[2] = innerX(p1);
      polygonX[3] = outerX(p1);
      polygonY[0] = outerY(p0);
      polygonY[1] = innerY(p0);
      polygonY[2] = innerY(p1);
      polygonY[3] = outerY(p1);

      dg.fillPolygon(polygonX, 0, polygonY, 0, 4, argb);
    }
    // The leading edge is drawn as a solid red line.
    int p0 = (radarAngle >> 16) & 0xFF;
    g.setColor(0xFF0000);
    g.drawLine(outerX(p0), outerY(p0), innerX(p0), innerY(p0));

    paintTimerDial(g, ox, oy, phaseTime, 18000);
    paintScore(g, ox, oy);

    // paint messages
    int fc = 0xFBF000;
    if (multiplierLevel == 3)
      fc = 0xFF1111;

    g.setFont(titleFont);

    String str = multiplierLabels[multiplierLevel];
    // Text shakes twice as far as the frame.
    int x = ((sw - frameImage.getWidth() >> 1)) + 6 + (ox << 1);
    int y = ((sh - frameImage.getHeight() >> 1)) + 11 + (oy << 1);
    drawOutlinedText(g, str, x, y, Graphics.TOP | Graphics.LEFT, fc, 0x0D0D0D);
    paintProgressBar(g, phaseTime, 18000);
  }

  /**
   * Draws the final phase without shaking, with the dial at its end position and the score.
   */
  private void paintFinish(Graphics g) {
    int sw = screenWidth;
    int sh = screenHeight;
    int ox = 0, oy = 0;
    g.drawImage(frameImage, (sw >> 1) + ox, (sh >> 1) + oy, Graphics.HCENTER
        | Graphics.VCENTER);

    paintSprites(g, ox, oy);
    paintTimerDial(g, 0, 0, 1, 1);
    paintScore(g, ox, oy);

  }

  private void paintSprites(Graphics g, int ox, int oy) {
    for (int i = 0; i < 3; ++i) {
      for (int j = 0; j < activeCount[i]; ++j) {
        activeSprites[i][j]
            .drawFrame(g, (spriteX[i][j] >> 16) + ox, (spriteY[i][j] >> 16)
                + oy);
      }
    }
  }

  /**
   * Draws the dial needle, 67 long, from 59, -54 off the wheel centre. It turns from step 125 to
   * 151 as progress goes from 0 to max, so halfway gives 138; side-by-side lines in three colours
   * give it thickness.
   */
  private void paintTimerDial(Graphics g, int ox, int oy, int progress, int max) {
    int i;
    int i0, j0, i1, j1;
    int len = 67;
    i = 125 + ((26 * progress / (max)));
    i0 = ((len * sin(i)) >> 16);
    j0 = ((-len * cos(i)) >> 16);
    i1 = ((i0 >> 1));
    j1 = ((j0 >> 1));
    int bx = boardX + 59;
    int by = boardY - 54;

    i0 += bx += ox;
    j0 += by += oy;

    i1 += bx;
    j1 += by;

    g.setColor(0x000000);
    g.drawLine(bx, by, i0, j0);
    g.setColor(0xFFFFFF);
    g.drawLine(bx + 1, by, i0 + 1, j0);
    g.drawLine(bx + 2, by, i0 + 2, j0);
    g.setColor(0x99CCCC);
    g.drawLine(bx + 3, by, i0 + 3, j0);
    g.drawLine(bx + 4, by, i0 + 4, j0);
    g.setColor(0x000000);
    g.drawLine(i1 + 5, j1, i0 + 5, j0);
    g.setColor(0xFFFFFF);
    g.drawLine(bx + 5, by, i1 + 5, j1);
    g.setColor(0x99CCCC);
    g.drawLine(bx + 6, by, i1 + 6, j1);
    g.drawLine(bx + 7, by, i1 + 7, j1);
    g.setColor(0x000000);
    g.drawLine(bx + 8, by, i1 + 8, j1);

    g.drawLine(bx, by, bx + 3, by - 2);
    g.drawLine(bx + 3, by - 2, bx + 8, by);
    g.drawLine(i0, j0, i0 + 5, j0 + 1);

  }

  /**
   * The score is centred on the wheel, blue above 0 and red at 0.
   */
  private void paintScore(Graphics g, int ox, int oy) {
    String str = Integer.toString(bonusScore);
    int w, h;
    int sw = screenWidth;
    int sh = screenHeight;
    g.setFont(smallFont);
    w = g.getFont().stringWidth(str);
    h = g.getFont().getHeight();
    drawOutlinedText(g, str, ((sw - frameImage.getWidth() - w) >> 1) + 84
        + (ox << 1), ((sh - frameImage.getHeight() - h) >> 1) + 74
        + (oy << 1), Graphics.TOP | Graphics.LEFT, (bonusScore > 0 ? 0x1111FF
        : 0xFF1111), 0xEEEEEE);
  }

  /**
   * The bar shrinks as n nears all: with a 160-wide bar, n 9000 of 18000 leaves 77 of 154 pixels.
   * It turns red under a quarter of the bar width.
   */
  private void paintProgressBar(Graphics g, int n, int all) {
    int barLen = (screenWidth << 1) / 3;
    int sx = screenWidth - barLen >> 1;
    int sy = ((screenHeight + frameImage.getHeight()) >> 1) + 2;
    int len = (barLen - 6) * (all - n) / all;

    g.setColor(0x0D0D0D);
    g.drawRect(sx, sy, barLen - 1, 9);
    g.drawRect(sx + 2, sy + 2, barLen - 5, 9 - 4);
    g.setColor(0xFFF2F2);
    g.drawRect(sx + 1, sy + 1, barLen - 3, 9 - 2);

    // red when little time is left, green otherwise
    if (len < (barLen >> 2)) {
      {
        g.setColor(0xFF0000);
        g.fillRect(sx + 3, sy + 3, len, 1);
        g.setColor(0xC80000);
        g.fillRect(sx + 3, sy + 3 + 1, len, 1 + 1);
        g.setColor(0x960000);
        g.fillRect(sx + 3, sy + 10 - 4, len, 1);
      }
    } else {
      {
        g.setColor(0x84BF2A);
        g.fillRect(sx + 3, sy + 3, len, 1);
        g.setColor(0x608C1F);
        g.fillRect(sx + 3, sy + 3 + 1, len, 1 + 1);
        g.setColor(0x3D5914);
        g.fillRect(sx + 3, sy + 10 - 4, len, 1);
      }
    }
  }

  /**
   * Adds one group-1 or group-2 sprite. With no group-1 sprite on the wheel, group 1 comes 80
   * times in 100; with one, 30 in 100; with more, only group 2.
   */
  private void spawnWave() {
    int k = 0;
    switch (activeCount[1]) {
      case 0:
        k = (gameState.nextRandom(100) < 80) ? 1 : 2;
        spawnSprite(k);
        break;
      case 1:
        k = gameState.nextRandom(100);
        k = k < 30 ? 1 : 2;
        spawnSprite(k);
        break;
      default:
        k = 2;
        spawnSprite(k);
        break;
    }
  }

  private void spawnSprite(int k) {
    // spareCount[k] counts the spare sprites in spareSprites[k]; with none left, nothing spawns.
    if (spareCount[k] == 0)
      return;
    // pick the first free slot, starting at a random one
    int start = gameState.nextRandom(12);
    int name = -1;
    int i, j, l;
    for (l = 0; l < 12; ++l) {
      int n = slotOrder[(l + start) % 12];
      boolean used = false;
      for (j = 0; j < 3; ++j) {
        for (i = 0; i < activeCount[j]; ++i) {
          if (spriteSlot[j][i] == n) {
            used = true;
            break;
          }
        }
        if (used)
          break;
      }
      if (!used) {
        name = n;
        break;
      }
    }
    // If all twelve slots are taken, nothing spawns.
    if (name < 0)
      return;

    i = activeCount[k];
    // Pops the top spare sprite; removeSprite pushes it back.
    activeSprites[k][i] = spareSprites[k][--spareCount[k]];
    activeCount[k]++;
    spriteSlot[k][i] = name;
    // The sprite starts 106 pixels out at its slot angle, slot 0 straight up, and moves inward at
    // 150 pixels a second, reaching the inner ring in about a third of a second.
    spriteX[k][i] = boardX
        + (sin((name << 8) / 12) * 106 >> 16) << 16;
    spriteY[k][i] = boardY
        + (-cos((name << 8) / 12) * 106 >> 16) << 16;
    spriteVX[k][i] = sin(((name << 8) / 12)) * (-150);
    spriteVY[k][i] = cos(((name << 8) / 12)) * (150);
    activeSprites[k][i].setFrame(0);
  }

  /**
   * Sets a speed of 200 pixels a second toward angle an, where 0 is up.
   */
  private void setSpriteVelocity(int i, int j, int an) {
    spriteVX[i][j] = sin(an) * (200);
    spriteVY[i][j] = -cos(an) * (200);
  }

  /**
   * Pushes the sprite back on the spare stack and shifts the later ones down one place, keeping
   * their order and data together.
   */
  private void removeSprite(int i, int j) {
    spareSprites[i][spareCount[i]] = activeSprites[i][j];
    spareCount[i]++;
    // remove
    for (j++; j < activeCount[i]; ++j) {
      activeSprites[i][j - 1] = activeSprites[i][j];
      spriteX[i][j - 1] = spriteX[i][j];
      spriteY[i][j - 1] = spriteY[i][j];
      spriteVX[i][j - 1] = spriteVX[i][j];
      spriteVY[i][j - 1] = spriteVY[i][j];
      spriteSlot[i][j - 1] = spriteSlot[i][j];
    }
    activeCount[i]--;
  }

  /**
   * These four helpers place points on circles of 65 and 30 pixels around the wheel centre, angle
   * 0 pointing up.
   */
  private int outerX(int pos) {
    return (boardX + (sin(pos) * (65) >> 16));
  }

  private int outerY(int pos) {
    return (boardY + (-cos(pos) * (65) >> 16));
  }

  private int innerX(int pos) {
    return (boardX + (sin(pos) * (30) >> 16));
  }

  private int innerY(int pos) {
    return (boardY + (-cos(pos) * (30) >> 16));
  }

  /**
   * Draws the string four times in color2, one pixel off each way, and once in color1 on top.
   */
  private static void drawOutlinedText(Graphics g, String str, int x, int y,
      int anchor, int color1, int color2) {
    g.setColor(color2);
    g.drawString(str, x - 1, y, anchor);
    g.drawString(str, x, y + 1, anchor);
    g.drawString(str, x + 1, y, anchor);
    g.drawString(str, x, y - 1, anchor);
    g.setColor(color1);
    g.drawString(str, x, y, anchor);
  }

  /**
   * Draws the HUD strip: a tiled background, cash, an income gauge with a trend arrow, and the
   * stress gauge and value at the right.
   */
  private void paintHud(Graphics g) {
    int i;

    g.setFont(smallFont);
    i = 1
        + (screenWidth / digitImages[2].getWidth());
    for (int k = 0; k < i; ++k) {
      g.drawImage(digitImages[2],
          (k * digitImages[2].getWidth()), 0, Graphics.TOP
              | Graphics.LEFT);
    }

    // The cash number is given room for five digit widths.
    i = bonusSprite.getWidth() * 5;
    int centerLine = horizonOffset / 2;

    g.drawImage(digitImages[0], 1, horizonOffset / 2
        - digitImages[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    int cash = gameState.getCash();
    // Cash is shown between 0 and 99999, the five digits that fit.
    cash = Math.max(0, Math.min(cash, 99999));
    drawNumber(g, 1 + digitImages[0].getWidth(), horizonOffset / 2,
        cash);

    i = 1
        + (digitImages[0].getWidth() + i);

    // income speedometer
    int tmp = Math.min(gameState.getIncome(), 60);
    // Income picks gauge frame 0 to 3: 20 gives 80 / 60 = 1, and 45 or more gives 3.
    tmp = Math.min(3, ((tmp << 2) / 60));
    optionButton.setFrame(tmp);
    i += optionButton.getOriginX();
    optionButton.drawFrame(g, i, centerLine);
    i += (optionButton.getWidth() - optionButton.getOriginX());
    // income trend arrow
    tmp = gameState.lastIncome >> 8;
    if (tmp < gameState.getIncome()) {
      g.drawImage(arrowImages[0], i, centerLine, Graphics.BOTTOM
          | Graphics.LEFT);
    } else if (tmp > gameState.getIncome()) {
      g.drawImage(arrowImages[1], i, centerLine, Graphics.TOP
          | Graphics.LEFT);
    }

    // stress meter
    gaugeSprites[0].drawFrame(g, screenWidth - gaugeSprites[0].getWidth()
        + (gaugeSprites[1].getOriginX() >> 1), centerLine);
    // The full gauge is clipped to stress / 10000 of its width.
    g.setClip(screenWidth - gaugeSprites[1].getWidth()
        - (gaugeSprites[1].getOriginX() >> 1), 0, gameState.getStress()
        * gaugeSprites[1].getWidth() / 10000, horizonOffset);
    gaugeSprites[1].drawFrame(g, screenWidth - gaugeSprites[1].getWidth()
        + (gaugeSprites[1].getOriginX() >> 1), centerLine);
    g.setClip(0, 0, screenWidth, horizonOffset);

    int stress = gameState.getStress();
    // The value is right-aligned, leaving one digit's width as margin.
    drawNumber(g, screenWidth - measureNumber(stress) - measureNumber(0),
        centerLine, stress);
  }

  /**
   * Draws value with the digit frames of bonusSprite, centred on y, each digit advancing by its
   * box width. Example 305: three digits with i at 100 draw frames 3, 0 and 5. Negative values are
   * shown as 0.
   */
  private void drawNumber(Graphics g, int x, int y, int value) {
    int i, j, k = 0;
    if (value < 0)
      value = 0;
    int m = value;
    // count the digits
    for (i = 1, j = 0; j < 31; ++j) {
      // k ends as the digit count and i as the place value of the first digit; the loop stops
      // after 31 rounds at most.
      ++k;
      if (m < 10)
        break;
      i *= 10;
      m /= 10;
    }

    y -= (bonusSprite.getHeight() >> 1);
    m = value;
    int l = 0;
    for (j = 0; j < k; ++j) {
      l = m / i;
      m -= l * i;
      i /= 10;
      bonusSprite.setFrame(l);
      int[][] cache = bonusSprite.getCollisionBoxes();
      bonusSprite.drawFrame(g, x, y);
      x += cache[0][3];
    }
  }

  /**
   * Adds the box widths of each digit's frame, the width drawNumber takes for n.
   */
  private int measureNumber(int n) {
    int result = 0;
    char[] ca = ("" + n).toCharArray();
    int l;
    for (int k = 0; k < ca.length; k++) {
      l = ca[k] - '0';
      bonusSprite.setFrame(l);
      result += bonusSprite.getCollisionBoxes()[0][3];
    }
    return result;
  }

  /**
   * Fills with an ARGB colour through DirectGraphics, so the alpha byte is honoured.
   */
  private static void fillTriangle3(Graphics g, int x0, int y0, int x1, int y1,
      int x2, int y2, int col) {
    DirectGraphics dg;
    dg = DirectUtils.getDirectGraphics(g);
    dg.fillTriangle(x0, y0, x1, y1, x2, y2, col);
  }

	/**
	 * -1 lets keyPressed handle keys; any other value only records menuInput.
	 */
	private int customMode = -1;

	private boolean menuInput = false;

	/**
	 * Floor line plus half the first band, set by paintGameBoard as the wall's starting height.
	 */
	private int wallBaseY;
	private int initialShakeX;
	private int horizonY;
	private int baseY;
	/**
	 * Top of the floor grid inside the buffer, 60 from prepareLayout.
	 */
	private int floorY;

	private int actionTimer = 0;
	/**
	 * Intent left by keys and commands for tick: 0 none, 1 confirm, 2 back.
	 */
	private int pendingAction;

	private Image[] enemyImagesA;
	private Image[] cardImages;
	private Image[] enemyImagesC;
	private Image[] coinImages;

	/**
	 * Created when the cheat sequence completes; from then on it gets every key in play.
	 */
	private CheatHandler cheatHandler;

	private boolean cheatEnabled = false;

	/**
	 * Milliseconds during which play ignores keys and leaves out the confirm command.
	 */
	private int inputLock;
	/**
	 * Scroll direction from held keys, -1, 0 or 1 on each axis.
	 */
	private int moveX;
	private int moveY;
	private int eventCounter;

	/**
	 * Choose the command set of dialog state 8: a yes and no pair instead of one start command.
	 */
	private boolean offerNext;
	private boolean offerChoice;

	private int spinTimer;

	private void paintBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// On screens taller than 320, everything is cleared to black and the backdrop is clipped
		// to clipHeight.
		if (screenHeight > 320) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setClip(0, 0, screenWidth, clipHeight);
		}
		int x = 0;
		if (dragging) {
			x = cursorX;
		}
		// Outside screenState 1, the prepared back buffer is just copied at the origin unless a
		// redraw is pending.
		if (screenState != 1 && !drawToBuffer && !bufferDirty) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (drawToBuffer || bufferDirty) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		// In play the buffer is drawn at the scroll position, shifted up by horizonOffset.
		graphics.drawImage(backBuffer, x, baseLevel - horizonOffset, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Paints the room into the buffer: a black fill, a 30-column isometric floor shaded by
	 * distance from column 15, row 10, and five wall bands stacked in layers, with doors in bands
	 * 2 and 3.
	 */
	private void paintGameBoard(Graphics graphics) {
		int top = horizonOffset;
		int height = 320;
		if (screenHeight > 320) {
			height = screenHeight;
		}
		int width = Math.max(screenWidth, 240);
		int clipHeight = height + horizonOffset;
		graphics.setClip(0, 0, width, clipHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, clipHeight);
		// Twice clipHeight / 11 rows are walked; tiles starting past the buffer are skipped.
		int rows = 2 * (clipHeight / 11);
		columnOffsets[0] = 0;
		this.wallBaseY = floorY - 1 + (columnOffsets[1] - columnOffsets[0] >> 1);

		// isometric floor, brightest around column 15, row 10
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < 30; col++) {
				int tileX = columnOffsets[1] - 12 + (col * 24 >> 1) - (row * 24 >> 1);
				int tileY = floorY + col * 6 + row * 6;
				if (tileX < width && tileY < clipHeight) {
					// Brightness is 11 minus the larger distance and 13/32 of the smaller one,
					// capped at 8. Column 15, row 10 gives 8; column 25, row 3 gives 11 - 10 - 2 =
					// -1, which is floored to 0.
					int min = Math.min(Math.abs(col - 15), Math.abs(row - 10));
					int brightness;
					if ((brightness = 11
							- (Math.max(Math.abs(col - 15), Math.abs(row - 10)) + ((min << 3) + (min << 2) + min >> 5)))
							> 8) {
						brightness = 8;
					}
					if (difficulty == 0) {
						brightness -= 2;
					}
					if (brightness < 0) {
						brightness = 0;
					}
					if (difficulty == 0) {
						// On difficulty 0 the level is at most 6, and doubling it plus a
						// checkerboard bit gives indexes up to 13. Columns 3 and 4 use the last
						// image, so enemyImagesA needs at least 14 entries.
						brightness = (brightness << 1) + (col + row & 1);
					}
					Image image = enemyImagesA[brightness];
					// Columns 3 and 4 use the last image, and row 0 is drawn only for columns up
					// to 4.
					if (col == 3 || col == 4) {
						image = enemyImagesA[enemyImagesA.length - 1];
					}
					if (col <= 4 || row != 0) {
						graphics.drawImage(image, tileX, tileY + top, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		int wallY = this.wallBaseY;
		if (screenWidth > 240) {
			// extend the first wall segment to the left edge on wide screens
			int y = wallY;
			for (int x = columnOffsets[0]; x > -cardImages[0].getWidth(); x -= cardImages[0].getWidth()) {
				for (int layer = 0; layer < 8; layer++) {
					int frame = Math.max(0, Math.min(4, layer - 3));
					Image image = cardImages[frame];
					if (bandTypes[0] == 1) {
						image = enemyImagesC[frame];
					}
					graphics.drawImage(image, x, y + top - layer * (image.getHeight() - 5) + bandTypes[0] * 6, Graphics.BOTTOM | Graphics.LEFT);
				}
				y += 6;
			}
		}
		for (int segment = 0; segment < bandTypes.length; segment++) {
			if (segment > 0 && bandTypes[segment] == bandTypes[segment - 1]) {
				// When two neighbouring bands slope the same way, the wall jumps by twice the band
				// width before the second one.
				wallY += columnOffsets[segment + 1] - columnOffsets[segment] << 1;
			}
			for (int x = columnOffsets[segment]; x < columnOffsets[segment + 1]; x += cardImages[0].getWidth()) {
				if (x < columnOffsets[columnOffsets.length - 1]) {
					int layers = 8;
					if (segment == 2 || segment == 3) {
						layers = 12;
					}
					for (int layer = 0; layer < layers; layer++) {
						// Bottom layers use frame 0 and the top four climb to frame 4; with 8
						// layers, layer 4 is frame 1 and layer 7 is frame 4.
						int frame = Math.max(Math.min(4, layer - (layers - 5)), 0);
						Image image = cardImages[frame];
						if (bandTypes[segment] == 1) {
							image = enemyImagesC[frame];
						}
						if (segment != 2 && segment != 3) {
							graphics.drawImage(image, x,
									wallY + top - layer * (cardImages[0].getHeight() - 5) + bandTypes[segment] * 6,
									Graphics.BOTTOM | Graphics.LEFT);
						} else {
							int door;
							if (difficulty == 0) {
								if (layer == 0) {
									door = (bandTypes[segment] << 1) + 1;
								} else {
									door = bandTypes[segment] << 1;
								}
							} else {
								// Door images are indexed as direction * 2 + layer parity, so
								// coinImages needs 4 entries.
								door = (bandTypes[segment] << 1) + (layer & 1);
							}
							// Difficulty 1 draws the wall behind the door image; the other
							// difficulties draw the door alone.
							if (difficulty == 1) {
								graphics.drawImage(image, x,
										wallY + top - layer * (cardImages[0].getHeight() - 5) + bandTypes[segment] * 6,
										Graphics.BOTTOM | Graphics.LEFT);
							}
							int shift = 0;
							if (door == 3 && difficulty == 1) {
								shift = 1;
							}
							graphics.drawImage(coinImages[door], x + shift,
									wallY + top - layer * (cardImages[0].getHeight() - 5) + bandTypes[segment] * 6,
									Graphics.BOTTOM | Graphics.LEFT);
						}
					}
					// Each tile step raises a rising band by 6 and lowers a falling one by 6.
					if (bandTypes[segment] == 0) {
						wallY -= 6;
					} else {
						wallY += 6;
					}
				}
			}
		}
	}

	/**
	 * Tiles bgTileImage across the top of the buffer and covers the rest in black and dialogImage
	 * tiles.
	 */
	private void paintBackdrop() {
		Graphics graphics = backBuffer.getGraphics();
		int width = bgTileImage.getWidth();
		int height = bgTileImage.getHeight();
		for (int x = 0; x < screenWidth; x += width) {
			graphics.drawImage(bgTileImage, x, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (height < screenHeight) {
			graphics.setColor(6978635);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, height, screenWidth, screenHeight - height);
			int tileWidth = dialogImage.getWidth();
			int tileHeight = dialogImage.getHeight();
			for (; height < screenHeight; height += tileHeight) {
				for (int x = 0; x < screenWidth; x += tileWidth) {
					graphics.drawImage(dialogImage, x, height, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Turns a key into intent for the current screenState. Most confirmations only set
	 * pendingAction, which tick then acts on.
	 */
	public final void keyPressed(int keyCode, int gameAction) {
		// Any key resets eventCounter.
		eventCounter = 0;
		if (customMode == -1) {
			int action = keyToIndex(keyCode, gameAction);
			switch (screenState) {
				case 1:
					// Keys do nothing in play until inputLock has run out.
					if (inputLock <= 0) {
						if (inGameplay) {
							if (action == 2) {
								moveX = -1;
							} else if (action == 3) {
								moveX = 1;
							}
							if (action == 0) {
								moveY = -1;
							} else if (action == 1) {
								moveY = 1;
							}
							if (!cheatEnabled) {
								// Each key is compared with the next character of cheatCode. The
								// full sequence opens a cheat dialog and hands later play keys to
								// cheatHandler.
								if (keyCode == cheatCode[cheatProgress++]) {
									if (cheatProgress == cheatCode.length) {
										cheatEnabled = true;
										cheatHandler = new CheatHandler(gameState);
										cheatProgress = 0;
										drawToBuffer = true;
										showMessage(ResourceLoader.getString(125));
										screenState = 8;
										updateCommands();
									}
								} else {
									cheatProgress = 0;
								}
							} else {
								cheatHandler.handleKey(keyCode, difficulty);
							}
						} else if (cardSlideTimer >= 400) {
							// Left and right move the action bar by one card, only after the
							// previous 400 ms slide, wrapping at both ends.
							if (action == 2) {
								actionTimer = 0;
								previousCardIndex = cardIndex;
								cardSlideTimer = 0;
								cardIndex--;
							} else if (action == 3) {
								actionTimer = 0;
								previousCardIndex = cardIndex;
								cardSlideTimer = 0;
								cardIndex++;
							}
							if (cardIndex < 0) {
								cardIndex = cardTexts.length - 1;
							}
							if (cardIndex >= cardTexts.length) {
								cardIndex = 0;
							}
						}
						// Fire in play asks for the action bar, or on the bar chooses the centred
						// card.
						if (action == 4) {
							actionTimer = 0;
							pendingAction = 1;
							selectionTimer = 0;
							selectedIndex = 0;
							return;
						}
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					// Menu keys are ignored for the first 500 units of blinkCounter.
					if (blinkCounter >= 500) {
						if (action == 0) {
							selectionTimer = 0;
							// Up and down wrap and skip rows whose unit is not open; at least one
							// row must be open, or the search never ends.
							do {
								selectedIndex--;
								if (selectedIndex < 0) {
									selectedIndex = itemCount - 1;
								}
							} while (!isEntryEnabled(itemInfo[selectedIndex][0]));
						} else if (action == 1) {
							selectionTimer = 0;
							do {
								selectedIndex++;
								if (selectedIndex >= itemCount) {
									selectedIndex = 0;
								}
							} while (!isEntryEnabled(itemInfo[selectedIndex][0]));
						}
						if (action == 4) {
							pendingAction = 1;
							return;
						}
					}
					break;
				case 6:
				case 12:
					// A message on the pause screen scrolls with up and down; on lists, up and
					// down wrap the selection.
					if (gameMode != 0 && screenState != 12) {
						if (gameMode == 1) {
							if (action == 0) {
								MessageBox.scroll(-1);
								return;
							}
							if (action != 1 && action != 4) {
								break;
							}
							MessageBox.scroll(1);
							return;
						}
						break;
					}
					if (action == 0) {
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = itemCount - 1;
							return;
						}
						break;
					}
					if (action == 1) {
						selectedIndex++;
						if (selectedIndex > itemCount - 1) {
							selectedIndex = 0;
							return;
						}
						break;
					}
					// In screenState 6, left or right on entries 2 and 3 confirms just like fire.
					if (action != 4 && (screenState != 6 || selectedIndex != 2 && selectedIndex != 3 || action != 2 && action != 3)) {
						break;
					}
					pendingAction = 1;
					return;
				case 7:
					// During the how-to-play pages fire turns the page and finishes on the last
					// one.
					if (currentScreen == 0 && idleCounter > 500) {
						if (action == 0) {
							MessageBox.scroll(-1);
							return;
						}
						if (action == 1) {
							MessageBox.scroll(1);
							return;
						}
						if (action == 4) {
							if (MessageBox.isAtLastPage()) {
								pendingAction = 1;
								return;
							}
							MessageBox.scroll(1);
							return;
						}
						break;
					}
					// Left and right change the slot only once the 800 slide is over, and each
					// change restarts it.
					if (cooldown <= 0) {
						if (action == 2) {
							if (difficulty > 0) {
								cooldown = 800;
								difficulty--;
								return;
							}
							break;
						}
						if (action == 3) {
							if (difficulty < 2) {
								cooldown = 800;
								difficulty++;
								return;
							}
							break;
						}
						if (action == 4) {
							pendingAction = 1;
							return;
						}
					}
					break;
				case 8:
					if (action == 0) {
						MessageBox.scroll(-1);
						return;
					}
					if (action == 1) {
						MessageBox.scroll(1);
						return;
					}
					if (action == 4) {
						pendingAction = 1;
						return;
					}
					break;
				case 10:
					switch (subState) {
						case 0:
						case 2:
							if (action == 0) {
								MessageBox.scroll(-1);
							} else if (action == 1) {
								MessageBox.scroll(1);
							}
							if (action == 4) {
								pendingAction = 1;
								return;
							}
							return;
						case 1: {
							// stopping the bonus wheel: reverse it and look for a target under the pointer
							if (phase != 2 || action != 4) {
								return;
							}
							// Every press reverses the wheel, whether it hits or misses.
							radarSpeed = -radarSpeed;
							spinTimer = 0;
							int found = -1;
							int angle = radarAngle;
							// Two tries. If the pointer hits nothing at first, the look-up repeats
							// 8 sectors further in the direction the wheel now turns. Because
							// radarSpeed was negated just above, that is the reversed direction.
							for (int attempt = 0; attempt < 2; attempt++) {
								int slot;
								int sector;
								// radarAngle keeps 16 fraction bits, so this takes the integer
								// part modulo 256 as a sector of a full turn. Sectors above 246 or
								// up to 10 wrap around zero and count as slot 0. Otherwise, slots
								// 1 to 11 each cover a window of 20 sectors around (slot*256)/12.
								// For slot 1 the center is 21 and the window is 12 to 31. Sector
								// 32 falls between the windows of slots 1 and 2, so it yields no
								// slot.
								if ((sector = angle >> 16 & 0xff) <= 246 && sector > 10) {
									slot = -1;
									for (int candidate = 1; candidate < 12; candidate++) {
										int center = (candidate << 8) / 12;
										if (sector > center - 10 && sector <= center + 10) {
											slot = candidate;
											break;
										}
									}
								} else {
									slot = 0;
								}
								if (slot >= 0) {
									found = -1;
									search:
									for (int group = 0; group < 3; group++) {
										for (int index = 0; index < activeCount[group]; index++) {
											if (spriteSlot[group][index] == slot
													&& spriteVX[group][index] == 0
													&& spriteVY[group][index] == 0) {
												// Group goes in the high 16 bits and index in the
												// low 16 bits, so a group may hold at most 65536
												// sprites.
												found = group << 16 | index & 0xffff;
												break search;
											}
										}
									}
									if (found != -1) {
										break;
									}
								}
								angle += (radarSpeed > 0 ? 8 : -8) << 16;
							}
							if (found != -1) {
								int group = found >> 16;
								int index = found & 0xffff;
								switch (group) {
									case 0:
										// Hitting group 0 costs 500, never going below 0, resets
										// speed and multiplier, and sets the wheel back to its
										// base 64 steps a second.
										bonusScore -= 500;
										if (bonusScore < 0) {
											bonusScore = 0;
										}
										multiplierLevel = 0;
										speedLevel = 0;
										if (radarSpeed > 0) {
											radarSpeed = 4194304;
										} else {
											radarSpeed = -4194304;
										}
										shaking = true;
										heavyShake = false;
										shakeTime = 0;
										activeSprites[0][index].setFrame(1);
										spawnSprite(0);
										return;
									case 1: {
										shaking = true;
										heavyShake = true;
										shakeTime = 0;
										// Group 1 raises the speed by 30 steps a second up to
										// level 3 and the multiplier up to 3, and sends the sprite
										// off 24 steps behind the wheel.
										if (speedLevel < 3) {
											speedLevel++;
											if (radarSpeed > 0) {
												radarSpeed += 1966080;
											} else {
												radarSpeed -= 1966080;
											}
										}
										if (multiplierLevel < 3) {
											multiplierLevel++;
										}
										int targetAngle = radarAngle >> 16;
										if (radarSpeed > 0) {
											targetAngle -= 24;
										} else if (radarSpeed < 0) {
											targetAngle += 24;
										}
										setSpriteVelocity(1, index, targetAngle);
										activeSprites[1][index].setFrame(1);
										spawnWave();
										// At higher speed levels the round ends early when too few
										// group-0 sprites remain: fewer than 4 above level 1, or
										// fewer than 5 at level 3.
										if (speedLevel > 1 && activeCount[0] < 4
												|| speedLevel > 2 && activeCount[0] < 5) {
											spawnSprite(0);
											return;
										}
										break;
									}
									case 2: {
										shaking = true;
										heavyShake = true;
										shakeTime = 0;
										// Group 2 scores 50, 100, 200 or 400 by multiplier level.
										bonusScore += 50 << multiplierLevel;
										int targetAngle = radarAngle >> 16;
										if (radarSpeed > 0) {
											targetAngle -= 24;
										} else if (radarSpeed < 0) {
											targetAngle += 24;
										}
										setSpriteVelocity(2, index, targetAngle);
										activeSprites[2][index].setFrame(1);
										spawnWave();
										break;
									}
									default:
										break;
								}
							}
							return;
						}
						default:
							return;
					}
				case 13:
					if (action == 4) {
						pendingAction = 1;
						return;
					}
					if (action == 0) {
						MessageBox.scroll(-1);
						return;
					}
					if (action != 1 && action != 4) {
						break;
					}
					MessageBox.scroll(1);
					return;
				case 14:
					if (action == 0) {
						MessageBox.scroll(-1);
					} else if (action == 1) {
						MessageBox.scroll(1);
					}
					if (action == 4) {
						// Fire on the buy screen acts as the buy command.
						commandAction(buyCommand);
					}
					break;
				default:
					break;
			}
			return;
		}
		// With a custom mode set, keys only set menuInput.
		menuInput = true;
	}

	/**
	 * Releasing a direction in play stops scrolling on that axis only.
	 */
	public final void keyReleased(int keyCode, int gameAction) {
		int action = keyToIndex(keyCode, gameAction);
		if (screenState == 1 && inGameplay) {
			if (action == 2 || action == 3) {
				moveX = 0;
			}
			if (action == 0 || action == 1) {
				moveY = 0;
			}
		}
	}

	/**
	 * Maps soft commands to intent: back, no and pause ask for back, the confirm family asks for
	 * confirm, menu asks to quit, and help raises helpScreen. In demo mode buy opens the buy
	 * address, and skip ends the program through stage 4.
	 */
	public final void commandAction(Command command) {

		eventCounter = 0;
		if (command == backCommand || command == cmdNo || command == cmdPause) {
			actionTimer = 0;
			pendingAction = 2;
		} else if (command == cmdMenu) {
			quitRequested = true;
		} else if (command == cmdSelect || command == cmdYes || command == cmdStart || command == cmdBuy || command == cmdChoose || command == cmdPlace || command == cmdActions) {
			actionTimer = 0;
			pendingAction = 1;
		} else if (command == cmdHelp) {
			helpScreen = true;
		} else if (command == skipCommand) {
			splashAbort = true;
		}

		if (demoMode) {

			if (command == buyCommand) {

				final GameMIDlet midlet = GameMIDlet.getInstance();
				final String url = midlet.getAppProperty("DChoc-Buy-URL");
				try {
					// Stage 4 is set only if the request did not throw.
					midlet.platformRequest(url);
					GameData.setStage(4);
				} catch (Exception ce) {
				}
			}
			if (command == cmdSkip) {
				GameData.setStage(4);
			}
		}
	}

	private void removeCommands() {
		// Only cmdSelect is checked, as a sign that the command set has been created.
		if (cmdSelect != null) {
			canvas.unregisterCommand(cmdActions);
			canvas.unregisterCommand(cmdSelect);
			canvas.unregisterCommand(cmdStart);
			canvas.unregisterCommand(cmdBuy);
			canvas.unregisterCommand(backCommand);
			canvas.unregisterCommand(cmdYes);
			canvas.unregisterCommand(cmdNo);
			canvas.unregisterCommand(cmdPause);
			canvas.unregisterCommand(cmdMenu);
			canvas.unregisterCommand(cmdPlace);
			canvas.unregisterCommand(cmdChoose);
			canvas.unregisterCommand(cmdSkip);
			canvas.unregisterCommand(buyCommand);
		}
	}

	private void updateCommands() {
		// Clearing first leaves exactly the commands of the current screenState.
		removeCommands();
		// Play shows actions and pause, or select and back on the action bar; the confirm command
		// is left out while inputLock runs.
		switch (screenState) {

			case 1:
				if (inGameplay) {
					if (inputLock <= 0) {
						canvas.registerCommand(cmdActions);
					}
					canvas.registerCommand(cmdPause);
					return;
				}
				if (inputLock <= 0) {
					canvas.registerCommand(cmdSelect);
				}
				canvas.registerCommand(backCommand);
				return;

			case 2:
			case 3:
			case 4:
			case 5:
				if (screenState != 3 && screenState != 4) {
					if (screenState == 5) {
						canvas.registerCommand(cmdPlace);
					} else {
						canvas.registerCommand(cmdBuy);
					}
				} else {
					canvas.registerCommand(cmdChoose);
				}
				canvas.registerCommand(backCommand);
				return;

			case 6:
				switch (gameMode) {
					case 0:
						canvas.registerCommand(cmdSelect);
						canvas.registerCommand(cmdMenu);
						return;
					case 1:
						canvas.registerCommand(cmdYes);
						canvas.registerCommand(cmdNo);
						return;
					default:
						return;
				}

			case 7:
				if (currentScreen == 0) {
					canvas.registerCommand(cmdStart);
					return;
				}
				canvas.registerCommand(cmdSelect);
				canvas.registerCommand(backCommand);
				return;

			case 8:
				if (!demoMode && offerNext) {
					canvas.registerCommand(cmdYes);
					canvas.registerCommand(cmdNo);
					return;
				}
				if (offerChoice) {
					canvas.registerCommand(cmdYes);
					canvas.registerCommand(cmdNo);
					return;
				}
				canvas.registerCommand(cmdStart);
				return;

			case 10:
				switch (subState) {
					case 0:
						canvas.registerCommand(cmdStart);
						canvas.registerCommand(backCommand);
						return;
					case 1:
						canvas.registerCommand(backCommand);
						return;
					case 2:
						canvas.registerCommand(cmdStart);
						return;
					default:
						return;
				}

			case 12:
				canvas.registerCommand(cmdSelect);
				canvas.registerCommand(backCommand);
				return;

			case 13:
				canvas.registerCommand(cmdStart);
				return;

			case 14:
				canvas.registerCommand(buyCommand);
				canvas.registerCommand(cmdSkip);
				break;

			default:
				break;
		}
	}

	private int perfModeOn = -1;
	private int trickDelay;
	private int pauseDelay;
	private int flickXSpeed;
	private int glowTimer;
	private int autoSaveTimer;
	private boolean actionHeld = false;

	/**
	 * Builds a menu of the given type from its table, with names and prices or levels, and makes
	 * it the current state. Types 2 to 5 are shop menus, 6 is the pause menu and 12 the missions
	 * list.
	 */
	private void showMenu(int menuType)
	{
		itemInfo = null;
		int titleId = 0;
		if (menuType == 3)
		{
			titleId = 50;
			itemInfo = toolTable;
		}
		else if (menuType == 2)
		{
			titleId = 48;
			// Deep copy, because the loop below rewrites ids in column 0 and the shared
			// rewardTable must keep its base ids. The other menus use their tables directly.
			itemInfo = new int[rewardTable.length][];
			for (int n = 0; n < itemInfo.length; n++)
			{
				itemInfo[n] = new int[rewardTable[n].length];
				for (int m = 0; m < itemInfo[n].length; m++)
				{
					itemInfo[n][m] = rewardTable[n][m];
				}
			}
		}
		else if (menuType == 5)
		{
			titleId = 51;
			itemInfo = decorChoices;
		}
		else if (menuType == 4)
		{
			titleId = 49;
			itemInfo = optionsTable;
		}
		else if (menuType == 6)
		{
			titleId = 40;
			itemInfo = bonusTable;
		}
		else if (menuType == 12)
		{
			titleId = 42;
			itemInfo = missionTable[difficulty];
		}
		String[] columnA = new String[itemInfo.length];
		String[] columnB = new String[itemInfo.length];
		for (int i = 0; i < itemInfo.length; i++)
		{
			int trickType = 0;
			if (menuType == 12)
			{
				columnA[i] = ResourceLoader.getString(missionTable[difficulty][i][1]);
			}
			else if (menuType == 2)
			{
				// Each shop row moves on to the next tier. The state of the base unit's group,
				// read into cost, picks the id and name to offer.
				int nameId = itemInfo[i][1];
				// Id 1000 becomes 1001 once venuesBought is nonzero; its price column shows 20000
				// before and 30000 after.
				if (itemInfo[i][0] == 1000)
				{
					trickType = 1;
					if (venuesBought == 0)
					{
						nameId = 126;
					}
					else
					{
						nameId = 127;
						itemInfo[i][0] = 1001;
					}
				}
				else
				{
					int cost = gameState.getUnitState(gameState.getUnitDef(itemInfo[i][0], 1), 0);
					// Id 3 offers a different unit per difficulty: 3, 4 or 5.
					if (itemInfo[i][0] == 3)
					{
						if (difficulty == 1)
						{
							nameId = 58;
						}
						else if (difficulty == 2)
						{
							nameId = 59;
							itemInfo[i][0] = 4;
						}
						else if (difficulty == 0)
						{
							nameId = 60;
							itemInfo[i][0] = 5;
						}
					}
					else if (itemInfo[i][0] == 6)
					{
						if (cost == 6)
						{
							nameId = 62;
							itemInfo[i][0] = 7;
						}
						else if (cost == 7 || cost == 8)
						{
							nameId = 63;
							itemInfo[i][0] = 8;
						}
					}
					else if (itemInfo[i][0] == 16)
					{
						// Example: base 16 with group state 16 offers 17, state 17 offers 18, and
						// 18 or 19 offers 19.
						if (cost == 16)
						{
							nameId = 72;
							itemInfo[i][0] = 17;
						}
						else if (cost == 17)
						{
							nameId = 73;
							itemInfo[i][0] = 18;
						}
						else if (cost == 18 || cost == 19)
						{
							nameId = 74;
							itemInfo[i][0] = 19;
						}
					}
					else if (itemInfo[i][0] == 12)
					{
						if (cost == 12)
						{
							nameId = 68;
							itemInfo[i][0] = 13;
						}
						else if (cost == 13)
						{
							nameId = 69;
							itemInfo[i][0] = 14;
						}
						else if (cost == 14 || cost == 15)
						{
							nameId = 70;
							itemInfo[i][0] = 15;
						}
					}
					else if (itemInfo[i][0] == 9)
					{
						if (cost == 9)
						{
							nameId = 65;
							itemInfo[i][0] = 10;
						}
						else if (cost == 10 || cost == 11)
						{
							nameId = 66;
							itemInfo[i][0] = 11;
						}
					}
					else if (itemInfo[i][0] == 0)
					{
						if (cost == 0)
						{
							nameId = 56;
							itemInfo[i][0] = 1;
						}
						else if (cost == 1 || cost == 2)
						{
							nameId = 57;
							itemInfo[i][0] = 2;
						}
					}
				}
				columnA[i] = ResourceLoader.getString(nameId);
			}
			else
			{
				columnA[i] = ResourceLoader.getString(itemInfo[i][1]);
			}
			// The music and effects rows show their current state as on or off.
			if (menuType == 6)
			{
				if (itemInfo[i][0] == 4)
				{
					String state;
					if (effectsOn)
					{
						state = ResourceLoader.getString(13);
					}
					else
					{
						state = ResourceLoader.getString(14);
					}
					columnA[i] = ResourceLoader.getString(itemInfo[i][1]) + " [" + state + "]";
				}
				if (itemInfo[i][0] == 3)
				{
					String state;
					if (musicOn)
					{
						state = ResourceLoader.getString(13);
					}
					else
					{
						state = ResourceLoader.getString(14);
					}
					columnA[i] = ResourceLoader.getString(itemInfo[i][1]) + " [" + state + "]";
				}
			}
			if (menuType == 6)
			{
				// The pause menu has no hint column, so drawMenu draws no prices there.
				columnB = null;
			}
			else if (menuType == 12)
			{
				columnB[i] = "" + missionTable[difficulty][i][2];
			}
			else if (trickType != 0)
			{
				if (venuesBought == 0)
				{
					columnB[i] = "20000";
				}
				else
				{
					columnB[i] = "30000";
				}
			}
			else
			{
				// The price column is the unit's definition entry 0.
				columnB[i] = "" + gameState.getUnitDef(itemInfo[i][0], 0);
			}
		}

		screenState = menuType;
		setTextPages(ResourceLoader.getString(titleId), columnA, columnB);
		drawToBuffer = true;
		updateCommands();
		// The world's random numbers are reseeded from the clock whenever a menu opens.
		gameState.setSeed((int) System.currentTimeMillis());
	}

	/**
	 * Starts or strengthens a burst if energy can be spent: six more particles up to 30, and the
	 * burst card bobs.
	 */
	private void fireBurst()
	{
		if (difficulty == 2 && missionIndex == missionTable[difficulty].length - 1)
		{
			missionIndex = -1;
		}
		if (!actionHeld && (!gameState.canAfford(38) || !gameState.spendEnergy()))
		{
			return;
		}
		if (!actionHeld)
		{
			gameState.startUnit(38);
		}
		bobLevel = 1000;
		// A new burst starts from no particles; one still running keeps its particles and adds
		// six.
		if (!gameOver)
		{
			particleCount = 0;
		}
		gameOver = true;
		particleCount = particleCount + 6;
		if (particleCount > 30)
		{
			particleCount = 30;
		}
		for (int i = 0; i < particleCount; i++)
		{
			// Particles below the bottom restart there at a random x, and every one gets up to
			// 1499 more upward speed.
			if (bulletY[i] > 65536)
			{
				bulletY[i] = 65536;
				bulletX[i] = gameState.nextRandom(65536);
				bulletType[i] = 0;
			}
			bulletType[i] = bulletType[i] + gameState.nextRandom(1500);
		}
	}

	/**
	 * Resets this slot to its starting state from resource 612, clears its missions, opens the
	 * starting units and saves. The scores of the ended run are reported first.
	 */
	private void loadGame()
	{
		try
		{
			submitScores(false);
			DataInputStream dis;
			(dis = ResourceLoader.openStream(612)).skip(fileOffset);
			gameState.readState(difficulty, dis);
			for (int i = 0; i < missionsWon[difficulty].length; i++)
			{
				missionsWon[difficulty][i] = false;
			}
			if (difficulty == 0)
			{
				gameState.markDone(12);
				gameState.markDone(16);
			}
			gameState.markDone(35);
			saveProgress();
			return;
		}
		catch (IOException e)
		{
			return;
		}
	}

	/**
	 * Returns the shared table itself, not a copy.
	 */
	public final int[][] getScoreTables()
	{
		return scoreTables;
	}

	/**
	 * The label of a score is its number in decimal.
	 */
	public final String getLabel(int n)
	{
		return "" + n;
	}

	/**
	 * Maps a key to 0 up, 1 down, 2 left, 3 right, 4 fire, or -1. Number keys 2, 8, 4, 6 and 5 are
	 * checked first, then the canvas game actions.
	 */
	private static int keyToIndex(int key, int gameAction)
	{
		int idx = -1;
		if (key == Canvas.KEY_NUM2)
		{
			idx = 0;
		}
		else if (key == Canvas.KEY_NUM8)
		{
			idx = 1;
		}
		else if (key == Canvas.KEY_NUM4)
		{
			idx = 2;
		}
		else if (key == Canvas.KEY_NUM6)
		{
			idx = 3;
		}
		else if (key == Canvas.KEY_NUM5)
		{
			idx = 4;
		}
		else if (gameAction == Canvas.UP)
		{
			idx = 0;
		}
		else if (gameAction == Canvas.DOWN)
		{
			idx = 1;
		}
		else if (gameAction == Canvas.LEFT)
		{
			idx = 2;
		}
		else if (gameAction == Canvas.RIGHT)
		{
			idx = 3;
		}
		else if (gameAction == Canvas.FIRE)
		{
			idx = 4;
		}

		return idx;
	}

	/**
	 * Lifts the five drifting shapes by (10 + 4i) per millisecond out of 65536, so shape 0 crosses
	 * the screen in about 6.5 s, then respawns each below the screen at a random x.
	 */
	private void moveClouds(int delta)
	{
		for (int i = 0; i < 5; i++)
		{
			blinkY[i] -= (5 + (i << 1)) * delta << 1;
			if (blinkY[i] <= -32768)
			{
				blinkX[i] = gameState.nextRandom(65536);
				blinkY[i] = 65536 + gameState.nextRandom(32768);
			}
		}
	}

	/**
	 * Runs the menu-side clock: autoSaveTimer counts down to 0 on scene 4 and up elsewhere, and
	 * paintOverlay shows the glow while it is under 500. A redraw is requested every call.
	 */
	protected final void updateScene(int delta)
	{
		elapsedTime = elapsedTime + delta;
		if (GameData.getSceneId() == 4)
		{
			if (autoSaveTimer > 500)
			{
				autoSaveTimer = 500;
			}
			autoSaveTimer = autoSaveTimer - delta;
			if (autoSaveTimer < 0)
			{
				autoSaveTimer = 0;
			}
		}
		else
		{
			autoSaveTimer = autoSaveTimer + delta;
		}
		GameData.redrawPending = true;
	}

	/**
	 * Draws the menu backdrop: five bobbing shapes near the bottom right, and the glow that slides
	 * in as autoSaveTimer falls.
	 */
	protected final void paintOverlay(Graphics g)
	{
		int baseX = screenWidth - 120;
		int baseY = screenHeight - 120;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(bgTileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int phase = elapsedTime / 12;
		// Each shape bobs between 0 and 16 pixels, its phase 51 steps from the last.
		int bob1 = 16 - Math.abs(sin(phase) << 4 >> 16);
		drawHill(g, baseX - 65 + bob1, baseY + 35 + bob1, elapsedTime, gemLayout, enemyLayout);
		int bob2 = 16 - Math.abs(sin(phase + 51) << 4 >> 16);
		drawHill(g, baseX + bob2, baseY + bob2, elapsedTime, gemLayout, enemyLayout);
		int bob3 = 16 - Math.abs(sin(phase + 102) << 4 >> 16);
		drawHill(g, baseX + 40 + bob3, baseY - 10 + bob3, elapsedTime, gemLayout, enemyLayout);
		if (autoSaveTimer < 500)
		{
			// The glow slides off the corner by autoSaveTimer squared: at 500 it is half a screen
			// height out.
			int offset = 8 + (sin(elapsedTime >> 4) << 3 >> 16) + autoSaveTimer * autoSaveTimer * (screenHeight >> 1) / 250000;
			g.drawImage(glowImage, screenWidth + offset, screenHeight + offset, Graphics.BOTTOM | Graphics.RIGHT);
		}
		int bob4 = 16 - Math.abs(sin(phase + 153) << 4 >> 16);
		drawHill(g, baseX + 30 + bob4, baseY + 40 + bob4, elapsedTime, gemLayout, enemyLayout);
		int bob5 = 16 - Math.abs(sin(phase + 204) << 4 >> 16);
		drawHill(g, baseX - 25 + bob5, baseY + 45 + bob5, elapsedTime, gemLayout, enemyLayout);
	}

	/**
	 * Draws one shape from packed runs at x, y: the glow runs first when given, then the body. It
	 * picks one of the shapes every 128 units of hill.
	 */
	private void drawHill(Graphics g, int x, int y, int hill, int[][] fixs, int[][] glows)
	{
		int hillIndex = (hill >> 7) % fixs.length;
		int p = 0;
		int glowR = 123;
		int glowG = 123;
		int glowB = 123;
		if (glows != null)
		{
			int[] curGlowPolys;
			int qn = (curGlowPolys = glows[hillIndex]).length / 4;
			for (int q = 0; q < qn; q++)
			{
				int qpx = curGlowPolys[p++];
				int qpy;
				// Runs are in row order, so the first glow run at or below screenHeight ends the
				// glow.
				if ((qpy = curGlowPolys[p++]) >= screenHeight)
				{
					break;
				}
				if (perfModeOn != 2)
				{
					g.setColor(curGlowPolys[p++]);
				}
				else
				{
					g.setColor(glowR, glowG, glowB);
					p++;
					glowR++;
					glowG++;
					glowB++;
					if (glowR > 255)
					{
						glowR = 255;
					}
					if (glowG > 255)
					{
						glowG = 255;
					}
					if (glowB > 255)
					{
						glowB = 255;
					}
				}
				g.fillRect(qpx + x, qpy + y, curGlowPolys[p++], 1);
			}
		}
		int[] curFixPolys = fixs[hillIndex];
		p = 0;
		int n = curFixPolys.length / 4;
		if (perfModeOn == 2)
		{
			g.setColor(123, 123, 123);
			return;
		}
		for (int i = 0; i < n; i++)
		{
			int px = curFixPolys[p++];
			int py = curFixPolys[p++];
			if (perfModeOn == 2)
			{
				p++;
			}
			else
			{
				g.setColor(curFixPolys[p++]);
			}
			g.fillRect(px + x, py + y, curFixPolys[p++], 1);
		}
	}

	/**
	 * Loads the select-screen images and sprites and rasterises the four shapes into body, glow
	 * and panel run tables.
	 */
	private void loadMenuResources()
	{
		aboutImage = SpriteAnimation.getImage(489);
		highlightImage = SpriteAnimation.getImage(491);
		iconImages[2] = SpriteAnimation.getImage(497);
		cornerSprites = new SpriteAnimation[3];
		cornerSprites[0] = new SpriteAnimation(0, 40);
		cornerSprites[1] = new SpriteAnimation(0, 42);
		cornerSprites[2] = new SpriteAnimation(0, 44);
        // The stress gauge is drawn on the select screen as well as in play.
        gaugeSprites = new SpriteAnimation[2];
        gaugeSprites[0] = new SpriteAnimation(1, 531);
        gaugeSprites[1] = new SpriteAnimation(0, 31);
		dialogImage = SpriteAnimation.getImage(479);
		glowImage = SpriteAnimation.getImage(483);
		bgTileImage = SpriteAnimation.getImage(481);
		digitImages = new Image[3];
		digitImages[2] = SpriteAnimation.getImage(458);
		horizonOffset = digitImages[2].getHeight();
		balloonSprites = new SpriteAnimation[2];
		balloonSprites[0] = new SpriteAnimation(1, 580);
		balloonSprites[1] = new SpriteAnimation(1, 581);
		digitImages[0] = SpriteAnimation.getImage(503);
		bonusSprite = new SpriteAnimation(0, 236);
		initTables();
		// outline points of the four hill shapes, as x/y pairs
		int[] shape0 = {0, 16, 9, 12, 10, 2, 17, 9, 27, 6, 21, 15, 27, 23, 17, 21, 10, 30, 10, 20};
		int[] shape1 = {0, 11, 10, 11, 14, 0, 18, 11, 28, 11, 20, 17, 23, 28, 14, 22, 5, 29, 9, 18};
		int[] shape2 = {1, 8, 10, 10, 17, 1, 19, 12, 28, 15, 19, 19, 17, 29, 11, 22, 1, 25, 7, 16};
		int[] shape3 = {6, 4, 14, 9, 22, 3, 20, 13, 28, 19, 19, 20, 14, 30, 11, 21, 0, 21, 8, 14};
		// point indices, three per triangle
		int[] triangles = {0, 1, 9, 1, 2, 3, 3, 4, 5, 5, 6, 7, 7, 8, 9, 1, 3, 9, 3, 7, 9, 3, 5, 7};
		gemLayout = new int[4][];
		barShapes = new int[3][4][];
		enemyLayout = new int[4][];
		for (int s = 0; s < gemLayout.length; s++)
		{
			int[] points = shape0;
			if (s == 1)
			{
				points = shape1;
			}
			if (s == 2)
			{
				points = shape2;
			}
			if (s == 3)
			{
				points = shape3;
			}
			int[] mask = new int[14400];
			for (int t = 0; t < triangles.length / 3; t++)
			{
				int p1 = triangles[t * 3];
				int p2 = triangles[t * 3 + 1];
				int p3 = triangles[t * 3 + 2];
				// Points are scaled by 240/176 into a 120 by 120 mask, so 30 becomes 40.
				fillTriangle(mask, 120, 120, points[p1 << 1] * 240 / 176, points[(p1 << 1) + 1] * 240 / 176, points[p2 << 1] * 240 / 176,
						points[(p2 << 1) + 1] * 240 / 176, points[p3 << 1] * 240 / 176, points[(p3 << 1) + 1] * 240 / 176);
			}
			gemLayout[s] = packMask(mask, 120, 120, 0);
			// smear the shape diagonally to build its glow
			for (int row = 1; row < 120; row++)
			{
				for (int col = 1; col < 120; col++)
				{
					// Copying each set cell down and right, inside a diagonal band, smears the
					// shape into a trailing glow.
					if (mask[(row - 1) * 120 + col - 1] == 1 && row < col + 27 && row > col - 24)
					{
						mask[row * 120 + col] = 1;
					}
				}
			}
			// close single-pixel gaps
			for (int row = 1; row < 119; row++)
			{
				for (int col = 1; col < 119; col++)
				{
					if (mask[row * 120 + col] == 0 && mask[row * 120 + col + 1] == 1 && mask[row * 120 + col - 1] == 1)
					{
						mask[row * 120 + col] = 1;
					}
				}
			}
			enemyLayout[s] = packMask(mask, 120, 120, 1);
			// Repaints the loading bar at its current percent between shapes.
			advanceStep(loadPercent);
		}
		int scale = 1;
		for (int size = 0; size < barShapes.length; size++)
		{
			// Panel shapes come at scale 2, 4 and 8, half, full and double the body size: a
			// coordinate of 30 becomes 20, 40 and 81.
			scale <<= 1;
			for (int s = 0; s < barShapes[size].length; s++)
			{
				int[] points = shape0;
				if (s == 1)
				{
					points = shape1;
				}
				if (s == 2)
				{
					points = shape2;
				}
				if (s == 3)
				{
					points = shape3;
				}
				int[] mask = new int[14400];
				for (int t = 0; t < triangles.length / 3; t++)
				{
					int p1 = triangles[t * 3];
					int p2 = triangles[t * 3 + 1];
					int p3 = triangles[t * 3 + 2];
					fillTriangle(mask, 120, 120, points[p1 << 1] * 240 * scale / 4 / 176, points[(p1 << 1) + 1] * 240 * scale / 4 / 176,
							points[p2 << 1] * 240 * scale / 4 / 176, points[(p2 << 1) + 1] * 240 * scale / 4 / 176,
							points[p3 << 1] * 240 * scale / 4 / 176, points[(p3 << 1) + 1] * 240 * scale / 4 / 176);
				}
				barShapes[size][s] = packMask(mask, 120, 120, 2);
			}
		}
		// Difficulty names are wrapped only once: 0 from string 128, 1 from 126, 2 from 127.
		if (helpLines == null)
		{
			int wrapWidth = screenWidth - 16;
			helpLines = new String[3][];
			helpLines[1] = MessageBox.wrapText(ResourceLoader.getString(126), wrapWidth, titleFont);
			helpLines[2] = MessageBox.wrapText(ResourceLoader.getString(127), wrapWidth, titleFont);
			helpLines[0] = MessageBox.wrapText(ResourceLoader.getString(128), wrapWidth, titleFont);
		}
	}


    private static int globalState = 0;
    // Fixed-point sine table (256 steps per turn)
    private static int[] sineTable;
    private int cursorCol;
    private int spacing;
    private int baseSpacing = 13;
    private boolean initialized;

    // Loads all resources step by step; returns false if loading was interrupted.
    private boolean loadAssets() {
        buttonsC = new SpriteAnimation[6];
        buttonsC[0] = new SpriteAnimation(0, 129);
        buttonsC[1] = new SpriteAnimation(0, 134);
        buttonsC[3] = new SpriteAnimation(0, 145);
        buttonsC[2] = new SpriteAnimation(0, 122);
        buttonsC[4] = new SpriteAnimation(0, 154);
        buttonsC[5] = new SpriteAnimation(0, 116);
        // Each advanceStep sets the bar percent and returns true once loading was cancelled, which
        // ends the load at that point.
        if (advanceStep(5)) return false;
        altSprites2 = new SpriteAnimation[6];
        altSprites2[0] = new SpriteAnimation(0, 131);
        altSprites2[1] = new SpriteAnimation(0, 142);
        altSprites2[3] = new SpriteAnimation(0, 151);
        altSprites2[2] = new SpriteAnimation(0, 126);
        altSprites2[4] = new SpriteAnimation(0, 157);
        altSprites2[5] = new SpriteAnimation(0, 119);
        new SpriteAnimation(0, 163);
        markerSprite = new SpriteAnimation(0, 164);
        cursorSprite3 = new SpriteAnimation(0, 159);
        if (advanceStep(10)) return false;
        auraSprite = new SpriteAnimation(0, 266);
        buttonsA = new SpriteAnimation[8];
        buttonsA[0] = new SpriteAnimation(0, 52);
        buttonsA[1] = new SpriteAnimation(0, 47);
        buttonsA[2] = new SpriteAnimation(0, 84);
        buttonsA[3] = new SpriteAnimation(0, 89);
        buttonsA[4] = new SpriteAnimation(0, 72);
        buttonsA[5] = new SpriteAnimation(0, 78);
        buttonsA[6] = new SpriteAnimation(0, 95);
        buttonsA[7] = new SpriteAnimation(0, 57);
        if (advanceStep(15)) return false;
        dirtSprites = new SpriteAnimation[4];
        dirtSprites[0] = new SpriteAnimation(0, 106);
        dirtSprites[1] = new SpriteAnimation(0, 100);
        dirtSprites[2] = new SpriteAnimation(0, 167);
        dirtSprites[3] = new SpriteAnimation(0, 63);
        buttons = new SpriteAnimation[2];
        cloudSprites = new SpriteAnimation[3];
        cloudSprites[0] = new SpriteAnimation(0, 34);
        cloudSprites[1] = new SpriteAnimation(0, 36);
        buttons[0] = new SpriteAnimation(0, 66);
        if (advanceStep(20)) return false;
        equipAltSprites = new SpriteAnimation[2];
        equipAltSprites[0] = new SpriteAnimation(0, 110);
        equipAltSprites[1] = new SpriteAnimation(0, 103);
        buttons[1] = new SpriteAnimation(0, 69);
        cloudSprites[2] = new SpriteAnimation(0, 38);
        altSprites = new SpriteAnimation[8];
        altSprites[0] = new SpriteAnimation(0, 54);
        altSprites[1] = new SpriteAnimation(0, 49);
        altSprites[2] = new SpriteAnimation(0, 86);
        altSprites[3] = new SpriteAnimation(0, 92);
        altSprites[4] = new SpriteAnimation(0, 75);
        altSprites[5] = new SpriteAnimation(0, 81);
        altSprites[6] = new SpriteAnimation(0, 97);
        altSprites[7] = new SpriteAnimation(0, 60);
        butterflySprites = new SpriteAnimation[3];
        butterflySprites[0] = new SpriteAnimation(0, 249);
        butterflySprites[1] = new SpriteAnimation(0, 254);
        butterflySprites[2] = new SpriteAnimation(0, 260);
        if (advanceStep(25)) return false;
        dialogButtons = new SpriteAnimation[2];
        dialogButtons[0] = new SpriteAnimation(0, 255);
        dialogButtons[1] = new SpriteAnimation(0, 261);
        antSprites = new SpriteAnimation[1];
        antSprites[0] = new SpriteAnimation(0, 263);
        flowerSprites = new SpriteAnimation[5];
        ammo = new int[5];
        hintY = new int[5];
        for (int index = 0; index < 5; ++index) {
            flowerSprites[index] = new SpriteAnimation(0, 237);
        }
        if (advanceStep(30)) return false;
        cursorSprite2 = new SpriteAnimation(0, 274);
        grassSprites = new SpriteAnimation[3];
        grassSprites[0] = new SpriteAnimation(0, 277);
        grassSprites[1] = new SpriteAnimation(0, 277);
        grassSprites[2] = new SpriteAnimation(0, 277);
        grassSprites[0].reset(false, false);
        grassSprites[1].reset(false, false);
        grassSprites[2].reset(false, false);
        // Column 1 of each cardTable row is a sprite id, giving one menu sprite per row.
        menuSprites = new SpriteAnimation[cardTable.length];
        for (int index = 0; index < menuSprites.length; ++index) {
            menuSprites[index] = new SpriteAnimation(0, cardTable[index][1]);
        }
        if (advanceStep(35))
            return false;
        bodySprite = new SpriteAnimation(0, 199);
        headSprite = new SpriteAnimation(0, 197);
        bgTile = new SpriteAnimation(0, 113);
        cursorSprite = new SpriteAnimation(0, 237);
        bonusSprite = new SpriteAnimation(0, 236);
        beeSprites = new SpriteAnimation[3];
        beeSprites[0] = new SpriteAnimation(0, 204);
        beeSprites[1] = new SpriteAnimation(1, 585);
        beeSprites[2] = new SpriteAnimation(1, 589);
        if (advanceStep(40)) {
            return false;
        }
        // Difficulty picks the room's sprite set; only the matching set is created.
        if(this.difficulty == 1) {
            bossButton = new SpriteAnimation(1, 572);
            fishSprite = new SpriteAnimation(1, 604);
            playerSprite = new SpriteAnimation(1, 609);
            coinButton = new SpriteAnimation(1, 534);
            flagSprites = new SpriteAnimation[3];
            flagSprites[0] = new SpriteAnimation(1, 546);
            flagSprites[1] = new SpriteAnimation(1, 548);
            flagSprites[2] = new SpriteAnimation(1, 550);
        } else if(this.difficulty == 2) {
            bossButton = new SpriteAnimation(1, 575);
            fishSprite = new SpriteAnimation(1, 606);
            playerSprite = new SpriteAnimation(1, 610);
            coinButton = new SpriteAnimation(1, 537);
            mouseSprites = new SpriteAnimation[2];
            mouseSprites[0] = new SpriteAnimation(1, 552);
            mouseSprites[1] = new SpriteAnimation(1, 554);
            bushSprite = new SpriteAnimation(1, 556);
            choiceRight = new SpriteAnimation(1, 558);
            houseSprite = new SpriteAnimation(1, 559);
        } else if(this.difficulty == 0) {
            bossButton = new SpriteAnimation(1, 578);
            fishSprite = new SpriteAnimation(1, 608);
            playerSprite = new SpriteAnimation(1, 611);
            coinButton = new SpriteAnimation(1, 540);
            fenceSprite = new SpriteAnimation(1, 562);
            confirmSprite = new SpriteAnimation(1, 566);
            barnSprite = new SpriteAnimation(1, 568);
        }
        if(advanceStep(45)) {
            return false;
        }
        // bossButton is assigned only in the three difficulty branches above, so difficulty must be 0, 1 or 2
        // by here. Column 3 of its first collision box sets the length of scoreValues.
        scoreValues = new int[bossButton.getCollisionBoxes()[0][3]];
        mainSprite = new SpriteAnimation(1, 544);
        logoSprite = new SpriteAnimation(1, 600);
        bossSprites = new SpriteAnimation[3];
        bossSprites[0] = new SpriteAnimation(1, 594);
        bossSprites[1] = new SpriteAnimation(1, 596);
        bossSprites[2] = new SpriteAnimation(1, 598);
        birdSprites = new SpriteAnimation[4];
        birdSprites[0] = new SpriteAnimation(0, 244);
        birdSprites[1] = new SpriteAnimation(0, 248);
        birdSprites[2] = new SpriteAnimation(0, 253);
        birdSprites[3] = new SpriteAnimation(0, 259);
        if(advanceStep(50)) {
            return false;
        }
        blinkSprite = new SpriteAnimation(1, 602);
        lastValuesA = new int[logoSprite.getCollisionBoxes().length];
        lastValuesB = new int[logoSprite.getCollisionBoxes().length];
        optionButton = new SpriteAnimation(0, 172);
        balloonSprites[0] = new SpriteAnimation(1, 580);
        balloonSprites[1] = new SpriteAnimation(1, 581);
        if(advanceStep(55)) {
            return false;
        }
        arrowImages = new Image[2];
        arrowImages[0] = SpriteAnimation.getImage(462);
        arrowImages[1] = SpriteAnimation.getImage(460);
        digitImages[0] = SpriteAnimation.getImage(503);
        digitImages[1] = SpriteAnimation.getImage(519);
        spacing = baseSpacing;
        backdropImage = SpriteAnimation.getImage(521);
        iconImages2 = new Image[4];
        iconImages2[0] = SpriteAnimation.getImage(523);
        iconImages2[1] = SpriteAnimation.getImage(525);
        iconImages2[2] = SpriteAnimation.getImage(527);
        iconImages2[3] = SpriteAnimation.getImage(529);
        iconImages[0] = SpriteAnimation.getImage(499);
        iconImages[1] = SpriteAnimation.getImage(493);
        if(advanceStep(60)) {
            return false;
        }
        iconImages[3] = SpriteAnimation.getImage(495);
        arrowUpImage = SpriteAnimation.getImage(517);
        arrowDownImage = SpriteAnimation.getImage(511);
        if(this.screenWidth < 240) {
            arrowLeftImage = SpriteAnimation.getImage(513);
            arrowRightImage = SpriteAnimation.getImage(515);
        }
        iconHeight = arrowUpImage.getHeight();
        closeButton = new SpriteAnimation(1, 591);
        dialogImage = SpriteAnimation.getImage(479);
        // Base durations are taken only the first time, before updateTempo has scaled any of them.
        if(!this.initialized) {
            this.initialized = true;
            startFrames = new int[buttonsA.length];
            for(int loop = 0; loop < 8; ++loop) {
                startFrames[loop] = buttonsA[loop].getTotalDuration();
            }
            endFrames = new int[dirtSprites.length];
            for(int loop = 0; loop < endFrames.length; ++loop) {
                endFrames[loop] = dirtSprites[loop].getTotalDuration();
            }
        }
        if(advanceStep(65)) {
            return false;
        }
        aboutImage = SpriteAnimation.getImage(489);
        highlightImage = SpriteAnimation.getImage(491);
        barImages = new Image[2];
        barImages[0] = SpriteAnimation.getImage(485);
        barImages[1] = SpriteAnimation.getImage(487);
        frameImage = SpriteAnimation.getImage(501);
        countdownLabels = new String[4];
        countdownLabels[0] = ResourceLoader.getString(132);
        countdownLabels[1] = ResourceLoader.getString(133);
        countdownLabels[2] = ResourceLoader.getString(134);
        countdownLabels[3] = ResourceLoader.getString(135);
        multiplierLabels = new String[4];
        multiplierLabels[0] = ResourceLoader.getString(136);
        multiplierLabels[1] = ResourceLoader.getString(137);
        multiplierLabels[2] = ResourceLoader.getString(138);
        multiplierLabels[3] = ResourceLoader.getString(139);
        cardImages2 = new Image[5];
        if(advanceStep(70)) {
            return false;
        }
        if(this.difficulty == 1) {
            cardImages2[0] = SpriteAnimation.getImage(289);
            cardImages2[1] = SpriteAnimation.getImage(291);
            cardImages2[2] = SpriteAnimation.getImage(293);
            cardImages2[3] = SpriteAnimation.getImage(295);
            cardImages2[4] = SpriteAnimation.getImage(297);
            // The array length differs by difficulty: ten entries for modes 1 and 2, and fifteen for
            // difficulty 0. The last entry is image 325 in every difficulty.
            enemyImagesA = new Image[]{SpriteAnimation.getImage(299), SpriteAnimation.getImage(301), SpriteAnimation.getImage(303), SpriteAnimation.getImage(305),
                    SpriteAnimation.getImage(307), SpriteAnimation.getImage(309), SpriteAnimation.getImage(311), SpriteAnimation.getImage(313),
                    SpriteAnimation.getImage(315), SpriteAnimation.getImage(325)
            };
            cardImages = new Image[]{SpriteAnimation.getImage(327), SpriteAnimation.getImage(329),
                    SpriteAnimation.getImage(331), SpriteAnimation.getImage(333),
                    SpriteAnimation.getImage(335)};
            enemyImagesC = new Image[]{SpriteAnimation.getImage(337), SpriteAnimation.getImage(339),
                    SpriteAnimation.getImage(341), SpriteAnimation.getImage(343),
                    SpriteAnimation.getImage(345)};
            coinImages = new Image[4];
            coinImages[0] = SpriteAnimation.getImage(317);
            coinImages[1] = SpriteAnimation.getImage(321);
            coinImages[2] = SpriteAnimation.getImage(319);
            coinImages[3] = SpriteAnimation.getImage(323);
        } else if(this.difficulty == 2) {
            cardImages2[0] = SpriteAnimation.getImage(346);
            cardImages2[1] = SpriteAnimation.getImage(347);
            cardImages2[2] = SpriteAnimation.getImage(348);
            cardImages2[3] = SpriteAnimation.getImage(349);
            cardImages2[4] = SpriteAnimation.getImage(350);
            enemyImagesA = new Image[]{SpriteAnimation.getImage(352), SpriteAnimation.getImage(354),
                    SpriteAnimation.getImage(355), SpriteAnimation.getImage(357),
                    SpriteAnimation.getImage(359), SpriteAnimation.getImage(361),
                    SpriteAnimation.getImage(363), SpriteAnimation.getImage(365),
                    SpriteAnimation.getImage(367), SpriteAnimation.getImage(325)
            };
            cardImages = new Image[]{SpriteAnimation.getImage(377), SpriteAnimation.getImage(379),
                    SpriteAnimation.getImage(381), SpriteAnimation.getImage(383),
                    SpriteAnimation.getImage(385)};
            enemyImagesC = new Image[]{SpriteAnimation.getImage(387), SpriteAnimation.getImage(389),
                    SpriteAnimation.getImage(391), SpriteAnimation.getImage(393),
                    SpriteAnimation.getImage(395)};
            coinImages = new Image[4];
            coinImages[0] = SpriteAnimation.getImage(369);
            coinImages[1] = SpriteAnimation.getImage(373);
            coinImages[2] = SpriteAnimation.getImage(371);
            coinImages[3] = SpriteAnimation.getImage(375);
        } else if(this.difficulty == 0) {
            cardImages2[0] = SpriteAnimation.getImage(396);
            cardImages2[1] = SpriteAnimation.getImage(397);
            cardImages2[2] = SpriteAnimation.getImage(398);
            cardImages2[3] = SpriteAnimation.getImage(399);
            cardImages2[4] = SpriteAnimation.getImage(400);
            enemyImagesA = new Image[]{SpriteAnimation.getImage(402), SpriteAnimation.getImage(414), SpriteAnimation.getImage(416),
                    SpriteAnimation.getImage(418), SpriteAnimation.getImage(420), SpriteAnimation.getImage(422),
                    SpriteAnimation.getImage(424), SpriteAnimation.getImage(426), SpriteAnimation.getImage(428),
                    SpriteAnimation.getImage(404), SpriteAnimation.getImage(406), SpriteAnimation.getImage(408),
                    SpriteAnimation.getImage(410), SpriteAnimation.getImage(412), SpriteAnimation.getImage(325)
            };
            cardImages = new Image[]{SpriteAnimation.getImage(438),
                    SpriteAnimation.getImage(440), SpriteAnimation.getImage(442),
                    SpriteAnimation.getImage(444), SpriteAnimation.getImage(446)};
            enemyImagesC = new Image[]{SpriteAnimation.getImage(448),
                    SpriteAnimation.getImage(450), SpriteAnimation.getImage(452),
                    SpriteAnimation.getImage(454), SpriteAnimation.getImage(456)};
            coinImages = new Image[4];
            coinImages[0] = SpriteAnimation.getImage(430);
            coinImages[1] = SpriteAnimation.getImage(434);
            coinImages[2] = SpriteAnimation.getImage(432);
            coinImages[3] = SpriteAnimation.getImage(436);
        }
        if(advanceStep(75)) {
            return false;
        }
        // 81 covers the largest floor grid, 9 by 9.
        cardIndices = new int[81];
        flagImages = new Image[3];
        flagImages[0] = SpriteAnimation.getImage(279);
        flagImages[1] = SpriteAnimation.getImage(281);
        flagImages[2] = SpriteAnimation.getImage(283);
        backgroundImage = SpriteAnimation.getImage(285);
        altStarImage = SpriteAnimation.getImage(287);
        coinImages2 = new Image[2];
        coinImages2[0] = SpriteAnimation.getImage(475);
        coinImages2[1] = SpriteAnimation.getImage(477);
        if(advanceStep(80)) {
            return false;
        }
        // prepareLayout runs before the paint step, and that step dereferences backBuffer, so
        // backBuffer must exist by then.
        prepareLayout();
        if(advanceStep(85)) {
            return false;
        }
        paintGameBoard(backBuffer.getGraphics());
        if(advanceStep(90)) {
            return false;
        }
        avatarSprite = new SpriteAnimation(1, 541);
        int[][] boxes = avatarSprite.getCollisionBoxes();
        // The first avatar box is the origin of the floor grid, and there is one unit slot per
        // box.
        boardWidth = -avatarSprite.getOriginX() + boxes[0][1];
        boardHeight = -avatarSprite.getOriginY() + boxes[0][2];
        resultCounts = new int[boxes.length];
        cellFilled = new boolean[boxes.length];
        if(advanceStep(95)) {
            return false;
        }
        // Soft white blobs with alpha falloff, growing per level
        arrowImages2 = new Image[6];
        for(int level = 0; level < 6; ++level) {
            // Example sizes: level 0 is 12 pixels square and level 5 is 42.
            int size = (8 + (level << 2)) * 24 >> 4;
            int height = size;
            int width = size;
            byte[] pixels = new byte[size * height << 2];
            int offset = 0;
            for(int y = -(height >> 1); y < height >> 1; ++y) {
                for(int x = -width >> 1; x < width >> 1; ++x) {
                    int dx = (arrowImages2.length - level) * x / 2;
                    int dy = (arrowImages2.length - level) * y / 2;
                    int spread = Math.abs(dx * dx - dy * dy) / (level * 3 + 1);
                    spread++;
                    int falloff = spread * (level + 1);
                    int distSq = x * x + y * y;
                    int alpha = (level << 8) / falloff + (64 + level * 384) / (distSq + 1);
                    if(alpha > 255) {
                        alpha = 255;
                    }
                    // Alpha below 50 is cut to 0, so the blob ends at a hard edge.
                    if(alpha < 50) {
                        alpha = 0;
                    }
                    pixels[offset++] = -1;
                    pixels[offset++] = -1;
                    pixels[offset++] = -1;
                    pixels[offset++] = ((byte)alpha);
                }
            }
            byte[] png = SpriteAnimation.encodePng(null, pixels, width, height, 255, 0);
            arrowImages2[level] = Image.createImage(png, 0, png.length);
        }
        // Palette-indexed dots in three colour bands
        dotImages = new Image[4];
        for(int level = 0; level < dotImages.length; ++level) {
            int width = 12 + (level << 1);
            int height = 12 + (level << 1);
            byte[] pixels = new byte[width * height << 2];
            for(int y = -height >> 1; y < height >> 1; ++y) {
                for(int x = -width >> 1; x < width >> 1; ++x) {
                    // Intensity falls with squared distance; a band above 5 gives colour 2, above
                    // 3 gives colour 1, and otherwise colour 0.
                    int intensity = (256 + (level << 7)) / (x * x + y * y + 1);
                    if(intensity > 255) {
                        intensity = 255;
                    }
                    if(intensity < 64) {
                        intensity = 0;
                    }
                    int band = intensity >> 5;
                    int colorIndex;
                    if(band > 5) {
                        colorIndex = 2;
                    }
                    else if(band > 3) {
                        colorIndex = 1;
                    }
                    else {
                        colorIndex = 0;
                    }
                    pixels[(y + (height >> 1)) * width + (x + (width >> 1))] = ((byte)colorIndex);
                }
            }
            byte[] png = SpriteAnimation.encodePng(new int[]{0, -33024, -256}, pixels, width, height, -1, 0);
            dotImages[level] = Image.createImage(png, 0, png.length);
        }
        // Round white glows fading from the centre
        glowImages = new Image[4];
        for(int level = 0; level < 4; ++level) {
            int width = 12 + level * 6;
            int height = 12 + level * 6;
            byte[] pixels = new byte[width * height << 2];
            for(int y = -height >> 1; y < height >> 1; ++y) {
                for(int x = -width >> 1; x < width >> 1; ++x) {
                    int distSq = x * x + y * y;
                    int alpha = 0;
                    // Only pixels within width / √8 of the centre are lit, at two thirds of a
                    // brightness that falls with squared distance.
                    if(distSq < width * width >> 3) {
                        int radius = width >> 1;
                        int brightness = (radius * radius << 3) / (distSq + 1);
                        if(brightness > 255) {
                            brightness = 255;
                        }
                        alpha = (brightness << 1) / 3;
                    }
                    int index = (y + (height >> 1)) * width + (x + (width >> 1)) << 2;
                    pixels[index] = -1;
                    pixels[index + 1] = -1;
                    pixels[index + 2] = -1;
                    pixels[index + 3] = ((byte)alpha);
                }
            }
            byte[] png = SpriteAnimation.encodePng(null, pixels, width, height, 255, 0);
            glowImages[level] = Image.createImage(png, 0, png.length);
        }
        if(advanceStep(100)) {
            return false;
        }
        return true;
    }

    // Reports loading progress and tells whether loading was cancelled.
    private boolean advanceStep(int step) {
        // loadPercent carries the progress value for the repaint. loadCancelled is never set in
        // this method, so a true value set elsewhere stops loading at the next checkpoint.
        this.loadPercent = step;
        requestRepaint();
        return this.loadCancelled;
    }

    /**
     * Allocates the effect arrays and builds the sine table that sin and cos read.
     */
    private void initTables() {
        cursorPath = new int[9];
        curveY = new int[9];
        gridState = new int[9];
        bulletX = new int[30];
        bulletY = new int[30];
        bulletType = new int[30];
        angles = new int[Party.directionDx.length / 3];
        lilyX = new int[Party.directionDx.length / 3];
        distances = new int[Party.directionDx.length / 3];
        bonusValues = new int[4];
        slotStates = new int[4];
        blinkX = new int[5];
        blinkY = new int[5];
        // 63 phases, one per cell of the 7 by 9 floor grid of state 14.
        noteTable = new int[]{101, 118, 119, 136, 122, 123, 108, 116, 134, 151, 168, 154, 139, 124, 131, 164, 198, 216, 203, 172, 142, 146, 195, 4, 72, 12, 206, 159, 160, 208, 64, 128, 64, 208, 160, 158, 205, 12, 72, 4, 194, 145, 41, 172, 202, 216, 197, 164, 130, 124, 138, 153, 168, 150, 133, 116, 107, 122, 121, 136, 118, 117, 100};
        int sine = 0;
        int cosine = 32768;
        Party.sineTable = new int[256];
        // First half by stepwise rotation, second half mirrored
        for(int index = 0; index < 128; ++index) {
            Party.sineTable[index] = sine << 1;
            // 804 / 32768 is about 2π / 256, so each step turns 1/256 of a circle; doubling gives
            // values of about plus or minus 65536.
            cosine -= sine * 804 >> 15;
            sine += cosine * 804 >> 15;
        }
        for(int index = 128; index < 256; ++index) {
            Party.sineTable[index] = -Party.sineTable[index - 128];
        }
    }

    /** Milliseconds of game clock per world turn. */
    private static final int TURN_TIME = 1000;
    private int turnTimer;

    /**
     * The per-frame tick GameMIDlet gives the current scene: delta is the smoothed frame time,
     * total the time since the scene started. It acts on what the keys and commands left in
     * pendingAction, state by state.
     */
    public final void tick(int delta, int total) {
        int action = pendingAction;
        // The intent is taken once and cleared, so a key is acted on in one tick only.
        pendingAction = 0;
        if (blinkCounter < 500) {
            // blinkCounter stops rising once it reaches 500.
            blinkCounter += delta;
        }
        idleCounter += delta;
        if (cooldown > 0) {
            cooldown -= delta;
        }
        switch (screenState) {
            case 7:
                if (action == 2) {
                    // Back on the select screen returns to the menu; confirm starts the slot only
                    // if its difficulty has been bought.
                    pendingExit = 2;
                } else if (action == 1 && difficulty <= venuesBought) {
                    startSlot();
                }
                break;
            case 11:
                // loadAssets runs to its end in this tick unless cancelled; success enters play
                // with the room still to be painted.
                if (loadAssets()) {
                    playTime = 0;
                    gameRunning = true;
                    inGameplay = true;
                    bufferDirty = true;
                    screenState = screenAfterLoad;
                    updateCommands();
                    updateTempo();
                }
                break;
            case 1:
                tickPlay(delta, action);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 12:
                if (action == 1) {
                    // Confirm buys or places the selected row; back returns to play.
                    chooseMenuEntry(itemInfo[selectedIndex][0]);
                } else if (action == 2) {
                    resumePlay();
                }
                break;
            case 6:
                if (action == 1) {
                    choosePauseEntry(itemInfo[selectedIndex][0]);
                }
                break;
            case 8:
            case 13:
                if (action != 0) {
                    resumePlay();
                }
                break;
            case 10:
                tickBonusRound(delta, action);
                break;
            default:
                break;
        }
    }

    /**
     * Start on the select screen: the first game shows the how-to-play pages first (the tutorial
     * step currentScreen 0, which the paint and keys of state 7 know); then the chosen slot
     * continues from its save, or starts anew from resource 612, and the loading bar follows.
     */
    private void startSlot() {
        if (playerLevel == 0 && currentScreen == -1) {
            currentScreen = 0;
            introShown = true;
            idleCounter = 0;
            showMessage(ResourceLoader.getString(12));
            updateCommands();
            return;
        }
        currentScreen = 1;
        if (demoMode) {
            demoPlayCount++;
            try {
                // The count is saved before the check, so closing the program does not give a try
                // back.
                GameData.openWriter("Party_Demo_RMS").writeInt(demoPlayCount);
            } catch (IOException e) {
            }
            GameData.flushRecordStore();
            if (demoPlayCount > demoTries) {
                // The buy screen paints over the back buffer, which no game may have made yet.
                prepareLayout();
                checkDemoExpired();
                return;
            }
        }
        // A slot that was never saved starts fresh.
        try {
            loadProgress();
        } catch (IOException e) {
            loadGame();
        }
        // A continued slot goes on at its first mission not yet won; with all of them won, a new
        // party starts.
        for (missionIndex = 0; missionIndex < 4 && missionsWon[difficulty][missionIndex]; missionIndex++) {
        }
        if (missionIndex == 4) {
            loadGame();
            missionIndex = 0;
        }
        energy = 0;
        // The state-7 paint sees startPending and moves on to the loading bar.
        startPending = true;
    }

    /**
     * Runs play each tick: acts on intent, scrolls the room, steps the animations and plays one
     * world turn every TURN_TIME.
     */
    private void tickPlay(int delta, int action) {
        if (action == 1) {
            if (inGameplay) {
                // Fire or the left soft key brings the action bar back.
                inGameplay = false;
                updateCommands();
            } else {
                chooseCard(cardTable[cardIndex][0]);
            }
            return;
        }
        if (action == 2) {
            if (inGameplay) {
                pauseGame();
                updateTempo();
            } else {
                inGameplay = true;
                updateCommands();
            }
            return;
        }
        playTime += delta;
        elapsedTime += delta;
        cardSlideTimer += delta;
        if (inputLock > 0) {
            inputLock -= delta;
        }
        if (bobLevel > 0) {
            bobLevel -= delta;
        }
        // Scrolling moves one pixel every 8 ms against the key, so 40 ms moves 5 pixels.
        cursorX -= moveX * delta / 8;
        baseLevel -= moveY * delta / 8;
        // Example: a 176-wide screen with a 240-wide buffer keeps cursorX between -64 and 0.
        cursorX = Math.max(Math.min(cursorX, 0), screenWidth - backBuffer.getWidth());
        baseLevel = Math.max(Math.min(baseLevel, horizonOffset), screenHeight - backBuffer.getHeight() + horizonOffset);
        dragging = cursorX != 0;
        advanceVisuals(delta);
        advanceEffects(delta);
        moveClouds(delta);
        turnTimer += delta;
        if (turnTimer < TURN_TIME) {
            return;
        }
        // The remainder carries over, so long frames do not lose turn time.
        turnTimer -= TURN_TIME;
        int[] event = gameState.advanceTurn();
        // The bonus card fills by one a turn: the smallest rule for the gauge the action bar draws
        // full at 40.
        if (energy < 40) {
            energy++;
        }
        // event is the world's turn result; a demo timeout switches to the buy screen.
        if (event[0] == -1 && event[1] == 0 && gameState.timedOut) {
            checkDemoExpired();
            return;
        } else if (event[0] >= 0) {
            // A non-negative event number opens dialog 13 with that number.
            showDialog(13, ResourceLoader.getFormattedString(90, new String[] {"" + event[0]}));
        } else if (missionIndex >= 0 && gameState.getStress() >= missionTable[difficulty][missionIndex][2]
                && missionTable[difficulty][missionIndex][0] < 1000 && !gameState.isDone(missionTable[difficulty][missionIndex][0])) {
            // The mood has reached the current mission: the unit it asks for comes into the shop.
            gameState.markDone(missionTable[difficulty][missionIndex][0]);
            showDialog(8, ResourceLoader.getFormattedString(91,
                    new String[] {ResourceLoader.getString(missionTable[difficulty][missionIndex][1])}));
        }
        // The slot is saved after every turn.
        saveProgress();
        if (missionIndex == -1) {
            // Every mission is won: the party is over, its score goes to the scores scene.
            gameRunning = false;
            submitScores(false);
            pendingExit = 4;
        }
    }

    /** Acts on the action-bar card of the given type, unless the bar draws it locked. */
    private void chooseCard(int type) {
        if (type == 3 && !gameState.isDone(38) || type == 4 && playerLevel < 7
                || type != 3 && type != 4 && type != 0 && playerLevel < 10) {
            return;
        }
        // The shop card opens menu 2, decor 5, tools 3 and options 4; type 3 fires a burst, the
        // bonus round needs a full charge, and type 6 lists missions.
        if (type == 0) {
            showMenu(2);
        } else if (type == 1) {
            showMenu(5);
        } else if (type == 2) {
            showMenu(3);
        } else if (type == 3) {
            fireBurst();
        } else if (type == 4) {
            showMenu(4);
        } else if (type == 5 && energy >= 40) {
            // The bonus round starts at its intro text.
            initState();
            subState = 0;
            screenState = 10;
            showMessage(ResourceLoader.getString(131));
            updateCommands();
        } else if (type == 6) {
            showMenu(12);
        }
    }

    /** Fire on a row of the menus 2 to 5 and 12 buys or places that unit. */
    private void chooseMenuEntry(int unit) {
        if (screenState == 12 || !isEntryEnabled(unit) || !gameState.canAfford(unit)) {
            return;
        }
        if (unit >= 1000) {
            // Venue 1000 counts as one bought and 1001 as two, at the prices menu 2 shows.
            venuesBought = Math.max(venuesBought, unit - 999);
            gameState.addCash(-(unit == 1000 ? 20000 : 30000));
        } else {
            gameState.startUnit(unit);
        }
        completeMission(unit);
        saveProgress();
        resumePlay();
    }

    /**
     * Buying the unit the current mission asks for, once the mood has reached it, wins the
     * mission; the shop marks that unit, and any unit of its group, the same way. A mission
     * that asks for a venue is won by the venue the shop offers in that row (1000 or 1001).
     */
    private void completeMission(int unit) {
        if (missionIndex < 0 || gameState.getStress() < missionTable[difficulty][missionIndex][2]) {
            return;
        }
        int wanted = missionTable[difficulty][missionIndex][0];
        if (unit == wanted || unit >= 6 && unit <= 8 && wanted >= 6 && wanted <= 8
                || unit >= 9 && unit <= 11 && wanted >= 9 && wanted <= 11 || unit >= 1000 && wanted >= 1000) {
            missionsWon[difficulty][missionIndex] = true;
            playerLevel++;
            // Example: on difficulty 0, winning mission 3 leaves none, so missionIndex becomes -1
            // and tickPlay ends the party.
            missionIndex = missionIndex + 1 < missionTable[difficulty].length ? missionIndex + 1 : -1;
        }
    }

    private void choosePauseEntry(int id) {
        if (id == 0) {
            resumePlay();
        } else if (id == 1) {
            commandAction(cmdHelp);
        } else if (id == 3 || id == 4) {
            if (id == 3) {
                musicOn = !musicOn;
                GameData.setIntValue(3, musicOn ? 0 : 1);
                soundController.setEnabled(musicOn);
            } else {
                effectsOn = !effectsOn;
                GameData.setIntValue(12, effectsOn ? 0 : 1);
            }
            // The menu is rebuilt to show the new state; the row is put back and the unfold is
            // skipped.
            int row = selectedIndex;
            showMenu(6);
            selectedIndex = row;
            blinkCounter = 500;
        } else {
            quitRequested = true;
        }
    }

    /**
     * The intro's confirm starts the wheel and back leaves it. After the round the result text is
     * shown, and any intent then returns to play.
     */
    private void tickBonusRound(int delta, int action) {
        if (subState == 1) {
            // The intro panel is not drawn over the running round.
            blinkCounter = 0;
            updatePhase(delta);
            if (roundEnded == 1) {
                roundEnded = 0;
                subState = 2;
                showMessage(message);
                updateCommands();
            } else if (action == 2) {
                resumePlay();
            }
        } else if (action == 1 && subState == 0) {
            subState = 1;
            updateCommands();
        } else if (action != 0) {
            resumePlay();
        }
    }

    /** Back to play from a menu, a dialog or the bonus round. */
    private void resumePlay() {
        // Scroll is stopped, so a key held before the menu opened does not keep moving the room.
        moveX = 0;
        moveY = 0;
        screenState = 1;
        inGameplay = true;
        bufferDirty = true;
        updateCommands();
        updateTempo();
    }

    private void showDialog(int dialogState, String text) {
        drawToBuffer = true;
        showMessage(text);
        screenState = dialogState;
        updateCommands();
    }

    /** Sets the dialog text that drawDialog shows, and restarts its unfolding. */
    private void showMessage(String text) {
        // The panel has 8-pixel margins, starts under the HUD and leaves 30 pixels at the bottom.
        panelX = 8;
        panelY = horizonOffset + 8;
        panelWidth = screenWidth - 16;
        panelHeight = screenHeight - panelY - 30;
        MessageBox.beginPanel(null, "", 1, panelX, panelY, panelWidth, panelHeight);
        MessageBox.setText(text);
        blinkCounter = 0;
    }

    /** Lays out a menu for drawMenu: the wrapped title, one wrapped name and hint a row. */
    private void setTextPages(String title, String[] names, String[] hintTexts) {
        hintCount = 8;
        frameCounter2 = horizonOffset + 8;
        textWidth = screenWidth - 16;
        lastKey = screenHeight - frameCounter2 - 30;
        // arrowWidth is 0 while the flag image is not loaded yet.
        arrowWidth = iconImages[0] == null ? 0 : iconImages[0].getWidth();
        introLines = MessageBox.wrapText(title, textWidth - 16, titleFont);
        itemCount = names.length;
        itemLines = new String[itemCount][];
        for (int i = 0; i < itemCount; i++) {
            itemLines[i] = MessageBox.wrapText(names[i], textWidth - 64, smallFont);
        }
        hints = hintTexts;
        hasExtraText = hintTexts != null;
        // Example: a 250-high panel with a 16-pixel title and 12-pixel lines fits (250 - 16 - 24)
        // / 20 = 10 rows.
        columnCount = Math.max(1, (lastKey - headerHeight - 24) / (lineHeight + 8));
        selectedIndex = 0;
        selectionTimer = 0;
        blinkCounter = 0;
    }

    private boolean isEntryEnabled(int id) {
        // Venue rows are always selectable; other units only once they are open.
        return id >= 1000 || gameState.isDone(id);
    }

    /** The y offset that steps a text of lines through a window of visible lines, 1.5 s a line. */
    private static int scrollOffset(int lines, int visible, int time, int lineStep) {
        // Example: 3 lines with 1 visible at time 3200 give 3200 / 1500 = 2, so the text is moved
        // up 2 lines.
        return lines <= visible ? 0 : -(time / 1500 % (lines - visible + 1)) * lineStep;
    }

    /** The wall's height offset at x in band, as paintGameBoard steps it. */
    private int columnX(int x, int band) {
        int tile = cardImages[0].getWidth();
        int y = 0;
        for (int s = 0; s <= band; s++) {
            if (s > 0 && bandTypes[s] == bandTypes[s - 1]) {
                y += columnOffsets[s + 1] - columnOffsets[s] << 1;
            }
            int end = s < band ? columnOffsets[s + 1] : x;
            // Full bands count their partial last tile, as paintGameBoard steps by tile width from
            // each band start; the band at x counts only whole tiles. A 48-wide rising band with
            // 16-wide tiles ends 18 higher.
            int tiles = (end - columnOffsets[s] + (s < band ? tile - 1 : 0)) / tile;
            y += (bandTypes[s] == 0 ? -6 : 6) * tiles;
        }
        // The final term matches the bandTypes * 6 that paintGameBoard adds for falling bands.
        return y + bandTypes[band] * 6;
    }

    /** Sizes the room for paintGameBoard: the back buffer, the wall bands and the floor line. */
    private void prepareLayout() {
        int width = Math.max(screenWidth, 240);
        clipHeight = screenHeight;
        floorY = 60;
        columnOffsets = new int[bandTypes.length + 1];
        for (int i = 1; i < columnOffsets.length; i++) {
            // Example: a 176-wide screen uses width 240, so the bands end at 48, 96, 144, 192 and
            // 240.
            columnOffsets[i] = width * i / bandTypes.length;
        }
        backBuffer = Image.createImage(width, Math.max(screenHeight, 320) + horizonOffset);
    }

    /** The back buffer was just painted anew. */
    private void finishBufferedFrame() {
        bufferDirty = false;
    }

    private void stopSounds() {
        soundController.stopMusic();
    }

    /**
     * Saves the slot and leaves play for state 0.
     */
    private void resetLevel() {
        saveProgress();
        inGameplay = false;
        screenState = 0;
    }

    private void startGame() {
        if (musicOn) {
            soundController.playMusic(14, -1);
        }
    }

    /**
     * Reads the saved slot picked by difficulty into gameState, as WorldState.writeState wrote it,
     * then the player's level, the slot's won missions and the venues bought; throws when the
     * slot was never saved.
     */
    private void loadProgress() throws IOException {
        DataInputStream stream = GameData.openReader(PROGRESS_STORE + difficulty);
        if (stream == null) {
            throw new IOException(PROGRESS_STORE + difficulty);
        }
        gameState.readUnits(stream);
        // Every slot keeps the player's level and the venues bought, which only grow: the highest
        // wins.
        playerLevel = Math.max(playerLevel, stream.readInt());
        for (int i = 0; i < 4; i++) {
            missionsWon[difficulty][i] = stream.readBoolean();
        }
        venuesBought = Math.max(venuesBought, stream.readInt());
        GameData.flushRecordStore();
    }

    private void saveProgress() {
        // Written in the order loadProgress reads it. A write error is ignored, and the store is
        // flushed either way.
        try {
            DataOutputStream stream = GameData.openWriter(PROGRESS_STORE + difficulty);
            gameState.writeState(stream);
            stream.writeInt(playerLevel);
            for (int i = 0; i < 4; i++) {
                stream.writeBoolean(missionsWon[difficulty][i]);
            }
            stream.writeInt(venuesBought);
        } catch (IOException e) {
        }
        GameData.flushRecordStore();
    }

    /**
     * The slot number is appended, so each difficulty has its own store.
     */
    private static final String PROGRESS_STORE = "Party_Progress_";

    /** Once the demo's time or tries are used up, play gives way to the buy screen. */
    private void checkDemoExpired() {
        if (gameState.timedOut || demoPlayCount > demoTries) {
            screenState = 14;
            gameStarted = false;
        }
    }

    /** Sine over 256 steps a turn, in 16.16; any angle, negative or past a full turn. */
    private static int sin(int angle) {
        // & 0xFF wraps any angle: 300 and -212 both read index 44.
        return sineTable[angle & 0xFF];
    }

    /** Cosine: the sine a quarter turn on. */
    private static int cos(int angle) {
        return sineTable[angle + 64 & 0xFF];
    }

    /** Sets every cell of the w x h mask that the triangle covers to 1. */
    private static void fillTriangle(int[] mask, int w, int h, int x0, int y0, int x1, int y1, int x2, int y2) {
        int[] xs = {x0, x1, x2, x0};
        int[] ys = {y0, y1, y2, y0};
        int top = Math.max(0, Math.min(y0, Math.min(y1, y2)));
        int bottom = Math.min(h - 1, Math.max(y0, Math.max(y1, y2)));
        // Each row's span is where it crosses the three edges, and a flat edge adds both of its
        // ends. Rows are clipped to 0..h-1 and columns to 0..w-1.
        for (int y = top; y <= bottom; y++) {
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            for (int e = 0; e < 3; e++) {
                int ya = ys[e];
                int yb = ys[e + 1];
                if (y < Math.min(ya, yb) || y > Math.max(ya, yb)) {
                    continue;
                }
                int xa = ya == yb ? Math.min(xs[e], xs[e + 1]) : xs[e] + (xs[e + 1] - xs[e]) * (y - ya) / (yb - ya);
                int xb = ya == yb ? Math.max(xs[e], xs[e + 1]) : xa;
                left = Math.min(left, xa);
                right = Math.max(right, xb);
            }
            for (int x = Math.max(0, left); x <= Math.min(w - 1, right); x++) {
                mask[y * w + x] = 1;
            }
        }
    }

    /** Body, glow and panel colours of the shapes packMask makes for drawHill. */
    private static final int[] SHAPE_COLOURS = {0x4B5C33, 0x8FA36A, 0x55663C};

    /**
     * Packs the set cells of a mask into one-pixel-high runs, row by row: (x, y, width) for mode
     * -1, (x, y, colour, width) for the drawHill modes 0 to 2.
     */
    private static int[] packMask(int[] mask, int w, int h, int mode) {
        int fields = mode == -1 ? 3 : 4;
        int runs = 0;
        int[] packed = null;
        // The first pass counts runs so the array has exactly the right size, and the second fills
        // it. A run starts at a set cell at the row start or after an unset one.
        for (int pass = 0; pass < 2; pass++) {
            int p = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (mask[y * w + x] == 0 || x > 0 && mask[y * w + x - 1] != 0) {
                        continue;
                    }
                    int end = x;
                    while (end < w && mask[y * w + end] != 0) {
                        end++;
                    }
                    if (pass == 0) {
                        runs++;
                        continue;
                    }
                    packed[p++] = x;
                    packed[p++] = y;
                    if (fields == 4) {
                        packed[p++] = SHAPE_COLOURS[mode];
                    }
                    packed[p++] = end - x;
                }
            }
            if (pass == 0) {
                packed = new int[runs * fields];
            }
        }
        return packed;
    }
}
