package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import orsc.ClientConfig;
import orsc.GameConfig;

/**
 * The world editor's jobs as the program runs them (the README's example input, on the 512 x 752
 * screen): the player stands at 767,3695 in the Sanctum, whose tile (x, y) has its corner at
 * 248 + (x - 767) * 16, 362 + (y - 3695) * 16; below the panel the rows 3707..3713 show.
 */
public class WorldEditorTest extends ProgramTest {

	private static final int PANEL_HEADER = 0xff4a3620;
	private static final int SCENERY_MARK = 0xffb070ff;

	@Before
	public void locked() {
		GameConfig.debugMode = false;
	}

	/** Logs in at the Sanctum with the script's first lines and types ::editor. */
	private void openEditor(String... script) throws Exception {
		List<String> lines = new ArrayList<>(Arrays.asList(script));
		lines.add("send position 1 767 3695");
		program.start(lines, new PrintStream(new java.io.ByteArrayOutputStream(), true));
		input("wait 300", "tap 256 331", "type builder", "tap 256 366", "type secret", "key ENTER", "wait 800",
				"tap 100 700", "type ::editor", "key ENTER", "wait 300");
	}

	private void input(String... lines) throws Exception {
		program.replay(Arrays.asList(lines), null);
		StartProgram.pause(200);
	}

	/** Layer 0 height, 1 colour or 2 floor overlay of world tile (x, y) on plane 3. */
	private int ground(int x, int y, int layer) {
		return program.client.getHeightField().valueAt(3, x + 2304, y - 3 * 944 + 1776, layer);
	}

	private interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s for the client to get there: a busy machine or a resize (thousands of cells) slows it. */
	private void await(Check check) throws Exception {
		for (int i = 0; i < 200 && !check.holds(); i++) {
			StartProgram.pause(100);
		}
	}

	private int pixel(int x, int y) throws Exception {
		return program.frame()[y * program.client.getGameWidth() + x];
	}

