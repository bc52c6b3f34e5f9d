/*
 * Drives and draws map objects kept as indexed entries of one Sprite set, reacting on each update
 * to entry 0 of world.hud. update switches on an entry's type. Type 1 entries remove themselves on
 * contact and start scripts found through LootTables. Types 14 and 16 to 19 run a short phase
 * timer started by hud guard flags and rewrite grid cells through Camera. Types 113 to 122 record
 * which of them the hud entry stands on in hud.lastAction. paintEntity reads that same lastAction
 * and each entry's action to overlay player frames and status icons, and it advances the entry's
 * timer as it draws.
 */
import javax.microedition.lcdui.Graphics;

import engine.core.sprite.LootTables;
import game.engine.Camera;
import game.engine.Sprite;

public class Building extends Sprite
{
    /**
     * Canvas giving access to the hud sprite, menu screen and game scene; set once in the
     * constructor and read by every update and paint.
     */
    private GameCanvas world;

    public Building( boolean selfUpdate, GameCanvas canvas )
    {
        super( selfUpdate );
        world = canvas;
    }

    public void onEnter()
    {
    }

    public void onExit()
    {
    }

    public void init()
    {
        // Prints the entry count to standard output; no other state is set up here.
        System.out.println( new StringBuffer().append( "Back:" ).append( getCount() ).toString() );
    }
    /**
     * Handles one entry per call, chosen by index; every branch falls through to the shared
     * tick(index) after the switch, so no type skips it.
     */
    public void update( int index )
    {
        short type = getType( index );
        byte subtype = getSubtype(index);

        switch( type )
        {
            case 1:
                // Type 1: the first overlap with the hud's entry 0 consumes this entry. It is
                // marked removed before the sweep below, so the !isRemoved test there skips it.
                if( GameMath.collidesSprites( this, index, world.hud, 0 ) )
                {
                    setRemoved( index, true );
                    // Looks up the table entry for subtype + 1. A negative result means no entry,
                    // and then nothing beyond this entry's own removal happens.
                    int entry = LootTables.countTarget( getSubtype(index) + 1 );

                    if( entry >= 0 )
                    {

                        for( int i = 0; i<getCount(); i++ )
                        {
                            // Also removes every other live type-1 entry whose subtype + 1 matches
                            // the entry's first target type; for example, with target type 3, all
                            // type-1 entries of subtype 2 go at once.
                            if( !isRemoved(i) && 1 == getType(i) )
                            {
                                if( LootTables.getTargetType( entry, 0 ) == getSubtype(i)+1 )
                                {
                                    setRemoved( i, true );
                                }
                            }
                        }
                        // The stance is reset first, then the script is loaded and its talk script
                        // queued, in that order.
                        world.hud.resetStance();
                        world.menuScreen.loadScript( LootTables.getScriptName( entry ));
                        world.menuScreen.queueScript( LootTables.getTalkScript( entry ));
                    }
                }
                break;

                // Type 14 runs only while on screen. Phase 0 waits for hud.guardBusy, phase 1
                // counts updates, and phase 2 is final and stops the counter.
                case 14:
                    if( isInView( index ) )
                    {

                        // The switch to phase 1 uses up its own update, so the counter only starts
                        // moving on the next one.
                        if( world.hud.guardBusy && getPhase(index) == 0 )
                        {
                            setPhase( index, (byte) 1);
                        }
                        else
                        {
                            if( getPhase(index) == 1 )
                            {
                                // The test comes before the increment. From a counter of 0, the
                                // action changes on the update that reads 21, which is the 22nd
                                // update spent in phase 1; after that, phase 2 stops the counter
                                // at 22.
                                if( getCounter(index) > 20 )
                                {
                                    setAction( index, 0, 0);
                                    setPhase( index, (byte) 2);
                                }
                                setCounter( index, (byte) (getCounter(index) + 1));
                            }
                        }

                        // Action 1 marks a one-cell-wide column of three cells, rows cellY-2 to
                        // cellY, with 2, and any other action writes 0 to the same cells. The
                        // cells are rewritten on every in-view update, not only when the action
                        // changes.
                        if( getAction(index) == 1 )
                        {
                            // Pixel position becomes cell coordinates by integer division; for
                            // example, y 100 with a cellSize of 16 gives row 6.
                            int cellY = getY( index )/ GameCanvas.cellSize;
                            int cellX = getX( index )/ GameCanvas.cellSize;

                            Camera.setCell( cellY, cellX, (byte) 2 );
                            Camera.setCell( cellY - 1, cellX, (byte) 2 );
                            Camera.setCell( cellY - 2, cellX, (byte) 2 );
                        }
                        else
                        {

                            int cellY = getY( index )/ GameCanvas.cellSize;
                            int cellX = getX( index )/ GameCanvas.cellSize;

                            Camera.setCell( cellY, cellX, (byte) 0 );
                            Camera.setCell( cellY - 1, cellX, (byte) 0 );
                            Camera.setCell( cellY - 2, cellX, (byte) 0 );

                        }

                    }
                    break;

                // Type 16 uses the same phase timer as type 14, but the final action depends on
                // subtype: 0 gives action 0, and any other subtype gives action 1.
                case 16:
                    if( isInView( index ) )
                    {
                        if( world.hud.guardBusy && getPhase(index) == 0 )
                        {
                            setPhase( index, (byte) 1);
                        }
                        else
                        {
                            if( getPhase(index) == 1 )
                            {
                                if( getCounter(index) > 20 )
                                {
                                    if( subtype == 0 )
                                    {
                                        setAction( index, 0, 0);
                                    }
                                    else
                                    {
                                        setAction( index, 1, 0);
                                    }
                                    setPhase( index, (byte) 2);
                                }
                                setCounter( index, (byte) (getCounter(index) + 1));
                            }
                        }


                        // Actions 2 and 3 fill a 4-by-2 block with 2: columns cellX-2 to cellX+1
                        // on rows cellY-1 and cellY.
                        if( getAction(index) == 2 || getAction(index) == 3 )
                        {
                            int cellY = getY( index )/ GameCanvas.cellSize;
                            int cellX = getX( index )/ GameCanvas.cellSize;

                            Camera.setCell( cellY, cellX, (byte) 2 );
                            Camera.setCell( cellY, cellX + 1, (byte) 2 );
                            Camera.setCell( cellY, cellX - 1, (byte) 2 );
                            Camera.setCell( cellY, cellX - 2, (byte) 2 );
                            Camera.setCell( cellY - 1, cellX, (byte) 2 );
                            Camera.setCell( cellY - 1, cellX + 1, (byte) 2 );
                            Camera.setCell( cellY - 1, cellX - 1, (byte) 2 );
                            Camera.setCell( cellY - 1, cellX - 2, (byte) 2 );

                        }
                        else
                        {

                            int cellY = getY( index )/ GameCanvas.cellSize;
                            int cellX = getX( index )/ GameCanvas.cellSize;

                            // Otherwise the same block alternates by column: cellX-1 and cellX get
                            // 0, and the outer columns cellX-2 and cellX+1 get 1.
                            Camera.setCell( cellY, cellX, (byte) 0 );
                            Camera.setCell( cellY, cellX + 1, (byte) 1 );
                            Camera.setCell( cellY, cellX - 1, (byte) 0 );
                            Camera.setCell( cellY, cellX - 2, (byte) 1 );
                            Camera.setCell( cellY - 1, cellX, (byte) 0 );
                            Camera.setCell( cellY - 1, cellX + 1, (byte) 1 );
                            Camera.setCell( cellY - 1, cellX - 1, (byte) 0 );
                            Camera.setCell( cellY - 1, cellX - 2, (byte) 1 );
                        }

                    }
                    break;

                // Type 17 works like type 14 but is started by hud.guardAltBusy, and it writes
                // only the two cells above the entry's own cell, rows cellY-2 and cellY-1.
                case 17:
                    if( isInView( index ) )
                    {

                        if( world.hud.guardAltBusy && getPhase(index) == 0 )
                        {
                            setPhase( index, (byte) 1);
                        }
                        else
                        {
                            if( getPhase(index) == 1 )
                            {
                                if( getCounter(index) > 20 )
                                {
                                    setAction( index, 0, 0);
                                    setPhase( index, (byte) 2);
                                }
                                setCounter( index, (byte) (getCounter(index) + 1));
                            }
                        }

                        if( getAction(index) == 1 )
                        {
                            int cellY = getY( index )/ GameCanvas.cellSize;
                            int cellX = getX( index )/ GameCanvas.cellSize;

                            Camera.setCell( cellY - 1, cellX, (byte) 2 );
                            Camera.setCell( cellY - 2, cellX, (byte) 2 );
                        }
                        else
                        {
                            int cellY = getY( index )/ GameCanvas.cellSize;
                            int cellX = getX( index )/ GameCanvas.cellSize;

                            Camera.setCell( cellY - 1, cellX, (byte) 0 );
                            Camera.setCell( cellY - 2, cellX, (byte) 0 );
                        }

                    }
                    break;

                // Types 18 and 19 share one timer driven by guardAltBusy and write a 2-by-2 block:
                // columns cellX-1 and cellX on rows cellY-2 and cellY-1.
                case 18:
                case 19:
                    if( isInView( index ) )
                    {

                    if( world.hud.guardAltBusy && getPhase(index) == 0 )
                    {
                        setPhase( index, (byte) 1);
                    }
                    else
                    {
                        if( getPhase(index) == 1 )
                        {
                            if( getCounter(index) > 20 )
                            {
                                setAction( index, 0, 0);
                                setPhase( index, (byte) 2);
                            }
                            setCounter( index, (byte) (getCounter(index) + 1));
                        }
                    }

                    if( getAction(index) == 1 )
                    {
                    int cellY = getY( index )/ GameCanvas.cellSize;
                    int cellX = getX( index )/ GameCanvas.cellSize;

                    Camera.setCell( cellY - 1, cellX, (byte) 2 );
                    Camera.setCell( cellY - 2, cellX, (byte) 2 );
                    Camera.setCell( cellY - 1, cellX - 1, (byte) 2 );
                    Camera.setCell( cellY - 2, cellX - 1, (byte) 2 );
                    }
                    else
                    {
                        int cellY = getY( index )/ GameCanvas.cellSize;
                        int cellX = getX( index )/ GameCanvas.cellSize;

                        Camera.setCell( cellY - 1, cellX, (byte) 0 );
                        Camera.setCell( cellY - 2, cellX, (byte) 0 );
                        Camera.setCell( cellY - 1, cellX - 1, (byte) 0 );
                        Camera.setCell( cellY - 2, cellX - 1, (byte) 0 );
                    }

                    }
                    break;

                // Types 113 to 122: while one overlaps the hud's entry 0, its index is stored as
                // hud.lastAction, which paintEntity uses to pick its status icon.
                case 113:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 119:
                case 120:
                case 121:
                case 122:
                    if( GameMath.collidesSprites( this, index, world.hud, 0 ) )
                    {
                        // The byte cast keeps the index unchanged only for values 0 to 127.
                        world.hud.lastAction = (byte) index;
                    }
                    else if( world.hud.lastAction == index )
                    {
                        // Only the entry that set lastAction clears it to -1 once the overlap
                        // ends. It also restarts its own timer, so the next icon animation begins
                        // at 0.
                        world.hud.lastAction = -1;
                        setTimer(index, (short) 0);
                    }
                    break;
            }
            tick(index);
    }

