/*
 * Serializes the loaded item, NPC, animation and appearance tables into one text dump held in a
 * growable byte buffer. dumpDefinitions makes a fresh instance and calls writeDefinitions. That
 * method writes a header line, the profile flags, the counts, the three fallback rows located by
 * reference identity, and the two item templates. It then writes one line per item, NPC, animation
 * and appearance id, and a closing end line. Every line is a tag followed by key=value pairs from
 * the chained write helpers, each of which appends through writeChar.
 */
package app.definitions;

import java.util.List;

import animation.Animation;
import content.AppearanceTable;
import data.Definitions;
import entity.BaseDef;
import model.ItemDefinition;
import model.NpcDef;

/**
 * Line-oriented text dump of the loaded definition tables: {@code item <id> key=value ...}.
 * Strings are quoted and escaped; missing values are written as {@code null}.
 */
public final class DefinitionDumper {
	/**
	 * Shared result for a dump that wrote nothing, so that case allocates no new array.
	 */
	private static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * Starts at 1 MiB; writeChar replaces it with a doubled copy whenever it fills.
	 */
	private byte[] buffer = new byte[1024 * 1024];
	/**
	 * Count of bytes written so far, which is also the index of the next write.
	 */
	private int size;

	private void writeDefinitions(final String profileName, final boolean[] flags) {
		final List<NpcDef> npcTable = Definitions.npcs;
		final int itemCount = Definitions.itemCount();
		final int animationCount = Definitions.animationCount();
		// Appearance ids run up to the larger of the animation count and the highest managed
		// appearance id. For example, 200 animations and a managed entry with id 350 give 350
		// appearance rows.
		final int appearanceCount = maxAppearanceKey(animationCount);
		int nullItems = 0;
		for (int i = 0; i < itemCount; i++) if (Definitions.getItem(i) == null) nullItems++;
		writeRaw("voidscape-definitions-dump format=1").writeNewline();
		// flags must have at least as many entries as FLAG_NAMES, and is read by the same index,
		// so its order must match that name list.
		writeRaw("profile").writeKey("name").writeString(profileName);
		for (int i = 0; i < DefinitionFlags.FLAG_NAMES.length; i++)
			writeKey(DefinitionFlags.FLAG_NAMES[i]).writeBoolean(flags[i]);
		writeNewline();
		writeRaw("counts").writeKey("items").writeInt(itemCount)
				.writeKey("nullItems").writeInt(nullItems)
				.writeKey("npcs").writeInt(npcTable.size())
				.writeKey("animations").writeInt(animationCount)
				.writeKey("appearances").writeInt(appearanceCount).writeNewline();
		writeRaw("inv-picture-count").writeKey("value")
				.writeInt(Definitions.invPictureCount()).writeNewline();
		// The NPC fallback's position is found by reference identity, and the dump stops with
		// IllegalStateException if that object is not a row of the NPC table.
		final BaseDef npcFallback = Definitions.npcOrFallback(-1);
		writeRaw("fallback").writeKey("kind").writeString("npc")
				.writeKey("index").writeInt(indexOfIdentity(npcTable, npcFallback))
				.writeKey("name").writeString(npcFallback.name).writeNewline();
		// The object returned for id itemCount, one past the last row, is taken as the item
		// fallback. The loop stops at the first row holding that same object, so the lowest such
		// index is reported.
		final BaseDef itemFallback = Definitions.itemOrFallback(itemCount);
		int itemFallbackIndex = -1;
		for (int i = 0; i < itemCount && itemFallbackIndex < 0; i++)
			if (Definitions.getItem(i) == itemFallback) itemFallbackIndex = i;
		if (itemFallbackIndex < 0) throw new IllegalStateException("fallback row is not in its table");
		writeRaw("fallback").writeKey("kind").writeString("item")
				.writeKey("index").writeInt(itemFallbackIndex)
				.writeKey("name").writeString(itemFallback.name).writeNewline();
		// The animation fallback is found the same way from id -1. It is kept because the
		// appearance loop compares against it.
		final Animation animationFallback = Definitions.getAnimation(-1);
		int animationFallbackIndex = -1;
		for (int i = 0; i < animationCount && animationFallbackIndex < 0; i++)
			if (Definitions.getAnimation(i) == animationFallback) animationFallbackIndex = i;
		if (animationFallbackIndex < 0) throw new IllegalStateException("fallback row is not in its table");
		writeRaw("fallback").writeKey("kind").writeString("animation")
				.writeKey("index").writeInt(animationFallbackIndex)
				.writeKey("name").writeString(animationFallback.name).writeNewline();
		// The two templates are written before the numbered items, each on its own line tagged
		// item-template, using the same fields as an item row.
		writeRaw("item-template").writeKey("which").writeString("noteDef");
		writeItem(Definitions.noteDef);
		writeNewline();
		writeRaw("item-template").writeKey("which").writeString("certificateDef");
		writeItem(Definitions.certificateDef);
		writeNewline();
		for (int id = 0; id < itemCount; id++) {
			final ItemDefinition item = Definitions.getItem(id);
			writeRaw("item ").writeInt(id);
			// A missing item still gets its own line, e.g. "item 7 null", so line positions keep
			// matching ids.
			if (item == null) writeRaw(" null");
			else writeItem(item);
			writeNewline();
		}
		for (int id = 0; id < npcTable.size(); id++) {
			final NpcDef npc = npcTable.get(id);
			writeRaw("npc ").writeInt(id);
			if (npc == null) writeRaw(" null");
			else writeNpc(npc);
			writeNewline();
		}
		for (int id = 0; id < animationCount; id++) {
			writeRaw("animation ").writeInt(id);
			writeAnimation(Definitions.getAnimation(id));
			writeNewline();
		}
		// An appearance is either the animation row just below it, a managed entry,
		// the animation fallback, another alias row, or nothing.
		for (int id = 1; id <= appearanceCount; id++) {
			final AppearanceTable.AppearanceEntry appearance = AppearanceTable.get(id);
			final Animation animation = Definitions.appearanceAnimation(id);
			final String kind;
			// Only an unmanaged id whose animation is the very object at row id - 1 counts as a
			// plain row reference. For example, if id 5 maps to the same object as animation 4,
			// the line is "appearance 5 kind="animation" animation=4".
			if (appearance == null && animation != null && id - 1 < animationCount
					&& animation == Definitions.getAnimation(id - 1)) kind = "animation";
			else {
				// A managed entry wins over every other case. Among unmanaged ids, the fallback
				// kind applies only past the end of the animation table; the same fallback object
				// inside the table's range is reported as alias.
				kind = appearance != null ? "managed"
						: animation == null ? "none"
						: id - 1 >= animationCount && animation == animationFallback ? "fallback"
						: "alias";
			}
			writeRaw("appearance ").writeInt(id).writeKey("kind").writeString(kind);
			// A plain row reference writes only the row index, because that row's fields already
			// appear on its animation line.
			if (kind.equals("animation"))
				writeKey("animation").writeInt(id - 1);
			else {
				if (appearance != null) {
					writeKey("key").writeString(appearance.name)
							.writeKey("frameCount").writeInt(appearance.frames)
							.writeKey("paperdollSlot").writeInt(appearance.paperdollSlot);
				}
				// Every other kind writes the full animation fields, or definition=null when the
				// id maps to none.
				if (animation == null) writeKey("definition").writeRaw("null");
				else writeAnimation(animation);
			}
			writeNewline();
		}
		writeRaw("end").writeNewline();
	}

