/*
 * MIDlet entry point: the constructor builds the GameScreen, which starts the repaint thread, and
 * shows it. pauseApp forwards to hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class _Project extends MIDlet
{

    public static _Project instance;

    public static boolean running;

    private GameScreen canvas;

    public _Project()
    {
        instance = this;
        running = true;
        canvas = new GameScreen();
        canvas.show( Display.getDisplay( this ) );
    }
    
    protected void startApp(){
    }

    protected void pauseApp()
    {
        if( canvas.game != null )
            canvas.hideNotify();
    }

    protected void destroyApp( boolean unconditional ) throws MIDletStateChangeException
    {
        canvas.game.saveData( (byte) 1 );
        
        instance = null;
        // Saving comes first; clearing running then ends the GameScreen loop on its next check.
        _Project.running = false;
        notifyDestroyed();
    }
}
