package engine.core.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The task system: task definitions by id, the active tasks (slots) with their kill/pick-up/talk counts.
public class LootTables {
    static String[][] text;   // [id] name, goal, script file, talk entry, trigger entry
    static byte[] type;       // [id] 0 kill, 1 collect, 2 talk
    static short[][] target;  // [id] target id, required count, ...
    static byte[][] trigger;  // [id] map, cell x, cell y (-1 = any)
    static int[] act = {};    // [slot] task id, -1 none
    static short[][] cur;     // [slot] count per target
    static boolean[] done;    // [slot] completed
    static boolean[] fired;   // [slot] trigger fired

    public static void load(int tasks, int targets, int slots) throws IOException {
        text = new String[tasks][];
        type = new byte[tasks];
        target = new short[tasks][];
        trigger = new byte[tasks][];
        // Every slot starts free with -1. This overload must run before the others, with the same
        // targets count that saves were made with.
        act = new int[slots];
        cur = new short[slots][targets];
        done = new boolean[slots];
        fired = new boolean[slots];
        for (int i = 0; i < slots; i++)
            act[i] = -1;
    }

    public static void unload() {
        text = null;
        target = null;
        trigger = null;
        // An empty act makes every slot loop see no tasks, while type, done and fired stay
        // allocated.
        act = new int[0];
        cur = null;
    }

    // "/mission.dat" (DataInputStream): per task: byte id, byte type, UTF name, UTF goal, UTF script file,
    // UTF talk entry, byte n, n x (short target id, short count), byte map (-1 none), byte x, byte y, UTF trigger entry.
    public static void load(String path, int id) {
        try {
            DataInputStream in = new DataInputStream(LootTables.class.getResourceAsStream(path));
            // Records are read in file order until id, filling every task passed on the way. A
            // missing id ends in an IOException, which is printed here.
            for (int i = -1; i != id; ) {
                i = in.readByte();
                type[i] = in.readByte();
                text[i] = new String[] {in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), null};
                target[i] = new short[in.readByte() * 2];
                for (int k = 0; k < target[i].length; k++)
                    target[i][k] = in.readShort();
                trigger[i] = new byte[] {in.readByte(), in.readByte(), in.readByte()};
                text[i][4] = in.readUTF();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void start(int id) {
        int s = indexOf(id);
        // Restarting a task reuses its own slot; otherwise the first free slot is used. With no
        // free slot, slot 0 is overwritten.
        if (s < 0)
            s = Math.max(indexOf(-1), 0);   // a free slot, else the first
        act[s] = id;
        resetProgress(s);
    }

    public static int indexOf(int id) {
        for (int s = 0; s < act.length; s++)
            if (act[s] == id)
                return s;
        return -1;
    }

    public static void resetProgress(int slot) {
        cur[slot] = new short[cur[slot].length];
        done[slot] = false;
        fired[slot] = false;
    }

    public static int count() {
        int n = 0;
        for (int s = 0; s < act.length; s++)
            if (act[s] >= 0)
                n++;
        return n;
    }

    public static int taskAt(int slot) {
        return act[slot];
    }

    public static int typeAt(int slot) {
        return type[act[slot]];
    }

    public static String getTaskName(int slot) {
        return text[act[slot]][0];
    }

    public static String getTaskGoal(int slot) {
        return text[act[slot]][1];
    }

    public static String getScriptName(int slot) {
        return text[act[slot]][2];
    }

    public static String getTalkScript(int slot) {
        return text[act[slot]][3];
    }

    public static String getTriggerScript(int slot) {
        return text[act[slot]][4];
    }

    public static int getTargetCount(int slot) {
        return target[act[slot]].length / 2;
    }

    public static int getTargetType(int slot, int k) {
        return target[act[slot]][k * 2];
    }

    public static int getRequiredCount(int slot, int k) {
        return target[act[slot]][k * 2 + 1];
    }

    public static int getCurrentCount(int slot, int k) {
        return cur[slot][k];
    }

    // A kill (monster type), pick-up (subtype+1) or talk (NPC script id): counted for each unfinished task.
    public static int countTarget(int id) {
        int found = -1;
        for (int s = 0; s < act.length; s++) {
            if (act[s] < 0 || done[s])
                continue;
            // Counts never go past their requirement. A slot whose targets are already all met
            // completes on any call. The result is the last slot completed by this call, or -1.
            boolean all = true;
            for (int k = 0; k < getTargetCount(s); k++) {
                if (getTargetType(s, k) == id && cur[s][k] < getRequiredCount(s, k))
                    cur[s][k]++;
                all &= cur[s][k] >= getRequiredCount(s, k);
            }
            if (all) {
                done[s] = true;
                found = s;
            }
        }
        return found;
    }

    public static int getKind(int scriptId) {
        // Returns 1 while any unfinished task still needs this id.
        for (int s = 0; s < act.length; s++)
            for (int k = 0; act[s] >= 0 && !done[s] && k < getTargetCount(s); k++)
                if (getTargetType(s, k) == scriptId && cur[s][k] < getRequiredCount(s, k))
                    return 1;
        return 0;
    }

    public static int findTrigger(int map, int flag, int cellX, int cellY) {
        for (int s = 0; s < act.length; s++) {
            if (act[s] < 0 || fired[s])
                continue;
            byte[] t = trigger[act[s]];
            // A -1 cell coordinate matches any cell. Each slot fires once, and only the first
            // match is returned.
            if (t[0] == map && (t[1] < 0 || t[1] == cellX) && (t[2] < 0 || t[2] == cellY)) {
                fired[s] = true;
                return s;
            }
        }
        return -1;
    }

    // Record 5+slot of the game's store "mlxy": per active slot: task id, done, fired, then a byte count per target.
    public static void save(int slot) throws RecordStoreException {
        // Each slot takes 3 + targets bytes, and counts are cut to one byte. With 4 slots and 3
        // targets the record is 24 bytes.
        int w = 3 + cur[0].length;
        byte[] d = new byte[act.length * w];
        for (int s = 0; s < act.length; s++) {
            d[s * w] = (byte) act[s];
            d[s * w + 1] = (byte) (done[s] ? 1 : 0);
            d[s * w + 2] = (byte) (fired[s] ? 1 : 0);
            for (int k = 0; k < cur[s].length; k++)
                d[s * w + 3 + k] = (byte) cur[s][k];
        }
        put("mlxy", 5 + slot, d);
    }

    public static void load(int slot) {
        byte[] d = get("mlxy", 5 + slot);
        int w = 3 + cur[0].length;
        for (int s = 0; d != null && s < act.length; s++) {
            act[s] = d[s * w];
            if (act[s] >= 0)
                load("/mission.dat", act[s]);
            done[s] = d[s * w + 1] == 1;
            fired[s] = d[s * w + 2] == 1;
            for (int k = 0; k < cur[s].length; k++)
                cur[s][k] = d[s * w + 3 + k];
        }
    }

    // Record id of a record store: written, and read (null when missing); PlayerStats, Actor and ItemManager save through these.
    public static void put(String store, int id, byte[] d) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // RMS gives record ids in sequence from 1, so empty records are added until id exists
            // and can be overwritten.
            while (rs.getNextRecordID() <= id)
                rs.addRecord(null, 0, 0);
            rs.setRecord(id, d, 0, d.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static byte[] get(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Ids beyond the last record read as null, as does any store error.
            byte[] d = id < rs.getNextRecordID() ? rs.getRecord(id) : null;
            rs.closeRecordStore();
            return d;
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
