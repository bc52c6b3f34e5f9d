/*
 * Keeps a fixed number of animated entities of one layer as parallel arrays indexed by slot, where
 * a slot is free while removed[i] is true. prepare or setLayer builds fresh arrays with every slot
 * free, then calls the init and onEnter hooks; add takes the first free slot and setEntity loads
 * its ResourceCache and starts an animation. tick moves a slot by its velocity and steps its
 * animation, whose durations come from the animation bytes and whose velocity comes from the
 * current frame's bytes. stamp is shared by all slots and lets tick tell whether the finish hook
 * started a new animation. Drawing either paints each live slot at once or hands it to a Rect
 * depth sorter by screen row.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

import engine.cache.ResourceCache;

// A pool of animated entities of one layer; the game's subclasses fill in the hooks update/finish/paintEntity/onEnter/onExit/init.
public class Sprite
{
    /**
     * Placeholder set given to every free slot, so set[i] is never null after alloc or
     * resetEntity.
     */
    static final ResourceCache NONE = new ResourceCache();
    /**
     * Shared by every instance: draw(Graphics) overwrites these with the clip size, and isInView
     * tests against them, so the defaults hold only until the first such draw.
     */
    static int viewWidth = 240, viewHeight = 320;
    /**
     * When true, both draw overloads run update() before drawing.
     */
    boolean selfUpdate;
    byte layer;
    /**
     * Raised by each setAction call on any slot; tick compares it before and after finish.
     */
    int stamp;
    int[] x, y;
    short[] type, id, timer;
    /**
     * pos is the step within the current animation and wait the ticks spent on that step so far.
     */
    byte[] subtype, phase, counter, vx, vy, action, pos, wait;
    boolean[] left, removed;
    ResourceCache[] set;

    /**
     * Starts with no slots; capacity comes only from prepare or setLayer.
     */
    public Sprite( boolean selfUpdate )
    {
        this.selfUpdate = selfUpdate;
        alloc( 0 );
    }

    /**
     * Replaces every array, so any entities held before are dropped, and each new slot starts
     * free.
     */
    private void alloc( int n )
    {
        x = new int[n];
        y = new int[n];
        type = new short[n];
        id = new short[n];
        timer = new short[n];
        subtype = new byte[n];
        phase = new byte[n];
        counter = new byte[n];
        vx = new byte[n];
        vy = new byte[n];
        action = new byte[n];
        pos = new byte[n];
        wait = new byte[n];
        left = new boolean[n];
        removed = new boolean[n];
        set = new ResourceCache[n];
        for( int i = 0; i < n; i++ )
        {
            resetEntity( i, true );
        }
    }

    /**
     * Arrays come first so init and onEnter already see the new capacity.
     */
    public void prepare( int capacity )
    {
        alloc( capacity );
        init();
        onEnter();
    }

    public void setLayer( int capacity, byte layer )
    {
        this.layer = layer;
        prepare( capacity );
    }

    /**
     * Scans from slot 0 and fills the lowest free slot; returns its index, or -1 when every slot
     * is live.
     */
    public int add( int x, int y, short type, byte subtype, byte unused, boolean facingLeft, String label, byte phase, byte counter, byte action, short id )
    {
        for( int i = 0; i < removed.length; i++ )
        {
            if( removed[i] )
            {
                setEntity( i, x, y, type, subtype, unused, facingLeft, label, phase, counter, action, id );
                return i;
            }
        }
        return -1;
    }

    public void setEntity( int i, int x, int y, short type, byte subtype, byte unused, boolean facingLeft, String label, byte phase, byte counter, byte action, short id )
    {
        // Resetting first zeroes timer, wait and the rest and marks the slot live, so nothing from
        // its last occupant remains.
        resetEntity( i, false );
        this.x[i] = x;
        this.y[i] = y;
        this.type[i] = type;
        this.subtype[i] = subtype;
        // Facing is set before setAction because loadVelocity negates the frame's x velocity for a
        // left-facing entity.
        this.left[i] = facingLeft;
        this.phase[i] = phase;
        this.counter[i] = counter;
        this.id[i] = id;
        set[i] = ResourceCache.get( type );
        setAction( i, action, 0 );
    }

    public void resetEntity( int i, boolean removed )
    {
        // Chained assignment casts zero to each array's type; id is then set to -1, apart from the
        // rest.
        x[i] = y[i] = timer[i] = vx[i] = vy[i] = phase[i] = counter[i] = action[i] = pos[i] = wait[i] = 0;
        id[i] = -1;
        left[i] = false;
        this.removed[i] = removed;
        set[i] = NONE;
    }

    /**
     * Frees all slots in place without reallocating, then calls onExit.
     */
    public void clear()
    {
        for( int i = 0; i < removed.length; i++ )
        {
            resetEntity( i, true );
        }
        onExit();
    }

    public int getCount()
    {
        // Capacity, free slots included.
        return removed.length;
    }

    public int findIndex( short id )
    {
        // Returns the lowest slot whose id matches, whether or not that slot is removed, or -1.
        for( int i = 0; i < removed.length; i++ )
        {
            if( this.id[i] == id )
            {
                return i;
            }
        }
        return -1;
    }

    public short getScriptId( int i ) { return id[i]; }
    public short getType( int i ) { return type[i]; }
    public byte getSubtype( int i ) { return subtype[i]; }
    public byte getPhase( int i ) { return phase[i]; }
    public void setPhase( int i, byte v ) { phase[i] = v; }
    public byte getCounter( int i ) { return counter[i]; }
    public void setCounter( int i, byte v ) { counter[i] = v; }
    public short getTimer( int i ) { return timer[i]; }
    public void setTimer( int i, short v ) { timer[i] = v; }
    public int getX( int i ) { return x[i]; }
    public int getY( int i ) { return y[i]; }
    public int getVelocityX( int i ) { return vx[i]; }
    public int getVelocityY( int i ) { return vy[i]; }
    public boolean isFacingLeft( int i ) { return left[i]; }
    public boolean isRemoved( int i ) { return removed[i]; }
    public void setRemoved( int i, boolean v ) { removed[i] = v; }
    public int getAction( int i ) { return action[i]; }

    public void setPosition( int i, int x, int y )
    {
        this.x[i] = x;
        this.y[i] = y;
    }

    public void setVelocity( int i, byte vx, byte vy )
    {
        this.vx[i] = vx;
        this.vy[i] = vy;
    }

    public void setFacingLeft( int i, boolean v )
    {
        // Flipping facing mirrors the horizontal velocity, e.g. vx 3 facing right becomes -3 on
        // turning left; setting the same facing leaves vx alone.
        if( left[i] != v )
        {
            vx[i] = (byte) -vx[i];
        }
        left[i] = v;
    }

    // In view: the bounds overlap the screen.
    public boolean isInView( int i )
    {
        // Bounds are offsets from the entity position: b[0] left, b[1] top, b[2] right, b[3]
        // bottom. With x 100, camera 0 and bounds {-10,-20,10,0}, sx + 10 = 110 > 0 and sx - 10 =
        // 90 < 240, so it overlaps horizontally.
        int sx = x[i] - Camera.getX();
        int sy = y[i] - Camera.getY();
        short[] b = set[i].bounds;
        return sx + b[2] > 0 && sx + b[0] < viewWidth && sy + b[3] > 0 && sy + b[1] < viewHeight;
    }

    public void setAction( int i, int anim, int frame )
    {
        action[i] = (byte) anim;
        pos[i] = (byte) frame;
        wait[i] = 0;
        // Lets a running tick see that finish picked its own next animation.
        stamp++;
        loadVelocity( i );
    }

    // The frame id shown (an index into the set's frames, not the step in the animation).
    public int getFrame( int i )
    {
        // An animation is laid out as next-animation id at [0], then (frame id, duration) pairs;
        // step pos reads its frame at 1 + 2*pos, masked to 0..255.
        return set[i].anim( action[i] )[1 + 2 * pos[i]] & 0xff;
    }

    private byte[] frame( int i )
    {
        return set[i].frames[getFrame( i )];
    }

    private void loadVelocity( int i )
    {
        byte[] f = frame( i );
        // Frame bytes 11 and 12 hold the velocity; x is mirrored when facing left.
        vx[i] = left[i] ? (byte) -f[11] : f[11];
        vy[i] = f[12];
    }

    // Moves by the velocity and advances the animation; at its end finish(i), then the animation's next one.
    public void tick( int i )
    {
        // Moves with the velocity loaded at the end of the previous tick, before the step changes.
        x[i] += vx[i];
        y[i] += vy[i];
        byte[] a = set[i].anim( action[i] );
        // For a = {0, 4, 3, 5, 2}: step 0 shows frame 4 for 3 ticks, step 1 shows frame 5 for 2
        // ticks; at pos 1, 3 + 2*1 = 5 is not below length 5, so the animation ends.
        if( ++wait[i] >= a[2 + 2 * pos[i]] )
        {
            wait[i] = 0;
            if( 3 + 2 * pos[i] < a.length )
            {
                pos[i]++;
            }
            else
            {
                // If finish called setAction or removed the slot, that outcome stands; otherwise
                // the animation named by a[0] restarts at step 0.
                int s = stamp;
                finish( i );
                if( s == stamp && !removed[i] )
                {
                    setAction( i, a[0], 0 );
                }
            }
        }
        // Picks up the velocity of the step now shown.
        loadVelocity( i );
    }

    /**
     * Facing left mirrors the box: with offset 2 and width 10 it spans 2..12 facing right and
     * -12..-2 facing left.
     */
    public int getOffsetX( int i ) { byte[] f = frame( i ); return left[i] ? -f[3] - f[5] : f[3]; }
    public int getOffsetY( int i ) { return frame( i )[4]; }
    public int getWidth( int i ) { return frame( i )[5]; }
    public int getHeight( int i ) { return frame( i )[6]; }
    /**
     * Same mirroring for the attack box, held in frame bytes 7 to 10.
     */
    public int getAttackOffsetX( int i ) { byte[] f = frame( i ); return left[i] ? -f[7] - f[9] : f[7]; }
    public int getAttackOffsetY( int i ) { return frame( i )[8]; }
    public int getAttackWidth( int i ) { return frame( i )[9]; }
    public int getAttackHeight( int i ) { return frame( i )[10]; }
    public short[] getBounds( int i ) { return set[i].bounds; }
    public int getBoundsX( int i ) { return set[i].bounds[0]; }
    public int getBoundsY( int i ) { return set[i].bounds[1]; }
    /**
     * Width and height derive as right minus left and bottom minus top.
     */
    public int getBoundsWidth( int i ) { return set[i].bounds[2] - set[i].bounds[0]; }
    public int getBoundsHeight( int i ) { return set[i].bounds[3] - set[i].bounds[1]; }

    public void update()
    {
        // Runs the per-slot update hook on live slots in index order.
        for( int i = 0; i < removed.length; i++ )
        {
            if( !removed[i] )
            {
                update( i );
            }
        }
    }

    public void draw( Graphics g )
    {
        if( selfUpdate )
        {
            update();
        }
        // Every instance's isInView uses this clip size from here on.
        viewWidth = g.getClipWidth();
        viewHeight = g.getClipHeight();
        for( int i = 0; i < removed.length; i++ )
        {
            if( !removed[i] )
            {
                drawSlot( g, i );
            }
        }
    }

    // Enters the live entities (only those in view when cull) into the depth sorter.
    public void draw( Graphics g, Rect r, boolean cull )
    {
        if( selfUpdate )
        {
            update();
        }
        for( int i = 0; i < removed.length; i++ )
        {
            if( !removed[i] && ( !cull || isInView( i ) ) )
            {
                // Passes the screen row of the entity's position; Rect clamps it into range and
                // records layer and slot so its drawAt and drawFront can find this entity.
                r.enter( y[i] - Camera.getY(), layer, i );
            }
        }
    }

    public void drawSlot( Graphics g, int i )
    {
        // Draws the current frame at screen position, mirrored when facing left, then lets
        // paintEntity draw over it.
        set[i].drawFrame( g, getFrame( i ), x[i] - Camera.getX(), y[i] - Camera.getY(), left[i] );
        paintEntity( g, i );
    }

    /**
     * Hooks left empty here, for subclasses to override.
     */
    public void update( int i ) { }
    public void finish( int i ) { }
    public void paintEntity( Graphics g, int i ) { }
    public void onEnter() { }
    public void onExit() { }
    public void init() { }
}
