import javax.microedition.lcdui.Image;

import game.engine.core.items.BoardUtils;
import game.engine.core.items.PlayerStats;

public class InventoryPanel {
    static final byte SPRITE_ID_A = 100;
    static final int[] COLORS = new int[]{0x00FFFFFF, 0x00FF0000, 0x00F4FE4E};
    static final short PANEL_HEIGHT = 208;
    static final short ICON_SIZE = 210;
    private byte mode = 0;
    private boolean cursorHidden = false;
    PlayerStats controller;
    private byte menuState = 0;
    private byte cursor2 = 0;
    private byte discardCount = 0;
    public byte pendingGoto = 0;
    private Image[] icons = null;
    private byte cursorRow = 0;
    GameCanvas game;


    // Keys: 1/50 up, 6/56 down, 2/52 left, 5/54 right, 8/53/-6 confirm, -7 back.
    private void handleKey(int key) {
        if (menuState == 0) {
            if (key == 2 || key == 52 ) {
                cursor2 = (byte)((cursor2 ) == 0 ? 1 : 0);
                game.textRenderer.update();
            } else if (key == 5 || key == 54 ) {
                cursor2 = (byte)((cursor2 ) == 1 ? 0 : 1);
                game.textRenderer.update();
            } else if (key == 6 || key == 56 ) {
                menuState = 3;
                game.textRenderer.update();
            } else if (key == 8 || key == 53 || key == -6 ) {
                if (game.hud.equipped[cursor2] == -1) {
                    return;
                }
                if(cursor2 == 0) {
                    if(getItemValue(game.hud.equipped[cursor2] , 5) == 9) {
                        menuState = 2;
                    } else {
                        menuState = 1;
                    }
                } else if (cursor2 == 1) {
                    menuState = 2;
                }

            } else if (key == -7) {
                cursorHidden = true;
                menuState = 0;
                cursor2 = 0;
                discardCount = 0;
                game.textRenderer.update();
            }
        } else if (menuState == 1 || menuState == 5) {
            if (key == 1 || key == 50 ) {
                cursor2 = (byte)((cursor2 ) == 0 ? 1 : 0);
            } else if (key == 6 || key == 56 ) {
                cursor2 = (byte)((cursor2 ) == 1 ? 0 : 1);
            } else if (key == 8 || key == 53 || key == -6 ) {
                if (menuState == 1) {
                    if (cursor2 == 0) {
                        menuState = 9;
                    } else if (cursor2 == 1) {
                        unequipSlot(0);
                        menuState = 0;
                        cursor2 = 0;
                    }
                } else if (menuState == 5) {
                    if (cursor2 == 0) {
                        menuState = 3;
                        selectWeapon();
                    } else if (cursor2 == 1) {
                        controller.refresh();
                        menuState = 3;
                    }
                    cursor2 = 0;
                }
                game.textRenderer.update();
            } else if (key == -7) {
                if (menuState == 1) {
                    menuState = 0;
                } else if (menuState == 5 || menuState == 6) {
                    menuState = 3;
                }
                game.textRenderer.update();
            }
        } else if (menuState == 2 || menuState == 7) {
            if (key == 8 || key == 53 || key == -6 ) {
                if (menuState == 2) {
                    unequipSlot(cursor2);
                    menuState = 0;
                    cursor2 = 0;
                } else if (menuState == 7) {
                    if(BoardUtils.readField(controller.getSelectedItem() , 5) == 1) {
                        controller.refresh();
                        menuState = 3;
                    } else {
                        menuState = 10;
                        cursor2 = 0;
                        discardCount = 1;
                    }

                }
                game.textRenderer.update();
            } else if (key == -7) {
                if (menuState == 2) {
                    menuState = 0;
                } else if (menuState == 7) {
                    menuState = 3;
                }
                game.textRenderer.update();
            }
        } else if (menuState == 3) {
            byte action = mapKeyAction(key);
            if (action == 0) {

                int selectedItem = controller.getSelectedItem();

                if(BoardUtils.readField(selectedItem , 0) == 0) {
                    if(getItemValue(selectedItem , 5) == 9) {
                        menuState = 5;
                    } else {
                        menuState = 4;
                    }
                } else if(BoardUtils.readField(selectedItem , 0) == 1) {
                    menuState = 5;
                } else if(BoardUtils.readField(selectedItem , 0) == 2) {
                    menuState = 6;
                } else {
                    menuState = 7;
                }
                cursor2 = 0;
                discardCount = 0;
                game.textRenderer.update();
            } else if (action == 1) {
                cursor2 = 0;
                discardCount = 0;
                menuState = 0;
                game.textRenderer.update();
            }
        } else if (menuState == 4 || menuState == 6) {
            if (key == 1 || key == 50 ) {
                cursor2 = (byte)((cursor2 - 1) < 0 ? 2 : cursor2 - 1);
            } else if (key == 6 || key == 56 ) {
                cursor2 = (byte)((cursor2 + 1) > 2 ? 0 : cursor2 + 1);
            } else if (key == 8 || key == 53 || key == -6 ) {
                if (menuState == 4) {
                    if (cursor2 == 0) {
                        menuState = 8;
                    } else if (cursor2 == 1) {
                        menuState = 3;
                        selectWeapon();
                    } else if (cursor2 == 2) {
                        controller.refresh();
                        menuState = 3;
                    }
                    cursor2 = 0;
                } else if (menuState == 6) {
                    if (cursor2 == 0) {
                        if(refillFromPickup()) {
                            menuState = 3;
                        } else {
                            menuState = 22;
                            cursor2 = 1;

                        }
                    } else if (cursor2 == 1) {
                        menuState = 11;
                        cursor2 = 0;
                    } else if (cursor2 == 2) {
                        if (BoardUtils.readField(controller.getSelectedItem() , 5) == 1) {
                            controller.refresh();
                            menuState = 3;
                        } else {
                            menuState = 10;
                            cursor2 = 0;
                            discardCount = 1;
                        }
                    }
                }
                game.textRenderer.update();
            } else if (key == -7) {
                menuState = 3;
                game.textRenderer.update();
            }
        } else if (menuState == 10) {
            if (cursor2 == 0) {
                if (key == 2 || key == 52 ) {
                    --discardCount;
                    discardCount = (byte)(discardCount < 1 ? controller.getMaxCount() : discardCount);
                } else if (key == 5 || key == 54 ) {
                    ++discardCount;
                    discardCount = (byte)(discardCount > controller.getMaxCount() ? 1 : discardCount);
                } else if (key == 6 || key == 56 ) {
                    cursor2 = 1;
                } else if (key == 8 || key == 53 ) {
                    cursor2 = 1;
                }
            } else if (cursor2 == 1 || cursor2 == 2) {
                if (key == 1 || key == 50 ) {
                    cursor2 = 0;
                } else if (key == 2 || key == 52 ) {
                    cursor2 = (byte)(cursor2 == 1 ? 2 : 1);
                } else if (key == 5 || key == 54 ) {
                    cursor2 = (byte)(cursor2 == 2 ? 1 : 2);
                } else if (key == 8 || key == 53 ) {
                    if (cursor2 == 1) {
                        menuState = 3;
                        cursor2 = 0;
                    } else if (cursor2 == 2) {
                        controller.syncStats(discardCount);
                        discardCount = 0;
                        menuState = 3;
                        cursor2 = 0;
                    }

                }
            }
        } else if (menuState == 11) {
            if (key == 2 || key == 52 ) {
                cursor2 = (byte)((cursor2 - 1) < 0 ? 3 : cursor2 - 1);
            } else if (key == 5 || key == 54 ) {
                cursor2 = (byte)((cursor2 + 1) > 3 ? 0 : cursor2 + 1);
            } else if (key == 8 || key == 53 || key == -6 ) {
                game.hud.equippedLevel[cursor2] = (byte)(100 + cursor2);
                controller.assignSlot(cursor2);

            } else if (key == -7) {
                menuState = 3;
            }
        } else if (menuState == 20 || menuState == 21) {
            if (key == 8 || key == 53 ) {
                if (menuState == 20) {
                    menuState = 8;
                } else if (menuState == 21) {
                    menuState = 9;
                }
                cursor2 = 0;
            }
        } else if (menuState == 22) {
            if (key == 8 || key == 53 ) {
                menuState = 3;
                cursor2 = 0;
            }
        } else if (menuState == 8 || menuState == 9) {
            if (key == 8 || key == 53 || key == -6 ) {
                int newWeaponID = 0;
                if (menuState == 8) {
                    newWeaponID = controller.getSelectedItem();
                } else if (menuState == 9) {
                    newWeaponID = game.hud.equipped[0];
                }
                if(getItemValue(newWeaponID , 5) == 9) {
                    if (menuState == 8) {
                        menuState = 20;
                    } else if (menuState == 9) {
                        menuState = 21;
                    }
                    cursor2 = 2;
                    return;
                }

                if (PlayerStats.gold >= getItemValue(newWeaponID , 3)*100) {
                    PlayerStats.gold -= getItemValue(newWeaponID , 3)*100;

                    if (menuState == 8) {
                        controller.replaceSelectedItem(newWeaponID + 1 , 1);
                    } else if (menuState == 9) {
                        game.hud.slotAX -= getItemValue( ((byte)(game.hud.equipped[0])) , 0);
                        game.hud.slotAY -= getItemValue( ((byte)(game.hud.equipped[0])) , 1);
                        game.hud.slotAX += getItemValue(newWeaponID + 1 , 0);
                        game.hud.slotAY += getItemValue(newWeaponID + 1 , 1);
                        game.hud.equipped[0] = (byte)(newWeaponID + 1);
                    }
                    if (menuState == 8) {
                        menuState = 20;
                    } else if (menuState == 9) {
                        menuState = 21;
                    }
                    cursor2 = 3;
                    game.textRenderer.update();
                } else {
                    if (menuState == 8) {
                        menuState = 20;
                    } else if (menuState == 9) {
                        menuState = 21;
                    }
                    cursor2 = 0;
                }
            } else if (key == -7) {
                if (menuState == 8) {
                    menuState = 3;
                } else if (menuState == 9) {
                    menuState = 0;
                }
                cursor2 = 0;
                game.textRenderer.update();
            }
        }
    }


