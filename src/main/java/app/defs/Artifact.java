package app.defs;

/**
 * A verified definitions.bin: its flag names, and per table (item, NPC, animation) its rows and
 * the row that stands for a missing id.
 */
public final class Artifact {

	/** A row: mode 0 a null slot, 1 always present, 2 present when its flag terms hold; its template and variants. */
	public static final class Step {
		public final int mode;
		public final int[] condition;
		public final boolean[] expected;
		public final Object[] template;
		public final Rule[] rules;

		public Step(int mode, int[] condition, boolean[] expected, Object[] template, Rule[] rules) {
			this.mode = mode;
			this.condition = condition;
			this.expected = expected;
			this.template = template;
			this.rules = rules;
		}
	}

	/** A variant: when its flag terms hold, the fields set in mask take its values. */
	public static final class Rule {
		public final int[] condition;
		public final boolean[] expected;
		public final int mask;
		public final Object[] values;

		public Rule(int[] condition, boolean[] expected, int mask, Object[] values) {
			this.condition = condition;
			this.expected = expected;
			this.mask = mask;
			this.values = values;
		}
	}

	private final int attributes;
	public final String[] flags;
	public final int[] fallbacks;
	public final Step[][] tables;
	private final byte[] sha256;
	private final int byteLength;

	public Artifact(int attributes, String[] flags, int[] fallbacks, Step[][] tables, byte[] sha256OfFile, int byteLength) {
		this.attributes = attributes;
		this.flags = flags;
		this.fallbacks = fallbacks;
		this.tables = tables;
		this.sha256 = sha256OfFile;
		this.byteLength = byteLength;
	}

	/** Attribute bit 0: a temporary artifact, whose pending rows have local ids. */
	public boolean isMembers() {
		return (attributes & 1) != 0;
	}

	/** The rows over the three tables, as written. */
	public int getSlotCount() {
		int count = 0;
		for (Step[] table : tables) {
			count += table.length;
		}
		return count;
	}

	/** The SHA-256 of the whole definitions.bin. */
	public byte[] getData() {
		return sha256.clone();
	}

	public int getFormat() {
		return 1;
	}

	public int byteSize() {
		return byteLength;
	}

	public String getIdentity() {
		return new DefinitionIdentity(getFormat(), getSlotCount(), sha256).toString();
	}
}
