import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import core.ui.text.TextRenderer;
import core.world.entity.LootTables;
import core.world.entity.Actor;
import core.world.player.data.PlayerStats;
import core.world.player.data.BoardUtils;
import core.view.Camera;

public class InventoryPanel {

	// ==================== 常量 ====================
	static final byte SPRITE_ID_A         = 100;
	static final byte KEY_CODE_13        = 13;

	static final short PANEL_HEIGHT     = 208;
	static final byte maxCols = 16;

	static final short tileSize = 219;
	static final short tileMargin = 14;

	// ==================== ====================
	public short viewX;
	public short viewY;
	public short viewWidth;
	public short viewHeight;

	private byte mode = 0;

	public boolean blackout_ = false;
	public static byte mapId = 0;
	public static byte mapFlag = 0;

	static final byte OPTION_COUNT = 5;

	// ==================== 模块 ====================
	GameCanvas game;

	PlayerStats controller;

	private byte savedScreen = 0;

	private boolean dirty;
	private byte messageType = 0;
	private int messageValue = 0;
	private int messageX = 0;

	public static byte scrollX = 0;

	public static byte scrollY = 0;

	public boolean lockSlot0Active = false;

	public boolean lockSlot1Active = false;

	public boolean lockSlot2Active = false;

	public boolean lockSlot3Active = false;

	public boolean lockSlot4Active = false;

	public boolean lockSlot5Active = false;

	/** 锁对话框的配置信息 [0] = 类型 (Talk/DoorLock), [1] = 对话名称或锁ID */

	public String lockInfo[][];

	// ==================== 背景图块 ====================
	private Image tileImage = null;

	// ==================== 引用 ====================
	Actor hero;

	// 方向箭头图标
	private Image[] icons = null;

	// ==================== 状态 ====================
	/** 0: 文本 1: 对话 2: 提示 */
	byte state = 0;

	byte selectedSlot = 0;

	/** 提示消息索引 */
	byte resultIndex = 0;

	private byte cursorRow = 0;

	byte hint = 0;

	byte[] talkStates;

	byte[] itemFlags = null;

	public static int blinkTick = 0;

