/*
 * Holds process-wide static state that picks a world look (off, daylight or dusk) and swaps
 * precomputed per-model colour sets into a `Collision` scene to match it. The wanted look comes
 * from a system property, a saved choice and an optional server policy byte, combined in
 * `desiredLook`. `rebuildScene` classifies object definitions, builds three colour variants per
 * scene model and two colour tables, then hands them to `applyTierChange`. The tier it applies is
 * resolved from the look and the region mode set by `updateRegion`. A phase machine guarded by
 * `lock` (idle, armed, confirmed, tripped, ended) times a trial period, and `requestFallback` can
 * trip it to force the look off. Later look changes are queued with `setPendingLook` and consumed
 * by `takePendingLook`, and any caught failure goes through `latchFailure`, which forces the look
 * off and restores stock colours.
 */
package app.lighting;

import java.util.Locale;

import data.Definitions;
import model.ObjectDefinition;
import graphics.Sprite;

public abstract class WorldLook {
    private static final String[] lookNames = {"off", "daylight", "dusk"};
    /**
     * Indexed by look number. Dusk (index 2) starts disabled, so `isValidLook(2)` is false until
     * `rebuildScene` sets this entry to true.
     */
    private static final boolean[] lookEnabled = {true, true, false};

    private static final String[] layerNames = {
            "terrain", "landscapeWall", "roof", "wallObject", "scenery",
            "voidRift", "diagonalWall", "lowerFloorScenery",
            "constructionGhost", "editorPreview", "interactiveScenery"};
    private static final String[] stockLookNames = {"stock", "daylight", "dusk"};

    /**
     * Rows are indexed by `currentTier()` (0..2) and columns by the argument of `tierCostA`.
     * Through `resolveCostA` that argument is `baseSlotCost`, 4 or 10, so that path reads only
     * columns 4 and 10.
     */
    private static final int[][] tierCostTableA = {
            {40, 60, 50, 60, 48, 60, 48, 48, 48, 48, 48},
            {48, 60, 50, 60, 48, 60, 48, 48, 48, 48, 48},
            {44, 60, 50, 60, 48, 60, 48, 48, 48, 48, 56}};
    private static final int[][] tierCostTableB = {
            {48, 24, 50, 24, 48, 24, 48, 48, 48, 48, 48},
            {48, 24, 50, 24, 48, 24, 48, 48, 48, 48, 56},
            {48, 24, 50, 24, 48, 24, 48, 48, 48, 48, 52}};
    /**
     * Row 0 is null, and `currentTierValues` substitutes row 1 for it. Example: dusk outdoors
     * (mode 0) gives `currentTier()` 2, so the three spans are 44, 6 and 14 unless
     * `ObjectPopConfig` overrides them.
     */
    private static final int[][] tierSlotSizes = {
            null,
            {52, 8, 18},
            {44, 6, 14}
    };
    /**
     * Indexed by look, and `resolveTierOffset` maps look 0 to index 1, so off and daylight both
     * yield 56.
     */
    private static final int[] tierOffsets = {0, 56, 40};

    private static final String[] regionNames = {"none", "void", "island", "dungeon", "yomi"};
    private static final String[] variantNames = {"identity", "dusk", "dungeon"};
    private static final String[] lookLabels = {"Off", "Daylight", "Dusk"};
    private static final String[] phaseNames = {"idle", "armed", "confirmed", "tripped", "ended"};
    private static final String[] baseLooks = {"stock", "daylight"};
    static final String[] pausedLabels = {"Off", "Day paused", "Dusk paused"};

    /**
     * Static initialisers run in textual order, so this must stay above `devEnabled` and
     * `currentLook`, which read it while the class initialises.
     */
    private static String lookProperty = readSysProperty();
    private static int sysPolicy = -1;
    private static int sysTier = 1;
    /**
     * -2 means nothing is queued. -1 is a real queued value meaning "no server policy", so the two
     * sentinels must stay distinct.
     */
    private static volatile int pendingSys = -2;
    private static boolean devEnabled = isDevFlagSet(lookProperty);
    private static int devLook = 1;

    /**
     * Indexes `phaseNames`: 0 idle, 1 armed, 2 confirmed, 3 tripped, 4 ended. Every write happens
     * inside `synchronized (lock)`. The field is volatile so the unlocked pre-checks in
     * `accumulatePending` and `tryStartPending` see current values.
     */
    private static volatile int phase = 0;
    private static final Object lock = new Object();
    private static long lastTickMs = -1L;
    private static int accumulatedMs = 0;
    private static boolean fallbackPending = false;
    private static String requestedSetting = null;
    private static boolean deferredRequest = false;

    /**
     * Ring buffer of the last 128 frame times in milliseconds; `frameCursor % 128` is the next
     * slot to overwrite.
     */
    private static final int[] frameSamples = new int[128];
    private static int frameCursor = 0;
    private static int sampleCount = 0;
    private static int lastSampleMs = 0;

    private static final int[] switchSamples = new int[128];
    private static int switchCursor = 0;
    private static int lastSwitchMs = 0;

    private static int rebuildCount = 0;
    private static int overrideCount = 0;
    private static int changeCount = 0;
    private static volatile int takenCount = 0;
    private static int guardCount = 0;
    private static int unchangedCount = 0;

    /**
     * -1 means no saved choice. Otherwise it is 1 or 2 from `parseLook`, and it takes precedence
     * over the policy look in `desiredLook` and `effectiveModeLook`.
     */
    private static int savedLook = -1;
    /**
     * Computed during class initialisation. `latchedOff` is declared later but still holds its
     * default false here, so only the property, phase and policy fields declared above affect the
     * result.
     */
    private static int currentLook = validatedLook(desiredLook());
    /**
     * Region mode from `updateRegion`: 1 interior, 2 overlay, 4 region-map match, 3 when y is 3,
     * otherwise 0.
     */
    private static int currentMode = 0;
    private static int regionPlane = -1;
    private static int regionX = -1;
    private static int regionY = -1;
    private static volatile int pendingLook = -1;
    /**
     * Starts far below any plausible `now`, so `now - lastRequestNs` easily exceeds 1000 on the
     * first call to `takePendingLook` and the first request is never held back.
     */
    private static long lastRequestNs = -4611686018427387904L;
    private static int previousLook = -1;
    private static int requestedLook = -1;
    private static int applyResult = 0;
    private static int applyCostMs = -1;

