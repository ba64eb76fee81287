/*
 * Value object holding a grid, placement pairs and two offset arrays. It is compared and hashed by
 * array content, so instances built from equal data are equal.
 */
package orsc;

import orsc.Placement.PlacementPair;

import java.util.Arrays;

/**
 * Keeps independent copies of the arrays it is built from.
 */
public final class ModelData {
	public final int[] offsetsX, offsetsY;
	public final int[][] grid;
	public final PlacementPair[] parts;

	public ModelData(final int[][] grid, final PlacementPair[] parts,
						final int[] offsetsX, final int[] offsetsY) {
		MapZones.checkCanvas(offsetsX);
		MapZones.checkCanvas(offsetsY);
		this.offsetsX = offsetsX.clone();
		this.offsetsY = offsetsY.clone();
		// Grid rows are cloned one by one, so later edits to the caller's rows don't show here.
		// The parts array is a shallow copy, so the PlacementPair objects are shared.
		this.grid = new int[grid.length][];
		for (int i = 0; i < grid.length; i++) {
			this.grid[i] = grid[i].clone();
		}
		this.parts = parts.clone();
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof ModelData
			&& Arrays.deepEquals(grid, ((ModelData) other).grid)
			&& Arrays.equals(parts, ((ModelData) other).parts)
			&& Arrays.equals(offsetsX, ((ModelData) other).offsetsX)
			&& Arrays.equals(offsetsY, ((ModelData) other).offsetsY);
	}

	@Override
	public int hashCode() {
		return ((Arrays.deepHashCode(grid) * 31 + Arrays.hashCode(parts)) * 31
			+ Arrays.hashCode(offsetsX)) * 31 + Arrays.hashCode(offsetsY);
	}
}
