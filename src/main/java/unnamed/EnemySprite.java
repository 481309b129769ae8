/*
 * An enemy or scripted character on the tile map: the constructor places it from tile coordinates
 * and picks a start frame by its kind. update runs one of two paths each frame. While
 * GameView.tutorialMode is set, kinds 2 and 4 follow scripted steps keyed on GameView.progress[0],
 * often advancing that counter themselves, and every other kind stands still. Otherwise the sprite
 * saves its position, wanders, then undoes the move on overlap with the hero, the map, other
 * sprites or a sign, and is finally kept inside the scene. paint draws it relative to the scene
 * scroll.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemySprite extends Creature {

    /**
     * Pixels moved per wander step; drawn once in the constructor and never changed afterwards.
     */
    private int speed;

    public EnemySprite(String resource, Image sheet, int tileX, int tileY, int boxWidth, int boxHeight, int kind) {
        super(resource, sheet);
        // Shifting by 4 turns tile units into 16-pixel units, so tile (3, 5) starts at (48, 80);
        // the saved copy makes an early restorePosition return the sprite to its spawn point.
        this.savedX = this.posX = tileX << 4;
        this.savedY = this.posY = tileY << 4;
        this.boxW = 20;
        this.boxH = boxHeight;
        this.speed = GraphicsUtil.randomInt(2, true) + 1;
        this.kind = kind;
        // direction is the wander direction used in update (0 up, 1 down, 2 left, 3 right).
        // turnTimer counts frames until the next random direction pick.
        this.direction = GraphicsUtil.randomInt(4, true);
        this.turnTimer = GraphicsUtil.randomInt(20, true);
        // The update code cycles frames 0-3 when facing up, 4-7 down, 8-11 left and 12-15 right,
        // so offset 1 is an up-facing frame and 5 a down-facing one.
        switch(kind){
            case 1:
                // Kind 1 only takes frame 1 when progress[0] is 84; otherwise it falls through and
                // shares frame 5 with kinds 6, 11 and 2.
                if(GameView.progress[0] == 84) {
                    this.frameOffset = 1;
                    break;
                }
            case 6:
            case 11:
            case 2:
                this.frameOffset = 5;
                break;
            case 7:
                this.direction = 0;
                break;
            case 10:
                // Kind 10 faces and moves up with an up frame at progress 238, and down with a
                // down frame at any other progress.
                switch(GameView.progress[0]){
                    case 238:
                        this.direction = 0;
                        this.frameOffset = 1;
                        break;
                    default:
                        this.direction = 1;
                        this.frameOffset = 5;
                        break;
                }
                break;
            case 15:
                this.frameOffset = 1;
                break;
        }
    }

    public final void update(MapScene scene, Hero hero, Vector sprites, TileMap map, Vector signs) {
        // Inactive sprites skip both the script and the wandering.
        if(!this.active) return;
        // Kind 2 stays frozen while the second progress counter is 170.
        if(this.kind == 2 && GameView.progress[1] == 170) return;
        // In tutorial mode nothing wanders: each case below is one scripted step, and a step that
        // ends by incrementing progress[0] hands control to the next case on the following frame.
        if(GameView.tutorialMode) {
            switch(this.kind){
                case 2:
                    // Example trace: at 125 the sprite walks down 4 pixels a frame until posY
                    // passes 176, then shows frame 13 and moves progress to 126; there it walks
                    // right until posX passes 96, moving to 127, where it deactivates and advances
                    // again.
                    switch(GameView.progress[0]){
                        case 127:
                            this.active = false;
                            GameView.progress[0]++;
                            break;
                        case 158:
                            this.active = false;
                            GameView.tutorialMode = false;
                            GameView.progress[0]++;
                            break;
                        case 146:
                            this.active = false;
                            GameView.progress[0]++;
                            break;
                        case 144:
                            // Steps guarded by scriptActive wait until the running script has
                            // finished before acting.
                            if(!GameView.scriptActive){
                                this.frameOffset = 0;
                            }
                            break;
                        case 145:
                            if(!GameView.scriptActive){
                                // Cycles the up-facing frames 0 to 3 while the sprite rises 4
                                // pixels per frame.
                                this.frameOffset = ++this.frameOffset > 3 ? 0 : this.frameOffset;
                                this.posY -= 4;
                                // The step ends once posY drops below 256.
                                if(this.posY < 256){
                                    GameView.progress[0]++;
                                }
                            }
                            break;
                        case 149:
                            this.active = true;
                            this.frameOffset = 12;
                            break;
                        case 150:
                            this.frameOffset = ++this.frameOffset > 11 ? 8 : this.frameOffset;
                            this.posX -= 4;
                            if(this.posX < 80){
                                this.frameOffset = 13;
                            }
                            break;
                        case 132:
                            this.frameOffset = 8;
                            break;
                        case 64:
                            this.frameOffset = 13;
                            break;
                        case 107:
                            this.frameOffset = 13;
                            break;
                        case 125:
                            this.frameOffset = ++this.frameOffset > 7 ? 4 : this.frameOffset;
                            this.posY += 4;
                            if(this.posY > 176){
                                this.frameOffset = 13;
                                GameView.progress[0]++;
                            }
                            break;
                        case 126:
                            this.frameOffset = ++this.frameOffset > 15 ? 12 : this.frameOffset;
                            this.posX += 4;
                            if(this.posX > 96){
                                GameView.progress[0]++;
                            }
                            break;
                        case 110:
                            if(!GameView.scriptActive){
                                this.resetTimer(0);
                            }
                            break;
                        case 62:
                            hero.direction = 0;
                            break;
                        case 61:
                            this.frameOffset = 1;
                            GameView.progress[0]++;
                            break;
                        case 55:
                            this.frameOffset = ++this.frameOffset > 15 ? 12 : this.frameOffset;
                            this.posX += 4;
                            if(this.posX > 144){
                                this.frameOffset = 13;
                                GameView.progress[0]++;
                            }
                            break;
                        case 52:
                            this.frameOffset = ++this.frameOffset > 15 ? 12 : this.frameOffset;
                            this.posX -= 4;
                            this.frameOffset = 13;
                            hero.direction = 2;
                            break;
                        case 51:
                            this.resetTimer(0);
                            break;
                        case 43:
                            if(!GameView.scriptActive){
                                this.frameOffset = ++this.frameOffset > 15 ? 12 : this.frameOffset;
                                this.posX += 4;
                                if(this.posX > 112){
                                    this.frameOffset = 13;
                                    hero.direction = 2;
                                    GameView.progress[0]++;
                                }
                            }
                            break;
                        case 157:
                            if(!GameView.scriptActive){
                                this.frameOffset = ++this.frameOffset > 15 ? 12 : this.frameOffset;
                                this.posX += 4;
                                if(this.posX > 96){
                                    GameView.progress[0]++;
                                }
                            }
                            break;
                        case 177:
                            this.resetTimer(0);
                            break;
                        case 172:
                            this.frameOffset = 1;
                            break;
                        case 185:
                            this.active = false;
                            break;
                    }
                    break;
                case 4:
                    // Kind 4 runs its own steps on the same progress counter, so at a shared value
                    // such as 177 or 185 both kinds react in the same frame.
                    switch(GameView.progress[0]){
                        case 185:
                            this.active = false;
                            break;
                        case 177:
                            this.resetTimer(0);
                            break;
                        case 156:
                            if(!GameView.scriptActive){
                                this.frameOffset = ++this.frameOffset > 11 ? 8 : this.frameOffset;
                                this.posX -= 4;
                                if(this.posX < 96){
                                    GameView.progress[0]++;
                                }
                            }
                            break;
                        case 157:
                            this.active = false;
                            break;
                        case 151:
                            this.frameOffset = 8;
                            GameView.progress[0]++;
                            break;
                        case 150:
                            // Walks right cycling frames 12 to 15 until posX passes 112, then
                            // advances the counter.
                            this.frameOffset = ++this.frameOffset > 15 ? 12 : this.frameOffset;
                            this.posX += 4;
                            if(this.posX > 112){
                                GameView.progress[0]++;
                            }
                            break;
                        case 149:
                            this.active = true;
                            this.frameOffset = 8;
                            GameView.progress[0]++;
                            break;
                        case 145:
                            this.active = false;
                            GameView.progress[0]++;
                            break;
                        case 144:
                            if(!GameView.scriptActive){
                                this.frameOffset = ++this.frameOffset > 15 ? 12 : this.frameOffset;
                                this.posX += 4;
                                if(this.posX > 208){
                                    GameView.progress[0]++;
                                }
                            }
                            break;
                        case 132:
                            this.frameOffset = ++this.frameOffset > 15 ? 12 : this.frameOffset;
                            this.posX += 4;
                            if(this.posX > 176){
                                GameView.progress[0]++;
                            }
                            break;
                        case 131:
                            this.frameOffset = 13;
                            GameView.progress[0]++;
                            break;
                    }
                    // Kind 4 returns here, so it never reaches the wandering code while the
                    // tutorial runs.
                    return;
            }
            // Every other kind also returns, standing still for the whole tutorial.
            return;
        }
        // The pre-move position is stored first so each collision check below can undo this
        // frame's step.
        this.savePosition();
        // wander in the current direction (0 up, 1 down, 2 left, 3 right) every other frame
        if(GameView.animFrame % 2 > 0){
            switch(this.direction){
                case 0:
                    this.posY -= this.speed;
                    if(this.frameOffset > 3){
                        this.frameOffset = 0;
                    }
                    // If the last frame belonged to another direction it is reset to 0 first, so
                    // turning up always starts the cycle at frame 1.
                    this.frameOffset = ++this.frameOffset > 3 ? 0 : this.frameOffset;
                    break;
                case 1:
                    this.posY += this.speed;
                    if(this.frameOffset < 4 || this.frameOffset > 7) this.frameOffset = 4;
                    this.frameOffset = ++this.frameOffset > 7 ? 4 : this.frameOffset;
                    break;
                case 2:
                    this.posX -= this.speed;
                    // Example: a sprite showing down frame 5 that turns left is reset to 8 and
                    // then advanced to 9.
                    if(this.frameOffset < 8 || this.frameOffset > 11) this.frameOffset = 8;
                    this.frameOffset = ++this.frameOffset > 11 ? 8 : this.frameOffset;
                    break;
                case 3:
                    this.posX += this.speed;
                    if(this.frameOffset < 12 || this.frameOffset > 15) this.frameOffset = 12;
                    this.frameOffset = ++this.frameOffset > 15 ? 12 : this.frameOffset;
                    break;
            }
        }
        // Once turnTimer counts down to zero, a new direction and countdown are drawn. A negative
        // turnTimer never counts down, so the direction would stay fixed.
        if(this.turnTimer >= 0){
            this.turnTimer--;
            if(this.turnTimer <= 0){
                this.direction = GraphicsUtil.randomInt(4, true);
                this.turnTimer = GraphicsUtil.randomInt(20, true);
            }
        }
        // Collision checks run in a fixed order: hero, map, other sprites, then signs, each able
        // to pull the sprite back to the saved position.
        this.onAttacked(hero);
        this.collidesWithMap(map);
        this.collidesWithSprites(sprites);
        int size;
        GuildSign sign = null;
        // Only the first overlapping sign matters; one restore already undoes the whole step, so
        // the loop stops there.
        if((size = signs.size()) > 0){
            for (int i = 0; i < size; i++) {
                sign = (GuildSign)signs.elementAt(i);
                if(this.getBox().intersects(sign.getBounds())) {
                    this.restorePosition();
                    break;
                }
            }
        }
        // The bounds clamp runs last so that no earlier restore can leave the sprite outside the
        // scene.
        this.keepInBounds(scene);
    }

    /**
     * On overlap with the hero the step is undone and a new random direction is drawn, so the
     * sprite turns away rather than pushing into the hero.
     */
    final void onAttacked(Hero hero) {
        if(this.getBox().intersects(hero.getBox())) {
            this.restorePosition();
            this.direction = GraphicsUtil.randomInt(4, true);
        }
    }

    public final void paint(Graphics g, MapScene scene) {
        // Nothing is drawn when the sprite is inactive or outside the visible area.
        if(!(this.active && this.isOnScreen(scene))) return;
        // Subtracting the scroll offsets turns map coordinates into screen coordinates.
        int ox = scene.getScrollX(), oy = scene.getScrollY();
        this.drawFrame(g, this.posX - ox, this.posY - oy);
    }

}
