/*
 * Keeps one process-wide lighting state and rebuilds it as needed each frame. renderFrame drives
 * each frame: it applies any queued level, calibrates the frame budget once and checks client
 * settings to decide whether lights may draw. It then hashes the light inputs and compares cached
 * settings to choose a full rebuild, an incremental one limited to the cells whose sorted light
 * keys changed, or none. rebuild turns wall entries from addEntry, hatch segments, lit-cell edges
 * and sprites into samples in the shared LightGrid; updateEntries then relights entities within a
 * time budget and updateShade animates the flicker table read by shade. reset clears the collected
 * entries and plane layers, fillMaps and fillMapIfReady refill the layers that isLit reads, and
 * any error routes to fail, which turns lighting off for the session.
 */
package app.lighting;

import java.util.Arrays;
import model.Action;
import orsc.ClientConfig;
import data.Definitions;

/**
 * All members are static, so the class holds a single lighting state for the process and is never
 * instantiated here.
 */
public abstract class WorldLights {
    static volatile boolean enabled = true;

    static volatile boolean debugView;

    private static final String[] levelNames = {
            "Off", "Soft", "Full"
    };
    private static final String[] levelIds = {
            "off", "soft", "full"
    };
    /**
     * Percentage applied to face strength per level (Off, Soft, Full); faceStrength multiplies by
     * it, so Off gives 0 and Soft 60 percent.
     */
    static final int[] levelBrightness = {
            0, 60, 100
    };
    /**
     * Percentage applied to light strength and colour in addLight for the detail level stored by
     * rebuild; Soft keeps 90 percent.
     */
    static final int[] shadeStrength = {
            0, 90, 100
    };
    /**
     * User-chosen index into levelNames, starting at Full; effectiveLevel may report less while
     * the budget or session store holds it down.
     */
    private static int level = 2;

    /**
     * A queued level, with -1 meaning none; renderFrame applies it once and clears it.
     */
    private static volatile int pendingLevel = -1;

    private static final FrameBudget frameBudget = new FrameBudget();

    private static long timerResolutionNs = -1;

    private static final TriggerState sessionStore = new TriggerState(20000, 1000);

    /**
     * 72 brightness factors, 9 rows by 8 columns, where 256 is neutral; updateShade rewrites them
     * each frame and shade reads them.
     */
    private static final int[] brightnessTable = new int[72];

    static {
        for (int i = 0; i < brightnessTable.length; i++) {
            brightnessTable[i] = 256;
        }
    }

    /**
     * Per-row flicker amplitude added to 256; rows 0 and 1 are 0 and stay neutral.
     */
    private static final int[] amplitudeTable = {
            0, 0, 26, 13, 13, 13, 15, 15, 13
    };

    /**
     * Per-row sine period in frameTimeNs units; rows with 0 use the random walk in interpolateTint
     * instead.
     */
    private static final int[] periodTable = {
            0, 0, 0, 0, 1500, 3000, 2000, 2000, 2800
    };
    /**
     * lastTimeTable, durationTable, fromTable and toTable hold one random-walk segment per
     * brightness slot: its start time, length, start value and target.
     */
    private static final long[] lastTimeTable = new long[72];

    private static final int[] durationTable = new int[72];

    private static final int[] fromTable = new int[72];

    private static final int[] toTable = new int[72];
    /**
     * Seed of the linear congruential generator in nextRandom; the state is shared, so call order
     * changes the sequence.
     */
    private static int randomState = 625_341_585;

    /**
     * Set by fail and never cleared in this class; while set, effectiveLevel reports 0 and
     * renderFrame skips drawing.
     */
    private static boolean disabledFlag;

    static volatile boolean lightingOn;

    private static boolean drawingPaused;

    /**
     * Time slice for updateEntries, multiplied by 1000 to give the nanosecond budget: 1500 gives
     * 1,500,000 ns.
     */
    static int budgetMs = 1500;

    private static final int MAX_ENTRIES = 4096;

    /**
     * Parallel arrays for wall entries from addEntry; slot i of each belongs to the same entry and
     * only the first entryCount slots are valid.
     */
    private static final int[] entryFrame = new int[MAX_ENTRIES];

    private static final int[] entryModel = new int[MAX_ENTRIES];

    private static final int[] entryX1 = new int[MAX_ENTRIES];
    private static final int[] entryY1 = new int[MAX_ENTRIES];
    private static final int[] entryX2 = new int[MAX_ENTRIES];
    private static final int[] entryY2 = new int[MAX_ENTRIES];

    private static final int[] entryHeight1 = new int[MAX_ENTRIES];
    private static final int[] entryHeight2 = new int[MAX_ENTRIES];

    private static final int[] entryTint = new int[MAX_ENTRIES];
    private static int entryCount;
    private static int droppedCount;

    /**
     * Per-plane 96 by 96 cell layers indexed x * 96 + y, filled by fillMaps or fillMapIfReady;
     * mapReady marks which planes hold data.
     */
    private static final byte[][] solidMaps = new byte[3][9216];
    private static final byte[][] shadowMaps = new byte[3][9216];

    private static final boolean[] mapReady = new boolean[3];
    /**
     * Cells of the current plane marked lit by markLitCells; rebuild places edge lights where a
     * lit cell borders a dark one.
     */
    private static final byte[] litCells = new byte[9216];
    private static int litCellCount;
    private static int pendingTier;
    private static boolean reuseCache;

    /**
     * Tile bounds gathered by extendBounds since the last rebuild; the MAX and MIN values mean
     * empty, and renderFrame restores them after each rebuild.
     */
    private static int minX = Integer.MAX_VALUE;
    private static int minY = Integer.MAX_VALUE;
    private static int maxX = Integer.MIN_VALUE;
    private static int maxY = Integer.MIN_VALUE;

    static final LightGrid scene = new LightGrid();

    /**
     * Bumped by bumpMutation; any change forces a full rebuild in renderFrame.
     */
    private static int mutationCount;
    /**
     * Serial of the current rebuild generation, stamped on entities by updateEntries; it skips 0
     * when it wraps.
     */
    private static int frameSerial = 1;
    /**
     * Serial of the last incremental rebuild, or -1 after a full one; updateEntries uses it to
     * skip entities outside the dirty region.
     */
    private static int lastRebuildSerial = -1;
    private static int boundsUpdates;
    /**
     * cachedMutation through cachedNight record what the last rebuild used; renderFrame compares
     * them against the current values to decide whether to rebuild.
     */
    private static int cachedMutation = -1;
    private static long cachedHash;
    private static int cachedBounds = -1;
    private static int cachedLevel = -1;
    private static int cachedSetting1 = -1;
    private static int cachedSetting2 = -1;
    private static int cachedPlane = -1;
    private static int cachedMode = -1;
    private static int cachedVariant = -1;
    private static boolean cachedNight;
    private static volatile int variant;
    private static int detailLevel;

