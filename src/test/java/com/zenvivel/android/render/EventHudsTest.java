/*
 * Replays an example's recorded input against its server script and stops at named "shot" markers
 * to check the HUD, by counting colours in fixed screen areas and by reading the client's logged
 * packets. start loads examples/NAME-script.txt into the program and NAME-input.txt into a list
 * with a cursor. until then replays from that cursor to the named shot, so each test must ask for
 * shots in the order they appear in the input. The pixel checks read the current frame, and the
 * packet checks read the "client: " lines of the shared log.
 */
package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.history.UiTheme;
import data.Definitions;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The event HUDs as the program runs them, from the examples' scripts and inputs (README). */
public class EventHudsTest extends ProgramTest {

	/**
	 * The example's input lines, and the cursor that successive until calls advance through them.
	 */
	private List<String> input;
	private int at;

	private void start(String example) throws Exception {
		// The script's output goes to the shared log through an autoflushing stream, and the
		// packet assertions later read that log.
		program.start(Files.readAllLines(new File("examples/" + example + "-script.txt").toPath()), new PrintStream(log, true));
		input = Files.readAllLines(new File("examples/" + example + "-input.txt").toPath());
		// Resets the cursor so each example replays from its first line.
		at = 0;
	}

	/** Replays the example's input up to its shot NAME, or to its end; no shot is taken. */
	private void until(String shot) throws Exception {
		List<String> lines = new ArrayList<>();
		// If the named shot never appears, the loop runs to the end and everything left is
		// replayed.
		while (at < input.size() && !input.get(at).equals("shot " + shot)) {
			// Other shot markers are dropped: with "tap 1 2", "shot a", "wait 5", "shot b",
			// until("b") from 0 replays only "tap 1 2" and "wait 5".
			if (!input.get(at++).startsWith("shot ")) {
				lines.add(input.get(at - 1));
			}
		}
		// Steps past the matched marker so the next call starts after it; past the end this is
		// harmless, since the loop checks the size first.
		at++;
		program.replay(lines, null);
	}

	/**
	 * Passes when the prefixes match packets in that order, with any packets allowed between them:
	 * sent [A1, X, B2] passes for A, B but fails for B, A.
	 */
	private void assertSentInOrder(String... prefixes) {
		List<String> sent = new ArrayList<>();
		for (String line : log.toString().split("\n")) {
			if (line.startsWith("client: ")) {
				// Strips the 8-character "client: " prefix.
				sent.add(line.substring(8));
			}
		}
		int from = 0;
		for (String prefix : prefixes) {
			while (from < sent.size() && !sent.get(from).startsWith(prefix)) {
				from++;
			}
			// The post-increment both checks for a match and moves past it, so one packet never
			// satisfies two prefixes.
			assertTrue(prefix + " in " + sent, from++ < sent.size());
		}
	}

	/** Pixels of the colour (0xRRGGBB) in rows y0..y1 of the frame. */
	private int count(int y0, int y1, int colour) throws Exception {
		return count(0, y0, program.client.getGameWidth(), y1, colour);
	}