	/**
	 * The argument doubles as the running maximum, so an empty appearance table returns it
	 * unchanged.
	 */
	private static int maxAppearanceKey(int max) {
		for (AppearanceTable.AppearanceEntry appearance : AppearanceTable.entries())
			max = Math.max(max, appearance.id);
		return max;
	}

	/**
	 * Matches with ==, so a distinct but equal row does not count. The first matching index is
	 * returned.
	 */
	private static int indexOfIdentity(final List<NpcDef> table, final Object wanted) {
		for (int i = 0; i < table.size(); i++) if (table.get(i) == wanted) return i;
		throw new IllegalStateException("fallback row is not in its table");
	}

	/**
	 * The key order here is the column order of every item and template line, so reordering it
	 * changes the dump format.
	 */
	private void writeItem(final ItemDefinition item) {
		writeKey("id").writeInt(item.id).writeKey("name").writeString(item.name)
				.writeKey("description").writeString(item.description).writeKey("command")
				.writeStringArray(item.command).writeKey("basePrice").writeInt(item.basePrice)
				.writeKey("spriteID").writeInt(item.spriteID).writeKey("spriteLocation")
				.writeString(item.spriteLocation).writeKey("stackable").writeBoolean(item.stackable)
				.writeKey("wieldable").writeBoolean(item.wieldable).writeKey("wearableID")
				.writeInt(item.wearableID).writeKey("pictureMask").writeInt(item.getPictureMask())
				.writeKey("blueMask").writeInt(item.getBlueMask())
				.writeKey("membersItem").writeBoolean(item.membersItem)
				.writeKey("untradeable").writeBoolean(item.untradeable)
				.writeKey("noteable").writeBoolean(item.noteable)
				.writeKey("hasNoteType").writeBoolean(item.hasNoteType);
	}

