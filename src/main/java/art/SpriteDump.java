/*
 * Renders a sprite table and the animation definitions as line-based ASCII text. dumpSpriteTable
 * writes a header with counts, then one line per animation from Definitions, then one line per
 * non-null sprite with its size, shift values and a hash pair of its pixels, then "end". hexEncode
 * is separate: it passes bytes through ByteCodec and spells the result as hex.
 */
package art;

import animation.Animation;
import app.codec.ByteCodec;
import data.Definitions;
import graphics.Sprite;

public abstract class SpriteDump {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static void appendHex(StringBuilder out, int value) {
        // Always emits eight digits, high nibble first, so 255 becomes 000000ff; the unsigned
        // shift keeps negative values from filling with sign bits.
        for (int shift = 28; shift >= 0; shift -= 4)
            out.append(HEX_DIGITS[(value >>> shift) & 0x0f]);
    }

    // Appends an FNV-1a hash and a 31-based polynomial hash of the values, both as hex.
    private static void appendIntArrayHash(StringBuilder out, int[] values) {
        // A null and an empty pixel array both skip the loop and dump identically as 811c9dc5
        // followed by 00000000.
        int hash = 0x811c9dc5;
        int sum = 0;

        if (values != null) {
            for (int value : values) {
                hash ^= value;
                hash *= 0x01000193;
                // Overflow wraps silently; for {1, 2} the sum is 1 * 31 + 2 = 33.
                sum = sum * 31 + value;
            }
        }

        appendHex(out, hash);
        appendHex(out, sum);
    }

    // Quotes the value, escaping quotes and backslashes and replacing non-printable ASCII with '?'.
    private static void appendQuoted(StringBuilder out, String value) {
        out.append('"');

        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);

                if (c == '\\' || c == '"') {
                    out.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    out.append('?');
                } else {
                    out.append(c);
                }
            }
        }

        out.append('"');
    }

    public static byte[] dumpSpriteTable(Sprite[] sprites) {
        // The sprites array must be non-null; the capacity is only an estimate and the builder
        // grows past it.
        StringBuilder out = new StringBuilder(256 + sprites.length * 72 + Definitions.animationCount() * 32);
        int count = 0;

        // Non-null sprites are counted first because the header line holding the count comes
        // before the sprite lines.
        for (Sprite sprite : sprites) {
            if (sprite != null)
                count++;
        }

        out.append("voidscape-sprite-table-dump");
        out.append(" format=").append(1);
        out.append('\n');
        out.append("table capacity=").append(sprites.length);
        out.append(" sprites=").append(count);
        out.append(" animations=").append(Definitions.animationCount());
        out.append('\n');

        for (int animationNumber = 0; animationNumber < Definitions.animationCount(); animationNumber++) {
            // A null animation for an index below animationCount would throw NullPointerException
            // at getName.
            Animation animation = Definitions.getAnimation(animationNumber);
            out.append("animation ").append(animationNumber);
            out.append(" name=");
            appendQuoted(out, animation.getName());
            out.append(" number=").append(animation.getNumber());
            out.append('\n');
        }

        // Lines use the array index, so null slots show up as gaps in the numbering.
        for (int spriteNumber = 0; spriteNumber < sprites.length; spriteNumber++) {
            Sprite sprite = sprites[spriteNumber];
            if (sprite == null)
                continue;

            out.append("sprite ").append(spriteNumber);
            out.append(" w=").append(sprite.getWidth());
            out.append(" h=").append(sprite.getHeight());
            out.append(" shift=").append(sprite.requiresShift());
            out.append(" xs=").append(sprite.getXShift());
            out.append(" ys=").append(sprite.getYShift());
            out.append(" s1=").append(sprite.getFullWidth());
            out.append(" s2=").append(sprite.getFullHeight());
            out.append(" pixels=");
            appendIntArrayHash(out, sprite.getPixels());
            out.append('\n');
        }

        out.append("end\n");

        int length = out.length();
        byte[] dump = new byte[length];

        // Non-ASCII characters become '?'.
        for (int i = 0; i < length; i++) {
            char c = out.charAt(i);
            // Quoted names are already reduced to printable ASCII, so this cast normally maps each
            // character one-to-one.
            dump[i] = (byte) (c < 0x80 ? c : '?');
        }

        return dump;
    }

    // Encodes the data with ByteCodec and returns the result as lowercase hex.
    public static String hexEncode(byte[] data) {
        // The parameter is replaced, so the hex spells the encoded bytes, not the input.
        data = ByteCodec.encode(data);

        StringBuilder out = new StringBuilder(data.length * 2);
        for (int b : data) {
            // A byte widens with its sign, so 0xF0 arrives as -16; the mask still yields f, then
            // 0, giving f0.
            out.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            out.append(HEX_DIGITS[b & 0x0f]);
        }

        return out.toString();
    }
}
