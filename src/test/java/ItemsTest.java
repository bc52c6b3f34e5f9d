/*
 * Checks the bag and the shop. One test fills a PlayerStats bag directly and checks stacking and
 * free space. The other drives the running game with key presses: it equips two weapons and an
 * armour, then buys and sells in a shop, reading hero and controller state between steps.
 */
import static org.junit.Assert.*;

import engine.core.data.table.PlayerStats;
import org.junit.Test;

public class ItemsTest {

	static void run(Runnable r) throws Exception {
		Emulator.onCanvas(r);
	}

	/**
	 * R sends key code -7, which these tests use to open the role menu and to back out of pages;
	 * any other character is pressed as its own char code, so '5' sends 53.
	 */
	static void keys(String k) throws Exception {
		for (int i = 0; i < k.length(); i++)
			Emulator.press(k.charAt(i) == 'R' ? -7 : k.charAt(i));
	}

	@Test
	public void stacksUpToTheMaxAndStopsWhenFull() throws Exception {
		Emulator.start();
		run(new Runnable() {
			public void run() {
				PlayerStats bag = new PlayerStats(2, 6);
				bag.addItem(10, 25);
				bag.resize(2, 1, false);
				// After the shrink to two cells, the 25 show as a full stack of 20 and then 5, so
				// item 10 stacks to at most 20.
				assertEquals(20, bag.getCountAt(0, 0));
				assertEquals(5, bag.getCountAt(1, 0));
				// Two stacks of 20 hold 40 and 25 are stored, so 15 more fit and 16 give 0; item
				// 11 gives 0 because both cells hold item 10.
				assertEquals(15, bag.checkSpace(10, 15));
				assertEquals(0, bag.checkSpace(10, 16));
				assertEquals(0, bag.checkSpace(11, 1));
				// 5 + 16 = 21 fills the second cell to 20 and opens no third stack.
				bag.addItem(10, 16);
				assertEquals(20, bag.getCountAt(1, 0));
				assertEquals(2, bag.itemCount());
			}
		});
	}

	@Test
	public void equipsOverTheEquippedWeaponThenShopBuysAndSells() throws Exception {
		final GameCanvas c = Emulator.play();
		final HeroBag h = c.hud;
		final InventoryPanel p = c.gameScene;
		run(new Runnable() {
			public void run() {
				p.controller.addItem(0, 1);
				p.controller.addItem(9, 1);
				p.controller.addItem(3, 1);
			}
		});
		// Base values are taken before any equipment, so the checks below compare gains.
		final int atk = h.attackPower, hpCap = h.hpCap;
		keys("R6585"); // role menu, bag page, into the bag, the first weapon
		keys("85"); // equip
		keys("55"); // the armour: its set bonus with the weapon (+5 attack, +50 HP)
		keys("585"); // equip the other weapon over the first: the set stays, its bonus counts once
		assertEquals(3, h.equipA[0]);
		assertEquals(9, h.equipA[1]);
		assertEquals(atk + 40 + 5, h.attackPower);
		assertEquals(hpCap + 50, h.hpCap);
		// The first weapon, id 0, goes back to the bag as its only item.
		assertEquals(0, p.controller.getSelectedItem());
		assertEquals(1, p.controller.itemCount());
		keys("RRR");
		run(new Runnable() {
			public void run() {
				PlayerStats.gold = 10;
				p.loadGoods("xy_yaopin.dat");
			}
		});
		keys("55565"); // buy a potion (20) with 10
		// The potion costs 20, so the purchase is refused: gold and the count stay unchanged.
		assertEquals(10, PlayerStats.gold);
		assertEquals(1, p.controller.itemCount());
		keys("5");
		run(new Runnable() {
			public void run() {
				PlayerStats.gold = 20;
			}
		});
		keys("5565");
		assertEquals(0, PlayerStats.gold);
		assertEquals(2, p.controller.itemCount());
		keys("5R65"); // sell the weapon (100) at 10 %
		keys("565");
		// Selling the weapon priced 100 at 10 % gives 10 gold, and the remaining item, id 10,
		// becomes selected.
		assertEquals(10, PlayerStats.gold);
		assertEquals(10, p.controller.getSelectedItem());
	}
}
