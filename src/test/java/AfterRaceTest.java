/*
 * Plays both rounds of the first league with sheep 4 and checks the points after each race, the
 * next round, and the final place and prize. The helper checks one race's tally; the test calls it
 * twice, once skipping the count with fire and once letting it run to the end by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class AfterRaceTest
{
    // The points of a race: 4 for the winner, 3, 2, 1; counted into the standings,
    // also when fire skips the tally
    private static void pointsTallyStandings (boolean skip)
    {
        // Lane 0's place and points are read at scene 13, before fire moves on to scene 17, where
        // the tally runs.
        Play.must (Play.scene (13, 10000));
        int place = GameScene.laneRank[0];
        int before = GameScene.laneCombo[0];
        Play.press (Play.FIRE);
        Play.must (Play.scene (17, 5000));
        if (skip) {
            Play.press (Play.FIRE);
        }
        // the tally presses fire by itself once the points are counted
        Play.must (Play.scene (15, 15000));
        // Place 1 adds 4 and place 4 adds 1: points 10 at place 2 must end at 13.
        assertEquals (before + 5 - place, GameScene.laneCombo[0]);
    }

    @Test
    public void pointsTallyStandingsNextRoundThenThePodiumAndItsPrize()
    {
        Play.enterLeague (4);
        Play.race();
        pointsTallyStandings (true);
        // Fire is pressed as often as needed to leave scene 15.
        while (SpriteSequences.currentSequence == 15) {
            Play.press (Play.FIRE);
        }
        Play.must (Play.scene (11, 5000));
        Play.press (Play.FIRE);
        Play.race();
        pointsTallyStandings (false);
        // League 9 has two rounds (roundValues[9] is 2), so this second race is the last and round
        // must equal roundCount.
        assertEquals (2, SceneRenderer.round);
        assertEquals (SceneRenderer.roundCount, SceneRenderer.round);
        while (SpriteSequences.currentSequence == 15) {
            Play.press (Play.FIRE);
        }
        Play.must (Play.scene (16, 5000));
        // Only opponents with strictly more points count, so ties do not push lane 0 down and rank
        // 0 is first place.
        int better = 0;
        for (int i = 1; i < 4; i++) {
            if (GameScene.laneCombo[i] > GameScene.laneCombo[0]) {
                better++;
            }
        }
        assertEquals (better, SceneRenderer.rank);
        // Only the top three places pay: with better at 3, the expected score is 0.
        assertEquals (better < 3 ? SceneRenderer.prizeTable[9][better] : 0, GameScene.score);
        Play.press (Play.FIRE);
        // After the prize, either scene 7 or scene 8 is accepted.
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return SpriteSequences.currentSequence == 7 || SpriteSequences.currentSequence == 8;
            }
        }, 10000));
        assertTrue (GameScene.score >= 0);
    }
}
