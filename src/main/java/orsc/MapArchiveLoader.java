/*
 * Reads a zip of sprite files plus a manifest, checks each sprite against a reference sprite
 * array, and installs whole groups whose sprites pass. load unpacks entries under size and pixel
 * limits and parses the manifest into group and hash maps. It excludes any group with a sprite
 * failing matchesReference or missing a required anchor id, then installs the rest at their ids.
 * applyLookups first gives each installed group colour lookup tables. These remap grey and
 * red-tinted levels toward the band shares seen in the reference sprites. Any failure returns
 * false with sprites left null.
 */
package orsc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import graphics.Graphics;
import graphics.Sprite;

public final class MapArchiveLoader {
	/**
	 * Bounds on memory: archive bytes, one decompressed entry, decoded pixels summed over all
	 * sprites, and each sprite side.
	 */
	private static final int MAX_ZIP_BYTES = 8000000;
	private static final int MAX_ENTRY_BYTES = 1200000;
	private static final int MAX_ZIP_PIXELS = 24000000;
	private static final int MAX_ZIP_DIMENSION = 1024;

	// An imported sprite must be an exact 2x upscale of a reference sprite whose pixel hash matches the manifest.
	static boolean matchesReference(int id, Sprite upscaled,
			Sprite[] reference, Integer nativeLength) {
		// Rejects ids outside the reference array, at or above 7053, from 1998 to 3299, or with no
		// manifest hash.
		if (id < 0 || id >= reference.length || id >= 7053
			|| (id >= 1998 && id < 3300) || nativeLength == null) {
			return false;
		}
		Sprite original = reference[id];
		if (original == null || original.getPixels() == null || upscaled.getPixels() == null) {
			return false;
		}
		// The reference pixels' Arrays.hashCode must equal the third manifest column for this id.
		if (Arrays.hashCode(original.getPixels()) != nativeLength.intValue()) {
			return false;
		}
		int w = original.getWidth();
		int h = original.getHeight();
		if (w <= 0 || h <= 0 || upscaled.getWidth() != w * 2 || upscaled.getHeight() != h * 2) {
			return false;
		}
		// Offsets may reach twice the larger upscaled side; a 40x20 upscale allows up to 80 either
		// way.
		int span = Math.max(upscaled.getWidth(), upscaled.getHeight()) * 2;
		return Math.abs(upscaled.getOffsetX()) <= span
			&& Math.abs(upscaled.getOffsetY()) <= span;
	}

	/**
	 * Band values from Graphics.xBand and Graphics.yBand; buildLookup also uses them as output
	 * levels.
	 */
	private static final int[] xBands = {92, 138, 255};
	private static final int[] yBands = {118, 176, 255};

	/**
	 * Null until a load succeeds; then indexed by sprite id, as long as the reference array, with
	 * null where nothing was installed.
	 */
	private Sprite[] sprites;
	/**
	 * spriteCount counts installed sprites, loadedCount installed groups, byteCount four bytes per
	 * installed pixel; excludedIds holds excluded groups in ascending order.
	 */
	private int spriteCount;
	private int loadedCount;
	private int byteCount;
	private int excludedCount;
	private int[] excludedIds = new int[0];

	private static int bandIndex(int[] b, int v) {
		// Any value equal to neither of the first two bands maps to index 2.
		if (v == b[0]) {
			return 0;
		}
		return v == b[1] ? 1 : 2;
	}

	// Tallies grey levels into x and red-tinted levels (full red, equal green and blue) into y.
	private static void countColors(Sprite s, int[] x, int[] y) {
		if (s == null) {
			return;
		}
		for (int c : s.getPixels()) {
			int r = c >> 16 & 255;
			int g = c >> 8 & 255;
			int b = c & 255;
			// Black is never counted as grey, and pure white counts as grey because that test runs
			// first.
			if (r != 0 && r == g && g == b) {
				x[r]++;
			} else if (r == 255 && g == b) {
				y[g]++;
			}
		}
	}

