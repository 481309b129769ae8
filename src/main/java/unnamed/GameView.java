/*
 * Runs the game on one thread: about every 80 ms, unless paused, it advances the game clock, calls
 * update on the display canvas and repaints it, waiting for the paint to finish. Key events only
 * set static flags. update runs updateState, which hands the frame to the screen chosen by state,
 * and then applies the key releases queued since the frame began. An open yes/no dialog (menu not
 * 0) takes the keys before anything else, and an open script dialogue takes them before the screen
 * does. On the map, driveStory compares the progress counters with a snapshot taken before
 * map.update and shows the next line of /script/c.s. The counters and the six flags go into record
 * 1 of store "bx" and are read back in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import midlet.AppMid;

/**
 * The game canvas: one thread updates and repaints the canvas that AppMid puts on the display.
 * It holds the key flags, the screen state, the story counters and the dialogs.
 */
public final class GameView extends Canvas implements Runnable {
    /**
     * Key flags set by keyPressed and setDirection; screens consume them and clearKeys resets
     * them, while the release queue clears only the direction and fire flags.
     */
    public static boolean upPressed, downPressed, leftPressed, rightPressed;
    /**
     * firePressed stays set after the key is released (setDirection ORs it in), until clearKeys;
     * fireHeld follows the key up and down.
     */
    public static boolean firePressed, fireHeld, softKeyLeft, softKeyRight, rightSoftPressed;
    public static boolean starPressed, hashPressed, key9Pressed, touchPressed, key0Pressed;
    /**
     * clearKeys never resets keyHeld; only keyReleased does.
     */
    public static boolean item1KeyPressed, item2KeyPressed, keyDown, keyHeld;

    /** 0 splash, 1 main menu, 2 map, 6/12 attributes, 7 system menu, 9 shop, 11 task board, 16 item shop, 22 dock */
    public static int state;
    /**
     * One counter per story file: progress[c] is the entry of /script/c.s that driveStory shows
     * next. They are saved as four ints.
     */
    public static int[] progress = new int[4];
    /**
     * Saved after progress in the order tutorialMode, battleLocked, sourceRewarded, finalRewarded,
     * dangerFlag, safeFlag; a new game sets all but tutorialMode to false.
     */
    public static boolean tutorialMode, scriptActive, hasSave, battleLocked, sourceRewarded, finalRewarded;
    public static boolean dangerFlag, safeFlag, awayFromTop, awayFromBottom;
    /**
     * Counts 0..5, one step per update.
     */
    public static int animFrame;
    /**
     * Frames left for the bottom message; at about 80 ms a frame, 30 frames is about 2.4 s.
     */
    public static int messageTimer;

    /**
     * The canvas built by the no-argument constructor; run updates and paints this one, whichever
     * instance the thread was started on.
     */
    private static GameView view;
    private static boolean inactive;
    private static boolean controlsEnabled = true;
    /**
     * Grows only while the loop is active.
     */
    private static long clock;
    private static String message;
    private static String popup;
    private static int popupTimer;
    /**
     * Index into menuTexts of the open yes/no dialog, 0 for none. updateMenu acts on 13, 14, 18
     * and 22; any other id just closes.
     */
    private static int menu;
    /**
     * Entries 19..21 are the stone shortages of skill grid rows 0..2 (openMenu(19 + row)).
     */
    private static String[] menuTexts = {"", "金钱不足", "金钱不足", "", "", "", "", "", "", "", "", "", "",
        "你倒下了，读取进度？", "前方强敌，迎战！", "", "", "", "战斗失败，重新挑战？", "神石不足", "魔石不足", "暗石不足", "开启秘宝箱？"};

    /**
     * Not final: paint rewrites entry 3 each frame with the sound state.
     */
    private static String[] SYSTEM_ITEMS = {"返回游戏", "保存进度", "游戏帮助", "音效", "返回主菜单"};
    private static final String[] PAGES = {"属性", "物品", "技能", "任务"};
    /** The task board's task: sink 20 pirate ships (creature kind 7), counted as kind - 32. */
    private static final int TASK_TARGET = 7;
    private static final String[] TASK = {"剿灭海盗", "击沉海盗船20艘，完成后到任务板领取奖励。"};
    /** Story steps (counter, step) where the player walks free until a file moves the story on. */
    private static final int[] FREE_STEPS = {0, 104, 0, 166, 0, 167, 0, 186, 1, 173, 2, 3};
    /** The docks of maps 6 and 10: map id, then the tile beside the dock as col << 8 | row. */
    private static final int[] DOCKS = {6, 13 << 8 | 17, 10, 5 << 8 | 15};

