/*
 * Holds a bag as parallel id and count arrays of n stacks in insertion order, with a kind filter
 * that hides stacks whose goods-table column 0 differs. The grid is addressed by shown-entry
 * index: entry(v) walks the stacks to the v-th visible one, so cursor and top count shown entries,
 * not array positions. Adding tops up existing stacks to the table's max stack (column 5) before
 * opening new ones. Taking drops emptied stacks by shifting and clears slot references to items no
 * longer held. Gold is static and shared by every instance, shop subclass included. The goods
 * table must be loaded before any method that reads it.
 */
package engine.core.data.table;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStoreException;

import engine.core.sprite.LootTables;

// The hero's bag: stacks of goods shown on a grid with a cursor, six assigned slots, and the money.
public class PlayerStats {

    /**
     * Static, so one purse serves every bag and shop.
     */
    public static int gold;
    public int columns = 1, rows = 1;
    int[] ids, counts, slots;
    /**
     * cursor is a shown-entry index, top is the first visible grid row, and a kind of -1 shows
     * every stack.
     */
    int n, cursor, top, kind = -1;

    public PlayerStats(int max, int slotCount) {
        ids = new int[max];
        counts = new int[max];
        slots = new int[slotCount];
        reset();
    }

    public void reset() {
        n = cursor = top = 0;
        kind = -1;
        for (int i = 0; i < slots.length; i++)
            slots[i] = -1;
    }

    /**
     * Cursor and scroll are reset because the old cursor may not fit the new grid shape.
     */
    public void resize(int c, int r, boolean b) {
        columns = c;
        rows = r;
        cursor = top = 0;
    }

    // entry index of the v-th shown entry, -1 if none
    private int entry(int v) {
        // Because of &&, v is decremented only on matching stacks, and the stack seen when v is 0
        // is returned. Example: with kind 2 and stack kinds [1, 2, 2], entry(1) skips index 0,
        // takes v from 1 to 0 at index 1, and returns index 2.
        for (int i = 0; i < n; i++)
            if ((kind < 0 || BoardUtils.getInt(ids[i], 0) == kind) && v-- == 0)
                return i;
        return -1;
    }

    public int getItemAt(int c, int r) {
        // Grid cell (c, r) maps to shown index (top + r) * columns + c. For example, with 4
        // columns and top 1, cell (2, 0) is entry 6.
        int e = entry((top + r) * columns + c);
        return e < 0 ? -1 : ids[e];
    }

    public int getCountAt(int c, int r) {
        int e = entry((top + r) * columns + c);
        return e < 0 ? 0 : counts[e];
    }

    public int getCursorColumn() {
        return cursor % columns;
    }

    public int getCursorRow() {
        return cursor / columns - top;
    }

    public void moveForward(int k) {
        // Moves only if a shown entry exists at the target, so the cursor never passes the last
        // item; moveBack likewise stops at 0.
        if (entry(cursor + k) >= 0)
            cursor += k;
        scroll();
    }

    public void moveBack(int k) {
        if (cursor >= k)
            cursor -= k;
        scroll();
    }

    private void scroll() {
        // Keeps the cursor row within top..top+rows-1. Example: with 3 rows, top 0 and the cursor
        // on row 4, top becomes 2.
        int r = cursor / columns;
        if (r < top)
            top = r;
        if (r >= top + rows)
            top = r - rows + 1;
    }

    public int itemCount() {
        int c = 0;
        while (entry(c) >= 0)
            c++;
        return c;
    }

    public int getSelectedItem() {
        int e = entry(cursor);
        return e < 0 ? -1 : ids[e];
    }

    public int getSelectedCount() {
        int e = entry(cursor);
        return e < 0 ? 0 : counts[e];
    }

    public void setKindFilter(int k) {
        kind = k;
        cursor = top = 0;
    }

    public void addItem(int id, int k) {
        // Example: with max 9, an existing stack of 7 and 5 to add, the first loop fills it to 9
        // and leaves 3, and the second loop opens a stack of 3. Anything beyond the free entries
        // is discarded, so callers check checkSpace first.
        int max = BoardUtils.getInt(id, 5);
        for (int i = 0; i < n && k > 0; i++)
            if (ids[i] == id) {
                int a = Math.min(k, max - counts[i]);
                counts[i] += a;
                k -= a;
            }
        for (; k > 0 && n < ids.length; n++) {
            ids[n] = id;
            counts[n] = Math.min(k, max);
            k -= counts[n];
        }
    }

