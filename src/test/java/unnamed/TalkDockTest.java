package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Talking, the dock, the pause, and the story driver's branches. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkDockTest {
    static Hero hero() throws Exception { return StoryTest.hero(); }
    static MapScene map() throws Exception { return StoryTest.map(); }

    /** A new game, then free on map 6 (pausing the loop, as the tutorial's end does). */
    static void freeOnMap6(int col, int row) throws Exception {
        if (StoryTest.view == null) {
            Emu.start();
            StoryTest.view = (GameView) Emu.canvas();
            Emu.until(() -> GameView.state == 1, 10000);
            StoryTest.tap(Canvas.KEY_NUM5);
            Emu.until(() -> GameView.scriptActive, 8000);
            StoryTest.play(() -> GameView.progress[0] == 1, 0);
            GameView.setInactive(true);
            Thread.sleep(100);
            GameView.tutorialMode = GameView.battleLocked = GameView.scriptActive = false;
            GameView.setInactive(false);
        }
        StoryTest.go(6, col, row);
    }

    /** Walks the hero into the talker of this kind: stands it beside it, then walks toward it. */
    static String talkTo(int kind, Vector talkers, int key) throws Exception {
        GameView.setInactive(true);
        Thread.sleep(100);
        for (Object o : talkers) {
            if (o instanceof EnemySprite && ((EnemySprite) o).getKind() == kind) {
                EnemySprite npc = (EnemySprite) o;
                hero().setPosition(npc.getX() - 20, npc.getY() - 12); // the hero's feet beside it
            }
        }
        GameView.setInactive(false);
        Emu.press(key);
        Emu.until(() -> GameView.scriptActive, 3000);
        Emu.release(key);
        String text = StoryTest.text("script");
        StoryTest.tap(Canvas.KEY_NUM5);
        assertFalse(GameView.scriptActive);
        return text;
    }

    @Test
    public void a_signsAndPeopleTalk() throws Exception {
        freeOnMap6(6, 6);
        Emu.press(Canvas.KEY_NUM6); // the 航海商会 sign
        Emu.until(() -> GameView.scriptActive, 3000);
        Emu.release(Canvas.KEY_NUM6);
        assertEquals("这里是航海商会。", StoryTest.text("script"));
        StoryTest.tap(Emu.SOFT_LEFT); // the left soft key closes it too, and opens no menu
        assertFalse(GameView.scriptActive);
        assertEquals(2, GameView.state);
        Vector npcs = (Vector) Emu.get(MapScene.class, map(), "dynamicNpcs");
        assertEquals("娜美：请从村子左方进入试炼洞窟。", talkTo(2, npcs, Canvas.KEY_NUM6));
        assertEquals("……", talkTo(4, npcs, Canvas.KEY_NUM6));
    }

    @Test
    public void b_dockKeeperSailsBetweenTheDocks() throws Exception {
        freeOnMap6(14, 15);
        // the system menu left on its fourth entry
        StoryTest.tap(Emu.SOFT_LEFT);
        for (int i = 0; i < 3; i++) StoryTest.tap(Canvas.KEY_NUM8);
        StoryTest.tap(Emu.SOFT_RIGHT);
        Emu.press(Canvas.KEY_NUM6);
        Emu.until(() -> GameView.state == 22, 3000);
        Emu.release(Canvas.KEY_NUM6);
        StoryTest.tap(Emu.SOFT_RIGHT); // back, no sailing
        assertEquals(2, GameView.state);
        assertEquals(6, map().currentMap);
        Emu.press(Canvas.KEY_NUM6);
        Emu.until(() -> GameView.state == 22, 3000);
        Emu.release(Canvas.KEY_NUM6);
        StoryTest.tap(Canvas.KEY_NUM8);
        StoryTest.tap(Canvas.KEY_NUM5);
        Emu.until(() -> GameView.state == 2, 3000);
        assertEquals(10, map().currentMap);
        assertEquals(5 * 16, hero().getX());
        assertEquals(15 * 16, hero().getY());
        StoryTest.go(10, 9, 12); // walked into from above, the keeper's list still opens on its first port
        Emu.press(Canvas.KEY_NUM8);
        Emu.until(() -> GameView.state == 22, 3000);
        Thread.sleep(300); // the key still held on the list's first frames
        Emu.release(Canvas.KEY_NUM8);
        StoryTest.tap(Canvas.KEY_NUM5);
        Emu.until(() -> GameView.state == 2, 3000);
        assertEquals(6, map().currentMap);
    }

    @Test
    public void c_pauseStopsTheClock() throws Exception {
        MIDletBridge.getMIDletAccess(Emu.midlet).pauseApp();
        assertTrue(GameView.isInactive());
        Thread.sleep(100); // the frame under way ends
        long t = GameView.getTimeIfActive();
        int f = GameView.animFrame;
        Thread.sleep(300);
        assertEquals(t, GameView.getTimeIfActive());
        assertEquals(f, GameView.animFrame);
        MIDletBridge.getMIDletAccess(Emu.midlet).startApp();
        assertFalse(GameView.isInactive());
        Thread.sleep(300);
        assertTrue(GameView.getTimeIfActive() > t);
    }

    /** Sets a story step and hands the story back to the tutorial. */
    static void step(int counter, int value) throws Exception {
        GameView.setInactive(true);
        Thread.sleep(100);
        GameView.progress[counter] = value;
        GameView.tutorialMode = true;
        GameView.scriptActive = false;
        GameView.setInactive(false);
        Emu.until(() -> !LoadingScreen.getInstance().isLoaded(), 5000);
        StoryTest.frame();
        StoryTest.frame();
    }

    @Test
    public void d_aStepTheFilesOwnIsNotMovedOnAndItsEmptyEntryShowsNothing() throws Exception {
        step(0, 16); // Hero waits for 9
        for (int i = 0; i < 5; i++) StoryTest.frame();
        assertEquals(16, GameView.progress[0]);
        assertFalse(GameView.scriptActive);
        StoryTest.tap(Canvas.KEY_NUM9);
        StoryTest.frame();
        assertEquals(17, GameView.progress[0]);
        assertTrue(GameView.scriptActive);
        StoryTest.tap(Canvas.KEY_NUM5);
        assertEquals(18, GameView.progress[0]);
    }

    static boolean black() {
        return (Emu.screen().getRGB(64, 20) & 0xFFFFFF) == 0;
    }

    @Test
    public void e_blackScreensPlayAndMoveOn() throws Exception {
        GameView.setInactive(true);
        Thread.sleep(100);
        GameView.progress[0] = 107; // a step of Hero's, which waits while progress[1] runs
        step(1, 14);
        assertTrue(GameView.scriptActive);
        assertTrue(black());
        StoryTest.play(() -> GameView.progress[1] == 16, 0);
        step(1, 41);
        StoryTest.play(() -> GameView.progress[1] == 42 && GameView.scriptActive, 0);
        assertTrue(black());
        StoryTest.play(() -> GameView.progress[1] == 44, 0);
        step(1, 171);
        assertTrue(black());
        StoryTest.play(() -> !GameView.tutorialMode, 0); // 172 moves on by itself, 173 ends it
        assertEquals(173, GameView.progress[1]);
    }
}
