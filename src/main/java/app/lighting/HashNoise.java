package app.lighting;

public abstract class HashNoise {
    public static volatile boolean enabled = false;

    // Deterministic hash of the three inputs, mapped to an offset in -5..4.
    public static int offset(int sector, int tile, int variant) {
        int h = sector * 73856093 ^ tile * 19349663 ^ (variant + 1) * 83492791;
        h = (h ^ h >>> 13) * 1540483477;
        h ^= h >>> 15;
        // The unsigned shift clears the sign bit, so the remainder stays in 0..9 before 5 is
        // subtracted.
        return (h >>> 1) % 10 - 5;
    }
}
