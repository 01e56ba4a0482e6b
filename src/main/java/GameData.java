import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Game state storage and persistence.
 * <p>
 * Manages two parallel int arrays, a string slot, a current scene ID
 * and a stage number, and persists data to RMS record stores.
 */
public final class GameData {
    /** Number of slots in the int and flag arrays. */
    private static final int DATA_SLOTS = 13;

    /** Row selected in the current list. */
    public static int selectedRow = 0;

    /** Current scene ID. */
    private static int sceneId = 0;

    /** Current game stage. */
    private static int stage = 5;

    /** Primary int data store. */
    private static int[] intValues = new int[DATA_SLOTS];

    /** Flag data store. */
    private static int[] flagValues = new int[DATA_SLOTS];

    /** String data store. */
    private static String[] stringValues = new String[1];

    // =====================================================================
    // Static runtime state variables
    // =====================================================================

    public static String serverUrl = null;

    public static String caption = null;
    public static String labelText = null;
    public static String phonePrefix = null;
    public static boolean redrawPending = false;
    public static boolean onlineEnabled;
    public static boolean trackingEnabled = false;
    public static String hintText;
    public static String subtitle;

    public static int[] sceneRows = null;

    // RMS read/write fields
    private static String storeName = null;
    private static ByteArrayOutputStream writeBuffer = null;
    private static DataOutputStream writer = null;
    private static DataInputStream reader = null;

    // Cache of objects by id
    private static Hashtable objectCache = new Hashtable();

    // =====================================================================
    // Data accessors  -- indexed slot storage
    // =====================================================================

    public static void setIntValue(int slot, int value) {
        // Valid slots are 0..12, and other indices throw ArrayIndexOutOfBoundsException. The same
        // holds for the flag slots.
        intValues[slot] = value;
    }

    public static int getIntValue(int slot) {
        return intValues[slot];
    }

    public static void setFlagValue(int slot, int value) {
        flagValues[slot] = value;
    }

    public static int getFlagValue(int slot) {
        return flagValues[slot];
    }

    public static void setStringValue(int slot, String value) {
        // Only slot 0 exists.
        stringValues[slot] = value;
    }

    public static String getStringValue(int slot) {
        return stringValues[slot];
    }

    public static void setSceneId(int id) {
        sceneId = id;
    }

    public static int getSceneId() {
        return sceneId;
    }

    public static void setStage(int value) {
        stage = value;
    }

    public static int getStage() {
        return stage;
    }

    // =====================================================================
    // RMS persistence
    // =====================================================================

    /**
     * Open the named record store and read its first record into a DataInputStream.
     */
    public static DataInputStream openReader(String name) {
        try {
            // The store is not created if missing, so a missing store or record 1 yields null. The
            // record is copied into memory, so the store can be closed before reading.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                reader = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            reader = null;
        }
        // The stream also stays in the reader field until flushRecordStore closes it.
        return reader;
    }

    /**
     * Open a new DataOutputStream backed by an in-memory buffer.
     * Call {@link #flushRecordStore()} to flush the buffer to RMS.
     */
    public static DataOutputStream openWriter(String name) {
        try {
            // Nothing reaches RMS until flushRecordStore. A second call before then replaces the
            // pending buffer and store name.
            storeName = name;
            writeBuffer = new ByteArrayOutputStream();
            writer = new DataOutputStream(writeBuffer);
        } catch (Exception ex) {
            // Silently ignore
        }
        return writer;
    }

    /**
     * Flush the in-memory buffer to RMS and close any open streams.
     */
    public static void flushRecordStore() {
        try {
            byte[] buffer;
            RecordStore store;
            if (writeBuffer != null) {
                try {
                    buffer = writeBuffer.toByteArray();
                    writeBuffer.close();
                    // Cleared before the store is opened, so a failed write is dropped and not
                    // retried.
                    writeBuffer = null;
                    store = RecordStore.openRecordStore(storeName, true);
                    try {
                        // The data lives in one record: the first save adds it, and later saves
                        // overwrite record 1, the one openReader reads.
                        if (store.getNumRecords() > 0) {
                            store.setRecord(1, buffer, 0, buffer.length);
                        } else {
                            store.addRecord(buffer, 0, buffer.length);
                        }
                    } finally {
                        store.closeRecordStore();
                    }
                } catch (Exception ex) {
                    // Silently ignore write failure
                }
            }
            // writer wraps the buffer closed above, so closing it only releases the stream.
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
        } catch (Exception ex) {
            // Silently ignore
        }
    }

    /**
     * Cache an object for later retrieval.
     */
    public static void cacheObject(int id, Object obj) {
        if (obj != null) {
            // Null is ignored, and an id already cached is replaced.
            objectCache.put(new Integer(id), obj);
        }
    }


}
