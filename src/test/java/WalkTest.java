import static org.junit.Assert.*;

import org.junit.Test;

/** Arrows walk and turn the hero, the map scrolls, walls and actors block, the map name is set. */
public class WalkTest extends GameTest {

    @Test
    public void arrowsWalkScrollAndAreBlocked() throws Exception {
        newGame("hero");
        Actor hero = GameState.player;
        assertEquals("法师营地", game.currentMap);
        int x = hero.baseX, offset = game.offsetX;
        hold(RIGHT, 400);
        assertEquals(4, hero.direction);
        assertTrue(hero.baseX > x);
        assertTrue(game.offsetX < offset);
        hold(LEFT, 4000);
        assertEquals(2, hero.direction);
        assertEquals(16, hero.baseX); // the wall column 0 stops the hit box
        while (hero.baseY > 72) hold(UP, 50);
        hold(RIGHT, 1500);
        assertTrue(hero.baseX > 16 && hero.baseX <= 64 - hero.width); // the shopkeeper at tile (4,4) stops the hero
    }
}
