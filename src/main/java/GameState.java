/**
 * Flags shared between the canvas and its game thread. hideNotify sets both when the canvas is
 * hidden during play: the game thread pauses on pauseRequested, and the game stays interrupted
 * until a key press or the MIDlet's next startApp continues it.
 */
public class GameState
{
    public static boolean pauseRequested = false;
    public static boolean interrupted = false;
}
