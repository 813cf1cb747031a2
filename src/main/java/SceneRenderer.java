/*
 * Runs the between-race screens of a league-based competition. runScene is a state machine: each
 * step it selects a sprite sequence, draws that state's screen, and turns the sequence's cue lists
 * into the next state through fireCues and applyAction. The other methods are drawing and
 * bookkeeping shared by those screens: falling dust and short sparks, the scrolling league card
 * board, result and reward tables built from GameScene's per-lane scores, the podium, a sliding
 * narrator panel that types out text, tiled backgrounds and framed message boxes. All state is
 * held in public static fields. Images load on first use and stay until a release method nulls
 * them, and while the narrator is busy several transitions are held back.
 */
import javax.microedition.lcdui.Image;

public final class SceneRenderer {

	/**
	 * Colour of each of the 40 dust particles; 0 marks a slot that updateDust has never filled, so
	 * it is spawned on its next pass.
	 */
	public static int dustColors[] = new int[40];

	/**
	 * Per-particle phase from 0 to 39 that sets the drawn height: it rises over the first half and
	 * falls over the second.
	 */
	public static int dustPhases[] = new int[40];

	public static int dustX[] = new int[40];

	public static int dustY[] = new int[40];

	public static int dustSizes[] = new int[40];

	public static int dustPalette[] = {
			0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xd9d919,
			0xe6e8fa, 0x8c7853 };

	/**
	 * Moves and draws all 40 particles on each call, respawning any that are unused or have fallen
	 * off the bottom. Parallel arrays indexed by particle share the state, and every random draw
	 * comes from SeededRandom, so the sequence follows that generator's state.
	 */
	public static final void updateDust() {
		for(int i = 0; i < 40; i++) {
			// A particle is respawned once it is unused or below y 320, the screen height. Its new
			// y is negated so it starts above the top edge and falls into view.
			if(dustColors[i] == 0 || dustY[i] > 320) {
				dustColors[i] = dustPalette[SeededRandom.nextByte()
						% dustPalette.length];
				dustPhases[i] = SeededRandom.nextByte() % 40;
				dustX[i] = SeededRandom.nextInt() % 240;
				dustY[i] = -(SeededRandom.nextInt() % 320);
				dustSizes[i] = 8 + SeededRandom.nextByte() % 7;
			}
			// Fall speed is 1 to 5 units scaled by 240/176; a remainder of 3 gives 240*4/176 =
			// 960/176 = 5 pixels this frame.
			dustY[i] += 240 * (1 + SeededRandom.nextByte() % 5) / 176;
			// Sideways drift: remainders 0 to 4 map to -2 to +2 pixels.
			dustX[i] += SeededRandom.nextByte() % 5 - 2;
			dustPhases[i] += 4 + SeededRandom.nextByte() % 5;
			// When a cycle ends the phase restarts and a new colour is picked, so particles
			// flicker through the palette as they fall.
			if(dustPhases[i] >= 40) {
				dustPhases[i] = 0;
				dustColors[i] = dustPalette[SeededRandom.nextByte()
						% dustPalette.length];
			}
			// Triangle wave from phase to height step: phases 0 to 19 give 0 to 4, phases 20 to 39
			// give (40 - phase)/4, so phase 28 gives 3.
			int frame = dustPhases[i] / 4;
			if(dustPhases[i] >= 20) {
				frame = (40 - dustPhases[i]) / 4;
			}
			Graphics.setColor(dustColors[i]);
			// Width and height are both scaled by 240/176; a size of 14 gives 3360/176 = 19 pixels
			// wide.
			Graphics.fillRect(dustX[i], dustY[i], 240 * dustSizes[i] / 176, 240
					* frame / 176);
		}
	}

	/**
	 * Five spark frames. drawSparks indexes them by age without a null check, so they must be
	 * loaded first.
	 */
	public static Image dustImages[] = new Image[5];

	/**
	 * Start time of each of the 16 spark slots in MainMenu.elapsedTime units; -1 marks a free
	 * slot.
	 */
	public static long sparkTimes[] = new long[16];

	public static int sparkX[] = new int[16];

	public static int sparkGroups[] = new int[16];

	public static int sparkY[] = new int[16];

	/**
	 * Per-frame draw offsets that move each later, larger frame further up and left of the spark's
	 * point.
	 */
	public static int sparkOffsetX[] = { -2, -3, -4, -5, -6 };

	public static int sparkOffsetY[] = { -2, -3, -4, -5, -8 };

	/**
	 * Frees every spark slot. The dust images load first because drawSparks indexes them
	 * unchecked.
	 */
	public static final void resetEffects() {
		loadDustImages();
		for(int i = 0; i < 16; i++) {
			sparkTimes[i] = -1;
			sparkX[i] = 0;
			sparkY[i] = 0;
		}
	}

	public static final void loadDustImages() {
		// Loads only while the first entry is null; releaseDustImages nulls all five so the next
		// call reloads them.
		if(dustImages[0] == null) {
			String names[] = { "dust_00", "dust_01", "dust_02",
					"dust_03", "dust_04" };
			for(int i = 0; i < 5; i++) {
				dustImages[i] = ImageLoader.loadImageNamed(names[i]
						+ ".pim", names[i] + ".ppl");
			}
		}
	}

	public static final void releaseDustImages() {
		for(int i = 0; i < 5; i++) {
			dustImages[i] = null;
		}
	}

	// At most four live sparks per group.
	public static final void spawnSpark(int group, int x, int y) {
		// Counts the live sparks already in this group so the limit of four can be kept.
		int count = 0;
		for(int i = 0; i < 16; i++) {
			if(sparkTimes[i] != -1 && sparkGroups[i] == group) {
				count++;
			}
		}
		if(count >= 4) {
			return;
		}
		// Takes the first free slot. If all 16 are busy the spark is dropped without notice.
		for(int i = 0; i < 16; i++) {
			if(sparkTimes[i] == -1) {
				sparkTimes[i] = MainMenu.elapsedTime;
				sparkX[i] = x;
				sparkY[i] = y;
				sparkGroups[i] = group;
				return;
			}
		}
	}

	/**
	 * Draws each live spark at its world position minus the scroll offset. Its age picks the
	 * frame, and it expires after five frames.
	 */
	public static final void drawSparks(int scrollX, int scrollY) {
		for(int i = 0; i < 16; i++) {
			if(sparkTimes[i] == -1) {
				continue;
			}
			// Each frame lasts 100 time units, so a spark aged 230 shows frame 2 and is freed once
			// it reaches 500.
			int frame = (int) (MainMenu.elapsedTime - sparkTimes[i]) / 100;
			if(frame >= 5) {
				sparkTimes[i] = -1;
				continue;
			}
			Graphics.drawImage(dustImages[frame], sparkX[i]
					+ sparkOffsetX[frame] - scrollX, sparkY[i]
					+ sparkOffsetY[frame] - scrollY, 0);
			// While not paused, sparks drift 2 pixels up and left per call and are freed once more
			// than 10 pixels past the left edge of the view.
			if(!MainMenu.paused) {
				sparkY[i] -= 2;
				sparkX[i] -= 2;
				if(sparkX[i] - scrollX < -10) {
					sparkTimes[i] = -1;
				}
			}
		}
	}

	public static Image backgroundImage = null;

	/**
	 * Redraws the full-screen background under a full-screen clip. With null text only the
	 * background is drawn. Otherwise a one-row frame is drawn at y, with the text offset by
	 * (contentHeight - 19) >> 1, which is 22 when contentHeight is 63.
	 */
	public static final void drawMessage(String text, int y) {
		Graphics.setClip(0, 0, 240, 320);
		if(backgroundImage == null) {
			backgroundImage = ImageLoader.loadImageRecord(
					(short) -13457, (short) 1724);
		}
		Graphics.drawImage(backgroundImage, 0, 0, 0);
		if(text != null) {
			drawFrame(-1000, y);
			Graphics.drawString(-1000, y + (contentHeight - 19 >> 1), text, 0);
		}
	}

