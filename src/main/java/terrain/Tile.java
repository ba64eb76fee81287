package terrain;

/**
 * One landscape tile of a Sector. Values are the unsigned bytes of the sector data; 0 means none
 * for the overlay, the roof and the walls.
 */
public final class Tile {
	/** Ground height, times 3 in world units. */
	public int elevation;
	/** Ground colour: an index into the ground colour ramp (ColorTables.colorsPrimary). */
	public int texture;
	/** Floor overlay id + 1: 8 is a void with no ground, 11 lava. */
	public int overlay;
	public int roof;
	/** Wall id + 1 along the tile's low-y edge. */
	public int horizontalWall;
	/** Wall id + 1 along the tile's low-x edge. */
	public int verticalWall;
	/** Wall id + 1 across the tile; bit 15 set puts it on the other diagonal. */
	public int diagonalWall;
}
