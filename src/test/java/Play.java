import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// The player's hands: keys sent through MicroEmulator to the game's canvas, and waits
// for what the game shows. Loaded beside the game's classes by InGame.
public class Play
{
    /**
     * Canvas key codes: keypad 5, 4, 6, 2 and 8, and the soft keys at -6 and -7.
     */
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

    // A press held until the game has seen it in a frame, then let go until it has seen that too
    public static void press (int key)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The bit of MainCanvas.keysPressed for each key; any other code gets the right soft key's
        // bit.
        final int mask = key == FIRE ? 0x1 : key == LEFT ? 0x8 : key == RIGHT ? 0x10 : key == UP ? 0x20
                         : key == DOWN ? 0x40 : key == SOFT_LEFT ? 0x800 : 0x1000;
        display.keyPressed (key);
        // Held until a frame latches it, so the press is seen whatever the frame rate. The waits'
        // results are not checked: after 3 s the press goes on.
        waitFor (new Condition() {
            public boolean met()
            {
                return (MainCanvas.keysPressed & mask) != 0;
            }
        }, 3000);
        display.keyReleased (key);
        // Released until the game sees that too, so a second press of the same key is a new press
        // to Graphics.keyPressed.
        waitFor (new Condition() {
            public boolean met()
            {
                return (MainCanvas.keysPressed & mask) == 0;
            }
        }, 3000);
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
        // Checked every 20 ms; returns false once ms have passed without the condition being met.
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep (20);
        }
        return true;
    }

    public static final Condition SETTLED = new Condition() {
        public boolean met()
        {
            return MainMenu.isSettled();
        }
    };

    // Starts as a new player does: English, sound on, the title settled
    public static void toMainMenu()
    {
        // The game's start gets 20 s.
        must (scene (0, 20000));
        press (FIRE);
        must (scene (1, 10000));
        press (FIRE);
        must (scene (2, 5000) && waitFor (SETTLED, 5000));
    }

    // A new career with the sheep `sheep`, on the league board
    public static void newCareer (int sheep)
    {
        toMainMenu();
        press (FIRE);
        must (scene (6, 5000));
        // the next sheep comes once the last one has swung out
        while (MainMenu.currentIndex != sheep) {
            press (RIGHT);
            must (waitFor (new Condition() {
                public boolean met()
                {
                    return MainMenu.currentIndex == MainMenu.targetIndex && MainMenu.swayAngle == 0;
                }
            }, 5000));
        }
        press (FIRE);
        must (scene (7, 5000));
    }

    // A new career with the sheep `sheep`, entering league 9: its first race starts
    public static void enterLeague (int sheep)
    {
        newCareer (sheep);
        press (FIRE);
        must (scene (12, 5000));
        press (FIRE);
    }

    // Plays the race that runs now to its end, as a careful player does: skips the mode's
    // introduction, runs at GO, jumps the hurdles, brakes half-way down the run-out
    public static void race()
    {
        must (waitFor (new Condition() {
            public boolean met()
            {
                // The race is set up once courseLength is positive and laneX exists.
                return MainMenu.courseLength > 0 && GameScene.laneX != null;
            }
        }, 10000));
        // One 90 s budget covers both the wait and the race.
        long end = System.currentTimeMillis() + 90000;
        while (GameScene.levelComplete) {
            // the race before this one is over until startLevel has set this one up
            must (System.currentTimeMillis() < end);
            if (MainMenu.paused) {
                press (SOFT_RIGHT);
            }
            sleep (20);
        }
        // laneX falls as the sheep runs, so hurdles are met from the last entry down; fire comes
        // within 3 m before each.
        int hurdle = GameScene.checkpoints.length - 1;
        boolean running = false;
        while (!GameScene.levelComplete) {
            must (System.currentTimeMillis() < end);
            int state = MainMenu.currentState;
            if (MainMenu.paused && !GameScene.timerActive) {
                // a mode's introduction: the right soft key skips it
                press (SOFT_RIGHT);
            }
            else if (state <= 4 || state == 8 || (state == 7 && GameScene.laneStates[0] == 3)) {
                press (FIRE);
            }
            else if (state >= 6 && !running) {
                press (FIRE);
                running = true;
            }
            else if (running && hurdle >= 0 && GameScene.laneStates[0] == 1
                     && GameScene.laneX[0] < GameScene.checkpoints[hurdle] + FixedPoint.toFixed (3)) {
                press (FIRE);
                hurdle--;
            }
            else if (running && GameScene.laneStates[0] == 1 && hurdle < 0
                     && GameScene.laneX[0] < MainMenu.startOffset / 2) {
                press (FIRE);
            }
            sleep (20);
        }
    }

    public static void must (boolean ok)
    {
        if (!ok) {
            // Names where the game stopped when a wait fails.
            throw new AssertionError ("the game did not get there: scene " + SpriteSequences.currentSequence
                                      + ", race state " + MainMenu.currentState);
        }
    }

    // Waits until the game runs the scene n of the script
    public static boolean scene (final int n, long ms)
    {
        return waitFor (new Condition() {
            public boolean met()
            {
                // frameIds is null until the script is loaded; before then no scene counts.
                return SpriteSequences.frameIds != null && SpriteSequences.currentSequence == n;
            }
        }, ms);
    }
}
