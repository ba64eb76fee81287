/*
 * Turns chat-option prompts that carry a " ~vstrick~v1|" suffix into a validated CrackerRound,
 * draws it each frame as a Halloween mini-game panel on the host's canvas, and maps mouse input
 * back to an option index. Picking an option in a menu round enters state 1 (pending), and a
 * well-formed "@vstrick@v1|reveal|..." message enters state 2, which shakes the cards for 450 ms
 * and then shows the result. Both states stay open only for a fixed time window measured from
 * startTime. Parsed rounds are cached by the identity of the prompt strings. The armed flag makes
 * a press count only after every input has been released once. Each drawn frame records its
 * visible texts into a snapshot that is copied at the end of the frame.
 */
package app.overlay;

import graphics.Canvas;
import graphics.Graphics;
import orsc.GameClient;
import app.history.UiTheme;
import java.util.Locale;

public final class CrackerGame {

    /**
     * Sprite ids are positions in this array and are passed around as plain ints. For example,
     * rock, paper and scissors are 4 + pick, the coin faces are 16 + pick, and 15, 20, 22 and 23
     * are drawn directly as decorations.
     */
    static final String[] SPRITE_NAMES = {"jack-grin", "jack-laugh", "jack-groan", "jack-gasp", "rps-rock", "rps-paper", "rps-scissors", "rps-shake", "hand-fist", "hand-candy", "hand-empty", "hand-spider", "pumpkin-closed", "pumpkin-treat", "pumpkin-trick", "candy", "coin-skull", "coin-bones", "coin-edge", "coin-tilt", "smell", "sweets", "web", "bat"};

    /**
     * The pixel sizes each sprite ships in. drawIcon asks SkinSprites.nearestSize for an index
     * into one of these arrays and uses that index in SPRITE_PATHS.
     */
    private static final int[] PAIR_WIDE_SIZES = {64, 96};

    private static final int[] TRI_SIZES = {40, 56, 80};

    private static final int[] PAIR_NARROW_SIZES = {56, 80};

    private static final int[] PAIR_SMALL_SIZES = {24, 32};

    private static final int[] PAIR_MID_SIZES = {40, 64};
    private static final int[] PAIR_LOW_SIZES = {32, 48};

    /**
     * Parallel to SPRITE_NAMES with one entry per sprite (24), so both arrays must change
     * together. Several entries share one array instance, so these arrays must never be written
     * to.
     */
    static final int[][] SPRITE_SIZES = {PAIR_WIDE_SIZES, PAIR_WIDE_SIZES, PAIR_WIDE_SIZES, PAIR_WIDE_SIZES, TRI_SIZES, TRI_SIZES, TRI_SIZES, TRI_SIZES, PAIR_NARROW_SIZES, PAIR_NARROW_SIZES, PAIR_NARROW_SIZES, PAIR_NARROW_SIZES, PAIR_NARROW_SIZES, PAIR_NARROW_SIZES, PAIR_NARROW_SIZES, PAIR_SMALL_SIZES, TRI_SIZES, TRI_SIZES, TRI_SIZES, TRI_SIZES, PAIR_MID_SIZES, PAIR_MID_SIZES, PAIR_LOW_SIZES, PAIR_SMALL_SIZES};

    /**
     * Built during static initialisation, so it must stay declared after SPRITE_NAMES and
     * SPRITE_SIZES, which buildSpritePaths reads.
     */
    private static final String[][] SPRITE_PATHS = buildSpritePaths();

    private static final String[] PHASE_NAMES = {"none", "pending", "reveal"};

    private final GameClient host;

    /**
     * 0 is idle, 1 means a choice was made and is waiting, and 2 means a reveal message arrived.
     * Any non-zero value opens the time window checked by isWithinWindow.
     */
    private volatile int state = 0;
    /**
     * Index of the option chosen in state 1, or -1 when nothing is pending.
     */
    private int pendingIndex = -1;
    /**
     * Millisecond clock value taken when state 1 or 2 was entered. Both the window length and the
     * animation phases are measured from it.
     */
    private long startTime;
    private RevealView reveal;
    private CrackerRound pendingRound;

    /**
     * Holds the exact String instances of the last prompts given to loadRound, used for an
     * identity cache check. Its length of 30 also caps how many prompts loadRound accepts.
     */
    private final String[] promptTexts = new String[30];
    /**
     * -1 means nothing is cached yet, so the first loadRound call always parses.
     */
    private int cachedCount = -1;

    /**
     * False until pollInput sees every input at zero. It is cleared whenever a new round, a
     * choice, a reveal or a reset happens, so a press that is still held from before cannot select
     * anything.
     */
    private boolean armed;

    /**
     * When non-negative, elapsedSince returns this value instead of the live time, and
     * isWithinWindow keeps the window open whatever the clock says. clearPending sets it back to
     * -1.
     */
    private long frozenElapsed = -1L;

    /**
     * currentRound is the last parse result, which may be null. lastRound is the round that
     * handleFrame actually drew, and clicks are honoured only while the two are the same object.
     */
    private CrackerRound currentRound;
    private CrackerRound lastRound;

    /**
     * Identity of the last menu round seen (seed, stake, game and win count). loadRound disarms
     * input only when this identity changes, not merely because new string instances arrived.
     */
    private boolean isMenu;
    private long cachedSeed = -1L;
    private int cachedMode = -1;
    private int cachedKind = -1;
    private int cachedSlot = -1;

    /**
     * Used as the card scale whenever it is positive. reset sets it back to 0, which makes
     * screenHeight fall back to the host.
     */
    private int cachedHeight;

    /**
     * 0 means not checked yet, 1 means the skin sprites were found, and 2 means they are missing.
     * skinLoaded probes once and then reuses this answer.
     */
    private int skinState;
    private static final String FIRST_SPRITE = SPRITE_PATHS[0][0];

    /**
     * Makes the warm message call host.warmUp at most once for each instance; reset does not clear
     * it.
     */
    private boolean warmShown;

    private final CrackerLayout layout = new CrackerLayout();

    /**
     * Per-frame record of what was drawn. setPhase clears it, addPrompt fills it with up to 24
     * texts, drawIcon counts the sprites drawn and drawButton counts the fallback buttons.
     */
    private int promptCount;
    private int choiceCount;
    private int buttonCount;
    private final String[] promptSnapshot = new String[24];
    private String phaseName = "none";

    /**
     * Copy of the per-frame record taken by saveSnapshot once a frame has finished drawing.
     */
    private int savedPromptCount;
    private int savedChoiceCount;
    private int savedButtonCount;
    private final String[] savedPrompts = new String[24];
    private String savedPhase = "none";

    /**
     * Cache for cellLabel, one slot per option. It is keyed by raw string identity and by the
     * width limit, so ellipsize runs again only when either of them changes.
     */
    private final String[] cellLabels = new String[5];
    private final int[] cellWidths = new int[5];
    private final String[] cellTexts = new String[5];

    /**
     * Option ids that an offer round must carry in this order; at 100% chance only TREAT_ONLY is
     * accepted.
     */
    private static final String[] STAKE_NAMES = {"treat", "trick"};

    private static final String[] TREAT_ONLY = {"treat"};
    /**
     * The position of a match here becomes the round's stake: 0 is a pick game and 1 is a
     * treat-or-trick offer.
     */
    static final String[] ACTION_KINDS = {"pick", "offer"};

    /**
     * MENU_TITLES, MENU_PROMPTS, UPPER_LABELS, CHOICE_HINTS and REVEAL_TEXTS are all indexed by
     * the game number from GAME_KINDS.
     */
    private static final String[] MENU_TITLES = {"ROCK, PAPER, SCISSORS", "WHICH HAND?", "PICK A PUMPKIN", "CURSED COIN"};

    private static final String[] MENU_PROMPTS = {"Jack throws on three. Beat his hand!", "A sweet hides in one bony fist.", "One pumpkin hides a treat.", "Jack flips his cursed coin. Call it!"};

    private static final String[][] UPPER_LABELS = {{"ROCK", "PAPER", "SCISSORS"}, {"LEFT", "RIGHT"}, {"LEFT", "RIGHT"}, {"SKULL", "BONES"}};

    private static final String[][] CHOICE_HINTS = {{"Beats scissors", "Beats rock", "Beats paper"}, {"Is the sweet here?", "Is the sweet here?"}, {"A treat inside?", "A treat inside?"}, {"Call skull", "Call bones"}};

    private static final String[] REVEAL_TEXTS = {"ROCK... PAPER... SCISSORS!", "JACK OPENS HIS FISTS...", "THE PUMPKINS WOBBLE...", "THE COIN SPINS..."};

    private static final String[] RESULT_TEXTS = {"YOU WIN!", "JACK WINS!", "A TIE!"};

    /**
     * The position in this array is the game number used throughout, from 0 to 3.
     */
    static final String[] GAME_KINDS = {"rps", "hand", "pumpkin", "coin"};

