/*
 * Plays the story from the main menu through the tutorial and later scripted steps, using only key
 * events except where go() places the hero. The tests share one emulated game and run in name
 * order, each starting where the last left off. play() is the driver: on each pass it picks one
 * action from the loading state, the open dialog, the script flag and the story counter
 * progress[0], until a condition holds or 60 seconds pass. frame() keeps key presses and checks in
 * step with the game loop by watching animFrame.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story played through its keys, from a new game to its last step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Set once by a_. TalkDockTest also starts the game and sets it if it is still null.
     */
    static GameView view;


    static Hero hero() throws Exception { return (Hero) Emu.get(GameView.class, view, "hero"); }
    static MapScene map() throws Exception { return (MapScene) Emu.get(GameView.class, view, "map"); }
    /**
     * menu is static, so no instance is passed.
     */
    static int menu() throws Exception { return (Integer) Emu.get(GameView.class, null, "menu"); }
    static String text(String field) throws Exception { return (String) Emu.get(GameView.class, view, field); }
    static int quest() throws Exception { return hero().currentQuest.getId(); }

    /** Waits until the loop has run a frame after now. */
    static void frame() throws InterruptedException {
        // Waits for animFrame to change, then 30 ms more, so at least one whole frame has run
        // after the call.
        int f = GameView.animFrame;
        Emu.until(() -> GameView.animFrame != f, 2000);
        Thread.sleep(30);
    }

    static void tap(int key) throws InterruptedException {
        Emu.press(key);
        Emu.release(key);
        // Waiting a frame lets the game handle this tap before the next key or check.
        frame();
    }

    /** Plays as the story asks until done: pages dialogues, presses what the tutorial waits for; when free holds walk (5: attacks). */
    static void play(BooleanSupplier done, int walk) throws Exception {
        // Each call has its own 60 s budget, and a timeout reports progress[0] and progress[3].
        long end = System.currentTimeMillis() + 60000;
        boolean walking = false;
        while (!done.getAsBoolean()) {
            assertTrue("stuck at " + GameView.progress[0] + "," + GameView.progress[3], System.currentTimeMillis() < end);
            int p = GameView.progress[0];
            // While the tutorial runs, its own script dismisses the overlay, so no key is sent.
            if (LoadingScreen.getInstance().isLoaded() || GameView.state == 16) {
                frame(); // the overlay waits for a key once its bar is full; the shop leaves on the right soft key
                if (!GameView.tutorialMode) tap(GameView.state == 16 ? Emu.SOFT_RIGHT : Canvas.KEY_NUM0);
            } else if (menu() != 0) {
                // 14 is the only dialog the story is expected to open here, and it is confirmed
                // with 5.
                assertEquals(14, menu());
                tap(Canvas.KEY_NUM5);
            } else if (GameView.scriptActive || p == 7) {
                tap(Canvas.KEY_NUM5);
            } else if (GameView.state == 6 || p == 77) {
                tap(Emu.SOFT_RIGHT);
            } else if (p == 16) {
                tap(Canvas.KEY_NUM9);
            } else if (p == 22 || p == 23) {
                tap(Canvas.KEY_NUM0);
            } else if (p == 25) {
                // Step 25 needs 5 held, not tapped, until the step changes.
                Emu.press(Canvas.KEY_NUM5);
                Emu.until(() -> GameView.progress[0] != 25, 5000);
                Emu.release(Canvas.KEY_NUM5);
            } else if (!GameView.tutorialMode && walk == Canvas.KEY_NUM5) {
                tap(walk); // attack
            } else if (!GameView.tutorialMode && walk != 0 && !walking) {
                Emu.press(walk);
                walking = true;
            } else {
                frame();
            }
        }
        if (walking) Emu.release(walk);
        frame();
    }

    /** Puts the hero on a map tile, as an exit would, and waits out the loading overlay. */
    static void go(int mapId, int col, int row) throws Exception {
        // Pauses the loop so the map load and the placement fall between frames, as in
        // PlayMenusTest.play().
        GameView.setInactive(true);
        Thread.sleep(100);
        map().loadMap(mapId);
        map().placeHero(hero(), col, row);
        GameView.setInactive(false);
        // Walk 0 means only pages and dialogs are handled, until loading ends and state 2 returns.
        play(() -> !LoadingScreen.getInstance().isLoaded() && GameView.state == 2, 0);
    }

    @Test
    public void a_tutorialRunsToItsEndAndHandsControlBack() throws Exception {
        Emu.start();
        view = (GameView) Emu.canvas();
        Emu.until(() -> GameView.state == 1, 10000);
        // 5 on the main menu starts a new game, whose script begins at once.
        tap(Canvas.KEY_NUM5);
        Emu.until(() -> GameView.scriptActive, 8000);
        assertEquals("初次冒险。", text("script"));
        assertTrue(GameView.tutorialMode);
        // The tutorial starts with skills[11] above level 0.
        assertTrue(hero().skills[11].getLevel() > 0); // the charge at 25 has its skill
        play(() -> GameView.progress[0] == 38, 0);
        // 38 moves the hero to map 8 and locks the keys until the pan ends
        Emu.until(GameView::isLocked, 2000);
        assertEquals(8, map().currentMap);
        // During the lock, a press sets neither firePressed nor keyDown.
        Emu.press(Canvas.KEY_NUM5);
        assertFalse(GameView.firePressed || GameView.keyDown);
        Emu.release(Canvas.KEY_NUM5);
        Emu.until(() -> GameView.scriptActive, 8000);
        assertEquals(39, GameView.progress[0]);
        assertFalse(GameView.isLocked());
        // Once the tutorial hands back control, the story is at step 104 with quest 0, and
        // skills[11] is back to level 0.
        play(() -> !GameView.tutorialMode, 0);
        assertEquals(104, GameView.progress[0]);
        assertEquals(0, quest());
        assertEquals(0, hero().skills[11].getLevel());
        assertFalse(GameView.battleLocked);
        Emu.press(Canvas.KEY_NUM6); // the player walks again
        assertTrue(GameView.rightPressed);
        Emu.release(Canvas.KEY_NUM6);
    }

    @Test
    public void b_chiefTalksOfQuest0() throws Exception {
        go(11, 7, 10);
        // Walking up into the chief on map 11 opens his script. Holding the key until then keeps
        // the hero moving.
        Emu.press(Canvas.KEY_NUM2);
        Emu.until(() -> GameView.scriptActive, 3000);
        Emu.release(Canvas.KEY_NUM2);
        assertEquals("村长：前往试炼洞窟，获得试炼之证。请从村子左方进入试炼洞窟。", text("script"));
        tap(Canvas.KEY_NUM5);
        assertFalse(GameView.scriptActive);
    }

    @Test
    public void c_quest0BlocksTheVillageExit() throws Exception {
        go(12, 12, 4);
        // Under quest 0, walking right at the village exit shows a message instead of leaving map
        // 12.
        Emu.press(Canvas.KEY_NUM6);
        Emu.until(() -> GameView.messageTimer > 0, 3000);
        Emu.release(Canvas.KEY_NUM6);
        assertEquals("请从村子左方进入试炼洞窟。", text("message"));
        assertEquals(12, map().currentMap);
    }

    @Test
    public void d_bossOnMap18() throws Exception {
        go(17, 4, 18);
        // Walking down from map 17 reaches map 18, where progress[3] starts and the battle lock is
        // on.
        play(() -> GameView.progress[3] > 0, Canvas.KEY_NUM8);
        assertEquals(18, map().currentMap);
        assertTrue(GameView.battleLocked);
        play(() -> GameView.progress[3] == 10, 0); // menu 14 takes up the fight
        assertFalse(GameView.tutorialMode);
        // Attacks until the tutorial takes over again. After that, progress[3] is 10 and the lock
        // is off.
        play(() -> GameView.tutorialMode, Canvas.KEY_NUM5); // attack until the octopus dies
        assertEquals(10, GameView.progress[3]);
        assertFalse(GameView.battleLocked);
        play(() -> !GameView.tutorialMode, 0);
        assertEquals(11, GameView.progress[3]);
        // Walking down reaches the box. It ends at step 107 with quest 10, and progress[3] is back
        // to 0.
        play(() -> GameView.progress[0] == 107 && !GameView.tutorialMode, Canvas.KEY_NUM8); // the box
        assertEquals(10, quest());
        assertEquals(0, GameView.progress[3]);
    }

    @Test
    public void e_quest10LeadsToTheChief() throws Exception {
        go(12, 12, 4);
        // The same exit now shows a different message under quest 10.
        Emu.press(Canvas.KEY_NUM6);
        Emu.until(() -> GameView.messageTimer > 0, 3000);
        Emu.release(Canvas.KEY_NUM6);
        assertEquals("去找村长", text("message"));
        go(12, 5, 6);
        // Walking up from 5,6 reaches the chief on map 11 at step 148, which sets quest 2.
        play(() -> GameView.progress[0] == 148 && !GameView.tutorialMode, Canvas.KEY_NUM2);
        assertEquals(11, map().currentMap);
        assertEquals(2, quest());
    }

    @Test
    public void f_quest2AndTheLastMap() throws Exception {
        go(2, 2, 18);
        // Each walk moves to the next map, from 2 to 1 and then from 1 to 56, where the fight
        // locks the hero in.
        play(() -> GameView.progress[0] == 159 && !GameView.tutorialMode, Canvas.KEY_NUM8);
        assertEquals(1, map().currentMap);
        go(1, 12, 12);
        play(() -> GameView.progress[0] == 166 && !GameView.tutorialMode, Canvas.KEY_NUM6);
        assertEquals(56, map().currentMap);
        assertTrue(GameView.battleLocked); // locked in the fight
        // Attacks until step 167, then walks up to the box and the end at step 186. After that the
        // final box is taken and the lock is released.
        play(() -> GameView.progress[0] == 167, Canvas.KEY_NUM5);
        play(() -> GameView.progress[0] == 186 && !GameView.tutorialMode, Canvas.KEY_NUM2); // the box, then the end
        assertTrue(map().finalBoxTaken);
        assertFalse(GameView.battleLocked);
    }
}
