/*
 * Holds one validated Stake King event descriptor and checks later state and build messages
 * against it. parse strips the fixed prefix and requires exactly 14 '|' fields starting with
 * descriptor. The constructor rejects any bad field by throwing, which parse turns into null. The
 * identity formed by eventId, revision and hash ties the other checks together. matchesState and
 * matchesBuild accept a split message only if its identity fields and combat level match this
 * event, and buildCommand sends the same identity back.
 */
package app.overlay;

/**
 * A custom Stake King event parsed from a descriptor message. Every field is range-checked, and
 * any bad field makes parse() return null.
 */
public final class StakeKingEvent {
	public final String eventId;
	public final String kind;
	public final int revision;
	public final String hash;
	public final int combatLevel;
	public final int minAttack;
	public final int minStrength;
	public final int minDefence;
	public final int maxAttack;
	public final int maxStrength;
	public final int maxDefence;
	public final int maxSteps;
	public final String title;
	/** 1 when every stat's minimum is its maximum: the event fixes the whole build. */
	public final int fixedBuild;

	private StakeKingEvent(String[] parts) {
		// Fields are read by position after parts[0]. Each check throws IllegalArgumentException,
		// which parse catches.
		eventId = parseIdentifier(parts[1]);
		kind = parseIdentifier(parts[2]);
		revision = parseNumber(parts[3], 1, Integer.MAX_VALUE);
		// Exactly 64 lowercase hex digits; uppercase is rejected.
		if (!parts[4].matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException("hash");
		}
		hash = parts[4];
		combatLevel = parseNumber(parts[5], 3, 99);
		minAttack = parseNumber(parts[6], 1, 99);
		minStrength = parseNumber(parts[7], 1, 99);
		minDefence = parseNumber(parts[8], 1, 99);
		// Each maximum uses its own minimum as the lower bound, so a max is never below its min.
		maxAttack = parseNumber(parts[9], minAttack, 99);
		maxStrength = parseNumber(parts[10], minStrength, 99);
		maxDefence = parseNumber(parts[11], minDefence, 99);
		maxSteps = parseNumber(parts[12], 1, 970299);
		title = parts[13];
		fixedBuild = minAttack == maxAttack && minStrength == maxStrength && minDefence == maxDefence ? 1 : 0;
		// The title must be 1 to 48 characters with no leading or trailing whitespace, using only
		// printable ASCII other than '|' and '@'.
		if (title.length() < 1 || title.length() > 48 || !title.equals(title.trim())) {
			throw new IllegalArgumentException("title");
		}
		for (int i = 0; i < title.length(); i++) {
			char value = title.charAt(i);
			if (value < 32 || value > 126 || value == '|' || value == '@') {
				throw new IllegalArgumentException("title");
			}
		}
	}

	private static String parseIdentifier(String value) {
		if (!value.matches("[A-Za-z0-9_-]{1,64}")) {
			throw new IllegalArgumentException("identifier");
		}
		return value;
	}

	static int parseNumber(String value, int min, int max) {
		// Accepts canonical decimal only: no sign, no leading zeros and at most 10 digits, so "08"
		// fails the pattern. A 10-digit value above Integer.MAX_VALUE makes parseInt throw
		// NumberFormatException, which is a subclass of IllegalArgumentException, so callers treat
		// it like any other bad field.
		if (!value.matches("0|[1-9][0-9]{0,9}")) {
			throw new IllegalArgumentException("number");
		}
		int result = Integer.parseInt(value);
		if (result < min || result > max) {
			throw new IllegalArgumentException("bounds");
		}
		return result;
	}

	public static StakeKingEvent parse(String message) {
		if (message == null || message.length() > 600 || !message.startsWith("@vsarena@stakeking-custom:v1|")) {
			return null;
		}
		// 29 is the length of the prefix. Limit -1 keeps trailing empty fields, so an empty title
		// still counts toward the 14 and then fails its own check.
		String[] parts = message.substring(29).split("\\|", -1);
		if (parts.length != 14 || !"descriptor".equals(parts[0])) {
			return null;
		}
		try {
			return new StakeKingEvent(parts);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	public String buildCommand(int attack, int strength, int defence) {
		// The stats are appended as given, without being checked against this event's ranges.
		return "stakekingbuild " + eventId + " " + revision + " " + hash + " " + attack + " " + strength
			+ " " + defence;
	}

	/**
	 * The revision is compared as canonical decimal text, so a padded form like "08" never matches.
	 */
	public boolean matchesIdentity(String otherEventId, String otherRevision, String otherHash) {
		return eventId.equals(otherEventId) && String.valueOf(revision).equals(otherRevision) && hash.equals(otherHash);
	}

	public boolean equalsDescriptor(StakeKingEvent other) {
		// fixedBuild is left out because it follows from the min and max values already compared.
		return isSameEvent(other) && combatLevel == other.combatLevel && minAttack == other.minAttack
			&& minStrength == other.minStrength && minDefence == other.minDefence && maxAttack == other.maxAttack
			&& maxStrength == other.maxStrength && maxDefence == other.maxDefence && maxSteps == other.maxSteps
			&& title.equals(other.title);
	}

	public boolean isSameEvent(StakeKingEvent other) {
		// Compares kind as well as the identity that matchesIdentity checks.
		return other != null && matchesIdentity(other.eventId, String.valueOf(other.revision), other.hash)
			&& kind.equals(other.kind);
	}

	public boolean isNewerThan(StakeKingEvent other) {
		// A missing previous event counts as older.
		return other == null || revision > other.revision;
	}

	/**
	 * Requires 21 fields, with identity in the last three, combatLevel at index 14, and "0" at
	 * indexes 16 and 17.
	 */
	public boolean matchesState(String[] parts) {
		if (parts.length != 21 || !matchesIdentity(parts[18], parts[19], parts[20]) || !String.valueOf(combatLevel).equals(parts[14])
			|| !"0".equals(parts[16]) || !"0".equals(parts[17])) {
			return false;
		}
		// Fields 0, 12 and 13 are the only ones left unchecked.
		try {
			if (!parts[1].matches("signup|stats|active|closed") || !parts[2].matches("none|pot|handshake|live|settled")
				|| !parts[4].matches("waiting|fighter|eliminated|winner|champion")) {
				return false;
			}
			parseNumber(parts[3], 0, 86400);
			for (int index = 5; index <= 9; index++) {
				parseNumber(parts[index], 1, 99);
			}
			parseNumber(parts[10], 0, 1);
			parseNumber(parts[11], 0, 10000);
			parseNumber(parts[15], 0, 1);
			return true;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	public boolean matchesBuild(String[] parts) {
		// Expects 15 fields, with the identity in the last three, the combat level at index 9 and
		// the minimum stats joined at index 11, such as "40:1:1". Field 0 is not checked.
		if (parts.length != 15 || !"custom".equals(parts[10]) || !matchesIdentity(parts[12], parts[13], parts[14])
			|| !String.valueOf(combatLevel).equals(parts[9])
			|| !(minAttack + ":" + minStrength + ":" + minDefence).equals(parts[11])) {
			return false;
		}
		try {
			for (int index = 1; index <= 5; index++) {
				parseNumber(parts[index], 1, 99);
			}
			parseNumber(parts[6], 0, 1);
			parseNumber(parts[7], 0, 86400);
			parseNumber(parts[8], 1, 396);
			return true;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}
}
