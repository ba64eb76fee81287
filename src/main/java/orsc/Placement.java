package orsc;

import data.Definitions;
import java.util.Objects;

/**
 * One placed thing of the world editor: kind 0 scenery, 1 wall, 2 NPC, its definition, tile,
 * rotation (walls: 4 edges, others: 8 directions) and an NPC's wander radius. EMPTY stands for
 * none. Values are compared by content.
 */
public final class Placement {

	public static final Placement EMPTY = new Placement(-1, -1, -1, -1, 0, 0);

	public final int kind;
	public final int definitionId;
	public final int x;
	public final int y;
	public final int rotation;
	public final int radius;

	private Placement(int kind, int definitionId, int x, int y, int rotation, int radius) {
		this.kind = kind;
		this.definitionId = definitionId;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.radius = radius;
	}

	/** A placement as the editor makes it; only an NPC keeps a radius. */
	public static Placement create(int kind, int definitionId, int x, int y, int facing, int radius) {
		return new Placement(kind, definitionId, x, y, facing, kind == 2 ? radius : 0);
	}

	public Placement moveTo(int newX, int newY) {
		return new Placement(kind, definitionId, newX, newY, rotation, radius);
	}

	/** A wall turns to its next edge, anything else by 90 degrees. */
	public Placement rotate() {
		return new Placement(kind, definitionId, x, y, kind == 1 ? (rotation + 1) % 4 : (rotation + 2) % 8, radius);
	}

	public String getDefinitionName() {
		Object definition = kind == 0 ? Definitions.getObject(definitionId) : kind == 1 ? Definitions.getWall(definitionId) : Definitions.getNpc(definitionId);
		return definition == null ? "Unknown definition" : ((entity.BaseDef) definition).getName();
	}

	/** Inside the editable Sanctum area. */
	public static boolean isInRegion(int x, int y) {
		return MapZones.isInArea(3, MapZones.encodeX(x), MapZones.encodeY(3, y), 0);
	}

	/** Checks kind, rotation, radius and tile; an edited placement must also name a known definition. */
	public void validate(boolean edited) {
		if (kind < 0 || kind > 2 || definitionId < 0 || rotation < 0 || rotation >= (kind == 1 ? 4 : 8) || radius < 0 || radius > 64) {
			throw new IllegalArgumentException("Invalid placement.");
		}
		if (!isInRegion(x, y)) {
			throw new IllegalArgumentException("Placement leaves the Sanctum area.");
		}
		if (edited && definitionId >= (kind == 0 ? Definitions.objectCount() : kind == 1 ? Definitions.wallCount() : Definitions.npcCount())) {
			throw new IllegalArgumentException("Unknown definition #" + definitionId + ".");
		}
	}

	/** validate, and the tile must lie inside the canvas box. */
	public void validateAgainst(boolean edited, int[] canvas) {
		validate(edited);
		if (!MapZones.isInsideBox(canvas, x, y, 2)) {
			throw new IllegalArgumentException("Placements must stay inside the Sanctum canvas.");
		}
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Placement)) return false;
		Placement o = (Placement) other;
		return kind == o.kind && definitionId == o.definitionId && x == o.x && y == o.y && rotation == o.rotation && radius == o.radius;
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, definitionId, x, y, rotation, radius);
	}

	/** A placement before and after a change; EMPTY first for an added one, EMPTY second for a deleted one. */
	public static final class PlacementPair {
		public final Placement first;
		public final Placement second;

		public PlacementPair(Placement first, Placement second) {
			this.first = first;
			this.second = second;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof PlacementPair && first.equals(((PlacementPair) other).first) && second.equals(((PlacementPair) other).second);
		}

		@Override
		public int hashCode() {
			return first.hashCode() * 31 + second.hashCode();
		}
	}
}
