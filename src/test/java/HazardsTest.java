/*
 * Checks three hazards on the shipped maps, each after loading a level and hiding both thieves. An
 * icicle sprite switches from behaviour 900 to 901 and falls once the player stands below it. A
 * rolling snowball switches between 801 and 802, turns at the left wall and respawns. A thin-ice
 * cell of type 89 becomes type 80 with tile 0 after the player stands on it. Sprites are found by
 * the behaviour held in slot 7 of their row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** J14: icicles, rolling snowballs and thin ice. */
public class HazardsTest {
    @Before
    public void started() throws Exception {
        Phone.start();
    }

    /**
     * Returns the first sprite index whose slot 7 holds the behaviour, scanning all maxSprites
     * rows, or -1 when no row has it.
     */
    private static int spriteWith(int behaviour) {
        for (int i = 0; i < SnowGameCanvas.maxSprites; i++) {
            if (SnowGameCanvas.sprites[i][7] == behaviour) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void anIcicleFallsOnThePlayerBelowIt() {
        Phone.enterLevel(2);
        Phone.hideThieves();
        int icicle = spriteWith(900);
        int[] sprite = SnowGameCanvas.sprites[icicle];
        int top = sprite[3];
        // The column is the sprite's x from slot 2 divided by 16, so the player stops under the
        // icicle.
        Phone.walkTo(sprite[2] / 16);
        Phone.hold(Phone.RIGHT, 1);
        Phone.game.keyReleased(Phone.RIGHT);
        assertTrue("falling", sprite[7] == 901 && sprite[3] > top);
        // Ticks at most 40 times while health is still 3, which is until the icicle hits.
        for (int i = 0; i < 40 && SnowGameCanvas.health == 3; i++) {
            Phone.tick(1);
        }
        assertEquals(2, SnowGameCanvas.health);
        Phone.tick(7);
        assertEquals("shattered and gone", 0, sprite[0]);
    }

    @Test
    public void aSnowballHurtsOnTheGroundTurnsAtTheWallAndRespawns() {
        // Each respawn then comes down at x 200, left of the ball's first spot.
        SnowGameCanvas.random = new Random() {
            public int nextInt() {
                return 400;
            }
        };
        Phone.enterLevel(3);
        Phone.hideThieves();
        int index = spriteWith(801);
        // The ball may be rolling either way when the level loads, so the lookup falls back to
        // behaviour 802.
        int[] ball = SnowGameCanvas.sprites[index < 0 ? spriteWith(802) : index];
        boolean respawned = false;
        boolean turned = false;
        for (int i = 0; i < 400 && !(respawned && turned); i++) {
            int rolling = ball[7];
            Phone.tick(1);
            // A respawn counts only when slot 9 holds -100000, x is exactly the forced 200, and
            // the behaviour changed during this tick.
            respawned |= ball[9] == -100000 && ball[2] == 200 && ball[7] != rolling;
            turned |= rolling == 801 && ball[7] == 802 && ball[2] < 40;
        }
        assertTrue("far from the player it comes back from the sky, rolling the other way", respawned);
        assertTrue("it turned at the left wall", turned);
        assertEquals("it rolled into the player on its way", 2, SnowGameCanvas.health);
    }

    @Test
    public void thinIceMeltsUnderThePlayerAndOpens() {
        Phone.enterLevel(2);
        Phone.hideThieves();
        Phone.walkTo(14);
        Phone.hold(Phone.UP, 30);
        Phone.game.keyReleased(Phone.UP);
        Phone.tick(5);
        Phone.walkTo(16);
        // Row 9, column 16 is the ice cell on the floor at 119000 that the player reaches after
        // the climb.
        int cell = 9 * SnowGameCanvas.mapWidth + 16;
        assertEquals("walked onto the ice", 119000, SnowGameCanvas.playerY);
        assertEquals(89, SnowGameCanvas.mapTypes[cell]);
        for (int i = 0; i < 20 && SnowGameCanvas.mapTypes[cell] == 89; i++) {
            Phone.tick(1);
        }
        assertEquals(80, SnowGameCanvas.mapTypes[cell]);
        assertEquals(0, SnowGameCanvas.mapTiles[cell]);
        Phone.tick(30);
        assertEquals("fell through to the ground", 167000, SnowGameCanvas.playerY);
    }
}
