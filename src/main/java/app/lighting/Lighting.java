package app.lighting;

/** The scene's colour model: 15-bit RGB colour indices, their palettes and darkening, and the scene's model kinds. */
final class Lighting {
	/** The 15-bit colours that glow by themselves (ColorTables.colorsSecondary): faces of these colours take no light. */
	static final int[] litObjectIds = new int[ColorTables.colorsSecondary.length];
	/** Per scene model its layer (WorldLook's layer names: 0 terrain, 1 landscape wall, ...), as the scene set it. */
	static byte[] modelKinds = new byte[0];

	static {
		for (int i = 0; i < litObjectIds.length; i++) {
			litObjectIds[i] = ColorTables.unpackRgb5(ColorTables.colorsSecondary[i]);
		}
	}

	private Lighting() {
	}

	/** The RGB of a 15-bit colour index (5 bits each of red, green, blue). */
	static int colorAt(int index) {
		return (index >> 10 & 31) * 255 / 31 << 16 | (index >> 5 & 31) * 255 / 31 << 8 | (index & 31) * 255 / 31;
	}

	/** The dusk palette: every colour index graded darker and bluer. */
	static int[] basePalette() {
		int[] palette = new int[32768];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = dusk(colorAt(i));
		}
		return palette;
	}

	static int dusk(int rgb) {
		return (rgb >> 16 & 255) * 55 / 100 << 16 | (rgb >> 8 & 255) * 60 / 100 << 8 | Math.min(255, (rgb & 255) * 75 / 100 + 24);
	}

	/** How far WorldLook darkens a model at dusk: landscape models 2, the rest 1. */
	static int levelFor(int model, int landscapeCount) {
		return model < landscapeCount ? 2 : 1;
	}

	/** The colours, each channel cut by level eighths. */
	static int[] darken(int[] colours, int level) {
		int[] out = new int[colours.length];
		for (int i = 0; i < colours.length; i++) {
			int c = colours[i];
			out[i] = (c >> 10 & 31) * (8 - level) / 8 << 10 | (c >> 5 & 31) * (8 - level) / 8 << 5 | (c & 31) * (8 - level) / 8;
		}
		return out;
	}
}
