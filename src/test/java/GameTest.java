import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the game as MicroEmulator starts it (the MIDlet X, headless, RMS in memory) once per test
 * class, and drives the GameState canvas by key codes as a player does.
 */
public abstract class GameTest {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int STAR = 42, POUND = 35;
    protected static GameState game;

    @BeforeClass
    public static void startGame() throws Exception {
        startGame("http://127.0.0.1:1/rank");
    }

    /** Starts the MIDlet with the ranking server setting (the Ranking-URL property) given. */
    protected static void startGame(String rankingUrl) throws Exception {
        if (game != null) return;
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: X,,X\nMIDlet-Name: X\nMIDlet-Vendor: X\nMIDlet-Version: 1.0\nRanking-URL: " + rankingUrl + "\n");
        out.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "X", "--propertiesjad", jad.getPath()});
        waitFor(101, 10000);
        game = X.startGameDisplay;
    }

    /** Presses and releases a key, then lets a few game ticks pass. */
    protected static void key(int code) throws Exception {
        hold(code, 100);
    }

    /** Holds a key down for the given time, as a player walking does; the keys go through the emulator's event queue. */
    protected static void hold(int code, int millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(200);
    }

    /** Moves a menu down row times from its first row and selects. */
    protected static void pick(int row) throws Exception {
        for (int i = 0; i < row; i++) key(DOWN);
        key(FIRE);
    }

    /** Back to the title, then its menu (104). */
    protected static void toTitleMenu() throws Exception {
        while (GameState.screenState != 101) key(RIGHT_SOFT);
        key(FIRE);
    }

    /** Waits until the screen state is the one given; fails after the time given. */
    protected static void waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (GameState.screenState != state) {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + GameState.screenState + ", wanted " + state);
            Thread.sleep(50);
        }
    }

    /** Title, 开始游戏, 新建角色 with the name typed into the form, then OK. */
    protected static void newRole(String name) throws Exception {
        if (GameState.screenState == 101) key(FIRE);
        waitFor(104, 2000);
        key(FIRE);
        waitFor(38, 2000);
        game.dialogMenu.selected = 0;
        key(FIRE);
        game.inputField.setString(name);
        game.commandAction(game.okCommand, null);
    }

    /** From the role list: the role in row index, 进入游戏, and waits for play (11). */
    protected static void enterRole(int index) throws Exception {
        game.dialogMenu.selected = index;
        key(FIRE);
        waitFor(50, 2000);
        game.roleMenu.selected = 0;
        key(FIRE);
        settle();
    }

    /** Closes dialogs and help screens until play (11) is idle, its script done; fails after 10 s. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (GameState.screenState != 11 || GameState.pendingState != 5) {
            if (GameState.screenState == 39) key(RIGHT_SOFT);
            if (GameState.screenState == 14) key(FIRE);
            if (System.currentTimeMillis() > end) throw new AssertionError("no play, state " + GameState.screenState);
            Thread.sleep(100);
        }
    }

    /** A new role named name, entered: the game is in play (11) on the start scene. */
    protected static void newGame(String name) throws Exception {
        newRole(name);
        enterRole(1);
    }
}
