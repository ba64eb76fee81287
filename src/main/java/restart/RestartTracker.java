package restart;

import java.util.Random;

/**
 * State machine for reconnecting after a server restart. It parses
 * {@code @vsrestart@v1} signals, tracks the ARMED/GO/WAIT states and
 * schedules login retries while waiting.
 *
 * <p>This class never performs a login itself. Callers feed it received
 * signals, login responses and clock readings, and ask it what to do next via
 * a typed {@link RestartOutcome}. All time is passed in as {@code now} (ms)
 * rather than read from a clock.</p>
 */
public final class RestartTracker {

    /**
     * IDLE becomes ARMED on an armed signal, and ARMED becomes GO on a go with the same id. WAIT
     * is entered only through startWait. WAIT is left only by a RESUMED response or by giveUp.
     */
    public enum RestartState { IDLE, ARMED, GO, WAIT }

    /** What the caller should do after {@link #onResponse}. */
    public enum RestartOutcome {
        /** Bit 6 set: the login was accepted; WAIT is left. */
        RESUMED,
        /** Back off and retry in place. */
        RETRY,
        /** Stop waiting and return to idle. */
        GIVE_UP
    }

    /** With strict delay on, the minimum time from an attempt's start to the next attempt. */
    private static final long MIN_SERVER_RESPONSE_SPACING_MS = 8000L;
    /**
     * The first attempt is held for 2 s plus JITTER_SPREAD_MS plus jitter below JITTER_SPREAD_MS,
     * so it falls 6 s to just under 10 s after WAIT starts.
     */
    private static final long POST_GO_MIN_DELAY_MS = 2000L;
    private static final long JITTER_SPREAD_MS = 4000L;
    /**
     * Taken off the TTL so the wait gives up before the TTL runs out. A 60 s TTL leaves 30 s of
     * retrying.
     */
    private static final long ATTEMPT_DEADLINE_SLACK_MS = 30000L;
    private static final long HARD_CAP_MS = 600000L;  // 10 min
    private static final long MAX_SOFT_WAIT_MS = 60000L;  // 1 min

    /**
     * Only the last 8 cancelled ids are remembered. A ninth cancel overwrites the oldest slot, and
     * that id can then be armed again.
     */
    private static final int RECENT_CAPACITY = 8;

    public static final class RestartSignal {
        public final String action;
        public final long id;
        public final int countdownSeconds;
        public final int ttlSeconds;
        public final String reason;

        RestartSignal(String action, long id, int countdownSeconds, int ttlSeconds, String reason) {
            this.action = action; this.id = id; this.countdownSeconds = countdownSeconds; this.ttlSeconds = ttlSeconds; this.reason = reason;
        }
    }

    private final boolean strictDelay;

    private RestartState state = RestartState.IDLE;
    private long armedId;
    private int ttlSeconds;
    private long armedAt;
    private long deadline;
    private long goAt;
    private String waitReason = "";
    // Ring of cancelled restart ids; an 'armed' signal for one of them is refused.
    private final long[] recentIds = new long[RECENT_CAPACITY];
    private int recentCount;

    // Wait state.
    private long waitStart;
    private long epochAtWait;
    private String waitCause = "";
    private int attempts;
    private int throttleCount;
    private int lastResponse = Integer.MIN_VALUE;
    private long responseTime;
    private long nextAttemptAt;
    private boolean attemptInFlight;
    private long lastResumeMs = -1;
    private int resumes;
    private int gaveUpResponse = Integer.MIN_VALUE;
    private String gaveUpMessage = "";

    public RestartTracker(boolean strictDelay) {
        this.strictDelay = strictDelay;
    }

    // --- Signal parsing -----------------------------------------------------

    /**
     * Parses and validates a received {@code @vsrestart@v1} signal. The parse
     * is strict: a bad field means the whole message is rejected rather than
     * partially applied.
     *
     * <p>{@code reason} is capped at 60 chars and restricted to letters,
     * digits, {@code ' ', . , : ; ! ? ' ( ) -}; anything else rejects the
     * message. The countdown must be 0-86400 s and the TTL 60-3600 s.</p>
     *
     * @return the normalized signal, or {@code null} to ignore the packet.
     */
    public static RestartSignal parseSignal(String time) {
        // The length cap is checked before any splitting, so an oversized message costs no
        // parsing.
        if (time == null || time.length() > 128 || !time.startsWith("@vsrestart@v1|")) return null;
        String[] f = splitPipes(time);
        if (f.length < 2) return null;
        String action = f[1];
        if ("armed".equals(action)) {
            if (f.length != 6) return null;
            // This upper bound has 16 digits, which is exactly the longest text parseBounded
            // accepts.
            long id = parseBounded(f[2], 1, 9007199254740991L);
            long countdown = parseBounded(f[3], 0, 86400);
            long ttl = parseBounded(f[4], 60, 3600);
            String reason = f[5];
            // parseBounded returns -1 for any failure, and every lower bound is at least 0, so a
            // negative value always means the field was rejected. An empty reason passes.
            if (id < 0 || countdown < 0 || ttl < 0 || !isSafeText(reason)) return null;
            return new RestartSignal(action, id, (int) countdown, (int) ttl, reason);
        }
        if ("go".equals(action) || "cancel".equals(action)) {
            if (f.length != 3) return null;
            long id = parseBounded(f[2], 1, 9007199254740991L);
            if (id < 0) return null;
            return new RestartSignal(action, id, 0, 0, "");
        }
        return null;  // unknown action → reject the whole message
    }