	/**
	 * Draws a four-row panel. Every array must hold at least four entries. Type 0 shows names with
	 * +bonus and a badge at x 125 when the value is at least 0. Type 1 shows names, values,
	 * bonuses and a badge at x 40. Type 2 shows names and values with a badge at x 40 and never
	 * reads bonuses, so showResults can pass null. Once x2 is set it applies to every later row.
	 */
	public static final void drawOptionList(int type, int selected,
			String[] names, int[] values, int[] bonuses) {
		if(GameScene.badgeImage == null) {
			GameScene.badgeImage = ImageLoader.loadImageRecord((short) -14148,
					(short) 1391);
		}
		int x2 = -1;
		int lineY = 0;
		// With contentHeight 63: rowH = 115/6 = 19 and the panel top is 19*3 + 63 = 120. The rows
		// then start at 122, 157, 192 and 227, each 33 pixels high with a 2-pixel gap.
		int rowH = (320 - (142 + contentHeight)) / 6;
		int totalH = rowH * 3 + contentHeight;
		Graphics.setColor(0x282828);
		Graphics.fillRect(34, totalH, 172, 142);
		totalH += 2;
		for(int i = 0; i < 4; i++) {
			if(i > 0) {
				totalH += 35;
			}
			lineY = totalH + 7;
			if(i == selected) {
				// Pulse the highlighted row once per second.
				int t = (int) (PausableClock.now() % 1000);
				if(t > 500) {
					t = 1000 - t;
				}
				int bright = 160;
				bright += -64 * t / 500;
				Graphics.setColor(bright, bright, bright);
			} else {
				Graphics.setColor(0xB4B4B4);
			}
			Graphics.fillRect(36, totalH, 168, 33);
			switch(type) {
				case 0:
					if(values[i] >= 0) {
						x2 = 125;
					}
					Graphics.drawString(44, lineY, names[i], 0);
					if(bonuses[i] > 0) {
						Graphics.drawString(174, lineY, "+"
								+ bonuses[i], 0);
					}
					break;
				case 1:
					x2 = 40;
					Graphics.drawString(78, lineY, names[i], 0);
					Graphics.drawString(152, lineY, "" + values[i], 0);
					if(bonuses[i] > 0) {
						Graphics.drawString(174, lineY, "+"
								+ bonuses[i], 0);
					}
					break;
				case 2:
					x2 = 40;
					Graphics.drawString(78, lineY, names[i], 0);
					Graphics.drawString(152, lineY, "" + values[i], 0);
					break;
			}
			if(x2 > 0) {
				Graphics.drawImage(GameScene.badgeImage, x2, totalH + 1, 0);
				// Draws the one-based row number centred in the 31-pixel badge using the width of
				// glyph 0.
				Graphics.drawString(x2
						+ (31 - BitmapFont.glyphWidths[0]) / 2, lineY,
						"" + (i + 1), 0);
			}
		}
	}

	/**
	 * Lists lanes in descending laneCombo order and highlights the row that lane 0 landed on.
	 * isFinished also advances the narrator panel drawn over the table.
	 */
	public static final void showResults() {
		int[] order = sortByScore();
		int[] scores = new int[4];
		String[] names = new String[4];
		int selected = 0;
		// Message y is rowH doubled: 19 << 1 = 38 with contentHeight 63.
		int y = (320 - (142 + contentHeight)) / 6 << 1;
		for(int i = 0; i < GameScene.laneCount; i++) {
			int lane = order[i];
			if(lane == 0) {
				selected = i;
			}
			names[i] = driverNames[GameScene.laneTypes[lane]];
			scores[i] = GameScene.laneCombo[lane];
		}
		drawMessage(StringTable.getString(65581), y);
		drawOptionList(2, selected, names, scores, null);
		isFinished();
		Timing.tick();
	}

	/**
	 * Places lanes by their one-based laneRank and shows the bonus each place earns. The values
	 * array stays all zero, so with type 0 every row gets a badge at x 125.
	 */
	public static final void showAwards() {
		int last = GameScene.laneCount - 1;
		sortByScore();
		int[] values = new int[4];
		int[] bonuses = new int[4];
		String[] names = new String[4];
		int selected = 0;
		int y = (320 - (142 + contentHeight)) / 6 << 1;
		for(int i = 0; i < GameScene.laneCount; i++) {
			// laneRank 2 fills row 1. Ranks outside 1 to 4 are assigned rows counting back from
			// the last one.
			int place = GameScene.laneRank[i] - 1;
			if(place > 3 || place < 0) {
				// Unplaced lanes fill the remaining places from the back.
				place = last;
				last--;
			}
			if(i == 0) {
				selected = place;
			}
			names[place] = driverNames[GameScene.laneTypes[i]];
		}
		// Bonuses 4, 3, 2, 1 go to rows 0 up to last. Rows that unplaced lanes took from the back
		// get none; with four lanes and one unplaced, rows 0 to 2 get 4, 3 and 2 and row 3 gets 0.
		for(int i = 0; i < GameScene.laneCount && i <= last; i++) {
			bonuses[i] = 4 - i;
		}
		drawMessage(StringTable.getString(65589), y);
		drawOptionList(0, selected, names, values, bonuses);
		Timing.tick();
	}

	/**
	 * Time at which updateRewards may next move a bonus point into the scores.
	 */
	public static long nextTallyTime = 0L;

	// Moves bonus points into the scores one per second; true once nothing is left.
	public static final boolean updateRewards() {
		// done becomes true only on a tally step that falls within 5 seconds of the scheduled time
		// and finds no lane with bonus left. A call that arrives later than that, such as the
		// first call while nextTallyTime is still 0, only re-arms the timer, moves nothing and
		// returns false.
		boolean done = false;
		int y = (320 - (142 + contentHeight)) / 6 << 1;
		if(PausableClock.now() > nextTallyTime) {
			if(PausableClock.now() < nextTallyTime + 5000L) {
				done = true;
				for(int i = 0; i < GameScene.laneCount; i++) {
					if(GameScene.laneBonus[i] > 0) {
						GameScene.laneBonus[i]--;
						GameScene.laneCombo[i]++;
						done = false;
					}
				}
			}
			nextTallyTime = PausableClock.now() + 1000L;
		}
		// The table is rebuilt on every call, so rows re-sort live as points move across.
		int[] order = sortByScore();
		int[] scores = new int[4];
		int[] bonuses = new int[4];
		String[] names = new String[4];
		int selected = 0;
		for(int i = 0; i < GameScene.laneCount; i++) {
			int lane = order[i];
			if(lane == 0) {
				selected = i;
			}
			names[i] = driverNames[GameScene.laneTypes[lane]];
			scores[i] = GameScene.laneCombo[lane];
			bonuses[i] = GameScene.laneBonus[lane];
		}
		drawMessage(null, y);
		drawOptionList(1, selected, names, scores, bonuses);
		Timing.tick();
		return done;
	}

	/**
	 * Makes drawPodium play its rank sound once; cue action 13 clears it before the podium state
	 * starts.
	 */
	public static boolean sceneStarted;

	public static Image podiumImage = null;

	/**
	 * Per-rank position of the figure relative to the podium image.
	 */
	public static int podiumOffsetX[] = { 53, 10, 94, -27 };

	public static int podiumOffsetY[] = { 19, 33, 44, 81 };

	/**
	 * Podium screen for the rank from computeRank. Rank 3 uses the second grass set plus rain and
	 * the animation-0 loop of 3 frames at 100 ms. Rank 0 uses animation 7 over 4 frames at 200 ms
	 * and adds dust. The figure sits at the podium origin (59, 125) plus the rank offset, minus 33
	 * and 67; rank 1 lands at (36, 91).
	 */
	public static final void drawPodium() {
		Graphics.beginFrame();
		if(rank == 3) {
			drawGrass(0, 0, 1);
		} else {
			drawGrass(0, 0, 0);
		}
		if(!sceneStarted) {
			sceneStarted = true;
			switch(rank) {
				case 0:
					SoundManager.requestPlay(5, 1);
					break;
				case 1:
				case 2:
					SoundManager.requestPlay(2, 1);
					break;
				case 3:
					SoundManager.requestPlay(3, 1);
					break;
				default:
					break;
			}
		}
		if(podiumImage == null) {
			podiumImage = ImageLoader.loadImageRecord((short) -20930,
					(short) 25581);
		}
		Graphics.drawImage(podiumImage, 59, 125, 0);
		// Shows the prize amount when one was won, or a different table string when it was not.
		if(prize > 0) {
			Graphics.drawString(-1000, 200, StringTable.getString(65579)
					+ " $ " + prize, 0);
		} else {
			Graphics.drawString(-1000, 200, StringTable.getString(65580), 0);
		}
		int animation = 1;
		int frame = (int) (PausableClock.elapsed() / 500L % 1L);
		if(rank == 0) {
			animation = 7;
			frame = (int) (PausableClock.elapsed() / 200L % 4L);
		}
		if(rank == 3) {
			GameScene.drawRain();
			animation = 0;
			frame = (int) (PausableClock.elapsed() / 100L % 3L);
		}
		Graphics.drawFrame(animation, frame, MainMenu.targetIndex, 59
				+ podiumOffsetX[rank] - 33, 125 + podiumOffsetY[rank] - 67);
		if(rank == 0) {
			updateDust();
		}
		isFinished();
		Timing.tick();
	}

