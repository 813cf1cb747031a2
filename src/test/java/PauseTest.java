/*
 * Starts a career's first race, pauses it with the right soft key, resumes it through a countdown,
 * then pauses again and quits to the league board. PAUSED and runningRace are the two waits the
 * test alternates between.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class PauseTest
{
    // the pause menu runs inside the race
    private static final Play.Condition PAUSED = new Play.Condition() {
        public boolean met()
        {
            // The pause menu is open once exitPending is set and scene 18 runs.
            return SceneRenderer.exitPending && SpriteSequences.currentSequence == 18;
        }
    };

    private static void runningRace()
    {
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                // Each poll also drives the game: a pause with no timer is skipped with the right
                // soft key, any race state below 5 gets fire, and the wait ends at state 5 or more
                // with nothing paused.
                if (MainMenu.paused && !GameScene.timerActive) {
                    Play.press (Play.SOFT_RIGHT);
                }
                else if (MainMenu.currentState < 5) {
                    Play.press (Play.FIRE);
                }
                return MainMenu.currentState >= 5 && !MainMenu.paused;
            }
        }, 30000));
    }

    @Test
    public void theRightSoftKeyPausesAndTheMenuResumesOrQuits()
    {
        Play.enterLeague (0);
        runningRace();
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.waitFor (PAUSED, 5000));
        assertEquals (6, SpriteSequences.getFrameCount());
        // resume: the race goes on after a countdown
        Play.press (Play.FIRE);
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                // After resume, paused stays true with the timer on: the countdown before the race
                // goes on.
                return !SceneRenderer.exitPending && GameScene.timerActive && MainMenu.paused;
            }
        }, 5000));
        runningRace();
        assertTrue (!GameScene.levelComplete);
        // quit the race: back to the board
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.waitFor (PAUSED, 5000));
        // Three presses of down from the first entry reach Quit the race.
        Play.press (Play.DOWN);
        Play.press (Play.DOWN);
        Play.press (Play.DOWN);
        assertEquals ("Quit the race", SpriteSequences.getLabel (SpriteSequences.getCurrentIndex()));
        Play.press (Play.FIRE);
        Play.must (Play.scene (7, 10000));
        // Quitting marks the race complete and returns to scene 7.
        assertTrue (GameScene.levelComplete);
    }
}
