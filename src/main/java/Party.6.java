import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one round in phases: 0 curtain drop, 1 countdown, 2 timed battle, 3 wrap-up, then -1 once
 * finished. Positions and velocities are 16.16 fixed point.
 */
public class Party extends GameMIDlet implements Screen {

  private WorldState gameState;

  private int model;

  private int screen;

  private SpriteAnimation[] gaugeSprites;

  private SpriteAnimation bonusSprite;

  private SpriteAnimation optionButton;

  private int horizonOffset = 13;

  private int energy;

  private Image frameImage;

  private Image[] arrowImages;

  private Image[] digitImages;

  private int lineCount;

  private int phase;

  private int cursorPacked;

  private int gravity;

  private int boardX;

  private int boardY;

  private boolean boardReady;

  private boolean heavyShake;

  private int lineIndex;

  private Font smallFont;

  private Font titleFont;

  private String message;

  private int dragX;

  private int dragY;

  private int dragState;

  private int[] nameChars;

  private SpriteAnimation[][] pieceGrid;

  private SpriteAnimation[][] cellOverlays;

  private int[] activeCount;

  private int[] cellY;

  private int[][] cellColors;

  private int[][] cellTypes;

  private int[][] blockFlags;

  private int[][] blockColors;

  private int[][] angleIndex;

  private int cellScore;

  private int curtainRestY;

  private int curtainSpeed;

  private String[] countdownLabels;

  private String[] labelsB;

  private int currentLevel;

  private int[] levelScores;

  private int[] levelTimes;

  private Command backCommand2;

  private static int frameCounter = 0;

