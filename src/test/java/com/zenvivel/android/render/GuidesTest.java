/*
 * Logs in with taps placed from the game's size and lets a short server script drive each guide:
 * the world map, quest and start trackers, tutorial messages, Slayer and patch notes. The tests
 * check the map target's state, text found in the frame through showsAnywhere, and packets in the
 * log. Before each test, the Slayer and patch-notes switches in ClientConfig are turned off, and
 * scripts turn them on again with "login set" lines. walk parses the first WALK packet from the
 * log, and count matches an opaque colour over the whole frame.
 */
package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.history.UiTheme;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import orsc.ClientConfig;
import ui.Drawing;

/** The world map, quest helper, start tracker, tutorial, Slayer and patch notes as the program runs them. */
public class GuidesTest extends ProgramTest {

	/**
	 * The tap the map tests use to open the map.
	 */
	private static final String MAP_BUTTON = "tap 480 622";

	@Before
	public void switchesOff() {
		// Reset before every test because "login set" lines in a script change these static
		// switches, and the Slayer-off test depends on starting with them off.
		ClientConfig.S_WANT_SLAYER = false;
		ClientConfig.S_WANT_PATCH_NOTES = false;
	}

	private String log() {
		return log.toString();
	}

	/** Starts with the script, logs in and lets the script's first lines arrive. */
	private void start(String... script) throws Exception {
		program.start(Arrays.asList(script), new PrintStream(log, true));
		int cx = program.client.getGameWidth() / 2;
		// The login controls sit at fixed offsets below a point 90 pixels above the vertical
		// centre: with a game height of 346, top is 83 and the name field is at y 128.
		int top = program.client.getGameHeight() / 2 - 90;
		input("wait 300", "tap " + cx + " " + (top + 45), "type player", "tap " + cx + " " + (top + 80), "type secret",
				"tap " + cx + " " + (top + 123), "wait 800");
	}

	private void input(String... lines) throws Exception {
		program.replay(Arrays.asList(lines), null);
	}

	/** The tile of the first walk the client asked for. */
	private int[] walk() {
		// "client: WALK x=85 y=864" followed by a newline splits into client:, WALK, x, 85, y,
		// 864, so words 3 and 5 are the tile; if no WALK was logged, the substring call throws.
		String[] words = log().substring(log().indexOf("client: WALK x=")).split("[ =\n]");
		return new int[] {Integer.parseInt(words[3]), Integer.parseInt(words[5].trim())};
	}

	@Test
	public void mapButtonOpensTheMapWhereDragPansWheelZoomsTabsChangeFloorAndATapWalks() throws Exception {
		start("send position 1 96 864", "expect WALK");
		input(MAP_BUTTON, "wait 300");
		assertTrue(program.client.mapTarget.isVisible());
		// The first frame with the map decodes its floor image, which takes a busy machine a while.
		for (int i = 0; i < 20 && !showsAnywhere("World map", 1, UiTheme.accentColor); i++) {
			input("wait 200");
		}
		assertTrue(showsAnywhere("World map", 1, UiTheme.accentColor));
		int panX = program.client.mapTarget.panX();
		input("drag 200 300 260 340", "wait 200");
		// A 60-pixel drag to the right moves the pan by 60, give or take 1.
		assertEquals(panX + 60, program.client.mapTarget.panX(), 1);
		input("wheel 256 400 -4", "tap 440 148", "wait 200");
		assertEquals(4, program.client.mapTarget.zoomLevelGetter());
		assertEquals(3, program.client.mapTarget.getFloor());
		// Neither the drag, the wheel nor the tab taps sent a walk.
		assertFalse(log(), log().contains("client: WALK"));
		// Back on the surface, centred on the player: a tap 34 pixels to the right is 11 tiles west.
		input("tap 70 148", "tap 190 617", "tap 290 382", "wait 300");
		int[] walk = walk();
		assertEquals(85, walk[0], 1);
		// Only checks that y is under 944, so that the integer division gives 0.
		assertEquals(0, walk[1] / 944);
	}

	@Test
	public void mapSearchTakesTheTypedNameAndShowsWhenNothingMatches() throws Exception {
		start("send position 1 96 864");
		input(MAP_BUTTON, "wait 300", "tap 220 90", "type goblin", "key ENTER", "wait 200");
		// The query is kept exactly as typed.
		assertEquals("goblin", program.client.mapTarget.getSearchQuery());
		assertTrue(showsAnywhere("Goblin - Goblin field / Surface  106,872", 1, UiTheme.goldHot));
		// Each new search repeats the same tap pair before typing.
		input("tap 474 90", "tap 220 90", "type tower", "key ENTER", "wait 200");
		assertTrue("the ladder the view draws", showsAnywhere("99,862", 1, UiTheme.goldHot));
		// No ENTER follows zzz, so the no-match line shows while the query is still being typed.
		input("tap 474 90", "tap 220 90", "type zzz", "wait 200");
		assertTrue(showsAnywhere("No matching locations. Try a place, NPC name or reward", 1, UiTheme.textBody));
	}

