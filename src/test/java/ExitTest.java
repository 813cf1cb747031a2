/*
 * Checks that Exit on the main menu asks first, that answering no returns to the menu with the
 * game thread still running, and that answering yes ends the MIDlet and its thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class ExitTest
{
    private static boolean gameThreadAlive()
    {
        // A thread counts as the game's if any frame of its stack is MainCanvas.run, so the check
        // stays true while run is inside deeper calls.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals ("MainCanvas") && stack[i].getMethodName().equals ("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theGameAsksThenEnds()
    {
        Play.toMainMenu();
        // From the first item, four presses of down reach Exit, as the label check below confirms.
        for (int i = 0; i < 4; i++) {
            Play.press (Play.DOWN);
        }
        assertEquals ("Exit", SpriteSequences.getLabel (SpriteSequences.getCurrentIndex()));
        Play.press (Play.FIRE);
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return SceneRenderer.confirmingExit;
            }
        }, 5000));
        // no: back to the menu
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return !SceneRenderer.confirmingExit;
            }
        }, 5000));
        assertFalse (SceneRenderer.exitRequested);
        assertTrue (gameThreadAlive());
        // yes: the MIDlet ends
        Play.press (Play.FIRE);
        // Yes takes fire and then, half a second later, the left soft key; the test then waits up
        // to five seconds for the game thread to end.
        Play.sleep (500);
        Play.press (Play.SOFT_LEFT);
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return !gameThreadAlive();
            }
        }, 5000));
        assertTrue (SceneRenderer.exitRequested);
    }
}
