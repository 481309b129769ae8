/*
 * Tests combat on the live game screen inside MicroEmulator, with the game's own loop thread
 * stopped so each test advances time itself. All tests share one view, hero and map in static
 * fields and run in name order. fresh() starts each scenario with a new game and replaces
 * GraphicsUtil's random source with one that returns a fixed value. frames() runs the view's
 * private update by reflection and repaints, key() first sends a press and release through the
 * emulator, and the assertions read private fields or count coloured pixels on the last painted
 * frame.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting on a map outside the tutorial. The loop thread is stopped; frames() runs its body. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static GameView v;
    static Hero h;
    static MapScene m;

    /**
     * Accepts either a Class, whose static field is read with a null receiver, or an instance;
     * getDeclaredField searches only that exact class, not its superclasses.
     */
    static Object get(Object o, String name) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /**
     * Same lookup as get; a primitive field is set from a boxed value, such as the false and 10
     * passed below.
     */
    static void set(Object o, String name, Object value) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o instanceof Class ? null : o, value);
    }

    @BeforeClass
    public static void stopLoop() throws Exception {
        Emu.start();
        v = (GameView) Emu.canvas();
        Emu.until(() -> GameView.state == 1, 10000);
        // The view stays inactive during the 200 ms pause and the thread search, and is made
        // active again only after the loop thread has ended.
        GameView.setInactive(true);
        Thread.sleep(200);
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                while (e.toString().contains("GameView.run") && t.isAlive()) {
                    t.interrupt();
                    t.join(50);
                }
        GameView.setInactive(false);
    }

    /** A new game taken out of the tutorial onto map id, hero at col,row; chance(p) passes for p >= roll. */
    static void fresh(int id, int col, int row, int roll) throws Exception {
        GameView.hasSave = false;
        set(GraphicsUtil.class, "random", new Random() {
            public int nextInt() { return roll << 1; }
        });
        v.loadGame();
        h = (Hero) get(v, "hero");
        m = (MapScene) get(v, "map");
        // These flags are cleared after loadGame, so whatever tutorial or lock state the new game
        // starts with is overridden.
        GameView.tutorialMode = GameView.battleLocked = false;
        onMap(id, col, row);
    }

    /** The hero moved to col,row of map id, with no overlay or pan. */
    static void onMap(int id, int col, int row) throws Exception {
        m.loadMap(id);
        m.placeHero(h, col, row);
        set(LoadingScreen.getInstance(), "loaded", false);
        set(m, "panning", false);
    }

    /** The loop body, n times. */
    static void frames(int n) throws Exception {
        Method update = GameView.class.getDeclaredMethod("update");
        update.setAccessible(true);
        // Before each pass the private clock is set 80 ms ahead of getTimeIfActive();
        // serviceRepaints then waits until the frame is painted, so Emu.screen() shows it.
        for (int i = 0; i < n; i++) {
            set(GameView.class, "clock", GameView.getTimeIfActive() + 80);
            update.invoke(v);
            v.repaint();
            v.serviceRepaints();
        }
    }

    /** A key press and release as the host delivers them, then one frame. */
    static void key(int code) throws Exception {
        // Emu.press and Emu.release each wait for the event thread, so both events reach the game
        // before the frame runs.
        Emu.press(code);
        Emu.release(code);
        frames(1);
    }

    static Vector<?> creatures() throws Exception {
        return (Vector<?>) get(m, "creatures");
    }

    /** Keeps only the first creature, at x,y. */
    static Creature ship(int x, int y) throws Exception {
        // setSize(1) drops every creature after the first; on an empty list it adds a null, and
        // setPosition then throws a NullPointerException.
        Vector<?> c = creatures();
        c.setSize(1);
        Creature s = (Creature) c.elementAt(0);
        s.setPosition(x, y);
        s.savePosition();
        return s;
    }

    static String message() throws Exception {
        // An expired message, with the timer at 0, reads as null.
        return GameView.messageTimer > 0 ? (String) get(GameView.class, "message") : null;
    }

    static String popup() throws Exception {
        return (Integer) get(GameView.class, "popupTimer") > 0 ? (String) get(GameView.class, "popup") : null;
    }

    /** Pixels near colour rgb (each channel within 48) on the last frame inside x,y,w,h. */
    static int pixels(int rgb, int x, int y, int w, int h) {
        // Only shifts 0, 8 and 16 are compared, so alpha is ignored; for example 0xF0D040 differs
        // from 0xFFDF2F by 15, 15 and 17, all below 48, so it counts.
        int n = 0;
        for (int i = Math.max(0, x); i < Math.min(128, x + w); i++)
            for (int j = Math.max(0, y); j < Math.min(160, y + h); j++) {
                int p = Emu.screen().getRGB(i, j), d = 0;
                for (int k = 0; k < 24; k += 8) d = Math.max(d, Math.abs((p >> k & 255) - (rgb >> k & 255)));
                n += d < 48 ? 1 : 0;
            }
        return n;
    }

    @Test
    public void a_attackAndCombo() throws Exception {
        fresh(13, 5, 10, 30); // chance(p) passes for p >= 30: the hit ship cries, ships don't strike
        Creature s = ship(80, 136); // in front of the hero, who faces up
        key(Canvas.KEY_NUM5);
        assertEquals(2, h.getState());
        frames(5);
        assertEquals(120 - 21, s.hp);
        int x = s.getX() - m.getScrollX(), y = s.getY() - m.getScrollY();
        assertTrue(pixels(0xFFDF2F, x, y - 30, 40, 20) > 20); // 哎哟！
        assertTrue(pixels(0xFF0000, x - 10, y - 35, 50, 35) > 20); // the damage number
        frames(3);
        assertEquals(0, h.getState());
        // Each of these three presses gets an extra frame, and together they reach state 14; with
        // the first hit that makes four hits of 21, as checked below.
        for (int i = 0; i < 3; i++) {
            key(Canvas.KEY_NUM5);
            frames(1);
        }
        assertEquals(14, h.getState());
        frames(9);
        assertEquals(0, h.getState());
        assertEquals(120 - 4 * 21, s.hp);
        h.receiveHit(200, 3); // an attack started just after the stun runs while the damage number shows
        frames(1);
        key(Canvas.KEY_NUM5);
        frames(2);
        assertEquals(2, h.getState());
    }

    @Test
    public void b_shipsChaseAndStrikeBack() throws Exception {
        fresh(13, 5, 10, 5); // chance(p) passes for p >= 5: ships strike, the hero does not dodge
        // This loop stops at the first frame in which the hero's 350 hp changes, or after 30
        // frames.
        Creature s = striker();
        for (int i = 0; i < 30 && h.hp == 350; i++) frames(1);
        assertTrue(s.getY() > 116);
        assertEquals(350 - 20, h.hp);
        frames(2);
        int x = h.getX() - m.getScrollX(), y = h.getY() - m.getScrollY();
        assertTrue(pixels(0xFF0000, x, y - 35, 50, 33) > 20); // the damage number
    }

    @Test
    public void c_dropsExpAndLevelUp() throws Exception {
        fresh(13, 5, 10, 50);
        Creature s = ship(80, 136);
        // With 1 hp on the ship and experience one short of the next level, a single hit both
        // kills the ship and levels the hero up.
        s.hp = 1;
        h.expGained = h.expToNext - 1;
        key(Canvas.KEY_NUM5);
        frames(4);
        assertEquals(2, h.level);
        assertEquals("升级！", popup());
        assertEquals(6, GameView.state); // state 12: the attribute page
        key(Emu.SOFT_RIGHT);
        assertEquals(2, GameView.state);
        frames(10);
        assertEquals(0, creatures().size());
        // Each frame's popup is appended, or "null" when none shows, so the check below can find
        // both drop popups anywhere in the run.
        Emu.press(Canvas.KEY_NUM2);
        StringBuilder popups = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            frames(1);
            popups.append(popup());
        }
        Emu.release(Canvas.KEY_NUM2);
        // 50 % 36 is 14, so the gold comes to 27, the amount shown in the 金+27 popup.
        assertEquals(13 + 50 % 36, h.gold); // on map 13: 13 + randomInt(2 * 13 + 10)
        assertEquals(1, h.stoneCounts[2]);
        assertTrue(popups.toString(), popups.indexOf("金+27") >= 0 && popups.indexOf("暗石+1") >= 0);
    }

    /** Kills the one ship kept of the map's, in front of the hero at 5,10, and walks up over its drops. */
    static void killAndCollect() throws Exception {
        ship(80, 136).hp = 1;
        key(Canvas.KEY_NUM5);
        frames(14);
        Emu.press(Canvas.KEY_NUM2);
        frames(8);
        Emu.release(Canvas.KEY_NUM2);
    }

    @Test
    public void c2_theTrialStoneDropsOnce() throws Exception {
        fresh(13, 5, 10, 50);
        h.questFlag = 1; // the trial quest (story step 102)
        killAndCollect();
        assertEquals(2, GameView.progress[2]); // the stone lesson
        assertEquals(1, h.stoneCounts[0]);
        // questFlag is not reset here, so the second kill still runs with the trial quest set.
        GameView.tutorialMode = GameView.scriptActive = false;
        GameView.progress[2] = 0;
        onMap(13, 5, 10);
        killAndCollect();
        assertEquals(13 + 50 % 36, h.gold);
    }

    @Test
    public void d_chargeAndKey0() throws Exception {
        fresh(13, 5, 10, 50);
        Vector<?> c = creatures();
        ((Creature) c.elementAt(0)).setPosition(24, 96);
        ((Creature) c.elementAt(1)).setPosition(110, 200);
        Emu.press(Canvas.KEY_NUM5);
        frames(6);
        int x = h.getX() - m.getScrollX(), y = h.getY() - m.getScrollY();
        assertTrue(pixels(0xFFFFFF, x + 1, y - 9, 22, 2) > 10); // the charge bar
        assertEquals(350, h.mp);
        frames(3);
        assertEquals(3, h.getState());
        assertEquals(350 - 82, h.mp);
        for (int i = 0; i < 10 && h.getState() == 3; i++) frames(1);
        assertEquals(12, h.getState());
        Emu.release(Canvas.KEY_NUM5);
        for (int i = 0; i < 20 && h.getState() == 12; i++) frames(1);
        // This reads creatures 0 to 2, so the map must supply at least three; the two moved above
        // lose 2 hp, and the third keeps 120.
        for (int i = 0; i < 3; i++) assertEquals(i < 2 ? 118 : 120, ((Creature) c.elementAt(i)).hp); // the two in view
        // KEY_NUM0 steps activeSpell to 1, 2 and then back to 0, which matches i % 3 for i from 1
        // to 3.
        for (int i = 1; i < 4; i++) {
            key(Canvas.KEY_NUM0);
            assertEquals(i % 3, h.activeSpell);
        }
        h.skills[4].setLevel(0); // not learned: no charge
        Emu.press(Canvas.KEY_NUM5);
        frames(25);
        assertEquals(350 - 82, h.mp);
        assertNotEquals(12, h.getState());
        Emu.release(Canvas.KEY_NUM5);
        frames(1);
        h.skills[4].setLevel(1);
        h.mp = 81; // too little mana
        Emu.press(Canvas.KEY_NUM5);
        frames(12);
        assertEquals("没有足够的魔力！", message());
        assertEquals(81, h.mp);
        frames(12);
        assertNotEquals(12, h.getState());
        Emu.release(Canvas.KEY_NUM5);
    }

    @Test
    public void e_skillKeysAndCooldown() throws Exception {
        fresh(13, 5, 10, 50);
        creatures().clear();
        h.mp = h.maxMp = 999;
        Vector<?> shots = (Vector<?>) get(m, "projectiles");
        int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND};
        int[] costs = {114, 122, 106, 98};
        int[] states = {8, 9, 0, 0};
        int mp = 999;
        // mp holds the expected mana; after all four casts it is 999 - 114 - 122 - 106 - 98 = 559.
        for (int i = 0; i < 4; i++) {
            key(keys[i]);
            assertEquals(mp -= costs[i], h.mp);
            assertEquals(states[i], h.getState());
            for (int j = 0; j < 6 && h.getState() != 0; j++) frames(1);
            for (int j = 0; j < 3; j++) {
                GameView.clearMessages();
                key(keys[i]);
                assertEquals("还没有准备好！", message());
                assertEquals(0, h.getState());
            }
            assertEquals(mp, h.mp);
            if (i == 1) assertEquals(5, ((Projectile) shots.lastElement()).getKind()); // the dragon volley
        }
        assertEquals(6, ((Projectile) shots.lastElement()).getKind()); // the orb
        assertTrue(h.getBuffTimer() > 0);
        frames(16);
        // Entry i is the skill index for keys[i]; setting mana to cost - 1 after relearning shows
        // that the cost is the exact threshold.
        int[] slots = {8, 9, 7, 6};
        for (int i = 0; i < 4; i++) {
            h.skills[slots[i]].setLevel(0);
            key(keys[i]);
            assertEquals("尚未学会该技能", message());
            h.skills[slots[i]].setLevel(1);
            h.mp = costs[i] - 1;
            key(keys[i]);
            assertEquals("没有足够的魔力！", message());
            assertEquals(0, h.getState());
        }
    }

    @Test
    public void f_quickItems() throws Exception {
        fresh(13, 5, 10, 50);
        creatures().clear();
        Item heal = new Item(1), mana = new Item(4);
        h.addItem(heal, 2);
        h.addItem(mana, 1);
        h.equipped[4] = heal;
        h.equipped[3] = mana;
        h.hp = h.mp = 100;
        key(Canvas.KEY_NUM1);
        assertEquals(135, h.hp);
        assertEquals(1, heal.getCount());
        key(Canvas.KEY_NUM3);
        assertEquals(135, h.mp);
        // Using the only mana item empties slot 3 and removes the item from the inventory, leaving
        // just the heal item.
        assertNull(h.equipped[3]);
        assertEquals(1, h.inventory.size());
        key(Canvas.KEY_NUM3);
        assertEquals("请及时装备道具", message());
        assertEquals(135, h.mp);
    }

    static int menu() throws Exception {
        return (Integer) get(GameView.class, "menu");
    }

    /** A ship that chases the hero from above. */
    static Creature striker() throws Exception {
        Creature s = ship(80, 116);
        s.range = 60;
        return s;
    }

    /** A ship strikes the hero down. */
    static void die() throws Exception {
        striker();
        // With 1 hp the first strike is fatal; the loop stops once the menu leaves 0, or after 30
        // frames.
        h.hp = 1;
        for (int i = 0; i < 30 && menu() == 0; i++) frames(1);
        assertEquals(0, h.hp);
    }

    @Test
    public void g_deathMenus() throws Exception {
        fresh(13, 5, 10, 5);
        h.gold = 77;
        // save is private and runs by reflection while gold is 77; gold is then set to 0, so the
        // reload can be told apart.
        Method save = GameView.class.getDeclaredMethod("save");
        save.setAccessible(true);
        save.invoke(v);
        h.gold = 0;
        die();
        assertEquals(13, menu());
        key(Emu.SOFT_LEFT); // the last save
        assertEquals(0, menu());
        assertEquals(2, GameView.state);
        h = (Hero) get(v, "hero");
        assertEquals(77, h.gold);
        assertEquals(350, h.hp);
        // Each death starts from a new game; with battleLocked set, dying opens menu 18 instead of
        // 13.
        fresh(13, 5, 10, 5);
        die();
        key(Emu.SOFT_RIGHT);
        assertEquals(1, GameView.state);
        fresh(13, 5, 10, 5);
        GameView.battleLocked = true;
        die();
        assertEquals(18, menu());
        key(Emu.SOFT_LEFT); // try again: the map's ships come back
        assertEquals(350, h.hp);
        assertEquals(3, creatures().size());
        assertEquals(2, GameView.state);
        set(LoadingScreen.getInstance(), "loaded", false);
        die();
        assertEquals(18, menu());
        key(Emu.SOFT_RIGHT);
        assertEquals(1, GameView.state);
    }

    /** Walks the hero down into the box below it. */
    static void walkDown() throws Exception {
        Emu.press(Canvas.KEY_NUM8);
        frames(3);
        Emu.release(Canvas.KEY_NUM8);
        frames(1);
    }

    @Test
    public void h_chestsOpenOnce() throws Exception {
        fresh(18, 6, 12, 50);
        onMap(18, 6, 12); // entered twice before the box is taken
        creatures().clear();
        walkDown();
        assertTrue(m.sourceBoxTaken);
        assertEquals(1, h.inventory.size());
        assertEquals(7, ((Item) h.inventory.elementAt(0)).kind);
        assertEquals(3, ((Item) h.inventory.elementAt(0)).getCount());
        assertEquals(10, h.currentQuest.getId());
        assertEquals(105, GameView.progress[0]);
        // The box is tried twice more, once from the same spot and once after reloading map 18,
        // and the inventory still holds one entry each time.
        GameView.tutorialMode = false;
        m.placeHero(h, 6, 12);
        walkDown();
        assertEquals(1, h.inventory.size());
        onMap(18, 6, 12);
        creatures().clear();
        walkDown();
        assertEquals(1, h.inventory.size());
        fresh(56, 7, 1, 50);
        creatures().clear();
        walkDown();
        assertTrue(m.finalBoxTaken);
        assertEquals("获得藏宝图的一角", message().trim());
    }

    @Test
    public void r1_damageAndDodge() throws Exception {
        fresh(13, 5, 10, 50); // randomInt(n, false) = 100 % n; chance(p) passes for p >= 50
        h.skills[0].setLevel(0);
        h.level = 2;
        h.defense = 20;
        set(h, "equipDefense", 10);
        h.receiveHit(200, 3);
        assertEquals(350 - 45 - 2 * 2, h.hp); // (200-20)>>2 + ((200-10)>>6) * (3/3 + 3 - 2)
        h.receiveHit(0, 0);
        assertEquals(350 - 50, h.hp); // at least 1
        // While GameView.state is 15 the hit leaves hp at 300; the state is set back to 2 before
        // the check.
        GameView.state = 15;
        h.receiveHit(200, 3);
        GameView.state = 2;
        assertEquals(300, h.hp);
        h.skills[0].setLevel(25); // chance(50)
        h.receiveHit(200, 3);
        assertEquals(300, h.hp);
        assertEquals("闪避", popup());
    }

    @Test
    public void r2_expAndLevelUp() throws Exception {
        fresh(13, 5, 10, 50);
        Creature s = ship(80, 136);
        s.hp = 1;
        s.takeDamage(h, 100);
        assertEquals(20 + 2 * 2, h.expGained); // a level 2 ship
        h.expGained = h.expToNext - 1;
        h.levelUp();
        assertEquals(1, h.level);
        h.level = 2;
        h.hp = 1;
        // Experience equal to the threshold raises level 2 to 3, refills hp to 350, resets
        // experience to 0 and sets the next threshold to 164.
        h.expGained = h.expToNext = Hero.expForLevel(3);
        h.levelUp();
        assertEquals(3, h.level);
        assertEquals(1, h.levelUps);
        assertEquals(350, h.hp);
        assertEquals(0, h.expGained);
        assertEquals(100 + 4 * 4 * 4, h.expToNext);
        assertEquals(2, GameView.state); // state 12 comes only with level 2
        h.level = 99;
        h.expGained = h.expToNext;
        h.levelUp();
        assertEquals(99, h.level);
    }

    @Test
    public void r3_chargeCostAndRelease() throws Exception {
        fresh(13, 5, 10, 50);
        creatures().clear();
        h.skills[2].setLevel(0); // no extra ticks: one a frame
        int[] skill = {4, 5, 11}, spell = {12, 13, 7};
        for (int i = 0; i < 3; i++) {
            h.activeSpell = i;
            h.mp = 350;
            h.skills[skill[i]].setLevel(2);
            Emu.press(Canvas.KEY_NUM5);
            frames(20);
            // * binds before <<, so the cost is 50 + skill * 16: skills 4, 5 and 11 leave 236, 220
            // and 124 mana.
            assertEquals(350 - 50 - (skill[i] * 2 << 3), h.mp);
            assertNotEquals(spell[i], h.getState());
            frames(1);
            assertEquals(spell[i], h.getState());
            Emu.release(Canvas.KEY_NUM5);
            for (int j = 0; j < 20 && h.getState() != 0; j++) frames(1);
        }
        // activeSpell is still 2 from the loop, so the early release spends the skill-11 amount,
        // again leaving 124.
        h.mp = 350; // let go before 20: the mana is spent, no spell
        Emu.press(Canvas.KEY_NUM5);
        frames(15);
        Emu.release(Canvas.KEY_NUM5);
        frames(10);
        assertEquals(350 - 50 - (11 * 2 << 3), h.mp);
        assertEquals(0, h.getState());
    }

    @Test
    public void r4_cooldown() throws Exception {
        fresh(13, 5, 10, 50);
        h.skills[3].setLevel(0);
        // With skill 3 at level 0, spell timer 6 drops by one each frame and stands at 1 after 14
        // frames; one more frame lets the # key cast again, which sets it to 15.
        key(Canvas.KEY_POUND);
        frames(14);
        assertEquals(1, h.getSpellTimer(6));
        frames(1);
        key(Canvas.KEY_POUND);
        assertEquals(15, h.getSpellTimer(6));
        h.skills[3].setLevel(1); // an extra tick every third frame
        frames(10);
        assertTrue(h.getSpellTimer(6) < 15 - 10);
    }

    @Test
    public void r5_itemEffects() throws Exception {
        fresh(13, 5, 10, 50);
        creatures().clear();
        // A cap of 1000 leaves room for the largest gain: 1 + 600 = 601.
        h.maxHp = h.maxMp = 1000;
        int[][] gain = {{600, 0}, {100, 0}, {500, 0}, {0, 500}, {0, 100}, {0, 500}, {500, 300}, {100, 100}, {250, 250}};
        for (int k = 0; k < 9; k++) {
            Item it = new Item(k);
            h.addItem(it, 2);
            h.equipped[it.getSlotType()] = it;
            h.hp = h.mp = 1;
            // Slot 4 items are used with key 1 and the rest with key 3; each use leaves one of the
            // two copies.
            key(it.getSlotType() == 4 ? Canvas.KEY_NUM1 : Canvas.KEY_NUM3);
            assertEquals(1 + gain[k][0], h.hp);
            assertEquals(1 + gain[k][1], h.mp);
            assertEquals(1, it.getCount());
        }
    }
}
