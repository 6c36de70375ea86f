import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainApp extends MIDlet
{
    protected final void startApp() {
        if (GameCanvas.mainApp != this) {
            GameCanvas.canvas = new GameCanvas(this);
            GameCanvas.display = Display.getDisplay(this);
            GameCanvas.display.setCurrent(GameCanvas.canvas);
            GameCanvas.initGame();
        }
        else {
            GameCanvas.display.setCurrent(GameCanvas.canvas);
        }
    }

    // The canvas pauses the game itself when it is hidden (GameCanvas.hideNotify).
    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
        GameCanvas.stopAndWait();
    }
}
