/*
 * Checks PokerTable's coin parsing and packet building, CrackerGame's round and reveal parsing,
 * and HalloweenCrackers' found and campaign lines. Each test pairs accepted values with inputs
 * that exceed a limit, use the wrong form, or disagree with another field, and asserts -1 or null
 * for those.
 */
package app.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the games of chance rest on: poker amounts and packets, the trick and found parsers' refusals. */
public class GamesOfChanceRulesTest {

	/**
	 * A lowercase UUID; its uppercase form is refused by buildPacket.
	 */
	private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

	@Test
	public void pokerAmountsAndPacketsKeepTheirLimits() {
		// Commas are dropped before parsing. 2147483648 is Integer.MAX_VALUE + 1, so it and the
		// eleven-digit value both give -1, as do a letter and a trailing newline.
		assertEquals(1500, PokerTable.parseCoinAmount("1,500"));
		assertEquals(-1, PokerTable.parseCoinAmount("12a"));
		assertEquals(-1, PokerTable.parseCoinAmount("2147483648"));
		assertEquals(-1, PokerTable.parseCoinAmount("12345678901"));
		assertEquals(-1, PokerTable.parseCoinAmount("5\n"));
		// Action 1 with "-" packs to just the opcode 29 and the action byte.
		assertArrayEquals(new byte[] {29, 1}, PokerTable.buildPacket(1, "-", 0, 0, 0));
		// 2 header bytes, then the UUID's 16 bytes (0x0f first and 0x0e last, as in the string),
		// then 50000 big-endian as 00 00 C3 50, 1 as four bytes, and -1 as FF FF FF FF.
		byte[] sit = PokerTable.buildPacket(2, ID, 50000, 1, -1);
		assertEquals(30, sit.length);
		assertEquals((byte) 0x0f, sit[2]);
		assertEquals((byte) 0x0e, sit[17]);
		assertArrayEquals(new byte[] {0, 0, (byte) 0xc3, 0x50, 0, 0, 0, 1, -1, -1, -1, -1}, java.util.Arrays.copyOfRange(sit, 18, 30));
		assertNull(PokerTable.buildPacket(14, ID, 0, 0, 0));
		assertNull(PokerTable.buildPacket(4, ID.toUpperCase(), 0, 0, 0));
		// 0x100000000 needs 33 bits, one more than the four-byte amount field holds.
		assertNull(PokerTable.buildPacket(4, ID, 0x100000000L, 0, 0));
	}

	private static String pick(String label, String id, String seed) {
		// The option label, then the trick marker with game rps, the pick id, three amounts and a
		// shared seed.
		return label + " ~vstrick~v1|pick|rps|" + id + "|25|50|25|0|" + seed;
	}

	@Test
	public void trickRoundsAndRevealsAreRefusedUnlessConsistent() {
		String[] options = {pick("Rock", "rock", "12345"), pick("Paper", "paper", "12345"), pick("Scissors", "scissors", "12345")};
		// Three options with the same seed form a menu; changing one seed to 99 leaves a plain
		// list that still carries the labels.
		assertTrue(CrackerGame.parseRound(3, options).isMenu);
		options[1] = pick("Paper", "paper", "99");
		CrackerGame.CrackerRound list = CrackerGame.parseRound(3, options);
		assertFalse("options that disagree show as a plain list", list.isMenu);
		assertEquals("Paper", list.options[1]);
		assertNull(CrackerGame.parseRound(2, new String[] {"Yes", "No"}));
		// paper against rock with "win", 50 and index 1 is accepted. It is refused when the
		// outcome reads lose, when the index is 3, or when the amount is 75.
		assertEquals(1, CrackerGame.parseReveal("@vstrick@v1|reveal|12345|rps|paper|rock|win|50|1").playerPick);
		assertNull(CrackerGame.parseReveal("@vstrick@v1|reveal|12345|rps|paper|rock|lose|25|0"));
		assertNull(CrackerGame.parseReveal("@vstrick@v1|reveal|12345|rps|rock|paper|lose|25|3"));
		assertNull(CrackerGame.parseReveal("@vstrick@v1|reveal|12345|rps|paper|rock|win|75|1"));
	}

	@Test
	public void foundAndCampaignLinesAreRefusedWhenMalformed() {
		// The place word "ground" comes back as 1. The full word "inventory", a leading zero,
		// 1000001 and v2 each give null.
		assertArrayEquals(new int[] {100, 1, 12}, HalloweenCrackers.parseFound("@vshalloweenfound@v1|100|ground|12"));
		assertNull(HalloweenCrackers.parseFound("@vshalloweenfound@v1|100|inventory|12"));
		assertNull(HalloweenCrackers.parseFound("@vshalloweenfound@v1|0100|inv|12"));
		assertNull(HalloweenCrackers.parseFound("@vshalloweenfound@v1|100|inv|1000001"));
		assertNull(HalloweenCrackers.parseFound("@vshalloweenfound@v2|100|inv|1"));
		assertArrayEquals(new int[] {500, 3}, HalloweenCrackers.parseCampaign("@vshalloweencampaign@v1|500|3"));
		// A count of 0 and a third number are both refused.
		assertNull(HalloweenCrackers.parseCampaign("@vshalloweencampaign@v1|500|0"));
		assertNull(HalloweenCrackers.parseCampaign("@vshalloweencampaign@v1|500|3|4"));
	}
}
