/*
 * Shows a logo centered on a 128 by 160 screen, then hands control to GameView state 1. paint
 * advances the timer on each call, and update ends phase 0 once the timer passes duration: it
 * drops the logo, resets the timer and moves to phase 2. From then on each update sets
 * GameView.state to 1 and clears keys. Only phase 0 draws anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
    private Image logo = null;
    private int logoWidth;
    private int logoHeight;
    private byte timer;
    private byte phase;
    /**
     * Counted in paint calls, not updates. With timer starting at 0, the logo stays for 41 paints.
     */
    private byte duration = 40;

    public SplashScreen()
    {
        this.logo = GraphicsUtil.loadImage("/logo/logo1");
        this.logoWidth = this.logo.getWidth();
        this.logoHeight = this.logo.getHeight();
        this.phase = 0;
    }

    public final void paint(Graphics g)
    {
        this.timer++;
        int x = 128 - this.logoWidth >> 1;
        int y = 160 - this.logoHeight >> 1;

        switch (this.phase)
        {
            case 0:
                g.fillRect(0, 0, 128, 160);
                g.drawImage(this.logo, x, y, 0);
            default:
                return;
        }
    }

    public final void update()
    {
        switch (this.phase)
        {
            case 0:
            case 1:
                if (this.timer > this.duration)
                {
                    GameView.keyHeld = false;
                    this.phase = 2;
                    // The image is released, since paint draws nothing after phase 0.
                    this.logo = null;
                    this.timer = 0;
                }
                break;

            case 2:
                GameView.state = 1;
                GameView.clearKeys();
                break;
        }
    }
}
