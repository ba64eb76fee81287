package app.lighting;

import java.util.HashMap;
import java.util.Map;

/** A picture as at most 256 colours (15-bit colour indices) and one index into them a pixel. */
final class Palette {
	final int[] colors;
	final byte[] indices;

	private Palette(int[] colors, byte[] indices) {
		this.colors = colors;
		this.indices = indices;
	}

	/** Quantizes the first count pixels (RGB) to 15-bit colours, dropping low bits until 256 colours are enough. */
	static Palette quantize(int[] pixels, int count) {
		for (int drop = 0; ; drop++) {
			int mask = (0x1f >> drop << drop) * 0x421;
			Map<Integer, Integer> seen = new HashMap<>();
			byte[] indices = new byte[count];
			for (int i = 0; i < count && seen.size() <= 256; i++) {
				int colour = ColorTables.unpackRgb5(pixels[i]) & mask;
				Integer index = seen.get(colour);
				if (index == null) {
					index = seen.size();
					seen.put(colour, index);
				}
				indices[i] = (byte) (int) index;
			}
			if (seen.size() <= 256) {
				int[] colors = new int[seen.size()];
				seen.forEach((colour, index) -> colors[index] = colour);
				return new Palette(colors, indices);
			}
		}
	}
}
