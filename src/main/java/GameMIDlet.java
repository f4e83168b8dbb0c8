import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: the host creates this MIDlet and calls startApp, which shows the game's one canvas
 * and starts its loop. startApp runs again after a pause, so the canvas is made only once.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        if (this.canvas != null) {
            return;
        }
        try {
            this.canvas = new GameCanvas();
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.getMessage());
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        new Thread(this.canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
