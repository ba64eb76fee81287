/*
 * Builds a per-tile lighting map from a terrain model and marks which faces of object models are
 * lit. build accepts only terrain laid out as a regular 96 by 96 vertex grid. It copies the
 * heights, records which diagonal each triangle lies on, and classifies each tile's color and
 * shape. Then, for each object request, it maps faces tagged 12345678 to the tile under their
 * centroid and sets litFaces from that tile's type. The result is an immutable holder with a
 * running id, or null when the input does not fit.
 */
package app.lighting;

public final class LightMapBuilder
{

	/**
	 * Counter behind each new map's id; the first map gets 1.
	 */
	private static int created;

	public final int id;

	public final int layer;

	public final int originX;

	public final int originY;

	public final int[] tileValues;

	public final byte[] lightFlags;

	public final byte[] lightClass;

	public final byte[] lightType;

	public final int[] colorIndices;

	public final byte[] overlay;

	public final int tileWidth;

	public final int gridSize;

	public final byte[] extra;

	public final int cellSize;

	public final int litCount;

	public final int buildMicros;

	LightMapBuilder(int id, int layer, int originX, int originY, int[] tileValues, byte[] lightFlags, byte[] lightClass,
	                byte[] lightType, int[] colorIndices, byte[] overlay, int tileWidth, int gridSize,
	                byte[] extra, int cellSize, int litCount, int buildMicros)
	{
		this.id = id;
		this.layer = layer;
		this.originX = originX;
		this.originY = originY;
		this.tileValues = tileValues;
		this.lightFlags = lightFlags;
		this.lightClass = lightClass;
		this.lightType = lightType;
		this.colorIndices = colorIndices;
		this.overlay = overlay;
		this.tileWidth = tileWidth;
		this.gridSize = gridSize;
		this.extra = extra;
		this.cellSize = cellSize;
		this.litCount = litCount;
		this.buildMicros = buildMicros;
	}

	static LightMapBuilder build(LightRequest terrain, int mapWidth, LightRequest[] objects, int originX, int originY, int[] tileShapes, int[] tileColors, int[] tileFlags, int[] tileIds, int[] tileMeta, int tileWidth)
	{
		long startNanos = System.nanoTime();
		// 128 × 72 = 9,216 = 96 × 96, so the terrain has at least one full grid of vertices.
		if (terrain != null && objects != null && terrain.vertexCount >= 128 * 72)
		{
			int[] tileValues = new int[9216];
			int[] heights = terrain.getVertexHeights();
		// the terrain must be a regular 96x96 grid with 128 units between vertices
		for (int i = 0, R = 0; i < 9216; ++i, ++R)
			{
				// Vertex i must sit at x = (i/96)×128 and z = (i%96)×128, so vertex 97 must be at
				// (128, 128); any mismatch rejects the whole terrain.
				if (terrain.vertexX[i] != R / 96 * 128 || terrain.vertexZ[i] != R % 96 * 128) return null;
				tileValues[i] = heights[i];
			}
			byte[] lightFlags = new byte[9216];
			for (int i = 0; i < mapWidth && i < terrain.faceCount; ++i)
			{
				if (terrain.faceVertexCount[i] != 3) continue;
				int[] fi = terrain.faceVertices[i];
				int terR = 96, terL = 96;
			for (int k = 0; k < 3; ++k)
				{
					int v = fi[k];
					if (v < 0 || v >= 9216) { terR = -1; break; }
					terR = Math.min(terR, v / 96);
					terL = Math.min(terL, v % 96);
				}
				if (terR < 0) continue;
				int terMask = 0;
			// Each corner of the cell's 2x2 quad maps to one bit, the row offset plus twice the
			// column offset, so corners (0,0), (1,0), (0,1), (1,1) are bits 0 to 3.
			for (int k = 0; k < 3; ++k) terMask |= 1 << fi[k] / 96 - terR + (fi[k] % 96 - terL) * 2;
				// Turn is the missing corner: corners 1, 2, 3 give mask 14 and Turn 0, so flag 1;
				// corners 0, 1, 3 give mask 11 and Turn 2, so flag 2.
				int Turn = Integer.numberOfTrailingZeros(~terMask & 15);
				lightFlags[terR * 96 + terL] = (byte) (Turn == 0 || Turn == 3 ? 1 : 2);
			}
			byte[] lightClass = new byte[9216];
			byte[] lightType = new byte[9216];
			int[] colorIndices = new int[9216];
		for (int i = 0; i < 9216; ++i)
			{
				colorIndices[i] = ColorTables.colorsPrimary[tileColors[i] & 255];
				lightClass[i] = (byte) classify(colorIndices[i]);
				lightType[i] = (byte) categorize(tileShapes[i], tileIds[i], tileMeta[i]);
			}
			int litCount = 0;
		for (LightRequest request : objects)
			{
				if (request == null) continue;
				byte[] flagObj = new byte[Math.max(0, request.faceCount)];
int obj = 0; for (; obj < request.faceCount; ++obj)
				{
					if (request.faceTags[obj] != 12345678) continue;
					int vc = request.faceVertexCount[obj];
					if (vc < 3) continue;
					int[] vi = request.faceVertices[obj];
					long gx = 0;
					long gy = 0;
				for (int v = 0; v < vc; ++v) { gx += request.vertexX[vi[v]]; gy += request.vertexZ[vi[v]]; }
					// Shifting the mean position right by 7 divides it by 128 into a tile index,
					// so a mean x of 1,000 lands on tile 7.
					int tx = (int) (gx / vc) >> 7;
					int ty = (int) (gy / vc) >> 7;
					// Row and column 95 are skipped along with off-grid positions.
					if (tx < 0 || ty < 0 || tx >= 95 || ty >= 95) continue;
					int k = tx * 96 + ty;
					int objVal = request.faceValues[obj];
					int lty = lightType[k];
					// A negative face value equal to the tile's flag lights the face unless the
					// tile type is 4; otherwise type-1 tiles need the value to equal tileWidth and
					// type-2 tiles need value 1.
					if (objVal == tileFlags[k] && objVal < 0 && objVal != 12345678 ? lty != 4 : lty == 1 ? objVal == tileWidth : lty == 2 && objVal == 1)
					{
						flagObj[obj] = 1;
++litCount;
					}
				}
				// Every non-null request gets a new array with one byte per face, even when none
				// are lit.
				request.litFaces = flagObj;
			}
			int buildMicros = (int) Math.min(Integer.MAX_VALUE, Math.max(0, (System.nanoTime() - startNanos) / 1000));
			return new LightMapBuilder(++created, 0, originX, originY, tileValues, lightFlags, lightClass, lightType, colorIndices, new byte[9216], 128, 96, null, 64, litCount, buildMicros);
		}
		else
		{
			return null;
		}
	}

