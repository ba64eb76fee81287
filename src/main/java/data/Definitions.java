package data;

import animation.Animation;
import app.defs.DefinitionSchema;
import art.ArtOverlayCache;
import content.AppearanceTable;
import definitions.FloorDef;
import entity.BaseDef;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import model.Action;
import model.ItemDefinition;
import model.NpcDef;
import model.ObjectDefinition;
import textures.TextureDef;

/**
 * The client's definition tables: items, NPCs, animations, scenery objects and walls, the note and
 * certificate templates and the appearances. The compiled tables come from the built-in data file
 * (assets/definitions.tsv, read at start); a served definitions artifact may replace the item, NPC
 * and animation tables (install) until restoreCompiled puts the compiled ones back.
 */
public final class Definitions {

	private Definitions() {
	}

	/** The NPC table, by id. */
	public static volatile List<NpcDef> npcs = List.of();
	private static volatile List<ItemDefinition> items = List.of();
	private static volatile List<Animation> animations = List.of();
	/** The row of each of the item, NPC and animation tables that stands for an id it lacks. */
	private static volatile int[] fallbacks = {0, 0, 0};
	private static List<ObjectDefinition> objects = List.of();
	private static List<Action> walls = List.of();
	private static List<FloorDef> tiles = List.of();
	private static List<TextureDef> textures = List.of();
	private static Set<Integer> specialAppearances = Set.of();
	private static Map<Integer, String> questNames = Map.of();
	private static List<ItemDefinition> compiledItems = List.of();
	private static List<NpcDef> compiledNpcs = List.of();
	private static List<Animation> compiledAnimations = List.of();
	private static int[] compiledFallbacks = {0, 0, 0};

	/** The picture drawn under a noted item, and the one for a certificate. */
	public static ItemDefinition noteDef;
	public static ItemDefinition certificateDef;

	/**
	 * Reads the compiled tables: one row a line, tab-separated, "#" lines skipped. A row is its
	 * table (DefinitionSchema.typeNames), its id and its fields in template order ("-" is null;
	 * lists are comma-separated); "noteDef" and "certificateDef" rows are item rows; "fallback
	 * TABLE ROW", "special ID", "quest ID NAME" and "appearance ID NAME FRAMES PAPERDOLL-SLOT ANIMATION" lines.
	 */
	public static synchronized void loadCompiled(InputStream in) throws IOException {
		List<List<Object>> tables = new ArrayList<>();
		for (int i = 0; i < DefinitionSchema.typeNames.length; i++) {
			tables.add(new ArrayList<>());
		}
		List<String[]> appearances = new ArrayList<>();
		Set<Integer> special = new HashSet<>();
		Map<Integer, String> quests = new HashMap<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			int type = Arrays.asList(DefinitionSchema.typeNames).indexOf(cells[0]);
			if (cells[0].equals("fallback")) {
				compiledFallbacks[Arrays.asList(DefinitionSchema.typeNames).indexOf(cells[1])] = Integer.parseInt(cells[2]);
			} else if (cells[0].equals("special")) {
				special.add(Integer.parseInt(cells[1]));
			} else if (cells[0].equals("appearance")) {
				appearances.add(cells);
			} else if (cells[0].equals("quest")) {
				quests.put(Integer.parseInt(cells[1]), cells[2]);
			} else if (cells[0].equals("noteDef") || cells[0].equals("certificateDef")) {
				ItemDefinition template = (ItemDefinition) newRow(0, Integer.parseInt(cells[1]), parseCells(0, cells));
				if (cells[0].equals("noteDef")) {
					noteDef = template;
				} else {
					certificateDef = template;
				}
			} else if (type >= 0) {
				int id = Integer.parseInt(cells[1]);
				List<Object> table = tables.get(type);
				while (table.size() <= id) {
					table.add(null);
				}
				table.set(id, newRow(type, id, parseCells(type, cells)));
			} else {
				throw new IOException("not a definitions row: " + line);
			}
		}
		compiledItems = cast(tables.get(0));
		compiledNpcs = cast(tables.get(1));
		compiledAnimations = cast(tables.get(2));
		objects = cast(tables.get(3));
		walls = cast(tables.get(4));
		tiles = cast(tables.get(5));
		textures = cast(tables.get(6));
		specialAppearances = special;
		questNames = quests;
		List<AppearanceTable.AppearanceEntry> entries = new ArrayList<>();
		for (String[] cells : appearances) {
			Animation animation = null;
			for (Animation a : compiledAnimations) {
				if (a != null && a.name.equals(cells[5])) {
					animation = a;
				}
			}
			entries.add(new AppearanceTable.AppearanceEntry(Integer.parseInt(cells[1]), cells[2],
					Integer.parseInt(cells[3]), Integer.parseInt(cells[4]), animation));
		}
		AppearanceTable.load(entries);
		restoreCompiled(true);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> cast(List<Object> table) {
		return (List<T>) (List<?>) table;
	}

	/** A row's field values, from its cells after the table and the id. */
	public static Object[] parseCells(int type, String[] cells) {
		int[] wire = DefinitionSchema.fieldTypes[type];
		Object[] values = new Object[wire.length];
		for (int f = 0; f < wire.length; f++) {
			String cell = cells[f + 2];
			boolean empty = cell.isEmpty();
			switch (wire[f]) {
				case 1:
					values[f] = cell.equals("-") ? null : cell;
					break;
				case 2:
					values[f] = Integer.parseInt(cell);
					break;
				case 3:
					values[f] = cell.equals("true") || cell.equals("1");
					break;
				case 4:
					values[f] = cell.equals("-") ? null : empty ? new String[0] : cell.split(",");
					break;
				default:
					values[f] = cell.equals("-") ? null : Arrays.stream(empty ? new String[0] : cell.split(","))
							.mapToInt(Integer::parseInt).toArray();
					break;
			}
		}
		return values;
	}

