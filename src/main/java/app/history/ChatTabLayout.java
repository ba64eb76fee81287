package app.history;

/**
 * Filter-bar tab geometry. The bar lays its tabs out by slicing the usable
 * width into equal segments, and the set of tab keys depends on whether the
 * "log" tab is shown. This class performs no graphics calls.
 *
 * Tab order: all, chat, quest, global, private, log, report.
 */
public abstract class ChatTabLayout {

	public static final String[] fullKeys = {"all", "chat", "quest", "global", "private", "log", "report"};

	public static final String[] reducedKeys = {"all", "chat", "quest", "global", "private", "report"};

	/**
	 * Equal segment of the bar: tab `index` of `count` spans [x0, x1).
	 * Returns {x0, x1} — x1 of one tab is x0 of the next, tiling the span.
	 */
	public static int[] segmentBounds(int index, int count, int barWidth) {
		// Integer division spreads the remainder across segments: barWidth 100, count 3 gives
		// bounds 0, 33, 66, 100 and widths 33, 33, 34. A count of 0 throws ArithmeticException.
		int x0 = index * barWidth / count;
		int x1 = (index + 1) * barWidth / count;
		return new int[] {x0, x1};
	}

	/**
	 * One {x, y, w, h} slot per tab across a bar of `barWidth` at row `y`/
	 * height `h`, each an equal segment.
	 */
	public static int[][] buildRects(int tabs, int barWidth, int y, int h) {
		// A tab count of zero or less yields an empty array without calling segmentBounds.
		int[][] rects = new int[Math.max(0, tabs)][];
		for (int i = 0; i < tabs; i++) {
			int[] bounds = segmentBounds(i, tabs, barWidth);
			rects[i] = new int[] { bounds[0], y, bounds[1] - bounds[0], h };
		}
		return rects;
	}

	/**
	 * Which key set the bar shows: the full set, or the reduced one that drops
	 * "log".
	 */
	public static String[] keysFor(boolean accountLogsEnabled) {
		return accountLogsEnabled ? fullKeys : reducedKeys;
	}

	/**
	 * The filter-bar geometry — ordered tab keys plus the {x,y,w,h} rect of
	 * each — as a compact JSON object:
	 *
	 *   {"keys":["all",...],"rects":[[x,y,w,h],...]}
	 *
	 * Returns "null" when either input is null. If keys and rects differ in
	 * length, the shorter governs so the object stays well-formed.
	 */
	public static String toJson(String[] keys, int[][] rects) {
		if (keys == null || rects == null) {
			return "null";
		}
		int n = Math.min(keys.length, rects.length);
		StringBuilder sb = new StringBuilder(64 + n * 40);
		sb.append("{\"keys\":[");
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('"').append(keys[i]).append('"');
		}
		sb.append("],\"rects\":[");
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Each rect must hold at least four values.
			int[] r = rects[i];
			sb.append('[')
			.append(r[0]).append(',')
			.append(r[1]).append(',')
			.append(r[2]).append(',')
			.append(r[3]).append(']');
		}
		sb.append("]}");
		return sb.toString();
	}
}
