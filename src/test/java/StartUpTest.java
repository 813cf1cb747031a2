/*
 * Walks through the first start of the game: it picks the entry one DOWN from the start of the
 * five-entry language list, answers the sound question with FIRE, and waits until the main menu is
 * settled. Each step waits for its scene, with its own timeout, before any label is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class StartUpTest
{
    @Test
    public void languageListThenLogoThenSoundQuestionThenMainMenu()
    {
        assertTrue (Play.scene (0, 20000));
        assertEquals (5, SpriteSequences.getFrameCount());
        Play.press (Play.DOWN);
        assertEquals ("Deutsch", SpriteSequences.getLabel (SpriteSequences.getCurrentIndex()));
        Play.press (Play.FIRE);
        assertTrue (Play.scene (1, 10000));
        // FIRE on the entry reached by one DOWN sets this language id.
        assertEquals ((short) -24943, StringTable.languageId);
        assertEquals ("Ton an?", SpriteSequences.getLabel (0));
        Play.press (Play.FIRE);
        assertTrue (Play.scene (2, 5000));
        // FIRE on the sound question, whose first label asks for sound on, leaves sound enabled.
        assertTrue (SoundManager.enabled);
        assertTrue (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return MainMenu.isSettled();
            }
        }, 5000));
        // no career yet: the menu starts at New career
        assertEquals ("Neue Karriere", SpriteSequences.getLabel (SpriteSequences.getCurrentIndex()));
    }
}