    private void selectWeapon() {
        int itemID = -1;
        itemID = controller.getSelectedItem();

        if (BoardUtils.readField(itemID , 0) == 0) {
            int selectedItemID = game.hud.equipped[0];

            if (selectedItemID == -1) {
                game.hud.slotAX += getItemValue(itemID , 0);
                game.hud.slotAY += getItemValue(itemID , 1);
                game.hud.equipped[0] = ((byte)itemID);
                controller.refresh();
            } else {
                game.hud.slotAX -= getItemValue( ((byte)selectedItemID) , 0);
                game.hud.slotAY -= getItemValue( ((byte)selectedItemID) , 1);
                game.hud.slotAX += getItemValue(itemID , 0);
                game.hud.slotAY += getItemValue(itemID , 1);
                game.hud.equipped[0] = ((byte)itemID);
                controller.refresh();
                controller.addItem(((byte)selectedItemID) , 1);
            }
            game.hud.weaponIndex = ((byte)getItemValue( ((byte)itemID) , 2));
            if(game.hud.weaponIndex == 9) {
                 game.hud.weaponIndex = 0;

            }            System.out.println("iCanvas.iHero.Weapons:" + game.hud.weaponIndex );

        } else if (BoardUtils.readField(itemID , 0) == 1) {
            int selectedItemID = game.hud.equipped[1];

            if (selectedItemID == -1) {
                game.hud.slotBX += getItemValue(itemID , 0);
                game.hud.slotBY += getItemValue(itemID , 1);
                game.hud.equipped[1] = ((byte)itemID);
                controller.refresh();
            } else {
                game.hud.slotBX -= getItemValue( ((byte)selectedItemID) , 0);
                game.hud.slotBY -= getItemValue( ((byte)selectedItemID) , 1);
                game.hud.slotBX += getItemValue(itemID , 0);
                game.hud.slotBY += getItemValue(itemID , 1);
                game.hud.equipped[1] = ((byte)itemID);
                controller.refresh();
                controller.addItem(((byte)selectedItemID) , 1);
            }
        }

        // Matching weapon and armour grant a set bonus; otherwise any active bonus is removed.
        if(game.hud.equipped[0] == -1 || game.hud.equipped[1] == -1 || getItemValue( ((byte)game.hud.equipped[0]) , 4) != getItemValue( ((byte)game.hud.equipped[1]) , 8 )){
            if(game.hud.activeSlot != -1) {
                game.hud.capA -= getItemValue(game.hud.activeSlot , 2);
                game.hud.valueA = (game.hud.valueA > game.hud.capA ? game.hud.capA : game.hud.valueA);
                game.hud.capB -= getItemValue(game.hud.activeSlot , 3);
                game.hud.valueB = (game.hud.valueB > game.hud.capB ? game.hud.capB : game.hud.valueB);
                game.hud.slotAX -= getItemValue(game.hud.activeSlot , 4);
                game.hud.slotBX -= getItemValue(game.hud.activeSlot , 5);
                game.hud.slotAY -= getItemValue(game.hud.activeSlot , 6);
                game.hud.slotBY -= getItemValue(game.hud.activeSlot , 7);
                game.hud.activeSlot = -1;
            }

        } else {
            game.hud.activeSlot = game.hud.equipped[1];
            game.hud.capA += getItemValue(game.hud.activeSlot , 2);
            game.hud.valueA = (game.hud.valueA > game.hud.capA ? game.hud.capA : game.hud.valueA);
            game.hud.capB += getItemValue(game.hud.activeSlot , 3);
            game.hud.valueB = (game.hud.valueB > game.hud.capB ? game.hud.capB : game.hud.valueB);
            game.hud.slotAX += getItemValue(game.hud.activeSlot , 4);
            game.hud.slotBX += getItemValue(game.hud.activeSlot , 5);
            game.hud.slotAY += getItemValue(game.hud.activeSlot , 6);
            game.hud.slotBY += getItemValue(game.hud.activeSlot , 7);

        }
    }

