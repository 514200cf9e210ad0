/*
 * Loads every level of the real pack through Game.enter, the same loading screen the game uses,
 * and compares each with the table PACK. For each level it checks the scene, the level number, the
 * map size, one start point and its position, one exit and its target, and the count of every
 * record type. It then ticks until the player has landed and checks that the player stands on the
 * start column. Summing the counts over all levels makes sure every record type from 3 to 16
 * occurs somewhere in the pack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every level of /level0.bin loads through the loading screen, as the game loads it. */
public class LevelPackTest
{
    private static Game game;

    // Per level: start column and row, the exit's next level, then the counts of record types
    // 3 (signs), 4 (mosquitoes), 5 (ropes), 6 (platforms), 7 (doors), 8 (levers), 9 (zones),
    // 10 (crocodiles), 11 (natives), 12 (spear natives), 13 (fish), 14 (monkeys), 15 (path
    // objects) and 16 (mega monkeys).
    private static final int[][] PACK = {
        {2, 11, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 7, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0},
        {2, 11, 3, 1, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 11, 4, 2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0},
        {2, 11, 5, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0},
        {2, 11, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0},
        {2, 11, 7, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 11, 8, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 11, 9, 0, 0, 0, 1, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0},
        {2, 11, 10, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0},
        {2, 11, 11, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 1, 0, 0, 0},
        {2, 11, 12, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0},
        {2, 11, 13, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0},
        {2, 11, 14, 0, 1, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0},
        {2, 11, 15, 0, 0, 0, 0, 0, 0, 1, 2, 1, 0, 0, 0, 1, 0},
        {2, 11, 15, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
    };

    @BeforeClass
    public static void start() throws Exception
    {
        Game.clearSave();
        game = Game.start(false);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        game.stop();
    }

    private static int[] counts(GameScreen s)
    {
        // The order follows the columns of PACK from type 3 to type 16, so counts[i] belongs to
        // type i + 3.
        return new int[] {s.signCount, s.mosquitoCount, s.ropeCount, s.platformCount, s.doorCount,
            s.leverCount, s.zoneCount, s.crocodileCount, s.nativeCount, s.spearNativeCount, s.fishCount,
            s.monkeyCount, s.boulderCount, s.megaMonkeyCount};
    }

    @Test
    public void everyLevelLoadsWithItsStartExitAndObjects() throws Exception
    {
        GameScreen screen = game.screen;
        // One running total per record type, for the check after the loop.
        int[] seen = new int[14];
        for (int level = 0; level < PACK.length; level++)
        {
            game.enter(level);
            String name = "level " + level;
            // finishLoading runs until the scene leaves 1, the loading screen, and play is
            // expected in scene 2.
            assertEquals(name, 2, screen.scene);
            assertEquals(name, level, screen.currentLevel);
            assertTrue(name + " is at least 13x14", screen.mapWidth >= 13 && screen.mapHeight >= 14);
            assertEquals(name, 1, screen.startPointCount);
            assertEquals(name, PACK[level][0] * 20, screen.startPointX[0]);
            assertEquals(name, PACK[level][1] * 20, screen.startPointY[0]);
            assertEquals(name, 1, screen.exitCount);
            assertEquals(name, PACK[level][2], screen.exitTarget[0]);
            int[] counts = counts(screen);
            for (int type = 0; type < counts.length; type++)
            {
                // Record type t sits at PACK column t, since the first three columns hold the
                // start and the exit.
                assertEquals(name + " type " + (type + 3), PACK[level][type + 3], counts[type]);
                seen[type] += counts[type];
            }
            // The player starts in the air above the start tile and lands on the ground.
            game.tick(20);
            game.paint();
            assertEquals(name + " player stands", 0, screen.playerState);
            // Landing straight down, the player's x still equals the start column times 20.
            assertEquals(name, PACK[level][0] * 20, screen.playerX);
        }
        for (int type = 0; type < seen.length; type++)
        {
            assertTrue("record type " + (type + 3) + " is in the pack", seen[type] > 0);
        }
    }
}
