/**
 * A 48-bit linear congruential generator with java.util.Random's multiplier and increment;
 * nextByte returns the top 8 state bits (0–255) and nextInt the top 16 (0–65535).
 */
public final class SeededRandom {

	public static long state;

	public static final void setSeed(int i) {
		state = i;
	}

	public static final int nextByte() {
		state = state * 25214903917L + 11L & 281474976710655L;
		return (int) (state >>> 40);
	}

	public static final int nextInt() {
		state = state * 25214903917L + 11L & 281474976710655L;
		return (int) (state >>> 32);
	}
}