    private void unequipSlot(int slotIndex) {

        if (slotIndex == 0) {
            game.hud.slotAX -= getItemValue((byte) game.hud.equipped[0], 0);
            game.hud.slotAY -= getItemValue((byte) game.hud.equipped[0], 1);
            controller.addItem((byte) game.hud.equipped[0], 1);
            game.hud.equipped[0] = (byte) -1;
            game.hud.weaponIndex = 1 ;
        } else if (slotIndex == 1) {
            game.hud.slotBX -= getItemValue((byte) game.hud.equipped[1], 0);
            game.hud.slotBY -= getItemValue((byte) game.hud.equipped[1], 1);
            controller.addItem((byte) game.hud.equipped[1], 1);
            game.hud.equipped[1] = (byte) -1;
        }
        if(game.hud.activeSlot != -1) {
            game.hud.capA -= getItemValue(game.hud.activeSlot , 2);
            game.hud.valueA = (game.hud.valueA > game.hud.capA ? game.hud.capA : game.hud.valueA);
            game.hud.capB -= getItemValue(game.hud.activeSlot , 3);
            game.hud.valueB = (game.hud.valueB > game.hud.capB ? game.hud.capB : game.hud.valueB);
            game.hud.slotAX -= getItemValue(game.hud.activeSlot , 4);
            game.hud.slotBX -= getItemValue(game.hud.activeSlot , 5);
            game.hud.slotAY -= getItemValue(game.hud.activeSlot , 6);
            game.hud.slotBY -= getItemValue(game.hud.activeSlot , 7);
            game.hud.activeSlot = -1;
        }
    }

