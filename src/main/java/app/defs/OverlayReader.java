package app.defs;

import app.defs.ArtOverlay.Appearance;
import app.defs.ArtOverlay.Binding;
import app.defs.ArtOverlay.Sprite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Parses art overlays into immutable {@link ArtOverlay} definitions.
 *
 * <p>The parser is strict: a byte failing any rule fails the whole overlay. Width and height are
 * bounded before the pixel copy, so &lt;code&gt;sprite-size&lt;/code&gt; and &lt;code&gt;sprite-length&lt;/code&gt;
 * guard allocations before they happen; the A/F contract is derived with {@link SlotRules}; the SHA-256
 * trailer is checked before a field is read.</p>
 */
public final class OverlayReader {

	/** The appearance count ceiling. */
	static final int MAX_APPEARANCES = 1024;
	/** The sprite count ceiling. */
	static final int MAX_SPRITES = 8192;
	/**
	 * The binding count ceiling.
	 */
	static final int MAX_BINDINGS = MAX_APPEARANCES;
	/**
	 * The largest art.bin a reader will hold.
	 */
	static final long MAX_BIN = 16L << 20;
	/**
	 * The largest capacity an overlay may declare.
	 */
	static final int MAX_CAPACITY = 16384;
	/**
	 * The largest overlay ZIP a reader will open.
	 */
	static final long MAX_ZIP = 4L << 20;
	/**
	 * The four bytes art.bin opens on.
	 */
	private static final byte[] MAGIC = { 'V', 'A', 'R', 'T' };
	/**
	 * Set to the trailer offset: require() checks against it, so no field read can run into the
	 * trailing digest.
	 */
	private final int limit;       // where the sprite table is allowed to end: before the trailer
	private final byte[] data;
	private int position;

	private OverlayReader( byte[] data, int limit ) {
		this.data = data;
		this.limit = limit;
	}

	private Appearance[] readAppearances( Binding[] bindings ) throws OverlayException {
		// readShort gives 0..65535; the ceiling below is checked before the array is allocated.
		int count = readShort( "appearance count" );
		if( count > MAX_APPEARANCES )
			throw new OverlayException( "appearance-count", count + " appearances is over the " + MAX_APPEARANCES + " limit" );
		Appearance[] out = new Appearance[ count ];
		for( int i = 0; i < count; i++ ) {
			String where = "appearance " + i;
			int id = readShort( where + " id" );
			if( id < Appearance.CUSTOM_ID_BASE )
				throw new OverlayException( "appearance-id",
						where + ": id " + id + " is compiled into clients; served appearances start at " + Appearance.CUSTOM_ID_BASE );
			// Strictly ascending order also makes ids unique.
			if( i > 0 && id <= out[ i - 1 ].id )
				throw new OverlayException( "appearance-order", where + ": id " + id + " does not follow " + out[ i - 1 ].id + " (appearances are sorted by id)" );
			int kind = readByte( where + " kind" );
			if( kind != Appearance.KIND_ITEM && kind != Appearance.KIND_MODEL_ALIAS )
				throw new OverlayException( "appearance-kind", where + ": kind " + kind + " is not 1 (block) or 2 (alias)" );
			String name = readName( "appearance-name", where );
			int category = readByte( where + " category" );
			if( category < Appearance.CATEGORY_PLAYER || category > Appearance.CATEGORY_NPC )
				throw new OverlayException( "appearance-category", where + ": category " + category + " is not 1 (player), 2 (equipment) or 3 (npc)" );
			int charColour = readInt( where + " charColour" );
			int blueMask = readInt( where + " blueMask" );
			int genderModel = readInt( where + " genderModel" );
			boolean hasA = readBoolean( where + " hasA" );
			boolean hasF = readBoolean( where + " hasF" );
			// Casting to byte sign-extends, so 0xFF reads as -1, the only negative slot allowed.
			int slot = (byte) readByte( where + " paperdoll slot" );    // a signed byte
			if( slot < -1 || slot > 11 )
				throw new OverlayException( "appearance-slot", where + ": paperdoll slot " + slot + " is outside -1..11" );
			if( kind == Appearance.KIND_ITEM ) {         // only a block appearance is checked against its binding
				Binding binding = null;
				// Binding names are unique, so the loop finds at most one match even without
				// breaking early.
				for( Binding candidate : bindings ) if( candidate.name.equals( name ) ) binding = candidate;
				if( binding == null )
					throw new OverlayException( "appearance-binding", where + ": block " + name + " names no binding" );
				// With hasA and hasF both set this is 27, so only a full block satisfies it.
				int needed = SlotRules.framesNeeded( hasA, hasF );
				if( binding.frames < needed )
					throw new OverlayException( "appearance-frames", where + ": binding " + name + " holds " + binding.frames + " frames; hasA/hasF need " + needed );
			}
			out[ i ] = new Appearance( id, kind, name, category, charColour, blueMask, genderModel, hasA, hasF, slot );
		}
		return out;
	}

