import game.engine.sprite.SpriteUtil;
import game.logic.quest.QuestLog;
import game.logic.world.data.DataTable;
import game.logic.world.data.PlayerStats;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * InventoryPanel - Skill upgrade panel and quest log display.
 *
 * <p>Shows the upgradeable skills, lets them be upgraded or put on the quick slots, and lists the current task.
 */
public class InventoryPanel {
	PlayerStats controller;
	// UI sprites
	public Image[] images;

	private byte mode = 0;

	private int animFrame = 0;

	// Menu state
	private byte menuState = 0;
	private byte cursor2 = 0;
	private byte discardCount = 0;
	private byte selectedIndex = 0;

	public byte pendingGoto = 0;
	private boolean cursorHidden = false;

	private Image[] icons = null;


	GameCanvas game;


	static final short PANEL_HEIGHT = 208;
	static final int COLORS[] = { 16777215, 16711680, 16055886 };

	private void handleKey3(int keyCode) {
		if (this.menuState == 0) {
			if ((keyCode == 1) || (keyCode == 50)) {
				this.discardCount = ((byte) (this.discardCount == 0 ? 1 : 0));
				game.textRenderer.reset();
			}

			if ((keyCode != 6) && (keyCode != 56)) {
				if ((keyCode == 2) || (keyCode == 52)) {
					this.selectedIndex = ((byte) (--this.selectedIndex < 0 ? 3 : this.selectedIndex));
					game.textRenderer.reset();
				} else if ((keyCode == 5) || (keyCode == 54)) {
					this.selectedIndex = ((byte) (++this.selectedIndex > 3 ? 0 : this.selectedIndex));
					game.textRenderer.reset();
				} else if ((keyCode == 8) || (keyCode == 53) || (keyCode == -6)) {
					if (this.discardCount == 0) {
						if (!isMaxLevel(this.selectedIndex)) {
							this.cursor2 = 0;
							this.menuState = 1;
						} else {
							this.cursor2 = 0;
							this.menuState = 6;
						}
					} else if ((this.discardCount == 1) && (!isMaxLevel(this.selectedIndex + 4))) {
						this.cursor2 = 0;
						this.menuState = 2;
					}
				} else if (keyCode == -7) {
					this.cursorHidden = true;
					this.menuState = 0;
					this.cursor2 = 0;
					this.discardCount = 0;
					game.textRenderer.reset();
				}
			} else {
				this.discardCount = ((byte) (this.discardCount == 1 ? 0 : 1));
				game.textRenderer.reset();
			}
		} else if (this.menuState == 1) {
			if ((keyCode == 1) || (keyCode == 50)) {
				this.cursor2 = ((byte) (this.cursor2 == 0 ? 1 : 0));
			} else if ((keyCode == 6) || (keyCode == 56)) {
				this.cursor2 = ((byte) (this.cursor2 == 1 ? 0 : 1));
			} else if ((keyCode == 8) || (keyCode == 53) || (keyCode == -6)) {
				if (this.cursor2 == 0) {
					this.menuState = 3;
				} else if (this.cursor2 == 1) {
					this.menuState = 4;
				}
				this.cursor2 = 0;
			} else if (keyCode == -7) {
				this.menuState = 0;
				this.cursor2 = 0;
			}
		} else if (this.menuState == 2) {
			if ((keyCode == 8) || (keyCode == 53) || (keyCode == -6)) {
				this.menuState = 3;
				this.cursor2 = 0;
			} else if (keyCode == -7) {
				this.menuState = 0;
				this.cursor2 = 0;
			}
		} else if (this.menuState == 3) {
			if ((keyCode == 2) || (keyCode == 52)) {
				this.cursor2 = ((byte) (this.cursor2 == 0 ? 1 : 0));
			} else if ((keyCode == 5) || (keyCode == 54)) {
				this.cursor2 = ((byte) (this.cursor2 == 1 ? 0 : 1));
			} else if ((keyCode == 8) || (keyCode == 53) || (keyCode == -6)) {
				if (this.cursor2 == 0) {
					this.menuState = 0;
				} else if (this.cursor2 == 1) {
					if (this.discardCount == 1) {
						if (PlayerStats.gold >= getUpgradeCharge(this.selectedIndex + 4)) {
							if (!isMaxLevel(this.selectedIndex + 4)) {
								upgrade(this.selectedIndex + 4);
								this.menuState = 0;
								game.textRenderer.reset();
							} else {
								this.menuState = 5;
								this.cursor2 = 1;
							}
						} else {
							this.menuState = 5;
							this.cursor2 = 0;
						}
					} else if (PlayerStats.gold >= getUpgradeCharge(this.selectedIndex)) {
						if (!isMaxLevel(this.selectedIndex)) {
							upgrade(this.selectedIndex);
							this.menuState = 0;
							game.textRenderer.reset();
						} else {
							this.menuState = 5;
							this.cursor2 = 1;
						}
					} else {
						this.menuState = 5;
						this.cursor2 = 0;
					}
				}
			} else if (keyCode == -7) {
				this.menuState = 0;
				this.cursor2 = 0;
			}
		} else if (this.menuState == 4) {
			if ((keyCode == 2) || (keyCode == 52)) {
				this.cursor2 = ((byte) (--this.cursor2 < 0 ? 3 : this.cursor2));
			} else if ((keyCode == 5) || (keyCode == 54)) {
				this.cursor2 = ((byte) (++this.cursor2 > 3 ? 0 : this.cursor2));
			} else if ((keyCode == 8) || (keyCode == 53) || (keyCode == -6)) {
				game.hud.slots[this.cursor2] = this.selectedIndex;
			} else if (keyCode == -7) {
				this.menuState = 0;
			}
		} else if (this.menuState == 5) {
			if ((keyCode == 8) || (keyCode == 53)) {
				this.menuState = 0;
				this.cursor2 = 0;
			}
		} else if (this.menuState == 6) {
			if ((keyCode == 8) || (keyCode == 53) || (keyCode == -6)) {
				this.menuState = 4;
			} else if (keyCode == -7) {
				this.menuState = 0;
			}
		}
	}

