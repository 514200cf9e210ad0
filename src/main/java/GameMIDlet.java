/*
 * Runs the game as a MIDlet: the first startApp builds and shows the GameScreen, starts its game
 * thread and starts a second thread that watches for the end of the game. Later startApp and
 * pauseApp calls only continue or pause that screen. The watcher polls the screen and, once the
 * screen asks to exit and is no longer active, destroys the MIDlet itself.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the game screen, shows it and runs the game until the player leaves
 * from the level menu or completes the game.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
    private static String[] texts;

    private GameScreen screen;
    /**
     * Set by destroyApp on the host's thread and read by the watcher loop in run, hence volatile.
     */
    private volatile boolean destroyed = false;

    /** The game's text number index, read from line index of /texts.txt. */
    public static String getText(int index)
    {
        // The file is read once, on first use, and the lines are kept for later calls.
        if (texts == null)
        {
            texts = readTexts();
        }
        // An index outside the lines read gives an empty string rather than an exception.
        return index >= 0 && index < texts.length ? texts[index] : "";
    }

    private static String[] readTexts()
    {
        Vector lines = new Vector();
        try
        {
            InputStream in = GameMIDlet.class.getResourceAsStream("/texts.txt");
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); c != -1; c = reader.read())
            {
                if (c == '\n')
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r')
                {
                    line.append((char) c);
                }
            }
            reader.close();
        }
        catch (Exception e) {}
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    protected void startApp()
    {
        // Every startApp after the first reaches this branch; update clears the interruption flags
        // so the game thread ticks again.
        if (this.screen != null)
        {
            this.screen.update();
            return;
        }
        try
        {
            this.screen = new GameScreen();
            this.screen.init(this);
            Display.getDisplay(this).setCurrent(this.screen);
            this.screen.resume();
            new Thread(this).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.notifyDestroyed();
        }
    }

    protected void pauseApp()
    {
        if (this.screen != null)
        {
            this.screen.pause();
        }
    }

    protected synchronized void destroyApp(boolean unconditional)
    {
        // The screen is stopped at most once, whichever of the host or the watcher calls this
        // first.
        if (!this.destroyed && this.screen != null)
        {
            this.screen.stop();
        }
        this.destroyed = true;
    }

    /** Ends the MIDlet once the game asks to exit and is no longer active. */
    public void run()
    {
        while (!this.destroyed)
        {
            if (this.screen.getExitRequested() && !this.screen.getActive())
            {
                // notifyDestroyed does not call destroyApp, so the watcher stops the screen before
                // it.
                this.destroyApp(true);
                this.notifyDestroyed();
                return;
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
