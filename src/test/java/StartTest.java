/*
 * Starts the game once through Phone and checks that fade states 70 and 71 came before the title
 * menu at state 10 and that a map is loaded. After 60 ticks, the first snowflake must be shown and
 * have moved, the title sprite must sit at y 20, and introFrames must be past 386.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: the host starts main, startApp shows the canvas; splash fade, then the title menu over level0. */
public class StartTest {
    @Test
    public void splashFadesIntoTheTitleMenuWithSnow() throws Exception {
        Phone.start();
        assertTrue("fade states seen: " + Phone.seen, Phone.seen.contains(70) && Phone.seen.contains(71));
        assertEquals(10, SnowGameCanvas.state);
        assertEquals(10, SnowGameCanvas.screen);
        assertNotNull("level0.NOK loaded", SnowGameCanvas.mapTiles);
        int flake = SnowGameCanvas.snowflakeSprites[0];
        // Cloned, so the snowflake's y before the ticks is kept for the comparison.
        int[] before = SnowGameCanvas.sprites[flake].clone();
        Phone.tick(60);
        assertEquals(1, SnowGameCanvas.sprites[flake][0]);
        assertNotSame(before[3], SnowGameCanvas.sprites[flake][3]);
        assertEquals("the title slid down", 20, Phone.game.getSpriteY(SnowGameCanvas.titleSprite));
        assertTrue("the menu box is drawn", Phone.game.introFrames > 386);
    }
}
