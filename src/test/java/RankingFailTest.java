/*
 * Runs against GameTest's game with no server listening, then feeds a ranking reply straight into
 * the result handler. The methods run in name order, so a always runs before b on the shared game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 黑暗战网 without a ranking server (nothing listens on GameTest's port), then the ranking text parse. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingFailTest extends GameTest {

    @Test
    public void a_noServerShowsConnectionFailedAndBackGoesToTheScorePage() throws Exception {
        newGame("hero");
        key(RIGHT_SOFT);
        for (int i = 0; i < 4; i++) key(RIGHT);
        key(FIRE);
        waitFor(40, 2000);
        // Going in twice shows that a failed request can be made again from the score page, not
        // only the first time.
        for (int visit = 0; visit < 2; visit++) {
            key(FIRE);
            waitFor(46, 10000);
            // The request flag is set even though the connection fails.
            assertTrue(GameSave.requested);
            key(RIGHT_SOFT);
            assertEquals(40, GameState.screenState);
        }
    }

    @Test
    public void b_theRankingTextIsParsedIntoTheTables() throws Exception {
        StringBuffer twelve = new StringBuffer("12");
        // Builds "12,p0,100,null,99,p2,98,…": twelve name and score pairs whose second name is the
        // text null.
        for (int i = 0; i < 12; i++) twelve.append(',').append(i == 1 ? "null" : "p" + i).append(',').append(100 - i);
        // The reply has five parts split by ';': the status, three tables each led by its count,
        // and the player's three ranks. The third table's count is 0.
        game.rankingClient.reply = ("ok;" + twelve + ";1,solo,9;0;4,1,2").getBytes();
        game.onRankingResult(1, 0);
        assertEquals("p0", game.rankingNames[0][0]);
        // The text null in the reply is shown as ***.
        assertEquals("***", game.rankingNames[0][1]);
        assertEquals("p9", game.rankingNames[0][9]);
        // p9's score is 100 - 9 = 91, kept as text.
        assertEquals("91", game.rankingScores[0][9]);
        assertArrayEquals(new String[] {"solo", "***"}, new String[] {game.rankingNames[1][0], game.rankingNames[1][1]});
        // A one-entry table fills its unused rows with *** and score 0.
        assertArrayEquals(new String[] {"9", "0"}, new String[] {game.rankingScores[1][0], game.rankingScores[1][1]});
        assertEquals("***", game.rankingNames[2][0]);
        assertArrayEquals(new String[] {"4", "1", "2"}, game.playerRanks);
        waitFor(44, 5000);
    }
}
