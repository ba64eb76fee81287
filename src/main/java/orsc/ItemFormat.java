/*
 * Builds item labels with noted markers, stack counts, dose counts and compact coloured coin
 * amounts, and converts item ids to and from their signed encoding. The coin helpers apply only to
 * id 10 with at least 100,000, and otherwise fall back to plain output. formatCoins checks only
 * the amount. The colour tags and coinColour switch at the same 1,000,000 boundary.
 */
package orsc;

/**
 * Item label formatting and the item-id codec: negative ids mean <em>noted</em>,
 * other ids are the definition id + 40000.
 */
public abstract class ItemFormat {
	/** Full coin display, e.g. "@gre@2.45M @whi@(2,450,306)". */
	public static String formatCoins(final long value) {
		String grouped = Long.toString(value);
		// Inserts a comma every three digits from the right. For negatives the loop stops before
		// index 1, so no comma follows the minus sign, e.g. -123456 becomes -123,456.
		for (int i = grouped.length() - 3; i > (value < 0 ? 1 : 0); i -= 3) {
			grouped = grouped.substring(0, i) + "," + grouped.substring(i);
		}
		if (value < 100_000L) {
			return grouped;
		}
		return (value < 1_000_000L ? "@whi@" : "@gre@") + formatCompactAmount(10, value)
			+ " @whi@(" + grouped + ")";
	}

	public static String formatCoinSuffix(final int id, final long value) {
		if (id != 10 || value < 100_000L) {
			return "";
		}
		return " (" + (value < 1_000_000L ? "@whi@" : "@gre@")
			+ formatCompactAmount(id, value) + "@whi@)";
	}

	public static String formatItemName(final int id, final String name, final boolean noted,
										 final long amount, final boolean alwaysCount) {
		// Coins show the compact amount instead of the raw count, e.g. 2,450,306 coins give "name
		// (2.45M)".
		if (id == 10 && amount >= 100_000L && (alwaysCount || noted)) {
			return noteName(name, noted) + " (" + formatCompactAmount(id, amount) + ")";
		}
		return formatNameWithCount(name, noted, amount, alwaysCount);
	}

	public static String noteName(final String name, final boolean noted) {
		return noted ? name + " (noted)" : name;
	}

	public static String formatNameWithCount(final String name, final boolean noted,
											 final long amount, final boolean alwaysCount) {
		final String base = noteName(name, noted);
		// Counts of 1 or less are never shown, even when alwaysCount is set.
		return (alwaysCount || noted) && amount > 1 ? base + " (" + amount + ")" : base;
	}

	public static String formatCoinValue(final int id, final long value) {
		if (id != 10 || value < 100_000L) {
			return "";
		}
		return " " + formatCoins(value);
	}

	/** Negative item ids mean noted. */
	public static boolean isNegativeId(final int id) {
		return id < 0;
	}

	public static int decodeItemId(final int id) {
		// Inverse of encodeItemId: encodeItemId(5, true) is -6 and decodes back to 5, and
		// encodeItemId(5, false) is 40005, which also decodes to 5.
		return isNegativeId(id) ? -id - 1 : id - 40000;
	}

	/**
	 * Parses a dose prefix: "1 dose of X" -> 1, "2/3/4 doses of X" -> 2/3/4,
	 * anything else -> 0.
	 */
	public static int parseDoseCount(final String name) {
		// Ten characters is the length of "1 dose of ", the shortest prefix accepted.
		if (name == null || name.length() < 10) {
			return 0;
		}
		final char first = name.charAt(0);
		if (first == '1' && name.startsWith("1 dose of ")) {
			return 1;
		}
		// first + " doses of " is string concatenation, building e.g. "3 doses of ", and the char
		// arithmetic then returns 3.
		if (first >= '2' && first <= '4' && name.startsWith(first + " doses of ")) {
			return first - '0';
		}
		return 0;
	}

	/** Appends the dose count parsed from plainName as "name (n)"; name unchanged when there is none. */
	public static String withDoseCount(final String name, final String plainName) {
		final int doses = parseDoseCount(plainName);
		return doses == 0 ? name : name + " (" + doses + ")";
	}

	public static int encodeItemId(final int definitionId, final boolean noted) {
		return noted ? -(definitionId + 1) : definitionId + 40000;
	}

	public static String formatCompactAmount(final int id, final long value) {
		if (id != 10 || value < 100_000L) {
			return Long.toString(value);
		}
		// Hundredths are truncated, not rounded, and a trailing zero is dropped. E.g. 2,450,306
		// gives whole 2 and hundredths 45, so "2.45M". 1,500,000 gives 50, shown as "1.5M".
		// 2,030,000 gives 3, padded to "2.03M". 150,000 gives "150k".
		final long divisor = value >= 1_000_000L ? 1_000_000L : 1_000L;
		final long whole = value / divisor;
		final int hundredths = (int) (value % divisor / (divisor / 100L));
		String label = Long.toString(whole);
		if (hundredths > 0) {
			label += ".";
			if (hundredths < 10) {
				label += "0";
			}
			label += hundredths % 10 == 0 ? Integer.toString(hundredths / 10) : Integer.toString(hundredths);
		}
		return label + (divisor == 1_000L ? "k" : "M");
	}

	public static int coinColour(final int id, final long value, final int fallback) {
		if (id != 10 || value < 100_000L) {
			return fallback;
		}
		return value < 1_000_000L ? 0xFFFFFF : 0x00FF00;
	}
}
