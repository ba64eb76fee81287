/*
 * Converts between region and grid coordinates, and decides which tiles of one rectangle on plane
 * 3 belong to a zone. A tile is in the zone when it lies inside the area and is not blocked; on
 * floor 0 the tiles one step past a landmark in x, y or both are also blocked. Bounds are int[4]
 * boxes {minX, minY, maxX, maxY} in grid coordinates. checkCanvas enforces limits on a box, and
 * applyTerrain resets terrain values for tiles near a box change.
 */
package orsc;

public abstract class MapZones {
  private static final int[][] LANDMARKS = {
    {757, 3695}, {761, 3695}, {778, 3690}, {780, 3690}, {763, 3713}, {764, 3713}, {769, 3713},
    {767, 3713}
  };

  public static int decodeX(final int regionX) {
    return regionX - 2304;
  }

  public static int decodeY(final int plane, final int regionY) {
    // For example, plane 3 and regionY 1776 give 3 * 944 + 0 = 2832; encodeY reverses this.
    return (plane * 944) + (regionY - 1776);
  }

  public static boolean isInArea(final int plane, final int regionX, final int regionY, final int floor) {
    // The limits are encoded from grid x 624..911 and grid y 3648..3775 on plane 3, for floors 0
    // to 2.
    return plane == 3
        && floor >= 0
        && floor <= 2
        && regionX >= encodeX(624)
        && regionX <= encodeX(911)
        && regionY >= encodeY(3, 3648)
        && regionY <= encodeY(3, 3775);
  }

  public static boolean isInBoundsAt(
      final int[] bounds, final int plane, final int regionX, final int regionY, final int floor) {
    return plane == 3
        && isInsideBox(bounds, decodeX(regionX), decodeY(plane, regionY), floor);
  }

  public static int encodeX(final int gridX) {
    return gridX + 2304;
  }

  public static int encodeY(final int plane, final int gridY) {
    return (gridY - (plane * 944)) + 1776;
  }

  public static boolean isNearBox(final int[] bounds, final int x, final int y) {
    // Includes a two-tile margin on every side; unlike isInsideBox, it does not check bounds for
    // null or length.
    return x >= bounds[0] - 2
        && x <= bounds[2] + 2
        && y >= bounds[1] - 2
        && y <= bounds[3] + 2;
  }

  public static boolean isInsideBox(final int[] bounds, final int x, final int y, final int floor) {
    if (bounds == null || bounds.length != 4 || floor < 0 || floor > 2) return false;
    // Floor 0 pushes the max edges out by one: with bounds {626, 3650, 700, 3700}, x 701 is inside
    // at floor 0 but not at floor 1.
    final int diff = floor == 0 ? 1 : 0;
    return x >= bounds[0]
        && y >= bounds[1]
        && x <= bounds[2] + diff
        && y <= bounds[3] + diff;
  }

  public static boolean isCanvasBlocked(
      final int plane, final int regionX, final int regionY, final int floor) {
    if (!isInArea(plane, regionX, regionY, floor)) return false;
    final int x = decodeX(regionX), y = decodeY(plane, regionY);
    if (isLandmark(x, y)) return true;
    // Only floor 0 also blocks the tiles one step past each landmark.
    if (floor != 0) return false;
    return isLandmark(x - 1, y)
        || isLandmark(x, y - 1)
        || isLandmark(x - 1, y - 1);
  }

  public static boolean isInZone(
      final int plane, final int regionX, final int regionY, final int floor) {
    return isInArea(plane, regionX, regionY, floor)
        && !isCanvasBlocked(plane, regionX, regionY, floor);
  }

  public static boolean isLandmark(final int x, final int y) {
    for (final int[] landmark : LANDMARKS)
      if (landmark[0] == x && landmark[1] == y) return true;
    return false;
  }

  public static int[] defaultTerrain(final int[] bounds, final int x, final int y) {
    // Gives 0 for floors 0 and 1; floor 2 gets 26 inside the box, 24 in the two-tile margin, and 8
    // elsewhere.
    return new int[] {0, 0, isInsideBox(bounds, x, y, 2) ? 26 : isNearBox(bounds, x, y) ? 24 : 8};
  }

  public static void checkCanvas(final int[] bounds) {
    if (bounds == null
        || bounds.length != 4
        || bounds[0] < 626
        || bounds[1] < 3650
        || bounds[2] > 909
        || bounds[3] > 3773
        || bounds[0] > bounds[2]
        || bounds[1] > bounds[3])
      throw new IllegalArgumentException("Canvas must stay inside 626..909, 3650..3773.");
    // Landmarks are tested at floor 2, so they must fit without the floor-0 edge extension.
    for (final int[] landmark : LANDMARKS)
      if (!isInsideBox(bounds, landmark[0], landmark[1], 2))
        throw new IllegalArgumentException(
            "Keep every quest landmark and shortcut landing inside the canvas.");
  }

  public static int[] applyTerrain(
      final int[] oldBounds,
      final int[] newBounds,
      final int x,
      final int y,
      final int[] terrain) {
    if (terrain == null || terrain.length < 3)
      throw new IllegalArgumentException("Missing terrain source.");
    // Works on a copy, so the caller's array is left unchanged.
    final int[] result = terrain.clone();
    if (isNearBox(oldBounds, x, y) || isNearBox(newBounds, x, y)) {
      final int[] defaults = defaultTerrain(newBounds, x, y);
      // For tiles near either box, each floor whose inside state is not true for both boxes takes
      // the default computed from the new box.
      for (int floor = 0; floor < 3; floor++)
        if (!isInsideBox(oldBounds, x, y, floor) || !isInsideBox(newBounds, x, y, floor))
          result[floor] = defaults[floor];
    }
    return result;
  }
}
