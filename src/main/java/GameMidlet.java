/*
 * MIDlet lifecycle entry point that hands control to a single Engine. The constructor sets up the
 * shared state; startApp starts the engine, pauseApp reports the pause and then pauses the engine,
 * and destroyApp clears the screen and reports destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static long magic = 1161981756646125696L;
    public static volatile boolean destroyed = false;
    public static volatile boolean active;
    public volatile boolean running;
    public static Engine engine;
    public static Display display;
    public static GameMidlet instance;

    /**
     * Stores this instance, a new Engine and this midlet's Display in static fields, so they exist
     * before the first startApp.
     */
    public GameMidlet() {
        instance = this;
        engine = new Engine();
        display = Display.getDisplay(this);
    }

    public void startApp() {
        if (engine != null) {
            engine.start();
        }
    }

    public void pauseApp() {
        this.notifyPaused();
        engine.pause();
    }

    public void destroyApp(boolean unconditional) {
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        this.notifyDestroyed();
    }
}
