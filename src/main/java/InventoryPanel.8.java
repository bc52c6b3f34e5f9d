import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.graphics.text.TextRenderer;
import engine.logic.items.model.BoardUtils;
import engine.logic.items.model.PlayerStats;
import engine.logic.items.model.SlotBoard;

// Shop and in-game menu screens, with their drawing and key handling.
public class InventoryPanel {
    static final byte KEY_CODE_13 = 13;
    static final short PANEL_HEIGHT = 208;
    static final short ROW_HEIGHT = 18;
    static final short KEY_CODE_19 = 19;
    public Image[] images;
    private byte optionCount = 0;
    private byte optionIndex = 0;
    private boolean panelOpen = false;
    PlayerStats player;
    SlotBoard board;
    private byte shopState = 0;
    private byte shopCursor = 0;
    private byte shopPage = 0;
    private byte detailState = 0;
    private byte detailCursor = 0;
    private byte detailPage = 0;
    private byte menuCursor = 0;
    private byte menuState = 0;
    private Image[] extraImages = null;
    int scrollX = 0;
    byte scrollPhase = 0;
    int scrollPause = 0;
    GameCanvas game;
    static byte overlayState = 0;
    public static int frameCount = 0;

    // Key handling for the shop screens; shopState selects the current step.
    private void handleRightKey(int keyCode) {
        if (shopState == 0) {
            switch (keyCode) {
                case 5:
                case 54:
                    shopCursor = (byte) (shopCursor == 1 ? 0 : 1);
                    break;
                case 2:
                case 52:
                    shopCursor = (byte) (shopCursor == 0 ? 1 : 0);
                    break;

                default:
                    if (keyCode == 8 || keyCode == 53) {
                        shopState = (byte) (shopCursor + 1);
                        shopCursor = 0;
                    } else if (keyCode == -7) {
                        exitShop();
                    }
                    break;
            }
        } else if (shopState == 1) {
            switch (keyCode) {
                case 2:
                case 52:
                    board.moveBack(1);
                    game.textRenderer.refresh();
                    break;
                case 1:
                case 50:
                    board.moveBack(board.columns);
                    game.textRenderer.refresh();
                    break;
                case 5:
                case 54:
                    board.moveForward(1);
                    game.textRenderer.refresh();
                    break;
                case 6:
                case 56:
                    board.moveForward(board.columns);
                    game.textRenderer.refresh();
                    break;

                default:
                    if (keyCode == 8 || keyCode == 53) {
                        if (BoardUtils.pageCount(board.getItemCount(), 5) == 1) {
                            shopState = 3;
                        } else {
                            shopState = 4;
                            shopPage = 1;
                        }
                        shopCursor = 0;
                    } else if (keyCode == -7) {
                        shopState = 0;
                        game.textRenderer.refresh();
                    }
                    break;
            }
        } else if (shopState == 2) {
            byte i = mapKeyAction(keyCode);
            if (i == 0) {
                if (player.getPageCount() == 1) {
                    shopState = 5;
                } else {
                    shopState = 6;
                    shopPage = 1;
                }
                shopCursor = 0;
            } else if (i == 1) {
                shopState = 0;
                game.textRenderer.refresh();
            }
        } else if (shopState == 3) {
            switch (keyCode) {
                case 5:
                case 54:
                    shopCursor = (byte) (shopCursor == 1 ? 0 : 1);
                    break;
                case 2:
                case 52:
                    shopCursor = (byte) (shopCursor == 0 ? 1 : 0);
                    break;

                default:
                    if (keyCode == 8 || keyCode == 53) {
                        if (shopCursor == 0) {
                            shopState = 1;
                        } else if (shopCursor == 1) {
                            purchaseItem(1);
                            game.textRenderer.refresh();
                        }
                    }
                    break;
            }
        } else if (shopState == 4) {
            if (shopCursor == 0) {
                int k = board.getItemCount();
                switch (keyCode) {
                    case 5:
                    case 54:
                        shopPage = (++shopPage > BoardUtils.pageCount(k, 5) ? (byte) 1 : shopPage);
                        break;
                    case 2:
                    case 52:
                        shopPage = (byte) (--shopPage < 1 ? BoardUtils.pageCount(k, 5) : shopPage);
                        break;

                    default:
                        if (keyCode == 8 || keyCode == 53 || keyCode == 6 || keyCode == 56) {
                            shopCursor = 1;
                        }
                        break;
                }
            } else if (shopCursor == 1 || shopCursor == 2) {
                switch (keyCode) {
                    case 1:
                    case 50:
                        shopCursor = 0;
                        break;
                    case 2:
                    case 52:
                        shopCursor = (byte) (shopCursor == 1 ? 2 : 1);
                        break;
                    case 5:
                    case 54:
                        shopCursor = (byte) (shopCursor == 2 ? 1 : 2);
                        break;

                    default:
                        if (keyCode == 8 || keyCode == 53) {
                            if (shopCursor == 1) {
                                shopState = 1;
                                shopCursor = 0;
                            } else if (shopCursor == 2) {
                                purchaseItem(shopPage);
                                game.textRenderer.refresh();
                            }
                        }
                        break;
                }
            }
        } else if (shopState == 5) {
            switch (keyCode) {
                case 5:
                case 54:
                    shopCursor = (byte) (shopCursor == 1 ? 0 : 1);
                    break;
                case 2:
                case 52:
                    shopCursor = (byte) (shopCursor == 0 ? 1 : 0);
                    break;

                default:
                    if (keyCode == 8 || keyCode == 53) {
                        if (shopCursor == 0) {
                            shopState = 2;
                        } else if (shopCursor == 1) {
                            board.transferTo(player, 1, 10);
                            shopState = 8;
                            shopCursor = 3;
                            game.textRenderer.refresh();
                        }
                    }
                    break;
            }
        } else if (shopState == 6) {
            if (shopCursor == 0) {
                switch (keyCode) {
                    case 5:
                    case 54:
                        shopPage = (++shopPage > player.getPageCount() ? (byte) 1 : shopPage);
                        break;
                    case 2:
                    case 52:
                        shopPage = (byte) (--shopPage < 1 ? player.getPageCount() : shopPage);
                        break;

                    default:
                        if (keyCode == 8 || keyCode == 53 || keyCode == 6 || keyCode == 56) {
                            shopCursor = 1;
                        }
                        break;
                }
            } else if (shopCursor == 1 || shopCursor == 2) {
                switch (keyCode) {
                    case 1:
                    case 50:
                        shopCursor = 0;
                        break;
                    case 2:
                    case 52:
                        shopCursor = (byte) (shopCursor == 1 ? 2 : 1);
                        break;
                    case 5:
                    case 54:
                        shopCursor = (byte) (shopCursor == 2 ? 1 : 2);
                        break;

                    default:
                        if (keyCode == 8 || keyCode == 53) {
                            if (shopCursor == 1) {
                                shopState = 2;
                                shopCursor = 0;
                            } else if (shopCursor == 2) {
                                board.transferTo(player, shopPage, 10);
                                shopState = 8;
                                shopCursor = 3;
                                game.textRenderer.refresh();
                            }
                        }
                        break;
                }
            }
        } else if (shopState == 7 || shopState == 8) {
            if (keyCode == 8 || keyCode == 53) {
                shopState = (shopState == 7 ? (byte) 1
                        : shopState == 8 ? (byte) 2 : shopState);
                shopCursor = 0;
            }
        }
    }

