/*
 * Loads a sprite definition from a binary resource into int tables and draws the current animation
 * step by copying rectangles from a shared sheet image. The tables are sheet rectangles, frames
 * built from parts, and animations that list frame steps. Subclasses supply paint and may override
 * update. Every collision check and keepInBounds undoes a move through restorePosition, so
 * movement code needs savePosition before it changes posX/posY. Combat runs from onAttacked
 * through setState and takeDamage, which lowers hp, enters state 5 and grants the hero experience.
 * drawEffect counts stagger down and drawStatusIcons counts the freeze and hurt timers down, so
 * those timers only advance while they are drawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Creature {
    /**
     * Per animation: [0] total size, [1] step count, [2] step mode and [3] one more int, then the
     * steps from index 4, one int each or two in mode 1.
     */
    private int[][] animFrames;
    private int animCount;
    /**
     * Per frame: [0] size, [1] part count, [2] effect count, [3] drop count and [4..7] four header
     * ints. Then come 4-int parts from index 8, 4-int effects and 2-int drops. drawFrame reads the
     * first three ints of each part as rectangle index, x offset and y offset.
     */
    private int[][] frameParts;
    private int frameCount;
    /**
     * Each entry is x, y, width and height on the sheet, picked by the first int of a part.
     */
    private int[][] sourceRects;
    private int rectCount;
    private int animIndex;
    /**
     * Added to 4 to pick the int in the current animation's step data that names the frame to
     * draw, so in mode 1 it counts raw ints rather than steps.
     */
    protected int frameOffset;
    protected int direction;
    private Image sheet;
    protected int posX;
    protected int posY;
    /**
     * Position stored by savePosition; restorePosition copies it back when a move collides.
     */
    protected int savedX;
    protected int savedY;
    /**
     * keepInBounds and isOnScreen use these at full size, but the box from getBox is 4 pixels
     * smaller in each dimension.
     */
    protected int boxW;
    protected int boxH;
    private boolean visible = true;
    /**
     * State 5 is treated as dead: it blocks onAttacked, hides the health bar and keeps drawEffect
     * from setting aggressive.
     */
    protected byte state;
    protected byte prevState;
    protected int level;
    /**
     * Set by drawEffect once stagger drops below 6; onAttacked deals damage only while this is
     * set.
     */
    boolean aggressive = false;
    private int hurtTimer;
    private int freezeTimer;
    public int hp;
    public int maxHp;
    private int lastDamage;
    protected int attackPower;
    protected boolean active = true;
    public int turnTimer;
    /**
     * Five slots; resetTimer writes 20 into slot 0.
     */
    private byte[] timers;
    protected int kind;
    /**
     * Set to 8 by showHitText, which zeroes the other one of the pair.
     */
    byte hitTextTimerA;
    byte hitTextTimerB;
    /**
     * Created on the first getBox call and reused afterwards, so its size is fixed from boxW and
     * boxH at that first call.
     */
    private Rect boxCache;
    /**
     * Counts 8 down to 0 in drawEffect, one step per call, while the damage number floats.
     */
    byte stagger;
    byte deathTimer;
    /**
     * Distance in pixels beyond which isOutOfRange reports true.
     */
    int range;

    /**
     * Only one hit text timer is running at a time. Mode 0 starts hitTextTimerA and any other mode
     * starts hitTextTimerB.
     */
    public final void showHitText(int mode) {
        // Nothing is started while GameView.isGuard13Broken() returns true.
        if (GameView.isGuard13Broken()) {
            return;
        }
        if (mode == 0) {
            hitTextTimerA = 8;
            hitTextTimerB = 0;
            return;
        }
        hitTextTimerB = 8;
        hitTextTimerA = 0;
    }

    public final int getKind() {
        return kind;
    }

    public final int getDirection() {
        return direction;
    }

    /**
     * Reads, in order, a header, the rectangle table, the frame table and the animation table.
     * Each count comes just before its entries, and each frame or animation array stores its own
     * size at index 0.
     */
    public Creature(String resource, Image sheetImage) {
        try {
            InputStream in = GameView.openResource(getClass(), resource);
            DataInputStream stream = new DataInputStream(in);
            // A leading int and two bytes are read only to move the stream past them.
            stream.readInt();
            stream.readByte();
            stream.readByte();
            // source rectangles on the sheet: x, y, width, height
            rectCount = stream.readInt();
            sourceRects = new int[rectCount][4];
            for (int i = 0; i < rectCount; i++) {
                sourceRects[i][0] = stream.readInt();
                sourceRects[i][1] = stream.readInt();
                sourceRects[i][2] = stream.readInt();
                sourceRects[i][3] = stream.readInt();
            }
            // frames: 8 header ints, then two groups of 4-int entries and one group of 2-int entries
            frameCount = stream.readInt();
            frameParts = new int[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                int partCount = stream.readInt();
                int effectCount = stream.readInt();
                int dropCount = stream.readInt();
                // For example, 2 parts, 1 effect and 3 drops give 8+8+4+6 = 26 ints.
                int size = 8 + (partCount << 2) + (effectCount << 2) + (dropCount << 1);
                frameParts[i] = new int[size];
                frameParts[i][0] = size;
                frameParts[i][1] = partCount;
                frameParts[i][2] = effectCount;
                frameParts[i][3] = dropCount;
                frameParts[i][4] = stream.readInt();
                frameParts[i][5] = stream.readInt();
                frameParts[i][6] = stream.readInt();
                frameParts[i][7] = stream.readInt();
                int offset = 8;
                for (int n = 0; n < partCount; n++) {
                    frameParts[i][offset + 0] = stream.readInt();
                    frameParts[i][offset + 1] = stream.readInt();
                    frameParts[i][offset + 2] = stream.readInt();
                    frameParts[i][offset + 3] = stream.readInt();
                    offset += 4;
                }
                for (int n = 0; n < effectCount; n++) {
                    frameParts[i][offset + 0] = stream.readInt();
                    frameParts[i][offset + 1] = stream.readInt();
                    frameParts[i][offset + 2] = stream.readInt();
                    frameParts[i][offset + 3] = stream.readInt();
                    offset += 4;
                }
                for (int n = 0; n < dropCount; n++) {
                    frameParts[i][offset + 0] = stream.readInt();
                    frameParts[i][offset + 1] = stream.readInt();
                    offset += 2;
                }
            }
            // animations: mode 1 stores two ints per step, otherwise one
            animCount = stream.readInt();
            animFrames = new int[animCount][];
            for (int i = 0; i < animCount; i++) {
                int length = stream.readInt();
                byte mode = stream.readByte();
                int size;
                if (mode == 1) {
                    // For example, length 3 takes 4+6 = 10 ints in mode 1 and 3+4 = 7 ints in any
                    // other mode.
                    size = 4 + (length << 1);
                } else {
                    size = length + 4;
                }
                animFrames[i] = new int[size];
                animFrames[i][0] = size;
                animFrames[i][1] = length;
                animFrames[i][2] = mode;
                animFrames[i][3] = stream.readInt();
                int offset = 4;
                if (mode == 1) {
                    for (int n = 0; n < length; n++) {
                        animFrames[i][offset] = stream.readInt();
                        animFrames[i][offset + 1] = stream.readInt();
                        offset += 2;
                    }
                } else {
                    for (int n = 0; n < length; n++) {
                        animFrames[i][offset] = stream.readInt();
                        offset++;
                    }
                }
            }
            // The stream is closed only when parsing gets this far.
            sheet = sheetImage;
            visible = true;
            in.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Allocated outside the try, so it exists even when parsing fails.
        timers = new byte[5];
    }

    public final void resetTimer(int id) {
        timers[0] = 20;
    }

    /**
     * The box starts at posX/posY, 4 pixels smaller than boxW and boxH. Kind 96 moves it 8 pixels
     * up, and kind 33 moves it 10 right and 2 down. Every call returns the same Rect, so a result
     * that is kept moves with the next call.
     */
    public Rect getBox() {
        if (boxCache == null) {
            boxCache = new Rect(posX, posY, boxW - 4, boxH - 4, -1);
        }
        boxCache.setX(posX);
        boxCache.setY(posY);
        if (kind == 96) {
            boxCache.setX(posX);
            boxCache.setY(posY - 8);
        } else if (kind == 33) {
            boxCache.setX(posX + 10);
            boxCache.setY(posY + 2);
        }
        return boxCache;
    }

    public final void savePosition() {
        savedX = posX;
        savedY = posY;
    }

    public final void restorePosition() {
        posX = savedX;
        posY = savedY;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getBoxW() {
        return boxW;
    }

    public final int getBoxH() {
        return boxH;
    }

    public final void setVisible(boolean show) {
        visible = show;
    }

    /**
     * Lists with fewer than two entries return false without testing, and this creature itself is
     * skipped by identity. On the first overlap both creatures go back to their saved positions
     * and the scan stops.
     */
    protected final boolean collidesWithMonsters(Vector monsters) {
        int count;
        if ((count = monsters.size()) > 1) {
            for (int i = 0; i < count; i++) {
                Creature other = (Creature) monsters.elementAt(i);
                if (this != other && getBox().intersects(other.getBox())) {
                    restorePosition();
                    other.restorePosition();
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Undoes the move when any corner of the box lies on a nonzero tile.
     */
    final boolean collidesWithMap(TileMap map) {
        if (getBox().collidesWithMap(map)) {
            restorePosition();
            return true;
        }
        return false;
    }

    /**
     * A hit from the hero's weapon box always undoes this creature's move. Damage follows only
     * while aggressive is set and GraphicsUtil.chance(10) passes, and then only if a second roll
     * of chance(weaponLevel*2) passes; weapon skill level 3, for example, rolls chance(6).
     */
    void onAttacked(Hero hero) {
        if (state == 5) {
            return;
        }
        if (getBox().intersects(hero.getWeaponBox())) {
            restorePosition();
            if (aggressive && GraphicsUtil.chance(10)) {
                setState((byte) 2);
                byte weaponLevel = hero.skills[1].getLevel();
                // baseAttack plus GraphicsUtil.randomInt of a quarter of it, which is 10 when
                // baseAttack is 40.
                int damage = hero.baseAttack + GraphicsUtil.randomInt(hero.baseAttack >> 2, false);
                if (weaponLevel > 0 && GraphicsUtil.chance(weaponLevel << 1)) {
                    setState((byte) 4);
                    stagger = 8;
                    takeDamage(hero, damage);
                }
            }
        }
    }

    /**
     * Returns false without testing while GameView.isGuard5Broken() is true; otherwise the first
     * overlap with a pickup undoes the move.
     */
    final boolean collidesWithItems(Vector items) {
        if (GameView.isGuard5Broken()) {
            return false;
        }
        int count;
        if ((count = items.size()) > 0) {
            for (int i = 0; i < count; i++) {
                Pickup pickup = (Pickup) items.elementAt(i);
                if (getBox().intersects(pickup.getHitbox())) {
                    restorePosition();
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Sprites built without a box return null from getBox, and Rect.intersects returns false for
     * null, so they never block.
     */
    final boolean collidesWithSprites(Vector sprites) {
        if (GameView.isGuard5Broken()) {
            return false;
        }
        int count;
        if ((count = sprites.size()) > 0) {
            for (int i = 0; i < count; i++) {
                ImageSprite imageSprite = (ImageSprite) sprites.elementAt(i);
                if (getBox().intersects(imageSprite.getBox())) {
                    restorePosition();
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Undoes the move when the full boxW by boxH extent comes within 2 pixels of the left or top
     * edge, or within 6 of the right or bottom edge. With map width 320, posX 300 and boxW 16, the
     * right edge is 316, which is past 314, so the position is restored.
     */
    final void keepInBounds(MapScene scene) {
        int w = scene.getPixelWidth();
        int h = scene.getPixelHeight();
        if (posX - 2 < 0 || posY - 2 < 0 || posX + boxW > w - 6 || posY + boxH > h - 6) {
            restorePosition();
        }
    }

    /**
     * Draws a 30 by 2 bar 7 pixels above the creature in screen coordinates: first the full
     * background, then the part scaled to hp, then a 32 by 4 outline. With hp 50 of 200 the filled
     * part is 30*50/200 = 7 pixels.
     */
    public final void drawHealthBar(Graphics graphics, MapScene scene) {
        if (isOnScreen(scene) && state != 5 && !GameView.tutorialMode) {
            int scrollX = scene.getScrollX();
            int scrollY = scene.getScrollY();
            int barWidth = 30 * hp / maxHp;
            graphics.setColor(16768815);
            graphics.fillRect(posX - scrollX, posY - scrollY - 7, 30, 2);
            graphics.setColor(16711872);
            // keep at least one pixel while any hp is left
            graphics.fillRect(posX - scrollX, posY - scrollY - 7, barWidth == 0 && hp > 0 ? 1 : barWidth, 2);
            graphics.setColor(-1);
            graphics.drawRect(posX - scrollX - 1, posY - scrollY - 8, 31, 3);
        }
    }

    public final int getLastDamage() {
        return lastDamage;
    }

    public final void triggerStagger() {
        stagger = 8;
    }

    /**
     * Each call counts stagger down by one. Once it drops below 6 on a living creature, aggressive is
     * set.
     */
    public final void drawEffect(Graphics graphics, MapScene scene, int damage) {
        int offsetX = posX - scene.getScrollX();
        int offsetY = posY - scene.getScrollY();
        if (stagger > 0) {
            // the damage number rises and falls over eight ticks
            switch (stagger) {
                case 1:
                case 2:
                    GraphicsUtil.drawRedNumber(graphics, damage, offsetX - 8, offsetY - 13);
                    break;
                case 3:
                case 4:
                    GraphicsUtil.drawRedNumber(graphics, damage, offsetX - 4, offsetY - 22);
                    break;
                case 5:
                case 6:
                    GraphicsUtil.drawRedNumber(graphics, damage, offsetX, offsetY - 30);
                    break;
                case 7:
                    GraphicsUtil.drawRedNumber(graphics, damage, offsetX + 4, offsetY - 20);
                    break;
                case 8:
                    GraphicsUtil.drawRedNumber(graphics, damage, offsetX + 10, offsetY - 8);
                    break;
                default:
                    break;
            }
            // Counting down after drawing shows the number for eight calls, from stagger 8 to 1.
            stagger--;
            if (stagger < 6 && state != 5) {
                aggressive = true;
            }
        }
    }

    public final void takeDamage(Hero hero, int amount) {
        // The hero's level plus a seventh of it, minus this creature's level, with a minimum of 1.
        // Hero level 14 against level 10 gives 2+14-10 = 6.
        int levelRank = hero.level / 7 + hero.level - level;
        if (levelRank < 1) {
            levelRank = 1;
        }
        // The division comes first, so an amount of 160 gives 160/80*6 = 12, and any amount below
        // 80 adds nothing.
        int baseDamage = amount / 80 * levelRank;
        // With amount 160 and defense 40 this is 40 + 12 + randomInt(4).
        int totalDamage = (amount >> 2) + baseDamage + GraphicsUtil.randomInt((amount + hero.defense) / 50, false);
        // Capped at the remaining hp, so lastDamage holds what was actually removed.
        if (totalDamage >= hp) {
            lastDamage = hp;
        } else {
            lastDamage = totalDamage;
        }
        hp = hp - lastDamage <= 0 ? 0 : hp - lastDamage;
        if (hp <= 0) {
            deathTimer = 8;
            setFreezeTimer(0);
            setHurtTimer(0);
            setState((byte) 5);
            // 20 plus the level squared, 120 at level 10. It is capped at expToNext before levelUp
            // runs, and none is granted in tutorial mode.
            int expGain = 20 + level * level;
            if (!GameView.tutorialMode) {
                if (hero.expGained + expGain >= hero.expToNext) {
                    hero.expGained = hero.expToNext;
                } else {
                    hero.expGained += expGain;
                }
                hero.levelUp();
            }
        }
    }

    /**
     * Compares the rounded straight-line distance with range; dx 30 and dy 40 give 50.
     */
    final boolean isOutOfRange(Hero hero) {
        int dx = Math.abs(posX - hero.posX);
        int dy = Math.abs(posY - hero.posY);
        if (GraphicsUtil.roundSqrt(dx * dx + dy * dy) > range) {
            return true;
        }
        return false;
    }

    public final boolean isVisible() {
        if (GameView.isGuard5Broken()) {
            return false;
        }
        return visible;
    }

    /**
     * Any index outside 0 to animCount-1 throws and leaves animIndex unchanged.
     */
    public final void setAnimation(int animationIndex) {
        if (animationIndex >= 0 && animationIndex < animCount) {
            animIndex = animationIndex;
            return;
        }
        throw new IndexOutOfBoundsException();
    }

    public final void setAttackFrame(int frame) {
        frameOffset = 5;
    }

    /**
     * Draws only the parts of the frame named by the current step, each at its stored offset from
     * x and y. Effect and drop entries are not read here.
     */
    protected final void drawFrame(Graphics graphics, int x, int y) {
        if (visible) {
            int frameIdx = animFrames[animIndex][4 + frameOffset];
            int partCount = frameParts[frameIdx][1];
            int partOffset = 8;
            for (int i = 0; i < partCount; i++) {
                int rectIndex = frameParts[frameIdx][partOffset + 0];
                int drawX = frameParts[frameIdx][partOffset + 1] + x;
                int drawY = frameParts[frameIdx][partOffset + 2] + y;
                int sx = sourceRects[rectIndex][0];
                int sy = sourceRects[rectIndex][1];
                int sw = sourceRects[rectIndex][2];
                int sh = sourceRects[rectIndex][3];
                GraphicsUtil.drawImageClipped(graphics, sheet, drawX, drawY, sx, sy, sw, sh);
                partOffset += 4;
            }
        }
    }

    public abstract void paint(Graphics graphics, MapScene mapScene);

    public void update(MapScene scene, Hero hero, Vector items, Vector sprites, Vector monsters, TileMap tileMap) {
    }

    /**
     * Returns 0 when the hero is mainly above, 1 below, 2 left and 3 right, with screen y growing
     * downward. On the vertical axis a side offset over 2 pixels switches to 2 or 3; on the
     * horizontal axis a vertical offset over 2 switches to 0 or 1. A creature at (50,50) with the
     * hero at (55,60) returns 3, and the same position also returns 3.
     */
    public final byte directionTo(Hero hero) {
        int heroX = hero.posX;
        int heroY = hero.posY;
        if (heroY > posY && heroY - posY >= Math.abs(posX - heroX)) {
            if (posX - heroX > 2) {
                return 2;
            }
            if (posX - heroX < -2) {
                return 3;
            }
            return 1;
        }
        if (posY > heroY && posY - heroY > Math.abs(posX - heroX)) {
            if (posX - heroX > 2) {
                return 2;
            }
            if (heroX - posX > 2) {
                return 3;
            }
            return 0;
        }
        if (posX > heroX && posX - heroX > Math.abs(posY - heroY)) {
            if (posY - heroY > 2) {
                return 0;
            }
            if (heroY - posY > 2) {
                return 1;
            }
            return 2;
        }
        if (posY - heroY > 2) {
            return 0;
        }
        if (heroY - posY > 2) {
            return 1;
        }
        return 3;
    }

    public final boolean isActive() {
        return active;
    }

    public final byte getState() {
        return state;
    }

    public void setState(byte newState) {
        // prevState holds the state from before this call, even when the same state is set twice.
        prevState = state;
        state = newState;
        // Death clears both status timers and skips the hit-text roll.
        if (newState == 5) {
            setFreezeTimer(0);
            setHurtTimer(0);
            return;
        }
        // Entering state 4 has a 40% chance to show a random hit text.
        if (newState == 4 && GraphicsUtil.chance(40)) {
            showHitText(GraphicsUtil.randomInt(2, true));
        }
    }

    /**
     * Tests the full box against a 128 by 160 view at the scroll position; touching an edge counts
     * as on screen.
     */
    public final boolean isOnScreen(MapScene scene) {
        int scrollX = scene.getScrollX();
        int scrollY = scene.getScrollY();
        if (posX + boxW >= scrollX && posY + boxH >= scrollY && posX <= scrollX + 128 && posY <= scrollY + 160) {
            return true;
        }
        return false;
    }

    /**
     * These setters start a timer only while hp > 0. Clearing it with 0 always writes.
     */
    public final void setHurtTimer(int value) {
        if (hp > 0 || value == 0) {
            hurtTimer = value;
        }
    }

    public final int getFreezeTimer() {
        return freezeTimer;
    }

    public final void setFreezeTimer(int value) {
        if (hp > 0 || value == 0) {
            freezeTimer = value;
        }
    }

    /**
     * The timers count down here, so they pause whenever this is not called or
     * GameView.isGuard13Broken() is true. icons[4] marks freeze and icons[5] hurt, both at the
     * same spot.
     */
    public final void drawStatusIcons(MapScene scene, Graphics graphics, Image[] icons) {
        if (GameView.isGuard13Broken()) {
            return;
        }
        int scrollX = scene.getScrollX();
        int scrollY = scene.getScrollY();
        // icons blink during their last ten ticks
        if (freezeTimer > 0) {
            freezeTimer--;
            if (freezeTimer > 10 || GameView.animFrame % 2 != 0) {
                // The icon sits just above y-10.
                graphics.drawImage(icons[4], posX - scrollX, posY - scrollY - 10, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        if (hurtTimer > 0) {
            hurtTimer--;
            if (hurtTimer > 10 || GameView.animFrame % 2 != 0) {
                graphics.drawImage(icons[5], posX - scrollX, posY - scrollY - 10, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }
}
