/*
 * Draws a full-screen canvas and routes its keys between four views: a pause screen, a quit
 * confirmation, a scrollable three-text screen, and the game's own drawing with two soft-key
 * labels on top. Static flags choose the view in a fixed priority order in both paint and
 * keyPressed: pauseVisible (here), Party.quitRequested, Party.helpScreen, and then the game.
 * initLayout must run before the pause, quit or text views are painted, because it loads their
 * strings and computes charWidth, lineHeight, charsPerLine and maxScroll. attachGame must come
 * before game painting, key handling or setActive(true), since those go through the GameMIDlet.
 * The two command slots are filled by registerCommand or placeCommand and read both when labels
 * are drawn and when a soft key is pressed.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game canvas and input handler (FullCanvas).
 * Implements CanvasHost for soft-key command management.
 * Also renders the pause screen, the quit screen and a scrollable
 * text screen when appropriate.
 */
public final class MenuCanvas extends FullCanvas implements CanvasHost {

    // =========================================================================
    // Game host
    // =========================================================================

    private GameMIDlet midlet = null;
    /**
     * Set by setActive(false) and cleared by setActive(true); while it is set, hideNotify still
     * shows the pause screen but does not call pauseApp again.
     */
    private boolean paused = false;

    // CanvasHost command fields
    private Command leftCommand = null;
    /**
     * By default the right slot takes BACK, CANCEL, STOP and EXIT commands and the left slot takes
     * SCREEN, OK, HELP and ITEM commands; the swapSides flag on the slot methods reverses this.
     */
    private Command rightCommand = null;
    private Image leftIcon = null;
    private Image rightIcon = null;

    // =========================================================================
    // Font
    // =========================================================================

    private Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // =========================================================================
    // Pause screen and text screen layout
    // =========================================================================

    private static boolean pauseVisible = false;
    private static final Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Measured from a single sample char in initLayout; the font is requested as monospace, so
     * that one width is used for every char.
     */
    private static int charWidth = 0;
    private static int lineHeight = 0;
    /**
     * Row width for wrapping, in chars: 240 / charWidth - 1, e.g. charWidth 6 gives 40 - 1 = 39.
     */
    private static byte charsPerLine = 0;
    private static int maxScroll = 0;
    /**
     * Rows scrolled on the text screen, kept between 0 and maxScroll by keyPressed; unlike the
     * layout fields it belongs to the instance.
     */
    private int scrollOffset = 0;

    /**
     * The three texts shown on the text screen; each takes one row, or several when it is wrapped.
     */
    private static String[] helpTexts = new String[3];
    private static String backLabel = null;
    private static String quitQuestion = null;
    private static String yesLabel = null;
    private static String noLabel = null;
    private static String pauseHint = null;
    private static String pauseTitle = null;

    /**
     * Loads the screen texts from string resources and computes the text layout.
     * @param fontSample sample char for computing character metrics
     */
    public static void initLayout(char fontSample) {
        pauseTitle = ResourceLoader.getString(40);
        pauseHint = ResourceLoader.getString(146);
        quitQuestion = ResourceLoader.getString(147);
        yesLabel = ResourceLoader.getString(9);
        noLabel = ResourceLoader.getString(10);
        charWidth = textFont.charWidth(fontSample);
        lineHeight = textFont.getHeight();
        charsPerLine = (byte)((240 / charWidth) - 1);
        helpTexts[0] = ResourceLoader.getString(32);
        helpTexts[1] = ResourceLoader.getString(33);
        helpTexts[2] = ResourceLoader.getString(34);
        // Rows between the header and the 22-pixel footer band. With lineHeight 13 this is (320 -
        // 13 - 3 - 22) / 13 = 21 rows.
        int visibleLines = ((320 - lineHeight) - 3 - 22) / lineHeight;
        // Counts the rows each text takes, using the same rule paint uses to advance its row
        // offset: a text shorter than wrapLen takes 1 row, otherwise length / wrapLen + 1, e.g. 80
        // chars with wrapLen 39 gives 2 + 1 = 3 rows.
        int totalLines = 0;
        byte wrapLen = charsPerLine;
        String[] strArr = helpTexts;int i=0,len=strArr.length;while(i<len){ String s=strArr[i++];if(s.length()<wrapLen){totalLines+=1;}else{totalLines+=s.length()/wrapLen+1;}}
        // Rows that don't fit form the scroll range, e.g. 30 - 21 = 9; the value is never
        // negative.
        maxScroll = (totalLines -= visibleLines) < 0 ? 0 : totalLines;
        backLabel = ResourceLoader.getString(7);
    }

