import javax.microedition.lcdui.Graphics;

import game.data.loot.LootTables;
import game.engine.Camera;
import game.engine.Sprite;

public class Building extends Sprite
{
    private GameCanvas world;

    public Building( boolean flag, GameCanvas canvas )
    {
        super( flag );
        world = canvas;
    }

    public void onEnter()
    {
    }

    public void onExit()
    {
    }

    public void printStatus()
    {
        System.out.println( new StringBuffer().append( "Back:" ).append( getCount() ).toString() );
    }
    public void update( int index )
    {
        short type = getType( index );
        byte subtype = getSubtype(index);

        switch( type )
        {
            case 1:
                if( GameMath.collidesSprites( this, index, world.hud, 0 ) )
                {
                    setRemoved( index, true );
                    int entry = LootTables.findEntry( getSubtype(index) + 1 );

                    if( entry >= 0 )
                    {

                        for( int i = 0; i<getCount(); i++ )
                        {
                            if( !isDone(i) && 1 == getType(i) )
                            {
                                if( LootTables.getValue( 0, 0 ) == getSubtype(i)+1 )
                                {
                                    setRemoved( i, true );
                                }
                            }
                        }
                        world.hud.updateView();
                        world.menuScreen.setSlot( LootTables.getSlotId( entry ));
                        world.menuScreen.setItemIcon( LootTables.getIconIndex( entry ));
                    }
                }
                break;

                case 14:
                    if( isAlive( index ) )
                    {

                        if( world.hud.actionPressed && getPhase(index) == 0 )
                        {
                            setPhase( index, (byte) 1);
                        }
                        else
                        {
                            if( getPhase(index) == 1 )
                            {
                                if( getCounter(index) > 20 )
                                {
                                    playAnimation( index, 0, 0);
                                    setPhase( index, (byte) 2);
                                }
                                setCounter( index, (byte) (getCounter(index) + 1));
                            }
                        }

                        if( getVariant(index) == 1 )
                        {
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

                case 16:
                    if( isAlive( index ) )
                    {
                        if( world.hud.actionPressed && getPhase(index) == 0 )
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
                                        playAnimation( index, 0, 0);
                                    }
                                    else
                                    {
                                        playAnimation( index, 1, 0);
                                    }
                                    setPhase( index, (byte) 2);
                                }
                                setCounter( index, (byte) (getCounter(index) + 1));
                            }
                        }


                        if( getVariant(index) == 2 || getVariant(index) == 3 )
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

                case 17:
                    if( isAlive( index ) )
                    {

                        if( world.hud.fireHeld && getPhase(index) == 0 )
                        {
                            setPhase( index, (byte) 1);
                        }
                        else
                        {
                            if( getPhase(index) == 1 )
                            {
                                if( getCounter(index) > 20 )
                                {
                                    playAnimation( index, 0, 0);
                                    setPhase( index, (byte) 2);
                                }
                                setCounter( index, (byte) (getCounter(index) + 1));
                            }
                        }

                        if( getVariant(index) == 1 )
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

                case 18:
                case 19:
                    if( isAlive( index ) )
                    {

                    if( world.hud.fireHeld && getPhase(index) == 0 )
                    {
                        setPhase( index, (byte) 1);
                    }
                    else
                    {
                        if( getPhase(index) == 1 )
                        {
                            if( getCounter(index) > 20 )
                            {
                                playAnimation( index, 0, 0);
                                setPhase( index, (byte) 2);
                            }
                            setCounter( index, (byte) (getCounter(index) + 1));
                        }
                    }

                    if( getVariant(index) == 1 )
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
                        world.hud.selectedUnit = (byte) index;
                    }
                    else if( world.hud.selectedUnit == index )
                    {
                        world.hud.selectedUnit = -1;
                        setTimer(index, (short) 0);
                    }
                    break;
            }
            tick(index);
    }

    public void draw( Graphics graphics, int index )
    {
        switch( getType( index ))
        {
            case 13:
                if( GameMath.collidesSprites(this, index, world.hud, 0 ) )
                {
                    Shadow.drawShadow( graphics, world.hud, 0 );
                }
            break;
            case 14:
                if( world.hud.flags[0] == 0 )
                {
                    return;
                }
                if( getVariant(index) == 1 && GameMath.collidesSprites(this, index, world.hud, 0 ) )
                {
                    world.gameScene.drawSymbol( graphics, getX( index ) - Camera.getX(), getY( index ) - Camera.getY() - 30, 10 );

                }
                break;

            case 16:
                if( world.hud.flags[0] == 0 )
                {
                    return;
                }
                if( (getVariant(index) == 2 || getVariant(index) == 3 ) && GameMath.collidesSprites(this, index, world.hud, 0 ) )
                {
                    world.gameScene.drawSymbol( graphics, getX( index ) - Camera.getX(), getY( index ) - Camera.getY() - 50, 10 );

                }
                break;

            case 17:
            case 18:
            case 19:
                if( getVariant(index) == 1 && world.hud.flags[1] == 1 && GameMath.collidesSprites(this, index, world.hud, 0 ) )
                {
                    world.gameScene.drawSymbol( graphics, getX( index ) - Camera.getX(), getY( index ) - Camera.getY() - 50, 0 );
                }
        }

        if( world.hud.selectedUnit == index )
        {
            world.gameScene.drawCounter( graphics, getX( index ) - Camera.getX(), getY( index ) - Camera.getY() - 50, 0, getTimer(index) );
            setTimer( index, (short) (getTimer(index) + 1));
            if( getTimer(index)<0 )
            {
                setTimer( index, (short) 10);
            }
        }else if( LootTables.getKind( getItemId( index ) ) == 1 )
        {
            world.gameScene.drawCounter( graphics, getX( index ) - Camera.getX(), getY( index ) - Camera.getY() - 50, 1, getTimer(index) );
            setTimer( index, (short) (getTimer(index) + 1));
            if( getTimer(index)<0 )
            {
                setTimer( index, (short) 10);
            }
        }
    }

    public void finish( int index )
    {
    }
}
