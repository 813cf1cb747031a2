/*
 * Holds the shared static state and routines for the title screen, the race clock, per-lane
 * trigger decisions, loading screens and the character picker. updateTiming advances a clamped
 * game clock, elapsedTime, which setState/getStateTime, tryStart and isTriggered all read.
 * loadLevel fills the course fields from per-league, per-round tables, and isTriggered and
 * toScreenPosition then use them, so it must run before a race. drawMainMenu animates the title
 * scene from wall-clock time using interpolate; drawPendingFrame, finishDrawing, runLoop and
 * drawSpinner draw the overlay and loading visuals. startGame runs the boot sequence, and
 * updateMenu, drawFace, findStrongStat and drawRating draw the picker and its star ratings.
 */
import javax.microedition.lcdui.Image;

public final class MainMenu
{
	/**
	 * Per-lane values. isTriggered uses them as random thresholds, with a 15x multiple in mode 2,
	 * and as the scale of the random spread in the mode-1 stop offset.
	 */
	public static int[] intervals;
	/**
	 * Cached mode-1 stop position per lane. A value of -1 means it is not chosen yet; isTriggered
	 * resets it to -1 whenever the lane is in state 0.
	 */
	public static int[] laneOffsets;
	/**
	 * Set by tryStart once elapsedTime passes startTime, and cleared by loadLevel. It switches
	 * isTriggered from the rare random trigger to the per-lane interval trigger.
	 */
	public static boolean started;
	public static long startTime;
	public static boolean loaded;
	public static int currentState;
	public static long stateStartTime;
	/**
	 * Game clock in milliseconds. updateTiming advances it by frameDelta, so it stops while paused
	 * and grows by at most 40 per call.
	 */
	public static long elapsedTime;
	public static long prevTick;
	public static long nowTick;
	public static int frameDelta;
	public static boolean paused;
	public static Image groundImage;
	public static Image titleImage;
	public static Image[] sheepFrames;
	public static Image bannerImage;
	public static Image playButton;
	public static Image mascotImage;
	public static Image[] floatingImages;
	/**
	 * Keyframe arrays for the title scene, sampled by interpolate in drawMainMenu; each pair gives
	 * x and y for one moving element.
	 */
	public static int[] sheepXCurve;
	public static int[] sheepYCurve;
	public static int[] mascotXCurve;
	public static int[] mascotYCurve;
	public static int[] bobXCurve;
	public static int[] bobYCurve;
	/**
	 * Parallel arrays with one entry per drifting background image. Each entry holds a vertical
	 * position, which image to draw, its cycle length in ms, and the shared horizontal start and
	 * end points.
	 */
	public static int[] floatingOffsetsX;
	public static int[] floatingImageIndex;
	public static int[] floatingPeriods;
	public static int[] floatingRange;
	/**
	 * The banner's drop position and per-frame velocity. They only change while the slide has
	 * finished and a banner is requested.
	 */
	public static int titleOffsetY;
	public static int titleVelocity;
	/**
	 * Vertical offset added to every title element. drawMainMenu recomputes it from 160 down to 0
	 * over 2000 ms, so this initial 130 is overwritten on the first draw.
	 */
	public static int slideOffset;
	/**
	 * -1 means the slide has not started; the first drawMainMenu call stores the current time
	 * here.
	 */
	public static long slideStartTime;
	public static long currentTime;
	/**
	 * Time at which the sheep left its resting height; 0 means it is resting, and it is cleared on
	 * landing.
	 */
	public static long wobbleStartTime;
	public static boolean needsRedraw;
	public static boolean drawing;
	/**
	 * Angle in degrees, kept in 0..359, of the first spinner dot; it advances 7 per drawSpinner
	 * call.
	 */
	public static int spinAngle;
	/**
	 * 360 entries indexed by whole degrees, with values within ±1000. Callers scale by multiplying
	 * and then dividing by 1000 or 2000.
	 */
	public static int[] sinTable;
	public static int[] cosTable;
	public static boolean menuReady;
	/**
	 * Picker selection. currentIndex only takes targetIndex's value once the sway animation in
	 * updateMenu passes ±90.
	 */
	public static int targetIndex;
	public static int currentIndex;
	public static int swayAngle;
	public static int swayOffset;
	public static Image leftLogo;
	public static Image rightLogo;
	public static Image iconImage;
	public static Image[] starImages;
	public static Image[] faceImages;
	public static String[] labels;
	/**
	 * Per-stat base and step for computeRating and drawRating; rating is (value - base) / step,
	 * clamped to 0..5.
	 */
	public static int[] statBase;
	public static int[] statStep;
	/**
	 * Set by loadLevel; courseSegment is courseLength / 3650 and is the output scale of
	 * toScreenPosition.
	 */
	public static int courseLength;
	public static int courseSegment;
	public static int startOffset;
	public static int finishOffset;
	public static int barrier;
	public static int speedLimit;
	/**
	 * Index into GameScene.speedCurve, and ground indexes powerValues; both feed the braking
	 * simulation in isTriggered.
	 */
	public static int phase;
	public static int ground;
	public static int[] powerValues;
	
