package editor;

/** The editor's keyboard shortcuts. */
public final class KeyBindings {

	/** What a key does in the editor. */
	public enum KeyAction {
		SAVE, UNDO, REDO, BRUSH, NAVIGATE, INSPECT, DOCK,
		TOGGLE_ELEVATION, TOGGLE_FLOOR_COLOR, TOGGLE_FLOOR_TEXTURE, TOGGLE_ROOF, TOGGLE_NORTH_WALL, TOGGLE_EAST_WALL, TOGGLE_DIAGONAL_WALL,
		EDIT_ELEVATION, EDIT_FLOOR_COLOR, EDIT_FLOOR_TEXTURE, EDIT_ROOF, EDIT_NORTH_WALL, EDIT_EAST_WALL, EDIT_DIAGONAL_WALL,
		TOGGLE_CHAT, NONE
	}

	/** The key of each action up to EDIT_DIAGONAL_WALL, in KeyAction order: a digit toggles a field, its shifted key edits it. */
	private static final String KEYS = "szybnid1234567!@#$%^&";

	private KeyBindings() {
	}

	/**
	 * keyCode, when not 0, is the code of a key without a character (it replaces code). Control+Enter
	 * toggles chat input; other shortcuts need them on and the world loaded, and the field toggles
	 * need the terrain tool.
	 */
	public static KeyAction resolve(char typed, int code, int keyCode, boolean control, boolean worldReady, boolean terrainMode, boolean shortcutsOn) {
		if (keyCode != 0) code = keyCode;
		if (control && (code == 10 || code == 13)) return KeyAction.TOGGLE_CHAT;
		int index = KEYS.indexOf(Character.toLowerCase(typed));
		if (!shortcutsOn || !worldReady || control || index < 0) return KeyAction.NONE;
		KeyAction action = KeyAction.values()[index];
		return !terrainMode && action.name().startsWith("TOGGLE_") ? KeyAction.NONE : action;
	}
}
