/*
 * Finds named entries in an archive byte array. The array starts with a two-byte big-endian entry
 * count, followed by 10-byte records of a 4-byte name hash, a 3-byte unpacked length and a 3-byte
 * stored length. The entry data follows back to back in record order. Names match by a
 * case-insensitive hash alone. getEntryInto copies or bzip2-decodes the matched data, and
 * lookupOffset only returns where it starts.
 */
package app.bzip2;

import java.util.Arrays;

public abstract class EntryIndex {
    private static final char[] SYMBOLS = "~`!@#$%^&*()_-+={}[]|'\";:?><,./".toCharArray();
    private static int[] BIT_MASKS = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911, 1073741823, Integer.MAX_VALUE, -1};

    static {
        // The sort runs once at class load and leaves SYMBOLS in ascending char order.
        Arrays.sort(SYMBOLS);
    }

    /**
     * The result is always sz chars long: ASCII letters and digits are kept, any other char
     * becomes '_', and short input is padded with spaces. For example, padName("a-b", 5) gives
     * "a_b  ".
     */
    public static String padName(String ref, int sz) {
        String data = "";

        for (int i = 0; i < sz; ++i) {
            if (i >= ref.length()) {
                data += " ";
            } else {
                char c = ref.charAt(i);
                if (c >= 'a' && c <= 'z') {
                    data += "" + c;
                } else if (c >= 'A' && c <= 'Z') {
                    data += "" + c;
                } else if (c >= '0' && c <= '9') {
                    data += "" + c;
                } else {
                    data += "_";
                }
            }
        }

        return data;
    }

    public static int lookupOffset(String name, byte[] archive) {
        int numLunks = readUShort(archive, 0);

        String upperName = name.toUpperCase();
        int stringHash = 0;
        for (int i = 0; i < upperName.length(); ++i) {
            // The hash wraps on int overflow. For example, "AB" gives (65-32)*61 + 66-32 = 2047.
            stringHash = stringHash * 61 + upperName.charAt(i) - 32;
        }

        // Data begins after the header, so 3 entries put the first entry at offset 32.
        int lunkStart = 2 + numLunks * 10;

        for (int i = 0; i < numLunks; ++i) {
            int offset = 2 + i * 10;
            int jagstrHash = ((archive[offset + 0] & 255) << 24) + ((archive[offset + 1] & 255) << 16) + ((archive[offset + 2] & 255) << 8) + ((archive[offset + 3] & 255) << 0);
            int lunkLength = ((archive[offset + 7] & 255) << 16) + ((archive[offset + 8] & 255) << 8) + ((archive[offset + 9] & 255) << 0);
            if (jagstrHash == stringHash) {
                return lunkStart;
            }

            lunkStart += lunkLength;
        }

        // A result of 0 means no match, since entry data always starts at offset 2 or later.
        return 0;
    }

    public static int readUShort(byte[] buf, int offs) {
        return ((buf[offs] & 255) << 8) + (buf[offs + 1] & 255);
    }

    public static byte[] getEntry(String entryName, int sz, byte[] archive) {
        return getEntryInto(entryName, sz, archive, null);
    }

    public static byte[] getEntryInto(String entryName, int sz, byte[] archive, byte[] dst) {
        int numLunks = (archive[0] & 255) * 256 + (archive[1] & 255);

        String upperName = entryName.toUpperCase();
        int stringHash = 0;
        for (int i = 0; i < upperName.length(); ++i) {
            stringHash = stringHash * 61 + upperName.charAt(i) - 32;
        }

        int lunkStart = 2 + numLunks * 10;

        for (int i = 0; i < numLunks; ++i) {
            int offset = 2 + i * 10;
            int jagstrHash = ((archive[offset + 0] & 255) << 24) + ((archive[offset + 1] & 255) << 16) + ((archive[offset + 2] & 255) << 8) + ((archive[offset + 3] & 255) << 0);
            int realLen = ((archive[offset + 4] & 255) << 16) + ((archive[offset + 5] & 255) << 8) + ((archive[offset + 6] & 255) << 0);
            int lunkLength = ((archive[offset + 7] & 255) << 16) + ((archive[offset + 8] & 255) << 8) + ((archive[offset + 9] & 255) << 0);
            if (jagstrHash == stringHash) {
                if (dst == null) {
                    // A new array leaves sz spare bytes after the entry data, while a supplied dst
                    // is used as given.
                    dst = new byte[sz + realLen];
                }

                // Differing lengths mean the entry is stored bzip2-compressed and is decoded into
                // the start of dst; equal lengths mean a raw copy.
                if (realLen != lunkLength) {
                    Bzip2Decoder.decompress(dst, realLen, archive, lunkLength, lunkStart);
                    return dst;
                } else {
                    for (int idx = 0; idx < realLen; ++idx) {
                        dst[idx] = archive[lunkStart + idx];
                    }

                    return dst;
                }
            }

            lunkStart += lunkLength;
        }

        // No record's hash matched the name.
        return null;
    }
}
