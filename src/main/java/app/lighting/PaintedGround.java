/*
 * Tracks whether the painted ground renderer may run and whether it should be drawn, keeping all
 * state in static fields. That state covers a mode flag read once from a system property, the
 * saved Painted/Smooth choice, the first recorded failure and a TriggerState guard. isVisible
 * combines support, policy and WorldLook state. isWanted adds the saved choice, the absence of a
 * failure and, unless mode is force, an untripped guard. recordFailure keeps only the first
 * failure until toggleChoice switches back to Painted and clears any failure that is not
 * unsupported. The remaining methods turn this state into labels, status lines, notices and a
 * diagnostic dump.
 */
package app.lighting;

import app.solbenex.LogSanitizer;
import java.util.Locale;

public abstract class PaintedGround {
    /**
     * Values of mode, also used to index modeNames. Force bypasses both the policy check and the
     * guard.
     */
    private static final int MODE_OFF = 0;
    private static final int MODE_ON = 1;
    private static final int MODE_FORCE = 2;
    /**
     * recordFailure maps any kind outside 1..4 to FAILURE_UNKNOWN.
     */
    static final int FAILURE_NONE = 0;
    static final int FAILURE_UNSUPPORTED = 1;
    static final int FAILURE_TIMEOUT = 2;
    static final int FAILURE_OOM = 3;
    static final int FAILURE_UNKNOWN = 4;
    private static final String[] modeNames = {"off", "on", "force"};

    private static boolean supported = false;
    /**
     * Stays 8 until configure sets it from WorldLook.modeValue. isAllowed matches it against the
     * server policy.
     */
    private static int gpuLevel = 8;
    /**
     * Parsed once when the class loads; changing the property later has no effect.
     */
    private static int mode = parseFlag(readSystemFlag());
    /**
     * −1 unset, 0 smooth, 1 painted. Only 1 counts as Painted chosen, so unset behaves like
     * Smooth.
     */
    private static int savedChoice = -1;
    private static int toggleCount = 0;
    private static boolean ownedElsewhere = false;
    /**
     * The first constructor argument is the value describeState prints as confirmMs.
     */
    private static final TriggerState guard = new TriggerState(20000, 1000);

    private static String failureReason = null;
    private static int failureKind = 0;
    private static boolean failureShown = false;
    /**
     * Set only when toggleChoice clears a retriable failure, and cleared by takePendingNotice,
     * recordFailure or the next toggle.
     */
    private static boolean pendingNotice = false;

    public static int getFailureKind() { return failureKind; }
    public static String getFailureReason() { return failureReason; }

    public static String unavailableMessage(String reason) {
        // Two known prefixes get tailored advice. Everything else is worded by classifyFailure as
        // an unsupported failure.
        if (reason == null) reason = "";
        if (reason.startsWith("32-bit Java")) {
            return "Painted unavailable: 32-bit Java. Install 64-bit Java. See ::groundinfo";
        }
        if (reason.startsWith("OpenGL 3.3")) {
            return "Painted unavailable: no OpenGL 3.3. Update GPU driver. ::groundinfo";
        }
        return "Painted unavailable: " + classifyFailure(FAILURE_UNSUPPORTED, reason) + ". See ::groundinfo";
    }

    public static boolean isWanted() {
        // In force mode a tripped guard does not block drawing, but a recorded failure still does.
        return isVisible() && isPaintedChosen()
                && failureReason == null
                && (mode == MODE_FORCE || !guard.isTripped());
    }

    public static void describeState(StringBuilder out) {
        // Writes four diagnostic lines of key=value pairs. The guard reason is sanitized to at
        // most 32 characters.
        out.append("ground: label=").append(labelText())
                .append(" visible=").append(isVisible())
                .append(" saved=").append(savedChoice < 0 ? "unset" : savedChoice == 1 ? "painted" : "smooth")
                .append(" choices=").append(toggleCount)
                .append(" wanted=").append(isWanted())
                .append(" runs=").append(isWantedInDaylight())
                .append('\n');
        out.append("failure: kind=").append(LogSanitizer.statusName(failureKind))
                .append(" reason=").append(failureReason == null ? "none" : failureReason)
                .append('\n');
        String guardReason = guard.getReason();
        String firstBlocker = guardReason != null
                ? LogSanitizer.sanitizeLogText(guardReason, 32) : "none";
        out.append("guard: state=").append(guard.getStateName())
                .append(" atStart=").append(firstBlocker)
                .append(" pendingOwnedElsewhere=").append(ownedElsewhere)
                .append(" confirmMs=").append(20000)
                .append(" frameMs=").append(guard.getAccumulated())
                .append(" writes=").append(guard.getHits())
                .append(" writeFailures=").append(guard.getMisses())
                .append('\n');
        out.append("policy: allows=").append(isAllowed())
                .append(" supported=").append(supported)
                .append(" flag=").append(modeNames[mode])
                .append(" gpuBit=").append(gpuLevel)
                .append(" serverPolicy=").append(WorldLook.getSysPolicy())
                .append(" look=").append(WorldLook.lookNameOf(WorldLook.currentLook()))
                .append(" latched=").append(WorldLook.isLatchedOff())
                .append(" worldLookGuard=").append(WorldLook.getPhaseName())
                .append(" region=").append(WorldLook.currentModeValue())
                .append('\n');
    }