	private void writeNpc(final NpcDef npc) {
		writeKey("id").writeInt(npc.id).writeKey("name").writeString(npc.name)
				.writeKey("description").writeString(npc.description).writeKey("command1")
				.writeString(npc.getCommand1()).writeKey("command2").writeString(npc.getCommand2())
				.writeKey("attack").writeInt(npc.attack).writeKey("strength")
				.writeInt(npc.strength).writeKey("hits").writeInt(npc.hits)
				.writeKey("defense").writeInt(npc.defense).writeKey("attackable")
				.writeBoolean(npc.attackable).writeKey("sprites").writeIntArray(npc.sprites)
				.writeKey("hairColour").writeInt(npc.hairColour)
				.writeKey("topColour").writeInt(npc.topColour)
				.writeKey("bottomColour").writeInt(npc.bottomColour)
				.writeKey("skinColour").writeInt(npc.skinColour)
				.writeKey("camera1").writeInt(npc.camera1).writeKey("camera2")
				.writeInt(npc.camera2).writeKey("walkModel").writeInt(npc.walkModel)
				.writeKey("combatModel").writeInt(npc.combatModel)
				.writeKey("combatSprite").writeInt(npc.combatSprite)
				.writeKey("playerComposite").writeBoolean(npc.isPlayerComposite());
	}

	private void writeAnimation(final Animation animation) {
		writeKey("name").writeString(animation.name)
				.writeKey("category").writeString(animation.category)
				.writeKey("charColour").writeInt(animation.getCharColour())
				.writeKey("blueMask").writeInt(animation.getBlueMask())
				.writeKey("genderModel").writeInt(animation.getGenderModel())
				.writeKey("hasA").writeBoolean(animation.hasA())
				.writeKey("hasF").writeBoolean(animation.hasF())
				.writeKey("number").writeInt(animation.number);
	}

	/**
	 * The leading space separates each pair from the token before it. For example,
	 * writeKey("id").writeInt(3) appends " id=3".
	 */
	private DefinitionDumper writeKey(final String key) {
		return writeChar(' ').writeRaw(key).writeChar('=');
	}

	private DefinitionDumper writeNewline() {
		return writeChar('\n');
	}

	/**
	 * Writes the text with no quoting or escaping, so it is used for tags, keys, numbers and
	 * literals.
	 */
	private DefinitionDumper writeRaw(final String raw) {
		for (int i = 0; i < raw.length(); i++) writeChar(raw.charAt(i));
		return this;
	}

	/**
	 * A null string is written as bare null, unlike the quoted "null" that a four-letter string
	 * would give.
	 */
	private DefinitionDumper writeString(final String value) {
		if (value == null) return writeRaw("null");
		writeChar('"');
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			switch (c) {
			case '"': writeChar('\\').writeChar('"'); break;
			case '\\': writeChar('\\').writeChar('\\'); break;
			case '\n': writeChar('\\').writeChar('n'); break;
			case '\r': writeChar('\\').writeChar('r'); break;
			case '\t': writeChar('\\').writeChar('t'); break;
			default:
				if (c >= 0x20 && c <= 0x7e) writeChar(c);
				else {
					writeChar('\\').writeChar('u');
					for (int shift = 12; shift >= 0; shift -= 4)
						writeChar("0123456789abcdef".charAt((c >> shift) & 0xf));
				}
			}
		}
		return writeChar('"');
	}

	/**
	 * Elements are joined by commas with no spaces. For example, {"Eat", null} becomes
	 * ["Eat",null]; an empty array gives [] and a null array gives null.
	 */
	private DefinitionDumper writeStringArray(final String[] values) {
		if (values == null) return writeRaw("null");
		writeChar('[');
		for (int i = 0; i < values.length; i++) {
			if (i > 0) writeChar(',');
			writeString(values[i]);
		}
		return writeChar(']');
	}

	/**
	 * Same layout as string arrays. For example, {3, -1} becomes [3,-1].
	 */
	private DefinitionDumper writeIntArray(final int[] values) {
		if (values == null) return writeRaw("null");
		writeChar('[');
		for (int i = 0; i < values.length; i++) {
			if (i > 0) writeChar(',');
			writeInt(values[i]);
		}
		return writeChar(']');
	}

	private DefinitionDumper writeInt(final int value) {
		return writeRaw(Integer.toString(value));
	}

	private DefinitionDumper writeBoolean(final boolean value) {
		return writeRaw(value ? "true" : "false");
	}

	/**
	 * Each char is stored as one byte by the narrowing cast, which keeps its low eight bits.
	 * Output from writeString is always ASCII, so it passes through unchanged.
	 */
	private DefinitionDumper writeChar(final char value) {
		if (size == buffer.length) {
			final byte[] grown = new byte[buffer.length * 2];
			System.arraycopy(buffer, 0, grown, 0, size);
			buffer = grown;
		}
		buffer[size++] = (byte) value;
		return this;
	}

	/**
	 * Returns a copy trimmed to the bytes written, so callers never see the unused tail of the
	 * buffer.
	 */
	private byte[] toByteArray() {
		if (size == 0) return EMPTY_BYTES;
		final byte[] result = new byte[size];
		System.arraycopy(buffer, 0, result, 0, size);
		return result;
	}

	/**
	 * Instances come only from dumpDefinitions, so each dump starts with a new, empty buffer.
	 */
	private DefinitionDumper() {}

	public static byte[] dumpDefinitions(final String profileName, final boolean[] flags) {
		final DefinitionDumper dumper = new DefinitionDumper();
		dumper.writeDefinitions(profileName, flags);
		return dumper.toByteArray();
	}
}
