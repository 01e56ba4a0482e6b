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
    private static final int MULTILINGUAL_DATA = 637;
    
    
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
            java.io.InputStream prefStream;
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
                                GameData.cacheObject(0x01, (Object) GameData.hintText);
                                break;
                                
                            case 0x02:
                                GameData.subtitle = prefData.readUTF();
                                GameData.cacheObject(0x02, (Object) GameData.subtitle);
                                break;
                                
                            case 0x03:
                                GameData.onlineEnabled = prefData.readBoolean();
                                GameData.cacheObject(0x03, new Boolean(GameData.onlineEnabled));
                                break;
                                
                            case 0x04:
                                GameData.serverUrl = prefData.readUTF();
                                GameData.cacheObject(0x04, (Object) GameData.serverUrl);
                                break;
                                
                            case 0x05:
                                GameData.caption = prefData.readUTF();
                                GameData.cacheObject(0x05, (Object) GameData.caption);
                                break;
                                
                            case 0x06:
                                GameData.trackingEnabled = prefData.readBoolean();
                                GameData.cacheObject(0x06, new Boolean(GameData.trackingEnabled));
                                break;
                                
                            case 0x07:
                                GameData.labelText = prefData.readUTF();
                                GameData.cacheObject(0x07, (Object) GameData.labelText);
                                break;
                                
                            case 0x08:
                                GameData.phonePrefix = prefData.readUTF();
                                GameData.cacheObject(0x08, (Object) GameData.phonePrefix);
                                break;
                                
                            case 0x09:
                                GameData.cacheObject(0x09, (Object) prefData.readUTF());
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
            java.io.InputStream inputStream = instance.getClass().getResourceAsStream(dataResource);
            dataStream = new DataInputStream(inputStream);
            
            // Read resource offset table
            offsets = new int[MULTILINGUAL_DATA + 1];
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
            blobs = new byte[MULTILINGUAL_DATA - MAX_IMAGES][];
            for (int i = MAX_IMAGES; i < MULTILINGUAL_DATA; i++) {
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
            for (int i = MAX_IMAGES; i < MULTILINGUAL_DATA; i++) {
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
    public static byte[] loadBytes(int p_index_cm) {
        byte[] l_resource_bt = null;
        
        if (p_index_cm != -1) {
            // Check if resource is cached in blobs array
            if ((p_index_cm & Short.MAX_VALUE) >= MAX_IMAGES) {
                l_resource_bt = blobs[(p_index_cm & Short.MAX_VALUE) - MAX_IMAGES];
            }
            
            // Load from file if not cached
            if (l_resource_bt == null) {
                try {
                    // Determine resource set number from index
                    int l_resourceSet_i = (p_index_cm & Integer.MAX_VALUE) >> 16;
                    
                    // The open stream can be reused only for a bundled slot in the same file at or
                    // after the current position, because DataInputStream cannot seek backward.
                    DataInputStream l_stream_dis;
                    
                    // Check if we can reuse the current stream
                    if (ResourceLoader.streamPos != -2 && 
                        ResourceLoader.offsets[p_index_cm & Short.MAX_VALUE] >= ResourceLoader.streamPos && 
                        ResourceLoader.dataResource.equals("r" + l_resourceSet_i) && 
                        (p_index_cm & Integer.MIN_VALUE) == 0) {
                        
                        // Skip to position in existing stream
                        ResourceLoader.dataStream.skipBytes(
                            ResourceLoader.offsets[p_index_cm & Short.MAX_VALUE] - ResourceLoader.streamPos);
                        
                        l_stream_dis = ResourceLoader.dataStream;
                    } else {
                        // Close old stream and open new one
                        if (ResourceLoader.dataStream != null) {
                            ResourceLoader.dataStream.close();
                            ResourceLoader.dataStream = null;
                        }
                        
                        ResourceLoader.dataResource = "r" + l_resourceSet_i;
                        l_stream_dis = ResourceLoader.openStream(p_index_cm);
                    }
                    
                    // Read resource data
                    l_resource_bt = new byte[ResourceLoader.getDataLength(p_index_cm)];
                    l_stream_dis.readFully(l_resource_bt);
                    
                    // Keep stream open for bundled resources
                    if ((p_index_cm & Integer.MIN_VALUE) == 0) {
                        // The next read can continue from the end of this resource without
                        // reopening.
                        ResourceLoader.streamPos = ResourceLoader.offsets[p_index_cm & Short.MAX_VALUE] + l_resource_bt.length;
                        ResourceLoader.dataStream = l_stream_dis;
                    } else {
                        // A standalone file is read whole and closed, so no position is kept.
                        ResourceLoader.streamPos = -2;
                        l_stream_dis.close();
                    }
                    
                } catch (Exception e) {
                    // Ignore errors, return null
                }
            }
        }
        
        return l_resource_bt;
    }

    /**
     * Returns a stream positioned at the start of the slot, read from the blob cache when it is
     * present. The caller owns the stream. streamPos is always reset, so the next loadBytes
     * reopens its file.
     */
    public static java.io.DataInputStream openStream(int p_index_cm) {
        DataInputStream l_stream_dis = null;
        
        if (p_index_cm != -1) {
            try {
                // Check if resource is cached in blobs
                if ((p_index_cm & Short.MAX_VALUE) >= MAX_IMAGES) {
                    int l_blobIndex_i = (p_index_cm & Short.MAX_VALUE) - MAX_IMAGES;
                    if (blobs[l_blobIndex_i] != null) {
                        l_stream_dis = new DataInputStream(new ByteArrayInputStream(blobs[l_blobIndex_i]));
                    }
                }
                
                // Open from file if not cached
                if (l_stream_dis == null) {
                    String l_resourceName_str;
                    
                    // Flagged index: standalone resource file
                    if ((p_index_cm & Integer.MIN_VALUE) != 0) {
                        l_resourceName_str = "" + (p_index_cm & Short.MAX_VALUE);
                    } else {
                        // Unflagged index: bundled resource
                        l_resourceName_str = "r" + ((p_index_cm & Integer.MAX_VALUE) >> 16);
                    }
                    
                    InputStream l_inputStream_is = instance.getClass().getResourceAsStream(l_resourceName_str);
                    l_stream_dis = new DataInputStream(l_inputStream_is);
                    
                    // Skip to resource position in bundled files
                    if ((p_index_cm & Integer.MIN_VALUE) == 0) {
                        // Bundled offsets are absolute within their "r" file, so a fresh stream
                        // skips the full offset.
                        l_stream_dis.skipBytes(offsets[p_index_cm & Short.MAX_VALUE]);
                    }
                }
                
            } catch (Exception e) {
                // Ignore errors
            }
        }
        
        // Reset position marker and return
        streamPos = -2;
        return l_stream_dis;
    }

    /**
     * The low 15 bits must be below MAX_IMAGES. The cache lookup is outside the try, so a larger
     * slot throws.
     */
    public static Image loadImage(int p_index_i) {
        Image l_image_i = null;
        
        if (p_index_i != -1) {
            // Check cache first
            l_image_i = images[p_index_i & Short.MAX_VALUE];
            
            if (l_image_i == null) {
                // Load raw data and create image
                byte[] l_imageData = loadBytes(p_index_i);
                
                try {
                    // If loadBytes returned null, the length access throws here and the method
                    // returns null.
                    l_image_i = Image.createImage(l_imageData, 0, l_imageData.length);
                } catch (Exception e) {
                    // Return null if image creation fails
                }
            }
        }
        
        return l_image_i;
    }

    /**
     * The length of a bundled slot runs to the next non-negative offset. For example, offsets
     * 3000, -50, 3400 at slots 20 to 22 give slot 20 a length of 400, and standalone slot 21 a
     * length of 50.
     */
    private static int getDataLength(int i) {
        int n = 0;
        if (i != -1) {
            // Strip flags from index
            int n2 = i & Short.MAX_VALUE;
            
            // Calculate length based on offset table
            if ((i & Integer.MIN_VALUE) == 0) {
                // Find next valid offset
                int n3 = n2 + 1;
                while (ResourceLoader.offsets[n3] < 0) {
                    ++n3;
                }
                
                // Calculate length from offset difference
                if (n3 < MULTILINGUAL_DATA && ResourceLoader.offsets[n3] > ResourceLoader.offsets[n2]) {
                    n = ResourceLoader.offsets[n3] - ResourceLoader.offsets[n2];
                } else {
                    // Last resource in group, use the group's end offset
                    n = ResourceLoader.offsets[MULTILINGUAL_DATA + ((i & Integer.MAX_VALUE) >> 16)] - ResourceLoader.offsets[n2];
                }
            } else {
                // Standalone resource: length is stored as a negated offset
                n = -ResourceLoader.offsets[n2];
            }
        }
        return n;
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
    private static void loadLanguage(int n) {
        try {
            // Try to read language-specific file: "l" + language id
            java.io.InputStream inputStream2 = instance.getClass().getResourceAsStream("l" + n);
            
            // Keep the current language if the file is not found
            if (inputStream2 == null) {
                // A missing file leaves languageId and the loaded strings unchanged.
                return;
            }
            
            // Create data input stream
            ResourceLoader.stringStream = new DataInputStream(inputStream2);
            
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
            ResourceLoader.languageId = n;
        }
        catch (Exception ex) {}
    }

    /**
     * Only the first occurrence is replaced. When s2 is absent, s is returned unchanged.
     */
    private static String replaceFirst(final String s, final String s2, final String s3) {
        // Find first occurrence
        final int index = s.indexOf(s2);
        
        // If found
        if (index >= 0) {
            // Build result: beforeMatch + s3 + remainder
            return new StringBuffer().append(s.substring(0, index)).append(s3).append(s.substring(index + s2.length())).toString();
        }
        
        // Not found - return original
        return s;
    }
    
    public static synchronized String getString(int n) {
        return getFormattedString(n, null);
    }
    
    /**
     * Returns null for -1 or when the read fails. If formatting throws, the string as far as it
     * was formatted is returned.
     */
    public static synchronized String getFormattedString(final int n, final String[] array) {
        String s = null;
        
        // Invalid index check
        if (n != -1) {
            try {
                // Check if already loaded in memory
                s = ResourceLoader.strings[n];
                // For example, after slot 5 is read stringPos is 6, and a request for slot 9 skips
                // offsets[9] - offsets[6]. A request below stringPos reopens the file.
                if (s == null) {
                    // Check if we can continue from current position
                    if (ResourceLoader.stringPos == -2 || n < ResourceLoader.stringPos) {
                        // Need to seek to new position
                        
                        // Close old stream if exists
                        if (ResourceLoader.stringStream != null) {
                            ResourceLoader.stringStream.close();
                            ResourceLoader.stringStream = null;
                        }
                        
                        // Reopen language file
                        java.io.InputStream inputStream2 = instance.getClass().getResourceAsStream("l" + ResourceLoader.languageId);
                        ResourceLoader.stringStream = new DataInputStream(inputStream2);
                        
                        // Skip to string position
                        ResourceLoader.stringStream.skipBytes(ResourceLoader.stringOffsets[n]);
                    } else {
                        // Fast skip from last position
                        ResourceLoader.stringStream.skipBytes(ResourceLoader.stringOffsets[n] - ResourceLoader.stringOffsets[ResourceLoader.stringPos]);
                    }
                    
                    // Read the string
                    s = ResourceLoader.stringStream.readUTF();
                    
                    // Update next position
                    if (n < ResourceLoader.strings.length - 1) {
                        ResourceLoader.stringPos = n + 1;
                    } else {
                        // After the last slot there is no following offset to skip from, so the
                        // stream is marked for reopening.
                        ResourceLoader.stringPos = -2;
                    }
                    
                    // Cache the string
                    ResourceLoader.strings[n] = s;
                }
                
                // Handle formatting placeholders if arguments provided
                if (array != null) {
                    // Special case: single argument with %U
                    if (array.length == 1) {
                        // With one argument only "%U" is used. With two or more, "%0U", "%1U" and
                        // so on are used, and "%U" stays as it is.
                        s = replaceFirst(s, "%U", array[0]);
                    } else {
                        // Multiple arguments: %0U, %1U, %2U, etc.
                        for (int i = 0; i < array.length; ++i) {
                            // Replacements run in order, so an argument that contains a later
                            // placeholder such as "%1U" is itself substituted.
                            s = replaceFirst(s, "%" + i + "U", array[i]);
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
        
        return s;
    }
}
