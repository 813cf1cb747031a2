import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

// The rules the jobs rest on, on the game as it has started: it is held in its pause loop
// at the language list while the test calls its code.
@RunWith(InGame.class)
public class RulesTest
{
    private static final short[] LANGUAGES = { 133, -24943, -9097, 3400, 20266 };

    @BeforeClass
    public static void holdTheGame()
    {
        Play.must (Play.scene (0, 20000));
        Play.sleep (500);
        MIDletBridge.getMIDletAccess().pauseApp();
        Play.must (Play.waitFor (new Play.Condition() {
            public boolean met()
            {
                return Timing.enabled && !MainMenu.needsRedraw;
            }
        }, 5000));
        // the test reads blocks itself: no spinner
        BlockFileReader.initPending = false;
    }

    // A race of league 9, set up as MainMenu.loadLevel does, with every lane waiting
    private static void race (int mode)
    {
        GameScene.setLevel (9);
        MainMenu.loadLevel();
        GameScene.gameMode = mode;
        MainMenu.elapsedTime = 0;
        MainMenu.startTime = 0;
        GameScene.hitFlash = false;
        GameScene.allDone = false;
        SceneRenderer.resetNarrator();
    }

    @Test
    public void everyLanguageHoldsEveryStringTheGameShows()
    {
        int[] ids = { 65545, 65546, 65553, 65554, 65569, 65575, 65576, 65577, 65579, 65580, 65581, 65582,
                      65583, 65584, 65585, 65586, 65587, 65588, 65589, 458752, 458753, 458754, 458755, 458756,
                      458757, 917504, 917505, 917506 };
        int[] random = { 8, 9, 10, 15, 16, 17, 18, 19, 20, 21, 22 };
        int[][] counts = { { 3, 4 }, { 4, 4 }, { 5, 5 }, { 23, 3 }, { 24, 4 }, { 25, 36 }, { 26, 10 }, { 2, 19 } };
        for (int l = 0; l < LANGUAGES.length; l++) {
            SceneRenderer.setSkin (l);
            assertEquals (LANGUAGES[l], StringTable.languageId);
            for (int i = 0; i < ids.length; i++) {
                assertTrue (StringTable.getString (ids[i]).length() > 0);
            }
            for (int i = 0; i < random.length; i++) {
                assertTrue (StringTable.getRandomString (random[i]).length() > 0);
            }
            for (int i = 0; i < counts.length; i++) {
                assertEquals (counts[i][1], StringTable.loadBlock (counts[i][0], -1).length);
            }
        }
        SceneRenderer.setSkin (0);
        assertEquals ("Continue", StringTable.getString (2 << 16 | 6));
    }

