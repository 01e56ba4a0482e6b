import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Party extends GameMIDlet implements Screen
{
	private static int frameCounter = 0;
	private static int[][] levelTable;
	private int perfModeOn = -1;
	private Command cancelCommand;
	private boolean musicOn = true;
	private boolean gameOver;
	private int trickDelay;
	private int lastKey;
	private int pauseDelay;
	private int actionCount;
	private int flickXSpeed;
	private int particleCount;
	private int[] wobbleAngles;
	private int[] wobbleDecay;
	private int[] wobbleVelocity;
	private int elapsedTime;
	private int glowTimer;
	private Font textFont;
	private int state2;
	private boolean drawToBuffer;
	private SpriteAnimation bonusSprite;
	private SpriteAnimation[] gaugeSprites;
	private SpriteAnimation[] balloonSprites;
	private Image[] digitImages;
	private Image[] iconImages = new Image[4];
	private Image glowImage;
	private Image dialogImage;
	private Image aboutImage;
	private Image bgTileImage;
	private Image highlightImage;
	private Image frameImage;
	private WorldState gameState;
	private int horizonOffset = 13;
	private int[][] itemInfo;
	private boolean musicOn2 = true;
	private int[][] gemLayout;
	private int[][][] barShapes;
	private int[][] enemyLayout;
	private int autoSaveTimer;
	private int difficulty;
	private boolean actionHeld = false;
	private int fileOffset;
	private int bobLevel;
	private String[][] wrappedTexts;
	private boolean[][] missionDone;
	private int comboIndex;
	private int[] blinkX;
	private int[] blinkY;
	private int bonusCount;
	private static int[][] optionsTable;
	private static final int[][] defaultOptions;
	private static final int[][] bonusTable;
	private int[][] controlOptions;
	private static final int[][] helpOptions;
	private static final int[][][] animFrames;

	private void showMenu(int menuType)
	{
		itemInfo = null;
		int titleId = 0;
		if (menuType == 3)
		{
			titleId = 50;
			itemInfo = bonusTable;
		}
		else if (menuType == 2)
		{
			titleId = 48;
			// Deep copy, because the loop below rewrites ids in column 0 and the shared
			// defaultOptions must keep its base ids. The other menus use their tables directly.
			itemInfo = new int[defaultOptions.length][];
			for (int n = 0; n < itemInfo.length; n++)
			{
				itemInfo[n] = new int[defaultOptions[n].length];
				for (int m = 0; m < itemInfo[n].length; m++)
				{
					itemInfo[n][m] = defaultOptions[n][m];
				}
			}
		}
		else if (menuType == 5)
		{
			titleId = 51;
			itemInfo = controlOptions;
		}
		else if (menuType == 4)
		{
			titleId = 49;
			itemInfo = optionsTable;
		}
		else if (menuType == 6)
		{
			titleId = 40;
			itemInfo = helpOptions;
		}
		else if (menuType == 12)
		{
			titleId = 42;
			itemInfo = animFrames[difficulty];
		}
		// menuType must be one of 2, 3, 4, 5, 6 or 12; any other value leaves itemInfo null here.
		String[] columnA = new String[itemInfo.length];
		String[] columnB = new String[itemInfo.length];
		for (int i = 0; i < itemInfo.length; i++)
		{
			int trickType = 0;
			if (menuType == 12)
			{
				columnA[i] = ResourceLoader.getString(animFrames[difficulty][i][1]);
			}
			else if (menuType == 2)
			{
				int nameId = itemInfo[i][1];
				// Id 1000 becomes 1001 once bonusCount is nonzero; its price column shows 20000
				// before and 30000 after.
				if (itemInfo[i][0] == 1000)
				{
					trickType = 1;
					if (bonusCount == 0)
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
					// The value read from the unit state picks the next step for each base id,
					// e.g. base 16 with value 17 shows name 73 and becomes id 18.
					int cost = gameState.getUnitState(gameState.getUnitDef(itemInfo[i][0], 1), 0);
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
			if (menuType == 6)
			{
				if (itemInfo[i][0] == 4)
				{
					String state;
					if (musicOn2)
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
				// The help menu has a single column, so columnB is only ever set to null there.
				columnB = null;
			}
			else if (menuType == 12)
			{
				columnB[i] = "" + animFrames[difficulty][i][2];
			}
			else if (trickType != 0)
			{
				if (bonusCount == 0)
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
				columnB[i] = "" + gameState.getUnitDef(itemInfo[i][0], 0);
			}
		}

		state2 = menuType;
		setTextPages(ResourceLoader.getString(titleId), columnA, columnB);
		drawToBuffer = true;
		updateCommands();
		// Reseed from the clock so random draws differ after each menu.
		gameState.setSeed((int) System.currentTimeMillis());
	}

	private void fireBurst()
	{
		if (difficulty == 2 && comboIndex == animFrames[difficulty].length - 1)
		{
			comboIndex = -1;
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
		if (!gameOver)
		{
			particleCount = 0;
		}
		// The first burst restarts particleCount at 0; each further burst adds 6 up to 30, so five
		// bursts fill it and the wobble arrays need at least 30 entries.
		gameOver = true;
		particleCount = particleCount + 6;
		if (particleCount > 30)
		{
			particleCount = 30;
		}
		for (int i = 0; i < particleCount; i++)
		{
			// A decay above 65536 marks a finished particle; it restarts at a random angle with no
			// velocity before the kick below.
			if (wobbleDecay[i] > 65536)
			{
				wobbleDecay[i] = 65536;
				wobbleAngles[i] = gameState.nextRandom(65536);
				wobbleVelocity[i] = 0;
			}
			wobbleVelocity[i] = wobbleVelocity[i] + gameState.nextRandom(1500);
		}
	}

	private void loadGame()
	{
		try
		{
			reportStats(false);
			DataInputStream dis;
			(dis = ResourceLoader.openStream(612)).skip(fileOffset);
			gameState.readState(difficulty, dis);
			// Missions are cleared before markDone so only the marks below survive into the save.
			for (int i = 0; i < missionDone[difficulty].length; i++)
			{
				missionDone[difficulty][i] = false;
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
			// A failed read returns without saving, so the stored progress stays as it was.
			return;
		}
	}

	public final int[][] getSequenceTable()
	{
		return levelTable;
	}

	public final String getLabel(int n)
	{
		return "" + n;
	}

	private static int keyToIndex(int key, int gameAction)
	{
		int idx = -1;
		// Number keys are checked first and win over the game action; the result is 0 up, 1 down,
		// 2 left, 3 right, 4 fire, or -1 for no match.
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

	private void moveClouds(int delta)
	{
		for (int i = 0; i < 5; i++)
		{
			// Entry i rises by (5 + 2i) * delta * 2, e.g. i = 4 and delta = 10 gives 260.
			blinkY[i] -= (5 + (i << 1)) * delta << 1;
			// Past -32768 the entry reappears at a random x, 65536 to 98303 down.
			if (blinkY[i] <= -32768)
			{
				blinkX[i] = gameState.nextRandom(65536);
				blinkY[i] = 65536 + gameState.nextRandom(32768);
			}
		}
	}

	protected final void updateScene(int delta)
	{
		elapsedTime = elapsedTime + delta;
		if (GameData.getSceneId() == 4)
		{
			// In scene 4 the timer is clamped to 500 and counts down to 0; elsewhere it counts up
			// with no limit.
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
		GameData.soundEnabled = true;
	}

	protected final void drawBackground(Graphics g)
	{
		int baseX = screenWidth - 120;
		int baseY = screenHeight - 120;
		g.setClip(0, 0, screenWidth, screenHeight);
		// Anchor 20 is TOP | LEFT; anchor 40 below is BOTTOM | RIGHT.
		g.drawImage(bgTileImage, 0, 0, 20);
		int phase = elapsedTime / 12;
		// Phase steps of 51 stagger the five hill bobs so they don't move together.
		int bob1 = 16 - Math.abs(sin(phase) << 4 >> 16);
		drawHill(g, baseX - 65 + bob1, baseY + 35 + bob1, elapsedTime, gemLayout, enemyLayout);
		int bob2 = 16 - Math.abs(sin(phase + 51) << 4 >> 16);
		drawHill(g, baseX + bob2, baseY + bob2, elapsedTime, gemLayout, enemyLayout);
		int bob3 = 16 - Math.abs(sin(phase + 102) << 4 >> 16);
		drawHill(g, baseX + 40 + bob3, baseY - 10 + bob3, elapsedTime, gemLayout, enemyLayout);
		// The glow is drawn between the third and fourth hill, so the last two cover it. At a
		// timer of 500 the extra offset is 500 * 500 * (h / 2) / 250000 = h / 2; at 0 only the
		// 8-pixel bob is left.
		if (autoSaveTimer < 500)
		{
			int offset = 8 + (sin(elapsedTime >> 4) << 3 >> 16) + autoSaveTimer * autoSaveTimer * (screenHeight >> 1) / 250000;
			g.drawImage(glowImage, screenWidth + offset, screenHeight + offset, 40);
		}
		int bob4 = 16 - Math.abs(sin(phase + 153) << 4 >> 16);
		drawHill(g, baseX + 30 + bob4, baseY + 40 + bob4, elapsedTime, gemLayout, enemyLayout);
		int bob5 = 16 - Math.abs(sin(phase + 204) << 4 >> 16);
		drawHill(g, baseX - 25 + bob5, baseY + 45 + bob5, elapsedTime, gemLayout, enemyLayout);
	}

	private void drawHill(Graphics g, int x, int y, int hill, int[][] fixs, int[][] glows)
	{
		// The shape changes every 128 time units, e.g. time 640 gives 5 % 4 = shape 1.
		int hillIndex = (hill >> 7) % fixs.length;
		int p = 0;
		int glowR = 123;
		int glowG = 123;
		int glowB = 123;
		if (glows != null)
		{
			int[] curGlowPolys;
			// Each span is four ints: x, y, color and width, drawn one pixel high.
			int qn = (curGlowPolys = glows[hillIndex]).length / 4;
			for (int q = 0; q < qn; q++)
			{
				int qpx = curGlowPolys[p++];
				int qpy;
				// Drawing stops at the first span at or below screenHeight.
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
					// In perf mode 2 the glow draws as a gray ramp that brightens one step per
					// span, capped at 255.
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
		// In perf mode 2 the hill body is skipped.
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

	private void loadMenuResources()
	{
		dialogImage = SpriteAnimation.loadImage(489);
		aboutImage = SpriteAnimation.loadImage(491);
		iconImages[2] = SpriteAnimation.loadImage(497);
		gaugeSprites = new SpriteAnimation[3];
		gaugeSprites[0] = new SpriteAnimation(0, 40);
		gaugeSprites[1] = new SpriteAnimation(0, 42);
		gaugeSprites[2] = new SpriteAnimation(0, 44);
		highlightImage = SpriteAnimation.loadImage(479);
		glowImage = SpriteAnimation.loadImage(483);
		frameImage = SpriteAnimation.loadImage(481);
		digitImages = new Image[3];
		digitImages[2] = SpriteAnimation.loadImage(458);
		// horizonOffset follows the height of the loaded image.
		horizonOffset = digitImages[2].getHeight();
		balloonSprites = new SpriteAnimation[2];
		balloonSprites[0] = new SpriteAnimation(1, 580);
		balloonSprites[1] = new SpriteAnimation(1, 581);
		digitImages[0] = SpriteAnimation.loadImage(503);
		bonusSprite = new SpriteAnimation(0, 236);
		initResources();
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
				fillTriangle(mask, 120, 120, points[p1 << 1] * 240 / 176, points[(p1 << 1) + 1] * 240 / 176, points[p2 << 1] * 240 / 176,
						points[(p2 << 1) + 1] * 240 / 176, points[p3 << 1] * 240 / 176, points[(p3 << 1) + 1] * 240 / 176);
			}
			gemLayout[s] = extractSpans(mask, 120, 120, 0);
			// smear the shape diagonally to build its glow
			for (int row = 1; row < 120; row++)
			{
				for (int col = 1; col < 120; col++)
				{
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
			enemyLayout[s] = extractSpans(mask, 120, 120, 1);
			stepLoading();
		}
		int scale = 1;
		for (int size = 0; size < barShapes.length; size++)
		{
			// The scale runs 2, 4, 8, so sizes are half, full and double, e.g. 30 gives 20, 40 and
			// 81.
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
				barShapes[size][s] = extractSpans(mask, 120, 120, 2);
			}
		}
		// Wrapped once and kept, since the width depends only on the screen.
		if (wrappedTexts == null)
		{
			int wrapWidth = screenWidth - 16;
			wrappedTexts = new String[3][];
			wrappedTexts[1] = TextLayout.wrapText(ResourceLoader.getString(126), wrapWidth, textFont);
			wrappedTexts[2] = TextLayout.wrapText(ResourceLoader.getString(127), wrapWidth, textFont);
			wrappedTexts[0] = TextLayout.wrapText(ResourceLoader.getString(128), wrapWidth, textFont);
		}
	}
}
