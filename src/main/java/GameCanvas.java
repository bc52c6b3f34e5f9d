/*
 * Owns the game's subsystems and drives them from run(): each pass repaints synchronously, updates
 * background music, then sleeps for the rest of an 80 ms frame, never less than 10 ms. The static
 * state byte picks which object paints and which receives keys. setState swaps between the title
 * menu object and the scene, releasing one side's resources and building the other. Entering a
 * scene is spread over paint calls through the loading counter: one frame initializes behind a
 * loading background, the next resets and updates, and keys are ignored throughout. The static
 * current reference lets static methods reach the live canvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import engine.ui.text.TextRenderer;
import game.engine.Sprite;

/**
 * 游戏画布：持有各游戏对象，以固定帧率推进并重绘，按 state 分发绘制与按键。
 * state 2 = 标题菜单 (MenuScreen)，3 = 游戏中 (InventoryPanel)，4 = 计费页 (InventoryPanel.drawMenu)。
 */
public class GameCanvas extends Canvas implements Runnable {

	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int cellSize = 16;
	/**
	 * Shared generator; applyShake draws its jitter from it.
	 */
	public static Random random = new Random();
	public static Font font = Font.getDefaultFont();
	public static String midName = "0.mid";
	public static boolean musicReady = false;
	/** 本游戏消费上限（元），0 为不显示 */
	public static int musicVolume = 0;
	/** [1] = 更多游戏的网址 */
	public static String[] configStrings = { "麻辣西游", "localhost" };
	public static byte state = 2;
	private static Image[] softKeys;
	/**
	 * Set by the constructor, and setState dereferences it, so a canvas must exist before any
	 * setState call.
	 */
	static GameCanvas current;
	private static final int FRAME_MS = 80;

	public HeroBag hud;
	public InventoryPanel gameScene;
	public ScriptRunner menuScreen;
	public Monster panelBar;
	public Building itemList;
	public Effect topBar;
	public Sprite buttonBar;
	public Shadow infoBar;
	public Placement gameEngine;
	public TextRenderer textRenderer;
	public DialogManager engine;
	/** 标题画面 */
	MenuScreen title;

	public Image background;
	public int bgRed = 255, bgGreen = 255, bgBlue = 255;
	/** 为 true 时主菜单含“更多游戏” */
	public boolean moreGamesOn = true;
	public String infoText = "麻辣西游#r#r唐僧师徒西行路上，悟空带着八戒、沙僧一路降妖。#r#r版本 1.0";
	public String moreGamesUrl = "http://localhost/";

	private CMidlet midlet;
	/** 进入场景的载入步骤，0 = 未在载入 */
	int loading;
	/**
	 * Frames of screen shake still to apply; applyShake counts it down by one per call.
	 */
	private int shakeTime;
	private Player player;
	/**
	 * Tune the current player was created for; null after stopMusic, so the next playMusic with
	 * music enabled builds a new player.
	 */
	private String playing;

	public GameCanvas(CMidlet midlet) {
		setFullScreenMode(true);
		current = this;
		this.midlet = midlet;
		// drawSoftKeys indexes softKeys, so the images must be loaded before the first paint that
		// shows soft keys.
		loadSoftKeys("soft_0", "soft_1");
		background = GameMath.loadDatImage("logo");
		textRenderer = new TextRenderer();
		hud = new HeroBag(this);
		itemList = new Building(true, this);
		panelBar = new Monster(true, this);
		topBar = new Effect(true, this);
		topBar.prepare(30);
		buttonBar = new Sprite(true);
		infoBar = new Shadow(0, 0, screenWidth, screenHeight, this);
		gameEngine = new Placement(screenWidth, screenHeight, cellSize, false, this);
		gameScene = new InventoryPanel(this);
		menuScreen = new ScriptRunner(this);
		engine = new DialogManager();
		title = new MenuScreen();
		title.init(this, midlet);
	}

	public static void loadSoftKeys(String left, String right) {
		softKeys = new Image[] { GameMath.loadDatImage(left), GameMath.loadDatImage(right) };
	}

