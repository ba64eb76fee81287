package app.defs;

/**
 * The definition templates: per type its field names (the public fields of the model class that
 * holds it) and their wire types (1 string or null, 2 int, 3 boolean, 4 string list, 5 int list).
 * A definitions artifact carries the first three types; objects, walls, tiles and textures are
 * compiled only.
 */
public final class DefinitionSchema {

	private DefinitionSchema() {
	}

	public static final String[] typeNames = {"item", "npc", "animation", "object", "wall", "tile", "texture"};

	public static final String[][] fieldNames = {
			{"name", "description", "command", "basePrice", "spriteID", "spriteLocation", "stackable", "wieldable",
					"wearableID", "pictureMask", "blueMask", "membersItem", "untradeable", "noteable", "hasNoteType"},
			{"name", "description", "command1", "command2", "attack", "strength", "hits", "defense", "attackable",
					"sprites", "hairColour", "topColour", "bottomColour", "skinColour", "camera1", "camera2", "walkModel",
					"combatModel", "combatSprite", "playerComposite"},
			{"name", "category", "charColour", "blueMask", "genderModel", "hasA", "hasF", "number"},
			{"name", "description", "command1", "command2", "type", "width", "height", "modelName", "modelIndex"},
			{"name", "description", "command1", "command2", "type", "height", "frontTexture", "backTexture"},
			{"texture", "type", "blockingType"},
			{"name", "description", "sprite"}};

	public static final int[][] fieldTypes = {
			{1, 1, 4, 2, 2, 1, 3, 3, 2, 2, 2, 3, 3, 3, 3},
			{1, 1, 1, 1, 2, 2, 2, 2, 3, 5, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3},
			{1, 1, 2, 2, 2, 3, 3, 2},
			{1, 1, 1, 1, 2, 2, 2, 1, 2},
			{1, 1, 1, 1, 2, 2, 2, 2},
			{2, 2, 2},
			{1, 1, 2}};

	/** Sets the target's fields of the type from values in template order. */
	public static <T> T fill(T target, int type, Object[] values) {
		try {
			for (int f = 0; f < values.length; f++) {
				target.getClass().getField(fieldNames[type][f]).set(target, values[f]);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(typeNames[type] + " template does not fit " + target.getClass(), e);
		}
		return target;
	}
}
