package engine.core.data.table;

import engine.util.io.DataReader;
import java.io.IOException;

// A table of rows of text cells; numbers are kept as decimal text.
public class DataTable {

    String[][] cells;

    // Format: short rows; each row: byte cells (0 = empty row), then that many UTF strings.
    public void load(DataReader r) throws IOException {
        cells = new String[r.readShort()][];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new String[r.readByte()];
            for (int j = 0; j < cells[i].length; j++)
                cells[i][j] = r.readUTF();
        }
    }

    public void unload() {
        cells = null;
    }

    public String getString(int row, int col) {
        if (row < 0 || row >= cells.length || col >= cells[row].length)
            return null;
        return cells[row][col];
    }

    public int getInt(int row, int col) {
        String s = getString(row, col);
        return s == null ? 0 : Integer.parseInt(s);
    }
}
