/*
 * Drives one enemy ship on the map as a state machine: update steps it and paint draws it, using
 * position, state and frame fields from Creature. Outside tutorial mode, update saves the position
 * and runs the current state. State 0 walks, 2 attacks, 4 pushes the ship 4 px against its facing
 * and 5 counts deathTimer down. Collision and bounds passes follow. In tutorial mode, kinds -5,
 * -4, 10, 96 and 99 instead follow scripted moves keyed on GameView.progress, which they advance
 * themselves. setState records prevState and sets each state's starting animation and frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * direction is the facing direction: 0 moves up, 1 down, 2 left, 3 right, each with a four-frame
 * walk band (0-3, 4-7, 8-11, 12-15).
 */
public final class Ship extends Creature
{
    /**
     * Pixels moved per walk step, set once at construction from randomInt(2, true) + 2.
     */
    private int moveStep;
    /**
     * Ticks left before the ship turns toward the hero again. It is set to 10 on each collision,
     * so the random new direction holds for a while.
     */
    private int retargetDelay;
    /**
     * Counts the ticks of kind 99's scene at progress[0] 28, which advances once the count passes
     * 36. It is a byte and is not reset in this class.
     */
    private byte stepCounter;

    public Ship(String resource, Image image, int tileX, int tileY, int w, int h, int kind, boolean aggressive, int level)
    {
        super(resource, image);
        // Tile coordinates become pixels (times 16), and the saved position starts equal to the
        // current one.
        this.savedX = this.posX = tileX << 4;
        this.savedY = this.posY = tileY << 4;
        this.boxW = w;
        this.boxH = h;
        this.aggressive = aggressive;
        this.kind = kind;
        this.level = level;
        this.direction = GraphicsUtil.randomInt(4, true);
        this.moveStep = GraphicsUtil.randomInt(2, true) + 2;
        this.turnTimer = GraphicsUtil.randomInt(30, true);
        this.aggressive = true;
        this.hp = this.maxHp = GraphicsUtil.hpForLevel(this.level);
        this.attackPower = GraphicsUtil.attackForLevel(this.level);
        // + binds tighter than <<, so the sum is doubled: a draw of 5 at level 3 gives (5 + 3) * 2
        // = 16.
        this.range = GraphicsUtil.randomInt(20, true) + this.level << 1;

        // Kinds 10, 96 and 99 get range 300 plus a random part and start facing down. Kind 10 also
        // starts on frame 4, the first frame of the down band.
        if (this.kind == 10)
        {
            this.range = GraphicsUtil.randomInt(50, true) + 300;
            this.direction = 1;
            this.frameOffset = 4;
        }
        else if (this.kind == 99 || this.kind == 96)
        {
            this.range = GraphicsUtil.randomInt(50, true) + 300;
            this.direction = 1;
        }
    }