    /**
     * Empty fields are kept, including trailing ones. "a||b" gives three fields and "a|" gives
     * two, so a stray pipe changes the field count and fails the length checks.
     */
    private static String[] splitPipes(String text) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '|') count++;
        String[] out = new String[count];
        int idx = 0, start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '|') {
                out[idx++] = text.substring(start, i);
                start = i + 1;
            }
        }
        return out;
    }

    /** Strict bounded integer parse; returns -1 on anything but a canonical decimal. */
    static long parseBounded(String text, long min, long max) {
        // The 16-digit cap keeps value * 10 far below the long range, so the loop cannot overflow.
        if (text == null || text.isEmpty() || text.length() > 16) return -1;
        // "0" alone passes, but "00" and "07" do not. Signs and spaces fail the digit check below.
        if (text.length() > 1 && text.charAt(0) == '0') return -1;  // reject leading zeros
        long value = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') return -1;
            value = value * 10 + (c - '0');
        }
        if (value < min || value > max) return -1;
        return value;
    }

    private boolean containsRecentId(long restartId) {
        // recentCount keeps growing past the capacity, so it is clamped before it is used as a
        // scan limit.
        int limit = Math.min(recentCount, recentIds.length);
        for (int i = 0; i < limit; i++) {
            if (recentIds[i] == restartId) return true;
        }
        return false;
    }

    private static boolean isSafeText(String text) {
        if (text.length() > 60) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || " .,:;!?'()-".indexOf(c) >= 0;
            if (!ok) return false;
        }
        return true;
    }

    // --- Signal state machine ----------------------------------------------

    /**
     * Applies a parsed signal.
     * @return true if the signal changed state.
     */
    public boolean applySignal(RestartSignal signal, long now) {
        // While waiting, every signal is ignored, including a cancel for the armed id.
        if (signal == null || state == RestartState.WAIT) return false;
        if ("armed".equals(signal.action)) {
            // Any non-spent armed id replaces the current ARMED or GO state, with no id match
            // required.
            if (containsRecentId(signal.id)) return false;  // replay of a spent id
            state = RestartState.ARMED;
            armedId = signal.id;
            ttlSeconds = signal.ttlSeconds;
            waitReason = signal.reason;
            armedAt = now;
            // A countdown of 0 sets the deadline to now, so shouldGo is true at once. A countdown
            // of 90 s makes shouldGo true from 80 s.
            deadline = now + signal.countdownSeconds * 1000L;
            goAt = 0;
            return true;
        }
        // go / cancel must match the current armed id or it is ignored.
        if (signal.id != armedId || (state != RestartState.ARMED && state != RestartState.GO)) return false;
        if ("go".equals(signal.action)) {
            state = RestartState.GO;
            goAt = now;
            return true;
        }
        // cancel → back to IDLE, remember the id so a replay of the armed is refused.
        recentIds[recentCount % recentIds.length] = signal.id;
        recentCount++;
        state = RestartState.IDLE;
        goAt = 0;
        deadline = 0;
        return true;
    }

    /**
     * Leaves the cancelled ring, the wait counters and ttlSeconds untouched.
     */
    public void reset() {
        state = RestartState.IDLE;
        armedId = 0;
        deadline = 0;
        goAt = 0;
        attemptInFlight = false;
    }

    // --- Manual gesture gating ---------------------------------------------

    /**
     * True when a login should start now: a GO was received, or the armed
     * deadline is at most 10 s away. False when suppressed, idle, or the
     * current id was cancelled.
     *
     * @param suppressAttempt true to never start an attempt.
     */
    public boolean shouldGo(long now, boolean suppressAttempt) {
        // armedId is 0 after reset, RESUMED and giveUp, so none of those states can start a login.
        if (suppressAttempt || armedId <= 0 || containsRecentId(armedId)) return false;
        if (state == RestartState.GO) return true;
        return state == RestartState.ARMED && now >= deadline - 10000L;
    }

    // --- Wait state + retry policy -----------------------------------------

    /** Enter WAIT. {@code random} drives the 6-10 s first-attempt hold jitter. */
    public void startWait(long now, String cause, Random random) {
        // No state precondition. The epoch and the TTL used by computeDeadline come from the last
        // armed signal.
        state = RestartState.WAIT;
        waitStart = now;
        epochAtWait = armedId;
        waitCause = cause != null ? cause : "";
        attempts = 0;
        throttleCount = 0;
        lastResponse = Integer.MIN_VALUE;
        responseTime = 0;
        attemptInFlight = false;
        gaveUpResponse = Integer.MIN_VALUE;
        gaveUpMessage = "";
        // First attempt 6-10 s after entering WAIT.
        nextAttemptAt = now + POST_GO_MIN_DELAY_MS + randomBelow(random, JITTER_SPREAD_MS) + JITTER_SPREAD_MS;
    }

    /** Outcome of a {@link #checkWait} poll. */
    public enum WaitCheck {
        /** Not yet due, or an attempt round-trip is still in flight. */
        NOT_YET,
        /** Fire the next auto-reconnect attempt now. */
        ATTEMPT,
        /** The effective deadline has passed — give up. */
        TIMED_OUT
    }

    /**
     * Polled while in WAIT to decide whether to attempt a login now.
     *
     * @param suppressAttempt true to never report {@link WaitCheck#ATTEMPT}.
     */
    public WaitCheck checkWait(long now, boolean suppressAttempt) {
        // While an attempt is in flight, even a passed deadline reports NOT_YET. The timeout is
        // only seen after onResponse clears the flag.
        if (state != RestartState.WAIT || attemptInFlight) return WaitCheck.NOT_YET;
        if (now >= computeDeadline()) return WaitCheck.TIMED_OUT;
        if (suppressAttempt || now < nextAttemptAt) return WaitCheck.NOT_YET;
        return WaitCheck.ATTEMPT;
    }

    /** Consumes a login response while in WAIT and computes the next step. */
    public RestartOutcome onResponse(int response, long now, Random random) {
        // attempts is incremented before backoffDelay, so the first retry already uses 1.5^1.
        attemptInFlight = false;
        attempts++;
        lastResponse = response;
        // The response >= 0 test keeps -1, which has every bit set, from being read as an accepted
        // login.
        if (response >= 0 && (response & 64) != 0) {
            resumes++;
            lastResumeMs = now - waitStart;
            state = RestartState.IDLE;
            goAt = 0;
            deadline = 0;
            armedId = 0;
            return RestartOutcome.RESUMED;
        }
        if (response == 7) {
            // Retry in place, backoff floored at 10 s.
            return scheduleRetry(Math.max(10000, backoffDelay(random)), now);
        }
        if (response == -1 || response == 24 || response == 14) {
            // Retry in place with jittered backoff.
            return scheduleRetry(backoffDelay(random), now);
        }
        // throttleCount is reset only by startWait, so the fourth 4 or 6 response within one wait
        // gives up.
        if (response == 4 || response == 6) {
            // Retried up to three times, then given up.
            throttleCount++;
            if (throttleCount <= 3) return scheduleRetry(backoffDelay(random), now);
            return giveUp(response, "");
        }
        // Any other response gives up.
        return giveUp(response, "");
    }

    /** Bounded jittered exponential backoff: min(15 s, 2 s * 1.5^attempts) + Random(0,2 s). */
    private long backoffDelay(Random random) {
        // attempts 1 gives 3000 ms, 2 gives 4500, 3 gives 6750, 4 gives 10125, and 5 or more is
        // capped at 15000. Each gets 0-2 s of jitter added.
        return Math.min(15000L, (long) (2000.0 * Math.pow(1.5, Math.max(0, attempts))))
                + randomBelow(random, 2000);
    }

    /** Shared retry scheduler: respects the strict post-attempt delay and the hard cap. */
    private RestartOutcome scheduleRetry(long delay, long now) {
        long next = now + delay;
        if (strictDelay) {
            // The spacing is measured from markAttemptInFlight. If an attempt starts at t and a
            // 3000 ms backoff is computed at t+1000, the next attempt moves from t+4000 to t+8000.
            next = Math.max(next, responseTime + MIN_SERVER_RESPONSE_SPACING_MS);
        }
        // A retry that would land past the deadline gives up now instead of scheduling it. The
        // give-up keeps the last response.
        if (next > computeDeadline()) {
            return giveUp(lastResponse, "The server did not come back in time.");
        }
        nextAttemptAt = next;
        return RestartOutcome.RETRY;
    }

    /** Records the give-up response and message and returns to an idle state. */
    public RestartOutcome giveUp(int response, String message) {
        gaveUpResponse = response;
        gaveUpMessage = message != null ? message : "";
        attemptInFlight = false;
        state = RestartState.IDLE;
        armedId = 0;
        deadline = 0;
        goAt = 0;
        return RestartOutcome.GIVE_UP;
    }

    /** True once WAIT has lasted at least a minute. */
    public boolean isLongWait(long now) {
        return waitElapsedMs(now) >= MAX_SOFT_WAIT_MS;
    }

    public long waitElapsedMs(long now) {
        // Returns 0 outside WAIT, and also if the clock reads earlier than waitStart.
        return (state == RestartState.WAIT) ? Math.max(0, now - waitStart) : 0;
    }

    // --- Watchdog helpers ---------------------------------------------------

    /** True in GO once 2.5 s have passed since the GO or since {@code movedAt}, whichever is later. */
    public boolean isGoReady(long now, long movedAt) {
        return state == RestartState.GO && now - Math.max(goAt, movedAt) >= 2500L;
    }

    public boolean isArmedOrGo() { return state == RestartState.ARMED || state == RestartState.GO; }
    public boolean isWaiting() { return state == RestartState.WAIT; }
    public RestartState getState() { return state; }
    public int getLastResponse() { return lastResponse; }
    public int getAttempts() { return attempts; }
    public int getGaveUpResponse() { return gaveUpResponse; }
    public String getGaveUpMessage() { return gaveUpMessage; }

    /** Marks a login attempt as started at {@code now}. */
    public void markAttemptInFlight(long now) {
        // Must be called when the login is sent. responseTime feeds the strict spacing, and the
        // in-flight flag holds checkWait at NOT_YET until onResponse.
        attemptInFlight = true;
        responseTime = now;
    }

    /** Absolute give-up time: {@code min(10 min, max(ttl, 60 s) - 30 s)} after WAIT start. */
    public long computeDeadline() {
        // A TTL of 300 s gives 270 s. A TTL of 3600 s gives 3570 s, capped at 600 s. A TTL of 0 or
        // anything below 60 s gives 30 s.
        long remaining = Math.max(ttlSeconds, 60) * 1000L - ATTEMPT_DEADLINE_SLACK_MS;
        return waitStart + Math.max(0, Math.min(remaining, HARD_CAP_MS));
    }

    private static long randomBelow(Random random, long bound) {
        return (random == null || bound <= 0) ? 0 : (long) (random.nextDouble() * bound);
    }

    // --- Diagnostics --------------------------------------------------------

    /** JSON snapshot of the tracker state. */
    public String toJson(long now) {
        StringBuilder sb = new StringBuilder(256);
        sb.append('{').append("\"state\":\"").append(state.name().toLowerCase()).append('"');
        sb.append(",\"epoch\":").append(state == RestartState.WAIT ? epochAtWait : armedId);
        // reason has passed isSafeText, and none of its allowed characters need JSON escaping.
        sb.append(",\"reason\":\"").append(waitReason).append('"');
        // Integer division truncates, so 9.9 s left shows as 9.
        sb.append(",\"secondsLeft\":").append(isArmedOrGo() ? Math.max(0, (deadline - now) / 1000) : -1);
        sb.append(",\"ttlSeconds\":").append(ttlSeconds);
        sb.append(",\"waitCause\":\"").append(waitCause).append('"');
        sb.append(",\"waitElapsedMs\":").append(waitElapsedMs(now));
        sb.append(",\"attempts\":").append(attempts);
        sb.append(",\"attemptInFlight\":").append(attemptInFlight);
        sb.append(",\"lastResponse\":").append(lastResponse == Integer.MIN_VALUE ? "null" : String.valueOf(lastResponse));
        long nextAttemptIn = (state == RestartState.WAIT && !attemptInFlight) ? Math.max(0, nextAttemptAt - now) : -1;
        sb.append(",\"nextAttemptInMs\":").append(nextAttemptIn);
        sb.append(",\"resumes\":").append(resumes);
        sb.append(",\"lastTimeToResumeMs\":").append(lastResumeMs);
        sb.append(",\"gaveUpResponse\":").append(gaveUpResponse == Integer.MIN_VALUE ? "null" : String.valueOf(gaveUpResponse));
        sb.append(",\"gaveUpMessage\":\"").append(gaveUpMessage).append('"');
        sb.append('}');
        return sb.toString();
    }

    /** Convenience: formats milliseconds as an m:ss clock. */
    public static String formatMmSs(long ms) {
        // A negative input shows as 0:00. 125000 ms gives 2:05.
        long total = Math.max(0, ms / 1000L);
        long minutes = total / 60;
        long seconds = total % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
