/*
 * Runs the short-lived effects of one indexed Sprite set, each type with its own update rule. Most
 * types deal hud.takeHit with the entry's timer as the amount when they overlap the hud's entry 0,
 * and are removed on leaving the screen or when gameScene.blackout is set. Several types keep
 * extra data in phase and counter: a target cell whose 32-pixel box switches the action, a
 * panelBar slot whose action keeps the effect alive, or an owner index to follow. update drives
 * movement and hits, finish removes or loops entries by type, and paintEntity draws target markers
 * and a column whose hit test runs while painting.
 */
import javax.microedition.lcdui.Graphics;

import game.engine.Camera;
import game.engine.Sprite;

public class Effect extends Sprite
{
    /**
     * Canvas supplying the hud, panelBar and gameScene state; set once in the constructor.
     */
    private GameCanvas world;

    public Effect( boolean selfUpdate, GameCanvas canvas )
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
        // Prints the entry count; no other state is set up here.
        System.out.println( new StringBuffer().append( "Effect:" ).append( getCount() ).toString() );
    }

    /**
     * Handles one entry per call. Every branch except type 207's removal falls through to
     * tick(index) at the end.
     */
    public void update( int index )
    {
        short type = getType( index );
        byte subtype = getSubtype(index);

        switch( type )
        {
            // Type 107 with subtype 6 orbits the screen centre; other subtypes of 107 do nothing
            // here.
            case 107:
                if( subtype == 6 )
                {
                    // A counter of 0 marks the first update. Phases 1 to 3 add a one-time offset
                    // of 30, 60 or 90 to the timer, so those entries start at different points of
                    // the 120-step tables, and phase 0 adds nothing.
                    if( getCounter(index) == 0 )
                    {
                        switch( getPhase(index) )
                        {
                            case 1:
                                setTimer( index, (short) (getTimer(index) + 30));
                                break;

                            case 2:
                                setTimer( index, (short) (getTimer(index) + 60));
                                break;

                            case 3:
                                setTimer( index, (short) (getTimer(index) + 90));
                                break;
                        }
                        setCounter( index, (byte) 1);
                    }
                    // Advances 2 table steps per update, or 60 updates per pass through the
                    // tables. If the short overflows, the timer goes negative and is reset to 0,
                    // which keeps the modulo index non-negative.
                    setTimer( index, (short) (getTimer(index) + 2));
                    if( getTimer(index)<0 )
                    {
                        setTimer( index, (short) 0);
                    }
                    // circles around the screen centre
                    int centerX = Camera.getX() + GameCanvas.screenWidth / 2;
                    int centerY = Camera.getY() + GameCanvas.screenHeight / 2;
                    // The radius is 50 pixels: each table value is multiplied by 50 and then
                    // divided by 1000, so a table value of 500 gives an offset of 25.
                    setPosition( index, (short) (centerX + (50 * GameMath.COS_TABLE[getTimer(index) % 120] / 1000)), (short) (centerY + (50 * GameMath.SIN_TABLE[getTimer(index) % 120] / 1000)));
                    // The orbit ends as soon as hud.guardBusy is false.
                    if( !world.hud.guardBusy )
                    {
                        setRemoved( index, true );
                    }

                }
                break;

            case 103:
                // On its first update, subtype 12 picks action 12, 13 or 14 from phase 0, 1 or any
                // other, and shifts y by -20, +20 or -5. Later updates remove it once off screen,
                // or deal its timer as damage on contact and then remove it.
                if( subtype == 12 )
                {
                    if( getCounter(index) == 0 )
                    {
                        if( getPhase(index) == 0 )
                        {
                            setAction( index, 12, 0);
                            setPosition( index, getX( index ), getY( index ) - 20);
                        }else
                        {
                            if( getPhase(index) == 1 )
                            {
                                setAction( index, 13, 0);
                                setPosition( index, getX( index ), getY( index ) + 20);
                            }else
                            {
                                setAction( index, 14, 0);
                                setPosition( index, getX( index ), getY( index ) - 5);
                            }
                        }
                        setCounter( index, (byte) 1);
                    }else if( !isInView( index ) )
                    {
                        setRemoved( index, true );
                    }else if( GameMath.collidesSpritesOffset( this, index, world.hud, 0 ) )
                    {
                        world.hud.takeHit( getTimer(index) );
                        setRemoved(index, true);
                    }
                }
                // Blackout removal applies to every type-103 entry, whatever its subtype.
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }
            break;

            case 109:
                // Types 109 and 100 last only while hud.guardThirdBusy holds. Entries of subtype
                // 100 are never removed here.
                if( !world.hud.guardThirdBusy && getSubtype(index)!= 100 )
                {
                    setRemoved( index, true );
                }
            break;

            // Type 203 stops at the first removal reason. Blackout comes first, then leaving the
            // screen, where the break also skips the hit test.
            case 203:
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }else
                {
                    if( !isInView(index) )
                    {
                        setRemoved( index, true );
                        break;
                    }
                    // Contact deals damage on every update it lasts, and a hit does not remove the
                    // entry.
                    if( GameMath.collidesSpritesOffset( this, index, world.hud, 0 ) )
                    {
                        world.hud.takeHit( getTimer(index) );
                    }
                    // When facing left, the phase is a panelBar slot, and the entry lives only
                    // while that slot's action is 14. When facing right, phase and counter give
                    // the velocity, which is applied on each update where the frame is 0.
                    if( isFacingLeft(index) )
                    {
                        byte slot = getPhase(index);
                        if( world.panelBar.getAction( slot ) != 14 )
                        {
                            setRemoved( index, true );
                        }
                    }else
                    {
                        if( !isFacingLeft(index) && getFrame(index) == 0 )
                        {
                            setVelocity( index, getPhase(index), getCounter(index) );
                        }
                    }
                }
            break;

            // In action 1, type 204 waits for its point to enter the 32-by-32 box centred on the
            // cell corner (phase * cellSize, counter * cellSize). With a cellSize of 16, phase 3
            // and counter 5, that box spans x 32 to 64 and y 64 to 96. It then switches to action
            // 2, which hits on contact, and finish removes it while action 2 is current.
            case 204:
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }else if( !isInView(index) )
                {
                    setRemoved( index, true );
                }else if( getAction(index) == 2 && GameMath.collidesSpritesOffset( this, index, world.hud, 0 ) )
                {
                    world.hud.takeHit( getTimer(index) );
                }else if( getAction(index) == 1 && GameMath.rectOverlap( getX( index ), getY( index ),
                        1, 1, getPhase(index) * GameCanvas.cellSize- 16, getCounter(index) * GameCanvas.cellSize- 16, 32, 32) )
                {
                    setAction( index, 2, 0 );

                }
            break;
            // Type 205 hits once: it is removed on blackout, off screen, or after its first
            // contact.
            case 205:
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }else if( !isInView(index) )
                {
                    setRemoved( index, true );
                }else if( GameMath.collidesSpritesOffset( this, index, world.hud, 0 ) )
                {
                        world.hud.takeHit( getTimer(index) );
                        setRemoved(index, true);
                }
            break;

            case 206:
                // Type 206: leaving the screen in phase 0 turns it to face left and moves it to
                // phase 1, and leaving again in phase 1 removes it only when its counter is 1.
                // Only entries with counter 1 deal damage.
                if( !isInView(index) &&  getPhase(index)==0 )
                {
                    setFacingLeft( index, true );
                    setPhase( index, (byte) 1);
                }else if( !isInView(index) &&  getPhase(index)==1 && getCounter(index)==1 )
                {
                    setRemoved( index, true );
                }
                else if( getCounter(index) == 1 && GameMath.collidesSpritesOffset( this, index, world.hud, 0 )  )
                {
                    world.hud.takeHit( getTimer(index) );
                }
                // Entries with counter 0 last only while hud.guardAltBusy holds; this check runs
                // after the chain above, whichever branch that took.
                if( !world.hud.guardAltBusy && (getCounter(index)==0) )
                {
                    setRemoved( index, true );
                }
            break;
            case 207:
                // follows the sprite whose index is stored in the phase
                byte owner = getPhase(index);
                // A negative owner index or a removed owner removes this entry and returns before
                // tick(index), so the entry is not ticked on its last update.
                if( owner != -1 && !isRemoved(owner) )
                {
                    // Subtype 0 sits 60 pixels ahead of the owner in its facing direction and
                    // other subtypes sit 60 pixels behind, both 25 pixels above. For example, an
                    // owner at x 200 facing left puts subtype 0 at x 140.
                    int offset = isFacingLeft(owner) ? -60 : 60;
                    setFacingLeft( index, isFacingLeft(owner) );
                    if( subtype==0 )
                    {
                        setPosition( index, getX( owner ) + offset, getY( owner ) - 25);
                    }else
                    {
                        setPosition( index, getX( owner ) - offset, getY( owner ) - 25);
                    }
                }else
                {
                    setRemoved( index, true );
                    return;
                }
            break;

            case 209:
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }else
                {
                    // The phase is a panelBar slot. The entry survives only while that slot's
                    // action is 12, 13 or 14, and finish removes it regardless.
                    byte slot = getPhase(index);
                    int kind = world.panelBar.getAction( slot );
                    if( kind != 12 && kind != 13 && kind != 14 )
                    {
                        setRemoved( index, true );
                    }
                }
            break;

            case 212:
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }else
                {
                    // Type 212 hurts only during action 0, and finish removes it when called
                    // during action 0.
                    if( getAction(index)==0 && GameMath.collidesSpritesOffset(this,index,world.hud,0) )
                    {
                        world.hud.takeHit( getTimer(index) );
                    }
                }
            break;

            case 100:
                if( !world.hud.guardThirdBusy && getSubtype(index)!= 100 )
                {
                    setRemoved( index, true );
                }
            break;

            case 215:
                // Subtypes 0 to 3 shift once, on the first update, by 50 pixels up, down, left or
                // right. The counter then stays at 1, so the shift is not repeated.
                if( subtype <= 3 && getCounter(index) == 0)
                {
                    switch( subtype )
                    {
                        case 0:
                            setPosition(index, getX(index), getY(index)-50);
                        break;

                        case 1:
                            setPosition(index, getX(index), getY(index)+50);
                            break;

                        case 2:
                            setPosition(index, getX(index)-50, getY(index));
                        break;

                        case 3:
                            setPosition(index, getX(index)+50, getY(index));
                            break;
                    }
                    setCounter( index, (byte) 1);
                }
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }
            break;

            case 211:
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }else
                {
                    // Type 211 has three actions. In action 2 the phase is a panelBar slot that
                    // must keep action 11, and contact hurts. Action 1 hurts on contact. Action 0
                    // waits for the same target-cell box as type 204 and then moves to action 1.
                    if( getAction(index)==2 )
                    {
                        byte slot = getPhase(index);
                        if( world.panelBar.getAction(slot) != 11 )
                        {
                            setRemoved( index, true );
                        }
                        if( GameMath.collidesSpritesOffset(this,index,world.hud,0) )
                        {
                            world.hud.takeHit( getTimer(index) );
                        }
                    }
                    else
                    {
                        if( getAction(index)==1 && GameMath.collidesSpritesOffset(this,index,world.hud,0) )
                        {
                            world.hud.takeHit( getTimer(index) );
                        }else if( getAction(index)==0 && GameMath.rectOverlap( getX( index ), getY( index ),
                                1, 1, getPhase(index) * GameCanvas.cellSize- 16, getCounter(index) * GameCanvas.cellSize- 16, 32, 32) )
                        {

                            setAction( index, 1, 0 );

                        }
                    }
                }
                break;
            case 210:
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }else
                {
                    // Type 210 is type 211 without action 2: action 0 waits for the target cell,
                    // action 1 hurts on contact, and finish removes it during action 1.
                    if( getAction(index)==1 && GameMath.collidesSpritesOffset(this,index,world.hud,0) )
                    {
                        world.hud.takeHit( getTimer(index) );
                    }else if( getAction(index)==0 && GameMath.rectOverlap( getX( index ), getY( index ),
                            1, 1, getPhase(index) * GameCanvas.cellSize- 16, getCounter(index) * GameCanvas.cellSize- 16, 32, 32) )
                    {

                        setAction( index, 1, 0 );

                    }
                }
                break;

            case 208:
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }else
                {
                        // Type 208 hurts on contact on every update, and finish removes it.
                        if( GameMath.collidesSpritesOffset(this,index,world.hud,0) )
                        {
                            world.hud.takeHit( getTimer(index) );
                        }
                    setPosition(index, getX(index), getY(index));
                }
                break;

            case 216:
                // Type 216 sits on the hud's entry 0 while hud.spinBusy holds; either spinBusy
                // clearing or blackout removes it.
                setPosition( index, world.hud.getX(0), world.hud.getY(0) );
                if( !world.hud.spinBusy )
                {
                    setRemoved( index, true );
                }
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }
            break;

            case 217:
                // Type 217 follows 10 pixels above the hud entry only while its phase is 0; in any
                // other phase it stays where it is.
                if( getPhase(index) == 0 )
                {
                    setPosition( index, world.hud.getX(0), world.hud.getY(0) - 10 );
                }
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }
            break;

            case 219:
                // Types 219 and 218 only need the blackout check here, since finish removes them.
                if( world.gameScene.blackout )
                {
                    setRemoved( index, true );
                }
            break;

            case 218:
                if( world.gameScene.blackout )
                {

                    setRemoved( index, true );
                }
            break;

            case 228:
                // Type 228 follows the hud's entry 0 until finish removes it.
                setPosition( index, world.hud.getX(0), world.hud.getY(0) );
            break;
        }
        tick(index);
    }

    /**
     * Types listed here without a condition are always removed, others only during the named
     * action, and any unlisted type is left alone.
     */
    public void finish( int index )
    {
        short type = getType( index );
        byte subtype = getSubtype(index);

        switch( type )
        {
            case 10:
                setRemoved( index, true );
                break;

            case 24:
                setRemoved( index, true );
                break;

            case 215:
                // While on screen, type 215 loops by calling setAction again with its current
                // action and 0. Off screen it is removed, and subtypes 0 to 3 also clear
                // hud.targetId.
                if( !isInView( index ))
                {
                    if( subtype <= 3 )
                    {
                        world.hud.targetId = -1;
                    }
                    setRemoved( index, true );
                }else
                {
                    setAction( index, getAction(index), 0);
                }
            break;
            case 208:
                setRemoved( index, true );
            break;
            case 209:
                setRemoved( index, true );
            break;

            case 218:
                setRemoved( index, true );
            break;

            // Each of these is removed only when finish comes during the action that ends its
            // life: action 1 for 210 and 211, action 0 for 212, and action 2 for 204.
            case 210:
                if( getAction(index) == 1 )
                {
                    setRemoved( index, true );
                }
            break;

            case 212:
                if( getAction(index) == 0 )
                {
                setRemoved( index, true );
                }
            break;

            case 211:
                if( getAction(index) == 1 )
                {
                    setRemoved( index, true );
                }
            break;
            case 219:
                setRemoved( index, true );
            break;
            case 201:
                setRemoved( index, true );
            break;
            case 228:
                setRemoved( index, true );
                break;
            case 204:
                if( getAction(index) == 2 )
                {
                    setRemoved( index, true );
                }
            break;

            case 217:
                setRemoved( index, true );
            break;
            case 214:
                setRemoved( index, true );
                break;
        }
    }

    /**
     * Draws extra shapes on top of the sprite in screen space; unlisted types draw nothing here.
     */
    public void paintEntity( Graphics graphics, int index )
    {
        switch( getType( index ))
        {
            case 210:
            case 211:
                // During action 0 a 16-pixel circle marks the target row, counter * cellSize,
                // under the entry's current x. The circle's bottom edge lies on that row.
                if( getAction(index) == 0 )
                {
                    int x = getX( index ) - Camera.getX();
                    int y = getCounter( index ) * GameCanvas.cellSize- Camera.getY();
                    graphics.setColor( Shadow.shadowColor );
                    graphics.fillArc( x - 8, y - 16, 16, 16 , 0, 360 );
                }
            break;

            case 209:
                // Only these twelve frames draw the column and can deal damage, so the other
                // frames of the animation do neither.
                if( getFrame(index) == 2 || getFrame(index) == 3 || getFrame(index) == 4 || getFrame(index)==7 || getFrame(index) == 8 || getFrame(index) == 9 ||
                    getFrame(index) == 12 || getFrame(index) == 13 || getFrame(index) == 14 || getFrame(index)==15 || getFrame(index) == 16 || getFrame(index) == 17 )
                {
                    // column down to the screen height; the hero touching it takes a hit
                    int x = (getX( index ) + getOffsetX(index)) - Camera.getX() - 1;
                    int y = (getY( index ) + getOffsetY(index)) -1 -  Camera.getY();
                    int width = getWidth(index)+1;
                    int height = GameCanvas.screenHeight;
                    // Facing right moves the column one pixel to the right.
                    if( !isFacingLeft(index) )
                    {
                        x=x+1;
                    }
                    // Three fills, each inset one pixel on both sides, so a getWidth of 10 gives
                    // bands of 11, 9 and 7 pixels.
                    graphics.setColor( 0x4090f0 );
                    graphics.fillRect( x, y, width, height );
                    graphics.setColor( 0xa0f0f0 );
                    graphics.fillRect( x+1, y, width-2, height );
                    graphics.setColor( 0xf0f0f0 );
                    graphics.fillRect( x+2, y, width-4, height );
                    // The hit test runs here in paint, not in update. The column is turned back
                    // into world coordinates by adding the camera position and compared with the
                    // hud entry's bounds, so damage occurs on every paint while they overlap.
                    if( GameMath.rectOverlap( world.hud.getX( 0 ) + world.hud.getOffsetX( 0 ), world.hud.getY( 0 ) + world.hud.getOffsetY( 0 ), world.hud.getWidth( 0 ), world.hud.getHeight( 0 ),
                                              x+Camera.getX(), y+Camera.getY(), width, height ))
                    {
                        world.hud.takeHit( getTimer( index ) );
                    }
                }
            break;

            case 204:
                // Type 204 shows the same target-row circle while in action 1.
                if( getAction(index) == 1 )
                {
                    int x = getX( index ) - Camera.getX();
                    int y = getCounter( index ) * GameCanvas.cellSize- Camera.getY();
                    graphics.setColor( Shadow.shadowColor );
                    graphics.fillArc( x - 8, y - 16, 16, 16 , 0, 360 );
                }
            break;
        }
    }


}
