import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Screen state machine: menu callbacks only set gameState and the views it shows; the numeric
 * states are the only link between a menu and the screen drawn next.
 */
public class GameState extends GameCanvas implements Runnable, CommandListener {
    public TextField inputField;
    /**
     * Command types 2 and 4 are Command.BACK and Command.OK. commandAction on this class receives
     * both from the name form.
     */
    public Command backCommand = new Command("返回", 2, 0);
    public Command okCommand = new Command("确定", 4, 0);
    public static final String[] onOffLabels = {"开", "关"};
    public static final String[] mainMenuItems2 = {"人物", "装备", "技能", "帮助", "黑暗战网"};
    public static final String[] statLabels = {"经验", "等级", "金钱"};
    public static final String[] pauseMenuItems = {"返回游戏", "游戏帮助", "游戏设置", "保存退出"};
    public static final String[] helpMenuItems = {"游戏帮助", "按键操作", "游戏关于"};
    public static final String[] settingsItems = {"音乐音效", "光影效果", "帮助提示"};
    public static final String[] roleMenuItems = {"进入游戏", "删除角色"};
    public static final String[] useOptions = {"使用", "丢弃"};
    public static final String[] unequipOptions = {"卸下", "丢弃"};
    public static final String[] buyOptions = {"买进", "取消"};
    public static final String[] sellOptions = {"卖出", "取消"};
    public static final String[] upgradeStates = {"可以升级", "最高级别", "暂时不能升级"};
    public static final int[] attributeIds = {3, 4, 5, 6, 7, 8, 9};
    public static final int[] frameWidths = {7, 3, 3, 3, 6, 4, 6, 3};
    public static final int[] frameHeights = {12, 14, 12, 13, 12, 16, 13, 13};
    public static final int[] buttonXs = {32, 48, 67, 32, 47, 65, 48};
    public static final int[] buttonYs = {48, 37, 46, 81, 61, 82, 115};
    public static final int[] buttonWidths = {13, 15, 14, 14, 17, 16, 15};
    public static final int[] itemPrices = {50, 50, 99, 86, 86, 112, 112, 112};
    /**
     * Entries of -1 are empty shop rows and are ignored when selected.
     */
    public static final byte[] shopItems = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    /**
     * The position in this array is the equip slot: findEquipSlot maps an item category to its
     * index, or -1 when the category is not equippable.
     */
    public static final byte[] equipCategories = {3, 1, 2, 4, 5, 6, 7};
    public byte[] thresholds = {9, 12, 15, 20, 25, 30, 34};
    public byte[] markerIds = {21, 31};
    public int currentStage;
    public static int[] pageSizes = new int[3];
    public static int menuChoice;
    public String[][] itemTexts = new String[3][10];
    public static GameData gameData = new GameData();
    public static byte gameState;
    public static boolean busy;
    public static boolean waiting;

    /**
     * 游戏线程
     */
    private Thread gameThread;

    public static ResourceTable resourceTable;
    public static ResourceTable resourceLoader;

    // 图片资源
    public Image skillIcon;
    public Image magicIcon;
    public Image[] frameImages;
    public Image helpImage;
    public Image backgroundImage;
    public static Image cachedImage;

    public int levelIndex;
    public int turnCounter;
    public int blinkFrame;
    public static byte[] levelFlags = new byte[4];
    public static Actor player;
    public int offsetX;
    public int offsetY;
    public String currentLabel;
    public int mapWidth;
    public int tileWidth;
    public int tileHeight;
    public int baseHp;
    public int attack;
    public String heroName;
    public boolean hasRole;
    public int itemCount;
    public String[] itemNames;
    public String[] itemDescs;
    public String[] skillNames;
    public String[] skillDescs;
    public static int globalCounter;
    public String roleId;
    public boolean shopMode;
    public boolean specialItemUsed = false;
    public String returnName = " ";
    public String returnLabel = " ";
    public int returnColumn;
    public int returnRow;
    public int scriptStep = -1;
    public static byte[] bagItems;
    public static byte[] bagQualities;
    public static byte[] equippedItems = new byte[GameState.equipSlotCount];
    public static byte[] equippedQualities = new byte[GameState.equipSlotCount];
    public static byte[] skillLevels;
    public static String roleName = "player";
    public int counter;
    public GridView mainMenu;
    public GridView statsList;
    public GridView attributeMenu;
    public GridView pauseMenu;
    public GridView itemDialog;
    public GridView skillDialog;
    public GridView bagList;
    public GridView equipList;
    public GridView shopList;
    public GridView skillList;
    public GridView roleList;
    public GridView helpMenu;
    public GridView stageMenu;
    public GridView textView;
    public GridView previousMenu;
    public GridView onlineMenu;
    public GridView settingsMenu;
    public GridView roleMenu;
    public static Vector actorList;

