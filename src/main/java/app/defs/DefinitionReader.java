/*
 * Turns a definitions artifact into an Artifact. extractDefinitions unpacks a ZIP that must hold a
 * single definitions.bin entry, and parse checks that payload's trailing SHA-256, then walks its
 * big-endian body with one reader instance whose cursor every read helper advances. The body is
 * read strictly in order: magic, format, attribute bits, three fallback row indexes, the flag-name
 * table, then three tables whose field layouts come from DefinitionSchema. Any size-limit breach,
 * malformed value or leftover byte ends in a DefinitionException instead of a partly filled
 * Artifact.
 */
package app.defs;

import app.codec.ByteCodec;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Reads and verifies {@code definitions.bin}. */
public final class DefinitionReader {

    private static final byte[] MAGIC = { 'V', 'D', 'E', 'F' };

    /**
     * The whole definitions.bin, checksum trailer included; it is hashed again for the Artifact
     * digest.
     */
    private final byte[] data;

    /**
     * Body length, excluding the 32-byte trailer; ensureAvailable stops every read here so the
     * checksum is never parsed as content.
     */
    private final int limit;

    /**
     * Index of the next unread byte; each read helper advances it, so calls must follow the file's
     * field order exactly.
     */
    private int cursor;

    private DefinitionReader(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    /**
     * Parses a definitions ZIP artifact.
     *
     * @throws DefinitionException when the bytes are not such an artifact
     */
    public static Artifact readArtifact(byte[] artifact) throws DefinitionException {
        // The bytes extracted from the archive go straight to parse, which runs every content
        // check.
        return parse(extractDefinitions(artifact));
    }

    /**
     * Extracts the {@code definitions.bin} entry of a definitions ZIP artifact and verifies the archive is exactly
     * that entry.
     *
     * @throws DefinitionException when the bytes are not such an artifact
     */
    public static byte[] extractDefinitions(byte[] artifact) throws DefinitionException {

        if (artifact == null || artifact.length == 0) {
            throw new DefinitionException("the artifact is empty");
        }

        // The compressed size is capped before any inflating starts; the entry's own size is
        // capped separately below.
        if (artifact.length > 8388608) {
            throw new DefinitionException("the artifact is " + artifact.length + " bytes, over the 8388608-byte limit");
        }

        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(artifact))) {

            ZipEntry entry = zip.getNextEntry();

            // Only the first entry is inspected here; a second entry is rejected after this one
            // has been read.
            if (entry == null || entry.isDirectory() || !"definitions.bin".equals(entry.getName())) {
                throw new DefinitionException("an artifact holds exactly one entry, definitions.bin");
            }

            if (entry.getMethod() != ZipEntry.STORED && entry.getMethod() != ZipEntry.DEFLATED) {
                throw new DefinitionException("definitions.bin is compressed with method " + entry.getMethod()
                        + "; the client reads STORED or DEFLATED");
            }

            // getSize is -1 when the entry header carries no size, which is common for DEFLATED
            // entries written with a data descriptor.
            long declared = entry.getSize();

            if (declared > 8388608L) {
                throw new DefinitionException("definitions.bin is over the 8388608-byte limit");
            }

            // With a declared size the buffer fits it exactly; otherwise reading starts from a
            // 65536-byte buffer and grows.
            byte[] bytes = new byte[(int) (declared >= 0 ? declared : 64 * 1024)];

            int length = 0;

            while (true) {

                // A full buffer does not prove the entry is finished, so one extra byte is probed.
                // With no declared size, a 65536-byte buffer plus one more byte grows to 131072,
                // and the probed byte becomes element 65536.
                if (length == bytes.length) {

                    int extra = zip.read();

                    if (extra < 0) {
                        break;
                    }

                    // A declared size already filled means any extra byte is more than the header
                    // promised; an undeclared entry may only grow until it reaches 8388608 bytes.
                    if (declared >= 0 || bytes.length >= 8388608) {
                        throw new DefinitionException("definitions.bin holds more than "
                                + (declared >= 0 ? "its header declares" : "the 8388608-byte limit"));
                    }

                    bytes = Arrays.copyOf(bytes, (int) Math.min(8388608, (long) bytes.length * 2));

                    bytes[length++] = (byte) extra;

                    continue;
                }

                int read = zip.read(bytes, length, bytes.length - length);

                if (read < 0) {
                    break;
                }

                length += read;
            }

            // A stream that ends short of the declared size is rejected too, so the header and the
            // data must agree in both directions.
            if (declared >= 0 && declared != length) {
                throw new DefinitionException("definitions.bin holds " + length + " bytes, not the " + declared
                        + " its header declares");
            }

            zip.closeEntry();

            if (zip.getNextEntry() != null) {
                throw new DefinitionException("an artifact holds exactly one entry, definitions.bin");
            }

            // A buffer grown by doubling is usually larger than the data, so it is trimmed to the
            // bytes actually read.
            return length == bytes.length ? bytes : Arrays.copyOf(bytes, length);
        }
        catch (IOException | RuntimeException ex) {
            // ZIP format errors and runtime failures from the stream are wrapped so that callers
            // only handle DefinitionException.
            throw new DefinitionException("not a readable artifact ZIP: " + ex, ex);
        }
    }

    /**
     * Parses a complete definitions.bin. Throws on any malformation.
     *
     * @throws DefinitionException when the bytes are not a verified definitions artifact
     */
    public static Artifact parse(byte[] data) throws DefinitionException {

        if (data == null) {
            throw new DefinitionException("definitions.bin is missing");
        }

        if (data.length > 8388608) {
            throw new DefinitionException("definitions.bin is " + data.length + " bytes, over the 8388608-byte limit");
        }

        // The smallest file that can be checked is 36 bytes: the four magic bytes plus the 32-byte
        // SHA-256 trailer.
        if (data.length < MAGIC.length + 32) {
            throw new DefinitionException("definitions.bin is truncated");
        }

        int bodyLength = data.length - 32;

        // The hash covers everything except the trailer, which must equal the digest byte for
        // byte.
        byte[] checksum = ByteCodec.sha256(Arrays.copyOf(data, bodyLength));

        for (int i = 0; i < 32; i++) {
            if (checksum[i] != data[bodyLength + i]) {
                throw new DefinitionException(
                        "definitions.bin does not match its trailing SHA-256 (truncated or corrupted)");
            }
        }

        // The reader gets the full array but a limit of bodyLength, so a field that runs into the
        // trailer counts as truncation.
        DefinitionReader reader = new DefinitionReader(data, bodyLength);

        for (byte magic : MAGIC) {
            if (reader.readByte("magic") != (magic & 0xFF)) {
                throw new DefinitionException("not a definitions artifact (magic is not VDEF)");
            }
        }

        // Format and attributes are unsigned 16-bit big-endian values; bytes 0x00 0x01 give format
        // 1.
        int version = reader.readShort("format");

        if (version != 1) {
            throw new DefinitionException("definitions format " + version + "; this reader knows format 1");
        }

        int attributes = reader.readShort("attributes");

        // only bit 0 is a known attribute
        if ((attributes & ~1) != 0) {
            throw new DefinitionException("unknown attribute bits 0x" + Integer.toHexString(attributes));
        }

        // One fallback row index per table, in table order; they are validated only after all
        // tables have been read.
        int[] fallbacks = new int[3];

        for (int i = 0; i < fallbacks.length; i++) {
            fallbacks[i] = reader.readInt(DefinitionSchema.typeNames[i] + " fallback");
        }

        int flagCount = reader.readByte("flag count");

        if (flagCount > 64) {
            throw new DefinitionException(flagCount + " flags is over the 64-flag limit");
        }

        // Flags are referenced by position, so the index a condition names is the order in which
        // the flag appears here.
        String[] flags = new String[flagCount];

        for (int i = 0; i < flagCount; i++) {

            String name = reader.readString("flag " + i, false);

            if (!isFlagName(name)) {
                throw new DefinitionException("flag " + i + ": \"" + name + "\" is not a flag name");
            }

            // A pairwise scan is enough for at most 64 flags and keeps every index pointing to a
            // single name.
            for (int j = 0; j < i; j++) {

                if (flags[j].equals(name)) {
                    throw new DefinitionException("flag " + i + ": \"" + name + "\" is not a distinct flag name");
                }
            }

            flags[i] = name;
        }

        Artifact.Step[][] tables = new Artifact.Step[3][];

        for (int i = 0; i < tables.length; i++) {
            // Tables are read in type order 0, 1, 2, and each one's conditions may only index the
            // flags read above.
            tables[i] = reader.readTable(i, flags.length);
        }

        // Every body byte must be consumed, so padding or extra data before the checksum is
        // rejected.
        if (reader.cursor != bodyLength) {
            throw new DefinitionException((bodyLength - reader.cursor) + " unexpected bytes after the animation table");
        }

        for (int type = 0; type < tables.length; type++) {

            int fallback = fallbacks[type];
            Artifact.Step[] all = tables[type];

            // the fallback must be an unconditional row (1) with no conditional row (2) before it
            boolean bad = fallback < 0 || fallback >= all.length || all[fallback].mode != 1;

            for (int index = 0; !bad && index < fallback; index++) {
                if (all[index].mode == 2) {
                    bad = true;
                }
            }

            if (bad) {
                throw new DefinitionException("the " + DefinitionSchema.typeNames[type] + " fallback " + fallback
                        + " must be an unconditional row with no conditional row before it");
            }
        }

        // The digest covers the full file, trailer included, unlike the checksum check above.
        byte[] digest = ByteCodec.sha256(data);

        return new Artifact(attributes, flags, fallbacks, tables, digest, data.length);
    }

    /** A flag name = [A-Z][A-Z0-9_]{0,63}. */
    static boolean isFlagName(String name) {

        // Empty and overlong names are rejected before any character is inspected.
        if (name == null || name.isEmpty() || name.length() > 64) {
            return false;
        }

        for (int i = 0; i < name.length(); i++) {

            char c = name.charAt(i);

            boolean upper = c >= 'A' && c <= 'Z';

            // Only the first character is limited to A-Z: "A_1" passes, while "_A", "1A" and "a"
            // fail.
            boolean allowed = i == 0 ? upper
                    : upper || (c >= '0' && c <= '9') || c == '_';

            if (!allowed) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads one table: an unsigned entry count, then per entry a presence byte, an optional flag
     * condition, the template values in schema order, and up to 32 variants that override selected
     * fields.
     */
    private Artifact.Step[] readTable(int type, int flagCount) throws DefinitionException {

        String typeName = DefinitionSchema.typeNames[type];

        // Read as unsigned so a count with the top bit set is treated as huge and rejected, never
        // as a negative array size.
        long count = readUnsignedInt(typeName + " count");

        if (count > 65536L) {
            throw new DefinitionException(count + " " + typeName + " entries is over the 65536 limit");
        }

        int[] fields = DefinitionSchema.fieldTypes[type];

        Artifact.Step[] table = new Artifact.Step[(int) count];

        for (int e = 0; e < table.length; e++) {

            String at = typeName + " entry " + e;

            // presence: 0 null slot, 1 unconditional, 2 conditional
            int mode = readByte(at);

            if (mode == 0) {

                // only table 0, the item table, may hold null slots
                if (type != 0) {
                    throw new DefinitionException(at + ": only the item table has null slots");
                }

                // A null slot stores only its mode and consumes no further bytes.
                table[e] = new Artifact.Step(mode, null, null, null, null);
            }
            else if (mode == 1 || mode == 2) {

                int[] condition = null;
                boolean[] expected = null;

                if (mode == 2) {

                    // Conditions need at least one term and no more terms than there are flags, so
                    // a file with no flags cannot hold conditional rows.
                    int terms = readFlagCount(flagCount, at);

                    condition = new int[terms];
                    expected = new boolean[terms];

                    readFlagTerms(condition, expected, flagCount, at);
                }

                Object[] template = new Object[fields.length];

                for (int f = 0; f < fields.length; f++) {
                    template[f] = readValue(fields[f], at + " " + DefinitionSchema.fieldNames[type][f]);
                }

                // The variant count is a single byte, so values 33 to 255 reach the limit check
                // below.
                int variantCount = readByte(at + " variant count");

                if (variantCount > 32) {
                    throw new DefinitionException(at + ": " + variantCount + " variants is over the 32 limit");
                }

                Artifact.Rule[] rules = new Artifact.Rule[variantCount];

                for (int v = 0; v < variantCount; v++) {

                    String vat = at + " variant " + v;

                    int terms = readFlagCount(flagCount, vat);

                    int[] ruleCondition = new int[terms];
                    boolean[] ruleExpected = new boolean[terms];

                    readFlagTerms(ruleCondition, ruleExpected, flagCount, vat);

                    // Bit f of the mask selects field f; with three fields, mask 5 selects fields
                    // 0 and 2, while mask 8 has a bit beyond the fields and is rejected.
                    int mask = (int) readUnsignedInt(vat);

                    if (mask == 0 || mask >>> fields.length != 0) {
                        throw new DefinitionException(vat + ": field mask 0x" + Integer.toHexString(mask)
                                + " is empty or names no field");
                    }

                    Object[] values = new Object[fields.length];

                    for (int f = 0; f < fields.length; f++) {

                        // Only the selected fields are present on the wire, so their order in the
                        // file follows the field index.
                        if ((mask >>> f & 1) != 0) {
                            values[f] = readValue(fields[f], vat + " " + DefinitionSchema.fieldNames[type][f]);
                        }
                    }

                    rules[v] = new Artifact.Rule(ruleCondition, ruleExpected, mask, values);
                }

                table[e] = new Artifact.Step(mode, condition, expected, template, rules);
            }
            else {
                throw new DefinitionException(at + ": presence " + mode + " is not 0, 1 or 2");
            }
        }

        return table;
    }

    /**
     * Fills the given arrays with flag index and expected value pairs; the arrays' length sets how
     * many pairs are read.
     */
    private void readFlagTerms(int[] condition, boolean[] expected, int flagCount, String at)
            throws DefinitionException {

        int prev = -1;

        for (int t = 0; t < condition.length; t++) {

            int flag = readByte(at);

            // Indexes must rise strictly, which also rejects duplicates: with three flags, terms
            // on [0, 2] pass, while [2, 2] or [2, 0] fail.
            if (flag >= flagCount || flag <= prev) {
                throw new DefinitionException(at
                        + ": flag indexes must be ascending and within the flag table");
            }

            condition[t] = flag;

            expected[t] = readBool(at);

            prev = flag;
        }
    }

    /** Reads a flag count and rejects anything outside {@code [1, max]}. */
    private int readFlagCount(int max, String at) throws DefinitionException {

        // The byte is unsigned, so the count is between 0 and 255 before the range check.
        int count = readByte(at);

        if (count < 1 || count > max) {

            throw new DefinitionException(
                    at + ": a condition has 1.." + max + " flags, not " + count);
        }

        return count;
    }

    /**
     * Wire types: 1 is a nullable string, 2 a 32-bit int, 3 a boolean, 4 a string list and 5 an
     * int list.
     */
    private Object readValue(int wire, String at) throws DefinitionException {

        switch (wire) {

        case 2:
            // The four bytes are taken as a signed int, so 0xFFFFFFFF reads as -1.
            return (int) readInt(at);

        case 1:
            return readString(at, true);

        case 3:
            return readBool(at);

        case 4: {

            // List lengths are one byte, so the null marker 255 cannot clash with a valid length
            // of at most 64.
            int count = readByte(at);

            // 255 marks a null list
            if (count == 255) {
                return null;
            }

            if (count > 64) {
                throw new DefinitionException(at + ": " + count + " elements is over the 64-element limit");
            }

            String[] values = new String[count];

            for (int i = 0; i < count; i++) {
                // List elements are strings that may not be null, unlike a top-level string field.
                values[i] = readString(at, false);
            }

            return values;
        }

        case 5: {

            int count = readByte(at);

            // 255 marks a null list
            if (count == 255) {
                return null;
            }

            if (count > 64) {
                throw new DefinitionException(at + ": " + count + " elements is over the 64-element limit");
            }

            int[] values = new int[count];

            for (int i = 0; i < count; i++) {
                values[i] = readInt(at);
            }

            return values;
        }

        default:
            throw new IllegalStateException("unknown wire type " + wire);
        }
    }

    private String readString(String at, boolean nullable) throws DefinitionException {

        // The length counts UTF-8 bytes, not characters.
        int length = readShort(at);

        // 0xFFFF marks a null string
        if (length == 65535) {

            if (!nullable) {
                throw new DefinitionException(at + ": may not be null");
            }

            return null;
        }

        if (length > 4096) {
            throw new DefinitionException(at + ": " + length + " bytes is over the 4096-byte string limit");
        }

        // Bounds are checked before decoding, which is what lets decodeUtf8 index the array
        // without its own checks.
        ensureAvailable(length, at);

        String value = decodeUtf8(data, cursor, length, at);

        cursor += length;

        return value;
    }

    /**
     * Decodes {@code length} in-bounds bytes as UTF-8, rejecting stray or overlong sequences, surrogates and code points
     * above U+10FFFF.
     */
    static String decodeUtf8(byte[] data, int offset, int length, String at) throws DefinitionException {

        // An empty string needs no buffer; it also leaves the cursor where it is.
        if (length == 0) {
            return "";
        }

        int end = offset + length;

        char[] out = new char[length]; // one char per byte is the bound

        int source = offset;
        int sink = 0;

        while (source < end) {

            int lead = data[source] & 0xFF;

            if (lead < 0x80) {
                out[sink++] = (char) lead;
                source++;
                continue;
            }

            int codePoint;
            int extra;
            int secondLow = 0x80;
            int secondHigh = 0xBF;

            // Lead bytes 0xC0, 0xC1 and 0xF5 to 0xFF fall to the error branch, since they could
            // only start overlong or out-of-range sequences.
            if (lead >= 0xC2 && lead <= 0xDF) {
                codePoint = lead & 0x1F;
                extra = 1;
            }
            else if (lead >= 0xE0 && lead <= 0xEF) {
                codePoint = lead & 0x0F;
                extra = 2;
                if (lead == 0xE0) {
                    secondLow = 0xA0; // no overlong
                }
                else if (lead == 0xED) {
                    secondHigh = 0x9F; // no surrogate
                }
            }
            else if (lead >= 0xF0 && lead <= 0xF4) {
                codePoint = lead & 0x07;
                extra = 3;
                if (lead == 0xF0) {
                    secondLow = 0x90; // no overlong
                }
                else if (lead == 0xF4) {
                    secondHigh = 0x8F; // no beyond U+10FFFF
                }
            }
            else {
                throw new DefinitionException(
                        at + ": not valid UTF-8 (byte 0x" + Integer.toHexString(lead) + " at " + (source - offset) + ")");
            }

            // Counts only the bytes left inside this string, so a sequence cannot borrow bytes
            // from the next field.
            if (end - source - 1 < extra) {
                throw new DefinitionException(at + ": not valid UTF-8 (truncated sequence at " + (source - offset) + ")");
            }

            for (int i = 1; i <= extra; i++) {

                int next = data[source + i] & 0xFF;

                int low = i == 1 ? secondLow : 0x80;
                int high = i == 1 ? secondHigh : 0xBF;

                if (next < low || next > high) {
                    throw new DefinitionException(
                            at + ": not valid UTF-8 (bad continuation at " + (source - offset + i) + ")");
                }

                // Each continuation adds six bits. For E2 82 AC the value starts at 2, then
                // becomes 2 << 6 | 2 = 130, then 130 << 6 | 0x2C = 0x20AC.
                codePoint = codePoint << 6 | next & 0x3F;
            }

            source += 1 + extra;

            // Code points above U+FFFF take two chars. For 0x1F600 the offset is 0xF600, giving
            // 0xD800 + 0x3D = 0xD83D and 0xDC00 + 0x200 = 0xDE00.
            if (codePoint >= 0x10000) {

                int supplementary = codePoint - 0x10000;

                out[sink++] = (char) (0xD800 + (supplementary >> 10));
                out[sink++] = (char) (0xDC00 + (supplementary & 0x3FF));
            }
            else {
                out[sink++] = (char) codePoint;
            }
        }

        return new String(out, 0, sink);
    }

    private boolean readBool(String at) throws DefinitionException {

        // Byte values above 1 are rejected, so each boolean has exactly one encoding.
        int value = readByte(at);

        if (value > 1) {
            throw new DefinitionException(at + ": " + value + " is not a boolean (0 or 1)");
        }

        return value == 1;
    }

    private int readByte(String at) throws DefinitionException {
        ensureAvailable(1, at);
        // Masking with 0xFF returns 0 to 255 instead of Java's signed byte.
        return data[cursor++] & 0xFF;
    }

    private int readShort(String at) throws DefinitionException {
        ensureAvailable(2, at);
        // Big-endian: bytes 0x01 0x02 give 258.
        int value = (data[cursor] & 0xFF) << 8 | data[cursor + 1] & 0xFF;
        cursor += 2;
        return value;
    }

    private int readInt(String at) throws DefinitionException {
        ensureAvailable(4, at);
        int value = (data[cursor] & 0xFF) << 24 | (data[cursor + 1] & 0xFF) << 16
                | (data[cursor + 2] & 0xFF) << 8 | data[cursor + 3] & 0xFF;
        cursor += 4;
        return value;
    }

    private long readUnsignedInt(String at) throws DefinitionException {
        // Masking the sign-extended int gives 0 to 4294967295, so 0xFFFFFFFF reads as 4294967295,
        // not -1.
        return readInt(at) & 0xFFFFFFFFL;
    }

    private void ensureAvailable(int count, String at) throws DefinitionException {
        // Comparing against limit - cursor, never cursor + count, avoids int overflow.
        if (count > limit - cursor) {
            throw new DefinitionException("definitions.bin is truncated (reading " + at + " at byte " + cursor + ")");
        }
    }
}
