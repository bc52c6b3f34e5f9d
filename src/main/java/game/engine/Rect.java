package game.engine;

import javax.microedition.lcdui.Graphics;

// Depth sorter: entities are entered by the screen row of their feet and drawn back to front through drawAt/drawFront.
public class Rect
{
    static final int COLUMNS = 8;
    protected int x, y, width, height;
    byte[][] layers;
    short[][] indexes;
    byte[] counts;

    public Rect( int x, int y, int width, int height )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Each screen row holds at most COLUMNS entries.
        layers = new byte[height][COLUMNS];
        indexes = new short[height][COLUMNS];
        counts = new byte[height];
    }

    void enter( int row, byte layer, int index )
    {
        // The row is made relative to the sorter's top and clamped into range.
        row = Math.max( 0, Math.min( row - y, height - 1 ) );
        // A full row spills into the next lower one. If every row from there down is full, the
        // entry is dropped.
        while( row < height && counts[row] == COLUMNS )
        {
            row++;
        }
        if( row < height )
        {
            layers[row][counts[row]] = layer;
            indexes[row][counts[row]++] = (short) index;
        }
    }

    public byte getLayer( int x, int y )
    {
        // Here x is the slot within a row and y the row, shadowing the fields.
        return layers[y][x];
    }

    public short getIndex( int x, int y )
    {
        return indexes[y][x];
    }

    public void clearEntries()
    {
        for( int i = 0; i < height; i++ )
        {
            counts[i] = 0;
        }
    }

    public void release()
    {
    }

    // Ground layer (shadows) of every entry.
    public void draw( Graphics g )
    {
        for( int j = 0; j < height; j++ )
        {
            for( int i = 0; i < counts[j]; i++ )
            {
                drawAt( g, i, j );
            }
        }
    }

    // The entries themselves in depth order; empties the sorter for the next frame.
    public void drawOverlay( Graphics g )
    {
        for( int j = 0; j < height; j++ )
        {
            for( int i = 0; i < counts[j]; i++ )
            {
                drawFront( g, i, j );
            }
        }
        // Only drawOverlay clears, so draw must run before it in a frame.
        clearEntries();
    }

    public void drawAt( Graphics g, int x, int y )
    {
    }

    public void drawFront( Graphics g, int x, int y )
    {
    }
}
