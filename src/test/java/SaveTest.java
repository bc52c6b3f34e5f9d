/*
 * Checks the save record. One test sets every hero, bag, slot, talk and task field to distinct
 * values and tries a menu save while a script command is pending, which must write nothing. It
 * then clears the command, runs more menu keys, wipes the state and continues the way the title
 * does, and compares a text snapshot taken before and after. The other test checks that readRecord
 * pads short or absent records with -1, and that load reports false without a save.
 */
import static org.junit.Assert.*;

import engine.core.data.table.PlayerStats;
import engine.core.sprite.LootTables;
import java.util.Arrays;
import org.junit.Test;

public class SaveTest {

	/**
	 * L sends key code -6 and R sends -7; any other character is pressed as its char code.
	 */
	static void keys(String k) throws Exception {
		for (int i = 0; i < k.length(); i++)
			Emulator.press(k.charAt(i) == 'L' ? -6 : k.charAt(i) == 'R' ? -7 : k.charAt(i));
	}

	/**
	 * Joins every restored field into one string in a fixed order, so a single assertEquals
	 * catches a wrong value in any of them; arrays go through Arrays.toString.
	 */
	static String hero(HeroBag h, InventoryPanel p) {
		return InventoryPanel.mapId + " " + h.getX(0) + "," + h.getY(0) + " " + h.spriteLevel + " " + h.level + " " + h.hp + " " + h.hpCap
				+ " " + h.energy + " " + h.energyCap + " " + h.attackPower + " " + h.defensePower + " " + h.speed + " " + h.magicDefense
				+ " " + h.expCurrent + " " + h.expNext + Arrays.toString(h.equipA) + Arrays.toString(h.equipB) + h.weaponId
				+ Arrays.toString(h.items) + h.hpThreshold + " " + h.mpThreshold + Arrays.toString(h.skillLevels) + h.rank
				+ Arrays.toString(p.talkStates) + " " + PlayerStats.gold + " " + p.controller.getSlotItem(4) + "x" + p.controller.getSlotCount(4)
				+ " " + p.controller.itemCount() + " task " + LootTables.count() + ":" + LootTables.taskAt(0);
	}

	@Test
	public void menuSavesUnlessAScriptRunsAndContinueRestoresIt() throws Exception {
		final GameCanvas c = Emulator.play();
		final HeroBag h = c.hud;
		final InventoryPanel p = c.gameScene;
		final String[] saved = new String[1];
		Emulator.onCanvas(new Runnable() {
			public void run() {
				InventoryPanel.mapId = 7;
				h.setPosition(0, 200, 300);
				// The values differ from a new game's, so a field that is not restored changes the
				// snapshot.
				h.spriteLevel = 2; h.level = 3; h.hp = 111; h.hpCap = 300; h.energy = 88; h.energyCap = 88;
				h.attackPower = 299; h.defensePower = 12; h.speed = 6; h.magicDefense = 7; h.expCurrent = 70000; h.expNext = 80000;
				h.equipA = new byte[] {0, 9}; h.equipB = new byte[] {100, 101, -1, 103}; h.weaponId = 2;
				h.items = new byte[] {1, 2, 3, 4, 5, 6, 7, 8}; h.hpThreshold = 30; h.mpThreshold = 40;
				h.skillLevels = new byte[] {1, 2, 3}; h.rank = 4; p.talkStates = new byte[] {1, 0, 1};
				PlayerStats.gold = 123456;
				p.controller.addItem(10, 3);
				// Three of item 10 go into slot 4, which the snapshot reads back as "10x3".
				p.controller.assignSelectedToSlot(4);
				LootTables.load("/mission.dat", 1);
				LootTables.start(1);
				saved[0] = hero(h, p);
				// A nonzero lastCmd stands for a running script command, during which the menu
				// save must not write.
				c.menuScreen.lastCmd = 3;
			}
		});
		keys("L885"); // system menu, save, while a script runs
		// -1 is what readRecord gives for absent data, so record 1 was not written.
		assertEquals(-1, ItemManager.readRecord(1, 1)[0]);
		Emulator.onCanvas(new Runnable() {
			public void run() {
				c.menuScreen.lastCmd = -1;
			}
		});
		keys("R5RR");
		assertEquals(0, InventoryPanel.busy);
		Emulator.onCanvas(new Runnable() {
			public void run() {
				// Everything is reset before the reload, so the snapshot can only match if load
				// restores each field.
				h.resetForNewGame();
				p.controller.reset();
				p.talkStates = new byte[3];
				InventoryPanel.mapId = 0;
				InventoryPanel.reloadPending = true; // continue, as the title does
				GameCanvas.setState((byte) 3);
			}
		});
		Thread.sleep(1000);
		while (c.loading != 0 || GameCanvas.state != 3)
			Thread.sleep(50);
		Emulator.onCanvas(new Runnable() {
			public void run() {
				assertEquals(saved[0], hero(h, p));
			}
		});
	}

	@Test
	public void missingRecordReadsAsEmpty() throws Exception {
		Emulator.start();
		ItemManager.saveRecord(new byte[] {5, 6}, 2);
		ItemManager.resetRecord(1);
		// Record 2 holds {5, 6}, and reading 3 bytes pads the missing third with -1; a reset
		// record, or one never written, reads as all -1.
		assertArrayEquals(new byte[] {5, 6, -1}, ItemManager.readRecord(2, 3));
		assertArrayEquals(new byte[] {-1, -1}, ItemManager.readRecord(1, 2));
		assertArrayEquals(new byte[] {-1}, ItemManager.readRecord(9, 1));
		Emulator.onCanvas(new Runnable() {
			public void run() {
				// With record 1 reset, hud.load finds no save and returns false.
				assertFalse(GameCanvas.current.hud.load());
			}
		});
	}
}
