import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Party extends GameMIDlet implements Screen {
    private static int sharedIndex = 0;
    private int pendingIndex = -1;
    private int clipHeight;
    private int cellGap;
    private int lives = 3;
    private int panelX, panelY, panelWidth, panelHeight;
    private int hintCount, frameCounter2, textWidth, lastKey;
    private int[] scoreValues;
    private int animTime;
    private String[] introLines;
    private String[][] itemLines;
    private String[] hints;
    private int lineHeight, headerHeight, arrowWidth;
    private Font smallFont;
    private Font titleFont;
    private int infoX, infoY, columnCount, cursorIndex, iconHeight;
    private boolean hasExtraText;
    private int cursorX, baseLevel, state2;
    private int blinkCounter = 0;
    private SpriteAnimation[] buttonsC;
    private SpriteAnimation[] altSprites2;
    private SpriteAnimation bgTile;
    private SpriteAnimation cursorSprite;
    private SpriteAnimation cursorSprite3;
    private SpriteAnimation markerSprite;
    private SpriteAnimation bossButton;
    private SpriteAnimation blinkSprite;
    private SpriteAnimation closeButton;
    private SpriteAnimation[] cornerSprites;
    private int[] lastValuesA, lastValuesB;
    private Image[] digitImages;
    private Image[] iconImages = new Image[4];
    private Image[] iconImages2;
    private Image backdropImage;
    private Image[] barImages;
    private Image arrowUpImage;
    private Image arrowDownImage;
    private Image dialogImage;
    private Image bgTileImage;
    private Image frameImage;
    private WorldState gameState;
    private int[][] itemInfo;
    private int[][][] barShapes;
    private int     difficulty;
    private int bonusTimer2;
    private int[] digitWidths;
    private int effectTimer2;
    private int comboIndex;
    private int[] blinkX, blinkY;
    private int bonusCount;
    private int lineCount, phase, cursorPacked;
    private int gravity;
    private int boardX, boardY;
	private boolean   boardReady;
    private int dragX, dragY, dragState;
    private int[]  nameChars;
    private SpriteAnimation[][] pieceGrid;
    private SpriteAnimation[][] cellOverlays;
    private int[] activeCount, cellY;
    private int[][] cellColors, cellTypes, blockFlags, blockColors, angleIndex;
    private int cellScore;
    private int curtainRestY, curtainSpeed;  // 16.16 fixed point.
    private int currentLevel;
    private int[]  levelScores;
    private int[]  levelTimes;
    private final static int[][][] animFrames;

    private void drawVisualizer(Graphics graphics) {
        int x = cursorX, y = baseLevel;
        int[][] b = bossButton.getCollisionBoxes();
        bossButton.drawFrame(graphics, x, y);
        SpriteAnimation[] options = buttonsC;
        if(gameState.getSpecialA()) options = altSprites2;
        if(gameState.getUnitState(11, 0) != -1) {
            // Unit 11 states start at 29, so subtracting 29 gives the index into the option
            // sprites.
            int p = gameState.getUnitState(11, 0) - 29;
            options[p].drawFrame(graphics, x, y);
            if(effectTimer2 > 0) cursorSprite3.drawFrame(graphics, x - options[p].getOriginX() + options[p].getWidth() / 2, y - options[p].getOriginY() + options[p].getHeight());
            // This blinks once four or fewer turns remain, toggling every 500 units of cellGap.
            if(gameState.remainingTurns(11) <= 4 && (cellGap / 500) % 2 == 0) blinkSprite.drawFrame(graphics, -options[p].getOriginX() + cursorX + options[p].getWidth() / 2, -options[p].getOriginY() + baseLevel + options[p].getHeight() / 2);
        }
        if(gameState.isAssigned(41)) cornerSprites[0].drawFrame(graphics, cursorX, baseLevel);
        if(gameState.isAssigned(42)) cornerSprites[1].drawFrame(graphics, cursorX, baseLevel);
        // The corner sprites above are still drawn when unit 1 has no state. Only the visualizer
        // box is skipped.
        if(gameState.getUnitState(1, 0) == -1) return;
        int canvasX = x - bossButton.getOriginX() + b[0][1], canvasY = y - bossButton.getOriginY() + b[0][2], width = b[0][3], height = b[0][4];
        // The clip is the visualizer box widened by 2 pixels on each side, reaching down to
        // clipHeight.
        graphics.setClip(canvasX - 2, 0, width +4, clipHeight);
        if(animTime < 1000) {
            // Masking to an even number keeps delta >> 1 exact, so the backdrop jitters in steps
            // that are whole pixels on both axes.
            int delta = gameState.nextRandom(backdropImage.getWidth() - width) & 0xfffe;
            graphics.drawImage(backdropImage, canvasX - 2 - delta, canvasY - 4 - (delta >> 1), Graphics.LEFT | Graphics.TOP);
            // The clip must be restored before this early return, because later drawing expects
            // the full-width clip.
            graphics.setClip(0, 0, screenWidth, clipHeight);
            return;
        } else if(difficulty == 2) {
            int l = 0, r = 0x00ff0000;
            // Colour ramps are 16.16 fixed point. Each half has width/4 bars and adds spacing once
            // per bar, so the channel sweeps 0 to 255. For width 64, spacing is about 15.9 per bar
            // over 16 bars.
            int spacing = 0x01fe0000 / (width >> 1);
            for(int i = 0; i < width >> 1; i += 2) {
                // The baseline drops one pixel for every two pixels to the right, so the bars
                // follow the slanted box.
                int altY = canvasY + (i >> 1);
                graphics.setColor(0x000000ff, l >> 16, 0);
                l += spacing;
                // A score value of 512 fills the full box height. scoreValues is read up to index
                // width/2 - 1, so it must have at least that many entries.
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
                // A score value of 2048 spans the full box height here, a quarter of the scale
                // used for the bars.
                int next = altY + ((scoreValues[i >> 1] * height) >> 11);
                int ar = 192 + ((63 * lookupLow((animTime >> 2) + (i << 4))) >> 16);
                graphics.setColor(ar, ar, 0);
                // The second line one pixel lower makes the trace two pixels thick.
                graphics.drawLine(i -2 + canvasX, previous, i -2  + canvasX + 2, next);
                graphics.drawLine(i -2 + canvasX, previous + 1, i -2  + canvasX + 2, next + 1);
                previous = next;
            }
        } else if(difficulty == 0) {
            int frameW = iconImages2[0].getWidth() >> 1, frameH = iconImages2[0].getHeight() - frameW;
            for(int i = 0; i < 8; i++) {
                // Frames 3, 2, 1, 0 travel along the eight icons as cellGap grows. Negative
                // results clamp to frame 0, so four icons are always at rest.
                int frame = (3 - (i + cellGap / 100) % 8);
                if(frame < 0) frame = 0;
                // Icons 4 to 7 mirror icons 3 to 0 back along the lower edge, shifted down by
                // frameH.
                if(i >= 4) graphics.drawImage(iconImages2[frame], canvasX + ((7-i) * frameW << 1), canvasY + (7-i) * frameW + frameH, Graphics.LEFT | Graphics.TOP);
                else graphics.drawImage(iconImages2[frame], canvasX + (i * frameW << 1), canvasY + i * frameW, Graphics.LEFT | Graphics.TOP);
            }
            graphics.setColor(0xffffff);
            // Every other point is joined, and the index wraps through % count, so the outline
            // closes on itself.
            int count = lastValuesA.length - 1;
            int lifetime = 64 + Math.abs(((lookupLow(cellGap / 12) << 7) >> 16));
            int x0 = (width >> 1) + ((lookupLow(cellGap / 21) * width) >> 17);
            for(int n = 0; n < count; n += 2) {
                int x1 = x0 + ((lastValuesA[n] * lifetime) >> 8), y1 = canvasY + (height >> 1) + ((lastValuesB[n] * lifetime) >> 8) + (x1 >> 1);
                int x2 = x0 + ((lastValuesA[(n + 2) % count] * lifetime) >> 8), y2 = canvasY + (height >> 1) + ((lastValuesB[(n + 2) % count] * lifetime) >> 8) + (x2 >> 1);
                graphics.drawLine(canvasX + x1, y1, canvasX + x2, y2);
            }
        }
        graphics.setClip(0, 0, screenWidth, clipHeight);
    }

    private void drawHalo(Graphics graphics) {
        if(gameState.getUnitState(3, 0) != -1) {
            int x = cursorX, y = baseLevel;
            graphics.setClip(0, 0, screenWidth, clipHeight);
            int distance = 4 + ((2 * lookupLow(cellGap >> 3)) >> 16);
            int color = 0xffffff | 0x7f000000;
            int baseAngle = cellGap / 10;
            int radius = (bgTile.getWidth() * 3) / 2;
            int[][] boxes = bgTile.getCollisionBoxes();
            int gemX = x - bgTile.getOriginX() + boxes[2][1], gemY = y - bgTile.getOriginY() + boxes[2][2];
            for(int i = 0; i < lives; i++) {
                // The lives are spaced evenly over 256 angle steps. The +64 on the second axis
                // shifts it by a quarter of that span. The vertical radius is halved with >> 17,
                // which flattens the ring.
                int relativeX = (lookupLow(((i << 8) / lives) - baseAngle) * radius) >> 16;
                int relativeY1 = (lookupLow(((i << 8) / lives) - baseAngle + 64) * radius) >> 17;
                fillTriangle3(graphics, gemX - distance, gemY, gemX + distance, gemY, gemX + relativeX - distance, gemY + relativeY1 + radius, color);
                fillTriangle3(graphics, gemX - distance, gemY, gemX + distance, gemY, gemX + relativeX + distance, gemY + relativeY1 + radius, color);
            }
            bgTile.drawFrame(graphics, x, y);
            cursorSprite.drawFrame(graphics, x + boxes[0][1] - bgTile.getOriginX(), y + boxes[0][2] - bgTile.getOriginY());
            cursorSprite.drawAtTime(graphics, x + boxes[1][1] - bgTile.getOriginX(), y + boxes[1][2] - bgTile.getOriginY(), 200);
        }
    }

    private void drawMenu(Graphics graphics, int ticksSince) {
        int x = hintCount, y = frameCounter2;
        drawPanel(graphics, ticksSince, introLines, hintCount, frameCounter2, textWidth, lastKey);
        if(ticksSince >= 500) {
            int height = 1 * lineHeight + 8;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setFont(smallFont);
            y += headerHeight + 12;
            int startIndex = 0, moreBelow = 0;
            // The list scrolls only when there are more items than rows. The cursor is kept near
            // the middle and the window is clamped at both ends. Example with 10 items and 4 rows:
            // cursor 9 gives start 6 and no down arrow; cursor 3 gives start 1 and a down arrow.
            if(infoX > columnCount) {
                startIndex = cursorIndex - (columnCount >> 1);
                if(startIndex < 0) startIndex = 0;
                if(startIndex + columnCount >= infoX) {
                    startIndex = infoX - columnCount;
                    moreBelow = 0;
                } else {
                    moreBelow = 1;
                }
                if(startIndex > 0) graphics.drawImage(arrowUpImage, x + textWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
            y += 4 + iconHeight;
            // p counts visible rows and i is the item index, so rows stop at whichever of
            // columnCount or infoX is smaller.
            for(int i = startIndex, p = 0; p < columnCount && p < infoX; p++, i++) {
                int option = 0;
                if(i < infoX) {
                    int offsetT = (height >> 1) - lineHeight * itemLines[i].length / 2;
                    graphics.setColor(0x000000);
                    int textX = x + 4;
                    if(i == cursorIndex) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(textX, y, textWidth - 8, height);
                    }
                    if(iconImages[3] != null && state2 != 6) textX = x + iconImages[3].getWidth() + 8;
                    int lineStep = lineHeight + 2;
                    if(state2 == 2) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        int barSize = 3, filled = 0;
                        // Ids 1000 and 1001 are pseudo items whose bar shows bonusCount + 1 cells
                        // out of 3.
                        if(itemInfo[i][0] == 1000 || itemInfo[i][0] == 1001) {
                            option = 1;
                            barSize = 3;
                            filled = bonusCount + 1;
                        } else {
                            int type = gameState.getUnitDef(itemInfo[i][0], 1);
                            int level;
                            // Each type's states occupy a fixed range, and the offset turns the
                            // state into a filled count. For example, type 6 with state 12 fills 1
                            // of 4 cells and state 15 fills all 4. A state of -1 leaves the bar
                            // empty.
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
                            // Cells overlap by one pixel. Both loops step by the width of
                            // barImages[0].
                            barX += barImages[0].getWidth() - 1;
                        }
                        for(int p2 = filled; p2 < barSize; p2++) {
                            graphics.drawImage(barImages[0], barX, y + lineStep, Graphics.LEFT | Graphics.TOP);
                            barX += barImages[0].getWidth() - 1;
                        }
                    }
                    if(itemLines[i].length > 1) {
                        offsetT = 4;
                        graphics.setClip(0, y + 4 - 1, screenWidth, lineStep);
                        // Only the selected item scrolls its extra lines; the others show their
                        // first line.
                        if(cursorIndex == i) {
                            offsetT = 4 + scrollOffset(itemLines[i].length, 1, infoY, lineStep);
                        }
                    }
                    for(int p2 = 0; p2 < itemLines[i].length; p2++) drawOutlinedText(graphics, itemLines[i][p2], textX + 4, y + offsetT + p2 * lineStep, Graphics.LEFT | Graphics.TOP, 0xffffff, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    boolean hasImage = false;
                    if(state2 != 6) {
	                    int offsetX = x;
                        int offsetY = y + (height / 2);
                        if(iconImages[3] != null) {
                            graphics.drawImage(iconImages[3], x + 4, y + (height / 2), Graphics.VCENTER | Graphics.LEFT);
                            offsetX = x + iconImages[3].getWidth() / 2 + 4;
                        }
                        if(state2 == 12) {
                            if(gameState.getStress() >= animFrames[difficulty][i][2]) {
                                graphics.drawImage(iconImages[1], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        } else {
                            if(option == 1) {
                                if(bonusCount == 2) {
                                    hasImage = true;
                                    graphics.drawImage(iconImages[1], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                                }
                            } else if(gameState.isAssigned(itemInfo[i][0])) {
                                int type = gameState.getUnitDef(itemInfo[i][0], 1);
                                if(type == 6 || type == 3 || type == 2 || type == 1 || type == 7 || type == 0) {
                                    int id = itemInfo[i][0];
                                    if(id == 15 || id == 11 || id == 2 || id == 19 || id == 8 || id == 3 || id == 4 || id == 5) {
                                        hasImage = true;
                                        graphics.drawImage(iconImages[1], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                                    }
                                } else {
                                    hasImage = true;
                                    graphics.drawImage(iconImages[1], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                                }
                            }
                            if(comboIndex >= 0) {
                                int typeA = itemInfo[i][0], typeB = animFrames[difficulty][comboIndex][0];
                                // Ids 6 to 8 and ids 9 to 11 each count as one group, so any
                                // member of a group matches the combo.
                                if((typeA >= 6 && typeA <= 8 && typeB >= 6 && typeB <= 8) || (typeA >= 9 && typeA <= 11 && typeB >= 9 && typeB <= 11)
                                        || typeA == typeB) markerSprite.drawFrame(graphics, offsetX, offsetY);
                            }
                            if(option == 1) {
                                if(bonusTimer2 == 0 || (bonusTimer2 == 1 && itemInfo[i][0] == 1001))
                                    graphics.drawImage(iconImages[2], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                            } else if(!gameState.isDone(itemInfo[i][0])) {
                                graphics.drawImage(iconImages[2], offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                        // The selected marker bobs between 0 and 10 pixels over each 500 ticks of
                        // blinkCounter.
                        if(cursorIndex == i) closeButton.drawFrame(graphics, offsetX, offsetY - (blinkCounter % 500 * 11 / 500));
                    }
                    if(hasExtraText) {
                        // The price text is hidden whenever the row shows the owned icon.
                        if(!hasImage) drawOutlinedText(graphics, hints[i], hintCount + textWidth - 4 - 4, y + (height >> 1) - (lineHeight >> 1), Graphics.RIGHT | Graphics.TOP, 0xffffff, 0);
                        if(state2 == 12) graphics.drawImage(digitImages[1], hintCount + textWidth - 4 - 4 - (digitWidths[0] * hints[i].length()), y + (height >> 1) - (digitImages[1].getHeight() >> 1), Graphics.RIGHT | Graphics.TOP);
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
        // Worked example with height 200 at tick 250: the eased height is 125, startY is 75 and
        // the visible height is 50. This leaves rows 75 to 124 open around the middle row, 100.
        bigPanelHeight -= (((500 - height) * bigPanelHeight) / 500);
        bigPanelY += startY;
        graphics.setClip(bigPanelX, bigPanelY, bigPanelWidth, bigPanelHeight);
        int stepX = 0, stepY = bigPanelY, width = bgTileImage.getWidth();
        // Only one row of bgTileImage is drawn, at the top. Everything below it is a solid fill
        // overlaid with dialogImage tiles.
        for(; stepX < bigPanelWidth; stepX += width) graphics.drawImage(bgTileImage, stepX + bigPanelX, bigPanelY, Graphics.LEFT | Graphics.TOP);
        int needY = bigPanelHeight - bgTileImage.getHeight();
        if(needY > 0) {
            stepY += bgTileImage.getHeight();
            graphics.setColor(0x006a7c4b);
            // The fill is screen-wide, but the panel clip set above trims it to the panel.
            graphics.fillRect(bigPanelX, stepY, screenWidth, needY);
            int tileHeight = dialogImage.getHeight();
            width = dialogImage.getWidth();
            for(int rowY = 0; rowY < needY; rowY += tileHeight) {
                for(stepX = 0; stepX < bigPanelWidth; stepX += width) graphics.drawImage(dialogImage, stepX + bigPanelX, stepY + rowY, Graphics.LEFT | Graphics.TOP);
            }
        }
        // blinkX and blinkY are 16.16 fractions of the screen size. Each pair of hills shares one
        // entry of barShapes. They are drawn while the panel clip is still set, so they never
        // spill outside it.
        for(int p = 0; p < blinkY.length; p++) drawHill(graphics, (blinkX[p] * screenWidth) >> 16, (blinkY[p] * screenHeight) >> 16, ((ticksSince * (p + 5)) / 5), barShapes[p >> 1], null);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.drawRect(bigPanelX - 1, bigPanelY - 1, bigPanelWidth + 1, bigPanelHeight + 1);
        graphics.setColor(0xffffff);
        // Four one-pixel white rings are drawn, each one pixel further out than the black border.
        for(int p = 1; p < 5; p++) graphics.drawRect(bigPanelX -1-p, bigPanelY -1-p, bigPanelWidth + 1 + (p << 1), bigPanelHeight + 1+ (p << 1));
        int lineStep = lineHeight + 2, offsetT = 4;
        // Titles appear only once the panel is fully open. A title with several lines is clipped
        // to one line and scrolled through it.
        if(texts != null && ticksSince >= 500) {
            if(texts.length > 1) {
                graphics.setFont(titleFont);
                graphics.setClip(0, bigPanelY + 4 - 1, screenWidth, lineStep);
                offsetT = 4 + scrollOffset(texts.length, 1, infoY, lineStep);
            }
            for(int p = 0; p < texts.length; p++) drawOutlinedText(graphics, texts[p], bigPanelX + bigPanelWidth / 2, bigPanelY + offsetT + p * lineStep, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
            // This leaves the clip on the panel, not the screen, so callers reset it before
            // drawing elsewhere.
            graphics.setClip(bigPanelX, bigPanelY, bigPanelWidth, bigPanelHeight);
        }
    }

    private void drawDialog(Graphics graphics, int ticksSince) {
        // Nothing is drawn at tick 0. The message box appears only once the panel has fully
        // opened.
        if(ticksSince > 0) {
            drawPanel(graphics, ticksSince, null, panelX, panelY, panelWidth, panelHeight);
            if(ticksSince >= 500) {
                MessageBox.scroll(0);
                MessageBox.paint(graphics);
            }
        }
    }

    private void initState() {
        phase = 0;
        lineCount = 0;
        cursorPacked = 0;
        // Gravity is 64.0 in 16.16.
        gravity = 64 << 16;
        // The board sits at a fixed offset of 84, 74 inside the centered frame image.
        boardX = ((screenWidth - frameImage.getWidth()) >> 1) + 84;
        boardY = ((screenHeight - frameImage.getHeight()) >> 1) + 74;
        boardReady = false;
        dragX = 0;
        dragY = 0;
        dragState = 0;
        pieceGrid = new SpriteAnimation[3][8];
        cellOverlays = new SpriteAnimation[3][8];
        activeCount = new int[3];
        cellY = new int[3];
        cellColors = new int[3][8];
        cellTypes = new int[3][8];
        blockFlags = new int[3][8];
        blockColors = new int[3][8];
        angleIndex = new int[3][8];
        for(int p = 0; p < 8; p++) {
            cellOverlays[0][p] = new SpriteAnimation(0, 213);
            cellOverlays[1][p] = new SpriteAnimation(0, 219);
            cellOverlays[2][p] = new SpriteAnimation(0, 225);
            cellOverlays[0][p].reset(false, true);
            cellOverlays[1][p].reset(false, true);
            cellOverlays[2][p].reset(false, true);
            // After the loop, each of the three columns holds 8.
            cellY[0]++;
            cellY[1]++;
            cellY[2]++;
        }
        nameChars = new int[12];
        for(int p = 0; p < 12; p++) nameChars[p] = p;
        // Random swaps shuffle the ids 0 to 11. Draws that pick the same slot are skipped, so
        // fewer than 100 swaps happen, but the result is always a permutation.
        for(int p = 0; p < 100; p++) {
            int first = gameState.nextRandom(12), last = gameState.nextRandom(12);
            if(first == last) continue;
            int temp = nameChars[first];
            nameChars[first] = nameChars[last];
            nameChars[last] = temp;
        }
        // In 16.16, this starts above the frame by its height minus 30 pixels.
        cellScore = (30 - frameImage.getHeight()) << 16;
        curtainRestY = ((screenHeight - frameImage.getHeight()) >> 1) << 16;
        // The curtain starts moving upward at 25 pixels per step, in 16.16.
        curtainSpeed = (-25 << 16);
        currentLevel = 0;
        levelScores = new int[4];
        levelTimes = new int[4];
    }
}
