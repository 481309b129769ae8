/*
 * Models the player character: its stats, skills, inventory, quests and save record, and how it
 * behaves on each update. The game loop calls updateFrame once per update, and it reads and clears
 * the static key flags on GameView. In tutorial mode a scripted step chosen by GameView.progress
 * runs first, followed by a reduced state machine; otherwise a full one handles attacks, charged
 * spells, skill keys, walking with view scrolling, collision and step-back. The state byte and
 * frameOffset together select the animation frame: setState seeds frameOffset for each state, and
 * hitCreatures and buildSkillBox turn the current state into damage against the creatures list.
 * paint draws the sprite and counts down the buff, damage-number and flash timers; the menu
 * methods drive the inventory and task screens through a shared set of cursor fields; saveGame and
 * loadGame write and read one record of the "bx" record store in the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Hero extends Creature
{ 
  /**
   * Set to 8 by receiveHit when the hero survives a hit and counted down once per paint. Each
   * value from 8 to 1 places the floating damage number at a different offset, so the number rises
   * and falls over eight paints.
   */
  private int hitEffectTimer;
  
  /**
   * Hp actually removed by the last hit, capped at the hp that was left, so the number paint shows
   * never exceeds what the hero had.
   */
  private int damageTaken;
  
  /**
   * Pixels moved per walking update. updateFrame puts it back to 6 on every update that reaches
   * its end with no freeze timer running, so a lower value lasts only while that timer runs.
   */
  private int moveStep = 6;
  
  /**
   * Raised one at a time by levelUp, up to 99; expForLevel(level + 1) gives the experience needed
   * for the next one.
   */
  public int level;
  
  /**
   * Mana cap, 350 plus 25 per intellect point, at most 99999; see updateStats.
   */
  public int maxMp;
  
  /**
   * Current mana, kept between 0 and maxMp by addMana. Skill keys and charged spells pay their
   * price from it before they act.
   */
  public int mp;
  
  /**
   * Power of normal attacks and of the tutorial dragon shots, 80 plus 10 per strength point.
   */
  public int baseAttack;
  
  /**
   * Intellect-based power that scales the skills: hitCreatures multiplies it by the skill level,
   * and the orbs, the dragons and the state 7 burst build their damage from it. It is 10 plus 3
   * per intellect point.
   */
  private int attackPower;
  
  /**
   * Total defense, recomputed as 7 + vitality + equipDefense whenever updateStats or
   * adjustEquipment runs. receiveHit subtracts it from the attacker's power.
   */
  int defense;
  
  /**
   * Sum of the defense bonuses of the equipped items. adjustEquipment keeps it up to date one item
   * at a time and floors it at 0; receiveHit also uses it in the second damage term.
   */
  private int equipDefense;
  
  /**
   * Hp bonus from equipped armor kinds 14 to 19. It is added and removed together with
   * equipDefense and floored at 0.
   */
  public int equipHp;
  
  public int vitality;
  
  public int strength;
  
  public int spirit;
  
  public int intellect;
  
  /**
   * Experience needed for the next level. It is not saved: it is recomputed from expForLevel
   * whenever the level changes or a save is loaded.
   */
  public int expToNext;
  
  /**
   * Experience toward the next level. levelUp acts only when it equals expToNext, and then resets
   * it to 0.
   */
  public int expGained;
  
  /**
   * Gold, kept within 0 to 99999 by addGold.
   */
  public int gold;
  
  public String heroName = "罗杰";
  
  /**
   * Counts of the three stone kinds, indexed like elementNames. Pickups and task rewards cap each
   * count at 999.
   */
  public int[] stoneCounts;
  
  public int spare;
  
  /**
   * Stone names indexed by stone kind 0 to 2. They are used for pickup popups, the cap message and
   * the totals under the skill grid.
   */
  private String[] elementNames = {
     "神石", "魔石", "暗石" };
  
  /**
   * Number of levels gained, counted by levelUp and kept in the save record.
   */
  public int levelUps;
  
  /**
   * Index of the skill highlighted in drawSkillGrid, whose icon, name and description are drawn at
   * the bottom of the screen.
   */
  public int selectedSlot;
  
  /**
   * Which charged spell holding fire prepares: 0 uses skill 4 and ends in state 12, 1 uses skill 5
   * and ends in state 13, and 2 uses skill 11 and ends in state 7.
   */
  public int activeSpell;
  
  /**
   * Twelve skill slots; slot i is built as new Weapon(i), and only their levels, prices and names
   * are read here. Slot 0 gives the dodge chance, 2 faster charging, 3 faster cooldowns, 4, 5 and
   * 11 the charged spells, 6 the attack buff, 7 the orbs, 8 the touch skill, 9 the 9-key dragons
   * and 10 the reach of the normal attack.
   */
  public Weapon[] skills;
  
  /**
   * Queue of board tasks. Only element 0 is read for the target kind, removed when the board pays
   * its reward, and written to the save record.
   */
  public Vector quests;
  
  /**
   * Cursor of the task screen. When a story quest exists, -1 selects it; 0 and up select queued
   * tasks.
   */
  public int questIndex;
  
  /**
   * Items held, one entry per addItem call. The grid and isInventoryFull treat 30 entries as the
   * limit.
   */
  public Vector inventory;
  
  /**
   * Cursor over the 30-cell inventory grid, from 0 to 29. It may rest on an empty cell past the
   * last item, so the action menu opens only when the cursor is below the inventory size.
   */
  public int inventoryIndex;
  
  /**
   * Five equipment slots, chosen by Item.getSlotType. Slots 3 and 4 hold the consumables used by
   * the two item keys; drawInventory shows slots 0 to 2 in one column and slots 4 and 3 in a
   * second.
   */
  public Item[] equipped;
  
  /**
   * The story quest. Its type decides which script a sign runs, and it is saved separately from
   * the board tasks.
   */
  public Quest currentQuest;
  
  /**
   * Shared body box, rebuilt by getBox on every call.
   */
  private Rect bodyBox;
  
  /**
   * Shared attack box, rebuilt by buildSkillBox.
   */
  private Rect skillBox;
  
  /**
   * A 128 by 160 box, the view size the scroll clamps assume. It is moved to the scroll position
   * so the two screen-wide spells reach everything on screen, and its type tells hitCreatures
   * which status to apply.
   */
  private Rect magicBox;
  
  /**
   * Image for dragon shots; stronger versions use recolored copies of it.
   */
  private Image dragonImage;
  
  /**
   * Image of the star-key orbs; it is recolored when two or more orbs are made.
   */
  public Image orbImage;
  
  public Image actionImage;
  
  /**
   * Owning view, used to run scripts and to supply the chest item image.
   */
  private GameView game;
  
  /**
   * Progress of the board task: -1 means no task is taken, and the board pays the reward once it
   * reaches 20.
   */
  public int questProgress = -1;
  
  /**
   * Board tasks already rewarded. It chooses the next reward, and the board offers nothing once it
   * exceeds 4.
   */
  private int completedTasks;
  
  /**
   * Cooldowns, in updates, of the touch, 9-key, star and # skills. Each is set to 15 on use and
   * counted down by updateSpells; getSpellTimer exposes them.
   */
  private int spellTimer8;
  
  private int spellTimer9;
  
  private int spellTimer7;
  
  private int spellTimer6;
  
  /**
   * Remaining length of the # skill attack buff, counted down once per paint. While it is
   * positive, hitCreatures raises the power of normal attacks.
   */
  private int buffTimer;
  
  /**
   * Created on the first call to getWeaponBox and reused after that.
   */
  private Rect weaponBox = null;
  
  /**
   * Fire presses chained without an idle update in between. The third press switches to the state
   * 14 flurry, which spends one count per hit.
   */
  private int comboCount;
  
  /**
   * Updates that fire has been held. Past 10 the price is paid and the hero enters state 3; past
   * 20 the spell is released. Once it is above 3, paint draws it as a bar.
   */
  private int chargeTimer;
  
  /**
   * Byte counter that tutorial steps use to wait a number of updates; depending on the step it
   * counts up or down.
   */
  public byte scriptCounter;
  
  /**
   * Set to 1 when the trial quest is given. While it is nonzero, the first stone picked up starts
   * a scripted sequence instead of a popup. It is saved as one byte.
   */
  public byte questFlag;
  
  /**
   * Updates left in the hit stun of state 4.
   */
  private int stunTimer;
  
  /**
   * One-character row labels drawn beside the skill grid.
   */
  private String[] elementLabels = {
     "神", "魔", "暗" };
  
  /**
   * True while the action menu of the selected inventory item or task is open. The inventory and
   * task screens share this field and the three below it, and resetMenu clears all four.
   */
  boolean actionMenuOpen;
  
  /**
   * Row of the action menu: 0 to 2 for ordinary items, 0 to 1 for the chest item and for tasks.
   */
  byte menuCursor;
  
  boolean confirmOpen;
  
  /**
   * Row of the yes/no confirmation: 0 confirms, 1 cancels.
   */
  byte confirmCursor;
  
  /**
   * Action menu labels for ordinary items; updateInventory maps row 0 to equip, row 1 to back and
   * row 2 to sell.
   */
  private String[] equipMenuItems = {
     "装　备", "返　回", "卖　出" };
  
  /**
   * Action menu labels for item kind 9; row 0 opens menu 22 and row 1 goes back.
   */
  private String[] itemMenuItems = {
     "开　启", "返　回" };
  
  /**
   * Counted down in paint; while positive, odd animation frames draw the first 14-pixel cell of a
   * strip above the head. The left counterpart is checked only when this one is 0, and it draws
   * the second cell.
   */
  private int rightHitFlash;
  
  private int leftHitFlash;
  
  public final int getCompletedTasks() {
    return this.completedTasks;
  }
  
  /**
   * The task board queues a task in quests[0] whose type is its target kind; a kill counts when
   * the creature kind is that plus 32. With no task no kind can match.
   */
  public final int getTargetKind() {
    return (this.quests.size() > 0) ? ((Quest)this.quests.elementAt(0)).getType() : Integer.MIN_VALUE;
  }
  
  /**
   * The kind numbers match skill slots: 6 is the # skill, 7 the * skill, 8 the touch skill and 9
   * the 9-key skill. Any other kind reads 0.
   */
  public final int getSpellTimer(int kind) {
    switch (kind)
    { case 6:
        return this.spellTimer6;
      
      case 7:
        return this.spellTimer7;
      
      case 8:
        return this.spellTimer8;
      
      case 9:
        return this.spellTimer9;
      } 
    return 0;
  }
  
  /**
   * Recomputes the derived stats from the attributes and clips each to its cap; spirit takes no
   * part. Example: strength 5, vitality 4 and intellect 2 give baseAttack 130, defense 11 +
   * equipDefense, maxHp 450, attackPower 16 and maxMp 400. Hp and mp are cut down to the new
   * maxima but never raised.
   */
  public final void updateStats() {
    this.baseAttack = 80 + 10 * this.strength;
    if (this.baseAttack > 9999)
      this.baseAttack = 9999; 
    this.defense = 7 + this.vitality + this.equipDefense;
    if (this.defense > 9999)
      this.defense = 9999; 
    this.maxHp = 350 + this.vitality * 25;
    if (this.maxHp > 99999)
      this.maxHp = 99999; 
    if (this.hp > this.maxHp)
      this.hp = this.maxHp; 
    this.attackPower = 10 + this.intellect * 3;
    if (this.attackPower > 9999)
      this.attackPower = 9999; 
    this.maxMp = 350 + this.intellect * 25;
    if (this.maxMp > 99999)
      this.maxMp = 99999; 
    if (this.mp > this.maxMp)
      this.mp = this.maxMp; 
  }
  
  /**
   * Sets level 1 starting values, then loadGame overwrites them when a save exists. The skills,
   * the inventory, the equipped slots and stoneCounts must be created before that call, because
   * loadGame fills them in place.
   */
  public Hero(String name, Image image, GameView game) {
    super(name, image);
    this.game = game;
    this.actionImage = image;
    boxW = 20;
    this.boxH = 32;
    this.level = 1;
    this.hp = 350;
    this.maxHp = 350;
    this.mp = 350;
    this.maxMp = 350;
    this.baseAttack = 80;
    this.attackPower = 10;
    this.defense = 7;
    // Level 2 needs 100 + 2*2*2 = 108 experience.
    this.expToNext = expForLevel(this.level + 1);
    this.expGained = 0;
    this.strength = 0;
    this.vitality = 0;
    this.spirit = 0;
    this.intellect = 0;
    this.gold = 0;
    this.stoneCounts = new int[3];
    setState((byte)0);
    setVisible(true);
    this.equipped = new Item[5];
    this.inventory = new Vector(30);
    this.skills = new Weapon[12];
    for (byte i = 0; i < this.skills.length; i++)
      this.skills[i] = new Weapon(i); 
    this.quests = new Vector(7);
    this.bodyBox = new Rect(20, 12, -1);
    this.skillBox = new Rect(20, 16, -1);
    this.magicBox = new Rect(0, 0, 128, 160, -2);
    if (this.dragonImage == null) {
      this.dragonImage = GraphicsUtil.loadImage("/hero/feilong");
      this.orbImage = GraphicsUtil.loadImage("/hero/qiu");
    } 
    loadGame(GameView.hasSave);
  }
  
  /**
   * A 16 by 12 box over the lower part of the 32-pixel sprite, from posY+20 to posY+32, so
   * collisions use the feet rather than the whole body. The same Rect is returned on each call, so
   * a caller must use it before calling again.
   */
  public final Rect getBox() {
    this.bodyBox.setX(this.posX - 1);
    this.bodyBox.setY(this.posY + 20);
    this.bodyBox.setHeight(12);
    this.bodyBox.setWidth(16);
    return this.bodyBox;
  }
  
  /**
   * A 28 by 32 box covering the whole sprite, starting at posX-6. The Rect is reused across calls.
   */
  public final Rect getWeaponBox() {
    if (this.weaponBox == null)
      this.weaponBox = new Rect(0, 0, 28, 32, 0); 
    this.weaponBox.setX(this.posX - 6);
    this.weaponBox.setY(this.posY);
    return this.weaponBox;
  }
  
  /**
   * Collects each drop whose hitbox overlaps the body box, using the drop's getMirrored value as
   * its kind. Kind 0 adds getFrame() gold, kind 9 adds one chest item, and other kinds add one
   * stone. A stone count already at 999 shows the cap message and returns, so that drop and all
   * later ones stay in the list.
   */
  public final void collectPickups(Vector pickups) {
    if (pickups.size() > 0)
      for (int i = 0; i < pickups.size(); i++) {
        AnimatedEffect drop = (AnimatedEffect)pickups.elementAt(i);
        if (getBox().intersects(drop.getHitbox())) {
          int kind;
          switch (kind = drop.getMirrored()) { case 0:
              int amount = drop.getFrame();
              // For gold drops, the frame value doubles as the amount.
              addGold(amount);
              GameView.showPopup("金+" + amount);
              break;
            case 9:
              GameView.showPopup("秘宝箱+1");
              addItem(new Item(9), 1);
              break;
            default:
              // Stone kinds 1 to 3 are stored at indexes 0 to 2.
              this.stoneCounts[kind - 1] = this.stoneCounts[kind - 1] + 1;
              if (this.stoneCounts[kind - 1] > 999) {
                this.stoneCounts[kind - 1] = 999;
                GameView.showMessage(this.elementNames[kind - 1] + "达到上限"); return;
              } 
              // The first stone collected while questFlag is set starts a scripted sequence
              // instead of the popup. This also removes the pickup and returns.
              if (this.stoneCounts[0] == 1 && this.questFlag != 0) {
                GameView.tutorialMode = true;
                this.questFlag = 0;
                GameView.progress[2] = 2;
                pickups.removeElementAt(i); return;
              } 
              GameView.showPopup(this.elementNames[kind - 1] + "+1"); }
          pickups.removeElementAt(i);
        } 
      }  
  }
  
  /**
   * Consumable kinds 0 to 8 restore hp, mp or both through addHp and addMana, so the result is
   * clipped to the maxima. Example with maxHp 450: kind 1 heals 45, kind 2 heals 225, and kind 8
   * heals 112 plus a quarter of maxMp. Kinds outside 0 to 8 do nothing.
   */
  private void applyItemEffect(int kind) {
    switch (kind) { case 0:
        addHp(600);
        return;
      case 1:
        addHp(this.maxHp / 10);
        return;
      case 2:
        addHp(this.maxHp >> 1);
        return;
      case 3:
        addMana(500);
        return;
      case 4:
        addMana(this.maxMp / 10);
        return;
      case 5:
        addMana(this.maxMp >> 1);
        return;
      case 6:
        addHp(500);
        addMana(300);
        return;
      case 7:
        addHp(this.maxHp / 10);
        addMana(this.maxMp / 10);
        return;
      case 8:
        addHp(this.maxHp >> 2);
        addMana(this.maxMp >> 2);
        return; }
  
  }
  
  /**
   * Adds or removes one item kind's bonuses. Kinds above 26 change only equipDefense, by
   * defenseBonus[kind-27] (kind 29 uses entry 2); kinds 14 to 19 change equipDefense and equipHp
   * from the armor tables at kind-14; other kinds change nothing. Removal floors both sums at 0,
   * then defense is rebuilt with the updateStats formula. A removal must use the same kind that
   * was added, as updateInventory does when it swaps or sells.
   */
  private void adjustEquipment(int kind, boolean equip) {
    if (equip) {
      if (kind > 26) {
        this.equipDefense += GameConfig.defenseBonus[kind - 27];
      } else if (kind > 13 && kind < 20) {
        this.equipDefense += GameConfig.armorDefense[kind - 14];
        this.equipHp += GameConfig.armorHp[kind - 14];
      } 
    } else {
      if (kind > 26) {
        this.equipDefense -= GameConfig.defenseBonus[kind - 27];
      } else if (kind > 13 && kind < 20) {
        this.equipDefense -= GameConfig.armorDefense[kind - 14];
        this.equipHp -= GameConfig.armorHp[kind - 14];
      } 
      if (this.equipDefense < 0)
        this.equipDefense = 0; 
      if (this.equipHp < 0)
        this.equipHp = 0; 
    } 
    this.defense = 7 + this.vitality + this.equipDefense;
  }
  
  /**
   * Runs one update of the hero. In tutorial mode a script step may move the hero by setting key
   * flags, and a reduced state machine follows with no map clamping, scrolling or collision.
   * Otherwise updateSpells runs first, and then the full state machine handles input, movement,
   * collision and attacks. Both paths end in the freeze check unless a state returns early. The
   * hero parameter is used only to place the hero on a newly loaded map.
   */
  public final void updateFrame(Hero hero, MapScene map, Vector creatures, Vector effects, Vector projectiles, TileMap tiles, Vector sprites, Vector pickups, Vector signs, Vector npcs) {
    if (!isVisible())
      return; 
    // Scroll values are read before any move; the step-back code compares these start-of-update
    // values with the map edges.
    int scrollX = map.getScrollX();
    int scrollY = map.getScrollY();
    int mapWidth = map.getPixelWidth();
    int mapHeight = map.getPixelHeight();
    if (GameView.tutorialMode) {
      // Tutorial scripts drive the hero directly.
      scripted: {
        // Steps in progress[3] take priority. progress[0] steps run only when progress[3] and
        // progress[1] are both 0 or less. Leaving the labeled block goes straight to the state
        // switch below, where the key flags set here move the hero.
        if (GameView.progress[3] > 0) {
          switch (GameView.progress[3]) {
            case 2:
              resetTimer(0);
              GameView.progress[3]++;
              break;
            case 3:
              // Starts a pan on every update of this step; nothing here advances the step.
              map.startPan(7, 1, 7, 11);
              break;
            case 4:
              // Walks the hero down by holding the down flag until posY passes 176, then releases
              // the flag.
              if (!GameView.scriptActive) {
                this.direction = 1;
                GameView.downPressed = true;
                if (this.posY > 176) {
                  GameView.downPressed = false;
                  GameView.progress[3]++;
                } 
              } 
              break;
            case 5:
              this.direction = 3;
              resetTimer(0);
              GameView.progress[3]++;
              break;
            case 7:
              // Holds right until posX drops below 80. This works because the walking code below
              // handles step 7 as a special case.
              GameView.rightPressed = true;
              if (this.posX < 80)
                GameView.progress[3]++; 
              break;
            case 9:
              if (!GameView.scriptActive) {
                // With battleLocked set, a defeat opens menu 18 instead of menu 13, and chests do
                // not open.
                GameView.battleLocked = true;
                GameView.openMenu(14);
              } 
              break;
            case 11:
              if (!GameView.scriptActive)
                GameView.tutorialMode = false; 
              break;
          } 
        } else if (GameView.progress[1] <= 0) {
          // Most steps end with break scripted. Steps 26 and 27 use a plain break, which also runs
          // the skill reset after the switch.
          switch (GameView.progress[0]) {
            case 5:
              // Holds up until posY drops below 112.
              if (!GameView.scriptActive)
                GameView.upPressed = true; 
              if (this.posY < 112) {
                GameView.progress[0]++;
                GameView.upPressed = false;
              } 
              break scripted;
            case 6:
              if (this.posY < 112) {
                GameView.upPressed = false;
                GameView.showMessage("\u8bf7\u63095\u952e\u4f7f\u7528\u666e\u901a\u653b\u51fb\u3002");
                GameView.progress[0]++;
              } 
              break scripted;
            case 7:
              // Waits for fire, then starts one normal attack.
              if (GameView.firePressed) {
                GameView.clearMessages();
                setState((byte)2);
                GameView.progress[0]++;
              } 
              break scripted;
            case 8:
              // Only counts updates; this code does not advance the step.
              this.scriptCounter++;
              break scripted;
            case 11:
              if (!GameView.scriptActive)
                GameView.downPressed = true; 
              if (this.posY > 160) {
                GameView.progress[0]++;
                GameView.downPressed = false;
                this.direction = 0;
              } 
              break scripted;
            case 13:
              // Revives the creatures and puts kinds 0 to 4 at fixed spots in a row for the
              // practice fight; other kinds keep their positions. Step 19 repeats this setup.
              for (int i = 0; i < creatures.size(); i++) {
                Creature creature = (Creature)creatures.elementAt(i);
                creature.setVisible(true);
                creature.setState((byte)0);
                switch (creature.getKind()) {
                  case 0:
                    creature.setPosition(64, 112);
                    creature.setAttackFrame(5);
                    break;
                  case 1:
                    creature.setPosition(96, 112);
                    creature.setAttackFrame(5);
                    break;
                  case 2:
                    creature.setPosition(112, 128);
                    creature.setAttackFrame(5);
                    break;
                  case 3:
                    creature.setPosition(128, 112);
                    creature.setAttackFrame(5);
                    break;
                  case 4:
                    creature.setPosition(160, 112);
                    creature.setAttackFrame(5);
                    break;
                } 
              } 
              GameView.progress[0]++;
              break scripted;
            case 16:
              if (GameView.key9Pressed) {
                GameView.clearMessages();
                GameView.progress[0]++;
                // The 9 key fires four dragons upward at baseAttack power, two straight ahead and
                // two angled outward, without paying mana.
                projectiles.addElement(new Projectile(this.dragonImage, this.posX - 20, this.posY - 16, 0, -4, this.baseAttack, 5, 15));
                projectiles.addElement(new Projectile(this.dragonImage, this.posX + 4, this.posY - 16, 0, -4, this.baseAttack, 5, 15));
                projectiles.addElement(new Projectile(this.dragonImage, this.posX - 28, this.posY - 16, -2, -4, this.baseAttack, 5, 15));
                projectiles.addElement(new Projectile(this.dragonImage, this.posX + 12, this.posY - 16, 2, -4, this.baseAttack, 5, 15));
              } 
              break scripted;
            case 19:
              // Same setup as step 13, for the second round.
              for (int i = 0; i < creatures.size(); i++) {
                Creature creature = (Creature)creatures.elementAt(i);
                creature.setVisible(true);
                creature.setState((byte)0);
                switch (creature.getKind()) {
                  case 0:
                    creature.setPosition(64, 112);
                    creature.setAttackFrame(5);
                    break;
                  case 1:
                    creature.setPosition(96, 112);
                    creature.setAttackFrame(5);
                    break;
                  case 2:
                    creature.setPosition(112, 128);
                    creature.setAttackFrame(5);
                    break;
                  case 3:
                    creature.setPosition(128, 112);
                    creature.setAttackFrame(5);
                    break;
                  case 4:
                    creature.setPosition(160, 112);
                    creature.setAttackFrame(5);
                    break;
                } 
              } 
              GameView.progress[0]++;
              break scripted;
            case 22:
            case 23:
              // Each 0 press moves the charged spell forward by one. Only the first of the two
              // presses shows the follow-up message.
              if (GameView.key0Pressed) {
                GameView.clearMessages();
                GameView.key0Pressed = false;
                if (GameView.progress[0] == 22)
                  GameView.showMessage("\u5207\u6362\u6210\u529f,\u7ee7\u7eed\u63090\u952e\u5207\u6362"); 
                this.activeSpell++;
                GameView.progress[0]++;
              } 
              break scripted;
            case 25:
              // Lets the hero charge a spell for free: updateSpells runs as in normal play, and
              // mana is refilled on every update.
              updateSpells();
              if (this.mp < this.maxMp)
                this.mp = this.maxMp; 
              break scripted;
            case 26:
              // Waits until every creature has been removed.
              if (creatures.size() == 0)
                GameView.progress[0]++; 
              break;
            case 27:
              break;
            case 29:
              GameView.progress[0]++;
              break scripted;
            case 32:
              // Holds the stun state while counting up until the counter passes 6; step 33 then
              // counts back down below 0.
              this.state = 4;
              this.scriptCounter++;
              if (this.scriptCounter > 6)
                GameView.progress[0]++; 
              break scripted;
            case 33:
              if (this.scriptCounter >= 0)
                this.scriptCounter--; 
              if (this.scriptCounter < 0)
                GameView.progress[0]++; 
              break scripted;
            case 34:
              this.state = 0;
              this.direction = 1;
              if (!GameView.scriptActive)
                GameView.progress[0]++; 
              break scripted;
            case 36:
              this.state = 4;
              this.scriptCounter++;
              if (this.scriptCounter > 30)
                GameView.progress[0]++; 
              break scripted;
            case 37:
              this.state = 0;
              GameView.progress[0]++;
              break scripted;
            case 38:
              // Switches to map 8 with input disabled, places the hero at 4,13 and starts a pan
              // toward 8,13.
              this.state = 2;
              GameView.setControlsEnabled(false);
              map.loadMap(8);
              map.placeHero(hero, 4, 13);
              map.startPan(4, 13, 8, 13);
              GameView.progress[0]++;
              break scripted;
            case 41:
              if (!GameView.scriptActive) {
                resetTimer(0);
                this.direction = 3;
                // The counter delays the walk: right is held only once the counter drops below 0,
                // and it stays held until posX passes 144.
                this.scriptCounter--;
                if (this.scriptCounter < 0)
                  GameView.rightPressed = true; 
              } 
              if (this.posX > 144) {
                GameView.progress[0]++;
                GameView.rightPressed = false;
              } 
              break scripted;
            case 51:
              resetTimer(0);
              this.scriptCounter++;
              if (this.scriptCounter > 10)
                GameView.progress[0]++; 
              break scripted;
            case 52:
              // Moves the hero right by 4 per update, cycling its own frames, until posX passes
              // 160.
              this.frameOffset = (++this.frameOffset > 14) ? 11 : this.frameOffset;
              this.posX += 4;
              if (this.posX > 160)
                GameView.progress[0]++; 
              break scripted;
            case 57:
              if (!GameView.scriptActive) {
                resetTimer(0);
                this.scriptCounter--;
                // Faces right while the counter stays above 0, then faces left and moves on to the
                // next step.
                if (this.scriptCounter > 0) {
                  this.direction = 3;
                } else {
                  this.direction = 2;
                  GameView.progress[0]++;
                } 
              } 
              break scripted;
            case 77:
              // Waits for the right soft key, then turns audio on and switches the view to state
              // 6.
              if (GameView.rightSoftPressed) {
                GameView.rightSoftPressed = false;
                Audio.getInstance().setEnabled(true);
                GameView.state = 6;
                GameView.clearKeys();
                GameView.clearMessages();
                GameView.progress[0]++;
              } 
              break scripted;
            case 102:
              GameView.showMessage("\u83b7\u5f97\u65b0\u4efb\u52a1");
              // Gives the trial quest (type 0) and sets questFlag, so the first stone collected
              // starts a script.
              this.currentQuest = new Quest(0, "\u8bd5\u70bc\u4efb\u52a1", "\u524d\u5f80\u8bd5\u70bc\u6d1e\u7a9f\uff0c\u83b7\u5f97\u8bd5\u70bc\u4e4b\u8bc1\u3002");
              this.questFlag = 1;
              GameView.progress[0]++;
              break scripted;
            case 105:
              // Waits until the previous message has run out before showing the next one.
              if (GameView.messageTimer == 0) {
                GameView.showMessage("\u4efb\u52a1\u5b8c\u6210");
                GameView.progress[0]++;
              } 
              break scripted;
            case 106:
              GameView.tutorialMode = false;
              GameView.progress[0]++;
              break scripted;
            case 107:
              if (!GameView.scriptActive)
                GameView.upPressed = true; 
              if (this.posY < 176) {
                GameView.upPressed = false;
                GameView.progress[0]++;
              } 
              break scripted;
            case 110:
              if (!GameView.scriptActive) {
                resetTimer(0);
                this.scriptCounter++;
              } 
              if (this.scriptCounter > 10)
                GameView.progress[0]++; 
              break scripted;
            case 115:
              if (!GameView.scriptActive)
                this.scriptCounter--; 
              if (this.scriptCounter < 0)
                GameView.progress[0]++; 
              break scripted;
            case 131:
              this.direction = 2;
              break scripted;
            case 147:
              GameView.showMessage("\u83b7\u5f97\u65b0\u4efb\u52a1");
              // Gives the type 2 quest and leaves tutorial mode.
              this.currentQuest = new Quest(2, "\u72c2\u87d2\u68ee\u6797", "\u524d\u5f80\u72c2\u87d2\u68ee\u6797\u6df1\u5904\uff0c\u5bfb\u627e\u5fbd\u7ae0\u3002");
              GameView.tutorialMode = false;
              GameView.progress[0]++;
              break scripted;
            case 160:
              // Pans and holds right until posX passes 112; step 161 then holds up until posY
              // drops below 128.
              map.startPan(7, 15, 7, 8);
              GameView.rightPressed = true;
              if (this.posX > 112) {
                GameView.rightPressed = false;
                GameView.progress[0]++;
              } 
              break scripted;
            case 161:
              GameView.upPressed = true;
              if (this.posY < 128) {
                GameView.upPressed = false;
                GameView.progress[0]++;
              } 
              break scripted;
            case 170:
              this.direction = 0;
              break scripted;
            case 177:
              resetTimer(0);
              break scripted;
            default:
              break scripted;
          } 
          // Reached only from steps 26 and 27, and sets every skill level to 0 on each such
          // update.
          for (int i = 0; i < this.skills.length; i++)
            this.skills[i].setLevel(0); 
        } 
      } 
      // Reduced state machine for scripted play: walking has no bounds, scrolling or collision,
      // and attacks advance on every update.
      switch (this.state) {
        case 0:
          if (GameView.upPressed) {
            this.direction = 0;
            if (this.frameOffset > 4)
              this.frameOffset = 1; 
            this.frameOffset = (++this.frameOffset > 4) ? 1 : this.frameOffset;
            this.posY -= this.moveStep;
            break;
          } 
          if (GameView.downPressed) {
            this.direction = 1;
            if (this.frameOffset < 5 || this.frameOffset > 9)
              this.frameOffset = 6; 
            this.frameOffset = (++this.frameOffset > 9) ? 6 : this.frameOffset;
            this.posY += this.moveStep;
            break;
          } 
          if (GameView.leftPressed) {
            this.direction = 2;
            if (this.frameOffset < 10 || this.frameOffset > 14)
              this.frameOffset = 11; 
            this.frameOffset = (++this.frameOffset > 14) ? 11 : this.frameOffset;
            this.posX -= this.moveStep;
            break;
          } 
          if (GameView.rightPressed) {
            // At script step 7 the right key moves the hero toward smaller posX while still facing
            // direction 3.
            if (GameView.progress[3] != 7) {
              this.direction = 3;
              if (this.frameOffset < 15 || this.frameOffset > 19)
                this.frameOffset = 16; 
              this.frameOffset = (++this.frameOffset > 19) ? 16 : this.frameOffset;
              this.posX += this.moveStep;
              break;
            } 
            this.direction = 3;
            if (this.frameOffset < 15 || this.frameOffset > 19)
              this.frameOffset = 16; 
            this.frameOffset = (++this.frameOffset > 19) ? 16 : this.frameOffset;
            this.posX -= this.moveStep;
            break;
          } 
          // With no direction key held, the idle frame of the facing direction is shown.
          this.frameOffset = this.direction * 5;
          break;
        case 2:
          // The check runs before the increment, so starting from direction*3 the hit lands on the
          // third update, and the state ends on that same update.
          if (this.frameOffset == (this.direction + 1) * 3 - 1)
            hitCreatures(map, creatures); 
          this.frameOffset++;
          if (this.frameOffset > (this.direction + 1) * 3 - 1) {
            setState((byte)0);
            return;
          } 
          break;
        case 3:
          // The charging pose alternates frames 0 and 1 on every other animation frame until fire
          // is released.
          if (GameView.animFrame % 2 == 0)
            this.frameOffset = (++this.frameOffset > 1) ? 0 : this.frameOffset; 
          if (!GameView.fireHeld) {
            this.direction = 1;
            setState((byte)0);
            return;
          } 
          break;
        case 6:
          if (GameView.animFrame % 3 == 0)
            this.frameOffset++; 
          if (this.frameOffset > 1)
            setState((byte)0); 
          break;
        case 7:
          // Scripted version of the state 7 burst. Frame 3 sends four dragons along the even
          // entries of GameConfig.directions at double speed, and frame 5 sends four along the odd
          // entries; each also adds six zero-damage effects across the top of the view. Frame 5
          // also advances progress[0] and ends the state.
          if (GameView.animFrame % 2 == 0) {
            this.frameOffset++;
            if (this.frameOffset > 6) {
              this.direction = 1;
              setState((byte)0);
              return;
            } 
            if (this.frameOffset == 3) {
              Image image = GraphicsUtil.recolor(this.dragonImage, GameConfig.paletteColors[0], GameConfig.paletteColors[1]);
              for (int i = 0; i < 4; i++)
                projectiles.addElement(new Projectile(image, this.posX - 10, this.posY - 15, GameConfig.directions[i << 1][0] << 1, GameConfig.directions[i << 1][1] << 1, this.attackPower, 9, 15)); 
              for (int i = 0; i < 3; i++)
                projectiles.addElement(new Projectile(image, scrollX + GraphicsUtil.randomInt(24, true), scrollY + GraphicsUtil.randomInt(20, true), 0, 0, 0, 8, 20)); 
              for (int i = 0; i < 3; i++)
                projectiles.addElement(new Projectile(image, scrollX + 64 + GraphicsUtil.randomInt(24, true), scrollY + GraphicsUtil.randomInt(20, true), 0, 0, 0, 8, 20)); 
              break;
            } 
            if (this.frameOffset == 5) {
              Image image = GraphicsUtil.recolor(this.dragonImage, GameConfig.paletteColors[0], GameConfig.paletteColors[1]);
              for (int i = 0; i < 4; i++)
                projectiles.addElement(new Projectile(image, this.posX - 10, this.posY - 15, GameConfig.directions[(i << 1) + 1][0], GameConfig.directions[(i << 1) + 1][1], this.attackPower, 9, 15)); 
              for (int i = 0; i < 3; i++)
                projectiles.addElement(new Projectile(image, scrollX + GraphicsUtil.randomInt(24, true), scrollY + GraphicsUtil.randomInt(20, true), 0, 0, 0, 8, 20)); 
              for (int i = 0; i < 3; i++)
                projectiles.addElement(new Projectile(image, scrollX + 64 + GraphicsUtil.randomInt(24, true), scrollY + GraphicsUtil.randomInt(20, true), 0, 0, 0, 8, 20)); 
              GameView.progress[0]++;
              this.direction = 0;
              setState((byte)0);
              return;
            } 
          } 
          break;
      } 
    } else {
      // Cooldowns and fire-hold charging are updated before the state machine, so a charge that
      // completes on this update already changes the state the switch reads.
      updateSpells();
      switch (this.state) {
        case 0:
          // Input is ignored while a script runs, but the walking code below still runs, driven by
          // whatever direction flags are set.
          if (!GameView.scriptActive) {
            // Fire returns before comboCount is reset below, so presses on successive idle updates
            // or during an attack add up. Example: three quick presses reach 3 and start state 14,
            // which hits three times.
            if (GameView.firePressed) {
              this.comboCount++;
              GameView.firePressed = false;
              if (this.comboCount > 2) {
                setState((byte)14);
                return;
              } 
              setState((byte)2);
              return;
            } 
            // Each skill key first consumes its flag, then checks that the skill is learned and
            // that mp covers its price; the price is paid before the skill starts. Without enough
            // mp a message is shown, and the update goes on as a walking update.
            if (GameView.touchPressed) {
              GameView.touchPressed = false;
              if (this.skills[8].getLevel() == 0) {
                GameView.showMessage("\u5c1a\u672a\u5b66\u4f1a\u8be5\u6280\u80fd");
                return;
              } 
              int cost;
              if ((cost = this.skills[8].getPrice()) <= this.mp) {
                this.mp -= cost;
                // setState(8) also starts the touch cooldown.
                setState((byte)8);
                return;
              } 
              GameView.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u9b54\u529b\uff01");
            } else if (GameView.key9Pressed) {
              GameView.key9Pressed = false;
              if (this.skills[9].getLevel() == 0) {
                GameView.showMessage("\u5c1a\u672a\u5b66\u4f1a\u8be5\u6280\u80fd");
                return;
              } 
              int cost;
              if ((cost = this.skills[9].getPrice()) <= this.mp) {
                this.mp -= cost;
                setState((byte)9);
                return;
              } 
              GameView.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u9b54\u529b\uff01");
            } else if (GameView.starPressed) {
              GameView.starPressed = false;
              if (this.skills[7].getLevel() == 0) {
                GameView.showMessage("\u5c1a\u672a\u5b66\u4f1a\u8be5\u6280\u80fd");
                return;
              } 
              int cost;
              if ((cost = this.skills[7].getPrice()) <= this.mp) {
                // Orb duration is level*4 + 30, and orb power is 10 + level*(attackPower/2).
                // Example: level 3 with attackPower 40 gives 42 and 70.
                this.spellTimer7 = 15;
                this.mp -= cost;
                int orbLife = (this.skills[7].getLevel() << 2) + 30;
                int orbPower = 10 + this.skills[7].getLevel() * (this.attackPower >> 1);
                // Only one set of orbs may exist at a time.
                for (int i = 0; i < projectiles.size(); i++) {
                  if (((Projectile)projectiles.elementAt(i)).getKind() == 6) {
                    projectiles.removeElementAt(i);
                    i--;
                  } 
                } 
                byte orbLevel;
                // Below level 6 the skill makes one plain orb; from level 6 to 16, two recolored
                // orbs with offsets 0 and 6; from level 17, three with offsets 0, 4 and 8.
                if ((orbLevel = this.skills[7].getLevel()) < 6) {
                  projectiles.addElement(new Projectile(this.orbImage, orbLife, orbPower, 6, 0));
                  return;
                } 
                if (orbLevel < 17) {
                  Image image = GraphicsUtil.recolor(this.orbImage, GameConfig.paletteColors[2], GameConfig.paletteColors[3]);
                  projectiles.addElement(new Projectile(image, orbLife, orbPower, 6, 0));
                  projectiles.addElement(new Projectile(image, orbLife, orbPower, 6, 6));
                  break;
                } 
                Image image = GraphicsUtil.recolor(this.orbImage, GameConfig.paletteColors[2], GameConfig.paletteColors[3]);
                projectiles.addElement(new Projectile(image, orbLife, orbPower, 6, 0));
                projectiles.addElement(new Projectile(image, orbLife, orbPower, 6, 4));
                projectiles.addElement(new Projectile(image, orbLife, orbPower, 6, 8));
                break;
              } 
              GameView.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u9b54\u529b\uff01");
            } else if (GameView.hashPressed) {
              GameView.hashPressed = false;
              if (this.skills[6].getLevel() == 0) {
                GameView.showMessage("\u5c1a\u672a\u5b66\u4f1a\u8be5\u6280\u80fd");
                return;
              } 
              int cost;
              if ((cost = this.skills[6].getPrice()) <= this.mp) {
                this.spellTimer6 = 15;
                this.mp -= cost;
                // The buff lasts 200 plus 2 per level paints, so level 5 gives 210.
                this.buffTimer = 200 + (this.skills[6].getLevel() << 1);
                return;
              } 
              GameView.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u9b54\u529b\uff01");
            } else if (GameView.item1KeyPressed) {
              GameView.item1KeyPressed = false;
              // Item key 1 uses slot 4 and item key 2 uses slot 3. Each use takes one from the
              // stack, and an emptied stack is removed from both the inventory and the slot.
              if (this.equipped[4] != null) {
                applyItemEffect((this.equipped[4]).kind);
                this.equipped[4].setCount(this.equipped[4].getCount() - 1);
                if (this.equipped[4].getCount() == 0) {
                  this.inventory.removeElement(this.equipped[4]);
                  this.equipped[4] = null;
                } 
              } else {
                GameView.showMessage("\u8bf7\u53ca\u65f6\u88c5\u5907\u9053\u5177");
              } 
            } else if (GameView.item2KeyPressed) {
              GameView.item2KeyPressed = false;
              if (this.equipped[3] != null) {
                applyItemEffect((this.equipped[3]).kind);
                this.equipped[3].setCount(this.equipped[3].getCount() - 1);
                if (this.equipped[3].getCount() == 0) {
                  this.inventory.removeElement(this.equipped[3]);
                  this.equipped[3] = null;
                } 
              } else {
                GameView.showMessage("\u8bf7\u53ca\u65f6\u88c5\u5907\u9053\u5177");
              } 
            } 
            // Reached on any idle update without a fire press, which ends a combo.
            this.comboCount = 0;
          } 
          // The position before moving is kept, so restorePosition can undo a blocked move.
          savePosition();
          // Direction 0..3 is up, down, left, right, and each direction owns a block of five walk
          // frames (1-4, 6-9, 11-14, 16-19). The idle frame is direction*5.
          if (GameView.upPressed) {
            this.direction = 0;
            if (this.frameOffset > 4)
              this.frameOffset = 1; 
            this.frameOffset = (++this.frameOffset > 4) ? 1 : this.frameOffset;
            // Clamped at the map top. The view scrolls up when the hero is within 80 pixels of its
            // top edge, never past 0. Example: with posY 100 after the step and scrollY 30, the
            // gap of 70 is below 80, so scrollY becomes 24.
            this.posY = (this.posY - this.moveStep < 0) ? 0 : (this.posY - this.moveStep);
            if (this.posY - scrollY < 80)
              map.setScrollY((map.getScrollY() - this.moveStep < 0) ? 0 : (map.getScrollY() - this.moveStep)); 
            // awayFromBottom turns true once the hero is more than 94 pixels above the map bottom,
            // and awayFromTop turns false once the hero is within 20 pixels of the top; the down
            // branch sets them the opposite way.
            if (!GameView.awayFromBottom && this.posY < map.getPixelHeight() - 70 - 24)
              GameView.awayFromBottom = true; 
            if (GameView.awayFromTop && this.posY < 20)
              GameView.awayFromTop = false; 
          } else if (GameView.downPressed) {
            this.direction = 1;
            if (this.frameOffset < 5 || this.frameOffset > 9)
              this.frameOffset = 6; 
            this.frameOffset = (++this.frameOffset > 9) ? 6 : this.frameOffset;
            // The lowest allowed posY is the map height minus boxH minus 8, which keeps the sprite
            // 8 pixels above the bottom edge. The view scrolls down once the hero is more than 80
            // pixels below its top, up to mapHeight - 160.
            this.posY = (this.posY + this.moveStep + this.boxH + 8 > map.getPixelHeight()) ? (map.getPixelHeight() - this.boxH - 8) : (this.posY + this.moveStep);
            if (this.posY - scrollY > 80)
              map.setScrollY((map.getScrollY() + this.moveStep > mapHeight - 160) ? (mapHeight - 160) : (map.getScrollY() + this.moveStep)); 
            if (GameView.awayFromBottom && this.posY > map.getPixelHeight() - 70 - 24)
              GameView.awayFromBottom = false; 
            if (!GameView.awayFromTop && this.posY > 20)
              GameView.awayFromTop = true; 
          } else if (GameView.leftPressed) {
            this.direction = 2;
            if (this.frameOffset < 10 || this.frameOffset > 14)
              this.frameOffset = 11; 
            this.frameOffset = (++this.frameOffset > 14) ? 11 : this.frameOffset;
            // Horizontal scrolling mirrors the vertical one, with a 64-pixel margin and a
            // 128-pixel-wide view. At the right edge, boxW + 4 pixels are kept clear.
            this.posX = (this.posX - this.moveStep < 0) ? 0 : (this.posX - this.moveStep);
            if (this.posX - scrollX < 64)
              map.setScrollX((map.getScrollX() - this.moveStep < 0) ? 0 : (map.getScrollX() - this.moveStep)); 
          } else if (GameView.rightPressed) {
            this.direction = 3;
            if (this.frameOffset < 15 || this.frameOffset > 19)
              this.frameOffset = 16; 
            this.frameOffset = (++this.frameOffset > 19) ? 16 : this.frameOffset;
            this.posX = (this.posX + this.moveStep + this.boxW + 4 > map.getPixelWidth()) ? (map.getPixelWidth() - this.boxW - 4) : (this.posX + this.moveStep);
            if (this.posX - scrollX > 64)
              map.setScrollX((map.getScrollX() + this.moveStep > mapWidth - 128) ? (mapWidth - 128) : (map.getScrollX() + this.moveStep)); 
          } else {
            this.frameOffset = this.direction * 5;
          } 
          // Any overlap with a creature blocks the move.
          boolean hitCreature;
          creatureCheck: {
            int size;
            if ((size = creatures.size()) > 0)
              for (int i = 0; i < size; i++) {
                Creature creature = (Creature)creatures.elementAt(i);
                if (getBox().intersects(creature.getBox())) {
                  hitCreature = true;
                  break creatureCheck;
                } 
              }  
            hitCreature = false;
          } 
          if (!hitCreature) {
            boolean talked;
            talkCheck: {
              // Sign and NPC checks are skipped while progress[1] is 108. A sign overlap blocks
              // the move even while a script is already running, in which case nothing is
              // triggered.
              if (GameView.progress[1] != 108) {
                int size;
                if ((size = signs.size()) > 0)
                  for (int i = 0; i < size; i++) {
                    GuildSign trigger = (GuildSign)signs.elementAt(i);
                    if (getBox().intersects(trigger.getBounds())) {
                      // Sign kinds choose a script file and entry, a message, or a view state.
                      // Kinds 8 and -10 first look at the story quest type: types 4 and 7 run
                      // scripts, types 5 and 8 enter tutorial mode and advance progress[1], and
                      // any other quest, or none, switches the view to state 22.
                      if (!GameView.scriptActive)
                        switch (trigger.getKind()) {
                          case -10:
                          case 8:
                            if (this.currentQuest != null && this.currentQuest.getType() == 4) {
                              this.game.runScript("-1.s", 5);
                              break;
                            } 
                            if (this.currentQuest != null && this.currentQuest.getType() == 5) {
                              GameView.tutorialMode = true;
                              GameView.progress[1]++;
                              break;
                            } 
                            if (this.currentQuest != null && this.currentQuest.getType() == 7) {
                              this.game.runScript("-1.s", 6);
                              break;
                            } 
                            if (this.currentQuest != null && this.currentQuest.getType() == 8) {
                              GameView.tutorialMode = true;
                              GameView.progress[1]++;
                              break;
                            } 
                            GameView.state = 22;
                            break;
                          case 0:
                            this.game.runScript("-3.s", 0);
                            break;
                          case 1:
                            this.game.runScript("-3.s", 1);
                            break;
                          case 3:
                            if (this.currentQuest != null && this.currentQuest.getType() == 0) {
                              this.game.runScript("-1.s", 0);
                              break;
                            } 
                            this.game.runScript("-1.s", 2);
                            break;
                          case 7:
                            this.game.runScript("-2.s", 11);
                            break;
                          case 9:
                            if (this.currentQuest != null && this.currentQuest.getType() == 6) {
                              this.game.runScript("-1.s", 7);
                              break;
                            } 
                            GameView.state = 22;
                            break;
                          case 10:
                            this.game.runScript("-2.s", 9);
                            break;
                          case 11:
                            this.game.runScript("-2.s", 10);
                            break;
                          case 12:
                            this.game.runScript("-2.s", 7);
                            break;
                          case 13:
                            // Task board: with more than four tasks done nothing is offered; with
                            // no task taken the view switches to state 11; below 20 progress the
                            // task is still open; otherwise the reward for the current count is
                            // paid. Example: the third task (completedTasks 2) pays 200 + 2*700 =
                            // 1600 gold, and the fifth pays 500 + 4*1000 = 4500.
                            if (this.completedTasks > 4) {
                              GameView.showMessage("\u6682\u65f6\u6ca1\u6709\u4efb\u52a1\u4e86");
                              break;
                            } 
                            if (this.questProgress < 0) {
                              GameView.state = 11;
                              break;
                            } 
                            if (this.questProgress < 20) {
                              GameView.showMessage("\u5c1a\u672a\u5b8c\u6210\u4efb\u52a1");
                              break;
                            } 
                            GameView.showMessage("\u83b7\u5f97\u5956\u52b1");
                            switch (this.completedTasks) {
                              case 0:
                                addStones(0, 5);
                                break;
                              case 1:
                                addStones(1, 5);
                                break;
                              case 2:
                                addGold(200 + this.completedTasks * 700);
                                break;
                              case 3:
                                addGold(300 + this.completedTasks * 900);
                                break;
                              case 4:
                                addGold(500 + this.completedTasks * 1000);
                                break;
                            } 
                            // Claiming clears the progress and drops the finished task from the
                            // head of the queue, where getTargetKind reads it.
                            this.completedTasks++;
                            this.questProgress = -1;
                            this.quests.removeElementAt(0);
                            break;
                          case 14:
                            this.game.runScript("-2.s", 6);
                            break;
                          case 15:
                            this.game.runScript("-2.s", 8);
                            break;
                          case 16:
                            GameView.state = 9;
                            break;
                          case 17:
                            this.game.runScript("-2.s", 5);
                            break;
                          case 18:
                            this.game.runScript("-2.s", 3);
                            break;
                          case 19:
                            this.game.runScript("-2.s", 4);
                            break;
                          case 20:
                            GameView.showMessage("\u524d\u65b9\u5371\u9669\uff0c\u5c0f\u5fc3\u602a\u7269\uff01");
                            break;
                          case 21:
                            GameView.showMessage("    \u5411\u4e1c\uff1a\u6d77\u6c99\u6751  \u5411\u897f\uff1a\u8bd5\u70bc\u6d1e\u7a9f2");
                            break;
                          case 22:
                            this.game.runScript("-2.s", 2);
                            break;
                          case 23:
                            GameView.showMessage("\u3000\u5411\u5357\uff1a\u6d77\u519b\u57fa\u5730\u3000");
                            break;
                          case 24:
                            this.game.runScript("-2.s", 12);
                            break;
                          case 25:
                            GameView.showMessage("\u3000\u5411\u4e1c\uff1a\u6d77\u76d7\u8001\u5de2\u3000");
                            break;
                          case 26:
                            GameView.showMessage("  \u5411\u5317\uff1a\u706b\u795e\u9b54\u7a9f   \u5411\u4e1c\uff1a\u6590\u6768\u6751    \u5411\u5357\uff1a\u4f0a\u65af\u9c81\u5fb7");
                            break;
                          case 27:
                            GameView.showMessage("   \u5411\u5317\uff1a\u6590\u6768\u5e73\u539f   \u5411\u4e1c\uff1a\u72c2\u87d2\u68ee\u6797");
                            break;
                          case 28:
                            this.game.runScript("-2.s", 14);
                            break;
                          case 29:
                            this.game.runScript("-2.s", 15);
                            break;
                          case 31:
                            this.game.runScript("-2.s", 16);
                            break;
                          case 32:
                            this.game.runScript("-2.s", 17);
                            break;
                          case 33:
                            this.game.runScript("-2.s", 18);
                            break;
                          case 34:
                            this.game.runScript("-2.s", 19);
                            break;
                        }  
                      talked = true;
                      break talkCheck;
                    } 
                  }  
                int npcCount;
                if ((npcCount = npcs.size()) > 0)
                  for (int i = 0; i < npcCount; i++) {
                    Creature npc;
                    // Only active npcs can be talked to. Kind 2 starts its script only before
                    // progress[0] reaches 128, but touching it still blocks the move.
                    if ((npc = (EnemySprite)npcs.elementAt(i)).isActive() && getBox().intersects(npc.getBox())) {
                      switch (npc.getKind()) {
                        case 2:
                          if (GameView.progress[0] < 128)
                            this.game.runScript("-1.s", 1); 
                          break;
                        case 4:
                          this.game.runScript("-1.s", 4);
                          break;
                        case 30:
                          this.game.runScript("-2.s", 13);
                          break;
                      } 
                      talked = true;
                      break talkCheck;
                    } 
                  }  
              } 
              talked = false;
            } 
            // Solid tiles under the body box block the move; obstacles and chests are checked only
            // when no tile blocks.
            if (!talked && !getBox().collidesWithMap(tiles)) {
              boolean hitObstacle;
              obstacleCheck: {
                int size;
                if ((size = sprites.size()) > 0)
                  for (int i = 0; i < size; i++) {
                    ImageSprite obstacle = (ImageSprite)sprites.elementAt(i);
                    if (getBox().intersects(obstacle.getBox())) {
                      hitObstacle = true;
                      break obstacleCheck;
                    } 
                  }  
                hitObstacle = false;
              } 
              if (!hitObstacle) {
                boolean hitChest;
                chestCheck: {
                  int size;
                  if ((size = pickups.size()) > 0)
                    for (int i = 0; i < size; i++) {
                      // Only the first chest whose hitbox overlaps is examined. If that chest is
                      // on another map, the loop ends and the move is not blocked.
                      Pickup chest = (Pickup)pickups.elementAt(i);
                      if (getBox().intersects(chest.getHitbox())) {
                        if (chest.getMapId() == map.currentMap) {
                          // A chest on this map blocks the move whether or not it opens. It opens
                          // only once, and not while battleLocked is set.
                          if (!chest.isCollected() && !GameView.battleLocked) {
                            switch (chest.getValue()) {
                              // Value 0 gives three of item 7 and a new quest, sets progress[3] to
                              // 0, and jumps progress[0] to 105, where the tutorial waits for this
                              // message before announcing completion.
                              case 0:
                                addItem(new Item(7), 3);
                                GameView.tutorialMode = true;
                                map.sourceBoxTaken = true;
                                this.currentQuest = new Quest(10, "\u8bd5\u70bc\u4efb\u52a1", "\u4efb\u52a1\u5b8c\u6210\uff0c\u53bb\u89c1\u6751\u957f");
                                GameView.showMessage("    \u83b7\u5f97\u8bd5\u70bc\u4e4b\u8bc1     \u83b7\u5f97\u85cf\u5b9d\u56fe");
                                GameView.clearKeys();
                                GameView.progress[0] = 105;
                                GameView.progress[3] = 0;
                                break;
                              case 1:
                                addItem(new Item(8), 3);
                                GameView.showMessage("\u83b7\u5f97\u82b1\u9732\u6c34");
                                break;
                              case 2:
                                map.finalBoxTaken = true;
                                GameView.showMessage("\u83b7\u5f97\u85cf\u5b9d\u56fe\u7684\u4e00\u89d2");
                                GameView.clearKeys();
                                GameView.tutorialMode = true;
                                break;
                            } 
                            chest.collect(true);
                          } 
                          hitChest = true;
                          break chestCheck;
                        } 
                        break;
                      } 
                    }  
                  hitChest = false;
                } 
                // Reaching this break means nothing blocked the move, so the step-back below is
                // skipped. A creature overlap, a sign or NPC, a solid tile, an obstacle or a chest
                // on this map all fall through to the direction switch. That switch undoes the move
                // made above.
                if (!hitChest)
                  break; 
              } 
            } 
          } 
          // Something blocked the move, so step back.
          switch (this.direction) {
            // The scroll is restored only when the scroll value read at the start of the update
            // lay strictly between 0 and its maximum; at either edge only the position is
            // restored. Example: with scrollY 0 and a blocked step up, only posX and posY go back.
            case 0:
            case 1:
              if (scrollY != 0 && scrollY != map.getPixelHeight() - 160) {
                map.restoreScroll();
                restorePosition();
                break;
              } 
              restorePosition();
              break;
            case 2:
            case 3:
              if (scrollX != 0 && scrollX != map.getPixelWidth() - 128) {
                map.restoreScroll();
                restorePosition();
                break;
              } 
              restorePosition();
              break;
          } 
          break;
        case 2:
          // A normal attack advances on odd animation frames only. The hit lands on the last frame
          // of the direction's three-frame block: direction 1 runs frames 3..5 and hits on 5.
          if (GameView.animFrame % 2 > 0) {
            this.frameOffset++;
            // Fire presses during the attack add to the combo, and the third one switches to state
            // 14 at once.
            if (GameView.firePressed) {
              this.comboCount++;
              GameView.firePressed = false;
              if (this.comboCount > 2) {
                setState((byte)14);
                return;
              } 
            } 
            if (this.frameOffset == (this.direction + 1) * 3 - 1)
              hitCreatures(map, creatures); 
            if (this.frameOffset > (this.direction + 1) * 3 - 1) {
              setState((byte)0);
              return;
            } 
          } 
          break;
        case 3:
          if (GameView.animFrame % 2 == 0)
            this.frameOffset = (++this.frameOffset > 1) ? 0 : this.frameOffset; 
          if (!GameView.fireHeld) {
            this.direction = 1;
            setState((byte)0);
            return;
          } 
          break;
        case 4:
          // stunTimer is set to 1 on entry, so the stun lasts a single update. paint() also ends
          // a stun still on while the damage number shows.
          this.stunTimer--;
          if (this.stunTimer == 0)
            setState((byte)0); 
          break;
        case 6:
          if (GameView.animFrame % 2 == 0)
            this.frameOffset++; 
          if (this.frameOffset > 1) {
            setState((byte)0);
            return;
          } 
          break;
        case 7:
          if (GameView.animFrame % 2 == 0) {
            this.frameOffset++;
            if (this.frameOffset > 6) {
              this.direction = 1;
              setState((byte)0);
              return;
            } 
            // Charged spell of skill 11, with range level + 15. Frame 3 sends four dragons along
            // the even entries of GameConfig.directions at double speed, each dealing
            // level*attackPower plus randomInt(attackPower/4). Frame 5 sends four along the odd
            // entries at normal speed, with twice that base. Example: level 2 with attackPower 40
            // gives 80 and 160 before the random part.
            int range = this.skills[11].getLevel() + 15;
            if (this.frameOffset == 3) {
              int damage = this.skills[11].getLevel() * this.attackPower + GraphicsUtil.randomInt(this.attackPower >> 2, false);
              Image image = GraphicsUtil.loadImage("/hero/feilong");
              for (int i = 0; i < 4; i++)
                projectiles.addElement(new Projectile(image, this.posX - 10, this.posY - 15, GameConfig.directions[i << 1][0] << 1, GameConfig.directions[i << 1][1] << 1, damage, 9, range)); 
              break;
            } 
            if (this.frameOffset == 5) {
              int damage = (this.skills[11].getLevel() * this.attackPower << 1) + GraphicsUtil.randomInt(this.attackPower >> 2, false);
              Image image = GraphicsUtil.loadImage("/hero/feilong");
              for (int i = 0; i < 4; i++)
                projectiles.addElement(new Projectile(image, this.posX - 10, this.posY - 15, GameConfig.directions[(i << 1) + 1][0], GameConfig.directions[(i << 1) + 1][1], damage, 9, range)); 
            } 
          } 
          break;
        case 8:
          // The touch skill calls hitCreatures on every update of the state, each time with a
          // fresh damage roll.
          hitCreatures(map, creatures);
          this.frameOffset++;
          // This skill hits on every frame of its four-frame run: direction 1 runs frames 6..9.
          if (this.frameOffset > this.direction * 6 + 3)
            setState((byte)0); 
          break;
        case 9: {
          // The 9-key dragons fire once, on the third update of the state: frameOffset starts at
          // direction*3, and the shot frame is direction*3+2. Range is skill 11's level*2 + 15,
          // and damage is 10 + level*(attackPower/8); level 4 with attackPower 40 gives 30.
          int range = (this.skills[11].getLevel() << 1) + 15;
          byte spellLevel;
          // Below level 18, two plain dragons fly straight ahead; from level 18, two recolored
          // ones carry double damage. Above level 6, two more fly angled out to the sides.
          if ((spellLevel = this.skills[9].getLevel()) < 18) {
            if (this.frameOffset == this.direction * 3 + 2) {
              int damage = 10 + this.skills[9].getLevel() * (this.attackPower >> 3);
              switch (this.direction) {
                case 0:
                  projectiles.addElement(new Projectile(this.dragonImage, this.posX - 20, this.posY - 16, 0, -4, damage, 5, range));
                  projectiles.addElement(new Projectile(this.dragonImage, this.posX + 4, this.posY - 16, 0, -4, damage, 5, range));
                  break;
                case 1:
                  projectiles.addElement(new Projectile(this.dragonImage, this.posX - 20, this.posY + 24, 0, 4, damage, 5, range));
                  projectiles.addElement(new Projectile(this.dragonImage, this.posX + 4, this.posY + 24, 0, 4, damage, 5, range));
                  break;
                case 2:
                  projectiles.addElement(new Projectile(this.dragonImage, this.posX - 24, this.posY - 12, -4, 0, damage, 5, range));
                  projectiles.addElement(new Projectile(this.dragonImage, this.posX - 24, this.posY + 12, -4, 0, damage, 5, range));
                  break;
                case 3:
                  projectiles.addElement(new Projectile(this.dragonImage, this.posX + 16, this.posY - 12, 4, 0, damage, 5, range));
                  projectiles.addElement(new Projectile(this.dragonImage, this.posX + 16, this.posY + 12, 4, 0, damage, 5, range));
                  break;
              } 
            } 
          } else if (this.frameOffset == this.direction * 3 + 2) {
            int damage = 10 + this.skills[9].getLevel() * (this.attackPower >> 3);
            Image image = GraphicsUtil.recolor(this.dragonImage, GameConfig.paletteColors[0], GameConfig.paletteColors[1]);
            switch (this.direction) {
              case 0:
                projectiles.addElement(new Projectile(image, this.posX - 20, this.posY - 16, 0, -4, damage << 1, 5, range));
                projectiles.addElement(new Projectile(image, this.posX + 4, this.posY - 16, 0, -4, damage << 1, 5, range));
                break;
              case 1:
                projectiles.addElement(new Projectile(image, this.posX - 20, this.posY + 24, 0, 4, damage << 1, 5, range));
                projectiles.addElement(new Projectile(image, this.posX + 4, this.posY + 24, 0, 4, damage << 1, 5, range));
                break;
              case 2:
                projectiles.addElement(new Projectile(image, this.posX - 24, this.posY - 12, -4, 0, damage << 1, 5, range));
                projectiles.addElement(new Projectile(image, this.posX - 24, this.posY + 12, -4, 0, damage << 1, 5, range));
                break;
              case 3:
                projectiles.addElement(new Projectile(image, this.posX + 16, this.posY - 12, 4, 0, damage << 1, 5, range));
                projectiles.addElement(new Projectile(image, this.posX + 16, this.posY + 12, 4, 0, damage << 1, 5, range));
                break;
            } 
          } 
          if (spellLevel > 6 && this.frameOffset == this.direction * 3 + 2) {
            int damage = 10 + this.skills[9].getLevel() * (this.attackPower >> 3);
            Image image;
            if (this.skills[9].getLevel() > 4) {
              image = GraphicsUtil.recolor(this.dragonImage, GameConfig.paletteColors[0], GameConfig.paletteColors[1]);
            } else {
              image = GraphicsUtil.loadImage("/hero/feilong");
            } 
            switch (this.direction) {
              case 0:
                projectiles.addElement(new Projectile(image, this.posX - 28, this.posY - 16, -2, -4, damage, 5, range));
                projectiles.addElement(new Projectile(image, this.posX + 12, this.posY - 16, 2, -4, damage, 5, range));
                break;
              case 1:
                projectiles.addElement(new Projectile(image, this.posX - 28, this.posY + 24, -2, 4, damage, 5, range));
                projectiles.addElement(new Projectile(image, this.posX + 12, this.posY + 24, 2, 4, damage, 5, range));
                break;
              case 2:
                projectiles.addElement(new Projectile(image, this.posX - 24, this.posY - 20, -4, -2, damage, 5, range));
                projectiles.addElement(new Projectile(image, this.posX - 24, this.posY + 20, -4, 2, damage, 5, range));
                break;
              case 3:
                projectiles.addElement(new Projectile(image, this.posX + 16, this.posY - 20, 4, -2, damage, 5, range));
                projectiles.addElement(new Projectile(image, this.posX + 16, this.posY + 20, 4, 2, damage, 5, range));
                break;
            } 
          } 
          this.frameOffset++;
          if (this.frameOffset > this.direction * 3 + 2)
            setState((byte)0); 
          break;
        } 
        case 12:
          if (GameView.animFrame % 2 == 0) {
            this.frameOffset++;
            if (this.frameOffset > 6) {
              this.direction = 1;
              hitCreatures(map, creatures);
              setState((byte)0);
              return;
            } 
            // Frames 3, 4 and 5 each drop five ice shards from above the view. The damage is dealt
            // once, by hitCreatures when the animation ends.
            switch (this.frameOffset) {
              case 3:
              case 4:
              case 5: {
                Image image = GraphicsUtil.loadImage("/hero/ice");
                for (int i = 0; i < 5; i++)
                  projectiles.addElement(new Projectile(image, scrollX + 50 + GraphicsUtil.randomInt(108, true), scrollY - GraphicsUtil.randomInt(160, true), 7)); 
                break;
              } 
            } 
          } 
          break;
        case 13:
          if (GameView.animFrame % 2 == 0) {
            this.frameOffset++;
            if (this.frameOffset > 6) {
              this.direction = 1;
              hitCreatures(map, creatures);
              setState((byte)0);
              return;
            } 
            // Frame 5 scatters twelve zero-damage effects over the view in four groups. The damage
            // comes from hitCreatures when the state ends, and it also sets a hurt timer on each
            // creature hit.
            if (this.frameOffset == 5) {
              Image image = GraphicsUtil.loadImage("/hero/feilong");
              for (int i = 0; i < 3; i++)
                projectiles.addElement(new Projectile(image, scrollX + GraphicsUtil.randomInt(24, true), scrollY + GraphicsUtil.randomInt(20, true), 0, 0, 0, 8, 20)); 
              for (int i = 0; i < 3; i++)
                projectiles.addElement(new Projectile(image, scrollX + 64 + GraphicsUtil.randomInt(24, true), scrollY + GraphicsUtil.randomInt(20, true), 0, 0, 0, 8, 20)); 
              for (int i = 0; i < 3; i++)
                projectiles.addElement(new Projectile(image, scrollX + GraphicsUtil.randomInt(24, true), scrollY + 80 - 30 + GraphicsUtil.randomInt(80, true), 0, 0, 0, 8, 20)); 
              for (int i = 0; i < 3; i++)
                projectiles.addElement(new Projectile(image, scrollX + 64 + GraphicsUtil.randomInt(24, true), scrollY + 80 - 30 + GraphicsUtil.randomInt(80, true), 0, 0, 0, 8, 20)); 
            } 
          } 
          break;
        case 14:
          this.frameOffset++;
          // Each pass through the hit frame spends one combo count. The animation loops over the
          // direction's block until the count reaches 0.
          if (this.frameOffset == (this.direction + 1) * 3 - 1) {
            this.comboCount--;
            hitCreatures(map, creatures);
          } 
          if (this.frameOffset > (this.direction + 1) * 3 - 1)
            this.frameOffset = this.direction * 3; 
          if (this.comboCount == 0) {
            setState((byte)0);
            return;
          } 
          break;
      } 
    } 
    int slowTimer;
    // While the freeze timer is positive, it drops by one per update and the moveStep reset below
    // is skipped.
    if ((slowTimer = getFreezeTimer()) > 0) {
      slowTimer--;
      setFreezeTimer(slowTimer);
      return;
    } 
    this.moveStep = 6;
  }
  
  public final int getBottom() {
    return this.posY + getBoxH();
  }
  
  /**
   * Experience for a level is 100 plus the level cubed: level 2 needs 108 and level 10 needs 1100.
   */
  public static int expForLevel(int level) {
    return 100 + level * level * level;
  }
  
  /**
   * Clamps mana to 0..maxMp, so a negative amount spends mana without going below 0.
   */
  public final void addMana(int amount) {
    this.mp += amount;
    if (this.mp < 0) {
      this.mp = 0;
    } else if (this.mp > this.maxMp) {
      this.mp = this.maxMp;
    } 
  }
  
  /**
   * Same clamping for hp; used by the consumables.
   */
  private void addHp(int amount) {
    this.hp += amount;
    if (this.hp < 0) {
      this.hp = 0;
    } else if (this.hp > this.maxHp) {
      this.hp = this.maxHp;
    } 
  }
  
  /**
   * Acts only when expGained exactly equals expToNext and the level is below 99. It refills hp and
   * mp to the current maxima, and reaching level 2 also switches the view to state 12 and drops
   * pending keys and messages.
   */
  public final void levelUp() {
    if (this.expGained != this.expToNext)
      return; 
    if (this.level < 99) {
      this.levelUps++;
      this.level++;
      this.hp = this.maxHp;
      this.mp = this.maxMp;
      GameView.showPopup("升级！");
      if (this.level == 2) {
        GameView.state = 12;
        GameView.clearKeys();
        GameView.clearMessages();
      } 
      this.expGained = 0;
      this.expToNext = expForLevel(this.level + 1);
    } 
  }
  
  /**
   * Stores the state and seeds frameOffset with the first frame of that state's block: direction*5
   * for idle walking, direction*3 for attacks and the 9-key skill, direction*6 for the touch
   * skill, and 0 for the charge, burst and screen spells. States 8, 9 and 10 also start their
   * cooldowns, and state 4 starts a one-update stun. Any other state only changes the state field.
   */
  public final void setState(byte newState) {
    this.state = newState;
    switch (newState) { case 0:
        resetTimer(0);
        this.frameOffset = this.direction * 5;
        return;
      case 10:
        resetTimer(1);
        this.frameOffset = this.direction * 3;
        this.spellTimer7 = 15;
        return;
      case 4:
        this.stunTimer = 1;
        return;
      case 6:
        this.frameOffset = 0;
        return;
      case 12:
      case 13:
        resetTimer(2);
        this.frameOffset = 0;
        return;
      case 9:
        resetTimer(1);
        this.frameOffset = this.direction * 3;
        this.spellTimer9 = 15;
        return;
      case 2:
      case 14:
        resetTimer(1);
        this.frameOffset = this.direction * 3;
        return;
      case 3:
      case 7:
        resetTimer(2);
        this.frameOffset = 0;
        return;
      case 8:
        resetTimer(3);
        this.frameOffset = this.direction * 6;
        this.spellTimer8 = 15;
        return; }
  
  }
  
  /**
   * Adds gold, which may be negative. Above 99999 the total is clipped, the cap message is shown,
   * and the method still returns true. Below 0 the change is undone, a message is shown, and it
   * returns false, so addGold(-price) works as a purchase check. Example: gold 50 and amount -80
   * give -30, which is restored to 50, and the result is false.
   */
  public final boolean addGold(int amount) {
    this.gold += amount;
    if (this.gold > 99999) {
      this.gold = 99999;
      GameView.showMessage("金钱数量达到上限");
    } else if (this.gold < 0) {
      this.gold -= amount;
      GameView.showMessage("没有足够的金钱");
      return false;
    } 
    return true;
  }
  
  /**
   * A dodge check comes first, passing skill 0's level*2 to chance; after that, view states 10 and
   * 15 ignore the hit. Otherwise the hero enters the stun state and loses at least 1 hp. At 0 hp
   * the state is reset, and menu 18 opens in a locked battle or menu 13 otherwise; a hero who
   * survives starts the damage number.
   */
  public final void receiveHit(int power, int attackerLevel) {
    if (GraphicsUtil.chance(this.skills[0].getLevel() << 1)) {
      GameView.showPopup("闪避");
      return;
    } 
    if (GameView.state == 10 || GameView.state == 15)
      return; 
    setState((byte)4);
    // Attackers above the hero's level raise the multiplier, which is attackerLevel/3 +
    // attackerLevel - level, floored at 1 below.
    int factor = attackerLevel / 3 + attackerLevel - this.level;
    // Shift binds looser than minus, so the first term is (power-defense)>>2. Example: power 200,
    // defense 20, equipDefense 10, attackerLevel 3, level 2 gives factor 3/3+3-2 = 2. Damage is 45 +
    // (190>>6)*2 = 49, plus a random part of up to power/50 = 4.
    int damage = (power - this.defense >> 2) + (power - this.equipDefense >> 6) * ((factor < 1) ? 1 : factor) + GraphicsUtil.randomInt(power / 50, false);
    if (damage < 1)
      damage = 1; 
    if (damage > this.hp) {
      this.damageTaken = this.hp;
    } else {
      this.damageTaken = damage;
    } 
    this.hp -= this.damageTaken;
    if (this.hp <= 0) {
      setState((byte)0);
      if (GameView.battleLocked) {
        GameView.openMenu(18);
      } else {
        GameView.openMenu(13);
      } 
      return;
    } 
    this.hitEffectTimer = 8;
  }
  
  /**
   * Full heal that also returns the hero to idle, without the frame setup setState would do.
   */
  public final void recover() {
    this.hp = this.maxHp;
    this.mp = this.maxMp;
    this.state = 0;
  }
  
  /**
   * Handles fire-hold charging and the four skill cooldowns on each normal update. If fire is held
   * while the selected spell's skill is unlearned, it returns at once and skips the cooldown
   * countdown for that update. Each held update adds 1 to chargeTimer, plus 1 more on every third
   * animation frame once skill 2 is learned. Past 10 the price is paid and state 3 shows the
   * charge; past 20 the spell is released. Example without skill 2: the charge starts on the 11th
   * update and the spell is released on the 21st.
   */
  private void updateSpells() {
    if (GameView.fireHeld && !GameView.scriptActive) {
      switch (this.activeSpell)
      { case 0:
          if (this.skills[4].getLevel() == 0)
            return; 
          break;
        case 1:
          if (this.skills[5].getLevel() == 0)
            return; 
          break;
        case 2:
          if (this.skills[11].getLevel() == 0)
            return; 
          break; }
      this.chargeTimer++;
      if (this.skills[2].getLevel() > 0 && GameView.animFrame % 3 == 0)
        this.chargeTimer++; 
      if (this.chargeTimer > 10 && this.state != 3) {
        switch (this.activeSpell)
        { case 0: {
            int price = this.skills[4].getPrice();
            // Too little mp cancels both the charge and the held key, and nothing is paid.
            if (this.mp < price) {
              GameView.showMessage("没有足够的魔力！");
              this.chargeTimer = 0;
              GameView.fireHeld = false;
              return;
            } 
            this.mp -= price;
            break;
          }
          case 1: {
            int price = this.skills[5].getPrice();
            if (this.mp < price) {
              GameView.showMessage("没有足够的魔力！");
              this.chargeTimer = 0;
              GameView.fireHeld = false;
              return;
            } 
            this.mp -= price;
            break;
          }
          case 2: {
            int price = this.skills[11].getPrice();
            if (this.mp < price) {
              GameView.showMessage("没有足够的魔力！");
              this.chargeTimer = 0;
              GameView.fireHeld = false;
              return;
            } 
            this.mp -= price;
            break;
          } }
        setState((byte)3);
      } 
      // Letting go of fire earlier resets chargeTimer through the else branch, and state 3 ends
      // once fire is no longer held, so a price already paid is not refunded.
      if (this.chargeTimer > 20) {
        this.chargeTimer = 0;
        GameView.fireHeld = false;
        switch (this.activeSpell) { case 0:
            setState((byte)12);
            return;
          case 1:
            setState((byte)13);
            return;
          case 2:
            setState((byte)7);
            return; }
      
      } 
    } else {
      this.chargeTimer = 0;
    } 
    // A press during a cooldown shows a message and is consumed. Each update takes 1 off, plus 1
    // more on every third animation frame once skill 3 is learned.
    if (this.spellTimer8 > 0) {
      if (GameView.touchPressed)
        GameView.showMessage("还没有准备好！"); 
      this.spellTimer8--;
      if (this.spellTimer8 > 0 && this.skills[3].getLevel() > 0 && GameView.animFrame % 3 == 0)
        this.spellTimer8--; 
      GameView.touchPressed = false;
    } 
    if (this.spellTimer9 > 0) {
      if (GameView.key9Pressed)
        GameView.showMessage("还没有准备好！"); 
      this.spellTimer9--;
      if (this.spellTimer9 > 0 && this.skills[3].getLevel() > 0 && GameView.animFrame % 3 == 0)
        this.spellTimer9--; 
      GameView.key9Pressed = false;
    } 
    if (this.spellTimer7 > 0) {
      if (GameView.starPressed)
        GameView.showMessage("还没有准备好！"); 
      this.spellTimer7--;
      if (this.spellTimer7 > 0 && this.skills[3].getLevel() > 0 && GameView.animFrame % 3 == 0)
        this.spellTimer7--; 
      GameView.starPressed = false;
    } 
    if (this.spellTimer6 > 0) {
      if (GameView.hashPressed)
        GameView.showMessage("还没有准备好！"); 
      this.spellTimer6--;
      if (this.spellTimer6 > 0 && this.skills[3].getLevel() > 0 && GameView.animFrame % 3 == 0)
        this.spellTimer6--; 
      GameView.hashPressed = false;
    } 
  }
  
  /**
   * Applies one damage roll to every creature that overlaps the area of the current state. Normal
   * attacks and the flurry use a box 32 wide and 10 plus 8 per skill 10 level long, with power
   * raised by the buff. The touch skill uses a box 24 by 42 plus 2 per level with
   * attackPower*level, and the two screen spells cover the whole view with attackPower*level.
   * Tutorial mode sets the base power to 1000 only for the states that do not replace it.
   */
  private void hitCreatures(MapScene map, Vector creatures) {
    byte level = 0;
    int size = creatures.size();
    Rect area = null;
    int power;
    if (GameView.tutorialMode) {
      power = 1000;
    } else {
      power = this.baseAttack;
    } 
    switch (this.state) {
      case 2:
      case 14:
        area = buildSkillBox(32, 10 + (this.skills[10].getLevel() << 3));
        if (this.buffTimer > 0)
          power += this.skills[6].getLevel() * power >> 2; 
        break;
      case 8:
        level = this.skills[8].getLevel();
        area = buildSkillBox(24, 42 + (level << 1));
        power = this.attackPower * level;
        break;
      case 12:
        level = this.skills[4].getLevel();
        this.magicBox.setX(map.getScrollX());
        this.magicBox.setY(map.getScrollY());
        area = this.magicBox;
        area.type = -2;
        power = this.attackPower * level;
        break;
      case 13:
        level = this.skills[5].getLevel();
        this.magicBox.setX(map.getScrollX());
        this.magicBox.setY(map.getScrollY());
        area = this.magicBox;
        area.type = -3;
        power = this.attackPower * level;
        break;
    } 
    // One roll per call: power plus randomInt(power/4), shared by every target.
    int damage = power + GraphicsUtil.randomInt(power >> 2, false);
    if (size > 0)
      for (int i = 0; i < size; i++) {
        Creature target = (Creature)creatures.elementAt(i);
        // Creatures in state 5 are skipped. Outside tutorial mode, a kind 17 creature in state 0
        // takes no damage and a message is shown instead.
        if (area.intersects(target.getBox()) && target.getState() != 5)
          if (!GameView.tutorialMode && target.getKind() == 17 && target.getState() == 0) {
            GameView.showMessage("\u5bf9\u65b9\u4e3a\u65e0\u654c\u72b6\u6001");
          } else {
            switch (area.type) {
              case -3:
                target.setState((byte)4);
                target.triggerStagger();
                target.takeDamage(this, damage);
                // (level + 20) << 2 equals (level + 20)*4, so level 5 gives a timer of 100.
                target.setHurtTimer(level + 20 << 2);
                break;
              case -2:
                target.setState((byte)4);
                target.triggerStagger();
                target.takeDamage(this, damage);
                target.setFreezeTimer(level + 20 << 2);
                break;
              default:
                target.setState((byte)4);
                target.triggerStagger();
                target.takeDamage(this, damage);
                break;
            } 
          }  
      }  
  }
  
  /**
   * The box is built in front of the hero along the facing direction. For directions 2 and 3 width and
   * height are swapped, because the box extends along X instead of Y. The one shared Rect is
   * reused, so the returned box is only valid until the next call.
   */
  private Rect buildSkillBox(int width, int height) {
    switch (this.direction) { case 0:
        if (this.state == 8) {
          this.skillBox.setX(this.posX - 5);
          this.skillBox.setY(this.posY - height);
          this.skillBox.setHeight(height);
          this.skillBox.setWidth(width);
          break;
        } 
        this.skillBox.setX(this.posX - 5);
        this.skillBox.setY(this.posY - height);
        this.skillBox.setHeight(height);
        this.skillBox.setWidth(width);
        break;
      case 1:
        this.skillBox.setX(this.posX - 6);
        this.skillBox.setY(this.posY + 25);
        this.skillBox.setHeight(height);
        this.skillBox.setWidth(width);
        break;
      case 2:
        this.skillBox.setX(this.posX - height);
        this.skillBox.setY(this.posY - 4);
        this.skillBox.setHeight(width);
        this.skillBox.setWidth(height - 3);
        break;
      case 3:
        this.skillBox.setX(this.posX + 20);
        this.skillBox.setY(this.posY - 4);
        this.skillBox.setHeight(width);
        this.skillBox.setWidth(height);
        break; }
  
    return this.skillBox;
  }
  
  /**
   * Draws the hero at its screen position and advances the timers that are driven by paint: the
   * buff, the damage number and the hit flashes. While stunned, the sprite is drawn only on even
   * animation frames, so it blinks.
   */
  public final void paint(Graphics graphics, MapScene map) {
    int dx = map.getScrollX();
    int dy = map.getScrollY();
    if (this.state != 4 || GameView.animFrame % 2 == 0)
      drawFrame(graphics, this.posX - dx, this.posY - dy); 
    if (this.buffTimer > 0)
      this.buffTimer--; 
    // The charge bar appears after 3 held updates: a 22 by 4 frame in colour 0, with a fill in
    // colour -1 that is chargeTimer pixels wide.
    if (this.chargeTimer > 3) {
      int sx = this.posX - dx;
      int sy = this.posY - dy;
      graphics.setColor(0);
      graphics.fillRect(sx, sy - 10, 22, 4);
      graphics.setColor(-1);
      graphics.fillRect(sx + 1, sy - 9, this.chargeTimer, 2);
    } 
    if (this.hitEffectTimer > 0) {
      int damage = this.damageTaken;
      int sx = this.posX - dx;
      int sy = this.posY - dy;
      // From timer 8 down to 1, the number moves from 8 to 30 pixels above the hero and back down
      // to 13, while shifting from 10 to 28 pixels right.
      switch (this.hitEffectTimer) { case 1:
        case 2:
          GraphicsUtil.drawRedNumber(graphics, damage, sx + 28, sy - 13);
          break;
        case 3:
        case 4:
          GraphicsUtil.drawRedNumber(graphics, damage, sx + 24, sy - 22);
          break;
        case 5:
        case 6:
          GraphicsUtil.drawRedNumber(graphics, damage, sx + 20, sy - 30);
          break;
        case 7:
          GraphicsUtil.drawRedNumber(graphics, damage, sx + 16, sy - 20);
          break;
        case 8:
          GraphicsUtil.drawRedNumber(graphics, damage, sx + 10, sy - 8);
          break; }
      
      this.hitEffectTimer--;
      // Ends a stun once the number has been shown for three paints.
      if (this.hitEffectTimer < 6 && this.state == 4)
        setState((byte)0); 
    } 
    if (this.rightHitFlash > 0) {
      this.rightHitFlash--;
      if (GameView.animFrame % 2 != 0)
        GraphicsUtil.drawImageClipped(graphics, null, this.posX - dx, this.posY - 15 - dy, 0, 0, 14, 12); 
    } else if (this.leftHitFlash > 0) {
      this.leftHitFlash--;
      if (GameView.animFrame % 2 != 0)
        GraphicsUtil.drawImageClipped(graphics, null, this.posX - dx, this.posY - 15 - dy, 14, 0, 14, 12); 
    } 
    // Key hints for the tutorial steps that wait for a press. Each alternates between colour
    // 12846855 while animFrame is below 3 and colour -1 otherwise.
    switch (GameView.progress[0])
    {
      case 7:
      case 8:
        if (GameView.animFrame < 3) {
          GraphicsUtil.drawColoredText(graphics, "按5", this.posX - dx, this.posY - dy + this.boxH, 12846855, 0);
        } else {
          GraphicsUtil.drawColoredText(graphics, "按5", this.posX - dx, this.posY - dy + this.boxH, -1, 0);
        } 
        break;
        
      case 16:
        if (GameView.animFrame < 3) {
          GraphicsUtil.drawColoredText(graphics, "按9", this.posX - dx - 20, this.posY - dy + 20, 12846855, 0);
        } else {
          GraphicsUtil.drawColoredText(graphics, "按9", this.posX - dx - 20, this.posY - dy + 20, -1, 0);
        } 
        break;
        
      case 22:
      case 23:
        if (GameView.animFrame < 3) {
          GraphicsUtil.drawColoredText(graphics, "按0", this.posX - dx - 20, this.posY - dy + 20, 12846855, 0);
        } else {
          GraphicsUtil.drawColoredText(graphics, "按0", this.posX - dx - 20, this.posY - dy + 20, -1, 0);
        } 
        break;
        
      case 25:
        if (GameView.animFrame < 3) {
          GraphicsUtil.drawColoredText(graphics, "按住5键", this.posX - dx - 20, this.posY - dy + 20, 12846855, 0);
        } else {
          GraphicsUtil.drawColoredText(graphics, "按住5键", this.posX - dx - 20, this.posY - dy + 20, -1, 0);
        } 
        break;
        
      case 77:
        if (GameView.animFrame < 3) {
          GraphicsUtil.drawColoredText(graphics, "按右软键", this.posX - dx - 15, this.posY - dy + 20, 12846855, 0);
          break;
        } 
        GraphicsUtil.drawColoredText(graphics, "按右软键", this.posX - dx - 15, this.posY - dy + 20, -1, 0);
        break;
    } 
  }
  
  public final int getBuffTimer() {
    return this.buffTimer;
  }
  
  /**
   * Caps the count at 999 with no lower bound, indexed directly by stone kind 0 to 2.
   */
  public final void addStones(int kind, int amount) {
    this.stoneCounts[kind] += amount;
    if (this.stoneCounts[kind] > 999)
      this.stoneCounts[kind] = 999; 
  }
  
  /**
   * Lays the twelve skills out in three rows of four 19-pixel cells from (40,20), using row i>>2
   * and column i%4. Unlearned skills get the noImage overlay and learned ones their level number.
   * The selected skill's icon, name and scrolling description are drawn in lineHeight rows above
   * the 160-pixel bottom, followed by the stone labels and counts.
   */
  public final void drawSkillGrid(Graphics graphics, Image[] icons) {
    for (int i = 0; i < this.skills.length; i++) {
      int row = i >> 2;
      int col = i % 4;
      byte level = this.skills[i].getLevel();
      Weapon.drawIcon(icons[i], graphics, 40 + col * 19, 20 + row * 19);
      if (level == 0) {
        graphics.drawImage(GraphicsUtil.noImage, 40 + col * 19, 20 + row * 19, 0);
      } else {
        GraphicsUtil.drawScore(graphics, level, 55 + col * 19, 20 + row * 19);
      } 
      if (this.selectedSlot == i) {
        graphics.drawImage(icons[i], 5, 160 - GameConfig.lineHeight * 4, 0);
        GraphicsUtil.drawColoredText(graphics, this.skills[i].getName(), 20, 160 - GameConfig.lineHeight * 4, 16768815, 0);
        GraphicsUtil.drawScrollingText(graphics, GameConfig.skillDescriptions[i], GameConfig.listCharsPerLine - 1, 160 - GameConfig.lineHeight * 2, 2);
      } 
    } 
    graphics.setColor(0);
    for (int i = 0; i < 3; i++) {
      graphics.drawString(this.elementLabels[i], 0, 20 + i * 19, 0);
      graphics.drawString(this.elementNames[i] + this.stoneCounts[i], i * 42, 160 - GameConfig.lineHeight * 3, 0);
    } 
  }
  
  /**
   * An index of 3 or more, passed while an action menu is open, draws the box in colour 0 instead
   * of -1.
   */
  public static void drawSelectionBox(Graphics graphics, int x, int y, int selectedIndex) {
    if (selectedIndex < 3) {
      graphics.setColor(-1);
    } else {
      graphics.setColor(0);
    } 
    graphics.drawRect(x, y, 14, 14);
  }
  
  /**
   * Draws the action menu panels 30 pixels apart from y=60: three for ordinary items and two for
   * kind 9, with labels centered as three characters. It then outlines the row at menuCursor,
   * choosing the outline colour by the opposite rule from drawSelectionBox.
   */
  private void drawEquipMenu(Graphics g, byte selectedSlot) {
    if (GameView.isGuard13Broken())
      return; 
    Item item = (Item)this.inventory.elementAt(this.inventoryIndex);
    int height = GameConfig.lineHeight + 10;
    int x = 10 + (70 - GameConfig.charWidth * 3 >> 1);
    if (item.kind != 9) {
      for (int b = 0; b < 3; b++) {
        GraphicsUtil.drawPanel(g, 10, 60 + b * 30, 70, height);
        GraphicsUtil.drawColoredText(g, this.equipMenuItems[b], x, 60 + b * 30 + 5, 16768815, 0);
      } 
    } else {
      for (int b = 0; b < 2; b++) {
        GraphicsUtil.drawPanel(g, 10, 60 + b * 30, 70, height);
        GraphicsUtil.drawColoredText(g, this.itemMenuItems[b], x, 60 + b * 30 + 5, 16768815, 0);
      } 
    } 
    if (selectedSlot < 3) {
      g.setColor(0);
    } else {
      g.setColor(-1);
    } 
    g.drawRect(10, 60 + this.menuCursor * 30, 70, height);
  }
  
  public final void resetMenu() {
    this.actionMenuOpen = false;
    this.confirmOpen = false;
    this.menuCursor = 0;
    this.confirmCursor = 0;
  }
  
  /**
   * One update of the task screen, which does nothing when there is neither a queued task nor a
   * story quest. Three layers are checked from the innermost outward: drop confirmation, action
   * menu, then the cursor.
   */
  public final void updateQuestMenu() {
    int questCount = this.quests.size();
    if (questCount == 0 && this.currentQuest == null)
      return; 
    if (!this.confirmOpen) {
      if (!this.actionMenuOpen) {
        if (this.currentQuest == null) {
          if (GameView.leftPressed) {
            // Without a story quest, the cursor wraps over 0 to count-1; with one, -1 is added for
            // it. Example: with one queued task and a story quest, right from 0 gives -1.
            this.questIndex--;
            this.questIndex = (this.questIndex < 0) ? (questCount - 1) : this.questIndex;
          } else if (GameView.rightPressed) {
            this.questIndex++;
            this.questIndex = (this.questIndex > questCount - 1) ? 0 : this.questIndex;
          } else if (GameView.firePressed) {
            this.actionMenuOpen = true;
          } 
        } else if (GameView.leftPressed) {
          this.questIndex--;
          this.questIndex = (this.questIndex < -1) ? (questCount - 1) : this.questIndex;
        } else if (GameView.rightPressed) {
          this.questIndex++;
          this.questIndex = (this.questIndex > questCount - 1) ? -1 : this.questIndex;
        } else if (GameView.firePressed) {
          this.actionMenuOpen = true;
        } 
      } else {
        // At -1 the story quest is shown; it cannot be dropped, so fire just closes the menu. For
        // a task, row 0 goes back and row 1 asks to drop it.
        switch (this.questIndex) {
          case -1:
            if (GameView.firePressed)
              this.actionMenuOpen = false; 
            break;
          
          default:
            if (GameView.upPressed) {
              this.menuCursor--;
              this.menuCursor = (this.menuCursor < 0) ? 1 : this.menuCursor;
            } else if (GameView.downPressed) {
              this.menuCursor++;
              this.menuCursor = (this.menuCursor > 1) ? 0 : this.menuCursor;
            } else if (GameView.firePressed) {
              switch (this.menuCursor) {
                case 0:
                  resetMenu();
                  break;
                
                case 1:
                  this.confirmOpen = true;
                  break;
              } 
            } 
            break;
        } 
      } 
    } else if (GameView.upPressed) {
      this.confirmCursor--;
      this.confirmCursor = (this.confirmCursor < 0) ? 1 : this.confirmCursor;
    } else if (GameView.downPressed) {
      this.confirmCursor++;
      this.confirmCursor = (this.confirmCursor > 1) ? 0 : this.confirmCursor;
    } else if (GameView.firePressed) {
      switch (this.confirmCursor) {
        case 0:
          // Confirming removes the task under the cursor, moves the cursor back one and clears the
          // progress, then falls into the cancel case, which closes the menus and sets the cursor
          // to -1 if the queue is now empty.
          this.quests.removeElementAt(this.questIndex--);
          this.questProgress = -1;
        
        case 1:
          resetMenu();
          if (this.quests.size() == 0)
            this.questIndex = -1; 
          break;
        
        default:
          GameView.clearKeys();
          return;
      } 
    } 
    // Keys are cleared on each update, so one press acts only once.
    GameView.clearKeys();
  }
  
  /**
   * Draws the hero name, a 3 by 3 window of the 30-cell inventory with a scroll knob, the details
   * of the item under the cursor, the equipment slots, and the sell confirmation when it is open.
   */
  public final void drawInventory(Graphics g, Image[] itemIcons, byte selectedSlot) {
    Item item = null;
    int invSize = this.inventory.size();
    g.setColor(-1);
    g.drawString(this.heroName, 65, 40, 0);
    for (int i = 0; i < 4; i++) {
      g.drawLine(0, 20 + i * 19, 57, 20 + i * 19);
      g.drawLine(i * 19, 20, i * 19, 77);
    } 
    // The knob moves 3 pixels per row: index 29 puts it at 48, so its 21-pixel height ends at 69,
    // the bottom of the 49-pixel track.
    int y = 21 + this.inventoryIndex / 3 * 3;
    if (invSize > 0) {
      g.setColor(0);
      g.drawRect(59, 20, 3, 49);
      g.setColor(-1);
      g.fillRect(60, y, 2, 21);
      int i;
      // The window shows rows 0 to 2 while the cursor is in the first row, rows 7 to 9 once the
      // cursor is past index 26, and otherwise starts one row above the cursor's row. Example:
      // index 10 gives j = 6, which shows cells 6 to 14 with the cursor in the middle row.
      if (this.inventoryIndex < 3) {
        for (i = 0; i < invSize && i < 9; i++) {
          item = (Item)this.inventory.elementAt(i);
          if (item.kind != 9) {
            item.drawIcon(g, itemIcons[GraphicsUtil.iconIndexOf(item.kind)], 1 + i % 3 * 19, 20 + i / 3 * 19, true);
          } else {
            // Kind 9 is drawn with the view's chest image instead of an icon from itemIcons, and
            // its text comes from itemTexts[9].
            item.drawIcon(g, this.game.boxImage, 1 + i % 3 * 19, 20 + i / 3 * 19, true);
          } 
          if (i == this.inventoryIndex) {
            byte kind = item.kind;
            item.drawStats(g);
            if (item.kind != 9) {
              item.drawIcon(g, itemIcons[GraphicsUtil.iconIndexOf(kind)], 11, 85, false);
              // The name is centered in 70 pixels starting at x=35, using charWidth per character.
              GraphicsUtil.drawColoredText(g, GameConfig.itemTexts[kind][0], 35 + (70 - GameConfig.itemTexts[kind][0].length() * GameConfig.charWidth >> 1), 85, 4263, 0);
              GraphicsUtil.drawScrollingText(g, GameConfig.itemTexts[kind][1], GameConfig.listCharsPerLine - 1, 120, 2);
            } else {
              item.drawIcon(g, this.game.boxImage, 11, 85, false);
              GraphicsUtil.drawColoredText(g, GameConfig.itemTexts[9][0], 35 + (70 - GameConfig.itemTexts[9][0].length() * GameConfig.charWidth >> 1), 85, 4263, 0);
              GraphicsUtil.drawScrollingText(g, GameConfig.itemTexts[9][1], GameConfig.listCharsPerLine - 1, 120, 2);
            } 
          } 
        } 
        if (!this.actionMenuOpen) {
          drawSelectionBox(g, 1 + this.inventoryIndex % 3 * 19, 20 + this.inventoryIndex / 3 * 19, selectedSlot);
        } else {
          drawSelectionBox(g, 1 + this.inventoryIndex % 3 * 19, 20 + this.inventoryIndex / 3 * 19, 3);
          drawEquipMenu(g, selectedSlot);
        } 
      } else if (this.inventoryIndex > 26) {
        for (i = 21; i < invSize && i < 30; i++) {
          item = (Item)this.inventory.elementAt(i);
          if (item.kind != 9) {
            item.drawIcon(g, itemIcons[GraphicsUtil.iconIndexOf(item.kind)], 1 + i % 3 * 19, 20 + (i - 21) / 3 * 19, true);
          } else {
            item.drawIcon(g, this.game.boxImage, 1 + i % 3 * 19, 20 + (i - 21) / 3 * 19, true);
          } 
          if (i == this.inventoryIndex) {
            byte kind = item.kind;
            item.drawStats(g);
            if (item.kind != 9) {
              item.drawIcon(g, itemIcons[GraphicsUtil.iconIndexOf(kind)], 11, 85, false);
              GraphicsUtil.drawColoredText(g, GameConfig.itemTexts[kind][0], 35 + (70 - GameConfig.itemTexts[kind][0].length() * GameConfig.charWidth >> 1), 85, 4263, 0);
              GraphicsUtil.drawScrollingText(g, GameConfig.itemTexts[kind][1], GameConfig.listCharsPerLine - 1, 120, 2);
            } else {
              item.drawIcon(g, this.game.boxImage, 11, 85, false);
              GraphicsUtil.drawColoredText(g, GameConfig.itemTexts[9][0], 35 + (70 - GameConfig.itemTexts[9][0].length() * GameConfig.charWidth >> 1), 85, 4263, 0);
              GraphicsUtil.drawScrollingText(g, GameConfig.itemTexts[9][1], GameConfig.listCharsPerLine - 1, 120, 2);
            } 
          } 
        } 
        if (!this.actionMenuOpen) {
          drawSelectionBox(g, 1 + this.inventoryIndex % 3 * 19, 20 + (this.inventoryIndex - 21) / 3 * 19, selectedSlot);
        } else {
          drawSelectionBox(g, 1 + this.inventoryIndex % 3 * 19, 20 + (this.inventoryIndex - 21) / 3 * 19, 3);
          drawEquipMenu(g, selectedSlot);
        } 
      } else {
        int j = (this.inventoryIndex - 3) / 3 * 3;
        for (i = j; i < invSize && i < j + 9; i++) {
          item = (Item)this.inventory.elementAt(i);
          if (item.kind != 9) {
            item.drawIcon(g, itemIcons[GraphicsUtil.iconIndexOf(item.kind)], 1 + i % 3 * 19, 20 + (i - j) / 3 * 19, true);
          } else {
            item.drawIcon(g, this.game.boxImage, 1 + i % 3 * 19, 20 + (i - j) / 3 * 19, true);
          } 
          if (i == this.inventoryIndex) {
            byte kind = item.kind;
            item.drawStats(g);
            if (item.kind != 9) {
              item.drawIcon(g, itemIcons[GraphicsUtil.iconIndexOf(kind)], 11, 85, false);
              GraphicsUtil.drawColoredText(g, GameConfig.itemTexts[kind][0], 35 + (70 - GameConfig.itemTexts[kind][0].length() * GameConfig.charWidth >> 1), 85, 4263, 0);
              GraphicsUtil.drawScrollingText(g, GameConfig.itemTexts[kind][1], GameConfig.listCharsPerLine - 1, 120, 2);
            } else {
              item.drawIcon(g, this.game.boxImage, 11, 85, false);
              GraphicsUtil.drawColoredText(g, GameConfig.itemTexts[9][0], 35 + (70 - GameConfig.itemTexts[9][0].length() * GameConfig.charWidth >> 1), 85, 4263, 0);
              GraphicsUtil.drawScrollingText(g, GameConfig.itemTexts[9][1], GameConfig.listCharsPerLine - 1, 120, 2);
            } 
          } 
        } 
        if (!this.actionMenuOpen) {
          drawSelectionBox(g, 1 + this.inventoryIndex % 3 * 19, 20 + (this.inventoryIndex - j) / 3 * 19, selectedSlot);
        } else {
          drawSelectionBox(g, 1 + this.inventoryIndex % 3 * 19, 20 + (this.inventoryIndex - j) / 3 * 19, 3);
          drawEquipMenu(g, selectedSlot);
        } 
      } 
    } 
    g.setColor(-1);
    g.drawRect(112, 20, 15, 15);
    g.drawRect(112, 40, 15, 15);
    int slot;
    for (slot = 0; slot < 3; slot++) {
      if (this.equipped[slot] != null)
        this.equipped[slot].drawIcon(g, itemIcons[GraphicsUtil.iconIndexOf((this.equipped[slot]).kind)], 95, 20 + slot * 20, true); 
      g.drawRect(95, 20 + slot * 20, 15, 15);
    } 
    if (this.equipped[3] != null)
      this.equipped[3].drawIcon(g, itemIcons[GraphicsUtil.iconIndexOf((this.equipped[3]).kind)], 112, 40, true); 
    if (this.equipped[4] != null)
      this.equipped[4].drawIcon(g, itemIcons[GraphicsUtil.iconIndexOf((this.equipped[4]).kind)], 112, 20, true); 
    // The sale question is drawn only for items other than kind 9, which have no sell row.
    if (this.confirmOpen && ((Item)this.inventory.elementAt(this.inventoryIndex)).kind != 9) {
      GraphicsUtil.drawPanel(g, 2, 80, 124, 76);
      GraphicsUtil.drawWrappedText(g, "确认卖出？", 5, 90);
      GraphicsUtil.drawWrappedText(g, "是", 1, 110);
      GraphicsUtil.drawWrappedText(g, "否", 1, 130);
      g.setColor(4263);
      g.fillArc(44, 113 + this.confirmCursor * 20, 5, 5, 0, 360);
    } 
  }
  
  /**
   * One update of the inventory screen, with three modes checked in order: sell confirmation,
   * action menu, then cursor movement. Each mode clears the keys at the end, so a press acts only
   * once.
   */
  public final void updateInventory() {
    Item item = null;
    int invSize = this.inventory.size();
    if (this.confirmOpen) {
      if (GameView.downPressed) {
        this.confirmCursor++;
        if (this.confirmCursor > 1)
          this.confirmCursor = 0; 
      } else if (GameView.upPressed) {
        this.confirmCursor--;
        if (this.confirmCursor < 0)
          this.confirmCursor = 1; 
      } else if (GameView.firePressed) {
        GameView.firePressed = false;
        switch (this.confirmCursor) {
          case 0:
            item = (Item)this.inventory.elementAt(this.inventoryIndex);
            // An equipped item is unequipped first, so its bonus leaves equipDefense before the
            // entry is removed.
            if (item.equipped) {
              adjustEquipment(item.kind, false);
              this.equipped[item.getSlotType()] = null; 
            } 
            this.inventory.removeElementAt(this.inventoryIndex);
            // Kinds below 12 sell for 1 gold and others for a fifth of their price, so a price of
            // 500 gives 100.
            if (item.kind < 12) {
              addGold(1);
              resetMenu();
              break;
            } 
            addGold(GameConfig.itemPrices[item.kind] / 5);
            resetMenu();
            break;
          
          case 1:
            resetMenu();
            break;
        } 
      } 
      GameView.clearKeys();
      return;
    } 
    if (this.actionMenuOpen) {
      item = (Item)this.inventory.elementAt(this.inventoryIndex);
      if (GameView.downPressed) {
        if (item.kind != 9) {
          this.menuCursor++;
          this.menuCursor = (this.menuCursor > 2) ? 0 : this.menuCursor;
        } else {
          this.menuCursor++;
          this.menuCursor = (this.menuCursor > 1) ? 0 : this.menuCursor;
        } 
      } else if (GameView.upPressed) {
        if (item.kind != 9) {
          this.menuCursor--;
          this.menuCursor = (this.menuCursor < 0) ? 2 : this.menuCursor;
        } else {
          this.menuCursor--;
          this.menuCursor = (this.menuCursor < 0) ? 1 : this.menuCursor;
        } 
      } else if (GameView.firePressed) {
        GameView.firePressed = false;
        if (item.kind != 9) {
          switch (this.menuCursor) {
            case 0:
              // Equipping into an occupied slot removes the old item's bonus and clears its flag,
              // but leaves it in the inventory.
              int slotType = item.getSlotType();
              if (this.equipped[slotType] != null) {
                adjustEquipment((this.equipped[slotType]).kind, false);
                (this.equipped[slotType]).equipped = false;
              } 
              this.equipped[slotType] = item;
              item.equipped = true;
              adjustEquipment((this.equipped[slotType]).kind, true);
              resetMenu();
              break;
            
            case 1:
              resetMenu();
              break;
            
            case 2:
              this.confirmOpen = true;
              break;
          } 
        
        } else {
          switch (this.menuCursor) {
            case 0:
              GameView.openMenu(22);
              break;
            
            case 1:
              resetMenu();
              break;
          } 
        } 
      } 
      GameView.clearKeys();
      return;
    } 
    if (invSize > 0)
      if (GameView.downPressed) {
        GraphicsUtil.resetScroll();
        // Down wraps from the last row to the same column of the first: index 28 gives 31, which
        // is above 29, so the result is 28 % 3 = 1. Up wraps the other way: index 1 gives 28.
        this.inventoryIndex = (this.inventoryIndex + 3 > 29) ? (this.inventoryIndex % 3) : (this.inventoryIndex + 3);
      } else if (GameView.upPressed) {
        GraphicsUtil.resetScroll();
        this.inventoryIndex = (this.inventoryIndex - 3 < 0) ? (this.inventoryIndex + 30 - 3) : (this.inventoryIndex - 3);
      } else if (GameView.rightPressed) {
        GraphicsUtil.resetScroll();
        // Right wraps within the row: index 2 becomes 3, a multiple of 3, and goes back to 0. Left
        // from 0 gives -1, which the < 0 test catches because -1 % 3 is -1 in Java, and becomes 2.
        this.inventoryIndex++;
        if (this.inventoryIndex % 3 == 0)
          this.inventoryIndex -= 3; 
      } else if (GameView.leftPressed) {
        GraphicsUtil.resetScroll();
        this.inventoryIndex--;
        if (this.inventoryIndex % 3 == 2 || this.inventoryIndex < 0)
          this.inventoryIndex += 3; 
      } else if (GameView.firePressed && this.inventoryIndex < invSize) {
        this.actionMenuOpen = true;
      }  
    GameView.clearKeys();
  }
  
  /**
   * Appends a new entry with the given count. Entries of the same kind are not merged, and the
   * 30-entry limit is not checked here.
   */
  public final void addItem(Item item, int count) {
    this.inventory.addElement(item);
    item.setCount(count);
  }
  
  public final boolean isInventoryFull() {
    if (this.inventory.size() < 30)
      return false; 
    return true;
  }
  
  /**
   * Writes the hero to the "bx" store as one record of primitive fields, in exactly the order
   * loadGame reads them. A success or failure message is shown.
   */
  public final void saveGame() {
    try {
      // Opening with true creates the store if it does not exist yet.
      RecordStore store = RecordStore.openRecordStore("bx", true);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bo);
      dos.writeInt(this.posX);
      dos.writeInt(this.posY);
      dos.writeInt(this.direction);
      dos.writeInt(this.frameOffset);
      dos.writeInt(this.level);
      dos.writeInt(this.hp);
      dos.writeInt(this.maxHp);
      dos.writeInt(this.mp);
      dos.writeInt(this.maxMp);
      dos.writeInt(this.baseAttack);
      dos.writeInt(this.attackPower);
      dos.writeInt(this.defense);
      dos.writeInt(this.equipDefense);
      dos.writeInt(this.equipHp);
      dos.writeInt(this.expGained);
      dos.writeInt(this.strength);
      dos.writeInt(this.vitality);
      dos.writeInt(this.spirit);
      dos.writeInt(this.intellect);
      dos.writeInt(this.gold);
      // questFlag is the only field written as a single byte; loadGame reads it with readByte at
      // the same position.
      dos.writeByte(this.questFlag);
      dos.writeInt(this.levelUps);
      dos.writeInt(this.stoneCounts[0]);
      dos.writeInt(this.stoneCounts[1]);
      dos.writeInt(this.stoneCounts[2]);
      // Twelve skill levels come next, then the inventory size followed by kind, count and
      // equipped flag for each item. The equipped array itself is not written; loadGame rebuilds
      // it from those flags.
      for (int i = 0; i < this.skills.length; i++)
        dos.writeInt(this.skills[i].getLevel()); 
      int invSize = this.inventory.size();
      dos.writeInt(invSize);
      Item item = null;
      for (int j = 0; j < invSize; j++) {
        item = (Item)this.inventory.elementAt(j);
        dos.writeInt(item.kind);
        dos.writeInt(item.getCount());
        if (item.equipped) {
          dos.writeBoolean(true);
          continue;
        } 
        dos.writeBoolean(false);
      } 
      if (this.currentQuest != null) {
        dos.writeBoolean(true);
        dos.writeInt(this.currentQuest.getType());
        dos.writeUTF(this.currentQuest.getTitle());
        dos.writeUTF(this.currentQuest.getDescription());
      } else {
        dos.writeBoolean(false);
      } 
      // Only the head of the task queue is stored.
      if (this.quests.size() > 0) {
        Quest quest = (Quest)this.quests.elementAt(0);
        dos.writeBoolean(true);
        dos.writeInt(quest.getType());
        dos.writeUTF(quest.getTitle());
        dos.writeUTF(quest.getDescription());
      } else {
        dos.writeBoolean(false);
      } 
      dos.writeInt(this.questProgress);
      dos.writeInt(this.completedTasks);
      byte[] data = bo.toByteArray();
      // Record IDs start at 1 and rise with each add, so in a store with no deletions the third
      // record added gets ID 3. That is the ID loadGame reads and that later saves overwrite.
      if (store.getNumRecords() < 3) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(3, data, 0, data.length);
      } 
      bo.close();
      dos.close();
      store.closeRecordStore();
      GameView.showMessage("保存成功");
    } catch (Exception e) {
      System.out.println("save hero rms error");
      GameView.showMessage("保存失败");
    } 
  }
  
  /**
   * Reads the record written by saveGame back into the fields, field by field in the same order.
   * It does nothing when the guard check fails or no save is flagged.
   */
  private void loadGame(boolean exists) {
    if (GameView.isGuard13Broken())
      return; 
    if (!exists)
      return; 
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("bx", true);
      // An empty store means there is nothing to load; the finally block still closes it.
      if (store.getNumRecords() == 0)
        return; 
      byte[] data = store.getRecord(3);
      ByteArrayInputStream bi = new ByteArrayInputStream(data);
      DataInputStream dis2 = new DataInputStream(bi);
      // savedX and savedY are set as well, so a restorePosition right after loading stays at the
      // loaded spot.
      this.savedX = this.posX = dis2.readInt();
      this.savedY = this.posY = dis2.readInt();
      setVisible(true);
      // setState(0) runs before direction and frameOffset are read, so both end up with the saved
      // values.
      setState((byte)0);
      this.direction = dis2.readInt();
      this.frameOffset = dis2.readInt();
      this.level = dis2.readInt();
      this.hp = dis2.readInt();
      this.maxHp = dis2.readInt();
      this.mp = dis2.readInt();
      this.maxMp = dis2.readInt();
      this.baseAttack = dis2.readInt();
      this.attackPower = dis2.readInt();
      this.defense = dis2.readInt();
      this.equipDefense = dis2.readInt();
      this.equipHp = dis2.readInt();
      this.expGained = dis2.readInt();
      // expToNext is not stored; it is recomputed from the loaded level.
      this.expToNext = expForLevel(this.level + 1);
      this.strength = dis2.readInt();
      this.vitality = dis2.readInt();
      this.spirit = dis2.readInt();
      this.intellect = dis2.readInt();
      this.gold = dis2.readInt();
      this.questFlag = dis2.readByte();
      this.levelUps = dis2.readInt();
      this.stoneCounts[0] = dis2.readInt();
      this.stoneCounts[1] = dis2.readInt();
      this.stoneCounts[2] = dis2.readInt();
      for (int i = 0; i < this.skills.length; i++)
        this.skills[i].setLevel(dis2.readInt()); 
      int invSize = dis2.readInt();
      Item item = null;
      for (int j = 0; j < invSize; j++) {
        // Items are appended to the inventory the constructor created, and an equipped item is put
        // back in the slot its type selects. equipDefense and equipHp were read directly, so
        // adjustEquipment is not run again.
        item = new Item(dis2.readInt());
        item.setCount(dis2.readInt());
        item.equipped = dis2.readBoolean();
        this.inventory.addElement(item);
        if (item.equipped)
          this.equipped[item.getSlotType()] = item; 
      } 
      if (dis2.readBoolean())
        this.currentQuest = new Quest(dis2.readInt(), dis2.readUTF(), dis2.readUTF()); 
      if (dis2.readBoolean()) {
        Quest quest = new Quest(dis2.readInt(), dis2.readUTF(), dis2.readUTF());
        this.quests.addElement(quest);
      } 
      this.questProgress = dis2.readInt();
      this.completedTasks = dis2.readInt();
      bi.close();
      dis2.close();
    } catch (Exception e) {
      System.out.println("load hero rms error");
    } finally {
      try {
        // If opening failed, store is still null; the exception this raises is caught and ignored
        // here.
        store.closeRecordStore();
      } catch (Exception e) {} 
    } 
  }
}
