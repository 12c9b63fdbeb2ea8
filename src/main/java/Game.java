/*
 * Runs the game as a MIDlet. The constructor opens the score store with 10 main and 20 extra
 * slots, then builds the canvas and a thread that runs it. Pause and destroy pass on to the canvas
 * and the sound player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet
{
    Display display;
    GameCanvas canvas;
    public static Thread gameThread;

    public Game() {
        display = Display.getDisplay( this );
        RecordManager.openStore( "tsbase", (byte) 10, (byte) 20 );
        canvas = new GameCanvas( this );
        gameThread = new Thread( canvas );
    }

    public final void startApp() {
        display.setCurrent( canvas );
        // The thread is started only when it is not already running, so a resume after pauseApp
        // reuses the running loop.
        if ( !gameThread.isAlive() ) {
            gameThread.start();
        }
    }

    public final void pauseApp() {
        canvas.hideNotify();
    }

    public final void destroyApp( boolean b ) {
        RecordManager.stopSound();
        // Only an unconditional destroy clears the ready flag, waits 100 ms and drops the canvas
        // reference; quit passes false and skips this.
        if ( b ) {
            GameCanvas.ready = false;
            try {
                Thread.sleep( 100L );
            } catch ( Exception e ) {}
            canvas = null;
            System.gc();
        }
    }

    public final void quit() {
        destroyApp( false );
        notifyDestroyed();
    }
}