    public Image boxImage;
    /**
     * Sixteen 16x16 icons cut left to right from one strip.
     */
    private Image[] itemIcons = new Image[16];
    private Image[] skillIcons = new Image[12];
    private SplashScreen splash;
    private MainMenu mainMenu;
    private Hero hero;
    private MapScene map;
    private ItemShop itemShop = new ItemShop();
    private ShopPanel shopPanel = new ShopPanel();
    private String script;
    private int scriptPage;
    /**
     * -1 for a dialogue from runScript, which moves no counter when read; otherwise the counter
     * driveStory showed.
     */
    private int storyCounter = -1;
    /**
     * Each story file is read the first time driveStory needs it, then kept.
     */
    private String[][] story = new String[4][];
    /**
     * Copy of progress taken just before map.update; driveStory acts only on counters that update
     * left unchanged.
     */
    private int[] seen = new int[4];
    /**
     * Per counter, the step at which driveStory last handed control back; loadGame fills it with
     * the current progress, and a shown line sets it to -1.
     */
    private int[] freedAt = new int[4];
    /**
     * Set by onViewMoved during this frame's map.update; while it is set, controls stay disabled.
     */
    private boolean viewMoved;
    /**
     * Key codes released since the last frame, applied in order after the next updateState.
     */
    private Vector releases = new Vector();
    /**
     * Shared by the system menu, the dock list and the status page; each screen resets it when it
     * opens.
     */
    private int cursor;
    private int page;

    /** The canvas initDisplay puts on the display; it holds the game. */
    public GameView() {
        // The static view points at this canvas, so the loop and isGuard13Broken see it.
        setFullScreenMode(true);
        view = this;
        this.boxImage = GraphicsUtil.loadImage("/ui/box");
        // The item and skill strips must be at least 256 and 192 pixels wide, or createImage
        // throws.
        cutIcons(GraphicsUtil.loadImage("/ui/item"), this.itemIcons);
        cutIcons(GraphicsUtil.loadImage("/ui/skill"), this.skillIcons);
        this.splash = new SplashScreen();
        this.mainMenu = new MainMenu(this);
        state = 0;
    }

    /** Built by AppMid.startApp: it installs the display canvas, then startThread runs it. */
    public GameView(AppMid app) {
        // This instance loads no images or screens; once startThread runs it, its run method
        // drives the static view.
        app.initApp();
    }

