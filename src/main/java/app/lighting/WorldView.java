package app.lighting;

import android.app.Activity;
import app.orientation.ScreenOrientation;
import client.ClientContext;
import graphics.Graphics;
import graphics.Sprite;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import terrain.Tile;
import util.ArchiveStore;

/**
 * The world scene's joint with the client: it loads a region's terrain, scene, ground layers,
 * lights, look and object pop when the player's position arrives, runs the lights and the look
 * each frame, and keeps the options panel (Lighting, World look, Ground, Paths, Object pop, and the
 * shell's Screen, Ambient and Music) whose choices, with the session guards' "pending"/"ok"
 * strings, live in the app's preferences (the orientation lock where ScreenOrientation keeps it);
 * its Dueling Chips row opens the client's chips screen.
 */
public final class WorldView {
	private static final String[] POP_PRESETS = {"auto", "on", "off"};
	private static final String[] SOUND_LEVELS = {"Off", "Half", "Full"};
	private static final String[] SOUND_KEYS = {"world.ambient", "world.music"};
	private static final int ROW_HEIGHT = 22;
	private static final int PANEL_WIDTH = 240;

	private final ClientContext preferences;
	private final Consumer<String> chat;
	/** The painted ground's own session: armed when it first draws, confirmed after 20 s of drawing. */
	private final TriggerState groundSession = new TriggerState(20000, 1000);
	private final SmoothGround smooth = new SmoothGround();
	private ArchiveStore maps;
	private HeightField field;
	private Collision scene;
	private GroundLayers ground;
	private int probeX;
	private int probeY;
	private boolean popShown;
	private boolean panelOpen;
	private boolean lookArmed;
	/** The soundscape's ambient and music levels (0 off, 1 half, 2 full) for SoundscapeTracker.update. */
	public final int[] soundLevels = {2, 2};
	/** The Dueling Chips screen (the client draws it) is open. */
	public boolean chipsOpen;

	/** Restores the saved choices and hands each session guard the string the last session left. */
	public WorldView(ClientContext preferences, Consumer<String> chat) {
		this.preferences = preferences;
		this.chat = chat;
		WorldLights.setLevelFromName(load("world.lighting"));
		WorldLights.sessionValue(load("world.lighting.session"), false);
		WorldLook.setSavedLook(load("world.look"));
		WorldLook.requestFallback(load("world.look.session"), false);
		PaintedGround.configure(true, false, false);
		PaintedGround.setSavedMode(load("world.ground"));
		PaintedGround.guardedWrite(load("world.ground.session"), WorldLook.isFallback());
		GroundPaths.setCurrentType(load("world.paths"));
		ObjectPopConfig.applyPreset(load("world.objectPop"));
		for (int i = 0; i < SOUND_KEYS.length; i++) {
			String level = load(SOUND_KEYS[i]);
			soundLevels[i] = level == null ? 2 : Integer.parseInt(level);
		}
	}

	private String load(String key) {
		return preferences == null ? null : preferences.loadLocalClientPreference(key);
	}

	private void store(String key, String value) {
		if (preferences != null && value != null) {
			preferences.storeLocalClientPreference(key, value);
		}
	}

	private void say(String line) {
		if (line != null) {
			chat.accept(line);
		}
	}

	/** The server's World look policy byte (-1 for none), for a region of the normal kind. */
	public void setPolicy(int bits) {
		WorldLook.setPolicy(bits, WorldLook.modeValue(false, false));
		WorldLook.refreshPolicy();
	}

	public HeightField getHeightField() {
		return field;
	}

	public Collision getCollision() {
		return scene;
	}

	// ---- The region ----

