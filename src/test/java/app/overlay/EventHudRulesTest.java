/*
 * Feeds each event HUD parser lines that break one rule apiece and asserts two things. Each
 * handler still returns true for them, and the HUD stays inactive or unchanged. A single
 * well-formed line then switches the HUD on. The overlays covered are games, kill scoreboard,
 * royale, mage battle, donation and vote. Sequence-numbered HUDs also ignore older numbers, and a
 * vote closed by "off" does not reopen. Runs under RobolectricTestRunner.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import orsc.GameClient;

/** The event HUDs' parsers: each line they refuse is taken off chat and leaves the HUD as it was. */
@RunWith(RobolectricTestRunner.class)
public class EventHudRulesTest {

	/**
	 * The games prefix; the sequence number comes next in every line below.
	 */
	private static final String GAMES = "@vsgames@v1|s|";

	@Test
	public void hudLinesAreRefusedOnFieldCountsLimitsAndOrder() {
		GameOverlay games = new GameOverlay(null);
		// These five lines break, in turn: the field count (no trailing empty field), the mode
		// letter Q, the 3601 limit, the BRIDGE list contents, and the 250-character title.
		assertTrue(games.applyServerUpdate(GAMES + "1|LOBBY||90|6|16|V|0|Void Games|Hint"));
		assertTrue(games.applyServerUpdate(GAMES + "1|LOBBY||90|6|16|Q|0|Void Games|Hint|"));
		assertTrue(games.applyServerUpdate(GAMES + "1|LOBBY||3601|6|16|V|0|Void Games|Hint|"));
		assertTrue(games.applyServerUpdate(GAMES + "1|BRIDGE||90|6|16|V|4|Void Games|Hint|3,0,2,1,0,I,I!"));
		assertTrue(games.applyServerUpdate(GAMES + "1|LOBBY||90|6|16|V|0|" + "x".repeat(250) + "|Hint|"));
		assertFalse(games.isFresh());
		assertTrue(games.applyServerUpdate(GAMES + "5|LOBBY||90|6|16|V|0|Void Games|Hint|"));
		// Sequence 4 is below the accepted 5, so this MINGLE line is not applied.
		assertTrue(games.applyServerUpdate(GAMES + "4|MINGLE||90|6|16|V|0|Void Games|Hint|4,7;3.4L"));
		assertEquals("an older sequence is dropped", "", games.getHint());

		KillScoreboard board = new KillScoreboard(null);
		// These lines break, in turn: four LIVE rows, a W mark during LIVE, RESULT rows not in
		// descending score, the 301 value, and a name containing spaces. The same RESULT rows in
		// descending score then activate the board.
		assertTrue(board.parseUpdate("@vsking@v2|LIVE|120|A:1:-|B:1:-|C:1:-|D:1:-"));
		assertTrue(board.parseUpdate("@vsking@v2|LIVE|120|Alice:4:W"));
		assertTrue(board.parseUpdate("@vsking@v2|RESULT|0|Bob:2:-|Alice:4:W"));
		assertTrue(board.parseUpdate("@vsking@v2|LIVE|301|Alice:4:-"));
		assertTrue(board.parseUpdate("@vsking@v2|LIVE|120|Alice in Wonderland:4:-"));
		assertFalse(board.isActive());
		assertTrue(board.parseUpdate("@vsking@v2|RESULT|0|Alice:4:W|Bob:2:-"));
		assertTrue(board.isActive());

		RoyaleOverlay royale = new RoyaleOverlay(null);
		// These lines break, in turn: the missing trailing field, 10 where 1 stood, the UP marker,
		// and an observer line; none activates the overlay.
		assertTrue(royale.handleMessage("@vsroyale@v1|LIVE|5|16|1|40|300|0|6|W"));
		assertTrue(royale.handleMessage("@vsroyale@v1|LIVE|5|16|10|40|300|0|6|W|"));
		assertTrue(royale.handleMessage("@vsroyale@v1|LIVE|5|16|1|40|300|0|6|UP|"));
		assertTrue(royale.handleMessage("@vsroyale@v1|observer|WATCHING|"));
		assertFalse(royale.isActive());
		assertTrue(royale.handleMessage("@vsroyale@v1|LIVE|5|16|1|40|300|0|6|W||90|862|3"));
		assertTrue(royale.handleMessage("@vsroyale@v1|LIVE|5|16|1|40|300|0|6|W||90|5000|3"));
		assertTrue(royale.isUnsafeTile(96, 864));
		assertFalse(royale.isUnsafeTile(90, 864));

		MageBattleOverlay mage = new MageBattleOverlay(null);
		// A signup state prefix for match mb-7; each following call supplies the remaining fields,
		// and only the set ending in 5|16|hidden is accepted.
		String signup = "@vsarena@magebattle:v1|state|mb-7|signup|none|1|500000|500k coins|waiting|zamorak|0||";
		assertTrue(mage.handleServerMessage(signup + "0|0|pending|||0|90||5|16"));
		assertTrue(mage.handleServerMessage(signup + "3|2|pending|||0|90||5|16|hidden"));
		assertTrue(mage.handleServerMessage(signup + "0|0|pending|||0|90||17|16|hidden"));
		assertFalse(mage.isActive());
		assertTrue(mage.handleServerMessage(signup + "0|0|pending|||0|90||5|16|hidden"));
		// The briefing names mb-8 while the active match is mb-7, so the briefing chat line is not
		// taken; the briefing for mb-7 then is.
		assertTrue(mage.handleServerMessage("@vsarena@magebattle:v1|briefing|mb-8|zamorak"));
		assertFalse("a briefing for another match is not taken", mage.isBriefingMessage("@yel@MAGE BATTLES BRIEFING@whi@ Hi"));
		assertTrue(mage.handleServerMessage("@vsarena@magebattle:v1|briefing|mb-7|zamorak"));
		assertTrue(mage.isBriefingMessage("@yel@MAGE BATTLES BRIEFING@whi@ Hi"));
	}

