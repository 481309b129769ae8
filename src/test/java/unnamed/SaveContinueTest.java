/*
 * Plays a changed game on map 7, saves it through the system menu, and checks the first int of
 * each record in the "bx" record store. It then goes back to the main menu, continues, and
 * compares a text snapshot taken after saving with one taken after loading. The helpers come from
 * PlayMenusTest. The second test relies on the first having left a continued game running and
 * checks that a new game from there discards it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.PlayMenusTest.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save through the system menu, back to the main menu, then 再续征程 (a fresh JVM: the store starts empty). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
    /** What a continue must bring back: map, camera, place, stats, items, equipment, skills, quests, story step. */
    static String snapshot() {
        // Needs a current quest and at least one held quest, both of which a_ sets before calling
        // it. The values are joined in a fixed order, so equality of the strings means equality of
        // every part.
        Hero h = hero();
        MapScene m = map();
        StringBuilder s = new StringBuilder(Arrays.asList(m.currentMap, m.getScrollX(), m.getScrollY(), h.getX(), h.getY(),
            h.level, h.hp, h.maxHp, h.mp, h.baseAttack, h.defense, h.expGained, h.gold, h.strength, h.vitality, h.intellect,
            h.levelUps, h.questProgress, h.getCompletedTasks(), h.currentQuest.getTitle(), ((Quest) h.quests.elementAt(0)).getType(),
            Arrays.toString(h.stoneCounts), Arrays.toString(GameView.progress), GameView.tutorialMode, GameView.sourceRewarded).toString());
        for (int i = 0; i < 12; i++) {
            s.append(h.skills[i].getLevel());
        }
        for (int i = 0; i < h.inventory.size(); i++) {
            Item item = (Item) h.inventory.elementAt(i);
            // "E" marks an item that sits in the slot its getSlotType() names, so a restore that
            // loses equipment changes the string.
            s.append(' ').append(item.kind).append('x').append(item.getCount()).append(h.equipped[item.getSlotType()] == item ? "E" : "");
        }
        return s.toString();
    }

    static int firstInt(RecordStore store, int id) throws Exception {
        // Records are numbered from 1, and each is read as an int from its first four bytes.
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readInt();
    }

    @Test
    public void a_saveThenContinueRestoresTheHeroAndTheMap() throws Exception {
        Hero h = play(7, 4, 15);
        GameView.progress[0] = 104;
        GameView.sourceRewarded = true;
        h.gold = 1234;
        h.strength = 3;
        h.levelUps = 2;
        // Recomputes the derived stats after strength and levelUps change, so the saved values
        // agree with them.
        h.updateStats();
        h.stoneCounts[1] = 42;
        h.skills[5].setLevel(3);
        Item gloves = new Item(30);
        h.addItem(gloves, 1);
        h.addItem(new Item(3), 7);
        // Equipping here sets both the slot and the item's own flag, as the menus would.
        h.equipped[0] = gloves;
        gloves.equipped = true;
        h.currentQuest = new Quest(2, "狂蟒森林", "");
        h.quests.addElement(new Quest(7 - 32, "剿灭海盗", ""));
        h.questProgress = 5;
        // Moving shifts the hero and the camera away from where they were placed, so the restore
        // is checked against values set by play.
        key(Emu.RIGHT, Emu.UP);
        key(Emu.SOFT_LEFT, Emu.DOWN, FIRE);
        expect(() -> says("保存成功"));
        String saved = snapshot();
        RecordStore store = RecordStore.openRecordStore("bx", false);
        // Three records: the first starts with progress[0] (104), the second with the camera's X
        // scroll, and the third with the hero's X.
        assertEquals(3, store.getNumRecords());
        assertEquals(104, firstInt(store, 1));
        assertEquals(map().getScrollX(), firstInt(store, 2));
        assertEquals(h.getX(), firstInt(store, 3));
        store.closeRecordStore();
        // From the save entry, three more steps down reach the return to the main menu.
        key(Emu.DOWN, Emu.DOWN, Emu.DOWN, FIRE);
        expect(() -> GameView.state == 1);
        // RIGHT then FIRE chooses continue. loaded(h) waits for a Hero object other than the saved
        // one.
        key(Emu.RIGHT, FIRE);
        loaded(h);
        assertEquals(saved, snapshot());
    }

    @Test
    public void b_newGameAfterAContinueStartsAfresh() throws Exception {
        Hero old = hero();
        key(Emu.SOFT_LEFT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, FIRE);
        expect(() -> GameView.state == 1);
        // LEFT then FIRE chooses a new game, which must start in the tutorial on map 0 with no
        // gold, whatever was continued.
        key(Emu.LEFT, FIRE);
        Emu.until(() -> hero() != old && hero() != null && map() != null, 5000);
        assertTrue(GameView.tutorialMode);
        assertEquals(0, map().currentMap);
        assertEquals(0, hero().gold);
    }
}
