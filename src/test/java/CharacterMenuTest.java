/*
 * Drives the character menu, system menu, shop and map transitions through the emulator and checks
 * game fields. get reads a field by reflection on the canvas thread as a string, so ints and
 * booleans compare as text. waitPlay polls until loading ends and no panel is busy, and other
 * tests use it after changing maps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import engine.core.data.table.PlayerStats;

import org.junit.Test;

public class CharacterMenuTest {

	/** A field of the game object, read on the event thread. */
	static String get(final Object o, final String name) throws Exception {
		final String[] v = new String[1];
		Emulator.onCanvas(new Runnable() {
			public void run() {
				try {
					// getDeclaredField looks only at the object's own class, not its superclasses.
					Field f = o.getClass().getDeclaredField(name);
					f.setAccessible(true);
					v[0] = String.valueOf(f.get(o));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return v[0];
	}

	static void waitPlay() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Gives up after 10 seconds; a caller's later assertions then fail.
		while ((GameCanvas.current.loading != 0 || InventoryPanel.busy != 0) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	@Test
	public void playIntoCharacterMenuAcrossFiveTabsAndBack() throws Exception {
		GameCanvas c = Emulator.play();
		Emulator.press(-7);
		assertEquals(1, InventoryPanel.busy);
		assertEquals("0", get(c.gameScene, "optionIndex"));
		for (int t = 1; t <= 5; t++) {
			Emulator.press('6');
			// Tabs wrap: the fifth press gives 5 % 5 = 0, and '4' then steps back to 4.
			assertEquals("" + t % 5, get(c.gameScene, "optionIndex"));
		}
		Emulator.press('4');
		assertEquals("4", get(c.gameScene, "optionIndex"));
		Emulator.press(-7);
		assertEquals(0, InventoryPanel.busy);
	}

	@Test
	public void okEntersOnlyEditablePagesAndBackReturnsToTheTabRow() throws Exception {
		GameCanvas c = Emulator.play();
		Emulator.press(-7);
		Emulator.press(-6); // stats: view only
		assertEquals("true", get(c.gameScene, "cursorHidden"));
		Emulator.press('6');
		Emulator.press(-6); // equipment page: slot row
		assertEquals("false", get(c.gameScene, "cursorHidden"));
		Emulator.press('8'); // down into the bag
		// menuState 3 is reached when the cursor moves from the slot row into the bag.
		assertEquals("3", get(c.gameScene, "menuState"));
		Emulator.press(-7);
		Emulator.press(-7);
		assertEquals("true", get(c.gameScene, "cursorHidden"));
		assertEquals(1, InventoryPanel.busy);
		Emulator.press('6');
		Emulator.press('6');
		Emulator.press(-6); // quest log: view only
		assertEquals("true", get(c.gameScene, "cursorHidden"));
	}

	@Test
	public void systemMenuHelpReturnsToTheList() throws Exception {
		GameCanvas c = Emulator.play();
		Emulator.press(-6);
		assertEquals(2, InventoryPanel.busy);
		Emulator.press('2');
		Emulator.press('2');
		Emulator.press(-6); // help topics
		assertEquals("3", get(c.gameScene, "menuState"));
		Emulator.press(-6); // a topic's text
		Emulator.press(-7);
		Emulator.press(-7);
		assertEquals("0", get(c.gameScene, "menuState"));
		Emulator.press(-7);
		assertEquals(0, InventoryPanel.busy);
	}

	@Test
	public void shopOpensBuysAndCloses() throws Exception {
		final GameCanvas c = Emulator.play();
		Emulator.onCanvas(new Runnable() {
			public void run() {
				PlayerStats.gold = 5000;
				c.gameScene.loadGoods("xy_zhuangbei.dat"); // script command 55
			}
		});
		// loadGoods opens the shop, which the game shows as busy 4.
		assertEquals(4, InventoryPanel.busy);
		Emulator.press('5'); // buy column
		Emulator.press('5'); // first goods
		Emulator.press('6');
		Emulator.press('5'); // confirm
		// Any drop below 5000 gold proves a purchase went through.
		assertTrue(PlayerStats.gold < 5000);
		Emulator.press('5');
		Emulator.press(-7);
		Emulator.press(-7);
		assertEquals(0, InventoryPanel.busy);
	}

	@Test
	public void exitDuringTheEntranceTransitionLoadsTheNextMap() throws Exception {
		final GameCanvas c = Emulator.newGame();
		// Starts new games until transitionStyle is 0.
		while (!"0".equals(get(c.gameScene, "transitionStyle"))) {
			Emulator.newGame(); // until the squares, whose entrance and exit both size fadeRadius
		}
		// Waits until fadeTick passes 10, so the exit starts mid-transition.
		while (Integer.parseInt(get(c.gameScene, "fadeTick")) <= 10) {
			Thread.sleep(20); // the entrance mask starts to fade
		}
		Emulator.onCanvas(new Runnable() {
			public void run() {
				InventoryPanel.mapId = 7;
				InventoryPanel.doorId = 0;
				c.gameScene.enterNextScreen(); // as HeroBag's map exit
			}
		});
		Thread.sleep(500);
		waitPlay();
		assertEquals(0, InventoryPanel.busy);
		assertEquals(7, InventoryPanel.mapId);
	}
}