	// --- zip ------------------------------------------------------------------------------------

	/**
	 * Opens the overlay ZIP and returns the art.bin bytes. The size limit fires at the raw bytes before a
	 * ZIP stream exists, and the inflated size limit fires in the read loop once the output outruns it, so an
	 * oversized entry is refused mid-inflation.
	 *
	 * @param zipBytes the overlay ZIP
	 * @return the uncompressed art.bin
	 */
	public static byte[] unzipOverlay( byte[] zipBytes ) throws OverlayException {
		// The size test comes before the null test and opening the stream, so oversized raw input
		// never reaches the inflater.
		if( zipBytes != null && zipBytes.length > MAX_ZIP )
			throw new OverlayException( "zip-size", "the overlay ZIP is " + zipBytes.length + " bytes, over the " + MAX_ZIP + "-byte limit" );
		if( zipBytes == null || zipBytes.length == 0 )
			throw new OverlayException( "zip-damaged", "the overlay ZIP is empty" );
		try( ZipInputStream in = new ZipInputStream( new ByteArrayInputStream( zipBytes ) ) ) {
			ZipEntry entry = in.getNextEntry();
			if( entry == null )
				throw new OverlayException( "zip-damaged", "no entry: not an overlay ZIP" );
			if( entry.isDirectory() || !"art.bin".equals( entry.getName() ) )
				throw new OverlayException( "zip-entries", "an overlay holds exactly one entry, art.bin" );
			int method = entry.getMethod();
			if( method != ZipEntry.STORED && method != ZipEntry.DEFLATED )
				throw new OverlayException( "zip-method", "art.bin is compressed with method " + method + "; readers take STORED or DEFLATED" );
			// getSize() is -1 when the entry header gives no size. A declared size is at most 16
			// MiB here, so the int cast below cannot overflow.
			long declared = entry.getSize();
			if( declared > MAX_BIN )
				throw new OverlayException( "bin-size", "art.bin declares " + declared + " bytes, over the " + MAX_BIN + "-byte limit" );
			// The declared size sizes the buffer; an undeclared size starts at 64 KiB and grows.
			byte[] bin = new byte[ declared >= 0 ? (int) declared : 1 << 16 ];
			int filled = 0;
			while( true ) {
				// When the buffer is full, one byte is peeked to tell an exact end apart from more
				// data.
				if( filled == bin.length ) {
					int peek = in.read();
					if( peek < 0 ) break;                   // exactly the declared (or grown) length
					if( declared >= 0 )                     // the header declared too few bytes
						throw new OverlayException( "zip-damaged", "art.bin holds more than its header declares" );
					if( bin.length >= MAX_BIN )             // an undeclared stream: the limit fires mid-inflation
						throw new OverlayException( "bin-size", "art.bin holds more than the " + MAX_BIN + "-byte limit" );
					// Doubling from 64 KiB reaches the 16 MiB cap after eight growths; Math.min
					// keeps the buffer from going past MAX_BIN.
					bin = java.util.Arrays.copyOf( bin, (int) Math.min( MAX_BIN, (long) bin.length * 2 ) );
					// The peeked byte is stored so it is not lost.
					bin[ filled++ ] = (byte) peek;
					continue;
				}
				int read = in.read( bin, filled, bin.length - filled );
				if( read < 0 ) break;
				filled += read;
			}
			// This also catches a stream that ends short of its declared size.
			if( declared >= 0 && declared != filled )
				throw new OverlayException( "zip-damaged", "art.bin holds " + filled + " bytes, not the " + declared + " its header declares" );
			in.closeEntry();
			if( in.getNextEntry() != null )
				throw new OverlayException( "zip-entries", "an overlay holds exactly one entry, art.bin" );
			// The buffer is trimmed only when it was grown past the data.
			return filled == bin.length ? bin : java.util.Arrays.copyOf( bin, filled );
		} catch( java.io.IOException | RuntimeException e ) {       // a read, inflate or CRC failure
			// OverlayExceptions thrown above are not caught here and pass through untouched.
			throw new OverlayException( "zip-damaged", "not a readable overlay ZIP: " + e, e );
		}
	}