    // 菜单选择回调
    public void onMenuAction(Object source, int key, int index) {
        if (source == stageMenu) {
            // Stage numbers are 1-based: list row 0 is stage 1.
            int stage = stageMenu.getSelectedIndex() + 1;
            // Picking the stage already loaded does nothing.
            if (currentStage != stage) {
                // Entries whose name is "s" in any case get state 0 before the new stage loads.
                for (int i = 0; i < actorList.size(); i++) {
                    SceneEntry entry = (SceneEntry) actorList.elementAt(i);
                    if (entry.name.toLowerCase().compareTo("s") == 0) {
                        entry.state = 0;
                    }
                }
                // Packs cover four stages each: 1-4 use /1.pak, 5-8 /2.pak, 9-12 /3.pak, and 13 or
                // more /4.pak. Stage 7 loads /2.pak and then script "/7.s".
                if (stage <= 4) {
                    loadPack("/1.pak");
                } else if (stage <= 8) {
                    loadPack("/2.pak");
                } else if (stage <= 12) {
                    loadPack("/3.pak");
                } else {
                    loadPack("/4.pak");
                }
                loadScript(resourceTable, "/" + stage + ".s");
                return;
            }
        } else if (source == settingsMenu) {
            switch (index) {
                case 0:
                    // levelFlags follows settingsItems order: 0 music, 1 lighting, 2 help tips,
                    // with 1 meaning on. Each pick flips the flag.
                    if (levelFlags[0] == 1) {
                        setMusicEnabled(false);
                    } else {
                        setMusicEnabled(true);
                    }
                    updateSettingsLabels();
                    // With a previous menu recorded, go to state 48; otherwise stay in the
                    // settings state 49.
                    if (previousMenu != null) {
                        gameState = 48;
                        break;
                    }
                    gameState = 49;
                    break;
                case 1:
                    if (levelFlags[1] == 1) {
                        setLightingEnabled(false);
                    } else {
                        setLightingEnabled(true);
                    }
                    updateSettingsLabels();
                    if (previousMenu != null) {
                        gameState = 48;
                        break;
                    }
                    gameState = 49;
                    break;
                case 2:
                    if (levelFlags[2] == 1) {
                        setHelpTipsEnabled(false);
                    } else {
                        setHelpTipsEnabled(true);
                    }
                    updateSettingsLabels();
                    if (previousMenu != null) {
                        gameState = 48;
                        break;
                    }
                    gameState = 49;
                    break;
                default:
                    break;
            }
        } else if (source == mainMenu) {
            switch (index) {
                case 0:
                    statsList = new GridView(null, getStatLines(), 30, 35, 7, 1, 120);
                    statsList.setVisible(true);
                    statsList.captionColor = 16777215;
                    statsList.enabled = false;
                    statsList.drawFrame = false;
                    attributeMenu = new GridView(null, getAttributeLines(), 25, 90, 4, 1, 60);
                    attributeMenu.setVisible(true);
                    attributeMenu.drawFrame = false;
                    gameState = 17;
                    break;
                case 1:
                    showEquipScreen();
                    break;
                case 2:
                    skillIcon = resourceLoader.loadImage("/sk.png");
                    magicIcon = resourceLoader.loadImage("/mk.png");
                    loadSkillList();
                    gameState = 28;
                    break;
                case 3:
                    helpImage = resourceLoader.loadImage("/help.png");
                    gameState = 39;
                    break;
                case 4:
                    // pageSizes is reused to carry a snapshot of exp, level and money into state
                    // 40.
                    pageSizes[0] = player.exp;
                    pageSizes[1] = player.level;
                    pageSizes[2] = player.money;
                    gameState = 40;
                    break;
                default:
                    break;
            }
        } else if (source == onlineMenu) {
            menuChoice = index;
            gameState = 51;
        } else if (source == pauseMenu) {
            switch (index) {
                case 0:
                    pauseMenu = null;
                    gameState = 11;
                    break;
                case 1:
                    helpImage = resourceLoader.loadImage("/help.png");
                    gameState = 39;
                    break;
                case 2:
                    {
                        // The labels are copied so that rewriting this menu's labels leaves the
                        // shared constant array untouched.
                        int length = settingsItems.length;
                        String[] items = new String[length];
                        for (int i = 0; i < length; i++) {
                            items[i] = settingsItems[i];
                        }
                        settingsMenu = new GridView(null, items, 22, 12, length, 1, 60);
                        updateSettingsLabels();
                        settingsMenu.layout();
                        settingsMenu.activate();
                        settingsMenu.setVisible(true);
                        gameState = 49;
                        break;
                    }
                case 3:
                    showDialog("正在保存数据...", 5000, false);
                    // Saving is skipped if gameState is -1 once the dialog has been shown.
                    // Resources are released and the game exits either way.
                    if (gameState != -1) {
                        saveGame();
                    }
                    releaseResources();
                    exitGame();
                    break;
                default:
                    break;
            }
        } else if (source == helpMenu) {
            switch (index) {
                case 0:
                    {
                        // Text is wrapped 18 pixels narrower than the screen. helpTexts[0] backs
                        // the help entry and helpTexts[1] backs the about entry.
                        String[] lines = wrapText(helpTexts[0], GameCanvas.screenWidth - 18);
                        textView = new GridView(null, lines, -2, 5, 12, 1, GameCanvas.screenWidth);
                        textView.enabled = false;
                        textView.captionColor = 16777215;
                        textView.drawFrame = false;
                        textView.clipToBounds = true;
                        gameState = 102;
                        break;
                    }
                case 1:
                    helpImage = resourceLoader.loadImage("/help.png");
                    gameState = 39;
                    break;
                case 2:
                    {
                        String[] lines = wrapText(helpTexts[1], GameCanvas.screenWidth - 18);
                        textView = new GridView(null, lines, -2, 5, 12, 1, GameCanvas.screenWidth);
                        textView.enabled = false;
                        textView.captionColor = 16777215;
                        textView.drawFrame = false;
                        textView.clipToBounds = true;
                        gameState = 102;
                        break;
                    }
                default:
                    break;
            }
        } else if (source == attributeMenu && player.statPoints > 0) {
            switch (attributeMenu.getSelectedIndex()) {
                case 0:
                    // Integer percentage gains truncate, so small stats may not move. With attack
                    // 33, 33*103/100 = 33; with 34 it becomes 35. Defense at 2% needs at least 50
                    // to gain.
                    player.attack = player.attack * 103 / 100;
                    player.attackLevel++;
                    break;
                case 1:
                    player.defense = player.defense * 102 / 100;
                    if (player.critRate < 100) {
                        player.critRate++;
                    }
                    player.defenseLevel++;
                    break;
                case 2:
                    // Max HP grows by 4%, for example 200 becomes 208.
                    player.maxHp = player.maxHp * 104 / 100;
                    player.hp = player.maxHp * 104 / 100;
                    player.hpLevel++;
                    break;
                case 3:
                    player.mp = player.mp * 103 / 100;
                    player.mpLevel++;
                    break;
                default:
                    break;
            }
            // One point is spent per pick and both lists are rebuilt so the new values show at
            // once.
            player.statPoints--;
            statsList.labels = getStatLines();
            attributeMenu.labels = getAttributeLines();
        } else if (source == roleMenu) {
            switch (index) {
                case 0:
                    // Menu images and views are dropped and a collection is requested before
                    // loadRole, so their memory can be reclaimed before the role data loads.
                    roleList = null;
                    backgroundImage = null;
                    previousMenu = null;
                    roleMenu = null;
                    frameImages = null;
                    cachedImage = null;
                    System.gc();
                    loadRole(hasRole);
                    gameState = 99;
                    break;
                case 1:
                    deleteRole(roleId);
                    roleMenu = null;
                    refreshRoleList();
                    gameState = 38;
                    break;
                default:
                    break;
            }
        } else if (source == roleList) {
            // Row 0 is the new-role entry. Any other row holds a role label whose token 1, split
            // on spaces, is the role id, and a "ROLE" record with that id decides hasRole.
            if (roleList.getSelectedIndex() != 0) {
                roleName = roleList.labels[roleList.getSelectedIndex()];
                roleId = getToken(roleName, 1, " ");
                hasRole = recordExists("ROLE" + roleId);
                String[] items = new String[roleMenuItems.length];
                for (int i = 0; i < roleMenuItems.length; i++) {
                    items[i] = roleMenuItems[i];
                }
                roleMenu = new GridView(null, items, 22, 12, roleMenuItems.length, 1, 52);
                roleMenu.layout();
                roleMenu.activate();
                roleMenu.setVisible(true);
                gameState = 50;
                return;
            }
            Form form = new Form("新建角色");
            // Names are limited to 6 characters. Constraint 0 is TextField.ANY.
            inputField = new TextField("输入玩家名字:", "", 6, 0);
            form.append(inputField);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            MainMidlet.display.setCurrent(form);
        } else if (source == shopList) {
            // Negative keys move focus between lists: -2 from the shop goes to the bag, and -1
            // from the bag goes to equipment or to the shop in shop mode. Non-negative keys open
            // details for non-empty rows.
            if (key == -2) {
                bagList.activate();
            } else if (key >= 0 && shopItems[shopList.getSelectedIndex()] >= 0) {
                showItemDetails(shopItems[shopList.getSelectedIndex()]);
            }
        } else if (source == bagList) {
            if (key == -1) {
                if (!shopMode) {
                    equipList.activate();
                } else {
                    shopList.activate();
                }
            } else if (key >= 0 && bagItems[bagList.getSelectedIndex()] >= 0) {
                showItemDetails(bagItems[bagList.getSelectedIndex()]);
            }
        } else if (source == equipList) {
            if (equippedItems[equipList.getSelectedIndex()] >= 0) {
                showItemDetails(equippedItems[equipList.getSelectedIndex()]);
            }
        } else if (source == skillList) {
            showSkillDetails();
        } else if (source == itemDialog) {
            switch (itemDialog.getSelectedIndex()) {
                case 0:
                    // Arrays do not override equals, so this is an identity test: the dialog mode
                    // is known by which shared constant array showItemDetails passed in, and a
                    // copied array would match no branch.
                    if (itemDialog.labels.equals(useOptions)) {
                        int index2 = bagList.getSelectedIndex();
                        int slot = findEquipSlot((byte) getItemCategory(bagItems[index2]));
                        // Kept before the bag slot is overwritten, so the checks after the swap
                        // still see the item that was used.
                        byte item = bagItems[index2];
                        // A category with no equip slot makes the item a consumable, so it is used
                        // instead of worn.
                        if (slot < 0) {
                            useItem(index2);
                            refreshStatus();
                        } else if (player.level < getItemAttr(bagItems[index2], 3, 0)) {
                            showDialog("等级未达到", 1000, false);
                        } else {
                            // 穿上装备，原有装备放回背包
                            byte oldItem = -1;
                            Image oldIcon = null;
                            byte oldQuality = 0;
                            if (equippedItems[slot] > 0) {
                                oldItem = equippedItems[slot];
                                oldIcon = equipList.icons[slot];
                                oldQuality = equippedQualities[slot];
                            }
                            equippedItems[slot] = bagItems[index2];
                            equipList.icons[slot] = bagList.icons[index2];
                            equippedQualities[slot] = bagQualities[index2];
                            // Must run before the bag slot is overwritten below, because the +1
                            // path reads the new item's quality from bagQualities at this same
                            // index.
                            applyItemStats(bagItems[index2], 1, index2);
                            // oldItem stays -1 when nothing was taken off, and the bag slot is
                            // then emptied.
                            if (oldItem >= 0) {
                                bagItems[index2] = oldItem;
                                bagQualities[index2] = oldQuality;
                                bagList.icons[index2] = oldIcon;
                                applyItemStats(oldItem, -1, slot);
                            } else {
                                bagItems[index2] = -1;
                                bagList.icons[index2] = null;
                                bagQualities[index2] = 0;
                            }
                        }
                        itemDialog = null;
                        bagList.activate();
                        // Category 5 items record the return point in tiles, as pixels divided by
                        // tile size: posX 100 with tileWidth 16 gives column 6. They then send key
                        // -7 twice and run /start.s.
                        if (getItemAttr(item, 0, 0) == 5) {
                            scriptStep = -1;
                            returnRow = -1;
                            returnColumn = -1;
                            returnName = heroName;
                            returnLabel = currentLabel;
                            if (returnColumn == -1) {
                                returnColumn = player.posX / tileWidth;
                            }
                            if (returnRow == -1) {
                                returnRow = player.posY / tileHeight;
                            }
                            keyPressed(-7);
                            keyPressed(-7);
                            loadScript(resourceLoader, "/start.s");
                            scriptStep = 1;
                        }
                        if (getItemAttr(item, 0, 0) == 6) {
                            specialItemUsed = true;
                        }
                        break;
                    }
                    if (itemDialog.labels.equals(unequipOptions)) {
                        int index2 = equipList.getSelectedIndex();
                        // addToBag returns a negative value when there is no room. The item stays
                        // equipped then, and stats are not touched.
                        int bagSlot = addToBag(equippedItems[index2], false);
                        if (bagSlot >= 0) {
                            applyItemStats(equippedItems[index2], -1, index2);
                            equippedItems[index2] = -1;
                            bagList.icons[bagSlot] = equipList.icons[index2];
                            equipList.icons[index2] = null;
                            bagQualities[bagSlot] = equippedQualities[index2];
                            equippedQualities[index2] = 0;
                        }
                        itemDialog = null;
                        equipList.activate();
                        break;
                    }
                    if (itemDialog.labels.equals(buyOptions)) {
                        byte item = shopItems[shopList.getSelectedIndex()];
                        // Attribute 2 is the price. Money is taken only when the bag had room, but
                        // the bag icons are reloaded in every affordable case.
                        if (player.money >= getItemAttr(item, 2, 0)) {
                            int bagSlot = addToBag(item, false);
                            if (bagSlot >= 0) {
                                player.money -= getItemAttr(item, 2, 0);
                                bagQualities[bagSlot] = 0;
                            }
                            bagList.icons = loadItemIcons(bagItems);
                        } else {
                            showDialog("金钱不足！", 500, false);
                        }
                        refreshStatus();
                        itemDialog = null;
                        shopList.activate();
                        break;
                    }
                    if (itemDialog.labels.equals(sellOptions)) {
                        int index2 = bagList.getSelectedIndex();
                        // Selling refunds half the quality-adjusted price, truncated: 99 gives 49.
                        player.money += getItemAttr(bagItems[index2], 2, bagQualities[index2]) / 2;
                        bagItems[index2] = -1;
                        bagQualities[index2] = 0;
                        bagList.icons[index2] = null;
                        refreshStatus();
                        itemDialog = null;
                        bagList.activate();
                    }
                    break;
                case 1:
                    if (itemDialog.labels.equals(useOptions)) {
                        // Option 1 discards the item with no refund.
                        bagItems[bagList.getSelectedIndex()] = -1;
                        bagQualities[bagList.getSelectedIndex()] = 0;
                        bagList.icons[bagList.getSelectedIndex()] = null;
                        bagList.activate();
                        refreshStatus();
                    } else if (itemDialog.labels.equals(unequipOptions)) {
                        equippedQualities[equipList.getSelectedIndex()] = 0;
                        equippedItems[equipList.getSelectedIndex()] = -1;
                        equipList.icons[equipList.getSelectedIndex()] = null;
                        equipList.activate();
                    } else if (itemDialog.labels.equals(buyOptions)) {
                        shopList.activate();
                    } else if (itemDialog.labels.equals(sellOptions)) {
                        bagList.activate();
                    }
                    itemDialog = null;
                    break;
                default:
                    break;
            }
        }
    }

