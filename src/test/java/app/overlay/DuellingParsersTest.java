/*
 * Feeds hand-built server lines to the duel parsers and asserts which lines change state and which
 * leave it as it was. The parsers covered are DuelMasters sessions, StakeKingData rank replies,
 * StakeKingEvent descriptors, the guild reward panel, fury appearance tags and fight review pages.
 * Most refusals come from one valid line altered by a single replace or format argument, so each
 * assertion isolates one field.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import orsc.ArenaActorCache;
import orsc.EntityCache;
import org.junit.Test;
import review.FightReviewState;

/** The duelling lines' parsers: what each refuses. */
public class DuellingParsersTest {

	/**
	 * A 32-character lowercase hex string, used as the session token in DuelMasters lines and
	 * twice in the v3 snapshot.
	 */
	private static final String T = "0123456789abcdef0123456789abcdef";
	private static final String ROW = ",3,Name,Tag,Text,1,1,250000,1:2:3:4:5:6:7:8:9:10:11:12";
	/**
	 * The %d slot takes the line's sequence number, so String.format turns one template into older
	 * and newer copies of the same hub.
	 */
	private static final String HUB = "@vsmasters@v2|hub|" + T + "|%d|300000|0|own|1|60,65,60,61|0,1|1" + ROW + ";2" + ROW + ";3" + ROW + "|0,0";

	@Test
	public void duelMastersLinesThatAreStaleOrMalformedChangeNothing() {
		DuelMasters masters = new DuelMasters();
		// A board line arriving before any hub leaves current() null.
		masters.apply("@vsmasters@v2|board|" + T + "|1|1|1|1,Alice,3,0");
		assertNull("a board needs the ladder first", masters.current());
		masters.apply(String.format(HUB, 5));
		DuelMasters.Session ladder = masters.current();
		assertEquals(250000, ladder.entryFee);
		masters.apply(String.format(HUB, 4));
		masters.apply(String.format(HUB, 6).replace(";3" + ROW, ""));
		masters.apply("@vsmasters@v2|lesson|" + T + "|7|8|WAIT|Title|Text");
		masters.apply("@vsmasters@v2|arena|" + T + "|7|PREP|nothex|1|250000|own|594,401,0,744|NONE|45|66,66|5|1:2:3:4:5:6:7:8:9:10:11:12");
		assertTrue(ladder == masters.current());
		masters.apply("@vsmasters@v2|close|" + T + "|9");
		assertNull(masters.current());
		// Sequence 8 is below the close's 9, so it cannot reopen the session.
		masters.apply(String.format(HUB, 8));
		assertNull("a closed session's older lines stay refused", masters.current());
	}

	private static String rank(long request, String record) {
		// Wraps one record in the rank envelope, tagged with the request number it answers.
		return "@vsskrank@v2|abc123|" + request + "|" + record;
	}

	@Test
	public void stakeKingDataTakesOnlyCompleteRepliesToThePendingRequest() {
		StakeKingData data = new StakeKingData();
		// Before a hello record the parser has no session, so getCode stays 0.
		data.apply(rank(0, "open|61|S000013"));
		assertEquals("lines before the hello are not the session's", 0, data.getCode());
		data.apply(rank(0, "hello|1768435200000|5"));
		assertEquals("S000013", data.getTokenFor(data.getServerTime()));
		// Request 2 becomes the pending one, so the complete reply tagged 1 that follows is
		// ignored.
		data.request(2, "board", 61, "S000013", 0, 0);
		// The final 2 in begin is the entry count, and it matches end's 2; only a begin, entries,
		// reward and end that agree install a season.
		String begin = "begin|board|7|61|S000013|0|1|1|open|1767225600000|1769904000000|2";
		String entry = "entry|r0|101|Rune|1|90|2|30|1|10|101|1";
		for (String record : new String[] {begin, entry, "reward|none|0|-", "end|board|7|2"}) {
			data.apply(rank(1, record));
		}
		assertNull("another request's reply", data.getSeason());
		// The count is lowered to 1 in both begin and end, but no entry line arrives, so the board
		// is refused.
		for (String record : new String[] {begin.replace("|2", "|1"), "reward|none|0|-", "end|board|7|1"}) {
			data.apply(rank(2, record));
		}
		assertNull("a board whose rows are missing", data.getSeason());
		for (String record : new String[] {begin, entry, "reward|someday|0|-", "end|board|7|2"}) {
			data.apply(rank(2, record));
		}
		assertNull("a reward status the board does not know", data.getSeason());
		for (String record : new String[] {begin, entry, "reward|none|0|-", "end|board|7|2"}) {
			data.apply(rank(2, record));
		}
		assertEquals("Rune", data.getSeason().entries.get("r0").name);
		// An error record sets getError without clearing the season. getEnd still returns the end
		// time carried in begin.
		data.apply(rank(2, "error|busy"));
		assertEquals("busy", data.getError());
		assertEquals(1769904000000L, data.getEnd("S000013"));
	}

