import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the GameCanvas current and starts its tick thread, and GameCanvas ends it
 * through destroyApp when the player quits.
 */
public class Main extends MIDlet {

    GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, and the running canvas is kept.
        if (canvas == null) {
            Display display = Display.getDisplay(this);
            canvas = new GameCanvas(this, display);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
