import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {

	@Test
	public void titleMenuIntoNewGame() throws Exception {
		final GameCanvas c = Emulator.start();
		// The game must still be in state 2 right after start.
		assertEquals(2, GameCanvas.state);
		Emulator.press('5'); // logo
		Emulator.press('5'); // splash
		Emulator.press(-7); // sound prompt: no
		assertEquals(false, GameCanvas.musicReady);
		Emulator.press('5'); // press any key
		Emulator.onCanvas(new Runnable() {
			public void run() {
				c.moreGamesOn = false; // the main menu again, without "more games"
				// The menu is rebuilt, so that moreGamesOn = false takes effect.
				c.title = new MenuScreen();
				c.title.init(c, (CMidlet) MIDletBridge.getCurrentMIDlet());
			}
		});
		Emulator.press('6');
		Emulator.press('6'); // the third item, settings, draws its own icons
		Emulator.onCanvas(new Runnable() {
			public void run() {
				// Painting directly onto an offscreen image: an exception while drawing the
				// settings icons fails the test.
				c.paint(Image.createImage(240, 320).getGraphics());
			}
		});
		Emulator.press('4');
		Emulator.press('4');
		Emulator.press('5'); // main menu: new game
		Emulator.press(-6); // overwrite the save
		long end = System.currentTimeMillis() + 20000;
		// Waits at most 20 s; the asserts below then report what was actually reached.
		while ((GameCanvas.state != 3 || InventoryPanel.busy != 0) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(3, GameCanvas.state);
		assertEquals(0, InventoryPanel.mapId);
		assertTrue(c.hud.hp > 0);
	}
}
