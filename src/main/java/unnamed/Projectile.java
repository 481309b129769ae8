/*
 * A moving attack whose kind decides how it moves, whom it hits and how it is drawn. Each update
 * moves it, applies hits and counts life down, marking it dead when life runs out; draw then shows
 * it relative to the scene's scroll. Kind 6 circles the hero through GameConfig.orbitOffsets, and
 * the others add dx and dy each update. Kinds below 5 hit only the hero through a fixed offset
 * test. Kinds 5 and up hit visible creatures in the characters vector, but only when they have a
 * hitbox. Dead projectiles neither update nor draw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile
{
    private int y;
    private int power;
    private int kind;
    private Image sprite;
    private int dy;
    private int x;
    private int dx;
    private Rect hitbox;
    private int frameIndex;
    private int life;
    private boolean alive = true;

    public Projectile( Image img, int x, int y, int dx, int dy, int power, int kind, int life )
    {
        this.alive = true;
        this.sprite = img;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.power = power;

        this.kind = kind;
        this.life = life;
        // Only kinds 5 and 9 get a hitbox here. Any other kind made by this constructor never
        // damages creatures.
        switch(kind){
        case 5:
        case 9:
            this.hitbox = new Rect(24, 36, -1); break;
        default: break;
        }
    }

    /**
     * Builds kind 7, which moves -5, 12 per update and lasts 13 updates. It has no hitbox, so
     * update hurts nothing with it.
     */
    public Projectile( Image image, int x, int y, int attack )
    {
        this.sprite = image;
        this.x = x;
        this.y = y;
        life = 50;
        kind = 7;
        dx = -5;
        dy = 12;
        life = 13;

    }

    /**
     * This creates kind 6, which orbits the hero. index is the starting row in
     * GameConfig.orbitOffsets, and j is unused.
     */
    public Projectile( Image img, int life, int power, int j, int index ){
        this.sprite = img;
        this.kind = 6;
        this.power = power;
        this.frameIndex = index;
        this.life = life;
        // update places this box 12 pixels up and left of the orbit point, the same shift draw
        // uses.
        this.hitbox = new Rect( 20, 20, -1 );
    }


    /**
     * 更新怪物状态
     * @param hero          主角
     * @param characters    可被击中的角色
     */
    public final void update(Hero hero, Vector characters, Vector monsters){
        if( !this.alive ) return;
        if( this.kind == 6){
            //围绕主角转动
            this.frameIndex = ++ frameIndex > 11 ? 0 : this.frameIndex;
            // The orbit is centred on the hero's position plus 8, 12.
            this.x = hero.getX() + 8 + GameConfig.orbitOffsets[frameIndex][0];
            this.y = hero.getY() + 12 + GameConfig.orbitOffsets[frameIndex][1];
        }else{
            this.x += dx; this.y +=dy;
        }

        if( this.kind < 5 ){
            final int heroX = hero.getX();
            final int heroY = hero.getY();
            // The projectile hits the hero when it is 1 to 19 pixels right of the hero's x and -3
            // to 27 pixels from the hero's y.
            if (heroX < this.x && this.x - heroX < 20 && heroY - 4 < this.y && this.y - heroY < 28) {
                this.alive = false;
                switch (this.kind) {
                    case 3:
                        // Kinds 3 and 4 also drain mana, about an eighth or a quarter of power.
                        // For example, power 40 drains 5 or 10.
                        hero.addMana(-this.power >> 3);
                        break;
                    case 4:
                        hero.addMana(-this.power >> 2);
                        break;
                    default:
                        break;
                }
                hero.receiveHit(this.power, 0);
            }
        }else {
            if (this.hitbox != null) {
                if (this.kind != 6) {
                    this.hitbox.setX(this.x + 2);
                    this.hitbox.setY(this.y + 2);
                } else {
                    this.hitbox.setX(this.x - 12);
                    this.hitbox.setY(this.y - 12);
                }
            }
            if (this.hitbox != null) {
                final int size = characters.size();
                int damage;
                // Damage is rolled once per update and shared by every creature hit. For example,
                // power 40 gives 40 plus -9..9, so 31..49. Tutorial mode forces 1000.
                if (GameView.tutorialMode) {
                    damage = 1000;
                } else {
                    damage = this.power + GraphicsUtil.randomInt(this.power >> 2, false);
                }
                if (size > 0) {
                    for (int i = 0; i < size; ++i) {
                        Creature target;
                        // Targets in state 5 are skipped. A kind 7 target in state 0 outside
                        // tutorials only gets a message and takes no damage.
                        if ((target = (Creature) characters.elementAt(i)).isVisible() && this.hitbox.intersects(target.getBox()) && target.getState() != 5) {
                            if (!GameView.tutorialMode && target.getKind() == 7 && target.getState() == 0) {
                                GameView.showMessage("对方为无敌状态");
                            }
                            else if (GameView.animFrame % 2 == 0) {
                                target.setState((byte) 4);
                                target.stagger = 8;
                                target.takeDamage(hero, damage);
                            }
                        }
                    }
                }
            }
        }
        // Life counts down on every live update, including the one where a hero hit clears alive.
        life--;
        if (life <= 0) {
            this.alive = false;
        }
    }

    /** 显示 */
    public final void draw( Graphics g, MapScene scene ){
        if( !this.alive ) return;
        // Frames are cut from the sprite sheet by its width: kinds 2 to 5, 8 and 9 use thirds, and
        // kinds -1 and 6 use halves.
        int width = sprite.getWidth();
        int height = sprite.getHeight();

        int drawX = this.x - scene.getScrollX();
        int drawY = this.y - scene.getScrollY();

        switch (this.kind) {
            case -1:
                GraphicsUtil.drawImageClipped(g, sprite, drawX, drawY , (GameView.animFrame >> 1) * (width>>1) - 5 ,0,width>>1 ,height);
                break;
            case 0:
                g.drawImage(this.sprite, drawX, drawY, 0);
                return;
            case 1:
                g.drawImage(this.sprite, drawX, drawY, 0);
                return;
            case 2:
                GraphicsUtil.drawImageClipped(g, sprite, drawX, drawY, (GameView.animFrame >> 1) * width / 3,0, width/3,height>>1);
                return;

            case 3:
                GraphicsUtil.drawImageClipped(g, sprite, drawX, drawY, (GameView.animFrame >> 1) * width/3, height>>1 , width/3,height>>1);
                return;
            case 4:
                // Kind 4 alternates between the top and bottom half-rows, while kind 2 always uses
                // the top half and kind 3 the bottom.
                GraphicsUtil.drawImageClipped(g, sprite, drawX, drawY, (GameView.animFrame >> 1) * width / 3,GameView.animFrame % 2 * (height>>1), width/3,height>>1);
                return;
            case 5:
                GraphicsUtil.drawImageClipped(g, sprite, drawX, drawY, (GameView.animFrame % 3) * (width / 3), 0, (width / 3), height);
                return;
            case 6:
                // Shifted 12 pixels up and left so the sprite centres on the orbit point, matching
                // the hitbox shift in update.
                GraphicsUtil.drawImageClipped(g, sprite, drawX - 12, drawY - 12, (GameView.animFrame % 2) * (width>>1), 0, (width>>1), height);
                return;
            case 7:
            	// Kind 7 changes look with remaining life: two alternating cells above 5, a third
            	// cell at 3 to 5, and the lower-right area of the sheet for the last 2.
            	if(life > 5){
	                if(GameView.animFrame % 2 !=0){
	                	GraphicsUtil.drawImageClipped(  g, this.sprite, drawX, drawY,0, 0, 15, height);
	                	return;
	                } 
	                GraphicsUtil.drawImageClipped(  g, this.sprite, drawX, drawY,15, 0, 18, height);
	                return;
            	}
            	else if(life > 2){
            		GraphicsUtil.drawImageClipped(  g, this.sprite, drawX, drawY,30, 0, 20, 13);
            		return;
            	}
            	GraphicsUtil.drawImageClipped(  g, this.sprite, drawX, drawY,35, 13, width - 35, height - 13);
                return;
            // Kind 8 falls through to kind 9's three-frame cycle.
            case 8:

            case 9:
                GraphicsUtil.drawImageClipped(  g, sprite, drawX, drawY,(GameView.animFrame % 3) * (width / 3), 0, (width / 3), height);
                return;
            default:
                break;

        }
    }
    public final boolean isAlive(){
        return this.alive;
    }

    public final int getKind(){
        return this.kind;
    }
}
