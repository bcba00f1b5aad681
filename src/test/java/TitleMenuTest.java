/*
 * Checks the title menu: the game starts in state 10, the selection wraps between items 1 and 5,
 * and items open settings (state 800), help (802) and about (801). SOFT_RIGHT leads back to state
 * 10. The choose helper presses DOWN until the wanted item is selected and then presses the given
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** J2 title menu, J3 settings, J4 help and about. */
public class TitleMenuTest {
    @Before
    public void atTheTitleMenu() throws Exception {
        Phone.start();
        assertEquals(10, SnowGameCanvas.state);
    }

    private static void choose(int item, int key) {
        // The item must be one that DOWN reaches, 1 to 5, or the loop never ends.
        while (SnowGameCanvas.menuSelection != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(key);
    }

    @Test
    public void selectionWrapsAndFireOpensTheItem() {
        // Item 1 is already selected, so UP wraps to 5.
        choose(1, Phone.UP);
        assertEquals(5, SnowGameCanvas.menuSelection);
        Phone.press(Phone.DOWN);
        assertEquals(1, SnowGameCanvas.menuSelection);
        Phone.press(Phone.DOWN);
        assertEquals(2, SnowGameCanvas.menuSelection);
        Phone.press(Phone.FIRE);
        assertEquals(800, SnowGameCanvas.state);
        assertEquals(800, SnowGameCanvas.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, SnowGameCanvas.state);
    }

    @Test
    public void settingsTurnTheMusicOffAndOnThenReturn() {
        choose(2, Phone.SOFT_LEFT);
        assertEquals(800, SnowGameCanvas.state);
        assertTrue(Phone.game.musicOn);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(Phone.game.musicOn);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.game.musicOn);
        // Held for 7 frames, SOFT_LEFT turns the music only once, from on to off.
        Phone.hold(Phone.SOFT_LEFT, 7);
        Phone.game.keyReleased(Phone.SOFT_LEFT);
        Phone.tick(3);
        assertFalse("a long press turns it once", Phone.game.musicOn);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, SnowGameCanvas.state);
        assertEquals(10, SnowGameCanvas.screen);
    }

    @Test
    public void helpAndAboutShowTheirScreensAndReturn() {
        // State and screen differ for help (802 and 806) and about (801 and 802), so both are
        // checked.
        choose(3, Phone.FIVE);
        assertEquals(802, SnowGameCanvas.state);
        assertEquals(806, SnowGameCanvas.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, SnowGameCanvas.screen);
        choose(4, Phone.FIVE);
        assertEquals(801, SnowGameCanvas.state);
        assertEquals(802, SnowGameCanvas.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, SnowGameCanvas.state);
        assertEquals(10, SnowGameCanvas.screen);
    }
}
