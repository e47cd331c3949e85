import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound of the game, read from the pak that GameState.resourceTable holds when it is made
 * (au.pak). play starts it (looping while loop is true), stop ends it. Where no player can
 * be made the sound stays silent.
 */
public class SoundPlayer {

    private Player player;

    public SoundPlayer(String name, String contentType) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(GameState.resourceTable.loadBytes(name)), contentType);
            player.prefetch();
        } catch (Throwable ex) {
            player = null;
        }
    }

    public void play(boolean loop) {
        if (player == null) return;
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Throwable ex) {}
    }

    public void stop() {
        if (player == null) return;
        try {
            player.stop();
        } catch (Throwable ex) {}
    }

    public void close() {
        if (player != null) player.close();
        player = null;
    }
}
