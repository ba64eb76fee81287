package orsc;

import app.definitions.DefinitionFlags;

/**
 * The client's settings, read by the features as static fields. The S_* and MEMBER_WORLD flags are
 * set from the server's definitions (DefinitionFlags); the platform answers come from the host.
 */
public final class ClientConfig {

	private ClientConfig() {
	}

	/** Server endpoint when the host has none saved; with a host, its ClientContext names the endpoint. */
	public static String SERVER_IP = null;
	public static int SERVER_PORT = 43594;

	/** Folders for cached files and the Android smoke-test flags; null until the host sets them. */
	public static String F_CACHE_DIR = null;
	public static String F_ANDROID_SMOKE_DIR = null;

	public static boolean C_CUSTOM_UI = true;
	public static int C_EXPERIENCE_COUNTER_MODE = 0;
	public static boolean MEMBER_WORLD = false;
	public static int S_OPENPK_POINTS_TO_GP_RATIO = 1;
	/** defs_mode and art_mode: 1 installs the served definitions and art overlay (DefinitionsLoader, ArtOverlayCache). */
	public static int S_DEFS_MODE = 0;
	public static int S_ART_MODE = 0;

	public static boolean S_ALLOW_BEARDED_LADIES = false;
	public static boolean S_BATCH_PROGRESSION = false;
	public static boolean S_IMPROVED_ITEM_OBJECT_NAMES = false;
	public static boolean S_PRIDE_MONTH = false;
	public static boolean S_RIGHT_CLICK_BANK = false;
	public static boolean S_RIGHT_CLICK_TRADE = false;
	public static boolean S_SHOW_UNIDENTIFIED_HERB_NAMES = false;
	public static boolean S_SPAWN_AUCTION_NPCS = false;
	public static boolean S_WANT_BANK_NOTES = false;
	public static boolean S_WANT_CERT_AS_NOTES = false;
	public static boolean S_WANT_CLUE_CRACKERS = false;
	public static boolean S_WANT_COLLECTION_LOG = false;
	public static boolean S_WANT_CONSTRUCTION = false;
	public static boolean S_WANT_CUSTOM_SPRITES = false;
	public static boolean S_WANT_EQUIPMENT_TAB = false;
	public static boolean S_WANT_EXTENDED_CATS_BEHAVIOR = false;
	public static boolean S_WANT_LEFTCLICK_WEBS = false;
	public static boolean S_WANT_OPENPK_POINTS = false;
	public static boolean S_WANT_PATCH_NOTES = false;
	public static boolean S_WANT_POKER = false;
	public static boolean S_WANT_SLAYER = false;
	/** The World look policy byte (WorldLook.setPolicy); -1 when the server sends none. */
	public static int S_WORLD_LOOK_POLICY = -1;

	/**
	 * A setting from the server's login reply: a definitions flag goes through DefinitionFlags, any
	 * other S_* switch is the field of that name (boolean: value != 0), "debugMode" is
	 * GameConfig.debugMode (it unlocks the world editor); other names are ignored.
	 */
	public static void applySetting(String name, int value) {
		if (DefinitionFlags.isKnownFlag(name)) {
			DefinitionFlags.setFlag(name, value != 0);
			return;
		}
		if (name.equals("debugMode")) {
			GameConfig.debugMode = value != 0;
			return;
		}
		try {
			java.lang.reflect.Field field = ClientConfig.class.getField(name);
			if (!name.startsWith("S_")) {
				return;
			}
			if (field.getType() == boolean.class) {
				field.setBoolean(null, value != 0);
			} else if (field.getType() == int.class) {
				field.setInt(null, value);
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// Not a setting of this client.
		}
	}

	/** This build is the Android client: a touch device with local files. */
	public static boolean isAndroid() {
		return true;
	}

	public static boolean isIos() {
		return false;
	}

	public static boolean isWeb() {
		return false;
	}

	public static boolean isMobile() {
		return isAndroid();
	}

	public static boolean isDesktopMode() {
		return !isMobile();
	}

	public static boolean isTouchDevice() {
		return isMobile();
	}

	public static boolean isTouchUi() {
		return isTouchDevice();
	}

	public static boolean isTouchInterface() {
		return isTouchDevice();
	}

	public static boolean isPointerActive() {
		return !isTouchDevice();
	}

	public static boolean isGamepadActive() {
		return false;
	}

	public static boolean isDragScrollEnabled() {
		return isTouchDevice();
	}

	/** Set by the host from the device's memory class and power saver. */
	public static boolean lowMemory = false;
	public static boolean lowPower = false;

	public static boolean isLowMemory() {
		return lowMemory;
	}

	public static boolean isLowPowerMode() {
		return lowPower;
	}

	public static boolean isLowEndDevice() {
		return lowMemory || lowPower;
	}

	/** Without a cache folder the client keeps no local files. */
	public static boolean isSandboxed() {
		return F_CACHE_DIR == null;
	}

	public static boolean isRestricted() {
		return isSandboxed();
	}

	/** The landscape editor is locked unless debug mode is on. */
	public static boolean isEditorLocked() {
		return !GameConfig.debugMode;
	}

	/** Offline (no server endpoint at all). */
	public static boolean isOffline() {
		return SERVER_IP == null && GameClient.clientContext == null;
	}
}
