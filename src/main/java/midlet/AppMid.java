/*
 * Hosts the game as a MIDlet. The first startApp builds a GameView, passing this MIDlet, and
 * starts its thread. pauseApp marks GameView inactive, and each later startApp or resumeApp clears
 * that flag through resumeGame. initDisplay stores the first instance in the static self, which
 * getInstance and openPortalAndExit read, so self stays null until initDisplay has run.
 */
package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;

/**
 * startApp runs again after every pause; started makes only the first call build GameView and start
 * its thread, and later calls only resume.
 */
public class AppMid extends MIDlet {
    public static int started = 0;
    private static AppMid self = null;
    private Display mydisplay;
    private GameView myScreen;

    public AppMid() {
    }
    public void startApp() {
    	if (started==0) {
        	GameView gv=new GameView(this);
        	gv.startThread();
    	started=1;	
    	} else{

			resumeGame();
		}
        
       
    }
    public void pauseApp() {
        GameView.setInactive(true);
    }

    public void destroyApp(boolean unconditional) {
    	notifyDestroyed();
    }
        
public static void openPortalAndExit() {
    try {
        String portalUrl = "http://yx.d.cn/wml/pdcs.jw?act=index&id=53";
        // platformRequest hands the URL to the platform. Any exception is printed, and the MIDlet
        // is destroyed either way.
        self.platformRequest(portalUrl);
    } catch (Exception e) {
        e.printStackTrace();
    }
    AppMid.self.destroyApp(true);
} 


    public static final AppMid getInstance() {
        return self;
    }

    public void initDisplay() {
        mydisplay = null;
        myScreen = null;
        // Only the first call, while self is null, records this instance and makes a GameView
        // built with the no-argument constructor the current screen. Later calls leave mydisplay
        // and myScreen null.
        if (self==null) {
        	 System.out.println("midlet single");
             self = this;
             myScreen = new GameView();
             mydisplay = Display.getDisplay(this);
             mydisplay.setCurrent(myScreen);
		}
       
        
    }
    public void resumeGame(){
        GameView.setInactive(false);
    } 
public void initApp() {
    initDisplay();
}
public void resumeApp() {
    resumeGame();
}
}
