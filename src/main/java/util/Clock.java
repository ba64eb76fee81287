package util;

import errors.WrappedException;

public final class Clock {
	private Clock() {
	}

	/** Wall-clock time in milliseconds. */
	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Wraps a caught exception with a note of where it happened and the arguments at the time;
	 * the caller throws the result.
	 */
	public static WrappedException wrap(Throwable cause, String context) {
		return new WrappedException(cause, context);
	}
}
