/*
 * Checks on level index 0, with the thieves hidden, that the clock drops by one after 51 ticks. A
 * dark warning line must appear once fewer than ten seconds remain, and running out of time or
 * taking three hits must cost a life. After a lost life, the player sprite turns through four
 * frames, the curtain reaches 112, the state passes through 12, and play resumes at the
 * checkpoint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** J15: health, lives and the clock. */
public class LivesTest {
    @Before
    public void onLevelOne() throws Exception {
        Phone.start();
        Phone.enterLevel(0);
        Phone.hideThieves();
    }

    /** The warning line, in black over the sky. */
    private static int warning() {
        // Counts dark pixels in the 90 by 16 box at (48, 80). Zero means no warning is drawn.
        return Phone.darkPixels(48, 80, 90, 16);
    }

    @Test
    public void theClockCountsDownWarnsUnderTenAndAtZeroTakesALife() {
        int time = SnowGameCanvas.timeLeft;
        Phone.tick(51);
        assertEquals(time - 1, SnowGameCanvas.timeLeft);
        Phone.tick(4);
        assertEquals(0, warning());
        // Also waits for blinkOn to be non-zero, so the checked frame is one in which the warning
        // is on.
        while (SnowGameCanvas.timeLeft > 9 || SnowGameCanvas.blinkOn == 0) {
            Phone.tick(1);
        }
        assertTrue("time is nearly up", warning() > 0);
        int lives = SnowGameCanvas.lives;
        // Waits at most 600 ticks for the clock to run out and take a life.
        for (int i = 0; i < 600 && SnowGameCanvas.lives == lives; i++) {
            Phone.tick(1);
        }
        assertEquals(lives - 1, SnowGameCanvas.lives);
        assertEquals("the clock starts again at 50", 50, SnowGameCanvas.timeLeft);
        assertTrue("dying", SnowGameCanvas.dyingTimer > 0);
    }

    @Test
    public void threeHitsTakeALifeThenTheTurnTheCurtainAndTheCheckpoint() {
        int lives = SnowGameCanvas.lives;
        Phone.walkTo(5);
        Phone.game.hurtPlayer();
        assertEquals(2, SnowGameCanvas.health);
        Set<Integer> shown = new HashSet<Integer>();
        // Over four ticks after a hit, slot 0 of the player sprite takes two distinct values.
        for (int i = 0; i < 4; i++) {
            Phone.tick(1);
            shown.add(SnowGameCanvas.sprites[SnowGameCanvas.playerSprite][0]);
        }
        assertEquals("flickers", 2, shown.size());
        Phone.game.hurtPlayer();
        assertEquals(lives, SnowGameCanvas.lives);
        Phone.game.hurtPlayer();
        assertEquals(lives - 1, SnowGameCanvas.lives);
        assertEquals(3, SnowGameCanvas.health);
        Set<Integer> turns = new HashSet<Integer>();
        boolean curtain = false;
        // Stops when the state leaves 20 or after 100 ticks. Slot 5 is collected to count the
        // frames of the turn.
        for (int i = 0; i < 100 && SnowGameCanvas.state == 20; i++) {
            Phone.tick(1);
            turns.add(SnowGameCanvas.sprites[SnowGameCanvas.playerSprite][5]);
            curtain |= SnowGameCanvas.curtainHeight == 112;
        }
        assertEquals("a whole turn", 4, turns.size());
        assertTrue(curtain);
        assertEquals(12, SnowGameCanvas.state);
        Phone.tick(1);
        assertEquals(20, SnowGameCanvas.state);
        assertEquals("back at the checkpoint", SnowGameCanvas.checkpointX, SnowGameCanvas.playerX);
        assertTrue(SnowGameCanvas.playerX / 16000 == 5);
    }
}
