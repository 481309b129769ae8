/*
 * Holds a grid of byte tile ids, 16 pixels per tile, where 0 is empty and any other value n is
 * drawn with tileImages[n-1]. scrollTo sets the drawing offset, and paint draws only a window of 9
 * columns by 12 rows starting at the first tile the offset brings into view. getTile serves
 * collision tests and never indexes outside the grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private byte[][] tiles;
    private int cols;
    private int rows;
    private Image[] tileImages;
    private int offX;
    private int offY;

    public TileMap(Image[] tileImages, byte[][] tiles, int cols, int rows) {
        this.tileImages = tileImages;
        this.tiles = tiles;
        this.cols = cols;
        this.rows = rows;
    }

    public final byte getTile(int col, int row) {
        // out-of-range coordinates are clamped to the map edge
        if (row > this.rows - 1) {
            row = this.rows - 1;
        } else if (row < 0) {
            row = 0;
        }
        if (col > this.cols - 1) {
            col = this.cols - 1;
        } else if (col < 0) {
            col = 0;
        }
        return this.tiles[row][col];
    }

    public final void paint(Graphics graphics) {
        // The offsets are the negated scroll, so offX -40 starts at column 2 and draws it at
        // -40+32 = -8, partly off screen.
        int startCol = -offX >> 4;
        int startRow = -offY >> 4;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        int endCol = startCol + 8 + 1;
        int endRow = startRow + 10 + 2;
        int lastCol = endCol > this.cols ? this.cols : endCol;
        int lastRow = endRow > this.rows ? this.rows : endRow;
        for (int col = startCol; col < lastCol; col++) {
            for (int row = startRow; row < lastRow; row++) {
                byte tile;
                if ((tile = this.tiles[row][col]) != 0) {
                    graphics.drawImage(this.tileImages[tile - 1], offX + (col << 4), offY + (row << 4), 0);
                }
            }
        }
    }

    public final void scrollTo(int offX, int offY) {
        this.offX = offX;
        this.offY = offY;
    }
}
