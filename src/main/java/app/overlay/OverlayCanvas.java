package app.overlay;

import graphics.Graphics;

/**
 * A copy of a screen area just after a target was drawn into it, so that the target's outline
 * can be traced over later layers. Pixels of the area's top-left colour count as background; the
 * rest is the target. The copy holds at most capacity pixels.
 */
public final class OverlayCanvas {
	private final int[] pixels;
	private int x, y, width, height;

	public OverlayCanvas(int capacity) {
		pixels = new int[capacity];
	}

	/** Copies the part of the area that lies on the surface; an area over capacity is not taken. */
	public void capture(Graphics src, int x, int y, int width, int height) {
		int left = Math.max(0, x), top = Math.max(0, y);
		int w = Math.min(src.width, x + width) - left, h = Math.min(src.height, y + height) - top;
		if (w <= 0 || h <= 0 || w * h > pixels.length) {
			clear();
			return;
		}
		for (int row = 0; row < h; row++) {
			System.arraycopy(src.pixels, (top + row) * src.width + left, pixels, row * w, w);
		}
		this.x = left;
		this.y = top;
		this.width = w;
		this.height = h;
	}

	public void clear() {
		width = height = 0;
	}

	private boolean isTarget(int col, int row) {
		return col >= 0 && row >= 0 && col < width && row < height && pixels[row * width + col] != pixels[0];
	}

	/** Traces the target's edge in edgeColor over a faint fill of baseColor; false when nothing is captured. */
	public boolean drawOutline(Graphics dst, int edgeColor, int baseColor) {
		if (width == 0) {
			return false;
		}
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				if (isTarget(col, row)) {
					boolean edge = !isTarget(col - 1, row) || !isTarget(col + 1, row) || !isTarget(col, row - 1) || !isTarget(col, row + 1);
					dst.fillRect(x + col, y + row, 1, 1, edge ? edgeColor : baseColor, edge ? 255 : 40);
				}
			}
		}
		return true;
	}

	public boolean drawGlow(Graphics dst, int edgeColor, int baseColor) {
		return drawOutline(dst, edgeColor, baseColor);
	}
}
