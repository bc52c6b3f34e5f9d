/*
 * Checks hero movement against walls and map exits in one game session, started once in start.
 * read snapshots the map, hero position, view x, busy state and an at-entrance flag on the canvas
 * thread; hold presses a key for a time; put places the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.Camera;

/**
 * Both tests share the session, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest {

	static GameCanvas c;
	static final int[] v = new int[8];

	@BeforeClass
	public static void start() throws Exception {
		c = Emulator.play();
	}

	/** -, map, hero x and y, view x, busy, hero beside the entrance; on the event thread. */
	static int[] read() throws Exception {
		Emulator.onCanvas(new Runnable() {
			public void run() {
				v[1] = InventoryPanel.mapId;
				v[2] = c.hud.getX(0);
				v[3] = c.hud.getY(0);
				v[4] = Camera.getX();
				v[6] = InventoryPanel.busy;
				short[] e = Camera.getEntrance(InventoryPanel.doorId); // where the hero stands after entering
				// 1 when the hero's tile row lies within e[0]..e[0]+e[2], its tile column is one
				// or two past e[1]+e[3], and findExit reports no exit there.
				v[7] = v[3] / 16 >= e[0] && v[3] / 16 <= e[0] + e[2] && v[2] / 16 > e[1] + e[3] && v[2] / 16 <= e[1] + e[3] + 2
						&& Camera.findExit(v[2], v[3])[0] == -1 ? 1 : 0;
			}
		});
		// Cloned so a later read does not change an earlier snapshot.
		return (int[]) v.clone();
	}

	static void hold(final int key, int ms) throws Exception {
		Emulator.onCanvas(new Runnable() {
			public void run() {
				c.keyPressed(key);
			}
		});
		Thread.sleep(ms);
		Emulator.onCanvas(new Runnable() {
			public void run() {
				c.keyReleased(key);
			}
		});
	}

	static void put(final int x, final int y) throws Exception {
		Emulator.onCanvas(new Runnable() {
			public void run() {
				c.hud.setPosition(0, x, y);
			}
		});
	}

	@Test
	public void heroStopsAtTheWallAndTheViewAtTheMapEdge() throws Exception {
		put(60, 496);
		hold('4', 1500);
		int[] a = read();
		hold('4', 500);
		int[] b = read();
		assertEquals("stopped", a[2], b[2]);
		// 23 - 7 = 16, so the hero's left edge rests on the first tile boundary.
		assertEquals("left edge (x - 7) snapped to the wall", 23, b[2]);
		assertEquals(0, b[4]);
		hold('8', 1800);
		assertEquals("bottom edge snapped to the tile above the wall row", 543, read()[3]);
	}

	@Test
	public void walkingThroughAnExitLeadsAfterTheFadeToTheNextMapAtItsEntrance() throws Exception {
		put(280, 216); // beside the east exit, rows 12-14
		hold('6', 800);
		// Polls up to 50 times, 100 ms apart, until map 7 is loaded and no panel is busy.
		for (int i = 0; i < 50 && (read()[1] != 7 || v[6] != 0); i++) {
			Thread.sleep(100);
		}
		assertEquals(7, read()[1]);
		assertEquals(0, v[6]);
		assertEquals("beside entrance " + InventoryPanel.doorId, 1, v[7]);
	}
}