    private boolean refillFromPickup() {

        int perk = controller.getSelectedItem();

        if (getItemValue(perk , 0) <= 0 || getItemValue(perk , 1) <= 0) {
            if (getItemValue(perk , 0) > 0 && getItemValue(perk , 1) == 0) {
                if (game.hud.valueA >= game.hud.capA) {
                    return false;
                }
                game.hud.valueA = (game.hud.valueA + getItemValue(perk , 0) > game.hud.capA ?
                        game.hud.capA : (short) (game.hud.valueA + getItemValue(perk , 0)));
                controller.syncStats(1);
            } else if (getItemValue(perk , 0) == 0 && getItemValue(perk , 1) > 0) {
                if (game.hud.valueB >= game.hud.capB) {
                    return false;
                }
                game.hud.valueB = (game.hud.valueB + getItemValue(perk , 1) > game.hud.capB ?
                        game.hud.capB : (short) (game.hud.valueB + getItemValue(perk , 1)));
                controller.syncStats(1);
            }
            return true;
        }
        if (game.hud.valueA >= game.hud.capA && game.hud.valueB >= game.hud.capB) {
            return false;
        }
        game.hud.valueA = (game.hud.valueA + getItemValue(perk , 0) > game.hud.capA ? (short) game.hud.capA
                : (short) (game.hud.valueA + getItemValue(perk , 0)));
        game.hud.valueB = (game.hud.valueB + getItemValue(perk , 1) > game.hud.capB ? (short) game.hud.capB
                : (short) (game.hud.valueB + getItemValue(perk , 1)));
        controller.syncStats(1);

        return true;
    }

