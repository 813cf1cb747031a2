/*
 * Opens Help and checks that its text spans more than one page and that down and up step between
 * pages, then opens About and checks that its text fits one page, where down does nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class HelpAboutTest
{
    @Test
    public void helpIsPagedWithUpAndDownAndAboutFitsOnePage()
    {
        Play.toMainMenu();
        Play.press (Play.DOWN);
        Play.press (Play.DOWN);
        Play.press (Play.FIRE);
        Play.must (Play.scene (3, 5000));
        Play.sleep (500);
        int help = SpriteSequences.getLabel (0).length();
        // textPositions[1] is where page 0 ends: a value between 0 and the text's length means the
        // text runs past one page.
        int firstPage = SceneRenderer.textPositions[1];
        assertTrue (firstPage > 0 && firstPage < help);
        Play.press (Play.DOWN);
        assertEquals (1, SceneRenderer.pageIndex);
        Play.sleep (200);
        // Page 1 must end further on than page 0, so the pages advance through the text.
        assertTrue (SceneRenderer.textPositions[2] > firstPage);
        Play.press (Play.UP);
        assertEquals (0, SceneRenderer.pageIndex);
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.scene (2, 5000));
        Play.press (Play.DOWN);
        Play.press (Play.DOWN);
        Play.press (Play.DOWN);
        Play.press (Play.FIRE);
        Play.must (Play.scene (4, 5000));
        Play.sleep (500);
        // About's first page ends at the text's length, so down leaves pageIndex at 0.
        assertEquals (SpriteSequences.getLabel (0).length(), SceneRenderer.textPositions[1]);
        Play.press (Play.DOWN);
        assertEquals (0, SceneRenderer.pageIndex);
    }
}