    // =========================================================================
    // Command management
    // =========================================================================

    /**
     * Clears a soft-key slot for the given command. The flag selects
     * whether the command's type maps to the left or the right slot.
     */
    public final void clearCommandSlot(Command command, boolean swapSides) {
        // With swapSides false, a SCREEN/OK/HELP/ITEM command clears the left slot and a
        // BACK/CANCEL/STOP/EXIT command clears the right; with true the sides swap. Any other type
        // leaves both slots as they are, and the command in the slot is not compared to the
        // argument.
        switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                if (!swapSides) {
                    leftCommand = null;
                    leftIcon = null;
                    return;
                }
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                if (swapSides) {
                    leftCommand = null;
                    leftIcon = null;
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only through a break, that is when the command's type maps to the right slot
        // under the current swapSides value.
        rightCommand = null;
        rightIcon = null;
    }

    /**
     * Places a command on a soft key. The flag selects whether the
     * command's type maps to the left or the right slot.
     */
    public final void placeCommand(Command cmd, boolean swapSides) {
        // Uses the same type-to-side mapping as clearCommandSlot, so a command placed and later
        // cleared with the same swapSides value lands in and leaves the same slot.
        switch (cmd.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                if (!swapSides) {
                    leftCommand = cmd;
                    leftIcon = null;
                    return;
                }
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                if (swapSides) {
                    leftCommand = cmd;
                    leftIcon = null;
                    return;
                }
                break;
            default:
                return;
        }
        rightCommand = cmd;
        rightIcon = null;
    }

    /**
     * Sets the MIDlet for this canvas to delegate events and paint to.
     */
    public final void attachGame(GameMIDlet game) {
        midlet = game;
    }

    // =========================================================================
    // Painting -- may show: pause screen, quit screen, text screen, or game
    // =========================================================================

    public final void paint(Graphics g) {
        // The pause view is drawn only while ScriptScreen.playing is true; otherwise paint falls
        // through to the later views, while keyPressed still handles pauseVisible first.
        if (pauseVisible && ScriptScreen.playing) {
            // Pause screen: black background, title and footer
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            // Centres the title as if it were two chars wide, e.g. charWidth 6 gives x = (240 -
            // 12) / 2 = 114; the pause, quit and text views use a fixed 240x320 area rather than
            // GameMIDlet.screenWidth and screenHeight.
            g.drawString(pauseTitle, (240 - (charWidth << 1)) / 2,
                    (320 - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(pauseHint, 5, 320, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }

        if (Party.quitRequested) {
            // Quit confirmation screen
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            // Centres the question as if it were eight chars wide, e.g. charWidth 6 gives x = (240
            // - 48) / 2 = 96.
            g.drawString(quitQuestion, (240 - (charWidth << 3)) / 2, (320 - lineHeight) / 2,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(yesLabel, 5, 320, Graphics.BOTTOM | Graphics.LEFT);
            // The yes label sits at the left soft key and the no label at the right, matching the
            // -6 and -7 branches in keyPressed.
            g.drawString(noLabel, 235, 320, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }

        if (Party.helpScreen) {
            // Scrollable text screen
            int headerHeight = lineHeight + 3;
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawLine(0, lineHeight + 1, 240, lineHeight + 1);
            g.drawLine(0, 298, 240, 298);
            g.setColor(0xF5E78C);
            g.setFont(textFont);
            // Clips the text to the band between the header and the rule at y 298, e.g. lineHeight
            // 13 gives a header of 16 and a band 320 - 16 - 22 = 282 high that ends at 298.
            g.setClip(0, headerHeight, 240, 320 - headerHeight - 22);
            // Each scrolled row moves the text up by one line, e.g. scrollOffset 2 with lineHeight
            // 13 gives startY = 16 - 26 = -10.
            int startY = headerHeight - (scrollOffset * lineHeight);
            byte wrapLen = charsPerLine;
            int color = 16115596;
            int drawX = 1;
            int drawY = startY;

            // Render each text line, wrapping long ones
            String[] strArr = helpTexts;
            String text;
            int i=0,len=strArr.length,textLen;
            g.setColor(color);
            int offset = 0;
            // A text that starts with a space gets textLen 0, so it takes the single-row path
            // whatever its length, is clipped at the right edge instead of wrapped, and advances
            // the offset by just one row.
            for(;i<len;){text= strArr[i++];textLen=text.length();if(text.charAt(0)==' '){textLen=0;}
                if (textLen < wrapLen) {
                    // Short line: render directly
                    if ((drawY + (offset * lineHeight)) > 0 && (drawY + (offset * lineHeight)) < 320) {
                        g.drawString(text, drawX, drawY + (offset * lineHeight), Graphics.TOP | Graphics.LEFT);
                    }
                    offset++;
                    continue;
                }
                // Wrap long lines over several rows
                int rowY = drawY + (offset * lineHeight);
                int fullLen = text.length();
                if (fullLen != 0) {
                    // Rows needed, rounded up: 80 chars with wrapLen 39 gives 2, and the remainder
                    // 2 makes it 3.
                    int rows = fullLen / wrapLen;
                    if (fullLen % wrapLen != 0) {
                        rows++;
                    }
                    g.setColor(color);
                    if (fullLen < wrapLen) {
                        g.drawSubstring(text, 0, fullLen, drawX, rowY, Graphics.TOP | Graphics.LEFT);
                    } else if (fullLen % wrapLen == 0) {
                        for (int ci = 0; ci < rows; ci++) {
                            if ((rowY + (ci * lineHeight)) > 0 && (rowY + (ci * lineHeight)) < 320) {
                                g.drawSubstring(text, ci * wrapLen, wrapLen, drawX, rowY + (ci * lineHeight),
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        // Draws rows - 1 full rows and then the remainder, e.g. 80 chars: rows 0
                        // and 1 hold 39 chars each, and row 2 holds 80 - 78 = 2 chars from index
                        // 78. After the loop ci equals rows - 1, which places the remainder on the
                        // next row.
                        int ci;
                        if (fullLen % wrapLen != 0) {
                            for (ci = 0; ci < rows - 1; ci++) {
                                if ((rowY + (ci * lineHeight)) > 0 && (rowY + (ci * lineHeight)) < 320) {
                                    g.drawSubstring(text, ci * wrapLen, wrapLen, drawX, rowY + (ci * lineHeight),
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if ((rowY + (ci * lineHeight)) > 0 && (rowY + (ci * lineHeight)) < 320) {
                                g.drawSubstring(text, (rows - 1) * wrapLen, fullLen - ((rows - 1) * wrapLen),
                                        drawX, rowY + (ci * lineHeight), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                // Advances by textLen / wrapLen + 1 rows, the same formula initLayout uses, so the
                // scroll range matches the space the text takes; for 78 chars this is 3 rows
                // although only 2 are drawn.
                offset += textLen / wrapLen;
                offset++;
            }

            // Scroll bar
            g.setColor(0x530707);
            // The track runs from y 59 to 262. A 100-pixel thumb moves from y 61 at scrollOffset 0
            // to y 161 at maxScroll (60 + 100 + 1); when nothing scrolls, a 200-pixel thumb fills
            // the track.
            g.fillRect(234, 59, 4, 203);
            g.setColor(0xE6B664);
            if (maxScroll > 0) {
                g.fillRect(235, 60 + ((scrollOffset * 100) / maxScroll) + 1, 2, 100);
            } else {
                g.fillRect(235, 61, 2, 200);
            }
            // Restores the full clip so the back label in the footer, below the text band, can be
            // drawn.
            g.setClip(0, 0, 240, 320);
            g.drawString(backLabel, 235, 320, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }

        // Normal game rendering
        try {
            // The game draws first, and the soft-key labels are overlaid in the bottom band; a
            // Throwable from any of it is caught, leaving the frame only partly drawn.
            midlet.paint(g);

            // Draw command bar with outline effect
            int drawHeight = GameMIDlet.screenHeight - 2;
            // Limits drawing to a bottom band menuFont height + 6 pixels tall, so the label
            // strokes stay inside the command bar.
            g.setClip(0, GameMIDlet.screenHeight - (menuFont.getHeight() + 2 + 4),
                    GameMIDlet.screenWidth, menuFont.getHeight() + 2 + 4);
            g.setFont(menuFont);

            if (leftCommand != null) {
                int x = 0 + 2;
                int y = drawHeight - 1;
                // Black outline (4 directions around center)
                g.setColor(0);
                g.drawString(leftCommand.getLabel(), x,     y,     Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x + 1, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x + 2, y,     Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x + 1, y + 1, Graphics.BOTTOM | Graphics.LEFT);
                // White center
                g.setColor(0xFFFFFF);
                g.drawString(leftCommand.getLabel(), x + 1, y,     Graphics.BOTTOM | Graphics.LEFT);
            }

            if (rightCommand != null) {
                // The right label is anchored at its right edge, three pixels in from the current
                // screen width, and gets the same outline around (x, y).
                int x = GameMIDlet.screenWidth - 3;
                int y = drawHeight - 1;
                g.setColor(0);
                g.drawString(rightCommand.getLabel(), x - 1, y,     Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x,     y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x + 1, y,     Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x,     y + 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0xFFFFFF);
                g.drawString(rightCommand.getLabel(), x,     y,     Graphics.BOTTOM | Graphics.RIGHT);
            }
        } catch (Throwable e) {
        }
    }

    // =========================================================================
    // Input handling
    // =========================================================================

    protected final void keyPressed(int keyCode) {
        // While pauseVisible is set, every key is taken here, so none reaches the quit, text or
        // game handling.
        if (pauseVisible) {
            // Any key repaints; only the left soft key leaves the pause screen
            // -6 is the left soft key, and only it resumes the game and hides the pause screen.
            if (pauseVisible && keyCode == -6) {
                midlet.resume();
                pauseVisible = false;
            }
            repaint();
            return;
        }

        // On the quit view only the two soft keys act; other keys fall through to the checks
        // below.
        if (Party.quitRequested && keyCode == -6) {
            // Left soft key confirms
            midlet.resume();
            return;
        }
        if (Party.quitRequested && keyCode == -7) {
            // Cancel quit
            Party.quitRequested = false;
            return;
        }

        // The text screen takes every key: the right soft key closes it, UP and DOWN scroll, and
        // all others are ignored.
        if (Party.helpScreen) {
            if (keyCode == -7) {
                // Leave the text screen
                Party.helpScreen = false;
                return;
            }
            switch (getGameAction(keyCode)) {
                case UP:
                    // Keeps scrollOffset in 0..maxScroll, e.g. with maxScroll 9 a DOWN press at 9
                    // leaves it at 9.
                    scrollOffset--;
                    scrollOffset = (scrollOffset < 0) ? 0 : scrollOffset;
                    return;
                case DOWN:
                    scrollOffset++;
                    if (scrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }

        try {
            // In the game view each soft key sends the command held in its slot, if there is one,
            // and other keys go to handleKeyPressed; any Throwable from the game is caught.
            if (keyCode == -6) {
                // Left soft key
                if (leftCommand != null) {
                    midlet.handleCommand(leftCommand);
                }
            } else if (keyCode == -7) {
                // Right soft key
                if (rightCommand != null) {
                    midlet.handleCommand(rightCommand);
                }
            } else if (keyCode != -11 && keyCode != -12) {
                // Keys -11 and -12 are not passed to the game
                midlet.handleKeyPressed(keyCode);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Sends every key except the two soft keys to the game, whichever view is showing, because no
     * pause, quit or text check is made here; keyReleased behaves the same way.
     */
    protected final void keyRepeated(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                midlet.handleKeyHeld(keyCode);
            }
        } catch (Throwable e) {
        }
    }

    protected final void keyReleased(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                midlet.handleKeyReleased(keyCode);
            }
        } catch (Throwable e) {
        }
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    protected final void hideNotify() {
        // Show the pause screen when the canvas is hidden, then pause the game
        pauseVisible = true;
        // Requests the pause view before pausing the game; pauseApp is skipped if setActive(false)
        // has already marked the canvas paused.
        repaint();
        try {
            if (!paused) {
                midlet.pauseApp();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Passing false only sets the flag; passing true clears it and makes this canvas current on
     * the display.
     */
    public final void setActive(boolean active) {
        if (active) {
            paused = false;
            // Needs a MIDlet set by attachGame. Showing the canvas again while it is shown would
            // hide it first on hosts that always notify, and hiding pauses the game.
            if (Display.getDisplay(midlet).getCurrent() != this) {
                Display.getDisplay(midlet).setCurrent(this);
            }
        } else {
            paused = true;
        }
    }

    // =========================================================================
    // Command registration
    // =========================================================================

    public final void registerCommand(Command cmd) {
        // Uses the fixed mapping with no swap: action-type commands go to the left slot and
        // back-type commands to the right, replacing whatever the slot held; other types are
        // ignored.
        switch (cmd.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                this.leftCommand = cmd;
                leftIcon = null;
                return;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                this.rightCommand = cmd;
                rightIcon = null;
                return;
            default:
        }
    }

    /**
     * Clears the slot chosen by the command's type alone, even when that slot holds a different
     * command.
     */
    public final void unregisterCommand(Command command) {
        switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand = null;
                leftIcon = null;
                return;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = null;
                rightIcon = null;
                return;
            default:
        }
    }

    // =========================================================================
    // Screen dimensions
    // =========================================================================

    protected final void sizeChanged(int w, int h) {
        // Updates the shared size used by the game view and its command bar; the pause, quit and
        // text views keep drawing at 240x320.
        GameMIDlet.screenWidth = w;
        GameMIDlet.screenHeight = h;
    }
}
