/*
 * Runs the games of chance from their example scripts: poker is switched off in ClientConfig, the
 * program starts, and a fixed sequence of taps and typing logs in. Each test then replays more
 * taps and checks client fields, logged packets and colour counts. start has to come first in each
 * test because it sets the switch, loads the script and does the login; input replays lines as
 * given. sent and assertSentInOrder read the "client: " lines of the shared log, and count
 * compares raw frame values, so callers pass colours with their alpha.
 */
package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.history.UiTheme;
import graphics.Sprite;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import orsc.ClientConfig;

/** The games of chance as the program runs them, from the examples' stand-in scripts (README). */
public class GamesOfChanceTest extends ProgramTest {

	private void start(String example) throws Exception {
		// Set before program.start, so the program starts with the switch off.
		ClientConfig.S_WANT_POKER = false;
		program.start(Files.readAllLines(new File("examples/" + example + "-script.txt").toPath()), new PrintStream(log, true));
		// Waits, types the name and password with ENTER, then waits 800 ms for the script's first
		// lines.
		input("wait 500", "tap 256 331", "type player", "tap 256 366", "type secret", "key ENTER", "wait 800");
	}

	/**
	 * Replays the lines in one batch, in the order given.
	 */
	private void input(String... lines) throws Exception {
		program.replay(Arrays.asList(lines), null);
	}

	/** The client's packets, in order, as the stand-in logged them. */
	private List<String> sent() {
		List<String> lines = new ArrayList<>();
		for (String line : log.toString().split("\n")) {
			if (line.startsWith("client: ")) {
				lines.add(line.substring(8));
			}
		}
		return lines;
	}

	private void assertSentInOrder(String... prefixes) {
		List<String> sent = sent();
		int at = 0;
		for (String prefix : prefixes) {
			while (at < sent.size() && !sent.get(at).startsWith(prefix)) {
				at++;
			}
			// The same rule as a subsequence: each prefix must match a later packet than the
			// previous one, and the increment stops one packet from matching twice.
			assertTrue(prefix + " in " + sent, at < sent.size());
			at++;
		}
	}

	/** Pixels of the colour in rows y0..y1 of the frame. */
	private int count(int y0, int y1, int colour) throws Exception {
		int[] frame = program.frame();
		int n = 0;
		// The flat range y0*w to y1*w covers whole rows y0 to y1-1.
		for (int i = y0 * program.client.getGameWidth(); i < y1 * program.client.getGameWidth(); i++) {
			n += frame[i] == colour ? 1 : 0;
		}
		return n;
	}

	private int centreColour(Sprite sprite) {
		// The centre pixel, made opaque to match the frame: a 32x32 sprite gives index 16*32+16 =
		// 528.
		return 0xff000000 | sprite.getPixels()[sprite.getHeight() / 2 * sprite.getWidth() + sprite.getWidth() / 2];
	}

	@Test
	public void pokerBuysInTakesEachActionAndCashesOut() throws Exception {
		start("poker");
		// The table lies over the Map button and takes the tap there.
		input("tap 100 700", "type ::poker", "key ENTER", "wait 800", "tap 480 622", "wait 200");
		// The map staying hidden shows the tap went to the table.
		assertFalse(program.client.mapTarget.isVisible());
		input("tap 90 150", "tap 57 646", "wait 800",
				"tap 453 646", "type 50", "key ENTER", "wait 300");
		// After 50 and ENTER, no packet ending in arg2=50 has been sent.
		assertFalse(sent().toString(), sent().stream().anyMatch(line -> line.endsWith("arg2=50")));
		// The two DELs clear the two digits before 500 is typed.
		input("key DEL", "key DEL", "type 500", "key ENTER", "wait 1000");
		assertTrue(showsAnywhere("Table stack 490 - Leave & cash out returns it.  Coins in bag 249,500", 1, UiTheme.textLabel));
		input("tap 90 646", "wait 800", "tap 255 646", "wait 800",
				"tap 420 646", "tap 57 327", "wait 800", "tap 90 686", "wait 800", "tap 420 686", "wait 800");
		// The poker types must appear in the order 1, 2, 2, 4, 6, 7, 8, 3, with other packets
		// allowed between them.
		assertSentInOrder("POKER type=1", "POKER type=2 id=0f8fad5bd9cb469fa16570867728950e value=0 arg1=0 arg2=200",
				"POKER type=2 id=0f8fad5bd9cb469fa16570867728950e value=0 arg1=0 arg2=500", "POKER type=4 ", "POKER type=6 ",
				"POKER type=7 id=0f8fad5bd9cb469fa16570867728950e value=7 arg1=20 ", "POKER type=8 ", "POKER type=3 ");
	}