    // 根据物品类别查找装备栏位置
    private int findEquipSlot(int category) {
        for (int i = 0; i < equipCategories.length; i++) {
            if (category == equipCategories[i]) {
                return i;
            }
        }
        return -1;
    }

    // 穿上(sign=1)或卸下(sign=-1)物品时调整人物属性
    private void applyItemStats(int item, int sign, int slot) {
        byte quality = bagQualities[slot];
        if (sign < 0) {
            quality = equippedQualities[slot];
        }
        // Attribute 1 equal to 0 routes HP, MP and max HP through the change methods; any other
        // value adds to the raw fields directly.
        if (getItemAttr(item, 1, 0) == 0) {
            changeHp(sign * getItemAttr(item, 4, quality));
            changeMp(sign * getItemAttr(item, 5, quality));
            changeMaxHp(sign * getItemAttr(item, 9, quality));
        } else {
            player.hp += sign * getItemAttr(item, 4, quality);
            player.mp += sign * getItemAttr(item, 5, quality);
            player.maxHp += sign * getItemAttr(item, 9, quality);
        }
        player.attack += sign * getItemAttr(item, 6, quality);
        player.defense += sign * getItemAttr(item, 7, quality);
        player.critRate += sign * getItemAttr(item, 8, quality);
        // Crit rate is capped at 100 after each change; only the upper bound is enforced here.
        if (player.critRate > 100) {
            player.critRate = 100;
        }
    }