    @Test
    public void fontsPicturesTablesAndScenesAreReadAsTheirReadersTakeThem()
    {
        // the fonts: every Latin-1 character has a glyph
        for (int f = 0; f < 2; f++) {
            for (char c = 32; c < 256; c++) {
                assertTrue (c > 126 && c < 160 || BitmapFont.charToGlyph[f][c] >= 0);
            }
        }
        assertEquals (19, BitmapFont.glyphHeights[0]);
        assertTrue (BitmapFont.measureWidth ("Sheep", 0) > BitmapFont.measureWidth ("Sheep", 1));
        // pictures of the size their drawing code implies
        assertEquals (240, ImageLoader.loadImageRecord ((short) -13457, (short) 1724).getWidth());
        assertEquals (178, ImageLoader.loadImageRecord ((short) 23444, (short) -27065).getHeight());
        assertEquals (603, ImageLoader.loadImageNamed ("sheep3.pim", "sheep3.ppl").getHeight());
        assertEquals (27, ImageLoader.loadImageNamed ("snow6.pim", "snow6.ppl").getWidth());
        // a block that is neither a PNG nor stripped picture data is no picture
        assertNull (ImageLoader.loadImageRecord (LANGUAGES[0], LANGUAGES[0]));
        // the slot tables: the six sheep as setupSlotTables has them; opponents stronger league by league
        int[] speed = (int[]) SceneRenderer.slotSpeed.clone();
        int[] accel = (int[]) SceneRenderer.slotAccel.clone();
        SceneRenderer.setupSlotTables();
        assertArrayEquals (speed, SceneRenderer.slotSpeed);
        assertArrayEquals (accel, SceneRenderer.slotAccel);
        assertEquals (36, SceneRenderer.slotData.length);
        for (int league = 0; league < 9; league++) {
            int d = SceneRenderer.optionCount + league * 3;
            assertTrue (SceneRenderer.slotSpeed[d] + SceneRenderer.slotSpeed[d + 1] + SceneRenderer.slotSpeed[d + 2]
                        >= SceneRenderer.slotSpeed[d + 3] + SceneRenderer.slotSpeed[d + 4] + SceneRenderer.slotSpeed[d + 5]);
            assertTrue (SceneRenderer.slotData[d] + SceneRenderer.slotData[d + 1] + SceneRenderer.slotData[d + 2] <= 1);
        }
        // the scene script
        assertEquals (19, SpriteSequences.frameIds.length);
        assertEquals (6, SpriteSequences.frameIds[2].length);
        assertTrue (SpriteSequences.sequenceLooping[3]);
        assertEquals (2, SpriteSequences.sequenceTypes[3]);
        assertArrayEquals (new int[] { 0x000500 }, SpriteSequences.frameParts[18][3]);
    }

    @Test
    public void theSaveKeepsTheCareerAndTheSettings()
    {
        GameScene.score = 4321;
        MainMenu.targetIndex = 4;
        SceneRenderer.slotSpeed[4] = 1474560;
        GameScene.progressFlag = true;
        SoundManager.enabled = false;
        Vibration.vibrationEnabled = true;
        GameScene.stageUnlocked = new boolean[] { false, true, false };
        GameScene.levelCleared[7] = true;
        StateSaver.save();
        GameScene.resetProgress();
        MainMenu.targetIndex = 0;
        SceneRenderer.slotSpeed[4] = 0;
        SoundManager.enabled = true;
        GameScene.levelCleared = new boolean[10];
        assertTrue (StateSaver.load());
        assertEquals (4321, GameScene.score);
        assertEquals (4, MainMenu.targetIndex);
        assertEquals (1474560, SceneRenderer.slotSpeed[4]);
        assertTrue (GameScene.progressFlag);
        assertFalse (SoundManager.enabled);
        assertTrue (Vibration.vibrationEnabled);
        assertTrue (GameScene.stageUnlocked[1] && !GameScene.stageUnlocked[0]);
        assertTrue (GameScene.levelCleared[7]);
    }

    @Test
    public void aFalseStartIsOutAndAPerfectStartRunsAtOnce()
    {
        race (0);
        // before GO: out, with the narrator's word for it
        MainMenu.setState (5);
        GameScene.pendingHit[0] = true;
        GameScene.updateLanes (2000);
        assertEquals (3, GameScene.laneStates[0]);
        assertTrue (GameScene.laneShielded[0]);
        assertTrue (java.util.Arrays.asList (StringTable.loadBlock (8, -1)).contains (SceneRenderer.narratorText));
        // right on GO: the perfect start, at its share of the top speed
        race (0);
        MainMenu.setState (6);
        GameScene.pendingHit[1] = true;
        GameScene.updateLanes (2000);
        assertEquals (1, GameScene.laneStates[1]);
        assertTrue (GameScene.laneMarked[1]);
        assertEquals (SceneRenderer.stepValue * SceneRenderer.slotSpeed[GameScene.laneTypes[1]] / 100, GameScene.laneHealth[1]);
        // later: a standing start
        MainMenu.elapsedTime += SceneRenderer.limitValue;
        GameScene.pendingHit[2] = true;
        GameScene.updateLanes (2000);
        assertEquals (1, GameScene.laneStates[2]);
        assertFalse (GameScene.laneMarked[2]);
        assertEquals (0, GameScene.laneHealth[2]);
    }

