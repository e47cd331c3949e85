import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Game screen holding the drop tables, the player, the live effects and the stat panels, and
 * handling monster deaths.
 */
public class GameState extends GameCanvas implements Runnable, CommandListener {
    public static final String[] equipStatusTexts = {"力量", "敏捷", "活力", "能量"};
    public static final String[] equipAbilityLabels = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};

    // 按品质分组的掉落物品编号
    public byte[] commonItems = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    public byte[] uncommonItems = {11, 14, 18, 19, 24, 29, 33};
    public byte[] rareItems = {9, 12, 15, 20, 25, 30, 34};
    public byte[] epicItems = {21, 31};

    String infoMsg = "";

    // 怪物死亡：按怪物级别掉落物品或金币，获得经验，经验足够时升级
    public void grantReward(Actor monster, int index) {
        int quality = 0;
        int spare = 0;
        if (monster.rank >= 13) {
            // nextInt() % 100 lies in -99..99, so "> 30" passes for 69 of 199 values, roughly 35%;
            // the later "< 40" quality tests pass for 139 of 199, roughly 70%.
            if (GameCanvas.random.nextInt() % 100 > 30) {
                byte item = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                if (GameCanvas.random.nextInt() % 100 < 40) {
                    quality = 4;
                }
                // The quality is recorded only when addItem returns a non-negative slot.
                int slot = addItem(item, false);
                if (slot >= 0) {
                    equipCounts[slot] = (byte) quality;
                }
                messageTimer = 20;
                infoMsg = "得到:" + itemNames[item];
            }
        } else if (monster.rank >= 10) {
            if (GameCanvas.random.nextInt() % 100 > 50) {
                byte item = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                if (GameCanvas.random.nextInt() % 100 < 50) {
                    quality = 3;
                }
                int slot = addItem(item, false);
                if (slot >= 0) {
                    equipCounts[slot] = (byte) quality;
                }
                messageTimer = 20;
                infoMsg = "得到:" + itemNames[item];
            }
        } else {
            // Math.abs keeps roll in 0..99: 60 and above rolls for an item, below 40 gives gold,
            // and 40-59 gives nothing.
            int roll = Math.abs(GameCanvas.random.nextInt() % 100);
            if (roll >= 60) {
                int dropRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                // Below 60 gives a category-0 item with no quality recorded; exactly 60 matches
                // neither branch and drops nothing.
                if (dropRoll < 60) {
                    messageTimer = 20;
                    // Offset 0-5 reaches only the first six of the seven category-0 entries in
                    // frameWidths.
                    int offset = Math.abs(GameCanvas.random.nextInt() % 6);
                    addItem((byte) itemIndexOf(0, offset), false);
                    infoMsg = "得到:" + itemNames[itemIndexOf(0, offset)];
                } else if (dropRoll > 60) {
                    int tierRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                    byte item;
                    int dropQuality;
                    // 玩家等级越高，高品质物品的几率越大
                    if (player.level <= 10) {
                        if (tierRoll < 80) {
                            item = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 1 : 0;
                        } else if (tierRoll < 92) {
                            item = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 2 : 0;
                        } else if (tierRoll < 97) {
                            item = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 3 : 0;
                        } else {
                            item = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 4 : 0;
                        }
                    } else if (player.level <= 25) {
                        if (tierRoll < 65) {
                            item = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 1 : 0;
                        } else if (tierRoll < 85) {
                            item = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 2 : 0;
                        } else if (tierRoll < 95) {
                            item = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 3 : 0;
                        } else {
                            item = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 4 : 0;
                        }
                    } else if (player.level <= 45) {
                        if (tierRoll < 40) {
                            item = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 1 : 0;
                        } else if (tierRoll < 70) {
                            item = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 2 : 0;
                        } else if (tierRoll < 90) {
                            item = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 3 : 0;
                        } else {
                            item = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 4 : 0;
                        }
                    } else if (tierRoll < 30) {
                        item = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                        dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 1 : 0;
                    } else if (tierRoll < 60) {
                        item = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                        dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 2 : 0;
                    } else if (tierRoll < 85) {
                        item = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                        dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 3 : 0;
                    } else {
                        item = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                        dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 4 : 0;
                    }
                    // item is assigned in every branch above, so it is always set here.
                    int slot = addItem(item, false);
                    if (slot >= 0) {
                        equipCounts[slot] = (byte) dropQuality;
                    }
                    messageTimer = 20;
                    infoMsg = "得到:" + itemNames[item];
                }
            } else if (roll < 40) {
                // Gold is derived from the monster's attack, not its rank.
                int gold = randomDamage(monster.power, 60, 30);
                player.gold += gold;
                messageTimer = 20;
                infoMsg = "得到:" + gold + "金币";
            }
        }
        // Drop and kill sounds play only when saveFlags[0] is 1.
        if (saveFlags[0] == 1) {
            GameCanvas.effectSound.play();
            GameCanvas.coinSound.play();
            GameCanvas.musicPlayer.play(false);
        }
        // Half of maxHp, truncated: maxHp 45 gives 22 exp.
        player.spawnY += monster.maxHp / 2;
        if (monster != null) {
            loadScript(resourceTable, monster.spritePath2);
        }
        monster.frame = -1;
        // The effect is centred on the monster and created before removeMonster drops it from the
        // list.
        Effect effect = new Effect((byte) 0, monster, this, monster.posX + monster.width / 2, monster.posY + monster.height / 2);
        effects.addElement(effect);
        player.hasTarget = 0;
        removeMonster(index);
        // Checked once per kill, so at most one level is gained even if exp covers several.
        if (player.spawnY >= getLevelExp()) {
            levelUp();
            showDialog("升级至:" + player.level, 500, false);
        }
    }

    // 物品分类的起始下标加上类内偏移
    private int itemIndexOf(int category, int offset) {
        // Sums the sizes of the earlier categories: category 2 starts at 7 + 3 = 10.
        int index = 0;
        for (int k = 0; k < category; k++) {
            index += frameWidths[k];
        }
        return index + offset;
    }

    // 读取主表数值，并按品质加成
    public int getItemAttr(int actorTypeIndex, int column, int quality) {
        // Rows are hpRegen * mapPrimaryCellSize = 20 bytes wide, and the extra cell skips the
        // first cell of the row: type 1, column 3 reads bytes 20 + 6 + 2 = 28 and 29.
        int idx = actorTypeIndex * hpRegen * mapPrimaryCellSize +
                column * mapPrimaryCellSize +
                1 * mapPrimaryCellSize;
        // Big-endian 16-bit value; the high byte keeps its sign, so the result ranges
        // -32768..32767.
        int raw = (armTable[idx] << 8) | (armTable[idx + 1] & 0xff);
        // Quality 1-4 adds 10/18/30/50% with integer truncation: raw 45 at quality 1 gives 49; any
        // other quality returns raw unchanged.
        switch (quality) {
            case 1:
                return (raw * 110) / 100;
            case 2:
                return (raw * 118) / 100;
            case 3:
                return (raw * 130) / 100;
            case 4:
                return (raw * 150) / 100;
            default:
                return raw;
        }
    }

    // 读取副表数值
    public int getSkillAttr(int actorTypeIndex, int column) {
        // Same layout as the primary table, 10 two-byte cells per row starting one cell in: type
        // 2, column 1 reads bytes 40 + 2 + 2 = 44 and 45.
        int idx = actorTypeIndex * mapSecondaryRows * mapSecondaryCellSize + column * mapSecondaryCellSize + 1 * mapSecondaryCellSize;
        return (bufferData[idx] << 8) | (bufferData[idx + 1] & 0xff);
    }

    private void initCardSelectSprite() {
        Image[] images2 = frameImages;
        int count = 8;
        int size = 15;
        // Eight square 15x15 cells placed at itemPrices/frameY, which must hold at least eight
        // entries.
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = size;
        }
        cursorSprite = new GridView(images2, 0, 0, count, 1);
        cursorSprite.setCellBounds(itemPrices, frameY, sizes, sizes);
        cursorSprite.reset();
        // No frame is drawn; the selected cell blinks instead.
        cursorSprite.drawFrame = false;
        cursorSprite.blinkSelection = true;
        cursorSprite.setVisible(true);
        cursorSprite.activate();
    }

    private String[] getStatLines() {
        String[] lines = new String[equipAbilityLabels.length];
        lines[0] = equipAbilityLabels[0] + ":" + player.level;
        lines[1] = equipAbilityLabels[1] + ":" + player.spawnY;
        lines[2] = equipAbilityLabels[2] + ":" + getLevelExp();
        lines[3] = equipAbilityLabels[3] + ":" + player.currentHp + "/" + player.maxHp;
        lines[4] = equipAbilityLabels[4] + ":" + player.speedA + "/" + player.speedB;
        lines[5] = equipAbilityLabels[5] + ":" + player.speedC + "/" + player.speedD;
        int bonus = 0;
        // The weapon bonus is added only when the weapon's secondary column 1 equals 2.
        if (getSkillAttr(player.frame, 1) == 2) {
            bonus = getSkillValue(player.frame);
        }
        // Damage spans 80% to 120% of attack plus the bonus: attack 50 with bonus 5 shows "45-65".
        lines[6] = equipAbilityLabels[6] + ":" + (player.power * 80 / 100 + bonus) + "-"
                + (player.power * 120 / 100 + bonus);
        lines[7] = equipAbilityLabels[7] + ":" + player.defense;
        lines[8] = equipAbilityLabels[8] + ":" + player.range + "%";
        lines[9] = equipAbilityLabels[9] + ":" + player.attackCount;
        return lines;
    }

    private String[] getAttributeLines() {
        String[] lines = new String[equipStatusTexts.length];
        lines[0] = equipStatusTexts[0] + " - " + player.strength;
        lines[1] = equipStatusTexts[1] + " - " + player.agility;
        lines[2] = equipStatusTexts[2] + " - " + player.vitality;
        lines[3] = equipStatusTexts[3] + " - " + player.energy;
        return lines;
    }

    private void initSprites() {
        // NPC screens skip the actor image and the bottom panel.
        if (!buyMode) {
            avatarImage = resourceLoader.loadImage("/p.png");
        }
        buttonSprite = buildMenuPanel(0);
        if (!buyMode) {
            actionMenu = buildBottomPanel();
        }
        screenState = 24;
    }
}
