import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Potion, minimap and reload keys; the shopkeeper's shop; the elder's scene select; the town portal's return tile. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest {

    /** The camp in play, the start dialogs closed. */
    static Actor play() throws Exception {
        if (GameState.player == null) newGame("hero");
        settle();
        return GameState.player;
    }

    @Test
    public void a_starAndPoundDrinkPotionsZeroTogglesTheMinimapNineReloads() throws Exception {
        Actor hero = play();
        hero.currentHp = 1;
        hero.mana = 0;
        key(STAR);
        assertEquals(51, hero.currentHp);            // 小红药 +50
        key(POUND);
        assertTrue(hero.mana >= 50 && hero.mana < 55); // 小蓝药 +50, MP also regrows a point in 400 ms
        assertEquals(-1, game.findBagSlot(0, 3));   // both drunk from the bag
        key(STAR);
        assertEquals(51, hero.currentHp);            // none left: nothing happens
        key(48);
        assertTrue(game.showMinimap);                   // the minimap
        key(48);
        assertFalse(game.showMinimap);
        hold(UP, 300);
        key(57);
        play();
        assertEquals(112, hero.baseX);               // /1.s again puts the hero on tile (7,8)
        assertEquals(128, hero.baseY);
    }

    @Test
    public void b_potionsStopAtTheMaximum() throws Exception {
        Actor hero = play();
        game.addItem((byte) 1, false);               // 大红药 +150
        hero.currentHp = hero.maxHp - 10;
        key(STAR);
        assertEquals(hero.maxHp, hero.currentHp);
        assertEquals(-1, game.findBagSlot(1, 1));
    }

    @Test
    public void c_theShopkeeperSellsForMoneyAndBuysForHalf() throws Exception {
        Actor hero = play();
        while (hero.baseY > 72) hold(UP, 50);
        hold(LEFT, 1500);                            // into the shopkeeper at (4,4): sh.s opens the shop
        waitFor(24, 10000);
        hero.money = 30;
        key(FIRE);                                   // 小红药, 20
        key(FIRE);                                   // 买进
        assertEquals(10, hero.money);
        assertTrue(game.findBagSlot(0, 0) >= 0);
        key(FIRE);
        key(FIRE);
        assertTrue(GameState.dialogLines[0].startsWith("金钱不足"));
        assertEquals(10, hero.money);
        waitFor(24, 10000);
        int gem = game.findBagSlot(6, 6);
        for (int i = 0; i < 3; i++) key(RIGHT);     // over the shop's right edge into the bag
        assertTrue(game.bagList.isActive());
        while (game.bagList.getSelectedIndex() != gem) key(RIGHT);
        key(FIRE);                                   // 宝石, 200
        key(FIRE);                                   // 卖出
        assertEquals(110, hero.money);
        assertEquals(-1, game.findBagSlot(6, 6));
        key(RIGHT_SOFT);
        assertEquals(11, GameState.screenState);
    }

    @Test
    public void d_theElderListsTheUnlockedScenesAndOneIsPicked() throws Exception {
        Actor hero = play();
        while (hero.baseY > 72) hold(UP, 50);
        hold(RIGHT, 2500);                           // into the elder at (10,4): e.s unlocks scene 2 and runs 'i'
        waitFor(43, 10000);
        assertEquals(2, game.sceneList.itemCount);
        pick(1);                                     // 荒芜大地
        play();
        assertEquals("荒芜大地", game.currentMap);
        assertEquals(2, game.sceneIndex);
    }

    @Test
    public void e_theTownPortalBringsTheHeroBackToTheMapTileHeLeft() throws Exception {
        Actor hero = play();
        assertEquals("荒芜大地", game.currentMap);
        GameState.actors.setSize(1);                 // the monsters gone: none wanders into the hero's way
        hold(RIGHT, 1500);
        assertTrue(game.offsetX < -16);              // the field is scrolled
        int col = hero.baseX / 16, row = hero.baseY / 16;
        int slot = game.addItem((byte) 5, false);    // 回城卷轴
        key(RIGHT_SOFT);
        key(RIGHT);
        key(FIRE);                                   // 装备
        assertEquals(24, GameState.screenState);
        if (!game.bagList.isActive()) key(RIGHT);
        while (game.bagList.getSelectedIndex() != slot) key(RIGHT);
        key(FIRE);
        key(FIRE);                                   // 使用: to the camp
        play();
        assertEquals("法师营地", game.currentMap);
        hold(LEFT, 600);                             // into the portal beside the hero
        for (int i = 0; i < 100 && !game.currentMap.equals("荒芜大地"); i++) Thread.sleep(100);
        play();
        assertEquals(col * 16, hero.baseX);
        assertEquals(row * 16, hero.baseY);
    }
}