    // The energy a crash into the barrier costs: a lane braking at `speed` just past the barrier
    private static int crash (int barrier, int speed, int energy)
    {
        race (0);
        MainMenu.barrier = barrier;
        MainMenu.speedLimit = FixedPoint.toFixed (150 + barrier * 150);
        MainMenu.setState (7);
        GameScene.laneStates[1] = 2;
        GameScene.laneRank[1] = 1;
        GameScene.laneHealth[1] = speed;
        GameScene.laneX[1] = MainMenu.startOffset;
        GameScene.laneEnergy[1] = energy;
        GameScene.updateLanes (2000);
        assertEquals (4, GameScene.laneStates[1]);
        assertEquals (MainMenu.startOffset, GameScene.laneX[1]);
        return energy - GameScene.laneEnergy[1];
    }

    @Test
    public void theClockStaysPausedUntilItIsResumed()
    {
        PausableClock.reset (0);
        PausableClock.setPaused (true);
        long paused = PausableClock.elapsed();
        Play.sleep (100);
        PausableClock.setPaused (true);
        Play.sleep (100);
        assertEquals (paused, PausableClock.elapsed());
        PausableClock.setPaused (false);
        Play.sleep (100);
        assertTrue (PausableClock.elapsed() > paused);
    }

    @Test
    public void aCrashCostsEnergyByItsSpeedAndTheBarrier()
    {
        int plenty = FixedPoint.toFixed (5000);
        int soft = crash (0, FixedPoint.toFixed (6), plenty);
        int hard = crash (1, FixedPoint.toFixed (6), plenty);
        assertTrue (soft > 0);
        assertTrue (Math.abs (hard - 2 * soft) <= 2);
        assertTrue (soft > crash (0, FixedPoint.toFixed (3), plenty));
        // at full speed the energy is gone, and so is the place
        crash (1, FixedPoint.toFixed (30), SceneRenderer.slotAngles[GameScene.laneTypes[1]]);
        assertEquals (0, GameScene.laneEnergy[1]);
        assertEquals (-1, GameScene.laneRank[1]);
    }

    @Test
    public void aHurdleIsJumpedWithFireOrSlowsTheSheepDown()
    {
        race (2);
        GameScene.checkpoints = new int[] { FixedPoint.toFixed (30) };
        MainMenu.setState (7);
        GameScene.laneStates[0] = 1;
        GameScene.laneHealth[0] = FixedPoint.toFixed (15);
        GameScene.laneX[0] = FixedPoint.toFixed (32);
        GameScene.pendingHit[0] = true;
        GameScene.updateLanes (2000);
        assertEquals (5, GameScene.laneStates[0]);
        assertEquals (655360, GameScene.laneVelocity[0]);
        // no jump: the hurdle stops the run down to a trot
        GameScene.laneStates[1] = 1;
        GameScene.laneHealth[1] = FixedPoint.toFixed (15);
        GameScene.laneX[1] = FixedPoint.toFixed (30) + GameScene.scrollRange / 2;
        GameScene.updateLanes (2000);
        assertEquals (1, GameScene.laneStates[1]);
        assertTrue (GameScene.laneHealth[1] < FixedPoint.toFixed (4));
    }

