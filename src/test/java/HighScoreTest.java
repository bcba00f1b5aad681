/*
 * Checks that the score store opens with six default records. It then loses the last life with a
 * score of 3500, passes the end screen and types a name. The name must land in third place and
 * push the lowest default out. Each record holds a UTF name followed by an int score, and the
 * records are read back by ids 1 to 6 in rank order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** J19 the score table and the name entry, and J15's end screen after the last life. */
public class HighScoreTest {
    /** The six records of the "Scores" store, as name:score. */
    private static String[] table() throws Exception {
        String[] rows = new String[6];
        for (int id = 1; id <= 6; id++) {
            DataInputStream record = new DataInputStream(new ByteArrayInputStream(SnowGameCanvas.scoreStore.getRecord(id)));
            // Reads the name before the score, so each record must hold them in that order.
            // Joining them into one string lets the whole table be compared with a single array
            // assert.
            rows[id - 1] = record.readUTF() + ":" + record.readInt();
        }
        return rows;
    }

    /** The name entry reads a key every fourth tick. */
    private static void enter(int key) {
        Phone.hold(key, 4);
        Phone.game.keyReleased(key);
    }

    @Test
    public void theTableOpensWithSixDefaultsAndAfterTheLastLifeTheNameEnteredLandsAtItsRank() throws Exception {
        Phone.start();
        assertEquals(6, SnowGameCanvas.scoreStore.getNumRecords());
        assertArrayEquals(new String[] {"SANTA:5000", "SNOWMAN:4000", "FROSTY:3000", "SLEIGH:2000", "COOKIE:1000", "BELLS:500"},
                table());
        assertEquals("the entry starts from dots", ".......", new String(SnowGameCanvas.nameChars));
        Phone.enterLevel(0);
        Phone.hideThieves();
        SnowGameCanvas.lives = 1;
        SnowGameCanvas.score = 3500;
        // Three hits from health 3 take the only remaining life.
        for (int hit = 0; hit < 3; hit++) {
            Phone.game.hurtPlayer();
        }
        // Waits at most 100 ticks for state 13, the end screen.
        for (int i = 0; i < 100 && SnowGameCanvas.state != 13; i++) {
            Phone.tick(1);
        }
        assertEquals(13, SnowGameCanvas.screen);
        // Fifteen ticks let the end screen draw its lines before the pixels are compared.
        Phone.tick(15);
        assertTrue("game over", Phone.shows("\u6e38 \u620f \u7ed3 \u675f", 48, 40, 16767534, 0x1720fb));
        assertTrue("with the score", Phone.shows("\u4f60\u7684\u5f97\u5206\u662f", 48, 90, 16767534, 0x1720fb));
        Phone.press(Phone.FIRE);
        assertEquals("the name entry", 803, SnowGameCanvas.state);
        assertEquals(803, SnowGameCanvas.screen);
        // Per the expected table, UP, RIGHT, UP, UP leaves ZY in the first two places and dots
        // after them. SOFT_LEFT then confirms the name.
        enter(Phone.UP);
        enter(Phone.RIGHT);
        enter(Phone.UP);
        enter(Phone.UP);
        enter(Phone.SOFT_LEFT);
        assertEquals("back in the menu", 10, SnowGameCanvas.state);
        assertArrayEquals(new String[] {"SANTA:5000", "SNOWMAN:4000", "ZY.....:3500", "FROSTY:3000", "SLEIGH:2000", "COOKIE:1000"},
                table());
    }
}
