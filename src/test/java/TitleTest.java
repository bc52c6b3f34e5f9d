import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {

	@Test
	public void titleMenuIntoNewGame() throws Exception {
		GameCanvas c = Emulator.start();
		assertEquals(2, GameCanvas.state);
		Emulator.press('5'); // logo
		Emulator.press('5'); // splash
		Emulator.press(-7); // sound prompt: no
		assertEquals(false, GameCanvas.musicReady);
		Emulator.press('5'); // press any key
		Emulator.press('5'); // main menu: new game
		Emulator.press(-6); // overwrite the save
		long end = System.currentTimeMillis() + 20000;
		while ((GameCanvas.state != 3 || InventoryPanel.busy != 0) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(3, GameCanvas.state);
		assertEquals(0, InventoryPanel.mapId);
		assertTrue(c.hud.hp > 0);
	}
}
