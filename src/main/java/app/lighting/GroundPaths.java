/*
 * Holds the fixed list of ground path types and the static selection state: the current type
 * index, a bitmask of types that cycling skips, and two flags that stop notices from repeating.
 * cycleType moves the index forward or backward past masked types, but only while PaintedGround
 * reports the ground visible. describeBlock builds a notice from PaintedGround's failure state and
 * the current WorldLook. Index lookups go through clampType, so an out-of-range index falls back
 * to type 0.
 */
package app.lighting;

import java.util.Locale;

public abstract class GroundPaths {
    // Bit i set: cycling skips path type i.
    private static long blockedTypeMask;
    /**
     * Set once the Daylight hint has been returned; nothing in this class clears it again.
     */
    private static boolean pathNoticeShown = false;
    /**
     * Set when the first failure notice is returned, so later failures produce no notice.
     */
    private static boolean pathNoticeSent = false;

    /**
     * Immutable description of one type. kind is always "path". Edge types carry NaN in all six
     * weights, and the other types carry pathParams.
     */
    public static final class PathType {

        public final String key;
        public final String label;
        public final boolean hasEdges;
        public final String kind;
        public final String edgeKind;
        public final float edgeWeight1;
        public final float edgeWeight2;
        public final float edgeWeight3;
        public final float edgeWeight4;
        public final float edgeWeight5;
        public final float edgeWeight6;
        public final float scale;
        public final boolean rounded;

        PathType(String key, String label, boolean hasEdges,
                 String edgeKind, float[] weights,
                 float scale, boolean rounded) {
            this.key = key;
            this.label = label;
            this.hasEdges = hasEdges;
            this.kind = "path";
            this.edgeKind = edgeKind;
            this.edgeWeight1 = weights[0];
            this.edgeWeight2 = weights[1];
            this.edgeWeight3 = weights[2];
            this.edgeWeight4 = weights[3];
            this.edgeWeight5 = weights[4];
            this.edgeWeight6 = weights[5];
            this.scale = scale;
            this.rounded = rounded;
        }
    }