	// --- slot ownership ---------------------------------------------------------------------------

	/**
	 * Which binding owns a slot: a binary search for the right-most base at or below the slot, then a
	 * containment check, so a slot past the owned extent selects no binding.
	 *
	 * @param bindings          the declared bindings, sorted by base
	 * @param slot              the slot
	 * @param includeAnimations the whole 27-slot block versus the binding's frames alone
	 * @return the owning binding's index, or -1
	 */
	static int bindingIndexAt( Binding[] bindings, int slot, boolean includeAnimations ) {
		// Bindings must be sorted strictly ascending by base for this search to find the
		// right-most base at or below the slot.
		int high = bindings.length - 1;
		int low = 0;
		int best = -1;
		while( low <= high ) {
			// The unsigned shift halves the sum without the overflow that (low + high) / 2 could
			// hit.
			int mid = ( low + high ) >>> 1;
			if( bindings[ mid ].base <= slot ) {
				low = mid + 1;
				best = mid;
			} else {
				high = mid - 1;
			}
		}
		if( best < 0 ) return -1;
		int owned = includeAnimations ? SlotRules.BLOCK_SIZE : bindings[ best ].frames;
		// Worked example: with bindings at 5730 (15 frames) and 5757, slot 5750 picks 5730. It
		// counts as owned for the whole block (5750 < 5757) but not for frames alone (5750 >=
		// 5745).
		return slot < bindings[ best ].base + owned ? best : -1;
	}

	private Binding[] readBindings( int capacity ) throws OverlayException {
		int count = readShort( "binding count" );
		if( count > MAX_BINDINGS )
			throw new OverlayException( "binding-count", count + " bindings is over the " + MAX_BINDINGS + " limit" );
		Binding[] out = new Binding[ count ];
		for( int i = 0; i < count; i++ ) {
			String where = "binding " + i;
			String name = readName( "binding-name", where );
			// A pairwise scan costs at most about half a million comparisons at the 1024 limit.
			for( int j = 0; j < i; j++ )
				if( out[ j ].name.equals( name ) )
					throw new OverlayException( "binding-duplicate", where + ": the name " + name + " is bound twice" );
			// Read unsigned into a long, so values at or above 2^31 cannot turn negative before
			// the block test.
			long base = readUnsignedInt( where + " base" );
			if( !SlotRules.isBlockBase( base ) )
				throw new OverlayException( "binding-base", where + ": base " + base + " is not a " + SlotRules.BLOCK_SIZE
						+ "-slot block at or above " + SlotRules.CUSTOM_BASE_START );
			// Distinct block bases differ by a multiple of 27, so strictly ascending bases also
			// mean the blocks never overlap.
			if( i > 0 && base <= out[ i - 1 ].base )
				throw new OverlayException( "binding-order", where + ": base " + base + " does not follow " + out[ i - 1 ].base + " (bindings are sorted by base)" );
			int frames = readByte( where + " frames" );
			if( frames < 1 || frames > SlotRules.BLOCK_SIZE )
				throw new OverlayException( "binding-frames", where + ": " + frames + " frames is outside 1..27" );
			// Only the frame slots must fit below capacity; the block's unused tail may run past
			// it. Since base < capacity <= 16384, the int cast below is exact.
			if( base + frames > capacity )
				throw new OverlayException( "binding-range", where + ": frames " + base + ".." + (base + frames - 1) + " run past the capacity " + capacity );
			out[ i ] = new Binding( name, (int) base, frames );
		}
		return out;
	}

