import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs GameMIDlet on MicroEmulator's headless device the way the host does (startApp, pauseApp)
 * and drives its screen: keys as the canvas receives them, ticks of 60 ms as the game thread
 * runs them, and paints into an off-screen image.
 */
public class Game
{
    private static boolean deviceReady = false;

    public final GameMIDlet midlet;
    public final MIDletAccess access;
    public final GameScreen screen;

    private Game(GameMIDlet midlet, GameScreen screen)
    {
        this.midlet = midlet;
        this.access = MIDletBridge.getMIDletAccess(midlet);
        this.screen = screen;
    }

    private static synchronized void device()
    {
        if (!deviceReady)
        {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "240", "266", "HostMIDlet"});
            deviceReady = true;
        }
    }

    /**
     * Starts a new GameMIDlet. With running false the host pauses it at once, so that its game
     * thread no longer ticks and the test ticks the screen itself.
     */
    public static Game start(boolean running) throws Exception
    {
        device();
        GameState.pauseRequested = false;
        GameState.interrupted = false;
        // Each MIDlet gets a context of its own, so that ending an earlier one leaves it alone.
        MIDletBridge.setThreadMIDletContext(null);
        GameMIDlet midlet = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
        if (!running)
        {
            access.pauseApp();
        }
        return new Game(midlet, waitForScreen(midlet));
    }

    private static GameScreen waitForScreen(GameMIDlet midlet) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (current instanceof GameScreen)
            {
                return (GameScreen) current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("GameMIDlet did not show its screen");
    }

    /** Ends the MIDlet as the host does. */
    public void stop() throws Exception
    {
        this.access.destroyApp(true);
    }

    public static void clearSave() throws Exception
    {
        device();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
        {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    /** Writes the save record: level reached, total score, groups unlocked. */
    public static void writeSave(int level, int score, int groups) throws Exception
    {
        clearSave();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeInt(score);
        out.writeInt(groups);
        RecordStore store = RecordStore.openRecordStore("save", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    public static int[] readSave() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("save", false);
        java.io.DataInputStream in = new java.io.DataInputStream(
            new java.io.ByteArrayInputStream(store.getRecord(1)));
        int[] save = {in.readInt(), in.readInt(), in.readInt()};
        store.closeRecordStore();
        return save;
    }

    /** The displayable MicroEmulator shows for the MIDlet, once it shows one of the given class. */
    public Displayable shown(Class kind) throws Exception
    {
        for (int i = 0; i < 250; i++)
        {
            Displayable current = Display.getDisplay(this.midlet).getCurrent();
            if (kind.isInstance(current))
            {
                return current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + kind.getName() + " shown");
    }

    /** Whether the MIDlet called notifyDestroyed, waiting a little for its thread to see it. */
    public boolean ended() throws Exception
    {
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int i = 0; i < 50 && !destroyed.getBoolean(this.midlet); i++)
        {
            Thread.sleep(20);
        }
        return destroyed.getBoolean(this.midlet);
    }

    /** The colour of one pixel of a painted frame. */
    public static int rgb(Image image, int x, int y)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /** The tile at a column and row of the loaded map. */
    public int tile(int column, int row)
    {
        return this.screen.tileMap[row * this.screen.mapWidth + column];
    }

    /** Paints the screen into an off-screen image, as the display does each frame. */
    public Image paint()
    {
        Image image = Image.createImage(240, 266);
        this.screen.paintScreen(image.getGraphics());
        return image;
    }

    public void tick(int count)
    {
        for (int i = 0; i < count; i++)
        {
            this.screen.tick(60, 0);
        }
    }

    /** Runs the loading screen, painting it as the display would, until play starts. */
    public void finishLoading()
    {
        for (int i = 0; i < 100 && this.screen.scene == 1; i++)
        {
            this.paint();
            this.screen.tick(300, 0);
        }
    }

    /**
     * Starts a new game (three lives, no stones, no score) at a level, through the loading
     * screen: startGroup resets the game and the level it loads is then chosen.
     */
    public void enter(int level)
    {
        this.releaseKeys();
        this.screen.startGroup(0);
        this.screen.selectedLevel = level;
        this.screen.startLoading(2);
        this.finishLoading();
    }

    public void press(int keyCode)
    {
        this.screen.keyPressed(keyCode);
    }

    public void release(int keyCode)
    {
        this.screen.keyReleased(keyCode);
    }

    /** Lets go of every key the game reads. */
    public void releaseKeys()
    {
        for (int key = Canvas.KEY_NUM1; key <= Canvas.KEY_NUM9; key++)
        {
            this.release(key);
        }
    }

    /** Holds a key for a number of ticks, then lets it go. */
    public void hold(int keyCode, int ticks)
    {
        this.press(keyCode);
        this.tick(ticks);
        this.release(keyCode);
    }

    /** Puts the player's box at a pixel position, standing on whatever is below. */
    public void placePlayer(int x, int y)
    {
        this.screen.setPlayerX(x << 7);
        this.screen.setPlayerY(y << 7);
    }

    public static final int UP = Canvas.KEY_NUM2;
    public static final int DOWN = Canvas.KEY_NUM8;
    public static final int LEFT = Canvas.KEY_NUM4;
    public static final int RIGHT = Canvas.KEY_NUM6;
    public static final int FIRE = Canvas.KEY_NUM5;
}
