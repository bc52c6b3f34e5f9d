/*
 * Scrolls the camera to keep a tracked cell inside a view rectangle, centres the view on a tile,
 * and resolves sprite movement against solid map tiles. applyOffsets calls computeCell to fill
 * left, top, width, height and the two steps. It then sets a camera speed per axis from how far
 * the cell lies outside the view, and ends with the menu clamp and Camera.update. For collisions,
 * refresh optionally clamps a sprite to the screen, then runs resolveHorizontal and
 * resolveVertical, which probe points on the sprite's bounds shifted by its velocity, snap the
 * sprite to cell edges and return a slide direction of -1, 0 or 1. place with collision checks,
 * computeCell and applyOffsets all read board, so they need it set, which detach undoes.
 */
import game.engine.Camera;
import game.engine.Sprite;

public class Placement extends Camera
{
	public int left;
	public int top;
	public int width;
	public int height;
	/**
	 * Largest per-call scroll amount on each axis, refilled on every applyOffsets call.
	 */
	public byte horizontalStep;
	public byte verticalStep;
	
	public byte defaultStep = 8;
	/**
	 * Static, so setting it stops applyOffsets for every instance at once.
	 */
	public static boolean disabled = false;
	
	/**
	 * Scroll amount chosen by the last applyOffsets call, signed: positive moves right or down,
	 * negative left or up.
	 */
	public byte horizontalOffset = 0;
	public byte verticalOffset = 0;

	GameCanvas board;
	
	public Placement(int width, int height, int tileSize, boolean buffered, GameCanvas board)
	{
		super(width, height, tileSize, buffered);
		this.board = board;
	}
	
	public void detach()
	{
		this.board = null;
		setDirty(true);
	}
	
	public void place(int targetId, int targetType, boolean checkCollision)
	{
		loadMap((short)targetId, (byte)targetType);
		
		// Sprites are loaded from the board's lists only when collision checking is requested; the
		// map is loaded either way.
		if (checkCollision != false)
			loadSprites(this.board.itemList, this.board.panelBar, this.board.buttonBar);
	}
	
	// Kind 0 reads the cell from the hud sprite, any other kind is handed to the board's tracker.
	private void computeCell(byte kind, int index)
	{
		switch(kind)
		{
		case 0:
			// Subtracting the camera scroll makes left and top screen-relative, and a width and
			// height of 1 treat the sprite as a single point.
			this.left = this.board.hud.getX(index) - Camera.getX();
			this.top = this.board.hud.getY(index) - Camera.getY();
			this.width = 1;
			this.height = 1;
			// The step follows the sprite's absolute velocity on that axis, so a faster sprite
			// scrolls the view faster; a still sprite falls back to defaultStep.
			this.horizontalStep = (GameMath.abs(this.board.hud.getVelocityX(index)) == 0) ? this.defaultStep : (byte)GameMath.abs(this.board.hud.getVelocityX(index));
			this.verticalStep = (GameMath.abs(this.board.hud.getVelocityY(index)) == 0) ? this.defaultStep : (byte)GameMath.abs(this.board.hud.getVelocityY(index));
			break;
		
		default:
			// For this kind the fields are not set here, so they keep their earlier values unless
			// updateCursorPosition changes them; the zero checks in applyOffsets then matter.
			this.board.gameScene.updateCursorPosition(kind, index);
		}
	}
	
