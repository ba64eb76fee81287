/*
 * Latches on the first call whose three ints equal the stored ones, checking the flag only when
 * checkFlag is set. That call returns true and every later call returns false.
 */
package orsc;

/** Matches a fixed triple, and optionally a flag, at most once. */
final class OneShotMatcher {
	private final int first;
	private final int second;
	private final int third;
	private final boolean matchFlag;
	private final boolean checkFlag;
	private boolean matched;

	OneShotMatcher(final int first, final int second, final int third,
				   final boolean withFlag, final boolean checkFlag) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.matchFlag = withFlag;
		this.checkFlag = checkFlag;
	}

	boolean matchOnce(final int first, final int second, final int third, final boolean flag) {
		if (matched
			|| first != this.first
			|| second != this.second
			|| third != this.third
			|| (checkFlag && flag != matchFlag)) {
			return false;
		}
		// Non-matching calls leave the latch unset.
		return matched = true;
	}
}
