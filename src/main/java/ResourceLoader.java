import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource indices pack three fields: the low 15 bits are the table slot, bits 16 and up hold the
 * "r" file number, and the sign bit marks a standalone file named after the slot. For example,
 * slot 20 in file r1 is 0x10014 and standalone slot 21 is 0x80000015. An index of -1 means no
 * resource.
 */
public final class ResourceLoader
{
    // Singleton instance
    private static ResourceLoader instance;
    
    // Binary data resources
    private static int[] offsets;
    /**
     * Byte position of dataStream within the current "r" file, or -2 when there is no stream that
     * can be read forward.
     */
    private static int streamPos = -2;
    private static DataInputStream dataStream;
    private static String dataResource;
    
    // String resources
    private static int[] stringOffsets;
    /**
     * Slot of the next unread string in stringStream, or -2 when the stream has to be reopened
     * before the next read.
     */
    private static int stringPos = -2;
    private static DataInputStream stringStream;
    
    // Cached resources
    private static Image[] images;
    private static String[] strings;
    private static byte[][] blobs;
    
    // Indices
    private static final int MAX_IMAGES = 13;
    /**
     * The offset table has 637 per-slot entries. Slot 637 and onward hold group end offsets,
     * indexed as 637 plus the group number.
     */
    private static final int SLOT_COUNT = 637;
    
    
    // Current language
    private static int languageId = 0;
    
    private ResourceLoader() {}

    /**
     * Any exception stops loading where it happens, so the caches stay partly filled and no error
     * reaches the caller.
     */
    public static void init() {
        // Create singleton instance
        if (instance == null) {
            instance = new ResourceLoader();
        }
        
        try {
            // Read preferences from the "p" resource
            InputStream prefStream;
            if ((prefStream = instance.getClass().getResourceAsStream("p")) != null) {
                DataInputStream prefData = new DataInputStream(prefStream);
                
                try {
                    while (true) {
                        // Each record is a tag byte followed by its value. A tag not listed here
                        // consumes no value, so the next byte is read as a tag. Reading stops at
                        // end of file.
                        switch (prefData.readByte()) {
                            case 0x01:
                                GameData.hintText = prefData.readUTF();
                                GameData.cacheObject(0x01, GameData.hintText);
                                break;
                                
                            case 0x02:
                                GameData.subtitle = prefData.readUTF();
                                GameData.cacheObject(0x02, GameData.subtitle);
                                break;
                                
                            case 0x03:
                                GameData.onlineEnabled = prefData.readBoolean();
                                GameData.cacheObject(0x03, new Boolean(GameData.onlineEnabled));
                                break;
                                
                            case 0x04:
                                GameData.serverUrl = prefData.readUTF();
                                GameData.cacheObject(0x04, GameData.serverUrl);
                                break;
                                
                            case 0x05:
                                GameData.caption = prefData.readUTF();
                                GameData.cacheObject(0x05, GameData.caption);
                                break;
                                
                            case 0x06:
                                GameData.trackingEnabled = prefData.readBoolean();
                                GameData.cacheObject(0x06, new Boolean(GameData.trackingEnabled));
                                break;
                                
                            case 0x07:
                                GameData.labelText = prefData.readUTF();
                                GameData.cacheObject(0x07, GameData.labelText);
                                break;
                                
                            case 0x08:
                                GameData.phonePrefix = prefData.readUTF();
                                GameData.cacheObject(0x08, GameData.phonePrefix);
                                break;
                                
                            case 0x09:
                                GameData.cacheObject(0x09, prefData.readUTF());
                                break;
                        }
                    }
                } catch (EOFException e) {
                    // End of preferences file
                } catch (IOException e) {
                    // Ignore read errors
                }
                
                try {
                    prefData.close();
                } catch (IOException e) {
                    // Ignore close errors
                }
            }
            
            // Open main binary file r0
            dataResource = "r0";
            // The offset table sits at the start of r0, so the offsets of group 0 are measured
            // from the start of that file, table included.
            InputStream inputStream = instance.getClass().getResourceAsStream(dataResource);
            dataStream = new DataInputStream(inputStream);
            
            // Read resource offset table
            offsets = new int[SLOT_COUNT + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dataStream.readInt();
            }
            
            // After reading 638 ints the stream is at byte 638 * 4 = 2552.
            streamPos = offsets.length << 2;
            
            // Load cached images (indices 0-12)
            int resourceGroup = 0;
            images = new Image[MAX_IMAGES];
            for (int i = 0; i < MAX_IMAGES; i++) {
                if (offsets[i] >= 0) {
                    // An offset of 0 starts the next "r" file, so bundled slots must be listed in
                    // file order.
                    if (offsets[i] == 0) {
                        resourceGroup++;
                    }
                    // Bundled slots are loaded in ascending order so that each read continues
                    // forward in the open stream instead of reopening the file.
                    images[i] = ResourceLoader.loadImage(i | resourceGroup << 16);
                }
            }
            
            // Load cached byte blobs (indices 13+)
            blobs = new byte[SLOT_COUNT - MAX_IMAGES][];
            for (int i = MAX_IMAGES; i < SLOT_COUNT; i++) {
                if (offsets[i] >= 0) {
                    if (offsets[i] == 0) {
                        resourceGroup++;
                    }
                    blobs[i - MAX_IMAGES] = ResourceLoader.loadBytes(i | resourceGroup << 16);
                }
            }
            
            // Load standalone image resources (negative offsets)
            for (int i = 0; i < MAX_IMAGES; i++) {
                if (offsets[i] < 0) {
                    images[i] = ResourceLoader.loadImage(i | Integer.MIN_VALUE);
                }
            }
            
            // Load standalone blob resources (negative offsets)
            for (int i = MAX_IMAGES; i < SLOT_COUNT; i++) {
                if (offsets[i] < 0) {
                    blobs[i - MAX_IMAGES] = ResourceLoader.loadBytes(i | Integer.MIN_VALUE);
                }
            }
            
            // Initialize string resources
            stringPos = -2;
            strings = new String[209];
            stringOffsets = new int[209];
            
            // Load the language selected in game data
            ResourceLoader.loadLanguage(GameData.getIntValue(2));
            
        } catch (Exception e) {
            // Error during loading - exit silently
        }
    }

