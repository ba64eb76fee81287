package app.lighting;

/** World areas where the World look keeps the stock colours (mode 4): per area a plane and a range of world x. */
final class RegionMap {
	/** The map in use: the void sanctum on plane 3. */
	static RegionMap current = new RegionMap(new int[][] {{3, 624, 911}});

	private final int[][] areas;

	RegionMap(int[][] areas) {
		this.areas = areas;
	}

	boolean contains(int plane, int x) {
		for (int[] area : areas) {
			if (area[0] == plane && x >= area[1] && x <= area[2]) {
				return true;
			}
		}
		return false;
	}
}
