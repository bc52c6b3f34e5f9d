import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.ui.text.TextRenderer;
import engine.data.table.model.DataTable;
import engine.view.Camera;

public class InventoryPanel {
    
    static final byte SPRITE_ID_A        = 100;
    static final boolean DEBUG_MODE           = false;
    static final byte KEY_CODE_13           = 13;
    
    // 特效类型（控制遮罩过渡风格）
    private byte transitionStyle = 1;
    static final byte ICON_SIZE3          = 107;
    static final byte SPRITE_ID_C         = 109;
    static final byte CODE_111            = 111;
    static final short PANEL_HEIGHT        = 208;
    static final short KEY_CODE_214            = 214;
    static final short KEY_CODE_17        = 17;
    static final short KEY_CODE_19           = 19;
    
    private byte mode = 0;
    public boolean blackout = false;
    public Image[] images;
    static final byte OPTION_COUNT          = 5;

    public byte pendingGoto = 0;

    engine.data.table.model.DataTable dataTable;
    
	private byte menuStep = 0;
	public static boolean stateDone = false;
	private int frameCounter = 0;
	byte resultIndex = 0;
	
	byte[] itemFlags = null;

	// Draws a row of 17px glyphs centred on x, from images[43] (style 0) or images[44] (style 1).
	private void drawIconRow(Graphics g, int x, int y, int[] positions, int onColor) {
		int startX = x - positions.length * 17 / 2;
		for (int i = 0; i < positions.length; i++) {
			g.setClip(startX + i * 17, y, 17, 17);
			if (onColor == 0) {
				g.drawImage(images[43], startX + i * 17 - positions[i] * 17, y, 0);
			} else if (onColor == 1) {
				g.drawImage(images[44], startX + i * 17 - positions[i] * 17, y, 0);
			}
		}
		g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
	}

	// Draw a status icon using the glyph strip at images[45].
	// color_idx picks the frame size; the largest frame gets an animated overlay chosen by icon_type.
	public void drawStatusIcon(Graphics g, int x, int y, int icon_type, int color_idx) {
		int[][] iconTable = {
			{ 19, 0, 3, 3, 0, 12 },
			{ 19, 3, 4, 4, 0, 11 },
			{ 19, 7, 5, 5, 0, 10 },
			{ 23, 0, 7, 7, 0, 8 },
			{ 0, 0, 19, 15, 0, 0 }
		};

		int tableIdx = (color_idx >= iconTable.length) ? iconTable.length - 1 : color_idx;
		int[] ic = iconTable[tableIdx];

		g.setClip(x + ic[4], y + ic[5], ic[2], ic[3]);
		g.drawImage(images[45], x + ic[4] - ic[0], y + ic[5] - ic[1], 0);

		if (tableIdx == iconTable.length - 1) {
			switch (icon_type) {
				case 0:
					for (int i = 0; i < blinkTick % 4; i++) {
						g.setClip(x + 3 + i * 5, y + 5, 4, 4);
						g.drawImage(images[45], x + 3 - 24 + i * 5, y + 5 - 11, 0);
					}
					break;
				case 1:
					g.setClip(x + 6, y + 2 + blinkTick / 2 % 2, 8, 10);
					g.drawImage(images[45], x + 6 - 30, y + 2 + blinkTick / 2 % 2, 0);
					break;
				case 2:
				case 3:
					break;
			}
		}

		g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
	}

