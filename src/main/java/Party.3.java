import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class Party extends GameMIDlet implements Screen {
    private static int frameCounter = 0;
    private boolean gameOver;
    private int particleCount;
    private int effectTimer2;
    private int[] scoreValues;
    private int[] cursorPath;
    private int[] curveY;
    private int[] gridState;
    private SpriteAnimation[] buttonsC;
    private SpriteAnimation[] altSprites2;
    private int[] ammo;
    private int[] hintY;
    private int[] slotStates;
    private int[] bonusValues;
    private int bonusTimer;
    private int[] bulletX;
    private int[] bulletY;
    private SpriteAnimation logoSprite;
    private SpriteAnimation cursorSprite;
    private SpriteAnimation[] cloudSprites;
    private SpriteAnimation[] flowerSprites;
    private SpriteAnimation[] butterflySprites;
    private SpriteAnimation[] buttonsA;
    private SpriteAnimation[] altSprites;
    private SpriteAnimation[] equipAltSprites;
    private SpriteAnimation[] buttons;
    private SpriteAnimation cursorSprite2;
    private SpriteAnimation[] grassSprites;
    private SpriteAnimation[] dirtSprites;
    private int[] lastValuesA;
    private int[] lastValuesB;
    private int panelX;
    private WorldState gameState;
    private int[] bulletType;
    private int animTime;
    private int cooldown;
    private int frameCounter2;
    private int lineHeight;
    private int state2;
    private SpriteAnimation[] dialogButtons;
    private SpriteAnimation cursorSprite3;
    private SpriteAnimation bodySprite;
    private SpriteAnimation headSprite;
    private SpriteAnimation[] antSprites;
    private SpriteAnimation auraSprite;
    private SpriteAnimation[] beeSprites;
    private SpriteAnimation[] birdSprites;
    private SpriteAnimation[] cornerSprites;
    private Image[] cardImages2;
    private int cellGap;
    private int animationTimer;
    private int[] noteTable;
    private boolean resumePending;
    private boolean musicOn = true;
    private boolean musicOn2 = true;
    private boolean introShown;
    private int[] startFrames;
    private int[] endFrames;
    private int difficulty;
    private int cycleLength;
    private int fileOffset;
    private int[] barTargets = new int[3];
    private int[] barWidths = new int[3];
    private int selection = -1;
    private int phase2 = 0;
    private Command cmdStart;
    private Command backCommand;
    private Command confirmCommand2;
    private Command cmdNext;
    private Command cancelCommand2;
    private Command cmdRetry;
    private Command cmdMenu;
    private Command cmdResume;
    private Command cmdHelp;
    private Command cmdAbout;
    private Command backCommand2;
    private Command extraCommand;
    private Command buyCommand;
    private Command cmdSkip;
    private int[] cardIndices;
    private int stageIndex;
    private boolean done = false;
    private boolean autoPlay = true;
    private boolean replay;

    public final void onShow() {
        switch (this.phase2) {
            case 0:
            case 3:
            default:
                break;
            case 1:
                removeCommands();
                this.menuScene.show(1);
                break;
            case 2:
                removeCommands();
                this.menuScene.show(2);
                break;
            case 4:
                removeCommands();
                GameData.setStage(2);
                break;
        }
        // The pending action runs only once. phase2 is cleared whatever the case, so a later show
        // does nothing unless it is set again.
        this.phase2 = 0;
    }

    public final void onHide() {
        this.done = false;
        this.phase2 = 0;
        // Commands are built only on the first call. The types used are MIDP OK (4), BACK (2) and
        // EXIT (7).
        if (!this.replay) {
            this.replay = true;
            this.cmdStart = new Command(Loader.getString(5), 4, 1);
            this.backCommand = new Command(Loader.getString(7), 2, 1);
            this.confirmCommand2 = new Command(Loader.getString(4), 4, 1);
            this.cmdNext = new Command(Loader.getString(9), 4, 1);
            this.cancelCommand2 = new Command(Loader.getString(10), 2, 1);
            this.cmdRetry = new Command(Loader.getString(40), 2, 1);
            this.cmdMenu = new Command(Loader.getString(6), 2, 1);
            this.cmdResume = new Command(Loader.getString(37), 4, 1);
            this.cmdHelp = new Command(Loader.getString(38), 4, 1);
            this.cmdAbout = new Command(Loader.getString(39), 4, 1);
            this.backCommand2 = new Command(Loader.getString(44), 4, 1);
            this.buyCommand = new Command(Loader.getString(37), 4, 1);
            this.cmdSkip = new Command(Loader.getString(21), 7, 1);
        }
        // Scene 23 hands the buy URL to the platform and then ends the MIDlet. If the request
        // throws, the method still returns, and the rest of the setup is skipped.
        if (GameData.getSceneId() == 23) {
            GameMIDlet game = GameMIDlet.getInstance();
            String buyLink = game.getAppProperty("DChoc-Buy-URL");
            try {
                game.platformRequest(buyLink);
                notifyDestroyed();
                return;
            } catch (Exception e2) {
                return;
            }
        }
        this.autoPlay = false;
        if (this.gameState == null) {
            loadResources2();
        }
        int temp = this.difficulty;
        // Each save slot is read by pointing difficulty at it, because loadProgress and readState
        // go by that field; the saved value is put back after the loop so the current slot does
        // not change.
        for (int i = 0; i < 3; i++) {
            this.difficulty = i;
            try {
                loadProgress();
            } catch (Exception e3) {
                // If a slot cannot be loaded, state is read from resource 612 at fileOffset
                // instead. If that also fails, the error is swallowed and the bars take whatever
                // gameState already holds.
                try {
                    DataInputStream stream = Loader.openStream(612);
                    stream.skip(this.fileOffset);
                    this.gameState.readState(this.difficulty, stream);
                    stream.close();
                } catch (Exception e4) {
                }
            }
            this.barWidths[i] = this.gameState.getStress();
            this.barTargets[i] = this.gameState.getCash();
        }
        this.difficulty = temp;
        this.introShown = false;
        this.cooldown = 800;
        this.state2 = 7;
        updateCommands();
    }

    protected final void onSceneReady() {
        boolean wasMusicOn = this.musicOn;
        // A stored 0 means sound is on.
        if (GameData.getIntValue(3) == 0) {
            this.musicOn = true;
        } else {
            this.musicOn = false;
        }
        this.soundController.setEnabled(this.musicOn);
        // The menu track restarts only on a switch from off to on, so a track that is already
        // playing is not interrupted.
        if (!wasMusicOn && this.musicOn) {
            this.soundController.playMusic(14, -1);
        } else if (this.musicOn) {
        }
        // Setting 12 follows the same rule, where 0 means on.
        if (GameData.getIntValue(12) == 0) {
            this.musicOn2 = true;
        } else {
            this.musicOn2 = false;
        }
    }

    private void advanceVisuals(int delta) {
        int detailLevel;
        this.animationTimer -= delta;
        // The unit state is -1 when nothing is set, and otherwise at least 16. Each higher level
        // also animates every lower tier. For example, level 18 advances birdSprites[2],
        // butterflySprites[1] and dialogButtons[0].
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
        // Card indices are in 8.8 fixed point, with the image number in the high byte. With 4 card
        // images the range is 0..1023.
        int MAX_INDEX = this.cardImages2.length << 8;
        // phase runs 0..41, so the sweep line centerX runs -21..20. vertical flips between 0 and 1
        // every 21 steps of cellGap >> 7, which switches the sweep between rows and columns.
        int phase = (this.cellGap >> 6) % 42;
        int firstCell = 0;
        int centerX = phase - 21;
        int cell = 0;
        int vertical = (this.cellGap >> 7) % 42 / 21;
        if (this.gameState.isAssigned(42)) {
            this.cornerSprites[1].advance(delta);
        }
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
                        // Cells within cardImages2.length of the sweep line get ring << 8. This
                        // works out to a fixed image per distance.
                        this.cardIndices[cell] = ring * MAX_INDEX / this.cardImages2.length;
                    } else {
                        // Cells off the sweep count down by delta, and odd checker cells count at
                        // twice that. A cell is reseeded at random once it drops below zero.
                        this.cardIndices[cell] -= delta + (((row + col) & 1) * delta);
                        if (this.cardIndices[cell] < 0) {
                            this.cardIndices[cell] = this.gameState.nextRandom(MAX_INDEX);
                        }
                    }
                    cell++;
                    col++;
                }
                row++;
            }
        } else if (detailLevel == 13) {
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
                        this.cardIndices[index] = ring * MAX_INDEX / this.cardImages2.length;
                    } else {
                        // Off-sweep cells cycle with Manhattan distance from the centre, 64 per
                        // step, plus elapsed time, wrapped to MAX_INDEX.
                        this.cardIndices[index] = (((Math.abs(col) + Math.abs(row)) << 6) + this.cellGap) % MAX_INDEX;
                    }
                    index++;
                }
            }
        } else if (detailLevel == 15) {
            for (int d = 0; d < 5; d++) {
                // This is a triangle wave over twice MAX_INDEX. It rises to MAX_INDEX, then
                // mirrors back down. With MAX_INDEX 1024, a raw 1280 becomes 2047 - 1280 = 767.
                int level = (((d + (this.cellGap >> 6)) << 8) % (MAX_INDEX << 1));
                if (level >= MAX_INDEX) {
                    level = ((MAX_INDEX << 1) - 1) - level;
                }
                for (int col = d; col < 9 - d; col++) {
                    // Ring d fills its top and bottom rows here. Odd checker cells get half the
                    // level.
                    this.cardIndices[(d * 9) + col] = level >> ((col + d) & 1);
                    this.cardIndices[((8 - d) * 9) + col] = level >> ((col + d) & 1);
                }
                // The column pass runs from d + 1 to 7 - d, so the corners already written by the
                // row pass are not written again.
                for (int row = d + 1; row < (9 - 1) - d; row++) {
                    this.cardIndices[(row * 9) + d] = level >> ((row + d) & 1);
                    this.cardIndices[((row * 9) + 9) - 1 - d] = level >> ((row + d) & 1);
                }
            }
        } else if (detailLevel == 14) {
            int length = this.cardImages2.length;
            int base = 256 - (this.cellGap >> 2);
            for (int i = 0; i < 63; i++) {
                // base falls by one every 4 units of cellGap. The difference is masked to 0..255
                // before scaling, so the result stays below MAX_INDEX.
                this.cardIndices[i] = ((base - this.noteTable[i]) & 255) * length;
            }
        }
        if (this.gameState.getUnitState(3, 0) >= 10 || this.gameState.isAssigned(5)) {
            // rotate the logo's points around its origin
            int[][] points = this.logoSprite.getCollisionBoxes();
            int angle = this.cellGap >> 3;
            for (int i = 0; i < points.length; i++) {
                int px = points[i][1] - this.logoSprite.getOriginX();
                int py = points[i][2] - this.logoSprite.getOriginY();
                // This is a rotation in which sine(angle + 64) acts as the cosine term. The angle
                // advances one step per 8 units of cellGap.
                this.lastValuesA[i] = ((px * sine(angle + 64)) + (py * sine(angle))) * 24 >> 21;
                this.lastValuesB[i] = ((-px * sine(angle)) + (py * sine(angle + 64))) * 24 >> 21;
            }
        }
        if (this.gameState.getUnitState(3, 0) >= 9) {
            this.cursorSprite.advance(delta);
        }
        if (this.gameState.isAssigned(7)) {
            for (int i = 0; i < 4; i++) {
                this.bonusValues[i] += sine((i * 23) + (this.cellGap / (i + 12))) * delta >> 12;
                // slotStates counts down from 65536 at a slightly varying rate. When it drops
                // below zero, the slot and its offset restart together.
                this.slotStates[i] -= (30000 + sine((i * 40) + (this.cellGap / (20 + (i << 1))))) * delta >> 12;
                if (this.slotStates[i] < 0) {
                    this.bonusValues[i] = 0;
                    this.slotStates[i] = 65536;
                }
            }
        }
        // Each of the 9 cells gets new jitter every frame. Its timer is reseeded from 0..255 once
        // it runs out.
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
        // gameOver acts as an activity flag that is rebuilt every frame. As bulletType falls below
        // zero, bulletY grows past 65536. Once no particle is left within 0..65536, this block
        // stops running.
        if (this.gameOver) {
            this.gameOver = false;
            for (int i = 0; i < this.particleCount; i++) {
                // This is the sway depth per particle. i = 0 gives 15 and i = 10 gives 25 * 2 =
                // 50.
                int depth = (i + 15) * (1 + ((i * 3) / 30));
                this.bulletX[i] += sine((i * 25) + (this.cellGap >> 4)) * delta * depth >> 18;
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
                // This is true when the random value is below delta, so a flower jumps with a
                // chance of roughly delta in 250 per frame. delta must not be zero here.
                if (this.gameState.nextRandom(250) / delta == 0) {
                    this.ammo[i] = this.gameState.nextRandom(240);
                    this.hintY[i] = this.gameState.nextRandom(320);
                }
            }
        }
        if (this.gameState.getUnitState(1, 0) != -1) {
            this.animTime += delta;
            // On difficulty 2 each value counts down and is reseeded. On difficulty 1 every value
            // is drawn fresh each frame, centred on zero.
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
            SpriteAnimation[] sprites = this.buttonsC;
            if (this.gameState.getSpecialA()) {
                sprites = this.altSprites2;
            }
            // Unit state 11 holds 29 or more. The sprite set switches to altSprites2 while special
            // A is active.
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
            // A grass sprite animates only when its slot is assigned and at most one turn remains.
            if (this.gameState.isAssigned(i + 45) && this.gameState.remainingTurns(i + 18) <= 1) {
                this.grassSprites[i].advance(delta);
            }
        }
    }

    private boolean isKeyAllowed(int key) {
        if (this.state2 == 6) {
            return true;
        }
        // Key 43 is refused in every state except 6.
        if (key != 43) {
            return true;
        }
        return false;
    }

    private void updateTempo() {
        int st = -1;
        if (this.resumePending) {
            st = this.gameState.getUnitState(11, 0);
        }
        if (this.musicOn) {
            if (!this.resumePending) {
                this.soundController.playMusic(14, -1);
            } else if (this.state2 == 6) {
                this.soundController.stopMusic();
            } else if (st == -1) {
                this.soundController.playMusic(14, -1);
            } else {
                // Unit states 29 to 34 each select their own track.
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
        if (this.resumePending) {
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
            // tempo is in beats per minute, and cycleLength is milliseconds per beat. For example,
            // 120 gives 500 and 150 gives 400.
            this.cycleLength = 60000 / tempo;
            // With no unit state, the stored start frames are used unscaled and the rescaling
            // below is skipped.
            if (st == -1) {
                for (int i = 0; i < 8; i++) {
                    this.buttonsA[i].reset(this.startFrames[i]);
                }
                for (int i = 0; i < this.dirtSprites.length; i++) {
                    this.dirtSprites[i].reset(this.endFrames[i]);
                }
                return;
            }
            for (int i = 0; i < 8; i++) {
                // Stored frames are scaled against a 600 ms beat. At tempo 150, a start frame of
                // 300 becomes 400 * 300 / 600 = 200.
                this.buttonsA[i].reset((this.cycleLength * this.startFrames[i]) / 600);
            }
            for (int i = 0; i < this.dirtSprites.length; i++) {
                this.dirtSprites[i].reset((this.cycleLength * this.endFrames[i]) / 600);
            }
        }
    }
}
