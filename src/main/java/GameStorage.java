/*
 * Reads and writes single records of a MIDP record store through shared static streams. Writing
 * goes reset, then the write methods, then save, which stores the whole buffer as one record.
 * Reading goes open, then the read methods in the same order as written, then close. Values use
 * DataOutputStream encoding: ints as four big-endian bytes, and strings as modified UTF-8 with a
 * two-byte length.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

public final class GameStorage {
    public static DataOutputStream output;
    public static DataInputStream input;
    public static ByteArrayOutputStream buffer;

    /**
     * Opens an existing store without creating it and exposes the record through input until
     * close. The store is closed even if getRecord throws, and false means a
     * RecordStoreException.
     */
    public static boolean open(String name, int recordId) {
        boolean success = true;
        try {
            javax.microedition.rms.RecordStore recordStore = null;
            try {
                byte[] data;
                recordStore = javax.microedition.rms.RecordStore.openRecordStore(name, false);
                data = recordStore.getRecord(recordId);
                input = new DataInputStream(new ByteArrayInputStream(data));
            }
            finally {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
        }
        catch (RecordStoreException e) {
            // On failure, input is not replaced and keeps any earlier stream.
            success = false;
        }
        return success;
    }

    /**
     * Must be called before any write method and before save.
     */
    public static void reset() {
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream(buffer);
    }

    /**
     * A recordId below 1 appends a new record and returns its id; otherwise the record at recordId
     * is overwritten and recordId is returned. Any RecordStoreException gives -1, and the store is
     * closed whenever it was opened.
     */
    public static int save(String name, int recordId) {
        int result = 0;
        try {
            javax.microedition.rms.RecordStore recordStore = null;
            try {
                recordStore = javax.microedition.rms.RecordStore.openRecordStore(name, true);
                // The buffer is not cleared, so saving again without reset writes the same bytes
                // plus anything written since.
                byte[] data = buffer.toByteArray();
                if (recordId < 1) {
                    result = recordStore.addRecord(data, 0, data.length);
                } else {
                    // Pad the store with placeholder records up to the requested id.
                    while (recordStore.getNumRecords() < recordId) {
                        recordStore.addRecord(new byte[]{1}, 0, 1);
                    }
                    recordStore.setRecord(recordId, data, 0, data.length);
                    result = recordId;
                }
            }
            finally {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
        }
        catch (RecordStoreException e) {
            result = -1;
        }
        return result;
    }

    /**
     * After this, readers need another open before reading again.
     */
    public static void close() {
        if (input != null) {
            try {
                input.close();
            }
            catch (IOException exception) {
            }
            input = null;
        }
    }

    public static void write(int value) throws IOException {
        output.writeInt(value);
    }

    public static void write(byte value) throws IOException {
        output.writeByte(value);
    }

    public static void write(boolean value) throws IOException {
        output.writeBoolean(value);
    }

    public static void write(String value) throws IOException {
        // Read back with readString. Encoded text longer than 65535 bytes does not fit the
        // two-byte length, and writeUTF throws.
        output.writeUTF(value);
    }

    public static int readInt() throws IOException {
        return input.readInt();
    }

    public static byte readByte() throws IOException {
        return input.readByte();
    }

    public static boolean readBoolean() throws IOException {
        return input.readBoolean();
    }

    public static String readString() throws IOException {
        return input.readUTF();
    }
}
