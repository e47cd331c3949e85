/*
 * Runs RankingServer as a separate JVM process on a free port and points the game at it. It then
 * posts a rival's figures over HTTP, sends the hero's score page through the game, and pages
 * through all three tables. The server keeps every posted score for the life of the process. The
 * rival posted first is therefore what puts the hero at 2, 1 and 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 黑暗战网 sends the score page to the ranking server and shows its tables (stubs/RankingServer). */
public class RankingTest extends GameTest {

    static Process server;
    static String url;

    /** Hides GameTest's: starts the stand-in server on a free port, then the game pointed at it. */
    @BeforeClass
    public static void startGame() throws Exception {
        // Binding port 0 lets the system choose a free port, whose number is passed to the server.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankingServer.java", "" + port)
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so the game starts only once the server
        // is listening.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "http://127.0.0.1:" + port + "/rank";
        startGame(url);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void theTablesShowTheFiguresSentRanked() throws Exception {
        HttpURLConnection rival = (HttpURLConnection) new URL(url).openConnection();
        rival.setDoOutput(true);
        OutputStream out = rival.getOutputStream();
        out.write("rival\n2000,3,100".getBytes("UTF-8"));
        out.close();
        // A 200 answer means the rival's figures were stored before the hero posts.
        assertEquals(200, rival.getResponseCode());
        newGame("hero");
        GameState.player.exp = 1234;
        GameState.player.levelIndex = 7;
        GameState.player.money = 560;
        key(RIGHT_SOFT);
        for (int i = 0; i < 4; i++) key(RIGHT);
        key(FIRE);
        waitFor(40, 2000);
        assertArrayEquals(new int[] {1234, 7, 560}, GameState.scoreFigures);
        key(FIRE);
        waitFor(44, 10000);
        // Each row holds the first name and score, the second name and score, and the hero's rank.
        // Exp 2000 beats 1234, so the hero is 2nd, while level 7 beats 3 and money 560 beats 100.
        String[][] tables = {{"rival", "2000", "hero", "1234", "2"}, {"hero", "7", "rival", "3", "1"}, {"hero", "560", "rival", "100", "1"}};
        for (int page = 0; page < 3; page++) {
            key(FIRE);
            waitFor(51, 2000);
            String[] t = tables[page];
            assertEquals(page, GameState.rankingPage);
            // A two-entry table has no third row, so it reads *** with score 0.
            assertArrayEquals(new String[] {t[0], t[2], "***"}, java.util.Arrays.copyOf(game.rankingNames[page], 3));
            assertArrayEquals(new String[] {t[1], t[3], "0"}, java.util.Arrays.copyOf(game.rankingScores[page], 3));
            assertEquals(t[4], game.playerRanks[page]);
            key(RIGHT_SOFT);
            waitFor(44, 2000);
            // DOWN on the list selects the next table, which the next FIRE opens as page + 1.
            key(DOWN);
        }
    }
}