	public void applyOffsets(int kind, int index, int viewX, int viewY, int viewWidth, int viewHeight)
	{
		if (disabled)
			return;
		
		computeCell((byte)kind, index);
		
		// A zero step would give a zero scroll while the cell is still outside the view, so zero
		// is replaced by defaultStep.
		this.horizontalStep = (this.horizontalStep == 0) ? this.defaultStep : this.horizontalStep;
		this.verticalStep = (this.verticalStep == 0) ? this.defaultStep : this.verticalStep;
		// Steps of cellSize or more are cut to cellSize-2; if cellSize were 16, a step of 20 would
		// become 14.
		this.horizontalStep = (this.horizontalStep >= GameCanvas.cellSize) ? (byte)(GameCanvas.cellSize-2) : this.horizontalStep;
		this.verticalStep = (this.verticalStep >= GameCanvas.cellSize) ? (byte)(GameCanvas.cellSize-2) : this.verticalStep;
		
		// Four cases per axis: beyond the far edge by more than a step scrolls a full step; by at
		// most a step scrolls exactly the overshoot; the near edge mirrors this with negative
		// values; otherwise scrolling stops. Example: viewX 0, viewWidth 100, step 8: left 110
		// gives overshoot 11, speed 8; left 103 gives overshoot 4, speed 4.
		if ((this.left + this.width > viewX + viewWidth) && (GameMath.abs(this.left + this.width - (viewX + viewWidth)) > this.horizontalStep))
		{
			Camera.setSpeedX(this.horizontalStep);
			this.horizontalOffset = this.horizontalStep;
		}
		else if ((this.left + this.width > viewX + viewWidth) && (GameMath.abs(this.left + this.width - (viewX + viewWidth)) <= this.horizontalStep))
		{
			Camera.setSpeedX(GameMath.abs(this.left + this.width - (viewX + viewWidth)));
			this.horizontalOffset = (byte)GameMath.abs(this.left + this.width - (viewX + viewWidth));
		}
		else if ((this.left < viewX) && (GameMath.abs(this.left - viewX) > this.horizontalStep))
		{
			Camera.setSpeedX(-this.horizontalStep);
			this.horizontalOffset = (byte)-this.horizontalStep;
		}
		else if ((this.left < viewX) && (GameMath.abs(this.left - viewX) <= this.horizontalStep))
		{
			Camera.setSpeedX(-GameMath.abs(this.left - viewX));
			this.horizontalOffset = (byte)-GameMath.abs(this.left - viewX);
		}
		else
		{
			Camera.setSpeedX(0);
			this.horizontalOffset = 0;
		}
		
		// Same four cases as the horizontal block, using top, height and the vertical step.
		if ((this.top + this.height > viewY + viewHeight) && (GameMath.abs(this.top + this.height - (viewY + viewHeight)) > this.verticalStep))
		{
			Camera.setSpeedY(this.verticalStep);
			this.verticalOffset = this.verticalStep;
		}
		else if ((this.top + this.height > viewY + viewHeight) && (GameMath.abs(this.top + this.height - (viewY + viewHeight)) <= this.verticalStep))
		{
			Camera.setSpeedY(GameMath.abs(this.top + this.height - (viewY + viewHeight)));
			this.verticalOffset = (byte)GameMath.abs(this.top + this.height - (viewY + viewHeight));
		}
		else if ((this.top < viewY) && (GameMath.abs(this.top - viewY) > this.verticalStep))
		{
			Camera.setSpeedY(-this.verticalStep);
			this.verticalOffset = (byte)-this.verticalStep;
		}
		else if ((this.top < viewY) && (GameMath.abs(this.top - viewY) <= this.verticalStep))
		{
			Camera.setSpeedY(-GameMath.abs(this.top - viewY));
			this.verticalOffset = (byte)-GameMath.abs(this.top - viewY);
		}
		else
		{
			Camera.setSpeedY(0);
			this.verticalOffset = 0;
		}
		
		// Runs after both speeds are set and before Camera.update applies them.
		this.board.menuScreen.clampCamera();
		Camera.update();
	}
	
	public void centerOn(int tileX, int tileY, int tileSize)
	{
		// Counts of whole tiles on screen, stored as bytes.
		byte visibleColumns = (byte)(GameCanvas.screenWidth / tileSize);
		byte visibleRows = (byte)(GameCanvas.screenHeight / tileSize);
		// Halving the visible counts moves the origin so the given tile lands in the middle of the
		// screen.
		tileX -= visibleColumns >> 1;
		tileY -= visibleRows >> 1;
		
		// The view is kept two tiles short of the map's right edge, and the zero check runs last,
		// so a map narrower than the view starts at 0. Example: screen 240, tileSize 16 gives 15
		// columns; map 640 wide is 40 tiles; tileX 35 becomes 28, then 38 - 15 = 23, scroll 368.
		if (tileX + visibleColumns >= Camera.getMapWidth() / tileSize - 2)
			tileX = Camera.getMapWidth() / tileSize - 2 - visibleColumns;
		if (tileX <= 0)
			tileX = 0;
		
		if (tileY + visibleRows >= Camera.getMapHeight() / tileSize - 2)
			tileY = Camera.getMapHeight() / tileSize - 2 - visibleRows;
		if (tileY <= 0)
			tileY = 0;
		
		Camera.setScroll(tileX * tileSize, tileY * tileSize);
	}
	
