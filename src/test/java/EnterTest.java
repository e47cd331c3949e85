import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new role is added to the list and entering it starts a new game. */
public class EnterTest extends GameTest {

    @Test
    public void aNewRoleStartsANewGame() throws Exception {
        newGame("hero");
        assertEquals(11, GameState.screenState);
        assertTrue(GameState.actors.size() > 1);
    }
}
