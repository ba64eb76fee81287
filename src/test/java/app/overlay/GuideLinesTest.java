/*
 * Feeds each guide overlay one valid server line and variants that break a single field, count or
 * length. The overlays are the quest helper, the start tracker, the tutorial, the slayer panel and
 * the patch notes. Each variant is claimed but changes nothing, until the valid line shows the
 * guide. One GameClient field serves every overlay. Two tests switch on static ClientConfig flags,
 * which @After turns off again.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import orsc.ClientConfig;
import orsc.GameClient;

/** The server lines the guides parse: what each claims, and the malformed or over-long lines it refuses. */
public class GuideLinesTest {

	/**
	 * JUnit builds a new test instance per test method, so each test gets its own client.
	 */
	private final GameClient client = new GameClient(512, 346);

	@After
	public void switchesOff() {
		// These flags are static and outlive the test that set them; without the reset, later
		// tests would see slayer and patch notes enabled.
		ClientConfig.S_WANT_SLAYER = false;
		ClientConfig.S_WANT_PATCH_NOTES = false;
	}

	@Test
	public void questHelperRefusesStepsWithBadCountsOrFields() {
		QuestOverlay quest = new QuestOverlay(client);
		String step = "@vsqh@v1|step|3|1|4|2|5|Cook's Helper|4|-1|100|866|2|1|0||Bring a meal|For the feast.";
		// A v2 line is not claimed at all; the refused v1 lines below return true, meaning taken
		// off chat.
		assertFalse(quest.handleMessage("@vsqh@v2|step"));
		// These lines break, in turn: step 6 against a count of 5, an extra field, a 1 in a field
		// that must be 0, and a 601-character text.
		assertTrue(quest.handleMessage(step.replace("|2|5|", "|6|5|")));
		assertTrue(quest.handleMessage(step + "|more"));
		assertTrue(quest.handleMessage(step.replace("|1|0||", "|1|1||")));
		assertTrue(quest.handleMessage(step.replace("For the feast.", "x".repeat(601))));
		assertFalse(quest.isQuestActive());
		assertTrue(quest.handleMessage(step));
		assertEquals(3, quest.getTrackedQuestId());
	}

	@Test
	public void startTrackerTakesOnlyAStagesOwnNumberOutOfNine() {
		QuestTracker tracker = new QuestTracker(client);
		String prefix = "@cya@LUMBRIDGE START @whi@";
		// Without the colour prefix the line is not a tracker line and returns false.
		assertFalse(tracker.parseMessage("LUMBRIDGE START [4/9 CHOP] Chop"));
		// These lines break, in turn: a total of 8, stage 5 labelled CHOP, stage 4 labelled SAIL,
		// and a 200-character text.
		assertTrue(tracker.parseMessage(prefix + "[4/8 CHOP] Chop a tree"));
		assertTrue(tracker.parseMessage(prefix + "[5/9 CHOP] Chop a tree"));
		assertTrue(tracker.parseMessage(prefix + "[4/9 SAIL] Chop a tree"));
		assertTrue(tracker.parseMessage(prefix + "[4/9 CHOP] " + "x".repeat(200)));
		assertFalse(tracker.isShowing());
		assertTrue(tracker.parseMessage(prefix + "[4/9 CHOP] Chop a tree"));
		assertTrue(tracker.isShowing());
	}

	@Test
	public void tutorialRefusesLineBreaksBadTargetsAndExtraFields() {
		TutorialOverlay tutorial = new TutorialOverlay(client);
		String step = "@vstut@v1|step|7|open-map|2|5|The world map|ui|7|-1|-1|0|Open the map.";
		assertFalse(tutorial.handleMessage("@vstut@v2|state|1|tutorial|0"));
		// These lines break, in turn: a trailing newline, ui target 12 where 7 is accepted, step 6
		// of 5, and an extra field.
		assertTrue(tutorial.handleMessage(step + "\n"));
		assertTrue(tutorial.handleMessage(step.replace("|ui|7|", "|ui|12|")));
		assertTrue(tutorial.handleMessage(step.replace("|2|5|", "|6|5|")));
		assertTrue(tutorial.handleMessage(step + "|more"));
		assertFalse(tutorial.isPanelVisible());
		assertTrue(tutorial.handleMessage(step));
		assertTrue(tutorial.isPanelVisible());
	}

	private static void batch(SlayerPanel slayer, String... lines) {
		for (String line : lines) {
			// Every line in a batch must be claimed, whatever the panel does with it.
			assertTrue(slayer.handleServerMessage("@vssl@v1|" + line));
		}
	}

	@Test
	public void slayerAppliesOnlyWholeNewerBatchesWithStats() {
		ClientConfig.S_WANT_SLAYER = true;
		SlayerPanel slayer = new SlayerPanel(client);
		String stat = "stat|40|120|3|12|1|0|30|1";
		// Neither a stat with no begin nor a begin padded with 600 empty fields opens a batch that
		// later lines complete.
		batch(slayer, stat, "end");
		assertTrue(slayer.handleServerMessage("@vssl@v1|begin|500|1" + "|".repeat(600)));
		batch(slayer, stat, "end");
		// A whole batch with a task but no stat line still leaves the panel hidden.
		batch(slayer, "begin|1000|1", "task|1|8|15|1|Goblins|Field|Note", "end");
		assertFalse(slayer.isVisible());
		batch(slayer, "begin|1000|1", stat, "end");
		assertTrue(slayer.isVisible());
		slayer.hide();
		// Batch 900 is older than the applied 1000, so it does not reopen the hidden panel.
		batch(slayer, "begin|900|1", stat, "end");
		assertFalse(slayer.isVisible());
	}

	@Test
	public void patchNotesTakeReleasesOnlyAfterAStateWithinTheirLimits() {
		ClientConfig.S_WANT_PATCH_NOTES = true;
		UpdateNotesPanel notes = new UpdateNotesPanel(client);
		String release = "@vspn@v1|rel|0|3|2026-12-01|Winter update|Snow falls.";
		// A release arriving before any state is dropped; a state with 65 is refused, and after
		// the valid state the title is still empty until a release is sent again.
		assertTrue(notes.handleMessage(release));
		assertTrue(notes.handleMessage("@vspn@v1|state|3|2|65"));
		assertFalse(notes.canShow());
		assertTrue(notes.handleMessage("@vspn@v1|state|3|2|2"));
		assertEquals("", notes.getLatestTitle());
		// A 49-character title is refused; the original title is accepted.
		assertTrue(notes.handleMessage(release.replace("Winter update", "x".repeat(49))));
		assertEquals("", notes.getLatestTitle());
		assertTrue(notes.handleMessage(release));
		assertEquals("Winter update", notes.getLatestTitle());
		assertTrue(notes.hasUnseen());
		assertTrue(notes.handleMessage("@vspn@v1|seen|3"));
		// An older seen number does not bring back the unseen flag cleared by seen 3.
		assertTrue(notes.handleMessage("@vspn@v1|seen|1"));
		assertFalse(notes.hasUnseen());
	}
}
