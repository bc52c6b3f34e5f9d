import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the in-game HUD, item drops, floating numbers and the character menu.
 */
public class InventoryPanel {

    // --- Constants ---
    static final short PANEL_HEIGHT = 208;
    static final byte ICON_SIZE3 = 107;
    static final short PANEL_EXTENT = 214;

    // --- Images used by the panel ---
    public Image[] images;

    // --- State ---
    private byte screenState = 0;
    private boolean cursorHidden = false;
    private int animFrame = 0;
    private byte selectedSlot = 0;

    // --- Reference to player controller ---
    core.play.items.model.PlayerStats controller;
    GameCanvas game;
    private boolean visible;
    private boolean dirty;

    // Animation tick shared by blinking elements
    public static int blinkTick = 0;

    // --- Color table ---
    static final int[] COLORS = {16777215, 16711680, 16055886};

    // ========================================================================
    // State for item drops (loot pickup notifications)
    // ========================================================================
    public short[][] drops;

    // ========================================================================
    // State for floating popups
    // ========================================================================
    public short[][] floatingTexts;

    // ========================================================================
    // State for selected item display
    // ========================================================================
    public byte selectedSlot2 = 0;
    public byte selectionTimer = 0;

    // ========================================================================
    // Item display bar state
    // ========================================================================
    public boolean showInfoBar = false;
    public byte infoSlot = -1;