	private void paintMenu(Graphics g) {
		drawTileGrid(g, 2, 2, 11, 2, 3);
		drawTileGrid(g, 3, 5, 9, 8, 3);
		drawTileGrid(g, 2, 14, 11, 3, 3);
		drawIconRow(g, 34, 40, new int[] { 14, 15 });
		SpriteUtil.drawSprite(g, this.images[20], PlayerStats.gold, 125, 42, 8, 10, 10, false);

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		int x1 = 30;
		int y1 = 30;

		int x = (GameCanvas.screenWidth - x1 * 4) / 2 + 5;
		int y = (GameCanvas.screenHeight - y1 * 2) / 2 - 10;

		int j;
		for (int i = 0; i < 4; i++) {
			g.drawImage(images[25], x + i * x1, y, 0);
			g.drawImage(images[25], x + i * x1, y + y1, 0);

			drawSlotIcon(g, x + i * x1 + (images[25].getWidth() - 16) / 2,
					y + (images[25].getHeight() - 16) / 2, i);
			drawSlotIcon(g, x + i * x1 + (images[25].getWidth() - 16) / 2,
					y + y1 + (images[25].getHeight() - 16) / 2, i + 4);

			SpriteUtil.drawSprite(g, this.images[18], getNextLevel(i),
					x + i * x1 + (images[25].getWidth() - 16) / 2 + 6, y + (images[25].getHeight() - 16)
							/ 2 + 9, 5, 7, 2, false);

			SpriteUtil.drawSprite(g, this.images[18], getNextLevel(i + 4),
					x + i * x1 + (images[25].getWidth() - 16) / 2 + 6, y + y1 + (images[25].getHeight() - 16)
							/ 2 + 9, 5, 7, 2, false);

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (!cursorHidden && (this.selectedIndex == i)) {
				g.setColor(16711680);
				if (this.discardCount == 0) {
					g.drawRect(x + i * x1, y, images[25].getWidth() - 1, images[25].getHeight() - 1);
					g.drawRect(x + i * x1 - 1, y - 1, images[25].getWidth() + 1, images[25].getHeight() + 1);
				} else if (this.discardCount == 1) {
					g.drawRect(x + i * x1, y + y1, images[25].getWidth() - 1, images[25].getHeight() - 1);
					g.drawRect(x + i * x1 - 1, y + y1 - 1, images[25].getWidth() + 1, images[25].getHeight() + 1);
				}
			}
		}

		if (this.menuState == 0) {
			if (game.textRenderer.hasContent()) {
				j = 97 + this.selectedIndex;
				String upgradeText = "";
				if (this.discardCount == 1) {
					upgradeText = DataTable.getLabel(j + 4, 2);

					switch (this.selectedIndex) {
					case 0:
						upgradeText = upgradeText + "#r增加生命上限：" +
								getUpgradeValue(this.selectedIndex + 4) + "。";
						break;
					case 1:
						upgradeText = upgradeText + "#r增加灵力上限：" +
								getUpgradeValue(this.selectedIndex + 4) + "。";
						break;
					case 2:
						upgradeText = upgradeText + "#r增加防御力：" +
								getUpgradeValue(this.selectedIndex + 4) + "。";
						break;
					case 3:
						upgradeText = upgradeText + "#r增加闪避率：" +
								getUpgradeValue(this.selectedIndex + 4) + "%。";
						break;
					}
				} else {
					if (this.selectedIndex == 3) {
						upgradeText = DataTable.getLabel(j, 1) + ":" + DataTable.getLabel(j, 2) + "#r持续时间：" +
								getUpgradeValue(this.selectedIndex) + "；消耗灵力：" +
								getUpgradeCost(this.selectedIndex) + "；冷却时间：" +
								getUpgradeLimit(this.selectedIndex) + "秒。";
					} else {
						upgradeText = DataTable.getLabel(j, 1) + ":" + DataTable.getLabel(j, 2) + "#r攻击力：" +
								getUpgradeValue(this.selectedIndex) + "；消耗灵力：" +
								getUpgradeCost(this.selectedIndex) + "；冷却时间：" +
								getUpgradeLimit(this.selectedIndex) + "秒。";
					}
				}
				game.textRenderer.drawText(upgradeText, 176, 50, false, 0, 16777215);
			}

			game.textRenderer.drawPanel(g, 32, 224, -2, 50, true);

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		int j2;

		if (this.menuState == 1) {
			j = 128;
			j2 = 80;
			int j3 = (GameCanvas.screenWidth - j) / 2;
			int y2 = (GameCanvas.screenHeight - j2) / 2;

			drawFrame(g, j3, y2, j, j2);

			g.setColor(16777215);
			g.drawString("升级", j3 + j / 2, y2 + j2 / 2 - 25, 17);
			g.drawString("快捷", j3 + j / 2, y2 + j2 / 2, 17);

			GameMath.drawImage(this.images[9], g, 2, j3 + 20, y2 + j2 / 2 - 20 + this.cursor2 * 25);
			g.drawImage(this.images[9], j3 + j - 20 - this.images[9].getWidth(),
					y2 + j2 / 2 - 20 + this.cursor2 * 25, 0);
		} else if (this.menuState == 2) {
			j = 128;
			j2 = 50;
			int j3 = (GameCanvas.screenWidth - j) / 2;
			int y2 = (GameCanvas.screenHeight - j2) / 2;
			drawFrame(g, j3, y2, j, j2);
			g.setColor(16777215);
			g.drawString("升级", j3 + j / 2, y2 + j2 / 2 - 10, 17);

			GameMath.drawImage(this.images[9], g, 2, j3 + 20, y2 + j2 / 2 - 5 + this.cursor2 * 25);
			g.drawImage(this.images[9], j3 + j - 20 - this.images[9].getWidth(),
					y2 + j2 / 2 - 5 + this.cursor2 * 25, 0);
		} else if (this.menuState == 3) {
			j = 128;
			j2 = 80;
			int j3 = (GameCanvas.screenWidth - j) / 2;
			int y2 = (GameCanvas.screenHeight - j2) / 2;

			drawFrame(g, j3, y2, j, j2);

			g.setColor(16777215);
			g.drawString("升级价格", j3 + j / 2, y2 + j2 / 2 - 30, 17);
			if (this.discardCount == 1) {
				g.drawString("" + getUpgradeCharge(this.selectedIndex + 4), j3 + j /
						2, y2 + j2 / 2 - 5, 17);
			} else {
				g.drawString("" + getUpgradeCharge(this.selectedIndex), j3 + j / 2,
						y2 + j2 / 2 - 5, 17);
			}
			g.drawImage(this.images[22], j3 + 10,
					y2 + j2 - this.images[22].getHeight() - 10, 0);
			g.drawImage(this.images[23],
					j3 + j - 10 - this.images[23].getWidth(), y2 + j2 - this.images[23].getHeight() -
							10, 0);
			if (this.cursor2 == 0) {
				GameMath.drawImage(this.images[9], g, 2,
						j3 + j - 10 - this.images[23].getWidth() - this.images[9].getWidth(),
						y2 + j2 - this.images[23].getHeight() - 10);
				g.drawImage(this.images[9], j3 + j - 10,
						y2 + j2 - this.images[23].getHeight() - 10, 0);
			} else if (this.cursor2 == 1) {
				GameMath.drawImage(this.images[9], g, 2, j3 + 10 - this.images[9].getWidth(),
						y2 + j2 - this.images[22].getHeight() - 10);
				g.drawImage(this.images[9], j3 + 10 + this.images[22].getWidth(),
						y2 + j2 - this.images[22].getHeight() - 10, 0);
			}
			return;
		} else if (this.menuState == 4) {
			j = 128;
			j2 = 50;
			int j3 = (GameCanvas.screenWidth - j) / 2;
			int y2 = (GameCanvas.screenHeight - j2) / 2;
			drawFrame(g, j3, y2, j, j2);

			int xx = j3 + (j - game.hud.slots.length * (images[25].getWidth() + 6)) / 2 + 3;
			int yy = y2 + 16;
			for (int i = 0; i < game.hud.slots.length; i++) {
				g.drawImage(this.images[25], xx + i * (this.images[25].getWidth() + 6), yy, 0);

				// slot values from 100 up refer to items
				if (game.hud.slots[i] >= 100) {
					int index = game.hud.slots[i] - 100;
					int itemId = controller.getItemType(index);
					drawDigitIcon(g,
							xx + i * (this.images[25].getWidth() + 6) + (this.images[25].getWidth() -
									14) / 2,
							yy + (this.images[25].getHeight() - 14) / 2,
							DataTable.getDigit(itemId, 4));
					SpriteUtil.drawSprite(g, this.images[18], controller.getItemIcon(index),
							xx + i * (this.images[25].getWidth() + 6),
							yy,
							5,
							7,
							2,
							false);
				} else if (game.hud.slots[i] != -1) {
					drawSlotIcon(g, xx + i * (this.images[25].getWidth() + 6) + (this.images[25]
							.getWidth() - 16) / 2, yy + (this.images[25].getHeight() - 16) /
							2, game.hud.slots[i]);
				}
				SpriteUtil.drawSprite(g, this.images[26], i + 3, xx + i * (this.images[25].getWidth() + 6) +
						this.images[25].getWidth() - 7, yy + this.images[25].getHeight() - 7, 7, 7, 1,
						false);

				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if (i == this.cursor2) {
					GameMath.drawImage(this.images[9], g, 2,
							xx + i * (this.images[25].getWidth() + 6) - this.images[9].getWidth(),
							yy + (this.images[25].getHeight() - this.images[9].getHeight()) / 2);
				}

			}


		} else if (this.menuState == 5) {
			j = 128;
			j2 = 50;
			int j3 = (GameCanvas.screenWidth - j) / 2;
			int y2 = (GameCanvas.screenHeight - j2) / 2;

			String[] text = { "金钱不足", "已经满级" };
			drawFrame(g, j3, y2, j, j2);
			g.setColor(16777215);
			g.drawString(text[this.cursor2], j3 + j / 2, y2 + j2 / 2 - 20, 17);
			g.drawImage(this.images[22], j3 + j / 2, y2 + j2 - this.images[22].getHeight() - 5, 17);
			return;
		} else if (this.menuState == 6) {
			j = 128;
			j2 = 50;
			int j3 = (GameCanvas.screenWidth - j) / 2;
			int y2 = (GameCanvas.screenHeight - j2) / 2;
			drawFrame(g, j3, y2, j, j2);
			g.setColor(16777215);
			g.drawString("快捷", j3 + j / 2, y2 + j2 / 2 - 10, 17);

			GameMath.drawImage(this.images[9], g, 2, j3 + 20, y2 + j2 / 2 - 5 + this.cursor2 * 25);
			g.drawImage(this.images[9], j3 + j - 20 - this.images[9].getWidth(),
					y2 + j2 / 2 - 5 + this.cursor2 * 25, 0);
		}

		GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, animFrame);
	}