    public final void update(MapScene mapScene, Hero hero, Vector items, Vector sprites, Vector monsters, TileMap tileMap)
    {
        // While the freeze timer is above 0, the ship skips everything, including the collision
        // passes at the end.
        if (this.active)
        {
            if (this.getFreezeTimer() > 0)
            {
                return;
            }

            // In tutorial mode the scripted switch runs, then only state 5 is handled, and the
            // method returns before savePosition and the collision passes.
            if (GameView.tutorialMode)
            {
                // Kinds 96 and 99 are set to frame 5 at the start of every tutorial tick, before
                // their scripted step.
                if (this.kind == 99 || this.kind == 96)
                {
                    this.frameOffset = 5;
                }

                switch (this.kind)
                {
                    // At progress[1] step 7, kind -5 rises 16 px per tick until posY drops below
                    // 256, then advances the step. At step 12 it sinks 2 px per tick until it
                    // passes 352, then advances again. Both steps wait while scriptActive is set.
                    case -5:
                        switch (GameView.progress[1])
                        {
                            case 7:
                                if (!GameView.scriptActive)
                                {
                                    // Cycles the up band, frames 0 to 3.
                                    this.frameOffset = ++this.frameOffset > 3 ? 0 : this.frameOffset;
                                    this.posY -= 16;

                                    if (this.posY < 256)
                                    {
                                        this.frameOffset = 1;
                                        GameView.progress[1]++;
                                    }
                                }
                                break;

                            case 12:
                                if (!GameView.scriptActive)
                                {
                                    this.frameOffset = ++this.frameOffset > 7 ? 4 : this.frameOffset;
                                    this.posY += 2;

                                    if (this.posY > 352)
                                    {
                                        GameView.progress[1]++;
                                    }
                                }
                                break;
                        }
                        break;

                    // Kind -4 moves like -5 at steps 7 and 12 but does not advance progress[1]
                    // itself.
                    case -4:
                        switch (GameView.progress[1])
                        {
                            case 7:
                                if (!GameView.scriptActive)
                                {
                                    this.frameOffset = ++this.frameOffset > 3 ? 0 : this.frameOffset;
                                    this.posY -= 16;

                                    if (this.posY < 256)
                                    {
                                        this.frameOffset = 1;
                                    }
                                }
                                break;

                            case 12:
                                if (!GameView.scriptActive)
                                {
                                    this.frameOffset = ++this.frameOffset > 7 ? 4 : this.frameOffset;
                                    this.posY += 2;
                                }
                                break;
                        }
                        break;

                    // Kind 10 stays hidden for progress[3] steps 0 to 5. At step 6 it appears and
                    // sails left 8 px per tick on frames 8 to 11, and advances the step once posX
                    // drops below 128.
                    case 10:
                        switch (GameView.progress[3])
                        {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                this.setVisible(false);
                                break;

                            case 6:
                                this.setVisible(true);

                                if (!GameView.scriptActive)
                                {
                                    this.frameOffset = ++this.frameOffset > 11 ? 8 : this.frameOffset;
                                    this.posX -= 8;

                                    if (this.posX < 128)
                                    {
                                        GameView.progress[3]++;
                                    }
                                }
                                break;
                        }
                        break;

                    case 96:
                        switch (GameView.progress[0])
                        {
                            case 159:
                                this.frameOffset = 5;
                                break;
                        }
                        break;

                    // Kind 99 follows progress[0]. At 27 it sails down 4 px per tick to posY 128.
                    // At 28 it animates until stepCounter passes 36, which from 0 takes 37 ticks.
                    // At 30 it enters state 5, and at 33 it deactivates. At 172 it hides, at 177
                    // it shows and advances, and at 181 it deactivates and advances once no script
                    // runs.
                    case 99:
                        switch (GameView.progress[0])
                        {
                            case 27:
                                if (!GameView.scriptActive)
                                {
                                    if (this.posY < 128)
                                    {
                                        this.posY += 4;
                                        this.frameOffset = ++this.frameOffset > 7 ? 4 : this.frameOffset;
                                    }
                                    else
                                    {
                                        GameView.progress[0]++;
                                    }
                                }
                                break;

                            case 28:
                                if (!GameView.scriptActive)
                                {
                                    this.setAnimation(1);

                                    // animFrame % 3 limits the frame change to every third tick,
                                    // cycling frames 3, 4 and 5. A frame of 7 left from step 27
                                    // wraps to 3.
                                    if (GameView.animFrame % 3 == 0)
                                    {
                                        this.frameOffset = ++this.frameOffset > 5 ? 3 : this.frameOffset;
                                    }

                                    this.stepCounter++;

                                    if (this.stepCounter > 36)
                                    {
                                        GameView.progress[0]++;
                                    }
                                }
                                break;

                            case 30:
                                // The state is written directly, so prevState and the timers that
                                // setState clears stay as they were.
                                this.state = 5;
                                break;

                            case 33:
                                this.active = false;
                                break;

                            case 172:
                                this.setVisible(false);
                                break;

                            case 177:
                                this.frameOffset = 5;
                                this.setVisible(true);
                                GameView.progress[0]++;
                                break;

                            case 181:
                                if (!GameView.scriptActive)
                                {
                                    this.active = false;
                                    GameView.progress[0]++;
                                }
                                break;
                        }
                        break;
                }

                // Tutorial ticks handle only state 5: deathTimer counts down on frame 5. When it
                // reaches 0 the ship hides, then refills hp if progress[0] is below 29 and goes
                // inactive otherwise.
                switch (this.state)
                {
                    case 5:
                        this.deathTimer--;
                        this.frameOffset = 5;

                        if (this.deathTimer == 0)
                        {
                            this.setVisible(false);

                            if (GameView.progress[0] < 29)
                            {
                                this.hp = this.maxHp;
                            }
                            else
                            {
                                this.active = false;
                            }
                        }

                        return;
                }

                return;
            }

            // This runs before the state switch, so it sees the position from before this tick's
            // move.
            this.savePosition();

            switch (this.state)
            {
                case 2:
                    // setState(2) starts the attack at direction * 3 for kinds other than 34. The hit
                    // lands on the third frame of that band and the next tick ends the attack; for
                    // direction 2 that is 6, 7, 8 (hit), then 9 ends it.
                    this.frameOffset++;

                    switch (this.direction)
                    {
                        case 0:
                            if (this.frameOffset == 2)
                            {
                                hero.receiveHit(this.attackPower, this.level);
                            }

                            // The tick after the hit frame returns to walking through setState,
                            // which records 2 as prevState.
                            if (this.frameOffset > 2)
                            {
                                this.setState((byte)0);
                            }
                            break;

                        case 1:
                            if (this.frameOffset == 5)
                            {
                                hero.receiveHit(this.attackPower, this.level);
                            }

                            if (this.frameOffset > 5)
                            {
                                this.setState((byte)0);
                            }
                            break;

                        case 2:
                            if (this.frameOffset == 8)
                            {
                                hero.receiveHit(this.attackPower, this.level);
                            }

                            if (this.frameOffset > 8)
                            {
                                this.setState((byte)0);
                            }
                            break;

                        case 3:
                            if (this.frameOffset == 11)
                            {
                                hero.receiveHit(this.attackPower, this.level);
                            }

                            if (this.frameOffset > 11)
                            {
                                this.setState((byte)0);
                            }
                            break;
                    }
                    break;

                case 0:
                    // Walking moves only on odd animFrame values, which halves the speed.
                    // Direction 0 decreases posY.
                    if (GameView.animFrame % 2 > 0)
                    {
                        switch (this.direction)
                        {
                            case 0:
                                this.posY -= this.moveStep;

                                // An out-of-band frame snaps to its band start before stepping.
                                // For example, frame 9 facing down becomes 4, then steps to 5.
                                if (this.frameOffset > 3)
                                {
                                    this.frameOffset = 0;
                                }

                                this.frameOffset = ++this.frameOffset > 3 ? 0 : this.frameOffset;
                                break;

                            case 1:
                                this.posY += this.moveStep;

                                if (this.frameOffset < 4 || this.frameOffset > 7)
                                {
                                    this.frameOffset = 4;
                                }

                                this.frameOffset = ++this.frameOffset > 7 ? 4 : this.frameOffset;
                                break;

                            case 2:
                                this.posX -= this.moveStep;

                                if (this.frameOffset < 8 || this.frameOffset > 11)
                                {
                                    this.frameOffset = 8;
                                }

                                this.frameOffset = ++this.frameOffset > 11 ? 8 : this.frameOffset;
                                break;

                            case 3:
                                this.posX += this.moveStep;

                                if (this.frameOffset < 12 || this.frameOffset > 15)
                                {
                                    this.frameOffset = 12;
                                }

                                this.frameOffset = ++this.frameOffset > 15 ? 12 : this.frameOffset;
                                break;
                        }
                    }

                    // When any collision check returns true, the ship picks a random direction and
                    // holds it for 10 ticks. Otherwise an aggressive ship for which isOutOfRange
                    // is false turns toward the hero once retargetDelay reaches 0. All other ships
                    // wander.
                    if (this.collidesWithMap(tileMap) || this.collidesWithSprites(sprites) || this.collidesWithItems(items) || this.collidesWithMonsters(monsters))
                    {
                        this.retargetDelay = 10;
                        this.direction = GraphicsUtil.randomInt(4, true);
                    }
                    else if (this.aggressive && !this.isOutOfRange(hero))
                    {
                        if (this.retargetDelay > 0)
                        {
                            this.retargetDelay--;
                        }

                        if (this.retargetDelay == 0)
                        {
                            this.direction = this.directionTo(hero);
                        }
                    }
                    else if (this.turnTimer >= 0)
                    {
                        // When turnTimer reaches 0 or less, a new direction and a new random timer
                        // are drawn, and setState(0) restarts the walk frame.
                        this.turnTimer--;

                        if (this.turnTimer <= 0)
                        {
                            this.direction = GraphicsUtil.randomInt(4, true);
                            this.turnTimer = GraphicsUtil.randomInt(30, true);
                            this.setState((byte)0);
                        }
                    }
                    break;

                case 4:
                    // Moves 4 px against the facing direction, clamped. Facing up pushes down, to
                    // at most map height minus 40. Facing left pushes right, to at most width
                    // minus 32. Facing down or right stops at 0.
                    pushBack:
                    {
                        int mapWidth = mapScene.getPixelWidth();
                        int mapHeight = mapScene.getPixelHeight();

                        switch (this.direction)
                        {
                            case 0:
                                this.posY += 4;

                                if (this.posY > mapHeight - 40)
                                {
                                    this.posY = mapHeight - 40;
                                }
                                break pushBack;

                            case 1:
                                this.posY = this.posY - 4 < 0 ? 0 : this.posY - 4;
                                break pushBack;

                            case 2:
                                this.posX += 4;

                                if (this.posX > mapWidth - 32)
                                {
                                    this.posX = mapWidth - 32;
                                }
                                break pushBack;

                            case 3:
                                this.posX = this.posX - 4 < 0 ? 0 : this.posX - 4;
                            default:
                                break pushBack;
                        }
                    }

                    if (this.prevState == 2)
                    {
                        this.state = 2;
                    }
                    else
                    {
                        this.state = 0;
                    }

                    // State 4 lasts one update: after a single push the ship walks again.
                    this.setState((byte)0);
                    break;

                case 5:
                    // deathTimer counts down, and at 0 or below the ship goes inactive. Kinds 10,
                    // -4 and 96 then unlock battle and return control to the tutorial script.
                    this.deathTimer--;

                    if (this.deathTimer <= 0)
                    {
                        this.active = false;

                        // Kind 10 sets progress[3] to 10 and returns before the collision passes.
                        if (this.kind == 10)
                        {
                            GameView.setBattleLocked(false);
                            GameView.tutorialMode = true;
                            GameView.progress[3] = 10;
                            return;
                        }

                        // Kind -4 advances progress[1] and also returns early.
                        if (this.kind == -4)
                        {
                            GameView.setBattleLocked(false);
                            GameView.progress[1]++;
                            GameView.tutorialMode = true;
                            return;
                        }

                        // Kind 96 acts only while progress[1] is below 44: it clears keys, puts
                        // the hero in state 0 and sets progress[0] to 167. It does not return, so
                        // the passes below still run.
                        if (this.kind == 96 && GameView.progress[1] < 44)
                        {
                            GameView.clearKeys();
                            hero.setState((byte)0);
                            GameView.tutorialMode = true;
                            GameView.progress[0] = 167;
                            GameView.setBattleLocked(false);
                        }
                    }
                    break;
            }

            // These passes run after every state except the early returns above, in this order:
            // items, attack check, map, monsters, sprites, with keepInBounds last.
            this.collidesWithItems(items);
            this.onAttacked(hero);
            this.collidesWithMap(tileMap);
            this.collidesWithMonsters(monsters);
            this.collidesWithSprites(sprites);
            this.keepInBounds(mapScene);
        }
    }

