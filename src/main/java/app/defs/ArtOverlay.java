package app.defs;

/**
 * The parsed, immutable content of one art overlay: the bytes broken into their structures.
 * A byte failing any rule fails the whole overlay, so the definition exposes only lawful bytes.
 *
 * <p>Byte arrays are handed back as clones, so a caller can never change an overlay already parsed.</p>
 */
public final class ArtOverlay {

	/** One named 27-slot block whose first slots hold a binding's frames. */
	public static final class Binding {
		/**
		 * The binding name.
		 */
		public final String name;
		/**
		 * The block's base slot: always a 27-slot block, at or above 5730, inside capacity.
		 */
		public final int base;
		/**
		 * How many of the block's 27 slots its frames fill.
		 */
		public final int frames;

		Binding( String name, int base, int frames ) {
			this.name = name;
			this.base = base;
			this.frames = frames;
		}
	}

	/** One appearance record served by the overlay. */
	public static final class Appearance {
		/**
		 * The lowest id an overlay may serve; lower ids are compiled into clients.
		 */
		public static final int CUSTOM_ID_BASE = 655;
		/**
		 * An appearance drawn from a binding's block.
		 */
		public static final int KIND_ITEM = 1;
		/**
		 * An alias appearance.
		 */
		public static final int KIND_MODEL_ALIAS = 2;

		/**
		 * A player appearance.
		 */
		public static final int CATEGORY_PLAYER = 1;
		/**
		 * An equipment appearance.
		 */
		public static final int CATEGORY_EQUIPMENT = 2;
		/**
		 * An NPC appearance.
		 */
		public static final int CATEGORY_NPC = 3;

		/**
		 * The appearance id.
		 */
		public final int id;
		/**
		 * KIND_ITEM or KIND_MODEL_ALIAS.
		 */
		public final int kind;
		/**
		 * The binding name; for KIND_ITEM it must name a binding of the overlay.
		 */
		public final String name;
		/**
		 * CATEGORY_PLAYER, CATEGORY_EQUIPMENT or CATEGORY_NPC.
		 */
		public final int category;
		/**
		 * These three ints are passed through exactly as read; no range rule applies to them.
		 */
		public final int charColour;
		public final int blueMask;
		public final int genderModel;
		/**
		 * Adds three frames to what a KIND_ITEM binding must hold.
		 */
		public final boolean hasA;
		/**
		 * Adds nine frames to what a KIND_ITEM binding must hold.
		 */
		public final boolean hasF;
		public final int slot;         // the paperdoll slot, -1..11

		Appearance( int id, int kind, String name, int category, int charColour, int blueMask, int genderModel, boolean hasA,
					boolean hasF, int slot ) {
			this.id = id;
			this.kind = kind;
			this.name = name;
			this.category = category;
			this.charColour = charColour;
			this.blueMask = blueMask;
			this.genderModel = genderModel;
			this.hasA = hasA;
			this.hasF = hasF;
			this.slot = slot;
		}
	}

	/** One pixel payload at a slot: role 1 = icon, role 2 = frame. */
	public static final class Sprite {
		public final int slot;
		public final int role;         // 1 = icon, 2 = frame
		private final byte[] data;

		Sprite( int slot, int role, byte[] data ) {
			this.slot = slot;
			this.role = role;
			this.data = data;
		}

		/** The payload, cloned so a caller can never change an overlay already parsed. */
		public byte[] getData() {
			return data.clone();
		}

		/** The data's second word (bytes 4..7): the sprite height. */
		public int getSecondWord() {
			// The parser only builds sprites of at least 25 bytes, so bytes 4..7 always exist.
			return intAt( 4 );
		}

		/** True only for byte-identical data of the same length. */
		public boolean matchesData( byte[] other ) {
			if( other == null || other.length != data.length ) return false;
			for( int i = 0; i < data.length; i++ ) if( data[ i ] != other[ i ] ) return false;
			return true;
		}

		/** The data's first word (bytes 0..3): the sprite width. */
		public int getFirstWord() {
			return intAt( 0 );
		}

		// big-endian 32-bit word at byte i
		private int intAt( int i ) {
			// Masking each byte with 0xff stops sign extension from spreading into the higher
			// bits.
			return ( ( data[ i ] & 0xff ) << 24 ) | ( ( data[ i + 1 ] & 0xff ) << 16 ) | ( ( data[ i + 2 ] & 0xff ) << 8 ) | ( data[ i + 3 ] & 0xff );
		}
	}

	/**
	 * The one format version this reader accepts.
	 */
	public static final int FORMAT1 = 0x0001;
	/**
	 * SHA-256 of the whole file, trailer included, not the 32 trailer bytes themselves.
	 */
	private final byte[] digest;
	/**
	 * Sorted ascending by base, with unique names.
	 */
	private final Binding[] bindings;
	/**
	 * Sorted ascending by id; at most 1024 records.
	 */
	private final Appearance[] appearances;
	private final int capacity;
	private final int attributes;
	private final int byteSize; // the length of the parsed art.bin
	/**
	 * The pixel table: sorted by slot, every payload an icon or a frame.
	 */
	private final Sprite[] sprites;

	/**
	 * The arrays are stored as given, not copied, so whatever builds an overlay must not change
	 * them afterwards.
	 */
	ArtOverlay( int attributes, int capacity, Binding[] bindings, Appearance[] appearances, Sprite[] sprites, byte[] digest,
				int byteSize ) {
		this.attributes = attributes;
		this.capacity = capacity;
		this.bindings = bindings;
		this.appearances = appearances;
		this.sprites = sprites;
		this.digest = digest;
		this.byteSize = byteSize;
	}

	/** The one digest spelling: "vart", the format, a colon and the digest in hex. */
	public static String formatSignature( int format, byte[] digest ) {
		// The format is printed in decimal, so FORMAT1 gives a signature starting "vart1:".
		return "vart" + format + ":" + DefinitionIdentity.toHex( digest );
	}

	/** The overlay's signature in format 1. */
	public String signature() {
		return formatSignature( FORMAT1, digest );
	}

	/**
	 * Indexes run from 0 to bindingCount() - 1; the array throws for anything outside that.
	 */
	public Binding binding( int i ) {
		return bindings[ i ];
	}

	/**
	 * The binding with the given name, or null when the overlay has none.
	 */
	public Binding findBinding( String name ) {
		// The parser rejects duplicate names, so the first match is the only one.
		for( Binding binding : bindings ) if( binding.name.equals( name ) ) return binding;
		return null;
	}

	public int bindingCount() {
		return bindings.length;
	}

	public Appearance appearance( int i ) {
		return appearances[ i ];
	}

	public int appearanceCount() {
		return appearances.length;
	}

	public Sprite sprite( int i ) {
		return sprites[ i ];
	}

	public int spriteCount() {
		return sprites.length;
	}

	/** How many sprites have the given role. */
	public int countRole( int role ) {
		int count = 0;
		for( Sprite sprite : sprites ) if( sprite.role == role ) count++;
		return count;
	}

	/** The declared slot capacity the geometry obeys. */
	public int capacity() {
		return capacity;
	}

	/** SHA-256 over the whole art.bin, trailer included. */
	public byte[] digest() {
		return digest.clone();
	}

	/** The parsed art.bin's byte length. */
	public int byteSize() {
		return byteSize;
	}

	/** Whether attribute bit 0 is set. */
	public boolean hasFlag() {
		// The parser rejects every other attribute bit, so bit 0 is the only attribute an overlay
		// can carry.
		return ( attributes & 1 ) != 0;
	}
}