	static {
		MainMenu.intervals = new int[] { 2000, 3000, 4000, 6000 };
		MainMenu.laneOffsets = new int[4];
		MainMenu.sheepXCurve = new int[] { 204, 170, 136, 102, 78, 59, 31, 16 };
		MainMenu.sheepYCurve = new int[] { 320, 272, 242, 220, 209, 213, 228, 246 };
		MainMenu.mascotXCurve = new int[] { 65, 35, 19, -2, -23, -32 };
		MainMenu.mascotYCurve = new int[] { 320, 281, 262, 246, 235, 213 };
		MainMenu.bobXCurve = new int[] { 54, 68, 54 };
		MainMenu.bobYCurve = new int[] { 187, 130, 187 };
		MainMenu.floatingOffsetsX = new int[] { -204, -136, -81, -13, 54, 95, 163, 204, 244 };
		MainMenu.floatingImageIndex = new int[] { 2, 1, 0, 1, 2, 0, 1, 0, 2 };
		MainMenu.floatingPeriods = new int[] { 55000, 70000, 65000, 80000, 60000, 77000, 85000, 73000, 90000 };
		MainMenu.floatingRange = new int[] { 240, -100 };
		MainMenu.titleOffsetY = -100;
		MainMenu.titleVelocity = 0;
		MainMenu.slideOffset = 130;
		MainMenu.slideStartTime = -1L;
		MainMenu.currentTime = 0L;
		MainMenu.needsRedraw = false;
		MainMenu.drawing = false;
		MainMenu.spinAngle = 0;
		MainMenu.sinTable = new int[] { 
			0, 17, 34, 52, 69, 86, 104, 121, 138, 156,
			173, 190, 207, 224, 241, 258, 274, 291, 308, 324,
			341, 357, 373, 389, 405, 421, 437, 452, 468, 483,
			498, 513, 528, 543, 557, 572, 586, 600, 614, 627,
			641, 654, 667, 680, 693, 705, 717, 729, 741, 753,
			764, 775, 786, 797, 807, 817, 827, 837, 846, 855,
			864, 873, 881, 889, 897, 904, 912, 919, 925, 932,
			938, 944, 949, 955, 960, 964, 969, 973, 977, 980,
			984, 987, 989, 992, 994, 995, 997, 998, 999, 999,
			999, 999, 999, 998, 997, 996, 994, 993, 990, 988,
			985, 982, 979, 975, 971, 967, 962, 957, 952, 947,
			941, 935, 929, 922, 915, 908, 901, 893, 885, 877,
			868, 860, 851, 841, 832, 822, 812, 802, 791, 781,
			770, 758, 747, 735, 723, 711, 699, 686, 674, 661,
			647, 634, 621, 607, 593, 579, 565, 550, 535, 521,
			506, 491, 475, 460, 445, 429, 413, 397, 381, 365,
			349, 332, 316, 299, 283, 266, 249, 232, 215, 198,
			181, 164, 147, 130, 112, 95, 78, 60, 43, 26,
			8, -9, -27, -44, -61, -79, -96, -113, -131, -148,
			-165, -182, -199, -216, -233, -250, -267, -284, -300, -317,
			-333, -350, -366, -382, -398, -414, -430, -446, -461, -476,
			-492, -507, -522, -536, -551, -566, -580, -594, -608, -622,
			-635, -648, -662, -675, -687, -700, -712, -724, -736, -748,
			-759, -771, -782, -792, -803, -813, -823, -833, -842, -852,
			-861, -869, -878, -886, -894, -902, -909, -916, -923, -930,
			-936, -942, -948, -953, -958, -963, -968, -972, -976, -980,
			-983, -986, -989, -991, -994, -995, -997, -998, -999, -1000,
			-1000, -1000, -1000, -1000, -999, -998, -996, -995, -993, -990,
			-988, -985, -981, -978, -974, -970, -965, -961, -956, -950,
			-945, -939, -933, -926, -920, -913, -905, -898, -890, -882,
			-874, -865, -856, -847, -838, -828, -818, -808, -798, -787,
			-776, -765, -754, -742, -730, -718, -706, -694, -681, -668,
			-655, -642, -628, -615, -601, -587, -573, -558, -544, -529,
			-514, -499, -484, -469, -453, -438, -422, -406, -390, -374,
			-358, -342, -325, -309, -292, -275, -259, -242, -225, -208,
			-191, -174, -157, -139, -122, -105, -87, -70, -53, -35
		};
		MainMenu.cosTable = new int[] { 
			1000, 999, 999, 998, 997, 996, 994, 992, 990, 987,
			984, 981, 978, 974, 970, 966, 961, 956, 951, 945,
			940, 933, 927, 920, 914, 906, 899, 891, 883, 875,
			866, 857, 848, 839, 829, 820, 810, 799, 789, 778,
			767, 756, 744, 732, 720, 708, 696, 683, 670, 657,
			644, 631, 617, 603, 589, 575, 561, 546, 532, 517,
			502, 487, 472, 456, 441, 425, 409, 393, 377, 361,
			345, 328, 312, 295, 279, 262, 245, 228, 211, 194,
			177, 160, 143, 125, 108, 91, 73, 56, 39, 21,
			4, -14, -31, -48, -66, -83, -100, -118, -135, -152,
			-169, -187, -204, -221, -238, -254, -271, -288, -305, -321,
			-338, -354, -370, -386, -402, -418, -434, -449, -465, -480,
			-495, -511, -525, -540, -555, -569, -583, -597, -611, -625,
			-638, -652, -665, -678, -690, -703, -715, -727, -739, -751,
			-762, -773, -784, -795, -805, -816, -826, -835, -845, -854,
			-863, -872, -880, -888, -896, -904, -911, -918, -925, -931,
			-938, -943, -949, -954, -960, -964, -969, -973, -977, -981,
			-984, -987, -990, -992, -994, -996, -997, -999, -1000, -1000,
			-1000, -1000, -1000, -1000, -999, -997, -996, -994, -992, -990,
			-987, -984, -981, -977, -973, -969, -964, -960, -954, -949,
			-943, -938, -931, -925, -918, -911, -904, -896, -888, -880,
			-872, -863, -854, -845, -835, -826, -816, -805, -795, -784,
			-773, -762, -751, -739, -727, -715, -703, -691, -678, -665,
			-652, -638, -625, -611, -597, -583, -569, -555, -540, -525,
			-511, -495, -480, -465, -449, -434, -418, -402, -386, -370,
			-354, -338, -321, -305, -288, -271, -254, -238, -221, -204,
			-187, -169, -152, -135, -118, -100, -83, -66, -48, -31,
			-14, 4, 21, 39, 56, 73, 91, 108, 125, 143,
			160, 177, 194, 211, 228, 245, 262, 279, 295, 312,
			328, 345, 361, 377, 393, 409, 425, 441, 456, 472,
			487, 502, 517, 532, 546, 561, 575, 589, 603, 617,
			631, 644, 657, 670, 683, 696, 708, 720, 732, 744,
			755, 767, 778, 789, 799, 810, 820, 829, 839, 848,
			857, 866, 875, 883, 891, 899, 906, 914, 920, 927,
			933, 940, 945, 951, 956, 961, 966, 970, 974, 978,
			981, 984, 987, 990, 992, 994, 996, 997, 998, 999
		};
		MainMenu.currentIndex = 0;
		MainMenu.swayAngle = 0;
		MainMenu.swayOffset = 0;
		MainMenu.leftLogo = null;
		MainMenu.rightLogo = null;
		MainMenu.iconImage = null;
		MainMenu.starImages = new Image[3];
		MainMenu.statBase = new int[] { 1310720, 557056, 38000, 64421888 };
		MainMenu.statStep = new int[] { 163840, 229376, 7000, 32243712 };
		MainMenu.powerValues = new int[] { 65536, 55000, 35000 };
	}
	
