import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's numbered sounds, /soundN.wav, one at a time through javax.microedition.media.
 * A sound played with a volume is music and loops until stop or the next sound; one played
 * without a volume is a jingle and plays once. A phone or host without audio stays silent.
 */
public class SoundManager
{
    private static Player player;

    public static void play(int sound)
    {
        start(sound, -1, 1);
    }

    public static void play(int sound, int volume)
    {
        start(sound, volume, -1);
    }

    public static void playAt(int sound, int volume)
    {
        play(sound, volume);
    }

    public static synchronized void stop()
    {
        if (player != null)
        {
            try
            {
                player.stop();
            }
            catch (Exception e) {}
            player.close();
            player = null;
        }
    }

    private static synchronized void start(int sound, int volume, int loops)
    {
        stop();
        try
        {
            InputStream in = SoundManager.class.getResourceAsStream("/sound" + sound + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null && volume >= 0)
            {
                control.setLevel(volume);
            }
            player.start();
        }
        catch (Exception e)
        {
            stop();
        }
    }
}