	/**
	 * Current banner y; starting at -20 lets it ease down from above the screen.
	 */
	public static int bannerY = -20;

	/**
	 * Eases bannerY toward target by a tenth of the remaining distance, and by at least one pixel
	 * until it arrives; from -20 toward a target of 100 the first step is 12. It then draws a
	 * two-row frame holding the round and roundCount text and the name of the current game mode.
	 */
	public static final void drawRoundBanner() {
		int target = 160 - ((contentHeight >> 1) + GameScene.barHeight);
		int step = (target - bannerY) / 10;
		if(step == 0 && target > bannerY) {
			bannerY++;
		} else if(step == 0 && target < bannerY) {
			bannerY--;
		} else {
			bannerY += step;
		}
		int y = bannerY;
		drawFrameRows(-1000, y, 2);
		int textY = y + 22;
		Graphics.drawString(-1000, textY, StringTable.getString(65585)
				+ " " + round + " " + StringTable.getString(65584)
				+ " " + roundCount, 0);
		Graphics.drawString(-1000, textY + 18,
				GameScene.levelNames[GameScene.gameMode], 0);
	}

	public static int scrollPos = 0;

	public static int cardGap;

	public static int cardTop;

	public static boolean needsTimeReset;

	/**
	 * League board: cards for leagues 9 down to 0 are laid out left to right, 159 + cardGap apart.
	 * scrollPos eases by a fifth of the gap, at least one pixel, until the current league's card
	 * sits at x 40. The prompt, arrows and wobbling icon appear only once the board has come to
	 * rest.
	 */
	public static final void drawBoard() {
		Graphics.scrollOffset = 0;
		// Target offset of the selected card; league 7 with cardGap 29 gives 2 * 188 = 376.
		int target = (9 - currentLeague) * (159 + cardGap);
		int step = (target - scrollPos) / 5;
		if(step == 0) {
			if(scrollPos > target) {
				scrollPos--;
			}
			if(scrollPos < target) {
				scrollPos++;
			}
		} else {
			scrollPos += step;
		}
		Graphics.setClip(0, 0, 240, 320);
		drawLargeTiles(scrollPos, 0);
		Graphics.setColor(0xffffff);
		int bottom = 320 - GameScene.barHeight - 22 - 18;
		int left = 40 - scrollPos;
		int cardY = 0;
		for(int league = 9; league >= 0; league--) {
			int cardX = left + (9 - league) * (159 + cardGap);
			// Centres the 178-pixel card in the space above the prompt.
			cardY = bottom - 178 >> 1;
			drawCard(league, cardX, cardY);
		}
		Graphics.glassFrameTop = cardY + 72;
		if(scrollPos == target) {
			// Moves the wobble clock 500 ms on, so drawWobblingTitle starts from a zero offset
			// with the icon centred.
			if(needsTimeReset) {
				animStartTime = (int) (PausableClock.elapsed() - 500L);
				needsTimeReset = false;
			}
			drawFrame(-1000, bottom);
			Graphics.drawString(-1000, bottom + 11,
					StringTable.getString(65582), 0);
			boolean canScrollLeft = true;
			boolean canScrollRight = true;
			// The left arrow is off at the first card. The right arrow is off only past the ninth
			// card's position, which only the last card's target reaches.
			if(scrollPos <= 40) {
				canScrollLeft = false;
			} else if(scrollPos > 40 + 8 * (159 + cardGap)) {
				canScrollRight = false;
			}
			Graphics.drawScrollArrows(canScrollLeft, canScrollRight, cardGap);
			// Free space between the card bottoms and the prompt; the icon is centred in it.
			int space = bottom - (cardTop + 172);
			drawWobblingTitle(bottom - (space >> 1), space);
		}
		GameScene.drawStatusBar();
		updateNarrator();
		Timing.tick();
	}

	public static int currentLeague = 9;

	public static int roundCount = 0;

	public static int round = 0;

	public static int leagueCount = 10;

	/**
	 * Zero-based place of lane 0 set by computeRank; 3 or more wins nothing.
	 */
	public static int rank = 0;

	public static int prize = 0;

	// prize money for places 1 to 3, league 0 (the hardest) to 9 (the first)
	public static int prizeTable[][] = { { 5000, 2500, 1200 },
			{ 4000, 2000, 1000 }, { 3200, 1600, 800 }, { 2500, 1250, 600 },
			{ 2000, 1000, 500 }, { 1500, 750, 400 }, { 1100, 550, 300 },
			{ 800, 400, 200 }, { 500, 250, 120 }, { 300, 150, 80 } };

	// the entry fee of each league; the first one is free
	public static int leagueFees[] = { 2500, 2000, 1600, 1200, 900, 600, 400,
			200, 100, 0 };

	public static int leagueValues[];

	/**
	 * Place is the number of lanes whose combo is strictly above lane 0's, so ties go to lane 0.
	 * Combos {7, 9, 7, 3} give place 1 and prizeTable[currentLeague][1], which is also added to
	 * GameScene.score.
	 */
	public static final int computeRank() {
		int place = 0;
		for(int i = 1; i < GameScene.laneCount; i++) {
			if(GameScene.laneCombo[i] > GameScene.laneCombo[0]) {
				place++;
			}
		}
		rank = place;
		if(place < 3) {
			prize = prizeTable[currentLeague][place];
			GameScene.score += prize;
		} else {
			prize = 0;
		}
		return place;
	}

	/**
	 * Selection sort of lane indices by descending laneCombo. Each pass takes the highest unused
	 * lane, and the strict comparison keeps the lower index first on ties; combos {5, 8, 5} give
	 * {1, 0, 2}.
	 */
	public static final int[] sortByScore() {
		int order[] = new int[GameScene.laneCount];
		boolean used[] = new boolean[GameScene.laneCount];
		for(int i = 0; i < GameScene.laneCount; i++) {
			int best = -1;
			for(int j = 0; j < GameScene.laneCount; j++) {
				if(!used[j] && GameScene.laneCombo[j] > best) {
					order[i] = j;
					best = GameScene.laneCombo[j];
				}
			}
			used[order[i]] = true;
		}
		return order;
	}

	/**
	 * Adds each lane's whole pending bonus at once and leaves laneBonus as it was.
	 */
	public static final void applyRewards() {
		for(int i = 0; i < GameScene.laneCount; i++) {
			GameScene.laneCombo[i] += GameScene.laneBonus[i];
		}
	}

	/**
	 * Also replaces levelCleared with a new array of ten false entries.
	 */
	public static final void resetRewards() {
		GameScene.levelCleared = new boolean[10];
		for(int i = 0; i < GameScene.laneCount; i++) {
			GameScene.laneBonus[i] = 0;
		}
	}

	/**
	 * Hands out bonuses by finishing order: the lane with the lowest laneRank below courseLength
	 * gets laneCount, the next gets laneCount - 1, and so on. Each picked rank is set to -1 so it
	 * is not picked again, which means laneRank is consumed here. Ranks {2, 1, 3, -1} give lane 1
	 * a bonus of 4, lane 0 a bonus of 3, lane 2 a bonus of 2 and lane 3 none.
	 */
	public static final void assignRanks() {
		resetRewards();
		for(int i = 0; i < GameScene.laneCount; i++) {
			int minRank = MainMenu.courseLength;
			int laneIdx = -1;
			for(int j = 0; j < GameScene.laneCount; j++) {
				if(GameScene.laneRank[j] != -1
						&& GameScene.laneRank[j] < minRank) {
					minRank = GameScene.laneRank[j];
					laneIdx = j;
				}
			}
			if(laneIdx != -1) {
				GameScene.laneBonus[laneIdx] = GameScene.laneCount - i;
				GameScene.laneRank[laneIdx] = -1;
			}
		}
	}

