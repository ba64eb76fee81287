package errors;

/** Wraps a throwable with a message; CrashReporter reads both fields when it writes a report. */
public class WrappedException extends RuntimeException {

	public final Throwable cause;
	public final String message;

	public WrappedException(Throwable cause, String message) {
		super(message, cause);
		this.cause = cause;
		this.message = message;
	}
}