    /**
     * Returns the cached blob if there is one; otherwise reads the slot from its file. Returns
     * null for -1 or on any error.
     */
    public static byte[] loadBytes(int index) {
        byte[] data = null;
        
        if (index != -1) {
            // Check if resource is cached in blobs array
            if ((index & Short.MAX_VALUE) >= MAX_IMAGES) {
                data = blobs[(index & Short.MAX_VALUE) - MAX_IMAGES];
            }
            
            // Load from file if not cached
            if (data == null) {
                try {
                    // Determine resource set number from index
                    int fileNumber = (index & Integer.MAX_VALUE) >> 16;
                    
                    // The open stream can be reused only for a bundled slot in the same file at or
                    // after the current position, because DataInputStream cannot seek backward.
                    DataInputStream stream;
                    
                    // Check if we can reuse the current stream
                    if (ResourceLoader.streamPos != -2 && 
                        ResourceLoader.offsets[index & Short.MAX_VALUE] >= ResourceLoader.streamPos && 
                        ResourceLoader.dataResource.equals("r" + fileNumber) && 
                        (index & Integer.MIN_VALUE) == 0) {
                        
                        // Skip to position in existing stream
                        ResourceLoader.dataStream.skipBytes(
                            ResourceLoader.offsets[index & Short.MAX_VALUE] - ResourceLoader.streamPos);
                        
                        stream = ResourceLoader.dataStream;
                    } else {
                        // Close old stream and open new one
                        if (ResourceLoader.dataStream != null) {
                            ResourceLoader.dataStream.close();
                            ResourceLoader.dataStream = null;
                        }
                        
                        ResourceLoader.dataResource = "r" + fileNumber;
                        stream = ResourceLoader.openStream(index);
                    }
                    
                    // Read resource data
                    data = new byte[ResourceLoader.getDataLength(index)];
                    stream.readFully(data);
                    
                    // Keep stream open for bundled resources
                    if ((index & Integer.MIN_VALUE) == 0) {
                        // The next read can continue from the end of this resource without
                        // reopening.
                        ResourceLoader.streamPos = ResourceLoader.offsets[index & Short.MAX_VALUE] + data.length;
                        ResourceLoader.dataStream = stream;
                    } else {
                        // A standalone file is read whole and closed, so no position is kept.
                        ResourceLoader.streamPos = -2;
                        stream.close();
                    }
                    
                } catch (Exception e) {
                    // Ignore errors, return null
                }
            }
        }
        
        return data;
    }