    public boolean refillFromItem(int item) {

        if (getItemValue(item , 0) <= 0 || getItemValue(item , 1) <= 0) {
            if (getItemValue(item , 0) > 0 && getItemValue(item , 1) == 0) {
                if (game.hud.valueA >= game.hud.capA) {
                    return false;
                }
                game.hud.valueA = (game.hud.valueA + getItemValue(item , 0) > game.hud.capA ?
                        game.hud.capA : (short) (game.hud.valueA + getItemValue(item , 0)));
                controller.adjustStat(item , 1);
            } else if (getItemValue(item , 0) == 0 && getItemValue(item , 1) > 0) {
                if (game.hud.valueB >= game.hud.capB) {
                    return false;
                }
                game.hud.valueB = (game.hud.valueB + getItemValue(item , 1) > game.hud.capB ?
                        game.hud.capB : (short) (game.hud.valueB + getItemValue(item , 1)));
                controller.adjustStat(item , 1);
            }
            return true;
        }
        if (game.hud.valueA >= game.hud.capA && game.hud.valueB >= game.hud.capB) {
            return false;
        }
        game.hud.valueA = (game.hud.valueA + getItemValue(item , 0) > game.hud.capA ? (short) game.hud.capA
                : (short) (game.hud.valueA + getItemValue(item , 0)));
        game.hud.valueB = (game.hud.valueB + getItemValue(item , 1) > game.hud.capB ? (short) game.hud.capB
                : (short) (game.hud.valueB + getItemValue(item , 1)));
        controller.adjustStat(item , 1);

        return true;
    }

    public int getUpgradeValue(int track) {
        return
getItemValue(97 + track , 0) + game.hud.levels[track] * getItemValue(97 + track , 1);
    }

    public int getUpgradeCost(int track) {
        return
getItemValue(97 + track , 2) + game.hud.levels[track] * getItemValue(97 + track , 3);
    }

    public int getUpgradeLimit(int track) {
        return
getItemValue(97 + track , 4);
    }

    private int getUpgradeCharge(int track) {
        return BoardUtils.readField(97+track , 3) + game.hud.levels[track] * BoardUtils.readField(97+track , 3)   ;
    }

    private int getNextLevel(int track) {
        return  game.hud.levels[track] + 1  ;
    }

    private void upgrade(int track) {
        if(track == 4) {
            game.hud.capA -= getUpgradeValue(track);
        } else if(track == 5) {
            game.hud.capB -= getUpgradeValue(track);
        } else if (track == 6) {
            game.hud.slotBX -= getUpgradeValue(track);
        } else if(track == 7) {
            game.hud.slotBY -= getUpgradeValue(track);
        }
        PlayerStats.gold -= getUpgradeCharge(track);
        game.hud.levels[track]++;

        if(track == 4) {
            game.hud.capA += getUpgradeValue(track);
        } else if(track == 5) {
            game.hud.capB += getUpgradeValue(track);
        } else if (track == 6) {
            game.hud.slotBX += getUpgradeValue(track);
        } else if(track == 7) {
            game.hud.slotBY += getUpgradeValue(track);
        }
    }

    private boolean isMaxLevel(int track) {
        return game.hud.levels[track] >= 9;
    }
}
