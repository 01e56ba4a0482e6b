/*
 * Draws one game dialog at a time with the MIDP Graphics API, and keeps all of its state in static
 * fields. init must run first, because it sets the fonts, the palette and the arrow image. A begin
 * call (beginList, beginPanel or beginBox) clears the state through reset, picks the mode and
 * fixes the geometry. After that, addItem fills list rows or setText wraps text into pages, and
 * scroll moves the page and the selection. paint draws the title band and the body for the current
 * mode, and it draws the body only while GameData.redrawPending is set. wrapPages also fills
 * inlineImages, which drawPage reads, so the latest wrap decides which images the "img=" markers
 * refer to.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
    /**
     * Stays -1 until the first begin call, and reset makes it 0. paint draws a body only for modes
     * 1 (list), 2 (panel) and 3 (box), so any other value draws nothing but the lazily loaded
     * header image.
     */
    private static int mode = -1;

    /**
     * Palette given to init, read by index: 0 title text, 1 title colour before the text, 2 body
     * text, 4 box fill, 5 type-2 items, 6 selection bar, 7 selected item text, 8 box border.
     */
    private static int[] colors;
    private static Font titleFont;
    private static Font bodyFont;
    private static int selectedIndex = 0;
    private static int itemCount = 0;
    private static int originX = -1;
    private static int originY = -1;
    private static int width = -1;
    private static int height = -1;
    /**
     * Height kept free below the dialog when setImageAndText clamps it, and below the centre point
     * in drawTitle; init sets it to 20.
     */
    private static int bottomMargin;
    private static String[] titleLines;
    private static Image dialogImage;
    private static Image headerImage;
    /**
     * In list rows and titles, 1 centres the text. In list rows any value other than 0 gives a
     * centred anchor. reset leaves this field unchanged.
     */
    private static int alignment = 0;
    private static Image arrowImage;
    private static int pageIndex;
    private static boolean paginated;
    /**
     * Set by setText when the text fits on one page, and by scroll on reaching the last page.
     * drawPage uses it to choose the down-arrow frame.
     */
    private static boolean atLastPage;
    private static String[][] pageLines;
    private static String[][] itemLines;
    private static int[] itemTypes;
    private static Image[] itemImages;
    /**
     * Largest image height and width passed to addItem so far; they set the row height and the
     * text column, and reset returns them to 0.
     */
    private static int maxImageHeight;
    private static int maxImageWidth;
    /**
     * 0 means the title animation clock has not started; drawTitle stores the current time on its
     * first animated frame. beginList clears it, reset does not.
     */
    private static long startTime;
    /**
     * The title band starts at headerY and is headerHeight tall; setImageAndText sets it to 0 and
     * to at least 40.
     */
    private static int headerY = -1;
    private static int headerHeight = -1;
    /**
     * Images collected by the most recent wrapPages call. A marker line "img=k" in pageLines
     * refers to inlineImages[k].
     */
    private static Image[] inlineImages;
    private static boolean textOnly;
    /**
     * A list item whose first line equals this string is drawn in red. Until loadHighlight runs it
     * is null, and equals(null) is false, so no item matches.
     */
    private static String highlightText;
    /**
     * Width that setText wraps to. Only beginPanel and beginBox set it, and reset puts it back to
     * -1.
     */
    private static int wrapWidth = -1;
    /**
     * Box colour overrides: [0] text, [1] fill, [2] border. An entry of -1 means the matching
     * palette colour is used.
     */
    private static int[] customColors = new int[3];
    /**
     * Box mode draws its fill and border only when this is non-zero; beginPanel and beginBox set
     * it to 255.
     */
    private static int alpha = -1;

    public static void loadHighlight() {
        highlightText = ResourceLoader.getString(148);
    }

    /**
     * Must run before any begin call, because setImageAndText and addItem wrap text with these
     * fonts. It also asks for a redraw.
     */
    public static void init(int[] colors) {
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bottomMargin = 20;
        MessageBox.colors = colors;
        arrowImage = ResourceLoader.loadImage(1);
        GameData.redrawPending = true;
    }

    public static void paint(Graphics g) {
        // The header image is loaded once, in scene 26, and drawn only on the frame that loads it.
        if (headerImage == null && GameData.getSceneId() == 26) {
            headerImage = ResourceLoader.loadImage(12);
            g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        switch (mode) {
            case 1:
                drawTitle(g);
                if (GameData.redrawPending) {
                    // A row is as tall as the body font or the tallest item image plus 2,
                    // whichever is larger; with a 14 px font and a 16 px icon, h is 18.
                    int h = Math.max(bodyFont.getHeight(), maxImageHeight + 2);
                    g.setFont(bodyFont);
                    // Text starts past an 8 px margin, an 8 px gap and the image column. With
                    // alignment 1 it is centred on the middle of the box instead.
                    int textX = originX + 8 + 8 + maxImageWidth;
                    int centerX = originX + 8;
                    if (alignment == 1) {
                        textX = originX + (width >> 1);
                    }
                    // The scroll band starts below room for the 18 px up arrow and an 8 px margin.
                    // It also gives up 26 px at the bottom for the down arrow.
                    int scrollY = originY + 18 + 8;
                    int clipHeight = height - 18 - 8 - 26;
                    // Example: a clipHeight of 180 with h of 18 gives 10 visible rows, and the
                    // selection sits on row (10-1)>>1 = 4.
                    int visibleItems = clipHeight / h;
                    int selectedCenterIndex = (visibleItems - 1) >> 1;
                    int ySub = (h - maxImageHeight) >> 1;
                    int textYOffset = (h - bodyFont.getHeight()) >> 1;
                    int positionOnScreen = h;
                    int totalHeight = 0;

                    // First pass: it adds up the content height and records where the selected
                    // item starts. Each item takes h for its first line plus one font height for
                    // each further wrapped line.
                    for (int i = 0; i < itemCount; i++) {
                        String[] lines = itemLines[i];
                        if (i == selectedIndex) {
                            positionOnScreen = totalHeight;
                        }

                        totalHeight += h + bodyFont.getHeight() * (lines.length - 1);
                    }

                    // keep the selected item roughly centred in the visible area
                    positionOnScreen -= selectedCenterIndex * h;
                    boolean drawUp = false;
                    boolean drawDown = false;
                    // If the selected item has more lines than there are rows from the centre row
                    // down, the view scrolls further by the overflow, capped at
                    // selectedCenterIndex rows. With 10 rows, centre 4 and an 8-line item, the
                    // overflow is 8-6 = 2, so it shifts by 2h.
                    if (visibleItems - selectedCenterIndex < itemLines[selectedIndex].length) {
                        positionOnScreen += ((itemLines[selectedIndex].length - (visibleItems - selectedCenterIndex)) * h > selectedCenterIndex * h) ? selectedCenterIndex * h : ((itemLines[selectedIndex].length - (visibleItems - selectedCenterIndex)) * h);
                    }

                    // The scroll offset is clamped between 0 and totalHeight minus one screenful.
                    // When all items fit, the min turns negative and the max gives 0, so the list
                    // starts at the top.
                    int elementY = scrollY - Math.max(0, Math.min(positionOnScreen, totalHeight - visibleItems * h));

                    for (int i = 0; i < itemCount; i++) {
                        String[] lines = itemLines[i];
                        if (i == selectedIndex) {
                            // The bar covers the whole selected item, but no more than the visible
                            // rows allow.
                            int selectionHeight = Math.min(h + (visibleItems - 1) * bodyFont.getHeight(), h + bodyFont.getHeight() * (lines.length - 1));
                            g.setColor(colors[6]);
                            g.fillRect(originX + 8, elementY, width - 8 - 8, selectionHeight);
                        }

                        // Colour order: type 2 items use colors[5]. Other items start from
                        // colors[2], turn black in states 1 and 4, and then take the selected or
                        // highlight colour. White for a selected item in state 1 overrides all of
                        // these.
                        if (itemTypes[i] == 2) {
                            g.setColor(colors[5]);
                        } else {
                            g.setColor(colors[2]);
                            if (GameMIDlet.getInstance().state == 1 || GameMIDlet.getInstance().state == 4) {
                                g.setColor(0x000000);
                            }

                            if (i == selectedIndex) {
                                if (itemLines[i][0].equals(highlightText)) {
                                    g.setColor(0xff0000);
                                } else {
                                    g.setColor(colors[7]);
                                }

                                if (GameMIDlet.getInstance().state == 1) {
                                    g.setColor(0xffffff);
                                }
                            } else {
                                if (itemLines[i][0].equals(highlightText)) {
                                    g.setColor(0xff0000);
                                }
                            }
                        }

                        int anchor = Graphics.TOP | Graphics.HCENTER;
                        if (alignment == 0) {
                            anchor = Graphics.TOP | Graphics.LEFT;
                        }

                        for (int j = 0; j < lines.length; j++) {
                            // A line outside the band is skipped. It asks for the up arrow if its
                            // item lies above the selection, and for the down arrow otherwise,
                            // which includes the selected item itself.
                            if ((elementY < scrollY) || ((elementY + h) > (scrollY + clipHeight))) {
                                if (i < selectedIndex) {
                                    drawUp = true;
                                } else {
                                    drawDown = true;
                                }
                            } else {
                                // An item image is drawn only beside the first line of its item.
                                if (itemImages[i] != null && j == 0) {
                                    int alignCorrection = 0;
                                    if (alignment == 1) {
                                        int lineWidth = 0;
                                        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                                            lineWidth = Math.max(lineWidth, bodyFont.stringWidth(lines[lineIndex]));
                                        }

                                        // This places the image just left of the widest centred
                                        // line. Example: textX 88, maxImageWidth 16 and a widest
                                        // line of 60 give a correction of 88-(16+8+30) = 34. The
                                        // image then sits at x 42, and the text spans 58 to 118.
                                        alignCorrection = textX - (maxImageWidth + 8 + (lineWidth >> 1));
                                    }

                                    g.drawImage(itemImages[i], centerX + alignCorrection, elementY + ySub, Graphics.TOP | Graphics.LEFT);
                                }

                                g.drawString(lines[j], textX, elementY + textYOffset, anchor);
                            }

                            // Lines after the first advance by the font height, while the step
                            // past the item's last line comes from h below.
                            if (j < lines.length - 1) {
                                elementY += bodyFont.getHeight();
                            }
                        }

                        elementY += h;
                    }

                    if (drawUp) {
                        // Both arrows are centred on the box's 18 px arrow cell. The up arrow sits
                        // at the top margin and the down arrow just above the bottom margin.
                        drawUpArrow(g, originX + width / 2 - 18 / 2, originY + 8, true);
                    }

                    if (drawDown) {
                        drawDownArrow(g, originX + width / 2 - 18 / 2, originY + height - 18 - 8, false);
                    }
                }
                break;
            case 2:
                drawTitle(g);
                if (GameData.redrawPending) {
                    drawPage(g, false);
                }
                break;
            case 3:
                if (GameData.redrawPending) {
                    int right = originX + width;
                    int bottom = originY + height;
                    g.setClip(originX, originY, right, bottom);
                    // A fill and a one-pixel outline are drawn only when alpha is non-zero;
                    // colours come from customColors, or from the palette where an entry is -1.
                    if (alpha != 0) {
                        if (customColors[1] == -1) {
                            g.setColor(colors[4]);
                        } else {
                            g.setColor(customColors[1]);
                        }

                        g.fillRect(originX, originY, width, height);
                        if (customColors[2] == -1) {
                            g.setColor(colors[8]);
                        } else {
                            g.setColor(customColors[2]);
                        }

                        g.drawLine(originX, originY, right, originY);
                        g.drawLine(right, originY, right, bottom);
                        g.drawLine(originX, bottom, right, bottom);
                        g.drawLine(originX, originY, originX, bottom);
                    }

                    drawPage(g, true);
                }
                break;
            default:
                break;
        }

        // Body drawing above runs only while GameData.redrawPending is true. The flag is cleared
        // after one paint, and each begin, setText or scroll call sets it again. A multi-line
        // title keeps it set.
        if (textOnly || titleLines == null || titleLines.length == 1) {
            GameData.redrawPending = false;
        }
    }

    /**
     * The itemCount argument only sizes the item arrays; the count of added items starts at 0 and
     * grows in addItem. With origin 0,0 and width and height set to -1, setImageAndText moves the
     * list below the title band and fills the rest of the screen. Clearing startTime restarts the
     * title animation.
     */
    public static void beginList(int itemCount, Image image, String text, int alignment) {
        MessageBox.itemCount = 0;
        reset();
        itemImages = new Image[itemCount];
        itemLines = new String[itemCount][];
        itemTypes = new int[itemCount];
        originX = 0;
        originY = 0;
        width = -1;
        height = -1;
        mode = 1;
        MessageBox.alignment = alignment;
        setImageAndText(image, text);
        startTime = 0L;
        GameData.redrawPending = true;
    }

    /**
     * setImageAndText may still push originY below the title band and shrink the height; the wrap
     * width leaves 16 px on each side of the clamped width.
     */
    public static void beginPanel(Image image, String text, int alignment, int x, int y, int width, int height) {
        reset();
        mode = 2;
        originX = x;
        originY = y;
        MessageBox.width = width;
        MessageBox.height = height;
        MessageBox.alignment = alignment;
        alpha = 255;
        setImageAndText(image, text);
        wrapWidth = MessageBox.width - 32;
        GameData.redrawPending = true;
    }

    /**
     * The box always opens at 20,20, whatever x is, and its size is clamped to what fits on the
     * screen from there. No title is set, so titleLines stays null and paint clears redrawPending
     * after each frame. colors must hold at least three entries.
     */
    public static void beginBox(int x, int width, int height, int alignment, int[] colors) {
        reset();
        mode = 3;
        alpha = 255;
        MessageBox.alignment = alignment;
        originX = 20;
        originY = 20;
        MessageBox.width = width;
        MessageBox.width = Math.min(width, GameMIDlet.screenWidth - originX);
        MessageBox.height = height;
        MessageBox.height = Math.min(height, GameMIDlet.screenHeight - originY);
        wrapWidth = MessageBox.width - 16;

        for (int i = 0; i < 3; i++) {
            customColors[i] = colors[i];
        }
        GameData.redrawPending = true;
    }

    /**
     * After reset the mode is 0, so paint draws no dialog body until another begin call.
     */
    public static void activate() {
        reset();
        GameData.redrawPending = true;
    }

    /**
     * Works only in list mode. index must be below the size given to beginList.
     */
    public static void addItem(int index, Image image, String text, int type) {
        if (mode == 1) {
            if (image != null) {
                maxImageHeight = Math.max(maxImageHeight, image.getHeight());
                maxImageWidth = Math.max(maxImageWidth, image.getWidth());
            }

            // The count grows by one whenever index is not below it, so adding indexes 0, 1 and 2
            // in order gives 3. Adding an existing index again replaces that item without changing
            // the count.
            if (index + 1 > itemCount) {
                itemCount++;
            }

            if (image != null) {
                itemImages[index] = image;
            }

            // The wrap width is the box width minus three 8 px gaps and the widest image so far,
            // so items added before a wider image keep their earlier wrap. This wrapText call also
            // replaces inlineImages.
            itemLines[index] = wrapText(text, width - 8 - 8 - 8 - maxImageWidth, bodyFont);
            itemTypes[index] = type;
        }
    }

    /**
     * Ignored in scene 25. A page is height minus 36 and 16 px tall, which leaves room for the
     * arrows and margins. wrapWidth comes from beginPanel or beginBox, so one of them must run
     * first.
     */
    public static void setText(String text) {
        if (GameData.getSceneId() == 25) {
            return;
        }

        pageLines = wrapPages(text, height - 36 - 16, wrapWidth, bodyFont);
        // Text spread over several pages turns on paging from the first page. A single page marks
        // the last page at once, so isAtLastPage returns true straight away.
        if (pageLines.length > 1) {
            paginated = true;
            pageIndex = 0;
        } else {
            atLastPage = true;
        }

        GameData.redrawPending = true;
    }

    /**
     * The page index is clamped between the first and last page, and atLastPage follows it.
     * selectedIndex is taken from GameData.selectedRow on every call, paginated or not.
     */
    public static void scroll(int direction) {
        if (paginated) {
            pageIndex += direction;
            pageIndex = Math.max(0, pageIndex);
            pageIndex = Math.min(pageLines.length - 1, pageIndex);
            atLastPage = pageIndex == pageLines.length - 1;
        }

        GameData.redrawPending = true;
        selectedIndex = GameData.selectedRow;
    }

    public static boolean isAtLastPage() {
        return atLastPage;
    }

    /**
     * With null text the title is one empty line and textOnly is set. Otherwise the title wraps to
     * the screen width minus 1, minus 25 with an icon or 8 without. These widths match the title x
     * offsets of 26 and 9 in drawTitle.
     */
    private static void setImageAndText(Image image, String text) {
        textOnly = false;
        dialogImage = image;
        if (text == null) {
            titleLines = new String[]{""};
            textOnly = true;
        } else {
            // This local width exists only inside the else branch. The lines after the branch read
            // and write the width field.
            int width = GameMIDlet.screenWidth - 1;
            if (dialogImage != null) {
                width -= 25;
            } else {
                width -= 8;
            }

            titleLines = wrapText(text, width, titleFont);
        }

        // The title band is 40 px tall, or the dialog image height plus 2 if that is taller.
        headerY = 0;
        headerHeight = 40;
        if (dialogImage != null) {
            headerHeight = Math.max(headerHeight, dialogImage.getHeight() + 2);
        }

        originY = Math.max(originY, headerY + headerHeight);
        // A width or height of -1 means fill the screen. Both are then clamped to what fits from
        // the origin, and the height also leaves bottomMargin free. Example: on a 176x208 screen
        // with originY 40, the height is at most 208-40-20 = 148.
        if (width == -1) {
            width = GameMIDlet.screenWidth;
        }

        width = Math.min(width, GameMIDlet.screenWidth - originX);
        if (height == -1) {
            height = GameMIDlet.screenHeight;
        }

        height = Math.min(GameMIDlet.screenHeight - originY - bottomMargin, height);
        GameData.redrawPending = true;
    }

    /**
     * Clears all per-dialog state and sets mode 0. Fonts, palette, arrowImage, highlightText,
     * alignment, startTime and bottomMargin are kept.
     */
    private static void reset() {
        mode = 0;
        titleLines = null;
        atLastPage = false;
        pageIndex = 0;
        itemCount = 0;
        selectedIndex = 0;
        dialogImage = null;
        itemImages = null;
        maxImageHeight = 0;
        maxImageWidth = 0;
        inlineImages = null;
        itemLines = null;
        itemTypes = null;
        pageLines = null;
        wrapWidth = -1;
        originX = -1;
        originY = -1;
        width = -1;
        height = -1;
        headerHeight = -1;
        headerY = -1;
        alpha = -1;
        for (int i = 0; i < customColors.length; i++) {
            customColors[i] = -1;
        }

        paginated = false;
    }

    /**
     * In states 1, 2 and 4 it blanks the screen to white on redraw frames. In state 2 it centres
     * dialogImage above the text block and moves originY up to meet it, which needs pageLines and
     * dialogImage to be set. Other states draw the palette title band.
     */
    private static void drawTitle(Graphics g) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (GameMIDlet.getInstance().state == 2 || GameMIDlet.getInstance().state == 4 || GameMIDlet.getInstance().state == 1) {
            if (GameData.redrawPending) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                if (GameMIDlet.getInstance().state == 2) {
                    int y = ((GameMIDlet.screenHeight - bottomMargin) >> 1) - ((bodyFont.getHeight() * pageLines.length) >> 1);
                    g.drawImage(dialogImage, GameMIDlet.screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
                    originY = y + (dialogImage.getHeight() >> 1) - 18;
                }
            }
        } else {
            int titleXOffset = 8 + 1;
            g.setColor(colors[1]);
            // A dialog with no title shows the image centred on a black screen, drawn on redraw
            // frames only.
            if (textOnly) {
                if (GameData.redrawPending) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    g.drawImage(dialogImage, GameMIDlet.screenWidth >> 1, headerY + 1, Graphics.TOP | Graphics.HCENTER);
                }
            } else if ((GameData.redrawPending) || (titleLines.length > 1)) {
                if (dialogImage != null) {
                    g.drawImage(dialogImage, 1, headerY + 1, Graphics.TOP | Graphics.LEFT);
                    titleXOffset = 26;
                }
            }

            if (titleLines != null) {
                int y = headerY;
                // The title text is vertically centred in the band.
                y += (headerHeight - titleFont.getHeight()) >> 1;
                g.setColor(colors[0]);
                g.setFont(titleFont);
                int anchor = Graphics.TOP | Graphics.LEFT;
                if (dialogImage == null && alignment == 1) {
                    titleXOffset = GameMIDlet.screenWidth >> 1;
                    anchor = Graphics.TOP | Graphics.HCENTER;
                }

                if (titleLines.length > 1) {
                    // each title line is shown in turn, scrolling up into the next one
                    long time = System.currentTimeMillis();
                    if (startTime == 0L) {
                        startTime = time;
                    }

                    int milliseconds = (int) (time - startTime);
                    int cycleDuration = 1500;
                    // Example with 3 lines: the cycle is 1500*3+500 = 5000 ms. Each line holds
                    // still for 1000 ms and then scrolls up for 500 ms while the next line rises
                    // in. The last line scrolls out to blank. In the final 500 ms the index is
                    // past the end and left at -1, so only the first line slides in.
                    int cycle = cycleDuration * titleLines.length + 500;
                    milliseconds %= cycle;
                    int offset = headerHeight;
                    int animationTime = 500;
                    int textIndex = milliseconds / cycleDuration;
                    int remainder = milliseconds % cycleDuration;
                    if (textIndex < titleLines.length) {
                        remainder -= cycleDuration - animationTime;
                    } else {
                        textIndex = -1;
                    }

                    // The clip is narrowed to the title band so that scrolling lines cannot draw
                    // outside it, and the caller's clip is put back afterwards.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    g.setClip(0, headerY, GameMIDlet.screenWidth, headerHeight);
                    String currentText = null;
                    if (textIndex >= 0) {
                        currentText = titleLines[textIndex];
                    }

                    if (remainder < 0) {
                        if (currentText != null) {
                            g.drawString(currentText, titleXOffset, y, anchor);
                        }
                    } else {
                        String nextText = null;
                        if (textIndex + 1 < titleLines.length) {
                            nextText = titleLines[textIndex + 1];
                        }

                        // The offset grows linearly from 0 to headerHeight over 500 ms; with a 40
                        // px band and 250 ms elapsed it is 20.
                        int animOffset = offset * remainder / animationTime;
                        if (currentText != null) {
                            g.drawString(currentText, titleXOffset, y - animOffset, anchor);
                        }

                        if (nextText != null) {
                            g.drawString(nextText, titleXOffset, y + offset - animOffset, anchor);
                        }
                    }

                    g.setClip(clipX, clipY, clipW, clipH);
                } else if (GameData.redrawPending) {
                    g.drawString(titleLines[0], titleXOffset, y, anchor);
                }
            }
        }
    }

    /**
     * Draws the current page from pageLines. Text is indented 8 px, or 16 px in panel mode. Its
     * colour comes from customColors[0] or the palette, and it is black in state 2. box selects
     * the down-arrow frame shown on the last page.
     */
    private static void drawPage(Graphics g, boolean box) {
        int left = originX;
        int right = originX + width;
        int centerX = originX + width / 2;
        int top = originY;
        int bottom = originY + height;
        int y = originY + 8;
        int lineHeight = bodyFont.getHeight();
        int x = originX + 8;
        if (mode == 2) {
            x += 8;
        }

        if (customColors[0] == -1) {
            g.setColor(colors[2]);
        } else {
            g.setColor(customColors[0]);
        }

        if (GameMIDlet.getInstance().state == 2) {
            g.setColor(0);
        }

        g.setFont(bodyFont);
        if (paginated && pageIndex > 0) {
            drawUpArrow(g, centerX - 18 / 2, top + 2, false);
        }

        // The first line starts 8 px plus one 18 px arrow cell below the top, so the up arrow has
        // room.
        y += 18;
        g.setClip(left, top, right, bottom);

        for (int i = 0; i < pageLines[pageIndex].length; i++) {
            // Lines without "img=" are text. Scene 5 always centres them.
            if (pageLines[pageIndex][i].indexOf("img=") == -1) {
                if (alignment == 1 || GameData.getSceneId() == 5) {
                    g.drawString(pageLines[pageIndex][i], centerX, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(pageLines[pageIndex][i], x, y, Graphics.TOP | Graphics.LEFT);
                }

                y += lineHeight;
            } else {
                // If no images were collected, a marker line is skipped and takes no space.
                if (inlineImages == null || inlineImages.length == 0) {
                    continue;
                }

                // "img=<n>" refers to the n-th image collected by wrapPages
                int imageIndex = Integer.parseInt(pageLines[pageIndex][i].substring(4));
                if (alignment == 1 || GameData.getSceneId() == 5) {
                    g.drawImage(inlineImages[imageIndex], centerX, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(inlineImages[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
                }

                // An image line advances by the image's own height, not by the line height.
                y += inlineImages[imageIndex].getHeight();
            }
        }

        // On the last page a box shows the arrow frame chosen by the raised variant, while a panel
        // shows none. Any earlier page of paged text shows the plain down arrow.
        if (atLastPage) {
            if (box) {
                drawDownArrow(g, centerX - 18 / 2, bottom - 18 - 1, true);
            }
        } else if (paginated) {
            drawDownArrow(g, centerX - 18 / 2, bottom - 18 - 1, false);
        }

        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * The clip limits arrowImage to one 18x18 cell, and its top cell is drawn here. Unless
     * setDefaultClip is set, the clip is left at that cell for the caller to reset.
     */
    private static void drawUpArrow(Graphics g, int x, int y, boolean setDefaultClip) {
        g.setClip(x, y, 18, 18);
        g.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.LEFT);
        if (setDefaultClip) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
    }

    /**
     * The clip stays on the 18x18 cell while the image is drawn 18 px higher, so the cell shows
     * the image rows 18 px down; raised shows the rows 36 px down. The full-screen clip is always
     * put back.
     */
    private static void drawDownArrow(Graphics g, int x, int y, boolean raised) {
        if (raised) {
            int imageY = y - 36;
            g.setClip(x, y, 18, 18);
            g.drawImage(arrowImage, x, imageY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, 18, 18);
            g.drawImage(arrowImage, x, y - 18, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * A maxHeight of -1 turns off paging, so wrapPages returns a single page and this method
     * returns it. It still replaces inlineImages.
     */
    public static String[] wrapText(String text, int width, Font font) {
        return wrapPages(text, -1, width, font)[0];
    }

    /**
     * Splits text at each literal backslash-n pair, then wraps each segment to width by measuring
     * growing substrings in font. A segment holding "img=" becomes one image marker. When
     * maxHeight is not -1, a new page starts whenever the next line or image would go past it.
     * Empty text gives one page holding one empty line.
     */
    public static String[][] wrapPages(String text, int maxHeight, int width, Font font) {
        int i = 0;
        int textLength = text.length();
        Vector line = new Vector();
        Vector pages = new Vector();
        int height = 0;
        int lineHeight = 0;
        Vector images = new Vector();
        int lineEnd;

        do {
            // line breaks are written as a literal backslash followed by 'n'
            if ((lineEnd = text.indexOf("\\n", i)) == -1) {
                lineEnd = textLength;
            }

            boolean lineDone = false;
            // The resource number is read from the fourth character after the segment start up to
            // the segment end, so the marker must begin the segment.
            if (text.indexOf("img=", i) != -1 && text.indexOf("img=", i) < lineEnd) {
                if ((lineEnd = text.indexOf("\\n", i)) == -1) {
                    lineEnd = textLength;
                }

                Image image = ResourceLoader.loadImage(Integer.parseInt(text.substring(i + 4, lineEnd)));
                images.addElement(image);
                int imageHeight = image.getHeight();
                if (maxHeight != -1 && height + imageHeight > maxHeight) {
                    pages.addElement(line);
                    height = 0;
                    line = new Vector();
                }

                height += imageHeight;
                // The stored marker holds the index into images, not the resource number, which is
                // why drawPage looks it up in inlineImages.
                line.addElement("img=" + (images.size() - 1));
                // Skips the segment and its two-character separator.
                i = lineEnd + "\\n".length();
                lineDone = true;
            }

            while (!lineDone) {
                int end = i;
                int lineWidth = 0;
                int breakAt = -1;
                char ch;
                // Grows the line one character at a time until it reaches width or the segment
                // ends. breakAt records the position after the last space. It also records the
                // position after a period followed by a character other than a space or a period,
                // so "a.b" may break after the period.
                while (lineWidth < width && end < lineEnd) {
                    ch = text.charAt(end);
                    lineWidth = font.substringWidth(text, i, end - i + 1);
                    ++end;
                    if (ch != ' ') {
                        if (ch == '.' && end < lineEnd && text.charAt(end) != ' ' && text.charAt(end) != '.') {
                            breakAt = end;
                        }
                    } else {
                        breakAt = end;
                    }
                }

                // If the rest of the segment fits, the line is complete. Otherwise it backs up: a
                // break after a period keeps the period, a break at a space drops the space, and
                // with no break point only the overflowing character is dropped.
                if (end == lineEnd && lineWidth <= width) {
                    lineDone = true;
                } else {
                    if (breakAt != -1) {
                        if (text.charAt(breakAt - 1) == '.') {
                            end = breakAt;
                        } else {
                            end = breakAt - 1;
                        }
                    } else {
                        --end;
                    }
                }

                lineHeight = font.getHeight();
                // The page break comes before the line is added, so a line that would overflow
                // starts the next page.
                if (maxHeight != -1 && height + lineHeight > maxHeight) {
                    pages.addElement(line);
                    height = 0;
                    line = new Vector();
                }

                height += lineHeight;
                line.addElement(text.substring(i, end));
                // After a space break the scan resumes just past the space, so the next line does
                // not start with it.
                if (!lineDone && breakAt != -1) {
                    end = breakAt;
                }

                // After a finished segment, the two-character separator is skipped if more text
                // follows.
                if (lineDone && end < textLength) {
                    end += 2;
                }

                i = end;
            }
        } while (lineEnd < textLength);
        // The last page is always added, so the result holds at least one page.
        pages.addElement(line);
        String[][] lines = new String[pages.size()][];

        int index;
        for (index = 0; index < pages.size(); index++) {
            Vector page = (Vector) pages.elementAt(index);
            int pageSize = page.size();
            lines[index] = new String[pageSize];

            for (int k = 0; k < pageSize; k++) {
                lines[index][k] = (String) page.elementAt(k);
            }
        }

        // Every call replaces the shared inlineImages, including calls made through wrapText.
        inlineImages = new Image[images.size()];

        for (index = 0; index < images.size(); index++) {
            inlineImages[index] = (Image) images.elementAt(index);
        }

        return lines;
    }
}