	@Test
	public void stakeKingEventRefusesABadDescriptorAndBuildsOfAnotherEvent() {
		// Sixty-four hex characters; the next lines swap this field for "xyz", and the title for
		// one containing "@", and each swap makes parse return null.
		String hash = "ab".repeat(32);
		String descriptor = "@vsarena@stakeking-custom:v1|descriptor|cup|fixed|3|" + hash + "|61|60|20|60|60|20|60|100|Cup";
		StakeKingEvent event = StakeKingEvent.parse(descriptor);
		assertNotNull(event);
		assertEquals(1, event.fixedBuild);
		assertNull(StakeKingEvent.parse(descriptor.replace(hash, "xyz")));
		assertNull(StakeKingEvent.parse(descriptor.replace("|Cup", "|C@p")));
		String build = "@vsarena@stakeking-build:v3|60|20|60|56|49|0|0|196|61|custom|60:20:60|cup|3|" + hash;
		// Split with limit -1 so trailing empty fields keep their positions. The build matches
		// only with the same number, hash and stats; changing 3 to 4 or the stats to 1:1:1 fails.
		assertTrue(event.matchesBuild(build.split("\\|", -1)));
		assertFalse(event.matchesBuild(build.replace("|3|" + hash, "|4|" + hash).split("\\|", -1)));
		assertFalse(event.matchesBuild(build.replace("60:20:60", "1:1:1").split("\\|", -1)));
		// A descriptor identical except for 4 in place of 3 counts as newer, and the check is
		// one-way.
		StakeKingEvent next = StakeKingEvent.parse(descriptor.replace("|3|", "|4|"));
		assertTrue(next.isNewerThan(event) && !event.isNewerThan(next));
	}

	@Test
	public void guildRewardRefusesAnItemThatIsNotTheMasters() {
		// Each reward line returns true, meaning claimed, even when it leaves the panel hidden;
		// only the third, whose last field is 1, makes it visible.
		GuildRewardPanel reward = new GuildRewardPanel(null);
		assertTrue(reward.parseRewardMessage("@vsguildreward@v1|2|593|2|0"));
		assertTrue(reward.parseRewardMessage("@vsguildreward@v1|6|0|6|0"));
		assertFalse(reward.isVisible());
		assertTrue(reward.parseRewardMessage("@vsguildreward@v1|6|0|6|1"));
		assertTrue(reward.isVisible());
	}

	@Test
	public void furyTagsRefuseAnAppearanceTheWeaponDoesNotWear() {
		// The two v1 tags differ only in the fifth field, 576 against 162. The v3 snapshot, with
		// 594, accepts 162 and refuses 576, and a v2 tag is refused outright.
		assertNotNull(EntityCache.parseTag("@vsdf@v1|1|5|593|576|4"));
		assertNull(EntityCache.parseTag("@vsdf@v1|1|5|593|162|4"));
		assertNull(EntityCache.parseTag("@vsdf@v2|1|5|593|576|4"));
		assertNotNull(ArenaActorCache.parseSnapshot("@vsdf@v3|1|5|594|162|4|" + T + "|" + T));
		assertNull(ArenaActorCache.parseSnapshot("@vsdf@v3|1|5|594|576|4|" + T + "|" + T));
	}

	@Test
	public void fightReviewRejectsAPageThatDoesNotAddUp() {
		FightReviewState review = new FightReviewState();
		// Every review line with a new id starts a fresh review, so the rejection from one attempt
		// does not carry into the next.
		review.apply("@vsexec@v3|0|review|1|5001|1");
		review.apply("@vsexec@v3|0|page|1|AVAILABLE|3|4|1|1|2|0|1");
		assertEquals("rejected", review.status);
		review.apply("@vsexec@v3|0|review|2|5002|0");
		review.apply("@vsexec@v3|0|page|1|AVAILABLE|3|4|1|1|1|0|1");
		review.apply("@vsexec@v3|0|impact|1000|1600|600|1|MISSED|0|0|-1|0|0||");
		assertEquals("a MISSED impact needs a tier", "rejected", review.status);
		review.apply("@vsexec@v3|0|review|3|5003|0");
		review.apply("@vsexec@v3|0|page|1|AVAILABLE|3|4|1|1|1|0|1");
		review.apply("@vsexec@v3|0|impact|1000|1600|600|1|MISSED|0|0|2|0|0||");
		assertEquals("ready", review.status);
		assertEquals("80% execution  (4/5)", review.getSummary());
	}
}
