package app.lighting;

import data.Definitions;
import graphics.Graphics;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import model.ObjectDefinition;
import terrain.Tile;
import util.ArchiveStore;

/**
 * A stand-in for the 3D scene renderer, which is not part of this project. It holds what the
 * lighting, the World look and the overlays read and write: the scene's models (the terrain, the
 * walls and the scenery) with their colours, the entities the lights are
 * computed for, the shade fields and the camera. It draws the scene top-down, tile by tile,
 * through the project's span code; it does no 3D projection. As the world map draws it, world x
 * grows to the west (drawn to the left) and y to the south (drawn down).
 */
public final class Collision {
	/** World units a screen pixel: a tile is 16 pixels. */
	public static final int SCALE = 8;
	static final int TERRAIN = 0;
	static final int WALLS = 1;
	static final int SCENERY = 2;
	/** The terrain and the walls come from the landscape; the scenery and the popped objects follow. */
	static final int LANDSCAPE_MODELS = 2;
	/** Floor overlay colours by overlay id + 1: road, water, wooden floor, stone floor, carpet, ..., lava. */
	private static final int[] OVERLAY_COLOURS = {0, 0x6e6a64, 0x2a56c8, 0x7a5230, 0x8e8e8e, 0x8c1e28, 0x3a3a48,
			0x5a5a5a, 0, 0xc8b48c, 0x404040, 0xff4000};

	/** Past the corners of any view up to 1024 x 1024 pixels, so every tile the view draws projects. */
	public int farClip = 1024 * SCALE;
	public int farClipFlat = 2300;
	public int fogDistance = 2300;
	/** The look's shading (WorldLook.applyShading). */
	int shadeScale = 1;
	int levelScale;
	int shadeOffset;
	int shadeDelta;
	/** What the last render spent on lights, and what it lit. */
	long lightNanos;
	long edgeNanos;
	int litFaces;
	int tintedPixels;

	final HeightField terrain;
	private final int builtRevision;
	final LightRequest[] models = new LightRequest[3];
	/** SceneObjectBuilder's copies, lit like the rest but kept in their own colours. */
	LightRequest popped;
	/** Base models of the object definitions, by model index: what the object pop copies. */
	final LightRequest[] objectModels;
	private int[] colorTable;
	private int cameraX;
	private int cameraZ;
	private Graphics target;
	private int viewHeight;
	/** Scenery of the loaded plane: object id, local tile x and y, rotation (0..7). */
	int sceneryCount;
	int[] sceneryId = new int[0];
	int[] sceneryX = new int[0];
	int[] sceneryY = new int[0];
	int[] sceneryRotation = new int[0];
	/** Walls of the loaded plane: wall id, local tile x and y, direction (0 along x, 1 along y, 2 and 3 diagonals). */
	int wallCount;
	int[] wallId = new int[0];
	int[] wallX = new int[0];
	int[] wallY = new int[0];
	int[] wallDirection = new int[0];
	private final Map<Integer, int[]> textures = new HashMap<>();
	/** The smooth ground's shades on the half-tile lattice (191 x 191), null before it ran. */
	private byte[] smoothShades;
	private LightMapBuilder painted;
	/** The painted ground drew the last frame. */
	boolean paintedDrawn;
	private int frame;

	/** The scene of the terrain, with the scenery that the maps archive places on its plane. */
	public Collision(HeightField terrain, ArchiveStore maps) {
		this.terrain = terrain;
		builtRevision = terrain.revision;
		objectModels = buildObjectModels();
		models[TERRAIN] = buildTerrain();
		models[WALLS] = buildWalls();
		models[SCENERY] = buildScenery(maps);
		popped = merge(new ArrayList<>());
		Lighting.modelKinds = new byte[] {0, 1, 4};
		cameraX = cameraZ = HeightField.SIZE * 64;
	}

	/** RGB to a 15-bit colour index. */
	private static int rgb5(int rgb) {
		return ColorTables.unpackRgb5(rgb);
	}

