/*
 * Runs the race screen of a lane-based game and its title card, holding all race, camera, asset
 * and presentation state in static fields that every method reads and writes. run shows a two-line
 * title card and waits for a key. startLevel loads assets, may play a narrated intro, and then
 * calls updateLevel until levelComplete is set. updateLevel gathers hits, steps the MainMenu state
 * machine (states 0 to 8) and draws through drawScene, while updateLanes advances each lane's
 * position, speed and place. setLevel must allocate the lane arrays before resetLanes, drawScene
 * or updateLanes use them. playTransition draws the first half of a screen transition in one
 * blocking loop, and updateTransition then draws the second half one frame at a time.
 */
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the class acts as one shared game instance. The lane arrays stay null
 * until setLevel allocates them.
 */
public final class GameScene {
    private static String titleText;
    private static String subtitleText;
    private static int titleId;
    private static int subtitleId;
    private static boolean finished;
    /**
     * Lets run pick up again without reloading its strings. release clears it, so the next call to
     * run starts from init.
     */
    private static boolean initialized = false;
    /**
     * When true, tick repaints the title card on its next call and returns. init sets it, and tick
     * sets it again after the Timing.enabled pause.
     */
    private static boolean showingTitle;
    private static int lineHeight;
    private static int fontSize;
    private static int lineSpacing;
    private static boolean success;
    /**
     * tick passes this to SoftKeys.pickKey as 1 when true and -1 when false.
     */
    public static boolean movingForward;
    /**
     * Set from MainMenu.tryStart while the race is live. The loop in startLevel returns once it is
     * true.
     */
    public static boolean levelComplete;
    /**
     * When set, updateLevel draws the resume countdown, measured from levelStartTime on the
     * MainMenu.nowTick clock.
     */
    public static boolean timerActive;
    public static long levelStartTime;
    public static boolean paused;
    public static boolean progressFlag = false;
    /**
     * One entry per gameMode. True means showIntro still has to run for that mode; startLevel
     * clears the entry after the intro, and resetProgress sets all three back to true.
     */
    public static boolean stageUnlocked[] = { true, true, true };
    /**
     * One entry per league 0 to 9. startLevel sets an entry the first time that league's first
     * round starts, so its narrator line plays only once.
     */
    public static boolean levelCleared[] = { false, false, false, false, false, false, false, false, false, false };
    /**
     * Records whether the count-in beeps of state 5 at 1000 ms and 2000 ms have already fired.
     */
    public static boolean tapPressed[] = new boolean[2];
    public static boolean assetsLoaded = false;
    public static boolean pendingReset = false;
    public static int gameMode;
    public static int[] checkpoints;
    /**
     * Half-width of the window around each checkpoint, in lane position units, that updateLanes
     * checks in gameMode 2.
     */
    public static int scrollRange = 20000;
    /**
     * Camera offset subtracted from world coordinates when drawing. drawScene eases cameraY and
     * steers cameraX every frame.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int barHeight = 23;
    public static boolean warned;
    public static int walkSpeed = 14;
    public static int baseY;
    public static String[] levelNames;
    public static Image flagImage;
    public static Image[] barrierImages = new Image[2];
    public static Image[] signImages = new Image[3];
    public static Image[] bubbleFrames;
    public static Image leftMarker;
    public static Image rightMarker;
    public static Image badgeImage;
    public static Image[] gridTiles;
    public static Image[] roadTiles;
    /**
     * Six rows of eleven cells. drawPattern draws a framed square for each cell greater than zero.
     */
    public static int gridPattern[][] = {
        {0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0},
        {1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1},
        {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1},
        {1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1},
        {1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1},
        {0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0}
    };
    public static Image skyImage;
    public static Image hpBarFill;
    public static Image hpBarBack;
    public static Image coinImage;
    public static Image avatarSheet;
    public static int avatarOffsetX;
    public static int avatarOffsetY;
    public static boolean scrollingOut = false;
    /**
     * Energy value shown by the banner meter. It lags behind laneEnergy[0], so a loss drains
     * visibly instead of jumping.
     */
    public static int displayedHealth = 0;
    /**
     * Top of the banner panel. At 320 the panel is below the screen, and drawBanner eases it to
     * 252.
     */
    public static int bannerY = 320;
    public static boolean warningShown;
    public static boolean endSequence;
    public static Image[] decorImages = new Image[5];
    /**
     * Eight decoration slots filled by placeDecor. A negative type leaves its slot empty.
     */
    public static int[] decorTypes = new int[8];
    public static int[] decorX = new int[8];
    public static int[] decorY = new int[8];
    public static int[] laneSpeeds;
    public static int[] laneTypes;
    public static int[] laneOrder;
    public static boolean[] pendingHit;
    public static boolean[] laneShielded;
    /**
     * Per-lane state for updateLanes: 0 waits at the line for a hit, 1 accelerates, 2 decelerates,
     * 3 is stopped, 4 counts down a cooldown after the lane was stopped at startOffset, and 5 is
     * airborne.
     */
    public static int[] laneStates;
    /**
     * Remaining distance for each lane. It counts down, and a lane that reaches 0 or less is given
     * its finishing place.
     */
    public static int[] laneX;
    public static int[] prevLaneX;
    /**
     * Vertical jump offset: zero on the ground and negative in the air. drawScene divides it by
     * 3650 to get pixels.
     */
    public static int[] laneY;
    /**
     * Holds each lane's speed: updateLanes subtracts fixedMul(laneHealth, t) from laneX on each
     * step.
     */
    public static int[] laneHealth;
    public static int[] laneVelocity;
    /**
     * 0 while unranked, -1 when out, 1 and up for a finishing place, and 100 plus the remaining
     * distance as a raw value until updateLanes turns raw values into places.
     */
    public static int[] laneRank;
    /**
     * Starts at slotAngles for the lane's type. Being stopped at startOffset reduces it, and zero
     * takes the lane out of the ranking.
     */
    public static int[] laneEnergy;
    public static int[] laneEnergyMax;
    public static int[] laneCombo;
    public static int[] laneBonus;
    public static int laneCount;
    public static boolean[] laneMarked;
    public static int score = 0;
    /**
     * -1 when idle. It is 1 while the player's impact sound plays, and the sounds guarded by
     * alertState == -1 stay silent during that time.
     */
    public static int alertState;
    public static int[] laneSprite;
    public static boolean allDone;
    /**
     * Frames left in state 4. It has four entries, which covers the one or four lanes that
     * setLevel creates.
     */
    public static int[] laneCooldown = new int[4];
    /**
     * Next place to hand out. resetLanes sets it to 1, and each lane that crosses the finish takes
     * it and increments it.
     */
    public static int rankCounter = 0;
    public static boolean hitFlash;
    /**
     * Ten rain streaks. An entry with both coordinates zero counts as not yet placed.
     */
    public static int[] rainX = new int[10];
    public static int[] rainY = new int[10];
    /**
     * Indexed by MainMenu.ground and applied with fixedMul as a multiplier on acceleration and on
     * braking.
     */
    public static int[] speedCurve = {65536, 60000, 50000, 40000, 15000};
    /**
     * -1 means updateTransition has not yet recorded the start time of the second half.
     */
    public static long pauseStart;
    public static int transitionStyle;
    /**
     * Length in milliseconds of each half of a transition.
     */
    public static int transitionDuration = 250;
    public static boolean transitionDone = false;

    /**
     * Shows the title card and blocks until key 2048 or key 4096 is pressed. The first key sets
     * success; the second finishes without setting it. After release the next call initialises
     * again.
     */
    public final static boolean run(int titleId, int subtitleId, int fontSize, int lineSpacing, boolean forward)
    {
        if (!initialized) {
            init(titleId, subtitleId, fontSize, lineSpacing, forward);
        }
        while (!finished) {
            tick();
        }
        release();
        return success;
    }
    /**
     * One frame of the title card. It draws the full card only when showingTitle is set, and on
     * the following frames it polls keys.
     */
    private static void tick() {
        if(showingTitle) {
            Graphics.setColor(0x2c, 0x4c, 0x70);
            Graphics.setClip(0,0,240,320);
            Graphics.fillRect(0,0,240,320);
            drawCentered(titleText, 0);
            drawCentered(subtitleText, 2);
            // Cleared right away, so the card is drawn once and later frames only poll keys.
            showingTitle = false;
            Timing.tick();
            // After the frame tick, the 35-pixel strip at the bottom (y 285 to 319) is filled
            // again in the background colour.
            Graphics.setColor(0x2c, 0x4c, 0x70);
            Graphics.setClip(0, 285, 240, 35);
            Graphics.fillRect(0, 285, 240, 35);

            return;
        }
        if (movingForward) {
            SoftKeys.pickKey(2, 1);
        } else {
            SoftKeys.pickKey(2, -1);
        }
        if (Graphics.keyPressed(2048)) {
            success = true;
            finished = true;
        } else if (Graphics.keyPressed(4096)) {
            finished = true;
        }
        // When Timing.enabled is set, it is cleared, the thread sleeps two seconds and the card is
        // queued for a full repaint.
        if ((Timing.enabled)) {
            Timing.enabled = false;
            Timing.sleep(2000L);
            showingTitle = true;
        }
        Timing.tick();
    }

