/*
 * An axis-aligned box in map pixels with an overlap test against other boxes and a test against
 * 16-pixel tiles.
 */
package unnamed;

public final class Rect {
    private int x;
    private int y;
    private int width;
    private int height;
    public int type;

    public Rect(int x, int y, int width, int height, int type) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public Rect(int width, int height, int type) {
        this.width = width;
        this.height = height;
        this.type = -1;
    }

    /**
     * Compares the distance between centres with the summed half sizes, using integer division, so
     * boxes that only touch do not intersect. (0,0,10,10) and (10,0,10,10) have centres 10 apart,
     * which is not under 5+5. A null other never intersects.
     */
    public final boolean intersects(Rect other) {
        if (other == null || Math.abs(this.x + this.width / 2 - other.x - other.width / 2) >= (this.width / 2 + other.width / 2) || Math.abs(this.y + this.height / 2 - other.y - other.height / 2) >= (this.height / 2 + other.height / 2)) {
            return false;
        }
        return true;
    }

    /**
     * Tests only the four corner tiles. + binds before >>, so x 30 with width 12 spans columns 1
     * and 42>>4 = 2.
     */
    public final boolean collidesWithMap(TileMap tileMap) {
        int x1 = this.x >> 4;
        int y1 = this.y >> 4;
        int x2 = this.x + this.width >> 4;
        int y2 = this.y + this.height >> 4;
        if (tileMap.getTile(x1, y1) != 0) {
            return true;
        }
        if (tileMap.getTile(x1, y2) != 0) {
            return true;
        }
        if (tileMap.getTile(x2, y1) != 0) {
            return true;
        }
        if (tileMap.getTile(x2, y2) != 0) {
            return true;
        }
        return false;
    }

    public final void setX(int newX) {
        this.x = newX;
    }

    public final void setY(int newY) {
        this.y = newY;
    }

    public final void setHeight(int newHeight) {
        this.height = newHeight;
    }

    public final void setWidth(int newWidth) {
        this.width = newWidth;
    }
}