  private void updatePhase(int delta) {
    int i, j;
    switch (phase) {
      case 0:
        if (!boardReady) {
          // Speed is shifted down 8 bits before the multiply and the product shifted back up, so
          // delta * speed stays inside int range. Speed gains 0x19000 << 8 per 1000 of delta,
          // which is 400 pixels per second in 16.16; with delta 50 that adds 1310720, or 20 pixels
          // per second.
          cellScore += delta * (curtainSpeed >> 8) / 1000 << 8;
          curtainSpeed += delta * 0x19000 / 1000 << 8;
        }
        // Overshooting the rest position clamps to it and starts the shake. Later calls see
        // equality and count 500 before the countdown phase begins.
        if (cellScore > curtainRestY) {
          cellScore = curtainRestY;
          boardReady = true;
          lineIndex = 0;
        } else {
          if (cellScore == curtainRestY) {
            lineIndex += delta;
            if (lineIndex > 500) {
              boardReady = false;
              lineCount = 0;
              phase = 1;
            }
          }
        }
        break;
      case 1:
        lineCount += delta;
        if (lineCount > 2400) {
          for (i = 0; i < 3; ++i)
            spawnSprite(0);
          for (i = 0; i < 5; ++i)
            spawnWave();
          energy = 0;
          lineCount = 0;
          phase = 2;
        }

        break;
      case 2:
        lineCount += delta;
        if (lineCount > 18000) {
          for (i = 0; i < 3; ++i) {
            for (j = 0; j < activeCount[i]; ++j) {
              // (slot << 8) / 12 maps one of 12 slots onto 256 steps per turn, and +32 turns the
              // exit an eighth of a turn away. Example: slot 3 gives 64, a quarter turn, and exits
              // at 96.
              setSpriteVelocity(i, j, (angleIndex[i][j] << 8) / 12
                  + 32);
            }
          }
          lineCount = 0;
          phase = 3;
        } else {

          // The radar angle turns by gravity in either direction, while currentLevel grows by its
          // magnitude and widens the radar.
          cursorPacked += gravity * delta / 1000;
          if (gravity > 0)
            currentLevel += gravity * delta / 1000;
          else
            currentLevel -= gravity * delta / 1000;

          moveSprites(delta);

          // sprites reaching the inner ring stop there, those moving out too far are removed
          for (i = 0; i < 3; ++i) {
            // j only advances when the slot is kept. handleKey shifts later sprites down, so the
            // j-- below makes the loop look at the same index again.
            for (j = 0; j < activeCount[i];) {
              if (blockFlags[i][j] == 0 && blockColors[i][j] == 0) {
                j++;
                continue;
              }
              int x0 = (cellColors[i][j] >> 16) - boardX;
              int y0 = (cellTypes[i][j] >> 16) - boardY;
              cellColors[i][j] += blockFlags[i][j] * delta / 1000;
              cellTypes[i][j] += blockColors[i][j] * delta / 1000;
              int x1 = (cellColors[i][j] >> 16) - boardX;
              int y1 = (cellTypes[i][j] >> 16) - boardY;
              int dist0 = x0 * x0 + y0 * y0;
              int dist1 = x1 * x1 + y1 * y1;
              // A sprite moving inward that comes within 53 pixels is snapped onto the 53-pixel
              // ring at its own angle and stopped. Its zero velocity then makes the check above
              // skip it.
              if (dist1 < dist0 && dist1 < 53 * 53) {
                cellColors[i][j] = boardX
                    + (lookupLow((angleIndex[i][j] << 8) / 12) * 53 >> 16) << 16;
                cellTypes[i][j] = boardY
                    + (-lookupHigh((angleIndex[i][j] << 8) / 12) * 53 >> 16) << 16;
                blockFlags[i][j] = 0;
                blockColors[i][j] = 0;
              }
              // A sprite moving outward past 106 pixels, its spawn radius, is returned to the
              // spare stack.
              if (dist1 > dist0 && dist1 > 106 * 106) {
                handleKey(i, j);
                j--;
              }
              ++j;
            }
          }

          if (boardReady) {
            lineIndex += delta;
            if (heavyShake && lineIndex > 250 || !heavyShake
                && lineIndex > 750) {
              boardReady = false;
            }
          }
        }
        break;
      case 3:
        lineCount += delta;

        if (lineCount > 1750) {
          if (dragState == 0)
            message = ResourceLoader.getString(140);
          else if (dragState < 200)
            message = ResourceLoader.getFormattedString(
                141, new String[] {Integer.toString(dragState)});
          else if (dragState < 5000)
            message = ResourceLoader.getFormattedString(
                142, new String[] {Integer.toString(dragState)});
          else
            message = ResourceLoader.getFormattedString(
                143, new String[] {Integer.toString(dragState)});
          gameState.addCash(dragState);

          phase = -1;
          screen = 1;
          pieceGrid = null;
          cellOverlays = null;
          activeCount = null;
          cellY = null;
          cellColors = null;
          cellTypes = null;
          blockFlags = null;
          blockColors = null;
          angleIndex = null;
          nameChars = null;
          levelScores = null;
          levelTimes = null;

          // Every phase above uses the arrays just released. Phase -1 falls to the default case,
          // so they are not touched again.
          return;
        }

        moveSprites(delta);
        for (i = 0; i < 3; ++i) {
          for (j = 0; j < activeCount[i]; ++j) {
            cellColors[i][j] += blockFlags[i][j] * delta / 1000;
            cellTypes[i][j] += blockColors[i][j] * delta / 1000;
          }
        }
        if (boardReady) {
          lineIndex += delta;
          if (heavyShake && lineIndex > 250 || !heavyShake && lineIndex > 750) {
            boardReady = false;
          }
        }
        break;
      default:
        break;
    }
  }

  private void moveSprites(int delta) {
    int i, j;
    for (i = 0; i < 3; ++i) {
      for (j = 0; j < activeCount[i]; ++j) {
        // Only sprites past frame 0 animate. A finished kind-0 sprite is removed, and j-- revisits
        // the slot filled by the shift.
        if (pieceGrid[i][j].getFrameIndex() > 0) {
          if (i == 0 && pieceGrid[i][j].isFinished()) {
            handleKey(i, j);
            j--;
          } else
            pieceGrid[i][j].advance(delta);
        }
      }
    }
  }

