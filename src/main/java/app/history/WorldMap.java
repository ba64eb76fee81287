/*
 * Draws an in-game world map panel and turns pointer and key input into InputResult codes that
 * tell the caller what happened, such as a tapped tile, a waypoint walk or a closed panel. Assets
 * shared by every instance (labels, icon points, the search index, terrain coverage rows and
 * icons) load once through ensureLoaded. Per-instance fields hold the view: floor, zoom, pan, the
 * search state and every control rectangle. Each draw calls update, which calls layout and then
 * recentres and clamps the pan, so the rectangles that handlePointer tests are the ones from the
 * last drawn frame. Touch input is queued by queuePointer and later replayed through handlePointer
 * by processPointerEvents.
 */
package app.history;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import graphics.Graphics;
import graphics.Sprite;
import loader.SpriteCache;
import orsc.ClientConfig;
import orsc.GameClient;

// World tiles map to 3 image pixels; each floor spans 944 tiles of world y.
public final class WorldMap {

    /**
     * Immutable saved location; negative coordinates mark an unset slot, and a null label is
     * stored as an empty string so label code never sees null.
     */
    public static final class Waypoint {
        public final int x;
        public final int y;
        public final String label;

        public Waypoint(int x, int y, String label) {
            this.x = x;
            this.y = y;
            this.label = label == null ? "" : label;
        }

        /**
         * Both coordinates must be non-negative, so (0,0) counts as set while (-1,5) does not.
         */
        public boolean isSet() {
            return this.x >= 0 && this.y >= 0;
        }
    }

    /**
     * Result of one pointer step. MAP_TILE, WAYPOINT_SET and WAYPOINT_WALK also write the world
     * tile into the caller's tile array; the other values leave it untouched.
     */
    public enum InputResult {
        OUTSIDE,
        CLOSE,
        ZOOM,
        MAP_TILE,
        WAYPOINT_WALK,
        WAYPOINT_SET,
        WAYPOINT_ARMED,
        UI_BUTTON,
        SEARCH_FOCUS
    }

    /**
     * Set only when search.tsv was read without an IOException; drawResults uses it to pick which
     * empty-list message to show.
     */
    private static boolean searchLoaded;

    private static Sprite stoneBackground;

    private static Sprite dotIcon;

    /**
     * ensureLoaded sets this before it reads any file, so assets are tried at most once per
     * process even when files are missing or fail to parse.
     */
    private static boolean assetsLoaded;

    /**
     * Tab captions indexed by floor number 0..3; floor is worldY / 944.
     */
    private static final String[] FLOOR_NAMES = new String[] {
        "Surface",
        "Upper 1",
        "Upper 2",
        "Underground"
    };

    private static final String[] ALTERNATE_FLOOR_NAMES = new String[] {
        "Surface",
        "Null Sanctum",
        "Broken Menagerie",
        "Riftworks"
    };

    private static final int PANEL_COLOR = UiTheme.panelColor;

    private static final int TITLE_BAR_COLOR = UiTheme.titleBarColor;

    /**
     * Shared by all instances; filled from search.tsv and then from the surface labels in
     * ensureLoaded.
     */
    private static final LocationIndex searchIndex = new LocationIndex();

    /**
     * Parallel to FILTER_LABELS and filterRects: pressing filter i stores FILTER_KEYS[i] and
     * re-runs the search, and the empty key is what the All filter passes.
     */
    private static final String[] FILTER_KEYS = new String[] { "", "npc", "object", "place" };

    private static final String[] FILTER_LABELS = new String[] { "All", "NPCs", "Objects", "Places" };

    /**
     * Rows of five ints (floor, minX, minY, maxX, maxY) read from terrain-coverage.tsv;
     * isTerrainMapped scans them in order.
     */
    private static final List coverage = new ArrayList();

    /**
     * Sorted by priority, highest first, in ensureLoaded, so in draw the more important labels
     * claim screen space before lower ones are tested for overlap.
     */
    private static List labels;

    /**
     * Icon points read from points.tsv; both this list and labels stay the shared empty list until
     * ensureLoaded replaces them.
     */
    private static List points = labels = Collections.EMPTY_LIST;

    /**
     * Icon name to sprite. The "chest" icon is built in code, and the others come from
     * icons/<name>.png.
     */
    private static Map icons = new HashMap();

    /**
     * True while the view is centred inside the undercrypt rectangle; on floor 3 it lets clampPan
     * pan further right and lets displayMode choose the zoom from the viewport height.
     */
    private boolean cryptView;

    /**
     * Recomputed from the player position on every update.
     */
    private boolean playerInCrypt;

    /**
     * One slot per floor. floorImage nulls the other slots before it loads a new one, so after any
     * load at most one image is held.
     */
    private final Sprite[] floorImages = new Sprite[4];

    /**
     * Marks that a load was attempted, so a floor whose image failed to load is not retried on
     * every frame; setVisible(false) clears the mark for floors with no image.
     */
    private final boolean[] floorLoaded = new boolean[4];

    /**
     * Copy of the visible sub-rectangle of the floor image, reused across frames while the crop
     * size stays the same.
     */
    private int[] pixelBuffer;

    /**
     * Sprite wrapping pixelBuffer with the current crop width and height.
     */
    private Sprite bufferImage;

    private int bufferWidth;

    private int bufferHeight;

    /**
     * Image last copied into pixelBuffer; null forces a fresh copy on the next drawMapImage.
     */
    private Sprite bufferSource;

    /**
     * Crop origin, in image pixels, of the last copy; -1 means no copy yet.
     */
    private int lastCropX = -1;

    private int lastCropY = -1;

    private boolean visible;

    /**
     * Floor being shown, 0..3.
     */
    private int currentFloor;

    private boolean routeEnabled = false;

    /**
     * Zoom in quarter octaves: scale is 2^((zoomLevel + zoomFraction) / 4), so level 4 is 2x,
     * level 0 is 1x and level -8 is 0.25x.
     */
    private int zoomLevel = 0;

    /**
     * Remainder left by zoomBy so that pinch and wheel zoom are not snapped to whole levels;
     * button zooms and selections reset it to 0.
     */
    private float zoomFraction;

    /**
     * Screen position of map pixel (0,0); a map pixel m lands on screen at pan + m * scale.
     */
    private float panX;

    private float panY;

    /**
     * When false, the next update chooses floor, default zoom and centre from the player position.
     */
    private boolean modeInitialized;

    /**
     * Set when the panel opens; the next update recentres on the player unless a search selection
     * or slayer task has cleared it first.
     */
    private boolean needsInitialCenter;

    /**
     * World position of the slayer task; -1 when there is none.
     */
    private int slayerX = -1;

    private int slayerY = -1;

    /**
     * Entry built by the search index for the current task; it is compared by reference with
     * searchSelected to tell whether the task is what is selected.
     */
    private LocationIndex.LocationEntry slayerEntry;

    /**
     * One-shot request consumed by update: switch to the task floor, zoom level 4, and centre on
     * it.
     */
    private boolean centerOnSlayer;

    /**
     * Expanded panels fill the screen minus the margin, ignore the preferred size and position,
     * and cannot be dragged or resized.
     */
    private boolean expanded;

    /**
     * Whether the saved-waypoint row is shown; layout gives the slots zero height when it is
     * closed, so they are neither drawn nor hit.
     */
    private boolean savedOpen;

    /**
     * Size and position saved in settings and changed by dragging. A width or height of 0 selects
     * the default size, and a position of -1 centres the panel.
     */
    private int preferredWidth;

    private int preferredHeight;

    private int preferredX = -1;

    private int preferredY = -1;

    /**
     * Screen size from the last layout, used to keep window drags on screen.
     */
    private int screenWidth;

    private int screenHeight;

    // 0 = none, 1 = moving the window, 2 = resizing the window
    private int dragMode;

    /**
     * Panel position and size at the start of a move or resize, plus the pointer position where it
     * began.
     */
    private int dragStartX;

    private int dragStartY;

    private int dragStartWidth;

    private int dragStartHeight;

    /**
     * Pointer position at the start of a window drag; drag offsets are measured from here.
     */
    private int dragOriginX;

    private int dragOriginY;

    /**
     * Control rectangles stored as {x, y, width, height}; layout refills them in place through
     * setRect.
     */
    private final int[] expandRect = new int[4];

    private final int[] savedRect = new int[4];

    private final int[] resizeRect = new int[4];

    /**
     * Title strip left of the buttons; pressing it starts a window move.
     */
    private final int[] titleRect = new int[4];

    private int playerX;

    private int playerY;

    /**
     * Top of the bottom row that holds the zoom, locate and route buttons.
     */
    private int bottomBarY;

    /**
     * Set when a window drag ends or expand or route is toggled; consumeSettingsChanged reads and
     * clears it.
     */
    private boolean settingsChanged;

    /**
     * A press began on the map or on a waypoint or edit button; the release decides between a tap
     * and a drag.
     */
    private boolean panPressed;

    /**
     * Set once the pointer moves more than 9 pixels from the press, turning a tap into a pan or a
     * result-row press into a list scroll.
     */
    private boolean dragMoved;

    /**
     * Pointer position and pan at press time; dragPan offsets from these, so the pan never
     * accumulates rounding drift.
     */
    private int pressX;

    private int pressY;

    private float pressPanX;

    private float pressPanY;

    /**
     * Pointer state from the previous call; handlePointer compares it with the new state to find
     * press and release edges.
     */
    private boolean mouseDown;

    // -2 = nothing, -1 = edit button, 0..4 = waypoint slot
    private int pressedSlot = -2;

    private int mouseX;

    private int mouseY;

    /**
     * Whether the search field has keyboard focus; it drives the caret and the field highlight.
     */
    private boolean searchActive;

    private String searchQuery = "";

    private int searchX;

    private int searchY;

    private int searchWidth;

    private int searchHeight;

    /**
     * Counts draws; the caret shows for 25 frames and hides for the next 25.
     */
    private int blinkTick;

    /**
     * Results of the last search, in the order the index returned them.
     */
    private List searchResults = Collections.EMPTY_LIST;

    /**
     * Entry shown in the info strip and marked on the map; it can be the slayer task entry.
     */
    private LocationIndex.LocationEntry searchSelected;

    private String searchFilter = "";

    /**
     * Whether the result list and its filters are shown.
     */
    private boolean searchOpen;

    /**
     * Index of the first visible result row, kept between 0 and size minus visibleRows.
     */
    private int searchResultOffset;

    /**
     * Highlighted row, moved by the arrow keys; -1 when there are no results.
     */
    private int searchSelectionIndex = -1;

    /**
     * Absolute index of a pressed result row; while it is 0 or more, every pointer call goes to
     * the list until release.
     */
    private int pressedResultRow = -1;

    /**
     * List offset at the moment a row was pressed, so a drag scrolls relative to it.
     */
    private int pressScroll;

    private int rowHeight = 44;

    /**
     * Rows that fit in the list area, set by layout.
     */
    private int visibleRows;

    /**
     * Queued touch events as int[4] {action, x, y, moved}, at most 64 long.
     */
    private final ArrayDeque pendingPointerEvents = new ArrayDeque();

    /**
     * After a cancel or a close, queuePointer ignores moves and releases until a new press.
     */
    private boolean inputReset;

    /**
     * Where the current touch began; queuePointer sets touchMoved once the touch goes more than 9
     * pixels from it.
     */
    private int touchStartX;

    private int touchStartY;

    /**
     * Whether the current touch has gone more than 9 pixels from its start; queuePointer stores it
     * as the moved flag of each event.
     */
    private boolean touchMoved;

    private final int[] resultsRect = new int[4];

    private final int[] clearRect = new int[4];

    private final int[] resultsToggleRect = new int[4];

    private final int[] entranceRect = new int[4];

    private final int[] prevRect = new int[4];

    private final int[] nextRect = new int[4];

    private final int[][] filterRects = new int[4][4];

    /**
     * Y of the first result row, below the filter row and the count line.
     */
    private int rowsTop;

    /**
     * Info strip for the selected entry, carved out of the bottom of the map area by layout.
     */
    private int infoX;

    private int infoY;

    private int infoWidth;

    private int infoHeight;

    /**
     * Landscape-phone layout where search sits in the title row and the floor tabs move into the
     * bottom row.
     */
    private boolean compactLayout;

    /**
     * Set by selectResult so the next update centres again on the selection after layout may have
     * shrunk the map area for the info strip.
     */
    private boolean pendingCenter;

    /**
     * Panel rectangle from the last layout.
     */
    private int panelX;

    private int panelY;

    private int panelWidth;

    private int panelHeight;

    /**
     * Map viewport; it shrinks for the info strip and moves right when the result list is a
     * sidebar.
     */
    private int contentX;

    private int contentY;

    private int contentWidth;

    private int contentHeight;

    private int titleHeight = 22;

    private int closeX;

    private int closeY;

    private int closeWidth = 80;

    private int closeHeight = 18;

    /**
     * Floor tab left edges and widths from layoutFloorTabs; all four tabs share floorTabY and
     * floorTabHeight.
     */
    private final int[] floorTabXs = new int[4];

    private final int[] floorTabWidths = new int[4];

    private int floorTabY;

    private int floorTabHeight = 18;

    private int zoomInX;

    private int zoomInY;

    private int zoomOutX;

    private int zoomOutY;

    private int locateX;

    private int locateY;

    private int routeButtonX;

    private int routeButtonY;

    /**
     * Shared by the zoom in, zoom out, locate and route buttons; layout sets the height to 0 to
     * hide them when the result list covers the bottom row.
     */
    private int zoomButtonWidth = 36;

    private int zoomButtonHeight = 28;

    private int editX;

    private int editY;

    private int editWidth = 32;

    /**
     * Width of each of the five waypoint buttons; layout recomputes it from the panel width.
     */
    private int slotWidth = 26;

    private int slotHeight = 22;

    private final int[] slotXs = new int[5];

    private final int[] slotYs = new int[5];

    /**
     * Five waypoint slots, each a copy or null; filled through setWaypoint.
     */
    private final Waypoint[] waypoints = new Waypoint[5];

    /**
     * Taken from update; it selects themed drawing and touch-size minimums.
     */
    private boolean nativeUi;

    /**
     * 0 unless nativeUi, in which case it is at least 1; isReady compares control sizes with it.
     */
    private int touchSize;

    /**
     * While on, tapping a slot arms it instead of walking to it.
     */
    private boolean editMode;

    /**
     * Slot waiting for a map tap to set its position; -1 when none is armed.
     */
    private int armedSlot = -1;

    /**
     * Last slot that was tapped, armed or set; -1 after the edit button toggles.
     */
    private int lastSlot = -1;

    /**
     * Arrow target drawn by drawEdgeArrow, set through setWaypointTarget.
     */
    private boolean hasWaypointTarget;

    private int waypointTargetX = -1;

    private int waypointTargetY = -1;

    /**
     * Incremented on every draw; drawEdgeArrow derives its pulse from it.
     */
    private int animationTick;

    /**
     * Route polyline in world coordinates; only the first routeLength points are drawn.
     */
    private int[] routeXs;

    private int[] routeYs;

    private int routeLength;

    /**
     * Destination marker, set through setDestination; the range is drawn as "+n" next to it.
     */
    private boolean hasDestination;

    private int destinationX = -1;

    private int destinationY = -1;

    private int destinationRange;