	private int tileColour(Tile t) {
		int overlay = t.overlay < OVERLAY_COLOURS.length ? OVERLAY_COLOURS[t.overlay] : 0;
		return rgb5(t.overlay != 0 && overlay != 0 ? overlay : ColorTables.colorsPrimary[t.texture]);
	}

	/** The 96 x 96 vertex grid (x-major), two triangles a tile except over voids, lit as flat ground. */
	private LightRequest buildTerrain() {
		int n = HeightField.SIZE;
		LightRequest mesh = new LightRequest(n * n, 95 * 95 * 2, true, true, false, true, true);
		mesh.reset(1);
		int p = terrain.plane;
		for (int i = 0; i < n * n; i++) {
			int x = i / n;
			int z = i % n;
			mesh.addVertex(false, z * 128, x * 128, -terrain.getElevation(x * 128, z * 128));
			int slope = terrain.getElevation(x * 128 - 128, z * 128) - terrain.getElevation(x * 128 + 128, z * 128)
					+ terrain.getElevation(x * 128, z * 128 - 128) - terrain.getElevation(x * 128, z * 128 + 128);
			mesh.vertexShade[i] = (byte) Math.max(-64, Math.min(63, slope / 4));
			mesh.vertexColours[i] = tileColour(terrain.tile(p, Math.min(x, 94), Math.min(z, 94)));
		}
		for (int x = 0; x < n - 1; x++) {
			for (int z = 0; z < n - 1; z++) {
				Tile t = terrain.tile(p, x, z);
				if (t.overlay == HeightField.VOID) {
					continue;
				}
				int v = x * n + z;
				int colour = tileColour(t);
				mesh.addFace(3, new int[] {v, v + n, v + 1}, colour, -1, false);
				mesh.addFace(3, new int[] {v + n, v + n + 1, v + 1}, colour, -1, false);
			}
		}
		return mesh;
	}

	/** A wall quad per wall edge of the loaded plane, height 192. */
	private LightRequest buildWalls() {
		List<int[]> found = new ArrayList<>();
		for (int x = 0; x < HeightField.SIZE; x++) {
			for (int y = 0; y < HeightField.SIZE; y++) {
				Tile t = terrain.tile(terrain.plane, x, y);
				if (t.horizontalWall != 0) {
					found.add(new int[] {t.horizontalWall - 1, x, y, 0});
				}
				if (t.verticalWall != 0) {
					found.add(new int[] {t.verticalWall - 1, x, y, 1});
				}
				if (t.diagonalWall != 0) {
					found.add(new int[] {(t.diagonalWall & 0x7fff) - 1, x, y, (t.diagonalWall & 0x8000) != 0 ? 3 : 2});
				}
			}
		}
		wallCount = found.size();
		wallId = new int[wallCount];
		wallX = new int[wallCount];
		wallY = new int[wallCount];
		wallDirection = new int[wallCount];
		LightRequest mesh = new LightRequest(wallCount * 4, wallCount, false, false, false, false, true);
		for (int i = 0; i < wallCount; i++) {
			int[] w = found.get(i);
			wallId[i] = w[0];
			wallX[i] = w[1];
			wallY[i] = w[2];
			wallDirection[i] = w[3];
			int[] end = wallEnds(w[1], w[2], w[3]);
			int h0 = terrain.getElevation(end[0], end[1]);
			int h1 = terrain.getElevation(end[2], end[3]);
			int a = mesh.addVertex(false, end[1], end[0], -h0);
			int b = mesh.addVertex(false, end[3], end[2], -h1);
			int c = mesh.addVertex(false, end[3], end[2], -h1 - 192);
			int d = mesh.addVertex(false, end[1], end[0], -h0 - 192);
			mesh.addFace(4, new int[] {a, b, c, d}, rgb5(0x9a8a78), -1, false);
		}
		return mesh;
	}

