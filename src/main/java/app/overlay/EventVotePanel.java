/*
 * Shows a four-way event vote overlay driven by server status strings, draws it each frame and
 * turns clicks into vote or hide commands. parseUpdate checks each status string and then copies
 * it into the shared round, tally and deadline fields. Both draw and handleClick call layoutBoxes
 * first, so the boxes always match the current window size and whether the small voted bar is
 * showing. After a click, pendingVote waits until a server update reports that same option, and
 * then the panel shrinks to a voted bar that reopens the full choice when clicked. isActive keeps
 * the panel up only while updates keep arriving and time remains.
 */
package app.overlay;

import app.history.UiTheme;
import graphics.Graphics;

public final class EventVotePanel {
	private static final int OPTION_COUNT = 4;
	/**
	 * Indexed by option: position 0 is option A through 3 for D, matching the letter in vote
	 * commands and in the server's own-vote field.
	 */
	private static final String[] MODE_NAMES = {"FLATS", "STAKING", "ROYALE", "SURVIVAL"};
	private static final String[] MODE_DESCRIPTIONS = {"99s / 38s / both 2v2", "Stake King 61 / 82", "Last player standing", "Survivor / Void Rush"};
	private final orsc.GameClient client;
	/**
	 * Each box is {x, y, width, height}, filled by layoutBoxes and read by isInside and
	 * isClickInBox in that order.
	 */
	private final int[][] optionBoxes = new int[OPTION_COUNT][4];
	private final int[] mainBox = new int[4];
	private final int[] closeBox = new int[4];
	private final int[] optionVotes = new int[OPTION_COUNT];
	private final boolean[] optionAvailable = new boolean[OPTION_COUNT];
	private final int[] votedBox = new int[4];
	/**
	 * Round and sequence of the last accepted update. A newer round is always taken, but within a
	 * round the sequence may not go backwards.
	 */
	private long voteRound, voteSequence;
	/**
	 * selectedIndex is the server's record of this player's vote and pendingVote is the option
	 * clicked here but not yet confirmed; -1 means none for both.
	 */
	private int voterCount, selectedIndex = -1, pendingVote = -1;
	/**
	 * lastRound is the highest round closed by an off message. Updates for that round or earlier
	 * are dropped, so a finished vote cannot reappear.
	 */
	private long deadlineNanos, lastUpdateNanos, lastRound;
	/**
	 * hiddenByUser is a local close that lasts only until a new round arrives; showingVoted
	 * switches to the small voted bar.
	 */
	private boolean visible, enabled, helloSent, hiddenByUser, compactMode, showingVoted;
	private String lastVoteCommand = "";

	public EventVotePanel(final orsc.GameClient client) { this.client = client; }

