package app.lighting;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import orsc.TerrainSource;
import terrain.Sector;
import terrain.Tile;
import util.ArchiveStore;

/**
 * A stand-in for the terrain of the 3D scene renderer, which is not part of this project: the
 * landscape of the loaded 96 by 96 tile region on each of the four planes, read from the sectors
 * of the landscape archive, with the heights, tile codes and wall bits that the lighting, the
 * overlays and the landscape editor read and write. Local coordinates are tiles from the region's
 * origin; world units are 128 a tile.
 */
public final class HeightField implements TerrainSource.HeightField {
	public static final int SIZE = 96;
	public static final int PLANES = 4;
	/** World y rows per plane. */
	public static final int PLANE_ROWS = 944;
	/** Region coordinates are world x + 2304 and world y - plane * 944 + 1776 (MapZones). */
	static final int OFFSET_X = 2304;
	static final int OFFSET_Y = 1776;
	/** The floor overlay of a tile with no ground. */
	public static final int VOID = 8;

	/** The plane the region was loaded for. */
	public final int plane;
	/** Region coordinates of local tile (0, 0): sectors sectorX and sectorY and the next ones. */
	final int sectorX;
	final int sectorY;
	private final Sector[][] source = new Sector[PLANES][4];
	private final Sector[][] live = new Sector[PLANES][4];
	private final boolean[] loaded = new boolean[PLANES];
	/**
	 * Wall bits of the plane's tiles, [x][y]: 1 a wall on the low-y edge, 2 on the low-x edge, 4 on
	 * the high-y edge, 8 on the high-x edge, 0x10 and 0x20 a diagonal across the tile.
	 */
	public int[][] tiles = new int[SIZE][SIZE];
	/** Corner heights of the plane in world units, [x][y]. */
	private int[][] heights = new int[SIZE][SIZE];
	/** Counts the edits, so a scene built from this field can tell it is stale. */
	int revision;

	/** The sector of region coordinate c in the 2x2 block that keeps c central (as GroundLayers picks it). */
	static int sectorOf(int regionCoordinate) {
		return (regionCoordinate + 24) / Sector.SIZE - 1;
	}

	/** World tile x of local tile 0 of the region loaded around world tile x. */
	public static int originX(int worldX) {
		return sectorOf(worldX + OFFSET_X) * Sector.SIZE - OFFSET_X;
	}

	/** World tile y of local tile 0 of the region loaded around world tile y (on its plane). */
	public static int originY(int worldY) {
		int p = Math.max(0, Math.min(PLANES - 1, worldY / PLANE_ROWS));
		return sectorOf(worldY - p * PLANE_ROWS + OFFSET_Y) * Sector.SIZE - OFFSET_Y + p * PLANE_ROWS;
	}

	/** The landscape around world tile (worldX, worldY); planes with no sector in the archive stay empty. */
	public HeightField(ArchiveStore land, int worldX, int worldY) throws IOException {
		plane = Math.max(0, Math.min(PLANES - 1, worldY / PLANE_ROWS));
		sectorX = sectorOf(worldX + OFFSET_X);
		sectorY = sectorOf(worldY - plane * PLANE_ROWS + OFFSET_Y);
		for (int p = 0; p < PLANES; p++) {
			for (int slot = 0; slot < 4; slot++) {
				ByteBuffer data = land.load("h" + p + "x" + (sectorX + slot % 2) + "y" + (sectorY + slot / 2));
				loaded[p] |= data != null;
				source[p][slot] = data == null ? new Sector() : Sector.decode(data.duplicate());
				live[p][slot] = data == null ? new Sector() : Sector.decode(data);
			}
		}
		refresh();
	}

	/** World tile x of local tile 0. */
	public int getRegionX() {
		return sectorX * Sector.SIZE - OFFSET_X;
	}

	/** World tile y of local tile 0, on the loaded plane. */
	public int getRegionY() {
		return sectorY * Sector.SIZE - OFFSET_Y + plane * PLANE_ROWS;
	}

	public boolean isLoaded(int p) {
		return p >= 0 && p < PLANES && loaded[p];
	}

	/** The live tile at local (x, y) of plane p; x and y within 0..95. */
	Tile tile(int p, int x, int y) {
		return live[p][x / Sector.SIZE + y / Sector.SIZE * 2].tileAt(x % Sector.SIZE, y % Sector.SIZE);
	}

	private static boolean inside(int x, int y) {
		return x >= 0 && y >= 0 && x < SIZE && y < SIZE;
	}