    /**
     * The position is the outcome code: 0 is a win, 1 a loss and 2 a tie, the same codes
     * rpsOutcome returns.
     */
    static final String[] OUTCOME_NAMES = {"win", "lose", "tie"};

    /**
     * Choice ids as they appear on the wire. The position is the pick index, so their order must
     * match CHOICE_LABELS and UPPER_LABELS.
     */
    static final String[][] CHOICE_IDS = {{"rock", "paper", "scissors"}, {"left", "right"}, {"left", "right"}, {"skull", "bones"}};

    /**
     * These are both the exact option labels a pick round must carry and the words used in reveal
     * explanations.
     */
    static final String[][] CHOICE_LABELS = {{"Rock", "Paper", "Scissors"}, {"Left hand", "Right hand"}, {"Left pumpkin", "Right pumpkin"}, {"Skull", "Bones"}};

    /** Returns 0 for a player win, 1 for a loss and 2 for a tie (rock-paper-scissors only). */
    public static int rpsOutcome(int gameKind, int playerPick, int jackPick) {
        if (gameKind == 0) {
            if (playerPick == jackPick) {
                return 2;
            }
            // With rock=0, paper=1 and scissors=2, each choice beats the one before it. For
            // example, Jack throws rock (0) and the player throws paper: 1 == (0+1)%3, so the
            // result is 0. For scissors against rock, (2+1)%3 = 0, so rock beats scissors.
            return (playerPick == ((jackPick + 1) % 3)) ? 0 : 1;
        }
        // In the other games, a match (the right hand, pumpkin or coin face) is a win and anything
        // else is a loss, so they never tie.
        return playerPick == jackPick ? 0 : 1;
    }

    /**
     * The host may be null. Every drawing and input path checks for this and then does nothing.
     */
    public CrackerGame(GameClient host) {
        this.host = host;
    }

    /**
     * Called at the start of each drawn frame so that the prompts and counters collected during
     * drawing describe only that frame.
     */
    private void setPhase(String phase) {
        this.promptCount = 0;
        this.choiceCount = 0;
        this.buttonCount = 0;
        this.phaseName = phase;
    }

    /**
     * Fallback used by drawCard when a sprite cannot be drawn. The label is centred on the
     * buttonWidth argument, which drawCard passes as the icon's centre x. When active is true, the
     * border and text use the muted colours; drawCard passes its dim flag here.
     */
    private void drawButton(Graphics g, String label, int cx, int cy, int w, int h, int buttonWidth, boolean active) {
        this.buttonCount++;
        g.fillRect(cx, cy, w, h, UiTheme.glassBody, 112);
        g.drawRect(cx, cy, w, h, active ? UiTheme.voidLine : UiTheme.halloweenEmber);
        // Uses font 5 when the label fits inside the box with 4 px of padding on each side, and
        // font 4 otherwise.
        int textSize = g.textWidth(5, label) > w - 8 ? 4 : 5;
        g.drawStringCentered(buttonWidth, label, active ? UiTheme.textDim : UiTheme.halloweenOrange, 0, textSize, cy + h / 2 + 6);
        addPrompt(label);
    }

    private void drawPips(Graphics g, int cx, int cy, int filledCount) {
        // Always draws three 10 px squares spaced 15 px apart, and fills the first filledCount of
        // them. For example, 2 fills the squares at cx and cx+15 and leaves cx+30 empty; 3 or more
        // fills all three.
        for (int i = 0; i < 3; i++) {
            int px = cx + (i * 15);
            if (i < filledCount) {
                g.fillRect(px, cy, 10, 10, UiTheme.halloweenOrange, 200);
                g.drawRect(px, cy, 10, 10, UiTheme.goldHot);
            } else {
                g.fillRect(px, cy, 10, 10, UiTheme.glassBody, 168);
                g.drawRect(px, cy, 10, 10, UiTheme.halloweenEmber);
            }
        }
    }

    /**
     * Returns the frozen value when one is set, otherwise the time since startTime.
     */
    private long elapsedSince(long now) {
        long j = this.frozenElapsed;
        return j >= 0 ? j : now - this.startTime;
    }

    private void addPrompt(String text) {
        // Null and empty texts are skipped. Anything past 24 entries is dropped silently to match
        // the snapshot array.
        if (this.promptCount < 24 && text != null && text.length() > 0) {
            this.promptSnapshot[this.promptCount] = text;
            this.promptCount++;
        }
    }

    /**
     * Copies only the first promptCount entries. Older entries beyond that index stay in
     * savedPrompts, so readers must go by savedPromptCount.
     */
    private void saveSnapshot() {
        int i = 0;
        int i2;
        while (true) {
            i2 = this.promptCount;
            if (i >= i2) {
                break;
            }
            this.savedPrompts[i] = this.promptSnapshot[i];
            i++;
        }
        this.savedPromptCount = i2;
        this.savedChoiceCount = this.choiceCount;
        this.savedButtonCount = this.buttonCount;
        this.savedPhase = this.phaseName;
    }

    private static String ellipsize(Graphics g, String text, int maxWidth, int fontSize) {
        if (g.textWidth(fontSize, text) <= maxWidth) {
            return text;
        }
        int end = text.length();
        // Removes one character at a time from the end until the text plus "..." fits. If nothing
        // fits, the result is "..." alone. Each step measures the text again, so the cost grows
        // with the length of the text.
        while (end > 0 && g.textWidth(fontSize, text.substring(0, end) + "...") > maxWidth) {
            end--;
        }
        return text.substring(0, end) + "...";
    }

    private String cellLabel(Graphics g, int index, String raw, int maxW) {
        // Indexes outside the five cache slots are returned unshortened.
        if (index < 0 || index >= 5) {
            return raw;
        }
        // Compares with != on purpose, so the string's identity is the cache key. A new String
        // with the same text is ellipsized again, which is correct but does extra work.
        if (this.cellLabels[index] != raw || this.cellWidths[index] != maxW) {
            this.cellLabels[index] = raw;
            this.cellWidths[index] = maxW;
            this.cellTexts[index] = ellipsize(g, raw, maxW, 1);
        }
        return this.cellTexts[index];
    }

    private static boolean rectContains(int[] rect, int mouseX, int mouseY) {
        // Rectangles with zero width or height never match, so the slots computeLayout clears
        // cannot be hit. The right and bottom edges are exclusive.
        return rect[2] > 0 && rect[3] > 0 && mouseX >= rect[0] && mouseY >= rect[1] && mouseX < rect[0] + rect[2] && mouseY < rect[1] + rect[3];
    }

