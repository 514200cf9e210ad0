/*
 * Turns the canvas into a game loop: resume starts a thread that, about once per FRAME_MS, ticks
 * the subclass with the milliseconds elapsed and then repaints it. Subclasses supply tick,
 * paintScreen and the two-argument key handlers, which receive each raw key code with its game
 * action. The loop skips ticking while paused is set or GameState.pauseRequested is raised, and it
 * ends once stop clears the thread reference it compares against.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that GameScreen draws on, with the game thread that drives it: while the
 * game is not paused the thread calls tick with the milliseconds since the last frame, and it
 * repaints about every 60 ms.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener, Runnable
{
    private static final int FRAME_MS = 60;

    /**
     * The loop in run keeps going only while this field is its own thread, so clearing it ends the
     * loop at its next check, and a later resume starts a fresh thread.
     */
    private Thread thread;
    private boolean paused = false;

    public abstract void tick(int delta, int z);

    public abstract void paintScreen(Graphics graphics);

    public abstract void keyPressed(int keyCode, int gameAction);

    public abstract void keyReleased(int keyCode, int gameAction);

    public void init(Object owner) throws Exception
    {
        this.setFullScreenMode(true);
    }

    /** Starts the game thread, or lets it tick again. */
    public synchronized void resume()
    {
        this.paused = false;
        if (this.thread == null)
        {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public synchronized void pause()
    {
        this.paused = true;
    }

    /** Continues the game where it stopped. */
    public synchronized void update()
    {
        GameState.pauseRequested = false;
        GameState.interrupted = false;
        this.paused = false;
    }

    public synchronized void stop()
    {
        this.thread = null;
    }

    public synchronized boolean isPaused()
    {
        return this.paused || GameState.pauseRequested;
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }

    protected void paint(Graphics g)
    {
        this.paintScreen(g);
    }

    protected void keyPressed(int keyCode)
    {
        // A key pressed after an interruption only continues the game.
        if (GameState.interrupted)
        {
            this.update();
            return;
        }
        this.keyPressed(keyCode, this.gameAction(keyCode));
    }

    protected void keyReleased(int keyCode)
    {
        this.keyReleased(keyCode, this.gameAction(keyCode));
    }

    /**
     * getGameAction throws for a key code that has no game action, and that case is passed on as
     * 0.
     */
    private int gameAction(int keyCode)
    {
        try
        {
            return this.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while (this.thread == Thread.currentThread())
        {
            long now = System.currentTimeMillis();
            boolean ticked = false;
            synchronized (this)
            {
                // A pause asked for from outside is taken over here under the lock, so it holds
                // until update or resume clears paused.
                if (GameState.pauseRequested)
                {
                    GameState.pauseRequested = false;
                    this.paused = true;
                }
                if (!this.paused)
                {
                    this.tick((int) (now - last), 0);
                    ticked = true;
                }
            }
            // Moving last on even while paused keeps the first tick after a pause from receiving
            // the whole paused time as its delta.
            last = now;
            if (ticked)
            {
                this.repaint();
                this.serviceRepaints();
            }
            // Time spent ticking and painting comes off the frame: a 20 ms frame sleeps 40 ms, and
            // a 58 ms frame would sleep 2 ms but gets the 5 ms floor.
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
