import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * state2 picks the paint path: 11 draws the loading bar, 14 a dialog, 7 the selection screen, and
 * any other value the scene.
 */
public class Party extends GameMIDlet implements Screen {
    private static int frameCounter = 0;
    private int selectedIndex = -1;
    private int phase2 = 0;
    private Command backCommand2;
    private Command backCommand3;
    private Command buyCommand;
    /**
     * Ascending band boundaries; the last entry is the total band width used for tiling.
     */
    private static int[] columnOffsets;
    private int[] bonusValues;
    private int[] slotStates;
    private int[] cardIndices;
    private int boardWidth;
    private int boardHeight;
    private int clipHeight;
    private int cellGap;
    private boolean gameOver;
    private int frameCounter2;
    private int actionCount;
    private int[] cursorPath;
    private int[] curveY;
    private int particleCount;
    private int[] bulletX;
    private int[] bulletY;
    private int lineHeight;
    private int headerHeight;
    private Font smallFont;
    private Font titleFont;
    private String[][] buttonLabels;
    private int levelIndex;
    private int cursorX;
    private int baseLevel;
    private int currentScreen = -1;
    private int pendingState;
    private int state2;
    private int subState;
    private int gameMode;
    private int blinkCounter = 0;
    private int[] resultCounts;
    private boolean[] cellFilled;
    private boolean drawToBuffer;
    private boolean bufferDirty;
    private int[] ammo;
    private int[] hintY;
    private SpriteAnimation[] buttonsA;
    private SpriteAnimation[] altSprites;
    private SpriteAnimation[] flowerSprites;
    private SpriteAnimation bodySprite;
    private SpriteAnimation headSprite;
    private SpriteAnimation[] buttons;
    private SpriteAnimation cursorSprite2;
    private SpriteAnimation[] grassSprites;
    private SpriteAnimation[] dirtSprites;
    private SpriteAnimation[] equipAltSprites;
    private SpriteAnimation[] cloudSprites;
    private SpriteAnimation cursorSprite3;
    private SpriteAnimation markerSprite;
    private SpriteAnimation[] balloonSprites;
    private SpriteAnimation[] beeSprites;
    private SpriteAnimation mainSprite;
    private SpriteAnimation coinButton;
    private SpriteAnimation[] bossSprites;
    private SpriteAnimation fishSprite;
    private SpriteAnimation playerSprite;
    private SpriteAnimation[] birdSprites;
    private SpriteAnimation[] butterflySprites;
    private SpriteAnimation[] dialogButtons;
    private SpriteAnimation[] antSprites;
    private SpriteAnimation[] flagSprites;
    private SpriteAnimation[] mouseSprites;
    private SpriteAnimation bushSprite;
    private SpriteAnimation choiceRight;
    private SpriteAnimation houseSprite;
    private SpriteAnimation fenceSprite;
    private SpriteAnimation confirmSprite;
    private SpriteAnimation barnSprite;
    private SpriteAnimation[] gaugeSprites;
    private SpriteAnimation blinkSprite;
    private SpriteAnimation auraSprite;
    private SpriteAnimation[] menuSprites;
    private int[] screenX;
    private int[] screenY;
    private int[] angles;
    private int[] lilyX;
    private int[] distances;
    private SpriteAnimation avatarSprite;
    private Image[] digitImages;
    private Image[] iconImages = new Image[4];
    private Image backgroundImage;
    private Image altStarImage;
    private Image[] cardImages2;
    private Image[] coinImages2;
    private Image[] flagImages;
    private Image arrowUpImage;
    private Image arrowDownImage;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    private Image aboutImage;
    private Image highlightImage;
    private Image backBuffer;
    private Image[] arrowImages2;
    private Image[] dotImages;
    private Image[] glowImages;
    private WorldState gameState;
    private int gridX;
    private int gridY;
    private int bonusTimer;
    /**
     * Rows above this are kept out of the scene clip.
     */
    private int horizonOffset = 13;
    private boolean alertFlag;
    private int continueCount;
    /**
     * Six lightning bolts, each with a centre and a timer.
     */
    private int[] effectX = new int[6];
    private int[] effectY = new int[6];
    private int[] effectTimer = new int[6];
    private int difficulty;
    private int cooldown;
    private int idleCounter;
    private boolean helpFlag;
    private boolean inGameplay;
    private boolean dragging;
    private boolean centerCamera;
    /**
     * One entry per difficulty, 0 to 2.
     */
    private int[] barTargets = new int[3];
    private int[] barWidths = new int[3];
    private int bobLevel;
    private String[][] helpLines;
    private boolean checkPending;
    private int effectTimer2;
    private int aboutLine;
    private int aboutCount;
    private int comboIndex;
    private int energy;
    private boolean introShown;
    private int cycleLength;
    private boolean noSave;
    private int bonusCount;
    private int pendingCode;
    private int phase;
    private static final int[] directionDx;
    private static final int[] edgeIndices;
    private static final int[] bandTypes;
    private static final int[][] buttonTable;
    private static final int[][][] animFrames;
    private boolean gameStarted = false;

