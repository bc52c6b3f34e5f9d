/** Starts CMidlet once in MicroEmulator (headless, in-memory record store) and presses keys on its canvas. */
public class Emulator {

	static synchronized GameCanvas start() throws Exception {
		if (GameCanvas.current == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "CMidlet" });
			long end = System.currentTimeMillis() + 20000;
			while (GameCanvas.current == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		}
		return GameCanvas.current;
	}

	/** Presses and releases a key, then lets a few frames run. */
	static void press(final int key) throws Exception {
		javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				GameCanvas.current.keyPressed(key);
				GameCanvas.current.keyReleased(key);
			}
		});
		Thread.sleep(300);
	}
}
