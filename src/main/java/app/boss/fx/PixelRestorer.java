/*
 * Detects which pixels of a frame buffer change while something is drawn, so their values can be
 * saved and later written back. Each frame starts with beginFrame, which unmarks the previous
 * frame's pixels and binds the buffer. Then computeRegion snapshots an area before drawing, and
 * recordChanges afterwards appends every differing pixel index once; the pair may repeat per drawn
 * body. saveFrame captures the current values of the recorded pixels and restoreFrame writes them
 * back. buildCellIndex flattens zone rectangles into cells, and getCellIndex caches that result
 * per array.
 */
package app.boss.fx;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PixelRestorer {
	// Higher values win when several zones cover the same cell.
	private static int priority(int kind) {
		if (kind == 8) return 6;
		if (kind == 1) return 5;
		if (kind == 6) return 4;
		if (kind == 0 || kind == 7) return 3;
		return kind >= 3 ? 2 : 1;
	}

	// Splits zone rectangles {kind, y0, x0, y1, x1} into single cells {kind, y, x, y, x, solid}.
	public static int[][] buildCellIndex(int[][] rects) {
		Map<Long, int[]> cells = new LinkedHashMap<>();
		for (int[] r : rects) {
			for (int y = r[1]; y <= r[3]; y++) {
				for (int x = r[2]; x <= r[4]; x++) {
					// y goes in the high half and x in the low half, masked so that negative x
					// cannot collide with other cells.
					long k = ((long) y << 32) | (x & 0xffffffffL);
					int[] c = cells.get(k);
					// Solid is sticky: once a kind 0, 6 or 7 rect covers a cell, a later rect does
					// not clear it.
					boolean solid = r[0] == 0 || r[0] == 6 || r[0] == 7 || c != null && c[5] == 1;
					// On equal priority the earlier kind stays. For example, kind 3 (priority 2)
					// is replaced by kind 1 (priority 5), and a later kind 7 keeps kind 1 but
					// marks the cell solid.
					if (c == null || priority(r[0]) > priority(c[0])) {
						cells.put(k, new int[] { r[0], y, x, y, x, solid ? 1 : 0 });
					} else {
						c[5] = solid ? 1 : 0;
					}
				}
			}
		}
		return cells.values().toArray(new int[cells.size()][]);
	}

	/**
	 * Parallel lists of changed indexes and their saved values, grown together.
	 */
	private int[] changedIndex = new int[4096];
	private int[] savedValues = new int[4096];
	private int[] regionBuffer = new int[0];
	/**
	 * One flag per pixel stops an index from being recorded twice.
	 */
	private boolean[] changedFlags = new boolean[0];
	private int[] pixels;
	private int width, height, changedCount, bodyCalls, restoredCount, frameId = -1;
	private int clipX0, clipY0, clipX1, clipY1;

	private boolean regionReady, active;
	private int[][] lastRects, cachedCellIndex;

	// Copies the pixels around the given area so later changes inside it can be detected.
	public void computeRegion(int px, int py, int scw, int sch, int tileW) {
		regionReady = false;
		if (!active || scw <= 0 || sch <= 0)
			return;
		// For example, px=100, scw=20 and tileW=-16 give margin 36, so the columns run from 64 to
		// 156, clamped to the screen.
		int margin = Math.abs(tileW) + scw;
		clipX0 = Math.max(0, px - margin);
		clipX1 = Math.min(width, px + scw + margin);
		int vm = sch / 2;
		clipY0 = Math.max(0, py - vm);
		clipY1 = Math.min(height, py + sch + vm);
		if (clipX0 >= clipX1 || clipY0 >= clipY1)
			return;
		int size = (clipX1 - clipX0) * (clipY1 - clipY0);
		if (regionBuffer.length < size)
			regionBuffer = new int[size];
		int i = 0;
		for (int y = clipY0; y < clipY1; y++) {
			System.arraycopy(pixels, y * width + clipX0, regionBuffer, i, clipX1 - clipX0);
			i += clipX1 - clipX0;
		}
		regionReady = true;
	}

	public void beginFrame(int frame, int[] array, int w, int h, boolean on) {
		// Only last frame's flags are cleared, and this must happen before changedFlags may be
		// replaced.
		for (int i = 0; i < changedCount; i++)
			changedFlags[changedIndex[i]] = false;
		restoredCount = bodyCalls = changedCount = 0;
		regionReady = false;
		frameId = frame;
		pixels = array;
		width = w;
		height = h;
		// The long product avoids overflow when checking that w*h fits the array.
		active = on && array != null && w > 0 && h > 0 && ((long) w) * h <= array.length;
		if (active && changedFlags.length != array.length)
			changedFlags = new boolean[array.length];
	}

	// Marks every pixel of the copied region that differs from the current frame.
	public void recordChanges() {
		if (!regionReady)
			return;
		// Each snapshot is compared only once.
		regionReady = false;
		bodyCalls++;
		for (int y = clipY0, i = 0; y < clipY1; y++) {
			for (int x = clipX0; x < clipX1; x++, i++) {
				int idx = y * width + x;
				if (regionBuffer[i] == pixels[idx] || changedFlags[idx])
					continue;
				if (changedCount == changedIndex.length) {
					// Capping at the pixel count is enough, because the flags allow at most one
					// entry per pixel.
					int nc = Math.min(pixels.length, changedIndex.length * 2);
					changedIndex = Arrays.copyOf(changedIndex, nc);
					savedValues = Arrays.copyOf(savedValues, nc);
				}
				changedFlags[idx] = true;
				changedIndex[changedCount++] = idx;
			}
		}
	}

	public String statsJson(int exportedFrame) {
		// Counts are reported only for the current, active frame.
		boolean e = exportedFrame == frameId && active;
		return "{\"renderFrame\":" + frameId + ",\"bodyCalls\":" + (e ? bodyCalls : 0) + ",\"actorPixels\":"
				+ (e ? changedCount : 0) + ",\"restoredPixels\":" + (e ? restoredCount : 0) + "}";
	}

	public void restoreFrame() {
		if (!active)
			return;
		for (int i = 0; i < changedCount; i++)
			pixels[changedIndex[i]] = savedValues[i];
		restoredCount = changedCount;
	}

	public void saveFrame() {
		if (!active)
			return;
		for (int i = 0; i < changedCount; i++)
			savedValues[i] = pixels[changedIndex[i]];
	}

	public int[][] getCellIndex(int[][] zonesArray) {
		// The cache is keyed on array identity, so changing the contents of the same array does
		// not rebuild it.
		if (lastRects != zonesArray) {
			lastRects = zonesArray;
			cachedCellIndex = buildCellIndex(zonesArray);
		}
		return cachedCellIndex;
	}

}
