/*
 * Checks that TextRenderer wraps 30 wide characters plus colour markup into 100-pixel lines, pages
 * them three lines at a time, and inks only inside the box, in red only where marked. ink draws
 * the current page onto black and scans every pixel.
 */
import static org.junit.Assert.*;

import engine.ui.text.TextRenderer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TextRendererTest {

	// ink[0]: any pixel right of the box, ink[1]: any pixel, ink[2]: any red pixel
	static boolean[] ink(TextRenderer t, int w) {
		Image img = Image.createImage(240, 320);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		t.draw(g, 0, 0);
		int[] px = new int[240 * 320];
		img.getRGB(px, 0, 240, 0, 0, 240, 320);
		boolean[] r = new boolean[3];
		for (int i = 0; i < px.length; i++) {
			int c = px[i] & 0xFFFFFF;
			if (c != 0) {
				// A pixel whose column i % 240 is at least w counts as outside the box.
				r[i % 240 >= w ? 0 : 1] = true;
				// Red means a red byte above 200, with green and blue together below 0x5050.
				r[2] |= (c >> 16) > 200 && (c & 0xFFFF) < 0x5050;
			}
		}
		return r;
	}

	@Test
	public void longMarkedTextWrapsAndPages() throws Exception {
		Emulator.start();
		Emulator.onCanvas(new Runnable() {
			public void run() {
				TextRenderer t = GameCanvas.current.textRenderer;
				t.reset();
				assertTrue(t.needsText());
				StringBuffer s = new StringBuffer();
				for (int i = 0; i < 30; i++)
					s.append('字');
				int lh = t.getLineHeight(), perLine = 100 / Font.getDefaultFont().charWidth('字');
				t.setText(s + "#r#t#c1红#n白", 100, 3 * lh, false, 0, 0xFFFFFF);
				assertFalse(t.needsText());
				// If a character is 12 px wide, perLine is 8, and 30 characters take 4 lines plus
				// 1 for the marked tail; that gives 5 lines, so 2 pages.
				int lines = (30 + perLine - 1) / perLine + 1;
				assertEquals((lines + 2) / 3, t.getPageCount());
				// On the first page prevPage stays at index 1, so pages count from 1.
				t.prevPage();
				assertEquals(1, t.getPageIndex());
				boolean[] first = ink(t, 100);
				assertTrue(first[1]);
				assertFalse(first[0] || first[2]);
				for (int p = 2; p <= t.getPageCount(); p++) {
					assertFalse(t.isLastPage());
					// nextPage returns false while pages remain, and true on the last page without
					// moving past it.
					assertFalse(t.nextPage());
					assertEquals(p, t.getPageIndex());
				}
				assertTrue(t.isLastPage());
				assertTrue(t.nextPage());
				assertEquals(t.getPageCount(), t.getPageIndex());
				boolean[] last = ink(t, 100);
				assertTrue(last[2]);
				assertFalse(last[0]);
				t.reset();
				assertTrue(t.needsText());
			}
		});
	}
}
