/*
 * Runs the client through scripted sessions and checks what it sends and what it draws. Each test
 * passes session a server script of "login set", "send" and "expect" lines, logs in as alice, then
 * replays taps, keys, wheels and waits through act. The checks read two outputs. sent searches the
 * shared log for lines the client wrote with a "client: " prefix. shows renders a string
 * off-screen and looks for the same pixel pattern anywhere in the current frame. The ClientConfig
 * switches are cleared after every test.
 */
package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.history.UiTheme;
import data.Definitions;
import graphics.Canvas;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import orsc.ClientConfig;

/** The skilling and account panels as the program runs them: the stand-in's lines, the user's taps, the client's sends. */
public class SkillingPanelsTest extends ProgramTest {

	/** The server's switches these sessions turned on stay set for the run's later tests: off again. */
	@After
	public void switchesOff() {
		// A chained assignment: each field receives the false from the rightmost one, so a switch
		// set by one test cannot carry into the next.
		ClientConfig.S_WANT_CONSTRUCTION = ClientConfig.S_WANT_COLLECTION_LOG = ClientConfig.S_WANT_CLUE_CRACKERS = false;
		ClientConfig.S_WANT_EQUIPMENT_TAB = ClientConfig.S_WANT_OPENPK_POINTS = false;
	}

	/** Starts the stand-in with the script and logs in. */
	private void session(String... script) throws Exception {
		// With autoflush on, each println reaches log at once, so sent can read the client's lines
		// while the session is still running.
		program.start(Arrays.asList(script), new PrintStream(log, true));
		// The login fields sit at offsets from the screen's centre. On a 512 x 752 game area, cx =
		// 256 and top = 376 - 90 = 286, so the taps fall at y 331 (user), 366 (password) and 409
		// (button).
		int cx = program.client.getGameWidth() / 2;
		int top = program.client.getGameHeight() / 2 - 90;
		act("wait 300", "tap " + cx + " " + (top + 45), "type alice", "tap " + cx + " " + (top + 80), "type secret",
				"tap " + cx + " " + (top + 123), "wait 900");
	}

	private void act(String... input) throws Exception {
		// Replays the input lines in the order given against the session that is already running.
		program.replay(Arrays.asList(input), null);
	}

	/** Types a "::" command (or any line) into the chat line and sends it. */
	private void command(String line) throws Exception {
		// The tap at (100, 700) puts focus on the chat line before typing. The 400 ms wait lets
		// the send, and any reply to it, arrive before the next check.
		act("tap 100 700", "type " + line, "key ENTER", "wait 400");
	}

	/** A tap on the middle of a world tile. */
	private String tapTile(int x, int y) {
		// tileScreenX and tileScreenY give a tile's corner. Tiles are 16 pixels, so adding 8 lands
		// on the tile's centre.
		return "tap " + (program.client.tileScreenX(x) + 8) + " " + (program.client.tileScreenY(y) + 8);
	}

	private boolean sent(String text) {
		// This is a substring match over the whole log. A prefix such as "MENU_ANSWER index=1"
		// therefore also matches longer lines, and a send from earlier in the same test still
		// counts.
		return log.toString().contains("client: " + text);
	}

