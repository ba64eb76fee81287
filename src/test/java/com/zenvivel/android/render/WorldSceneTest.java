/*
 * Drives the running client with replayed taps, typed text and waits, then checks rendered pixels,
 * option labels and saved preferences for world lighting, world look, ground, paths and object
 * pop. Each test starts the server script, logs in and then works the options panel through fixed
 * screen positions. The choices live in static state, so defaults() puts them back before every
 * test and no test sees another's changes. restart() closes and relaunches the app with its files
 * kept, which is how the tests show a saved choice or a pending session marker being read on the
 * next start.
 */
package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.lighting.GroundPaths;
import app.lighting.ObjectPopConfig;
import app.lighting.PaintedGround;
import app.lighting.WorldLights;
import app.lighting.WorldLook;
import app.lighting.WorldView;
import com.zenvivel.client.android.SessionActivity;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** The world scene's jobs as the program runs them: the start tile's ground, the options panel and the saved choices. */
public class WorldSceneTest extends ProgramTest {

	/**
	 * Server script for the start: S_WORLD_LOOK_POLICY is set at login and a position is sent; the
	 * paused-look test reuses the same shape with another policy value.
	 */
	private static final String[] DAY = {"login set S_WORLD_LOOK_POLICY 24", "send position 1 96 864"};

	/** The choices live in static state that a test before may have changed. */
	@Before
	public void defaults() throws Exception {
		// The session guards are kept once per process, and this process runs every test: each test
		// starts them as a new process does.
		for (Class<?> owner : new Class<?>[] {WorldLights.class, PaintedGround.class}) {
			// Every field whose type is named TriggerState is reset, found by reflection so each
			// owner's guard is covered without naming its fields.
			for (Field field : owner.getDeclaredFields()) {
				if (field.getType().getSimpleName().equals("TriggerState")) {
					field.setAccessible(true);
					// The guard fields are static, so get takes a null receiver.
					Object guard = field.get(null);
					for (String name : new String[] {"state", "accumulated", "cancelled", "fallbackPending", "lastTime"}) {
						Field f = guard.getClass().getDeclaredField(name);
						f.setAccessible(true);
						// lastTime goes back to -1 and boolean fields to false; the rest get an
						// Integer 0, which Field.set unwraps and can widen to a wider numeric
						// field.
						f.set(guard, name.equals("lastTime") ? (Object) (-1L) : f.getType() == boolean.class ? (Object) false : (Object) 0);
					}
				}
			}
		}
		// The slow-frames test relies on this level, waiting while the label reads Full.
		WorldLights.setLevel(2);
		ObjectPopConfig.applyPreset("auto");
		GroundPaths.setCurrentType(null);
		PaintedGround.setSavedMode("smooth");
	}

	/**
	 * The server script writes to log with autoflush, so a test can search log for what reached
	 * the server as soon as a replay returns.
	 */
	private void start(String... script) throws Exception {
		program.start(Arrays.asList(script), new PrintStream(log, true));
		login();
	}

	private void login() throws Exception {
		// Positions are relative to the screen centre; a game height of 400 gives top 110 and taps
		// at y 155 (name), 190 (password) and 233 (Log in).
		int cx = program.client.getGameWidth() / 2;
		int top = program.client.getGameHeight() / 2 - 90;
		program.replay(Arrays.asList("wait 300", "tap " + cx + " " + (top + 45), "type player", "tap " + cx + " " + (top + 80),
				"type secret", "tap " + cx + " " + (top + 123), "wait 1500"), null);
	}

	/** The app starts again; its saved account is on the login screen, so Log in needs no typing. */
	private void restart() throws Exception {
		int cx = program.client.getGameWidth() / 2;
		program.replay(Arrays.asList("restart", "wait 300"), null);
		program.replay(Arrays.asList("tap " + cx + " " + (program.client.getGameHeight() / 2 + 33), "wait 1500"), null);
	}

	/** Opens the options panel and taps rows (0 Lighting, 1 World look, 2 Ground, 3 Paths, 4 Object pop). */
	private void options(int... rows) throws Exception {
		program.replay(Arrays.asList("tap 470 13"), null);
		for (int row : rows) {
			// Rows are 22 pixels apart from y 40, so row 4 (Object pop) is tapped at y 128; the
			// same top-right tap then closes the panel.
			program.replay(Arrays.asList("tap 300 " + (40 + row * 22)), null);
		}
		program.replay(Arrays.asList("tap 470 13", "wait 300"), null);
	}

	private String saved(String key) {
		return ((SessionActivity) program.activity).loadLocalClientPreference(key);
	}

	private int pixel(int x, int y) throws Exception {
		// The frame is row-major, so (x, y) is at y * width + x.
		return program.frame()[y * program.client.getGameWidth() + x];
	}

	private static int channel(int rgb, int shift) {
		// The shift applies before the mask: 16 gives red, 8 green and 0 blue, so 0xff336699 with
		// shift 8 gives 0x66, 102.
		return rgb >> shift & 255;
	}

	private void daylight() throws Exception {
		// Look 1 is forced only when another look is current, and the wait lets the scene redraw
		// before pixels are read.
		if (WorldLook.currentLook() != 1) {
			WorldLook.overrideLook(1);
			program.replay(Arrays.asList("wait 1200"), null);
		}
	}

