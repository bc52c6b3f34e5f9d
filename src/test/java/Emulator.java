import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts CMidlet once in MicroEmulator (headless, 240x320, in-memory record store) and runs test steps on its
 * event thread, in turn with the game's own paint and keys.
 */
public class Emulator {

	static synchronized GameCanvas start() throws Exception {
		// The emulator is started only once per JVM; later calls reuse the canvas of the running
		// game.
		if (GameCanvas.current == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "CMidlet" });
			// Waits at most 20 s for the canvas to appear, and then returns it even if it is still
			// null.
			long end = System.currentTimeMillis() + 20000;
			while (GameCanvas.current == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		}
		return GameCanvas.current;
	}

	/** Runs the step on the event thread and waits for it; an error in the step fails the test. */
	static void onCanvas(final Runnable step) throws Exception {
		// One-element arrays let the anonymous step hand its result back, since it can only
		// capture final locals.
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				try {
					step.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				// The 10 s timeout only re-checks the flag; the loop keeps waiting until the step
				// has run.
				done.wait(10000);
			}
		}
		// Errors, such as failed JUnit asserts, are rethrown as they are; other throwables are
		// wrapped so the test still fails.
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		} else if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	/** Starts a new game the way the title's "new game" does, and waits until map 0 is loaded. */
	static GameCanvas newGame() throws Exception {
		final GameCanvas c = start();
		onCanvas(new Runnable() {
			public void run() {
				InventoryPanel.reloadPending = true;
				ItemManager.resetRecord((byte) 1);
				GameCanvas.setState((byte) 3);
			}
		});
		long end = System.currentTimeMillis() + 20000;
		// Returns after 20 s even if loading never reached 0.
		while ((c.loading != 0 || GameCanvas.state != 3) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return c;
	}

	/** A new game, then the help script closed as a player does: 5 pages its text, 0 closes the portrait dialog. */
	static GameCanvas play() throws Exception {
		GameCanvas c = newGame();
		Thread.sleep(1000);
		// At most 12 presses, alternating 5 and 0, stopping as soon as the script no longer waits.
		for (int i = 0; i < 12 && c.menuScreen.waiting; i++) {
			press(i % 2 == 0 ? '5' : '0');
		}
		return c;
	}

	/** Presses and releases a key, then lets a few frames run. */
	static void press(final int key) throws Exception {
		onCanvas(new Runnable() {
			public void run() {
				GameCanvas.current.keyPressed(key);
				GameCanvas.current.keyReleased(key);
			}
		});
		// The sleep runs outside the event thread, so the game's frames can run in between.
		Thread.sleep(300);
	}
}
