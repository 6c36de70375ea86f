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
        else if (GameCanvas.display.getCurrent() == GameCanvas.canvas) {
            // back from pauseApp with the canvas still shown
            GameCanvas.canvas.showNotify();
        }
        else {
            GameCanvas.display.setCurrent(GameCanvas.canvas);
        }
    }

    // Paused by the host (a call, a minimised window): the game pauses as when its canvas is hidden.
    protected final void pauseApp() {
        GameCanvas.canvas.hideNotify();
    }

    protected final void destroyApp(final boolean unconditional) {
        GameCanvas.stopAndWait();
    }
}
