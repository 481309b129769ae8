package unnamed;

/**
 * Static tables: text metrics, item, skill and map texts, prices, equipment values, and the
 * direction, orbit and recolor tables.
 */
public final class GameConfig
{
    private GameConfig() {
    }

    // ---- Text metrics (pixels, 128x160 screen; the default font draws a CJK glyph 11 px wide
    // and 14 px high) ----

    /** Width reserved for one character. */
    public static final int charWidth = 12;

    /** Distance between text lines. */
    public static final int lineHeight = 16;

    /** Height of one text line inside a panel (the map name banner). */
    public static final int charHeight = 14;

    /** Characters per line of a dialog and of the loading tips. Sign texts are padded for 10. */
    public static final int charsPerLine = 10;

    /** Characters per line of the main menu's help text. */
    public static final int helpCharsPerLine = 10;

    /** Characters per line of the shop descriptions and of the equipment stat line. */
    public static final int shopCharsPerLine = 10;

    /** Characters per line; the inventory and skill descriptions use listCharsPerLine - 1. */
    public static final int listCharsPerLine = 10;

    /** The box around the selected ShopPanel tab (one character). */
    public static final int tabWidth = 13;

    public static final int tabHeight = 15;

    // ---- Items, by kind 0..71 ----
    // 0-8 potions (Hero.applyItemEffect; 3-5 go on key 3, the others on key 1), 9 秘宝箱,
    // 10-13 the 女神 stat items (ItemShop mode 0, gold), 14-19 the 魔神 goods (ItemShop mode 1,
    // stones), 20-26 unused, 27-41 hand, 42-56 body, 57-71 feet equipment (ShopPanel tabs).

    /** Defence of equipment 27..71 (index kind-27); entries 0..5 also serve kinds 14..19. */
    public static final int[] armorDefense = new int[45];

    /** Defence added when equipment 27..71 is worn (index kind-27): the same as armorDefense. */
    public static final int[] defenseBonus = new int[45];

    /** Hp bonus of the 魔神 goods 14..19 (index kind-14). */
    public static final int[] armorHp = {
        500, 1000, 800, 600, 1000, 800
    };

    /** Gold prices. ShopPanel charges [0..8] for ten. Kinds 12 and up sell back for a fifth. */
    public static final int[] itemPrices = new int[72];

    /** Name and description shown in the inventory and in ItemShop. */
    public static final String[][] itemTexts = new String[72][];

    /** Name and description shown in ShopPanel. */
    public static final String[][] itemInfo = new String[72][];

    // Equipment: 15 grades per slot, cheapest first.
    private static final String[] GRADES = {
        "布", "皮", "藤", "铜", "铁", "钢", "银", "金", "玉", "晶", "玄铁", "秘银", "精金", "龙鳞", "龙骨"
    };
    private static final String[] SLOT_NAMES = { "护手", "甲", "靴" };
    private static final String[] SLOT_PLACES = { "手部", "身体", "脚部" };
    private static final int[][] SLOT_DEFENSE = {
        { 2, 4, 6, 9, 12, 15, 19, 23, 28, 33, 39, 45, 52, 60, 70 },
        { 3, 6, 9, 13, 17, 22, 28, 34, 41, 49, 58, 68, 79, 91, 105 },
        { 2, 4, 6, 9, 12, 15, 19, 23, 28, 33, 39, 45, 52, 60, 70 }
    };
    private static final int[][] SLOT_PRICES = {
        { 100, 250, 450, 700, 1000, 1500, 2200, 3000, 4000, 5500, 7500, 10000, 14000, 19000, 26000 },
        { 150, 350, 650, 1000, 1500, 2200, 3200, 4500, 6000, 8000, 11000, 15000, 20000, 28000, 38000 },
        { 100, 250, 450, 700, 1000, 1500, 2200, 3000, 4000, 5500, 7500, 10000, 14000, 19000, 26000 }
    };

    static
    {
        String[][] texts = {
            // 0-8: potions (names of at most 3 characters: ShopPanel appends "10个")
            { "红药水", "恢复生命600点。装备后按1键使用。" },
            { "小红药", "恢复10%生命。装备后按1键使用。" },
            { "大红药", "恢复一半生命。装备后按1键使用。" },
            { "蓝药水", "恢复魔力500点。装备后按3键使用。" },
            { "小蓝药", "恢复10%魔力。装备后按3键使用。" },
            { "大蓝药", "恢复一半魔力。装备后按3键使用。" },
            { "紫药水", "恢复生命500点、魔力300点。装备后按1键使用。" },
            { "小紫药", "恢复10%生命和魔力。装备后按1键使用。" },
            { "花露水", "恢复1/4生命和魔力。装备后按1键使用。" },
            // 9
            { "秘宝箱", "开启后随机获得一件装备。" },
            // 10-13: ItemShop mode 0, prices as in ItemShop.prices
            { "力量秘药", "力量+18。需32000金。" },
            { "体质秘药", "体质+18。需30000金。" },
            { "智力秘药", "智力+18。需35000金。" },
            { "全能秘药", "力量、体质、潜能、智力各+20。需45000金。" },
            // 14-19: ItemShop mode 1 (defence armorDefense[k-14], hp armorHp[k-14])
            { "暗石护手", "手部装备，防御力+2。需暗石750。" },
            { "神暗战甲", "身体装备，防御力+4。需暗石800、神石800。" },
            { "暗石之靴", "脚部装备，防御力+6。需暗石999。" },
            { "神石护手", "手部装备，防御力+9。需神石800。" },
            { "魔暗战甲", "身体装备，防御力+12。需暗石800、魔石800。" },
            { "神石之靴", "脚部装备，防御力+15。需神石999。" }
        };
        int[] prices = {
            300, 60, 800, 300, 60, 800, 500, 100, 500,
            0,
            32000, 30000, 35000, 45000,
            5000, 8000, 6000, 5000, 8000, 6000
        };
        for (int k = 0; k < texts.length; k++) {
            itemTexts[k] = texts[k];
            itemInfo[k] = texts[k];
            itemPrices[k] = prices[k];
        }
        // 20-26 are never created.
        for (int k = texts.length; k < 27; k++) {
            itemTexts[k] = new String[] { "", "" };
            itemInfo[k] = itemTexts[k];
        }
        // 27-71: equipment. The inventory prints "防御力+N" itself (Item.drawStats) where the
        // description would go, so the inventory description stays empty.
        for (int slot = 0; slot < 3; slot++) {
            for (int grade = 0; grade < 15; grade++) {
                int i = slot * 15 + grade;
                int kind = 27 + i;
                String name = GRADES[grade] + SLOT_NAMES[slot];
                armorDefense[i] = SLOT_DEFENSE[slot][grade];
                defenseBonus[i] = SLOT_DEFENSE[slot][grade];
                itemPrices[kind] = SLOT_PRICES[slot][grade];
                itemTexts[kind] = new String[] { name, "" };
                itemInfo[kind] = new String[] {
                    name, SLOT_PLACES[slot] + "装备，防御力+" + SLOT_DEFENSE[slot][grade] + "。"
                };
            }
        }
    }

