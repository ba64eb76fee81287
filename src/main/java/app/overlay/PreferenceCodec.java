package app.overlay;

/**
 * The making menu's favourites as the local preference store keeps them: one key per kind of menu
 * and a comma list of up to 64 recipe ids, each positive and listed once.
 */
final class PreferenceCodec {
	private static final int MAX_IDS = 64;

	/** A decoded list; dirty when the stored text was not in its clean form, which text then holds. */
	static final class Parsed {
		final int[] ids;
		final boolean dirty;
		final String text;

		Parsed(int[] ids, boolean dirty, String text) {
			this.ids = ids;
			this.dirty = dirty;
			this.text = text;
		}
	}

	private PreferenceCodec() {
	}

	/** The key of a menu's favourites, or "" (not stored) when a value is not positive. */
	static String buildKey(int skillId, int maxPerBatch, int slotCount, int menuType, int filterId) {
		if (skillId < 1 || maxPerBatch < 1 || slotCount < 1 || menuType < 0 || filterId < 1) {
			return "";
		}
		return "making.favourites." + skillId + "." + maxPerBatch + "." + slotCount + "." + menuType + "." + filterId;
	}

	static String encode(int[] ids) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < ids.length && i < MAX_IDS; i++) {
			text.append(i > 0 ? "," : "").append(ids[i]);
		}
		return text.toString();
	}

	/** Keeps the first 64 distinct positive ids; anything else in the text is dropped. */
	static Parsed decode(String text) {
		int[] ids = new int[MAX_IDS];
		int count = 0;
		if (text != null && !text.isEmpty()) {
			for (String part : text.split(",")) {
				int id = orsc.GameClient.parseIntOr(part, 0);
				boolean seen = false;
				for (int i = 0; i < count; i++) {
					seen |= ids[i] == id;
				}
				if (id > 0 && !seen && count < MAX_IDS) {
					ids[count++] = id;
				}
			}
		}
		int[] kept = java.util.Arrays.copyOf(ids, count);
		String clean = encode(kept);
		return new Parsed(kept, text != null && !text.equals(clean), clean);
	}
}
