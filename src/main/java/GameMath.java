/*
 * Static helpers for a game's drawing, collision and number work: whole-image and raw-pixel
 * drawing, a translucent fill, box and circle overlap tests, rough scaling and random stepping,
 * and image loading that turns failures into null. The translucent fill builds an ARGB buffer with
 * fillArray and draws it through drawPixels. Both sprite collision tests read each sprite's
 * position, offset and size for a frame and pass them to rectOverlap, so they share its
 * centre-distance rule. The random helpers draw on the generator held by GameCanvas, and no method
 * keeps state between calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.util.io.ResourceLoader;
import engine.graphics.Base;
import game.engine.Sprite;

public class GameMath extends Base {
	public static final byte DIGIT_0 = 48;
	public static final byte DIGIT_1 = 49;
	public static final byte DIGIT_2 = 50;
	public static final byte DIGIT_3 = 51;
	public static final byte DIGIT_4 = 52;
	public static final byte DIGIT_5 = 53;
	public static final byte DIGIT_6 = 54;
	public static final byte DIGIT_7 = 55;
	public static final byte DIGIT_8 = 56;
	public static final byte DIGIT_9 = 57;
	public static final byte KEY_STAR = 42;
	public static final byte KEY_POUND = 35;
	/**
	 * STATE_ONE_A and STATE_ONE share the value 1, and STATE_ZERO and STATE_NONE share 0, so a
	 * comparison cannot tell those pairs apart.
	 */
	public static final byte STATE_ONE_A = 1;
	public static final byte STATE_SIX = 6;
	public static final byte STATE_TWO = 2;
	public static final byte STATE_FIVE = 5;
	public static final byte STATE_EIGHT = 8;
	public static final byte STATE_THREE = 3;
	public static final byte STATE_FOUR = 4;
	public static final byte STATE_ZERO = 0;
	public static final byte STATE_ONE = 1;
	public static final byte STATE_NONE = 0;
	
	static final boolean ENABLED = true;

	
	public static final byte KEY_SOFT_LEFT = -6;
	public static final byte KEY_SOFT_RIGHT = -7;
	public static final byte KEY_SOFT_LEFT_ALT = -6;
	public static final byte KEY_SOFT_RIGHT_ALT = -7;
	 
    
	 public static final byte PHASE_ZERO = 0;

     public static final byte PHASE_ONE = 1;

     public static final byte PHASE_TWO = 2;

     public static final byte PHASE_THREE = 3;
     
	 // Cosine and sine values scaled by 1000
	 public static final int[] COS_TABLE = {
                998, 994, 987, 978, 965, 951, 933, 913, 891, 866, 838, 809, 777, 743, 707, 669,
                629, 587, 544, 500, 453, 406, 358, 309, 258, 207, 156, 104, 52, 0, -52, -104,
                -156, -207, -258, -309, -358, -406, -453, -500, -544, -587, -629, -669, -707, -743, -777, -809,
                -838, -866, -891, -913, -933, -951, -965, -978, -987, -994, -998, -1000, -998, -994, -987, -978,
                -965, -951, -933, -913, -891, -866, -838, -809, -777, -743, -707, -669, -629, -587, -544, -500,
                -453, -406, -358, -309, -258, -207, -156, -104, -52, 0, 52, 104, 156, 207,
                258, 309, 358, 406, 453, 500, 544, 587, 629, 669, 707, 743, 777, 809,
                838, 866, 891, 913, 933, 951, 965, 978, 987, 994, 998, 1000
        };
        public static final int[] SIN_TABLE = {
                52, 104, 156, 207, 258, 309, 358, 406, 453, 500, 544, 587, 629, 669, 707, 743,
                777, 809, 838, 866, 891, 913, 933, 951, 965, 978, 987, 994, 998, 1000, 998, 994,
                987, 978, 965, 951, 933, 913, 891, 866, 838, 809, 777, 743, 707, 669, 629, 587,
                544, 500, 453, 406, 358, 309, 258, 207, 156, 104, 52, 0, -52, -104, -156, -207,
                -258, -309, -358, -406, -453, -500, -544, -587, -629, -669, -707, -743, -777, -809, -838, -866,
                -891, -913, -933, -951, -965, -978, -987, -994, -998, -1000, -998, -994, -987, -978,
                -965, -951, -933, -913, -891, -866, -838, -809, -777, -743, -707, -669, -629, -587,
                -544, -500, -453, -406, -358, -309, -258, -207, -156, -104, -52, 0
        };
	public GameMath() {
		
	}

	/**
	 * Draws the whole image through drawRegion with transform 0, meaning no rotation or mirroring,
	 * while still honouring the anchor flags.
	 */
	public static void drawImage(Image img, Graphics g, int x, int y, int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), x, y, anchor, 0);
	}
	
	/**
	 * Reads pixels as rows of width entries, since the scan length equals width, and honours each
	 * pixel's alpha byte.
	 */
	private static void drawPixels(Graphics g, int[] pixels, int x, int y, int width, int height)
	{
		g.drawRGB(pixels, 0, width, x, y, width, height, true);
	}
	
	/**
	 * Integer.MIN_VALUE has no positive counterpart, so it comes back unchanged.
	 */
	public static int abs(int x) {
		return x >= 0 ? x : -x;
	}
	
	/**
	 * Compares the distance between centres with half the summed sizes. The shifts round odd sizes
	 * down, and + binds tighter than >>. Example: x0=0, w0=10 gives centre 5 and x1=8, w1=10 gives
	 * centre 13, so dx=8 < 10 and the x ranges overlap. At x1=10, dx=10 is not below 10, so boxes
	 * that only touch do not collide.
	 */
	public static boolean rectOverlap(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
		int dx = abs((x0 + (w0 >> 1)) - (x1 + (w1 >> 1)));
		int dy = abs((y0 + (h0 >> 1)) - (y1 + (h1 >> 1)));
		return dx < abs(w0 + w1 >> 1) && dy < abs(h0 + h1 >> 1);
	}
	
	/**
	 * Tests s0's attack box against s1's ordinary box, so the argument order decides which sprite
	 * is the attacker.
	 */
	public static boolean collidesSpritesOffset(Sprite s0, int frame0, Sprite s1, int frame1) {
		int x0 = s0.getX(frame0) + s0.getAttackOffsetX(frame0);
		int y0 = s0.getY(frame0) + s0.getAttackOffsetY(frame0);
		int x1 = s1.getX(frame1) + s1.getOffsetX(frame1);
		int y1 = s1.getY(frame1) + s1.getOffsetY(frame1);
		return rectOverlap(x0, y0, s0.getAttackWidth(frame0), s0.getAttackHeight(frame0), x1, y1, s1.getWidth(frame1), s1.getHeight(frame1));
	}
	
	public static boolean collidesSprites(Sprite s0, int frame0, Sprite s1, int frame1) {
		int x0 = s0.getX(frame0) + s0.getOffsetX(frame0);
		int y0 = s0.getY(frame0) + s0.getOffsetY(frame0);
		int x1 = s1.getX(frame1) + s1.getOffsetX(frame1);
		int y1 = s1.getY(frame1) + s1.getOffsetY(frame1);
		return rectOverlap(x0, y0, s0.getWidth(frame0), s0.getHeight(frame0), x1, y1, s1.getWidth(frame1), s1.getHeight(frame1));
	}
	
	/**
	 * Maps value/maxValue onto scale with integer maths, keeping three decimal places of the ratio
	 * before scaling. For value 3, maxValue 4, scale 50: 3000/4=750, then 750*50/1000=37 after
	 * truncation. A zero maxValue returns 0 instead of dividing by zero.
	 */
	public static int scaleValue(int value, int maxValue, int scale) {
		if (maxValue == 0 || value == 0) {
			return 0;
		}
		return value * 1000 / maxValue * scale / 1000;
	}
	
	/**
	 * Moves from toward to by a random step from 0 up to one less than the gap. The result
	 * therefore lies between from (inclusive) and to (exclusive): from 0 and to 5 give 0..4.
	 */
	public static int approach(int from, int to) {
		if (from == to) {
			return from;
		}
		return from + (to < from ? -1 : 1) * abs(randomBelow(Math.abs(to - from)));
	}
	
	/**
	 * Returns the remainder of a signed random int, so results run from -(limit-1) to limit-1 with
	 * the drawn number's sign; approach takes abs to get a non-negative step. A limit of 0 returns
	 * 0 rather than throwing ArithmeticException.
	 */
	public static int randomBelow(int limit) {
		if (limit == 0) {
			return 0;
		}
		return GameCanvas.random.nextInt() % limit;
	}
	
	/**
	 * Compares squared distance with the squared radius sum to avoid a square root. For (0,0)
	 * radius 3 and (5,0) radius 2, 25 < 25 is false, so tangent circles do not count.
	 */
	public static boolean circlesOverlap(int x0, int y0, int r0, int x1, int y1, int r1) {
		if (((x0 - x1) * (x0 - x1)) + ((y0 - y1) * (y0 - y1)) < ((r0 + r1) * (r0 + r1))) {
			return true;
		}
		return false;
	}

	/**
	 * Reads /img/<name>.dat through ResourceLoader; any exception is printed and null is returned,
	 * so callers must check for null.
	 */
	public static Image loadDatImage(String name) {
		Image img = null;

		try {
			img = ResourceLoader.loadImage("/img/" + name + ".dat");
		} catch (Exception e) {
			System.out.println("LoadImage " + name + " Error:" + e.toString());
		}
		
		return img;
	}
	
	/**
	 * Follows the same null-on-failure rule as loadDatImage, but reads /<name>.png with the
	 * platform image decoder.
	 */
	public static Image loadPngImage(String name) {
		Image img = null;

		try {
			img = Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			System.out.println("LoadImage " + name + " Error:" + e.toString());
		}
		
		return img;
	}
	
	/**
	 * Puts alpha into the top byte of the current 0x00RRGGBB colour, so alpha 128 gives 0x80RRGGBB
	 * and only alpha's low 8 bits survive the shift. The rectangle is then trimmed to the area
	 * starting at (0,0) with the clip's width and height: x=-5, width=20 becomes x=0, width=15.
	 */
	public static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int alpha) {
		int argb = g.getColor() | (alpha << 24);
		
		if (x < 0) {
			width += x;
			x = 0;
		}
		if (x + width > g.getClipWidth()) {
			width = g.getClipWidth() - x;
		}
		if (y < 0) {
			height += y;
			y = 0;
		}
		if (y + height > g.getClipHeight()) {
			height = g.getClipHeight() - y;
		}
		// A rectangle wholly outside that area ends with a negative width or height and is
		// skipped; otherwise a new width*height buffer is built on every call.
		if (width >= 0 && height >= 0 && x <= g.getClipWidth() && y <= g.getClipHeight() && x + width >= 0 && y + height >= 0) {
			int[] pixels = new int[width * height];

			fillArray(pixels, width * height, argb);
			drawPixels(g, pixels, x, y, width, height);
			pixels = null;
		}
	}
	
	// Fills the array by copying the already filled prefix, doubling it each pass
	public static void fillArray(int[] array, int size, int pixel) {
		int filled = 0;
		int chunk = 1;
		int end = 1;
		
		// Trace for size 5: writes index 0, then index 1, copies 0..1 onto 2..3, then cuts the
		// last chunk to 1 and writes index 4. A size of 0 writes nothing.
		while (filled < size) {
			if (chunk == 1) {
				array[filled] = pixel;
			} else {
				System.arraycopy(array, 0, array, filled, chunk);
			}
			filled = end;
			chunk = filled;
			end += chunk;
			// Trims the final copy so it never runs past size.
			if (end >= size) {
				chunk = size - filled;
				end = size;
			}
		}
	}
	
	
}
