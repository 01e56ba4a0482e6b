import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Game screen that loads its sprites, images and strings in batches that can be interrupted, and
 * builds its lookup tables and generated glow images. Assets depend on mode, which must be 0, 1 or
 * 2 when loading.
 */
public class Party extends GameMIDlet implements Screen {
    private static int globalState = 0;
    private int[] noteTable;
    private int selectedIndex = -1;
    private Command buyCommand;
    // Fixed-point sine table (256 steps per turn)
    private static int[] frameDurations;
    private int[] bonusValues;
    private int[] slotStates;
    private int[] cardIndices;
    private int boardWidth;
    private int boardHeight;
    private int[] gridX;
    private int[] gridY;
    private int[] gridValues;
    private int[] scoreValues;
    private int cursorCol;
    private int cursorRow;
    private int[] particleX;
    private int[] particleY;
    private int[] particleAge;
    private int iconHeight;
    private int spacing;
    private int[] resultCounts;
    private int[] startFrames;
    private int[] endFrames;
    private boolean[] cellFilled;
    private int[] ammo;
    private int[] hintY;
    private SpriteAnimation[] buttonsA;
    private SpriteAnimation[] altSprites;
    private SpriteAnimation[] buttonsC;
    private SpriteAnimation[] altSprites2;
    private SpriteAnimation bgTile;
    private SpriteAnimation cursorSprite;
    private SpriteAnimation[] flowerSprites;
    private SpriteAnimation headSprite;
    private SpriteAnimation bodySprite;
    private SpriteAnimation bonusSprite;
    private SpriteAnimation[] buttons;
    private SpriteAnimation cursorSprite2;
    private SpriteAnimation[] grassSprites;
    private SpriteAnimation[] dirtSprites;
    private SpriteAnimation[] equipAltSprites;
    private SpriteAnimation[] bellTracks;
    private SpriteAnimation cursorSprite3;
    private SpriteAnimation markerSprite;
    private SpriteAnimation optionButton;
    private SpriteAnimation[] beeSprites;
    private SpriteAnimation bossButton;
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
    private SpriteAnimation[] overlaySprites;
    private SpriteAnimation blinkSprite;
    private SpriteAnimation closeButton;
    private SpriteAnimation[] gaugeSprites;
    private SpriteAnimation auraSprite;
    private SpriteAnimation[] menuSprites;
    private int[] lastValuesA;
    private int[] lastValuesB;
    private int[] moveX;
    private int[] moveY;
    private int[] moveState;
    private SpriteAnimation logoSprite;
    private SpriteAnimation avatarSprite;
    private Image[] arrowImages;
    private Image[] digitImages;
    private Image[] iconImages = new Image[4];
    private Image[] iconImages2;
    private Image backdropImage;
    private Image[] barImages;
    private Image backgroundImage;
    private Image altStarImage;
    private Image[] enemyImagesA;
    private Image[] cardImages;
    private Image[] enemyImagesC;
    private Image[] coinImages;
    private Image[] cardImages2;
    private Image[] coinImages2;
    private Image[] flagImages;
    private Image arrowUpImage;
    private Image arrowDownImage;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    private Image aboutImage;
    private Image highlightImage;
    private Image arrowBuffer;
    private Image[] arrowImages2;
    private Image[] dotImages;
    private Image[] glowImages;
    private Image dialogImage;
    private Image frameImage;
    private int baseSpacing = 13;
    private int mode;
    private int[] blinkX;
    private int[] blinkY;
    private boolean initialized;
    private int pendingCode;
    private boolean done = false;
    private String[] countdownLabels;
    private String[] labelsB;
    private static final int[] directionDx;
    private static final int[][] buttonTable;

