/*
 * Builds a LayoutSyncState from home, catalogue, mode and piece lines, then checks three things.
 * checkPlacement returns a distinct rejection code for each rule. applyMessage tracks sequence
 * numbers and refuses malformed lines. encodeCommand packs commands big-endian and returns null
 * for values that do not fit. Placement checks rely on a FootprintProvider and a PlacementChecker
 * supplied by the caller, so tests control blocking and wall space through them.
 */
package app.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The home model's placement rules, its message lines and its command encoding. */
public class LayoutSyncStateTest {

	/**
	 * Only model 2, the bench, has a footprint here, 2 wide and 1 deep; other models get null.
	 */
	private static final LayoutSyncState.FootprintProvider SIZES = model -> model == 2 ? new int[] {2, 1} : null;

	/**
	 * A home of x 10-15, rows 20-25 indoors and 26-28 garden, its door tile (11, 25) and its front
	 * door on the wall edge at (12, 21); a 1x1 chair (indoors), a 2x1 bench (garden), a wall and a
	 * lamp (anywhere); the chair placed at (13, 22).
	 */
	@Test
	public void placementRulesNameEachRefusal() {
		LayoutSyncState model = new LayoutSyncState();
		// Home line: interior area i0 and garden g as x,y rectangles, the front door edge at 12,21
		// with rotation 0, and the door tile 11,25.
		model.applyMessage("@vscon@v1|home|1|5|House|10|4|i0:10,20,15,25;g:10,26,15,28|12,21,0|11,25|Mine");
		model.applyMessage("@vscon@v1|cat|0|4|0:chair:Chair:seating:1:10:1:0::14*2:;1:bench:Bench:garden:1:10:2:0:garden::"
				+ ";2:wall:Wall:walls:1:10:3:1:::;3:lamp:Lamp:lights:1:10:1:0:any::");
		model.applyMessage("@vscon@v1|mode|1|1");
		// Placement 7 is piece 0, the chair, at (13, 22) with rotation 0.
		model.applyMessage("@vscon@v1|pcs|7:0:13:22:0");
		LayoutSyncState.PieceSpec chair = model.getPiece(0);
		LayoutSyncState.PieceSpec bench = model.getPiece(1);
		LayoutSyncState.PieceSpec wall = model.getPiece(2);
		// One-element arrays let the anonymous checker read flags that the test changes later.
		boolean[] blocked = {false};
		boolean[] wallThere = {false};
		LayoutSyncState.PlacementChecker checker = new LayoutSyncState.PlacementChecker() {
			public boolean isBlocked(int x, int y) {
				return blocked[0];
			}

			public boolean canPlaceWall(int x, int y, int rotation) {
				return !wallThere[0];
			}
		};
		// The codes 0 to 6 come from one case apiece: a legal spot, a lamp far outside at x 30, a
		// chair in the garden, a bench indoors, the door tile, and the tile that placement 7
		// occupies.
		assertEquals(0, model.checkPlacement(chair, 12, 22, 0, -1, SIZES, checker));
		assertEquals(1, model.checkPlacement(model.getPiece(3), 30, 22, 0, -1, SIZES, checker));
		assertEquals(2, model.checkPlacement(chair, 12, 27, 0, -1, SIZES, checker));
		assertEquals(3, model.checkPlacement(bench, 12, 22, 0, -1, SIZES, checker));
		// Even though the chair has a footprint of null, it is still refused on the door tile at
		// (11, 25).
		assertEquals(4, model.checkPlacement(chair, 11, 25, 0, -1, SIZES, checker));
		assertEquals(5, model.checkPlacement(chair, 13, 22, 0, -1, SIZES, checker));
		// The chair being moved does not stand in its own way.
		assertEquals(0, model.checkPlacement(chair, 13, 22, 0, 7, SIZES, checker));
		// The bench is 2x1, and 1x2 turned: at the garden's edge only the turned one fits.
		assertEquals(3, model.checkPlacement(bench, 15, 27, 0, -1, SIZES, checker));
		// Rotation 2 is the turned footprint.
		assertEquals(0, model.checkPlacement(bench, 15, 27, 2, -1, SIZES, checker));
		blocked[0] = true;
		assertEquals(6, model.checkPlacement(chair, 12, 22, 0, -1, SIZES, checker));
		// Wall code 8 comes from the front door's own edge, (12, 21) with rotation 0; code 7 is
		// returned at (10, 20) with rotation 1.
		assertEquals(7, model.checkPlacement(wall, 10, 20, 1, -1, SIZES, checker));
		assertEquals(8, model.checkPlacement(wall, 12, 21, 0, -1, SIZES, checker));
		// Walls ignore isBlocked: the result stays 0 while blocked is true, and only canPlaceWall
		// refusing gives 9.
		assertEquals(0, model.checkPlacement(wall, 12, 22, 1, -1, SIZES, checker));
		wallThere[0] = true;
		assertEquals(9, model.checkPlacement(wall, 12, 22, 1, -1, SIZES, checker));
		// describeRejection also covers code 10, which no placement here produced.
		assertEquals("There isn't room there", LayoutSyncState.describeRejection(6));
		assertEquals("Those plans are smudged", LayoutSyncState.describeRejection(10));
	}