    /**
     * Set only by `latchFailure`, and nothing in this class clears it. Once set, it disables every
     * look except 0 for the life of the process.
     */
    private static boolean latchedOff = false;
    private static String lastError = null;
    private static int errorCount = 0;
    private static int failureCount = 0;
    private static int lastSpanMs = -1;

    /**
     * The scene most recently rebuilt or retinted. `updateRegion` re-applies tiers to it and
     * `revertTarget` restores it.
     */
    private static Collision target = null;
    private static boolean hasApplied = false;
    /**
     * Tier currently installed on `target`: 0 selects `modelColorsA`, 1 selects `modelColorsB` and
     * 2 selects `modelColorsC`.
     */
    private static int activeTier = 0;

    /**
     * `classifyObject` treats these ids as interactive even when their action is empty, "walkto"
     * or "examine".
     */
    static final int[] objectIds = {
            183, 184, 430, 431, 687, 691, 710,
            1369, 1370, 1371, 1372, 1373, 1374, 1375, 1376, 1377,
            1378, 1379, 1380, 1381, 1382, 1383, 1384, 1385, 1386};
    /**
     * An interactive object whose trimmed name matches one of these, ignoring case, is classified
     * as 2 instead of 1.
     */
    static final String[] objectNames = {
            "edgeville_fortune_machine", "event_donation_box",
            "fire_cave_great_furnace", "lumbridge_garbage_collector",
            "void_circuit_balance_beam", "void_circuit_handholds",
            "void_circuit_leap", "void_circuit_pipe",
            "void_circuit_rope_swing", "void_circuit_stones",
            "void_market_shelter", "void_portal_arch",
            "void_test_cube", "void_watchtower",
            "voidclawcharge", "voidcolossus3d",
            "voidriftportal", "voidshardcharge"};

    /**
     * Per-object-id classification (0, 1 or 2) filled by `rebuildPalette`. While null, `levelFlag`
     * returns 0 for every id.
     */
    private static byte[] levelFlags = null;
    private static int totalUpdates = 0;
    private static int totalModels = 0;
    private static int changedA = 0;
    private static int changedB = 0;
    private static int flaggedCount = 0;
    private static int countA = 0;
    private static int countB = 0;
    private static int countC = 0;

    private static int activeCount = 0;

    private static int lastApplyMs = -1;
    private static int lastFillMs = -1;

    /**
     * The next seven arrays are published together by `rebuildScene` only after every model has
     * been processed, so a throw during the build leaves the previous set intact.
     */
    private static int[] baseColors = null;
    private static int[] tintColors = null;
    private static int[][] modelColorsA = null;
    private static int[][] modelColorsB = null;
    private static int[][] modelColorsC = null;
    private static byte[][] modelFlagsA = null;
    private static byte[][] modelFlagsB = null;

    /**
     * Matched case-insensitively against the trimmed definition name. A match makes
     * `isEligibleDef` return false whatever the type.
     */
    static final String[] excludedNames = {
            "fishing", "cave swampbubbles",
            "jungle strange plant 2", "blueflower"};

    static final int[] fastIds = {31, 68};

    private static int twoCount = 0;

    /**
     * Returns 0 for negative ids, ids past the table and any id before `rebuildPalette` has run.
     */
    public static int levelFlag(int id) {
        if (levelFlags != null && id >= 0 && id < levelFlags.length) {
            return levelFlags[id];
        }
        return 0;
    }

    public static boolean isLevelFlagged(int id) {
        return levelFlag(id) != 0;
    }