    // ---- Skills 0..11 (grid rows 神 0-3, 魔 4-7, 暗 8-11) ----

    /** Starting names; Weapon.setLevel renames 4, 5, 8 and 11 at a set level. */
    public static final String[] weaponNames = {
        "闪避", "反击", "快速蓄力", "快速冷却",
        "落石", "烈风", "强攻", "魔球",
        "暗蚀", "飞龙", "长击", "风暴"
    };

    /** Stones paid per skill level, of the grid row's kind (神石, 魔石, 暗石 for rows 0..2). */
    public static final byte[] weaponCosts = {
        3, 3, 4, 4,
        6, 6, 5, 5,
        5, 5, 3, 8
    };

    /** Skill descriptions. */
    public static final String[] skillDescriptions = {
        "被动技能，受到攻击时有几率闪避。",
        "被动技能，敌人近身时有几率反击。",
        "被动技能，蓄力速度加快。",
        "被动技能，爆发技能冷却加快。",
        "蓄力技能，攻击全屏敌人并使其定身。",
        "蓄力技能，攻击全屏敌人。",
        "#键爆发技能，一段时间内普通攻击增强。",
        "*键爆发技能，召唤魔球环绕自身攻击敌人。",
        "7键爆发技能，攻击前方敌人。",
        "9键爆发技能，向前方发射飞龙。",
        "被动技能，普通攻击范围增大。",
        "蓄力技能，向八个方向发射飞龙。"
    };

    // ---- Maps, by map id 0..56 (ids 19-29 and 41 are never loaded) ----

    public static final String[] mapNames = {
        "野外", "野外", "野外", "狂蟒森林", "狂蟒森林", "狂蟒森林", "港口", "屋内", "野外", "野外",
        "海沙村码头", "村长家", "海沙村", "试炼洞窟", "试炼洞窟", "试炼洞窟", "试炼洞窟", "试炼洞窟", "试炼洞窟", "",
        "", "", "", "", "", "", "", "", "", "",
        "屋内", "野外", "森林", "森林", "森林", "森林", "森林", "森林", "森林", "森林",
        "森林", "", "洞窟", "洞窟", "洞窟", "洞窟", "洞窟", "洞窟", "洞窟", "野外",
        "森林", "森林", "森林", "森林", "森林", "森林", "野外"
    };

    // ---- Other texts ----

    /** Shown when ItemShop opens: mode 0 (女神, stat items for gold), mode 1 (魔神, goods for stones). */
    public static final String[] shopGreetings = {
        "遇到女神：可用金钱购买属性道具。",
        "遇到魔神：可用神石、魔石、暗石换取装备。"
    };

    /** The cries a hit creature may show. */
    public static final String[] hitTexts = {
        "哎哟！", "好痛！"
    };

    // ---- Geometry ----

    /** The orbit of the 魔球 (12 steps of 30 degrees, radius 30 px), one step per update. */
    public static final int[][] orbitOffsets = {
        { 30, 0 }, { 26, 15 }, { 15, 26 }, { 0, 30 }, { -15, 26 }, { -26, 15 },
        { -30, 0 }, { -26, -15 }, { -15, -26 }, { 0, -30 }, { 15, -26 }, { 26, -15 }
    };

    /**
     * Eight shot directions, clockwise from up, in px per update. The callers double the even
     * (straight) rows, so every shot flies at about 4 px per update.
     */
    public static final int[][] directions = {
        { 0, -2 }, { 3, -3 }, { 2, 0 }, { 3, 3 }, { 0, 2 }, { -3, 3 }, { -2, 0 }, { -3, -3 }
    };

    /**
     * Recolor tables (exact ARGB): row 0 -> row 1 for /hero/feilong, row 2 -> row 3 for /hero/qiu.
     * The art must use the row 0 and row 2 colours, fully opaque, for the recolor to show.
     */
    public static final int[][] paletteColors = {
        { 0xFFFF6000, 0xFFFFCC00 },
        { 0xFF9900FF, 0xFFCC66FF },
        { 0xFF60A0FF, 0xFF99DDFF },
        { 0xFFFF3300, 0xFFFFAA66 }
    };
}