	// --- primitives: bounds-checked, big-endian, names as ASCII bytes ----------------------------

	private boolean readBoolean( String where ) throws OverlayException {
		int value = readByte( where );
		// readByte gives 0..255, so only the upper bound needs checking.
		if( value > 1 )
			throw new OverlayException( "boolean", where + ": " + value + " is not a boolean (0 or 1)" );
		return value == 1;
	}

	private int readInt( String where ) throws OverlayException {
		require( 4, where );
		int out = ( (data[ position ] & 0xff) << 24 ) | ( (data[ position + 1 ] & 0xff) << 16 )
				  | ( (data[ position + 2 ] & 0xff) << 8 ) | (data[ position + 3 ] & 0xff);
		position += 4;
		return out;
	}

	private String readName( String code, String where ) throws OverlayException {
		int length = readShort( where + " name" );
		// The length is range-checked before require(), so a bad length fails with the name code,
		// not "truncated".
		if( length < 1 || length > 40 )
			throw new OverlayException( code, where + ": a name is 1..40 bytes, not " + length );
		require( length, where + " name" );
		char[] chars = new char[ length ];
		for( int i = 0; i < length; i++ ) {
			int b = data[ position + i ] & 0xff;
			// Only a-z, 0-9 and '_' are accepted, so copying byte to char is exact.
			if( !(b >= 'a' && b <= 'z') && !(b >= '0' && b <= '9') && b != '_' )
				throw new OverlayException( code, where + ": a name is [a-z0-9_] (byte 0x" + Integer.toHexString( b ) + " at " + i + ")" );
			chars[ i ] = (char) b;
		}
		position += length;
		return new String( chars );
	}

	/**
	 * needed is a long so a 32-bit unsigned sprite length compares without overflow. Every read
	 * goes through here, which keeps position <= limit.
	 */
	private void require( long needed, String where ) throws OverlayException {
		if( needed > limit - position )
			throw new OverlayException( "truncated", "art.bin is truncated (reading " + where + " at byte " + position + ")" );
	}

