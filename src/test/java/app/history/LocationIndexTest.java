/*
 * Builds a fresh LocationIndex per test from tab-separated rows and checks four things: how search
 * ranks results, which rows load refuses, typed coordinates, and createSlayerEntry. The index
 * helper feeds the rows through load. The names helper flattens a result list to "name;name;", so
 * one assertEquals pins both order and count.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import org.junit.Test;

/** The world map's search: which rows load, how results rank, typed coordinates and the Slayer task entry. */
public class LocationIndexTest {

	private static LocationIndex index(String... rows) throws IOException {
		LocationIndex index = new LocationIndex();
		// Rows are joined with "\n" into one reader; index() with no rows loads an empty source,
		// which the coordinate test relies on.
		index.load(new BufferedReader(new StringReader(String.join("\n", rows))));
		return index;
	}

	private static String names(List<?> results) {
		StringBuilder out = new StringBuilder();
		for (Object entry : results) {
			// search is handled as a wildcard list, so each element is cast back to LocationEntry;
			// any other element type would throw ClassCastException.
			out.append(((LocationIndex.LocationEntry) entry).name).append(';');
		}
		return out.toString();
	}

	@Test
	public void resultsRankByExactNameThenPrefixThenAreaThenContainsThenDistance() throws IOException {
		// Searching "goblin" for kind "npc" from (96, 864) gives, in order: the three exact
		// "Goblin" rows, then the prefix "Goblin chief", then "Raider", whose area is "Goblin",
		// then "Hobgoblin", which only contains the word. The statue row is an object, so the kind
		// filter keeps it out.
		LocationIndex index = index(
				"npc\tHobgoblin\t100\t860\tHills\t\t\tnpc:3\t\t",
				"npc\tRaider\t100\t860\tGoblin\t\t\tnpc:4\t\t",
				"npc\tGoblin chief\t100\t860\tCamp\t\t\tnpc:5\t\t",
				"npc\tGoblin\t100\t1804\tCellar\t\t\tnpc:1\t\t",
				"npc\tGoblin\t130\t860\tField\t\t\tnpc:1\t\t",
				"npc\tGoblin\t110\t860\tYard\t\t\tnpc:1\t\t",
				"object\tGoblin statue\t96\t864\tSquare\t\t\t-\t\t");
		assertEquals("Goblin;Goblin;Goblin;Goblin chief;Raider;Hobgoblin;",
				names(index.search("goblin", "npc", 96, 864)));
		List<?> near = index.search("goblin", "npc", 96, 864);
		// Among the exact matches distance decides: Yard at (110, 860) is closest, Field at (130,
		// 860) is next, and Cellar at y 1804 is 940 rows away, so it comes last.
		assertEquals("Yard", ((LocationIndex.LocationEntry) near.get(0)).area);
		assertEquals("Cellar", ((LocationIndex.LocationEntry) near.get(2)).area);
		// An empty kind admits every kind, so the object row is found.
		assertEquals("Goblin statue;", names(index.search("statue", "", 96, 864)));
	}

	@Test
	public void loadSkipsRowsOffTheWorldWithoutANameOrOfAnotherShape() throws IOException {
		// Each row differs from a loadable one in a single way: x of 1008, a blank name, nine
		// fields instead of ten, kind "shop", or a leading "# ".
		LocationIndex index = index("npc\tGoblin\t1008\t860\t\t\t\tnpc:1\t\t", "npc\t\t100\t860\t\t\t\tnpc:1\t\t",
				"npc\tGoblin\t100\t860\t\t\t\tnpc:1\t", "shop\tGoblin\t100\t860\t\t\t\tnpc:1\t\t",
				"# npc\tGoblin\t100\t860\t\t\t\tnpc:1\t\t");
		assertTrue(index.search("goblin", "", 96, 864).isEmpty());
	}

	@Test
	public void typedCoordinatesGiveOnePointOnlyInsideTheMapImage() throws IOException {
		LocationIndex index = index();
		assertEquals("96, 864;", names(index.search("(96, 864)", "", 0, 0)));
		// Both of these points fall outside the range the typed-coordinate parse accepts, so they
		// return no entry at all.
		assertTrue(index.search("96,944", "", 0, 0).isEmpty());
		assertTrue(index.search("900,100", "", 0, 0).isEmpty());
	}

	@Test
	public void slayerEntryTakesANearbySpotsAreaAndEntranceElseItsOwn() throws IOException {
		// The last two fields, 100 and 860, are the spot's entrance; a task at (110, 880) lies 4
		// and 8 tiles from the spot at (106, 872).
		LocationIndex index = index("npc\tGoblin\t106\t872\tGoblin field\t\t\tnpc:1\t100\t860");
		LocationIndex.LocationEntry near = index.createSlayerEntry(1, "Goblins", 110, 880, false);
		assertEquals("Goblin field", near.area);
		assertEquals(100, near.entranceX);
		LocationIndex.LocationEntry far = index.createSlayerEntry(1, "Goblins", 200, 880, false);
		assertEquals("Slayer task", far.area);
		assertEquals(-1, far.entranceX);
		// With the last argument true, the entrance and the access text come from the task itself
		// rather than from any loaded row.
		LocationIndex.LocationEntry wild = index.createSlayerEntry(7, "Skeletons", 200, 2950, true);
		assertEquals(268, wild.entranceX);
		assertEquals("Wilderness task; teleport unavailable", wild.access);
	}
}
