/**
 * Tracks game time in milliseconds as now() minus offset: reset sets the current value,
 * setPaused(true) freezes it in pausedAt, and setPaused(false) rebases offset so time continues
 * from the frozen value.
 */
public final class PausableClock {

	private static long offset;
	private static long pausedAt;
	private static long lastElapsed;

	public static final long now() {
		return System.currentTimeMillis();
	}

	public static final void reset(long start) {
		offset = now() - start;
		pausedAt = -1L;
		lastElapsed = start;
	}

	public static final void setPaused(boolean pause) {
		if (pause && pausedAt == -1L)
			pausedAt = elapsed();
		else if (!pause && pausedAt != -1L) {
			offset = now() - pausedAt;
			lastElapsed = pausedAt;
			pausedAt = -1L;
		}
	}

	public static final long elapsed() {
		if (pausedAt == -1L) {
			long result = now() - offset;
			// a jump of more than a second is dropped from the elapsed time
			if (result - 1000L > lastElapsed) {
				// Rebases offset so time resumes from lastElapsed: with lastElapsed 500 and a raw
				// value of 2600, offset grows by 2100 and the result is 500.
				offset += result - lastElapsed;
				result = now() - offset;
			}
			return lastElapsed = result;
		}
		return pausedAt;
	}
}