    private static int frameCount;
    private static int levelChanges;
    private static int rebuildCount;
    private static int partialCount;
    private static int deferredCount;
    private static int errorCount;
    private static int lastEntryCount;
    private static int scanCount;
    private static double totalScanMs;
    private static double lastScanMs;
    private static double peakScanMs;
    private static int lastCostSum;
    private static int overBudgetCount;
    private static int skippedCount;
    private static double lastRebuildMs;
    private static double lastFrameMs;
    private static int lastStepMs;
    private static int lastCameraX;
    private static int lastCameraY;
    private static int vertexCount;
    private static int lightPercent = 100;

    /**
     * Ring buffers of the last 128 frame timings, split by whether lights were drawing; each
     * running index is taken modulo the size.
     */
    private static final int FRAME_TIME_SAMPLES = 128;
    private static final int[] lightFrameMs = new int[FRAME_TIME_SAMPLES];
    private static final int[] plainFrameMs = new int[FRAME_TIME_SAMPLES];
    private static int lightFrameIndex;
    private static int plainFrameIndex;
    private static final int[] edgeMs = new int[FRAME_TIME_SAMPLES];
    private static int edgeIndex;

    private static long frameTime;
    private static int markedFaceCount;
    private static volatile int pendingCount;

    private static String statusText = "";
    private static int sortedCount;

    private static String lastStats = "null";
    private static String lastError;
    private static volatile String notice;

    /**
     * Message handed out by takeMessage or takeStats; writes to it happen under the sessionStore
     * lock.
     */
    private static String pendingMessage;
    /**
     * Cell region cleared by the last incremental rebuild, set by mergeKeys; 100000 for the
     * minimums and -100000 for the maximums means empty.
     */
    private static int regionMinX;
    private static int regionMinY;
    private static int regionMaxX;
    private static int regionMaxY;

    /**
     * Advances the generator with wrapping int arithmetic and returns 16 bits taken from bit 8
     * upward, reduced modulo bound, so the result lies in 0..bound-1; bound must be positive.
     */
    private static int nextRandom(int bound) {
        randomState = randomState * 1_103_515_245 + 12_345;
        return ((randomState >>> 8) & 0xffff) % bound;
    }

    /**
     * Random-walk flicker for one brightness slot: each segment eases from fromTable to toTable
     * over 42 to 62 time units. The walk restarts from 0 when the slot is unset, when its segment
     * start is more than 1000 units old, or when time went backwards. Otherwise whole elapsed
     * segments are stepped over, and each new target takes the sign opposite to the previous
     * target.
     */
    private static int interpolateTint(int index, long timeNs, int maxOffset) {
        if (durationTable[index] <= 0 || timeNs - lastTimeTable[index] > 1_000L || timeNs < lastTimeTable[index]) {
            lastTimeTable[index] = timeNs;
            durationTable[index] = 42 + nextRandom(21);
            fromTable[index] = 0;
            toTable[index] = randomPeriod(maxOffset, (index & 1) == 0);
        }
        while (timeNs - lastTimeTable[index] >= durationTable[index]) {
            lastTimeTable[index] += durationTable[index];
            durationTable[index] = 42 + nextRandom(21);
            fromTable[index] = toTable[index];
            toTable[index] = randomPeriod(maxOffset, fromTable[index] < 0);
        }
        // progress runs 0..255 through the current segment; the smoothstep maps 64 to 40 and 128
        // to 128, so the tint eases in and out of each target.
        int progress = (int) ((timeNs - lastTimeTable[index]) * 256L / durationTable[index]);
        // smoothstep easing in 8-bit fixed point
        progress = progress * progress * (768 - progress * 2) >> 16;
        // Example: from -10 to 20 with eased progress 128 gives -10 + (30 * 128 >> 8) = 5.
        return fromTable[index] + (((toTable[index] - fromTable[index]) * progress) >> 8);
    }