	/**
	 * Decides per lane, once per call, whether the lane should act now. In state 0 it fires on
	 * chance or on timeout. In state 1 it simulates braking from the lane's current value down to
	 * a threshold and fires once the lane's position is before the resulting brake point. Any
	 * other state returns false.
	 */
	public static final boolean isTriggered(int lane) {
		switch (GameScene.laneStates[lane]) {
		case 0: {
			// Clearing this here means that when the lane next enters state 1 in mode 1, a fresh
			// stop offset is drawn.
			MainMenu.laneOffsets[lane] = -1;
			if (!MainMenu.started) {
				if (GameScene.gameMode != 1) {
					// Masks the low ten bits, and only 1023 passes, so this is one of 1024 masked
					// values.
					if ((SeededRandom.nextInt() & 0x3FF) == 1023) {
						return true;
					}
				}
			}
			if (MainMenu.started) {
				// Lanes with a larger interval pass this comparison more often.
				if (SeededRandom.nextInt() < MainMenu.intervals[lane]) {
					return true;
				}
			}
			// Fallback: 2000 ms of game clock after startTime, the lane fires regardless of
			// chance.
			if (MainMenu.elapsedTime > 2000L + MainMenu.startTime) {
				return true;
			}
			break;
		}
		case 1: {
			final int type = GameScene.laneTypes[lane];
			int brakingDistance = 0;
			if (GameScene.gameMode == 2) {
				for (int i = 0; i < GameScene.checkpoints.length; ++i) {
					// Mode 2 only: inside the window from one to eight scrollRange units past a
					// checkpoint, each call has a 15x larger chance to fire.
					if (GameScene.laneX[lane] > GameScene.checkpoints[i] + GameScene.scrollRange && GameScene.laneX[lane] < GameScene.checkpoints[i] + 8 * GameScene.scrollRange) {
						if (SeededRandom.nextInt() < 15 * MainMenu.intervals[lane]) {
							return true;
						}
					}
				}
			}
			int speed = GameScene.laneHealth[lane];
			// Steps a simulated speed down until it drops to 21300 or below, adding the distance
			// covered in each step to brakingDistance.
			while (speed > 21300) {
				brakingDistance += FixedPoint.fixedMul(speed, 2000);
				// The brake force is first capped at slotTurn and then raised to at least
				// slotBrake, so slotBrake wins if it is the larger of the two.
				int brake = FixedPoint.fixedMul(SceneRenderer.slotDurations[type], speed);
				if (brake > SceneRenderer.slotTurn[type]) {
					brake = SceneRenderer.slotTurn[type];
				}
				if (brake < SceneRenderer.slotBrake[type]) {
					brake = SceneRenderer.slotBrake[type];
				}
				speed -= FixedPoint.fixedMul(FixedPoint.fixedMul(FixedPoint.fixedMul(FixedPoint.fixedMul(FixedPoint.fixedMul(brake, SceneRenderer.slotTimes[type]), GameScene.speedCurve[MainMenu.phase]), MainMenu.powerValues[MainMenu.ground]), 190000), 2000);
			}
			int stopX = 0;
			if (GameScene.gameMode == 0 || GameScene.gameMode == 2) {
				// Modes 0 and 2 derive the stop position from lane speed, energy and the level
				// barrier, scaled by startOffset; it is clamped so it is never positive.
				stopX = 0 - (15 + GameScene.laneSpeeds[lane] - (5 - 5 * GameScene.laneEnergy[lane] / SceneRenderer.slotAngles[type]) * MainMenu.barrier) * -MainMenu.startOffset / 45;
				if (stopX > 0) {
					stopX = 0;
				}
			}
			else if (GameScene.gameMode == 1) {
				if (MainMenu.laneOffsets[lane] == -1) {
					// Drawn once per state-1 stint: startOffset plus a fixed margin plus the
					// interval times a random term based on nextByte() % 40 - 15.
					MainMenu.laneOffsets[lane] = MainMenu.startOffset + FixedPoint.toFixed(2) + MainMenu.intervals[lane] * (SeededRandom.nextByte() % 40 - 15);
				}
				stopX = MainMenu.laneOffsets[lane];
			}
			// Brake point = stop position plus (90 + nextByte() % 20) percent of the braking
			// distance. For example, a remainder of 5 and a distance of 10000 give stopX + 9500.
			final int brakeX = stopX + (90 + SeededRandom.nextByte() % 20) * brakingDistance / 100;
			// Fires when the lane is still before its brake point, or when its position is
			// negative.
			if (GameScene.laneX[lane] < brakeX || GameScene.laneX[lane] < 0) {
				return true;
			}
			break;
		}
		}
		return false;
	}
	
