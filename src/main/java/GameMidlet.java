/*
 * Runs the game inside the MIDlet lifecycle: the constructor stores a static instance, startApp
 * builds the MainCanvas once and shows it, pauseApp clears Player2 input, and destroyApp saves a
 * record.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

    public GameMidlet()
    {
        instance = this;
    }

    public final void startApp()
    {
        if (screen == null)
        {
            screen = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    public final void pauseApp()
    {
        Player2.clearInputs();
    }

    public final void destroyApp(boolean unconditional)
    {
        MainCanvas.saveRecord(false);
    }

    /**
     * Needs a constructed instance; it saves through destroyApp, ends the MIDlet, then clears
     * instance, so it works only once.
     */
    public static final void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static GameMidlet instance;
    public static MainCanvas screen;
}
