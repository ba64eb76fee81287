/*
 * Static tables and caches that decide which objects, walls and tiles emit light, and with what
 * radius and offset. getLightGroup turns an object id into a cached entry: radius, three offsets
 * and footprint. parseLightSpec finds these from the object's name, trying an exact sourceNames
 * match first, then the first fixtureNames substring. The per-id cache is wiped whenever the
 * reported object count changes. modelFor maps wall names to objectNames indices through its own
 * byte cache, and isLit reads a flag table filled once from Lighting.litObjectIds.
 */
package app.lighting;

import data.Definitions;
import model.Action;
import model.ObjectDefinition;

abstract class LightSources
{

	/**
	 * Indexed by light type 0 to 8 in typeNames order; scale, colorTables and typeGroups share
	 * this index.
	 */
	static final int[] brightness = {0, 100, 100, 100, 100, 100, 35, 50, 35};

	static final int[] scale = {0, 100, 100, 100, 110, 100, 230, 210, 230};

	static final int[][] colorTables = {{0, 0, 0}, {1000, 520, 50}, {1000, 470, 20}, {1000, 580, 110}, {1000, 440, 0}, {1000, 420, 60}, {810, 370, 1000}, {1000, 160, 200}, {620, 500, 1000}};

	static final String[] typeNames = {"none", "window", "flame", "candle", "furnace", "lava", "void", "red", "spirit"};

	static final int[] typeGroups = {0, 0, 0, 0, 0, 0, 1, 2, 1};

	/**
	 * Parallel to objectTypes, heights, offsets, widths and offsetTables; objectTypes turns an
	 * object index into a light type, so torch (4) gives type 2, flame.
	 */
	static final String[] objectNames = {"window", "window_in", "window_void", "wall_flames", "torch", "fire", "brazier", "candle", "lantern", "spirit", "furnace", "range", "void_rift", "red_rift", "void_glow", "red_glow", "spell_flash", "lava"};

	static final int[] objectTypes = {1, 1, 6, 2, 2, 2, 2, 3, 3, 8, 4, 4, 6, 7, 6, 7, 2, 5};

	static final int[] heights = {225, 250, 200, 230, 370, 380, 340, 200, 340, 300, 440, 220, 470, 430, 270, 240, 380, 250};