	// 根据剧情进度和地图设置门锁与对话
	public void refreshLocks() {
		lockSlot0Active = false;
		lockSlot1Active = false;
		lockSlot2Active = false;
		lockSlot3Active = false;
		lockSlot4Active = false;
		lockSlot5Active = false;
		mapFlag = 0;

		if (LootTables.count() > 0) {
			if (LootTables.valueAt(0) <= 5 && mapId == 5) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_0";
			}
			if ((LootTables.valueAt(0) == 3 && mapId == 2) || (LootTables.valueAt(0) == 5 && mapId == 2)
					|| (LootTables.valueAt(0) == 8 && mapId == 2) || (LootTables.valueAt(0) == 17 && mapId == 2)) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_1";
			}
			if (LootTables.valueAt(0) == 11 && mapId == 2) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_1";
			}
			if (LootTables.valueAt(0) >= 9 && mapId == 3) {
				mapFlag = 1;
			}
			if (LootTables.valueAt(0) >= 9 && LootTables.valueAt(0) <= 11 && mapId == 3) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				if (LootTables.valueAt(0) == 11) {
					lockInfo[1][1] = "Lock_3";
				} else {
					lockInfo[1][1] = "Lock_2";
				}
			}
			if (mapId == 7) {
				mapFlag = 0;
			}
			if (LootTables.valueAt(0) == 12 && mapId == 2) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_4";
			}
			if (LootTables.valueAt(0) == 13 && mapId == 5) {
				mapFlag = 1;
			}
			if ((LootTables.valueAt(0) == 13 || LootTables.valueAt(0) == 14) && mapId == 3) {
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_5";
			}
			if (LootTables.valueAt(0) == 15 && mapId == 2) {
				lockSlot0Active = true;
				lockInfo[0][0] = "DoorLock";
				lockInfo[0][1] = "Lock_21";
			}
			if (LootTables.valueAt(0) == 15 && mapId == 3) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_18";
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_19";
			}
			if ((LootTables.valueAt(0) == 20 || LootTables.valueAt(0) == 21) && mapId == 9) {
				lockSlot0Active = true;
				lockInfo[0][0] = "DoorLock";
				lockInfo[0][1] = "Lock_6";
			}
			if ((LootTables.valueAt(0) == 20 || LootTables.valueAt(0) == 21) && mapId == 10) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_7";
			}
			if ((LootTables.valueAt(0) == 22 || LootTables.valueAt(0) == 23) && mapId == 11) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_8";
			}			
			if (LootTables.valueAt(0) >= 26 && mapId == 10) {
				mapFlag = 1;
			}
			if ((LootTables.valueAt(0) != 26) && mapId == 13) {
				mapFlag = 1;
			}
			if (LootTables.valueAt(0) == 26 && mapId == 10) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_9";
			}
			if (LootTables.valueAt(0) == 27 && mapId == 10) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_10";
			}
			if (LootTables.valueAt(0) == 30 && mapId == 10) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_11";
			}
			if (mapId == 9) {
				mapFlag = 1;
			}
			if (LootTables.valueAt(0) <= 32 && mapId == 9) {
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_12";
			}
			if (LootTables.valueAt(0) <= 43 && mapId == 16) {
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_13";

			}			
			if (LootTables.valueAt(0) == 36 && mapId == 20) {
				mapFlag = 0;
			} else if (mapId == 20) {
				mapFlag = 1;
			}
			if ((LootTables.valueAt(0) == 36 || LootTables.valueAt(0) == 37) && mapId == 20) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_14";
			}
			if (LootTables.valueAt(0) == 39 && mapId == 16) {
				lockSlot0Active = true;
				lockInfo[0][0] = "DoorLock";
				lockInfo[0][1] = "Lock_20";
			}			
			if (LootTables.valueAt(0) == 39 && mapId == 17) {
				mapFlag = 0;
			} else if (mapId == 17) {
				mapFlag = 1;
			}
			if ((LootTables.valueAt(0) == 39 || LootTables.valueAt(0) == 40) && mapId == 17) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_15";
			}
			if (LootTables.valueAt(0) == 42 && mapId == 18) {
				mapFlag = 0;
			} else if (mapId == 18) {
				mapFlag = 1;
			}
			if (LootTables.valueAt(0) == 46 && mapId == 25) {
				mapFlag = 0;
			} else if (mapId == 25) {
				mapFlag = 1;
			}
			if (!(LootTables.valueAt(0) == 50) && mapId == 22) {
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_16";
			}
			if (LootTables.valueAt(0)<17 && mapId == 7) {
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_17";
			}
			if (LootTables.valueAt(0) == 6 && mapId == 5 && talkStates[0] == 0) {
				lockSlot1Active = true;
				lockInfo[1][0] = "Talk";
				lockInfo[1][1] = "Talk_zbj";
			} else if (LootTables.valueAt(0) == 6 && mapId == 5 && talkStates[0] == 1) {
				lockSlot1Active = false;
			}
			if (LootTables.valueAt(0) == 26 && mapId == 10 && talkStates[1] == 0) {
				lockSlot2Active = true;
				lockInfo[2][0] = "Talk";
				lockInfo[2][1] = "Talk_ss";
			} else if (LootTables.valueAt(0) == 26 && mapId == 10 && talkStates[1] == 1) {
				lockSlot2Active = false;
			}
			if (LootTables.valueAt(0) == 50 && mapId == 22 && talkStates[2] == 0) {
				lockSlot2Active = true;
				lockInfo[2][0] = "Talk";
				lockInfo[2][1] = "Talk_stz";
			} else if (LootTables.valueAt(0) == 50 && mapId == 22 && talkStates[2] == 1) {
				lockSlot2Active = false;
			}			
		}
	}

	// 背景与进度条
	public void drawBackground(Graphics g, int current, int total) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(26, 110, 104);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		for (int i = 0; i < GameCanvas.screenWidth / tileImage.getWidth() + 1; i++) {
			g.drawImage(tileImage, i * tileImage.getWidth(), GameCanvas.screenHeight - 30, 0);
		}
		g.setColor(0x2de21d);
		g.fillRect(0, GameCanvas.screenHeight - 25, GameMath.scaleValue(current, total, GameCanvas.screenWidth), 3);
	}

	// ==================== 常量 ====================
	static final byte stateIdle = 0;

	public void drawMenu(Graphics g) {
		switch (state) {
		case 0: {
				drawWindowBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	
				// 绘制背景窗口
				drawFrame(g, 16, 16,GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32);

				int textX = 10;
				int textY = 20;
				int textWidth = GameCanvas.screenWidth - 20;
				int textHeight = GameCanvas.screenHeight - 40;

				if (game.textRenderer.needsText()) {
					game.textRenderer.setText(game.engine.getText(selectedSlot), 
						textWidth - 20, (textHeight - 50) / game.textRenderer.lineHeight() * game.textRenderer.lineHeight(), false, 0, 0xffffff);
				}

				// 绘制对话内容
				game.textRenderer.draw(g, textX + 10, textY + 10);
	
				// 绘制翻页指示
				if (game.textRenderer.pageCount() > 1) {
					g.drawString(game.textRenderer.currentPage() + " / " + game.textRenderer.pageCount(), GameCanvas.screenWidth / 2, textY+textHeight - 25, Graphics.TOP | Graphics.HCENTER);
				}
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0xffffff);
				g.drawString("返回", GameCanvas.screenWidth - 25, GameCanvas.screenHeight -25, Graphics.TOP | Graphics.HCENTER);
				g.drawString("点播", 25, GameCanvas.screenHeight -25, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 1:
			// 绘制背景窗口
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			game.engine.draw(g);
			if (game.engine.mode == game.engine.modeFinished) {
				// 对话结束后执行事件
				game.engine.mode = game.engine.modeIdle;
				runAction(game.engine.eventId);
			}
			break;
		case 2:			
			drawWindowBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	
			// 绘制背景窗口
			drawFrame(g, 16, 16,GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32);
			String info[] = new String[]{"无需购买","背包已满"};
			
			TextRenderer.drawOutlined(g, info[resultIndex], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);
			
			GameCanvas.drawSoftKeys(g, (byte) -1,  (byte) 1, 0xffffff);
			break;
		}
	}

	public void runAction(int event) {
		switch (event) {
		case 0:
			PlayerStats.money = PlayerStats.money + 10000;
			game.gameScene.controller.refresh(0);
			break;
		case 1:
			controller.addItem(72, 1);
			controller.addItem(89, 1);
			game.gameScene.controller.refresh(0);
			break;
		case 2:{
			itemFlags[1] = 1;
			item.save(itemFlags, (byte) 2);
			break;
		}
		case 3:{
			itemFlags[0] = 5;
			for(int c = 0; c < 3; c++) {
				game.hud.restore(game.hud.lastAnimStep - game.hud.viewY, false);
			}
			item.save(itemFlags, (byte) 2);
			break;
		}
		case 4:
			itemFlags[2] = 1;
			item.save(itemFlags, (byte) 2);
			break;
		} //end of switch
	}

	public void setState(int state_, int item) {
		state = (byte) state_;
		selectedSlot = (byte) item;
		GameCanvas.state = 4;
	}

	private void handleKey4(int keyCode) {
		switch (state) {
			case stateIdle: {
				if (keyCode == 50 || keyCode == 1) {
					game.textRenderer.prevPage();
				} else if (keyCode == 56 || keyCode == 6) {
					game.textRenderer.nextPage();
				} else if (keyCode == -7) { // right soft key
					game.textRenderer.reset();
					resetState();
				} else if (keyCode == -6 || keyCode == 53 || keyCode == 8) {
					if (game.textRenderer.isLastPage()) {
						if (canBuy(selectedSlot)) {
							state = 2;
						} else {
							state = 1;
							game.engine.start(selectedSlot, 0);
						}
					}
				}
				break;
			}
			case 1: {
				boolean drawMenu = handleDialogKey(keyCode);
				if (drawMenu) {
					resetState();
				}
				break;
			}
			case 2: {
				if (keyCode == -7) {
					// 右软键
					resetState();
				}
				break;
			}
		}
	}

	// 返回 true 表示无法购买，resultIndex 指向提示消息
	private boolean canBuy(int item) {
		switch (item) {
			case 1: {
				if(controller.checkSpace(72, 2) == 0) {
					resultIndex = 1;
					return true;
				} 
				break;
			}
			case 2: {
				if (itemFlags[1] == 1) {
					resultIndex = 0;
					return true;
				} 
				break;
			}
		}
		return false;
	}

	private void resetState() {
		state = 0;
		selectedSlot = 0;
		GameCanvas.state = 3;
		game.textRenderer.reset();
	}

	private boolean handleDialogKey(int keyCode) {
		switch (game.engine.mode) {
		case 1: {
			if (keyCode == 50 || keyCode == 1) {
				game.engine.prevOption();
			} else if (keyCode == 56 || keyCode == 6) {
				game.engine.nextOption();
			} else if (keyCode == -6) {
				game.engine.mode = game.engine.modeAccepted;
				DialogManager dialogs = game.engine;
				dialogs.close();
			} else if (keyCode == -7) { // right soft key
				DialogManager dialogs = game.engine;
				dialogs.close();
				return true;
			}
			break;
		}
		case 3: {
			if (keyCode == -6 || keyCode == 8 || keyCode == 53) {
				game.engine.confirm();
			} else if (keyCode == -7) {
				game.engine.cancel();
				return true;
			}
			break;
		}
		case 5: {
			if (keyCode == -6 || keyCode == 8 || keyCode == 53) {
				return true;
			}
			break;
		}
		}
		return false;
	}

	public void refresh() {
		game.hud.resetAnimation();
	}

	// 按入口数据放置角色并移动镜头
	private void placeCharacter(int slot) {
		int cx, cy;
		int overlap = 0;
		int fly = 0;
		short args[] = Camera.getEntrance((byte) slot);
		switch (args[4]) {
		case 0: // 上方
			game.hud.direction = 0;
			fly = -(args[2] + 1);
			break;
		case 1: // 下方
			game.hud.direction = 1;
			fly = args[2] + 1;
			break;
		case 2: // 左侧
			game.hud.direction = 2;
			game.hud.setMirror(0, true);
			overlap = -(args[3] + 1);
			break;
		case 3: // 右侧
			game.hud.direction = 3;
			game.hud.setMirror(0, false);
			overlap = args[3] + 1;
			break;
		}

		game.hud.resetAnimation();

		cx = args[1] + (args[3]+ 1)/ 2 + overlap;
		cy = args[0] + (args[2] + 1) / 2 + fly;

		Object guide = null;

		game.hud.setPosition(0, cx * GameCanvas.cellSize, cy * GameCanvas.cellSize);

		game.gameEngine.centerOn(cx, cy, GameCanvas.cellSize);

	}

	// ==================== 黑屏效果 ====================
	/** 黑屏时用黑色填满屏幕 */
	private void drawBlackout(Graphics g) {
		if(!blackout_){
			return;
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public boolean showLockDialog(int slot) {
		switch (slot) {
			case 0:
				if (!game.gameScene.lockSlot0Active) {
					return false;
				}
				break;
			case 1:
				if (!game.gameScene.lockSlot1Active) {
					return false;
				}
				break;
			case 2:
				if (!game.gameScene.lockSlot2Active) {
					return false;
				}
				break;
			case 3:
				if (!game.gameScene.lockSlot3Active) {
					return false;
				}
				break;
			case 4:
				if (!game.gameScene.lockSlot4Active) {
					return false;
				}
				break;
			case 5:
				if (!game.gameScene.lockSlot5Active) {
					return false;
				}
				break;
		}
		game.menuScreen.setType(lockInfo[slot][0]);
		game.menuScreen.open(lockInfo[slot][1]);
		return true;
	}

	private void drawMainMenu(Graphics g) {
		game.panelBar.update();
		game.gameEngine.updateView(scrollX, scrollY, viewX, viewY, viewWidth, viewHeight);

		game.itemList.draw(g, game.infoBar, false);
		game.panelBar.draw(g, game.infoBar, true);
		game.hud.draw(g, game.infoBar, true);

		Camera.draw(g);

		game.infoBar.draw(g);
		drawDrops(g);
		game.infoBar.drawOverlay(g);
		game.buttonBar.draw(g);

		// 绘制黑屏效果
		drawBlackout(g);

		game.topBar.draw(g);

		drawBubble(g);

		// 脚本运行时不绘制
		if (!ScriptRunner.scriptActive) {
			drawHud(g);
		}

		drawMessage(g);
		drawPopups(g);

		game.menuScreen.draw(g);
	}

	private void drawBubble(Graphics g) {
		if (!hero.active) {
			return;
		}
		if(ScriptRunner.scriptActive){
			return;
		}
		if (game.menuScreen.screenId != -1) {
			// 屏幕打开时不显示提示
			return;
		}

		int iconType = 0;
		int heroGridX = game.hud.forwardKeyRelease(0) / GameCanvas.cellSize;
		int heroGridY = game.hud.positionY(0) / GameCanvas.cellSize;
		int targetX = 0;
		int targetY = 0;
		int itemSlot = 0;
		int target = hero.targetId();

		switch (target) {
		case -2:
			if (LootTables.typeAt(0) == 0 || LootTables.typeAt(0) == 1)
				return;
		case -1:
			targetX = hero.targetX();
			targetY = hero.targetY();
			break;
		default: {
			short args[] = Camera.getEntrance((byte) target);

			targetX = args[1]
					+ (args[3]  + 1) / 2;
			targetY = args[0]
					+ (args[2]  + 1) / 2;
		}
			break;
		}

		iconType = hero.directionTo(targetX, targetY, heroGridX, heroGridY, 2);
		if (iconType == 8) {
			return;
		}

		int px = game.hud.forwardKeyRelease(0) - Camera.offsetX();
		int py = game.hud.positionY(0) - Camera.offsetY();

		int i_ = 60;
		// 图标在屏幕坐标上偏移
		int offset = (blinkTick / 2) % 2;
		switch (iconType) {
		case 0:
			// 上方
			g.drawImage(icons[0], px - icons[0].getWidth() / 2, py - i_ - offset, 0);
			break;
		case 3:
			// 右下
			GameMath.drawImage(icons[1], g, 1, px + i_ + offset - icons[1].getWidth(), py + i_ + offset - icons[1].getHeight());
			break;
		case 1:
			// 右上
			g.drawImage(icons[1], px + i_ + offset, py - i_ - offset, Graphics.TOP | Graphics.RIGHT);
			break;
		case 4:
			// 下方
			GameMath.drawImage(icons[0], g, 1, px - icons[0].getWidth() / 2, py + i_ + offset - icons[0].getHeight());
			break;
		case 2:
			// 右侧
			g.drawImage(icons[2], px + i_ - icons[2].getWidth() + offset, py - icons[2].getHeight() / 2, 0);
			break;
		case 5:
			// 左下
			GameMath.drawImage(icons[1], g, 3, px - i_ - offset, py + i_ + offset - icons[1].getHeight());
			break;
		case 6:
			// 左侧
			GameMath.drawImage(icons[2], g, 2, px - i_ - offset, py - icons[2].getHeight() / 2);

			break;
		case 7:
			// 左上
			GameMath.drawImage(icons[1], g, 2, px - i_ - offset, py - i_ - offset);
			break;
		}
	}

	// ==================== 消息提示 ====================
	public void showMessage(int type, int value) {
		dirty = true;
		messageType = (byte) type;
		messageValue = value;
		messageX = GameCanvas.screenWidth / 2;
	}

	private void drawMessage(Graphics g) {
		if (dirty) {
			String str = "";
			if (messageType == 0) {
				str = "获得物品：" + BoardUtils.getName(messageValue, 1) + "。";
			} else if (messageType == 1) {
				str = "获得金钱：" + messageValue + "。";
			} else if (messageType == 2) {
				str = "失去金钱：" + messageValue + "。";
			} else if (messageType == 3) {
				str = "背包已满。";
			} else if (messageType == 4) {
				str = "灵力不足。";
			}
			int width = GameCanvas.font.stringWidth(str);
			int y = GameCanvas.screenHeight - 60;
			int alpha = 200;
			g.setColor(0x3F8ABF);
			GameMath.fillRectAlpha(g, 0, y, GameCanvas.screenWidth, 25, alpha);
			g.setColor(0x3F9EBF);
			GameMath.fillRectAlpha(g, 0, y-4, GameCanvas.screenWidth, 4, alpha);
			GameMath.fillRectAlpha(g, 0, y + 25, GameCanvas.screenWidth, 4, alpha);
			GameMath.fillRectAlpha(g, 0, y -4 -2, GameCanvas.screenWidth, 1, alpha);
			GameMath.fillRectAlpha(g, 0, y + 25 + 5, GameCanvas.screenWidth, 1, alpha);

			g.setColor(0xffffff);
			g.drawString(str, messageX, y, 0);

			// 向左滚动，移出屏幕后结束
			messageX = messageX - 2;
			if (messageX < -width)
				dirty = false;
		}
	}

}
