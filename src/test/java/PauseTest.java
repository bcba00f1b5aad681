/*
 * Checks the pause menu in state 804 and the music with musicOn set. Pausing closes the Player and
 * clears musicPlayer, and resuming with item 1 starts a new Player. Item 2 turns the music off,
 * and item 3 leads to the in-game menu at 110. The test also drives pauseApp and startApp through
 * MicroEmulator's MIDletAccess, and checks that SOFT_LEFT does not pause while message 11 is
 * shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** J16 pause, J17 music. */
public class PauseTest {
    @Before
    public void inPlay() throws Exception {
        Phone.start();
        Phone.game.musicOn = true;
        Phone.enterLevel(1);
        Phone.hideThieves();
    }

    /**
     * The pause menu must already be open. DOWN steps the selection until it equals the item, then
     * SOFT_LEFT chooses it.
     */
    private static void choose(int item) {
        while (SnowGameCanvas.pauseSelection != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void theMusicLoopsInPlayStopsOnPauseAndIsNewOnResume() {
        Player music = Phone.game.musicPlayer;
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(804, SnowGameCanvas.state);
        assertEquals(Player.CLOSED, music.getState());
        assertNull(Phone.game.musicPlayer);
        choose(1);
        assertEquals(20, SnowGameCanvas.state);
        // assertNotSame shows that resuming builds a new Player instead of restarting the closed
        // one.
        assertNotSame(music, Phone.game.musicPlayer);
        assertEquals(Player.STARTED, Phone.game.musicPlayer.getState());

        Phone.press(Phone.SOFT_LEFT);
        choose(2);
        assertTrue("music off", !Phone.game.musicOn);
        choose(1);
        Phone.tick(5);
        // With musicOn false, no Player is created even after five ticks of play.
        assertNull("none with the music off", Phone.game.musicPlayer);
    }

    @Test
    public void pauseMenuWrapsResumesAndQuitsToTheInGameMenu() {
        SnowGameCanvas.pauseSelection = 1;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(804, SnowGameCanvas.state);
        assertEquals(1, SnowGameCanvas.pauseMenu);
        int x = SnowGameCanvas.playerX;
        // Four ticks of RIGHT are fed while paused, and the player's x must not change.
        Phone.hold(Phone.RIGHT, 4);
        Phone.game.keyReleased(Phone.RIGHT);
        assertEquals("nothing moves while paused", x, SnowGameCanvas.playerX);
        // From item 1, UP wraps to 3 and DOWN wraps back to 1, so the pause menu has three items.
        Phone.press(Phone.UP);
        assertEquals(3, SnowGameCanvas.pauseSelection);
        Phone.press(Phone.DOWN);
        assertEquals(1, SnowGameCanvas.pauseSelection);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(20, SnowGameCanvas.state);
        assertEquals(0, SnowGameCanvas.pauseMenu);

        Phone.press(Phone.SOFT_LEFT);
        choose(3);
        // After item 3, one more tick reaches state 110.
        Phone.tick(1);
        assertEquals(110, SnowGameCanvas.state);
        assertEquals(110, SnowGameCanvas.screen);
        SnowGameCanvas.menuSelection = 1;
        // UP wraps the selection from 1 to 5. Two DOWN presses then go 5, 1, 2, and item 2 opens
        // the settings at 800.
        Phone.press(Phone.UP);
        assertEquals(5, SnowGameCanvas.menuSelection);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("settings", 800, SnowGameCanvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back to the menu it came from", 110, SnowGameCanvas.state);
        // UP from item 2 gives item 1. Key 5 chooses it, which starts a new game from score 0.
        Phone.press(Phone.UP);
        SnowGameCanvas.score = 900;
        Phone.press(Phone.FIVE);
        assertEquals("a new game", 300, SnowGameCanvas.state);
        assertEquals(0, SnowGameCanvas.score);
    }

    @Test
    public void theHostPausesAndResumesIntoThePauseMenuButNoPauseKeyUnderAMessage() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(SnowGameCanvas.midlet);
        host.pauseApp();
        assertEquals(804, SnowGameCanvas.state);
        assertNull(Phone.game.musicPlayer);
        // Resuming leaves the game in the pause menu instead of returning to play.
        host.startApp();
        Phone.tick(1);
        assertEquals(804, SnowGameCanvas.state);
        assertEquals(1, SnowGameCanvas.pauseMenu);
        SnowGameCanvas.pauseSelection = 1;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(20, SnowGameCanvas.state);
        // A startApp without a pauseApp before it still opens the pause menu from play.
        host.startApp();
        assertEquals("a resume from the host shows the pause menu", 804, SnowGameCanvas.state);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(20, SnowGameCanvas.state);

        // With message 11 up, SOFT_LEFT leaves state 20 and the pause menu closed.
        SnowGameCanvas.messageId = 11;
        Phone.hold(Phone.SOFT_LEFT, 1);
        Phone.game.keyReleased(Phone.SOFT_LEFT);
        assertEquals(20, SnowGameCanvas.state);
        assertEquals(0, SnowGameCanvas.pauseMenu);
    }
}