	static int[] anchorIndicesFor(int animationCount) {
			// Bit 4 selects offsets 0 to 20 and ignores the other bits. Otherwise the result is 0
			// to 14, plus 15 to 17 for bit 1 and 18 to 26 for bit 2. Example: 3 gives 0 to 26.
			if ((animationCount & 4) != 0) {
				return rangeOf(0, 21);
			}
			int[] ids = rangeOf(0, 15);
			if ((animationCount & 1) != 0) {
				ids = copyAppend(ids, rangeOf(15, 18));
			}
		if ((animationCount & 2) != 0) {
			ids = copyAppend(ids, rangeOf(18, 27));
		}
		return ids;
	}

	private static int[] copyAppend(int[] first, int[] second) {
		int[] out = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, out, first.length, second.length);
		return out;
	}

	private static int interpolate(double t, double[] x, int[] y) {
		// Piecewise linear over three knots, clamped to y[0] and y[2] outside them. Example: knots
		// 0.1, 0.5, 0.9 with y 92, 138, 255 at t 0.3 gives round(92 + 46 * 0.5) = 115.
		if (t <= x[0]) {
			return y[0];
		}
		for (int i = 0; i < 2; i++) {
			if (t <= x[i + 1]) {
				return (int) Math.round(y[i] + (y[i + 1] - y[i]) * (t - x[i]) / (x[i + 1] - x[i]));
			}
		}
		return y[2];
	}

	private static int parseIndex(String name) {
		// Only one to six ASCII digits parse, so paths or extensions give -1 and int cannot
		// overflow. Leading zeros are allowed, making "007" equal 7.
		if (name == null || name.isEmpty() || name.length() > 6) {
			return -1;
		}
		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) < '0' || name.charAt(i) > '9') {
				return -1;
			}
		}
		return Integer.parseInt(name);
	}

	private static int[] rangeOf(int s, int e) {
		// Half-open range from s up to but not including e.
		int[] r = new int[e - s];
		for (int i = 0; i < r.length; i++) {
			r[i] = s + i;
		}
		return r;
	}

	// Maps each imported level onto the band values by its cumulative position relative to the reference band shares.
	static int[] buildLookup(int[] samples, int[] refBands, int[] y) {
		// Sums in long so large tallies cannot overflow.
		long refTotal = (long) refBands[0] + (long) refBands[1] + (long) refBands[2];
		long imported = 0;
		for (int i : samples) {
			imported += i;
		}
		// Either side being empty gives null, which applyLookups hands to the sprites as the
		// table.
		if (imported == 0 || refTotal == 0) {
			return null;
		}
		// lower and upper are cumulative reference shares after bands 0 and 1, and the knots are
		// the midpoints of the three shares. Example: bands 20, 30, 50 give knots 0.1, 0.35, 0.75.
		double lower = refBands[0] / (double) refTotal;
		double upper = (refBands[0] + refBands[1]) / (double) refTotal;
		double[] inY = {lower / 2.0, (lower + upper) / 2.0, (upper + 1.0) / 2.0};
		int[] out = new int[256];
		long below = 0;
		for (int v = 0; v < 256; v++) {
			// Each level is placed at the midpoint of its own share of imported samples, so an
			// unused level sits on the boundary between its neighbours.
			double mid = (below + samples[v] / 2.0) / imported;
			out[v] = interpolate(mid, inY, y);
			below += samples[v];
		}
		return out;
	}

	static void applyLookups(Map<Integer, Sprite> accepted, Map<Integer, Integer> groups,
			Set<Integer> installedGroups, Set<Integer> lumaGroups, Sprite[] reference) {
		// Visits only installed groups, so accepted sprites of excluded groups get no tables. Each
		// group's tables come from tallies over its members and their reference sprites, and all
		// members share them.
		for (final int group : installedGroups) {
			int[] x = new int[256];
			int[] rx = new int[256];
			int[] y = new int[256];
			int[] ry = new int[256];
			List<Sprite> members = new ArrayList<Sprite>();
			for (Map.Entry<Integer, Sprite> e : accepted.entrySet()) {
				// Unboxes the group; load checked that every accepted id has a manifest row, so
				// this is never null.
				if (groups.get(e.getKey()) == group) {
					members.add(e.getValue());
					countColors(e.getValue(), x, y);
					if (e.getKey() < reference.length) {
						countColors(reference[e.getKey()], rx, ry);
					}
				}
			}
			int[] ex = new int[3];
			int[] ey = new int[3];
			// Levels from 1 up are assigned the band Graphics gives them; level 0 is left out of
			// both totals.
			for (int v = 1; v < 256; v++) {
				ex[bandIndex(xBands, Graphics.xBand(v))] += rx[v];
				ey[bandIndex(yBands, Graphics.yBand(v))] += ry[v];
			}
			// Luma tables go only to groups in lumaGroups; others, or all when lumaGroups is null,
			// get null.
			int[] xl = lumaGroups != null && lumaGroups.contains(group) ? buildLookup(x, ex, xBands) : null;
			int[] yl = buildLookup(y, ey, yBands);
			for (Sprite s : members) {
				s.setLumaLookup(xl);
				s.setChromaLookup(yl);
			}
		}
	}

	public boolean load(byte[] zip, Sprite[] reference, Map<Integer, Integer> installed,
			Set<Integer> lumaGroups) {
		// Clears results first so a failed load leaves nothing from an earlier success.
		sprites = null;
		excludedCount = 0;
		byteCount = 0;
		loadedCount = 0;
		spriteCount = 0;
		excludedIds = new int[0];
		if (zip == null || zip.length == 0 || zip.length > MAX_ZIP_BYTES || reference == null) {
			return false;
		}
		final Map<Integer, Sprite> accepted = new HashMap<Integer, Sprite>();
		String manifestText = null;
		int totalPixels = 0;
		// try-with-resources closes the stream on every early return; IO and runtime errors,
		// including from Sprite.unpack, become false.
		try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry entry;
			byte[] bytes = new byte[8192];
			while ((entry = input.getNextEntry()) != null) {
				// A directory entry rejects the whole archive.
				if (entry.isDirectory()) {
					return false;
				}
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				int read;
				while ((read = input.read(bytes)) != -1) {
					output.write(bytes, 0, read);
					// Checked after each chunk, so an oversized entry stops within 8192 bytes of
					// the cap rather than being fully decompressed.
					if (output.size() > MAX_ENTRY_BYTES) {
						return false;
					}
				}
				String name = entry.getName();
				if ("manifest.txt".equals(name)) {
					// A second manifest.txt fails the load.
					if (manifestText != null) {
						return false;
					}
					manifestText = new String(output.toByteArray(), StandardCharsets.UTF_8);
					continue;
				}
				int id = parseIndex(name);
				// Duplicate ids fail, including "7" and "007".
				if (id < 0 || accepted.containsKey(id)) {
					return false;
				}
				byte[] sprite = output.toByteArray();
				// A sprite file is a 25-byte header then four bytes per pixel, with width and
				// height as big-endian ints at offsets 0 and 4. The length must match exactly:
				// 10x20 needs 825 bytes.
				if (sprite.length < 25) {
					return false;
				}
				java.nio.ByteBuffer probe = java.nio.ByteBuffer.wrap(sprite);
				int width = probe.getInt(0);
				int height = probe.getInt(4);
				if (width <= 0 || height <= 0 || width > MAX_ZIP_DIMENSION
					|| height > MAX_ZIP_DIMENSION || sprite.length != 25 + width * height * 4) {
					return false;
				}
				Sprite decoded = Sprite.unpack(java.nio.ByteBuffer.wrap(sprite));
				// Summed over the archive, bounding total decoded size.
				totalPixels += decoded.getPixels().length;
				if (totalPixels > MAX_ZIP_PIXELS) {
					return false;
				}
				accepted.put(id, decoded);
			}
		} catch (IOException | RuntimeException e) {
			return false;
		}
		if (manifestText == null) {
			return false;
		}
		String[] lines = manifestText.split("\n");
		// After the version line, rows are sprite id, group and reference hash; blank lines are
		// skipped.
		if (lines.length == 0 || !"voidscape-remaster 1".equals(lines[0].trim())) {
			return false;
		}
		Map<Integer, Integer> groups = new HashMap<Integer, Integer>();
		Map<Integer, Integer> anchors = new HashMap<Integer, Integer>();
			for (int line = 1; line < lines.length; line++) {
				String rowText = lines[line].trim();
				if (rowText.isEmpty()) {
					continue;
				}
				// Doubled spaces produce empty fields, so such rows fail the three-field check.
				String[] row = rowText.split(" ");
				if (row.length != 3) {
					return false;
				}
				try {
					int spriteId = Integer.parseInt(row[0]);
					int group = Integer.parseInt(row[1]);
					// A repeated sprite id fails the load.
					if (groups.put(spriteId, group) != null) {
						return false;
					}
					anchors.put(spriteId, Integer.parseInt(row[2]));
				} catch (NumberFormatException e) {
					return false;
				}
			}
		// Every sprite needs a manifest row and every row needs a sprite.
		if (!groups.keySet().equals(accepted.keySet())) {
			return false;
		}
		final Set<Integer> excluded = new HashSet<Integer>();
		// One failing sprite excludes its whole group.
		for (Map.Entry<Integer, Sprite> e : accepted.entrySet()) {
			if (!matchesReference(e.getKey(), e.getValue(), reference, anchors.get(e.getKey()))) {
				excluded.add(groups.get(e.getKey()));
			}
		}
			// Groups found in installed must list every anchor id, formed by adding each offset to
			// the group number, under that same group. Example: group 100 with value 1 needs ids
			// 100 to 117 in group 100. Groups absent from installed skip this.
			for (int group : new HashSet<Integer>(groups.values())) {
				Integer animations = installed == null ? null : installed.get(Integer.valueOf(group));
				if (animations == null) {
					continue;
				}
				for (int id : anchorIndicesFor(animations.intValue())) {
					Integer actual = groups.get(Integer.valueOf(id + group));
					if (actual == null || actual.intValue() != group) {
						excluded.add(Integer.valueOf(group));
						break;
					}
				}
			}
			Sprite[] installedSprites = new Sprite[reference.length];
			final Set<Integer> installedGroups = new HashSet<Integer>();
		int count = 0;
		int totalBytes = 0;
			for (Map.Entry<Integer, Sprite> e : accepted.entrySet()) {
				Integer group = groups.get(e.getKey());
				if (excluded.contains(group)) {
					continue;
				}
			// Every installed id passed matchesReference, which required id < reference.length, so
			// the index fits.
			installedSprites[e.getKey().intValue()] = e.getValue();
			installedGroups.add(group);
			count++;
			totalBytes += e.getValue().getPixels().length * 4;
		}
		excludedCount = excluded.size();
		excludedIds = new int[excluded.size()];
		int o = 0;
		for (int i : excluded) {
			excludedIds[o++] = i;
		}
		Arrays.sort(excludedIds);
		// With nothing installed the load fails, though excludedIds still records the exclusions.
		if (count == 0) {
			return false;
		}
		// Tables are set before the sprites become visible through sprites.
		applyLookups(accepted, groups, installedGroups, lumaGroups, reference);
		sprites = installedSprites;
		spriteCount = count;
		loadedCount = installedGroups.size();
		byteCount = totalBytes;
		return true;
	}

	public boolean isLoaded() {
		// False again as soon as a later load starts, until that load succeeds.
		return sprites != null;
	}

	public Sprite[] getSprites() {
		return sprites;
	}

}
