/*
 * Starts at level index 8, serves every door and checks that the curtain closes and level 9 loads
 * with id 210. Serving every door there leads to the win screen. FIRE then moves on to the end
 * screen, whose line differs from the one drawn after a lost game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10: a level whose doors all got a present closes and loads the next; the tenth ends in the win screen, then the end screen. */
public class LevelEndTest {
    /** Takes a present to each door of the map (J9 walks there; here the player is put in front of it). */
    private static void deliverEverywhere() {
        Phone.hideThieves();
        int width = SnowGameCanvas.mapWidth;
        // Visits every cell of type 90, the doors that can still take a present.
        for (int cell = 0; cell < SnowGameCanvas.mapTypes.length; cell++) {
            if (SnowGameCanvas.mapTypes[cell] == 90) {
                // Example: cell 37 with width 20 is column 17, so x is 17 * 16000 + 8000 = 280000,
                // the middle of the tile in thousandths of a pixel. The y is 9 pixels above the
                // top of the cell's row.
                SnowGameCanvas.playerX = cell % width * 16000 + 8000;
                SnowGameCanvas.playerY = (cell / width * 16 - 9) * 1000;
                SnowGameCanvas.presentsCarried = 1;
                Phone.press(Phone.STAR);
                // One delivery may queue several messages, so FIRE is pressed until none is shown.
                while (SnowGameCanvas.messageId != 0) {
                    Phone.press(Phone.FIRE);
                }
            }
        }
        assertEquals(0, SnowGameCanvas.housesLeft);
    }

    @Test
    public void everyDoorServedLoadsTheNextLevelAndTheTenthWins() throws Exception {
        Phone.start();
        Phone.enterLevel(8);
        deliverEverywhere();
        Phone.tick(1);
        assertEquals("the curtain closes", 1, SnowGameCanvas.curtainMode);
        Phone.tick(16);
        assertEquals(20, SnowGameCanvas.state);
        assertEquals(9, SnowGameCanvas.level);
        assertEquals(210, SnowGameCanvas.loadedLevelId);
        assertTrue("the banner", SnowGameCanvas.levelBannerTimer < 0);
        Phone.tick(40);
        deliverEverywhere();
        Phone.tick(16);
        assertEquals("the win screen", 14, SnowGameCanvas.state);
        assertEquals(14, SnowGameCanvas.screen);
        Phone.press(Phone.FIRE);
        assertEquals("then the end screen", 13, SnowGameCanvas.screen);
        Phone.tick(15);
        assertTrue("congratulations", Phone.shows("\u606d \u559c \u4f60\uff01", 48, 40, 16767534, 0x1720fb));
        assertTrue(!Phone.shows("\u6e38 \u620f \u7ed3 \u675f", 48, 40, 16767534, 0x1720fb));
    }
}
