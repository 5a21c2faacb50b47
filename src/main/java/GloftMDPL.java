/*
 * Serves as the MIDlet entry point. The constructor publishes the instance, creates the game
 * canvas and a SoundPlayer, and caches the Display. startApp has the canvas build its screen, and
 * destroyApp clears the current screen before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMDPL extends MIDlet {

	public static GloftMDPL instance;
	public static GameCanvas game;
	/** Set until GameCanvas.initScreen has built the back buffer; paint draws nothing meanwhile. */
	public static volatile boolean firstRun = true;
	public static Display display;
	
	public  static volatile boolean paused;
	public static volatile boolean started = false;
	public volatile boolean running;
	
	public GloftMDPL() {
		// Set first, because SoundManager.tryPlay reaches the Display through this static
		// instance.
		GloftMDPL.instance = this;
		GloftMDPL.game = new GameCanvas();
		new SoundPlayer();
		display = Display.getDisplay(this);
	}

	public final void startApp() {
		if (GloftMDPL.game != null)
			GloftMDPL.game.initScreen();
	}

	public final void pauseApp() {
		this.notifyPaused();
		paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (Display.getDisplay(this) != null){
			Display.getDisplay(this).setCurrent(null);
		}
		this.notifyDestroyed();
	}
}
