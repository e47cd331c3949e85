import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The character, equipment/bag and skill screens of the in-game menu (right soft key). */
public class HeroTest extends GameTest {

    /** From play (a new game the first time), the right soft key, then the menu icon given: 0 人物, 1 装备, 2 技能. */
    static Actor openMenu(int icon, int state) throws Exception {
        if (GameState.player == null) newGame("hero");
        for (int i = 0; i < 20 && GameState.screenState != 11; i++) key(GameState.screenState == 14 ? FIRE : RIGHT_SOFT);
        key(RIGHT_SOFT);
        if (GameState.screenState == 39) key(RIGHT_SOFT);  // a help tip shown late by the start scene
        waitFor(16, 2000);
        for (int i = 0; i < icon; i++) key(RIGHT);
        key(FIRE);
        waitFor(state, 2000);
        return GameState.player;
    }

    @Test
    public void attributePointsRaiseTheStats() throws Exception {
        Actor hero = openMenu(0, 17);
        hero.attackCount = 2;
        hero.power = 100;                            // 3% of the start's 10 truncates to nothing
        int power = hero.power, maxHp = hero.maxHp, ammo = hero.ammo, vitality = hero.cooldown;
        key(FIRE);                                   // the full stat page takes no points
        assertEquals(2, hero.attackCount);
        key(LEFT_SOFT);                              // the attribute list 力量/敏捷/活力/能量
        key(FIRE);                                   // 力量
        assertEquals(power * 103 / 100, hero.power);
        assertEquals(ammo + 1, hero.ammo);
        key(DOWN);
        key(DOWN);
        key(FIRE);                                   // 活力
        assertEquals(maxHp * 104 / 100, hero.maxHp);
        assertEquals(hero.maxHp, hero.currentHp);    // filled to the new maximum, not past it
        assertEquals(vitality + 1, hero.cooldown);
        assertEquals(0, hero.attackCount);
        key(FIRE);                                   // no points left: nothing changes
        assertEquals(maxHp * 104 / 100, hero.maxHp);
        assertTrue(game.attributeList.labels[2].endsWith("" + hero.cooldown));
    }

    @Test
    public void bagItemsAreUsedEquippedSwappedUnequippedDiscardedAndSorted() throws Exception {
        if (GameState.player == null) newGame("hero");
        byte[] bag = game.bagItems, quality = game.bagQualities;
        for (int i = 0; i < 30; i++) { bag[i] = -1; quality[i] = 0; }
        bag[0] = 0;                                  // 小红药, +50 HP
        bag[1] = 16; quality[1] = 0;                 // 法杖1, +5 attack (法杖 slot 3)
        bag[2] = 16; quality[2] = 4;                 // 法杖1 暗金, +5*150% = 7 attack
        bag[5] = 6;                                  // 宝石
        bag[9] = 22; quality[9] = 2;                 // 法袍1 水晶
        bag[7] = 3;                                  // 大蓝药
        Actor hero = openMenu(1, 24);
        int power = hero.power;
        hero.currentHp = hero.maxHp - 60;
        key(FIRE); key(FIRE);                        // 小红药 → 使用
        assertEquals(hero.maxHp - 10, hero.currentHp);
        assertEquals(-1, bag[0]);
        key(RIGHT); key(FIRE); key(FIRE);            // 法杖 → 使用: worn
        assertEquals(16, game.equippedItems[3]);
        assertEquals(power + 5, hero.power);
        assertEquals(-1, bag[1]);
        key(RIGHT); key(FIRE); key(FIRE);            // the 暗金 法杖 swaps with the worn one
        assertEquals(4, game.equippedQualities[3]);
        assertEquals(0, quality[2]);
        assertEquals(power + 7, hero.power);
        key(LEFT); key(LEFT); key(LEFT);             // past the bag's left edge: the worn items
        for (int i = 0; i < 3; i++) key(DOWN);
        key(FIRE); key(FIRE);                        // 法杖 → 卸下
        assertEquals(-1, game.equippedItems[3]);
        assertEquals(power, hero.power);
        key(RIGHT); key(LEFT);                       // back to the bag (the key lands one cell on), its first cell
        key(FIRE); key(FIRE);                        // the 暗金 法杖, now in bag cell 0, worn again
        assertEquals(power + 7, hero.power);
        key(LEFT); key(FIRE); key(DOWN); key(FIRE);  // worn 法杖 → 丢弃: gone, and its bonus with it
        assertEquals(-1, game.equippedItems[3]);
        assertEquals(power, hero.power);
        key(RIGHT); key(RIGHT);                      // bag cell 2, the plain 法杖 → 丢弃
        key(FIRE); key(DOWN); key(FIRE);
        assertEquals(-1, bag[2]);
        key(POUND);                                  // sorted by id, empty cells last, each quality kept
        assertEquals("[3, 6, 22, -1]", Arrays.toString(Arrays.copyOf(bag, 4)));
        assertEquals(2, quality[2]);
    }

    @Test
    public void aSkillPointUpgradesALearnableSkill() throws Exception {
        Actor hero = openMenu(2, 28);
        hero.skillPoints = 1;                              // one skill point
        byte[] levels = game.skillLevels;
        int fireball = levels[2];
        key(52);                                     // '4': one place left on screen (火球术, 治疗术, 冰箭, ...)
        assertEquals(2, game.skillGrid.getSelectedIndex());
        key(54);                                     // '6': one place right
        assertEquals(0, game.skillGrid.getSelectedIndex());
        key(RIGHT);                                  // 冰箭 needs level 2 and 火球术: no upgrade
        assertEquals(3, game.skillGrid.getSelectedIndex());
        key(FIRE);
        assertEquals(GameState.upgradeLabels[2], game.skillDetails.labels[0]);
        key(FIRE);
        assertEquals(0, levels[3]);
        assertEquals(1, hero.skillPoints);
        key(RIGHT_SOFT);
        key(LEFT); key(LEFT);                        // 火球术
        key(FIRE);
        assertEquals(GameState.upgradeLabels[0], game.skillDetails.labels[0]);
        int damage = game.getSkillValue(2);
        key(FIRE);                                   // 可以升级: the point is spent
        assertEquals(fireball + 1, levels[2]);
        assertEquals(0, hero.skillPoints);
        assertEquals(damage * 110 / 100, game.getSkillValue(2));
        key(FIRE);                                   // no point left
        assertEquals(fireball + 1, levels[2]);
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        assertEquals(16, GameState.screenState);
    }
}