  private void paintCurtain(Graphics g) {
    int sw = screenWidth;
    int ox = 0;
    if (boardReady) {
      ox = gameState.nextRandom(7) - 3;
    }
    g.drawImage(frameImage, sw >> 1, (cellScore >> 16) + ox,
        Graphics.HCENTER | Graphics.TOP);

    paintTimerDial(g, 0, (cellScore - curtainRestY >> 16) + ox, 1, 1);
  }

  private void paintCountdown(Graphics g) {
    int sw = screenWidth;
    int sh = screenHeight;
    g.drawImage(frameImage, sw >> 1, curtainRestY >> 16,
        Graphics.HCENTER | Graphics.TOP);
    paintTimerDial(g, 0, 0, 2400 - lineCount, 2400);

    // show countdown message.
    g.setFont(titleFont);
    // One label per 600 of the 2400 countdown.
    String message = countdownLabels[lineCount / 600];
    int w = g.getFont().stringWidth(message);

    int h = g.getFont().getHeight();

    drawOutlinedText(g, message, ((sw - frameImage.getWidth() - w) >> 1) + 84,
        ((sh - frameImage.getHeight() - h) >> 1) + 74, Graphics.TOP
            | Graphics.LEFT, 0xFFFFFF, 0x000000);

    paintProgressBar(g, 2400 - lineCount, 2400);
  }

