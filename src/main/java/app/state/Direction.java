package app.state;

/** The way a mob faces; the COMBAT values mark the two sides of a fight. */
public enum Direction {
	NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST, COMBAT_A, COMBAT_B
}
