/*
 * Works on one game started once before all tests. One test puts monster 2 level with the hero and
 * waits for its attack to lower the hero's HP. The other kills the monster with repeated blows,
 * runs the respawn queue for 220 frames, and checks that it returns as type 102 with full HP at
 * its home x. State is read on the event thread, and v carries values back to the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

	static GameCanvas c;
	/**
	 * v[0] first holds the HP to compare against, then holds the revive results.
	 */
	static final int[] v = new int[4];

	@BeforeClass
	public static void start() throws Exception {
		c = Emulator.play();
	}

	/** Reads game state on the event thread: h = hero HP, d = monster 2 removed. */
	static boolean ask(final char q) throws Exception {
		final boolean[] r = new boolean[1];
		Emulator.onCanvas(new Runnable() {
			public void run() {
				r[0] = q == 'h' ? c.hud.hp < v[0] : c.panelBar.isRemoved(2);
			}
		});
		return r[0];
	}

	static boolean waitFor(char q, boolean want) throws Exception {
		// Polls up to 60 times at 100 ms, about six seconds, and then asks once more for the
		// result.
		for (int i = 0; i < 60 && ask(q) != want; i++) {
			Thread.sleep(100);
		}
		return ask(q) == want;
	}

	@Test
	public void monsterAttackHurtsHero() throws Exception {
		Emulator.onCanvas(new Runnable() {
			public void run() {
				c.panelBar.setPosition(2, c.hud.getX(0) - 30, c.hud.getY(0)); // level with the hero, in attack range
				v[0] = c.hud.hp;
			}
		});
		assertTrue("the monster's attack box hits the hero", waitFor('h', true));
	}

	@Test
	public void killedMonsterIsRemovedAndRevivedInItsPool() throws Exception {
		Emulator.onCanvas(new Runnable() {
			public void run() {
				// Index 0 is the HP that the revive check compares with index 1, so setting it to
				// 1 lets one hit kill.
				c.panelBar.stats[2][0] = 1;
				// The hero stands 30 px right of the monster and faces left, so the blow lands on
				// it.
				c.hud.setPosition(0, c.panelBar.getX(2) + 30, c.panelBar.getY(2));
				c.hud.setFacingLeft(0, true);
				c.hud.stance = 2;
			}
		});
		for (int i = 0; i < 10 && !ask('d'); i++) {
			Emulator.press('5'); // a blow can miss
		}
		assertTrue(ask('d'));
		Emulator.onCanvas(new Runnable() {
			public void run() {
				for (int i = 0; i < 220; i++) {
					c.panelBar.updateRespawnQueue(); // once a frame in the game
				}
				v[0] = c.panelBar.isRemoved(2) ? 1 : 0;
				v[1] = c.panelBar.getType(2);
				v[2] = c.panelBar.stats[2][0] - c.panelBar.stats[2][1];
				// Index 8 holds the monster's home x.
				v[3] = c.panelBar.getX(2) - c.panelBar.stats[2][8];
			}
		});
		assertEquals("revived", 0, v[0]);
		assertEquals(102, v[1]);
		assertEquals("full HP again", 0, v[2]);
		assertEquals("back at home", 0, v[3]);
	}
}