	/** World ends {x0, z0, x1, z1} of a wall on local tile (x, y) running in direction. */
	static int[] wallEnds(int x, int y, int direction) {
		int ex = direction == 1 ? x : x + 1;
		int ey = direction == 0 ? y : y + 1;
		int sx = direction == 2 ? x + 1 : x;
		return new int[] {sx * 128, y * 128, direction == 2 ? x * 128 : ex * 128, ey * 128};
	}

	/** A box per object definition model: its footprint in tiles, 160 high, one colour from its model name. */
	private static LightRequest[] buildObjectModels() {
		List<LightRequest> built = new ArrayList<>();
		for (int id = 0; id < Definitions.getObjectCount(); id++) {
			ObjectDefinition def = Definitions.getObject(id);
			if (def == null || def.modelIndex < 0) {
				continue;
			}
			while (built.size() <= def.modelIndex) {
				built.add(null);
			}
			String name = def.getModelName() == null ? def.getName() : def.getModelName();
			int colour = 0x404040 | (name == null ? 0 : name.hashCode()) & 0xa0a0a0;
			built.set(def.modelIndex, box(def.getWidth() * 128, def.getLength() * 128, 160, rgb5(colour)));
		}
		return built.toArray(new LightRequest[0]);
	}

	/** A box centred on its origin, standing on y = 0: four sides and a top. */
	private static LightRequest box(int width, int length, int height, int colour) {
		LightRequest mesh = new LightRequest(8, 5, false, false, false, false, true);
		int[] v = new int[8];
		for (int i = 0; i < 8; i++) {
			v[i] = mesh.addVertex(false, (i & 2) == 0 ? -length / 2 : length / 2, (i & 1) == 0 ? -width / 2 : width / 2,
					i < 4 ? 0 : -height);
		}
		int[][] faces = {{0, 1, 5, 4}, {1, 3, 7, 5}, {3, 2, 6, 7}, {2, 0, 4, 6}, {4, 5, 7, 6}};
		for (int[] f : faces) {
			mesh.addFace(4, new int[] {v[f[0]], v[f[1]], v[f[2]], v[f[3]]}, colour, -1, false);
		}
		mesh.cost = mesh.vertexCount + mesh.faceCount;
		mesh.light(48, 60, -10, -122, -50, -50);
		return mesh;
	}

	/** The scenery records (u16 object id, u8 local x, u8 local y, u8 rotation) of the loaded plane's sectors. */
	private LightRequest buildScenery(ArchiveStore maps) {
		List<int[]> found = new ArrayList<>();
		List<LightRequest> placed = new ArrayList<>();
		for (int slot = 0; slot < 4; slot++) {
			ByteBuffer data = maps == null ? null
					: maps.getBuffer("h" + terrain.plane + "x" + (terrain.sectorX + slot % 2) + "y" + (terrain.sectorY + slot / 2));
			while (data != null && data.remaining() >= 5) {
				int id = data.getShort() & 0xffff;
				int x = (data.get() & 255) + slot % 2 * 48;
				int y = (data.get() & 255) + slot / 2 * 48;
				int rotation = data.get() & 7;
				ObjectDefinition def = Definitions.getObject(id);
				if (def == null || def.modelIndex < 0 || def.modelIndex >= objectModels.length || objectModels[def.modelIndex] == null) {
					continue;
				}
				found.add(new int[] {id, x, y, rotation});
				boolean turned = rotation != 0 && rotation != 4;
				int width = turned ? def.getLength() : def.getWidth();
				int length = turned ? def.getWidth() : def.getLength();
				LightRequest copy = objectModels[def.modelIndex].copy(false, 0, false, false, true);
				copy.rotate(0, rotation * 32, 0);
				int cx = (x * 2 + width) * 64;
				int cz = (y * 2 + length) * 64;
				copy.translate(cx, -terrain.getElevation(cx, cz), cz);
				placed.add(copy);
			}
		}
		sceneryCount = found.size();
		sceneryId = new int[sceneryCount];
		sceneryX = new int[sceneryCount];
		sceneryY = new int[sceneryCount];
		sceneryRotation = new int[sceneryCount];
		for (int i = 0; i < sceneryCount; i++) {
			sceneryId[i] = found.get(i)[0];
			sceneryX[i] = found.get(i)[1];
			sceneryY[i] = found.get(i)[2];
			sceneryRotation[i] = found.get(i)[3];
		}
		return merge(placed);
	}