    /**
     * Loads the shared assets and the surface image ahead of first use. A RuntimeException is
     * swallowed, so a failure only shows later as a missing image; floorImage(0) also marks floor
     * 0 as tried.
     */
    public void preload() {
        try {
            ensureLoaded();
            this.floorImage(0);
        } catch (RuntimeException ignored) {}
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void toggleVisible() {
        this.setVisible(!this.visible);
    }

    public static boolean isUndercryptArea(int worldX, int worldY) {
        return worldX >= 912 && worldX <= 959 && worldY >= 3600 && worldY <= 3743;
    }

    public boolean isSearchActive() {
        return this.visible && this.searchActive;
    }

    /**
     * Opening from closed requests a recentre on the player. Closing frees the crop buffer,
     * forgets failed floor loads, and drops queued input, search, edit and drag state. Any floor
     * image that did load stays cached.
     */
    public synchronized void setVisible(boolean visible) {
        // Only the closed-to-open transition asks for a recentre, so repeated setVisible(true)
        // calls leave the current view alone.
        if (visible && !this.visible) {
            this.needsInitialCenter = true;
        }

        this.visible = visible;
        // resetZoom also clears modeInitialized, so the next update picks floor, zoom and centre
        // from the player.
        if (visible && !this.modeInitialized) {
            this.resetZoom();
        }

        if (!visible) {
            this.clearCrop();

            // A null image with its flag set was a failed load; clearing the flag lets the next
            // open try again, as the unavailable-image message suggests.
            for (int plane = 0; plane < 4; ++plane) {
                if (this.floorImages[plane] == null) {
                    this.floorLoaded[plane] = false;
                }
            }

            this.pendingPointerEvents.clear();
            // Moves and releases still in flight are ignored until a new press arrives, so a
            // gesture from before the close cannot act on the reopened map.
            this.inputReset = true;
            this.searchActive = false;
            this.searchQuery = "";
            this.searchResults = Collections.EMPTY_LIST;
            this.searchSelected = null;
            this.searchOpen = false;
            this.searchFilter = "";
            this.pressedResultRow = -1;
            this.pendingCenter = false;
            this.editMode = false;
            this.armedSlot = -1;
            this.pressedSlot = -2;
            this.panPressed = false;
            this.dragMoved = false;
            this.dragMode = 0;
        }
    }

    /**
     * readIntProperty clamps each value and falls back on a missing or malformed key, so width and
     * height become 0 (default size) and x and y become -1 (centred). Only the exact text "true"
     * turns on expanded or route.
     */
    public void loadSettings(Properties settings) {
        this.preferredWidth = readIntProperty(settings, "map.width", 0, 0, 4096);
        this.preferredHeight = readIntProperty(settings, "map.height", 0, 0, 4096);
        this.preferredX = readIntProperty(settings, "map.x", -1, -1, 4096);
        this.preferredY = readIntProperty(settings, "map.y", -1, -1, 4096);
        this.expanded = "true".equals(settings.getProperty("map.expanded"));
        this.routeEnabled = "true".equals(settings.getProperty("map.route"));
    }

    /**
     * Writes the same keys that loadSettings reads, so saving and then loading restores the window
     * state.
     */
    public void saveSettings(Properties settings) {
        settings.setProperty("map.width", Integer.toString(this.preferredWidth));
        settings.setProperty("map.height", Integer.toString(this.preferredHeight));
        settings.setProperty("map.x", Integer.toString(this.preferredX));
        settings.setProperty("map.y", Integer.toString(this.preferredY));
        settings.setProperty("map.expanded", Boolean.toString(this.expanded));
        settings.setProperty("map.route", Boolean.toString(this.routeEnabled));
    }

    /**
     * Half-open test: the right and bottom edges are outside the panel.
     */
    public boolean containsPanel(int mx, int my) {
        return this.visible
            && mx >= this.panelX && mx < this.panelX + this.panelWidth
            && my >= this.panelY && my < this.panelY + this.panelHeight;
    }

    /**
     * The map viewport counts only where the open result list does not cover it; on narrow panels
     * the list lies over the map.
     */
    public boolean isOverMap(int mx, int my) {
        return this.visible
            && containsRect(mx, my, this.contentX, this.contentY, this.contentWidth, this.contentHeight)
            && (!this.searchOpen || !containsRect2(mx, my, this.resultsRect));
    }

    public boolean isRouteEnabled() {
        return this.routeEnabled;
    }

    /**
     * The zeroed zoom is temporary: with modeInitialized false, the next update replaces it with
     * the floor's default from displayMode and recentres on the player.
     */
    public void resetZoom() {
        this.zoomLevel = 0;
        this.zoomFraction = 0.0F;
        this.modeInitialized = false;
    }

    public int panelWidthGetter() {
        return this.panelWidth;
    }

    public int panelHeightGetter() {
        return this.panelHeight;
    }

    /**
     * Control centres in screen pixels, taken from the last layout.
     */
    public int closeCenterX() { return closeX + closeWidth / 2; }
    public int closeCenterY() { return closeY + closeHeight / 2; }
    public int mapCenterX() { return contentX + contentWidth / 2; }
    public int mapCenterY() { return contentY + contentHeight / 2; }
    public int zoomLevelGetter() { return zoomLevel; }
    public int panX() { return Math.round(panX); }
    public int panY() { return Math.round(panY); }
    public int contentHeight() { return contentHeight; }
    public int contentWidth() { return contentWidth; }
    public int getFloor() { return currentFloor; }
    public int zoomInCenterX() { return zoomInX + zoomButtonWidth / 2; }
    public int zoomInCenterY() { return zoomInY + zoomButtonHeight / 2; }
    public int zoomOutCenterX() { return zoomOutX + zoomButtonWidth / 2; }
    public int zoomOutCenterY() { return zoomOutY + zoomButtonHeight / 2; }
    public int myLocationCenterX() { return locateX + zoomButtonWidth / 2; }
    public int myLocationCenterY() { return locateY + zoomButtonHeight / 2; }
    public int routeCenterX() { return routeButtonX + zoomButtonWidth / 2; }
    public int routeCenterY() { return routeButtonY + zoomButtonHeight / 2; }
    public int searchCenterX() { return searchX + searchWidth / 2; }
    public int searchCenterY() { return searchY + searchHeight / 2; }
    public int editCenterX() { return editX + editWidth / 2; }
    public int editCenterY() { return editY + slotHeight / 2; }
    public int lastWaypointIndex() { return lastSlot; }
    public int pendingWaypoints() { return touchSize; }
    public int panelX() { return panelX; }
    public int panelY() { return panelY; }
    public String getSearchQuery() { return searchQuery; }
    /**
     * Reads and clears the flag in one call, so each change is reported once.
     */
    public boolean consumeSettingsChanged() { boolean wasChanged = settingsChanged; settingsChanged = false; return wasChanged; }
    /**
     * Returns -1 for an index outside 0..4.
     */
    public int waypointCenterX(int index) { return index >= 0 && index < 5 ? slotXs[index] + slotWidth / 2 : -1; }
    public int waypointCenterY(int index) { return index >= 0 && index < 5 ? slotYs[index] + slotHeight / 2 : -1; }
    /**
     * Desktop is always ready. With native UI, touchSize must be known and both minRectRight and
     * minRectBottom, which are the smallest width and height of any visible control, must reach
     * it.
     */
    public boolean isReady() { return !this.nativeUi || this.touchSize > 0 && this.minRectRight() >= this.touchSize && this.minRectBottom() >= this.touchSize; }

    /**
     * "native" wins over the web check; otherwise only a web build on mobile reports "mobileWeb".
     */
    public String getPlatform() {
        if (this.nativeUi) {
            return "native";
        }
        return ClientConfig.isWeb() && ClientConfig.isMobile() ? "mobileWeb" : "desktop";
    }

    /**
     * minRectValue(2) reads the width column, so this is the smallest width of any visible
     * control.
     */
    public int minRectRight() {
        return minRectValue(2);
    }

    /**
     * Column 3 is the height, so this is the smallest visible control height.
     */
    public int minRectBottom() {
        return minRectValue(3);
    }

    /**
     * Every control with positive size and the map viewport must lie fully inside the panel;
     * zero-sized controls are skipped.
     */
    public boolean controlsInside() {
        for (int[] row : this.layoutRects()) {
            if (row[2] > 0 && row[3] > 0 && (row[0] < panelX || row[1] < panelY || row[0] + row[2] > panelX + panelWidth || row[1] + row[3] > panelY + panelHeight)) {
                return false;
            }
        }

        return contentX >= panelX && contentY >= panelY && contentX + contentWidth <= panelX + panelWidth && contentY + contentHeight <= panelY + panelHeight;
    }

    /**
     * Compares every pair of rectangles once. rectsOverlap ignores zero-sized rectangles and
     * shared edges, so hidden controls and touching neighbours never count as overlapping.
     */
    public boolean hasOverlap() {
        int[][] rects = this.layoutRects();

        for (int i = 0; i < rects.length; ++i) {
            for (int j = i + 1; j < rects.length; ++j) {
                if (rectsOverlap(rects[i], rects[j])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Minimum of one column over rectangles with positive width and height; returns 0 when no
     * control is visible.
     */
    private int minRectValue(int index) {
        int[][] rects = this.layoutRects();
        int result = Integer.MAX_VALUE;

        for (int[] row : rects) {
            if (row[2] > 0 && row[3] > 0) {
                result = Math.min(result, row[index]);
            }
        }

        return result == Integer.MAX_VALUE ? 0 : result;
    }

    /**
     * Collects the rectangles that controlsInside, hasOverlap and isReady check. Filters, pager
     * and visible rows are added only while the list is open, and the entrance button only when
     * the selection has a map position. Several arrays are added as the same objects that layout
     * fills.
     */
    private int[][] layoutRects() {
        List result = new ArrayList();
        result.add(new int[] { closeX, closeY, closeWidth, closeHeight });
        result.add(new int[] { searchX, searchY, searchWidth, searchHeight });
        result.add(expandRect);
        result.add(savedRect);
        result.add(clearRect);
        result.add(new int[] { zoomInX, zoomInY, zoomButtonWidth, zoomButtonHeight });
        result.add(new int[] { zoomOutX, zoomOutY, zoomButtonWidth, zoomButtonHeight });
        result.add(new int[] { locateX, locateY, zoomButtonWidth, zoomButtonHeight });
        result.add(new int[] { routeButtonX, routeButtonY, zoomButtonWidth, zoomButtonHeight });
        result.add(new int[] { editX, editY, editWidth, slotHeight });

        for (int i = 0; i < 5; ++i) {
            result.add(new int[] { slotXs[i], slotYs[i], slotWidth, slotHeight });
        }

        // The tabs are always included, in both layouts.
        for (int i = 0; i < 4; ++i) {
            result.add(new int[] { floorTabXs[i], floorTabY, floorTabWidths[i], floorTabHeight });
        }

        if (searchOpen) {
            int[][] filters = filterRects;

            for (int[] filter : filters) {
                result.add(filter);
            }

            result.add(prevRect);
            result.add(nextRect);

            for (int i = this.searchResultOffset; i < Math.min(searchResults.size(), this.searchResultOffset + visibleRows); ++i) {
                result.add(resultRect(i));
            }
        }

        if (searchSelected != null) {
            result.add(resultsToggleRect);
            if (searchSelected.hasMapPosition()) {
                result.add(entranceRect);
            }
        }

        return (int[][])result.toArray(new int[0][]);
    }

    /**
     * Fills an existing array in place, so every holder of that array sees the new values.
     */
    private static void setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
    }

    /**
     * Left and top are inclusive, right and bottom exclusive, so a zero width or height never
     * contains a point.
     */
    private static boolean containsRect(int x, int y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    private static boolean containsRect2(int x, int y, int[] rect) {
        return containsRect(x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Strict comparisons make touching edges not overlap: {0,0,10,10} and {10,0,5,5} give 0+10 >
     * 10, which is false, so no overlap.
     */
    private static boolean rectsOverlap(int[] a, int[] b) {
        return a[2] > 0 && a[3] > 0 && b[2] > 0 && b[3] > 0
            && a[0] < b[0] + b[2] && a[0] + a[2] > b[0]
            && a[1] < b[1] + b[3] && a[1] + a[3] > b[1];
    }

    /**
     * Screen rectangle of a visible result row, or all zeros when the list is closed or the row is
     * scrolled out. Example: offset 3, index 5, rowHeight 44 gives y = rowsTop + 88.
     */
    private int[] resultRect(int absolute) {
        if (this.searchOpen && absolute >= this.searchResultOffset && absolute < this.searchResultOffset + this.visibleRows) {
            return new int[] { this.resultsRect[0], this.rowsTop + (absolute - this.searchResultOffset) * this.rowHeight, this.resultsRect[2], this.rowHeight };
        }

        return new int[] { 0, 0, 0, 0 };
    }

    /**
     * Level 2 gives 2^0.5, about 1.41; level -4 gives 0.5. zoomScale is the same formula for a
     * whole level with no fraction.
     */
    private float scale() { return (float) Math.pow(2.0D, (this.zoomLevel + this.zoomFraction) / 4.0D); }
    private float zoomScale(int level) { return (float) Math.pow(2.0D, level / 4.0D); }
    /**
     * Default zoom for the crypt view: level 0 when the viewport is under 500 pixels tall, else
     * level 1.
     */
    private int sidebarMode() { return this.contentHeight < 500 ? 0 : 1; }

    /**
     * Default zoom level for a floor when the view is first set up: 0 for the surface, 1 (about
     * 1.19x) for the other floors, with floor 3 in crypt view using sidebarMode.
     */
    private int displayMode(int plane) {
        if (plane == 0) {
            return 0;
        } else {
            return plane == 3 && this.cryptView ? this.sidebarMode() : 1;
        }
    }

    /**
     * On floor 3 every world position sits 512 map pixels further right, and mapWidth grows to
     * match.
     */
    private int mapOffsetX() {
        return this.currentFloor == 3 ? 512 : 0;
    }

    /**
     * Map width in map pixels: 2448 on floors 0 to 2 and 2960 on floor 3.
     */
    private int mapWidth() {
        return this.mapOffsetX() + 2448;
    }

    /**
     * X is mirrored: higher world x moves left on the map. World x 100 gives 2446 - 300 = 2146,
     * and world x 815 gives 1.
     */
    private static float worldXToMap(int worldX) {
        return 2446 - worldX * 3;
    }

    /**
     * The modulo drops the floor, so every floor shares the same image rows. World y 1000 gives 56
     * * 3 - 1 = 167.
     */
    private static float worldYToMap(int worldY) {
        return worldY % 944 * 3 - 1;
    }

    /**
     * Inverse of worldXToMap, rounded to the nearest tile: map x 2146 gives 100, and 2147 gives
     * 99.67, which rounds to 100. Callers subtract mapOffsetX first.
     */
    private static int mapToWorldX(float mapX) {
        return Math.round((2446.0F - mapX) / 3.0F);
    }

    /**
     * Returns a y inside one floor; callers add currentFloor * 944. Map y 167 gives 168 / 3 = 56.
     */
    private static int mapToWorldY(float mapY) {
        return Math.round((mapY - -1.0F) / 3.0F);
    }

    /**
     * Clamped to 0..3, so y 4000 gives floor 3, and a negative y gives floor 0.
     */
    private static int floorOf(int worldX, int worldY) {
        return Math.max(0, Math.min(3, worldY / 944));
    }

    /**
     * For labels and icon points, which are already stored in map pixels; no floor offset is
     * added, and both are drawn only on floor 0, where the offset is 0.
     */
    private int tileToScreenX(int tileX) {
        return Math.round(this.panX + tileX * this.scale());
    }

    private int tileToScreenY(int tileY) {
        return Math.round(this.panY + tileY * this.scale());
    }

    /**
     * World to screen: mirror x, add the floor offset, scale, then add the pan.
     */
    private int screenX(int worldX) {
        return Math.round(this.panX + (worldXToMap(worldX) + this.mapOffsetX()) * this.scale());
    }

    private int screenY(int worldY) {
        return Math.round(this.panY + worldYToMap(worldY) * this.scale());
    }

    /**
     * Dots for search results on the current floor, thinned to one per 12-by-12 pixel cell of the
     * viewport, then a larger ring on the selected entry or, when that entry is on another floor,
     * on its entrance.
     */
    private void drawEntityMarkers(Graphics gfx) {
        HashSet occupied = new HashSet();

        for (LocationIndex.LocationEntry entry : (List<LocationIndex.LocationEntry>) this.searchResults) {
            if (entry.y / 944 != this.currentFloor) {
                continue;
            }

            int sx = this.screenX(entry.x);
            int sy = this.screenY(entry.y);
            // Off-screen dots are skipped, and occupied.add returns false for a cell that is
            // already taken. The key is cellX + cellY * 1024: offsets (30, 50) give cells 2 and 4,
            // so the key is 4098.
            if (!containsRect(sx, sy, this.contentX, this.contentY, this.contentWidth, this.contentHeight)
                || !occupied.add((sx - this.contentX) / 12 + (sy - this.contentY) / 12 * 1024)) {
                continue;
            }

            gfx.drawCircle(sx, sy, 4, 5232895, 240, 0);
            gfx.drawBox(sx - 1, sy - 1, 3, 3, 16777215);
        }

        LocationIndex.LocationEntry selected = this.searchSelected;
        if (selected != null) {
            int markerX = -1;
            int markerY = -1;
            // The entry's own position wins; the entrance is used only when the entry is on
            // another floor and its entrance is on this one.
            if (selected.y / 944 == this.currentFloor) {
                markerX = selected.x;
                markerY = selected.y;
            } else if (selected.hasMapPosition() && selected.entranceY / 944 == this.currentFloor) {
                markerX = selected.entranceX;
                markerY = selected.entranceY;
            }

            if (markerX >= 0) {
                int sx = this.screenX(markerX);
                int sy = this.screenY(markerY);
                gfx.drawCircle(sx, sy, 8, UiTheme.accentColor, 230, 0);
                gfx.drawCircle(sx, sy, 4, UiTheme.panelColor, 255, 0);
            }
        }
    }

    /**
     * Native UI uses the themed button; otherwise the fill shows selected, hover or plain, with a
     * brighter edge on the selected tab.
     */
    private void drawFloorTabs(Graphics gfx) {
        for (int i = 0; i < 4; ++i) {
            int x = this.floorTabXs[i];
            int width = this.floorTabWidths[i];
            boolean selected = i == this.currentFloor;
            boolean hover = containsRect(this.mouseX, this.mouseY, x, this.floorTabY, width, this.floorTabHeight);
            if (this.nativeUi) {
                UiTheme.drawButton(gfx, x, this.floorTabY, width, this.floorTabHeight, FLOOR_NAMES[i], hover, selected, false, 0);
            } else {
                gfx.drawBox(x, this.floorTabY, width, this.floorTabHeight, selected ? 8421440 : (hover ? 5789784 : 4210752));
                gfx.drawBoxEdge(x, this.floorTabY, width, this.floorTabHeight, selected ? 16777024 : 12632256);
                gfx.drawCenteredString(x + width / 2, FLOOR_NAMES[i], 16777215, 0, 1, this.floorTabY + this.floorTabHeight / 2 + 4);
            }
        }
    }

    /**
     * Marks a target: inside an 8-pixel inset of the viewport it draws pulsing rings, otherwise it
     * pins an arrow to the nearest point of that inset, pointing towards the target. pulse runs
     * 0..7, moving one step every 3 draws.
     */
    private void drawEdgeArrow(Graphics gfx, int screenX, int screenY) {
        int pulse = this.animationTick / 3 & 7;
        int minX = this.contentX + 8;
        int maxX = this.contentX + this.contentWidth - 8;
        int minY = this.contentY + 8;
        int maxY = this.contentY + this.contentHeight - 8;
        if (screenX >= minX && screenX <= maxX && screenY >= minY && screenY <= maxY) {
            gfx.drawCircle(screenX, screenY, pulse / 2 + 9, 5232895, 60, 0);
            gfx.drawCircle(screenX, screenY, 6, 0, 200, 0);
            gfx.drawCircle(screenX, screenY, 5, 5232895, 255, 0);
            gfx.drawCircle(screenX, screenY, 2, 13825279, 255, 0);
        } else {
            // Target is off screen: point an arrow from the nearest edge towards it.
            int arrowX = Math.max(minX, Math.min(maxX, screenX));
            int arrowY = Math.max(minY, Math.min(maxY, screenY));
            // Example: target (-50, 100) in a viewport from x 0 gives arrowX = 8, a delta of (-58,
            // 0) and the unit vector (-1, 0), so the tip is drawn size pixels to the left of the
            // anchor.
            double deltaX = screenX - arrowX;
            double deltaY = screenY - arrowY;
            // The floor of 1 keeps the division finite.
            double length = Math.max(1.0D, Math.sqrt(deltaX * deltaX + deltaY * deltaY));
            double unitX = deltaX / length;
            double unitY = deltaY / length;
            int size = pulse / 3 + 7;
            int tipX = (int)Math.round(arrowX + unitX * size);
            int tipY = (int)Math.round(arrowY + unitY * size);
            int baseX = (int)Math.round(arrowX - unitX * size / 2.0D);
            int baseY = (int)Math.round(arrowY - unitY * size / 2.0D);
            // Perpendicular of the unit vector scaled to 70% of size; the base points on either
            // side of the anchor form the arrow's wings.
            int sideX = (int)Math.round(-unitY * size * 0.7D);
            int sideY = (int)Math.round(unitX * size * 0.7D);
            gfx.fillQuad(tipX, tipY, baseX + sideX, baseY + sideY, arrowX, arrowY, baseX - sideX, baseY - sideY, 5232895, 230);
            gfx.drawLine(tipX, tipY, baseX + sideX, baseY + sideY, 13825279, 255);
            gfx.drawLine(tipX, tipY, baseX - sideX, baseY - sideY, 13825279, 255);
            gfx.drawCircle(arrowX, arrowY, 3, 13825279, 255, 0);
        }
    }

    /**
     * Drawn only within 10 pixels beyond the viewport edges. The "+slot" text shows whatever value
     * is passed, which draw sets to destinationRange.
     */
    private void drawWaypointMarker(Graphics gfx, int screenX, int screenY, int slot) {
        if (screenX >= this.contentX - 10 && screenX <= this.contentX + this.contentWidth + 10 && screenY >= this.contentY - 10 && screenY <= this.contentY + this.contentHeight + 10) {
            gfx.drawCircle(screenX, screenY - 2, 7, 14824500, 255, 0);
            gfx.drawBox(screenX - 5, screenY + 2, 11, 6, 14824500);
            gfx.drawBox(screenX - 4, screenY - 4, 3, 3, 1572864);
            gfx.drawBox(screenX + 2, screenY - 4, 3, 3, 1572864);
            gfx.drawBox(screenX - 1, screenY, 3, 3, 1572864);
            gfx.drawVerticalLine(screenX - 2, screenY + 4, 1572864, 4);
            gfx.drawVerticalLine(screenX + 2, screenY + 4, 1572864, 4);
            gfx.drawBoxEdge(screenX - 7, screenY - 9, 15, 17, 3145728);
            gfx.drawString("+" + slot, screenX + 9, screenY + 5, 14824500, 1);
        }
    }

    /**
     * The placeholder shows only when the query is empty and the field is unfocused. Long text
     * loses characters from the front, so the typing end stays visible, and the caret follows the
     * text.
     */
    private void drawSearchBox(Graphics gfx) {
        if (!this.nativeUi && !ClientConfig.C_CUSTOM_UI) {
            int color = this.searchActive ? 16777024 : 12632256;
            gfx.drawBox(this.searchX, this.searchY, this.searchWidth, this.searchHeight, 2105376);
            gfx.drawBoxEdge(this.searchX, this.searchY, this.searchWidth, this.searchHeight, color);
        } else {
            UiTheme.drawTextField(gfx, this.searchX, this.searchY, this.searchWidth, this.searchHeight, this.searchActive);
        }

        String text = this.searchQuery;
        int textColor = this.nativeUi ? UiTheme.textColor : 16777215;
        if (text.isEmpty() && !this.searchActive) {
            text = "Search places, NPCs, chests or x,y";
            textColor = this.nativeUi ? UiTheme.mutedTextColor : 8421504;
        }

        int textY = this.nativeUi ? this.searchY + this.searchHeight / 2 + 4 : this.searchY + this.searchHeight - 7;

        // Drops one leading character at a time until the text fits 16 pixels less than the field
        // width, keeping at least one character.
        while (gfx.stringWidth(1, text) > this.searchWidth - 16 && text.length() > 1) {
            text = text.substring(1);
        }

        gfx.drawString(text, this.searchX + 6, textY, textColor, 1);
        // blinkTick / 25 alternates between even and odd every 25 frames, and the caret shows on
        // the even half.
        if (this.searchActive && this.blinkTick / 25 % 2 == 0) {
            int caretX = this.searchX + 6 + gfx.stringWidth(1, text) + 1;
            int caretTop = this.nativeUi ? Math.max(4, this.searchHeight / 4) : 4;
            int caretHeight = Math.max(1, this.searchHeight - caretTop * 2);
            gfx.drawBox(caretX, this.searchY + caretTop, 1, caretHeight, this.nativeUi ? UiTheme.caretColor : 16777215);
        }
    }

    /**
     * Clear is always drawn. The info strip needs both a selection and room left by layout, and
     * the list with its filters, rows and pager needs searchOpen.
     */
    private void drawResults(Graphics gfx) {
        this.drawButton(gfx, this.clearRect[0], this.clearRect[1], this.clearRect[2], this.clearRect[3], "Clear", true);
        if (this.searchSelected != null && this.infoHeight > 0) {
            gfx.drawBox(this.infoX, this.infoY, this.infoWidth, this.infoHeight, UiTheme.panelColor);
            this.drawButtonSelected(gfx, this.resultsToggleRect[0], this.resultsToggleRect[1], this.resultsToggleRect[2], this.resultsToggleRect[3], "Results " + this.searchResults.size(), true, this.searchOpen);
            int textLeft = this.resultsToggleRect[0] + this.resultsToggleRect[2] + 8;
            // Text runs from the right of the toggle button to the entrance button when there is
            // one, or to the strip edge, minus an 8-pixel gap.
            int rightLimit = this.searchSelected.hasMapPosition() ? this.entranceRect[0] : this.infoX + this.infoWidth;
            rightLimit -= 8;
            int textWidth = Math.max(1, rightLimit - textLeft);
            gfx.drawString(fitText(gfx, this.searchSelected.name + " - " + this.describeLocation(this.searchSelected), textWidth, 1), textLeft, this.infoY + 20, UiTheme.accentColor, 1);
            if (this.searchSelected.hasMapPosition()) {
                this.drawButton(gfx, this.entranceRect[0], this.entranceRect[1], this.entranceRect[2], this.entranceRect[3], "Entrance", true);
            }

            String details = this.searchSelected.access;
            // Positions off the surface that no coverage row contains get a note in front of the
            // access text.
            if (!isTerrainMapped(this.searchSelected.x, this.searchSelected.y)) {
                details = "Terrain unavailable here. " + details;
            }

            // The default text is used only when the access text is empty and the terrain is
            // mapped; npc entries get one wording, every other kind the other.
            if (details.isEmpty()) {
                details = this.searchSelected.kind.equals("npc")
                    ? "Public spawn area. NPCs may roam or be awaiting respawn."
                    : "Select a map tile to walk. Your normal access requirements still apply.";
            }

            drawWrappedText(gfx, details, textLeft, this.infoY + 43, textWidth, 0, UiTheme.textColor, 2);
        }

        if (this.searchOpen) {
            gfx.drawBox(this.resultsRect[0], this.resultsRect[1], this.resultsRect[2], this.resultsRect[3], UiTheme.panelColor);

            for (int i = 0; i < this.filterRects.length; ++i) {
                this.drawButtonSelected(gfx, this.filterRects[i][0], this.filterRects[i][1], this.filterRects[i][2], this.filterRects[i][3], FILTER_LABELS[i], true, this.searchFilter.equals(FILTER_KEYS[i]));
            }

            gfx.drawString(
                this.searchResults.size() + (this.searchResults.size() == 1 ? " location" : " locations") + "  /  Select to focus",
                this.resultsRect[0] + 8,
                this.rowsTop - 7,
                UiTheme.mutedTextColor,
                0
            );
            if (this.searchResults.isEmpty()) {
                // Which empty message appears depends on whether search.tsv loaded; without it
                // only the label places are searchable.
                String message = searchLoaded ? "No matching locations. Try a place, NPC name or reward chest." : "Location directory unavailable. Place names are still searchable.";
                drawWrappedText(gfx, message, this.resultsRect[0] + 10, this.rowsTop + 20, this.resultsRect[2] - 20, 1, UiTheme.textColor, 4);
            }

            for (int i = this.searchResultOffset; i < Math.min(this.searchResults.size(), this.searchResultOffset + this.visibleRows); ++i) {
                LocationIndex.LocationEntry entry = (LocationIndex.LocationEntry)this.searchResults.get(i);
                int[] rect = this.resultRect(i);
                boolean selected = i == this.searchSelectionIndex;
                gfx.drawBox(rect[0] + 2, rect[1], rect[2] - 4, rect[3] - 2, selected ? UiTheme.selectedRowColor : UiTheme.rowColor);
                gfx.drawString(fitText(gfx, entry.name, rect[2] - 18, 1), rect[0] + 9, rect[1] + 16, selected ? UiTheme.accentColor : UiTheme.textColor, 1);
                gfx.drawString(fitText(gfx, this.describeLocation(entry), rect[2] - 18, 0), rect[0] + 9, rect[1] + 32, UiTheme.mutedTextColor, 0);
            }

            // Previous is enabled only when scrolled down, and Next only when rows remain below
            // the visible ones.
            this.drawButton(gfx, this.prevRect[0], this.prevRect[1], this.prevRect[2], this.prevRect[3], "Previous", this.searchResultOffset > 0);
            this.drawButton(gfx, this.nextRect[0], this.nextRect[1], this.nextRect[2], this.nextRect[3], "Next", this.searchResultOffset + this.visibleRows < this.searchResults.size());
        }
    }

    private void drawButton(Graphics gfx, int x, int y, int width, int height, String label, boolean enabled) {
        this.drawButtonSelected(gfx, x, y, width, height, label, enabled, false);
    }

    private void drawButtonSelected(Graphics gfx, int x, int y, int width, int height, String label, boolean enabled, boolean selected) {
        this.drawButtonFull(gfx, x, y, width, height, label, enabled, selected, 1);
    }

    /**
     * A zero width or height skips drawing entirely, which is how hidden slots and zoom buttons
     * disappear. Hover counts only on enabled buttons, and the label is shortened by fitText to
     * fit.
     */
    private void drawButtonFull(Graphics gfx, int x, int y, int width, int height, String label, boolean enabled, boolean selected, int fontSize) {
        if (width > 0 && height > 0) {
            boolean hover = enabled && this.mouseX >= x && this.mouseX < x + width && this.mouseY >= y && this.mouseY < y + height;
            if (!this.nativeUi && !ClientConfig.C_CUSTOM_UI) {
                gfx.drawBox(x, y, width, height, selected && hover ? 4168515 : (selected ? 3046706 : (hover ? 8421440 : 4210752)));
                gfx.drawBoxEdge(x, y, width, height, 12632256);
                int textColor = enabled ? 16777215 : 8421504;
                gfx.drawCenteredString(x + width / 2, fitText(gfx, label, width, fontSize), textColor, 0, fontSize, y + height / 2 + (fontSize == 0 ? 3 : 4));
            } else {
                UiTheme.drawButton(gfx, x, y, width, height, fitText(gfx, label, width, fontSize), hover, selected, !enabled, fontSize);
            }
        }
    }

    /**
     * Greedy word wrap. A word goes on the current line unless the result would be wider than
     * width, in which case the line is drawn and a new one starts. After maxLines drawn lines the
     * remaining words are dropped; otherwise the last line is shortened with fitText.
     */
    private static void drawWrappedText(Graphics gfx, String text, int x, int y, int width, int fontSize, int color, int maxLines) {
        String[] words = text.split(" +");
        StringBuilder line = new StringBuilder();
        int lineCount = 0;

        for (int i = 0; i < words.length; ++i) {
            String next = line.length() == 0 ? words[i] : line.toString() + " " + words[i];
            // The first word on an empty line is always accepted, so a word wider than the box
            // still gets a line to itself.
            if (line.length() != 0 && gfx.stringWidth(fontSize, next) > width) {
                gfx.drawString(line.toString(), x, y, color, fontSize);
                y += gfx.fontHeight(fontSize) + 2;
                ++lineCount;
                line.setLength(0);
                line.append(words[i]);
                if (lineCount >= maxLines) {
                    return;
                }
            } else {
                line.setLength(0);
                line.append(next);
            }
        }

        if (line.length() != 0 && lineCount < maxLines) {
            gfx.drawString(fitText(gfx, line.toString(), width, fontSize), x, y, color, fontSize);
        }
    }

    /**
     * The surface is always mapped; other floors need a coverage row on the same floor whose
     * inclusive bounds contain the point.
     */
    private static boolean isTerrainMapped(int worldX, int worldY) {
        if (worldY < 944) {
            return true;
        } else {
            // Each coverage row: floor, minX, minY, maxX, maxY
            for (int[] area : (List<int[]>) coverage) {
                if (area[0] == worldY / 944
                    && worldX >= area[1]
                    && worldX <= area[3]
                    && worldY >= area[2]
                    && worldY <= area[4]) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * The edit button reads "Cancel" while editing or while a slot is armed. A slot is highlighted
     * when it is set or armed, and the armed slot gets an extra outline.
     */
    private void drawWaypointSlots(Graphics gfx) {
        boolean active = this.editMode || this.armedSlot >= 0;
        this.drawButtonSelected(gfx, this.editX, this.editY, this.editWidth, this.slotHeight, active ? "Cancel" : "Edit", true, active);

        for (int i = 0; i < 5; ++i) {
            Waypoint target = this.waypoints[i];
            boolean set = target != null && target.isSet();
            boolean pending = i == this.armedSlot;
            this.drawButtonFull(gfx, this.slotXs[i], this.slotYs[i], this.slotWidth, this.slotHeight, this.waypointLabel(i), true, set || pending, 0);
            if (pending) {
                gfx.drawBoxEdge(this.slotXs[i], this.slotYs[i], this.slotWidth, this.slotHeight, this.nativeUi ? UiTheme.accentColor : 16777024);
            }
        }
    }

    /**
     * A set slot shows its shortened label, or its 1-based number if the label is empty; an empty
     * slot shows "Save n".
     */
    private String waypointLabel(int index) {
        Waypoint target = this.waypoints[index];
        if (target != null && target.isSet()) {
            String name = shortenName(target.label);
            if (name.isEmpty()) {
                return Integer.toString(index + 1);
            }
            return name;
        }
        return "Save " + (index + 1);
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled
     * again; newline, return and tab become spaces.
     */
    private static String jsonQuote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ").replace("\t", " ") + "\"";
    }

    private static String rectJson(int[] rect) {
        return "{\"x\":" + rect[0] + ",\"y\":" + rect[1] + ",\"width\":" + rect[2] + ",\"height\":" + rect[3] + "}";
    }

    /**
     * Text that fits within width - 6 is returned as is. Otherwise prefixes with "." appended are
     * tried from the longest down, and if none fits the first character alone is returned. Null
     * becomes "".
     */
    private static String fitText(Graphics gfx, String source, int width, int size) {
        String text = source == null ? "" : source.trim();
        int limit = Math.max(1, width - 6);
        if (gfx.stringWidth(size, text) <= limit) {
            return text;
        } else {
            for (int i = text.length() - 1; i > 0; --i) {
                String candidate = text.substring(0, i) + ".";
                if (gfx.stringWidth(size, candidate) <= limit) {
                    return candidate;
                }
            }

            return text.isEmpty() ? "" : text.substring(0, 1);
        }
    }

    /**
     * Turns the literal two-character "\n" sequence into a space, then maps a few place names,
     * case-insensitively, to short button captions; any other name is returned trimmed.
     */
    private static String shortenName(String source) {
        if (source == null) {
            return "";
        } else {
            String text = source.replace("\\n", " ").trim();
            String key = text.toLowerCase();
            if ("void enclave".equals(key)) {
                return "Enclave";
            } else if ("east ardougne".equals(key) || "west ardougne".equals(key)) {
                return "Ardougne";
            } else if ("barbarian village".equals(key)) {
                return "Barb.";
            } else if ("draynor village".equals(key)) {
                return "Draynor";
            } else if ("wizard's tower".equals(key)) {
                return "Wizard";
            } else {
                return "champions guild".equals(key) || "champions' guild".equals(key) ? "Champions" : text;
            }
        }
    }

    /**
     * Splits on the two-character sequence backslash-n, so "A\nB" gives {"A", "B"}. Text with no
     * backslash is returned unchanged as one line.
     */
    private static String[] splitLines(String text) {
        if (text.indexOf('\\') < 0) {
            return new String[] { text };
        }

        List lines = new ArrayList();
        int index = 0;
        int start = 0;
        while (index + 1 < text.length()) {
            // Labels use a literal "\n" sequence for line breaks.
            if (text.charAt(index) == '\\' && text.charAt(index + 1) == 'n') {
                lines.add(text.substring(start, index));
                start = index + 2;
                // Together with the increment below this skips both characters of the break, so
                // scanning resumes after the n.
                index = index + 1;
            }
            index++;
        }

        lines.add(text.substring(start));
        return (String[]) lines.toArray(new String[0]);
    }

    /**
     * The floor name comes from y / 944, giving "Area / Upper 1  x,y"; an empty area leaves just
     * the floor name. Example: y 1000 with no area gives "Upper 1  x,1000".
     */
    private String describeLocation(LocationIndex.LocationEntry entry) {
        String floor;
        if (entry.y / 944 == 0) {
            floor = "Surface";
        } else if (entry.y / 944 == 3) {
            floor = "Underground";
        } else {
            floor = "Upper " + entry.y / 944;
        }

        String area = entry.area.isEmpty() ? floor : entry.area + " / " + floor;
        return area + "  " + entry.x + "," + entry.y;
    }

    /**
     * Re-runs the search around the player's position, resets scrolling, highlights the first hit
     * and clears the selection so the info strip disappears; the list opens only for a query that
     * is not blank.
     */
    private void refreshResults() {
        ensureLoaded();
        this.searchResults = searchIndex.search(this.searchQuery, this.searchFilter, this.playerX, this.playerY);
        this.searchOpen = !this.searchQuery.trim().isEmpty();
        this.searchResultOffset = 0;
        this.searchSelectionIndex = this.searchResults.isEmpty() ? -1 : 0;
        this.searchSelected = null;
        this.blinkTick = 0;
    }

    /**
     * Searches again only when the text changed, then selects the highlighted row (or the first),
     * which moves the map there. Enter uses it to jump to the current result.
     */
    private void setSearchQuery(String query) {
        if (!this.searchQuery.equals(query)) {
            this.searchQuery = query;
            this.refreshResults();
        }

        if (!this.searchResults.isEmpty()) {
            this.selectResult(Math.max(0, this.searchSelectionIndex));
        }

    }

    /**
     * Moves the view to a result: its floor, crypt mode, zoom 0 for places and 4 (2x) for other
     * kinds, and drops keyboard focus. Panels narrower than 700 close the list because it lies
     * over the map. The centring is repeated on the next update through pendingCenter, since the
     * new info strip shrinks the map area.
     */
    private void selectResult(int index) {
        if (index >= 0 && index < this.searchResults.size()) {
            this.needsInitialCenter = false;
            this.searchSelectionIndex = index;
            this.searchSelected = (LocationIndex.LocationEntry)this.searchResults.get(index);
            this.currentFloor = this.searchSelected.y / 944;
            this.cryptView = isUndercryptArea(this.searchSelected.x, this.searchSelected.y);
            this.zoomLevel = this.searchSelected.kind.equals("place") ? 0 : 4;
            this.zoomFraction = 0.0F;
            this.searchActive = false;
            if (this.panelWidth < 700) {
                this.searchOpen = false;
            }

            this.centerOn(this.searchSelected.x, this.searchSelected.y);
            this.pendingCenter = true;
            this.modeInitialized = true;
            this.clampPan();
        }
    }

    /**
     * Zoom 2 (about 1.41x) centred on the entrance. pendingCenter is cleared so update does not
     * pull the view back to the entry's own position.
     */
    private void enterEntrance() {
        if (this.searchSelected != null && this.searchSelected.hasMapPosition()) {
            this.needsInitialCenter = false;
            this.currentFloor = this.searchSelected.entranceY / 944;
            this.cryptView = isUndercryptArea(this.searchSelected.entranceX, this.searchSelected.entranceY);
            this.zoomLevel = 2;
            this.zoomFraction = 0.0F;
            this.centerOn(this.searchSelected.entranceX, this.searchSelected.entranceY);
            this.pendingCenter = false;
            this.modeInitialized = true;
            this.clampPan();
        }
    }

    /**
     * Puts a world point at the middle of the viewport. A point on another floor cannot be placed,
     * so the view centres on the middle of the map, 1368 being half of the 2736-pixel map height.
     * Example: viewport (0,0,400,300), scale 1, world (100,56) on floor 0 gives map (2146,167), so
     * pan = (200 - 2146, 150 - 167) = (-1946, -17).
     */
    private void centerOn(int worldX, int worldY) {
        float scale = this.scale();
        float mapX = this.mapWidth() / 2.0F;
        float mapY;
        if (worldY / 944 == this.currentFloor) {
            mapX = this.mapOffsetX() + worldXToMap(worldX);
            mapY = worldYToMap(worldY);
        } else {
            mapY = 1368.0F;
        }

        this.panX = this.contentX + this.contentWidth / 2.0F - mapX * scale;
        this.panY = this.contentY + this.contentHeight / 2.0F - mapY * scale;
    }

    /**
     * Keeps the map covering the viewport on each axis, or centres it when the map is smaller.
     * Example: scale 1, width 2448, viewport x 0 and width 400 keeps panX within -2048..0.
     */
    private void clampPan() {
        float scale = this.scale();
        float mapWidth = this.mapWidth() * scale;
        float mapHeight = scale * 2736.0F;
        int width = this.contentWidth;
        if (mapWidth > width) {
            // In crypt view on floor 3 the left map edge may move right up to half the viewport,
            // so positions near that edge can still reach the middle.
            float maxPanX = this.contentX + (this.cryptView && this.currentFloor == 3 ? width / 2.0F : 0.0F);
            this.panX = Math.min(this.panX, maxPanX);
            this.panX = Math.max(this.panX, this.contentX + this.contentWidth - mapWidth);
        } else {
            this.panX = this.contentX + (width - mapWidth) / 2.0F;
        }

        int height = this.contentHeight;
        if (mapHeight > height) {
            this.panY = Math.min(this.panY, this.contentY);
            this.panY = Math.max(this.panY, this.contentY + this.contentHeight - mapHeight);
            return;
        }

        this.panY = this.contentY + (height - mapHeight) / 2.0F;
    }

    /**
     * Forces a new buffer and a fresh copy on the next drawMapImage.
     */
    private void clearCrop() {
        this.pixelBuffer = null;
        this.bufferImage = null;
        this.bufferSource = null;
        this.bufferHeight = 0;
        this.bufferWidth = 0;
        this.lastCropY = -1;
        this.lastCropX = -1;
    }

    /**
     * Returns the cached image or loads one, at most once per floor until setVisible(false) clears
     * the failed marks. Before loading it drops every other floor's image and the crop buffer.
     * Floors 1 to 3 try terrain-N.png and then plane-N.png; the surface uses plane-0.png only.
     * Running out of memory returns null, and out-of-range floors return null.
     */
    private Sprite floorImage(int floor) {
        if (floor >= 0 && floor < 4) {
            Sprite cached = this.floorImages[floor];
            if (cached != null) {
                return cached;
            }

            if (this.floorLoaded[floor]) {
                return null;
            }

            // Marked before loading, so a load that fails or runs out of memory is not repeated
            // every frame.
            this.floorLoaded[floor] = true;
            this.clearCrop();

            // Only one floor image is kept in memory at a time.
            for (int other = 0; other < 4; other++) {
                if (other != floor && this.floorImages[other] != null) {
                    this.floorImages[other] = null;
                    this.floorLoaded[other] = false;
                }
            }

            try {
                Sprite image;
                if (floor == 0) {
                    image = null;
                } else {
                    image = loadSprite("terrain-" + floor + ".png");
                }

                if (image == null) {
                    image = loadSprite("plane-" + floor + ".png");
                }

                this.floorImages[floor] = image;
                return image;
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Copies only the image pixels under the viewport into a reusable buffer and draws that
     * scaled, so scaling never touches the full image. Example: viewport x 0 width 400, panX
     * -1946, scale 2 gives left = 973, right = ceil(2346 / 2) = 1173, and a crop 200 pixels wide.
     */
    private void drawMapImage(Graphics gfx, Sprite image, float scale) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int left = Math.max(0, (int) Math.floor((this.contentX - this.panX) / scale));
        int top = Math.max(0, (int) Math.floor((this.contentY - this.panY) / scale));
        int right = Math.min(imageWidth, (int) Math.ceil((this.contentX + this.contentWidth - this.panX) / scale));
        int bottom = Math.min(imageHeight, (int) Math.ceil((this.contentY + this.contentHeight - this.panY) / scale));
        if (left < right && top < bottom) {
            int cropWidth = right - left;
            int cropHeight = bottom - top;
            int[] buffer = this.pixelBuffer;
            // A change of crop size needs a new Sprite with the new dimensions; clearing
            // bufferSource then forces the copy below.
            if (buffer == null || this.bufferWidth != cropWidth || this.bufferHeight != cropHeight) {
                int size = cropWidth * cropHeight;
                if (buffer == null || buffer.length < size) {
                    // The array grows with slack of a quarter of the size, capped at 1048576 ints,
                    // so small size changes reuse it. Example: 40000 pixels allocate 50000.
                    this.pixelBuffer = new int[size + Math.min(size / 4, 1048576)];
                }

                this.bufferWidth = cropWidth;
                this.bufferHeight = cropHeight;
                this.bufferImage = new Sprite(this.pixelBuffer, cropWidth, cropHeight);
                this.bufferSource = null;
            }

            int[] pixels = image.getPixels();
            // Rows are copied only when the source image or the crop origin changed; pure zooming
            // within the same crop reuses the buffer.
            if (this.bufferSource != image || this.lastCropX != left || this.lastCropY != top) {
                for (int row = 0; row < cropHeight; row++) {
                    // Row by row, because the image stride is imageWidth while the buffer stride
                    // is cropWidth.
                    System.arraycopy(pixels, (top + row) * imageWidth + left, this.pixelBuffer, row * cropWidth, cropWidth);
                }

                this.bufferSource = image;
                this.lastCropX = left;
                this.lastCropY = top;
            }

            gfx.drawSpriteScaled(this.bufferImage, Math.round(this.panX + left * scale), Math.round(this.panY + top * scale), Math.max(1, Math.round(cropWidth * scale)),
                    Math.max(1, Math.round(cropHeight * scale)), 5924);
        }
    }

    /**
     * Recomputes every control rectangle from the screen size and current state, top to bottom:
     * panel, title-row buttons, search row, floor tabs, waypoint row, map area with the info strip
     * cut from its bottom, result list, bottom buttons, and the resize grip. Native UI and mobile
     * are compact: thin margins, larger buttons, and the saved size and position ignored.
     */
    private void layout(int screenWidth, int screenHeight, int buttonSize) {
        boolean compact = this.nativeUi || ClientConfig.isMobile();
        int margin = compact ? 4 : 8;
        int buttonHeight = Math.max(compact ? 32 : 28, buttonSize);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        int width = Math.max(1, screenWidth - margin * 2);
        int height = Math.max(1, screenHeight - margin * 2);
        // The default windowed size is 90% of the screen but at least 480 wide, still bounded by
        // the screen minus margins. Example: screen width 1000, margin 8 gives min(984, max(480,
        // 900)) = 900.
        if (!compact && !this.expanded) {
            width = Math.min(width, this.preferredWidth <= 0 ? Math.max(480, screenWidth * 9 / 10) : this.preferredWidth);
        }

        this.panelWidth = width;
        if (!compact && !this.expanded) {
            height = Math.min(height, this.preferredHeight <= 0 ? Math.max(300, screenHeight * 9 / 10) : this.preferredHeight);
        }

        this.panelHeight = height;
        // A saved position is clamped so the panel stays inside the margins; without one the panel
        // is centred.
        if (!compact && !this.expanded && this.preferredX >= 0) {
            this.panelX = Math.max(margin, Math.min(screenWidth - this.panelWidth - margin, this.preferredX));
        } else {
            this.panelX = (screenWidth - this.panelWidth) / 2;
        }

        if (!compact && !this.expanded && this.preferredY >= 0) {
            this.panelY = Math.max(margin, Math.min(screenHeight - this.panelHeight - margin, this.preferredY));
        } else {
            this.panelY = (screenHeight - this.panelHeight) / 2;
        }

        // Landscape phones put search and floor tabs into the title and bottom rows.
        this.compactLayout = compact && screenWidth > screenHeight && screenHeight < 480 && this.panelWidth >= 700
            && this.panelWidth >= (Math.max(70, buttonHeight) + 4) * 4 + Math.max(90, buttonHeight) * 4 + 8;
        // In the compact layout an open result list and the saved row cannot both be shown.
        if (this.compactLayout && this.searchOpen) {
            this.savedOpen = false;
        }

        // Each row advances by the button height plus a 4-pixel gap; the title row has the same
        // height.
        int rowStep = buttonHeight + 4;
        this.titleHeight = rowStep;
        this.closeWidth = Math.max(48, buttonHeight);
        this.closeHeight = buttonHeight;
        int closeLeft = this.panelX + this.panelWidth - this.closeWidth;
        this.closeX = closeLeft - 4;
        this.closeY = this.panelY + 2;
        // Initial title-row placement: expand left of Close, saved left of expand. The compact
        // branch below replaces both.
        setRect(this.expandRect, closeLeft - 72, this.closeY, 64, buttonHeight);
        setRect(this.savedRect, this.expandRect[0] - 66, this.closeY, 62, buttonHeight);
        setRect(this.titleRect, this.panelX, this.panelY, Math.max(1, this.savedRect[0] - this.panelX - 4), this.titleHeight);
        this.searchX = this.panelX + 4;
        this.searchY = this.panelY + this.titleHeight + 4;
        // Leaves 70 pixels on the right for the 58-pixel Clear button and its gaps.
        this.searchWidth = this.panelWidth - 70;
        this.searchHeight = buttonHeight + 2;
        setRect(this.clearRect, this.searchX + this.searchWidth + 4, this.searchY, 58, this.searchHeight);
        int tabsY = this.searchY + this.searchHeight + 4;
        int rowY;
        // Compact: search moves into the title row, starting 112 pixels in from the panel's left
        // edge and ending at Clear. The title strip shrinks to the left of it, and the floor tabs
        // are placed later in the bottom row.
        if (this.compactLayout) {
            int expandWidth = Math.max(64, buttonHeight);
            int savedWidth = Math.max(62, buttonHeight);
            int clearWidth = Math.max(58, buttonHeight);
            setRect(this.expandRect, this.closeX - expandWidth - 4, this.closeY, expandWidth, buttonHeight);
            setRect(this.savedRect, this.expandRect[0] - savedWidth - 4, this.closeY, savedWidth, buttonHeight);
            this.searchX = this.panelX + 112;
            this.searchY = this.closeY;
            this.searchHeight = buttonHeight;
            setRect(this.clearRect, this.savedRect[0] - clearWidth - 4, this.searchY, clearWidth, buttonHeight);
            this.searchWidth = this.clearRect[0] - this.searchX - 4;
            setRect(this.titleRect, this.panelX, this.panelY, this.searchX - this.panelX - 4, this.titleHeight);
            rowY = this.panelY + this.titleHeight + 4;
        } else {
            this.layoutFloorTabs(this.panelX + 4, tabsY, this.panelWidth - 8, buttonHeight);
            rowY = tabsY + rowStep;
        }

        this.editWidth = Math.max(58, buttonHeight);
        // Zero height while the saved row is closed hides the edit and slot buttons from drawing
        // and hit tests.
        this.slotHeight = this.savedOpen ? buttonHeight : 0;
        // Five equal slots after the edit button and gaps. Example: panel 900, edit 58 gives (900
        // - 32 - 58) / 5 = 162.
        this.slotWidth = Math.max(1, (this.panelWidth - 32 - this.editWidth) / 5);
        this.editX = this.panelX + 4;
        this.editY = rowY;
        for (int i = 0; i < 5; i++) {
            this.slotXs[i] = this.editX + this.editWidth + 4 + (this.slotWidth + 4) * i;
            this.slotYs[i] = rowY;
        }

        if (this.savedOpen) {
            rowY += rowStep;
        }

        this.bottomBarY = this.panelY + this.panelHeight - buttonHeight - 4;
        this.contentX = this.panelX + 4;
        this.contentY = rowY;
        this.contentWidth = this.panelWidth - 8;
        // Space between the current row and the bottom button row, at least 1 pixel.
        int available = Math.max(1, this.bottomBarY - rowY - 4);
        this.contentHeight = available;
        if (this.searchSelected == null) {
            this.infoHeight = 0;
        } else {
            // The info strip takes a third of the map height, at least 48 (compact: 64 or button
            // height + 8) and never more than 76. Example: map height 300 gives max(48, 100) =
            // 100, which is capped to 76.
            this.infoHeight = Math.min(76, Math.max(this.compactLayout ? Math.max(64, buttonHeight + 8) : 48, this.contentHeight / 3));
        }

        this.infoY = this.contentY + this.contentHeight - this.infoHeight;
        this.contentHeight -= this.infoHeight;
        this.rowHeight = Math.max(44, buttonSize);
        int listWidth;
        // Panels 700 wide or more show the list as a sidebar up to 304 wide; narrower panels lay
        // it over the full map width.
        if (this.panelWidth >= 700) {
            listWidth = Math.min(304, this.panelWidth / 3);
        } else {
            listWidth = this.contentWidth;
        }

        int resultsWidth = this.compactLayout ? Math.max(listWidth, buttonHeight * 4) : listWidth;
        // Compact with too little height for two button rows, 28 pixels of spacing and one result
        // row: the list then reaches over the bottom row by one row step, and the zoom buttons get
        // zero height.
        boolean coversBottomBar = this.compactLayout && this.searchOpen && available < buttonHeight * 2 + 28 + this.rowHeight;
        // Outside the compact layout, a sidebar uses the full map height, while an overlay is
        // capped at four rows plus the filter and pager rows.
        if (!this.compactLayout) {
            if (this.panelWidth >= 700) {
                available = this.contentHeight;
            } else {
                available = Math.min(this.contentHeight, this.rowHeight * 4 + buttonHeight * 2 + 28);
            }
        }

        if (coversBottomBar) {
            available += rowStep;
        }

        setRect(this.resultsRect, this.panelX + 4, this.contentY, resultsWidth, this.searchOpen ? available : 0);
        // As a sidebar, the list pushes the map to its right instead of covering it.
        if (this.searchOpen && this.panelWidth >= 700) {
            int shift = resultsWidth + 4;
            this.contentX += shift;
            this.contentWidth -= shift;
        }

        this.infoX = this.compactLayout ? this.contentX : this.panelX + 4;
        this.infoWidth = this.compactLayout ? this.contentWidth : this.panelWidth - 8;
        for (int i = 0; i < 4; i++) {
            // Four equal filter columns by integer division; a 304-pixel list gives 76 each.
            setRect(this.filterRects[i], this.resultsRect[0] + i * resultsWidth / 4, this.resultsRect[1], resultsWidth / 4, buttonHeight);
        }

        // 24 pixels under the filter row leave room for the count line drawn at rowsTop - 7.
        this.rowsTop = this.resultsRect[1] + buttonHeight + 24;
        // Room left after the filter row, the pager row and 28 pixels of spacing, in whole rows.
        // Example: 400 available, 28-pixel buttons, 44-pixel rows gives (400 - 56 - 28) / 44 = 7.
        this.visibleRows = Math.max(0, (available - buttonHeight * 2 - 28) / this.rowHeight);
        // Visible rows can shrink when the layout changes, so the scroll offset is clamped again.
        this.searchResultOffset = Math.max(0, Math.min(Math.max(0, this.searchResults.size() - this.visibleRows), this.searchResultOffset));
        int half = resultsWidth / 2;
        setRect(this.prevRect, this.resultsRect[0], this.resultsRect[1] + available - buttonHeight, half, buttonHeight);
        setRect(this.nextRect, this.resultsRect[0] + half, this.prevRect[1], resultsWidth - half, buttonHeight);
        // Both buttons are limited to the strip height, so a short strip gives short buttons.
        setRect(this.resultsToggleRect, this.infoX + 4, this.infoY + 4, 98, Math.min(buttonHeight, this.infoHeight));
        setRect(this.entranceRect, this.infoX + this.infoWidth - 84, this.infoY + 4, 80, Math.min(buttonHeight, this.infoHeight));
        this.zoomButtonWidth = Math.max(70, buttonHeight);
        this.zoomButtonHeight = coversBottomBar ? 0 : buttonHeight;
        this.layoutZoomButtons(this.panelX + 4, this.bottomBarY, this.zoomButtonWidth, buttonHeight, 4);
        // Compact layout puts the floor tabs after the route button, and also clear of the list
        // when the list covers the bottom row.
        if (this.compactLayout) {
            int tabsX = this.routeButtonX + this.zoomButtonWidth + 4;
            if (coversBottomBar) {
                tabsX = Math.max(tabsX, this.resultsRect[0] + resultsWidth + 4);
            }

            this.layoutFloorTabs(tabsX, this.bottomBarY, this.panelX + this.panelWidth - 4 - tabsX, buttonHeight);
        }

        setRect(this.resizeRect, this.panelX + this.panelWidth - 22, this.panelY + this.panelHeight - 22, 22, 22);
    }

    /**
     * Splits the width into four tabs, giving leftover pixels to the first tabs. Example: 402
     * gives widths 101, 101, 100, 100.
     */
    private void layoutFloorTabs(int x, int y, int width, int height) {
        int baseWidth = width / 4;
        int extra = width % 4;
        this.floorTabY = y;
        this.floorTabHeight = height;
        for (int i = 0; i < 4; i++) {
            int tabWidth = (i < extra ? 1 : 0) + baseWidth;
            this.floorTabXs[i] = x;
            this.floorTabWidths[i] = tabWidth;
            x += tabWidth;
        }
    }

    /**
     * Zoom in, zoom out, locate and route share one row, each one width plus gap further right.
     */
    private void layoutZoomButtons(int x, int y, int width, int height, int gap) {
        this.zoomInX = x;
        this.zoomInY = y;
        this.zoomOutX = x + width + gap;
        this.zoomOutY = y;
        int step = width + gap;
        this.locateX = step * 2 + x;
        this.locateY = y;
        this.routeButtonX = x + step * 3;
        this.routeButtonY = y;
    }

    /**
     * Nothing moves until the pointer passes 9 pixels on either axis. After that the pan follows
     * the pointer from the press snapshot, so repeated moves do not add up error.
     */
    private InputResult dragPan(int x, int y) {
        int dx = x - this.pressX;
        int dy = y - this.pressY;
        if (Math.abs(dx) > 9 || Math.abs(dy) > 9) {
            this.dragMoved = true;
        }

        if (this.dragMoved) {
            this.panX = this.pressPanX + dx;
            this.panY = this.pressPanY + dy;
            this.clampPan();
        }

        return InputResult.UI_BUTTON;
    }

    /**
     * Turns a target level, clamped to -8..8, into a factor relative to the current scale.
     * Example: level 1 to 2 gives 2^0.5 / 2^0.25, about 1.19.
     */
    private void zoomTo(int level, int x, int y) {
        this.zoomAround(this.zoomScale(Math.max(-8, Math.min(8, level))) / this.scale(), x, y);
    }

    /**
     * Loads shared data once per process: labels sorted by priority, the search index, label place
     * names, coverage rows, icon points, and icons. Any file that fails to open or read is skipped
     * and the rest still load.
     */
    private static synchronized void ensureLoaded() {
        if (assetsLoaded) {
            return;
        }

        assetsLoaded = true;
        Collections.sort(labels = loadLabels("labels.tsv"), new Comparator<MapLabel>() {
            @Override
            public int compare(MapLabel first, MapLabel second) {
                return second.priority - first.priority;
            }
        });
        try (BufferedReader reader = openReader("search.tsv")) {
            searchIndex.load(reader);
            searchLoaded = true;
        } catch (IOException ignored) {}

        for (MapLabel label : (List<MapLabel>) labels) {
            // Labels whose text contains "chest" in any case are not added as places. The others
            // are converted from surface map pixels to world tiles for the index.
            if (!label.text.toLowerCase(Locale.ROOT).contains("chest")) {
                searchIndex.addPlace(label.text, mapToWorldX(label.x), mapToWorldY(label.y));
            }
        }

        try (BufferedReader reader = openReader("terrain-coverage.tsv")) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with '#' are skipped; a row needs exactly five
                // tab-separated numbers, and a row that fails to parse is dropped.
                if (!line.isEmpty() && line.charAt(0) != '#') {
                    String[] parts = line.split("\t");
                    if (parts.length != 5) {
                        continue;
                    }

                    try {
                        coverage.add(new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                                Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]) });
                    } catch (NumberFormatException ignored) {}
                }
            }
        } catch (IOException ignored) {}

        points = loadPoints("points.tsv");
        stoneBackground = loadSprite("stone-background.png");
        dotIcon = createIconBackground();
        icons.put("chest", createChestIcon());
        // Each distinct icon name is loaded once. Names already present, including the built-in
        // "chest", are not read from a file.
        for (MapPoint point : (List<MapPoint>) points) {
            if (icons.containsKey(point.icon)) {
                continue;
            }

            Sprite icon = loadSprite("icons/" + point.icon + ".png");
            if (icon != null) {
                icons.put(point.icon, icon);
            }
        }

        // Any other .png in the local icons folder is registered under its file name without
        // ".png"; when the folder is absent nothing is added.
        File directory = cacheFile("icons");
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.endsWith(".png") && !icons.containsKey(name.substring(0, name.length() - 4))) {
                        Sprite icon = loadSprite("icons/" + name);
                        if (icon != null) {
                            icons.put(name.substring(0, name.length() - 4), icon);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each row holds seven tab fields: text, x, y, priority (default 10), align ('l' for left,
     * otherwise centred), bold ("1"), colour. The split limit of -1 keeps empty trailing fields,
     * so a row with blank last columns still counts as seven fields.
     */
    private static List loadLabels(String name) {
        ArrayList result = new ArrayList();
        BufferedReader reader = null;
        try {
            reader = openReader(name);
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && line.charAt(0) != '#') {
                    String[] parts = line.split("\t", -1);
                    if (parts.length < 7) {
                        continue;
                    }

                    String text = parts[0];
                    int x = parseInt(parts[1], 0);
                    int y = parseInt(parts[2], 0);
                    int priority = parseInt(parts[3], 10);
                    char align = parts[4].length() > 0 && parts[4].charAt(0) == 'l' ? 'l' : 'c';
                    boolean bold = "1".equals(parts[5]);
                    int color = parseColor(parts[6], 16777215);
                    result.add(new MapLabel(text, x, y, priority, align, bold, color));
                }
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(reader);
        }

        return result;
    }

    /**
     * Each row holds icon name, x, y in map pixels; rows with fewer than three fields are skipped,
     * and bad numbers become 0.
     */
    private static List loadPoints(String name) {
        List result = new ArrayList();
        BufferedReader reader = null;
        try {
            reader = openReader(name);
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && line.charAt(0) != '#') {
                    String[] parts = line.split("\t", -1);
                    if (parts.length < 3) {
                        continue;
                    }

                    result.add(new MapPoint(parts[0], parseInt(parts[1], 0), parseInt(parts[2], 0)));
                }
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(reader);
        }

        return result;
    }

    /**
     * Files live under the worldmap folder of the client cache directory.
     */
    private static File cacheFile(String name) {
        return new File(new File(ClientConfig.F_CACHE_DIR, "worldmap"), name);
    }

    /**
     * A client port, when set, serves the resource from its cache; otherwise the file is opened
     * from disk.
     */
    private static InputStream openResource(String name) throws FileNotFoundException {
        if (GameClient.clientPort != null) {
            return GameClient.clientPort.openCacheResource("worldmap/" + name);
        }

        return new FileInputStream(cacheFile(name));
    }

    /**
     * The port path decodes as UTF-8, while FileReader uses the platform default charset.
     */
    private static BufferedReader openReader(String name) throws FileNotFoundException, UnsupportedEncodingException {
        if (GameClient.clientPort != null) {
            return new BufferedReader(new InputStreamReader(openResource(name), "UTF-8"));
        }

        return new BufferedReader(new FileReader(cacheFile(name)));
    }

    /**
     * Tries the cache file first, then the port's bytes; any Throwable gives null, so a missing
     * sprite never throws from here.
     */
    private static Sprite loadSprite(String name) {
        Sprite sprite = SpriteCache.load(cacheFile(name));
        if (sprite != null) {
            return sprite;
        }

        if (GameClient.clientPort == null) {
            return null;
        }

        try {
            return GameClient.clientPort.getSpriteFromByteArray(new ByteArrayInputStream(readBytes(name)));
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads the whole resource in 8 KB chunks into a buffer that starts at 1 MiB, and closes both
     * streams.
     */
    private static byte[] readBytes(String name) throws IOException {
        try (InputStream stream = openResource(name); ByteArrayOutputStream out = new ByteArrayOutputStream(1048576)) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }

            return out.toByteArray();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ignored) {}
    }

    /**
     * Builds an 11x9 chest icon in code, with pixel index y * 11 + x: a bordered block over rows 2
     * to 7, extra dark rows, a vertical stripe in column 5 and a few single pixels.
     */
    private static Sprite createChestIcon() {
        int[] pixels = new int[99];
        for (int y = 2; y <= 7; y++) {
            for (int x = 1; x <= 9; x++) {
                pixels[y * 11 + x] = x != 1 && x != 9 && y != 2 && y != 7 ? -6596062 : -14019064;
            }
        }

        for (int x = 2; x <= 8; x++) {
            pixels[x + 11] = -14019064;
        }

        pixels[24] = -2647483;
        pixels[30] = -2647483;
        for (int x = 2; x <= 8; x++) {
            pixels[x + 44] = -14019064;
        }

        for (int y = 2; y <= 7; y++) {
            pixels[y * 11 + 5] = -998308;
        }

        pixels[60] = -14019064;
        return new Sprite(pixels, 11, 9);
    }

    /**
     * A 15x15 disc centred at (7,7). Squared distance above 49 stays 0, 37 to 49 gets the ring
     * value, and 36 or less the fill. Example: (0,7) has distance 49 and lands on the ring.
     */
    private static Sprite createIconBackground() {
        int[] pixels = new int[225];
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 15; x++) {
                int dx = x - 7;
                int dy = y - 7;
                int distance = dx * dx + dy * dy;
                if (distance > 49) {
                    pixels[y * 15 + x] = 0;
                } else if (distance > 36) {
                    pixels[y * 15 + x] = -16777215;
                } else {
                    pixels[y * 15 + x] = -4144960;
                }
            }
        }

        return new Sprite(pixels, 15, 15);
    }

    /**
     * Understands only "rgb(r,g,b)". Each part is masked to 8 bits, so 300 becomes 44, and a
     * non-numeric part becomes 255. Example: "rgb(255,0,255)" gives 16711935, the value draw shows
     * in the accent colour. Anything else returns the fallback.
     */
    private static int parseColor(String text, int fallback) {
        if (text != null && !text.isEmpty()) {
            String value = text.trim();
            if (value.startsWith("rgb(")) {
                int close = value.indexOf(')');
                if (close >= 0) {
                    String[] parts = value.substring(4, close).split(",");
                    if (parts.length == 3) {
                        int red = parseInt(parts[0], 255) & 0xff;
                        int green = parseInt(parts[1], 255) & 0xff;
                        return parseInt(parts[2], 255) & 0xff | (red << 16 | green << 8);
                    }
                }
            }
        }

        return fallback;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Priority bands map to fonts, with bold one step larger: up to 8 gives 0 or 1, up to 10 gives
     * 1 or 2, up to 12 gives 2 or 3, and above that 5. draw caps the font at 3.
     */
    private static int labelFont(int priority, boolean bold) {
        if (priority <= 8) {
            return bold ? 1 : 0;
        }

        if (priority <= 10) {
            return bold ? 2 : 1;
        }

        if (priority <= 12) {
            return bold ? 3 : 2;
        }

        return 5;
    }

    /**
     * A missing key makes Integer.parseInt(null) throw, which returns the fallback. Example: a
     * stored width of 5000 is clamped to 4096.
     */
    private static int readIntProperty(Properties settings, String key, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(settings.getProperty(key))));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Reopens the list for an existing query; in the compact layout it first closes the saved row,
     * which cannot share space with the list.
     */
    public void focusSearch() {
        if (this.compactLayout) {
            this.savedOpen = false;
        }

        this.searchActive = true;
        this.blinkTick = 0;
        if (!this.searchQuery.isEmpty()) {
            this.searchOpen = true;
        }
    }

    /**
     * Zooms so the map point under the anchor ends up at the target, which lets a two-finger
     * gesture zoom and pan at once. Factors that are not positive and finite are ignored. Scale is
     * clamped to 0.25..4, which is levels -8..8. Example: a new scale of 1.5 gives 4 * log2(1.5),
     * about 2.34, so level 2 with a fraction of 0.34.
     */
    public synchronized void zoomBy(float factor, int anchorX, int anchorY, int targetX, int targetY) {
        if (!(factor <= 0.0F) && !Float.isNaN(factor) && !Float.isInfinite(factor)) {
            float scale = this.scale();
            float newScale = Math.max(0.25F, Math.min(4.0F, factor * scale));
            float mapX = (anchorX - this.panX) / scale;
            float mapY = (anchorY - this.panY) / scale;
            float level = (float) (Math.log(newScale) / Math.log(2.0) * 4.0);
            this.zoomLevel = Math.round(level);
            this.zoomFraction = level - this.zoomLevel;
            this.panX = targetX - mapX * newScale;
            this.panY = targetY - mapY * newScale;
            this.modeInitialized = true;
            this.clampPan();
            // A drag in progress is rebased on the new pan and pointer, so the next dragPan
            // continues smoothly instead of jumping back.
            if (this.panPressed) {
                this.dragMoved = true;
                this.pressPanX = this.panX;
                this.pressPanY = this.panY;
                this.pressX = this.mouseX;
                this.pressY = this.mouseY;
            }
        }
    }

    public void zoomAround(float factor, int x, int y) {
        this.zoomBy(factor, x, y, x, y);
    }

    /**
     * Both buttons zoom one whole level around the viewport centre.
     */
    public void zoomIn() {
        this.zoomTo(this.zoomLevel + 1, this.contentX + this.contentWidth / 2, this.contentY + this.contentHeight / 2);
    }

    public void zoomOut() {
        this.zoomTo(this.zoomLevel - 1, this.contentX + this.contentWidth / 2, this.contentY + this.contentHeight / 2);
    }

    /**
     * Shifts by screen pixels and clamps; it also stops the next update from resetting the view to
     * the player.
     */
    public void pan(int dx, int dy) {
        this.panX += (float) dx;
        this.panY += (float) dy;
        this.modeInitialized = true;
        this.clampPan();
    }

    public void scroll(int amount, int x, int y) {
        this.scrollBy(amount, x, y);
    }

    /**
     * Over the open list, a positive amount scrolls towards earlier rows by at least one row,
     * within the scroll limits. Over the map it zooms by 2^(amount / 4) with amount clamped to ±8,
     * so one notch of +1 zooms in about 1.19x.
     */
    public void scrollBy(double amount, int x, int y) {
        if (amount != 0.0 && !Double.isNaN(amount) && !Double.isInfinite(amount)) {
            if (this.searchOpen && containsRect2(x, y, this.resultsRect)) {
                this.searchResultOffset = Math.max(0,
                        Math.min(Math.max(0, this.searchResults.size() - this.visibleRows),
                        this.searchResultOffset - (amount > 0.0 ? 1 : -1) * Math.max(1, (int) Math.abs(amount))));
                return;
            }

            if (this.isOverMap(x, y)) {
                this.zoomAround((float) Math.pow(2.0, Math.max(-8.0, Math.min(8.0, amount)) / 4.0), x, y);
            }
        }
    }

    /**
     * Accepts x from 0 to 944 (or inside the undercrypt) and y from 0 to 3775. It opens the map,
     * drops pointer state, selects a task entry from the index, closes search and the saved row,
     * and leaves the centring at zoom 4 to the next update.
     */
    public synchronized void showSlayerTask(int taskX, int taskY, int taskId, String taskName, boolean taskFlag) {
        if (taskX >= 0 && (taskX <= 944 || isUndercryptArea(taskX, taskY)) && taskY >= 0 && taskY < 3776) {
            this.setVisible(true);
            this.resetPointer();
            this.pendingPointerEvents.clear();
            this.inputReset = true;
            this.slayerX = taskX;
            this.slayerY = taskY;
            ensureLoaded();
            this.searchSelected = this.slayerEntry = searchIndex.createSlayerEntry(taskId, taskName, taskX, taskY, taskFlag);
            this.searchActive = false;
            this.searchOpen = false;
            this.savedOpen = false;
            this.centerOnSlayer = true;
            this.pendingCenter = false;
            // Cleared so the player recentre requested by setVisible does not run ahead of the
            // task centring in update.
            this.needsInitialCenter = false;
        }
    }

    public boolean hasSlayerTask() {
        return this.slayerEntry != null;
    }

    /**
     * The selection is cleared only if it is still the task entry; a search result picked since
     * then stays selected.
     */
    public synchronized void clearSlayerTask() {
        if (this.searchSelected == this.slayerEntry) {
            this.searchSelected = null;
        }

        this.slayerEntry = null;
        this.slayerY = -1;
        this.slayerX = -1;
        this.centerOnSlayer = false;
    }

    /**
     * JSON snapshot of the view: memory estimate, control rectangles, layout checks, world
     * coordinates of the viewport centre, the selection and the visible rows.
     */
    public synchronized String stateJson() {
        int[] buffer = this.pixelBuffer;
        long pixelBytes;
        if (buffer == null) {
            pixelBytes = 0L;
        } else {
            // Four bytes per int pixel, for the crop buffer and every retained floor image.
            pixelBytes = buffer.length * 4L;
        }

        int retainedFloors = 0;
        for (Sprite image : this.floorImages) {
            if (image != null) {
                retainedFloors++;
                pixelBytes += image.getPixels().length * 4L;
            }
        }

        StringBuilder builder = new StringBuilder(4096);
        builder.append("{\"scale\":");
        builder.append(this.scale());
        builder.append(",\"panX\":");
        builder.append(this.panX);
        builder.append(",\"panY\":");
        builder.append(this.panY);
        builder.append(",\"expanded\":");
        builder.append(this.expanded);
        builder.append(",\"visible\":");
        builder.append(this.visible);
        builder.append(",\"imageAvailable\":");
        builder.append(this.floorImages[this.currentFloor] != null);
        builder.append(",\"retainedFloorImages\":");
        builder.append(retainedFloors);
        builder.append(",\"imagePixelBytes\":");
        builder.append(pixelBytes);
        builder.append(",\"content\":");
        builder.append(rectJson(new int[] { this.contentX, this.contentY, this.contentWidth, this.contentHeight }));
        builder.append(",\"results\":");
        builder.append(rectJson(this.resultsRect));
        builder.append(",\"savedOpen\":");
        builder.append(this.savedOpen);
        builder.append(",\"searchFocused\":");
        builder.append(this.searchActive);
        builder.append(",\"searchQuery\":");
        builder.append(jsonQuote(this.searchQuery));
        builder.append(",\"expand\":");
        builder.append(rectJson(this.expandRect));
        builder.append(",\"saved\":");
        builder.append(rectJson(this.savedRect));
        builder.append(",\"resize\":");
        builder.append(rectJson(this.resizeRect));
        builder.append(",\"title\":");
        builder.append(rectJson(this.titleRect));
        builder.append(",\"searchClear\":");
        builder.append(rectJson(this.clearRect));
        builder.append(",\"searchRect\":");
        builder.append(rectJson(new int[] { this.searchX, this.searchY, this.searchWidth, this.searchHeight }));
        builder.append(",\"resultsToggle\":");
        builder.append(rectJson(this.resultsToggleRect));
        builder.append(",\"resultPrev\":");
        builder.append(rectJson(this.prevRect));
        builder.append(",\"resultNext\":");
        builder.append(rectJson(this.nextRect));
        builder.append(",\"entrance\":");
        builder.append(rectJson(this.searchSelected != null && this.searchSelected.hasMapPosition() ? this.entranceRect : new int[4]));
        builder.append(",\"controlsInside\":");
        builder.append(this.controlsInside());
        builder.append(",\"controlsOverlap\":");
        builder.append(this.hasOverlap());
        builder.append(",\"centerX\":");
        // Viewport centre converted back to a world tile: screen to map pixel, minus the floor
        // offset, then the inverse mapping; y also adds the floor base.
        builder.append(mapToWorldX((this.contentX + this.contentWidth / 2.0F - this.panX) / this.scale() - this.mapOffsetX()));
        builder.append(",\"centerY\":");
        builder.append(mapToWorldY((this.contentY + this.contentHeight / 2.0F - this.panY) / this.scale()) + this.currentFloor * 944);
        builder.append(",\"resultCount\":");
        builder.append(this.searchResults.size());
        builder.append(",\"resultScroll\":");
        builder.append(this.searchResultOffset);
        builder.append(",\"resultsOpen\":");
        builder.append(this.searchOpen);
        builder.append(",\"selectedName\":");
        builder.append(jsonQuote(this.searchSelected == null ? "" : this.searchSelected.name));
        builder.append(",\"selectedWorldX\":");
        builder.append(this.searchSelected == null ? -1 : this.searchSelected.x);
        builder.append(",\"selectedWorldY\":");
        builder.append(this.searchSelected == null ? -1 : this.searchSelected.y);
        builder.append(",\"selectedEntranceX\":");
        builder.append(this.searchSelected == null ? -1 : this.searchSelected.entranceX);
        builder.append(",\"selectedEntranceY\":");
        builder.append(this.searchSelected != null ? this.searchSelected.entranceY : -1);
        builder.append(",\"terrainMapped\":");
        builder.append(this.searchSelected != null && isTerrainMapped(this.searchSelected.x, this.searchSelected.y));
        builder.append(",\"filters\":[");
        for (int i = 0; i < this.filterRects.length; i++) {
            if (i > 0) {
                builder.append(',');
            }

            builder.append(rectJson(this.filterRects[i]));
        }

        builder.append("],\"resultRows\":[");
        // Rows are listed only while the list is open, and only those scrolled into view.
        if (this.searchOpen) {
            boolean needsSeparator = false;
            for (int index = this.searchResultOffset; index < Math.min(this.searchResults.size(), this.searchResultOffset + this.visibleRows); index++) {
                LocationIndex.LocationEntry entry = (LocationIndex.LocationEntry) this.searchResults.get(index);
                if (needsSeparator) {
                    builder.append(',');
                }

                builder.append("{\"name\":");
                builder.append(jsonQuote(entry.name));
                builder.append(",\"area\":");
                builder.append(jsonQuote(entry.area));
                builder.append(",\"access\":");
                builder.append(jsonQuote(entry.access));
                builder.append(",\"kind\":");
                builder.append(jsonQuote(entry.kind));
                builder.append(",\"x\":");
                builder.append(entry.x);
                builder.append(",\"y\":");
                builder.append(entry.y);
                builder.append(",\"entranceX\":");
                builder.append(entry.entranceX);
                builder.append(",\"entranceY\":");
                builder.append(entry.entranceY);
                builder.append(",\"index\":");
                builder.append(index);
                builder.append(",\"rect\":");
                builder.append(rectJson(this.resultRect(index)));
                builder.append('}');
                needsSeparator = true;
            }
        }

        return builder.append("]}").toString();
    }

    /**
     * Pointer state machine. An active result-row press wins, then a window drag, then events
     * inside the panel: on a press, controls are hit-tested in a fixed order, so the list beats
     * the map it covers; a move with a press pans; a release turns an unmoved press into a tap.
     * Events outside the panel only continue or end a pan.
     */
    public synchronized InputResult handlePointer(int mouseX, int mouseY, boolean mouseDown, int button, int[] tile) {
        boolean wasDown = this.mouseDown;
        this.mouseDown = mouseDown;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // While a row is pressed, moving scrolls the list by whole rows from the press offset.
        // Example: pressY 300, pointer at 212, rows of 44 gives 88 / 44 = 2 rows further.
        // Releasing unmoved on the same row selects it.
        if (this.pressedResultRow >= 0) {
            if (Math.abs(mouseY - this.pressY) > 9 || Math.abs(mouseX - this.pressX) > 9) {
                this.dragMoved = true;
            }

            if (mouseDown && this.dragMoved) {
                this.searchResultOffset = Math.max(0, Math.min(Math.max(0, this.searchResults.size() - this.visibleRows), this.pressScroll + (this.pressY - mouseY) / this.rowHeight));
            }

            if (!mouseDown) {
                int row = this.pressedResultRow;
                this.pressedResultRow = -1;
                if (!this.dragMoved && containsRect2(mouseX, mouseY, this.resultRect(row))) {
                    this.selectResult(row);
                }

                this.dragMoved = false;
            }

            return InputResult.UI_BUTTON;
        }

        // A move drag keeps the panel 8 pixels inside the screen. A resize keeps at least 480x300
        // and also pins the position, so layout keeps the current corner. Releasing ends the drag
        // and marks the settings changed.
        if (this.dragMode != 0) {
            if (mouseDown) {
                int dx = mouseX - this.dragOriginX;
                int dy = mouseY - this.dragOriginY;
                if (this.dragMode == 1) {
                    this.preferredX = Math.max(8, Math.min(this.screenWidth - this.panelWidth - 8, this.dragStartX + dx));
                    this.preferredY = Math.max(8, Math.min(this.screenHeight - this.panelHeight - 8, this.dragStartY + dy));
                } else {
                    this.preferredWidth = Math.max(480, Math.min(this.screenWidth - this.panelX - 8, this.dragStartWidth + dx));
                    this.preferredHeight = Math.max(300, Math.min(this.screenHeight - this.panelY - 8, this.dragStartHeight + dy));
                    this.preferredX = this.panelX;
                    this.preferredY = this.panelY;
                }
            } else {
                this.dragMode = 0;
                this.settingsChanged = true;
            }

            return InputResult.UI_BUTTON;
        }

        if (mouseX >= this.panelX && mouseX < this.panelX + this.panelWidth && mouseY >= this.panelY && mouseY < this.panelY + this.panelHeight) {
            // Press edge: only the first down event after an up runs the hit tests below.
            if (mouseDown && !wasDown) {
                this.pressedSlot = -2;
                // Clear wipes the query and filter, re-runs the search and puts focus in the
                // field.
                if (containsRect2(mouseX, mouseY, this.clearRect)) {
                    this.searchQuery = "";
                    this.searchFilter = "";
                    this.refreshResults();
                    this.focusSearch();
                    return InputResult.SEARCH_FOCUS;
                }

                if (this.searchSelected != null && containsRect2(mouseX, mouseY, this.resultsToggleRect)) {
                    boolean wasOpen = this.searchOpen;
                    this.searchOpen = !wasOpen;
                    this.searchActive = false;
                    if (this.compactLayout && !wasOpen) {
                        this.savedOpen = false;
                    }

                    return InputResult.UI_BUTTON;
                }

                if (this.searchSelected != null && this.searchSelected.hasMapPosition() && containsRect2(mouseX, mouseY, this.entranceRect)) {
                    this.enterEntrance();
                    return InputResult.UI_BUTTON;
                }

                // Every press inside the open list is consumed here: a filter re-searches, the
                // pager moves by a page, and a row press is only recorded, since selection waits
                // for the release.
                if (this.searchOpen && containsRect2(mouseX, mouseY, this.resultsRect)) {
                    for (int i = 0; i < this.filterRects.length; i++) {
                        if (containsRect2(mouseX, mouseY, this.filterRects[i])) {
                            this.searchFilter = FILTER_KEYS[i];
                            this.refreshResults();
                            return InputResult.UI_BUTTON;
                        }
                    }

                    if (containsRect2(mouseX, mouseY, this.prevRect)) {
                        this.searchResultOffset = Math.max(0, this.searchResultOffset - Math.max(1, this.visibleRows));
                    } else if (containsRect2(mouseX, mouseY, this.nextRect)) {
                        this.searchResultOffset = Math.min(Math.max(0, this.searchResults.size() - this.visibleRows), this.searchResultOffset + Math.max(1, this.visibleRows));
                    } else if (mouseY >= this.rowsTop && mouseY < this.visibleRows * this.rowHeight + this.rowsTop) {
                        int row = this.searchResultOffset + (mouseY - this.rowsTop) / this.rowHeight;
                        if (row < this.searchResults.size()) {
                            this.pressedResultRow = row;
                            this.dragMoved = false;
                            this.pressX = mouseX;
                            this.pressY = mouseY;
                            this.pressScroll = this.searchResultOffset;
                        }
                    }

                    return InputResult.UI_BUTTON;
                }

                // Pressing anywhere but the search field drops keyboard focus before the other
                // controls are tested.
                boolean overSearch = mouseX >= this.searchX && mouseX < this.searchX + this.searchWidth
                    && mouseY >= this.searchY && mouseY < this.searchY + this.searchHeight;
                if (!overSearch) {
                    this.searchActive = false;
                }

                if (containsRect2(mouseX, mouseY, this.savedRect)) {
                    boolean wasOpen = this.savedOpen;
                    this.savedOpen = !wasOpen;
                    if (this.compactLayout && !wasOpen) {
                        this.searchOpen = false;
                    }

                    return InputResult.UI_BUTTON;
                }

                if (containsRect2(mouseX, mouseY, this.expandRect)) {
                    this.expanded ^= true;
                    this.settingsChanged = true;
                    return InputResult.UI_BUTTON;
                }

                // Moving and resizing work only on desktop when not expanded; the grip is tested
                // first, so it wins over the title strip.
                if (!this.nativeUi && !ClientConfig.isMobile() && !this.expanded
                    && (containsRect2(mouseX, mouseY, this.resizeRect) || containsRect2(mouseX, mouseY, this.titleRect))) {
                    this.dragMode = containsRect2(mouseX, mouseY, this.resizeRect) ? 2 : 1;
                    this.dragStartX = this.panelX;
                    this.dragStartY = this.panelY;
                    this.dragStartWidth = this.panelWidth;
                    this.dragStartHeight = this.panelHeight;
                    this.dragOriginX = mouseX;
                    this.dragOriginY = mouseY;
                    return InputResult.UI_BUTTON;
                }

                if (containsRect(mouseX, mouseY, this.closeX, this.closeY, this.closeWidth, this.closeHeight)) {
                    this.setVisible(false);
                    return InputResult.CLOSE;
                }

                // Switching floors keeps the same world x,y at the centre on the new floor.
                // Example: centre (100,56) switching to floor 1 centres on (100,1000). When the
                // task is selected, the tab of its entrance floor jumps to the entrance, and the
                // tab of its own floor jumps to the task.
                for (int floor = 0; floor < 4; floor++) {
                    if (containsRect(mouseX, mouseY, this.floorTabXs[floor], this.floorTabY, this.floorTabWidths[floor], this.floorTabHeight)) {
                        if (floor != this.currentFloor) {
                            int worldX = mapToWorldX((this.mapCenterX() - this.panX) / this.scale() - this.mapOffsetX());
                            int worldY = mapToWorldY((this.mapCenterY() - this.panY) / this.scale());
                            if (this.searchSelected == this.slayerEntry && this.slayerEntry != null && this.slayerEntry.hasMapPosition()
                                && floor == this.slayerEntry.entranceY / 944) {
                                this.enterEntrance();
                            } else {
                                int targetY = worldY + floor * 944;
                                if (this.searchSelected == this.slayerEntry && this.slayerEntry != null && floor == this.slayerY / 944) {
                                    worldX = this.slayerX;
                                    targetY = this.slayerY;
                                }

                                this.currentFloor = floor;
                                this.cryptView = isUndercryptArea(worldX, targetY);
                                this.centerOn(worldX, targetY);
                            }
                        }

                        // Any tab press, even on the current floor, marks the view as set up and
                        // cancels a pending pan.
                        this.modeInitialized = true;
                        this.panPressed = false;
                        return InputResult.UI_BUTTON;
                    }
                }

                if (containsRect(mouseX, mouseY, this.zoomInX, this.zoomInY, this.zoomButtonWidth, this.zoomButtonHeight)) {
                    this.zoomIn();
                    return InputResult.ZOOM;
                }

                if (containsRect(mouseX, mouseY, this.zoomOutX, this.zoomOutY, this.zoomButtonWidth, this.zoomButtonHeight)) {
                    this.zoomOut();
                    return InputResult.ZOOM;
                }

                // "My location" resets the zoom; the next update then recentres on the player at
                // the floor's default zoom.
                if (containsRect(mouseX, mouseY, this.locateX, this.locateY, this.zoomButtonWidth, this.zoomButtonHeight)) {
                    this.resetZoom();
                    return InputResult.ZOOM;
                }

                if (containsRect(mouseX, mouseY, this.routeButtonX, this.routeButtonY, this.zoomButtonWidth, this.zoomButtonHeight)) {
                    this.routeEnabled ^= true;
                    this.settingsChanged = true;
                    return InputResult.UI_BUTTON;
                }

                // The edit button sets -1 and a slot sets its index. Both have zero height while
                // the saved row is closed, so neither can be hit then.
                if (!containsRect(mouseX, mouseY, this.editX, this.editY, this.editWidth, this.slotHeight)) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (containsRect(mouseX, mouseY, this.slotXs[slot], this.slotYs[slot], this.slotWidth, this.slotHeight)) {
                            this.pressedSlot = slot;
                            break;
                        }
                    }
                } else {
                    this.pressedSlot = -1;
                }

                // Slot and edit presses act on release, so they share the pan press bookkeeping
                // and its 9-pixel tap test.
                if (this.pressedSlot != -2) {
                    this.panPressed = true;
                    this.dragMoved = false;
                    this.pressX = mouseX;
                    this.pressY = mouseY;
                    this.pressPanX = this.panX;
                    this.pressPanY = this.panY;
                    return InputResult.UI_BUTTON;
                }

                if (overSearch) {
                    this.focusSearch();
                    return InputResult.SEARCH_FOCUS;
                }

                // A press on the map only starts a possible pan; the release decides between a tap
                // and a drag.
                if (mouseX >= this.contentX && mouseX < this.contentX + this.contentWidth
                    && mouseY >= this.contentY && mouseY < this.contentY + this.contentHeight) {
                    this.panPressed = true;
                    this.dragMoved = false;
                    this.pressX = mouseX;
                    this.pressY = mouseY;
                    this.pressPanX = this.panX;
                    this.pressPanY = this.panY;
                }

                return InputResult.UI_BUTTON;
            }

            if (mouseDown && wasDown && this.panPressed) {
                return this.dragPan(mouseX, mouseY);
            }

            // Release: a press counts as moved if dragMoved is set or the pointer ended more than
            // 9 pixels away.
            if (!mouseDown && wasDown && this.panPressed) {
                boolean moved = this.dragMoved || Math.abs(mouseX - this.pressX) > 9 || Math.abs(mouseY - this.pressY) > 9;
                int slot = this.pressedSlot;
                this.panPressed = false;
                this.dragMoved = false;
                this.pressedSlot = -2;
                // Toggles edit mode; leaving it also disarms any slot.
                if (!moved && slot == -1 && containsRect(mouseX, mouseY, this.editX, this.editY, this.editWidth, this.slotHeight)) {
                    boolean wasEditing = this.editMode;
                    this.editMode = !wasEditing;
                    if (wasEditing) {
                        this.armedSlot = -1;
                    }

                    this.lastSlot = -1;
                    return InputResult.UI_BUTTON;
                }

                // A tapped slot walks to its saved tile unless editing or empty; otherwise it
                // becomes the armed slot and edit mode turns on.
                if (!moved && slot >= 0 && containsRect(mouseX, mouseY, this.slotXs[slot], this.slotYs[slot], this.slotWidth, this.slotHeight)) {
                    this.lastSlot = slot;
                    Waypoint target = this.waypoints[slot];
                    if (!this.editMode && target != null && target.isSet()) {
                        tile[0] = target.x;
                        tile[1] = target.y;
                        return InputResult.WAYPOINT_WALK;
                    }

                    this.editMode = true;
                    this.armedSlot = slot;
                    return InputResult.WAYPOINT_ARMED;
                }

                // A slot or edit press released elsewhere, or after moving, does nothing further.
                if (slot != -2) {
                    return InputResult.UI_BUTTON;
                }

                // A tap on the map image becomes a world tile, using the same inverse mapping as
                // stateJson. Example: map x 2146 on floor 0 gives x 100. Taps outside the image
                // bounds report nothing.
                if (!moved && mouseX >= this.contentX && mouseX < this.contentX + this.contentWidth
                    && mouseY >= this.contentY && mouseY < this.contentY + this.contentHeight) {
                    float mapX = (mouseX - this.panX) / this.scale();
                    float mapY = (mouseY - this.panY) / this.scale();
                    if (!(mapX < 0.0F) && !(mapX >= this.mapWidth()) && !(mapY < 0.0F) && !(mapY >= 2736.0F)) {
                        tile[0] = mapToWorldX(mapX - this.mapOffsetX());
                        tile[1] = mapToWorldY(mapY) + this.currentFloor * 944;
                        // With a slot armed, the tap sets that slot: lastSlot records which one,
                        // and edit mode ends.
                        if (this.armedSlot >= 0) {
                            this.lastSlot = this.armedSlot;
                            this.armedSlot = -1;
                            this.editMode = false;
                            return InputResult.WAYPOINT_SET;
                        }

                        return InputResult.MAP_TILE;
                    }

                    return InputResult.UI_BUTTON;
                }
            }

            return InputResult.UI_BUTTON;
        }

        // A pan keeps following the pointer after it leaves the panel; a release outside clears
        // the press state.
        if (mouseDown && wasDown && this.panPressed) {
            return this.dragPan(mouseX, mouseY);
        }

        if (!mouseDown) {
            this.panPressed = false;
            this.dragMoved = false;
            this.pressedSlot = -2;
        }

        return InputResult.OUTSIDE;
    }

    /**
     * Replays up to 64 queued events per call and stops at the first result other than UI_BUTTON
     * or OUTSIDE, or after any release, leaving the rest for the next call. Press and move events
     * count as pointer down.
     */
    public synchronized InputResult processPointerEvents(int button, int[] tile) {
        if (!this.visible) {
            this.pendingPointerEvents.clear();
            return InputResult.OUTSIDE;
        }

        for (int processed = 0; processed < 64 && !this.pendingPointerEvents.isEmpty(); processed++) {
            // Event layout: action (0 = press, 1 = release, 2 = move), x, y, moved flag
            int[] event = (int[]) this.pendingPointerEvents.removeFirst();
            int action = event[0];
            // Forcing the previous state to up makes handlePointer see a press edge, even after
            // cancelPointer left mouseDown true.
            if (action == 0) {
                this.mouseDown = false;
            }

            // The queued moved flag carries the touch-slop decision from queuePointer, so a
            // coalesced move still counts as a drag.
            if (event[3] != 0) {
                this.dragMoved = true;
            }

            InputResult result = this.handlePointer(event[1], event[2], action != 1, button, tile);
            if (result != InputResult.UI_BUTTON && result != InputResult.OUTSIDE || event[0] == 1) {
                return result;
            }
        }

        return InputResult.UI_BUTTON;
    }

    /**
     * Action 3 cancels. A press (0) starts a gesture and ends the ignore window set by a reset;
     * moves (2) and releases (1) are dropped until then. Back-to-back moves merge into the last
     * queued move. A full queue of 64 cancels the whole gesture rather than dropping single
     * events.
     */
    public synchronized void queuePointer(int action, int x, int y) {
        if (!this.visible) {
            return;
        }

        if (action == 3) {
            this.cancelPointer();
            return;
        }

        if (action >= 0 && action <= 2) {
            if (action == 0) {
                this.inputReset = false;
                this.touchStartX = x;
                this.touchStartY = y;
                this.touchMoved = false;
            }

            if (this.inputReset) {
                return;
            }

            if (Math.abs(x - this.touchStartX) > 9 || Math.abs(y - this.touchStartY) > 9) {
                this.touchMoved = true;
            }

            int[] last = (int[]) this.pendingPointerEvents.peekLast();
            if (action == 2 && last != null && last[0] == 2) {
                // Coalesce consecutive moves into one event.
                last[1] = x;
                last[2] = y;
                last[3] = this.touchMoved ? 1 : 0;
                return;
            }

            if (this.pendingPointerEvents.size() >= 64) {
                this.cancelPointer();
                return;
            }

            this.pendingPointerEvents.addLast(new int[] { action, x, y, this.touchMoved ? 1 : 0 });
        }
    }

    /**
     * Clears every press and drag state. mouseDown set true means the next down event is not taken
     * as a new press, and an up event finds no pan to finish.
     */
    public synchronized void cancelPointer() {
        this.pendingPointerEvents.clear();
        this.inputReset = true;
        this.panPressed = false;
        this.dragMoved = false;
        this.dragMode = 0;
        this.pressedSlot = -2;
        this.pressedResultRow = -1;
        this.mouseDown = true;
    }

    /**
     * Like cancelPointer, but keeps the queue and any window drag.
     */
    public void resetPointer() {
        this.mouseDown = true;
        this.panPressed = false;
        this.dragMoved = false;
        this.pressedSlot = -2;
    }

    /**
     * Runs before each draw: stores the player, applies UI mode and layout, then either sets up
     * the view from the player or keeps the same map point centred through layout changes. The
     * one-shot centring requests run next (player, selection, slayer task, in that order, so a
     * later one wins), and the pan is clamped last.
     */
    public synchronized void update(int width, int height, int playerX, int playerY, boolean nativeUi, int touchSize) {
        this.playerX = playerX;
        this.playerY = playerY;
        this.playerInCrypt = isUndercryptArea(playerX, playerY);
        float oldCenterX = this.contentX + this.contentWidth / 2.0F;
        float oldCenterY = this.contentY + this.contentHeight / 2.0F;
        boolean hadContent = this.contentWidth > 0 && this.contentHeight > 0;
        this.nativeUi = nativeUi;
        this.touchSize = nativeUi ? Math.max(1, touchSize) : 0;
        // Desktop passes 0, so layout uses its own minimum button heights.
        this.layout(width, height, !nativeUi ? 0 : touchSize);
        if (!this.modeInitialized) {
            this.currentFloor = floorOf(playerX, playerY);
            this.cryptView = this.playerInCrypt;
            this.zoomLevel = this.displayMode(this.currentFloor);
            this.zoomFraction = 0.0F;
            this.centerOn(playerX, playerY);
            this.modeInitialized = true;
        } else if (hadContent) {
            // Keep the same map point in the middle when the layout changes.
            this.panX += this.contentX + this.contentWidth / 2.0F - oldCenterX;
            this.panY += this.contentY + this.contentHeight / 2.0F - oldCenterY;
        }

        if (this.needsInitialCenter) {
            this.currentFloor = floorOf(playerX, playerY);
            this.cryptView = this.playerInCrypt;
            this.centerOn(playerX, playerY);
            this.needsInitialCenter = false;
        }

        // The request waits while nothing is selected and runs once there is a selection.
        if (this.pendingCenter) {
            LocationIndex.LocationEntry selected = this.searchSelected;
            if (selected != null) {
                this.centerOn(selected.x, selected.y);
                this.pendingCenter = false;
            }
        }

        if (this.centerOnSlayer) {
            this.currentFloor = floorOf(this.slayerX, this.slayerY);
            this.cryptView = isUndercryptArea(this.slayerX, this.slayerY);
            this.zoomLevel = 4;
            this.zoomFraction = 0.0F;
            this.centerOn(this.slayerX, this.slayerY);
            this.centerOnSlayer = false;
        }

        this.clampPan();
    }

    /**
     * Draws one frame after update. The panel and title row come first, then, clipped to the map
     * area, the image and overlays in back-to-front order: markers, icons, labels, route, target
     * arrow, destination, player, results and slayer marker. The clip is then lifted for the
     * controls, search, results, hint and grip.
     */
    public synchronized void draw(Graphics gfx, int width, int height, int playerX, int playerY, int[] markerXs, int[] markerYs, boolean useNativeUi, int touchSize) {
        ensureLoaded();
        this.update(width, height, playerX, playerY, useNativeUi, touchSize);
        int background = PANEL_COLOR;
        gfx.drawBox(this.panelX, this.panelY, this.panelWidth, this.panelHeight, background);
        if (!this.nativeUi && !ClientConfig.C_CUSTOM_UI) {
            gfx.drawBox(this.panelX, this.panelY, this.panelWidth, this.panelHeight, background);
            gfx.drawBoxEdge(this.panelX, this.panelY, this.panelWidth, this.panelHeight, 12632256);
            gfx.drawBox(this.panelX, this.panelY, this.panelWidth, this.titleHeight, TITLE_BAR_COLOR);
        } else {
            UiTheme.drawPanel(gfx, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 168);
            UiTheme.drawTitleBar(gfx, this.panelX, this.panelY, this.panelWidth, this.titleHeight, null);
        }

        gfx.drawString(fitText(gfx, "World map", this.titleRect[2] - 12, 1), this.panelX + 10, this.panelY + this.titleHeight / 2 + 4, UiTheme.accentColor, 1);
        this.drawButton(gfx, this.closeX, this.closeY, this.closeWidth, this.closeHeight, "Close", true);
        this.drawButton(gfx, this.expandRect[0], this.expandRect[1], this.expandRect[2], this.expandRect[3], this.expanded ? "Restore" : "Expand", true);
        this.drawButtonSelected(gfx, this.savedRect[0], this.savedRect[1], this.savedRect[2], this.savedRect[3], "Saved", true, this.savedOpen);
        float scale = this.scale();
        Sprite image = this.floorImage(this.currentFloor);
        gfx.setClip(this.contentX, this.contentX + this.contentWidth, this.contentY + this.contentHeight, this.contentY);
        gfx.drawBox(this.contentX, this.contentY, this.contentWidth, this.contentHeight, 0);
        if (image != null) {
            try {
                this.drawMapImage(gfx, image, scale);
            } catch (OutOfMemoryError e) {
                image = null;
                this.floorImages[this.currentFloor] = null;
                this.clearCrop();
            }
        }

        if (image == null) {
            gfx.drawCenteredString(this.contentX + this.contentWidth / 2, "Map image unavailable. Close and reopen to retry.", 12632256, 0, 1, this.contentY + this.contentHeight / 2);
        }

        // Parallel world-coordinate arrays; only markers on the current floor are drawn.
        if (markerXs != null && markerYs != null && markerXs.length > 0) {
            for (int i = 0; i < markerXs.length; i++) {
                int markerY = markerYs[i];
                if (markerY / 944 == this.currentFloor) {
                    gfx.drawBox(this.screenX(markerXs[i]) - 1, this.screenY(markerY) - 1, 3, 3, 4259648);
                }
            }
        }

        // Icon points are drawn only on the surface at zoom level 0 or more, with the round
        // background under each; points whose icon failed to load are skipped.
        if (this.currentFloor == 0 && this.zoomLevel >= 0) {
            for (MapPoint point : (List<MapPoint>) points) {
                int x = this.tileToScreenX(point.x);
                int y = this.tileToScreenY(point.y);
                if (x >= this.contentX - 12 && x <= this.contentX + this.contentWidth + 12
                    && y >= this.contentY - 12 && y <= this.contentY + this.contentHeight + 12) {
                    Sprite icon = (Sprite) icons.get(point.icon);
                    if (icon == null) {
                        continue;
                    }

                    Sprite iconBackground = dotIcon;
                    if (iconBackground != null) {
                        gfx.drawSprite(iconBackground, x - 7, y - 7);
                    }

                    gfx.drawSprite(icon, x - icon.getWidth() / 2, y - icon.getHeight() / 2);
                }
            }
        }

        int playerScreenX;
        int playerScreenY;
        if (playerY / 944 == this.currentFloor) {
            playerScreenX = this.screenX(playerX);
            playerScreenY = this.screenY(playerY);
            worldXToMap(playerX);
            this.mapOffsetX();
            worldYToMap(playerY);
        } else {
            playerScreenX = -9999;
            playerScreenY = -9999;
        }

        // Surface labels are placed greedily in priority order and skipped if they would overlap
        // one already placed. The player's area (80x32 around the marker) is reserved first, so
        // "You are here" stays readable.
        if (this.currentFloor == 0) {
            ArrayList placed = new ArrayList();
            if (playerScreenX != -9999) {
                placed.add(new int[] { playerScreenX - 40, playerScreenY - 24, 80, 32 });
            }

            for (MapLabel label : (List<MapLabel>) labels) {
                // Minor labels only appear once zoomed in far enough.
                if (label.priority <= 9 && this.scale() < 1.75F || label.priority <= 10 && this.scale() < 0.7F) {
                    continue;
                }

                int x = this.tileToScreenX(label.x);
                int y = this.tileToScreenY(label.y);
                int font = Math.min(3, labelFont(label.priority, label.bold));
                String[] lines = splitLines(label.text);
                int lineHeight = gfx.fontHeight(font) + 1;
                int labelWidth = 0;
                for (String line : lines) {
                    labelWidth = Math.max(labelWidth, gfx.stringWidth(font, line));
                }

                int left = label.align == 'l' ? x - 3 : x - labelWidth / 2 - 3;
                int[] box = new int[4];
                box[0] = left;
                box[1] = y - lineHeight;
                box[2] = labelWidth + 6;
                box[3] = lines.length * lineHeight + 4;
                // A label that does not fit entirely inside the viewport is skipped, not clipped.
                if (box[0] >= this.contentX && box[1] >= this.contentY
                    && box[0] + box[2] <= this.contentX + this.contentWidth && box[1] + box[3] <= this.contentY + this.contentHeight) {
                    boolean overlaps = false;
                    for (Object other : placed) {
                        if (rectsOverlap(box, (int[]) other)) {
                            overlaps = true;
                            break;
                        }
                    }

                    if (!overlaps) {
                        placed.add(box);
                        // 16711935 is the value parseColor gives for "rgb(255,0,255)"; such labels
                        // use the accent colour and all others use the default.
                        int color = label.color == 16711935 ? UiTheme.accentColor : 16777215;
                        for (int i = 0; i < lines.length; i++) {
                            String line = lines[i];
                            gfx.drawString(line, label.align == 'l' ? x : x - gfx.stringWidth(font, line) / 2, i * lineHeight + y, color, font);
                        }
                    }
                }
            }
        }

        // A segment is drawn only when both ends are on the current floor; the second, fainter
        // line one pixel lower thickens it.
        if (this.routeLength > 1) {
            for (int i = 1; i < this.routeLength; i++) {
                if (this.routeYs[i] / 944 == this.currentFloor && this.routeYs[i - 1] / 944 == this.currentFloor) {
                    int fromX = this.screenX(this.routeXs[i - 1]);
                    int fromY = this.screenY(this.routeYs[i - 1]);
                    int toX = this.screenX(this.routeXs[i]);
                    int toY = this.screenY(this.routeYs[i]);
                    gfx.drawLine(fromX, fromY, toX, toY, 5232895, 220);
                    gfx.drawLine(fromX, fromY + 1, toX, toY + 1, 5232895, 120);
                }
            }
        }

        if (this.hasWaypointTarget && this.waypointTargetY / 944 == this.currentFloor) {
            this.drawEdgeArrow(gfx, this.screenX(this.waypointTargetX), this.screenY(this.waypointTargetY));
        }

        this.animationTick++;
        if (this.hasDestination && this.destinationY / 944 == this.currentFloor) {
            this.drawWaypointMarker(gfx, this.screenX(this.destinationX), this.screenY(this.destinationY), this.destinationRange);
        }

        if (playerScreenX != -9999) {
            int left = playerScreenX - 4;
            int top = playerScreenY - 4;
            gfx.drawBox(left, top, 9, 9, 16777024);
            gfx.drawBoxEdge(left, top, 9, 9, 0);
            gfx.drawCenteredString(playerScreenX, "You are here", 16777215, 0, 1, playerScreenY - 8);
        }

        this.drawEntityMarkers(gfx);
        // When the task is on another floor but its entrance is on this one, the entrance is
        // marked instead.
        boolean showEntrance = this.slayerEntry != null && this.slayerEntry.hasMapPosition()
            && this.slayerEntry.entranceY / 944 == this.currentFloor && this.slayerY / 944 != this.currentFloor;
        if (this.slayerX >= 0 && (this.slayerY / 944 == this.currentFloor || showEntrance)) {
            int x = this.screenX(showEntrance ? this.slayerEntry.entranceX : this.slayerX);
            int y = this.screenY(showEntrance ? this.slayerEntry.entranceY : this.slayerY);
            if (containsRect(x, y, this.contentX, this.contentY, this.contentWidth, this.contentHeight)) {
                gfx.drawCircle(x, y, 10, UiTheme.accentColor, 90, 0);
                gfx.drawCircle(x, y, 5, UiTheme.accentColor, 255, 0);
                gfx.drawCircle(x, y, 2, 16777215, 255, 0);
                gfx.drawCenteredString(x, showEntrance ? "Slayer entrance" : "Slayer task", UiTheme.accentColor, 0, 1, y - 13);
            }
        }

        gfx.setClip(0, width, height + 12, 0);
        this.drawFloorTabs(gfx);
        // The zoom buttons look disabled at the ±8 level limits, which zoomTo also enforces.
        this.drawButton(gfx, this.zoomInX, this.zoomInY, this.zoomButtonWidth, this.zoomButtonHeight, "+", this.zoomLevel < 8);
        this.drawButton(gfx, this.zoomOutX, this.zoomOutY, this.zoomButtonWidth, this.zoomButtonHeight, "-", this.zoomLevel > -8);
        this.drawButtonFull(gfx, this.locateX, this.locateY, this.zoomButtonWidth, this.zoomButtonHeight, "My location", true, false, 0);
        this.drawButtonSelected(gfx, this.routeButtonX, this.routeButtonY, this.zoomButtonWidth, this.zoomButtonHeight, "Route", true, this.routeEnabled);
        if (this.savedOpen) {
            this.drawWaypointSlots(gfx);
        }

        this.drawSearchBox(gfx);
        this.drawResults(gfx);
        // The zoom percentage and hint are shown only on panels wider than 480 outside the compact
        // layout.
        if (this.panelWidth > 480 && !this.compactLayout) {
            gfx.drawString(Math.round(this.scale() * 100.0F) + "%   Drag to pan. Scroll to zoom.", this.routeButtonX + this.zoomButtonWidth + 12, this.bottomBarY + this.zoomButtonHeight / 2 + 4,
                    12632256, 0);
        }

        if (!this.nativeUi && !ClientConfig.isMobile() && !this.expanded) {
            // Resize grip in the bottom right corner.
            for (int inset = 4; inset <= 14; inset += 5) {
                gfx.drawLine(this.panelX + this.panelWidth - inset, this.panelY + this.panelHeight - 4,
                    this.panelX + this.panelWidth - 4, this.panelY + this.panelHeight - inset, UiTheme.accentColor, 220);
            }
        }

        this.blinkTick++;
    }

    /**
     * The undercrypt gets one of two names split at y 3648. On the surface the nearest label
     * within 160 map pixels (25600 squared) names the place, cut to 36 characters. Anywhere else
     * the text is "x,y".
     */
    public String describePosition(int worldX, int worldY) {
        ensureLoaded();
        if (isUndercryptArea(worldX, worldY)) {
            if (worldY >= 3648) {
                return "Undercrypt";
            }

            return "Skull Crypt";
        }

        if (worldY / 944 == 0 && !labels.isEmpty()) {
            float mapX = worldXToMap(worldX);
            float mapY = worldYToMap(worldY);
            MapLabel nearest = null;
            float bestDistance = 999999.0F;
            for (MapLabel label : (List<MapLabel>) labels) {
                float dx = label.x - mapX;
                float dy = label.y - mapY;
                float distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    nearest = label;
                    bestDistance = distance;
                }
            }

            if (nearest != null && bestDistance <= 25600.0F) {
                String name = nearest.text.replace("\\n", " ").trim();
                if (!name.isEmpty()) {
                    if (name.length() > 36) {
                        return name.substring(0, 36);
                    }

                    return name;
                }
            }
        }

        return worldX + "," + worldY;
    }

    /**
     * Accepts x from 0 to 944 and y below 3776; the range is clamped to 0..45. Invalid input hides
     * the marker and resets the fields.
     */
    public void setDestination(boolean enabled, int worldX, int worldY, int range) {
        boolean valid = enabled && worldX >= 0 && worldX <= 944 && worldY >= 0 && worldY < 3776;
        this.hasDestination = valid;
        this.destinationX = !valid ? -1 : worldX;
        this.destinationY = !valid ? -1 : worldY;
        this.destinationRange = valid ? Math.max(0, Math.min(45, range)) : 0;
    }

    /**
     * The arrays are kept as given. A null array or a negative length gives length 0, which draws
     * nothing.
     */
    public void setRoute(int[] xs, int[] ys, int length) {
        this.routeXs = xs;
        this.routeYs = ys;
        this.routeLength = xs != null && ys != null ? Math.max(0, length) : 0;
    }

    /**
     * Edits the search text. No focus check happens here; Escape drops focus and closes the list.
     */
    public synchronized void keyPressed(char key, int keyCode) {
        if (keyCode == 27 || key == '\u001b') {
            this.searchActive = false;
            this.searchOpen = false;
            return;
        }

        // Arrow up and arrow down move the result selection.
        if (key == '\0' && (keyCode == 38 || keyCode == 40)) {
            if (!this.searchResults.isEmpty()) {
                this.searchSelectionIndex = Math.max(0, Math.min(this.searchResults.size() - 1, this.searchSelectionIndex + (keyCode == 38 ? -1 : 1)));
                this.searchResultOffset = Math.max(0, Math.min(this.searchResultOffset, this.searchSelectionIndex));
                if (this.searchSelectionIndex >= this.searchResultOffset + this.visibleRows) {
                    this.searchResultOffset = this.searchSelectionIndex - Math.max(1, this.visibleRows) + 1;
                }
            }

            return;
        }

        // Enter re-applies the query, which selects the highlighted result and moves the map
        // there, then drops focus.
        if (key == '\n' || key == '\r' || keyCode == 10 || keyCode == 13) {
            if (!this.searchQuery.isEmpty()) {
                this.setSearchQuery(this.searchQuery);
            }

            this.searchActive = false;
            return;
        }

        // Backspace searches again even when the text was already empty.
        if (key == '\b' || keyCode == 8) {
            if (!this.searchQuery.isEmpty()) {
                this.searchQuery = this.searchQuery.substring(0, this.searchQuery.length() - 1);
            }

            this.refreshResults();
            return;
        }

        // Only printable ASCII is appended, up to 60 characters, and each character re-runs the
        // search.
        if (key >= ' ' && key < '\u007f' && this.searchQuery.length() < 60) {
            this.searchQuery = this.searchQuery + key;
            this.refreshResults();
        }
    }

    public void setWaypointTarget(boolean enabled, int worldX, int worldY) {
        boolean valid = enabled && worldX >= 0 && worldY >= 0;
        this.hasWaypointTarget = valid;
        this.waypointTargetX = !valid ? -1 : worldX;
        this.waypointTargetY = !valid ? -1 : worldY;
    }

    /**
     * Stores a copy of a set waypoint, or null for an unset or null one; out-of-range indexes are
     * ignored.
     */
    public void setWaypoint(int index, Waypoint waypoint) {
        if (index >= 0 && index < 5) {
            this.waypoints[index] = waypoint != null && waypoint.isSet() ? new Waypoint(waypoint.x, waypoint.y, waypoint.label) : null;
        }
    }

    /**
     * All five slots are rewritten, and slots beyond the given array are cleared.
     */
    public void setWaypoints(Waypoint[] waypoints) {
        for (int i = 0; i < 5; i++) {
            this.setWaypoint(i, waypoints != null && i < waypoints.length ? waypoints[i] : null);
        }
    }

    /**
     * Icon name and position in surface map pixels, drawn through tileToScreenX and tileToScreenY.
     */
    private static final class MapPoint {
        final String icon;
        final int x;
        final int y;

        MapPoint(String icon, int x, int y) {
            this.icon = icon;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Surface label in map pixels, one row of labels.tsv; text may contain literal "\n" breaks,
     * and align is 'l' or 'c'.
     */
    private static final class MapLabel {
        final String text;
        final int x;
        final int y;
        final int priority;
        final char align;
        final boolean bold;
        final int color;

        MapLabel(String text, int x, int y, int priority, char align, boolean bold, int color) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.priority = priority;
            this.align = align;
            this.bold = bold;
            this.color = color;
        }
    }
}
