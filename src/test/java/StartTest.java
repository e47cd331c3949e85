import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The splash and loading screen, the title, and any key shows the title menu. */
public class StartTest extends GameTest {

    @Test
    public void anyKeyOnTheTitleShowsTheTitleMenu() throws Exception {
        assertEquals(101, GameState.screenState);
        key(51);
        assertEquals(104, GameState.screenState);
    }

    /** A sheet wider than its whole columns is cut from those columns, row by row: frame 2 is the second row's first cell. */
    @Test
    public void framesAreCutFromWholeColumns() {
        Image sheet = Image.createImage(100, 90);
        Graphics g = sheet.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 45, 45, 45);
        Image[] frames = game.splitFrames(sheet, 45, 45);
        assertEquals(4, frames.length);
        int[] pixel = new int[1];
        frames[2].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }
}