    /**
     * Stores frame timings in the ring buffers, dividing the nanosecond inputs by 1000 and
     * clamping to int. Only while lights draw does it feed the frame budget. When the budget
     * reports a step down, it counts it, logs the budget state and sets a notice saying a click
     * restores the level.
     */
    public static void recordFrame(long planNs, int cameraX, int cameraY, long renderNs) {
        int planMs = (int) Math.min(Integer.MAX_VALUE, planNs / 1_000L);
        if (lightingOn) {
            lightFrameMs[lightFrameIndex++ % FRAME_TIME_SAMPLES] = planMs;
            int renderMs = (int) Math.min(Integer.MAX_VALUE, renderNs / 1_000L);
            lastStepMs = renderMs;
            edgeMs[edgeIndex++ % FRAME_TIME_SAMPLES] = renderMs;
            if (frameBudget.recordFrame(renderNs, frameBudget.overBudget(level), frameTime)) {
                overBudgetCount++;
                // Read after recordFrame so the message names the level the budget has just
                // stepped to; 0 selects the paused wording.
                int stepped = frameBudget.overBudget(level);
                System.out.println("World lights: over the frame budget ("
                        + frameBudget.toJson() + "), stepping to "
                        + levelName(stepped) + " for this session");
                notice = (stepped == 0
                        ? "Lighting paused to keep the game smooth. Click it to restore."
                        : "Lighting lowered to Soft to keep the game smooth. Click it to restore.");
            }
        } else {
            plainFrameMs[plainFrameIndex++ % FRAME_TIME_SAMPLES] = planMs;
        }
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * With commit false, returns the store's fallback value for the given reason; with commit
     * true, stores the reason and returns null. Both paths hold the sessionStore lock, the same
     * lock that guards pendingMessage.
     */
    public static String sessionValue(String fallbackReason, boolean commit) {
        synchronized (sessionStore) {
            if (!commit) {
                return sessionStore.fallbackIfPending(fallbackReason);
            }
            sessionStore.setReason(fallbackReason);
            return null;
        }
    }

    /**
     * Unknown or null names fall back to Off on low-end devices and to Full otherwise. Unlike
     * setLevel, this resets neither the frame budget nor the session store.
     */
    public static void setLevelFromName(String name) {
        int index = levelIndex(name);
        if (index < 0) {
            index = ClientConfig.isLowEndDevice() ? 0 : 2;
        }
        level = index;
    }

    public static void setBudget(int renderMs, int coalesceWindow) {
        frameBudget.setViewSize(renderMs, coalesceWindow);
    }

    /**
     * Queues one wall segment for the next rebuild, skipping ids with no light model and counting
     * drops once 4096 entries are held. Heights at or below -80000 are shifted up by 80000 before
     * they are stored.
     */
    static void addEntry(int plane, int modelId, int x, int y, int endX, int endY, int h1, int h2, int tint) {
        if (LightSources.modelFor(modelId, false, true) == -1) {
            return;
        }
        if (entryCount >= MAX_ENTRIES) {
            droppedCount++;
            return;
        }
        if (h1 <= -80000) {
            h1 += 80000;
        }
        if (h2 <= -80000) {
            h2 += 80000;
        }
        int i = entryCount++;
        entryFrame[i] = plane;
        entryModel[i] = modelId;
        entryX1[i] = x;
        entryY1[i] = y;
        entryX2[i] = endX;
        entryY2[i] = endY;
        entryHeight1[i] = h1;
        entryHeight2[i] = h2;
        entryTint[i] = tint;
    }

    /**
     * Matches after trimming and lowercasing, so " Soft " gives 1; null or unknown ids give -1.
     */
    public static int levelIndex(String id) {
        if (id == null) {
            return -1;
        }
        id = id.trim().toLowerCase();
        for (int i = 0; i < levelIds.length; i++) {
            if (levelIds[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // Walks the old and new sorted light keys together and widens the dirty region around every key that differs.
    private static boolean mergeKeys(long[] oldKeys, int oldCount) {
        // newKeys is the array sortKeys just filled; renderFrame swapped the arrays beforehand, so
        // oldKeys still holds the previous rebuild's keys.
        long[] newKeys = sortedKeys;
        int newCount = sortedCount;
        int x1 = minX;
        int y1 = minY;
        int x2 = maxX;
        int y2 = maxY;
        // The region starts from the tile bounds recorded by extendBounds, padded by 6 cells, when
        // any were recorded.
        if (x1 <= x2) {
            x1 -= 6;
            y1 -= 6;
            x2 += 6;
            y2 += 6;
        }
        int i = 0;
        int j = 0;
        int changed = 0;
        // Both lists are sorted, so a two-pointer merge pairs equal keys and treats each unmatched
        // key on either side as a change; an exhausted list reads as Long.MAX_VALUE.
        while (i < oldCount || j < newCount) {
            long a = i < oldCount ? oldKeys[i] : Long.MAX_VALUE;
            long b = j < newCount ? newKeys[j] : Long.MAX_VALUE;
            if (a == b) {
                i++;
                j++;
                continue;
            }
            long key;
            if (a < b) {
                key = a;
                i++;
            } else {
                key = b;
                j++;
            }
            changed++;
            // Keys store cell + 256, so cx - 262 is six cells below the light and cx - 250 six
            // above: a light at cell 10 (stored as 266) widens the region to 4..16.
            int cx = (int) ((key >>> 10) & 0x3ff);
            int cy = (int) (key & 0x3ff);
            if (cx - 262 < x1) {
                x1 = cx - 262;
            }
            if (cy - 262 < y1) {
                y1 = cy - 262;
            }
            if (cx - 250 > x2) {
                x2 = cx - 250;
            }
            if (cy - 250 > y2) {
                y2 = cy - 250;
            }
        }
        lastEntryCount = changed;
        // More than 96 changes returns false, and the caller then clears the whole grid. With no
        // changes and no recorded bounds, the region is marked empty and nothing is cleared. Any
        // change sets x1 below x2, so x1 > x2 can only happen when nothing changed.
        if (changed > 96 || x1 > x2) {
            if (changed == 0 && x1 > x2) {
                regionMinX = regionMinY = 100000;
                regionMaxX = regionMaxY = -100000;
                return true;
            }
            return false;
        }
        regionMinX = x1;
        regionMinY = y1;
        regionMaxX = x2;
        regionMaxY = y2;
        // Clears one extra cell around the region before the grid is redrawn.
        scene.clearRegion(x1 - 1, y1 - 1, x2 + 1, y2 + 1);
        return true;
    }

    /**
     * Out-of-range modes map to "off".
     */
    public static String levelId(int mode) {
        return levelIds[(mode < 0 || mode >= levelIds.length) ? 0 : mode];
    }

    private static String formatMs(double value) {
        // Rounds to three decimals, so 1.23456 becomes 1.235.
        return String.valueOf(Math.round(value * 1_000.0) / 1_000.0);
    }

    /**
     * Drops all queued wall entries, lit cells and plane layers. keepQueue is stored as
     * reuseCache, which rebuild and hashInputs later pass to LightSources.modelFor.
     */
    public static void reset(boolean keepQueue) {
        entryCount = 0;
        droppedCount = 0;
        litCellCount = 0;
        reuseCache = keepQueue;
        for (int i = 0; i < 3; i++) {
            mapReady[i] = false;
        }
        for (int i = 0; i < litCells.length; i++) {
            litCells[i] = 0;
        }
    }

    public static void bumpMutation() {
        mutationCount++;
    }

    /**
     * Times collision.render with lights on and then off for each frame, and stores a JSON summary
     * in lastStats. lightingOn is forced for each pass and restored in finally, even if render
     * throws. Percentiles index the sorted arrays directly, so frames must be at least 1: with 20
     * frames the median is index 10, p90 is index 18 and p95 is index 19.
     */
    public static void benchmark(Collision collision, int frames, int tilesWide, int tilesHigh, Runnable stepBetween) {
        if (!lightingOn) {
            lastStats = "{\"error\":\"lights are not drawing\"}";
            return;
        }
        boolean previous = lightingOn;
        long[] w = new long[frames];
        long[] wo = new long[frames];
        long[] light = new long[frames];
        long[] edge = new long[frames];
        int litFaces = 0;
        int tintPixels = 0;
        try {
            for (int i = 0; i < frames; i++) {
                lightingOn = true;
                collision.prepare();
                long t0 = System.nanoTime();
                collision.render(-113);
                w[i] = System.nanoTime() - t0;
                if (stepBetween != null) {
                    stepBetween.run();
                }
                light[i] = collision.lightNanos;
                edge[i] = collision.edgeNanos;
                // Face and pixel counts keep only the last frame's values.
                litFaces = collision.litFaces;
                tintPixels = collision.tintedPixels;
                lightingOn = false;
                long t1 = System.nanoTime();
                collision.render(-113);
                wo[i] = System.nanoTime() - t1;
                if (stepBetween != null) {
                    stepBetween.run();
                }
            }
        } finally {
            lightingOn = previous;
        }
        // Each array is sorted on its own, so the light and edge percentiles need not come from
        // the same frame as the render percentiles.
        Arrays.sort(w);
        Arrays.sort(wo);
        Arrays.sort(light);
        Arrays.sort(edge);
        int mid = frames / 2;
        double wM = w[mid] / 1_000_000.0;
        double woM = wo[mid] / 1_000_000.0;
        double wP = w[frames * 9 / 10] / 1_000_000.0;
        double woP = wo[frames * 9 / 10] / 1_000_000.0;
        double wA = 0;
        double woA = 0;
        for (int i = 0; i < frames; i++) {
            wA += w[i];
            woA += wo[i];
        }
        double wAM = wA / (frames * 1_000_000.0);
        double woAM = woA / (frames * 1_000_000.0);
        lastStats = "{\"frames\":" + frames
                + ",\"width\":" + tilesWide + ",\"height\":" + tilesHigh
                + ",\"mode\":\"" + levelName(frameBudget.overBudget(level)) + "\""
                + ",\"litFaces\":" + litFaces + ",\"tintedPixels\":" + tintPixels
                + ",\"onMedianMs\":" + formatMs(wM) + ",\"offMedianMs\":" + formatMs(woM)
                + ",\"onP90Ms\":" + formatMs(wP) + ",\"offP90Ms\":" + formatMs(woP)
                + ",\"onMeanMs\":" + formatMs(wAM) + ",\"offMeanMs\":" + formatMs(woAM)
                + ",\"costMedianMs\":" + formatMs(wM - woM)
                + ",\"costMeanMs\":" + formatMs(wAM - woAM)
                + ",\"lightMedianMs\":" + formatMs(light[mid] / 1_000_000.0)
                + ",\"lightP95Ms\":" + formatMs(light[Math.min(frames - 1, frames * 95 / 100)] / 1_000_000.0)
                + ",\"edgePassMedianMs\":" + formatMs(edge[mid] / 1_000_000.0) + "}";
    }

    /**
     * Marks each cell whose tile on the plane is a lit tile, and counts every mark.
     */
    private static void markLitCells(HeightField map, int plane) {
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                if (LightSources.isLitTile(map.tileAt(x, y, plane))) {
                    litCells[x * 96 + y] = 1;
                    litCellCount++;
                }
            }
        }
    }

    /**
     * Fills the solid and shadow layers for planes 0 to 2 from the height field: a solid cell has
     * solidAt above 0, and a shadow cell has a positive tile code other than 8. With mark set, it
     * also records the plane and marks lit cells, even for planes outside 0..2. Any throwable
     * turns lighting off through fail.
     */
    static void fillMaps(HeightField map, int plane, boolean mark) {
        try {
            if (mark) {
                pendingTier = plane;
            }
            if (plane >= 0 && plane <= 2) {
                byte[] solid = solidMaps[plane];
                byte[] shadow = shadowMaps[plane];
                for (int x = 0; x < 96; x++) {
                    for (int y = 0; y < 96; y++) {
                        int cell = x * 96 + y;
                        solid[cell] = (byte) (map.solidAt(x, y) > 0 ? 1 : 0);
                        int code = map.tileAt(x, y, plane);
                        shadow[cell] = (byte) (code > 0 && code != 8 ? 1 : 0);
                    }
                }
                mapReady[plane] = true;
                if (mark) {
                    markLitCells(map, plane);
                }
            } else if (mark) {
                markLitCells(map, plane);
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * Fills the layer above the given plane on demand, only for planes 0 and 1 and only while that
     * layer is not ready. The layer is marked ready only when fillLayer returns true, so a false
     * result is retried on the next call.
     */
    static void fillMapIfReady(HeightField map, int screenX, int screenY, int plane) {
        if (map == null || plane + 1 < 1 || plane + 1 > 2 || mapReady[plane + 1]) {
            return;
        }
        try {
            if (map.fillLayer(screenX, screenY, plane + 1, solidMaps[plane + 1], shadowMaps[plane + 1])) {
                mapReady[plane + 1] = true;
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * Switching to Off first closes the session in the store and queues any message it returns.
     */
    private static void applyLevel(int mode) {
        if (mode == 0) {
            saveLevel();
        }
        level = mode;
    }

    /**
     * For example, "Soft (auto)" when Full was chosen and the budget stepped it down.
     */
    public static String levelLabel() {
        return levelName(effectiveLevel()) + (isAuto() ? " (auto)" : "");
    }

    public static boolean isLightingAllowed() {
        return ClientState.lightingAllowed();
    }

    /**
     * A chosen Off stays Off. A session disabled by an error or tripped in the store reads as Off;
     * otherwise the frame budget may lower the chosen level.
     */
    public static int effectiveLevel() {
        if (level == 0) {
            return 0;
        }
        if (disabledFlag || sessionStore.isTripped()) {
            return 0;
        }
        return frameBudget.overBudget(level);
    }

    static int tierFor(boolean bright) {
        return bright ? 2 : 3;
    }

    /**
     * Scales the intensity held in bits 8 and up of the grid colour by lightStrength (55 percent),
     * caps it at 160 and keeps the low 4 bits. Intensities that scale to 4 or less give 0.
     * Example: intensity 200 becomes 110 and is returned as (colour & 0xf) | 110 << 8.
     */
    static int lightColor(int starColour, int heightFactor, int tier) {
        if (lightStrength <= 0) {
            return 0;
        }
        int colour = scene.sampleColor(starColour, heightFactor - 56, tier);
        if (colour == 0) {
            return 0;
        }
        int value = (colour >>> 8) * lightStrength / 100;
        return value > 4 ? (colour & 0xf) | Math.min(160, value) << 8 : 0;
    }

    private static boolean calibrated;

    /**
     * With HashNoise enabled, every slot is neutral. Otherwise rows with amplitude 0 stay at 256,
     * and rows with a period follow a sine whose phase is offset by column and row so the slots
     * don't pulse together. The remaining rows use the random walk.
     */
    private static void updateShade(long frameTimeNs) {
        if (HashNoise.enabled) {
            for (int i = 0; i < brightnessTable.length; i++) {
                brightnessTable[i] = 256;
            }
            return;
        }
        for (int row = 0; row < 9; row++) {
            int amplitude = amplitudeTable[row];
            for (int col = 0; col < 8; col++) {
                int index = row * 8 + col;
                if (amplitude == 0) {
                    brightnessTable[index] = 256;
                    continue;
                }
                int period = periodTable[row];
                if (period > 0) {
                    double angle = frameTimeNs * 6.283185307179586 / period + (col * 2.399 + row * 0.7);
                    int tint = (int) Math.round(Math.sin(angle) * amplitude);
                    brightnessTable[index] = 256 + tint;
                } else {
                    int tint = interpolateTint(index, frameTimeNs, amplitude);
                    brightnessTable[index] = 256 + tint;
                }
            }
        }
    }

    private static final int[] faceHits = new int[18];

    /**
     * Reads LightSources.offsetTables for the model at slot plane, except that plane 0 with lit
     * set uses slot 1, then scales by the detail level: a table value of 50 at Soft gives 30.
     */
    private static int faceStrength(int model, int plane, boolean lit, int detail) {
        int slot = (plane != 0 || !lit) ? plane : 1;
        return LightSources.offsetTables[model][slot] * levelBrightness[detail] / 100;
    }

    /**
     * Returns a random magnitude from a third of maxOffset up to maxOffset, negative unless
     * bright: maxOffset 26 gives 8..26.
     */
    private static int randomPeriod(int maxOffset, boolean bright) {
        int low = maxOffset / 3;
        int value = low + nextRandom(maxOffset - low + 1);
        return bright ? value : -value;
    }

    /**
     * Adds one sample to the grid and returns its index, or -1 when offset is not positive or the
     * grid rejects the sample. Strength and colour come from the model tables scaled by the detail
     * level's shadeStrength and by ambient; at Soft with ambient 1 the factor is 0.9. The radius
     * is the larger of the two times spread and lightPercent, and offset scales the height.
     * Accepted samples are counted per model in faceHits.
     */
    private static int addLight(int model, float x, float z, float y, int offset, float dirX, float dirY, float ambient, float spread) {
        if (offset <= 0) {
            return -1;
        }
        float factor = shadeStrength[detailLevel] * ambient / 100f;
        float strength = LightSources.heights[model] * factor;
        float red = LightSources.offsets[model] * factor;
        float radius = Math.max(strength, red) * spread * lightPercent / 100f;
        float height = LightSources.widths[model] * offset / 100f;
        int i = scene.addSample(model, x, z, y, strength, red, radius, height, dirX, dirY);
        if (i >= 0) {
            faceHits[model]++;
        }
        return i;
    }

    public static int takePendingCount() {
        int count = pendingCount;
        pendingCount = 0;
        return count;
    }

    private static void addSprite(HeightField map, int plane, int tier, int detail, int spriteId, int tileX, int tileY, int rotation) {
        // The light group holds model, x offset, lift, y offset and the two footprint spans in
        // slots 0 to 5; ids without a group add nothing.
        int[] light = LightSources.getLightGroup(spriteId);
        if (light == null) {
            return;
        }
        int spanX = light[4];
        int spanY = light[5];
        // Rotations other than 0 and 4 turn the footprint a quarter, so the spans swap.
        if (rotation != 0 && rotation != 4) {
            spanX = spanY;
            spanY = light[4];
        }
        // At 128 units per tile, a one-tile sprite at tile 10 centres at (20 + 1) * 64 = 1344.
        int centreX = (tileX * 2 + spanX) * 64;
        int centreY = (tileY * 2 + spanY) * 64;
        // Each rotation step is an eighth of a turn (32 of 256), and the offset is rotated about
        // the centre, so rotation 2 moves offset (10, 0) to about (0, -10).
        double angle = ((rotation * 32) & 255) * (Math.PI * 2 / 256);
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        int offsetX = light[1];
        int offsetY = light[3];
        int model = light[0];
        float x = centreX + (float) (offsetX * cosine + offsetY * sine);
        float y = centreY + (float) (offsetY * cosine - offsetX * sine);
        int cx = tileX + spanX / 2;
        int cy = tileY + spanY / 2;
        // The middle coordinate is vertical: the negated ground height at the centre minus the
        // lift, or just minus the lift without a map.
        addLight(model, x, -(map != null ? map.heightAt(centreX, centreY) : 0) - light[2], y,
                faceStrength(model, tier, isLit(plane, cx, cy), detail), 0f, 0f, 1f, 1.25f);
    }

    /**
     * Returns and clears the pending message under the store lock.
     */
    public static String takeMessage() {
        synchronized (sessionStore) {
            String message = pendingMessage;
            pendingMessage = null;
            return message;
        }
    }

    /**
     * Places lights for one wall segment given in 128-per-tile units. Segments shorter than 1 unit
     * are skipped. The points 64 units either side of the midpoint, along the perpendicular, are
     * tested with isLit to find which sides are covered. bright means the wall sits on a plane
     * below the viewed one.
     */
    private static void addFace(int model, int viewPlane, int plane, int tier, int detail,
                                int x1, int z1, int x2, int z2, int y1, int y2, int radius) {
        float midX = (x1 + x2) * 0.5f;
        float midZ = (z1 + z2) * 0.5f;
        float midY = (y1 + y2) * 0.5f;
        float dx = x2 - x1;
        float dz = z2 - z1;
        float length = (float) Math.sqrt(dx * dx + dz * dz);
        if (length < 1) {
            return;
        }
        float ux = dx / length;
        float uz = dz / length;
        // Sample the tiles on either side of the wall to see which side is covered.
        boolean insideA = isLit(viewPlane, LightGrid.toCell(midX - uz * 64f),
                LightGrid.toCell(midZ + ux * 64f));
        boolean insideB = isLit(viewPlane, LightGrid.toCell(midX + uz * 64f),
                LightGrid.toCell(midZ - ux * 64f));
        boolean bright = viewPlane > plane;
        // Model 3 always gets one light 48 units out on each side; if its strength is not
        // positive, addLight adds nothing.
        if (model == 3) {
            int strength = faceStrength(model, tier,
                    insideA || insideB ? true : false, detail);
            float reach = 48f;
            float lift = midY - radius * 0.4f;
            addLight(model, midX - uz * reach, lift, midZ + ux * reach, strength, 0f, 0f, 1f, 1.1f);
            addLight(model, midX + uz * reach, lift, midZ - ux * reach, strength, 0f, 0f, 1f, 1.1f);
            return;
        }
        int strength = faceStrength(model, tier,
                insideA || insideB ? true : false, detail);
        if (strength <= 0) {
            return;
        }
        // With one side covered, a single light is aimed at the open side, plus an opposite fill
        // light when not bright. With neither side covered, half-strength lights go on both sides.
        // With both sides covered, only a non-bright model 0 wall gets two half-strength model 1
        // lights 100 units out.
        if (insideA != insideB) {
            float dirX = insideA ? uz : -uz;
            float dirY = insideA ? -ux : ux;
            addSide(model, midX, midZ, midY, radius, dirX, dirY, strength, bright, !bright);
        } else if (!insideA) {
            addSide(model, midX, midZ, midY, radius, -uz, ux, strength / 2, bright, false);
            addSide(model, midX, midZ, midY, radius, uz, -ux, strength / 2, bright, false);
        } else if (!bright && model == 0) {
            float reach = 100f;
            float lift = midY - radius * 0.5f;
            addLight(1, midX - uz * reach, lift, midZ + ux * reach, strength / 2, 0f, 0f, 1f, 1.1f);
            addLight(1, midX + uz * reach, lift, midZ - ux * reach, strength / 2, 0f, 0f, 1f, 1.1f);
        }
    }

    /**
     * Returns a pending notice first and clears it. Otherwise, once the store reports a consumed
     * fallback, it gives the paused message only while the session is tripped, a level is chosen
     * and lighting is allowed.
     */
    public static String takeNotice() {
        String message = notice;
        if (message != null) {
            notice = null;
            return message;
        }
        synchronized (sessionStore) {
            if (!sessionStore.consumeFallback()) return null;
        }
        if (sessionStore.isTripped() && level != 0 && isLightingAllowed()) {
            return "Lighting paused: the last session ended early. Click it to resume.";
        }
        return null;
    }

    /**
     * Lights one side of a wall in direction (dx, dz). Model 2 gets a single plain light 40 units
     * out. Other models get a directional model 0 light, at 70 percent strength with a wider
     * spread when bright; omni adds a model 1 fill light 100 units behind the wall.
     */
    private static void addSide(int model, float midX, float midZ, float midY, int radius,
                                float dx, float dz, int strength, boolean bright, boolean omni) {
        if (model == 2) {
            float reach = 40f;
            float lift = midY - radius * 0.45f;
            addLight(model, midX + dx * reach, lift, midZ + dz * reach, strength, 0f, 0f, 1f, 1.2f);
            return;
        }
        if (bright) {
            float reach = 40f;
            addLight(0, midX + dx * reach, midY - radius * 0.45f, midZ + dz * reach,
                    strength * 70 / 100, dx, dz, 1.35f, 2.2f);
        } else {
            float reach = 40f;
            addLight(0, midX + dx * reach, midY - radius * 0.45f, midZ + dz * reach,
                    strength, dx, dz, 1f, 1.15f);
        }
        if (omni) {
            float reach = 100f;
            float lift = midY - radius * 0.5f;
            addLight(1, midX - dx * reach, lift, midZ - dz * reach, strength, 0f, 0f, 1f, 1.1f);
        }
    }

    /**
     * True when a chosen level is currently held lower by an error, a tripped session or the frame
     * budget.
     */
    public static boolean isAuto() {
        if (level == 0) {
            return false;
        }
        return disabledFlag || sessionStore.isTripped()
                || (frameBudget.overBudget(level) < level);
    }

    /**
     * Recomputes lights for collision entities not yet stamped with frameSerial. Removed entities
     * lose their face lights. After an incremental rebuild, entities stamped in that rebuild whose
     * bounds fail withinBounds against the dirty region, padded by one cell, are only restamped.
     * Timing starts at the first entity that needs work; once budgetMs has passed, the rest are
     * counted as deferred and left unstamped, so a later frame picks them up.
     */
    private static void updateEntries(Collision collision) {
        int count = collision.entityCount();
        long budget = budgetMs * 1_000L;
        long t0 = -1;
        int scanned = 0;
        int faces = 0;
        int deferred = 0;
        for (int i = 0; i < count; i++) {
            LightRequest entry = collision.entityAt(i);
            if (entry == null || entry.serial == frameSerial) {
                continue;
            }
            if (entry.removed) {
                entry.faceLights = null;
                entry.serial = frameSerial;
                continue;
            }
            if (lastRebuildSerial > 0 && entry.serial == lastRebuildSerial
                    && !LightGrid.withinBounds(entry.cellBounds,
                    regionMinX - 1, regionMinY - 1, regionMaxX + 1, regionMaxY + 1)) {
                entry.serial = frameSerial;
                continue;
            }
            if (t0 < 0) {
                t0 = System.nanoTime();
            } else if (System.nanoTime() - t0 > budget) {
                deferred++;
                continue;
            }
            entry.serial = frameSerial;
            faces += scene.computeLight(entry);
            scanned++;
        }
        deferredCount = deferred;
        // Stats update only when some entity was scanned: lastCostSum holds how many were
        // computed, and skippedCount the summed computeLight results.
        if (t0 >= 0) {
            lastScanMs = (System.nanoTime() - t0) / 1_000_000.0;
            totalScanMs += lastScanMs;
            if (lastScanMs > peakScanMs) peakScanMs = lastScanMs;
            lastCostSum = scanned;
            skippedCount = faces;
            scanCount++;
        }
    }

    /**
     * Rebuilds all light samples for the plane; tier is the value from resolveMode and detail is
     * the effective level. The parameter entryCount shadows the field: the wall entries from
     * addEntry loop over WorldLights.entryCount, and the hatch segments loop over the parameter.
     */
    private static void rebuild(HeightField map, int plane, int tier, int detail,
                                int spriteCount, int[] spriteIdArr, int[] spriteXArr,
                                int[] spriteYArr, int[] spriteHArr,
                                int entryCount, int[] entryIdArr, int[] entryXArr, int[] entryYArr,
                                int[] entryDirArr, boolean incremental) {
        detailLevel = detail;
        // For an incremental rebuild, the grid's buffers are swapped before the reset.
        if (incremental) {
            scene.swapBuffers();
        }
        scene.reset();
        for (int i = 0; i < faceHits.length; i++) {
            faceHits[i] = 0;
        }
        scene.blockerMap = map.tiles;
        scene.heightField = map;
        // Tier 0 gets an obstacle mask of the cells covered on this plane; the mask is the shared
        // tintCells buffer, which is rewritten on each call.
        scene.obstacleMask = tier == 0 ? solidColumn(plane) : null;
        boolean night = isNight();
        for (int i = 0; i < WorldLights.entryCount; i++) {
            // Walls on this plane or above are included, and their coordinates go from tiles to
            // 128-unit space.
            if (entryFrame[i] >= plane) {
                int model = LightSources.modelFor(entryModel[i], reuseCache, night);
                if (model != -1) {
                    addFace(model, entryFrame[i], plane, tier, detail,
                            entryX1[i] * 128, entryY1[i] * 128,
                            entryX2[i] * 128, entryY2[i] * 128,
                            entryHeight1[i], entryHeight2[i], entryTint[i]);
                }
            }
        }
        int hatchCount = Math.min(entryCount, entryIdArr == null ? 0 : entryIdArr.length);
        for (int i = 0; i < hatchCount; i++) {
            int model = LightSources.modelFor(entryIdArr[i], reuseCache, night);
            if (model == -1) {
                continue;
            }
            int startX = entryXArr[i];
            int startY = entryYArr[i];
            int direction = entryDirArr[i];
            int endX;
            int endY;
            // Direction 0 runs one tile along x and direction 1 one tile along y. Direction 2 is
            // the diagonal from (x + 1, y) to (x, y + 1), and any other value is the diagonal from
            // (x, y) to (x + 1, y + 1). Example: direction 2 from (5, 7) runs from (6, 7) to (5,
            // 8).
            if (direction == 0) {
                endX = startX + 1;
                endY = startY;
            } else if (direction == 1) {
                endX = startX;
                endY = startY + 1;
            } else if (direction == 2) {
                endX = startX++;
                endY = startY + 1;
            } else {
                endX = startX + 1;
                endY = startY + 1;
            }
            int curveId = entryIdArr[i];
            Action primary = Definitions.find(curveId);
            // The height comes from the definition, or 192 when the id has none; addFace uses it
            // as the wall radius.
            int weave = primary == null ? 192 : primary.height();
            int x1 = startX * 128;
            int y1 = startY * 128;
            int x2 = endX * 128;
            int y2 = endY * 128;
            addFace(model, plane, plane, tier, detail, x1, y1, x2, y2,
                    -map.heightAt(x1, y1), -map.heightAt(x2, y2), weave);
        }
        int marked = 0;
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                if (litCells[x * 96 + y] == 0) {
                    continue;
                }
                // Only lit cells with a dark neighbour inside the grid count; cells at the grid
                // edge do not treat the outside as dark.
                if (!(isDark(x - 1, y) || isDark(x + 1, y) || isDark(x, y - 1) || isDark(x, y + 1))) {
                    continue;
                }
                marked++;
                // Thin out edge lights on busy maps with a checkerboard.
                if (litCellCount <= 1_200 || ((x + y) & 1) == 0) {
                    float px = x * 128 + 64;
                    float py = y * 128 + 64;
                    // A model 17 light at the cell centre, 24 units above the ground.
                    addLight(17, px, -map.heightAt((int) px, (int) py) - 24, py,
                            faceStrength(17, tier, isLit(plane, x, y), detail),
                            0f, 0f, 1f, 1.1f);
                }
            }
        }
        spriteCount = Math.min(spriteCount, spriteIdArr == null ? 0 : spriteIdArr.length);
        for (int i = 0; i < spriteCount; i++) {
            addSprite(map, plane, tier, detail, spriteIdArr[i], spriteXArr[i], spriteYArr[i], spriteHArr[i]);
        }
        LightGrid g = scene;
        // Hands the tile bounds from extendBounds to the grid; sortKeys then records the new keys
        // for mergeKeys.
        g.rebuild(incremental, minX, minY, maxX, maxY);
        sortKeys();
        vertexCount = g.sampleCount;
        markedFaceCount = marked;
    }

    /**
     * Ignores modes outside 0..2. Clearing the budget and the session store is what lets a click
     * restore a level that was stepped down or paused.
     */
    public static void setLevel(int mode) {
        if (mode < 0 || mode >= levelNames.length) {
            return;
        }
        levelChanges++;
        frameBudget.reset();
        synchronized (sessionStore) {
            sessionStore.reset();
        }
        applyLevel(mode);
    }

    /**
     * Widens the change bounds and counts the update; a new count alone makes renderFrame rebuild
     * incrementally.
     */
    public static void extendBounds(int tileX, int tileY) {
        boundsUpdates++;
        if (tileX < minX) minX = tileX;
        if (tileY < minY) minY = tileY;
        if (tileX > maxX) maxX = tileX;
        if (tileY > maxY) maxY = tileY;
    }

    /**
     * Runs once. Reads System.nanoTime up to 1000 times per trial, twice, and keeps the smallest
     * positive step seen, or -1 if the clock never moved. If the config query throws, the device
     * counts as low end.
     */
    private static void calibrate() {
        calibrated = true;

        // Smallest observable step of System.nanoTime().
        long best = Long.MAX_VALUE;
        for (int trial = 0; trial < 2; trial++) {
            long start = System.nanoTime();
            long end = start;
            for (int spin = 0; spin < 1_000 && end == start; spin++) end = System.nanoTime();
            if (end > start && (end - start) < best) best = end - start;
        }
        timerResolutionNs = best == Long.MAX_VALUE ? -1 : best;

        boolean lowEnd = true;
        try {
            lowEnd = ClientConfig.isLowPowerMode() || ClientConfig.isLowEndDevice();
        } catch (Throwable ignored) {
        }

        frameBudget.configure(lowEnd, timerResolutionNs);
    }

    /**
     * Returns the id of the level just applied.
     */
    public static String cycleLevel() {
        int next = nextLevel();
        setLevel(next);
        return levelId(next);
    }

    /**
     * Closes the session in the store and queues its message, if any.
     */
    private static void saveLevel() {
        synchronized (sessionStore) {
            String notice = sessionStore.tryFinish();
            if (notice != null) {
                pendingMessage = notice;
            }
        }
    }

    /**
     * FNV-1a style 64-bit hash over the sprites that have a light group and the entries that have
     * a light model, each folded in with its id and position; the extra 99991 keeps entries apart
     * from sprites. renderFrame compares the hash between frames to spot moved lights.
     */
    private static long hashInputs(int spriteCount, int[] spriteIdArr, int[] spriteXArr,
                                   int[] spriteYArr, int[] spriteHArr,
                                   int entryCount, int[] entryIdArr, int[] entryXArr, int[] entryYArr,
                                   int[] entryDirArr) {
        long hash = 1_469_598_103_934_665_603L;
        int a = Math.min(spriteCount, spriteIdArr == null ? 0 : spriteIdArr.length);
        for (int i = 0; i < a; i++) {
            if (LightSources.getLightGroup(spriteIdArr[i]) != null) {
                hash = (hash ^ (spriteIdArr[i] * 31L + spriteXArr[i] * 1_009L + spriteYArr[i] * 7_919L + spriteHArr[i]))
                        * 1_099_511_628_211L;
            }
        }
        int b = Math.min(entryCount, entryIdArr == null ? 0 : entryIdArr.length);
        for (int i = 0; i < b; i++) {
            if (LightSources.modelFor(entryIdArr[i], reuseCache, true) != -1) {
                hash = (hash ^ (entryIdArr[i] * 37L + entryXArr[i] * 1_013L + entryYArr[i] * 7_927L + entryDirArr[i]
                        + 99_991L)) * 1_099_511_628_211L;
            }
        }
        return hash;
    }

    /**
     * Counts every error but logs and sets the notice only the first time; from then on lighting
     * stays off for the session and the store is closed.
     */
    public static void fail(Throwable throwable) {
        errorCount++;
        if (!disabledFlag) {
            lastError = String.valueOf(throwable);
            System.out.println("World lights: off for this session (" + lastError + ")");
            notice = "Lighting turned off for this session after an error.";
        }
        disabledFlag = true;
        lightingOn = false;
        synchronized (sessionStore) {
            String notice = sessionStore.tryFinish();
            if (notice != null) {
                pendingMessage = notice;
            }
        }
    }

    static LightGrid getScene() {
        return scene;
    }

    /**
     * The row comes from x & 15 modulo 9 and the column from y & 7: x 12 and y 10 read slot 3 * 8
     * + 2 = 26.
     */
    static int shade(int x, int y) {
        return brightnessTable[(x & 0xf) % 9 * 8 + (y & 7)];
    }

    /**
     * Per-frame entry point. Returns early with lighting off when disabled, tripped, budgeted to
     * Off, not allowed by resolveMode, or missing collision or map. Otherwise it rebuilds fully
     * when any cached setting or the mutation count changed, incrementally when only the hashed
     * inputs or the bounds changed, and not at all otherwise.
     */
    public static void renderFrame(Collision collision, HeightField map, int plane,
                                   int spriteCount, int[] spriteIdArr, int[] spriteXArr,
                                   int[] spriteYArr, int[] spriteHArr, int entryCount,
                                   int[] entryIdArr, int[] entryXArr, int[] entryYArr, int[] entryDirArr,
                                   long frameTimeNs) {
        long t0 = System.nanoTime();
        frameTime = frameTimeNs;
        try {
            int pending = pendingLevel;
            if (pending >= 0) {
                pendingLevel = -1;
                frameBudget.reset();
                applyLevel(pending);
            }
            if (!calibrated) calibrate();
            int allowedLevel = resolveMode(plane);
            int effective = frameBudget.overBudget(level);
            if (disabledFlag || sessionStore.isTripped() || effective == 0 || allowedLevel < 0
                    || collision == null || map == null) {
                // Reaching Off, through the budget or the user's choice, closes the session.
                if (!disabledFlag && effective == 0) saveLevel();
                lightingOn = false;
                return;
            }
            ColorShader.use(effective == 1
                    ? ColorShader.soft
                    : ColorShader.full);
            synchronized (sessionStore) {
                String notice = sessionStore.tryStart();
                if (notice != null) pendingMessage = notice;
            }

            long hash = hashInputs(spriteCount, spriteIdArr, spriteXArr, spriteYArr, spriteHArr,
                    entryCount, entryIdArr, entryXArr, entryYArr, entryDirArr);
            int shapeA = ClientState.lightMode();
            int shapeB = ClientState.surfaceMode();
            boolean night = isNight();
            boolean full = cachedMutation != mutationCount
                    || cachedLevel != effective || cachedSetting1 != shapeA
                    || cachedSetting2 != shapeB || cachedPlane != plane
                    || cachedMode != allowedLevel || cachedVariant != variant
                    || cachedNight != night;
            // Only the lights moved: rebuild incrementally and redraw just the region that changed.
            boolean changed = !full && (hash != cachedHash || boundsUpdates != cachedBounds);
            if (full || changed) {
                long r0 = System.nanoTime();
                // The key arrays are swapped so that sortKeys writes into the spare while the old
                // keys stay intact for mergeKeys.
                long[] old = sortedKeys;
                int oldCount = sortedCount;
                sortedKeys = spareKeys;
                spareKeys = old;
                rebuild(map, plane, allowedLevel, effective, spriteCount, spriteIdArr, spriteXArr, spriteYArr,
                        spriteHArr, entryCount, entryIdArr, entryXArr, entryYArr, entryDirArr, changed);
                // Too many changed keys: the whole grid is cleared and the rebuild counts as full.
                if (changed && !mergeKeys(old, oldCount)) {
                    scene.clearRegion(0, 0, 95, 95);
                    changed = false;
                }
                lastRebuildMs = (System.nanoTime() - r0) / 1_000_000.0;
                cachedMutation = mutationCount;
                cachedHash = hash;
                cachedBounds = boundsUpdates;
                minX = Integer.MAX_VALUE;
                minY = Integer.MAX_VALUE;
                maxX = Integer.MIN_VALUE;
                maxY = Integer.MIN_VALUE;
                cachedLevel = effective;
                cachedSetting1 = shapeA;
                cachedSetting2 = shapeB;
                cachedPlane = plane;
                cachedMode = allowedLevel;
                cachedVariant = variant;
                cachedNight = night;
                lastRebuildSerial = changed ? frameSerial : -1;
                // Advancing the serial makes every entity due again in updateEntries; 0 is skipped
                // when it wraps.
                if (++frameSerial == 0) frameSerial = 1;
                if (changed) {
                    partialCount++;
                } else {
                    rebuildCount++;
                    frameBudget.clearWindow();
                }
            }
            // After a full rebuild, entities are left for a later frame, when the new serial makes
            // all of them due.
            if (!full) updateEntries(collision);
            updateShade(frameTimeNs);
            lightingOn = !drawingPaused;
            frameCount++;
            synchronized (sessionStore) {
                String notice = sessionStore.advance(frameTimeNs);
                if (notice != null) pendingMessage = notice;
            }
        } catch (Throwable t) {
            fail(t);
        } finally {
            lastFrameMs = (System.nanoTime() - t0) / 1_000_000.0;
        }
    }

    /**
     * Returns -1 when lights are off or the surface mode is 1, 2 or 4. Otherwise shape 2 gives 4
     * on ground and 2 elsewhere, and any other shape gives 3 on ground and 0 elsewhere; ground
     * means surface 3 or plane 3.
     */
    static int resolveMode(int plane) {
        int shape = ClientState.lightMode();
        if (shape == 0 || ClientState.isLatchedOff()) {
            return -1;
        }
        int surface = ClientState.surfaceMode();
        if (surface == 1 || surface == 2 || surface == 4) {
            return -1;
        }
        boolean ground = surface == 3 || plane == 3;
        if (shape == 2) {
            return ground ? 4 : 2;
        }
        return ground ? 3 : 0;
    }

    /**
     * Clears the pending message and returns the store's reason when one is set, else that
     * message; the message is dropped whenever a reason exists.
     */
    public static String takeStats() {
        synchronized (sessionStore) {
            String pending = pendingMessage;
            pendingMessage = null;
            String reason = sessionStore.getReason();
            return reason != null ? reason : pending;
        }
    }

    /**
     * A cell counts as covered if it is solid on its own plane, or solid or shadowed on the plane
     * above, provided that layer is ready. Cells outside the 96 by 96 grid are never covered, and
     * for plane 2 only its own layer is checked.
     */
    static boolean isLit(int plane, int x, int y) {
        if (x < 0 || y < 0 || x >= 96 || y >= 96) {
            return false;
        }
        int index = x * 96 + y;
        if (plane >= 0 && plane <= 2 && mapReady[plane] && solidMaps[plane][index] != 0) {
            return true;
        }
        int above = plane + 1;
        return above >= 0 && above <= 2 && mapReady[above]
                && (solidMaps[above][index] != 0 || shadowMaps[above][index] != 0);
    }

    private static final byte[] tintCells = new byte[9216];

    private static int lightStrength = 55;

    /**
     * Writes into the shared tintCells buffer, so each call overwrites the previous result.
     */
    private static byte[] solidColumn(int plane) {
        byte[] out = tintCells;
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                out[x * 96 + y] = (byte) (isLit(plane, x, y) ? 1 : 0);
            }
        }
        return out;
    }

    private static long[] sortedKeys = new long[0];
    private static long[] spareKeys = new long[0];

    // Each key holds a hash of the light above bit 20 and its x and z tile (offset by 256) in the low 20 bits.
    private static void sortKeys() {
        int count = scene.sampleCount;
        // Grows to at least 64 slots when too small, and reuses the array otherwise.
        if (sortedKeys.length < count) sortedKeys = new long[Math.max(count, 64)];
        long[] keys = sortedKeys;
        for (int i = 0; i < count; i++) {
            LightGrid g = scene;
            long hash = 0x14650fb0739d0383L;
            hash = (hash ^ g.kind[i]) * 1_099_511_628_211L;
            hash = (hash ^ Math.round(g.posX[i])) * 1_099_511_628_211L;
            hash = (hash ^ Math.round(g.posY[i])) * 1_099_511_628_211L;
            hash = (hash ^ Math.round(g.posZ[i])) * 1_099_511_628_211L;
            hash = (hash ^ Math.round(g.radius[i] * 16f)) * 1_099_511_628_211L;
            hash = (hash ^ Math.round(g.rangeX[i] * 100f) * 7L ^ Math.round(g.rangeZ[i] * 100f)) * 1_099_511_628_211L;
            // Clamping to 0..1023 keeps each coordinate within its 10 bits; shifting the hash left
            // by 20 drops its top 20 bits.
            int depth = Math.max(0, Math.min(1023, LightGrid.toCell(g.posX[i]) + 256));
            int width = Math.max(0, Math.min(1023, LightGrid.toCell(g.posZ[i]) + 256));
            keys[i] = (hash << 20) | ((long) depth << 10) | width;
        }
        // Sorting lets mergeKeys compare two rebuilds in one pass; identical lights give identical
        // keys.
        Arrays.sort(keys, 0, count);
        sortedCount = count;
    }

    /**
     * Cells outside the grid are not dark.
     */
    private static boolean isDark(int x, int y) {
        return x >= 0 && y >= 0 && x < 96 && y < 96
                && litCells[x * 96 + y] == 0;
    }

    static boolean isNight() {
        // Night needs both client options to be set.
        return ClientState.isOptionSet(161) && ClientState.isOptionSet(162);
    }

    public static String levelName(int mode) {
        return mode >= 0 && mode < levelNames.length ? levelNames[mode] : "Off";
    }

    /**
     * Cycles Full, Off, Soft, Full. While a level is held lower automatically, it returns the same
     * level so that setLevel just restores it; after an error it keeps cycling.
     */
    public static int nextLevel() {
        if (disabledFlag || !isAuto()) {
            return (level + 1) % levelNames.length;
        }
        return level;
    }
}