	@Test
	public void messagesTrackSequenceAndRefuseMalformedLines() {
		LayoutSyncState model = new LayoutSyncState();
		// Refused lines return 0: wrong version, a non-numeric mode, and a catalogue row ending
		// "14:".
		assertEquals(0, model.applyMessage("@vscon@v2|mode|1|1"));
		assertEquals(0, model.applyMessage("@vscon@v1|mode|yes|1"));
		assertEquals(0, model.applyMessage("@vscon@v1|cat|0|1|0:x:X:g:1:1:1:0::14:"));
		assertEquals(1, model.applyMessage("@vscon@v1|mode|1|1"));
		assertEquals(5, model.applyMessage("@vscon@v1|snap|5|2"));
		assertFalse(model.consumeDirty());
		assertEquals(7, model.applyMessage("@vscon@v1|add|6|1:0:3:4:9"));
		assertFalse(model.consumeDirty());
		assertEquals(1, model.getPlacement(1).rotation);
		// A gap in the sequence marks the snapshot dirty once.
		assertEquals(9, model.applyMessage("@vscon@v1|del|8|1"));
		assertTrue(model.consumeDirty());
		assertFalse(model.consumeDirty());
		assertNull(model.getPlacement(1));
		assertEquals(10, model.applyMessage("@vscon@v1|rej|No|room"));
		// Everything after "rej|" is kept, including the inner pipe.
		assertEquals("No|room", model.getRejectMessage());
		// Mode 0 clears both the sequence and every placement.
		assertEquals(2, model.applyMessage("@vscon@v1|mode|0|0"));
		assertFalse(model.hasSequence());
		assertEquals(0, model.getPlacementCount());
	}

	@Test
	public void commandsEncodeBigEndianAndRefuseWhatDoesNotFit() {
		// Every command starts with 33, then the command kind; kind 1 gives 1 for an argument of 1
		// and 0 for 7.
		assertArrayEquals(new byte[] {33, 0}, LayoutSyncState.encodeCommand(0, 0, 0, 0, 0, 0, 0, 0));
		assertArrayEquals(new byte[] {33, 1, 1}, LayoutSyncState.encodeCommand(1, 1, 0, 0, 0, 0, 0, 0));
		assertArrayEquals(new byte[] {33, 1, 0}, LayoutSyncState.encodeCommand(1, 7, 0, 0, 0, 0, 0, 0));
		// 258 fills four bytes, 00 00 01 02; 5, 256 and 20 take two bytes each; the final 2 takes
		// one.
		assertArrayEquals(new byte[] {33, 2, 0, 0, 1, 2, 0, 5, 1, 0, 0, 20, 2},
				LayoutSyncState.encodeCommand(2, 0, 258, 0, 5, 256, 20, 2));
		assertArrayEquals(new byte[] {33, 3, 0, 0, 0, 6, 0, 0, 0, 7, 0, 9, 0, 10, 1},
				LayoutSyncState.encodeCommand(3, 0, 6, 7, 0, 9, 10, 1));
		assertArrayEquals(new byte[] {33, 5, 0, 0, 0, 6, 0, 0, 0, 7}, LayoutSyncState.encodeCommand(5, 0, 6, 7, 0, 0, 0, 0));
		// 70000 exceeds 65535, the most that the two-byte field holding 5 above can carry.
		assertNull(LayoutSyncState.encodeCommand(2, 0, 1, 0, 70000, 0, 0, 0));
		// A negative value is refused, and so is the unknown kind 6.
		assertNull(LayoutSyncState.encodeCommand(4, 0, -1, 7, 0, 0, 0, 0));
		assertNull(LayoutSyncState.encodeCommand(6, 0, 0, 0, 0, 0, 0, 0));
	}
}