	// Format: @vsvote@v1|state|round|seq|millis|enabled|voters|ownVote|avail:votes x4, or @vsvote@v1|off
	public boolean parseUpdate(final String message) {
		// Returns false only for messages with another prefix. Any vsvote message, valid or not,
		// is reported as consumed.
		if (message == null || !message.startsWith("@vsvote@")) return false;
		if ("@vsvote@v1|off".equals(message)) { this.visible = false; this.lastRound = Math.max(this.lastRound, this.voteRound); return true; }
		// The -1 limit keeps trailing empty fields, so an extra trailing separator changes the
		// count and is rejected, and an empty value fails parsing instead of vanishing.
		final String[] fields = message.split("\\|", -1);
		if (fields.length != 12 || !"@vsvote@v1".equals(fields[0]) || !"state".equals(fields[1])) return true;
		try {
			final long round = parseBoundedLong(fields[2], 1, Long.MAX_VALUE);
			final long seq = parseBoundedLong(fields[3], 1, Long.MAX_VALUE);
			// Time is capped at one minute and the voter total at 10,000. Any malformed or
			// out-of-range number throws, and the whole update is ignored.
			final int millis = (int) parseBoundedLong(fields[4], 0, 60_000);
			final boolean en = parseBoundedLong(fields[5], 0, 1) == 1;
			final int total = (int) parseBoundedLong(fields[6], 0, 10_000);
			// '-' maps to -1 and 'A'-'D' map to 0-3. Any other single character gets -1 from
			// indexOf and longer text gets -2, and the next line rejects both, so only '-' can
			// yield -1.
			final int sel = "-".equals(fields[7]) ? -1 : fields[7].length() == 1 ? "ABCD".indexOf(fields[7]) : -2;
			if (!("-".equals(fields[7]) || sel >= 0) || sel < -1) return true;
			// Example: with voteRound 5 and voteSequence 9, round 5 seq 8 is dropped and seq 9 is
			// accepted again. Round 6 is accepted at any sequence unless round 6 was already
			// closed.
			if (round <= lastRound || round < voteRound || (round == voteRound && seq < voteSequence)) return true;
			final int[] votes = new int[OPTION_COUNT]; final boolean[] available = new boolean[OPTION_COUNT]; int voteSum = 0;
				for (int i = 0; i < OPTION_COUNT; i++) {
					final String[] item = fields[8 + i].split(":", -1);
					if (item.length != 2) return true;
					available[i] = parseBoundedLong(item[0], 0, 1) == 1;
					// Each count is bounded by the reported total, and the counts must add up to
					// it exactly: total 7 with 3, 2, 2, 0 passes, while 3, 2, 2, 1 is rejected.
					votes[i] = (int) parseBoundedLong(item[1], 0, total);
					voteSum += votes[i];
				}
			if (voteSum != total) return true;
			final boolean sameRound = round == this.voteRound;
			// A new round clears the local close, the voted bar and any unconfirmed click from the
			// previous round.
			if (!sameRound) { this.hiddenByUser = false; this.showingVoted = false; this.pendingVote = -1; }
			// The voted bar appears only once the server echoes the option clicked here; a
			// different echo leaves the click pending.
			if (this.pendingVote >= 0 && sel == this.pendingVote) { this.showingVoted = true; this.pendingVote = -1; }
			this.voteRound = round; this.voteSequence = seq; this.voterCount = total; this.selectedIndex = sel;
			System.arraycopy(votes, 0, optionVotes, 0, OPTION_COUNT); System.arraycopy(available, 0, optionAvailable, 0, OPTION_COUNT);
			// Within one round the deadline can only move earlier: with 30 s left, an update
			// saying 40 s keeps 30 s. millis * 1000000L is computed in long, so 60,000 ms cannot
			// overflow.
			lastUpdateNanos = System.nanoTime(); final long newDeadline = lastUpdateNanos + millis * 1000000L; deadlineNanos = sameRound ? Math.min(deadlineNanos, newDeadline) : newDeadline; visible = true; enabled = en;
			return true;
		} catch (IllegalArgumentException ex) { return true; }
	}

	public void draw(final boolean modalOpen) {
		// The hello is sent before the visibility checks, so it goes out once per login even when
		// no vote is running; compact mode never sends it.
		if (!helloSent && !compactMode && this.client.isLoggedIn()) { this.client.sendCommand("event votehello 1"); helloSent = true; }
		if (modalOpen || !isActive() || this.client.getGraphics() == null) return;
		layoutBoxes(); final Graphics g = this.client.getGraphics();
		if (showingVoted) { drawVotedPanel(g); return; }
		final int x = mainBox[0], y = mainBox[1], w = mainBox[2]; UiTheme.drawGlassPanel(g, x, y, w, mainBox[3], 168);
		g.drawString("CHOOSE THE NEXT EVENT", x + 12, y + 18, UiTheme.goldTitle, 1);
		g.drawString(secondsLeft() + "s", x + w - client.getCloseButtonSize() - 42, y + 19, secondsLeft() <= 10 ? UiTheme.bad : UiTheme.goldHot, 4);
		UiTheme.drawCloseButton(g, closeBox[0], closeBox[1], closeBox[2], isInside(closeBox));
		for (int i = 0; i < OPTION_COUNT; i++) {
			final int[] box = optionBoxes[i]; UiTheme.drawGlassPanel(g, box[0], box[1], box[2], box[3], 168);
			// Art fills the card above a 52-pixel text area and is never shorter than 24 pixels,
			// so a 146-pixel card gets 94 pixels of art.
			final int artHeight = Math.max(24, box[3] - 52); client.drawEventArt(i, box[0] + 3, box[1] + 3, box[2] - 6, artHeight);
			if (!optionAvailable[i]) g.drawBoxAlpha(box[0] + 2, box[1] + 2, box[2] - 4, box[3] - 4, UiTheme.voidBody, 160);
			final int color = !optionAvailable[i] ? UiTheme.textDim : selectedIndex == i ? UiTheme.goldHot : UiTheme.goldTitle;
			g.drawString((char) ('A' + i) + "  " + MODE_NAMES[i], box[0] + 8, box[1] + artHeight + 16, color, 1);
			g.drawString(trimToWidth(g, optionAvailable[i] ? MODE_DESCRIPTIONS[i] : "Unavailable this hour", box[2] - 16), box[0] + 8, box[1] + artHeight + 29, UiTheme.textLabel, 0);
				final String voteText = !optionAvailable[i] ? "" : selectedIndex == i ? "YOUR VOTE  \u00b7  " + optionVotes[i] : "VOTE  \u00b7  " + optionVotes[i];
			g.drawString(voteText.replace('\u00b7', '-'), box[0] + 8, box[1] + box[3] - 7, color, 0);
			// The selected option always gets the gold ring; any other option gets the hover edge
			// only when it is available and under the mouse.
			if (selectedIndex == i || (optionAvailable[i] && isInside(box))) g.drawBoxEdge(box[0], box[1], box[2], box[3], selectedIndex == i ? UiTheme.goldRing : UiTheme.purpleBright);
		}
		g.drawString(voterCount >= 4 ? voterCount + " voters - quorum reached" : voterCount + " / 4 unique voters needed", x + 12, y + mainBox[3] - 8, voterCount >= 4 ? UiTheme.good : UiTheme.textLabel, 0);
	}

