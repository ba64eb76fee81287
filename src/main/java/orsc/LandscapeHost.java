package orsc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import orsc.Placement.PlacementPair;

/**
 * The client's side of the world editor: the panel's EditorHost over the editor model, which edits
 * the terrain of the loaded region. Drafts are one text file in the app's private storage
 * (ClientConfig.F_CACHE_DIR).
 */
final class LandscapeHost implements app.overlay.LandscapeEditor.EditorHost {

	/** The Sanctum canvas {minX, minY, maxX, maxY} that the landscape data is laid out for. */
	static final int[] CANVAS = {722, 3650, 813, 3741};
	static final String DRAFT_FILE = "landscape-draft.txt";

	private final GameClient client;
	private LandscapeEditor model;
	private TerrainSource.HeightField world;

	LandscapeHost(GameClient client) {
		this.client = client;
	}

	/**
	 * The model over the loaded terrain, made on first use; null while none is loaded. When the
	 * region is reloaded the draft is suspended and put back on the new terrain when it holds the
	 * same ground.
	 */
	LandscapeEditor model() {
		TerrainSource.HeightField current = client.getHeightField();
		if (model != null && current != world) {
			model.suspendDraft();
			if (current != null) {
				try {
					model.reattachWorld(current, client.editorIdentity());
				} catch (IllegalArgumentException refused) {
					client.addChatMessage("World editor: " + refused.getMessage());
				}
			}
		} else if (model == null && current != null) {
			model = new LandscapeEditor(current, client.editorIdentity(), new Placement[0], CANVAS);
		}
		world = current;
		return model;
	}

	private LandscapeEditor edited() {
		LandscapeEditor editor = model();
		if (editor == null) {
			throw new IllegalArgumentException("The world is not loaded yet.");
		}
		return editor;
	}

	private static File draftFile() {
		if (ClientConfig.isSandboxed()) {
			throw new IllegalArgumentException("This client keeps no local files.");
		}
		return new File(ClientConfig.F_CACHE_DIR, DRAFT_FILE);
	}

	@Override
	public boolean hasDraft() {
		return !ClientConfig.isSandboxed() && draftFile().isFile();
	}

	@Override
	public boolean canUndo() {
		return model() != null && model.canUndo();
	}

	@Override
	public boolean canRedo() {
		return model() != null && model.canRedo();
	}

	@Override
	public boolean hasUnsavedEdits() {
		return model() != null && model.isDirty();
	}

	/** Draft files are read and written at once. */
	@Override
	public boolean isBusy() {
		return false;
	}

	/** Control held with the key: the client's keys carry no modifiers. */
	@Override
	public boolean isFullView() {
		return false;
	}

	@Override
	public boolean isWorldReady() {
		return client.getHeightField() != null;
	}

	@Override
	public int getPlane() {
		return Math.floorDiv(resetEditor(), 944);
	}

	@Override
	public int getPlayerX() {
		return client.getLocalPlayer() == null ? -1 : client.getLocalPlayer().tileX;
	}

	/** The code of a key without a character (arrows, paging): the client's keys are characters. */
	@Override
	public int getDefinitionIndex() {
		return 0;
	}

	/** The editor reads this as the player's world y. */
	@Override
	public int resetEditor() {
		return client.getLocalPlayer() == null ? -1 : client.getLocalPlayer().tileY;
	}

	@Override
	public int[] getLandscapeRect() {
		return model() == null ? CANVAS.clone() : model.getCanvas();
	}

