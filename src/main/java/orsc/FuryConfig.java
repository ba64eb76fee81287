/*
 * Holds an immutable enabled flag and six trigger slots, each either -1 or a slot the supplied
 * validator accepts. It converts them to and from the text form v1|on|a,b,c,d,e,f. create
 * validates the values, and parse checks the text and then delegates to create; both return null
 * on bad input, while defaults disables everything.
 */
package orsc;

import java.util.Arrays;

public final class FuryConfig {

	private static final String VERSION = "v1";

	public interface SlotValidator {
		boolean isValidSlot(int slot);
	}

	private static final int SLOT_COUNT = 6;
	private static final int MAX_LENGTH = 96;

	private final boolean enabled;
	private final int[] slots;

	private FuryConfig(boolean enabled, int[] slots) {
		this.enabled = enabled;
		// Cloned here and in getSlots so no caller can alter the stored slots.
		this.slots = slots.clone();
	}

	public static FuryConfig create(boolean enabled, int[] mappedSlots, SlotValidator validator) {
		if (mappedSlots == null || mappedSlots.length != SLOT_COUNT || validator == null) {
			return null;
		}
		for (int slot : mappedSlots) {
			if (slot < -1 || (slot >= 0 && !validator.isValidSlot(slot))) {
				return null;
			}
		}
		return new FuryConfig(enabled, mappedSlots);
	}

	public static FuryConfig defaults() {
		int[] disabled = new int[SLOT_COUNT];
		Arrays.fill(disabled, -1);
		return new FuryConfig(false, disabled);
	}

	public static FuryConfig parse(String serialized, SlotValidator validator) {
		if (serialized == null || serialized.isEmpty()) return defaults();
		if (serialized.length() > MAX_LENGTH) return null;
		// The -1 limit keeps empty trailing fields, so "v1|on|" yields three parts, and its empty
		// slot list then fails the count check.
		String[] parts = serialized.split("\\|", -1);
		if (parts.length != 3 || !VERSION.equals(parts[0]) || (!"on".equals(parts[1]) && !"off".equals(parts[1]))) return null;

		String[] rawSlots = parts[2].split(",", -1);
		if (rawSlots.length != SLOT_COUNT) return null;
		int[] mappedSlots = new int[SLOT_COUNT];
		for (int i = 0; i < SLOT_COUNT; i++) {
			try {
				mappedSlots[i] = Integer.parseInt(rawSlots[i]);
			} catch (NumberFormatException ex) {
				return null;
			}
			// Only canonical integers pass: "+1", "01" and "-0" all parse but are rejected here.
			if (!Integer.toString(mappedSlots[i]).equals(rawSlots[i])) return null;
		}
		return create("on".equals(parts[1]), mappedSlots, validator);
	}

	public String serialize() {
		StringBuilder serialized = new StringBuilder(enabled ? VERSION + "|on|" : VERSION + "|off|");
		for (int i = 0; i < SLOT_COUNT; i++) {
			if (i > 0) serialized.append(',');
			serialized.append(slots[i]);
		}
		return serialized.toString();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getSlot(int trigger) {
		return trigger >= 0 && trigger < SLOT_COUNT ? slots[trigger] : -1;
	}

	public int[] getSlots() {
		return slots.clone();
	}
}