	/**
	 * Runs states until one is negative, or until a cue, flag or state 255 ends it. Entry cues
	 * fire once before the loop, and each pass does one main-loop step before drawing.
	 */
	public static final void runScene(int state) {
		Graphics.resetClip();
		fireCues(state, SpriteSequences.getEntryCues(state));
		while(state >= 0) {
			SpriteSequences.selectSequence(state);
			MainMenu.runLoop(1);
			// These states keep sound 0 looping and restart it if it has stopped.
			if(state == 2 || state == 18 || state == 6) {
				if(!SoundManager.isPlaying(0, -1)) {
					SoundManager.requestPlay(0, -1);
					SoundManager.update();
				}
			}
			int nextLabel = -1;
			// State 14 reads keys itself through pollKeys, so its pending keys and focus are not
			// cleared.
			if(state != 14) {
				Graphics.pendingKeys = 0;
				Graphics.focusIndex = 0;
			}
			switch(state) {
				case 2:
					if(!GameScene.progressFlag
							&& SpriteSequences.getCurrentIndex() == 0) {
						SpriteSequences.setCursor(1);
					}
					drawPageText(state);
					Timing.tick();
					break;
				case 6:
					MainMenu.updateMenu();
					break;
				case 16:
					drawPodium();
					break;
				case 7:
				case 8:
				case 10:
				case 11:
				case 12:
					drawBoard();
					break;
				case 9:
					drawPageText(state);
					updateNarrator();
					Timing.tick();
					break;
				case 13:
					showAwards();
					break;
				case 14:
					nextLabel = Graphics.pollKeys();
					break;
				case 15:
					showResults();
					break;
				case 17:
					if(updateRewards()) {
						MainCanvas.keysPressed |= 1;
					}
					break;
				default:
					drawPageText(state);
					Timing.tick();
					break;
			}
			// Transitions wait until MainMenu reports the step settled, except in states 0 and 1.
			if(!MainMenu.isSettled() && state != 0 && state != 1) {
				continue;
			}
			int next = fireCues(state, SpriteSequences.getKeyFrame());
			// Key 64 on the board jumps to state 14, and a poll result of 7 returns to the board.
			if(state == 7 && Graphics.keyPressed(64)) {
				next = 14;
			} else if(nextLabel == 7) {
				next = 7;
			}
			// Going to the awards with lane 0 at zero energy plays a transition and goes back to
			// the board.
			if(next == 13 && GameScene.laneEnergy[0] == 0) {
				GameScene.playTransition(0);
				next = 7;
			}
			// Flags set by actions 5, 26 and 33 override the cue result. With exitPending set the
			// loop returns and leaves the flag set for the caller.
			if(returnToMenu) {
				if(exitPending) {
					return;
				}
				returnToMenu = false;
				next = 7;
			} else if(retryRequested) {
				if(exitPending) {
					return;
				}
				retryRequested = false;
				next = 6;
			} else if(exitRequested) {
				return;
			}
			// Exit cues of the old state run before switching and entry cues of the new one after
			// it; their returned states are discarded. State 255 returns before any entry cues.
			if(next != state) {
				if(next == 3 || next == 4) {
					SoftKeys.pickKey(-1, -1);
				}
				fireCues(state,
						SpriteSequences.getExitCues(state));
				state = next;
				if(next == 255) {
					return;
				}
				Graphics.resetClip();
				fireCues(state, SpriteSequences.getEntryCues(state));
			}
		}
	}

	public static Image tileSmall;

	public static Image tileLarge;

	/**
	 * Fills the screen with tiles that repeat every 87 pixels across scrollX and every 131 down
	 * scrollY. Each start offset is brought to 0 or below so the first tile covers the edge;
	 * scrollX -30 gives 30 - 87 = -57.
	 */
	public static final void drawLargeTiles(int scrollX, int scrollY) {
		if(tileLarge == null) {
			tileLarge = ImageLoader.loadImageRecord((short) -23105,
					(short) 26732);
		}
		int x0 = -(scrollY % 131);
		int y0 = -(scrollX % 87);
		if(x0 > 0) {
			x0 -= 131;
		}
		if(y0 > 0) {
			y0 -= 87;
		}
		for(int y = x0; y < 320; y += 131) {
			for(int x = y0; x < 240; x += 87) {
				Graphics.drawImage(tileLarge, x, y, 0);
			}
		}
	}

	/**
	 * Same tiling with a 44-pixel tile in both directions.
	 */
	public static final void drawSmallTiles(int scrollX, int scrollY) {
		if(tileSmall == null) {
			tileSmall = ImageLoader.loadImageRecord((short) 15148,
					(short) -2305);
		}
		int x0 = -(scrollY % 44);
		int y0 = -(scrollX % 44);
		if(x0 > 0) {
			x0 -= 44;
		}
		if(y0 > 0) {
			y0 -= 44;
		}
		for(int y = x0; y < 320; y += 44) {
			for(int x = y0; x < 240; x += 44) {
				Graphics.drawImage(tileSmall, x, y, 0);
			}
		}
	}

	/**
	 * Index of the loaded grass set; -1 means none is loaded yet.
	 */
	public static int biome = -1;

	public static Image grassTiles[];

	public static int tileMap[][];

	/**
	 * Loads the tile set for biomeIdx when it changes and builds a new random 12 by 9 map. It then
	 * tiles 27-pixel cells across the screen, wrapping through the map as the scroll advances.
	 */
	public static final void drawGrass(int scrollX, int scrollY,
			int biomeIdx) {
		if(biome != biomeIdx || grassTiles == null) {
			if(biomeIdx == 0) {
				grassTiles = GameScene
						.loadImageSet(new String[] { "grass0",
								"grass1", "grass2", "grass3",
								"grass4", "grass5", "grass6" });
			} else if(biomeIdx == 1) {
				grassTiles = GameScene
						.loadImageSet(new String[] { "rgrass0",
								"rgrass1", "rgrass2", "rgrass3",
								"rgrass4", "rgrass5", "rgrass6" });
			} else if(biomeIdx == 2) {
				grassTiles = GameScene
						.loadImageSet(new String[] { "snow0",
								"snow1", "snow2", "snow3",
								"snow4", "snow5", "snow6" });
			}
			biome = biomeIdx;
			// Random tile layout; the plain first tile is the most common.
			tileMap = new int[12][];
			for(int i = 0; i < tileMap.length; i++) {
				tileMap[i] = new int[9];
				for(int j = 0; j < tileMap[i].length; j++) {
					// Remainders from the tile count up to tile count + 3 that have no tile fall
					// back to tile 0, so with seven tiles, tile 0 takes 5 of the 11 remainders 0
					// to 10.
					tileMap[i][j] = SeededRandom.nextByte()
							% (grassTiles.length + 4);
					if(tileMap[i][j] >= grassTiles.length) {
						tileMap[i][j] = 0;
					}
				}
			}
		}
		int x0 = -(scrollY % 27);
		int y0 = -(scrollX % 27);
		if(x0 > 0) {
			x0 -= 27;
		}
		if(y0 > 0) {
			y0 -= 27;
		}
		int startX = 0;
		// The added bias keeps the dividend positive for normal scroll values. scrollX 54 gives
		// 27054/27 = 1002, which mod 9 starts at column 3, and scrollY 0 gives 100 mod 12, which
		// starts at row 4.
		startX = (scrollX + 27000) / 27
				% tileMap[0].length;
		if(startX < 0) {
			startX += tileMap[0].length;
		}
		int col = startX;
		int row = 0;
		row = (scrollY + 2700) / 27
				% tileMap.length;
		if(row < 0) {
			row += tileMap.length;
		}
		for(int y = x0; y < 320; y += 27) {
			for(int x = y0; x < 240; x += 27) {
				Graphics.drawImage(grassTiles[tileMap[row][col]], x, y, 0);
				col++;
				if(col >= tileMap[row].length) {
					col = 0;
				}
			}
			// Each screen row restarts at the same map column, so the tiles line up vertically.
			col = startX;
			row++;
			if(row >= tileMap.length) {
				row = 0;
			}
		}
	}

