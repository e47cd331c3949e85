/*
 * Drives the title menus by key codes through the GameTest helpers and checks both the screen
 * states and the stored records. Each test except the grid one starts with toTitleMenu, so it does
 * not depend on where the previous test left the game. The settings test reads the ST record store
 * straight after toggling, the role test opens the role record stores itself, and the grid test
 * builds GridView objects directly, painting them into an off-screen image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** From the title: settings, help, new and deleted roles, hide and resume. */
public class MenusTest extends GameTest {

    /** In the role list: 新建角色, the name typed, then OK. */
    protected static void addRole(String name) throws Exception {
        // Row 0 of the role list opens the name form; OK is sent through commandAction directly,
        // with no key press.
        game.roleList.selected = 0;
        key(FIRE);
        game.inputField.setString(name);
        game.commandAction(game.okCommand, null);
    }

    @Test
    public void settingsToggleAndAreStored() throws Exception {
        toTitleMenu();
        // Row 2 of the title menu is the settings page (48).
        pick(2);
        assertEquals(48, GameState.screenState);
        assertEquals("音乐音效开", game.settingsMenu.labels[0]);
        // Each FIRE flips the row under it, so the three switches end up off.
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals(48, GameState.screenState);
        assertEquals(Arrays.asList("音乐音效关", "光影效果关", "帮助提示关"), Arrays.asList(game.settingsMenu.labels));
        assertFalse(GameCanvas.effectsEnabled);
        RecordStore st = RecordStore.openRecordStore("ST", false);
        // The first three bytes follow the three switches, all now 0.
        assertEquals("[0, 0, 0, 1]", Arrays.toString(st.getRecord(1)));
        st.closeRecordStore();
        // Back up to 光影效果, which turns effects on again.
        key(UP);
        key(FIRE);
        assertEquals("光影效果开", game.settingsMenu.labels[1]);
        assertTrue(GameCanvas.effectsEnabled);
        key(RIGHT_SOFT);
        assertEquals(104, GameState.screenState);
    }

    @Test
    public void helpShowsTextsAndTheKeyImage() throws Exception {
        toTitleMenu();
        pick(1);
        assertEquals(41, GameState.screenState);
        for (int row = 0; row < 3; row++) {
            if (row > 0) key(DOWN);
            key(FIRE);
            // Rows 0 and 2 show text (102); row 1 shows the key image (39).
            assertEquals(row == 1 ? 39 : 102, GameState.screenState);
            if (row == 1) assertNotNull(game.helpImage);
            else assertTrue(game.textView.labels.length > 3);
            key(RIGHT_SOFT);
            assertEquals(41, GameState.screenState);
        }
        key(RIGHT_SOFT);
        assertEquals(104, GameState.screenState);
    }

    @Test
    public void rolesAreAddedOnceAndDeleted() throws Exception {
        toTitleMenu();
        newRole("ann");
        addRole("bob");
        // The 新建角色 row plus the two roles.
        assertEquals(3, game.roleList.labels.length);
        // An empty name and a repeated name add nothing, as the two RLS records below show.
        addRole("");
        addRole("ann");
        game.commandAction(game.backCommand, null);
        // The form's back command is handled on the event thread, so the test waits for it before
        // checking the current screen.
        taken();
        assertEquals(game, X.display.getCurrent());
        assertEquals(38, GameState.screenState);
        assertEquals(2, RecordStore.openRecordStore("RLS", true).getNumRecords());
        // Stores made under bob's name, so the deletion can be seen to remove them.
        RecordStore.openRecordStore("ROLEbob", true).addRecord(new byte[1], 0, 1);
        RecordStore.openRecordStore("SCENEbob", true).addRecord(new byte[1], 0, 1);
        game.roleList.selected = 0;
        // Opens the role in row 1 (50); the second pick deletes it.
        pick(1);
        assertEquals(50, GameState.screenState);
        pick(1);
        assertEquals(38, GameState.screenState);
        assertEquals("ann", game.roleList.labels[1]);
        assertEquals(2, game.roleList.labels.length);
        String stores = Arrays.toString(RecordStore.listRecordStores());
        assertFalse(stores, stores.contains("bob"));
    }

    @Test
    public void hidingPausesAndTheRightSoftKeyResumes() throws Exception {
        toTitleMenu();
        // Called as the platform calls it when the canvas is hidden; FIRE then leaves the pause
        // screen.
        game.hideNotify();
        assertEquals(52, GameState.screenState);
        key(FIRE);
        assertEquals(52, GameState.screenState);
        key(RIGHT_SOFT);
        assertEquals(104, GameState.screenState);
    }

    /** Without wrap, up from the top row and left from the first item land on the last item with every row in view. */
    @Test
    public void gridEdgesLandOnTheLastItemInView() throws Exception {
        // GridView.current is static and is restored afterwards, so other tests see the original
        // value.
        GridView was = GridView.current;
        try {
            Graphics g = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
            GridView grid = new GridView(null, new String[] {"a", "b", "c"}, 0, 0, 3, 2, 40);
            grid.labelAlign = 1;
            grid.drawFrame = false;
            grid.paint(g);
            grid.handleKey(UP);
            assertEquals(2, grid.selected);
            assertEquals(0, grid.scrollRow);
            grid.reset();
            grid.handleKey(LEFT);
            assertEquals(2, grid.selected);
            assertEquals(0, grid.scrollRow);
            grid.paint(g);
            // Two empty image cells on one row: UP lands on index 1.
            GridView icons = new GridView(new Image[2], 0, 0, 3, 1);
            icons.handleKey(UP);
            assertEquals(1, icons.selected);
            assertEquals(0, icons.scrollRow);
        } finally {
            GridView.current = was;
        }
    }
}
