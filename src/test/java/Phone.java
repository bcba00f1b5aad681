/*
 * Drives the game for the tests. The first start launches the main MIDlet in a headless
 * MicroEmulator with an in-memory record store. It records every state seen until the title menu
 * at state 10, then cancels the game's Timer, so tests call tick and the key handlers directly on
 * their own thread. Every other helper works through tick and the shared canvas in game. Frames
 * are inspected by reading screenBuffer, the last frame drawn.
 */
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet main in MicroEmulator, as a phone's runtime does, once per JVM, then stops the
 * game's own Timer so that each test drives tick() and the keys itself.
 */
final class Phone {
    /**
     * Key codes as the game receives them: negative for the arrows, fire and soft keys. STAR and
     * FIVE are the character codes of '*' and '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, FIVE = 53;
    /**
     * Set once by start and shared by every test class, so game state carries over between tests
     * in the same JVM.
     */
    static SnowGameCanvas game;
    /** The states seen while the game started on its own Timer. */
    static final Set<Integer> seen = new HashSet<Integer>();

    static SnowGameCanvas start() throws InterruptedException {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "main"});
            long end = System.currentTimeMillis() + 30000;
            // Polls every 2 ms for at most 30 seconds. If state 10 never comes, the method goes on
            // anyway.
            while (SnowGameCanvas.state != 10 && System.currentTimeMillis() < end) {
                seen.add(SnowGameCanvas.state);
                Thread.sleep(2);
            }
            // Stopped from the Timer's own thread, so no tick of the game is under way.
            final CountDownLatch stopped = new CountDownLatch(1);
            SnowGameCanvas.timer.schedule(new TimerTask() {
                public void run() {
                    SnowGameCanvas.timer.cancel();
                    stopped.countDown();
                }
            }, 0);
            // Blocks until the cancelling task has run, so no Timer tick can overlap the first
            // test.
            stopped.await();
            // The canvas is whatever the MIDlet's Display shows as current at this point.
            game = (SnowGameCanvas) Display.getDisplay(SnowGameCanvas.midlet).getCurrent();
        }
        return game;
    }

    /**
     * Loads a level the way the story's last page and a finished level do: state 11 behind the
     * closed curtain. Then lets the banner run out.
     */
    static void enterLevel(int index) {
        SnowGameCanvas.level = index;
        // These values put the game into the load step with the curtain fully closed. The 41 ticks
        // let the level load and the curtain open.
        SnowGameCanvas.state = 11;
        SnowGameCanvas.curtainMode = 1;
        SnowGameCanvas.curtainHeight = 112;
        tick(41);
    }

    /** Walks until the player stands in the column, or a message stops the game. */
    static void walkTo(int column) {
        // Columns are 16000 units wide, because positions are in thousandths of a pixel and tiles
        // are 16 pixels wide.
        int key = SnowGameCanvas.playerX / 16000 < column ? RIGHT : LEFT;
        game.keyPressed(key);
        // Stops after 600 ticks, so an unreachable column cannot hang a test.
        for (int i = 0; i < 600 && SnowGameCanvas.playerX / 16000 != column && SnowGameCanvas.messageId == 0; i++) {
            tick(1);
        }
        game.keyReleased(key);
        // The tick after the release lets the game see the key go up.
        tick(1);
    }

    /** Keeps both thieves out of a test that is not about them: hidden, and at the map's top left, far from any present. */
    static void hideThieves() {
        game.hideSprite(SnowGameCanvas.nannanSprite);
        game.hideSprite(SnowGameCanvas.ahuaSprite);
        game.setSpritePos(SnowGameCanvas.nannanSprite, 0, 0);
        game.setSpritePos(SnowGameCanvas.ahuaSprite, 0, 0);
    }

    /** Whether the last frame shows the text at (x, y) in the colour, as the game draws it over the fill. */
    static boolean shows(String text, int x, int y, int colour, int fill) {
        Image expected = Image.createImage(176, 208);
        Graphics graphics = expected.getGraphics();
        graphics.setColor(fill);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(colour);
        graphics.drawString(text, x, y, 0);
        // Compares only the band of rows that the font's height covers, across the full 176-pixel
        // width, so other lines of the frame do not matter.
        int height = graphics.getFont().getHeight();
        int[] want = new int[176 * height];
        int[] got = new int[176 * height];
        expected.getRGB(want, 0, 176, 0, y, 176, height);
        SnowGameCanvas.screenBuffer.getRGB(got, 0, 176, 0, y, 176, height);
        return Arrays.equals(want, got);
    }

    /** Counts the dark pixels of the last frame in a rectangle (the game's in-play lines are black). */
    static int darkPixels(int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        SnowGameCanvas.screenBuffer.getRGB(rgb, 0, width, x, y, width, height);
        int count = 0;
        for (int pixel : rgb) {
            // A pixel counts as dark when red, green and blue are each below 64.
            if ((pixel >> 16 & 0xff) < 64 && (pixel >> 8 & 0xff) < 64 && (pixel & 0xff) < 64) {
                count++;
            }
        }
        return count;
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.tick();
        }
    }

    /** Holds a key for three ticks (the menus read keys every third tick), then lets it go. */
    static void press(int key) {
        // Three ticks match the menus' key read. The tick after the release lets the game see the
        // key go up.
        hold(key, 3);
        game.keyReleased(key);
        tick(1);
    }

    static void hold(int key, int ticks) {
        game.keyPressed(key);
        tick(ticks);
    }
}