	/**
	 * Returns true when the click hit the panel. The close box is tested first because, in voted
	 * mode, it lies inside the voted bar.
	 */
	public boolean handleClick(final boolean modalOpen) {
		if (modalOpen || !isActive()) return false;
		layoutBoxes();
		// In compact mode, closing hides the panel locally until the next round; otherwise it
		// disables the panel and sends the hide command.
		if (this.client.isClickInBox(this.closeBox[0], this.closeBox[1], this.closeBox[2], this.closeBox[3])) { if (compactMode) hiddenByUser = true; else { enabled = false; this.client.sendCommand("event hide"); } return true; }
		if (showingVoted) {
			// Clicking the voted bar reopens the full panel so the vote can be changed.
			if (this.client.isClickInBox(votedBox[0], votedBox[1], votedBox[2], votedBox[3])) { showingVoted = false; return true; }
			return false;
		}
		for (int i = 0; i < OPTION_COUNT; i++) {
			// A click on an unavailable card is consumed without voting. The command carries the
			// round and the letter, e.g. "event vote 12 C"; compact mode records the choice but
			// sends nothing.
			final int[] box = optionBoxes[i]; if (this.client.isClickInBox(box[0], box[1], box[2], box[3])) { if (optionAvailable[i]) { lastVoteCommand = "event vote " + voteRound + " " + (char) ('A' + i); pendingVote = i; if (!compactMode) this.client.sendCommand(lastVoteCommand); } return true; }
		}
		return this.client.isClickInBox(mainBox[0], mainBox[1], mainBox[2], mainBox[3]);
	}

	private void layoutBoxes() {
		// A game width of 800 gives a panel width of 760 and one row of four cards; a game width
		// of 512 gives 496 and two rows of two.
		final int width = Math.min(760, client.getGameWidth() - 16), cols = width >= 580 ? 4 : 2, rows = OPTION_COUNT / cols;
		final int x = (client.getGameWidth() - width) / 2, top = client.getOverlayTop(), header = Math.max(32, client.getCloseButtonSize() + 8);
		// The space left below the header is split by the row count and clamped to 80..146 pixels
		// per card.
		final int cardHeight = Math.max(80, Math.min(146, (client.getGameHeight() - top - header - 44) / rows));
		setBox(mainBox, x, top, width, header + 20 + rows * cardHeight + (rows - 1) * 6);
		final int votedHeight = Math.max(22, client.getCloseButtonSize() + 6), votedWidth = Math.min(width, Math.max(180, client.getCloseButtonSize() + 200));
		setBox(votedBox, (client.getGameWidth() - votedWidth) / 2, top, votedWidth, votedHeight);
		// The close button sits at the right end of the voted bar, centred vertically, or in the
		// top-right corner of the main panel, depending on showingVoted.
		setBox(closeBox, showingVoted ? votedBox[0] + votedWidth - client.getCloseButtonSize() - 4 : x + width - client.getCloseButtonSize() - 4, showingVoted ? top + (votedHeight - client.getCloseButtonSize()) / 2 : top + 3, client.getCloseButtonSize(), client.getCloseButtonSize());
		// A width of 760 with four columns gives cards (760 - 24 - 18) / 4 = 179 pixels wide; 496
		// with two columns gives 233.
		final int cardWidth = (width - 24 - (cols - 1) * 6) / cols;
		for (int i = 0; i < OPTION_COUNT; i++) setBox(optionBoxes[i], x + 12 + (i % cols) * (cardWidth + 6), top + header + (i / cols) * (cardHeight + 6), cardWidth, cardHeight);
	}

