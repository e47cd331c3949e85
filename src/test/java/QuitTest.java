/*
 * Switches effects off from the title menu's settings, quits through the title menu and restarts
 * the MIDlet inside the emulator. It checks that a new game object comes up with the switch still
 * off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

/** 退出游戏 ends the MIDlet, and started again it keeps the settings in force. */
public class QuitTest extends GameTest {

    @Test
    public void quitEndsTheMidletAndSettingsHoldAtTheNextStart() throws Exception {
        toTitleMenu();
        pick(2);
        key(DOWN);
        key(FIRE);
        assertFalse(GameCanvas.effectsEnabled);
        key(RIGHT_SOFT);
        GameState first = game;
        toTitleMenu();
        pick(3);
        assertNull(X.app);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
        // Setting the static flag back to true by hand means only the setting restored at the next
        // start can make it false again.
        GameCanvas.effectsEnabled = true;
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        game = X.startGameDisplay;
        assertNotSame(first, game);
        waitFor(101, 30000);
        assertEquals(0, GameState.saveFlags[1]);
        assertFalse(GameCanvas.effectsEnabled);
    }
}
