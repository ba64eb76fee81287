package app.defs;

/**
 * An overlay failure, with a code a caller can switch on: bad magic, an unknown
 * format, a trailer digest mismatch, a truncated or over-long file, fields out of their lawful range,
 * and the slot and binding rules.
 */
public final class OverlayException extends Exception {

	/**
	 * Kept apart from the message so callers can match the reason without parsing text.
	 */
	private final String code;

	public OverlayException(String code, String message) {
		// The message starts with the code too, so a logged message still shows it.
		super( code + ": " + message );
		this.code = code;
	}

	public OverlayException(String code, String message, Throwable cause) {
		super( code + ": " + message, cause );
		this.code = code;
	}

	/** A short, stable, machine-matchable reason code. */
	public String getCode() {
		return code;
	}
}
