/*
 * Describes one weapon kind whose name and cost come from GameConfig tables indexed by kind, with
 * a level that drives power and price. setLevel renames four kinds when they reach one specific
 * level. Another level set later does not change the name back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Weapon {
    private byte kind;
    private byte cost;
    private byte level = 1;
    private String name;
    /**
     * Static, so it is shared by every weapon.
     */
    private static int basePower = 2;

    public Weapon(byte kind) {
        this.kind = kind;
        this.name = GameConfig.weaponNames[kind];
        this.cost = GameConfig.weaponCosts[kind];
    }

    public final int getPower() {
        int power;
        // Each bonus starts at a level threshold; level 9 gives 2+72+36+35+90 = 235. The sum is
        // capped at 999 and first goes past it at level 24.
        if ((power = basePower + (level << 3) + ((level / 3) * 12) + ((level / 5) * 35) + ((level / 9) * 90) + ((level / 15) * 200) + ((level / 21) * 200)) > 999) {
            power = 999;
        }
        return power;
    }

    public static void drawIcon(Image image, Graphics graphics, int x, int y) {
        graphics.drawImage(image, x, y, 0);
    }

    public final byte getLevel() {
        return level;
    }

    public final void setLevel(int newLevel) {
        // Stored as a byte, so values above 127 wrap.
        this.level = (byte) newLevel;
        switch (this.kind) {
            case 4:
                if (this.level == 6) {
                    this.name = "风云石";
                }
                return;
            case 5:
                if (this.level == 6) {
                    this.name = "天神烈风";
                }
                return;
            case 8:
                if (this.level == 4) {
                    this.name = "烈风暗蚀";
                }
                return;
            case 11:
                if (this.level == 6) {
                    this.name = "狂魔风暴";
                }
                break;
            default:
                break;
        }
    }

    public final String getName() {
        return this.name;
    }

    public final byte getCost() {
        return this.cost;
    }

    public final int getPrice() {
        // * binds before <<, so kind 4 at level 3 costs 50 + 12*8 = 146.
        return 50 + (this.kind * this.level << 3);
    }
}