	@Test
	public void donationAndVoteLinesAreRefusedOnFieldCountsLimitsAndSums() {
		EventDonation donation = new EventDonation(new GameClient(512, 346));
		// These lines break, in turn: a missing last field, 512, 16, a leading zero in 0200000,
		// and 86401.
		assertTrue(donation.handleServerMessage("@vsdonate@v1|state|42|200000|650000|65|0|0|0"));
		assertTrue(donation.handleServerMessage("@vsdonate@v1|state|42|200000|650000|512|0|0|0|0"));
		assertTrue(donation.handleServerMessage("@vsdonate@v1|state|42|200000|650000|65|16|0|0|0"));
		assertTrue(donation.handleServerMessage("@vsdonate@v1|state|42|0200000|650000|65|0|0|0|0"));
		assertTrue(donation.handleServerMessage("@vsdonate@v1|state|42|200000|650000|65|0|0|0|86401"));
		assertFalse(donation.isActive());
		assertTrue(donation.handleServerMessage("@vsdonate@v1|state|42|200000|650000|65|0|0|0|0"));
		assertTrue(donation.isActive());
		// A state with -1 does not just get ignored: it switches the active panel off.
		assertTrue(donation.handleServerMessage("@vsdonate@v1|state|42|-1|650000|65|0|0|0|0"));
		assertFalse("a malformed state closes the panel", donation.isActive());

		EventVotePanel vote = new EventVotePanel(null);
		// These lines break, in turn: a fourth pair, a missing pair, 60001, E in place of "-", and
		// pairs that include a negative count.
		assertTrue(vote.parseUpdate("@vsvote@v1|state|7|1|30000|1|5|-|1:2|1:1|1:1|0:0"));
		assertTrue(vote.parseUpdate("@vsvote@v1|state|7|1|30000|1|5|-|1:2|1:1|1:2"));
		assertTrue(vote.parseUpdate("@vsvote@v1|state|7|1|60001|1|5|-|1:2|1:1|1:2|0:0"));
		assertTrue(vote.parseUpdate("@vsvote@v1|state|7|1|30000|1|5|E|1:2|1:1|1:2|0:0"));
		assertTrue(vote.parseUpdate("@vsvote@v1|state|7|1|30000|1|5|-|1:6|1:0|1:0|0:-1"));
		assertFalse(vote.isActive());
		assertTrue(vote.parseUpdate("@vsvote@v1|state|7|2|30000|1|5|-|1:2|1:1|1:2|0:0"));
		// Sequence 1 follows the accepted 2, so it is dropped and the panel stays active.
		assertTrue(vote.parseUpdate("@vsvote@v1|state|7|1|30000|0|5|-|1:2|1:1|1:2|0:0"));
		assertTrue("an older sequence is dropped", vote.isActive());
		assertTrue(vote.parseUpdate("@vsvote@v1|off"));
		// After "off", even a higher sequence leaves the panel closed.
		assertTrue(vote.parseUpdate("@vsvote@v1|state|7|3|30000|1|5|-|1:2|1:1|1:2|0:0"));
		assertFalse("a closed round stays closed", vote.isActive());
	}
}
