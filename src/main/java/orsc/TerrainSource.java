package orsc;

/**
 * Where the landscape editor reads and writes terrain. Coordinates are region coordinates (world
 * x + 2304, world y - plane * 944 + 1776, as MapZones encodes them); layers are 0 elevation, 1
 * ground colour, 2 floor overlay id + 1, each 0..255.
 */
public interface TerrainSource {

	interface HeightField {
		/** The live value, or -1 where no terrain is loaded. */
		int valueAt(int plane, int x, int y, int layer);

		/** The three layers as the landscape data gives them, before edits; null where none is loaded. */
		int[] sourceAt(int plane, int x, int y);

		/** Writes a live value; false where no terrain is loaded or the value is not 0..255. */
		boolean setValue(int plane, int x, int y, int layer, int value);

		/** The number of tiles whose live values differ from the source. */
		int getDraftCount();

		/** The changed tiles, sorted by x then y: {plane, x, y, source layers 0..2, live layers 0..2}. */
		int[][] getTerrain();

		/** Puts every changed tile back to its source values. */
		void clearChanges();
	}
}