    /**
     * Returns a stream positioned at the start of the slot, read from the blob cache when it is
     * present. The caller owns the stream. streamPos is always reset, so the next loadBytes
     * reopens its file.
     */
    public static DataInputStream openStream(int index) {
        DataInputStream stream = null;
        
        if (index != -1) {
            try {
                // Check if resource is cached in blobs
                if ((index & Short.MAX_VALUE) >= MAX_IMAGES) {
                    int blobIndex = (index & Short.MAX_VALUE) - MAX_IMAGES;
                    if (blobs[blobIndex] != null) {
                        stream = new DataInputStream(new ByteArrayInputStream(blobs[blobIndex]));
                    }
                }
                
                // Open from file if not cached
                if (stream == null) {
                    String name;
                    
                    // Flagged index: standalone resource file
                    if ((index & Integer.MIN_VALUE) != 0) {
                        name = "" + (index & Short.MAX_VALUE);
                    } else {
                        // Unflagged index: bundled resource
                        name = "r" + ((index & Integer.MAX_VALUE) >> 16);
                    }
                    
                    InputStream input = instance.getClass().getResourceAsStream(name);
                    stream = new DataInputStream(input);
                    
                    // Skip to resource position in bundled files
                    if ((index & Integer.MIN_VALUE) == 0) {
                        // Bundled offsets are absolute within their "r" file, so a fresh stream
                        // skips the full offset.
                        stream.skipBytes(offsets[index & Short.MAX_VALUE]);
                    }
                }
                
            } catch (Exception e) {
                // Ignore errors
            }
        }
        
        // Reset position marker and return
        streamPos = -2;
        return stream;
    }

    /**
     * The low 15 bits must be below MAX_IMAGES. The cache lookup is outside the try, so a larger
     * slot throws.
     */
    public static Image loadImage(int index) {
        Image image = null;
        
        if (index != -1) {
            // Check cache first
            image = images[index & Short.MAX_VALUE];
            
            if (image == null) {
                // Load raw data and create image
                byte[] imageData = loadBytes(index);
                
                try {
                    // If loadBytes returned null, the length access throws here and the method
                    // returns null.
                    image = Image.createImage(imageData, 0, imageData.length);
                } catch (Exception e) {
                    // Return null if image creation fails
                }
            }
        }
        
        return image;
    }

    /**
     * The length of a bundled slot runs to the next non-negative offset. For example, offsets
     * 3000, -50, 3400 at slots 20 to 22 give slot 20 a length of 400, and standalone slot 21 a
     * length of 50.
     */
    private static int getDataLength(int index) {
        int length = 0;
        if (index != -1) {
            // Strip flags from index
            int slot = index & Short.MAX_VALUE;
            
            // Calculate length based on offset table
            if ((index & Integer.MIN_VALUE) == 0) {
                // Find next valid offset
                int next = slot + 1;
                while (ResourceLoader.offsets[next] < 0) {
                    ++next;
                }
                
                // Calculate length from offset difference
                if (next < SLOT_COUNT && ResourceLoader.offsets[next] > ResourceLoader.offsets[slot]) {
                    length = ResourceLoader.offsets[next] - ResourceLoader.offsets[slot];
                } else {
                    // Last resource in group, use the group's end offset
                    length = ResourceLoader.offsets[SLOT_COUNT + ((index & Integer.MAX_VALUE) >> 16)] - ResourceLoader.offsets[slot];
                }
            } else {
                // Standalone resource: length is stored as a negated offset
                length = -ResourceLoader.offsets[slot];
            }
        }
        return length;
    }
    
    // Close open data and string streams
    public static void release() {
        try {
            if (ResourceLoader.dataStream != null) {
                // Reset position tracker
                streamPos = -2;
                // Close and null the stream
                ResourceLoader.dataStream.close();
                ResourceLoader.dataStream = null;
            }
            
            if (ResourceLoader.stringStream != null) {
                // Reset position tracker
                stringPos = -2;
                // Close and null the stream
                ResourceLoader.stringStream.close();
                ResourceLoader.stringStream = null;
            }
        }
        catch (Exception e) {}
    }