	public static long animStartTime;

	/**
	 * Offset is a sawtooth with a period of about one second. It rises linearly from -range/2 to
	 * +range/2 and then jumps back; height 40 at 750 ms gives (15000 - 10000)/1000 = 5. The icon
	 * is drawn at x 105, 11 pixels above that point.
	 */
	public static final void drawWobblingTitle(int y, int height) {
		long elapsed = PausableClock.elapsed() - animStartTime;
		int range = height >> 1;
		int offset = (int) ((elapsed % 1001 * range - 500 * range) / 1000);
		Graphics.drawImage(MainMenu.iconImage, 105, y + (offset - 11), 0);
	}

	public static Image arrowLeft;

	public static Image arrowRight;

	/**
	 * Start character of each text page. Entry p + 1 is written after page p is drawn, so the
	 * forward arrow knows whether text remains.
	 */
	public static int textPositions[] = new int[30];

	/**
	 * Bit 3 of this counter blinks the page arrows, 8 calls on and 8 off.
	 */
	public static int frameCounter;

	public static int pageIndex = 0;

	/**
	 * Cached length of the paged text; 0 means not yet read, and it is reset whenever the paged
	 * mode ends.
	 */
	private static int textLength;

	/**
	 * Builds the on or off setting label with an arrow on the side that can be toggled.
	 */
	public static final String arrowLabel(boolean on) {
		String label;
		if(on) {
			label = StringTable.getString(65553) + ">";
		} else {
			label = "<" + StringTable.getString(65554);
		}
		return label;
	}

	/**
	 * Two modes. Looping sequences show paged text in a 206 by 262 box, turned with keys 32 and
	 * 64. Other sequences show the title or menu with a caption and left and right arrows. The
	 * first paged frame while Timing.enabled is set sleeps 2 seconds once and clears that flag.
	 */
	public static final void drawPageText(int state) {
		if(arrowLeft == null) {
			arrowLeft = ImageLoader.loadImageRecord((short) -5151,
					(short) 9778);
		}
		if(arrowRight == null) {
			arrowRight = ImageLoader.loadImageRecord((short) 10427,
					(short) -6808);
		}
		if(SpriteSequences.isLooping()) {
			Graphics.setClip(0, 0, 240, 320);
			if(Timing.enabled) {
				Timing.enabled = false;
				Timing.sleep(2000L);
			}
			MainMenu.drawMainMenu(false);
			drawSmallTiles(0, 0);
			frameCounter++;
			String message = SpriteSequences.getLabel(0);
			if(textLength == 0) {
				textLength = message.length();
			}
			if(pageIndex > 0 && (frameCounter & 8) > 0) {
				Graphics.drawImage(arrowLeft, 113, 2, 0);
			}
			if(textPositions[pageIndex + 1] < textLength
					&& (frameCounter & 8) > 0) {
				Graphics.drawImage(arrowRight, 113, 308, 0);
			}
			Graphics.setColor(44, 76, 112);
			textPositions[pageIndex + 1] = Graphics.drawWrappedText(17, 29,
					206, 262, message, 0, textPositions[pageIndex],
					9999, true);
			if(Graphics.keyPressed(32) && pageIndex > 0) {
				pageIndex--;
			} else if(Graphics.keyPressed(64)
					&& textPositions[pageIndex + 1] < textLength) {
				pageIndex++;
			}
		} else {
			pageIndex = 0;
			textLength = 0;
			if(state == 0 || state == 1) {
				MainMenu.drawTitle();
			} else if(!MainMenu.drawMainMenu(true)) {
				return;
			}
			int animState = SpriteSequences.getCurrentIndex();
			int frameCount = SpriteSequences.getFrameCount();
			int textY = 294 - BitmapFont.glyphHeights[0] / 2;
			if(state != 1) {
				// In state 2 the left arrow is hidden on entry 1 until progressFlag is set,
				// matching runScene, which forces the cursor to 1 without progress.
				if(animState > 0
						&& (state != 2 || animState != 1 || GameScene.progressFlag)) {
					Graphics.drawImage(
							arrowLeft,
							112,
							(textY - 10)
									+ BitmapFont.ascents[0] - 2,
							0);
				}
				if(animState < frameCount - 1) {
					Graphics.drawImage(
							arrowRight,
							112,
							textY
									+ BitmapFont.glyphHeights[0]
									+ 2, 0);
				}
			}
			int index = animState;
			String text = SpriteSequences.getLabel(index);
			int[] frames = SpriteSequences.getFrameData(index);
			// Channel-2 cues 0 and 1 on the entry add the current sound or vibration state to the
			// caption.
			for(int i = 0; i < frames.length; i++) {
				if(SpriteSequences.cueChannel(frames[i]) == 2) {
					int flag = SpriteSequences.cueEvent(frames[i]);
					switch(flag) {
						case 0:
							text += "  " + arrowLabel(SoundManager.enabled);
							break;
						case 1:
							text += "  "
									+ arrowLabel(Vibration.vibrationEnabled);
							break;
					}
				}
			}
			Graphics.drawString(-1000, textY, text, 0);
		}
	}

	/**
	 * Applies each cue's channel, event and argument in order, passing the state from one cue to
	 * the next, and stops early at 255. A null list returns the state unchanged, as does state 6
	 * while the narrator is busy.
	 */
	public static final int fireCues(int sequence, int cueIds[]) {
		if(cueIds == null) {
			return sequence;
		}
		if(sequence == 6) {
			if(isNarratorActive()) {
				return sequence;
			}
		}
		for(int i = 0; i < cueIds.length && sequence != 255; i++) {
			sequence = applyAction(sequence,
					SpriteSequences.cueChannel(cueIds[i]),
					SpriteSequences.cueEvent(cueIds[i]),
					SpriteSequences.cueArg(cueIds[i]));
		}
		return sequence;
	}

