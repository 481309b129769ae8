package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, continue, the loading overlay and walking the world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static GameView view;


    static Hero hero() throws Exception { return (Hero) Emu.get(GameView.class, view, "hero"); }
    static MapScene map() throws Exception { return (MapScene) Emu.get(GameView.class, view, "map"); }
    static boolean loading() { return LoadingScreen.getInstance().isLoaded(); }

    /** A new hero on a settled map: past the overlay and the pan. */
    static boolean settled(Hero old) {
        try {
            MapScene m = map();
            return hero() != old && m != null && GameView.state == 2 && !loading() && !(Boolean) Emu.get(MapScene.class, m, "panning");
        } catch (Exception e) { throw new AssertionError(e); }
    }

    static void tap(int key) throws Exception {
        Emu.key(key, 20);
        Thread.sleep(200);
    }

    /** What the system menu's 返回主菜单 does. */
    static void toMainMenu() throws Exception {
        GameView.setInactive(true);
        ((MainMenu) Emu.get(GameView.class, view, "mainMenu")).loadResources();
        GameView.state = 1;
        GameView.scriptActive = false; // as the system menu opens only then
        GameView.setInactive(false);
    }

    /** Pauses the loop, as outside the tutorial, with the exits open. */
    static void freeWalk() {
        GameView.setInactive(true);
        GameView.tutorialMode = GameView.battleLocked = GameView.scriptActive = false;
    }

    static void assertNewGameAt7_9(Hero old) throws Exception {
        Emu.until(() -> settled(old), 10000);
        assertEquals(0, map().currentMap);
        assertEquals(7 * 16, hero().getX());
        assertEquals(9 * 16, hero().getY());
        assertEquals(48, map().getScrollX());
        assertEquals(64, map().getScrollY());
        assertTrue(GameView.tutorialMode);
        assertFalse(GameView.hasSave);
    }

    @Test
    public void a_newGameStartsOnMap0At7_9() throws Exception {
        Emu.start();
        view = (GameView) Emu.canvas();
        Emu.until(() -> GameView.state == 1, 10000);
        GameView.progress[2] = 9;
        GameView.dangerFlag = GameView.sourceRewarded = true;
        tap(Canvas.KEY_NUM5);
        assertNewGameAt7_9(null);
        assertEquals(0, GameView.progress[2]);
        assertFalse(GameView.dangerFlag || GameView.sourceRewarded);
    }

    @Test
    public void b_continueWithNoSaveIsANewGame() throws Exception {
        Hero old = hero();
        toMainMenu();
        tap(Emu.RIGHT);
        tap(Canvas.KEY_NUM5);
        assertNewGameAt7_9(old);
    }

    @Test
    public void c_anExitLeadsToTheMapAndTileItNames() throws Exception {
        freeWalk();
        map().loadMap(12);
        map().placeHero(hero(), 1, 11);
        GameView.leftPressed = true; // LEFT, onto the exit of column 0
        map().update();
        GameView.clearKeys();
        assertEquals(13, map().currentMap);
        assertEquals(13, hero().getX() >> 4);
        assertEquals(6, hero().getY() >> 4);
    }

    /** One step LEFT from the tile; the step must be undone. */
    static void assertBlocked(int x, int y) throws Exception {
        hero().setPosition(x, y);
        GameView.leftPressed = true;
        map().update();
        GameView.clearKeys();
        assertEquals(x, hero().getX());
        assertEquals(y, hero().getY());
    }

    @Test
    public void d_aBlockedStepIsUndone() throws Exception {
        freeWalk();
        map().loadMap(13);
        map().placeHero(hero(), 1, 3); // the solid left edge
        assertBlocked(16, 48);
        Creature ship = (Creature) ((java.util.Vector) Emu.get(MapScene.class, map(), "creatures")).elementAt(0);
        assertBlocked(ship.getX(), ship.getY());
        map().loadMap(12); // the sign at 10,3
        map().placeHero(hero(), 10, 2);
        assertBlocked(160, 32);
        assertTrue(GameView.scriptActive);
    }

    /** GraphicsUtil.chance(p) now passes when roll <= p. */
    static void roll(int roll) throws Exception {
        Field f = GraphicsUtil.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random() {
            public int nextInt() { return roll << 1; }
        });
    }

    /** A map load as the loop shows it, with the dice fixed. */
    static void loadWithRoll(int roll) throws Exception {
        freeWalk();
        map().loadMap(12);
        map().placeHero(hero(), 7, 8);
        roll(roll);
        GameView.setInactive(false);
        Thread.sleep(3300);
        assertTrue(loading()); // the full bar waits for a key
    }

    @Test
    public void e_theOverlayClearsAfterItsTimeAndAKey() throws Exception {
        loadWithRoll(99);
        tap(Emu.UP);
        assertFalse(loading());
        assertEquals(2, GameView.state);
        loadWithRoll(0); // the 30% branch: the ItemShop
        tap(Emu.UP);
        assertEquals(16, GameView.state);
        assertEquals(GameConfig.shopGreetings[ItemShop.getShopMode()], Emu.get(GameView.class, null, "message"));
        tap(Emu.SOFT_RIGHT);
        assertEquals(2, GameView.state);
    }

    @Test
    public void f_aNewGameAfterAContinueStartsAfresh() throws Exception {
        roll(99); // no ItemShop after the continue's load
        tap(Emu.SOFT_LEFT);
        tap(Emu.DOWN);
        tap(Canvas.KEY_NUM5); // 保存进度
        toMainMenu();
        tap(Canvas.KEY_NUM5); // 再续征程, still chosen
        Emu.until(() -> GameView.state == 2 && loading(), 5000);
        Thread.sleep(3100);
        tap(Emu.UP);
        assertEquals(12, map().currentMap);
        Hero old = hero();
        toMainMenu();
        tap(Emu.LEFT);
        tap(Canvas.KEY_NUM5); // 初次冒险
        assertNewGameAt7_9(old);
    }
}
