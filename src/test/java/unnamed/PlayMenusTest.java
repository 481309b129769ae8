/*
 * Drives the emulated game by key presses to check the menus reached in free play on map 12: the
 * system menu, equipment, boxes, skills, the quest page, the shop panel, the item shop overlay and
 * the task board. start() begins one new game for the whole class and keeps its Hero in h. Every
 * test therefore inherits the screen, bag, gold and quests the previous test left, and the
 * NAME_ASCENDING order (which runs l_ before m_) is part of the setup. Helpers read private game
 * fields by reflection, send spaced key presses, and wait on conditions rather than fixed sleeps.
 * kill() feeds ship deaths into the map to move task progress.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus in play, the shops and the task board, in the village (map 12) outside the tutorial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenusTest {
    /**
     * The number-5 key, which these menus take as confirm.
     */
    static final int FIRE = Canvas.KEY_NUM5;
    /**
     * Shared by every test and by kill(), which credits ship damage to this hero.
     */
    static Hero h;

    /**
     * Passing a Class reads a static field declared on that class. Passing an object looks only at
     * the fields its own runtime class declares, so a field inherited from a superclass is not
     * found. Any reflection failure becomes an AssertionError, which fails the test without a
     * checked exception.
     */
    static Object get(Object o, String name) {
        try {
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static MapScene map() { return (MapScene) get(Emu.canvas(), "map"); }
    static Hero hero() { return (Hero) get(Emu.canvas(), "hero"); }
    /**
     * Tests treat 0 as no dialog open over the current screen.
     */
    static int menu() { return (Integer) get(GameView.class, "menu"); }
    /**
     * A message counts only while its timer is still above zero and its text matches exactly, so
     * an old message that has timed out does not satisfy a wait.
     */
    static boolean says(String text) { return GameView.messageTimer > 0 && text.equals(get(GameView.class, "message")); }
    /**
     * Gives each condition up to 3000 ms through Emu.until.
     */
    static void expect(BooleanSupplier c) { Emu.until(c, 3000); }

    static void key(int... keys) throws InterruptedException {
        for (int k : keys) {
            // Each key is held 20 ms and followed by a 230 ms gap, so the game has frames to
            // handle one press before the next arrives.
            Emu.key(k, 20);
            Thread.sleep(230);
        }
    }

    /** Steps one way until c holds (a sign touched). */
    static void walk(int dir, BooleanSupplier c) throws InterruptedException {
        // The condition is checked before each step, so nothing is pressed if it already holds. At
        // most 20 steps are taken, and the assertion fails the test if they never reach it.
        for (int i = 0; i < 20 && !c.getAsBoolean(); i++) {
            key(dir);
        }
        assertTrue(c.getAsBoolean());
    }

    /** A step on after a reward touches the task board again: leave the board it opens. */
    static void leaveBoard() throws InterruptedException {
        // 11 is the state walk() waits for when the hero touches the board in h_.
        if (GameView.state == 11) {
            key(Emu.SOFT_RIGHT);
        }
    }

    /** Waits for a loaded game, then takes the key the full loading bar waits for (and leaves the ItemShop it may draw). */
    static void loaded(Hero old) throws InterruptedException {
        // old is the Hero from before the load; waiting for a different object shows the game was
        // rebuilt. play() passes null, so any non-null hero qualifies.
        Emu.until(() -> hero() != old && hero() != null && map() != null, 5000);
        // The full bar waits for a key, and isLoaded() turns false once it is dismissed.
        Emu.key(FIRE, 20);
        Emu.until(() -> !LoadingScreen.getInstance().isLoaded(), 6000);
        if (GameView.state == 16) {
            key(Emu.SOFT_RIGHT);
        }
        // State 2 is where every test expects to start.
        expect(() -> GameView.state == 2);
    }

    /** A new game from the main menu, then free play on map id at col,row (the tutorial's end set directly). */
    static Hero play(int id, int col, int row) throws Exception {
        Emu.start();
        // State 1 is the main menu, where FIRE starts a new game.
        Emu.until(() -> GameView.state == 1, 10000);
        key(FIRE);
        // Waits until the map exists, loading has finished and the camera has stopped panning, so
        // the changes below do not race the opening.
        Emu.until(() -> map() != null && !LoadingScreen.getInstance().isLoaded() && !(Boolean) get(map(), "panning"), 15000);
        // Pauses the game loop so that the flag changes, the map load and the placement all land
        // between frames. setInactive(false) resumes it.
        GameView.setInactive(true);
        // Clearing these flags and enabling controls is how the tutorial's end is set without
        // playing it.
        GameView.tutorialMode = GameView.scriptActive = GameView.battleLocked = false;
        GameView.setControlsEnabled(true);
        GameView.clearMessages();
        Hero h = hero();
        map().loadMap(id);
        map().placeHero(h, col, row);
        GameView.setInactive(false);
        // The new map brings up the loading bar again, which loaded() dismisses.
        loaded(null);
        return h;
    }

    /** Ships of these kinds die as a fight kills them (takeDamage); waits until MapScene has removed them. */
    static void kill(int... kinds) {
        // The live list MapScene keeps; the new ships are added to it directly.
        Vector creatures = (Vector) get(map(), "creatures");
        GameView.setInactive(true);
        for (int kind : kinds) {
            // Only kind varies, so each ship differs from the others by the kind that task
            // progress counts.
            Ship ship = new Ship("/spx/haidao.sprite", GraphicsUtil.loadImage("/spx/haidao"), 2, 3, 24, 32, kind, true, 1);
            creatures.addElement(ship);
            // Damage of 1000000 from h makes each ship die through the same takeDamage path a
            // fight uses.
            ship.takeDamage(h, 1000000);
        }
        GameView.setInactive(false);
        // Waits until the list is empty, which covers both the new ships and any already on the
        // map.
        expect(creatures::isEmpty);
    }

    @BeforeClass
    public static void start() throws Exception {
        // One game serves the whole class, and the hero starts between the two places the tests
        // walk to.
        h = play(12, 4, 10); // between the village's shop panel (4,8) and task board (4,12)
    }

    @Test
    public void a_systemMenuItems() throws Exception {
        // The left soft key opens the system menu, state 7.
        key(Emu.SOFT_LEFT);
        expect(() -> GameView.state == 7);
        key(Emu.DOWN, Emu.DOWN, FIRE);
        // The third entry leads to the main menu in its own state 5, and the right soft key comes
        // back.
        expect(() -> GameView.state == 1 && (Byte) get(get(Emu.canvas(), "mainMenu"), "state") == 5);
        key(Emu.SOFT_RIGHT);
        expect(() -> GameView.state == 7);
        boolean sound = Audio.getInstance().isEnabled();
        // DOWN then FIRE toggles sound, and a second FIRE on the same entry toggles it back. The
        // three UP presses then count from that entry to the first one, which returns to play.
        key(Emu.DOWN, FIRE);
        expect(() -> Audio.getInstance().isEnabled() != sound);
        key(FIRE);
        expect(() -> Audio.getInstance().isEnabled() == sound);
        key(Emu.UP, Emu.UP, Emu.UP, FIRE);
        expect(() -> GameView.state == 2);
    }

    @Test
    public void b_equipChangesDefense() throws Exception {
        Item gloves = new Item(30);
        h.addItem(gloves, 1);
        int defense = h.defense;
        // The soft keys reach the bag, and the two FIRE presses choose the gloves and put them on.
        key(Emu.SOFT_RIGHT, Emu.SOFT_LEFT, FIRE, FIRE);
        expect(() -> h.equipped[0] == gloves);
        // The expected rise is read from GameConfig.defenseBonus[3] rather than fixed, so the test
        // follows the table.
        assertEquals(defense + GameConfig.defenseBonus[3], h.defense);
    }

    @Test
    public void c_boxOpensIntoEquipmentOnlyWhenConfirmed() throws Exception {
        Item box = new Item(9);
        h.addItem(box, 2);
        // h holds 2 boxes. RIGHT, FIRE, FIRE reaches the open prompt, dialog 22.
        key(Emu.RIGHT, FIRE, FIRE);
        expect(() -> menu() == 22);
        // Declining with the right soft key uses nothing, so the count stays 2.
        key(Emu.SOFT_RIGHT);
        expect(() -> menu() == 0);
        assertEquals(2, box.getCount());
        // Confirming takes one box (2 down to 1) and appends a piece of equipment whose kind lies
        // in 27..71. The screen stays in state 6 with no dialog open.
        key(FIRE, FIRE, FIRE);
        expect(() -> box.getCount() == 1);
        int kind = ((Item) h.inventory.lastElement()).kind;
        assertTrue(kind >= 27 && kind <= 71);
        assertEquals(0, menu());
        assertEquals(6, GameView.state);
    }

    @Test
    public void d_skillRaiseSpendsStonesOfItsRow() throws Exception {
        // Row 0 gets 10 stones and row 1 none, so only the first raise can be paid. For example,
        // skills[0] rising by one leaves 10 - weaponCosts[0] stones.
        h.stoneCounts[0] = 10;
        h.stoneCounts[1] = 0;
        int level = h.skills[0].getLevel();
        key(Emu.SOFT_LEFT, FIRE);
        expect(() -> h.skills[0].getLevel() == level + 1);
        assertEquals(10 - GameConfig.weaponCosts[0], h.stoneCounts[0]);
        int level4 = h.skills[4].getLevel();
        // skills[4] cannot be paid for with stoneCounts[1] at 0, so dialog 20 appears. FIRE closes
        // it and the level stays where it was.
        key(Emu.DOWN, FIRE);
        expect(() -> menu() == 20);
        key(FIRE);
        expect(() -> menu() == 0);
        assertEquals(level4, h.skills[4].getLevel());
        assertEquals(6, GameView.state);
    }

    @Test
    public void e_questPageWithOnlyTheStoryQuest() throws Exception {
        // Only the story quest is set, with no board task, and the page is opened, paged and left.
        h.currentQuest = new Quest(2, "狂蟒森林", "");
        key(Emu.SOFT_LEFT, FIRE, Emu.DOWN, FIRE, FIRE, Emu.SOFT_RIGHT);
        expect(() -> GameView.state == 2);
        // Viewing the page must not clear the story quest.
        assertNotNull(h.currentQuest);
    }

    @Test
    public void f_shopPanelSellsForThePriceOnly() throws Exception {
        // With 150 gold the first item on the panel, kind 27, is bought and gold drops to 50. This
        // means it costs exactly 100, with nothing added.
        h.gold = 150;
        int items = h.inventory.size();
        walk(Emu.UP, () -> GameView.state == 9);
        key(Emu.RIGHT, FIRE, FIRE);
        expect(() -> h.inventory.size() == items + 1);
        assertEquals(27, ((Item) h.inventory.lastElement()).kind);
        assertEquals(50, h.gold);
        // A second buy with only 50 left shows dialog 1 and changes neither the bag nor the gold,
        // and the panel stays open in state 9.
        key(FIRE, FIRE);
        expect(() -> menu() == 1);
        key(FIRE);
        expect(() -> menu() == 0);
        assertEquals(items + 1, h.inventory.size());
        assertEquals(50, h.gold);
        assertEquals(9, GameView.state);
        key(Emu.SOFT_RIGHT);
        expect(() -> GameView.state == 2);
    }

    @Test
    public void g_itemShopSellsForGoldAndStones() throws Exception {
        ItemShop.setShopMode(0);
        // Forcing state 16 opens the item shop directly, without waiting for a loading screen.
        GameView.state = 16; // what the loading overlay opens 30% of the time
        h.gold = 32000;
        int strength = h.strength;
        // In gold mode the first potion takes all 32000 gold and adds 18 strength.
        key(FIRE, FIRE);
        expect(() -> h.strength == strength + 18);
        assertEquals(0, h.gold);
        // With 0 gold a second buy shows dialog 2 and leaves strength unchanged.
        key(FIRE, FIRE);
        expect(() -> menu() == 2);
        key(FIRE);
        expect(() -> menu() == 0);
        assertEquals(strength + 18, h.strength);
        h.gold = 35000;
        int maxMp = h.maxMp;
        // The third potion adds 18 steps of 25 max MP: 18 * 25 = 450.
        key(Emu.DOWN, Emu.DOWN, FIRE, FIRE); // the third potion: 智力
        expect(() -> h.maxMp == maxMp + 18 * 25);
        key(Emu.SOFT_RIGHT);
        expect(() -> GameView.state == 2);
        // In stone mode the first entry takes all 750 stones of row 2 and appends an item of kind
        // 14. With 0 stones a second try shows dialog 21, and the shop stays in state 16.
        ItemShop.setShopMode(1);
        GameView.state = 16;
        h.stoneCounts[2] = 750;
        key(FIRE, FIRE);
        expect(() -> ((Item) h.inventory.lastElement()).kind == 14);
        assertEquals(0, h.stoneCounts[2]);
        key(FIRE, FIRE);
        expect(() -> menu() == 21);
        key(FIRE);
        expect(() -> menu() == 0);
        assertEquals(16, GameView.state);
    }

    @Test
    public void h_taskCompletes() throws Exception {
        // Leaves the item shop g_ left open, then walks down to the board.
        key(Emu.SOFT_RIGHT);
        walk(Emu.DOWN, () -> GameView.state == 11);
        // FIRE takes a task, which starts at progress 0.
        key(FIRE);
        expect(() -> GameView.state == 2);
        assertEquals(1, h.quests.size());
        assertEquals(0, h.questProgress);
        // Two kind-7 ships add 2 and the kind-1 ship adds nothing, so a kill counts only if its
        // kind matches the task.
        kill(7, 7, 1);
        assertEquals(2, h.questProgress);
        // Progress 20 is treated as done. Touching the board again pays 5 row-0 stones, drops the
        // task and resets progress to -1.
        h.questProgress = 20;
        int stones = h.stoneCounts[0];
        walk(Emu.DOWN, () -> says("获得奖励"));
        leaveBoard();
        assertEquals(stones + 5, h.stoneCounts[0]);
        assertEquals(0, h.quests.size());
        assertEquals(-1, h.questProgress);
    }

    // The rules the jobs rest on.

    @Test
    public void i_killsCountOnlyWithATask() throws Exception {
        // With no task held, progress stays at -1 after a kill.
        kill(7);
        assertEquals(-1, h.questProgress);
    }

    @Test
    public void j_taskBoardPaysInOrderThenRunsOut() throws Exception {
        // At progress 19 the board answers with its not-done message.
        h.quests.addElement(new Quest(7 - 32, "", ""));
        h.questProgress = 19;
        walk(Emu.DOWN, () -> says("尚未完成任务"));
        // Indexed by task. Since h_ already completed one task, task 1 is the second completion
        // and pays 5 row-1 stones and no gold. Tasks 2, 3 and 4 pay 1600, 3000 and 4500 gold.
        int[] gold = {0, 0, 1600, 3000, 4500};
        for (int task = 1; task < 5; task++) {
            int was = h.gold, magic = h.stoneCounts[1], done = task + 1;
            h.questProgress = 20;
            walk(Emu.DOWN, () -> h.getCompletedTasks() == done);
            leaveBoard();
            assertEquals(was + gold[task], h.gold);
            assertEquals(magic + (task == 1 ? 5 : 0), h.stoneCounts[1]);
            // A fresh task is added after each reward, so the next board visit has one to
            // complete.
            h.quests.addElement(new Quest(7 - 32, "", ""));
        }
        // After five completions the board has no more tasks, even with one held.
        walk(Emu.DOWN, () -> says("暂时没有任务了"));
    }

    @Test
    public void k_sellingWornGearTakesItsDefenseOff() throws Exception {
        int gold = h.gold;
        // LEFT moves the bag cursor onto the worn gloves, as the next assertion checks.
        key(Emu.SOFT_RIGHT, Emu.SOFT_LEFT, Emu.LEFT);
        assertTrue(h.equipped[0] != null && h.inventory.elementAt(h.inventoryIndex) == h.equipped[0]);
        // Selling takes the gloves out of the slot. Defense falls back to 7 + vitality, and gold
        // rises by a fifth of item 30's price, using integer division.
        key(FIRE, Emu.UP, FIRE, FIRE);
        expect(() -> h.equipped[0] == null);
        assertEquals(7 + h.vitality, h.defense);
        assertEquals(gold + GameConfig.itemPrices[30] / 5, h.gold);
        key(Emu.SOFT_RIGHT);
    }

    @Test
    public void m_fullBagBuysNothing() throws Exception {
        // Fills the bag with kind-0 items, one at a time, until the game reports it full (30
        // items).
        while (!h.isInventoryFull()) {
            h.addItem(new Item(0), 1);
        }
        h.gold = 1000;
        walk(Emu.UP, () -> GameView.state == 9);
        // The buy is refused with the full-bag message, and no gold is taken.
        key(FIRE, FIRE);
        expect(() -> says("道具栏已满，卖掉部分物品后再买新物品"));
        assertEquals(1000, h.gold);
        assertEquals(30, h.inventory.size());
        key(Emu.SOFT_RIGHT);
    }

    @Test
    public void l_itemShopNamesTheShortStone() throws Exception {
        // With rows 0 and 1 at zero stones, the fourth entry shows dialog 19, and the next entry
        // down shows dialog 20. Each dialog names a different short stone.
        ItemShop.setShopMode(1);
        GameView.state = 16;
        h.stoneCounts[0] = h.stoneCounts[1] = 0;
        key(Emu.DOWN, Emu.DOWN, Emu.DOWN, FIRE, FIRE);
        expect(() -> menu() == 19);
        key(FIRE, Emu.DOWN, FIRE, FIRE);
        expect(() -> menu() == 20);
        key(FIRE, Emu.SOFT_RIGHT);
        expect(() -> GameView.state == 2);
    }
}