	@Test
	public void crackerLandsOnItsPrizeBackFastForwardsAndContinueCloses() throws Exception {
		start("cracker");
		input("tap 100 700", "type open", "key ENTER", "wait 800");
		// Set once the open line has been answered.
		assertTrue(program.client.awaitingRoll);
		input("tap 256 480", "wait 300");
		assertTrue("CONTINUE shows only once the strip has landed", program.client.awaitingRoll);
		// After BACK, the same tap clears the flag.
		input("key BACK", "wait 300", "tap 256 480", "wait 300");
		assertFalse(program.client.awaitingRoll);
	}

	@Test
	public void fortuneMachineRefusesABetOverTheCoinsThenSpinsAndPays() throws Exception {
		start("fortune");
		input("tap 100 700", "type ::fortune", "key ENTER", "wait 800");
		assertTrue(program.client.fortuneMenuActive);
		input("tap 77 500", "wait 600", "tap 433 500", "wait 600", "tap 137 500", "wait 800", "tap 256 500", "wait 600",
				"tap 100 700", "type ::fortune", "key ENTER", "wait 800", "tap 77 500", "wait 600", "tap 77 500", "wait 600",
				"tap 137 500", "wait 800", "tap 77 500", "wait 300");
		// SPIN AGAIN answers nothing before the result has been shown for a while.
		assertEquals(7, sent().stream().filter(line -> line.startsWith("MENU_ANSWER")).count());
		// After the 5.5 s wait the same tap counts, which brings the menu answers to eight.
		input("wait 5500", "tap 77 500", "wait 300");
		assertSentInOrder("COMMAND text=fortune", "MENU_ANSWER index=0", "MENU_ANSWER index=3", "MENU_ANSWER index=0",
				"MENU_ANSWER index=0", "COMMAND text=fortune", "MENU_ANSWER index=0", "MENU_ANSWER index=0", "MENU_ANSWER index=0",
				"MENU_ANSWER index=0");
	}

	@Test
	public void trickMenuShowsJacksGameAndThePickAnswersIt() throws Exception {
		start("trick");
		// Read before the menu opens, so the later counts compare against the sprite's own colour.
		int candy = centreColour(program.client.loadSprite("trick-candy-32.png"));
		input("tap 100 700", "type trick", "key ENTER", "wait 1000");
		assertEquals("the plain menu is not drawn", 0, count(8, 60, 0xffffff00));
		// Counts the whole height of the screen, so the candy is missing anywhere before the pick.
		assertEquals(0, count(0, program.client.height(), candy));
		input("tap 256 420", "wait 800");
		assertSentInOrder("MENU_ANSWER index=1");
		assertTrue("a win shows Jack's candy", count(0, program.client.height(), candy) > 0);
	}

	@Test
	public void foundNoticesStackAtMostTwo() throws Exception {
		start("found");
		int icon = centreColour(program.client.getItemSprite(data.Definitions.getItemDef(1644)));
		input("tap 100 700", "type found", "key ENTER", "wait 2000");
		assertTrue(count(8, 46, icon) > 0);
		assertTrue(count(50, 88, icon) > 0);
		// The three 38-row bands are stacked; the icon shows in the first two and not in the
		// third.
		assertEquals(0, count(92, 130, icon));
	}
}
