package orsc;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry for a tile radius indicator: the outline segments
 * ({@code {x1, y1, x2, y2}}) of a square (shape 1) or circle (shape 2) of
 * tiles around the origin, with the last result cached per instance.
 */
public final class RadiusMask {
	/**
	 * One shared empty result. Returned arrays are the cached ones, so a caller's edits show up in
	 * later calls.
	 */
	private static final int[][] EMPTY = new int[0][];

	/** Last computed mask, reused while radius and shape are unchanged. */
	private int cachedRadius = -1;
	private int cachedShape = -1;
	private int[][] cachedMask = EMPTY;

	/**
	 * Emits unit-length horizontal segments across -maxX..maxX+1, skipping the span
	 * -holeX..holeX+1 that the neighbouring row already covers. With maxX 3 and holeX 1, segments
	 * start at x=-3, -2, 2 and 3. A holeX of -1 draws the full row.
	 */
	private static void addRow(List<int[]> rows, int dy, int maxX, int holeX) {
		if (holeX < 0) {
			for (int x = -maxX; x <= maxX; x++) {
				rows.add(new int[]{x, dy, x + 1, dy});
			}
			return;
		}

		for (int x = -maxX; x < -holeX; x++) {
			rows.add(new int[]{x, dy, x + 1, dy});
		}
		for (int x = holeX + 1; x <= maxX; x++) {
			rows.add(new int[]{x, dy, x + 1, dy});
		}
	}

	/**
	 * Reads {@code local}, else {@code bundledDefault}, as "true"/"false"
	 * (trimmed, case-insensitive); true if neither parses.
	 */
	public static boolean parseFlag(String local, String bundledDefault) {
		Boolean parsed = parseBoolean(local);
		if (parsed == null) {
			parsed = parseBoolean(bundledDefault);
		}
		// Anything other than true or false in both inputs yields true.
		return parsed == null || parsed;
	}

	private static Boolean parseBoolean(String value) {
		if (value == null) {
			return null;
		}
		return "true".equalsIgnoreCase(value.trim()) ? Boolean.TRUE : "false".equalsIgnoreCase(value.trim()) ? Boolean.FALSE : null;
	}

	/** Returns {@code local} if non-negative, else {@code hardcodedDefault}. */
	public static int orDefault(int local, int hardcodedDefault) {
		return local >= 0 ? local : hardcodedDefault;
	}

	/**
	 * 1 for the pairs (49, 1) and (50, 7); otherwise 0 unless {@code alpha} is 2,
	 * then 1 for sizes 34-36 when {@code renderCallerSpan} is set, else 2.
	 */
	public static int classify(int size, int alpha, boolean renderCallerSpan) {
		if (size == 49 && alpha == 1 || size == 50 && alpha == 7) {
			return 1;
		}

		if (alpha != 2) {
			return 0;
		}

		if (renderCallerSpan && size >= 34 && size <= 36) {
			return 1;
		}

		return 2;
	}

	/** Picks {@code floorShape} for the pair (50, 7), else {@code circleShape}. */
	public static int select(int size, int alpha, int circleShape, int floorShape) {
		return size == 50 && alpha == 7 ? floorShape : circleShape;
	}

	public static String shapeName(int shape) {
		return shape == 1 ? "square" : shape == 2 ? "floor-euclidean" : "none";
	}

	/**
	 * Returns the outline segments for the radius and shape; empty for a radius
	 * outside 0-64 or an unknown shape. Cached until radius or shape changes.
	 */
	public int[][] getCircleMask(int radius, int shape) {
		if (radius == cachedRadius && shape == cachedShape) {
			return cachedMask;
		}

		// The cache keys are updated even for invalid input, so a repeated bad call returns EMPTY
		// from the cache.
		cachedRadius = radius;
		cachedShape = shape;
		if (radius < 0 || radius > 64 || shape != 1 && shape != 2) {
			cachedMask = EMPTY;
			return cachedMask;
		}

		final int plus = radius + 1;
		final int holeRadius = radius;
		// The -1 sentinels before the first row and after the last row make the top and bottom
		// edges draw in full.
		int[] rowEdge = new int[holeRadius * 2 + 3];
		rowEdge[0] = -1;
		rowEdge[rowEdge.length - 1] = -1;

		for (int dy = -radius; dy <= radius; dy++) {
			// For the circle, edge = floor(sqrt((r+1)^2 - dy^2 - 1)). With r 3, dy 0 gives 3 and
			// dy 3 gives floor(sqrt 6) = 2.
			rowEdge[dy + radius + 1] = shape == 1 ? radius : (int)Math.sqrt((double)((long)plus * (long)plus) - (double)((long)dy * (long)dy) - 1.0);
		}

		List<int[]> rows = new ArrayList<int[]>();
		for (int dy = -radius; dy <= radius; dy++) {
			int edge = rowEdge[dy + radius + 1];
			int belowHole = rowEdge[dy + radius];
			int aboveHole = rowEdge[dy + radius + 2];
			// Left and right sides, at -edge and at edge+1, since tile x spans x..x+1.
			rows.add(new int[] {-edge, dy, -edge, dy + 1});
			rows.add(new int[] {edge + 1, dy, edge + 1, dy + 1});
			addRow(rows, dy, edge, belowHole);
			addRow(rows, dy + 1, edge, aboveHole);
		}

		cachedMask = (int[][])new int[rows.size()][];
		return cachedMask = rows.toArray(cachedMask);
	}
}
