/*
 * Shows a small kill leaderboard for a castle free-for-all, driven by server status strings.
 * parseUpdate checks a whole message before it changes any field, so a bad message leaves the last
 * good board in place, and an end message clears the board. draw recomputes the panel size from
 * the entry count each frame. It lists up to three rows with kill counts, a countdown while live
 * and a final label once the result is in.
 */
package app.overlay;

import app.history.Layout;
import app.history.UiTheme;
import graphics.Graphics;
import orsc.ClientConfig;

public final class KillScoreboard {
	private final orsc.GameClient client;
	private boolean active;
	private int entryCount;
	private int remainingSeconds;
	private final int[] layout = new int[4];
	/**
	 * Holds up to three parsed rows; only the first entryCount are drawn.
	 */
	private final Entry[] entries = new Entry[3];
	private Phase phase = Phase.LIVE;

	public KillScoreboard(final orsc.GameClient client) { this.client = client; }

	public boolean isActive() { return this.active; }

	// Format: @vsking@v2|PHASE|seconds|name:kills:flag (up to three rows), or @vsking@v2|end
	public boolean parseUpdate(final String action) {
		if (action == null || !action.startsWith("@vsking@")) return false;
		// Overlong messages are consumed but ignored.
		if (action.length() > 220) return true;
		final String[] fields = action.substring("@vsking@".length()).split("\\|", -1);
		if (fields.length < 1 || !"v2".equals(fields[0])) return true;
		if (fields.length == 2 && "end".equals(fields[1])) { this.reset(); return true; }
		if (fields.length < 3) return true;
		try {
			// An unknown phase name or a non-numeric seconds field throws IllegalArgumentException
			// (NumberFormatException is one), and the update is dropped.
			final Phase parsedPhase = Phase.valueOf(fields[1]);
			final int seconds = Integer.parseInt(fields[2]);
			if (seconds < 0 || seconds > 300) return true;
			final Entry[] parsed = new Entry[3];
			int count = 0;
			for (int i = 3; i < fields.length && count < 3; i++, count++) {
				final Entry row = parseEntry(fields[i], parsedPhase);
				if (row == null) return true;
				parsed[count] = row;
			}
			// The loop reads at most three rows; this check rejects a message that carried more
			// instead of dropping the extras.
			if (fields.length - 3 > 3) return true;
			int winners = 0;
			for (int i = 0; i < count; i++) if (parsed[i].winner) winners++;
			// A result with rows needs exactly one winner, listed first; a result with no rows is
			// allowed.
			if (parsedPhase == Phase.RESULT && count > 0 && (winners != 1 || !parsed[0].winner)) return true;
			if (parsedPhase == Phase.LIVE && winners != 0) return true;
			this.phase = parsedPhase;
			this.remainingSeconds = seconds;
			System.arraycopy(parsed, 0, this.entries, 0, 3);
			this.entryCount = count;
			this.active = true;
			return true;
		} catch (IllegalArgumentException ex) { return true; }
	}

	/**
	 * A row is name:kills:flag, where flag '-' is a normal player, 'X' is eliminated and 'W' is
	 * the winner, which only a RESULT may carry; e.g. "Knight_1:3:X".
	 */
	private static Entry parseEntry(final String raw, final Phase phase) {
		if (raw == null || raw.isEmpty()) return null;
		final String[] fields = raw.split(":", -1);
		if (fields.length != 3 || !isValidName(fields[0])) return null;
		int kills;
		try { kills = Integer.parseInt(fields[1]); } catch (NumberFormatException ex) { return null; }
		if (kills < 0) return null;
		final String flag = fields[2];
		if (!"-".equals(flag) && !"X".equals(flag) && !"W".equals(flag)) return null;
		if ("W".equals(flag) && phase != Phase.RESULT) return null;
		return new Entry(fields[0], kills, "W".equals(flag), "X".equals(flag));
	}

	private static boolean isValidName(final String name) {
		// Names are 1 to 12 letters, digits, underscores or spaces; anything else rejects the
		// whole message.
		if (name == null || name.isEmpty() || name.length() > 12) return false;
		for (int i = 0; i < name.length(); i++) {
			final char current = name.charAt(i);
			if (!((current >= 'a' && current <= 'z') || (current >= 'A' && current <= 'Z') || (current >= '0' && current <= '9')
					|| current == '_' || current == ' ')) return false;
		}
		return true;
	}

