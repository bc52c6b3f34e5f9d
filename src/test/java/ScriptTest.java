import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import engine.core.sprite.LootTables;
import engine.core.data.table.PlayerStats;

public class ScriptTest {
	static GameCanvas c;
	static ScriptRunner s;

	/**
	 * Polls up to 80 times, 100 ms apart (about 8 s). Each check runs on the event thread, so it
	 * sees the state between frames.
	 */
	static void waitFor(BooleanSupplier f) throws Exception {
		final boolean[] ok = new boolean[1];
		for (int i = 0; i < 80 && !ok[0]; i++) {
			Thread.sleep(100);
			Emulator.onCanvas(() -> ok[0] = f.getAsBoolean());
		}
		assertTrue(ok[0]);
	}

	static void start() throws Exception {
		c = Emulator.newGame();
		s = c.menuScreen;
		waitFor(() -> s.dialogOpen && s.dialogPhase == 0); // GameHelp's page (command 0)
	}

	// The help page and the heads block the script until the keys their text names; a talk shows a head and a
	// choice, whose answer queues Questions_1_0, which starts task 1 (Task1_init) with the guide arrow.
	@Test
	public void helpThenTalkChoiceStartsTask() throws Exception {
		start();
		// The character menu key is pressed while the script still holds the keys.
		Emulator.press(-7);
		assertEquals(0, InventoryPanel.busy); // the script holds the keys: no character menu
		Emulator.press('5');
		waitFor(() -> !s.dialogOpen && s.headOpen);
		Emulator.press('5');
		assertTrue(s.headOpen); // a head waits for 0
		Emulator.press('0');
		waitFor(() -> !s.headOpen);
		Emulator.onCanvas(() -> c.hud.setPosition(0, 104, 488)); // onto NPC 114
		waitFor(() -> c.hud.lastAction == 0);
		Emulator.press('5');
		waitFor(() -> s.headOpen && s.headImage != null && s.headIndex == 1);
		Emulator.press('0');
		waitFor(() -> s.choiceOpen);
		assertEquals("接受任务", s.choiceTexts[0]);
		Emulator.onCanvas(() -> {
			// The image is a fresh 240x320 one, so an unclipped graphics reports the full height
			// of 320 after render.
			Graphics g = Image.createImage(240, 320).getGraphics();
			s.render(g); // the cursor on the first row: what is drawn after the box is not clipped to it
			assertEquals(320, g.getClipHeight());
		});
		Emulator.press('5');
		waitFor(() -> !s.choiceOpen && s.headOpen && s.headIndex == 0);
		Emulator.press('0');
		waitFor(() -> LootTables.count() == 1 && LootTables.taskAt(0) == 1 && s.headOpen);
		Emulator.onCanvas(() -> {
			assertTrue(c.gameScene.taskGuide.active);
			assertEquals(-1, c.gameScene.taskGuide.targetId());
			// The hero's pixel position is turned into 16-pixel cells before the direction to the
			// target is asked.
			assertEquals(0, c.gameScene.taskGuide.directionTo(c.gameScene.taskGuide.targetX(), c.gameScene.taskGuide.targetY(),
					c.hud.getX(0) / 16, c.hud.getY(0) / 16, 2)); // up
		});
	}

	// Killing two 101 ends task 1 (Task1_done pays 100); picking up the wine ends task 2; then map 7's exit 2
	// is locked while a task below 17 is current.
	@Test
	public void killAndCollectEndTasksThenExitIsLocked() throws Exception {
		start();
		Emulator.onCanvas(() -> {
			s.display.reset();
			s.reset();
			s.startMission(1);
			s.display.reset();
			c.hud.setPosition(0, 152, 488);
			c.hud.stance = 0;
		});
		for (int i = 0; i < 2; i++) {
			final int m = i;
			Emulator.onCanvas(() -> {
				// HP of 1, so one hit kills this monster.
				c.panelBar.stats[m][0] = 1;
				c.panelBar.setPosition(m, 152, 476);
			});
			// Four presses per monster, because a blow can miss.
			for (int k = 0; k < 4; k++)
				Emulator.press('5');
		}
		waitFor(() -> s.headOpen && LootTables.getCurrentCount(0, 0) == 2);
		// Gold is read before the head is closed, since closing it lets Task1_done pay the 100.
		int gold = PlayerStats.gold;
		Emulator.press('0');
		waitFor(() -> s.headOpen);
		assertEquals(gold + 100, PlayerStats.gold);
		Emulator.onCanvas(() -> {
			s.display.reset();
			s.reset();
			s.startMission(2);
			s.display.reset();
			c.hud.setPosition(0, 40, 312); // onto the wine
		});
		waitFor(() -> s.headOpen && LootTables.getCurrentCount(0, 0) == 1);
		Emulator.onCanvas(() -> {
			s.display.reset();
			s.reset();
			InventoryPanel.mapId = 7;
			InventoryPanel.doorId = 0;
			c.gameScene.enterNextScreen();
		});
		// An x below 64 shows the hero was placed at map 7's entry.
		waitFor(() -> InventoryPanel.busy == 0 && c.loading == 0 && c.hud.getX(0) < 64);
		Emulator.onCanvas(() -> {
			c.hud.setPosition(0, 300, 184);
			// Walks the hero right, into exit 2.
			c.hud.setVelocity(0, (byte) 2, (byte) 0);
		});
		waitFor(() -> s.headOpen && InventoryPanel.mapId == 7);
		Emulator.press('0');
		waitFor(() -> c.hud.getX(0) / 16 == 16 && !s.waiting);
		// Task 1's trigger shows the boss bar; the boss's death starts task 7, whose script takes the boss off
		// the map and hides the bar: another blow gives no exp.
		Emulator.onCanvas(() -> {
			s.startMission(1);
			s.display.reset();
			c.hud.setPosition(0, 40, 184);
			// The key stays held down until the boss bar shows, and is released after that.
			c.keyPressed('6'); // walks right across cell 3
		});
		waitFor(() -> s.headOpen && c.gameScene.showBossBar);
		Emulator.onCanvas(() -> c.keyReleased('6'));
		Emulator.press('0');
		final int b = c.panelBar.findIndex((short) 204);
		Emulator.onCanvas(() -> {
			c.panelBar.stats[b][0] = 1;
			c.hud.setPosition(0, c.panelBar.getX(b) + 30, c.panelBar.getY(b));
			c.hud.setFacingLeft(0, true);
			c.hud.stance = 2;
		});
		// Up to 10 blows, stopping once task 7 is current.
		for (int i = 0; i < 10 && LootTables.taskAt(0) != 7; i++)
			Emulator.press('5');
		waitFor(() -> s.headOpen && c.panelBar.isRemoved(b) && !c.gameScene.showBossBar && LootTables.taskAt(0) == 7);
		Emulator.press('0');
		// Exp is read after task 7 took the boss away; the two blows below must leave it
		// unchanged.
		int exp = c.hud.expCurrent;
		Emulator.press('5');
		Emulator.press('5');
		assertEquals(exp, c.hud.expCurrent);
	}
}