	/** A row of the type (DefinitionSchema.typeNames) with its id and template values. */
	public static Object newRow(int type, int id, Object[] values) {
		Object row = type == 0 ? new ItemDefinition() : type == 1 ? new NpcDef() : type == 2 ? new Animation()
				: type == 3 ? new ObjectDefinition() : type == 4 ? new Action() : type == 5 ? new FloorDef() : new TextureDef();
		if (row instanceof BaseDef) {
			((BaseDef) row).id = id;
		}
		return DefinitionSchema.fill(row, type, values);
	}

	/** Makes these the item, NPC and animation tables, with their fallback rows. */
	public static synchronized void install(List<ItemDefinition> itemTable, List<NpcDef> npcTable,
			List<Animation> animationTable, int[] fallbackRows) {
		items = itemTable;
		npcs = npcTable;
		animations = animationTable;
		fallbacks = fallbackRows.clone();
	}

	/** Puts the compiled item, NPC and animation tables back (cold: at start, nothing served yet). */
	public static void restoreCompiled(boolean cold) {
		install(compiledItems, compiledNpcs, compiledAnimations, compiledFallbacks);
	}

	private static <T> T row(List<T> table, int id) {
		return id >= 0 && id < table.size() ? table.get(id) : null;
	}

	// ---- Items ----

	/** The item, or null for an id outside the table or a null slot. */
	public static ItemDefinition getItemDef(int id) {
		return row(items, id);
	}

	public static ItemDefinition getItem(int id) {
		return getItemDef(id);
	}

	public static ItemDefinition findItem(int id) {
		return getItemDef(id);
	}

	public static int getItemCount() {
		return items.size();
	}

	public static int itemCount() {
		return getItemCount();
	}

	public static BaseDef itemOrFallback(int id) {
		ItemDefinition item = getItemDef(id);
		return item != null ? item : items.get(fallbacks[0]);
	}

	/** How many inventory pictures the items use: one past the highest spriteID. */
	public static int invPictureCount() {
		int count = 0;
		for (ItemDefinition item : items) {
			if (item != null) {
				count = Math.max(count, item.spriteID + 1);
			}
		}
		return count;
	}

	// ---- NPCs ----

	public static NpcDef getNpc(int id) {
		return row(npcs, id);
	}

	public static NpcDef getNpcDef(int id) {
		return getNpc(id);
	}

	public static int npcCount() {
		return npcs.size();
	}

	public static int getNpcCount() {
		return npcCount();
	}

	public static BaseDef npcOrFallback(int id) {
		NpcDef npc = getNpc(id);
		return npc != null ? npc : npcs.get(fallbacks[1]);
	}

	// ---- Animations and appearances ----

	/** The animation, or the fallback row for an id the table lacks. */
	public static Animation getAnimation(int id) {
		Animation animation = row(animations, id);
		return animation != null ? animation : animations.get(fallbacks[2]);
	}

	public static int animationCount() {
		return animations.size();
	}

	public static int getAnimationCount() {
		return animationCount();
	}

	public static int compiledAnimationCount() {
		return compiledAnimations.size();
	}

	/**
	 * What an appearance id draws: its managed entry's block, else the served art overlay's
	 * appearance, else the animation row below it, else null.
	 */
	public static Animation appearanceAnimation(int appearanceId) {
		AppearanceTable.AppearanceEntry managed = AppearanceTable.get(appearanceId);
		if (managed != null) {
			return managed.animation;
		}
		ArtOverlayCache.ResolvedAppearance served = ArtOverlayCache.getAppearance(appearanceId);
		if (served != null) {
			return served.animation;
		}
		return appearanceId >= 1 && appearanceId <= animationCount() ? getAnimation(appearanceId - 1) : null;
	}

	/** Appearance ids that the client draws in its own way; a served overlay may not take them. */
	public static boolean isSpecialAppearance(int appearanceId) {
		return specialAppearances.contains(appearanceId);
	}

	// ---- Scenery objects ----

	public static ObjectDefinition getObject(int id) {
		return row(objects, id);
	}

	public static ObjectDefinition getObjectDefinition(int id) {
		return getObject(id);
	}

	public static ObjectDefinition getSceneryDef(int id) {
		return getObject(id);
	}

	public static int objectCount() {
		return objects.size();
	}

	public static int getObjectCount() {
		return objectCount();
	}

	public static int getSceneryCount() {
		return objectCount();
	}

	// ---- Walls and boundaries ----

	public static Action getWall(int id) {
		return row(walls, id);
	}

	public static Action find(int id) {
		return getWall(id);
	}

	public static Action getWallDef(int id) {
		return getWall(id);
	}

	public static int wallCount() {
		return walls.size();
	}

	public static int getWallCount() {
		return wallCount();
	}

	// ---- Quests ----

	/** The quest's name, null for an id with no row. */
	public static String getQuestName(int id) {
		return questNames.get(id);
	}

	// ---- Floor overlays (tiles) and textures ----

	/** Floor overlay definition id; a tile's overlay value v > 0 names definition v - 1. */
	public static FloorDef getTile(int id) {
		return row(tiles, id);
	}

	public static FloorDef getTileDef(int id) {
		return getTile(id);
	}

	public static int tileCount() {
		return tiles.size();
	}

	public static TextureDef getTexture(int id) {
		return row(textures, id);
	}

	public static int textureCount() {
		return textures.size();
	}

	/** The client has no roof table. */
	public static int getRoofCount() {
		return 0;
	}
}
