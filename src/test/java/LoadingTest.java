import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class LoadingTest
{
    @Test
    public void theSpinnerTurnsWhilePicturesLoad()
    {
        Play.toMainMenu();
        // Still set at the main menu: not all pictures are loaded yet.
        assertTrue (BlockFileReader.initPending);
        int angle = MainMenu.spinAngle;
        // the sheep's pictures load with the spinner
        Play.press (Play.FIRE);
        Play.must (Play.scene (6, 5000));
        // The spinner turned while the sheep pictures loaded.
        assertTrue (MainMenu.spinAngle != angle);
        angle = MainMenu.spinAngle;
        // what is loaded already comes without it
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.scene (2, 5000));
        Play.sleep (500);
        // After 500 ms on the menu the angle is unchanged: nothing was loaded, so the spinner did
        // not run.
        assertTrue (MainMenu.spinAngle == angle);
    }
}