    private static final float[] unsetParams =
        {Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
    private static final float[] pathParams =
        {0.25f, 0.125f, 0f, 0.4f, 0.12f, 0.04f};

    private static PathType pathType(String key, String label, boolean rounded) {
        return new PathType(key, label, false, "path", pathParams, 1f, rounded);
    }

    private static PathType edgeType(String key, String label) {
        return new PathType(key, label, true, "path_edge", unsetParams, 1f, true);
    }

    /**
     * Array order fixes each type's index, which is used for mask bit positions and currentType.
     * Index 0 ("dirt") is the fallback for bad indexes and unknown keys. There are 12 entries, so
     * bits 0..11 matter.
     */
    public static final PathType[] types = {
        edgeType("dirt", "Dirt road"),
        pathType("cobblestone", "Cobblestone", true),
        pathType("paving", "Worn paving", false),
        pathType("flagstone", "Flagstone", true),
        pathType("mosscobble", "Moss cobble", true),
        pathType("mossflag", "Mossy flags", true),
        pathType("granite", "Dark granite", false),
        pathType("sandstone", "Sandstone", false),
        pathType("redbrick", "Red brick", false),
        pathType("marble", "Marble", false),
        pathType("clay", "Cracked clay", true),
        pathType("void", "Void stone", true)
    };

    public static final int typeCount = types.length;

    /**
     * Only cycleType and setCurrentType change it, and both always produce an index in range.
     */
    private static int currentType = 0;

    public static int clampType(int type) {
        // For example, 12 → 0 and −1 → 0.
        return type >= 0 && type < typeCount ? type : 0;
    }

    public static String describeBlock(boolean artPainted) {
        return buildNotice(artPainted, WorldLook.currentLook() == 2,
                pathState());
    }

    // -1 no failure, 0 unsupported, 1 one Ground press retries, 2 two presses retry.
    static int pathState() {
        if (PaintedGround.getFailureReason() == null) return -1;
        if (PaintedGround.getFailureKind() == PaintedGround.FAILURE_UNSUPPORTED) return 0;
        // A non-unsupported failure whose retry depends on the saved choice: 2 when Painted is
        // already chosen, otherwise 1.
        return PaintedGround.isPaintedChosen() ? 2 : 1;
    }

    static String buildNotice(boolean artPainted, boolean nonDaylight, int pathState) {
        // A failure outranks every other notice but is reported once. After that, any failure
        // state returns null without reaching the hints. For example, state 1 gives the retry text
        // on the first call and null afterwards.
        if (pathState >= 0) {
            if (pathNoticeSent) return null;
            pathNoticeSent = true;
            if (pathState == 0) return "Paths saved. The painted ground cannot run this session.";
            if (pathState == 1) return "Paths saved. Click Ground to retry Painted.";
            return "Paths saved. Click Ground twice to retry Painted.";
        }
        // Unlike the other notices, this one is returned on every call while artPainted holds.
        if (artPainted) {
            // The Daylight hint is included here, so the later one is not repeated.
            if (nonDaylight) pathNoticeShown = true;
            return nonDaylight
                ? "Painted ground on: paths need it. They show in Daylight."
                : "Painted ground on: paths need it.";
        }
        if (nonDaylight && !pathNoticeShown) {
            pathNoticeShown = true;
            return "Paths show with the Daylight World look.";
        }
        return null;
    }

    public static String cycleType(boolean backward) {
        // While the ground is hidden the index is left unchanged and null signals that nothing
        // happened.
        if (!isPathsEnabled()) return null;
        currentType = backward
            ? prevFreeType(currentType, blockedTypeMask)
            : nextFreeType(currentType, blockedTypeMask);
        return keyOf(currentType);
    }

    public static String currentName() {
        return nameOf(currentType);
    }

    public static String nameOf(int type) {
        return typeAt(type).label;
    }

    /**
     * Tries at most typeCount−1 other types with wraparound. If all of them are masked it returns
     * from, even when from itself is masked. For example, from 11 with bit 0 set skips 0 and
     * returns 1.
     */
    public static int nextFreeType(int from, long mask) {
        from = clampType(from);
        for (int i = 1; i < typeCount; i++) {
            int t = (from + i) % typeCount;
            if ((mask & (1L << t)) == 0L) return t;
        }
        return from;
    }

    public static void setCurrentType(String key) {
        currentType = typeIndexOf(key);
    }

    /**
     * Matching trims and lowercases the key. A null or unknown key gives 0, so setCurrentType
     * falls back to the first type.
     */
    public static int typeIndexOf(String key) {
        if (key == null) return 0;
        String wanted = key.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < typeCount; i++) {
            if (types[i].key.equals(wanted)) return i;
        }
        return 0;
    }

    public static String keyOf(int type) {
        return typeAt(type).key;
    }

    public static int prevFreeType(int from, long mask) {
        from = clampType(from);
        for (int i = 1; i < typeCount; i++) {
            // Adding typeCount keeps the modulo non-negative: from 0 with i 1 gives 11.
            int t = (from - i + typeCount) % typeCount;
            if ((mask & (1L << t)) == 0L) return t;
        }
        return from;
    }

    public static boolean isPathAllowed() {
        // Needs both visibility and the Painted choice; unlike canShowPaths it ignores a recorded
        // failure.
        return allowsPaths(PaintedGround.isVisible(), PaintedGround.isPaintedChosen());
    }

    public static boolean allowsPaths(boolean pathsVisible, boolean paintVisible) {
        return pathsVisible && paintVisible;
    }

    public static boolean isPathsEnabled() {
        // Depends on visibility alone; the saved choice and failures do not block cycling.
        return resolveAllowed(PaintedGround.isVisible());
    }

    public static boolean resolveAllowed(boolean visible) {
        return visible;
    }

    public static boolean canShowPaths() {
        return PaintedGround.isVisible()
            && PaintedGround.isPaintedChosen()
            && PaintedGround.getFailureReason() == null;
    }

    public static PathType typeAt(int type) {
        return types[clampType(type)];
    }
}
