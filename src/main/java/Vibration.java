/*
 * Wraps Display.vibrate behind the vibrationEnabled switch. A call made before setDisplay, or any
 * exception from vibrate, is silently ignored.
 */
import javax.microedition.lcdui.Display;

public final class Vibration
{
    private static Display display;
    public static boolean vibrationEnabled = true;

    public static final void setDisplay (Display disp)
    {
        display = disp;
    }

    public static final void vibrate (int durationMs)
    {
        if (!vibrationEnabled) {
            return;
        }
        try {
            display.vibrate (durationMs);
        }
        catch (Exception e) {
            return;
        }
    }
}