	public static void refresh(Sprite sprite, int index, boolean clamp, int[] solidTiles)
	{
		if (clamp)
			clampPosition(sprite, index);

		// Velocity is read before resolving because both resolve methods may zero it; each gets
		// the original values.
		int velocityX = sprite.getVelocityX(index);
		int velocityY = sprite.getVelocityY(index);
		int slideX = resolveHorizontal(sprite, index, velocityX, velocityY, solidTiles);
		int slideY = resolveVertical(sprite, index, velocityX, velocityY, solidTiles);

		// When a slide is found, the velocity is replaced by the unit slide values, so the
		// original speed is dropped; with no slide, whatever the resolve methods left stays.
		if (slideX != 0 || slideY != 0)
			sprite.setVelocity(index, (byte) slideX, (byte) slideY);
	}

	// Keeps the sprite's bounds inside the visible screen area.
	public static void clampPosition(Sprite sprite, int index)
	{
		// Each axis is checked on its own, using the collision bounds offset rather than the
		// sprite origin, so a sprite can be pushed on both axes in one call.
		if (sprite.getX(index) + sprite.getBoundsX(index) < Camera.getX())
			sprite.setPosition(index, Camera.getX() + GameMath.abs(sprite.getBoundsX(index)), sprite.getY(index));
		else if (sprite.getX(index) + sprite.getBoundsX(index) + sprite.getBoundsWidth(index) > Camera.getX() + GameCanvas.screenWidth)
			sprite.setPosition(index, Camera.getX() + GameCanvas.screenWidth - sprite.getBoundsWidth(index) + GameMath.abs(sprite.getBoundsX(index)), sprite.getY(index));

		if (sprite.getY(index) + sprite.getBoundsY(index) < Camera.getY())
			sprite.setPosition(index, sprite.getX(index), Camera.getY() + GameMath.abs(sprite.getBoundsY(index)));
		else if (sprite.getY(index) + sprite.getBoundsY(index) + sprite.getBoundsHeight(index) > Camera.getY() + GameCanvas.screenHeight)
			sprite.setPosition(index, sprite.getX(index), Camera.getY() + GameCanvas.screenHeight - sprite.getBoundsHeight(index) + GameMath.abs(sprite.getBoundsY(index)));
	}

	public static int resolveHorizontal(Sprite sprite, int index, int velocityX, int velocityY, int[] solidTiles)
	{
		int slide = 0;

		// Only vertical motion is handled here; the returned value is a horizontal slide, which
		// refresh uses as the X velocity.
		if (velocityY > 0)
		{
			// && binds tighter than ||, so the sprite is stopped when both bottom corners hit or
			// the bottom middle hits; it is snapped above the cell and both velocities are zeroed.
			if (hitsBottomLeft(sprite, index, solidTiles) && hitsBottomRight(sprite, index, solidTiles) || hitsBottomMiddle(sprite, index, solidTiles))
			{
				alignEnd(sprite, index);
				sprite.setVelocity(index, (byte) 0, (byte) 0);
			}
			else
			{
				// Only one bottom corner hits: the sprite is snapped, then slides away from that
				// corner if the other side's top corner and middle are clear. This lets it move
				// past a ledge edge instead of stopping.
				if (hitsBottomLeft(sprite, index, solidTiles) && !hitsBottomRight(sprite, index, solidTiles))
				{
					alignEnd(sprite, index);

					if (!hitsTopRight(sprite, index, solidTiles) && !hitsRightMiddle(sprite, index, solidTiles))
						slide = 1;
					else
						slide = 0;
				}
				else
				{
					if (hitsBottomRight(sprite, index, solidTiles) && !hitsBottomLeft(sprite, index, solidTiles))
					{
						alignEnd(sprite, index);

						if (!hitsTopLeft(sprite, index, solidTiles) && !hitsLeftMiddle(sprite, index, solidTiles))
							slide = -1;
						else
							slide = 0;
					}
				}
			}
		}
		else if (velocityY < 0)
			if (hitsTopLeft(sprite, index, solidTiles) && hitsTopRight(sprite, index, solidTiles) || hitsTopMiddle(sprite, index, solidTiles))
			{
				alignStart(sprite, index);
				sprite.setVelocity(index, (byte) 0, (byte) 0);
			}
			else
			{
				if (hitsTopLeft(sprite, index, solidTiles) && !hitsTopRight(sprite, index, solidTiles))
				{
					alignStart(sprite, index);

					if (!hitsBottomRight(sprite, index, solidTiles) && !hitsRightMiddle(sprite, index, solidTiles))
						slide = 1;
					else
						slide = 0;
				}
				else
				{
					if (hitsTopRight(sprite, index, solidTiles) && !hitsTopLeft(sprite, index, solidTiles))
					{
						alignStart(sprite, index);

						if (!hitsBottomLeft(sprite, index, solidTiles) && !hitsLeftMiddle(sprite, index, solidTiles))
							slide = -1;
						else
							slide = 0;
					}
				}
			}

		return slide;
	}

