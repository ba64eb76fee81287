package app.defs;

/**
 * The slot geometry every role shares, with no parser around it: the block rule
 * (a base is a block only if it is >= 5730 and 5730 + 27k), and the frame arithmetic (15 frames
 * always, three more with A, nine more with F). One set of constants, so the
 * parser and the generator cannot count frames two different ways.
 */
public abstract class SlotRules {

	/** Slot bases are allocated in 27-slot blocks. */
	public static final int BLOCK_SIZE = 27;

	/** Block bases start here. */
	public static final int CUSTOM_BASE_START = 5730;

	/** Block bases start at 5730 and recur every 27 slots (5730 and 3705 leave the same remainder mod 27). */
	public static boolean isBlockBase( long base ) {
		// 5730 - 3705 = 2025 = 75 * 27, so this accepts 5730, 5757, 5784 and so on. The lower
		// bound keeps the difference positive, so the remainder is never negative. A long base
		// keeps unsigned 32-bit values from wrapping.
		return base >= CUSTOM_BASE_START && ( ( base - 3705 ) % BLOCK_SIZE ) == 0;
	}

	/** How many frames a binding needs, given its A/F contract. */
	public static int framesNeeded( boolean hasA, boolean hasF ) {
		// Worked values: 15 alone, 18 with A, 24 with F, 27 with both. 27 is exactly BLOCK_SIZE,
		// so a binding with both flags must fill its whole block.
		int needed = 15;
		if ( hasA ) needed += 3;
		if ( hasF ) needed += 9;
		return needed;
	}
}
