import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {

	/**
	 * Used two ways: as the step counter of the logo splash in scene 0, and as the cursor into
	 * menuKeys in scene 3.
	 */
	private int selectedIndex = 0;

	/** 开场 logo 图片缓存 */
	private Image splashImage = null;
	/** 声音权限页面图片缓存 */
	private Image[] soundImages;
	/** UI 图片缓存 */
	private Image[] uiImages;
	/** 为 true 时开场 logo 结束后进入版权声明页 */
	private boolean showCopyright = false;
	/** 为 true 时声音选择后进入片头动画 */
	private boolean playIntro = false;
	/** 菜单项数组（按索引顺序） */
	private byte[] menuKeys;
	/** 是否有存档 */
	private boolean hasSave = false;
	/** 片头动画实例 */
	SpriteAnimation introAnim;
	/**
	 * 0 shows the entry list and 1 shows the chosen entry's paged text; it keeps its value between
	 * visits to scene 5.
	 */
	private byte subState = 0;
	/**
	 * Index into InventoryPanel.entries; handleEntryListKey wraps it at both ends.
	 */
	private byte selectedItem = 0;
	Image menuIcon = null;

	/**
	 * Current scene code. paint draws 0–11, 13 and 14, and handleKey reacts in 0–7, 9, 10 and 14,
	 * so keys are ignored during the intro (8).
	 */
	private byte sceneState = 0;
	/**
	 * Advanced once per paint; it times the splash steps and drives the bobbing animations.
	 */
	private int frameCount = 0;

	/**
	 * Item codes stored in menuKeys and matched in handleMainMenuKey; their order in menuKeys sets
	 * the on-screen order, and codes with no case there do nothing when chosen.
	 */
	private final byte menuItem0 = 0;
	private final byte menuItem1 = 1;
	private final byte menuItem2 = 2;
	private final byte menuItem3 = 3;
	private final byte menuSettings = 4;
	private final byte menuEntryList = 5;
	private final byte menuInfo = 6;
	private final byte menuMoreGames = 7;
	private final byte menuItem8 = 8;
	private final byte menuContinue = 9;
	private final byte menuNewGame = 10;
	private final byte menuItem11 = 11;
	private final byte menuExit = 12;
	private final byte menuItem13 = 13;
	private final byte menuItem14 = 14;

	private GameCanvas game;
	private CMidlet midlet;

	/** 游戏首次启动标志，用于决定从开场还是主菜单开始 */
	private static boolean firstInstance = true;

	// ─── 生命周期 ───

	public void init(GameCanvas game, CMidlet midlet) {
		this.game = game;
		this.midlet = midlet;
		selectedIndex = 0;
		splashImage = null;
		// 加载 UI 图片
		uiImages = new Image[17];
		// Slots are fixed and are read elsewhere by number (6 is the menu box corner, 7 and 8 are
		// the icon strips used by drawIcons, 9 is the menu background), so reordering these loads
		// breaks those draws.
		uiImages[0] = GameMath.loadDatImage("UI_1");   // 框角
		uiImages[1] = GameMath.loadDatImage("UI_3");   // 边框水平
		uiImages[2] = GameMath.loadDatImage("UI_4");   // 边框垂直
		uiImages[3] = GameMath.loadDatImage("UI_5");
		uiImages[4] = GameMath.loadDatImage("UI_6");
		uiImages[5] = GameMath.loadDatImage("UI_12");
		uiImages[6] = GameMath.loadDatImage("UI_42"); // 菜单框角
		uiImages[7] = GameMath.loadDatImage("UI_43"); // 图标条 1
		uiImages[8] = GameMath.loadDatImage("UI_44"); // 图标条 2
		uiImages[9] = GameMath.loadDatImage("Menu_0");  // 菜单背景
		uiImages[10] = GameMath.loadDatImage("Menu_1");
		uiImages[11] = GameMath.loadDatImage("Menu_2"); // 左右箭头
		uiImages[12] = GameMath.loadDatImage("Menu_3"); // 动态 1
		uiImages[13] = GameMath.loadDatImage("Menu_4"); // 动态 2
		uiImages[14] = GameMath.loadDatImage("Menu_5");
		uiImages[15] = GameMath.loadDatImage("Menu_6");
		uiImages[16] = GameMath.loadDatImage("Menu_7");
		// With more-games on, menuKeys has seven entries, matching the seven rows of itemIcons in
		// drawMainMenu; otherwise it has six, and drawMainMenu skips the more-games row.
		if (this.game.moreGamesOn) {
			menuKeys = new byte[]{menuNewGame, menuContinue, menuMoreGames,menuSettings,menuEntryList, menuInfo,menuExit};
			this.menuIcon = GameMath.loadDatImage("Menu_8");
		} else {
			menuKeys = new byte[]{menuNewGame, menuContinue, menuSettings,menuEntryList, menuInfo,menuExit};
		}
		InventoryPanel.reloadPending = false;
		// A first value other than -1 in record 1 counts as an existing save. When returning to
		// the menu (scene 3), the cursor starts on Continue, which is index 1 in both layouts.
		if (ItemManager.readRecord(1, 1)[0] != -1) {
			hasSave = true;
			if (sceneState == 3) {
				selectedIndex = 1;
			}
		} else {
			hasSave = false;
		}
		if (sceneState == 0) {
			onLoad();
		}
		// Names the music file for the canvas to play while this screen is active.
		game.midName = "0.mid";
	}

	/**
	 * Drops every reference so the images can be collected; after this, game is null, so init must
	 * run again before paint or handleKey.
	 */
	public void releaseResources() {
		game = null;
		midlet = null;
		if (soundImages != null) {
			for (int i = 0; i < soundImages.length; i++) {
				if (soundImages[i] != null) soundImages[i] = null;
			}
			soundImages = null;
		}
		if (uiImages != null) {
			for (int i = 0; i < uiImages.length; i++) {
				if (uiImages[i] != null) uiImages[i] = null;
			}
			uiImages = null;
		}
		splashImage = null;
		menuKeys = null;
		if (menuIcon != null) menuIcon = null;
	}

	public void onLoad() {
	}

	public void onHide() {
	}

	// ─── 开机 Logo ───

	private void drawLogoSplash(Graphics g) {
		// Each splash step lasts 46 frames: frames 0–45 show step 0, and at frameCount 46 the
		// counter resets and selectedIndex moves to step 1. Nulling the images here means a
		// finished step cannot be shown again.
		if (frameCount > 45) {
			frameCount = 0;
			selectedIndex++;
			splashImage = null;
			game.background = null;
		}
		switch (selectedIndex) {
		case 0:
			g.setColor(game.bgRed, game.bgGreen, game.bgBlue);
			g.fillRect(0, 0, game.screenWidth, game.screenHeight);
			// Step 0 needs game.background to be loaded by the canvas beforehand; it is centered
			// on the canvas background colour.
			g.drawImage(game.background,
					(game.screenWidth - game.background.getWidth()) / 2,
					(game.screenHeight - game.background.getHeight()) / 2,
					0);
			break;
		case 1:
			if (splashImage == null) {
				splashImage = GameMath.loadDatImage("sphinx");
			}
			g.setColor(0);
			g.fillRect(0, 0, game.screenWidth, game.screenHeight);
			g.drawImage(splashImage,
					(game.screenWidth - splashImage.getWidth()) / 2,
					(game.screenHeight - splashImage.getHeight()) / 2,
					0);
			break;
		default:
			splashImage = null;
			game.background = null;
			selectedIndex = 0;
			sceneState = 1;
			if (showCopyright) {
				sceneState = 14;
			}
			game.textRenderer.reset();
			break;
		}
	}

	// ─── 声音权限页面 ───

	private void drawSound(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, game.screenWidth, game.screenHeight);
		// Loaded lazily on the first paint of the sound page and kept until releaseResources.
		if (soundImages == null) {
			soundImages = new Image[2];
			soundImages[0] = GameMath.loadDatImage("sound_0");
			soundImages[1] = GameMath.loadDatImage("sound_1");
		}
		// The first image sits with its bottom at the vertical center, and the second starts one
		// pixel below it.
		g.drawImage(soundImages[0],
				(game.screenWidth - soundImages[0].getWidth()) / 2,
				game.screenHeight / 2 - soundImages[0].getHeight(),
				0);
		g.drawImage(soundImages[1],
				(game.screenWidth - soundImages[1].getWidth()) / 2,
				game.screenHeight / 2 + 1,
				0);
		// The left and right soft keys here match handleKey scene 1, which turns music on or off
		// respectively.
		GameCanvas.drawSoftKeys(g, (byte) 2, (byte) 3, 0xffffff);
	}

	// ─── 主菜单背景 ───

	private void drawMenuBackground(Graphics g) {
		// Cycles 0,1,2,1 and changes every 2 frames (period 8); for example, frameCount 5 gives
		// 5/2=2, so the offset is 2.
		int wobble = 0;
		if (frameCount / 2 % 4 == 0) { wobble = 0; }
		else if (frameCount / 2 % 4 == 1) { wobble = 1; }
		else if (frameCount / 2 % 4 == 2) { wobble = 2; }
		else if (frameCount / 2 % 4 == 3) { wobble = 1; }

		// Cycles 0,1,2,3,2,1 and changes every 3 frames (period 18); for example, frameCount 10
		// gives 10/3=3, so the offset is 3.
		int scale = 0;
		if (frameCount / 3 % 6 == 0) { scale = 0; }
		else if (frameCount / 3 % 6 == 1) { scale = 1; }
		else if (frameCount / 3 % 6 == 2) { scale = 2; }
		else if (frameCount / 3 % 6 == 3) { scale = 3; }
		else if (frameCount / 3 % 6 == 4) { scale = 2; }
		else if (frameCount / 3 % 6 == 5) { scale = 1; }

		g.drawImage(uiImages[9], 0, 0, 0);
		// Layers 14 and 13 shift horizontally in opposite directions by scale, while 12 and 16 bob
		// with wobble and 15 moves against them; the fixed y positions assume the background's
		// layout.
		g.drawImage(uiImages[14], game.screenWidth / 2 - scale, 5, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(uiImages[12], game.screenWidth / 2, 10 + wobble, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(uiImages[13], game.screenWidth / 2 + scale, 56, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(uiImages[16], game.screenWidth / 2, 222 + wobble, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(uiImages[15], game.screenWidth / 2, 69 - wobble, Graphics.HCENTER | Graphics.TOP);
	}

	private void drawPressAnyKey(Graphics g) {
		drawMenuBackground(g);
		g.drawImage(uiImages[10], game.screenWidth / 2,
				game.screenHeight - 1 - uiImages[10].getHeight(),
				Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		// The prompt is skipped on every frame whose count is a multiple of 5, which makes it
		// blink.
		if (frameCount % 5 != 0) {
			engine.ui.text.TextRenderer.drawText(g, "按任意键开始", game.screenWidth / 2,
					game.screenHeight - 50, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// ─── 主菜单 ───

	private void drawMainMenu(Graphics g) {
		drawMenuBackground(g);
		g.drawImage(uiImages[10], game.screenWidth / 2,
				game.screenHeight - 1 - uiImages[10].getHeight(),
				Graphics.HCENTER | Graphics.TOP);
		// 按 selectedIndex 取当前菜单项的图标帧索引，-1 表示改用 Menu_8 图片
		int[][] itemIcons = new int[][]{
			{0, 1, 2, 3},  // 开始新游戏
			{4, 5, 2, 3},  // 继续游戏
			{-1},          // 更多游戏
			{6, 7},        // 声音设置
			{10, 11},      // 条目列表页
			{8, 9},        // 文本信息页
			{12, 13}       // 退出
		};

		// The box is two corner images wide and centered: the left corner starts one corner width
		// left of the screen center, and mirrored copies fill the right half.
		int boxWidth = uiImages[6].getWidth();
		int boxX = game.screenWidth / 2 - boxWidth;

		// 底部菜单项名称行
		int itemY = game.screenHeight - 50;
		int edgeH = uiImages[6].getHeight();

		// 绘制菜单框的四个角
		g.drawImage(uiImages[6], boxX, itemY, 0);
		// The same corner image is drawn with GameMath.drawImage modes 1, 2 and 3 for the other
		// three corners, and the bottom row sits one corner height lower.
		GameMath.drawImage(uiImages[6], g, 1, boxX, itemY + edgeH);
		GameMath.drawImage(uiImages[6], g, 2, boxX + uiImages[6].getWidth(), itemY);
		GameMath.drawImage(uiImages[6], g, 3, boxX + uiImages[6].getWidth(), itemY + edgeH);

		// 绘制菜单图标；无“更多游戏”项时，其后各项的图标后移一位
		int icon = menuKeys.length == itemIcons.length || selectedIndex < 2 ? selectedIndex : selectedIndex + 1;
		if (itemIcons[icon][0] == -1) {
			// 更多游戏项使用 Menu_8 图片
			g.drawImage(menuIcon, game.screenWidth / 2, itemY + 2,
					Graphics.HCENTER | Graphics.TOP);
		} else {
			drawIcons(g, game.screenWidth / 2, itemY + 2, itemIcons[icon], 0);
		}

	// 绘制框内的向外箭头
		int arrowWobble = 0;
		// Same 0,1,2,1 cycle as the background, so the left arrow moves right while its mirrored
		// copy on the right moves left, both pointing outward.
		if (frameCount / 2 % 4 == 0)      arrowWobble = 0;
		else if (frameCount / 2 % 4 == 1) arrowWobble = 1;
		else if (frameCount / 2 % 4 == 2) arrowWobble = 2;
		else if (frameCount / 2 % 4 == 3) arrowWobble = 1;
		g.drawImage(uiImages[11], boxX + arrowWobble, itemY + 1, 0);
		GameMath.drawImage(uiImages[11], g, 2, boxX + uiImages[6].getWidth() * 2 - uiImages[11].getWidth() - arrowWobble, itemY + 1);
	}

	private void handleMainMenuKey(int keyCode) {
		// 左
		if (keyCode == '4' || keyCode == Canvas.LEFT) {
			// Moving left from index 0 wraps to the last item.
			selectedIndex = (--selectedIndex < 0) ? menuKeys.length - 1 : selectedIndex;
		} else if (keyCode == '6' || keyCode == Canvas.RIGHT) {
			// Moving right from the last item wraps to index 0.
			selectedIndex = (++selectedIndex > menuKeys.length - 1) ? 0 : selectedIndex;
		} else if (keyCode == '5' || keyCode == Canvas.FIRE || keyCode == GameMath.KEY_SOFT_LEFT) {
			// Dispatches on the item code stored at the cursor, not on the cursor itself, so both
			// menu layouts share these cases.
			switch (menuKeys[selectedIndex]) {
			case menuSettings:
				sceneState = 4;
				break;
			case menuEntryList:
				sceneState = 5;
				game.textRenderer.reset();
				break;
			case menuInfo:
				sceneState = 6;
				game.textRenderer.reset();
				break;
			case menuMoreGames:
				sceneState = 7;
				break;
			// With a save, reloadPending tells the game to restore it; without one, the no-save
			// page is shown instead.
			case menuContinue:
				if (hasSave) {
					InventoryPanel.reloadPending = true;
					GameCanvas.setState((byte) 3);
				} else {
					sceneState = 9;
				}
				break;
			case menuNewGame:
				// New Game goes through the confirmation page, because confirming resets the save
				// record.
				sceneState = 10;
				break;
			case menuExit:
				this.midlet.exit();
				break;
			}
		}
	}

	// ─── 通用 UI 组件 ───

	private void fillBackground(Graphics g, int screenX, int screenY, int width, int height) {
		// Fills the whole screen with the teal backdrop shared by the framed pages.
		g.setColor(26, 110, 104);
		g.fillRect(0, 0, game.screenWidth, game.screenHeight);
	}

	/**
	 * Draws corners from slot 0, tiles edges from slots 1 and 2 under clips, then fills the
	 * interior last, inset by half a corner, so the fill covers the inner half of the border
	 * pieces.
	 */
	public void drawFrame(Graphics g, int x, int y, int width, int height) {
		GameMath.drawImage(uiImages[0], g, 0, x, y);
		GameMath.drawImage(uiImages[0], g, 1, x, y + height - uiImages[0].getHeight());
		GameMath.drawImage(uiImages[0], g, 2, x + width - uiImages[0].getWidth(), y);
		GameMath.drawImage(uiImages[0], g, 3, x + width - uiImages[0].getWidth(), y + height - uiImages[0].getHeight());

		// Clips the top and bottom edge tiles to the span between the corners so the last tile
		// cannot spill over a corner.
		g.setClip(x + uiImages[0].getWidth(), y, width - (uiImages[0].getWidth() << 1), height);
		for (int i = 0; i < width - (uiImages[0].getWidth() << 1) / uiImages[1].getWidth(); i++) {
			g.drawImage(uiImages[1], x + uiImages[0].getWidth() + i * uiImages[1].getWidth(), y, 0);
			GameMath.drawImage(uiImages[1], g, 1, x + uiImages[0].getWidth() + i * uiImages[1].getWidth(), y + height - uiImages[1].getHeight());
		}

		// Clips the side tiles to the span between the top and bottom corners.
		g.setClip(x, y + uiImages[0].getHeight(), width, height - (uiImages[0].getHeight() << 1));
		for (int i = 0; i < width - (uiImages[0].getWidth() << 1) / uiImages[1].getWidth(); i++) {
			g.drawImage(uiImages[2], x, y + uiImages[0].getHeight() + i * uiImages[2].getHeight(), 0);
			GameMath.drawImage(uiImages[2], g, 2, x + width - uiImages[2].getWidth(), y + uiImages[0].getHeight() + i * uiImages[2].getHeight());
		}

		g.setClip(x + uiImages[0].getWidth() / 2, y + uiImages[0].getHeight() / 2, width - uiImages[0].getWidth(), height - uiImages[0].getHeight());
		g.setColor(0x548645);
		g.fillRect(x + uiImages[0].getWidth() / 2, y + uiImages[0].getHeight() / 2, width - uiImages[0].getWidth(), height - uiImages[0].getHeight());
		// Restores the full-screen clip so later drawing is not cut off.
		g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
	}

	/**
	 * 从图标条中按帧索引绘制一行 17x17 的图标
	 * @param x          中心 x
	 * @param y          y（top 对齐）
	 * @param frames     图标帧索引数组
	 * @param uiImageIdx 0=UI_43, 1=UI_44
	 */
	private void drawIcons(Graphics g, int x, int y, int[] frames, int uiImageIdx) {
		// A first frame of -1 draws nothing; drawMainMenu uses it to mark the more-games item.
		if (frames[0] == -1) return;

		// Centers the row; for example, four frames at x=120 give 120-68/2=86.
		int startX = x - frames.length * 17 / 2;
		for (int i = 0; i < frames.length; i++) {
			// Clips to one 17-pixel cell and shifts the strip left by frame×17 so that only that
			// frame shows; frame 3 in cell 0 draws the strip at startX-51.
			g.setClip(startX + i * 17, y, 17, 17);
			if (uiImageIdx == 0) {
				g.drawImage(this.uiImages[7], startX + i * 17 - frames[i] * 17, y, 0);
			} else if (uiImageIdx == 1) {
				g.drawImage(this.uiImages[8], startX + i * 17 - frames[i] * 17, y, 0);
			}
		}
		// Restores the full-screen clip left narrowed by the loop.
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
	}

	// ─── 更多游戏 ───

	private void drawMoreGames(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, game.screenWidth, game.screenHeight);
		g.setColor(0xffffff);
		g.drawString("更多游戏", game.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
		// The address shown comes from configStrings[1], while the link opened in handleKey scene
		// 7 is game.moreGamesUrl.
		g.drawString("请访问：" + GameCanvas.configStrings[1],
				game.screenWidth / 2, game.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
		g.drawLine(game.screenWidth / 2 - 40, 30, game.screenWidth / 2 + 40, 30);
		GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0xffffff);
	}

	// ─── 设置页面 ───

	private void drawSettings(Graphics g) {
		fillBackground(g, 0, 0, game.screenWidth, game.screenHeight);
		drawFrame(g, 16, 16, game.screenWidth - 32, game.screenHeight - 32);
		// The third icon shows frame 8 when music is off and frame 18 when it is on; handleKey
		// scene 4 toggles the flag with the left soft key.
		if (!GameCanvas.musicReady) {
			drawIcons(g, game.screenWidth / 2, game.screenHeight / 2, new int[]{6, 7, 8}, 0);
		} else {
			drawIcons(g, game.screenWidth / 2, game.screenHeight / 2, new int[]{6, 7, 18}, 0);
		}
		GameCanvas.drawSoftKeys(g, (byte) 6, (byte) 1, 0);
	}

	// ─── 条目列表页面 ───

	private void drawEntryList(Graphics g) {
		fillBackground(g, 0, 0, game.screenWidth, game.screenHeight);
		drawFrame(g, 16, 16, game.screenWidth - 32, game.screenHeight - 32);
		int x = 20;
		int y = 20;
		int w = game.screenWidth - 40;
		int h = game.screenHeight - 40;
		switch (this.subState) {
		case 0:
			g.setColor(0xffffff);
			drawIcons(g, game.screenWidth / 2, y + 2, new int[]{10, 11}, 0);
			// Each entry is a {title, body} pair; titles are drawn centered, 30 pixels apart,
			// starting at y+50.
			for (int i = 0; i < InventoryPanel.entries.length; i++) {
				g.setClip(0, 0, game.screenWidth, game.screenHeight);
				engine.ui.text.TextRenderer.drawText(g, InventoryPanel.entries[i][0],
						game.screenWidth / 2, y + 50 + i * 30,
						0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
				// The arrow sits 20 pixels left of the selected title's left edge, which is found
				// from the font's width of that title.
				if (selectedItem == i) {
					engine.ui.text.TextRenderer.drawArrow(g,
							game.screenWidth / 2 - game.font.stringWidth(InventoryPanel.entries[i][0]) / 2 - 20,
							y + 53 + i * 30, 0x442A49, 0xffffff, 5);
				}
			}
			GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0);
			break;
		case 1:
			g.setColor(0xffffff);
			g.drawString(InventoryPanel.entries[this.selectedItem][0],
					game.screenWidth / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
			// needsText gates setText, so layout runs once after each reset instead of on every
			// frame.
			if (game.textRenderer.needsText()) {
				// The page height is rounded down to whole lines; for example, h=280 with 20-pixel
				// lines gives (230/20)×20=220.
				game.textRenderer.setText(InventoryPanel.entries[this.selectedItem][1],
						w - 20,
						(h - 50) / game.textRenderer.getLineHeight() * game.textRenderer.getLineHeight(),
						false, 0, 0xffffff);
			}
			game.textRenderer.draw(g, x + 10, y + 30);
			// The page counter appears only when the text runs past one page.
			if (game.textRenderer.getPageCount() > 1) {
				g.drawString(game.textRenderer.getPageIndex() + " / " + game.textRenderer.getPageCount(),
						game.screenWidth / 2, y + h - 25, Graphics.HCENTER | Graphics.TOP);
				GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
				break;
			}
			GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
			break;
		}
	}

	/**
	 * In the list, up and left both move back and down and right both move forward, wrapping at
	 * either end; in detail view, up and down turn pages.
	 */
	public void handleEntryListKey(int keyCode) {
		switch (this.subState) {
		case 0:
			if (keyCode == '2' || keyCode == Canvas.UP || keyCode == '4' || keyCode == Canvas.LEFT) {
				this.selectedItem = (byte)((--this.selectedItem < 0) ? InventoryPanel.entries.length - 1 : this.selectedItem);
			} else if (keyCode == '8' || keyCode == Canvas.DOWN || keyCode == '6' || keyCode == Canvas.RIGHT) {
				this.selectedItem = (byte)((++this.selectedItem > InventoryPanel.entries.length - 1) ? 0 : this.selectedItem);
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				// Resets before leaving so the next text page lays out fresh.
				game.textRenderer.reset();
				sceneState = 3;
			} else if (keyCode == '5' || keyCode == Canvas.FIRE || keyCode == GameMath.KEY_SOFT_LEFT) {
				this.subState = 1;
				// The reset makes drawEntryList lay out the chosen entry's body on its next paint.
				game.textRenderer.reset();
			}
			break;
		case 1:
			if (keyCode == '2' || keyCode == Canvas.UP) {
				game.textRenderer.prevPage();
			} else if (keyCode == '8' || keyCode == Canvas.DOWN) {
				game.textRenderer.nextPage();
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				game.textRenderer.reset();
				// Back to the list; the reset lets the next entry be laid out.
				this.subState = 0;
			}
			break;
		}
	}

	// ─── 文本信息页面 ───

	private void drawInfoText(Graphics g) {
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		fillBackground(g, 0, 0, game.screenWidth, game.screenHeight);
		drawFrame(g, 16, 16, game.screenWidth - 32, game.screenHeight - 32);
		g.setColor(0xffffff);
		int x = 20;
		int y = 20;
		int w = game.screenWidth - 40;
		int h = game.screenHeight - 40;

		drawIcons(g, game.screenWidth / 2, y + 2, new int[]{8, 9}, 0);
		// Same lay-out-once pattern as the entry detail, using game.infoText; handleMainMenuKey
		// resets the renderer on entry.
		if (game.textRenderer.needsText()) {
			game.textRenderer.setText(game.infoText, w - 20,
					(h - 50) / game.textRenderer.getLineHeight() * game.textRenderer.getLineHeight(),
					false, 0, 0xffffff);
		}
		game.textRenderer.draw(g, x + 10, y + 30);
		if (game.textRenderer.getPageCount() > 1) {
			g.drawString(game.textRenderer.getPageIndex() + " / " + game.textRenderer.getPageCount(),
					game.screenWidth / 2, y + h - 25, Graphics.HCENTER | Graphics.TOP);
		}
		GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
	}

	// ─── 片头动画 ───

	private void drawIntroAnimation(Graphics g) {
		// Draws nothing until introAnim has been set.
		if (introAnim != null) {
			int cx = game.screenWidth / 2;
			int cy = game.screenHeight / 2;
			introAnim.draw(g, cx, cy);

			// Until frame 130, black bands cover the rows above y=81 and from y=235 down,
			// letterboxing the animation.
			if (introAnim.getCurrentFrame() < 130) {
				g.setColor(0);
				g.fillRect(0, 0, game.screenWidth, 81);
				g.fillRect(0, 235, game.screenWidth, game.screenHeight - 235);
			}

			// When advanceFrame returns true, the screen shakes and the flow moves on to
			// press-any-key.
			if (introAnim.advanceFrame()) {
				game.startShake(1);
				sceneState = 2;
			}
		}
	}

	// ─── 新游戏确认页面 ───

	private void drawNewGame(Graphics g) {
		// handleKey scene 10 confirms with the left soft key and cancels with the right.
		fillBackground(g, 0, 0, game.screenWidth, game.screenHeight);
		drawFrame(g, 16, 16, game.screenWidth - 32, game.screenHeight - 32);
		engine.ui.text.TextRenderer.drawText(g, "开始新游戏", game.screenWidth / 2,
				game.screenHeight / 2 - 30, 0xB4A77D, 0x231B12, Graphics.HCENTER | Graphics.TOP);
		engine.ui.text.TextRenderer.drawText(g, "会覆盖之前存档", game.screenWidth / 2,
				game.screenHeight / 2, 0xB4A77D, 0x231B12, Graphics.HCENTER | Graphics.TOP);
		GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0);
	}

	// ─── 空壳页面 ───

	private void drawEmpty(Graphics g) {
	}

	/**
	 * Drawn for scene 11 and paints nothing.
	 */
	private void drawPlaceholder(Graphics g) {
	}

	/**
	 * Reached from Continue when no save exists; only the right soft key leaves it.
	 */
	private void drawNoSave(Graphics g) {
		fillBackground(g, 0, 0, game.screenWidth, game.screenHeight);
		drawFrame(g, 16, 16, game.screenWidth - 32, game.screenHeight - 32);
		engine.ui.text.TextRenderer.drawText(g, "无存档", game.screenWidth / 2,
				game.screenHeight / 2 - 30, 0xB4A77D, 0x231B12, Graphics.HCENTER | Graphics.TOP);
		GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
	}

	// ─── 按键分发 ───

	public void handleKey(int keyCode) {
		switch (sceneState) {
		case 0:
			// Logo 页面任意键跳过
			frameCount = 0;
			selectedIndex++;
			splashImage = null;
			break;
		case 1:
			// 声音权限页面
			if (keyCode == GameMath.KEY_SOFT_LEFT) {
				// Both soft keys move on, and they differ only in whether music is enabled.
				GameCanvas.musicReady = true;
				sceneState = 2;
				if (playIntro) {
					sceneState = 8;
				}
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				GameCanvas.musicReady = false;
				sceneState = 2;
				if (playIntro) {
					sceneState = 8;
				}
			}
			break;
		case 2:
			// "按任意键开始"页面
			sceneState = 3;
			selectedIndex = 0;
			if (hasSave) selectedIndex = 1;
			if (playIntro) onHide();
			break;
		case 3:
			// 主菜单
			handleMainMenuKey(keyCode);
			break;
		case 4:
			// 设置页面
			if (keyCode == GameMath.KEY_SOFT_LEFT) {
				GameCanvas.musicReady = !GameCanvas.musicReady;
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				sceneState = 3;
			}
			break;
		case 5:
			// 条目列表页面
			handleEntryListKey(keyCode);
			break;
		case 6:
			// 文本信息页面
			if (keyCode == '2' || keyCode == Canvas.UP) {
				game.textRenderer.prevPage();
			} else if (keyCode == '8' || keyCode == Canvas.DOWN) {
				game.textRenderer.nextPage();
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				sceneState = 3;
			}
			break;
		case 7:
			// 更多游戏页面
			if (keyCode == GameMath.KEY_SOFT_LEFT || keyCode == Canvas.FIRE || keyCode == '5') {
				// Opens the link, then exits the application.
				midlet.openLink(game.moreGamesUrl);
				midlet.exit();
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				sceneState = 3;
			}
			break;
		case 9:
			// 无存档页面
			if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				sceneState = 3;
			}
			break;
		case 10:
			// 开始新游戏确认
			if (keyCode == GameMath.KEY_SOFT_LEFT) {
				// Resets record 1, the slot init reads to detect a save, before starting the game.
				InventoryPanel.reloadPending = true;
				ItemManager.resetRecord(1);
				GameCanvas.setState((byte) 3);
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				sceneState = 3;
			}
			break;
		case 14:
			// 版权声明页面
			handleCopyrightKey(keyCode);
			break;
		}
	}

	public void onKeyIgnored(int keyCode) {
	}

	// ─── 绘制入口 ───

	public MenuScreen() {
		// firstInstance is static, so only the first MenuScreen plays the splash; later instances
		// start at the menu, which init also uses to preselect Continue. The constructor runs
		// before init, so sceneState is already set when init checks it.
		if (firstInstance) {
			sceneState = 0;
			firstInstance = false;
		} else {
			sceneState = 3;
		}
	}

	public void paint(Graphics g) {
		// Applies the shake offset before any scene draws, so every scene shakes together.
		game.applyShake(g);
		switch (sceneState) {
		case 0:
			drawLogoSplash(g);
			break;
		case 1:
			drawSound(g);
			break;
		case 2:
			drawPressAnyKey(g);
			break;
		case 3:
			drawMainMenu(g);
			break;
		case 4:
			drawSettings(g);
			break;
		case 5:
			drawEntryList(g);
			break;
		case 6:
			drawInfoText(g);
			break;
		case 7:
			drawMoreGames(g);
			break;
		case 8:
			drawIntroAnimation(g);
			break;
		case 9:
			drawNoSave(g);
			break;
		case 10:
			drawNewGame(g);
			break;
		case 11:
			drawPlaceholder(g);
			break;
		case 13:
			drawEmpty(g);
			break;
		case 14:
			drawCopyright(g);
			break;
		}
		// Incremented after every paint, whatever the scene; only the splash code resets it.
		frameCount++;
	}

	// ─── 版权声明 ───

	public void drawCopyright(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
		g.setColor(0xffffff);
		g.drawString("版权声明", GameCanvas.screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
		// The page height is rounded to a multiple of 25 pixels; for example, a screen height of
		// 320 gives (270/25)×25=250.
		if (game.textRenderer.needsText()) {
			game.textRenderer.setText(
				"您正在使用的应用程序由示例工作室开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。",
				this.game.screenWidth - 20,
				(this.game.screenHeight - 50) / 25 * 25,
				false, 0, 0xffffff);
		}
		this.game.textRenderer.draw(g, 10, 30);
		if (this.game.textRenderer.getPageCount() > 1) {
			g.drawString(this.game.textRenderer.getPageIndex() + " / " + this.game.textRenderer.getPageCount(),
				this.game.screenWidth / 2, this.game.screenHeight - 25, Graphics.HCENTER | Graphics.TOP);
		}
		// The soft keys match handleCopyrightKey: the left one continues and the right one exits.
		GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 5, 0xffffff);
	}

	/**
	 * 处理版权声明页的按键
	 * @param key 按键码
	 */
	public void handleCopyrightKey(int key) {
		// Up and down turn pages, confirm moves to the sound page, and the right soft key exits
		// the application.
		if (key == '2' || key == Canvas.UP) {
			// 上一页
			this.game.textRenderer.prevPage();
		} else if (key == '8' || key == Canvas.DOWN) {
			// 下一页
			this.game.textRenderer.nextPage();
		} else if (key == GameMath.KEY_SOFT_LEFT || key == Canvas.FIRE || key == '5') {
			// 确定：进入下一阶段
			this.sceneState = 1;
			this.game.textRenderer.reset();
		} else if (key == GameMath.KEY_SOFT_RIGHT) {
			// 返回：退出游戏
			this.midlet.exit();
		}
	}
}
