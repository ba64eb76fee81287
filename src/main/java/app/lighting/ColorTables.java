package app.lighting;

/** The landscape's colour tables. */
final class ColorTables {
	/** Ground colours by a tile's texture byte: grass greens, then earth browns, sand and grey rock. */
	static final int[] colorsPrimary = new int[256];
	/** Colours that keep their own brightness in the dusk palette: fire, lava and light. */
	static final int[] colorsSecondary = {0xff8000, 0xff4000, 0xffc040, 0xffff80, 0xff2000};

	static {
		int[][] stops = {{0x3c7a28, 0x6ea83e}, {0x5a3c1e, 0x9c7446}, {0xb4a06e, 0xe6d29c}, {0x505050, 0xa0a0a0}};
		for (int i = 0; i < 256; i++) {
			int[] s = stops[i / 64];
			int t = i % 64;
			int rgb = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int a = s[0] >> shift & 255;
				rgb |= a + ((s[1] >> shift & 255) - a) * t / 63 << shift;
			}
			colorsPrimary[i] = rgb;
		}
	}

	private ColorTables() {
	}

	/** The 15-bit colour index of an RGB colour. */
	static int unpackRgb5(int rgb) {
		return (rgb >> 19 & 31) << 10 | (rgb >> 11 & 31) << 5 | rgb >> 3 & 31;
	}

	/** A colour index darkened by level for the dusk set, or kept as it is. */
	static int remapColor(int colour, int level, boolean dusk) {
		return dusk ? Lighting.darken(new int[] {colour}, level)[0] : colour;
	}

	/** The RGB of a colour index in the dusk palette or the stock one. */
	static int getColor(int colour, boolean dusk) {
		int rgb = Lighting.colorAt(colour & 32767);
		return dusk ? Lighting.dusk(rgb) : rgb;
	}
}
