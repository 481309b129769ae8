/*
 * Title menu shown before play: update reads GameView's key flags and moves between a carousel
 * main screen and the text screens, and paint draws whichever screen state holds. Left and right
 * cycle selectedIndex through six entries; fire or the left soft key acts on it, starting a new or
 * saved game, opening a text screen, or making a platform request. The right soft key returns from
 * each text screen to the main screen. The menu image is released before a game loads, and
 * loadResources reloads it only while it is null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.AppMid;

public final class MainMenu {

    /** 0: main, 1 and 5: introduction, 2: about, 4: exit confirmation */
    private byte state;
    /**
     * Six labels, indexed by selectedIndex 0 to 5; the main screen shows only the selected one.
     */
    private String[] menuItems;
    private byte selectedIndex;
    private GameView game;
    private Image menuImage;
    
    public MainMenu(GameView game) {
        this.menuItems = new String[] {
            "初次冒险",
            "再续征程",
            "航海提示",
            "关于我们",
            "更多游戏",
            "荣归故里",
        };
        this.game = game;
        this.loadResources();
        this.state = 0;
    }

    public final void paint(Graphics g) {
        switch(this.state){
            case 0:
                g.drawImage(menuImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                // The panel is five characters wide and centred on a 128-pixel screen: with
                // charWidth 12, w is 60 and x is (128 - 60) / 2 = 34.
                int w = GameConfig.charWidth * 5;
                GraphicsUtil.drawPanel(g, (128 - w) >> 1, 130, w, GameConfig.lineHeight + 10);
                GraphicsUtil.drawWrappedText(g, menuItems[this.selectedIndex], 4, 135);
                break;
            case 2:
                GraphicsUtil.drawButton(g);
                GraphicsUtil.drawColoredText(g, "关于", (128 - GameConfig.charWidth  * 2) >> 1, 20, 12846855, 0);
                GraphicsUtil.drawColoredText(g, "某某游戏荣誉出品", (128 - GameConfig.charWidth * 8) >> 1, 20 + GameConfig.lineHeight, 12846855, 0);
                GraphicsUtil.drawColoredText(g, "客服电话：", (128 - GameConfig.charWidth * 5) >> 1, 20 + (GameConfig.lineHeight << 1), 12846855, 0);
                GraphicsUtil.drawColoredText(g, "010-55501234", (128 - GameConfig.charWidth * 7) >> 1, 20 + GameConfig.lineHeight * 3, 12846855, 0);
                break;
            case 4:
                GraphicsUtil.drawWrappedText(g, "确认退出？", 5, 80);
                GraphicsUtil.drawButtons(g);
                break;
            case 1:
            case 5:
                // Visible rows are 160 / lineHeight minus one; with a 16-pixel line height that
                // gives 9 rows.
                GraphicsUtil.drawScrollingText(g, "　　介绍：罗杰偶然得到恶魔之卵，在试炼中得到了藏宝图的一角之后，和青梅竹马的娜美开始闯荡世界寻找秘宝。罗杰在冒险途中卷入了一场惊天阴谋。。。" +
                        "        操作：导航键或数字键2、4、6、8：对应上下左右移动；" +
                        " 导航中键或数字键5：普通攻击、确定；按住变成蓄力攻击（按住一段时间）；" +
                        "数字键1、3：对应快捷栏中道具；7、9、*、#键：使用爆发技能；数字键0：切换蓄力技能；" +
                        "左软键：弹出系统菜单；右软键：弹出属性菜单；", GameConfig.helpCharsPerLine, 0, 160 / GameConfig.lineHeight - 1);
                GraphicsUtil.drawButton(g);
                break;
        }
    }

    public final void update(){
        switch(state){
            case 0:
                if(GameView.leftPressed){
                    GameView.leftPressed = false;
                    // Selection wraps at both ends, so left from entry 0 lands on entry 5.
                    selectedIndex = --selectedIndex < 0 ? 5 : selectedIndex;
                } else if(GameView.rightPressed){
                    GameView.rightPressed = false;
                    selectedIndex = ++selectedIndex > 5 ? 0 : selectedIndex;
                } else if(GameView.softKeyLeft || GameView.firePressed){
                    switch(selectedIndex){
                        case 0:
                            // hasSave tells loadGame whether to start fresh (entry 0) or continue
                            // (entry 1).
                            GameView.hasSave = false;
                            // The menu image is dropped and a collection requested before loading
                            // to free its memory for the game.
                            this.menuImage = null;
                            System.gc();
                            game.loadGame();
                            break;
                        case 1:
                            GameView.hasSave = true;
                            this.menuImage = null;
                            System.gc();
                            game.loadGame();
                            break;
                        case 3:
                        case 2:
                        case 5:
                            GraphicsUtil.resetScroll();
                            // Subtracting one maps entry 2 to state 1, entry 3 to state 2 and
                            // entry 5 to state 4; resetScroll makes text screens start from the
                            // top.
                            state = (byte)(this.selectedIndex - 1);
                            break;
                        case 4:
                            try {
                                AppMid.getInstance().platformRequest("http://portal.example/wml/pdcs.jw?act=index&id=53");
                            } catch (Exception ex) { ex.printStackTrace(); }
                            break;

                    }
                    // Clearing the keys stops the same press from being handled again on the next
                    // frame.
                    GameView.clearKeys();
                }
                break;
            case 1:
                if(GameView.softKeyRight){
                    GameView.softKeyRight = false;
                    state = 0;
                }
                break;
            case 2:
                if(GameView.softKeyRight){
                    GameView.softKeyRight = false;
                    state = 0;
                }
                break;
            case 4:
                if(GameView.softKeyLeft) {
                    // The left soft key confirms and exits; the right one cancels back to the main
                    // screen.
                    AppMid.openPortalAndExit();
                } else if (GameView.softKeyRight) {
                    GameView.softKeyRight = false;
                    this.state = 0;
                }
                break;
            case 5:
                if(GameView.softKeyRight){
                    this.state = 0;
                    GameView.softKeyRight = false;
                    // Leaving state 5 also sets GameView.state to 7, so this screen hands control
                    // back to the game rather than staying in the menu.
                    GameView.state = 7;
                }
                break;
        }
    }

    public final void loadResources() {
        // Loads only when null, so it reloads the image after a game start released it and
        // otherwise does nothing.
        if(menuImage == null)
            menuImage = GraphicsUtil.loadImage("/menu/main");
    }

    public final void setState(int state){
        this.state = 5;
    }
}
