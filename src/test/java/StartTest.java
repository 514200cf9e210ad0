/*
 * Each test sets up or clears the stored save, starts a Game, and then drives it through the
 * loading screen, the level menu and play. It checks the GameScreen fields and the stored record
 * as it goes. With start(false) the tests advance the game by hand through tick and finishLoading.
 * With start(true) the game moves on by itself, which is why the pause test waits with sleeps for
 * the scene to change. The saved record holds three values in the order level, total score,
 * unlocked groups, which is the order writeSave takes and readSave returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** Starting the game, the level menu, the saved progress and the pause, as the host runs them. */
public class StartTest
{
    /**
     * Every test stores the game it starts here, so stop() can end it even when an assertion fails
     * partway through.
     */
    private Game game;

    @After
    public void stop() throws Exception
    {
        // The null check covers a test that fails before Game.start has returned.
        if (this.game != null)
        {
            this.game.stop();
        }
    }

    @Test
    public void withoutASaveTheLoadingScreenLeadsToLevelZero() throws Exception
    {
        Game.clearSave();
        this.game = Game.start(false);
        GameScreen screen = this.game.screen;
        // Without a save, the loading screen (scene 1) is set to lead straight into play (scene 2)
        // rather than into the level menu.
        assertEquals(1, screen.scene);
        assertEquals(2, screen.nextScene);

        Image first = this.game.paint();
        assertEquals("map", 0x3c6e3c, Game.rgb(first, 5, 150));
        assertEquals("arrow at the first group", 0xc81e1e, Game.rgb(first, 70, 200));
        // The starting step is kept so the loop can be shown to have advanced it. The bar colour
        // is then sampled three fifths along, at 55 + 130 * 3 / 5 = 133, which must be filled once
        // the step reaches 4.
        int step = screen.loadingStep;
        while (screen.loadingStep < 4)
        {
            screen.tick(300, 0);
        }
        assertTrue(screen.loadingStep > step);
        assertEquals("the bar fills with the steps", 0xdcb428, Game.rgb(this.game.paint(), 55 + 130 * 3 / 5, 30));

        this.game.finishLoading();
        assertEquals(2, screen.scene);
        assertEquals(0, screen.currentLevel);
        assertEquals(3, screen.lives);
    }

    @Test
    public void aSaveWithGroupsUnlockedStartsOnTheLevelMenu() throws Exception
    {
        // The stored level, score and group count are read into the screen at start, before
        // loading has finished.
        Game.writeSave(6, 1234, 3);
        this.game = Game.start(false);
        GameScreen screen = this.game.screen;
        assertEquals(6, screen.savedLevel);
        assertEquals(1234, screen.totalScore);
        assertEquals(3, screen.unlockedGroups);

        this.game.finishLoading();
        // With groups unlocked, loading ends on scene 3, the menu List with one entry per unlocked
        // group; entries 0 and 2 are checked against texts 20 and 22.
        assertEquals(3, screen.scene);
        List menu = (List) this.game.shown(List.class);
        assertEquals(GameMIDlet.getText(29), menu.getTitle());
        assertEquals(3, menu.size());
        assertEquals(GameMIDlet.getText(20), menu.getString(0));
        assertEquals(GameMIDlet.getText(22), menu.getString(2));
    }

    @Test
    public void choosingAGroupStartsItsFirstLevel() throws Exception
    {
        Game.writeSave(15, 0, 6);
        this.game = Game.start(false);
        GameScreen screen = this.game.screen;
        // These are the first level of each group, indexed by menu position; for example, choosing
        // group 3 must start level 10.
        int[] first = {0, 3, 6, 10, 12, 15};
        for (int group = 0; group < 6; group++)
        {
            this.game.finishLoading();
            List menu = (List) this.game.shown(List.class);
            assertEquals(6, menu.size());
            menu.setSelectedIndex(group, true);
            // Sending SELECT_COMMAND with the menu as source acts as the host's select; the screen
            // must switch to loading and be shown again before finishLoading.
            screen.commandAction(List.SELECT_COMMAND, menu);
            assertEquals("the loading screen", 1, screen.scene);
            this.game.shown(GameScreen.class);
            this.game.finishLoading();
            assertEquals(first[group], screen.currentLevel);
            assertEquals(2, screen.scene);
            // This rearms the loading screen toward scene 3, so that the next pass's finishLoading
            // lands on the menu again.
            screen.startLoading(3);
        }
    }

