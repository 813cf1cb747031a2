/**
 * Runs the per-frame sequence: sound update, soft keys, frame drawing, then pacing. Also offers a
 * sleep that ignores interruption and a helper that runs the garbage collector.
 */
public final class Timing {
    public static boolean enabled = false;
    public static long lastFrameTime = 0L;
    public static long now = 0L;

    public static final void tick() {
        SoundManager.update();
        SoftKeys.drawSoftKeys();
        Graphics.updateFrame();
        MainMenu.finishDrawing();
        Graphics.endFrame();
        limitFrameRate();
    }

    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Returns as soon as free memory reads below its pre-collection value, or after ten yields.
     */
    public static final void collectGarbage() {
        long initialMem = Runtime.getRuntime().freeMemory();
        System.gc();

        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < initialMem) {
                return;
            }
        }
    }

    /**
     * Pads each frame to at least 40 ms by PausableClock: 15 ms elapsed gives a 25 ms sleep.
     */
    public static final void limitFrameRate() {
        now = PausableClock.now();
        if (now - lastFrameTime < 40L) {
            sleep(40L - (now - lastFrameTime));
        }

        lastFrameTime = PausableClock.now();
    }
}