	/** Recomputes the loaded plane's heights and wall bits from its live tiles. */
	private void refresh() {
		int[][] walls = new int[SIZE][SIZE];
		int[][] field = new int[SIZE][SIZE];
		for (int x = 0; x < SIZE; x++) {
			for (int y = 0; y < SIZE; y++) {
				Tile t = tile(plane, x, y);
				field[x][y] = t.elevation * 3;
				if (t.horizontalWall != 0) {
					walls[x][y] |= 1;
					if (y > 0) {
						walls[x][y - 1] |= 4;
					}
				}
				if (t.verticalWall != 0) {
					walls[x][y] |= 2;
					if (x > 0) {
						walls[x - 1][y] |= 8;
					}
				}
				if (t.diagonalWall != 0) {
					walls[x][y] |= (t.diagonalWall & 0x8000) != 0 ? 0x20 : 0x10;
				}
			}
		}
		tiles = walls;
		heights = field;
		revision++;
	}

	/** Ground height in world units at world point (x, z) of the region, on the tile's triangle. */
	public int getElevation(int x, int z) {
		return GroundLayers.sampleHeight(heights, x, z);
	}

	public int getHeight(int x, int z) {
		return getElevation(x, z);
	}

	public int heightAt(int x, int z) {
		return getElevation(x, z);
	}

	/** The floor overlay at local tile (x, y) of plane p, 0 off the region. */
	public int tileAt(int x, int y, int p) {
		return inside(x, y) && p >= 0 && p < PLANES ? tile(p, x, y).overlay : 0;
	}

	/** The roof over local tile (x, y) of the loaded plane, 0 for none. */
	public int solidAt(int x, int y) {
		return inside(x, y) ? tile(plane, x, y).roof : 0;
	}

	/**
	 * Fills plane p's layers, 96 * 96 cells indexed x * 96 + y: solid where a roof covers the tile,
	 * shadow where a floor overlay other than a void does. False when the plane has no landscape or
	 * this field holds another region than the one whose origin is (regionX, regionY).
	 */
	public boolean fillLayer(int regionX, int regionY, int p, byte[] solid, byte[] shadow) {
		if (!isLoaded(p) || regionX != getRegionX() || regionY != getRegionY()) {
			return false;
		}
		for (int x = 0; x < SIZE; x++) {
			for (int y = 0; y < SIZE; y++) {
				Tile t = tile(p, x, y);
				solid[x * SIZE + y] = (byte) (t.roof != 0 ? 1 : 0);
				shadow[x * SIZE + y] = (byte) (t.overlay > 0 && t.overlay != VOID ? 1 : 0);
			}
		}
		return true;
	}

	// ---- TerrainSource: region coordinates, layers 0 elevation, 1 ground colour, 2 overlay ----

	private Tile at(Sector[][] sectors, int p, int x, int y) {
		int lx = x - sectorX * Sector.SIZE;
		int ly = y - sectorY * Sector.SIZE;
		if (p < 0 || p >= PLANES || !loaded[p] || !inside(lx, ly)) {
			return null;
		}
		return sectors[p][lx / Sector.SIZE + ly / Sector.SIZE * 2].tileAt(lx % Sector.SIZE, ly % Sector.SIZE);
	}

	private static int layer(Tile t, int layer) {
		return layer == 0 ? t.elevation : layer == 1 ? t.texture : layer == 2 ? t.overlay : -1;
	}

	@Override
	public int valueAt(int p, int x, int y, int layer) {
		Tile t = at(live, p, x, y);
		return t == null ? -1 : layer(t, layer);
	}

	@Override
	public int[] sourceAt(int p, int x, int y) {
		Tile t = at(source, p, x, y);
		return t == null ? null : new int[] {t.elevation, t.texture, t.overlay};
	}

	@Override
	public boolean setValue(int p, int x, int y, int layer, int value) {
		Tile t = at(live, p, x, y);
		if (t == null || layer < 0 || layer > 2 || value < 0 || value > 0xff) {
			return false;
		}
		if (layer == 0) {
			t.elevation = value;
		} else if (layer == 1) {
			t.texture = value;
		} else {
			t.overlay = value;
		}
		refresh();
		return true;
	}

	@Override
	public int getDraftCount() {
		return getTerrain().length;
	}

	@Override
	public int[][] getTerrain() {
		List<int[]> rows = new ArrayList<>();
		for (int x = sectorX * Sector.SIZE; x < sectorX * Sector.SIZE + SIZE; x++) {
			for (int y = sectorY * Sector.SIZE; y < sectorY * Sector.SIZE + SIZE; y++) {
				for (int p = 0; p < PLANES; p++) {
					int[] base = sourceAt(p, x, y);
					if (base == null) {
						continue;
					}
					int[] row = {p, x, y, base[0], base[1], base[2], valueAt(p, x, y, 0), valueAt(p, x, y, 1), valueAt(p, x, y, 2)};
					if (row[3] != row[6] || row[4] != row[7] || row[5] != row[8]) {
						rows.add(row);
					}
				}
			}
		}
		return rows.toArray(new int[0][]);
	}

	@Override
	public void clearChanges() {
		for (int[] row : getTerrain()) {
			Tile t = at(live, row[0], row[1], row[2]);
			t.elevation = row[3];
			t.texture = row[4];
			t.overlay = row[5];
		}
		refresh();
	}
}