    @Test
    public void placesGivePointsPointsMakeTheStandingsAndTheStandingsThePrize()
    {
        race (0);
        MainMenu.setState (7);
        // finish order: lane 1, lane 0, lane 3; lane 2 stopped short of the line
        int[] finish = { 2, 1, 100 + FixedPoint.toFixed (5), 3 };
        for (int i = 0; i < 4; i++) {
            GameScene.laneStates[i] = 3;
            GameScene.laneRank[i] = finish[i];
        }
        GameScene.updateLanes (2000);
        assertArrayEquals (new int[] { 2, 1, 4, 3 }, GameScene.laneRank);
        SceneRenderer.assignRanks();
        assertArrayEquals (new int[] { 3, 4, 1, 2 }, GameScene.laneBonus);
        SceneRenderer.applyRewards();
        assertArrayEquals (new int[] { 1, 0, 3, 2 }, SceneRenderer.sortByScore());
        GameScene.score = 0;
        assertEquals (1, SceneRenderer.computeRank());
        assertEquals (SceneRenderer.prizeTable[9][1], GameScene.score);
        // fourth: no prize
        GameScene.laneCombo[0] = 0;
        assertEquals (3, SceneRenderer.computeRank());
        assertEquals (0, SceneRenderer.prize);
    }

    @Test
    public void aLeagueIsRefusedWithoutItsFee()
    {
        SceneRenderer.resetNarrator();
        SceneRenderer.currentLeague = 8;
        GameScene.score = SceneRenderer.leagueFees[8] - 1;
        assertEquals (10, SceneRenderer.applyAction (7, 1, 12, 0));
        GameScene.score = SceneRenderer.leagueFees[8];
        assertEquals (12, SceneRenderer.applyAction (7, 1, 12, 0));
        SceneRenderer.currentLeague = 9;
        GameScene.score = 0;
        assertEquals (12, SceneRenderer.applyAction (7, 1, 12, 0));
    }

    @Test
    public void aStarCostsMoreTheMoreStarsTheRatingHas()
    {
        MainMenu.targetIndex = 2;
        SceneRenderer.setupSlotTables();
        Graphics.focusIndex = 0;
        assertEquals (0, MainMenu.getStatRating (0, 2));
        assertEquals (250, Graphics.getPrice());
        Graphics.focusIndex = 3;
        assertEquals (1, MainMenu.getStatRating (3, 2));
        assertEquals (500, Graphics.getPrice());
    }

    @Test
    public void soundAndVibrationSwitchOnlyTheWayTheArrowPoints()
    {
        SoundManager.enabled = true;
        SceneRenderer.applyAction (5, 2, 0, 1);
        assertFalse (SoundManager.enabled);
        SceneRenderer.applyAction (5, 2, 0, -1);
        assertTrue (SoundManager.enabled);
        Vibration.vibrationEnabled = true;
        SceneRenderer.applyAction (5, 2, 1, -1);
        assertTrue (Vibration.vibrationEnabled);
        SceneRenderer.applyAction (5, 2, 1, 1);
        assertFalse (Vibration.vibrationEnabled);
        SceneRenderer.applyAction (5, 2, 1, 1);
        assertFalse (Vibration.vibrationEnabled);
    }

    @Test
    public void wrappedTextBreaksBetweenWordsAndPagesGoOnWhereTheBoxEnds()
    {
        String text = "one two three four five six seven eight nine ten eleven twelve";
        int h = BitmapFont.glyphHeights[0];
        int w = BitmapFont.measureWidth ("one two three", 0) + 2;
        int end = Graphics.drawWrappedText (0, 0, w, h, text, 0, 0, 9999, false);
        assertEquals (text.indexOf (" four"), end);
        // what is typed so far does not move the page's end
        assertEquals (end, Graphics.drawWrappedText (0, 0, w, h, text, 0, 0, 3, false));
        // the next page starts at the next word
        int next = Graphics.drawWrappedText (0, 0, w, 2 * h, text, 0, end, 9999, true);
        assertTrue (next > end);
        assertEquals (' ', text.charAt (next));
        assertEquals (text.length(), Graphics.drawWrappedText (0, 0, 240, 10 * h, text, 0, end, 9999, false));
        // a character above 255 is not in the font: the default advance, no glyph
        assertEquals (BitmapFont.measureWidth ("\u0001", 0), BitmapFont.measureWidth ("\u20ac", 0));
        String fee = "Fee: 5 \u20ac";
        assertEquals (fee.length(), Graphics.drawWrappedText (0, 0, 240, h, fee, 0, 0, 9999, true));
    }
}