    // Fills the whole screen with the panel background colour.
    private void drawBackground(Graphics g, int x, int y, int width, int height) {
        g.setColor(26, 110, 104);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Draws a box with image corners and edges and a filled inside.
    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        GameMath.drawImage(images[1], g, 0, x, y);
        GameMath.drawImage(images[1], g, 1, x, (y + height) - images[1].getHeight());
        GameMath.drawImage(images[1], g, 2, (x + width) - images[1].getWidth(), y);
        GameMath.drawImage(images[1], g, 3, (x + width) - images[1].getWidth(), (y + height) - images[1].getHeight());
        g.setClip(x + images[1].getWidth(), y, width - (images[1].getWidth() << 1), height);
        for (int i = 0; i < width - (images[1].getWidth() << 1) / images[3].getWidth(); i++) {
            g.drawImage(images[3], (x + images[1].getWidth()) + (i * images[3].getWidth()), y, 0);
            GameMath.drawImage(images[3], g, 1, (x + images[1].getWidth()) + (i * images[3].getWidth()), ((y + height) - images[3].getHeight()));
        }
        g.setClip(x, y + images[1].getHeight(), width, height - (images[1].getHeight() << 1));
        for (int i = 0; i < width - (images[1].getWidth() << 1) / images[3].getWidth(); i++) {
            g.drawImage(images[4], x, (y + images[1].getHeight()) + (i * images[4].getHeight()), 0);
            GameMath.drawImage(images[4], g, 2, (x + width) - images[4].getWidth(), (y + images[1].getHeight()) + (i * images[4].getHeight()));
        }
        g.setClip(x + (images[1].getWidth() / 2), y + (images[1].getHeight() / 2), width - images[1].getWidth(), height - images[1].getHeight());
        g.setColor(5539397);
        g.fillRect(x + (images[1].getWidth() / 2), y + (images[1].getHeight() / 2), width - images[1].getWidth(), height - images[1].getHeight());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Draws a grid of 16-pixel tiles; type picks the pattern of the columns.
    private void drawTileGrid(Graphics g, int x, int y, int width, int height, int type) {
        int tile_width = 16, tile_height = 16;
        int xoffset = 0;
        int yoffset = 0;
        for (int i = 0; i < width; i++)
            for (int j = 0; j < height; j++) {
                int xx = (x * tile_width) + (i * tile_width);
                int yy = (y * tile_height) + (j * tile_height);
                if (type == 1) {
                    g.drawImage(this.images[5], xx, yy, 0);
                } else if (type == 2) {
                    if (i == 0 || i == width - 1) {
                        g.drawImage(this.images[5], xx, yy, 0);
                    } else {
                        g.drawImage(this.images[6], xx, yy, 0);
                    }
                } else if (type == 3) {
                    if (i == 0 || i == width - 1) {
                        g.drawImage(this.images[5], xx, yy, 0);
                    } else if (i == 1 || i == width - 2) {
                        g.drawImage(this.images[6], xx, yy, 0);
                    } else {
                        g.drawImage(this.images[12], xx, yy, 0);
                    }
                }
            }
    }

    // Fills a grid of 16-pixel floor tiles.
    private void drawFloor(Graphics g, int x, int y, int width, int height) {
        int tile_width = 16, tile_height = 16;
        int xoffset = 0;
        int yoffset = 0;
        for (int i = 0; i < width; i++)
            for (int j = 0; j < height; j++) {
                g.drawImage(this.images[11], (x * tile_width) + (i * tile_width), (y * tile_height) + (j * tile_height), 0);
            }
    }

    // Draws a row of option tabs with the selected one in front; cursorR adds blinking arrows beside it.
    private void drawOptionSelector(Graphics g, int x, int y, int[] imgs, boolean cursorR) {
        optionCount = (byte) imgs.length;
        int w = (images[7].getWidth() - 5) * 2;
        int w1 = images[7].getWidth() - 5;
        int xoffset = (GameCanvas.screenWidth - w - w1 * 4) / 2;
        for (int i = imgs.length - 1; i >= 0; i--)
            if (optionIndex < i) {
                int xx = (xoffset + i * w1) + w;
                GameMath.drawImage(images[8], g, 2, xx - w1, y);
                GameMath.drawImage(images[8], g, 3, xx - w1, y + images[8].getHeight());
            }
        for (int i = 0; i < imgs.length; i++)
            if (optionIndex > i) {
                int xx = xoffset + i * w1;
                g.drawImage(images[8], xx, y, 0);
                GameMath.drawImage(images[8], g, 1, xx, y + images[8].getHeight());
            }
        int xx = xoffset + optionIndex * w1;
        g.drawImage(images[7], xx, y, 0);
        GameMath.drawImage(images[7], g, 1, xx, y + images[7].getHeight());
        GameMath.drawImage(images[7], g, 2, xx + w1, y);
        GameMath.drawImage(images[7], g, 3, xx + w1, y + images[7].getHeight());
        g.drawImage(images[imgs[optionIndex]], xx + w1 + 3, y + images[7].getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        if (cursorR) {
            GameMath.drawImage(images[9], g, 2, xx + w - 4 - (frameCount % 2), y + 3);
            g.drawImage(images[9], xx + (frameCount % 2), y + 3, 0);
        }
    }

    // Clears the option selection and closes the panel.
    private void resetSelection() {
        optionIndex = 0;
        optionCount = 0;
        panelOpen = false;
    }

    // Opens the panel and raises the overlay flag.
    private void enterNextState() {
        panelOpen = true;
        overlayState = 1;
    }

    private void unlock() {
        overlayState = 0;
    }

    // Key handling for the option selector row.
    private void handleSelectKey(int keyCode) {
        switch (keyCode) {
            case 5:
            case 54:
                optionIndex = (++optionIndex > (byte) (optionCount - 1) ? (byte) 0 : optionIndex);
                game.textRenderer.refresh();
                if (optionIndex == optionCount - 1) {
                    player.setHighlight(2);
                } else {
                    player.setHighlight(-1);
                }
                break;
            case 2:
            case 52:
                optionIndex = (--optionIndex < 0 ? (byte) (optionCount - 1) : optionIndex);
                game.textRenderer.refresh();
                if (optionIndex == optionCount - 1) {
                    player.setHighlight(2);
                } else {
                    player.setHighlight(-1);
                }
                break;
            case -6:
            case 56:
            case 6:
            case 8:
            case 53:
                if (optionIndex == 0 || optionIndex == 3) {
                    return;
                }
                panelOpen = false;
                detailState = 0;
                detailCursor = 0;
                detailPage = 0;
                game.textRenderer.refresh();
                break;
            case -7:
                game.textRenderer.refresh();
                resetSelection();
                unlock();
                player.setHighlight(-1);
                break;
        }
    }

    // Draws the in-game menu page selected by menuState.
    private void drawPage(Graphics g) {
        drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawFrame(g, 16, 16, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32);
        if (menuState == 0) {
            int[][] items = null;
            int XOFFSET = 56, YOFFSET = 64;
            items = new int[][] {
                { 25, 26 },
                { 4, 5, 2, 3 },
                { 19, 20, 2, 3 },
                { 6, 7 },
                { 10, 11 },
                { 14, 15, 16, 17 }
            };
            for (int i = 0; i < items.length; i++) {
                int starx = XOFFSET;
                int stary = YOFFSET + (i * 2 * 16) - 3;
                drawTileGrid(g, 3, 4 + i * 2, 9, 1, 3);
                if (menuCursor == i) {
                    g.drawImage(this.images[42], starx, stary, 0);
                    GameMath.drawImage(this.images[42], g, 1, starx, stary + this.images[42].getHeight());
                    GameMath.drawImage(this.images[42], g, 2, starx + this.images[42].getWidth(), stary);
                    GameMath.drawImage(this.images[42], g, 3, starx + this.images[42].getWidth(), stary + this.images[42].getHeight());
                    drawOptionSelector(g, GameCanvas.screenWidth / 2, stary + 2, items[i],
                            false);
                } else
                    drawOptionSelector(g, GameCanvas.screenWidth / 2, stary + 2, items[i],
                            true);
            }
            GameCanvas.drawSoftKeys(g,
                    (byte) 0,
                    (byte) 1, 0);
        } else if (menuState == 1) {
            TextRenderer.drawText(g, "保存成功", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                    16777215, 16776960, Graphics.HCENTER
                            | Graphics.TOP);
            GameCanvas.drawSoftKeys(g,
                    (byte) -1,
                    (byte) 1, 0);
        } else if (menuState == 2) {
            if (!GameCanvas.musicReady) {
                drawOptionSelector(g,
                        GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2,
                        new int[] { 6, 7, 8 }, false);
            } else {
                drawOptionSelector(g,
                        GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2,
                        new int[] { 6, 7, 18 }, false);
            }
            GameCanvas.drawSoftKeys(g,
                    (byte) 6,
                    (byte) 1,
                    0);
        } else if (menuState == 3) {
            drawLifeMenu(g);
        } else if (menuState == 4) {
            TextRenderer.drawText(g, "返回菜单？", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                    16777215, 16776960, Graphics.HCENTER
                            | Graphics.TOP);
            GameCanvas.drawSoftKeys(g,
                    (byte) 0,
                    (byte) 1, 0);
        } else if (menuState == 5) {
            TextRenderer.drawText(g, "此处无法存档", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                    16777215, 16776960, Graphics.HCENTER
                            | Graphics.TOP);
            GameCanvas.drawSoftKeys(g,
                    (byte) -1,
                    (byte) 1, 0);
        } else if (menuState == 6) {// 获取游戏币
            String str = null;
            if (GameCanvas.musicVolume != 0) {
                str = "本游戏消费上限" + GameCanvas.musicVolume + "元，达到消费上限后不再收取任何费用。";
                str += "本游戏消费上限" + GameCanvas.musicVolume + "元，达到消费上限后不再收取任何费用。";
                g.setColor(16777215);
                g.drawString(str, 0 + scrollX, 0, 0);
                int w = GameCanvas.font.stringWidth(str);
                // Scroll the notice back and forth, pausing at each end
                if (w > GameCanvas.screenWidth) {
                    if (scrollPhase == 0) {
                        scrollX--;
                        if (scrollX + w < GameCanvas.screenWidth) {
                            scrollPhase = 2;
                            scrollPause = 0;
                        }
                    } else if (scrollPhase == 1) {
                        scrollX++;
                        if (scrollX > 0) {
                            scrollPhase = 3;
                            scrollPause = 0;
                        }
                    } else if (scrollPhase == 2 || scrollPhase == 3) {
                        scrollPause++;
                        if (scrollPause > 50) {
                            scrollPhase = (byte) (scrollPhase == 2 ? 1
                                    : 0);
                        }
                    }
                }
            }
            String[] strs = new String[] { "购买金币", "装备礼包", "双倍经验" };
            for (int i = 0; i < strs.length; i++) {
                if (i == menuCursor) {
                    TextRenderer.drawHighlight(g, GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(strs[i]) / 2 - 10, (GameCanvas.screenHeight - strs.length * 25) / 2 + i * 25 + 5, 16777215,
                            986895, 5);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                TextRenderer.drawText(g, strs[i], GameCanvas.screenWidth / 2,
                        (GameCanvas.screenHeight - strs.length * 25) / 2 + i * 25,
                        16777215, 986895, Graphics.HCENTER
                                | Graphics.TOP);
            }
            GameCanvas.drawSoftKeys(g,
                    (byte) 0,
                    (byte) 1,
                    0);
        }
    }

    // Key handling for the in-game menu pages.
    private void handleMenuKey(int keyCode) {
        if (menuState == 0) {
            switch (keyCode) {
                case 1:
                case 50:
                    menuCursor = (--menuCursor < 0 ? (byte) 5 : menuCursor);
                    break;
                case 6:
                case 56:
                    menuCursor = (++menuCursor > 5 ? (byte) 0 : menuCursor);
                    break;
                case 8:
                case 53:
                case -6:
                    switch (menuCursor) {
                        case 0:
                            menuState = (byte) 6;
                            menuCursor = 0;
                            break;
                        case 1:
                            overlayState = 0;
                            break;
                        case 2:

                            if (game.menuScreen.eventId != -1) {
                                menuState = 5;
                            } else {
                                game.hud.save();
                                menuState = 1;
                            }
                            break;
                        case 3:
                            menuState = 2;
                            break;
                        case 4:
                            menuState = 3;
                            break;
                        case 5:
                            menuState = 4;
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    if (keyCode == -7) {
                        overlayState = 0;

                    }
                    break;
            }
        } else if (menuState == 1) {
            if (keyCode == -7) {
                menuState = 0;
            }
        } else if (menuState == 2) {
            if (keyCode == -6) {
                GameCanvas.musicReady = !GameCanvas.musicReady;
            } else if (keyCode == -7) {
                menuState = 0;
            }
        } else if (menuState == 3) {
            handleLifeMenuKey(keyCode);

        } else if (menuState == 4) {
            if (keyCode == 8 || keyCode == 53 || keyCode == -6) {
                enterReviveState();
            } else if (keyCode == -7) {
                menuState = 0;
            }
        } else if (menuState == 5) {
            if (keyCode == -7) {
                menuState = 0;
            }
        } else if (menuState == 6) {
            switch (keyCode) {
                case 1:
                case 50:
                    menuCursor = (--menuCursor < 0 ? (byte) 2 : menuCursor);
                    break;
                case 6:
                case 56:
                    menuCursor = (++menuCursor > 2 ? (byte) 0 : menuCursor);
                    break;
                case 8:
                case 53:
                case -6:
                    setState(0, menuCursor);
                    break;
                case -7:
                    menuState = 0;
                    menuCursor = 0;
                    break;
            }
        }
    }

}
