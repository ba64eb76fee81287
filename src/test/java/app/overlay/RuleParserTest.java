package app.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The collection log's lines: what each verb takes and refuses, and what a catalogue change keeps. */
public class RuleParserTest {

	private final RuleParser log = new RuleParser();
	private final List<int[]> firsts = new ArrayList<>();
	private final RuleParser.ParseListener listener = (item, value, tier) -> firsts.add(new int[] {item, value, tier});

	private boolean line(String text) {
		return log.parseLine(text, listener);
	}

	@Test
	public void catalogueNeedsEveryGroupAndKeepsMarksWhenItMoves() {
		assertTrue(line("cat,1,2,20,132"));
		assertFalse(log.isComplete());
		assertTrue(line("cat,2,1,11") && line("cat,3,0") && line("cat,4,0"));
		assertTrue(log.isComplete());
		assertTrue(line("have,1,132:19000:s"));
		assertTrue(log.isItemMarked(1) && log.isItemFlagged(1));
		// Group 1 grows by one item in front: 132 moves to slot 2 with its mark.
		assertTrue(line("cat,1,3,222,20,132"));
		assertEquals(2, log.findItemIndex(132));
		assertTrue(log.isItemMarked(2));
		assertEquals(19000, log.getItemValue(2));
		assertEquals(3, log.getGroupOffset(2));
		assertEquals(4, log.getEntryCount());
		// A repeated id, a count that is not the number of ids, a group past 4: refused, nothing changed.
		assertFalse(line("cat,2,2,11,11"));
		assertFalse(line("cat,2,2,11"));
		assertFalse(line("cat,5,0"));
		assertFalse(line("cat,2,1,11,"));
		assertEquals(4, log.getEntryCount());
	}

	@Test
	public void sourcesAppendInOrderAndRefuseGapsAndBadTokens() {
		line("cat,1,1,20");
		assertTrue(line("src,20,0,2,n:1:0:40,s:7:10:5"));
		assertEquals(2, log.getGroupLength(0));
		assertEquals('s', log.getEntryType(0, 1));
		assertEquals(10, log.getEntryKeyB(0, 1));
		// Appended only at the stored length, no duplicates, n takes no second key, values up to 255.
		assertFalse(line("src,20,0,1,a:3:0:1"));
		assertFalse(line("src,20,2,1,n:1:0:40"));
		assertFalse(line("src,20,2,1,n:1:2:40"));
		assertFalse(line("src,20,2,1,a:3:0:256"));
		assertFalse(line("src,20,2,1,x:3:0:1"));
		assertFalse(line("src,99,0,1,a:3:0:1"));
		assertTrue(line("src,20,2,1,a:3:0:1"));
		assertEquals(3, log.getGroupLength(0));
	}

	@Test
	public void tiersFirstsPrizesAndOff() {
		line("cat,1,1,20");
		assertTrue(line("tier,1,2,3,0,0"));
		assertFalse(line("tier,1,3,2,0,0"));
		// A flagged tier is a complete one.
		assertFalse(line("tier,2,1,3,1,0"));
		assertTrue(line("tier,2,3,3,1,3"));
		assertTrue(log.isTierFlagged(2));
		assertEquals(3, log.getTierLevel(2));
		assertTrue(line("first,20,0,1"));
		assertTrue(log.isItemMarked(0));
		assertFalse(line("first,20,0,5"));
		assertEquals(1, firsts.size());
		assertArrayEquals(new int[] {20, 0, 1}, firsts.get(0));
		line("first,20,20350,1");
		assertEquals("the day it was first obtained", 20350, log.getItemValue(0));
		assertTrue(line("prize,5,2,1"));
		assertEquals(5, log.getPrizeSlot());
		assertEquals(2, log.getTierLevel(5));
		assertFalse(line("prize,5,2,10"));
		assertFalse(line("off,1"));
		assertTrue(line("off"));
		assertTrue(log.isOffFlag());
		assertFalse(line("have,2,20:1:d"));
		assertFalse(line("unknown"));
	}
}