    /**
     * Returns "cannot" below the level in attribute 3, "max" at the level cap in attribute 4, and
     * "cannot" while the prerequisite in attribute 2 is unlearned. A prerequisite of 999 means
     * none.
     */
    private String getUpgradeState(int skill) {
        if (player.level < getSkillAttr(skill, 3)) {
            return upgradeStates[2];
        }
        if (skillLevels[skill] >= getSkillAttr(skill, 4)) {
            return upgradeStates[1];
        }
        int required = getSkillAttr(skill, 2);
        if (required != 999 && skillLevels[required] <= 0) {
            return upgradeStates[2];
        }
        return upgradeStates[0];
    }

    // 按技能等级逐级递增计算数值
    public int getSkillValue(int skill) {
        int value = getSkillAttr(skill, 6);
        for (int i = 1; i < skillLevels[skill]; i++) {
            value = value * (100 + getSkillAttr(skill, 7)) / 100;
        }
        return value;
    }

    private void showSkillDetails() {
        int index = skillList.getSelectedIndex();
        String text = "";
        String[] options = new String[1];
        // A description longer than one character replaces the computed stats entirely.
        if (skillDescs[index].length() > 1) {
            text = text + skillDescs[index];
            options[0] = getUpgradeState(index);
        } else {
            if (skillLevels[index] > 0) {
                options[0] = getUpgradeState(index);
                text = text + skillLabels[1] + ":" + skillLevels[index] + "\n";
            } else {
                // Unlearned skills get a second row showing the required level.
                options = new String[2];
                options[0] = getUpgradeState(index);
                options[1] = skillLabels[0] + ":" + getSkillAttr(index, 3);
            }
            if (getSkillAttr(index, 5) > 0) {
                text = text + skillLabels[3] + ":" + getSkillAttr(index, 5);
            }
            int effectType = getSkillAttr(index, 8);
            // Attribute 8 picks the value label: 0 or less uses label 4, and 1 to 4 use labels 5
            // to 8. Nothing is shown when attribute 6 is not positive.
            if (effectType <= 0 && getSkillAttr(index, 6) > 0) {
                text = text + "\n" + skillLabels[4] + ":" + getSkillValue(index);
            } else if (effectType == 1 && getSkillAttr(index, 6) > 0) {
                text = text + "\n" + skillLabels[5] + ":" + getSkillValue(index);
            } else if (effectType == 2 && getSkillAttr(index, 6) > 0) {
                text = text + "\n" + skillLabels[6] + ":" + getSkillValue(index);
            } else if (effectType == 3 && getSkillAttr(index, 6) > 0) {
                text = text + "\n" + skillLabels[7] + ":" + getSkillValue(index);
            } else if (effectType == 4 && getSkillAttr(index, 6) > 0) {
                text = text + "\n" + skillLabels[8] + ":" + getSkillValue(index);
            }
        }
        skillDialog = new GridView(skillNames[index] + "\n" + text, options, 0, 0, options.length, 1, 100);
        skillDialog.captionColor = 16777215;
        skillDialog.setVisible(true);
        skillDialog.layout();
        skillDialog.cursor = -1;
        skillDialog.activate();
    }

