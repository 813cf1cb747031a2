/*
 * Plays through the shop using the game's own key handling: the test starts a new career, moves
 * down into scene 14, buys a star for the focused stat, then reloads the save to show the purchase
 * was stored. The order of steps matters, because the values checked after the reload are the ones
 * the purchase wrote.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class ShopTest
{
    @Test
    public void buyAStarWithPrizeMoneyOrBeRefusedWithout()
    {
        Play.newCareer (3);
        Play.press (Play.DOWN);
        Play.must (Play.scene (14, 5000));
        // FIRE is pressed for as long as the narrator is active, so the FIRE presses below can be
        // checked for what they do in the shop.
        while (SceneRenderer.isNarratorActive()) {
            Play.press (Play.FIRE);
        }
        // Fluffy: acceleration 1; the focus moves to it with Right
        Play.press (Play.RIGHT);
        assertEquals (1, Graphics.focusIndex);
        assertEquals (1, MainMenu.getStatRating (1, 3));
        assertEquals (500, Graphics.getPrice());
        // no money: nothing is bought
        Play.press (Play.FIRE);
        assertEquals (1, MainMenu.getStatRating (1, 3));
        GameScene.score = 600;
        Play.press (Play.FIRE);
        assertEquals (2, MainMenu.getStatRating (1, 3));
        // 600 minus the 500 price leaves 100, and the next star costs 750.
        assertEquals (100, GameScene.score);
        assertEquals (750, Graphics.getPrice());
        // kept in the save
        SceneRenderer.slotAccel[3] = 0;
        GameScene.score = 0;
        StateSaver.load();
        assertEquals (2, MainMenu.getStatRating (1, 3));
        assertEquals (100, GameScene.score);
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.scene (7, 5000));
    }
}
