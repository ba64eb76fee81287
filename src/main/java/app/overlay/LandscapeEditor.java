/*
 * Runs an in-game landscape editor panel that is drawn either as a narrow dock with a flyout or as
 * a full labelled panel. It turns clicks, keys and right-button drags into edits, and every real
 * change goes to an EditorHost. Terrain edits collect tiles in pendingTiles, move them into one
 * pendingStroke batch, send it through host.applyStroke, inspect the tiles again and report
 * through applyStrokeResult. Placement, size, undo, redo, save and load requests call host
 * methods, and the text they return becomes the status line. handleKey and terrain painting need
 * editorActive, which only enterEditor sets.
 */
package app.overlay;

import editor.DockState;
import editor.DockState.DockAction;
import editor.KeyBindings;
import editor.KeyBindings.KeyAction;
import editor.PaintBrush;
import editor.PaintBrush.BrushButton;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import orsc.ClientConfig;
import orsc.GameClient;
import orsc.Placement;
import overlay.DraftSession;
import overlay.DraftSession.PickerKind;

/**
 * Keeps all editor state in its own fields and reads world data only through the EditorHost and
 * the definition tables, so every draw call rebuilds its output from these fields.
 */
public final class LandscapeEditor extends ui.Panel {

	/**
	 * Indexed by Tool.ordinal() in toolSectionName, so the entries must stay in the same order as
	 * the Tool enum: NAVIGATE gives "Navigate" and CANVAS gives "Size".
	 */
	private static final String[] MODE_TITLES = {
		"Navigate", "Inspect", "Terrain", "Walls", "Scenery", "NPC", "Size"
	};
	/**
	 * Holds the tabs of the full panel's mode strip in order. INSPECT has no tab here, which is
	 * why refreshLayout moves the INSPECT tool to TERRAIN when the full panel opens.
	 */
	private static final Tool[] TOOLBAR_TOOLS = {
		Tool.TERRAIN, Tool.WALL, Tool.SCENERY, Tool.NPC, Tool.CANVAS, Tool.NAVIGATE
	};
	/**
	 * Paired by index with TOOLBAR_TOOLS, so both arrays need the same length and order; index 4
	 * labels CANVAS as "Size".
	 */
	private static final String[] CANVAS_LABELS = {"Ground", "Walls", "Objects", "NPCs", "Size", "Walk"};
	public enum PlaceMode { PLACE, ROTATE, REMOVE }
	public enum Tool { NAVIGATE, INSPECT, TERRAIN, WALL, SCENERY, NPC, CANVAS }
	public enum RemoveMode { PLACE, REMOVE }
	/**
	 * Receives every change the editor makes. Callers here catch IllegalArgumentException from its
	 * methods and pass the message to showError, and the String results become status text.
	 */
	public interface EditorHost {
		boolean hasDraft();
		boolean canUndo();
		boolean canRedo();
		boolean hasUnsavedEdits();
		boolean isBusy();
		boolean isFullView();
		boolean isWorldReady();
		default boolean supportsBuildGrid() { return false; }
		int getPlane();
		int getPlayerX();
		int getDefinitionIndex();
		int resetEditor();
		int[] getLandscapeRect();
		String saveDraft();
		String loadDraft();
		String undoAction();
		String redoAction();
		/**
		 * commitStroke passes the tile pairs, the field mask from terrainFieldMask and seven
		 * snapshot values in the same order that inspectTerrain returns them.
		 */
		String applyStroke(int[][] changes, int apply, int[] fields);
		void flushEdits();
		String applyLandscapeRect(int[] rect);
		/**
		 * Must return exactly seven values (elevation, colour, texture, roof, east, north,
		 * diagonal); inspectTileFields throws on any other length or on null.
		 */
		int[] inspectTerrain(int x, int y);
		default void setBuildGrid(boolean enabled) {}
		Placement getPlacement(long id);
		/**
		 * Called with id 0 to add and with Placement.EMPTY to delete. The returned id
		 * becomes the selection.
		 */
		long replacePlacement(long id, Placement placement);
	}
	private final EditorHost host;
	/**
	 * Zero means no placement is selected. The field is set from the return of replacePlacement
	 * and reset to zero on a tool change, a pick, a delete and enterEditor.
	 */
	private long selectedPlacementId;
	private boolean helpVisible;
	private boolean doubleClickApply;
	private boolean clickArmed;
	private int wallDefIndex;
	private int facingIndex;
	/**
	 * Used as a flag: enterEditor sets it to 1, closeEditor to 0, and isEditorEnabled tests it for
	 * nonzero.
	 */
	private long editorActive;
	/**
	 * Incremented once for each committed stroke and passed to setInspection, which writes the
	 * value straight back.
	 */
	private int strokeCounter;
	private int[] copiedTerrain;
	/**
	 * Holds the seven raw values of the inspected tile, or null. hasSelection is false while this
	 * is null, even if selX and selY are set.
	 */
	private int[] inspectedTerrain;
	private boolean hasEdits;
	private String wallText = "0";
	private String placeAction = "place";
	/**
	 * Raw text for left X, top Y, width and height, edited as field ids 14 to 17. The defaults
	 * parse in readRegion to the rectangle 722,3650 to 813,3741.
	 */
	private final String[] regionFields = {
		"722", "3650", "92", "92"
	};
	private String strokeMessage = "";
	private final PaintBrush paintState = new PaintBrush();
	private final DraftSession draftHost;
	private final DockState dockState = new DockState();
	private Tool currentTool = Tool.NAVIGATE;
	private String statusText = "Nothing inspected yet";
	private String[] inspectionLines = new String[0];
	private String inspectionKind = "";
	private String copiedKind = "";
	private String[] copiedLines = new String[0];
	private boolean inspectPending = false;
	private int selX = -1;
	private int selY = -1;
	private int lastX = -1;
	private int lastY = -1;
	private String headingText = "";
	private String nameText = "";
	/**
	 * Id of the text field being typed into, 0 for none: 1 heading, 2 name, 3 scenery, 4 NPC, 5
	 * radius, 6 height, 7 colour, 8 texture, 9 roof, 10 north, 11 east, 12 diagonal, 13 wall
	 * definition, 14 to 17 region.
	 */
	private int editFieldIndex = 0;
	/**
	 * When true, the next digit or backspace replaces the whole field text instead of editing it,
	 * so a freshly selected row can be overwritten.
	 */
	private boolean replaceOnType = false;
	private boolean hoverIgnored = false;
	private PlaceMode placeMode = PlaceMode.PLACE;
	private RemoveMode removeMode = RemoveMode.PLACE;
	private int sceneryIndex = 0;
	private int npcIndex = 0;
	private int radiusValue = 0;
	private String sceneryText = "0";
	private String npcText = "0";
	private String radiusText = "0";
	private boolean groundHeightOn = false;
	private boolean baseColourOn = true;
	private boolean textureOn = false;
	private int elevationValue = 0;
	private int floorColourValue = 0;
	private int floorTextureValue = 0;
	private String elevationText = "0";
	private String colourText = "0";
	private String textureText = "0";
	private boolean buildGridView = false;
	private boolean roofOn = false;
	private boolean eastWallOn = false;
	private boolean northWallOn = false;
	private boolean diagonalWallOn = false;
	private int roofDefIndex = 0;
	private int eastWallIndex = 0;
	private int northWallIndex = 0;
	private int diagonalWallIndex = 0;
	private int diagonalOrientation = 0;
	private String roofText = "0";
	private String eastWallText = "0";
	private String northWallText = "0";
	private String diagonalWallText = "0";
	/**
	 * The UI only offers odd sizes 1, 3, 5 and 7, and the toolbar icon shows 7x7 for any other
	 * value.
	 */
	private int brushSize = 1;
	/**
	 * Values copied at the start of each stroke by snapshotStroke, so later changes in the panel
	 * do not affect a stroke already in progress. snapshotTurn holds the field mask.
	 */
	private int snapshotTurn = 0;
	private int snapshotBrushSize = 1;
	private long strokeStartNanos = 0L;
	private int snapshotElevation = 0;
	private int snapshotColour = 0;
	private int snapshotTexture = 0;
	private int snapshotRoof = 0;
	private int snapshotEast = 0;
	private int snapshotNorth = 0;
	private int snapshotDiagonal = 0;
	/**
	 * The batch of tile pairs being sent to the host; it is non-null only between startStrokeBatch
	 * or paintTile and the end of applyStrokeResult or showError.
	 */
	private int[][] pendingStroke = null;
	private boolean buildViewOn = false;
	/**
	 * strokeActive holds while a drag is painting, strokeLocked from release until the batch is
	 * handled, and strokeCancelled swallows drag events until the button is released.
	 */
	private boolean strokeActive = false;
	private boolean strokeLocked = false;
	private boolean strokeCancelled = false;
	/**
	 * The last tile added to a stroke, or -1 before the first; the next drag point is joined to it
	 * with a line.
	 */
	private int hoverTileX = -1;
	private int hoverTileY = -1;
	private int acceptedTiles = 0;
	private long inspectStartMillis = 0L;
	private long strokeElapsedMillis = 0L;
	/**
	 * Keys come from packTile. pendingTiles keeps insertion order for the batch, and uniqueTiles
	 * remembers every tile of the stroke so no tile is added twice.
	 */
	private final LinkedHashMap pendingTiles = new LinkedHashMap();
	private final HashSet uniqueTiles = new HashSet();
	/**
	 * The click offset inside the title bar; -1 means no drag of the full panel is in progress.
	 */
	private int dragStartX = -1;
	private int dragStartY = -1;
	private int mouseX = -1;
	private int mouseY = -1;
	/**
	 * Chooses what the terrain flyout edits: 0 is the brush footprint and 6 to 12 are field ids.
	 * enterEditor replaces this starting value with 6.
	 */
	private int brushToolIndex = 7;
	private String hoverText = "";
	private boolean shortcutsOn = true;
	private boolean dirty = false;
	private boolean savedFlag = false;
	private boolean closeWarned = false;
	private int unusedCounter = 0;
	private long elapsedA = 0L;
	private long elapsedB = 0L;
	/**
	 * The DraftSession is built from the game client while the EditorHost is required non-null.
	 * The panel starts hidden until enterEditor shows it.
	 */
	public LandscapeEditor(GameClient host, EditorHost clientServices) {
		super(host);
		this.draftHost = new DraftSession(host);
		this.host = java.util.Objects.requireNonNull(clientServices, "host");
		this.setPosition(8, 8);
		this.setSize(254, 276);
		this.setVisible(false);
		super.setEnabled(true);
		// Mouse presses go through onMouse. Moves only record the pointer for tooltips and return
		// false, so the move still reaches other listeners.
		super.setInputListener(new ui.InputListener() {
			@Override
			public boolean onMouseEvent(int x, int y, int button, int down) {
				return LandscapeEditor.this.onMouse(x, y, button, down);
			}
			@Override
			public boolean onMouseMove(int x, int y) {
				mouseX = x;
				mouseY = y;
				return false;
			}
		});
	}
	private void drawDockButton(BrushButton button, int x, int y, boolean active) {
		this.getSurface().fillRect(x, y, 36, 24, active ? 3562370 : 3355443, 235);
		this.getSurface().drawBorder(x, 36, y, 24, active ? 6730751 : 0);
		this.getSurface().drawString(button.getLabel(), x + 5, y + 16, 16777215, 1);
	}
	/**
	 * Field ids 8 to 12 are checked against the definition tables, and any exception during the
	 * lookup counts as invalid. Texture value v is looked up as tile definition v-1, so 0 is never
	 * invalid.
	 */
	private boolean isInvalidIndex(int fieldId) {
		try {
			if (fieldId == 8) return this.floorTextureValue != 0 && data.Definitions.getTileDef(this.floorTextureValue - 1) == null;
			if (fieldId == 9) return this.roofDefIndex < 0 || this.roofDefIndex > data.Definitions.getRoofCount();
			if (fieldId == 10) return this.northWallIndex < 0 || this.northWallIndex > data.Definitions.getWallCount();
			if (fieldId == 11) return this.eastWallIndex < 0 || this.eastWallIndex > data.Definitions.getWallCount();
			if (fieldId == 12) return this.diagonalWallIndex < 0 || this.diagonalWallIndex > data.Definitions.getWallCount();
		} catch (Exception e) {
			return true;
		}
		return false;
	}
	/**
	 * The fill colour is chosen in this order: invalid, then current, then active. The small
	 * square marks active buttons, "!" marks invalid ones and "*" marks unsaved ones.
	 */
	private void drawToolButton(BrushButton button, int x, int y, boolean active, boolean current, boolean invalid, boolean unsaved) {
		int defaultColour = invalid ? 8005663 : (current ? 5402404 : (active ? 3562370 : 3355443));
		this.getSurface().fillRect(x, y, 28, 28, defaultColour, 235);
		this.getSurface().drawBorder(x, 28, y, 28, current ? 11985770 : (active ? 6730751 : (invalid ? 16750623 : 526344)));
		String label = button.getLabel();
		int width = this.getSurface().textWidth(1, label);
		this.getSurface().drawString(label, x + 14 - width / 2, y + 17, 16777215, 1);
		if (active) {
			this.getSurface().fillRect(x + 21, y + 3, 4, 4, current ? 13172597 : 6730751, 255);
		}
		if (invalid) {
			this.getSurface().drawString("!", x + 21, y + 12, 16776960, 1);
		}
		if (unsaved) {
			this.getSurface().drawString("*", x + 20, y + 13, 16750623, 2);
		}
	}
	/**
	 * Turns the host's inclusive rectangle into the editable text fields. For example, 722,3650 to
	 * 813,3741 becomes widths 813-722+1 = 92 and 3741-3650+1 = 92.
	 */
	private void refreshRegionFields() {
		int[] rect = this.host.getLandscapeRect();
		this.regionFields[0] = String.valueOf(rect[0]);
		this.regionFields[1] = String.valueOf(rect[1]);
		this.regionFields[2] = String.valueOf(rect[2] - rect[0] + 1);
		this.regionFields[3] = String.valueOf(rect[3] - rect[1] + 1);
	}
	/**
	 * The bits are 1 for height, 2 for colour and 4 for texture; height plus texture gives 5. A
	 * mask of 0 blocks both applying and painting.
	 */
	private int terrainFieldMask() {
		return (this.groundHeightOn ? 1 : 0) | (this.baseColourOn ? 2 : 0) | (this.textureOn ? 4 : 0);
	}
	private void drawModeButton(BrushButton button, int x, int y, Tool tool) {
		boolean active = this.currentTool == tool;
		this.drawToolButton(button, x, y, active, active && dockState.isFlyoutOpen(), false, false);
	}
	/**
	 * Negative coordinates are ignored. On success the selection is filled from a fresh host
	 * inspection; on failure the selection is cleared, so hasSelection turns false.
	 */
	private void inspectAt(int x, int y) {
		if (x < 0 || y < 0) return;
		String previous = this.statusText;
		try {
			int[] fields = inspectTileFields(x, y);
			this.setInspection(this.strokeCounter, x, y, fields[2], fields[3], fields[4], fields[5],
				fields[6], fields[7], fields[8], fields[9], fields[10], fields[11], fields[12],
				fields[13], 0, false, false, "");
			// setInspection overwrites the status line, so the earlier message is put back here.
			this.statusText = previous;
		} catch (IllegalArgumentException caughtException) {
			this.selX = this.selY = -1;
			this.inspectedTerrain = null;
			this.inspectionKind = "";
			this.showError(caughtException.getMessage());
		}
	}
	private String fieldLabel(int fieldId) {
		switch (fieldId) {
			case 6: return this.elevationText;
			case 7: return this.colourText;
			case 8: return this.textureText;
			case 9: return this.roofText;
			case 10: return this.northWallText;
			case 11: return this.eastWallText;
			case 12: return this.diagonalWallText;
			default: return this.brushSize + "x" + this.brushSize;
		}
	}
	private void drawFieldButton(BrushButton button, int x, int y, int fieldId, boolean active) {
		this.drawToolButton(button, x, y, active, this.currentTool == Tool.TERRAIN && this.brushToolIndex == fieldId && dockState.isFlyoutOpen(), this.isInvalidIndex(fieldId), false);
	}
	/**
	 * Ends the drag and sets strokeLocked, so no new stroke starts while the collected tiles are
	 * sent as one batch. If nothing was collected, the stroke state is cleared and the status text
	 * kept.
	 */
	private void finishStroke() {
		this.strokeActive = false;
		this.strokeLocked = true;
		this.hoverTileY = -1;
		this.hoverTileX = -1;
		if (this.pendingStroke == null) this.startStrokeBatch();
		if (this.pendingStroke == null && this.pendingTiles.isEmpty()) this.clearPendingInput();
	}
	// Packs a tile into one key: x in the high word, y in the low word.
	private static long packTile(int x, int y) {
		// Masking y stops a negative value from sign-extending into x's high word. For example,
		// x=1 and y=-1 give a key whose high word is 1 and whose low word is all ones.
		return (long)x << 32 ^ (long)y & 0xFFFFFFFFL;
	}
	// A diagonal wall facing "/" is stored with 12000 added to its index.
	private int encodedSceneryId() {
		// Index 0 means no diagonal wall, so the orientation is dropped and 0 is sent.
		if (this.diagonalWallIndex == 0) {
			return 0;
		}
		return this.diagonalOrientation == 0 ? this.diagonalWallIndex : 12000 + this.diagonalWallIndex;
	}
	/**
	 * Row i is typed into as field id 14+i, the same ids that handleCanvasClick selects and
	 * readRegion reads back through regionFields.
	 */
	private void drawSizeFields(int x, int y) {
		String[] labels = {"Left edge (X)", "Top edge (Y)", "Width in tiles", "Height in tiles"};
		for (int i = 0; i < 4; ++i) {
			int rowY = y + this.rowY(i);
			this.getSurface().drawString(labels[i], x + 14, rowY + 17, 16777215, 2);
			this.drawFieldRow(x + this.getWidth() - 154, rowY, 140, this.regionFields[i], this.editFieldIndex == 14 + i);
		}
		if (this.getHeight() >= 520) {
			this.getSurface().drawString("Green = current edge. Yellow = proposed edge.", x + 14, y + this.rowY(3) + 49, 12434877, 1);
			this.getSurface().drawString("Available: X 626-909, Y 3650-3773 (284 x 124).", x + 14, y + this.rowY(3) + 68, 12434877, 1);
		}
		if (this.isLargePanel()) {
			this.getSurface().drawString("Keeps landmarks; refuses to cut off existing work.", x + 14, y + this.bottomPanelY() - 8, 16757853, 1);
		}
		// The Apply button looks enabled only while readRegion accepts all four fields.
		this.drawToggleButton(x + 14, y + this.bottomPanelY(), this.getWidth() - 28, "Apply size to the landscape", this.readRegion() != null);
	}
	private void drawFieldRow(int x, int y, int width, String text, boolean active) {
		this.getSurface().fillRect(x, y, width, 24, active ? 6652087 : 2236962, 240);
		this.getSurface().drawBorder(x, width, y, 24, 0);
		this.getSurface().drawString(text + (active ? "*" : ""), x + 6, y + 17, 16777215, 2);
	}
	/**
	 * Together with definitionKind, this chooses what Placement.create receives: wall is kind 1
	 * with wallDefIndex, NPC is kind 2 with npcIndex, and any other tool is kind 0 with
	 * sceneryIndex.
	 */
	private int currentDefinitionIndex() {
		if (this.currentTool == Tool.WALL) return this.wallDefIndex;
		if (this.currentTool == Tool.NPC) return this.npcIndex;
		return this.sceneryIndex;
	}
	/**
	 * Draws the dock in a two-column grid whose positions match hitButton: column 0 at x+6, column
	 * 1 at x+36, row r at y + r*30 + 4. A collapsed dock shows only the collapse button.
	 */
	private void drawToolbar() {
		int left = this.getX();
		int top = this.getY();
		int width = this.dockState.isCollapsed() ? 40 : 70;
		this.getSurface().fillRect(left, top, width, this.dockState.isCollapsed() ? 38 : 276, 2365708, 235);
		this.getSurface().drawBorder(left, width, top, this.dockState.isCollapsed() ? 38 : 276, 0);
		BrushButton collapseIcon = this.dockState.isCollapsed() ? BrushButton.TOOLBAR_EXPAND : BrushButton.TOOLBAR_COLLAPSE;
		this.drawToolButton(collapseIcon, left + 6, top + 4, this.dockState.isCollapsed(), false, false, false);
		if (this.dockState.isCollapsed()) {
			this.drawTooltip(left, top);
			return;
		}
		this.drawToolButton(BrushButton.ACTION_UNDO, left + 36, top + buttonRowOffset(0), this.host.canUndo(), false, false, false);
		this.drawModeButton(BrushButton.MODE_NAVIGATE, left + 6, top + buttonRowOffset(1), Tool.NAVIGATE);
		this.drawToolButton(BrushButton.ACTION_REDO, left + 36, top + buttonRowOffset(1), this.host.canRedo(), false, false, false);
		this.drawModeButton(BrushButton.MODE_INSPECT, left + 6, top + buttonRowOffset(2), Tool.INSPECT);
		this.drawFieldButton(BrushButton.FIELD_ELEVATION, left + 36, top + buttonRowOffset(2), 6, this.groundHeightOn);
		// Only sizes 1, 3 and 5 have their own icon; every other size shows the 7x7 icon.
		BrushButton brushIcon = this.brushSize == 1 ? BrushButton.TOOL_BRUSH_1X1 : (this.brushSize == 3 ? BrushButton.TOOL_BRUSH_3X3 : (this.brushSize == 5 ? BrushButton.TOOL_BRUSH_5X5 : BrushButton.TOOL_BRUSH_7X7));
		this.drawToolButton(brushIcon, left + 6, top + buttonRowOffset(3), this.currentTool == Tool.TERRAIN, this.currentTool == Tool.TERRAIN && this.brushToolIndex == 0 && dockState.isFlyoutOpen(), false, false);
		this.drawFieldButton(BrushButton.FIELD_FLOOR_COLOR, left + 36, top + buttonRowOffset(3), 7, this.baseColourOn);
		// The build-view button is drawn only when the host supports the build grid, although its
		// slot still responds to clicks in onMouse.
		if (this.host.supportsBuildGrid()) {
			this.drawToolButton(BrushButton.PROFILE_BUILD, left + 6, top + buttonRowOffset(4), this.buildViewOn, false, false, false);
		}
		this.drawFieldButton(BrushButton.FIELD_FLOOR_TEXTURE, left + 36, top + buttonRowOffset(4), 8, this.textureOn);
		this.drawToolButton(BrushButton.ACTION_SAVE, left + 6, top + buttonRowOffset(5), false, false, false, this.dirty || this.savedFlag);
		this.drawToolButton(BrushButton.ACTION_CLOSE, left + 6, top + buttonRowOffset(6), false, false, this.closeWarned, false);
		if (dockState.isFlyoutOpen()) this.drawSidePanel(left + 74, top);
		this.drawTooltip(left, top);
	}
	/**
	 * Clicking the brush button while its terrain flyout is already showing closes the flyout; any
	 * other state switches to the footprint editor.
	 */
	private void applyBrushTool() {
		if (this.currentTool == Tool.TERRAIN && this.brushToolIndex == 0
			&& dockState.getFlyoutMode() == DockAction.TERRAIN) {
			dockState.closeFlyout();
			this.refreshLayout();
		} else {
			this.selectBrushTool(0);
		}
	}
	private int definitionKind() {
		if (this.currentTool == Tool.WALL) return 1;
		if (this.currentTool == Tool.NPC) return 2;
		return 0;
	}
	/**
	 * The flyout sits 74 pixels right of the dock. The pin button at 100 to 136 and "Full" at 138
	 * to 178 match the header hit tests in onMouse.
	 */
	private void drawSidePanel(int x, int y) {
		this.getSurface().fillRect(x, y, 180, 276, 2365708, 235);
		this.getSurface().drawBorder(x, 180, y, 276, 0);
		this.getSurface().fillRect(x, y, 180, 28, 4863520, 255);
		this.getSurface().drawString(toolSectionName(), x + 8, y + 19, 16776960, 2);
		this.drawDockButton(BrushButton.ACTION_PIN, x + 100, y + 2, this.dockState.isPinned());
		this.drawButton(x + 138, y + 2, 40, "Full");
		if (this.currentTool == Tool.NAVIGATE) {
			this.drawNavigatePanel(x, y);
		} else if (this.currentTool == Tool.INSPECT) {
			this.drawInspectPanel(x, y);
		} else if (this.currentTool == Tool.TERRAIN) {
			this.drawBrushPanel(x, y);
		} else if (this.currentTool == Tool.SCENERY) {
			this.drawSceneryPanel(x, y);
		} else {
			this.drawNpcPanel(x, y);
		}
		this.drawStatusPanel(x, y);
	}
	private void cycleBrushSize() {
		this.brushSize = StrokeMath.nextBrushSize(this.brushSize);
		this.closeWarned = false;
	}
	private String describeSelection() {
		Placement placement = this.host.getPlacement(this.selectedPlacementId);
		// Placement.EMPTY is the host's answer for an unknown id, including 0, so it is compared
		// by identity here.
		return placement == Placement.EMPTY ? "No existing placement selected." : placement.getDefinitionName() + " (#" + placement.definitionId + ") at " + placement.x + ", " + placement.y;
	}
	private void drawInspectPanel(int x, int y) {
		this.getSurface().drawString(ellipsize(this.statusText, 28), x + 8, y + 47, 16776960, 1);
		int rowY = y + 64;
		for (String line : this.inspectionLines) {
			if (rowY > y + 145) break;
			this.getSurface().drawString(ellipsize(line, 28), x + 8, rowY, 16777215, 1);
			rowY += 14;
		}
		this.drawButton(x + 8, y + 158, 164, this.inspectionKind.isEmpty() ? "Copy (empty)" : "Copy inspected");
	}
	private void toggleDoubleClick() {
		this.doubleClickApply = !this.doubleClickApply;
		this.clickArmed = false;
		this.statusText = this.doubleClickApply ? "Double-click the same ground tile to Apply once. Undo reverses it." : "Double-click shortcut off. Select ground, then press Apply.";
	}
	private int heightRowY() {
		return this.fieldRowY(6);
	}
	/**
	 * The second value comes from host.resetEditor and is shown as Y; the plane is Y divided by
	 * 944 and rounded down, so 1000 shows as p1.
	 */
	private void drawNavigatePanel(int x, int y) {
		int playerX = this.host.getPlayerX();
		int playerY = this.host.resetEditor();
		this.getSurface().drawString("Player " + playerX + "," + playerY + " p" + Math.floorDiv(playerY, 944), x + 8, y + 47, 16777215, 1);
		this.getSurface().drawString("Clicked " + formatCoords(this.selX, this.selY), x + 8, y + 65, 12434877, 1);
		this.getSurface().drawString("Use ordinary game movement.", x + 8, y + 94, 16777215, 1);
		this.getSurface().drawString("Painting is off in Navigate.", x + 8, y + 113, 12434877, 1);
		this.getSurface().drawString("Local preview only.", x + 8, y + 143, 16750623, 1);
		this.getSurface().drawString("Server collision is unchanged.", x + 8, y + 162, 16750623, 1);
	}
	/**
	 * Ids above 8 only set a message. Each toggle resets closeWarned, so a pending close must be
	 * confirmed again after any change.
	 */
	private void toggleField(int fieldId) {
		if (fieldId > 8) {
			this.statusText = "Use the Walls tab for walls and doors. Raw roofs are not supported.";
			return;
		}
		switch (fieldId) {
			case 6:
				this.groundHeightOn = !this.groundHeightOn;
				break;
			case 7:
				this.baseColourOn = !this.baseColourOn;
				break;
			case 8:
				this.textureOn = !this.textureOn;
				break;
			case 9:
				this.roofOn = !this.roofOn;
				break;
			case 10:
				this.northWallOn = !this.northWallOn;
				break;
			case 11:
				this.eastWallOn = !this.eastWallOn;
				break;
			case 12:
				this.diagonalWallOn = !this.diagonalWallOn;
				break;
			default:
				return;
		}
		this.closeWarned = false;
	}
	/**
	 * Texture value v refers to tile definition v-1, and 0 means no texture. An exception during
	 * the lookup is reported as undefined.
	 */
	private String describeFloorTexture() {
		if (this.floorTextureValue == 0) return "Floor Texture 0: none (base Floor Color is visible).";
		try {
			return "Floor Texture " + this.floorTextureValue + ": " +
				(data.Definitions.getTileDef(this.floorTextureValue - 1).getBlocking() != 0 ? "blocking" : "walkable") +
				" definition.";
		} catch (Exception caught) {
			return "Floor Texture " + this.floorTextureValue + ": undefined and will be rejected.";
		}
	}
	private void drawNpcPanel(int x, int y) {
		this.getSurface().drawString("NPC tools are disabled in this terrain slice.", x + 10, y + 70, 10066329, 1);
	}
	private void drawToggleButton(int x, int y, int width, String label, boolean enabled) {
		this.getSurface().fillRect(x, y, width, 24, enabled ? 3562370 : 3355443, 220);
		this.getSurface().drawBorder(x, width, y, 24, enabled ? 6730751 : 0);
		this.getSurface().drawString(label, x + 6, y + 17, 16777215, 2);
	}
	/**
	 * WALL and SCENERY share one flyout mode, and CANVAS falls through to NAVIGATE.
	 */
	private static DockAction toolToMode(Tool tool) {
		switch (tool) {
			case INSPECT:
				return DockAction.INSPECT;
			case TERRAIN:
				return DockAction.TERRAIN;
			case WALL:
			case SCENERY:
				return DockAction.SCENERY;
			case NPC:
				return DockAction.NPC;
			default:
				return DockAction.NAVIGATE;
		}
	}
	private void drawSceneryPanel(int x, int y) {
		this.getSurface().drawString("Scenery tools are disabled in this terrain slice.", x + 10, y + 70, 10066329, 1);
	}
	/**
	 * Coordinates are relative to the dock's corner, and anything at 70 or further right gets no
	 * tooltip. Undo, redo and collapse are tested before the tool and field buttons.
	 */
	private String hoverTooltip(int x, int y) {
		if (x < 0 || x >= 70 || y < 0) return "";
		if (hitButton(x, y, 1, 0)) return this.host.canUndo() ? "Undo last local operation" : "Undo: history empty";
		if (hitButton(x, y, 1, 1)) return this.host.canRedo() ? "Redo local operation" : "Redo: history empty";
		if (hitButton(x, y, 0, 0)) return "Collapse/expand dock";
		Tool tool = toolAt(x, y);
		if (tool != null) return tool.name() + " mode | Left: select or toggle flyout";
		int fieldId = fieldForPoint(x, y);
		if (fieldId >= 0) {
			return this.toolLabel(fieldId) + ": " + this.fieldLabel(fieldId) + " | " +
				(this.isFieldOn(fieldId) ? "paint ON" : "paint OFF") +
				" | Left: edit | Right: toggle";
		}
		if (hitButton(x, y, 0, 3)) return "Brush " + this.brushSize + "x" + this.brushSize +
			" | Left: edit | Right: toggle size";
		if (hitButton(x, y, 0, 4)) return this.host.supportsBuildGrid() ?
			"Build view: " + (this.buildViewOn ? "ON" : "OFF") :
			"Build view unavailable in this preview";
		if (hitButton(x, y, 0, 5)) return "Save | " + (this.dirty ? "unsaved changes" : "clean") + (this.savedFlag ? " | requested" : "");
		if (hitButton(x, y, 0, 6)) return this.closeWarned ? "Close without saving: confirm" : "Close editor";
		return "";
	}
	/**
	 * Starts typing into the field, and the first key replaces its old text.
	 */
	private void selectRow(int fieldId) {
		this.editFieldIndex = fieldId;
		this.replaceOnType = true;
	}
	/**
	 * The value from resetEditor is shown as the player Y, with its plane derived as Y divided by
	 * 944. The apply time is the last stroke's elapsedB in milliseconds.
	 */
	private void drawStatusPanel(int x, int y) {
		int playerX = this.host.getPlayerX();
		int playerY = this.host.resetEditor();
		int pending = this.pendingTiles.size();
		int replaying = this.pendingStroke == null ? 0 : this.pendingStroke.length;
		this.getSurface().drawHorizontalLine(x + 8, y + 194, 164, 7360813);
		this.getSurface().drawString("@yel@" + playerX + "," + playerY + " p" + Math.floorDiv(playerY, 944) + " @whi@| " + this.currentTool + " | " + this.brushSize + "x" + this.brushSize, x + 8, y + 211, 16777215, 1);
		this.getSurface().drawString(ellipsize("Preview " + this.host.getPlane() + " | apply " + this.elapsedB + "ms", 28), x + 8, y + 228, 12434877, 1);
		this.getSurface().drawString(this.dirty ? "Unsaved local draft (" + this.host.getPlane() + ")" : "Local draft clean", x + 8, y + 245, this.dirty ? 16750623 : 8437888, 1);
		String status = this.statusText;
		this.getSurface().drawString(ellipsize(status, 28), x + 8, y + 264, 12434877, 1);
	}
	/**
	 * Returns the text of the field being edited using the id scheme of editFieldIndex. Ids 14 to
	 * 17 map onto regionFields, and unknown ids fall back to the diagonal wall text.
	 */
	private String currentFieldText() {
		int fieldId = this.editFieldIndex;
		if (fieldId >= 14 && fieldId <= 17) return this.regionFields[fieldId - 14];
		switch (fieldId) {
			case 1: return this.headingText;
			case 2: return this.nameText;
			case 3: return this.sceneryText;
			case 4: return this.npcText;
			case 5: return this.radiusText;
			case 6: return this.elevationText;
			case 7: return this.colourText;
			case 8: return this.textureText;
			case 9: return this.roofText;
			case 10: return this.northWallText;
			case 11: return this.eastWallText;
			case 12: return this.diagonalWallText;
			case 13: return this.wallText;
			default: return this.diagonalWallText;
		}
	}
	/**
	 * The layout must match handleBrushClick: size rows start at y+58 every 30 pixels, the stepper
	 * row is at 58, paint is at 112 and the diagonal orientation pair is at 144.
	 */
	private void drawBrushPanel(int x, int y) {
		if (this.brushToolIndex == 0) {
			this.getSurface().drawString("Footprint: " + this.brushSize + "x" + this.brushSize, x + 8, y + 49, 16776960, 2);
			for (int i = 0; i < 4; ++i) {
				int size = i * 2 + 1;
				this.drawToggleButton(x + 8, y + 58 + i * 30, 164, size + "x" + size + " centered", this.brushSize == size);
			}
			return;
		}
		this.getSurface().drawString(this.currentToolLabel(), x + 8, y + 49, 16776960, 2);
		this.drawButton(x + 8, y + 58, 30, "-");
		this.drawFieldRow(x + 42, y + 58, 88, this.currentFieldLabel(), this.editFieldIndex == this.brushToolIndex);
		this.drawButton(x + 134, y + 58, 30, "+");
		String status = this.currentFieldStatus();
		if (!status.isEmpty()) this.getSurface().drawString(ellipsize(status, 28), x + 8, y + 101, this.isInvalidIndex(this.brushToolIndex) ? 16750623 : 12434877, 1);
		this.drawToggleButton(x + 8, y + 112, 164, this.isPaintOn() ? "Paint: ON" : "Paint: OFF", this.isPaintOn());
		if (this.brushToolIndex == 12) {
			this.drawToggleButton(x + 8, y + 144, 76, "\\", this.diagonalOrientation == 0);
			this.drawToggleButton(x + 92, y + 144, 76, "/", this.diagonalOrientation == 1);
		}
	}
	/**
	 * The full panel is sized to the game view minus 16, clamped to 300..460 wide and 300..540
	 * high, then pushed back on screen. For a 765x503 view this gives 460x487.
	 */
	private void refreshLayout() {
		if (this.dockState.isFullPanel()) {
			// The full panel's tab strip has no INSPECT tab, so that tool is swapped for TERRAIN.
			if (this.currentTool == Tool.INSPECT) this.currentTool = Tool.TERRAIN;
			int width = Math.min(460, Math.max(300, this.getClient().getGameWidth() - 16));
			int height = Math.min(540, Math.max(300, this.getClient().getGameHeight() - 16));
			this.setSize(width, height);
			this.setPosition(Math.max(0, Math.min(this.getX(), this.getClient().getGameWidth() - width)),
				Math.max(0, Math.min(this.getY(), this.getClient().getGameHeight() - height)));
			return;
		}
		// Dock sizes are 40x38 when collapsed, 254x276 with the flyout open and 70x276 otherwise.
		this.setPosition(8, 8);
		this.setSize(this.dockState.isCollapsed() ? 40 : (this.dockState.isFlyoutOpen() ? 254 : 70),
			this.dockState.isCollapsed() ? 38 : 276);
	}
	/**
	 * The tooltip box is 150 to 310 pixels wide, placed right of the dock and just below the
	 * pointer.
	 */
	private void drawTooltip(int dockX, int dockY) {
		this.hoverText = hoverTooltip(this.mouseX - dockX, this.mouseY - dockY);
		if (this.hoverText.isEmpty()) return;
		int width = Math.min(310, Math.max(150, this.getSurface().textWidth(1, this.hoverText) + 12));
		this.getSurface().fillRect(dockX + 74, this.mouseY + 6, width, 24, 1118481, 245);
		this.getSurface().drawBorder(dockX + 74, width, this.mouseY + 6, 24, 0);
		this.getSurface().drawString(this.hoverText, dockX + 80, this.mouseY + 22, 16777215, 1);
	}
	/**
	 * Draws three action toggles, the chosen definition, its id field, a facing or wander control,
	 * Delete and Apply. The label and enabled state follow placeAction and the current selection.
	 */
	private void drawPlacementPanel(int x, int y) {
		int rowY = y + this.heightRowY();
		int buttonWidth = (this.getWidth() - 36) / 3;
		this.drawToggleButton(x + 14, rowY, buttonWidth, "Place new", "place".equals(this.placeAction));
		this.drawToggleButton(x + 18 + buttonWidth, rowY, buttonWidth, "Select existing", "select".equals(this.placeAction));
		this.drawToggleButton(x + 22 + buttonWidth * 2, rowY, buttonWidth, "Move selected", "move".equals(this.placeAction));
		String selected = "Choose a definition";
		// A failed definition lookup keeps the placeholder text instead of breaking the draw.
		try {
			selected = this.currentTool == Tool.WALL ? data.Definitions.getWallDef(this.wallDefIndex).getName() : (
				this.currentTool == Tool.NPC ? this.npcName() : this.describeScenery());
		} catch (Exception caught) {}
		this.getSurface().drawString(ellipsize(selected, 44), x + 14, rowY + 48, 16776960, 2);
		this.getSurface().drawString("Definition", x + 14, rowY + 76, 16777215, 1);
		// The id field is 13 for walls, 4 for NPCs and 3 for scenery, the same ids that
		// handlePlacementClick selects.
		int definitionField = this.currentTool == Tool.WALL ? 13 : (this.currentTool == Tool.NPC ? 4 : 3);
		this.drawFieldRow(x + 88, rowY + 58, 82, this.currentTool == Tool.WALL ? this.wallText : (this.currentTool == Tool.NPC ? this.npcText : this.sceneryText), this.editFieldIndex == definitionField);
		this.drawButton(x + 180, rowY + 58, this.getWidth() - 194, "Browse / search...");
		if (this.currentTool == Tool.NPC) {
			this.getSurface().drawString("Wander distance", x + 14, rowY + 109, 16777215, 1);
			this.drawFieldRow(x + 142, rowY + 91, 60, this.radiusText, this.editFieldIndex == 5);
			this.getSurface().drawString("tiles (0 = stay here)", x + 214, rowY + 108, 12434877, 1);
		} else {
			this.getSurface().drawString("Facing: " + this.directionLabel(), x + 14, rowY + 108, 16777215, 1);
			this.drawButton(x + this.getWidth() - 138, rowY + 91, 124, this.currentTool == Tool.WALL ? "Next direction" : "Turn 90 degrees");
		}
		if (this.host.getPlacement(this.selectedPlacementId) != Placement.EMPTY) {
			this.drawButton(x + 14, rowY + 125, this.getWidth() - 28, "Delete selected placement");
		} else {
			this.drawDisabledButton(x + 14, rowY + 125, this.getWidth() - 28, "Select an existing placement to delete it");
		}
		String applyLabel = "select".equals(this.placeAction) ?
			(this.currentTool == Tool.NPC ? "Apply wandering area to selected NPC" : "Select a placement in the world") :
			("move".equals(this.placeAction) ? "Apply move to selected ground" : "Apply: place here");
		this.drawToggleButton(x + 14, y + this.bottomPanelY(), this.getWidth() - 28, applyLabel, this.hasSelection());
		if (this.isLargePanel()) {
			this.getSurface().drawString(this.currentTool == Tool.NPC ?
				"Spawn previews stand still. No live NPC is changed." :
				"Local preview. Doors and collision work after import/restart.",
				x + 14, y + this.bottomPanelY() - 7, 12434877, 1);
		}
	}
	/**
	 * Copies the selected tile's values into the brush settings. The tile is inspected again
	 * first, and a failed inspection clears the selection, so the second check stops before
	 * copying stale values.
	 */
	private void sampleTileBrush() {
		if (!this.hasSelection()) {
			this.statusText = "Select a tile in the world first.";
			return;
		}
		this.inspectAt(this.selX, this.selY);
		if (!this.hasSelection()) return;
		this.applyTerrainSnapshot(this.inspectedTerrain);
		this.hasEdits = true;
		this.editFieldIndex = 0;
		this.statusText = "Brush values copied from selected tile " + this.selX + ", " + this.selY + ".";
	}
	/**
	 * Rows match drawSizeFields: row i is 24 pixels tall at rowY(i), between width-154 and
	 * width-14. A hit starts typing into field 14+i.
	 */
	private void handleCanvasClick(int x, int y) {
		for (int i = 0; i < 4; ++i) {
			if (y >= this.rowY(i) && y < this.rowY(i) + 24 && x >= this.getWidth() - 154 && x < this.getWidth() - 14) {
				this.selectRow(14 + i);
				return;
			}
		}
		if (y >= this.bottomPanelY() && y < this.bottomPanelY() + 28 && x >= 14 && x < this.getWidth() - 14) {
			this.applyAtSelection();
		}
	}
	/**
	 * Draws the full panel from top to bottom: title bar, mode strip, optional checkbox, selection
	 * summary, the panel for the current tool, the action row and the status lines.
	 */
	private void drawEditorPanel() {
		if (!this.isVisible() || ClientConfig.isEditorLocked()) return;
		int left = this.getX();
		int top = this.getY();
		this.getSurface().fillRect(left, top, this.getWidth(), this.getHeight(), 2365708, 245);
		this.getSurface().drawBorder(left, this.getWidth(), top, this.getHeight(), 0);
		this.getSurface().fillRect(left, top, this.getWidth(), 24, 4863520, 255);
		this.getSurface().drawString("World editor: Sanctum", left + 14, top + 17, 16776960, 2);
		this.drawButton(left + this.getWidth() - 154, top, 62, "Help");
		this.drawButton(left + this.getWidth() - 84, top, 70, "Close");
		// Each tab gets an equal share of the inner width; a 460-wide panel gives (460-28)/6 = 72
		// pixels per tab.
		int modeWidth = (this.getWidth() - 28) / TOOLBAR_TOOLS.length;
		for (int i = 0; i < TOOLBAR_TOOLS.length; ++i) {
			this.drawToggleButton(left + 14 + i * modeWidth, top + this.toolStripHeight(), modeWidth - 4, CANVAS_LABELS[i], this.currentTool == TOOLBAR_TOOLS[i]);
		}
		if (this.isLargePanel()) this.drawCheckbox(left + 14, top + 72, this.doubleClickApply, "Double-click ground to Apply");
		if (this.currentTool == Tool.CANVAS) {
			int[] rect = this.host.getLandscapeRect();
			this.getSurface().drawString("Current landscape: " + (rect[2] - rect[0] + 1) + " x " + (rect[3] - rect[1] + 1) + " tiles", left + 14, top + this.panelStripY(), 10280584, 2);
			this.getSurface().drawString("Set the new rectangle below, then Apply size.", left + 14, top + this.panelStripY() + 22, 12434877, 1);
		} else {
			this.getSurface().drawString(this.hasSelection() ? "Selected (green): " + this.selX + ", " + this.selY : "Selected: none", left + 14, top + this.panelStripY(), 10280584, 2);
			if (this.isPlacementTool()) this.getSurface().drawString(ellipsize(this.describeSelection(), 65), left + 14, top + this.panelStripY() + 22, 12434877, 1);
			else if (this.hasSelection()) {
				// Uses index 0 for height, 2 for texture and 1 for base colour, following the
				// order inspectedTerrain was filled in.
				this.getSurface().drawString("Height " + this.inspectedTerrain[0] + "  |  Texture " + this.inspectedTerrain[2] + "  |  Base colour " + this.inspectedTerrain[1], left + 14, top + this.panelStripY() + 22, 12434877, 1);
			}
			else this.getSurface().drawString("Click the ground outside this panel to select it.", left + 14, top + this.panelStripY() + 22, 12434877, 1);
		}
		if (this.currentTool == Tool.CANVAS) this.drawSizeFields(left, top);
		else if (this.currentTool == Tool.NAVIGATE) this.drawNavigateHint(left, top);
		else if (this.isPlacementTool()) this.drawPlacementPanel(left, top);
		else this.drawTerrainPanel(left, top);
		this.drawToggleButton(left + 14, top + this.actionRowY(), 72, "Undo", this.host.canUndo());
		this.drawToggleButton(left + 94, top + this.actionRowY(), 72, "Redo", this.host.canRedo());
		if (this.host.isBusy()) {
			this.drawDisabledButton(left + 174, top + this.actionRowY(), 108, "Working...");
			this.drawDisabledButton(left + 290, top + this.actionRowY(), this.getWidth() - 304, "Please wait");
		} else {
			this.drawButton(left + 174, top + this.actionRowY(), 108, "Save Draft");
			this.drawButton(left + 290, top + this.actionRowY(), this.getWidth() - 304, "Open Draft");
		}
		int statusY = this.isLargePanel() ? this.getHeight() - 42 : this.getHeight() - 15;
		this.getSurface().drawString(this.host.hasUnsavedEdits() ? "Unsaved edits. Save Draft keeps your work." :
			(this.host.hasDraft() ? "Draft saved locally. Import into the game files separately." : "No changes in this preview."),
			left + 14, top + statusY, this.host.hasUnsavedEdits() ? 16757853 : 9687195, 1);
		this.getSurface().drawString(ellipsize(this.statusText, 66), left + 14, top + (this.isLargePanel() ? this.getHeight() - 25 : this.getHeight() - 2), 16777215, 1);
		if (this.isLargePanel()) this.getSurface().drawString("Local preview only. Server movement is unchanged.", left + 14, top + this.getHeight() - 8, 12434877, 1);
	}
	/**
	 * Reads the digits straight after the first marker. For "id=42 radius=3" and "id=" the result
	 * is 42. No digits, a missing marker or null text give -1.
	 */
	private static int parseIdAfter(String text, String marker) {
		if (text == null) return -1;
		int index = text.indexOf(marker);
		if (index < 0) return -1;
		int start = index + marker.length();
		int end = start;
		while (end < text.length() && Character.isDigit(text.charAt(end))) ++end;
		try { return Integer.parseInt(text.substring(start, end)); } catch (Exception caught2) { return -1; }
	}
	/**
	 * consumePick below 0 means nothing was chosen.
	 */
	private void pickDefinition() {
		// Read once for each key or click while the picker is open, so a pick is applied right
		// after it is made.
		int selected = this.draftHost.consumePick();
		if (selected < 0) return;
		if (this.currentTool == Tool.TERRAIN) {
			// A chosen texture switches painting to texture only, so applying it leaves height and
			// colour as they are.
			this.setFloorTexture(selected);
			this.textureOn = true;
			this.groundHeightOn = false;
			this.baseColourOn = false;
			this.hasEdits = true;
		} else {
			if (this.currentTool == Tool.WALL) this.setWallIndex(selected);
			else if (this.currentTool == Tool.NPC) this.setNpcIndex(selected);
			else this.setSceneryIndex(selected);
			// Picking a definition goes back to placing new items and drops any selected
			// placement, so Apply places the new definition.
			this.placeAction = "place";
			this.selectedPlacementId = 0L;
		}
		this.statusText = this.currentTool == Tool.TERRAIN ? "Ground texture chosen. Select ground and Apply; height is unchanged." : "Chosen " + this.draftHost.describeSelected() + ". Select ground and press Apply.";
	}
	/**
	 * Only the Copy button's band, y from 158 up to 182, responds, and only once something has
	 * been inspected.
	 */
	private void handleInspectClick(int x, int y) { if (y >= 158 && y < 182 && !this.inspectionKind.isEmpty()) this.copyInspection(); }
	/**
	 * The checkbox, minus, value and plus controls sit at the x offsets that handleClick tests for
	 * field ids 6 to 8.
	 */
	private void drawStepperRow(int x, int y, int fieldId, String label, String hint, boolean enabled, String display) {
		int rowY = y + this.fieldRowY(fieldId);
		this.drawCheckbox(x + 14, rowY, enabled, label);
		this.drawButton(x + this.rightColumnX(), rowY, 28, "-");
		this.drawFieldRow(x + this.secondaryColumnX(), rowY, 80, display, this.editFieldIndex == fieldId);
		this.drawButton(x + this.closeButtonX(), rowY, 28, "+");
		if (this.isLargePanel()) this.getSurface().drawString(hint, x + 40, rowY + 39, 12434877, 1);
	}
	/**
	 * Stored indices are offset by one so 0 can mean none: value 5 names wall definition #4.
	 */
	private String describeDefinition(int encoded) {
		try {
			if (encoded == 0) return "none";
			int definition = encoded - 1;
			return "#" + definition + " " + data.Definitions.getWallDef(definition).getName();
		} catch (Exception caught) { return "undefined"; }
	}
	private void handleNavigateClick(int x, int y) {}
	/**
	 * Draws help text as 21-pixel rows from y+78 and stops before the panel's bottom edge, so a
	 * small panel shows fewer lines.
	 */
	private void drawHelpPanel() {
		int left = this.getX();
		int top = this.getY();
		this.getSurface().fillRect(left, top, this.getWidth(), this.getHeight(), 2104086, 250);
		this.getSurface().drawString("How to build your world", left + 14, top + 22, 16776960, 2);
		this.drawButton(left + this.getWidth() - 94, top + 4, 80, "Back");
		this.drawCheckbox(left + 14, top + 42, this.doubleClickApply, "Double-click ground to Apply");
		String[] lines = {
			"Ground: click a tile, check what to change, then Apply.",
			"Ground texture: Choose texture opens the tile palette.",
			"Texture 0 shows Base colour. Area sets the brush size.",
			"Size changes the whole land rectangle; Apply size, then Save.",
			"Walls / Objects / NPCs: Browse finds a definition by name.",
			"Choose Place new, click ground, then Apply to place it.",
			"Select existing: click its ground tile (again to cycle).",
			"Move selected: select its new tile, then Apply.",
			"Turn changes direction. Delete removes the selection.",
			"NPC wander distance is in tiles; 0 keeps the spawn still.",
			"Undo / Redo covers both terrain and placements.",
			"Save Draft keeps everything in one local file.",
			"Open Draft reloads it; save your current edits first.",
			"The draft is a preview. It does not change the live server.",
			"To apply: close this editor and use the map import command",
			"in docs/design/landscape-editor-plan.md. It keeps a backup.",
			"Reload the local map/server after importing your draft.",
			"Custom art: run scripts/content-studio.sh, then World assets.",
			"Scenery: OBJ + MTL flat colours, or existing OB3 models.",
			"Ground: a flat colour or opaque 64 / 128 pixel PNG.",
			"Rebuild and reopen after registering new definitions.",
			"Protected quest landmarks and landings cannot be moved."
		};
		int rowY = top + 78;
		for (String line : lines) {
			if (rowY > this.getHeight() + top - 12) break;
			this.getSurface().drawString(line, left + 14, rowY, 15658734, 1);
			rowY += 21;
		}
	}
	/**
	 * Breaks at the last space at or before the limit. For "abc def ghi" at 5 columns this gives
	 * "abc", "def", "ghi". Null or empty text gives no lines.
	 */
	private static String[] wrapText(String text, int maximumColumns) {
		if (text == null || text.isEmpty()) return new String[0];
		java.util.List<String> output = new java.util.ArrayList<>();
		while (text.length() > maximumColumns) {
			int split = text.lastIndexOf(32, maximumColumns);
			// When there is no usable space, the line is cut hard at the column limit, so a single
			// long word still makes progress.
			if (split < 1) split = maximumColumns;
			output.add(text.substring(0, split));
			text = text.substring(split).trim();
		}
		output.add(text);
		return output.toArray(new String[output.size()]);
	}
	private void handleNpcClick(int x, int y) {
		this.statusText = "NPC tools are disabled in this terrain port.";
	}
	private void drawNavigateHint(int x, int y) {
		int rowY = y + this.fieldRowY(6);
		this.getSurface().drawString("Click the world to walk normally.", x + 14, rowY + 18, 16777215, 2);
		this.getSurface().drawString("Your terrain selection is kept while you move.", x + 14, rowY + 42, 12434877, 1);
		this.getSurface().drawString("Choose Ground, Walls, Objects or NPCs to edit.", x + 14, rowY + 64, 12434877, 1);
		if (this.isLargePanel()) this.getSurface().drawString("Local terrain changes do not change server movement.", x + 14, rowY + 102, 16757853, 1);
	}
	private void handleSceneryClick(int x, int y) {
		this.statusText = "Scenery tools are disabled in this terrain port.";
	}
	/**
	 * Draws height, texture and colour rows (fieldRowY orders them 6, 8, 7), the four area sizes
	 * and an Apply bar that looks enabled only when canApplyBrush holds.
	 */
	private void drawTerrainPanel(int x, int y) {
		if (this.hasSelection()) this.drawButton(x + this.getWidth() - 186, y + this.panelStripY() - 18, 172, "Use selected values");
		else this.drawDisabledButton(x + this.getWidth() - 186, y + this.panelStripY() - 18, 172, "Use selected values");
		this.drawStepperRow(x, y, 6, "Ground height", "Raise or lower the land (0 to 255).", this.groundHeightOn, this.elevationText);
		this.drawStepperRow(x, y, 8, "Ground texture", "0 = plain base colour.", this.textureOn, this.textureText);
		if (this.isLargePanel()) {
			this.getSurface().fillRect(x + this.getWidth() - 150, y + this.fieldRowY(8) + 25, 136, 20, 3562370, 230);
			this.getSurface().drawString("Choose texture...", x + this.getWidth() - 145, y + this.fieldRowY(8) + 39, 16777215, 1);
		}
		this.drawStepperRow(x, y, 7, "Base colour", "Visible where Ground texture is 0.", this.baseColourOn, this.colourText);
		this.getSurface().drawString("Area", x + 14, y + this.areaRowY() + 17, 16777215, 2);
		for (int i = 0; i < 4; ++i) {
			int size = i * 2 + 1;
			this.getSurface().fillRect(x + 108 + i * 72, y + this.areaRowY(), 64, 24, this.brushSize == size ? 3562370 : 3355443, 235);
			this.getSurface().drawBorder(x + 108 + i * 72, 64, y + this.areaRowY(), 24, this.brushSize == size ? 6730751 : 0);
			this.getSurface().drawString(size + "x" + size + (size == 1 ? " tile" : " tiles"), x + 113 + i * 72, y + this.areaRowY() + 17, 16777215, 1);
		}
		if (this.isLargePanel()) this.getSurface().drawString("Only checked settings will change.", x + 14, y + this.bottomPanelY() - 4, 12434877, 1);
		// The message explains the first missing requirement: a selected tile first, then a
		// checked setting.
		String status = !this.hasSelection() ? "Select a tile before applying" :
			(this.terrainFieldMask() == 0 ? "Check a setting before applying" :
			(this.brushSize == 1 ? "Apply to selected tile" : "Apply to " + this.brushSize + "x" + this.brushSize + " tiles around selection"));
		this.getSurface().fillRect(x + 14, y + this.bottomPanelY(), this.getWidth() - 28, 28, this.canApplyBrush() ? 4549933 : 3355443, 245);
		this.getSurface().drawBorder(x + 14, this.getWidth() - 28, y + this.bottomPanelY(), 28, this.canApplyBrush() ? 9619308 : 6710886);
		this.getSurface().drawString(status, x + 24, y + this.bottomPanelY() + 19, this.canApplyBrush() ? 16777215 : 11184810, 2);
	}
	private String currentFieldStatus() {
		switch (this.brushToolIndex) {
			case 8: return this.describeFloorTexture();
			case 9: return this.describeProfile();
			case 10: return this.describeDefinition(this.northWallIndex);
			case 11: return this.describeDefinition(this.eastWallIndex);
			case 12: return this.describeDefinition(this.diagonalWallIndex);
			default: return "";
		}
	}
	/**
	 * The size rows match drawBrushPanel; y=120 falls in 118..141, so it sets size 5. The stepper
	 * row's minus, value and plus areas are at x 8, 42 and 134.
	 */
	private void handleBrushClick(int x, int y) {
		if (this.brushToolIndex == 0) {
			for (int i = 0; i < 4; ++i) {
				if (y >= 58 + i * 30 && y < 82 + i * 30) {
					this.brushSize = i * 2 + 1;
					return;
				}
			}
			return;
		}
		if (y >= 58 && y < 82) {
			if (x >= 8 && x < 38) this.stepField(-1);
			else if (x >= 42 && x < 130) this.selectRow(this.brushToolIndex);
			else if (x >= 134 && x < 164) this.stepField(1);
			return;
		}
		if (y >= 112 && y < 136) {
			this.toggleField(this.brushToolIndex);
			return;
		}
		// The two orientation buttons split at x 88; the left sets "\" (0) and the right sets "/"
		// (1).
		if (this.brushToolIndex == 12 && y >= 144 && y < 168) {
			if (x < 88) this.diagonalOrientation = 0;
			else this.diagonalOrientation = 1;
		}
	}
	/**
	 * Refuses while the host is busy or a stroke is active or locked. With unsaved edits the first
	 * call only arms closeWarned and the second closes.
	 */
	private void requestClose() {
		if (this.host.isBusy()) {
			this.statusText = "Wait for the draft file operation to finish before closing.";
			return;
		}
		if (this.strokeActive || this.strokeLocked) {
			this.statusText = "Finish the current stroke before closing.";
			return;
		}
		this.dirty = this.host.hasUnsavedEdits();
		if (this.dirty && !this.closeWarned) {
			this.closeWarned = true;
			this.statusText = "Unsaved local draft. Close again to hide the editor without saving.";
			return;
		}
		// The editor is hidden and its state reset before host.flushEdits runs.
		this.closeEditor();
		this.host.flushEdits();
	}
	private boolean isPaintOn() {
		return this.isFieldOn(this.brushToolIndex);
	}
	/**
	 * Each band is tested from the top of the panel down, and each hit returns. A click that
	 * misses every band ends text editing.
	 */
	private void handlePlacementClick(int x, int y) {
		int rowY = this.heightRowY();
		int buttonWidth = (this.getWidth() - 36) / 3;
		if (y >= rowY && y < rowY + 24) {
			// Buttons start at 14 and are spaced buttonWidth+4 apart; on a 460-wide panel
			// buttonWidth is 141, so x=170 gives (156)/145 = 1, Select existing.
			int action = (x - 14) / (buttonWidth + 4);
			if (action == 0) {
				this.placeAction = "place";
				this.selectedPlacementId = 0L;
			} else if (action == 1) {
				this.placeAction = "select";
				this.statusText = "Click a placement's ground tile. Click again to cycle.";
			} else if (action == 2) {
				if (this.host.getPlacement(this.selectedPlacementId) == Placement.EMPTY) {
					this.showError("Select an existing placement first.");
				} else {
					this.placeAction = "move";
					this.statusText = "Click its new ground tile, then Apply.";
				}
			}
			return;
		}
		if (y >= rowY + 58 && y < rowY + 82) {
			if (x >= 180) this.openFieldPicker();
			else if (x >= 88) this.selectRow(this.currentTool == Tool.WALL ? 13 : (this.currentTool == Tool.NPC ? 4 : 3));
			return;
		}
		if (y >= rowY + 91 && y < rowY + 115) {
			if (this.currentTool == Tool.NPC) {
				if (x >= 142 && x < 202) this.selectRow(5);
			} else if (x >= this.getWidth() - 138) {
				// An existing placement that is being selected or moved is rotated through the
				// host, and the selection keeps its facing. In place mode only the facing for the
				// next placement changes.
				try {
					Placement current = this.host.getPlacement(this.selectedPlacementId);
					if (current != Placement.EMPTY && !"place".equals(this.placeAction)) {
						Placement rotated = current.rotate();
						this.host.replacePlacement(this.selectedPlacementId, rotated);
						this.facingIndex = rotated.rotation;
						this.statusText = "Placement turned. Undo reverses it.";
					} else {
						// Walls step through four edges. Other kinds step by two through eight
						// directions, so from 0 they go North, East, South, West: 0, 2, 4, 6, 0.
						this.facingIndex = this.currentTool == Tool.WALL ?
							((this.facingIndex + 1) % 4) : ((this.facingIndex + 2) % 8);
					}
				} catch (IllegalArgumentException failed) {
					this.showError(failed.getMessage());
				}
			}
			return;
		}
		// Passing Placement.EMPTY asks the host to delete, and the selection is cleared
		// afterwards.
		if (y >= rowY + 125 && y < rowY + 149) {
			try {
				this.host.replacePlacement(this.selectedPlacementId, Placement.EMPTY);
				this.selectedPlacementId = 0L;
				this.statusText = "Deleted from this draft. Undo restores it.";
			} catch (IllegalArgumentException failed) {
				this.showError(failed.getMessage());
			}
			return;
		}
		if (y >= this.bottomPanelY() && y < this.bottomPanelY() + 28) this.applyAtSelection();
		else this.editFieldIndex = 0;
	}
	/**
	 * Refused while any stroke state is set, so the host's history never changes under an unsent
	 * batch. Afterwards the size fields and the inspected tile are read again so they show the
	 * restored state.
	 */
	private void undoOrRedo(boolean redo) {
		if (this.strokeActive || this.strokeLocked || this.pendingStroke != null) {
			this.statusText = "Finish the current stroke before Undo or Redo.";
			return;
		}
		try {
			this.statusText = redo ? this.host.redoAction() : this.host.undoAction();
			this.dirty = this.host.hasUnsavedEdits();
			this.closeWarned = false;
			if (this.currentTool == Tool.CANVAS) this.refreshRegionFields();
			if (this.hasSelection()) this.inspectAt(this.selX, this.selY);
		} catch (IllegalArgumentException failed) {
			this.showError(failed.getMessage());
		}
	}
	private String currentToolLabel() {
		return this.toolLabel(this.brushToolIndex);
	}
	/**
	 * Handles the full panel. A left-button event in the title bar, left of its buttons, records
	 * the grab offset the first time and moves the panel after that; any other event ends the
	 * drag.
	 */
	private boolean handleClick(int x, int y, int button, int down) {
		if (!this.isVisible()) return false;
		int localX = x - this.getX();
		int localY = y - this.getY();
		if (localX < 0 || localX >= this.getWidth() || localY < 0 || localY >= this.getHeight()) return false;
		if (button == 1 && localY < 24 && localX < this.getWidth() - 162) {
			if (this.dragStartX < 0) {
				this.dragStartX = localX;
				this.dragStartY = localY;
			} else {
				this.setPosition(Math.max(0, x - this.dragStartX), Math.max(0, y - this.dragStartY));
			}
		} else {
			this.dragStartY = this.dragStartX = -1;
		}
		// Events other than a press are consumed here without acting, so releases inside the panel
		// do not reach the world.
		if (down != 1) return true;
		if (localX >= this.getWidth() - 84 && localY < 24) {
			this.requestClose();
			return true;
		}
		if (localX >= this.getWidth() - 154 && localX < this.getWidth() - 92 && localY < 24) {
			this.helpVisible = true;
			return true;
		}
		// The tab index is (localX-14)/rowWidth; with 72-pixel tabs, x=100 gives 1, which is WALL.
		int rowWidth = (this.getWidth() - 28) / TOOLBAR_TOOLS.length;
		if (localY >= this.toolStripHeight() && localY < this.toolStripHeight() + 24) {
			int tool = (localX - 14) / rowWidth;
			if (localX >= 14 && tool >= 0 && tool < TOOLBAR_TOOLS.length) this.selectTool(TOOLBAR_TOOLS[tool]);
			return true;
		}
		// These x ranges match the Undo, Redo, Save Draft and Open Draft buttons drawn by
		// drawEditorPanel.
		if (localY >= this.actionRowY() && localY < this.actionRowY() + 24) {
			if (localX >= 14 && localX < 86) this.undoOrRedo(false);
			else if (localX >= 94 && localX < 166) this.undoOrRedo(true);
			else if (localX >= 174 && localX < 282) this.saveDraft();
			else if (localX >= 290 && localX < this.getWidth() - 14) this.openDraft();
			return true;
		}
		// Hits the 18-pixel checkbox row at y 72 that only the large panel draws.
		if (this.isLargePanel() && this.inRowHit(localX, localY, 72)) {
			this.toggleDoubleClick();
			return true;
		}
		if (this.currentTool == Tool.CANVAS) {
			this.handleCanvasClick(localX, localY);
			return true;
		}
		if (this.isPlacementTool()) {
			this.handlePlacementClick(localX, localY);
			return true;
		}
		if (this.currentTool == Tool.TERRAIN) {
			if (localY >= this.panelStripY() - 18 && localY < this.panelStripY() + 6 && localX >= this.getWidth() - 186 && localX < this.getWidth() - 14) {
				this.sampleTileBrush();
				return true;
			}
			if (this.isLargePanel() && localY >= this.fieldRowY(8) + 25 && localY < this.fieldRowY(8) + 45 && localX >= this.getWidth() - 150) {
				this.openFieldPicker();
				return true;
			}
			// Checks field ids 6 to 8. The left part toggles the checkbox, the minus and plus
			// buttons step the value, and the box starts typing.
			for (int fieldId = 6; fieldId <= 8; ++fieldId) {
				int rowY = this.fieldRowY(fieldId);
				if (localY < rowY || localY >= rowY + 24) continue;
				if (localX >= 14 && localX < this.rightColumnX() - 8) this.toggleField(fieldId);
				else if (localX >= this.rightColumnX() && localX < this.rightColumnX() + 28) {
					// stepField acts on brushToolIndex, so it is pointed at this row first.
					this.brushToolIndex = fieldId;
					this.stepField(-1);
				} else if (localX >= this.secondaryColumnX() && localX < this.secondaryColumnX() + 80) this.selectRow(fieldId);
				else if (localX >= this.closeButtonX() && localX < this.closeButtonX() + 28) {
					this.brushToolIndex = fieldId;
					this.stepField(1);
				}
				return true;
			}
			if (localY >= this.areaRowY() && localY < this.areaRowY() + 24) {
				// Buttons start at 108 every 72 pixels and are 64 wide; x=200 is in 180..243, so
				// the size becomes 3.
				for (int i = 0; i < 4; ++i) if (localX >= 108 + i * 72 && localX < 172 + i * 72) this.brushSize = i * 2 + 1;
				return true;
			}
			if (localY >= this.bottomPanelY() && localY < this.bottomPanelY() + 28 && localX >= 14 && localX < this.getWidth() - 14) {
				this.applyAtSelection();
				return true;
			}
		}
		// A click on empty panel space ends text editing without committing the text.
		this.editFieldIndex = 0;
		return true;
	}
	/**
	 * Refused while a stroke is unsent, so a load cannot replace data under a pending batch.
	 */
	private void openDraft() {
		if (this.pendingStroke != null || this.strokeActive || this.strokeLocked) {
			this.statusText = "Finish the current stroke before opening a draft.";
			return;
		}
		try {
			this.statusText = this.host.loadDraft();
			this.closeWarned = false;
		} catch (IllegalArgumentException failed) {
			this.showError(failed.getMessage());
		}
	}
	private String toolLabel(int fieldId) {
		switch (fieldId) {
			case 6: return "Ground height";
			case 7: return "Base colour";
			case 8: return "Surface";
			case 9: return "Roof";
			case 10: return "North Wall";
			case 11: return "East Wall";
			case 12: return "Diagonal Wall";
			default: return "Area";
		}
	}
	/**
	 * Refused during a stroke for the same reason as openDraft. A null result is turned into a
	 * warning, and dirty is re-read from the host.
	 */
	private void saveDraft() {
		if (this.pendingStroke != null || this.strokeActive || this.strokeLocked) {
			this.statusText = "Finish the current stroke before saving.";
			return;
		}
		try {
			String result = this.host.saveDraft();
			this.statusText = result == null ? "Draft save returned no result; inspect the workspace before closing." : result;
			this.dirty = this.host.hasUnsavedEdits();
			this.closeWarned = false;
		} catch (IllegalArgumentException failed) {
			this.showError(failed.getMessage());
		}
	}
	private String currentFieldLabel() {
		return this.fieldLabel(this.brushToolIndex);
	}
	private String describeProfile() {
		return this.roofDefIndex == 0 ? "none" : "#" + (this.roofDefIndex - 1) + " profile";
	}
	/**
	 * Returns false, after showError has reset the whole stroke, when a check fails; otherwise it
	 * adds every new tile under the brush between the last point and this one.
	 */
	private boolean addStrokeTiles(int targetX, int targetY) {
		// Reject a target that leaves the current plane or jumps 4096 tiles or more from the last hover tile.
		if (this.hoverTileX >= 0) {
			int hoverPlane = Math.floorDiv(this.hoverTileY, 944);
			int targetPlane = Math.floorDiv(targetY, 944);
			if (hoverPlane != targetPlane
				|| Math.abs((long) targetX - this.hoverTileX) >= 4096L
				|| Math.abs((long) targetY - this.hoverTileY) >= 4096L) {
				this.showError("Stroke left its plane or tile limit; no stroke was applied.");
				return false;
			}
		}
		// The first point of a stroke is used alone; later points are joined to the previous hover
		// tile, so a fast drag leaves no gaps.
		int[][] line = this.hoverTileX < 0
			? new int[][]{{targetX, targetY}}
			: StrokeMath.line(this.hoverTileX, this.hoverTileY, targetX, targetY);
		this.hoverTileY = targetY;
		this.hoverTileX = targetX;
		// setHoverTile also moves the selection, commits any typed field and refreshes the layout
		// on every drag point.
		this.setHoverTile(targetX, targetY);
		for (int[] centre : line) {
			for (int[] tile : StrokeMath.footprint(centre[0], centre[1], this.snapshotBrushSize)) {
				// Every footprint tile must stay on the target's plane, so a brush near a plane
				// border fails the stroke instead of painting the next plane.
				if (Math.floorDiv(tile[1], 944) != Math.floorDiv(targetY, 944)) {
					this.showError("A stroke cannot cross planes.");
					return false;
				}
				long key = packTile(tile[0], tile[1]);
				// The cap only stops new tiles; tiles already in the stroke pass even when
				// uniqueTiles holds 4096.
				if (!this.uniqueTiles.contains(key) && this.uniqueTiles.size() >= 4096) {
					this.showError("Stroke exceeds 4096 tiles; no stroke was applied.");
					return false;
				}
				// pendingTiles only grows when uniqueTiles accepts the key, so it never holds more
				// than 4096 tiles and startStrokeBatch always takes it in one batch.
				if (this.uniqueTiles.add(key)) this.pendingTiles.put(key, new int[]{tile[0], tile[1]});
			}
		}
		return true;
	}
	/**
	 * A selection needs both coordinates and a terrain inspection; selX and selY alone, as set by
	 * setHoverTile, are not enough.
	 */
	private boolean hasSelection() {
		return this.inspectedTerrain != null && "Terrain".equals(this.inspectionKind) && this.selX >= 0 && this.selY >= 0;
	}
	private String describeScenery() {
		try { return data.Definitions.getSceneryDef(this.sceneryIndex).getName(); } catch (Exception caught) { return "Unknown scenery"; }
	}
	/**
	 * The setters clamp, so stepping texture 255 up stays 255 and stepping 0 down stays 0.
	 */
	private void stepField(int direction) {
		if (this.brushToolIndex >= 6 && this.brushToolIndex <= 8) this.hasEdits = true;
		switch (this.brushToolIndex) {
			case 6: this.setElevation(this.elevationValue + direction); break;
			case 7: this.setFloorColour(this.floorColourValue + direction); break;
			case 8: this.setFloorTexture(this.floorTextureValue + direction); break;
			case 9: this.setRoofDefIndex(this.roofDefIndex + direction); break;
			case 10: this.setNorthWallIndex(this.northWallIndex + direction); break;
			case 11: this.setEastWallIndex(this.eastWallIndex + direction); break;
			case 12: this.setDecorationIndex(this.diagonalWallIndex + direction); break;
			default: break;
		}
	}
	private static boolean inRange(int value, int start) { return value >= start && value < start + 28; }
	/**
	 * Reads the same seven-value order that inspectTerrain returns. A diagonal above 12000 means
	 * "/", so 12005 becomes orientation 1 with index 5.
	 */
	private void applyTerrainSnapshot(int[] source) {
		this.setElevation(source[0]);
		this.setFloorColour(source[1]);
		this.setFloorTexture(source[2]);
		this.setRoofDefIndex(source[3]);
		this.setEastWallIndex(source[4]);
		this.setNorthWallIndex(source[5]);
		int diagonal = source[6];
		this.diagonalOrientation = diagonal > 12000 ? 1 : 0;
		this.setDecorationIndex(diagonal > 12000 ? diagonal - 12000 : diagonal);
	}
	/**
	 * The rectangle is checked with readRegion before the host sees it. On success the fields are
	 * reloaded from the host's rectangle.
	 */
	private void applyCanvasRect() {
		int[] rect = this.readRegion();
		if (rect == null) {
			this.showError("Use whole numbers within X 626-909 and Y 3650-3773; maximum 284 x 124 tiles.");
			return;
		}
		try {
			this.statusText = this.host.applyLandscapeRect(rect);
			this.refreshRegionFields();
			this.dirty = this.host.hasUnsavedEdits();
			this.clickArmed = false;
		} catch (IllegalArgumentException failed) {
			this.showError(failed.getMessage());
		}
	}
	/**
	 * Selecting a tool clears any placement selection and picker state. Choosing the current tool
	 * again toggles its flyout instead of reopening it.
	 */
	private void selectTool(Tool tool) {
		this.clickArmed = false;
		if (tool == Tool.CANVAS) this.refreshRegionFields();
		this.draftHost.reset();
		this.selectedPlacementId = 0L;
		this.placeAction = "place";
		this.facingIndex = 0;
		this.statusText = tool == Tool.TERRAIN ? "Select ground, adjust settings, then Apply." :
			(tool == Tool.NAVIGATE ? "Click the world to walk normally." :
			"Choose from Browse, select a ground tile, then Apply.");
		if (tool == Tool.CANVAS) this.statusText = "Set the rectangle below, then Apply size. Undo restores it.";
		// A drag from TERRAIN cannot go on in another mode, so it is cancelled before the tool
		// changes.
		if (this.currentTool == Tool.TERRAIN && tool != Tool.TERRAIN && (this.strokeActive || this.strokeLocked)) {
			this.cancelStroke("Mode changed; unfinished stroke cancelled.");
		}
		boolean reopen = this.currentTool == tool;
		this.currentTool = tool;
		this.editFieldIndex = 0;
		this.replaceOnType = false;
		this.closeWarned = false;
		DockAction mode = toolToMode(tool);
		if (reopen) {
			this.dockState.toggleFlyout(mode);
		} else {
			this.dockState.openFlyout(mode);
		}
		this.refreshLayout();
	}
	/**
	 * In place mode a new placement is built at the selected tile with replacing id 0, which the
	 * host treats as an add. Move and NPC radius changes replace the selected placement.
	 */
	private void applyPlacement() {
		try {
			if (!this.hasSelection()) throw new IllegalArgumentException("Select ground in the world first.");
			Placement desired;
			long replacing = this.selectedPlacementId;
			if ("place".equals(this.placeAction)) {
				desired = Placement.create(this.definitionKind(), this.currentDefinitionIndex(), this.selX, this.selY, this.facingIndex, this.radiusValue);
				replacing = 0L;
			} else {
				Placement current = this.host.getPlacement(this.selectedPlacementId);
				if (current == Placement.EMPTY) throw new IllegalArgumentException("Select an existing placement first.");
				if ("move".equals(this.placeAction)) {
					desired = current.moveTo(this.selX, this.selY);
				} else if (this.currentTool == Tool.NPC) {
					// Re-creates the selected NPC at its own tile with the new wander radius and
					// facing 0.
					desired = Placement.create(current.kind, current.definitionId, current.x, current.y, 0, this.radiusValue);
				} else { return; }
			}
			// The id the host returns becomes the selection, so the new or changed placement stays
			// selected.
			this.selectedPlacementId = this.host.replacePlacement(replacing, desired);
			this.statusText = "Applied to the preview. Save Draft keeps this placement; Undo reverses it.";
		} catch (IllegalArgumentException failed) { this.showError(failed.getMessage()); }
	}
	private boolean isPlacementTool() { return this.currentTool == Tool.WALL || this.currentTool == Tool.SCENERY || this.currentTool == Tool.NPC; }
	/**
	 * Region text is stored as typed and checked later by readRegion. Other fields are parsed and
	 * passed to their clamping setter, and typing ends afterwards.
	 */
	private void commitFieldText(String text) {
		if (this.editFieldIndex >= 14 && this.editFieldIndex <= 17) {
			this.regionFields[this.editFieldIndex - 14] = text;
			this.editFieldIndex = 0;
			return;
		}
		if (this.editFieldIndex >= 6 && this.editFieldIndex <= 8 && !text.isEmpty()) this.hasEdits = true;
		try {
			int value = Integer.parseInt(text);
			if (this.editFieldIndex == 13) this.setWallIndex(value);
			else if (this.editFieldIndex == 1 || this.editFieldIndex == 2) {
				this.showTeleportDisabled();
				return;
			}
			else if (this.editFieldIndex == 3) this.setSceneryIndex(value);
			else if (this.editFieldIndex == 4) this.setNpcIndex(value);
			else if (this.editFieldIndex == 5) this.setRadius(value);
			else if (this.editFieldIndex == 6) this.setElevation(value);
			else if (this.editFieldIndex == 7) this.setFloorColour(value);
			else if (this.editFieldIndex == 8) this.setFloorTexture(value);
			else if (this.editFieldIndex == 9) this.setRoofDefIndex(value);
			else if (this.editFieldIndex == 10) this.setNorthWallIndex(value);
			else if (this.editFieldIndex == 11) this.setEastWallIndex(value);
			else this.setDecorationIndex(value);
		} catch (NumberFormatException caught) {
			// Non-numeric text leaves the value unchanged.
		}
		this.editFieldIndex = 0;
	}
	/**
	 * Takes up to 4096 tiles in insertion order, removes them from pendingTiles and commits them
	 * at once. Nothing happens while a batch is already out or when no tiles are waiting.
	 */
	private void startStrokeBatch() {
		if (this.pendingStroke != null || this.pendingTiles.isEmpty()) return;
		int count = Math.min(4096, this.pendingTiles.size());
		this.pendingStroke = new int[count][2];
		Iterator iterator = this.pendingTiles.entrySet().iterator();
		for (int i = 0; i < count; ++i) {
			// Removing through the iterator leaves only the tiles that are not yet sent in
			// pendingTiles.
			this.pendingStroke[i] = (int[]) ((Map.Entry) iterator.next()).getValue();
			iterator.remove();
		}
		this.strokeStartNanos = System.nanoTime();
		this.statusText = this.strokeSummary();
		this.commitStroke();
	}
	/**
	 * BRUSH cycles the size if the footprint editor is already showing, INSPECT copies if already
	 * inspecting, and DOCK switches to the full labelled panel.
	 */
	private void dispatchAction(KeyAction action) {
		switch (action) {
			case SAVE: saveDraft(); break;
			case UNDO: undoOrRedo(false); break;
			case REDO: undoOrRedo(true); break;
			case BRUSH:
				if (this.currentTool == Tool.TERRAIN && this.brushToolIndex == 0) {
					this.cycleBrushSize();
				} else {
					this.selectBrushTool(0);
				}
				break;
			case NAVIGATE:
				if (this.currentTool != Tool.NAVIGATE) this.selectTool(Tool.NAVIGATE);
				else this.statusText = "Navigate uses ordinary game movement; painting is off.";
				break;
			case INSPECT:
				if (this.currentTool == Tool.INSPECT) this.copyInspection();
				else this.selectTool(Tool.INSPECT);
				break;
			case DOCK:
				this.editFieldIndex = 0;
				this.replaceOnType = false;
				this.dockState.setFullPanel(true);
				this.refreshLayout();
				this.statusText = "The full editor panel keeps every tool labelled.";
				break;
			case TOGGLE_ELEVATION: this.toggleField(6); break;
			case TOGGLE_FLOOR_COLOR: this.toggleField(7); break;
			case TOGGLE_FLOOR_TEXTURE: this.toggleField(8); break;
			case TOGGLE_ROOF: this.toggleField(9); break;
			case TOGGLE_NORTH_WALL: this.toggleField(10); break;
			case TOGGLE_EAST_WALL: this.toggleField(11); break;
			case TOGGLE_DIAGONAL_WALL: this.toggleField(12); break;
			case EDIT_ELEVATION: this.editField(6); break;
			case EDIT_FLOOR_COLOR: this.editField(7); break;
			case EDIT_FLOOR_TEXTURE: this.editField(8); break;
			case EDIT_ROOF: this.editField(9); break;
			case EDIT_NORTH_WALL: this.editField(10); break;
			case EDIT_EAST_WALL: this.editField(11); break;
			case EDIT_DIAGONAL_WALL: this.editField(12); break;
			default: break;
		}
	}
	/**
	 * Sends the batch with the snapshot taken at stroke start, then inspects each painted tile
	 * again and hands the fresh values to applyStrokeResult. A rejection goes to showError, which
	 * drops the batch.
	 */
	private void commitStroke() {
		if (this.pendingStroke == null) return;
		try {
			// The order matches inspectTerrain: elevation, colour, texture, roof, east, north,
			// diagonal.
			int[] snapshot = new int[]{ snapshotElevation,
			snapshotColour, snapshotTexture, this.snapshotRoof, snapshotEast,
			snapshotNorth, snapshotDiagonal};
			String outcome = this.host.applyStroke(this.pendingStroke, this.snapshotTurn, snapshot);
			this.strokeMessage = outcome == null ? "" : outcome;
			// Re-inspect every painted tile to build the stroke result.
			int[][] accepted = new int[this.pendingStroke.length][];
			for (int i = 0; i < this.pendingStroke.length; ++i) {
				accepted[i] = this.inspectTileFields(this.pendingStroke[i][0], this.pendingStroke[i][1]);
			}
			// The counter is incremented before the call, so the first stroke after enterEditor
			// reports 1.
			this.applyStrokeResult(++this.strokeCounter, this.snapshotTurn, accepted, null, "");
		} catch (IllegalArgumentException failed) { this.showError(failed.getMessage()); }
	}
	/**
	 * Applies the brush once at the selected tile. It reports the first unmet condition and paints
	 * nothing when any condition fails.
	 */
	private void applyTerrainBrush() {
		if (!this.hasSelection()) { this.statusText = "Select a tile in the world before applying terrain."; return; }
		if (this.terrainFieldMask() == 0) { this.statusText = "Check Ground height, Ground texture or Base colour before applying."; return; }
		if (!this.canApplyBrush()) {
			this.statusText = "Finish the current gesture before applying to the selection.";
			return;
		}
		int x = this.selX;
		int y = this.selY;
		// paintTile paints and commits the footprint; the tile is then inspected again so the
		// panel shows its new values.
		this.paintTile(x, y);
		this.inspectAt(x, y);
	}
	/**
	 * Stores text being typed without parsing it, so partial input survives until commitFieldText.
	 * The fallback branch covers id 12.
	 */
	private void setFieldText(String text) {
		if (this.editFieldIndex >= 14 && this.editFieldIndex <= 17) this.regionFields[this.editFieldIndex - 14] = text;
		else if (this.editFieldIndex == 1) this.headingText = text;
		else if (this.editFieldIndex == 2) this.nameText = text;
		else if (this.editFieldIndex == 3) this.sceneryText = text;
		else if (this.editFieldIndex == 4) this.npcText = text;
		else if (this.editFieldIndex == 5) this.radiusText = text;
		else if (this.editFieldIndex == 6) this.elevationText = text;
		else if (this.editFieldIndex == 7) this.colourText = text;
		else if (this.editFieldIndex == 8) this.textureText = text;
		else if (this.editFieldIndex == 9) this.roofText = text;
		else if (this.editFieldIndex == 10) this.northWallText = text;
		else if (this.editFieldIndex == 11) this.eastWallText = text;
		else if (this.editFieldIndex == 13) this.wallText = text;
		else this.diagonalWallText = text;
	}
	/**
	 * The CANVAS check comes first; terrain applies only when the editor is enabled in TERRAIN,
	 * and any other tool does nothing.
	 */
	private void applyAtSelection() {
		if (this.currentTool == Tool.CANVAS) this.applyCanvasRect();
		else if (this.isPlacementTool()) this.applyPlacement();
		else if (this.isTerrainMode()) this.applyTerrainBrush();
	}
	/**
	 * A space follows every line, so a number at the end of one line cannot merge with digits on
	 * the next when parseIdAfter reads it.
	 */
	private static String joinLines(String[] lines) {
		StringBuilder result = new StringBuilder();
		for (String line : lines) result.append(line).append(' ');
		return result.toString();
	}
	/**
	 * Clamped to 0..npcCount-1, so any typed value names an existing NPC index.
	 */
	private void setNpcIndex(int index) {
		this.npcIndex = Math.max(0, Math.min(index, data.Definitions.npcCount() - 1));
		this.npcText = String.valueOf(this.npcIndex);
	}
	private void drawButton(int x, int y, int w, String text) { this.getSurface().fillRect(x, y, w, 24, 3355443, 220); this.getSurface().drawBorder(x, w, y, 24, 0); this.getSurface().drawString(text, x + 6, y + 17, 16777215, 2); }
	/**
	 * Adds coordinates to the host's seven raw values. For 722,1000: plane 1, local Y 56, sector
	 * 63,38 and tile 2,8. Values 7 to 13 are the raw fields, and the last slot is always 0.
	 */
	private int[] inspectTileFields(int worldX, int worldY) {
		int[] fields = this.host.inspectTerrain(worldX, worldY);
		if (fields == null || fields.length != 7) {
			throw new IllegalArgumentException("Terrain inspection must return seven raw fields.");
		}
		int plane = Math.floorDiv(worldY, 944);
		int localY = worldY - plane * 944;
		return new int[]{worldX, worldY, plane, Math.floorDiv(worldX + 2304, 48), Math.floorDiv(localY + 1776, 48), Math.floorMod(worldX, 48), Math.floorMod(localY, 48), fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], 0};
	}
	private void setRadius(int radius) { this.radiusValue = Math.max(0, Math.min(radius, 64)); this.radiusText = String.valueOf(this.radiusValue); }
	/**
	 * Painting needs terrain mode, a selection, at least one checked field and no stroke in
	 * progress.
	 */
	private boolean canApplyBrush() { return this.isTerrainMode() && this.hasSelection() && this.terrainFieldMask() != 0 && !this.strokeActive && !this.strokeLocked && this.pendingStroke == null; }
	private String npcName() { try { return data.Definitions.getNpcDef(this.npcIndex).getName(); } catch (Exception caught) { return "Unknown NPC"; } }
	private void setSceneryIndex(int index) { this.sceneryIndex = Math.max(0, Math.min(index, data.Definitions.getSceneryCount() - 1)); this.sceneryText = String.valueOf(this.sceneryIndex); }
	/**
	 * Turning the view on is refused when the host has no build grid; turning it off is always
	 * passed to the host.
	 */
	private void setBuildView(boolean enabled) {
		if (enabled && !this.host.supportsBuildGrid()) {
			this.statusText = "Build-grid view is not available in this preview.";
			return;
		}
		this.buildViewOn = enabled;
		this.host.setBuildGrid(enabled);
	}
	/**
	 * The size rows start at the height row and step 42 pixels on the large panel or 27 on the
	 * small one: 102, 129, 156, 183 when small.
	 */
	private int rowY(int rowIndex) { return this.fieldRowY(6) + rowIndex * (this.isLargePanel() ? 42 : 27); }
	/**
	 * Text still being typed is committed first, so the picker opens on the latest value: the
	 * texture for terrain, otherwise the current definition index.
	 */
	private void openFieldPicker() {
		if (this.editFieldIndex != 0) this.commitFieldText(this.currentFieldText());
		this.draftHost.open(
			this.currentTool == Tool.TERRAIN ? PickerKind.SURFACE :
				(this.currentTool == Tool.WALL ? PickerKind.WALL :
				(this.currentTool == Tool.NPC ? PickerKind.NPC : PickerKind.SCENERY)),
			this.currentTool == Tool.TERRAIN ? this.floorTextureValue : this.currentDefinitionIndex());
	}
	/**
	 * Clamped to 0..getWallCount inclusive, since 0 means none and value v names definition v-1.
	 */
	private void setDecorationIndex(int index) {
		this.diagonalWallIndex = Math.max(0, Math.min(index, data.Definitions.getWallCount()));
		this.diagonalWallText = String.valueOf(this.diagonalWallIndex);
	}
	private void drawCheckbox(int x, int y, boolean checked, String label) {
		this.getSurface().fillRect(x, y, 18, 18, checked ? 3562370 : 3355443, 255);
		this.getSurface().drawBorder(x, 18, y, 18, checked ? 6730751 : 0);
		if (checked) this.getSurface().drawString("X", x + 5, y + 14, 16777215, 2);
		this.getSurface().drawString(label, x + 26, y + 14, 16777215, 2);
	}
	/**
	 * Ids above 8 only set a message. Otherwise the tool switches to TERRAIN with this flyout row,
	 * 0 being the footprint editor.
	 */
	private void selectBrushTool(int fieldId) {
		if (fieldId > 8) {
			this.statusText = "Use the Walls tab for walls and doors. Raw roofs are not supported.";
			return;
		}
		this.currentTool = Tool.TERRAIN;
		this.brushToolIndex = fieldId;
		if (fieldId > 0) this.buildGridView = fieldId >= 9;
		this.editFieldIndex = 0;
		this.replaceOnType = false;
		this.closeWarned = false;
		this.dockState.openFlyout(DockAction.TERRAIN);
		this.refreshLayout();
	}
	private void setEastWallIndex(int index) {
		this.eastWallIndex = Math.max(0, Math.min(index, data.Definitions.getWallCount()));
		this.eastWallText = String.valueOf(this.eastWallIndex);
	}
	/**
	 * Clears every stroke field but leaves strokeCancelled and the status text for the caller to
	 * decide.
	 */
	private void resetStroke() {
		this.strokeActive = false;
		this.strokeLocked = false;
		this.hoverTileX = this.hoverTileY = -1;
		this.acceptedTiles = 0;
		this.inspectStartMillis = this.strokeElapsedMillis = 0L;
		this.pendingStroke = null;
		this.strokeStartNanos = 0L;
		this.pendingTiles.clear();
		this.uniqueTiles.clear();
	}
	/**
	 * Expands a collapsed dock first so the field being typed into is visible.
	 */
	private void editField(int fieldId) {
		if (fieldId > 8) {
			this.statusText = "Use the Walls tab for walls and doors. Raw roofs are not supported.";
			return;
		}
		if (this.dockState.isCollapsed()) this.dockState.toggleCollapsed();
		this.selectBrushTool(fieldId);
		this.selectRow(fieldId);
		this.refreshLayout();
	}
	/**
	 * Elevation and colour are clamped to 0..255, with the shown text rewritten from the clamped
	 * value.
	 */
	private void setElevation(int value) { this.elevationValue = clampByte(value); this.elevationText = String.valueOf(this.elevationValue); }
	private void setFloorColour(int value) { this.floorColourValue = clampByte(value); this.colourText = String.valueOf(this.floorColourValue); }
	/**
	 * Depends on MODE_TITLES being in Tool enum order.
	 */
	private String toolSectionName() {
		return this.currentTool == Tool.TERRAIN
			? (this.brushToolIndex == 0 ? "Brush" : this.currentToolLabel())
			: MODE_TITLES[this.currentTool.ordinal()];
	}
	/**
	 * Large-panel rows scale with height above 450; at height 540 Apply sits at 90*36/50 + 330 =
	 * 394.
	 */
	private int bottomPanelY() { return this.isLargePanel() ? (this.getHeight() - 450) * 36 / 50 + 330 : 215; }
	private void setFloorTexture(int value) { this.floorTextureValue = clampByte(value); this.textureText = String.valueOf(this.floorTextureValue); }
	private static String ellipsize(String text, int maximumCharacters) { return text == null ? "" : (text.length() <= maximumCharacters ? text : text.substring(0, Math.max(0, maximumCharacters - 3)) + "..."); }
	private int areaRowY() { return this.isLargePanel() ? (this.getHeight() - 450) * 34 / 50 + 290 : 187; }
	private void setNorthWallIndex(int index) {
		this.northWallIndex = Math.max(0, Math.min(index, data.Definitions.getWallCount()));
		this.northWallText = String.valueOf(this.northWallIndex);
	}
	/**
	 * Clears the stroke while keeping the current status message.
	 */
	private void clearPendingInput() {
		String status = this.statusText;
		this.resetStroke();
		this.statusText = status;
	}
	/**
	 * The rows are ordered height, texture, colour. At height 540 the base is 30+150 = 180 and the
	 * step 12+42 = 54, so ids 6, 8 and 7 sit at 180, 234 and 288.
	 */
	private int fieldRowY(int row) {
		int rowStep = row == 6 ? 0 : (row == 8 ? 1 : 2);
		return (this.isLargePanel() ? (this.getHeight() - 450) / 3 + 150 : 102) +
			rowStep * (this.isLargePanel() ? (this.getHeight() - 450) / 7 + 42 : 27);
	}
	private void setRoofDefIndex(int index) {
		this.roofDefIndex = Math.max(0, Math.min(index, data.Definitions.getRoofCount()));
		this.roofText = String.valueOf(this.roofDefIndex);
	}
	private int actionRowY() { return this.isLargePanel() ? (this.getHeight() - 450) * 39 / 50 + 370 : 247; }
	private void setWallIndex(int index) { this.wallDefIndex = Math.max(0, Math.min(index, data.Definitions.getWallCount() - 1)); this.wallText = String.valueOf(this.wallDefIndex); }
	private int rightColumnX() { return this.getWidth() - 174; }
	/**
	 * Uses modulo so any facingIndex stays within the label table.
	 */
	private String directionLabel() {
		if (this.currentTool == Tool.WALL) {
			String[] edges = {"East-west edge", "North-south edge", "Diagonal /", "Diagonal \\"};
			return edges[this.facingIndex % 4];
		}
		String[] directions = {"North", "North-east", "East", "South-east", "South", "South-west", "West", "North-west"};
		return directions[this.facingIndex % 8];
	}
	private int toolStripHeight() { return this.isLargePanel() ? 36 : 28; }
	private void drawDisabledButton(int x, int y, int width, String label) { this.getSurface().fillRect(x, y, width, 24, 2829099, 235); this.getSurface().drawBorder(x, width, y, 24, 5592405); this.getSurface().drawString(label, x + 6, y + 17, 10066329, 2); }
	private int closeButtonX() { return this.getWidth() - 52; }
	/**
	 * Freezes the mask, brush size and every field value for the stroke. The diagonal is stored in
	 * its encoded form, with 12000 added for "/".
	 */
	private void snapshotStroke(int mask) {
		this.snapshotTurn = mask;
		this.snapshotBrushSize = this.brushSize;
		this.snapshotElevation = this.elevationValue;
		this.snapshotColour = this.floorColourValue;
		this.snapshotTexture = this.floorTextureValue;
		this.snapshotRoof = this.roofDefIndex;
		this.snapshotEast = this.eastWallIndex;
		this.snapshotNorth = this.northWallIndex;
		this.snapshotDiagonal = this.encodedSceneryId();
	}
	/**
	 * Column 0 is at x 6 and column 1 at x 36, each 28 pixels wide; row r starts at y r*30+4. For
	 * example, (40,70) is column 1, row 2, the height field.
	 */
	private static boolean hitButton(int x, int y, int columnId, int rowId) { int column = columnId == 0 ? 6 : 36; return x >= column && x < column + 28 && inRange(y, rowId * 30 + 4); }
	private int panelStripY() { return this.isLargePanel() ? 114 : 74; }
	/**
	 * Panels 450 pixels or taller use the stretched layout and show extra hint text.
	 */
	private boolean isLargePanel() { return this.getHeight() >= 450; }
	private Tool toolAt(int localX, int localY) { if (hitButton(localX, localY, 0, 1)) return Tool.NAVIGATE; if (hitButton(localX, localY, 0, 2)) return Tool.INSPECT; return null; }
	private int secondaryColumnX() { return this.getWidth() - 140; }
	private void showTeleportDisabled() { this.statusText = "Navigate uses ordinary game movement; editor teleport is disabled."; }
	private static int buttonRowOffset(int rowId) { return rowId * 30 + 4; }
	private static String formatCoords(int x, int y) { return x < 0 || y < 0 ? "not set" : x + "," + y; }
	/**
	 * Reports the current stroke's unique tile count, the tiles still waiting, the tiles accepted
	 * so far and the last hover tile.
	 */
	private String strokeSummary() { return "Brush " + (this.strokeActive ? "dragging" : "committing") + ": " + this.uniqueTiles.size() + " unique | pending " + this.pendingTiles.size() + " | accepted " + this.acceptedTiles + (this.hoverTileX >= 0 ? " | hover " + this.hoverTileX + "," + this.hoverTileY : ""); }
	private boolean inRowHit(int localX, int localY, int topY) { return localX >= 14 && localX < this.getWidth() - 14 && localY >= topY && localY < topY + 18; }
	private boolean isFieldOn(int fieldId) { switch (fieldId) { case 6: return this.groundHeightOn; case 7: return this.baseColourOn; case 8: return this.textureOn; case 9: return this.roofOn; case 10: return this.northWallOn; case 11: return this.eastWallOn; case 12: return this.diagonalWallOn; default: return false; } }
	private static int clampByte(int value) { return Math.max(0, Math.min(value, 255)); }
	private int fieldForPoint(int x, int y) { if (hitButton(x, y, 1, 2)) return 6; if (hitButton(x, y, 1, 3)) return 7; if (hitButton(x, y, 1, 4)) return 8; return -1; }
	/**
	 * Typed text is committed before the selection moves. lastX and lastY follow the selection
	 * except in Navigate, which keeps the last edit position.
	 */
	public void setHoverTile(int worldX, int worldY) {
		if (this.editFieldIndex != 0) this.commitFieldText(this.currentFieldText());
		this.selX = worldX;
		this.selY = worldY;
		if (this.currentTool != Tool.NAVIGATE) {
			this.lastX = worldX;
			this.lastY = worldY;
		}
		this.editFieldIndex = 0;
		this.dockState.onTileSelected();
		this.refreshLayout();
	}
	public void setMouse(int x, int y) { this.mouseX = x; this.mouseY = y; }
	public int selectedX() { return this.hasSelection() ? this.selX : -1; }
	/**
	 * Returns true when the event is consumed. A right-button press in terrain mode starts a
	 * stroke; moves extend it, and a move without the gesture adds its point and finishes the
	 * stroke.
	 */
	public boolean onMouseDrag(boolean secondButtonDown, boolean pressed, int worldX, int worldY) {
		// After a cancel, every event is swallowed until the button is released, so the rest of
		// that drag cannot start a new stroke.
		if (this.strokeCancelled) { if (!pressed) this.strokeCancelled = false; return true; }
		boolean paintGesture = secondButtonDown && pressed && this.isTerrainMode();
		if (!this.strokeActive) {
			if (!paintGesture || worldX < 0 || worldY < 0 || this.pendingStroke != null || this.strokeLocked) return false;
			if (this.editFieldIndex != 0) this.commitFieldText(this.currentFieldText());
			int mask = this.terrainFieldMask();
			if (mask == 0) { this.showError("Select at least one terrain field to paint."); return true; }
			// resetStroke clears strokeActive, so it must run before the flag is set and the
			// snapshot is taken.
			this.resetStroke();
			this.strokeActive = true;
			this.snapshotStroke(mask);
			if (this.addStrokeTiles(worldX, worldY)) this.statusText = this.strokeSummary();
			return true;
		}
		// A failed add has already cancelled the stroke in showError, so finishing is skipped.
		if (!paintGesture) {
			if (worldX >= 0 && worldY >= 0 && !this.addStrokeTiles(worldX, worldY)) return true;
			this.finishStroke();
		} else {
			if (worldX >= 0 && worldY >= 0 && !this.addStrokeTiles(worldX, worldY)) return true;
			this.statusText = this.strokeSummary();
		}
		return true;
	}
	public int selectedY() { return this.hasSelection() ? this.selY : -1; }
	/**
	 * Handles the outcome of a committed batch. The inspection shows the first tile, the batch
	 * time is recorded and pendingStroke is cleared. A drag stroke whose tiles are all sent is
	 * then wiped.
	 */
	public void applyStrokeResult(int serverTurn, int appliedMask, int[][] tiles, boolean[] accepted, String invalidMessage) {
		if (tiles == null || tiles.length < 1 || tiles.length > 4096) { this.showError("Invalid local stroke result."); return; }
		int[] first = tiles[0];
		// Slots 0 to 13 follow the inspectTileFields layout, so the first tile's coordinates,
		// sector and seven fields line up with setInspection's parameters.
		this.setInspection(serverTurn, first[0], first[1], first[2], first[3], first[4], first[5], first[6], first[7], first[8], first[9], first[10], first[11], first[12], first[13], 0, false, false, invalidMessage);
		this.elapsedA = 0L;
		// strokeStartNanos is 0 when no batch was timed, which reports 0 ms.
		this.elapsedB = this.strokeStartNanos == 0L ? 0L : (System.nanoTime() - this.strokeStartNanos) / 1_000_000L;
		this.pendingStroke = null;
		this.strokeStartNanos = 0L;
		this.dirty = this.host.hasUnsavedEdits();
		this.savedFlag = false;
		this.closeWarned = false;
		this.acceptedTiles += tiles.length;
		this.strokeElapsedMillis += this.elapsedB;
		this.statusText = this.strokeMessage.isEmpty() ? "Local preview applied: " + tiles.length + " tiles." : this.strokeMessage;
		// Only a finished drag stroke is locked, so a single paintTile apply keeps its state here.
		if (this.strokeLocked && this.pendingTiles.isEmpty()) this.clearPendingInput();
	}
	/**
	 * Keys are handled in this order: help, picker, chat toggle, Escape, shortcuts, then text
	 * editing. With shortcuts off and no field being edited, the key is returned unhandled so chat
	 * can use it.
	 */
	public boolean handleKey(char character, int code) {
		if (!this.isEditorEnabled()) return false;
		this.clickArmed = false;
		if (this.helpVisible) {
			if (code == 27) this.helpVisible = false;
			return true;
		}
		if (this.draftHost.isOpen()) {
			// The picker receives the host's definition index instead of the key code whenever
			// that index is nonzero.
			this.draftHost.handleKey(character, this.host.getDefinitionIndex() != 0 ? this.host.getDefinitionIndex() : code, this.host.isFullView());
			this.pickDefinition();
			return true;
		}
		KeyAction action = KeyBindings.resolve(character, code,
			this.host.getDefinitionIndex(), this.host.isFullView(),
			this.host.isWorldReady(), this.currentTool == Tool.TERRAIN, this.shortcutsOn);
		if (action == KeyAction.TOGGLE_CHAT) {
			this.shortcutsOn = !this.shortcutsOn;
			this.editFieldIndex = 0;
			this.replaceOnType = false;
			this.statusText = this.shortcutsOn
				? "Editor shortcuts enabled; Ctrl+Enter opens chat input."
				: "Chat input enabled; Ctrl+Enter restores editor shortcuts.";
			return true;
		}
		// Escape cancels a stroke first, then abandons typing, then closes the flyout. When there
		// is no flyout, or in the full panel, it asks to close the editor.
		if (code == 27) {
			if (this.strokeActive || this.strokeLocked) {
				this.cancelStroke("Local stroke cancelled with Escape.");
			} else if (this.editFieldIndex != 0) {
				// Rewriting the text from the stored value discards what was typed in the height,
				// colour and texture fields.
				if (this.editFieldIndex == 6) this.setElevation(this.elevationValue);
				else if (this.editFieldIndex == 7) this.setFloorColour(this.floorColourValue);
				else if (this.editFieldIndex == 8) this.setFloorTexture(this.floorTextureValue);
				this.editFieldIndex = 0;
				this.replaceOnType = false;
			} else {
				this.editFieldIndex = 0;
				this.replaceOnType = false;
				if (this.dockState.isFullPanel()) this.requestClose();
				else if (this.dockState.closeFlyout()) this.refreshLayout();
				else this.requestClose();
			}
			return true;
		}
		if (this.editFieldIndex == 0) {
			if (!this.shortcutsOn) {
				return false;
			}
			if (action != KeyAction.NONE) this.dispatchAction(action);
			return true;
		}
		String current = this.currentFieldText();
		// Backspace clears the whole text when replaceOnType is set; otherwise it removes one
		// character, and empty text stays empty.
		if (code == 8) {
			current = this.replaceOnType ? "" :
				(current.length() > 0 ? current.substring(0, current.length() - 1) : current);
			this.replaceOnType = false;
		}
		else if (code == 9) {
			// Tab only swaps between fields 1 and 2; other fields stay but are armed for
			// replacement.
			this.editFieldIndex = this.editFieldIndex == 1 ? 2 : (this.editFieldIndex == 2 ? 1 : this.editFieldIndex);
			this.replaceOnType = true;
			return true;
		}
		else if (code == 10 || code == 13) {
			if (!current.isEmpty()) this.commitFieldText(current);
			return true;
		}
		else if (character >= '0' && character <= '9') {
			// Fields accept at most five digits unless replacing: "1234" plus 5 gives "12345", and
			// a sixth digit is ignored.
			if (this.replaceOnType || current.length() < 5) {
				current = this.replaceOnType ? String.valueOf(character) : current + character;
				this.replaceOnType = false;
			}
		} else {
			return true;
		}
		this.setFieldText(current);
		return true;
	}
	/**
	 * Handles the dock and flyout. A press value of 1 acts as the left button and 2 as the right,
	 * as the tooltips describe. Help and the picker take every event while open.
	 */
	public boolean onMouse(int x, int y, int button, int down) {
		if (!this.isVisible()) return false;
		if (down != 0 && this.containsPoint(x, y)) this.clickArmed = false;
		if (this.helpVisible) {
			if (down == 1) {
				if (x >= this.getX() + this.getWidth() - 100 && y >= this.getY() && y < this.getY() + 30) this.helpVisible = false;
				else if (this.inRowHit(x - this.getX(), y - this.getY(), 42)) this.toggleDoubleClick();
			}
			return true;
		}
		if (this.draftHost.isOpen()) {
			if (down != 0) this.draftHost.handleClick(x, y, down);
			this.pickDefinition();
			return true;
		}
		// The full panel is resized on every mouse event, so it follows changes to the game view
		// size.
		if (this.dockState.isFullPanel()) this.refreshLayout();
		// A left press commits typed text before the click acts, so the click sees the new value.
		if (down == 1 && this.editFieldIndex != 0) {
			this.commitFieldText(this.currentFieldText());
		}
		if (this.dockState.isFullPanel()) return this.handleClick(x, y, button, down);
		int localX = x - this.getX();
		int localY = y - this.getY();
		if (localX < 0 || localX >= this.getWidth() || localY < 0 || localY >= this.getHeight()) return false;
		if (down == 0) return true;
		// Presses other than 1 and 2 are passed on untouched.
		if (down != 1 && down != 2) return false;
		if (localX < 70) {
			if (hitButton(localX, localY, 0, 0)) {
				if (down == 1) {
					this.editFieldIndex = 0;
					this.dockState.toggleCollapsed();
					this.refreshLayout();
				}
				return true;
			}
			if (this.dockState.isCollapsed()) return true;
			if (hitButton(localX, localY, 1, 0)) { if (down == 1) this.undoOrRedo(false); return true; }
			if (hitButton(localX, localY, 1, 1)) { if (down == 1) this.undoOrRedo(true); return true; }
			Tool nextTool = this.toolAt(localX, localY);
			if (nextTool != null) { if (down == 1) this.selectTool(nextTool); return true; }
			int fieldId = this.fieldForPoint(localX, localY);
			// A right press toggles whether the field paints; a left press opens it for editing.
			if (fieldId >= 0) { if (down == 2) this.toggleField(fieldId); else this.selectBrushTool(fieldId); return true; }
			if (hitButton(localX, localY, 0, 3)) { if (down == 2) this.cycleBrushSize(); else this.applyBrushTool(); return true; }
			if (hitButton(localX, localY, 0, 4)) { if (down == 1) this.setBuildView(!this.buildViewOn); return true; }
			if (hitButton(localX, localY, 0, 5)) { if (down == 1) this.saveDraft(); return true; }
			if (hitButton(localX, localY, 0, 6) && down == 1) this.requestClose();
			return true;
		}
		// The header handles pin and full-panel switching. Right presses inside the flyout are
		// swallowed, and left presses go to the current tool's handler.
		if (this.dockState.isFlyoutOpen() && localX >= 74) {
			int panelX = localX - 74;
			if (localY < 28) {
				if (down == 1 && panelX >= 100 && panelX < 136) this.dockState.togglePinned();
				else if (down == 1 && panelX >= 138 && panelX < 178) {
					this.dockState.setFullPanel(true);
					this.refreshLayout();
				}
				return true;
			}
			if (down == 2) {
				return true;
			}
			if (this.currentTool == Tool.NAVIGATE) this.handleNavigateClick(panelX, localY);
			else if (this.currentTool == Tool.INSPECT) this.handleInspectClick(panelX, localY);
			else if (this.currentTool == Tool.TERRAIN) this.handleBrushClick(panelX, localY);
			else if (this.currentTool == Tool.SCENERY) this.handleSceneryClick(panelX, localY);
			else this.handleNpcClick(panelX, localY);
			return true;
		}
		return false;
	}
	@Override
	public boolean onKeyPress(int key) { return this.handleKey((char) key, key); }
	/**
	 * A visible panel alone is not enough; editorActive must also be set by enterEditor.
	 */
	public boolean isEditorEnabled() { return this.isVisible() && this.editorActive != 0L; }
	public Placement selectedPlacement() { return this.host.getPlacement(this.selectedPlacementId); }
	public boolean isPickerOpen() { return this.isEditorEnabled() && this.draftHost.isOpen(); }
	public boolean isNavigateMode() { return this.isEditorEnabled() && this.currentTool == Tool.NAVIGATE; }
	public boolean isCanvasMode() { return this.isEditorEnabled() && this.currentTool == Tool.CANVAS; }
	public boolean isTerrainMode() { return this.isEditorEnabled() && this.currentTool == Tool.TERRAIN; }
	/**
	 * Does nothing when no stroke state is set. Otherwise it wipes the stroke and sets
	 * strokeCancelled so the rest of the drag is ignored.
	 */
	public void cancelStroke(String message) {
		this.clickArmed = false;
		if (!this.strokeActive && !this.strokeLocked && this.pendingStroke == null) return;
		this.resetStroke();
		this.strokeCancelled = true;
		this.statusText = message == null ? "Local stroke cancelled." : message;
	}
	/**
	 * Does nothing while the client config locks the editor. Otherwise it resets the session to
	 * TERRAIN with height painting and opens the full panel on the terrain flyout.
	 */
	public void enterEditor() {
		if (ClientConfig.isEditorLocked()) {
			return;
		}
		this.selectedPlacementId = 0L;
		this.placeAction = "place";
		this.helpVisible = false;
		this.clickArmed = false;
		this.refreshRegionFields();
		this.editorActive = 1L;
		this.strokeCounter = 0;
		this.currentTool = Tool.TERRAIN;
		// The dock is reset before the full panel and flyout are set, so no earlier dock state
		// remains.
		this.dockState.reset();
		this.dockState.setFullPanel(true);
		this.dockState.openFlyout(DockAction.TERRAIN);
		paintState.tick();
		this.lastX = this.host.getPlayerX();
		this.lastY = this.host.resetEditor();
		this.selY = -1;
		this.selX = -1;
		this.inspectionKind = "";
		this.inspectionLines = new String[0];
		this.hasEdits = false;
		this.groundHeightOn = true;
		this.baseColourOn = false;
		this.textureOn = false;
		this.brushToolIndex = 6;
		this.inspectedTerrain = null;
		this.buildGridView = false;
		this.shortcutsOn = true;
		this.editFieldIndex = 0;
		this.replaceOnType = false;
		this.closeWarned = false;
		this.savedFlag = false;
		this.dirty = host.hasUnsavedEdits();
		this.resetStroke();
		this.strokeCancelled = false;
		this.setBuildView(false);
		this.refreshLayout();
		this.setVisible(true);
		this.statusText = "Select a tile in the world, adjust checked fields, then Apply.";
	}
	/**
	 * Clears the session for a later enterEditor. Clearing editorActive makes isEditorEnabled
	 * false at once.
	 */
	public void closeEditor() {
		draftHost.reset();
		this.helpVisible = false;
		this.clickArmed = false;
		this.setBuildView(false);
		this.setVisible(false);
		this.editorActive = 0L;
		this.editFieldIndex = 0;
		this.resetStroke();
		this.strokeCancelled = false;
		this.dockState.reset();
	}
	/**
	 * Moves the selection to the tile first, even when painting is then refused. The brush
	 * footprint is committed as one batch without a drag.
	 */
	public void paintTile(int x, int y) {
		this.setHoverTile(x, y);
		int mask = terrainFieldMask();
		// The mask error is reported before the mode and stroke checks, so it can also appear
		// outside terrain mode.
		if (mask == 0) { this.showError("Select at least one terrain field to paint."); return; }
		if (!this.isTerrainMode() || this.pendingStroke != null
			|| this.strokeActive || this.strokeLocked) return;
		this.pendingStroke = StrokeMath.footprint(x, y, this.brushSize);
		this.snapshotStroke(mask);
		this.strokeStartNanos = System.nanoTime();
		this.commitStroke();
	}
	/**
	 * Skips drawing when hidden or locked. Otherwise it draws the help, the full panel (with the
	 * picker beside it) or the dock, and re-reads dirty from the host each frame.
	 */
	@Override public void draw() {
		if (!this.isVisible() || ClientConfig.isEditorLocked()) {
			return;
		}
		this.dirty = this.host.hasUnsavedEdits();
		if (this.helpVisible) {
			this.drawHelpPanel();
			return;
		}
		if (this.dockState.isFullPanel()) {
			this.drawEditorPanel();
			// The picker is placed right of the panel but held inside the game view: a 765-wide
			// view gives x at most 315.
			if (this.draftHost.isOpen()) this.draftHost.draw(
				Math.min(this.getClient().getGameWidth() - 450, this.getX() + this.getWidth() + 8),
				Math.max(8, this.getY()), 450,
				Math.min(490, this.getClient().getGameHeight() - 16),
				this.mouseX, this.mouseY);
		} else {
			this.drawToolbar();
		}
	}
	/**
	 * While help or the picker is open, every point counts as inside, so the whole screen's input
	 * goes to the editor.
	 */
	public boolean containsPoint(int x, int y) { return this.isEditorEnabled() && (this.helpVisible || this.draftHost.isOpen() || (x >= this.getX() && x < this.getX() + this.getWidth() && y >= this.getY() && y < this.getY() + this.getHeight())); }
	/**
	 * Copies the inspected terrain into the brush settings, or parses "id=" and "radius=" from
	 * scenery and NPC inspection text into their selections.
	 */
	public void copyInspection() {
		if (this.inspectionKind.isEmpty()) return;
		this.copiedKind = this.inspectionKind;
		this.copiedLines = this.inspectionLines.clone();
		if ("Terrain".equals(this.inspectionKind) && this.inspectedTerrain != null) {
			this.copiedTerrain = this.inspectedTerrain.clone();
			this.applyTerrainSnapshot(this.inspectedTerrain);
		}
		if ("Scenery".equals(this.inspectionKind)) {
			int id = parseIdAfter(joinLines(this.inspectionLines), "id=");
			if (id >= 0) this.setSceneryIndex(id);
		}
		if ("NPC".equals(this.inspectionKind)) {
			String text = joinLines(this.inspectionLines);
			int id = parseIdAfter(text, "id=");
			int radius = parseIdAfter(text, "radius=");
			if (id >= 0) this.setNpcIndex(id);
			if (radius >= 0) this.setRadius(radius);
		}
		this.statusText = "Copied " + this.inspectionKind.toLowerCase() + " inspection into its editor selection";
	}
	/**
	 * Cancels any stroke, marks an active one as cancelled and shows the message wrapped at 58
	 * columns in the inspection lines.
	 */
	public void showError(String message) {
		this.clickArmed = false;
		// strokeCancelled is checked before resetStroke clears the flags, so an active drag stays
		// swallowed after the error.
		if (this.strokeActive || this.strokeLocked) this.strokeCancelled = true;
		this.inspectPending = false;
		this.resetStroke();
		this.savedFlag = false;
		this.dirty = host.hasUnsavedEdits();
		this.statusText = "Local editor: " + (message == null ? "operation could not complete" : message);
		this.inspectionLines = wrapText(this.statusText, 58);
	}
	/**
	 * Makes this tile the selection and fills inspectedTerrain with the seven values in
	 * inspectTerrain's order. It copies the inspection automatically when collisionDiffers or
	 * inspectPending is set.
	 */
	public void setInspection(int changedTiles, int x, int y, int plane, int sectorX, int sectorY, int localX, int localY, int elevation, int colour, int texture, int roof, int east, int north, int diagonal, int proofVersion, boolean collisionLoaded, boolean collisionDiffers, String invalid) {
		this.strokeCounter = changedTiles;
		this.inspectionKind = "Terrain";
		this.statusText = "Local terrain draft inspection";
		this.selY = y;
		this.selX = x;
		this.inspectedTerrain = new int[]{elevation, colour, texture, roof, east, north, diagonal};
		this.inspectionLines = new String[]{"Coordinates: " + x + ", " + y + " | plane " + plane,
			"Elevation: " + elevation + " (stored byte)", "Floor Color: " + colour + " | Floor Texture: " + texture,
			"Roof / east / north / diagonal: " + roof + " / " + east + " / " + north + " / " + diagonal,
			"Archive sector: " + sectorX + ", " + sectorY + " | tile " + localX + ", " + localY,
			"Collision not recomputed; server collision is unchanged."};
		if (collisionDiffers || this.inspectPending) this.copyInspection();
		this.inspectPending = false;
	}
	/**
	 * Returns an inclusive rectangle or null. 722,3650 with size 92x92 gives 722,3650 to 813,3741;
	 * X 900 with width 20 ends at 919 and is rejected.
	 */
	public int[] readRegion() {
		int[] result = null;
		try {
			int x = Integer.parseInt(this.regionFields[0]);
			int y = Integer.parseInt(this.regionFields[1]);
			int width = Integer.parseInt(this.regionFields[2]);
			int height = Integer.parseInt(this.regionFields[3]);
			if (x >= 626 && y >= 3650 && width >= 1 && height >= 1 && width <= 284 && height <= 124
				&& x + width - 1 <= 909 && y + height - 1 <= 3773) result = new int[]{x, y, x + width - 1, y + height - 1};
		} catch (NumberFormatException caught) { result = null; }
		return result;
	}
	/**
	 * Sets the message first. Then the size fields are reloaded in CANVAS and the selected tile is
	 * inspected again, which can replace the message if the inspection fails.
	 */
	public void setStatus(String message) {
		this.statusText = message;
		this.dirty = this.host.hasUnsavedEdits();
		this.closeWarned = false;
		if (this.currentTool == Tool.CANVAS) this.refreshRegionFields();
		if (this.hasSelection()) this.inspectAt(this.selX, this.selY);
	}
}
