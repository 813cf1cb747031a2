/*
 * Turns sound and vibration off on the options screen and checks that both are saved, by loading
 * the stored state over flags forced back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class OptionsTest
{
    @Test
    public void soundAndVibrationSwitchWithLeftAndRightAndAreSaved()
    {
        Play.toMainMenu();
        Play.press (Play.DOWN);
        Play.press (Play.FIRE);
        Play.must (Play.scene (5, 5000));
        assertEquals ("Sound", SpriteSequences.getLabel (0));
        assertTrue (SoundManager.enabled);
        // Right switches the focused option at once, so the flag is checked straight after the
        // press.
        Play.press (Play.RIGHT);
        assertFalse (SoundManager.enabled);
        Play.press (Play.DOWN);
        Play.press (Play.RIGHT);
        assertFalse (Vibration.vibrationEnabled);
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.scene (2, 5000));
        // what the next start reads
        SoundManager.enabled = true;
        Vibration.vibrationEnabled = true;
        assertTrue (StateSaver.load());
        assertFalse (SoundManager.enabled);
        assertFalse (Vibration.vibrationEnabled);
    }
}
