/*
 * Holds one inventory entry: a kind code, a stack count that starts at 1 and, for kinds above 26,
 * a defense value read from GameConfig.armorDefense. drawIcon paints the icon and, for kinds below
 * 12 when asked, the count. drawStats prints the defense line for armor kinds. getSlotType maps
 * the kind to a slot number by fixed kind ranges.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item
{
    public byte kind;
    public boolean equipped;
    private boolean showCount;
    private byte count;
    private int defense;

    public Item(int kind)
    {
        this.kind = (byte)kind;
        this.showCount = this.kind < 12;
        this.count = 1;

        if (this.kind > 26)
        {
            // Kind 27 reads index 0, so the table needs an entry for every kind above 26 that is
            // created.
            this.defense = GameConfig.armorDefense[this.kind - 27];
        }
    }

    public final void drawIcon(Graphics g, Image icons, int x, int y, boolean drawExtras)
    {
        if (icons == null)
        {
            return;
        }

        g.drawImage(icons, x, y, 0);

        if (drawExtras && this.showCount)
        {
            GraphicsUtil.drawScore(g, this.count, x + 22, y - 4);
        }
    }

    public final void drawStats(Graphics g)
    {
        if (this.kind > 26)
        {
            GraphicsUtil.drawWrappedText(g, "防御力+" + this.defense, GameConfig.shopCharsPerLine, 123);
        }
    }

    public final byte getCount()
    {
        return this.count;
    }

    public final void setCount(int count)
    {
        // The byte cast keeps the low 8 bits, so a count of 130 is stored as -126.
        this.count = (byte)count;
    }

    public final int getSlotType()
    {
        // Kinds below 10 return 3 for kinds 3 to 5 and 4 otherwise. Kinds 14/17, 15/18 and 16/19
        // return 0, 1 and 2. Ranges 27-41, 42-56 and 57-71 return 0, 1 and 2. Every other kind,
        // including 26 and 10-13, falls through to -1.
        if (this.kind < 10)
        {
            return this.kind > 2 && this.kind < 6 ? 3 : 4;
        }

        if (this.kind < 26)
        {
            switch (this.kind)
            {
                case 14:
                case 17:
                    return 0;

                case 15:
                case 18:
                    return 1;

                case 16:
                case 19:
                    return 2;
            }
        }
        else
        {
            if (this.kind > 26 && this.kind < 42)
            {
                return 0;
            }

            if (this.kind > 41 && this.kind < 57)
            {
                return 1;
            }

            if (this.kind > 56 && this.kind < 72)
            {
                return 2;
            }
        }

        return -1;
    }
}
