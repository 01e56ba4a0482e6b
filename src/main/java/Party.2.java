import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Party extends GameMIDlet implements Screen {

    /* Constants for screen indices */
    private static final int SCREEN_CREDITS = 0;
    private static final int SCREEN_INSTRUCTIONS = 1;
    private static final int SCREEN_INTRO = 2;

    private static int frameCounter = 0;

    /**
     * -1 matches no screen, so nothing is painted until a screen is chosen.
     */
    private int selectedIndex = -1;

    private boolean menuDirty = false;

    /* Font for instructions text */
    private Font smallFont;
    /* Font for logo text */
    private Font titleFont;
    /* Logo layout */
    private int[][] gemLayout;
    private int[][] enemyLayout;
    /* Page of instructions text being shown */
    private int creditsIndex;
    /* Logo text lines */
    private String[] creditLines;
    /* Instructions text for each page */
    private String[][] creditWrapped;
    /* Rotation layout for intro */
    private int[][] rotationFrames;
    /* Intro animation counter */
    private int scrollTime;
    /* Intro scale values */
    private int[] depthScales;

    protected final void paintPlaying(Graphics graphics) {
        if(menuDirty) {
            if(selectedIndex == SCREEN_CREDITS) {
                // Paint background white
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0,0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            } else if(selectedIndex == SCREEN_INSTRUCTIONS) {
                // Paint background
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x303030);
                graphics.fillRect(0,0, screenWidth, screenHeight);

                // Write logo
                graphics.setColor(0xff0000);
                graphics.setFont(titleFont);
                int y = 15;
                for(int i = 0; i < creditLines.length; i++) {
                    graphics.drawString(creditLines[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += titleFont.getHeight();
                }
                y += 15;

                // Write instructions
                graphics.setColor(0xffffff);
                graphics.setFont(smallFont);
                // creditsIndex must be a valid page of creditWrapped.
                for(int i = 0; i < creditWrapped[creditsIndex].length; i++) {
                    graphics.drawString(creditWrapped[creditsIndex][i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += smallFont.getHeight();
                }
            } else if(selectedIndex == SCREEN_INTRO) {
                // Paint background white
                graphics.setColor(0xffffff);
                graphics.fillRect(0,0,screenWidth,screenHeight);

                // The animation repeats every 8 seconds
                int loopTime = scrollTime % 8000;

                // Default position determined by animation phase 
                int rotations = (loopTime - 2000) / 3;
                // The lookupLow result is treated as a fraction of 0x10000, which swings the index
                // around the middle frame. It is clamped below, before any use.
                int rotationIndex = rotationFrames.length / 2 + lookupLow(rotations) * rotationFrames.length / 2 / 0x10000;

                int scrollCounter = loopTime % 4000;

                int contrast = 0;

                // Hills show only in the first 2 s of each 4 s window, and never after 14000 ms;
                // otherwise the rotating line image is drawn.
                if(scrollCounter <= 2000 && scrollTime <= 14000) {
                    // Paint scrolling hills
                    int frame = loopTime / 1000;
                    // The hill offsets change once per second and stay within 0..1.5 screen
                    // heights.
                    int xOffset1 = (frame * 949193 + 149) % (screenHeight * 3 / 2);
                    int xOffset2 = (frame * 34091 + 9147) % (screenHeight * 3 / 2);
                    int hill1Phase = loopTime % 1000;
                    int hill2Phase = (loopTime + 500) % 1000;

                    // Brightness fades from 256 to 0 over the first second of each 4 s window,
                    // e.g. 500 ms gives 128; later times clamp to 0.
                    contrast = 256 - ((scrollTime % 4000) << 8) / 1000;
                    if(contrast < 0) {
                        contrast = 0;
                    }

                    for(int r = 0; r < 16; r++) {
                        // There are 16 evenly spaced angles over 256 steps, e.g. r = 4 gives 64.
                        int angle = (r << 8) / 16;

                        int xOut = (lookupLow(angle) >> 2);
                        int yOut = (lookupHigh(angle) >> 2);

                        // depthScales needs 16 entries, all nonzero, since each one is a divisor.
                        int posX = (screenWidth >> 1) + xOut / depthScales[r];
                        int posY = (screenHeight >> 1) + yOut / depthScales[r];

                        int radius = (4096 / depthScales[r]);
                        if(radius > 32) radius = 32;

                        int shadow = depthScales[r] >> 3;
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
                    
                    // Over a 1000 ms phase the hill moves from the right edge to about 0.43 screen
                    // widths past the left.
                    drawHill(graphics, screenWidth - ((hill1Phase * screenWidth) / 700), xOffset1 - ((hill1Phase * screenWidth) / 700), scrollTime >> 6, gemLayout, enemyLayout);
                    drawHill(graphics, screenWidth - ((hill2Phase * screenWidth) / 700), xOffset2 - ((hill1Phase * screenWidth) / 700), scrollTime >> 6, gemLayout, enemyLayout);
                } else {
                    // Paint the rotating line image
                    int xMod = 0;
                    int yMod = 0;

                    contrast = 0;

                    // Ensure index is in bounds
                    if(rotationIndex >= rotationFrames.length) {
                        rotationIndex = (rotationFrames.length - 1);
                    }

                    if(rotationIndex < 0) {
                        rotationIndex = 0;
                    }

                    // Brightness fade for each phase
                    if(scrollTime < 4000) 
                        contrast = 256 - (((scrollTime - 2000) << 8)) / 500;
                    
                    if(scrollTime > 4000  && scrollTime < 8000 )
                        contrast = 256 - (((scrollTime - 6000 ) << 8) / 500);

                    if((scrollTime < 12000  && scrollTime > 8000)) 
                        contrast = 256 - (((scrollTime % 4000 - 2000) << 8) / 500);
                    
                    if(scrollTime > (12000) ) {
                        // Past 12000 ms only frame 0 is used. Contrast reads 768 at 13000, 384 at
                        // 14000 and 0 at 15000, and the channel clamps cap it at 255.
                        contrast = 384 - ((scrollTime - (14000)) * (384)) / 1000;
                        rotationIndex = 0;
                    }

                    if(scrollTime > (16000 + 0)) 
                        contrast = ((scrollTime - (16000+0)) * (384))/1500;
                    
                    if(contrast < 0) {
                        contrast = 0;
                    }

                    // Move image left/right and up/down
                    if(scrollTime < 4000) 
                        xMod = 0 - (((1500 - Math.min( scrollTime % 2000, 1500)) * 50) / 1000);

                    if(scrollTime > 4000  && scrollTime < 8000 ) 
                        xMod += (((1500 - Math.min( scrollTime % 2000, 1500)) * 50) / 1000);

                    if((scrollTime < 12000  && scrollTime > 8000)) 
                        yMod = 0 + (((1500 - Math.min( scrollTime % 2000, 1500)) * 100) / 1000);

                    // Each frame array holds (x, y, w) triples, so the line count is a third of
                    // its length.
                    int rotationSize = rotationFrames[rotationIndex].length / 3;

                    int vertexCount = 0;

                    // Reverse directions 
                    int flip = (((loopTime / 4000) & 1) == 0)? 1 : 0;

                    // Disable flip in the last phase
                    if(scrollTime > (12000)) {
                        flip = 0;
                    }

                    // Paint lines
                    int gc = scrollTime / 5;
                    for(int i = 0; i < rotationSize; i++) {
                        int x = 0;
                        int y = 0;
                        int w = 0;
                        int h = 0;

                        // Position line
                        if(flip == 0) {
                            x = rotationFrames[rotationIndex][vertexCount++];
                        } else {
                            // When mirrored, x is measured from the right edge; subtracting w
                            // later keeps the line's right end at that mirrored point.
                            x = screenWidth - rotationFrames[rotationIndex][vertexCount++];
                        }

                        y = rotationFrames[rotationIndex][vertexCount++];

                        if(y < screenHeight) {
                            w = rotationFrames[rotationIndex][vertexCount++];
                            h = 1;

                            // Flip line
                            if(flip != 0) {
                                x -= w;
                            }

                            // Pendulum animation
                            int sn = lookupLow(gc + (y >> 1));
                            sn *= 640;
                            sn >>= 16;
                            // 0xFFFFFE00 is -512 as an int. The lookup value is scaled by
                            // 640/65536 before the shift, e.g. 65536 gives 640 - 512 = 128; the
                            // result is then held to 0..140.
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

            // Clearing the flag means nothing repaints until the next change sets it again.
            menuDirty = false;
        }
    }
}
