/*
 * Runs the billing flow through the emulator and checks that a paid DialogManager grants gold,
 * items and item flags while an unpaid one grants none. run executes a command string on the
 * canvas thread, and order walks one billing page from state 4 back to state 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.core.data.table.PlayerStats;

import org.junit.Test;

public class BillingTest {

	static GameCanvas c;

	/**
	 * "new" or "new paid" installs a fresh DialogManager and clears the flags and record 2;
	 * "death" deals a heavy hit only when no panel is busy; "walk" presses 2; any other code is a
	 * digit passed to setState.
	 */
	static void run(final String code) throws Exception {
		Emulator.onCanvas(new Runnable() {
			public void run() {
				if (code.startsWith("new")) { // a fresh stand-in and no shop flags
					c.engine = new DialogManager();
					c.engine.paid |= code.equals("new paid");
					c.gameScene.itemFlags = new byte[3];
					ItemManager.resetRecord(2);
				} else if (code.equals("death")) {
					if (InventoryPanel.busy == 0) {
						c.hud.takeHit(1000);
					}
				} else if (code.equals("walk")) {
					// Releasing first makes each call a new press even while the key is held.
					c.keyReleased('2');
					c.keyPressed('2');
				} else {
					c.gameScene.setState(0, code.charAt(0) - '0'); // the death screen's (3) and the map-3 exit's (4) call
				}
			}
		});
	}

	/** The billing page as the player goes through it: page to the end, order, accept, confirm, close. */
	static void order() throws Exception {
		assertEquals(4, GameCanvas.state);
		for (int i = 0; i < 3; i++) {
			Emulator.press('8');
		}
		for (int i = 0; i < 4; i++) {
			Emulator.press(-6);
		}
		assertEquals(3, GameCanvas.state);
	}

	static boolean inBag(int id) {
		PlayerStats bag = c.gameScene.controller;
		// Scans 40 bag cells row by row, using the bag's column count to split the index.
		for (int i = 0; i < 40; i++) {
			if (bag.getItemAt(i % bag.columns, i / bag.columns) == id) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void paidGrantsEachReward() throws Exception {
		c = Emulator.play();
		run("new paid");
		int gold = PlayerStats.gold;
		Emulator.press(-6); // system menu
		Emulator.press(-6); // get coins
		Emulator.press(-6); // gold
		order();
		Emulator.press('8');
		Emulator.press(-6); // equipment pack
		order();
		Emulator.press('8');
		Emulator.press(-6); // double EXP
		order();
		run("3");
		order();
		run("4");
		order();
		Emulator.press(-7);
		Emulator.press(-7);
		// Paid path: gold rises by exactly 10000 and both reward items sit in the bag.
		assertEquals(gold + 10000, PlayerStats.gold);
		assertTrue(inBag(72) && inBag(89));
		// Flags must match both in the scene and in the stored record 2.
		assertArrayEquals(new byte[] { 5, 1, 1 }, c.gameScene.itemFlags);
		assertArrayEquals(new byte[] { 5, 1, 1 }, ItemManager.readRecord((byte) 2, 3));
	}

	@Test
	public void unpaidGrantsNothingAndTheMap3ExitStaysShut() throws Exception {
		c = Emulator.play();
		run("new");
		int gold = PlayerStats.gold;
		Emulator.press(-6);
		Emulator.press(-6);
		Emulator.press(-6); // get coins: gold
		order();
		assertEquals(gold, PlayerStats.gold);
		Emulator.press(-7);
		Emulator.press(-7);
		Emulator.onCanvas(new Runnable() {
			public void run() {
				InventoryPanel.mapId = 7;
				InventoryPanel.doorId = 1; // beside the exit into map 3
				c.gameScene.enterNextScreen();
			}
		});
		Thread.sleep(500);
		CharacterMenuTest.waitPlay();
		// Tries up to 20 walks, 300 ms apart, until the billing page opens.
		for (int i = 0; i < 20 && GameCanvas.state != 4; i++) {
			run("walk"); // hold 2 (up) into the exit
			Thread.sleep(300);
		}
		order();
		// With no payment the hero stays on map 7.
		assertEquals(7, InventoryPanel.mapId);
		// Hits repeatedly, up to 30 times, until busy reaches 5.
		for (int i = 0; i < 30 && InventoryPanel.busy != 5; i++) {
			run("death");
			Thread.sleep(100);
		}
		Emulator.press('5'); // revive here
		Emulator.press('5'); // buy one
		order();
		assertEquals(5, InventoryPanel.busy);
		assertArrayEquals(new byte[] { 0, 0, 0 }, c.gameScene.itemFlags);
		// resetRecord left record 2 at -1, and an unpaid order must not write it.
		assertEquals(-1, ItemManager.readRecord((byte) 2, 1)[0]);
	}
}
