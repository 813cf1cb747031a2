/*
 * Calls pauseApp on the running MIDlet, checks that the pause sign is drawn on the surface, then
 * checks that a press and release of fire shorter than a frame resumes the game on the main menu
 * with its clock running again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

@RunWith(InGame.class)
public class InterruptionTest
{
    @Test
    public void pauseAppShowsThePauseScreenAndATapOfFireResumes()
    {
        Play.toMainMenu();
        MIDletBridge.getMIDletAccess().pauseApp();
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                // The surface is sampled only once Timing.enabled is set and needsRedraw is false.
                return Timing.enabled && !MainMenu.needsRedraw;
            }
        }, 5000));
        Play.sleep (200);
        // the pause sign: two white bars in a black ring
        int[] rgb = new int[2];
        // Two pixels on row 160: at x 114 white, at x 120 black, each masked to RGB so alpha is
        // ignored.
        Graphics.surface.getRGB (rgb, 0, 2, 114, 160, 2, 1);
        Graphics.surface.getRGB (rgb, 1, 2, 120, 160, 1, 1);
        assertEquals (0xffffff, rgb[0] & 0xffffff);
        assertEquals (0, rgb[1] & 0xffffff);
        // a tap shorter than a frame still counts
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Press and release go out back to back, unlike Play.press, which waits for the game to
        // see each.
        display.keyPressed (Play.FIRE);
        display.keyReleased (Play.FIRE);
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return !Timing.enabled;
            }
        }, 2000));
        // currentTime must move after the resume, showing the clock runs again while Timing stays
        // off and scene 2 stays current.
        final long shown = MainMenu.currentTime;
        assertTrue (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return MainMenu.currentTime > shown;
            }
        }, 2000));
        assertFalse (Timing.enabled);
        assertEquals (2, SpriteSequences.currentSequence);
    }
}
