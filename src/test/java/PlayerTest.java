/*
 * Plays short scenes on real levels of the pack, pressing and releasing keys through Game and
 * ticking 60 ms at a time, then reads GameScreen's fields and painted pixels. All tests share one
 * paused MIDlet and its screen, and each begins with Game.enter, so each test starts from a
 * freshly loaded level. Positions are in pixels with tiles of 20. The tests expect playerState 0
 * standing, 1 in the air, 3 clinging to a wall, 4 swimming, 5 on a rope, 6 after jumping off it
 * and 7 hanging from a ledge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The player's moves, pickups, throws and HUD, played with the keys on levels of the pack. */
public class PlayerTest
{
    /**
     * Row 12's top is at 240 and a standing player's y sits 25 above the top of its row: 240 - 25
     * = 215, just as the ledge checks use 10 * 20 - 25.
     */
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
        return screen.playerX;
    }

    private static int y()
    {
        return screen.playerY;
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
        // Two ticks after the release let any remaining movement finish before x is taken.
        game.tick(2);
        int stop = x();
        game.tick(5);
        assertEquals("stops when the key is let go", stop, x());

        // A single tick of up is enough to leave the ground.
        game.press(Game.UP);
        game.tick(1);
        game.release(Game.UP);
        assertEquals("in the air", 1, screen.playerState);
        int top = y();
        // The lowest y over eight ticks is the top of the jump; 35 to 50 pixels is about two
        // tiles.
        for (int i = 0; i < 8; i++)
        {
            game.tick(1);
            top = Math.min(top, y());
        }
        assertTrue("jumps about two tiles", GROUND - top > 35 && GROUND - top < 50);
        game.tick(10);
        assertEquals("lands on the ground", GROUND, y());
        assertEquals(0, screen.playerState);
    }

    @Test
    public void wallsStopThePlayer()
    {
        game.enter(0);
        game.hold(Game.LEFT, 20);
        assertEquals("the left wall (column 0) stops the inner box", 14, x());
        // Column 19 is two columns short of the wall at column 21.
        game.placePlayer(19 * 20, GROUND);
        game.hold(Game.RIGHT, 10);
        assertTrue("the climbable wall at column 21 stops the run", x() < 21 * 20 - 12);
    }

    @Test
    public void aLedgeHoldsUntilDownDropsThroughIt()
    {
        game.enter(0);
        // Dropped from y 120 above column 11, the player falls onto the ledge of row 10, whose
        // standing y is 200 - 25 = 175.
        game.placePlayer(11 * 20, 120);
        game.tick(15);
        assertEquals("stands on the ledge of row 10", 10 * 20 - 25, y());
        assertEquals(0, screen.playerState);
        // Down held for two ticks passes through the ledge; the 15 ticks after it let the fall end
        // on the ground.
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
        // x + 9 is taken as the middle of the player and 120 as half the 240-pixel screen, so a
        // settled camera puts the player mid-screen.
        assertEquals("centred on the player", x() + 9 - 120, screen.cameraX);
        game.hold(Game.RIGHT, 6);
        assertTrue("lags behind a running player", screen.cameraX < x() + 9 - 120);
        game.tick(30);
        assertTrue("eases back to the centre", Math.abs(x() + 9 - 120 - screen.cameraX) <= 1);
        game.placePlayer(20 * 20, GROUND);
        game.tick(40);
        // 24 * 20 - 240 - 1 = 239 is the clamp the test expects at the right edge of this level.
        assertEquals("clamped at the right edge", 24 * 20 - 240 - 1, screen.cameraX);
        // Vertically the 266-pixel screen must stay inside the 14 rows of 20, that is 280 pixels.
        assertTrue(screen.cameraY >= 0 && screen.cameraY + 266 < 14 * 20);
    }

    @Test
    public void climbsTheWallAndGetsOverIt()
    {
        game.enter(0);
        game.placePlayer(19 * 20, GROUND);
        // Right stays held through the rest of the test, pressing the player against the wall.
        game.press(Game.RIGHT);
        game.tick(8);
        game.press(Game.UP);
        game.tick(1);
        assertEquals("clings to the climbable wall", 3, screen.playerState);
        int y = y();
        game.tick(4);
        assertEquals("climbs up", 3, screen.playerState);
        assertTrue(y() < y);
        game.tick(10);
        assertEquals("the climb stops at the top", 3, screen.playerState);
        // keysHeld[0] is the up key: reaching the top of the climb clears it, so only a fresh
        // press goes on.
        assertFalse("and lets go of the up key", screen.keysHeld[0]);
        game.press(Game.UP);
        game.tick(20);
        game.releaseKeys();
        assertTrue("a new press jumps over the top of the wall", x() > 21 * 20);
    }

    @Test
    public void grabsALedgeAndClimbsOntoIt()
    {
        game.enter(5);
        // From x 150 on level 5, a tick of right and then a tick of up reach the ledge of row 9
        // within 12 ticks.
        game.placePlayer(150, GROUND);
        game.hold(Game.RIGHT, 1);
        game.hold(Game.UP, 1);
        game.tick(12);
        assertEquals("hangs from the ledge of row 9", 7, screen.playerState);
        // A second press of up while hanging climbs onto the ledge, standing at 9 * 20 - 25 = 155.
        game.hold(Game.UP, 1);
        game.tick(12);
        assertEquals("stands on the ledge", 9 * 20 - 25, y());
        assertEquals(0, screen.playerState);
    }

    @Test
    public void swimsWithTheAirMeterAndDrownsWhenItIsEmpty()
    {
        game.enter(1);
        // y 190 puts the player in the pool of level 1.
        game.placePlayer(200, 190);
        game.tick(1);
        assertEquals("swims in the pool", 4, screen.playerState);
        int air = screen.airSupply;
        game.tick(5);
        // Air drops by one per millisecond: 5 ticks of 60 ms take 300.
        assertEquals("air drains under water", air - 5 * 60, screen.airSupply);
        game.press(Game.UP);
        game.tick(20);
        game.release(Game.UP);
        assertEquals("jumps out at the surface", 1, screen.playerState);
        assertEquals("air refills", 30000, screen.airSupply);

        game.placePlayer(200, 190);
        game.tick(2);
        // 120 units last two ticks, so within the next three the meter runs dry.
        screen.airSupply = 120;
        game.tick(3);
        // A new game starts with three lives, so one loss leaves 2.
        assertEquals("an empty meter costs a life", 2, screen.lives);
        game.tick(25);
        assertEquals("and another after the blink", 1, screen.lives);
    }

    /** Drops the player onto the first rope of level 2, holding a key. */
    private static void catchTheRope(int key)
    {
        game.enter(2);
        game.press(key);
        for (int i = 0; i < 5 && screen.playerState != 5; i++)
        {
            // Subtracting 9 and 15 lines the player up on point 4 of rope 0; the placing is
            // repeated for up to five ticks until the state is 5.
            game.placePlayer(screen.ropePointX(0, 4) - 9, screen.ropePointY(0, 4) - 15);
            game.tick(1);
        }
    }

    @Test
    public void catchingARopeLetsGoOfTheHeldKeys()
    {
        // Keys 7 and 9 are not among the keys Game names; each is held through the catch and must
        // still leave the player on the rope.
        catchTheRope(javax.microedition.lcdui.Canvas.KEY_NUM7);
        game.tick(3);
        assertEquals("holding 7 does not drop the player off the rope", 5, screen.playerState);
        game.releaseKeys();
        catchTheRope(javax.microedition.lcdui.Canvas.KEY_NUM9);
        game.tick(3);
        assertEquals(5, screen.playerState);
    }

    @Test
    public void grabsARopeClimbsItAndJumpsOff()
    {
        catchTheRope(Game.FIRE);
        game.release(Game.FIRE);
        assertEquals("hangs on the first rope", 5, screen.playerState);
        assertEquals(0, screen.ropeIndex);
        int position = screen.ropePosition;
        game.hold(Game.UP, 4);
        // Each tick of up moves the rope position 15 units toward the top, so 4 ticks take 60.
        assertEquals("climbs up the rope", position - 4 * 15, screen.ropePosition);
        assertEquals("held at the rope point", screen.ropeLerpY(0, screen.ropePosition) - 15, y());
        game.hold(Game.DOWN, 2);
        // Two ticks of down give back 30, leaving the player 30 units above where it caught the
        // rope.
        assertEquals(position - 2 * 15, screen.ropePosition);
        int x = x();
        game.hold(Game.RIGHT, 1);
        assertEquals("jumps off", 6, screen.playerState);
        game.tick(5);
        assertTrue(x() > x + 20);
    }

    /** Whether a popup of the type shows now. */
    private static boolean popup(int type)
    {
        for (int i = 0; i < 5; i++)
        {
            // Five popup slots are searched; a slot shows while its timer is above zero.
            if (screen.popupType[i] == type && screen.popupTimer[i] > 0)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void picksUpLifeAmmoAndTreasureFromTheMap()
    {
        game.enter(0);
        game.hold(Game.RIGHT, 10);
        assertEquals("an extra life", 4, screen.lives);
        assertEquals("the life tile turns to ground", 0, game.tile(4, 12));
        assertEquals("the message icon of a life shows over the player", 17, screen.messageIcon);
        assertTrue(screen.messageTimer > 0);

        // Column 8 of row 12 holds stones, and the extra pixel puts the player just inside that
        // tile.
        game.placePlayer(8 * 20 + 1, GROUND);
        game.tick(1);
        assertEquals("five stones", 5, screen.ammo);
        assertEquals(0, game.tile(8, 12));
        assertEquals(18, screen.messageIcon);

        int treasures = screen.treasures;
        // Standing on the ledge of row 10 puts the player at the treasure in column 11 of row 9,
        // which then becomes tile 23.
        game.placePlayer(11 * 20, 10 * 20 - 25);
        game.tick(1);
        assertEquals("a treasure", treasures + 1, screen.treasures);
        assertEquals(23, game.tile(11, 9));
        assertEquals(19, screen.messageIcon);
    }

    @Test
    public void pickupsStopAtTheirCaps()
    {
        game.enter(0);
        // With 8 stones the pickup of five is cut to 10, so the next pile at column 9 stays in the
        // map as tile 1.
        screen.ammo = 8;
        game.placePlayer(8 * 20 + 1, GROUND);
        game.tick(1);
        assertEquals("ammo is capped at ten", 10, screen.ammo);
        game.placePlayer(9 * 20 + 1, GROUND);
        game.tick(1);
        assertEquals("a full pouch leaves the stones in the ground", 1, game.tile(9, 12));
        // Six lives is the cap the test expects, and the life tile, 19, stays in the map.
        screen.lives = 6;
        game.placePlayer(4 * 20 - 5, GROUND);
        game.tick(1);
        assertEquals(6, screen.lives);
        assertEquals("six lives leave the life in the ground", 19, game.tile(4, 12));
    }

    /** Walks from the start of level 6 over its stones until the lever is in reach. */
    private static void walkToTheLever()
    {
        game.enter(6);
        game.press(Game.RIGHT);
        // Walks right for at most 20 ticks until x reaches 120, then lets one more tick run with
        // no key held.
        for (int i = 0; i < 20 && x() < 120; i++)
        {
            game.tick(1);
        }
        game.release(Game.RIGHT);
        game.tick(1);
    }

    @Test
    public void aimsChargesAndThrowsAStoneAtTheMarkedTarget()
    {
        walkToTheLever();
        assertEquals(5, screen.ammo);
        assertEquals("the cursor marks the lever", 8, screen.targetKind);
        assertEquals(0, screen.targetIndex);
        assertTrue("out of reach, so a stone is needed", screen.targetNeedsThrow);

        game.press(Game.FIRE);
        game.tick(4);
        // Four ticks of charging, 240 ms, must push the power above 1100.
        assertTrue("holding fire charges", screen.chargingThrow && screen.throwPower > 1100);
        game.release(Game.FIRE);
        game.tick(1);
        // The test expects this first stone of the game in slot 0.
        assertEquals("the stone flies", 1, screen.debrisType[0]);
        assertEquals("and uses a stone", 4, screen.ammo);
        // The stone is followed for up to ten ticks, until its slot is freed to type 0.
        for (int i = 0; i < 10 && screen.debrisType[0] != 0; i++)
        {
            game.tick(1);
        }
        assertEquals("it hit the lever", 0, screen.debrisType[0]);
        assertTrue("with a popup", popup(13));
        assertFalse("which opened the door", screen.doorClosed[0]);
    }

    @Test
    public void theCursorMarksOnlyTargetsAheadAndFarOnesNeedStones()
    {
        walkToTheLever();
        // A tick of left faces the player away from the lever, and the extra tick lets the target
        // be chosen again.
        game.hold(Game.LEFT, 1);
        game.tick(1);
        assertEquals("nothing behind the player is marked", -1, screen.targetKind);
        game.hold(Game.RIGHT, 1);
        game.tick(1);
        assertEquals(8, screen.targetKind);
        // With no stones, the lever, too far to reach by hand, stops being a target.
        screen.ammo = 0;
        game.tick(1);
        assertEquals("without stones a far lever is not marked", -1, screen.targetKind);
    }

    @Test
    public void aTargetIsInReachAtTheSameDistanceOnEitherSide()
    {
        game.enter(6);
        // The lever's centre: column 9 plus half a tile.
        int lever = 9 * 20 + 10;
        game.hold(Game.RIGHT, 1);
        game.tick(2);
        // x + 9 is the player's middle, so subtracting 9 puts it exactly 28 pixels left of the
        // lever; the tick of right before this faces the player that way.
        game.placePlayer(lever - 28 - 9, GROUND);
        game.tick(1);
        assertEquals(8, screen.targetKind);
        assertFalse("28 px to the left of the lever it is in reach", screen.targetNeedsThrow);
        game.hold(Game.LEFT, 1);
        game.tick(2);
        game.placePlayer(lever + 28 - 9, GROUND);
        game.tick(1);
        assertEquals(8, screen.targetKind);
        assertFalse("and 28 px to the right", screen.targetNeedsThrow);
    }

    @Test
    public void aStoneHitsAMosquitoOnlyWhereItIsDrawn()
    {
        game.enter(2);
        game.placePlayer(16 * 20, GROUND);
        game.tick(1);
        // Shifting by 9 turns the stored mosquito position into pixel coordinates.
        int x = screen.mosquitoX[0] >> 9;
        int y = screen.mosquitoY[0] >> 9;
        // y + 20 lies below the 17-pixel height, while x + 19 to x + 21 overlaps the right end of
        // the 22-pixel width.
        assertFalse("a stone passing under the 22x17 mosquito misses", screen.hitEnemies(x + 8, y + 20, 3, 3));
        assertEquals(1, screen.mosquitoHealth[0]);
        assertTrue("a stone at its right edge hits", screen.hitEnemies(x + 19, y + 8, 3, 3));
        assertEquals(0, screen.mosquitoHealth[0]);
    }

    @Test
    public void aStoneThatHitsAWallLeavesAPopupAndStops()
    {
        game.enter(0);
        // A stone of type 1 is spawned close to the left wall, and the test expects it gone within
        // four ticks.
        screen.spawnDebris(1, -600, 0, 40, 200);
        // The test takes the slot just before debrisSlot in a ring of eight: debrisSlot 3 gives
        // slot 2, and 0 wraps to 7.
        int slot = (screen.debrisSlot + 7) % 8;
        game.tick(4);
        assertEquals(0, screen.debrisType[slot]);
        assertTrue("the wall popup", popup(12));
    }

    @Test
    public void fireAtASignShowsItsText()
    {
        game.enter(0);
        // Ten pixels short of column 12 the sign is close enough to be marked.
        game.placePlayer(12 * 20 - 10, GROUND);
        game.tick(1);
        assertEquals("the sign is marked", 3, screen.targetKind);
        game.hold(Game.FIRE, 1);
        assertTrue(screen.speechActive);
        // The sign's text is entry 12 of /texts.txt, and the first line of speech must begin it.
        assertTrue(GameMIDlet.getText(12).startsWith(screen.speechLines[0]));
    }

    /**
     * Colours sampled from the images, used to tell which image a pixel came from.
     */
    private static final int NUMBERS = 0xfafafa;     // numbers.png: digits and icons
    private static final int TILES = 0x6e5032;       // tiles.png

    @Test
    public void theHudAndTheEffectsAreDrawn()
    {
        game.enter(2);
        game.tick(3);
        javax.microedition.lcdui.Image frame = game.paint();
        assertEquals("lives icon", NUMBERS, Game.rgb(frame, 10, 9));
        assertEquals("lives", NUMBERS, Game.rgb(frame, 22, 9));
        assertEquals("treasures icon, centred", NUMBERS, Game.rgb(frame, 112, 9));
        assertEquals("ammo icon, right-aligned", NUMBERS, Game.rgb(frame, 218, 9));
        // At full air this corner shows only tiles, because no meter is drawn there.
        assertEquals("no air meter at full air", TILES, Game.rgb(frame, 227, 260));
        boolean rope = false;
        for (int y = 100; y < 200 && !rope; y++)
        {
            for (int x = 90; x < 150 && !rope; x++)
            {
                int c = Game.rgb(frame, x, y);
                // The rope pixel is found by its colour pattern: no blue, and green twice the red.
                rope = (c & 0xff) == 0 && (c >> 8 & 0xff) == 2 * (c >> 16 & 0xff);
            }
        }
        assertTrue("the first rope is drawn", rope);

        // Half of the 30000 full air brings up the meter.
        screen.airSupply = 15000;
        screen.addPopup(13, 60, 60);
        frame = game.paint();
        assertEquals("the air meter", 0x5aa0dc, Game.rgb(frame, 227, 260));
        // Popups are placed in map coordinates, so the camera offset is subtracted to find the
        // popup on screen.
        assertEquals("the popup", 0xffdc78, Game.rgb(frame, 60 - screen.cameraX, 60 - screen.cameraY));
    }

    @Test
    public void bubblesRiseAndShowOnlyInWater()
    {
        game.enter(1);
        game.tick(2);
        screen.spawnParticle(200, 230);
        // The second bubble is spawned out of the water and must not be drawn.
        screen.spawnParticle(120, 100);
        game.tick(5);
        javax.microedition.lcdui.Image frame = game.paint();
        int bubbleX = -1;
        int bubbleY = -1;
        for (int y = 0; y < 266; y++)
        {
            for (int x = 0; x < 240; x++)
            {
                if (Game.rgb(frame, x, y) == 0xd0d0ff)
                {
                    // Only pixels of the bubble colour are checked, and none may appear above y
                    // 150.
                    assertTrue("no bubble is drawn out of the water", y > 150);
                    bubbleX = x;
                    bubbleY = y;
                }
            }
        }
        assertTrue("the bubble rose in the pool", bubbleY > 150 && bubbleY < 215);
        assertTrue("wobbling only a little sideways", Math.abs(bubbleX - 200) < 6);
    }

    @Test
    public void treasureTilesAnimateInACheckerboard()
    {
        game.enter(0);
        // Waits until the two neighbouring treasure tiles differ, for at most 30 ticks.
        for (int i = 0; i < 30 && game.tile(11, 9) == game.tile(12, 9); i++)
        {
            game.tick(1);
        }
        int left = game.tile(11, 9);
        int right = game.tile(12, 9);
        assertTrue(left != right && (left == 20 || left == 30) && (right == 20 || right == 30));
        // 14 ticks are 840 ms, past one 800 ms flip but short of a second.
        game.tick(14);
        assertEquals("each treasure flips after 800 ms", right, game.tile(11, 9));
        assertEquals(left, game.tile(12, 9));
    }
}