	public static int classify(int rgb)
	{
		int r = rgb >> 16 & 255;
		int Gid = rgb >> 8 & 255;
		int b = rgb & 255;
		int mx = Math.max(r, Math.max(Gid, b));
		int mn = Math.min(r, Math.min(Gid, b));
		double saturation = mx == 0 ? 0 : (double) (mx - mn) / mx;
		double gN = linearize(Gid);
		double bN = linearize(b);
		// Bright blue-leaning colors return 3 first, with green floored at 0.02 to keep the ratio
		// finite. Example: 0x20C020 has a blue ratio near 0.02, saturation 0.83 and hue 120, so it
		// returns 1.
		if (bN / Math.max(gN, 0.020) >= 0.400 && mx >= 128) return 3;
		if (saturation < 0.500) return 4;
		double hue = hue(r, Gid, b, mx, mn);
		if (hue >= 60 + 7 && hue < 180) return 1;
		return 2;
	}

	private static double hue(int r, int Gid, int b, int mx, int mn)
	{
		double hue;
		int d = mx - mn;
		// Standard HSV hue; d is never zero here because a gray color has saturation 0 and
		// classify returns 4 first.
		if (mx == r) hue = ((Gid - b) / (double) d) % 6;
		else if (mx == Gid) hue = ((b - r) / (double) d) + 2;
		else hue = ((r - Gid) / (double) d) + 4;
		hue *= 60;
		if (hue < 0) hue += 360;
		return hue;
	}

	private static double linearize(int c)
	{
		// Gamma-2.2 curve taking a 0..255 channel to a linear 0..1 value.
		return Math.pow(c / 255.000, 2.2);
	}

	/**
	 * Called with tile shape, id and meta: shape 12 with kind 4 gives 3, any other kind-4 shape
	 * above 1 gives 2, otherwise width 1 gives 2 and 12345678 gives 4.
	 */
	static int categorize(int shape, int width, int kind)
	{
		if (shape <= 0) return 0;
		if (shape == 1) return 1;
		if (kind == 4)
		{
			if (shape == 10 + 2) return 3;
			return 2;
		}
		if (width == 1) return 2;
		if (width == 12345678) return 4;
		return 3;
	}
}