    // Paints the scene, sprites, hud and overlays of the current state.
    public final void paintScreen(Graphics g) {
        if (this.phase2 == 3) {
            return;
        }
        if (this.state2 != 7) {
            if (this.state2 == 11) {
                // loading bar
                int w = 3 * this.screenWidth >> 2;
                int h;
                if ((h = 3 * this.screenHeight >> 6) < 4) {
                    h = 4;
                }
                int x = this.screenWidth - w >> 1;
                int y = (3 * this.screenHeight >> 2) + h;
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0x000000);
                g.fillRect(x, y, w, h);
                g.setColor(0xFFFFFF);
                // pendingCode is a percentage. At 100 the inner bar fills all w - 2 pixels.
                g.fillRect(x + 1, y + 1, this.pendingCode * (w - 2) / 100, h - 2);
                return;
            }

            if (this.state2 == 14) {
                this.paintBackground(g);
                // updateCommands and applySetting run once, on the first paint of state 14.
                if (!this.gameStarted) {
                    this.updateCommands();
                    this.applySetting(ResourceLoader.getFlag(-1));
                    this.gameStarted = true;
                }
                // Setting drawToBuffer makes the next paint outside states 7, 11 and 14 take the
                // buffered branch. That paint renders the board into backBuffer once and then
                // clears the flag.
                this.drawToBuffer = true;
                this.drawDialog(g, 500);
                return;
            }

            boolean drewDialog = false;
            if (this.state2 != 1 && !this.drawToBuffer && !this.bufferDirty) {
                // && binds tighter than ||. The background is skipped for a black fill only while
                // aboutLine or aboutCount is positive and helpFlag is clear.
                if (this.aboutLine <= 0 && this.aboutCount <= 0 || this.helpFlag) {
                    this.paintBackground(g);
                } else {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                // State 6 skips the hud because its menu or dialog is painted later.
                if (this.state2 != 6) {
                    this.paintHud(g);
                }
            } else {
                if (this.drawToBuffer) {
                    drewDialog = true;
                }
                // A dirty buffer is repainted from the board and committed before the scene draws,
                // and the flag is cleared so this happens once.
                if (this.bufferDirty) {
                    this.paintGameBoard(this.backBuffer.getGraphics());
                    this.bufferDirty = false;
                    this.finishBufferedFrame();
                }
                g.setClip(0, this.horizonOffset, this.screenWidth, this.clipHeight - this.horizonOffset);
                // The shake code below overwrites baseLevel, so the unshaken value is kept here
                // and restored at the end of the scene. No return may be added between this line
                // and that restore, or the shaken offset carries into the next frame.
                int oldY = this.baseLevel;
                if (this.drawToBuffer) {
                    // From here on g is the back buffer's Graphics, not the screen's. Every scene
                    // call below, and the darkening fill at the end, lands in backBuffer until the
                    // next paint.
                    g = this.backBuffer.getGraphics();
                    this.paintGameBoard(g);
                } else {
                    this.paintBackground(g);
                }

                // screen shake
                if (this.aboutLine > 0) {
                    int offsetY;
                    if (this.helpFlag) {
                        // With helpFlag set, the shake grows with aboutLine up to 24; aboutLine
                        // 2500 gives 18. Otherwise it ramps from 0 to 11 within each 1000 units.
                        offsetY = Math.min(36 * this.aboutLine / 5000, 24);
                    } else {
                        offsetY = Math.min(12 * (this.aboutLine % 1000) / 1000, 12);
                    }
                    // Subtracting offsetY >> 1 recentres the random offset around the saved level.
                    this.baseLevel = oldY + this.gameState.random(offsetY + 1) - (offsetY >> 1);
                }

                if (this.difficulty == 0) {
                    this.barnSprite.drawFrame(g, this.cursorX, this.baseLevel);
                }

                if (this.gameState.getSlot(3, 0) != -1) {
                    int backY = -44 + this.baseLevel;
                    int half = this.cellGap >> 1;
                    int flip = 0;
                    int tileH = Party.columnOffsets[Party.columnOffsets.length - 1] + 24;
                    int tileV = tileH / 3;
                    for (int tr = -1; tr < 2; tr++) {
                        flip ^= 1;
                        for (int tc = -2; tc < 2; tc++) {
                            // Rows alternate between a half-tile shift and none because flip
                            // toggles 1, 0, 1. Java's % keeps the sign of the left operand, so
                            // tiles with tc < 0 can land left of zero. The visibility test below
                            // drops images that lie wholly outside the bands.
                            int x = (half * tileH / 1000 + (flip * tileV >> 1) + tc * tileV) % tileH - 12;
                            int y = tr * 24 + backY;
                            int halfW = this.backgroundImage.getWidth() >> 1;
                            int tx = x - halfW;
                            if (tx + this.backgroundImage.getWidth() >= 0
                                    && tx < Party.columnOffsets[Party.columnOffsets.length - 1]) {
                                // Finds the first band whose span [columnOffsets[i-1],
                                // columnOffsets[i]) overlaps the image. The image is drawn clipped
                                // to that band, shifted by that band's columnX. If it spills past
                                // the band's right edge it is drawn once more, clipped to the next
                                // band, so one image covers at most two bands. columnOffsets needs
                                // at least bandTypes.length + 1 ascending entries.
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
                                        // Anchor 20 is TOP|LEFT. Elsewhere 3 centres the image, 17
                                        // is TOP|HCENTER, 24 TOP|RIGHT, 6 VCENTER|LEFT, 10
                                        // VCENTER|RIGHT and 33 BOTTOM|HCENTER.
                                        g.drawImage(useImg, tx, y + this.columnX(tx, i - 1), 20);
                                        if (i != Party.bandTypes.length && tx + (halfW << 1) >= Party.columnOffsets[i]) {
                                            g.setClip(Party.columnOffsets[i], 0,
                                                    Party.columnOffsets[i + 1] - Party.columnOffsets[i], this.screenHeight);
                                            Image nextImg;
                                            if (Party.bandTypes[i] == 0) {
                                                nextImg = this.backgroundImage;
                                            } else {
                                                nextImg = this.altStarImage;
                                            }
                                            g.drawImage(nextImg, tx, y + this.columnX(tx, i), 20);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                }

                int highlightAnim = this.gameState.getSlot(7, 0);
                if (highlightAnim != -1 && highlightAnim > 17) {
                    this.dialogButtons[highlightAnim - 18].drawFrame(g, this.cursorX, this.baseLevel);
                }

                g.setClip(0, this.horizonOffset, this.screenWidth, this.clipHeight - this.horizonOffset);
                int beeX = this.cursorX;
                int beeY = this.baseLevel;
                int beeAnim = this.gameState.getSlot(2, 0);
                if (beeAnim == 6) {
                    this.beeSprites[0].drawFrame(g, beeX, beeY);
                } else if (beeAnim == 8) {
                    // Box entries 1 and 2 are offsets within the frame, so the origin is
                    // subtracted to reach screen coordinates. Entries 3 and 4 are width and
                    // height.
                    int[][] bb = this.beeSprites[2].getCollisionBoxes();
                    int h = bb[0][2] - bb[1][2];
                    // The amplitude lies in 0..256: the low nine bits of cellGap give 0..511, and
                    // (512 - that) >> 1 gives 256 down to 0. For example, cellGap 0 gives 256 and
                    // cellGap 511 gives 0. It therefore shrinks over each 512-unit cycle and also
                    // picks the arrow image, as ampShift >> 6 gives 0..4.
                    int ampShift = 512 - (this.cellGap & 0x1ff) >> 1;
                    int startX = beeX + bb[0][1] - this.beeSprites[2].getOriginX();
                    int startY = beeY + bb[0][2] - this.beeSprites[2].getOriginY();
                    int targetX = startX;
                    int targetY = startY;
                    g.setColor(16711807);
                    for (int pt = 0; pt < 9; pt++) {
                        // Both strands rise from the first box by the height gap to the second
                        // box, in 9 equal steps.
                        int bezierY = targetY - (pt + 1) * h / 9;
                        int bezierX = targetX + (this.curveY[pt] * ampShift >> 8);
                        g.drawLine(startX, startY, bezierX, bezierY);
                        startY = bezierY;
                        startX = bezierX;
                    }
                    startY = targetY;
                    startX = targetX;
                    // The second strand is three pixels wide: two coloured lines at ±1, then a
                    // white centre. curveY and cursorPath each need at least 9 entries.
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
                    g.drawImage(this.arrowImages2[Math.min(ampShift >> 6, this.arrowImages2.length - 1)], targetX, targetY, 3);
                } else if (beeAnim == 7) {
                    // bonusValues are 16-bit fractions of the box width measured from its centre,
                    // and slotStates are fractions of its height from the top. With bw 40, 16384
                    // moves right by 10. Pass 1 is drawn first so coinImages2[0] ends on top. Both
                    // arrays need 4 entries.
                    int[][] bb = this.beeSprites[1].getCollisionBoxes();
                    int bx = beeX + bb[0][1] - this.beeSprites[1].getOriginX();
                    int by = beeY + bb[0][2] - this.beeSprites[1].getOriginY();
                    int bw = bb[0][3];
                    int bh = bb[0][4];
                    g.setClip(bx, by, bw, bh);
                    g.setColor(14238083);
                    g.fillRect(bx, by, bw, bh);
                    for (int pass = 1; pass >= 0; pass--) {
                        int halfW = this.coinImages2[pass].getWidth() >> 1;
                        for (int ci = 0; ci < 4; ci++) {
                            g.drawImage(this.coinImages2[pass], bx + (bw >> 1) + (this.bonusValues[ci] * bw >> 16) - halfW,
                                    by + (this.slotStates[ci] * bh >> 16) - halfW, 20);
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

                if (this.gameState.getSlot(3, 0) >= 11) {
                    int avX = 216 + this.cursorX;
                    int avY = this.actionCount + this.baseLevel + (this.screenWidth - Party.columnOffsets[1] >> 1) + 11;
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    int avS = lookupLow(this.cellGap / 26) * 24 >> 16;
                    int[][] hb = this.headSprite.getCollisionBoxes();
                    int hx = avX + hb[1][1] - this.headSprite.getOriginX();
                    int hy = avY + hb[1][2] - this.headSprite.getOriginY();
                    int bx = hx + (lookupLow(this.cellGap >> 4) * 24 >> 18);
                    int by = avY + hb[0][2] - this.headSprite.getOriginY() + avS;
                    this.headSprite.drawFrame(g, avX, avY);
                    this.bodySprite.drawFrame(g, bx, by);

                    for (int vx = -3; vx <= 3; vx += 2) {
                        int c = 255 - (this.cellGap + (vx << 6) & 0xFF);
                        if (vx == -1 || vx == 1) {
                            c >>= 2;
                        }
                        g.setColor(c >> 1, c, 0);
                        g.drawLine(hx + (vx * 24 >> 2), 0, hx, hy);
                    }

                    // rotation matrix for the wireframe
                    int angle = this.cellGap >> 4;
                    int[] mat = new int[9];
                    int sin = lookupLow(angle);
                    int cos = lookupHigh(angle);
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

                    // directionDx holds x, y, z triples, three entries per vertex. angles, lilyX
                    // and distances are reused as each vertex's projected x, projected y and
                    // depth.
                    for (int k = 0; k < this.angles.length; k++) {
                        this.angles[k] = mat[0] * Party.directionDx[k * 3] + mat[3] * Party.directionDx[k * 3 + 1]
                                + mat[6] * Party.directionDx[k * 3 + 2];
                        this.lilyX[k] = mat[1] * Party.directionDx[k * 3] + mat[4] * Party.directionDx[k * 3 + 1]
                                + mat[7] * Party.directionDx[k * 3 + 2];
                        this.distances[k] = mat[2] * Party.directionDx[k * 3] + mat[5] * Party.directionDx[k * 3 + 1]
                                + mat[8] * Party.directionDx[k * 3 + 2];
                        // Depth drops to whole units, and 240 is added as the viewing distance
                        // before the perspective divide. A vertex at depth 0 is divided by 240.
                        // The divisor must never reach 0.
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
                        // edgeIndices holds vertex pairs. Brightness is 128 plus 5 times how far
                        // the pair's summed depth exceeds 480, clamped to 0..255. Two vertices at
                        // depth 240 give 128; a sum of 500 gives 228.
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

                int raftAnim = this.gameState.getSlot(7, 0);
                // Slot 7 indexes birdSprites from 16, so any value other than -1 must be at least
                // 16. The same value also offsets dialogButtons by 18, butterflySprites by 17 and
                // antSprites by 19.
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
                int boardAnim = this.gameState.getSlot(6, 0);
                if (boardAnim != -1) {
                    int rows = 0;
                    // 12 gives 5×5, 13 gives 7×7, 15 gives 9×9 and 14 gives 9 rows by 7 columns;
                    // any other value draws nothing. cardIndices needs rows × cols entries, and
                    // only the bits above the low 8 choose the image.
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
                        // Each row steps 12 left and 6 down, and each card 12 right and 6 down,
                        // giving a diagonal grid.
                        int px = cx - r * 12;
                        int py = this.baseLevel + this.boardHeight + r * 6;
                        for (int k = 0; k < cols; k++) {
                            g.drawImage(this.cardImages2[this.cardIndices[cell++] >> 8], px, py, 20);
                            px += 12;
                            py += 6;
                        }
                    }
                }

                int[][] collisionBoxes = this.avatarSprite.getCollisionBoxes();
                int occ = 0;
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
                            // occ is shared by all cells of kind 8, so each such cell resumes
                            // checking flags 45..47 after the last one examined. Once occ reaches
                            // 3, the remaining kind-8 cells keep cursorSprite2.
                            for (int h = occ; h < 3; h++) {
                                occ++;
                                if (this.gameState.isSet(h + 45)) {
                                    if (this.gameState.getTimer(h + 18) <= 1) {
                                        sprite = this.grassSprites[h];
                                        singleShot = true;
                                    }
                                    break;
                                }
                            }
                        } else if (kind != 0 && kind != 1 || this.gameState.variant == 0) {
                            if (this.cellFilled[ci]) {
                                sprite = this.altSprites[kind];
                            } else {
                                sprite = this.buttonsA[kind];
                            }
                        } else if (this.gameState.variant == 1) {
                            sprite = this.dirtSprites[3];
                        } else if (this.cellFilled[ci]) {
                            sprite = this.equipAltSprites[1];
                        } else {
                            sprite = this.dirtSprites[1];
                        }

                        int x = this.cursorX - this.avatarSprite.getOriginX() + collisionBoxes[ci][1];
                        int y = this.baseLevel - this.avatarSprite.getOriginY() + collisionBoxes[ci][2];
                        // A single-shot sprite stops being drawn once finished.
                        if (singleShot) {
                            if (!sprite.isFinished()) {
                                sprite.drawFrame(g, x, y);
                            }
                        } else {
                            // Odd cells start 251 time units later than even cells.
                            sprite.drawAtTime(g, x, y, (ci & 1) * 251);
                        }
                        // Painting changes state here: while effectTimer2 runs and the flag for
                        // this kind is set, the cell is latched as filled. Nothing in this method
                        // clears it, so the filled sprite stays after the timer ends. Flags map as
                        // kind 2→29, 3→30, 5→31, 4→32, 6→33, 7→34.
                        if (this.effectTimer2 > 0 && (kind == 7 && this.gameState.isSet(34)
                                || kind == 5 && this.gameState.isSet(31)
                                || kind == 2 && this.gameState.isSet(29)
                                || kind == 3 && this.gameState.isSet(30)
                                || kind == 4 && this.gameState.isSet(32)
                                || kind == 6 && this.gameState.isSet(33))) {
                            this.cursorSprite3.drawFrame(g, x, y - (5 * sprite.getHeight() >> 4));
                            this.cellFilled[ci] = true;
                        }
                    }
                }

                if (this.gameState.getSlot(3, 0) >= 10) {
                    this.auraSprite.drawFrame(g, this.cursorX, this.baseLevel);
                    int ux = this.cursorX + 120;
                    int uy = this.baseLevel + 287;
                    // The last path point is skipped. y is scaled at half the x factor.
                    int n = this.screenX.length - 1;
                    int slices = this.dotImages.length;
                    for (int k = 0; k < n; k++) {
                        int px = ux - (this.screenX[k] * 320 >> 8);
                        int py = uy - (this.screenY[k] * 320 >> 9);
                        int idx = lookupLow((k << 5) + (this.cellGap >> 3)) * slices >> 16;
                        if (idx >= slices) {
                            idx = slices - 1;
                        }
                        if (idx < 0) {
                            idx = 0;
                        }
                        g.drawImage(this.dotImages[idx], px, py, 3);
                    }
                }

                if (this.difficulty == 1) {
                    this.flagSprites[1].drawFrame(g, this.cursorX, this.baseLevel);
                } else if (this.difficulty == 2) {
                    this.houseSprite.drawFrame(g, this.cursorX, this.baseLevel);
                } else if (this.difficulty == 0) {
                    this.fenceSprite.drawFrame(g, this.cursorX, this.baseLevel);
                }

                int skyAnim = this.gameState.getSlot(7, 0);
                if (skyAnim != -1 && skyAnim > 16) {
                    this.butterflySprites[skyAnim - 17].drawFrame(g, this.cursorX, this.baseLevel);
                }

                this.drawVisualizer(g);
                this.playerSprite.drawFrame(g, this.cursorX, this.baseLevel);
                if (this.gameState.getSlot(12, 0) != -1) {
                    SpriteAnimation[] clouds = this.cloudSprites;
                    int frame = 1;
                    if (this.bonusTimer > 0) {
                        clouds[1].drawFrame(g, this.cursorX, this.baseLevel);
                        int[][] cb = clouds[1].getCollisionBoxes();
                        this.cursorSprite2.drawFrame(g, this.cursorX + cb[0][1] - clouds[1].getOriginX(),
                                this.baseLevel + cb[0][2] - clouds[1].getOriginY());
                    } else if (this.gameState.isAlternate()) {
                        frame = 2;
                        clouds[2].drawFrame(g, this.cursorX, this.baseLevel);
                    } else {
                        frame = 0;
                        clouds[0].drawFrame(g, this.cursorX, this.baseLevel);
                    }
                    // The blink toggles every 500 units of cellGap during the last 4 timer units.
                    // frame tracks the cloud drawn so the blink centres on it.
                    if (this.gameState.getTimer(12) <= 4 && this.cellGap / 500 % 2 == 0) {
                        this.blinkSprite.drawFrame(g, this.cursorX - clouds[frame].getOriginX() + clouds[frame].getWidth() / 2,
                                this.baseLevel - clouds[frame].getOriginY() + clouds[frame].getHeight() / 2);
                    }
                }

                int[][] playerBoxes = this.playerSprite.getCollisionBoxes();
                int alertCount = 0;
                int alertBase = 0;
                int sa = this.gameState.getSlot(6, 0);
                if (sa != -1) {
                    alertBase = sa + 1 - 12;
                }
                // A slot 6 value of 12..15 selects progressLimits[1..4], and -1 selects entry 0.
                // Alerts start at the limit and reach the cap of 2 at one fifth of the limit
                // beyond it. With limit 100, progress 110 gives 1 and progress 120 gives 2. The
                // Math.max guards against a zero divisor for limits under 5.
                if (this.gameState.getProgress() >= WorldState.progressLimits[alertBase]) {
                    alertCount = 2 * (this.gameState.getProgress() - WorldState.progressLimits[alertBase])
                            / Math.max(WorldState.progressLimits[alertBase] / 5, 1);
                }
                alertCount = Math.min(Math.max(0, alertCount), 2);
                // checkPending is raised only while alerts are showing and alertFlag is clear.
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

                if (this.gameState.getSlot(0, 0) != -1) {
                    int bossX = this.cursorX;
                    int bossY = this.baseLevel;
                    g.setClip(0, 0, this.screenWidth, this.clipHeight);
                    int bossAnim = this.gameState.getSlot(0, 0);
                    int[][] hb = this.bossSprites[bossAnim].getCollisionBoxes();
                    this.bossSprites[bossAnim].drawFrame(g, bossX, bossY);
                    for (int i = 0; i < hb.length; i++) {
                        int hx = bossX + hb[i][1] - this.bossSprites[bossAnim].getOriginX();
                        int hy = bossY + hb[i][2] - this.bossSprites[bossAnim].getOriginY();
                        // cycleLength must be nonzero. A negative index skips this hotspot.
                        // Otherwise the index is capped by bossAnim + 2 and by the array length.
                        int idx = lookupLow((this.cellGap << 7) / this.cycleLength + (i << 7)) * this.arrowImages2.length >> 16;
                        if (idx >= 0) {
                            if (idx > bossAnim + 2) {
                                idx = bossAnim + 2;
                            }
                            if (idx >= this.arrowImages2.length) {
                                idx = this.arrowImages2.length - 1;
                            }
                            g.drawImage(this.arrowImages2[idx], hx, hy, 3);
                            if (bossAnim > 0) {
                                for (int j = 0; j < 3; j++) {
                                    int prop = 192 + (lookupLow(this.cellGap / 11) << 6 >> 16);
                                    int dx = ((this.screenWidth >> 1) - hx) * prop >> 7;
                                    int dy = ((this.screenHeight >> 1) - hy) * prop >> 7;
                                    int gi = idx;
                                    if (idx > 3) {
                                        gi = 3;
                                    }
                                    // Three glows step toward the screen centre, spaced by
                                    // (j+1)^2/17: 1/17, 4/17 and 9/17 of twice the scaled
                                    // distance. glowImages needs 4 entries.
                                    g.drawImage(this.glowImages[gi],
                                            hx + ((dx << 1) + 1) * (j + 1) * (j + 1) / 17,
                                            hy + ((dy << 1) + 1) * (j + 1) * (j + 1) / 17, 3);
                                }
                            }
                        }
                    }
                }

                this.drawHalo(g);
                int bugAnim = this.gameState.getSlot(7, 0);
                if (bugAnim != -1 && bugAnim > 18) {
                    this.antSprites[bugAnim - 19].drawFrame(g, this.cursorX, this.baseLevel);
                }

                int[][] mainBoxes = this.mainSprite.getCollisionBoxes();
                this.mainSprite.drawFrame(g, this.cursorX, this.baseLevel);
                int itemAnim = this.gameState.getSlot(13, 0);
                if (itemAnim != -1) {
                    int ix = this.cursorX + mainBoxes[mainBoxes.length - 1][1] - this.mainSprite.getOriginX();
                    int iy = this.baseLevel + mainBoxes[mainBoxes.length - 1][2] - this.mainSprite.getOriginY();
                    SpriteAnimation itemSprite;
                    if (this.gameState.isAlternate()) {
                        itemSprite = this.buttons[1];
                        // Item 35 swaps the button sprite for the matching dirt or equipment
                        // sprite.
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
                    if (this.gameState.getTimer(13) <= 4 && this.cellGap / 500 % 2 == 0) {
                        this.blinkSprite.drawFrame(g, ix - itemSprite.getOriginX() + itemSprite.getWidth() / 2,
                                iy - itemSprite.getOriginY() + itemSprite.getHeight() / 2);
                    }
                }

                if (this.gameOver) {
                    for (int fi = 0; fi < this.particleCount; fi++) {
                        // fi % 6 >> 1 gives 0, 0, 1, 1, 2, 2, so flagImages needs 3 entries.
                        // bulletX and bulletY are 16-bit fractions of the screen size; 32768 is
                        // the centre.
                        int type = fi % 6 >> 1;
                        int px = this.bulletX[fi] * this.screenWidth >> 16;
                        int py = this.bulletY[fi] * this.screenHeight >> 16;
                        g.drawImage(this.flagImages[type], px, py, 20);
                    }
                    // The flower count scales with particleCount and reaches every flower at 30
                    // particles. particleCount above 30 would index past flowerSprites, ammo and
                    // hintY.
                    int max = this.particleCount * this.flowerSprites.length / 30;
                    for (int bi = 0; bi < max; bi++) {
                        this.flowerSprites[bi].drawAtTime(g, this.cursorX + this.ammo[bi], this.baseLevel + this.hintY[bi], bi << 8);
                    }
                }

                this.baseLevel = oldY;
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.aboutLine <= 0 && !this.inGameplay) {
                    // scrolling action bar
                    int bounce = this.cellGap / 70 % 10;
                    int cardW = this.menuSprites[0].getWidth();
                    int cardH = this.menuSprites[0].getHeight();
                    int baseY = this.screenHeight - (cardH << 1) - 20;
                    int step = cardW + 4;
                    // amount is card 0's left edge, chosen so card 3, the current levelIndex, sits
                    // centred. For example, width 240 and card 36 give step 40, amount -18, and
                    // card 3 at x 102.
                    int amount = (this.screenWidth - cardW >> 1) - step * 3;
                    // The slide is one full step when gridX is 0 and none at 400 or more; gridX
                    // 200 with step 40 gives 20. The direction flips when the previous index gridY
                    // was the next card, including the wrap from the last card to the first.
                    int panning = Math.max(0, 400 - this.gridX) * step / 400;
                    int ga = this.levelIndex - this.gridY;
                    if (ga == -1 || ga == Party.buttonTable.length - 1) {
                        panning = -panning;
                    }
                    // The clip shows cards 1 to 5 fully. Cards 0 and 6 only slide into view while
                    // panning.
                    g.setClip(amount + step, 0, (step << 2) + cardW, this.screenHeight);
                    for (int ca = 0; ca < 7; ca++) {
                        int bob = 0;
                        // Java's % can be negative, so negative indices are wrapped back into
                        // range.
                        int ri = (this.levelIndex - 3 + ca) % Party.buttonTable.length;
                        if (ri < 0) {
                            ri += Party.buttonTable.length;
                        }
                        if (Party.buttonTable[ri][0] == 3) {
                            bob = Math.max(0, this.bobLevel) * cardH / 2 / 1000;
                        }
                        if (this.levelIndex == ri) {
                            this.menuSprites[ri].setFrame(1);
                        } else {
                            this.menuSprites[ri].setFrame(0);
                        }
                        this.menuSprites[ri].drawFrame(g, amount + panning + this.menuSprites[ri].getOriginX(),
                                baseY + bob + this.menuSprites[ri].getOriginY());
                        if (Party.buttonTable[ri][0] == 5) {
                            g.setColor(0);
                            g.fillRect(amount + panning, baseY, 4, cardH);
                            // The energy gauge fills at 40 and only then turns green.
                            int eh = (cardH - 2) * Math.min(this.energy, 40) / 40;
                            if (this.energy >= 40) {
                                g.setColor(65280);
                            } else {
                                g.setColor(16711680);
                            }
                            g.fillRect(amount + panning + 1, baseY + cardH - eh, 2, eh - 2);
                        } else if (Party.buttonTable[ri][0] == 3) {
                            g.setColor(0);
                            g.fillRect(amount + panning, baseY + bob, 4, cardH);
                            int eh = (cardH - 2) * this.gameState.getPercent() / 100;
                            g.setColor(65280);
                            g.fillRect(amount + panning + 1, baseY + bob + cardH - eh, 2, eh - 2);
                        }
                        // This rule must match the one at the label colour below. Type 3 needs
                        // unlock 38, type 4 needs 7 continues, and other non-zero types need 10.
                        // Type 0 never gets the overlay.
                        if (Party.buttonTable[ri][0] == 3 && !this.gameState.isUnlocked(38)
                                || Party.buttonTable[ri][0] == 4 && this.continueCount < 7
                                || Party.buttonTable[ri][0] != 3 && Party.buttonTable[ri][0] != 4
                                && Party.buttonTable[ri][0] != 0 && this.continueCount < 10) {
                            g.drawImage(this.iconImages[2], amount + panning + (cardW * 3 >> 2), baseY + bob + (cardH * 3 >> 2), 3);
                        }
                        if (this.comboIndex >= 0) {
                            // The marker goes on type 0 cards, except on the last combo step of
                            // difficulty 2, where it moves to type 3 cards.
                            if (this.difficulty == 2 && this.comboIndex == Party.animFrames[this.difficulty].length - 1) {
                                if (Party.buttonTable[ri][0] == 3) {
                                    this.markerSprite.drawFrame(g, amount + panning + (cardW >> 1), baseY + bob + (cardH >> 1));
                                }
                            } else if (Party.buttonTable[ri][0] == 0) {
                                this.markerSprite.drawFrame(g, amount + panning + (cardW >> 1), baseY + bob + (cardH >> 1));
                            }
                        }
                        amount += step;
                    }

                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.aboutImage, bounce, baseY, 20);
                    g.drawImage(this.highlightImage, this.screenWidth - bounce, baseY, 24);

                    int fc = 0xFFFFFF;
                    if (Party.buttonTable[this.levelIndex][0] == 3 && !this.gameState.isUnlocked(38)
                            || Party.buttonTable[this.levelIndex][0] == 4 && this.continueCount < 7
                            || Party.buttonTable[this.levelIndex][0] != 3 && Party.buttonTable[this.levelIndex][0] != 4
                            && Party.buttonTable[this.levelIndex][0] != 0 && this.continueCount < 10) {
                        fc = 0xFF0000;
                    }

                    g.setFont(this.smallFont);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    int ty = baseY + (this.menuSprites[0].getHeight() + this.lineHeight / 2);
                    for (int li = 0; li < this.buttonLabels[this.levelIndex].length; li++) {
                        drawOutlinedText(g, this.buttonLabels[this.levelIndex][li], this.screenWidth >> 1, ty, 17, fc, 0);
                        ty += this.lineHeight;
                    }
                }

                if (this.inGameplay) {
                    if (this.centerCamera) {
                        int sx = this.screenWidth >> 1;
                        // These comparisons treat the scene as 240 wide and 320 tall from
                        // (cursorX, baseLevel). The arrows creep up to 23 pixels with cellGap.
                        if (this.baseLevel < this.horizonOffset) {
                            int val = (this.screenHeight - this.horizonOffset) / 4 + this.horizonOffset - (this.cellGap >> 6) % 24;
                            g.drawImage(this.arrowUpImage, sx, val, 17);
                        }
                        if (this.baseLevel > this.screenHeight - 320) {
                            int val = (this.screenHeight - this.horizonOffset) * 3 / 4 + this.horizonOffset + (this.cellGap >> 6) % 24;
                            g.drawImage(this.arrowDownImage, sx, val, 33);
                        }
                    }
                    if (this.dragging) {
                        if (this.cursorX < 0) {
                            g.drawImage(this.arrowLeftImage, this.screenWidth / 4 - (this.cellGap >> 6) % 24, this.screenHeight / 2, 6);
                        }
                        if (this.cursorX > this.screenWidth - 240) {
                            g.drawImage(this.arrowRightImage, this.screenWidth * 3 / 4 + (this.cellGap >> 6) % 24, this.screenHeight / 2, 10);
                        }
                    }
                }

                // The buffered frame is darkened in place. DirectGraphics takes an ARGB colour, so
                // the top byte is the fill's alpha. finishBufferedFrame runs, and then
                // drawToBuffer is cleared, so the snapshot is taken once.
                if (!this.drawToBuffer) {
                    this.paintHud(g);
                } else {
                    // darken the buffered frame with a translucent fill
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    DirectGraphics direct = DirectUtils.getDirectGraphics(g);
                    direct.fillPolygon(new int[]{0, this.screenWidth, this.screenWidth, 0}, 0,
                            new int[]{0, 0, this.screenHeight, this.screenHeight}, 0, 4, -1305791717);
                    this.finishBufferedFrame();
                    this.drawToBuffer = false;
                }
            }

            // State 6 always returns here, so the blink and lightning overlays below never draw
            // over it.
            if (this.state2 == 6) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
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

            if (this.state2 == 10 && this.subState == 1) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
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

            // States 10, 8 and 13 get the dialog instead of the menu, unless the buffered path
            // already handled this frame.
            if (this.blinkCounter > 0 && this.state2 != 1) {
                if (this.state2 != 10 && this.state2 != 8 && this.state2 != 13) {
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
                    // Black covers the scene on alternate 150-unit spans of aboutLine.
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
                    // The grey level follows the timer, capped at 256, which gives 255.
                    // Half-length is timer / 8, and jitter is up to timer / 32 over 8 segments. A
                    // timer of 256 gives half-length 32 and jitter up to 8.
                    int ang = 32 + (this.effectTimer[ei] >> 1);
                    int r = this.effectTimer[ei] >> 3;
                    int dx = lookupLow(ang) * r >> 16;
                    int dy = lookupHigh(ang) * r >> 16;
                    int segs = this.effectTimer[ei] >> 5;
                    int x0 = cx + dx;
                    int y0 = cy + dy;
                    int x1 = cx - dx;
                    int y1 = cy - dy;
                    int lx = x0;
                    int ly = y0;
                    for (int s = 1; s < 9; s++) {
                        int nx = x0 + ((x1 - x0) * s >> 3) + this.gameState.random(segs + 1) - (segs >> 1);
                        int ny = y0 + ((y1 - y0) * s >> 3) + this.gameState.random(segs + 1) - (segs >> 1);
                        g.drawLine(lx, ly, nx, ny);
                        lx = nx;
                        ly = ny;
                    }
                }
            }
            return;
        }

        // The first paint of this screen sets introShown. Later paints with no continues on screen
        // 0 show the dialog instead.
        if (this.continueCount == 0 && this.currentScreen == 0 && this.introShown) {
            this.drawDialog(g, this.idleCounter);
        } else {
            this.paintOverlay(g);
            this.introShown = true;
            g.setFont(this.titleFont);
            int color = 0xFFFFFF;
            // Red title and overlay icon mark a difficulty above bonusCount.
            if (this.difficulty > this.bonusCount) {
                color = 0xFF0000;
            }
            // cooldown slides the side images out and the text up; 800 moves them by a quarter
            // width.
            int offset = (this.screenWidth >> 2) * this.cooldown / 800;
            int startY = this.screenHeight / 8 - (this.helpLines[this.difficulty].length * this.headerHeight >> 1)
                    - this.cooldown * this.screenHeight / 1600;
            for (int j = 0; j < this.helpLines[this.difficulty].length; j++) {
                drawOutlinedText(g, this.helpLines[this.difficulty][j], this.screenWidth >> 1, startY + j * this.headerHeight, 17, color, 0);
            }
            this.balloonSprites[this.difficulty].drawAtTime(g, this.screenWidth >> 1,
                    this.cooldown * this.screenHeight / 800 + (this.screenHeight >> 1), 3);
            if (!this.noSave) {
                // difficulty is 0..2; each side image shows only when a neighbour exists on that
                // side.
                if (this.difficulty > 0) {
                    g.drawImage(this.aboutImage, 4 - offset, this.screenHeight >> 1, 6);
                }
                if (this.difficulty < 2) {
                    g.drawImage(this.highlightImage, offset + this.screenWidth - 4, this.screenHeight >> 1, 10);
                }
            }
            int barX = (this.screenWidth >> 1) - (this.gaugeSprites[0].getWidth() >> 1) + this.gaugeSprites[0].getOriginX();
            int barY = (this.screenHeight << 2) / 7 + this.gaugeSprites[0].getOriginY();
            int currentWidth = this.barWidths[this.difficulty];
            int displayValue = this.barTargets[this.difficulty];
            this.gaugeSprites[0].drawFrame(g, barX, barY);
            // barWidths is in hundredths of a percent: 10000 reveals the whole fill, and 5000
            // half.
            g.setClip(barX - this.gaugeSprites[0].getOriginX(), 0, currentWidth * this.gaugeSprites[0].getWidth() / 10000, this.screenHeight);
            this.gaugeSprites[1].drawFrame(g, barX, barY);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int valueX = barX - this.gaugeSprites[0].getOriginX();
            this.drawNumber(g, valueX + this.digitImages[0].getWidth() * 3 / 2, barY, currentWidth);
            int labelY = barY + this.gaugeSprites[0].getHeight() * 3 / 2 - this.gaugeSprites[0].getOriginY();
            g.drawImage(this.digitImages[0], valueX, labelY, 20);
            this.drawNumber(g, valueX + this.digitImages[0].getWidth() * 3 / 2, labelY + this.digitImages[0].getHeight() / 2, displayValue);
            if (this.difficulty > this.bonusCount) {
                g.drawImage(this.iconImages[2], this.screenWidth >> 1, this.screenHeight >> 1, 3);
            }
        }
        // This only runs after the state-7 screen, since every other path returns earlier. It
        // switches once to the loading bar at 0 and queues state 1.
        if (this.noSave) {
            this.pendingCode = 0;
            this.noSave = false;
            this.state2 = 11;
            this.pendingState = 1;
        }
    }
}