    static String truncate(String line) {
        // The result is at most 64 characters: longer lines keep 61 and gain "...".
        if (line.length() <= 64) return line;
        return line.substring(0, 61) + "...";
    }

    public static String failureNotice() {
        if (!isPaintedChosen()) return null;
        // An unsupported failure yields its message on every call, while other failure kinds yield
        // nothing here.
        if (failureReason != null && failureKind == FAILURE_UNSUPPORTED) {
            failureShown = false;
            return unavailableMessage(failureReason);
        }
        // Painted on but the Daylight-only paint cannot run in this look.
        if (failureReason == null && isWanted()
                && WorldLook.currentLook() == 2) {
            return "Painted ground shows only with the Daylight World look.";
        }
        return null;
    }

    public static String guardSummary() {
        return guard.tryFinish();
    }

    public static String[] statusLines(String runtime, String glVersion) {
        // Paused means the ground is supported and allowed but hidden, i.e. World look 0 or
        // latched off.
        boolean paused = supported && isAllowed() && !isVisible();
        String label;
        if (!supported) label = "Ground: Painted is not in this client";
        else if (!isAllowed()) label = "Ground: Painted is off on this world";
        else if (paused) label = WorldLook.isFallback()
                ? "Ground: hidden while the World look is paused"
                : "Ground: Painted needs a World look";
        else label = "Ground: " + labelText() + (runtime == null ? "" : " (" + runtime + ")");

        // The first matching reason wins, so a recorded failure hides the guard and look hints.
        String why;
        if (paused && WorldLook.isFallback()) why = "World look paused this session; click it to resume";
        else if (failureReason != null) {
            // Unsupported reasons are shown as they are; other kinds are prefixed, e.g. "low
            // memory: <reason>".
            String prefix = failureKind == FAILURE_UNSUPPORTED ? "" : describeFailure(failureKind) + ": ";
            why = prefix + failureReason;
        } else if (paused) why = "Painted needs the Daylight World look";
        else if (mode != MODE_FORCE && guard.isTripped()) why = "paused after a problem last session; click Ground twice";
        else if (isPaintedChosen() && isVisible()
                && WorldLook.currentLook() == 2) why = "Painted draws only in the Daylight look";
        else why = "no failure this session";

        return new String[]{
            truncate(label),
            truncate("Why: " + why),
            truncate("System: " + LogSanitizer.systemDescription()),
            truncate("GL: " + (glVersion == null ? "not started" : glVersion))
        };
    }

    public static boolean isGuardTripped() { return guard.isTripped(); }

    static boolean isClassLinkError(String reason) {
        // Looks for the names of Java linkage errors in the text, which classifyFailure reports as
        // "Java error".
        return reason.contains("NoSuchMethodError")
                || reason.contains("NoSuchFieldError")
                || reason.contains("AbstractMethodError")
                || reason.contains("IncompatibleClassChangeError")
                || reason.contains("UnsupportedClassVersionError");
    }

    public static boolean isPending(String reason) {
        // Surrounding whitespace is ignored, so " pending " counts.
        return reason != null && "pending".equals(reason.trim());
    }

    public static String describeFailure(int kind) {
        if (kind == FAILURE_OOM) return "low memory";
        return LogSanitizer.statusName(kind);
    }

    public static void recordFailure(int kind, String reason) {
        // Only the first failure is kept until toggleChoice clears it.
        if (failureReason != null) return;
        if (reason == null) reason = "unknown";
        reason = LogSanitizer.sanitizeLogText(reason, 200);
        // Sanitizing can empty the text, so that case also falls back to "unknown". For example,
        // recordFailure(7, "x") stores kind 4.
        if (reason == null || reason.isEmpty()) reason = "unknown";
        failureReason = reason;
        if (kind <= 0 || kind > FAILURE_UNKNOWN) kind = FAILURE_UNKNOWN;
        failureKind = kind;
        failureShown = true;
        pendingNotice = false;
    }

    public static String guardedWrite(String res, boolean trustedOwner) {
        // Force mode skips the guard entirely. A trusted owner reporting "pending" only records
        // the reason and ownership, and every other result is left to the guard.
        if (mode == MODE_FORCE) return null;
        if (trustedOwner && isPending(res)) {
            guard.setReason(res);
            ownedElsewhere = true;
            return null;
        }
        return guard.fallbackIfPending(res);
    }

    public static void setGuardEnabled(boolean enabled) {
        guard.recordHit(enabled);
    }

    public static void setSavedMode(String value) {
        savedChoice = parseSavedMode(value);
    }

