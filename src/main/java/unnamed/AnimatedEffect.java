/*
 * A 17x17 sprite effect that moves along a short scripted path and is then drawn in place. Each
 * draw call spends one tick of a six-tick timer on a fixed offset, culls against the 128x160 view
 * at the scene's scroll and picks the sprite cell from the shared GameView.animFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 动画效果 */

public final class AnimatedEffect
{

	private int frame;

	/** 矩形区域 */
	private Rect hitbox;

	/** X坐标 */
	private int x;

	/** Y坐标 */
	private int y;

	private int mirrored;

	/** 位移动画剩余帧数 */
	private byte timer;

	/** 图片 */
	private Image image;

	public AnimatedEffect( Image img, int x, int y , int frame  , int mirrored )
	{
		// Six draw calls of motion. In the mirrored path ticks 5, 4, 2 and 1 add x+1 and y of -6,
		// -4, -2 and +1, a net 4 right and 11 up. Otherwise y moves by -8, -4, +4 and +8, a hop
		// that lands back where it started.
		this.timer = 6;
		this.x = x;
		this.y = y;
		this.mirrored = mirrored;
		this.image = img;
		this.frame = frame;
		// The hitbox is built once at the starting position and draw's steps never move it.
		this.hitbox = new Rect(x, y, 17, 17 ,mirrored);
	}
	
	public final int getFrame()
	{
		return this.frame;
	}

	public final Rect getHitbox() {
		return hitbox;
	}
	
	/**
	 * 绘制效果
	 * @param g			画布对象
	 * @param scene		地图场景
	 */
	public final void draw(Graphics g, MapScene scene) {
		if(timer > 0){
			timer--;
			if(mirrored > 0){
				switch(timer){
				case 1:
					x++;
					y += 1;
					break;		
				case 2:
					x++;
					y -= 2;
					break;
				case 4:
					x++;
					y -= 4;
					break;
				case 5:
					x++;
					y -= 6;
					break;
				default:
					break;
				}
			}else{
				switch(timer){
				case 1:
					y += 8;
					break;
				case 2:
					y += 4;
					break;
				case 4:
					y -= 4;
					break;
				case 5:
					y -= 8;
					break;

				default:
					break;
				}
			}
		}

		final int scrollX = scene.getScrollX();
		final int scrollY = scene.getScrollY();
		// Visible when the 17x17 box overlaps the 128x160 view; for example x equal to scrollX -
		// 17 still counts.
		final boolean inside = (this.x + 17 >= scrollX && this.y + 17 >= scrollY && this.x <= scrollX + 128 && this.y <= scrollY + 160);
		if (inside)
		{
			// The source column is (animFrame >> 1) * 17, so each sprite cell stays up for two
			// consecutive animFrame values.
			GraphicsUtil.drawImageClipped(g, this.image, this.x - scrollX, this.y - scrollY, (GameView.animFrame >> 1) * 17, 0, 17, 17);
		}
		
	}

	public final int getMirrored()
	{
		return this.mirrored;
	}
}