    private static void cutIcons(Image strip, Image[] icons) {
        for (int i = 0; i < icons.length; i++) {
            // Icon i starts at x = i * 16; icon 3, for example, covers x 48..63.
            icons[i] = Image.createImage(strip, i << 4, 0, 16, 16, 0);
        }
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void run() {
        // last is also moved on while paused, so the paused time is never added to clock on
        // resume.
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            if (!inactive) {
                clock += now - last;
                view.update();
                view.repaint();
                // serviceRepaints waits for paint, so painting never overlaps the next update.
                view.serviceRepaints();
            }
            last = now;
            try {
                // Sleeps 80 ms minus the frame's work, at least 10: a 30 ms frame sleeps 50 ms, a
                // 100 ms frame sleeps 10 ms.
                Thread.sleep(Math.max(10, 80 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                // An interrupt ends the loop and the thread.
                return;
            }
        }
    }

    /** pauseApp stops the loop; the next startApp resumes it. */
    public static void setInactive(boolean paused) {
        inactive = paused;
    }

    public static boolean isInactive() {
        return inactive;
    }

    /** Milliseconds the game has run, not counting pauses. */
    public static long getTimeIfActive() {
        return clock;
    }

    public static void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
    }

    /**
     * While it is true, keyPressed drops keys and pointerPressed clears touchPressed; releases are
     * still queued.
     */
    public static boolean isLocked() {
        return !controlsEnabled;
    }

    /** Broken while the game runs outside its MIDlet. */
    public static boolean isGuard5Broken() {
        return AppMid.getInstance() == null;
    }

    /** Broken while no game canvas is on the display. */
    public static boolean isGuard13Broken() {
        return view == null;
    }

    public static void setBattleLocked(boolean locked) {
        battleLocked = locked;
    }

    public static InputStream openResource(Class c, String name) {
        // Class.getResourceAsStream gives null for a resource that does not exist; readScript's
        // catch then ends with no entries.
        return c.getResourceAsStream(name);
    }

    public static void clearKeys() {
        // Leaves keyHeld and the release queue alone, so queued releases still apply.
        upPressed = downPressed = leftPressed = rightPressed = false;
        firePressed = fireHeld = softKeyLeft = softKeyRight = rightSoftPressed = false;
        starPressed = hashPressed = key9Pressed = touchPressed = key0Pressed = false;
        item1KeyPressed = item2KeyPressed = keyDown = false;
    }

    public static void showMessage(String text) {
        message = text;
        messageTimer = 30;
    }

    public static void showPopup(String text) {
        popup = text;
        // Also sets the popup's slide: paint draws it at y 40 - popupTimer.
        popupTimer = 12;
    }

    public static void clearMessages() {
        // Hides the message without clearing its text.
        messageTimer = 0;
    }

    public static void openMenu(int id) {
        menu = id;
        // Clearing keys keeps the key that opened the dialog from answering it.
        clearKeys();
    }

    /** Shows entry index of "/script/" + file as a dialogue; 5 or the left soft key turns its pages. */
    public final void runScript(String file, int index) {
        // The file is read again on every call; only story files are cached.
        String[] entries = readScript("/script/" + file);
        // An index past the end gives "", which shows nothing.
        showScript(index < entries.length ? entries[index] : "", -1);
    }

    private void showScript(String text, int counter) {
        this.script = text;
        this.scriptPage = 0;
        this.storyCounter = counter;
        // An empty text leaves no dialogue open.
        scriptActive = text.length() > 0;
    }

    /** The UTF strings of a script file, read the way LoadingScreen reads load.s. */
    private String[] readScript(String path) {
        // Reads length-prefixed UTF strings until readUTF throws at the end of the stream; each
        // becomes one entry.
        Vector entries = new Vector();
        try {
            DataInputStream in = new DataInputStream(openResource(getClass(), path));
            try {
                while (true) {
                    entries.addElement(in.readUTF());
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // the end of the file, or no such file
        }
        String[] texts = new String[entries.size()];
        entries.copyInto(texts);
        return texts;
    }

    /**
     * The story driver: at a step of progress[c] that no file moves on, shows entry step of
     * /script/c.s and moves the counter on once it is read. At a free step it hands control back.
     */
    private void driveStory() {
        // Counters are tried from 3 down, so when several are ready, the highest one's line shows
        // this frame.
        for (int c = 3; c >= 0; c--) {
            int step = progress[c];
            // A counter that map.update moved this frame waits a frame, until seen catches up.
            if (step != this.seen[c]) {
                continue;
            }
            // The first time a counter sits at a free step, the tutorial ends and no line is
            // shown.
            if (isFreeStep(c, step) && this.freedAt[c] != step) {
                this.freedAt[c] = step;
                tutorialMode = false;
                // The new game locked the exits; the fight at 166 keeps them locked.
                setBattleLocked(battleLocked && step == 166);
                return;
            }
            if (this.story[c] == null) {
                this.story[c] = readScript("/script/" + c + ".s");
            }
            // A step past the end, or an empty entry, shows nothing; the counter stays and the
            // check repeats each frame.
            if (step < this.story[c].length && this.story[c][step].length() > 0) {
                this.freedAt[c] = -1;
                showScript(this.story[c][step], c);
                clearKeys(); // a key pressed before the line showed does not turn its page
                return;
            }
        }
    }

    /**
     * Linear scan over the (counter, step) pairs.
     */
    private static boolean isFreeStep(int counter, int step) {
        for (int i = 0; i < FREE_STEPS.length; i += 2) {
            if (FREE_STEPS[i] == counter && FREE_STEPS[i + 1] == step) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints now and waits for the paint to finish.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /** Keeps the HUD away from the hero after a placement or a pan. */
    public final void onViewMoved() {
        // Marks the frame so updateState keeps controls locked until a frame passes with no view
        // move.
        this.viewMoved = true;
        if (this.hero != null) {
            // With hero y 250 on a 320-pixel map, 250 > 20 sets awayFromTop, and 250 < 226 fails,
            // so awayFromBottom is false and drawHud moves the HUD to the top.
            awayFromTop = this.hero.getY() > 20;
            // Without a map, the hero counts as away from the bottom.
            awayFromBottom = this.map == null || this.hero.getY() < this.map.getPixelHeight() - 70 - 24;
        }
    }

    /** A new game, or with hasSave the saved one: record 1, then the scene (2) and the hero (3). */
    public final void loadGame() {
        // A save that fails to read also clears hasSave and starts a new game.
        if (!hasSave || !loadRecord()) {
            hasSave = false;
            progress = new int[4];
            tutorialMode = true;
            battleLocked = sourceRewarded = finalRewarded = dangerFlag = safeFlag = false;
        }
        // The current steps count as already freed, so driveStory does not end the tutorial again
        // at the step it loaded on.
        System.arraycopy(progress, 0, this.freedAt, 0, progress.length);
        controlsEnabled = true;
        menu = 0;
        scriptActive = false;
        state = 2;
        clearMessages();
        Image sheet = GraphicsUtil.loadImage("/hero/hero");
        // The old hero and map are dropped before the new ones are built; the map is built from
        // the hero, so the hero comes first.
        this.hero = null;
        this.map = null;
        this.hero = new Hero("/hero/hero.sprite", sheet, this);
        this.map = new MapScene(this.hero, this);
        // Places the HUD for the hero's starting position.
        onViewMoved();
        clearKeys();
    }

    private boolean loadRecord() {
        try {
            // The store is created if absent, so no records means no save.
            RecordStore store = RecordStore.openRecordStore("bx", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            // Reads the four ints and six booleans (22 bytes) in the order save wrote them.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int i = 0; i < progress.length; i++) {
                progress[i] = in.readInt();
            }
            tutorialMode = in.readBoolean();
            battleLocked = in.readBoolean();
            sourceRewarded = in.readBoolean();
            finalRewarded = in.readBoolean();
            dangerFlag = in.readBoolean();
            safeFlag = in.readBoolean();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println("load game rms error");
            return false;
        }
    }

    private void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("bx", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < progress.length; i++) {
                out.writeInt(progress[i]);
            }
            out.writeBoolean(tutorialMode);
            out.writeBoolean(battleLocked);
            out.writeBoolean(sourceRewarded);
            out.writeBoolean(finalRewarded);
            out.writeBoolean(dangerFlag);
            out.writeBoolean(safeFlag);
            // 16 bytes of counters plus 6 booleans.
            byte[] record = bytes.toByteArray();
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() < 1) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save game rms error");
        }
        this.map.save();
        this.hero.saveGame();
    }

    protected final void keyPressed(int keyCode) {
        // Locked keys are dropped, but keyReleased still queues their release.
        if (isLocked()) {
            return;
        }
        // Number and soft keys set one flag and return, so they never reach setDirection; codes -6
        // and -7 are taken as the left and right soft keys.
        keyDown = keyHeld = true;
        switch (keyCode) {
            case KEY_NUM1: item1KeyPressed = true; return;
            case KEY_NUM3: item2KeyPressed = true; return;
            case KEY_NUM7: touchPressed = true; return;
            case KEY_NUM9: key9Pressed = true; return;
            case KEY_STAR: starPressed = true; return;
            case KEY_POUND: hashPressed = true; return;
            case KEY_NUM0: key0Pressed = true; return;
            case -6: softKeyLeft = true; return;
            case -7: softKeyRight = rightSoftPressed = true; return;
        }
        // Arrows and 2, 4, 5, 6, 8 become direction and fire flags.
        setDirection(keyCode, true);
    }

    /** A release takes effect after the next frame, so that a short tap is still seen once. */
    protected final void keyReleased(int keyCode) {
        keyHeld = false;
        // Queued rather than applied, so a press and release within one frame still shows the
        // press for that frame.
        this.releases.addElement(new Integer(keyCode));
    }

    protected final void pointerPressed(int x, int y) {
        // Touch shares touchPressed with key 7, and a touch while locked clears it.
        touchPressed = !isLocked();
    }

    private void setDirection(int keyCode, boolean down) {
        // Codes below the digit '0' go through getGameAction; digit codes stay as they are, so 2,
        // 4, 5, 6 and 8 match their KEY_NUM cases.
        int action = keyCode < KEY_NUM0 ? getGameAction(keyCode) : keyCode;
        // In the tutorial on the map, only 5 and fire get through, pressed or released.
        if (tutorialMode && state == 2 && action != FIRE && action != KEY_NUM5) {
            return; // the tutorial walks the hero itself
        }
        switch (action) {
            case KEY_NUM2:
            case UP: upPressed = down; break;
            case KEY_NUM8:
            case DOWN: downPressed = down; break;
            case KEY_NUM4:
            case LEFT: leftPressed = down; break;
            case KEY_NUM6:
            case RIGHT: rightPressed = down; break;
            case KEY_NUM5:
            case FIRE:
                // A release never clears firePressed, so a tap is seen until a screen calls
                // clearKeys.
                firePressed |= down;
                fireHeld = down;
                break;
        }
    }

    private void update() {
        // The count is taken first, so releases that arrive while the frame runs wait for the next
        // frame.
        int released = this.releases.size();
        updateState();
        for (int i = 0; i < released; i++) {
            // Always element 0: releases apply in the order they came.
            setDirection(((Integer)this.releases.elementAt(0)).intValue(), false);
            this.releases.removeElementAt(0);
        }
    }

    private void updateState() {
        animFrame = (animFrame + 1) % 6;
        if (messageTimer > 0) {
            messageTimer--;
        }
        if (popupTimer > 0) {
            popupTimer--;
        }
        // An open dialog takes the whole frame; only the timers still count.
        if (menu != 0) {
            updateMenu();
            return;
        }
        if (scriptActive && (firePressed || softKeyLeft)) {
            this.scriptPage++;
            // Pages are 30 characters: a 45-character text stays open after page 1 (30 < 45) and
            // closes after page 2 (60).
            scriptActive = this.scriptPage * pageChars() < this.script.length();
            if (!scriptActive && this.storyCounter >= 0) {
                // Reading a story line to the end moves its counter on, which driveStory sees as a
                // new step.
                progress[this.storyCounter]++;
            }
            // The key that turned the page does not reach the screen below.
            clearKeys();
        }
        switch (state) {
            case 0:
                this.splash.update();
                break;
            case 1:
                this.mainMenu.update();
                break;
            case 2:
                // While LoadingScreen reports isLoaded, the map waits and paintMap shows the
                // progress instead.
                if (LoadingScreen.getInstance().isLoaded()) {
                    break;
                }
                if (softKeyLeft && !scriptActive) {
                    clearKeys();
                    this.cursor = 0;
                    state = 7;
                    break;
                }
                // Right soft opens the attributes at the status page, but not in the tutorial.
                if (softKeyRight && !tutorialMode) {
                    clearKeys();
                    this.page = 0;
                    this.cursor = 0;
                    this.hero.resetMenu();
                    state = 6;
                    break;
                }
                if (key0Pressed && !tutorialMode) {
                    key0Pressed = false;
                    // Cycles activeSpell 0, 1, 2, 0.
                    this.hero.activeSpell = (this.hero.activeSpell + 1) % 3;
                }
                // Taken before map.update, so driveStory can tell which counters the map moved.
                System.arraycopy(progress, 0, this.seen, 0, progress.length);
                this.viewMoved = false;
                this.map.update();
                if (state != 2) {
                    this.cursor = 0; // a screen the hero opened (the dock list) starts at its top, with no key down
                    clearKeys();
                }
                // The scripted move that locked the keys ends with the last step of its pan.
                controlsEnabled |= !this.viewMoved;
                // The story runs only in the tutorial, with no dialogue or dialog open and
                // controls on.
                if (tutorialMode && !scriptActive && menu == 0 && controlsEnabled) {
                    driveStory();
                }
                break;
            // State 12 sets page 0 and falls through, opening the attributes at the status page.
            case 12:
                this.page = 0;
                state = 6;
            case 6:
                updateAttributes();
                break;
            case 7:
                updateSystemMenu();
                break;
            case 9:
                this.shopPanel.update(this.hero);
                break;
            case 11:
                // Each confirm adds one more quest and resets questProgress; leaveOnKey then
                // returns to the map.
                if (firePressed || softKeyLeft) {
                    this.hero.quests.addElement(new Quest(TASK_TARGET - 32, TASK[0], TASK[1]));
                    this.hero.questProgress = 0;
                }
                leaveOnKey();
                break;
            case 16:
                this.itemShop.update(this.hero);
                break;
            case 22:
                if (firePressed || softKeyLeft) {
                    // Cursor 1 gives dock index 2: map 10, tile 5 << 8 | 15, column 5, row 15.
                    int dock = this.cursor * 2;
                    this.map.loadMap(DOCKS[dock]);
                    this.map.placeHero(this.hero, DOCKS[dock + 1] >> 8, DOCKS[dock + 1] & 255);
                    state = 2; // loadMap cleared the key that chose
                } else {
                    this.cursor = moveCursor(this.cursor, 2);
                }
                // After a choice it keeps state 2; otherwise only the right soft key leaves, and
                // keys are cleared every frame.
                leaveOnKey();
                break;
        }
    }

    /** Any confirming or leaving key returns to the map. */
    private static void leaveOnKey() {
        // The right soft key leaves too.
        if (firePressed || softKeyLeft || softKeyRight) {
            state = 2;
        }
        clearKeys();
    }

    /** UP and DOWN (upPressed, downPressed) move a list cursor, wrapping. */
    private static int moveCursor(int at, int count) {
        // With 5 items, UP from 0 gives 4 and DOWN from 4 gives 0; UP wins when both are set.
        if (upPressed) {
            return (at + count - 1) % count;
        }
        return downPressed ? (at + 1) % count : at;
    }

    private void updateSystemMenu() {
        // Right soft closes the menu whichever item is chosen.
        if (softKeyRight) {
            state = 2;
        } else if (firePressed || softKeyLeft) {
            switch (this.cursor) {
                case 0:
                    state = 2;
                    break;
                case 1:
                    // Saving keeps the system menu open.
                    save();
                    break;
                case 2:
                    // Help opens the main menu at its state 5.
                    GraphicsUtil.resetScroll();
                    this.mainMenu.setState(5);
                    state = 1;
                    break;
                case 3:
                    Audio.getInstance().setEnabled(!Audio.getInstance().isEnabled());
                    break;
                case 4:
                    // Returns to the main menu without saving.
                    this.mainMenu.loadResources();
                    state = 1;
                    break;
            }
        } else {
            this.cursor = moveCursor(this.cursor, SYSTEM_ITEMS.length);
        }
        clearKeys();
    }

    /** Pages: 0 status, 1 items, 2 skills, 3 quests; the left soft key turns the page. */
    private void updateAttributes() {
        Hero h = this.hero;
        // Left soft turns the page 0, 1, 2, 3, 0 and stays; right soft goes back to the map at
        // page 0. Both reset the cursor and menus, and select the current quest (-1) when there is
        // one, else the first listed.
        if (softKeyRight || softKeyLeft) {
            this.page = softKeyLeft ? (this.page + 1) % PAGES.length : 0;
            state = softKeyLeft ? 6 : 2;
            this.cursor = 0;
            h.resetMenu();
            h.questIndex = h.currentQuest == null ? 0 : -1;
            GraphicsUtil.resetScroll();
            clearKeys();
            return;
        }
        switch (this.page) {
            case 0:
                // A point is spent only while levelUps is above 0: cursor 0 strength, 1 vitality,
                // any other intellect.
                if (firePressed && h.levelUps > 0) {
                    h.levelUps--;
                    if (this.cursor == 0) {
                        h.strength++;
                    } else if (this.cursor == 1) {
                        h.vitality++;
                    } else {
                        h.intellect++;
                    }
                    h.updateStats();
                }
                // The cursor still moves in the frame a point is spent.
                this.cursor = moveCursor(this.cursor, 3);
                clearKeys();
                break;
            case 1:
                h.updateInventory();
                break;
            case 2:
                // selectedSlot is row * 4 + column over 12 skills; the row picks the stone kind.
                int slot = h.selectedSlot;
                if (firePressed) {
                    int row = slot >> 2;
                    // Slot 11 is in row 2 and costs 8 per level: with 5 stones of kind 2, dialog
                    // 21 opens instead.
                    if (h.stoneCounts[row] < GameConfig.weaponCosts[slot]) {
                        openMenu(19 + row);
                    } else {
                        h.stoneCounts[row] -= GameConfig.weaponCosts[slot];
                        h.skills[slot].setLevel(h.skills[slot].getLevel() + 1);
                    }
                } else if (leftPressed || rightPressed) {
                    // Left and right wrap inside the row: slot 4 left gives 4 | 7 % 4 = 7, slot 7
                    // right gives 4 | 8 % 4 = 4.
                    h.selectedSlot = (slot & ~3) | (slot + (leftPressed ? 3 : 1)) % 4;
                } else {
                    // Up and down wrap the row and keep the column: slot 1 up gives row 2, so 8 |
                    // 1 = 9.
                    h.selectedSlot = moveCursor(slot >> 2, 3) << 2 | slot % 4;
                }
                // A new slot restarts the description's scroll.
                if (slot != h.selectedSlot) {
                    GraphicsUtil.resetScroll();
                }
                clearKeys();
                break;
            case 3:
                h.updateQuestMenu();
                break;
        }
    }

    private void updateMenu() {
        // The dialog stays open until fire, 5 or a soft key.
        if (!firePressed && !softKeyLeft && !softKeyRight) {
            return;
        }
        // Right soft means no; fire, 5 or left soft means yes.
        boolean yes = !softKeyRight;
        int id = menu;
        // The dialog closes and keys clear before its action, so loadGame and loadMap start with
        // no key down.
        menu = 0;
        clearKeys();
        switch (id) {
            // For 13 and 18, no returns to the main menu; 13 yes reloads the save (a failed read
            // starts a new game), 18 yes heals the hero and reloads the current map.
            case 13:
            case 18:
                if (!yes) {
                    this.mainMenu.loadResources();
                    state = 1;
                } else if (id == 13) {
                    hasSave = true;
                    loadGame();
                } else {
                    this.hero.recover();
                    this.map.loadMap(this.map.currentMap);
                }
                break;
            // Either answer moves counter 3 on and ends the tutorial.
            case 14:
                progress[3]++;
                tutorialMode = false;
                break;
            case 22:
                // The box is taken from inventoryIndex before resetMenu.
                Item box = (Item)this.hero.inventory.elementAt(this.hero.inventoryIndex);
                this.hero.resetMenu();
                if (yes) {
                    box.setCount(box.getCount() - 1);
                    // The last box leaves the inventory.
                    if (box.getCount() == 0) {
                        this.hero.inventory.removeElement(box);
                    }
                    int kind = 27 + GraphicsUtil.randomInt(45, true);
                    this.hero.addItem(new Item(kind), 1);
                    showMessage("获得" + GameConfig.itemTexts[kind][0]);
                }
                break;
        }
    }

    private int pageChars() {
        // Three lines of charsPerLine (10), so 30 characters.
        return GameConfig.charsPerLine * 3;
    }

    protected final void paint(Graphics g) {
        // Clips to the whole 128x160 screen.
        g.setClip(0, 0, 128, 160);
        // Black for the fills below.
        g.setColor(0);
        switch (state) {
            case 0:
                this.splash.paint(g);
                break;
            case 1:
                g.fillRect(0, 0, 128, 160);
                this.mainMenu.paint(g);
                break;
            case 2:
                paintMap(g);
                break;
            case 6:
                paintAttributes(g);
                break;
            case 7:
                g.fillRect(0, 0, 128, 160);
                // The label is rebuilt each frame from the sound flag.
                SYSTEM_ITEMS[3] = Audio.getInstance().isEnabled() ? "音效：开" : "音效：关";
                paintList(g, SYSTEM_ITEMS);
                break;
            case 9:
                this.shopPanel.paint(g, this.itemIcons);
                break;
            case 11:
                GraphicsUtil.drawPanel(g, 0, 0, 128, 160);
                GraphicsUtil.drawWrappedText(g, TASK[0], GameConfig.charsPerLine, 20);
                GraphicsUtil.drawWrappedText(g, TASK[1], GameConfig.charsPerLine, 50);
                GraphicsUtil.drawButtons(g);
                break;
            case 16:
                this.itemShop.paint(g, this.itemIcons);
                break;
            case 22:
                g.fillRect(0, 0, 128, 160);
                // The two dock maps, in DOCKS order, so the cursor matches the dock index.
                paintList(g, new String[] {GameConfig.mapNames[DOCKS[0]], GameConfig.mapNames[DOCKS[2]]});
                GraphicsUtil.drawButtons(g);
                break;
        }
        // One overlay a frame: the dialog first, then a dialogue page, then a message, which the
        // splash never shows.
        if (menu != 0) {
            GraphicsUtil.drawDialog(g, menuTexts[menu], 60);
            GraphicsUtil.drawButtons(g);
        } else if (scriptActive) {
            int start = this.scriptPage * pageChars();
            // Page 1 of a 45-character text shows characters 30..44.
            drawBottomDialog(g, this.script.substring(start, Math.min(this.script.length(), start + pageChars())));
        } else if (messageTimer > 0 && state != 0) {
            drawBottomDialog(g, message);
        }
        if (popupTimer > 0) {
            // Four characters give width 4 * 12 + 8 = 56 and x = (128 - 56) >> 1 = 36; as
            // popupTimer falls from 12, y goes from 28 to 39.
            int width = popup.length() * GameConfig.charWidth + 8;
            GraphicsUtil.drawPanel(g, 128 - width >> 1, 40 - popupTimer, width, GameConfig.lineHeight + 8);
            GraphicsUtil.drawColoredText(g, popup, (128 - width >> 1) + 4, 44 - popupTimer, 16768815, 0);
        }
    }

    /** One panel a line, the chosen one outlined. */
    private void paintList(Graphics g, String[] items) {
        // Rows are 26 pixels high with 4 between, so row i starts at y 10 + 30 * i.
        int height = GameConfig.lineHeight + 10;
        for (int i = 0; i < items.length; i++) {
            GraphicsUtil.drawPanel(g, 14, 10 + i * (height + 4), 100, height);
            GraphicsUtil.drawColoredText(g, items[i], 20, 15 + i * (height + 4), 16768815, 0);
        }
        g.setColor(-1);
        // The chosen row is outlined in white, one pixel outside its panel.
        g.drawRect(13, 9 + this.cursor * (height + 4), 101, height + 1);
    }

    private void paintAttributes(Graphics g) {
        Hero h = this.hero;
        GraphicsUtil.drawPanel(g, 0, 0, 128, 160);
        for (int i = 0; i < PAGES.length; i++) {
            // Tabs sit 31 pixels apart; the current one is drawn in white.
            GraphicsUtil.drawColoredText(g, PAGES[i], 4 + i * 31, 3, i == this.page ? -1 : 0, 0);
        }
        switch (this.page) {
            case 0:
                String[] lines = {h.heroName + " Lv" + h.level, "生命 " + h.hp + "/" + h.maxHp, "魔力 " + h.mp + "/" + h.maxMp,
                    "攻击 " + h.baseAttack + " 防御 " + h.defense, "经验 " + (h.expToNext - h.expGained) + " 金 " + h.gold,
                    "力量 " + h.strength, "体质 " + h.vitality, "智力 " + h.intellect, "可分配点数 " + h.levelUps};
                for (int i = 0; i < lines.length; i++) {
                    GraphicsUtil.drawColoredText(g, lines[i], 6, 18 + i * 15, i > 4 && i - 5 == this.cursor ? -1 : 0, 0);
                }
                break;
            case 1:
                h.drawInventory(g, this.itemIcons, (byte)0);
                break;
            case 2:
                h.drawSkillGrid(g, this.skillIcons);
                // Slot 6 is column 2, row 1, so the box is at (78, 39).
                Hero.drawSelectionBox(g, 40 + h.selectedSlot % 4 * 19, 20 + (h.selectedSlot >> 2) * 19, 0);
                break;
            case 3:
                if (h.currentQuest != null) {
                    GraphicsUtil.drawColoredText(g, h.currentQuest.getTitle(), 6, 20, h.questIndex == -1 ? -1 : 0, 0);
                    GraphicsUtil.drawScrollingText(g, h.currentQuest.getDescription(), GameConfig.shopCharsPerLine, 38, 2);
                }
                for (int i = 0; i < h.quests.size(); i++) {
                    // Progress is shown clamped to 0..20.
                    String title = ((Quest)h.quests.elementAt(i)).getTitle() + " " + Math.max(0, Math.min(20, h.questProgress)) + "/20";
                    GraphicsUtil.drawColoredText(g, title, 6, 76 + i * 16, h.questIndex == i ? -1 : 0, 0);
                }
                if (h.actionMenuOpen && h.questIndex >= 0) {
                    GraphicsUtil.drawDialog(g, h.confirmOpen ? "确认　取消" : "返回　放弃", 120);
                    g.setColor(-1);
                    // Outlines the chosen button: cursor 1 puts it at x 68.
                    g.drawRect(32 + (h.confirmOpen ? h.confirmCursor : h.menuCursor) * 36, 118, 28, 18);
                }
                break;
        }
        GraphicsUtil.drawButtons(g);
    }

    private static void drawBottomDialog(Graphics g, String text) {
        // The dialog rises one line per 10 characters: 25 characters give 3 lines, 48 pixels, so y
        // 109; a full 30-character page reserves 4 lines.
        GraphicsUtil.drawDialog(g, text, 157 - (text.length() / GameConfig.charsPerLine + 1) * GameConfig.lineHeight);
    }

    private void paintMap(Graphics g) {
        LoadingScreen loading = LoadingScreen.getInstance();
        // While loading, or with no map yet, draws only the progress on black.
        if (loading.isLoaded() || this.map == null) {
            g.fillRect(0, 0, 128, 160);
            loading.drawProgress(g, 0);
            if (!loading.isLoaded()) {
                clearKeys();
            }
            return;
        }
        // A dialog is drawn over a black screen instead of the map.
        if (menu != 0) {
            g.fillRect(0, 0, 128, 160);
            return;
        }
        this.map.paint(g, this.skillIcons);
        // The HUD is hidden during the tutorial.
        if (!tutorialMode) {
            drawHud(g);
        }
    }

    /** hp and mp bars, the quick-bar items of keys 1 and 3, and the cooldowns of 7, 9, * and #. */
    private void drawHud(Graphics g) {
        Hero h = this.hero;
        // The HUD goes to the top only when the hero is low on the map.
        int y = awayFromTop && !awayFromBottom ? 0 : 140;
        GraphicsUtil.drawPanel(g, 0, y, 128, 20);
        g.setColor(0xFF0000);
        // Bars are 40 pixels at full: 300 of 1200 hp draws 10 pixels.
        g.fillRect(5, y + 5, 40 * h.hp / h.maxHp, 4);
        g.setColor(0x3366FF);
        g.fillRect(5, y + 11, 40 * h.mp / h.maxMp, 4);
        for (int i = 0; i < 2; i++) {
            // equipped[4] is drawn at x 48 and equipped[3] at x 66, each with its count.
            Item item = h.equipped[4 - i];
            if (item != null) {
                item.drawIcon(g, this.itemIcons[GraphicsUtil.iconIndexOf(item.kind)], 48 + i * 18, y + 2, false);
                GraphicsUtil.drawScore(g, item.getCount(), 64 + i * 18, y + 3);
            }
        }
        // Skills 8, 9, 7, 6 are the 7, 9, * and # burst skills, in that column order.
        int[] skills = {8, 9, 7, 6};
        for (int i = 0; i < 4; i++) {
            int timer = h.getSpellTimer(skills[i]);
            g.setColor(timer > 0 ? 0x666666 : 0x66FF33);
            // Each column grows up from y + 16 by 15 - timer: timer 0 is a full green bar, timer
            // 10 a grey bar 5 pixels high.
            g.fillRect(86 + i * 9, y + 16 - (15 - timer), 6, 15 - timer);
        }
        if (h.getBuffTimer() > 0) {
            g.setColor(0xFFDF2F);
            // One pixel of buff bar per 6 timer units, at most 36.
            g.fillRect(86, y + 17, Math.min(36, h.getBuffTimer() / 6), 2);
        }
    }
}