	/** One mesh of all the parts, each keeping its faces, colours and shades. */
	private static LightRequest merge(List<LightRequest> parts) {
		int vertices = 0;
		int faces = 0;
		for (LightRequest part : parts) {
			vertices += part.vertexCount;
			faces += part.faceCount;
		}
		LightRequest mesh = new LightRequest(vertices, faces, false, false, false, false, true);
		mesh.faceShades = new int[faces];
		for (LightRequest part : parts) {
			int base = mesh.vertexCount;
			for (int i = 0; i < part.vertexCount; i++) {
				mesh.addVertex(false, part.vertexZ[i], part.vertexX[i], part.vertexY[i]);
			}
			for (int f = 0; f < part.faceCount; f++) {
				int[] v = new int[part.faceVertexCount[f]];
				for (int k = 0; k < v.length; k++) {
					v[k] = part.faceVertices[f][k] + base;
				}
				int g = mesh.addFace(v.length, v, part.faceColours[f], -1, false);
				mesh.faceShades[g] = part.faceShades == null ? 128 : part.faceShades[f];
			}
			mesh.cost += part.cost;
		}
		return mesh;
	}

	/** Replaces the popped objects (SceneObjectBuilder's copies). */
	void setPopped(List<LightRequest> copies) {
		popped = merge(copies);
	}

	/** True when the landscape editor changed the terrain since this scene was built. */
	public boolean isStale() {
		return terrain.revision != builtRevision;
	}

	// ---- What the lighting and the World look read and write ----

	int entityCount() {
		return models.length + 1;
	}

	LightRequest entityAt(int index) {
		return index < models.length ? models[index] : popped;
	}

	int getModelCount() {
		return models.length;
	}

	int[] getModelColors(int model) {
		return models[model].faceColours;
	}

	byte[] getModelIndices(int model) {
		return models[model].colourIndices;
	}

	/** The palette of the colour indices (32768 RGB colours), or null for the stock one. */
	void setColorTable(int[] table) {
		colorTable = table;
	}

	void setModelColors(int model, int[] colours, byte[] indices) {
		models[model].faceColours = colours;
		if (indices != null) {
			models[model].colourIndices = indices;
		}
	}

	/** The RGB that face f of the mesh shows. */
	int faceRgb(LightRequest mesh, int f) {
		int index = mesh.colourIndices != null && f < mesh.colourIndices.length
				? mesh.faceColours[mesh.colourIndices[f] & 255] : mesh.faceColours[f];
		return colorTable != null ? colorTable[index & 32767] : Lighting.colorAt(index & 32767);
	}

	// ---- Camera and projection (top-down) ----

	/** Looks at world point (x, z) of the region; the height, angles and distance do not change a top-down view. */
	public void setCamera(int x, int y, int z, int pitch, int yaw, int roll, int distance) {
		cameraX = x;
		cameraZ = z;
	}

	/**
	 * Where world point (x, y, z) of the region shows: out[0], out[1] the screen point, out[2] (when
	 * there) its distance from the camera. False when it is off the view or past farClip.
	 */
	public boolean project(int x, int y, int z, int[] out) {
		int width = target == null ? 512 : target.width;
		int height = target == null ? 334 : viewHeight;
		out[0] = width / 2 - (x - cameraX) / SCALE;
		out[1] = height / 2 + (z - cameraZ) / SCALE;
		int distance = Math.abs(x - cameraX) + Math.abs(z - cameraZ);
		if (out.length > 2) {
			out[2] = distance;
		}
		return distance <= farClip && out[0] >= 0 && out[1] >= 0 && out[0] < width && out[1] < height;
	}

