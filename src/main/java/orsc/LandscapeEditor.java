/*
 * Edits a terrain height field, a rectangular canvas and a keyed set of placements, with undo and
 * redo and tracking of unsaved changes. Terrain cells, placements and the canvas all share one
 * long key space: non-negative packed keys address terrain, negative keys address placements, and
 * Long.MIN_VALUE addresses the canvas. Every edit builds a list of before/after history entries,
 * applies it through applyHistory (which checks every before value and rolls back on failure),
 * records it in the undo history, then recomputes the dirty flag against the saved markers. A
 * draft can be suspended off its world, which blocks edits, and later re-applied to a fresh world
 * for the same identity by reattachWorld.
 */
package orsc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class LandscapeEditor {
    /**
     * Cap on placement pairs a restored snapshot may carry; setPlacement enforces the same 2048
     * limit with a literal.
     */
    private static final int PLACEMENT_DRAFT_LIMIT = 2048;

    /**
     * Replaced only by reattachWorld; all terrain reads and writes go through the current
     * instance.
     */
    private TerrainSource.HeightField world;
    private final String identity;
    /**
     * Canvas as given at construction; never reassigned, and used as the reference for source
     * defaults and snapshot compatibility.
     */
    private final int[] baseline;
    /**
     * Live canvas. It is replaced by a new array rather than changed in place, which the reference
     * comparison in applyHistory relies on.
     */
    private int[] canvas;
    private int[] savedCanvas;
    /**
     * Placements accepted at construction, keyed -1, -2 and so on; the reference against which
     * placement changes are measured.
     */
    private final Map<Long, Placement> placementsByKey = new LinkedHashMap<>();

    /**
     * Live placements. A deletion is stored as Placement.EMPTY under its key instead of being
     * removed, so the key still shows up as a change.
     */
    private final Map<Long, Placement> placementsByKeyHistory = new LinkedHashMap<>();
    /**
     * Next key for a new placement; counts downward so placement keys stay negative and never meet
     * packed terrain keys.
     */
    private long nextPlacementKey = -1;
    private final UndoHistory history = new UndoHistory();
    /**
     * Record number handed to the undo history, incremented once per recorded edit.
     */
    private long sequence = 1;
    private int[][] savedDraft = new int[0][];
    private Placement.PlacementPair[] savedPlacementChanges = new Placement.PlacementPair[0];
    private boolean dirty;
    /**
     * Cached by updateDirtyState so the getter does not rebuild the change list.
     */
    private int placementChangeCount;

    /**
     * Rows of nine ints (plane, x, y, three base values, three edited values); non-null only while
     * the draft is suspended.
     */
    private int[][] draft;

    public LandscapeEditor(
            TerrainSource.HeightField world, String identity, Placement[] initialPlacements, int[] canvas) {
        // An empty identity is refused because belongsTo compares identities by equals.
        if (world == null || identity == null || identity.isEmpty()) {
            throw new IllegalArgumentException("Missing editor identity.");
        }
        MapZones.checkCanvas(canvas);
        this.world = world;
        this.identity = identity;
        // Three separate clones, so later edits to the caller's array or to the live canvas cannot
        // reach the baseline or the saved marker.
        baseline = canvas.clone();
        this.canvas = canvas.clone();
        this.savedCanvas = canvas.clone();
        for (Placement placement : initialPlacements) {
            // Placements outside the region are dropped without an error.
            if (Placement.isInRegion(placement.x, placement.y)) {
                placement.validate(false);
                placementsByKey.put(nextPlacementKey, placement);
                // The same instance goes into both maps under the same key; the post-decrement
                // gives the first kept placement key -1 and the next -2.
                placementsByKeyHistory.put(nextPlacementKey--, placement);
            }
        }
    }

    /**
     * Returns the number of layer values that actually changed; an unchanged cell produces no
     * history entry.
     */
    public int paintTerrain(int[][] coordinates, int channels, int[] values) {
        if (isSuspended()) {
            throw new IllegalArgumentException("Draft is suspended.");
        }
        // channels is a bitmask over layers 0 to 2: for example 5 selects layers 0 and 2, while 8
        // or 0 is refused. The stroke is capped at 36 * 1024 = 36864 coordinates.
        if (coordinates == null
                || coordinates.length == 0
                || coordinates.length > 36 * 1024
                || channels <= 0
                || (channels & ~7) != 0
                || values == null
                || values.length != 7) {
            throw new IllegalArgumentException("Invalid terrain stroke.");
        }
        for (int layer = 0; layer < 3; layer++) {
            // Only the selected layers are range-checked, even though values must still hold
            // exactly seven ints.
            if ((1 << layer & channels) != 0 && (values[layer] < 0 || values[layer] > 255)) {
                throw new IllegalArgumentException("Terrain values must be bytes (0..255).");
            }
        }
        // Keyed by packed cell and layer, so a coordinate repeated in the stroke collapses to one
        // target value.
        Map<Long, Integer> intended = new LinkedHashMap<>();
        for (int[] coordinate : coordinates) {
            if (coordinate == null || coordinate.length != 2) {
                throw new IllegalArgumentException("Invalid terrain coordinate.");
            }
            if (!MapZones.isInsideBox(canvas, coordinate[0], coordinate[1], 0)) {
                throw new IllegalArgumentException(
                        "Stroke leaves the Sanctum canvas; nothing changed.");
            }
            int x = MapZones.encodeX(coordinate[0]);
            int y = MapZones.encodeY(3, coordinate[1]);
            for (int layer = 0; layer < 3; layer++) {
                if ((1 << layer & channels) == 0) {
                    continue;
                }
                // A mixed valid/invalid stroke is never partially applied.
                if (!MapZones.isInBoundsAt(canvas, 3, x, y, layer)
                        || !MapZones.isInZone(3, x, y, layer)) {
                    throw new IllegalArgumentException(
                            "Stroke touches a protected landmark or leaves the Sanctum canvas; nothing changed.");
                }
                // Nothing is written yet; all cells are checked first so a refusal leaves the
                // world untouched.
                intended.put(packKey(x, y, layer), values[layer]);
            }
        }
        List<UndoHistory.HistoryEntry> entries = new ArrayList<>();
        for (Map.Entry<Long, Integer> entry : intended.entrySet()) {
            int before = sourceValueAt(entry.getKey());
            if (before < 0) {
                throw new IllegalArgumentException(
                        "Terrain source is unavailable; nothing changed.");
            }
            // A non-zero overlay value v on layer 2 must name a known tile at index v - 1, but
            // only when it changes the cell; an existing unknown value may be repainted with
            // itself.
            if (keyLayer(entry.getKey()) == 2
                    && entry.getValue() > 0
                    && before != entry.getValue()
                    && data.Definitions.getTile(entry.getValue() - 1) == null) {
                throw new IllegalArgumentException("Unknown floor overlay; nothing changed.");
            }
            if (before != entry.getValue()) {
                entries.add(UndoHistory.HistoryEntry.of(entry.getKey(), before, entry.getValue()));
            }
        }
        recordHistory(entries);
        // The record is added even when entries is empty.
        history.record(sequence++, "Terrain stroke", entries);
        updateDirtyState();
        return entries.size();
    }

    /**
     * Returns the number of terrain layer values changed, leaving out the canvas entry itself.
     */
    public int resizeCanvas(int[] target) {
        if (isSuspended()) {
            throw new IllegalArgumentException("Draft is suspended.");
        }
        MapZones.checkCanvas(target);
        // Cloned so the stored history entry and the new canvas cannot be changed later through
        // the caller's array.
        target = target.clone();
        if (Arrays.equals(canvas, target)) {
            return 0;
        }
        // A resize is one history record; terrain leaving the canvas must still match its defaults.
        restoreUnchangedPlacements(placementsByKeyHistory, canvas, target);
        List<UndoHistory.HistoryEntry> entries = new ArrayList<>();
        // The canvas arrays are read as {minX, minY, maxX, maxY}. The scan covers the union of
        // both canvases plus a two-tile margin; for example, {10,10,20,20} resized to
        // {10,10,22,20} scans x 8..24 and y 8..22.
        int minX = Math.min(canvas[0], target[0]) - 2;
        int minY = Math.min(canvas[1], target[1]) - 2;
        int maxX = Math.max(canvas[2], target[2]) + 2;
        int maxY = Math.max(canvas[3], target[3]) + 2;
        for (int mapX = minX; mapX <= maxX; mapX++) {
            for (int mapY = minY; mapY <= maxY; mapY++) {
                // Cells not near either canvas cannot be affected by the resize, so they are
                // skipped.
                if (!MapZones.isNearBox(canvas, mapX, mapY)
                        && !MapZones.isNearBox(target, mapX, mapY)) {
                    continue;
                }
                int x = MapZones.encodeX(mapX);
                int y = MapZones.encodeY(3, mapY);
                int[] active = new int[3];
                for (int layer = 0; layer < 3; layer++) {
                    active[layer] = world.valueAt(3, x, y, layer);
                    if (active[layer] < 0) {
                        throw new IllegalArgumentException(
                                "Resize source is unavailable; nothing changed.");
                    }
                }
                int[] activeDefaults = MapZones.defaultTerrain(canvas, mapX, mapY);
                int[] expected = MapZones.applyTerrain(canvas, target, mapX, mapY, active);
                int[] source = world.sourceAt(3, x, y);
                int[] baselineDefaults = MapZones.defaultTerrain(baseline, mapX, mapY);
                for (int layer = 0; layer < 3; layer++) {
                    // Source terrain in the baseline canvas that would fall outside the target
                    // must equal the baseline defaults, or the resize would drop it.
                    if (MapZones.isInsideBox(baseline, mapX, mapY, layer)
                            && !MapZones.isInsideBox(target, mapX, mapY, layer)
                            && source[layer] != baselineDefaults[layer]) {
                        throw new IllegalArgumentException(
                                "Resize would discard authored source terrain at "
                                        + mapX
                                        + ", "
                                        + mapY
                                        + ". Keep it inside the canvas.");
                    }
                    // Likewise, live edits inside the current canvas that would fall outside the
                    // target must equal the current canvas defaults.
                    if (MapZones.isInsideBox(canvas, mapX, mapY, layer)
                            && !MapZones.isInsideBox(target, mapX, mapY, layer)
                            && active[layer] != activeDefaults[layer]) {
                        throw new IllegalArgumentException(
                                "Resize would discard edited terrain at "
                                        + mapX
                                        + ", "
                                        + mapY
                                        + ". Keep it inside the canvas.");
                    }
                    // Only layers whose projected value differs get an entry, and such a change
                    // must lie in an editable zone.
                    if (active[layer] != expected[layer]) {
                        if (!MapZones.isInZone(3, x, y, layer)) {
                            throw new IllegalArgumentException(
                                    "Resize would change a protected landmark.");
                        }
                        entries.add(
                                UndoHistory.HistoryEntry.of(
                                        packKey(x, y, layer), active[layer], expected[layer]));
                    }
                }
            }
        }
        // The canvas change rides in the same list under the reserved key, so one undo restores
        // both the terrain frame and the canvas. It stores the live array reference as its before
        // value.
        entries.add(UndoHistory.HistoryEntry.of(Long.MIN_VALUE, canvas, target));
        // The 65536 limit counts the canvas entry, so at most 65535 terrain values may change in
        // one resize.
        if (entries.size() > 64 * 1024) {
            throw new IllegalArgumentException(
                    "Resize exceeds the existing undo capacity; use a smaller step.");
        }
        recordHistory(entries);
        history.record(sequence++, "Resize canvas", entries);
        updateDirtyState();
        return entries.size() - 1;
    }

    /**
     * Re-attaches a suspended terrain draft to a newly loaded world for the same identity.
     */
    public void reattachWorld(TerrainSource.HeightField newWorld, String identity) {
        // Outside suspension the call only confirms that the same world instance is still
        // attached.
        if (newWorld == null) {
            throw new IllegalArgumentException("Missing editor world.");
        }
        if (!belongsTo(identity)) {
            throw new IllegalArgumentException(
                                    "A draft belongs to another account/world/source; return to that session to save or discard it.");
        }
        if (!isSuspended()) {
            if (newWorld != world) {
                throw new IllegalArgumentException("Editor world changed; reopen the original session.");
            }
            return;
        }
        // Restoring into a world that already has its own draft would mix two drafts, so it is
        // refused.
        if (newWorld.getDraftCount() != 0) {
            throw new IllegalArgumentException(
                    "The target world already has a draft; automatic preview restore refused.");
        }
        List<UndoHistory.HistoryEntry> entries = new ArrayList<>();
        for (int[] drafted : draft) {
            for (int layer = 0; layer < 3; layer++) {
                // Layers with base equal to the edited value carry no change and are not
                // re-applied.
                if (drafted[3 + layer] == drafted[6 + layer]) {
                    continue;
                }
                int current = newWorld.valueAt(drafted[0], drafted[1], drafted[2], layer);
                // Each changed layer must still show its recorded base in the new world; otherwise
                // the edit would apply to different ground.
                if (drafted[3 + layer] != current) {
                    throw new IllegalArgumentException(
                            "Draft base changed; automatic preview restore refused.");
                }
                entries.add(
                        UndoHistory.HistoryEntry.of(
                                packKey(drafted[1], drafted[2], layer),
                                drafted[3 + layer],
                                drafted[6 + layer]));
            }
        }
        // Writes into the new world before adopting it, so a refused write leaves the editor
        // suspended on the old world. The entries are not recorded in the undo history.
        applyHistory(newWorld, entries);
        world = newWorld;
        draft = null;
    }

    /**
     * Compares terrain, placement changes and canvas with the saved markers; any difference marks
     * the editor dirty.
     */
    private void updateDirtyState() {
        Placement.PlacementPair[] currentPlacements = placementChanges();
        placementChangeCount = currentPlacements.length;
        dirty =
                !Arrays.deepEquals(getDraftTerrain(), savedDraft)
                        || !Arrays.equals(currentPlacements, savedPlacementChanges)
                        || !Arrays.equals(canvas, savedCanvas);
    }

    /**
     * Refuses two live placements on the same tile with the same kind. For kind 1 the rotation is
     * part of the key, so two such placements may share a tile if they face different ways.
     */
    private static void validatePlacements(Map placements) {
        Set<String> occupied = new HashSet<>();
        for (Placement placement : (Collection<Placement>) placements.values()) {
            // Deleted slots hold EMPTY and occupy nothing.
            if (placement == Placement.EMPTY) {
                continue;
            }
            String key =
                    placement.kind
                            + ":"
                            + placement.x
                            + ":"
                            + placement.y
                            + (placement.kind == 1
                                    ? ":" + placement.rotation
                                    : "");
            if (!occupied.add(key)) {
                throw new IllegalArgumentException(
                        "A placement already uses that tile and direction. Select it to move or delete it.");
            }
        }
    }

    /**
     * Applies to the current world; the caller records the entries in the undo history separately.
     */
    private void recordHistory(List entries) {
        applyHistory(world, entries);
    }

    public ModelData snapshot() {
        // Holds the terrain rows, the placement changes, the baseline and the live canvas;
        // restoreSnapshot reads offsetsX as the baseline and offsetsY as the target canvas.
        return new ModelData(getDraftTerrain(), placementChanges(), baseline, canvas);
    }

    /**
     * Every check runs on copies before applyDraft writes anything, so a refused snapshot leaves
     * the placements untouched. applyDraft refuses while edits are unsaved or the draft is
     * suspended.
     */
    public void restoreSnapshot(ModelData restored) {
        MapZones.checkCanvas(restored.offsetsY);
        if (!Arrays.equals(baseline, restored.offsetsX)) {
            throw new IllegalArgumentException("Draft canvas source differs from this landscape.");
        }
        if (restored.parts.length > PLACEMENT_DRAFT_LIMIT) {
            throw new IllegalArgumentException("Too many placement changes.");
        }
        // Starts from the placements loaded at construction, not the live ones, so the snapshot
        // replaces every live placement change.
        Map<Long, Placement> candidate = new LinkedHashMap<>(placementsByKey);
        Set<Long> changedKeys = new HashSet<>();
        long nextKey = nextPlacementKey;
        for (Placement.PlacementPair pair : restored.parts) {
            if (pair.first.equals(pair.second)) {
                throw new IllegalArgumentException("Unchanged placement in draft.");
            }
            // A fresh negative key is drawn for every pair; pairs that modify an existing
            // placement then switch to that placement's own key.
            long key = nextKey--;
            if (pair.first != Placement.EMPTY) {
                pair.first.validateAgainst(true, baseline);
                key = 0;
                // The original must match exactly one loaded placement. Zero matches or a second
                // match are refused, and changedKeys refuses a second pair for the same placement.
                for (Map.Entry<Long, Placement> baseEntry : placementsByKey.entrySet()) {
                    if (baseEntry.getValue().equals(pair.first)) {
                        if (key != 0) {
                            throw new IllegalArgumentException("Ambiguous original placement.");
                        }
                        key = baseEntry.getKey();
                    }
                }
                if (key == 0 || !changedKeys.add(key)) {
                    throw new IllegalArgumentException(
                            "Draft original placement differs from the source.");
                }
            }
            if (pair.second != Placement.EMPTY) {
                // The original is checked against the baseline canvas and the replacement against
                // the snapshot's canvas.
                pair.second.validateAgainst(true, restored.offsetsY);
            }
            if (pair.first != Placement.EMPTY
                    && pair.second != Placement.EMPTY
                    && pair.first.kind != pair.second.kind) {
                throw new IllegalArgumentException("Draft changes placement kind.");
            }
            candidate.put(key, pair.second);
        }
        validatePlacements(candidate);
        // Checks unchanged placements that the canvas change could reach against the new canvas.
        restoreUnchangedPlacements(candidate, baseline, restored.offsetsY);
        // Terrain and canvas are applied before the placement map is swapped in, so a terrain
        // refusal leaves placements as they were.
        applyDraft(restored.grid, restored.offsetsY);
        placementsByKeyHistory.clear();
        placementsByKeyHistory.putAll(candidate);
        nextPlacementKey = nextKey;
        // Marks the restored state as saved, since applyDraft's markSaved ran before the new
        // placements were in place.
        applySnapshot(snapshot());
    }

    /** Updates saved markers without disturbing the live editable history. */
    public void applySnapshot(ModelData saved) {
        // Copies are kept so later changes to the caller's snapshot cannot shift the saved
        // markers.
        savedDraft = deepCopy(saved.grid);
        savedPlacementChanges = saved.parts.clone();
        savedCanvas = saved.offsetsY.clone();
        updateDirtyState();
    }

    /** After a save wrote this live draft, mark it as saved. */
    public void markSaved(int[][] grid) {
        // The terrain marker comes from the caller's grid, while placements and canvas are read
        // from the live state.
        savedDraft = deepCopy(grid);
        savedPlacementChanges = placementChanges();
        savedCanvas = canvas.clone();
        updateDirtyState();
    }

    public boolean belongsTo(String candidate) {
        return identity.equals(candidate);
    }

    /**
     * Returns the placements loaded at construction, not the live edited set.
     */
    public Placement[] getAllPlacements() {
        return placementsByKey.values().toArray(new Placement[0]);
    }

    public boolean canUndo() {
        return history.canUndo();
    }

    public boolean canRedo() {
        return history.canRedo();
    }

    public int[][] getDraftTerrain() {
        // While suspended the world's changes have been cleared, so the draft copy stands in for
        // them.
        return isSuspended() ? deepCopy(draft) : world.getTerrain();
    }

    public int[] getCanvas() {
        return canvas.clone();
    }

    /**
     * Key 0 adds a new placement, and Placement.EMPTY as state deletes one. Returns the
     * placement's key, which for a new placement is freshly allocated: with nextPlacementKey at -4
     * it returns -4.
     */
    public long setPlacement(long key, Placement state) {
        if (isSuspended()) {
            throw new IllegalArgumentException("Draft is suspended.");
        }
        if (key == 0 && state == Placement.EMPTY) {
            throw new IllegalArgumentException("Select an existing placement first.");
        }
        Placement before = key == 0 ? Placement.EMPTY : placementAt(key);
        if (key != 0 && before == Placement.EMPTY) {
            throw new IllegalArgumentException("Select an existing placement first.");
        }
        if (before != Placement.EMPTY) {
            // Both the old and the new state must fit the live canvas.
            before.validateAgainst(true, canvas);
        }
        if (state != Placement.EMPTY) {
            state.validateAgainst(true, canvas);
        }
        if (before != Placement.EMPTY
                && state != Placement.EMPTY
                && before.kind != state.kind) {
            throw new IllegalArgumentException("A placement cannot change kind.");
        }
        // A no-op returns without recording history.
        if (before.equals(state)) {
            return key;
        }
        if (key == 0) {
            key = nextPlacementKey--;
        }
        Map candidate = new LinkedHashMap<>(placementsByKeyHistory);
        candidate.put(key, state);
        validatePlacements(candidate);
        int changes = 0;
        // Counts every key whose live value would differ from its loaded value, including new and
        // deleted placements.
        for (Map.Entry<Long, Placement> candidateEntry : (Set<Map.Entry<Long, Placement>>) candidate.entrySet()) {
            if (!candidateEntry.getValue().equals(placementsByKey.getOrDefault(candidateEntry.getKey(), Placement.EMPTY))) {
                changes++;
            }
        }
        if (changes > 2048) {
            throw new IllegalArgumentException("This draft has reached its 2,048 placement-change limit.");
        }
        List entries = new ArrayList<>();
        entries.add(UndoHistory.HistoryEntry.of(key, before, state));
        recordHistory(entries);
        history.record(sequence++, "Placement", entries);
        updateDirtyState();
        return key;
    }

    public Placement[] getVisiblePlacements() {
        // Live placements with deleted slots filtered out.
        return placementsByKeyHistory.values().stream().filter(placement -> placement != Placement.EMPTY).toArray(Placement[]::new);
    }

    public Placement placementAt(long key) {
        return placementsByKeyHistory.getOrDefault(key, Placement.EMPTY);
    }

    /**
     * Pairs of (loaded, live) per changed key in insertion order. A new placement pairs EMPTY with
     * itself, and a deletion pairs the original with EMPTY.
     */
    public Placement.PlacementPair[] placementChanges() {
        List entries = new ArrayList<>();
        for (Map.Entry<Long, Placement> entry : (Set<Map.Entry<Long, Placement>>) placementsByKeyHistory.entrySet()) {
            Placement committed = placementsByKey.getOrDefault(entry.getKey(), Placement.EMPTY);
            if (!committed.equals(entry.getValue())) {
                entries.add(new Placement.PlacementPair(committed, entry.getValue()));
            }
        }
        return (Placement.PlacementPair[]) entries.toArray(new Placement.PlacementPair[0]);
    }

    public int getPlacementChangeCount() {
        return placementChangeCount;
    }

    public boolean hasCanvasChange() {
        return !Arrays.equals(baseline, canvas);
    }

    public int getTileCount() {
        // While suspended this counts draft rows; otherwise it asks the world for its draft count.
        return isSuspended() ? draft.length : world.getDraftCount();
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isSuspended() {
        return draft != null;
    }

    /**
     * Moves the world's pending terrain changes into draft and clears them from the world; edits
     * are then refused until reattachWorld. A second call does nothing.
     */
    public void suspendDraft() {
        if (isSuspended()) {
            return;
        }
        draft = world.getTerrain();
        world.clearChanges();
    }

    public int undoOrRedo(boolean undo) {
        if (isSuspended()) {
            throw new IllegalArgumentException("Draft is suspended.");
        }
        // applyHistory requires each entry's before value to match the live value, so these lists
        // must already face the direction being applied.
        List<UndoHistory.HistoryEntry> entries = undo ? history.undoEntries() : history.redoEntries();
        Map values = new LinkedHashMap<>();
        for (UndoHistory.HistoryEntry entry : entries) {
            // Captures the values as they are before applying, keyed the same way as the entries,
            // and hands them to the history.
            values.put((Long) entry.key, valueAt(world, (Long) entry.key));
        }
        recordHistory(entries);
        UndoHistory.HistoryResult restored = undo ? history.undo(values) : history.redo(values);
        updateDirtyState();
        return restored.entries.size();
    }

    private void applyDraft(int[][] grid, int[] targetCanvas) {
        // Precondition: nothing unsaved and not suspended, because opening a draft clears the undo
        // history.
        if (isSuspended() || isDirty()) {
            throw new IllegalArgumentException("Save your current edits before opening a draft.");
        }
        // Each row is {plane, x, y, base0..2, value0..2}, with at most 36864 rows.
        if (grid == null || grid.length > 36 * 1024) {
            throw new IllegalArgumentException("Invalid draft size.");
        }
        Map<Long, Integer> values = new LinkedHashMap<>();
        long previous = -1;
        for (int[] cell : grid) {
            if (cell == null
                    || cell.length != 9
                    || !MapZones.isInArea(cell[0], cell[1], cell[2], 0)) {
                throw new IllegalArgumentException("Draft leaves the Sanctum canvas.");
            }
            long key = packKey(cell[1], cell[2], 0);
            // Rows must be strictly ascending by packed (x, y). Because previous starts at -1, a
            // negative packed key is refused.
            if (key <= previous) {
                throw new IllegalArgumentException("Draft tiles must be sorted and unique.");
            }
            previous = key;
            // The resize projection is only needed for changed layers outside the target canvas,
            // but it is computed for every row.
            int[] source = world.sourceAt(cell[0], cell[1], cell[2]);
            int[] sourceProjection =
                    source == null
                            ? null
                            : MapZones.applyTerrain(
                                    baseline,
                                    targetCanvas,
                                    MapZones.decodeX(cell[1]),
                                    MapZones.decodeY(cell[0], cell[2]),
                                    source);
            boolean changed = false;
            for (int layer = 0; layer < 3; layer++) {
                // Base values must equal the source, and edited values must be bytes.
                if (source == null || cell[3 + layer] != source[layer]
                        || cell[6 + layer] < 0
                        || cell[6 + layer] > 0xff) {
                    throw new IllegalArgumentException(
                            "Draft base or values do not match this landscape.");
                }
                if (cell[3 + layer] == cell[6 + layer]) {
                    continue;
                }
                if (!MapZones.isInZone(cell[0], cell[1], cell[2], layer)) {
                    throw new IllegalArgumentException("Draft changes protected ground.");
                }
                // Outside the canvas a cell may only take the value a resize requires.
                if (!MapZones.isInBoundsAt(targetCanvas, cell[0], cell[1], cell[2], layer)
                        && cell[6 + layer] != sourceProjection[layer]) {
                    throw new IllegalArgumentException(
                            "Draft changes ground outside its canvas beyond the required resize frame.");
                }
                if (layer == 2
                        && cell[6 + layer] != 0
                        && data.Definitions.getTile(cell[6 + layer] - 1) == null) {
                    throw new IllegalArgumentException("Draft contains an unknown surface.");
                }
                values.put(packKey(cell[1], cell[2], layer), cell[6 + layer]);
                changed = true;
            }
            // Every row must change at least one layer, so the grid holds no padding rows.
            if (!changed) {
                throw new IllegalArgumentException("Draft contains an unchanged tile.");
            }
        }
        // Checks the canvas frame as a whole, including frame cells the draft leaves out.
        validateResizeFrame(grid, targetCanvas);

        // Cells the live draft changed but the opened draft does not are reset to their base values.
        for (int[] cell : getDraftTerrain()) {
            for (int layer = 0; layer < 3; layer++) {
                if (cell[3 + layer] != cell[6 + layer]) {
                    // putIfAbsent keeps the opened draft's value where both drafts touch the same
                    // cell and layer.
                    values.putIfAbsent(packKey(cell[1], cell[2], layer), cell[3 + layer]);
                }
            }
        }
        List<UndoHistory.HistoryEntry> entries = new ArrayList<>();
        for (Map.Entry<Long, Integer> entry : values.entrySet()) {
            // Entries compare with the world's live value, so cells already at their target
            // produce no write.
            int current = sourceValueAt(entry.getKey());
            if (current != entry.getValue()) {
                entries.add(UndoHistory.HistoryEntry.of(entry.getKey(), current, entry.getValue()));
            }
        }
        recordHistory(entries);
        canvas = targetCanvas.clone();
        // The opened draft becomes a fresh starting point, so earlier undo records no longer
        // apply.
        history.clear();
        markSaved(grid);
    }

    private void validateResizeFrame(int[][] grid, int[] targetCanvas) {
        // With the baseline canvas kept, no frame change is required.
        if (Arrays.equals(baseline, targetCanvas)) {
            return;
        }
        // Draft rows indexed by packed (x, y) so each scanned cell can find its row.
        Map<Long, int[]> drafted = new LinkedHashMap<>();
        for (int[] cell : grid) {
            drafted.put(packKey(cell[1], cell[2], 0), cell);
        }
        int minX = Math.min(baseline[0], targetCanvas[0]) - 2;
        int minY = Math.min(baseline[1], targetCanvas[1]) - 2;
        int maxX = Math.max(baseline[2], targetCanvas[2]) + 2;
        int maxY = Math.max(baseline[3], targetCanvas[3]) + 2;
        for (int mapX = minX; mapX <= maxX; mapX++) {
            for (int mapY = minY; mapY <= maxY; mapY++) {
                if (!MapZones.isNearBox(baseline, mapX, mapY)
                        && !MapZones.isNearBox(targetCanvas, mapX, mapY)) {
                    continue;
                }
                int x = MapZones.encodeX(mapX);
                int y = MapZones.encodeY(3, mapY);
                int[] source = world.sourceAt(3, x, y);
                if (source == null) {
                    throw new IllegalArgumentException("Resize source is unavailable.");
                }
                int[] expected =
                        MapZones.applyTerrain(baseline, targetCanvas, mapX, mapY, source);
                int[] defaults = MapZones.defaultTerrain(baseline, mapX, mapY);
                int[] cell = drafted.get(packKey(x, y, 0));
                for (int layer = 0; layer < 3; layer++) {
                    if (MapZones.isInsideBox(baseline, mapX, mapY, layer)
                            && !MapZones.isInsideBox(targetCanvas, mapX, mapY, layer)
                            && source[layer] != defaults[layer]) {
                        throw new IllegalArgumentException(
                                "Resize would discard authored source terrain at "
                                        + mapX
                                        + ", "
                                        + mapY
                                        + ".");
                    }
                    // Outside the target canvas, the drafted value must equal what the resize
                    // projects, or the source value where the draft has no row.
                    if (!MapZones.isInsideBox(targetCanvas, mapX, mapY, layer)
                            && (cell == null ? source[layer] : cell[6 + layer]) != expected[layer]) {
                        throw new IllegalArgumentException(
                                "Draft omits or changes a required resize frame cell.");
                    }
                }
            }
        }
    }

    /**
     * Placements outside both canvases and still equal to their loaded value are skipped; every
     * other non-empty placement must pass validateAgainst for the active canvas.
     */
    private void restoreUnchangedPlacements(Map placements, int[] previous, int[] active) {
        for (Map.Entry<Long, Placement> entry :
                (Set<Map.Entry<Long, Placement>>) placements.entrySet()) {
            Placement placement = entry.getValue();
            if (placement == Placement.EMPTY
                    || (!MapZones.isInsideBox(previous, placement.x, placement.y, 2)
                            && !MapZones.isInsideBox(active, placement.x, placement.y, 2)
                            && placement.equals(
                                    placementsByKey.getOrDefault(entry.getKey(), Placement.EMPTY)))) {
                continue;
            }
            placement.validateAgainst(false, active);
        }
    }

    /**
     * Reads the live value on plane 3, which all packed terrain keys address.
     */
    private int sourceValueAt(long key) {
        return world.valueAt(3, keyX(key), keyY(key), keyLayer(key));
    }

    /**
     * Returns the canvas array, a Placement, or a boxed terrain value, depending on the key range.
     */
    private Object valueAt(TerrainSource.HeightField target, long key) {
        if (key == Long.MIN_VALUE) {
            return canvas;
        }
        return key < 0 ? placementAt(key) : target.valueAt(3, keyX(key), keyY(key), keyLayer(key));
    }

    private void applyHistory(
            TerrainSource.HeightField target, List<UndoHistory.HistoryEntry> entries) {
        for (UndoHistory.HistoryEntry entry : entries) {
            // For the canvas key this compares array references, so an entry's before value must
            // be the very array currently held in canvas.
            if (!Objects.equals(valueAt(target, (Long) entry.key), entry.before)) {
                throw new IllegalStateException(
                        "Editor state changed outside this history; nothing changed.");
            }
        }
        // Counted before each attempt, so the entry that failed is also rolled back.
        int changed = 0;
        try {
            for (UndoHistory.HistoryEntry entry : entries) {
                changed++;
                if ((Long) entry.key == Long.MIN_VALUE) {
                    canvas = (int[]) entry.after;
                } else if ((Long) entry.key < 0) {
                    placementsByKeyHistory.put((Long) entry.key, (Placement) entry.after);
                } else {
                    if (!target.setValue(
                            3, keyX((Long) entry.key), keyY((Long) entry.key), keyLayer((Long) entry.key),
                            (Integer) entry.after)) {
                        throw new IllegalStateException("Terrain operation was refused.");
                    }
                }
            }
        } catch (RuntimeException failure) {
            // Roll back every entry up to and including the one that failed.
            for (; changed-- > 0; ) {
                UndoHistory.HistoryEntry entry = entries.get(changed);
                try {
                    if ((Long) entry.key == Long.MIN_VALUE) {
                        canvas = (int[]) entry.before;
                    } else if ((Long) entry.key < 0) {
                        placementsByKeyHistory.put((Long) entry.key, (Placement) entry.before);
                    } else if (!target.setValue(
                                    3,
                                    keyX((Long) entry.key),
                                    keyY((Long) entry.key),
                                    keyLayer((Long) entry.key),
                                    (Integer) entry.before)
                            && target.valueAt(
                                            3,
                                            keyX((Long) entry.key),
                                            keyY((Long) entry.key),
                                            keyLayer((Long) entry.key))
                                    != (Integer) entry.before) {
                        throw new IllegalStateException("A terrain rollback field was refused.");
                    }
                } catch (RuntimeException rollbackFailure) {
                    // Rollback errors are attached to the original failure, which is rethrown.
                    failure.addSuppressed(rollbackFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Copies each row, so edits to the copy do not reach the source rows.
     */
    private static int[][] deepCopy(int[][] source) {
        int[][] copy = new int[source.length][];
        for (int index = 0; index < source.length; index++) {
            copy[index] = source[index].clone();
        }
        return copy;
    }

    private static int keyX(long key) {
        return (int) (key >>> 32);
    }

    private static int keyY(long key) {
        return (int) ((key & 0xffffffffL) >>> 2);
    }

    private static int keyLayer(long key) {
        return (int) (key & 3);
    }

    /** Packs x into the high 32 bits and y and the two-bit layer into the low bits. */
    private static long packKey(int x, int y, int layer) {
        // Example: packKey(5, 7, 2) = (5 << 32) | 28 | 2 = 21474836510, and keyX, keyY and
        // keyLayer give 5, 7 and 2 back.
        return ((long) x << 32) | ((long) y << 2) | layer;
    }
}
