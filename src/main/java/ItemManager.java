/*
 * Reads and writes fixed-length save records through LootTables, and packs values big-endian into
 * one shared static buffer; begin must run before any write method, and getBuffer returns the
 * filled array, which can then go to saveRecord.
 */
import engine.core.sprite.LootTables;

// Save records in the record store "mlxy" (record id = slot), and a buffer to build one.
public class ItemManager {

    static byte[] buffer;
    static int pos;

    public static byte[] readRecord(int slot, int len) {
        // Bytes past the stored record stay -1, so a 4-byte read of a 2-byte record gives r0, r1,
        // -1, -1.
        byte[] d = new byte[len];
        for (int i = 0; i < len; i++)
            d[i] = -1;
        byte[] r = LootTables.get("mlxy", slot);
        if (r != null)
            System.arraycopy(r, 0, d, 0, Math.min(len, r.length));
        return d;
    }

    public static void saveRecord(byte[] data, int slot) {
        try {
            LootTables.put("mlxy", slot, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetRecord(int slot) {
        saveRecord(new byte[0], slot);
    }

    public static void clear() {
        buffer = null;
    }

    public static void begin(int size) {
        buffer = new byte[size];
        pos = 0;
    }

    public static void writeByte(int b) {
        // pos is never checked against the size given to begin, so writing past it throws.
        buffer[pos++] = (byte) b;
    }

    public static void writeShort(int s) {
        writeByte(s >> 8);
        writeByte(s);
    }

    public static void writeInt(int i) {
        writeShort(i >> 16);
        writeShort(i);
    }

    public static byte[] getBuffer() {
        return buffer;
    }

    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        // Lower bytes are masked so their sign extension cannot set higher bits; b0 needs no mask,
        // as its shift fills the top.
        return (b0 << 24) | ((b1 & 255) << 16) | ((b2 & 255) << 8) | (b3 & 255);
    }

    public static short toShort(byte b0, byte b1) {
        return (short) ((b0 << 8) | (b1 & 255));
    }
}
