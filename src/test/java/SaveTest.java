import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

/** The pause menu; 保存退出 saves the role and quits, and entering the role again brings it back as saved. */
public class SaveTest extends GameTest {

    /** The figures a saved role must keep: place, scene, stats, bag, worn items, skills, scene variables. */
    static String role() {
        Actor h = GameState.player;
        return game.currentMap + " " + game.sceneIndex + " at " + h.baseX + "," + h.baseY + "," + h.direction + " view " + game.offsetX + "," + game.offsetY
            + " lv " + h.levelIndex + " exp " + h.exp + " money " + h.money + " hp " + h.currentHp + "/" + h.maxHp + " mp " + h.maxMana
            + " atk " + h.power + " def " + h.defense + " pts " + h.attackCount + "," + h.skillPoints
            + " bag " + Arrays.toString(GameState.bagItems) + Arrays.toString(GameState.bagQualities)
            + " worn " + Arrays.toString(GameState.equippedItems) + " skills " + Arrays.toString(GameState.skillLevels)
            + " gift " + game.getVariableValue("gift") + " s " + game.getVariableValue("s");
    }

    @Test
    public void pauseMenuSavesAndQuitsAndTheRoleComesBackAsSaved() throws Exception {
        GameCanvas.random = new Fixed(0);            // the field's monsters never strike (0 % 3 != 1), so nothing but the save sets the figures
        newGame("hero");
        settle();
        game.executeCommand("8gift,1");              // a scene variable, as the event tile's script sets it
        CombatTest.toField();                        // onto the camp's exit: the field (scene 2)
        hold(RIGHT, 1000);
        Actor hero = GameState.player;
        hero.exp = 77;
        hero.money = 1234;
        hero.currentHp = 150;
        hero.power += 3;
        hero.attackCount = 2;
        game.addItem((byte) 16, false);
        GameState.bagQualities[3] = 2;
        GameState.equippedItems[1] = 10;
        GameState.skillLevels[3] = 2;
        key(LEFT_SOFT);
        assertEquals(18, GameState.screenState);
        assertEquals(Arrays.asList("返回游戏", "游戏帮助", "游戏设置", "保存退出"), Arrays.asList(game.systemMenu.labels));
        pick(0);
        assertEquals(11, GameState.screenState);     // 返回游戏
        key(LEFT_SOFT);
        pick(1);
        assertEquals(39, GameState.screenState);     // 游戏帮助
        key(RIGHT_SOFT);
        pick(1);
        assertEquals(49, GameState.screenState);     // 游戏设置
        key(RIGHT_SOFT);
        assertEquals(18, GameState.screenState);
        String saved = role();
        pick(1);                                     // 保存退出
        assertNull(X.app);

        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        game = X.startGameDisplay;
        waitFor(101, 30000);
        key(FIRE);
        key(FIRE);
        enterRole(1);
        settle();
        assertNotSame(hero, GameState.player);
        assertEquals(saved, role());
    }
}
