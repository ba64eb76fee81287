package app.lighting;

/**
 * A model of the scene stand-in (Collision): vertices in world units (y grows downwards), faces
 * as vertex index lists with a colour each (a 15-bit RGB index), and what the lighting keeps on
 * it. The terrain, the walls and the scenery are all meshes of this kind.
 */
final class LightRequest {
	int vertexCount;
	int faceCount;
	int[] vertexX;
	int[] vertexY;
	int[] vertexZ;
	/** Shade per vertex, signed; the smooth ground writes it. */
	byte[] vertexShade;
	int[] vertexColours;
	int[] faceVertexCount;
	int[][] faceVertices;
	int[] faceColours;
	/** Per face an index into faceColours, or null when face f takes faceColours[f]. */
	byte[] colourIndices;
	/** Grid cell labels of the terrain's faces (-1 unlabelled). */
	int[] faceLabels;
	int[] faceValues;
	int[] faceTags;
	/** What covers the faces' two sides: a texture id, or -1 - colour for a coloured side (LightGrid.isEnabledId). */
	int[] frontIds;
	int[] backIds;
	int[][] faceSourceVertices;
	/** Per face 0..255 from light(), 0 before it is lit. */
	int[] faceShades;

	/** Light bytes per face from LightGrid.computeLight, null for an unlit face. */
	byte[][] faceLights;
	/** 1 flat ground (face light), 2 soft, 3 not lit, otherwise hard. */
	byte mode;
	/** Cells covered, packed by LightGrid.packColor. */
	int cellBounds;
	/** The frame serial its lights were computed at. */
	int serial;
	boolean removed;
	byte[] litFaces;

	/** What the model costs the object pop's budget. */
	int cost;
	boolean worldObject;
	boolean popped;

	/** Room for the given vertices and faces; each flag allocates the optional arrays named. */
	LightRequest(int vertexCap, int faceCap, boolean shades, boolean labels, boolean values, boolean colours,
			boolean faceColoured) {
		vertexX = new int[vertexCap];
		vertexY = new int[vertexCap];
		vertexZ = new int[vertexCap];
		vertexShade = shades ? new byte[vertexCap] : null;
		vertexColours = colours ? new int[vertexCap] : null;
		faceVertexCount = new int[faceCap];
		faceVertices = new int[faceCap][];
		faceColours = faceColoured ? new int[faceCap] : null;
		faceLabels = labels ? new int[faceCap] : null;
		faceValues = values ? new int[faceCap] : null;
		faceTags = new int[faceCap];
		frontIds = new int[faceCap];
		backIds = new int[faceCap];
	}

	boolean hasCapacity(int vertices, int faces) {
		return vertices <= vertexX.length && faces <= faceVertexCount.length;
	}

	/** Empties the mesh, which keeps its arrays, and gives it the light mode. */
	void reset(int lightMode) {
		vertexCount = 0;
		faceCount = 0;
		mode = (byte) lightMode;
		faceLights = null;
		faceSourceVertices = null;
	}

	/** Adds a vertex at (x, y, z), or with shared finds one already there; the index, -1 when full. */
	int addVertex(boolean shared, int z, int x, int y) {
		if (shared) {
			for (int i = 0; i < vertexCount; i++) {
				if (vertexX[i] == x && vertexY[i] == y && vertexZ[i] == z) {
					return i;
				}
			}
		}
		if (vertexCount == vertexX.length) {
			return -1;
		}
		vertexX[vertexCount] = x;
		vertexY[vertexCount] = y;
		vertexZ[vertexCount] = z;
		return vertexCount++;
	}

	/** Adds a face of count vertices; copy takes a copy of the index list. The index, -1 when full. */
	int addFace(int count, int[] vertices, int colour, int label, boolean copy) {
		if (faceCount == faceVertexCount.length) {
			return -1;
		}
		int f = faceCount++;
		faceVertexCount[f] = count;
		faceVertices[f] = copy ? vertices.clone() : vertices;
		if (faceColours != null) {
			faceColours[f] = colour;
		}
		frontIds[f] = backIds[f] = -1 - colour;
		if (faceLabels != null) {
			faceLabels[f] = label;
		}
		return f;
	}

	int[] getVertexX() {
		return vertexX;
	}

	int[] getVertexY() {
		return vertexY;
	}

	int[] getVertexZ() {
		return vertexZ;
	}

	int[] vertexHeights() {
		return vertexY;
	}

	int[] getVertexHeights() {
		return vertexHeights();
	}

	/** Vertices are kept in world position, so there is nothing to bring up to date. */
	void prepare() {
	}

	/**
	 * A copy to place in the scene: its own vertex positions, the faces and colours shared. The
	 * flags and the number are the renderer's sharing options, which this stand-in does not need.
	 */
	LightRequest copy(boolean shareShades, int unused, boolean shareLabels, boolean shareValues, boolean ownVertices) {
		LightRequest c = new LightRequest(0, 0, false, false, false, false, false);
		c.vertexCount = vertexCount;
		c.faceCount = faceCount;
		c.vertexX = vertexX.clone();
		c.vertexY = vertexY.clone();
		c.vertexZ = vertexZ.clone();
		c.faceVertexCount = faceVertexCount;
		c.faceVertices = faceVertices;
		c.faceColours = faceColours;
		c.colourIndices = colourIndices;
		c.faceTags = faceTags;
		c.frontIds = frontIds;
		c.backIds = backIds;
		c.mode = mode;
		c.cost = cost;
		return c;
	}

	void translate(int x, int y, int z) {
		for (int i = 0; i < vertexCount; i++) {
			vertexX[i] += x;
			vertexY[i] += y;
			vertexZ[i] += z;
		}
	}

	/** Turns the model about its origin by yaw (256 a full turn) around the vertical axis. */
	void rotate(int pitch, int yaw, int roll) {
		double a = (yaw & 255) * Math.PI * 2 / 256;
		double cos = Math.cos(a);
		double sin = Math.sin(a);
		for (int i = 0; i < vertexCount; i++) {
			int x = vertexX[i];
			int z = vertexZ[i];
			vertexX[i] = (int) Math.round(x * cos + z * sin);
			vertexZ[i] = (int) Math.round(z * cos - x * sin);
		}
	}

	/**
	 * Shades each face from the light direction (x, y, z): ambient plus contrast times how much the
	 * face turns towards the light, or plus back for a face turned away; 0..255.
	 */
	void light(int ambient, int contrast, int x, int y, int z, int back) {
		faceShades = new int[faceCount];
		double length = Math.sqrt(x * x + y * y + z * z);
		for (int f = 0; f < faceCount; f++) {
			int[] v = faceVertices[f];
			if (faceVertexCount[f] < 3) {
				faceShades[f] = ambient;
				continue;
			}
			long ax = vertexX[v[1]] - vertexX[v[0]], ay = vertexY[v[1]] - vertexY[v[0]], az = vertexZ[v[1]] - vertexZ[v[0]];
			long bx = vertexX[v[2]] - vertexX[v[0]], by = vertexY[v[2]] - vertexY[v[0]], bz = vertexZ[v[2]] - vertexZ[v[0]];
			double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
			double n = Math.sqrt(nx * nx + ny * ny + nz * nz) * length;
			double facing = n == 0 ? 0 : (nx * x + ny * y + nz * z) / n;
			int shade = facing > 0 ? ambient + (int) (contrast * facing) : ambient + back;
			faceShades[f] = Math.max(0, Math.min(255, shade));
		}
	}
}
