/*
 * Selects the fifth title menu item and checks that the game reaches state 901, that MicroEmulator
 * no longer holds a context for the MIDlet, and that the game's Timer is cancelled. The selection
 * runs on a daemon thread joined for at most five seconds, so a tick that never comes back cannot
 * hang the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J5: menu item 5 reaches state 901, main.quit() and destroyApp. */
public class ExitTest {
    @Test
    public void exitCancelsTheTimerAndEndsTheMidlet() throws Exception {
        Phone.start();
        Timer timer = new Timer();
        // A fresh Timer is planted because Phone.start cancelled the game's own Timer. Scheduling
        // on a cancelled Timer throws IllegalStateException, which the end of the test relies on.
        SnowGameCanvas.timer = timer;
        Phone.press(Phone.UP);
        assertEquals(5, SnowGameCanvas.menuSelection);
        // After notifyDestroyed the host paints no more, so the tick that quits never returns.
        Thread select = new Thread() {
            public void run() {
                Phone.press(Phone.FIRE);
            }
        };
        select.setDaemon(true);
        select.start();
        // The join returns after five seconds at most, whether or not the press finished.
        select.join(5000);
        assertEquals(901, SnowGameCanvas.state);
        assertNull("notifyDestroyed", MIDletBridge.getMIDletContext(SnowGameCanvas.midlet));
        try {
            timer.schedule(new TimerTask() {
                public void run() {}
            }, 0);
            fail("the timer is still running");
        } catch (IllegalStateException cancelled) {
        }
    }
}
