import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The Ducati class is the main MIDlet of the game.
 */
public final class Ducati extends MIDlet implements Runnable {
    private RaceCanvas canvas;
    private Thread thread;

	public static boolean running = false;
	public static String version;

    protected void startApp() {
        // On a resume the game's loop still runs on the same canvas.
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        // The canvas must exist before the thread starts, because run() calls waitFrame on it
        // straight away.
        canvas = new RaceCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        thread = new Thread(this);
        // Set before start() so the loop in run() does not see false and exit at once.
        running = true;
        thread.start();
        version = getAppProperty("MIDlet-Version");
    }

    public void run() {
        while (running) {
            canvas.waitFrame();
        }
        // Reached only after running turns false; the game is saved before the MIDlet reports
        // itself destroyed.
        RaceGame.saveGame();
        notifyDestroyed();
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.stop();
    }
}