	// Channel 1 picks the next scene, channel 2 changes a setting, channel 0 runs an action.
	public static final int applyAction(int sequence, int channel,
			int eventId, int arg) {
		if(channel == 1) {
			// A channel-1 cue returns from the inner switch in every case except state 15 while
			// the narrator is busy. That case breaks out, skips channel 0 and returns the state
			// unchanged.
			switch(sequence) {
				case 15:
					if(isNarratorActive()) {
						break;
					}
					return eventId;
				case 7:
					if(eventId == 12) {
						// Choosing to enter a league whose fee is above the score diverts to state
						// 10; league 5's fee of 600 against a score of 500 does.
						if(leagueFees[currentLeague] > GameScene.score) {
							return 10;
						}
					}
					return eventId;
				case 2:
					if(eventId == 9) {
						GameScene.pendingReset = true;
						if(!GameScene.progressFlag) {
							eventId = 6;
						}
					}
					return eventId;
				case 9:
					if(eventId == 2 && GameScene.progressFlag) {
						GameScene.pendingReset = true;
					}
					return eventId;
				default:
					return eventId;
			}
		} else if(channel == 2) {
			switch(eventId) {
				case 0:
					// Argument 1 stops all sound and disables it, -1 enables it and starts loop 0,
					// and 0 restarts the loop if sound is enabled.
					if(arg == 1) {
						SoundManager.requestStopAll();
						SoundManager.update();
						SoundManager.enabled = false;
					} else if(arg == -1) {
						SoundManager.enabled = true;
						SoundManager.requestPlay(0, -1);
					} else if(arg == 0) {
						if(SoundManager.enabled) {
							SoundManager.requestPlay(0, -1);
						}
					}
					break;
				case 1:
					// Argument 1 turns vibration off only when it is on and -1 turns it on only
					// when it is off; the save runs only when something changed.
					if(arg == 1 && Vibration.vibrationEnabled || arg == -1
							&& !Vibration.vibrationEnabled) {
						Vibration.vibrationEnabled = !Vibration.vibrationEnabled;
						StateSaver.save();
					}
					break;
					case 2:
						// The target moves only after the menu has caught up with it, then wraps
						// into 0 to optionCount - 1; a target of 5 plus 1 wraps to 0.
						if(MainMenu.targetIndex == MainMenu.currentIndex) {
							MainMenu.targetIndex += arg;
							needsTimeReset = true;
						}
						if(MainMenu.targetIndex >= optionCount) {
							MainMenu.targetIndex = 0;
						}
						if(MainMenu.targetIndex < 0) {
							MainMenu.targetIndex = optionCount - 1;
						}
						break;
					case 3:
						// The argument is subtracted, so +1 steps toward league 0; the result is
						// clamped to 0 through 9.
						currentLeague -= arg;
						if(currentLeague > 9) {
							currentLeague = 9;
						} else if(currentLeague < 0) {
							currentLeague = 0;
						}
						break;
					case 4:
						if(isNarratorActive()) {
							break;
						}
						if(arg == 0) {
							Graphics.resetFocus();
						}
						Graphics.focusIndex += arg;
						if(Graphics.focusIndex > 3) {
							Graphics.focusIndex = 3;
						} else if(Graphics.focusIndex < 0) {
							Graphics.focusIndex = 0;
						}
						break;
				}
		}
		if(channel == 0) {
			switch(eventId) {
				case 27:
					switch(arg) {
						case 5:
							SoundManager.requestStopAll();
							SoundManager.update();
							break;
						case 6:
							SoundManager.requestPlay(2, 1);
							break;
					}
					break;
				case 16:
					setupSlotTables();
					break;
				case 0:
					if(isNarratorActive()) {
						break;
					}
					// Runs the current sequence's exit cues before the level starts. If the game
					// is paused afterwards, the state becomes 2.
					fireCues(sequence, SpriteSequences.getExitCues(sequence));
					GameScene.startLevel();
					if(GameScene.paused) {
						sequence = 2;
					}
					break;
				case 1:
					StateSaver.save();
					break;
				case 2:
					StateSaver.load();
					break;
				case 3:
					musicEnabled = false;
					break;
				case 4:
					musicEnabled = true;
					break;
				case 5:
					GameScene.levelComplete = true;
					GameScene.paused = true;
					returnToMenu = true;
					break;
				case 26:
					GameScene.levelComplete = true;
					GameScene.paused = true;
					retryRequested = true;
					break;
				case 32:
					setSkin(arg);
					break;
				case 6:
					MainMenu.targetIndex = 0;
					MainMenu.currentIndex = 0;
					unloadNarrator();
					Timing.collectGarbage();
					MainMenu.loadAssets();
					break;
				case 7:
					Timing.collectGarbage();
					break;
				case 8:
					// Starts a fresh career: score 0, the first three stages unlocked, and league
					// 9 set.
					GameScene.avatarSheet = null;
					GameScene.score = 0;
					for(int i = 0; i < 3; i++) {
						GameScene.stageUnlocked[i] = true;
					}
					Timing.collectGarbage();
					GameScene.setLevel(9);
					break;
				case 9:
					Timing.collectGarbage();
					GameScene.progressFlag = true;
					StateSaver.save();
					GameScene.setLevel(currentLeague);
					break;
				case 10:
					resetRewards();
					break;
				case 11:
					applyRewards();
					break;
				case 12:
					assignRanks();
					break;
				case 13:
					// Only after the final round: add bonuses, compute rank and prize, then go to
					// the podium with its sound re-armed.
					if(round == roundCount) {
						applyRewards();
						computeRank();
						GameScene.setLevel(currentLeague);
						sceneStarted = false;
						sequence = 16;
					}
					break;
				case 28:
					Timing.collectGarbage();
					break;
				case 17:
					GameScene.retry();
					break;
				case 18:
					SoundManager.releaseAll();
					loadCardImages();
					if(MainMenu.leftLogo == null) {
						MainMenu.leftLogo = ImageLoader
								.loadImageRecord((short) -21816,
										(short) 26395);
					}
					if(MainMenu.rightLogo == null) {
						MainMenu.rightLogo = ImageLoader
								.loadImageRecord((short) -1919,
										(short) 13650);
					}
					if(MainMenu.iconImage == null) {
						MainMenu.iconImage = ImageLoader
								.loadImageRecord((short) 20728,
										(short) -25301);
					}
					// A gap of 29 gives headerOffset (83 - 29) >> 1 = 27. cardTop repeats
					// drawBoard's card y formula.
					cardGap = 29;
					Graphics.headerOffset = 83 - cardGap >> 1;
					animStartTime = PausableClock.elapsed();
					int top = 320 - GameScene.barHeight - 22 - 18;
					cardTop = top - 178 >> 1;
					break;
				case 29:
					GameScene.clearAssetsFlag();
					releaseDustImages();
					GameScene.releaseDecor();
					Timing.collectGarbage();
					break;
				case 30:
					Timing.collectGarbage();
					if(!GameScene.assetsLoaded) {
						GameScene.loadGameImages(false);
					}
					if(MainMenu.starImages[1] == null) {
						MainMenu.loadStarImages();
					}
					if(tileSmall == null) {
						tileSmall = ImageLoader.loadImageRecord(
								(short) 15148, (short) -2305);
					}
					if(MainMenu.leftLogo == null) {
						MainMenu.leftLogo = ImageLoader
								.loadImageRecord((short) -21816,
										(short) 26395);
					}
					if(MainMenu.rightLogo == null) {
						MainMenu.rightLogo = ImageLoader
								.loadImageRecord((short) -1919,
										(short) 13650);
					}
					if(Graphics.screenState <= 1) {
						Graphics.screenState = 2;
					}
					// Shift binds as ((240 - 72) >> 1) * 300 / 1000 = 84 * 300 / 1000 = 25,
					// leaving cardGap at 47.
					cardGap = 72;
					int shift = (240 - cardGap >> 1) * 300 / 1000;
					cardGap -= shift;
					animStartTime = PausableClock.elapsed();
					break;
				case 33:
					// The flag is raised only while the dialog runs. A confirmed exit sets the
					// quit flags and returns 255, which stops fireCues and then runScene.
					confirmingExit = true;
					boolean exit = GameScene.run(65545, 65546, 0,
							19, true);
					if(exit) {
						GameScene.levelComplete = true;
						GameScene.paused = true;
						exitRequested = true;
						GameScene.transitionDone = true;
						SoundManager.requestStopAll();
						SoundManager.update();
						sequence = 255;
					}
					confirmingExit = false;
					break;
				case 19:
					resetNarrator();
					break;
				case 20:
					switch(arg) {
						case 13:
							showNarrator(
									1,
									StringTable.getString(458752));
							break;
						case 11:
							if(rank == 3) {
								showNarrator(
										1,
										StringTable.getRandomString(18));
							} else if(rank == 0) {
								showNarrator(
										1,
										StringTable.getRandomString(17));
							}
							break;
						case 7:
							showNarrator(
									1,
									StringTable.getString(458755));
							break;
						case 8:
							showNarrator(1, StringTable.getRandomString(10));
							break;
						case 9:
							showNarrator(1,
									StringTable.getString(458756));
							break;
						case 10:
							showNarrator(1,
									StringTable.getString(458757));
							break;
						case 12:
							// Runs in one call out of eight on average, when the low three bits
							// are all set. Lane 0's place then picks one of text groups 19 to 22.
							if((SeededRandom.nextByte() & 7) == 7) {
								int[] order = sortByScore();
								int[] textIds = { 19, 20, 21, 22 };
								for(int i = 0; i < 4; i++) {
									if(order[i] == 0) {
										showNarrator(
												1,
												StringTable.getRandomString(textIds[i]));
									}
								}
							}
							break;
					}
					break;
				case 21:
					if(isNarratorActive()) {
						break;
					}
					// Returns directly to 8 with a narrator line when the price is affordable and
					// to 7 otherwise. While the narrator is busy the state is left unchanged.
					if(GameScene.score >= Graphics.getPrice()) {
						showNarrator(1, StringTable
								.getString(458754));
						return 8;
					}
					return 7;
				case 23:
					// A pending reset cancels this one transition and is cleared.
					if(GameScene.pendingReset) {
						GameScene.pendingReset = false;
					} else {
						GameScene.playTransition(0);
					}
					break;
				case 24:
					if(GameScene.pendingReset) {
						GameScene.pendingReset = false;
					} else {
						GameScene.playTransition(1);
					}
					break;
				case 25:
					GameScene.setTransitionStart(arg);
					break;
				case 31:
					break;
			}
		}
		return sequence;
	}