    private static void drawCentered(String text, int lineOffset) {
        int totalH = lineSpacing * 3 + lineHeight;
        int startY = (320 - totalH) / 2;
        int y = lineOffset * lineSpacing + startY;
        int w = BitmapFont.measureWidth(text, fontSize);
        int x = (120 - (w / 2));
        Graphics.drawString(x, y, text, fontSize);
    }

    /**
     * Stores the layout values and loads both strings through StringTable. Setting showingTitle
     * makes the first tick draw the card.
     */
    private static void init(int titleId, int subtitleId, int fontSize, int lineSpacing, boolean dir) {
        GameScene.titleId = titleId;
        GameScene.subtitleId = subtitleId;
        GameScene.fontSize = fontSize;
        GameScene.lineSpacing = lineSpacing;
        finished = false;
        lineHeight = 35;
        movingForward = dir;
        titleText = StringTable.getString(titleId);
        subtitleText = StringTable.getString(subtitleId);
        showingTitle = true;
        initialized = true;
    }

    /**
     * Resets the clip to the full screen, drops the strings and clears initialized and finished,
     * so run can be called again.
     */
    private static void release() {
        Graphics.setClip(0, 0, 240, 320);
        initialized = false;
        finished = false;
        titleText = null;
        subtitleText = null;
        Graphics.screenState = 0;
        Graphics.flush();
    }

    /**
     * Loads one image per name from the pair of files name.pim and name.ppl. The result array has
     * the same length and order as names.
     */
    public static final Image[] loadImageSet(String names[])
    {
        Image images[] = new Image[names.length];

        for (int i = 0; i < names.length; i++) {
            images[i] = ImageLoader.loadImageNamed(names[i] + ".pim",
                                                       names[i] + ".ppl");
        }

        return images;
    }

    /**
     * Loads images lazily: only slots that are still null are filled, so repeated calls cost
     * little. With loadExtra false it stops after the road and barrier images. Setting
     * assetsLoaded first lets startLevel skip a second full load.
     */
    public static final void loadGameImages(boolean loadExtra)
    {
        assetsLoaded = true;
        Graphics.resetClip();

        if (roadTiles == null) {

            roadTiles = new Image[2];
            roadTiles[0] = ImageLoader.loadImageRecord((short)-19405,(short)31200);
            roadTiles[1] = ImageLoader.loadImageRecord((short)28480,(short)-23917);
        }

        if (barrierImages[0] == null) {
            barrierImages[0] = ImageLoader.loadImageRecord((short)29434,(short)-16599);
        }
        if (barrierImages[1] == null) {
            barrierImages[1] = ImageLoader.loadImageRecord((short)12656,(short)-861);
        }

        if (!loadExtra) {
            return;
        }

        if (gridTiles == null) {
            gridTiles = new Image[2];
            gridTiles[0] = ImageLoader.loadImageRecord((short)-3068,(short)14807);
            gridTiles[1] = ImageLoader.loadImageRecord((short)14742,(short)-3003);
        }
        for (int i = 0; i < 3; i++) {
            if (signImages[i] == null) {
                // The sign files are sign_5, sign_10 and sign_15, because the index i goes 0 to 2
                // and the name uses (i+1) * 5.
                signImages[i] = ImageLoader.loadImageNamed("sign_" + ((i+1) * 5) + ".pim",
                                                          "sign_" + ((i+1) * 5) + ".ppl");
            }
        }
        if (flagImage == null) {
            flagImage = ImageLoader.loadImageRecord((short)25592,(short)-20949);
        }
        if (bubbleFrames == null) {
            bubbleFrames = new Image[2];
            bubbleFrames[0] = ImageLoader.loadImageRecord((short)-9626,(short)6069);
            bubbleFrames[1] = ImageLoader.loadImageRecord((short)1424,(short)-14269);
        }
        if (leftMarker == null) {
            leftMarker = ImageLoader.loadImageRecord((short)19154,(short)-30975);
        }
        if (rightMarker == null) {
            rightMarker = ImageLoader.loadImageRecord((short)23368,(short)-26981);
        }
        if (badgeImage == null) {
            badgeImage = ImageLoader.loadImageRecord((short)-14148,(short)1391);
        }
    }

    public final static void clearAssetsFlag()
    {
        assetsLoaded = false;
    }

    /**
     * Prepares one race and then runs frames until levelComplete. The order matters: assets and
     * HUD images are loaded before the first drawScene, and the intro runs before the clocks and
     * the state machine are reset.
     */
    public final static void startLevel()
    {
        BlockFileReader.initPending = true;
        if (levelNames == null) {
            levelNames = StringTable.loadBlock(23, -1);
        }
        SceneRenderer.resetEffects();
        Timing.collectGarbage();

        if (assetsLoaded == false) {
            loadGameImages(true);
        }
        Graphics.flush();

        paused = false;
        MainMenu.loadLevel();
        cameraY = -20;
        SceneRenderer.bannerY = -20;
        MainMenu.drawing = false;
        warned = false;
        endSequence = false;
        // The entry fee is charged only for leagues 0 to 9 and only in round 1. The round test
        // comes first in the else path, so a league 10 set up by setLevel (round 0) never reaches
        // the fee array.
        if (SceneRenderer.currentLeague < 0 || SceneRenderer.currentLeague > 9 || SceneRenderer.round != 1) {
        } else {
            score -= SceneRenderer.leagueFees[SceneRenderer.currentLeague];
        }

        // The intro for the current gameMode plays once, until resetProgress sets the flag again.
        if (stageUnlocked[gameMode]) {
            MainMenu.paused = true;
            showIntro(gameMode);
            stageUnlocked[gameMode] = false;
        }
        loadHudImages();
        resetScroll();
        tapPressed[0] = false;
        tapPressed[1] = false;
        drawRain();
        // Because round must be 1 first, levelCleared is only indexed for that round. Only leagues
        // 0, 1, 4 and 9 have a narrator line here.
        if (SceneRenderer.round == 1 && levelCleared[SceneRenderer.currentLeague] == false) {
            levelCleared[SceneRenderer.currentLeague] = true;
            switch (SceneRenderer.currentLeague) {
            case 0:
                SceneRenderer.showNarrator(1, StringTable.getString(917506));
                break;

            case 1:
                SceneRenderer.showNarrator(1,StringTable.getString(917505));
                break;

            case 4:
                SceneRenderer.showNarrator(1,StringTable.getString(917504));
                break;

            case 9:
                SceneRenderer.showNarrator(1,StringTable.getString(458753));
                break;
            }
        }

        SceneRenderer.returnToMenu = false;
        SceneRenderer.exitRequested = false;
        MainMenu.loaded = false;
        levelComplete = false;
        timerActive = false;
        hitFlash = false;
        warningShown = false;
        MainMenu.elapsedTime = 0L;
        MainMenu.nowTick = PausableClock.elapsed();
        MainMenu.tryStart();
        // State 0 ends when elapsedTime passes startTime - 3000. With this 5000 ms offset, that is
        // about 2000 ms after the start, which matches the camera sweep in drawScene.
        MainMenu.startTime = MainMenu.elapsedTime + 5000L;
        MainMenu.setState(0);
        MainMenu.paused = false;
        do {
            if (levelComplete) {
                SceneRenderer.confirmingExit = false;
                Timing.collectGarbage();
                return;
            }

            updateLevel();
        } while (true);
    }

