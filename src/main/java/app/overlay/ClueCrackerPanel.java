/*
 * Tracks and draws a clue-trail overlay: a collapsed strip for the HUD and a tabbed modal panel
 * with riddle, trail, ledger and tile-flip puzzle views. Server frames reach handleMessage, which
 * fills a pending snapshot between a begin frame and an end frame. commitSnapshot then copies that
 * snapshot into the committed fields that every paint reads, so a half-received snapshot is never
 * drawn. pollPack, drawCollapsedStrip and draw ask for refreshes through throttleSend, and all of
 * them share one lastSendTime. Clicks are matched against hitRects, which each paint rebuilds, so
 * handleStripClick and getHitRect only see rectangles from the latest draw.
 */
package app.overlay;

import data.Definitions;
import graphics.Graphics;
import model.ItemDefinition;
import orsc.ClientConfig;
import orsc.GameClient;
import app.history.UiTheme;

/**
 * "Pierrot's Card": the Clue Cracker panel and its collapsed strip.
 *
 * <p>State arrives in "@vsclue@v1|" messages. A "begin" frame opens a pending
 * snapshot, the following frames fill it and "end" commits it to the fields
 * the panel draws from. Actions are sent to the server through the client,
 * throttled per call site.
 */
public final class ClueCrackerPanel {

    /**
     * The only route to the outside: screen size, mouse state, inventory slots and every outgoing
     * action go through this client.
     */
    private final GameClient client;

    /**
     * Set by show() or by a commit whose begin frame asked to open, and cleared by hide(), reset()
     * or draw() when the feature is off; the strip reports zero width while this is true.
     */
    private boolean panelVisible;

    // ---- Committed snapshot (copied from the pending frames on "end") ----
    private boolean hasClueCracker; // a complete trail was synced
    private boolean allSolved;      // every riddle on the trail is solved
    /**
     * Number of live entries in the three trail arrays below; it stays 0 unless the last commit
     * saw a complete trail.
     */
    private int trailShown;
    /**
     * Sized 5 to match the clamp on trail length and on step numbers 1..5 in applyCrackerMessage.
     */
    private final String[] trailNames = new String[5];
    private final boolean[] trailWildernessFlags = new boolean[5];
    private final int[] trailStatuses = new int[5]; // 0 unsolved, 1 active, 2 solved
    private int riddleIndex;      // number solved so far → which riddle is live (0..trailShown)
    private int riddleStageShown;
    /**
     * Wall-clock millisecond deadline of the riddle countdown, or -1 when the server sent a
     * negative seconds value.
     */
    private long riddleDeadline = -1L;
    private String riddleText = "";
    private int humShown;
    private int crackersPulled;
    private int uniquesShown;
    /**
     * Only the first uniquesShown entries are valid; commitSnapshot copies just that many from
     * uniqueBuffer.
     */
    private final int[] uniqueIds = new int[16];
    private int bestStreak;
    private int pullsToNext;
    private String nextHint = "";
    /**
     * Begin pin of the committed snapshot; it is sent back with the pull action and the puzzle
     * move, and compared across commits to detect a new session.
     */
    private long lastBegin;

    // ---- Panel geometry (recomputed per paint) ----
    private final int[] panelBounds = new int[4]; // x, y, w, h

    // Hit rectangles: 0 panel, 1 riddle tab, 2 trail tab, 3 ledger tab, 4 pull button, 5 close button, 6 collapsed strip, 7 puzzle tab, 8 puzzle grid, 9 puzzle reset.
    private final int[][] hitRects = new int[10][4];

    // ---- Puzzle tab state ----
    private int lastPuzzleId = -1;
    /**
     * Example: pressing tiles 0 and 6 gives mask 0b1000001 (65); draw replays the mask over the
     * puzzle id on each paint instead of storing the board.
     */
    private int tileMask;           // bit i = tile i pressed since the last sync
    private boolean resetPending;   // set once the solved board is sent; blocks tile clicks until the next sync
    /**
     * Matches the index of "Puzzle" in tabNames and the value activeTab takes for that view.
     */
    private static final int TAB_PUZZLE = 3;

    /** Replays the pressed tiles of {@code mask} on a 5x5 board, each press flipping the tile and its orthogonal neighbours. */
    private static int applyTileFlips(int full, int mask) {
        // The puzzle id itself is the starting board, one bit per tile, which is why ids are
        // limited to 25 bits when parsed.
        int state = full;
        for (int i = 0; i < 25; i++) {
            if ((mask & (1 << i)) == 0) continue;
            // i / 5 picks the row and i % 5 the column, the same layout draw uses; i ± 5 is the
            // tile above or below and i ± 1 the tile left or right.
            int x = i / 5;
            int y = i % 5;
            // Example: pressing tile 0 toggles bits 0, 5 and 1; pressing the centre tile 12
            // toggles bits 12, 7, 17, 11 and 13. Since XOR toggles commute, the order of presses
            // does not matter and pressing a tile twice cancels out.
            state ^= 1 << i;
            if (x > 0) state ^= 1 << (i - 5);
            if (x < 4) state ^= 1 << (i + 5);
            if (y > 0) state ^= 1 << (i - 1);
            if (y < 4) state ^= 1 << (i + 1);
        }
        return state;
    }

    // ---- Drain-dial / crack animation state ----
    private long loadedAt;
    /**
     * Copied from the trail frame's last flag; it lights every dial glyph grey and replaces the
     * percentage with "Grey".
     */
    private boolean greyDrain;
    /**
     * Server fill in whole percent; computeDrainPercent multiplies it by 10 to work in per-mille.
     */
    private int drainPercent;
    /**
     * Copied from the trail frame's penalty field; drawStreak lights this many of its five beads.
     */
    private int streakCount;
    /**
     * Stays -1 until a commit detects a newly solved riddle; computeFlash and computeGlow time
     * their fades from it.
     */
    private long lastCrackTime = -1L;
    /**
     * Last values returned by computeFlash and computeGlow, kept alongside the return values.
     */
    private int flashAmount;
    private int glowAmount;