    @Test
    public void backOnTheMenuEndsTheMIDlet() throws Exception
    {
        Game.writeSave(3, 0, 2);
        this.game = Game.start(true);
        List menu = (List) this.game.shown(List.class);
        // Back on the menu ends the MIDlet rather than going to another screen.
        this.game.screen.commandAction(this.game.screen.backCommand, menu);
        assertTrue(this.game.ended());
    }

    @Test
    public void theLevelExitSavesTheProgress() throws Exception
    {
        Game.clearSave();
        this.game = Game.start(false);
        GameScreen screen = this.game.screen;
        this.game.enter(2);
        screen.totalScore = 500;
        // Column 21 and row 10, at 20 pixels per tile, put the player on level 2's exit.
        this.game.placePlayer(21 * 20, 10 * 20);
        this.game.tick(60);

        assertEquals(3, screen.resultKind);
        // The bonus is (treasures + 1) * (300 - whole seconds); for example, no treasures at 12000
        // ms gives 288. The save becomes level 3, where the second group starts, with two groups
        // unlocked.
        int bonus = (screen.treasures + 1) * (300 - screen.levelTimer / 1000);
        assertArrayEquals(new int[] {3, 500 + bonus, 2}, Game.readSave());

        // The progress is read back at the next start.
        this.game.stop();
        this.game = Game.start(false);
        assertEquals(3, this.game.screen.savedLevel);
        assertEquals(500 + bonus, this.game.screen.totalScore);
        assertEquals(2, this.game.screen.unlockedGroups);
    }

    @Test
    public void aSaveWithANegativeValueIsReplacedByDefaults() throws Exception
    {
        // A single negative value makes the whole save be discarded; the defaults 0, 0, 1 are
        // loaded and also written back, and play starts at level 0.
        Game.writeSave(4, 700, -2);
        this.game = Game.start(false);
        GameScreen screen = this.game.screen;
        assertFalse(screen.hasSavedGame);
        assertEquals(0, screen.savedLevel);
        assertEquals(0, screen.totalScore);
        assertEquals(1, screen.unlockedGroups);
        assertArrayEquals(new int[] {0, 0, 1}, Game.readSave());
        this.game.finishLoading();
        assertEquals(0, screen.currentLevel);
    }

    @Test
    public void hidingTheCanvasPausesPlayUntilAKeyIsPressed() throws Exception
    {
        Game.clearSave();
        this.game = Game.start(true);
        GameScreen screen = this.game.screen;
        // This polls every 50 ms, for at most 10 s, until the game thread has left loading for
        // play.
        for (int i = 0; i < 200 && screen.scene != 2; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(2, screen.scene);
        Display display = Display.getDisplay(this.game.midlet);
        // Showing another displayable hides the canvas. The first 200 ms let the switch take
        // effect, and the timer is then sampled across a further 400 ms.
        display.setCurrent(new Form("call"));
        this.game.shown(Form.class);
        Thread.sleep(200);
        int time = screen.levelTimer;
        Thread.sleep(400);
        assertEquals("nothing moves while hidden", time, screen.levelTimer);

        display.setCurrent(screen);
        this.game.shown(GameScreen.class);
        Thread.sleep(400);
        assertEquals("still paused when shown again", time, screen.levelTimer);

        // Only a key press resumes play; showing the canvas again does not.
        this.game.press(Game.RIGHT);
        Thread.sleep(400);
        assertTrue("a key continues the game", screen.levelTimer > time);
    }
}
