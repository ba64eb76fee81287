package app.overlay;

/** Tile geometry of the editor's brush strokes. */
final class StrokeMath {

	private StrokeMath() {
	}

	/** The brush sizes run 1, 3, 5, 7, then back to 1. */
	static int nextBrushSize(int size) {
		return size >= 7 || size < 1 ? 1 : size + 2;
	}

	/** The tiles from (x0, y0) to (x1, y1) inclusive, one per step along the longer axis. */
	static int[][] line(int x0, int y0, int x1, int y1) {
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
		int[][] tiles = new int[steps + 1][];
		for (int i = 0; i <= steps; i++) {
			tiles[i] = steps == 0 ? new int[] {x0, y0}
				: new int[] {x0 + Math.round((float) (x1 - x0) * i / steps), y0 + Math.round((float) (y1 - y0) * i / steps)};
		}
		return tiles;
	}

	/** The size x size tiles centred on (cx, cy), row by row. */
	static int[][] footprint(int cx, int cy, int size) {
		int half = size / 2;
		int[][] tiles = new int[size * size][];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = new int[] {cx - half + i % size, cy - half + i / size};
		}
		return tiles;
	}
}