    // ---- Pending snapshot, filled by the wire frames ----
    private final String[] stepNames = new String[5];
    private final boolean[] stepWilderness = new boolean[5];
    private final int[] stepStatusCodes = new int[5];
    /**
     * Highest step number seen in this session, not the number of step frames; commitSnapshot
     * needs it to equal trailLength.
     */
    private int stepCount;
    /**
     * Only a trail frame sets this, and without it the commit reports no cracker.
     */
    private boolean trailSeen;
    private boolean trailFlagOne;
    private int trailLength;
    private int trailProgress;
    private int trailPenalty;
    /**
     * Clamped to 0..100 and becomes drainPercent on commit.
     */
    private int trailChancePercent;
    private boolean trailFlagTwo;
    private int riddleStage;
    private int humLevel;
    private int ledgerCount;
    /**
     * Ids of uniques already found, capped at 16; extra ids in the frame are skipped.
     */
    private final int[] ledgerUniques = new int[16];
    private int ledgerUniqueCount;
    private int ledgerBonus;
    private int ledgerHint;
    private String ledgerText = "";
    private final int[] ledgerIds = new int[16];
    private int ledgerShownCount;
    /** Set once the first snapshot has been committed. */
    private boolean riddleAsked;

    // ---- Modal state ----
    private boolean sessionActive;
    private boolean openRequested; // the "begin" frame asked for the panel to open
    private boolean ledgerFirst;   // the "begin" frame asked to land on the ledger tab
    private int activeTab; // 0 riddle, 1 trail, 2 ledger, 3 puzzle.
    private final String[] wrappedLines = new String[8]; // Reused wrap scratch; the panel repaints every frame.
    /**
     * Pin from the current begin frame; it becomes lastBegin on commit.
     */
    private long beginTime;
    /**
     * Shared by every throttleSend caller, so a send from one call site also delays the others.
     */
    private long lastSendTime;
    private final int[] uniqueBuffer = new int[16];
    private int uniqueBufferCount;

    private String pendingRiddleText = "";
    /**
     * Seconds until the next hint as sent in the riddle frame; commit turns it into
     * riddleDeadline.
     */
    private long riddleSecondsLeft = -1L;
    /**
     * Makes sure only one first request is sent before the first commit, whichever of pollPack or
     * drawCollapsedStrip runs first.
     */
    private boolean probeSent;
    /**
     * True only while the strip was drawn in the current frame; handleStripClick ignores clicks
     * otherwise.
     */
    private boolean panelDrawn;
    /**
     * Pending puzzle id for this session; reset to -1 by each begin frame, so an absent or
     * out-of-range puzzle frame leaves none.
     */
    private int puzzleId = -1;      // -1 none
    private boolean packHasCracker; // pack probe's last verdict
    private boolean packChecked;    // probe has published at least once
    private boolean unlockPending;  // probe result changed; a refresh request is due
    private boolean progressPending; // a riddle was solved since the last check

    /**
     * Tab index 0..3 indexes this array; activeTab uses the same numbering.
     */
    private static final String[] tabNames = {"Riddle", "Trail", "Ledger", "Puzzle"};
    /**
     * Indexed by riddleStageShown, which the riddle frame clamps to 0..2.
     */
    private static final String[] riddleHeadings = {"Riddle", "A clearer thought", "Plainly"};
    /**
     * Indexed by humShown, which the hum frame clamps to 0..6; index 0 is empty so no label shows
     * with no hum.
     */
    private static final String[] heatLabels = {"", "Freezing", "Cold", "Cool", "Warm", "Hot", "Burning"};

    /**
     * Item id matched against each inventory slot by checkPackForCracker.
     */
    private static final int CLUE_CRACKER_ID = 1732;

    public ClueCrackerPanel(GameClient client) {
        this.client = client;
    }

    // ---- Public api ----
    public boolean isEnabled() {
        // Read on every call, so turning the setting off hides the strip and makes draw() close an
        // open panel.
        return ClientConfig.S_WANT_CLUE_CRACKERS;
    }

    public boolean isVisible() {
        return panelVisible;
    }

    /** Opens the modal and asks the server for a fresh snapshot. */
    public void show() {
        if (!isEnabled()) {
            return;
        }
        panelVisible = true;
        // A zero interval always passes the throttle, so opening the panel always asks for a
        // snapshot even right after another send.
        throttleSend(1, 0L);
    }

    /** Purely a UI state change. */
    public void hide() {
        panelVisible = false;
    }

    public void reset() {
        panelVisible = false;
        // Clearing riddleAsked and probeSent makes pollPack or drawCollapsedStrip send a fresh
        // first request afterwards.
        riddleAsked = probeSent = resetPending = progressPending = unlockPending = false;
        packHasCracker = packChecked = false;
        lastPuzzleId = -1;
        tileMask = 0;
        lastCrackTime = -1L;
        flashAmount = glowAmount = 0;
        sessionActive = false;
        openRequested = false;
        activeTab = 0;
        lastSendTime = 0L;
        lastBegin = 0L;
        hasClueCracker = allSolved = greyDrain = false;
        pullsToNext = bestStreak = uniquesShown = ledgerShownCount = 0;
        crackersPulled = humShown = riddleStageShown = 0;
        drainPercent = streakCount = riddleIndex = trailShown = 0;
        nextHint = "";
        riddleDeadline = -1L;
        riddleText = "";
    }

    /** Flash intensity for the first 260 ms after a riddle was solved. */
    public int computeFlash(boolean enabled) {
        // Example: 130 ms after a solve, (260 − 130) × 150 / 260 = 75; the value falls linearly
        // from 150 to 0 over 260 ms.
        long elapsed = lastCrackTime < 0L ? -1L : System.currentTimeMillis() - lastCrackTime;
        int amount = enabled && elapsed >= 0L && elapsed < 260L ? (int) ((260L - elapsed) * 150L / 260L) : 0;
        flashAmount = amount;
        return amount;
    }

    /** Drain glow; suppressed during the crack flash and faded back in over the following 740 ms. */
    public int computeGlow(boolean enabled) {
        long now = System.currentTimeMillis();
        // Target is 75% of the drain fill; for a fill of 400 per-mille the target is 300.
        int target = enabled && isDraining() ? computeDrainPercent(now) * 750 / 1000 : 0;
        long elapsed = lastCrackTime < 0L ? -1L : now - lastCrackTime;
        int amount = 0;
        // During the first 260 ms after a solve the glow stays 0; example at 630 ms: 300 × (630 −
        // 260) / 740 = 150, and from 1000 ms on it returns the full target.
        if (elapsed < 0L || elapsed >= 260L) {
            if (elapsed >= 260L && elapsed < 1000L) {
                amount = (int) (target * (elapsed - 260L) / 740L);
            } else {
                amount = target;
            }
        }
        glowAmount = amount;
        return amount;
    }

    /** Returns whether a riddle was solved since the last call, and clears the flag. */
    public boolean consumeProgress() {
        boolean pending = progressPending;
        progressPending = false;
        return pending;
    }

