/*
 * Draws a fixed sign on the map and exposes its collision box. The constructor turns tile
 * coordinates into pixels and moves the origin so that a larger image overhangs the box. paint
 * skips the sign when it lies outside the 128 by 160 view at the MapScene scroll. For kinds 0, 1
 * and 16 it also draws a text label above the sign, and the label's color switches with
 * GameView.animFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GuildSign
{
    private int worldX;
    private int worldY;
    private int width;
    private int height;
    private int kind;
    private Image image;
    private Rect bounds;

    public GuildSign(Image image, int tileX, int tileY, int w, int h, int kind, boolean flag)
    {
        this.image = image;
        // Tiles are 16 px, so tile (3, 2) becomes pixel (48, 32).
        this.worldX = tileX << 4;
        this.worldY = tileY << 4;
        this.width = w;
        this.height = h;
        this.kind = kind;
        // Subtraction binds tighter than >>, so the origin moves by half of the amount the image
        // exceeds the box. A 40 px image with w 16 moves left by 12. The bounds Rect starts at
        // this moved point.
        this.worldX -= image.getWidth() - w >> 1;
        this.worldY -= image.getHeight() - h >> 1;
        this.bounds = new Rect(this.worldX, this.worldY, w, h, kind);
    }

    public final Rect getBounds()
    {
        return this.bounds;
    }

    public final void paint(Graphics g, MapScene mapScene)
    {
        if (this.isVisible(mapScene))
        {
            int scrollX = mapScene.getScrollX();
            int scrollY = mapScene.getScrollY();
            g.drawImage(this.image, this.worldX - scrollX, this.worldY - scrollY, 0);

            if (this.kind == 0 || this.kind == 1 || this.kind == 16)
            {
                // The label starts two character widths left of the sign and one box height above
                // it.
                int x = this.worldX - (GameConfig.charWidth << 1) - scrollX;
                int y = this.worldY - this.height - scrollY;

                if (GameView.animFrame < 3)
                {
                    GraphicsUtil.drawColoredText(g, "   航海商会", x, y, 12846855, 0);
                }
                else
                {
                    GraphicsUtil.drawColoredText(g, "   航海商会", x, y, 16768815, 0);
                }
            }
        }
    }

    private boolean isVisible(MapScene mapScene)
    {
        int scrollX = mapScene.getScrollX();
        int scrollY = mapScene.getScrollY();
        // This is an overlap test against the view whose top-left corner is the scroll position.
        // Edges that only touch still count as visible.
        return this.worldX + this.width >= scrollX && this.worldY + this.height >= scrollY && this.worldX <= scrollX + 128 && this.worldY <= scrollY + 160;
    }

    public final int getKind()
    {
        return this.kind;
    }
}