    /**
     * One race frame: read inputs into pendingHit, handle the exit menu, draw the scene, then
     * advance the MainMenu state machine by time and keys. The lanes are driven through
     * MainMenu.runLoop.
     */
    public final static void updateLevel()
    {
        int i;
        long elapsed;

        elapsed = MainMenu.getStateTime();

        // Hits last only one frame, so every flag is cleared before this frame's input is read.
        for (i = 0; i < laneCount; i++) {
            pendingHit[i] = false;
        }

        SoftKeys.pickKeyFlagged(2, 1, true);
        if (Graphics.keyPressed(1) || Graphics.keyPressed(2048)) {
            pendingHit[0] = true;
        }
        // Opponent lanes and race completion are polled only while not paused and after state 5
        // has set MainMenu.loaded.
        if (!MainMenu.paused && MainMenu.loaded) {
            for (i = 1; i < laneCount; i++) {
                pendingHit[i] = MainMenu.isTriggered(i);
            }

            levelComplete = MainMenu.tryStart();
        }
        if (MainMenu.drawing) {
            SceneRenderer.exitPending = true;
        }
        // Key 4096 opens scene 18 and blocks. Afterwards, if the race is still going, retry
        // reloads images the scene may have released.
        if (Graphics.keyPressed(4096)) {
            SceneRenderer.confirmingExit = false;
            SceneRenderer.exitPending = true;
            SceneRenderer.runScene(18);

            if (!levelComplete) {
                retry();
            }
            SceneRenderer.exitPending = false;
            MainMenu.drawing = false;
            Graphics.flush();

            // If the race was in its end sequence and not every lane has a place yet (rankCounter
            // starts at 1), the game stays paused and a countdown runs through drawTimer before
            // play resumes.
            boolean resumeCountdown = endSequence && rankCounter < laneCount + 1;
            if(resumeCountdown) {
                SceneRenderer.confirmingExit = true;
                MainMenu.paused = true;
                timerActive = true;
                levelStartTime = MainMenu.nowTick;
            }
        }
        if (levelComplete) {
            return;
        }

        drawScene();
        if (!MainMenu.paused) {
            switch (MainMenu.currentState) {
            case 0:
               // 不要加 breaK
            case 1:
                // In states 0 and 1 a key press skips the start-line approach, to state 3 if the
                // narrator is talking and to state 2 otherwise.
                if (!Graphics.keyHeld(1) && !Graphics.keyHeld(2048)) {
                    break;
                }
                if (SceneRenderer.isNarratorActive()) {
                    MainMenu.setState(3); 
                } else {
                    MainMenu.setState(2);
                }
                break;

            case 2:
                // State 2 goes on after 1500 ms or on a key press.
                if (!(elapsed > 1500L || Graphics.keyHeld(1) || Graphics.keyHeld(2048)))
                {
                    break;
                }
                MainMenu.setState(4);
                break;

            case 3:
                if (SceneRenderer.isFinished()) {
                    MainMenu.setState(4);
                }
                break;

            case 4:
                SceneRenderer.drawRoundBanner();
                if (!Graphics.keyHeld(1) && !Graphics.keyHeld(2048)) {
                    break;
                }
                // Sets startTime 3000 ms ahead for state 5, where the count-in runs.
                MainMenu.startTime = MainMenu.elapsedTime + 3000L;
                MainMenu.setState(5);
                break;

            case 5:
                int ticked = 0;
                // i = 1 and i = 2 fire beeps at 1000 ms and 2000 ms. tapPressed keeps each beep
                // from repeating on later frames.
                for (i = 1; i <= 2; i++) {
                    if (!tapPressed[i - 1] && elapsed > i * 1000) {
                        tapPressed[i - 1] = true;
                        ticked = 1;
                    }
                }

                if (ticked != 0) {
                    SoundManager.requestPlay(9, 1);
                }
                if (ticked != 0) {
                    Vibration.vibrate(100);
                }
                if (elapsed > 1500L) {
                    MainMenu.loaded = true;
                }
                // gameMode 1 skips the count-in wait and starts at once.
                if (elapsed > 3000L || gameMode == 1) {
                    SoundManager.requestPlay(1, 1);
                    Vibration.vibrate(200);
                    MainMenu.startTime = MainMenu.elapsedTime;
                    MainMenu.setState(6);
                }

                break;

            case 6:
                MainMenu.loaded = true;
                MainMenu.started = true;
                if (elapsed > 1000L) {
                    MainMenu.setState(7);
                }
                break;

            case 7:
                SceneRenderer.confirmingExit = true;
                SceneRenderer.isFinished();
                break;

            case 8:
                SceneRenderer.isFinished();
                break;
            }
        }
        if (timerActive) {
            drawTimer();
        }

        MainMenu.runLoop(3);
        Timing.tick();
    }

    /**
     * Reloads every image group that the exit menu may have released. Each loader fills only null
     * slots.
     */
    public final static void retry()
    {
        loadGameImages(true);
        loadHudImages();
        SceneRenderer.loadDustImages();
        loadDecor();
    }