	/** Loads the region around world tile (x, y) from the landscape archives. */
	public void loadRegion(ArchiveStore land, ArchiveStore maps, int x, int y) {
		this.maps = maps;
		field = null;
		scene = null;
		ground = null;
		try {
			field = new HeightField(land, x, y);
		} catch (IOException e) {
			System.out.println("World: the region at " + x + "," + y + " does not load (" + e.getMessage() + ")");
		}
		if (field == null || !field.isLoaded(field.plane)) {
			field = null;
			return;
		}
		int plane = field.plane;
		probeX = x + HeightField.OFFSET_X;
		probeY = y - plane * HeightField.PLANE_ROWS + HeightField.OFFSET_Y;
		try {
			ground = new GroundLayers(land, land, probeX, probeY, 1);
			if (ground.ready) {
				for (int level = 0; level <= ground.levels; level++) {
					ground.computeHeightmap(level, ground.heights[0]);
				}
			}
			System.out.println("World ground: layers " + ground.status);
		} catch (IOException e) {
			ground = null;
		}
		buildScene(x - field.getRegionX(), y - field.getRegionY());
	}

	/** The scene, lights, look, smooth shading and object pop of the loaded terrain; (lx, ly) the player's local tile. */
	private void buildScene(int lx, int ly) {
		int plane = field.plane;
		scene = new Collision(field, maps);
		WorldLights.reset(false);
		for (int p = plane + 1; p < HeightField.PLANES; p++) {
			for (int tx = 0; tx < HeightField.SIZE; tx++) {
				for (int ty = 0; ty < HeightField.SIZE; ty++) {
					Tile t = field.tile(p, tx, ty);
					addEntry(p, t.horizontalWall, tx, ty, 0);
					addEntry(p, t.verticalWall, tx, ty, 1);
				}
			}
		}
		WorldLights.fillMaps(field, plane, true);
		WorldLook.updateRegion(plane, field.getRegionX() + lx, plane, false, false);
		WorldLook.rebuildScene(scene, Collision.LANDSCAPE_MODELS, this::loadSprite);
		smoothen();
		popShown = false;
	}

	private void addEntry(int plane, int wall, int x, int y, int direction) {
		if (wall != 0) {
			int[] end = Collision.wallEnds(x, y, direction);
			WorldLights.addEntry(plane, wall - 1, end[0] / 128, end[1] / 128, end[2] / 128, end[3] / 128,
					-field.getElevation(end[0], end[1]), -field.getElevation(end[2], end[3]), 192);
		}
	}

	/** The dusk textures WorldLook asks for: sprites of the client's sprite table. */
	private Sprite loadSprite(int id) {
		Graphics g = scene == null ? null : scene.getTarget();
		Sprite[] sprites = g == null ? null : g.sprites;
		return sprites != null && id >= 0 && id < sprites.length ? sprites[id] : null;
	}

	/** The smooth ground's shading of the terrain, relit around walls and scenery. */
	private void smoothen() {
		if (!SmoothGround.isEnabled()) {
			return;
		}
		try {
			LightRequest terrain = scene.models[Collision.TERRAIN];
			if (!smooth.captureInput(terrain, field.getRegionX(), field.getRegionY(), WorldLook.currentLook() == 2)) {
				return;
			}
			LightRequest out = smooth.smoothTerrain(terrain, terrain.faceCount);
			LightRequest[] regions = new LightRequest[64];
			regions[0] = out;
			smooth.relightRegion(regions, field.tiles, scene.occupancy(), 24, 0, 0, 95, 95);
			smooth.logBuild();
			scene.setSmoothShades(out);
		} catch (RuntimeException e) {
			SmoothGround.disable(e);
		}
	}

	/** Pops the scenery near the player while the object pop is on, or takes the popped copies away. */
	private void pop() {
		boolean wanted = WorldLook.isOverrideActive() && ground != null && ground.ready;
		if (wanted == popShown) {
			return;
		}
		popShown = wanted;
		List<LightRequest> copies = new ArrayList<>();
		if (wanted) {
			for (Object copy : SceneObjectBuilder.collectNearbyObjects(maps, ground, scene.objectModels, probeX, probeY)) {
				copies.add((LightRequest) copy);
			}
		}
		scene.setPopped(copies);
	}

	// ---- Each frame ----

