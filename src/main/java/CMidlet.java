/*
 * Creates the game canvas and starts its thread only on the first startApp, then shows it on every
 * start; exit stops the music before reporting the MIDlet destroyed.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** 麻辣西游 的 MIDlet：创建 GameCanvas 并显示 */
public class CMidlet extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		// The null check stops a resumed MIDlet from building a second canvas and thread.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stopMusic();
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public void openLink(String url) {
		try {
			platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
}
