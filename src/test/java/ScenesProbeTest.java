import org.junit.Test;

public class ScenesProbeTest extends GameTest {
    static void p(String s) {
        Actor h = GameState.player;
        System.out.println(s + " st=" + GameState.screenState + " ps=" + GameState.pendingState + " base=" + h.baseX + "," + h.baseY + " pos=" + h.posX + "," + h.posY
            + " off=" + game.offsetX + "," + game.offsetY + " dir=" + h.direction + " map=" + game.currentMap + " label=" + game.currentLabel + " eq=" + game.equipIndex + " ret=" + game.cursorX2 + "," + game.cursorY + " actors=" + GameState.actors.size());
    }
    @Test
    public void probe() throws Exception {
        newGame("hero");
        hold(RIGHT, 4500); p("map2");
        hold(DOWN, 300);
        hold(RIGHT, 2500); p("scrolled");
        game.equipItemIds[3] = 5;
        key(RIGHT_SOFT); game.mainMenu.selected = 1; key(FIRE); p("menu");
        game.bagList.selected = 3; key(FIRE); p("details"); key(FIRE);
        for (int i = 0; i < 30 && GameState.screenState != 11; i++) { if (GameState.screenState == 14) key(FIRE); Thread.sleep(200); }
        p("town");
        for (int i = 1; i < GameState.actors.size(); i++) { Actor a = (Actor) GameState.actors.elementAt(i); System.out.println("actor " + a.baseX + "," + a.baseY + " hp " + a.currentHp + " vis " + a.visible + " en " + a.enabled); }
        hold(LEFT, 1500); p("bumped");
        for (int i = 0; i < 50 && !(GameState.screenState == 11 && GameState.pendingState == 5); i++) { if (GameState.screenState == 14) key(FIRE); Thread.sleep(200); }
        p("back");
    }
}