	/** Runs the look and the lights and draws the scene into g's top viewHeight rows, camera on (x, z). */
	public void draw(Graphics g, int viewHeight, int x, int z, long now) {
		WorldLook.refreshPolicy();
		if (scene == null) {
			return;
		}
		if (scene.isStale()) {
			buildScene(x / 128, z / 128);
		}
		scene.setTarget(g, viewHeight);
		scene.setCamera(x, 0, z, 0, 0, 0, 0);
		look(now);
		pop();
		ClientState.options.set(161, 163, WorldLook.currentLook() == 2);
		WorldLights.fillMapIfReady(field, field.getRegionX(), field.getRegionY(), field.plane);
		long started = System.nanoTime();
		WorldLights.renderFrame(scene, field, field.plane, scene.sceneryCount, scene.sceneryId, scene.sceneryX,
				scene.sceneryY, scene.sceneryRotation, scene.wallCount, scene.wallId, scene.wallX, scene.wallY,
				scene.wallDirection, now);
		long planned = System.nanoTime() - started;
		store("world.lighting.session", WorldLights.takeMessage());
		scene.prepare();
		long rendering = System.nanoTime();
		scene.render(-113);
		WorldLights.recordFrame(planned, x, z, System.nanoTime() - rendering);
		groundFrame(now);
		say(WorldLights.takeNotice());
		if (PaintedGround.takePendingNotice()) {
			say(PaintedGround.statusLines(null, null)[0]);
		}
	}

	/** The look's pending switch at this safe frame, and its session guard. */
	private void look(long now) {
		int next = WorldLook.takePendingLook(now, true);
		if (next >= 0 && WorldLook.applyLookIndex(scene, next)) {
			System.out.println("World look: " + WorldLook.lookNameOf(next));
			smoothen();
		}
		if (WorldLook.currentLook() != 0 && !lookArmed) {
			lookArmed = true;
			store("world.look.session", WorldLook.describeCurrent());
		}
		if (WorldLook.currentLook() == 0 && lookArmed) {
			lookArmed = false;
			store("world.look.session", WorldLook.markSettled());
		}
		store("world.look.session", WorldLook.accumulatePending(now));
	}

	/** The painted ground's session guard: "pending" when it first draws, "ok" once it has drawn 20 s. */
	private void groundFrame(long now) {
		if (scene.paintedDrawn) {
			store("world.ground.session", groundSession.tryStart());
			store("world.ground.session", groundSession.advance(now));
		}
	}

	// ---- The options panel ----

	private int panelLeft(Graphics g) {
		return g.width - PANEL_WIDTH - 6;
	}

	/** The Options button and, while open, the panel's rows. */
	public void drawPanel(Graphics g, int mouseX, int mouseY) {
		int buttonX = g.width - 70;
		g.fillRectAlpha(buttonX, 4, 64, 18, 0x202838, 200);
		g.drawRect(buttonX, 4, 64, 18, panelOpen ? 0xffff00 : 0xa0a0b0);
		g.drawCenteredString(buttonX + 32, "Options", 0xffffff, 0, 1, 18);
		if (!panelOpen) {
			return;
		}
		String[] rows = rows();
		int left = panelLeft(g);
		int top = 26;
		g.fillRectAlpha(left, top, PANEL_WIDTH, rows.length * ROW_HEIGHT + 6, 0x10141c, 215);
		g.drawRect(left, top, PANEL_WIDTH, rows.length * ROW_HEIGHT + 6, 0x8090a0);
		for (int i = 0; i < rows.length; i++) {
			int y = top + 3 + i * ROW_HEIGHT;
			boolean hover = mouseX >= left && mouseX < left + PANEL_WIDTH && mouseY >= y && mouseY < y + ROW_HEIGHT;
			g.fillRectAlpha(left + 3, y + 1, PANEL_WIDTH - 6, ROW_HEIGHT - 2, hover ? 0x3c4a64 : 0x222a38, 230);
			g.drawString(rows[i], left + 8, y + 15, 0xffffff, 1);
			if (i == 3) {
				g.drawString("<", left + PANEL_WIDTH - 36, y + 15, 0xffff00, 1);
				g.drawString(">", left + PANEL_WIDTH - 18, y + 15, 0xffff00, 1);
			}
		}
	}