	private String getEnemyName(int enemyType) {
		String name = "";
		switch (enemyType) {
		case 101:
			name = "妖怪";
			break;
		case 102:
			name = "猫妖";
			break;
		case 103:
			name = "黑社会";
			break;
		case 106:
			name = "青鱼精";
			break;
		case 110:
			name = "观音";
			break;
		}
		return name;
	}

	private String getItemName(int itemType) {
		String name = "";
		switch (itemType) {
		case 1:
			name = "女儿红";
			break;
		case 2:
			name = "竹笋";
			break;
		case 3:
			name = "人参果";
			break;
		case 4:
			name = "草药";
			break;
		case 5:
			name = "夜明珠";
		}
		return name;
	}

	private void paintQuest(Graphics g) {
		if (QuestLog.getTaskCount() != 0) {
			if (game.textRenderer.hasContent()) {
				String text = "#c2任务名称：#n#r" + QuestLog.getTaskName(0);
				text = text + "#r#c2任务目标：#n#r" + QuestLog.getTaskGoal(0);
				switch (QuestLog.getTaskType(0)) {
				case 0:
					for (int i = 0; i < QuestLog.getTargetCount(0); i++) {
						text = text + " #r" + getEnemyName(QuestLog.getTargetType(0, i)) + " : " +
								QuestLog.getCurrentCount(0, i) + " / " + QuestLog.getRequiredCount(0, i);
					}
					break;
				case 1:
					for (int i = 0; i < QuestLog.getTargetCount(0); i++) {
						text = text + " #r" + getItemName(QuestLog.getTargetType(0, i)) + " : " +
								QuestLog.getCurrentCount(0, i) + " / " + QuestLog.getRequiredCount(0, i);
					}
				}

				game.textRenderer.drawText(text, 176, GameCanvas.screenHeight - 50, false, 0, 16777215);
			}

			game.textRenderer.drawPanel(g, 32, 32, -2, 50, true);

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, animFrame);
	}
}
