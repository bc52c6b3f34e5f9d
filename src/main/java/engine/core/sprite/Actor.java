package engine.core.sprite;

import java.io.DataInputStream;
import java.io.IOException;

// The task guide: which way the arrow points on the hero's map for the current task; it follows the hero's exits.
public class Actor {
    public boolean active;
    /**
     * Map m's entry starts at byte 2 + m*3.
     */
    byte[] way;   // [0] active, [1] hero's map, then per map: target (>=0 entrance, -1 point, -2 none), cell x, cell y

    public Actor() {
        reset();
    }

    public void reset() {
        active = false;
        way = new byte[2];
    }

    // "/way.dat" (DataInputStream): per task: byte task id, then `maps` x (byte target, byte x, byte y).
    public void loadTask(int task, int maps) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/way.dat"));
        byte[] w = new byte[2 + maps * 3];
        // Task records are 1 + maps*3 bytes long and are scanned in order. A task id that is never
        // found ends in an EOFException.
        while (in.readByte() != task)
            in.skipBytes(maps * 3);
        in.readFully(w, 2, maps * 3);
        in.close();
        // The hero's current map is carried over from the old array.
        w[1] = way[1];
        way = w;
        active = true;
    }

    public int targetId() {
        int i = 2 + way[1] * 3;
        // The guide target is -2 when the hero's map lies beyond the table or the task in slot 0
        // is done.
        return i < way.length && !LootTables.done[0] ? way[i] : -2;
    }

    public int targetX() {
        return way[3 + way[1] * 3];
    }

    public int targetY() {
        return way[4 + way[1] * 3];
    }

    public int directionTo(int tx, int ty, int hx, int hy, int near) {
        int dx = tx - hx;
        int dy = ty - hy;
        // Returns 8 when the hero is within near cells on both axes.
        if (Math.abs(dx) <= near && Math.abs(dy) <= near)
            return 8;
        // An axis counts only when its distance is more than half the other's. dx = 10, dy = 4
        // gives sx = 1, sy = 0; dx = 6, dy = 4 gives both. Index sx + 1 + (sy + 1) * 3 runs 0..8.
        int sx = Math.abs(dx) * 2 > Math.abs(dy) ? (dx > 0 ? 1 : -1) : 0;
        int sy = Math.abs(dy) * 2 > Math.abs(dx) ? (dy > 0 ? 1 : -1) : 0;
        return "701682543".charAt(sx + 1 + (sy + 1) * 3) - '0';
    }

    public void setActive(boolean on) {
        active = on;
    }

    public void recordExit(int exitId, int map, int entry) {
        way[1] = (byte) map;
    }

    // Record 1 of the store `store`: the bytes of `way`.
    public void save(String store) {
        // Byte 0 stores the active flag so that load can restore it.
        way[0] = (byte) (active ? 1 : 0);
        try {
            LootTables.put(store, 1, way);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void load(String store) {
        byte[] w = LootTables.get(store, 1);
        // A missing record leaves the guide as it was.
        if (w != null) {
            way = w;
            active = w[0] == 1;
        }
    }
}