    private void showItemDetails(int item) {
        byte quality = 0;
        int priceDivisor = 1;
        String[] options;
        // The option set depends on focus and shop mode. A focused bag in shop mode sells, and the
        // shown price is halved to match the refund.
        if (bagList.isFocused()) {
            if (!shopMode) {
                options = useOptions;
            } else {
                options = sellOptions;
                priceDivisor = 2;
            }
            quality = bagQualities[bagList.getSelectedIndex()];
        } else if (!shopMode) {
            options = unequipOptions;
            quality = equippedQualities[equipList.getSelectedIndex()];
        } else {
            options = buyOptions;
        }
        String attributes = "";
        for (int i = 0; i < attributeIds.length; i++) {
            int value;
            // The first attribute, id 3, ignores quality. attributeLabels is indexed by id minus
            // 3, so ids 3 to 9 map to 0 to 6.
            if (i == 0) {
                value = getItemAttr(item, attributeIds[i], 0);
            } else {
                value = getItemAttr(item, attributeIds[i], quality);
            }
            if (value > 0) {
                attributes = attributes + attributeLabels[attributeIds[i] - 3] + ":" + value + "\n";
            }
        }
        String description;
        // With no positive attribute the stored description is used; otherwise the trailing
        // newline is cut off the list.
        if (attributes.length() <= 1) {
            description = itemDescs[item];
        } else {
            description = attributes.substring(0, attributes.length() - 1);
        }
        // Quality 1 to 4 selects qualityNames[quality - 1]. Quality 0 shows no quality line.
        String[] qualityNames = {"青铜装备", "水晶装备", "黄金装备", "暗金装备"};
        String text;
        if (!shopMode) {
            if (quality == 0) {
                text = itemNames[item] + '\n' + description;
            } else {
                text = itemNames[item] + '\n' + qualityNames[quality - 1] + '\n' + description;
            }
        } else if (quality == 0) {
            // Prices appear only in shop mode. Shop stock is shown at quality 0 because quality is
            // only read from the bag or equipment.
            text = itemNames[item] + "\n" + "价格:" + (getItemAttr(item, 2, quality) / priceDivisor)
                    + "金币" + '\n' + description;
        } else {
            text = itemNames[item] + "\n" + qualityNames[quality - 1] + '\n' + "价格:"
                    + (getItemAttr(item, 2, quality) / priceDivisor) + "金币" + '\n' + description;
        }
        itemDialog = new GridView(text, options, 0, 3, 2, 1, 100);
        itemDialog.layout();
        itemDialog.fitToContent();
        itemDialog.textAlign = 1;
        // The caption color follows the item's quality.
        itemDialog.captionColor = itemDialog.getQualityColor(quality);
        itemDialog.activate();
    }
}
