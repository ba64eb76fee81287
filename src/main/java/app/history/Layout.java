package app.history;

/**
 * Placement arithmetic for overlay panels: centring in the screen and keeping a margin from its
 * edges. The other names are the same placements as the callers name them.
 */
public abstract class Layout {
	/** Left edge that centres size within total, e.g. (800 - 470) / 2 = 165. */
	public static int centerX(int total, int size) {
		return (total - size) / 2;
	}

	/** Centred like centerX, but never closer than margin to the top. */
	public static int centerY(int total, int size, int margin) {
		return Math.max(margin, centerX(total, size));
	}

	/**
	 * Centred, pushed up to leave bottom free below it and then down to leave top above it;
	 * the top margin wins when both cannot be kept.
	 */
	public static int offsetWithMargins(int total, int size, int top, int bottom) {
		return Math.max(top, Math.min(total - size - bottom, centerX(total, size)));
	}

	/** Right-aligned, 8 px from the right edge. */
	public static int alignRight(int total, int size) {
		return total - size - 8;
	}

	/** Top edge below a bar or inset that ends at top, and at least margin from the screen top. */
	public static int topOffset(int margin, int top) {
		return Math.max(margin, top);
	}

	public static int centerOffset(int total, int size) { return centerX(total, size); }
	public static int centeredLeft(int total, int size) { return centerX(total, size); }
	public static int overlayLeft(int total, int size) { return centerX(total, size); }
	public static int panelX(int total, int size) { return centerX(total, size); }
	public static int alignHudX(int total, int size) { return centerX(total, size); }
	public static int alignBarX(int total, int size) { return centerX(total, size); }
	public static int centeredTop(int total, int size, int margin) { return centerY(total, size, margin); }
	public static int offsetWithMargin(int total, int size, int margin) { return centerY(total, size, margin); }
	public static int topY(int margin, int top) { return topOffset(margin, top); }
	public static int panelY(int margin, int top) { return topOffset(margin, top); }
	public static int alignHudY(int margin, int top) { return topOffset(margin, top); }
	public static int resolveTop(int margin, int top) { return topOffset(margin, top); }
	public static int anchorBottom(int margin, int top) { return topOffset(margin, top); }
	public static int bottomY(int margin, int top) { return topOffset(margin, top); }
}
