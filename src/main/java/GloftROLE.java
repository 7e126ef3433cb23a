import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftROLE extends MIDlet {
    static GameCanvas engine;
    static GloftROLE instance;

    public GloftROLE() {
        instance = this;
        Display.getDisplay(this);
        engine = new GameCanvas();
    }

    /**
     * Runs again when the app resumes after pauseApp, so the stale screen is redrawn.
     */
    public void startApp() {
        engine.refreshScreen();
    }

    /**
     * The host pauses the MIDlet without hiding its canvas, so the canvas is hidden here (sound
     * stopped, frames held) until startApp shows it again.
     */
    public void pauseApp() {
        engine.hideNotify();
        GameCanvas.markDisplayStale();
    }

    public void destroyApp(boolean unconditional) {
        engine = null;
        notifyDestroyed();
    }
}