    public static boolean isFastId(int id) {
        boolean found = false;
        for (int candidate : fastIds) {
            if (candidate == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Flag 1 maps to 10 and everything else, including flag 2, maps to 4. `resolveCostA` uses the
     * result as a column index into `tierCostTableA`.
     */
    public static int baseSlotCost(int id) {
        return levelFlag(id) == 1 ? 10 : 4;
    }

    /**
     * Same split as `baseSlotCost`, but with 7 as the value for objects not flagged 1.
     */
    public static int baseSlotCostB(int id) {
        return levelFlag(id) == 1 ? 10 : 7;
    }

    /**
     * Reading a system property can throw a `SecurityException`. Any throwable falls back to
     * "off", which `parseDevLook` maps to 0.
     */
    private static String readSysProperty() {
        try {
            return System.getProperty("voidscape.worldLook", "off");
        } catch (Throwable error) {
            return "off";
        }
    }

    static String policySource() {
        String description;
        if (sysPolicy >= 0) {
            description = "server";
        } else {
            description = isDevFlagSet(lookProperty) ? "devFlag" : "none";
        }
        return description;
    }

    /**
     * All three conditions must hold: a policy exists, `bits` overlaps it, and the policy overlaps
     * `sysTier`. Example: policy 0x11, `sysTier` 1, bits 0x10 returns true. The same policy with
     * bits 0x02 returns false.
     */
    public static boolean matchesPolicy(int bits) {
        int policy = sysPolicy;
        return policy >= 0 && (bits & policy) != 0 && matchesBits(policy, sysTier);
    }

    public static boolean matchesBits(int bits, int tier) {
        return bits >= 0 && (bits & tier) != 0;
    }

    /**
     * Reads bits 4 and 5. Example: 0x21 gives 2 (dusk) and 0x13 gives 1, while 0x30 gives 3, which
     * is out of range and returns 0.
     */
    public static int extractTier(int bits) {
        int tier = 0;
        if (bits >= 0) {
            tier = (bits & 0x30) >> 4;
        }
        return tier == 1 || tier == 2 ? tier : 0;
    }

    public static int getSysPolicy() {
        return sysPolicy;
    }

    /**
     * Keeps only the low byte, and any negative value becomes -1 (no policy). Once a scene has
     * been built or the class has latched off, the value is only queued for `refreshPolicy`. That
     * path keeps the existing `sysTier`, because `tier` is not queued.
     */
    public static void setPolicy(int bits, int tier) {
        int clamped = bits < 0 ? -1 : bits & 0xFF;
        try {
            if (isLocked()) {
                // applied later by refreshPolicy()
                pendingSys = clamped;
            } else {
                sysPolicy = clamped;
                sysTier = tier;
                refreshState();
                // No scene is live on this branch, so `currentLook` can change directly rather
                // than through a pending request.
                currentLook = validatedLook(desiredLook());
            }
        } catch (Throwable error) {
            latchFailure(error);
        }
    }

    /**
     * Applies a queued policy at most once, then resets the queue to -2. Returns true only when
     * the policy changed whether the look is enabled or which look it selects. Because a scene is
     * live, the new look goes through `setPendingLook` instead of overwriting `currentLook`.
     */
    public static boolean refreshPolicy() {
        int queued = pendingSys;
        if (queued == -2) {
            return false;
        }
        pendingSys = -2;
        boolean priorEnabled = devEnabled;
        int priorLook = devLook;
        sysPolicy = queued;
        refreshState();
        if (priorEnabled == devEnabled && priorLook == devLook) {
            return false;
        }
        rebuildCount++;
        if (!latchedOff && phase != 3) {
            // A saved look beats the policy look, and a disabled policy asks for off. A pending
            // request that is already queued is also overwritten, so a stale one cannot win.
            int wanted = devEnabled ? (savedLook >= 0 ? savedLook : devLook) : 0;
            if (wanted != currentLook || pendingLook >= 0) {
                setPendingLook(wanted);
            }
            return true;
        }
        // When latched or tripped no new look is queued, but a pending request is dropped if the
        // policy has just disabled the feature.
        if (!devEnabled && pendingLook >= 0) {
            clearPending();
        }
        return true;
    }

    /**
     * `lastApplyMs` is written at the end of every `rebuildScene` call, including failed ones, so
     * settings freeze after the first rebuild attempt.
     */
    private static boolean isLocked() {
        return lastApplyMs >= 0 || latchedOff;
    }

    public static boolean isLatchedOff() {
        return latchedOff;
    }

    public static boolean isDeferred() {
        return deferredRequest;
    }

    public static String lookLabel(int look) {
        // Any out-of-range look is labelled "Daylight" rather than "Off".
        return look >= 0 && look < lookLabels.length ? lookLabels[look] : lookLabels[1];
    }

    /**
     * One-shot: the flag is cleared even when the result is false. The result is true only if a
     * non-off look would be wanted.
     */
    public static boolean consumeFallback() {
        if (fallbackPending) {
            fallbackPending = false;
            int wanted = savedLook >= 0 ? savedLook : devLook;
            return devEnabled && wanted != 0;
        }
        return false;
    }

    public static boolean canUseLook(int look) {
        return currentLook == 0 || look != 3;
    }

    public static int fallbackTier() {
        return effectiveModeLook() == 1 ? 2 : 1;
    }

    public static String beginPendingFor(int setting) {
        return beginPending(setting);
    }

    public static String describeCurrent() {
        return beginPending(currentLook);
    }

    public static String describeResume(int look) {
        return "World look resumed: " + lookLabel(look) + " (paused after a session ended early).";
    }

    /**
     * The phase is checked once without the lock as a cheap early exit, then again inside it
     * because another thread may have moved on. Each tick adds at most 1000 ms, so a stall cannot
     * confirm early. Example: ticks 16 ms apart need 1250 ticks to reach 20000, while one 5000 ms
     * gap counts as 1000. The first tick only records the time, and equal or earlier timestamps
     * add nothing.
     */
    public static String accumulatePending(long now) {
        if (phase != 1) {
            return null;
        }
        synchronized (lock) {
            String reason = null;
            if (phase == 1) {
                if (currentLook != 0 && !latchedOff) {
                    long previous = lastTickMs;
                    lastTickMs = now;
                    if (previous >= 0 && now > previous) {
                        accumulatedMs += (int) Math.min(now - previous, 1000);
                    }
                    if (accumulatedMs >= 20000) {
                        phase = 2;
                        reason = "ok";
                    }
                } else {
                    phase = 0;
                    reason = "ok";
                }
            }
            return reason;
        }
    }

    /**
     * Moves to ended from any other phase, and repeated calls change nothing. Only the transition
     * out of armed returns "ok".
     */
    public static String markSettled() {
        synchronized (lock) {
            int previous = phase;
            String reason = null;
            if (previous != 4) {
                phase = 4;
                if (previous == 1) {
                    reason = "ok";
                }
            }
            return reason;
        }
    }

    public static boolean isFallback() {
        return phase == 3;
    }

    /**
     * Only dusk gets a non-stock tier. Modes 1, 2 and 4 force stock, mode 3 selects the tint tier
     * 2, and every other mode selects tier 1.
     */
    public static int resolveTier(int look, int mode) {
        if (look != 2) {
            return 0;
        }
        if (mode == 1 || mode == 2 || mode == 4) {
            return 0;
        }
        return mode == 3 ? 2 : 1;
    }

    /**
     * A non-negative `ObjectPopConfig` value wins. Otherwise the span comes from the slot row for
     * `currentTier()`.
     */
    public static int resolveSpanA() {
        return ObjectPopConfig.shadowInnerLevel >= 0 ? ObjectPopConfig.shadowInnerLevel
                : currentTierValues()[0];
    }

    public static int resolveSpanB() {
        return ObjectPopConfig.shadowPerTileLevel >= 0 ? ObjectPopConfig.shadowPerTileLevel
                : currentTierValues()[1];
    }

    public static int resolveSpanC() {
        return ObjectPopConfig.shadowOuterLevel >= 0 ? ObjectPopConfig.shadowOuterLevel
                : currentTierValues()[2];
    }

    public static int resolveCostA(int id) {
        return tierCostA(baseSlotCost(id));
    }

    public static int resolveCostB(int id) {
        return tierCostB(baseSlotCost(id));
    }

    /**
     * Tier 0 has no slot row, so the daylight row is used.
     */
    private static int[] currentTierValues() {
        int[] slots = tierSlotSizes[currentTier()];
        return slots != null ? slots : tierSlotSizes[1];
    }

    public static boolean isPendingValue(String value) {
        boolean pending = false;
        if (value != null) {
            pending = "pending".equals(value.trim());
        }
        return pending;
    }

    /**
     * Acts only before the first rebuild and when the property names no explicit look. The reason
     * is recorded even when it is not "pending", but once the phase has ended nothing is recorded.
     * A synced request only marks itself deferred. Otherwise the phase trips to 3, which makes
     * `desiredLook` return 0 unless the property forces a look.
     */
    public static String requestFallback(String reason, boolean synced) {
        String result = null;
        if (!isLocked() && hasNoDevLook()) {
            synchronized (lock) {
                if (phase == 4) {
                    return null;
                }
                requestedSetting = reason;
                if (!isPendingValue(reason)) {
                    return result;
                }
                if (synced) {
                    deferredRequest = true;
                } else {
                    phase = 3;
                    fallbackPending = true;
                    result = "fallback";
                }
            }
            // Recomputed outside the lock, because `desiredLook` and `validatedLook` read no state
            // that the lock protects.
            if (result != null) {
                currentLook = validatedLook(desiredLook());
            }
        }
        return result;
    }

    private static boolean hasNoDevLook() {
        return parseDevLook(lookProperty) == 0;
    }

    /**
     * Arms the trial from idle or tripped, restarting the 20000 ms accumulation. The returned
     * "pending" is the value `isPendingValue` accepts.
     */
    private static String beginPending(int look) {
        String result = null;
        if (look != 0 && !latchedOff && hasNoDevLook()) {
            synchronized (lock) {
                if (phase == 0 || phase == 3) {
                    phase = 1;
                    accumulatedMs = 0;
                    lastTickMs = -1;
                    result = "pending";
                }
            }
        }
        return result;
    }

    /**
     * Ignored once settings are locked. Otherwise it replaces the property text, re-derives the
     * enabled flag and policy look, then the current look.
     */
    public static void setDevLook(String value) {
        if (value != null && !isLocked()) {
            lookProperty = value;
            refreshState();
            currentLook = validatedLook(desiredLook());
        }
    }

    /**
     * Precedence: an explicit look in the property always wins, even while tripped. Next comes the
     * saved look, then the policy look when enabled and not tripped, else 0. Example: property
     * "setting", no saved look, no policy gives `devLook` 1.
     */
    private static int desiredLook() {
        int dev = parseDevLook(lookProperty);
        if (dev != 0) {
            return dev;
        }
        if (phase != 3 && devEnabled) {
            return savedLook >= 0 ? savedLook : devLook;
        }
        return 0;
    }

    /**
     * With a policy, enablement comes from its overlap with `sysTier`, and the look comes from
     * bits 4 and 5, which can be 0. Without one, the property decides enablement and the look is
     * always daylight.
     */
    private static void refreshState() {
        if (sysPolicy >= 0) {
            devEnabled = matchesBits(sysPolicy, sysTier);
            devLook = extractTier(sysPolicy);
        } else {
            devEnabled = isDevFlagSet(lookProperty);
            devLook = 1;
        }
    }

    /**
     * While tripped with nothing queued, the would-be look is labelled as paused. Example: tripped
     * with saved dusk gives "Dusk paused".
     */
    public static String describeEffective() {
        int look = effectiveModeLook();
        return phase == 3 && pendingLook < 0 && (look == 1 || look == 2)
                ? pausedLabels[look]
                : lookLabel(look);
    }

    private static int validatedLook(int look) {
        return isValidLook(look) ? look : 0;
    }

    /**
     * Look 0 is always valid. Looks 1 and 2 need the class not to be latched and their
     * `lookEnabled` entry set. Any other number is invalid.
     */
    public static boolean isValidLook(int look) {
        return look >= 0 && look < lookEnabled.length
                && (look == 0 || (!latchedOff && lookEnabled[look]));
    }

    /**
     * Text `parseLook` does not recognise stores -1, which clears the saved choice.
     */
    public static void setSavedLook(String value) {
        if (isLocked()) {
            return;
        }
        savedLook = parseLook(value);
        currentLook = validatedLook(desiredLook());
    }

    public static int currentLook() {
        return currentLook;
    }

    public static int currentModeValue() {
        return currentMode;
    }

    public static int currentTierIndex() {
        return currentTier();
    }

    /**
     * Row selector for the cost and slot tables: modes 1, 2 and 4 give 0, dusk gives 1 in mode 3
     * and 2 otherwise, and every other look gives 1.
     */
    private static int currentTier() {
        if (currentMode == 1 || currentMode == 2 || currentMode == 4) {
            return 0;
        }
        return currentLook == 2 ? (currentMode == 3 ? 1 : 2) : 1;
    }

    /**
     * The saved look changes only if the request was actually queued, so an invalid look leaves
     * the saved choice untouched.
     */
    public static boolean overrideLook(int look) {
        if (isWorldLookOn() && (look == 1 || look == 2) && setPendingLook(look)) {
            savedLook = look;
            ++overrideCount;
            return true;
        }
        return false;
    }

    public static boolean setPendingLook(int look) {
        if (!isValidLook(look)) {
            return false;
        }
        pendingLook = look;
        return true;
    }

    public static void clearPending() {
        if (pendingLook >= 0) {
            pendingLook = -1;
            ++unchangedCount;
        }
    }

    /**
     * A request equal to the current look is dropped. If applying is unsafe, or fewer than 1000
     * units have passed since the last accepted request, the request stays queued for a later
     * call. Example: `lastRequestNs` 5000 and `now` 5500 wait, while `now` 6000 consumes it. A
     * request that became invalid while queued is discarded and counted.
     */
    public static int takePendingLook(long now, boolean safeToApply) {
        int desired = pendingLook;
        if (desired < 0) {
            return -1;
        }
        if (desired == currentLook) {
            pendingLook = -1;
            return -1;
        }
        if (!safeToApply || now - lastRequestNs < 1000L) {
            return -1;
        }
        pendingLook = -1;
        if (!isValidLook(desired)) {
            ++unchangedCount;
            return -1;
        }
        lastRequestNs = now;
        ++takenCount;
        return desired;
    }

    public static boolean isWorldLookOn() {
        return devEnabled && !latchedOff;
    }

    public static String getPhaseName() {
        return phaseNames[phase];
    }

    /**
     * Priority: a queued daylight or dusk request, then the current look if it is on, then the
     * saved look, then the policy look.
     */
    public static int effectiveModeLook() {
        int pending = pendingLook;
        int mode;
        if (pending == 1 || pending == 2) {
            mode = pending;
        } else if (currentLook == 1 || currentLook == 2) {
            mode = currentLook;
        } else {
            mode = savedLook >= 0 ? savedLook : devLook;
        }
        return mode;
    }

    public static int effectiveMode() {
        return latchedOff ? 0 : computeFlag(currentLook, currentMode);
    }

    /**
     * Flags only daylight outside modes 1, 2 and 4. Dusk and off always give 0.
     */
    public static int computeFlag(int look, int mode) {
        return look == 1 && mode != 1 && mode != 2 && mode != 4 ? 1 : 0;
    }

    /**
     * A non-negative `ObjectPopConfig.mode` overrides the computed state entirely.
     */
    public static boolean isTierActive() {
        boolean active = false;
        if (ObjectPopConfig.mode >= 0) {
            active = ObjectPopConfig.mode == 1;
        } else {
            active = !latchedOff && currentLook != 0 && currentTier() != 0;
        }
        return active;
    }

    public static boolean isOverrideActive() {
        boolean active = false;
        if (ObjectPopConfig.mode >= 0) {
            active = ObjectPopConfig.mode == 1;
        } else {
            active = !latchedOff && currentLook != 0;
        }
        return active;
    }

    public static boolean isTierAvailable() {
        return !latchedOff && currentLook != 0 && currentTier() != 0;
    }

    /**
     * Each channel moves a quarter of the way from `rgbA` towards `rgbB`, and the result has no
     * alpha byte.
     */
    private static int blendRgb(int rgbA, int rgbB) {
        int red = lerpChannel((rgbA >> 16) & 0xFF, (rgbB >> 16) & 0xFF);
        int green = lerpChannel((rgbA >> 8) & 0xFF, (rgbB >> 8) & 0xFF);
        int blue = lerpChannel(rgbA & 0xFF, rgbB & 0xFF);
        int blended = red << 16 | green << 8 | blue;
        // shifts colours that fall on the 0xF800F8 pattern slightly away from it
        if ((blended & 0xF8F8F8) == 0xF800F8) {
            // Flips bit 19, the lowest of the five red bits the mask tests, so red moves by 8 and
            // the result no longer matches. Example: 0xF800F8 becomes 0xF000F8.
            blended ^= 0x80000;
        }
        return blended;
    }

    // moves a quarter of the way from channelA towards channelB, rounded
    private static int lerpChannel(int channelA, int channelB) {
        // Example: from 0 to 255 gives (261120 + 2048) >> 12 = 64. From 255 to 0 gives -259072 >>
        // 12 = -64 (arithmetic shift floors), so 191.
        return channelA + (((channelB - channelA) * 1024 + 2048) >> 12);
    }

    /**
     * A failure while reading the mode latches the class off and shades with flag 0. Example with
     * flag 1, level 2 and vertical: scale 2, level scale 12, offset 12 - 256 = -244, delta 12 -
     * 512 = -500. Flag 0 gives factor 4, offset -500 and delta -1012.
     */
    public static void applyShading(Collision scene, int level, boolean vertical) {
        int flag;
        try {
            flag = effectiveMode();
        } catch (Throwable error) {
            latchFailure(error);
            flag = 0;
        }
        scene.shadeScale = tierMultiplier(flag, vertical);
        scene.levelScale = scaleUnits(level, vertical);
        scene.shadeOffset = computeOffset(flag, level, vertical);
        scene.shadeDelta = computeDelta(flag, level, vertical);
    }

    public static int computeDelta(int look, int level, boolean vertical) {
        int base = scaleUnits(level, vertical);
        if (vertical) {
            base -= factorFor(look) * 256;
        }
        return base;
    }

    public static int factorFor(int look) {
        return look == 1 ? 2 : 4;
    }

    /**
     * Returns six units per level in both directions.
     */
    public static int scaleUnits(int level, boolean vertical) {
        return level * 6;
    }

    public static int tierMultiplier(int look, boolean vertical) {
        return vertical ? factorFor(look) : 1;
    }

    public static int computeOffset(int look, int level, boolean vertical) {
        int base = level * 6;
        if (vertical) {
            base -= factorFor(look) * 256 / 2;
        }
        return base;
    }

    public static String lookName(int look) {
        String name = null;
        if (look == 1) {
            name = "day";
        } else if (look == 2) {
            name = "dusk";
        }
        return name;
    }

    /**
     * Accepts "day", "daylight" or "dusk" in any case with surrounding spaces, and returns -1 for
     * anything else, including null.
     */
    public static int parseLook(String value) {
        int parsed = -1;
        if (value != null) {
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            if ("day".equals(normalized) || "daylight".equals(normalized)) {
                parsed = 1;
            } else if ("dusk".equals(normalized)) {
                parsed = 2;
            }
        }
        return parsed;
    }

    public static String lookNameOf(int look) {
        return look >= 0 && look < lookNames.length ? lookNames[look] : "off";
    }

    /**
     * Yomi takes precedence when both flags are set.
     */
    public static int modeValue(boolean dungeon, boolean yomi) {
        return yomi ? 128 : dungeon ? 64 : 8;
    }

    public static int resolveTierOffset() {
        int overrideOffset = ObjectPopConfig.hoverLevel;
        if (overrideOffset >= 0) {
            return overrideOffset;
        }
        return tierOffsets[currentLook == 0 ? 1 : currentLook];
    }

    /**
     * Type 1 definitions qualify unless their name is excluded. Type 0 definitions also need a
     * footprint of at most 4 tiles and a nonzero level flag, so none qualify before
     * `rebuildPalette` has run.
     */
    public static boolean isEligibleDef(ObjectDefinition def, int id) {
        if (def == null) {
            return false;
        }
        String name = def.getName();
        if (name != null) {
            String trimmed = name.trim();
            for (String excluded : excludedNames) {
                if (excluded.equalsIgnoreCase(trimmed)) {
                    return false;
                }
            }
        }
        return def.getType() == 1
                || (def.getType() == 0 && def.getWidth() * def.getLength() <= 4 && isLevelFlagged(id));
    }

    /**
     * Modes 2 and 4 return `level` unchanged. Otherwise the colour is remapped with the variant
     * chosen by whether tier 1 is installed.
     */
    public static int adjustForTier(int colour, int level) {
        return currentMode != 2 && currentMode != 4
                ? ColorTables.remapColor(colour, level, activeTier == 1)
                : level;
    }

    public static int scaleForTier(int colour) {
        return ColorTables.getColor(colour, activeTier == 1);
    }

    /**
     * Mode priority: interior first, then overlay, then a region-map hit, then y equal to 3, else
     * 0. The new tier is applied to the last scene straight away, so calls must come only from the
     * thread that owns that scene.
     */
    public static void updateRegion(int plane, int x, int y, boolean interior, boolean overlay) {
        regionPlane = plane;
        regionX = x;
        regionY = y;
        int mode;
        if (interior) {
            mode = 1;
        } else if (overlay) {
            mode = 2;
        } else if (RegionMap.current.contains(plane, x)) {
            mode = 4;
        } else {
            mode = y == 3 ? 3 : 0;
        }
        currentMode = mode;
        ++changeCount;
        if (!latchedOff) {
            Collision scene = target;
            if (scene != null) {
                applyTierChange(scene, resolveTier(currentLook, mode));
            }
        }
    }

    /**
     * Divides by 1000000 and clamps to 0..Integer.MAX_VALUE. The ring keeps the last 128 samples.
     */
    public static void recordFrame(long elapsedNs) {
        int elapsedMs = (int) Math.max(0, Math.min(Integer.MAX_VALUE, elapsedNs / 1000000L));
        frameSamples[frameCursor % 128] = elapsedMs;
        lastSampleMs = elapsedMs;
        ++frameCursor;
    }

    /**
     * Same 128-entry ring scheme as `recordFrame`, kept separately for look switches.
     */
    public static void recordSwitch(long elapsedNs) {
        int elapsedMs = toMillis(elapsedNs);
        switchSamples[switchCursor % 128] = elapsedMs;
        lastSwitchMs = elapsedMs;
        ++switchCursor;
    }

    public static void recordFill(long elapsedNs) {
        lastFillMs = (int) Math.max(0, Math.min(Integer.MAX_VALUE, elapsedNs / 1000000L));
    }

    private static int toMillis(long elapsedNs) {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, elapsedNs / 1000000L));
    }

    /**
     * Counts every sample, counts failed ones separately and keeps only the most recent duration.
     */
    public static void recordSample(boolean passed, long elapsedNs) {
        ++sampleCount;
        if (!passed) {
            ++failureCount;
        }
        lastSpanMs = toMillis(elapsedNs);
    }

    /**
     * Builds every per-model colour variant into local arrays, publishes them, unlocks dusk,
     * recomputes the current look and applies its tier to `scene`. Any throwable latches the class
     * off. The elapsed time is then stored in `lastApplyMs` whether or not the build succeeded,
     * which locks further setting changes.
     */
    public static void rebuildScene(Collision scene, int landscapeCount, ModelLoader models) {
        if (latchedOff || scene == null) {
            return;
        }
        long startNs = System.nanoTime();
        try {
            rebuildPalette();
            // Models beyond `landscapeCount + 2` are never given variants and keep stock colours.
            int modelCount = Math.min(scene.getModelCount(), landscapeCount + 2);
            int[] base = buildBaseTable();
            int[] tinted = buildTintTable(base);
            int[][] stockColors = new int[modelCount][];
            int[][] darkA = new int[modelCount][];
            int[][] darkB = new int[modelCount][];
            byte[][] stockIndices = new byte[modelCount][];
            byte[][] darkBIndices = new byte[modelCount][];
            int fromSource = 0;
            int darkenCount = 0;
            int resCount = 0;
            int srcPairs = 0;
            int quantCount = 0;
            int failCount = 0;
            for (int i = 0; i < modelCount; ++i) {
                int[] source = scene.getModelColors(i);
                if (source == null) {
                    continue;
                }
                stockColors[i] = source;
                int level = Lighting.levelFor(i, landscapeCount);
                boolean loaded = false;
                // Landscape models of kind 7 first try a loaded sprite pair. When that fails, they
                // fall through to ordinary darkening below.
                if (i < landscapeCount && Lighting.modelKinds[i] == 7) {
                    int result = loadModelPair(models, i, scene.getModelIndices(i), darkA, darkBIndices);
                    if (result == 0) {
                        stockIndices[i] = scene.getModelIndices(i);
                        // On success `darkA[i]` and `darkBIndices[i]` come from the sprite, while
                        // tier 2 blends stock colours toward darkened stock. Stock indices are
                        // kept only for these models, so `selectFlags` finds both index arrays
                        // together.
                        darkB[i] = blendColors(source, Lighting.darken(source, level));
                        ++srcPairs;
                        loaded = true;
                    } else {
                        if (result == 1) {
                            ++resCount;
                        } else {
                            ++quantCount;
                        }
                        ++failCount;
                    }
                }
                if (loaded) {
                    ++darkenCount;
                } else if (level != 0) {
                    darkA[i] = Lighting.darken(source, level);
                    darkB[i] = blendColors(source, darkA[i]);
                    ++fromSource;
                } else {
                    darkA[i] = source;
                    darkB[i] = source;
                    ++darkenCount;
                }
            }
            baseColors = base;
            tintColors = tinted;
            modelColorsA = stockColors;
            modelColorsB = darkA;
            modelColorsC = darkB;
            modelFlagsA = stockIndices;
            modelFlagsB = darkBIndices;
            totalModels = fromSource + darkenCount;
            changedA = fromSource;
            changedB = darkenCount;
            flaggedCount = failCount;
            countA = srcPairs;
            countB = resCount;
            countC = quantCount;
            // Dusk becomes valid only now, which is why the look is recomputed on the next line.
            lookEnabled[2] = true;
            currentLook = validatedLook(desiredLook());
            target = scene;
            applyTierChange(scene, resolveTier(currentLook, currentMode));
        } catch (Throwable error) {
            latchFailure(error);
        }
        lastApplyMs = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (System.nanoTime() - startNs) / 1000000L));
        System.out.println(describeState());
    }

    public static int tierActiveTier() {
        return activeTier;
    }

    /**
     * Index 0 is always copied unchanged. Only entries that differ are blended, and the alpha byte
     * is dropped from those entries.
     */
    private static int[] blendColors(int[] base, int[] target) {
        int[] result = (int[]) base.clone();
        for (int i = 1; i < result.length; ++i) {
            if (base[i] != target[i]) {
                result[i] = blendRgb(base[i] & 0xFFFFFF, target[i] & 0xFFFFFF);
            }
        }
        return result;
    }

    /**
     * Starts from `Lighting.basePalette()` and resets each index listed in
     * `ColorTables.colorsSecondary` to its `Lighting.colorAt` value.
     */
    static int[] buildBaseTable() {
        int[] base = Lighting.basePalette();
        for (int override : ColorTables.colorsSecondary) {
            int index = ColorTables.unpackRgb5(override);
            base[index] = Lighting.colorAt(index);
        }
        return base;
    }

    /**
     * Every one of the 32768 entries is `colorAt(index)` moved a quarter of the way toward the
     * base table's entry.
     */
    static int[] buildTintTable(int[] base) {
        int[] tinted = new int[32768];
        for (int index = 0; index < tinted.length; ++index) {
            tinted[index] = blendRgb(Lighting.colorAt(index), base[index]);
        }
        return tinted;
    }

    // 0 = loaded, 1 = no loader or no sprite, 2 = load failed or sizes do not match
    private static int loadModelPair(ModelLoader models, int index, byte[] stockIndices,
                                     int[][] darkColors, byte[][] darkIndices) {
        // Sprite ids are offset by 31000 from the model index. A null result counts as "no
        // sprite", and a throw counts as a load failure.
        if (models == null) {
            return 1;
        }
        Sprite sprite;
        try {
            sprite = models.loadModel(31000 + index);
            if (sprite == null) {
                return 1;
            }
        } catch (Throwable error) {
            return 2;
        }
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        int[] pixels = sprite.getPixels();
        // The sprite must be square, and its pixel count must equal the stock index count so the
        // quantized indices line up with the model.
        if (stockIndices == null || width != height
                || stockIndices.length != width * height
                || pixels == null || pixels.length < width * height) {
            return 2;
        }
        Palette palette = Palette.quantize(pixels, width * height);
        darkColors[index] = palette.colors;
        darkIndices[index] = palette.indices;
        return 0;
    }

    /**
     * Only from the tripped phase, with the feature on and nothing queued, does it re-queue the
     * effective daylight or dusk look. It also clears `fallbackPending` so `consumeFallback` does
     * not fire for the same trip.
     */
    public static int tryStartPending() {
        if (phase != 3 || !isWorldLookOn() || pendingLook >= 0) {
            return -1;
        }
        int mode = effectiveModeLook();
        if (mode != 1 && mode != 2) {
            return -1;
        }
        if (!setPendingLook(mode)) {
            return -1;
        }
        fallbackPending = false;
        ++guardCount;
        return mode;
    }

    /**
     * The tier comes from the requested look and the current region mode. The prior look, the
     * request and the number of models changed are recorded only when the apply returns without
     * throwing.
     */
    public static boolean applyLookIndex(Collision sceneModels, int index) {
        if (sceneModels == null || !isValidLook(index)) {
            return false;
        }
        long startNs = System.nanoTime();
        int priorLook = currentLook;
        try {
            int applied = applyTierChange(sceneModels, resolveTier(index, currentMode));
            currentLook = index;
            previousLook = priorLook;
            requestedLook = index;
            applyResult = applied;
            applyCostMs = toMillis(System.nanoTime() - startNs);
            return true;
        } catch (Throwable error) {
            latchFailure(error);
            return false;
        }
    }

    /**
     * Nothing happens when the requested tier is already installed or no variants exist yet. Tier
     * 1 installs the base table, tier 2 the tint table and tier 0 none. A model is rewritten only
     * if its colour or index array reference changes, and null indices are passed when they do not
     * change.
     */
    private static int applyTierChange(Collision sceneModels, int tier) {
        if (sceneModels == null || modelColorsA == null || tier == activeTier) {
            return 0;
        }
        sceneModels.setColorTable(tier == 1 ? baseColors : (tier == 2 ? tintColors : null));
        int applied = 0;
        for (int i = 0; i < modelColorsA.length; ++i) {
            if (modelColorsA[i] == null) {
                continue;
            }
            int[] oldColors = selectColors(activeTier, i);
            int[] newColors = selectColors(tier, i);
            byte[] oldFlags = selectFlags(activeTier, i);
            byte[] newFlags = selectFlags(tier, i);
            if (oldColors == newColors && oldFlags == newFlags) {
                continue;
            }
            sceneModels.setModelColors(i, newColors, oldFlags == newFlags ? null : newFlags);
            ++applied;
        }
        activeTier = tier;
        hasApplied = tier != 0;
        target = sceneModels;
        totalUpdates += applied;
        return applied;
    }

    /**
     * Tier 1 reads the darkened set, tier 2 the blended set, and anything else the stock set.
     */
    private static int[] selectColors(int tier, int index) {
        return tier == 1 ? modelColorsB[index] : (tier == 2 ? modelColorsC[index] : modelColorsA[index]);
    }

    /**
     * Models without a loaded sprite pair always yield null. For those with one, tier 1 uses the
     * sprite indices, and tiers 0 and 2 use the stock indices.
     */
    private static byte[] selectFlags(int tier, int index) {
        return modelFlagsB[index] == null
                ? null
                : (tier == 1 ? modelFlagsB[index] : modelFlagsA[index]);
    }

    /**
     * If restoring stock colours throws, the bookkeeping is still reset to tier 0, so a later
     * revert is not attempted against a half-restored scene.
     */
    private static void revertTarget() {
        if (target != null && activeTier != 0) {
            try {
                applyTierChange(target, 0);
            } catch (Throwable error) {
                activeTier = 0;
                hasApplied = false;
            }
        }
    }

    /**
     * Drops any queued look and tries to put stock colours back on the live scene.
     */
    public static void latchFailure(Throwable error) {
        latchedOff = true;
        currentLook = 0;
        ++errorCount;
        lastError = String.valueOf(error);
        clearPending();
        revertTarget();
    }

    /**
     * A negative object count yields an empty table. `activeCount` counts every flagged object,
     * and `twoCount` counts those classified as 2.
     */
    static void rebuildPalette() {
        int objectCount = Definitions.objectCount();
        byte[] flags = new byte[Math.max(0, objectCount)];
        int flagged = 0;
        int doubleFlagged = 0;
        for (int index = 0; index < objectCount; ++index) {
            ObjectDefinition def = Definitions.getObject(index);
            if (def == null) {
                continue;
            }
            int flag = classifyObject(index, def.getAction(), def.getName());
            flags[index] = (byte) flag;
            if (flag != 0) {
                ++flagged;
            }
            if (flag == 2) {
                ++doubleFlagged;
            }
        }
        levelFlags = flags;
        activeCount = flagged;
        twoCount = doubleFlagged;
    }

    /**
     * An object is interactive when its trimmed action is non-empty and neither "walkto" nor
     * "examine", or when its id is in `objectIds`. Examples: action "Use" with name
     * "void_test_cube" gives 2, action "Examine" with id 183 gives 1, and action "Examine" with id
     * 5 gives 0.
     */
    static int classifyObject(int id, String action, String name) {
        boolean interactive = false;
        if (action != null) {
            String trimmed = action.trim();
            if (trimmed.length() > 0 && !"walkto".equalsIgnoreCase(trimmed)
                    && !"examine".equalsIgnoreCase(trimmed)) {
                interactive = true;
            }
        }
        if (!interactive) {
            for (int candidate : objectIds) {
                if (candidate == id) {
                    interactive = true;
                    break;
                }
            }
        }
        if (!interactive) {
            return 0;
        }
        if (name != null) {
            String trimmed = name.trim();
            for (String target : objectNames) {
                if (target.equalsIgnoreCase(trimmed)) {
                    return 2;
                }
            }
        }
        return 1;
    }

    /**
     * "setting" enables the feature without naming a look. Any value that `parseDevLook` maps to a
     * look also enables it.
     */
    static boolean isDevFlagSet(String value) {
        return value != null
                && ("setting".equals(value.trim().toLowerCase(Locale.ROOT))
                || parseDevLook(value) != 0);
    }

    /**
     * Unrecognised text, including "off" and null, returns 0, which callers treat as "no explicit
     * look".
     */
    static int parseDevLook(String value) {
        if (value == null) {
            return 0;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("dusk".equals(normalized) || "dark".equals(normalized)) {
            return 2;
        }
        if ("daylight".equals(normalized) || "day".equals(normalized)
                || "light".equals(normalized) || "on".equals(normalized)
                || "true".equals(normalized)) {
            return 1;
        }
        return 0;
    }

    /**
     * Pads to two hex digits from the low byte only. Example: 5 gives "0x05" and 300 gives "0x2c".
     */
    public static String hexByte(int value) {
        String raw = Integer.toHexString(value & 0xFF);
        return "0x" + (raw.length() < 2 ? "0" : "") + raw;
    }

    /**
     * Interior takes precedence over outer.
     */
    public static int tierForFlags(boolean interior, boolean outer) {
        return interior ? 2 : (outer ? 4 : 1);
    }

    public static boolean hasModelFlags(int id) {
        return modelFlagsB != null
                && id >= 0
                && id < modelFlagsB.length
                && modelFlagsB[id] != null;
    }

    /**
     * `id` is a column index from 0 to 10. Any other value throws
     * `ArrayIndexOutOfBoundsException`.
     */
    public static int tierCostA(int id) {
        return tierCostTableA[currentTier()][id];
    }

    public static int tierCostB(int id) {
        return tierCostTableB[currentTier()][id];
    }

    /**
     * Printed after every rebuild attempt, including failed ones, so "latched Off" shows up there.
     */
    static String describeState() {
        return "World look: " + lookNameOf(currentLook)
                + " at startup (setting " + (isWorldLookOn() ? "shown" : "hidden")
                + ", saved " + (savedLook < 0 ? "none" : lookName(savedLook))
                + ", policy " + policySource()
                + (sysPolicy >= 0 ? " " + hexByte(sysPolicy) : "")
                + (phase == 3 ? ", guard fallback" : "")
                + (latchedOff ? ", latched Off" : "") + ")";
    }

    /**
     * Supplies a sprite by id for `loadModelPair`. A null return is treated as no sprite rather
     * than as an error.
     */
    public interface ModelLoader {
        Sprite loadModel(int id);
    }
}
