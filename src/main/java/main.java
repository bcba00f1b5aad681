/*
 * MIDlet lifecycle that builds one SnowGameCanvas up front, shows it on the first startApp,
 * forwards later starts and pauses to its showNotify and hideNotify, and on destroy closes the
 * canvas's static score store and timer.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class main extends MIDlet
{
    private Display display;

    /* Canvas */
    private SnowGameCanvas screen;
    boolean firstStart;
    public boolean active = false;

    public main()
    {
        screen = new SnowGameCanvas(this);
        firstStart = true;
    }


    public void destroyApp(boolean unconditional)
    {
        try
        {
            // Any exception from closing is swallowed so the timer is still cancelled and
            // notifyDestroyed still runs.
            SnowGameCanvas.scoreStore.closeRecordStore();
        }
        catch (Exception e) { }

        /* Cancel Timer instance when application is destroyed. */
        SnowGameCanvas.timer.cancel();

        notifyDestroyed();
    }

    public void quit()
    {
        destroyApp(false);
    }

    public void onTick()
    {
    }

    public void pauseApp()
    {
        screen.hideNotify();
    }

    public void showScreen()
    {
        // display is set only by startApp, so this must come after the first start.
        display.setCurrent(screen);
    }

    public void startApp() throws MIDletStateChangeException
    {

        if (firstStart)
        {
            if (display == null)
            {
                display = Display.getDisplay(this);
            }
            display.setCurrent(screen);
            firstStart = false;
        }
        else
        {
            // Later starts are resumes after pauseApp, so the existing screen is only notified.
            screen.showNotify();
        }

    }

}