    /**
     * Layout of the "l" file: a 7-byte header, one UTF string, 209 ints of string offsets measured
     * from the file start, then 209 UTF strings.
     */
    private static void loadLanguage(int language) {
        try {
            // Try to read language-specific file: "l" + language id
            InputStream input = instance.getClass().getResourceAsStream("l" + language);
            
            // Keep the current language if the file is not found
            if (input == null) {
                // A missing file leaves languageId and the loaded strings unchanged.
                return;
            }
            
            // Create data input stream
            ResourceLoader.stringStream = new DataInputStream(input);
            
            // Skip 7-byte header
            ResourceLoader.stringStream.skipBytes(7);
            
            // Skip a header string
            ResourceLoader.stringStream.readUTF();
            
            // Read offset table
            for (int i = 0; i < ResourceLoader.stringOffsets.length; ++i) {
                ResourceLoader.stringOffsets[i] = ResourceLoader.stringStream.readInt();
            }
            
            // Preload all strings into memory
            for (int i = 0; i < ResourceLoader.strings.length; ++i) {
                // Every string is cached here, so the lazy path in getFormattedString runs only if
                // this loop stopped early.
                ResourceLoader.strings[i] = ResourceLoader.stringStream.readUTF();
            }
            
            // Reset stream tracking
            ResourceLoader.stringPos = -2;
            
            // Update current language
            ResourceLoader.languageId = language;
        }
        catch (Exception ex) {}
    }

    /**
     * Only the first occurrence is replaced. When pattern is absent, text is returned unchanged.
     */
    private static String replaceFirst(final String text, final String pattern, final String replacement) {
        // Find first occurrence
        final int index = text.indexOf(pattern);
        
        // If found
        if (index >= 0) {
            // Build result: beforeMatch + replacement + remainder
            return text.substring(0, index) + replacement + text.substring(index + pattern.length());
        }
        
        // Not found - return original
        return text;
    }
    
    public static synchronized String getString(int id) {
        return getFormattedString(id, null);
    }
    
    /**
     * Returns null for -1 or when the read fails. If formatting throws, the string as far as it
     * was formatted is returned.
     */
    public static synchronized String getFormattedString(final int id, final String[] args) {
        String text = null;
        
        // Invalid index check
        if (id != -1) {
            try {
                // Check if already loaded in memory
                text = ResourceLoader.strings[id];
                // For example, after slot 5 is read stringPos is 6, and a request for slot 9 skips
                // offsets[9] - offsets[6]. A request below stringPos reopens the file.
                if (text == null) {
                    // Check if we can continue from current position
                    if (ResourceLoader.stringPos == -2 || id < ResourceLoader.stringPos) {
                        // Need to seek to new position
                        
                        // Close old stream if exists
                        if (ResourceLoader.stringStream != null) {
                            ResourceLoader.stringStream.close();
                            ResourceLoader.stringStream = null;
                        }
                        
                        // Reopen language file
                        InputStream input = instance.getClass().getResourceAsStream("l" + ResourceLoader.languageId);
                        ResourceLoader.stringStream = new DataInputStream(input);
                        
                        // Skip to string position
                        ResourceLoader.stringStream.skipBytes(ResourceLoader.stringOffsets[id]);
                    } else {
                        // Fast skip from last position
                        ResourceLoader.stringStream.skipBytes(ResourceLoader.stringOffsets[id] - ResourceLoader.stringOffsets[ResourceLoader.stringPos]);
                    }
                    
                    // Read the string
                    text = ResourceLoader.stringStream.readUTF();
                    
                    // Update next position
                    if (id < ResourceLoader.strings.length - 1) {
                        ResourceLoader.stringPos = id + 1;
                    } else {
                        // After the last slot there is no following offset to skip from, so the
                        // stream is marked for reopening.
                        ResourceLoader.stringPos = -2;
                    }
                    
                    // Cache the string
                    ResourceLoader.strings[id] = text;
                }
                
                // Handle formatting placeholders if arguments provided
                if (args != null) {
                    // Special case: single argument with %U
                    if (args.length == 1) {
                        // With one argument only "%U" is used. With two or more, "%0U", "%1U" and
                        // so on are used, and "%U" stays as it is.
                        text = replaceFirst(text, "%U", args[0]);
                    } else {
                        // Multiple arguments: %0U, %1U, %2U, etc.
                        for (int i = 0; i < args.length; ++i) {
                            // Replacements run in order, so an argument that contains a later
                            // placeholder such as "%1U" is itself substituted.
                            text = replaceFirst(text, "%" + i + "U", args[i]);
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
        
        return text;
    }
}