	/** The saved draft file's text, "" while there is none. */
	private String draft() throws Exception {
		File file = new File(ClientConfig.F_CACHE_DIR, "landscape-draft.txt");
		return file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	@Test
	public void lockedEditorDoesNotOpen() throws Exception {
		openEditor();
		assertNotEquals(PANEL_HEADER, pixel(12, 12));
	}

	@Test
	public void brushPaintsHeightAndAStrokePaintsTheChosenTextureButNotOnALandmark() throws Exception {
		openEditor("login set debugMode 1");
		assertEquals(PANEL_HEADER, pixel(12, 12));
		// Tile 770,3709, brush 3x3, Ground height 60, Apply.
		input("tap 207 594", "tap 220 371", "tap 368 200", "key 6", "key 0", "key ENTER", "tap 238 416");
		await(() -> ground(769, 3708, 0) == 60);
		assertEquals(60, ground(769, 3708, 0));
		assertEquals(60, ground(771, 3710, 0));
		assertEquals(0, ground(772, 3710, 0));
		// The picker's #8, typed on the soft keyboard and picked with its Enter, turns texture painting on instead; a drag over 766..768.
		int before = pixel(279, 594);
		input("tap 380 277", "type #8");
		assertTrue(program.client.submitChatInput());
		input("drag 279 594 247 594");
		await(() -> ground(765, 3708, 2) == 8);
		assertEquals(8, ground(765, 3708, 2));
		assertEquals(8, ground(769, 3710, 2));
		assertEquals(26, ground(764, 3709, 2));
		assertEquals(0, ground(766, 3709, 0));
		assertNotEquals(before, pixel(279, 594));
		// Landmark 767,3713 (selected: its green outline shows): the whole 3x3 is refused.
		input("tap 256 658", "tap 238 416");
		await(() -> pixel(248, 655) == 0xff00ff00);
		assertEquals(5, ground(767, 3713, 2));
		assertEquals(26, ground(766, 3712, 2));
	}

	@Test
	public void objectIsPickedByIdAndByNamePlacedMovedTurnedAndDeleted() throws Exception {
		openEditor("login set debugMode 1");
		// Objects tab; Browse, #4 (a table), placed on 760,3709.
		input("tap 200 56", "tap 300 258", "key #", "key 4", "key ENTER", "tap 367 594", "tap 238 416");
		// Browse, "torch", placed on 775,3710, moved to 778,3708 and turned.
		input("tap 300 258", "key T", "key O", "key R", "key C", "key H", "key ENTER", "tap 127 610", "tap 238 416",
				"tap 380 200", "tap 79 578", "tap 238 416", "tap 390 291");
		await(() -> pixel(74, 578) == 0xffffffff);
		assertEquals(SCENERY_MARK, pixel(82, 582));
		assertNotEquals(SCENERY_MARK, pixel(130, 612));
		input("tap 236 460");
		await(() -> draft().contains("pair - 0,2,"));
		assertTrue(draft(), draft().contains("pair - 0,4,760,3709,0,0\n"));
		assertTrue(draft(), draft().contains("pair - 0,2,778,3708,2,0\n"));
		// Delete the torch.
		input("tap 238 325", "tap 236 460");
		await(() -> !draft().contains("0,2,"));
		assertNotEquals(SCENERY_MARK, pixel(82, 582));
		assertFalse(draft(), draft().contains("0,2,"));
	}

	@Test
	public void canvasResizesAndASizeOutsideTheLimitsIsRefused() throws Exception {
		openEditor("login set debugMode 1");
		// Size tab: 300 tiles wide is refused.
		input("tap 340 56", "tap 380 284", "key 3", "key 0", "key 0", "key ENTER", "tap 238 416");
		assertEquals(26, ground(783, 3709, 2));
		// The box 757,3690 24 x 24: beyond its two-tile edge the ground becomes void.
		input("tap 380 200", "key 7", "key 5", "key 7", "key ENTER", "tap 380 242", "key 3", "key 6", "key 9", "key 0", "key ENTER",
				"tap 380 284", "key 2", "key 4", "key ENTER", "tap 380 326", "key 2", "key 4", "key ENTER", "tap 238 416");
		await(() -> ground(783, 3709, 2) == 8);
		assertEquals(8, ground(783, 3709, 2));
		assertEquals(24, ground(782, 3709, 2));
		assertEquals(26, ground(780, 3709, 2));
	}

	@Test
	public void strokeIsUndoneAndRedone() throws Exception {
		openEditor("login set debugMode 1");
		// Ground height + once (1), dragged over 766..768.
		input("tap 416 200", "drag 279 594 247 594");
		await(() -> ground(767, 3709, 0) == 1);
		assertEquals(1, ground(768, 3709, 0));
		input("tap 58 460");
		await(() -> ground(767, 3709, 0) == 0);
		assertEquals(0, ground(768, 3709, 0));
		input("tap 130 460");
		await(() -> ground(767, 3709, 0) == 1);
		assertEquals(1, ground(768, 3709, 0));
	}

	@Test
	public void savedDraftIsBackAfterClosingAndReopening() throws Exception {
		openEditor("login set debugMode 1");
		input("tap 416 200", "tap 207 594", "tap 238 416", "tap 236 460");
		// One more paint, unsaved: the first Close only warns, the second closes and drops the preview.
		input("tap 175 594", "tap 238 416");
		await(() -> ground(772, 3709, 0) == 1);
		input("tap 426 20", "wait 300");
		assertEquals(PANEL_HEADER, pixel(12, 12));
		assertEquals(1, ground(772, 3709, 0));
		input("tap 426 20");
		await(() -> ground(770, 3709, 0) == 0);
		assertNotEquals(PANEL_HEADER, pixel(12, 12));
		input("tap 100 700", "type ::editor", "key ENTER", "tap 372 460");
		await(() -> ground(770, 3709, 0) == 1);
		assertEquals(1, ground(770, 3709, 0));
		assertEquals(0, ground(772, 3709, 0));
	}
}
