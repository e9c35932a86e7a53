import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas holds the game; this class only creates it and hands lifecycle calls to it.
 */
public class ChessMIDlet extends MIDlet {


    public static ChessCanvas canvas;
    public static ChessMIDlet instance;
    public static long signature = 0x12345678;

    public ChessMIDlet() {
        instance = this;
        // Built once in the constructor rather than in startApp, because the platform may call
        // startApp again after each pauseApp.
        canvas = new ChessCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void startApp() { canvas.resume(); }

    public final void pauseApp() { canvas.hideNotify(); }

    /**
     * saveOnExit runs before notifyDestroyed, so the canvas handles exit before the platform drops
     * the MIDlet.
     */
    public final void destroyApp(boolean unconditional) { canvas.saveOnExit(); notifyDestroyed(); }
}

/* ChessMIDlet: the J2ME MIDlet entry point; creates the game canvas
   and delegates the MIDlet lifecycle (start/pause/destroy) to it. */
