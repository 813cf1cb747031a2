/*
 * Starts a career with sheep 2, moves to league 8 and checks that entering with $0 is refused,
 * then that $150 lets the entry through and leaves $50, a fee of 100.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class LeagueBoardTest
{
    @Test
    public void browseTheLeaguesAndPayTheFeeOrBeRefused()
    {
        Play.newCareer (2);
        Play.press (Play.RIGHT);
        // A career starts on league 9, so one press of right gives league 8.
        assertEquals (8, SceneRenderer.currentLeague);
        assertEquals ("Meadowbrook", Graphics.rankNames[8]);
        // $ 0 is too little for league 8
        Play.press (Play.FIRE);
        Play.must (Play.scene (10, 5000));
        assertEquals (StringTable.getString (458756), SceneRenderer.narratorText);
        Play.press (Play.SOFT_LEFT);
        Play.must (Play.scene (7, 5000));
        GameScene.score = 150;
        Play.press (Play.FIRE);
        Play.must (Play.scene (12, 5000));
        Play.press (Play.FIRE);
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return SceneRenderer.round == 1 && GameScene.score == 50;
            }
        }, 10000));
        assertEquals (8, SceneRenderer.currentLeague);
        // Lane 1's type is optionCount plus three per league: 8 * 3 adds 24 for league 8.
        assertEquals (SceneRenderer.optionCount + 8 * 3, GameScene.laneTypes[1]);
    }
}