    /**
     * Moves the camera, draws track, lanes, place badges and the overlay for the current state. It
     * also drives the state changes from 0 to 1 and from 1 to 2 or 3.
     */
    public final static void drawScene()
    {
        int rankOf[];
        int rank[];
        int halfW;
        int playerX;
        int endX;
        int i2;
        int targetY;
        // boundEnd is the furthest the camera may scroll (finishOffset - 160). camStart is where
        // the opening sweep begins (finishOffset - 80).
        int boundEnd = MainMenu.finishOffset - 160;
        int camStart = boundEnd + 80;

        if (MainMenu.currentState >= 7 && (SceneRenderer.isNarratorActive() || scrollingOut) ||
            MainMenu.isState(3) ||
            MainMenu.isState(4))
        {
            // Centres the four 48-pixel lane rows (192 pixels) above the panel when the narrator
            // panel or banner is up. For example, panelHeight 80 gives -24, and the +20 below
            // turns it into -4.
            targetY = -(320 - SceneRenderer.panelHeight - 192) / 2;
        } else {
            targetY = -64;
        }
        targetY = targetY + 20;

        // Moves a tenth of the gap each frame, and at least one pixel, so the camera always
        // reaches the target. For example, from -20 toward -44 the step is -24 / 10 = -2, giving
        // -22.
        int step = (targetY - cameraY) / 10;
        if (step == 0 && targetY > cameraY) {
            cameraY++;
        } else if (step == 0 && targetY < cameraY) {
            cameraY--;
        } else {
            cameraY += step;
        }
        switch (MainMenu.currentState) {
        case 0:
            // At the start of state 0, elapsedTime - startTime is -5000, so the product term is 0
            // and cameraX = camStart - 80. After 2000 ms the term equals camStart and cameraX
            // reaches -80, where the clamp holds it.
            cameraX = -80 + camStart - (int)(camStart * (MainMenu.elapsedTime - MainMenu.startTime + 5000L)) / 2000;
            if (cameraX < -80) {
                cameraX = -80;
            }
            if (MainMenu.elapsedTime > MainMenu.startTime - 3000L) {
                MainMenu.setState(1);
            }
            break;
        case 1:
            if (-80 < cameraX) {
                cameraX = -80 + MainMenu.toScreenPosition(MainMenu.courseLength);
            }
            int arrived = 0;

            for (i2 = 0; i2 < laneCount; i2++) {
                if (laneX[i2] > MainMenu.courseLength) {
                    laneX[i2] = laneX[i2] - 10001;
                    if (laneX[i2] < MainMenu.courseLength) {
                        laneX[i2] = MainMenu.courseLength;
                        SoundManager.requestPlay(10, 1);
                    }
                } else {
                    arrived += 1;
                }
            }

            if (arrived == laneCount ) {
                if ( (SceneRenderer.isNarratorActive()) ) {
                    MainMenu.setState(3);
                } else {
                    MainMenu.setState(2);
                }
            }
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            // No break: states 2 to 5 pin every lane to the start line, then share the
            // camera-follow code of states 6 and 7.
            for (i2 = 0; i2 < laneCount; i2++) {
                laneX[i2] = MainMenu.courseLength;
            }
        case 6:
        case 7:
            int leader = 0;
            // The leader is the lane with the smallest remaining distance. The starting minimum
            // lies above every pinned position, so some lane is always chosen.
            int minX = MainMenu.courseLength + 9999;
            for (i2 = 0; i2 < laneCount; i2++) {
                if (laneX[i2] < minX) {
                    minX = laneX[i2];
                    leader = i2;
                }
            }
            int targetX;
            // The camera follows the player's lane unless that lane is shielded, in which case it
            // follows the leader.
            if ((laneShielded[0] == false)) {
                targetX = MainMenu.toScreenPosition(laneX[0]) - 80;
            } else {
                targetX = MainMenu.toScreenPosition(laneX[leader]) - 80;
            }

            int frameChanged;
            if (warned && laneStates[0] != 3 || laneShielded[0] || !endSequence) {
                // Sets cameraX to targetX, then adds a look-ahead of walkSpeed scaled by the
                // leader's share of top speed. At full slotSpeed this adds 14 pixels; at half
                // speed it adds 7.
                cameraX += targetX - cameraX;
                frameChanged = walkSpeed * laneHealth[leader] / SceneRenderer.slotSpeed[laneTypes[leader]];
                cameraX += frameChanged;
            } else if (cameraX < boundEnd && laneCount == 5) {
                cameraX += 2;
            }
            if (cameraX > boundEnd) {
                cameraX = boundEnd;
            }
            break;
        case 8:
            if (cameraX < boundEnd) {
                cameraX += 2;
            }
            if (cameraX > boundEnd) {
                cameraX = boundEnd;
            }
            break;
        }
        SceneRenderer.drawGrass(cameraX, cameraY, MainMenu.ground);
        if (gameMode == 2) {
            drawFlags(cameraX, cameraY);
        }

        drawBackground(cameraX, cameraY);
        SceneRenderer.drawSparks(cameraX, cameraY);

        // rankOf is the inverse of rank. For example, rank {2, 0, 1} gives rankOf {1, 2, 0}, so
        // each lane is drawn in the 48-pixel row of its rank position.
        rankOf = new int[(rank = SceneRenderer.sortByScore()).length];
        for (i2 = 0; i2 < rank.length; i2++) {
            rankOf[rank[i2]] = i2;
        }

        for (int i = 0; i < laneCount; i++) {
            int idx = rank[i];
            int imgIdx = -1;
            int imgFrame = 0;

            switch (laneStates[idx]) {
            case 0:
                // A lane pinned at the line shows image 1. Taking the frame modulo 1 keeps it at
                // frame 0, the same as the other single-frame cases below.
                if (laneX[idx] == MainMenu.courseLength) {
                    imgIdx = 1;
                    imgFrame = (int)(MainMenu.elapsedTime / 500L % 1L);
                } else {
                    imgIdx = 3;
                    imgFrame = (int)(MainMenu.elapsedTime / 50L % 4L);
                }
                break;
            case 1:
                // A running lane above two thirds of its type's top speed uses image 4; a slower
                // one uses image 3.
                if (laneHealth[idx] > 2 * SceneRenderer.slotSpeed[laneTypes[idx]] / 3) {
                    imgIdx = 4;
                    imgFrame = (int)(MainMenu.elapsedTime / 50L % 4L);
                } else {
                    imgIdx = 3;
                    imgFrame = (int)(MainMenu.elapsedTime / 50L % 4L);
                }
                break;
            case 2:
                imgIdx = 5;
                imgFrame = (int)(MainMenu.elapsedTime / 200L % 2L);
                break;
            case 3:
                if (laneRank[idx] == 1 && (laneRank[idx] != -1 || idx != 0)) {
                    imgIdx = 7;
                    imgFrame = (int)(MainMenu.elapsedTime / 200L % 4L);
                } else if (laneShielded[idx]) {
                    imgIdx = 0;
                    imgFrame = (int)(MainMenu.elapsedTime / 100L % 3L);
                } else {
                    imgIdx = 8;
                    imgFrame = (int)(MainMenu.elapsedTime / 500L % 1L);
                }
                break;
            case 4:
                imgIdx = 6;
                imgFrame = (int)(MainMenu.elapsedTime / 200L % 3L);
                break;
            case 5:
                imgIdx = 2;
                imgFrame = (int)(MainMenu.elapsedTime / 500L % 1L);
                break;
            }

            Graphics.drawImage(barrierImages[MainMenu.barrier], MainMenu.finishOffset - cameraX, 13 + idx * 48 - cameraY, 0);

            playerX = 0;
            if (gameMode == 2) {
                playerX = laneY[idx] / 3650;
            }
            int screenX;
            screenX = -67 - cameraX + MainMenu.toScreenPosition(laneX[idx]);

            // A lane whose sprite would lie wholly left of the screen (the sprite starts 67 pixels
            // before its position) or past x 240 is drawn as an edge marker in its row.
            if (screenX < -67) {
                Graphics.drawImage(leftMarker, 0, 20 + rankOf[idx] * 48 - cameraY + 9, 0);
            } else if (screenX > 240) {
                Graphics.drawImage(rightMarker, 225, 20 + rankOf[idx] * 48 - cameraY + 9, 0);
            } else {
                if (idx == 0) {
                    int bubbleFrame = (int)(PausableClock.now() / 250L % 2L);
                    int bubbleX = screenX + 14;
                    int bubbleY = playerX - 12 + 8 + rankOf[idx] * 48 - cameraY + 49;
                    Graphics.drawImage(bubbleFrames[bubbleFrame], bubbleX, bubbleY, 0);
                }
                Graphics.drawFrame(imgIdx, imgFrame, laneSprite[idx], screenX, playerX - 12 + 8 + rankOf[idx] * 48 - cameraY);
            }

            if (laneStates[idx] == 1 && !MainMenu.paused) {
                // Sparks are spawned in world coordinates, so cameraX is added back to screenX.
                SceneRenderer.spawnSpark(idx, screenX + cameraX + 33, 59 + rankOf[idx]* 48);
            }
            endX = boundEnd - cameraX;

            if (endX > boundEnd) {
                endX = boundEnd;
            }
            halfW = 21 + endX;
            // A rank still at or above courseLength is a raw value that the placing pass in
            // updateLanes left unconverted. Text is then drawn beside the finish-side position.
            if (laneRank[idx] >= MainMenu.courseLength) {
                Graphics.drawString(halfW, 28 + rankOf[idx] * 48 - cameraY, StringTable.getString(65575), 0);
            }
        }


        halfW = barrierImages[MainMenu.barrier].getWidth() >> 1;
        playerX = MainMenu.finishOffset - cameraX;
        endX = playerX;
        int badgeX = endX + halfW - 15;
        // The shift binds last, so this is (31 - glyph width) >> 1, which centres a digit in the
        // 31-pixel badge. For example, glyph width 7 gives 12.
        int textX = badgeX + (15*2 + 1 - BitmapFont.glyphWidths[0] >> 1);

        for (int i = 0; i < laneCount; i++) {
            int laneIdx = rank[i];
            // Places 1 to 9 get a badge with the digit. A lane marked for a quick start instead
            // shows a text for 700 ms after startTime.
            if (laneRank[laneIdx] > 0 && laneRank[laneIdx] < 10) {
                Graphics.drawImage(badgeImage, badgeX, 18 + rankOf[laneIdx] * 48 - cameraY - (31 - BitmapFont.glyphHeights[0] >> 1), 0);
                Graphics.drawString(textX, 18 + rankOf[laneIdx] * 48 - cameraY, new StringBuffer().append("").append(laneRank[laneIdx]).toString(), 0);
            } else if (laneMarked[laneIdx] && MainMenu.elapsedTime < MainMenu.startTime + 700L) {
                Graphics.drawString(60, 28 + rankOf[laneIdx] * 48 - cameraY, StringTable.getString(65576), 0);
            }
        }
        if (MainMenu.ground == 1) {
            drawRain();
        }

        switch (MainMenu.currentState) {
        case 1:
        case 2:
        case 3:
            for (int i = 0; i < laneCount; i++) {
                if (laneX[i] == MainMenu.courseLength) {
                    int laneYStart = 20 + rankOf[i] * 48 - cameraY + 11;
                    Graphics.drawString(25 - cameraX, laneYStart, SceneRenderer.driverNames[laneTypes[i]], 0);
                    Graphics.setColor(0);
                    Graphics.fillRect(25 - cameraX, laneYStart + 19 + 2, 30, 4);
                    Graphics.setColor(0xff0000);
                    // The divisor is one 28th of the type's starting energy, so a full lane fills
                    // about 28 pixels inside the 30-pixel black frame.
                    Graphics.fillRect(25 - cameraX + 1, laneYStart + 19 + 2 + 1, laneEnergy[i] / (SceneRenderer.slotAngles[laneTypes[i]] / 28), 2);
                }
            }
            break;
        // No break: entering state 4 raises the banner and then draws it, as states 7 and 8 do.
        case 4:
            scrollingOut = true;
        case 7:
        case 8:
            drawBanner();
            break;
        case 5:
            endSequence = true;
            scrollingOut = false;
            Graphics.drawString(-1000, 160, StringTable.getString(65583),0);
            break;
        case 6:
            drawPattern((int)MainMenu.getStateTime());
            break;
        }
    }

    /**
     * Draws gridPattern centred on screen. Once phase passes 700 it shrinks the cell pitch and the
     * square size and slides right. For example, at phase 400 it draws the fixed grid at x 59, y
     * 127 with pitch 11; at phase 1000 the offset is 300, giving pitch 4, size 5 and originX 209.
     */
    public final static void drawPattern(int phase)
    {
        int offset = phase - 700;
        int cell = 11;
        int size = 10;
        int originX = (240 - gridPattern[0].length * cell) / 2;
        int originY = (320 - gridPattern.length * cell) / 2;
        if (offset > 0) {
            cell = 11 - offset / 40;
            size = 10 - offset / 60;
            // The square stays at least 3 pixels so the inner size - 2 fill keeps a positive size.
            if (size < 3) {
                size = 3;
            }
            originX += offset / 2;
        }
        for (int r = 0; r < gridPattern.length; r++) {
            for (int c = 0; c < gridPattern[0].length; c++) {
                if (gridPattern[r][c] > 0) {
                    Graphics.setColor(0x282828);
                    Graphics.fillRect(originX + c * cell, originY +  r * cell, size, size);
                    Graphics.setColor(0xf0f0f0);
                    Graphics.fillRect( originX + c * cell + 1, originY + r * cell + 1, size - 2, size - 2);
                }
            }
        }
    }

