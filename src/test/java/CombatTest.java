/*
 * Fights a monster through the emulator with a fixed random source and checks damage numbers, the
 * kill, the level-up and the drop. read snapshots monster 0's HP and removed flag, the hero's
 * level, exp and max HP, plus a drop total, into v and the floating damage values into f on the
 * canvas thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import engine.core.data.table.PlayerStats;

public class CombatTest {

	static GameCanvas c;
	static final int[] v = new int[8];
	static final short[] f = new short[10];

	/** Monster 0's HP, removed flag, the hero's level, exp, max HP, -, the drop; f: the damage numbers. */
	static int[] read() throws Exception {
		Emulator.onCanvas(new Runnable() {
			public void run() {
				InventoryPanel s = c.gameScene;
				v[0] = c.panelBar.stats[0][0];
				v[1] = c.panelBar.isRemoved(0) ? 1 : 0;
				v[2] = c.hud.level;
				v[3] = c.hud.expCurrent;
				v[4] = c.hud.hpCap;
				for (int i = 0; i < 10; i++) {
					f[i] = s.floatingTexts[i][0];
				}
				// The starting total must be 0, so any nonzero value later means gold, a bag item
				// or a drop appeared.
				v[6] = PlayerStats.gold + s.controller.getItemAt(0, 0) + 1;
				for (int i = 0; i < 10; i++) {
					v[6] += s.drops[i][0];
				}
			}
		});
		return (int[]) v.clone();
	}

	@Test
	public void heroFightsAMonsterToItsDeath() throws Exception {
		c = Emulator.play();
		Emulator.onCanvas(new Runnable() {
			public void run() {
				// Replaces the shared random source with one whose nextInt always returns 10.
				GameCanvas.random = new Random() {
					public int nextInt() {
						return 10; // every blow lands, no crit, the drop table's first roll
					}
				};
				// Puts the hero 10 exp short of the next level.
				c.hud.expCurrent = c.hud.expNext - 10;
				// Hero 30 pixels to the right of the monster, facing left toward it.
				c.hud.setPosition(0, c.panelBar.getX(0) + 30, c.panelBar.getY(0));
				c.hud.setFacingLeft(0, true);
				c.hud.stance = 2;
			}
		});
		int[] a = read();
		int hpCap = a[4], hits = 0;
		assertEquals(0, a[6]);
		for (int i = 0; i < 20 && a[1] == 0; i++) {
			Emulator.press('5');
			int[] b = read();
			// Counts only blows that left the monster alive, each of which must show its HP loss
			// among the floating numbers.
			if (b[0] < a[0] && b[0] > 0) {
				boolean shown = false;
				for (int k = 0; k < 10; k++) {
					shown |= f[k] == a[0] - b[0];
				}
				assertTrue("floating damage number " + (a[0] - b[0]), shown);
				hits++;
			}
			a = b;
		}
		assertEquals("killed", 1, a[1]);
		assertTrue(hits > 0);
		assertEquals("level up", 2, a[2]);
		// 30 exp minus the 10 needed for the level leaves 20.
		assertEquals("60 HP monster: 30 exp, 20 over the level", 20, a[3]);
		assertEquals("max HP up a level", hpCap + 13, a[4]);
		assertTrue("gold or item dropped", a[6] != 0);
	}

	@Test
	public void aChaserBlockedAtTheWallGivesBackItsLane() throws Exception {
		c = Emulator.play();
		Emulator.onCanvas(new Runnable() {
			public void run() {
				c.hud.setPosition(0, 60, 80);
				c.panelBar.setPosition(0, 60, 26); // its top edge against the map's top wall
				c.panelBar.setVelocity(0, (byte) 0, (byte) -3);
				// The lane value starts at 0 and must still be 0 after a blocked chase, with all
				// status flags clear.
				c.panelBar.stats[0][20] = 0;
				Arrays.fill(c.hud.statusFlags, (byte) 0);
				c.panelBar.chaseTarget(0, 200, 20, 1);
				assertEquals(0, c.panelBar.stats[0][20]);
				assertEquals("[0, 0, 0, 0]", Arrays.toString(c.hud.statusFlags));
			}
		});
	}
}
