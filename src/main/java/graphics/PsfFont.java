package graphics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A PSF1 or PSF2 console font: fixed-size 1-bit glyphs, rows padded to whole bytes, most
 * significant bit leftmost, optionally followed by a table of the characters each glyph shows.
 */
final class PsfFont {
	final int width, height;
	/** Rows from the top of a glyph cell down to the baseline: the bottom row of 'H' plus one. */
	final int ascent;
	private final byte[] data;
	private final int offset, glyphCount, bytesPerGlyph, rowBytes;
	private final Map<Integer, Integer> glyphOf = new HashMap<Integer, Integer>();

	PsfFont(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		data = out.toByteArray();
		boolean table;
		if (u8(0) == 0x72 && u8(1) == 0xb5 && u8(2) == 0x4a && u8(3) == 0x86) {
			// PSF2: magic, version, headersize, flags, numglyphs, bytesperglyph, height, width
			offset = le32(8);
			table = (le32(12) & 1) != 0;
			glyphCount = le32(16);
			bytesPerGlyph = le32(20);
			height = le32(24);
			width = le32(28);
		} else if (u8(0) == 0x36 && u8(1) == 0x04) {
			// PSF1: magic, mode (1 = 512 glyphs, 2 or 4 = table), charsize; always 8 wide
			offset = 4;
			table = (u8(2) & 6) != 0;
			glyphCount = (u8(2) & 1) != 0 ? 512 : 256;
			bytesPerGlyph = height = u8(3);
			width = 8;
		} else {
			throw new IOException("not a PSF font");
		}
		rowBytes = (width + 7) / 8;
		if (table) readTable(offset + glyphCount * bytesPerGlyph, offset == 4);
		int bottom = height - 1, h = glyph('H');
		while (bottom > 0 && !rowSet(h, bottom)) bottom--;
		ascent = bottom + 1;
	}

	/** Glyph index for a character; '?' when the font does not have it. */
	int glyph(char c) {
		Integer g = glyphOf.isEmpty() ? (c < glyphCount ? Integer.valueOf(c) : null) : glyphOf.get((int) c);
		return g != null ? g : (c == '?' ? 0 : glyph('?'));
	}

	boolean pixel(int glyph, int x, int y) {
		return (data[offset + glyph * bytesPerGlyph + y * rowBytes + x / 8] & (0x80 >> (x & 7))) != 0;
	}

	private boolean rowSet(int glyph, int y) {
		for (int x = 0; x < width; x++) if (pixel(glyph, x, y)) return true;
		return false;
	}

	// Maps single code points to glyphs; multi-character sequences (after 0xFE / 0xFFFE) are skipped.
	private void readTable(int p, boolean psf1) {
		for (int g = 0; g < glyphCount && p < data.length; g++) {
			boolean sequence = false;
			while (p < data.length) {
				int c;
				if (psf1) {
					c = u8(p) | u8(p + 1) << 8;
					p += 2;
					if (c == 0xffff) break;
					if (c == 0xfffe) { sequence = true; continue; }
				} else {
					c = u8(p++);
					if (c == 0xff) break;
					if (c == 0xfe) { sequence = true; continue; }
					int more = c >= 0xf0 ? 3 : c >= 0xe0 ? 2 : c >= 0xc0 ? 1 : 0;
					c &= more == 0 ? 0x7f : 0x3f >> more;
					for (int i = 0; i < more; i++) c = c << 6 | (u8(p++) & 0x3f);
				}
				if (!sequence && !glyphOf.containsKey(c)) glyphOf.put(c, g);
			}
		}
	}

	private int u8(int i) {
		return data[i] & 0xff;
	}

	private int le32(int i) {
		return u8(i) | u8(i + 1) << 8 | u8(i + 2) << 16 | u8(i + 3) << 24;
	}
}
