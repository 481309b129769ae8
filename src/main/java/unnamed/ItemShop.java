/*
 * Runs a two-mode shop screen chosen by the static shopMode. Mode 0 lists four entries bought with
 * gold, each raising hero attributes. Any other mode lists six entries paid for from
 * hero.stoneCounts and added to the inventory as Item kinds 14 to 19. update reads GameView's key
 * flags once per tick, then moves the selection, opens or answers a confirm step, or leaves the
 * shop, and finally clears the keys. paint draws the list, the selected entry's description and
 * the confirm dialog from the same selected and confirming fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemShop
{
    /**
     * Header text: index 0 is shown in mode 0 and index 1 in every other mode.
     */
    private String[] titles = new String[]
    {
        "女神", "魔神"
    };
    /**
     * Gold prices of the four mode-0 entries. They are read through indexFor, which in mode 0
     * returns the row unchanged, so row 2 costs 35000.
     */
    private int[] prices = new int[]
    {
        32000, 30000, 35000, 45000
    };
    /**
     * Row under the cursor. update clamps it to 0-3 in mode 0 and to 0-5 in other modes.
     */
    private int selected;
    /**
     * Set while the confirm dialog is open. The next fire or left soft key press buys, and the
     * right soft key cancels.
     */
    private boolean confirming;
    /**
     * Static, so every shop instance and the static indexFor share the same mode.
     */
    private static int shopMode;

    public static final void setShopMode(int mode)
    {
        shopMode = mode;
    }

    public static final int getShopMode()
    {
        return shopMode;
    }

    public final void update(Hero hero)
    {
        if (this.confirming)
        {
            if (GameView.softKeyLeft || GameView.firePressed)
            {
                if (shopMode == 0)
                {
                    // A negative amount is passed as the price. Only a true result applies the
                    // boost; on false, menu 2 opens and no attribute changes.
                    if (hero.addGold(-this.prices[indexFor(this.selected)]))
                    {
                        GameView.showMessage("物品已使用，属性得到提升，请及时进行保存！");

                        // Entries 0 to 2 each add 18 to one attribute. Entry 3 adds 20 to four
                        // attributes.
                        switch (this.selected)
                        {
                            case 0:
                                hero.strength += 18;
                                break;

                            case 1:
                                hero.vitality += 18;
                                break;

                            case 2:
                                hero.intellect += 18;
                                break;

                            case 3:
                                hero.strength += 20;
                                hero.vitality += 20;
                                hero.spirit += 20;
                                hero.intellect += 20;
                                break;
                        }

                        hero.updateStats();
                    }
                    else
                    {
                        GameView.openMenu(2);
                    }
                }
                else if (hero.isInventoryFull())
                {
                    GameView.showMessage("道具栏已满");
                }
                else
                {
                    // On a shortfall, menu 19 opens for stoneCounts[0], menu 20 for stoneCounts[1]
                    // and menu 21 for stoneCounts[2].
                    switch (this.selected)
                    {
                        // Stone costs: entry 0 needs 750 of [2], entry 1 needs 800 each of [2] and
                        // [0], entry 2 needs 999 of [2], entry 3 needs 800 of [0], entry 4 needs
                        // 800 each of [2] and [1], and entry 5 needs 999 of [0].
                        case 0:
                            if (hero.stoneCounts[2] >= 750)
                            {
                                hero.stoneCounts[2] -= 750;
                                // The item kind is 14 plus the row, so row 0 adds kind 14 and row
                                // 5 adds kind 19.
                                hero.addItem(new Item(14 + this.selected), 1);
                                GameView.showMessage("购买成功");
                            }
                            else
                            {
                                GameView.openMenu(21);
                            }
                            break;

                        case 1:
                            if (hero.stoneCounts[2] >= 800 && hero.stoneCounts[0] >= 800)
                            {
                                hero.stoneCounts[2] -= 800;
                                hero.stoneCounts[0] -= 800;
                                hero.addItem(new Item(14 + this.selected), 1);
                                GameView.showMessage("购买成功");
                                // This break skips the shortfall menu choice below once the
                                // purchase has gone through.
                                break;
                            }

                            // With stoneCounts[0] enough, the shortfall must be stoneCounts[2]; when
                            // both are short, menu 19 opens.
                            if (hero.stoneCounts[0] >= 800)
                            {
                                GameView.openMenu(21);
                            }
                            else
                            {
                                GameView.openMenu(19);
                            }
                            break;

                        case 2:
                            if (hero.stoneCounts[2] >= 999)
                            {
                                hero.stoneCounts[2] -= 999;
                                hero.addItem(new Item(14 + this.selected), 1);
                                GameView.showMessage("购买成功");
                            }
                            else
                            {
                                GameView.openMenu(21);
                            }
                            break;

                        case 3:
                            if (hero.stoneCounts[0] >= 800)
                            {
                                hero.stoneCounts[0] -= 800;
                                hero.addItem(new Item(14 + this.selected), 1);
                                GameView.showMessage("购买成功");
                            }
                            else
                            {
                                GameView.openMenu(19);
                            }
                            break;

                        case 4:
                            if (hero.stoneCounts[2] >= 800 && hero.stoneCounts[1] >= 800)
                            {
                                hero.stoneCounts[2] -= 800;
                                hero.stoneCounts[1] -= 800;
                                hero.addItem(new Item(14 + this.selected), 1);
                                GameView.showMessage("购买成功");
                            }
                            else if (hero.stoneCounts[1] < 800)
                            {
                                // When stoneCounts[1] is short, menu 20 opens whether or not [2]
                                // is also short. Only when [1] suffices does a shortfall in [2]
                                // open menu 21.
                                GameView.openMenu(20);
                            }
                            else
                            {
                                GameView.openMenu(21);
                            }
                            break;

                        case 5:
                            if (hero.stoneCounts[0] >= 999)
                            {
                                hero.stoneCounts[0] -= 999;
                                hero.addItem(new Item(14 + this.selected), 1);
                                GameView.showMessage("购买成功");
                            }
                            else
                            {
                                GameView.openMenu(19);
                            }
                            break;
                    }
                }

                // Every confirm press closes the dialog, whether the purchase succeeded, opened a
                // shortfall menu or hit a full inventory.
                this.confirming = false;
            }
            else if (GameView.softKeyRight)
            {
                // The right soft key cancels without buying and keeps the current row.
                this.confirming = false;
            }
        }
        else
        {
            // Fire or the left soft key opens the confirm step. Otherwise the right soft key
            // leaves, up moves the cursor up and down moves it down. Only one of these acts per
            // tick, in that order of priority.
            if (!GameView.firePressed && !GameView.softKeyLeft)
            {
                if (GameView.softKeyRight)
                {
                    // Leaving resets the row and confirm flag, clears messages and sets
                    // GameView.state to 2.
                    this.selected = 0;
                    this.confirming = false;
                    GameView.clearMessages();
                    GameView.state = 2;
                }
                else if (GameView.upPressed)
                {
                    // Each move resets GraphicsUtil's scroll state before the description shown by
                    // paint changes. Up stops at row 0, so 0 stays 0.
                    GraphicsUtil.resetScroll();
                    this.selected = --this.selected < 0 ? 0 : this.selected;
                }
                else if (GameView.downPressed)
                {
                    GraphicsUtil.resetScroll();

                    if (shopMode == 0)
                    {
                        // Down stops at the last row: from row 3 in mode 0 it stays at 3.
                        this.selected = ++this.selected > 3 ? 3 : this.selected;
                    }
                    else
                    {
                        this.selected = ++this.selected > 5 ? 5 : this.selected;
                    }
                }
            }
            else
            {
                this.confirming = true;
            }
        }

        // Keys are cleared after every update, even when no branch used them, so a held flag does
        // not act again on the next tick.
        GameView.clearKeys();
    }

    public final void paint(Graphics g, Image[] images)
    {
        // Layout is fixed to a 128 by 160 screen.
        GraphicsUtil.drawPanel(g, 0, 0, 128, 160);
        g.setColor(0);
        // This draws a scroll bar track at the right edge. Only outside mode 0 is a thumb drawn,
        // moving 8 px per row: row 5 puts it at y 46, ending at 72 inside the track that ends at
        // 74.
        g.drawRect(124, 5, 3, 69);
        g.setColor(16777215);

        if (shopMode != 0)
        {
            g.fillRect(125, 6 + (this.selected << 3), 2, 26);
            GraphicsUtil.drawWrappedText(g, this.titles[1], 2, 1);
        }
        else
        {
            GraphicsUtil.drawWrappedText(g, this.titles[0], 2, 1);
        }

        int firstRow;

        // Four rows are visible, and the window scrolls once selected passes 3, so selected 5
        // shows rows 2 to 5. In mode 0 firstRow stays 0.
        if (this.selected > 3)
        {
            firstRow = this.selected - 3;
        }
        else
        {
            firstRow = 0;
        }

        for (int row = firstRow, endRow = firstRow + 4; row < endRow; ++row)
        {
            // In mode 0 rows 0-3 map to item indexes 0-3, and in other modes they map to 4-9.
            int itemIndex = indexFor(row);
            int iconIndex;

            // Each item index picks one icon from images. Index 9, and any index above it, uses
            // image 13.
            switch (itemIndex)
            {
                case 0:
                    iconIndex = 0;
                    break;

                case 1:
                    iconIndex = 5;
                    break;

                case 2:
                    iconIndex = 4;
                    break;

                case 3:
                    iconIndex = 3;
                    break;

                case 4:
                    iconIndex = 8;
                    break;

                case 5:
                    iconIndex = 11;
                    break;

                case 6:
                    iconIndex = 14;
                    break;

                case 7:
                    iconIndex = 7;
                    break;

                case 8:
                    iconIndex = 10;
                    break;

                default:
                    iconIndex = 13;
            }

            // Rows are 16 px apart starting at y 18. Row 5 with firstRow 2 is drawn at 18 + 48 =
            // 66.
            g.drawImage(images[iconIndex], 0, 18 + (row - firstRow << 4), 0);
            // Names come from itemTexts starting at entry 10, so item index 0 reads
            // itemTexts[10][0].
            GraphicsUtil.drawColoredText(g, GameConfig.itemTexts[itemIndex + 10][0], 20, 18 + (row - firstRow << 4), 12846855, 0);
        }

        if (shopMode == 0)
        {
            // Outside mode 0 the description uses selected + 14. This matches the name entry for
            // the same row, because indexFor adds 4 before the + 10 offset.
            GraphicsUtil.drawScrollingText(g, GameConfig.itemTexts[this.selected + 10][1], GameConfig.shopCharsPerLine, 100, 3);
        }
        else
        {
            GraphicsUtil.drawScrollingText(g, GameConfig.itemTexts[this.selected + 14][1], GameConfig.shopCharsPerLine, 100, 3);
        }

        // The frame around the selected row's icon changes color when animFrame reaches 3.
        if (GameView.animFrame < 3)
        {
            g.setColor(16708565);
        }
        else
        {
            g.setColor(4090469);
        }

        g.drawRect(0, 18 + (this.selected - firstRow << 4), 15, 15);

        if (GameView.animFrame < 3)
        {
            g.setColor(4090469);
        }
        else
        {
            g.setColor(16708565);
        }

        g.drawRect(0, 18 + (this.selected - firstRow << 4), 15, 15);
        GraphicsUtil.drawButtons(g);

        // The dialog is drawn last, so it covers the list and the buttons.
        if (this.confirming)
        {
            GraphicsUtil.drawDialog(g, "确认买入", 80);
        }
    }

    /**
     * Maps a visible row to a shared item index: the row itself in mode 0, or the row plus 4
     * otherwise, so row 0 in mode 1 becomes 4. update uses it for prices, and paint uses it for
     * icons and names.
     */
    private static int indexFor(int row)
    {
        return shopMode == 0 ? row : row + 4;
    }
}
