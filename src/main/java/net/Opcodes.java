package net;

/**
 * The opcodes of the client's one TCP connection to the game server. A frame is a big-endian u16
 * length of what follows, a u8 opcode, then the payload. Strings are a u16 byte count and UTF-8.
 */
public final class Opcodes {

	private Opcodes() {
	}

	// Client to server.
	/** name, password. */
	public static final int LOGIN = 0;
	/** A typed chat line. */
	public static final int CHAT = 1;
	/** A command for the server (typed as "::text", or sent by a feature). */
	public static final int COMMAND = 2;
	/** u8 option index, or 255 to dismiss the menu. */
	public static final int MENU_ANSWER = 3;
	/** The definitions and art state (DefinitionsLoader.writeState). */
	public static final int CLIENT_STATE = 4;
	/**
	 * Asks for an artifact, on a connection of its own (ArtFetcher): u8 kind (1 definitions, 2 art
	 * overlay), u8 format, 32 bytes SHA-256, i32 most bytes taken, label.
	 */
	public static final int FETCH_ARTIFACT = 10;
	public static final int POKER = 29;
	public static final int CONSTRUCTION = 33;
	public static final int MAKING_MENU = 199;
	public static final int POINTS_EXCHANGE = 212;

	// Server to client.
	/**
	 * u8 code (0 = accepted), message, definitions identity, art identity, then a u8 count of the
	 * server's settings and per setting its name and an i32 value (ClientConfig.applySetting).
	 */
	public static final int LOGIN_REPLY = 0;
	/** A server message line; features claim the lines they parse, the rest show in chat. */
	public static final int SERVER_MESSAGE = 1;
	/** u8 count, then that many option strings. */
	public static final int OPTION_MENU = 2;
	public static final int MENU_CLOSED = 3;
	/** u8 count, then per slot u16 item id, i32 amount, u8 equipped. */
	public static final int INVENTORY = 4;
	/** u8 count, then per slot u16 item id. */
	public static final int EQUIPMENT = 5;
	/** u8 count, then per skill u8 current level, u8 base level, i32 experience. */
	public static final int SKILLS = 6;
	/** u16 server index, u16 world tile x, u16 world tile y. */
	public static final int PLAYER_POSITION = 7;
	/** u8 count, then per NPC u16 server index, u16 type id, u16 world tile x, u16 world tile y. */
	public static final int NPC_LIST = 8;
	/**
	 * The answer to a FETCH_ARTIFACT, in the order asked: u8 status (0 here, 1 refused, 2
	 * refused as rate-limited, 3 not here), i32 byte count; the bytes follow in ARTIFACT_DATA frames.
	 */
	public static final int ARTIFACT = 11;
	/** A piece of an artifact's bytes (the rest of the frame). */
	public static final int ARTIFACT_DATA = 12;
}