    /**
     * Makes every stage intro play again, clears the score and sets league 9, round 0.
     */
    public final static void resetProgress()
    {
        for (int i = 0; i < 3; i++) {
            stageUnlocked[i] = true;
        }
        score = 0;
        progressFlag = false;
        SceneRenderer.currentLeague = 9;
        SceneRenderer.round = 0;
    }

    /**
     * Draws each checkpoint's flag four times, one per 48-pixel lane row, 14 pixels left of the
     * checkpoint's screen position.
     */
    public final static void drawFlags(int scrollX, int scrollY)
    {
        for (int i = 0; i < checkpoints.length; i++) {
            int x = MainMenu.toScreenPosition(checkpoints[i]);
            for (int f = 0; f < 4; f++) {
                Graphics.drawImage(flagImage, x - scrollX - 14, 20 - scrollY + f * 48, 0);
            }
        }
    }

    /**
     * Fills a strip barHeight tall at the screen bottom (y 297 to 319 at the default 23), draws a
     * black line above it and a grey line on its top edge, then the score prefixed with "$ ".
     */
    public final static void drawStatusBar()
    {
        Graphics.setColor(0x9b9b9b);
        Graphics.fillRect(0, 320 - barHeight, 240, barHeight);
        Graphics.setColor(0);
        Graphics.drawLine(0, 320 - barHeight - 1, 240, 320 - barHeight - 1);
        Graphics.setColor(0x6e6e6e);
        Graphics.drawLine(0, 320 - barHeight, 240, 320 - barHeight);
        Graphics.setColor(0xffffff);
        Graphics.drawString(-1000, 320 - barHeight + 1, new StringBuffer().append("$ ").append(score).toString(), 0);
    }




    /**
     * Draws road tiles at the start and finish columns, the grid tiles between them, decorations,
     * and three signs 89, 178 and 267 pixels before the finish. It also stores baseY for later
     * use.
     */
    public final static void drawBackground(int scrollX, int scrollY)
    {
        baseY = -4 - scrollY;

        // baseY + scrollY is -4, so the road rows start at world y -4 and repeat every 49 pixels
        // while y is below 240.
        int y = baseY + scrollY;

        for (; y < 240 ; y += 49) {
            Graphics.drawImage(roadTiles[MainMenu.ground >> 1], -scrollX, y - scrollY, 0);
            Graphics.drawImage(roadTiles[MainMenu.ground >> 1], MainMenu.finishOffset - scrollX, y - scrollY, 0);
        }

        // Limits the grid tiles to the track span, from 20 pixels before the start to 30 past the
        // finish. The clip is widened again before the decor and signs are drawn.
        Graphics.setClip(-20 - scrollX, 0, MainMenu.finishOffset + 20 + 30, 320);

        for (int r = 0; r < 5; r++) {
            for (int x = -20 - scrollX; x < MainMenu.finishOffset - scrollX + 30; x += 105) {
                Graphics.drawImage(gridTiles[MainMenu.ground >> 1], x, 20 + r * 48 - scrollY, 0);
            }
        }
        Graphics.setClip(0, 0, 240, 320);
        drawDecor(scrollX,scrollY);
        int signY = 20 - scrollY;
        Graphics.drawImage(signImages[0], MainMenu.finishOffset - 11 - 89 - scrollX, signY - 29, 0);
        Graphics.drawImage(signImages[1], MainMenu.finishOffset - 11 - 178 - scrollX, signY - 29, 0);
        Graphics.drawImage(signImages[2], MainMenu.finishOffset - 11 - 267 - scrollX, signY - 29, 0);
    }

    /**
     * Plays the narrated intro for gameMode introKind (text block 3, 4 or 5), one line per key 1
     * press, over a still track view. Key 4 aborts it. The PausableClock is paused throughout and
     * resumed on both exits.
     */
    public final static void showIntro(int introKind)
    {
        int textY;

        int kinds[] = {3, 4, 5};

        String texts[] = StringTable.loadBlock(kinds[introKind], -1);

        Graphics.setClip(0, 0, 240, 320);
        int scrollX = -80 + MainMenu.toScreenPosition(MainMenu.courseLength);
        int x = MainMenu.courseLength;

        Graphics.resetClip();
        PausableClock.setPaused(true);
        int lineIndex = 1;

        while(lineIndex <= texts.length) {
            SceneRenderer.showNarrator(1, texts[lineIndex - 1]);
            if(lineIndex >= 3){
                if (introKind == 2) {
                    if (lineIndex == 3) {
                        x = checkpoints[0] + 65535;
                    }
                    if (lineIndex == 4) {
                        x = MainMenu.courseLength / 3;
                    }
                    if (lineIndex == 5) {
                        x = -131070;
                    }
                } else {
                    if (lineIndex == 3) {
                        x = MainMenu.courseLength / 3;
                    }
                    if (lineIndex == 4) {
                        x = -131070;
                    }
                    if (introKind == 1 && lineIndex == 4) {
                        x = 131070;
                    }
                }
                scrollX = -80 + MainMenu.toScreenPosition(x);
            }
            boolean lineComplete = false;
            while (!lineComplete) {
                SoftKeys.pickKeyFlagged(2, 1, true);
                if(Graphics.keyPressed(4)) {
                    PausableClock.setPaused(false);
                    Timing.tick();
                    return;
                }

                Graphics.setClip(0, 0, 240, 320);

                SceneRenderer.drawGrass(scrollX, 0 - 20, 0);
                if (gameMode == 2) {
                    drawFlags(scrollX, 0 - 20);
                }
                drawBackground(scrollX, 0 - 20);

                Graphics.drawImage(barrierImages[MainMenu.barrier], MainMenu.finishOffset - scrollX, 129, 0);

                int animId = 1;
                if (lineIndex == 3) {
                    animId = 3;
                }
                int drawX = -67 - scrollX + MainMenu.toScreenPosition(x);

                int animFrame = (int)(PausableClock.now() / 250L % 2L);
                Graphics.drawImage(bubbleFrames[animFrame], drawX + 14, 92 - cameraY + 49, 0);

                Graphics.drawFrame(animId, 0, MainMenu.targetIndex, drawX, 112);
                if (lineIndex == 2) {
                    drawPattern(400);
                }
                SceneRenderer.drawFrameRows(-1000, 16, 2);
                textY = 16 + (SceneRenderer.contentHeight - 37 >> 1);
                Graphics.drawString(-1000, textY, levelNames[introKind], 0);
                textY += 18;
                Graphics.drawString(-1000, textY, StringTable.getString(65577), 0);

                SceneRenderer.updateNarrator();
                MainMenu.runLoop(3);
                Timing.tick();
                lineComplete = Graphics.keyPressed(1);
            }
            ++lineIndex;
        }
        PausableClock.setPaused(false);
        return;
    }

    /**
     * Sets up a single-lane race (setLevel caps at 10, which means one lane), then runs it.
     */
    public final static void startIntroDone()
    {
        setLevel(10);
        startLevel();
    }

    /**
     * Counts down from 3999 ms, so the display reads 3, 2, 1. For example, 1500 ms after
     * levelStartTime the difference is 2499 and 2 is shown. When it reaches 0, the pause lifts and
     * the timer stops.
     */
    public final static void drawTimer()
    {
        int secondsLeft = 0;


        long timeDiff = 3999L - (MainMenu.nowTick - levelStartTime);
        secondsLeft = (int)(timeDiff / 1000L);

        if (secondsLeft <= 0) {
            timerActive = false;
            MainMenu.paused = false;
            levelStartTime = 0L;
        } else {
            SceneRenderer.drawFrameRows(-1000, -22, 1);
            Graphics.drawString(-1000, 4, new StringBuffer().append("").append(secondsLeft).toString(), 0);
        }
    }

    /**
     * Loads the banner images once. The face sheet and its offsets come from MainMenu.targetIndex,
     * which must be 0 to 5 to index the six-entry offset tables.
     */
    public final static void loadHudImages()
    {
        if (skyImage == null) {
            skyImage = ImageLoader.loadImageRecord((short)-28377,(short)23796);
        }
        if (hpBarFill == null) {
            hpBarFill = ImageLoader.loadImageRecord((short)-2489,(short)15252);
        }
        if (hpBarBack == null) {
            hpBarBack = ImageLoader.loadImageRecord((short)-6075,(short)9622);
        }
        if (coinImage == null) {
            coinImage = ImageLoader.loadImageRecord((short)11594,(short)-8039);
        }
        if (avatarSheet == null) {
            int face = MainMenu.targetIndex;
            avatarSheet = ImageLoader.loadImageNamed(new StringBuffer().append("face").append(face).append(".pim").toString(),
                                                         new StringBuffer().append("face").append(face).append(".ppl").toString());
            int offX[] = {0, 0, 0, 0, -3, 0};
            int offY[] = {0, 0, 0, 3, 6, 3};
            avatarOffsetX = offX[face];
            avatarOffsetY = offY[face];
        }
    }

