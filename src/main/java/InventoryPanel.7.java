import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.ui.widget.TextRenderer;
import game.logic.item.data.BoardUtils;
import game.logic.item.data.PlayerStats;
import game.logic.item.data.SlotBoard;

// Inventory panel: draws the use, trade and item screens and routes menu and dialog keys.
public class InventoryPanel {
   static final short PANEL_HEIGHT = 208;
   static final short ICON_SIZE2 = 13;
   static final short ROW_HEIGHT = 18;
   // 图片资源
   public Image[] images;

   // 背包面板状态
   private byte screenState = 0;
   private boolean cursorHidden = false;
   private int animFrame = 0;
   PlayerStats controller;
   SlotBoard board;
   private byte dialogMode = 0;
   private byte cursor = 0;
   private byte savedScreen = 0;
   private byte counter = 0;
   private byte menuState = 0;
   private byte cursor2 = 0;
   private Image[] icons = null;
   byte resultIndex = 0;
   private byte cursorRow = 0;
   GameCanvas game;
   static byte busy = 0;
   public static int blinkTick = 0;

   // 绘制使用物品界面 - 与背包共用格子布局
   private void drawUseScreen(Graphics g) {
      drawTileGrid(g, 2, 3, 11, 5, 3);
      drawFloor(g, 3, 4, 1, 1);
      drawFloor(g, 3, 6, 1, 1);
      drawFloor(g, 2, 9, 11, 3);
      drawTileGrid(g, 2, 14, 11, 3, 3);
      int leftItem = this.controller.getSlotItem(4);
      int rightItem = this.controller.getSlotItem(5);
      if(leftItem != -1) {
         this.drawDigitIcon(g, 48 + 1, 64 + 1, BoardUtils.getInt(leftItem, 4));
         TextRenderer.drawNumber(g, this.images[18], this.controller.getSlotCount(4), 48 + 6, 72 + 1, 5, 7, 2, false);
      }

      if(rightItem != -1) {
         this.drawDigitIcon(g, 48 + 1, 96 + 1, BoardUtils.getInt(rightItem, 4));
         TextRenderer.drawNumber(g, this.images[18], this.controller.getSlotCount(5), 48 + 6, 104 + 1, 5, 7, 2, false);
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(15897344);
      g.fillRect(48 + 32, 64, 80, 16);
      g.fillRect(48 + 32, 96, 80, 16);
      g.setColor(16766208);
      int bgBar = GameMath.scaleValue(this.game.hud.firstSlotPercent, 100, 80);
      int mapBar = GameMath.scaleValue(this.game.hud.secondSlotPercent, 100, 80);
      g.fillRect(48 + 32, 64 + 2, bgBar, 12);
      g.fillRect(48 + 32, 96 + 2, mapBar, 12);
      TextRenderer.drawNumber(g, this.images[20], this.game.hud.firstSlotPercent, 160, 66, 8, 10, 3, false);
      // 在数值后绘制数字图集中的附加符号
      g.setClip(184, 67, 8, 10);
      g.drawImage(this.images[20], 96, 67, 0);
      TextRenderer.drawNumber(g, this.images[20], this.game.hud.secondSlotPercent, 160, 99, 8, 10, 3, false);
      g.setClip(184, 99, 8, 10);
      g.drawImage(this.images[20], 96, 99, 0);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(this.controller.columns != 11 || this.controller.rows != 3) {
         this.controller.resize(11, 3, false);
      }

      boolean usePlayer = this.menuState == 1;
      this.drawGrid(g, 2, 9, usePlayer);
      if(this.game.textRenderer.needsText()) {
         if(usePlayer && this.controller.getItemCount() > 0) {
            int itemIndex = this.controller.getSelectedItem();
            this.game.textRenderer.setText(BoardUtils.getText(itemIndex, 1) + ":" + BoardUtils.getText(itemIndex, 2), 176, 50, false, 0, 16777215);
         } else {
            this.game.textRenderer.setText(labels[4][1], 176, 50, false, 0, 16777215);
         }
      }

      this.game.textRenderer.draw(g, 32, 224, -2, 50, true);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(this.cursor2 == 0 && !this.cursorHidden) {
         g.setColor(16711680);
         g.drawRect(48, 64, 143, 15);
         g.drawRect(47, 63, 145, 17);
      } else if(this.cursor2 == 1 && !this.cursorHidden) {
         g.setColor(16711680);
         g.drawRect(48, 96, 143, 15);
         g.drawRect(47, 95, 145, 17);
      }

      if(this.menuState == 2) {
         int boxW = 128;
         int boxH = 50;
         int boxX = (GameCanvas.screenWidth - boxW) / 2;
         int boxY = (GameCanvas.screenHeight - boxH) / 2;
         this.drawFrame(g, boxX, boxY, boxW, boxH);
         g.setColor(16777215);
         g.drawString("类型不匹配", boxX + boxW / 2, boxY + boxH / 2 - 20, 17);
         g.drawImage(this.images[22], boxX + boxW / 2, boxY + boxH - this.images[22].getHeight() - 5, 17);
      } else {
         GameCanvas.drawSoftKeys(g, (byte)0, (byte)1, this.animFrame);
      }
   }

   // 处理使用界面按键 - 独立状态管理
   private void handleMenuKey2(int key) {
      if(this.menuState == 0) {
         if(key != 1 && key != 50) {
            if(key != 6 && key != 56) {
               if(key != 2 && key != 52) {
                  if(key != 5 && key != 54) {
                     if(key != 8 && key != 53 && key != -6) {
                        if(key == -7) {
                           this.cursorHidden = true;
                           this.menuState = 0;
                           this.cursor2 = 0;
                           this.game.textRenderer.reset();
                        }
                     } else {
                        this.menuState = 1;
                        this.game.textRenderer.reset();
                     }
                  } else {
                     if(this.cursor2 == 0) {
                        this.game.hud.firstSlotPercent += 10;
                        if(this.game.hud.firstSlotPercent > 100) {
                           this.game.hud.firstSlotPercent = 0;
                        }
                     } else if(this.cursor2 == 1) {
                        this.game.hud.secondSlotPercent += 10;
                        if(this.game.hud.secondSlotPercent > 100) {
                           this.game.hud.secondSlotPercent = 0;
                        }
                     }
                  }
               } else {
                  if(this.cursor2 == 0) {
                     this.game.hud.firstSlotPercent -= 10;
                     if(this.game.hud.firstSlotPercent < 0) {
                        this.game.hud.firstSlotPercent = 100;
                     }
                  } else if(this.cursor2 == 1) {
                     this.game.hud.secondSlotPercent -= 10;
                     if(this.game.hud.secondSlotPercent < 0) {
                        this.game.hud.secondSlotPercent = 100;
                     }
                  }
               }
            } else {
               this.cursor2 = (byte)(this.cursor2 == 1?0:1);
            }
         } else {
            this.cursor2 = (byte)(this.cursor2 == 0?1:0);
         }
      } else if(this.menuState == 1) {
         byte action = this.mapKeyAction(key);
         if(action == 0) {
            int itemIndex = this.controller.getSelectedItem();
            if(this.cursor2 == 0) {
               if(this.getItemValue(itemIndex, 0) > 0) {
                  this.controller.assignSelectedToSlot(4);
               } else {
                  this.menuState = 2;
               }
            } else if(this.cursor2 == 1) {
               if(this.getItemValue(itemIndex, 1) > 0) {
                  this.controller.assignSelectedToSlot(5);
               } else {
                  this.menuState = 2;
               }
            }
         } else if(action == 1) {
            this.menuState = 0;
            this.game.textRenderer.reset();
         }
      } else if(this.menuState == 2 && (key == 8 || key == 53)) {
         this.menuState = 1;
      }

   }

   // 按键分发 - 根据screenState分发到对应处理方法
   private void dispatchKey(int key) {
      if(this.cursorHidden) {
         this.handleSelectKey(key);
      } else {
         switch(this.screenState) {
         case 1:
            this.handleKey(key);
            break;
         case 2:
            this.handleKey3(key);
         case 3:
         default:
            break;
         case 4:
            this.handleMenuKey2(key);
         }

      }
   }

   // 绘制单个物品图标（14x14图集）
   private void drawDigitIcon(Graphics g, int x, int y, int index) {
      g.setClip(x, y, 14, 14);
      g.drawImage(this.images[21], x - index * 14, y, 0);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   private void drawSlotIcon(Graphics g, int x, int y, int index) {
      g.setClip(x, y, 16, 16);
      g.drawImage(this.images[27], x - index * 16, y, 0);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   // 绘制图标行（13x13单个图标排列）
   private void drawIconRow(Graphics g, int x, int y, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         g.setClip(x + i * 13, y, 13, 13);
         g.drawImage(this.images[19], x + i * 13 - values[i] * 13, y, 0);
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   // 绘制背包格子面板
   private void drawGrid(Graphics g, int gridX, int gridY, boolean showCursor) {
      int cell = 16;
      int baseX = gridX * cell;
      int baseY = gridY * cell;
      int total = 0;
      int count = 0;
      int prev = -1;

      for(int col = 0; col < this.controller.columns; ++col) {
         for(int row = 0; row < this.controller.rows; ++row) {
            int px = baseX + col * cell;
            int py = baseY + row * cell;
            int slot;
            slot = this.controller.getItemAt(col, row);
            if(slot >= 0) {
               this.drawDigitIcon(g, px + 1, py + 1, BoardUtils.getInt(slot, 4));
               if(BoardUtils.getInt(slot, 5) > 1) {
                  TextRenderer.drawNumber(g, this.images[18], this.controller.getCountAt(col, row), px + 5, py + 8, 5, 7, 2, false);
               }
               if(BoardUtils.getInt(slot, 0) == 0) {
                  int status = this.getItemValue(slot, 5);
                  TextRenderer.drawNumber(g, this.images[18], status, px + 5, py + 8, 5, 7, 2, false);
               }
            }
         }
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(showCursor) {
         int cx = baseX + this.controller.getCursorColumn() * cell;
         int cy = baseY + this.controller.getCursorRow() * cell;
         g.setColor(16711680);
         g.drawRect(cx - 1, cy - 1, cell + 1, cell + 1);
         g.drawRect(cx - 2, cy - 2, cell + 3, cell + 3);
      }
   }

   // 映射按键到动作
   private byte mapKeyAction(int key) {
      if(key != 1 && key != 50) {
         if(key != 6 && key != 56) {
            if(key != 2 && key != 52) {
               if(key != 5 && key != 54) {
                  if(key == 8 || key == 53 || key == -6) {
                     return (byte)(this.controller.getItemCount() > 0?0:-1);
                  } else if(key == -7) {
                     return 1;
                  } else {
                     return -1;
                  }
               } else {
                  this.controller.moveCursorForward(1);
                  this.game.textRenderer.reset();
                  return -1;
               }
            } else {
               this.controller.moveCursorBack(1);
               this.game.textRenderer.reset();
               return -1;
            }
         } else {
            this.controller.moveCursorForward(this.controller.columns);
            this.game.textRenderer.reset();
            return -1;
         }
      } else {
         this.controller.moveCursorBack(this.controller.columns);
         this.game.textRenderer.reset();
         return -1;
      }
   }

   // 加载商品背包
   public void loadGoods(String name) {
      try {
         this.board = new SlotBoard("/goods/" + name);
         this.board.resize(5, 8, false);
         this.savedScreen = busy;
         busy = 4;
         this.dialogMode = 0;
         this.cursor = 0;
         this.counter = 0;
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   // 卸载商品背包
   private void unloadGoods() {
      this.board.release();
      this.board = null;
      busy = this.savedScreen;
   }

   // 绘制物品交易界面 - 与背包共用格子布局
   private void drawInventory(Graphics g) {
      boolean buying = false;
      boolean selling = false;

      if(this.dialogMode == 1) {
         buying = true;
      } else if(this.dialogMode == 2) {
         selling = true;
      }

      this.drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

      this.drawFrame(g, 16, 16, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32);

      this.drawTileGrid(g, 2, 2, 11, 2, 3);
      this.drawFloor(g, 2, 5, 5, 8);
      this.drawFloor(g, 8, 5, 5, 8);
      this.drawTileGrid(g, 2, 14, 11, 3, 3);
      g.setColor(16777215);

      g.drawString("买入", 72, 55, 17);
      g.drawString("卖出", 168, 55, 17);

      this.drawIconRow(g, 40 - 6, 40, new int[]{14, 15});
      TextRenderer.drawNumber(g, this.images[20], PlayerStats.money, 36 + 48 + 41, 42, 8, 10, 10, false);

      if(this.board.columns != 5 || this.board.rows != 8) {
         this.board.resize(5, 8, false);
      }

      this.drawGoodsGrid(g, 2, 5, buying);
      if(this.controller.columns != 5 || this.controller.rows != 8) {
         this.controller.resize(5, 8, false);
      }

      this.drawGrid(g, 8, 5, selling);

      // 信息框
      if(buying || this.dialogMode == 3 || this.dialogMode == 4) {
         if(this.game.textRenderer.needsText()) {
            int itemIndex = this.board.getSelectedItem();
            String info;
            info = BoardUtils.getText(itemIndex, 1) + "#r" + "买入价格：" + BoardUtils.getInt(itemIndex, 3) + "#r" + BoardUtils.getText(itemIndex, 2);
            this.game.textRenderer.setText(info, 176, 50, false, 0, 16777215);
         }

         this.game.textRenderer.draw(g, 32, 224, -2, 50, true);
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      } else if(selling || this.dialogMode == 5 || this.dialogMode == 6) {
         if(this.game.textRenderer.needsText() && this.controller.getSelectedCount() > 0) {
            int itemIndex = this.controller.getSelectedItem();
            String info;

            info = BoardUtils.getText(itemIndex, 1) + "#r" + "卖出价格：" + BoardUtils.getInt(itemIndex, 3) * 10 / 100 + "#r" + BoardUtils.getText(itemIndex, 2);
            this.game.textRenderer.setText(info, 176, 50, false, 0, 16777215);
         }

         this.game.textRenderer.draw(g, 32, 224, -2, 50, true);
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

      // 绘制背包边框
      if(this.dialogMode == 0) {
         g.setColor(16711935);
         if(this.cursor == 0) {
            g.drawRect(32 - this.blinkTick % 2, 80 - this.blinkTick % 2, 79 + this.blinkTick % 2 * 2, 127 + this.blinkTick % 2 * 2);
         } else if(this.cursor == 1) {
            g.drawRect(128 - this.blinkTick % 2, 80 - this.blinkTick % 2, 79 + this.blinkTick % 2 * 2, 127 + this.blinkTick % 2 * 2);
         }
      } else if(this.dialogMode != 3 && this.dialogMode != 5) {
         if(this.dialogMode != 4 && this.dialogMode != 6) {
            if(this.dialogMode == 7 || this.dialogMode == 8) {
               int dialogW2 = 128;
               int dialogH2 = 50;
               int dialogX2 = (GameCanvas.screenWidth - dialogW2) / 2;
               int dialogY2 = (GameCanvas.screenHeight - dialogH2) / 2;
               String[] messages = new String[]{"购买成功", "金钱不足", "背包已满", "卖出成功"};
               this.drawFrame(g, dialogX2, dialogY2, dialogW2, dialogH2);
               g.setColor(16777215);
               g.drawString(messages[this.cursor], dialogX2 + dialogW2 / 2, dialogY2 + dialogH2 / 2 - 20, 17);
               g.drawImage(this.images[22], dialogX2 + dialogW2 / 2, dialogY2 + dialogH2 - this.images[22].getHeight() - 5, 17);
               return;
            }
         } else {
            int dialogW = 128;
            int dialogH = 80;
            int dialogX = (GameCanvas.screenWidth - dialogW) / 2;
            int dialogY = (GameCanvas.screenHeight - dialogH) / 2;

            this.drawFrame(g, dialogX, dialogY, dialogW, dialogH);
            g.setColor(16777215);

            if(this.dialogMode == 4) {
               g.drawString("买入数量", dialogX + dialogW / 2, dialogY + dialogH / 2 - 30, 17);
            }

            if(this.dialogMode == 6) {
               g.drawString("卖出数量", dialogX + dialogW / 2, dialogY + dialogH / 2 - 30, 17);
            }

            TextRenderer.drawNumber(g, this.images[20], this.counter, dialogX + dialogW / 2 - 8, dialogY + dialogH / 2, 8, 10, 2, false);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            g.drawImage(this.images[22], dialogX + 10, dialogY + dialogH - this.images[22].getHeight() - 10, 0);
            g.drawImage(this.images[23], dialogX + dialogW - 10 - this.images[23].getWidth(), dialogY + dialogH - this.images[23].getHeight() - 10, 0);

            if(this.cursor == 0) {
               GameMath.drawImage(this.images[9], g, 2, dialogX + dialogW / 2 + 10, dialogY + dialogH / 2 - 2);
               g.drawImage(this.images[9], dialogX + dialogW / 2 - 10 - this.images[9].getWidth(), dialogY + dialogH / 2 - 2, 0);
            } else if(this.cursor == 1) {
               GameMath.drawImage(this.images[9], g, 2, dialogX + dialogW - 10 - this.images[23].getWidth() - this.images[9].getWidth(), dialogY + dialogH - this.images[23].getHeight() - 10);
               g.drawImage(this.images[9], dialogX + dialogW - 10, dialogY + dialogH - this.images[23].getHeight() - 10, 0);
            } else if(this.cursor == 2) {
               GameMath.drawImage(this.images[9], g, 2, dialogX + 10 - this.images[9].getWidth(), dialogY + dialogH - this.images[22].getHeight() - 10);
               g.drawImage(this.images[9], dialogX + 10 + this.images[22].getWidth(), dialogY + dialogH - this.images[22].getHeight() - 10, 0);
            }
            return;
         }
      } else {
         int dialogW3 = 128;
         int dialogH3 = 50;
         int dialogX3 = (GameCanvas.screenWidth - dialogW3) / 2;
         int start = (GameCanvas.screenHeight - dialogH3) / 2;
         this.drawFrame(g, dialogX3, start, dialogW3, dialogH3);
         g.setColor(16777215);
         if(this.dialogMode == 3) {
            g.drawString("买入", dialogX3 + dialogW3 / 2, start + dialogH3 / 2 - 15, 17);
         }

         if(this.dialogMode == 5) {
            g.drawString("卖出", dialogX3 + dialogW3 / 2, start + dialogH3 / 2 - 15, 17);
         }

         g.drawImage(this.images[22], dialogX3 + 10, start + dialogH3 - this.images[22].getHeight() - 10, 0);
         g.drawImage(this.images[23], dialogX3 + dialogW3 - 10 - this.images[23].getWidth(), start + dialogH3 - this.images[23].getHeight() - 10, 0);

         if(this.cursor == 0) {
            GameMath.drawImage(this.images[9], g, 2, dialogX3 + dialogW3 - 10 - this.images[23].getWidth() - this.images[9].getWidth(), start + dialogH3 - this.images[23].getHeight() - 10);
            g.drawImage(this.images[9], dialogX3 + dialogW3 - 10, start + dialogH3 - this.images[23].getHeight() - 10, 0);
         } else if(this.cursor == 1) {
            GameMath.drawImage(this.images[9], g, 2, dialogX3 + 10 - this.images[9].getWidth(), start + dialogH3 - this.images[22].getHeight() - 10);
            g.drawImage(this.images[9], dialogX3 + 10 + this.images[22].getWidth(), start + dialogH3 - this.images[22].getHeight() - 10, 0);
         }
         return;
      }

      GameCanvas.drawSoftKeys(g, (byte)-1, (byte)1, this.animFrame);
   }

   // 绘制商品格子面板
   private void drawGoodsGrid(Graphics g, int gridX, int gridY, boolean showCursor) {
      int cell = 16;
      int baseX = gridX * cell;
      int baseY = gridY * cell;
      int total = 0;
      int count = 0;
      int prev = -1;

      for(int col = 0; col < this.board.columns; ++col) {
         for(int row = 0; row < this.board.rows; ++row) {
            int px = baseX + col * cell;
            int py = baseY + row * cell;
            int slot;
            slot = this.board.getItemAt(col, row);
            if(slot >= 0) {
               this.drawDigitIcon(g, px + 1, py + 1, BoardUtils.getInt(slot, 4));
            }
         }
      }

      if(showCursor) {
         int cx = baseX + this.board.getCursorColumn() * cell;
         int cy = baseY + this.board.getCursorRow() * cell;
         g.setColor(16711680);
         g.drawRect(cx - 1, cy - 1, cell + 1, cell + 1);
         g.drawRect(cx - 2, cy - 2, cell + 3, cell + 3);
      }
   }

   // 购买物品
   private void purchaseItem(int slot) {
      if(this.board.canAfford(slot, 100)) {
         if(this.board.hasRoom(this.controller, slot)) {
            this.board.buy(this.controller, slot, 100);
            this.dialogMode = 7;
            this.cursor = 0;
         } else {
            this.dialogMode = 7;
            this.cursor = 2;
         }
      } else {
         this.dialogMode = 7;
         this.cursor = 1;
      }

   }
}