	private byte lifeMenuState = 0;
	private byte cursorRow = 0;
	private void drawLifeMenu(Graphics g) {
		int x = 20;
		int y = 20;
		int w = GameCanvas.WIDTH - 40;
		int h = GameCanvas.HEIGHT - 40;

		switch (lifeMenuState) {
			case 0:
				g.setColor(16777215);
				drawIconRow(g, GameCanvas.WIDTH / 2, y + 2, new int[] { 10, 11 }, 0);
				for (int i = 0; i < lifeMenuItems.length; i++) {
					g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
					TextRenderer.drawBorderedString(g, lifeMenuItems[i][0], GameCanvas.WIDTH / 2, y + 50 + i * 30,
						0, 16777215, 17);
					if (cursorRow == i) {
						TextRenderer.drawPointer(g,
							GameCanvas.WIDTH / 2 - GameCanvas.font.stringWidth(lifeMenuItems[i][0]) / 2 - 20,
							y + 53 + i * 30, 4467273, 16777215, 5);
					}
				}
				GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0);
				break;

			case 1:
				g.setColor(16777215);
				g.drawString(lifeMenuItems[cursorRow][0],
					GameCanvas.WIDTH / 2, y + 2, 17);
				if (gameCanvas.textRenderer.isEmpty()) {
					gameCanvas.textRenderer.setText(lifeMenuItems[cursorRow][1],
						w - 20, (h - 50) / gameCanvas.textRenderer.getLineHeight() * gameCanvas.textRenderer.getLineHeight(), false, 0, 16777215);
				}
				gameCanvas.textRenderer.paint(g, x + 10, y + 30);
				if (gameCanvas.textRenderer.getPageCount() > 1) {
					g.drawString(new StringBuffer().append(gameCanvas.textRenderer.getPage()).append(" / ").append(gameCanvas.textRenderer.getPageCount()).toString(),
						GameCanvas.WIDTH / 2, y + h - 25, 17);
					GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
				} else {
					GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
				}
				break;
		}
	}

	public void handleLifeMenuKey(int keyCode) {
		switch (lifeMenuState) {
			case 0:
				if (keyCode == 50 || keyCode == 1 || keyCode == 52 || keyCode == 2) {
					cursorRow = --cursorRow < 0 ? (byte) (lifeMenuItems.length - 1) : cursorRow;
				} else if (keyCode == 56 || keyCode == 6 || keyCode == 54 || keyCode == 5) {
					cursorRow = ++cursorRow > lifeMenuItems.length - 1 ? 0 : cursorRow;
				} else if (keyCode == -7) {
					gameCanvas.textRenderer.reset();
					menuStep = 0;
				} else if (keyCode == 53 || keyCode == 8 || keyCode == -6) {
					lifeMenuState = 1;
					gameCanvas.textRenderer.reset();
				}
				break;
			case 1:
				if (keyCode == 50 || keyCode == 1) {
					gameCanvas.textRenderer.previousPage();
				} else if (keyCode == 56 || keyCode == 6) {
					gameCanvas.textRenderer.nextPage();
				} else if (keyCode == -7) {
					gameCanvas.textRenderer.reset();
					lifeMenuState = 0;
				}
				break;
		}
	}

	// Places an effect in the next slot of a ring buffer; returns the slot used, or -1 while blacked out.
	public int addParticle(int x_pos, int y_pos, int icon, int life, boolean is_bg, int w, int h) {
		if (blackout) {
			return -1;
		}
		byte slot = mode;
		gameCanvas.topBar.set(mode, x_pos, y_pos, (short)icon, (byte)life,
			(byte)0, is_bg, "", (byte)w, (byte)h, (byte)life, (short)-1);
		mode = ++mode >= gameCanvas.topBar.capacity() ? 0 : mode;
		return slot;
	}

    // -----------------------------------------
    // 元数据查询方法
    // -----------------------------------------

	public int findSlotIndex(int slot_id) {
        for (int i = 0; i < 10; i++) {
			if (slot_id == getStatA(i)) {
				return i;
			}
		}
		return -1;
	}

	public String getSlotName(int slot_id) {
		return dataTable.getString(findSlotIndex(slot_id), 0);
	}

	public int getStatA(int slot_id) {
		return dataTable.getInt(slot_id, 1);
	}

	public int getStatB(int slot_id) {
		return dataTable.getInt(slot_id, 2);
	}

	public int getStatC(int slot_id) {
		return dataTable.getInt(slot_id, 3);
	}

	public int getStatD(int slot_id) {
		return dataTable.getInt(slot_id, 7);
	}

	public int getSlotStatA(int slot_id, int idx) {
		return dataTable.getInt(slot_id, 8 + idx * 2);
	}

	public int getSlotStatB(int slot_id, int idx) {
		return dataTable.getInt(slot_id, 9 + idx * 2);
	}

    // -----------------------------------------
    // 逐帧动画方法
    // -----------------------------------------

	public void drawPlayerFrame(Graphics g, int left, int top, int row) {
		int x = left - images[38].getWidth() / 4;
		int anchor = blinkTick % 4 == 0 ? 16 : 0;
		int offset = anchor != 0 ? 4 : 0;

		g.setClip(x, top, 16, 22);
		g.drawImage(images[38], x - anchor, top, 0);
		g.setClip(x + 4, top + offset + 2, 8, 12);
		g.drawImage(images[39], x + 4 - row * 8, top + offset + 2, 0);

		g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
	}

	private byte reviveStage = 0;
	private byte animStep = 0;
	private Image deadImage = null;
	private byte lastAnimStep = -1;
	private byte buttonCursor = 0;
	private void drawReviveScreen(Graphics g) {
		switch (reviveStage) {
			case 0:
				gameCanvas.topBar.clear();

				int pivotX = Camera.getX() + GameCanvas.WIDTH / 2;
				int pivotY = Camera.getY() + GameCanvas.HEIGHT / 2;
				int localY = pivotY + 20;
				gameCanvas.topBar.add(pivotX + 20, localY, (short) 100, (byte) 100, (byte) 0, false, "",
					(byte) 0, (byte) 0, (byte) 1, (short) 0);
				gameCanvas.topBar.add(pivotX - 20, localY, (short) 108, (byte) 100, (byte) 0, false, "",
					(byte) 0, (byte) 0, (byte) 1, (short) 0);
				gameCanvas.topBar.add(pivotX + 60, localY, (short) 109, (byte) 100, (byte) 0, false, "",
					(byte) 0, (byte) 0, (byte) 1, (short) 0);
				gameCanvas.topBar.add(pivotX - 60, localY, (short) 107, (byte) 100, (byte) 0, false, "",
					(byte) 0, (byte) 0, (byte) 1, (short) 0);

				reviveStage = 1;
				animStep = 0;
				break;
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
				gameCanvas.topBar.paint(g);

				// Load the picture for the current step only when the step changes
				if (lastAnimStep != animStep && animStep != 5) {
					lastAnimStep = animStep;
					deadImage = null;
					deadImage = GameMath.loadDatImage(
						new StringBuffer().append("Dead_").append(animStep).toString());
				}

				if (animStep == 0) {
					drawFrame(g, GameCanvas.WIDTH / 2 - 60 - 60, GameCanvas.HEIGHT / 2 - 100,
						120, 60);
					g.drawImage(images[46], GameCanvas.WIDTH / 2 - 60, GameCanvas.HEIGHT / 2 - 100 + 60, 17);
					g.drawImage(deadImage, GameCanvas.WIDTH / 2 - 60, GameCanvas.HEIGHT / 2 - 100 + 30, 3);
					if (frameCounter % 20 == 0) {
						animStep = 1;
					}
				} else if (animStep == 1) {
					drawFrame(g, GameCanvas.WIDTH / 2 - 20 - 60, GameCanvas.HEIGHT / 2 - 100,
						120, 60);
					g.drawImage(images[46], GameCanvas.WIDTH / 2 - 20, GameCanvas.HEIGHT / 2 - 100 + 60, 17);
					g.drawImage(deadImage, GameCanvas.WIDTH / 2 - 20, GameCanvas.HEIGHT / 2 - 100 + 30, 3);
					if (frameCounter % 20 == 0) {
						animStep = 2;
					}
				} else if (animStep == 2) {
					drawFrame(g, GameCanvas.WIDTH / 2 + 60 - 60, GameCanvas.HEIGHT / 2 - 100,
						120, 60);
					g.drawImage(images[46], GameCanvas.WIDTH / 2 + 60, GameCanvas.HEIGHT / 2 - 100 + 60, 17);
					g.drawImage(deadImage, GameCanvas.WIDTH / 2 + 60, GameCanvas.HEIGHT / 2 - 100 + 30, 3);
					if (frameCounter % 20 == 0) {
						animStep = 3;
					}
				} else if (animStep == 3) {
					drawFrame(g, GameCanvas.WIDTH / 2 + 20 - 60, GameCanvas.HEIGHT / 2 - 100,
						120, 60);
					g.drawImage(images[46], GameCanvas.WIDTH / 2 + 20, GameCanvas.HEIGHT / 2 - 100 + 60, 17);
					g.drawImage(deadImage, GameCanvas.WIDTH / 2 + 20, GameCanvas.HEIGHT / 2 - 100 + 30, 3);
					if (frameCounter % 20 == 0) {
						animStep = 0;
					}
				} else if (animStep == 4) {
					drawFrame(g, GameCanvas.WIDTH / 2 - 100, GameCanvas.HEIGHT / 2 - 100, 200, 60);
					g.drawImage(deadImage, GameCanvas.WIDTH / 2, GameCanvas.HEIGHT / 2 - 100 + 30, 3);
					g.drawImage(images[46], GameCanvas.WIDTH / 2 + 20, GameCanvas.HEIGHT / 2 - 100 + 60, 17);
					g.drawImage(images[46], GameCanvas.WIDTH / 2 + 60, GameCanvas.HEIGHT / 2 - 100 + 60, 17);
					g.drawImage(images[46], GameCanvas.WIDTH / 2 - 20, GameCanvas.HEIGHT / 2 - 100 + 60, 17);
					g.drawImage(images[46], GameCanvas.WIDTH / 2 - 60, GameCanvas.HEIGHT / 2 - 100 + 60, 17);
					if (frameCounter % 20 == 0) {
						animStep = 5;
					}
				} else if (animStep == 5) {
					deadImage = null;
					stateDone = true;
					enterNextScreen();
					return;
				}

				int[][] handRows = null;
				handRows = new int[][] { { 21, 22, 23, 24 }, { 4, 5, 2, 3 }, { 14, 15, 16, 17 } };
				int hoverW = GameCanvas.WIDTH / 2 - images[42].getWidth();

				for (int i = 0; i < handRows.length; i++) {
					int slotY = GameCanvas.HEIGHT - 80 + i * 25;
					if (buttonCursor == i) {
						g.drawImage(images[42], hoverW, slotY, 0);
						GameMath.drawImage(images[42], g, 1, hoverW, slotY + images[42].getHeight());
						GameMath.drawImage(images[42], g, 2, hoverW + images[42].getWidth(), slotY);
						GameMath.drawImage(images[42], g, 3, hoverW + images[42].getWidth(),
							slotY + images[42].getHeight());
						drawIconRow(g, GameCanvas.WIDTH / 2, slotY + 2, handRows[i], 0);
					} else {
						drawIconRow(g, GameCanvas.WIDTH / 2, slotY + 2, handRows[i], 1);
					}
				}

				GameCanvas.drawSoftKeys(g, (byte) 0, (byte) -1, 16777215);
				break;
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
				g.setColor(16777215);
				if (itemFlags[0] == 0) {
					TextRenderer.drawBorderedString(g, "购买原地复活？", GameCanvas.WIDTH / 2, GameCanvas.HEIGHT / 2,
						16777215, 0, 17);
				} else {
					TextRenderer.drawBorderedString(g, "使用原地复活？", GameCanvas.WIDTH / 2, GameCanvas.HEIGHT / 2 - 25,
						16777215, 0, 17);
					TextRenderer.drawBorderedString(g, new StringBuffer().append("（剩余").append(itemFlags[0]).append("次）").toString(),
						GameCanvas.WIDTH / 2, GameCanvas.HEIGHT / 2, 16777215, 0, 17);
				}
				GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 16777215);
				break;
		}
		frameCounter++;
	}

	private void handleReviveKey(int keyCode) {
		if (reviveStage == 1) {
			if (keyCode == 50 || keyCode == 1) {
				buttonCursor = --buttonCursor < 0 ? (byte) 2 : buttonCursor;
			} else if (keyCode == 56 || keyCode == 6) {
				buttonCursor = ++buttonCursor > 2 ? (byte) 0 : buttonCursor;
			} else if (keyCode == 53 || keyCode == 8 || keyCode == -6) {
				if (buttonCursor == 0) {
					reviveStage = 2;
				} else if (buttonCursor == 1) {
					animStep = 4;
				} else if (buttonCursor == 2) {
					deadImage = null;
					enterReviveState();
				}
			}
		} else if (reviveStage == 2) {
			if (keyCode == 53 || keyCode == 8 || keyCode == -6) {
				if (itemFlags[0] == 0) {
					setState(0, 3);
				} else {
					gameCanvas.topBar.clear();
					deadImage = null;
					itemFlags[0]--;
					reviveStage = 0;
					busy = 0;
					gameCanvas.hud.hp = gameCanvas.hud.hpCap;
					gameCanvas.hud.energy = gameCanvas.hud.energyCap;
					gameCanvas.hud.useSkillFour();
					gameCanvas.hud.energy = gameCanvas.hud.energyCap;
					ItemManager.saveRecord(itemFlags, (byte) 2);
				}
			} else if (keyCode == -7) {
				reviveStage = 1;
			}
		}
	}

	public void handleKeyPressed(int keyCode) {
		switch (busy) {
			case 0:
				if (gameCanvas.menuScreen.handleGameKey(keyCode)) {
					return;
				}
				if (keyCode == -7) {
					gameCanvas.hud.resetStance();
					enterNextState();
				} else if (keyCode == -6) {
					gameCanvas.hud.resetStance();
					busy = 2;
				} else {
					gameCanvas.hud.onKeyPressed(keyCode);
				}
				break;

			case 1:
				dispatchKey(keyCode);
				break;

			case 2:
				handleMenuKey(keyCode);
				break;

			case 4:
				handleInventoryKey(keyCode);
				break;

			case 5:
				handleReviveKey(keyCode);
				break;

			case 3:
				break;
		}
	}

	public void forwardKeyRelease(int keyCode) {
		switch (busy) {
			case 0:
				gameCanvas.hud.onKeyReleased(keyCode);
				break;

			case 1:
				break;

			case 2:
				break;

			case 3:
				break;

			case 4:
				break;

			case 5:
				break;
		}
	}

	public void onKeyRepeat(int keyCode) {
		processKeyRepeat(keyCode);
	}

	public void onKeyHeld(int keyCode) {
	}

	public void onPointerPressed(int pen_x, int pen_y) {
	}

	public void onPointerReleased(int pen_x, int pen_y) {
	}

	public void onPointerMoved(int pen_x, int pen_y) {
	}

	public void onPointerHeld(int pen_x, int pen_y) {
	}

	public void updateCursorPosition(byte type, int src) {
		if (type == 1) {
			gameCanvas.gameEngine.left = gameCanvas.panelBar.getX(src) - Camera.getX();
			gameCanvas.gameEngine.top = gameCanvas.panelBar.getY(src) - Camera.getY();
			gameCanvas.gameEngine.width = 1;
			gameCanvas.gameEngine.height = 1;
			gameCanvas.gameEngine.horizontalStep = GameMath.abs(gameCanvas.panelBar.getSpeedX(src)) == 0 ? gameCanvas.gameEngine.defaultStep
				: (byte)GameMath.abs(gameCanvas.panelBar.getSpeedX(src));
			gameCanvas.gameEngine.verticalStep = GameMath.abs(gameCanvas.panelBar.getSpeedY(src)) == 0 ? gameCanvas.gameEngine.defaultStep
				: (byte)GameMath.abs(gameCanvas.panelBar.getSpeedY(src));
		}
	}

    /**
     * 主绘制入口
     * 流程：应用震屏偏移 → 按 busy 分发显示内容 → 绘制过渡 → 累加帧计数
     */
	public void paint(Graphics g) {
		gameCanvas.applyShake(g);
		switch (busy) {
			case 0:
				drawMainMenu(g);
				break;

			case 1:
				drawScreen(g);
				break;

			case 5:
				drawReviveScreen(g);
				break;

			case 2:
				drawPage(g);
				break;

			case 4:
				drawInventory(g);
				break;

			case 3:
				drawTransitionStyle(g);
		}
		drawTransition(g);
		blinkTick++;
	}

	public static int blinkTick = 0;

	public InventoryPanel(GameCanvas myEngin) {
		this.MAX_FADE = 16;
		this.fadeRadius = 0;
		this.visible = false;
		this.fadeTick = 0;
		this.fadeNextState = 0;
		gameCanvas = myEngin;
	}

    public void release() {
		gameCanvas = null;
    }
   
	private byte fadeRadius;
	private boolean visible;
	private int fadeTick;
	private int fadeNextState;
	private final byte MAX_FADE;
	GameCanvas gameCanvas;
	static byte busy = 0;

	public void startTransition() {
		visible = true;
		fadeRadius = 16;
		fadeTick = 0;
		if (transitionStyle == 1) {
			fadeRadius = 32;
		}
	}


	public void enterReviveState() {
		fadeRadius = 0;
		busy = 3;
		fadeNextState = 2;
	}

	public void enterNextScreen() {
		fadeRadius = 0;
		busy = 3;
		fadeNextState = 3;
	}

	private void drawShrinkingSquares(Graphics g) {
		for (int w = 0; w <= GameCanvas.WIDTH / 16; w++) {
			for (int h = 0; h <= GameCanvas.HEIGHT / 16; h++) {
				g.fillRect(8 + w * 16 - fadeRadius / 2, 8 + h * 16 - fadeRadius / 2,
					fadeRadius, fadeRadius);
			}
		}

		if (fadeTick > 10) {
			fadeRadius -= 2;
		}
		if (fadeRadius < 0) {
			fadeRadius = 0;
			visible = false;
		}
		fadeTick++;
	}

	private void drawWipeIn(Graphics g) {
		for (int w = 0; w < GameCanvas.WIDTH / 16; w++) {
			if (fadeRadius - 8 > w) {
				g.fillRect(GameCanvas.WIDTH - w * 16 - 16, 0, fadeRadius - w, GameCanvas.HEIGHT);
			}
		}

		if (fadeTick > 10) {
			--fadeRadius;
		}
		if (fadeRadius <= 0) {
			visible = false;
		}
		fadeTick++;
	}

    /**
     * 绘制入场过渡动画（遮罩逐渐消退）
     * 根据 transitionStyle 分派：0 方块收缩，1 竖条擦除
     */
	private void drawTransition(Graphics g) {
		if (!visible) {
			return;
		}
		g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
		g.setColor(0);
		switch (transitionStyle) {
			case 0:
				drawShrinkingSquares(g);
				break;
			case 1:
				drawWipeIn(g);
		}
	}

	private void drawGrowingSquares(Graphics g) {
		for (int w = 0; w <= GameCanvas.WIDTH / 16; w++) {
			for (int h = 0; h <= GameCanvas.HEIGHT / 16; h++) {
				g.fillRect(8 + w * 16 - fadeRadius / 2, 8 + h * 16 - fadeRadius / 2,
					fadeRadius, fadeRadius);
			}
		}

		fadeRadius += 2;
		if (fadeRadius > 16) {
			fadeRadius = 0;
			GameCanvas.setState((byte) fadeNextState);
		}
	}

	private void drawWipeOut(Graphics g) {
		for (int w = 0; w < GameCanvas.WIDTH / 16; w++) {
			if (fadeRadius - 8 > w) {
				g.fillRect(GameCanvas.WIDTH - w * 16 - 16, 0, fadeRadius - w, GameCanvas.HEIGHT);
			}
		}

		fadeRadius++;
		if (fadeRadius >= 32) {
			fadeRadius = 0;
			GameCanvas.setState((byte) fadeNextState);
		}
	}

    /**
     * 绘制离场过渡动画（遮罩逐渐覆盖），完成后切换到 fadeNextState
     * 根据 transitionStyle 分派：0 方块扩大，1 竖条擦除
     */
	private void drawTransitionStyle(Graphics g) {
		g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
		g.setColor(0);
		switch (transitionStyle) {
			case 0:
				drawGrowingSquares(g);
				break;
			case 1:
				drawWipeOut(g);
		}
	}
}
