package engine.cache;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.util.io.DataReader;
import engine.util.io.ResourceLoader;
import game.engine.Camera;

// Sprite type -> animation set; a set loads on first use, from the registered name or else the type number.
public class ResourceCache
{
    /**
     * Sets are cached by type, so a name registered after a type's first get has no effect on it.
     */
    static Hashtable names = new Hashtable();
    static Hashtable sets = new Hashtable();

    public Image[] images;
    /**
     * The defaults give one frame with image -1 and one animation. A set that failed to load
     * therefore draws nothing instead of throwing.
     */
    public short[] bounds = new short[4];
    public byte[][] frames = { { -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    public byte[][] anims = { { 0, 0, 1 } };

    // index: a cache slot number, unused; sets are kept by type
    public static void register( int type, String name, int index )
    {
        // The index argument is ignored.
        names.put( new Integer( type ), name );
    }

    public static ResourceCache get( int type )
    {
        Integer key = new Integer( type );
        ResourceCache c = (ResourceCache) sets.get( key );
        if( c == null )
        {
            String name = (String) names.get( key );
            c = new ResourceCache();
            try
            {
                c.load( "/spr/" + ( name == null ? String.valueOf( type ) : name ) );
            }
            catch( Exception e )
            {
                System.out.println( "Sprite " + type + " Error:" + e );
                // A failed load is replaced by an empty set and cached, so the file is not read
                // again.
                c = new ResourceCache();
            }
            sets.put( key, c );
        }
        return c;
    }

    // /spr/NAME.dat, signed bytes: image count n (PNG bytes in /spr/NAME_0.dat ..); bounds left,top,right,bottom;
    // frame count, then runs {repeat, image(-1 none), dx, dy, body x,y,w,h, attack x,y,w,h, vx, vy} up to that count;
    // animation count, each {k, next animation, k x (frame id unsigned, ticks)}. Boxes and offsets face right.
    void load( String path ) throws Exception
    {
        DataReader r = new DataReader( path + ".dat" );
        images = new Image[r.readByte()];
        for( int i = 0; i < 4; i++ )
        {
            bounds[i] = r.readByte();
        }
        // The frame count is read unsigned, allowing up to 255 frames.
        frames = new byte[r.readByte() & 0xff][];
        for( int f = 0; f < frames.length; )
        {
            int n = r.readByte();
            byte[] d = new byte[13];
            r.readFully( d );
            while( n-- > 0 )
            {
                // Every frame in a run shares the same 13-byte array.
                frames[f++] = d;
            }
        }
        anims = new byte[r.readByte()][];
        for( int i = 0; i < anims.length; i++ )
        {
            // The leading byte is the next animation, followed by k pairs. For k = 3 the array
            // holds 7 bytes.
            anims[i] = new byte[1 + 2 * r.readByte()];
            r.readFully( anims[i] );
        }
        r.close();
        try
        {
            for( int i = 0; i < images.length; i++ )
            {
                images[i] = ResourceLoader.loadImage( path + "_" + i + ".dat" );
            }
        }
        catch( Exception e )
        {
            // If an image fails, it and the images after it stay null. drawFrame skips null
            // images.
            System.out.println( "Sprite images " + path + " Error:" + e );
        }
    }

    public byte[] anim( int a )
    {
        // Out-of-range animation and frame numbers fall back to 0.
        return anims[a < anims.length ? a : 0];
    }

    // Draws frame f with its point at screen (x, y), mirrored when flip.
    public void drawFrame( Graphics g, int f, int x, int y, boolean flip )
    {
        byte[] d = frames[f < frames.length ? f : 0];
        if( d[0] >= 0 && images[d[0]] != null )
        {
            Image img = images[d[0]];
            // When mirrored, the offset is measured leftward from x. With x = 100, dx = 5 and
            // width 20, the left edge is 105 unflipped and 75 flipped.
            g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
                    flip ? x - d[1] - img.getWidth() : x + d[1], y + d[2], Graphics.TOP | Graphics.LEFT );
        }
    }

    public static void drawIcon( Graphics g, int x, int y, short type, int anim, boolean flip )
    {
        ResourceCache c = get( type );
        // The clip is opened wide so a clip left by earlier drawing does not cut the icon. The
        // icon shows the first frame of the animation, at a world position shifted by the camera.
        g.setClip( 0, 0, Short.MAX_VALUE, Short.MAX_VALUE );
        c.drawFrame( g, c.anim( anim )[1] & 0xff, x - Camera.getX(), y - Camera.getY(), flip );
    }
}