	/** 软键标签：图片为 7 个标签的竖条，left/right 为标签序号，-1 不画 */
	public static void drawSoftKeys(Graphics g, byte left, byte right, int color) {
		// A color of 0 picks the second image and any other value the first. Labels are stacked
		// vertically, so h is one label's height. Example: a 56-pixel-tall strip gives h = 8, and
		// label 2 is drawn 16 pixels higher, so the clip window shows image rows 16 to 23.
		Image img = softKeys[color == 0 ? 1 : 0];
		int w = img.getWidth();
		int h = img.getHeight() / 7;
		if (left >= 0) {
			g.setClip(0, screenHeight - h, w, h);
			g.drawImage(img, 0, screenHeight - h - left * h, 0);
		}
		if (right >= 0) {
			g.setClip(screenWidth - w, screenHeight - h, w, h);
			g.drawImage(img, screenWidth - w, screenHeight - h - right * h, 0);
		}
		// Restores the full-screen clip so later drawing is not confined to the bottom corners.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** 2 = 回到标题菜单，3 = 载入当前场景（从菜单进入时先初始化），其余只切换分发 */
	public static void setState(byte s) {
		GameCanvas c = current;
		if (s == 3) {
			// From the title, the title is freed, tiles load, and loading = 1 makes paint run
			// initialize first. From any other state, loading = 2 skips initialize and only resets
			// and updates the scene.
			if (state == 2) {
				c.title.releaseResources();
				c.title = null;
				c.gameScene.loadTileImage();
				c.loading = 1;
			} else {
				c.loading = 2;
			}
		} else if (s == 2 && state != 2) {
			c.gameScene.releaseArrays();
			c.title = new MenuScreen();
			c.title.init(c, c.midlet);
		}
		// Assigned after the branches, because they test the previous state.
		state = s;
	}

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			repaint();
			// serviceRepaints blocks until paint returns, so the measured frame time includes
			// painting.
			serviceRepaints();
			playMusic();
			// Example: a 30 ms frame waits 50 ms; a 75 ms frame gives 5, which is raised to 10. An
			// interrupt ends the loop and the thread.
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		if (state == 2) {
			title.paint(g);
		} else if (loading > 0) {
			gameScene.drawBackground(g, loading, 3);
			if (loading == 1) {
				// The slow initialize runs after the loading background has been drawn, so the
				// screen shows it during the work. The next repaint then performs the second step.
				gameScene.initialize();
				loading = 2;
			} else {
				gameScene.clearState();
				hud.reset();
				gameScene.update();
				InventoryPanel.busy = 0;
				// While loading is above 0, the state 3 and 4 branches are skipped, so gameplay
				// drawing starts on the frame after this.
				loading = 0;
			}
		} else if (state == 3) {
			gameScene.paint(g);
		} else if (state == 4) {
			gameScene.drawMenu(g);
		}
	}

	/** 数字键、*、# 与软键原样传递，其余按游戏动作 */
	private int mapKey(int keyCode) {
		// Handlers receive a mix of raw key codes and Canvas game-action constants, depending on
		// which key was pressed.
		if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#' || keyCode == GameMath.KEY_SOFT_LEFT || keyCode == GameMath.KEY_SOFT_RIGHT) {
			return keyCode;
		}
		return getGameAction(keyCode);
	}

	protected void keyPressed(int keyCode) {
		// Presses made during loading are dropped, not queued.
		if (loading > 0) {
			return;
		}
		int key = mapKey(keyCode);
		if (state == 2) {
			title.handleKey(key);
		} else if (state == 3) {
			gameScene.handleKeyPressed(key);
		} else if (state == 4) {
			gameScene.handleKey4(key);
		}
	}

	protected void keyReleased(int keyCode) {
		// Releases and repeats reach only the in-game state; states 2 and 4 never see them.
		if (state == 3 && loading == 0) {
			gameScene.forwardKeyRelease(mapKey(keyCode));
		}
	}

	protected void keyRepeated(int keyCode) {
		if (state == 3 && loading == 0) {
			gameScene.onKeyRepeat(mapKey(keyCode));
		}
	}

	public void startShake(int frames) {
		shakeTime = frames;
	}

	public void applyShake(Graphics g) {
		if (shakeTime > 0) {
			shakeTime--;
			// nextInt() can be negative, so each offset lies between -3 and 3 pixels and applies
			// to everything drawn afterwards on g.
			g.translate(random.nextInt() % 4, random.nextInt() % 4);
		}
	}

	/** 按 midName 播放背景音乐，midName 改变时换曲 */
	private void playMusic() {
		// Stopping on each frame while disabled also clears playing, so re-enabling restarts the
		// current tune.
		if (!musicReady) {
			stopMusic();
		} else if (!midName.equals(playing)) {
			stopMusic();
			// Recorded before the player is created, so a tune that fails to load is not retried
			// every frame. It is retried only when midName changes or music is toggled.
			playing = midName;
			try {
				player = Manager.createPlayer(getClass().getResourceAsStream("/" + midName), "audio/midi");
				// A loop count of -1 repeats the tune indefinitely.
				player.setLoopCount(-1);
				player.start();
			} catch (Exception e) {
				System.out.println("Music " + midName + " Error:" + e.toString());
			}
		}
	}

	public void stopMusic() {
		playing = null;
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
