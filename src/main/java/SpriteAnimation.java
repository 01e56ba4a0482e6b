/*
 * Parses packed sprite animation resources into nested arrays of frame info, timed subframes,
 * five-int records and image boxes, then plays back the first frame entry by moving elapsed time
 * through subframe durations. Images referenced by boxes go through a shared static cache of
 * parallel arrays keyed by image id and color mode. On a cache miss, raw pixel data is turned into
 * an in-memory PNG by encodePng and then into an Image. loadResources fills the palettes, so it
 * must run before any cache miss with a color mode below 254. Playback state is per instance,
 * while the image cache, palettes and CRC table are shared by all instances.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

    /**
     * One entry per graphic id: null for id -1, otherwise Object[2] holding an int[5] info {width,
     * height, originX, originY, id} and an Object[] of subframes. Every playback method reads
     * entry 0 only.
     */
    private Object[] frames;
    private int loopCount;
    /**
     * Index of currentFrame within the subframes of frames[0].
     */
    private int frameIndex;
    /**
     * Time accumulated in the current subframe, in the units passed to advance.
     */
    private int elapsedTime;
    /**
     * When true, advance discards leftover time on each subframe change; when false the remainder
     * carries into the next subframe.
     */
    private boolean carryOver = true;
    private boolean looping = true;
    /**
     * Duration of currentFrame, cached from its int[1].
     */
    private int frameDuration;
    /**
     * Object[3] subframe: int[1] duration, int[][] five-int records returned by getCollisionBoxes,
     * and Object[] image boxes of int[3] {x, y, cache slot}.
     */
    private Object[] currentFrame;
    /**
     * Set by advance only when a non-looping animation runs past its last subframe; cleared by
     * reset and setFrame.
     */
    private boolean animationEnded;
    /**
     * Shared empty result for getCollisionBoxes when there is no frame, so no array is allocated
     * per call.
     */
    private static int[][] EMPTY_BOX_LIST = new int[0][0];
    /**
     * images, imageUsage, cacheKeys and cacheTypes are parallel arrays indexed by the cache slot
     * that cacheImage returns and that image boxes store.
     */
    private static Image[] images = new Image[0];
    private static int[] imageUsage = new int[0];
    private static int[] cacheKeys = new int[0];
    private static int[] cacheTypes = new int[0];
    /**
     * Number of slots whose key is -1; while it is positive, cacheImage refills such a slot
     * instead of growing the arrays.
     */
    private static int freeSlots = 0;
    /**
     * One packed color table per color mode below 254, each entry holding red, green, blue and
     * alpha from high byte to low; filled by loadResources.
     */
    private static int[][] palettes;
    private static Image blankImage;
    /**
     * Maps a graphic id, as a decimal string, to an int[1] holding its cache slot; written by
     * getImage.
     */
    private static Hashtable imageIdCache = new Hashtable();
    /**
     * Built on first use by crc32.
     */
    private static int[] crcTable;
    /**
     * Reads each graphic id's bytes as big-endian fields, with pos as the shared cursor, so the
     * reads must stay in this exact order. With flags 0 a header gives the subframe count, size
     * and origin, and each subframe has its own duration. With flags 1 there is one subframe, and
     * its size and origin follow in its body.
     */
    private SpriteAnimation(int flags, int[] graphic) {
        frames = new Object[graphic.length][2];

        for (int frameIdx = 0; frameIdx < graphic.length; frameIdx++) {
            if (graphic[frameIdx] == -1) {
                frames[frameIdx] = null;
                continue;
            } else {
                Object[] frame = new Object[2];
                int pos = 0;
                byte[] data = ResourceLoader.loadBytes(graphic[frameIdx]);
                // Width and height, then originX and originY cast to short so they keep their
                // sign, then the graphic id.
                int[] info = new int[5];
                int subFrameCount = 1;

                // Two-byte fields join a sign-extended high byte with a masked low byte; for
                // example, bytes 0x01 0x2C give 300.
                if (flags == 0) {
                    subFrameCount = data[pos++];
                    info[0] = (data[pos++] << 8) | (data[pos++] & 0xFF);
                    info[1] = (data[pos++] << 8) | (data[pos++] & 0xFF);
                    info[2] = (short) ((data[pos++] << 8) | (data[pos++] & 0xFF));
                    info[3] = (short) ((data[pos++] << 8) | (data[pos++] & 0xFF));
                }
                info[4] = graphic[frameIdx];
                frame[0] = info;
                frame[1] = new Object[subFrameCount];

                for (int subFrameIdx = 0; subFrameIdx < subFrameCount; subFrameIdx++) {
                    Object[] subFrame = new Object[3];
                    subFrame[0] = new int[1];
                    ((Object[])frame[1])[subFrameIdx] = subFrame;


                    if (flags == 0) {
                        ((int[])subFrame[0])[0] = (data[pos++] << 8) | (data[pos++] & 0xFF);
                        // A duplicate index other than -1 and this subframe's own index makes this
                        // slot share that earlier subframe object, duration array included, and
                        // skips the rest of the body. The index must point to a slot that is
                        // already filled.
                        int duplicateIndex = data[pos++];
                        if (duplicateIndex != -1 && duplicateIndex != subFrameIdx) {
                            ((Object[])frame[1])[subFrameIdx] = ((Object[])frame[1])[duplicateIndex];
                            continue;
                        }
                    }

                    // Flags 1 has no per-subframe duration field; Integer.MAX_VALUE keeps advance
                    // on this subframe unless elapsed time reaches that value.
                    if (flags == 1) {
                        ((int[])subFrame[0])[0] = Integer.MAX_VALUE;
                        info[0] = (data[pos++] << 8) | (data[pos++] & 0xFF);
                        info[1] = (data[pos++] << 8) | (data[pos++] & 0xFF);
                        info[2] = (short) ((data[pos++] << 8) | (data[pos++] & 0xFF));
                        info[3] = (short) ((data[pos++] << 8) | (data[pos++] & 0xFF));
                    }

                    // Both counts are unsigned bytes, 0 to 255.
                    int segmentCount = data[pos++] & 0xFF;
                    int boxCount = data[pos++] & 0xFF;
                    subFrame[1] = new int[segmentCount][5];

                    for (int segmentIdx = 0; segmentIdx < segmentCount; segmentIdx++) {
                        int[] segment = new int[5];
                        // One unsigned byte goes into slot 0, two two-byte values into slots 3 and
                        // 4, then two signed shorts into slots 1 and 2, so the array order differs
                        // from the byte order.
                        segment[0] = data[pos++] & 0xFF;
                        segment[3] = ((data[pos++] << 8) | (data[pos++] & 0xFF));
                        segment[4] = ((data[pos++] << 8) | (data[pos++] & 0xFF));
                        segment[1] = (short) ((data[pos++] << 8) | (data[pos++] & 0xFF));
                        segment[2] = (short) ((data[pos++] << 8) | (data[pos++] & 0xFF));
                        ((int[][])subFrame[1])[segmentIdx] = segment;
                    }


                    subFrame[2] = new Object[boxCount];
                    for (int boxIdx = 0; boxIdx < boxCount; boxIdx++) {
                        int[] box = new int[3];
                        box[0] = (data[pos++] << 8) | (data[pos++] & 0xFF);
                        box[1] = (data[pos++] << 8) | (data[pos++] & 0xFF);

                        // The four-byte image id and one-byte color mode go to cacheImage, which
                        // loads and decodes the image on a miss and returns its cache slot.
                        box[2] = cacheImage((data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF), data[pos++] & 0xFF);

                        ((Object[])subFrame[2])[boxIdx] = box;
                    }
                }

                frames[frameIdx] = frame;
                // Registers this frame's image references in the shared usage counts once all its
                // subframes are built.
                countImageUsage(frame, 1);
            }
        }

        // Playback starts looping on subframe 0 with leftover time discarded.
        reset(true, true);
    }

    public SpriteAnimation(int flags, int graphic) {
        this(flags, new int[] { graphic });
    }

    /**
     * Returns the first position of value, or -1 for a null array or no match.
     */
    private static int indexOf(int[] array, int value, int type) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
    /**
     * A null first array counts as empty, and the second must be non-null. Each call allocates a
     * new array, so growing the cache by one copies every element.
     */
    private static int[] concat(int[] array1, int[] array2) {
        int length1 = (array1 == null ? 0 : array1.length);
        int[] newArray = new int[length1 + array2.length];
        if (array1 != null) {
            System.arraycopy(array1, 0, newArray, 0, array1.length);
        }
        System.arraycopy(array2, 0, newArray, length1, array2.length);
        return newArray;
    }

    /**
     * Returns the current subframe's own record array, not a copy, so changes by the caller alter
     * the frame.
     */
    public final int[][] getCollisionBoxes() {
        if (frames[0] == null) {
            return EMPTY_BOX_LIST;
        }
        return (int[][])currentFrame[1];
    }

    public final void drawFrame(Graphics graphics, int x, int y) {
        if (frames[0] == null) {
            return;
        }

        // Subtracting the origin makes (x, y) the anchor point; each box is then drawn at its
        // offset from the frame's top-left corner.
        int adjustedX = x - ((int[])((Object[])frames[0])[0])[2];
        int adjustedY = y - ((int[])((Object[])frames[0])[0])[3];
        Object[] imageBoxes = (Object[])currentFrame[2];

        for (int i = 0; i < imageBoxes.length; i++) {
            int srcX = ((int[])imageBoxes[i])[0];
            int srcY = ((int[])imageBoxes[i])[1];
            int imageIndex = ((int[])imageBoxes[i])[2];

            int idValue = (frames[0] == null) ? -1 : ((int[])((Object[])frames[0])[0])[4];
            if (idValue == -2147483090) {
                System.out.println("ii " + imageIndex);
            }
            graphics.drawImage(images[imageIndex], adjustedX + srcX, adjustedY + srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Draws the subframe that would be showing timeOffset after the current moment, without
     * changing playback state, and wraps to subframe 0 whatever the looping setting. It starts
     * from the time left in the current subframe and always steps at least once. Example: duration
     * 100, elapsed 30, offset 100: 100 - 70 = 30 is still positive, the next subframe of 50 brings
     * it to -20, so the subframe two ahead is drawn.
     */
    public final void drawAtTime(Graphics graphics, int x, int y, int timeOffset) {
        if (frames[0] == null) {
            return;
        }
        int adjustedX = x - ((int[])((Object[])frames[0])[0])[2];
        int adjustedY = y - ((int[])((Object[])frames[0])[0])[3];
        int frameCount = ((Object[])((Object[])frames[0])[1]).length;

        int tempFrameIndex = frameIndex;
        int tempFrameTime = frameDuration - elapsedTime;

        // Step forward through the frames until the time offset is used up
        Object[] frameData;
        do {
            timeOffset -= tempFrameTime;
            if (++tempFrameIndex == frameCount) {
                tempFrameIndex = 0;
            }
            frameData = (Object[])((Object[])((Object[])frames[0])[1])[tempFrameIndex];
            tempFrameTime = ((int[])frameData[0])[0];
        } while (timeOffset > 0);
        Object[] frameEntries = (Object[])frameData[2];
        for (int i = 0; i < frameEntries.length; i++) {
            int srcX = ((int[])frameEntries[i])[0];
            int srcY = ((int[])frameEntries[i])[1];
            int imageIndex = ((int[])frameEntries[i])[2];
            // Unlike drawFrame, this skips empty cache slots.
            if (images[imageIndex] != null) {
                graphics.drawImage(images[imageIndex], adjustedX + srcX, adjustedY + srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    /**
     * Moves through as many subframes as the accumulated time covers. Example: duration 100,
     * elapsed 90, advance(30) makes 120. With carryOver false, 20 is kept and the loop goes on
     * only if the next subframe is 20 or shorter. With carryOver true, elapsed drops to 0.
     */
    public final void advance(int timeElapsed) {
        if (frames[0] == null) return;
        elapsedTime += timeElapsed;

        while (elapsedTime >= frameDuration) {
            if (carryOver) elapsedTime = 0;
            else elapsedTime -= frameDuration;

            int frameCount = ((Object[])((Object[])frames[0])[1]).length;
            // Past the last subframe, looping wraps to 0; otherwise the index stays on the last
            // subframe and animationEnded is set, so later calls remain there.
            if (++frameIndex >= frameCount) {
                if (looping) frameIndex = 0;
                else {
                    animationEnded = true;
                    frameIndex = frameCount - 1;
                }
            }

            currentFrame = (Object[])((Object[])((Object[])frames[0])[1])[frameIndex];
            frameDuration = ((int[])currentFrame[0])[0];
        }
    }

    /**
     * The index is not range-checked and must be below the subframe count of frames[0]. Elapsed
     * time is kept, so if time has already accumulated the new subframe starts part-way through.
     */
    public final void setFrame(int newFrameIndex) {
        if (frames[0] == null) {
            return;
        }
        frameIndex = newFrameIndex;
        currentFrame = (Object[])((Object[])((Object[])frames[0])[1])[frameIndex];
        frameDuration = ((int[])currentFrame[0])[0];
        animationEnded = false;
    }

    /**
     * Rewinds to subframe 0 with no elapsed time and sets the looping and carry-over modes; on an
     * empty animation nothing changes, modes included.
     */
    public final void reset(boolean loop, boolean useCarryOverTiming) {
        if (frames[0] == null) {
            return;
        }
        animationEnded = false;
        loopCount = 0;
        elapsedTime = 0;
        frameIndex = 0;
        currentFrame = (Object[])((Object[])((Object[])frames[0])[1])[frameIndex];
        frameDuration = ((int[])currentFrame[0])[0];
        looping = loop;
        carryOver = useCarryOverTiming;
    }

    /**
     * An empty animation counts as finished, and a looping one never finishes.
     */
    public final boolean isFinished() {
        if (frames[0] == null) {
            return true;
        }
        if (!looping && animationEnded) {
            return true;
        }
        return false;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    /**
     * Origin, width and height are read from the info array of frames[0], and are 0 when there is
     * no frame.
     */
    public final int getOriginX() {
        if (frames[0] == null) {
            return 0;
        }
        return ((int[])((Object[])frames[0])[0])[2];
    }

    public final int getOriginY() {
        if (frames[0] == null) {
            return 0;
        }
        return ((int[])((Object[])frames[0])[0])[3];
    }

    public final int getWidth() {
        if (frames[0] == null) {
            return 0;
        }
        return ((int[])((Object[])frames[0])[0])[0];
    }

    public final int getHeight() {
        if (frames[0] == null) {
            return 0;
        }
        return ((int[])((Object[])frames[0])[0])[1];
    }
    /**
     * Adds one to imageUsage for each image box in the frame's subframes; a shared subframe is
     * visited once for each slot that holds it.
     */
    private static void countImageUsage(Object[] frame, int count) {
        Object[] subFrames = (Object[])frame[1];
        for (int subFrameIdx = 0; subFrameIdx < subFrames.length; subFrameIdx++) {
            Object[] imageBoxes = (Object[])((Object[])subFrames[subFrameIdx])[2];
            for (int imgIdx = 0; imgIdx < imageBoxes.length; imgIdx++) {
                int imageIndex = ((int[])imageBoxes[imgIdx])[2];
                imageUsage[imageIndex]++;
            }
        }
    }

    /**
     * Id -1 returns blankImage, which is null until loadResources has run. Otherwise the graphic's
     * first four bytes give the image id and the fifth the color mode. The image is then fetched
     * or built through cacheImage, and its slot is recorded in imageIdCache before the Image is
     * returned.
     */
    public static Image getImage(int graphic) {
        if (graphic == -1) {
            return blankImage;
        }

        byte[] imageData = ResourceLoader.loadBytes(graphic);

        int cacheIndex = (imageData[0] << 24) | ((imageData[1] & 0xFF) << 16) | ((imageData[2] & 0xFF) << 8) | (imageData[3] & 0xFF);
        int cacheType = imageData[4] & 0xFF;

        cacheIndex = cacheImage(cacheIndex, cacheType);

        imageIdCache.put("" + graphic, new int[] { cacheIndex });

        return images[cacheIndex];
    }
    /**
     * Rescales each subframe of frames[0] in proportion, so the durations sum to about
     * newTotalDuration. Integer division truncates each share: durations 100, 100, 100 scaled to
     * 200 become 66 each, totalling 198. A zero old total throws ArithmeticException. Afterwards,
     * elapsed time restarts at 0 in the current subframe.
     */
    public final void scaleDuration(int newTotalDuration) {
        int frameCount = ((Object[])((Object[])frames[0])[1]).length;

        // A duplicate entry shares its duration array, so each entry is scaled from the duration
        // read before any change, and a shared array gets the same value each time.
        int oldTotalDuration = 0;
        int[] oldDurations = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            oldTotalDuration += oldDurations[i] = ((int[])((Object[])((Object[])((Object[])frames[0])[1])[i])[0])[0];
        }

        for (int i = 0; i < frameCount; i++) {
            ((int[])((Object[])((Object[])((Object[])frames[0])[1])[i])[0])[0] = oldDurations[i] * newTotalDuration / oldTotalDuration;
        }

        elapsedTime = 0;
        frameDuration = ((int[])currentFrame[0])[0];
    }

    /**
     * Sums the subframe durations of frames[0]; a subframe shared by several slots counts once per
     * slot, matching what advance plays.
     */
    public final int getTotalDuration() {
        int frameCount = ((Object[])((Object[])frames[0])[1]).length;

        int totalDuration = 0;
        for (int i = 0; i < frameCount; i++) {
            totalDuration += ((int[])((Object[])((Object[])((Object[])frames[0])[1])[i])[0])[0];
        }

        return totalDuration;
    }
    /**
     * Returns the slot for an id and color mode pair and builds the image on a miss. A new entry
     * either appends a slot by growing all four parallel arrays by one, or refills a slot keyed -1
     * when freeSlots is positive. The resource starts with a two-byte width and a two-byte height;
     * pixel data starts at byte 12 for palette modes and at byte 4 for modes 254 and 255.
     */
    private static int cacheImage(int imageId, int colorMode) {
        int cacheIndex;
        for (cacheIndex = 0; cacheIndex < cacheKeys.length; cacheIndex++) {
            if (cacheKeys[cacheIndex] == imageId && cacheTypes[cacheIndex] == colorMode) {
                return cacheIndex;
            }
        }

        if (freeSlots == 0) {
            Image[] newImages = new Image[images.length + 1];
            System.arraycopy(images, 0, newImages, 0, images.length);
            images = newImages;

            cacheKeys = concat(cacheKeys, new int[] { imageId });
            cacheTypes = concat(cacheTypes, new int[] { colorMode });
            imageUsage = concat(imageUsage, new int[] { 0 });

            cacheIndex = cacheKeys.length - 1;
        } else {
            cacheIndex = indexOf(cacheKeys, -1, 1);
            cacheKeys[cacheIndex] = imageId;
            cacheTypes[cacheIndex] = colorMode;
            freeSlots--;
        }

        byte[] imageData = ResourceLoader.loadBytes(imageId);

        int imageWidth = (imageData[0] << 8) | (imageData[1] & 0xFF);
        int imageHeight = (imageData[2] << 8) | (imageData[3] & 0xFF);

        byte[] pngData;

        // Modes below 254 index palettes, so loadResources must have filled it. Mode 254 supplies
        // three bytes per pixel and gets opaque alpha added; mode 255 supplies four.
        if (colorMode < 254) {
            pngData = encodePng(palettes[colorMode], imageData, imageWidth, imageHeight, -1, 12);
        } else if (colorMode == 254) {
            pngData = encodePng(null, imageData, imageWidth, imageHeight, 254, 4);
        } else {
            pngData = encodePng(null, imageData, imageWidth, imageHeight, 255, 4);
        }

        images[cacheIndex] = Image.createImage(pngData, 0, pngData.length);
        cacheTypes[cacheIndex] = colorMode;

        ResourceLoader.release();
        return cacheIndex;
    }
    /**
     * Builds blankImage as one transparent pixel: a zero pixel in a two-entry palette whose entry
     * 0 the tRNS chunk makes fully transparent. The stream then gives a palette count followed by
     * one resource id per palette. Any Throwable, checked or not, is passed through rethrow
     * unchanged.
     */
    public static void loadResources() throws IOException {
        try {
            byte[] blankPng = encodePng(new int[] { 0, 0 }, new byte[1], 1, 1, -1, 0);
            blankImage = Image.createImage(blankPng, 0, blankPng.length);
            DataInputStream input = ResourceLoader.openStream(636);
            palettes = new int[input.readInt()][];
            for (int i = 0; i < palettes.length; i++) {
                int resourceId = input.readInt();

                byte[] paletteData = ResourceLoader.loadBytes(resourceId);

                // Each color is three bytes, red, green and blue; bytes past the last full triple
                // are ignored, and alpha is set to 0xFF.
                int colorCount = paletteData.length / 3;

                palettes[i] = new int[colorCount];

                for (int j = 0; j < colorCount; j++) {
                    palettes[i][j] = ((paletteData[j * 3] & 0xFF) << 24) | ((paletteData[j * 3 + 1] & 0xFF) << 16) | ((paletteData[j * 3 + 2] & 0xFF) << 8) | 0xFF;
                }
            }
            input.close();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    // Builds an uncompressed PNG (stored zlib block) from raw pixel data
    public static byte[] encodePng(int[] palette, byte[] rawData, int width, int height, int format, int dataOffset) {
        // dataOffset is where the pixels start in rawData. Format -1 writes an indexed image (color
        // type 3) with PLTE and tRNS, one byte per pixel. 254 and 255 write RGBA (color type 6),
        // four bytes per pixel. With a non-zero offset on an indexed image, the Adler-32 and IDAT
        // CRC come from rawData[4..11].
        boolean precomputedChecksums = format == -1 && dataOffset != 0;
        int bytesPerPixel = 4;
        int chunkExtra = 0;

        if (format == -1) {
            bytesPerPixel = 1;
            chunkExtra = 4 + 4 + 4 + 1 + 4 + 4 + 4 + 3 * palette.length;
        }

        // Size: signature plus IHDR take 33 bytes and the IDAT length and type take 8, giving 41.
        // Then 7 covers the zlib header plus stored-block header, each row adds one filter byte,
        // and the end adds 4 for Adler-32, 4 for the IDAT CRC and 12 for IEND. Indexed images add
        // 12 bytes of PLTE overhead, 13 for tRNS and 3 per color.
        byte[] pngData = new byte[chunkExtra + 41 + 7 + width * height * bytesPerPixel + height + 4 + 4 + 12];

        int pos = 0;

        // Standard eight-byte PNG signature.
        pngData[pos++] = -119;
        pngData[pos++] = 80;
        pngData[pos++] = 78;
        pngData[pos++] = 71;
        pngData[pos++] = 13;
        pngData[pos++] = 10;
        pngData[pos++] = 26;
        pngData[pos++] = 10;

        // Skipped bytes stay zero from the fresh array: here the three high bytes of the IHDR
        // length 13, and later the high bytes of width, height and other lengths, plus the
        // compression, filter and interlace fields.
        pos += 3;
        pngData[pos++] = 13;
        pngData[pos++] = 73;
        pngData[pos++] = 72;
        pngData[pos++] = 68;
        pngData[pos++] = 82;
        pos += 2;
        pngData[pos++] = (byte) (width >> 8);
        pngData[pos++] = (byte) width;
        pos += 2;
        pngData[pos++] = (byte) (height >> 8);
        pngData[pos++] = (byte) height;
        pngData[pos++] = (byte) 8;
        pngData[pos++] = (byte) (palette != null ? 3 : 6);
        pos += 3;

        // The chunk CRC covers the 4 type bytes and 13 data bytes, 17 in all, ending at pos.
        int crc = crc32(pngData, pos - 12 - 5, 17);

        pngData[pos++] = (byte) (crc >> 24);
        pngData[pos++] = (byte) (crc >> 16);
        pngData[pos++] = (byte) (crc >> 8);
        pngData[pos++] = (byte) crc;
        // Palette entries keep red, green and blue in their top three bytes; the low alpha byte is
        // not written to PLTE.
        if (format == -1) {
            int plteLength = palette.length * 3;
            pos += 2;
            pngData[pos++] = (byte) (plteLength >> 8);
            pngData[pos++] = (byte) plteLength;
            pngData[pos++] = 80;
            pngData[pos++] = 76;
            pngData[pos++] = 84;
            pngData[pos++] = 69;
            for (int i = 0; i < palette.length; i++) {
                pngData[pos++] = (byte) (palette[i] >> 24);
                pngData[pos++] = (byte) (palette[i] >> 16);
                pngData[pos++] = (byte) (palette[i] >> 8);
            }

            crc = crc32(pngData, pos - plteLength - 4, plteLength + 4);

            pngData[pos++] = (byte) (crc >> 24);
            pngData[pos++] = (byte) (crc >>> 16);
            pngData[pos++] = (byte) (crc >>> 8);
            pngData[pos++] = (byte) crc;

            // A tRNS chunk with the single data byte 0 gives palette entry 0 zero alpha; under PNG
            // rules, entries past it stay opaque.
            pos += 3;
            pngData[pos++] = 1;
            pngData[pos++] = 116;
            pngData[pos++] = 82;
            pngData[pos++] = 78;
            pngData[pos++] = 83;
            pngData[pos++] = 0;

            crc = crc32(pngData, pos - 5, 5);

            pngData[pos++] = (byte) (crc >> 24);
            pngData[pos++] = (byte) (crc >>> 16);
            pngData[pos++] = (byte) (crc >>> 8);
            pngData[pos++] = (byte) crc;
        }

        // Example: a 2 by 2 indexed image has 2*2*1 + 2 = 6 scanline bytes and an IDAT length of 4
        // + 7 + 6 = 17.
        int scanlinesLength = width * height * bytesPerPixel + height;

        // IDAT data is the 2-byte zlib header, the 5-byte stored-block header, the scanlines and
        // the 4-byte Adler-32.
        int idatLength = 4 + 7 + scanlinesLength;
        // For indexed images the third length byte is written; for RGBA it is skipped and left
        // zero.
        pos++;
        if (format == -1) {
            pngData[pos++] = (byte) (idatLength >> 16);
        } else {
            pos++;
        }
        pngData[pos++] = (byte) (idatLength >> 8);
        pngData[pos++] = (byte) idatLength;

        pngData[pos++] = 73;
        pngData[pos++] = 68;
        pngData[pos++] = 65;
        pngData[pos++] = 84;
        // zlib header, then a final stored-block marker, then the block length little-endian with
        // its ones' complement. Because that length is 16 bits, scanlinesLength must stay below
        // 65536.
        pngData[pos++] = 120;
        pngData[pos++] = 1;
        pngData[pos++] = 1;

        pngData[pos++] = (byte) scanlinesLength;
        pngData[pos++] = (byte) (scanlinesLength >> 8);

        int scanlinesLengthInv = scanlinesLength ^ 0xFFFF;

        pngData[pos++] = (byte) scanlinesLengthInv;
        pngData[pos++] = (byte) (scanlinesLengthInv >> 8);

        // Every row starts with filter type 0, so pixel bytes are copied unchanged while
        // dataOffset advances through rawData.
        if (format == 254) {
            for (int y = 0; y < height; y++) {
                pngData[pos++] = 0;
                for (int x = 0; x < width; x++) {
                    pngData[pos++] = rawData[dataOffset++];
                    pngData[pos++] = rawData[dataOffset++];
                    pngData[pos++] = rawData[dataOffset++];
                    pngData[pos++] = -1;
                }
            }
        } else if (format == 255) {
            for (int y = 0; y < height; y++) {
                pngData[pos++] = 0;
                for (int x = 0; x < width; x++) {
                    pngData[pos++] = rawData[dataOffset++];
                    pngData[pos++] = rawData[dataOffset++];
                    pngData[pos++] = rawData[dataOffset++];
                    pngData[pos++] = rawData[dataOffset++];
                }
            }
        } else {
            for (int y = 0; y < height; y++) {
                pngData[pos++] = 0;
                for (int x = 0; x < width; x++) {
                    pngData[pos++] = rawData[dataOffset++];
                }
            }
        }

        if (precomputedChecksums) {
            // Checksums are taken precomputed from the source data
            pngData[pos++] = rawData[4];
            pngData[pos++] = rawData[5];
            pngData[pos++] = rawData[6];
            pngData[pos++] = rawData[7];
            pngData[pos++] = rawData[8];
            pngData[pos++] = rawData[9];
            pngData[pos++] = rawData[10];
            pngData[pos++] = rawData[11];
        } else {
            // Adler-32 over the scanline bytes
            int a = 1;
            int b = 0;
            // The scanlines end at pos, so they start scanlinesLength bytes back; the zlib and
            // block headers before them are outside the checksum.
            int index = pos - scanlinesLength;
            int limit = index + scanlinesLength;

            for (; index < limit; index++) {
                a = (a + (pngData[index] & 0xff)) % 65521;
                b = (b + a) % 65521;
            }

            int adlerChecksum = (b << 16) + a;

            pngData[pos++] = (byte) (adlerChecksum >> 24);
            pngData[pos++] = (byte) (adlerChecksum >>> 16);
            pngData[pos++] = (byte) (adlerChecksum >>> 8);
            pngData[pos++] = (byte) (adlerChecksum);

            // The IDAT CRC spans the 4 type bytes and the idatLength data bytes, ending just after
            // the Adler-32.
            crc = crc32(pngData, pos - idatLength - 4, idatLength + 4);

            pngData[pos++] = (byte) (crc >> 24);
            pngData[pos++] = (byte) (crc >>> 16);
            pngData[pos++] = (byte) (crc >>> 8);
            pngData[pos++] = (byte) crc;
        }

        // IEND chunk: zero length, type, then the fixed CRC of an empty IEND chunk.
        pos += 4;
        pngData[pos++] = 73;
        pngData[pos++] = 69;
        pngData[pos++] = 78;
        pngData[pos++] = 68;

        pngData[pos++] = (byte) -82;
        pngData[pos++] = (byte) 66;
        pngData[pos++] = (byte) 96;
        pngData[pos] = (byte) -126;

        return pngData;
    }
    /**
     * Table-driven CRC-32 with the reflected polynomial; it starts from all ones and returns the
     * complement, as PNG chunk CRCs require.
     */
    private static int crc32(byte[] data, int start, int length) {
        if (crcTable == null) {
            crcTable = new int[256];

            for (int i = 0; i < 256; i++) {
                int entry = i;

                for (int bit = 0; bit < 8; bit++) {
                    if ((entry & 0x01) != 0) {
                        entry = 0xedb88320 ^ (entry >>> 1);
                    } else {
                        entry = entry >>> 1;
                    }
                    // Stored after every bit step; the value left after the eighth step is the
                    // table entry.
                    crcTable[i] = entry;
                }
            }
        }

        int crc = 0xffffffff;

        for (int i = start, limit = start + length; i < limit; i++) {
            crc = (crc >>> 8) ^ crcTable[(crc ^ data[i]) & 0xff];
        }

        return (~crc);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the inferred type parameter is erased at runtime, so the original throwable
        // propagates unchanged; the RuntimeException return type lets callers write throw
        // rethrow(ex).
        throw (T) thrown;
    }
}
