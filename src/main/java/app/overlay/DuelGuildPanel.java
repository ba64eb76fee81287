/*
 * Shows a modal menu when a prompt's last option string carries an "@vsguild@v1|" header. drawMenu
 * decodes that header into a title, subtitle and up to six body lines, sizes the panel, close box
 * and option rows to fit the screen, then draws them. On a click it returns the chosen row index,
 * the header slot index for the close box, or Integer.MIN_VALUE for no choice. The armed flag
 * persists between frames, so a click only counts after a fully released mouse has been seen.
 * toJson reports the latest parsed text and layout rectangles.
 */
package app.overlay;

import java.util.Arrays;

import app.history.Layout;
import app.history.UiTheme;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;

public final class DuelGuildPanel {
	/**
	 * Upper limit on option rows; rowBounds has exactly this many rectangles, so the two must stay
	 * equal.
	 */
	private static final int CONTEXT_MAX_OPTIONS = 8;
	private static final int CONTEXT_MAX_LINES = 6;
	private static final int MENU_GAP = 6;

	private final GameClient client;
	private final int[] panelBounds = new int[4];
	private final int[] closeBounds = new int[4];
	/**
	 * One {x, y, width, height} rectangle per option row, filled by layout() before each draw.
	 */
	private final int[][] rowBounds = new int[8][4];

	private String context = "";
	private String title = "THE DUELING GUILD";
	private String subtitle = "";
	private String[] bodyLines = new String[0];
	private int optionCount;
	private boolean armed;

	public DuelGuildPanel(GameClient client) {
		this.client = client;
	}

	/**
	 * The last slot, options - 1, holds the header and is not a row, so 2..9 slots give 1..8 real
	 * options. For example, with options = 3, texts[2] must start with the prefix and texts[0] and
	 * texts[1] become rows.
	 */
	public boolean isGuildPrompt(int options, String[] texts) {
		return ClientConfig.C_CUSTOM_UI && texts != null && options >= 2 && options <= 9
				&& options - 1 < texts.length && texts[options - 1] != null
				&& texts[options - 1].startsWith("@vsguild@v1|");
	}

	public int drawMenu(int options, String[] texts) {
		parseContext(texts[options - 1]);
		// Excludes the header slot and caps the result at the row array size, so row indexing
		// stays in range.
		optionCount = Math.min(options - 1, CONTEXT_MAX_OPTIONS);
		layout();

		Graphics gfx = client.getGraphics();
		int mouseX = client.getMouseX();
		int mouseY = client.getMouseY();
		gfx.fillRectAlpha(0, 0, client.getWidth(), client.getHeight(), UiTheme.voidScrim, 50);
		boolean closeHovered = contains(closeBounds, mouseX, mouseY);
		PanelRenderer.drawTitledPanel(gfx, panelBounds[0], panelBounds[1], panelBounds[2],
			panelBounds[3], title, closeHovered, getTextHeight());

		// The 40 px offset matches the base of bodyHeight in layout(), so the text lines up above
		// the first row.
		int y = panelBounds[1] + 40;
		if (subtitle.length() > 0) {
			gfx.drawCenteredString(panelBounds[0] + panelBounds[2] / 2, subtitle, UiTheme.goldHeader,
				0, 0, y);
			y += 14;
		}
		for (int i = 0; i < bodyLines.length; i++) {
			// Each line is cut to the panel width minus 16 px padding on each side, and its
			// baseline sits 12 px below the running y.
			gfx.drawString(fitText(gfx, bodyLines[i], panelBounds[2] - 32), panelBounds[0] + 16, y + 12, UiTheme.textBody, 0);
			y += 14;
		}

		for (int i = 0; i < optionCount; i++) {
			int[] row = rowBounds[i];
			PanelRenderer.drawToggle(gfx, row[0], row[1], row[2], row[3],
				fitText(gfx, texts[i], row[2] - 12), 1, false, false, mouseX, mouseY);
		}

		// Returns no choice while disarmed, on the frame that arms, or when no click is reported.
		if (!checkArmed(client.getClickState(), client.getClickDx(), client.getClickDy())) 
			return Integer.MIN_VALUE;

		// Rows are tested before the close box, and the first row that contains the point wins.
		for (int i = 0; i < optionCount; i++) {
			if (contains(rowBounds[i], mouseX, mouseY)) {
				armed = false;
				return i;
			}
		}
		if (contains(closeBounds, mouseX, mouseY)) {
			armed = false;
			// The close box reports the header slot index, which no row can return.
			return options - 1;
		}
		// A click inside the panel but on no control disarms, so the next click needs a fresh
		// release. A click outside the panel leaves the panel armed.
		if (contains(panelBounds, mouseX, mouseY)) {
			armed = false;
		}
		return Integer.MIN_VALUE;
	}

	public void reset() {
		armed = false;
	}

