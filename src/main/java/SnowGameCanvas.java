/*
 * Runs a tile-based platform game in which the player picks up presents, carries them to house
 * doors and fights off two thieves, along with its splash fade, menus, story pages and high-score
 * table. A java.util.Timer calls tick every 35 ms. tick advances the integer state machine in
 * state, draws the visible part of the tile buffer into an off-screen frame, and then forces a
 * synchronous repaint. paint adds the sprites, the HUD, the overlay picked by screen and the
 * curtain, then copies the frame to the display. Game objects live in the shared sprites table,
 * and each slot's behaviour code decides what updateSprites does with it. Positions of the player,
 * camera and thieves are kept in thousandths of a pixel, so 16000 is one 16-pixel tile, and every
 * method shares the static fields.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

class SnowGameCanvas extends FullCanvas {
    DirectGraphics tileBufferDirect;
    /**
     * Nokia DirectGraphics view of screenGraphics; paintSprites draws through it so sprites can
     * use the flip and rotation transforms stored in their [5] column.
     */
    DirectGraphics screenDirect;
    /**
     * Record store with the six high-score entries as records 1 to 6, each a writeUTF name
     * followed by a writeInt score; loadHighScores opens it.
     */
    static RecordStore scoreStore;
    // Per-enemy state: [0]/[2] vertical speed, [1]/[3] jump boost, [4]/[6] airborne,
    // [5]/[7] fall speed, [8]/[9] carrying a present
    static int[] enemyState;
    /**
     * Scratch copies for the thief that updateSprites is currently working on; they only hold
     * meaningful values inside that thief block.
     */
    static int enemyAirborne;
    static int enemyFallSpeed;
    static int enemyCarrying;
    static int enemyJumpBoost;
    static int enemyVelocityY;
    /**
     * Map type codes compared with getTileType results: tileNoCheckpoint stops applyGravity saving
     * a checkpoint on landing, tilePlayerStart marks the spawn cell, tileBonus is the 75-point
     * pickup, and tileSolid and tileWall stop movement and falls.
     */
    static byte tileNoCheckpoint;
    static byte tilePlayerStart;
    static byte tileBonus;
    static byte tileSolid;
    static byte tileWall;
    /**
     * Counts screen-space sprites in slots above 0 drawn by paintSprites. paint holds back the
     * title menu box until it passes 386; with the title and six flakes visible it grows by 7 a
     * paint, so that takes roughly 56 paints.
     */
    int introFrames;
    /**
     * Number of present pickups placed by startLevel, lowered by one for each delivery.
     */
    static int presentCount;
    static Timer timer;
    /**
     * Timer period in milliseconds between the end of one tick and the start of the next.
     */
    static int frameDelay;
    /**
     * Number of 16-pixel columns in the tileset image, set by loadTileset; drawMapRegion needs it
     * to place negative tile codes.
     */
    static int tilesetColumns;
    /**
     * Size of the sprite table and the bound of every loop over it.
     */
    static int maxSprites;
    /**
     * Position 0 to 6 in nameChars that the name entry is editing.
     */
    static int nameCursor;
    static int resetTimer;
    Image menuLogo;
    /**
     * Background for the current level, repeated across the tile buffer by drawBackgroundTile.
     */
    static Image backgroundImage;
    /**
     * The three colour parts of the splash fade in states 70 and 71; all three always change
     * together.
     */
    static int fadeBlue;
    /**
     * Image slots shared by sprites and the HUD, where a sprite's [1] is an index here. Slots 2 to
     * 17 are loaded once, 0 and 1 change between logo, menu and story art, and 18 to 36 are
     * emptied and reloaded by startLevel for each level.
     */
    static Image[] images;
    static int resetCounter;
    static long spareTime;
    /**
     * Slot of the single explosion sprite; startExplosion moves and shows it, and tick hides it
     * once explosionTimer reaches 0.
     */
    static int explosionSprite;
    static int explosionType;
    static int explosionTimer;
    /**
     * Slot of the most recently dropped present; updateDroppedPresent moves only this slot, and a
     * new drop restarts the arc on the new slot.
     */
    static int droppedPresentSprite;
    static int presentDropping;
    /**
     * Arc of the dropped present: presentDropSpeed is its vertical speed in thousandths (starts at
     * -4000, upwards) and presentDropY its y in thousandths.
     */
    static int presentDropSpeed;
    static int resetMarker;
    static int presentDropY;
    /**
     * 0 for no curtain, 1 for closing, 2 for opening. paint moves curtainHeight 8 pixels per paint
     * between 0 and 112, where the two black bars meet and cover the 208-pixel screen, and several
     * states wait for exactly 112.
     */
    static int curtainMode;
    static int curtainHeight;
    static int curtainMoving;
    /**
     * Pixels the player falls on the next applyGravity call; it grows by one each call, so an
     * unbroken fall speeds up by one pixel per tick.
     */
    static int fallSteps;
    static int idleFlag;
    /**
     * Set after the first delivery so messages 50 and 51 show once; resetLevelState leaves it
     * alone and only state 72 clears it, so it lasts for the whole game.
     */
    static int deliveryHintShown;
    boolean extraFlag = false;
    /**
     * Starts at 1; paintSprites moves it to 2 on its first call and to 3 on the first paint with a
     * visible screen-space sprite, so the one-off draw of slot 0's image and the 255 ms pause
     * happen only once.
     */
    static int introStage;
    /**
     * Slots of the six falling flakes made in state 71; they sit below slot 8, so resetLevelState
     * keeps them across levels.
     */
    static int[] snowflakeSprites;
    /**
     * Size of one glyph cell in font.png; drawText steps and clips by these.
     */
    static int fontHeight;
    static int fontWidth;
    /**
     * Canvas game action of the last pressed key, or 0 once it is released or consumed by a
     * handler.
     */
    static int gameAction;
    /**
     * Highlighted pause menu item, 1 to 3.
     */
    static int pauseSelection;
    /**
     * Countdown shown in the HUD, lowered by one every 51 ticks; when it runs out it is refilled
     * to 50 and the player loses a life.
     */
    static int timeLeft;
    static int fadeGreen;
    /**
     * Six ranks, best first, read from and written back to records 1 to 6 of scoreStore.
     */
    static String[] highScoreNames;
    static int[] highScores;
    /**
     * Quarter-turn count 0 to 3 of the spinning player during a death; the sprite transform is 90
     * times it, and deathRotationDelay makes it step every second tick.
     */
    static int deathRotation;
    static int deathRotationDelay;
    /**
     * Doors (type 90) still waiting for a present; paint ends the level when it reaches 0.
     */
    static int housesLeft;
    static int entryState;
    /**
     * Shared counter that addSprite, drawText, paintSprites, resetLevelState, scrollTileBuffer and
     * others all use for their loops, and updateSprites also uses for a random roll; calling one
     * of them inside another loop on loopIndex changes that loop's position.
     */
    static int loopIndex;
    /**
     * First of four ice slots that startLevel makes one after another; tick scans iceSprite to
     * iceSprite + 3 for a free one.
     */
    static int iceSprite;
    static int logoSprite;
    /**
     * Id of the message box drawn over play: 11 to 16 from signposts, 50 and 51 after the first
     * delivery, 100 after a theft. While it is non-zero, tick skips the whole gameplay step.
     */
    static int messageId;
    /**
     * Story page 0 to 3 drawn by paint in screen 301.
     */
    static int storyPage;
    static int extraScore;
    /**
     * Lets a hit on a thief score 150 points only once until a stunned thief recovers and sets it
     * again.
     */
    static boolean hitBonusReady;
    boolean musicOn;
    /**
     * Nannan's sprite slot (spawned from type 87), the slot of its snowball, and a flag set when
     * it takes a present so message 100 shows its picture.
     */
    static int nannanSprite;
    static int nannanShot;
    static int nannanStole;
    /**
     * Extra pixels added only to a thief's drawn y, 15 while it lies stunned, without touching its
     * stored position.
     */
    static int enemyDrawOffset;
    /**
     * Upward speed of the current jump in thousandths; holding UP raises it by 1000 a tick from
     * 2000 up to 8000.
     */
    static int jumpPower;
    /**
     * Non-zero while falls must ignore floors: 1 for a drop through a platform and 5 for the death
     * jump. A jump ends when the speed reaches 5000 + 2000 × jumpBoost, e.g. 7000 for a drop.
     */
    static int jumpBoost;
    /**
     * Vertical speed in thousandths of a pixel per tick, negative upwards.
     */
    static int playerVelocityY;
    /**
     * 1 while UP has stayed down since the jump began; a release mid-air clears it and ends the
     * extra lift.
     */
    static int jumpHeld;
    /**
     * Raw code of the last key pressed, or 0 after release; handlers set it to 0 so that one press
     * does not act twice.
     */
    static int keyCode;
    /**
     * Set when a jump starts and cleared only when the player stands idle with no key, so holding
     * UP does not jump again on landing.
     */
    static int jumpLatch;
    /**
     * levelTable id whose tileset and map are loaded, or -1 so the next startLevel reloads both.
     */
    static int loadedLevelId;
    /**
     * Camera tile seen by the previous scrollCamera call; a difference tells it to shift the tile
     * buffer by one tile.
     */
    static int lastCameraTileX;
    static int lastCameraTileY;
    /**
     * Direction given to the previous movePlayer call; a new direction restarts the walk-frame
     * timer.
     */
    static int lastMove;
    /**
     * Player and camera position restored on respawn; applyGravity saves them each tick the player
     * stands on ground other than tileNoCheckpoint.
     */
    static int checkpointX;
    static int checkpointY;
    static int checkpointCameraX;
    static int checkpointCameraY;
    /**
     * Index into levelTable, 0 to 9; set to 10 after the last level so the end screen draws its
     * other title.
     */
    static int level;
    /**
     * Map size in tiles; mapTiles and mapTypes are row-major, with cell (column, row) at row ×
     * mapWidth + column. mapTiles picks what is drawn and mapTypes what the cell does.
     */
    static int mapWidth;
    static byte[] mapTiles;
    static int mapHeight;
    static int[][] levelTable;
    /**
     * Negative: paints left for the level-number banner, counting up to 0. Positive: countdown
     * started when every door has a present; while it is positive a closed curtain moves on to the
     * next level or to the win screen.
     */
    static int levelBannerTimer;
    /**
     * Camera position in whole tiles (cameraX / 16000); the tile buffer's top-left cell shows this
     * map cell.
     */
    static int cameraTileX;
    static int cameraTileY;
    static int lives;
    /**
     * Horizontal strip of glyph cells read by drawText.
     */
    static Image fontImage;
    /**
     * Tileset of the current level: row 0 holds the pictures for positive tile codes and row 1
     * those for negative codes.
     */
    static Image tilesetImage;
    static int titleSprite;
    /**
     * Drawn by paintSprites in place of slot 0 whenever slot 0 is a visible screen-space sprite.
     */
    static Image splashLogo;
    static Image mobileImage;
    static int ahuaSprite;
    static int ahuaShot;
    static int ahuaStole;
    static byte[] mapTypes;
    /**
     * Owning MIDlet, passed to the timer task and asked to quit from state 901.
     */
    static main midlet;
    /**
     * Chooses what tick does. screen separately picks paint's overlay; the two are usually set
     * together but can differ, e.g. pausing sets state 804 and leaves screen at 20.
     */
    static int state;
    static String musicOption;
    static Sound[] sounds;
    /**
     * Message to show once the current one is dismissed; paint clears it every paint and sets it
     * to 51 while message 50 is up.
     */
    static int nextMessage;
    /**
     * Paints left for the warning drawn after '*' is pressed at a door while no present is
     * carried.
     */
    static int noPresentTimer;
    /**
     * 192 × 224 image, one tile larger than the screen each way, holding 12 × 14 tiles starting at
     * cameraTileX/Y. Each frame it is drawn at the sub-tile offset, so the view scrolls pixel by
     * pixel while tiles are redrawn only when the camera crosses a tile.
     */
    static Image tileBuffer;
    static Graphics tileGraphics;
    /**
     * cameraX at the previous updateSnow; the difference gives the snow's sideways drift.
     */
    static int lastCameraX;
    /**
     * Highlighted item 1 to 5 in the title menu (state 10) and in menu 110.
     */
    static int menuSelection;
    /**
     * 1 while the pause box is drawn over play; the gameplay step in tick is skipped meanwhile.
     */
    static int pauseMenu;
    static int playerSprite;
    /**
     * Seven-character name stored by addHighScore and saveHighScore. Those methods take playerName
     * and score as their inputs, so loadHighScores and the name entry set them before calling.
     */
    static String playerName;
    static char[] nameChars;
    /**
     * Gravity and jumping run only while this is -1.
     */
    static int controlLock;
    /**
     * Player position in thousandths of a pixel; the sprite sits at playerX / 1000, playerY / 1000
     * with anchor 17 (top, centred), so playerY is the top and the feet are tested 25 pixels
     * lower.
     */
    static int playerX;
    static int playerY;
    static int walkAnimDelay;
    /**
     * 0 right, 1 left; also the direction given to a new player shot.
     */
    static int facing;
    /**
     * 1 while applyGravity found no floor this tick; it blocks DOWN and the idle pose.
     */
    static int falling;
    /**
     * Ticks of blinking after a hit, during which no further hit lands.
     */
    static int invulnerableTimer;
    static int deathFrames;
    static int deathStage;
    /**
     * 1 while updateJump moves the player; applyGravity runs only when it is 0.
     */
    static int jumping;
    /**
     * Counts the death animation down from 50; it stops at 1, where tick waits for the curtain to
     * close before state 12 respawns or ends the game.
     */
    static int dyingTimer;
    /**
     * Hits left in the current life, 3 down to 1.
     */
    static int health;
    /**
     * Current music player, or null when none; during play paint starts a new one whenever it is
     * null and music is on.
     */
    Player musicPlayer;
    /**
     * Floating score: points, paints left, and screen position in thousandths of a pixel; paint
     * raises it 1.5 pixels a paint and draws nothing when the points are 0.
     */
    static int popupPoints;
    static int popupTimer;
    static int popupX;
    static int popupY;
    /**
     * Presents the player holds; each delivery uses one and a hit by a thief's shot drops one.
     */
    static int presentsCarried;
    /**
     * Shared random source; callers use nextInt() >>> 1 so the value is never negative before
     * taking %.
     */
    static Random random;
    static int fadeRed;
    /**
     * Horizontal speed in thousandths per tick, kept within -5000 to 5000 and changed by 500 per
     * movePlayer call; it survives up to six idle ticks before reset.
     */
    static int playerVelocityX;
    static int idleDelay;
    /**
     * Slot of the player's single snowball; a new throw needs it hidden first.
     */
    static int playerShot;
    /**
     * Quarter-turn counters 0 to 3 running in opposite directions, shared by every rolling
     * snowball; updateSprites steps them on each call while ballRotationDelay is 0.
     */
    static int ballRotation;
    static int ballRotationReverse;
    static int ballRotationDelay;
    static int score;
    static int screenWidth = 176;
    static int screenHeight = 208;
    /**
     * Top-left of the view in thousandths of a pixel of map space; cameraY can go negative because
     * scrolling up has no lower bound.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Negative remainder of the camera inside its tile, 0 to -15 pixels; the tile buffer is drawn
     * at this offset.
     */
    static int scrollOffsetX;
    static int scrollOffsetY;
    static String soundOption;
    /**
     * Highest occupied slot after the last addSprite; paintSprites draws slots 0 to spriteCount.
     * resetLevelState sets it to 8 after freeing slots 8 and up.
     */
    static int spriteCount;
    // Sprite table: [0] state, [1] image, [2] x, [3] y, [4] anchor, [5] transform,
    // [6] screen-space flag, [7] behaviour, [8]..[10] behaviour data
    static int[][] sprites;
    static long frameTime;
    /**
     * Set when message 14 (throwHelpText) is shown; until then startLevel leaves Nannan hidden on
     * level 0.
     */
    static int tutorialDone;
    /**
     * blinkOn toggles every fourth paint and drives the text shown when timeLeft is under 10 and
     * the prompt on the story pages.
     */
    static int blinkOn;
    static int blinkTimer;
    /**
     * Message lines drawn by paint; their lengths are fixed by the loops that draw them.
     */
    static final String[] presentHelpText;
    static final String[] houseHelpText;
    static final String[] stairsHelpText;
    static final String[] throwHelpText;
    static final String[] findAllText;
    static final String[] thievesText;
    static final String[] winText;
    static final String PRESS_CENTER_KEY = "\u8bf7\u6309\u4e2d\u95f4\u952e";
    static final String[] storyFound;
    static final String[] storySave;
    static final String[] storySecret;
    static final String[] storyHint;
    /**
     * 10 when a text or settings screen was opened from the title menu, 0 when opened from menu
     * 110; -7 goes back to state 10 or 110 by it.
     */
    int menuReturn;
    static int screen;
    /**
     * Off-screen frame: tick draws the tile buffer into it, paint adds sprites and overlays, then
     * copies it to the display.
     */
    static Image screenBuffer;
    static Graphics screenGraphics;
    /**
     * Ticks until timeLeft next drops; reloaded to 50 each time.
     */
    static int timeTick;
    static int spareCount;
    static int spareState;
    static int menuDelay;
    /**
     * Pacing shared by several states. Menus store 100000 and subtract 99999: the next tick leaves
     * 1, the one after -99998, and only then are keys read again, so input is read every third
     * tick. Other states use it as a plain countdown.
     */
    static int delay;

    static {
        // Start values for the static state; resetLevelState sets most of the per-level ones again
        // before each level.
        state = 0;
        screen = 0;
        delay = 0;
        frameDelay = 35;
        playerName = "       ";
        score = 0;
        soundOption = "YES";
        musicOption = "YES";
        menuSelection = 1;
        pauseSelection = 1;
        entryState = 0;
        nameCursor = 0;
        lives = 3;
        maxSprites = 60;
        spriteCount = 0;
        tilesetColumns = 0;
        fontWidth = 8;
        fontHeight = 8;
        playerX = 0;
        playerY = 0;
        playerSprite = 0;
        facing = 0;
        lastMove = -1;
        walkAnimDelay = 0;
        mapWidth = 0;
        mapHeight = 0;
        cameraTileX = 0;
        cameraTileY = 0;
        lastCameraTileX = -1;
        lastCameraTileY = -1;
        level = 0;
        tilePlayerStart = 84;
        tileSolid = 82;
        tileWall = 81;
        tileBonus = 86;
        tileNoCheckpoint = 83;
        curtainMode = 0;
        curtainHeight = 0;
        curtainMoving = 0;
        spareState = 0;
        menuDelay = 0;
        cameraX = 0;
        cameraY = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        playerVelocityY = 0;
        jumping = 0;
        loadedLevelId = -1;
        jumpLatch = 0;
        falling = 0;
        explosionTimer = 0;
        presentDropping = 0;
        presentDropSpeed = 0;
        presentDropY = 0;
        deathFrames = 0;
        deathStage = 0;
        health = 3;
        invulnerableTimer = 0;
        dyingTimer = 0;
        deathRotation = 0;
        deathRotationDelay = 0;
        checkpointX = 0;
        checkpointY = 0;
        checkpointCameraX = 0;
        checkpointCameraY = 0;
        explosionType = 0;
        idleFlag = 0;
        controlLock = -1;
        resetMarker = 0;
        levelBannerTimer = 0;
        playerVelocityX = 0;
        idleDelay = 5;
        pauseMenu = 0;
        popupTimer = 0;
        popupPoints = 0;
        popupX = 0;
        popupY = 0;
        timeLeft = 0;
        timeTick = 0;
        messageId = 0;
        resetCounter = 0;
        blinkTimer = 0;
        blinkOn = 0;
        jumpPower = 0;
        jumpHeld = 0;
        resetTimer = 0;
        storyPage = 0;
        jumpBoost = 0;
        fallSteps = 4;
        presentsCarried = 0;
        presentCount = 0;
        lastCameraX = 0;
        enemyDrawOffset = 0;
        housesLeft = 0;
        deliveryHintShown = 0;
        nextMessage = 0;
        tutorialDone = 0;
        ballRotationReverse = 0;
        ballRotation = 0;
        ballRotationDelay = 0;
        introStage = 1;
        hitBonusReady = true;
        extraScore = 0;
        storyFound = new String[]{"\u4e0d\u77e5\u9053\u54ea\u4e2a\u50bb\u74dc", "\u628a\u7eb8\u5e01\u6254\u5f97\u6ee1\u5730",
                "\u90fd\u662f\uff0c\u8d5a\u5230\u4e86\uff0c"};
        storySave = new String[]{"\u54c8\u54c8\uff0c\u5148\u628a\u8fd9\u4e9b", "\u7eb8\u5e01\u5b58\u8d77\u6765\u3002\u4e0d",
                "\u8fc7\u56e1\u56e1\u600e\u4e48\u8ffd\u6765"};
        storySecret = new String[]{"\u4e86\u554a\uff1f\uff1f\u4e0d\u80fd\u8ba9", "\u5979\u77e5\u9053\u6211\u5728\u5e72\u4ec0",
                "\u4e48\uff01\u6e38\u620f\u4e2d\u4f1a\u6709"};
        storyHint = new String[]{"\u8def\u6807\u63d0\u793a\u4f60\u4e00\u4e9b", "\u5fc5\u8981\u7684\u4fe1\u606f.",
                "\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01"};
        presentHelpText = new String[]{"\u62e3\u8d77\u5730\u4e0a\u7684\u7eb8\u5e01\uff0c",
                "\u5e76\u8981\u5b89\u5b89\u5168\u5168\u7684", "\u628a\u5b83\u5e26\u5230\u5c0f\u623f\u5b50",
                "\u91cc\u53bb\u3002"};
        houseHelpText = new String[]{"\u7ad9\u5728\u5c0f\u623f\u5b50\u7684\u95e8", "\u524d\u9762\uff0c\u7136\u540e\u6309*",
                "\u952e\u628a\u661f\u661f\u653e\u5230\u5c0f", "\u623f\u5b50\u91cc\u9762"};
        stairsHelpText = new String[]{"\u957f\u6309\u65b9\u5411\u952e\u4e0a\u5230", "\u9ad8\u4e00\u5c42\u7684\u9636\u68af\u53bb",
                "\u6309\u65b9\u5411\u952e\u4e0b\u5230\u4e0b", "\u4e00\u5c42\u9636\u68af\u53bb"};
        throwHelpText = new String[]{"\u6309\u5f00\u706b\u6254\u51fa\u4e00\u4e2a", "\u9a6c\u6876\u76d6\uff0c\u6700\u597d\u80fd",
                "\u6263\u5728\u56e1\u56e1\u7684\u5934\u4e0a", "\u6ce8\u610f!\u56e1\u56e1\u6765\u4e86!"};
        findAllText = new String[]{"\u505a\u7684\u597d\uff0c\u73b0\u5728\u53bb", "\u627e\u5230\u6240\u6709\u7684\u7eb8\u5e01,",
                "\u6bcf\u4e2a\u623f\u5b50\u91cc\u90fd\u8981", "\u6709\u7eb8\u5e01\u54e6"};
        thievesText = new String[]{"\u4f46\u662f\u5c0f\u5fc3\uff0c\u56e1\u56e1", "\u548c\u963f\u534e\u5728\u5077\u7eb8\u5e01",
                "\u628a\u5c0f\u6728\u69cc\u6263\u5728\u4ed6", "\u4eec\u7684\u5934\u4e0a\u6765\u593a\u56de",
                "\u4ed6\u4eec\u5077\u53bb\u7684\u7eb8\u5e01"};
        winText = new String[]{"\u592a\u68d2\u4e86\uff01\u505a\u7684\u975e", "\u5e38\u597d\uff0c\u4f60\u5df2\u7ecf\u627e",
                "\u5230\u4e86\u6240\u6709\u7684\u7eb8\u5e01,", "\u90a3\u5c0f\u65b0\u73b0\u5728\u53ef\u4ee5",
                "\u5b89\u5b89\u7a33\u7a33\u7684\u8fc7\u65b0", "\u5e74\u4e86!"};
    }

    /**
     * Builds the sprite table, images and buffers, fills levelTable, starts the game timer, then
     * loads the high scores and the splash images.
     */
    public SnowGameCanvas(main owner) {
        introFrames = 0;
        musicOn = true;
        midlet = owner;
        // Must run before anything uses sprites or images; it also takes slots 0 and 1 for the
        // logo and title.
        loadResources();
        snowflakeSprites = new int[6];
        enemyState = new int[10];
        // Each level: tileset * 100 + map number, background index
        levelTable = new int[10][2];
        // For example 204 means tileset icons2.png and map level4.NOK, drawn over back2.png.
        levelTable[0][0] = 101;
        levelTable[0][1] = 1;
        levelTable[1][0] = 102;
        levelTable[1][1] = 1;
        levelTable[2][0] = 103;
        levelTable[2][1] = 2;
        levelTable[3][0] = 204;
        levelTable[3][1] = 2;
        levelTable[4][0] = 205;
        levelTable[4][1] = 2;
        levelTable[5][0] = 106;
        levelTable[5][1] = 2;
        levelTable[6][0] = 107;
        levelTable[6][1] = 1;
        levelTable[7][0] = 108;
        levelTable[7][1] = 3;
        levelTable[8][0] = 209;
        levelTable[8][1] = 3;
        levelTable[9][0] = 210;
        levelTable[9][1] = 3;
        highScoreNames = new String[6];
        highScores = new int[6];
        nameChars = new char[7];
        sounds = new Sound[6];
        random = new Random();
        timer = new Timer();
        // java.util.Timer.schedule with a period uses fixed delay: each tick starts 35 ms after
        // the previous one ended, not on a fixed clock.
        timer.schedule(new GameLoopTask(this, midlet), 0L, frameDelay);
        setup();
        try {
            // A missing image leaves the field null; the exception is dropped.
            splashLogo = Image.createImage("/logo1.png");
            mobileImage = Image.createImage("/mobile.png");
        } catch (IOException e) {}
    }

    /**
     * Moves the one shared explosion to (x, y) and shows it for five ticks, after which the tick
     * countdown hides it; a second call before then just moves it.
     */
    public void startExplosion(int type, int x, int y) {
        explosionTimer = 5;
        explosionType = type;
        setSpritePos(explosionSprite, x, y);
        showSprite(explosionSprite);
    }

    /**
     * Makes an empty sprite table, loads the fixed images, makes the screen and tile buffers, and
     * places the logo and title sprites.
     */
    public void loadResources() {
        sprites = new int[maxSprites][11];
        loopIndex = 0;
        while (loopIndex < maxSprites) {
            // -1 marks a free slot for addSprite; 0 is an owned but hidden slot and 1 a visible
            // one.
            sprites[loopIndex][0] = -1;
            loopIndex++;
        }
        images = new Image[37];
        try {
            images[0] = Image.createImage("/mobile.png");
            images[2] = Image.createImage("/lives.png");
            images[3] = Image.createImage("/explo1.png");
            images[4] = Image.createImage("/explo2.png");
            images[5] = Image.createImage("/explo3.png");
            images[6] = Image.createImage("/x0.png");
            images[7] = Image.createImage("/x1.png");
            images[8] = Image.createImage("/x2.png");
            images[9] = Image.createImage("/x3.png");
            images[10] = Image.createImage("/x4.png");
            images[11] = Image.createImage("/x5.png");
            images[12] = Image.createImage("/flake1.png");
            images[13] = Image.createImage("/flake2.png");
            images[14] = Image.createImage("/flake3.png");
            images[15] = Image.createImage("/snowball.png");
            images[16] = Image.createImage("/clock.png");
            images[17] = Image.createImage("/present1.png");
        } catch (IOException e) {}
        try {
            fontImage = Image.createImage("/font.png");
        } catch (Exception e) {}
        // The buffers are made only once, so a second call keeps the existing frame and tile
        // buffer.
        if (screenGraphics == null) {
            screenBuffer = Image.createImage(screenWidth, screenHeight);
            screenGraphics = screenBuffer.getGraphics();
            screenDirect = DirectUtils.getDirectGraphics(screenGraphics);
        }
        if (tileGraphics == null) {
            // One spare tile each way lets a partly scrolled view stay covered, since the buffer
            // is drawn at offsets 0 to -15.
            tileBuffer = Image.createImage(screenWidth + 16, screenHeight + 16);
            tileGraphics = tileBuffer.getGraphics();
            tileBufferDirect = DirectUtils.getDirectGraphics(tileGraphics);
        }
        // The table is empty here, so these take slots 0 and 1; paintSprites draws a visible slot
        // 0 as the splash logo instead of its image.
        logoSprite = addSprite(0, 0, 0, 20, 0, 1, 0, 0, 0, 0);
        titleSprite = addSprite(0, 0, 0, 20, 0, 1, 0, 0, 0, 0);
    }

    /**
     * Opens or creates the Scores store. A new store is seeded with six default entries through
     * addHighScore, which reads its input from playerName and score; afterwards score is 0 and the
     * name editor starts as seven dots.
     */
    public void loadHighScores() {
        try {
            scoreStore = RecordStore.openRecordStore("Scores", true);
            // A new store has no records, so the six addRecord calls get ids 1 to 6, which
            // readHighScores and saveHighScore address directly.
            if (scoreStore.getNumRecords() == 0) {
                playerName = "SANTA";
                score = 5000;
                addHighScore();
                playerName = "SNOWMAN";
                score = 4000;
                addHighScore();
                playerName = "FROSTY";
                score = 3000;
                addHighScore();
                playerName = "SLEIGH";
                score = 2000;
                addHighScore();
                playerName = "COOKIE";
                score = 1000;
                addHighScore();
                playerName = "BELLS";
                score = 500;
                addHighScore();
                score = 0;
                playerName = "       ";
                readHighScores();
            } else {
                readHighScores();
            }
        } catch (Exception e) {}
        // Runs whether or not the store opened.
        score = 0;
        playerName = ".......";
        playerName.getChars(0, 7, nameChars, 0);
    }

    /**
     * Puts score at the first rank it beats, shifting lower ranks down and dropping the sixth;
     * score is then set to 0 so no later rank takes it again, and an equal score beats nothing.
     * E.g. with 5000, 4000, 3000, 2000, 1000, 500, a score of 2500 takes index 3, 2000 and 1000
     * move to 4 and 5, and 500 is dropped.
     */
    public void saveHighScore() {
        for (int rank = 0; rank < 6; rank++) {
            if (score > highScores[rank]) {
                for (int lower = 5; lower > rank; lower--) {
                    highScores[lower] = highScores[lower - 1];
                    highScoreNames[lower] = highScoreNames[lower - 1];
                }
                highScores[rank] = score;
                highScoreNames[rank] = playerName;
                score = 0;
            }
        }
        // All six ranks are rewritten, name first then score, the layout readHighScores reads
        // back.
        for (int recordId = 1; recordId < 7; recordId++) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(stream);
                output.writeUTF(highScoreNames[recordId - 1]);
                output.writeInt(highScores[recordId - 1]);
                output.close();
                byte[] record = stream.toByteArray();
                scoreStore.setRecord(recordId, record, 0, record.length);
                stream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Loads /back<index>.png; the old image is released and collected first so both are not held
     * together. On failure backgroundImage stays null.
     */
    public void loadBackground(int index) {
        try {
            backgroundImage = null;
            System.gc();
            backgroundImage = Image.createImage("/back" + index + ".png");
        } catch (Exception e) {}
    }

    /**
     * Loads the tileset after freeing the old one; on failure tilesetImage is null and
     * tilesetColumns keeps its old value.
     */
    public void loadTileset(String name) {
        tilesetImage = null;
        System.gc();
        try {
            tilesetImage = Image.createImage("/" + name);
            tilesetColumns = tilesetImage.getWidth() / 16;
        } catch (Exception e) {}
    }

    /**
     * Reads a map resource: one byte width, one byte height, then width × height tile bytes and as
     * many type bytes, both row-major; a 100 × 13 map is 2 + 1300 + 1300 bytes. The size bytes are
     * signed, so each dimension must be 1 to 127.
     */
    public void loadLevel(String name) {
        mapTiles = null;
        mapTypes = null;
        System.gc();
        byte[] width = new byte[1];
        byte[] height = new byte[1];
        try {
            InputStream input = getClass().getResourceAsStream("/" + name);
            input.read(width, 0, 1);
            input.read(height, 0, 1);
            int size = width[0] * height[0];
            mapTiles = new byte[size];
            mapTypes = new byte[size];
            input.read(mapTiles, 0, size);
            input.read(mapTypes, 0, size);
            input.close();
        } catch (Exception e) {}
        // Set after the try, so they hold the bytes read, or 0 if nothing was read.
        mapWidth = width[0];
        mapHeight = height[0];
        cameraTileX = 0;
        cameraTileY = 0;
        System.gc();
    }

    public void levelLoaded() {}

    /**
     * Advances every sprite behaviour by one tick. Behaviour codes in [7]: 700 blinking sign, 900
     * to 907 icicle, 600 melting ice, 801 and 802 snowball, 500 to 520 thief, 10 thrown snowball,
     * 40 present. Each block reads and may change [7], and the blocks after it see the change in
     * the same pass.
     */
    public void updateSprites() {
        // Snowball spin steps each call while ballRotationDelay is 0.
        if (ballRotationDelay > 0) {
            ballRotationDelay--;
        } else {
            if (ballRotation == 3) {
                ballRotation = 0;
            } else {
                ballRotation++;
            }
            if (ballRotationReverse == 0) {
                ballRotationReverse = 3;
            } else {
                ballRotationReverse--;
            }
        }
        for (int index = 0; index < maxSprites; index++) {
            // A slot is updated when visible or in the blink-off state -99, and either lies in a
            // band from one screen width left of the camera tile edge to two right of it, or has a
            // behaviour in 20-29, 800-819 or 500-519. E.g. cameraTileX 20 gives x between 144 and
            // 672, exclusive.
            if ((sprites[index][0] == 1 || sprites[index][0] == -99) && (sprites[index][2] > cameraTileX * 16 - screenWidth
                    && sprites[index][2] < cameraTileX * 16 + screenWidth + screenWidth
                    || sprites[index][7] >= 20 && sprites[index][7] < 30 || sprites[index][7] >= 800 && sprites[index][7] < 820
                    || sprites[index][7] >= 500 && sprites[index][7] < 520)) {
                // Blinking sign
                if (sprites[index][7] == 700) {
                    // [10] counts from 4 down to 0, then the slot flips between visible (1) and
                    // -99, which paintSprites skips, so the sign is on for five ticks and off for
                    // five.
                    if (sprites[index][10] > 0) {
                        sprites[index][10]--;
                    } else {
                        sprites[index][10] = 4;
                        if (sprites[index][0] == -99) {
                            showSprite(index);
                        } else {
                            sprites[index][0] = -99;
                        }
                    }
                }
                // Icicle: starts falling once the player walks below it
                if (sprites[index][7] == 900 && getSpriteX(playerSprite) > getSpriteX(index) - 8
                        && getSpriteX(playerSprite) < getSpriteX(index) + 8 && getSpriteY(playerSprite) > getSpriteY(index)) {
                    // The player must be within 8 pixels either side of the icicle and below it
                    // (greater y).
                    sprites[index][7] = 901;
                }
                // Falls 3 pixels a tick while the cell at its anchor point is neither solid nor
                // ice (89); on either it starts shattering.
                if (sprites[index][7] == 901) {
                    if (getTileType(sprites[index][2], sprites[index][3]) != tileSolid
                            && getTileType(sprites[index][2], sprites[index][3]) != 89) {
                        setSpritePos(index, getSpriteX(index), getSpriteY(index) + 3);
                    } else {
                        sprites[index][7] = 902;
                    }
                }
                // 902 to 906 show explosion images 3, 4, 5, 4, 3, one a tick, and 907 hides the
                // slot, so the slot is no longer updated.
                switch (sprites[index][7]) {
                    case 902:
                        setSpriteImage(index, 3);
                        sprites[index][7] = 903;
                        break;
                    case 903:
                        setSpriteImage(index, 4);
                        sprites[index][7] = 904;
                        break;
                    case 904:
                        setSpriteImage(index, 5);
                        sprites[index][7] = 905;
                        break;
                    case 905:
                        setSpriteImage(index, 4);
                        sprites[index][7] = 906;
                        break;
                    case 906:
                        setSpriteImage(index, 3);
                        sprites[index][7] = 907;
                        break;
                    case 907:
                        hideSprite(index);
                        break;
                    default:
                        break;
                }
                // A falling icicle that is within 8 pixels sideways and between the player's top
                // and 25 pixels below it hurts the player and shatters at once.
                if (sprites[index][7] == 901 && getSpriteX(index) > getSpriteX(playerSprite) - 8
                        && getSpriteX(index) < getSpriteX(playerSprite) + 8 && getSpriteY(index) > getSpriteY(playerSprite)
                        && getSpriteY(index) < getSpriteY(playerSprite) + 25 && invulnerableTimer == 0) {
                    sprites[index][7] = 902;
                    hurtPlayer();
                }
                // Melting ice block
                if (sprites[index][7] == 600) {
                    // [10] starts at 20 (set in tick) and drops by 2 a tick. At 14, the third
                    // tick, the thin-ice cell under the stored position turns empty with type 80,
                    // so the player falls; below 14 the block sinks and steps through images 32,
                    // 33, 34; at 0 it hides.
                    if (sprites[index][10] > 0) {
                        sprites[index][10] = sprites[index][10] - 2;
                        if (sprites[index][10] < 14) {
                            // (20 - [10]) / 3 grows as it melts: at 12 it sinks 2 pixels that
                            // tick, at 2 it sinks 6.
                            setSpritePos(index, getSpriteX(index), getSpriteY(index) + (20 - sprites[index][10]) / 3);
                            setSpriteImage(index, 32);
                        }
                        if (sprites[index][10] < 10) {
                            setSpriteImage(index, 33);
                        }
                        if (sprites[index][10] < 6) {
                            setSpriteImage(index, 34);
                        }
                        if (sprites[index][10] == 14) {
                            // [8] and [9] hold the player's position in thousandths from when
                            // melting began, so /1000 gives pixels and +25 reaches the feet.
                            setTile(sprites[index][8] / 1000, sprites[index][9] / 1000 + 25, (byte) 0, (byte) 80);
                            // Redraws just the cleared cell, converting map cell to buffer cell by
                            // subtracting the camera tile.
                            drawMapRegion(sprites[index][8] / 16000 - cameraTileX, sprites[index][8] / 16000 - cameraTileX + 1,
                                    (sprites[index][9] + 25000) / 16000 - cameraTileY,
                                    (sprites[index][9] + 25000) / 16000 - cameraTileY + 1);
                        }
                    } else {
                        hideSprite(index);
                    }
                }
                // Rolling snowball
                if (sprites[index][7] >= 800 && sprites[index][7] <= 820) {
                    // [9] is the ball's y in thousandths, [8] is 1 while falling and [10] the
                    // pixels to fall next tick; the two rotation counters turn left- and
                    // right-rolling balls in opposite directions.
                    if (sprites[index][7] == 801) {
                        setSpriteTransform(index, 90 * ballRotation);
                    }
                    if (sprites[index][7] == 802) {
                        setSpriteTransform(index, 90 * ballRotationReverse);
                    }
                    // Falls one pixel at a time, stopping at the first solid or ice cell 21 pixels
                    // below its y; a landing resets the fall to 4 pixels.
                    for (int step = 0; step < sprites[index][10]; step++) {
                        if (getTileType(getSpriteX(index), sprites[index][9] / 1000 + 21) != tileSolid
                                && getTileType(getSpriteX(index), sprites[index][9] / 1000 + 21) != 89) {
                            sprites[index][9] = sprites[index][9] + 1000;
                            sprites[index][8] = 1;
                        } else {
                            step = sprites[index][10];
                            sprites[index][10] = 4;
                            sprites[index][8] = 0;
                        }
                    }
                    // While airborne the fall grows by one pixel per tick.
                    if (sprites[index][8] == 1) {
                        sprites[index][10]++;
                    }
                    // Rolls 3 pixels a tick and turns back at a wall 20 pixels ahead.
                    switch (sprites[index][7]) {
                        case 801:
                            if (getTileType(getSpriteX(index) - 20, sprites[index][9] / 1000) == tileWall) {
                                sprites[index][7] = 802;
                            }
                            setSpritePos(index, getSpriteX(index) - 3, sprites[index][9] / 1000);
                            break;
                        case 802:
                            if (getTileType(getSpriteX(index) + 20, sprites[index][9] / 1000) == tileWall) {
                                sprites[index][7] = 801;
                            }
                            setSpritePos(index, getSpriteX(index) + 3, sprites[index][9] / 1000);
                            break;
                        default:
                            break;
                    }
                    // Only a ball on the ground hurts: within 10 pixels sideways and up to 27
                    // pixels below the player's top.
                    if (sprites[index][8] == 0 && getSpriteX(index) > getSpriteX(playerSprite) - 10
                            && getSpriteX(index) < getSpriteX(playerSprite) + 10 && getSpriteY(index) > getSpriteY(playerSprite)
                            && getSpriteY(index) < getSpriteY(playerSprite) + 27 && invulnerableTimer == 0) {
                        hurtPlayer();
                    }
                    // A ball that is low (y over 160) and more than a screen width plus 32 pixels
                    // from the player is reused: it restarts 100 pixels above the map at a random
                    // x in 0 to mapWidth × 16 - 1 and rolls the other way.
                    if (getSpriteY(index) > 160 && getSpriteX(index) > getSpriteX(playerSprite) + screenWidth + 32
                            || getSpriteY(index) > 160 && getSpriteX(index) < getSpriteX(playerSprite) - screenWidth - 32) {
                        sprites[index][9] = -100000;
                        setSpritePos(index, (random.nextInt() >>> 1) % (mapWidth * 16), sprites[index][9] / 1000);
                        if (sprites[index][7] == 801) {
                            sprites[index][7] = 802;
                        } else {
                            sprites[index][7] = 801;
                        }
                    }
                }
                // Thieves (Nannan and A-Hua)
                if (sprites[index][7] >= 500 && sprites[index][7] <= 520) {
                    // The next action is picked from this thief's own airborne and carrying values.
                    if (index == nannanSprite) {
                        enemyAirborne = enemyState[4];
                        enemyCarrying = enemyState[8];
                    }
                    if (index == ahuaSprite) {
                        enemyAirborne = enemyState[6];
                        enemyCarrying = enemyState[9];
                    }
                    // [10] counts down to the thief's next decision. When it runs out, a stunned
                    // thief (520) gets its normal image back and re-arms the 150-point bonus; then
                    // a new wait of 0 to 74 ticks is drawn and, on the ground, a random action:
                    // 500 stand, 501 walk left, 502 walk right, 503 jump, 504 drop.
                    if (sprites[index][10] > 0) {
                        sprites[index][10]--;
                    } else {
                        if (index == nannanSprite && sprites[index][7] == 520) {
                            setSpriteImage(index, 20);
                            hitBonusReady = true;
                        }
                        if (index == ahuaSprite && sprites[index][7] == 520) {
                            setSpriteImage(index, 26);
                            hitBonusReady = true;
                        }
                        if (sprites[index][7] == 520) {
                            enemyDrawOffset = 0;
                        }
                        sprites[index][10] = (random.nextInt() >>> 1) % 75;
                        if (enemyAirborne == 0) {
                            int action = (random.nextInt() >>> 1) % 5;
                            sprites[index][7] = 500 + action;
                        }
                        // Standing lasts 5 ticks.
                        if (sprites[index][7] == 500) {
                            sprites[index][10] = 5;
                        }
                        // With no present a walking thief turns toward the player; carrying one it
                        // keeps the random direction.
                        if (sprites[index][7] == 501 && getSpriteX(index) < getSpriteX(playerSprite) && enemyCarrying == 0) {
                            sprites[index][7] = 502;
                        }
                        if (sprites[index][7] == 502 && getSpriteX(index) > getSpriteX(playerSprite) && enemyCarrying == 0) {
                            sprites[index][7] = 501;
                        }
                        // Jump at speed -9000, written straight into enemyState because the
                        // scratch copies are loaded from it below. Images 26 and up belong to
                        // A-Hua, the rest to Nannan. The jump is cancelled unless the cell 38
                        // pixels above the stored y is solid or ice, so it only jumps to a
                        // platform overhead.
                        if (sprites[index][7] == 503) {
                            if (getSpriteImage(index) >= 26) {
                                enemyState[2] = -9000;
                                enemyState[3] = 0;
                            } else {
                                enemyState[0] = -9000;
                                enemyState[1] = 0;
                            }
                            sprites[index][10] = 200;
                            if (getTileType(sprites[index][8] / 1000, sprites[index][9] / 1000 + 10 - 48) != tileSolid
                                    && getTileType(sprites[index][8] / 1000, sprites[index][9] / 1000 + 10 - 48) != 89) {
                                sprites[index][7] = 500;
                                sprites[index][10] = 5;
                            }
                        }
                        // A hop of -3000 with boost 1, which then runs as 503: landing checks are
                        // skipped until the speed reaches 7000, so the thief falls through its
                        // floor. It only goes when the cell 90 pixels below is solid or ice.
                        if (sprites[index][7] == 504) {
                            if (getSpriteImage(index) >= 26) {
                                enemyState[2] = -3000;
                                enemyState[3] = 1;
                            } else {
                                enemyState[0] = -3000;
                                enemyState[1] = 1;
                            }
                            sprites[index][7] = 503;
                            sprites[index][10] = 200;
                            if (getTileType(sprites[index][8] / 1000, sprites[index][9] / 1000 + 10 + 80) != tileSolid
                                    && getTileType(sprites[index][8] / 1000, sprites[index][9] / 1000 + 10 + 80) != 89) {
                                sprites[index][7] = 500;
                                sprites[index][10] = 5;
                            }
                        }
                    }
                    // Both thieves share the enemy* scratch fields. Each thief's values are loaded
                    // from enemyState here (airborne and carrying above) and written back at the
                    // end of this block, so any new per-thief value must be loaded and stored in
                    // both places, or one thief will overwrite the other.
                    int imageOffset = 0;
                    enemyVelocityY = 0;
                    enemyJumpBoost = 0;
                    // imageOffset 0 picks Nannan's frames 20 to 24 and 6 picks A-Hua's 26 to 30.
                    if (index == nannanSprite) {
                        imageOffset = 0;
                        enemyVelocityY = enemyState[0];
                        enemyJumpBoost = enemyState[1];
                        enemyFallSpeed = enemyState[5];
                    }
                    if (index == ahuaSprite) {
                        imageOffset = 6;
                        enemyVelocityY = enemyState[2];
                        enemyJumpBoost = enemyState[3];
                        enemyFallSpeed = enemyState[7];
                    }
                    // A visible player shot within 10 pixels sideways and 0 to 27 below the
                    // thief's top stuns it for 150 - 10 × level ticks, e.g. 120 on level 3, and
                    // the shot is hidden and explodes.
                    if (getSpriteState(playerShot) != 0 && getSpriteX(playerShot) > getSpriteX(index) - 10
                            && getSpriteX(playerShot) < getSpriteX(index) + 10 && getSpriteY(playerShot) > getSpriteY(index)
                            && getSpriteY(playerShot) < getSpriteY(index) + 27) {
                        sprites[index][7] = 520;
                        sprites[index][10] = 150 - level * 10;
                        hideSprite(playerShot);
                        startExplosion(0, getSpriteX(index), getSpriteY(index) - 5);
                        if (hitBonusReady) {
                            score += 150;
                            popupPoints = 150;
                            hitBonusReady = false;
                        } else {
                            popupPoints = 0;
                        }
                        popupTimer = 50;
                        // Popup position in screen pixels × 1000: the player's x relative to the
                        // camera's tile edge, moved 10 left and 15 up.
                        popupX = (getSpriteX(playerSprite) - cameraTileX * 16 - 10) * 1000;
                        popupY = (getSpriteY(playerSprite) - cameraTileY * 16 - 15) * 1000;
                        // A thief carrying a present drops it as a new present sprite (behaviour
                        // 40), thrown up from the thief and moved by updateDroppedPresent.
                        if (enemyCarrying > 0) {
                            droppedPresentSprite = addSprite(17, getSpriteX(index), getSpriteY(index) + 20, 3, 0, 0, 40, 0, 0, 0);
                            enemyCarrying = 0;
                            presentDropping = 1;
                            presentDropSpeed = -4000;
                            presentDropY = getSpriteY(index) * 1000;
                            setSpritePos(droppedPresentSprite, getSpriteX(index), presentDropY / 1000);
                            showSprite(droppedPresentSprite);
                        }
                    }
                    // Except while jumping (503) or starting a drop (504) the thief falls by its
                    // fall speed in pixels each tick, checking 25 pixels below for solid or ice;
                    // landing resets the speed to 4 and clears the airborne flag that gates the
                    // next decision.
                    if (sprites[index][7] != 503 && sprites[index][7] != 504) {
                        enemyAirborne = 1;
                        for (int step = 0; step < enemyFallSpeed; step++) {
                            if (getTileType(sprites[index][8] / 1000, sprites[index][9] / 1000 + 25) != tileSolid
                                    && getTileType(sprites[index][8] / 1000, sprites[index][9] / 1000 + 25) != 89) {
                                sprites[index][9] = sprites[index][9] + 1000;
                                setSpriteImage(index, 24 + imageOffset);
                            } else {
                                step = enemyFallSpeed;
                                enemyFallSpeed = 4;
                                enemyAirborne = 0;
                            }
                        }
                        enemyFallSpeed++;
                    } else {
                        enemyAirborne = 0;
                        enemyFallSpeed = 4;
                    }
                    // Shooting window relative to the thief: walking left (501) it aims at a
                    // player 10 to 40 pixels to its left and throws left (direction 1); walking
                    // right, 10 to 40 to its right. Any other action leaves both 0, and the strict
                    // comparisons can then never match, so a standing or jumping thief does not
                    // shoot.
                    int reachLeft = 0;
                    int reachRight = 0;
                    int shotDirection = 0;
                    if (sprites[index][7] == 501) {
                        reachLeft = -40;
                        reachRight = -10;
                        shotDirection = 1;
                    }
                    if (sprites[index][7] == 502) {
                        reachLeft = 10;
                        reachRight = 40;
                        shotDirection = 0;
                    }
                    // loopIndex holds a random roll and a shot needs a value under 50.
                    // Empty-handed on level 0 that is 50 of 150 values; carrying two presents on
                    // level 1 the roll is 0..79 minus 15, so 65 of 80 values pass.
                    if (presentsCarried > 0) {
                        loopIndex = (random.nextInt() >>> 1) % 80 - presentsCarried * 5 - level * 5;
                    } else {
                        loopIndex = (random.nextInt() >>> 1) % 150 - level * 10;
                    }
                    if (getSpriteX(playerSprite) > getSpriteX(index) + reachLeft && getSpriteX(playerSprite) < getSpriteX(index) + reachRight
                            && getSpriteY(playerSprite) + 20 > getSpriteY(index)
                            && getSpriteY(playerSprite) + 20 < getSpriteY(index) + 25 && invulnerableTimer == 0 && loopIndex < 50) {
                        // Each thief has one snowball slot and throws only while it is hidden; [9]
                        // = 500 is the starting downward speed in thousandths.
                        if (index == nannanSprite && getSpriteState(nannanShot) == 0) {
                            setSpritePos(nannanShot, getSpriteX(index), getSpriteY(index));
                            sprites[nannanShot][8] = shotDirection;
                            sprites[nannanShot][9] = 500;
                            showSprite(nannanShot);
                        }
                        if (index == ahuaSprite && getSpriteState(ahuaShot) == 0) {
                            setSpritePos(ahuaShot, getSpriteX(index), getSpriteY(index));
                            sprites[ahuaShot][8] = shotDirection;
                            sprites[ahuaShot][9] = 500;
                            showSprite(ahuaShot);
                        }
                    }
                    switch (sprites[index][7]) {
                        case 500:
                            setSpriteImage(index, 20 + imageOffset);
                            break;
                        case 501:
                            // Walks 2500 + 200 × level thousandths a tick (2.5 pixels on level 0,
                            // 4.3 on level 9), turns at a wall 10 pixels ahead, and cycles frames
                            // 21 to 24 plus the offset.
                            if (getTileType(sprites[index][8] / 1000 - 10, sprites[index][9] / 1000) == tileWall) {
                                sprites[index][7] = 502;
                            }
                            sprites[index][8] = sprites[index][8] - (2500 + level * 200);
                            // Transform 0 is used for rightward movement and FLIP_HORIZONTAL
                            // for leftward.
                            setSpriteTransform(index, DirectGraphics.FLIP_HORIZONTAL);
                            if (getSpriteImage(index) == 24 + imageOffset) {
                                setSpriteImage(index, 21 + imageOffset);
                                break;
                            }
                            setSpriteImage(index, getSpriteImage(index) + 1);
                            break;
                        case 502:
                            if (getTileType(sprites[index][8] / 1000 + 10, sprites[index][9] / 1000) == tileWall) {
                                sprites[index][7] = 501;
                            }
                            sprites[index][8] = sprites[index][8] + (2500 + level * 200);
                            setSpriteTransform(index, 0);
                            if (getSpriteImage(index) == 24 + imageOffset) {
                                setSpriteImage(index, 21 + imageOffset);
                                break;
                            }
                            setSpriteImage(index, getSpriteImage(index) + 1);
                            break;
                        case 503:
                            // Same motion as updateJump: the speed rises by 500 a tick until 5000
                            // + 2000 × boost, a rise moves up whole pixels, and a fall moves down
                            // pixel by pixel and lands on solid or ice 25 pixels below unless a
                            // drop boost is set.
                            if (enemyVelocityY < 5000 + enemyJumpBoost * 2000) {
                                enemyVelocityY += 500;
                            } else {
                                sprites[index][7] = 500;
                                sprites[index][10] = 0;
                                enemyJumpBoost = 0;
                                enemyVelocityY = 0;
                            }
                            if (enemyVelocityY < 0) {
                                for (int step = 0; step < enemyVelocityY * -1 / 1000; step++) {
                                    sprites[index][9] = sprites[index][9] - 1000;
                                }
                            } else {
                                for (int step = 0; step < enemyVelocityY / 1000; step++) {
                                    sprites[index][9] = sprites[index][9] + 1000;
                                    if (enemyJumpBoost == 0
                                            && (getTileType(sprites[index][8] / 1000, sprites[index][9] / 1000 + 25) == tileSolid
                                                    && enemyVelocityY > 0
                                                    || getTileType(sprites[index][8] / 1000, sprites[index][9] / 1000 + 25) == 89
                                                    && enemyVelocityY > 0)) {
                                        sprites[index][7] = 500;
                                        sprites[index][10] = 0;
                                        step = enemyVelocityY / 1000;
                                        enemyVelocityY = 0;
                                        enemyJumpBoost = 0;
                                    }
                                }
                            }
                            setSpriteImage(index, 24 + imageOffset);
                            break;
                        case 520:
                            // Once on the ground a stunned thief shows image 18, flips every tick
                            // and is drawn 15 pixels lower.
                            if (enemyAirborne == 0) {
                                setSpriteImage(index, 18);
                                if (getSpriteTransform(index) == 0) {
                                    setSpriteTransform(index, DirectGraphics.FLIP_HORIZONTAL);
                                } else {
                                    setSpriteTransform(index, 0);
                                }
                                enemyDrawOffset = 15;
                            }
                            break;
                        default:
                            break;
                    }
                    if (index == nannanSprite) {
                        enemyState[0] = enemyVelocityY;
                        enemyState[1] = enemyJumpBoost;
                        enemyState[4] = enemyAirborne;
                        enemyState[5] = enemyFallSpeed;
                        enemyState[8] = enemyCarrying;
                    }
                    if (index == ahuaSprite) {
                        enemyState[2] = enemyVelocityY;
                        enemyState[3] = enemyJumpBoost;
                        enemyState[6] = enemyAirborne;
                        enemyState[7] = enemyFallSpeed;
                        enemyState[9] = enemyCarrying;
                    }
                    enemyVelocityY = 0;
                    enemyJumpBoost = 0;
                    // [8] and [9] are the thief's real position in thousandths; the sprite is
                    // placed from them every tick, with the stun offset added only to the drawn y.
                    setSpritePos(index, sprites[index][8] / 1000, sprites[index][9] / 1000 + enemyDrawOffset);
                    enemyDrawOffset = 0;
                }
                // Thrown objects
                if (sprites[index][7] == 10) {
                    // [9] is the shot's downward speed in thousandths, growing by 200 a tick from
                    // 500, so it flies level for the first two ticks and then drops 1 pixel, then
                    // more.
                    sprites[index][9] = sprites[index][9] + 200;
                    int lookAhead;
                    if (sprites[index][8] == 0) {
                        lookAhead = 10;
                    } else {
                        lookAhead = -10;
                    }
                    // Moves 6 pixels a tick in direction [8] (0 right, 1 left) until the cell 10
                    // pixels ahead is solid or ice or it leaves the map, then it is hidden and
                    // explodes.
                    if (getTileType(getSpriteX(index) + lookAhead, getSpriteY(index)) != tileSolid
                            && getTileType(getSpriteX(index) + lookAhead, getSpriteY(index)) != 89 && getSpriteX(index) > 0
                            && getSpriteX(index) < mapWidth * 16 && getSpriteY(index) < mapHeight * 16) {
                        if (sprites[index][8] == 0) {
                            setSpriteTransform(index, 0);
                            setSpritePos(index, getSpriteX(index) + 6, getSpriteY(index) + sprites[index][9] / 1000);
                        }
                        if (sprites[index][8] == 1) {
                            setSpriteTransform(index, DirectGraphics.FLIP_HORIZONTAL);
                            setSpritePos(index, getSpriteX(index) - 6, getSpriteY(index) + sprites[index][9] / 1000);
                        }
                    } else {
                        hideSprite(index);
                        startExplosion(0, getSpriteX(index), getSpriteY(index) - 5);
                    }
                }
                // Present lying on the ground
                if (sprites[index][7] == 40) {
                    // The player takes it when it is within 10 pixels sideways and 0 to 40 below
                    // the player's top, unless blinking after a hit: 25 points and one more
                    // present carried. The slot is freed, not just hidden.
                    if (getSpriteX(index) > getSpriteX(playerSprite) - 10 && getSpriteX(index) < getSpriteX(playerSprite) + 10
                            && getSpriteY(index) > getSpriteY(playerSprite) && getSpriteY(index) < getSpriteY(playerSprite) + 40
                            && invulnerableTimer == 0) {
                        presentsCarried++;
                        score += 25;
                        popupPoints = 25;
                        popupTimer = 50;
                        popupX = (getSpriteX(playerSprite) - cameraTileX * 16 - 10) * 1000;
                        popupY = (getSpriteY(playerSprite) - cameraTileY * 16 - 15) * 1000;
                        hideSprite(index);
                        removeSprite(index);
                    }
                    // Each thief can also take it under the same box test, unless stunned or
                    // already carrying; the carry flag lives in enemyState[8] for Nannan and [9]
                    // for A-Hua, and message 100 names the taker.
                    loopIndex = 0;
                    while (loopIndex < 2) {
                        int thief;
                        if (loopIndex == 0) {
                            thief = nannanSprite;
                        } else {
                            thief = ahuaSprite;
                        }
                        if (getSpriteX(index) > getSpriteX(thief) - 10 && getSpriteX(index) < getSpriteX(thief) + 10
                                && getSpriteY(index) > getSpriteY(thief) && getSpriteY(index) < getSpriteY(thief) + 40
                                && sprites[thief][7] != 520) {
                            if (thief == nannanSprite && enemyState[8] == 0) {
                                enemyState[8] = 1;
                                hideSprite(index);
                                removeSprite(index);
                                messageId = 100;
                                nannanStole = 1;
                            }
                            if (thief == ahuaSprite && enemyState[9] == 0) {
                                enemyState[9] = 1;
                                hideSprite(index);
                                removeSprite(index);
                                messageId = 100;
                                ahuaStole = 1;
                            }
                        }
                        loopIndex++;
                    }
                }
            }
        }
    }

    /**
     * Applies one move: 2 starts a jump at -jumpPower, 8 a hop through the floor, and 4 and 6 add
     * 500 toward ±5000 and move the player and camera. Because speed changes gradually, reversing
     * at full speed keeps sliding the old way for ten calls while the sprite already faces the new
     * way. Walk frames 7 to 10 advance every second call.
     */
    public void movePlayer(int direction) {
        if (direction != lastMove) {
            walkAnimDelay = 0;
        }
        switch (direction) {
            case 2:
                if (jumping != 1) {
                    jumping = 1;
                    // tick sets jumpPower to 2000 just before this call.
                    playerVelocityY = jumpPower * -1;
                    controlLock = -1;
                }
                break;
            case 4:
                facing = 1;
                if (playerVelocityX > -5000) {
                    playerVelocityX -= 500;
                }
                // Touching a wall or type-112 cell at the tested point replaces the speed with
                // 2000 in the walking direction.
                if (getTileType((playerX + 10000) / 1000, playerY / 1000 + 10) == tileWall && playerVelocityX > -5000
                        || getTileType((playerX + 10000) / 1000, playerY / 1000 + 10) == 112 && playerVelocityX > -5000) {
                    playerVelocityX = -2000;
                }
                if (playerVelocityX < 0) {
                    // scrollCamera takes a magnitude; the direction comes only from the first
                    // argument, so it follows the sign of the speed.
                    scrollCamera(4, playerVelocityX * -1);
                } else {
                    scrollCamera(6, playerVelocityX);
                }
                playerX += playerVelocityX;
                if (walkAnimDelay > 0) {
                    walkAnimDelay--;
                    break;
                }
                walkAnimDelay = 1;
                setSpriteTransform(playerSprite, DirectGraphics.FLIP_HORIZONTAL);
                if (getSpriteImage(playerSprite) >= 7 && getSpriteImage(playerSprite) <= 10) {
                    if (getSpriteImage(playerSprite) == 10) {
                        setSpriteImage(playerSprite, 7);
                        break;
                    }
                    setSpriteImage(playerSprite, getSpriteImage(playerSprite) + 1);
                    break;
                }
                setSpriteImage(playerSprite, 7);
                break;
            case 6:
                facing = 0;
                if (playerVelocityX < 5000) {
                    playerVelocityX += 500;
                }
                if (getTileType((playerX + 10000) / 1000 - 10, playerY / 1000 + 10) == tileWall && playerVelocityX < 5000
                        || getTileType((playerX + 10000) / 1000 - 10, playerY / 1000 + 10) == 112 && playerVelocityX < 5000) {
                    playerVelocityX = 2000;
                }
                if (playerVelocityX < 0) {
                    scrollCamera(4, playerVelocityX * -1);
                } else {
                    scrollCamera(6, playerVelocityX);
                }
                playerX += playerVelocityX;
                if (walkAnimDelay > 0) {
                    walkAnimDelay--;
                    break;
                }
                walkAnimDelay = 1;
                setSpriteTransform(playerSprite, 0);
                if (getSpriteImage(playerSprite) >= 7 && getSpriteImage(playerSprite) <= 10) {
                    if (getSpriteImage(playerSprite) == 10) {
                        setSpriteImage(playerSprite, 7);
                        break;
                    }
                    setSpriteImage(playerSprite, getSpriteImage(playerSprite) + 1);
                    break;
                }
                setSpriteImage(playerSprite, 7);
                break;
            // Hop of -3000 with jumpBoost 1: updateJump ignores floors until the speed reaches
            // 7000, so the player falls through to the platform below.
            case 8:
                if (jumping != 1) {
                    jumping = 1;
                    playerVelocityY = -3000;
                    controlLock = -1;
                    jumpBoost = 1;
                }
                break;
            default:
                break;
        }
        lastMove = direction;
    }

    public void doAction(int action) {}

    /**
     * With health to spare, costs one point and gives a knock-up and 100 blinking ticks. On the
     * last point it costs a life, refills health to 3 and starts the death: dyingTimer 50 and a
     * -8000 jump with jumpBoost 5, which ignores floors, so the player falls away while tick spins
     * the sprite.
     */
    public void hurtPlayer() {
        if (health > 1) {
            health--;
            startExplosion(0, playerX / 1000, playerY / 1000 + 15);
            invulnerableTimer = 100;
            jumping = 1;
            playerVelocityY = -5000;
        } else {
            startExplosion(0, playerX / 1000, playerY / 1000 + 15);
            health = 3;
            dyingTimer = 50;
            deathFrames = 5;
            deathStage = 3;
            deathRotation = 0;
            deathRotationDelay = 0;
            lives--;
            invulnerableTimer = 100;
            jumping = 1;
            jumpBoost = 5;
            playerVelocityY = -8000;
            playerVelocityX = 0;
        }
    }

    /**
     * Moves the camera by amount (thousandths, always a magnitude) in direction 2 up, 4 left, 6
     * right or 8 down, only while the player is past the middle of the buffer in that direction
     * (half of 192 or 224, minus half the sprite size) and, except upwards, while the map edge is
     * not reached. It then recomputes the camera tile and offset and shifts the buffer if the tile
     * changed in the direction moved.
     */
    public void scrollCamera(int direction, int amount) {
        switch (direction) {
            case 2:
                if (playerY / 1000 - cameraTileY * 16 < (screenHeight + 16) / 2 - getSpriteHeight(playerSprite) / 2) {
                    cameraY -= amount;
                }
                break;
            case 4:
                if (playerX / 1000 - cameraTileX * 16 < (screenWidth + 16) / 2 - getSpriteWidth(playerSprite) / 2
                        && cameraX - amount > 0) {
                    cameraX -= amount;
                }
                break;
            case 6:
                if (playerX / 1000 - cameraTileX * 16 > (screenWidth + 16) / 2 - getSpriteWidth(playerSprite) / 2
                        && cameraX + amount + screenWidth * 1000 < mapWidth * 16000) {
                    cameraX += amount;
                }
                break;
            case 8:
                if (playerY / 1000 - cameraTileY * 16 > (screenHeight + 16) / 2 - getSpriteHeight(playerSprite) / 2
                        && cameraY + amount + screenHeight * 1000 < mapHeight * 16000) {
                    cameraY += amount;
                }
                break;
            default:
                break;
        }
        cameraTileX = cameraX / 16000;
        cameraTileY = cameraY / 16000;
        // Division rounds toward zero, so a negative cameraY would give the tile below; e.g.
        // cameraY -5000 gives tile -1 and offset -11, keeping the offset within 0 to -15.
        if (cameraY < 0) {
            cameraTileY--;
        }
        scrollOffsetX = (cameraX / 1000 - cameraTileX * 16) * -1;
        scrollOffsetY = (cameraY / 1000 - cameraTileY * 16) * -1;
        // The buffer shifts by one tile per call, so a move of 16000 or more in one call would
        // leave it a tile behind; the amounts passed in this code stay under that.
        if (cameraTileX != lastCameraTileX && direction == 6) {
            scrollTileBuffer(6);
        }
        if (cameraTileX != lastCameraTileX && direction == 4) {
            scrollTileBuffer(4);
        }
        if (cameraTileY != lastCameraTileY && direction == 8) {
            scrollTileBuffer(8);
        }
        if (cameraTileY != lastCameraTileY && direction == 2) {
            scrollTileBuffer(2);
        }
        lastCameraTileX = cameraTileX;
        lastCameraTileY = cameraTileY;
    }

    /**
     * Writes a tile and/or type at pixel (x, y); -1 leaves that array unchanged, and positions
     * outside the arrays are ignored because the exception is caught. The tile buffer is not
     * redrawn here, so callers follow with drawMapRegion for a cell on screen.
     */
    public void setTile(int x, int y, byte tile, byte type) {
        try {
            if (tile != -1) {
                mapTiles[y / 16 * mapWidth + x / 16] = tile;
            }
            if (type != -1) {
                mapTypes[y / 16 * mapWidth + x / 16] = type;
            }
        } catch (Exception e) {}
    }

    /**
     * Appends playerName and score as a new record; only loadHighScores calls it, to seed an empty
     * store.
     */
    public void addHighScore() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeUTF(playerName);
            output.writeInt(score);
            output.close();
            byte[] record = stream.toByteArray();
            scoreStore.addRecord(record, 0, record.length);
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Takes the lowest free slot (state -1), marks it hidden (0) and returns its index, or -1 when
     * all 60 slots are in use. spriteCount is then set to the highest occupied slot.
     */
    public int addSprite(int image, int x, int y, int anchor, int transform, int screenSpace, int behaviour, int dataX,
            int dataY, int counter) {
        int slot = -1;
        spriteCount = 0;
        loopIndex = 0;
        while (loopIndex < maxSprites) {
            if (sprites[loopIndex][0] == -1) {
                sprites[loopIndex][0] = 0;
                sprites[loopIndex][1] = image;
                sprites[loopIndex][2] = x;
                sprites[loopIndex][3] = y;
                sprites[loopIndex][4] = anchor;
                sprites[loopIndex][5] = transform;
                sprites[loopIndex][6] = screenSpace;
                sprites[loopIndex][7] = behaviour;
                sprites[loopIndex][8] = dataX;
                sprites[loopIndex][9] = dataY;
                sprites[loopIndex][10] = counter;
                slot = loopIndex;
                // Setting loopIndex to maxSprites ends the search after the first free slot.
                loopIndex = maxSprites;
            }
            spriteCount++;
            loopIndex++;
        }
        if (slot == -1) {
            System.out.println("E! NO MORE SPRITES // spritecount=" + spriteCount);
        }
        spriteCount = 0;
        loopIndex = 0;
        // spriteCount becomes the highest slot not free, so paintSprites can stop there; free or
        // hidden slots below it are skipped by their state.
        while (loopIndex < maxSprites) {
            if (sprites[loopIndex][0] != -1) {
                spriteCount = loopIndex;
            }
            loopIndex++;
        }
        return slot;
    }

    public void saveCheckpoint() {
        checkpointX = playerX;
        checkpointY = playerY;
        checkpointCameraX = cameraX;
        checkpointCameraY = cameraY;
    }

    /**
     * Starts a new looping MIDI player for /back.mid when music is on; the old reference is only
     * dropped, and paint calls this only when musicPlayer is null.
     */
    public void playMusic() {
        if (musicOn) {
            if (musicPlayer != null) {
                musicPlayer = null;
            }
            try {
                // The MIDI track loops forever (-1) until stopMusic closes the Player. paint
                // creates a new one during play whenever musicPlayer is null.
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/back.mid"), "audio/midi");
                musicPlayer.realize();
                musicPlayer.setLoopCount(-1);
                System.out.println("play sound !!!!  ");
                musicPlayer.start();
            } catch (Exception e) {}
        }
    }

    /**
     * Turns a string of hex digit pairs into bytes, e.g. "0aFF" gives 10 and -1. An odd length, a
     * pair starting with '-' (which Integer.parseInt would accept as a sign) or a non-hex pair
     * throws.
     */
    private static byte[] hexToBytes(String hex) throws Exception {
        if (hex.length() % 2 != 0) {
            throw new Exception("E");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            String pair = hex.substring(index * 2, index * 2 + 2);
            if (pair.charAt(0) == '-') {
                throw new Exception("E");
            }
            int value;
            try {
                value = Integer.parseInt(pair, 16);
            } catch (NumberFormatException e) {
                throw new Exception("E" + pair);
            }
            bytes[index] = (byte) value;
        }
        return bytes;
    }

    /**
     * One game step on the timer thread: does the work for state, then repaints. Most handlers
     * draw the tile buffer into the frame so paint can put sprites and overlays on top of it.
     */
    public void tick() {
        frameTime = System.currentTimeMillis();
        System.out.println("mode  " + state);
        switch (state) {
            // Start-up goes straight to the fade, beginning at near white.
            case 0:
                delay = 1;
                state = 70;
                screen = 71;
                fadeRed = 250;
                fadeGreen = 250;
                fadeBlue = 250;
                break;
            case 10:
                menuReturn = 10;
                updateSnow();
                // The title slides down 2 pixels a tick from -80 until y 20, which takes 50 ticks.
                if (getSpriteY(titleSprite) < 20) {
                    setSpritePos(titleSprite, getSpriteX(titleSprite), getSpriteY(titleSprite) + 2);
                }
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.drawImage(tileBuffer, scrollOffsetX, scrollOffsetY, 20);
                // Keys are read every third tick; after state 72 sets delay to 10, the first read
                // comes on the second tick here.
                if (delay > 0) {
                    delay -= 99999;
                } else {
                    delay = 100000;
                    if (keyCode == -2) {
                        if (menuSelection == 5) {
                            menuSelection = 1;
                        } else {
                            menuSelection++;
                        }
                        keyCode = 0;
                    }
                    if (keyCode == -1) {
                        if (menuSelection == 1) {
                            menuSelection = 5;
                        } else {
                            menuSelection--;
                        }
                        keyCode = 0;
                    }
                    // Left soft key, FIRE or 5 picks: 1 a new game (level, lives, score and the
                    // 99-tick clock reset, curtain closing, story in state 300), 2 the music
                    // toggle screen 800, 3 and 4 text screens 806 and 802, 5 quit through state
                    // 901.
                    if (keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
                        if (menuSelection == 1) {
                            curtainMode = 1;
                            curtainHeight = 0;
                            state = 300;
                            screen = 300;
                            delay = 0;
                            timeLeft = 99;
                            level = 0;
                            lives = 3;
                            score = 0;
                            hideSprite(titleSprite);
                        }
                        if (menuSelection == 2) {
                            screen = 800;
                            state = 800;
                        }
                        if (menuSelection == 3) {
                            screen = 806;
                            state = 802;
                        }
                        if (menuSelection == 4) {
                            screen = 802;
                            state = 801;
                        }
                        if (menuSelection == 5) {
                            screen = 901;
                            state = 901;
                        }
                        gameAction = 0;
                        keyCode = 0;
                    }
                }
                updateSnow();
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.drawImage(tileBuffer, scrollOffsetX, scrollOffsetY, 20);
                break;
            case 11:
                // Waits for the curtain to close, then frees the art in slots 0 and 1, clears
                // per-level state, builds the level, redraws the whole buffer and opens the
                // curtain with a 40-paint level banner.
                if (curtainHeight == 112) {
                    hideSprite(titleSprite);
                    images[0] = null;
                    images[1] = null;
                    System.gc();
                    resetLevelState();
                    curtainMode = 2;
                    levelBannerTimer = -40;
                    state = 20;
                    screen = 20;
                    startLevel(level);
                    scrollTileBuffer(0);
                }
                break;
            case 12:
                // After a death with lives left and the curtain shut, player and camera return to
                // the checkpoint; scrollCamera(4, 0) moves nothing but updates the camera tile,
                // and the full redraw after it replaces any buffer shift it made.
                if (curtainHeight == 112 && lives > 0) {
                    playerX = checkpointX;
                    playerY = checkpointY;
                    cameraX = checkpointCameraX;
                    cameraY = checkpointCameraY;
                    scrollCamera(4, 0);
                    scrollTileBuffer(0);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawImage(tileBuffer, scrollOffsetX, scrollOffsetY, 20);
                    deathFrames = 0;
                    dyingTimer = 0;
                    curtainMode = 2;
                    state = 20;
                    screen = 20;
                    break;
                }
                // No lives left: frees level images and map, removes every sprite from slot 8 up,
                // and shows end screen 13.
                state = 13;
                screen = 13;
                images[20] = null;
                images[21] = null;
                images[23] = null;
                images[24] = null;
                images[25] = null;
                images[26] = null;
                images[27] = null;
                images[28] = null;
                images[29] = null;
                images[30] = null;
                images[31] = null;
                images[32] = null;
                images[33] = null;
                images[34] = null;
                images[35] = null;
                images[36] = null;
                tilesetImage = null;
                mapTiles = null;
                mapTypes = null;
                backgroundImage = null;
                System.gc();
                loopIndex = 8;
                while (loopIndex < maxSprites) {
                    removeSprite(loopIndex);
                    loopIndex++;
                }
                spriteCount = 8;
                curtainMode = 2;
                break;
            case 13:
                // The end screen waits for any key, then opens the name entry (803) behind the
                // opening curtain; 803 rebuilds the menu scene (state 72) when the name is saved.
                if (keyCode == 0) {
                    break;
                }
                keyCode = 0;
                gameAction = 0;
                screen = 803;
                state = 803;
                delay = 0;
                curtainHeight = 112;
                break;
            case 14:
                // Any key on the win screen goes on to the end screen.
                if (keyCode != 0) {
                    state = 13;
                    screen = 13;
                    keyCode = 0;
                }
                break;
            case 20:
                // Skipped while paused or while a message is up. The order matters: timers and
                // pickups first, then input, then updateJump before applyGravity (gravity only
                // acts once the jump has ended), then the player sprite is placed and the tile
                // buffer drawn before updateSprites moves the other objects.
                if (pauseMenu == 0 && messageId == 0) {
                    updateSnow();
                    // timeLeft drops every 51st tick; when it runs out, health is forced to 1 so
                    // hurtPlayer costs a life, and the clock restarts from 50.
                    if (timeTick > 0) {
                        timeTick--;
                    } else {
                        timeTick = 50;
                        if (timeLeft > 0) {
                            timeLeft--;
                        } else {
                            timeLeft = 50;
                            health = 1;
                            hurtPlayer();
                        }
                    }
                    // '*' key in front of a house door delivers a present
                    if (keyCode == KEY_STAR && getTileType(playerX / 1000, playerY / 1000 + 10) == 90 && messageId != 100) {
                        // The door cell becomes type 80, so the same door cannot take a second
                        // present and a held '*' does nothing more; a blinking sign sprite goes
                        // above it, and the first delivery also shows messages 50 and 51.
                        if (presentsCarried > 0) {
                            if (deliveryHintShown == 0) {
                                deliveryHintShown = 1;
                                messageId = 50;
                            }
                            presentsCarried--;
                            housesLeft--;
                            presentCount--;
                            setTile(playerX / 1000, playerY / 1000 + 10, (byte) -1, (byte) 80);
                            drawMapRegion(playerX / 16000 - cameraTileX, playerX / 16000 - cameraTileX + 1,
                                    (playerY + 10000) / 16000 - cameraTileY, (playerY + 10000) / 16000 - cameraTileY + 1);
                            // playerX / 16000 * 16 snaps to the left edge of the player's cell; +7
                            // and -5 place the sign, anchored top and centre, just above the cell
                            // the player's top is in.
                            showSprite(addSprite(35, playerX / 16000 * 16 + 7, playerY / 16000 * 16 - 5, 17, 0, 0, 700, 0, 0, 0));
                            score += 250;
                            popupPoints = 250;
                            popupTimer = 50;
                            popupX = (getSpriteX(playerSprite) - cameraTileX * 16 - 10) * 1000;
                            popupY = (getSpriteY(playerSprite) - cameraTileY * 16 - 15) * 1000;
                        } else {
                            noPresentTimer = 10;
                            keyCode = 0;
                        }
                    }
                    if (explosionTimer > 0) {
                        explosionTimer--;
                        if (explosionTimer == 5) {
                            setSpriteImage(explosionSprite, 3);
                        }
                        if (explosionTimer == 4) {
                            setSpriteImage(explosionSprite, 4);
                        }
                        if (explosionTimer == 3) {
                            setSpriteImage(explosionSprite, 5);
                        }
                        if (explosionTimer == 2) {
                            setSpriteImage(explosionSprite, 4);
                        }
                        if (explosionTimer == 1) {
                            setSpriteImage(explosionSprite, 3);
                        }
                    } else {
                        hideSprite(explosionSprite);
                    }
                    // While invulnerable and alive, the player sprite flips between shown and
                    // hidden each tick to blink.
                    if (invulnerableTimer > 0 && dyingTimer == 0) {
                        invulnerableTimer--;
                        if (getSpriteState(playerSprite) == 0) {
                            showSprite(playerSprite);
                        } else {
                            hideSprite(playerSprite);
                        }
                    }
                    // Death animation: dyingTimer falls from 50 to 1 with a quarter-turn every
                    // second tick. At 10 the curtain starts closing, which takes 14 paints, so
                    // tick then waits at 1 until it is shut.
                    if (dyingTimer > 1) {
                        dyingTimer--;
                        setSpriteImage(playerSprite, 10);
                        showSprite(playerSprite);
                        if (deathRotationDelay > 0) {
                            deathRotationDelay--;
                        } else {
                            deathRotationDelay = 1;
                            if (deathRotation == 3) {
                                deathRotation = 0;
                            } else {
                                deathRotation++;
                            }
                        }
                        setSpriteTransform(playerSprite, 90 * deathRotation);
                        if (dyingTimer == 10) {
                            curtainMode = 1;
                            curtainHeight = 0;
                        }
                    }
                    // State 12 then respawns the player or ends the game.
                    if (curtainHeight == 112 && dyingTimer == 1) {
                        state = 12;
                        setSpriteTransform(playerSprite, 0);
                    }
                    // Standing on thin ice starts one of the ice sprites melting
                    if (getTileType(playerX / 1000, playerY / 1000 + 25) == 89) {
                        int occupied = 0;
                        // Skipped when a visible ice sprite already began on this cell ([8] and
                        // [9] hold the player position it started from); otherwise the first
                        // hidden one of the four starts melting from 20, placed at the centre of
                        // the cell under the feet.
                        for (int ice = iceSprite; ice < iceSprite + 4; ice++) {
                            if (sprites[ice][0] == 1 && sprites[ice][8] / 16000 == playerX / 16000
                                    && sprites[ice][9] / 16000 == playerY / 16000) {
                                occupied = 1;
                            }
                        }
                        for (int ice = iceSprite; ice < iceSprite + 4; ice++) {
                            if (sprites[ice][0] != 1 && occupied == 0) {
                                sprites[ice][8] = playerX;
                                sprites[ice][9] = playerY;
                                sprites[ice][10] = 20;
                                setSpritePos(ice, playerX / 1000 / 16 * 16 + 8, (playerY / 1000 + 25) / 16 * 16 + 8);
                                setSpriteImage(ice, 32);
                                showSprite(ice);
                                ice = iceSprite + 4;
                            }
                        }
                    }
                    // Scans nannanShot and the next slot, which is ahuaShot because startLevel
                    // makes them one after the other; a hit hurts the player and drops a carried
                    // present with the same arc a stunned thief uses.
                    loopIndex = nannanShot;
                    while (loopIndex < nannanShot + 2) {
                        if (getSpriteX(loopIndex) > getSpriteX(playerSprite) - 10 && getSpriteX(loopIndex) < getSpriteX(playerSprite) + 10
                                && getSpriteY(loopIndex) > getSpriteY(playerSprite)
                                && getSpriteY(loopIndex) < getSpriteY(playerSprite) + 27 && invulnerableTimer == 0
                                && getSpriteState(loopIndex) != 0) {
                            hideSprite(loopIndex);
                            hurtPlayer();
                            if (presentsCarried > 0) {
                                presentsCarried--;
                                droppedPresentSprite = addSprite(17, getSpriteX(playerSprite), getSpriteY(playerSprite) + 20, 3, 0, 0, 40, 0, 0, 0);
                                presentDropping = 1;
                                presentDropSpeed = -4000;
                                presentDropY = getSpriteY(playerSprite) * 1000;
                                setSpritePos(droppedPresentSprite, getSpriteX(playerSprite), presentDropY / 1000);
                                showSprite(droppedPresentSprite);
                            }
                        }
                        loopIndex++;
                    }
                    updateDroppedPresent();
                    // Signpost tiles open a help message
                    if (getTileType(playerX / 1000, playerY / 1000 + 10) == 116 && dyingTimer == 0) {
                        // The message id comes from the type of the cell at the player's top: type
                        // 101 gives 11 and 104 gives 14. Only 11 to 16 are kept, and the signpost
                        // becomes type 80 so it shows once.
                        messageId = getTileType(playerX / 1000, playerY / 1000) - 100 + 10;
                        if (messageId >= 11 && messageId <= 16) {
                            setTile(playerX / 1000, playerY / 1000 + 10, (byte) -1, (byte) 80);
                        } else {
                            messageId = 0;
                        }
                    }
                    // Bonus cell: cleared to tile 0 and type 80, worth 75 points, and redrawn in
                    // the buffer.
                    if (getTileType(playerX / 1000, playerY / 1000 + 10) == tileBonus && dyingTimer == 0) {
                        setTile(playerX / 1000, playerY / 1000 + 10, (byte) 0, (byte) 80);
                        score += 75;
                        popupPoints = 75;
                        popupTimer = 50;
                        popupX = (getSpriteX(playerSprite) - cameraTileX * 16 - 10) * 1000;
                        popupY = (getSpriteY(playerSprite) - cameraTileY * 16 - 15) * 1000;
                        drawMapRegion(playerX / 16000 - cameraTileX, playerX / 16000 - cameraTileX + 1,
                                (playerY + 10000) / 16000 - cameraTileY, (playerY + 10000) / 16000 - cameraTileY + 1);
                    }
                    // Walking is refused when the cell 10 pixels ahead at body height is a wall or
                    // solid, or within 32 pixels of either map end.
                    if (dyingTimer == 0) {
                        if (gameAction == RIGHT && getTileType(playerX / 1000 + 10, playerY / 1000 + 10) != tileWall
                                && getTileType(playerX / 1000 + 10, playerY / 1000 + 10) != tileSolid
                                && playerX / 1000 < mapWidth * 16 - 32) {
                            movePlayer(6);
                        }
                        if (gameAction == LEFT && getTileType(playerX / 1000 - 10, playerY / 1000 + 10) != tileWall
                                && getTileType(playerX / 1000 - 10, playerY / 1000 + 10) != tileSolid
                                && playerX / 1000 > 32) {
                            movePlayer(4);
                        }
                        // Holding UP while rising adds 1000 to jumpPower a tick up to 8000 and
                        // sets the speed to match, so a longer press jumps higher: 2000 at the
                        // start, 8000 after six more ticks.
                        if (gameAction == UP && jumping == 1 && jumpPower < 8000 && jumpHeld == 1) {
                            jumpPower += 1000;
                            playerVelocityY = jumpPower * -1;
                            jumpHeld = 1;
                        }
                        // A new jump needs UP on the ground with jumpLatch clear, and it drops any
                        // horizontal speed.
                        if (gameAction == UP && jumping != 1 && jumpLatch == 0) {
                            jumpLatch = 1;
                            jumpHeld = 1;
                            playerVelocityX = 0;
                            jumpPower = 2000;
                            movePlayer(2);
                        }
                        // DOWN drops through the floor only when standing, with the player's top
                        // above row 10, and not while falling.
                        if (gameAction == DOWN && jumping == 0 && jumpBoost == 0 && playerY / 16000 < 10 && falling == 0) {
                            jumpBoost = 1;
                            movePlayer(8);
                        }
                        // FIRE or 5 throws the player's shot in the facing direction when it is
                        // not already flying, and shows throw frame 11.
                        if (gameAction == FIRE && getSpriteState(playerShot) == 0
                                || keyCode == KEY_NUM5 && getSpriteState(playerShot) == 0) {
                            setSpritePos(playerShot, getSpriteX(playerSprite), getSpriteY(playerSprite) + 10);
                            sprites[playerShot][8] = facing;
                            sprites[playerShot][9] = 500;
                            showSprite(playerShot);
                            setSpriteImage(playerSprite, 11);
                        }
                    }
                    updateJump();
                    applyGravity();
                    // With no key, on the ground and alive: idle frame 6, jumpLatch cleared, and
                    // horizontal speed kept for six ticks (idleDelay 5 down to 0) so a quick press
                    // again goes on at speed.
                    if (gameAction == 0 && keyCode == 0 && jumping == 0 && falling == 0 && dyingTimer == 0) {
                        jumpLatch = 0;
                        idleFlag = 0;
                        lastMove = 0;
                        setSpriteImage(playerSprite, 6);
                        if (idleDelay > 0) {
                            idleDelay--;
                        } else {
                            idleDelay = 5;
                            playerVelocityX = 0;
                        }
                        if (facing == 0) {
                            setSpriteTransform(playerSprite, 0);
                        }
                        if (facing == 1) {
                            setSpriteTransform(playerSprite, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                    // Releasing every key mid-jump ends the hold that raises jumpPower.
                    if (gameAction == 0 && keyCode == 0 && jumping == 1) {
                        jumpHeld = 0;
                    }
                    setSpritePos(playerSprite, playerX / 1000, playerY / 1000);
                    if (invulnerableTimer == 0) {
                        showSprite(playerSprite);
                    }
                    // Draws the visible tile buffer into the frame before updateSprites runs and
                    // paint adds sprites on top.
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawImage(tileBuffer, scrollOffsetX, scrollOffsetY, 20);
                    if (messageId == 0) {
                        updateSprites();
                    }
                }
                break;
            case 70:
                // Fades from (250, 250, 250) to black in steps of 10, over 25 ticks, then shows
                // the logo sprite in slot 0, which paintSprites draws as splashLogo.
                if (fadeRed > 0) {
                    fadeRed -= 10;
                    fadeGreen -= 10;
                    fadeBlue -= 10;
                    screenGraphics.setColor(fadeRed, fadeGreen, fadeBlue);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
                state = 71;
                screen = 71;
                setSpritePos(logoSprite, 45, 95);
                showSprite(logoSprite);
                break;
            case 71:
                // Counts the fade values back up to 250 in steps of 25 while the logo shows, then
                // removes it and makes the six flakes below the screen; the first updateSnow moves
                // them past the bottom, so they restart at random points above it.
                if (fadeRed < 250) {
                    fadeRed += 25;
                    fadeGreen += 25;
                    fadeBlue += 25;
                    screenGraphics.setColor(fadeRed, fadeGreen, fadeBlue);
                    delay = 50;
                    break;
                }
                hideSprite(logoSprite);
                images[0] = null;
                System.gc();
                state = 72;
                screen = 0;
                snowflakeSprites[0] = addSprite(12, 10, screenHeight + 10, 3, 0, 1, 0, 0, 0, 0);
                snowflakeSprites[1] = addSprite(13, 30, screenHeight + 10, 3, 0, 1, 0, 0, 0, 0);
                snowflakeSprites[2] = addSprite(12, 45, screenHeight + 10, 3, 0, 1, 0, 0, 0, 0);
                snowflakeSprites[3] = addSprite(14, 70, screenHeight + 10, 3, 0, 1, 0, 0, 0, 0);
                snowflakeSprites[4] = addSprite(13, 90, screenHeight + 10, 3, 0, 1, 0, 0, 0, 0);
                snowflakeSprites[5] = addSprite(12, 110, screenHeight + 10, 3, 0, 1, 0, 0, 0, 0);
                break;
            // Builds the menu scene: resets per-level state, loads tileset 1 with level0.NOK and
            // back0.png as the backdrop, redraws the buffer, loads the logo and starts the title
            // sprite at y -80 so it slides in.
            case 72:
                hideSprite(titleSprite);
                images[0] = null;
                System.gc();
                resetLevelState();
                deliveryHintShown = 0;
                tutorialDone = 0;
                loadTileset("icons1.png");
                loadLevel("level0.NOK");
                loadBackground(0);
                scrollTileBuffer(0);
                try {
                    images[0] = Image.createImage("/logo.png");
                    menuLogo = Image.createImage("/logo.png");
                } catch (Exception e) {}
                state = 10;
                screen = 10;
                setSpritePos(titleSprite, 8, -80);
                showSprite(titleSprite);
                delay = 10;
                menuDelay = 200;
                break;
            // Menu reached after leaving a game from the pause menu; same five items as the title
            // menu, but keys are read on every tick with no pacing.
            case 110:
                menuReturn = 0;
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.drawImage(tileBuffer, scrollOffsetX, scrollOffsetY, 20);
                if (keyCode == -2 || keyCode == KEY_NUM8 || keyCode == 2) {
                    if (menuSelection == 5) {
                        menuSelection = 1;
                    } else {
                        menuSelection++;
                    }
                    keyCode = 0;
                }
                if (keyCode == 1 || keyCode == KEY_NUM2 || keyCode == -1) {
                    if (menuSelection == 1) {
                        menuSelection = 5;
                    } else {
                        menuSelection--;
                    }
                    keyCode = 0;
                }
                if (keyCode == 6 || keyCode == -6 || keyCode == KEY_NUM5) {
                    if (menuSelection == 1) {
                        curtainMode = 1;
                        curtainHeight = 0;
                        state = 300;
                        screen = 300;
                        delay = 0;
                        timeLeft = 99;
                        level = 0;
                        lives = 3;
                        score = 0;
                        hideSprite(titleSprite);
                    }
                    if (menuSelection == 2) {
                        screen = 800;
                        state = 800;
                    }
                    if (menuSelection == 3) {
                        screen = 806;
                        state = 802;
                    }
                    if (menuSelection == 4) {
                        screen = 802;
                        state = 801;
                    }
                    if (menuSelection == 5) {
                        screen = 901;
                        state = 901;
                    }
                    gameAction = 0;
                    keyCode = 0;
                }
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.drawImage(tileBuffer, scrollOffsetX, scrollOffsetY, 20);
                break;
            case 300:
                // Waits for the curtain to close, then loads the story art into slots 0 and 1 and
                // opens the curtain on page 0.
                if (curtainHeight != 112) {
                    break;
                }
                state = 301;
                screen = 301;
                images[0] = null;
                images[1] = null;
                System.gc();
                try {
                    images[0] = Image.createImage("/elk.png");
                    images[1] = Image.createImage("/eyes.png");
                } catch (Exception e) {}
                storyPage = 0;
                curtainMode = 2;
                break;
            case 301:
                updateSnow();
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.drawImage(tileBuffer, scrollOffsetX, scrollOffsetY, 20);
                break;
            case 800:
                // -7 goes back to whichever menu opened this screen; the left soft key, read every
                // third tick, toggles musicOn.
                if (keyCode == -7) {
                    if (menuReturn == 10) {
                        screen = 10;
                        state = 10;
                        menuReturn = 0;
                    } else {
                        screen = 110;
                        state = 110;
                        menuReturn = 0;
                    }
                }
                if (delay > 0) {
                    delay -= 99999;
                    break;
                }
                delay = 100000;
                if (keyCode == -6) {
                    musicOn = !musicOn;
                    keyCode = 0;
                }
                break;
            case 801:
                if (keyCode == -7) {
                    if (menuReturn == 10) {
                        screen = 10;
                        state = 10;
                        menuReturn = 0;
                    } else {
                        screen = 110;
                        state = 110;
                        menuReturn = 0;
                    }
                    gameAction = 0;
                    keyCode = 0;
                }
                updateSnow();
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.drawImage(tileBuffer, scrollOffsetX, scrollOffsetY, 20);
                break;
            case 802:
                if (keyCode == -7) {
                    if (menuReturn == 10) {
                        screen = 10;
                        state = 10;
                        menuReturn = 0;
                    } else {
                        screen = 110;
                        state = 110;
                        menuReturn = 0;
                    }
                    gameAction = 0;
                    keyCode = 0;
                }
                updateSnow();
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.drawImage(tileBuffer, scrollOffsetX, scrollOffsetY, 20);
                break;
            case 803:
                {
                    // High score name entry
                    if (delay > 0) {
                        // Keys are read every fourth tick (delay 3, 2, 1, 0), so a held direction
                        // steps at a readable rate.
                        delay--;
                        break;
                    }
                    delay = 3;
                    // Name characters cycle through '0'-'9' and 'A'-'Z'. DOWN steps forward and UP
                    // back: forward from '9' (57) jumps to 'A', back from 'A' goes to '9', and the
                    // ends wrap: forward from 'Z' gives '0', back from '0' gives 'Z'.
                    int letter = nameChars[nameCursor];
                    // The cursor stays within 0 to 6.
                    if (gameAction == LEFT && nameCursor != 0) {
                        nameCursor--;
                    }
                    if (gameAction == RIGHT && nameCursor != 6) {
                        nameCursor++;
                    }
                    if (gameAction == DOWN) {
                        if (letter == 57) {
                            letter = 64;
                        }
                        if (letter < 90) {
                            letter++;
                        } else {
                            letter = 48;
                        }
                        nameChars[nameCursor] = (char) letter;
                    }
                    if (gameAction == UP) {
                        if (letter == 65) {
                            letter = 58;
                        }
                        if (letter > 48) {
                            letter--;
                        } else {
                            letter = 90;
                        }
                        nameChars[nameCursor] = (char) letter;
                    }
                    // Left soft key saves: saveHighScore uses playerName, rebuilt from nameChars
                    // at the end of each earlier pass, and the menu scene is then rebuilt through
                    // state 72 with the curtain shut.
                    if (keyCode == -6) {
                        saveHighScore();
                        entryState = 0;
                        readHighScores();
                        screen = 0;
                        state = 72;
                        curtainHeight = 112;
                        keyCode = 0;
                        gameAction = 0;
                        fadeRed = 255;
                    }
                    playerName = "" + nameChars[0] + nameChars[1] + nameChars[2]
                            + nameChars[3] + nameChars[4] + nameChars[5] + nameChars[6];
                    break;
                }
            case 804:
                // Pause menu: up and down cycle items 1 to 3 every third tick; the left soft key
                // resumes play (state 20), toggles music, or leaves for menu 110 through state
                // 900.
                if (delay > 0) {
                    delay -= 99999;
                    break;
                }
                delay = 100000;
                if (keyCode == 1 || keyCode == -1) {
                    if (pauseSelection == 1) {
                        pauseSelection = 3;
                    } else {
                        pauseSelection--;
                    }
                    keyCode = 0;
                }
                if (keyCode == 2 || keyCode == -2) {
                    if (pauseSelection == 3) {
                        pauseSelection = 1;
                    } else {
                        pauseSelection++;
                    }
                    keyCode = 0;
                }
                if (keyCode == -6 && pauseMenu != 0) {
                    if (pauseSelection == 1) {
                        pauseMenu = 0;
                        state = 20;
                        keyCode = 0;
                    }
                    if (pauseSelection == 2) {
                        musicOn = !musicOn;
                    }
                    if (pauseSelection == 3) {
                        screen = 0;
                        state = 900;
                    }
                    keyCode = 0;
                }
                break;
            case 900:
                // Leaving a game resets the pause menu and shows menu 110.
                pauseSelection = 1;
                state = 110;
                screen = 110;
                pauseMenu = 0;
                break;
            case 901:
                midlet.quit();
                break;
            default:
                break;
        }
        // serviceRepaints waits until paint has run, so paint sees this tick's state and finishes
        // the frame in screenBuffer before the next tick.
        repaint();
        serviceRepaints();
    }

    /**
     * Fills buffer cell (column, row) with the matching 16 × 16 piece of the repeating background,
     * wrapped by the camera tile: with a 64-pixel-wide background (4 tiles) and cameraTileX 5,
     * column 2 takes source column 7 % 4 = 3.
     */
    public void drawBackgroundTile(int column, int row) {
        int tilesAcross = backgroundImage.getWidth() / 16;
        int tilesDown = backgroundImage.getHeight() / 16;
        int sourceColumn = (cameraTileX + column) % tilesAcross;
        int sourceRow = (cameraTileY + row) % tilesDown;
        tileGraphics.setClip(column * 16, row * 16, 16, 16);
        tileGraphics.drawImage(backgroundImage, column * 16 - sourceColumn * 16, row * 16 - sourceRow * 16, 20);
    }

    /**
     * Keeps the tile buffer in step with the camera tile. 0 redraws all 12 × 14 cells. 6 and 8
     * move the image 16 pixels left or up in one self-draw and redraw the new last column or row.
     * 4 and 2 move it right or down strip by strip from the far end, so each 16-pixel strip copies
     * its neighbour before that neighbour is overwritten, then redraw the first column or row.
     */
    public void scrollTileBuffer(int direction) {
        tileGraphics.setColor(7719423);
        int fromColumn = 0;
        int toColumn = 0;
        int fromRow = 0;
        int toRow = 0;
        if (direction == 0) {
            fromColumn = 0;
            toColumn = 12;
            fromRow = 0;
            toRow = 14;
            // A full redraw also records the camera tile, so a later scrollCamera does not shift
            // the fresh buffer again.
            lastCameraTileX = cameraTileX;
            lastCameraTileY = cameraTileY;
        }
        if (direction == 2) {
            fromColumn = 0;
            toColumn = 12;
            fromRow = 0;
            toRow = 1;
            loopIndex = screenHeight;
            while (loopIndex > 0) {
                tileGraphics.setClip(0, loopIndex, 192, 16);
                tileGraphics.drawImage(tileBuffer, 0, 16, 20);
                loopIndex -= 16;
            }
        }
        if (direction == 8) {
            fromColumn = 0;
            toColumn = 12;
            fromRow = 13;
            toRow = 14;
            tileGraphics.drawImage(tileBuffer, 0, -16, 20);
        }
        if (direction == 4) {
            fromColumn = 0;
            toColumn = 1;
            fromRow = 0;
            toRow = 14;
            loopIndex = screenWidth;
            while (loopIndex > 0) {
                tileGraphics.setClip(loopIndex, 0, 16, 224);
                tileGraphics.drawImage(tileBuffer, 16, 0, 20);
                loopIndex -= 16;
            }
        }
        if (direction == 6) {
            fromColumn = 11;
            toColumn = 12;
            fromRow = 0;
            toRow = 14;
            tileGraphics.drawImage(tileBuffer, -16, 0, 20);
        }
        drawMapRegion(fromColumn, toColumn, fromRow, toRow);
        tileGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
    }

    /**
     * Redraws buffer cells from (fromColumn, fromRow) up to but not including (toColumn, toRow):
     * each gets its background piece and then the map tile of the matching map cell. Map rows are
     * read only for world rows 0 to 12, and other rows show background only. An index past the
     * arrays stops the loop and prints the failing cell.
     */
    public void drawMapRegion(int fromColumn, int toColumn, int fromRow, int toRow) {
        int firstColumn = cameraTileX;
        int firstRow = cameraTileY;
        int column = 0;
        int row = 0;
        try {
            for (row = fromRow; row < toRow; row++) {
                for (column = fromColumn; column < toColumn; column++) {
                    drawBackgroundTile(column, row);
                    tileGraphics.setClip(column * 16, row * 16, 16, 16);
                    if (row + firstRow >= 0 && row + firstRow < 13) {
                        byte tile = mapTiles[(row + firstRow) * mapWidth + column + firstColumn];
                        // Tile 0 leaves the background showing. A positive tile n is column n - 1
                        // of tileset row 0; a negative byte uses row 1 at column tilesetColumns -
                        // (tile + 128), e.g. with 10 columns tile -120 gives column 2.
                        if (tile != 0) {
                            // Negative tiles come from the second tileset row
                            if (tile < 0) {
                                int source = tilesetColumns - (tile + 256 - 128);
                                tileGraphics.drawImage(tilesetImage, column * 16 - source * 16, row * 16 - 16, 20);
                            } else {
                                int source = tile - 1;
                                tileGraphics.drawImage(tilesetImage, column * 16 - source * 16, row * 16, 20);
                            }
                        }
                    } else {
                        tileGraphics.drawImage(backgroundImage, column * 16, row * 16, 20);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ERR=" + e + "ix=" + column + " iy=" + row);
        }
        tileGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
    }

    /**
     * Draws visible slots 0 to spriteCount in slot order, so higher slots land on top. World
     * sprites ([6] = 0) are placed at x - cameraX / 1000 in effect and skipped unless they start
     * no more than 32 pixels before the left or top edge and end within 208 by 240. Screen sprites
     * are drawn at their own coordinates less 5 and 7; a visible slot 0 draws splashLogo instead
     * and sleeps 500 ms, which also holds up the tick waiting in serviceRepaints.
     */
    public void paintSprites(DirectGraphics graphics) {
        if (introStage == 1) {
            introStage++;
        }
        loopIndex = 0;
        // Only slots 0 to spriteCount, the highest slot in use, are visited.
        while (loopIndex < spriteCount + 1) {
            if (sprites[loopIndex][0] == 1) {
                if (sprites[loopIndex][6] == 0) {
                    int drawX = sprites[loopIndex][2] - cameraTileX * 16 + scrollOffsetX;
                    int drawY = sprites[loopIndex][3] - cameraTileY * 16 + scrollOffsetY;
                    if (drawX >= -32 && drawX + getSpriteWidth(loopIndex) <= 208 && drawY >= -32
                            && drawY + getSpriteHeight(loopIndex) <= 240) {
                        graphics.drawImage(images[sprites[loopIndex][1]], drawX, drawY, sprites[loopIndex][4], sprites[loopIndex][5]);
                    }
                } else {
                    if (loopIndex == 0) {
                        graphics.drawImage(splashLogo, 24, 40, 0, 0);
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {}
                    }
                    if (introStage == 2) {
                        if (loopIndex == 0) {
                            graphics.drawImage(images[sprites[loopIndex][1]], 0, 0, sprites[loopIndex][4], sprites[loopIndex][5]);
                        }
                        introStage++;
                        try {
                            Thread.sleep(255L);
                        } catch (Exception e) {}
                    }
                    if (loopIndex > 0) {
                        graphics.drawImage(images[sprites[loopIndex][1]], sprites[loopIndex][2] - 5, sprites[loopIndex][3] - 7,
                                sprites[loopIndex][4], sprites[loopIndex][5]);
                        introFrames++;
                    }
                }
            }
            loopIndex++;
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws digits, capitals, '.', 'c' and 'd' from the bitmap font; align 0 left, 1 right, 3 centred
    public void drawText(Graphics graphics, String text, int x, int y, int align) {
        // The caller's clip is saved and restored because each glyph is drawn by clipping to one
        // cell and shifting the whole font strip so that glyph lands in it.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        // Centring moves x left by half the text width and then draws left-aligned, e.g. "1234"
        // centred at 88 starts at 72.
        if (align == 3) {
            x -= text.length() * fontWidth / 2;
            align = 0;
        }
        if (align == 0) {
            loopIndex = 0;
            while (loopIndex < text.length()) {
                int glyph = text.charAt(loopIndex);
                // Glyph cells: '0'-'9' are 0-9, 'A'-'Z' 10-35, '.' 36, 'c' and 'd' 37 and 38; any
                // other character takes a cell's width but draws nothing.
                if (glyph == 46) {
                    glyph = 36;
                    graphics.setClip(x + loopIndex * fontWidth, y, fontWidth, fontHeight);
                    graphics.drawImage(fontImage, x + loopIndex * fontWidth - fontWidth * glyph, y, 20);
                }
                if (glyph == 99 || glyph == 100) {
                    glyph -= 62;
                    graphics.setClip(x + loopIndex * fontWidth, y, fontWidth, fontHeight);
                    graphics.drawImage(fontImage, x + loopIndex * fontWidth - fontWidth * glyph, y, 20);
                }
                if (glyph > 47 && glyph < 58) {
                    glyph -= 48;
                    graphics.setClip(x + loopIndex * fontWidth, y, fontWidth, fontHeight);
                    graphics.drawImage(fontImage, x + loopIndex * fontWidth - fontWidth * glyph, y, 20);
                } else if (glyph > 64 && glyph < 91) {
                    glyph -= 55;
                    graphics.setClip(x + loopIndex * fontWidth, y, fontWidth, fontHeight);
                    graphics.drawImage(fontImage, x + loopIndex * fontWidth - fontWidth * glyph, y, 20);
                }
                loopIndex++;
            }
        }
        // Right alignment walks the text backwards from x, so x is the left edge of the last
        // character's cell.
        if (align == 1) {
            int position = 0;
            loopIndex = text.length() - 1;
            while (loopIndex > -1) {
                int glyph = text.charAt(loopIndex);
                if (glyph == 46) {
                    glyph = 36;
                    graphics.setClip(x - position * fontWidth, y, fontWidth, fontHeight);
                    graphics.drawImage(fontImage, x - position * fontWidth - fontWidth * glyph, y, 20);
                }
                if (glyph == 99 || glyph == 100) {
                    glyph -= 62;
                    graphics.setClip(x - position * fontWidth, y, fontWidth, fontHeight);
                    graphics.drawImage(fontImage, x - position * fontWidth - fontWidth * glyph, y, 20);
                }
                if (glyph > 47 && glyph < 58) {
                    glyph -= 48;
                    graphics.setClip(x - position * fontWidth, y, fontWidth, fontHeight);
                    graphics.drawImage(fontImage, x - position * fontWidth - fontWidth * glyph, y, 20);
                } else if (glyph > 64 && glyph < 91) {
                    glyph -= 55;
                    graphics.setClip(x - position * fontWidth, y, fontWidth, fontHeight);
                    graphics.drawImage(fontImage, x - position * fontWidth - fontWidth * glyph, y, 20);
                }
                position++;
                loopIndex--;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Runs only when not jumping or dying: drops the player pixel by pixel, at most fallSteps
     * pixels, stopping above a solid, ice or wall cell 25 pixels below. Landing on any cell but
     * tileNoCheckpoint saves the checkpoint and resets falling and fallSteps; since this runs
     * every tick on the ground, the checkpoint follows the player while standing.
     */
    public void applyGravity() {
        if (jumping == 0 && dyingTimer == 0 && controlLock == -1) {
            falling = 1;
            for (int step = 0; step < fallSteps; step++) {
                if (getTileType(playerX / 1000, playerY / 1000 + 25) != tileSolid && getTileType(playerX / 1000, playerY / 1000 + 25) != 89
                        && getTileType(playerX / 1000, playerY / 1000 + 25) != tileWall) {
                    playerY += 1000;
                    scrollCamera(8, 1000);
                    setSpriteImage(playerSprite, 10);
                    if (facing == 1) {
                        setSpriteTransform(playerSprite, DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        setSpriteTransform(playerSprite, 0);
                    }
                } else {
                    step = fallSteps;
                    if (controlLock == -1 && getTileType(playerX / 1000 + 10, playerY / 1000 + 10) != tileNoCheckpoint) {
                        saveCheckpoint();
                        falling = 0;
                        fallSteps = 4;
                    }
                }
            }
            fallSteps++;
            return;
        }
        falling = 0;
    }

    public int getImageHeight(int image) {
        return images[image].getHeight();
    }

    public int getImageWidth(int image) {
        return images[image].getWidth();
    }

    public int getSpriteState(int sprite) {
        return sprites[sprite][0];
    }

    /**
     * Loads records 1 to 6 into ranks 0 to 5; a missing or unreadable record leaves that rank as
     * it was.
     */
    public void readHighScores() {
        for (int recordId = 1; recordId < 7; recordId++) {
            try {
                byte[] record = scoreStore.getRecord(recordId);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
                highScoreNames[recordId - 1] = input.readUTF();
                highScores[recordId - 1] = input.readInt();
                input.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Returns the type of the map cell holding pixel (x, y): 0 for any x or y at or below 0 or
     * past the arrays, and tileWall for types 124 to 126.
     */
    public int getTileType(int x, int y) {
        try {
            if (y <= 0 || x <= 0) {
                return 0;
            }
            byte type = mapTypes[y / 16 * mapWidth + x / 16];
            // Types 124-126 behave like walls
            if (type >= 124 && type <= 126) {
                type = tileWall;
            }
            return type;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets up level index: loads its tileset and map when they differ from the loaded ones, sets
     * the clock, reloads images 18 to 36, then scans the types to place the thieves (87, 88),
     * snowballs (91), the player start, presents (85), doors (90, counted in housesLeft) and
     * icicles (96). Fixed sprites are added after the map ones, and the camera is centred on the
     * player and clamped to the map.
     */
    public void startLevel(int index) {
        if (levelTable[index][0] != loadedLevelId) {
            loadedLevelId = levelTable[index][0];
            int tileset = loadedLevelId / 100;
            // E.g. id 204 gives tileset 2 and map 4.
            int map = loadedLevelId - tileset * 100;
            loadTileset("icons" + tileset + ".png");
            loadLevel("level" + map + ".NOK");
            levelLoaded();
        }
        // E.g. a 100-tile-wide map on level 2 gets 100 + 10 - 10 = 100.
        timeLeft = mapWidth + 10 - level * 5;
        loadBackground(levelTable[index][1]);
        loopIndex = 18;
        while (loopIndex < 37) {
            images[loopIndex] = null;
            loopIndex++;
        }
        System.gc();
        try {
            images[32] = Image.createImage("/ice1.png");
            images[33] = Image.createImage("/ice2.png");
            images[34] = Image.createImage("/ice3.png");
            images[35] = Image.createImage("/sign.png");
            images[18] = Image.createImage("/jmsnow.png");
        } catch (IOException e) {
            System.err.println("ERROR: GFX LOADING " + e);
        }
        for (int row = 0; row < mapHeight; row++) {
            for (int column = 0; column < mapWidth; column++) {
                if (mapTypes[row * mapWidth + column] == 87) {
                    if (images[20] == null) {
                        try {
                            images[20] = Image.createImage("/j0.png");
                            images[21] = Image.createImage("/j1.png");
                            images[22] = Image.createImage("/j2.png");
                            images[23] = Image.createImage("/j3.png");
                            images[24] = Image.createImage("/j4.png");
                        } catch (Exception e) {}
                    }
                    // The thief's real position goes in [8] and [9] in thousandths, 9 pixels above
                    // its cell; updateSprites copies it to the sprite each tick. On level 0 Nannan
                    // stays hidden until tutorialDone is set.
                    nannanSprite = addSprite(20, 0, 0, 17, 0, 0, 500, column * 16000, row * 16000 - 9000, 0);
                    if (tutorialDone > 0 || level > 0) {
                        showSprite(nannanSprite);
                    }
                }
                if (mapTypes[row * mapWidth + column] == 88) {
                    if (images[26] == null) {
                        try {
                            images[26] = Image.createImage("/m0.png");
                            images[27] = Image.createImage("/m1.png");
                            images[28] = Image.createImage("/m2.png");
                            images[29] = Image.createImage("/m3.png");
                            images[30] = Image.createImage("/m4.png");
                        } catch (Exception e) {}
                    }
                    ahuaSprite = addSprite(26, 0, 0, 17, 0, 0, 500, column * 16000, row * 16000 - 9000, 0);
                    showSprite(ahuaSprite);
                }
                if (mapTypes[row * mapWidth + column] == 91) {
                    if (images[19] == null) {
                        try {
                            images[19] = Image.createImage("/bigball.png");
                        } catch (Exception e) {}
                    }
                    // Snowball: [9] is y in thousandths 5 pixels above its cell, [10] a fall of 4,
                    // and it starts rolling left (801).
                    showSprite(addSprite(19, column * 16, 0, 17, 0, 0, 801, 0, row * 16000 - 5000, 4));
                }
                if (mapTypes[row * mapWidth + column] == tilePlayerStart) {
                    // The player starts 8 pixels above the top of the start cell.
                    playerX = column * 16000;
                    playerY = row * 16000;
                    playerY -= 8000;
                }
                if (mapTypes[row * mapWidth + column] == 85) {
                    showSprite(addSprite(17, column * 16 + 8, row * 16 + 12, 3, 0, 0, 40, 0, 0, 0));
                    presentCount++;
                }
                if (mapTypes[row * mapWidth + column] == 90) {
                    housesLeft++;
                }
                if (mapTypes[row * mapWidth + column] == 96) {
                    if (images[36] == null) {
                        try {
                            images[36] = Image.createImage("/icetap.png");
                        } catch (Exception e) {}
                    }
                    showSprite(addSprite(36, column * 16 + 8, row * 16 + 8, 3, 0, 0, 900, 0, 0, 0));
                }
            }
        }
        // Added after the map scan and one after another, so the three shot slots and the four ice
        // slots are consecutive, which tick's shot and ice loops rely on.
        playerSprite = addSprite(6, 0, 0, 17, 0, 0, 0, 0, 0, 0);
        playerShot = addSprite(15, 0, 0, 3, 0, 0, 10, 0, 0, 1);
        nannanShot = addSprite(15, 0, 0, 3, 0, 0, 10, 0, 0, 2);
        ahuaShot = addSprite(15, 0, 0, 3, 0, 0, 10, 0, 0, 3);
        iceSprite = addSprite(32, 0, 0, 3, 0, 0, 600, 0, 0, 0);
        addSprite(32, 0, 0, 3, 0, 0, 600, 0, 0, 0);
        addSprite(32, 0, 0, 3, 0, 0, 600, 0, 0, 0);
        addSprite(32, 0, 0, 3, 0, 0, 600, 0, 0, 0);
        explosionSprite = addSprite(3, 0, 0, 3, 0, 0, 0, 0, 0, 0);
        // The camera starts with the player in the middle of the screen and is then clamped; the
        // right and bottom clamps leave 10 extra pixels, e.g. a 100-tile map gives cameraX (1600 -
        // 176 - 10) × 1000 = 1414000.
        cameraX = playerX - screenWidth / 2 * 1000;
        cameraY = playerY - screenHeight / 2 * 1000;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > mapWidth * 16000 - screenWidth * 1000) {
            cameraX = (mapWidth * 16 - screenWidth - 10) * 1000;
        }
        if (cameraY > mapHeight * 16000 - screenHeight * 1000) {
            cameraY = (mapHeight * 16 - screenHeight - 10) * 1000;
        }
        // scrollCamera(0, 0) only derives cameraTileX/Y and the offsets; the caller redraws the
        // buffer with scrollTileBuffer(0).
        scrollCamera(0, 0);
    }

    public int getSpriteImage(int sprite) {
        return sprites[sprite][1];
    }

    public int getSpriteHeight(int sprite) {
        return images[getSpriteImage(sprite)].getHeight();
    }

    public int getSpriteTransform(int sprite) {
        return sprites[sprite][5];
    }

    public int getSpriteWidth(int sprite) {
        return images[getSpriteImage(sprite)].getWidth();
    }

    public int getSpriteX(int sprite) {
        return sprites[sprite][2];
    }

    public int getSpriteY(int sprite) {
        return sprites[sprite][3];
    }

    /**
     * When the canvas is hidden during play, music stops and the pause menu opens; showNotify does
     * the same on return, so play resumes only when the player chooses it.
     */
    public void hideNotify() {
        if (state == 20) {
            try {
                stopMusic();
            } catch (Exception e) {}
            state = 804;
            pauseMenu = 1;
            keyCode = 0;
        }
    }

    public void hideSprite(int sprite) {
        sprites[sprite][0] = 0;
    }

    public void updateJump() {
        // While jumping: speed rises 500 a tick until 5000 + 2000 × jumpBoost, which ends the jump
        // and hands over to applyGravity. Rising moves whole pixels with no ceiling test; falling
        // moves pixel by pixel and lands on solid, ice or wall 25 pixels below, but only when
        // alive and jumpBoost is 0. While dying the player also drifts one pixel left a tick.
        if (jumping == 1 && controlLock == -1) {
            if (dyingTimer > 0) {
                playerX -= 1000;
                scrollCamera(4, 1000);
            }
            if (playerVelocityY < 5000 + jumpBoost * 2000) {
                playerVelocityY += 500;
            } else {
                jumping = 0;
                jumpBoost = 0;
            }
            if (playerVelocityY < 0) {
                for (int step = 0; step < playerVelocityY * -1 / 1000; step++) {
                    playerY -= 1000;
                }
            } else {
                for (int step = 0; step < playerVelocityY / 1000; step++) {
                    playerY += 1000;
                    if (dyingTimer == 0 && jumpBoost == 0 && (getTileType(playerX / 1000, playerY / 1000 + 25) == tileSolid
                            || playerVelocityY > 0 && getTileType(playerX / 1000, playerY / 1000 + 25) == 89
                            || getTileType(playerX / 1000, playerY / 1000 + 25) == tileWall)) {
                        jumping = 0;
                        step = playerVelocityY / 1000;
                    }
                }
            }
            if (playerVelocityY < 0) {
                scrollCamera(2, playerVelocityY * -1);
            } else {
                scrollCamera(8, playerVelocityY);
            }
            if (dyingTimer == 0) {
                setSpriteImage(playerSprite, 10);
                if (facing == 1) {
                    setSpriteTransform(playerSprite, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    setSpriteTransform(playerSprite, 0);
                }
            }
        } else {
            jumping = 0;
        }
    }

    /**
     * Only the last key is kept; tick and paint read it and set it back to 0. getGameAction maps
     * the key to UP, DOWN, LEFT, RIGHT or FIRE where the device has one.
     */
    protected void keyPressed(int code) {
        gameAction = getGameAction(code);
        keyCode = code;
    }

    /**
     * Any release clears both, even when another key is still down.
     */
    protected void keyReleased(int code) {
        gameAction = 0;
        keyCode = 0;
    }

    /**
     * Frees the slot for addSprite, unlike hideSprite, which keeps the slot taken.
     */
    public void removeSprite(int sprite) {
        sprites[sprite][0] = -1;
        sprites[sprite][1] = 0;
        sprites[sprite][2] = 0;
        sprites[sprite][3] = 0;
        sprites[sprite][4] = 0;
        sprites[sprite][5] = 0;
        sprites[sprite][6] = 0;
        sprites[sprite][7] = 0;
        sprites[sprite][8] = 0;
        sprites[sprite][9] = 0;
        sprites[sprite][10] = 0;
    }

    public void setup() {
        loadHighScores();
    }

    /**
     * Moves the six flakes down 1, 2 or 3 pixels a tick by image and sideways against camera
     * motion: a camera move of 6000 gives a drift of 4, so a small flake shifts 4 and a large one
     * 12 pixels. Flakes wrap at the sides and restart at a random point above the screen once past
     * the bottom.
     */
    public void updateSnow() {
        int drift = 0;
        if (cameraX != lastCameraX) {
            drift = (cameraX - lastCameraX) / 1500;
            lastCameraX = cameraX;
        }
        for (int flake = 0; flake < 6; flake++) {
            int sprite = snowflakeSprites[flake];
            showSprite(sprite);
            // Bigger flakes fall and drift faster
            if (sprites[sprite][1] == 14) {
                setSpritePos(sprite, getSpriteX(sprite) + drift * -3, getSpriteY(sprite) + 3);
            }
            if (sprites[sprite][1] == 13) {
                setSpritePos(sprite, getSpriteX(sprite) + drift * -2, getSpriteY(sprite) + 2);
            }
            if (sprites[sprite][1] == 12) {
                setSpritePos(sprite, getSpriteX(sprite) + drift * -1, getSpriteY(sprite) + 1);
            }
            if (getSpriteX(sprite) < -10) {
                setSpritePos(sprite, screenWidth, getSpriteY(sprite));
            }
            if (getSpriteX(sprite) > screenWidth + 10) {
                setSpritePos(sprite, 0, getSpriteY(sprite));
            }
            if (getSpriteY(sprite) > screenHeight + 10) {
                setSpritePos(sprite, (random.nextInt() >>> 1) % screenWidth, (random.nextInt() >>> 1) % screenHeight * -1);
            }
        }
    }

    /**
     * Moves the dropped present along its arc: speed rises 250 a tick from -4000, so it climbs and
     * then falls, and after 34 ticks, when it reaches 4500, it stops for good about 12 pixels
     * below its start. It also drifts one pixel a tick toward the half of the map the camera is
     * not in.
     */
    public void updateDroppedPresent() {
        int direction;
        if (cameraTileX < mapWidth / 2) {
            direction = 1;
        } else {
            direction = -1;
        }
        if (presentDropping == 1) {
            loopIndex = 0;
            while (loopIndex < 1) {
                if (presentDropSpeed < 4500) {
                    presentDropSpeed += 250;
                    presentDropY += presentDropSpeed;
                    setSpritePos(droppedPresentSprite, getSpriteX(droppedPresentSprite) + direction, presentDropY / 1000);
                } else {
                    loopIndex = 2;
                }
                loopIndex++;
            }
            return;
        }
    }

    /**
     * Completes the frame tick began: sprites over the tile buffer, then the pause box, the
     * overlay for screen, the curtain and level-end handling, then copies screenBuffer to the
     * display. Some game rules live here too: dismissing messages, starting the level end, moving
     * to the next level, restarting music and opening the pause menu.
     */
    public void paint(Graphics graphics) {
        paintSprites(screenDirect);
        if (blinkTimer > 0) {
            blinkTimer--;
        } else {
            blinkTimer = 3;
            if (blinkOn == 0) {
                blinkOn = 1;
            } else {
                blinkOn = 0;
            }
        }
        // Drawn every paint while paused, and stops the music each time, so resuming in state 20
        // makes a new player.
        if (pauseMenu == 1) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth, 220);
            stopMusic();
            screenGraphics.setColor(23, 32, 251);
            screenGraphics.fillRoundRect(42, 60, 90, 63, 10, 10);
            screenGraphics.setColor(16767534);
            screenGraphics.drawRoundRect(42, 60, 90, 63, 10, 10);
            screenGraphics.setColor(16767534);
            screenGraphics.fillRoundRect(43, 42 + pauseSelection * 20, 89, 20, 10, 10);
            screenGraphics.setColor(23, 32, 251);
            screenGraphics.fillRoundRect(0, 188, 35, 19, 5, 5);
            screenGraphics.setColor(16767534);
            screenGraphics.drawRoundRect(0, 188, 35, 19, 5, 5);
            screenGraphics.drawString("\u786e\u5b9a", 2, 190, 0);
            screenGraphics.setColor(16767534);
            screenGraphics.drawString("\u8fd4\u56de\u6e38\u620f", 55, 64, 0);
            if (musicOn) {
                screenGraphics.drawString("\u97f3\u4e50\uff1a\u5f00", 55, 84, 0);
            }
            if (!musicOn) {
                screenGraphics.drawString("\u97f3\u4e50\uff1a\u5173", 55, 84, 0);
            }
            screenGraphics.drawString("\u9000\u51fa\u6e38\u620f", 55, 104, 0);
            if (pauseSelection == 1) {
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.drawString("\u8fd4\u56de\u6e38\u620f", 55, 64, 0);
            }
            if (pauseSelection == 2) {
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(0, 188, 35, 19, 5, 5);
                screenGraphics.setColor(16767534);
                screenGraphics.drawRoundRect(0, 188, 35, 19, 5, 5);
                screenGraphics.drawString("\u4fee\u6539", 2, 190, 0);
                screenGraphics.setColor(23, 32, 251);
                if (musicOn) {
                    screenGraphics.drawString("\u97f3\u4e50\uff1a\u5f00", 55, 84, 0);
                }
                if (!musicOn) {
                    screenGraphics.drawString("\u97f3\u4e50\uff1a\u5173", 55, 84, 0);
                }
            }
            if (pauseSelection == 3) {
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.drawString("\u9000\u51fa\u6e38\u620f", 55, 104, 0);
            }
        }
        switch (screen) {
            case 10:
                if (introFrames > 386) {
                    screenGraphics.setColor(23, 32, 251);
                    screenGraphics.fillRoundRect(42, 90, 90, 103, 10, 10);
                    screenGraphics.setColor(16767534);
                    screenGraphics.drawRoundRect(42, 90, 90, 103, 10, 10);
                    screenGraphics.setColor(16767534);
                    // The highlight bar sits at 72 + 20 × menuSelection, so selections 1 to 5 line
                    // up with the item rows drawn at 94 to 174.
                    screenGraphics.fillRoundRect(43, 72 + menuSelection * 20, 89, 20, 10, 10);
                    screenGraphics.setColor(16767534);
                    screenGraphics.drawString("\u5f00\u59cb\u6e38\u620f", 55, 94, 0);
                    screenGraphics.drawString("\u8bbe\u7f6e\u6e38\u620f", 55, 114, 0);
                    screenGraphics.drawString("\u6e38\u620f\u5e2e\u52a9", 55, 134, 0);
                    screenGraphics.drawString("\u6e38\u620f\u5173\u4e8e", 55, 154, 0);
                    screenGraphics.drawString("\u9000\u51fa\u6e38\u620f", 55, 174, 0);
                    screenGraphics.setColor(23, 32, 251);
                    screenGraphics.fillRoundRect(0, 188, 35, 19, 5, 5);
                    screenGraphics.setColor(16767534);
                    screenGraphics.drawRoundRect(0, 188, 35, 19, 5, 5);
                    screenGraphics.drawString("\u786e\u5b9a", 2, 190, 0);
                    if (menuSelection == 1) {
                        screenGraphics.setColor(23, 32, 251);
                        screenGraphics.drawString("\u5f00\u59cb\u6e38\u620f", 55, 94, 0);
                    }
                    if (menuSelection == 2) {
                        screenGraphics.setColor(23, 32, 251);
                        screenGraphics.drawString("\u8bbe\u7f6e\u6e38\u620f", 55, 114, 0);
                    }
                    if (menuSelection == 3) {
                        screenGraphics.setColor(23, 32, 251);
                        screenGraphics.drawString("\u6e38\u620f\u5e2e\u52a9", 55, 134, 0);
                    }
                    if (menuSelection == 4) {
                        screenGraphics.setColor(23, 32, 251);
                        screenGraphics.drawString("\u6e38\u620f\u5173\u4e8e", 55, 154, 0);
                    }
                    if (menuSelection == 5) {
                        screenGraphics.setColor(23, 32, 251);
                        screenGraphics.drawString("\u9000\u51fa\u6e38\u620f", 55, 174, 0);
                    }
                }
                break;
            case 13:
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                // level is 10 only after the last level is cleared, which picks the other title.
                if (level != 10) {
                    screenGraphics.setColor(16767534);
                    screenGraphics.drawString("\u6e38 \u620f \u7ed3 \u675f", 48, 40, 0);
                } else {
                    screenGraphics.setColor(16767534);
                    screenGraphics.drawString("\u606d \u559c \u4f60\uff01", 48, 40, 0);
                }
                if (score > 0) {
                    screenGraphics.setColor(16767534);
                    screenGraphics.drawString("\u4f60\u7684\u5f97\u5206\u662f", 48, 90, 0);
                    drawText(screenGraphics, "" + score, 88, 115, 3);
                }
                screenGraphics.setColor(16767534);
                screenGraphics.drawString("\u8bf7\u6309\u4efb\u610f\u952e", 48, 170, 0);
                break;
            case 14:
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
                screenGraphics.setColor(16766976);
                screenGraphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
                for (int line = 0; line <= 5; line++) {
                    screenGraphics.drawString(winText[line], 30, 15 + line * 19, 0);
                }
                screenGraphics.drawString(PRESS_CENTER_KEY, 50, 143, 0);
                break;
            case 20:
                if (pauseMenu == 0) {
                    if (musicOn && musicPlayer == null) {
                        System.out.println("com back  !");
                        playMusic();
                    }
                    // Once every door has a present, the curtain closes and levelBannerTimer
                    // starts at 90; the check after this switch moves on when the curtain is shut.
                    if (housesLeft == 0 && levelBannerTimer == 0) {
                        levelBannerTimer = 90;
                        curtainHeight = 0;
                        curtainMode = 1;
                    }
                    if (noPresentTimer > 0) {
                        noPresentTimer--;
                        screenGraphics.setColor(0, 0, 0);
                        screenGraphics.drawString("\u4f60\u8eab\u4e0a\u6ca1\u6709\u7eb8\u5e01", screenWidth / 2 - 50, 60, 0);
                    }
                    // The banner shows level + 1 while the timer counts up from -40 to 0.
                    if (levelBannerTimer < 0) {
                        screenGraphics.setColor(23, 32, 251);
                        screenGraphics.fillRoundRect(50, 90, screenWidth - 100, screenHeight - 180, 10, 10);
                        screenGraphics.setColor(16766976);
                        screenGraphics.drawRoundRect(50, 90, screenWidth - 100, screenHeight - 180, 10, 10);
                        levelBannerTimer++;
                        drawText(screenGraphics, "" + (level + 1), screenWidth / 2, 100, 3);
                        screenGraphics.drawString("\u7b2c", screenWidth / 2 - 25, 95, 0);
                        screenGraphics.drawString("\u5173", screenWidth / 2 + 8, 95, 0);
                    }
                    if (timeLeft < 10 && blinkOn == 1) {
                        screenGraphics.setColor(0, 0, 0);
                        screenGraphics.drawString("\u65f6\u95f4\u8981\u5230\u5566", screenWidth / 2 - 40, 80, 0);
                    }
                    drawText(screenGraphics, "" + score, 165, 3, 1);
                    screenGraphics.drawImage(images[2], 1, 2, 20);
                    drawText(screenGraphics, "" + lives, 20, 3, 0);
                    screenGraphics.drawImage(images[16], screenWidth / 2 - 31, 2, 20);
                    drawText(screenGraphics, "" + timeLeft, screenWidth / 2 - 10, 3, 0);
                    screenGraphics.drawImage(images[17], 1, screenHeight - images[17].getHeight() - 1, 20);
                    drawText(screenGraphics, "" + presentsCarried, 20, screenHeight - 13, 1);
                    if (popupTimer > 0 && popupPoints > 0) {
                        popupTimer--;
                        popupY -= 1500;
                        drawText(screenGraphics, "" + popupPoints, popupX / 1000, popupY / 1000, 0);
                    }
                    if (messageId > 0) {
                        screenGraphics.setColor(23, 32, 251);
                        screenGraphics.fillRoundRect(2, 2, screenWidth - 4, 124, 10, 10);
                        screenGraphics.setColor(16766976);
                        screenGraphics.drawRoundRect(2, 2, screenWidth - 4, 124, 10, 10);
                        // Cleared each paint so only message 50 can chain to another.
                        nextMessage = 0;
                        switch (messageId) {
                            case 11:
                                screenGraphics.drawImage(images[17], screenWidth / 2, 16, 3);
                                for (int line = 0; line <= 3; line++) {
                                    screenGraphics.drawString(presentHelpText[line], 30, 25 + line * 16, 0);
                                }
                                screenGraphics.drawString(PRESS_CENTER_KEY, 50, 105, 0);
                                break;
                            case 12:
                                screenGraphics.drawImage(images[17], screenWidth / 2, 16, 3);
                                for (int line = 0; line <= 3; line++) {
                                    screenGraphics.drawString(houseHelpText[line], 30, 25 + line * 16, 0);
                                }
                                screenGraphics.drawString(PRESS_CENTER_KEY, 50, 105, 0);
                                break;
                            case 13:
                                for (int line = 0; line <= 3; line++) {
                                    screenGraphics.drawString(stairsHelpText[line], 30, 15 + line * 19, 0);
                                }
                                screenGraphics.drawString(PRESS_CENTER_KEY, 50, 105, 0);
                                break;
                            case 14:
                                for (int line = 0; line <= 3; line++) {
                                    screenGraphics.drawString(throwHelpText[line], 30, 15 + line * 19, 0);
                                }
                                screenGraphics.drawString(PRESS_CENTER_KEY, 50, 105, 0);
                                // Showing message 14 sets tutorialDone and reveals Nannan in a
                                // falling frame facing left.
                                tutorialDone = 1;
                                setSpriteImage(nannanSprite, 24);
                                setSpriteTransform(nannanSprite, DirectGraphics.FLIP_HORIZONTAL);
                                showSprite(nannanSprite);
                                break;
                            case 50:
                                for (int line = 0; line <= 3; line++) {
                                    screenGraphics.drawString(findAllText[line], 30, 15 + line * 19, 0);
                                }
                                screenGraphics.drawString(PRESS_CENTER_KEY, 50, 105, 0);
                                nextMessage = 51;
                                break;
                            case 51:
                                for (int line = 0; line <= 4; line++) {
                                    screenGraphics.drawString(thievesText[line], 30, 15 + line * 16, 0);
                                }
                                screenGraphics.drawString(PRESS_CENTER_KEY, 50, 105, 0);
                                break;
                            case 100:
                                {
                                    String thief = "";
                                    if (nannanStole == 1) {
                                        screenGraphics.drawImage(images[20], screenWidth / 2, 16, 3);
                                        thief = "\u56e1\u56e1";
                                    }
                                    if (ahuaStole == 1) {
                                        thief = "\u963f\u534e";
                                        screenGraphics.drawImage(images[26], screenWidth / 2, 16, 3);
                                    }
                                    screenGraphics.setColor(16767534);
                                    screenGraphics.drawString(thief + "\u5df2\u7ecf\u5077\u4e86\u4e00", 30, 30, 0);
                                    screenGraphics.drawString("\u645e\u7eb8\u5e01\uff0c\u53bb\u627e\u5230", 30, 47, 0);
                                    screenGraphics.drawString("\u4ed6\u5e76\u4e14\u628a\u7eb8\u5e01\u62a2", 30, 64, 0);
                                    screenGraphics.drawString("\u56de\u6765", 30, 81, 0);
                                    screenGraphics.drawString(PRESS_CENTER_KEY, 50, 105, 0);
                                    break;
                                }
                            default:
                                break;
                        }
                        // FIRE or 5 dismisses the message, and a shut curtain clears it too; a
                        // chained message (51 after 50) takes its place. The theft flags are
                        // cleared here, so message 100 shows the thief that stole since it was
                        // last dismissed.
                        if (gameAction != FIRE && keyCode != KEY_NUM5 && curtainHeight != 112) {
                            break;
                        }
                        messageId = 0;
                        if (nextMessage > 0) {
                            messageId = nextMessage;
                        }
                        gameAction = 0;
                        keyCode = 0;
                        nannanStole = 0;
                        ahuaStole = 0;
                    }
                }
                break;
            case 110:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, screenWidth, 220);
                screenGraphics.drawImage(menuLogo, 0, 0, 20);
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(42, 90, 90, 103, 10, 10);
                screenGraphics.setColor(16767534);
                screenGraphics.drawRoundRect(42, 90, 90, 103, 10, 10);
                screenGraphics.setColor(16767534);
                screenGraphics.fillRoundRect(43, 72 + menuSelection * 20, 89, 20, 10, 10);
                screenGraphics.setColor(16767534);
                screenGraphics.drawString("\u5f00\u59cb\u6e38\u620f", 55, 91, 0);
                screenGraphics.drawString("\u8bbe\u7f6e\u6e38\u620f", 55, 111, 0);
                screenGraphics.drawString("\u6e38\u620f\u5e2e\u52a9", 55, 131, 0);
                screenGraphics.drawString("\u6e38\u620f\u5173\u4e8e", 55, 151, 0);
                screenGraphics.drawString("\u79bb\u5f00\u6e38\u620f", 55, 171, 0);
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(0, 183, 35, 19, 5, 5);
                screenGraphics.setColor(16767534);
                screenGraphics.drawRoundRect(0, 183, 35, 19, 5, 5);
                screenGraphics.drawString("\u786e\u5b9a", 2, 184, 0);
                if (menuSelection == 1) {
                    screenGraphics.setColor(23, 32, 251);
                    screenGraphics.drawString("\u5f00\u59cb\u6e38\u620f", 55, 91, 0);
                }
                if (menuSelection == 2) {
                    screenGraphics.setColor(23, 32, 251);
                    screenGraphics.drawString("\u8bbe\u7f6e\u6e38\u620f", 55, 111, 0);
                }
                if (menuSelection == 3) {
                    screenGraphics.setColor(23, 32, 251);
                    screenGraphics.drawString("\u6e38\u620f\u5e2e\u52a9", 55, 131, 0);
                }
                if (menuSelection == 4) {
                    screenGraphics.setColor(23, 32, 251);
                    screenGraphics.drawString("\u6e38\u620f\u5173\u4e8e", 55, 151, 0);
                }
                if (menuSelection == 5) {
                    screenGraphics.setColor(23, 32, 251);
                    screenGraphics.drawString("\u79bb\u5f00\u6e38\u620f", 55, 171, 0);
                }
                break;
            case 301:
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(2, 41, screenWidth - 4, 83, 10, 10);
                screenGraphics.setColor(16767534);
                screenGraphics.drawRoundRect(2, 41, screenWidth - 4, 83, 10, 10);
                screenGraphics.drawImage(images[0], 0, 0, 20);
                if ((random.nextInt() >>> 1) % 500 < 400) {}
                if (blinkOn == 1) {
                    drawText(screenGraphics, "d", screenWidth / 2, 115, 3);
                }
                // Any key turns a page, with a 10-paint pause between pages so one press turns one
                // page; keyCode is cleared every paint here. The last page closes the curtain and
                // starts the level through state 11.
                if (delay > 0) {
                    delay--;
                } else {
                    switch (storyPage) {
                        case 0:
                            screenGraphics.setColor(16767534);
                            for (int line = 0; line <= 2; line++) {
                                screenGraphics.drawString(storyFound[line], 35, 58 + line * 17, 0);
                            }
                            if (keyCode != 0) {
                                storyPage++;
                                delay = 10;
                            }
                            break;
                        case 1:
                            screenGraphics.setColor(16767534);
                            for (int line = 0; line <= 2; line++) {
                                screenGraphics.drawString(storySave[line], 35, 58 + line * 17, 0);
                            }
                            if (keyCode != 0) {
                                storyPage++;
                                delay = 10;
                            }
                            break;
                        case 2:
                            screenGraphics.setColor(16767534);
                            for (int line = 0; line <= 2; line++) {
                                screenGraphics.drawString(storySecret[line], 35, 58 + line * 17, 0);
                            }
                            if (keyCode != 0) {
                                storyPage++;
                                delay = 10;
                            }
                            break;
                        case 3:
                            screenGraphics.setColor(16767534);
                            for (int line = 0; line <= 2; line++) {
                                screenGraphics.drawString(storyHint[line], 35, 58 + line * 17, 0);
                            }
                            if (keyCode != 0) {
                                state = 11;
                                screen = 0;
                                curtainMode = 1;
                                curtainHeight = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                keyCode = 0;
                break;
            case 800:
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(2, 0, screenWidth - 4, 204, 10, 10);
                screenGraphics.setColor(16766976);
                screenGraphics.drawRoundRect(2, 0, screenWidth - 4, 204, 10, 10);
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(42, 96, 90, 83, 10, 10);
                screenGraphics.setColor(16767534);
                screenGraphics.drawRoundRect(42, 96, 90, 83, 10, 10);
                screenGraphics.drawString("\u97f3\u4e50\u8bbe\u7f6e", 55, 110, 0);
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(0, 188, 35, 19, 5, 5);
                screenGraphics.setColor(16767534);
                screenGraphics.drawRoundRect(0, 188, 35, 19, 5, 5);
                screenGraphics.drawString("\u4fee\u6539", 2, 190, 0);
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(141, 188, 35, 19, 5, 5);
                screenGraphics.setColor(16767534);
                screenGraphics.drawRoundRect(141, 188, 35, 19, 5, 5);
                screenGraphics.drawString("\u8fd4\u56de", 143, 190, 0);
                if (musicOn) {
                    screenGraphics.drawString("\u5f00", 80, 140, 0);
                }
                if (!musicOn) {
                    screenGraphics.drawString("\u5173", 80, 140, 0);
                }
                break;
            case 802:
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(2, 0, screenWidth - 4, 204, 10, 10);
                screenGraphics.setColor(16766976);
                screenGraphics.drawRoundRect(2, 0, screenWidth - 4, 204, 10, 10);
                screenGraphics.drawString("\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4", 6, 37, 0);
                screenGraphics.drawString("\u51fa\u54c1", 6, 55, 0);
                screenGraphics.drawString("\u5ba2\u670d\u8054\u7cfb\u65b9\u5f0f\uff1a", 6, 73, 0);
                screenGraphics.drawString("010-00000000", 6, 91, 0);
                screenGraphics.drawString("10000000000", 6, 109, 0);
                screenGraphics.drawString("support@studio.example", 6, 127, 0);
                screenGraphics.drawString("\u5185\u5bb9\u63d0\u4f9b\uff1a\u6837\u672c\u4f20\u5a92", 6, 145, 0);
                screenGraphics.drawString("\u8fd4\u56de", 143, 185, 0);
                break;
            case 803:
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(16766976);
                screenGraphics.drawString("\u4f60\u7684\u5f97\u5206\u662f", 50, 60, 0);
                drawText(screenGraphics, "" + score, screenWidth / 2, 80, 3);
                screenGraphics.drawString("\u8bf7\u6309\u4efb\u610f\u952e", 50, 140, 0);
                break;
            case 804:
                pauseMenu = 0;
                keyCode = 0;
                break;
            case 805:
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(42, 92, 90, 70, 10, 10);
                screenGraphics.setColor(16767534);
                screenGraphics.drawRoundRect(42, 92, 90, 70, 10, 10);
                screenGraphics.drawString("\u97f3\u4e50\uff1a\u5f00", 55, 110, 0);
                break;
            case 806:
                screenGraphics.setColor(23, 32, 251);
                screenGraphics.fillRoundRect(2, 0, screenWidth - 4, 204, 10, 10);
                screenGraphics.setColor(16766976);
                screenGraphics.drawRoundRect(2, 0, screenWidth - 4, 204, 10, 10);
                screenGraphics.drawString("\u5728\u5f69\u8679\u5c9b\u4e0a\u6709\u4e00\u4e2a\u7f8e\u4e3d", 6, 8, 0);
                screenGraphics.drawString("\u7684\u8611\u83c7\u6751\uff0c\u6751\u6c11\u5b89\u5c45\u4e50", 6, 28, 0);
                screenGraphics.drawString("\u4e1a\u3002\u4e00\u5929\uff0c\u5916\u51fa\u7684\u5c0f\u65b0", 6, 48, 0);
                screenGraphics.drawString("\u53d1\u73b0\u5730\u4e0a\u6709\u7740\u4e00\u6482\u4e00\u6482", 6, 68, 0);
                screenGraphics.drawString("\u7684\u7eb8\u5e01\uff0c\u4e8e\u662f\u5c0f\u65b0\u4e50\u5475", 6, 88, 0);
                screenGraphics.drawString("\u5475\u7684\u628a\u7eb8\u5e01\u6362\u56de\u5bb6\u2026\u2026", 6, 108, 0);
                screenGraphics.drawString("\u6e38\u620f\u4e2d\u6309\u65b9\u5411\u952e\u63a7\u5236\u79fb", 6, 128, 0);
                screenGraphics.drawString("\u52a8\uff0c\u4e2d\u952e\u662f\u5f00\u706b\uff0c*\u952e", 6, 148, 0);
                screenGraphics.drawString("\u662f\u628a\u7eb8\u5e01\u653e\u5230\u623f\u5b50\u91cc", 6, 168, 0);
                screenGraphics.drawString("\u8fd4\u56de", 143, 187, 0);
                break;
            case 901:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, screenWidth, 220);
                break;
            default:
                break;
        }
        // Curtain effect: 1 closes, 2 opens
        if (curtainMode == 1) {
            // From 0 it takes 14 paints to reach 112, the value the states wait for.
            if (curtainHeight < 112) {
                curtainHeight += 8;
                curtainMoving = 1;
            } else {
                curtainMoving = 0;
            }
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, screenWidth, curtainHeight);
            screenGraphics.fillRect(0, screenHeight - curtainHeight, screenWidth, screenHeight);
        }
        if (curtainMode == 2) {
            if (curtainHeight > 0) {
                curtainHeight -= 8;
                curtainMoving = 1;
            } else {
                curtainMoving = 0;
            }
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, screenWidth, curtainHeight);
            screenGraphics.fillRect(0, screenHeight - curtainHeight, screenWidth, screenHeight);
        }
        // While the level-end countdown runs and the curtain is shut: before the last level, state
        // 11 loads the next one and sets this timer to -40 on its next tick, so level goes up
        // once. After level 9 the level data is freed and the win screen (state 14) opens with
        // level set to 10.
        if (levelBannerTimer > 0) {
            levelBannerTimer--;
            if (curtainHeight == 112) {
                if (level < 9) {
                    state = 11;
                    screen = 0;
                    level++;
                } else {
                    resetLevelState();
                    images[20] = null;
                    images[21] = null;
                    images[23] = null;
                    images[24] = null;
                    images[25] = null;
                    images[26] = null;
                    images[27] = null;
                    images[28] = null;
                    images[29] = null;
                    images[30] = null;
                    images[31] = null;
                    images[32] = null;
                    images[33] = null;
                    images[34] = null;
                    images[35] = null;
                    images[36] = null;
                    tilesetImage = null;
                    mapTiles = null;
                    mapTypes = null;
                    backgroundImage = null;
                    System.gc();
                    state = 14;
                    screen = 14;
                    level = 10;
                    curtainMode = 2;
                    levelBannerTimer = 0;
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(screenBuffer, 0, 0, 20);
        // -7 clears the pause flag during play; -6 with no message open starts the pause menu and
        // stops the music.
        if (keyCode == -7 && state == 20 && pauseMenu != 0) {
            pauseMenu = 0;
            keyCode = 0;
        }
        if (keyCode == -6 && state == 20 && messageId == 0) {
            state = 804;
            pauseMenu = 1;
            keyCode = 0;
            try {
                musicPlayer.stop();
            } catch (Exception e) {}
        }
    }

    /**
     * Clears per-level state and frees sprite slots 8 and up, keeping slots 0 to 7 (logo, title
     * and flakes); loadedLevelId -1 makes the next startLevel reload its tileset and map.
     */
    public void resetLevelState() {
        cameraX = 0;
        cameraY = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        playerVelocityY = 0;
        jumping = 0;
        loadedLevelId = -1;
        jumpLatch = 0;
        falling = 0;
        explosionTimer = 0;
        presentDropping = 0;
        presentDropSpeed = 0;
        presentDropY = 0;
        deathFrames = 0;
        deathStage = 0;
        health = 3;
        invulnerableTimer = 0;
        dyingTimer = 0;
        deathRotation = 0;
        deathRotationDelay = 0;
        checkpointX = 0;
        checkpointY = 0;
        checkpointCameraX = 0;
        checkpointCameraY = 0;
        explosionType = 0;
        idleFlag = 0;
        controlLock = -1;
        resetMarker = 0;
        levelBannerTimer = 0;
        timeLeft = 99;
        timeTick = 0;
        messageId = 0;
        resetCounter = 0;
        resetTimer = 0;
        storyPage = 0;
        presentsCarried = 0;
        presentCount = 0;
        nannanStole = 0;
        ahuaStole = 0;
        noPresentTimer = 0;
        housesLeft = 0;
        enemyDrawOffset = 0;
        loopIndex = 0;
        while (loopIndex < 10) {
            enemyState[loopIndex] = 0;
            loopIndex++;
        }
        loopIndex = 8;
        while (loopIndex < maxSprites) {
            removeSprite(loopIndex);
            loopIndex++;
        }
        spriteCount = 8;
    }

    public void setSpriteImage(int sprite, int image) {
        sprites[sprite][1] = image;
    }

    public void setSpriteTransform(int sprite, int transform) {
        sprites[sprite][5] = transform;
    }

    public void setSpritePos(int sprite, int x, int y) {
        sprites[sprite][2] = x;
        sprites[sprite][3] = y;
    }

    public void showNotify() {
        if (state == 20) {
            state = 804;
            pauseMenu = 1;
            keyCode = 0;
        }
    }

    public void showSprite(int sprite) {
        sprites[sprite][0] = 1;
    }

    /**
     * Stops and closes the player and clears the reference, which lets paint start a fresh one
     * when play resumes.
     */
    public void stopMusic() {
        try {
            if (musicPlayer != null) {
                System.out.println("the play is null");
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Timer task that calls tick. Exceptions are printed and swallowed, because one that escaped
     * run would end the Timer's thread and no later tick would run.
     */
    static class GameLoopTask extends TimerTask {
        private final SnowGameCanvas canvas;

        public GameLoopTask(SnowGameCanvas canvas, main owner) {
            this.canvas = canvas;
        }

        public void run() {
            try {
                canvas.tick();
            } catch (Exception e) {
                System.out.println("E= " + e);
                e.printStackTrace();
            }
        }
    }
}
