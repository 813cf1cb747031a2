import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// The player's hands: keys sent through MicroEmulator to the game's canvas, and waits
// for what the game shows. Loaded beside the game's classes by InGame.
public class Play
{
    public static final int FIRE = 53;
    public static final int LEFT = 52;
    public static final int RIGHT = 54;
    public static final int UP = 50;
    public static final int DOWN = 56;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public interface Condition
    {
        boolean met();
    }

    public static void press (int key)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed (key);
        sleep (100);
        display.keyReleased (key);
        sleep (150);
    }

    public static void sleep (long ms)
    {
        try {
            Thread.sleep (ms);
        }
        catch (InterruptedException e) {
            throw new RuntimeException (e);
        }
    }

    public static boolean waitFor (Condition c, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep (20);
        }
        return true;
    }

    // Waits until the game runs the scene n of the script
    public static boolean scene (final int n, long ms)
    {
        return waitFor (new Condition() {
            public boolean met()
            {
                return SpriteSequences.frameIds != null && SpriteSequences.currentSequence == n;
            }
        }, ms);
    }
}
