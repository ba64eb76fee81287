/*
 * Logs in, then types a chat line that sets off an example script's combat effects. Results are
 * judged from rendered frames, either by counting pixels of one exact ARGB colour in a rectangle
 * or by counting pixels that differ between two frames. start, input and say all become lines
 * replayed by program, and commands reads the client's COMMAND lines back out of the log text. The
 * wait lines decide when each frame is sampled, so the tests depend on the script's timing.
 */
package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * The combat effects as the program runs them, from the examples' stand-in scripts (README). The
 * player's tile is drawn centred on (256, 370), 16 pixels a tile.
 */
public class CombatEffectsTest extends ProgramTest {

	/** Logs in, then types the chat line that starts the example's script. */
	private void start(String example, String line) throws Exception {
		// The script path is relative to the working directory. The taps hit the user and password
		// fields, and the last wait lets the login reply arrive before the chat line.
		program.start(Files.readAllLines(new File("examples/" + example + "-script.txt").toPath()), new PrintStream(log, true));
		input("wait 500", "tap 256 331", "type player", "tap 256 366", "type secret", "key ENTER", "wait 800");
		say(line, 800);
	}

	private void input(String... lines) throws Exception {
		program.replay(Arrays.asList(lines), null);
	}

	private void say(String line, int wait) throws Exception {
		// Tapping (100, 700) focuses the chat input. The trailing wait gives the effect time to
		// draw before the next frame is read.
		input("tap 100 700", "type " + line, "key ENTER", "wait " + wait);
	}

	/** Pixels of the colour in the rectangle x0..x1, y0..y1 of the frame. */
	private int count(int[] frame, int x0, int y0, int x1, int y1, int colour) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// Frames are row-major with the game width as stride, so pixel (x, y) sits at y *
				// width + x. The rectangle is half-open, so x1 and y1 are excluded.
				n += frame[y * program.client.getGameWidth() + x] == colour ? 1 : 0;
			}
		}
		return n;
	}

	/** Pixels that differ between two frames in the rectangle. */
	private int changed(int[] a, int[] b, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				n += a[y * program.client.getGameWidth() + x] != b[y * program.client.getGameWidth() + x] ? 1 : 0;
			}
		}
		return n;
	}

	private List<String> commands() {
		List<String> lines = new ArrayList<>();
		for (String line : log.toString().split("\n")) {
			if (line.startsWith("client: COMMAND text=")) {
				// 21 is the length of "client: COMMAND text=", so what is kept is the sent command
				// text alone.
				lines.add(line.substring(21));
			}
		}
		return lines;
	}

	@Test
	public void bossLineShowsPanelAndTelegraphsAndAZoneOutsideTheBoxIsIgnored() throws Exception {
		start("boss", "fight");
		int flame = 0xffff7814;
		int[] frame = program.frame();
		assertTrue("the boss panel's name", count(frame, 0, 0, 512, 100, 0xfff0dfa3) > 0);
		assertTrue("the burning tiles (114..117, 3188..3190)", count(frame, 264, 280, 328, 346, flame) > 0);
		input("wait 1500");
		frame = program.frame();
		assertTrue(count(frame, 264, 280, 328, 346, flame) > 0);
		// After 1.5 s more the burning area still shows flame, while the box over the refused zone
		// must hold no flame pixel at all.
		assertEquals("nothing on the refused zone (106..108, 3190..3191)", 0, count(frame, 408, 300, 456, 362, flame));
	}

	@Test
	public void damageMeterShowsItsLinesUntilTheEndLine() throws Exception {
		start("damage", "damage");
		assertTrue(count(program.frame(), 0, 12, 400, 60, 0xffffff00) > 0);
		say("end", 500);
		assertEquals(0, count(program.frame(), 0, 12, 400, 60, 0xffffff00));
	}

	@Test
	public void guardianHintWardShieldAndChainLightningShowAsTheirLinesSay() throws Exception {
		start("encounter", "encounter");
		int[] before = program.frame();
		say("ward", 400);
		int[] ward = program.frame();
		assertTrue("the Guardian's hint", count(ward, 0, 12, 400, 30, 0xffffff00) > 0);
		assertTrue("the shield on goblin 6", changed(before, ward, 236, 262, 276, 322) > 0);
		assertTrue("the ward on the area's tiles", changed(before, ward, 248, 394, 296, 426) > 0);
		say("chain", 150);
		assertTrue("the chain between goblins 5, 6 and 7", changed(ward, program.frame(), 200, 280, 312, 300) > 0);
		say("slam", 300);
		// Converting world tile (95, 866) to screen pixels keeps the one-tile, 16-pixel check on
		// target wherever the camera sits.
		int x = program.client.tileScreenX(95);
		int y = program.client.tileScreenY(866);
		assertTrue("SLAM burns the area's tiles", changed(before, program.frame(), x, y, x + 16, y + 16) > 0);
	}

	@Test
	public void capeEffectFourSpriteEffectAndWeaponEffectPlayFromTheirLines() throws Exception {
		start("effects", "effects");
		say("cape", 200);
		assertTrue("the max cape's flame", count(program.frame(), 224, 300, 288, 390, 0xffff3232) > 0);
		input("wait 700");
		int[] before = program.frame();
		say("flash", 300);
		assertTrue(changed(before, program.frame(), 224, 300, 288, 390) > 0);
		input("wait 2000");
		before = program.frame();
		say("trail", 300);
		assertTrue(changed(before, program.frame(), 224, 300, 288, 390) > 0);
	}

	@Test
	public void cannonShotDrawsItsFlightAndALineWithTooLongAFlightIsRefused() throws Exception {
		start("cannon", "cannon");
		// The reach's top edge runs 8 tiles above the cannon (94, 862), two tiles north-east (up-right) of the player.
		int[] flying = program.frame();
		input("wait 1200");
		int[] landed = program.frame();
		// Some pixel in this thin strip changes between mid-flight and landing. After "again" the
		// same strip is unchanged, so that line drew nothing.
		assertTrue(changed(flying, landed, 152, 200, 422, 216) > 0);
		say("again", 400);
		assertEquals(0, changed(landed, program.frame(), 152, 200, 422, 216));
	}

	@Test
	public void tapsTakeTheRulesActionsAndQuickDrinkTakesTheFewestDoses() throws Exception {
		start("tap", "tap");
		// The table (97, 865) has no action a tap takes; the ladder (99, 862) climbs; the bones are taken;
		// the noted potions of slot 1 are not drunk.
		int before = commands().size();
		input("tap 240 385", "tap 208 337", "tap 288 401", "key TAB", "wait 300");
		List<String> sent = commands();
		// Only commands logged after before are compared. The table tap sends none, so exactly
		// three follow, in tap order, with TAB giving the drink.
		assertEquals(Arrays.asList("object Climb-Up 1 99 862", "grounditem take 20 94 866", "drink 2"), sent.subList(before, sent.size()));
	}
}
