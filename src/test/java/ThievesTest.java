/*
 * Checks the thieves of level two by driving the game frame by frame through Phone and reading
 * SnowGameCanvas's static fields. The setup starts the game, fixes every nextInt() roll, enters
 * level index 1 and hides A-Hua, so each test follows Nannan alone. Each test ticks until a
 * condition holds, with a cap on frames so that a failure ends in an assertion and not in an
 * endless loop. It then compares score, health, carried presents and the slots of Nannan's sprite
 * array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** J13: Nannan and A-Hua walk, jump, drop and throw, take presents, and are stunned by the player's shots. */
public class ThievesTest {
    @Before
    public void onLevelTwo() throws Exception {
        Phone.start();
        // Every roll the same: a thief turns to the player, walks and throws whenever the player is in reach.
        rolls(2);
        Phone.enterLevel(1);
        Phone.game.hideSprite(SnowGameCanvas.ahuaSprite);
    }

    private static void rolls(final int value) {
        // Only nextInt() is overridden, so nextInt(int), nextBoolean() and the other Random
        // methods still draw from the seed; only game code that calls nextInt() sees the fixed
        // value.
        SnowGameCanvas.random = new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    private static int[] nannan() {
        return SnowGameCanvas.sprites[SnowGameCanvas.nannanSprite];
    }

    /**
     * Counts sprites with slot 0 at 1 and slot 7 at 40, which the tests take as a present lying in
     * the level. A present being carried does not match, so a theft lowers the count by one and a
     * drop restores it.
     */
    private static int presentsLying() {
        int count = 0;
        for (int[] sprite : SnowGameCanvas.sprites) {
            if (sprite[0] == 1 && sprite[7] == 40) {
                count++;
            }
        }
        return count;
    }

    private static void tickUntilStunned() {
        // Stops at state 520, which the tests read as stunned, or after 30 frames.
        for (int i = 0; i < 30 && nannan()[7] != 520; i++) {
            Phone.tick(1);
        }
    }

    @Test
    public void nannanTakesAPresentAndDropsItWhenStunned() {
        int x = nannan()[2];
        int lying = presentsLying();
        // Runs until a message appears, at most 200 frames; the theft raises message 100.
        for (int i = 0; i < 200 && SnowGameCanvas.messageId == 0; i++) {
            Phone.tick(1);
        }
        assertTrue("walked to the player", nannan()[2] < x);
        assertEquals("message 100", 100, SnowGameCanvas.messageId);
        assertEquals("names Nannan", 1, SnowGameCanvas.nannanStole);
        assertEquals("carries it", 1, SnowGameCanvas.enemyState[8]);
        assertEquals(lying - 1, presentsLying());
        // This first FIRE only closes the message, as messageId falling to 0 shows; the second
        // press throws the shot.
        Phone.press(Phone.FIRE);
        assertEquals(0, SnowGameCanvas.messageId);
        int score = SnowGameCanvas.score;
        Phone.press(Phone.FIRE);
        tickUntilStunned();
        assertEquals(520, nannan()[7]);
        // A stun is worth 150 points.
        assertEquals(score + 150, SnowGameCanvas.score);
        assertEquals(0, SnowGameCanvas.enemyState[8]);
        assertEquals("the present falls loose", lying, presentsLying());
        assertEquals(1, SnowGameCanvas.presentDropping);
    }

    @Test
    public void aThiefsShotKnocksACarriedPresentLoose() {
        // Walking to 9 picks up a present, so one is carried when the thief's shot lands.
        Phone.walkTo(9);
        assertEquals(1, SnowGameCanvas.presentsCarried);
        int lying = presentsLying();
        // Health starts at 3, so the loop ends on the first hit or after 100 frames.
        for (int i = 0; i < 100 && SnowGameCanvas.health == 3; i++) {
            Phone.tick(1);
        }
        assertEquals(2, SnowGameCanvas.health);
        assertEquals(0, SnowGameCanvas.presentsCarried);
        assertEquals(lying + 1, presentsLying());
        assertTrue(SnowGameCanvas.invulnerableTimer > 0);
    }

    @Test
    public void theStunBonusIsPaidOnceUntilTheThiefRecovers() {
        for (int i = 0; i < 200 && SnowGameCanvas.messageId == 0; i++) {
            Phone.tick(1);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        tickUntilStunned();
        int score = SnowGameCanvas.score;
        // Back off so that the next shot comes down onto the thief lying on the ground.
        Phone.hold(Phone.LEFT, 4);
        Phone.game.keyReleased(Phone.LEFT);
        Phone.hold(Phone.RIGHT, 1);
        Phone.game.keyReleased(Phone.RIGHT);
        Phone.tick(20);
        // Slot 10 is recorded so that a further hit shows as a larger value.
        int stun = nannan()[10];
        Phone.press(Phone.FIRE);
        // Waits while the player's shot sprite is active, so the shot has landed or left before
        // the checks.
        for (int i = 0; i < 20 && SnowGameCanvas.sprites[SnowGameCanvas.playerShot][0] == 1; i++) {
            Phone.tick(1);
        }
        assertTrue("hit again", nannan()[10] > stun);
        assertEquals("no second bonus", score, SnowGameCanvas.score);
        assertEquals(0, SnowGameCanvas.popupPoints);
        for (int i = 0; i < 200 && nannan()[7] == 520; i++) {
            Phone.tick(1);
        }
        assertTrue("recovered, the bonus is ready again", SnowGameCanvas.hitBonusReady);
    }

    @Test
    public void thievesJumpOnlyUnderAFloorAndDropOnlyAboveOne() {
        // With every roll at 6 the thief stays in state 500 on the ground at y 167.
        rolls(6);
        Phone.tick(20);
        assertEquals("open sky: it stands", 500, nannan()[7]);
        assertEquals(167, nannan()[3]);
        // Slot 8 is set to 30 * 16000 = 480000; the thief then lands at y 103, which is 64 pixels
        // above 167, the four tiles the assertion names, so 16 pixels to a tile.
        nannan()[8] = 30 * 16000;
        for (int i = 0; i < 60 && nannan()[3] != 103; i++) {
            Phone.tick(1);
        }
        assertEquals("jumped onto the floor four tiles up", 103, nannan()[3]);
        Phone.tick(20);
        assertEquals(103, nannan()[3]);
        // A roll of 8 makes the thief drop back to y 167.
        rolls(8);
        for (int i = 0; i < 60 && nannan()[3] != 167; i++) {
            Phone.tick(1);
        }
        assertEquals("dropped through to the ground", 167, nannan()[3]);
    }
}
