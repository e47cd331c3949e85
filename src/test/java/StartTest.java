import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the splash and loading screen, the title, and any key shows the title menu. */
public class StartTest extends GameTest {

    @Test
    public void anyKeyOnTheTitleShowsTheTitleMenu() throws Exception {
        assertEquals(101, GameState.screenState);
        key(51);
        assertEquals(104, GameState.screenState);
    }
}
