/*
 * Runs a four-tab shop screen. update turns GameView key flags into cursor, tab and purchase
 * changes and clears the keys on every call. paint draws the tabs, four item rows, a scroll bar,
 * the selected item's description and the confirm dialog. Buying takes two presses: fire or the
 * left soft key sets buying, a second press of either buys, and the right soft key cancels.
 * Outside the dialog the right soft key resets the panel and sets GameView.state to 2. getItemId
 * maps the tab and a row to an item id in the GameConfig tables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel {
    private String[] categories = {"食", "手", "服", "鞋"};
    /**
     * Row within the current tab, 0 to 8 on tab 0 and 0 to 14 on the others, reset to 0 when the
     * tab changes.
     */
    private int cursor;
    private boolean buying;
    private int tab;

    public final void update(Hero hero) {
        if (buying) {
            if (!GameView.softKeyLeft && !GameView.firePressed) {
                if (GameView.softKeyRight) {
                    buying = false;
                }
            } else {
                int itemIndex = this.getItemId(this.cursor);
                int price = GameConfig.itemPrices[itemIndex];
                if (!hero.isInventoryFull()) {
                    // If addGold(-price) reports failure, GameView.openMenu(1) opens instead. Tab
                    // 0 items arrive 10 at a time, matching the "10个" label that paint adds to ids
                    // below 27.
                    if (hero.addGold(-price)) {
                        GameView.showMessage("购买成功");
                        hero.addItem(new Item(itemIndex), tab == 0 ? 10 : 1);
                    } else {
                        GameView.openMenu(1);
                    }
                } else {
                    GameView.showMessage("道具栏已满，卖掉部分物品后再买新物品");
                }
                // The dialog closes after every attempt, whether it succeeded or not.
                buying = false;
            }
        } else if (GameView.leftPressed) {
            GraphicsUtil.resetScroll();
            // Tabs wrap: left from 0 goes to 3, and right from 3 goes to 0.
            tab = --tab < 0 ? 3 : tab;
            this.cursor = 0;
        } else if (GameView.rightPressed) {
            GraphicsUtil.resetScroll();
            tab = ++tab > 3 ? 0 : tab;
            this.cursor = 0;
        } else if (GameView.upPressed) {
            GraphicsUtil.resetScroll();
            this.cursor = --this.cursor < 0 ? 0 : this.cursor;
        } else if (GameView.downPressed) {
            GraphicsUtil.resetScroll();
            switch (tab) {
                case 0:
                    this.cursor = ++this.cursor > 8 ? 8 : this.cursor;
                    break;
                default:
                    this.cursor = ++this.cursor > 14 ? 14 : this.cursor;
                    break;
            }
        } else if (!GameView.firePressed && !GameView.softKeyLeft) {
            if (GameView.softKeyRight) {
                this.cursor = 0;
                this.tab = 0;
                this.buying = false;
                GameView.state = 2;
            }
        } else {
            buying = true;
        }
        GameView.clearKeys();
    }

    public final void paint(Graphics graphics, Image[] images) {
        GraphicsUtil.drawPanel(graphics, 0, 0, 128, 160);
        graphics.setColor(0);
        graphics.drawRect(124, 5, 3, 69);
        graphics.setColor(-1);
        if (tab == 0) {
            // The track spans y 5 to 74. On tab 0 the 36-pixel thumb moves 4 pixels per row,
            // ending at 6+8*4+36 = 74. On other tabs a 26-pixel thumb moves 3 per row, ending at
            // 6+14*3+26 = 74.
            graphics.fillRect(125, 6 + (cursor << 2), 3, 36);
        } else {
            graphics.fillRect(125, 6 + cursor * 3, 3, 26);
        }
        // This spacing puts the last tab at 128 - tabWidth, flush with the right edge.
        int gap = (128 - GameConfig.tabWidth) / 3;
        for (int slot = 0; slot < 4; slot++) {
            GraphicsUtil.drawColoredText(graphics, categories[slot], slot * gap, 0, 16768815, 0);
        }
        if (GameView.animFrame < 3) {
            graphics.setColor(16768815);
        } else {
            graphics.setColor(12846855);
        }
        // Both rectangles cover the same spot, so the second colour is the one seen, and it swaps
        // once animFrame reaches 3.
        graphics.drawRect(tab * gap, 0, GameConfig.tabWidth, GameConfig.tabHeight);
        if (GameView.animFrame < 3) {
            graphics.setColor(12846855);
        } else {
            graphics.setColor(16768815);
        }
        graphics.drawRect(tab * gap, 0, GameConfig.tabWidth, GameConfig.tabHeight);
        // four visible rows, scrolled so the cursor stays on the last one
        int first = this.cursor > 3 ? this.cursor - 3 : 0;
        // Cursor 6, for example, shows rows 3 to 6 and puts the cursor frame at y 18 + (3<<4) =
        // 66.
        int last = first + 4;
        for (int row = first; row < last; row++) {
            int itemId = this.getItemId(row);
            graphics.drawImage(images[GraphicsUtil.iconIndexOf(itemId)], 0, 18 + (row - first << 4), 0);
            if (itemId < 27) {
                GraphicsUtil.drawColoredText(graphics, GameConfig.itemInfo[itemId][0] + "10个", 20, 18 + (row - first << 4), 12846855, 0);
            } else {
                GraphicsUtil.drawColoredText(graphics, GameConfig.itemInfo[itemId][0], 20, 18 + (row - first << 4), 12846855, 0);
            }
            GraphicsUtil.drawColoredText(graphics, String.valueOf(GameConfig.itemPrices[itemId]), 88, 18 + (row - first << 4), 12846855, 0);
        }
        GraphicsUtil.drawScrollingText(graphics, GameConfig.itemInfo[this.getItemId(this.cursor)][1], GameConfig.shopCharsPerLine, 100, 3);
        if (GameView.animFrame < 3) {
            graphics.setColor(16708565);
        } else {
            graphics.setColor(4090469);
        }
        // The same two-colour overdraw as the tab highlight marks the cursor's icon.
        graphics.drawRect(0, 18 + (this.cursor - first << 4), 15, 15);
        if (GameView.animFrame < 3) {
            graphics.setColor(4090469);
        } else {
            graphics.setColor(16708565);
        }
        graphics.drawRect(0, 18 + (this.cursor - first << 4), 15, 15);
        GraphicsUtil.drawButtons(graphics);
        if (buying) {
            GraphicsUtil.drawDialog(graphics, "确认买入", 80);
        }
    }

    /**
     * Tab 0 ids start at 0, tab 1 at 27, tab 2 at 42 and tab 3 at 57, so tabs 1 and 2 each span 15
     * ids. Any other tab gives -1.
     */
    private int getItemId(int index) {
        switch (this.tab) {
            case 0:
                return index;
            case 1:
                return index + 27;
            case 2:
                return index + 42;
            case 3:
                return index + 57;
            default:
                return -1;
        }
    }
}
