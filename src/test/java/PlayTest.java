/*
 * Plays the shipped levels 0 and 1 through Phone with the thieves hidden. It checks movement,
 * jumps, shots, presents, signs, bonus tiles and the HUD against fixed map columns. Positions are
 * in thousandths of a pixel. Sprite rows are read by slot: 0 for whether the sprite is shown, 2
 * and 3 for x and y, and 7 for behaviour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** J7 move, J8 throw, J9 presents and houses, J11 signs, J12 bonus, J18 HUD, on the maps as shipped. */
public class PlayTest {
    /**
     * The player's y when standing on the ground. 167000 - 119000 = 48000, which is the three
     * 16-pixel tiles up to the floor used below.
     */
    static final int GROUND_Y = 167000;

    @Before
    public void startTheGame() throws Exception {
        Phone.start();
    }

    private static int[] sprite(int index) {
        return SnowGameCanvas.sprites[index];
    }

    @Test
    public void walkScrollsJumpHeldReachesAFloorAndDownDropsThrough() {
        Phone.enterLevel(1);
        Phone.hideThieves();
        Phone.walkTo(14);
        assertTrue("the camera followed", SnowGameCanvas.cameraX > 0);
        // Holding UP for 30 ticks gives the full jump, which reaches the floor above column 14.
        Phone.hold(Phone.UP, 30);
        Phone.game.keyReleased(Phone.UP);
        Phone.tick(5);
        assertEquals("on the floor three tiles up", 119000, SnowGameCanvas.playerY);
        assertEquals("landing saved a checkpoint", SnowGameCanvas.playerY, SnowGameCanvas.checkpointY);
        // DOWN for two ticks drops through the floor. After 30 ticks, both the player and the
        // saved checkpoint are back at ground level.
        Phone.hold(Phone.DOWN, 2);
        Phone.game.keyReleased(Phone.DOWN);
        Phone.tick(30);
        assertEquals(GROUND_Y, SnowGameCanvas.playerY);
        assertEquals(GROUND_Y, SnowGameCanvas.checkpointY);
    }

    @Test
    public void aTapJumpsLowerThanAHeldKeyAndDownOnTheGroundDoesNothing() {
        Phone.enterLevel(1);
        Phone.hideThieves();
        // Five ticks let the player settle on the ground before the first jump.
        Phone.tick(5);
        int tap = peak(1);
        int held = peak(20);
        // Measured from the ground y, the held jump must rise more than three times as high as the
        // tap.
        assertTrue(tap + " against " + held, SnowGameCanvas.playerY - held > 3 * (SnowGameCanvas.playerY - tap));
        Phone.hold(Phone.DOWN, 2);
        // Checked while DOWN is still held, before its release.
        assertEquals("no drop from row 10 down", 0, SnowGameCanvas.jumping);
        Phone.game.keyReleased(Phone.DOWN);
        Phone.tick(20);
        assertEquals(GROUND_Y, SnowGameCanvas.playerY);
    }

    /**
     * Presses UP, releases it at the given tick and returns the smallest y seen over 40 ticks. A
     * smaller y is higher, so the minimum is the jump's peak.
     */
    private static int peak(int ticksHeld) {
        int top = SnowGameCanvas.playerY;
        Phone.game.keyPressed(Phone.UP);
        for (int i = 0; i < 40; i++) {
            if (i == ticksHeld) {
                Phone.game.keyReleased(Phone.UP);
            }
            Phone.tick(1);
            top = Math.min(top, SnowGameCanvas.playerY);
        }
        return top;
    }

    @Test
    public void aShotFliesTheWayThePlayerFacesAndExplodes() {
        Phone.enterLevel(1);
        Phone.hideThieves();
        // One tick of LEFT turns the player to face left, and the shot is fired in that direction.
        Phone.hold(Phone.LEFT, 1);
        Phone.game.keyReleased(Phone.LEFT);
        Phone.hold(Phone.FIRE, 1);
        // playerShot is the index of the shot's sprite row. Slot 0 is 1 while the shot flies.
        int shot = SnowGameCanvas.playerShot;
        assertEquals(1, sprite(shot)[0]);
        int x = sprite(shot)[2];
        Phone.tick(1);
        assertTrue("left", sprite(shot)[2] < x);
        Phone.game.keyReleased(Phone.FIRE);
        // Thirty ticks carry the leftward shot off the map edge.
        Phone.tick(30);
        assertEquals("gone at the map edge", 0, sprite(shot)[0]);

        Phone.hold(Phone.RIGHT, 1);
        Phone.game.keyReleased(Phone.RIGHT);
        // Key 5 throws too. This shot flies right until it explodes on the ground and the
        // explosion sprite appears.
        Phone.press(Phone.FIVE);
        assertEquals(1, sprite(shot)[0]);
        x = sprite(shot)[2];
        for (int i = 0; i < 40 && sprite(shot)[0] == 1; i++) {
            Phone.tick(1);
        }
        assertEquals("exploded on the ground", 0, sprite(shot)[0]);
        assertTrue("right", sprite(shot)[2] > x);
        assertEquals(1, sprite(SnowGameCanvas.explosionSprite)[0]);
    }

