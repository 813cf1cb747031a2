/*
 * Walks the new-career screen, checking each sheep's two strong ratings, starts a career with
 * sheep 1, then checks that starting another career asks first and that backing out keeps the
 * current one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class NewCareerTest
{
    @Test
    public void chooseASheepByItsTwoStrongRatingsAndAskFirstOverACareer()
    {
        Play.toMainMenu();
        Play.press (Play.FIRE);
        Play.must (Play.scene (6, 5000));
        // Dolly: speed and brakes
        assertEquals (0, MainMenu.findStrongStat (0));
        assertEquals (2, MainMenu.findStrongStat (1));
        Play.press (Play.RIGHT);
        // The wait is on currentIndex rather than the key, since the next sheep swings in over
        // several frames.
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return MainMenu.currentIndex == 1;
            }
        }, 5000));
        // Shaun: speed and acceleration
        assertEquals (0, MainMenu.findStrongStat (0));
        assertEquals (1, MainMenu.findStrongStat (1));
        Play.press (Play.FIRE);
        Play.must (Play.scene (7, 5000));
        // A fresh career: progressFlag set, lane 0 of type 1 for the chosen sheep, no money, and
        // league 9.
        assertTrue (GameScene.progressFlag);
        assertEquals (1, GameScene.laneTypes[0]);
        assertEquals (0, GameScene.score);
        assertEquals (9, SceneRenderer.currentLeague);
        // a new career over this one asks first; back keeps the career
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.scene (2, 5000) && Play.waitFor (Play.SETTLED, 5000));
        Play.press (Play.DOWN);
        Play.press (Play.FIRE);
        // With a career in progress, the second menu item opens scene 9 to ask before starting
        // over.
        Play.must (Play.scene (9, 5000));
        assertEquals (StringTable.getString (458752), SceneRenderer.narratorText);
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.scene (2, 5000));
        // The right soft key backs out; progressFlag still set shows the career was kept.
        assertTrue (GameScene.progressFlag);
    }
}