	@Override
	public String saveDraft() {
		ModelData draft = edited().snapshot();
		StringBuilder text = new StringBuilder("baseline" + numbers(draft.offsetsX) + "\ncanvas" + numbers(draft.offsetsY) + "\n");
		for (int[] row : draft.grid) {
			text.append("tile").append(numbers(row)).append('\n');
		}
		for (PlacementPair pair : draft.parts) {
			text.append("pair ").append(placementText(pair.first)).append(' ').append(placementText(pair.second)).append('\n');
		}
		try {
			Files.write(draftFile().toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalArgumentException("The draft could not be written: " + e.getMessage());
		}
		model.applySnapshot(draft);
		return "Draft saved: " + draft.grid.length + " tiles, " + draft.parts.length + " placement changes.";
	}

	@Override
	public String loadDraft() {
		LandscapeEditor editor = edited();
		List<String> lines;
		try {
			lines = Files.readAllLines(draftFile().toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalArgumentException("No saved draft to open.");
		}
		int[] baseline = null;
		int[] canvas = null;
		List<int[]> grid = new ArrayList<>();
		List<PlacementPair> parts = new ArrayList<>();
		try {
			for (String line : lines) {
				String[] cells = line.trim().split(" ");
				if (cells[0].equals("baseline")) {
					baseline = parse(cells, 1, 4);
				} else if (cells[0].equals("canvas")) {
					canvas = parse(cells, 1, 4);
				} else if (cells[0].equals("tile")) {
					grid.add(parse(cells, 1, 9));
				} else if (cells[0].equals("pair")) {
					parts.add(new PlacementPair(placement(cells[1]), placement(cells[2])));
				}
			}
		} catch (NumberFormatException | IndexOutOfBoundsException unreadable) {
			throw new IllegalArgumentException("The saved draft is unreadable.");
		}
		editor.restoreSnapshot(new ModelData(grid.toArray(new int[0][]), parts.toArray(new PlacementPair[0]), baseline, canvas));
		return "Draft opened: " + grid.size() + " tiles, " + parts.size() + " placement changes.";
	}

	@Override
	public String undoAction() {
		int changed = edited().undoOrRedo(true);
		return changed == 0 ? "Nothing to undo." : "Undone: " + changed + " changes.";
	}

	@Override
	public String redoAction() {
		int changed = edited().undoOrRedo(false);
		return changed == 0 ? "Nothing to redo." : "Redone: " + changed + " changes.";
	}

	@Override
	public String applyStroke(int[][] changes, int apply, int[] fields) {
		return "Local preview applied: " + edited().paintTerrain(changes, apply, fields) + " ground values changed.";
	}

	/** Closing the editor drops its live preview; a saved draft stays in its file. */
	@Override
	public void flushEdits() {
		if (world != null) {
			world.clearChanges();
		}
		model = null;
	}

	@Override
	public String applyLandscapeRect(int[] rect) {
		return "Canvas resized; " + edited().resizeCanvas(rect) + " ground values changed. Undo restores it.";
	}

	/** Elevation, colour and floor overlay of the tile; the terrain source holds no roofs or walls (0). */
	@Override
	public int[] inspectTerrain(int x, int y) {
		TerrainSource.HeightField terrain = client.getHeightField();
		int plane = Math.floorDiv(y, 944);
		int[] fields = new int[7];
		for (int layer = 0; layer < 3; layer++) {
			fields[layer] = terrain == null ? -1 : terrain.valueAt(plane, MapZones.encodeX(x), MapZones.encodeY(plane, y), layer);
			if (fields[layer] < 0) {
				throw new IllegalArgumentException("No terrain is loaded at " + x + ", " + y + ".");
			}
		}
		return fields;
	}

	@Override
	public Placement getPlacement(long id) {
		return model() == null ? Placement.EMPTY : model.placementAt(id);
	}

	@Override
	public long replacePlacement(long id, Placement placement) {
		return edited().setPlacement(id, placement);
	}

	private static String numbers(int[] values) {
		StringBuilder text = new StringBuilder();
		for (int value : values) {
			text.append(' ').append(value);
		}
		return text.toString();
	}

	private static int[] parse(String[] cells, int from, int count) {
		if (cells.length != from + count) {
			throw new NumberFormatException("row of " + cells.length);
		}
		return Arrays.stream(cells, from, from + count).mapToInt(Integer::parseInt).toArray();
	}

	/** "-" for EMPTY, else kind,definition,x,y,rotation,radius. */
	private static String placementText(Placement p) {
		return p == Placement.EMPTY ? "-" : p.kind + "," + p.definitionId + "," + p.x + "," + p.y + "," + p.rotation + "," + p.radius;
	}

	private static Placement placement(String text) {
		if (text.equals("-")) {
			return Placement.EMPTY;
		}
		int[] v = parse(text.split(","), 0, 6);
		return Placement.create(v[0], v[1], v[2], v[3], v[4], v[5]);
	}
}