    @Test
    public void presentsAreCarriedToTheDoors() {
        Phone.enterLevel(1);
        Phone.hideThieves();
        SnowGameCanvas.score = 0;
        // Column 6 holds a present. Picking it up carries one and pays 25 points.
        Phone.walkTo(6);
        assertEquals(1, SnowGameCanvas.presentsCarried);
        assertEquals(25, SnowGameCanvas.score);
        Phone.walkTo(21);
        int houses = SnowGameCanvas.housesLeft;
        int before = SnowGameCanvas.score;
        // STAR at the door of column 21 hands over one present, pays 250 and removes one house.
        Phone.press(Phone.STAR);
        assertEquals(0, SnowGameCanvas.presentsCarried);
        assertEquals(before + 250, SnowGameCanvas.score);
        assertEquals(houses - 1, SnowGameCanvas.housesLeft);
        // Tile type 80, 10 pixels below the player's y, marks the door as used.
        assertEquals("the door takes no second present", 80, Phone.game.getTileType(SnowGameCanvas.playerX / 1000,
                SnowGameCanvas.playerY / 1000 + 10));
        assertEquals("the first delivery's message", 50, SnowGameCanvas.messageId);
        Phone.press(Phone.FIRE);
        assertEquals("then the thieves' message", 51, SnowGameCanvas.messageId);
        Phone.press(Phone.FIRE);
        assertEquals(0, SnowGameCanvas.messageId);
        int sign = -1;
        // Keeps the last sprite with behaviour 700, the sign over the door.
        for (int i = 0; i < SnowGameCanvas.maxSprites; i++) {
            if (sprite(i)[7] == 700) {
                sign = i;
            }
        }
        assertTrue("a sign over the door", sign >= 0);
        boolean shown = false;
        boolean hidden = false;
        // Over 12 ticks, slot 0 must be 1 at some point and -99 at another.
        for (int i = 0; i < 12; i++) {
            Phone.tick(1);
            shown |= sprite(sign)[0] == 1;
            hidden |= sprite(sign)[0] == -99;
        }
        assertTrue("the sign blinks", shown && hidden);

        Phone.walkTo(37);
        Phone.press(Phone.STAR);
        // At column 37 with no present carried, STAR only starts noPresentTimer and draws its dark
        // line. housesLeft stays the same.
        assertTrue("the no-notes line", SnowGameCanvas.noPresentTimer > 0 && Phone.darkPixels(38, 60, 110, 16) > 0);
        assertEquals(houses - 1, SnowGameCanvas.housesLeft);
    }

    @Test
    public void theExplosionIsStillDrawnAfterPresentsLeaveTheirSlots() {
        Phone.enterLevel(1);
        Phone.hideThieves();
        // Walking to column 46 collects three presents, which leave their sprite slots before the
        // explosion is drawn.
        Phone.walkTo(46);
        assertEquals(3, SnowGameCanvas.presentsCarried);
        Phone.walkTo(43);
        Phone.press(Phone.STAR);
        while (SnowGameCanvas.messageId != 0) {
            Phone.press(Phone.FIRE);
        }
        Phone.hold(Phone.RIGHT, 1);
        Phone.game.keyReleased(Phone.RIGHT);
        Phone.press(Phone.FIVE);
        int[] explosion = sprite(SnowGameCanvas.explosionSprite);
        for (int i = 0; i < 40 && explosion[0] != 1; i++) {
            Phone.tick(1);
        }
        int[] pixel = new int[1];
        // Turns the explosion's map position into a screen position: subtract the camera's tile
        // origin times 16, then add the scroll offset.
        SnowGameCanvas.screenBuffer.getRGB(pixel, 0, 1, explosion[2] - SnowGameCanvas.cameraTileX * 16 + SnowGameCanvas.scrollOffsetX,
                explosion[3] - SnowGameCanvas.cameraTileY * 16 + SnowGameCanvas.scrollOffsetY, 1, 1);
        assertEquals("white, as explo1.png", 0xffffffff, pixel[0]);
    }

