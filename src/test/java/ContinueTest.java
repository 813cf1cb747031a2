import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class ContinueTest
{
    @Test
    public void aSavedCareerIsContinuedFromTheMainMenu()
    {
        Play.newCareer (5);
        // The right soft key leaves the board for the main menu, whose first entry is now
        // Continue.
        Play.press (Play.SOFT_RIGHT);
        Play.must (Play.scene (2, 5000) && Play.waitFor (Play.SETTLED, 5000));
        assertEquals ("Continue", SpriteSequences.getLabel (SpriteSequences.getCurrentIndex()));
        // the save that the next start reads holds the career: the sheep, and a career in progress
        byte[] save = RecordStorage.readData();
        // Byte 4 is the sheep's index and byte 24 the career flag.
        assertEquals (5, save[4]);
        assertEquals (1, save[24]);
        Play.press (Play.FIRE);
        Play.must (Play.scene (7, 5000));
    }
}