	static final int[] offsets = {270, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	static final int[] widths = {125, 105, 80, 46, 215, 215, 190, 100, 140, 110, 185, 100, 190, 160, 100, 90, 170, 92};

	static final int[][] offsetTables = {{0, 0, 100, 0, 0}, {0, 0, 100, 0, 0}, {0, 20, 100, 80, 100}, {0, 80, 100, 80, 100}, {0, 70, 100, 76, 90}, {0, 70, 100, 80, 100}, {0, 65, 100, 80, 100}, {0, 40, 100, 80, 100}, {0, 40, 100, 80, 100}, {0, 60, 100, 80, 100}, {0, 70, 100, 80, 100}, {0, 50, 100, 80, 100}, {0, 50, 100, 80, 100}, {0, 50, 100, 80, 100}, {0, 40, 100, 80, 100}, {0, 40, 100, 80, 100}, {0, 70, 100, 80, 100}, {0, 50, 100, 80, 100}};

	/**
	 * Shares its index with lightRadii and lightOffsets, whose entries are x, y, z offset triples.
	 */
	private static final String[] sourceNames = {"longtable", "range", "candles", "torcha1", "firea1", "furnace", "skulltorcha1", "potteryoven", "fireplacea1", "cave furnace", "cave bloodwell", "lightning1", "firespell1", "clawspell1", "spellcharge1", "voidriftportal", "voidshardcharge", "voidclawcharge", "void_watchtower", "fire_cave_great_furnace", "guild_braziera1", "shinigami_lantern", "shinigami_tatara", "shinigami_kettle", "yomi_gate", "spirit_lantern", "spirit_brazier", "con_kiln", "con_stone_fireplace", "con_lantern_post", "con_street_lamp", "con_void_lamp", "con_crystal_candelabra", "con_rift_shard", "con_void_obelisk", "con_dragon_hearth", "con_void_fountain", "con_bloodglass_reliquary", "con_dragonfire_brazier"};

	private static final int[] lightRadii = {7, 11, 7, 4, 5, 10, 4, 10, 5, 10, 15, 16, 16, 16, 16, 12, 14, 14, 14, 10, 6, 8, 10, 11, 9, 9, 9, 10, 5, 8, 8, 14, 8, 12, 14, 5, 14, 15, 6};

	private static final int[][] lightOffsets = {{0, 135, 0}, {18, 74, -3}, {0, 128, 5}, {0, 163, -16}, {-2, 60, -2}, {-18, 78, 36}, {0, 161, -16}, {-18, 78, 36}, {-13, 56, 40}, {8, 42, 31}, {0, 115, 0}, {-18, 300, 26}, {0, 158, -5}, {0, 130, 0}, {0, 146, 0}, {-2, 97, 2}, {0, 65, 0}, {0, 38, 0}, {-21, 255, 21}, {-83, 109, 116}, {1, 130, -1}, {0, 116, 0}, {-32, 75, 26}, {1, 8, -1}, {0, 157, 10}, {0, 155, 0}, {1, 112, 0}, {3, 27, 99}, {7, 81, -26}, {0, 203, 0}, {46, 206, 0}, {0, 158, 0}, {0, 145, 1}, {-1, 100, 0}, {0, 131, 3}, {8, 65, -16}, {0, 64, 29}, {0, 72, 5}, {3, 117, 5}};

	private static final String[] fixtureNames = {"sconce", "torch", "brazier", "lantern", "candle", "hearth", "fireplace"};

	/**
	 * Each group doubles as the radius and the index into fixtureOffsets, and every group used
	 * here (4 to 8) has a non-null offset there.
	 */
	private static final int[] fixtureGroups = {4, 4, 6, 8, 7, 5, 5};

	private static final String[] excludedNames = {"wallshield"};

	private static final int[][] fixtureOffsets = {null, null, null, null, {0, 163, -16}, {0, 60, 0}, {0, 130, 0}, {0, 128, 0}, {0, 150, 0}, null, null, null, null, null, null, null, null, null};

	// per object id: 0 = not loaded, 1 = no light, otherwise index + 2 into groupCache
	private static final short[] cache = new short[4_096];

	/**
	 * Entries are {radius, dx, dy, dz, width, height}; the array doubles when full, and count says
	 * how many slots are in use.
	 */
	private static int[][] groupCache = new int[64][];

	private static int count;

	private static String[] names;

	/**
	 * Starting at -1 forces a cache reset on the first lookup.
	 */
	private static int cachedSize = -1;

	private static final boolean[] enabledIds = new boolean[32_768];

	static
	{
		int[] ids = Lighting.litObjectIds;
		int length = ids.length;
		// Ids are masked to 15 bits, so an id above 32,767 flags the id sharing its low bits;
		// isLit masks the same way.
		for (int index = 0; index < length; ++index) enabledIds[ids[index] & 32_767] = true;
	}

	static boolean isLit(int id)
	{
		return enabledIds[id & 32_767];
	}

	/** The lava floor (overlay 11) glows, so WorldLights lights the edges of its cells. */
	static boolean isLitTile(int tileCode)
	{
		return tileCode == 11;
	}

	// per wall id: 0 = not looked up, otherwise the light type + 2 (1 = no light)
	private static final byte[] wallCache = new byte[4_096];

	/**
	 * The light type (an objectNames index) of a wall whose name, spaces as underscores, is one of
	 * objectNames, else -1. Windows (types 0 to 2) shine only at night. Without reuseCache the
	 * wall's name is read again.
	 */
	static int modelFor(int wallId, boolean reuseCache, boolean night)
	{
		if (wallId < 0 || wallId >= wallCache.length) return -1;
		if (!reuseCache || wallCache[wallId] == 0)
		{
			Action wall = Definitions.find(wallId);
			String name = wall == null || wall.getName() == null ? "" : wall.getName().trim().toLowerCase().replace(' ', '_');
			// indexOf gives -1 for unknown names, stored as 1 (no light); objectNames indices 0 to
			// 17 are stored as 2 to 19.
			wallCache[wallId] = (byte) (java.util.Arrays.asList(objectNames).indexOf(name) + 2);
		}
		int type = wallCache[wallId] - 2;
		// Unknown walls give -1 here whether or not it is night.
		return type <= 2 && !night ? -1 : type;
	}

	static boolean isDoorway(int type)
	{
		return type == 31 || type == 54 || type == 67 || type == 68;
	}

	static boolean isFlag(int type)
	{
		return type == 11 || type == 34;
	}

	private static int loadEntry(int id)
	{
		String objectName;
		int width, height;
		if (names != null)
		{
			// With names set, ids past its end get a null name and so no light, and every
			// footprint is 1x1.
			objectName = id < names.length ? names[id] : null;
			width = height = 1;
		}
		else
		{
			ObjectDefinition def = Definitions.getObject(id);
			if (def == null) return 1;
			objectName = def.getName();
			width = def.getWidth();
			height = def.getHeight();
		}
		int[] spec = parseLightSpec(objectName);
		if (spec == null) return 1;
		int radius = spec[0];
		// Object 1,314 with radius 12 is raised to radius 13.
		if (id == 1_314 && radius == 12) radius = 13;
		if (count == groupCache.length)
		{
			int[][] grown = new int[groupCache.length * 2][];
			System.arraycopy(groupCache, 0, grown, 0, groupCache.length);
			groupCache = grown;
		}
		groupCache[count++] = new int[]{radius, spec[1], spec[2], spec[3], Math.max(1, width), Math.max(1, height)};
		// count + 1 is the new entry's index plus 2, the encoding the cache expects.
		return count + 1;
	}

	static int[] parseLightSpec(String name)
	{
		if (name == null) return null;
		String n = name.trim().toLowerCase();
		if (n.isEmpty()) return null;
		// Excluded names are checked first, so "wallshield" never lights even if a later rule
		// would match it.
		for (String excluded : excludedNames) if (excluded.equals(n)) return null;
		// Exact source names win over fixture substrings: "fireplacea1" gets radius 5 and offset
		// (-13, 56, 40), while "stone fireplace" falls to the fireplace fixture, radius 5, offset
		// (0, 60, 0).
		for (int i = 0; i < sourceNames.length; ++i)
		{
			if (!sourceNames[i].equals(n)) continue;
			int[] spec = new int[4];
			int[] offset = lightOffsets[i];
			spec[0] = lightRadii[i];
			spec[1] = offset[0];
			spec[2] = offset[1];
			spec[3] = offset[2];
			return spec;
		}
		// The first matching fixture in list order wins, so "candle lantern" takes lantern (group
		// 8) before candle.
		for (int i = 0; i < fixtureNames.length; ++i)
		{
			if (n.indexOf(fixtureNames[i]) < 0) continue;
			int[] spec = new int[4];
			int[] offset = fixtureOffsets[fixtureGroups[i]];
			spec[0] = fixtureGroups[i];
			spec[1] = offset[0];
			spec[2] = offset[1];
			spec[3] = offset[2];
			return spec;
		}
		return null;
	}

	static int[] getLightGroup(int id)
	{
		if (id < 0 || id >= 4_096) return null;
		int size = names != null ? names.length : Definitions.getObjectCount();
		if (size != cachedSize)
		{
			// groupCache keeps its size, but count restarts at 0 so new entries overwrite the old
			// ones.
			for (int i = 0; i < cache.length; ++i) cache[i] = 0;
			count = 0;
			cachedSize = size;
		}
		short entry = cache[id];
		if (entry == 0)
		{
			entry = (short) loadEntry(id);
			cache[id] = entry;
		}
		// A 0 never reaches this line, since it was just loaded; 1 means the id has no light.
		if (entry < 2) return null;
		return groupCache[entry - 2];
	}

	static int shadowGroup(int type, boolean floor, boolean northOpen)
	{
		// -1 means no group; the first listed types give 0 except on floors, and 241 and 242 give
		// 0 only off the floor with northOpen set.
		int g;
		switch (type)
		{
			case 3:
			case 6:
			case 15:
			case 34:
			case 126:
			case 144:
			case 178:
			case 205:
				g = floor ? -1 : 0;
				break;
			case 218:
			case 223:
				g = 2;
				break;
			case 209:
			case 210:
				g = 3;
				break;
			case 241:
			case 242:
				g = !floor && northOpen ? 0 : -1;
				break;
			default:
				g = -1;
				break;
		}
		return g;
	}
}
