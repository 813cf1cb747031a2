import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class RaceTest
{
    @Test
    public void aSprintRunToItsEndWithThreeOpponents()
    {
        Play.enterLeague (0);
        // the sprint's introduction, skipped with the right soft key: on to the race, not its pause menu
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return MainMenu.paused;
            }
        }, 10000));
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return !MainMenu.paused;
            }
        }, 5000));
        Play.sleep (300);
        assertTrue (!SceneRenderer.exitPending && SpriteSequences.currentSequence == 12);
        Play.race();
        Play.must (Play.scene (13, 10000));
        assertEquals (0, GameScene.gameMode);
        assertEquals (4, GameScene.laneCount);
        // the player stopped before the barrier, with all its energy, and has a place
        assertTrue (GameScene.laneX[0] > MainMenu.startOffset);
        assertEquals (SceneRenderer.slotAngles[0], GameScene.laneEnergy[0]);
        // every sheep has stopped; those that finished have places 1, 2, ... (a false start has none)
        int placed = 0;
        // Places are indexed by rank, 1 to 4, so the array has five entries and index 0 is never
        // used. A rank above 4 means the sheep has no place.
        boolean[] places = new boolean[5];
        for (int i = 0; i < 4; i++) {
            assertEquals (3, GameScene.laneStates[i]);
            if (GameScene.laneRank[i] <= 4) {
                places[GameScene.laneRank[i]] = true;
                placed++;
            }
        }
        assertTrue (GameScene.laneRank[0] >= 1 && GameScene.laneRank[0] <= 4);
        // Places must form a run with no gaps: with three sheep placed, places 1, 2 and 3 must
        // each be taken.
        for (int p = 1; p <= placed; p++) {
            assertTrue (places[p]);
        }
    }
}