	/**
	 * Parses a complete art.bin. The size bounds are checked first, then the trailing SHA-256, then the
	 * fields in order; a failure at any rule fails the whole overlay. Finally every binding must carry
	 * exactly the frame sprites it declares.
	 *
	 * @param ART_BIN the art.bin bytes
	 */
	public static ArtOverlay parseOverlay( byte[] ART_BIN ) throws OverlayException {
		if( ART_BIN == null )
			throw new OverlayException( "truncated", "art.bin is missing" );
		if( ART_BIN.length > MAX_BIN )
			throw new OverlayException( "bin-size", "art.bin is " + ART_BIN.length + " bytes, over the " + MAX_BIN + "-byte limit" );
		// The smallest possible file is 36 bytes: the 4 magic bytes plus the 32-byte trailer.
		if( ART_BIN.length < MAGIC.length + 32 )
			throw new OverlayException( "truncated", "art.bin is " + ART_BIN.length + " bytes" );
		int trailer = ART_BIN.length - 32;
		// the last 32 bytes are the SHA-256 of everything before them; the overlay's digest covers the whole file
		Sha256 hasher = new Sha256().update( ART_BIN, 0, trailer );
		// The copy is taken before digest() so the same prefix state can continue over the
		// trailer. That yields the whole-file digest without hashing the prefix twice.
		Sha256 trialHasher = hasher.copy();
		byte[] dut = hasher.digest();
		byte[] expected = trialHasher.update( ART_BIN, trailer, 32 ).digest();
		for( int i = 0; i < 32; i++ )
			if( dut[ i ] != ART_BIN[ trailer + i ] )
				throw new OverlayException( "trailer", "art.bin does not match its trailing SHA-256 (truncated or corrupted)" );
		// With the limit at the trailer, truncation is reported for any field that would reach the
		// digest bytes.
		OverlayReader r = new OverlayReader( ART_BIN, trailer );
		for( int i = 0; i < MAGIC.length; i++ )
			if( r.readByte( "magic" ) != ( MAGIC[ i ] & 0xff ) )
				throw new OverlayException( "magic", "not an art overlay (magic is not VART)" );
		int format = r.readShort( "format" );
		if( format != ArtOverlay.FORMAT1 )
			throw new OverlayException( "format", "art format " + format + "; this reader knows format 1" );
		int attributes = r.readShort( "attributes" );
		if( ( attributes & ~1 ) != 0 )
			throw new OverlayException( "attributes", "unknown attribute bits 0x" + Integer.toHexString( attributes ) );
		long capacityValue = r.readUnsignedInt( "capacity" );
		// Keeping capacity at most 16384 makes the int cast below exact and bounds every slot that
		// depends on it.
		if( capacityValue < SlotRules.CUSTOM_BASE_START || capacityValue > MAX_CAPACITY )
			throw new OverlayException( "capacity", "capacity " + capacityValue + " is outside " + SlotRules.CUSTOM_BASE_START + ".." + MAX_CAPACITY );
		int capacity = (int) capacityValue;
		// The order matters: appearances are checked against bindings, and sprites against
		// bindings and capacity.
		Binding[] bindings = r.readBindings( capacity );
		Appearance[] appearances = r.readAppearances( bindings );
		Sprite[] sprites = r.readSprites( capacity, bindings );
		// Every byte before the trailer must be consumed.
		if( r.position != trailer )
			throw new OverlayException( "trailing-bytes", (trailer - r.position) + " unexpected bytes after the sprite table" );
		// per binding, the carried frame sprites must equal the declared frame count
		int[] carried = new int[ bindings.length ];
		for( Sprite sprite : sprites )
			if( sprite.role == 2 )
				carried[ bindingIndexAt( bindings, sprite.slot, false ) ]++;
		// Sprite slots are strictly ascending, so an exact count means each slot
		// base..base+frames-1 holds exactly one frame.
		for( int i = 0; i < bindings.length; i++ )
			if( carried[ i ] != bindings[ i ].frames )
				throw new OverlayException( "binding-full", "binding " + bindings[ i ].name + " declares " + bindings[ i ].frames
						+ " frames at " + bindings[ i ].base + " but the overlay holds " + carried[ i ] );
		return new ArtOverlay( attributes, capacity, bindings, appearances, sprites, expected, ART_BIN.length );
	}

	/**
	 * Opens an overlay ZIP and parses its art.bin.
	 *
	 * @param zipBytes the overlay ZIP
	 * @return the parsed overlay
	 * @throws OverlayException if the overlay is structurally invalid
	 */
	public static ArtOverlay loadOverlay( byte[] zipBytes ) throws OverlayException {
		return parseOverlay( OverlayReader.unzipOverlay( zipBytes ) );
	}