	private String[] rows() {
		int mode = ObjectPopConfig.mode;
		return new String[] {
				"Lighting: " + WorldLights.levelLabel(),
				"World look: " + lookLabel(),
				"Ground: " + PaintedGround.labelText(),
				"Paths: " + GroundPaths.currentName(),
				"Object pop: " + POP_PRESETS[mode < 0 ? 0 : mode == 1 ? 1 : 2],
				"Screen: " + (preferences instanceof Activity ? ScreenOrientation.getOrientationLabel((Activity) preferences) : "Auto-rotate"),
				"Ambient: " + SOUND_LEVELS[soundLevels[0]],
				"Music: " + SOUND_LEVELS[soundLevels[1]],
				"Dueling Chips"};
	}

	/** The look's label; while the server's policy keeps it off, the wanted look's paused label. */
	public static String lookLabel() {
		int wanted = WorldLook.effectiveModeLook();
		return !WorldLook.isWorldLookOn() && (wanted == 1 || wanted == 2)
				? WorldLook.pausedLabels[wanted] : WorldLook.describeEffective();
	}

	/** A click: the Options button, then the open panel's rows; true when it was theirs. */
	public boolean click(int width, int x, int y) {
		if (x >= width - 70 && x < width - 6 && y >= 4 && y < 22) {
			panelOpen = !panelOpen;
			return true;
		}
		int left = width - PANEL_WIDTH - 6;
		if (!panelOpen || x < left || x >= left + PANEL_WIDTH || y < 29 || y >= 29 + rows().length * ROW_HEIGHT) {
			return false;
		}
		int row = (y - 29) / ROW_HEIGHT;
		if (row == 0) {
			store("world.lighting", WorldLights.cycleLevel());
		} else if (row == 1) {
			clickLook();
		} else if (row == 2) {
			String choice = PaintedGround.toggleChoice();
			store("world.ground", choice);
			say(choice == null ? PaintedGround.statusLines(null, null)[0] : PaintedGround.failureNotice());
		} else if (row == 3) {
			String key = GroundPaths.cycleType(x < left + PANEL_WIDTH - 27);
			store("world.paths", key);
			say(key == null ? PaintedGround.statusLines(null, null)[0] : GroundPaths.describeBlock(PaintedGround.isPaintedChosen()));
		} else if (row == 4) {
			int mode = ObjectPopConfig.mode;
			String next = POP_PRESETS[mode < 0 ? 1 : mode == 1 ? 2 : 0];
			ObjectPopConfig.applyPreset(next);
			store("world.objectPop", next);
		} else if (row == 5) {
			if (preferences instanceof Activity) {
				ScreenOrientation.toggleOrientationLock((Activity) preferences);
			}
		} else if (row < 8) {
			soundLevels[row - 6] = (soundLevels[row - 6] + 1) % SOUND_LEVELS.length;
			store(SOUND_KEYS[row - 6], String.valueOf(soundLevels[row - 6]));
		} else {
			panelOpen = false;
			chipsOpen = true;
		}
		return true;
	}

	/** Resumes a paused look, else switches between Daylight and Dusk. */
	private void clickLook() {
		if (WorldLook.isFallback()) {
			int resumed = WorldLook.tryStartPending();
			if (resumed >= 0) {
				say(WorldLook.describeResume(resumed));
				lookArmed = false;
			}
			return;
		}
		int next = WorldLook.effectiveModeLook() == 1 ? 2 : 1;
		if (WorldLook.overrideLook(next)) {
			store("world.look", WorldLook.lookName(next));
		} else {
			say("World look: " + lookLabel());
		}
	}

	/** "::groundinfo": the ground's state and status lines in chat. Other commands are not the world's. */
	public boolean command(String command) {
		if (!"groundinfo".equalsIgnoreCase(command.trim())) {
			return false;
		}
		StringBuilder state = new StringBuilder();
		PaintedGround.describeState(state);
		for (String line : state.toString().split("\n")) {
			say(PaintedGround.truncate(line));
		}
		for (String line : PaintedGround.statusLines("software", null)) {
			say(line);
		}
		return true;
	}
}
