/*
 * MIDlet entry point: the constructor creates the single GameState and fetches the Display,
 * startApp shows that GameState, and quit ends the MIDlet through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet {
    
    public static GameState startGameDisplay;
    public static Display  display;
    public static X app;
    
    public X( ) {
        app = this;
        startGameDisplay = new GameState();
        display = Display.getDisplay( this );
    }
    
    public void startApp() {
        display.setCurrent( startGameDisplay );
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional ) {
    }
    
    /**
     * Calls destroyApp itself because the platform does not call it after notifyDestroyed; app is
     * null afterwards.
     */
    public static void quit( ) {
        app.destroyApp( true );
        app.notifyDestroyed();
        app = null;
    }
}
