package terrain;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A 48 by 48 tile block of the landscape, as the archives store it under "h<plane>x<sx>y<sy>":
 * per tile, x-major (tile x * 48 + y), the bytes elevation, texture, overlay, roof, horizontal
 * wall, vertical wall, then the diagonal wall as a big-endian u16.
 */
public final class Sector {
	public static final int SIZE = 48;
	public static final int TILE_BYTES = 8;

	private final Tile[] tiles = new Tile[SIZE * SIZE];

	/** An empty sector: flat ground with nothing on it. */
	public Sector() {
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = new Tile();
		}
	}

	public static Sector decode(ByteBuffer data) throws IOException {
		if (data.remaining() < SIZE * SIZE * TILE_BYTES) {
			throw new IOException("sector data too short: " + data.remaining() + " bytes");
		}
		Sector sector = new Sector();
		for (Tile tile : sector.tiles) {
			tile.elevation = data.get() & 0xff;
			tile.texture = data.get() & 0xff;
			tile.overlay = data.get() & 0xff;
			tile.roof = data.get() & 0xff;
			tile.horizontalWall = data.get() & 0xff;
			tile.verticalWall = data.get() & 0xff;
			tile.diagonalWall = data.getShort() & 0xffff;
		}
		return sector;
	}

	public Tile tileAt(int localX, int localY) {
		return tiles[localX * SIZE + localY];
	}
}
