/*
 * Keeps the loaded map in static fields shared by every instance: the tile and collision grid, the
 * exit table, the tile image and the scroll position. loadMap reads the map file and leaves
 * mapName pointing at the sprite file for the given flag, so loadSprites must follow it. update
 * moves the view by the speeds and clamps it to the map. draw blits only the tiles that overlap
 * the view, using each cell value as a tile index. getTileAt and findExit convert pixel positions
 * to cells.
 */
package game.engine;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The tile map and the view onto it: map loading, scrolling, the collision grid and the exits.
public class Camera
{
    /**
     * Static, so the last constructed instance's view size and tile size apply everywhere.
     */
    static int viewWidth, viewHeight, tileSize;
    static int x, y, speedX, speedY;
    static byte[][] cells;
    static short[][] doors;
    static Image tiles;
    static String mapName;
    boolean dirty;

    public Camera(int width, int height, int tileSize, boolean buffered)
    {
        viewWidth = width;
        viewHeight = height;
        Camera.tileSize = tileSize;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    // /map/<id>.dat: cols, rows, rows*cols cells (tile image = collision value: 0 floor, 1 wall, 2 door/rock, 3 water,
    // 4 monster fence), door count, 8 bytes a door: row, col, h-1, w-1, side, target map (-1 none), target entrance, id.
    // /map/<id>_<flag>.dat: per group capacity, count, then per sprite Sprite.add's 11 values (x, y, type, id as shorts).
    public void loadMap(short mapId, byte flag)
    {
        mapName = "/map/" + mapId;
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(mapName + ".dat"));
            // Columns are read before rows, and cells are indexed [row][col].
            int cols = in.readByte();
            cells = new byte[in.readByte()][cols];
            for (int r = 0; r < cells.length; r++)
                in.readFully(cells[r]);
            doors = new short[in.readByte()][8];
            for (int i = 0; i < doors.length; i++)
                for (int j = 0; j < 8; j++)
                    doors[i][j] = in.readByte();
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // For example, map 5 with flag 0 gives "/map/5_0.dat". Scroll and speed restart at the
        // top-left.
        mapName += "_" + flag + ".dat";
        x = y = speedX = speedY = 0;
    }

    public void loadSprites(Sprite itemList, Sprite panelBar, Sprite buttonBar)
    {
        Sprite[] groups = { itemList, panelBar, buttonBar };
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(mapName));
            for (int k = 0; k < 3; k++)
            {
                // Groups are read in the fixed order itemList, panelBar, buttonBar, each getting
                // its capacity and its layer index k.
                groups[k].setLayer(in.readByte(), (byte) k);
                for (int n = in.readByte(); n > 0; n--)
                    groups[k].add(in.readShort(), in.readShort(), in.readShort(), in.readByte(), in.readByte(), in.readBoolean(),
                            in.readUTF(), in.readByte(), in.readByte(), in.readByte(), in.readShort());
            }
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static int getX()
    {
        return x;
    }

    public static int getY()
    {
        return y;
    }

    public static void setScroll(int left, int top)
    {
        x = left;
        y = top;
    }

    public static void setSpeedX(int dx)
    {
        speedX = dx;
    }

    public static void setSpeedY(int dy)
    {
        speedY = dy;
    }

    public static void update()
    {
        // Example: 40 columns of 16 pixels make a 640-pixel map, so with a 240-pixel view x stays
        // within 0 to 400. A map narrower than the view pins x at 0.
        x = Math.max(0, Math.min(x + speedX, getMapWidth() - viewWidth));
        y = Math.max(0, Math.min(y + speedY, getMapHeight() - viewHeight));
    }

    public static int getMapWidth()
    {
        return cells[0].length * tileSize;
    }

    public static int getMapHeight()
    {
        return cells.length * tileSize;
    }

    public static void draw(Graphics g)
    {
        // Loaded on the first draw and kept across map changes.
        if (tiles == null)
            try
            {
                tiles = Image.createImage("/img/Tile.dat");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        // Starts at the tile holding the view's top-left and stops past the view or the map edge.
        // Cell value v takes the strip region starting at v*tileSize, drawn shifted by the scroll.
        for (int r = y / tileSize; r < cells.length && r * tileSize < y + viewHeight; r++)
            for (int c = x / tileSize; c < cells[r].length && c * tileSize < x + viewWidth; c++)
                g.drawRegion(tiles, cells[r][c] * tileSize, 0, tileSize, tileSize, 0, c * tileSize - x, r * tileSize - y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setCell(int row, int col, byte value)
    {
        cells[row][col] = value;
    }

    public static int getTileAt(int px, int py)
    {
        // Positions outside the map report 1, so map edges behave like walls.
        if (px < 0 || py < 0 || py / tileSize >= cells.length || px / tileSize >= cells[0].length)
            return 1;
        return cells[py / tileSize][px / tileSize];
    }

    public static short[] findExit(int px, int py)
    {
        int r = py / tileSize, c = px / tileSize;
        for (int i = 0; i < doors.length; i++)
        {
            short[] d = doors[i];
            // Rows d0..d0+d2 and columns d1..d1+d3 are inclusive, because the file stores h-1 and
            // w-1. Doors with a negative target are skipped, and the first match returns target
            // map, target entrance and id.
            if (d[5] >= 0 && r >= d[0] && r <= d[0] + d[2] && c >= d[1] && c <= d[1] + d[3])
                return new short[] { d[5], d[6], d[7] };
        }
        return new short[] { -1, 0, 0 };
    }

    public static short[] getEntrance(byte id)
    {
        // Returns the table's own row, not a copy, so changes to it alter the exit table.
        for (int i = 0; i < doors.length; i++)
            if (doors[i][7] == id)
                return doors[i];
        return null;
    }
}