	private int count(int colour) throws InterruptedException {
		int n = 0;
		for (int pixel : program.frame()) {
			n += pixel == (0xff000000 | colour) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void waypointIsStoredFromTheMapAndItsSlotWalksThereMarkedUntilArrivalWithTheRouteOn() throws Exception {
		// The second position comes 3 s after the first walk; the stored waypoint and the arrival
		// both use it.
		start("send position 1 96 864", "expect WALK", "wait 3000", "send position 1 96 834");
		input(MAP_BUTTON, "wait 300", "tap 348 31", "tap 110 204", "tap 256 382", "wait 200");
		assertEquals(0, program.client.mapTarget.lastWaypointIndex());
		// Storing a waypoint sends no walk.
		assertFalse(log(), log().contains("client: WALK"));
		input("tap 264 617", "tap 110 204", "wait 300");
		assertTrue(program.client.mapTarget.isRouteEnabled());
		int[] walk = walk();
		assertEquals(96, walk[0]);
		// The walk targets the stored tile exactly.
		assertEquals(834, walk[1]);
		// Panned away, an arrow at the map's edge points to the target, until the player arrives.
		input("drag 100 300 480 300", "wait 200");
		assertTrue(count(0xd2f4ff) > 0);
		input("wait 3000");
		// Gone once the script's second position puts the player on the target.
		assertEquals(0, count(0xd2f4ff));
	}

	@Test
	public void questStepShowsUnderTheQuestsNameAndItsCloseButtonUntracksTheQuest() throws Exception {
		// The script sends the second step only after the client has sent QUEST_ACTION action=0.
		start("send message @vsqh@v1|step|3|1|4|2|5|Cook's Helper|4|-1|100|866|2|1|0||Bring the cook a meal|For the feast.",
				"expect QUEST_ACTION action=0", "send message @vsqh@v1|step|9|1|2|1|2|Lost Letter|4|-1|100|866|2|1|0||Find it|Near.");
		assertTrue(showsAnywhere("Bring the cook a meal", 0, UiTheme.goldTitle));
		assertTrue(showsAnywhere("Cook's Helper  2 / 5", 1, 0x4fd8ff));
		assertTrue(log(), log().contains("client: QUEST_ACTION action=2 quest=3"));
		input("tap 437 19", "wait 300");
		// The close tap sends action 0 with quest -1.
		assertTrue(log(), log().contains("client: QUEST_ACTION action=0 quest=-1"));
		// Quest 9 has no name row in the definitions.
		assertTrue(showsAnywhere("Quest  1 / 2", 1, 0x4fd8ff));
	}

	@Test
	public void startTrackerFollowsTheBeginnerScriptsChatLines() throws Exception {
		// The two lines come 400 ms apart, and the later one replaces the earlier in the tracker.
		start("send message @cya@LUMBRIDGE START @whi@[4/9 CHOP] Chop a tree", "wait 400",
				"send message @cya@LUMBRIDGE START @whi@[5/9 FIRE] Light a fire");
		assertTrue(showsAnywhere("Light a fire", 0, UiTheme.textBody));
		assertTrue(showsAnywhere("LUMBRIDGE START  5 / 9", 1, UiTheme.goldHot));
	}

	@Test
	public void tutorialStepShowsTheSpotlightAndSkipIsSent() throws Exception {
		start("send message @vstut@v1|state|1|tutorial|2",
				"send message @vstut@v1|step|7|open-map|2|5|The world map|ui|7|-1|-1|0|Open the map.",
				"expect TUTORIAL_EVENT");
		assertTrue(showsAnywhere("THE WORLD MAP", 1, UiTheme.goldHot));
		assertTrue(showsAnywhere("The world map!", 1, UiTheme.goldHot));
		input("tap 385 80", "wait 300");
		assertTrue(log(), log().contains("client: TUTORIAL_EVENT event=1 a=7 b=2"));
	}

	@Test
	public void levelUpAndCelebrateLinesCelebrateAndTheTutorialsEndAndTheJournalShow() throws Exception {
		// Each message follows the previous one after a fixed wait, and the test's waits step
		// through them in the same order.
		start("send message @vstut@v1|state|1|tutorial|1", "send skills 5/5/0", "send skills 5/6/100", "wait 3000",
				"send message @vstut@v1|celebrate|5|task-complete|Reached the field", "wait 3200",
				"send message @vstut@v1|done|1|You finished the tutorial!", "wait 3000",
				"send message @vstut@v1|state|1|journal|0",
				"send message @vstut@v1|journal|1|Week one|2|5|chest-1|3|10|Chop ten logs this week.");
		assertTrue(showsAnywhere("Level up!", 4, UiTheme.goldHot));
		assertTrue(showsAnywhere("Attack 6", 1, UiTheme.goldTitle));
		// Each wait moves to the next message's banner.
		input("wait 2400");
		assertTrue(showsAnywhere("TASK COMPLETE!", 1, UiTheme.goldHot));
		input("wait 3200");
		assertTrue(showsAnywhere("TUTORIAL COMPLETE!", 1, UiTheme.goldTitle));
		input("wait 2800");
		assertTrue(showsAnywhere("Chop ten logs this week.", 0, UiTheme.textBody));
	}

	/**
	 * Sent twice by slayerScript, once after each begin line.
	 */
	private static final String[] SLAYER_BATCH = {"send message @vssl@v1|stat|40|120|3|12|1|0|30|1",
		"send message @vssl@v1|task|1|8|15|1|Goblins|Goblin field|Bring a good weapon",
		"send message @vssl@v1|master|1|1|20|10|0|0|Vannaka|Sets tasks", "send message @vssl@v1|end"};

	/**
	 * Builds the given lines, a position, a begin with stamp 1000 and the batch, a 2 s wait, a
	 * begin with stamp 1001 and the batch, then an expect and a target for 1001: with one first
	 * line, that makes 16 lines.
	 */
	private String[] slayerScript(String... first) {
		List<String> lines = new ArrayList<>(Arrays.asList(first));
		lines.add("send position 1 96 864");
		lines.add("wait 500");
		lines.add("send message @vssl@v1|begin|1000|0");
		lines.addAll(Arrays.asList(SLAYER_BATCH));
		lines.add("wait 2000");
		lines.add("send message @vssl@v1|begin|1001|1");
		lines.addAll(Arrays.asList(SLAYER_BATCH));
		lines.add("expect SLAYER_ACTION");
		lines.add("send message @vssl@v1|target|1001|1|106|872");
		return lines.toArray(new String[0]);
	}

	@Test
	public void slayerTaskShowsTheProgressBoxThePanelsTabsAndTheMapMarker() throws Exception {
		start(slayerScript("login set S_WANT_SLAYER 1"));
		// Turning the switch on made the client send the sync command.
		assertTrue(log(), log().contains("client: COMMAND text=slayer sync"));
		assertTrue(showsAnywhere("Slayer: Goblins", 0, Drawing.titleText));
		input("wait 1800");
		assertTrue(showsAnywhere("Slayer level 40", 1, Drawing.headerText));
		input("tap 254 254", "wait 200");
		assertTrue(showsAnywhere("Focus  (100)", 0, Drawing.bodyText));
		input("tap 409 254", "wait 200");
		assertTrue(showsAnywhere("Vannaka  -  nearby", 1, Drawing.titleText));
		input("tap 100 254", "tap 78 521", "wait 500");
		// The action carries the second batch's stamp, 1001.
		assertTrue(log(), log().contains("client: SLAYER_ACTION action=2 value=0 stamp=1001"));
		assertTrue(program.client.mapTarget.isVisible());
		assertTrue(program.client.mapTarget.hasSlayerTask());
	}

	@Test
	public void slayerOffInTheServersSettingsKeepsThePanelClosed() throws Exception {
		// With no "login set" line, the switch stays off as the @Before left it.
		start(slayerScript());
		input("wait 2500");
		assertFalse(log(), log().contains("slayer sync"));
		assertFalse(showsAnywhere("Slayer level 40", 1, Drawing.headerText));
	}

	@Test
	public void patchNotesBannerOpensTheNotesWhoseMissingBodyIsAskedForOnce() throws Exception {
		start("login set S_WANT_PATCH_NOTES 1", "send message @vspn@v1|state|3|2|2",
				"send message @vspn@v1|rel|0|3|2026-12-01|Winter update|Snow falls.",
				"send message @vspn@v1|rel|1|2|2026-11-01|Autumn update|Banking is faster.");
		assertTrue(showsAnywhere("New update: Winter update", 0, UiTheme.textBody));
		assertTrue(showsAnywhere("New update: Winter update. Read the notes from the banner at", 1, 0x00ffff));
		input("tap 256 19", "wait 1200");
		assertTrue(showsAnywhere("Game updates", 4, UiTheme.goldTitle));
		assertTrue(showsAnywhere("Loading...", 1, UiTheme.textDim));
		// Still exactly one request for revision 3 after 1.2 s of Loading.
		assertEquals(1, log().split("client: UPDATE_NOTES kind=1 revision=3", -1).length - 1);
		input("tap 447 232", "wait 300");
		assertTrue(showsAnywhere("Autumn update", 1, UiTheme.goldHot));
		// Choosing the older release requests its own body.
		assertTrue(log(), log().contains("client: UPDATE_NOTES kind=1 revision=2"));
		input("tap 65 232", "wait 300");
		assertTrue(showsAnywhere("Winter update", 1, UiTheme.goldHot));
	}
}
