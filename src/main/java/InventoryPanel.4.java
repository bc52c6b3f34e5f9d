import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.ui.text.TextRenderer;
import game.core.data.items.PlayerStats;
import game.core.data.items.BoardUtils;

public class InventoryPanel {
   static final short LAYOUT_WIDTH = 208;
   public Image[] images;
   private boolean cursorHidden = false;
   private int animFrame = 0;
   PlayerStats controller;
   private byte cursor = 0;
   private byte selectedOption = 0;
   private byte discardCount = 0;
   private byte extraState = 0;
   GameCanvas game;
   private boolean visible;

   private void paintInventory(Graphics graphics) {
      boolean bagFocused = false;
      if (this.cursor == 3) {
         bagFocused = true;
      }

      this.drawTileGrid(graphics, 2, 2, 11, 7, 3);
      this.drawFloor(graphics, 2, 10, 11, 3);
      this.drawTileGrid(graphics, 2, 14, 11, 3, 3);
      this.drawIconRow(graphics, 34, 40, new int[]{14, 15});
      TextRenderer.drawNumber(graphics, this.images[20], PlayerStats.gold, 125, 42, 8, 10, 10, false);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (this.controller.gridColumns != 11 || this.controller.gridRows != 3) {
         this.controller.setGrid(11, 3, false);
      }

      this.drawGrid(graphics, 2, 10, bagFocused);
      if (this.cursor == 0 || this.cursor == 1 || this.cursor == 2 || this.cursor == 3 || this.cursor == 4 || this.cursor == 5 || this.cursor == 6 || this.cursor == 7 || this.cursor == 10 || this.cursor == 11 || this.cursor == 22) {
         int[] bonuses;
         if (this.cursor != 0 && this.cursor != 1 && this.cursor != 2 && this.controller.itemCount() > 0) {
            bonuses = this.getItemBonuses(this.controller.selectedItem());
         } else {
            bonuses = new int[]{0, 0, 0, 0, 0, 0};
         }

         this.drawFloor(graphics, 6, 4, 1, 1);
         if (this.game.hud.equipped[0] != -1) {
            this.drawDigitIcon(graphics, 97, 65, BoardUtils.getValue(this.game.hud.equipped[0], 4));
            TextRenderer.drawNumber(graphics, this.images[18], this.getItemValue(this.game.hud.equipped[0], 5), 102, 73, 5, 7, 2, false);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }

         this.drawFloor(graphics, 8, 4, 1, 1);
         if (this.game.hud.equipped[1] != -1) {
            this.drawDigitIcon(graphics, 129, 65, BoardUtils.getValue(this.game.hud.equipped[1], 4));
         }

         // a minus or plus sign in front of each non-zero bonus
         for(int stat = 0; stat < 6; ++stat) {
            int signX;
            if (stat % 2 == 0) {
               signX = 70;
            } else {
               signX = 166;
            }

            int signY;
            switch(stat) {
               case 0:
               case 1:
                  signY = 86;
                  break;
               case 2:
               case 3:
                  signY = 104;
                  break;
               default:
                  signY = 122;
            }

            graphics.setClip(signX, signY, 8, 10);
            if (bonuses[stat] < 0) {
               graphics.drawImage(this.images[20], signX - 2 * 52, signY, 0);
            } else if (bonuses[stat] > 0) {
               graphics.drawImage(this.images[20], signX - 2 * 48, signY, 0);
            }
         }

         this.drawIconRow(graphics, 34, 84, new int[]{2, 4});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[0]), 70, 86, 8, 10, 5, false);
         this.drawIconRow(graphics, 130, 84, new int[]{3, 4});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[1]), 166, 86, 8, 10, 5, false);
         this.drawIconRow(graphics, 34, 102, new int[]{5, 6});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[2]), 70, 104, 8, 10, 5, false);
         this.drawIconRow(graphics, 130, 102, new int[]{7, 8});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[3]), 166, 104, 8, 10, 5, false);
         this.drawIconRow(graphics, 34, 120, new int[]{9, 6});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[4]), 70, 122, 8, 10, 4, false);
         graphics.setClip(102, 122, 8, 10);
         graphics.drawImage(this.images[20], 14, 122, 0);
         this.drawIconRow(graphics, 130, 120, new int[]{10, 11});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[5]), 166, 122, 8, 10, 4, false);
         graphics.setClip(198, 122, 8, 10);
         graphics.drawImage(this.images[20], 110, 122, 0);
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      } else if (this.cursor == 8 || this.cursor == 9 || this.cursor == 20 || this.cursor == 21) {
         this.drawFloor(graphics, 4, 4, 2, 2);
         int item = 0;
         if (this.cursor != 8 && this.cursor != 20) {
            if (this.cursor == 9 || this.cursor == 21) {
               item = this.game.hud.equipped[0];
            }
         } else {
            item = this.controller.selectedItem();
         }

         this.drawIconRow(graphics, 122, 89, new int[]{0, 1});
         TextRenderer.drawNumber(graphics, this.images[20], this.getItemValue(item, 5), 152, 91, 8, 10, 3, false);
         this.drawIconRow(graphics, 64, 104, new int[]{14, 15});
         TextRenderer.drawNumber(graphics, this.images[20], this.getItemValue(item, 3) * 100, 95, 106, 8, 10, 10, false);
         int[] difference;
         if (this.getItemValue(item, 5) != 9) {
            difference = this.getItemDifference(item + 1, item);
         } else {
            difference = this.getItemDifference(item, item);
         }

         this.drawIconRow(graphics, 34, 124, new int[]{5, 6});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(difference[2]), 70, 126, 8, 10, 5, false);
         this.drawIconRow(graphics, 130, 124, new int[]{9, 6});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(difference[4]), 166, 126, 8, 10, 4, false);
         graphics.setClip(198, 126, 8, 10);
         graphics.drawImage(this.images[20], 110, 126, 0);
         graphics.setClip(70, 126, 8, 10);
         graphics.drawImage(this.images[20], -26, 126, 0);
         graphics.setClip(166, 126, 8, 10);
         graphics.drawImage(this.images[20], 70, 126, 0);
         graphics.setClip(65, 65, 30, 30);
         graphics.drawImage(this.images[24], 65 - (this.getItemValue(item, 2) - 1) * 30, 65, 0);
         if (this.game.textRenderer.needsText()) {
            this.game.textRenderer.setText((new StringBuffer()).append(BoardUtils.getText(item, 1)).append(":").append(BoardUtils.getText(item, 2)).toString(), 176, 50, false, 0, 16777215);
         }

         this.game.textRenderer.paint(graphics, 32, 224, -2, 50, true);
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         int frameWidth = 176;
         int frameHeight = 50;
         int frameX = (GameCanvas.screenWidth - frameWidth) / 2;
         int frameY = (GameCanvas.screenHeight - frameHeight) / 2 + 30;
         this.drawFrame(graphics, frameX, frameY, frameWidth, frameHeight);
         graphics.setColor(16777215);
         graphics.drawString("\u662f\u5426\u5347\u7ea7", frameX + frameWidth / 2, frameY + frameHeight / 2 - 10, 17);
         if (this.cursor == 20 || this.cursor == 21) {
            int boxWidth = 128;
            int boxHeight = 50;
            int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
            int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
            String[] messages = new String[]{"\u91d1\u94b1\u4e0d\u8db3", "\u65e0\u9700\u4f7f\u7528", "\u5df2\u7ecf\u6ee1\u7ea7", "\u5347\u7ea7\u6210\u529f"};
            this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(16777215);
            graphics.drawString(messages[this.selectedOption], boxX + boxWidth / 2, boxY + boxHeight / 2 - 20, 17);
            graphics.drawImage(this.images[22], boxX + boxWidth / 2, boxY + boxHeight - this.images[22].getHeight() - 5, 17);
            return;
         }
      }

      if (this.cursor == 22) {
         int boxWidth = 128;
         int boxHeight = 50;
         int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
         int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
         String[] messages = new String[]{"\u91d1\u94b1\u4e0d\u8db3", "\u65e0\u9700\u4f7f\u7528", "\u5df2\u7ecf\u6ee1\u7ea7"};
         this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
         graphics.setColor(16777215);
         graphics.drawString(messages[this.selectedOption], boxX + boxWidth / 2, boxY + boxHeight / 2 - 20, 17);
         graphics.drawImage(this.images[22], boxX + boxWidth / 2, boxY + boxHeight - this.images[22].getHeight() - 5, 17);
         return;
      }

      if (this.cursor == 0) {
         if (!this.cursorHidden) {
            int markX = 0;
            int tileSize = 16;
            if (this.selectedOption == 0) {
               markX = 6 * tileSize;
            } else if (this.selectedOption == 1) {
               markX = 8 * tileSize;
            }

            int markY = 4 * tileSize;
            graphics.setColor(16711680);
            graphics.drawRect(markX - 1, markY - 1, tileSize + 1, tileSize + 1);
            graphics.drawRect(markX - 2, markY - 2, tileSize + 3, tileSize + 3);
            byte equippedItem = this.game.hud.equipped[this.selectedOption];
            if (equippedItem != -1) {
               if (this.game.textRenderer.needsText()) {
                  this.game.textRenderer
                     .setText(
                        (new StringBuffer())
                           .append(BoardUtils.getText(equippedItem, 1))
                           .append(":")
                           .append(BoardUtils.getText(equippedItem, 2))
                           .toString(),
                        176,
                        50,
                        false,
                        0,
                        16777215
                     );
               }

               this.game.textRenderer.paint(graphics, 32, 224, -2, 50, true);
               graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
         }
      } else if (this.cursor != 1 && this.cursor != 5) {
         if (this.cursor != 2 && this.cursor != 7) {
            if (this.cursor != 4 && this.cursor != 6) {
               if (this.cursor == 3) {
                  if (this.game.textRenderer.needsText() && this.controller.itemCount() > 0) {
                     int selected = this.controller.selectedItem();
                     this.game.textRenderer
                        .setText(
                           (new StringBuffer())
                              .append(BoardUtils.getText(selected, 1))
                              .append(":")
                              .append(BoardUtils.getText(selected, 2))
                              .toString(),
                           176,
                           50,
                           false,
                           0,
                           16777215
                        );
                  }

                  this.game.textRenderer.paint(graphics, 32, 224, -2, 50, true);
                  graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               } else if (this.cursor == 10) {
                  int boxWidth = 128;
                  int boxHeight = 80;
                  int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
                  int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
                  this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
                  graphics.setColor(16777215);
                  graphics.drawString("\u4e22\u5f03\u6570\u91cf", boxX + boxWidth / 2, boxY + boxHeight / 2 - 30, 17);
                  TextRenderer.drawNumber(
                     graphics, this.images[20], this.discardCount, boxX + boxWidth / 2 - 8, boxY + boxHeight / 2, 8, 10, 2, false
                  );
                  graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  graphics.drawImage(this.images[22], boxX + 10, boxY + boxHeight - this.images[22].getHeight() - 10, 0);
                  graphics.drawImage(
                     this.images[23], boxX + boxWidth - 10 - this.images[23].getWidth(), boxY + boxHeight - this.images[23].getHeight() - 10, 0
                  );
                  if (this.selectedOption == 0) {
                     GameMath.drawImage(
                        this.images[9],
                        graphics,
                        2,
                        boxX + boxWidth / 2 + 10,
                        boxY + boxHeight / 2 - 2
                     );
                     graphics.drawImage(
                        this.images[9],
                        boxX + boxWidth / 2 - 10 - this.images[9].getWidth(),
                        boxY + boxHeight / 2 - 2,
                        0
                     );
                  } else if (this.selectedOption == 1) {
                     GameMath.drawImage(
                        this.images[9],
                        graphics,
                        2,
                        boxX + boxWidth - 10 - this.images[23].getWidth() - this.images[9].getWidth(),
                        boxY + boxHeight - this.images[23].getHeight() - 10
                     );
                     graphics.drawImage(
                        this.images[9],
                        boxX + boxWidth - 10,
                        boxY + boxHeight - this.images[23].getHeight() - 10,
                        0
                     );
                  } else if (this.selectedOption == 2) {
                     GameMath.drawImage(
                        this.images[9],
                        graphics,
                        2,
                        boxX + 10 - this.images[9].getWidth(),
                        boxY + boxHeight - this.images[22].getHeight() - 10
                     );
                     graphics.drawImage(
                        this.images[9],
                        boxX + 10 + this.images[22].getWidth(),
                        boxY + boxHeight - this.images[22].getHeight() - 10,
                        0
                     );
                  }

                  return;
               } else if (this.cursor == 11) {
                  int boxWidth = 128;
                  int boxHeight = 50;
                  int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
                  int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
                  this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
                  int slotsX = boxX + (boxWidth - this.game.hud.quickSlots.length * (this.images[25].getWidth() + 6)) / 2 + 3;
                  int slotsY = boxY + 16;

                  for(int slot = 0; slot < this.game.hud.quickSlots.length; ++slot) {
                     graphics.drawImage(this.images[25], slotsX + slot * (this.images[25].getWidth() + 6), slotsY, 0);
                     // values from 100 up refer to an inventory slot
                     if (this.game.hud.quickSlots[slot] >= 100) {
                        int inventorySlot = this.game.hud.quickSlots[slot] - 100;
                        int slotItem = this.controller.itemAt(inventorySlot);
                        this.drawDigitIcon(
                           graphics,
                           slotsX + slot * (this.images[25].getWidth() + 6) + (this.images[25].getWidth() - 14) / 2,
                           slotsY + (this.images[25].getHeight() - 14) / 2,
                           BoardUtils.getValue(slotItem, 4)
                        );
                        TextRenderer.drawNumber(
                           graphics,
                           this.images[18],
                           this.controller.quantityAt(inventorySlot),
                           slotsX + slot * (this.images[25].getWidth() + 6),
                           slotsY,
                           5,
                           7,
                           2,
                           false
                        );
                     } else if (this.game.hud.quickSlots[slot] != -1) {
                        this.drawSlotIcon(
                           graphics,
                           slotsX + slot * (this.images[25].getWidth() + 6) + (this.images[25].getWidth() - 16) / 2,
                           slotsY + (this.images[25].getHeight() - 16) / 2,
                           this.game.hud.quickSlots[slot]
                        );
                     }

                     TextRenderer.drawNumber(
                        graphics,
                        this.images[26],
                        slot + 3,
                        slotsX + slot * (this.images[25].getWidth() + 6) + this.images[25].getWidth() - 7,
                        slotsY + this.images[25].getHeight() - 7,
                        7,
                        7,
                        1,
                        false
                     );
                     graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                     if (slot == this.selectedOption) {
                        GameMath.drawImage(
                           this.images[9],
                           graphics,
                           2,
                           slotsX + slot * (this.images[25].getWidth() + 6) - this.images[9].getWidth(),
                           slotsY + (this.images[25].getHeight() - this.images[9].getHeight()) / 2
                        );
                     }
                  }
               }
            } else {
               int boxWidth = 128;
               int boxHeight = 90;
               int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
               int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
               this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
               graphics.setColor(16777215);
               if (this.cursor == 4) {
                  graphics.drawString("\u5347\u7ea7", boxX + boxWidth / 2, boxY + boxHeight / 2 - 35, 17);
                  graphics.drawString("\u88c5\u5907", boxX + boxWidth / 2, boxY + boxHeight / 2 - 10, 17);
                  graphics.drawString("\u4e22\u5f03", boxX + boxWidth / 2, boxY + boxHeight / 2 + 15, 17);
               } else if (this.cursor == 6) {
                  graphics.drawString("\u4f7f\u7528", boxX + boxWidth / 2, boxY + boxHeight / 2 - 35, 17);
                  graphics.drawString("\u5feb\u6377", boxX + boxWidth / 2, boxY + boxHeight / 2 - 10, 17);
                  graphics.drawString("\u4e22\u5f03", boxX + boxWidth / 2, boxY + boxHeight / 2 + 15, 17);
               }

               GameMath.drawImage(this.images[9], graphics, 2, boxX + 20, boxY + boxHeight / 2 - 30 + this.selectedOption * 25);
               graphics.drawImage(
                  this.images[9],
                  boxX + boxWidth - 20 - this.images[9].getWidth(),
                  boxY + boxHeight / 2 - 30 + this.selectedOption * 25,
                  0
               );
            }
         } else {
            int boxWidth = 128;
            int boxHeight = 50;
            int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
            int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
            this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(16777215);
            if (this.cursor == 2) {
               graphics.drawString("\u5378\u4e0b", boxX + boxWidth / 2, boxY + boxHeight / 2 - 10, 17);
            } else if (this.cursor == 7) {
               graphics.drawString("\u4e22\u5f03", boxX + boxWidth / 2, boxY + boxHeight / 2 - 10, 17);
            }

            GameMath.drawImage(this.images[9], graphics, 2, boxX + 20, boxY + boxHeight / 2 - 5 + 0);
            graphics.drawImage(
               this.images[9],
               boxX + boxWidth - 20 - this.images[9].getWidth(),
               boxY + boxHeight / 2 - 5 + 0,
               0
            );
         }
      } else {
         int boxWidth = 128;
         int boxHeight = 80;
         int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
         int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
         this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
         graphics.setColor(16777215);
         if (this.cursor == 1) {
            graphics.drawString("\u5347\u7ea7", boxX + boxWidth / 2, boxY + boxHeight / 2 - 25, 17);
            graphics.drawString("\u5378\u4e0b", boxX + boxWidth / 2, boxY + boxHeight / 2, 17);
         } else if (this.cursor == 5) {
            graphics.drawString("\u88c5\u5907", boxX + boxWidth / 2, boxY + boxHeight / 2 - 25, 17);
            graphics.drawString("\u4e22\u5f03", boxX + boxWidth / 2, boxY + boxHeight / 2, 17);
         }

         GameMath.drawImage(this.images[9], graphics, 2, boxX + 20, boxY + boxHeight / 2 - 20 + this.selectedOption * 25);
         graphics.drawImage(
            this.images[9],
            boxX + boxWidth - 20 - this.images[9].getWidth(),
            boxY + boxHeight / 2 - 20 + this.selectedOption * 25,
            0
         );
      }

      GameCanvas.drawSoftKeys(graphics, (byte)0, (byte)1, this.animFrame);
   }
}
