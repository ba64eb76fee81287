package app.defs;

/** A definitions artifact or identity that is not what the client can use, and why. */
public class DefinitionException extends Exception {

	public DefinitionException(String message) {
		super(message);
	}

	public DefinitionException(String message, Throwable cause) {
		super(message, cause);
	}
}
