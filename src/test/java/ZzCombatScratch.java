import org.junit.Test;

public class ZzCombatScratch extends GameTest {
    static void dump(String t) {
        System.out.println("== " + t + " state=" + GameState.screenState + " scene=" + game.currentMap + " px=" + GameState.player.baseX + "," + GameState.player.baseY + " dir=" + GameState.player.direction + " tw=" + game.tileWidth);
        for (int i = 0; i < GameState.actors.size(); i++) {
            Actor a = (Actor) GameState.actors.elementAt(i);
            System.out.println("  actor " + i + " type=" + a.type + " row=" + a.row + " at " + a.baseX + "," + a.baseY + " hp=" + a.currentHp + " team=" + a.team + " pow=" + a.power);
        }
    }
    @Test
    public void explore() throws Exception {
        newGame("c1");
        dump("start");
        hold(RIGHT, 1500); dump("right");
        hold(DOWN, 300); dump("down");
        hold(RIGHT, 1500); dump("right2");
        Thread.sleep(2000);
        for (int i = 0; i < 20 && GameState.screenState != 11; i++) { key(FIRE); Thread.sleep(300);} 
        dump("after");
    }
}