    // Loads all resources step by step; returns false if loading was interrupted.
    private boolean loadAssets() {
        // Each advanceStep call reports progress in steps of 5 up to 100, and a true result aborts
        // the load. Running the method again starts from the first batch and recreates every
        // object; only the initialized block below is skipped.
        buttonsC = new SpriteAnimation[6];
        buttonsC[0] = new SpriteAnimation(0, 129);
        buttonsC[1] = new SpriteAnimation(0, 134);
        buttonsC[3] = new SpriteAnimation(0, 145);
        buttonsC[2] = new SpriteAnimation(0, 122);
        buttonsC[4] = new SpriteAnimation(0, 154);
        buttonsC[5] = new SpriteAnimation(0, 116);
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
        bellTracks = new SpriteAnimation[3];
        bellTracks[0] = new SpriteAnimation(0, 34);
        bellTracks[1] = new SpriteAnimation(0, 36);
        buttons[0] = new SpriteAnimation(0, 66);
        if (advanceStep(20)) return false;
        equipAltSprites = new SpriteAnimation[2];
        equipAltSprites[0] = new SpriteAnimation(0, 110);
        equipAltSprites[1] = new SpriteAnimation(0, 103);
        buttons[1] = new SpriteAnimation(0, 69);
        bellTracks[2] = new SpriteAnimation(0, 38);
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
        gaugeSprites = new SpriteAnimation[2];
        if (advanceStep(30)) return false;
        gaugeSprites[0] = new SpriteAnimation(1, 531);
        gaugeSprites[1] = new SpriteAnimation(0, 31);
        cursorSprite2 = new SpriteAnimation(0, 274);
        grassSprites = new SpriteAnimation[3];
        grassSprites[0] = new SpriteAnimation(0, 277);
        grassSprites[1] = new SpriteAnimation(0, 277);
        grassSprites[2] = new SpriteAnimation(0, 277);
        grassSprites[0].reset(false, false);
        grassSprites[1].reset(false, false);
        grassSprites[2].reset(false, false);
        // Column 1 of each buttonTable row is a sprite id, giving one menu sprite per row.
        menuSprites = new SpriteAnimation[buttonTable.length];
        for (int index = 0; index < menuSprites.length; ++index) {
            menuSprites[index] = new SpriteAnimation(0, buttonTable[index][1]);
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
        // Mode-specific assets. Fields assigned in only one branch, such as flagSprites,
        // mouseSprites, bushSprite or fenceSprite, are not touched for the other modes.
        if(this.mode == 1) {
            bossButton = new SpriteAnimation(1, 572);
            fishSprite = new SpriteAnimation(1, 604);
            playerSprite = new SpriteAnimation(1, 609);
            coinButton = new SpriteAnimation(1, 534);
            flagSprites = new SpriteAnimation[3];
            flagSprites[0] = new SpriteAnimation(1, 546);
            flagSprites[1] = new SpriteAnimation(1, 548);
            flagSprites[2] = new SpriteAnimation(1, 550);
        } else if(this.mode == 2) {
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
        } else if(this.mode == 0) {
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
        // bossButton is assigned only in the three mode branches above, so mode must be 0, 1 or 2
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
        // Must come after logoSprite is created; there is one slot per collision box.
        lastValuesA = new int[logoSprite.getCollisionBoxes().length];
        lastValuesB = new int[logoSprite.getCollisionBoxes().length];
        optionButton = new SpriteAnimation(0, 172);
        overlaySprites[0] = new SpriteAnimation(1, 580);
        overlaySprites[1] = new SpriteAnimation(1, 581);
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
        // The side arrows are loaded only on screens narrower than 240 pixels. On wider screens
        // these fields keep whatever they held before.
        if(this.screenWidth < 240) {
            arrowLeftImage = SpriteAnimation.getImage(513);
            arrowRightImage = SpriteAnimation.getImage(515);
        }
        // Depends on arrowUpImage being loaded just above.
        iconHeight = arrowUpImage.getHeight();
        closeButton = new SpriteAnimation(1, 591);
        dialogImage = SpriteAnimation.getImage(479);
        // Runs only the first time loading reaches this point. Later loads keep the durations
        // measured then, even though buttonsA and dirtSprites are recreated above.
        if(!this.initialized) {
            this.initialized = true;
            startFrames = new int[buttonsA.length];
            // The bound 8 matches the length of buttonsA created earlier.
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
        labelsB = new String[4];
        labelsB[0] = ResourceLoader.getString(136);
        labelsB[1] = ResourceLoader.getString(137);
        labelsB[2] = ResourceLoader.getString(138);
        labelsB[3] = ResourceLoader.getString(139);
        cardImages2 = new Image[5];
        if(advanceStep(70)) {
            return false;
        }
        if(this.mode == 1) {
            cardImages2[0] = SpriteAnimation.getImage(289);
            cardImages2[1] = SpriteAnimation.getImage(291);
            cardImages2[2] = SpriteAnimation.getImage(293);
            cardImages2[3] = SpriteAnimation.getImage(295);
            cardImages2[4] = SpriteAnimation.getImage(297);
            // The array length differs by mode: ten entries for modes 1 and 2, and fifteen for
            // mode 0. The last entry is image 325 in every mode.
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
        } else if(this.mode == 2) {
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
        } else if(this.mode == 0) {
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
        // prepareLayout runs before the paint step, and that step dereferences arrowBuffer, so
        // arrowBuffer must exist by then.
        prepareLayout();
        if(advanceStep(85)) {
            return false;
        }
        paintGameBoard(arrowBuffer.getGraphics());
        if(advanceStep(90)) {
            return false;
        }
        avatarSprite = new SpriteAnimation(1, 541);
        int[][] boxes = avatarSprite.getCollisionBoxes();
        // Board size is measured from the sprite origin to columns 1 and 2 of the first collision
        // box. resultCounts and cellFilled get one entry per box.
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
            // Side length is (8 + 4 × level) × 1.5, giving 12, 18, 24, 30, 36 and 42. All are
            // even, so both loop start forms equal -size/2 and each loop covers exactly size
            // steps, filling the buffer at four bytes per pixel.
            int size = (8 + (level << 2)) * 24 >> 4;
            int height = size;
            int width = size;
            byte[] pixels = new byte[size * height << 2];
            int offset = 0;
            for(int y = -(height >> 1); y < height >> 1; ++y) {
                for(int x = -width >> 1; x < width >> 1; ++x) {
                    // The first alpha term is strongest where |dx| equals |dy|, so higher levels
                    // add bright diagonals to the round core. At level 0 that term is 0 because
                    // level << 8 is 0.
                    int dx = (arrowImages2.length - level) * x / 2;
                    int dy = (arrowImages2.length - level) * y / 2;
                    // The + 1 here, spread++ and distSq + 1 keep every divisor at 1 or more,
                    // including at the centre pixel.
                    int spread = Math.abs(dx * dx - dy * dy) / (level * 3 + 1);
                    spread++;
                    int falloff = spread * (level + 1);
                    int distSq = x * x + y * y;
                    // Level 5 at (3, 3): dx = dy = 1, spread is 1 and falloff is 6, so 1280 / 6 =
                    // 213 plus 1984 / 19 = 104, clamped to 255. At level 0 the centre gets 64, and
                    // one pixel out gets 32, which is cut to 0.
                    int alpha = (level << 8) / falloff + (64 + level * 384) / (distSq + 1);
                    if(alpha > 255) {
                        alpha = 255;
                    }
                    // Values under 50 become fully transparent, which sets the visible edge of the
                    // blob.
                    if(alpha < 50) {
                        alpha = 0;
                    }
                    // The colour bytes -1 are 0xFF, so every pixel is white and only alpha varies.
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
            // Sides are 12, 14, 16 and 18, all even, so each loop covers exactly the side length.
            int width = 12 + (level << 1);
            int height = 12 + (level << 1);
            byte[] pixels = new byte[width * height << 2];
            for(int y = -height >> 1; y < height >> 1; ++y) {
                for(int x = -width >> 1; x < width >> 1; ++x) {
                    // Level 0: the centre gives 256, clamped to 255 (index 2); distSq 1 gives 128
                    // (index 1); distSq 2 gives 85 (index 0).
                    int intensity = (256 + (level << 7)) / (x * x + y * y + 1);
                    if(intensity > 255) {
                        intensity = 255;
                    }
                    if(intensity < 64) {
                        intensity = 0;
                    }
                    // Kept values give band 2 to 7. Intensity 192 and above maps to index 2, 128
                    // to 191 maps to index 1, and everything lower, including the zeroed pixels,
                    // maps to index 0.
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
                    // One byte per pixel, holding a palette index at row × width + column.
                    pixels[(y + (height >> 1)) * width + (x + (width >> 1))] = ((byte)colorIndex);
                }
            }
            // Palette order must match colorIndex: entry 0 serves both the dimmest and the empty
            // pixels.
            byte[] png = SpriteAnimation.encodePng(new int[]{0, -33024, -256}, pixels, width, height, -1, 0);
            dotImages[level] = Image.createImage(png, 0, png.length);
        }
        // Round white glows fading from the centre
        glowImages = new Image[4];
        for(int level = 0; level < 4; ++level) {
            // Sides are 12, 18, 24 and 30.
            int width = 12 + level * 6;
            int height = 12 + level * 6;
            byte[] pixels = new byte[width * height << 2];
            for(int y = -height >> 1; y < height >> 1; ++y) {
                for(int x = -width >> 1; x < width >> 1; ++x) {
                    int distSq = x * x + y * y;
                    int alpha = 0;
                    // Only pixels with distSq under width² / 8 get any alpha, a disc of radius
                    // about 0.35 × width; the rest stay transparent. For width 12 that means
                    // distSq < 18.
                    if(distSq < width * width >> 3) {
                        int radius = width >> 1;
                        // For width 12 the radius is 6, giving 288 / (distSq + 1). The centre
                        // clamps to 255, and the rim at distSq 17 gives 16.
                        int brightness = (radius * radius << 3) / (distSq + 1);
                        if(brightness > 255) {
                            brightness = 255;
                        }
                        // Scaling by two thirds caps alpha at 170.
                        alpha = (brightness << 1) / 3;
                    }
                    // The shift by 2 turns the pixel index into a byte offset at four bytes per
                    // pixel.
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
        // pendingCode carries the progress value for the repaint. done is never set in this
        // method, so a true value set elsewhere stops loading at the next checkpoint.
        this.pendingCode = step;
        requestRepaint();
        return this.done;
    }

    /**
     * Allocates the fixed-size working arrays and rebuilds the shared sine table.
     */
    private void initTables() {
        gridX = new int[9];
        gridY = new int[9];
        gridValues = new int[9];
        particleX = new int[30];
        particleY = new int[30];
        particleAge = new int[30];
        // The move arrays get one slot per three entries of directionDx.
        moveX = new int[Party.directionDx.length / 3];
        moveY = new int[Party.directionDx.length / 3];
        moveState = new int[Party.directionDx.length / 3];
        bonusValues = new int[4];
        slotStates = new int[4];
        blinkX = new int[5];
        blinkY = new int[5];
        noteTable = new int[]{101, 118, 119, 136, 122, 123, 108, 116, 134, 151, 168, 154, 139, 124, 131, 164, 198, 216, 203, 172, 142, 146, 195, 4, 72, 12, 206, 159, 160, 208, 64, 128, 64, 208, 160, 158, 205, 12, 72, 4, 194, 145, 41, 172, 202, 216, 197, 164, 130, 124, 138, 153, 168, 150, 133, 116, 107, 122, 121, 136, 118, 117, 100};
        int sine = 0;
        // The start is in Q15, where cosine 32768 is 1.0 and sine is 0, so the table begins at
        // angle 0.
        int cosine = 32768;
        Party.frameDurations = new int[256];
        // First half by stepwise rotation, second half mirrored
        for(int index = 0; index < 128; ++index) {
            // Values are stored doubled, which moves the Q15 value to a full scale of 65536. In
            // the first iteration sine becomes 32768 × 804 >> 15 = 804, which is stored as 1608 at
            // index 1.
            Party.frameDurations[index] = sine << 1;
            // 804 / 32768 is about 2π / 256, so each iteration advances one table step. Cosine is
            // updated first and its new value feeds sine. This order keeps the amplitude from
            // growing over the 128 steps, as it would if both updates used the old values.
            cosine -= sine * 804 >> 15;
            sine += cosine * 804 >> 15;
        }
        for(int index = 128; index < 256; ++index) {
            // Sine of an angle plus half a turn is the negated sine, so the second half is the
            // first half negated.
            Party.frameDurations[index] = -Party.frameDurations[index - 128];
        }
    }
}
