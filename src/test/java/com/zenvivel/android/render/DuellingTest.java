/*
 * Exercises the duelling screens: the scripted server sends tagged messages and menus, the player
 * logs in, and taps and keys go to fixed points on the 512 x 752 screen. Results are read two
 * ways. sent counts COMMAND lines with a given text in the log, and shows and count compare the
 * frame with text drawn by Canvas or with one colour. hub builds the masters hub message from the
 * shared T token, a revision, a coin total and the three MASTERS records. T, A and RANK are reused
 * unchanged as message fields.
 */
package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import app.history.UiTheme;
import data.Definitions;
import graphics.Canvas;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The duelling jobs as the program runs them, on the default 512 x 752 screen. */
public class DuellingTest extends ProgramTest {

	private static final String T = "0123456789abcdef0123456789abcdef";
	private static final String A = "1:34:42:575:576:568:0:0:0:0:81:226";
	private static final String MASTERS = "1,3,The Challenger,Learn,Bold,1,1,250000," + A + ";2,3,The Tactician,Read,Switch,0,0,500000,"
			+ A + ";3,3,The Grand Master,Master,All,0,0,1000000," + A;
	private static final String RANK = "@vsskrank@v2|abc123|";


	/** Starts the program with the stand-in's script, logs in, then plays the input lines. */
	private void run(List<String> script, String... input) throws Exception {
		program.start(script, new PrintStream(log, true));
		int cx = program.client.getGameWidth() / 2;
		int top = program.client.getGameHeight() / 2 - 90;
		List<String> lines = new ArrayList<>(Arrays.asList("wait 300", "tap " + cx + " " + (top + 45), "type player",
				"tap " + cx + " " + (top + 80), "type secret", "key ENTER", "wait 1200"));
		lines.addAll(Arrays.asList(input));
		program.replay(lines, null);
	}

	private void input(String... lines) throws Exception {
		program.replay(Arrays.asList(lines), null);
	}

	private int sent(String command) {
		// Pipes are escaped because split takes a regex. Limit -1 keeps a trailing empty piece, so
		// a match that ends the log still counts.
		return log.toString().split("client: COMMAND text=" + command.replace("|", "\\|"), -1).length - 1;
	}

	private static String hub(int revision, long coins) {
		return "send message @vsmasters@v2|hub|" + T + "|" + revision + "|" + coins + "|0|own|1|60,65,60,61|0,1|" + MASTERS + "|0,0";
	}

	/** Whether the frame shows text as Graphics draws it there. */
	private boolean shows(String text, int x, int y, int colour, int font) throws Exception {
		// The text is drawn onto a blank canvas of the game's size. Every canvas pixel of exactly
		// that colour must match the frame, and at least one must exist, so text clipped
		// off-screen fails instead of passing on zero pixels.
		Canvas expected = new Canvas(program.client.getGameWidth(), program.client.getGameHeight());
		expected.drawString(text, x, y, colour, font);
		int[] frame = program.frame();
		int drawn = 0;
		for (int i = 0; i < frame.length; i++) {
			// Canvas pixels carry full alpha, so the plain RGB colour gets 0xff000000 added before
			// comparing.
			if (expected.pixels[i] == (0xff000000 | colour)) {
				if (frame[i] != expected.pixels[i]) {
					return false;
				}
				drawn++;
			}
		}
		return drawn > 0;
	}

