/**
 * Serializes progress and settings into one byte array for RecordStorage and restores them from
 * it, so save and load must agree on the layout. The layout is score, targetIndex and the four
 * SceneRenderer slot values at that index, each as 4 little-endian bytes. Then come one byte each
 * for progressFlag, sound and vibration, then stageUnlocked and levelCleared, each as a 16-bit
 * little-endian count followed by one byte per flag. Only the slot selected by targetIndex is
 * stored, and load leaves the other slots untouched.
 */
public final class StateSaver {

	public static final void save() {
		// 27 fixed bytes (six 4-byte ints plus three flags); each boolean array adds a 2-byte
		// count plus its length, so 5 stages and 3 levels give 39. A null array is written with
		// count 0.
		int len = 27;
		len = GameScene.stageUnlocked == null ? len + 2
				: len + (GameScene.stageUnlocked.length + 2);
		len = GameScene.levelCleared == null ? len + 2 : len
				+ (GameScene.levelCleared.length + 2);
		byte[] data = new byte[len];
		int i = 0;
		data[i] = (byte) (GameScene.score & 0xff);
		++i;
		data[i] = (byte) (GameScene.score >> 8 & 0xff);
		++i;
		data[i] = (byte) (GameScene.score >> 16 & 0xff);
		++i;
		data[i] = (byte) (GameScene.score >> 24 & 0xff);
		++i;

		data[i] = (byte) (MainMenu.targetIndex & 0xff);
		++i;
		data[i] = (byte) (MainMenu.targetIndex >> 8 & 0xff);
		++i;
		data[i] = (byte) (MainMenu.targetIndex >> 16 & 0xff);
		++i;
		data[i] = (byte) (MainMenu.targetIndex >> 24 & 0xff);
		++i;
		// targetIndex must be in range for all four slot arrays, or save throws before anything is
		// written.
		data[i] = (byte) (SceneRenderer.slotSpeed[MainMenu.targetIndex] & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotSpeed[MainMenu.targetIndex] >> 8 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotSpeed[MainMenu.targetIndex] >> 16 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotSpeed[MainMenu.targetIndex] >> 24 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotAccel[MainMenu.targetIndex] & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotAccel[MainMenu.targetIndex] >> 8 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotAccel[MainMenu.targetIndex] >> 16 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotAccel[MainMenu.targetIndex] >> 24 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotDurations[MainMenu.targetIndex] & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotDurations[MainMenu.targetIndex] >> 8 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotDurations[MainMenu.targetIndex] >> 16 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotDurations[MainMenu.targetIndex] >> 24 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotAngles[MainMenu.targetIndex] & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotAngles[MainMenu.targetIndex] >> 8 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotAngles[MainMenu.targetIndex] >> 16 & 0xff);
		++i;
		data[i] = (byte) (SceneRenderer.slotAngles[MainMenu.targetIndex] >> 24 & 0xff);
		++i;

		data[i] = (byte) (GameScene.progressFlag ? 1 : 0);
		++i;
		data[i] = (byte) (SoundManager.enabled ? 1 : 0);
		++i;
		data[i] = (byte) (Vibration.vibrationEnabled ? 1 : 0);
		// i is 26 here, so the stage count goes to bytes 27 and 28 and the flags start at 29.
		int stageCount = GameScene.stageUnlocked == null ? 0
				: GameScene.stageUnlocked.length;
		++i;
		data[i] = (byte) (stageCount & 0xff);
		++i;
		data[i] = (byte) (stageCount >> 8 & 0xff);
		for (int j = 0; j < stageCount; ++j) {
			// Pre-increment writes each flag one past the last written byte.
			data[++i] = (byte) (GameScene.stageUnlocked[j] ? 1 : 0);
		}
		int levelCount = GameScene.levelCleared == null ? 0
				: GameScene.levelCleared.length;
		data[++i] = (byte) (levelCount & 0xff);
		data[++i] = (byte) (levelCount >> 8 & 0xff);
		for (int j = 0; j < levelCount; ++j) {
			data[++i] = (byte) (GameScene.levelCleared[j] ? 1 : 0);
		}
		RecordStorage.writeData(data);
	}

	public static final boolean load() {
		byte[] data = RecordStorage.readData();
		if (data == null) {
			return false;
		}
		int i = 0;
		try {
			// Masking each shifted byte strips sign extension: bytes 2C 01 00 00 give 300.
			GameScene.score = (data[i] & 0xff) + (data[i + 1] << 8 & 0xff00)
					+ (data[i + 2] << 16 & 0xff0000)
					+ (data[i + 3] << 24 & 0xff000000);
			i += 4;
			// Read before the slot values because it selects the slot they go into; an
			// out-of-range value ends the load with false after score and targetIndex have already
			// been replaced.
			MainMenu.targetIndex = (data[i] & 0xff)
					+ (data[i + 1] << 8 & 0xff00)
					+ (data[i + 2] << 16 & 0xff0000)
					+ (data[i + 3] << 24 & 0xff000000);
			i += 4;
			SceneRenderer.slotSpeed[MainMenu.targetIndex] = (data[i] & 0xff)
					+ (data[i + 1] << 8 & 0xff00)
					+ (data[i + 2] << 16 & 0xff0000)
					+ (data[i + 3] << 24 & 0xff000000);
			i += 4;
			SceneRenderer.slotAccel[MainMenu.targetIndex] = (data[i] & 0xff)
					+ (data[i + 1] << 8 & 0xff00)
					+ (data[i + 2] << 16 & 0xff0000)
					+ (data[i + 3] << 24 & 0xff000000);
			i += 4;
			SceneRenderer.slotDurations[MainMenu.targetIndex] = (data[i] & 0xff)
					+ (data[i + 1] << 8 & 0xff00)
					+ (data[i + 2] << 16 & 0xff0000)
					+ (data[i + 3] << 24 & 0xff000000);
			i += 4;
			SceneRenderer.slotAngles[MainMenu.targetIndex] = (data[i] & 0xff)
					+ (data[i + 1] << 8 & 0xff00)
					+ (data[i + 2] << 16 & 0xff0000)
					+ (data[i + 3] << 24 & 0xff000000);
			i += 4;

			// Only a byte equal to 1 counts as true.
			GameScene.progressFlag = data[i] == 1;
			SoundManager.enabled = data[++i] == 1;
			Vibration.vibrationEnabled = data[++i] == 1;
			// Reads bytes 27 and 28 and leaves i on the high count byte, so the flags sit at
			// i+1+j.
			short stageCount = (short) ((data[++i] & 0xff) + (data[i + 1] << 8 & 0xff00));
			i++;
			// A saved count of 0 yields an empty array rather than null.
			GameScene.stageUnlocked = new boolean[stageCount];
			if (stageCount > 0) {
				for (int j = 0; j < stageCount; ++j)
					GameScene.stageUnlocked[j] = data[(i + 1 + j)] == 1;
				// Moves i to the last stage flag so the level count is read right after it.
				i += stageCount;
			}
			short levelCount = (short) ((data[(++i)] & 0xff) + (data[(i + 1)] << 8 & 0xff00));
			i++;
			GameScene.levelCleared = new boolean[levelCount];
			if (levelCount > 0) {
				for (int j = 0; j < levelCount; ++j)
					GameScene.levelCleared[j] = data[(i + 1 + j)] == 1;
			}
			return true;
		} catch (Exception e) {
		}
		// Reached on any exception, such as data shorter than its counts claim; fields assigned
		// before the failure keep their new values.
		return false;
	}
}