	/**
	 * 0 until setSkin picks a language. Skins 0 to 4 map to 1 to 5, and any other value leaves
	 * both unchanged.
	 */
	public static int skinIndex = 0;

	public static final void setSkin(int skin) {
		if(skin == 0) {
			StringTable.setLanguage((short) 133);
			skinIndex = 1;
		}
		if(skin == 1) {
			StringTable.setLanguage((short) -24943);
			skinIndex = 2;
		}
		if(skin == 2) {
			StringTable.setLanguage((short) -9097);
			skinIndex = 3;
		}
		if(skin == 3) {
			StringTable.setLanguage((short) 3400);
			skinIndex = 4;
		}
		if(skin == 4) {
			StringTable.setLanguage((short) 20266);
			skinIndex = 5;
		}
	}

	/**
	 * Skips cards wholly off the 240-pixel screen. The title is centred in the 159-wide card, with
	 * the league badge right-aligned under it 30 pixels lower. The rank and fee lines are centred
	 * at y + 121 and y + 140.
	 */
	public static final void drawCard(int idx, int x, int y) {
		if(x < -159 || x > 240) {
			return;
		}
		loadCardImages();
		int width = cardTitle.getWidth();
		Graphics.drawImage(cardFrame, x, y, 0);
		Graphics.drawImage(cardTitle, x + (159 - width) / 2, y + 27, 0);
		Graphics.drawImage(leagueBadges[idx], x + (159 - width) / 2 + width
				- leagueBadges[idx].getWidth(), y + 27 + 30, 0);
		if(idx >= 0) {
			String title = StringTable.getString(65569) + " "
					+ (idx + 1);
			String rank = StringTable.getString(65586) + ": "
					+ Graphics.rankNames[idx];
			Graphics.drawString(
					x
							+ (159 - BitmapFont.measureWidth(
									rank, 0)) / 2,
					y + 178 - 17 - 30 - 10, rank, 0);
			String fee = StringTable.getString(65587) + ": $ "
					+ leagueFees[idx];
			Graphics.drawString(
					x
							+ (159 - BitmapFont.measureWidth(
									fee, 0)) / 2,
					y + 178 - 17 - 19 - 2, fee, 0);
		}
	}

	public static Image cardFrame;

	public static Image cardTitle;

	public static Image leagueBadges[];

	/**
	 * Each image loads once. cardTitle depends on skinIndex and loads only while null, so a later
	 * skin change keeps the earlier title image.
	 */
	public static final void loadCardImages() {
		if(cardFrame == null) {
			cardFrame = ImageLoader.loadImageRecord((short) 23444,
					(short) -27065);
		}
		if(cardTitle == null) {
			if(skinIndex == 1) {
				cardTitle = ImageLoader.loadImageRecord(
						(short) 26863, (short) -23236);
			}
			if(skinIndex == 2) {
				cardTitle = ImageLoader.loadImageRecord(
						(short) -2309, (short) 15144);
			}
			if(skinIndex == 3) {
				cardTitle = ImageLoader.loadImageRecord(
						(short) -19427, (short) 31182);
			}
			if(skinIndex == 4) {
				cardTitle = ImageLoader.loadImageRecord(
						(short) 25890, (short) -22287);
			}
			if(skinIndex == 5) {
				cardTitle = ImageLoader.loadImageRecord(
						(short) 10048, (short) -5485);
			}
		}
		if(leagueBadges == null) {
			leagueBadges = new Image[10];
			for(int i = 0; i < 10; i++) {
				leagueBadges[i] = ImageLoader.loadImageNamed("league"
						+ (i + 1) + ".pim", "league" + (i + 1)
						+ ".ppl");
			}
		}
	}

	public static Image narratorImages[];

	public static Image skipButton;

	/**
	 * Three narrator frames cycled while text is typed, plus the blinking skip marker.
	 */
	public static final void loadNarratorImages() {
		if(narratorImages == null) {
			narratorImages = new Image[3];
			for(int i = 0; i < 3; i++) {
				narratorImages[i] = ImageLoader.loadImageNamed(
						"narrator0" + i + ".pim", "narrator0" + i
								+ ".ppl");
			}
		}
		if(skipButton == null) {
			skipButton = ImageLoader.loadImageRecord((short) 13773,
					(short) -2018);
		}
	}

	public static final void unloadNarrator() {
		narratorImages = null;
	}

	/**
	 * Text of the shown or queued narrator message.
	 */
	public static String narratorText;

	/**
	 * Index up to which characters of narratorText are revealed.
	 */
	public static int textCursor;

	/**
	 * First character of the page currently shown in the panel.
	 */
	public static int textSelectStart;

	/**
	 * Kind of message on screen; 0 means no panel is shown.
	 */
	public static int narratorState;

	/**
	 * Message kind waiting to slide in; 10 asks for the current panel to be dismissed.
	 */
	public static int pendingState;

	public static int panelPadding = 4;

	public static boolean narratorVisible;

	public static int panelTop = 240;

	/**
	 * Slide position from 0 (hidden) to 100 (fully shown).
	 */
	public static int transitionProgress;

	public static final void resetNarrator() {
		narratorText = null;
		narratorState = 0;
		pendingState = 0;
		narratorVisible = false;
		transitionProgress = 0;
	}

	/**
	 * Ignored while another message is queued, and a dismiss request is ignored when nothing is
	 * shown. Otherwise the message is queued with one character revealed.
	 */
	public static final void showNarrator(int state, String text) {
		if(pendingState != 0 || state == 10 && narratorState == 0) {
			return;
		}
		pendingState = state;
		textCursor = 1;
		textSelectStart = 0;
		narratorText = text;
		loadNarratorImages();
	}

	/**
	 * 88 pixels with the default padding of 4, so the shown panel top is 232.
	 */
	public static int panelHeight = 2 * panelPadding + 80;

	public static int panelHiddenY = 320;

	public static int panelShownY = 320 - panelHeight;

	public static int narratorFrame = 0;

	/**
	 * When false, the next panel to appear skips its sound and this is set back to true.
	 */
	public static boolean musicEnabled = true;