	public static int resolveVertical(Sprite sprite, int index, int velocityX, int velocityY, int[] solidTiles)
	{
		int slide = 0;

		// Mirrors resolveHorizontal for horizontal motion: it snaps X and returns a vertical
		// slide. Probes read the sprite's velocity at call time, so after resolveHorizontal has
		// zeroed it, they test the current position while the branch choice still uses the
		// velocityX passed in.
		if (velocityX > 0)
		{
			// Both right corners or the right middle blocked means a full stop against the wall.
			if (hitsTopRight(sprite, index, solidTiles) && hitsBottomRight(sprite, index, solidTiles) || hitsRightMiddle(sprite, index, solidTiles))
			{
				shiftRightEdge(sprite, index);
				sprite.setVelocity(index, (byte) 0, (byte) 0);
			}
			else
			{
				// Only the top-right corner hits, so the sprite slides down (1) if its bottom
				// probes are clear.
				if (hitsTopRight(sprite, index, solidTiles) && !hitsBottomRight(sprite, index, solidTiles))
				{
					shiftRightEdge(sprite, index);

					if (!hitsBottomLeft(sprite, index, solidTiles) && !hitsBottomMiddle(sprite, index, solidTiles))
						slide = 1;
					else
						slide = 0;
				}
				else
				{
					if (hitsBottomRight(sprite, index, solidTiles) && !hitsTopRight(sprite, index, solidTiles))
					{
						shiftRightEdge(sprite, index);

						if (!hitsTopLeft(sprite, index, solidTiles) && !hitsTopMiddle(sprite, index, solidTiles))
							slide = -1;
						else
							slide = 0;
					}
				}
			}
		}
		else if (velocityX < 0)
			if (hitsTopLeft(sprite, index, solidTiles) && hitsBottomLeft(sprite, index, solidTiles) || hitsLeftMiddle(sprite, index, solidTiles))
			{
				shiftLeftEdge(sprite, index);
				sprite.setVelocity(index, (byte) 0, (byte) 0);
			}
			else
			{
				if (hitsTopLeft(sprite, index, solidTiles) && !hitsBottomLeft(sprite, index, solidTiles))
				{
					shiftLeftEdge(sprite, index);

					if (!hitsBottomRight(sprite, index, solidTiles) && !hitsBottomMiddle(sprite, index, solidTiles))
						slide = 1;
					else
						slide = 0;
				}
				else
				{

					if (hitsBottomLeft(sprite, index, solidTiles) && !hitsTopLeft(sprite, index, solidTiles))
					{
						shiftLeftEdge(sprite, index);

						if (!hitsTopRight(sprite, index, solidTiles) && !hitsTopMiddle(sprite, index, solidTiles))
							slide = -1;
						else
							slide = 0;
					}
				}
			}

		return slide;
	}

	public static void alignEnd(Sprite sprite, int index)
	{
		// Puts the bottom edge on the last pixel row before the cell boundary it would reach.
		// Example cellSize 16, edge 30, velocity 4: 34 / 16 * 16 - 1 = 31.
		int edge = sprite.getY(index) + sprite.getBoundsY(index) + sprite.getBoundsHeight(index);
		int newY = (edge + sprite.getVelocityY(index)) / GameCanvas.cellSize * GameCanvas.cellSize - 1;
		newY -= sprite.getBoundsHeight(index) + sprite.getBoundsY(index);
		sprite.setPosition(index, sprite.getX(index), newY);
	}

	public static void alignStart(Sprite sprite, int index)
	{
		int edge = sprite.getY(index) + sprite.getBoundsY(index);
		// Puts the top edge on the first row of the next cell. Example cellSize 16, edge 33,
		// velocity -4: (29 + 16) / 16 * 16 = 32.
		int newY = (edge + sprite.getVelocityY(index) + GameCanvas.cellSize) / GameCanvas.cellSize * GameCanvas.cellSize;
		newY -= sprite.getBoundsY(index);
		sprite.setPosition(index, sprite.getX(index), newY);
	}

	public static void shiftRightEdge(Sprite sprite, int index)
	{
		// Same snapping as alignEnd on X: the right edge ends one pixel left of the cell boundary.
		int edge = sprite.getX(index) + sprite.getBoundsX(index) + sprite.getBoundsWidth(index);
		int newX = (edge + sprite.getVelocityX(index)) / GameCanvas.cellSize * GameCanvas.cellSize - 1;
		newX -= sprite.getBoundsWidth(index) + sprite.getBoundsX(index);
		sprite.setPosition(index, newX, sprite.getY(index));
	}

