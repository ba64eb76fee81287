package net;

/**
 * The opcodes of the client's one TCP connection to the game server. A frame is a big-endian u16
 * length of what follows, a u8 opcode, then the payload. Strings are a u16 byte count and UTF-8.
 */
public final class Opcodes {

	private Opcodes() {
	}

	// Client to server.
	/** name, password, i64 installation UID (0 = none). */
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
	/** u8 fatal, the summary line of a crash report from an earlier run (CrashReporter). */
	public static final int CRASH_REPORT = 5;
	/** u16 world tile x, u16 world tile y: walk there (a tap on the world map). */
	public static final int WALK = 40;
	/** u8 action (0 untrack, 2 refresh), i32 quest id, i32 value, i64 stamp: the quest helper. */
	public static final int QUEST_ACTION = 41;
	/** u8 event (0 step done, 1 skip, 2 idle, 3 resume, 4 close, 5 say hi, 6 journal), i32 a, i32 b. */
	public static final int TUTORIAL_EVENT = 42;
	/** u8 action, i32 value, i64 snapshot time of the shown state: the Slayer panel. */
	public static final int SLAYER_ACTION = 43;
	/** u8 kind (1 a revision's notes), i32 revision id: the patch notes. */
	public static final int UPDATE_NOTES = 44;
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
	/** u8 count, then per slot u16 item id, i32 amount, u8 flags (1 equipped, 2 noted). */
	public static final int INVENTORY = 4;
	/** u8 count, then per slot u16 item id. */
	public static final int EQUIPMENT = 5;
	/** u8 count, then per skill u8 current level, u8 base level, i32 experience. */
	public static final int SKILLS = 6;
	/** u16 server index, u16 world tile x, u16 world tile y. */
	public static final int PLAYER_POSITION = 7;
	/** u8 count, then per NPC u16 server index, u16 type id, u16 world tile x, u16 world tile y. */
	public static final int NPC_LIST = 8;
	/** u8 channel (ChatChannel's id: 3 private, 4 global), the sender's name, text: a player's line on that channel. */
	public static final int CHAT_MESSAGE = 9;
	/** u8 count, then per item on the ground u16 item id, u16 world tile x, u16 world tile y. */
	public static final int GROUND_ITEMS = 34;
	/**
	 * The answer to a FETCH_ARTIFACT, in the order asked: u8 status (0 here, 1 refused, 2
	 * refused as rate-limited, 3 not here), i32 byte count; the bytes follow in ARTIFACT_DATA frames.
	 */
	public static final int ARTIFACT = 11;
	/** A piece of an artifact's bytes (the rest of the frame). */
	public static final int ARTIFACT_DATA = 12;
	/** u8 count, then that many strings: a Stake King build message, its text the first part. */
	public static final int STAKE_KING_BUILD = 27;
	/** u8 count, then per value its name and an i32: the player's state by name (status, prayer8, points, ...). */
	public static final int PLAYER_VARS = 30;
}
