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
    public static final String[] roleMenuItems = {"进入游戏", "删除角色"};
    public static final String[] buyOptions = {"买进", "取消"};
    /**
     * Entries of -1 are empty shop rows and are ignored when selected.
     */
    public static final byte[] shopItems = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    public static boolean waiting;
    public int itemCount;
    public GridView itemDialog;
    public GridView bagList;
    public GridView equipList;
    public GridView textView;
    public GridView roleMenu;

    // 菜单选择回调
    public void onMenuAction(Object source, int key, int index) {
        if (source == commandPanel) {
            // Stage numbers are 1-based: list row 0 is stage 1.
            int stage = commandPanel.getSelectedIndex() + 1;
            // Picking the stage already loaded does nothing.
            if (cursorIndex != stage) {
                // Entries whose name is "s" in any case get state 0 before the new stage loads.
                for (int i = 0; i < actorList.size(); i++) {
                    SceneEntry entry = (SceneEntry) actorList.elementAt(i);
                    if (entry.sceneName.toLowerCase().compareTo("s") == 0) {
                        entry.sceneValue = 0;
                    }
                }
                // Packs cover four stages each: 1-4 use /1.pak, 5-8 /2.pak, 9-12 /3.pak, and 13 or
                // more /4.pak. Stage 7 loads /2.pak and then script "/7.s".
                if (stage <= 4) {
                    loadLevel("/1.pak");
                } else if (stage <= 8) {
                    loadLevel("/2.pak");
                } else if (stage <= 12) {
                    loadLevel("/3.pak");
                } else {
                    loadLevel("/4.pak");
                }
                loadScript(resourceTable, "/" + stage + ".s");
                return;
            }
        } else if (source == helpList) {
            switch (index) {
                case 0:
                    // levelFlags follows settingsItems order: 0 music, 1 lighting, 2 help tips,
                    // with 1 meaning on. Each pick flips the flag.
                    if (saveFlags[0] == 1) {
                        setSoundEnabled(false);
                    } else {
                        setSoundEnabled(true);
                    }
                    updateSettingsLabels();
                    // With a previous menu recorded, go to state 48; otherwise stay in the
                    // settings state 49.
                    if (currentMapList != null) {
                        screenState = 48;
                        break;
                    }
                    screenState = 49;
                    break;
                case 1:
                    if (saveFlags[1] == 1) {
                        setEffectsEnabled(false);
                    } else {
                        setEffectsEnabled(true);
                    }
                    updateSettingsLabels();
                    if (currentMapList != null) {
                        screenState = 48;
                        break;
                    }
                    screenState = 49;
                    break;
                case 2:
                    if (saveFlags[2] == 1) {
                        setHintsEnabled(false);
                    } else {
                        setHintsEnabled(true);
                    }
                    updateSettingsLabels();
                    if (currentMapList != null) {
                        screenState = 48;
                        break;
                    }
                    screenState = 49;
                    break;
                default:
                    break;
            }
        } else if (source == mainMenu) {
            switch (index) {
                case 0:
                    mainMenu2 = new GridView(null, getStatLines(), 30, 35, 7, 1, 120);
                    mainMenu2.setVisible(true);
                    mainMenu2.captionColor = 16777215;
                    mainMenu2.enabled = false;
                    mainMenu2.drawFrame = false;
                    gameMenu = new GridView(null, getAttributeLines(), 25, 90, 4, 1, 60);
                    gameMenu.setVisible(true);
                    gameMenu.drawFrame = false;
                    screenState = 17;
                    break;
                case 1:
                    initSprites();
                    break;
                case 2:
                    skillIcon = resourceLoader.loadImage("/sk.png");
                    magicIcon = resourceLoader.loadImage("/mk.png");
                    initCardSelectSprite();
                    screenState = 28;
                    break;
                case 3:
                    helpImage = resourceLoader.loadImage("/help.png");
                    screenState = 39;
                    break;
                case 4:
                    // pageSizes is reused to carry a snapshot of exp, level and money into state
                    // 40.
                    pageSizes[0] = player.spawnY;
                    pageSizes[1] = player.level;
                    pageSizes[2] = player.hp;
                    screenState = 40;
                    break;
                default:
                    break;
            }
        } else if (source == saveMenu) {
            rankingPage = index;
            screenState = 51;
        } else if (source == equipMenu) {
            switch (index) {
                case 0:
                    equipMenu = null;
                    screenState = 11;
                    break;
                case 1:
                    helpImage = resourceLoader.loadImage("/help.png");
                    screenState = 39;
                    break;
                case 2:
                    {
                        // The labels are copied so that rewriting this menu's labels leaves the
                        // shared constant array untouched.
                        int length = optionMenuItems.length;
                        String[] items = new String[length];
                        for (int i = 0; i < length; i++) {
                            items[i] = optionMenuItems[i];
                        }
                        helpList = new GridView(null, items, 22, 12, length, 1, 60);
                        updateSettingsLabels();
                        helpList.centerVertically();
                        helpList.activate();
                        helpList.setVisible(true);
                        screenState = 49;
                        break;
                    }
                case 3:
                    showDialog("正在保存数据...", 5000, false);
                    // Saving is skipped if gameState is -1 once the dialog has been shown.
                    // Resources are released and the game exits either way.
                    if (screenState != -1) {
                        saveGame();
                    }
                    releaseResources();
                    X.quit();
                    break;
                default:
                    break;
            }
        } else if (source == bagPanel) {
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
                        screenState = 102;
                        break;
                    }
                case 1:
                    helpImage = resourceLoader.loadImage("/help.png");
                    screenState = 39;
                    break;
                case 2:
                    {
                        String[] lines = wrapText(helpTexts[1], GameCanvas.screenWidth - 18);
                        textView = new GridView(null, lines, -2, 5, 12, 1, GameCanvas.screenWidth);
                        textView.enabled = false;
                        textView.captionColor = 16777215;
                        textView.drawFrame = false;
                        textView.clipToBounds = true;
                        screenState = 102;
                        break;
                    }
                default:
                    break;
            }
        } else if (source == gameMenu && player.attackCount > 0) {
            switch (gameMenu.getSelectedIndex()) {
                case 0:
                    // Integer percentage gains truncate, so small stats may not move. With attack
                    // 33, 33*103/100 = 33; with 34 it becomes 35. Defense at 2% needs at least 50
                    // to gain.
                    player.power = player.power * 103 / 100;
                    player.ammo++;
                    break;
                case 1:
                    player.defense = player.defense * 102 / 100;
                    if (player.range < 100) {
                        player.range++;
                    }
                    player.luck++;
                    break;
                case 2:
                    // Max HP grows by 4%, for example 200 becomes 208.
                    player.maxHp = player.maxHp * 104 / 100;
                    player.currentHp = player.maxHp * 104 / 100;
                    player.cooldown++;
                    break;
                case 3:
                    player.speedB = player.speedB * 103 / 100;
                    player.stamina++;
                    break;
                default:
                    break;
            }
            // One point is spent per pick and both lists are rebuilt so the new values show at
            // once.
            player.attackCount--;
            mainMenu2.labels = getStatLines();
            gameMenu.labels = getAttributeLines();
        } else if (source == roleMenu) {
            switch (index) {
                case 0:
                    // Menu images and views are dropped and a collection is requested before
                    // loadRole, so their memory can be reclaimed before the role data loads.
                    dialogMenu = null;
                    backgroundImage2 = null;
                    currentMapList = null;
                    roleMenu = null;
                    clockImages = null;
                    cachedImage = null;
                    System.gc();
                    loadGame(hasRole);
                    screenState = 99;
                    break;
                case 1:
                    deleteRoleRecords(dialogText);
                    roleMenu = null;
                    loadSaveSlots();
                    screenState = 38;
                    break;
                default:
                    break;
            }
        } else if (source == dialogMenu) {
            // Row 0 is the new-role entry. Any other row holds a role label whose token 1, split
            // on spaces, is the role id, and a "ROLE" record with that id decides hasRole.
            if (dialogMenu.getSelectedIndex() != 0) {
                playerKey = dialogMenu.labels[dialogMenu.getSelectedIndex()];
                dialogText = splitField(playerKey, 1, " ");
                hasRole = hasSavedRecords("ROLE" + dialogText);
                String[] items = new String[roleMenuItems.length];
                for (int i = 0; i < roleMenuItems.length; i++) {
                    items[i] = roleMenuItems[i];
                }
                roleMenu = new GridView(null, items, 22, 12, roleMenuItems.length, 1, 52);
                roleMenu.centerVertically();
                roleMenu.activate();
                roleMenu.setVisible(true);
                screenState = 50;
                return;
            }
            Form form = new Form("新建角色");
            // Names are limited to 6 characters. Constraint 0 is TextField.ANY.
            inputField = new TextField("输入玩家名字:", "", 6, 0);
            form.append(inputField);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            X.display.setCurrent(form);
        } else if (source == buyMenu) {
            // Negative keys move focus between lists: -2 from the shop goes to the bag, and -1
            // from the bag goes to equipment or to the shop in shop mode. Non-negative keys open
            // details for non-empty rows.
            if (key == -2) {
                bagList.activate();
            } else if (key >= 0 && shopItems[buyMenu.getSelectedIndex()] >= 0) {
                showItemDetails(shopItems[buyMenu.getSelectedIndex()]);
            }
        } else if (source == bagList) {
            if (key == -1) {
                if (!buyMode) {
                    equipList.activate();
                } else {
                    buyMenu.activate();
                }
            } else if (key >= 0 && equipItemIds[bagList.getSelectedIndex()] >= 0) {
                showItemDetails(equipItemIds[bagList.getSelectedIndex()]);
            }
        } else if (source == equipList) {
            if (bagItemIds[equipList.getSelectedIndex()] >= 0) {
                showItemDetails(bagItemIds[equipList.getSelectedIndex()]);
            }
        } else if (source == cursorSprite) {
            showSkillDetails();
        } else if (source == itemDialog) {
            switch (itemDialog.getSelectedIndex()) {
                case 0:
                    // Arrays do not override equals, so this is an identity test: the dialog mode
                    // is known by which shared constant array showItemDetails passed in, and a
                    // copied array would match no branch.
                    if (itemDialog.labels.equals(itemActions)) {
                        int index2 = bagList.getSelectedIndex();
                        int slot = findEquipSlot((byte) findIndexByCumulative(equipItemIds[index2]));
                        // Kept before the bag slot is overwritten, so the checks after the swap
                        // still see the item that was used.
                        byte item = equipItemIds[index2];
                        // A category with no equip slot makes the item a consumable, so it is used
                        // instead of worn.
                        if (slot < 0) {
                            clearSlot(index2);
                            updateStats();
                        } else if (player.level < getItemAttr(equipItemIds[index2], 3, 0)) {
                            showDialog("等级未达到", 1000, false);
                        } else {
                            // 穿上装备，原有装备放回背包
                            byte oldItem = -1;
                            Image oldIcon = null;
                            byte oldQuality = 0;
                            if (bagItemIds[slot] > 0) {
                                oldItem = bagItemIds[slot];
                                oldIcon = equipList.icons[slot];
                                oldQuality = bagItemCounts[slot];
                            }
                            bagItemIds[slot] = equipItemIds[index2];
                            equipList.icons[slot] = bagList.icons[index2];
                            bagItemCounts[slot] = equipCounts[index2];
                            // Must run before the bag slot is overwritten below, because the +1
                            // path reads the new item's quality from bagQualities at this same
                            // index.
                            applyItemStats(equipItemIds[index2], 1, index2);
                            // oldItem stays -1 when nothing was taken off, and the bag slot is
                            // then emptied.
                            if (oldItem >= 0) {
                                equipItemIds[index2] = oldItem;
                                equipCounts[index2] = oldQuality;
                                bagList.icons[index2] = oldIcon;
                                applyItemStats(oldItem, -1, slot);
                            } else {
                                equipItemIds[index2] = -1;
                                bagList.icons[index2] = null;
                                equipCounts[index2] = 0;
                            }
                        }
                        itemDialog = null;
                        bagList.activate();
                        // Category 5 items record the return point in tiles, as pixels divided by
                        // tile size: posX 100 with tileWidth 16 gives column 6. They then send key
                        // -7 twice and run /start.s.
                        if (getItemAttr(item, 0, 0) == 5) {
                            equipIndex = -1;
                            cursorY = -1;
                            cursorX2 = -1;
                            guildName = heroName;
                            blankStr = currentLabel;
                            if (cursorX2 == -1) {
                                cursorX2 = player.posX / tileWidth;
                            }
                            if (cursorY == -1) {
                                cursorY = player.posY / tileHeight;
                            }
                            keyPressed(-7);
                            keyPressed(-7);
                            loadScript(resourceLoader, "/start.s");
                            equipIndex = 1;
                        }
                        if (getItemAttr(item, 0, 0) == 6) {
                            gameOver = true;
                        }
                        break;
                    }
                    if (itemDialog.labels.equals(equipActions)) {
                        int index2 = equipList.getSelectedIndex();
                        // addToBag returns a negative value when there is no room. The item stays
                        // equipped then, and stats are not touched.
                        int bagSlot = addItem(bagItemIds[index2], false);
                        if (bagSlot >= 0) {
                            applyItemStats(bagItemIds[index2], -1, index2);
                            bagItemIds[index2] = -1;
                            bagList.icons[bagSlot] = equipList.icons[index2];
                            equipList.icons[index2] = null;
                            equipCounts[bagSlot] = bagItemCounts[index2];
                            bagItemCounts[index2] = 0;
                        }
                        itemDialog = null;
                        equipList.activate();
                        break;
                    }
                    if (itemDialog.labels.equals(buyOptions)) {
                        byte item = shopItems[buyMenu.getSelectedIndex()];
                        // Attribute 2 is the price. Money is taken only when the bag had room, but
                        // the bag icons are reloaded in every affordable case.
                        if (player.hp >= getItemAttr(item, 2, 0)) {
                            int bagSlot = addItem(item, false);
                            if (bagSlot >= 0) {
                                player.hp -= getItemAttr(item, 2, 0);
                                equipCounts[bagSlot] = 0;
                            }
                            bagList.icons = mapImageArray(equipItemIds);
                        } else {
                            showDialog("金钱不足！", 500, false);
                        }
                        updateStats();
                        itemDialog = null;
                        buyMenu.activate();
                        break;
                    }
                    if (itemDialog.labels.equals(saleActions)) {
                        int index2 = bagList.getSelectedIndex();
                        // Selling refunds half the quality-adjusted price, truncated: 99 gives 49.
                        player.hp += getItemAttr(equipItemIds[index2], 2, equipCounts[index2]) / 2;
                        equipItemIds[index2] = -1;
                        equipCounts[index2] = 0;
                        bagList.icons[index2] = null;
                        updateStats();
                        itemDialog = null;
                        bagList.activate();
                    }
                    break;
                case 1:
                    if (itemDialog.labels.equals(itemActions)) {
                        // Option 1 discards the item with no refund.
                        equipItemIds[bagList.getSelectedIndex()] = -1;
                        equipCounts[bagList.getSelectedIndex()] = 0;
                        bagList.icons[bagList.getSelectedIndex()] = null;
                        bagList.activate();
                        updateStats();
                    } else if (itemDialog.labels.equals(equipActions)) {
                        bagItemCounts[equipList.getSelectedIndex()] = 0;
                        bagItemIds[equipList.getSelectedIndex()] = -1;
                        equipList.icons[equipList.getSelectedIndex()] = null;
                        equipList.activate();
                    } else if (itemDialog.labels.equals(buyOptions)) {
                        buyMenu.activate();
                    } else if (itemDialog.labels.equals(saleActions)) {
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
        for (int i = 0; i < actionIds.length; i++) {
            if (category == actionIds[i]) {
                return i;
            }
        }
        return -1;
    }

    // 穿上(sign=1)或卸下(sign=-1)物品时调整人物属性
    private void applyItemStats(int item, int sign, int slot) {
        byte quality = equipCounts[slot];
        if (sign < 0) {
            quality = bagItemCounts[slot];
        }
        // Attribute 1 equal to 0 routes HP, MP and max HP through the change methods; any other
        // value adds to the raw fields directly.
        if (getItemAttr(item, 1, 0) == 0) {
            addEnergy(sign * getItemAttr(item, 4, quality));
            addStamina(sign * getItemAttr(item, 5, quality));
            addHealth(sign * getItemAttr(item, 9, quality));
        } else {
            player.currentHp += sign * getItemAttr(item, 4, quality);
            player.speedB += sign * getItemAttr(item, 5, quality);
            player.maxHp += sign * getItemAttr(item, 9, quality);
        }
        player.power += sign * getItemAttr(item, 6, quality);
        player.defense += sign * getItemAttr(item, 7, quality);
        player.range += sign * getItemAttr(item, 8, quality);
        // Crit rate is capped at 100 after each change; only the upper bound is enforced here.
        if (player.range > 100) {
            player.range = 100;
        }
    }

    /**
     * Returns "cannot" below the level in attribute 3, "max" at the level cap in attribute 4, and
     * "cannot" while the prerequisite in attribute 2 is unlearned. A prerequisite of 999 means
     * none.
     */
    private String getUpgradeState(int skill) {
        if (player.level < getSkillAttr(skill, 3)) {
            return upgradeLabels[2];
        }
        if (effectTiming[skill] >= getSkillAttr(skill, 4)) {
            return upgradeLabels[1];
        }
        int required = getSkillAttr(skill, 2);
        if (required != 999 && effectTiming[required] <= 0) {
            return upgradeLabels[2];
        }
        return upgradeLabels[0];
    }

    // 按技能等级逐级递增计算数值
    public int getSkillValue(int skill) {
        int value = getSkillAttr(skill, 6);
        for (int i = 1; i < effectTiming[skill]; i++) {
            value = value * (100 + getSkillAttr(skill, 7)) / 100;
        }
        return value;
    }

    private void showSkillDetails() {
        int index = cursorSprite.getSelectedIndex();
        String text = "";
        String[] options = new String[1];
        // A description longer than one character replaces the computed stats entirely.
        if (itemSuffixes[index].length() > 1) {
            text = text + itemSuffixes[index];
            options[0] = getUpgradeState(index);
        } else {
            if (effectTiming[index] > 0) {
                options[0] = getUpgradeState(index);
                text = text + skillLabels[1] + ":" + effectTiming[index] + "\n";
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
        detailsForm = new GridView(classTitles[index] + "\n" + text, options, 0, 0, options.length, 1, 100);
        detailsForm.captionColor = 16777215;
        detailsForm.setVisible(true);
        detailsForm.centerVertically();
        detailsForm.selected = -1;
        detailsForm.activate();
    }

    private void showItemDetails(int item) {
        byte quality = 0;
        int priceDivisor = 1;
        String[] options;
        // The option set depends on focus and shop mode. A focused bag in shop mode sells, and the
        // shown price is halved to match the refund.
        if (bagList.isActive()) {
            if (!buyMode) {
                options = itemActions;
            } else {
                options = saleActions;
                priceDivisor = 2;
            }
            quality = equipCounts[bagList.getSelectedIndex()];
        } else if (!buyMode) {
            options = equipActions;
            quality = bagItemCounts[equipList.getSelectedIndex()];
        } else {
            options = buyOptions;
        }
        String attributes = "";
        for (int i = 0; i < levelExpTable.length; i++) {
            int value;
            // The first attribute, id 3, ignores quality. attributeLabels is indexed by id minus
            // 3, so ids 3 to 9 map to 0 to 6.
            if (i == 0) {
                value = getItemAttr(item, levelExpTable[i], 0);
            } else {
                value = getItemAttr(item, levelExpTable[i], quality);
            }
            if (value > 0) {
                attributes = attributes + attributeLabels[levelExpTable[i] - 3] + ":" + value + "\n";
            }
        }
        String description;
        // With no positive attribute the stored description is used; otherwise the trailing
        // newline is cut off the list.
        if (attributes.length() <= 1) {
            description = armDescs[item];
        } else {
            description = attributes.substring(0, attributes.length() - 1);
        }
        // Quality 1 to 4 selects qualityNames[quality - 1]. Quality 0 shows no quality line.
        String[] qualityNames = {"青铜装备", "水晶装备", "黄金装备", "暗金装备"};
        String text;
        if (!buyMode) {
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
        itemDialog.centerVertically();
        itemDialog.centerHorizontally();
        itemDialog.labelAlign = 1;
        // The caption color follows the item's quality.
        itemDialog.captionColor = itemDialog.getStateColor(quality);
        itemDialog.activate();
    }
}
