/*
 * Dispatches drawing for positions held in a Rect grid, where each position stores a layer and an
 * index. The layer picks which of the canvas's itemList, panelBar or hud sprites draws that index.
 * drawFront draws the sprite slot itself, drawAt draws only a ground ellipse for selected types,
 * and drawShadow is also called from Building.
 */
import javax.microedition.lcdui.Graphics;

import game.engine.Camera;
import game.engine.Rect;
import game.engine.Sprite;

public class Shadow extends Rect
{
    GameCanvas world;

    public Shadow( int x, int y, int width, int height, GameCanvas canvas )
    {
        super( x, y, width, height );
        world = canvas;
    }
    @Override
    public void release()
    {
        // Drops the canvas reference, so no draw method may run after release, since each one
        // reads world.
        world = null;
        clearEntries();
    }
    public void drawFront( Graphics graphics, int x, int y )
    {
        byte layer = getLayer( x, y );
        short index = getIndex( x, y );
        // Layer 2 and unknown layers draw nothing.
        switch( layer )
        {
            case 0:
                world.itemList.drawSlot( graphics, index );
                break;
            case 1:
                world.panelBar.drawSlot( graphics, index );
                break;

            case 3:
                world.hud.drawSlot( graphics, index );
                break;
        }
    }

    public void drawAt( Graphics graphics, int x, int y )
    {
        byte layer = getLayer( x, y );
        short index = getIndex( x, y );
        switch( layer )
        {
            case 0:
                short type = world.itemList.getType( index );
                // Layer 0 draws shadows only for item types 104, 105 and 113 to 122.
                if( type == 114 || type == 116 || type == 115 || type == 120 || type == 121 || type == 122 ||
                        type == 118 || type == 113 || type == 119 || type == 117 || type == 104 || type == 105 )
                {
                    drawShadow( graphics, world.itemList, index );
                }
            return;
            case 1:
                drawShadow( graphics, world.panelBar, index );
                return;
            case 3:
                // Layer 3 draws shadows only for hud entries of type 100, while layer 1 always
                // gets one.
                if( world.hud.getType( index ) == 100 )
                {
                    drawShadow( graphics, world.hud, index );
                }
            return;
            case 2:
            default:
            return;

        }
    }


    /**
     * Shared with Effect for its circle markers.
     */
    static int shadowColor = 0x4c4c4c;

    // Ellipse under the sprite: 80% of its bounds width, a third of its bounds height
    public static void drawShadow( Graphics graphics, Sprite sprite, int index )
    {
        short bounds[] = sprite.getBounds(index);
        int width = ( sprite.getX( index ) + bounds[2]) - ( sprite.getX( index ) + bounds[0]);
        int height = ( sprite.getY( index ) + bounds[3]) - ( sprite.getY( index ) + bounds[1]);
        width -= (( sprite.getX( index ) + bounds[2]) - ( sprite.getX( index ) + bounds[0])) * 20 / 100;
        height /= 3;
        // Centred on the sprite's position: for example, x 100, width 32 and camera x 20 give left
        // 64.
        int left = (sprite.getX( index ) - width / 2) - Camera.getX();
        int top = (sprite.getY( index ) - height/ 2) - Camera.getY();
        graphics.setColor(shadowColor);
        graphics.fillArc(left, top, width, height, 0, 360);
    }
}