	/**
	 * Returns 0 when idle and 1 after drawing the panel. A panel slides out 10 per call before a
	 * queued one slides in 5 per call. At progress 40, panelTop = 320 - 8800*40/100/100 = 285.
	 */
	public static final int updateNarrator() {
		if(narratorImages == null) {
			loadNarratorImages();
		}
		if(narratorState == 0 && pendingState == 0) {
			return 0;
		}
		MainMenu.menuReady = false;
		// A new message first slides the current panel out.
		if(narratorState != 0 && pendingState != 0) {
			narratorVisible = false;
			transitionProgress -= 10;
			if(transitionProgress <= 0) {
				narratorState = 0;
				transitionProgress = 0;
				// A dismiss request ends once the old panel has slid out, and nothing new is
				// shown.
				if(pendingState == 10) {
					pendingState = 0;
					return 0;
				}
			}
		}
		if(narratorState == 0 && pendingState != 0) {
			if(transitionProgress < 100) {
				transitionProgress += 5;
				if(transitionProgress > 100) {
					transitionProgress = 100;
				}
			} else {
				narratorVisible = true;
				narratorState = pendingState;
				pendingState = 0;
				if(narratorState == 1 && musicEnabled) {
					SoundManager.requestPlay(11, 1);
				} else {
					musicEnabled = true;
				}
			}
		}
		panelTop = panelHiddenY + (panelShownY - panelHiddenY)
				* transitionProgress / 100;
		Graphics.setClip(0, panelTop, 240, panelHeight);
		Graphics.setColor(0xffffff);
		Graphics.fillRect(0, panelTop, 240, panelHeight);
		Graphics.setColor(0);
		Graphics.drawLine(0, panelTop, 240, panelTop);
		Graphics.setColor(0x969696);
		Graphics.drawLine(0, panelTop - 1, 240, panelTop - 1);
		narratorFrame = 0;
		int lastVisibleIndex = 0;
		if(narratorVisible) {
			// Draws from textSelectStart up to textCursor in the area left of the narrator image;
			// the returned index is the last character that fits.
			lastVisibleIndex = Graphics.drawWrappedText(25 + panelPadding,
					panelTop + panelPadding,
					240 - panelPadding * 3 - 20
							- narratorImages[narratorFrame].getWidth(),
					panelHeight - panelPadding * 2, narratorText, 1,
					textSelectStart, textCursor, false);
			if(textCursor < narratorText.length()
					&& (PausableClock.now() & 512) > 0) {
				Graphics.setClip(0, panelTop, 240, panelHeight);
				Graphics.drawImage(
						skipButton,
						(240 - narratorImages[narratorFrame]
								.getWidth()) - panelPadding,
						panelTop + panelHeight - 1 - 10, 0);
			}
			// Key 64 while a page overflows first reveals the whole page and then turns to the
			// next. When everything fits, it jumps the cursor to the end.
			if(Graphics.keyPressed(64)) {
				if(lastVisibleIndex < narratorText.length()) {
					if(textCursor < lastVisibleIndex) {
						textCursor = narratorText.length() - 1;
					} else {
						textCursor = lastVisibleIndex + 1;
						textSelectStart = lastVisibleIndex;
					}
				} else {
					textCursor = lastVisibleIndex;
				}
			}
			// Reveals one character per call. The narrator frame animates every 150 ms while
			// typing and rests on frame 0 otherwise.
			if(lastVisibleIndex > textCursor) {
				textCursor++;
				narratorFrame = (int) (PausableClock.now() / 150 % 3);
			}
		}
		if(narratorImages[narratorFrame] != null) {
			Graphics.drawImage(
					narratorImages[narratorFrame],
					(240 - narratorImages[narratorFrame].getWidth())
							- panelPadding, panelTop + panelPadding,
					0);
		}
		Graphics.setClip(0, 0, 240, 320);
		return 1;
	}

	public static final boolean isNarratorActive() {
		if(narratorState == 0 && pendingState == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Key 1 requests dismissal. A message still sliding in is promoted first so the slide-out path
	 * takes it away. The method returns true only once the narrator is idle.
	 */
	public static final boolean isFinished() {
		int status = updateNarrator();
		if(status == 1 && pendingState != 10) {
			if(Graphics.keyPressed(1)) {
				if(narratorState == 0) {
					narratorState = pendingState;
				}
				pendingState = 10;
			}
		}
		if(narratorState == 0 && pendingState == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Number of menu targets that selection wraps around in action case 2.
	 */
	public static int optionCount = 6;

	public static int limitValue = 300;

	public static int stepValue = 25;

	public static int primarySlots[] = { 0, 2, 4, 5 };

	public static int secondarySlots[] = { 1, 3 };

	public static String driverNames[];

	public static byte slotData[];

	public static boolean tablesLoaded = false;

	public static int slotAccel[];

	public static int slotSpeed[];

	public static int slotAngles[];

	public static int slotDurations[];

	public static int slotTurn[];

	public static int slotBrake[];

	public static int slotTimes[];

	/**
	 * Loads the name blocks and per-slot tables once. Each raw level v is then turned into base +
	 * v * step; an accel level of 1 becomes 557056 + 229376 = 786432, and a time level of 5
	 * becomes 65000.
	 */
	public static final void loadSlotTables() {
		if(tablesLoaded) {
			return;
		}
		driverNames = StringTable.loadBlock(25, -1);
		Graphics.rankNames = StringTable.loadBlock(26, -1);
		slotData = BlockFileReader.readBlock((short) 27637);
		slotAccel = BlockFileReader.readIntBlock((short) 27548);
		slotSpeed = BlockFileReader.readIntBlock((short) -27531);
		slotAngles = BlockFileReader.readIntBlock((short) 566);
		slotDurations = BlockFileReader.readIntBlock((short) 5587);
		slotTurn = BlockFileReader.readIntBlock((short) -22134);
		slotBrake = BlockFileReader.readIntBlock((short) 626);
		slotTimes = BlockFileReader.readIntBlock((short) -4320);
		for(int i = 0; i < slotAccel.length; i++) {
			slotAccel[i] = 557056 + slotAccel[i] * 229376;
		}
		for(int i = 0; i < slotSpeed.length; i++) {
			slotSpeed[i] = 1310720 + slotSpeed[i] * 163840;
		}
		for(int i = 0; i < slotDurations.length; i++) {
			slotDurations[i] = 38000 + slotDurations[i] * 7000;
		}
		for(int i = 0; i < slotTurn.length; i++) {
			slotTurn[i] = 1310720 + slotTurn[i] * 114688;
		}
		for(int i = 0; i < slotBrake.length; i++) {
			slotBrake[i] = 393216 + slotBrake[i] * 131072;
		}
		for(int i = 0; i < slotAngles.length; i++) {
			slotAngles[i] = 64421888 + slotAngles[i] * 492 * 65536;
		}
		for(int i = 0; i < slotTimes.length; i++) {
			slotTimes[i] = 60000 + slotTimes[i] * 1000;
		}
		tablesLoaded = true;
	}

	/**
	 * Overwrites the first six slots with fixed level patterns using the same formulas.
	 * loadSlotTables must have run so the arrays exist, and slotTimes is left as it is.
	 */
	public static final void setupSlotTables() {
		int[] accelLevels = { 0, 1, 0, 1, 0, 1 };
		for(int i = 0; i < 6; i++) {
			slotAccel[i] = 557056 + accelLevels[i] * 229376;
		}
		int[] speedLevels = { 1, 1, 0, 0, 1, 0 };
		for(int i = 0; i < 6; i++) {
			slotSpeed[i] = 1310720 + speedLevels[i] * 163840;
		}
		int[] angleLevels = { 0, 0, 1, 1, 1, 0 };
		for(int i = 0; i < 6; i++) {
			slotAngles[i] = 64421888 + angleLevels[i] * 492 * 65536;
		}
		int[] handlingLevels = { 1, 0, 1, 0, 0, 1 };
		for(int i = 0; i < 6; i++) {
			slotDurations[i] = 38000 + handlingLevels[i] * 7000;
			slotTurn[i] = 1310720 + handlingLevels[i] * 114688;
			slotBrake[i] = 393216 + handlingLevels[i] * 131072;
		}
	}

	public static Image frameTop;

	public static Image frameMiddle;

	public static Image frameBottom;

	/**
	 * Frame content height used to lay out the option panel and the message text.
	 */
	public static int contentHeight = 63;

	public static final void loadFrameImages() {
		if(frameTop == null) {
			frameTop = ImageLoader.loadImageRecord((short) -7876,
					(short) 11503);
		}
		if(frameMiddle == null) {
			frameMiddle = ImageLoader.loadImageRecord((short) -30892,
					(short) 19079);
		}
		if(frameBottom == null) {
			frameBottom = ImageLoader.loadImageRecord((short) -7156,
					(short) 10719);
		}
	}

	public static final void drawFrame(int x, int y) {
		drawFrameRows(x, y, 1);
	}

	// x == -1000 places the frame at its default left edge.
	public static final void drawFrameRows(int x, int y, int rows) {
		loadFrameImages();
		if(x == -1000) {
			x = 30;
		}
		Graphics.drawImage(frameTop, x, y, 0);
		y += 22;
		for(int i = 0; i < rows; i++) {
			Graphics.drawImage(frameMiddle, x, y, 0);
			y += 18;
		}
		Graphics.drawImage(frameBottom, x, y, 0);
	}

	/**
	 * Set by action 5 and cleared by runScene, which then returns to the board.
	 */
	public static boolean returnToMenu = false;

	/**
	 * Set by a confirmed exit; runScene returns when it sees it.
	 */
	public static boolean exitRequested = false;

	/**
	 * Set by action 26 and cleared by runScene, which then goes to state 6.
	 */
	public static boolean retryRequested = false;

	/**
	 * While set, runScene returns on either request flag instead of consuming it.
	 */
	public static boolean exitPending = false;

	public static boolean confirmingExit = false;

}
