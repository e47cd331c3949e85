import java.io.File;
import java.io.FileWriter;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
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
    /** The game's own rolls, put back after each test that fixes them. */
    static Random rolls;

    /** Rolls that always give the value given (nextInt() % n is then fixed); a test sets GameCanvas.random to one. */
    static class Fixed extends Random {
        final int v;
        Fixed(int v) { this.v = v; }
        public int nextInt() { return v; }
    }

    @After
    public void realRolls() {
        GameCanvas.random = rolls;
    }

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
        waitFor(101, 30000);
        game = X.startGameDisplay;
        rolls = GameCanvas.random;
    }

    /** Presses and releases a key, then lets a few game ticks pass. */
    protected static void key(int code) throws Exception {
        hold(code, 100);
    }

    /**
     * Holds a key down for as many game ticks as the given time holds at the game's pace (one at least), as a player
     * walking does, so a busy machine walks as far; the keys go through the emulator's event queue, and each is taken
     * before the next step.
     */
    protected static void hold(int code, int millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        taken();
        ticks(Math.max(1, millis / GameState.tickLength));
        display.keyReleased(code);
        taken();
        ticks(2);
    }

    /** Waits until the emulator's event thread has handled every event queued so far (keys, shown screens); not once the game has quit. */
    protected static void taken() throws Exception {
        if (X.app == null) return;
        CountDownLatch done = new CountDownLatch(1);
        X.display.callSerially(done::countDown);
        while (X.app != null && !done.await(10, TimeUnit.MILLISECONDS)) {
            // a key that quits the game stops its queue: then nothing more comes
        }
    }

    /** Waits until the game has run n more ticks, however slow the machine; not once the game has quit. */
    protected static void ticks(int n) throws Exception {
        for (int last = game.animFrame, now; n > 0 && X.app != null; Thread.sleep(5))
            if ((now = game.animFrame) != last) { n -= now > last ? now - last : 1; last = now; } // a new scene counts from 0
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
        game.roleList.selected = 0;
        key(FIRE);
        game.inputField.setString(name);
        game.commandAction(game.okCommand, null);
    }

    /** From the role list: the role in row index, 进入游戏, and waits for play (11). */
    protected static void enterRole(int index) throws Exception {
        game.roleList.selected = index;
        key(FIRE);
        waitFor(50, 2000);
        game.roleMenu.selected = 0;
        key(FIRE);
        settle();
    }

    /** Closes dialogs and help screens until play (11) is idle, its script done; fails after 30 s. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (GameState.screenState != 11 || GameState.scriptState != 5) {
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