    /**
     * Hides the banner below the screen and syncs the meter with the player's energy, so no drain
     * is shown for older losses.
     */
    public final static void resetScroll()
    {
        bannerY = 320;
        scrollingOut = false;
        displayedHealth = laneEnergy[0];
    }

    /**
     * Draws the player banner only while scrollingOut is set. It eases the panel to y 252, drains
     * the meter once the panel has arrived, and gives the warning narration once when the meter
     * hits zero.
     */
    public final static void drawBanner()
    {
        if (!scrollingOut) {
            return;
        }
        int step = 0;
        int drop = 0;

        // Same easing as cameraY: a tenth of the gap, at least one pixel. From 320 the first step
        // is -6, to 314.
        step = (252 - bannerY) / 10;
        if (step == 0 && 252 > bannerY) {
            bannerY++;
        } else if (step == 0 && 252 < bannerY) {
            bannerY--;
        } else {
            bannerY += step;
        }
        int bannerTop = bannerY;

        if (displayedHealth > laneEnergy[0] && bannerTop == 252) {
            // The meter drops a tenth of the remaining gap each frame. It snaps to the real value
            // once that tenth is below 65536.
            drop = (displayedHealth - laneEnergy[0]) / 10;
            if (drop < 65536) {
                displayedHealth = laneEnergy[0];
            } else {
                displayedHealth -= drop;
            }
            // Below this level both the meter and the player's energy are forced to zero.
            if (displayedHealth < 2097152) {
                displayedHealth = 0;
                laneEnergy[0] = 0;
            }
            if (displayedHealth == laneEnergy[0]) {
                hitFlash = false;
            }
        }
        if (displayedHealth == 0 && !hitFlash && !warningShown) {
            SceneRenderer.musicEnabled = false;
            SceneRenderer.showNarrator(1,StringTable.getRandomString(9));
            warningShown = true;
        }
        drop = 0;
        int panelY = 9 + bannerTop;
        int hpMeterY = panelY + 19;
        // The divisor is a 64th of the starting energy, so full energy gives 64 pixels, which
        // matches the 64-pixel clip.
        int fillWidth = displayedHealth / (SceneRenderer.slotAngles[laneTypes[0]] / 64);
        Graphics.drawImage(skyImage, 0, bannerTop, 0);
        Graphics.drawImage(coinImage, 112, hpMeterY, 0);
        Graphics.setClip(112, hpMeterY + 4, 64, 12);
        Graphics.drawImage(hpBarBack, 112, hpMeterY + 4, 0);
        // The fill is shifted left by the missing width, so the clip shows only fillWidth pixels.
        // For example, at half energy fillWidth is 32, the image starts at x 80 and x 112 to 143
        // is visible.
        Graphics.drawImage(hpBarFill, 112 - (64 - fillWidth), hpMeterY + 4, 0);
        Graphics.setClip(0, 0, 240, 320);
        Graphics.drawImage(avatarSheet, avatarOffsetX + 112 - 46 + 2, avatarOffsetY + panelY, 0);
        Graphics.setColor(0xffffff);
        Graphics.drawString(115, panelY, SceneRenderer.driverNames[laneTypes[0]], 0);
    }

    /**
     * Fills all eight decoration slots from SeededRandom and loads the decoration images. Type
     * nextInt() % 6 - 1 is at most 4, within the five images; a negative type is skipped by
     * drawDecor.
     */
    public final static void placeDecor(int width, int height)
    {
        for (int i = 0; i < 8; i++) {
            // Positions are remainders of width and height, so their range depends on the sign of
            // nextInt.
            decorTypes[i] = SeededRandom.nextInt() % 6 - 1;
            decorX[i] = SeededRandom.nextInt() % width;
            decorY[i] = SeededRandom.nextInt() % height;
        }
        loadDecor();
    }

    public final static void loadDecor()
    {
        // All five images load together, so checking slot 0 stands for the set. releaseDecor
        // clears all five, so a later call reloads them.
        if (decorImages[0] == null) {
            String names[] = {"decor00", "decor01", "decor02", "decor03", "decor04"};
            for (int i = 0; i < 5; i++) {
                decorImages[i] = ImageLoader.loadImageNamed(names[i] + ".pim", names[i] + ".ppl");
            }
        }
    }

    public final static void releaseDecor()
    {
        for (int i = 0; i < 5; i++) {
            decorImages[i] = null;
        }
    }

    /**
     * Allocates every lane array for a league and rolls each lane's interval, type, sprite, speed
     * and energy. Levels 10 and above become level 10 with one lane; lower levels get four.
     */
    public final static void setLevel(int level)
    {
        int lanes = 4;
        if (level >= 10) {
            lanes = 1;
            level = 10;
        }
        SceneRenderer.roundCount = Graphics.roundValues[level];
        SceneRenderer.round = 0;
        SceneRenderer.currentLeague = level;

        laneCount = lanes;
        laneSpeeds = new int[lanes];
        laneTypes = new int[lanes];
        laneOrder = new int[lanes];
        laneMarked = new boolean[lanes];
        pendingHit = new boolean[lanes];
        laneShielded = new boolean[lanes];

        laneStates = new int[lanes];
        laneX = new int[lanes];
        prevLaneX = new int[lanes];
        laneY = new int[lanes];
        laneHealth = new int[lanes];
        laneVelocity = new int[lanes];
        laneRank = new int[lanes];
        laneEnergy = new int[lanes];
        laneEnergyMax = new int[lanes];
        laneCombo = new int[lanes];
        laneBonus = new int[lanes];
        laneSprite = new int[lanes];

        for (int i = 0; i < lanes; i++)
        {
            // For example, with leagueCount 10, level 8 and a byte of 5, the interval is 500 + 20
            // + 1000 = 1520. When leagueCount - level is 1, the value is then divided by 3.
            MainMenu.intervals[i] = 500 + SeededRandom.nextByte() * 4 + (SceneRenderer.leagueCount - level) * 500;
            if (SceneRenderer.leagueCount - level == 1) {
                MainMenu.intervals[i] /= 3;
            }
            laneCombo[i] = 0;
            laneOrder[i] = i;
            if (i == 0) {
                // Lane 0 is the player and uses MainMenu.targetIndex for both type and sprite.
                laneTypes[0] = MainMenu.targetIndex;
                laneSprite[0] = MainMenu.targetIndex;
            } else {
                laneTypes[i] = SceneRenderer.optionCount + i + level * 3 - 1;
                boolean pick = false;
                // pick a sprite not used by an earlier lane
                while(!pick){
                    if(SceneRenderer.slotData[laneTypes[i]] == 0){
                        laneSprite[i] = SceneRenderer.primarySlots[SeededRandom.nextByte() % SceneRenderer.primarySlots.length];
                    } else {
                        laneSprite[i] = SceneRenderer.secondarySlots[SeededRandom.nextByte() % SceneRenderer.secondarySlots.length];
                    }
                    pick = true;
                    for (int j = 0; j < i; j++) {
                        if (laneSprite[i] == laneSprite[j]) {
                            pick = false;
                        }
                    }
                }
            }

            // Base speed rises by one for each league below leagueCount, plus 0 to 2 from the
            // random byte when that byte is non-negative.
            laneSpeeds[i] = 1 + (SceneRenderer.leagueCount - level) + SeededRandom.nextByte() % 3;
            laneEnergy[i] = SceneRenderer.slotAngles[laneTypes[i]];
            laneEnergyMax[i] = laneEnergy[i];
        }
    }

    /**
     * Starts a new round: it increments the round, clears per-lane flags, and places the lanes
     * behind the start line, spaced by their current rank.
     */
    public final static void resetLanes()
    {
        SceneRenderer.round++;
        alertState = -1;
        int rank[] = SceneRenderer.sortByScore();
        int rankOf[] = new int[rank.length];
        for (int i = 0; i < rank.length; ++i) {
            rankOf[rank[i]] = i;
        }
        for (int i = 0; i < laneCount; i++) {
            laneShielded[i] = false;
            laneMarked[i] = false;
            pendingHit[i] = false;

            laneStates[i] = 0;
            // For example, rank 0 starts courseLength + 200000 back and rank 2 starts courseLength
            // + 600000 back. drawScene's state 1 then rolls them forward.
            laneX[i] = MainMenu.courseLength + 200000 + rankOf[i] * 200000;
            laneHealth[i] = 0;
            laneRank[i] = 0;
            laneEnergyMax[i] = laneEnergy[i];
        }
        rankCounter = 1;
        allDone = false;
    }

