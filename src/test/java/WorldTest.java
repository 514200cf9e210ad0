/*
 * Every test shares one game started without a save and loads a fresh level with enter(n). Each
 * then places the player by pixels, at 20 per tile, and advances with tick and hold. The
 * assertions count lives from three after each enter and read results straight from the GameScreen
 * arrays and fields. The final test uses a second game of its own, because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies and hazards, levers, zones, the level end and the text box, played on the pack. */
public class WorldTest
{
    /**
     * This is the y coordinate given to placePlayer to stand the player on the ground of the
     * levels played here.
     */
    private static final int GROUND = 215;

    /**
     * The game and screen are static because the BeforeClass and AfterClass methods that start and
     * stop them are static.
     */
    private static Game game;
    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.clearSave();
        game = Game.start(false);
        screen = game.screen;
    }

    @AfterClass
    public static void stop() throws Exception
    {
        game.stop();
    }

    private static int x()
    {
        return screen.playerX;
    }

    /** Whether a piece of debris of the type (5 spear, 8 and 11 thrown fruit) is in flight. */
    private static boolean thrown(int type)
    {
        // All eight debris slots are scanned, and any slot holding the type counts as a throw.
        for (int i = 0; i < 8; i++)
        {
            if (screen.debrisType[i] == type)
            {
                return true;
            }
        }
        return false;
    }

    /** Pages through the open text box with fire, a second apart, until it closes. */
    private static void pageToTheEnd()
    {
        // The bound of ten pages keeps a box that never closes from stalling the test.
        for (int i = 0; i < 10 && screen.speechActive; i++)
        {
            game.tick(20);
            game.hold(Game.FIRE, 1);
        }
    }

    @Test
    public void aNativeCostsALifeAndGameOverRestartsTheLevel()
    {
        game.enter(4);
        game.tick(2);
        // The native's x after two ticks is the baseline that ten more ticks must change.
        int nativeX = screen.nativeX[0];
        game.tick(10);
        assertTrue("the native walks its path", screen.nativeX[0] != nativeX);

        game.placePlayer(screen.nativeX[0], GROUND);
        game.tick(1);
        assertEquals("a hit costs a life", 2, screen.lives);
        assertTrue("and the player blinks", screen.hitTimer > 0 && screen.livesBlinkTimer > 0);

        // With one life left, the player is put back onto the moving native each tick, for at most
        // 40 ticks, until the last life is gone. Game over then shows text 16 with resultKind 1.
        // Paging through it and finishing the load restarts the same level with three lives and
        // resultKind 0.
        screen.lives = 1;
        for (int i = 0; i < 40 && screen.lives > 0; i++)
        {
            game.placePlayer(screen.nativeX[0], GROUND);
            game.tick(1);
        }
        assertEquals(0, screen.lives);
        assertTrue("the game-over text", screen.speechActive);
        assertEquals(1, screen.resultKind);
        assertEquals(GameMIDlet.getText(16), screen.speechLines[0]);
        pageToTheEnd();
        game.finishLoading();
        assertEquals("the level again", 4, screen.currentLevel);
        assertEquals("with three lives", 3, screen.lives);
        assertEquals(0, screen.resultKind);
    }

    @Test
    public void aClosedCrocodileIsSafeAndAnOpenOneBites()
    {
        game.enter(3);
        // The player stands mid-tile on column 6. The crocodile's phase is forced to 1100 so it
        // starts closed, which leaves the player standing (state 0) with no life lost. The
        // following ticks run until it surfaces open (crocodileSurfaced returns 1) and bites.
        game.placePlayer(6 * 20 + 10, GROUND);
        screen.crocodilePhase[0] = 1100;
        game.tick(10);
        assertEquals("standing on the closed crocodile", 0, screen.playerState);
        assertEquals(3, screen.lives);
        for (int i = 0; i < 40 && screen.lives == 3; i++)
        {
            game.tick(1);
        }
        assertEquals("bitten once it opens", 1, screen.crocodileSurfaced(0));
        assertEquals(2, screen.lives);
    }

    @Test
    public void thornsAndSwampGroundCostLives()
    {
        game.enter(3);
        // On level 3, column 18 is thorns and costs a life within three ticks. Column 14 is swamp,
        // which needs up to 30 ticks, so lives go from 3 to 2 to 1.
        game.placePlayer(18 * 20, GROUND);
        game.tick(3);
        assertEquals("thorns", 2, screen.lives);
        game.placePlayer(14 * 20, GROUND);
        game.tick(30);
        assertEquals("the swamp", 1, screen.lives);
    }

    @Test
    public void fishBiteOnlyASwimmer()
    {
        game.enter(1);
        game.tick(2);
        // Level with the shore line the player is not swimming and keeps three lives. The player
        // is then placed 10 pixels above the fish each tick, which makes it a swimmer (state 4)
        // until it is bitten.
        game.placePlayer(screen.fishX[0], 160 - 25);
        game.tick(3);
        assertEquals("on the shore line, out of the water", 3, screen.lives);
        for (int i = 0; i < 10 && screen.lives == 3; i++)
        {
            game.placePlayer(screen.fishX[0], screen.fishY[0] - 10);
            game.tick(1);
        }
        assertEquals(4, screen.playerState);
        assertEquals("a fish bites the swimmer", 2, screen.lives);
    }

    @Test
    public void spearNativesMonkeysAndMosquitoesAttack()
    {
        game.enter(4);
        game.tick(2);
        for (int i = 0; i < 20 && !thrown(5); i++)
        {
            // The player is placed 40 pixels ahead in the direction the spear native faces, to its
            // right when facing is 1, and this is retried each tick until a spear (type 5) flies.
            int ahead = screen.spearNativeFacing[0] == 1 ? 40 : -40;
            game.placePlayer(screen.spearNativeX[0] + ahead, GROUND);
            game.tick(1);
        }
        assertTrue("a spear native stops and throws", thrown(5));

        game.enter(5);
        game.placePlayer(16 * 20, GROUND);
        for (int i = 0; i < 60 && !thrown(11); i++)
        {
            game.tick(1);
        }
        assertTrue("a monkey throws when the player is near", thrown(11));

        game.enter(2);
        game.tick(2);
        int mosquitoX = screen.mosquitoX[0];
        int mosquitoY = screen.mosquitoY[0];
        // Both mosquito coordinates must differ after ten ticks, so the test requires a loop and
        // not a straight line.
        game.placePlayer(15 * 20, GROUND);
        game.tick(10);
        assertTrue("the mosquito flies its loop", screen.mosquitoX[0] != mosquitoX && screen.mosquitoY[0] != mosquitoY);
    }

    @Test
    public void theMegaMonkeyThrowsShowsItsHealthAndKeepsTheExitShut()
    {
        game.enter(15);
        // On level 15 the player stands near the great monkey until it throws fruit of type 8.
        game.placePlayer(18 * 20, GROUND);
        for (int i = 0; i < 60 && !thrown(8); i++)
        {
            game.tick(1);
        }
        assertTrue("the great monkey throws", thrown(8));
        game.placePlayer(21 * 20, GROUND);
        game.tick(2);
        assertEquals("the exit stays shut", 0, screen.levelEndTimer);
        // While the monkey has health, standing on the exit at column 21 leaves levelEndTimer at
        // 0, and the health bar colour is painted at x 61, y 256.
        assertEquals("its health bar", 0xc00000, Game.rgb(game.paint(), 61, 256));

        screen.megaMonkeyHealth[0] = 1;
        // With health set to 1, a 3 by 3 hit inside the monkey's box brings it to 0, and the exit
        // then starts the end timer.
        screen.hitEnemies(screen.megaMonkeyX[0] + 10, screen.megaMonkeyY[0] + 10, 3, 3);
        assertEquals(0, screen.megaMonkeyHealth[0]);
        game.placePlayer(21 * 20, GROUND);
        game.tick(2);
        assertTrue("beaten, the exit opens", screen.levelEndTimer > 0);
    }

    @Test
    public void aLeverStartsThePlatformWhichCarriesThePlayer()
    {
        game.enter(7);
        // The player starts one tile left of column 4 and steps right, so that the lever becomes
        // the target (targetKind 8). Fire then switches the platform on, and it moves toward
        // larger x.
        game.placePlayer(4 * 20 - 20, GROUND);
        game.hold(Game.RIGHT, 1);
        game.tick(2);
        assertEquals("the lever is in reach", 8, screen.targetKind);
        game.hold(Game.FIRE, 1);
        assertTrue("the platform runs", screen.platformOn[0]);
        int platformX = screen.platformX[0];
        game.tick(5);
        assertTrue(screen.platformX[0] > platformX);

        // The player is dropped 60 pixels above row 12 onto the platform until it stands on it
        // (state 9). Over ten ticks it must move exactly as far as the platform does.
        game.placePlayer(screen.platformX[0] + 10, 12 * 20 - 60);
        for (int i = 0; i < 20 && screen.playerState != 9; i++)
        {
            game.tick(1);
        }
        assertEquals("stands on the platform", 9, screen.playerState);
        int riderX = x();
        platformX = screen.platformX[0];
        game.tick(10);
        assertEquals("and rides along", screen.platformX[0] - platformX, x() - riderX);
    }

    @Test
    public void aLeverTogglesTheDoorWhichStopsBlocking()
    {
        game.enter(6);
        // The closed door shows tile 100 at column 14 and stops ten steps right from column 12
        // before column 14. The lever near column 8 switches tiles (14,10) and (14,11) to 38,
        // after which 16 steps pass column 15.
        assertEquals("the closed door", 100, game.tile(14, 10));
        game.placePlayer(12 * 20, GROUND);
        game.hold(Game.RIGHT, 10);
        assertTrue("blocks the way", x() < 14 * 20);
        game.placePlayer(8 * 20, GROUND);
        game.hold(Game.RIGHT, 1);
        game.tick(2);
        game.hold(Game.FIRE, 1);
        assertEquals("open, its tiles change", 38, game.tile(14, 10));
        assertEquals(38, game.tile(14, 11));
        game.placePlayer(12 * 20, GROUND);
        game.hold(Game.RIGHT, 16);
        assertTrue("and the way is free", x() > 15 * 20);
    }

    @Test
    public void zonesOpenTheDoorAndStartThePlatform()
    {
        // On level 8, entering column 6 opens the door without starting the platform, and only
        // column 12 starts it.
        game.enter(8);
        assertTrue(screen.doorClosed[0]);
        assertFalse(screen.platformOn[0]);
        game.placePlayer(6 * 20, GROUND);
        game.tick(1);
        assertFalse("the first zone opens the door", screen.doorClosed[0]);
        assertFalse(screen.platformOn[0]);
        game.placePlayer(12 * 20, GROUND);
        game.tick(1);
        assertTrue("the second starts the platform", screen.platformOn[0]);
    }

    @Test
    public void aLeverSetsThePathObjectRollingAndItHurts()
    {
        game.enter(9);
        // A boulderProgress of -1 means waiting, and the lever sets it to 0. The decreasing
        // position shows the boulder rolling toward smaller x. The player is set 9 pixels left of
        // it each tick, for at most 30 ticks, until a life is lost.
        assertEquals("the boulder waits", -1, screen.boulderProgress[0]);
        game.placePlayer(5 * 20, GROUND);
        game.hold(Game.RIGHT, 1);
        game.tick(2);
        game.hold(Game.FIRE, 1);
        assertEquals("armed by the lever", 0, screen.boulderProgress[0]);
        int boulderX = screen.boulderPositions[0];
        game.tick(5);
        assertTrue("it rolls along its path", screen.boulderPositions[0] < boulderX);
        for (int i = 0; i < 30 && screen.lives == 3; i++)
        {
            game.placePlayer(screen.boulderPositions[0] - 9, GROUND);
            game.tick(1);
        }
        assertEquals("and costs a life", 2, screen.lives);
    }

    @Test
    public void theExitShowsTheResultAndLeadsToTheNextLevel()
    {
        game.enter(0);
        screen.totalScore = 100;
        screen.treasures = 2;
        // Column 20 is walked to first, and column 22 then starts the victory sequence.
        game.placePlayer(20 * 20, GROUND);
        game.tick(30);
        game.placePlayer(22 * 20, GROUND);
        game.tick(1);
        assertTrue("the victory sequence starts", screen.levelEndTimer > 0);
        // The victory pose is checked by one pixel, found by converting the player's world
        // position to screen coordinates through the camera.
        assertEquals("in the victory pose", 0xd28c50, Game.rgb(game.paint(), x() - screen.cameraX + 9, 
            screen.playerY - screen.cameraY + 15));
        game.tick(40);
        assertFalse("for three seconds", screen.speechActive);
        // The timer read here still yields the bonus, so the timer has stopped during the victory
        // sequence. The text appears within the next 15 ticks.
        int time = screen.levelTimer;
        game.tick(15);
        assertTrue(screen.speechActive);
        assertEquals(3, screen.resultKind);
        int bonus = 300 - time / 1000;
        assertEquals(GameMIDlet.getText(30), screen.speechLines[0]);
        assertEquals(GameMIDlet.getText(19) + " " + bonus, screen.speechLines[2]);
        assertEquals(GameMIDlet.getText(26) + " 2", screen.speechLines[3]);
        assertEquals("the multiplier is the treasures plus one", GameMIDlet.getText(27) + " " + 3 * bonus, screen.speechLines[4]);
        assertEquals(GameMIDlet.getText(28) + " " + (100 + 3 * bonus), screen.speechLines[5]);
        assertEquals(100 + 3 * bonus, screen.totalScore);

        pageToTheEnd();
        game.finishLoading();
        assertEquals("the next level", 1, screen.currentLevel);
        assertEquals(0, screen.resultKind);
    }

    @Test
    public void aSlowLevelEarnsNoTimeBonus()
    {
        game.enter(0);
        screen.totalScore = 100;
        // At 400000 ms, that is 400 s, the time is past 300 s; the bonus shows 0 rather than a
        // negative value, and the score stays at 100.
        screen.levelTimer = 400000;
        game.placePlayer(22 * 20, GROUND);
        game.tick(55);
        assertEquals(GameMIDlet.getText(19) + " 0", screen.speechLines[2]);
        assertEquals(100, screen.totalScore);
    }

    @Test
    public void theLastExitCompletesTheGameAndEndsTheMIDlet() throws Exception
    {
        // A separate game is used because completing the game ends its MIDlet. The finally block
        // stops it even if an assertion fails.
        Game last = Game.start(false);
        try
        {
            last.enter(15);
            last.screen.megaMonkeyHealth[0] = 0;
            last.placePlayer(21 * 20, GROUND);
            last.tick(55);
            assertEquals(2, last.screen.resultKind);
            assertEquals(GameMIDlet.getText(15), last.screen.speechLines[0]);
            // Fire after 20 ticks does not close the final text. After 40 more ticks it does, and
            // closing sets the exit request and ends the MIDlet.
            last.tick(20);
            last.hold(Game.FIRE, 1);
            assertTrue("the text waits three seconds", last.screen.speechActive);
            last.tick(40);
            last.hold(Game.FIRE, 1);
            assertFalse(last.screen.speechActive);
            assertTrue("the game is over", last.screen.getExitRequested());
            assertTrue("and the MIDlet ends", last.ended());
        }
        finally
        {
            last.stop();
        }
    }

    /** Opens the hint-style text box with lines 0..count-1, the third one yellow. */
    private static void textBox(int count)
    {
        // This uses Font.getFont with a proportional face, bold style and large size. The box
        // spans x 2 to 238 and y 44 to 221, the region that has() scans.
        screen.setupTextBox(javax.microedition.lcdui.Font.getFont(64, 1, 16), 2, 44, 236, 177, true);
        for (int i = 0; i < count; i++)
        {
            screen.setText("line " + i, i == 2 ? 3 : 1);
        }
    }

    /**
     * has() scans rows top to bottom minus 1 across columns 2 to 237, the box's width, for an
     * exact colour.
     */
    private static boolean has(Image image, int color, int top, int bottom)
    {
        for (int y = top; y < bottom; y++)
        {
            for (int x = 2; x < 238; x++)
            {
                if (Game.rgb(image, x, y) == color)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This is the colour of the page arrows and of the end mark.
     */
    private static final int ARROWS = 0xf0f0c8;

    @Test
    public void theTextBoxIsFramedAndPagesWithTheKeys()
    {
        game.enter(0);
        game.tick(2);
        textBox(20);
        // Twenty lines exceed one page, so paging is possible. The frame samples sit at the box
        // corner, one pixel in, and four pixels in.
        int page = screen.speechPageLines;
        assertTrue(page > 1 && page < 20);
        Image frame = game.paint();
        assertEquals("outer frame", 0x5a4641, Game.rgb(frame, 2, 44));
        assertEquals("inner frame", 0xe0b880, Game.rgb(frame, 3, 45));
        assertEquals("fill", 0x9b8141, Game.rgb(frame, 6, 48));
        assertTrue("a yellow line", has(frame, 0xffff00, 44, 221));
        assertTrue("white lines", has(frame, 0xffffff, 44, 221));
        // The down arrow sits in rows 212 to 218, while rows 209 to 211 hold the end mark, which
        // must be absent on the first page.
        assertTrue("the down arrow", has(frame, ARROWS, 212, 219) && !has(frame, ARROWS, 209, 212));
        assertFalse("no up arrow on the first page", has(frame, ARROWS, 44, 51));

        // Down moves speechFirstLine on by one page, and up moves it back. Up is clamped at 0 on
        // the first page.
        game.hold(Game.DOWN, 1);
        assertEquals("down shows the next page", page, screen.speechFirstLine);
        assertTrue("with the up arrow", has(game.paint(), ARROWS, 44, 51));
        game.hold(Game.UP, 1);
        assertEquals("up goes back", 0, screen.speechFirstLine);
        game.hold(Game.UP, 1);
        assertEquals("not before the first page", 0, screen.speechFirstLine);
        for (int i = 0; i < 20 && screen.speechFirstLine + page < 20; i++)
        {
            game.hold(Game.FIRE, 1);
        }
        assertTrue("fire pages on to the last page", screen.speechActive);
        frame = game.paint();
        assertTrue("which shows the end mark instead of the down arrow", has(frame, ARROWS, 209, 212));
        // Down on the last page closes the box.
        game.hold(Game.DOWN, 1);
        assertFalse("and closes after it", screen.speechActive);
    }
}
