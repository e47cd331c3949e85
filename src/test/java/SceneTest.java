import static org.junit.Assert.*;

import org.junit.Test;

/** An event tile runs its script (dialogs closed by key or time, items, variables, an 'a' block). */
public class SceneTest extends GameTest {

    /** Waits while the dialog showing text is up; returns how long it stayed. */
    static long dialogTime(String text) throws Exception {
        long start = System.currentTimeMillis();
        for (int i = 0; i < 100 && GameState.screenState != 14; i++) Thread.sleep(20);
        assertTrue(java.util.Arrays.toString(GameState.dialogLines), GameState.dialogLines[0].indexOf(text) >= 0);
        while (GameState.screenState == 14 && GameState.dialogLines[0].indexOf(text) >= 0) Thread.sleep(20);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void anEventTileRunsItsScriptOnce() throws Exception {
        newGame("hero");
        while (GameState.screenState != 14) hold(DOWN, 50); // the package on tile (7,11)
        assertTrue(GameState.dialogLines[0].startsWith("你在地上"));
        key(FIRE);
        assertTrue(dialogTime("法杖1") > 500); // shown while the key was held
        assertTrue(dialogTime("法袍1") > 800); // each dialog's timer starts from zero
        ticks(4); // the lines after the dialog run on the next ticks
        assertTrue(game.findBagSlot(16, 22) >= 0);
        assertEquals(1, game.getVariableValue("gift"));
        hold(UP, 300);
        while (GameState.player.baseY < 150) hold(DOWN, 50);
        ticks(6);
        assertEquals(11, GameState.screenState); // the block after 9gift=0 is skipped now
    }
}
