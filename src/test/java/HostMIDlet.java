import javax.microedition.midlet.MIDlet;

/** The MIDlet MicroEmulator starts first, so that its device is set up for the tests. */
public class HostMIDlet extends MIDlet
{
    protected void startApp() {}

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}
}
