import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fights in the field, and the damage, experience and level-up rules. */
public class CombatTest extends GameTest {

    /** A new game, walked east onto the camp's exit into the field (荒芜大地), in play. */
    static Actor toField() throws Exception {
        if (GameState.player == null) newGame("hero");
        for (int i = 0; i < 50 && !"荒芜大地".equals(game.currentMap); i++)
            hold(GameState.player.baseX < 224 ? RIGHT : DOWN, 400); // east onto the exit (14,9) on the feet's row; down if they are above it
        settle();
        assertEquals("荒芜大地", game.currentMap);
        Actor m = (Actor) GameState.actors.elementAt(1);
        m.moveStep = 0;
        return m;
    }

    /** Puts the monster just east of the hero, level with him. */
    static void besideHero(Actor m, int gap) {
        m.baseX = GameState.player.baseX + gap;
        m.baseY = GameState.player.baseY;
    }

    @Test
    public void skillsHitMonstersFightBackAKillPaysAndDeathRunsEndScript() throws Exception {
        // Rolls of 4: every hit lands (4 + 1 <= 命中率), a blocked monster strikes (4 % 3 == 1) and its blow
        // is not skipped (4 % 2 == 0), a kill pays money and no drop, and no monster turns at random.
        GameCanvas.random = new Fixed(4);
        Actor m = toField();
        Actor hero = GameState.player;
        hold(RIGHT, 100);
        besideHero(m, 40);
        m.currentHp = 1;
        hero.exp = game.getLevelExp() - 1;
        int mp = hero.mana, exp = hero.exp, actors = GameState.actors.size(), level = hero.levelIndex, points = hero.attackCount;
        key(51);                                     // '3': fireball
        int cost = game.getSkillAttr(2, 5);
        assertTrue(cost > 0 && hero.mana >= mp - cost && hero.mana <= mp - cost + 1); // MP spent, one point of regeneration aside
        Effect burst = null;
        for (int i = 0; i < 1000 && burst == null; i++, Thread.sleep(10))
            for (int e = 0; e < GameState.effects.size(); e++)
                if (((Effect) GameState.effects.elementAt(e)).owner == m && m.skillIndex == -1) burst = (Effect) GameState.effects.elementAt(e);
        Particle p = burst.particles[0];
        assertTrue(Math.abs(p.x - m.baseX - m.width / 2) < 30 && Math.abs(p.y - m.baseY - m.height / 2) < 30); // on the monster
        ticks(2);                                    // the kill's tick is over
        assertEquals(actors - 1, GameState.actors.size());
        assertEquals(exp + m.maxHp / 2, hero.exp);
        assertEquals(level + 1, hero.levelIndex);   // the kill's exp reached the next level
        assertEquals(points + 5, hero.attackCount);

        Actor n = (Actor) GameState.actors.elementAt(1);
        n.direction = 2;                             // faces the hero, touching him
        besideHero(n, 14);
        int money = hero.money;
        hero.currentHp = 1;
        for (int i = 0; i < 100 && game.currentMap.equals("荒芜大地"); i++) Thread.sleep(100);
        assertEquals("法师营地", game.currentMap);     // /end.s takes the fallen hero back to camp
        assertEquals(2 * money / 3, hero.money);
        assertTrue(hero.currentHp > 0);
    }

    @Test
    public void actorsSpawnedAfterALevelUpAreShownAndOnlyFightersScaled() throws Exception {
        if (GameState.player == null) newGame("hero");
        game.mapEntryLevel = GameState.player.levelIndex - 2;
        Actor slime = game.spawnSprite(3, 1, 3, 3), portal = game.spawnSprite(4, 1, 3, 3);
        assertTrue(slime.visible && portal.visible);
        assertEquals(102 * new Actor(3, 0).currentHp / 100, slime.currentHp);
        assertEquals(30000, portal.currentHp);
        GameState.actors.removeElement(slime);
        GameState.actors.removeElement(portal);
    }
}
