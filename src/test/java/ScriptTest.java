/*
 * Runs single script commands and conditions against a new game and checks their effect on
 * variables and the bag. 7T sets the variable that t then reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The scene-script interpreter's rules: variables, the four condition operators, labels. */
public class ScriptTest extends GameTest {

    static int count(int item) {
        int n = 0;
        for (int i = 0; i < GameState.bagItems.length; i++) if (GameState.bagItems[i] == item) n++;
        return n;
    }

    @Test
    public void variablesConditionsAndLabels() throws Exception {
        newGame("hero");
        game.executeCommand("7T,5");
        assertTrue(game.evaluateCondition("t>4") && game.evaluateCondition("t=5") && game.evaluateCondition("t!4"));
        // t5 and t>=5 both evaluate false, though t is 5.
        assertFalse(game.evaluateCondition("t<5") || game.evaluateCondition("t5") || game.evaluateCondition("t>=5"));
        game.executeCommand("8t,0");
        assertEquals(0, game.getVariableValue("t"));
        int potions = count(0);
        game.executeCommand("O0:");                  // a label, not a command
        assertEquals(potions, count(0));
        // Without the trailing colon, the same text adds one more item 0 to the bag.
        game.executeCommand("O0");
        assertEquals(potions + 1, count(0));
    }
}