    /**
     * Draws overlays for one entry in screen space by subtracting Camera's position from world
     * coordinates.
     */
    public void paintEntity( Graphics graphics, int index )
    {
        switch( getType( index ))
        {
            // Type 13 draws an ellipse shadow under the hud's entry 0 while that entry overlaps
            // this one.
            case 13:
                if( GameMath.collidesSprites(this, index, world.hud, 0 ) )
                {
                    Shadow.drawShadow( graphics, world.hud, 0 );
                }
            break;
            case 14:
                // With skill slot 0 at level 0 the method returns here, which also skips the
                // status icon code after the switch for types 14 and 16.
                if( world.hud.skillLevels[0] == 0 )
                {
                    return;
                }
                if( getAction(index) == 1 && GameMath.collidesSprites(this, index, world.hud, 0 ) )
                {
                    // The frame is drawn 30 pixels above this entry's position, while type 16 uses
                    // 50.
                    world.gameScene.drawPlayerFrame( graphics, getX( index ) - Camera.getX(), getY( index ) - Camera.getY() - 30, 10 );

                }
                break;

            case 16:
                if( world.hud.skillLevels[0] == 0 )
                {
                    return;
                }
                if( (getAction(index) == 2 || getAction(index) == 3 ) && GameMath.collidesSprites(this, index, world.hud, 0 ) )
                {
                    world.gameScene.drawPlayerFrame( graphics, getX( index ) - Camera.getX(), getY( index ) - Camera.getY() - 50, 10 );

                }
                break;

            case 17:
            case 18:
            case 19:
                // Types 17 to 19 need action 1 and skill slot 1 equal to exactly 1, and unlike
                // types 14 and 16 they never return early.
                if( getAction(index) == 1 && world.hud.skillLevels[1] == 1 && GameMath.collidesSprites(this, index, world.hud, 0 ) )
                {
                    world.gameScene.drawPlayerFrame( graphics, getX( index ) - Camera.getX(), getY( index ) - Camera.getY() - 50, 0 );
                }
        }

        // The entry the hud currently stands on gets icon 0. Otherwise, an entry whose script id
        // has kind 1 in LootTables gets icon 1.
        if( world.hud.lastAction == index )
        {
            world.gameScene.drawStatusIcon( graphics, getX( index ) - Camera.getX(), getY( index ) - Camera.getY() - 50, 0, getTimer(index) );
            // The timer advances once per paint of this entry, so the icon animation follows the
            // paint rate. When the short passes 32767 it turns negative and is set back to 10.
            setTimer( index, (short) (getTimer(index) + 1));
            if( getTimer(index)<0 )
            {
                setTimer( index, (short) 10);
            }
        }else if( LootTables.getKind( getScriptId( index ) ) == 1 )
        {
            world.gameScene.drawStatusIcon( graphics, getX( index ) - Camera.getX(), getY( index ) - Camera.getY() - 50, 1, getTimer(index) );
            setTimer( index, (short) (getTimer(index) + 1));
            if( getTimer(index)<0 )
            {
                setTimer( index, (short) 10);
            }
        }
    }

    /**
     * finish does nothing for any type of this set.
     */
    public void finish( int index )
    {
    }
}
