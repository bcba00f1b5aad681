/*
 * Picks the first title item starting from a score of 1234 and waits 14 ticks for state 301. It
 * then turns four story pages with key 5 and checks that level id 101 loads, with the score reset
 * to 0 and three lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: title menu item 1, the curtain, four story pages, then level 1 with its banner, from score 0. */
public class NewGameTest {
    @Test
    public void startGameTellsTheStoryThenLoadsLevelOne() throws Exception {
        Phone.start();
        SnowGameCanvas.score = 1234;
        Phone.press(Phone.FIRE);
        assertEquals(300, SnowGameCanvas.state);
        Phone.tick(14);
        assertEquals("behind the closed curtain, the story", 301, SnowGameCanvas.state);
        for (int page = 0; page < 4; page++) {
            assertEquals(page, SnowGameCanvas.storyPage);
            assertEquals(301, SnowGameCanvas.state);
            // One tick of the key plus eleven more ticks let each page turn before the next check.
            Phone.hold(Phone.FIVE, 1);
            Phone.game.keyReleased(Phone.FIVE);
            Phone.tick(11);
        }
        // After the last page, five more ticks let the level load reach play.
        Phone.tick(5);
        assertEquals(20, SnowGameCanvas.state);
        assertEquals(101, SnowGameCanvas.loadedLevelId);
        assertTrue("the banner", SnowGameCanvas.levelBannerTimer < 0);
        assertEquals(0, SnowGameCanvas.score);
        assertEquals(3, SnowGameCanvas.lives);
    }
}
