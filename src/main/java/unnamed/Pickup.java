/*
 * A collectible placed on a 16-pixel tile grid and drawn from one image, with the uncollected look
 * in the first 16-pixel cell and the collected look in the second. Its hitbox is fixed at
 * creation. collect marks it collected, sets value to -1 and switches draw to the second cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pickup {

    private boolean collected;

    private int value;

    private int x;

    private int y;

    private Rect hitbox;

    private int mapId;

    private Image image;

    public Pickup(Image img, int x, int y, int value, int mapId, boolean b) {
        this.image = img;
        // Tile coordinates become pixels; for example, tile 3 becomes 48.
        this.x = x << 4;
        this.y = y << 4;
        this.value = value;
        this.mapId = mapId;
        this.hitbox = new Rect(this.x, this.y, 16, 16,-1);
    }

    public Pickup() {
    }

    public final void draw(Graphics g, MapScene scene) {
        int scrollX = scene.getScrollX();
        int scrollY = scene.getScrollY();
        // The culling margins of 21 and 24 pixels are wider than the 16-pixel cell.
        if (this.x + 21 >= scrollX && this.y + 24 >= scrollY && this.x <= scrollX + 128 && this.y <= scrollY + 160) {
            if (this.collected) {
            	GraphicsUtil.drawImageClipped(g, this.image, this.x - scrollX, this.y - scrollY, 16, 0, 16, 16);
            } else {
            	// The uncollected cell is read from 2 pixels down in the image and is 14 pixels
            	// high.
            	GraphicsUtil.drawImageClipped(g, this.image, this.x - scrollX, this.y - scrollY, 0, 2, 16, 14);
            }
        }
    }

    public final Rect getHitbox() {
        return this.hitbox;
    }

    public final void collect(boolean flag) {
        this.collected = true;
        this.value = -1;
    }

    public final boolean isCollected() {
        return this.collected;
    }

    public final int getValue() {
        return this.value;
    }

    public final int getMapId() {
        return this.mapId;
    }
}
