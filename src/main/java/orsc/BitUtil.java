/*
 * Bit-set helpers over long masks where bit i stands for index i, and bitAt turns any index
 * outside 0..63 into 0, which callers treat as invalid. groupMasks and extraMask define which bits
 * conflict, and groupMaskFor lists the bits that may not coexist with a given bit. toggleBit,
 * parseUnique and parseLimited use that list to keep selections free of conflicting bits. The
 * remaining methods count set bits, list them, filter by thresholds or build masks.
 */
package orsc;

public abstract class BitUtil {

	/**
	 * Bits in the same group conflict with one another. Each bit belongs to at most one group; bit
	 * 4, for example, is only in the second.
	 */
	private static final long[] groupMasks = new long[]{
		maskOf(0, 3, 9),
		maskOf(1, 4, 10),
		maskOf(2, 5, 11),
		maskOf(13, 14)
	};

	/**
	 * Union of the second and third groups; each of these six bits also conflicts with bit 15.
	 */
	private static final long extraMask = maskOf(1, 4, 10, 2, 5, 11);

	private static long maskOf(int... bits) {
		long mask = 0L;
		for (int bit : bits) {
			mask |= bitAt(bit);
		}
		return mask;
	}

	public static boolean hasBit(long value, int bit) {
		return (value & bitAt(bit)) != 0L;
	}

	public static boolean intersects(long a, long b) {
		return (a & b) != 0L;
	}

	public static long and(long a, long b) {
		return a & b;
	}

	public static long bitAt(int bit) {
		if (bit < 0 || bit >= 64) return 0L;
		return 1L << bit;
	}

	public static int bitCount(long value) {
		int count = 0;
		while (value != 0L) {
			count++;
			// Clears the lowest set bit, so the loop runs once per set bit: 0b1011 takes three
			// passes.
			value &= (value - 1L);
		}
		return count;
	}

	public static String toIndexList(long value) {
		StringBuilder indexes = new StringBuilder();
		// Indexes come out in ascending order, comma separated with no spaces: 0b1001 gives "0,3"
		// and 0 gives an empty string.
		for (int index = 0; index < 64; index++) {
			if (hasBit(value, index)) {
				if (indexes.length() > 0)
					indexes.append(',');
				indexes.append(index);
			}
		}
		return indexes.toString();
	}

	/**
	 * Returns 0 when selected misses maxima, 1 when it overlaps aggressive,
	 * otherwise 2 for a non-positive maxLevel and 3 for a positive one.
	 */
	public static int classify(long selected, long aggressive, long maxima, int maxLevel) {
		// The order of checks matters: a selection that overlaps aggressive but misses maxima
		// still returns 0.
		if (!intersects(selected, maxima)) return 0;
		if (intersects(selected, aggressive)) return 1;
		if (maxLevel <= 0) return 2;
		return 3;
	}

	public static long groupMaskFor(int bit) {
		long bitVal = bitAt(bit);
		if (bitVal == 0L) return 0L;
		long result = 0L;
		for (long groupMask : groupMasks) {
			if (intersects(groupMask, bitVal)) result |= groupMask;
		}
		// Bit 15 conflicts with every bit of the extra mask, and they with it.
		if (bit == 15) result |= extraMask;

		if (intersects(extraMask, bitVal)) result |= bitAt(15);

		// The bit itself is dropped, so groupMaskFor(4) is bits 1, 10 and 15, and groupMaskFor(15)
		// is bits 1, 2, 4, 5, 10 and 11.
		return result & ~bitVal;
	}

	public static long toggleBit(long value, int bit) {
		long bitVal = bitAt(bit);
		if (bitVal == 0L) return value;
		if (intersects(value, bitVal)) {
			return value & ~bitVal;
		}
		// Setting a bit clears its conflicts first: if only bit 3 is set, toggling bit 0 yields
		// bit 0 alone.
		return (value & ~groupMaskFor(bit)) | bitVal;
	}

	public static long maskMatching(long activeEffects, long selected, long aggressive, int threshold, int[] thresholds) {
		long thresholdMask = thresholdMask(threshold, thresholds);
		return activeEffects & aggressive & ~selected & thresholdMask;
	}

	/**
	 * Takes the complement of maskMatching's threshold part, so the two results never overlap and
	 * together equal activeEffects & aggressive & ~selected.
	 */
	public static long maskExcluding(long activeEffects, long selected, long aggressive, int threshold, int[] thresholds) {
		long thresholdMask = thresholdMask(threshold, thresholds);
		return activeEffects & aggressive & ~selected & ~thresholdMask;
	}

	public static long thresholdMask(int threshold, int[] levels) {
		long mask = 0L;
		if (levels == null) return mask;
		// Bit i is set when threshold reaches levels[i], and only the first 64 levels count.
		// Levels {10, 20, 30} with threshold 20 give 0b011.
		for (int i = 0; i < levels.length && i < 64; i++) {
			if (threshold >= levels[i]) {
				mask |= bitAt(i);
			}
		}
		return mask;
	}

	public static long fromBooleans(boolean[] indexed, long allowed) {
		long result = 0L;
		if (indexed == null) return result;
		for (int i = 0; i < indexed.length && i < 64; i++) {
			if (indexed[i]) result |= bitAt(i);
		}
		return result & allowed;
	}

	public static long parseUnique(String selections) {
		if (selections == null) return 0L;
		long accepted = 0L;
		String[] tokens = selections.split(",");

		for (String rawToken : tokens) {
			String token = rawToken.trim();
			// Tokens longer than three characters are skipped before parsing. Negative values and
			// values over 63 give a zero bit below and are skipped too.
			if (token.isEmpty() || token.length() > 3) continue;

			int index;
			try {
				index = Integer.parseInt(token);
			} catch (NumberFormatException ignored) {
				continue;
			}

			long bitVal = bitAt(index);
			if (bitVal == 0L || intersects(accepted, bitVal)) continue;

			// The first token wins: "0,3,4" keeps bits 0 and 4, because 3 conflicts with the
			// already accepted 0.
			if (intersects(groupMaskFor(index), accepted)) continue;

			accepted |= bitVal;
		}

		return accepted;
	}

	public static long parseLimited(String selections) {
		if (selections == null) return 0L;
		long accepted = 0L;
		long seen = 0L;
		int count = 0;
		String[] tokens = selections.split(",");

		for (String rawToken : tokens) {
			// At most three distinct valid indexes are taken; repeats and invalid tokens are
			// skipped without counting.
			if (count == 3) break;
			String token = rawToken.trim();
			if (token.isEmpty() || token.length() > 3) continue;

			int index;
			try {
				index = Integer.parseInt(token);
			} catch (NumberFormatException ignored) {
				continue;
			}

			long bitVal = bitAt(index);
			if (bitVal == 0L || intersects(seen, bitVal)) continue;

			seen |= bitVal;
			count++;
			// Here the later token wins: "0,3,4" ends with bits 3 and 4, since 3 replaces the
			// conflicting 0.
			accepted = (accepted & ~groupMaskFor(index)) | bitVal;
		}

		return accepted;
	}

	public static long lowBitsMask(int a, int b, int limit) {
		// Takes the smallest of a, b and limit, capped at 64: a=5, b=3, limit=10 gives 3 and the
		// mask 0b111.
		int count = Math.min(Math.min(a, b), Math.min(limit, 64));
		if (count <= 0) return 0L;
		if (count >= 64) return -1L;
		return bitAt(count) - 1L;
	}
}
