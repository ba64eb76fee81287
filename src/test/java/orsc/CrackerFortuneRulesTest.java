/*
 * Parses one well-formed Halloween cracker line and checks its symbols, then changes a single
 * field at a time and expects null for each change. The last call passes the unchanged line with a
 * second argument of 1644 instead of 2000, and that is refused as well.
 */
package orsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The Halloween cracker line's refusals: the reveal starts only from a consistent line. */
public class CrackerFortuneRulesTest {

	private static final String LINE = "@vshalloweencracker@v1|5|2|1644|100|50|1,2,3,4,5,6,7,8,1644";

	@Test
	public void halloweenCrackerLineIsRefusedUnlessConsistent() {
		// The symbols are the comma list at the end of the line.
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 1644}, CrackerFortune.parseHalloweenCracker(LINE, 2000).symbols);
		assertNull(CrackerFortune.parseHalloweenCracker(LINE.replace("|2|1644|", "|0|1644|"), 2000));
		assertNull(CrackerFortune.parseHalloweenCracker(LINE.replace("|2|1644|", "|2|9|"), 2000));
		assertNull(CrackerFortune.parseHalloweenCracker(LINE.replace("|50|", "|30|"), 2000));
		assertNull(CrackerFortune.parseHalloweenCracker(LINE.replace("1,2,", "1,1,"), 2000));
		// The same line with 1644 as the second argument is refused.
		assertNull(CrackerFortune.parseHalloweenCracker(LINE, 1644));
	}
}