    public int checkSpace(int id, int k) {
        // room is the free entries times max plus the headroom in stacks of the same id. For
        // example, 2 free entries, max 5 and a stack of 3 give 12. The check is all-or-nothing: it
        // returns k or 0.
        int max = BoardUtils.getInt(id, 5), room = (ids.length - n) * max;
        for (int i = 0; i < n; i++)
            if (ids[i] == id)
                room += max - counts[i];
        return room < k ? 0 : k;
    }

    // take k from entry e; an emptied entry goes, and slots of an item no longer held are cleared
    private void take(int e, int k) {
        if (e < 0)
            return;
        int id = ids[e];
        // n is decremented first, so n - e is the number of entries after e. The cursor steps back
        // if it now lies past the last shown entry.
        if ((counts[e] -= k) <= 0) {
            n--;
            System.arraycopy(ids, e + 1, ids, e, n - e);
            System.arraycopy(counts, e + 1, counts, e, n - e);
            if (cursor > 0 && entry(cursor) < 0)
                cursor--;
            scroll();
        }
        // A slot is cleared only once no stack of that id remains.
        for (int i = 0; i < slots.length; i++)
            if (slots[i] == id && total(id) == 0)
                slots[i] = -1;
    }

    private int total(int id) {
        int t = 0;
        for (int i = 0; i < n; i++)
            if (ids[i] == id)
                t += counts[i];
        return t;
    }

    public void dropSelected() {
        int e = entry(cursor);
        // Removes the whole stack; with no selection, e is -1 and take returns at once.
        take(e, e < 0 ? 0 : counts[e]);
    }

    public void takeSelected(int k) {
        take(entry(cursor), k);
    }

    public void takeItem(int id, int k) {
        for (int i = 0; i < n; i++)
            if (ids[i] == id) {
                // Only the first stack of the id is reduced; asking for more than it holds removes
                // that stack and leaves the others untouched.
                take(i, k);
                return;
            }
    }

    public void replaceSelectedItem(int id, int k) {
        int e = entry(cursor);
        // Requires the cursor to be on a shown entry.
        ids[e] = id;
        counts[e] = k;
    }

    public void assignSelectedToSlot(int k) {
        slots[k] = getSelectedItem();
    }

    public int getSlotItem(int k) {
        return slots[k];
    }

    public int getSlotCount(int k) {
        return total(slots[k]);
    }

    // Bag record 3+2*slot: int gold, then (byte id, byte count) per entry.
    public void saveItems(int slot) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeInt(gold);
            for (int i = 0; i < n; i++) {
                // Each id and count is written as a single byte and read back sign-extended, so
                // values must fit in a signed byte to round-trip.
                o.writeByte(ids[i]);
                o.writeByte(counts[i]);
            }
            // Save slot s stores the bag in record 3+2s and the slot assignments in 4+2s, so slot
            // 0 uses records 3 and 4, and slot 1 uses records 5 and 6.
            LootTables.put("mlxy", 3 + 2 * slot, b.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Slot record 4+2*slot: one byte item id per assigned slot.
    public void saveEquipment(int slot) {
        byte[] b = new byte[slots.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) slots[i];
        try {
            LootTables.put("mlxy", 4 + 2 * slot, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadItems(int slot) throws RecordStoreException {
        byte[] b = LootTables.get("mlxy", 3 + 2 * slot);
        if (b == null)
            return;
        // Rebuilds the big-endian int that writeInt stored in the first four bytes.
        gold = (b[0] << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
        // Each byte pair after the 4-byte header is one entry; a 10-byte record yields n = 3. A
        // missing record returns early and leaves the bag unchanged.
        for (n = 0; 5 + 2 * n < b.length; n++) {
            ids[n] = b[4 + 2 * n];
            counts[n] = b[5 + 2 * n];
        }
        cursor = top = 0;
    }

    public void loadEquipment(int slot) throws RecordStoreException {
        byte[] b = LootTables.get("mlxy", 4 + 2 * slot);
        // Bytes fill slots in order; with no record, slots keep their current values.
        for (int i = 0; b != null && i < b.length; i++)
            slots[i] = b[i];
    }
}