	private int count(int colour) throws Exception {
		int n = 0;
		for (int pixel : program.frame()) {
			// As in shows, an RGB argument is widened to opaque ARGB; pixels with other alpha
			// never match.
			n += pixel == (0xff000000 | colour) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void duelMastersGuideLadderChallengeAndLeaderboard() throws Exception {
		run(Arrays.asList(hub(1, 300000), "expect COMMAND text=masters board",
				"send message @vsmasters@v2|board|" + T + "|2|1|2|1,Alice,3,0;2,Bob,2,1", "expect COMMAND text=masters open",
				hub(3, 100000)));
		// The guide opens on page 1 of 8, and tapping (376, 609) moves it to page 2.
		assertTrue(shows("1/8  Before your first fee", 28, 141, UiTheme.goldTitle, 1));
		input("tap 376 609");
		assertTrue(shows("2/8  Stats and modes", 28, 141, UiTheme.goldTitle, 1));
		// Enter ladder, Challenge, then Pay the fee in the dialog.
		input("tap 376 645", "tap 134 609", "tap 146 446", "wait 300", "tap 134 645", "wait 600");
		// The challenge carries the same T token the hub sent, so a stale or different token would
		// show up as a count of 0.
		assertEquals(1, sent("masters challenge " + T + " 1 1"));
		assertTrue(shows("Alice", 68, 145, UiTheme.textBody, 0));
		// Back to the ladder with 100,000 coins: Challenge and Pay send nothing.
		input("tap 376 645", "wait 600", "tap 134 609", "tap 146 446", "wait 300");
		// A prefix count of 1 covers every challenge variant, so the second Challenge and Pay sent
		// nothing at all.
		assertEquals(1, sent("masters challenge"));
	}

	@Test
	public void duelMastersArenaPopupTakesTheTapsOnItsXOverTheOptionsButton() throws Exception {
		run(Arrays.asList("send message @vsmasters@v2|arena|" + T + "|1|PREP|" + T + "|1|250000|own|594,401,0,744|NONE|45|66,66|5|" + A),
				"wait 300", "tap 485 14", "wait 300");
		// The tap at (485, 14) lands on the arena popup's X, which lies over the Options button;
		// the leave dialog proves the popup took the tap.
		assertTrue(showsAnywhere("LEAVE THIS ATTEMPT?", 4, UiTheme.goldTitle));
		// Keep playing: the Options panel did not open under the dialog.
		input("tap 364 446", "wait 300");
		assertFalse(showsAnywhere("LEAVE THIS ATTEMPT?", 4, UiTheme.goldTitle));
		// No white Dueling Chips text means the Options panel under the dialog never opened.
		assertFalse(showsAnywhere("Dueling Chips", 1, 0xffffff));
	}

	@Test
	public void duelingGuildMenuAnswersTheTappedRowAndItsX() throws Exception {
		run(Arrays.asList("send menu Challenge|Rewards|Leave|@vsguild@v1\\|boxer\\|\\|Master 1 of 6\\|Fight.~Free.",
				"expect MENU_ANSWER", "send menu Challenge|Leave|@vsguild@v1\\|pure\\|\\|Master 2 of 6\\|"), "tap 256 410", "wait 800");
		// Tapping (256, 410) answers the first menu with index 1. The X at (446, 320) answers the
		// second with index 2 and leaves no blocking dialog.
		assertTrue(log.toString(), log.toString().contains("client: MENU_ANSWER index=1"));
		input("tap 446 320", "wait 300");
		assertTrue(log.toString().contains("client: MENU_ANSWER index=2"));
		assertFalse(program.client.isBlockingDialogOpen());
	}

	@Test
	public void guildRewardShowsTheMastersItemAndRefusesAnotherItem() throws Exception {
		// The placeholder pictures of the sprite table: one solid colour each, the axe's not the sword's.
		run(Arrays.asList("send message @vsguildreward@v1|2|594|2|0", "send message @vsguildreward@v1|2|593|3|0"), "wait 300");
		// count adds alpha back, so alpha is masked off here to get the plain RGB it expects.
		int axe = program.client.getItemSprite(Definitions.getItemDef(594)).getPixel(0) & 0xffffff;
		int sword = program.client.getItemSprite(Definitions.getItemDef(593)).getPixel(0) & 0xffffff;
		assertTrue(count(axe) > 0);
		// Only the first reward, for item 594, is drawn; the second message's item 593 never
		// appears, and Enter clears the axe too.
		assertEquals(0, count(sword));
		input("key ENTER");
		assertEquals(0, count(axe));
	}

	@Test
	public void stakeKingBuildIsConfirmedOnlyAtExactlyTheCombatGoal() throws Exception {
		run(Arrays.asList("send message @vsarena@stakeking:v1|state|stats|none|90|waiting|0|0|0|0|0|0|3|"), "wait 300");
		List<String> taps = new ArrayList<>();
		// The eight taps on (369, 396) come before the strength taps the comment below traces.
		for (int i = 0; i < 8; i++) {
			taps.add("tap 369 396");
		}
		// Strength 20 -> 62: combat 60; confirm does nothing. 65: combat 62, nothing either.
		taps.addAll(Arrays.asList("tap 329 396", "tap 329 396", "tap 381 480", "tap 329 396", "tap 329 396", "tap 329 396",
				"tap 381 480", "wait 300"));
		input(taps.toArray(new String[0]));
		assertEquals(0, sent("stakekingbuild"));
		input("tap 289 396", "tap 381 480", "wait 300");
		// The tap at (289, 396) takes strength from 65 to 64, which meets the goal, so confirm at
		// (381, 480) sends 60 64 60 once.
		assertEquals(1, sent("stakekingbuild 60 64 60"));
	}

	@Test
	public void stakeKingStatusCountdownReviewBarAndRankings() throws Exception {
		run(Arrays.asList("send message " + RANK + "0|hello|1768435200000|5",
				"send message @vsarena@stakeking:v1|state|active|pot|20|fighter|60|63|60|61|61|1|0|Bob", "wait 2500",
				"send message @vsarena@stakeking:v1|state|arena|none|0|winner|60|63|60|61|61|1|0|",
				"send message @vsexec@v3|0|review|1|5001|1", "send message @vsexec@v3|0|page|1|AVAILABLE|3|4|1|1|1|0|1",
				"send message @vsexec@v3|0|impact|1000|1600|600|1|CORRECT|12|2|1|1.5|0.5|3:4|"));
		Canvas card = new Canvas(1, 1);
		// POT is centred, so x is 256 minus half its font-5 width. The 1x1 canvas is used only to
		// measure that width.
		assertTrue(shows("POT", 256 - card.textWidth(5, "POT") / 2, 341, UiTheme.goldHot, 5));
		input("wait 1500");
		// Four of five counts as 80% on the review bar once the extra 1.5 s has passed.
		assertTrue(shows("80% execution  (4/5)", 125, 107, UiTheme.textBody, 0));
		input("tap 237 133", "tap 315 54", "wait 500");
		// Tapping (237, 133) asks for review 5001. Tapping (315, 54) asks for the rankings with
		// request id 1.
		assertEquals(1, sent("stakekingreview 1 5001"));
		assertEquals(1, sent("stakekingrank board abc123 1 61 S000013 0"));
	}

	@Test
	public void championshipsPageTimeOutRetryAndClaim() throws Exception {
		// The %d is filled with 0 for the first page and 10 for the later one, matching the 10 in
		// the later request. For that page the entry's rank becomes 11.
		String page = "|begin|board|7|61|S000013|%d|1|12|closed|1767225600000|1769904000000|2";
		String entry = "|entry|r0|104|player|1|120|3|40|2|10|104|1";
		run(Arrays.asList("send message " + RANK + "0|hello|1768435200000|5",
				"send message @vsarena@stakeking:v1|state|arena|none|0|waiting|60|63|60|61|61|1|0|",
				"expect COMMAND text=stakekingrank board", "send message " + RANK + "1" + String.format(page, 0),
				"send message " + RANK + "1" + entry, "send message " + RANK + "1|reward|none|0|-", "send message " + RANK + "1|end|board|7|2",
				"expect COMMAND text=stakekingrank board abc123 2", "wait 9000", "expect COMMAND text=stakekingrank board abc123 4",
				"send message " + RANK + "4" + String.format(page, 10),
				"send message " + RANK + "4" + entry.replace("|1|120|", "|11|120|"), "send message " + RANK + "4|reward|owed|1|player",
				"send message " + RANK + "4|end|board|7|2"), "tap 315 54", "wait 800");
		assertTrue(shows("player", 71, 333, UiTheme.textBody, 1));
		// The script leaves request 2 unanswered through its 9-second wait, so within 10.5 s the
		// client gives up and shows the unavailable panel.
		input("tap 459 459", "wait 10500");
		assertEquals(1, sent("stakekingrank board abc123 2 61 S000013 10"));
		assertTrue(shows("Standings unavailable", 18, 212, UiTheme.goldTitle, 1));
		input("tap 68 259", "wait 800", "tap 450 501", "wait 300");
		// The timed-out request used up id 3.
		assertEquals(1, sent("stakekingrank board abc123 4 61 S000013 10"));
		// The claim goes out with id 5, one past the retried request, because that reply marked
		// player's reward as owed.
		assertEquals(1, sent("stakekingrank claim abc123 5 player"));
	}

	@Test
	public void duelingChipsHotkeysEquipTheirSetWithAnEmptyChatLine() throws Exception {
		run(Arrays.asList("send message @vsduelchips@v1|live|77|stakeking", "expect COMMAND text=duelchips",
				"send message @vsduelchips@v1|coach|77|1|1|0|401|2", "expect COMMAND text=duelchips equip 1006",
				"send message @vsduelchips@v1|coach|77|2|4|3|0|0"), "key 1", "wait 500");
		// The step and, under it, its piece; the HUD over the Map button takes the tap there.
		int x = program.client.getHudRight() - 234;
		// The text checks use the HUD's own corner, so they follow the HUD and not fixed screen
		// points.
		int y = program.client.getHudBottom() - 20;
		assertTrue(shows("Coach 1: row 1, column 0, choice 2", x, y, UiTheme.goldHeader, 0));
		assertTrue(shows("Rune plate mail body", x, y + 14, UiTheme.goldHeader, 0));
		input("tap 480 622", "key 1", "key 4", "tap 100 700", "type x", "key 3", "wait 300");
		// The tap at (480, 622) over the Map button went to the HUD, so the map target stays
		// hidden.
		assertFalse(program.client.mapTarget.isVisible());
		assertEquals(1, sent("duelchips equip 593"));
		assertEquals(1, sent("duelchips equip 1006"));
		// Key 3 came after x was typed into the chat line, so no equip of 401 was sent; keys 1 and
		// 4, pressed while the line was empty, each sent one.
		assertEquals(0, sent("duelchips equip 401"));
		// The won step (piece 0) names no piece.
		assertTrue(shows("Coach 2: won", x, y, UiTheme.goldHeader, 0));
		assertFalse(shows("Unknown item", x, y + 14, UiTheme.goldHeader, 0));
	}

	@Test
	public void duelingChipsKeyAndItemsSetInTheOptionsAreSavedAndEquipAfterARestart() throws Exception {
		// During a coached duel: Options, its Dueling Chips row; chip 1's key 7, chip 4's items (keys that the dialog takes); close, restart, Log in with the saved account.
		run(Arrays.asList("send message @vsduelchips@v1|live|77|stakeking", "send message @vsduelchips@v1|coach|77|1|1|0|401|2",
				"expect CHAT text=duel", "send message @vsduelchips@v1|live|78|stakeking"), "wait 300", "tap 476 13", "tap 390 216",
				"tap 216 319", "type 7", "key ENTER", "tap 310 394", "key 4", "key 0", "key 0", "key ,", "key 4", "key 0", "key 1", "key ENTER", "tap 372 289", "restart",
				"tap 256 409", "wait 1000", "tap 100 700", "type duel", "key ENTER", "wait 500", "key 7", "key 4", "wait 300");
		// Both equips are sent once, and only after the restart, so the key and the typed items
		// were read back from the saved options.
		assertEquals(1, sent("duelchips equip 593"));
		assertEquals(1, sent("duelchips equip 400,401"));
	}

	/** The player at 100,100 and a Duel master (type 3) at index 5; a chat line starts the NPC's fury. */
	private void fury() throws Exception {
		// The NPC stands two tiles east of the player on the same row, and the chat line "go" is
		// what the script waits for before sending the fury message.
		run(Arrays.asList("send position 1 100 100", "send npcs 5:3:102:100", "expect CHAT text=go",
				"send message @vsdf@v1|1|5|593|576|4"), "tap 100 700", "type go", "key ENTER", "wait 250");
	}

	@Test
	public void dragonsFuryPlaysItsFramesOverTheActor() throws Exception {
		fury();
		int[] frame = program.frame();
		int lit = 0;
		for (int y = 280; y < 380; y++) {
			for (int x = 250; x < 330; x++) {
				int pixel = frame[y * program.client.getGameWidth() + x] & 0xffffff;
				// Pixels in the box that are none of these three colours count as lit. Over 100
				// means the fury frames were drawn, and no 0xffd040 pixel means the frameless cut
				// was not.
				lit += pixel != 0x1e3c1e && pixel != 0xffff00 && pixel != 0xffffff ? 1 : 0;
			}
		}
		assertTrue(lit > 100);
		assertEquals(0, count(0xffd040));
	}

	@Test
	public void dragonsFuryOnALowMemoryDeviceIsTheFramelessDoubleCut() throws Exception {
		// Robolectric's shadow marks the device as low on memory before fury starts, so the client
		// draws the frameless double cut in 0xffd040 instead of the frames.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setIsLowRamDevice(true);
		fury();
		assertTrue(count(0xffd040) > 20);
	}
}
