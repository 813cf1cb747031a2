// True while MainCanvas.paint copies Graphics.surface to the screen.
public final class Busy
{
    /**
     * Volatile because Graphics.beginFrame spins on it from the game thread while paint changes it
     * on another.
     */
    public static volatile boolean active = false;
}