    /** Requests the first snapshot, then watches the pack and asks for a refresh when the cracker comes or goes. */
    public void pollPack() {
        // While the feature is off nothing is probed or sent.
        if (!isEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Until a snapshot has been committed, only the single first request goes out; the pack is
        // not checked.
        if (!riddleAsked) {
            if (!probeSent) {
                probeSent = true;
                throttleSend(0, 0L);
            }
            return;
        }
        boolean has = checkPackForCracker();
        // packChecked keeps the first inventory reading from counting as a change.
        if (packChecked && has != packHasCracker) {
            if (!has) {
                // Freeze the dial at its current local estimate.
                drainPercent = computeDrainPercent(now) / 10;
                loadedAt = now;
            }
            unlockPending = true;
        }
        packHasCracker = has;
        packChecked = true;
        // The pending refresh waits until 1500 ms have passed since any send, and it stays pending
        // across calls until then.
        if (unlockPending && now - lastSendTime >= 1500L) {
            unlockPending = false;
            throttleSend(0, 1500L);
        }
    }

    public int[] getHitRect(int index) {
        // Returns a copy, so callers cannot change the rectangles the panel uses for its own hit
        // tests.
        return hitRects[index].clone();
    }

    /**
     * Consumes "@vsclue@v1|" sync messages. Returns true to swallow the message.
     */
    public boolean handleMessage(String message) {
        // Returning false passes other chat messages on untouched.
        if (message == null || !message.startsWith("@vsclue@v1|")) {
            return false;
        }
        // Anything carrying the prefix is consumed even when it is too long to parse.
        if (message.length() > 600) {
            return true; // Overlong messages are swallowed unparsed.
        }
        // 11 is the prefix length; the limit of -1 keeps trailing empty fields, so each frame's
        // exact field count check below also covers empty last fields.
        String[] parts = message.substring(11).split("\\|", -1);
        try {
            // Parse errors escape from applyCrackerMessage partway through a frame, so fields set
            // before the error keep their new values.
            applyCrackerMessage(parts);
        } catch (RuntimeException ignored) {
            // A malformed frame is dropped.
        }
        return true;
    }

    private void applyCrackerMessage(String[] parts) {
        // Frame kinds: begin|pin|mode starts a session; trail, step, riddle, hum, puzzle, uniques
        // and ledger fill the pending snapshot; end commits it.
        if (parts.length == 0) {
            return;
        }
        if ("begin".equals(parts[0])) {
            if (parts.length != 3) {
                return;
            }
            // A negative pin rejects the whole begin frame, so the previous session state stays as
            // it was.
            long ackPin = Long.parseLong(parts[1]);
            if (ackPin < 0L) {
                return;
            }
            sessionActive = true;
            int mode = Integer.parseInt(parts[2]);
            // Mode 1 opens the panel and mode 2 opens it on the ledger tab; any other mode updates
            // silently.
            openRequested = mode == 1 || mode == 2;
            ledgerFirst = mode == 2;
            // Every pending field is cleared so that a frame missing from this session cannot
            // carry over values from the previous one.
            ledgerHint = ledgerBonus = uniqueBufferCount = 0;
            ledgerText = "";
            beginTime = ackPin;
            trailSeen = trailFlagTwo = trailFlagOne = false;
            stepCount = ledgerUniqueCount = ledgerCount = humLevel = riddleStage = 0;
            trailChancePercent = trailPenalty = trailProgress = trailLength = 0;
            riddleSecondsLeft = -1L;
            pendingRiddleText = "";
            puzzleId = -1;
            return;
        }
        // Frames that arrive outside a begin…end pair are dropped, and unknown kinds fall through
        // the switch with no effect.
        if (!sessionActive) {
            return;
        }
        switch (parts[0]) {
            case "trail":
                if (parts.length != 7) {
                    return;
                }
                trailSeen = true;
                // Example "trail|3|1|0|2|40|0": length 3, progress 1 (clamped to the length), not
                // all solved, streak 2, fill 40%, not grey.
                trailLength = Math.max(0, Math.min(5, Integer.parseInt(parts[1])));
                trailProgress = Math.max(0, Math.min(trailLength, Integer.parseInt(parts[2])));
                trailFlagOne = "1".equals(parts[3]);
                trailPenalty = Math.max(0, Integer.parseInt(parts[4]));
                trailChancePercent = Math.max(0, Math.min(100, Integer.parseInt(parts[5])));
                trailFlagTwo = "1".equals(parts[6]);
                break;
            case "step":
                if (parts.length != 5) {
                    return;
                }
                // Step numbers are 1-based on the wire and stored at index step − 1.
                int step = Integer.parseInt(parts[1]);
                if (step < 1 || step > 5) {
                    return;
                }
                stepNames[step - 1] = parts[2];
                stepWilderness[step - 1] = "1".equals(parts[3]);
                stepStatusCodes[step - 1] = Math.max(0, Math.min(2, Integer.parseInt(parts[4])));
                // Steps may arrive in any order; only the highest number counts, so sending step 3
                // alone for a 3-step trail still passes the completeness check.
                stepCount = Math.max(stepCount, step);
                break;
            case "riddle":
                if (parts.length != 4) {
                    return;
                }
                riddleStage = Math.max(0, Math.min(2, Integer.parseInt(parts[1])));
                // The seconds value is stored as sent; commitSnapshot turns it into a deadline, or
                // into -1 when it is negative.
                riddleSecondsLeft = Long.parseLong(parts[2]); // negative: no countdown
                pendingRiddleText = parts[3];
                break;
            case "hum":
                if (parts.length != 2) {
                    return;
                }
                humLevel = Math.max(0, Math.min(6, Integer.parseInt(parts[1])));
                break;
            case "puzzle":
                if (parts.length != 2) {
                    return;
                }
                int pid = Integer.parseInt(parts[1]);
                // 0x1FFFFFF is the largest 25-bit value, so a puzzle id always fits the 5x5 board;
                // an id of 0 is rejected.
                if (pid > 0 && pid <= 0x1FFFFFF) {
                    puzzleId = pid;
                }
                break;
            case "uniques":
                if (parts.length != 2) {
                    return;
                }
                // Each uniques frame replaces the list rather than appending to it, and ids past
                // the 16th are ignored.
                uniqueBufferCount = 0;
                if (!parts[1].isEmpty()) {
                    // The empty check matters because splitting an empty string yields one empty
                    // token, which parseInt would reject.
                    for (String raw : parts[1].split(",")) {
                        if (uniqueBufferCount < uniqueBuffer.length) {
                            uniqueBuffer[uniqueBufferCount++] = Integer.parseInt(raw);
                        }
                    }
                }
                break;
            case "ledger":
                if (parts.length != 6) {
                    return;
                }
                // Negative counts from the server are raised to 0 here and for the bonus and hint
                // fields below.
                ledgerCount = Math.max(0, Integer.parseInt(parts[1]));
                ledgerUniqueCount = 0;
                if (!parts[2].isEmpty()) {
                    for (String raw : parts[2].split(",")) {
                        if (ledgerUniqueCount < ledgerUniques.length) {
                            ledgerUniques[ledgerUniqueCount++] = Integer.parseInt(raw);
                        }
                    }
                }
                ledgerBonus = Math.max(0, Integer.parseInt(parts[3]));
                ledgerHint = Math.max(0, Integer.parseInt(parts[4]));
                ledgerText = parts[5];
                break;
            // Ending the session before committing means frames that follow are ignored until the
            // next begin.
            case "end":
                sessionActive = false;
                commitSnapshot();
                break;
        }
    }

    private static String formatStepName(String action) {
        if (action == null) {
            return "?";
        }
        switch (action) {
            case "SEARCH":
                return "Search";
            case "DIG":
                return "Dig";
            case "SLAY":
                return "Slay";
            case "TALK":
                return "Talk";
            case "SHOUT":
                return "Shout";
            default:
                // Unknown actions keep their first character and lowercase the rest, for example
                // "FISH" becomes "Fish".
                return action.charAt(0) + action.substring(1).toLowerCase();
        }
    }

    private String stripLabel() {
        if (allSolved) {
            return "Pull it!";
        }
        // riddleIndex counts solved riddles, so after one solve of three the label reads "Riddle
        // 2/3".
        return "Riddle " + (riddleIndex + 1) + "/" + trailShown;
    }

    // ---- Drain dial ----
    private int computeDrainPercent(long now) {
        // Fill in per-mille: the synced value plus local time since the last
        // sync on a 40-minute horizon while draining.
        int base = drainPercent * 10;
        // Without draining the synced value is shown as is, capped at 1000.
        if (!isDraining()) return Math.min(1000, base);
        // Example: a synced 25% gives base 250; 20 minutes later 1,200,000 × 1000 / 2,400,000 adds
        // 500, giving 750. The max(0, …) keeps a backwards clock step from lowering the fill.
        return (int) Math.min(1000L, base + Math.max(0, now - loadedAt) * 1000 / (40 * 60_000L));
    }

    private boolean isDraining() {
        // All five conditions must hold; losing the cracker from the pack stops the local clock,
        // and pollPack freezes the value first.
        return isEnabled() && riddleAsked && hasClueCracker && !allSolved && packHasCracker;
    }

    private void drawDial(Graphics graphics, int cx, int cy, int radius, int glyphs, int fillPerMille) {
        // The lit count rounds up, for example 250 per-mille over 12 glyphs gives (3000 + 999) /
        // 1000 = 3; grey drain lights every glyph.
        int alight = greyDrain ? glyphs : (fillPerMille * glyphs + 999) / 1000;
        for (int i = 0; i < glyphs; i++) {
            // Glyph 0 sits at the top (−π/2) and the rest go clockwise because screen y grows
            // downward.
            double angle = -Math.PI / 2 + (2 * Math.PI * i) / glyphs;
            // The −1 centres each 2×2 glyph on its point on the circle.
            int x = cx + (int) Math.round(radius * Math.cos(angle)) - 1;
            int y = cy + (int) Math.round(radius * Math.sin(angle)) - 1;
            // Drained glyphs are drawn grey and the rest gold, so the gold ring shrinks as the
            // fill rises.
            if (i < alight) {
                graphics.fillRectAlpha(x, y, 2, 2, 0xA0A0A0, 230);
            } else {
                graphics.fillRect(x, y, 2, 2, UiTheme.goldHot);
            }
        }
    }

    // Six bars lit up to the hum level, followed by its heat label.
    private void drawHum(Graphics graphics, int x, int y, int minWidth) {
        graphics.drawString("Hum:", x, y + 10, UiTheme.textLabel, 0);
        int bx = x + 34;
        for (int i = 1; i <= 6; i++) {
            // Bar heights grow from 5 to 15 pixels and are bottom-aligned at y + 12.
            int h = 3 + i * 2;
            boolean on = i <= humShown;
            graphics.fillRectAlpha(bx, y + 12 - h, 6, h, on ? UiTheme.goldHot : 0xFFFFFF, on ? 230 : 50);
            bx += 8;
        }
        // The label turns gold at level 5 and above ("Hot" and "Burning").
        graphics.drawString(heatLabels[humShown].toUpperCase(), bx + 6, y + 10, humShown >= 5 ? UiTheme.goldHot : UiTheme.textBody, 0);
    }

    private void drawStepDot(Graphics graphics, int x, int y, int size, int status) {
        // Status 2 is a solid gold square; statuses 0 and 1 are translucent fills with alpha 40
        // and 90, and only status 1 gets the gold outline.
        if (status == 2) {
            graphics.fillRect(x, y, size, size, UiTheme.goldHot);
        } else {
            graphics.fillRectAlpha(x, y, size, size, 0xFFFFFF, status == 1 ? 90 : 40);
        }
        graphics.drawRect(x, y, size, size, status == 1 ? UiTheme.goldLine : UiTheme.voidLine);
    }

    /** Width of the label and beads drawn by {@link #drawStreak}. */
    private static int streakWidth(Graphics graphics) {
        // 6 pixels of gap plus 5 beads of 10 pixels equals 18 + 38, matching drawStreak's advance;
        // it measures with font 0 whatever font drawStreak is given.
        return graphics.textWidth(0, "Streak") + 18 + 38;
    }

    private int drawStreak(Graphics graphics, int sx, int ty, int flags) {
        graphics.drawString("Streak", sx, ty + 9, UiTheme.textLabel, flags);
        // Returns the x just past the last bead, so a caller can place more content after it.
        int x = sx + graphics.textWidth(flags, "Streak") + 6;
        for (int i = 0; i < 5; i++) {
            boolean heat = i < streakCount;
            for (int rise = 0; rise < 8; rise++) {
                // The per-row insets 0,0,1,1,2,2,2,1 draw an 8-pixel-high bead that narrows from 7
                // to 5 pixels and widens again at the bottom.
                int inset = rise < 2 ? 0 : (rise < 4 || rise >= 7) ? 1 : 2;
                graphics.fillRectAlpha(x + 3 - inset, ty + rise, inset * 2 + 1, 1, 0xF2F2F2, heat ? 235 : 45);
            }
            x += 10;
        }
        return x;
    }

    private int drawWrappedText(Graphics graphics, String text, int textX, int textY, int maxWidth, int color, int flags, int lineStep, int maxLines) {
        if (text == null || text.isEmpty()) {
            return textY;
        }
        int lineCount = 0;
        // Lines beyond the 8-slot scratch array are never produced, whatever maxLines asks for.
        int limit = Math.min(maxLines, wrappedLines.length);
        int pos = 0;
        int len = text.length();
        while (pos < len && lineCount < limit) {
            int end = len;
            // Shrinks the candidate line one character at a time, jumping back to the last space
            // after pos whenever there is one, until the text fits maxWidth.
            while (end > pos && graphics.textWidth(flags, text.substring(pos, end)) > maxWidth) {
                end--;
                // lastIndexOf searches from end backwards, so the space may sit at end itself; a
                // space at or before pos is ignored so the line cannot become empty.
                int spaceAt = text.lastIndexOf(' ', end);
                if (spaceAt > pos) {
                    end = spaceAt;
                }
            }
            // When not even one character fits, a single character is taken anyway, so pos always
            // advances and the loop ends.
            if (end <= pos) {
                end = Math.min(len, pos + 1); // Never stall on a pathological unbreakable token.
            }
            wrappedLines[lineCount++] = text.substring(pos, end);
            pos = end;
            while (pos < len && text.charAt(pos) == ' ') {
                pos++; // Never start a line with the space the wrap consumed.
            }
        }
        for (int row = 0; row < lineCount; row++) {
            // If text is left over when the line limit is hit, the last line gets an ellipsis and
            // is truncated to fit.
            String line = row == lineCount - 1 && pos < len ? truncateWithEllipsis(graphics, wrappedLines[row] + "...", maxWidth, flags) : wrappedLines[row];
            graphics.drawString(line, textX, textY + 9, color, flags);
            textY += lineStep;
        }
        // Returns the y just below the last drawn line, or textY unchanged for empty text, so
        // callers can stack content under the text.
        return textY;
    }

    private static String truncateWithEllipsis(Graphics graphics, String text, int maxWidth, int flags) {
        if (text == null) {
            return "";
        }
        // Text that already fits is returned as is, without an ellipsis.
        if (graphics.textWidth(flags, text) <= maxWidth) {
            return text;
        }
        int keep = text.length();
        // Drops one character at a time until prefix plus "..." fits; when nothing fits, only
        // "..." is returned.
        while (keep > 0 && graphics.textWidth(flags, text.substring(0, keep) + "...") > maxWidth) {
            keep--;
        }
        return keep == 0 ? "..." : text.substring(0, keep) + "...";
    }

    private static String getItemName(int itemId) {
        try {
            // Ids outside the definition table skip the lookup, and any exception during lookup
            // falls back to "Unknown".
            ItemDefinition def = itemId >= 0 && itemId < Definitions.getItemCount() ? Definitions.getItemDef(itemId) : null;
            if (def != null && def.getName() != null) {
                return def.getName();
            }
        } catch (RuntimeException ignored) {
            // Fall back to the placeholder name.
        }
        return "Unknown";
    }

    private void layoutPanel() {
        int screenX = client.getGameWidth();
        int screenY = client.getGameHeight();
        int marginY = Math.max(4, client.getTopInset());
        // Width is clamped to 260..430 and height to 200..300; for a 512×346 game area with top
        // inset 0 the panel is 430×300 at x 41, y 15.
        int width = Math.max(260, Math.min(430, screenX - 16));
        int height = Math.max(200, Math.min(300, screenY - marginY - 8));
        panelBounds[0] = (screenX - width) / 2;
        // The −8 lifts the panel a little above centre, but never above the top margin.
        panelBounds[1] = Math.max(marginY, (screenY - height) / 2 - 8);
        panelBounds[2] = width;
        panelBounds[3] = height;
    }

    private void setHitRect(int slot, int x, int y, int w, int h) {
        int[] rect = hitRects[slot];
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    /** Sends an action unless one was sent less than {@code minInterval} ms ago. */
    private void throttleSend(int action, long minInterval) {
        long now = System.currentTimeMillis();
        // With lastSendTime starting at 0, the first send passes any interval.
        if (now - lastSendTime < minInterval) {
            return;
        }
        lastSendTime = now;
        // The action goes out with a zero pin; the pull and puzzle sends in draw pass lastBegin
        // directly and skip this throttle.
        client.sendClueAction(action, 0L);
    }

    public void clearHitRects() {
        // Only the strip's width is zeroed; the panel rectangles are cleared at the start of each
        // draw().
        panelDrawn = false;
        hitRects[6][2] = 0;
    }

    private boolean hasFoundUnique(int itemId) {
        // Linear scan over at most 16 found ids.
        for (int i = 0; i < ledgerShownCount; i++) {
            if (ledgerIds[i] == itemId) {
                return true;
            }
        }
        return false;
    }

    private void commitSnapshot() {
        // The old values are captured before they are overwritten, so the solve flash and the
        // puzzle reset can compare before and after.
        boolean priorHasClueCracker = hasClueCracker;
        long priorLastBegin = lastBegin;
        int priorRiddleIndex = riddleIndex;
        lastBegin = beginTime;
        // A trail counts only if a trail frame came, its length is positive and the highest step
        // number equals that length; otherwise every trail field below is zeroed.
        hasClueCracker = trailSeen && trailLength > 0 && stepCount == trailLength;
        trailShown = hasClueCracker ? trailLength : 0;
        riddleIndex = hasClueCracker ? trailProgress : 0;
        allSolved = hasClueCracker && trailFlagOne;
        // Streak, fill and grey flag are copied even without a complete trail.
        streakCount = trailPenalty;
        drainPercent = trailChancePercent;
        greyDrain = trailFlagTwo;
        // Slots past trailShown are cleared so the strip and trail tab never show steps from an
        // older, longer trail.
        for (int i = 0; i < 5; i++) {
            trailNames[i] = i < trailShown ? stepNames[i] : null;
            trailWildernessFlags[i] = i < trailShown && stepWilderness[i];
            trailStatuses[i] = i < trailShown ? stepStatusCodes[i] : 0;
        }
        riddleStageShown = riddleStage;
        riddleText = hasClueCracker && !allSolved ? pendingRiddleText : "";
        // Example: 90 seconds left gives a deadline 90,000 ms after this commit; negative seconds
        // mean no countdown.
        riddleDeadline = riddleSecondsLeft >= 0L ? System.currentTimeMillis() + riddleSecondsLeft * 1000L : -1L;
        humShown = humLevel;
        crackersPulled = ledgerCount;
        ledgerShownCount = ledgerUniqueCount;
        // Only the used prefix is copied; later entries of ledgerIds and uniqueIds keep older
        // values and are never read.
        System.arraycopy(ledgerUniques, 0, ledgerIds, 0, ledgerShownCount);
        uniquesShown = uniqueBufferCount;
        System.arraycopy(uniqueBuffer, 0, uniqueIds, 0, uniquesShown);
        bestStreak = ledgerBonus;
        pullsToNext = ledgerHint;
        nextHint = ledgerText;
        loadedAt = System.currentTimeMillis(); // Re-base the dial's local clock to this server fill.
        // A riddle solved within the same session arms the crack flash.
        if (priorHasClueCracker && hasClueCracker && priorLastBegin / 8 == lastBegin / 8 && riddleIndex > priorRiddleIndex) {
            lastCrackTime = loadedAt;
            progressPending = true;
        }
        // A new puzzle, or the same one in a new session, starts a fresh board on
        // the puzzle tab; without a puzzle the tab is left.
        int newPuzzle = hasClueCracker && !allSolved ? puzzleId : -1;
        // A changed puzzle id, or a new begin pin with the same id, clears the pressed tiles and
        // switches to the puzzle tab.
        if (newPuzzle >= 0 && (newPuzzle != lastPuzzleId || beginTime != priorLastBegin)) {
            tileMask = 0;
            activeTab = TAB_PUZZLE;
        }
        // Without a puzzle the tiles are cleared and the puzzle tab, which draw only shows while
        // lastPuzzleId ≥ 0, falls back to the riddle tab.
        if (newPuzzle < 0) {
            tileMask = 0;
            if (activeTab == TAB_PUZZLE) {
                activeTab = 0;
            }
        }
        lastPuzzleId = newPuzzle;
        resetPending = false;
        // From here on pollPack stops probing and watches the pack, and the panel and strip draw
        // real content.
        riddleAsked = true;
        if (openRequested) {
            panelVisible = true;
            // The ledger request wins, a solved trail shows the riddle tab with its pull button,
            // and otherwise the tab chosen above is kept, which may be the puzzle tab.
            activeTab = ledgerFirst ? 2 : allSolved ? 0 : activeTab;
        }
        ledgerFirst = false;
        openRequested = false;
    }

    private boolean checkPackForCracker() {
        // Reads the inventory through the client on every call, from slot 0 up to the current
        // count.
        for (int i = 0; i < client.getInventoryCount(); i++) {
            if (client.getInventoryItemId(i) == CLUE_CRACKER_ID) {
                return true;
            }
        }
        return false;
    }

    // ---- Collapsed strip ----

    public int stripWidth(Graphics graphics) {
        // The strip only shows after the first commit, with a complete trail, the panel closed and
        // the cracker in the pack.
        if (isEnabled() && riddleAsked && hasClueCracker && !panelVisible && packHasCracker) {
            // Example for 3 steps, not all solved: label width + 20 padding + 27 for dots + 14 for
            // the dial.
            return graphics.textWidth(1, stripLabel()) + 20 + trailShown * 9 + (!allSolved ? 14 : 0);
        }
        return 0;
    }

    public boolean drawCollapsedStrip(Graphics graphics, int x, int y, int height) {
        // The hit rectangle and the drawn flag are cleared first, so any early return leaves the
        // strip unclickable for this frame.
        hitRects[6][2] = 0;
        panelDrawn = false;
        if (!isEnabled()) {
            return false;
        }
        // Also sends the single first request, so the first snapshot is asked for even if pollPack
        // has not run yet.
        if (!riddleAsked && !probeSent) {
            probeSent = true;
            throttleSend(0, 0L);
        }
        int width = stripWidth(graphics);
        if (width <= 0) {
            return false;
        }
        UiTheme.drawStripBackground(graphics, x, y, width, height);
        graphics.drawHLine(x + 3, y + 1, Math.max(1, width - 6), allSolved ? UiTheme.goldHot : UiTheme.goldLine);
        // The layout here must match stripWidth: 7 pixels in, 9 per dot, 14 for the dial, then 4
        // before the label.
        int dx = x + 7;
        int cy = y + height / 2;
        int dotY = cy - 3;
        for (int i = 0; i < trailShown; i++) {
            drawStepDot(graphics, dx, dotY, 7, trailStatuses[i]);
            dx += 9;
        }
        // The dial is left out once every riddle is solved, the same 14 pixels stripWidth leaves
        // out.
        if (!allSolved) {
            drawDial(graphics, dx + 6, cy, 5, 12, computeDrainPercent(System.currentTimeMillis()));
            dx += 14;
        }
        String label = stripLabel();
        dx += 4;
        cy += 5;
        graphics.drawString(label, dx, cy, allSolved ? UiTheme.goldHot : UiTheme.textBright, 1);
        setHitRect(6, x, y, width, height);
        panelDrawn = true;
        return true;
    }

    public boolean handleStripClick(int mouseX, int mouseY) {
        int[] rect = hitRects[6];
        // Requires the strip to have been drawn this frame and the panel to be closed; a hit opens
        // the panel, which also sends a request.
        if (panelDrawn && !panelVisible) {
            int width = rect[2];
            if (width > 0 && UiTheme.contains(rect[0], rect[1], width, rect[3], mouseX, mouseY)) {
                show();
                return true;
            }
        }
        return false;
    }

    // ---- Panel paint ----

    public void draw(Graphics graphics) {
        // A hidden panel draws nothing and does not touch the hit rectangles.
        if (!panelVisible) {
            return;
        }
        // Disabling the feature closes an open panel on its next paint.
        if (!isEnabled()) {
            panelVisible = false;
            return;
        }
        layoutPanel();
        // Slot 6 belongs to the strip and is kept; every other rectangle is cleared and then set
        // again only for what this paint draws, so hidden controls cannot be hit.
        for (int i = 0; i < hitRects.length; i++) {
            if (i != 6) {
                hitRects[i][2] = 0;
            }
        }
        int x = panelBounds[0];
        int y = panelBounds[1];
        int width = panelBounds[2];
        int height = panelBounds[3];
        setHitRect(0, x, y, width, height);
        int mouseX = client.getMouseX();
        int mouseY = client.getMouseY();
        // Panels narrower than 380 pixels draw body text in font 0, wider ones in font 1.
        int font = width < 380 ? 0 : 1;
        int closeX = DrawUtil.closeButtonX(x, width);
        int closeY = DrawUtil.closeButtonY(y);
        setHitRect(5, closeX, closeY, 20, 20);
        boolean closeHovered = UiTheme.contains(closeX, closeY, 20, 20, mouseX, mouseY);
        DrawUtil.drawFrame(graphics, x, y, width, height, "Pierrot's Card", closeHovered);
        String status = !riddleAsked ? "Asking Pierrot..."
                : !hasClueCracker ? "No Clue Cracker in your pack"
                : allSolved ? "Every riddle solved!" : "Riddle " + (riddleIndex + 1) + " of " + trailShown;
        int textX = x + 10;
        int statusY = y + 39;
        graphics.drawString(status, textX, statusY, allSolved ? UiTheme.goldHot : UiTheme.textTitle, font);
        if (hasClueCracker) {
            // The dots are right-aligned, 11 pixels apart, ending 10 pixels from the right edge.
            int dotsX = x + width - 10 - trailShown * 11;
            int dotX = dotsX;
            for (int i = 0; i < trailShown; i++) {
                drawStepDot(graphics, dotX, y + 31, 8, trailStatuses[i]);
                dotX += 11;
            }
            int fill = computeDrainPercent(System.currentTimeMillis());
            String drainLabel;
            if (greyDrain) {
                drainLabel = "Grey";
            } else if (allSolved) {
                drainLabel = "";
            } else {
                drainLabel = "Drain " + fill / 10 + "%";
            }
            if (!drainLabel.isEmpty()) {
                drawDial(graphics, dotsX - 14, y + 35, 7, 16, fill);
                // The label then ends 26 pixels left of the first dot, clear of the dial drawn at
                // dotsX − 14.
                dotsX -= 26;
                graphics.drawString(drainLabel, dotsX - graphics.textWidth(0, drainLabel), statusY, greyDrain ? 0xA0A0A0 : UiTheme.textLabel, 0);
            }
        }

        // Tabs; the puzzle tab only exists while a puzzle is unlocked.
        int tabY = y + 46;
        // The puzzle tab only appears while the committed snapshot has a puzzle, so tab widths
        // change when it comes or goes.
        int tabCount = lastPuzzleId >= 0 ? 4 : 3;
        int tabWidth = (width - 16 - (tabCount - 1) * 3) / tabCount;
        int hoveredTile = -1;
        int clickedTab = -1;
        for (int tab = 0; tab < tabCount; tab++) {
            int tabX = x + 8 + (tabWidth + 3) * tab;
            // Tabs 0..2 use hit slots 1..3 and the puzzle tab uses slot 7.
            setHitRect(tab == 3 ? 7 : tab + 1, tabX, tabY, tabWidth, 20);
            // A click counts for a tab only when drawButton reports it hovered and the client
            // reports mouse button 1.
            if (DrawUtil.drawButton(graphics, tabX, tabY, tabWidth, 20, tabNames[tab], 0, tab == activeTab, false, mouseX, mouseY)
                    && client.getMouseClick() == 1) {
                clickedTab = tab;
            }
        }

        int contentY = y + 74;
        int bottom = y + height;
        int contentBottom = bottom - 30;
        boolean pullHovered;
        boolean resetHovered;
        // Before the first commit every tab shows the same waiting text.
        if (!riddleAsked) {
            graphics.drawCenteredString(x + width / 2, "Pierrot is shuffling his cards...", UiTheme.textDim, 0, font, y + 104);
            pullHovered = false;
            resetHovered = false;
        } else if (activeTab == 0) {
            if (!hasClueCracker) {
                drawWrappedText(graphics, "Pierrot's riddles live inside a Clue Cracker. Carry one in your pack and Read it.", textX,
                        contentY, width - 20, UiTheme.textBody, font, 13, 3);
                pullHovered = false;
            } else if (allSolved) {
                drawWrappedText(graphics, "The cracker shudders in your hands. Every riddle is solved.", textX, contentY, width - 20,
                        UiTheme.textBody, font, 13, 2);
                int buttonWidth = Math.min(200, width - 40);
                int buttonX = x + (width - buttonWidth) / 2;
                int buttonY = y + 114;
                setHitRect(4, buttonX, buttonY, buttonWidth, 30);
                pullHovered = DrawUtil.drawButton(graphics, buttonX, buttonY, buttonWidth, 30, "Pull the cracker", 1, true, false, mouseX, mouseY);
            } else {
                int stage = riddleStageShown;
                graphics.drawString(riddleHeadings[stage], textX, y + 84,
                        stage == 2 ? UiTheme.textAccent : stage == 1 ? UiTheme.textBright : UiTheme.textLabel, 0);
                int contentWidth = width - 20;
                // The riddle wraps to at most 5 lines, and the countdown and hum are placed under
                // whatever height it took.
                int lineY = drawWrappedText(graphics, riddleText, textX, y + 88, contentWidth, UiTheme.textBody, font, 13, 5);
                long remaining = riddleDeadline < 0L ? -1L : Math.max(0L, riddleDeadline - System.currentTimeMillis());
                // Once the deadline passes, every paint asks for a refresh, held back to one send
                // per 1500 ms.
                if (remaining == 0L) {
                    // The next hint is due; ask for a refresh.
                    throttleSend(0, 1500L);
                }
                if (remaining > 0L) {
                    // Seconds round up, so 61,500 ms left shows "1:02" and the display only
                    // reaches 0:00 when the time is fully gone.
                    long seconds = (remaining + 999L) / 1000L;
                    long secondsPart = seconds % 60L;
                    graphics.drawString((riddleStageShown == 0 ? "A clearer thought in " : "Plain words in ") + seconds / 60L + ":"
                            + (secondsPart < 10L ? "0" : "") + secondsPart, textX, lineY + 12, UiTheme.textDim, 0);
                    lineY += 14;
                }
                // The hum bars are held at least 52 pixels above the bottom so they stay clear of
                // the streak and footer.
                if (humShown > 0) {
                    lineY += 10;
                    drawHum(graphics, textX, Math.min(lineY, bottom - 52), contentWidth);
                    // While a hum is shown the panel keeps asking for refreshes, at most once
                    // every 4000 ms.
                    throttleSend(0, 4000L);
                }
                pullHovered = false;
            }
            if (hasClueCracker) {
                drawStreak(graphics, x + width - 10 - streakWidth(graphics), bottom - 36, 0);
            }
            resetHovered = false;
        } else if (activeTab == 1) {
            if (!hasClueCracker) {
                graphics.drawCenteredString(x + width / 2, "No trail yet.", UiTheme.textDim, 0, font, y + 94);
            } else {
                int rowY = contentY;
                for (int i = 0; i < trailShown; i++) {
                    int stepStatus = trailStatuses[i];
                    drawStepDot(graphics, x + 12, rowY + 3, 8, stepStatus);
                    String line = (i + 1) + ". " + formatStepName(trailNames[i]) + (trailWildernessFlags[i] ? " (Wilderness)" : "");
                    int lineY = rowY + 11;
                    graphics.drawString(line, x + 26, lineY,
                            stepStatus == 2 ? UiTheme.textBright : stepStatus == 1 ? UiTheme.textBody : UiTheme.textDim, font);
                    graphics.drawString(stepStatus == 2 ? "solved" : stepStatus == 1 ? "now" : "", x + width - 60, lineY, UiTheme.textLabel, 0);
                    rowY += 18;
                }
                rowY += 6;
                drawStreak(graphics, textX, Math.min(rowY, bottom - 42), font);
            }
            pullHovered = false;
            resetHovered = false;
        } else if (activeTab == TAB_PUZZLE && lastPuzzleId >= 0) {
            // Cells are 14..28 pixels; a 430×300 panel gives min(78, 34) = 34, which is capped to
            // 28 for a 140-pixel board.
            int cell = Math.max(14, Math.min(28, Math.min((width - 40) / 5, (contentBottom - contentY - 24) / 5)));
            int boardSize = cell * 5;
            int boardX = x + (width - boardSize) / 2;
            setHitRect(8, boardX, contentY, boardSize, boardSize);
            // The board is rebuilt from the puzzle id and the pressed tiles on every paint.
            int board = applyTileFlips(lastPuzzleId, tileMask);
            hoveredTile = -1;
            for (int tile = 0; tile < 25; tile++) {
                int cellX = boardX + tile % 5 * cell;
                int cellY = contentY + tile / 5 * cell;
                boolean lit = (board & 1 << tile) != 0;
                // Hovering, and therefore clicking, tiles is disabled once the solved board has
                // been sent.
                boolean hovered = !resetPending && UiTheme.contains(cellX, cellY, cell, cell, mouseX, mouseY);
                if (hovered) {
                    hoveredTile = tile;
                }
                int inner = cell - 2;
                graphics.fillRectAlpha(cellX + 1, cellY + 1, inner, inner, lit ? 0x141414 : 0xF2F2F2, lit ? 235 : 225);
                graphics.drawRect(cellX + 1, cellY + 1, inner, inner, hovered ? UiTheme.goldHot : UiTheme.voidLine);
            }
            int boardBottom = contentY + boardSize;
            String hint = board == 0 ? "Every tile is white. The box clicks..."
                    : "Press a tile: it flips itself and its neighbours.";
            graphics.drawString(hint, textX, boardBottom + 13, board == 0 ? UiTheme.goldHot : UiTheme.textLabel, 0);
            int resetY = boardBottom + 2;
            int resetX = x + width - 70;
            setHitRect(9, resetX, resetY, 60, 16);
            resetHovered = !resetPending && DrawUtil.drawButton(graphics, resetX, resetY, 60, 16, "Reset", 0, false, false, mouseX, mouseY);
            // An all-clear board sends its pressed-tile mask with the committed begin pin once;
            // resetPending then blocks further sends and clicks until the next commit clears it.
            if (board == 0 && !resetPending) {
                // Solved: send the pressed tiles once.
                resetPending = true;
                client.sendClueMove(3, lastBegin, tileMask);
            }
            pullHovered = false;
        } else {
            String pulled = "Crackers pulled: " + crackersPulled;
            int rowY = y + 84;
            graphics.drawString(pulled, textX, rowY, UiTheme.textBright, font);
            String best = "Best streak: " + bestStreak;
            graphics.drawString(best, x + width - 10 - graphics.textWidth(font, best), rowY, UiTheme.textLabel, font);
            String next = pullsToNext > 0 ? "Next: " + pullsToNext + " pulls, " + nextHint
                    : "Every milestone met. Pierrot bows.";
            int contentWidth = width - 20;
            graphics.drawString(truncateWithEllipsis(graphics, next, contentWidth, 0), textX, y + 100,
                    pullsToNext > 0 ? UiTheme.textLabel : UiTheme.goldHot, 0);
            int found = 0;
            // Counts how many ids in the unique list also appear among the found ids.
            for (int i = 0; i < uniquesShown; i++) {
                if (hasFoundUnique(uniqueIds[i])) {
                    found++;
                }
            }
            graphics.drawString("Uniques found: " + found + " of " + uniquesShown, textX, y + 116, UiTheme.textLabel, 0);
            // Uniques run in two columns, left then right, and the row only advances after the
            // right column.
            int columnWidth = contentWidth / 2;
            int listY = y + 124;
            for (int i = 0; i < uniquesShown; i++) {
                int lineY = listY + 10;
                if (lineY >= contentBottom) {
                    break;
                }
                int column = i % 2;
                boolean has = hasFoundUnique(uniqueIds[i]);
                graphics.drawString(truncateWithEllipsis(graphics, (has ? "" : "- ") + getItemName(uniqueIds[i]), columnWidth - 8, 0),
                        textX + column * columnWidth, lineY, has ? UiTheme.textBright : UiTheme.textDim, 0);
                // Listing stops at the first row that would reach contentBottom, so long lists are
                // cut without a scroll.
                if (column == 1) {
                    listY += 13;
                }
            }
            pullHovered = false;
            resetHovered = false;
        }
        graphics.drawString("Pierrot's riddles never give away the spot. Walk, read and listen.", textX, bottom - 12, UiTheme.textDim, 0);

        // Click handling comes after all drawing so it uses this paint's hover results; only the
        // first matching branch acts.
        if (client.getMouseClick() == 1) {
            if (closeHovered) {
                hide();
            } else if (clickedTab >= 0) {
                activeTab = clickedTab;
                // Every tab except the ledger also asks for a refresh, throttled to one send per
                // 1500 ms.
                if (clickedTab != 2) {
                    throttleSend(0, 1500L);
                }
            } else if (pullHovered && allSolved) {
                client.sendClueAction(2, lastBegin);
                hide();
            } else if (hoveredTile >= 0) {
                // Toggles the tile's bit, so pressing the same tile again undoes the press.
                tileMask ^= 1 << hoveredTile;
            } else if (resetHovered) {
                tileMask = 0;
            } else if (!UiTheme.contains(x, y, width, height, mouseX, mouseY)) {
                hide();
            }
            // Clearing the click keeps the same click from reaching the game or another overlay
            // this frame.
            client.setMouseClick(0);
        }
    }
}
