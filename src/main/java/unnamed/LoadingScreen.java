/*
 * A singleton loading screen that shows a tip from /script/load.s above a progress bar that fills
 * over 3000 ms. load records the start time and the tip, then does nothing further until
 * drawProgress clears the loaded flag; drawProgress is called each frame after it. Once the bar is
 * full, a pressed key, any state other than 2, or tutorial mode clears the flag. From state 2
 * outside tutorials, chance(30) may also switch to state 16 with a randomly chosen shop mode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

//加载界面，显示小窍门
public final class LoadingScreen {
   	
   	
   	/**
   	 * A static buffer shared through the singleton. If a later load fails, the previous tip stays
   	 * in it.
   	 */
   	private static StringBuffer text ;
	
	private static LoadingScreen instance = null;
	
	private int startTime;
	
	private boolean loaded = false;
	
	
			
	private LoadingScreen(){
		text = new StringBuffer();
	}
	
	public static LoadingScreen getInstance(){
		if(instance == null){
			instance = new LoadingScreen();
		}
		return instance;
	}
	
	public final void drawProgress(Graphics g,int i) {
	
		int maxTime = 3000;//进度条走满所需的时间
		
		int time = 0;
		  	// Elapsed time since load, clamped to maxTime. The exit checks and the blinking arrow
		  	// run only while the bar is full.
		  	if((time = (int)(GameView.getTimeIfActive() - this.startTime))>=maxTime){
		  		time = maxTime;
		  	     if(GameView.keyDown || GameView.state != 2 || GameView.tutorialMode){
				 loaded = false;
				 if(!GameView.tutorialMode && GraphicsUtil.chance(30) && GameView.state == 2){
	 				 GameView.state = 16;

	 				 if(GraphicsUtil.chance(50))			 
	 					ItemShop.setShopMode(0);
	 				 else
	 					ItemShop.setShopMode(1);
	 			 }
		  	     }
		  	     if(GameView.state == 16){
		  	    	 GameView.showMessage(GameConfig.shopGreetings[ ItemShop.getShopMode() ]);
		  	     }
		  	     GraphicsUtil.drawImageClipped(g,GraphicsUtil.arrowImage,125 - 8 -GameView.animFrame,149,33,0,11,11);
		  	     
		  	}		  
		  	{
		  		if((GameView.state == 16 || GameView.state == 2) && !GameView.tutorialMode){
		  		GraphicsUtil.drawWrappedText( g,"小窍门",GameConfig.charsPerLine,10);
		   	    GraphicsUtil.drawWrappedText( g ,text.toString(),GameConfig.charsPerLine,40);
		    	}
		  	} 
		  	  
			 
		  	     	       
		  
		    g.setColor(0x66FF33);
		    // The bar scales to 100 pixels; for example, 1500 ms elapsed gives 1500*100/3000 = 50.
		    g.fillRoundRect(14,140, time*100/maxTime,4, 4, 4);
		    g.setColor(0xFFDF2F);
		    g.drawRoundRect(14,140,100, 4, 4, 4);

	}
	
	public final boolean isLoaded(){
		return loaded;
	}
	
	public final void load(boolean b){
		if(loaded)
			return;
		
		loaded = true;
		
        DataInputStream dis;
        
        this.startTime = (int)GameView.getTimeIfActive(); 
	   	// Skips 0..32 extra entries, so the file needs at least 34 entries for every draw to reach
	   	// a tip.
	   	int skipCount = GraphicsUtil.randomInt(3*11,true);//随机跳过的条数
		  	    
		  	  
	   dis =new DataInputStream(GameView.openResource(this.getClass(), "/script/load.s"));
	   try{
	   		// The first entry is always skipped, and the tip is read after skipCount more skips. If the
	   		// file runs out, the IOException leaves the previous tip unchanged, because the buffer
	   		// is cleared only after the skips succeed.
	   		dis.readUTF();
	   		for(int i = 0;i < skipCount;i++){
	   			dis.readUTF();
	   		}
	   		text.delete(0,text.length());
	   		text.append(dis.readUTF());
	   }
	   catch(IOException e){
		System.out.println("load utf error!");   
	   }
	   finally{
	   		try{
	   			dis.close();
	   		}
	   		catch(IOException e){
	   		}
	   }

	}
	

	
	
}