    @Test
    public void signsShowTheirHelpOncePerMapLoad() {
        // Reset so that the signs' help messages show again on this load.
        SnowGameCanvas.tutorialDone = 0;
        Phone.enterLevel(0);
        Phone.hideThieves();
        Phone.walkTo(6);
        assertEquals(11, SnowGameCanvas.messageId);
        int x = SnowGameCanvas.playerX;
        // RIGHT is held for five ticks while message 11 is up, and the player's x must not change.
        Phone.hold(Phone.RIGHT, 5);
        assertEquals("the game waits under a message", x, SnowGameCanvas.playerX);
        Phone.press(Phone.FIRE);
        assertEquals(0, SnowGameCanvas.messageId);
        // Stepping off the sign and back within the same load shows no message.
        Phone.walkTo(5);
        Phone.walkTo(7);
        assertEquals("once per map load", 0, SnowGameCanvas.messageId);
        Phone.walkTo(12);
        assertEquals(12, SnowGameCanvas.messageId);
        // Key 5 clears message 12 as FIRE would, which is needed because walkTo stops while any
        // message is up.
        Phone.press(Phone.FIVE);
        Phone.walkTo(21);
        assertEquals(13, SnowGameCanvas.messageId);
        Phone.press(Phone.FIRE);
        assertEquals("Nannan hides on level 1", 0, sprite(SnowGameCanvas.nannanSprite)[0]);
        Phone.walkTo(38);
        assertEquals(14, SnowGameCanvas.messageId);
        assertEquals("message 14 brings Nannan out", 1, sprite(SnowGameCanvas.nannanSprite)[0]);
        Phone.press(Phone.FIRE);
        assertEquals(0, SnowGameCanvas.messageId);
    }

    @Test
    public void aBonusTilePaysAndIsCleared() {
        Phone.enterLevel(1);
        Phone.hideThieves();
        Phone.walkTo(8);
        int before = SnowGameCanvas.score;
        Phone.walkTo(9);
        assertEquals(before + 75, SnowGameCanvas.score);
        // Row 11, column 9 is the bonus cell. After paying 75 points it holds tile 0 and type 80.
        int cell = 11 * SnowGameCanvas.mapWidth + 9;
        assertEquals(0, SnowGameCanvas.mapTiles[cell]);
        assertEquals(80, SnowGameCanvas.mapTypes[cell]);
    }

    @Test
    public void theHudShowsScoreLivesTimeAndPresentsInTheBitmapFont() {
        Phone.enterLevel(1);
        Phone.hideThieves();
        SnowGameCanvas.score = 0;
        Phone.walkTo(9);
        // 100 is 25 for the present at column 6 plus 75 for the bonus at column 9.
        assertEquals(100, SnowGameCanvas.score);
        assertEquals(1, SnowGameCanvas.presentsCarried);
        Image screen = SnowGameCanvas.screenBuffer;
        int[] glyph = new int[1];
        // The font image's top-left pixel is taken as the colour of a drawn glyph.
        SnowGameCanvas.fontImage.getRGB(glyph, 0, 1, 0, 0, 1, 1);
        // Score 100 right-aligned from x 165, lives 3 at x 20, time (two digits) at 78, one present carried at the bottom.
        int[][] drawn = {{165, 3}, {157, 3}, {149, 3}, {20, 3}, {78, 3}, {86, 3}, {20, 195}};
        // Cells that must stay empty: left of the three score digits, after the single lives
        // digit, after the two time digits, and left of the present count.
        int[][] blank = {{141, 3}, {28, 3}, {94, 3}, {12, 195}};
        for (int[] cell : drawn) {
            assertEquals(cell[0] + "," + cell[1], glyph[0], pixel(screen, cell));
        }
        for (int[] cell : blank) {
            assertTrue(cell[0] + "," + cell[1], pixel(screen, cell) != glyph[0]);
        }
    }

    /**
     * Samples the pixel 4 right and 4 down from a cell's top-left corner, inside the 8-pixel cells
     * spaced as the score digits are.
     */
    private static int pixel(Image image, int[] cell) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, cell[0] + 4, cell[1] + 4, 1, 1);
        return rgb[0];
    }
}
