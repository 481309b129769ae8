/*
 * Drives the title flow through one shared emulator session: the splash, then the main menu's
 * selection, its sub-screens, the more-games request, pausing and exit. Tests run in name order
 * and each relies on the previous one leaving the menu at state 0. Private menu fields are read by
 * reflection, and `choose` steps the selection before pressing select.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The splash and the main menu, driven by keys as the host delivers them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreensTest {
    static Object menu() throws Exception {
        Emu.start();
        return get(Emu.canvas(), "mainMenu");
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int menuState() throws Exception {
        // The field must hold a byte; any other type fails this cast with ClassCastException.
        return ((Byte) get(menu(), "state")).intValue();
    }

    static int selected() throws Exception {
        return ((Byte) get(menu(), "selectedIndex")).intValue();
    }

    @Test
    public void a_splashThenMenu() throws Exception {
        Emu.start();
        Emu.canvas();
        assertEquals(0, GameView.state);
        long start = System.currentTimeMillis();
        // Game state 0 is the splash and 1 the main menu.
        Emu.until(() -> GameView.state == 1, 10000);
        // about 40 frames of 80 ms
        assertTrue(System.currentTimeMillis() - start > 2000);
    }

    @Test
    public void b_leftAndRightCycleAndWrap() throws Exception {
        // This relies on a_ having left the selection untouched at 0.
        assertEquals(0, selected());
        // From index 0, left wraps to 5; then right from 5 wraps back to 0.
        Emu.key(Canvas.KEY_NUM4, 20);
        Emu.until(() -> sel() == 5, 2000);
        Emu.key(Emu.RIGHT, 20);
        Emu.until(() -> sel() == 0, 2000);
        Emu.key(Canvas.KEY_NUM6, 20);
        Emu.until(() -> sel() == 1, 2000);
    }

    static int sel() {
        // Checked exceptions are rethrown unchecked so these helpers fit the lambdas given to
        // Emu.until.
        try { return selected(); } catch (Exception e) { throw new AssertionError(e); }
    }

    static int mstate() {
        try { return menuState(); } catch (Exception e) { throw new AssertionError(e); }
    }

    static void choose(int index) throws Exception {
        // The menu wraps, so any valid index is reached; the sleep lets each press register before
        // re-reading, so the loop does not overshoot.
        while (sel() != index) {
            Emu.key(Canvas.KEY_NUM6, 20);
            Thread.sleep(120);
        }
        Emu.key(Canvas.KEY_NUM5, 20);
    }

    @Test
    public void c_introductionAndBack() throws Exception {
        choose(2);
        Emu.until(() -> mstate() == 1, 2000);
        Emu.key(Emu.SOFT_RIGHT, 20);
        Emu.until(() -> mstate() == 0, 2000);
        assertEquals(1, GameView.state);
    }

    @Test
    public void d_aboutAndBack() throws Exception {
        choose(3);
        Emu.until(() -> mstate() == 2, 2000);
        Emu.key(Emu.SOFT_RIGHT, 20);
        Emu.until(() -> mstate() == 0, 2000);
    }

    @Test
    public void e_moreGamesAsksTheHostAndStays() throws Exception {
        choose(4);
        Emu.until(() -> Emu.requests.size() == 1, 2000);
        assertTrue(Emu.requests.get(0).startsWith("http://"));
        // The wait shows the menu stays put after the request.
        Thread.sleep(300);
        assertEquals(0, mstate());
        assertEquals(1, GameView.state);
        assertFalse(Emu.destroyed());
    }

    @Test
    public void f_exitAsksAndRightSoftKeyReturns() throws Exception {
        choose(5);
        Emu.until(() -> mstate() == 4, 2000);
        Emu.key(Emu.SOFT_RIGHT, 20);
        Emu.until(() -> mstate() == 0, 2000);
        assertFalse(Emu.destroyed());
    }

    @Test
    public void g_pauseStopsTheLoopAndStartResumes() throws Exception {
        midlet.AppMid app = (midlet.AppMid) Emu.start();
        app.pauseApp();
        Thread.sleep(200);
        // Sampled after a pause so any frame already running has finished.
        int frame = GameView.animFrame;
        Thread.sleep(400);
        assertEquals(frame, GameView.animFrame);
        app.startApp();
        Emu.until(() -> GameView.animFrame != frame, 1000);
    }

    @Test
    public void h_exitConfirmedEndsTheMidlet() throws Exception {
        // Runs last because it ends the midlet the earlier tests share.
        choose(5);
        Emu.until(() -> mstate() == 4, 2000);
        Emu.key(Emu.SOFT_LEFT, 20);
        Emu.until(Emu::destroyed, 3000);
    }
}
