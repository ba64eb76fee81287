/*
 * Keeps an in-memory list of searchable map locations, filled by load from tab-separated lines and
 * by addPlace, and queried by search and createSlayerEntry. search treats text shaped like "x,y"
 * as a coordinate lookup that builds one fresh entry. Other text keeps the entries whose
 * normalized search text holds every query word, sorted by match quality, then distance, then
 * name. createSlayerEntry borrows the area and map point of the nearest loaded spot for the same
 * NPC id. Entries added at any time are seen by every later query.
 */
package app.history;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class LocationIndex {
	/**
	 * One searchable location. name, area and access are display text with '@', '~' and newlines
	 * blanked. searchText is built from the raw name, label and extra text, lowercased with
	 * hyphens turned into spaces. npcId stays -1 unless load reads one from an npc line.
	 */
	static final class LocationEntry {
		final String kind, name, area, access, searchText;
		final int x, y;
		final int entranceX, entranceY;
		int npcId = -1;

		LocationEntry(final String kind, final String name, final int x, final int y, final String label, final String detail, final String searchExtra, final int mapX, final int mapY) {
			this.kind = kind;
			this.name = LocationIndex.sanitizeText(name);
			this.x = x;
			this.y = y;
			this.area = LocationIndex.sanitizeText(label);
			this.access = LocationIndex.sanitizeText(detail);
			this.entranceX = mapX;
			this.entranceY = mapY;
			this.searchText = LocationIndex.normalize(name + ' ' + label + ' ' + searchExtra);
		}

		/**
		 * A map position exists only when both entrance coordinates are zero or more, so the -1
		 * used for blank columns and for places counts as none.
		 */
		boolean hasMapPosition() {
			return entranceX >= 0 && entranceY >= 0;
		}
	}

	private static String sanitizeText(final String text) {
		return text.replace('@', ' ').replace('~', ' ').replace('\n', ' ');
	}

	/**
	 * Manhattan distance with y measured within its 944-row band, plus 1000 when the two points
	 * lie in different bands. Example: entry (100, 1044) and player (100, 100) give 0 + 0 + 1000 =
	 * 1000, so a same-band entry less than 1000 away sorts ahead of it.
	 */
	private static int distanceTo(final LocationEntry entry, final int x, final int y) {
		return Math.abs(entry.x - x) + Math.abs(entry.y % 944 - y % 944)
			+ (entry.y / 944 == y / 944 ? 0 : 1000);
	}

	private static String normalize(final String text) {
		return text.toLowerCase(Locale.ROOT).replace('-', ' ').trim();
	}

	/**
	 * Lower ranks sort first: 0 exact name, 1 name starts with the query, 2 area equals the query,
	 * 3 name contains it, 4 only the search text matched, such as a word found only in the extra
	 * text. The query must already be normalized, as search passes it.
	 */
	private static int matchRank(final LocationEntry entry, final String query) {
		final String name = normalize(entry.name);
		if (name.equals(query)) return 0;
		if (name.startsWith(query)) return 1;
		if (normalize(entry.area).equals(query)) return 2;
		if (name.contains(query)) return 3;
		return 4;
	}

	private final List entries = new ArrayList();

	void addPlace(final String name, final int x, final int y) {
		// Places get kind "place", an empty area and access, and no map position; a literal
		// backslash-n pair in the name becomes a space.
		entries.add(new LocationEntry("place", name.replace("\\n", " "), x, y, "", "", "", -1, -1));
	}

	/**
	 * An empty or blank query returns the shared empty list. A non-empty mode keeps only entries
	 * of that kind, and an empty mode keeps every kind.
	 */
	List search(final String raw, final String mode, final int playerX, final int playerY) {
		final String query = normalize(raw);
		if (query.isEmpty()) return Collections.EMPTY_LIST;
		final String stripped = raw.trim().replace("(", "").replace(")", "");

		// Up to four digits on each side of a comma, after parentheses are dropped, so "(100, 50)"
		// reads as x 100, y 50.
		if (stripped.matches("[0-9]{1,4}\\s*,\\s*[0-9]{1,4}")) {
			final String[] parts = stripped.split(",");
			final int x = Integer.parseInt(parts[0].trim());
			final int y = Integer.parseInt(parts[1].trim());
			int plane = 0;
			// Typed coordinates only match when they fall inside the map image.
			if (y / 944 == 3) plane = 512;
			if (x >= 0 && y >= 0 && y < 3776) {
				// Example: x 100, y 50 gives left 2446 - 300 = 2146 and top 149, both in range, so
				// one entry is returned; x 900 gives left -254 and nothing. A y that is a multiple
				// of 944 gives top -1 and also nothing.
				final int left = plane + 2446 - x * 3;
				if (left < 0 || left >= plane + 2448) return Collections.EMPTY_LIST;
				final int top = y % 944 * 3 - 1;
				if (top >= 0 && top < 2736) {
					return Collections.singletonList(new LocationEntry("place", x + ", " + y, x, y, "Coordinates", "Map point; route depends on access", "", -1, -1));
				}
			}
			return Collections.EMPTY_LIST;
		}

		// Each space-separated word of the normalized query must occur somewhere in an entry's
		// searchText, in any order.
		final String[] tokens = query.split(" +");
		final List matches = new ArrayList();
		for (final LocationEntry entry : (List<LocationEntry>) entries) {
			if (!mode.isEmpty() && !mode.equals(entry.kind)) continue;
			boolean all = true;
			for (final String token : tokens) {
				if (!entry.searchText.contains(token)) {
					all = false;
					break;
				}
			}
			if (all) matches.add(entry);
		}
		// Order by match rank, then distance from the player, then name.
		Collections.sort(matches, new Comparator() {
			public int compareEntries(final LocationEntry left, final LocationEntry right) {
				// The rank is recomputed on every comparison, from the same normalized query used
				// for filtering.
				final int leftRank = matchRank(left, query);
				final int rightRank = matchRank(right, query);
				if (leftRank != rightRank) return leftRank - rightRank;
				final int leftDistance = distanceTo(left, playerX, playerY);
				final int rightDistance = distanceTo(right, playerX, playerY);
				if (leftDistance != rightDistance) return leftDistance - rightDistance;
				return left.name.compareToIgnoreCase(right.name);
			}

			public int compare(final Object a, final Object b) {
				return compareEntries((LocationEntry)a, (LocationEntry)b);
			}
		});
		return matches;
	}

	/**
	 * Blank lines and lines starting with '#' are skipped. split with limit -1 keeps trailing
	 * empty columns, so a line needs exactly ten fields. The kind must be npc, object or entrance,
	 * x must be 0 to 1007, y 0 to 3775, and the name non-empty.
	 */
	void load(final BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.isEmpty() || line.charAt(0) == '#') continue;
			final String[] parts = line.split("\t", -1);
			if (parts.length != 10 || !parts[0].equals("npc") && !parts[0].equals("object") && !parts[0].equals("entrance")) continue;
			// Any unparsable number, including a map column or the NPC id, drops only that line.
			try {
				final int x = Integer.parseInt(parts[2]);
				final int y = Integer.parseInt(parts[3]);
				if (x < 0 || x >= 1008 || y < 0 || y >= 3776 || parts[1].isEmpty()) continue;
				// Map position columns; blank means none.
				final int mapX = parts[8].isEmpty() ? -1 : Integer.parseInt(parts[8]);
				final int mapY = parts[9].isEmpty() ? -1 : Integer.parseInt(parts[9]);
				final LocationEntry entry = new LocationEntry(parts[0], parts[1], x, y, parts[4], parts[5], parts[6], mapX, mapY);
				if ("npc".equals(parts[0])) {
					final String id = parts[7];
					// The NPC id is the text after the last ':' in column 7, or the whole column
					// when it has no colon.
					entry.npcId = Integer.parseInt(id.substring(id.lastIndexOf(':') + 1));
				}
				entries.add(entry);
			} catch (final NumberFormatException ignored) {}
		}
	}

	/**
	 * Finds the loaded entry with this npcId in the same 944-row band as (x, y) with the least
	 * plain Manhattan distance; a negative npcId matches nothing. Within 32 tiles that spot lends
	 * its area and, if it has one, its map position.
	 */
	LocationEntry createSlayerEntry(final int npcId, final String name, final int x, final int y, final boolean wilderness) {
		LocationEntry best = null;
		int distance = Integer.MAX_VALUE;
		for (final LocationEntry entry : (List<LocationEntry>) entries) {
			if (npcId < 0 || entry.npcId != npcId) continue;
			if (entry.y / 944 != y / 944) continue;
			final int spotDistance = Math.abs(entry.x - x) + Math.abs(entry.y - y);
			if (spotDistance < distance) {
				best = entry;
				distance = spotDistance;
			}
		}
		int mapDotX = best != null && distance <= 32 && best.hasMapPosition() ? best.entranceX : -1;
		int mapDotY = best != null && distance <= 32 && best.hasMapPosition() ? best.entranceY : -1;
		// No nearby spot with a map position: fall back to fixed map points
		// for known wilderness areas.
		if (wilderness && y >= 2832 && mapDotX < 0) {
			// The boxes are checked in order and the first one holding (x, y) wins; only the first
			// box also requires npcId 477. Outside every box the entry keeps no map position.
			if (npcId == 477 && x >= 540 && x <= 590 && y >= 3290 && y <= 3340) {
				mapDotX = 282;
				mapDotY = 185;
			} else if (x >= 192 && x <= 239 && y >= 2928 && y <= 2975) {
				mapDotX = 268;
				mapDotY = 128;
			} else if (x >= 260 && x <= 310 && y >= 2928 && y <= 2975) {
				mapDotX = 289;
				mapDotY = 101;
			} else if (x >= 243 && x <= 283 && y >= 2988 && y <= 3020) {
				mapDotX = 245;
				mapDotY = 180;
			} else if (x >= 190 && x <= 240 && y >= 3136 && y <= 3300) {
				mapDotX = 215;
				mapDotY = 468;
			}
		}
		// With no match, or one beyond 32 tiles, the area falls back to "Slayer task". The
		// returned entry is not added to the index.
		return new LocationEntry("npc", name, x, y,
			best != null && distance <= 32 ? best.area : "Slayer task",
			wilderness ? "Wilderness task; teleport unavailable" : "Slayer task",
			"", mapDotX, mapDotY);
	}
}