	public boolean projectToScreen(int x, int y, int z, int[] out) {
		return project(x, y, z, out);
	}

	// ---- Drawing ----

	/** Draws into g's rows 0..viewHeight-1. */
	public void setTarget(Graphics g, int viewHeight) {
		target = g;
		this.viewHeight = viewHeight;
	}

	/** Nothing to do before a frame: the meshes are kept in world position. */
	public void prepare() {
	}

	/** A 128 x 128 texture of the colour, with a little hashed grain unless flat. */
	private int[] texture(int rgb, boolean flat) {
		return textures.computeIfAbsent(flat ? rgb | 0x1000000 : rgb, c -> {
			int[] t = new int[128 * 128];
			for (int i = 0; i < t.length; i++) {
				int grain = flat ? 0 : HashNoise.offset(rgb, (i >> 10) * 16 + (i & 127) / 8, 0) * 3;
				t[i] = shadeRgb(rgb, 256, grain);
			}
			return t;
		});
	}

	/** Path colours by GroundPaths type: dirt, cobblestone, paving, flagstone, moss cobble, mossy flags, granite, sandstone, brick, marble, clay, void stone. */
	private static final int[] PATH_COLOURS = {0x8a6a44, 0x8c8a86, 0xb0aca2, 0x6a7078, 0x6e8060, 0x748a6c, 0x3e3e44,
			0xcdb07a, 0xa44a36, 0xe8e6e0, 0xb07048, 0x5a3a86};

	/** A path type's texture: stones (round or square, GroundPaths' scale) in mortar, or plain earth for an edge type. */
	private int[] pathTexture(int type) {
		GroundPaths.PathType path = GroundPaths.typeAt(type);
		return textures.computeIfAbsent(0x2000000 + type, key -> {
			int[] t = new int[128 * 128];
			int cell = Math.max(8, (int) (32 * path.scale));
			for (int u = 0; u < 128; u++) {
				for (int v = 0; v < 128; v++) {
					int cu = (u + (v / cell % 2) * cell / 2) % cell - cell / 2;
					int cv = v % cell - cell / 2;
					int edge = cell / 2 - 3;
					boolean stone = path.hasEdges || (path.rounded ? cu * cu + cv * cv < edge * edge : Math.abs(cu) < edge && Math.abs(cv) < edge);
					t[v * 128 + u] = shadeRgb(PATH_COLOURS[type], stone ? 256 : 150, HashNoise.offset(type, u / 4 * 64 + v / 4, 1) * 4);
				}
			}
			return t;
		});
	}

	/** rgb scaled by factor / 256, plus add on each channel, clamped. */
	private static int shadeRgb(int rgb, int factor, int add) {
		int r = Math.max(0, Math.min(255, (rgb >> 16 & 255) * factor / 256 + add));
		int g = Math.max(0, Math.min(255, (rgb >> 8 & 255) * factor / 256 + add));
		int b = Math.max(0, Math.min(255, (rgb & 255) * factor / 256 + add));
		return r << 16 | g << 8 | b;
	}

	/** The sky preset around world tile (x, y), or null. */
	static ParticleEffect skyAt(int x, int y) {
		for (ParticleEffect sky : new ParticleEffect[] {ParticleEffect.PRESET_GLOW, ParticleEffect.PRESET_DEFAULT, ParticleEffect.PRESET_WIDE}) {
			if (sky.contains(x, y)) {
				return sky;
			}
		}
		return null;
	}

	/** Object footprints of the scenery, [x][y] 1 where an object stands (the smooth ground's lifts). */
	byte[][] occupancy() {
		byte[][] cells = new byte[HeightField.SIZE][HeightField.SIZE];
		for (int i = 0; i < sceneryCount; i++) {
			cells[sceneryX[i]][sceneryY[i]] = 1;
		}
		return cells;
	}

