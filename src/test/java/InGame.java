import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

// Runs a test class inside the game: starts PMMIDlet in MicroEmulator's Headless mode in this
// JVM (one game a JVM) and loads the test class through the MIDlet's class loader, so that the
// test sees the very classes the game runs, and their resources.
public class InGame extends BlockJUnit4ClassRunner
{
    /**
     * Loaded from this JVM's class path, not the MIDlet's loader, so JUnit and this runner see the
     * same annotation and assertion classes as the test.
     */
    private static final String[] SHARED = { "InGame", "org.junit.Test", "org.junit.runner.RunWith", "org.junit.Assert",
        "org.junit.BeforeClass", "org.microemu.MIDletBridge", "org.microemu.MIDletAccess", "org.microemu.DisplayAccess" };

    public InGame (Class<?> test) throws InitializationError
    {
        super (load (test));
    }

    private static Class<?> load (Class<?> test) throws InitializationError
    {
        try {
            // On its own thread, as Headless.main runs the emulator and need not return.
            new Thread() {
                public void run()
                {
                    Headless.main (new String[] { "PMMIDlet" });
                }
            }.start();
            long end = System.currentTimeMillis() + 30000;
            // Waits for PMMIDlet itself, not just any MIDlet, for up to 30 s.
            while (MIDletBridge.getCurrentMIDlet() == null
                   || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals ("PMMIDlet")) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException ("PMMIDlet did not start");
                }
                Thread.sleep (50);
            }
            // The game's own loader, so the statics a test reads are those the running game
            // writes.
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // Lets that loader find the test classes too.
            loader.addURL (test.getProtectionDomain().getCodeSource().getLocation());
            // what the tests share with JUnit and the emulator comes from this JVM's class path
            for (int i = 0; i < SHARED.length; i++) {
                loader.disableClassPreporcessing (SHARED[i]);
            }
            // Loaded this way, the test class links to the game's classes rather than to a second
            // copy.
            return loader.loadClass (test.getName());
        }
        catch (Exception e) {
            throw new InitializationError (e);
        }
    }
}
