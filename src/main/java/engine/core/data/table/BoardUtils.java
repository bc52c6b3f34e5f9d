package engine.core.data.table;

import engine.util.io.DataReader;
import java.io.IOException;

// The goods table: row = item id; col 0 kind, 1 name, 2 description, 3 price, 4 icon, 5 max stack, 7+k stat k.
public class BoardUtils {

    static DataTable table;

    public static void load(String path) throws IOException {
        DataReader r = new DataReader(path);
        table = new DataTable();
        table.load(r);
        r.close();
    }

    public static void unload() {
        table = null;
    }

    public static String getText(int id, int col) {
        return table.getString(id, col);
    }

    public static int getInt(int id, int col) {
        return table.getInt(id, col);
    }
}