	/**
	 * Call once per frame before anything reads elapsedTime. Example: a 120 ms stall between calls
	 * adds only 40, and while paused the clock adds 0 but nowTick still moves, so resuming does
	 * not produce a jump.
	 */
	public static final void updateTiming() {
		MainMenu.prevTick = MainMenu.nowTick;
		MainMenu.nowTick = PausableClock.elapsed();
		if (MainMenu.paused) {
			MainMenu.frameDelta = 0;
		}
		else {
			MainMenu.frameDelta = (int)(MainMenu.nowTick - MainMenu.prevTick);
			if (MainMenu.frameDelta > 40) {
				MainMenu.frameDelta = 40;
			}
		}
		MainMenu.elapsedTime += MainMenu.frameDelta;
	}
	
	/**
	 * Records the clock at the state change so getStateTime measures time spent in the new state.
	 */
	public static final void setState(final int currentState) {
		MainMenu.stateStartTime = MainMenu.elapsedTime;
		MainMenu.currentState = currentState;
	}
	
	public static final long getStateTime() {
		return MainMenu.elapsedTime - MainMenu.stateStartTime;
	}
	
	public static final boolean isState(final int state) {
		if (MainMenu.currentState == state) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the current league and round from the level tables. The order matters: courseLength
	 * must be set before courseSegment and the checkpoints are derived, and resetLanes runs last,
	 * after mode and checkpoints are in place.
	 */
	public static final void loadLevel() {
		MainMenu.courseLength = FixedPoint.toFixed(Graphics.levelCourseTimes[SceneRenderer.currentLeague][SceneRenderer.round]);
		MainMenu.courseSegment = MainMenu.courseLength / 3650;
		GameScene.placeDecor(MainMenu.courseSegment, 160);
		MainMenu.startOffset = -FixedPoint.toFixed(Graphics.levelStartOffsets[SceneRenderer.currentLeague][SceneRenderer.round]);
		// Distance to the finish in the same units as courseSegment; startOffset is negative, so
		// this adds to courseSegment.
		MainMenu.finishOffset = MainMenu.courseSegment - MainMenu.startOffset / 3650;
		MainMenu.barrier = Graphics.levelBarriers[SceneRenderer.currentLeague][SceneRenderer.round];
		MainMenu.speedLimit = FixedPoint.toFixed(150 + MainMenu.barrier * 150);
		MainMenu.phase = 0;
		MainMenu.ground = Graphics.levelGrounds[SceneRenderer.currentLeague][SceneRenderer.round];
		GameScene.gameMode = Graphics.levelModes[SceneRenderer.currentLeague][SceneRenderer.round];
		GameScene.checkpoints = new int[Graphics.levelCheckpointCounts[SceneRenderer.currentLeague][SceneRenderer.round]];
		for (int i = 0; i < GameScene.checkpoints.length; ++i) {
			// Spaces n checkpoints evenly with two gaps kept before the first. Example: n = 2 puts
			// them at 2/4 and 3/4 of courseLength; a count of 0 gives an empty array.
			GameScene.checkpoints[i] = (i + 2) * (MainMenu.courseLength / (GameScene.checkpoints.length + 2));
		}
		MainMenu.started = false;
		GameScene.resetLanes();
	}
	
	/**
	 * Marks the race as started once the clock passes startTime, and updates lanes on every call
	 * whatever the start state.
	 */
	public static final boolean tryStart() {
		if (!MainMenu.started && MainMenu.elapsedTime > MainMenu.startTime) {
			MainMenu.started = true;
		}
		return GameScene.updateLanes(2000);
	}
	
	/**
	 * Each image is loaded only while its field is null, so repeated calls only reload what is
	 * missing.
	 */
	public static final void loadImages() {
		if (MainMenu.groundImage == null) {
			MainMenu.groundImage = ImageLoader.loadImageRecord((short)(-2267), (short)15094);
		}
		if (MainMenu.titleImage == null) {
			MainMenu.titleImage = ImageLoader.loadImageRecord((short)(-16162), (short)3341);
		}
		if (MainMenu.sheepFrames == null) {
			MainMenu.sheepFrames = new Image[10];
			for (int i = 0; i < 10; ++i) {
				// Loads sheep frames 0..9 by name, each from a paired .pim and .ppl resource.
				MainMenu.sheepFrames[i] = ImageLoader.loadImageNamed(new StringBuffer().append("menu_sheep").append(i).append(".pim").toString(), new StringBuffer().append("menu_sheep").append(i).append(".ppl").toString());
			}
		}
		if (MainMenu.floatingImages == null) {
			MainMenu.floatingImages = new Image[3];
			MainMenu.floatingImages[0] = ImageLoader.loadImageRecord((short)(-5662), (short)9265);
			MainMenu.floatingImages[1] = ImageLoader.loadImageRecord((short)705, (short)(-12526));
			MainMenu.floatingImages[2] = ImageLoader.loadImageRecord((short)12165, (short)(-7594));
		}
		if (MainMenu.bannerImage == null) {
			MainMenu.bannerImage = ImageLoader.loadImageRecord((short)25052, (short)(-21489));
		}
		if (MainMenu.playButton == null) {
			MainMenu.playButton = ImageLoader.loadImageRecord((short)26190, (short)(-21603));
		}
		if (MainMenu.mascotImage == null) {
			MainMenu.mascotImage = ImageLoader.loadImageRecord((short)20388, (short)(-32137));
		}
	}
	
	/**
	 * Piecewise-linear lookup: the duration is split into curve.length equal steps, and time falls
	 * in step index. Example: curve {187,130,187}, time 1000, duration 2000 gives index 1 and step
	 * 666, so 130 + 57*334/666 = 158. Times below 0 give the first key, and times at or past the
	 * duration give the last.
	 */
	public static final int interpolate(final int[] curve, final int time, final int duration) {
		if (time < 0) {
			return curve[0];
		}
		if (time >= duration) {
			return curve[curve.length - 1];
		}
		final int index = curve.length * time / duration;
		final int next = index + 1;
		// The final step has no following key, so it holds curve[index] rather than interpolating.
		if (next == curve.length) {
			return curve[index];
		}
		final int from = curve[index];
		final int to = curve[next];
		final int step = duration / curve.length;
		return from + (to - from) * (time - index * step) / step;
	}
	
	/**
	 * Draws one frame of the animated title scene and returns true only on the frame where the
	 * banner has settled and the play button is drawn. Callers must pass withBanner for that to
	 * happen.
	 */
	public static final boolean drawMainMenu(final boolean withBanner) {
		if (MainMenu.bannerImage == null) {
			loadImages();
		}
		MainMenu.currentTime = PausableClock.now();
		if (MainMenu.slideStartTime == -1L) {
			MainMenu.slideStartTime = MainMenu.currentTime;
		}
		// Example: 1000 ms after the slide starts, the offset is 160 - 80 = 80; after 2000 ms it
		// clamps to 0.
		MainMenu.slideOffset = 160 - 160 * (int)(MainMenu.currentTime - MainMenu.slideStartTime) / 2000;
		if (MainMenu.slideOffset < 0) {
			MainMenu.slideOffset = 0;
		}
		Graphics.setColor(99, 169, 252);
		Graphics.fillRect(0, 0, 240, 320);
		for (int i = 0; i < MainMenu.floatingOffsetsX.length; ++i) {
			// Each image drifts horizontally from 240 to -100 over its own period, at a vertical
			// position of floatingOffsetsX[i] plus slideOffset.
			Graphics.drawImage(MainMenu.floatingImages[MainMenu.floatingImageIndex[i]], interpolate(MainMenu.floatingRange, (int)(MainMenu.currentTime % MainMenu.floatingPeriods[i]), MainMenu.floatingPeriods[i]), MainMenu.floatingOffsetsX[i] + MainMenu.slideOffset, 0);
		}
		// All four samples share one 3000 ms cycle. The title path finishes in 1200 ms and the bob
		// in 2000 ms, so both hold their last key for the rest of the cycle.
		final int titleX = interpolate(MainMenu.sheepXCurve, (int)(MainMenu.currentTime % 3000L), 1200);
		final int titleY = interpolate(MainMenu.sheepYCurve, (int)(MainMenu.currentTime % 3000L), 1200);
		final int sheepX = interpolate(MainMenu.bobXCurve, (int)(MainMenu.currentTime % 3000L), 2000);
		final int sheepY = interpolate(MainMenu.bobYCurve, (int)(MainMenu.currentTime % 3000L), 2000);
		// Run frames 0..4, changing every 60 ms.
		int sheepFrame = (int)(MainMenu.currentTime / 60L % 5L);
		// While the sheep is above its resting height, frames 5..9 are chosen by time since it
		// left the ground, ignoring the run cycle.
		if (sheepY < MainMenu.bobYCurve[0]) {
			if (MainMenu.wobbleStartTime == 0L) {
				MainMenu.wobbleStartTime = MainMenu.currentTime;
			}
			final int wobbleTime = (int)(MainMenu.currentTime - MainMenu.wobbleStartTime);
			if (wobbleTime < 100) {
				sheepFrame = 5;
			}
			else if (wobbleTime < 300) {
				sheepFrame = 6;
			}
			else if (wobbleTime < 500) {
				sheepFrame = 7;
			}
			else if (wobbleTime < 850) {
				sheepFrame = 8;
			}
			else {
				sheepFrame = 9;
			}
		}
		else if (MainMenu.wobbleStartTime > 0L) {
			MainMenu.wobbleStartTime = 0L;
		}
		// Draw order flips once the title passes keyframe 4: before that it is drawn over the
		// ground and sheep, and after that behind them.
		if (titleX > MainMenu.sheepXCurve[4]) {
			Graphics.drawImage(MainMenu.groundImage, 0, 240 + MainMenu.slideOffset, 0);
			Graphics.drawImage(MainMenu.sheepFrames[sheepFrame], sheepX, sheepY + MainMenu.slideOffset, 0);
			Graphics.drawImage(MainMenu.titleImage, titleX, titleY + MainMenu.slideOffset, 0);
		}
		else {
			Graphics.drawImage(MainMenu.titleImage, titleX, titleY + MainMenu.slideOffset, 0);
			Graphics.drawImage(MainMenu.groundImage, 0, 240 + MainMenu.slideOffset, 0);
			Graphics.drawImage(MainMenu.sheepFrames[sheepFrame], sheepX, sheepY + MainMenu.slideOffset, 0);
		}
		// The mascot follows its path in 800 ms of each 1400 ms cycle.
		Graphics.drawImage(MainMenu.mascotImage, interpolate(MainMenu.mascotXCurve, (int)(MainMenu.currentTime % 1400L), 800), interpolate(MainMenu.mascotYCurve, (int)(MainMenu.currentTime % 1400L), 800) + MainMenu.slideOffset, 0);
		if (MainMenu.slideOffset == 0 && withBanner) {
			// Gravity of 1 per frame. On reaching 0, the banner bounces back at 80 percent speed,
			// truncated; for example, an impact velocity of 20 becomes -16. Small velocities
			// truncate to 0, which ends the bounce.
			++MainMenu.titleVelocity;
			MainMenu.titleOffsetY += MainMenu.titleVelocity;
			if (MainMenu.titleOffsetY > 0) {
				MainMenu.titleOffsetY = 0;
				MainMenu.titleVelocity = -80 * MainMenu.titleVelocity / 100;
			}
			Graphics.drawImage(MainMenu.bannerImage, 21, MainMenu.titleOffsetY * 103 / 100, 0);
			if (MainMenu.titleOffsetY == 0 && MainMenu.titleVelocity == 0) {
				Graphics.drawImage(MainMenu.playButton, 15, 267, 0);
				return true;
			}
		}
		// Skips the animation by forcing the settled values, and moves slideStartTime back so
		// later frames also compute an offset of 0.
		if (Graphics.keyPressed(1)) {
			MainMenu.slideOffset = 0;
			MainMenu.titleOffsetY = 0;
			MainMenu.titleVelocity = 0;
			MainMenu.slideStartTime -= 2000L;
		}
		return false;
	}
	
	/**
	 * Static fallback showing only the background and play button.
	 */
	public static final void drawTitle() {
		if (MainMenu.bannerImage == null) {
			loadImages();
		}
		Graphics.setColor(99, 169, 252);
		Graphics.fillRect(0, 0, 240, 320);
		Graphics.drawImage(MainMenu.playButton, 15, 267, 0);
	}
	
	/**
	 * True when the slide and banner have both finished; this matches the condition under which
	 * drawMainMenu returns true.
	 */
	public static final boolean isSettled() {
		if (MainMenu.slideOffset == 0 && MainMenu.titleOffsetY == 0 && MainMenu.titleVelocity == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Boot sequence: blank screen, resource and table loading, saved-state restore, then scene 0,
	 * a logo held for 2500 ms, and scenes 1 and 2.
	 */
	public static final void startGame() {
		SceneRenderer.confirmingExit = true;
		PausableClock.reset(0L);
		Graphics.setClip(0, 0, 240, 320);
		Graphics.setColor(16777215);
		Graphics.fillRect(0, 0, 240, 320);
		Graphics.flush();
		loadResources();
		SceneRenderer.loadSlotTables();
		Graphics.resetClip();
		// When no saved state can be loaded, progress is reset to its defaults.
		if (!StateSaver.load()) {
			GameScene.resetProgress();
		}
		SoundManager.enabled = false;
		SpriteSequences.loadSequences((short)4123);
		BlockFileReader.initPending = true;
		SceneRenderer.runScene(0);
		final Image logo = ImageLoader.loadImageRecord((short)5181, (short)(-9746));
		Graphics.setColor(16777215);
		Graphics.fillRect(0, 0, 240, 320);
		Graphics.drawImage(logo, 52, 98, 0);
		Graphics.flush();
		Timing.sleep(2500L);
		SceneRenderer.confirmingExit = false;
		SceneRenderer.runScene(1);
		SceneRenderer.runScene(2);
	}
	
	public static final void loadResources() {
		// Seeds the random generator from the clock, so lane triggers differ between runs.
		SeededRandom.setSeed((int)PausableClock.now());
		BlockFileReader.init();
		StringTable.setLanguage((short)133);
		BitmapFont.allocateFonts(2);
		BitmapFont.loadFont(0, (short)5182, (short)(-9747), (short)25732, (byte)5, (short)10840, -1, 2);
		BitmapFont.loadFont(1, (short)(-6024), (short)9643, (short)(-26430), (byte)4, (short)(-10722), -1, -1);
		SoundManager.init(12);
		SoundManager.loadSound(1, "go", 6, 28776);
		SoundManager.loadSound(2, "result", 1, 208);
		SoundManager.loadSound(3, "crash", 1, 237);
		SoundManager.loadSound(0, "theme", 1, 1633);
		SoundManager.loadSound(4, "upgrade", 1, 201);
		SoundManager.loadSound(5, "winner", 1, 200);
		SoundManager.loadSound(6, "brake", 6, 12972);
		SoundManager.loadSound(7, "jump", 6, 10134);
		SoundManager.loadSound(8, "hit_hurdle", 6, 11872);
		SoundManager.loadSound(9, "time_tick", 6, 5982);
		SoundManager.loadSound(10, "goal_line", 6, 6092);
		SoundManager.loadSound(11, "reporter_speak", 1, 227);
		SoftKeys.initSoftKeys();
		SoftKeys.setImage(2, ImageLoader.loadImageRecord((short)(-6926), (short)10529));
		SoftKeys.setImage(1, ImageLoader.loadImageRecord((short)12759, (short)(-1020)));
		SoftKeys.setImage(0, ImageLoader.loadImageRecord((short)(-28153), (short)24532));
	}
	
	public static final void requestRedraw() {
		MainMenu.needsRedraw = true;
	}
	
	/**
	 * Draws the overlay only when requestRedraw has set the flag, and clears it so the overlay is
	 * drawn once per request. drawing stays true until finishDrawing.
	 */
	public static final void drawPendingFrame() {
		if (!MainMenu.needsRedraw) {
			return;
		}
		MainMenu.needsRedraw = false;
		MainMenu.drawing = true;
		Graphics.beginFrame();
		Graphics.setColor(0, 0, 0);
		// Checkerboard dimming: even rows start at column 0 and odd rows at column 1, every second
		// pixel.
		for (int i = 0; i < 320; ++i) {
			for (int j = i & 0x1; j < 240; j += 2) {
				Graphics.drawLine(j, i, j, i);
			}
		}
		Graphics.fillRect(0, 285, 240, 320);
		// Boxed ring with two vertical bars in its centre.
		Graphics.fillRect(101, 141, 38, 38);
		Graphics.setColor(255, 255, 255);
		Graphics.drawRect(101, 141, 38, 38);
		Graphics.fillArc(105, 145, 30, 30, 0, 360);
		Graphics.setColor(0, 0, 0);
		Graphics.fillArc(108, 148, 24, 24, 0, 360);
		Graphics.setColor(255, 255, 255);
		Graphics.fillRect(113, 151, 4, 18);
		Graphics.fillRect(122, 151, 4, 18);
		Graphics.setColor(0, 0, 0);
		SoftKeys.pickKey(2, -1);
	}
	
	/**
	 * Repeats beginFrame while Busy.active is set, then advances any unfinished scene transition
	 * before clearing drawing.
	 */
	public static final void finishDrawing() {
		while (Busy.active) {
			Graphics.beginFrame();
		}
		if (!GameScene.transitionDone) {
			GameScene.updateTransition();
		}
		MainMenu.drawing = false;
	}
	
	/**
	 * Repaints the overlay and soft keys until Timing.enabled is cleared, here by key 1.
	 */
	public static final void runLoop(final int n) {
		while (Timing.enabled) {
			drawPendingFrame();
			SoftKeys.drawSoftKeys();
			Graphics.flush();
			Graphics.present();
			if (Graphics.keyPressed(1)) {
				Timing.enabled = false;
			}
		}
	}
	
	/**
	 * Loading animation of 8 ellipses spaced 45 degrees around a tilted ring. Example: at 90
	 * degrees the lift is 159, giving y 209 and half sizes 20 by 5; at 270 degrees the lift is
	 * -160, giving y 272 and half sizes 40 by 13.
	 */
	public static final void drawSpinner() {
		if (SceneRenderer.confirmingExit) {
			return;
		}
		int angle = MainMenu.spinAngle;
		runLoop(2);
		Timing.enabled = false;
		Graphics.setColor(16777215);
		final int width = Graphics.surface.getWidth();
		final int height = Graphics.surface.getHeight();
		Graphics.setClip(0, 0, width, height);
		Graphics.fillRect(0, 0, width, height);
		Graphics.setColor(2851265);
		for (int i = 0; i < 8; ++i) {
			if (angle >= 360) {
				angle -= 360;
			}
			final int x = 48 + 120 * MainMenu.cosTable[angle] / 1000;
			final int lift = 320 * MainMenu.sinTable[angle] / 2000;
			final int y = 240 - lift / 5;
			final int halfWidth = 30 - lift / 15;
			final int halfHeight = 9 - lift / 34;
			Graphics.fillArc(x - halfWidth, y - halfHeight, halfWidth * 2, halfHeight * 2, 0, 360);
			angle += 45;
		}
		// The ring rotates 7 degrees per call and wraps below 360 so the table index stays in
		// range.
		MainMenu.spinAngle += 7;
		if (MainMenu.spinAngle >= 360) {
			MainMenu.spinAngle -= 360;
		}
		Graphics.flush();
		Graphics.beginFrame();
	}
	
	/**
	 * Loads the picker assets if missing. Clearing menuReady makes the next updateMenu repaint
	 * with a full-screen clip.
	 */
	public static final void loadAssets() {
		if (MainMenu.leftLogo == null) {
			MainMenu.leftLogo = ImageLoader.loadImageRecord((short)(-21816), (short)26395);
		}
		if (MainMenu.rightLogo == null) {
			MainMenu.rightLogo = ImageLoader.loadImageRecord((short)(-1919), (short)13650);
		}
		loadStarImages();
		if (MainMenu.labels == null) {
			MainMenu.labels = StringTable.loadBlock(24, -1);
		}
		MainMenu.menuReady = false;
	}
	
	/**
	 * drawRating uses index 1 for earned stars, index 0 for empty ones, and cycles all three for
	 * the blinking star.
	 */
	public static final void loadStarImages() {
		if (MainMenu.starImages[0] == null) {
			MainMenu.starImages[0] = ImageLoader.loadImageRecord((short)20144, (short)(-31901));
		}
		if (MainMenu.starImages[1] == null) {
			MainMenu.starImages[1] = ImageLoader.loadImageRecord((short)(-18870), (short)31641);
		}
		if (MainMenu.starImages[2] == null) {
			MainMenu.starImages[2] = ImageLoader.loadImageRecord((short)(-14148), (short)1391);
		}
	}
	
	/**
	 * One frame of the character picker. swayAngle moves 10 per call toward the new selection;
	 * moving between 0 and an index other than 1 goes the opposite way, as if wrapping. Past ±90
	 * the angle flips sign and currentIndex takes the target, so the new face enters from the
	 * other side and eases back to 0. Example: 1 to 2 takes ten calls to reach -100, which flips
	 * to 100, then ten more calls back to 0.
	 */
	public static final void updateMenu() {
		if (MainMenu.targetIndex != MainMenu.currentIndex) {
			if (MainMenu.currentIndex == 0 && MainMenu.targetIndex != 1) {
				MainMenu.swayAngle += 10;
				MainMenu.swayOffset += 10;
			}
			else if (MainMenu.targetIndex == 0 && MainMenu.currentIndex != 1) {
				MainMenu.swayAngle -= 10;
				MainMenu.swayOffset -= 10;
			}
			else if (MainMenu.targetIndex > MainMenu.currentIndex) {
				MainMenu.swayAngle -= 10;
				MainMenu.swayOffset -= 10;
			}
			else {
				MainMenu.swayAngle += 10;
				MainMenu.swayOffset += 10;
			}
			if (MainMenu.swayAngle > 90 || MainMenu.swayAngle < -90) {
				// Only the angle flips; swayOffset keeps accumulating and scrolls the grass.
				MainMenu.swayAngle = -MainMenu.swayAngle;
				MainMenu.currentIndex = MainMenu.targetIndex;
			}
		}
		else {
			if (MainMenu.swayAngle > 0) {
				MainMenu.swayAngle -= 10;
				MainMenu.swayOffset -= 10;
			}
			if (MainMenu.swayAngle < 0) {
				MainMenu.swayAngle += 10;
				MainMenu.swayOffset += 10;
			}
			if (SceneRenderer.needsTimeReset) {
				// Once settled, the scene animation clock is restarted 500 ms in the past.
				SceneRenderer.animStartTime = (int)(PausableClock.elapsed() - 500L);
				SceneRenderer.needsTimeReset = false;
			}
		}
		// The first frame after loadAssets repaints the whole screen, the settled state repaints
		// only the side strips, and while swaying the lower area is repainted.
		if (!MainMenu.menuReady) {
			Graphics.setClip(0, 0, 240, 320);
		}
		else if (MainMenu.targetIndex == MainMenu.currentIndex) {
			Graphics.setClip(0, 94, 50, 110);
			SceneRenderer.drawMessage(StringTable.getString(65588), 16);
			Graphics.setClip(203, 94, 50, 110);
			SceneRenderer.drawMessage(StringTable.getString(65588), 16);
		}
		else {
			Graphics.setClip(0, 94, 240, 220);
		}
		SceneRenderer.drawMessage(StringTable.getString(65588), 16);
		// The logos spread outward 0 to 9 pixels, stepping every 80 ms.
		final int logoShift = (int)(PausableClock.now() / 80L % 10L);
		Graphics.drawImage(MainMenu.leftLogo, 14 - logoShift, 133, 0);
		Graphics.drawImage(MainMenu.rightLogo, 204 + logoShift, 133, 0);
		Graphics.setColor(0);
		Graphics.setClip(51, 95, 137, 110);
		Graphics.fillRect(51, 95, 137, 110);
		Graphics.setColor(16777215);
		Graphics.setClip(53, 97, 133, 106);
		SceneRenderer.drawGrass(-MainMenu.swayOffset, 0, 0);
		// The face is centred at x 120 plus swayAngle, so ±90 moves it to the panel edges.
		drawFace(MainMenu.currentIndex, MainMenu.swayAngle + 120, 150);
		Graphics.setClip(0, 0, 240, 320);
		// The first two stats, in order, whose rating for the current sheep is exactly 1.
		final int first = findStrongStat(0);
		final int second = findStrongStat(first + 1);
		Graphics.drawImage(MainMenu.starImages[1], 51, 221, 0);
		Graphics.drawString(78, 222, MainMenu.labels[first], 0);
		Graphics.drawImage(MainMenu.starImages[1], 51, 248, 0);
		Graphics.drawString(78, 249, MainMenu.labels[second], 0);
		SceneRenderer.isFinished();
		MainMenu.menuReady = true;
		// While the narrator is active, the next call repaints the whole screen.
		if (SceneRenderer.isNarratorActive()) {
			MainMenu.menuReady = false;
			SoftKeys.pickKey(2, -1);
		}
		Timing.tick();
	}
	
	/**
	 * Loads the six faces on first use, centres the image on (x, y), and centres the sheep's name
	 * 27 pixels below that point.
	 */
	public static final void drawFace(final int sheep, final int x, final int y) {
		if (MainMenu.faceImages == null) {
			MainMenu.faceImages = GameScene.loadImageSet(new String[] { "face0", "face1", "face2", "face3", "face4", "face5" });
		}
		final Image image = MainMenu.faceImages[sheep];
		Graphics.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, 0);
		Graphics.drawString(x - BitmapFont.measureWidth(SceneRenderer.driverNames[sheep], 0) / 2, y + 55 - 19 - 9, SceneRenderer.driverNames[sheep], 0);
	}
	
	/**
	 * Scans stats from index from up to 3 for the current selection and returns the first one
	 * rated exactly 1, or -1 if none is.
	 */
	public static final int findStrongStat(final int from) {
		for (int stat = from; stat < 4; ++stat) {
			int value = 0;
			if (stat == 0) {
				value = SceneRenderer.slotSpeed[MainMenu.currentIndex];
			}
			if (stat == 1) {
				value = SceneRenderer.slotAccel[MainMenu.currentIndex];
			}
			if (stat == 2) {
				value = SceneRenderer.slotDurations[MainMenu.currentIndex];
			}
			if (stat == 3) {
				value = SceneRenderer.slotAngles[MainMenu.currentIndex];
			}
			if (1 == computeRating(value, MainMenu.statBase[stat], MainMenu.statStep[stat])) {
				return stat;
			}
		}
		return -1;
	}
	
	/**
	 * Draws a five-star row 21 pixels apart and returns the clamped rating, not counting the
	 * blinking star. Example: value 1720320 with base 1310720 and step 163840 gives 409600 /
	 * 163840 = 2 stars.
	 */
	public static final int drawRating(final int x, final int y, final int value, final int base, final int step, final boolean blink) {
		int stars = (value - base) / step;
		if (stars < 0) {
			stars = 0;
		}
		if (stars > 5) {
			stars = 5;
		}
		final int rating = stars;
		Graphics.setClip(x - 1, y - 2 - 1, 117, y - 2 - 1 + 2);
		for (int i = 0; i < stars; ++i) {
			Graphics.drawImage(MainMenu.starImages[1], x + i * 21, y, 0);
		}
		if (blink && stars < 5) {
			// The blinking star cycles the three images every 200 ms, centred on a 23 by 22 cell,
			// and takes one empty slot.
			final Image image = MainMenu.starImages[(int)(PausableClock.now() / 200L % 3L)];
			Graphics.drawImage(image, x + stars * 21 - (image.getWidth() - 23 >> 1), y - (image.getHeight() - 22 >> 1), 0);
			++stars;
		}
		for (int i = stars; i < 5; ++i) {
			Graphics.drawImage(MainMenu.starImages[0], x + i * 21, y, 0);
		}
		return rating;
	}
	
	/**
	 * Maps stat 0..3 to speed, accel, duration and angle for the given sheep; any other stat
	 * returns 0.
	 */
	public static final int getStatValue(final int stat, final int sheep) {
		int value = 0;
		if (stat == 0) {
			value = SceneRenderer.slotSpeed[sheep];
		}
		if (stat == 1) {
			value = SceneRenderer.slotAccel[sheep];
		}
		if (stat == 2) {
			value = SceneRenderer.slotDurations[sheep];
		}
		if (stat == 3) {
			value = SceneRenderer.slotAngles[sheep];
		}
		return value;
	}
	
	public static final int getStatRating(final int stat, final int sheep) {
		return computeRating(getStatValue(stat, sheep), MainMenu.statBase[stat], MainMenu.statStep[stat]);
	}
	
	/**
	 * Example: value base + 2.5 steps gives 2; values below base give 0, and anything of 6 steps
	 * or more gives 5.
	 */
	public static final int computeRating(final int value, final int base, final int step) {
		int rating = (value - base) / step;
		if (rating < 0) {
			rating = 0;
		}
		if (rating > 5) {
			rating = 5;
		}
		return rating;
	}
	
	/**
	 * Maps a course position to the courseSegment scale in reverse: courseLength gives 0 and 0
	 * gives courseSegment. Example: length 1168000 (segment 320) at half way gives 36500 * 320 /
	 * 73000 = 160. Both shifts by 4 keep the product smaller.
	 */
	public static final int toScreenPosition(final int x) {
		return (MainMenu.courseLength - x >> 4) * MainMenu.courseSegment / (MainMenu.courseLength >> 4);
	}
}