	/** True when the frame shows text drawn in the font and colour (its tags included) somewhere. */
	private boolean shows(String text, int font, int colour) throws Exception {
		// The probe has the frame's width, so the i % w and i / w below give the same column and
		// row in both buffers.
		int w = program.client.getGameWidth();
		Canvas probe = new Canvas(w, 32);
		// Zero marks an unlit pixel, so any text pixel drawn in colour 0 is not part of the
		// pattern.
		Arrays.fill(probe.pixels, 0);
		// The baseline is at y 24, which leaves room above it for glyph ascent inside the 32 rows.
		probe.drawString(text, 0, 24, colour, font);
		List<int[]> lit = new ArrayList<>();
		for (int i = 0; i < probe.pixels.length; i++) {
			if (probe.pixels[i] != 0) {
				// Each entry stores a lit pixel's column, row and colour as drawn.
				lit.add(new int[] {i % w, i / w, probe.pixels[i]});
			}
		}
		int[] frame = program.frame();
		// lit.get(0) throws when the string draws no pixels.
		int[] first = lit.get(0);
		// Every frame pixel is tried as the place of the first lit pixel. For example, if the
		// first lit pixel is at probe (3, 10) and i is at frame (103, 210), the origin is (100,
		// 200), and a lit pixel at probe (5, 12) must then match frame (105, 212).
		for (int i = 0; i < frame.length; i++) {
			int x = i % w - first[0];
			int y = i / w - first[1];
			boolean all = frame[i] == first[2];
			for (int k = 1; all && k < lit.size(); k++) {
				int at = (y + lit.get(k)[1]) * w + x + lit.get(k)[0];
				// The checks x >= 0 and at within the frame's bounds keep positions near the edges
				// from indexing outside the frame.
				all = x >= 0 && at >= 0 && at < frame.length && frame[at] == lit.get(k)[2];
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void homeBuildingRefusesABlockedTileAndSendsEachCommand() throws Exception {
		session("login set S_WANT_CONSTRUCTION 1", "send position 1 98 500", "send inventory 14:10 168:1", "send npcs 5:0:110:500",
				"send message @vscon@v1|home|1|5|Cottage|20|4|i0:106,495,113,505|113,500,1|112,500|Your cottage",
				"send message @vscon@v1|here|1|1",
				"send message @vscon@v1|cat|0|2|0:oak_chair:Oak chair:seating:1:40:2:0::14*2:168;1:oak_table:Oak table:tables:5:80:4:0::14*4:168",
				"expect CONSTRUCTION mode on", "send message @vscon@v1|mode|1|1", "send message @vscon@v1|snap|5|20",
				"send message @vscon@v1|pcs|7:1:106:497:0", "expect CONSTRUCTION build",
				"send message @vscon@v1|add|6|8:0:109:500:2", "expect CONSTRUCTION setdown", "send message @vscon@v1|mov|7|7:1:107:502:0");
		act("tap 465 42", "wait 600", "tap 300 225", "tap 64 370", "wait 200");
		assertTrue(shows("There isn't room there", 1, UiTheme.bad));
		// The 2x1 table (106, 497) is picked up by its second tile.
		act("tap 80 370", "tap 321 615", "tap 200 615", "wait 600", "tap 442 615", tapTile(107, 497), "wait 2100", "tap 112 402",
				"tap 200 615", "wait 600", "tap 112 402", "wait 2100", "key DEL", "wait 300");
		// Passing the log as the message prints every line of the session when the assertion
		// fails. The seq in each sent line equals the number carried by the server line before it:
		// 5 from snap, 6 from add, 7 from mov.
		assertTrue(log.toString(), sent("CONSTRUCTION build seq=5 piece=0 x=109 y=500 rot=2"));
		assertTrue(sent("CONSTRUCTION move seq=6 id=7"));
		assertTrue(sent("CONSTRUCTION setdown seq=6 id=7 x=107 y=502 rot=0"));
		assertTrue(sent("CONSTRUCTION remove seq=7 id=7"));
	}

	@Test
	public void homeBuildingRefusesAWallWhereTheSceneHasOne() throws Exception {
		session("login set S_WANT_CONSTRUCTION 1", "send position 1 96 849",
				"send message @vscon@v1|home|1|5|House|20|4|i0:90,858,101,870|90,858,0|91,869|The house", "send message @vscon@v1|here|1|1",
				"send message @vscon@v1|cat|0|1|0:fence:Fence:walls:1:10:3:1:::", "expect CONSTRUCTION mode on",
				"send message @vscon@v1|mode|1|1", "send message @vscon@v1|snap|5|20", "expect CONSTRUCTION build",
				"send message @vscon@v1|add|6|8:0:94:868:1");
		// Below the panel: the house's south wall stands on the low-y edge of (96, 868); none on that of (90, 868).
		act("tap 465 42", "wait 600", "tap 300 225", tapTile(90, 868), "wait 200");
		// The first tap is on (90, 868), whose low-y edge has no wall, so no warning should show
		// yet.
		assertFalse(shows("There's already a wall there", 1, UiTheme.bad));
		act(tapTile(96, 868), "wait 200");
		assertTrue(shows("There's already a wall there", 1, UiTheme.bad));
		// A tap by a tile's right side is its low-x edge: built there with rot=1.
		int x = program.client.tileScreenX(94);
		int y = program.client.tileScreenY(868);
		int w = program.client.getGameWidth();
		// Samples the pixel 6 to the right of the tile's corner, on its left half, before anything
		// is built there.
		int middle = program.frame()[(y + 8) * w + x + 6];
		// x + 14 lies in the two rightmost pixels of the 16-pixel tile, which selects the low-x
		// edge and gives rot=1.
		act("tap " + (x + 14) + " " + (y + 8), "tap 200 615", "wait 500");
		assertTrue(log.toString(), sent("CONSTRUCTION build seq=5 piece=0 x=94 y=868 rot=1"));
		// The wall built there is drawn on that edge, not over its tile.
		act("wait 300");
		// The left-half pixel is unchanged, while the pixel near the right edge now differs: the
		// wall is drawn on the edge only.
		assertEquals(middle, program.frame()[(y + 8) * w + x + 6]);
		assertNotEquals(middle, program.frame()[(y + 8) * w + x + 14]);
	}

	@Test
	public void constructionGuideCountsThePack() throws Exception {
		// The guide expects 10 logs carried, not 14, so the second stack of item 14, the one
		// flagged n, must not be counted.
		session("send inventory 14:10 168:1 14:4:n");
		command("::construction");
		act("tap 214 143", "tap 256 250", "wait 200");
		assertTrue(shows("Logs: 2 needed / 10 carried (ready)", 1, UiTheme.textBody));
		act("tap 460 141", "wait 200");
		// The tap at (460, 141) closes the guide, so its line is gone.
		assertFalse(shows("Logs: 2 needed / 10 carried (ready)", 1, UiTheme.textBody));
	}

	@Test
	public void makingMenuSendsTheChosenAmounts() throws Exception {
		String[] batch = {"send skills 1/1/0 1/1/0 1/1/0 10/10/0 1/1/0 1/1/0 1/1/0 1/1/0 1/1/0 30/30/0",
			"send message @vsprod@v2|open|7|9|28|1|9|1|Cut the logs|1|3|2",
			"send message @vsprod@v2|r|7|1|280|15|1|20|1|0|10|1|Shafts|0|3|14:1;13:0|Arrow shafts|",
			"send message @vsprod@v2|r|7|2|276|1|5|20|1|0|10|2|Bows|1|3|14:1;13:0|Shortbow|Unstrung",
			"send message @vsprod@v2|end|7|2", "send message @vsprod@v2|step|7|0|3571835568|3",
			"send menu Arrow shafts|Shortbow|Longbow"};
		// The full batch, skills line included, runs once. Each later copy leaves out the skills
		// line and follows an expect MENU_ANSWER, so each of the three making rounds opens a fresh
		// menu.
		List<String> script = new ArrayList<>(Arrays.asList(batch));
		script.add("expect MENU_ANSWER");
		script.addAll(Arrays.asList(batch).subList(1, batch.length));
		script.add("expect MENU_ANSWER");
		script.addAll(Arrays.asList(batch).subList(1, batch.length));
		session(script.toArray(new String[0]));
		// 5 of the shafts.
		act("tap 135 200", "tap 200 243", "tap 160 566", "wait 500");
		assertTrue(log.toString(), sent("MAKING_MENU 20 2 batch=7 recipe=1 exact amount=5"));
		assertTrue(sent("MENU_ANSWER index=0"));
		// X with 12 typed, more than the 10 that can be made: refused; then 8.
		act("wait 600", "tap 135 200", "tap 200 243", "tap 352 566", "key 1", "key 2", "key ENTER", "wait 300");
		// 12 is more than the 10 that can be made, so no amount is sent. The two DEL keys then
		// clear "12" before 8 is typed.
		assertFalse(sent("MAKING_MENU 20 2 batch=7 recipe=1 exact amount=12"));
		act("key DEL", "key DEL", "key 8", "key ENTER", "wait 500");
		assertTrue(sent("MAKING_MENU 20 2 batch=7 recipe=1 exact amount=8"));
		// All of the bows.
		act("wait 600", "tap 375 200", "tap 200 243", "tap 448 566", "wait 500");
		assertTrue(sent("MAKING_MENU 20 2 batch=7 recipe=2 all amount=0"));
		assertTrue(sent("MENU_ANSWER index=1"));
	}

	@Test
	public void collectionLogFillsFromItsLinesAndClosesOnOff() throws Exception {
		session("login set S_WANT_COLLECTION_LOG 1", "expect COMMAND text=collectionlog request",
				"send message @vscl@v1|cat,1,3,20,132,222|cat,2,1,11|cat,3,0|cat,4,0|tier,1,1,3,0,0|have,1,20:19000:d",
				"send message @vscl@v1|first,132,0,1", "wait 3000", "send message @vscl@v1|off");
		command("::collectionlog");
		assertTrue(sent("COMMAND text=collectionlog request"));
		assertTrue(shows("Forager  1 / 3", 0, UiTheme.textLabel));
		assertTrue(shows("@yel@New Collection Log entry: @whi@Cooked meat @yel@(Forager)", 1, 0xffffff));
		// The script sends "off" after its 3000 ms wait. Waiting 3500 ms lets that line arrive and
		// close the log.
		act("wait 3500");
		assertFalse(shows("Forager  1 / 3", 0, UiTheme.textLabel));
	}

	@Test
	public void clueCrackerShowsTheRiddleAndSendsActions() throws Exception {
		session("login set S_WANT_CLUE_CRACKERS 1", "send inventory 1732:1", "expect COMMAND text=clue action 0",
				"send message @vsclue@v1|begin|16|1", "send message @vsclue@v1|trail|3|3|1|2|25|0",
				"send message @vsclue@v1|step|1|SEARCH|0|2", "send message @vsclue@v1|step|2|DIG|1|2",
				"send message @vsclue@v1|step|3|TALK|0|2", "send message @vsclue@v1|end");
		act("wait 300");
		assertTrue(shows("Every riddle solved!", 1, UiTheme.goldHot));
		assertTrue("the first slot's name, under the Options button", shows("Clue cracker", 0, 0xffffff));
		act("tap 256 347", "wait 300");
		assertTrue(log.toString(), sent("COMMAND text=clue action 2 16"));
	}

	/** A snapshot of a trail of three riddles, solved of them solved; mode 0 leaves the card closed, so the strip shows. */
	private static List<String> clueSnapshot(int pin, int solved) {
		// pin fills the begin line's number, and solved fills the trail line's solved count.
		return Arrays.asList("send message @vsclue@v1|begin|" + pin + "|0", "send message @vsclue@v1|trail|3|" + solved + "|0|2|25|0",
				"send message @vsclue@v1|step|1|SEARCH|0|2", "send message @vsclue@v1|step|2|DIG|1|1",
				"send message @vsclue@v1|step|3|TALK|0|0", "send message @vsclue@v1|end");
	}

	@Test
	public void clueStripFlashesWhenARiddleIsSolvedThenItsDrainGlowsAgain() throws Exception {
		List<String> script = new ArrayList<>(Arrays.asList("login set S_WANT_CLUE_CRACKERS 1", "send inventory 1732:1",
				"expect COMMAND text=clue action 0"));
		script.addAll(clueSnapshot(16, 1));
		script.addAll(Arrays.asList("expect CHAT text=solve", "wait 1000"));
		// The second snapshot, with one more riddle solved, is sent only after the client's
		// "solve" chat line.
		script.addAll(clueSnapshot(17, 2));
		session(script.toArray(new String[0]));
		// The strip at (4, 4): a pixel inside it, and one of the glow 3 pixels around it.
		int w = program.client.getGameWidth();
		int[] frame = program.frame();
		// Row 12 crosses the strip. Column 6 is inside it, and column 2 lies in the glow band 3
		// pixels outside its left edge at x 4.
		int inside = frame[12 * w + 6];
		int glow = frame[12 * w + 2];
		act("tap 100 700", "type solve", "key ENTER");
		int flashGlow = glow;
		// Polls the frame every 10 ms for up to 3 s. The glow is read only once the inside pixel's
		// red channel rises more than 20 above its resting value: a resting red of 64 needs more
		// than 84.
		for (long end = System.currentTimeMillis() + 3000; flashGlow == glow && System.currentTimeMillis() < end; Thread.sleep(10)) {
			program.client.copyFrame(frame);
			flashGlow = (frame[12 * w + 6] >> 16 & 255) > (inside >> 16 & 255) + 20 ? frame[12 * w + 2] : glow;
		}
		assertTrue("the strip flashes and its glow pauses", flashGlow != glow);
		act("wait 1200");
		// About 1.2 s after the flash, the glow pixel is back at its resting colour.
		assertEquals(glow, program.frame()[12 * w + 2]);
	}

	@Test
	public void mountHudShowsTheRunEnergyWhileRiding() throws Exception {
		session("send vars mount=1689 run=72");
		assertTrue(shows("RUN 72%", 1, UiTheme.title));
	}

	@Test
	public void borderVowAnswersTheWardenAndSendsTheVow() throws Exception {
		session("send menu What is the Border Vow?|I want to swear it.|I want to buy a Border Card.|How do the border fighters rank?|Not now.",
				"expect MENU_ANSWER", "send message @vsborder@bordervow-build:v2|30|10|1|1|0|0|1|1|1|38");
		act("wait 200");
		assertTrue(shows("HE WATCHES THE WILDERNESS BORDER", 0, UiTheme.goldHeader));
		// Picks the menu's second option, which the client sends as index=1.
		act("tap 256 361", "wait 500");
		assertTrue(sent("MENU_ANSWER index=1"));
		assertTrue(shows("SWORN ONCE - COMBAT BOUND AT 38 FOREVER", 0, UiTheme.goldHeader));
		act("tap 401 253", "wait 200", "tap 398 545", "wait 300");
		assertTrue(sent("COMMAND text=bordervow attack +5"));
		assertTrue(sent("COMMAND text=bordervow swear"));
		assertFalse(shows("SWORN ONCE - COMBAT BOUND AT 38 FOREVER", 0, UiTheme.goldHeader));
	}

	@Test
	public void borderVowAdviceCountsThePointsThatReachTheTarget() throws Exception {
		session("send menu What is the Border Vow?|I want to swear it.|I want to buy a Border Card.|How do the border fighters rank?|Not now.",
				"expect MENU_ANSWER", "send message @vsborder@bordervow-build:v2|30|10|1|1|0|0|1|2|1|38");
		act("wait 200", "tap 256 361", "wait 500");
		assertTrue(shows("110 more stat points reaches combat 38.", 0, UiTheme.textLabel));
	}

	@Test
	public void itemsOnDeathWeighsThePackAndWornItems() throws Exception {
		session("login set S_WANT_EQUIPMENT_TAB 1", "send position 1 120 500", "send inventory 10:25000 1:1 20:3 132:2:n 222:1",
				"send equipment 11", "send vars prayer8=1 status=1");
		command("::itemsondeath");
		assertTrue(shows("Right now — skulled, Protect Item on", 1, UiTheme.goldHeader));
		assertTrue(shows("You would keep 1 and lose 5 items worth", 0, UiTheme.textBody));
		// The Map button, which the panel does not cover, opens the map.
		act("tap 480 622", "wait 200");
		// The map is hidden again so that it does not cover the panel for the next tap.
		assertTrue(program.client.mapTarget.isVisible());
		program.client.mapTarget.setVisible(false);
		// This tap closes the panel, so its "Biggest losses" heading must be gone.
		act("tap 495 221", "wait 200");
		assertFalse(shows("Biggest losses", 0, UiTheme.textDim));
	}

	@Test
	public void ironmanStatusOpensFromTheServersLineAndClosesWithX() throws Exception {
		session("expect COMMAND text=ironman", "send message @vsiron@3|1|0");
		command("::ironman");
		assertTrue(shows("Hardcore Ironman", 2, UiTheme.goldHeader));
		act("tap 456 285", "wait 200");
		assertFalse(shows("Hardcore Ironman", 2, UiTheme.goldHeader));
	}

	@Test
	public void referralCodesScroll() throws Exception {
		StringBuilder codes = new StringBuilder("send message Your referral reward codes:@red@Share@whi@ a code with a friend.");
		// Appends 20 lines, each introduced by a % separator after the heading.
		for (int i = 1; i <= 20; i++) {
			codes.append("%Code ").append(i).append(" - unused");
		}
		session(codes.toString());
		act("wait 200");
		assertTrue(shows("@whi@Code 1 - unused", 1, UiTheme.textBody));
		// 0xffff0000 is opaque pure red in the frame's ARGB form.
		assertTrue("@red@ is drawn red", Arrays.stream(program.frame()).anyMatch(c -> c == 0xffff0000));
		// Scrolling 5 steps moves code 1 out of view and brings code 8 into it.
		act("wheel 256 350 5", "wait 200");
		assertFalse(shows("@whi@Code 1 - unused", 1, UiTheme.textBody));
		assertTrue(shows("@whi@Code 8 - unused", 1, UiTheme.textBody));
		act("tap 255 488", "wait 200");
		assertFalse(shows("@whi@Code 8 - unused", 1, UiTheme.textBody));
	}

	@Test
	public void pointsExchangeSendsTheAmountAndTracksASkill() throws Exception {
		// The second skill starts at 1250 XP and, once the client sends "train", the script raises
		// it to 1400.
		session("login set S_WANT_OPENPK_POINTS 1", "send vars points=1500", "send skills 1/1/0 10/10/1250", "expect CHAT text=train",
				"send skills 1/1/0 10/10/1400");
		command("::points");
		assertTrue(shows("Points: 1500", 3, UiTheme.goldHot));
		act("tap 320 331", "type 500", "key ENTER", "wait 300");
		assertTrue(sent("POINTS_EXCHANGE amount=500"));
		// The chat line takes its tap while the panel is open.
		command("::trackskill");
		assertTrue(shows("Select a skill to track", 3, UiTheme.goldHeader));
		assertTrue(shows("Points: 1500", 3, UiTheme.goldHot));
		act("tap 205 388", "wait 300", "tap 416 300", "wait 300");
		assertTrue(sent("POINTS_EXCHANGE closed"));
		// The tracked XP is shown with a thousands separator.
		assertTrue(shows("Defense XP: 1,250", 1, UiTheme.goldHot));
		command("train");
		assertTrue(shows("Defense XP: 1,400", 1, UiTheme.goldHot));
	}

	@Test
	public void mountGuideFollowsTheLapOutlinesTheNextFenceAndAnswersTheStablemaster() throws Exception {
		session("send position 1 550 731",
				"send message @yel@Void Circuit | Lap 0/6 | Started | Next: the Void handholds. | Limit: 15 minutes.",
				"expect COMMAND text=next", "send message @yel@Void Circuit | Lap 1/6 | Fall | A stone tilts and you tumble into the channel.",
				"expect COMMAND text=next",
				"send menu What mounts do you have?|I lost my mount.|Stable a mount for me.|How do I ride?|Nothing today.");
		assertTrue(shows("Next 1/6: the Void handholds", 0, UiTheme.title));
		// Its fence, 12 tiles west and 10 north of the player, is outlined with the arrow over its tile.
		int w = program.client.getGameWidth();
		int[] frame = program.frame();
		int arrow = 0;
		// Scans a 48 x 48 square that starts 16 pixels before the corner of tile (562, 721), which
		// is 12 in x and 10 in y from the player's 550,731. It counts pixels of the arrow's
		// colour.
		for (int y = program.client.tileScreenY(721) - 16; y < program.client.tileScreenY(721) + 32; y++) {
			for (int x = program.client.tileScreenX(562) - 16; x < program.client.tileScreenX(562) + 32; x++) {
				arrow += frame[y * w + x] == 0xffd2f4ff ? 1 : 0;
			}
		}
		assertTrue(arrow > 0);
		command("::next");
		assertTrue(shows("Fall 1 - continue at the Void handholds | Falls: 1", 0, UiTheme.caption));
		command("::next");
		// Each Stablemaster card shows its item's picture: the Horse's and the Horseshoes'.
		for (int item : new int[] {1689, 1695}) {
			// The full-alpha bits are OR'd into the sprite's first pixel, so it can be compared
			// with the frame's opaque ARGB values.
			int colour = 0xff000000 | program.client.getItemSprite(Definitions.getItemDef(item)).getPixel(0);
			assertTrue(Arrays.stream(program.frame()).anyMatch(c -> c == colour));
		}
		// The tap lands on the first card, which the client answers as index=0.
		act("tap 136 300", "wait 300");
		assertTrue(sent("MENU_ANSWER index=0"));
	}
}