    /**
     * Advances every lane by time step t (a fixed-point factor used with fixedMul). It assigns
     * places and handles lanes stopped at startOffset. Once every lane has stopped, it turns the
     * raw ranks into places 1 to n. Returns false while any lane still moves, and at the end true
     * only for a player hit with no narrator active.
     */
    public final static boolean updateLanes(int t)
    {
        boolean result = true;
        int stoppedCount = 0;
        for (int i = 0; i < laneCount; i++)
        {
            prevLaneX[i] = laneX[i];
            switch(laneStates[i])
            {
            case 0:
                // A lane without energy leaves the start as stopped.
                if(laneEnergy[i] <= 0) {
                    laneStates[i] = 3;
                    result = false;
                }
                else {
                    // Hits count only from state 5 on. In state 5 itself they are false starts
                    // that stop and shield the lane.
                    if(pendingHit[i] && MainMenu.currentState >=5) {
                        laneStates[i] = 1;
                        if(i== 0) {
                            warned = true;
                        }
                        pendingHit[i] = false;
                        if (MainMenu.isState(5)) {
                            laneStates[i] = 3;
                            laneShielded[i] = true;
                            if (i == 0) {
                                SceneRenderer.musicEnabled = false;
                                SceneRenderer.showNarrator(1, StringTable.getRandomString(8));
                            }
                        }
                        else
                        {
                            // A hit in state 6 within limitValue ms marks a quick start and gives
                            // a start speed of stepValue percent of top speed. For example,
                            // stepValue 50 gives half of slotSpeed.
                            if(MainMenu.isState(6) && MainMenu.getStateTime() < SceneRenderer.limitValue && gameMode != 1){
                                laneMarked[i] = true;
                                laneHealth[i] = SceneRenderer.stepValue * SceneRenderer.slotSpeed[laneTypes[i]] / 100;
                            }
                        }
                    }
                    result = false;
                }
                break;
            case 1:
                boolean hitCheckpoint = false;
                int laneDelta = 0;

                laneDelta = FixedPoint.fixedMul(laneHealth[i], t);
                laneX[i] = laneX[i] - laneDelta;

                // Acceleration is the type's accel times its time factor, then scaled by
                // speedCurve and powerValues for the current ground, then by t.
                laneDelta = FixedPoint.fixedMul(SceneRenderer.slotAccel[laneTypes[i]], SceneRenderer.slotTimes[laneTypes[i]]);
                laneDelta = FixedPoint.fixedMul(laneDelta, speedCurve[MainMenu.ground]);
                laneDelta = FixedPoint.fixedMul(laneDelta, MainMenu.powerValues[MainMenu.ground]);
                laneHealth[i] = laneHealth[i] + FixedPoint.fixedMul(laneDelta, t);

                if (laneHealth[i] > SceneRenderer.slotSpeed[laneTypes[i]]) {
                    laneHealth[i] = SceneRenderer.slotSpeed[laneTypes[i]];
                }
                if(gameMode == 2)
                {
                    for(int j = 0; j< checkpoints.length; j++)
                    {
                        // A checkpoint is hit when this step's movement window overlaps checkpoint
                        // ± scrollRange. The lane is then set to speed 213000, with sound and
                        // vibration for the player if it came in above 400000.
                        if(laneX[i] < checkpoints[j] + scrollRange && prevLaneX[i] > checkpoints[j]- scrollRange )
                        {
                            if (laneHealth[i] > 400000) {
                                if (i == 0 && alertState == -1) {
                                    SoundManager.requestPlay(8, 1);
                                }

                                if (i == 0) {
                                    Vibration.vibrate(300);
                                }
                            }

                            laneHealth[i] = 213000;
                            hitCheckpoint = true;
                        }
                    }
                }
                if(pendingHit[i]){
                    if(gameMode == 2) {
                        // In mode 2 a hit starts braking only once the lane is more than five
                        // window widths past the first checkpoint. Before that it is a jump (state
                        // 5) with upward speed 655360 and a tenth of its speed lost, unless the
                        // lane is at a checkpoint.
                        if(laneX[i] < checkpoints[0] - 5 * scrollRange) {
                            if(alertState == -1 ){
                                SoundManager.requestPlay(6, 1);
                            }
                            laneStates[i] = 2;
                        }
                        else
                        {
                            if(!hitCheckpoint) {
                                if(i == 0 && alertState == -1) {
                                    SoundManager.requestPlay(7,1);
                                }
                                laneStates[i] = 5;
                                laneVelocity[i] = 655360;
                                laneHealth[i] = laneHealth[i] * 9 / 10;
                            }
                        }
                    } else {
                        laneStates[i] = 2;
                        if(alertState == -1) {
                            SoundManager.requestPlay(6, 1);
                        }
                    }
                    pendingHit[i] = false;
                }
                result = false;
                break;
            case 2:
                laneX[i] -= FixedPoint.fixedMul(laneHealth[i] , t);
                // Braking strength scales with speed, clamped between the type's brake and turn
                // limits, then scaled by the same factors as acceleration and by 190000.
                int laneDelta2 = FixedPoint.fixedMul(SceneRenderer.slotDurations[laneTypes[i]], laneHealth[i]);
                if(laneDelta2 > SceneRenderer.slotTurn[laneTypes[i]]) {
                    laneDelta2 = SceneRenderer.slotTurn[laneTypes[i]];
                }
                if (laneDelta2 < SceneRenderer.slotBrake[laneTypes[i]]) {
                    laneDelta2 = SceneRenderer.slotBrake[laneTypes[i]];
                }
                laneDelta2 = FixedPoint.fixedMul(laneDelta2, SceneRenderer.slotTimes[laneTypes[i]]);
                laneDelta2 = FixedPoint.fixedMul(laneDelta2, speedCurve[MainMenu.ground]);
                laneDelta2 = FixedPoint.fixedMul(laneDelta2, MainMenu.powerValues[MainMenu.ground]);
                laneDelta2 = FixedPoint.fixedMul(laneDelta2, 190000);

                laneHealth[i] = laneHealth[i] - FixedPoint.fixedMul(laneDelta2, t);
                // Outside mode 1 an unranked lane keeps at least 213000, so it cannot fall to the
                // 21300 stop before it has a place.
                if(gameMode != 1 && laneHealth[i] <= 213000 && laneRank[i] <=0) {
                    laneHealth[i] = 213000;
                }
                if(laneHealth[i] <= 21300)
                {
                    laneHealth[i] = 0;
                    laneStates[i] = 3;
                }
                // A new hit while still braking and short of the finish in modes other than 1
                // returns the lane to running.
                if(pendingHit[i] && gameMode != 1 && laneStates[i] == 2 && laneX[i] > 0) {
                    laneStates[i] = 1;
                }
                result = false;
                break;
            case 3:
                stoppedCount++;
                if(laneRank[i] == 0) {
                    // A stopped lane without a place stores 100 plus its remaining distance, so
                    // the placing pass can order it after the lanes that finished.
                    laneRank[i] = 100 + laneX[i];
                }
                break;
            case 4:
                if(laneCooldown[i] > 0) {
                    laneCooldown[i]--;
                }
                stoppedCount++;
                if(i == 0) {
                    // The player leaves cooldown only after the banner's hit flash has also
                    // cleared.
                    if(laneCooldown[i] <= 0 && !hitFlash) {
                        laneStates[i] = 3;
                    }
                    if(laneEnergy[0] == 0) {
                        laneRank[i] = -1;
                    }
                }
                else if(laneCooldown[i] <= 0) {
                    laneStates[i] = 3;
                }
                result = false;
                break;
            case 5:
                laneX[i] = laneX[i] - FixedPoint.fixedMul(laneHealth[i] , t);
                // laneY falls below zero while the upward velocity lasts. The velocity shrinks by
                // 3758096 × t each step, and once laneY turns positive the lane lands at 0 and
                // runs again.
                laneY[i] = laneY[i] - FixedPoint.fixedMul(laneVelocity[i],t);
                laneVelocity[i] = laneVelocity[i] - FixedPoint.fixedMul(3758096,t);
                if(laneY[i] > 0) {
                    laneY[i] = 0;
                    laneStates[i] = 1;
                }
                if(pendingHit[i]) {
                    pendingHit[i] = false;
                }
                result = false;
                break;
            default:
                break;
            }
            // The first step at or past the finish gives the lane the next place in crossing
            // order.
            if(laneX[i] <=0 && laneRank[i] == 0)
            {
                if(alertState == -1) {
                    SoundManager.requestPlay(10, 1);
                }
                laneRank[i] = rankCounter;
                ++rankCounter;
            }
            // A lane below startOffset is held there and put into state 4 with zero speed. A
            // faster lane (above 213000) loses fixedMul(speed, speedLimit) energy and waits 60
            // frames; a slower one loses a quarter of that and waits 30.
            if(laneX[i] < MainMenu.startOffset)
            {
                if (i == 0) {
                    SoundManager.requestPlay(3, 1);
                    alertState = 1;
                    Vibration.vibrate(400);
                    resetScroll();
                    scrollingOut = true;
                    hitFlash = true;
                }
                laneX[i] = MainMenu.startOffset;
                if (laneHealth[i] > 213000) {
                    if(laneEnergy[i] >= 65536) {
                        laneEnergy[i] -= FixedPoint.fixedMul(laneHealth[i], MainMenu.speedLimit);
                    } else {
                        laneEnergy[i] = 0;
                        laneRank[i] = -1;
                    }
                    laneCooldown[i] = 60;
                } else {
                    if(laneEnergy[i] >= 65536){
                        laneEnergy[i] -= FixedPoint.fixedMul(laneHealth[i], MainMenu.speedLimit / 4);
                    } else {
                        laneEnergy[i] = 0;
                        laneRank[i] = -1;
                    }
                    laneCooldown[i] = 30;
                }
                if(laneEnergy[i] <= 0) {
                    laneEnergy[i] = 0;
                    laneRank[i] = -1;
                }
                // In mode 1 any such stop ends the lane's chance of a place.
                if(gameMode == 1) {
                    laneRank[i] = -1;
                }
                laneStates[i] = 4;
                laneHealth[i] = 0;
            }
        }
        // Runs once per round, when every lane is stopped and the flash is over. allDone blocks
        // repeats.
        if(stoppedCount == laneCount && !hitFlash && !allDone) {
            if(laneRank[0] == 1 && alertState == -1) {
                SoundManager.requestPlay(5, 1);
            }
            allDone = true;

            boolean showComment = false;

            // A comment plays on 1 frame in 8 (random byte & 7 == 7), and only when the narrator
            // is idle. A win or a place of 4 and worse picks the comment set.
            if (SceneRenderer.isNarratorActive() || (SeededRandom.nextByte() & 7) != 7) {
            } else {
                showComment = true;
            }
            if (showComment) {
                if (laneRank[0] == 1) {
                    SceneRenderer.musicEnabled = false;
                    SceneRenderer.showNarrator(1,StringTable.getRandomString(15));
                } else if (laneRank[0] >= 4) {
                    SceneRenderer.musicEnabled = false;
                    SceneRenderer.showNarrator(1,StringTable.getRandomString(16));
                }
            }
            if (!SceneRenderer.isNarratorActive() && !MainMenu.isState(8)) {
                MainMenu.setState(8);
            }
            int lane = 0;

            for (lane = 0; lane < laneCount; lane++) {
                if (laneRank[lane] == 0) {
                    laneRank[lane] = 100 + laneX[lane];
                }
            }
            // turn the raw finish values into places 1..n
            boolean marked[] = new boolean[laneCount];
            // Picks the smallest positive value below courseLength among lanes not yet placed, and
            // gives it the next place. For example, values {1, 5100, 2, -1} become {1, 3, 2, -1};
            // -1 and values at or above courseLength are never picked.
            for (int place = 0; place < laneCount; place++) {
                int minValue = MainMenu.courseLength;
                int laneId = -1;
                for (int i = 0; i < laneCount; i++) {
                    if (marked[i]) {
                        continue;
                    }
                    if (laneRank[i] > 0 && laneRank[i] < minValue) {
                        minValue = laneRank[i];
                        laneId = i;
                    }
                }
                if (laneId != -1) {
                    laneRank[laneId] = place + 1;
                    marked[laneId] = true;
                }
            }
        }

        // Ends the impact alert once sound 3 stops, which re-enables the sounds gated on
        // alertState == -1.
        if(alertState > -1)
        {
            boolean soundDone = false;
            if(alertState == 1) {
                if(!SoundManager.isPlaying(3, -1)) {
                    soundDone = true;
                }
                if (soundDone){
                    alertState = -1;
                }
            }
        }

        // After the race, this return value asks to move on only on a player hit and only while
        // the narrator is silent.
        if(stoppedCount == laneCount && !hitFlash) {
            if(pendingHit[0] && !SceneRenderer.isNarratorActive()) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Moves and draws ten rain streaks 5 pixels left and 14 down per line. Each frame they fall 42
     * pixels and drift 15 pixels left unless paused. Streaks past y 320 or not yet placed respawn
     * near the top.
     */
    public final static void drawRain()
    {
        Graphics.setColor(0xc8c8c8);
        for (int i = 0; i < 10; i++) {
            if ((rainY[i] > 320 || rainX[i] == 0 && rainY[i] == 0) && !MainMenu.paused) {
                rainX[i] = SeededRandom.nextInt() % 280;
                rainY[i] = SeededRandom.nextInt() % 53;
            }
            Graphics.drawLine(rainX[i], rainY[i], rainX[i] - 5, rainY[i] + 14);
            if (!MainMenu.paused) {
                rainX[i] -= 15;
                rainY[i] += 42;
            }
        }
    }

    /**
     * Plays the first half of transition type, blocking until transitionDuration has passed and
     * ending on progress 1000. It then arms updateTransition to play the second half, 1000 to
     * 2000, frame by frame.
     */
    public final static void playTransition(int type)
    {
        if (transitionDone) {
            return;
        } else {
            long startTime = PausableClock.now();
            int progress = 0;
            for (int elapsed = (int)(PausableClock.now() - startTime); elapsed < transitionDuration; elapsed = (int)(PausableClock.now() - startTime)) {
                // Maps elapsed time to 0 to 1000. For example, 125 ms of the default 250 gives
                // 500.
                progress = 1000 * elapsed / transitionDuration;
                drawTransition(type, progress);
                Timing.tick();
            }
            drawTransition(type, 1000);
            Timing.tick();
            setTransitionStart(type);
            transitionDone = false;
            return;
        }
    }

    /**
     * Type 0 is the sliding wipe and type 1 the stripes; other types draw nothing.
     */
    public final static void drawTransition(int type, int phase)
    {
        switch (type) {
        case 0:
            drawWipe(phase);
            return;
        case 1:
            drawStripes(phase);
            break;
        default:
            break;
        }
    }

    /**
     * Draws each decoration slot with a non-negative type at its position minus the scroll offset.
     */
    public final static void drawDecor(int scrollX, int scrollY)
    {
        for (int i = 0; i < 8; i++) {
            if(decorTypes[i] >= 0) {
                Graphics.drawImage(decorImages[decorTypes[i]], decorX[i] - scrollX, decorY[i] - scrollY, 0);
            }
        }
    }

    /**
     * Stores the style and resets pauseStart to -1, so the next updateTransition call records a
     * fresh start.
     */
    public final static void setTransitionStart(int type)
    {
        transitionStyle = type;
        pauseStart = -1L;
    }

    /**
     * Draws the second half of the transition, one frame per call. The first call records the
     * start time, and after transitionDuration it draws nothing.
     */
    public final static void updateTransition()
    {
        if (transitionDone) {
            return;
        }
        if (pauseStart == -1L) {
            pauseStart = PausableClock.now();
        }
        int elapsed = (int)(PausableClock.now() - pauseStart);
        if (elapsed > transitionDuration) {
            return;
        } else {
            int progress = elapsed * 1000 / transitionDuration;
            // The progress is offset by 1000 so the draw routines take their second-half branch.
            drawTransition(transitionStyle, progress + 1000);
            SoftKeys.pickKey(-1, -1);
            return;
        }
    }

    /**
     * Covers the screen with a white block whose right edge moves across 240 pixels per 1000
     * phase, with six narrowing stripes (6 down to 1 pixel) spaced 8 pixels apart at the edge. At
     * phase 500 the block covers x 0 to 119. From phase 1000 to 2000 the block slides off to the
     * right with the stripes trailing on its left.
     */
    public final static void drawWipe(int phase)
    {
        int edge = phase * 240 / 1000;
        int savedColor = Graphics.getColor();
        Graphics.setColor(0xffffff);

        Graphics.setClip(0, 0, 240, 320);
        Graphics.fillRect(edge - 240, 0, 240, 320);

        int stripeX = edge + 1;
        if (phase > 1000) {
            int back = 241;
            for (int n2 = 6; n2 > 0; n2--) {
                Graphics.fillRect(edge - back - n2, 0, n2, 320);
                back += n2 + (8 - n2);
            }
        } else {
            for (int n2 = 6; n2 > 0; n2--) {
                Graphics.fillRect(stripeX, 0, n2, 320);
                stripeX += n2 + (8 - n2);
            }
        }
        Graphics.setColor(savedColor);
    }

    /**
     * Draws white bands every 32 pixels that grow from 0 to 33 pixels high as phase goes to 1000.
     * At 33 they overlap and the screen is covered. Phases above 1000 mirror back, so 1500 draws
     * as 500.
     */
    public final static void drawStripes(int phase)
    {
        if (phase > 1000) {
            phase = 2000 - phase;
        }
        int savedColor = Graphics.getColor();
        int stripeH = phase * 33 / 1000;
        Graphics.setColor(0xffffff);

        Graphics.setClip(0, 0, 240, 320);
        for (int y = 0; y < 320; y += 32) {
            Graphics.fillRect(0, y, 240, stripeH);
        }
        Graphics.setColor(savedColor);
    }
}
