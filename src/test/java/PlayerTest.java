import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The player's moves, pickups, throws and HUD, played with the keys on levels of the pack. */
public class PlayerTest
{
    private static final int GROUND = 215;    // the player's y standing on row 12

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
        return screen.previousPixelX;
    }

    private static int y()
    {
        return screen.previousPixelY;
    }

    @Test
    public void runsJumpsFallsAndLands()
    {
        game.enter(0);
        game.tick(5);
        assertEquals(GROUND, y());
        int start = x();
        game.hold(Game.RIGHT, 8);
        assertTrue("runs right", x() > start + 30);
        game.tick(2);
        int stop = x();
        game.tick(5);
        assertEquals("stops when the key is let go", stop, x());

        game.press(Game.UP);
        game.tick(1);
        game.release(Game.UP);
        assertEquals("in the air", 1, screen.facing);
        int top = y();
        for (int i = 0; i < 8; i++)
        {
            game.tick(1);
            top = Math.min(top, y());
        }
        assertTrue("jumps about two tiles", GROUND - top > 35 && GROUND - top < 50);
        game.tick(10);
        assertEquals("lands on the ground", GROUND, y());
        assertEquals(0, screen.facing);
    }

    @Test
    public void wallsStopThePlayer()
    {
        game.enter(0);
        game.hold(Game.LEFT, 20);
        assertEquals("the left wall (column 0) stops the inner box", 14, x());
        game.placePlayer(19 * 20, GROUND);
        game.hold(Game.RIGHT, 10);
        assertTrue("the climbable wall at column 21 stops the run", x() < 21 * 20 - 12);
    }

    @Test
    public void aLedgeHoldsUntilDownDropsThroughIt()
    {
        game.enter(0);
        game.placePlayer(11 * 20, 120);
        game.tick(15);
        assertEquals("stands on the ledge of row 10", 10 * 20 - 25, y());
        assertEquals(0, screen.facing);
        game.hold(Game.DOWN, 2);
        game.tick(15);
        assertEquals("dropped through to the ground", GROUND, y());
    }

    @Test
    public void theCameraFollowsWithEasingAndStaysInTheMap()
    {
        game.enter(0);
        game.placePlayer(10 * 20, GROUND);
        game.tick(40);
        assertEquals("centred on the player", x() + 9 - 120, screen.totalScore);
        game.hold(Game.RIGHT, 6);
        assertTrue("lags behind a running player", screen.totalScore < x() + 9 - 120);
        game.tick(30);
        assertTrue("eases back to the centre", Math.abs(x() + 9 - 120 - screen.totalScore) <= 1);
        game.placePlayer(20 * 20, GROUND);
        game.tick(40);
        assertEquals("clamped at the right edge", 24 * 20 - 240 - 1, screen.totalScore);
        assertTrue(screen.deathTimer >= 0 && screen.deathTimer + 266 < 14 * 20);
    }

    @Test
    public void climbsTheWallAndGetsOverIt()
    {
        game.enter(0);
        game.placePlayer(19 * 20, GROUND);
        game.press(Game.RIGHT);
        game.tick(8);
        game.press(Game.UP);
        game.tick(1);
        assertEquals("clings to the climbable wall", 3, screen.facing);
        int y = y();
        game.tick(4);
        assertEquals("climbs up", 3, screen.facing);
        assertTrue(y() < y);
        game.tick(10);
        assertEquals("the climb stops at the top", 3, screen.facing);
        assertFalse("and lets go of the up key", screen.selectedSoftkey[0]);
        game.press(Game.UP);
        game.tick(20);
        game.releaseKeys();
        assertTrue("a new press jumps over the top of the wall", x() > 21 * 20);
    }
}