	private Sprite[] readSprites( int capacity, Binding[] bindings ) throws OverlayException {
		// The count is capped before the array is allocated.
		long folderCount = readUnsignedInt( "sprite count" );
		if( folderCount > MAX_SPRITES )
			throw new OverlayException( "sprite-count", folderCount + " sprites is over the " + MAX_SPRITES + " limit" );
		Sprite[] out = new Sprite[ (int) folderCount ];
		for( int i = 0; i < folderCount; i++ ) {
			String where = "sprite " + i;
			// Below 30000, so the later int casts of slot are exact.
			long slot = readUnsignedInt( where + " slot" );
			if( slot >= 30000 )     // slots from 30000 up belong to the detached textures
				throw new OverlayException( "sprite-slot", where + ": slot " + slot + " reaches the detached textures at 30000" );
			if( i > 0 && slot <= out[ i - 1 ].slot )
				throw new OverlayException( "sprite-order", where + ": slot " + slot + " does not follow " + out[ i - 1 ].slot + " (sprites are sorted by slot)" );
			int role = readByte( where + " role" );
			if( role == 1 ) {
				// icons live in [2150,3150) and [5730, capacity), outside every binding's block
				if( !( slot >= 2150 && slot < 3150 ) && !( slot >= SlotRules.CUSTOM_BASE_START && slot < capacity ) )
					throw new OverlayException( "icon-slot", where + ": icon slot " + slot + " is outside 2150..3149 and "
							+ SlotRules.CUSTOM_BASE_START + ".." + (capacity - 1) );
				// The whole 27-slot block is checked, so icons also stay out of a block's unused
				// slots.
				if( bindingIndexAt( bindings, (int) slot, true ) >= 0 )
					throw new OverlayException( "icon-in-binding", where + ": icon slot " + slot + " lies in a binding's 27-slot block" );
			} else if( role == 2 ) {
				if( bindingIndexAt( bindings, (int) slot, false ) < 0 )
					throw new OverlayException( "frame-slot", where + ": frame slot " + slot + " is not one of a binding's frames" );
			} else {
				throw new OverlayException( "sprite-role", where + ": role " + role + " is not 1 (icon) or 2 (frame)" );
			}
			long length = readUnsignedInt( where + " length" );
			// The header is 25 bytes: width, height, the shift flag, xShift, yShift and the canvas
			// size, all 4 bytes except the 1-byte flag.
			if( length < 25 )
				throw new OverlayException( "sprite-length", where + ": " + length + " bytes cannot hold the 25-byte sprite header" );
			// Checked before the header reads, so a sprite can never run past the trailer.
			require( length, where );
			int start = position;
			int width = readInt( where + " width" );
			int height = readInt( where + " height" );
			if( width < 1 || width > 512 || height < 1 || height > 512 )
				throw new OverlayException( "sprite-size", where + ": " + width + "x" + height + " is outside 1..512 on a side" );
			// header + w*h*4 is checked before the pixel copy
			if( length != 25L + (long) width * height * 4 )
				throw new OverlayException( "sprite-length", where + ": " + length + " bytes is not the header and " + width + "x" + height + " pixels" );
			// The value is discarded, but it must still be 0 or 1.
			readBoolean( where + " requiresShift" );
			int xShift = readInt( where + " xShift" );
			int yShift = readInt( where + " yShift" );
			// Widened to long so Math.abs cannot overflow on Integer.MIN_VALUE.
			if( Math.abs( (long) xShift ) > 512 || Math.abs( (long) yShift ) > 512 )
				throw new OverlayException( "sprite-shift", where + ": shift " + xShift + "," + yShift + " is beyond 512" );
			int canvasWidth = readInt( where + " canvas width" );
			int canvasHeight = readInt( where + " canvas height" );
			if( canvasWidth < 0 || canvasWidth > 512 || canvasHeight < 0 || canvasHeight > 512 )
				throw new OverlayException( "sprite-canvas", where + ": canvas " + canvasWidth + "x" + canvasHeight + " is outside 0..512" );
			// the whole sprite, header included, is copied out and the position moves past it
			out[ i ] = new Sprite( (int) slot, role, Arrays.copyOfRange( data, start, position = (int) length + start ) );
		}
		return out;
	}

	// --- read primitives ----------------------------------------------------------------------

	private int readShort( String where ) throws OverlayException {
		require( 2, where );
		// Unsigned, 0..65535.
		int out = ( (data[ position ] & 0xff) << 8 ) | (data[ position + 1 ] & 0xff);
		position += 2;
		return out;
	}

	private long readUnsignedInt( String where ) throws OverlayException {
		// The mask turns a negative int back into its unsigned value, 0..2^32-1.
		return readInt( where ) & 0xffffffffL;
	}

	private int readByte( String where ) throws OverlayException {
		require( 1, where );
		return data[ position++ ] & 0xff;
	}
}