	/** Pixels of the colour (0xRRGGBB) in the box x0..x1, y0..y1 of the frame. */
	private int count(int x0, int y0, int x1, int y1, int colour) throws Exception {
		int[] frame = program.frame();
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// Colours are given without alpha and are compared as opaque pixels; x1 and y1 are
				// exclusive.
				n += frame[y * program.client.getGameWidth() + x] == (0xff000000 | colour) ? 1 : 0;
			}
		}
		return n;
	}

	/** The zone arrow's lilac pixels left and right of the screen's centre, over a few frames (it blinks). */
	private int[] arrowSides() throws Exception {
		// Index 0 counts pixels left of column 256, index 1 counts those at or right of it.
		int[] sides = new int[2];
		// Polls up to 40 times at 50 ms, stopping at the first frame with any match; it returns
		// zeros if none appears.
		for (int tries = 0; tries < 40 && sides[0] + sides[1] == 0; tries++) {
			StartProgram.pause(50);
			int[] frame = program.frame();
			for (int y = 40; y < 106; y++) {
				for (int x = 236; x < 276; x++) {
					int c = frame[y * program.client.getGameWidth() + x];
					// A pixel counts when its red byte exceeds 0xb0 and its blue byte exceeds
					// 0xc0, whatever its green.
					if ((c >> 16 & 255) > 0xb0 && (c & 255) > 0xc0) {
						sides[x < 256 ? 0 : 1]++;
					}
				}
			}
		}
		return sides;
	}

	@Test
	public void voidGamesBridgeButtonSendsTheLeapAndEndClearsTheHud() throws Exception {
		start("games");
		int emblem = 0xe040a0;
		until("games-lobby");
		assertTrue(count(58, 130, emblem) > 0);
		until("games-bridge");
		until("games-end");
		// Checked after both replays, so the packets of the bridge and end stages all count.
		assertSentInOrder("CHAT text=bridge", "COMMAND text=vg leap left");
		assertEquals(0, count(58, 130, emblem));
	}

	@Test
	public void castleFfaShowsTheLiveBoardThenTheResultAndEndClearsIt() throws Exception {
		start("ffa");
		until("ffa-live");
		assertTrue(count(8, 30, UiTheme.goldHot) > 0);
		until("ffa-result");
		assertTrue(count(8, 30, UiTheme.good) > 0);
		// The result replaces the live board in the same rows, so its gold is gone.
		assertEquals(0, count(8, 30, UiTheme.goldHot));
		until("ffa-end");
		assertEquals(0, count(8, 30, UiTheme.good));
	}

	@Test
	public void royaleWarnsOutsideTheZoneAndItsObserverButtonsSendTheirCommands() throws Exception {
		start("royale");
		until("royale-signup");
		assertTrue(count(8, 30, UiTheme.goldHot) > 0);
		until("royale-zone");
		assertTrue("the HUD turns red outside the zone", count(8, 30, UiTheme.bad) > 0);
		// The zone (101, 868) lies south-west of the player (96, 864): drawn down-left, the arrow points left.
		int[] arrow = arrowSides();
		// The left side must exceed 1.5 times the right in integer arithmetic: with right 10, left
		// must be at least 16; with right 0, any left pixel passes.
		assertTrue(Arrays.toString(arrow), arrow[0] > arrow[1] * 3 / 2);
		until("royale-end");
		assertSentInOrder("COMMAND text=royale watch", "COMMAND text=royale next", "COMMAND text=royale leave");
		assertEquals(0, count(8, 30, UiTheme.goldHot));
	}

	@Test
	public void mageBattlesWelcomePanelClosesAndTheChooserAnswersTheGodMenu() throws Exception {
		start("mage");
		until("mage-welcome");
		// Alpha is masked off because count adds it back.
		int zamorakStaff = program.client.getItemSprite(Definitions.getItemDef(1216)).getPixel(0) & 0xffffff;
		assertTrue(count(230, 510, zamorakStaff) > 0);
		until("mage-signup");
		assertEquals(0, count(230, 510, zamorakStaff));
		until("mage-result");
		assertSentInOrder("CHAT text=gods", "MENU_ANSWER index=1");
	}

	@Test
	public void donationRefusesAmountsOverTheCoinsOrNotNumbersAndSendsTheChosenOne() throws Exception {
		start("donate");
		until("end");
		assertSentInOrder("CHAT text=donate", "COMMAND text=event donate 42 300000 ROYALE");
		assertFalse("the letters typed went to the amount, not to chat", log.toString().contains("CHAT text=abc"));
		// Splitting with -1 keeps a trailing empty piece, so pieces minus one counts the
		// occurrences; exactly one donate command was sent.
		assertEquals(1, log.toString().split("event donate", -1).length - 1);
	}

	@Test
	public void voteSendsTheCardAndTheVotedBarsCloseHidesIt() throws Exception {
		start("vote");
		until("vote-cards");
		// Counts only the box from x 442 to 506 and y 4 to 22.
		assertTrue("the seconds left show over the Options button", count(442, 4, 506, 22, UiTheme.goldHot) > 0);
		until("end");
		assertSentInOrder("COMMAND text=event votehello 1", "COMMAND text=event vote 7 C", "COMMAND text=event hide");
	}
}
