import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameScreen extends BaseCanvas
{

    public boolean resumeAvailable = false;
    public boolean hasSavedGame = false;
    public int savedLevel = 0;
    public int unlockedLevels = 1;
    public List levelList = null;
    public Command leftSoftKey;
    public int levelTimer;
    public int menuSelection;
    private int levelStartScore;
    private int levelStartDeathTimer;
    public Image harryJumpImage = null;
    public Image backgroundImage = null;
    public int frameCount;
    public int screenShake;
    private int[] particleX;
    private int[] particleY;
    private int[] particleAge;
    private int[] particleFixedX;
    private int[] particleFixedY;
    private int[] particlePhase;
    private static Random random = new Random(System.currentTimeMillis());
    public Image loadBarImage = null;
    public Image mapImage = null;
    public Image mapArrowImage = null;
    private int loadingDelay;
    public int scene;
    public int nextScene;
    public int loadingStep;
    public boolean loadingComplete = false;
    public int score;
    public int treasures;
    public Image spriteSheet = null;
    public Image playerSpriteSheet = null;
    public Image playerSwimImage = null;
    public Image crocodileImage = null;
    public Image arrowsImage = null;
    public Image brickSprite = null;
    public Image megaMonkeyImage = null;
    public Image mosquitoImage = null;
    public Image enemyImage = null;
    public Image spriteSheet2 = null;
    public Image bulletImage = null;
    public int viewWidth;
    public int viewHeight;
    public int totalScore;
    public int deathTimer;
    public int mapColumns;
    public int mapRows;
    public int cameraX;
    public int cameraY;
    public int targetCameraX;
    public int targetCameraY;
    public int pixelX;
    public int pixelY;
    public int previousPixelX;
    public int previousPixelY;
    public int speedX;
    public int fallSpeed;
    public int jumpHeight;
    public int climbSpeed;
    public int facing;
    public int animFrame;
    public int animTimer;
    public boolean onGround;
    public int direction;
    public int swimTimer;
    public int invulnerableTimer;
    public int jumpForce;
    public int hitTimer;
    public int hitCount;
    public int airSupply;
    public int swingTimer;
    public int swingIndex;
    public int swingAngle;
    public int swingLength;
    public int swingSpeed;
    public boolean swinging;
    public boolean isFiring;
    public int fireTimer;
    public int aButtonPressed;
    public int bonusTimer2;
    public int comboCount;
    public int comboTimer;
    public boolean firstLevel;
    public int debrisCount = 0;
    public int[] collectableX;
    public int[] collectableType;
    public int[] collectableY;
    public int[] collectableSpeed;
    public int[] collectableTimer;
    public int[] projectileX = new int[5];
    public int[] projectileY = new int[5];
    public int[] projectileType = new int[5];
    public int[] projectileTimer = new int[5];
    public int projectileCount = 0;
    public int standingPlatform;
    public int heldRope;
    public int activeEnemy;
    public int enemyCounter;
    public int bossHealth;
    public int heldVine;
    public int carriedItem;
    public int itemTimer;
    public boolean speechVisible;
    public Font bubbleFont;
    public int[] speechLineWidths = new int[100];
    public int speechBoxWidth;
    public int speechBoxHeight;
    public int speechBoxX;
    public int speechBoxY;
    public int speechLineCount = 0;
    public String[] speechLines = new String[100];
    public int speechLineHeight;
    public int speechVisibleLines;
    public int speechScrollLine;
    public boolean speechActive = false;
    public Font speechFont;
    public int[] sineTable;
    public int enemyVariant2Timer = 0;
    public int heartAnimTimer = 0;
    public int blinkTimer = 0;
    public boolean[] selectedSoftkey;
    public boolean[] selectedButton;
    public boolean paused;
    public int pauseSelection;
    public GameMidlet game;
    public boolean demoMode = false;
    public int gameOverTimer = 0;
    public boolean levelComplete = false;
    public boolean gameOver;
    public int currentLevel = 0;
    public int selectedLevel;
    public int menuIndex = 0;
    public int levelSection;
    public int checkpointTimer;
    public int ropeCount;
    public int[] ropeX;
    public int[] ropeY;
    public int[] ropeLengths;
    public int[] ropeAngles;
    public int[] ropeSpeeds;
    public int[] ropeStates;
    public int checkpointCount;
    public int lastCheckpoint;
    public int[] checkpointX;
    public int[] checkpointY;
    public int trapCount;
    public int[] trapX;
    public int[] trapY;
    public int[] trapType;
    public int[] trapTimer;
    public int[] trapState;
    public int platformCount;
    public int[] platformX;
    public int[] platformY;
    public int[] platformWidth;
    public int[] platformSpeed;
    public int[] platformPathIndex;
    public boolean[] platformActive;
    public boolean[] platformReversing;
    public boolean[] platformFalling;
    public int[] platformPathLength;
    public int[][] platformPathX;
    public int[][] platformPathY;
    public int[] platformTimer;
    public int[] platformDeltaX;
    public int[] platformDeltaY;
    public int blockCount;
    public int[] blockX;
    public int[] blockY;
    public int[] blockWidth;
    public boolean[] blockVisible;
    public int[] blockHeight;
    public boolean[] blockHit;
    public boolean[] blockBroken;
    public boolean[] blockSupported;
    public int[] blockTimer;
    public int vineCount;
    public int[] vineX;
    public int[] vineY;
    public int[] vineLength;
    public int[] vineAngle;
    public int[] vineSpeed;
    public int[] vineState;
    public int spikeCount;
    public int[] spikeX;
    public int[] spikeY;
    public int[] spikeWidth;
    public int[] spikeHeight;
    public int monkeyCount;
    public boolean[] monkeyActive;
    public int[] monkeyX;
    public int[] monkeyY;
    public int[] monkeyFrame;
    public int[] monkeyTimer;
    public int megaMonkeyCount;
    public int[] megaMonkeyX;
    public int[] megaMonkeyY;
    public int[] megaMonkeyHealth;
    public int[] megaMonkeyFrame;
    public int[] megaMonkeyTimer;
    public int fishCount;
    public int[] fishBounds;
    public int[] fishX;
    public int[] fishY;
    public int[] fishPathIndex;
    public int[] fishFrame;
    public int[] fishPathLength;
    public int[][] fishPathX;
    public int[][] fishPathY;
    public int[] fishTimer;
    public int mosquitoCount;
    public int[] mosquitoX;
    public int[] mosquitoY;
    public int[] mosquitoStartX;
    public int[] mosquitoStartY;
    public int[] mosquitoAngle;
    public int[] mosquitoFrame;
    public int[] mosquitoTimer;
    public int[] mosquitoState;
    public int[] mosquitoSpeed;
    public int[] mosquitoBounds;
    public int nativeCount;
    public int[] nativeBounds;
    public int[] nativeX;
    public int[] nativePathIndex;
    public int[] nativeY;
    public int[] nativePathLength;
    public int[][] nativePathX;
    public int[][] nativePathY;
    public int[] nativeFrame;
    public int[] nativeTimer;
    public int[] nativeDirection;
    public int[] nativeSpearTimer;
    public boolean[] nativeAlive;
    public int bonusCount;
    public int[] bonusPositions;
    public int[] bonusPathIndex;
    public int[] bonusPathLength;
    public int[][] bonusPathX;
    public int[][] bonusPathY;
    public int[] bonusFrame;
    public int[] bonusTimer;
    public int[] bonusValue;
    public int flyingEnemyCount;
    public int[] enemyState;
    public int[] flyingEnemyX;
    public int[] flyingEnemyPathIndex;
    public int[] flyingEnemyY;
    public int[] flyingEnemyPathLength;
    public int[][] flyingEnemyPathX;
    public int[][] flyingEnemyPathY;
    public int[] flyingEnemyFrame;
    public int[] flyingEnemyTimer;
    public int[] flyingEnemyDirection;
    public int[] flyingEnemyType;
    public int crocodileCount;
    public int[] crocodileX;
    public int[] crocodileY;
    public int[] crocodileTimer;
    public int exitX;
    public int exitY;
    public int exitWidth;
    public int exitHeight;
    public int bossX;
    public int bossY;
    public int bossState;
    public int bossTimer;
    public int[] scoreDigits;
    public int[] timeDigits;
    public int[] livesDigits;
    public int tileAnimFrame = 0;
    public Image[] brickTiles;
    public int tileCacheX;
    public int tileCacheY;
    public Graphics tileCacheGraphics;
    public byte[] tileMap;
    public int tileCacheFrame = 0;
    public boolean tileCacheValid = false;
    public int[] tileTypes = {3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 1, 1, 3, 1, 3, 3, 1, 1, 3, 3, 1, 1, 1, 1, 3, 3, 3, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 1, 1, 1, 1};
    private boolean soundOn = true;
    private boolean vibraOn = true;

    // Returns a random value in [0, limit), or 0 when limit is not positive
    public int randomInt(int limit)
    {
        // This also guards the % below, which would throw ArithmeticException for a limit of 0.
        if (limit <= 0)
        {
            return 0;
        }
        int value;
        // Java's % keeps the sign of the dividend, so nextInt() % limit lies in (-limit, limit).
        // Negative draws are thrown away and redrawn, and the -1 start forces at least one draw.
        for (value = -1; value < 0; value = random.nextInt() % limit) {}
        return value;
    }

    public void initSprites()
    {
        // Dropping the old arrays first lets them be reclaimed before the new ones are allocated,
        // lowering peak heap use.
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
            this.particleX[index] = this.randomInt(240);
            this.particleY[index] = this.randomInt(266);
            // These are fixed-point copies with 7 fraction bits, as for the player position; 239
            // becomes 30592.
            this.particleFixedX[index] = this.particleX[index] << 7;
            this.particleFixedY[index] = this.particleY[index] << 7;
            this.particlePhase[index] = this.randomInt(160);
        }
    }

    public void init(Object owner) throws Exception
    {
        super.init(owner);
        this.game = (GameMidlet) owner;
        // If one image fails, the rest of this block is skipped and the later fields stay null.
        try
        {
            this.mapImage = Image.createImage("/map.png");
            this.loadBarImage = Image.createImage("/loadbar.png");
            this.mapArrowImage = Image.createImage("/maparrow.png");
        }
        catch (Exception e) {}
        this.scene = 0;
        this.selectedSoftkey = new boolean[9];
        this.selectedButton = new boolean[9];
        this.leftSoftKey = new Command(Texts.get(5), 2, 2);

        // Build a sine table in fixed point by incremental rotation
        int one = 32768;
        int shift = 15;
        int steps = 360;
        this.sineTable = new int[steps];
        int sine = 0;
        int cosine = one;
        // This is the angle step per degree in 1.15 fixed point. 65536 * 31415 = 2,058,813,440,
        // just under the int limit, and then /360 /10000 gives 571, close to 2π/360 * 32768 ≈ 572.
        // A larger "one" or a different order of the products would overflow.
        int step = 2 * one * 31415 / steps / 10000;
        for (int angle = 0; angle < 360; angle++)
        {
            // The value is stored before advancing, so entry 0 is 0. Shifting 15 fraction bits
            // down by 7 leaves 8, so entry 90 is about 256.
            this.sineTable[angle] = sine >> 7;
            // The sine update uses the cosine just changed on this line. This keeps the rotation's
            // amplitude from drifting over 360 steps, so these two lines must stay in this order.
            cosine -= sine * step >> shift;
            sine += cosine * step >> shift;
        }

        this.collectableX = new int[8];
        this.collectableType = new int[8];
        this.collectableY = new int[8];
        this.collectableSpeed = new int[8];
        this.collectableTimer = new int[8];
        // A missing or unreadable record leaves the save fields at their defaults.
        try
        {
            this.loadRecord("save");
        }
        catch (Exception e) {}

        // Only a saved level from 1 to 15 offers resume; 0 or out-of-range values count as no
        // save.
        if (this.hasSavedGame && this.savedLevel > 0 && this.savedLevel < 16)
        {
            this.gameOver = true;
            this.resumeAvailable = true;
        }
        else
        {
            this.gameOver = false;
            this.resumeAvailable = false;
        }

        // arrows.png is loaded once here; releaseScene never drops it.
        this.loadImage(6);
    }

    public int sin(int angle)
    {
        // The +720 keeps the index non-negative for angles down to -720; for example, -30 becomes
        // 690 % 360 = 330. Anything below -720 indexes out of bounds.
        int index = (angle + 720) % 360;
        return this.sineTable[index];
    }

    public int cos(int angle)
    {
        // This reads the table a quarter turn behind sin(). The net offset of 630 keeps the index
        // non-negative for angles down to -630.
        int index = (angle + 720 - 90) % 360;
        return this.sineTable[index];
    }

    public void pressKey(int key)
    {
        // selectedButton latches a press. keyReleased clears only selectedSoftkey, so
        // selectedButton stays set until other code clears it.
        this.selectedSoftkey[key] = true;
        this.selectedButton[key] = true;
    }

    public synchronized void keyPressed(int keyCode, int gameAction)
    {
        // Key codes are ASCII digits ('2' is 50). Game actions are the MIDP Canvas constants UP,
        // DOWN, LEFT, RIGHT and FIRE.
        if (keyCode == 50 || gameAction == 1)
        {
            // speechScrollLine moves on every up, down or fire press, with no bound checked here.
            --this.speechScrollLine;
            this.pressKey(0);
        }

        if (keyCode == 56 || gameAction == 6)
        {
            ++this.speechScrollLine;
            this.pressKey(2);
        }

        if (keyCode == 52 || gameAction == 2)
        {
            this.pressKey(3);
        }

        if (keyCode == 54 || gameAction == 5)
        {
            this.pressKey(1);
        }

        if (keyCode == 49)
        {
            this.pressKey(6);
        }

        if (keyCode == 51)
        {
            this.pressKey(5);
        }

        if (keyCode == 55)
        {
            this.pressKey(8);
        }

        if (keyCode == 57)
        {
            this.pressKey(7);
        }

        if (keyCode == 53 || gameAction == 8)
        {
            ++this.speechScrollLine;
            this.pressKey(4);
        }
    }

    public synchronized void keyReleased(int keyCode, int gameAction)
    {
        if (keyCode == 56 || gameAction == 6)
        {
            this.selectedSoftkey[2] = false;
        }

        if (keyCode == 50 || gameAction == 1)
        {
            this.selectedSoftkey[0] = false;
        }

        if (keyCode == 52 || gameAction == 2)
        {
            this.selectedSoftkey[3] = false;
        }

        if (keyCode == 54 || gameAction == 5)
        {
            this.selectedSoftkey[1] = false;
        }

        if (keyCode == 49)
        {
            this.selectedSoftkey[6] = false;
        }

        if (keyCode == 51)
        {
            this.selectedSoftkey[5] = false;
        }

        if (keyCode == 55)
        {
            this.selectedSoftkey[8] = false;
        }

        if (keyCode == 57)
        {
            this.selectedSoftkey[7] = false;
        }

        if (keyCode == 53 || gameAction == 8)
        {
            this.selectedSoftkey[4] = false;
        }
    }

    public void setScreen(int state)
    {
        // Only a change of state has any effect; repeating the current state leaves the input
        // flags alone.
        if (state != this.facing)
        {
            this.facing = state;
            // Entering these states cancels any firing in progress.
            if (this.facing == 3 || this.facing == 7 || this.facing == 4)
            {
                this.bonusTimer2 = 0;
                this.isFiring = false;
                this.aButtonPressed = 0;
            }

            if (this.facing == 5)
            {
                // This clears slots 0 to 7 except 4, so slot 4 and slot 8 keep their held state
                // into state 5.
                for (int key = 0; key < 8; ++key)
                {
                    if (key != 4)
                    {
                        this.selectedButton[key] = false;
                        this.selectedSoftkey[key] = false;
                    }
                }
                return;
            }
        }
    }

    public void releaseScene(int oldScene)
    {
        switch (oldScene)
        {
            case 2:
                // Level images are dropped so they can be collected; arrowsImage survives since
                // only init loads it.
                this.spriteSheet = null;
                this.bulletImage = null;
                this.playerSpriteSheet = null;
                this.harryJumpImage = null;
                this.backgroundImage = null;
                this.crocodileImage = null;
                this.brickSprite = null;
                this.megaMonkeyImage = null;
                this.mosquitoImage = null;
                this.enemyImage = null;
                this.spriteSheet2 = null;
                this.playerSwimImage = null;
                this.clearLevel();
                break;

            case 3:
                this.closeMenu();
                this.releaseMenuImages();
                break;

            default:
                break;
        }
    }

    private void loadLevel(int level)
    {
        this.clearLevel();
        // Every level is read from this one resource, with the index choosing which one. The old
        // level is cleared first so its data does not mix with the new one.
        this.readLevel(new DataInputStream(this.getClass().getResourceAsStream("/level0.bin")), level);
        this.prepareLevel();
    }

    /**
     * Each image is loaded at most once, while its field is null. Enemy images also need their
     * count above zero, so the level must be read first. Load failures are ignored and leave the
     * field null.
     */
    public void loadImage(int imageIndex)
    {
        try
        {
            switch (imageIndex)
            {
                case 0:
                    if (this.enemyImage == null && this.fishCount > 0)
                    {
                        this.enemyImage = Image.createImage("/enemyfish.png");
                    }
                    break;
                case 1:
                    if (this.crocodileImage == null && this.crocodileCount > 0)
                    {
                        this.crocodileImage = Image.createImage("/enemycrocodile.png");
                    }
                    break;
                case 2:
                    if (this.brickSprite == null && this.monkeyCount > 0)
                    {
                        this.brickSprite = Image.createImage("/enemymonkey.png");
                    }
                    break;
                case 3:
                    if (this.spriteSheet2 == null && (this.nativeCount > 0 || this.flyingEnemyCount > 0))
                    {
                        this.spriteSheet2 = Image.createImage("/enemynative.png");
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
                case 6:
                    if (this.arrowsImage == null)
                    {
                        this.arrowsImage = Image.createImage("/arrows.png");
                    }
                    break;
                case 7:
                    if (this.bulletImage == null)
                    {
                        this.bulletImage = Image.createImage("/numbers.png");
                    }
                    break;
                case 8:
                    if (this.playerSpriteSheet == null)
                    {
                        this.playerSpriteSheet = Image.createImage("/player.png");
                    }
                    break;
                case 9:
                    if (this.playerSwimImage == null)
                    {
                        this.playerSwimImage = Image.createImage("/player_swim.png");
                    }
                    break;
                case 10:
                    if (this.spriteSheet == null)
                    {
                        this.spriteSheet = Image.createImage("/tiles.png");
                    }
                    break;
                case 11:
                    if (this.harryJumpImage == null)
                    {
                        this.harryJumpImage = Image.createImage("/harryjump.png");
                    }
                    break;
                case 12:
                    if (this.backgroundImage == null)
                    {
                        this.backgroundImage = Image.createImage("/hit.png");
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
        // The previous scene is released only after switching to loading scene 1. Scene 0, the
        // start state, has nothing to release.
        int previousScene = this.scene;
        this.loadingDelay = 500;
        this.scene = 1;
        this.loadingComplete = false;
        this.speechActive = false;
        this.loadingStep = 0;
        this.nextScene = target;
        if (previousScene != 0)
        {
            this.releaseScene(previousScene);
        }
    }

    public void startLevel(int level)
    {
        this.cameraX = 0;
        this.cameraY = 0;
        this.loadLevel(level);
    }

    public void resetPlayer()
    {
        // Score and death timer are recorded as the level begins.
        this.levelStartScore = this.totalScore;
        this.levelStartDeathTimer = this.deathTimer;
        this.initSprites();
        this.frameCount = 0;
        this.direction = 1;
        this.animFrame = 0;
        this.animTimer = 0;
        this.comboCount = 0;
        this.speechActive = false;

        for (int index = 0; index < 5; ++index)
        {
            this.projectileType[index] = -1;
        }

        this.isFiring = false;
        this.aButtonPressed = 0;
        this.bonusTimer2 = 0;
        this.airSupply = 30000;
        // Positions are stored in fixed point with 7 fraction bits
        this.setPixelX(this.checkpointX[0] << 7);
        // Shift binds looser than + and -, so this is (y + 20 - 31) << 7. A checkpoint at y = 100
        // gives 89 << 7 = 11392.
        this.setPixelY(this.checkpointY[0] + 20 - 31 << 7);
        this.updateCamera();
        this.speedX = 0;
        this.climbSpeed = 0;
        this.fallSpeed = 0;
        this.standingPlatform = -1;
        this.heldRope = -1;
        this.swingTimer = 0;
        this.heldVine = -1;
        this.carriedItem = -1;
        this.hitTimer = 0;
        this.hitCount = 0;
        // jumpForce never drops below 3 on reset, but a larger value is kept.
        if (this.jumpForce < 3)
        {
            this.jumpForce = 3;
        }

        // This is called last so the state change takes effect; setScreen ignores a request for
        // the state already current.
        this.setScreen(1);
    }

    public void onCommand(int commandType, int commandId)
    {
        if (commandType == 3)
        {
            switch (commandId)
            {
                case 3:
                    this.resumeLevel();
                    break;
                default:
                    break;
            }
        }
        else if (commandType == 2)
        {
            switch (commandId)
            {
                // Step 1 reads the level. The per-level counts that decide which enemy images
                // loadImage fetches are only valid after startLevel.
                case 1:
                    this.firstLevel = this.selectedLevel == 0;
                    this.loadImage(10);
                    this.currentLevel = this.selectedLevel;
                    this.levelSection = 0;
                    this.startLevel(this.currentLevel);
                    this.treasures = 0;
                    this.score = 0;
                    this.levelTimer = 0;
                    // This runs after startLevel because the mega monkey image is only fetched
                    // when the level has any.
                    this.loadImage(4);
                    this.loadImage(8);
                    this.loadImage(9);
                    break;

                // Step 2 of level loading. spriteSheet2 must be loaded before initNativePaths,
                // which reads its height. It is only loaded when natives or flying enemies exist,
                // and only then does initNativePaths touch it.
                case 2:
                    this.loadImage(3);
                    this.loadImage(1);
                    this.loadImage(0);
                    this.computeFishBounds();
                    this.activeEnemy = -1;
                    this.initNativePaths();
                    this.placeCrocodiles();
                    break;

                // Step 3. bulletImage is loaded first because initBonusPaths reads its height.
                // resetPlayer needs the checkpoints read in step 1.
                case 3:
                    this.loadImage(7);
                    this.loadImage(5);
                    this.loadImage(2);
                    this.initBonusPaths();
                    this.resetPlayer();
                    this.initBlocks();
                    this.placeCrocodiles();
                    this.resetCollectables();
                    this.loadImage(11);
                    this.loadImage(12);
                    break;

                default:
                    break;
            }
        }
    }

    public void placeCrocodiles()
    {
        for (int index = 0; index < this.crocodileCount; ++index)
        {
            int column = this.crocodileX[index];
            int row = this.crocodileY[index] - 1;
            // Each crocodile stamps a 2x2 block of tiles, from the row above crocodileY down to
            // crocodileY.
            this.setTile(column, row, 27, false);
            this.setTile(column + 1, row, 27, false);
            this.setTile(column, row + 1, 101, true);
            this.setTile(column + 1, row + 1, 102, true);
        }
    }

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

            // This pads the far edge by 18 and 16. A path from x 40 to 100 gives x 40 and width
            // 78. An empty path leaves the 10000 and -10000 start values, so width and height come
            // out negative. Slot 4 of each five-slot record is not written here.
            maxX += 18;
            maxY += 16;
            this.fishBounds[index * 5] = minX;
            this.fishBounds[index * 5 + 1] = minY;
            this.fishBounds[index * 5 + 2] = maxX - minX;
            this.fishBounds[index * 5 + 3] = maxY - minY;
        }
    }

    public void initBlocks()
    {
        for (int index = 0; index < this.blockCount; ++index)
        {
            this.blockSupported[index] = false;

            for (int column = 0; column < this.blockWidth[index]; ++column)
            {
                for (int row = 0; row < this.blockHeight[index]; ++row)
                {
                    // Support is tested against the map before updateBlockTiles overwrites the
                    // block's own tiles. Tile coordinates times 20 give pixels.
                    if (this.isSolidAt((this.blockX[index] + column) * 20, (this.blockY[index] + row) * 20))
                    {
                        this.blockSupported[index] = true;
                    }
                }
            }

            this.updateBlockTiles(index);
        }
    }

    public synchronized void updateBlockTiles(int index)
    {
        int tile;
        // Broken takes precedence over supported.
        if (this.blockBroken[index])
        {
            tile = 100;
        }
        else if (this.blockSupported[index])
        {
            tile = 17;
        }
        else
        {
            tile = 38;
        }

        for (int column = 0; column < this.blockWidth[index]; ++column)
        {
            for (int row = 0; row < this.blockHeight[index]; ++row)
            {
                this.setTile(this.blockX[index] + column, this.blockY[index] + row, tile, false);
            }
        }
    }

    public void initBonusPaths()
    {
        for (int index = 0; index < this.bonusCount; ++index)
        {
            for (int point = 0; point < this.bonusPathLength[index]; ++point)
            {
                // Paths are shifted in place, so this must run once per level load; a second call
                // shifts them again. The net Y change is 26 - h + h/2; for example, h = 10 gives
                // +21.
                this.bonusPathY[index][point] -= this.bulletImage.getHeight();
                this.bonusPathY[index][point] += 26 + this.bulletImage.getHeight() / 2;
                this.bonusPathX[index][point] += 10;
            }

            // There are two slots per bonus, starting at the first path point, so every path needs
            // at least one point.
            this.bonusPositions[index << 1] = this.bonusPathX[index][0];
            this.bonusPositions[(index << 1) + 1] = this.bonusPathY[index][0];
        }
    }

    public void initNativePaths()
    {
        for (int index = 0; index < this.nativeCount; ++index)
        {
            for (int point = 0; point < this.nativePathLength[index]; ++point)
            {
                // This is an in-place shift, like the bonus paths: Y moves by 26 minus the sprite
                // height, once per load.
                this.nativePathY[index][point] -= this.spriteSheet2.getHeight();
                this.nativePathY[index][point] += 26;
            }

            this.nativeX[index] = this.nativePathX[index][0];
            this.nativeY[index] = this.nativePathY[index][0];
        }

        for (int index = 0; index < this.flyingEnemyCount; ++index)
        {
            for (int point = 0; point < this.flyingEnemyPathLength[index]; ++point)
            {
                this.flyingEnemyPathY[index][point] -= this.spriteSheet2.getHeight();
                this.flyingEnemyPathY[index][point] += 26;
            }

            this.flyingEnemyX[index] = this.flyingEnemyPathX[index][0];
            this.flyingEnemyY[index] = this.flyingEnemyPathY[index][0];
        }

        // Bounds pad the path extent by a 19 x 32 box, and the fifth slot of each record is set to
        // 1.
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
            this.nativeBounds[index * 5 + 4] = 1;
        }

        for (int index = 0; index < this.flyingEnemyCount; ++index)
        {
            int minX = 10000;
            int minY = 10000;
            int maxX = -10000;
            int maxY = -10000;

            for (int point = 0; point < this.flyingEnemyPathLength[index]; ++point)
            {
                int x = this.flyingEnemyPathX[index][point];
                int y = this.flyingEnemyPathY[index][point];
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
            this.enemyState[index * 5] = minX;
            this.enemyState[index * 5 + 1] = minY;
            this.enemyState[index * 5 + 2] = right - minX;
            this.enemyState[index * 5 + 3] = bottom - minY;
            this.enemyState[index * 5 + 4] = 1;
        }
    }

    public void resetCollectables()
    {
        // Only Y is cleared; the other collectable arrays keep their values.
        for (int index = 0; index < 8; ++index)
        {
            this.collectableY[index] = 0;
        }
    }
}