    public static void configure(boolean supported, boolean underground, boolean caves) {
        PaintedGround.supported = supported;
        // gpuLevel is derived from the two flags by WorldLook.modeValue.
        PaintedGround.gpuLevel = WorldLook.modeValue(underground, caves);
    }

    public static boolean isPaintedChosen() { return savedChoice == 1; }

    static int parseFlag(String raw) {
        // Case-insensitive. "on", "true" and "painted" all enable, "force" forces, and anything
        // else, including null, is off.
        if (raw == null) return MODE_OFF;
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if ("force".equals(v)) return MODE_FORCE;
        if ("on".equals(v) || "true".equals(v) || "painted".equals(v)) return MODE_ON;
        return MODE_OFF;
    }

    public static int parseSavedMode(String raw) {
        // Anything other than "painted" or "smooth" returns −1 (unset).
        if (raw == null) return -1;
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if ("painted".equals(v)) return 1;
        if ("smooth".equals(v)) return 0;
        return -1;
    }

    public static boolean wasOwnedElsewhere() { return ownedElsewhere; }

    public static boolean isAllowed() {
        // Force wins. Next, a non-negative server policy decides by gpuLevel. With no policy
        // (negative), only MODE_ON allows.
        if (mode == MODE_FORCE) return true;
        int policy = WorldLook.getSysPolicy();
        if (policy >= 0) return WorldLook.matchesPolicy(gpuLevel);
        return mode == MODE_ON;
    }

    private static String readSystemFlag() {
        // Any Throwable, such as a security check refusing the read, leaves the mode off.
        try { return System.getProperty("voidscape.gpuGround", "off"); }
        catch (Throwable t) { return "off"; }
    }

    public static boolean isWantedInDaylight() {
        return isWanted() && WorldLook.currentLook() == 1;
    }

    public static String labelText() {
        // The checks run in order: not chosen, then failure, then tripped guard. So a failed run
        // reads "Painted: failed" even while the guard is tripped.
        if (!isPaintedChosen()) return "Smooth";
        if (failureReason != null) {
            if (failureKind == FAILURE_UNSUPPORTED) return "Painted: unsupported";
            return "Painted: failed";
        }
        if (mode != MODE_FORCE && guard.isTripped()) return "Painted: paused";
        return "Painted";
    }

    public static boolean isVisible() {
        // World look 0 or a latched-off look hides the ground even when it is supported and
        // allowed.
        return supported && isAllowed() && WorldLook.currentLook() != 0
                && !WorldLook.isLatchedOff();
    }

    public static String classifyFailure(int kind, String reason) {
        // Within each kind the first matching test wins. For example, "OpenGL 3.3 missing" gives
        // "no OpenGL 3.3" because the prefix test comes before the broader OpenGL check. Kinds
        // NONE, UNKNOWN and any other value use the default branch.
        if (reason == null) reason = "";
        switch (kind) {
            case FAILURE_UNSUPPORTED:
                if (reason.startsWith("32-bit Java")) return "32-bit Java";
                if (reason.startsWith("Linux arm64")) return "Linux arm64";
                if (reason.contains("no packaged graphics library")) return "no packaged graphics library";
                if (reason.startsWith("OpenGL 3.3")) return "no OpenGL 3.3";
                if (reason.startsWith("graphics library")) return "graphics library did not load";
                if (reason.startsWith("glfwInit") || reason.startsWith("CGL")
                        || reason.contains("OpenGL")) return "OpenGL did not start";
                return "not supported here";
            case FAILURE_TIMEOUT:
                if (reason.contains("not ready") || reason.contains("previous"))
                    return "slow start";
                if (reason.contains("longer than")) return "GPU stalled";
                return "too slow";
            case FAILURE_OOM:
                return "low memory";
            default:
                if (reason.contains("compile") || reason.contains("link "))
                    return "shader error";
                if (reason.contains("Ground_Art") || reason.contains("archive")
                        || reason.contains("PNG") || reason.contains(".png"))
                    return "art file error";
                if (isClassLinkError(reason)) return "Java error";
                return "GPU error";
        }
    }

    public static boolean takePendingNotice() {
        // Read-and-clear, so each pending notice reports true only once.
        boolean fresh = pendingNotice;
        pendingNotice = false;
        return fresh;
    }

    // Flips between Painted and Smooth; returns the new choice, or null while the ground is hidden.
    public static String toggleChoice() {
        if (!isVisible()) return null;
        // An unset choice counts as Smooth, so the first toggle selects Painted.
        int next = isPaintedChosen() ? 0 : 1;
        savedChoice = next;
        toggleCount++;
        pendingNotice = false;
        // Switching to Painted resets a tripped guard and clears a retriable failure so Painted is
        // tried again. An unsupported failure is kept because retrying cannot help.
        if (next == 1) {
            if (guard.isTripped()) guard.reset();
            if (failureReason != null && failureKind != FAILURE_UNSUPPORTED) {
                failureReason = null;
                failureKind = FAILURE_NONE;
                failureShown = false;
                pendingNotice = true;
            }
        }
        return isPaintedChosen() ? "painted" : "smooth";
    }
}