    public final void paint(Graphics g, MapScene mapScene)
    {
        if (this.active)
        {
            if (this.isOnScreen(mapScene))
            {
                int drawX = this.posX - mapScene.getScrollX();
                int drawY = this.posY - mapScene.getScrollY();

                // A ship in state 5 is drawn only on even animFrame values, so it blinks while
                // dying.
                if (this.state != 5 || GameView.animFrame % 2 == 0)
                {
                    this.drawFrame(g, drawX, drawY);
                }

                if (!GameView.tutorialMode)
                {
                    // The hit text rises 1 px per frame as its counter runs down. hitTextTimerB
                    // shows only once hitTextTimerA has reached 0.
                    if (this.hitTextTimerA > 0)
                    {
                        // The hit text timers count down in paint, so they only advance while the
                        // ship is active and on screen.
                        this.hitTextTimerA--;
                        GraphicsUtil.drawColoredText(g, GameConfig.hitTexts[0], drawX, drawY - 10 + this.hitTextTimerA, 16768815, Graphics.LEFT | Graphics.BOTTOM);
                        return;
                    }

                    if (this.hitTextTimerB > 0)
                    {
                        this.hitTextTimerB--;
                        GraphicsUtil.drawColoredText(g, GameConfig.hitTexts[1], drawX, drawY - 10 + this.hitTextTimerB, 16768815, Graphics.LEFT | Graphics.BOTTOM);
                    }
                }
            }
        }
    }