	/**
	 * Body lines are reported only as a count. Each rectangle is written by Arrays.toString, for
	 * example "[12, 40, 400, 196]".
	 */
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"context\":\"").append(escapeJson(context)).append("\",\"title\":\"").append(escapeJson(title))
		.append("\",\"subtitle\":\"").append(escapeJson(subtitle)).append("\",\"body\":")
		.append(bodyLines.length).append(",\"options\":").append(optionCount)
		.append(",\"panel\":").append(Arrays.toString(panelBounds)).append(",\"close\":")
		.append(Arrays.toString(closeBounds)).append(",\"rows\":[");
		for (int i = 0; i < optionCount; i++) {
			if (i > 0) json.append(',');
			json.append(Arrays.toString(rowBounds[i]));
		}
		return json.append("]}").toString();
	}

	/**
	 * Defaults are restored first, so a field missing from this header cannot keep the previous
	 * prompt's value. The payload after the prefix has the form context|title|subtitle|body, and
	 * body lines are separated by '~'.
	 */
	private void parseContext(String encoded) {
		context = "";
		title = "THE DUELING GUILD";
		subtitle = "";
		bodyLines = new String[0];
		if (encoded == null || !encoded.startsWith("@vsguild@v1|")) return;

		// 12 is the length of the prefix. The -1 limit keeps trailing empty fields, so "ctx||"
		// still gives three parts.
		String[] parts = encoded.substring(12).split("\\|", -1);
		if (parts.length > 0) context = parts[0];
		// An empty title keeps the default. An empty subtitle is stored but is skipped when
		// drawing.
		if (parts.length > 1 && parts[1].length() > 0) title = parts[1];
		if (parts.length > 2) subtitle = parts[2];
		if (parts.length > 3 && parts[3].length() > 0) {
			String[] lines = parts[3].split("~", -1);
			int visible = Math.min(lines.length, CONTEXT_MAX_LINES);
			bodyLines = new String[visible];
			System.arraycopy(lines, 0, bodyLines, 0, visible);
		}
	}

	private void layout() {
		// Worked example: with a subtitle and 2 body lines, the height is 40 + 14 + 28 + 6 = 88.
		// With 3 rows of 26 plus a gap of 6, the content height is 88 + 12 + 96 = 196.
		int bodyHeight = 40 + (subtitle.length() > 0 ? 14 : 0) + bodyLines.length * 14
				+ (bodyLines.length > 0 ? MENU_GAP : 0);
		// The width is at most 400 px and at least 1 px, leaving 8 px on each side of narrower
		// screens.
		int panelWidth = Math.min(400, Math.max(1, client.getWidth() - 16));
		int maxHeight = Math.max(1, client.getHeight() - 16);
		int rowGap = MENU_GAP;
		int rowHeight = getRowHeight();
		// shrink the row gap first, then the row height, until the options fit
		while (optionCount > 0
				&& bodyHeight + 12 + (rowHeight + rowGap) * optionCount > maxHeight) {
			// If the rows still do not fit with a gap of 2 and a row height of 16, the loop stops
			// and panelHeight below is clamped to maxHeight.
			if (rowGap > 2) rowGap--;
			else if (rowHeight > 16) rowHeight--;
			else break;
		}
		int rowStep = rowHeight + rowGap;
		int contentHeight = bodyHeight + 12 + optionCount * rowStep;
		int panelHeight = Math.min(contentHeight, maxHeight);
		int panelX = Layout.centerX(client.getWidth(), panelWidth);
		int panelY = Layout.centerY(client.getHeight(), panelHeight, 8);
		setRect(panelBounds, panelX, panelY, panelWidth, panelHeight);
		setRect(closeBounds, PanelRenderer.computeX(panelX, panelWidth, getTextHeight()),
			PanelRenderer.paddedOffset(panelY), getTextHeight(), getTextHeight());
		for (int i = 0; i < optionCount; i++) {
			// Rows begin bodyHeight below the panel top and are spaced rowStep apart, inset 16 px
			// on both sides.
			setRect(rowBounds[i], panelX + 16, panelY + bodyHeight + i * rowStep,
				panelWidth - 32, rowHeight);
		}
	}

	private int getRowHeight() {
		// Rows are at least 26 px tall, and taller only for fonts above 22 px.
		return Math.max(26, getTextHeight() + 4);
	}

	private int getTextHeight() {
		return client.getFontHeight();
	}

	private static void setRect(int[] rect, int x, int y, int width, int height) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = width;
		rect[3] = height;
	}

	/**
	 * Drops characters from the end, with no ellipsis, until the text fits font 0 at the given
	 * width. A null string becomes "".
	 */
	private static String fitText(Graphics gfx, String text, int width) {
		if (text == null) text = "";
		while (text.length() > 0 && gfx.stringWidth(0, text) > width) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}

	private static String escapeJson(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') out.append('\\').append(c);
			else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
			else out.append(c);
		}
		return out.toString();
	}

	private static boolean contains(int[] rect, int x, int y) {
		return UiTheme.containsPoint(rect[0], rect[1], rect[2], rect[3], x, y);
	}

	// a click only counts after the mouse has been seen fully released once
	private boolean checkArmed(int clickState, int dx, int dy) {
		// Arming requires a zero click state and zero drag deltas. The frame on which the panel
		// arms never counts as a click.
		if (!armed) {
			if (clickState == 0 && dx == 0 && dy == 0) armed = true;
			return false;
		}
		// Once armed, a nonzero click state counts. When the click state is 0, the result depends
		// on dx instead.
		return (clickState == 0 ? dx : clickState) != 0;
	}
}