    /** Returns -1 for the close button, the option index, or Integer.MIN_VALUE for nothing. */
    private int optionAt(CrackerRound round, int mouseX, int mouseY) {
        // The close area is tested before the options, so it wins wherever the two overlap.
        if (rectContains(this.layout.headerRect, mouseX, mouseY)) {
            return -1;
        }
        // Limited by both the laid-out slots (at most 5) and the round's own option count.
        for (int i = 0; i < this.layout.optionCount && i < round.optionTotal; i++) {
            if (rectContains(this.layout.optionRects[i], mouseX, mouseY)) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    private boolean matchesCached(CrackerRound round) {
        // List rounds (isMenu false) never match. Because of that, every newly parsed list round
        // disarms input in loadRound.
        return round.isMenu && this.isMenu && round.seed == this.cachedSeed && round.stake == this.cachedMode && round.game == this.cachedKind && round.slotCount == this.cachedSlot;
    }

    private int screenHeight() {
        // Prefers the cached size. Without a host it uses 30, which is just below the value at
        // which CrackerLayout switches to its wide sizes.
        int height = this.cachedHeight;
        if (height > 0) {
            return height;
        }
        GameClient client = this.host;
        if (client == null) {
            return 30;
        }
        return client.getUiCardSize();
    }

    public boolean isActive() {
        // True only while a pending or reveal state is inside its time window.
        return isWithinWindow(System.currentTimeMillis());
    }

    public boolean hasRound(int promptCount2, String[] prompts) {
        // Also parses and caches the prompts as a side effect of loadRound.
        return loadRound(promptCount2, prompts) != null;
    }

    public CrackerRound loadRound(int promptCount2, String[] prompts) {
        // More than 30 prompts are rejected because the identity cache cannot hold them.
        if (prompts == null || promptCount2 <= 0 || promptCount2 > prompts.length || promptCount2 > this.promptTexts.length) {
            return null;
        }
        // A cache hit needs the same count and the very same String instances. It can return null
        // when the cached prompts did not form a round.
        if (promptCount2 == this.cachedCount) {
            boolean cached = true;
            for (int i = 0; cached && i < promptCount2; i++) {
                cached = this.promptTexts[i] == prompts[i];
            }
            if (cached) {
                return this.currentRound;
            }
        }
        // Clears the unused tail so stale references from a longer earlier list cannot match a
        // later check.
        for (int i2 = 0; i2 < this.promptTexts.length; i2++) {
            this.promptTexts[i2] = i2 < promptCount2 ? prompts[i2] : null;
        }
        this.cachedCount = promptCount2;
        CrackerRound parsed = parseRound(promptCount2, prompts);
        this.currentRound = parsed;
        // Input is disarmed only when the round's identity changes. A menu sent again with fresh
        // string objects but the same seed, stake, game and win count keeps the current armed
        // state.
        if (parsed != null && !matchesCached(parsed)) {
            this.armed = false;
            this.isMenu = this.currentRound.isMenu;
            this.cachedSeed = this.currentRound.seed;
            this.cachedMode = this.currentRound.stake;
            this.cachedKind = this.currentRound.game;
            this.cachedSlot = this.currentRound.slotCount;
        }
        return this.currentRound;
    }

    public boolean isLatestRound() {
        // True when the current round is the one handleFrame last drew and no reveal animation is
        // running.
        CrackerRound round = this.currentRound;
        return round != null && round == this.lastRound && !isAnimating(System.currentTimeMillis());
    }

    public boolean checkRound(boolean hasPrompts, int promptCount2, String[] prompts) {
        // With prompts present, asks whether they form a cracker round; without them, asks whether
        // a pending or reveal window is still open.
        if (hasPrompts) {
            return hasRound(promptCount2, prompts);
        }
        return isWithinWindow(System.currentTimeMillis());
    }

    public void choose(int index, boolean hasPrompts, int promptCount2, String[] prompts) {
        // Disarms first, so the next press needs a release even if the choice is then ignored.
        this.armed = false;
        CrackerRound r = hasPrompts ? loadRound(promptCount2, prompts) : null;
        if (r == null) {
            return;
        }
        // Only a valid index in a menu round starts state 1. Pick games get a spin preview with
        // Jack's pick unknown, and offer rounds get no RevealView, so drawReveal redraws the round
        // itself with the choice highlighted.
        if (index >= 0 && r.isMenu && index < r.optionTotal) {
            long now = System.currentTimeMillis();
            this.pendingRound = r;
            this.pendingIndex = index;
            this.reveal = r.stake == 0 ? RevealView.forSpin(r.game, index, r.chance, r.slotCount) : null;
            this.startTime = now;
            this.state = 1;
            return;
        }
        // Covers the close button (-1), list rounds and out-of-range indexes; each of them drops
        // any pending state.
        clearPending();
    }

    /**
     * Used while no prompts are on screen. It keeps drawing the pending or reveal view until its
     * window ends, and lets a click on the close area end it early. It returns true only on frames
     * where it drew.
     */
    public boolean update(boolean hasPrompts) {
        if (this.state != 0 && this.host != null) {
            long now = System.currentTimeMillis();
            if (!hasPrompts && isWithinWindow(now)) {
                drawReveal(now);
                if (this.host.getMouseClick() == 1 && rectContains(this.layout.headerRect, this.host.getMouseX(), this.host.getMouseY())) {
                    resetAll();
                }
                return true;
            }
            // Prompts came back or the window ran out, so the pending state is dropped.
            clearPending();
        }
        return false;
    }

    boolean isAnimating(long now) {
        // Covers the first 1600 ms of state 2, which includes the 450 ms shake. During this time
        // handleFrame draws the reveal in place of the round.
        return this.state == 2 && isWithinWindow(now) && (elapsedSince(now) < 1600L);
    }

    public int handleClick(int x, int y, boolean clicked, boolean roundShown) {
        long now = System.currentTimeMillis();
        // When the round is shown and no animation is running, a click counts only if this exact
        // round was drawn last frame and input is armed. The result is an option index, -1 for
        // close, or Integer.MIN_VALUE.
        if (roundShown && !isAnimating(now)) {
            CrackerRound round = this.currentRound;
            if (clicked && round != null && round == this.lastRound && this.armed) {
                return optionAt(round, x, y);
            }
            return Integer.MIN_VALUE;
        }
        // Otherwise, a click on the close area during an open window cancels the pending or reveal
        // state.
        if (clicked && isWithinWindow(now) && rectContains(this.layout.headerRect, x, y)) {
            resetAll();
        }
        return Integer.MIN_VALUE;
    }

    public int handleFrame() {
        CrackerRound round = this.currentRound;
        if (round == null || this.host == null) {
            return Integer.MIN_VALUE;
        }
        long now = System.currentTimeMillis();
        // A running reveal takes over the frame and keeps input disarmed, so a click made during
        // the animation cannot select in the next round.
        if (isAnimating(now)) {
            this.armed = false;
            drawReveal(now);
            if (this.host.getMouseClick() == 1 && rectContains(this.layout.headerRect, this.host.getMouseX(), this.host.getMouseY())) {
                resetAll();
            }
            return Integer.MIN_VALUE;
        }
        // After the animation, the pending view is kept only while it belongs to this same round.
        // A finished state 2 has pendingRound null, so it falls through to clearPending and the
        // live round is drawn.
        if (this.state != 0) {
            if (this.pendingRound == round && isWithinWindow(now)) {
                drawReveal(now);
                return Integer.MIN_VALUE;
            }
            clearPending();
        }
        Canvas g = this.host.getSurface();
        int mouseX = this.host.getMouseX();
        int mouseY = this.host.getMouseY();
        // Layout mode 1 is the vertical list used for plain option lists, and mode 0 is the card
        // row used for menu rounds.
        this.layout.computeLayout(this.host.getGameWidth(), this.host.getGameHeight(), screenHeight(), !round.isMenu ? 1 : 0, round.optionTotal);
        setPhase(round.isMenu ? "menu" : "list");
        drawHeader(g, round.title, mouseX, mouseY);
        if (round.isMenu) {
            // A pendIndex of -1 means nothing is selected yet, so hover highlighting stays
            // enabled.
            drawRound(g, round, mouseX, mouseY, -1);
        } else {
            drawMenuItems(g, round, mouseX, mouseY);
        }
        // Recorded before input is polled so that handleClick and isLatestRound accept this round
        // from now on.
        this.lastRound = round;
        saveSnapshot();
        // The first frame after a disarm only arms, and a selection needs a later fresh press.
        // Integer.MIN_VALUE means no selection.
        if (!pollInput(this.host.getMouseClick(), this.host.getMouseButtonDown(), this.host.getLastMouseButtonDown())) {
            return Integer.MIN_VALUE;
        }
        return optionAt(round, mouseX, mouseY);
    }

    public boolean acceptMessage(String message) {
        // Any message with the "@vstrick@" prefix is consumed and returns true, even when it fails
        // to parse. Other messages are left for the caller.
        if (message == null || !message.startsWith("@vstrick@")) {
            return false;
        }
        if ("@vstrick@v1|warm".equals(message)) {
            if (!this.warmShown) {
                GameClient client = this.host;
                if (client != null) {
                    this.warmShown = true;
                    client.warmUp();
                }
            }
            return true;
        }
        // Only a fully validated reveal replaces the current view. It restarts the clock in state
        // 2 and drops the pick that was pending.
        RevealData data2 = parseReveal(message);
        if (data2 != null) {
            this.reveal = RevealView.fromReveal(data2);
            this.pendingRound = null;
            this.pendingIndex = -1;
            this.startTime = System.currentTimeMillis();
            this.state = 2;
            this.armed = false;
        }
        return true;
    }

    public boolean dismiss(boolean hasPrompts, int promptCount2, String[] prompts) {
        // Returns false when there is nothing to dismiss, or when the prompts on screen are not a
        // cracker round. Otherwise it resets and reports true.
        if (!isWithinWindow(System.currentTimeMillis())) {
            return false;
        }
        if (hasPrompts && !hasRound(promptCount2, prompts)) {
            return false;
        }
        resetAll();
        return true;
    }

    /** Ignores input until all buttons have been released once, then reports a fresh press. */
    boolean pollInput(int mousePressed, int keyPressed, int keyCode) {
        // While disarmed, returns false and arms only on a call where all three inputs are zero.
        if (!this.armed) {
            if (mousePressed == 0 && keyPressed == 0 && keyCode == 0) {
                this.armed = true;
            }
            return false;
        }
        // Takes the first non-zero of the three arguments in order and fires only when it equals
        // 1. For example, (0, 2, 1) picks 2 and returns false, while (0, 0, 1) returns true.
        int fired = mousePressed;
        if (fired == 0) {
            fired = keyPressed != 0 ? keyPressed : keyCode;
        }
        return fired == 1;
    }

    private void resetAll() {
        clearPending();
        this.armed = false;
    }

    private void clearPending() {
        // Ends any window: setting state to 0 makes isWithinWindow false, and the frozen time is
        // dropped as well.
        this.state = 0;
        this.reveal = null;
        this.pendingRound = null;
        this.pendingIndex = -1;
        this.frozenElapsed = -1L;
    }

    boolean isWithinWindow(long now) {
        if (this.state == 0) {
            return false;
        }
        // A frozen elapsed time keeps the window open no matter how much time has passed.
        if (this.frozenElapsed >= 0) {
            return true;
        }
        long elapsed = now - this.startTime;
        // State 1 lasts 2000 ms and state 2 lasts 2600 ms. A negative elapsed time, meaning the
        // clock moved backwards, also closes the window.
        return elapsed >= 0 && elapsed < (this.state == 2 ? 2600L : 2000L);
    }

    /**
     * Clears all round, cache and snapshot state. warmShown and skinState are kept, so warm-up and
     * the skin probe are not repeated.
     */
    public void reset() {
        clearPending();
        int i = 0;
        while (true) {
            String[] strArr = this.promptTexts;
            if (i >= strArr.length) {
                break;
            }
            strArr[i] = null;
            i++;
        }
        this.cachedCount = -1;
        this.currentRound = null;
        this.lastRound = null;
        this.armed = false;
        this.isMenu = false;
        this.cachedSeed = -1L;
        this.cachedMode = -1;
        this.cachedKind = -1;
        this.cachedSlot = -1;
        this.cachedHeight = 0;
        this.promptCount = 0;
        this.phaseName = "none";
        this.savedPromptCount = 0;
        this.savedPhase = "none";
    }

    /**
     * Computes every rectangle for one frame as {x, y, w, h} in game-area pixels. Renderers and
     * hit tests both read these arrays after computeLayout, so they must be computed before any
     * drawing in a frame.
     */
    public static final class CrackerLayout {

        public int optionCount;
        public int layoutMode;
        public boolean wide;
        public int cardLimit;
        public final int[] frameRect = new int[4];
        public final int[] headerRect = new int[4];
        public final int[] iconRect = new int[4];
        public final int[] textRect = new int[4];
        public final int[][] optionRects = new int[5][4];

        private static void setRect(int[] dst, int x, int y, int w, int h) {
            dst[0] = x;
            dst[1] = y;
            dst[2] = w;
            dst[3] = h;
        }

        /**
         * The wide sizes apply when cardScale is above 30. Mode 1 stacks full-width rows under the
         * header. Any other mode places a 64 px icon and a text block above a centred row of
         * cards. At most 5 options are laid out.
         */
        public void computeLayout(int w, int h, int cardScale, int mode, int optionTotal) {
            int panelH;
            this.layoutMode = mode;
            this.cardLimit = Math.max(1, cardScale);
            this.wide = cardScale > 30;
            this.optionCount = Math.max(0, Math.min(5, optionTotal));
            w = Math.max(1, w);
            h = Math.max(1, h);
            int margin = this.wide ? 12 : 10;
            // The panel width is capped at 500 (wide) or 470 (narrow) and shrinks to leave 6 or 8
            // px on each side of small areas; it is never below 1.
            int panelWidth = Math.max(1, this.wide ? Math.min(500, w - 12) : Math.min(470, w - 16));
            int panelH2 = Math.max(1, this.wide ? Math.min(372, h - 12) : Math.min(300, h - 16));
            int headerSize = this.wide ? Math.max(32, Math.min(48, this.cardLimit)) : 20;
            int gap = this.wide ? 10 : 6;
            int optionHeight = this.wide ? Math.max(44, this.cardLimit) : 30;
            // In wide list mode the rows start below a header that can grow up to 48 px.
            int optionStart = mode == 1 && this.wide ? Math.max(46, headerSize + 8) : 46;
            if (mode == 1) {
                // The list panel is only as tall as its rows need. For example, wide with
                // cardLimit 44 and 3 rows gives 52 + 132 + 20 + 12 = 216.
                int needed = optionStart + (this.optionCount * optionHeight) + (Math.max(0, this.optionCount - 1) * gap) + margin;
                int fittedHeight = Math.min(panelH2, needed);
                // If the rows do not fit, they shrink instead. For example, with a 188 px cap,
                // (188 - 52 - 12 - 20) / 3 = 34 px per row, but never less than 12.
                if (needed > panelH2 && this.optionCount > 0) {
                    optionHeight = Math.max(12, (panelH2 - optionStart - margin - (Math.max(0, this.optionCount - 1) * gap)) / this.optionCount);
                }
                panelH = fittedHeight;
            } else {
                panelH = panelH2;
            }
            // Centred in the game area; the panel caps above keep x at 6 or more.
            int x = (w - panelWidth) / 2;
            int y = (h - panelH) / 2;
            setRect(this.frameRect, x, y, panelWidth, panelH);
            setRect(this.headerRect, PanelRenderer.computeX(x, panelWidth, headerSize), PanelRenderer.paddedOffset(y), headerSize, headerSize);
            int textTop = y + 24;
            int textRight = (x + panelWidth) - margin;
            int headerInset = this.wide ? headerSize + 4 : 0;
            int textWidthLimit = textRight - headerInset;
            // Every slot is cleared first, so slots beyond optionCount have zero size and
            // rectContains ignores them.
            for (int i = 0; i < 5; i++) {
                setRect(this.optionRects[i], 0, 0, 0, 0);
            }
            if (mode == 1) {
                setRect(this.iconRect, 0, 0, 0, 0);
                // Mode 1 has no icon. Its single 22 px text line ends before the header inset on
                // wide layouts.
                setRect(this.textRect, x + margin, textTop, Math.max(1, (textWidthLimit - x) - margin), 22);
                for (int i2 = 0; i2 < this.optionCount; i2++) {
                    setRect(this.optionRects[i2], x + margin, y + optionStart + ((optionHeight + gap) * i2), panelWidth - (margin * 2), optionHeight);
                }
                return;
            }
            int iconSize = 64;
            setRect(this.iconRect, x + margin, y + 28, 64, 64);
            setRect(this.textRect, x + margin + 64 + 10, y + 28, Math.max(1, textWidthLimit - (x + margin + 64 + 10)), 64);
            int optionTop = y + 28 + iconSize + (this.wide ? 10 : 8);
            // Cards fill the height from below the icon down to the bottom margin.
            int optionHeightActual = Math.max(1, ((y + panelH) - margin) - optionTop);
            int optGap = this.wide ? 12 : 10;
            // A single card may be up to 220 px wide, and several cards up to 180 px each. For
            // example, narrow with a 470 px panel and 2 cards gives (450 - 10) / 2 = 220, capped
            // to 180, so the row is 370 px wide and starts 50 px in from the panel edge.
            int widthCap = this.optionCount <= 1 ? 220 : 180;
            int optionWidth = this.optionCount == 0 ? 0 : Math.max(1, Math.min(widthCap, ((panelWidth - (margin * 2)) - ((this.optionCount - 1) * optGap)) / this.optionCount));
            int totalOptionWidth = (this.optionCount * optionWidth) + (Math.max(0, this.optionCount - 1) * optGap);
            int optionRowX = x + ((panelWidth - totalOptionWidth) / 2);
            for (int i3 = 0; i3 < this.optionCount; i3++) {
                setRect(this.optionRects[i3], optionRowX + ((optionWidth + optGap) * i3), optionTop, optionWidth, optionHeightActual);
            }
        }
    }

    private void drawFrame(Graphics g) {
        // These are decorations only, so nothing is drawn without the skin.
        if (!skinLoaded()) {
            return;
        }
        int bzX = (this.layout.textRect[0] + this.layout.textRect[2]) - 24;
        int bzY = this.layout.wide ? this.layout.headerRect[1] + this.layout.headerRect[3] + 22 : this.layout.textRect[1] + 24;
        // The web sprite is drawn only if it ends above the first option row. With no options,
        // that row's y is 0, so the web is skipped.
        if (bzY + 24 <= this.layout.optionRects[0][1]) {
            drawIcon(g, 22, 48, bzX, bzY, 200);
        }
        int maY = this.layout.frameRect[0] + 22;
        int maXy = this.layout.frameRect[1] + 12;
        // Draws sprite 23 at 24 px near the frame's top-left corner at full opacity.
        drawIcon(g, 23, 24, maY, maXy, 255);
    }

    private void drawLines(Graphics g, String headline, int headColor, int pips, String line1, int line1Color, String line2, int line2Color, String footer) {
        int textX = this.layout.textRect[0];
        int textY = this.layout.textRect[1];
        // The headline uses font 4, and the pips follow it 10 px to the right.
        g.drawString(headline, textX, textY + 18, headColor, 4);
        addPrompt(headline);
        drawPips(g, textX + g.textWidth(4, headline) + 10, textY + 8, pips);
        if (line1.length() > 0) {
            g.drawString(line1, textX, textY + 38, line1Color, 1);
            addPrompt(line1);
        }
        if (line2.length() > 0) {
            // line2 shares line1's baseline and starts 16 px after line1's measured width, even
            // when line1 is empty.
            int lineY = textY + 38;
            int gap = g.textWidth(1, line1);
            g.drawString(line2, textX + gap + 16, lineY, line2Color, 1);
            addPrompt(line2);
        }
        if (footer.length() > 0) {
            // The footer sits 57 px below the top of the text area in font 0.
            g.drawString(footer, textX, textY + 57, UiTheme.textLabel, 0);
            addPrompt(footer);
        }
    }

    static int promptMaxWidth(int[] rect, boolean hasLine2) {
        // Largest size allowed for a card's icon. For example, a 180x120 card with a subtitle
        // gives min(168, 120 - 22 - 25) = 73.
        return Math.min(rect[2] - 12, rect[3] - (hasLine2 ? 22 : 10) - 25);
    }

    private void drawHeader(Graphics g, String title, int mouseX, int mouseY) {
        // Darkens the whole game area first so the panel stands out. The close area is highlighted
        // while the mouse is over it.
        g.fillRect(0, 0, this.host.getGameWidth(), this.host.getGameHeight(), UiTheme.voidScrim, 124);
        PanelRenderer.drawTitledPanel(g, this.layout.frameRect[0], this.layout.frameRect[1], this.layout.frameRect[2], this.layout.frameRect[3], title, rectContains(this.layout.headerRect, mouseX, mouseY), this.layout.headerRect[2]);
        addPrompt(title);
    }

    private void drawKindIcon(Graphics g, int kind) {
        int cx = this.layout.iconRect[0] + (this.layout.iconRect[2] / 2);
        int cy = this.layout.iconRect[1] + (this.layout.iconRect[3] / 2);
        // Kinds 0 to 3 are the first four sprites, centred in the icon area.
        if (drawIcon(g, kind, this.layout.iconRect[2], cx, cy, 255)) {
            return;
        }
        // Fallback: a simple pumpkin face when the skin sprite is missing
        g.fillCircle(cx, cy + 2, 26, UiTheme.halloweenOrange, 210, 0);
        g.fillRect(cx - 2, cy - 30, 5, 7, UiTheme.good, 200);
        int eyeY = cy - 4;
        g.fillCircle(cx - 9, eyeY, 4, UiTheme.ink, 230, 0);
        g.fillCircle(cx + 9, eyeY, 4, UiTheme.ink, 230, 0);
        int mouthW = 22;
        // The fallback face changes by kind: kind 1 has a tall mouth, kind 3 a small 8x7 mouth,
        // and any other kind a flat 22x4 mouth. Kind 2 places the mouth lower.
        int mouthH = kind == 1 ? 9 : kind == 3 ? 7 : 4;
        if (kind == 3) {
            mouthW = 8;
        }
        int mouthY = cy + (kind == 2 ? 12 : 8);
        g.fillRect(cx - (mouthW / 2), mouthY, mouthW, mouthH, UiTheme.ink, 230);
    }

    private void drawCard(Graphics g, int[] rect, int spriteId, String iconName, String title, String subtitle, boolean hotHover, boolean playerChoice, boolean dim, int titleColor, int iconOffset) {
        // The panel body is stronger while the card is hovered or selected. The thin bar along the
        // top uses titleColor, faded when the card is dimmed.
        UiTheme.drawGlassPanel(g, rect[0], rect[1], rect[2], rect[3], (hotHover || playerChoice) ? 168 : 112);
        g.fillRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, 3, titleColor, dim ? 116 : 200);
        if (playerChoice) {
            g.drawRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4, UiTheme.goldHot);
        } else if (hotHover) {
            g.drawRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4, UiTheme.goldLine);
        }
        // Callers pass a round's or reveal's label as iconName, which is used only as the fallback
        // button text, while title and subtitle form the caption under the icon.
        boolean twoLines = subtitle != null && subtitle.length() > 0;
        // The caption sits 22 px above the bottom edge when a second line follows, and 10 px above
        // it otherwise.
        int captionCenter = rect[1] + rect[3] - (twoLines ? 22 : 10);
        int labelTop = rect[1] + 9;
        int captionTop = captionCenter - 16;
        int centerX = rect[0] + (rect[2] / 2);
        // The icon or its fallback is drawn only when at least 24 px remain between the top
        // padding and the caption. iconOffset shifts it sideways for the shake.
        if (captionTop - labelTop >= 24) {
            int maxW = promptMaxWidth(rect, twoLines);
            int iconCy = (labelTop + captionTop) / 2;
            int iconCx = centerX + iconOffset;
            int iconAlpha = dim ? 110 : 255;
            if (!drawIcon(g, spriteId, maxW, iconCx, iconCy, iconAlpha)) {
                int fallbackSize = Math.min(76, captionTop - labelTop);
                // The fallback box is at most 76 px tall and is centred where the icon would have
                // been.
                drawButton(g, iconName, rect[0] + 8, iconCy - (fallbackSize / 2), rect[2] - 16, fallbackSize, iconCx, dim);
            }
        }
        g.drawStringCentered(centerX, title, dim ? UiTheme.textDim : (hotHover || playerChoice) ? UiTheme.goldHot : UiTheme.goldTitle, 0, 1, captionCenter);
        addPrompt(title);
        if (twoLines) {
            g.drawStringCentered(centerX, subtitle, dim ? UiTheme.textDim : UiTheme.textLabel, 0, 0, captionCenter + 15);
            addPrompt(subtitle);
        }
    }

    private void drawMenuItems(Graphics g, CrackerRound r, int mouseX, int mouseY) {
        g.drawString("Choose one:", this.layout.textRect[0], this.layout.textRect[1] + 16, UiTheme.textLabel, 0);
        addPrompt("Choose one:");
        // Each row label is shortened to fit 16 px inside its row, through the per-slot cache.
        for (int i = 0; i < this.layout.optionCount && i < r.optionTotal; i++) {
            int[] rect = this.layout.optionRects[i];
            String label = cellLabel(g, i, r.options[i], rect[2] - 16);
            PanelRenderer.drawToggle(g, rect[0], rect[1], rect[2], rect[3], label, 1, false, false, mouseX, mouseY);
            addPrompt(label);
        }
    }

    private void drawRound(Graphics g, CrackerRound r, int mouseX, int mouseY, int pendIndex) {
        drawFrame(g);
        boolean busy = pendIndex >= 0;
        // Pick games show kind 0. Offer rounds show kind 2 at 100% chance and kind 3 otherwise.
        drawKindIcon(g, r.stake == 0 ? 0 : r.chance == 100 ? 2 : 3);
        // Once a choice is pending, the busy headline and the "YOU PICKED" line replace the
        // chances. The pips still show the win count.
        if (busy) {
            drawLines(g, r.busyTexts[pendIndex], UiTheme.halloweenOrange, r.slotCount, r.resultLines[pendIndex], UiTheme.goldTitle, "", 0, "");
        } else {
            drawLines(g, r.subtitle, UiTheme.halloweenOrange, r.slotCount, r.outcomeLine, UiTheme.good, r.footer, UiTheme.bad, r.prompt);
        }
        for (int i = 0; i < this.layout.optionCount && i < r.optionTotal; i++) {
            int[] rect = this.layout.optionRects[i];
            // Hover is ignored while busy, and the cards that were not chosen are dimmed.
            boolean hotHover = !busy && rectContains(rect, mouseX, mouseY);
            int iconId = r.iconIds[i];
            String title = r.labels[i];
            String subtitle = r.upperLabels[i];
            String footer = r.hints[i];
            boolean playerChoice = i == pendIndex;
            boolean dim = busy && i != pendIndex;
            drawCard(g, rect, iconId, title, subtitle, footer, hotHover, playerChoice, dim, r.sprites[i], 0);
        }
    }

    private void drawReveal(long now) {
        int sState = this.state;
        RevealView r = this.reveal;
        CrackerRound ps = this.pendingRound;
        int pi = this.pendingIndex;
        GameClient gameClient = this.host;
        Canvas g = gameClient.getSurface();
        int mx = gameClient.getMouseX();
        int my = gameClient.getMouseY();
        long elapsed = elapsedSince(now);
        // State 1 without a RevealView is an offer round waiting for an answer. The round is
        // redrawn with the choice marked, and the mouse is passed as -1,-1 so no card hovers.
        if (sState == 1 && r == null && ps != null && pi >= 0 && pi < ps.optionTotal) {
            this.layout.computeLayout(this.host.getGameWidth(), this.host.getGameHeight(), screenHeight(), 0, ps.optionTotal);
            setPhase("pending");
            drawHeader(g, ps.title, mx, my);
            drawRound(g, ps, -1, -1, pi);
            saveSnapshot();
            return;
        }
        if (r == null) {
            return;
        }
        // The result shows after a short shake
        boolean revealPhase = sState == 2 && elapsed >= 450;
        this.layout.computeLayout(this.host.getGameWidth(), this.host.getGameHeight(), screenHeight(), 0, r.cellCount);
        setPhase(revealPhase ? "reveal" : sState == 2 ? "shake" : "pending");
        drawHeader(g, r.title, mx, my);
        drawFrame(g);
        drawKindIcon(g, revealPhase ? r.iconKind : 0);
        if (revealPhase) {
            drawLines(g, r.resultTitle, r.accent, r.chanceValue, r.status, UiTheme.textBody, "", 0, r.explanation);
        } else {
            drawLines(g, r.kindTitle, UiTheme.halloweenOrange, r.roll, r.youPicked, UiTheme.goldTitle, "", 0, "");
        }
        // The cards alternate 2 px left and right every 60 ms until the result. For example, at
        // 130 ms, 130 / 60 = 2 is even, so the offset is -2.
        int shake = revealPhase ? 0 : ((elapsed / 60L) & 1L) == 0L ? -2 : 2;
        for (int i = 0; i < r.cellCount; i++) {
            int[] rect = this.layout.optionRects[i];
            // Before the result, the coin game flips between sprites 18 and 19 every 150 ms. The
            // other games use the sprite stored in cellSizes, and after the result each cell uses
            // cellPositions.
            int spriteId = 18;
            if (revealPhase) {
                spriteId = r.cellPositions[i];
            } else if (r.game == 3) {
                if (((elapsed / 150L) & 1L) == 0L) {
                    spriteId = 19;
                }
            } else {
                spriteId = r.cellSizes[i];
            }
            drawCard(g, rect, spriteId, revealPhase ? r.cellCaptions[i] : r.cellSubs[i], r.cellNames[i], revealPhase ? r.cellTags[i] : r.cellHints[i], false, i == r.playerIndex, false, revealPhase ? r.cellTints[i] : UiTheme.halloweenOrange, shake);
        }
        // After the result, a win adds sprite 15 at both top corners of the player's card, a loss
        // adds sprite 20 at its top-right, and a tie adds nothing.
        if (revealPhase && r.playerIndex >= 0 && r.playerIndex < r.cellCount) {
            int[] selected = this.layout.optionRects[r.playerIndex];
            if (r.outcome == 0) {
                drawIcon(g, 15, 32, selected[0] + 18, selected[1] + 20, 255);
                drawIcon(g, 15, 32, (selected[0] + selected[2]) - 18, selected[1] + 20, 255);
            } else if (r.outcome == 1) {
                drawIcon(g, 20, 40, (selected[0] + selected[2]) - 24, selected[1] + 26, 255);
            }
        }
        saveSnapshot();
    }

    /**
     * Holds either a plain list built from marker-bearing prompts that failed validation (isMenu
     * false), or a validated menu round with all its display texts worked out in advance. Rounds
     * are compared by reference and by the seed, stake, game and win count.
     */
    public static final class CrackerRound {

        public final boolean isMenu;
        public final int optionTotal;
        public final int stake;
        public final int game;
        public final int chance;
        public final int winChance;
        public final int loseChance;
        public final int slotCount;
        public final long seed;
        final String[] options;
        final String[] upperLabels;
        final String[] labels;
        final String[] hints;
        final int[] iconIds;
        final int[] sprites;
        final String[] busyTexts;
        final String[] resultLines;
        final String title;
        final String subtitle;
        final String outcomeLine;
        final String footer;
        final String prompt;

        /**
         * For a list round, upperLabels is the same array as the cleaned options, and the
         * per-option arrays that only menu drawing reads stay null.
         */
        private CrackerRound(int optionTotal, String[] options) {
            this.isMenu = false;
            this.optionTotal = optionTotal;
            this.stake = -1;
            this.game = -1;
            this.chance = 0;
            this.winChance = 0;
            this.loseChance = 0;
            this.slotCount = 0;
            this.seed = 0L;
            this.options = options;
            this.upperLabels = options;
            this.labels = null;
            this.hints = null;
            this.iconIds = null;
            this.sprites = null;
            this.busyTexts = null;
            this.resultLines = null;
            this.title = "HALLOWEEN CRACKER";
            this.subtitle = "";
            this.outcomeLine = "";
            this.footer = "";
            this.prompt = "Choose one:";
        }

        /**
         * Called only after parseRoundList has checked every field, so game indexes the text
         * tables and options.length matches that game's choices.
         */
        private CrackerRound(int stake, int game, String[] options, int chance, int winChance, int loseChance, int slotCount, long seed) {
            this.isMenu = true;
            this.optionTotal = options.length;
            this.stake = stake;
            this.game = game;
            this.chance = chance;
            this.winChance = winChance;
            this.loseChance = loseChance;
            this.slotCount = slotCount;
            this.seed = seed;
            this.options = options;
            this.upperLabels = new String[this.optionTotal];
            this.labels = new String[this.optionTotal];
            this.hints = new String[this.optionTotal];
            this.iconIds = new int[this.optionTotal];
            this.sprites = new int[this.optionTotal];
            this.busyTexts = new String[this.optionTotal];
            this.resultLines = new String[this.optionTotal];
            boolean pickGame = stake == 0;
            for (int i = 0; i < this.optionTotal; i++) {
                this.upperLabels[i] = options[i].toUpperCase(Locale.ROOT);
                if (pickGame) {
                    this.labels[i] = UPPER_LABELS[game][i];
                    this.hints[i] = CHOICE_HINTS[game][i];
                    // Rock, paper and scissors use sprites 4 to 6, hands share 8, pumpkins share
                    // 12 and the coin uses 16 + i.
                    this.iconIds[i] = game == 0 ? i + 4 : game == 1 ? 8 : game == 2 ? 12 : i + 16;
                    this.sprites[i] = UiTheme.halloweenOrange;
                    this.busyTexts[i] = REVEAL_TEXTS[game];
                    this.resultLines[i] = "YOU PICKED " + this.upperLabels[i];
                } else if (i == 0) {
                    this.labels[i] = "TREAT";
                    this.hints[i] = chance == 100 ? "A rare, guaranteed" : "Open it now";
                    this.iconIds[i] = 21;
                    this.sprites[i] = UiTheme.good;
                    this.busyTexts[i] = "OPENING YOUR CRACKER...";
                    this.resultLines[i] = this.upperLabels[i];
                } else {
                    this.labels[i] = "TRICK";
                    this.hints[i] = "Play Jack's next game";
                    this.iconIds[i] = 0;
                    this.sprites[i] = UiTheme.trickAccent;
                    this.busyTexts[i] = "JACK READIES A NEW TRICK...";
                    this.resultLines[i] = this.upperLabels[i];
                }
            }
            this.title = pickGame ? MENU_TITLES[game] : "TREAT OR TRICK?";
            this.subtitle = "TREAT CHANCE " + chance + "%";
            // At 100% the win and lose lines would say nothing new, so a guaranteed message
            // replaces them.
            if (chance == 100) {
                this.outcomeLine = "RARE GUARANTEED";
                this.footer = "";
                this.prompt = "Three wins! Closing this still opens it at 100%.";
                return;
            }
            this.outcomeLine = "WIN -> " + winChance + "%";
            this.footer = "LOSE -> " + loseChance + "%";
            this.prompt = pickGame ? MENU_PROMPTS[game] : "You beat Jack! Treat now, or trick again?";
        }
    }

    /**
     * Everything needed to draw one pick result for up to two cells, both before and after it is
     * known. The state 2 path in drawReveal reads the revealed fields only after 450 ms.
     */
    static final class RevealView {

        final String[] cellNames = new String[2];
        final String[] cellSubs = new String[2];
        final String[] cellHints = new String[2];
        final String[] cellCaptions = new String[2];
        final String[] cellTags = new String[2];
        final int[] cellSizes = new int[2];
        final int[] cellPositions = new int[2];
        final int[] cellTints = new int[2];
        final int game;
        final int pick;
        final int outcome;
        final int chanceValue;
        final int roll;
        final int cellCount;
        final String title;

        final String kindTitle;

        final String youPicked;

        final String resultTitle;

        final int accent;
        final int iconKind;
        final String status;
        final int playerIndex;

        final String explanation;

        private RevealView(int game, int pick, int jackPick, int outcome, int chance, int chanceValue, int roll) {
            this.game = game;
            this.pick = pick;
            this.outcome = outcome;
            this.chanceValue = chanceValue;
            this.roll = roll;
            // The coin game has a single card and the other games have two.
            this.cellCount = game == 3 ? 1 : 2;
            this.title = MENU_TITLES[game];
            this.kindTitle = REVEAL_TEXTS[game];
            String[][] choiceLabels = CHOICE_LABELS;
            String pickedUpper = choiceLabels[game][pick].toUpperCase(Locale.ROOT);
            this.youPicked = "YOU PICKED " + pickedUpper;
            // A negative jack pick means the result is not known yet
            boolean revealed = jackPick >= 0;
            this.resultTitle = revealed ? RESULT_TEXTS[outcome] : "";
            // An outcome of -1 from forSpin falls through to the tie colour and icon; these show
            // only after a reveal.
            this.accent = outcome == 0 ? UiTheme.good : outcome == 1 ? UiTheme.bad : UiTheme.goldHot;
            this.iconKind = outcome == 0 ? 2 : outcome == 1 ? 1 : 3;
            String statusText;
            if (!revealed) {
                statusText = "";
            } else if (outcome == 0) {
                statusText = "TREAT CHANCE NOW " + chance + "%";
            } else if (outcome == 1) {
                statusText = "YOUR CRACKER OPENS AT " + chance + "%";
            } else {
                statusText = "THROW AGAIN - STILL " + chance + "%";
            }
            this.status = statusText;
            int tint = outcome == 0 ? UiTheme.good : outcome == 1 ? UiTheme.bad : UiTheme.goldHot;
            String jackUpper = revealed ? choiceLabels[game][jackPick].toUpperCase(Locale.ROOT) : "?";
            // Rock-paper-scissors shows the player in cell 0 and Jack in cell 1, both using sprite
            // 7 until the result.
            if (game == 0) {
                this.playerIndex = 0;
                this.explanation = revealed ? "You threw " + choiceLabels[game][pick] + ". Jack threw " + choiceLabels[game][jackPick] + "." : "";
                setCell(0, "YOU", 7, "?", pickedUpper, pick + 4, UPPER_LABELS[game][pick], pickedUpper, tint);
                setCell(1, "JACK", 7, "?", "...", revealed ? jackPick + 4 : 7, revealed ? UPPER_LABELS[game][jackPick] : "?", jackUpper, UiTheme.halloweenOrange);
                return;
            }
            // The coin game uses one cell that shows the call before the result and the landed
            // face after it.
            if (game == 3) {
                this.playerIndex = 0;
                this.explanation = revealed ? "You called " + choiceLabels[game][pick] + ". It landed " + choiceLabels[game][jackPick] + "." : "";
                setCell(0, "YOU CALLED " + pickedUpper, 19, "?", "FLIPPING...", revealed ? jackPick + 16 : 19, revealed ? UPPER_LABELS[game][jackPick] : "?", "IT LANDED " + jackUpper, tint);
                return;
            }
            // Hands and pumpkins keep the cells in left/right order, so the highlighted cell is
            // the pick itself.
            boolean hands = game == 1;
            this.playerIndex = pick;
            this.explanation = !revealed ? ""
                    : hands ? "The sweet was in the " + CHOICE_IDS[game][jackPick] + " hand."
                    : "The treat was in the " + CHOICE_IDS[game][jackPick] + " pumpkin.";
            for (int i = 0; i < 2; i++) {
                String name = CHOICE_LABELS[game][i].toUpperCase(Locale.ROOT);
                String yourPick = i == pick ? "YOUR PICK" : "";
                int position;
                String caption;
                if (!revealed) {
                    position = hands ? 8 : 12;
                    caption = "?";
                } else if (i == jackPick) {
                    position = hands ? 9 : 13;
                    caption = hands ? "SWEET!" : "TREAT!";
                } else if (hands && i != pick) {
                    position = 10;
                    caption = "EMPTY";
                } else {
                    position = hands ? 11 : 14;
                    caption = hands ? "SPIDER!" : "TRICK!";
                }
                setCell(i, name, hands ? 8 : 12, "?", yourPick, position, caption, yourPick, i == pick ? tint : UiTheme.halloweenOrange);
            }
        }

        static RevealView fromReveal(RevealData data) {
            int kind = data.outcome;
            int streak = data.streak;
            // The pips show the streak before this round during the shake and the new streak after
            // the result. For example, a win that reaches streak 2 shows 1 pip, then 2.
            int roll = kind == 0 ? streak - 1 : streak;
            return new RevealView(data.game, data.playerPick, data.jackPick, kind, data.chance, data.streak, roll);
        }

        private void setCell(int i, String name, int size, String subtitle, String tag, int position, String caption, String footer, int tint) {
            this.cellNames[i] = name;
            this.cellSizes[i] = size;
            this.cellSubs[i] = subtitle;
            this.cellHints[i] = tag;
            this.cellPositions[i] = position;
            this.cellCaptions[i] = caption;
            this.cellTags[i] = footer;
            this.cellTints[i] = tint;
        }

        static RevealView forSpin(int game, int pick, int chanceNow, int treatsWon) {
            // Preview with Jack's pick and the outcome unknown, and both pip counts equal to the
            // current win count.
            return new RevealView(game, pick, -1, -1, chanceNow, treatsWon, treatsWon);
        }
    }

    private static boolean isPlainToken(String token) {
        // Accepts 1 to 32 printable ASCII characters, excluding '|' and '~'.
        if (token.length() < 1 || token.length() > 32) {
            return false;
        }
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c < ' ' || c > '~' || c == '|' || c == '~') {
                return false;
            }
        }
        return true;
    }

    static String treatNowText(int chance) {
        return "Treat now at " + chance + "%";
    }

    static String sanitizeOption(String raw, int index) {
        String cleaned;
        String cleaned2 = raw != null ? raw : "";
        // Everything from the protocol marker onward is dropped, so only the label the player
        // should see is kept.
        int sep = cleaned2.indexOf("~vstrick~");
        if (sep >= 0) {
            cleaned2 = cleaned2.substring(0, sep);
        }
        StringBuilder b = new StringBuilder(cleaned2.length());
        for (int i = 0; i < cleaned2.length(); i++) {
            char c = cleaned2.charAt(i);
            // Control characters, non-ASCII characters, '~' and '|' each become a space before
            // trimming.
            b.append((c < ' ' || c > '~' || c == '~' || c == '|') ? ' ' : c);
        }
        String safe = b.toString().trim();
        if (safe.isEmpty()) {
            // Numbered from 1, so an empty first option becomes "Option 1".
            cleaned = "Option " + (index + 1);
        } else {
            cleaned = safe;
        }
        return cleaned;
    }

    /**
     * Exact, case-sensitive match. A null value never matches, and the arrays passed in contain no
     * nulls.
     */
    private static int indexOfString(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static String[][] buildSpritePaths() {
        String[][] paths = new String[SPRITE_NAMES.length][];
        for (int i = 0; i < SPRITE_NAMES.length; i++) {
            paths[i] = new String[SPRITE_SIZES[i].length];
            for (int j = 0; j < SPRITE_SIZES[i].length; j++) {
                // For example, sprite 4 at size 40 becomes "trick-rps-rock-40.png".
                paths[i][j] = "trick-" + SPRITE_NAMES[i] + "-" + SPRITE_SIZES[i][j] + ".png";
            }
        }
        return paths;
    }

    /**
     * All 56 skin file paths, grouped by sprite and ordered by size, with the skin folder prefix
     * added.
     */
    public static String[] spritePaths() {
        int total = 0;
        for (String[] strArr : SPRITE_PATHS) {
            total += strArr.length;
        }
        String[] paths = new String[total];
        int out = 0;
        for (String[] group : SPRITE_PATHS) {
            for (String name : group) {
                paths[out] = "voidscape/ui/skin/" + name;
                out++;
            }
        }
        return paths;
    }

    private boolean skinLoaded() {
        if (this.skinState == 0) {
            GameClient client = this.host;
            // Only the first sprite is probed. If it is absent, every sprite is treated as missing
            // and the drawn fallbacks are used.
            this.skinState = (client != null && SkinSprites.find(client, FIRST_SPRITE) != null) ? 1 : 2;
        }
        return this.skinState == 1;
    }

    private boolean drawIcon(Graphics g, int spriteId, int size, int cx, int cy, int alpha) {
        // Returns false on a bad id, a missing skin or a failed draw, so callers can draw their
        // fallback instead.
        if (spriteId < 0 || spriteId >= SPRITE_PATHS.length || !skinLoaded()) {
            return false;
        }
        String skinKey = SPRITE_PATHS[spriteId][SkinSprites.nearestSize(SPRITE_SIZES[spriteId], size)];
        if (!SkinSprites.draw(this.host, g, skinKey, cx, cy, alpha, false)) {
            return false;
        }
        // Counts only the sprites that were actually drawn this frame.
        this.choiceCount++;
        return true;
    }

    private static long parseLongStrict(String raw) {
        // Long.MIN_VALUE means rejected. Accepts only an optional '-' followed by 1 to 19 digits.
        if (raw == null || raw.isEmpty() || raw.length() > 20) {
            return Long.MIN_VALUE;
        }
        int start = raw.charAt(0) == '-' ? 1 : 0;
        int digits = raw.length() - start;
        if (digits < 1 || digits > 19) {
            return Long.MIN_VALUE;
        }
        // Leading zeros and "-0" are rejected, so each value has only one accepted text form.
        if (raw.charAt(start) == '0' && (start == 1 || digits > 1)) {
            return Long.MIN_VALUE;
        }
        for (int i = start; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c < '0' || c > '9') {
                return Long.MIN_VALUE;
            }
        }
        // Nineteen-digit values above the long range still fail inside Long.parseLong, which is
        // why the exception is caught.
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ignored) {
            return Long.MIN_VALUE;
        }
    }

    private static long parseSeed(String raw) {
        long value = parseLongStrict(raw);
        // Seeds from 1 to 9007199254740991 are accepted; anything else becomes -1.
        return (value != Long.MIN_VALUE && value >= 1 && value <= 9007199254740991L) ? value : -1L;
    }

    private static int parseIntRange(String raw, int lo, int hi) {
        long value = parseLongStrict(raw);
        // -1 signals failure, so this works only for ranges that start at 0 or above, as every
        // caller uses.
        return (value == Long.MIN_VALUE || value < lo || value > hi) ? -1 : (int) value;
    }

    private static String[] splitFields(String body, int start, int expected) {
        String[] fields = new String[expected];
        int count = 0;
        int fieldStart = start;
        // Running one position past the end closes the last field. Empty fields are kept, so
        // "a||b" with 3 expected gives "a", "", "b". Any count other than expected returns null.
        for (int i = start; i <= body.length(); i++) {
            if (i == body.length() || body.charAt(i) == '|') {
                if (count >= expected) {
                    return null;
                }
                fields[count] = body.substring(fieldStart, i);
                count++;
                fieldStart = i + 1;
            }
        }
        return count == expected ? fields : null;
    }

    /**
     * Parses options of the form "label ~vstrick~v1|kind|game|id|chance|win|lose|wins|seed".
     * All options must agree on every field except the id.
     */
    private static CrackerRound parseRoundList(int count, String[] prompts) {
        int i;
        // No game offers more than three options.
        if (count > 3) {
            return null;
        }
        String[] ids = new String[count];
        String[] labels = new String[count];
        String[] f = null;
        int stake = -1;
        int game = -1;
        int chance = -1;
        int winChance = -1;
        int loseChance = -1;
        int slotCount = -1;
        long seed = -1;
        for (i = 0; i < count; i++) {
            String prompt = prompts[i];
            if (prompt == null || prompt.length() > 96) {
                return null;
            }
            // The label must come before the marker and must not be empty. The fields start right
            // after the 13-character marker.
            int marker = prompt.indexOf(" ~vstrick~v1|");
            if (marker <= 0) {
                return null;
            }
            String title = prompt.substring(0, marker);
            if (!isPlainToken(title)) {
                return null;
            }
            String[] promptFields = splitFields(prompt, marker + 13, 8);
            if (promptFields == null) {
                return null;
            }
            // The first option sets and range-checks every shared field. Later options must repeat
            // those fields exactly, except field 2, the option id.
            if (f == null) {
                stake = indexOfString(ACTION_KINDS, promptFields[0]);
                game = indexOfString(GAME_KINDS, promptFields[1]);
                chance = parseIntRange(promptFields[3], 0, 100);
                winChance = parseIntRange(promptFields[4], 0, 100);
                loseChance = parseIntRange(promptFields[5], 0, 100);
                slotCount = parseIntRange(promptFields[6], 0, 3);
                seed = parseSeed(promptFields[7]);
                if (stake < 0 || game < 0 || chance < 0 || winChance < 0 || loseChance < 0 || slotCount < 0 || seed < 0) {
                    return null;
                }
                f = promptFields;
            } else {
                for (int j = 0; j < 8; j++) {
                    if (j != 2 && !f[j].equals(promptFields[j])) {
                        return null;
                    }
                }
            }
            // Duplicate ids are rejected.
            for (int j2 = 0; j2 < i; j2++) {
                if (ids[j2].equals(promptFields[2])) {
                    return null;
                }
            }
            ids[i] = promptFields[2];
            labels[i] = title;
        }
        // Losing always drops the chance to 25%.
        if (loseChance != 25) {
            return null;
        }
        // Pick games happen with 0 to 2 wins, and offers with 1 to 3 wins.
        if (stake == 0 ? slotCount > 2 : slotCount < 1) {
            return null;
        }
        // The chance must be 25 plus 25 per win, and a win must raise it by 25 up to 100. For
        // example, 2 wins give 75 and then 100.
        if (chance != (slotCount * 25) + 25 || winChance != Math.min(chance + 25, 100)) {
            return null;
        }
        // The ids must be exactly the expected list in order. Pick rounds use the game's choices,
        // and offers use treat and trick, or treat alone at 100%.
        String[] expected = stake == 0 ? CHOICE_IDS[game] : (chance == 100 ? TREAT_ONLY : STAKE_NAMES);
        if (expected.length != count) {
            return null;
        }
        for (int i2 = 0; i2 < count; i2++) {
            if (!expected[i2].equals(ids[i2])) {
                return null;
            }
            // The visible label must match the expected text exactly, for example "Treat now at
            // 75%" or "Trick again".
            String title2 = stake == 0 ? CHOICE_LABELS[game][i2] : i2 == 0 ? treatNowText(chance) : "Trick again";
            if (!title2.equals(labels[i2])) {
                return null;
            }
        }
        return new CrackerRound(stake, game, labels, chance, winChance, loseChance, slotCount, seed);
    }

    public static CrackerRound parseRound(int count, String[] prompts) {
        if (prompts == null || count <= 0 || count > prompts.length) {
            return null;
        }
        // Prompts without the marker anywhere are not cracker rounds at all.
        boolean hasProtocol = false;
        for (int i = 0; i < count; i++) {
            String prompt = prompts[i];
            if (prompt != null && prompt.indexOf("~vstrick~") >= 0) {
                hasProtocol = true;
            }
        }
        if (!hasProtocol) {
            return null;
        }
        CrackerRound exact = parseRoundList(count, prompts);
        if (exact != null) {
            return exact;
        }
        // Marker-bearing prompts that fail strict parsing still produce a plain list, using the
        // cleaned labels.
        String[] visible = new String[count];
        for (int j = 0; j < count; j++) {
            visible[j] = sanitizeOption(prompts[j], j);
        }
        return new CrackerRound(count, visible);
    }

    /** Parses "@vstrick@v1|reveal|seed|game|pick|jack|outcome|chance|wins". */
    public static RevealData parseReveal(String message) {
        if (message == null || message.length() > 96 || !message.startsWith("@vstrick@v1|reveal|")) {
            return null;
        }
        // Seven fields follow the 19-character "@vstrick@v1|reveal|" prefix; the message length is
        // capped at 96.
        String[] f = splitFields(message, 19, 7);
        if (f == null) {
            return null;
        }
        long seed = parseSeed(f[0]);
        int game = indexOfString(GAME_KINDS, f[1]);
        if (seed < 0 || game < 0) {
            return null;
        }
        // The picks are looked up in this game's own choice ids, so for example "rock" is rejected
        // in the coin game.
        int playerPick = indexOfString(CHOICE_IDS[game], f[2]);
        int jackPick = indexOfString(CHOICE_IDS[game], f[3]);
        int kind = indexOfString(OUTCOME_NAMES, f[4]);
        int chance = parseIntRange(f[5], 0, 100);
        int roll = parseIntRange(f[6], 0, 3);
        if (playerPick < 0 || jackPick < 0 || kind < 0 || chance < 0 || roll < 0) {
            return null;
        }
        // The reported outcome must agree with the picks under the game's rules.
        int expect = rpsOutcome(game, playerPick, jackPick);
        if (expect != kind) {
            return null;
        }
        // A win needs 1 to 3 wins with the chance at 25 plus 25 per win. For example, 3 wins gives
        // 100.
        if (kind == 0) {
            if (roll < 1 || chance != (roll * 25) + 25) {
                return null;
            }
        } else if (kind == 1) {
            if (roll > 2 || chance != 25) {
                return null;
            }
        } else if (roll > 2 || chance != (roll * 25) + 25) {
            return null;
        }
        return new RevealData(seed, game, playerPick, jackPick, kind, chance, roll);
    }

    /**
     * A reveal message after parsing and checking for consistency. streak comes from the message's
     * last field.
     */
    public static final class RevealData {

        public final long seed;
        public final int game;
        public final int playerPick;
        public final int jackPick;
        public final int outcome;
        public final int chance;
        public final int streak;

        RevealData(long seed, int game, int playerPick, int jackPick, int outcome, int chance, int streak) {
            this.seed = seed;
            this.game = game;
            this.playerPick = playerPick;
            this.jackPick = jackPick;
            this.outcome = outcome;
            this.chance = chance;
            this.streak = streak;
        }
    }
}