	@Test
	public void startTileShowsGroundSkyAndALitTorch() throws Exception {
		start(DAY);
		int grass = pixel(495, 300);
		int sky = pixel(495, 466);
		// Grass must be mostly green and sky bluer than green; the hex pixel is the failure
		// message.
		assertTrue(Integer.toHexString(grass), channel(grass, 8) > channel(grass, 0) && channel(grass, 8) > channel(grass, 16));
		assertTrue(Integer.toHexString(sky), channel(sky, 0) > channel(sky, 8));
		int nearTorch = pixel(287, 350);
		int farFloor = pixel(223, 402);
		// Red plus green beside the torch must beat the far floor by more than 40, so the torch's
		// light shows over distance.
		assertTrue(Integer.toHexString(nearTorch) + " " + Integer.toHexString(farFloor),
				channel(nearTorch, 16) + channel(nearTorch, 8) > channel(farFloor, 16) + channel(farFloor, 8) + 40);
	}

	@Test
	public void lightingChoiceIsSavedAndAnEarlyEndedSessionPausesIt() throws Exception {
		start(DAY);
		options(0);
		assertEquals("off", saved("world.lighting"));
		// The in-memory level goes back to 2, so Off after the restart can only come from the
		// saved choice.
		WorldLights.setLevel(2);
		restart();
		assertEquals("Off", WorldLights.levelLabel());

		options(0);
		assertEquals("soft", saved("world.lighting"));
		// The second tap saves soft but leaves the session marker pending; at the next start that
		// pending marker brings the level back as Off (auto) rather than Soft.
		assertEquals("pending", saved("world.lighting.session"));
		restart();
		assertEquals("Off (auto)", WorldLights.levelLabel());
		options(0);
		assertEquals("Soft", WorldLights.levelLabel());
	}

	@Test
	public void slowFramesLowerTheLighting() throws Exception {
		start(DAY);
		program.replay(Arrays.asList("slow 25"), null);
		// Polls every 500 ms for at most 30 s and stops as soon as the label leaves Full, so the
		// exact label after it shows which step the slow frames forced.
		for (int waited = 0; waited < 30000 && WorldLights.levelLabel().equals("Full"); waited += 500) {
			program.replay(Arrays.asList("wait 500"), null);
		}
		assertEquals("Soft (auto)", WorldLights.levelLabel());
		program.replay(Arrays.asList("wait 300"), null);
		// The notice shows whole, its end too.
		assertTrue(showsAnywhere("smooth. Click it to restore.", 1, 0xffffff));
	}

	@Test
	public void duskDarkensTheGroundAndAForbiddingPolicyShowsThePausedLabel() throws Exception {
		start(DAY);
		daylight();
		int day = pixel(495, 300);
		options(1);
		program.replay(Arrays.asList("wait 500"), null);
		assertEquals(2, WorldLook.currentLook());
		assertEquals("dusk", saved("world.look"));
		int dusk = pixel(495, 300);
		// Green must drop, and dusk.b * day.g > day.b * dusk.g is dusk.b / dusk.g > day.b / day.g
		// cross-multiplied, with no division by a zero green: day g 200 b 50 and dusk g 100 b 40
		// give 8000 > 5000.
		assertTrue(channel(dusk, 8) < channel(day, 8) && channel(dusk, 0) * channel(day, 8) > channel(day, 0) * channel(dusk, 8));

		program.stop();
		// A new start with a different policy value; the label still names the saved dusk while
		// the look itself is off.
		start("login set S_WORLD_LOOK_POLICY 16", "send position 1 96 864");
		assertFalse(WorldLook.isWorldLookOn());
		assertEquals("Dusk paused", WorldView.lookLabel());
	}

	@Test
	public void groundToggleGroundinfoAndAPendingPaintedSessionPausesIt() throws Exception {
		start(DAY);
		daylight();
		options(2);
		assertEquals("painted", saved("world.ground"));
		assertEquals("Painted", PaintedGround.labelText());
		// The ground choice leaves its session marker pending, and the restart then shows painted
		// ground as paused.
		assertEquals("pending", saved("world.ground.session"));
		restart();
		assertEquals("Painted: paused", PaintedGround.labelText());
		program.replay(Arrays.asList("tap 100 700", "type ::groundinfo", "key ENTER", "wait 300"), null);
		// The typed ::groundinfo must not reach the server script's log as a command.
		assertFalse(log.toString().contains("COMMAND text=groundinfo"));
		assertEquals("Why: paused after a problem last session; click Ground twice", PaintedGround.statusLines(null, null)[1]);
		// Two taps on Ground, as the status line asks, give painted ground back.
		options(2, 2);
		assertEquals("Painted", PaintedGround.labelText());
	}

	@Test
	public void pathsCycleBothWaysAndObjectPopPresetsSwitchThePoppedObjects() throws Exception {
		start(DAY);
		daylight();
		List<String> open = Arrays.asList("tap 470 13");
		program.replay(open, null);
		// Within the open panel the tap at x 490 moves the path type one way; the two taps at x
		// 472 below move it the other way, from Cobblestone to Void stone.
		program.replay(Arrays.asList("tap 490 106"), null);
		assertEquals("Cobblestone", GroundPaths.currentName());
		program.replay(Arrays.asList("tap 472 106", "tap 472 106"), null);
		assertEquals("Void stone", GroundPaths.currentName());
		assertEquals("void", saved("world.paths"));
		program.replay(open, null);

		// Sampled while the preset set in defaults() is still in force, as the reference for the
		// switched presets.
		int popped = pixel(95, 405);
		options(4, 4);
		assertEquals(0, ObjectPopConfig.mode);
		assertEquals("off", saved("world.objectPop"));
		int plain = pixel(95, 405);
		assertTrue(Integer.toHexString(popped) + " " + Integer.toHexString(plain), popped != plain);
		// One more tap gives mode -1, whose pixel must also differ from the plain one.
		options(4);
		assertEquals(-1, ObjectPopConfig.mode);
		assertTrue(pixel(95, 405) != plain);
	}
}