    private void drawDrops(Graphics g) {
        if (script_handleRegister.scriptActive) return;
        for (int i = 0; i < drops.length; i++) {
            if (drops[i][0] != 0) {
                // Increase active time for this drop
                drops[i][3]++;
                // After 150 ticks, start blinking (every 4th tick skipped)
                if (drops[i][3] < 150 || drops[i][3] % 4 != 0) {
                    if (drops[i][0] >= 0) {
                        // Draw item drop icon
                        g.setClip(drops[i][1] - core.gfx.Camera.getX(), drops[i][2] - core.gfx.Camera.getY(), 14, 14);
                        g.drawImage(images[41], drops[i][1] - core.gfx.Camera.getX(), drops[i][2] - core.gfx.Camera.getY() - blinkTick % 2 * 14, 0);
                    } else {
                        // Draw gold drop icon
                        g.setClip(drops[i][1] - core.gfx.Camera.getX(), drops[i][2] - core.gfx.Camera.getY(), 14, 14);
                        g.drawImage(images[41], drops[i][1] - core.gfx.Camera.getX() - 14, drops[i][2] - core.gfx.Camera.getY() - blinkTick % 2 * 14, 0);
                    }
                    // Check if player picked up the drop
                    if (GameMath.rectOverlap(drops[i][1], drops[i][2], 16, 16, game.hud.getHitX(0) + game.hud.getHitOffsetX(0), game.hud.getHitY(0) + game.hud.getHitOffsetY(0), game.hud.getHitWidth(0), game.hud.getHitHeight(0))) {
                        if (drops[i][0] >= 0) {
                            // Item drop — try to add to inventory
                            if (controller.countItem(drops[i][0], 1) != 0) {
                                controller.removeItem(drops[i][0], 1);
                                showMessage(0, drops[i][0]);
                                drops[i][0] = 0; drops[i][1] = 0; drops[i][2] = 0; drops[i][3] = 0;
                            } else {
                                showMessage(3, 0);
                            }
                        } else {
                            // Gold drop — add gold directly
                            core.play.items.model.PlayerStats.gold += GameMath.abs(drops[i][0]);
                            showMessage(1, GameMath.abs(drops[i][0]));
                            drops[i][0] = 0; drops[i][1] = 0; drops[i][2] = 0; drops[i][3] = 0;
                        }
                    }
                    // Drop expires after 200 ticks
                    if (drops[i][3] >= 200) {
                        drops[i][0] = 0; drops[i][1] = 0; drops[i][2] = 0; drops[i][3] = 0;
                    }
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void drawPopups(Graphics g) {
        for (int i = 0; i < floatingTexts.length; i++) {
            if (floatingTexts[i][4] != 0) {
                // Compute digit count of value for positioning
                if (floatingTexts[i][1] == 0)
                    floatingTexts[i][1] = (short) Integer.toString(GameMath.abs(floatingTexts[i][0])).length();
                if (floatingTexts[i][0] < 0) {
                    // Negative value — draw with minus color
                    int digitW = images[36].getWidth() / 10;
                    core.ui.text.TextRenderer.drawNumber(g, images[36], GameMath.abs(floatingTexts[i][0]),
                        floatingTexts[i][2] - floatingTexts[i][1] * digitW / 2, floatingTexts[i][3],
                        digitW, images[36].getHeight(), floatingTexts[i][1], false);
                } else if (floatingTexts[i][0] > 0) {
                    // Positive value — draw with plus color
                    int digitW = images[35].getWidth() / 10;
                    core.ui.text.TextRenderer.drawNumber(g, images[35], GameMath.abs(floatingTexts[i][0]),
                        floatingTexts[i][2] - floatingTexts[i][1] * digitW / 2, floatingTexts[i][3],
                        digitW, images[35].getHeight(), floatingTexts[i][1], false);
                } else if (floatingTexts[i][0] == 0) {
                    // Zero value — draw a dedicated image
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(images[37], floatingTexts[i][2], floatingTexts[i][3], 17);
                }
                // Animate: rise upward, lifetime increment
                floatingTexts[i][3] -= 5; // Y velocity upward
                floatingTexts[i][4]++;     // lifetime counter
                if (floatingTexts[i][4] > 10) {
                    // Expired — clear
                    floatingTexts[i][0] = 0; floatingTexts[i][1] = 0;
                    floatingTexts[i][2] = 0; floatingTexts[i][3] = 0;
                    floatingTexts[i][4] = 0;
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // ---- Info bar display ----
        if (game.menuScreen.active) return;
        if (showInfoBar && infoSlot != -1) {
            if (infoSlot == selectedSlot2) { selectedSlot2 = -1; selectionTimer = 0; }
            // Draw info bar background (stretched img)
            int barW = GameCanvas.screenWidth - 40;
            int barH = images[40].getHeight();
            int barX = (GameCanvas.screenWidth - barW) / 2;
            int barY = GameCanvas.screenHeight - 50;
            // Draw end caps
            g.setClip(barX, barY, 20, barH);
            GameMath.drawImage(images[40], g, 2, barX, barY);
            g.setClip(barX + barW - 20, barY, 20, barH);
            g.drawImage(images[40], barX + barW, barY, 24);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Draw bar body
            g.setColor(16775295);
            g.drawLine(barX + 20, barY, barX + barW - 20, barY);
            g.drawLine(barX + 20, barY + barH - 1, barX + barW - 20, barY + barH - 1);
            g.setColor(7667712);
            g.fillRect(barX + 20, barY + 1, barW - 40, barH - 2);
            g.setColor(8650799);
            g.fillRect(barX + 20, barY + 2, barW - 40, barH - 4);
            g.setColor(10420280);
            g.drawLine(barX + 20, barY + 2, barX + barW - 20, barY + 2);
            g.drawLine(barX + 20, barY + barH - 3, barX + barW - 20, barY + barH - 3);
            // Draw a fill bar proportional to the slot values
            drawFrame(g, barX + 2, barY + 2, GameMath.scaleValue(game.panelBar.slots[infoSlot][0], game.panelBar.slots[infoSlot][1], barW - 4), barH - 4, 16737173, 16453466, 10420280);
        }
        // ---- Selected item display ----
        if (selectedSlot2 == -1) return;
        if (!game.panelBar.isSlotEmpty(selectedSlot2) && selectionTimer <= 30) {
            // Show the slot gauge followed by its number
            selectionTimer++;
            int x = GameCanvas.screenWidth - images[40].getWidth() - 10;
            int y = 20;
            g.drawImage(images[40], x, y, 0);
            drawFrame(g, x + 24, y + 2, GameMath.scaleValue(game.panelBar.slots[selectedSlot2][0], game.panelBar.slots[selectedSlot2][1], 50), 6, 16737173, 16453466, 10420280);
            core.ui.text.TextRenderer.drawNumber(g, images[18], game.panelBar.getIconIndex(selectedSlot2) + 1, x + 7, y + 1, 5, 7, 2, false);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {
            selectedSlot2 = -1; selectionTimer = 0;
        }
    }

    // ========================================================================
    // HUD (Heads-Up Display)
    // ========================================================================

    private void drawHud(Graphics g) {
        int hudX = 0, hudY = 15;
        // Main frame
        g.drawImage(images[30], hudX, hudY, 0);
        // HP bar
        drawFrame(g, hudX + 57, hudY + 9, GameMath.scaleValue(game.hud.hp, game.hud.maxHp, 50), 6, 16737173, 16453466, 10420280);
        // MP bar
        drawFrame(g, hudX + 57, hudY + 16, GameMath.scaleValue(game.hud.mp, game.hud.maxMp, 50), 6, 6217727, 52735, 26597);
        // XP bar
        drawFrame(g, hudX + 2, hudY + 23, GameMath.scaleValue(game.hud.exp, game.hud.maxExp, 113), 6, 16774533, 16771584, 15311104);
        // Top frame image
        g.drawImage(images[31], 2, 0, 0);
        // HP icon
        g.drawImage(images[33], hudX + 48, hudY + 9, 0);
        // MP icon
        g.drawImage(images[34], hudX + 49, hudY + 16, 0);
        // Level number
        core.ui.text.TextRenderer.drawNumber(g, images[18], game.hud.level, hudX + 53, hudY + 1, 5, 7, 2, false);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // ---- Skill slots (bottom left, in a row) ----
        int sc = 0;
        for (int i = 0; i < game.hud.skillsLearned.length; i++) {
            if (game.hud.skillsLearned[i] == 1) { // skill active
                g.drawImage(images[25], 32 + sc * (images[25].getWidth() + 2), GameCanvas.screenHeight - images[25].getHeight(), 0);
                g.setClip(32 + sc * (images[25].getWidth() + 2) + 2, GameCanvas.screenHeight - images[25].getHeight() + 2, 16, 16);
                // Skill icon from the atlas, 16 px per skill
                g.drawImage(images[32], 32 + sc * (images[25].getWidth() + 2) + 2 - i * 16, GameCanvas.screenHeight - images[25].getHeight() + 2, 0);
                // Skill index number
                core.ui.text.TextRenderer.drawNumber(g, images[26], i, 32 + sc * (images[25].getWidth() + 2) + 13, GameCanvas.screenHeight - images[25].getHeight() + 13, 7, 7, 1, false);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                sc++;
            }
        }
        // ---- Hot slots (right side, bottom) ----
        int slotStartX = GameCanvas.screenWidth - 30 - game.hud.hotSlots.length * (images[25].getWidth() + 2);
        for (int i = 0; i < game.hud.hotSlots.length; i++) {
            // Slot background
            g.drawImage(images[25], slotStartX + i * (images[25].getWidth() + 2), GameCanvas.screenHeight - images[25].getHeight(), 0);
            if (game.hud.hotSlots[i] >= 100) {
                // Item slot — draw item icon + level number
                int itemIdx = game.hud.hotSlots[i] - 100;
                int icon = controller.getItemIcon(itemIdx);
                drawDigitIcon(g, slotStartX + i * (images[25].getWidth() + 2) + (images[25].getWidth() - 14) / 2, GameCanvas.screenHeight - images[25].getHeight() + (images[25].getHeight() - 14) / 2, core.play.items.model.BoardUtils.getItemField(icon, 4));
                core.ui.text.TextRenderer.drawNumber(g, images[18], controller.getItemLevel(itemIdx), slotStartX + i * (images[25].getWidth() + 2), GameCanvas.screenHeight - images[25].getHeight(), 5, 7, 2, false);
            } else if (game.hud.hotSlots[i] != -1) {
                // Skill slot — draw skill icon
                drawSlotIcon(g, slotStartX + i * (images[25].getWidth() + 2) + (images[25].getWidth() - 16) / 2, GameCanvas.screenHeight - images[25].getHeight() + (images[25].getHeight() - 16) / 2, game.hud.hotSlots[i]);
                // Cooldown indicator (arc fill when cooldown is running)
                if (game.hud.cooldowns[game.hud.hotSlots[i]] != 0) {
                    g.setClip(slotStartX + i * (images[25].getWidth() + 2) + (images[25].getWidth() - 16) / 2, GameCanvas.screenHeight - images[25].getHeight() + (images[25].getHeight() - 16) / 2, 16, 16);
                    g.setColor(16777215);
                    g.fillArc(slotStartX + i * (images[25].getWidth() + 2) + (images[25].getWidth() - 32) / 2, GameCanvas.screenHeight - images[25].getHeight() + (images[25].getHeight() - 32) / 2, 32, 32, 90, GameMath.scaleValue(game.hud.cooldowns[game.hud.hotSlots[i]], getUpgradeLimit(game.hud.hotSlots[i]) * 15, 360));
                }
            }
            // Slot number in corner (slot index + 3)
            core.ui.text.TextRenderer.drawNumber(g, images[26], i + 3, slotStartX + i * (images[25].getWidth() + 2) + images[25].getWidth() - 7, GameCanvas.screenHeight - images[25].getHeight() + images[25].getHeight() - 7, 7, 7, 1, false);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // ---- Corner softkey images ----
        switch (0) {
            case 0:
                g.drawImage(images[28], 0, GameCanvas.screenHeight, 36);
                g.drawImage(images[29], GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                break;
            case 1:
                g.drawImage(images[29], 0, GameCanvas.screenHeight, 36);
                g.drawImage(images[28], GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                break;
        }
    }

    // ========================================================================
    // Shared drawing helpers
    // ========================================================================

    /**
     * Draw a pixel-art style bordered rectangle with 3 layers: top highlight,
     * middle fill, bottom shadow.
     * @param g graphics context
     * @param x left edge
     * @param y top edge
     * @param w width
     * @param h height
     * @param topColor color for top (highlight) bar
     * @param fillColor color for middle (fill) area
     * @param bottomColor color for bottom (shadow) bar
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, int topColor, int fillColor, int bottomColor) {
        if (w <= 0) return;
        // Highlight bar at y (1-pixel tall)
        g.setColor(topColor);
        g.drawLine(x + 1, y, x + w - 2, y);                // top edge line
        g.drawLine(x, y + 1, x, y + 1);                    // left pixel
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);    // right pixel
        // Fill area (full height between top highlight and bottom shadow)
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.drawLine(x, y + 2, x, y + h - 3);                // left border
        g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3); // right border
        // Shadow bar at bottom
        g.setColor(bottomColor);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1); // bottom edge line
        g.drawLine(x, y + h - 2, x, y + h - 2);             // left pixel
        g.drawLine(x + w - 1, y + h - 2, x + w - 1, y + h - 2); // right pixel
        // Top-right highlight
        g.setColor(16777215);
        g.drawLine(x + w - 3, y + 1, x + w - 2, y + 1);
    }

    /**
     * Draw the full-screen menu: background, frame, page tabs and the current page.
     */
    private void drawScreen(Graphics g) {
        // Background clear
        drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Base frame
        drawPanelFrame(g, 16, 16, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32);
        // Option bar
        drawOptionSelector(g, 16, 0, new int[]{13, 14, 15, 16, 17}, cursorHidden);
        switch (screenState) {
            case 0:
                drawStats(g);
                break;
            case 1:
                paintMenu2(g);
                break;
            case 2:
                paintMenu(g);
                break;
            case 3:
                paintQuest(g);
                break;
            case 4:
                drawUseScreen(g);
                break;
        }
        // Softkey bar, except on pages 0 and 3
        if (cursorHidden && screenState != 0 && screenState != 3) {
            GameCanvas.drawSoftKeys(g, (byte)0, (byte)1, animFrame);
        }
    }

    // ========================================================================
    // Stats screen (default menu view)
    // ========================================================================

    /**
     * Draw the complete stats screen with all character info.
     * Row layout: label icon + "A / B" values.
     */
    private void drawStats(Graphics g) {
        // Background tiles
        drawTileGrid(g, 2, 2, 3, 5, 2);
        drawTileGrid(g, 6, 2, 7, 8, 3);
        drawTileGrid(g, 2, 11, 11, 2, 3);
        drawTileGrid(g, 2, 14, 11, 2, 3);
        // Level display
        drawIconRow(g, 34, 34, new int[]{0, 1});
        core.ui.text.TextRenderer.drawNumber(g, images[20], game.hud.level, 54, 36, 8, 10, 3, false);
        // Portrait area
        core.gfx.ResourceCache.drawIcon(g, core.gfx.Camera.getX() + 55, core.gfx.Camera.getY() + 95, (short)100, 0, false);
        // HP row
        drawIconRow(g, 98, 38, new int[]{2, 4});
        drawNumberPair(g, 205, 40, game.hud.hp, game.hud.maxHp);
        // MP row
        drawIconRow(g, 98, 58, new int[]{3, 4});
        drawNumberPair(g, 205, 60, game.hud.mp, game.hud.maxMp);
        // Attack row
        drawIconRow(g, 98, 78, new int[]{5, 6});
        core.ui.text.TextRenderer.drawNumber(g, images[20], game.hud.attack, 165, 80, 8, 10, 5, false);
        // Defense row
        drawIconRow(g, 98, 98, new int[]{7, 8});
        core.ui.text.TextRenderer.drawNumber(g, images[20], game.hud.defense, 165, 100, 8, 10, 5, false);
        // Attack percent row
        drawIconRow(g, 98, 118, new int[]{9, 6});
        core.ui.text.TextRenderer.drawNumber(g, images[20], game.hud.attackPercent, 165, 120, 8, 10, 4, false);
        // Percent sign after the number
        g.setClip(197, 120, 8, 10);
        g.drawImage(images[20], 109, 120, 0); // percent sign frame
        // Defense percent row
        drawIconRow(g, 98, 138, new int[]{10, 11});
        core.ui.text.TextRenderer.drawNumber(g, images[20], game.hud.defensePercent, 165, 140, 8, 10, 4, false);
        g.setClip(197, 140, 8, 10);
        g.drawImage(images[20], 109, 140, 0);
        // Experience row
        drawIconRow(g, 34, 186, new int[]{12, 13});
        drawNumberPair(g, 205, 188, game.hud.exp, game.hud.maxExp);
        // Gold row (icon + large number)
        drawIconRow(g, 34, 234, new int[]{14, 15});
        core.ui.text.TextRenderer.drawNumber(g, images[20], core.play.items.model.PlayerStats.gold, 125, 236, 8, 10, 10, false);
        // Draw softkey bar at bottom
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawSoftKeys(g, (byte)-1, (byte)1, animFrame);
    }

    /**
     * Draw an A/B stat pair at (x, y).
     * @param g graphics context
     * @param x right-aligned x position
     * @param y top y position
     * @param current current value
     * @param max max/total value (drawn with "/" separator)
     */
    private void drawNumberPair(Graphics g, int x, int y, int current, int max) {
        int aLen = Integer.toString(current).length();
        int bLen = Integer.toString(max).length();
        int totalW = aLen * 8 + bLen * 8 + 8; // digits plus slash width
        int startX = x - totalW;
        // Current value
        core.ui.text.TextRenderer.drawNumber(g, images[20], current, startX, y, 8, 10, aLen, false);
        // Slash separator
        g.setClip(startX + aLen * 8, y, 8, 10);
        g.drawImage(images[20], startX + aLen * 8 - 80, y, 0);
        // Max value
        core.ui.text.TextRenderer.drawNumber(g, images[20], max, startX + aLen * 8 + 8, y, 8, 10, bLen, false);
    }

    // ========================================================================
    // Data extraction helpers
    // ========================================================================

    /**
     * Read an item stat; stat columns start at field 7 of the item table.
     */
    private int itemStat(int item, int stat) {
        return core.play.items.model.BoardUtils.getItemField(item, 7 + stat);
    }

    /**
     * Stat changes if the given item were equipped instead of the current one,
     * including the set bonus gained or lost.
     */
    private int[] equipDelta(int item) {
        int delta0 = 0;
        int delta1 = 0;
        int delta2 = 0;
        int delta3 = 0;
        int delta4 = 0;
        int delta5 = 0;
        if (core.play.items.model.BoardUtils.getItemField(item, 0) == 0) {
            if (game.hud.equipped[0] == -1) {
                delta2 = itemStat(item, 0);
                delta4 = itemStat(item, 1);
            } else {
                delta2 = itemStat(item, 0) - itemStat(game.hud.equipped[0], 0);
                delta4 = itemStat(item, 1) - itemStat(game.hud.equipped[0], 1);
            }
            if (game.hud.setBonusItem != -1 && itemStat(item, 4) != itemStat(game.hud.equipped[1], 8)) {
                // Set bonus would be lost
                delta0 -= itemStat(game.hud.setBonusItem, 2);
                delta1 -= itemStat(game.hud.setBonusItem, 3);
                delta2 -= itemStat(game.hud.setBonusItem, 4);
                delta3 -= itemStat(game.hud.setBonusItem, 5);
                delta4 -= itemStat(game.hud.setBonusItem, 6);
                delta5 -= itemStat(game.hud.setBonusItem, 7);
            } else if (game.hud.setBonusItem == -1 && game.hud.equipped[1] != -1 && itemStat(item, 4) == itemStat(game.hud.equipped[1], 8)) {
                // Set bonus would be gained
                delta0 += itemStat(game.hud.equipped[1], 2);
                delta1 += itemStat(game.hud.equipped[1], 3);
                delta2 += itemStat(game.hud.equipped[1], 4);
                delta3 += itemStat(game.hud.equipped[1], 5);
                delta4 += itemStat(game.hud.equipped[1], 6);
                delta5 += itemStat(game.hud.equipped[1], 7);
            }
        } else if (core.play.items.model.BoardUtils.getItemField(item, 0) == 1) {
            if (game.hud.equipped[1] == -1) {
                delta3 = itemStat(item, 0);
                delta5 = itemStat(item, 1);
            } else {
                delta3 = itemStat(item, 0) - itemStat(game.hud.equipped[1], 0);
                delta5 = itemStat(item, 1) - itemStat(game.hud.equipped[1], 1);
            }
            if (game.hud.setBonusItem != -1 && itemStat(game.hud.equipped[0], 4) != itemStat(item, 8)) {
                // Set bonus would be lost
                delta0 -= itemStat(game.hud.setBonusItem, 2);
                delta1 -= itemStat(game.hud.setBonusItem, 3);
                delta2 -= itemStat(game.hud.setBonusItem, 4);
                delta3 -= itemStat(game.hud.setBonusItem, 5);
                delta4 -= itemStat(game.hud.setBonusItem, 6);
                delta5 -= itemStat(game.hud.setBonusItem, 7);
            } else if (game.hud.setBonusItem == -1 && game.hud.equipped[0] != -1 && itemStat(game.hud.equipped[0], 4) == itemStat(item, 8)) {
                // Set bonus would be gained
                delta0 += itemStat(item, 2);
                delta1 += itemStat(item, 3);
                delta2 += itemStat(item, 4);
                delta3 += itemStat(item, 5);
                delta4 += itemStat(item, 6);
                delta5 += itemStat(item, 7);
            }
        } else if (core.play.items.model.BoardUtils.getItemField(item, 0) == 2) {
            delta0 = itemStat(item, 0);
            delta1 = itemStat(item, 1);
        }
        return new int[]{delta0, delta1, delta2, delta3, delta4, delta5};
    }

    /**
     * Compare two items of the same kind and return their stat differences.
     */
    private int[] compareItems(int item, int other) {
        int delta0 = 0;
        int delta1 = 0;
        int delta2 = 0;
        int delta3 = 0;
        int delta4 = 0;
        int delta5 = 0;
        if (core.play.items.model.BoardUtils.getItemField(item, 0) == 0 && core.play.items.model.BoardUtils.getItemField(other, 0) == 0) {
            delta2 = itemStat(item, 0) - itemStat(other, 0);
            delta4 = itemStat(item, 1) - itemStat(other, 1);
        } else if (core.play.items.model.BoardUtils.getItemField(item, 0) == 1 && core.play.items.model.BoardUtils.getItemField(other, 0) == 1) {
            delta3 = itemStat(item, 0) - itemStat(other, 0);
            delta5 = itemStat(item, 1) - itemStat(other, 1);
        }
        return new int[]{delta0, delta1, delta2, delta3, delta4, delta5};
    }
}
