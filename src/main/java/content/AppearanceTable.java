package content;

import animation.Animation;
import java.util.List;

/**
 * The managed appearances: appearance ids that the client draws from a named animation block of
 * its own layout (base and frame count) rather than from the animation row below the id.
 */
public final class AppearanceTable {

	private static volatile List<AppearanceEntry> table = List.of();

	private AppearanceTable() {
	}

	public static final class AppearanceEntry {
		public final int id;
		public final String name;
		public final int frames;
		public final int paperdollSlot;
		public final Animation animation;

		public AppearanceEntry(int id, String name, int frames, int paperdollSlot, Animation animation) {
			this.id = id;
			this.name = name;
			this.frames = frames;
			this.paperdollSlot = paperdollSlot;
			this.animation = animation;
		}
	}

	/** Replaces the table (the compiled definitions load it). */
	public static void load(List<AppearanceEntry> entries) {
		table = List.copyOf(entries);
	}

	public static AppearanceEntry findById(int id) {
		for (AppearanceEntry entry : table) {
			if (entry.id == id) {
				return entry;
			}
		}
		return null;
	}

	public static AppearanceEntry get(int id) {
		return findById(id);
	}

	/** The entry of that name, ignoring case; null when none. */
	public static AppearanceEntry findByName(String name) {
		for (AppearanceEntry entry : table) {
			if (entry.name.equalsIgnoreCase(name)) {
				return entry;
			}
		}
		return null;
	}

	public static Iterable<AppearanceEntry> entries() {
		return table;
	}
}
