/*
 * Runs the game canvas for a side-scrolling platform game: it loads a level from a packed resource
 * into parallel per-object arrays, advances the player, enemies and switches in fixed 60 ms logic
 * steps, and paints the level through a circular tile cache. tick drives the scenes: scene 1 runs
 * numbered loading steps spaced by loadingDelay and then moves to nextScene, and scene 2 calls
 * updateGame, which runs updateAll, then updatePlayer or updateVictory, then the camera and debris
 * updates. Key events fill keysHeld and keysPressed, which applyInput folds into four direction
 * flags and clears on each step. Progress is three ints in a RecordStore, read by restoreProgress
 * during init and written by saveProgress when a level ends. Coordinates use several fixed-point
 * scales: player, debris and particles at 1/128 px, mosquitoes at 1/512 px, and path progress at
 * 1024 units per path segment.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseCanvas
{

    /**
     * Set by init when the record store holds a valid save with savedLevel from 1 to 15. update
     * consumes it by loading savedLevel, and startGroup clears it so a new game does not offer the
     * old resume.
     */
    public boolean resumeAvailable = false;
    public boolean hasSavedGame = false;
    /**
     * Level index kept in the record store. checkLevelEnd sets it to the exit's target level
     * before saving, so a resume starts at the level after the one just finished.
     */
    public int savedLevel = 0;
    /**
     * Number of level groups offered in the menu. checkLevelEnd raises it from the level reached,
     * keeping the larger of the old and new values, and buildMenu appends one list entry per group
     * up to six.
     */
    public int unlockedGroups = 1;
    public List levelList = null;
    public Command backCommand;
    /**
     * Milliseconds spent in the current level. updatePlayer adds 60 per logic step, and
     * checkLevelEnd turns it into the time bonus, 300 minus whole seconds.
     */
    public int levelTimer;
    public int totalScore;
    /**
     * Camera position at the previous particle update. updateParticles shifts live particles by
     * the camera's move since then, because particles are kept in screen coordinates.
     */
    private int previousCameraX;
    private int previousCameraY;
    public Image harryJumpImage = null;
    public Image hitImage = null;
    /**
     * Zero while the level is being played. An exit sets it to 1, updateGame then adds elapsed
     * time on each logic step while updateVictory runs, and checkLevelEnd scores the level once it
     * reaches 3000.
     */
    public int levelEndTimer;
    /**
     * Either 0 or 1, picked by randomInt(2) at the exit. Pose 0 makes updateVictory bounce the
     * player off the floor, and drawVictoryPose shows frame 1 for pose 0 and frame 0 for pose 1.
     */
    public int victoryPose;
    /**
     * The eight particle slots. A slot is live while particleAge is above zero; particleFixedX and
     * particleFixedY hold screen positions in 1/128 px and particleX and particleY the same in
     * whole pixels.
     */
    private int[] particleX;
    private int[] particleY;
    private int[] particleAge;
    private int[] particleFixedX;
    private int[] particleFixedY;
    private int[] particlePhase;
    /**
     * One generator shared by every call to randomInt, seeded from the clock when the class loads.
     */
    private static Random random = new Random(System.currentTimeMillis());
    public Image loadBarImage = null;
    public Image mapImage = null;
    public Image mapArrowImage = null;
    /**
     * Milliseconds left before the next loading step may run. startLoading sets 500, and tick
     * re-arms 600 after each step except the one that leaves loadingStep at 4.
     */
    private int loadingDelay;
    /**
     * Scene number that tick and paintScreen switch on: 0 before anything has loaded, 1 while
     * loading, 2 while a level runs, 3 while the level menu List is shown.
     */
    public int scene;
    public int nextScene;
    /**
     * Loading steps done so far, 0 to 5. drawLoadBar shows loadingStep fifths of the bar, and tick
     * leaves scene 1 once it reaches 5.
     */
    public int loadingStep;
    /**
     * Set by drawLoadingScreen on each paint of scene 1. tick runs no loading step until it is
     * set, so the loading screen is painted at least once before the first heavy step.
     */
    public boolean loadingScreenShown = false;
    /**
     * 0 while playing, 1 after the last life is lost, 2 after the final level, 3 after any other
     * level. A nonzero value stops updateGame, darkens the text box and selects what handleScroll
     * does when the box is closed.
     */
    public int resultKind;
    /**
     * Milliseconds since the result text opened, capped at 50000 by tick. handleScroll ignores a
     * close request until it passes 1000, or 3000 for the final result.
     */
    public int resultTimer;
    public Image tilesImage = null;
    public Image playerImage = null;
    public Image playerSwimImage = null;
    public Image crocodileImage = null;
    public Image arrowsImage = null;
    public Image monkeyImage = null;
    public Image megaMonkeyImage = null;
    public Image mosquitoImage = null;
    public Image fishImage = null;
    public Image nativeImage = null;
    public Image numbersImage = null;
    public int mapWidth;
    public int mapHeight;
    /**
     * Top-left corner of the view in world pixels, derived in updateCamera from the target plus
     * the easing offset and clamped to the map.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Camera position wanted for the player, in 1/512 px so that shifting right by 9 gives pixels.
     */
    public int cameraTargetX;
    public int cameraTargetY;
    /**
     * Lag added to the target, in 1/512 px. updateCamera pushes it against each target move, eases
     * it back to zero and caps it at 10240, which is 20 px.
     */
    public int cameraOffsetX;
    public int cameraOffsetY;
    public int cameraSpeedY;
    public int cameraSpeedX;
    /**
     * Player top-left corner in 1/128 px. setPlayerX and setPlayerY keep playerX and playerY equal
     * to these values shifted right by 7.
     */
    public int playerFixedX;
    public int playerFixedY;
    public int playerX;
    public int playerY;
    /**
     * Player speeds in units that updatePlayer turns into a per-step move of 20 * v / 12 in 1/128
     * px; gravity caps velocityY at 600.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Share of the last requested vertical move that moveY actually made, with 1024 meaning all of
     * it. updatePlayer scales the horizontal move by it.
     */
    public int moveRatio;
    public int targetVelocityX;
    /**
     * Movement state number. The code sets 0 on landing, 1 for a jump or fall, 2 while down is
     * held, 3 beside a climbable tile, 4 in water, 5 on a rope, 6 after leaving a rope, 7 when
     * hanging from a ledge, 8 after dropping from a ledge and 9 on a platform; states 1, 2, 6 and
     * 8 receive gravity.
     */
    public int playerState;
    public int animTime;
    public int animFrame;
    public boolean framePainted;
    public int facing;
    /**
     * Rope held in state 5 and the position along it in 1/128 of a point spacing.
     * findNearestRopePoint keeps it between 128 and (ropePoints - 1) * 128.
     */
    public int ropeIndex;
    public int ropePosition;
    public int lives;
    /**
     * Grace period in ms after a lost life, set to 1300. While it runs loseLife takes nothing and
     * drawLevel blinks the player.
     */
    public int hitTimer;
    public int livesBlinkTimer;
    /**
     * Air in the range 0 to 30000. updateAir drains 60 per step under water and refills 600 per
     * step otherwise.
     */
    public int airSupply;
    public int treasures;
    /**
     * Stones the player can throw, 0 to 10. A target beyond isFarAway reach is only selectable
     * while ammo is above zero.
     */
    public int ammo;
    /**
     * Results of the aim search, rebuilt each step in updatePlayer. targetKind is -1 when nothing
     * was found, otherwise the object type number of the target: 3 sign, 4 mosquito, 8 lever, 11
     * native, 12 spear native, 14 monkey, 16 mega monkey.
     */
    public int targetRange;
    public int targetIndex;
    public int targetKind;
    public boolean targetNeedsThrow;
    /**
     * A throw armed by pressing fire at a far target. While set, updatePlayer raises throwPower by
     * 60 per step from 1100 to at most 1400, and releasing fire launches the stone.
     */
    public boolean chargingThrow;
    public int throwPower;
    public int throwCooldown;
    /**
     * Melee swing countdown in ms, set to 500 by a strike. getPoseIndex shows the strike pose
     * while it runs and drawIcon shrinks the swing icon in its first half.
     */
    public int strikeTimer;
    /**
     * Milliseconds the pickup icon stays above the player, set to 800 by setMessageTimer, with
     * messageIcon the drawIcon number to show.
     */
    public int messageTimer;
    public int messageIcon;
    /**
     * Set when level 0 loads. findNearestSign shows the hint of sign 0 by itself the first time
     * that sign comes in reach, then clears it.
     */
    public boolean firstSignPending;
    /**
     * Ring of eight projectile slots. debrisSlot is the next slot spawnDebris overwrites,
     * positions are 1/128 px, type 0 is free, type 1 is the player's stone and other types are
     * enemy shots.
     */
    public int debrisSlot = 0;
    public int[] debrisX;
    public int[] debrisY;
    public int[] debrisType;
    public int[] debrisVelocityX;
    public int[] debrisVelocityY;
    /**
     * Ring of five hit-effect slots written by addPopup; popupSlot is the next slot it overwrites.
     */
    public int[] popupX = new int[5];
    public int[] popupY = new int[5];
    public int[] popupType = new int[5];
    public int[] popupTimer = new int[5];
    public int popupSlot = 0;
    /**
     * Ledge cell, in tiles, found by tryGrabLeft or tryGrabRight; -1 after a reset.
     */
    public int grabColumn;
    public int grabRow;
    /**
     * Platform last matched by overlapsPlatform, and that platform's move during this step in
     * 1/128 px, which updatePlayer adds to the player's move in state 9.
     */
    public int ridingPlatform;
    public int platformCarryX;
    public int platformCarryY;
    /**
     * Ledge cell most recently hung from. updatePlayer refuses to grab the same cell again while
     * in state 8, so dropping from a ledge does not catch it at once.
     */
    public int lastGrabColumn;
    public int lastGrabRow;
    /**
     * Text box layout: speechTextWidth is the wrap width, 8 px less than the box; speechLines
     * holds up to 100 wrapped lines with one colour index each in speechLineColors.
     */
    public int speechTextWidth;
    public boolean speechFramed;
    public Font bubbleFont;
    public int[] speechLineColors = new int[100];
    public int speechBoxWidth;
    public int speechBoxHeight;
    public int speechBoxX;
    public int speechBoxY;
    public int speechLineCount = 0;
    public String[] speechLines = new String[100];
    /**
     * Paging state: speechPageLines lines fit on a page, speechFirstLine is the first one shown,
     * and speechScrollRequest collects up and down presses until handleScroll turns them into one
     * page move.
     */
    public int speechPageLines;
    public int speechFirstLine;
    public int speechScrollRequest;
    public boolean speechActive = false;
    public Font textFont;
    /**
     * 360 entries, one per degree, with 1.0 scaled to about 256. init fills it; sin and cos read
     * it.
     */
    public int[] sineTable;
    /**
     * animClock runs 0 to 999 ms and drives two-frame blinks at 500 ms; tileAnimClock runs 0 to
     * 1599 ms and gives the tile animation phase 0 or 1 every 800 ms.
     */
    public int animClock = 0;
    public int tileAnimClock = 0;
    public int tileAnimPhase = 0;
    /**
     * Nine key slots: 0 up, 1 right, 2 down, 3 left, 4 fire, and four diagonals, where
     * resolveInput treats 5 as up and right, 6 as up and left, 7 as down and right and 8 as down
     * and left.
     */
    public boolean[] keysHeld;
    public boolean[] keysPressed;
    public boolean diagonal;
    /**
     * Milliseconds collected toward the next 60 ms logic step in updateGame.
     */
    public int stepTime;
    public GameMIDlet game;
    public boolean demoMode = false;
    public int gameOverTimer = 0;
    public boolean exitRequested = false;
    public boolean active;
    public int currentLevel = 0;
    public int selectedLevel;
    public int packFirstByte = 0;
    /**
     * Splash shown where the player's body meets the water line. drawPlayer sets its world
     * position and 1500 ms; updateGame counts it down.
     */
    public int splashTimer;
    public int splashX;
    public int splashY;
    /**
     * Rope data per rope: anchor x (already shifted by half the swing width in load), anchor y,
     * swing width, number of points, length ropePoints * 20 and swing phase 0 or 1.
     */
    public int[] ropeX;
    public int[] ropeY;
    public int[] ropeLengths;
    public int[] ropeSwingWidth;
    public int[] ropePhases;
    public int[] ropePoints;
    public int ropeCount;
    public int startPointCount;
    public int[] startPointX;
    public int[] startPointY;
    public int exitCount;
    public int[] exitWidth;
    public int[] exitHeight;
    public int[] exitX;
    public int[] exitY;
    public int[] exitTarget;
    /**
     * Moving platforms in pixels. Each follows its path of platformPathLength points while
     * platformOn is set; platformPreviousY is the y before the last move, for overlapsPlatform's
     * sweep test.
     */
    public int platformCount;
    public int[] platformX;
    public int[] platformY;
    public int[] platformPreviousY;
    public int[] platformWidth;
    public int[] platformHeight;
    public boolean[] platformStartsOn;
    public boolean[] platformOn;
    public boolean[] platformFlash;
    public int[] platformPathLength;
    public int[][] platformPathX;
    public int[][] platformPathY;
    public int[] platformSpeed;
    public int[] platformSwitchId;
    public int[] platformProgress;
    /**
     * Doors in tile units, unlike most other objects. A closed door's cells hold tile 100;
     * doorInWater picks tile 17 for an open door that stood in water.
     */
    public int doorCount;
    public int[] doorX;
    public int[] doorY;
    public int[] doorWidth;
    public boolean[] doorStartsClosed;
    public int[] doorHeight;
    public boolean[] doorFlash;
    public boolean[] doorClosed;
    public boolean[] doorInWater;
    public int[] doorSwitchId;
    /**
     * Trigger zones in pixels. When the player's centre enters a zone, checkZones switches the
     * platforms, doors and boulders that share its zoneSwitchId.
     */
    public int zoneCount;
    public int[] zoneX;
    public int[] zoneY;
    public int[] zoneWidth;
    public int[] zoneHeight;
    public int[] zoneMode;
    public int[] zoneSwitchId;
    /**
     * Levers in pixels. pullLever acts on every platform, door and boulder with the same switch
     * id; leverMode 2 toggles them.
     */
    public int leverCount;
    public int[] leverX;
    public int[] leverY;
    public int[] leverMode;
    public int[] leverSwitchId;
    public int monkeyCount;
    public boolean[] monkeyOnScreen;
    public int[] monkeyX;
    public int[] monkeyY;
    public int[] monkeyThrowTimer;
    public int[] monkeyHealth;
    public int megaMonkeyCount;
    public int[] megaMonkeyX;
    public int[] megaMonkeyY;
    public int[] megaMonkeyThrowTimer;
    public int[] megaMonkeyHealth;
    public int[] megaMonkeyMaxHealth;
    public int fishCount;
    public int[] fishBounds;
    public int[] fishX;
    public int[] fishFacing;
    public int[] fishY;
    public int[] fishChaseTimer;
    public int[] fishPathLength;
    public int[][] fishPathX;
    public int[][] fishPathY;
    public int[] fishProgress;
    public int mosquitoCount;
    public int[] mosquitoX;
    public int[] mosquitoFacing;
    public int[] mosquitoY;
    public int[] mosquitoStartY;
    public int[] mosquitoAngle;
    public int[] mosquitoAreaX;
    public int[] mosquitoAreaY;
    public int[] mosquitoAreaWidth;
    public int[] mosquitoAreaHeight;
    public int[] mosquitoHealth;
    public int nativeCount;
    public int[] nativeBounds;
    public int[] nativeX;
    public int[] nativeFacing;
    public int[] nativeY;
    public int[] nativePathLength;
    public int[][] nativePathX;
    public int[][] nativePathY;
    public int[] nativeProgress;
    public int[] nativeWait;
    public int[] nativeRespawnTimer;
    public int[] nativeHealth;
    public boolean[] nativeRiseStarted;
    /**
     * Boulders follow a path once they are started. boulderPositions interleaves x and y,
     * boulderProgress -1 means stopped, and boulderWait holds the rearm delay.
     */
    public int boulderCount;
    public int[] boulderPositions;
    public int[] boulderSwitchId;
    public int[] boulderPathLength;
    public int[][] boulderPathX;
    public int[][] boulderPathY;
    public int[] boulderProgress;
    public int[] boulderRearmDelay;
    public int[] boulderWait;
    public int spearNativeCount;
    public int[] spearNativeBounds;
    public int[] spearNativeX;
    public int[] spearNativeFacing;
    public int[] spearNativeY;
    public int[] spearNativePathLength;
    public int[][] spearNativePathX;
    public int[][] spearNativePathY;
    public int[] spearNativeProgress;
    public int[] spearNativeCooldown;
    public int[] spearNativeAimTimer;
    public int[] spearNativeHealth;
    public int crocodileCount;
    public int[] crocodileX;
    public int[] crocodileY;
    public int[] crocodilePhase;
    /**
     * Level parameters read from the type 0 record in load; the last three are stored in ms (times
     * 1000).
     */
    public int nativeSpeed;
    public int spearNativeSpeed;
    public int fishSpeed;
    public int mosquitoSpeed;
    public int monkeyThrowDelay;
    public int crocodilePeriod;
    public int nativeRespawnDelay;
    public int signCount;
    public int[] signX;
    public int[] signY;
    public int[] signTextId;
    /**
     * Swing clock for all ropes, 0 to 2999, advanced by updateGame through pulseCurve.
     */
    public int ropeSwingTime = 0;
    /**
     * Off-screen image that holds a 13 by 14 tile window of the map; tileCacheX and tileCacheY are
     * the map cell at the window's top-left, or -1 when nothing is cached.
     */
    public Image[] tileCacheImages;
    public int tileCacheX;
    public int tileCacheY;
    public Graphics tileCacheGraphics;
    /**
     * Tile numbers in row-major order, mapWidth per row. Value 100 marks a closed door and 101 to
     * 106 crocodile cells; tileAt reports these as 0 while the drawing code gives them their own
     * images.
     */
    public byte[] tileMap;
    public int underwaterTimer = 0;
    public boolean underwaterMusic = false;
    /**
     * Collision class per tile number as the movement code reads it: 3 blocks walls, ceilings and
     * floors, 2 blocks only as a floor and not while playerState is 2, and other values do not
     * block.
     */
    public int[] tileTypes = {3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 1, 1, 3, 1, 3, 3, 1, 1, 3, 3, 1, 1, 1, 1, 3, 3, 3, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 1, 1, 1, 1};
    /**
     * When true, drawMap keeps the view inside the map; when false a negative view position wraps
     * around the map.
     */
    private boolean clampMapX = true;
    private boolean clampMapY = true;

    // Returns a random value in [0, limit), or 0 when limit is not positive
    public int randomInt(int limit)
    {
        if (limit <= 0)
        {
            return 0;
        }
        int value;
        // Java's % keeps the sign of the left operand, so nextInt() % limit lies between -(limit -
        // 1) and limit - 1; the loop draws again until the value is not negative.
        for (value = -1; value < 0; value = random.nextInt() % limit) {}
        return value;
    }

    /**
     * Replaces the particle arrays with eight fresh slots at random screen spots. Every age starts
     * at 0, so no slot is drawn or moved until spawnParticle claims it.
     */
    public void initParticles()
    {
        this.particleAge = null;
        this.particleX = null;
        this.particleY = null;
        this.particleFixedX = null;
        this.particleFixedY = null;
        this.particlePhase = null;
        this.particleAge = new int[8];
        this.particleFixedX = new int[8];
        this.particleFixedY = new int[8];
        this.particleX = new int[8];
        this.particleY = new int[8];
        this.particlePhase = new int[8];
        for (int index = 0; index < 8; index++)
        {
            this.particleAge[index] = 0;
            this.particleX[index] = this.randomInt(SCREEN_W);
            this.particleY[index] = this.randomInt(SCREEN_H);
            // The fixed-point copies carry 7 fraction bits, so screen x 100 becomes 12800.
            this.particleFixedX[index] = this.particleX[index] << 7;
            this.particleFixedY[index] = this.particleY[index] << 7;
            // The random phase here runs to 159, while spawnParticle draws from 0 to 79 and
            // updateParticles wraps at 80.
            this.particlePhase[index] = this.randomInt(160);
        }
    }

    /**
     * Sets up the canvas once: loads the loading-screen images, builds the sine table, allocates
     * debris slots, reads the saved progress and decides whether a resume is offered.
     */
    public void init(Object owner) throws Exception
    {
        super.init(owner);
        this.game = (GameMIDlet) owner;
        try
        {
            // Any failure here leaves the image null; drawLoadingScreen draws the map only when
            // mapImage is not null.
            this.mapImage = Image.createImage("/map.png");
            this.loadBarImage = Image.createImage("/loadbar.png");
            this.mapArrowImage = Image.createImage("/maparrow.png");
        }
        catch (Exception e) {}
        // Scene 0 tells startLoading that there is no earlier scene to release.
        this.scene = 0;
        this.keysHeld = new boolean[9];
        this.keysPressed = new boolean[9];
        // The back command is attached to the level list in buildMenu and recognised in
        // commandAction.
        this.backCommand = new Command(GameMIDlet.getText(5), Command.BACK, 2);

        // Build a sine table in fixed point by incremental rotation
        int one = 32768;
        // The table is built in 1/32768 units and shifted right by 7 when stored, so 32768 becomes
        // 256.
        int shift = 15;
        int steps = 360;
        this.sineTable = new int[steps];
        int sine = 0;
        int cosine = one;
        // This is 2π / 360 in 1/32768 units: 65536 * 31415 / 360 / 10000 gives 571.
        int step = 2 * one * 31415 / steps / 10000;
        for (int angle = 0; angle < 360; angle++)
        {
            // The stored value is taken before the rotation, so entry 0 is exactly 0 and entry 90
            // comes out close to 256.
            this.sineTable[angle] = sine >> 7;
            // The sine update below uses the cosine already updated in this pass, which keeps the
            // rotated point close to the unit circle over the 360 steps.
            cosine -= sine * step >> shift;
            sine += cosine * step >> shift;
        }

        this.debrisX = new int[8];
        this.debrisY = new int[8];
        this.debrisType = new int[8];
        this.debrisVelocityX = new int[8];
        this.debrisVelocityY = new int[8];
        try
        {
            // A failure to read the store leaves the defaults: no saved game, level 0 and one
            // group.
            this.restoreProgress("save");
        }
        catch (Exception e) {}

        // Only a level from 1 to 15 counts as something to resume; level 0 means the game starts
        // fresh.
        if (this.hasSavedGame && this.savedLevel > 0 && this.savedLevel < 16)
        {
            this.active = true;
            this.resumeAvailable = true;
        }
        else
        {
            this.active = false;
            this.resumeAvailable = false;
        }

        // The arrows image is kept for the text box scroll markers, which can appear before any
        // level is loaded.
        this.loadImage(6);
    }

    public int sin(int angle)
    {
        // Adding 720 lets angles down to -720 index the table; for example -30 gives 330.
        int index = (angle + 720) % 360;
        return this.sineTable[index];
    }

    public int cos(int angle)
    {
        // This reads the table a quarter turn behind sin(). The net offset of 630 keeps the index
        // non-negative for angles down to -630.
        // So it returns the negated cosine, the y step on the downward screen y axis with angle 0
        // pointing up and x taking sin(). Its callers rest on this: bubbles rise, spears lean
        // forward, and a mosquito at angle 0 starts at the top of its range.
        int index = (angle + 720 - 90) % 360;
        return this.sineTable[index];
    }

    /**
     * Records a key both as held and as a press latched until the next step reads it.
     */
    public void pressKey(int key)
    {
        // keysPressed latches a press. keyReleased clears only keysHeld, so
        // keysPressed stays set until other code clears it.
        this.keysHeld[key] = true;
        this.keysPressed[key] = true;
    }

    /**
     * Each test is independent, so a device that reports both a number key and its game action
     * still sets the same slot; the diagonal keys 1, 3, 7 and 9 have no game action.
     */
    public synchronized void keyPressed(int keyCode, int gameAction)
    {
        // The number keys, or the game actions UP, DOWN, LEFT, RIGHT and FIRE.
        if (keyCode == KEY_NUM2 || gameAction == UP)
        {
            // speechScrollRequest moves on every up, down or fire press, with no bound checked here.
            --this.speechScrollRequest;
            this.pressKey(0);
        }

        if (keyCode == KEY_NUM8 || gameAction == DOWN)
        {
            ++this.speechScrollRequest;
            this.pressKey(2);
        }

        if (keyCode == KEY_NUM4 || gameAction == LEFT)
        {
            this.pressKey(3);
        }

        if (keyCode == KEY_NUM6 || gameAction == RIGHT)
        {
            this.pressKey(1);
        }

        if (keyCode == KEY_NUM1)
        {
            this.pressKey(6);
        }

        if (keyCode == KEY_NUM3)
        {
            this.pressKey(5);
        }

        if (keyCode == KEY_NUM7)
        {
            this.pressKey(8);
        }

        if (keyCode == KEY_NUM9)
        {
            this.pressKey(7);
        }

        if (keyCode == KEY_NUM5 || gameAction == FIRE)
        {
            ++this.speechScrollRequest;
            this.pressKey(4);
        }
    }

    /**
     * Only keysHeld is cleared here, so a press made and released between two logic steps is still
     * seen once through keysPressed.
     */
    public synchronized void keyReleased(int keyCode, int gameAction)
    {
        if (keyCode == KEY_NUM8 || gameAction == DOWN)
        {
            this.keysHeld[2] = false;
        }

        if (keyCode == KEY_NUM2 || gameAction == UP)
        {
            this.keysHeld[0] = false;
        }

        if (keyCode == KEY_NUM4 || gameAction == LEFT)
        {
            this.keysHeld[3] = false;
        }

        if (keyCode == KEY_NUM6 || gameAction == RIGHT)
        {
            this.keysHeld[1] = false;
        }

        if (keyCode == KEY_NUM1)
        {
            this.keysHeld[6] = false;
        }

        if (keyCode == KEY_NUM3)
        {
            this.keysHeld[5] = false;
        }

        if (keyCode == KEY_NUM7)
        {
            this.keysHeld[8] = false;
        }

        if (keyCode == KEY_NUM9)
        {
            this.keysHeld[7] = false;
        }

        if (keyCode == KEY_NUM5 || gameAction == FIRE)
        {
            this.keysHeld[4] = false;
        }
    }

    /**
     * Changing state ends any strike or throw when entering the climb, hang or water states.
     * Asking for the current state does nothing at all.
     */
    public void setPlayerState(int state)
    {
        if (state != this.playerState)
        {
            this.playerState = state;
            // States 3, 7 and 4 cancel the strike, the armed throw and the throw cooldown.
            if (this.playerState == 3 || this.playerState == 7 || this.playerState == 4)
            {
                this.strikeTimer = 0;
                this.chargingThrow = false;
                this.throwCooldown = 0;
            }

            if (this.playerState == 5)
            {
                // This clears slots 0 to 8 except 4, so only slot 4 keeps its held state into
                // state 5.
                for (int key = 0; key < 9; ++key)
                {
                    if (key != 4)
                    {
                        this.keysPressed[key] = false;
                        this.keysHeld[key] = false;
                    }
                }
                return;
            }
        }
    }

    /**
     * Frees what the scene being left holds. Scene 2 drops its images and level arrays; scene 3
     * puts the canvas back on the display and empties the menu list.
     */
    public void releaseScene(int oldScene)
    {
        switch (oldScene)
        {
            // The arrows image and the loading-screen images are kept, since later scenes use
            // them.
            case 2:
                this.tilesImage = null;
                this.numbersImage = null;
                this.playerImage = null;
                this.harryJumpImage = null;
                this.hitImage = null;
                this.crocodileImage = null;
                this.monkeyImage = null;
                this.megaMonkeyImage = null;
                this.mosquitoImage = null;
                this.fishImage = null;
                this.nativeImage = null;
                this.playerSwimImage = null;
                this.releaseArrays();
                break;

            case 3:
                this.showCanvas();
                this.clearMenu();
                break;

            default:
                break;
        }
    }

    /**
     * Reads the given level from the single pack resource. load closes the stream when it
     * finishes, and ensureBuffers marks the tile cache empty so the next drawMap redraws it in
     * full.
     */
    private void loadLevel(int level)
    {
        this.releaseArrays();
        this.load(new DataInputStream(this.getClass().getResourceAsStream("/level0.bin")), level);
        this.ensureBuffers();
    }

    /**
     * Loads an image the first time it is needed. Enemy images are loaded only when the loaded
     * level has at least one enemy of that kind, so these calls must come after the level's counts
     * are known; a failed load leaves the field null.
     */
    public void loadImage(int imageIndex)
    {
        try
        {
            switch (imageIndex)
            {
                case 0:
                    if (this.fishImage == null && this.fishCount > 0)
                    {
                        this.fishImage = Image.createImage("/enemyfish.png");
                    }
                    break;
                case 1:
                    if (this.crocodileImage == null && this.crocodileCount > 0)
                    {
                        this.crocodileImage = Image.createImage("/enemycrocodile.png");
                    }
                    break;
                case 2:
                    if (this.monkeyImage == null && this.monkeyCount > 0)
                    {
                        this.monkeyImage = Image.createImage("/enemymonkey.png");
                    }
                    break;
                case 3:
                    if (this.nativeImage == null && (this.nativeCount > 0 || this.spearNativeCount > 0))
                    {
                        this.nativeImage = Image.createImage("/enemynative.png");
                    }
                    break;
                case 4:
                    if (this.megaMonkeyImage == null && this.megaMonkeyCount > 0)
                    {
                        this.megaMonkeyImage = Image.createImage("/enemymegamonkey.png");
                    }
                    break;
                case 5:
                    if (this.mosquitoImage == null && this.mosquitoCount > 0)
                    {
                        this.mosquitoImage = Image.createImage("/enemymosquito.png");
                    }
                    break;
                // Image 6 does not depend on the level, so init loads it before any level exists.
                case 6:
                    if (this.arrowsImage == null)
                    {
                        this.arrowsImage = Image.createImage("/arrows.png");
                    }
                    break;
                case 7:
                    if (this.numbersImage == null)
                    {
                        this.numbersImage = Image.createImage("/numbers.png");
                    }
                    break;
                case 8:
                    if (this.playerImage == null)
                    {
                        this.playerImage = Image.createImage("/player.png");
                    }
                    break;
                case 9:
                    if (this.playerSwimImage == null)
                    {
                        this.playerSwimImage = Image.createImage("/player_swim.png");
                    }
                    break;
                case 10:
                    if (this.tilesImage == null)
                    {
                        this.tilesImage = Image.createImage("/tiles.png");
                    }
                    break;
                case 11:
                    if (this.harryJumpImage == null)
                    {
                        this.harryJumpImage = Image.createImage("/harryjump.png");
                    }
                    break;
                case 12:
                    if (this.hitImage == null)
                    {
                        this.hitImage = Image.createImage("/hit.png");
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {}
    }

    public void startLoading(int target)
    {
        int previousScene = this.scene;
        // Waiting 500 ms before step 0 and requiring loadingScreenShown gives the loading screen
        // time to appear.
        this.loadingDelay = 500;
        this.scene = 1;
        this.loadingScreenShown = false;
        this.speechActive = false;
        this.loadingStep = 0;
        this.nextScene = target;
        // The previous scene is released after scene is set to 1, so a paint in between draws the
        // loading screen rather than a half-released level.
        if (previousScene != 0)
        {
            this.releaseScene(previousScene);
        }
    }

    /**
     * The camera easing offset is cleared so the new level does not start with the last level's
     * lag.
     */
    public void startLevel(int level)
    {
        this.cameraOffsetX = 0;
        this.cameraOffsetY = 0;
        this.loadLevel(level);
    }

    /**
     * Puts the player at the first start point with fresh timers, full air and no treasures, and
     * sets playerState to 1. It reads startPointX[0], so a level needs at least one start point.
     */
    public void resetPlayer()
    {
        // The camera position is recorded as the level begins.
        this.previousCameraX = this.cameraX;
        this.previousCameraY = this.cameraY;
        this.initParticles();
        this.levelEndTimer = 0;
        this.facing = 1;
        this.animTime = 0;
        this.animFrame = 0;
        this.messageTimer = 0;
        this.speechActive = false;

        for (int index = 0; index < 5; ++index)
        {
            this.popupType[index] = -1;
        }

        this.chargingThrow = false;
        this.throwCooldown = 0;
        this.strikeTimer = 0;
        // 30000 is full; drawHud hides the air meter while the value is exactly this.
        this.airSupply = 30000;
        // Positions are stored in fixed point with 7 fraction bits
        this.setPlayerX(this.startPointX[0] << 7);
        // Shift binds looser than + and -, so this is (y + 20 - 31) << 7. A start point at y = 100
        // gives 89 << 7 = 11392.
        this.setPlayerY(this.startPointY[0] + 20 - 31 << 7);
        // Called after the new position is set, so the camera moves toward the start point on the
        // first call.
        this.updateCamera();
        this.velocityX = 0;
        this.targetVelocityX = 0;
        this.velocityY = 0;
        this.grabColumn = -1;
        this.grabRow = -1;
        // Treasures count per level; the score multiplier in checkLevelEnd uses this level's
        // treasures.
        this.treasures = 0;
        this.lastGrabColumn = -1;
        this.lastGrabRow = -1;
        this.hitTimer = 0;
        this.livesBlinkTimer = 0;
        // lives never drops below 3 on reset, but a larger value is kept.
        if (this.lives < 3)
        {
            this.lives = 3;
        }

        // This is called last so the state change takes effect; setPlayerState ignores a request for
        // the state already current.
        this.setPlayerState(1);
    }

    /**
     * Runs one loading step for the target scene. Level loading uses steps 1 to 3, the menu uses
     * step 3, and the other step numbers do nothing.
     */
    public void runLoadingStep(int target, int step)
    {
        if (target == 3)
        {
            switch (step)
            {
                case 3:
                    this.buildMenu();
                    break;
                default:
                    break;
            }
        }
        else if (target == 2)
        {
            switch (step)
            {
                case 1:
                    // Only level 0 shows its first sign automatically.
                    this.firstSignPending = this.selectedLevel == 0;
                    this.loadImage(10);
                    this.currentLevel = this.selectedLevel;
                    this.splashTimer = 0;
                    // The level must be loaded before loadImage(4), (8) and (9), since enemy
                    // images check the counts that load sets.
                    this.startLevel(this.currentLevel);
                    this.resultTimer = 0;
                    this.resultKind = 0;
                    this.levelTimer = 0;
                    this.loadImage(4);
                    this.loadImage(8);
                    this.loadImage(9);
                    break;

                // Step 2 of level loading. nativeImage must be loaded before initNativePaths,
                // which reads its height. It is only loaded when walking or spear natives exist,
                // and only then does initNativePaths touch it.
                case 2:
                    this.loadImage(3);
                    this.loadImage(1);
                    this.loadImage(0);
                    this.computeFishBounds();
                    this.ridingPlatform = -1;
                    this.initNativePaths();
                    this.placeCrocodiles();
                    break;

                // Step 3. numbersImage is loaded first because initBoulderPaths reads its height.
                // resetPlayer needs the start points read in step 1.
                case 3:
                    this.loadImage(7);
                    this.loadImage(5);
                    this.loadImage(2);
                    this.initBoulderPaths();
                    this.resetPlayer();
                    this.initDoors();
                    // placeCrocodiles runs again here, after initDoors has written the door tiles.
                    this.placeCrocodiles();
                    this.clearDebris();
                    this.loadImage(11);
                    this.loadImage(12);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Writes each crocodile into the map: tile 27 in the two cells above its stored row and the
     * crocodile tiles 101 and 102 in the two cells of that row. tileAt reads 101 and 102 as 0, so
     * the crocodile itself is not solid.
     */
    public void placeCrocodiles()
    {
        for (int index = 0; index < this.crocodileCount; ++index)
        {
            int column = this.crocodileX[index];
            // Crocodile positions are in tiles; the row above the stored one gets the cover tiles.
            int row = this.crocodileY[index] - 1;
            this.setTile(column, row, 27, false);
            this.setTile(column + 1, row, 27, false);
            // The true flag makes drawTile take the image from crocodileImage, frame 0 for 101 and
            // frame 1 for 102.
            this.setTile(column, row + 1, 101, true);
            this.setTile(column + 1, row + 1, 102, true);
        }
    }

    /**
     * Computes each fish's box around its whole path, widened by the 18 by 16 sprite, for the
     * on-screen test in updateFish. For a path with x from 40 to 100 and y at 60 only, the box is
     * x 40, y 60, width 78, height 16.
     */
    public void computeFishBounds()
    {
        for (int index = 0; index < this.fishCount; ++index)
        {
            int minX = 10000;
            int minY = 10000;
            int maxX = -10000;
            int maxY = -10000;

            for (int point = 0; point < this.fishPathLength[index]; ++point)
            {
                int x = this.fishPathX[index][point];
                int y = this.fishPathY[index][point];
                if (x < minX)
                {
                    minX = x;
                }

                if (x > maxX)
                {
                    maxX = x;
                }

                if (y < minY)
                {
                    minY = y;
                }

                if (y > maxY)
                {
                    maxY = y;
                }
            }

            // The box grows by the sprite size at the far corner only, because path points are
            // sprite top-left corners.
            maxX += 18;
            maxY += 16;
            // Five ints per fish: x, y, width and height here, and slot 4 holds the on-screen flag
            // written by updateFish.
            this.fishBounds[index * 5] = minX;
            this.fishBounds[index * 5 + 1] = minY;
            this.fishBounds[index * 5 + 2] = maxX - minX;
            this.fishBounds[index * 5 + 3] = maxY - minY;
        }
    }

    /**
     * Records for each door whether any of its cells is water in the map, then writes the door's
     * tiles for its current state.
     */
    public void initDoors()
    {
        for (int index = 0; index < this.doorCount; ++index)
        {
            this.doorInWater[index] = false;

            for (int column = 0; column < this.doorWidth[index]; ++column)
            {
                for (int row = 0; row < this.doorHeight[index]; ++row)
                {
                    // Water is tested against the map before updateDoorTiles overwrites the
                    // door's own tiles. Tile coordinates times 20 give pixels.
                    if (this.isWaterTile((this.doorX[index] + column) * 20, (this.doorY[index] + row) * 20))
                    {
                        this.doorInWater[index] = true;
                    }
                }
            }

            // The water test above must come first, since this call overwrites the cells with door
            // tiles.
            this.updateDoorTiles(index);
        }
    }

    /**
     * Writes tile 100 into every cell of a closed door, tile 17 into an open door that stood in
     * water and tile 38 otherwise. Synchronised so painting does not see half a door.
     */
    public synchronized void updateDoorTiles(int index)
    {
        int tile;
        // Closed takes precedence over in water.
        if (this.doorClosed[index])
        {
            tile = 100;
        }
        else if (this.doorInWater[index])
        {
            tile = 17;
        }
        else
        {
            tile = 38;
        }

        for (int column = 0; column < this.doorWidth[index]; ++column)
        {
            for (int row = 0; row < this.doorHeight[index]; ++row)
            {
                this.setTile(this.doorX[index] + column, this.doorY[index] + row, tile, false);
            }
        }
    }

    /**
     * Moves each boulder path point to where the boulder's centre is drawn, then places the
     * boulder at its first point. The shift is applied to the stored path, so it must run once
     * after each load.
     */
    public void initBoulderPaths()
    {
        for (int index = 0; index < this.boulderCount; ++index)
        {
            for (int point = 0; point < this.boulderPathLength[index]; ++point)
            {
                // With a 13-pixel-high numbersImage the two lines move y by -13 + 26 + 6, that is
                // 19 px down; x moves 10 px to the tile's centre.
                this.boulderPathY[index][point] -= this.numbersImage.getHeight();
                this.boulderPathY[index][point] += 26 + this.numbersImage.getHeight() / 2;
                this.boulderPathX[index][point] += 10;
            }

            // There are two slots per boulder, starting at the first path point, so every path needs
            // at least one point.
            this.boulderPositions[index << 1] = this.boulderPathX[index][0];
            this.boulderPositions[(index << 1) + 1] = this.boulderPathY[index][0];
        }
    }

    /**
     * Moves each native path to stand on its tiles, puts every native at its first point and
     * computes each path's bounding box for the on-screen test.
     */
    public void initNativePaths()
    {
        for (int index = 0; index < this.nativeCount; ++index)
        {
            for (int point = 0; point < this.nativePathLength[index]; ++point)
            {
                // This is an in-place shift, like the boulder paths: Y moves by 26 minus the sprite
                // height, once per load.
                this.nativePathY[index][point] -= this.nativeImage.getHeight();
                this.nativePathY[index][point] += 26;
            }

            this.nativeX[index] = this.nativePathX[index][0];
            this.nativeY[index] = this.nativePathY[index][0];
        }

        for (int index = 0; index < this.spearNativeCount; ++index)
        {
            for (int point = 0; point < this.spearNativePathLength[index]; ++point)
            {
                this.spearNativePathY[index][point] -= this.nativeImage.getHeight();
                this.spearNativePathY[index][point] += 26;
            }

            this.spearNativeX[index] = this.spearNativePathX[index][0];
            this.spearNativeY[index] = this.spearNativePathY[index][0];
        }

        // The bounds use a 19 by 32 sprite, the size that drawNative and hitEnemies use for
        // natives.
        int spriteWidth = 19;
        int spriteHeight = 32;

        for (int index = 0; index < this.nativeCount; ++index)
        {
            int minX = 10000;
            int minY = 10000;
            int maxX = -10000;
            int maxY = -10000;

            for (int point = 0; point < this.nativePathLength[index]; ++point)
            {
                int x = this.nativePathX[index][point];
                int y = this.nativePathY[index][point];
                if (x < minX)
                {
                    minX = x;
                }

                if (x > maxX)
                {
                    maxX = x;
                }

                if (y < minY)
                {
                    minY = y;
                }

                if (y > maxY)
                {
                    maxY = y;
                }
            }

            int right = maxX + spriteWidth;
            int bottom = maxY + spriteHeight;
            this.nativeBounds[index * 5] = minX;
            this.nativeBounds[index * 5 + 1] = minY;
            this.nativeBounds[index * 5 + 2] = right - minX;
            this.nativeBounds[index * 5 + 3] = bottom - minY;
            // Slot 4 starts at 1, marking the native as on screen until updateNative first tests
            // it.
            this.nativeBounds[index * 5 + 4] = 1;
        }

        for (int index = 0; index < this.spearNativeCount; ++index)
        {
            int minX = 10000;
            int minY = 10000;
            int maxX = -10000;
            int maxY = -10000;

            for (int point = 0; point < this.spearNativePathLength[index]; ++point)
            {
                int x = this.spearNativePathX[index][point];
                int y = this.spearNativePathY[index][point];
                if (x < minX)
                {
                    minX = x;
                }

                if (x > maxX)
                {
                    maxX = x;
                }

                if (y < minY)
                {
                    minY = y;
                }

                if (y > maxY)
                {
                    maxY = y;
                }
            }

            int right = maxX + spriteWidth;
            int bottom = maxY + spriteHeight;
            this.spearNativeBounds[index * 5] = minX;
            this.spearNativeBounds[index * 5 + 1] = minY;
            this.spearNativeBounds[index * 5 + 2] = right - minX;
            this.spearNativeBounds[index * 5 + 3] = bottom - minY;
            this.spearNativeBounds[index * 5 + 4] = 1;
        }
    }

    public void clearDebris()
    {
        // Only Y is cleared; the other debris arrays keep their values.
        for (int index = 0; index < 8; ++index)
        {
            this.debrisType[index] = 0;
        }
    }

    /**
     * Screen size used by the on-screen tests, the camera clamp and the full-screen clips.
     */
    private static final int SCREEN_W    = 240;
    private static final int SCREEN_H    = 266;

    // Moves the debris pieces and removes those that leave the map or hit something
    public void updateDebris() {
        int i;

        for (i = 0; i < 8; i++) 
        {
            // Type 1 is the player's stone: it moves at full speed, damages enemies and pulls
            // levers. Every other nonzero type is an enemy shot that moves at half speed and hurts
            // the player.
            if (debrisType[i]==1) 
            {
                // A speed of v moves v * 26 / 12 units of 1/128 px per step; speed 563 moves 1219
                // units, about 9.5 px.
                debrisX[i] += (debrisVelocityX[i]*2600/100)/12;
                debrisY[i] += (debrisVelocityY[i]*2600/100)/12; 
                
                // Despite the names these are pixel coordinates, which tileAt and isWaterTile
                // expect.
                int nextTileX=debrisX[i]>>7;
                int nextTileY=debrisY[i]>>7;
        
                // Compared in pixels against the map's bottom edge; a shot leaving through the top
                // or sides is stopped only by the tiles tileAt clamps to.
                if (nextTileY>20*(mapHeight)) 
                {
                    debrisType[i] = 0; // below the map
                } else 
                {
                    boolean isWall1 = (tileTypes[tileAt(nextTileX, nextTileY)] == 3 || isWaterTile(nextTileX, nextTileY));
                    // Both tests run before the result is used and both act at once: hitsLever
                    // pulls the lever and hitEnemies damages every enemy in the 3 by 3 box around
                    // the point.
                    boolean canKickWall = hitsLever(nextTileX - 1, nextTileY - 1, 3, 3);
                    boolean hitWall2 = hitEnemies(nextTileX - 1, nextTileY - 1, 3, 3);
                    if (!canKickWall && !hitWall2 && isWall1 ) 
                    {
                        // The dust effect appears only when terrain alone stopped the stone.
                        addPopup(12, (debrisX[i]) >> 7, (debrisY[i]) >> 7);
                    }

                    if (hitWall2 || canKickWall || isWall1) {
                        debrisType[i] = 0;
                    } 
                     
                    // Gravity for the stone: 66 per step, with a fall speed capped at 600.
                    debrisVelocityY[i] += 66;  

                    if (debrisVelocityY[i] > 600) 
                    {
                        debrisVelocityY[i] = 600;
                    }                   
                }
            } else if (debrisType[i]!=0) {
                // Enemy shots move at half the stone's rate, v * 13 / 12 units per step.
                debrisX[i] += (debrisVelocityX[i]*2600/2/100)/12;
                debrisY[i] += (debrisVelocityY[i]*2600/2/100)/12; 
                
                int nextTileX=debrisX[i]>>7;
                int nextTileY=debrisY[i]>>7;
        
                if (nextTileY>20*(mapHeight)) 
                {
                    debrisType[i] = 0; // below the map
                } else {
                    boolean isWall1 = (tileTypes[tileAt(nextTileX, nextTileY)] == 3 || isWaterTile(nextTileX, nextTileY));
                    // hitsPlayer also costs the player a life through loseLife, which respects the
                    // grace timer.
                    boolean hitWall2 = hitsPlayer(nextTileX - 1, nextTileY - 1, 3, 3);
                    if (hitWall2 || isWall1) {
                        debrisType[i] = 0;
                    }   
                    // Enemy shots fall more slowly, 25 per step, but may reach 800.
                    debrisVelocityY[i] += 25;
                    if (debrisVelocityY[i] > 800) 
                    {
                        debrisVelocityY[i] = 800;
                    } 
                }
            }
        }
    }

    /**
     * Starts a new game at the first level of a group: the menu passes list index plus one, and
     * resume passes 0. The level numbers match the group ranges used by the loading screen and
     * checkLevelEnd.
     */
    public void startGroup(int group) {
        // Groups 0, 1 and any group above 6 start at level 0.
        if (group == 2) selectedLevel = 3;
        else if (group == 3) selectedLevel = 6;
        else if (group == 4) selectedLevel = 10;
        else if (group == 5) selectedLevel = 12;
        else if (group == 6) selectedLevel = 15;
        else selectedLevel = 0;
        
        lives = 3;
        ammo = 0;
        totalScore = 0;
        demoMode = false;
        gameOverTimer = 0;
        stepTime = 0;
        active = true;
        resumeAvailable = false;
        // Loading target 2 is a level; runLoadingStep loads selectedLevel.
        startLoading(2);
    }

    //----- Lifecycle -----
    public void resume() {
        // Leaving pause goes to the level menu when a save exists and a second group is unlocked,
        // and otherwise starts group 0, which begins at level 0.
        demoMode = false;
        // The game enters scene 3, the level menu, only with a save and more than one group; otherwise it
        // restarts through startGroup(0).
        if (hasSavedGame && unlockedGroups > 1) {
            startLoading(3);
        } else {
            startGroup(0);
        }
        super.resume();
    }

    /**
     * Sound is stopped while paused; active stays true so the game still reports itself as
     * running.
     */
    public void pause() {
        SoundManager.stop();
        active = true;
        super.pause();
    }

    /**
     * Clears the movement and fire keys, then either starts the saved level or restarts the level
     * music.
     */
    public void update() {
        demoMode = false;
        clearDirectionKeys();
        clearFireKey();
        // resumeAvailable is set by init for a valid save and is consumed here, so this branch
        // runs at most once per launch.
        if (resumeAvailable) {
            // A restart restores selectedLevel from savedLevel, not from the level table.
            selectedLevel = savedLevel;
            startLoading(2);
            demoMode = false;
            resumeAvailable = false;
            gameOverTimer = 0;
            stepTime = 0;
            active = true;
            lives = 3;
            ammo = 0;
            treasures = 0;
        } else if (scene == 2 && resultKind == 0) {
            // This check runs on every update while in scene 2 with resultKind 0 (no result text).
            if (underwaterMusic) {
                SoundManager.play(13, 50);
            } else {
                SoundManager.play(12, 50);
            }
        }
        super.update();
    }

    /**
     * Stops sound and frees both the level and the menu before the base class stops.
     */
    public void stop() {
        SoundManager.stop();
        releaseScene(2);
        releaseScene(3);
        super.stop();
    }

    public void clearState() {
    }

    /**
     * The four inset helpers shrink a box by 6 px on each side for tile probes. For the 19 by 31
     * player box at (100, 50): left 106, right 113, top 56, bottom 74.
     */
    public int innerRight(int x, int width) {
        return x + width - 6;
    }

    public int innerLeft(int x, int width) {
        return x + 6;
    }

    public int innerTop(int y, int height) {
        return y + 6;
    }

    /**
     * The bottom inset counts from the last row, y + height - 1, so it is one pixel more than a
     * plain 6 px inset.
     */
    public int innerBottom(int y, int height) {
        return y + height - 1 - 6;
    }

    //----- Main loop -----
    public synchronized void tick(int delta, int z) {
        // tileAnimClock runs in every scene, so tile phases keep changing during loading and the
        // menu as well.
        tileAnimClock = (tileAnimClock + delta) % 1600;
        switch (scene) {
            case 1 :
                // loading: one step per 600 ms, five steps in total
                if (loadingStep < 5) {
                    // A step runs only while loadingScreenShown is set. Step 3 leaves loadingDelay at 0 or below,
                    // so step 4 follows on the very next tick with no 600 ms wait.
                    if (loadingScreenShown) {
                        if (loadingDelay <= 0) {
                            runLoadingStep(nextScene, loadingStep);
                            
                            loadingStep++;
                            if (loadingStep != 4) loadingDelay = 600;
                        } else {
                            loadingDelay -= delta;
                        }
                    }
                } else {
                    // Loading finished: the menu List is shown for target 3, the underwater music
                    // state is reset and the level music starts for target 2.
                    if (nextScene == 3) showMenu();
                    underwaterMusic = false;
                    underwaterTimer = 0;
                    if (nextScene == 2) {
                        SoundManager.play(12,50);
                    }
                    // The scene changes only after all five steps, so scene 2 never runs on a
                    // half-loaded level.
                    scene = nextScene;
                }
                break;
            case 2 :
                // The cap keeps the timer from growing without end while a result text is left
                // open.
                if (resultTimer < 50000) resultTimer += delta;
                if (speechActive) {
                    // An open text box pauses the game; only paging and closing are processed.
                    handleScroll();
                    break;
                }
                // A non-zero resultKind (a result text) freezes the enemy timer and the other timers.
                if (resultKind == 0) {
                    animClock = (animClock + delta) % 1000;
                    updateGame(delta);
                }
                break;
            default :
                break;
        }
    }

    /**
     * Keeps the pixel copy in step with the fixed-point position.
     */
    public void setPlayerX(int px) {
        playerFixedX = px;
        playerX = playerFixedX >> 7; 
    }

    public void setPlayerY(int py) {
        playerFixedY = py;
        playerY = playerFixedY >> 7; 
    }

    /**
     * Moves the camera toward a target that centres the player, with an easing offset so it lags
     * behind sudden moves. Called once per step while playing, and by resetPlayer.
     */
    private void updateCamera() 
    {
        // Camera target in fixed point, derived from the player position
        int targetX = (playerFixedX << 2) + 4864 - 61440;
        // Shifting left by 2 turns 1/128 px into 1/512 px. 61440 / 512 = 120 is half the screen
        // width and 4864 / 512 = 9.5 half the player width; in y, 68096 / 512 = 133 and 7936 / 512
        // = 15.5 are half the screen and player heights.
        int targetY = (playerFixedY << 2) + 7936 - 68096;

        int oldCameraX = cameraTargetX;
        int oldCameraY = cameraTargetY;

        cameraTargetX = targetX;
        cameraTargetY = targetY;
        // The target's move is subtracted from the offset, so the view first stays where it was; a
        // 2-pixel step right adds 1024 to the target and puts -1024 into the offset.
        cameraOffsetY-= (cameraTargetY - oldCameraY);
        cameraOffsetX -= (cameraTargetX - oldCameraX);

        // The offset is eased back towards zero
        int targetAccelX =0, targetAccelY =0;
        // The wanted easing speed is 1028 toward zero whenever the offset is not zero.
        if (cameraOffsetX < 0) {
            targetAccelX = 1028;
        } else if (cameraOffsetX > 0) {
            targetAccelX= -1028;
        }
        if (cameraOffsetY < 0) {
            targetAccelY= 1028;
        } else if (cameraOffsetY > 0) {
            targetAccelY= -1028;
        }
        // The speed changes by at most 64 per step, so the easing starts slowly and builds up.
        if (cameraSpeedX < targetAccelX) {
            cameraSpeedX+= 64;
            if (cameraSpeedX  > targetAccelX) cameraSpeedX = targetAccelX;
        } else 
        {
            cameraSpeedX-= 64;
            if (cameraSpeedX  < targetAccelX) cameraSpeedX = targetAccelX;
        }
        if (cameraSpeedY < targetAccelY) {
            cameraSpeedY+= 64;
            if (cameraSpeedY  > targetAccelY) cameraSpeedY = targetAccelY;
        } else {
            cameraSpeedY-= 64;
            if (cameraSpeedY  < targetAccelY) cameraSpeedY = targetAccelY;
        }
        // Apply easing to actual camera position
        if (cameraSpeedX < 0) {
            // The offset may reach zero but not cross it, so easing never overshoots.
            cameraOffsetX+= cameraSpeedX;
            if (cameraOffsetX< 0) cameraOffsetX= 0;
        } else 
        {
            cameraOffsetX+= cameraSpeedX;
            if (cameraOffsetX> 0) cameraOffsetX= 0;
        }
        if (cameraSpeedY < 0) {
            cameraOffsetY+= cameraSpeedY;
            if (cameraOffsetY< 0) cameraOffsetY= 0;
        } else 
        {
            cameraOffsetY+= cameraSpeedY;
            if (cameraOffsetY> 0) cameraOffsetY=0;
        }
        // Cap the offset
        if (cameraOffsetX> 10 << 10) cameraOffsetX= 10 << 10;
        else if (cameraOffsetX< -10 << 10) cameraOffsetX= -10 << 10;
        // The offset is held within 20 px, so the camera never lags further than that.
        if (cameraOffsetY> 10 << 10) cameraOffsetY= 10 << 10;
        else if (cameraOffsetY< -10 << 10) cameraOffsetY= -10 << 10;

        // Shifting right by 9 turns 1/512 px into pixels.
        cameraX = (cameraTargetX+cameraOffsetX)>>9;
        cameraY = (cameraTargetY+cameraOffsetY)>>9;

        // Clamp to the map
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
       
        // The right and bottom clamps keep one spare pixel inside the map.
        if (cameraX + SCREEN_W  >= mapWidth*20 ) cameraX = mapWidth*20 - SCREEN_W - 1;
        if (cameraY + SCREEN_H  >= mapHeight*20) cameraY = mapHeight*20 - SCREEN_H - 1;
    }

    // Merges the pressed keys into the four direction flags; opposite directions cancel out
    private void resolveInput() {
        // The diagonal keys feed two directions each. Held and latched presses both count, so a
        // quick tap between steps still moves the player once.
        diagonal = false;
        keysPressed[0] = keysHeld[0] || keysHeld[6] || keysHeld[5] || keysPressed[0] || keysPressed[6] || keysPressed[5];
        keysPressed[2] = keysHeld[2] || keysHeld[8] || keysHeld[7] || keysPressed[2] || keysPressed[8] || keysPressed[7];
        keysPressed[1] = keysHeld[1] || keysHeld[5] || keysHeld[7] || keysPressed[1] || keysPressed[5] || keysPressed[7];
        keysPressed[3] = keysHeld[3] || keysHeld[6] || keysHeld[8] || keysPressed[3] || keysPressed[6] || keysPressed[8];
        keysPressed[5] = false;
        keysPressed[7] = false;
        keysPressed[6] = false;
        keysPressed[8] = false;
        // Equal flags, both set or both clear, are cleared together, so opposite keys cancel.
        if (keysPressed[0] == keysPressed[2]) {
            keysPressed[0] = false;
            keysPressed[2] = false;
        }
        if (keysPressed[1] == keysPressed[3]) {
            keysPressed[1] = false;
            keysPressed[3] = false;
        }
        // Set when one vertical and one horizontal direction remain, which slows swimming to 210.
        diagonal = (keysPressed[1] || keysPressed[3]) && (keysPressed[0] || keysPressed[2]);
        // Fire is read from the held state only; a fire press released before this step is
        // dropped.
        keysPressed[4] = keysHeld[4];
    }

    /**
     * Rope controls: up and down slide along the rope 15 units per step, and left or right jumps
     * off with 555 sideways and, unless down is held, -1080 upward.
     */
    public void applyRopeInput() {
        // The jump speed is 370 plus this 185, 555 in all.
        int speed = 185;
        if (keysPressed[0]) {
            // The left limit is 128. Reaching it clears input, and pushing against it switches to
            // state 6.
            if (ropePosition > 128) {
                ropePosition -= 15;
                if (ropePosition <= 128) {
                    clearDirectionKeys();
                    ropePosition = 128;
                }
            } else {
                // Pushing up at the top leaves the rope in state 6 with an upward push.
                setPlayerState(6);
                velocityY = -1080;
                targetVelocityX = 0;
            }
        } else if (keysPressed[2]) {
            // The right limit is ((ropePoints[ropeIndex]-1)<<7)-10. For a value of 5 that is
            // 502.
            if (ropePosition < ((ropePoints[ropeIndex] - 1) << 7) - 10) {
                ropePosition += 15;
                if (ropePosition >= ((ropePoints[ropeIndex] - 1) << 7) - 10) {
                    clearDirectionKeys();
                    ropePosition = ((ropePoints[ropeIndex] - 1) << 7) - 10;
                }
            } else {
                // Pushing down at the bottom leaves the rope with no vertical speed, so the player
                // falls.
                setPlayerState(6);
                velocityY = 0;
                targetVelocityX = 0;
            }
        }
        // The first sideways press toward the other side only turns the player; the next one
        // jumps.
        if (keysPressed[1]) {
            // A change of direction clears input instead of acting, unless playerState is 6.
            if (facing != 1 && playerState != 6) {
                clearDirectionKeys();
            } else {
                if (!keysPressed[2]) {
                    velocityY = -1080;
                }
                targetVelocityX = 370 + speed;
                setPlayerState(6);
            }
            // Facing changes in both cases, so the next press in the same direction jumps.
            facing = 1;
        } else if (keysPressed[3]) {
            if (facing != 0 && playerState != 6) {
                clearDirectionKeys();
            } else {
                if (!keysPressed[2]) {
                    velocityY = -1080;
                }
                targetVelocityX = -(370 + speed);
                setPlayerState(6);
            }
            facing = 0;
        }
    }

    /**
     * Places a projectile in the next ring slot, overwriting whatever was there, so at most eight
     * can fly at once. Takes pixel coordinates and stores 1/128 px.
     */
    public void spawnDebris(int type, int velocityX, int velocityY, int x, int y) {
        debrisX[debrisSlot] = x << 7;
        debrisY[debrisSlot] = y << 7;
        debrisVelocityX[debrisSlot] = velocityX;
        debrisVelocityY[debrisSlot] = velocityY;
        debrisType[debrisSlot] = type;
        debrisSlot = (debrisSlot + 1) % 8;
    }

    /** Approximate distance: the longer axis plus 0.4 of the shorter one. */
    public int distanceEstimate(int dx, int dy) {
        // For dx 30 and dy 40 this gives 40 + 12 = 52, where the true distance is 50.
        int absX = absValue(dx);
        int absY = absValue(dy);
        if (absX > absY) {
            return absX + 4 * absY / 10;
        }
        return absY + 4 * absX / 10;
    }

    /**
     * Check if terrain blocks passage between two points.
     * @param dx world dx
     * @param dy world dy
     * @param originX start x
     * @param originY start y
     * @param breakableFlag if true, tile 18 does not block
     */
    public boolean hasLineOfSight(int dx, int dy, int originX, int originY, boolean breakableFlag) {
        // A zero vector is bumped to dx 1 so the step sizes below never divide by zero.
        if (dx == 0 && dy == 0) dx = 1;
        // The walk starts at the target end and steps 20 px along the longer axis back toward the
        // origin, testing the tile under each point, the origin included.
        int currentDx = dx, currentDy = dy;
        boolean clear = true;
        // Step along the major axis
        if (absValue(dx) > absValue(dy)) {
            // Tile 18 is let through only when breakableFlag is set, which findNearestLever uses.
            if ((tileTypes[tileAt(originX + currentDx, originY + currentDy)] == 3) && !(breakableFlag && (tileAt(originX + currentDx, originY + currentDy) == 18))) clear = false;
            while (currentDx != 0 && clear) {
                if (currentDx > 0) { currentDx -= 20; if (currentDx < 0) currentDx = 0; }
                else       { currentDx += 20; if (currentDx > 0) currentDx = 0; }
                // The shorter axis moves in proportion: for dx 50 and dy 20 it moves 8 per step,
                // testing offsets (50, 20), (30, 12), (10, 4) and (0, 0).
                if (currentDy > 0) { currentDy -= (absValue(dy) * 20) / absValue(dx); if (currentDy < 0) currentDy = 0; }
                else if (currentDy < 0) { currentDy += (absValue(dy) * 20) / absValue(dx); if (currentDy > 0) currentDy = 0; }
                if ((tileTypes[tileAt(originX + currentDx, originY + currentDy)] == 3) && !(breakableFlag && (tileAt(originX + currentDx, originY + currentDy) == 18))) clear = false;
            }
        } else {
            if ((tileTypes[tileAt(originX + currentDx, originY + currentDy)] == 3) && !(breakableFlag && (tileAt(originX + currentDx, originY + currentDy) == 18))) clear = false;
            while (currentDy != 0 && clear) {
                if (currentDy > 0) { currentDy -= 20; if (currentDy < 0) currentDy = 0; }
                else       { currentDy += 20; if (currentDy > 0) currentDy = 0; }
                if (currentDx > 0) { currentDx -= (absValue(dx) * 20) / absValue(dy); if (currentDx < 0) currentDx = 0; }
                else if (currentDx < 0) { currentDx += (absValue(dx) * 20) / absValue(dy); if (currentDx > 0) currentDx = 0; }
                if ((tileTypes[tileAt(originX + currentDx, originY + currentDy)] == 3) && !(breakableFlag && (tileAt(originX + currentDx, originY + currentDy) == 18))) clear = false;
            }
        }
        
        return clear;
    }

    /** Check if target is far away (needs ammo) */
    public boolean isFarAway(int dx, int dy) {
        // Beyond 30 px across or 15 px up or down a target needs a thrown stone; nearer ones are
        // struck.
        return (absValue(dy) > 15) || (absValue(dx) > 30);
    }

    /** Check if the lever's mode differs from the state of a linked platform or door */
    private boolean leverWouldSwitch(int i) {
        // Mode 2 is always targetable. Otherwise the lever is targetable when its on state
        // (mode 0) differs from any platform or door linked to the same id.
        if (leverMode[i] == 2) return true;
        
        // A lever of mode 0 closes doors and starts platforms; another mode other than 2 opens and
        // stops them.
        boolean switchesOn = leverMode[i] == 0;
        int targetId = leverSwitchId[i];
        
        for (int j = 0; j < platformCount; j++) 
        {
            if (targetId == platformSwitchId[j] && switchesOn != platformOn[j]) 
            {
                return true;
            }
        }
        
        for (int j = 0; j < doorCount; j++) 
        {
            if (targetId == doorSwitchId[j] && switchesOn != doorClosed[j]) 
            {
                return true;
            }
        }
        
        return false;
    }

    /** Find the nearest reachable lever in the facing direction */
    public void findNearestLever(int px, int py, int facing, int maxDist) 
    {
        // The nearer-than test uses <, so of two levers at equal distance the first in the array
        // is kept.
        for (int i = 0; i < leverCount; i++) 
        {
            int dx = leverX[i] + 10 - px;
            int dy = leverY[i] + 10 - py;
            int dist = distanceEstimate(dx, dy);
            // The lever must be in front of the player, with no solid tile between, tile 18
            // excepted.
            if (dist < maxDist && 
                ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) && 
                hasLineOfSight(dx, dy, px, py, true)) {
                // targetNeedsThrow is written before the ammo check, so it reflects the last lever
                // tested in range.
                targetNeedsThrow = isFarAway(dx, dy);
                if (!targetNeedsThrow || ammo > 0) {
                    if (!leverWouldSwitch(i)) continue;
                    maxDist = dist;
                    targetIndex = i;
                    targetKind=8;
                }
            }
        }
        // The closest distance found becomes targetRange, which the next search in updatePlayer
        // must beat.
        targetRange = maxDist;
    }

    /** Find the nearest hint sign within reach */
    private void findNearestSign(int px, int py, int facing, int maxDist) {
        // Signs need neither the facing direction nor a clear line, only to be within strike
        // reach.
        for (int i = 0; i < signCount; i++) 
        {
            int dx = signX[i] + 10 - px;
            int dy = signY[i] + 10 - py;
            int dist = distanceEstimate(dx, dy);
            if (dist < maxDist && !(isFarAway(dx, dy))) {
                targetNeedsThrow = false;
                maxDist = dist;
                targetIndex = i;
                targetKind=3;
                
                // The first sign's hint opens the moment sign 0 becomes the nearest sign in reach,
                // without a key press.
                if (firstSignPending && i==0) 
                {
                    showHint(i);
                    firstSignPending = false;
                }
            }
        }
        targetRange = maxDist;
    }

    /** Find the nearest reachable walking native in the facing direction */
    private void findNearestNative(int px, int py, int facing, int maxDist) {
        // The aim and hit offsets of 9 and 16 are the centre of the 19 by 32 native sprite.
        for (int i = 0; i < nativeCount; i++) 
        {
            // Native bounds use a stride of 5, and element 4 must equal 1.
            if (nativeBounds[i * 5 + 4] == 1 && nativeRespawnTimer[i] == 0 && nativeHealth[i] > 0) 
            {
                // Natives waiting to respawn or already beaten are skipped by the test above.
                int dx = nativeX[i] + 9 - px;
                int dy = nativeY[i] + 16 - py;
                int dist = distanceEstimate(dx, dy);
                if (dist < maxDist && 
                    ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) && 
                    hasLineOfSight(dx, dy, px, py, false)) {
                    targetNeedsThrow = isFarAway(dx, dy);
                    if (!targetNeedsThrow || ammo > 0) {
                        maxDist = dist;
                        targetIndex = i;
                        targetKind=11;
                    }
                }
            }
        }
        targetRange = maxDist;
    }
    
    /** Find the nearest reachable monkey in the facing direction */
    private void findNearestMonkey(int px, int py, int facing, int maxDist) {
        // monkeyOnScreen comes from drawMonkey, so only monkeys drawn in the last frame can be
        // aimed at.
        for (int i = 0; i < monkeyCount; i++) 
        {
            if (monkeyHealth[i] > 0 && monkeyOnScreen[i]) 
            {
                // 11 and 13 are half of the 22 by 27 monkey box, rounded down.
                int dx = monkeyX[i] + 11 - px;
                int dy = monkeyY[i] + 13 - py;
                int dist = distanceEstimate(dx, dy);
                if (dist < maxDist && 
                    ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) && 
                    hasLineOfSight(dx, dy, px, py, false)) {
                    targetNeedsThrow = isFarAway(dx, dy);
                    if (!targetNeedsThrow || ammo > 0) {
                        maxDist = dist;
                        targetIndex = i;
                        targetKind=14;
                    }
                }
            }
        }
        targetRange = maxDist;
    }

    /** Find the nearest reachable mega monkey in the facing direction */
    private void findNearestMegaMonkey(int px, int py, int facing, int maxDist) {
        for (int i = 0; i < megaMonkeyCount; i++)
            if (megaMonkeyHealth[i] > 0) {
                // The mega monkey's centre is 25 and 22 into its 50 by 45 box.
                int dx = megaMonkeyX[i] + 25 - px;
                int dy = megaMonkeyY[i] + 22 - py;
                int dist = distanceEstimate(dx, dy);
                if (dist < maxDist &&
                    ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) &&
                    hasLineOfSight(dx, dy, px, py, false)) {
                    targetNeedsThrow = isFarAway(dx, dy);
                    if (!targetNeedsThrow || ammo > 0) {
                        maxDist = dist;
                        targetIndex = i;
                        targetKind=16;
                    }
                }
            }
        targetRange = maxDist;
    }

    /** Find the nearest reachable mosquito in the facing direction */
    private void findNearestMosquito(int px, int py, int facing, int maxDist) {
        // Only living mosquitoes are searched; the centre offsets 11 and 8 fit the 22 by 17 box.
        for (int i = 0; i < mosquitoCount; i++) 
        {
            if (mosquitoHealth[i] > 0) 
            {
                // Mosquito positions are stored at a >>9 scale.
                int dx = (mosquitoX[i] >> 9) + 11 - px;
                int dy = (mosquitoY[i] >> 9) + 8 - py;
                int dist = distanceEstimate(dx, dy);
                if (dist < maxDist && 
                    ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) && 
                    hasLineOfSight(dx, dy, px, py, false)) {
                    targetNeedsThrow = isFarAway(dx, dy);
                    if (!targetNeedsThrow || ammo > 0) {
                        maxDist = dist;
                        targetIndex = i;
                        targetKind=4;
                    }
                }
            }
        }
        targetRange = maxDist;
    }

    /** Find the nearest reachable spear native in the facing direction */
    private void findNearestSpearNative(int px, int py, int facing, int maxDist) {
        for (int i = 0; i < spearNativeCount; i++) {
            if (spearNativeBounds[i * 5 + 4] == 1 && spearNativeHealth[i] > 0) {
                // Spear natives count only while their bounds are on screen, flag 1 in slot 4.
                int dx = spearNativeX[i] + 9 - px;
                int dy = spearNativeY[i] + 16 - py;
                int dist = distanceEstimate(dx, dy);
                if (dist < maxDist && 
                    ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) && 
                    hasLineOfSight(dx, dy, px, py, false)) {
                    targetNeedsThrow = isFarAway(dx, dy);
                    if (!targetNeedsThrow || ammo > 0) {
                        maxDist = dist;
                        targetIndex = i;
                        targetKind=12;
                    }
                }
            }
        }
        targetRange = maxDist;
    }

    /**
     * Launches one projectile from the given box, aimed at the current target of kind targetKind
     * or fired straight when there is none.
     */
    private void throwStone(int type, int baseSpeed, int spawnX, int spawnY, int width, int height, int facing) {
        // The stone starts at the box centre, a quarter of the way down, and aims at the target's
        // centre.
        int dx = 0;
        int dy = 0;
        int vx = baseSpeed;
        int vy = baseSpeed;
        boolean use4x = false;

        // Select target based on enemy type
        if (targetKind == 4) {
            dx = (mosquitoX[targetIndex] >> 9) + 10 - (spawnX + (width / 2));
            dy = (mosquitoY[targetIndex] >> 9) + 10 - (spawnY + (height / 5));
        } else if (targetKind == 0xc) {
            dx = (spearNativeX[targetIndex]) + 10 - (spawnX + (width / 2));
            dy = (spearNativeY[targetIndex]) + 10 - (spawnY + (height / 5));
        } else if (targetKind == 0xb) {
            dx = (nativeX[targetIndex]) + 10 - (spawnX + (width / 2));
            dy = (nativeY[targetIndex]) + 10 - (spawnY + (height / 5));
        } else if (targetKind == 0x10) {
            dx = (megaMonkeyX[targetIndex]) + 25 - (spawnX + (width / 2));
            dy = (megaMonkeyY[targetIndex]) + 22 - (spawnY + (height / 5));
        } else if (targetKind == 0xe) {
            dx = (monkeyX[targetIndex]) + 11 - (spawnX + (width / 2));
            dy = (monkeyY[targetIndex]) + 13 - (spawnY + (height / 5));
        } else if (targetKind == 8) {
            dx = (leverX[targetIndex]) + 10 - (spawnX + (width / 2));
            dy = (leverY[targetIndex]) + 10 - (spawnY + (height / 5));
        } else {                          // Default: no target — straight shot
            use4x = true;
        }

        // Calculate velocity (vx, vy) — direction toward target
        if (!use4x) {
            // The aim is lifted a little: 4 px when the target is above and 8 px when below.
            if (dy < 0) {
                dy += 4;
            } else if (dy > 0) {
                dy -= 8;
            }

            // The longer axis gets the full speed. With base 563, dx 60 and dy -20 (adjusted to
            // -16): vx = 563 and vy = 563 * -16 / 60 = -150.
            if (absValue(dx) > absValue(dy)) {
                vx = (baseSpeed * dx) / absValue(dx);
                vy = (baseSpeed * dy) / absValue(dx);
            } else {
                vx = (baseSpeed * dx) / absValue(dy);
                vy = (baseSpeed * dy) / absValue(dy);
            }
        } else {
            // No target: straight left or right
            vx = (facing == 0) ? -vx : vx;
            vy = -vy / 4;
        }

        // One stone is used up in either case.
        ammo--;
        spawnDebris(type, vx, vy, spawnX + (width / 2), spawnY + (height / 4));
    }

    /**
     * Applies this frame's input flags to the player. resolveInput runs first so that the flag
     * checks below see current state.
     */
    public void applyInput() {
        // Reads the key flags for this step, starts strikes, throws and hint signs on fire, and
        // turns direction flags into speeds and state changes for the current playerState.
        resolveInput();

        // In water (state 4) fire does nothing.
        if (playerState != 4) {
            if (keysPressed[4]) {
                // A new action needs no climb or hang, no armed throw, no running cooldown and no
                // strike in progress.
                if (playerState != 3 && playerState != 7 && !chargingThrow && throwCooldown == 0 && strikeTimer == 0) {

                    // A press with a far target (targetNeedsThrow) and ammo only arms the shot. The actual spawn
                    // happens on the release branch below.
                    if (targetKind != -1 && targetNeedsThrow && ammo > 0) {
                        throwPower = 1100;
                        chargingThrow = true;
                        throwCooldown = 500;
                    } else {
                        // Reading a sign does not start the strike timer or pose.
                        if (targetKind != 3) {
                            strikeTimer = 500;
                        }

                        // The held fire flag is cleared so holding the key does not repeat the
                        // action on the next step.
                        keysHeld[4] = false;


                        // With targetKind -1 nothing is hit, but the strike timer still runs, so
                        // the player swings at the air.
                        if (targetKind == 0xb) hitNative(targetIndex);
                        else if (targetKind == 0xc) hitSpearNative(targetIndex);
                        else if (targetKind == 4) hitMosquito(targetIndex);
                        else if (targetKind == 8) pullLever(targetIndex);
                        else if (targetKind == 3) showHint(targetIndex);
                        else if (targetKind == 0xe) hitMonkey(targetIndex);
                        else if (targetKind == 0x10) hitMegaMonkey(targetIndex);
                    }
                }
            } else if (chargingThrow) {
                // Fires on the release that follows a charged press. Speed is throwPower scaled by
                // 512/1000, so 1100 gives 563.
                throwStone(1, (throwPower * 512) / 1000, playerX, playerY, 19, 31, facing);
                chargingThrow = false;
            }
        }

        // On a rope the direction keys are handled by applyRopeInput instead of the code below.
        if (playerState == 5) {
            applyRopeInput();
        } else {
            // Releasing down ends state 2 and returns to state 1, the falling state.
            if (playerState == 2 && keysPressed[2] == false) {
                setPlayerState(1);
            }

            if (keysPressed[0] == true) {
                // playerFixedY carries 7 fractional bits. Subtracting 370 (about 2.9 px) and
                // shifting gives the pixel row a step above. For example, 2560 gives (2560 - 370)
                // >> 7 = 17.
                if ((playerState != 8 && playerState != 1 && playerState != 6 && playerState != 3)
                        || !isBesideClimbable(playerX, playerY, 19, 31, velocityX, velocityY)
                        || !isBesideClimbable(playerX, (playerFixedY - 370) >> 7, 19, 31, velocityX, velocityY)) {
                    // Up from a ledge climbs up in state 8; up while climbing jumps off; up in
                    // water swims up; up on the ground or a platform jumps with -1080.
                    if (playerState == 7) {
                        velocityY = -864;
                        setPlayerState(8);
                    } else if (playerState == 3) {
                        // Jumping off a climbable wall pushes 92 outward unless a diagonal is
                        // held.
                        if (!diagonal) {
                            if (facing == 0) targetVelocityX = -92;
                            else targetVelocityX = 92;
                        }
                        velocityY = -1080;
                        setPlayerState(1);
                    } else if (playerState == 4) {
                        if (diagonal) velocityY = -210;
                        else velocityY = -300;
                    } else if (playerState == 0 || playerState == 9) {
                        velocityY = -1080;
                        setPlayerState(1);
                    }
                } else if (playerState == 3) {
                    // Climbing up moves 370 this step; holding up stops when no climbable tile
                    // lies 740 units, about 6 px, higher.
                    velocityY = -370;
                    if (!isBesideClimbable(playerX, (playerFixedY - 740) >> 7, 19, 31, velocityX, velocityY)) {
                        keysHeld[0] = false;
                        keysHeld[6] = false;
                        keysHeld[5] = false;
                    }
                } else {
                    // A climbable tile beside the player and a state that can start climbing
                    // enters state 3.
                    setPlayerState(3);
                }
            }

            if (keysPressed[2] == true) {
                // Down mirrors up: in water it swims down, from a ledge it drops, and otherwise it
                // enters state 2 unless already jumping from a rope or dropping from a ledge.
                if ((playerState != 3 && playerState != 8 && playerState != 1 && playerState != 6 && playerState != 2)
                        || !isBesideClimbable(playerX, playerY, 19, 31, velocityX, velocityY)
                        || !isBesideClimbable(playerX, (playerFixedY + 370) >> 7, 19, 31, velocityX, velocityY)) {
                    if (playerState == 4) {
                        if (diagonal) velocityY = 210;
                        else velocityY = 300;
                    } else if (playerState == 7) {
                        setPlayerState(8);
                    } else if (playerState != 6 && playerState != 8) {
                        setPlayerState(2);
                    }
                } else if (playerState == 3) {
                    // Climbing down stops when no climbable tile lies about 6 px below.
                    velocityY = 370;
                    if (!isBesideClimbable(playerX, (playerFixedY + 740) >> 7, 19, 31, velocityX, velocityY)) {
                        keysHeld[2] = false;
                        keysHeld[8] = false;
                        keysHeld[7] = false;
                    }
                } else {
                    setPlayerState(3);
                }
            }

            // Flag 1 sets facing 1 with positive targetVelocityX, and flag 3 sets facing 0 with
            // negative targetVelocityX. Speed is 210 diagonally or 300 in state 4, and 370 otherwise.
            if (keysPressed[1] == true) {
                // Swimming moves at 300, or 210 on a diagonal; on land the speed is 370.
                if (playerState == 4) {
                    if (diagonal) targetVelocityX = 210;
                    else targetVelocityX = 300;
                } else {
                    targetVelocityX = 370;
                }
                facing = 1;

                // Moving sideways away from the climbable wall leaves the climb, as a jump if up
                // is also held.
                if (playerState == 3 && !isBesideClimbable(playerX, playerY, 19, 31, velocityX, velocityY)) {
                    if (keysPressed[0] == true) velocityY = -1080;
                    setPlayerState(1);
                }
                // Moving sideways while hanging, with no ledge to grab on that side, lets go into
                // state 8.
                if (playerState == 7 && !tryGrab(playerX, playerY, 19, 31, velocityX, velocityY)) {
                    setPlayerState(8);
                }
            }
            if (keysPressed[3] == true) {
                if (playerState == 4) {
                    if (diagonal) targetVelocityX = -210;
                    else targetVelocityX = -300;
                } else {
                    targetVelocityX = -370;
                }
                facing = 0;

                if (playerState == 3 && !isBesideClimbable(playerX, playerY, 19, 31, velocityX, velocityY)) {
                    if (keysPressed[0] == true) velocityY = -1080;
                    setPlayerState(1);
                }
                if (playerState == 7 && !tryGrab(playerX, playerY, 19, 31, velocityX, velocityY)) {
                    setPlayerState(8);
                }
            }
        }

        // Clear movement flags
        for (int i = 0; i < 9; i++) {
            // All nine flags are cleared, so only keys still held are seen by the next
            // resolveInput.
            keysPressed[i] = false;
        }
    }

    /**
     * Tests a pixel point against closed doors only. updateFish uses it so a fish does not swim
     * through a closed door.
     */
    public boolean isInClosedDoor(int x, int y) {
        boolean inSolid = false;
        for (int i = 0; i < doorCount; i++) {
            // Cell rectangles are in 20 px tiles with half-open bounds. Only entries with doorClosed
            // set count.
            if (doorClosed[i] && x >= doorX[i] * 20 && x < (doorX[i] + doorWidth[i]) * 20 && y >= doorY[i] * 20 && y < (doorY[i] + doorHeight[i]) * 20) {
                inSolid = true;
            }
        }
        return inSolid;
    }

    /**
     * Reports a ceiling only while moving up and only when the row above the inset top is the last
     * row of a tile, so the test fires at tile boundaries.
     */
    public boolean isCeilingBlocked(int x, int y, int width, int height, int vx, int vy) {
        if (vy >= 0) {
            return false;
        } else {
            // For a box at y 100 the row is 105, which is row 5 within its tile, so no ceiling is
            // reported.
            int row = innerTop(y, height) - 1;
            int rightColumn = innerRight(x, width);
            int leftColumn = innerLeft(x, width);
            if (row % 20 != 19) {
                return false;
            } else {
                return tileTypes[tileAt(rightColumn, row)] == 3 ? true : tileTypes[tileAt(leftColumn, row)] == 3;
            }
        }
    }

    /**
     * Tiles are 20 px. The floor is only tested when the row below the box starts a new tile. Cost
     * 3 always blocks; cost 2 blocks unless playerState is 2. Otherwise the result falls back to
     * isOnDeadlyGround.
     */
    public boolean isFloorBlocked(int x, int y, int width, int height, int vx, int vy) {
        if (vy < 0) {
            return false;
        } else {
            // For the player box at y 95 the row is 95 + 24 + 1 = 120, the first row of a tile, so
            // the floor is tested; at y 100 it is 125 and the test is skipped.
            int row = innerBottom(y, height) + 1;
            int rightColumn = innerRight(x, width);
            int leftColumn = innerLeft(x, width);
            if (row % 20 != 0) {
                return false;
            } else {
                // State 2 drops through floors of class 2, but not through class 3.
                boolean dropping = playerState == 2;
                int cost = tileTypes[tileAt(rightColumn, row)];
                if (cost != 3 && (dropping || cost != 2)) {
                    cost = tileTypes[tileAt(leftColumn, row)];
                    if (cost != 3 && (dropping || cost != 2)) {
                        return isOnDeadlyGround(x, y, width, height, vx, vy);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Only landings count, when vy >= 0. ridingPlatform, platformCarryX and platformCarryY are reset on every
     * call. ridingPlatform ends up as the last platform that matched vertically, even when the
     * horizontal test then fails.
     */
    public boolean overlapsPlatform(int x, int y, int width, int height, int vy, int prevY) {
        // Tests the rows swept between the previous and current y against each platform's previous
        // and current tops, so a fall that passes a platform in one step still lands.
        int row = innerBottom(y, height) + 1;
        int rightColumn = innerRight(x, width);
        int leftColumn = innerLeft(x, width);
        // The previous row uses the same inset bottom plus one as the current row.
        int prevRow = innerBottom(prevY, height) + 1;
        int top;
        int bottom;
        if (prevRow > row) {
            top = row;
            bottom = prevRow;
        } else {
            top = prevRow;
            bottom = row;
        }

        this.ridingPlatform = -1;
        this.platformCarryX = 0;
        this.platformCarryY = 0;

        for(int i = 0; i < this.platformCount; ++i) {
            if (vy >= 0) {
                int platformX;
                // The platform's vertical range is matched in either order of platformY and platformPreviousY
                // against the rows swept since prevY. This catches fast falls that pass a platform
                // within one frame.
                if ((top > platformY[i] || bottom < platformPreviousY[i]) && (top > platformPreviousY[i] || bottom < platformY[i])) {
                    continue;
                }

                this.ridingPlatform = i;
                platformX = this.platformX[i];
                // The inset columns must lie strictly inside the platform's width.
                if (rightColumn > platformX && leftColumn < platformX + platformWidth[i]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Measures how the player box meets water. A negative result is minus the number of submerged
     * rows; a result of 0 or more means the top part is dry, half the distance to the water.
     */
    public int findWaterOffset(int x, int y, int width, int height, int vx, int vy) {
        int offset = 0;
        // Water at the box top means the whole height counts as submerged.
        if (this.isWaterAt(x, y, width, height, vx, vy)) {
            return -height;
        } else {
            // Scans down from the box top, at most 1.5 times the height. For height 31, water 10
            // px down gives -21, water 25 px down gives 12, and no water within 46 px gives 23.
            while(offset < 3 * height / 2) {
                if (!this.isWaterAt(x, y + offset, width, height, vx, vy)) {
                    ++offset;
                    continue;
                }

                // Water met within two thirds of the height counts as submerged from that row
                // down.
                return offset < 2 * height / 3 ? -(height - offset) : offset / 2;
            }

            return offset / 2;
        }
    }

    /**
     * Tests one row only, at the box's inset left and right columns; height and speeds are not
     * used.
     */
    public boolean isWaterAt(int x, int y, int width, int height, int vx, int vy) {
        int[] columns = new int[]{innerLeft(x, width), innerRight(x, width)};
        int row = y;

        for(int i = 0; i < 2; ++i) {
            if (this.isWaterTile(columns[i], row)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any inset corner is water, or when an edge tile lies under the inset bottom and
     * the bottom is more than 6 px into that tile.
     */
    public boolean isInWater(int x, int y, int width, int height, int vx, int vy) {
        int[] columns = new int[]{innerLeft(x, width), innerRight(x, width)};
        int[] rows = new int[]{innerTop(y, height), innerBottom(y, height)};

        int i;
        int j;
        for(i = 0; i < 2; ++i) {
            for(j = 0; j < 2; ++j) {
                if (this.isWaterTile(columns[j], rows[i])) {
                    return true;
                }
            }
        }

        for(i = 0; i < 2; ++i) {
            // Only the bottom row is checked for edge tiles.
            if (this.isEdgeTile(columns[i], rows[1]) && rows[1] % 20 > 6) {
                return true;
            }
        }

        return false;
    }

    /**
     * The icon number goes to drawIcon: 17 for a life, 18 for ammo and 19 for a treasure.
     */
    public void setMessageTimer(int message) {
        this.messageTimer = 800;
        this.messageIcon = message;
    }

    /**
     * Takes pixel coordinates; the tile numbers listed here are the water tiles for swimming, air
     * and particles.
     */
    public boolean isWaterTile(int x, int y) {
        int tile = tileAt(x, y);
        return tile == 16 || tile == 17 || tile == 21 || tile == 31 || tile >= 33 && tile <= 35 || tile == 49 || tile == 50 || tile >= 56 && tile < 62;
    }

    public boolean isThornTile(int x, int y) {
        int tile = tileAt(x, y);
        return tile == 2;
    }

    /**
     * Picks up items at two points on the box's centre column, halfway down and at the bottom row
     * (y + 15 and y + 30 for the player).
     */
    public void collectItems(int x, int y, int width, int height) {
        int centerX = x + width / 2;

        for(int i = 0; i < 2; ++i) {
            y += height / 2;
            int tile = tileAt(centerX, y);
            // 20 and 30, and 21 and 31, are the two animation phases that refreshTileAnim swaps
            // between.
            boolean isTreasure = tile == 20 || tile == 21 || tile == 30 || tile == 31;
            boolean isLife = tile == 19;
            boolean isAmmo = tile == 1;
            if (isTreasure) {
                ++this.treasures;
                this.setMessageTimer(19);
                // A treasure lying in water leaves water tile 17 behind; other treasures leave
                // tile 23.
                if (tile == 21 || tile == 31) {
                    this.setTileAtPixel(centerX, y, 17);
                } else {
                    this.setTileAtPixel(centerX, y, 23);
                }
            } else if (isLife && this.lives < 6) {
                ++this.lives;
                this.setMessageTimer(17);
                this.setTileAtPixel(centerX, y, 0);
            } else if (isAmmo && this.ammo < 10) {
                // Ammo adds 5 and stops at 10. At exactly 10 the pickup is not taken and stays in
                // the map.
                this.ammo += 5;
                if (this.ammo > 10) {
                    this.ammo = 10;
                }

                this.setMessageTimer(18);
                this.setTileAtPixel(centerX, y, 0);
            }
        }

    }

    /**
     * Tile 13 counts as an edge when the tile below is water, or when the point lies in the map's
     * last two tile rows.
     */
    public boolean isEdgeTile(int x, int y) {
        int tile = tileAt(x, y);
        int belowY = y + 20;
        // For a map 10 tiles high, y 160 gives belowY 180, which reaches 20 * 9, so tile 13 counts
        // without water below.
        boolean supportedBelow = belowY >= 20 * (this.mapHeight - 1) || this.isWaterTile(x, belowY);
        return tile == 13 && supportedBelow;
    }

    /**
     * Looks for tile 12 one full tile below the row under the box's inset bottom, clamped to the
     * map's last row.
     */
    public boolean isOnDeadlyGround(int x, int y, int width, int height, int vx, int vy) {
        int centerX = x + width / 2;
        int belowY = innerBottom(y, height) + 1;
        // For the player at y 95 the probe is row 120 + 20 = 140, tile row 7.
        belowY += 20;
        if (belowY >= this.mapHeight * 20) {
            belowY = this.mapHeight * 20 - 1;
        }

        return tileAt(centerX, belowY) == 12;
    }

    /**
     * Rough test before the per-point search: the box from the rope's first to last point, using
     * the first point's y as the top, against the player's 19 by 31 box.
     */
    public boolean isNearRope(int index) {
        int startX = ropePointX(index, 0);
        int startY = ropePointY(index, 0);
        int endX = ropePointX(index, this.ropePoints[index] - 1);
        int endY = ropePointY(index, this.ropePoints[index] - 1);

        int left;
        int spanX;
        if (startX < endX) {
            left = startX;
            spanX = endX - startX;
        } else {
            left = endX;
            spanX = startX - endX;
        }

        // The height endY - startY assumes the last point is lower than the anchor, which
        // ropePointY gives while the rope hangs down.
        return rectsOverlap(left, startY, spanX, endY - startY, this.playerX, this.playerY, 19, 31);
    }

    public boolean isRopeOnScreen(int index) {
        // The same box as isNearRope, moved into screen space by the scroll offsets.
        int startX = ropePointX(index, 0) - this.cameraX;
        int startY = ropePointY(index, 0) - this.cameraY;
        int endX = ropePointX(index, this.ropePoints[index] - 1) - this.cameraX;
        int endY = ropePointY(index, this.ropePoints[index] - 1) - this.cameraY;

        int left;
        int spanX;
        if (startX < endX) {
            left = startX;
            spanX = endX - startX;
        } else {
            left = endX;
            spanX = startX - endX;
        }

        return this.isOnScreen(left, startY, spanX, endY - startY);
    }

    /**
     * Returns {path, position}, or {-1, -1} when no point lies within half the 19x31 box of the
     * player's centre. The search stops at the first match. While playerState is 6, the rope numbered
     * ropeIndex is skipped.
     */
    public int[] findNearestRopePoint(int x, int y) {
        // Point 0 is the anchor and is never caught.
        int[] result = new int[]{-1, -1};
        // The search point is the player's centre.
        x += 9;
        y += 15;

        for(int path = 0; path < this.ropeCount && result[0] == -1; ++path) {
            if ((this.ropeIndex != path || this.playerState != 6) && this.isNearRope(path)) {
                for(int point = 1; point < this.ropePoints[path] && result[0] == -1; ++point) {
                    int pointX = ropePointX(path, point);
                    int pointY = ropePointY(path, point);
                    int dx = pointX - x;
                    int dy = pointY - y;
                    if (this.absValue(dx) < 9 && this.absValue(dy) < 15) {
                        // Positions are 128 per point spacing, and the spacing is 20 px, so 128 *
                        // dy / 20 shifts by the player's height on the rope. Point 2 with dy -10
                        // gives 256 + 64 = 320.
                        result[1] = (point << 7) - 128 * dy / 20;
                        if (result[1] < 128) {
                            result[1] = 128;
                        } else if (result[1] > (this.ropePoints[path] - 1) * 128) {
                            result[1] = (this.ropePoints[path] - 1) * 128;
                        }

                        result[0] = path;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Tile 7 is the only climbable tile.
     */
    public boolean isClimbableTile(int tile) {
        return tile == 7;
    }

    /**
     * Checks for tile 7 just left of the box at its top row. It is skipped while facing is 1 or
     * vx > 0.
     */
    public boolean isClimbableLeft(int x, int y, int width, int height, int vx, int vy) {
        // One pixel left of the inset left edge, at the inset top row.
        int column = innerLeft(x, width) - 1;
        int row = innerTop(y, height);
        if (this.facing != 1 && vx <= 0) {
            return this.isClimbableTile(tileAt(column, row));
        } else {
            return false;
        }
    }

    /**
     * Mirror of isClimbableLeft on the right side.
     */
    public boolean isClimbableRight(int x, int y, int width, int height, int vx, int vy) {
        int column = innerRight(x, width) + 1;
        int row = innerTop(y, height);
        if (this.facing != 0 && vx >= 0) {
            return this.isClimbableTile(tileAt(column, row));
        } else {
            return false;
        }
    }

    /**
     * Either side counts; facing and the x speed decide which side is tested.
     */
    public boolean isBesideClimbable(int x, int y, int width, int height, int vx, int vy) {
        return this.isClimbableLeft(x, y, width, height, vx, vy) || this.isClimbableRight(x, y, width, height, vx, vy);
    }

    /**
     * Tile 3 is climbable when facing is 1, and tile 4 when facing is 0.
     */
    public boolean isGrabbable(int tile) {
        // A ledge is grabbed only while not moving up, so a jump passes a ledge on its way up and
        // grabs it on the way down.
        return this.facing == 1 && tile == 3 && this.velocityY >= 0 ? true : this.facing == 0 && tile == 4 && this.velocityY >= 0;
    }

    /**
     * Grabs only in the upper half of a tile, 5 px below the box top, and only while velocityY >= 0.
     * The grabbed cell is stored in tile units.
     */
    public boolean tryGrabLeft(int x, int y, int width, int height, int vx, int vy) {
        // The probe point is the inset left column, 5 px below the box top.
        int column = innerLeft(x, width);
        int row = y + 5;
        if (this.facing != 1 && vx <= 0) {
            // For y 42 the row is 47, 7 px into its tile, so the grab is tested and grabRow
            // becomes 2.
            if (row % 20 >= 10) {
                return false;
            } else {
                int tile = tileAt(column, row);
                if (!this.isGrabbable(tile)) {
                    return false;
                }
                this.grabColumn = column / 20;
                this.grabRow = row / 20;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Mirror of tryGrabLeft on the right side, using the inset right column.
     */
    public boolean tryGrabRight(int x, int y, int width, int height, int vx, int vy) {
        int column = innerRight(x, width);
        int row = y + 5;
        if (this.facing != 0 && vx >= 0) {
            if (row % 20 >= 10) {
                return false;
            } else {
                int tile = tileAt(column, row);
                if (!this.isGrabbable(tile)) {
                    return false;
                }
                this.grabColumn = column / 20;
                this.grabRow = row / 20;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * The left side is tried first; a successful test stores its cell in grabColumn and grabRow.
     */
    public boolean tryGrab(int x, int y, int width, int height, int vx, int vy) {
        return this.tryGrabLeft(x, y, width, height, vx, vy) || this.tryGrabRight(x, y, width, height, vx, vy);
    }

    /**
     * Reports a wall only while moving left and only when the box edge is at a tile boundary: for
     * x 94 the probe column is 99, the last column of tile 4, so it is tested.
     */
    public boolean isWallLeft(int x, int y, int width, int height, int vx, int vy) {
        if (vx >= 0) {
            return false;
        } else {
            // Despite the names, bottomRow is the inset top row and topRow the inset bottom row;
            // both are tested.
            int bottomRow = innerTop(y, height);
            int topRow = innerBottom(y, height);
            int column = innerLeft(x, width) - 1;
            if (column % 20 != 19) {
                return false;
            } else {
                return tileTypes[tileAt(column, topRow)] == 3 ? true : tileTypes[tileAt(column, bottomRow)] == 3;
            }
        }
    }

    /**
     * Mirror of isWallLeft: tested when the column after the inset right edge starts a tile, as
     * for x 106, where it is 120.
     */
    public boolean isWallRight(int x, int y, int width, int height, int vx, int vy) {
        if (vx <= 0) {
            return false;
        } else {
            int bottomRow = innerTop(y, height);
            int topRow = innerBottom(y, height);
            int column = innerRight(x, width) + 1;
            if (column % 20 != 0) {
                return false;
            } else {
                return tileTypes[tileAt(column, topRow)] == 3 ? true : tileTypes[tileAt(column, bottomRow)] == 3;
            }
        }
    }

    /**
     * Only the side the x speed points to can report a wall.
     */
    public boolean isWallBeside(int x, int y, int width, int height, int vx, int vy) {
        return this.isWallRight(x, y, width, height, vx, vy) || this.isWallLeft(x, y, width, height, vx, vy);
    }

    /**
     * The player is hurt by a thorn tile just under the box or by touching any enemy. The hit test
     * itself uses playerX and playerY, not the x and y arguments.
     */
    public boolean isHurt(int x, int y, int width, int height) {
        int belowY = innerBottom(y, height) + 1;
        // The thorn test uses the playerX field's centre, not the x argument.
        if (this.isThornTile(this.playerX + 9, belowY)) {
            return true;
        }

        if (hitsEnemy(playerX, playerY, width, height)) {
            return true;
        }

        return false;
    }

    /**
     * Tests the box against every harmful object. The box shrinks by 1 px on each side first and
     * by 2 more before monkeys, natives, boulders and fish.
     */
    public boolean hitsEnemy(int x, int y, int w, int h) {
        int unit = 20;
        int bw = 16;
        x++;
        y++;
        w -= 2;
        h -= 2;
        for (int i = 0; i < crocodileCount; i++) {
            if (crocodileSurfaced(i) == 1) {
                // Crocodile positions are in tiles; the harmful area is 40 px wide and 20 px tall
                // from the top of the crocodile's row.
                int gx = crocodileX[i] * unit;
                int gy = crocodileY[i] * unit;
                // This box is a 2 px strip placed one pixel below the value innerBottom returns for
                // the box.
                int lx = innerBottom(y, h) + 1;
                int rx = innerLeft(x, w);
                int rw = innerRight(x, w) - rx;
                int rh = 2;
                // Only the 2 px strip under the player's feet is tested, so a surfaced crocodile
                // hurts only when stepped on.
                if (rectsOverlap(gx, gy, unit * 2, bw + 4, rx, lx, rw, rh)) {
                    return true;
                }
            }
        }
        // Mega monkeys hurt with their full 50 by 45 box.
        for (int i = 0; i < megaMonkeyCount; i++) {
            if (megaMonkeyHealth[i] > 0) {
                int bx = megaMonkeyX[i];
                int by = megaMonkeyY[i];
                int bw2 = 50;
                int bh2 = 45;
                if (rectsOverlap(bx, by, bw2, bh2, x, y, w, h)) {
                    return true;
                }
            }
        }
        if (mosquitoCount > 0) {
            for (int i = 0; i < mosquitoCount; i++) {
                if (mosquitoHealth[i] > 0) {
                    // Mosquito positions are kept at 1/512 px, so shifting right by 9 gives pixels.
                    int bx = mosquitoX[i] >> 9;
                    int by = mosquitoY[i] >> 9;
                    int bw2 = 22;
                    int bh2 = 17;
                    if (rectsOverlap(bx, by, bw2, bh2, x, y, w, h)) {
                        return true;
                    }
                }
            }
        }
        x += 2;
        y += 2;
        w -= 4;
        h -= 4;
        // Monkeys use their 22 by 27 box against the box shrunk by 2 px more on each side.
        for (int i = 0; i < monkeyCount; i++) {
            if (monkeyHealth[i] > 0) {
                int bx = monkeyX[i];
                int by = monkeyY[i];
                int bw2 = 22;
                int bh2 = 27;
                if (rectsOverlap(bx, by, bw2, bh2, x, y, w, h)) {
                    return true;
                }
            }
        }
        for (int i = 0; i < nativeCount; i++) {
            if (nativeRespawnTimer[i] == 0 && nativeHealth[i] > 0) {
                int bw2 = 19;
                // bh2 takes the 16 from bw, so natives hurt through a 19 by 16 box at their top.
                int bh2 = bw;
                // While playerState is 7, a native only hurts when the box top is above the native's top.
                if (rectsOverlap(nativeX[i], nativeY[i], bw2, bh2, x, y, w, h)
                        && (this.playerState != 7 || y < nativeY[i])) {
                    return true;
                }
            }
        }
        for (int i = 0; i < spearNativeCount; i++) {
            if (spearNativeHealth[i] > 0) {
                int bw2 = 19;
                int bh2 = bw;
                if (rectsOverlap(spearNativeX[i], spearNativeY[i], bw2, bh2, x, y, w, h)
                        && (this.playerState != 7 || y < spearNativeY[i])) {
                    return true;
                }
            }
        }
        // A boulder hurts only while it is moving: not while waiting and not while stopped at -1.
        for (int i = 0; i < boulderCount; i++) {
            if (boulderWait[i] == 0 && boulderProgress[i] != -1) {
                int bw2 = 6 * 2 + 1;
                int bh2 = 6 * 2 + 1;
                // Boulder positions are stored as interleaved x,y pairs. The box is 13x13, centred
                // on the boulder point.
                if (rectsOverlap(boulderPositions[i << 1] - 6, boulderPositions[(i << 1) + 1] - 6, bw2, bh2, x, y, w,
                        h)) {
                    return true;
                }
            }
        }
        // Fish are only tested in state 4, with the box trimmed by one more pixel vertically.
        if (this.playerState == 4) {
            y++;
            h -= 2;
            // The loop returns on the first fish touching the box.
            if (fishCount > 0) {
                for (int i = 0; i < fishCount; i++) {
                    int bw2 = 18;
                    int bh2 = 16;
                    if (rectsOverlap(fishX[i], fishY[i], bw2, bh2, x, y, w, h)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;


    }

    /**
     * Picks the pose from playerState and the held buttons. The checks run in order, so state 4 and an
     * active strikeTimer take priority over the floor test.
     */
    public int getPoseIndex() {
        // Frame numbers returned here are added to facing * 6 by drawPlayer, or facing * 2 for the
        // swim frames.
        if (this.playerState == 4) {
            if (!this.keysHeld[3] && !this.keysHeld[5] && !this.keysHeld[6]
                    && !this.keysHeld[1] && !this.keysHeld[7] && !this.keysHeld[8]
                    && !this.keysHeld[0] && !this.keysHeld[2]) {
                return 0;
            }
            // Swimming with any direction key held alternates two frames every 500 ms of
            // animClock; with none held it shows frame 0.
            return getBlinkPhase();
        }
        else if (this.strikeTimer > 0) {
            return 5;
        }
        else if (
                (isFloorBlocked(this.playerX, this.playerY, 19, 31, this.velocityX, this.velocityY) &&
                        (this.playerState == 0 || this.playerState == 2 || this.playerState == 6 || this.playerState == 8))
                        || this.playerState == 9) {
            // Standing with no sideways key held shows pose 2; walking alternates frames 0 and 1.
            if (!this.keysHeld[3] && !this.keysHeld[5] && !this.keysHeld[6]
                    && !this.keysHeld[1] && !this.keysHeld[8] && !this.keysHeld[7]) {
                return 2;
            }
            return getAnimFrame();
        }
        else if (this.playerState == 5) {
            // On a rope, pose 4 is still and poses 3 and 4 alternate while up or down is held.
            if (!this.keysHeld[0] && !this.keysHeld[2]) {
                return 4;
            }
            return 3 + getAnimFrame();
        }
        else if (this.playerState == 3) {
            if (!this.keysHeld[0] && !this.keysHeld[5] && !this.keysHeld[6]
                    && !this.keysHeld[2] && !this.keysHeld[7] && !this.keysHeld[8]) {
                return 4;
            }
            return 3 + getAnimFrame();
        }
        else if (this.playerState == 7) {
            // Hanging from a ledge (state 7) uses pose 3; any other case falls back to pose 0.
            return 3;
        } else return 0;

    }

    /**
     * Runs once per tick with a fixed 60 step. While in state 4, underwaterTimer rises until it
     * passes 3500, about 59 ticks, then the sound plays once. Outside state 4 it counts back down
     * and the other sound plays once.
     */
    public void updateAir() {
        if (this.playerState == 4) {
            // The underwater music starts after about 59 steps under water; it stays on once
            // started while the player remains in water.
            if (!this.underwaterMusic) {
                this.underwaterTimer += 60;
                if (this.underwaterTimer > 3500) {
                    this.underwaterMusic = true;
                    SoundManager.playAt(13, 50);
                }
            }
            // findWaterOffset at 0 or more means the head is above the water, so air refills.
            if (this.findWaterOffset(this.playerX, this.playerY, 19, 31, this.velocityX, this.velocityY) >= 0) {
                // Energy refills at 600 per tick but drains at only 60. A full 30000 lasts 500
                // ticks. At zero, loseLife is called every tick, and its own hitTimer guard
                // limits the damage.
                this.airSupply += 600;
                if (this.airSupply > 30000) {
                    this.airSupply = 30000;
                }
            }
            else {
                this.airSupply -= 60;
                if (this.airSupply < 0) {
                    this.airSupply = 0;
                    this.loseLife();
                }
            }
        }
        else {
            // Out of water the music switches back once the timer, counting down, passes zero.
            if (this.underwaterMusic) {
                this.underwaterTimer -= 60;
                if (this.underwaterTimer < 0) {
                    this.underwaterMusic = false;
                    SoundManager.playAt(12, 50);
                }
            }
            this.airSupply += 600;
            if (this.airSupply > 30000) {
                this.airSupply = 30000;
            }
        }
    }

    /**
     * Moves along x toward startX + dist in steps of at most 128, which is one pixel in these
     * 1/128 px units. It stops before the first step isWallBeside reports blocked. For example, dist =
     * 300 steps 128, 256, 300. If the first test blocks, startX is returned unchanged.
     */
    public int moveX(int startX, int startY, int dist) {
        int moved = 0;
        // Despite the name this is the pixel row of the box.
        int tileY = startY >> 7;
        // (startX + moved) >> 7 is tested before each step; the move's sign, passed as the x
        // speed, picks which side isWallBeside looks at.
        while (moved != dist && !isWallBeside(startX + moved >> 7, tileY, 19, 31, dist, 0)) {
            if (moved < dist) {
                if (dist - moved < 128) {
                    moved += dist - moved;
                } else {
                    moved += 128;
                }
            } else if (moved - dist < 128) {
                moved -= moved - dist;
            } else {
                moved -= 128;
            }
        }
        // The result is in 1/128 px, for setPlayerX.
        return startX + moved;
    }

    /**
     * Same stepping as moveX but for y. moveRatio ends up as the share of the requested move
     * actually made, scaled so 1024 means all of it. Callers use it to scale the following x move.
     */
    public int moveY(int startX, int startY, int deltaY) {
        // Moves the box vertically up to deltaY, stopping at floors and ceilings found by the
        // boundary tests and at platform tops, and updates velocityY, moveRatio and playerState to
        // match.
        int moved = 0;
        int origDelta = deltaY; // save original requested delta
        // The y before this move, which overlapsPlatform needs for its sweep.
        int prevY = this.playerY;  // save current Y before movement
        int col = startX >> 7;
        // The column is in pixels. Both tests run before any step, so a box already sitting on a
        // boundary does not move at all in that direction.
        boolean ceilingHit = isCeilingBlocked(col, startY >> 7, 19, 31, 0, deltaY);
        boolean floorHit = isFloorBlocked(col, startY >> 7, 19, 31, 0, deltaY);
        this.moveRatio = 1024; // default slope ratio (1:1)

        // landing on a platform clips the movement to its top
        boolean landsOnPlatform = false;
        // Platforms are ignored while riding one, dropping, swimming, on a rope or hanging.
        if (this.playerState != 9 && this.playerState != 2 && this.playerState != 4 && this.playerState != 5 && this.playerState != 7) {
            if (this.overlapsPlatform(this.playerX, startY + deltaY >> 7, 19, 31, this.velocityY, prevY)) {
                landsOnPlatform = true;
                // The move is cut to the distance between the box bottom and the platform top.
                // With platformY 200 and playerY 160 this is (200 - 185) << 7 = 1920.
                deltaY = this.platformY[this.ridingPlatform] - (this.innerBottom(this.playerY, 31) + 1) << 7;
            }
        }

        // Steps of one pixel, 128 units, with a final partial step; each step is checked for floor
        // then ceiling.
        while (moved != deltaY && !floorHit && !ceilingHit) {
            if (moved < deltaY) {
                if (deltaY - moved < 128) {
                    moved += deltaY - moved;
                } else {
                    moved += 128;
                }
            } else if (moved - deltaY < 128) {
                moved -= moved - deltaY;
            } else {
                moved -= 128;
            }
            if (this.isFloorBlocked(col, startY + moved >> 7, 19, 31, 0, deltaY)) {
                floorHit = true;
                this.velocityY = 0;
                continue;
            }
            if (this.isCeilingBlocked(col, startY + moved >> 7, 19, 31, 0, deltaY)) {
                ceilingHit = true;
                this.velocityY = 0;
            }
        }

        // reached the platform top
        if (landsOnPlatform && deltaY == moved) {
            setPlayerState(9);
            this.velocityY = 0;
            if (origDelta > 0 && moved != origDelta) {
                this.velocityX = 0;
                this.targetVelocityX = 0;
                // Example: origDelta 512 clipped to moved 256 gives moveRatio = 512, so the next x
                // move is halved.
                this.moveRatio = absValue(1024 * moved / origDelta);
            }
        }

        // Ground collision handling
        if (!floorHit) {
            // Walking off an edge, with no floor below, turns the ground state 0 into the falling
            // state 1.
            if (this.playerState == 0) {
                setPlayerState(1);
            }
        } else {
            // landing while in state 1, 8 or 6
            if (deltaY > 0 && (this.playerState == 1 || this.playerState == 8 || this.playerState == 6)) {
                this.velocityX = 0;
                this.targetVelocityX = 0;
                this.moveRatio = absValue(1024 * moved / deltaY);
            }
            // Landing sets state 0, except in the states that handle the floor themselves.
            if (playerState != 2 && playerState != 4 && playerState != 5 && playerState != 7 && playerState != 3) {
                setPlayerState(0);
                this.velocityY = 0;
            }
        }
        return (startY + moved);
    }

    /**
     * Keeps the player box inside the map with a margin of at least one pixel on every side.
     */
    public void clampToMap() {
        // The rightmost allowed x is mapWidth * 20 - 21; for a map 50 tiles wide, 979.
        if (playerX + 19 >= mapWidth * 20 - 1) {
            setPlayerX((mapWidth * 20 - 2 - 19) << 7);
        }
        if (playerX < 1) {
            setPlayerX(128);
        }
        if (playerY + 31 >= mapHeight * 20 - 1) {
            setPlayerY((mapHeight * 20 - 2 - 31) << 7);
        }
        if (playerY < 1) {
            setPlayerY(128);
        }
    }

    /**
     * Moves the player while the level end runs: no horizontal move, gravity capped at 600, and a
     * hop in pose 0 each time the floor is reached.
     */
    private void updateVictory() {
        // ratio 0 makes the horizontal move zero whatever moveRatio is.
        int ratio = 0;
        int boxY = this.velocityY;
        int sy = this.moveY(this.playerFixedX, this.playerFixedY, boxY);
        this.setPlayerY(sy);
        int sx = this.moveRatio * ratio / 1024;
        sx = this.moveX(this.playerFixedX, this.playerFixedY, sx);
        this.setPlayerX(sx);
        this.clampToMap();
        this.velocityY += 200;
        if (this.velocityY > 600) {
            this.velocityY = 600;
        }
        if (this.victoryPose == 0 && this.isFloorBlocked(
                this.playerX, this.playerY, 19, 31, this.velocityX, this.velocityY
        )) {
            // In victory pose 0 (victoryPose), touching the floor gives an upward push of -720.
            this.velocityY = -720;
        }
        // Called each step so the score is counted once levelEndTimer reaches 3000.
        this.checkLevelEnd(this.playerX, this.playerY, 19, 31);
    }

    /**
     * One logic step for the player: timers, air, input, speed, water, gravity, damage, movement
     * with collision, climbing, ledges, ropes, pickups, exits, zones, aiming and deadly ground, in
     * that order.
     */
    private void updatePlayer() {

        // previousY holds playerY from before any movement this tick. It is passed as the previous
        // y to overlapsPlatform near the end.
        int previousY = this.playerY;

        // Each call is one 60 ms step, so every timer here moves by 60.
        this.levelTimer += 60;

        if (this.messageTimer > 0) {
            this.messageTimer -= 60;
            if (this.messageTimer < 0) {
                this.messageTimer = 0;
            }
        }

        if (this.strikeTimer > 0) {
            this.strikeTimer -= 60;
            if (this.strikeTimer < 0) {
                this.strikeTimer = 0;
            }
        }

        // throwPower builds up while the fire key stays held after arming, and applyInput uses it
        // on release.
        if (this.chargingThrow) {
            this.throwPower += 60;
            if (this.throwPower > 1400) {
                this.throwPower = 1400;
            }
        }

        if (this.throwCooldown > 0) {
            this.throwCooldown -= 60;
            if (this.throwCooldown < 0) {
                this.throwCooldown = 0;
            }
        }

        // Air and the underwater music are updated before input, so loseLife from running out of
        // air happens before the move.
        this.updateAir();

        // state 4: no horizontal target speed, vertical speed decays to zero
        if (this.playerState == 4) {
            this.targetVelocityX = 0;
            if (this.velocityY > 0) {
                this.velocityY -= 128;
                if (this.velocityY < 0) {
                    this.velocityY = 0;
                }
            }
            if (this.velocityY < 0) {
                this.velocityY += 128;
                if (this.velocityY > 0) {
                    this.velocityY = 0;
                }
            }
        }

        this.applyInput();

        // Speeds become the per-tick move in 1/128 px. Example: velocityX = 600 gives 1000, about 7.8
        // px.
        int speedX = 20 * this.velocityX / 12;
        int speedY = 20 * this.velocityY / 12;

        // Rising in water with no water just above the box ends swimming as a jump of -1080.
        if (this.playerState == 4) {
            if (this.velocityY < 0
                    && !this.isInWater(this.playerX, this.playerY - 1, 19, 31, this.velocityX, this.velocityY)) {
                this.setPlayerState(1);
                this.velocityY = -1080;
            }
        } else if (this.isInWater(this.playerX, this.playerY, 19, 31, this.velocityX, this.velocityY)) {
            // Touching water from any other state switches to swimming.
            this.setPlayerState(4);
        }

        // X axis inertia
        if (this.velocityX < this.targetVelocityX) {
            // Only in state 4 with a zero target does x speed ease by 18 per tick. Every other
            // case snaps straight to targetVelocityX.
            if (this.targetVelocityX == 0 && this.playerState == 4) {
                this.velocityX += 18;
            } else {
                this.velocityX = this.targetVelocityX;
            }
            if (this.velocityX > this.targetVelocityX) {
                this.velocityX = this.targetVelocityX;
            }
        } else if (this.velocityX > this.targetVelocityX) {
            if (this.targetVelocityX == 0 && this.playerState == 4) {
                this.velocityX -= 18;
            } else {
                this.velocityX = this.targetVelocityX;
            }
            if (this.velocityX < this.targetVelocityX) {
                this.velocityX = this.targetVelocityX;
            }
        }

        // gravity
        if (this.playerState == 1 || this.playerState == 2 || this.playerState == 6 || this.playerState == 8) {
            // Gravity adds 200 per step; it applies in states 1, 2, 6 and 8 only.
            this.velocityY += 200;
            if (this.velocityY > 600) {
                this.velocityY = 600;
            }
        }

        // grace period after losing a life
        if (this.hitTimer > 0) {
            // The grace timer counts down before the hurt test below, so the test runs on the step
            // it reaches zero.
            this.hitTimer -= 60;
            if (this.hitTimer < 0) {
                this.hitTimer = 0;
            }
        }

        // isHurt returning true costs a life, but only once the grace timer from the previous
        // loss has run out.
        if (this.hitTimer == 0 && this.isHurt(this.playerX, this.playerY, 19, 31)) {
            this.loseLife();
        }

        if (this.playerState == 3) {
            this.velocityX = 0;
            this.targetVelocityX = 0;
            speedX = 0;
        } else if (this.playerState == 7) {
            // Hanging from a ledge freezes all movement.
            speedY = speedX = this.velocityY = this.velocityX = this.targetVelocityX = 0;
        } else if (this.playerState == 5) {
            // On a rope the player is placed so the rope point is at the box centre, 9 px right
            // and 15 px down from its corner.
            this.setPlayerX(this.ropeLerpX(this.ropeIndex, this.ropePosition) - 9 << 7);
            this.setPlayerY(this.ropeLerpY(this.ropeIndex, this.ropePosition) - 15 << 7);
        } else if (this.playerState == 9) {
            speedX += this.platformCarryX;
            // On a platform the vertical move is set to reach the platform top, and the platform's
            // own move is added to the horizontal move.
            speedY = this.platformY[this.ridingPlatform] - (this.innerBottom(this.playerY, 31) + 1) << 7;
        }

        // State 5 moves directly without collision. Every other state goes through moveY and
        // moveX, and the x step is scaled by how much of the y step succeeded.
        if (this.playerState == 5) {
            this.setPlayerX(this.playerFixedX + 20 * speedX / 12);
            this.setPlayerY(this.playerFixedY + 20 * speedY / 12);
        } else {
            this.setPlayerY(this.moveY(this.playerFixedX, this.playerFixedY, speedY));
            // A landing that used only part of the vertical move scales the horizontal move the
            // same way.
            speedX = this.moveRatio * speedX / 1024;
            this.setPlayerX(this.moveX(this.playerFixedX, this.playerFixedY, speedX));
            this.clampToMap();
        }

        // Climbing begins from the jump and fall states when a climbable tile is beside the player
        // after the move.
        if (this.isClimbableLeft(this.playerX, this.playerY, 19, 31, speedX, 0)) {
            if (this.playerState == 1 || this.playerState == 6 || this.playerState == 8) {
                this.setPlayerState(3);
            }
        } else if (this.isClimbableRight(this.playerX, this.playerY, 19, 31, speedX, 0)) {
            if (this.playerState == 1 || this.playerState == 6 || this.playerState == 8) {
                this.setPlayerState(3);
            }
        } else if (this.tryGrabLeft(this.playerX, this.playerY, 19, 31, speedX, 0)) {
            // In state 8, grabbing the same cell again is refused. lastGrabColumn and lastGrabRow remember
            // the last grabbed cell.
            if ((this.playerState != 8 || (this.lastGrabColumn != this.grabColumn || this.lastGrabRow != this.grabRow))
                    && (this.playerState == 1 || this.playerState == 6 || this.playerState == 8)) {
                // The grab snaps the player to the ledge: x = grabColumn * 20 - 6 + 10 and y =
                // grabRow * 20 + 5 - 4, so cell (5, 3) gives (104, 61).
                this.setPlayerState(7);
                this.clearDirectionKeys();
                this.setPlayerX((this.grabColumn * 20 - 6) << 7);
                this.setPlayerY((this.grabRow * 20 + 5) << 7);
                this.lastGrabColumn = this.grabColumn;
                this.lastGrabRow = this.grabRow;
                this.setPlayerX(this.playerFixedX + 1280);
                this.setPlayerY(this.playerFixedY - 512);
            }
        } else if (this.tryGrabRight(this.playerX, this.playerY, 19, 31, speedX, 0)
                && (this.playerState != 8 || (this.lastGrabColumn != this.grabColumn || this.lastGrabRow != this.grabRow))
                && (this.playerState == 1 || this.playerState == 6 || this.playerState == 8)) {
            this.setPlayerState(7);
            this.clearDirectionKeys();
            // The right-side grab snaps to grabColumn * 20 + 6 - 10, so column 5 gives x 96; y
            // matches the left side.
            this.setPlayerX((this.grabColumn * 20 + 6) << 7);
            this.setPlayerY((this.grabRow * 20 + 5) << 7);
            this.lastGrabColumn = this.grabColumn;
            this.lastGrabRow = this.grabRow;
            this.setPlayerX(this.playerFixedX - 1280);
            this.setPlayerY(this.playerFixedY - 512);
        }

        if (this.playerState == 6 || this.playerState == 1 || this.playerState == 2 || this.playerState == 8) {
            // Only the jump and fall states can catch a rope; findNearestRopePoint skips the rope
            // just left while in state 6.
            int[] target = this.findNearestRopePoint(this.playerX, this.playerY);
            if (target[0] != -1 && (this.playerState != 6 || target[0] != this.ropeIndex)) {
                if (this.playerState == 6) {
                    this.clearDirectionKeys();
                }

                // Catching a rope stops all motion before the player is placed on the rope.
                this.targetVelocityX = 0;
                this.velocityX = 0;
                this.velocityY = 0;
                this.setPlayerState(5);
                this.ropeIndex = target[0];
                this.ropePosition = target[1];
                this.setPlayerX(this.ropeLerpX(this.ropeIndex, this.ropePosition) - 9 << 7);
                this.setPlayerY(this.ropeLerpY(this.ropeIndex, this.ropePosition) - 15 << 7);
            }
        }

        // Climbing speed is cleared after the move, so the player climbs only on steps where
        // applyInput set a speed.
        if (this.playerState == 3) {
            if (this.velocityY > 0) {
                this.velocityY = 0;
            } else if (this.velocityY < 0) {
                this.velocityY = 0;
            }
        } else if ((this.isFloorBlocked(this.playerX, this.playerY, 19, 31, this.velocityX, this.velocityY)
                || this.playerState == 9)
                && this.playerState != 4) {
            // On a floor or platform the target speed is cleared after the move, so walking stops
            // unless a key sets it again next step.
            this.targetVelocityX = 0;
        }

        if (this.playerState == 9
                && !this.overlapsPlatform(this.playerX, this.playerY, 19, 31, this.velocityY, previousY)) {
            // The player left the platform sideways or it moved away, so riding ends as a fall.
            this.setPlayerState(1);
        }

        this.collectItems(this.playerX, this.playerY, 19, 31);
        this.checkLevelEnd(this.playerX, this.playerY, 19, 31);
        // Zones are tested at the player's centre point only.
        this.checkZones(this.playerX, this.playerY, 19, 31);

        // The aim search is reset every tick. targetKind stays -1 when nothing is found.
        this.targetRange = 90;
        this.targetKind = -1;

        if (this.playerState != 4 && this.playerState != 7 && this.playerState != 3) {
            int aimX = this.playerX + 9;
            int aimY = this.playerY + 15;
            int dir = this.facing;
            // The mega monkey is searched first with range 90; if none is found the other enemies
            // use 80.
            this.findNearestMegaMonkey(aimX, aimY, dir, this.targetRange);
            // narrower aim when nothing was found
            if (this.targetKind == -1) {
                this.targetRange = 80;
            }

            // Each search keeps its result only if it is nearer than all earlier ones, so the
            // nearest of these enemy kinds wins.
            this.findNearestMonkey(aimX, aimY, dir, this.targetRange);
            this.findNearestNative(aimX, aimY, dir, this.targetRange);
            this.findNearestSpearNative(aimX, aimY, dir, this.targetRange);
            this.findNearestMosquito(aimX, aimY, dir, this.targetRange);
            // Levers, then signs, are searched only when every earlier search found nothing.
            if (this.targetKind == -1) {
                this.findNearestLever(aimX, aimY, dir, this.targetRange);
                if (this.targetKind == -1) {
                    this.findNearestSign(aimX, aimY, dir, this.targetRange);
                }
            }
        }

        // Deadly ground costs a life every step it is touched, limited by the grace timer in
        // loseLife.
        if (this.isOnDeadlyGround(this.playerX, this.playerY, 19, 31, speedX, speedY)) {
            this.loseLife();
        }
    }

    /**
     * Pulls the first lever whose 20 by 20 cell overlaps the box and reports the hit; used by the
     * player's stone.
     */
    public boolean hitsLever(int x, int y, int w, int h) {
        for (int i = 0; i < this.leverCount; i++) {
            if (this.rectsOverlap(x, y, w, h, this.leverX[i], this.leverY[i], 20, 20)) {
                this.pullLever(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The result is true on any overlap, even when the grace timer keeps loseLife from taking a
     * life, so an enemy shot vanishes on contact either way.
     */
    public boolean hitsPlayer(int x, int y, int w, int h) {
        boolean dead = false;
        if (this.rectsOverlap(x, y, w, h, this.playerX, this.playerY, 19, 31)) {
            this.loseLife();
            dead = true;
        }
        return dead;
    }

    public void loseLife() {
        // A life is taken only when the grace timer is clear. The loss then starts a 1300 grace
        // timer and a 3000 livesBlinkTimer.
        if (this.lives > 0 && this.hitTimer == 0) {
            this.lives--;
            this.hitTimer = 1300;
            this.livesBlinkTimer = 3000;
        }
        // resultKind is set to 1 below, so the game-over text and sound happen only once.
        if (this.lives <= 0 && this.resultKind != 1) {
            // The game-over box shows text 16 in colour 3 and text 17 in colour 1; handleScroll
            // restarts the level when it is closed.
            Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            this.setupTextBox(labelFont, 2, 44, 236, 177, true);
            this.setText(GameMIDlet.getText(16), 3);
            this.setText(GameMIDlet.getText(17), 1);
            this.resultTimer = 0;
            this.resultKind = 1;
            SoundManager.play(6);
        }
    }

    /**
     * Opens the text box with the text number stored on the sign.
     */
    public void showHint(int index) {
        Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.setupTextBox(labelFont, 2, 44, 236, 177, true);
        int kind = this.signTextId[index];
        this.setText(GameMIDlet.getText(kind), 1);
        // The keys are cleared so the press that opened the hint does not also move or act.
        this.clearDirectionKeys();
        this.clearFireKey();
    }

    /**
     * doorFlash is marked only when the value actually changes, so repeated calls with the same value
     * do nothing.
     */
    public void setDoorClosed(int index, boolean value) {
        if (value != this.doorClosed[index]) {
            this.doorClosed[index] = value;
            this.doorFlash[index] = true;
        }
    }

    /**
     * platformFlash is marked only on a real change.
     */
    public void setPlatformOn(int index, boolean value) {
        if (value != this.platformOn[index]) {
            this.platformOn[index] = value;
            this.platformFlash[index] = true;
        }
    }

    /**
     * Pulls the given lever and every other lever at the same position, switching the platforms,
     * doors and boulders that share each one's switch id.
     */
    public void pullLever(int index) {
        int tx = this.leverX[index];
        int ty = this.leverY[index];
        // The popup appears at the lever's centre.
        this.addPopup(13, tx + 10, ty + 10);
        for (int i = 0; i < this.leverCount; i++) {
            if (this.leverX[i] == tx && this.leverY[i] == ty) {
                // state 2 toggles, otherwise 0 switches on
                for (int j = 0; j < this.platformCount; j++) {
                    if (this.platformSwitchId[j] == this.leverSwitchId[i]) {
                        // Mode 2 toggles each matching platform; other modes set it on for mode 0
                        // and off otherwise.
                        if (this.leverMode[i] == 2) {
                            this.setPlatformOn(j, !this.platformOn[j]);
                        } else {
                            this.setPlatformOn(j, this.leverMode[i] == 0);
                        }
                    }
                }
                for (int j = 0; j < this.doorCount; j++) {
                    if (this.doorSwitchId[j] == this.leverSwitchId[i]) {
                        // The door's tiles are rewritten only when its state really changed.
                        boolean wasClosed = this.doorClosed[j];
                        if (this.leverMode[i] == 2) {
                            this.setDoorClosed(j, !this.doorClosed[j]);
                        } else {
                            this.setDoorClosed(j, this.leverMode[i] == 0);
                        }
                        if (this.doorClosed[j] != wasClosed) {
                            this.updateDoorTiles(j);
                        }
                    }
                }
                for (int j = 0; j < this.boulderCount; j++) {
                    // Boulders are only started, moving from -1 to 0, and only by a state 0 switch.
                    // They are never disarmed here.
                    if (this.boulderSwitchId[j] == this.leverSwitchId[i] && this.boulderProgress[j] == -1
                            && this.leverMode[i] == 0) {
                        this.boulderProgress[j] = 0;
                    }
                }
            }
        }
    }

    public void updatePopups() {
        for (int i = 0; i < 5; i++) {
            if (this.popupTimer[i] > 0) {
                this.popupTimer[i] -= 60;
                if (this.popupTimer[i] < 0) {
                    // The type is set to 0 once the timer drops below zero; drawPopups also hides
                    // a slot once its timer is 0 or less.
                    this.popupType[i] = 0;
                }
            }
        }
    }

    /**
     * Writes the effect into the next of five ring slots, overwriting the oldest. Types 12 and 14
     * last 300 ms and every other type 400 ms.
     */
    public void addPopup(int type, int x, int y) {
        this.popupType[this.popupSlot] = type;
        this.popupX[this.popupSlot] = x;
        this.popupY[this.popupSlot] = y;
        if (type == 12) {
            this.popupTimer[this.popupSlot] = 300;
        } else if (type == 14) {
            this.popupTimer[this.popupSlot] = 300;
        } else {
            this.popupTimer[this.popupSlot] = 400;
        }
        this.popupSlot = (this.popupSlot + 1) % 5;
    }

    /**
     * Takes one health point. A beaten native either stays out for the rest of the level or, with
     * a nonzero respawn delay, is timed to come back at its path start.
     */
    public void hitNative(int index) {
        this.nativeHealth[index]--;
        if (this.nativeHealth[index] <= 0) {
            // destroyed
            this.addPopup(13, this.nativeX[index] + 9, this.nativeY[index] + 16);
            if (this.nativeRespawnDelay == 0) {
                // A negative timer makes updateNative skip the native for the rest of the level.
                this.nativeRespawnTimer[index] = -1;
            } else {
                // Any nonzero nativeRespawnTimer takes the native out of the hit test in hitsEnemy. Here
                // the value packs nativeRespawnDelay together with ten times the first route entry.
                this.nativeRespawnTimer[index] = this.nativeRespawnDelay + this.nativePathY[index][0] * 10;
                this.nativeRiseStarted[index] = false;
            }
        } else {
            // hit
            this.addPopup(14, this.nativeX[index] + 9, this.nativeY[index] + 16);
        }
        // A native on a two-point path that survives a hit has its phase mirrored to (2048 - p) % 2048 when the
        // horizontal sign of dx and nativeFacing match the tested pairs. Example: 300 becomes 1748,
        // and 1300 becomes 748.
        if (this.nativePathLength[index] == 2 && this.nativeHealth[index] > 0) {
            int dx = this.playerX - this.nativeX[index];
            if ((dx < 0 && this.nativeFacing[index] == 1) || (dx > 0 && this.nativeFacing[index] == 0)) {
                int turn = 1024 - this.nativeProgress[index] % 1024;
                this.nativeProgress[index] = (this.nativeProgress[index] + 2 * turn) % 2048;
            }
        }
    }

    public void hitMegaMonkey(int index) {
        this.megaMonkeyHealth[index]--;
        if (this.megaMonkeyHealth[index] <= 0) {
            int px = this.megaMonkeyX[index] + 25;
            int py = this.megaMonkeyY[index] + 22;
            // A beaten mega monkey leaves five popups scattered around its centre.
            this.addPopup(13, px, py);
            this.addPopup(13, px + 16, py + 7);
            this.addPopup(13, px + 12, py - 15);
            this.addPopup(13, px - 10, py + 9);
            this.addPopup(13, px - 12, py + 6);
        } else {
            // hit
            this.addPopup(14, this.megaMonkeyX[index] + 25, this.megaMonkeyY[index] + 22);
        }
    }

    /**
     * Monkeys start with 2 health, so the first hit shows the hit effect and the second the
     * destroy effect.
     */
    public void hitMonkey(int index) {
        this.monkeyHealth[index]--;
        if (this.monkeyHealth[index] <= 0) {
            // destroyed
            this.addPopup(13, this.monkeyX[index] + 11, this.monkeyY[index] + 13);
        } else {
            // hit
            this.addPopup(14, this.monkeyX[index] + 11, this.monkeyY[index] + 13);
        }
    }

    public void hitMosquito(int index) {
        this.mosquitoHealth[index]--;
        if (this.mosquitoHealth[index] <= 0) {
            // destroyed
            this.addPopup(13, (this.mosquitoX[index] >> 9) + 11, (this.mosquitoY[index] >> 9) + 8);
        } else {
            // hit
            this.addPopup(14, (this.mosquitoX[index] >> 9) + 11, (this.mosquitoY[index] >> 9) + 8);
        }
    }

/**
 * Like hitNative, but spear natives do not respawn, and the mirrored phase also flips
 * spearNativeFacing.
 */
public void hitSpearNative(int index) {
	spearNativeHealth[index]--;
	if(spearNativeHealth[index] <= 0)
	{
		addPopup(13, spearNativeX[index] + 9, spearNativeY[index] + 16);
	} else
	{
		addPopup(14, spearNativeX[index] + 9, spearNativeY[index] + 16);
	}
	// The mirror applies only to two-point paths and only when the spear native faces away from
	// the player.
	if(spearNativePathLength[index] == 2 && spearNativeHealth[index] > 0)
	{
		int dx = playerX - spearNativeX[index];
		if(dx < 0 && spearNativeFacing[index] == 1 || dx > 0 && spearNativeFacing[index] == 0)
		{
			int remaining = 1024 - spearNativeProgress[index] % 1024;
			spearNativeProgress[index] = (spearNativeProgress[index] + 2 * remaining) % 2048;
			if(spearNativeFacing[index] == 1)
			{
				spearNativeFacing[index] = 0;
			} else
			{
				spearNativeFacing[index] = 1;
			}
		}
	}
}

/**
 * Damages every enemy whose box overlaps the given one, not only the first, and reports whether
 * any was hit. Used for the player's stone.
 */
public boolean hitEnemies(int x, int y, int width, int height) {
	boolean hit = false;

	for(int n = 0; n < nativeCount; n++)
	{
		if(nativeHealth[n] > 0 && nativeRespawnTimer[n] == 0 && rectsOverlap(x, y, width, height, nativeX[n], nativeY[n], 19, 32))
		{
			hitNative(n);
			hit = true;
		}
	}

	for(int n = 0; n < spearNativeCount; n++)
	{
		if(spearNativeHealth[n] > 0 && rectsOverlap(x, y, width, height, spearNativeX[n], spearNativeY[n], 19, 32))
		{
			hitSpearNative(n);
			hit = true;
		}
	}

	for(int n = 0; n < monkeyCount; n++)
	{
		if(monkeyHealth[n] > 0 && rectsOverlap(x, y, width, height, monkeyX[n], monkeyY[n], 22, 27))
		{
			hitMonkey(n);
			hit = true;
		}
	}

	for(int n = 0; n < megaMonkeyCount; n++)
	{
		if(megaMonkeyHealth[n] > 0 && rectsOverlap(x, y, width, height, megaMonkeyX[n], megaMonkeyY[n], 50, 45))
		{
			hitMegaMonkey(n);
			hit = true;
		}
	}

	for(int n = 0; n < mosquitoCount; n++)
	{
		// Mosquito positions are stored shifted left by 9 bits.
		if(mosquitoHealth[n] > 0 && rectsOverlap(x, y, width, height, mosquitoX[n] >> 9, mosquitoY[n] >> 9, 22, 17))
		{
			hitMosquito(n);
			hit = true;
		}
	}

	// The caller stops the stone when this returns true.
	return hit;
}

/**
 * Starts the level end when the player stands on the floor inside an exit, and scores the level
 * once levelEndTimer has run to 3000.
 */
public void checkLevelEnd(int x, int y, int width, int height) {
	// The exit works only with no result text (resultKind 0) and the first mega monkey beaten or absent.
	// Requiring levelEndTimer == 0 starts the end sequence once.
	if(resultKind == 0 && (megaMonkeyCount == 0 || megaMonkeyHealth[0] <= 0))
	{
		for(int n = 0; n < exitCount; n++)
		{
			// Standing on the floor is required, so jumping through an exit does not end the
			// level.
			if(rectsOverlap(x, y, width, height, exitX[n], exitY[n], exitWidth[n], exitHeight[n]) && levelEndTimer == 0 && isFloorBlocked(playerX, playerY, 19, 31, velocityX, velocityY))
			{
				// The exit names the next level; handleScroll loads selectedLevel after the result
				// text closes.
				selectedLevel = exitTarget[n];
				levelEndTimer = 1;
				victoryPose = randomInt(2);
			}
		}
	}

	if(levelEndTimer >= 3000)
	{
		// For example, levelTimer 45000 gives 255. With treasures 1 this adds 2 * 255 = 510 points.
		int timeBonus = 300 - levelTimer / 1000;
		// After 300 seconds there is no time bonus.
		if(timeBonus < 0)
		{
			timeBonus = 0;
		}
		// Each treasure adds one to the multiplier, so 2 treasures triple the time bonus.
		int multiplier = treasures + 1;
		totalScore += multiplier * timeBonus;
		try
		{
			int previousLevel = unlockedGroups;
		// The level reached maps to groups by the same first levels as startGroup: 3, 6, 10, 12
		// and 15.
		if(selectedLevel>=15)
			unlockedGroups=6;
		else if(selectedLevel>=12)
			unlockedGroups=5;
		else if(selectedLevel>=10)
			unlockedGroups=4;
		else if(selectedLevel>=6)
			unlockedGroups=3;
		else if(selectedLevel>=3)
			unlockedGroups=2;
		else
			unlockedGroups=1;

			// A group once unlocked stays unlocked.
			if(previousLevel>unlockedGroups)
				unlockedGroups=previousLevel;

			savedLevel=selectedLevel;

				// Any store failure is ignored; the score still shows but the save is lost.
				saveProgress("save");

		}
		catch(Exception exc)
		{}

		// Finishing level 15 or above ends the game with resultKind 2; any other level shows the
		// level result and moves on.
		if(currentLevel >= 15)
		{
			SoundManager.play(4);
			resultTimer = 0;
			// The nonzero resultKind stops updateGame, so this scoring runs once per level.
			resultKind = 2;
			setupTextBox(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 2, 44, 236, 177, true);
			setText(GameMIDlet.getText(15) + "\n", 3);
			setText(GameMIDlet.getText(19) + " " + timeBonus, 1);
			setText(GameMIDlet.getText(26) + " " + treasures, 1);
			setText(GameMIDlet.getText(27) + " " + multiplier * timeBonus, 1);
			setText(GameMIDlet.getText(28) + " " + totalScore, 3);
		} else
		{
			SoundManager.stop();
			SoundManager.play(8);
			resultTimer = 0;
			resultKind = 3;
			setupTextBox(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 2, 44, 236, 177, true);
			setText(GameMIDlet.getText(30) + "\n", 3);
			setText(GameMIDlet.getText(19) + " " + timeBonus, 1);
			setText(GameMIDlet.getText(26) + " " + treasures, 1);
			setText(GameMIDlet.getText(27) + " " + multiplier * timeBonus, 1);
			setText(GameMIDlet.getText(28) + " " + totalScore, 3);
		}
	}
}

/**
 * Switches the platforms, doors and boulders linked to every zone that contains the box centre.
 * Zone mode 0 turns platforms on and closes doors; other modes turn them off and open doors.
 */
public void checkZones(int x, int y, int width, int height) {
	int centerX = x + width / 2;
	int centerY = y + height / 2;
	int probeWidth = 1;
	int probeHeight = 1;
	for(int s = 0; s < zoneCount; s++)
	{
		if(rectsOverlap(centerX, centerY, probeWidth, probeHeight, zoneX[s], zoneY[s], zoneWidth[s], zoneHeight[s]))
		{
			for(int n = 0; n < platformCount; n++)
			{
				if(platformSwitchId[n] == zoneSwitchId[s])
				{
					setPlatformOn(n, zoneMode[s] == 0);
				}
			}

			for(int n = 0; n < doorCount; n++)
			{
				// Each door's state is compared before and after, so its tiles are redrawn only on
				// a real change.
				boolean wasClosed = doorClosed[n];
				if(doorSwitchId[n] == zoneSwitchId[s])
				{
					setDoorClosed(n, zoneMode[s] == 0);
				}
				if(doorClosed[n] != wasClosed)
				{
					updateDoorTiles(n);
				}
			}

			for(int n = 0; n < boulderCount; n++)
			{
				// A path object is started only once, from -1, and only by a zone whose zoneMode
				// is 0.
				if(boulderSwitchId[n] == zoneSwitchId[s] && boulderProgress[n] == -1 && boulderWait[n] == 0 && zoneMode[s] == 0)
				{
					boulderProgress[n] = 0;
				}
			}

		}
	}

}

/**
 * The test is not symmetric: a first box ending exactly where the second starts counts as
 * touching, while a first box starting exactly where the second ends does not. (0, 0, 10, 10)
 * overlaps a box at x 10, but a box ending at x 10 does not overlap one that starts there.
 */
public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
	if(x1 >= x2 + w2 || x1 + w1 < x2)
	{
		return false;
	}
	return y1 < y2 + h2 && y1 + h1 >= y2;
}

public int tileAt(int x, int y) {
	// Pixels become cells by dividing by 20. Java division rounds toward zero, so -19 to -1 also
	// give cell 0, and cells outside the map are clamped to its edge.
	int col = x / 20;
	int row = y / 20;
	if(col < 0)
	{
		col = 0;
	}
	if(row < 0)
	{
		row = 0;
	}
	if(col >= mapWidth)
	{
		col = mapWidth - 1;
	}
	if(row >= mapHeight)
	{
		row = mapHeight - 1;
	}
	// Reads the raw byte, so door and crocodile cells can be mapped to 0 below.
	byte tile = tileMap[row * mapWidth + col];
	if(tile == 100)
	{
		return 0;
	}
	if(tile >= 101 && tile < 107)
	{
		return 0;
	} else
	{
		return tile;
	}
}

public void setTile(int col, int row, int value, boolean crocodileTile) {
	// Values above 127 would not fit a byte; the values used here, up to 106, do.
	byte tile = (byte)value;
	if(col < 0)
	{
		col = 0;
	}
	if(row < 0)
	{
		row = 0;
	}
	if(col >= mapWidth)
	{
		col = mapWidth - 1;
	}
	if(row >= mapHeight)
	{
		row = mapHeight - 1;
	}
	// drawTile runs while tileMap still holds the old tile.
	drawTile(col, row, tile, crocodileTile);
	tileMap[row * mapWidth + col] = tile;
}

/**
 * Converts a pixel point to its cell before writing.
 */
public void setTileAtPixel(int x, int y, int value) {
	setTile(x / 20, y / 20, value, false);
}

/**
 * Speed curve for the rope swing clock: t is folded at 1500, then the result is 1 + 60 * (1501 -
 * |t - 750|) / 1000.
 */
public int pulseCurve(int t) {
int half = 1500;
	// Above 1500 the time is mirrored, so 2250 reads as 750.
	if(t > half)
	{
		t = 3000 - t;
	}
	return 1 + (60 * (((half - absValue(t - half / 2)) + 1) * 1) / 1000);
}

/**
 * animFrame is 0 or 1 and flips in updateGame after a paint.
 */
public int getAnimFrame() {
	return animFrame;
}

/**
 * 0 for the first 500 ms of each animClock second, 1 for the rest.
 */
public int getBlinkPhase() {
	return animClock / 500;
}

/**
 * 0 or 1, each for 800 ms of the 1600 ms tile clock.
 */
public int getTileAnimPhase() {
	return tileAnimClock / 800;
}

/**
 * Runs per tick with real elapsed time: blink and splash timers and the sprite animation frame
 * move every tick, while everything else runs in fixed 60 ms steps.
 */
private void updateGame(int elapsed) {
	if(livesBlinkTimer > 0)
	{
		livesBlinkTimer -= elapsed;
		if(livesBlinkTimer < 0)
		{
			livesBlinkTimer = 0;
		}
	}
	if(splashTimer > 0)
	{
		splashTimer -= elapsed;
		if(splashTimer < 0)
		{
			splashTimer = 0;
		}
	}
	animTime += elapsed;
	// The frame flips only after a paint, so the animation cannot skip frames that were never
	// shown; animTime is held at 128 at most.
	if(framePainted && animTime > 128)
	{
		animFrame = (animFrame + 1) % 2;
		animTime -= 128;
		if(animTime > 128)
		{
			animTime = 128;
		}
		framePainted = false;
	}
	stepTime += elapsed;
	// game logic advances in fixed 60 ms steps
	if(stepTime < 60)
	{
		return;
	}
	// From here on code runs once per 60 ms step.
	updatePopups();
	// ropeSwingTime stays in 0..2999. Its advance varies with pulseCurve, from 59 at a value of 46 up
	// to 118 at 91.
	ropeSwingTime = (ropeSwingTime + (130 * 1 * pulseCurve(ropeSwingTime)) / 100) % 3000;
	// Enemies and platforms move before the player, so platformCarryX and platformCarryY are this
	// step's values when updatePlayer uses them.
	updateAll();
	updateParticles();
	// While the level end runs, the player is handled by updateVictory and levelEndTimer grows by
	// the elapsed time.
	if(levelEndTimer == 0)
	{
		updatePlayer();
	} else
	{
		updateVictory();
		levelEndTimer += elapsed;
	}
	// levelEndTimer is read again after updatePlayer. If that call starts the level end,
	// updateCamera is skipped in the same step.
	if(levelEndTimer == 0)
	{
		updateCamera();
	}
	// The visible animated tiles are swapped when the tile clock's phase changes.
	if(tileAnimPhase != getTileAnimPhase())
	{
		refreshTileAnim();
	}
	// Debris moves after the player, so a shot hits the player at the player's new position.
	updateDebris();
	stepTime -= 60;
	// At most one step runs per tick, and at most one step's worth of extra time is carried to the
	// next tick.
	if(stepTime > 60)
	{
		stepTime = 60;
	}
}

// swaps the animated tiles of the visible area to the current phase
public void refreshTileAnim() {
// Covers the 13 by 14 tiles from the camera's top-left cell, matching the tile cache window.
int startCol = cameraX / 20;
int startRow = cameraY / 20;
	int cols = 13;
	int rows = 14;
	int offset = startRow * mapWidth + startCol;
	int phase = getTileAnimPhase();
	// Neighbouring cells alternate phases so treasures do not all change at once.
	int otherPhase = (phase + 1) % 2;
	// The window is clipped to the map so the row-major offset walk stays inside tileMap.
	if(startCol + cols > mapWidth - 1)
	{
		cols = mapWidth - startCol;
	}
	if(startRow + rows > mapHeight - 1)
	{
		rows = mapHeight - startRow;
	}
	tileAnimPhase = phase;
	for(int row = startRow; row < startRow + rows; row++)
	{
		for(int col = startCol; col < startCol + cols; col++)
		{
			// Reads raw tile bytes, so door and crocodile values are left alone.
			byte tile = tileMap[offset];
			// Tiles 14 and 48 are the two phases of one animated tile: phase 0 writes 14 and phase
			// 1 writes 48.
			if(tile == 14 || tile == 48)
			{
				setTile(col, row, 14 + 34 * phase, false);
			} else
			if(tile == 20 || tile == 30)
			{
				// The checkerboard of (col + row) decides which cells take the current phase and
				// which take the other.
				if((col + row) % 2 == 0)
				{
					setTile(col, row, 20 + 10 * phase, false);
				} else
				{
					setTile(col, row, 20 + 10 * otherPhase, false);
				}
			} else
			if(tile == 21 || tile == 31)
			{
				if((col + row) % 2 == 0)
				{
					setTile(col, row, 21 + 10 * phase, false);
				} else
				{
					setTile(col, row, 21 + 10 * otherPhase, false);
				}
			} else
			if(tile == 22 || tile == 32)
			{
				if((col + row) % 2 == 0)
				{
					setTile(col, row, 22 + 10 * phase, false);
				} else
				{
					setTile(col, row, 22 + 10 * otherPhase, false);
				}
			}
			offset++;
		}

		// Moves the index to the first column of the next row.
		offset += mapWidth - cols;
	}

}

/**
 * Moves one fish along its looping path while its path box is on screen. A nearby player in front
 * starts a 700 ms chase that speeds the fish up.
 */
public void updateFish(int index) {

try
	{
		// Five ints per fish in fishBounds; slot 4 is the on-screen flag.
		int base = index * 5;
		if(isOnScreen(fishBounds[base] - cameraX, fishBounds[base + 1] - cameraY, fishBounds[base + 2], fishBounds[base + 3]))
		{
			fishBounds[base + 4] = 1;
		} else
		{
			fishBounds[base + 4] = 0;
		}
		if(fishBounds[base + 4] == 1)
		{
			// The chase timer speeds the fish up, up to double at 700. With fishSpeed 5 this
			// gives 65 at pause 0 and 130 at pause 700.
			int speed = (130 * fishSpeed * 10 * (700 + fishChaseTimer[index])) / 700 / 100;
			// Progress uses 1024 units per segment: the high bits are the segment, the low 10 bits
			// the fraction.
			int segment = fishProgress[index] >> 10;
			int nextPoint = (segment + 1) % fishPathLength[index];
			int fraction = fishProgress[index] - (segment << 10);
			int toNext = 1024 - fraction;
			int oldState = fishProgress[index];
			int oldX = fishX[index];
			int oldY = fishY[index];
			int startX = fishPathX[index][segment];
			int startY = fishPathY[index][segment];
			int deltaX = fishPathX[index][nextPoint] - startX;
			int deltaY = fishPathY[index][nextPoint] - startY;
			// computePathStep gives a step that is smaller for long segments, so the speed is
			// about the same in pixels.
			int step = computePathStep(speed, deltaX, deltaY);
			// The step stops at the segment end, so each path point is reached exactly before the
			// next segment starts.
			if(step >= toNext)
			{
				step = toNext;
			}
			fishProgress[index] = (fishProgress[index] + step) % (fishPathLength[index] << 10);
			// The position uses the fraction from before this step, so the drawn fish trails its
			// progress by one step.
			fishX[index] = startX + ((fraction * deltaX) >> 10);
			fishY[index] = startY + ((fraction * deltaY) >> 10);
			// Facing follows the sign of the x change and stays as it was on a purely vertical
			// move.
			if(fishX[index] < oldX)
			{
				fishFacing[index] = 0;
			} else
			if(fishX[index] > oldX)
			{
				fishFacing[index] = 1;
			}
			fishChaseTimer[index] -= 60;
			if(fishChaseTimer[index] < 0)
			{
				fishChaseTimer[index] = 0;
			}
			// A fish entering a closed door goes back to its old position and progress.
			if(isInClosedDoor(fishX[index] + 9, fishY[index] + 8))
			{
				fishX[index] = oldX;
				fishY[index] = oldY;
				fishProgress[index] = oldState;
			} else
			if(fishChaseTimer[index] == 0)
			{
				int dx = (playerX + 9) - (fishX[index] + 9);
				// The player's centre must be within 20 px up or down and 60 px across, and the
				// fish must face toward it.
				if(absValue((playerY + 15) - (fishY[index] + 8)) < 20 && absValue(dx) < 60)
				{
					if(dx < 0 && fishFacing[index] == 0)
					{
						fishChaseTimer[index] = 700;
					} else
					if(dx > 0 && fishFacing[index] == 1)
					{
						fishChaseTimer[index] = 700;
					}
				}
			}
		}
	}catch(Exception exc)
	{}
}

/**
 * Throws from monkeys that are alive and were drawn on screen in the last frame.
 */
public void updateMonkey(int index) {
	if(monkeyHealth[index] <= 0 || !monkeyOnScreen[index])
	{
		return;
	}
	// dx and dy run from the monkey's centre to the player's centre.
	int dx = (playerX + 9) - (monkeyX[index] + 11);
	int dy = (playerY + 15) - (monkeyY[index] + 13);
	// A positive timer is the rest time after a throw.
	if(monkeyThrowTimer[index] > 0)
	{
		monkeyThrowTimer[index] -= 60;
		if(monkeyThrowTimer[index] < 0)
		{
			monkeyThrowTimer[index] = 0;
		}
	} else
	if(dy > -20 && distanceEstimate(dx, dy) < 100 || monkeyThrowTimer[index] < 0)
	{
		// A negative timer is the wind-up, counting down to -800 before the throw; once negative
		// it continues even if the player moves away.
		if(monkeyThrowTimer[index] > -800)
		{
			monkeyThrowTimer[index] -= 60;
		}
		if(monkeyThrowTimer[index] <= -800)
		{
			int shotSpeed = 512;
			int shotX = 0;
			int shotY = 0;
			// The aim is adjusted by +4 above and -8 below, as in throwStone.
			if(dy < 0)
			{
				dy += 4;
			} else
			if(dy > 0)
			{
				dy -= 8;
			}
			// The longer axis gets the full speed of 512.
			if(absValue(dx) > absValue(dy))
			{
				shotX = (dx * shotSpeed) / absValue(dx);
				shotY = (dy * shotSpeed) / absValue(dx);
			} else
			{
				shotX = (dx * shotSpeed) / absValue(dy);
				shotY = (dy * shotSpeed) / absValue(dy);
			}
			// Type 11 is drawn with icon 11 and hurts the player through updateDebris.
			spawnDebris(11, shotX, shotY, monkeyX[index] + 11, monkeyY[index] + 13);
			// The monkey rests for the level's throw delay before it can wind up again.
			monkeyThrowTimer[index] = monkeyThrowDelay;
		}
	}
}

/**
 * Like updateMonkey, but with no on-screen or height test, a full wind-up down to -1600 and one
 * throw at -800.
 */
public void updateMegaMonkey(int index) {
	if(megaMonkeyHealth[index] <= 0)
	{
		return;
	}
	// The aim starts 11 and 13 px into the mega monkey's box.
	int dx = (playerX + 9) - (megaMonkeyX[index] + 11);
	int dy = (playerY + 15) - (megaMonkeyY[index] + 13);
	if(megaMonkeyThrowTimer[index] > 0)
	{
		megaMonkeyThrowTimer[index] -= 60;
		if(megaMonkeyThrowTimer[index] < 0)
		{
			megaMonkeyThrowTimer[index] = 0;
		}
	} else
	if(distanceEstimate(dx, dy) < 100 || megaMonkeyThrowTimer[index] < 0)
	{
		// A full wind-up ends in a 1700 ms pause before the next one.
		if(megaMonkeyThrowTimer[index] > -1600)
		{
			megaMonkeyThrowTimer[index] -= 60;
			if(megaMonkeyThrowTimer[index] <= -1600)
			{
				megaMonkeyThrowTimer[index] = 1700;
			}
		}
		// fires once, at the step that crosses -800
		if(megaMonkeyThrowTimer[index] <= -800 && megaMonkeyThrowTimer[index] + 60 >= -800)
		{
			int shotSpeed = 860;
			int shotX = 0;
			int shotY = 0;
			// The aim is lowered by 8 px before the speeds are split.
			dy -= 8;
			if(absValue(dx) > absValue(dy))
			{
				shotX = (dx * shotSpeed) / absValue(dx);
				shotY = (dy * shotSpeed) / absValue(dx);
			} else
			{
				shotX = (dx * shotSpeed) / absValue(dy);
				shotY = (dy * shotSpeed) / absValue(dy);
			}
			// Type 8 is drawn with the animated icon 8.
			spawnDebris(8, shotX, shotY, megaMonkeyX[index] + 11, megaMonkeyY[index] + 13);
		}
	}
}

/**
 * Moves a walking native along its looping path while it is on screen, after any respawn countdown
 * and start wait. Errors in the update are caught and ignored.
 */
public void updateNative(int index) {
try{
	// Each native uses 5 ints in nativeBounds: x, y, width, height and the on-screen flag.
	int base = index * 5;
	// The on-screen flag is refreshed first, since drawNative and the aim search read it even
	// while the native waits.
	if(isOnScreen(nativeBounds[base] - cameraX, nativeBounds[base + 1] - cameraY, nativeBounds[base + 2], nativeBounds[base + 3]))
	{
		nativeBounds[base + 4] = 1;
	} else
	{
		nativeBounds[base + 4] = 0;
	}

	// A negative nativeRespawnTimer means inactive. A positive value is a respawn countdown that keeps the
	// native at its path start.
	if(nativeRespawnTimer[index] < 0)
	{
		return;
	}
	if(nativeRespawnTimer[index] > 0)
	{
		// During the respawn countdown the native is held at its path start with one health point
		// and moves as drawn by drawNative: its top goes down 6 px per step from world y 0 to the
		// start point.
		nativeHealth[index] = 1;
		nativeProgress[index] = 0;
		nativeX[index] = nativePathX[index][0];
		nativeY[index] = nativePathY[index][0];
		// After respawn the native waits 1000 ms before moving.
		nativeWait[index] = 1000;
		nativeRespawnTimer[index] -= 60;
		if(nativeRespawnTimer[index] < 0)
		{
			nativeRespawnTimer[index] = 0;
		}
		return;
	}
	if(nativeWait[index] > 0)
	{
		nativeWait[index] -= 60;
		if(nativeWait[index] < 0)
		{
			nativeWait[index] = 0;
		}
		return;
	}
	// Natives move only while on screen.
	if(nativeBounds[base + 4] == 1)
	{
		// 130 * speed * 10 / 100 is 13 times nativeSpeed; nativeSpeed 20 gives 260.
		int speed = (130 * nativeSpeed * 10) / 100;
		int segment = nativeProgress[index] >> 10;
		int nextPoint = (segment + 1) % nativePathLength[index];
		int fraction = nativeProgress[index] - (segment << 10);
		int toNext = 1024 - fraction;
		int oldX = nativeX[index];
		int startX = nativePathX[index][segment];
		int startY = nativePathY[index][segment];
		int deltaX = nativePathX[index][nextPoint] - startX;
		int deltaY = nativePathY[index][nextPoint] - startY;
		// The step stops at the segment end, so each path point is reached exactly.
		int step = computePathStep(speed, deltaX, deltaY);
		if(step >= toNext)
		{
			step = toNext;
		}
		nativeProgress[index] = (nativeProgress[index] + step) % (nativePathLength[index] << 10);
		// As with fish, the position uses the fraction from before the step.
		nativeX[index] = startX + ((fraction * deltaX) >> 10);
		nativeY[index] = startY + ((fraction * deltaY) >> 10);
		if(nativeX[index] < oldX)
		{
			nativeFacing[index] = 0;
		} else
		if(nativeX[index] > oldX)
		{
			nativeFacing[index] = 1;
		}
	}
}catch(Exception exc)
{}
	}

    /**
     * Moves a started boulder once along its path. At the end it goes back to its first point and
     * either stops for good or waits boulderRearmDelay ms before a zone or lever can start it
     * again.
     */
    public void updateBoulder(int index) {
        try {
            // A wait of -1 keeps the boulder stopped for good. A positive wait holds it at point 0
            // and counts down by 60 per tick.
            if (boulderWait[index] >= 0) {
                if (boulderWait[index] > 0) {
                    // waiting at the start point
                    boulderProgress[index] = -1;
                    // Boulder positions are interleaved: x at 2n, y at 2n + 1.
                    boulderPositions[index << 1] = boulderPathX[index][0];
                    boulderPositions[(index << 1) + 1] = boulderPathY[index][0];
                    boulderWait[index] -= 60;
                    if (boulderWait[index] < 0) {
                        boulderWait[index] = 0;
                    }
                } else if (boulderProgress[index] != -1) {
                    // A boulder moves with a fixed speed of 2000, doubled on segments that change
                    // y.
                    int speed = 2000;
                    int segment = boulderProgress[index] >> 10;
                    int nextPoint = (segment + 1) % boulderPathLength[index];
                    int fraction = boulderProgress[index] - (segment << 10);
                    int remaining = 1024 - fraction;
                    int fromX = boulderPathX[index][segment];
                    int fromY = boulderPathY[index][segment];
                    int deltaX = boulderPathX[index][nextPoint] - fromX;
                    int deltaY = boulderPathY[index][nextPoint] - fromY;
                    if (deltaY != 0) {
                        speed = 2 * speed;
                    }
                    // Progress is not wrapped here, unlike the other path movers.
                    int step = computePathStep(speed, deltaX, deltaY);
                    if (step >= remaining) {
                        step = remaining;
                    }
                    boulderProgress[index] = boulderProgress[index] + step;
                    // The shift binds after the subtraction, so the limit is (pointCount - 1) <<
                    // 10. With 3 points, going past 2048 ends the path; unlike spear natives and
                    // platforms, the path does not loop.
                    if (boulderProgress[index] > boulderPathLength[index] - 1 << 10) {
                        // end of the path: back to the start, then stop or wait to restart
                        boulderPositions[index << 1] = boulderPathX[index][0];
                        boulderPositions[(index << 1) + 1] = boulderPathY[index][0];
                        boulderProgress[index] = -1;
                        if (boulderRearmDelay[index] == 0) {
                            boulderWait[index] = -1;
                        } else {
                            boulderWait[index] = boulderRearmDelay[index];
                        }
                    }
                    boulderPositions[index << 1] = fromX + (fraction * deltaX >> 10);
                    boulderPositions[(index << 1) + 1] = fromY + (fraction * deltaY >> 10);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Moves each mosquito on a wave through its area while the area is on screen: y follows the
     * cosine of its angle and x moves at a speed set by the same cosine, turning at the area's
     * sides.
     */
    public void updateMosquito(int index) {
        try {
            // Mosquitoes stay frozen while their area is off screen.
            if (isOnScreen(mosquitoAreaX[index] - cameraX, mosquitoAreaY[index] - cameraY, mosquitoAreaWidth[index], mosquitoAreaHeight[index])) {
                // 130 / 130 cancels, leaving mosquitoSpeed * 10 per tick.
                int angleStep = 130 * mosquitoSpeed * 10 / 130;
                // The ranges are the area minus the 22 by 17 sprite, so the sprite stays inside.
                int rangeX = mosquitoAreaWidth[index] - 22;
                int rangeY = mosquitoAreaHeight[index] - 17;
                // The angle is in 1/128 degree, so 46080 is one full turn.
                mosquitoAngle[index] = (mosquitoAngle[index] + angleStep) % 46080;
                int angle = mosquitoAngle[index] >> 7;
                // The table runs from about -256 to 256, so 256 + cos spans 0 to 512 and y moves
                // over rangeY pixels in 1/512 px units.
                mosquitoY[index] = (mosquitoAreaY[index] << 9) + rangeY * (256 + cos(angle));
                // x speed follows |cos|, fastest at the top and bottom of the wave.
                int velocity = 130 * absValue(cos(angle)) / 100;
                if (mosquitoFacing[index] == 0) {
                    velocity = -velocity;
                }
                // x moves in 1/512 px: a velocity of 333 moves 2220 units, about 4.3 px.
                mosquitoX[index] += 80 * velocity / 12;
                // The mosquito turns left after passing the right limit and right after passing
                // the area's left edge.
                if (mosquitoX[index] >> 9 > mosquitoAreaX[index] + rangeX) {
                    mosquitoFacing[index] = 0;
                } else if (mosquitoX[index] >> 9 < mosquitoAreaX[index]) {
                    mosquitoFacing[index] = 1;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Moves a spear native on its path while on screen and throws a spear when the player is close
     * ahead. Errors are caught and ignored.
     */
    public void updateSpearNative(int index) {
        try {
            // bounds hold x, y, width, height and a visibility flag per spear native
            int base = index * 5;
            if (isOnScreen(spearNativeBounds[base] - cameraX, spearNativeBounds[base + 1] - cameraY, spearNativeBounds[base + 2], spearNativeBounds[base + 3])) {
                spearNativeBounds[base + 4] = 1;
            } else {
                spearNativeBounds[base + 4] = 0;
            }
            // Health 0 or less stops all movement; drawSpearNative also draws nothing then.
            if (spearNativeHealth[index] > 0) {
                // A positive cooldown is rest time; it counts down before the native may move.
                if (spearNativeCooldown[index] > 0) {
                    spearNativeCooldown[index] -= 60;
                    if (spearNativeCooldown[index] < 0) {
                        spearNativeCooldown[index] = 0;
                    }
                } else if (spearNativeCooldown[index] < 0) {
                    // A negative cooldown follows a throw; it counts back up to zero, and
                    // drawSpearNative hides the held spear meanwhile.
                    spearNativeCooldown[index] += 60;
                    if (spearNativeCooldown[index] >= 0) {
                        spearNativeCooldown[index] = 0;
                    }
                } else if (spearNativeBounds[index * 5 + 4] == 1) {
                    // Only spear natives shown on screen move.
                    int speed = 130 * spearNativeSpeed * 10 / 100;
                    int segment = spearNativeProgress[index] >> 10;
                    int nextPoint = (segment + 1) % spearNativePathLength[index];
                    int fraction = spearNativeProgress[index] - (segment << 10);
                    int remaining = 1024 - fraction;
                    int oldProgress = spearNativeProgress[index];
                    int oldX = spearNativeX[index];
                    int oldY = spearNativeY[index];
                    int fromX = spearNativePathX[index][segment];
                    int fromY = this.spearNativePathY[index][segment];
                    int deltaX = spearNativePathX[index][nextPoint] - fromX;
                    int deltaY = this.spearNativePathY[index][nextPoint] - fromY;
                    // While aiming the native does not advance along its path.
                    if (spearNativeAimTimer[index] == 0) {
                        int step = computePathStep(speed, deltaX, deltaY);
                        if (step >= remaining) {
                            step = remaining;
                        }
                        spearNativeProgress[index] = (spearNativeProgress[index] + step) % (spearNativePathLength[index] << 10);
                        spearNativeX[index] = fromX + (fraction * deltaX >> 10);
                        spearNativeY[index] = fromY + (fraction * deltaY >> 10);
                        if (spearNativeX[index] < oldX) {
                            spearNativeFacing[index] = 0;
                        } else if (spearNativeX[index] > oldX) {
                            spearNativeFacing[index] = 1;
                        }
                    }
                    // The check uses the corners of the player and native boxes, not their
                    // centres.
                    int distanceX = playerX - spearNativeX[index];
                    int distanceY = playerY - spearNativeY[index];
                    // fire when the player is close ahead, and stand still while firing
                    if (spearNativeAimTimer[index] > 0
                            || absValue(distanceX) < 60 && absValue(distanceY) < 10 && (distanceX > 0 && spearNativeFacing[index] == 1 || distanceX < 0 && spearNativeFacing[index] == 0)) {
                        if (spearNativeAimTimer[index] > 0) {
                            spearNativeAimTimer[index] -= 60;
                            if (spearNativeAimTimer[index] <= 0) {
                                // The spear flies at 512 in the facing direction with a slight
                                // upward push of -102.
                                int velocityY = -102;
                                spearNativeAimTimer[index] = 0;
                                int velocityX;
                                if (spearNativeFacing[index] == 1) {
                                    velocityX = 512;
                                } else {
                                    velocityX = -512;
                                }
                                // The spear starts at the native's centre x and a quarter of the
                                // native image's height down.
                                spawnDebris(5, velocityX, velocityY, spearNativeX[index] + 9, spearNativeY[index] + 2 * nativeImage.getHeight() / 8);
                                // -1000 makes the native stand for 1000 ms without its spear.
                                spearNativeCooldown[index] = -1000;
                            }
                        } else {
                            // 600 ms of aim time before the throw.
                            spearNativeAimTimer[index] = 600;
                        }
                        // Moving earlier in this tick is undone, so a spear native stands still from
                        // the tick it spots the player until its shot has gone. Progress is
                        // restored too, so the path resumes where it stopped.
                        spearNativeX[index] = oldX;
                        spearNativeY[index] = oldY;
                        spearNativeProgress[index] = oldProgress;
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Turns a speed into progress units for one step along a segment, with 1024 units per segment.
     * The segment length is estimated and scaled by 12 / 20, and the step is at least 1.
     */
    public int computePathStep(int speed, int deltaX, int deltaY) {
        // A 100 px horizontal segment gives a distance of 60, so speed 1300 gives 21 units per
        // step.
        int distance = 12 * distanceEstimate(deltaX, deltaY) / 20;
        if (distance < 1) {
            distance = 1;
        }
        int step = speed / distance;
        if (step < 1) {
            return 1;
        }
        return step;
    }

    public void updateMovingPlatform(int platform) {
        if (platformOn[platform]) {
            // 130 * speed * 10 / 100 is 13 times platformSpeed.
            int speed = 130 * platformSpeed[platform] * 10 / 100;
            int segment = platformProgress[platform] >> 10;
            int nextPoint = (segment + 1) % platformPathLength[platform];
            int oldX = platformX[platform];
            int oldY = platformY[platform];
            int fraction = platformProgress[platform] - (segment << 10);
            int remaining = 1024 - fraction;
            int fromX = platformPathX[platform][segment];
            int fromY = platformPathY[platform][segment];
            int deltaX = platformPathX[platform][nextPoint] - fromX;
            int deltaY = platformPathY[platform][nextPoint] - fromY;
            int step = computePathStep(speed, deltaX, deltaY);
            // The step stops at the segment end, so every path point is reached exactly.
            if (step > remaining) {
                step = remaining;
            }
            // Platform paths loop back to the first point.
            platformProgress[platform] = (platformProgress[platform] + step) % (platformPathLength[platform] << 10);
            platformX[platform] = fromX + (fraction * deltaX >> 10);
            platformY[platform] = fromY + (fraction * deltaY >> 10);
            // The previous y feeds the sweep test in overlapsPlatform.
            platformPreviousY[platform] = oldY;
            // carry the player riding this platform
            if (ridingPlatform == platform) {
                // The carry is this step's move in 1/128 px; updatePlayer adds the x part to the
                // rider's move.
                platformCarryX = platformX[platform] - oldX << 7;
                platformCarryY = platformY[platform] - oldY << 7;
            }
        } else if (ridingPlatform == platform) {
            // A stopped platform carries its rider nowhere.
            platformCarryX = 0;
            platformCarryY = 0;
        }
    }

    /**
     * Moves every level object once per step in a fixed order: platforms first, then fish,
     * natives, monkeys, mega monkeys, boulders, mosquitoes, spear natives and crocodiles.
     */
    public void updateAll() {
        for (int index = 0; index < platformCount; index++) {
            updateMovingPlatform(index);
        }
        for (int index = 0; index < fishCount; index++) {
            updateFish(index);
        }
        for (int index = 0; index < nativeCount; index++) {
            updateNative(index);
        }
        for (int index = 0; index < monkeyCount; index++) {
            updateMonkey(index);
        }
        for (int index = 0; index < megaMonkeyCount; index++) {
            updateMegaMonkey(index);
        }
        for (int index = 0; index < boulderCount; index++) {
            updateBoulder(index);
        }
        for (int index = 0; index < mosquitoCount; index++) {
            updateMosquito(index);
        }
        for (int index = 0; index < spearNativeCount; index++) {
            updateSpearNative(index);
        }
        for (int index = 0; index < crocodileCount; index++) {
            updateCrocodile(index);
        }
    }

    /**
     * Crocodiles surface for the first third of their period; crocodileSurfaced and drawCrocodiles
     * read the phase.
     */
    private void updateCrocodile(int index) {
        // Phase wraps at crocodilePeriod, which must not be zero, or this throws outside any catch.
        crocodilePhase[index] = (crocodilePhase[index] + 60) % crocodilePeriod;
    }

    /**
     * Called by the base class to paint a frame. Synchronised with tick so a frame shows one
     * finished step.
     */
    public synchronized void paintScreen(Graphics graphics) {
        switch (scene) {
            case 1:
                // Scene 1 draws the loading screen and scene 2 the level. Other scenes draw nothing, but
                // the frame still counts as drawn.
                drawLoadingScreen(graphics, nextScene);
                break;
            case 2:
                drawLevel(graphics);
                break;
            default:
                break;
        }
        framePainted = true;
    }

    public boolean isOnScreen(int x, int y, int width, int height) {
        // Takes screen coordinates; the box counts as on screen if any part of it lies inside the
        // 240 by 266 view.
        return x + width > 0 && x < SCREEN_W && y + height > 0 && y < SCREEN_H;
    }

    public int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Draws value in 10 by 13 digits from numbersImage, 11 px apart, padded with zeros to at least
     * minDigits. For 42 with minDigits 1 it draws "2" at x + 11 and then "4" at x.
     */
    public void drawNumber(Graphics graphics, int value, int x, int y, int minDigits) {
        int digitWidth = 10;
        int digitHeight = 13;
        int digits = 0;
        int rest = value;
        // Counts the digits needed; value 0 with minDigits 1 still needs one digit.
        for (; rest > 0 || minDigits > digits; digits++, rest /= 10) {}
        // draw from the last digit leftwards
        int drawX = x + (digitWidth + 1) * (digits - 1);
        // Digits are drawn from the last one leftward, so the first drawn is the ones digit.
        for (; value > 0 || minDigits > 0; minDigits--) {
            int digit = value % 10;
            value /= 10;
            graphics.setClip(drawX, y, digitWidth, digitHeight);
            // Digits sit side by side in numbersImage, 10 px each from x = 0.
            graphics.drawImage(numbersImage, drawX - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
            drawX -= digitWidth + 1;
        }
    }

    /**
     * Width in pixels of value as drawNumber draws it: 10 per digit plus 1; 42 gives 21.
     */
    public int numberWidth(int value) {
        int digits = 1;
        for (int rest = value / 10; rest != 0; rest /= 10) {
            digits++;
        }
        return digits * 10 + 1;
    }

    /**
     * Draws icon number icon from numbersImage, or from playerImage for icons 6 and 7. Each case
     * picks the cell's x offset, size and any shift; icons 2, 3 and 4 add their counter to the
     * right.
     */
    public void drawIcon(Graphics graphics, int icon, int x, int y, boolean centered) {
        int faceOffsetY = 0;
        int face;
        int width;
        int height;
        switch (icon) {
            case 1:
                face = 163;
                width = 9;
                height = 9;
                break;
            case 2:
                face = 100;
                width = 13;
                height = 13;
                break;
            // Icon 3 shifts left by half its total width so the treasure counter is centred on x.
            case 3:
                face = 139;
                width = 13;
                height = 13;
                x -= (width + numberWidth(treasures)) / 2;
                break;
            // Icon 4 shifts left by its full width so the ammo counter ends at x.
            case 4:
                face = 113;
                width = 13;
                height = 13;
                x -= width + numberWidth(ammo);
                break;
            // Icons 6 and 7 are the 26 by 26 target markers: 6 for a target in reach and 7 for one
            // that needs a throw.
            case 6:
                width = 26;
                height = 26;
                face = 254;
                break;
            case 7:
                width = 26;
                height = 26;
                face = 228;
                break;
            // Icon 8 alternates between cells at 113 and 126 every 500 ms of animClock.
            case 8:
                width = 13;
                height = 13;
                face = 113 + animClock / 500 * 13;
                break;
            // Icons 9 and 10 are the swing for facing left and right, moved out from the centre by
            // 6 px and down by 6 px.
            case 9:
                height = 13;
                width = 30;
                face = 172;
                y += 6;
                x -= 2 * width / 9;
                break;
            case 10:
                height = 13;
                width = 30;
                y += 6;
                x += 2 * width / 9;
                face = 202;
                break;
            case 11:
                face = 152;
                width = 11;
                height = 11;
                break;
            case 12:
                face = 279;
                width = 13;
                height = 13;
                break;
            case 13:
                face = 253;
                width = 13;
                height = 13;
                break;
            case 14:
                face = 266;
                width = 13;
                height = 13;
                break;
            // Icons 15 and 16 are the two splash frames chosen by the blink phase.
            case 15:
                face = 232;
                width = 21;
                height = 9;
                y += height / 3;
                break;
            case 16:
                face = 232;
                faceOffsetY = 9;
                width = 13;
                height = 4;
                y += height / 3;
                break;
            // Icons 17 to 19 are the pickup icons, raised by half their height.
            case 17:
                face = 100;
                width = 13;
                height = 13;
                y -= height / 2;
                break;
            case 18:
                width = 13;
                height = 13;
                face = 113;
                y -= height / 2;
                break;
            case 19:
                face = 139;
                width = 13;
                height = 13;
                y -= height / 2;
                break;
            // An unknown icon has zero size and draws nothing.
            default:
                face = 0;
                width = 0;
                height = 0;
                break;
        }
        // centered treats x and y as the icon's centre.
        if (centered) {
            x -= width / 2;
            y -= height / 2;
        }
        // the strike icons shrink while the strike timer runs out
        if (icon == 9 && strikeTimer > 250) {
            // Width is (500 - strikeTimer) / 6, clamped to 1..30. strikeTimer 400 gives 16, and at
            // 320 or below it is the full 30.
            width = (250 - (strikeTimer - 250)) / 6;
            if (width > 30) {
                width = 30;
            }
            if (width < 1) {
                width = 1;
            }
            x += 30 - width;
            face += 30 - width;
        } else if (icon == 10 && strikeTimer > 250) {
            width = (250 - (strikeTimer - 250)) / 6;
            if (width < 1) {
                width = 1;
            }
            if (width > 30) {
                width = 30;
            }
        }
        // Icons 6 and 7 come from playerImage and skip the on-screen test.
        if (icon != 7 && icon != 6) {
            if (isOnScreen(x, y, width, height)) {
                graphics.setClip(x, y, width, height);
                graphics.drawImage(numbersImage, x - face, y - faceOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(playerImage, x - face, y, Graphics.TOP | Graphics.LEFT);
        }
        // The counter starts one pixel past the icon.
        int textX = x + (width + 1);
        if (icon == 2) {
            drawNumber(graphics, lives, textX, y, 1);
        } else if (icon == 3) {
            drawNumber(graphics, treasures, textX, y, 1);
        } else if (icon == 4) {
            drawNumber(graphics, ammo, textX, y, 1);
        }
    }

    public void drawAirMeter(Graphics graphics) {
        // With no air, the empty bar is drawn only on blink frames, so it flashes.
        if (airSupply > 0 || getBlinkPhase() == 1) {
            // The meter sits in the bottom-right corner, 2 px in from each edge.
            int barWidth = 22;
            int barHeight = 22;
            int sheetX = 116;
            int barX = SCREEN_W - barWidth - 2;
            int barY = SCREEN_H - barHeight - 2;
            // Full scale is 30000 air over 22 px: 15000 gives 11 px. Any air above zero
            // shows at least 3 px.
            int fill = airSupply * barHeight / 30000;
            if (fill <= 3 && airSupply > 0) {
                fill = 3;
            }
            // The empty part is the top of the meter, taken from the cell at x 138 of
            // playerSwimImage.
            graphics.setClip(barX, barY, barWidth, barHeight - fill);
            graphics.drawImage(playerSwimImage, barX - barWidth - sheetX, barY, Graphics.TOP | Graphics.LEFT);
            // The filled part is the bottom of the meter, taken from the cell at x 116.
            graphics.setClip(barX, barY + (barHeight - fill), barWidth, fill);
            graphics.drawImage(playerSwimImage, barX - sheetX, barY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the level-end pose from the two-frame harryJumpImage.
     */
    public void drawVictoryPose(Graphics graphics, int cameraX, int cameraY, int worldX, int worldY) {
        int screenX = worldX - cameraX;
        int screenY = worldY - cameraY;
        // The image holds two frames side by side.
        int frameWidth = harryJumpImage.getWidth() / 2;
        int height = harryJumpImage.getHeight();
        int frame = 1;
        // Pose 0 shows frame 1 and pose 1 frame 0.
        if (victoryPose == 1) {
            frame = 0;
        }
        // Aligns the pose's bottom-right corner with the 19 by 31 player box.
        int drawX = screenX - (frameWidth - 19);
        int drawY = screenY - (height - 31);
        graphics.setClip(drawX, drawY, frameWidth, height);
        graphics.drawImage(harryJumpImage, drawX - frame * frameWidth, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the player: a shortened frame when on deadly ground, the normal frame on land, or in
     * water either the swim frame clipped to the submerged part or the dry frame clipped at the
     * water line.
     */
    public void drawPlayer(Graphics graphics, int cameraX, int cameraY, int worldX, int worldY) {
        int screenX = worldX - cameraX;
        int screenY = worldY - cameraY;
        // On a rope the sprite moves 4 px back from the facing direction.
        if (playerState == 5) {
            if (facing == 1) {
                screenX -= 4;
            } else if (facing == 0) {
                screenX += 4;
            }
        }
        // Hanging moves the sprite 10 px toward the wall and 6 px up.
        if (playerState == 7) {
            if (facing == 1) {
                screenX -= 10;
            } else if (facing == 0) {
                screenX += 10;
            }
            screenY -= 6;
        }
        // On deadly ground only the top 23 px of the frame show, so the player looks sunk in.
        if (isOnDeadlyGround(playerX, playerY, 19, 31, velocityX, velocityY)) {
            // Six 19 px frames per direction in playerImage.
            int frame = facing * 6 + getPoseIndex();
            graphics.setClip(screenX, screenY, 19, 23);
            graphics.drawImage(playerImage, screenX - frame * 19, screenY, Graphics.TOP | Graphics.LEFT);
            drawPlayerEffects(graphics, screenX, screenY);
        } else if (playerState != 4 && (!isInWater(playerX, playerY, 19, 31, velocityX, velocityY) || playerState != 3)) {
            // Each direction has six 19 px frames in playerImage; facing 1 starts at the seventh
            // frame.
            int frame = facing * 6 + getPoseIndex();
            graphics.setClip(screenX, screenY, 19, 31);
            graphics.drawImage(playerImage, screenX - frame * 19, screenY, Graphics.TOP | Graphics.LEFT);
            drawPlayerEffects(graphics, screenX, screenY);
        } else {
            // Swim frames are 29 by 22, with two frames per direction.
            int swimWidth = 29;
            int swimHeight = 22;
            int frame = facing * 2 + getPoseIndex();
            // Folds animClock into a triangle rising to 500 and back.
            int bob = this.animClock;
            if (bob > 500) {
                bob = 1000 - bob;
            }
            // While swimming the sprite bobs between 1 px down and 2 px up.
            if (playerState == 4) {
                screenY -= 1 - 3 * bob / 500;
            }
            // The offset says how much of the box is under water; see findWaterOffset.
            int offset = findWaterOffset(playerX, playerY, 19, 31, velocityX, velocityY);
            if (offset < 0) {
                int visibleHeight = -offset;
                if (playerState == 4) {
                    visibleHeight -= 1 - 3 * bob / 500;
                }
                int drawX = screenX - (swimWidth - 19) / 2;
                // The clip shows the bottom visibleHeight rows of the 31 px box, with the 29 px
                // swim frame centred over the 19 px box.
                graphics.setClip(drawX, screenY + (31 - visibleHeight), swimWidth, visibleHeight);
                int drawY = screenY - (swimHeight - 31) / 2;
                graphics.drawImage(playerSwimImage, drawX - frame * swimWidth, drawY, Graphics.TOP | Graphics.LEFT);
                // About one frame in eight releases a bubble at the front of the swim sprite, and
                // one of three of those adds a second bubble nearby.
                if (randomInt(8) == 0) {
                    int particleBaseX = drawX;
                    int particleY = drawY + 10;
                    int particleX;
                    if (facing == 0) {
                        particleX = particleBaseX + swimWidth / 5;
                    } else {
                        particleX = particleBaseX + 4 * swimWidth / 5;
                    }
                    if (randomInt(3) == 0) {
                        spawnParticle(particleX - 3 + randomInt(7), particleY - 3 + randomInt(7));
                    }
                    spawnParticle(particleX, particleY);
                }
            } else {
                // With the head above water, the first standing frame of the facing direction is
                // drawn.
                int frameIndex = facing * 6;
                if (playerState == 4) {
                    offset += 1 - 3 * bob / 500;
                }
                // Only the rows above the water line show.
                graphics.setClip(screenX, screenY, 19, offset);
                graphics.drawImage(playerImage, screenX - frameIndex * 19, screenY, Graphics.TOP | Graphics.LEFT);
                splashX = screenX + 9 + cameraX;
                splashY = screenY + offset + cameraY;
                // The splash marks the water line under the player's centre for 1500 ms; drawLevel
                // draws it.
                splashTimer = 1500;
            }
        }
    }

    /**
     * Draws the charging marker while a throw is armed or cooling down, and the swing icon while a
     * strike runs.
     */
    public void drawPlayerEffects(Graphics graphics, int x, int y) {
        // The marker is a 22 by 22 cell, offset 2 px left and 4 px down from the player.
        if (throwCooldown > 0 || chargingThrow) {
            x -= 2;
            y += 4;
            int frame = getBlinkPhase();
            graphics.setClip(x, y, 22, 22);
            // The 22 px shield frames start at x 280 in playerImage, chosen by the blink state.
            graphics.drawImage(playerImage, x - frame * 22 - 280, y, Graphics.TOP | Graphics.LEFT);
        }
        if (strikeTimer > 0) {
            // The strike icon is centred 9 px in, mid-width of the 19 px player, and 15 px down.
            x += 9;
            y += 15;
            if (facing == 0) {
                drawIcon(graphics, 9, x, y, true);
            } else {
                drawIcon(graphics, 10, x, y, true);
            }
        }
    }

    /**
     * Interpolates a rope's x between the two points around a position in 1/128 spacing. Position
     * 320 lies halfway between points 2 and 3.
     */
    public int ropeLerpX(int rope, int position) {
        int index = position >> 7;
        int nextIndex = index + 1;
        // fromStart and toNext always sum to 128 here; the check on total keeps the division
        // defined.
        int fromStart = position - (index << 7);
        int toNext = (nextIndex << 7) - position;
        int total = toNext + fromStart;
        if (total < 1) {
            total = 1;
        }
        // Each point is weighted by its closeness to the position.
        return (toNext * ropePointX(rope, index) + fromStart * ropePointX(rope, nextIndex)) / total;
    }

    /**
     * Same interpolation as ropeLerpX for y.
     */
    public int ropeLerpY(int rope, int position) {
        int index = position >> 7;
        int nextIndex = index + 1;
        int fromStart = position - (index << 7);
        int toNext = (nextIndex << 7) - position;
        int total = toNext + fromStart;
        if (total < 1) {
            total = 1;
        }
        return (toNext * ropePointY(rope, index) + fromStart * ropePointY(rope, nextIndex)) / total;
    }

/**
 * Level objects are kept as parallel arrays indexed by object number. Draw methods clip to one
 * frame of a horizontal strip and shift the image left by frame × width, drawing from the top
 * left.
 */
    public int ropePointX(int index, int t) {
        // The anchor x already includes half the swing width, added in load.
        int anchorX = ropeX[index];
        // Folds ropeSwingTime into a triangle wave: span rises over 0..1500 and falls back over
        // 1500..3000, so 2000 gives 1000. Ropes with ropePhases 0 swing in opposite phase (1500 -
        // 1000 = 500).
        int span = ropeSwingTime > 1500 ? 3000 - ropeSwingTime : ropeSwingTime;
        if (ropePhases[index] == 0) {
            span = 1500 - span;
        }
        int sag = span - (1500 / 2);           // recenters around 0
        // sag runs from -750 to 750, so curve stays within ±ropeSwingWidth/2. For example, ropeSwingWidth
        // 40 with span 1000 gives sag 250 and curve 6.
        int curve = (ropeSwingWidth[index] * sag) / 1500 ;
        // The sideways offset grows with (t+2)² and reaches the full curve at the last point, t =
        // ropePoints - 1, where the two squares are equal.
        return anchorX + ((t + 2) * (t + 2)) * curve / ((ropePoints[index] + 1) * (ropePoints[index] + 1));
    }

    public int ropePointY(int index, int t) {
        int anchorY = ropeY[index];
        // Uses the same folded swing time as ropePointX so the two stay in step.
        int span = ropeSwingTime > 1500 ? 3000 - ropeSwingTime : ropeSwingTime;

        if (ropePhases[index] == 0) {
            span = 1500 - span;
        }
        int sag = span - (1500 / 2);

        // The dip depends on how far the swing is from its middle, whichever side it is on.
        int amp = absValue((ropeSwingWidth[index] * sag) / 1500 );

        // ropePoints[index] must not be 1, because both divisors here are zero then. The dip
        // grows with t² and reaches amp/2 at the last point.
        int t2 = (t * t * (amp / 2)) / ((ropePoints[index] - 1) * (ropePoints[index] - 1));
        // The rise is linear and reaches ropeLengths at the last point. For example, ropePoints
        // 5, ropeLengths 40 and amp 6 end at anchorY + 40 - 3.
        return anchorY + ((t * ropeLengths[index]) / (ropePoints[index] - 1)) - t2;
    }
    /**
     * Draws a rope as lines between its points in screen coordinates, shading from dark to bright
     * green along its length.
     */
    public void drawRope(Graphics g, int subIndex, int startX, int startY)
    {
        // The start point is the anchor, point 0.
        int nx  = ropePointX(subIndex, 0)   - startX;
        int ny  = ropePointY(subIndex, 0)   - startY;

        // Ropes whose bounding box is off screen are skipped entirely.
        if (isRopeOnScreen(subIndex))
        {
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            // Walks points 0..ropePoints-1 pairwise. Each segment is drawn twice, one pixel
            // apart horizontally, for a two-pixel-wide line.
            for (int k = 0; k < ropePoints[subIndex] - 1; k++) {
                int col = (48 * k) / (ropePoints[subIndex] - 1);   // shade grows 0..48 along the rope
                int nxk = ropePointX(subIndex, k + 1) - startX;
                int nyk = ropePointY(subIndex, k + 1) - startY;

                // With col 48 at the end, the colour goes from (16, 32, 0) at the anchor to (64,
                // 128, 0).
                g.setColor(16 + col, 32 + (col << 1), 0);
                g.drawLine(nx, ny, nxk, nyk);
                g.drawLine(nx + 1, ny, nxk + 1, nyk);

                nx = nxk;  ny = nyk;
            }
        }
    }

    /**
     * Draws a platform as 20 by 20 cells from playerImage at x 324, or as a white rectangle on the
     * frame after it switches.
     */
    public void drawPlatform(Graphics g, int subIndex, int startX, int startY)
    {
        int rx = platformX[subIndex] - startX;
        int ry = platformY[subIndex] - startY;
        int w0 = platformWidth[subIndex];
        int h0 = platformHeight[subIndex];
        // A platform fully off screen is skipped, leaving its flash pending until it is next
        // drawn.
        if (!isOnScreen(rx, ry, w0, h0)) {
            return;
        }
        // A platform that has just switched is painted solid white for exactly one frame and is drawn as 20×20 tiles
        // again from the next frame on.
        if (!platformFlash[subIndex]) {
            for (int ty = 0; ty < h0; ty += 20) {
                for (int tx = 0; tx < w0; tx += 20) {
                    if (!isOnScreen(rx + tx, ry + ty, 20, 20)) {
                        continue;
                    }
                    g.setClip(rx + tx, ry + ty, 20, 20);
                    // Every cell uses the same 20 by 20 image at x 324.
                    g.drawImage(playerImage, rx + tx - 324, ry + ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            g.setColor(0xffffff);
            g.fillRect(rx, ry, w0, h0);
            platformFlash[subIndex] = false;
        }
    }

    /**
     * Draws a fish from a strip of four 18 by 16 frames, chosen by facing and chase.
     */
    public void drawFish(Graphics g, int subIndex, int posX, int posY)
    {
        // fishBounds holds five ints per fish. Only the fifth (index 4) is read here, and it must
        // be 1 for the fish to draw.
        if (fishBounds[subIndex * 5 + 4] != 1) {
            return;
        }
        int tx = fishX[subIndex] - posX;
        int ty = fishY[subIndex] - posY;

        /* ---- pick the 18×16 frame ---- */
        int spriteIdx = 0;
        // Frames 0/1 face one way and frames 2/3 (fishFacing 1) the other. A positive chase timer selects
        // the second frame of each pair.
        if (fishFacing[subIndex] == 1) {
            spriteIdx = 2;
        }
        if (fishChaseTimer[subIndex] > 0) {
            spriteIdx++;
        }

        if (!isOnScreen(tx, ty, 18, 16)) {
            return;
        }
        g.setClip(tx, ty, 18, 16);
        g.drawImage(fishImage, tx - spriteIdx * 18, ty, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a living mosquito from a strip of four 22 by 17 frames, plus a target marker when it
     * is the current target.
     */
    public void drawMosquito(Graphics g, int subIndex, int cameraX, int cameraY)
    {
        // Positions are in 1/512 px, so shifting right by 9 gives pixels.
        int bx = (mosquitoX[subIndex] >> 9) - cameraX;
        int by = (mosquitoY[subIndex] >> 9) - cameraY;

        boolean alive = mosquitoHealth[subIndex] > 0;
        if (!alive) {
            return;
        }                                                             // skip dead

        if (!isOnScreen(bx, by, 22, 17)) {
            return;
        }
        int iconRow = 0;
        // Facing 1 uses frames 2 and 3, facing 0 frames 0 and 1.
        if (mosquitoFacing[subIndex] == 1) {
            iconRow = 2;
        }
        // Alternates between two frames every 250 units of animClock.
        int iconFrame = iconRow + (animClock / 250 % 2);
        g.setClip(bx, by, 22, 17);
        g.drawImage(mosquitoImage, bx - iconFrame * 22, by, Graphics.TOP | Graphics.LEFT);
        // The marker is icon 6 when the target is in reach and icon 7 when it needs a throw.
        if (targetKind == 4 && targetIndex == subIndex) {
            if (targetNeedsThrow) {
                drawIcon(g, 7, bx + 11, by + 8, true);
            } else {
                drawIcon(g, 6, bx + 11, by + 8, true);
            }
        }

            }



    /**
     * Draws a moving boulder as icon 8 centred on its position; stopped boulders are not drawn.
     */
    public void drawBoulder(Graphics g, int subIdx, int offx, int offy)
    {
        if (boulderProgress[subIdx] < 0) {
            return;
        }
        // boulderPositions interleaves x and y, two ints per path object.
        drawIcon(g, 8,
                boulderPositions[subIdx << 1] - offx,
                boulderPositions[(subIdx << 1) + 1] - offy, true);
    }



    /**
     * Draws a living mega monkey in three pieces, a health bar at the bottom of the screen and its
     * target marker.
     */
    public void drawMegaMonkey(Graphics g, int subIndex, int cameraX, int cameraY)
    {
        if (megaMonkeyHealth[subIndex] <= 0) {
            return;
        }
        int ex = megaMonkeyX[subIndex] - cameraX;
        int ey = megaMonkeyY[subIndex] - cameraY;
        // The left half shows frame 1 once megaMonkeyThrowTimer is -800 or lower; the right half always
        // uses the cell at x 50.
        int baseFrame = megaMonkeyThrowTimer[subIndex] <= -800 ? 1 : 0;
        int hoverFrame = 0;
        if (!isOnScreen(ex, ey, 50, 45)) {
            return;
        }
        // The left half changes frame during the wind-up.
        if (isOnScreen(ex, ey, 25, 45)) {
            g.setClip(ex, ey, 25, 45);
            g.drawImage(megaMonkeyImage, ex - baseFrame * 25, ey, Graphics.TOP | Graphics.LEFT);
        }
        // The right half is drawn 25 px further right from the cell at x 50.
        ex += 25;
        if (isOnScreen(ex, ey, 25, 45)) {
            g.setClip(ex, ey, 25, 45);
            // An image drawn at ex - 50 shows its cell at x 50.
            g.drawImage(megaMonkeyImage, ex - 50, ey, Graphics.TOP | Graphics.LEFT);
        }
        int bodyFrame;
        if (megaMonkeyThrowTimer[subIndex] < 0) {
            bodyFrame = 0;
            // While megaMonkeyThrowTimer is negative, the overlay rises one pixel per 500 units of
            // animClock.
            hoverFrame += animClock / 500;
        } else {
            bodyFrame = 1;
        }
        ex -= 25;
        ex += 13;
        ey -= hoverFrame;
        // Overlay cells are counted from the right edge of megaMonkeyImage: the last 23 px cell for
        // bodyFrame 0, the one before it for bodyFrame 1.
        int shw = megaMonkeyImage.getWidth() - 23 * (1 + bodyFrame) - 0;
        if (isOnScreen(ex, ey, 23, 29)) {
            g.setClip(ex, ey, 23, 29);
            g.drawImage(megaMonkeyImage, ex - shw, ey, Graphics.TOP | Graphics.LEFT);
        }
        // Scales megaMonkeyHealth / megaMonkeyMaxHealth to the 120 px bar, so 30 of 60 gives 60 px. megaMonkeyMaxHealth
        // must be non-zero. The bar sits at a fixed screen place, so with several visible the last
        // one drawn shows.
        int filled = ((240 * megaMonkeyHealth[subIndex]) / megaMonkeyMaxHealth[subIndex]) / 2;
        int barW = 120;
        int barH = 6;
        int barX = (SCREEN_W - barW) / 2;
        int barY = 260 - barH;
        if (filled <= 0) {
            filled = 1;
        }
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0x50, 0x46, 0x41);
        g.drawRect(barX - 2, barY - 2, barW + 3, barH + 3);
        g.setColor(0xFF, 0xEB, 0xDC);
        g.drawRect(barX - 1, barY - 1, barW + 1, barH + 1);
        g.setColor(0xC0, 0x00, 0x00);
        g.fillRect(barX, barY, filled, barH);
        g.setColor(0xA5, 0x9B, 0x96);
        g.fillRect(barX + filled, barY, barW - filled, barH);
        int invX = megaMonkeyX[subIndex] - cameraX + 25;
        int invY = megaMonkeyY[subIndex] - cameraY + 22;
        if (targetKind == 16 && targetIndex == subIndex) {
            if (targetNeedsThrow) {
                drawIcon(g, 7, invX, invY, true);
            } else {
                drawIcon(g, 6, invX, invY, true);
            }
        }
    }


    /**
     * Draws a living monkey with its gun and body frames, and records whether it is on screen for
     * updateMonkey and the aim search.
     */
    public void drawMonkey(Graphics g, int subIndex, int cameraX, int cameraY)
    {
        if (monkeyHealth[subIndex] <= 0) {
            return;
        }
        int left = monkeyX[subIndex] - cameraX;
        int top = monkeyY[subIndex] - cameraY;

        // The body is 22 by 27, matching the hit and aim boxes.
        int bodyW = 22, bodyH = 27;
        // Adding subIndex puts neighbouring monkeys out of step. The gun frame flips every 500
        // units of animClock.
        int poGun = (subIndex + animClock / 500);
        int poGuz = poGun % 2;

        // The gun is a 7 by 9 cell at x 66, drawn above the body and moved right by 2 px.
        int gunW = 7;
        int gunH = 9;
        // The gun sits half its height above the body's top.
        int gunY = top - gunH / 2;
        int gunX = left + gunW / 3;

        if (isOnScreen(left, top, bodyW, bodyH)) {

            // monkeyOnScreen is rewritten on every draw and is true only while the monkey body is on
            // screen this frame.
            monkeyOnScreen[subIndex] = true;

            /* ---------- gun, frame alternates with poGuz ---------- */
            if (isOnScreen(gunX, gunY, gunW, gunH)) {
                int base = 66;
                int gunFr = gunH * poGuz;
                g.setClip(gunX, gunY, gunW, gunH);
                g.drawImage(monkeyImage, gunX - base, gunY - gunFr, Graphics.TOP | Graphics.LEFT);
            }


            // The body moves 2 px right while the gun shows its first frame.
            if (poGuz == 0) {
                left += gunW / 3;
            }

            int turBase = 2;
            // The body frame shows the wind-up when the timer is negative, frame 0 when it is 0 to
            // 1000 ms, and frame 2 when more than 1000 ms remain.
            if (monkeyThrowTimer[subIndex] < 0) {
                turBase = 1;
            } else if (monkeyThrowTimer[subIndex] <= 1000) {

                turBase = 0;
            }
            int base = turBase * bodyW;
            g.setClip(left, top, bodyW, bodyH);
            g.drawImage(monkeyImage, left - base, top, Graphics.TOP | Graphics.LEFT);

            if (targetKind == 14 && targetIndex == subIndex) {
                if (targetNeedsThrow) {
                    drawIcon(g, 7, left + bodyW / 2, top + bodyH / 2, true);
                } else {
                    drawIcon(g, 6, left + bodyW / 2, top + bodyH / 2, true);
                }
            }
        } else {
            monkeyOnScreen[subIndex] = false;
        }
    }



    /**
     * Draws a native from a strip of four 19 by 32 frames; during respawn it is drawn moving
     * toward its start point, and the target marker is added when it is the current target.
     */
    public void drawNative(Graphics g, int subIndex, int cameraX, int cameraY)
    {
        // A native counts as visible when its path box is on screen or it is respawning.
        boolean visible = nativeBounds[subIndex * 5 + 4] == 1 || nativeRespawnTimer[subIndex] > 0;
        if (!visible) {
            return;
        }
        // By default only a native with nativeRespawnTimer 0 draws; a positive nativeRespawnTimer shows only in
        // the rising case below.
        boolean solid = nativeRespawnTimer[subIndex] == 0;

        int ax = nativeX[subIndex] - cameraX;
        int ay = nativeY[subIndex] - cameraY;

        // While rising, nativeRespawnTimer counts tenths of a pixel below the route start and must stay
        // under nativePathY[subIndex][0] * 10. Once the start spot has been on screen, nativeRiseStarted
        // latches, so the native keeps rising off screen.
        if (nativeRespawnTimer[subIndex] > 0 && nativeRespawnTimer[subIndex] < nativePathY[subIndex][0] * 10 && (nativeRiseStarted[subIndex] || isOnScreen(nativePathX[subIndex][0] - cameraX, nativePathY[subIndex][0] - cameraY, 19, 32))) {
            nativeRiseStarted[subIndex] = true;
            solid = true;
            // For example, route start 100 and nativeRespawnTimer 250 put the top at world y 75. Only y
            // follows the rise; x still comes from nativeX.
            ay = nativePathY[subIndex][0] - nativeRespawnTimer[subIndex] / 10 - cameraY;
        }
        // Facing 1 uses frames 2 and 3, facing 0 frames 0 and 1.
        if (solid) {
            int baseFrame = 0;
            if (nativeFacing[subIndex] == 1) {
                baseFrame = 2;
            }
            int animFrame = 0;
            // While waiting after respawn, the second frame of the pair is held.
            if (nativeWait[subIndex] == 0) {
                animFrame = getAnimFrame();
            } else {
                animFrame = 1;
            }

            int turFrame = baseFrame + animFrame;
            if (isOnScreen(ax, ay, 19, 32)) {
                g.setClip(ax, ay, 19, 32);
                g.drawImage(nativeImage, ax - turFrame * 19, ay, Graphics.TOP | Graphics.LEFT);
                if (targetKind == 11 && targetIndex == subIndex) {
                    if (targetNeedsThrow) {
                        drawIcon(g, 7, ax + 9, ay + 16, true);
                    } else {
                        drawIcon(g, 6, ax + 9, ay + 16, true);
                    }
                }
            }
        }
    }


    /**
     * Draws a living spear native as legs, upper body, target marker and held spear.
     */
    public void drawSpearNative(Graphics g, int subIndex, int cameraX, int cameraY)
    {
        // spearNativeBounds also holds five ints per spear native, and index 4 gates drawing.
        if (spearNativeBounds[subIndex * 5 + 4] != 1) {
            return;
        }
        // wStatus is 1 for a living spear native and 0 otherwise.
        int wStatus = 0;
        if (spearNativeHealth[subIndex] > 0) {
            wStatus = 1;
        }
        boolean alive = wStatus != 0;

        int ax = spearNativeX[subIndex] - cameraX;
        int ay = spearNativeY[subIndex] - cameraY;

        if (alive) {
            int wBase = 0;
            if (spearNativeFacing[subIndex] == 1) {
                wBase = 2;
            }
            int wStep = wBase;
            // The legs animate while the native walks and hold the second frame while it rests or
            // aims.
            if (spearNativeCooldown[subIndex] == 0 && spearNativeAimTimer[subIndex] == 0) {
                wStep += getAnimFrame();
            } else {
                wStep++;
            }
            int fW = 19;
            int cropY = (wStep % 2 == 0) ? 10 : 9;        // leg height alternates with the frame
            // ay becomes the bottom of the 32 px body. The legs are the bottom cropY rows of
            // nativeImage, aligned by subtracting the image height.
            ay += 32;
            if (isOnScreen(ax, ay - cropY, fW, cropY)) {
                g.setClip(ax, ay - cropY, fW, cropY);
                g.drawImage(nativeImage, ax - wStep * fW, ay - cropY - nativeImage.getHeight() + cropY, Graphics.TOP | Graphics.LEFT);
            }

            // draw upper 32 px above the legs
            ay -= 32 + cropY;
            // Upper-body frames start at x 76 in nativeImage, with one 19 px frame per facing.
            int poseOffY = 76;
            if (isOnScreen(ax, ay, 19, 32)) {
                int trn = 0;
                if (spearNativeFacing[subIndex] == 1) {
                    trn = 1;
                }
                g.setClip(ax, ay, 19, 32);
                // The image is shifted left by the frame and 76 so the clip shows that frame.
                g.drawImage(nativeImage, ax - trn * 19 - poseOffY, ay, Graphics.TOP | Graphics.LEFT);
                if (targetKind == 12 && targetIndex == subIndex) {
                    if (targetNeedsThrow) {
                        drawIcon(g, 7, ax + 9, ay + (32 + cropY) / 2, true);
                    } else {
                        drawIcon(g, 6, ax + 9, ay + (32 + cropY) / 2, true);
                    }
                }

                // The spear is drawn only while spearNativeCooldown is non-negative, tilted by 20 one way
                // or the other depending on direction, starting from ax + 9, ay + 20.
                if (spearNativeCooldown[subIndex] >= 0) {
                    int step = 20;
                    if (spearNativeFacing[subIndex] == 0) {
                        step = -step;
                    }
                    ax += 9;
                    ay += 20;
                    drawSpear(g, ax, ay, step);
                }
            }
        }

    }


    /**
     * Paints a door that just changed as a white block over its cells on the first frame it is on
     * screen.
     */
    public void drawDoorFlash(Graphics g, int subIndex, int offX, int offY)
    {
        if (!doorFlash[subIndex]) {
            return; // already erased
        }
        /* ---------- compute position & size ---------- */
        int wx = doorX[subIndex] * 20, wy = doorY[subIndex] * 20;
        // Door cells are 20 px units.
        int rx = wx - offX, ry = wy - offY;
        int w = doorWidth[subIndex] * 20,
                h = doorHeight[subIndex] * 20;

        /* ---------- draw if on-screen ---------- */
        if (isOnScreen(rx, ry, w, h)) {
            // The door is flashed once, on the first frame it is on screen. Until then it stays
            // pending.
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            g.setColor(0xffffff);
            g.fillRect(rx, ry, w, h);
            doorFlash[subIndex] = false; // and mark it as erased
        }
    }

    /**
     * Returns 1 while the crocodile is surfaced and 0 otherwise, so it can be compared with 1.
     */
    public int crocodileSurfaced(int k) {
        // For example, crocodilePeriod 90 gives threshold 30, so delays 0..29 return 1.
        return crocodilePhase[k] < crocodilePeriod / 3 ? 1 : 0;
    }


    /**
     * Paint order is draw order. Door flashes cover whatever was drawn before them; ropes, boulders
     * and debris go on top. The clip is left as the last drawer set it.
     */
    public void drawAll(Graphics g, int offsetX, int offsetY){

        for (int i = 0; i < platformCount; i++) {
            drawPlatform(g, i, offsetX, offsetY);
        }

        for (int i = 0; i < fishCount; i++) {
            drawFish(g, i, offsetX, offsetY);
        }

        for (int i = 0; i < nativeCount; i++) {
            drawNative(g, i, offsetX, offsetY);
        }
        for (int i = 0; i < monkeyCount; i++) {
            drawMonkey(g, i, offsetX, offsetY);
        }
        for (int i = 0; i < megaMonkeyCount; i++) {
            drawMegaMonkey(g, i, offsetX, offsetY);
        }

        for (int i = 0; i < mosquitoCount; i++) {
            drawMosquito(g, i, offsetX, offsetY);
        }

        for (int i = 0; i < spearNativeCount; i++) {
            drawSpearNative(g, i, offsetX, offsetY);
        }


        for (int i = 0; i < doorCount; i++) {
            drawDoorFlash(g, i, offsetX, offsetY);
        }


        for (int i = 0; i < ropeCount; i++) {
            drawRope(g, i, offsetX, offsetY);
        }


        for (int i = 0; i < boulderCount; i++) {
            drawBoulder(g, i, offsetX, offsetY);
        }


        drawDebris(g, offsetX, offsetY);
    }





    /**
     * Draws a spear as a black line of four thirds of the native image's height, centred on (x, y)
     * and tilted by angle degrees from straight up.
     */
    public void drawSpear(Graphics g, int x, int y, int angle) {
        // Segment length is four thirds of nativeImage's height. The sin and cos results
        // are scaled back by 256.
        int len = 4 * nativeImage.getHeight() / 3;
        // sin gives the x part and the negated cos the y part, both out of 256; angle 0 points
        // straight up.
        int dx = len * sin(angle) / 256;
        int dy = len * cos(angle) / 256;

        // Moving back half the vector puts the spear's centre on the given point.
        x -= dx/2;
        y -= dy/2;
        /* bounding-box for quick reject */
        int w = dx;
        int h = dy;
        int x1 = x;
        int y1 = y;
        int x2 = x1+w;
        int y2 = y1+h;
        // The box corners are put in order so the on-screen test gets a positive width and height.
        if (x2 < x1) {
            int t = x2;
            x2 = x1;
            x1 = t;
        }

        if (y2 < y1) {
            int t = y2;
            y2 = y1;
            y1 = t;
        }

        // A spear whose box misses the screen is not drawn.
        if (!isOnScreen(x1, y1, x2 - x1, y2 - y1)) {
            return; // entirely off-screen
        }

        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0x000000);
        // The line starts one pixel below y.
        g.drawLine(x, y+1, x + dx, y + dy);
        g.drawLine(x, y + 1, x + dx, y + dy);
    }



    /* ---- debris: type 5 is a thrown spear, other non-zero types are sprites ---- */
    public void drawDebris(Graphics g, int cx, int cy){
        // Debris positions are in 1/128 px, so they are shifted right by 7 and moved into screen
        // space.
        for (int i = 0; i < 8; i++) {
            // Type 0 is an empty slot and type 5 draws a line. Any other type is passed to
            // drawIcon as the sprite number.
            if (debrisType[i] != 5) {
                if (debrisType[i] != 0) {
                    int sx = (debrisX[i] >> 7) - cx;
                    int sy = (debrisY[i] >> 7) - cy;
                    drawIcon(g, debrisType[i], sx, sy, true);
                }
            } else {
                int sx = (debrisX[i] >> 7) - cx;
                int sy = (debrisY[i] >> 7) - cy;
                int ang = 0;
                if (debrisVelocityX[i] != 0) {
                    // Maps the swing to an angle of at most ±45, opposite in sign to
                    // debrisVelocityY: 10 of range 20 gives -22. Range 0 gives angle 0.
                    ang = -45 * debrisVelocityY[i] / debrisVelocityX[i];
                }
                if (ang > 45) {
                    ang = 45;
                }
                else if (ang < -45) {
                    ang = -45;
                }
                drawSpear(g, sx, sy, ang);
            }
        }
    }

    /**
     * Draws the target marker for signs and levers; enemy markers are drawn by the enemies' own
     * draw methods.
     */
    public void drawCursor(Graphics g, int offsetX, int offsetY) {
        // Type 3 always shows sprite 6, whatever targetNeedsThrow says.
        if (targetKind == 3) {
            drawIcon(g, 6, signX[targetIndex] + 10 - offsetX,
                    signY[targetIndex] + 10 - offsetY, true);
        } else if (targetKind == 8) {
            if (targetNeedsThrow) {
                drawIcon(g, 7, leverX[targetIndex] + 10 - offsetX,
                        leverY[targetIndex] + 10 - offsetY, true);
            } else {
                drawIcon(g, 6, leverX[targetIndex] + 10 - offsetX,
                        leverY[targetIndex] + 10 - offsetY, true);
            }
        }
    }

    // spawn one particle at pixel (x,y)
    public void spawnParticle(int x, int y)
    { int i;
        // Takes the first slot whose age is 0; with all eight in use the particle is dropped.
        for (i = 0; i < 8 && particleAge[i] > 0; i++) // find free slot
            ;
        // The new particle lives 2000 ms, about 33 logic steps.
        if (i < 8) {
            particleFixedX[i] = x << 7;
            particleFixedY[i] = y << 7;
            particleX[i] = x;
            particleY[i] = y;
            // Age counts down by 60 per step in updateParticles.
            particleAge[i] = 2000;             // lifetime
            particlePhase[i] = randomInt(80);// random phase
        }
    }

    // update all particles once per frame
    public void updateParticles()
    { int dxWorld = (previousCameraX - cameraX) << 7;
    // Particles are kept in screen space, so the camera's move is applied in the opposite
    // direction to keep them fixed in the world.
    int dyWorld = (previousCameraY - cameraY) << 7;
        int i;
        // The drift speed is 100 in one direction only; speedY is 0 and only offsets the angle.
        int speedX = 100, speedY = 0;

        for (i = 0; i < 8; i++)
        {
            if (particleAge[i] > 0)
            {
                /* advance & wrap animation phase */
                particlePhase[i] += 4;
                // The phase wraps at 80, so it runs 0 to 80 and back to 4.
                if (particlePhase[i] > 80)
                    particlePhase[i] -= 80;

                /* fold phase into a -20..20 swing */
                int  phase= particlePhase[i];
                // The phase folds into a triangle and then becomes an angle between -20 and 20
                // degrees from straight up.
                if (phase > 40) phase =  80 - phase;
                phase -= 20;

                /* world-space move */
                particleFixedX[i] += (20 * speedX * sin(phase + speedY)) / 1200 + dxWorld;
                // Since cos is negated, angle 0 moves up: 20 * 100 * -256 / 1200 is about -426
                // units, 3.3 px per step, with a sideways wobble of about one pixel.
                particleFixedY[i] += (20 * speedX * cos(phase + speedY)) / 1200 + dyWorld;

                // The pixel copies are what drawParticles uses.
                particleX[i] = particleFixedX[i] >> 7;
                particleY[i] = particleFixedY[i] >> 7;

                /* fade */
                particleAge[i] -= 60;
                // Clamped so that a slot is free exactly when particleAge is 0.
                if (particleAge[i] < 0) particleAge[i] = 0;
            }
        }
        // This camera position is the base for the next step's move.
        previousCameraX = cameraX;
        previousCameraY = cameraY;
    }

    // draw every active particle
    public void drawParticles(Graphics g)
    {
        // The clip is opened to the whole screen before the small rectangles are drawn.
        g.setClip(0, 0, SCREEN_W, SCREEN_H);

        for (int i=0;i<8;i++)
            if (particleAge[i] > 0) {
                int sx = particleX[i], sy = particleY[i];
                // Particles whose world position fails isWaterTile stay alive but are not drawn.
                if (!isWaterTile(cameraX + sx, cameraY + sy)) continue;



                // Each particle is a 3 by 3 blue square with a 2 by 2 pale highlight.
                g.setColor(0x4080C0);
                g.fillRect(sx-1, sy, 3, 3);
                g.setColor(0xD0D0FF);
                g.fillRect(sx, sy, 2, 2);
            }
    }

    /**
     * Draws each live popup from the hit effect strip, with the frame chosen by type and remaining
     * time.
     */
    public void drawPopups(Graphics g, int offsetX, int offsetY) {
        int frameW = 21;
        // Frames are 21 px wide and as tall as the image.
        int frameH = hitImage.getHeight();
        for (int i = 0; i < 5; i++) {
            // popupType -1 marks a free slot. A slot is also hidden once its timer reaches 0. The
            // 5 iterations match the 5-entry popup arrays.
            if (popupType[i] != -1 && popupTimer[i] > 0) {
                int x = popupX[i] - offsetX - frameW / 2;
                int y = popupY[i] - offsetY - frameH / 2;
                if (isOnScreen(x, y, frameW, frameH)) {
                    // frame picked from the popup type and its remaining time
                    int frame = 0;
                    if (popupType[i] == 12) {
                        // Integer division splits the remaining time in halves. With popupTimer
                        // 150, 2 * 150 / 301 is 0, giving frame 4; with 149, 2 * 151 / 301 is 1,
                        // giving frame 5. Type 13 runs frames 0 to 3 over 400 ticks, type 14
                        // frames 6 and 7, and any other type frame 0.
                        frame = 4 + 2 * (300 - popupTimer[i]) / 301;
                    } else if (popupType[i] == 13) {
                        frame = 4 * (400 - popupTimer[i]) / 401;
                    } else if (popupType[i] == 14) {
                        frame = 6 + 2 * (300 - popupTimer[i]) / 301;
                    }
                    g.setClip(x, y, frameW, frameH);
                    // The image is a horizontal strip of 21-pixel frames. Shifting it left by
                    // frame * 21 under the clip above shows only that frame.
                    g.drawImage(hitImage, x - frame * frameW, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the pickup icon above the player's head, rising as its timer runs out.
     */
    public void drawMessageIcon(Graphics g, int offsetX, int offsetY) {
        if (messageTimer > 0) {
            // The icon rises as messageTimer falls. 800 gives 0 pixels, 400 gives 5 - 2 = 3, and
            // values near 0 give the full 5.
            int rise = 5 - 5 * messageTimer / 800;
            int x = playerX + 9 - offsetX;
            int y = playerY - 1 - offsetY - rise;
            drawIcon(g, messageIcon, x, y, true);
        }
    }

    /**
     * Draws surfaced crocodiles from a 40 by 40 clip whose image holds two frames stacked, picking
     * the frame by how far the phase is into the surfaced window.
     */
    public void drawCrocodiles(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < crocodileCount; i++) {
            // Submerged crocodiles are not drawn; the map tiles show where they are.
            if (crocodileSurfaced(i) == 1) {
                // Crocodile positions are in 20-pixel tiles.
                int x = crocodileX[i] * 20 - offsetX;
                // The clip starts one tile above the crocodile's row.
                int y = crocodileY[i] * 20 - offsetY - 20;
                int w = 40;
                int h = 40;
                if (isOnScreen(x, y, w, h)) {
                    // The margin is a ninth of the period, at most 100 ms.
                    int margin = crocodilePeriod / 9;
                    g.setClip(x, y, w, h);
                    // The image is placed 20 px above the clip, so its first frame shows from its
                    // 20th row.
                    y -= 20;
                    if (margin > 100) {
                        margin = 100;
                    }
                    // the timer's position within the period selects the upper or lower frame
                    if (crocodilePhase[i] >= margin && crocodilePhase[i] <= crocodilePeriod / 3 - margin) {
                        g.drawImage(crocodileImage, x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Near the edges of the surfaced window the frame 40 px lower in the image
                        // is shown.
                        g.drawImage(crocodileImage, x, y - 40, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Paints one frame of the level. Nothing is drawn until the tiles image is loaded.
     */
    public void drawLevel(Graphics g) {
        if (tilesImage==null)return;
        // The clip is reset because the draw methods leave it wherever they last set it.
        g.setClip(0,0,SCREEN_W,SCREEN_H);
        
        // Layers are drawn back to front: tiles, crocodiles, objects, popups, splash, player,
        // bubbles, message icon, cursor and HUD, with the text box on top.
        drawMap(g,0,0,SCREEN_W,SCREEN_H,cameraX,cameraY);
        drawCrocodiles(g,cameraX,cameraY);
        drawAll(g,cameraX,cameraY);
        drawPopups(g,cameraX,cameraY);
        if (splashTimer>0){
            drawIcon(g,15+getBlinkPhase(),splashX-cameraX,splashY-cameraY,true);
        }
        // While hitTimer runs, the player is drawn only when getAnimFrame() returns 0, so it
        // blinks.
        if (hitTimer<=0 || getAnimFrame()==0){
            // levelEndTimer 0 selects the normal frame and any other value the victory pose.
            if (levelEndTimer==0){
                drawPlayer(g,cameraX,cameraY,playerX,playerY);
            } else {
                drawVictoryPose(g,cameraX,cameraY,playerX,playerY);
            }
        }
        drawParticles(g);
        drawMessageIcon(g,cameraX,cameraY);
        drawCursor(g,cameraX,cameraY);
        drawHud(g);
        if (speechActive)drawTextBox(g);
    }
    
    /**
     * Draws the lives at top left, treasures centred at the top, ammo at top right and the air
     * meter at bottom right.
     */
    public void drawHud(Graphics g) {
        // While livesBlinkTimer is nonzero, this icon is drawn only when getAnimFrame() returns 1.
        if (livesBlinkTimer==0 || getAnimFrame()==1){
            drawIcon(g,2,4,3,false);
        }
        // x 120 is the middle of the 240 px screen, and icon 3 centres itself on it.
        drawIcon(g,3,120,3,false);
        // x 236 is the ammo counter's right edge; icon 4 shifts itself left.
        drawIcon(g,4,236,3,false);
        // An airSupply of exactly 30000 hides the air meter.
        if (airSupply!=30000)drawAirMeter(g);
    }

    /**
     * Draws the loading bar image at (55, 27), cut to the steps done so far.
     */
    public void drawLoadBar(Graphics g, int i) {
        int w = loadBarImage.getWidth();
        int h = loadBarImage.getHeight();

        // The visible part of the bar is loadingStep fifths of its width.
        int currentWidth = w * loadingStep / 5;

        int x = 55;
        int y = 27;
        
        // Clip the drawing area to only show the steps done
        g.setClip(x, y, currentWidth, h);
        g.drawImage(loadBarImage, x, y, Graphics.LEFT | Graphics.TOP);
        
        // Reset clip to the full screen size
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Paints the loading screen: for a level, the map with an arrow at the group's spot, the
     * loading bar, the group's name and the level number within the group.
     */
    public void drawLoadingScreen(Graphics g,int i) {
        g.setClip(0,0,SCREEN_W,SCREEN_H);

        

        // The arrow is drawn at (ny[n], nx[n]), so ny holds each group's x and nx its y.
        int[] ny={68,155,106,14,81,161};
        int[] nx={198,179,127,80,47,40};

        // The map is shown only when a level is loading and the map image loaded.
        if (nextScene==2 && mapImage!=null){
                int n = 0;
                g.drawImage(mapImage,0,0,Graphics.TOP | Graphics.LEFT);
                // Group n follows the same first levels as startGroup: 0, 3, 6, 10, 12 and 15.
                if (selectedLevel >= 0 && selectedLevel < 3) {
                    n = 0;
                } else if (selectedLevel >= 3 && selectedLevel < 6) {
                    n = 1;
                } else if (selectedLevel >= 6 && selectedLevel < 10) {
                    n = 2;
                } else if (selectedLevel >= 10 && selectedLevel < 12) {
                    n = 3;
                } else if (selectedLevel >= 12 && selectedLevel < 15) {
                    n = 4;
                } else if (selectedLevel >= 15){
                    n = 5;
                }
            
            g.drawImage(mapArrowImage,ny[n],nx[n],Graphics.TOP | Graphics.LEFT);
        }

        if (nextScene==2){
            // This must come before measureText and getLineHeight below, which read textFont.
            setTextFont(g, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            drawLoadBar(g, 34);
        }

        // Only selectedLevel 15 reaches the last group, since the condition stops below 16.
        if (nextScene==2 && selectedLevel >= 0 && selectedLevel < 16){
            // m is the number of levels in the group and n1 the 1-based level within it.
            // selectedLevel 7 gives n1 2 and m 4, shown as "2 / 4" under text 22.
            int m=2;
            int gameAreaW = SCREEN_W;
            int stringIndex;
            int n1=0;
            if (selectedLevel >= 0 && selectedLevel < 3) {
                n1 = selectedLevel + 1;
                stringIndex = 20;
                m=3;
            } else if (selectedLevel >= 3 && selectedLevel < 6) {
                n1 = selectedLevel + 1 - 3;
                stringIndex = 21;
                m=3;
            } else if (selectedLevel >= 6 && selectedLevel < 10) {
                n1 = selectedLevel + 1 - 6;
                stringIndex = 22;
                m=4;
            } else if (selectedLevel >= 10 && selectedLevel < 12) {
                n1 = selectedLevel + 1 - 10;
                stringIndex = 23;
                m=2;
            } else if (selectedLevel >= 12 && selectedLevel < 15) {
                n1 = selectedLevel + 1 - 12;
                stringIndex = 24;
                m=3;
            } else {
                n1 = selectedLevel + 1 - 15;
                stringIndex = 25;
                m=1;
            }



            // Text numbers 20 to 25 are the group names, the same texts as the menu entries.
            String lev = GameMIDlet.getText(stringIndex);
            g.drawString(lev, (gameAreaW - measureText(lev)) / 2, 1, Graphics.TOP | Graphics.LEFT);

            String levn;
            // A group with one level shows text 31 instead of a number.
            if (m>1){
                levn = new StringBuffer().append("").append(n1).append(" / ").append(m).toString();
            } else {
                levn = new StringBuffer().append("").append(GameMIDlet.getText(31)).toString();
            }

            g.drawString(levn, (gameAreaW - measureText(levn)) / 2, 1 + getLineHeight(), Graphics.TOP | Graphics.LEFT);

        }

        // Set on every call, whatever nextScene is.
        loadingScreenShown=true;
    }

    // ------------------------------------------------------------------
    // Font helpers
    // ------------------------------------------------------------------
    /** Set the drawing font on g and record it for measureText / getLineHeight. */
    public void setTextFont(Graphics g, Font f) {
        // textFont is what measureText and getLineHeight read, so they match what is drawn.
        g.setFont(f);
        textFont = f;
    }

    /** Pixel width of {@code s} in the current font. */
    public int measureText(String s) {
        return textFont.stringWidth(s);
    }

    /** Height in pixels of the current font. */
    public int getLineHeight() {
        return textFont.getHeight();
    }

    /**
     * Clears both the held and the latched fire flag so fire does nothing until pressed again.
     */
    public void clearFireKey() {
        keysHeld[4]  = false;
        keysPressed[4] = false;
    }

    /**
     * Clears indices 0 to 3 and 5 to 8; clearFireKey clears index 4. Both arrays need at least
     * 9 entries.
     */
    public void clearDirectionKeys() {
         keysHeld[6]     = false;
         keysPressed[6]    = false;
         keysHeld[0]     = false;
         keysPressed[0]    = false;
         keysHeld[5]     = false;
         keysPressed[5]    = false;
         keysHeld[3]     = false;
         keysPressed[3]    = false;
         keysHeld[1]     = false;
         keysPressed[1]    = false;
         keysHeld[8]     = false;
         keysPressed[8]    = false;
         keysHeld[2]     = false;
         keysPressed[2]    = false;
         keysHeld[7]     = false;
         keysPressed[7]    = false;
    }
    /**
     * Sets up an empty text box at the given place and font. The box is not shown until setText
     * adds text.
     */
    public void setupTextBox(Font bubbleFont, int x, int y, int boxW, int boxH,
                                boolean speechVisible) {
        this.speechFramed        = speechVisible;
        this.speechActive   = false;
        this.bubbleFont          = bubbleFont;
        this.speechBoxWidth      = boxW;
        // Wrapping leaves 4 px on each side.
        this.speechTextWidth  = boxW - 8;
        this.speechBoxHeight     = boxH;
        this.speechBoxX          = x;
        this.speechBoxY          = y;
        // 24 + 2 pixels of the height are kept free of text. With boxH 146 and a 15-pixel bubbleFont,
        // (146 - 26) / 15 gives 8 lines per page.
        this.speechPageLines  = (boxH - 24 - 2) / this.bubbleFont.getHeight();
        this.speechLineCount     = 0;
        this.speechFirstLine  = 0;
        this.speechScrollRequest   = 0;
        // All 100 line slots are emptied.
        for (int i = 0; i < 100; i++) speechLines[i] = null;
    }

    // ------------------------------------------------------------------
    // Text content
    // ------------------------------------------------------------------

    /** Appends the text, split on newlines and wrapped, in one color, and opens the box. */
    public void setText(String text, int colorIndex) {
        // Splits the text at each newline; an empty piece becomes a blank line and any other piece
        // is wrapped by wrapLine.
        int start = 0, end = 0;
        String sep = "\n";
        while (end < text.length()) {
            // indexOf returns -1 for the last piece, which then runs to the end of the text.
            end = text.indexOf(sep, start);
            if (end == -1) end = text.length();
            String para = text.substring(start, end);
            if (start == end) {
                // Lines are appended after any left by earlier calls. In total they must fit the
                // 100 slots of speechLines and speechLineColors.
                speechLines[speechLineCount] = "";
                speechLineColors[speechLineCount] = colorIndex;
                speechLineCount++;
            } else {
                wrapLine(para, colorIndex);
            }
            // Skips past the separator to the next piece.
            start = end + sep.length();
        }
        // Clear stale lines from previous block
        for (int i = speechLineCount; i < speechLines.length; i++) speechLines[i] = null;
        // Any text makes the box visible, and tick pauses the game while it is open.
        speechActive = true;
    }

    /**
     * Wraps one paragraph greedily at spaces to speechTextWidth pixels, appending lines to
     * speechLines with the given colour. A word wider than the box is put on a line by itself.
     */
    public void wrapLine(String para, int colorIndex) {
        // start is the first character of the line being built, scan where the next space search
        // begins, and lastSpace the last space that still fits.
        int start = 0, scan = 0, lastSpace = -1;
        while (start < para.length()) {
            // A missing space means the candidate runs to the end of the paragraph.
            int spaceAt = para.indexOf(' ', scan);
            if (spaceAt == -1) spaceAt = para.length();
            String word = para.substring(start, spaceAt);
            // The candidate is the text from the line start to this space. It is emitted when it
            // is too wide or reaches the end of the paragraph.
            if (bubbleFont.stringWidth(word) > speechTextWidth || spaceAt == para.length()) {
                // When an earlier space fits, the line ends there: "one two" too wide emits "one"
                // and continues at "two".
                if (start < lastSpace) {
                    // At the end of the paragraph, a candidate that fits is emitted whole, so "one
                    // two" becomes one line.
                    if (spaceAt == para.length() && bubbleFont.stringWidth(word) <= speechTextWidth)
                        lastSpace = para.length();
                    String full = para.substring(start, lastSpace);
                    speechLines[speechLineCount] = full;
                    speechLineColors[speechLineCount] = colorIndex;
                    speechLineCount++;
                    start = lastSpace + 1;
                    scan = start;
                } else {
                    // With no earlier space, the word goes on a line alone, however wide it is.
                    speechLines[speechLineCount] = word;
                    speechLineColors[speechLineCount] = colorIndex;
                    speechLineCount++;
                    // The next line starts at the space after the word, which the following search
                    // skips over.
                    start = spaceAt;
                }
            } else {
                // The candidate fits, so this space is remembered and the search continues after
                // the word.
                lastSpace = spaceAt;
                scan = start + word.length() + 1;
            }
        }
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    public void drawTextBox(Graphics g) {
        // Draws the text box: frame, scroll markers and the current page of lines, each centred
        // and in its own colour.
        int x = speechBoxX;
        int y = speechBoxY;
        // Each line takes one font height.
        int lh = bubbleFont.getHeight();

        g.setClip(speechBoxX, speechBoxY, speechBoxWidth, speechBoxHeight);
        g.setFont(bubbleFont);

        // Only framed boxes get the background, border and markers.
        if (speechFramed) {
            int r = 155, gr = 129, b = 65;
            int bx = x, by = y;
            // Result boxes use the same fill at half brightness, so 155, 129, 65 becomes 77, 64,
            // 32.
            if (resultKind == 2 || resultKind == 1 || resultKind == 3) {
                r  = r  / 2;
                gr = gr / 2;
                b  = b  / 2;
            }
            g.setColor(r, gr, b);
            g.fillRect(bx + 2, by + 2, speechBoxWidth - 4, speechBoxHeight - 4);
            g.setColor(90, 70, 65);
            g.drawRect(bx, by, speechBoxWidth - 1, speechBoxHeight - 1);
            g.setColor(224, 184, 128);
            g.drawRect(bx + 1, by + 1, speechBoxWidth - 3, speechBoxHeight - 3);

            // The up marker sits centred at the box top, from the first 12 by 7 cell of the arrows
            // image.
            if (canScrollUp()) {
                int scrollUpX = speechBoxX + (speechBoxWidth - 12) / 2;
                int scrollUpY = speechBoxY + 0;
                g.setClip(speechBoxX, speechBoxY, speechBoxWidth, speechBoxHeight);
                g.setClip(scrollUpX, scrollUpY, 12, 7);
                g.drawImage(arrowsImage, scrollUpX, scrollUpY, Graphics.TOP | Graphics.LEFT);
            }
            int scrollDownX = speechBoxX + (speechBoxWidth - 12) / 2;
            // The down marker shows the second arrow cell when more pages follow and the third 12
            // px tall cell when this is the last page.
            if (canScrollDown()) {
                int scrollDownY = speechBoxY + speechBoxHeight - 7 - 2;
                g.setClip(speechBoxX, speechBoxY, speechBoxWidth, speechBoxHeight);
                g.setClip(scrollDownX, scrollDownY, 12, 7);
                g.drawImage(arrowsImage, scrollDownX, scrollDownY - 1 * 7, Graphics.TOP | Graphics.LEFT);
            } else {
                int scrollDownY = speechBoxY + speechBoxHeight - 7 - 5;
                g.setClip(speechBoxX, speechBoxY, speechBoxWidth, speechBoxHeight);
                g.setClip(scrollDownX, scrollDownY, 12, 12);
                g.drawImage(arrowsImage, scrollDownX, scrollDownY - 2 * 7, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(speechBoxX, speechBoxY, speechBoxWidth, speechBoxHeight);
        // Centers the page vertically: speechBoxHeight 146 with 8 lines of 15 pixels puts the first line
        // 13 pixels below speechBoxY. Rows past speechLineCount stay blank but still take their height.
        int ty = speechBoxY + (speechBoxHeight - lh * speechPageLines) / 2;
        int tx = speechBoxX;
        // Page lines run from speechFirstLine for speechPageLines rows.
        for (int i = 0; i < speechPageLines; i++) {
            int idx = i + speechFirstLine;
            if (idx < speechLineCount) {
                int sw = g.getFont().stringWidth(speechLines[idx]);
                // The x centring uses the font set on g, which is bubbleFont set above.
                drawColoredText(g, speechLines[idx], tx + (speechBoxWidth - sw) / 2, ty, speechLineColors[idx]);
            }
            ty += lh;
        }
    }

    // ------------------------------------------------------------------
    // Scrolling
    // ------------------------------------------------------------------

    public boolean canScrollDown() {
        // With speechFirstLine 0, 8 lines per page and 10 lines this is true. After one page the
        // offset is 8, and 16 < 10 is false.
        return speechFirstLine + speechPageLines < speechLineCount;
    }

    /**
     * True once the box has been paged down at least once.
     */
    public boolean canScrollUp() {
        return speechFirstLine > 0;
    }

    /**
     * Applies a pending scroll request of a framed box (speechFramed). Past the last page,
     * the box is closed and, depending on resultKind, the scene changes.
     */
    public void handleScroll() {
        // Unframed boxes never page or close here.
        if (!speechFramed) return;
        // speechScrollRequest is a one-shot request, positive for the next page and negative for the
        // previous one. It is zeroed so each request moves one page.
        if (speechScrollRequest > 0) {
            speechScrollRequest = 0;
            // A down request moves one page while more lines remain.
            if (canScrollDown()) {
                speechFirstLine += speechPageLines;
            } else {
                // On the last page the box closes only after resultTimer passes the threshold. An
                // earlier request is consumed and the box stays open until another one comes.
                if (resultKind == 3) {
                    if (resultTimer > 1000) {
                        speechActive = false;
                        startLoading(2);
                    }
                } else {
                    // This matches resultKind 3, but first it restores 3 lives and zeroes treasures,
                    // ammo and resultTimer before entering scene 2.
                    if (resultKind == 1) {
                        if (resultTimer > 1000) {
                            resultTimer=0;
                            ammo=0;
                            lives=3; 
                            treasures=0; 
                            speechActive = false;   
                            startLoading(2);
                        }
                    } else {
                        if (resultKind == 2) {
                            // Score 2 waits for 3000 rather than 1000. It then releases scene 2
                            // and sets exitRequested, ending the game, instead of entering a scene.
                            if (resultTimer > 3000) {
                                releaseScene(2);
                                exitRequested=true;
                                active=false;
                                speechActive = false;
                            }
                        } else {
                            // With any other resultKind, closing clears every key flag at indices
                            // 0 to 8.
                            clearDirectionKeys();
                            clearFireKey();    
                            speechActive = false;
                        }
                    }
                }
            }
        }
        if (speechScrollRequest < 0) {
            speechScrollRequest = 0;
            // An up request moves back one page, never before the first line.
            if (canScrollUp()) speechFirstLine -= speechPageLines;
            if (speechFirstLine < 0) speechFirstLine = 0;
        }

    }

    // ------------------------------------------------------------------
    // Font color
    // ------------------------------------------------------------------

    /** Dispatch a color index to g.setColor(). */
    public void setColorIndex(Graphics g, int colorIndex) {
        // Index 0 is green, 1 white, 2 black and 3 yellow; any other index keeps the current
        // colour.
        switch (colorIndex) {
            case 0: g.setColor(5, 180,  30); break;  // green
            case 1: g.setColor(255, 255, 255); break;  // white
            case 2: g.setColor(0,   0,   0); break;  // black
            case 3: g.setColor(255, 255,   0); break;  // yellow
        }
    }

    /** Set the font color and draw the string. */
    private void drawColoredText(Graphics g, String text, int x, int y, int colorIndex) {
        // The text is drawn with its top-left corner at (x, y).
        setColorIndex(g, colorIndex);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops the per-level arrays so they can be garbage collected. Code that reads them afterwards
     * gets a NullPointerException until they are allocated again. The debris arrays, key
     * flags and text box lines are kept.
     */
    public void releaseArrays() {
        // Boulder arrays are dropped first; the order does not matter since nothing runs in
        // between.
        boulderPositions = null;
        boulderRearmDelay = null;
        boulderWait = null;
        boulderPathX = null;
        boulderPathY = null;
        boulderPathLength = null;
        boulderProgress = null;
        boulderSwitchId = null;
        spearNativeX = null;
        spearNativeY = null;
        spearNativeFacing = null;
        spearNativePathX = null;
        spearNativePathY = null;
        spearNativePathLength = null;
        spearNativeProgress = null;
        spearNativeCooldown = null;
        spearNativeAimTimer = null;
        spearNativeHealth = null;
        spearNativeBounds = null;
        zoneX = null;
        zoneY = null;
        zoneWidth = null;
        zoneHeight = null;
        zoneMode = null;
        zoneSwitchId = null;
        leverX = null;
        leverY = null;
        leverMode = null;
        leverSwitchId = null;
        doorWidth = null;
        doorHeight = null;
        doorX = null;
        doorY = null;
        doorStartsClosed = null;
        doorClosed = null;
        doorInWater = null;
        doorSwitchId = null;
        doorFlash = null;
        crocodileX = null;
        crocodileY = null;
        crocodilePhase = null;
        signY = null;
        signTextId = null;
        signX = null;
        exitX = null;
        exitY = null;
        exitWidth = null;
        exitHeight = null;
        exitTarget = null;
        startPointX = null;
        startPointY = null;
        ropeX = null;
        ropeY = null;
        ropeSwingWidth = null;
        ropePoints = null;
        ropeLengths = null;
        ropePhases = null;
        platformWidth = null;
        platformHeight = null;
        platformX = null;
        platformY = null;
        platformPreviousY = null;
        platformOn = null;
        platformStartsOn = null;
        platformPathX = null;
        platformPathY = null;
        platformPathLength = null;
        platformSpeed = null;
        platformSwitchId = null;
        platformProgress = null;
        platformFlash = null;
        monkeyX = null;
        monkeyY = null;
        monkeyThrowTimer = null;
        monkeyOnScreen = null;
        monkeyHealth = null;
        megaMonkeyX = null;
        megaMonkeyY = null;
        megaMonkeyThrowTimer = null;
        megaMonkeyHealth = null;
        megaMonkeyMaxHealth = null;
        fishX = null;
        fishY = null;
        fishFacing = null;
        fishChaseTimer = null;
        fishPathX = null;
        fishPathY = null;
        fishPathLength = null;
        fishProgress = null;
        fishBounds = null;
        mosquitoX = null;
        mosquitoY = null;
        mosquitoStartY = null;
        mosquitoAngle = null;
        mosquitoFacing = null;
        mosquitoAreaX = null;
        mosquitoAreaY = null;
        mosquitoAreaWidth = null;
        mosquitoAreaHeight = null;
        mosquitoHealth = null;
        nativeX = null;
        nativeY = null;
        nativeFacing = null;
        nativeRespawnTimer = null;
        nativePathX = null;
        nativePathY = null;
        nativePathLength = null;
        nativeProgress = null;
        nativeWait = null;
        nativeHealth = null;
        nativeRiseStarted = null;
        nativeBounds = null;
    }

// Level data fields, and loading of a level from a stream, sorting each stored object into the
// arrays of its type.
	private static final	int TILE_WIDTH = 20;
	/**
	 * Most level coordinates are stored in tiles and multiplied by these sizes when sorted; doors
	 * and crocodiles stay in tiles.
	 */
	private static final	int TILE_HEIGHT = 20;
	/**
	 * Half a tile, used to centre monkeys in their tile.
	 */
	private static final	int HALF_TILE_WIDTH = TILE_WIDTH / 2;
	// object types
	private static final int OT_LEVEL_PARAMETERS           = 0;
	/**
	 * Object types as they appear in the type byte of each record.
	 */
	private static final int OT_START_POINT                     = 1;
	private static final int OT_EXIT                 = 2;
	private static final int OT_SIGN           = 3;
	private static final int OT_MOSQUITO             = 4;
	private static final int OT_ROPE                   = 5;
	private static final int OT_PLATFORM                 = 6;
	private static final int OT_DOOR               = 7;
	private static final int OT_LEVER                   = 8;
	private static final int OT_ZONE             = 9;
	private static final int OT_CROCODILE               = 10;
	private static final int OT_NATIVE                    = 11;
	private static final int OT_SPEAR_NATIVE                     = 12;
	private static final int OT_FISH                   = 13;
	private static final int OT_MONKEY                   = 14;
	private static final int OT_BOULDER  = 15;
	private static final int OT_MEGA_MONKEY                     = 16;

	/**
	 * Reads level levelIndex from the pack. The first pass reads every record into levelObjects
	 * and counts each type; the second allocates the arrays by those counts and fills them. Any
	 * failure prints its trace and leaves the level partly set up.
	 */
	public void load( DataInputStream dstream, int levelIndex )
	{
		// The old arrays are dropped before the new ones are read.
		releaseArrays();

		try
		{
			// The pack's first byte is read before the offset table and becomes packFirstByte below,
			// whichever level is chosen.
			byte	d = dstream.readByte();
			
			// stepping to correct chapter from the beginning of the level pack file
			dstream.skip( levelIndex * 4 );
			// The offset is read at 1 + 4 * levelIndex and counts from just after itself, so each
			// level's offset skips past the rest of the table and the levels before it.
			dstream.skip( dstream.readInt() );

			// Width and height are in tiles.
			short	mw = dstream.readShort();
			short	mh = dstream.readShort();

			mapWidth = mw;
			mapHeight = mh;
			
			int	o;
			int	t;
			short	v1;
			short	objCount;

			packFirstByte = d;

			// The map is read into both arrays; only tileMap is kept.
			byte[] mapLayer1 = new byte[ mapWidth * mapHeight ];
			tileMap = null;
			tileMap = new byte[ mapWidth * mapHeight ];

			// tile map
			for( o = 0; o < mw * mh; o++ )
			{
				mapLayer1[ o ] = dstream.readByte();
				tileMap[ o ] = mapLayer1[ o ];
			}
			// The object count is a signed short, so the pack can hold at most 32767 objects per
			// level.
			objCount = dstream.readShort();

			// Each record becomes an int array of the length stored in the pack, with the type in
			// slot 0 followed by the record's fields.
			int[][] levelObjects = new int[ objCount ][];

			// count level objects
			startPointCount = platformCount = exitCount = mosquitoCount = signCount = 0;
			// The counts are zeroed here, so each level sizes its arrays from its own records
			// only.
			ropeCount = zoneCount = doorCount = leverCount = crocodileCount = fishCount = nativeCount = spearNativeCount = boulderCount = monkeyCount = megaMonkeyCount = 0;
			
			for ( o = 0; o < objCount; o++ )
			{
				// The length must have room for the type and every field the type reads, or the
				// writes below run past the array.
				v1 = dstream.readShort();
				t = dstream.readByte();
				levelObjects[ o ] = new int[ v1 ];
				int	i = 0;
				// The type is stored first so the second pass can sort the record.
				levelObjects[ o ][ i++ ] = t;
				switch ( t )
				{
					// Seven level parameters: the three speeds, the mosquito speed and three times
					// in seconds.
					case	OT_LEVEL_PARAMETERS:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						break;
					}
					// A start point is a tile x and y.
					case	OT_START_POINT:
					{
						levelObjects[o][i++] = dstream.readShort();
						levelObjects[o][i++] = dstream.readShort();
						startPointCount++;
						break;
					}
					// An exit is a tile rectangle and the target level.
					case	OT_EXIT:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						exitCount++;
						break;
					}
					// A sign is a tile position and a text number.
					case	OT_SIGN:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						signCount++;
						break;
					}
					// A mosquito is its flying area as a tile rectangle.
					case	OT_MOSQUITO:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						mosquitoCount++;
						break;
					}
					// A rope is anchor x and y, swing width, point count and phase.
					case	OT_ROPE:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						ropeCount++;
						break;
					}
					// A platform is four shorts, a start-on byte, a point count, that many tile x
					// and y bytes, its speed and its switch id.
					case	OT_PLATFORM:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						// Path coordinates are single bytes, so paths can reach at most tile 127.
						int	pts = dstream.readByte();
						levelObjects[ o ][ i++ ]	= pts;
						while( pts > 0 )
						{
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							pts--;
						}
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						platformCount++;
						break;
					}
					// A door is a tile rectangle, a start-closed byte and a 4-byte switch id.
					case OT_DOOR:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						levelObjects[ o ][ i++ ]	= dstream.readInt();
						doorCount++;
						break;
					}
					// A lever is a tile position, a switch id and a mode.
					case	OT_LEVER:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						leverCount++;
						break;
					}
					// A zone is a tile rectangle, a switch id and a mode.
					case	OT_ZONE:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readByte();
						zoneCount++;
						break;
					}
					// A crocodile is a tile position and a phase third.
					case	OT_CROCODILE:
					{
						levelObjects[o][i++] = dstream.readShort();
						levelObjects[o][i++] = dstream.readShort();
						levelObjects[o][i++] = dstream.readByte();
						crocodileCount++;
						break;
					}
					// Natives, spear natives and fish are a point count followed by that many tile
					// points.
					case	OT_NATIVE:
					{
						int pts = dstream.readByte();
						levelObjects[ o ][ i++ ]	= pts;
						while( pts > 0 )
						{
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							pts--;
						}
						nativeCount++;
						break;
					}
					case	OT_SPEAR_NATIVE:
					{
						int pts = dstream.readByte();
						levelObjects[ o ][ i++ ]	= pts;
						while( pts > 0 )
						{
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							pts--;
						}
						spearNativeCount++;
						break;
					}
					case	OT_FISH:
					{
						int pts = dstream.readByte();
						levelObjects[ o ][ i++ ]	= pts;
						while( pts > 0 )
						{
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							pts--;
						}
						fishCount++;
						break;
					}
					// A monkey is a tile position.
					case	OT_MONKEY:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						monkeyCount++;
						break;
					}
					// A boulder is a path, a switch id and a rearm delay in seconds.
					case	OT_BOULDER:
					{
						int pts = dstream.readByte();
						levelObjects[ o ][ i++ ]	= pts;
						while( pts > 0 )
						{
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							levelObjects[ o ][ i++ ]	= dstream.readByte();
							pts--;
						}
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						boulderCount++;
						break;
					}
					// A mega monkey is a tile position and its health.
					case	OT_MEGA_MONKEY:
					{
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						levelObjects[ o ][ i++ ]	= dstream.readShort();
						megaMonkeyCount++;
						break;
					}
					default:
					{
						// An unknown type stops the load through the catch below, with the arrays
						// not yet allocated.
						throw new IllegalArgumentException( "objectType == " + t + " not supported" );
					}
				}
			}

			// The stream is closed before the second pass, since everything needed is in
			// levelObjects.
			dstream.close();

			// initialize objects
			exitX = new int[ exitCount ];
			exitY = new int[ exitCount ];
			exitWidth = new int[ exitCount ];
			exitHeight = new int[ exitCount ];
			exitTarget = new int[ exitCount ];

			// resetPlayer reads start point 0, so a level needs at least one.
			startPointX = new int[ startPointCount ];
			startPointY = new int[ startPointCount ];

			// One array per rope field, filled in file order.
			ropeX = new int[ ropeCount ];
			ropeY = new int[ ropeCount ];
			ropeSwingWidth = new int[ ropeCount ];
			ropePoints = new int[ ropeCount ];
			ropeLengths = new int[ ropeCount ];
			ropePhases = new int[ ropeCount ];

			platformWidth = new int[ platformCount ];
			platformHeight = new int[ platformCount ];
			platformX = new int[ platformCount ];
			platformY = new int[ platformCount ];
			platformPreviousY = new int[ platformCount ];
			platformOn = new boolean[ platformCount ];
			platformStartsOn = new boolean[ platformCount ];
			platformPathX = new int[ platformCount ][];
			platformPathY = new int[ platformCount ][];
			platformPathLength = new int[ platformCount ];
			platformSpeed = new int[ platformCount ];
			platformSwitchId = new int[ platformCount ];
			platformProgress = new int[ platformCount ];
			platformFlash = new boolean[ platformCount ];

			// Monkeys start with 2 health and their throw timer at monkeyThrowDelay.
			monkeyX = new int[ monkeyCount ];
			monkeyY = new int[ monkeyCount ];
			monkeyThrowTimer = new int[ monkeyCount ];
			monkeyOnScreen = new boolean[ monkeyCount ];
			monkeyHealth = new int[ monkeyCount ];

			megaMonkeyX = new int[ megaMonkeyCount ];
			megaMonkeyY = new int[ megaMonkeyCount ];
			megaMonkeyThrowTimer = new int[ megaMonkeyCount ];
			megaMonkeyHealth = new int[ megaMonkeyCount ];
			megaMonkeyMaxHealth = new int[ megaMonkeyCount ];

			// fish data
			fishX = new int[ fishCount ];
			fishY = new int[ fishCount ];
			fishFacing = new int[ fishCount ];
			fishChaseTimer = new int[ fishCount ];
			fishPathX = new int[ fishCount ][];
			fishPathY = new int[ fishCount ][];
			fishPathLength = new int[ fishCount ];
			fishProgress = new int[ fishCount ];
			fishBounds = new int[ fishCount * 5 ]; // five ints per entry

			// mosquito data
			mosquitoX = new int[ mosquitoCount ];
			mosquitoY = new int[ mosquitoCount ];
			mosquitoStartY = new int[ mosquitoCount ];
			mosquitoAngle = new int[ mosquitoCount ];
			mosquitoFacing = new int[ mosquitoCount ];
			mosquitoAreaX = new int[ mosquitoCount ];
			mosquitoAreaY = new int[ mosquitoCount ];
			mosquitoAreaWidth = new int[ mosquitoCount ];
			mosquitoAreaHeight = new int[ mosquitoCount ];
			mosquitoHealth = new int[ mosquitoCount ];

			// walking native data
			nativeX = new int[ nativeCount ];
			nativeY = new int[ nativeCount ];
			nativeFacing = new int[ nativeCount ];
			nativeRespawnTimer = new int[ nativeCount ];
			nativePathX = new int[ nativeCount ][];
			nativePathY = new int[ nativeCount ][];
			nativePathLength = new int[ nativeCount ];
			nativeProgress = new int[ nativeCount ];
			nativeWait = new int[ nativeCount ];
			nativeHealth = new int[ nativeCount ];
			nativeRiseStarted = new boolean[ nativeCount ];
			nativeBounds = new int[ nativeCount * 5 ]; // five ints per entry
   		
			// boulder data
			boulderPositions = new int[ boulderCount << 1 ];
			// The rearm delay is kept in ms.
			boulderRearmDelay = new int[ boulderCount ];
			boulderWait = new int[ boulderCount ];
			boulderPathX = new int[ boulderCount ][];
			boulderPathY = new int[ boulderCount ][];
			boulderPathLength = new int[ boulderCount ];
			boulderProgress = new int[ boulderCount ];
			boulderSwitchId = new int[ boulderCount ];

			// spear native data
			spearNativeX = new int[ spearNativeCount ];
			spearNativeY = new int[ spearNativeCount ];
			spearNativeFacing = new int[ spearNativeCount ];
			spearNativePathX = new int[ spearNativeCount ][];
			spearNativePathY = new int[ spearNativeCount ][];
			spearNativePathLength = new int[ spearNativeCount ];
			spearNativeProgress = new int[ spearNativeCount ];
			spearNativeCooldown = new int[ spearNativeCount ];
			spearNativeAimTimer = new int[ spearNativeCount ];
			spearNativeHealth = new int[ spearNativeCount ];
			spearNativeBounds = new int[ spearNativeCount * 5 ]; // five ints per entry

			// trigger zone data
			zoneX = new int[ zoneCount ];
			zoneY = new int[ zoneCount ];
			zoneWidth = new int[ zoneCount ];
			zoneHeight = new int[ zoneCount ];
			zoneMode = new int[ zoneCount ];
			zoneSwitchId = new int[ zoneCount ];
			
			leverX = new int[ leverCount ];
			leverY = new int[ leverCount ];
			leverMode = new int[ leverCount ];
			leverSwitchId = new int[ leverCount ];

			// door data
			doorWidth = new int[ doorCount ];
			doorHeight = new int[ doorCount ];
			doorX = new int[ doorCount ];
			doorY = new int[ doorCount ];
			doorStartsClosed = new boolean[ doorCount ];
			doorClosed = new boolean[ doorCount ];
			doorInWater = new boolean[ doorCount ];
			doorSwitchId = new int[ doorCount ];
			doorFlash = new boolean[ doorCount ];

			// crocodile data
			crocodileX = new int[ crocodileCount ];
			crocodileY = new int[ crocodileCount ];
			crocodilePhase = new int[ crocodileCount ];

			// hint sign data
			signX = new int[ signCount ];
			signY = new int[ signCount ];
			signTextId = new int[ signCount ];
			
			// write index for each object type
			int f = 0;	// crocodile index
			// Each type has its own write index, advanced as its records are met.
			int h = 0;
			int n = 0;
			int u = 0;
			int x = 0;
			int z = 0;
			int w = 0;
			int p = 0;
			int q = 0;
			int ls = 0;
			int ms = 0;
			int ns = 0;
			int rt = 0;
			int k = 0;
			int fl = 0;
			int ch = 0;

			// Slot 0 holds the type, so fields start at slot 1.
			int j = 0;
			for ( o = 0; o < objCount; o++ )
			{
				j = 1;
				// Records are handled in file order, so crocodiles and monkeys see monkeyThrowDelay and
				// crocodilePeriod only if the type 0 record comes before them. Otherwise they see whatever
				// those fields held already.
				switch ( levelObjects[ o ][ 0 ] )
				{
					case	OT_LEVEL_PARAMETERS:
					{
						// Speeds are stored as read; the times are turned into ms.
						nativeSpeed = levelObjects[ o ][ j++ ];
						spearNativeSpeed = levelObjects[ o ][ j++ ];
						fishSpeed = levelObjects[ o ][ j++ ];
						mosquitoSpeed = levelObjects[ o ][ j++ ];
						monkeyThrowDelay = levelObjects[ o ][ j++ ] * 1000;
						crocodilePeriod = levelObjects[ o ][ j++ ] * 1000;
						nativeRespawnDelay = levelObjects[ o ][ j++ ] * 1000;
						break;
					}
					case	OT_START_POINT:
					{
						// Start points become pixels at the tile's corner.
						startPointX[ ls ]	= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						startPointY[ ls ]	= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						ls++;
						break;
					}
					case	OT_EXIT:
					{
						// Exits are pixel rectangles for rectsOverlap.
						exitX[ ms ]		= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						exitY[ ms ]		= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						exitWidth[ ms ]		= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						exitHeight[ ms ]	= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						// The exit's target level is stored unscaled.
						exitTarget[ ms ]	= levelObjects[ o ][ j++ ];
						ms++;
						break;
					}
					case	OT_SIGN:
					{
						// Signs are placed at the tile's corner; the aim search uses the tile's
						// centre.
						signX[ q ]	= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						signY[ q ]	= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						signTextId[ q ]	= levelObjects[ o ][ j++ ];
						q++;
						break;
					}
					case	OT_MOSQUITO:
					{
						// The flying area becomes pixels.
						mosquitoAreaX[ z ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
						mosquitoAreaY[ z ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						mosquitoAreaWidth[ z ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
						mosquitoAreaHeight[ z ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];

						// Positions are kept with 9 fractional bits, i.e. times 512. Example:
						// mosquitoAreaX 40 gives 20480.
						mosquitoX[ z ]	= mosquitoAreaX[ z ] << 9;
						mosquitoY[ z ]	= mosquitoAreaY[ z ] << 9;
						mosquitoStartY[ z ]	= 0;
						mosquitoAngle[ z ]	= 0;
						mosquitoFacing[ z ]	= 1;
						mosquitoHealth[ z ]	= 1;

						z++;
						break;
					}
					case	OT_ROPE:
					{
						// The rope's stored x and swing width are in tiles.
						ropeX[ x ]	= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						ropeY[ x ]	= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						ropeSwingWidth[ x ]	= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						// The anchor moves to the middle of the swing width, and ropePointX swings
						// around it.
						ropeX[ x ] += ropeSwingWidth[ x ] / 2;
						ropePoints[ x ]	= levelObjects[ o ][ j++ ];
						// The rope length is one tile per point.
						ropeLengths[ x ]	= ropePoints[ x ] * TILE_HEIGHT;
						// Only the lowest bit of the phase byte is kept, giving 0 or 1.
						ropePhases[ x ]	= levelObjects[ o ][ j++ ] % 2;
						x++;
						break;
					}
					case	OT_PLATFORM:
					{
						// The first two fields are skipped; the platform starts at its first path
						// point instead.
						j += 2;
						// Width and height are in tiles and become pixels.
						platformWidth[ n ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
						platformHeight[ n ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						// A stored 0 makes the platform both platformStartsOn and switched on.
						platformStartsOn[ n ]	= levelObjects[ o ][ j++ ] == 0;
						platformOn[ n ]	= platformStartsOn[ n ];

						// The path points come next, in tiles.
						platformPathLength[ n ]	= levelObjects[ o ][ j++ ];
						platformPathX[ n ]	= new int[ platformPathLength[ n ] ];
						platformPathY[ n ]	= new int[ platformPathLength[ n ] ];
						for ( t = 0; t < platformPathLength[ n ]; t++ )
						{
							platformPathX[ n ][ t ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
							platformPathY[ n ][ t ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						}
						// The start position is the first path point, so a platform with zero
						// points fails here with an index error. The same holds for natives, spear natives,
						// fish and boulders.
						platformX[ n ]	= platformPathX[ n ][ 0 ];
						platformY[ n ]	= platformPathY[ n ][ 0 ];
						platformPreviousY[ n ]	= platformY[ n ];
						// Speed feeds updateMovingPlatform through 13 times this value.
						platformSpeed[ n ]	= levelObjects[ o ][ j++ ];
						platformFlash[ n ]	= false;
						// The switch id links the platform to levers and zones.
						platformSwitchId[ n ]	= levelObjects[ o ][ j++ ];
						platformProgress[ n ]	= 0;
						n++;
						break;
					}
					case	OT_DOOR:
					{
						// Door positions and sizes stay in tiles, as isInClosedDoor,
						// updateDoorTiles and drawDoorFlash expect.
						doorX[ w ]			= levelObjects[ o ][ j++ ];
						doorY[ w ]			= levelObjects[ o ][ j++ ];
						doorWidth[ w ]		= levelObjects[ o ][ j++ ];
						doorHeight[ w ]		= levelObjects[ o ][ j++ ];
						// A stored 0 means the door starts closed.
						doorStartsClosed[ w ]	= levelObjects[ o ][ j++ ] == 0;
						doorClosed[ w ]		= doorStartsClosed[ w ];
						doorSwitchId[ w ]		= levelObjects[ o ][ j++ ];
						doorFlash[ w ]		= false;
						w++;
						break;
					}
					case	OT_LEVER:
					{
						// Levers become pixels at the tile's corner.
						leverX[ k ]	= levelObjects[ o ][ j++ ] * TILE_WIDTH;
						leverY[ k ]	= levelObjects[ o ][ j++ ] * TILE_HEIGHT;
						// The third value goes to leverSwitchId and the fourth to leverMode.
						leverSwitchId[ k ]	= levelObjects[ o ][ j++ ];
						leverMode[ k ]	= levelObjects[ o ][ j++ ];
						k++;
						break;
					}
					case	OT_ZONE:
					{
						// Zones become pixel rectangles.
						zoneX[ rt ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
						zoneY[ rt ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						zoneWidth[ rt ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
						zoneHeight[ rt ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						// The fifth value is the switch id and the sixth the mode.
						zoneSwitchId[ rt ]	= levelObjects[ o ][ j++ ];
						zoneMode[ rt ]	= levelObjects[ o ][ j++ ];
						rt++;
						break;
					}
					case	OT_CROCODILE:
					{
						// Crocodiles stay in tiles.
						crocodileX[ f ]		= levelObjects[ o ][ j++ ];
						crocodileY[ f ]		= levelObjects[ o ][ j++ ];
						// crocodilePeriod is already scaled by 1000, and multiplying before dividing keeps
						// the precision. Example: crocodilePeriod 2000 and a stored 3 give 2000 * 3 / 3 =
						// 2000.
						crocodilePhase[ f ]	= crocodilePeriod * levelObjects[ o ][ j++ ] / 3;
						f++;
						break;
					}
					case	OT_NATIVE:
					{
						// The path length comes first, then the points.
						nativePathLength[ fl ]	= levelObjects[ o ][ j++ ];
						nativePathX[ fl ]	= new int[ nativePathLength[ fl ] ];
						nativePathY[ fl ]	= new int[ nativePathLength[ fl ] ];
						for ( t = 0; t < nativePathLength[ fl ]; t++ )
						{
							nativePathX[ fl ][ t ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
							nativePathY[ fl ][ t ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						}
						nativeX[ fl ]	= nativePathX[ fl ][ 0 ];
						nativeY[ fl ]	= nativePathY[ fl ][ 0 ];
						// Natives start facing right with one health point and no wait.
						nativeFacing[ fl ]	= 1;
						nativeRespawnTimer[ fl ]	= 0;
						nativeWait[ fl ]	= 0;
						// One hit beats a native.
						nativeHealth[ fl ]	= 1;
						nativeProgress[ fl ]	= 0;
						nativeRiseStarted[ fl ]	= false;
						fl++;
						break;
					}
					case	OT_SPEAR_NATIVE:
					{
						// The path length comes first, then the points.
						spearNativePathLength[ u ] = levelObjects[ o ][ j++ ];
						spearNativePathX[ u ]	= new int[ spearNativePathLength[ u ] ];
						spearNativePathY[ u ]	= new int[ spearNativePathLength[ u ] ];
						for ( t = 0; t < spearNativePathLength[ u ]; t++ )
						{
							spearNativePathX[ u ][ t ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
							spearNativePathY[ u ][ t ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						}
						spearNativeX[ u ]	= spearNativePathX[ u ][ 0 ];
						spearNativeY[ u ]	= spearNativePathY[ u ][ 0 ];
						spearNativeFacing[ u ]	= 1;
						spearNativeCooldown[ u ]	= 0;
						spearNativeProgress[ u ]	= 0;
						spearNativeAimTimer[ u ]	= 0;
						// Spear natives start with two health points, so they take two hits.
						spearNativeHealth[ u ]	= 2;
						// Slot 4 of spear native u's five-int entry starts at 1; the other slots stay 0.
						spearNativeBounds[ u * 5 + 4 ]	= 1;
						u++;
						break;
					}
					case	OT_FISH:
					{
						// The path length comes first, then the points.
						fishPathLength[ ch ]	= levelObjects[ o ][ j++ ];
						fishPathX[ ch ]	= new int[ fishPathLength[ ch ] ];
						fishPathY[ ch ]	= new int[ fishPathLength[ ch ] ];
						for ( t = 0; t < fishPathLength[ ch ]; t++ )
						{
							fishPathX[ ch ][ t ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
							fishPathY[ ch ][ t ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						}
						// Slot 4 of fish ch's five-int entry starts at 1.
						fishBounds[ ch * 5 + 4 ]	= 1;
						fishX[ ch ]	= fishPathX[ ch ][ 0 ];
						fishY[ ch ]	= fishPathY[ ch ][ 0 ];
						fishFacing[ ch ]	= 1;
						fishChaseTimer[ ch ]	= 0;
						fishProgress[ ch ]	= 0;
						ch++;
						break;
					}
					case	OT_MONKEY:
					{
						// Monkeys take two hits.
						monkeyHealth[ h ]	= 2;
						// The monkey is centred on its tile: 10 px in, minus half its 22 px width.
						monkeyX[ h ]	= TILE_WIDTH * levelObjects[ o ][ j++ ] + HALF_TILE_WIDTH - 11;
						// The monkey sits 4 px below its tile's top.
						monkeyY[ h ] = TILE_HEIGHT * levelObjects[ o ][ j++ ] + 4;
						// Each monkey copies monkeyThrowDelay as it stands when the monkey is reached, which
						// depends on the type 0 record coming earlier.
						monkeyThrowTimer[ h ] = monkeyThrowDelay;
						monkeyOnScreen[ h ] = true;
						h++;
						break;
					}
					case	OT_BOULDER:
					{
						// The path length comes first, then the points.
						boulderPathLength[ ns ]	= levelObjects[ o ][ j++ ];
						boulderPathX[ ns ]	= new int[ boulderPathLength[ ns ] ];
						boulderPathY[ ns ]	= new int[ boulderPathLength[ ns ] ];
						for ( t = 0; t < boulderPathLength[ ns ]; t++ )
						{
							boulderPathX[ ns ][ t ]	= TILE_WIDTH * levelObjects[ o ][ j++ ];
							boulderPathY[ ns ][ t ]	= TILE_HEIGHT * levelObjects[ o ][ j++ ];
						}
						// The first path point is the boulder position.
						boulderPositions[ ( ns << 1 ) ]	= boulderPathX[ ns ][ 0 ];
						boulderPositions[ ( ns << 1 ) + 1 ]	= boulderPathY[ ns ][ 0 ];
						// The switch id links the boulder to levers and zones.
						boulderSwitchId[ ns ]	= levelObjects[ o ][ j++ ];
						// Every boulder starts stopped, at -1.
						boulderProgress[ ns ] = -1;
						// The rearm delay is stored in seconds and kept in ms.
						boulderRearmDelay[ ns ] = levelObjects[ o ][ j++ ] * 1000;
						boulderWait[ ns ] = 0;
						ns++;
						break;
					}
					case	OT_MEGA_MONKEY:
					{
						// Mega monkeys sit 10 pixels right and 23 pixels below their tile corner.
						// Example: tile (2, 3) gives (50, 83).
						megaMonkeyX[ p ]			= levelObjects[ o ][ j++ ] * TILE_WIDTH + 10;
						megaMonkeyY[ p ]			= levelObjects[ o ][ j++ ] * TILE_HEIGHT + 23;
						// Maximum health is kept for the health bar.
						megaMonkeyHealth[ p ]		= levelObjects[ o ][ j++ ];
						megaMonkeyMaxHealth[ p ]		= megaMonkeyHealth[ p ];
						// Every mega monkey starts with the same throw timer, 1700.
						megaMonkeyThrowTimer[ p ]	= 4 * 425;
						p++;
						break;
					}
					default:
					{
						break;
					}
				}
			}

			return;
		}
		catch ( Exception ex )
		{
			// The trace is printed and the level is left as far as it got.
			ex.printStackTrace();
		}
	}

	public boolean getActive() {
		return active;
	}

	public boolean getExitRequested() {
		return exitRequested;
	}

	/**
	 * Writes the progress record to record 1 of the named store, creating the store if needed.
	 */
	public void saveProgress(String source) throws Exception {
		// The store is opened with create set, so it exists after this call.
		RecordStore r = RecordStore.openRecordStore(source, true);
		byte[] data = encodeProgress();
		// This assumes record 1 already exists; restoreProgress creates it with addRecord when
		// the store is empty or reset.
		r.setRecord(1, data, 0, data.length);
		r.closeRecordStore();
	}

	/**
	 * The record layout is three ints in this order, and restoreProgress must read them in the
	 * same order.
	 */
	private byte[] encodeProgress() throws Exception {
		byte[] b = null;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Three big-endian ints, 12 bytes: level, score and unlocked groups.
			dos.writeInt(savedLevel);
			dos.writeInt(totalScore);
			dos.writeInt(unlockedGroups);

			b = baos.toByteArray();

			return b;
		} catch (Exception e) {
			throw e;
		} finally {
			if (baos != null)
				baos.close();
			baos = null;
		}
	}

	/**
	 * Reads the progress record, deleting and recreating the store when it cannot be opened or
	 * read or holds negative values. hasSavedGame ends true only when a valid record was read.
	 */
	public void restoreProgress(String source) throws Exception {
		// Set whenever the store was recreated, so defaults are written below.
		boolean saveOptimized = false;
		RecordStore r = null;

		try {
			// With create set the store is made if it does not exist.
			r = RecordStore.openRecordStore(source, true);
		} catch (Exception e) {
			// A store that cannot be opened is deleted and made again, empty.
			RecordStore.deleteRecordStore(source);
			r = RecordStore.openRecordStore(source, true);
			saveOptimized = true;
		}

		// An empty store has nothing to read and falls through to the defaults.
		if (r.getNumRecords() != 0) {

			// The record is expected at id 1, the first id RecordStore gives.
			byte[] data = r.getRecord(1);

			DataInputStream dis = null;

			try {
				dis = new DataInputStream(new ByteArrayInputStream(data));

				// Reads the three ints in the order encodeProgress wrote them.
				savedLevel = dis.readInt();
				totalScore = dis.readInt();
				unlockedGroups = dis.readInt();

				// A negative level or group count is treated as a corrupt record. It is discarded
				// like a read failure.
				if (savedLevel < 0 || unlockedGroups < 0) {
					// invalid record: it is deleted and a new one is made
					dis.close();
					dis = null;
					r.closeRecordStore();
					RecordStore.deleteRecordStore(source);
					r = RecordStore.openRecordStore(source, true);
					saveOptimized = true;
				} else {
					dis.close();
					dis = null;
				}
			} catch (Exception e) {
				// Any read failure, such as a record shorter than 12 bytes, resets the store.
				r.closeRecordStore();
				RecordStore.deleteRecordStore(source);
				r = RecordStore.openRecordStore(source, true);
				saveOptimized = true;
			} finally {
				if (dis != null)
					dis.close();
				dis = null;
			}
		}

		// hasSavedGame becomes true only when an existing, valid record was loaded. Otherwise defaults
		// are stored as the first record.
		if (r.getNumRecords() != 0 && !saveOptimized) {
			// The values read stay in place; unlockedGroups decides whether resume shows the menu.
			hasSavedGame = true;
		} else {
			// The defaults are one group, level 0 and no score.
			hasSavedGame = false;
			unlockedGroups = 1;
			savedLevel = 0;
			totalScore = 0;

			// The defaults become record 1 in the empty store, which saveProgress then overwrites.
			byte[] data = encodeProgress();
			r.addRecord(data, 0, data.length);
		}

		r.closeRecordStore();
	}

	/**
	 * Empties the level list and drops it; buildMenu makes a new one.
	 */
	public void clearMenu() {
		if (levelList != null) {
			// Deletes from the front until the list is empty.
			while (levelList.size() > 0) {
				levelList.delete(0);
			}
		}

		levelList = null;
	}

	/**
	 * Entries are appended in level order, so list index i corresponds to level i+1 in
	 * commandAction. unlockedGroups values above 6 still show only six entries.
	 */
	public void buildMenu() {

		// Builds the level list with one entry per unlocked group, titled by text 29, with the
		// back command.
		levelList = new List(GameMIDlet.getText(29),
				List.IMPLICIT);

		try {
			// LEVEL1..6

			if(unlockedGroups > 0)levelList.append(GameMIDlet.getText(20), null);
			// Groups come in order, so list index i is group i + 1 for commandAction.
			if(unlockedGroups > 1)levelList.append(GameMIDlet.getText(21), null);
			if(unlockedGroups > 2)levelList.append(GameMIDlet.getText(22), null);
			if(unlockedGroups > 3)levelList.append(GameMIDlet.getText(23), null);
			if(unlockedGroups > 4)levelList.append(GameMIDlet.getText(24), null);
			if(unlockedGroups > 5)levelList.append(GameMIDlet.getText(25), null);

			// The back command lets the player leave the menu and the game.
			levelList.addCommand(backCommand);

		} catch (Exception e) {
		}

	}

	/**
	 * Makes this canvas the current display again.
	 */
	public void showCanvas() {
		Display.getDisplay(game).setCurrent(this);
	}

	/**
	 * Shows the level list and makes this object its command listener, so commandAction receives
	 * the selection and back command.
	 */
	public void showMenu() {
		Display display = Display.getDisplay(game);

		display.setCurrent(levelList);
		// The listener is set on each show, since buildMenu makes a new List every time.
		levelList.setCommandListener(this);
	}


	/**
	 * Handles the menu in scene 3: back ends the game, and any other command starts the chosen
	 * group. Every command is also passed to the base class.
	 */
	public synchronized void commandAction(Command cm, Displayable d) {

		if(scene == 3){

			// In scene 3 the menu List is the current screen, which is why this cast is made.
			List list = (List) Display.getDisplay(game).getCurrent();

			// Back sets exitRequested, which the caller sees through getExitRequested.
			if(cm == backCommand){
				exitRequested = true;
				active = false;
			}else{
				// List index 0 is group 1, which startGroup starts at level 0, and so on.
				startGroup(list.getSelectedIndex() + 1);
			}
		}

		// The base class also gets the command in every scene.
		super.commandAction(cm, d);

	}

	/**
	 * Drops the tile cache image; ensureBuffers makes a new one.
	 */
	public void releaseBuffers() {
		tileCacheGraphics = null;
		tileCacheImages = null;
	}

	/**
	 * Marks the tile cache empty and makes the 260 by 280 image if it is missing or a different
	 * size.
	 */
	public void ensureBuffers() {
		// The cache is marked empty even when the image is kept, since a new level needs a full
		// redraw.
		invalidateCache();

		// 260 by 280 is 13 by 14 tiles, enough to cover the 240 by 266 screen at any scroll within
		// a tile.
		final int bufferWidth = 260;
		final int bufferHeight = 280;

		// The size check lets the image be reused between levels.
		if (tileCacheImages == null
				|| tileCacheImages[0].getWidth() != bufferWidth
				|| tileCacheImages[0].getHeight() != bufferHeight) {

			tileCacheImages = new Image[1];

			tileCacheImages[0] = Image.createImage(bufferWidth,
					bufferHeight);
			tileCacheGraphics = tileCacheImages[0].getGraphics();
		}

	}

	public void invalidateCache() {
		// A value of -1 means nothing has been cached. With clampMapX set, this forces the
		// full redraw branch.
		tileCacheX = -1;
		tileCacheY = -1;
	}

	/**
	 * Draws one map cell into the tile cache if that cell lies inside the cached window. Cells map
	 * to buffer positions by column mod 13 and row mod 14, the same layout drawMap uses.
	 */
	public void drawTile(int col, int row, byte tile,
			boolean crocodileTile) {

		// drawn only when the cell lies inside the buffer
		if (col < tileCacheX || col >= tileCacheX + 13
				|| row < tileCacheY || row >= tileCacheY + 14) {
			// Cells outside the window are left for drawMap to draw when they scroll in.
			return;
		}

		// This is the cache image's Graphics, made by ensureBuffers.
		final Graphics g = tileCacheGraphics;

		if (crocodileTile == true) {
			// Cell (15, 3) lands at buffer position (2 * 20, 3 * 20) = (40, 60).
			final int dstX = (col % 13) * 20;
			final int dstY = (row % 14) * 20;

			g.setClip(dstX, dstY, 20, 20);

			// Crocodile tiles are numbered from 101, so 101 maps to frame 0 of crocodileImage.
			final int srcX = (byte) (tile - 101) * 20;

			// Crocodile frames are 20 px cells read row by row across the image.
			final int x = dstX - srcX % crocodileImage.getWidth();
			final int y = dstY - srcX / crocodileImage.getWidth() * 20;

			g.drawImage(crocodileImage, x, y, Graphics.TOP | Graphics.LEFT);

		} else {

			// A closed door cell is drawn from playerImage at x 344.
			if (tile == 100) {
				final int dstX = (col % 13) * 20;
				final int dstY = (row % 14) * 20;
				g.setClip(dstX, dstY, 20, 20);

				g.drawImage(playerImage, dstX - 18 * 18 - 20, dstY, Graphics.TOP | Graphics.LEFT);
			} else {
				final int dstX = (col % 13) * 20;
				final int dstY = (row % 14) * 20;
				g.setClip(dstX, dstY, 20, 20);

				// Tile numbers index 20 px cells laid out row by row in tilesImage. With a 200 px
				// wide image, tile 23 is at x 60 of the third row, y 40.
				final int srcX = tile * 20;

				final int x = dstX - srcX % tilesImage.getWidth();
				final int y = dstY - srcX / tilesImage.getWidth() * 20;
				g.drawImage(tilesImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// dstX, dstY: the offset on the screen
	public void drawMap(Graphics g, int dstX, int dstY, int screenWidth, int screenHeight,
			int mapX, int mapY) {
		// Clamping keeps the view inside the map; without it a negative position wraps to the
		// other side.
		if (clampMapX) {

			if (mapX < 0) {
				mapX = 0;
			} else if (mapX >= mapWidth * 20 - screenWidth) {
				mapX = mapWidth * 20 - screenWidth;
			}

		} else {

			if (mapX < 0) {
				// For a map 50 tiles wide, x -20 wraps to 980.
				mapX = mapX % (mapWidth * 20) + mapWidth * 20;
			}

		}

		if (clampMapY) {

			if (mapY < 0) {
				mapY = 0;
			} else if (mapY >= mapHeight * 20 - screenHeight) {
				mapY = mapHeight * 20 - screenHeight;

			}

		} else {

			if (mapY < 0) {
				mapY = mapY % (mapHeight * 20) + mapHeight * 20;
			}

		}

		// The view's top-left map cell, and below the pixel offset within that cell.
		int layerCol = mapX / 20;
		int layerRow = mapY / 20;

		final int mapShiftX = mapX % 20;
		final int mapShiftY = mapY % 20;

		// How far the view has moved in cells since the cache was last filled.
		final int diffCol = layerCol - tileCacheX;
		final int diffRow = layerRow - tileCacheY;

		// the buffer is circular: a move of one cell draws only the new column or
		// row, anything else redraws the whole buffer
		if (

		(tileCacheX == -1 && clampMapX) ||

		diffCol > 1 || diffCol < -1 || diffRow > 1 || diffRow < -1) {

			// A full redraw fills the buffer from the view's top-left cell in four blocks, split
			// where the circular buffer wraps at the right and bottom.
			final Graphics tileCacheGraphics = this.tileCacheGraphics;
			final int startX = mapX - mapShiftX;
			final int startY = mapY - mapShiftY;

			// The buffer position of the top-left cell, matching column mod 13 and row mod 14.
			final int bufferMapX = startX
					% tileCacheImages[0].getWidth();
			final int bufferMapY = startY
					% tileCacheImages[0].getHeight();

			// The buffer column and row the view starts at; the columns and rows after them fill
			// to the buffer's edge.
			final int bufferColBase = layerCol % 13;
			final int bufferRowBase = layerRow % 14;

			final int remainingWidthCols = 13 - bufferColBase;
			final int remainingHeightRows = 14 - bufferRowBase;

			// Block one: from the view's cell to the buffer's right and bottom edges.
			drawTileBlock(tileCacheGraphics, bufferMapX, bufferMapY,
					layerCol, layerRow, remainingWidthCols,
					remainingHeightRows);

			// Block two: the rows below, wrapped to the buffer's top.
			drawTileBlock(tileCacheGraphics, bufferMapX, bufferMapY
					- bufferRowBase * 20, layerCol, layerRow
					+ remainingHeightRows, remainingWidthCols,
					bufferRowBase);

			// Block three: the columns to the right, wrapped to the buffer's left.
			drawTileBlock(tileCacheGraphics, bufferMapX
					- bufferColBase * 20, bufferMapY, layerCol
					+ remainingWidthCols, layerRow,
					bufferColBase, remainingHeightRows);

			// Block four: the corner that wraps both ways.
			drawTileBlock(tileCacheGraphics, bufferMapX
					- bufferColBase * 20, bufferMapY
					- bufferRowBase * 20, layerCol
					+ remainingWidthCols, layerRow
					+ remainingHeightRows, bufferColBase,
					bufferRowBase);

		} else if (diffCol != 0 || diffRow != 0) {
			// A move of one cell redraws only the column or row that came into view.
			final Graphics tileCacheGraphics = this.tileCacheGraphics;

			int newRow = -1;
			int newColumn;

			newColumn = -1;

			// Moving left brings in the first column of the view, moving right the last.
			if (layerCol < tileCacheX) {
				newColumn = 0;

			} else if (layerCol > tileCacheX) {
				newColumn = 13 - 1;
			}

			if (layerRow < tileCacheY) {
				newRow = 0;
			} else if (layerRow > tileCacheY) {
				newRow = 14 - 1;
			}

			// new column
			if (newColumn != -1) {
				// The map column of the new cells, wrapped at the map width.
				final int bufferCol = (layerCol + newColumn)
						% mapWidth;
				final int bufferStartX = mapX - mapShiftX
						+ newColumn * 20;
				final int bufferStartY = mapY - mapShiftY;

				final int bufferMapX = bufferStartX
						% tileCacheImages[0].getWidth();
				final int bufferMapY = bufferStartY
						% tileCacheImages[0].getHeight();

				// The index of the new column's first cell in tileMap.
				int rowIndex = bufferCol + layerRow * mapWidth;
				// A full window column is 14 cells, fewer at the map's bottom edge.
				int count = 14;

				if (layerRow + count > mapHeight) {
					count = mapHeight - layerRow;
				}

				int drawX = bufferMapX;
				int drawY = bufferMapY;

				// All 14 buffer rows are written, wrapping at the buffer's bottom.
				for (int r = 0; r < 14; r++) {
					if (!clampMapY) {
						rowIndex = rowIndex % tileMap.length;
					}

					// Reads raw tile bytes, so door and crocodile values get their own images.
					int tile = tileMap[rowIndex];

					tileCacheGraphics.setClip(drawX, drawY, 20, 20);

					// Crocodile values 101 to 106 become frames 0 to 5 of crocodileImage.
					if (tile >= 101 && tile < 107) {
						tile -= 101;

						final int srcX = tile * 20;

						final int gatorImageX = drawX
								- srcX
								% crocodileImage.getWidth();
						final int gatorImageY = drawY
								- (srcX / crocodileImage
										.getWidth())
								* 20;

						tileCacheGraphics.drawImage(crocodileImage,
								gatorImageX, gatorImageY, Graphics.TOP | Graphics.LEFT);

					} else if (tile == 100) {
						tileCacheGraphics.drawImage(playerImage, drawX
								- 18 * 18 - 20, drawY, Graphics.TOP | Graphics.LEFT);

					} else {
						final int srcX = tile * 20;

						final int normalImageX = drawX
								- srcX
								% tilesImage.getWidth();
						final int normalImageY = drawY
								- (srcX / tilesImage
										.getWidth()) * 20;

						tileCacheGraphics.drawImage(tilesImage, normalImageX,
								normalImageY, Graphics.TOP | Graphics.LEFT);
					}

					// Next map row, same column.
					rowIndex += mapWidth;
					drawY += 20;

					// The buffer wraps vertically, so drawing continues at its top.
					if (drawY >= tileCacheImages[0].getHeight()) {
						drawY = 0;
					}

					// end of the map: continues from the first row
					if (r == count - 1) {
						// After the map's last row, the index goes back to the same column of the
						// first row.
						rowIndex = rowIndex
								% mapWidth;
					}

				}
			}

			// new row
			if (newRow != -1) {
				// The map row of the new cells, wrapped at the map height.
				final int bufferRow = (layerRow + newRow)
						% mapHeight;
				final int bufferStartX = mapX - mapShiftX;
				final int bufferStartY = mapY - mapShiftY
						+ newRow * 20;

				final int bufferMapX = bufferStartX
						% tileCacheImages[0].getWidth();
				final int bufferMapY = bufferStartY
						% tileCacheImages[0].getHeight();

				// The index of the new row's first cell in tileMap.
				int colIndex = layerCol + bufferRow
						* mapWidth;
				// A full window row is 13 cells, fewer at the map's right edge.
				int count = 13;

				if (layerCol + count > mapWidth) {
					count = mapWidth - layerCol;
				}

				int drawX = bufferMapX;
				int drawY = bufferMapY;

				int index = 0;
				// All 13 buffer columns are written, wrapping at the buffer's right edge.
				while (index < 13) {

					if (!clampMapX) {
						colIndex = colIndex
								% tileMap.length;
					}

					int tile = tileMap[colIndex];

					if (tile >= 101 && tile < 107) {

						tile -= 101;

						final int srcX = tile * 20;

						tileCacheGraphics.setClip(drawX, drawY, 20, 20);
						final int gatorImageX = drawX
								- srcX
								% crocodileImage.getWidth();
						final int gatorImageY = drawY
								- (srcX / crocodileImage
										.getWidth())
								* 20;
						tileCacheGraphics.drawImage(crocodileImage,
								gatorImageX, gatorImageY, Graphics.TOP | Graphics.LEFT);

					} else if (tile == 100) {
						tileCacheGraphics.setClip(drawX, drawY, 20, 20);
						tileCacheGraphics.drawImage(playerImage, drawX
								- 18 * 18 - 20, drawY, Graphics.TOP | Graphics.LEFT);
					} else {

						final int srcX = tile * 20;

						tileCacheGraphics.setClip(drawX, drawY, 20, 20);
						final int normalImageX = drawX
								- srcX
								% tilesImage.getWidth();
						final int normalImageY = drawY
								- (srcX / tilesImage
										.getWidth()) * 20;

						tileCacheGraphics.drawImage(tilesImage, normalImageX,
								normalImageY, Graphics.TOP | Graphics.LEFT);
					}

					colIndex += 1;
					drawX += 20;

					// The buffer wraps horizontally, so drawing continues at its left.
					if (drawX >= tileCacheImages[0].getWidth()) {
						drawX = 0;
					}
					// end of the row: continues from the first column
					if (index == count - 1) {
						// After the map's last column, the index goes back to the first column of
						// the same row.
						colIndex = colIndex - mapWidth;
					}
					++index;
				}

			}

		}

		// The cache now covers the window starting at this cell.
		tileCacheX = layerCol;
		tileCacheY = layerRow;

		// The view's top-left cell corner in map pixels.
		final int copyX = mapX - mapShiftX;
		final int copyY = mapY - mapShiftY;
		final int bufIndex = 0;

		// Where that corner lies in the buffer; for x 300 it is 300 mod 260 = 40.
		final int copyMapX = copyX
				% tileCacheImages[bufIndex].getWidth();
		final int copyMapY = copyY
				% tileCacheImages[bufIndex].getHeight();

		// The buffer is drawn four times, shifted by its width and height, so the part that wraps
		// around its edges fills the rest of the screen. With copyMapX 40 the copies start at -40
		// and 220.
		g.drawImage(tileCacheImages[bufIndex], dstX - mapShiftX - copyMapX, dstY - mapShiftY - copyMapY, Graphics.TOP | Graphics.LEFT);

		g.drawImage(tileCacheImages[bufIndex], dstX - mapShiftX - copyMapX, dstY - mapShiftY - copyMapY + tileCacheImages[bufIndex].getHeight(), Graphics.TOP | Graphics.LEFT);

		g.drawImage(tileCacheImages[bufIndex], dstX - mapShiftX - copyMapX + tileCacheImages[bufIndex].getWidth(), dstY - mapShiftY - copyMapY, Graphics.TOP | Graphics.LEFT);

		g.drawImage(tileCacheImages[bufIndex], dstX - mapShiftX - copyMapX + tileCacheImages[bufIndex].getWidth(), dstY - mapShiftY - copyMapY + tileCacheImages[bufIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a block of maxCol by maxRow map cells from (startCol, startRow) into the buffer at
	 * (dstMapX, dstMapY), one cell per 20 px.
	 */
	private void drawTileBlock(Graphics g, int dstMapX, int dstMapY, int startCol,
			int startRow, int maxCol, int maxRow) {

		// dstMapX, dstMapY: the start in the buffer

		if (startCol + maxCol > mapWidth) {
			// A block that would run past the map edge loses one column or row.
			--maxCol;
		}

		// The same trim for rows at the map bottom.
		if (startRow + maxRow > mapHeight) {
			--maxRow;
		}

		final int tileWidth = 20;
		final int tileHeight = 20;

		int row = 0;
		int dstX = dstMapX;
		int dstY = dstMapY;

		// Index of the block's first cell in tileMap.
		int idx = startCol + startRow * mapWidth;

		while (row < maxRow) {
			int col = 0;
			int dstMapPos = idx;
			int dstCol = dstX;
			int dstRow = dstY;

			while (col < maxCol) {
				// Reads raw tile bytes, as drawMap does, so door and crocodile cells get their own
				// images.
				int tile = tileMap[dstMapPos];

				if (tile >= 101 && tile < 107) {

					tile -= 101;

					final int srcX = tile * tileWidth;

					final int gatorImageX = dstCol - srcX % crocodileImage.getWidth();
					final int gatorImageY = dstRow - (srcX / crocodileImage.getWidth()) * tileHeight;

					g.setClip(dstCol, dstRow, tileWidth, tileHeight);
					g.drawImage(crocodileImage, gatorImageX,
							gatorImageY, Graphics.TOP | Graphics.LEFT);

				} else if (tile == 100) {
					g.setClip(dstCol, dstRow, tileWidth,
							tileHeight);
					g.drawImage(playerImage, dstCol
							- 18 * 18 - tileWidth, dstRow,
							Graphics.TOP | Graphics.LEFT);

				} else {

					final int srcX = tile * tileWidth;

					final int drawTileImageX = dstCol - srcX % tilesImage.getWidth();
					final int drawTileImageY = dstRow - (srcX / tilesImage.getWidth()) * tileHeight;

					g.setClip(dstCol, dstRow, tileWidth, tileHeight);
					g.drawImage(tilesImage, drawTileImageX,
							drawTileImageY, Graphics.TOP | Graphics.LEFT);
				}

				dstCol += tileWidth;

				++dstMapPos;
				++col;
			}

			dstY += tileHeight;

			idx += mapWidth;
			++row;
		}
	}

	/**
	 * If the canvas is hidden while in scene 2 and not already paused, this flags a pause so play
	 * does not continue off screen.
	 */
	public void hideNotify() {

		// GameState holds the pause flags that the rest of the program reads.
		if (scene == 2 && !isPaused()) {
			GameState.pauseRequested = true;
			GameState.interrupted = true;
		}

	}
}