	private void computeLayout() {
		// The wider panel is used only with the custom UI and a game at least 360 pixels tall.
		final boolean modern = ClientConfig.C_CUSTOM_UI && this.client.getGameHeight() >= 360;
		final int desiredWidth = modern ? 204 : 176;
		final int width = Math.min(desiredWidth, Math.max(1, this.client.getGameWidth() - 16));
		final int rows = Math.max(1, this.entryCount);
		this.layout[0] = 8;
		this.layout[1] = Layout.resolveTop(8, this.client.getOverlayTop());
		this.layout[2] = width;
		// Height is 46 pixels of header and footer plus 13 per row, with one row kept for the
		// empty message; three entries give 85.
		this.layout[3] = 46 + rows * 13;
	}

	public void draw() {
		if (!this.active || this.client == null || this.client.getGraphics() == null) return;
		this.computeLayout();
		final Graphics g = this.client.getGraphics();
		final int x = this.layout[0], y = this.layout[1], width = this.layout[2], height = this.layout[3];
		if (ClientConfig.C_CUSTOM_UI) UiTheme.drawGlassPanel(g, x, y, width, height, 168);
		else { g.drawBoxAlpha(x, y, width, height, UiTheme.voidBox, 168); g.drawBoxEdge(x, y, width, height, UiTheme.voidLine); }
		final int accent = this.phase == Phase.RESULT ? UiTheme.good : UiTheme.goldHot;
		g.drawBoxAlpha(x + 2, y + 2, 3, height - 4, accent, 200);
		g.drawString("CASTLE FFA", x + 11, y + 15, accent, 1);
		final String timer = this.phase == Phase.RESULT ? "FINAL" : formatTime(this.remainingSeconds);
		// The timer turns to the warning colour in the last 30 seconds of a live round.
		g.drawString(timer, x + width - g.textWidth(1, timer) - 10, y + 15, this.phase == Phase.LIVE && this.remainingSeconds <= 30 ? UiTheme.bad : UiTheme.textBody, 1);
		g.drawLineHoriz(x + 9, y + 21, width - 18, UiTheme.voidLine);
		int row = y + 35;
		for (int i = 0; i < this.entryCount; i++) {
			final Entry entry = this.entries[i];
			if (entry == null) continue;
			final int color = entry.eliminated ? UiTheme.textDim : entry.winner ? UiTheme.good : UiTheme.textBody;
			g.drawString(String.valueOf(i + 1), x + 11, row, color, 0);
			// Names get the panel width minus 91 pixels, leaving room for the rank and the kill
			// count.
			g.drawString(truncateText(g, entry.name, width - 91, 0), x + 25, row, color, 0);
			final String kills = entry.kills + (entry.kills == 1 ? " kill" : " kills");
			g.drawString(kills, x + width - g.textWidth(0, kills) - 11, row, color, 0);
			row += 13;
		}
		if (this.entryCount == 0) { g.drawString(this.phase == Phase.RESULT ? "No valid kills" : "No valid kills yet", x + 11, row, UiTheme.textDim, 0); row += 13; }
		// The divider is drawn 9 pixels above the next baseline, just under the last row, with the
		// footer text below it.
		g.drawLineHoriz(x + 9, row - 9, width - 18, UiTheme.voidLine);
		g.drawString(this.phase == Phase.RESULT ? "FINAL RESULT" : "MOST KILLS WINS", x + 11, row + 4, accent, 0);
	}

	public void tick() {}
	public void reset() { this.active = false; this.entryCount = 0; this.remainingSeconds = 0; this.phase = Phase.LIVE; for (int i = 0; i < this.entries.length; i++) this.entries[i] = null; }

	private static String formatTime(final int seconds) {
		final int safe = Math.max(0, seconds);
		// 75 seconds gives 1:15 and 5 seconds gives 0:05; negative input shows 0:00.
		return safe / 60 + ":" + (safe % 60 < 10 ? "0" : "") + (safe % 60);
	}

	// Shortens the text with "..." until it fits the given width
	private static String truncateText(final Graphics g, final String text, final int maxWidth, final int fontId) {
		// If not even one character fits beside the dots, only "..." is returned.
		if (g.textWidth(fontId, text) <= maxWidth) return text;
		int end = text.length();
		while (end > 0 && g.textWidth(fontId, text.substring(0, end) + "...") > maxWidth) end--;
		return end == 0 ? "..." : text.substring(0, end) + "...";
	}

	public enum Phase { LIVE, RESULT }
	private static final class Entry { private final String name; private final int kills; private final boolean winner; private final boolean eliminated; private Entry(final String name, final int kills, final boolean winner, final boolean eliminated) { this.name = name; this.kills = kills; this.winner = winner; this.eliminated = eliminated; } }
}