	public static void shiftLeftEdge(Sprite sprite, int index)
	{
		int edge = sprite.getX(index) + sprite.getBoundsX(index);
		// Same snapping as alignStart on X: the left edge moves to the start of the next cell.
		int newX = (edge + sprite.getVelocityX(index) + GameCanvas.cellSize) / GameCanvas.cellSize * GameCanvas.cellSize;
		newX -= sprite.getBoundsX(index);
		sprite.setPosition(index, newX, sprite.getY(index));
	}

	public static boolean hitsTopLeft(Sprite sprite, int index, int[] solidTiles)
	{
		int velocityX = sprite.getVelocityX(index);
		int velocityY = sprite.getVelocityY(index);
		// Each probe tests where one corner or edge midpoint of the bounds would be after adding
		// the current velocity, not where it is now.
		return collides(sprite.getX(index) + sprite.getBoundsX(index) + velocityX, sprite.getY(index) + sprite.getBoundsY(index) + velocityY, solidTiles);
	}

	public static boolean hitsBottomLeft(Sprite sprite, int index, int[] solidTiles)
	{
		int velocityX = sprite.getVelocityX(index);
		int velocityY = sprite.getVelocityY(index);
		return collides(sprite.getX(index) + sprite.getBoundsX(index) + velocityX, sprite.getY(index) + sprite.getBoundsY(index) + sprite.getBoundsHeight(index) + velocityY, solidTiles);
	}

	public static boolean hitsTopRight(Sprite sprite, int index, int[] solidTiles)
	{
		int velocityX = sprite.getVelocityX(index);
		int velocityY = sprite.getVelocityY(index);
		return collides(sprite.getX(index) + sprite.getBoundsX(index) + sprite.getBoundsWidth(index) + velocityX, sprite.getY(index) + sprite.getBoundsY(index) + velocityY, solidTiles);
	}

	public static boolean hitsBottomRight(Sprite sprite, int index, int[] solidTiles)
	{
		int velocityX = sprite.getVelocityX(index);
		int velocityY = sprite.getVelocityY(index);
		return collides(sprite.getX(index) + sprite.getBoundsX(index) + sprite.getBoundsWidth(index) + velocityX, sprite.getY(index) + sprite.getBoundsY(index) + sprite.getBoundsHeight(index) + velocityY, solidTiles);
	}

	public static boolean hitsTopMiddle(Sprite sprite, int index, int[] solidTiles)
	{
		int velocityX = sprite.getVelocityX(index);
		int velocityY = sprite.getVelocityY(index);
		return collides(sprite.getX(index) + sprite.getBoundsX(index) + sprite.getBoundsWidth(index) / 2 + velocityX, sprite.getY(index) + sprite.getBoundsY(index) + velocityY, solidTiles);
	}

	public static boolean hitsBottomMiddle(Sprite sprite, int index, int[] solidTiles)
	{
		int velocityX = sprite.getVelocityX(index);
		int velocityY = sprite.getVelocityY(index);
		return collides(sprite.getX(index) + sprite.getBoundsX(index) + sprite.getBoundsWidth(index) / 2 + velocityX, sprite.getY(index) + sprite.getBoundsY(index) + sprite.getBoundsHeight(index) + velocityY, solidTiles);
	}

	public static boolean hitsLeftMiddle(Sprite sprite, int index, int[] solidTiles)
	{
		int velocityX = sprite.getVelocityX(index);
		int velocityY = sprite.getVelocityY(index);
		return collides(sprite.getX(index) + sprite.getBoundsX(index) + velocityX, sprite.getY(index) + sprite.getBoundsY(index) + sprite.getBoundsHeight(index) / 2 + velocityY, solidTiles);
	}

	public static boolean hitsRightMiddle(Sprite sprite, int index, int[] solidTiles)
	{
		int velocityX = sprite.getVelocityX(index);
		int velocityY = sprite.getVelocityY(index);
		return collides(sprite.getX(index) + sprite.getBoundsX(index) + sprite.getBoundsWidth(index) + velocityX, sprite.getY(index) + sprite.getBoundsY(index) + sprite.getBoundsHeight(index) / 2 + velocityY, solidTiles);
	}

	// True if the tile at the given point is one of the given tile ids.
	public static boolean collides(int x, int y, int[] tileIds)
	{
		// Linear scan of the ids; an empty array never collides.
		for (int i = 0; i < tileIds.length; i++)
			if (Camera.getTileAt(x, y) == tileIds[i])
				return true;

		return false;
	}
}
