// Helpers for 16.16 fixed-point arithmetic.
public final class FixedPoint
{
    public static final int toFixed (int i)
    {
        return i << 16;
    }

    public static final int fixedMul (int x, int y)
    {
        // The long product avoids overflow before rescaling: 98304 (1.5) times 131072 (2.0) gives
        // 196608 (3.0).
        return (int) ((x * (long) y) >> 16);
    }
}