	private static void setBox(final int[] out, final int x, final int y, final int w, final int h) { out[0] = x; out[1] = y; out[2] = w; out[3] = h; }
	// Accepts only plain decimal digits without leading zeros, within [min, max]
	private static long parseBoundedLong(final String raw, final long min, final long max) { if (raw.isEmpty() || raw.length() > 19 || (raw.length() > 1 && raw.charAt(0) == '0')) throw new IllegalArgumentException(); for (int i = 0; i < raw.length(); i++) if (raw.charAt(i) < '0' || raw.charAt(i) > '9') throw new IllegalArgumentException(); final long value = Long.parseLong(raw); if (value < min || value > max) throw new IllegalArgumentException(); return value; }

	private void drawVotedPanel(final Graphics g) {
		UiTheme.drawGlassPanel(g, votedBox[0], votedBox[1], votedBox[2], votedBox[3], 168);
		final String label = trimToWidth(g, votedLabel(), votedBox[2] - client.getCloseButtonSize() - 22);
		g.drawString(label, votedBox[0] + 10, votedBox[1] + votedBox[3] / 2 + 4, UiTheme.goldTitle, 1);
		final String timer = secondsLeft() + "s";
		g.drawString(timer, votedBox[0] + votedBox[2] - client.getCloseButtonSize() - 10 - g.textWidth(0, timer), votedBox[1] + votedBox[3] / 2 + 4, secondsLeft() <= 10 ? UiTheme.bad : UiTheme.goldHot, 0);
		UiTheme.drawCloseButton(g, closeBox[0], closeBox[1], closeBox[2], isInside(closeBox));
		if (isInside(votedBox)) g.drawBoxEdge(votedBox[0], votedBox[1], votedBox[2], votedBox[3], UiTheme.purpleBright);
	}
	/**
	 * Falls back to a generic label when the server has not reported which option this player
	 * chose.
	 */
	private String votedLabel() { return selectedIndex >= 0 && selectedIndex < OPTION_COUNT ? "Voted: " + MODE_NAMES[selectedIndex] + "  -  change" : "Vote cast  -  change"; }
	/**
	 * Drops one trailing character at a time until the text fits in font 0, possibly down to the
	 * empty string.
	 */
	private static String trimToWidth(final Graphics g, String value, final int width) { while (value.length() > 0 && g.textWidth(0, value) > width) value = value.substring(0, value.length() - 1); return value; }
	/**
	 * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
	 */
	private boolean isInside(final int[] box) { return client.getMouseX() >= box[0] && client.getMouseX() < box[0] + box[2] && client.getMouseY() >= box[1] && client.getMouseY() < box[1] + box[3]; }

	public void setCompact(final boolean compact) { this.compactMode = compact; }
	/**
	 * Zeroing the round counters lets any round be accepted again. enabled and the deadline keep
	 * their values.
	 */
	public void reset() { this.visible = false; this.helloSent = false; this.hiddenByUser = false; this.compactMode = false; this.showingVoted = false; this.pendingVote = -1; this.voteRound = 0; this.voteSequence = 0; this.lastRound = 0; }
	/**
	 * Rounds up to whole seconds: 10.2 s remaining shows 11, and any time past the deadline shows
	 * 0.
	 */
	public int secondsLeft() { return (int) Math.max(0, (deadlineNanos - System.nanoTime() + 999_999_999) / 1_000_000_000L); }
	/**
	 * Without an update in the last 5 seconds (65 in compact mode), the panel hides even if time
	 * remains.
	 */
	public boolean isActive() { return visible && enabled && !hiddenByUser && secondsLeft() > 0 && System.nanoTime() - lastUpdateNanos < (compactMode ? 65_000_000_000L : 5_000_000_000L); }
}