	/** Takes the smooth ground's shades at its half-tile lattice points, between them the terrain's. */
	void setSmoothShades(LightRequest smoothed) {
		int n = 2 * HeightField.SIZE - 1;
		byte[] lattice = new byte[n * n];
		byte[] corners = models[TERRAIN].vertexShade;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				int a = (i / 2) * HeightField.SIZE + j / 2;
				int b = ((i + 1) / 2) * HeightField.SIZE + (j + 1) / 2;
				lattice[i * n + j] = (byte) ((corners[a] + corners[b]) / 2);
			}
		}
		for (int v = 0; v < smoothed.vertexCount; v++) {
			int x = smoothed.vertexX[v];
			int z = smoothed.vertexZ[v];
			if ((x & 63) == 0 && (z & 63) == 0 && x / 64 < n && z / 64 < n) {
				lattice[x / 64 * n + z / 64] = smoothed.vertexShade[v];
			}
		}
		smoothShades = lattice;
	}

	/** The fade level (ScanlineRenderer.fadeTable index) of a shade, by WorldLook's shade offset. */
	private int fade(int shade) {
		return Math.max(0, Math.min(255, 16 - shade + shadeOffset / 8));
	}

	/** Shade at half-tile lattice point (i, j): the smooth ground's, else the terrain corner's. */
	private int latticeShade(int i, int j) {
		int n = 2 * HeightField.SIZE - 1;
		if (smoothShades != null) {
			return smoothShades[Math.min(i, n - 1) * n + Math.min(j, n - 1)];
		}
		int v = Math.min(i / 2, 95) * HeightField.SIZE + Math.min(j / 2, 95);
		int w = Math.min((i + 1) / 2, 95) * HeightField.SIZE + Math.min((j + 1) / 2, 95);
		return (models[TERRAIN].vertexShade[v] + models[TERRAIN].vertexShade[w]) / 2;
	}

	/** The painted ground's snapshot of the terrain (LightMapBuilder), built when first drawn. */
	private LightMapBuilder paintedMap() {
		if (painted == null) {
			int[] shapes = new int[HeightField.SIZE * HeightField.SIZE];
			int[] colours = new int[shapes.length];
			for (int i = 0; i < shapes.length; i++) {
				Tile t = terrain.tile(terrain.plane, i / HeightField.SIZE, i % HeightField.SIZE);
				shapes[i] = t.overlay;
				colours[i] = t.texture;
			}
			int[] none = new int[shapes.length];
			painted = LightMapBuilder.build(models[TERRAIN], models[TERRAIN].faceCount, new LightRequest[] {models[SCENERY], popped},
					terrain.getRegionX(), terrain.getRegionY(), shapes, colours, none, none, none, 128);
		}
		return painted;
	}

	Graphics getTarget() {
		return target;
	}

	/** Draws the scene around the camera: the sky behind, the ground tile by tile with its lights, walls, scenery, popped objects. */
	public void render(int unused) {
		Graphics g = target;
		if (g == null) {
			return;
		}
		frame++;
		int width = g.width;
		int[] pixels = g.pixels;
		ParticleEffect sky = skyAt(terrain.getRegionX() + cameraX / 128, terrain.getRegionY() + cameraZ / 128);
		if (sky != null) {
			sky.drawBackground(pixels, width, width, viewHeight, frame, frame);
			sky.drawGlow(pixels, width, width, 100, frame * 3);
		} else {
			Arrays.fill(pixels, 0, width * viewHeight, 0x101018);
		}
		int right = cameraX + width / 2 * SCALE;
		int top = cameraZ - viewHeight / 2 * SCALE;
		LightMapBuilder paint = PaintedGround.isWantedInDaylight() ? paintedMap() : null;
		paintedDrawn = paint != null;
		boolean paths = WorldLook.currentLook() == 1 && GroundPaths.isPathAllowed();
		int pathType = 0;
		while (pathType < GroundPaths.typeCount - 1 && !GroundPaths.nameOf(pathType).equals(GroundPaths.currentName())) {
			pathType++;
		}
		LightGrid grid = WorldLights.lightingOn ? WorldLights.getScene() : null;
		long lights = 0;
		tintedPixels = 0;
		int n = HeightField.SIZE;
		LightRequest ground = models[TERRAIN];
		int face = 0;
		for (int tx = 0; tx < n - 1; tx++) {
			for (int tz = 0; tz < n - 1; tz++) {
				Tile tile = terrain.tile(terrain.plane, tx, tz);
				if (tile.overlay == HeightField.VOID) {
					continue;
				}
				int f = face;
				face += 2;
				int sx = (right - tx * 128) / SCALE - 16;
				int sy = (tz * 128 - top) / SCALE;
				if (sx >= width || sy >= viewHeight || sx + 16 <= 0 || sy + 16 <= 0) {
					continue;
				}
				int[] tex;
				if (paths && tile.overlay == 1) {
					tex = pathTexture(pathType);
				} else if (paint != null && paint.lightType[tx * n + tz] == 0) {
					tex = texture(paint.colorIndices[tx * n + tz], true);
				} else {
					tex = texture(faceRgb(ground, f), paint != null);
				}
				int light = grid == null ? 0 : WorldLights.lightColor(tx * 128 + 64, -terrain.getElevation(tx * 128 + 64, tz * 128 + 64), tz * 128 + 64);
				for (int r = 0; r < 16; r++) {
					int y = sy + r;
					if (y < 0 || y >= viewHeight) {
						continue;
					}
					for (int half = 0; half < 2; half++) {
						int x0 = Math.max(0, sx + half * 8);
						int x1 = Math.min(width, sx + half * 8 + 8);
						if (x0 >= x1) {
							continue;
						}
						int i = tx * 2 + 2 - half;
						int j = tz * 2 + r / 8;
						int fl = paint != null ? fade(0) : fade(latticeShade(i, j) + (latticeShade(i, j + 1) - latticeShade(i, j)) * (r % 8) / 8);
						int fr = paint != null ? fl : fade(latticeShade(i - 1, j) + (latticeShade(i - 1, j + 1) - latticeShade(i - 1, j)) * (r % 8) / 8);
						int step = ((fr - fl) << 17) / 2;
						ScanlineRenderer.shadeRow(r * 8, 64, 1, (fl << 17) + step / 4 * (x0 - sx - half * 8), step, tex, y * width + x0,
								half * 64 + (x0 - sx - half * 8) * 8, 0, pixels, 0, x1 - x0);
					}
					if (light != 0) {
						long started = System.nanoTime();
						int x0 = Math.max(0, sx);
						int channel = light & 0xf;
						tintedPixels += grid.blendSpan(pixels, y * width + x0, Math.min(width, sx + 16) - x0, right - x0 * SCALE, -SCALE,
								top + y * SCALE, 0, 256, 0, 0, 0, LightSources.typeGroups[channel], channel, WorldLights.shade(tx, tz),
								-1, 0, 0, 2);
						lights += System.nanoTime() - started;
					}
				}
			}
		}
		lightNanos = lights;
		for (int i = 0; i < width * viewHeight; i++) {
			pixels[i] |= 0xff000000;
		}
		long edges = System.nanoTime();
		for (int i = 0; i < wallCount; i++) {
			int[] end = wallEnds(wallX[i], wallY[i], wallDirection[i]);
			int ax = (right - end[0]) / SCALE, az = (end[1] - top) / SCALE, bx = (right - end[2]) / SCALE, bz = (end[3] - top) / SCALE;
			g.drawLine(ax, az, bx, bz, 0xd8cfc0, 255);
			g.drawLine(ax + 1, az + 1, bx + 1, bz + 1, 0x5a5046, 255);
		}
		edgeNanos = System.nanoTime() - edges;
		drawTops(g, models[SCENERY], right, top, 0);
		if (WorldLook.isTierActive()) {
			drawShadows(g, popped, right, top);
		}
		drawTops(g, popped, right, top, WorldLook.resolveTierOffset() / SCALE);
		litFaces = 0;
		for (int i = 0; ground.faceLights != null && i < ground.faceLights.length; i++) {
			litFaces += ground.faceLights[i] != null ? 1 : 0;
		}
	}

	/** The popped objects' shadows on the ground: inner, per-tile offset and outer span from WorldLook. */
	private void drawShadows(Graphics g, LightRequest mesh, int right, int top) {
		int offset = WorldLook.resolveSpanB() / 2;
		for (int f = 0; f < mesh.faceCount; f++) {
			int[] v = mesh.faceVertices[f];
			if (mesh.faceVertexCount[f] == 4 && mesh.vertexY[v[0]] == mesh.vertexY[v[2]]) {
				int x = (right - mesh.vertexX[v[0]]) / SCALE + offset;
				int z = (mesh.vertexZ[v[0]] - top) / SCALE + offset;
				int w = (mesh.vertexX[v[0]] - mesh.vertexX[v[2]]) / SCALE;
				int h = (mesh.vertexZ[v[2]] - mesh.vertexZ[v[0]]) / SCALE;
				int outer = WorldLook.resolveSpanC() / 6;
				g.fillRectAlpha(Math.min(x, x + w) - outer, Math.min(z, z + h) - outer, Math.abs(w) + 2 * outer, Math.abs(h) + 2 * outer, 0, WorldLook.resolveSpanC());
				g.fillRectAlpha(Math.min(x, x + w), Math.min(z, z + h), Math.abs(w), Math.abs(h), 0, WorldLook.resolveSpanA() * 2);
			}
		}
	}

	/** The upward faces of a mesh, filled in their colours and shades, lifted by lift pixels. */
	void drawTops(Graphics g, LightRequest mesh, int right, int top, int lift) {
		for (int f = 0; f < mesh.faceCount; f++) {
			int[] v = mesh.faceVertices[f];
			if (mesh.faceVertexCount[f] != 4 || mesh.vertexY[v[0]] != mesh.vertexY[v[2]] || mesh.vertexY[v[1]] != mesh.vertexY[v[3]]) {
				continue;
			}
			int rgb = faceRgb(mesh, f);
			int shade = mesh.faceShades == null ? 128 : Math.max(64, mesh.faceShades[f] + 32);
			int colour = Math.min(255, (rgb >> 16 & 255) * shade / 128) << 16 | Math.min(255, (rgb >> 8 & 255) * shade / 128) << 8
					| Math.min(255, (rgb & 255) * shade / 128);
			g.fillQuad((right - mesh.vertexX[v[0]]) / SCALE, (mesh.vertexZ[v[0]] - top) / SCALE - lift,
					(right - mesh.vertexX[v[1]]) / SCALE, (mesh.vertexZ[v[1]] - top) / SCALE - lift,
					(right - mesh.vertexX[v[2]]) / SCALE, (mesh.vertexZ[v[2]] - top) / SCALE - lift,
					(right - mesh.vertexX[v[3]]) / SCALE, (mesh.vertexZ[v[3]] - top) / SCALE - lift, colour, 255);
		}
	}

	// ---- The scenery and the walls as the overlays read them: local tiles, by index ----

	public int getObjectCount() { return sceneryCount; }
	public int getObjectId(int i) { return sceneryId[i]; }
	public int getObjectX(int i) { return sceneryX[i]; }
	public int getObjectY(int i) { return sceneryY[i]; }
	public int getObjectDirection(int i) { return sceneryRotation[i]; }
	public int getWallObjectCount() { return wallCount; }
	public int getWallObjectId(int i) { return wallId[i]; }
	public int getWallObjectX(int i) { return wallX[i]; }
	public int getWallObjectY(int i) { return wallY[i]; }
}
