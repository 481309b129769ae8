/*
 * Places an image at a fixed map position and draws it offset by the scene's scroll, optionally
 * with a collision box anchored to its bottom centre. With flipped set, a mirrored copy is drawn
 * to its right, so the visibility test and the box treat the sprite as twice as wide.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageSprite {
    private int x;
    private int y;
    private int width;
    private int height;
    private int boxWidth;
    private int boxHeight;
    /**
     * Created only when hasBox is set; getBox recomputes its position on each call.
     */
    private Rect box;
    private Image image;
    private boolean flipped;
    private boolean hasBox;

    public ImageSprite(Image image, int x, int y, int boxWidth, int boxHeight, boolean flipped, boolean hasBox) {
        this.x = x;
        this.y = y;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.flipped = flipped;
        this.hasBox = hasBox;
        this.image = image;
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        if (this.hasBox) {
            this.box = new Rect(this.boxWidth, this.boxHeight, -1);
        }
    }

    /**
     * Centres the box horizontally and aligns its bottom with the image bottom. With width 20 and
     * boxWidth 10 it starts at x+5, or at x+15 when flipped, because it then centres on the
     * 40-pixel pair. Returns null when there is no box.
     */
    public final Rect getBox() {
        if (this.box == null) {
            return null;
        }
        if (this.flipped) {
            this.box.setX(this.x + ((this.width << 1) - this.boxWidth) / 2);
            this.box.setY(this.y + this.height - this.boxHeight);
        } else {
            this.box.setX(this.x + (this.width - this.boxWidth) / 2);
            this.box.setY(this.y + this.height - this.boxHeight);
        }
        return this.box;
    }

    public final void draw(Graphics graphics, MapScene scene) {
        boolean onScreen;
        int scrollX = scene.getScrollX();
        int scrollY = scene.getScrollY();
        // a flipped sprite is drawn twice side by side, so it is twice as wide
        if (this.flipped) {
            onScreen = !(this.x + (this.width << 1) < scrollX || this.y + this.height < scrollY || this.x > scrollX + 128 || this.y > scrollY + 160);
        } else {
            onScreen = !(this.x + this.width < scrollX || this.y + this.height < scrollY || this.x > scrollX + 128 || this.y > scrollY + 160);
        }
        if (onScreen) {
            if (this.flipped) {
                graphics.drawImage(this.image, this.x - scrollX, this.y - scrollY, 0);
                // The right half is a mirrored copy of the image.
                graphics.drawRegion(this.image, 0, 0, this.width, this.height, Sprite.TRANS_MIRROR, (this.x + this.width) - scrollX, this.y - scrollY, 0);
                return;
            }
            graphics.drawImage(this.image, this.x - scrollX, this.y - scrollY, 0);
        }
    }

    public final int getBottom() {
        return this.y + this.height;
    }
}