  private void paintBattle(Graphics g) {
    int sw = screenWidth;
    int sh = screenHeight;
    int ox = 0, oy = 0;
    if (boardReady) {
      // Heavy shake jitters by at most 1 pixel and stops after 250. Light shake jitters by up to 3
      // pixels and lasts 750.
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
    // Radar width in angle steps is (dragX + 2) * 4, capped by the whole-pixel part of
    // currentLevel.
    if ((radarWidth = (dragX + 2) << 2) > currentLevel >> 16)
      radarWidth = currentLevel >> 16;

    // The trail is drawn opposite to the turn direction, so it lags behind the red line.
    int direction = (gravity > 0) ? -1 : +1;

    DirectGraphics dg;
    dg = DirectUtils.getDirectGraphics(g);
    for (curSeg = 0; curSeg < 4; ++curSeg) {
      int p0, p1;
      // & 0xFF wraps the angle to 0..255, one full turn.
      p0 = ((cursorPacked >> 16) + curSeg * radarWidth * direction / 4) & 0xFF;
      p1 = ((cursorPacked >> 16) + (curSeg + 1) * radarWidth * direction / 4) & 0xFF;
      if (p0 == p1)
        continue;
      // red, fading out segment by segment
      int argb = (204 + curSeg * -153 / 4) << 24 | 0xFF0000;

      // putting values to the instance pre-allocated arrays.
      levelScores[0] = outerX(p0);
      levelScores[1] = innerX(p0);
      levelScores[2] = innerX(p1);
      levelScores[3] = outerX(p1);
      levelTimes[0] = outerY(p0);
      levelTimes[1] = innerY(p0);
      levelTimes[2] = innerY(p1);
      levelTimes[3] = outerY(p1);

      dg.fillPolygon(levelScores, 0, levelTimes, 0, 4, argb);
    }
    int p0 = (cursorPacked >> 16) & 0xFF;
    g.setColor(0xFF0000);
    g.drawLine(outerX(p0), outerY(p0), innerX(p0), innerY(p0));

    paintTimerDial(g, ox, oy, lineCount, 18000);
    paintScore(g, ox, oy);

    // paint messages
    int fc = 0xFBF000;
    if (dragY == 3)
      fc = 0xFF1111;

    g.setFont(titleFont);

    String str = labelsB[dragY];
    // Text moves by twice the shake offset.
    int x = ((sw - frameImage.getWidth() >> 1)) + 6 + (ox << 1);
    int y = ((sh - frameImage.getHeight() >> 1)) + 11 + (oy << 1);
    drawOutlinedText(g, str, x, y, Graphics.TOP | Graphics.LEFT, fc, 0x0D0D0D);
    paintProgressBar(g, lineCount, 18000);
  }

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
        pieceGrid[i][j]
            .drawFrame(g, (cellColors[i][j] >> 16) + ox, (cellTypes[i][j] >> 16)
                + oy);
      }
    }
  }

  private void paintTimerDial(Graphics g, int ox, int oy, int progress, int max) {
    int i;
    int i0, j0, i1, j1;
    int len = 67;
    // The needle sweeps 26 of 256 steps, from 125 at zero progress to 151 at max. Callers pass 1,
    // 1 for a full dial, and max must not be zero.
    i = 125 + ((26 * progress / (max)));
    i0 = ((len * lookupLow(i)) >> 16);
    j0 = ((-len * lookupHigh(i)) >> 16);
    // The second hand is half the length of the first.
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

  private void paintScore(Graphics g, int ox, int oy) {
    String str = Integer.toString(dragState);
    int w, h;
    int sw = screenWidth;
    int sh = screenHeight;
    g.setFont(smallFont);
    w = g.getFont().stringWidth(str);
    h = g.getFont().getHeight();
    drawOutlinedText(g, str, ((sw - frameImage.getWidth() - w) >> 1) + 84
        + (ox << 1), ((sh - frameImage.getHeight() - h) >> 1) + 74
        + (oy << 1), Graphics.TOP | Graphics.LEFT, (dragState > 0 ? 0x1111FF
        : 0xFF1111), 0xEEEEEE);
  }

  private void paintProgressBar(Graphics g, int n, int all) {
    int barLen = (screenWidth << 1) / 3;
    int sx = screenWidth - barLen >> 1;
    int sy = ((screenHeight + frameImage.getHeight()) >> 1) + 2;
    // The bar shows the part still left. With all 2400 and n 600, it fills three quarters of the
    // inner width barLen - 6.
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

  private void spawnWave() {
    int k = 0;
    // The kind spawned depends on how many kind-1 sprites are active. None gives kind 1 at 80%,
    // one gives it at 30%, and two or more always give kind 2.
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
    // cellY[k] counts the spare sprites in cellOverlays[k]; with none left, nothing spawns.
    if (cellY[k] == 0)
      return;
    // pick the first free slot, starting at a random one
    int start = gameState.nextRandom(12);
    int name = -1;
    int i, j, l;
    for (l = 0; l < 12; ++l) {
      int n = nameChars[(l + start) % 12];
      boolean used = false;
      for (j = 0; j < 3; ++j) {
        for (i = 0; i < activeCount[j]; ++i) {
          if (angleIndex[j][i] == n) {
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
    // When all 12 slot angles are held by active sprites of any kind, nothing spawns.
    if (name < 0)
      return;

    i = activeCount[k];
    // Pops the top spare sprite; handleKey pushes it back.
    pieceGrid[k][i] = cellOverlays[k][--cellY[k]];
    activeCount[k]++;
    angleIndex[k][i] = name;
    // The sprite starts on the 106-pixel ring at its slot angle, and the velocity below, with
    // factor 150, points toward the centre.
    cellColors[k][i] = boardX
        + (lookupLow((name << 8) / 12) * 106 >> 16) << 16;
    cellTypes[k][i] = boardY
        + (-lookupHigh((name << 8) / 12) * 106 >> 16) << 16;
    blockFlags[k][i] = lookupLow(((name << 8) / 12)) * (-150);
    blockColors[k][i] = lookupHigh(((name << 8) / 12)) * (150);
    // Frame 0 keeps moveSprites from advancing the animation.
    pieceGrid[k][i].setFrame(0);
  }

  private void setSpriteVelocity(int i, int j, int an) {
    blockFlags[i][j] = lookupLow(an) * (200);
    blockColors[i][j] = -lookupHigh(an) * (200);
  }

  private void handleKey(int i, int j) {
    // Pushes the sprite back onto the spare stack, then shifts later entries down one. This keeps
    // their order and leaves activeCount as the number of leading live slots.
    cellOverlays[i][cellY[i]] = pieceGrid[i][j];
    cellY[i]++;
    // remove
    for (j++; j < activeCount[i]; ++j) {
      pieceGrid[i][j - 1] = pieceGrid[i][j];
      cellColors[i][j - 1] = cellColors[i][j];
      cellTypes[i][j - 1] = cellTypes[i][j];
      blockFlags[i][j - 1] = blockFlags[i][j];
      blockColors[i][j - 1] = blockColors[i][j];
      angleIndex[i][j - 1] = angleIndex[i][j];
    }
    activeCount[i]--;
  }

  private int outerX(int pos) {
    return (boardX + (lookupLow(pos) * (65) >> 16));
  }

  private int outerY(int pos) {
    return (boardY + (-lookupHigh(pos) * (65) >> 16));
  }

  private int innerX(int pos) {
    return (boardX + (lookupLow(pos) * (30) >> 16));
  }

  private int innerY(int pos) {
    return (boardY + (-lookupHigh(pos) * (30) >> 16));
  }

  private static void drawOutlinedText(Graphics g, String str, int x, int y,
      int anchor, int color1, int color2) {
    g.setColor(color2);
    // The outline colour is drawn first at four one-pixel offsets, then the fill on top. Reversing
    // the order would cover the text.
    g.drawString(str, x - 1, y, anchor);
    g.drawString(str, x, y + 1, anchor);
    g.drawString(str, x + 1, y, anchor);
    g.drawString(str, x, y - 1, anchor);
    g.setColor(color1);
    g.drawString(str, x, y, anchor);
  }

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

    i = bonusSprite.getWidth() * 5;
    int centerLine = horizonOffset / 2;

    g.drawImage(digitImages[0], 1, horizonOffset / 2
        - digitImages[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    int cash = gameState.getCash();
    // Clamped to 0..99999, five digits, matching the five digit widths reserved below.
    cash = Math.max(0, Math.min(cash, 99999));
    drawNumber(g, 1 + digitImages[0].getWidth(), horizonOffset / 2,
        cash);

    i = 1
        + (digitImages[0].getWidth() + i);

    // income speedometer
    int tmp = Math.min(gameState.getIncome(), 60);
    // Income capped at 60 maps to frames 0..3; 60 alone would give 4, hence the min. Example:
    // income 45 gives 180 / 60 = 3.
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
    // Clip width scales with stress over 10000, so stress 5000 shows half the gauge. The clip is
    // then reset to the HUD strip of height horizonOffset.
    g.setClip(screenWidth - gaugeSprites[1].getWidth()
        - (gaugeSprites[1].getOriginX() >> 1), 0, gameState.getStress()
        * gaugeSprites[1].getWidth() / 10000, horizonOffset);
    gaugeSprites[1].drawFrame(g, screenWidth - gaugeSprites[1].getWidth()
        + (gaugeSprites[1].getOriginX() >> 1), centerLine);
    g.setClip(0, 0, screenWidth, horizonOffset);

    int stress = gameState.getStress();
    // Right-aligned, leaving one extra digit width of margin.
    drawNumber(g, screenWidth - measureNumber(stress) - measureNumber(0),
        centerLine, stress);
  }

  private void drawNumber(Graphics g, int x, int y, int value) {
    int i, j, k = 0;
    if (value < 0)
      value = 0;
    int m = value;
    // count the digits
    for (i = 1, j = 0; j < 31; ++j) {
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
      int[][] cache = bonusSprite.cacheImage();
      bonusSprite.drawFrame(g, x, y);
      // cache[0][3] is the advance width of the current digit frame.
      x += cache[0][3];
    }
  }

  private int measureNumber(int n) {
    int result = 0;
    StringBuffer sb = new StringBuffer();
    char[] ca = sb.append("").append(n).toString().toCharArray();
    int l;
    for (int k = 0; k < ca.length; k++) {
      // Maps '0'..'9' to digit frames, so n must not be negative.
      l = ca[k] - 48;
      bonusSprite.setFrame(l);
      result += bonusSprite.cacheImage()[0][3];
    }
    return result;
  }

  private static void fillTriangle3(Graphics g, int x0, int y0, int x1, int y1,
      int x2, int y2, int col) {
    DirectGraphics dg;
    dg = DirectUtils.getDirectGraphics(g);
    dg.fillTriangle(x0, y0, x1, y1, x2, y2, col);
  }
}