    public final void setState(byte state)
    {
        // prevState is overwritten on every call, even when the state does not change.
        this.prevState = this.state;
        this.state = state;

        // Entering state 5 clears the freeze timer, so a frozen ship still runs its death
        // countdown in update.
        if (state == 5)
        {
            this.setFreezeTimer(0);
            this.setHurtTimer(0);
        }
        else if (state == 2)
        {
            this.setAnimation(1);

            if (this.kind == 34)
            {
                // Attack start frame: direction * 2 for kind 34, direction * 3 otherwise.
                this.frameOffset = this.direction << 1;
            }
            else
            {
                this.frameOffset = this.direction * 3;
            }
        }
        else
        {
            // Entering state 4 makes the ship aggressive. GraphicsUtil.chance(40) decides whether
            // one of the two hit texts, picked by randomInt(2, true), is shown.
            if (state == 4)
            {
                this.aggressive = true;

                if (GraphicsUtil.chance(40))
                {
                    this.showHitText(GraphicsUtil.randomInt(2, true));
                }
            }

            this.setAnimation(0);

            // Walk start frame depends on kind. Walking in update pulls it back into the direction's
            // four-frame band anyway.
            if (this.kind == 11)
            {
                this.frameOffset = 0;
            }
            else if (this.kind == 35)
            {
                // For kind 35 the start frame is the band start, so direction 2 gives 8. The
                // default direction * 3 for direction 3 gives 9, which walking snaps to 12 and
                // then steps to 13.
                this.frameOffset = this.direction << 2;
            }
            else
            {
                this.frameOffset = this.direction * 3;
            }
        }
    }
}
