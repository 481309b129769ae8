/*
 * Static helpers for the game's drawing: fixed-width text layout on the 128x160 screen, framed
 * panels and dialogs, region-clipped image drawing, number and score drawing, random numbers,
 * level stat formulas and pixel recoloring. The static initializer creates the shared Random and
 * loads the yes/no, no and arrow images when the class is first used. Because loadImage returns
 * null on failure, those image fields can be null. The text methods split a string into
 * charPerLine-sized chunks and pass each chunk to drawClippedText, one GameConfig.lineHeight
 * apart. drawScrollingText also keeps a shared offset in textScroll, which resetScroll clears.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
	
	private static Random random;
	private static Image yesNoImage;
	public static Image noImage;
	public static Image arrowImage;	
	private static int textScroll;
	
	private GraphicsUtil(){
	}
	
	
	static 
	{
		GraphicsUtil.random = new Random();
		GraphicsUtil.yesNoImage = loadImage("/tool/yes_no"); 
		GraphicsUtil.noImage = loadImage("/ui/no");
		GraphicsUtil.arrowImage = loadImage("/gameui/arrow");
	}
	
	public static final int hpForLevel(int level){
		// Example: level 10 gives (200 + 10*100) >> 1 = 600.
		return (200 + 10 * level * level)>>1;
	}
		
	public static final int attackForLevel(int level){
		// Example: level 10 gives 80 + 100 = 180.
		return 80 + level * level;
	}

	/**
	 * Lays the text out in a block of charPerLine columns centred on the 128-pixel width,
	 * left-aligned inside it. Text shorter than one line is centred on its own length instead.
	 */
	public static final void drawWrappedText( Graphics g,String description,int charPerLine,int y)
	{
		final int length = description.length();
		final int fullLines = description.length() / charPerLine;
		// For example, 10 characters per line at a charWidth of 12 gives (128 - 120) >> 1 = 4.
		final int startX = (128 - charPerLine * GameConfig.charWidth) >> 1;
		
		if (length == 0) {
			return;
		}
		
		if (length < charPerLine) {
			GraphicsUtil.drawClippedText(g, description, 0, length, (128 - length * GameConfig.charWidth) >> 1, y, 0);
			return;
		}
		if (length % charPerLine == 0) {
			for (int i = 0; i < fullLines; ++i) {
				GraphicsUtil.drawClippedText(g, description, i * charPerLine, charPerLine, startX, y + i * GameConfig.lineHeight, 0);
			}
			return;
		}
		// There are fullLines full rows, and the leftover characters go on the next row. For
		// example, 25 characters at 10 per line give rows of 10, 10 and 5.
		if (length % charPerLine != 0) {
			int i = 0;
			while (i < fullLines) {
				GraphicsUtil.drawClippedText(g, description, i * charPerLine, charPerLine, startX, y + i * GameConfig.lineHeight, 0);
				++i;
			}
			GraphicsUtil.drawClippedText(  g, description, fullLines * charPerLine, length - fullLines * charPerLine, startX, y + i * GameConfig.lineHeight, 0);
			return;
		}
	}
	
	/**
	 * Clears the offset so the next scrolling text begins with its first line at its y position.
	 */
	public final static void resetScroll(){
		textScroll = 0;
	}
	
	/**
	 * @param g				画布对象
	 * @param description	字符串描述
	 * @param charPerLine	每行字符数
	 * @param y	
	 * @param visibleLines	能显示的行数
	 */
	public final static void drawScrollingText(  Graphics g, String description, int charPerLine, int y, int visibleLines)
	{
		int length;
		if ((length = description.length()) == 0) {
			return;
		}
		final int fullLines = length / charPerLine;
		final int startX = (128 - charPerLine * GameConfig.charWidth) >> 1;
		int lineCount;
		if (length % charPerLine == 0) {
			lineCount = fullLines;
		}
		else {
			lineCount = fullLines + 1;
		}
		// Only text with more lines than visibleLines scrolls. Each call moves it up one pixel, or
		// two while fire is pressed. Once it has scrolled its full height, the offset restarts so
		// the text enters again from just below the window.
		if (visibleLines < lineCount)
		{
			if (GraphicsUtil.textScroll < lineCount * GameConfig.lineHeight) {
				++GraphicsUtil.textScroll;
				if (GameView.firePressed) {
					GraphicsUtil.textScroll += 1;
				}
			}
			else {
				GraphicsUtil.textScroll = -visibleLines * GameConfig.lineHeight;
			}
			// The clip hides lines scrolled outside the window, and the full 128x160 clip is set
			// again afterwards.
			g.setClip(0, y, 128, GameConfig.lineHeight * visibleLines);
			if ( length % charPerLine == 0)
			{
				for (int i = 0; i < lineCount; ++i) {
					GraphicsUtil.drawClippedText(  g, description, i * charPerLine, charPerLine, startX, y + i * GameConfig.lineHeight - GraphicsUtil.textScroll, 0);
				}
			}
			else if (length % charPerLine != 0)
			{
				int i = 0;
				while (i < lineCount - 1) {
					GraphicsUtil.drawClippedText(g, description, i * charPerLine, charPerLine, startX, y + i * GameConfig.lineHeight - GraphicsUtil.textScroll, 0);
					++i;
				}
				GraphicsUtil.drawClippedText( g, description, (lineCount - 1) * charPerLine, length - (lineCount - 1) * charPerLine, startX, y + i * GameConfig.lineHeight - GraphicsUtil.textScroll, 0);
			}
			g.setClip(0, 0, 128, 160);
		}
		else
		{
			// The text fits, so it gets the same static layout as drawWrappedText.
			if (length < charPerLine) {
				GraphicsUtil.drawClippedText(g, description, 0, length, (128 - length * GameConfig.charWidth) >> 1, y, 0);
				return;
			}
			if (length % charPerLine == 0) {
				for (int i = 0; i < lineCount; ++i) {
					GraphicsUtil.drawClippedText(  g , description, i * charPerLine, charPerLine, startX, y + i * GameConfig.lineHeight, 0);
				}
				return;
			}
			if (length % charPerLine != 0) {
				int i = 0;
				while (i < lineCount - 1) {
					GraphicsUtil.drawClippedText(  g, description, i * charPerLine, charPerLine, startX, y + i * GameConfig.lineHeight, 0);
					++i;
				}
				GraphicsUtil.drawClippedText(  g, description, (lineCount - 1) * charPerLine, length - (lineCount - 1) * charPerLine, startX, y + i * GameConfig.lineHeight, 0);
			}
		}
	}
	
	
	/**
	 * Uses the same chunking as drawWrappedText, except that text shorter than one line starts at
	 * the block's startX rather than being centred on its own length.
	 */
	public final static void drawCenteredText(  Graphics g, String description, int charPerLine, int y){
		final int length;
        if ((length = description.length()) == 0) {
            return;
        }
        final int fullLines = description.length() / charPerLine;
        final int startX = (128 - charPerLine * GameConfig.charWidth) >> 1;
        int lineCount;
        if (length % charPerLine == 0) {
            lineCount = fullLines;
        }
        else {
            lineCount = fullLines + 1;
        }
        if (length < charPerLine) {
            GraphicsUtil.drawClippedText(g, description, 0, length, startX, y, 0);
            return;
        }
        if (length % charPerLine == 0) {
            for (int i = 0; i < lineCount; ++i) {
                GraphicsUtil.drawClippedText(  g, description, i * charPerLine, charPerLine, startX, y + i * GameConfig.lineHeight, 0);
            }
            return;
        }
        if (length % charPerLine != 0) {
            int i = 0;
            while (i < lineCount - 1) {
                GraphicsUtil.drawClippedText(g, description, i * charPerLine, charPerLine, startX, y + i * GameConfig.lineHeight, 0);
                ++i;
            }
            GraphicsUtil.drawClippedText(  g, description, (lineCount - 1) * charPerLine, length - (lineCount - 1) * charPerLine, startX, y + i * GameConfig.lineHeight, 0);
        }
        return;

	}
	
	
	public final static void drawColoredText( Graphics g, String s, int x, int y, int color, int anc)
	{
		g.setColor(color);
		g.drawString(s,x,y,anc);
	}
	
	/**
	 * Every wrapped-text helper draws through here with the fixed color 12846855 and a top-left
	 * anchor.
	 */
	private static final void drawClippedText(  Graphics g, String description, int offset, int length, int x, int y, int anchor)
	{
		g.setColor(12846855);
		g.drawSubstring(description, offset, length, x, y, 0);
	}
	/**
	 * With positive set, the unsigned shift keeps the draw non-negative and gives 0..max-1.
	 * Otherwise the remainder keeps the sign and gives -(max-1)..max-1. A max of 0 or less returns
	 * 0.
	 */
	public final static int randomInt(int max,boolean positive){
		if(max > 0){
			if(positive)
				return (random.nextInt() >>> 1) % max;
			else
				return random.nextInt() % max;
		}	
		return 0;
	}
	
	public final static boolean chance(int percent) {
        // Draws 0..99 and succeeds when the draw is <= percent, so chance(30) succeeds on 31 of
        // the 100 values.
        if ((random.nextInt() >>> 1) % 100 <= percent) {
            return true;
        }
        return false;
    }
	
	
	
	/** 四舍五入开根 */
	public static final int roundSqrt( int value ){
		// Steps root up from 1 until root² <= value <= (root+1)², then returns the root whose
		// square is nearer. For example, 20 lies between 16 and 25; since 25-20=5 is more than
		// 20-16=4, it returns 4.
		int root = 0;
		while(true)
		{
			++root;
			final int lower = root * root;
			final int upper = (root + 1) * (root + 1);
			if(lower > value || upper < value )
				continue;
			if(upper - value > value - lower )
				return root;
			else
				return ++root;
		}
	}
	
	public final static void drawPanel(  Graphics g, int x, int y, int width, int height) {
		// Fills the box, then draws three nested outlines inset by 1, 2 and 4 pixels. g is left on
		// the last outline's color.
		g.setColor(13408614);
		g.fillRect(x, y, width, height);
		g.setColor(16708565);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(8151643);
	    g.drawRect(x + 2, y + 2, width - 4, height - 4);
	    g.setColor(16708565);
	    g.drawRect(x + 4, y + 4, width - 8, height - 8);
	}
	
	//对话框
	public static final void drawDialog(  Graphics g, String description, int y){
		// The panel starts 5 pixels above the text and allows length / charsPerLine + 1 lines plus
		// 8 pixels. For example, 25 characters at 10 per line gives 3 lines.
		GraphicsUtil.drawPanel(g, 0, y - 5, 128, (description.length() / GameConfig.charsPerLine + 1) * GameConfig.lineHeight + 8);
		GraphicsUtil.drawWrappedText(  g, description, GameConfig.charsPerLine, y);
	}
	
	public static final void drawButtons(  Graphics g){
		// The yes/no image holds two 14x12 cells. The left cell goes at the bottom-left corner,
		// and drawButton places the right cell so it ends exactly at 128,160.
		drawImageClipped(  g, GraphicsUtil.yesNoImage, 0, 148 , 0, 0, 14, 12);
		drawButton(  g);
	}
	
	public static final void drawButton(  Graphics g){
		drawImageClipped(g, GraphicsUtil.yesNoImage, 114, 148, 14, 0, 14, 12);
	}
	
	
	/**
	 * 平面切割绘画
	 * @param g			画布对象
	 * @param img		绘画实例
	 * @param destx		绘画X坐标
	 * @param desty		绘画Y坐标
	 * @param cliptx	图片中截取区域的X坐标
	 * @param clipty	图片中截取区域的Y坐标
	 * @param clipw		绘画宽度
	 * @param cliph		绘画高度
	 */
	public final static void drawImageClipped(  Graphics g, Image img, int destx, int desty, int cliptx, int clipty, int clipw, int cliph)
	{
		// Clips to the destination rectangle and shifts the whole image by the source offset, so
		// only the chosen region shows. Afterwards the saved clip width and height are restored at
		// origin 0,0.
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		g.setClip(destx, desty, clipw, cliph);
		g.drawImage(img, destx - cliptx, desty - clipty, 0);
		g.setClip(0, 0, clipWidth, clipHeight);
	}
	
	public final static void drawRedNumber(Graphics g, int number, int x, int y)
	{
		// Zero and negative numbers draw nothing.
		if (number <= 0) 
			return;
		
		g.setColor(0xFF0000);
		g.drawString(Integer.toString(number), x, y, 0);
	   
	}
	
	/** 绘画分数 */
	 public static final void drawScore(Graphics g, int score, int x, int y) {
		if (score<0) {
		     return;
		}
		// Scores are capped at 5 digits. x is the right edge of the text.
		if (score > 99999) {
		        score = 99999;
		}
		g.setColor(0);
		g.drawString(Integer.toString(score), x, y, Graphics.TOP | Graphics.RIGHT);
	} 
	 
	 
	 /**
	  * Appends .png to the path. On IOException it logs and returns null.
	  */
	 public static final Image loadImage(String filename){
		 Image image = null;
		 try{
			 image = Image.createImage(filename + ".png");
		 }catch(IOException e){
			 System.out.println("load image error!" + filename + ".png");
		 }
		 return image;
	 }
	
	 
	/**
	 * Maps codes to icon indices 0..15, with several codes sharing one index. Any code not listed
	 * returns -1.
	 */
	public static final int iconIndexOf(int code)
    {
        switch (code)
        {
            default:
                return -1;
            case 4:
                return 0;
            case 0:
                return 1;
            case 1:
            case 2:
                return 2;
            case 6:
            case 8:
                return 3;
            case 7:
                return 4;
            case 3:
                return 5;
            case 5:
                return 6;
            case 17:
            case 32:
            case 33:
            case 34:
                return 7;
            case 14:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
                return 8;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                return 9;
            case 18:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
                return 10;
            case 15:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                return 11;
            case 53:
            case 54:
            case 55:
            case 56:
                return 12;
            case 19:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                return 13;
            case 16:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                return 14;
            case 57:
            case 58:
            case 59:
            case 60:
                return 15;
        }
    }
	
	 //颜色替换
	public static final Image recolor(final Image image, final int[] fromColors, final int[] toColors) {
	        // Reads every pixel as ARGB, remaps them, and builds a new image with alpha kept. The
	        // image passed in is only read.
	        final int width = image.getWidth();
	        final int height = image.getHeight();
	        final int[] rgb = new int[width * height];

	        image.getRGB(rgb, 0, width, 0, 0, width, height);

	        final int pixelCount = rgb.length;
	        // Matching uses exact ARGB, including alpha. toColors needs at least as many entries as
	        // fromColors. Later entries can remap a pixel replaced by an earlier one: with
	        // A->B followed by B->C, A becomes C.
	        for (int colorCount = fromColors.length, i = 0; i < pixelCount; ++i) {
	            for (int j = 0; j < colorCount; ++j) {
	                if (rgb[i] == fromColors[j]) {
	                    rgb[i] = toColors[j];
	                }
	            }
	        }
	        return Image.createRGBImage(rgb, width, height, true);
	    }
	
	public static final int frameOf(final int value) {
	        // Example: 14 gives 14/3 + 1 + 5*(14/7) = 4 + 1 + 10 = 15, and 0 gives 1.
	        return value / 3 + 1 + 5 * (value / 7);
	    }
	
}
