/*
 * Shows wrapped, scrollable text inside a caller-supplied panel, using a single ListMenu list.
 * draw rebuilds the wrapped rows only when the text, content width or compact mode changes. On
 * every call it repositions the list, clamps its scroll, passes input to it, and draws a title
 * plus the clipped list. maxScroll and scrollTo rely on bounds and linesVisible from the latest
 * draw.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.List;

import app.history.ListMenu;
import app.history.UiTheme;
import graphics.Graphics;

public final class ReferralPanel {
	private final int[] bounds = new int[4];
	private ListMenu textList;
	private int listId;
	private String sourceText;
	private int linesVisible;
	private boolean scrollable;
	/**
	 * Wrapped rows, each prefixed with the colour tag in effect where that row starts.
	 */
	private List lines = new ArrayList();

	public void draw(Graphics gfx, String text, int[] panelBounds, int[] closeBounds, boolean compact, int mouseX, int mouseY, int clickState,
			int wheelDelta) {
		int panelX = panelBounds[0];
		int panelY = panelBounds[1];
		int panelW = panelBounds[2];
		// Content runs from 38 px below the panel top to 8 px above the close box, with a minimum
		// height of 28 px.
		int contentH = Math.max(28, closeBounds[1] - (panelY + 38) - 8);
		int contentW = Math.max(40, panelW - 32);
		// Read before any rebuild, so the scroll position can be carried over.
		int compactScroll = textList == null ? 0 : textList.getScroll(listId);
		if (!text.equals(sourceText) || contentW != bounds[2] || compact != scrollable) {
			// True when only the width or compact mode changed, which keeps the scroll position.
			// New text scrolls back to the top.
			boolean reset = text.equals(sourceText);
			sourceText = text;
			scrollable = compact;
			// Row height is the larger of 28 px and the font height in compact mode, and the font
			// height otherwise.
			linesVisible = Math.max(compact ? 28 : gfx.fontHeight(1), gfx.fontHeight(1));
			lines = new ArrayList();
			// The first 27 characters are skipped and '%' separates lines. The -1 limit keeps
			// empty fields, which become blank rows.
			String[] split = text.substring(27).split("%", -1);
			for (String line : split) {
				// Wrapping leaves 34 px spare in compact mode and 16 px otherwise, with a wrap
				// width of at least 20 px.
				wrapLine(gfx, line, Math.max(20, contentW - (compact ? 34 : 16)));
			}
			textList = new ListMenu(gfx, 1);
			listId = textList.addList(0, 0, contentW, contentH, lines.size(), 1, true);
			if (scrollable) {
				textList.setItemHeight(listId, linesVisible);
				textList.setMode(listId, 1);
			}
			for (int i = 0; i < lines.size(); i++) {
				textList.setItem(listId, i, (String) lines.get(i), 0, null, null);
			}
			textList.scrollOffsets[listId] = reset ? compactScroll : 0;
		}
		bounds[0] = panelX + 16;
		bounds[1] = panelY + 38;
		bounds[2] = contentW;
		bounds[3] = contentH;
		textList.setBounds(listId, bounds[0], bounds[1], bounds[2], bounds[3]);
		// Clamping before input keeps the offset in range after the list shrinks or the panel
		// height changes.
		updateScroll();
		textList.handleInput(mouseX, mouseY, clickState, wheelDelta);
		gfx.drawCenteredString(panelX + panelBounds[2] / 2, "Referral reward codes", UiTheme.goldHot, 0, 1, panelBounds[1] + 22);
		UiTheme.saveClip(gfx, bounds[0], bounds[1], contentW, contentH);
		textList.draw();
		UiTheme.restoreClip(gfx);
	}

	public int visibleLines() {
		// For example, a 120 px area with 14 px rows shows 8 rows. The result is 0 before the
		// first draw.
		return linesVisible == 0 ? 0 : bounds[3] / linesVisible;
	}

	public int maxScroll() {
		// For example, 20 rows with 8 visible allow scrolling to row 12.
		return Math.max(0, lines.size() - visibleLines());
	}

	public void scrollTo(int row) {
		if (textList == null)
			return;
		textList.setScroll(listId, row);
		updateScroll();
	}

	public void reset() {
		// Forces the next draw to rebuild. Because the text cannot equal null, that rebuild also
		// scrolls to the top.
		sourceText = null;
	}

	private void updateScroll() {
		textList.scrollOffsets[listId] = Math.max(0, Math.min(textList.getScroll(listId), maxScroll()));
	}

	// wraps one line to maxWidth, carrying the last @xxx@ colour tag over to the next row
	private void wrapLine(Graphics gfx, String line, int maxWidth) {
		// Blank or whitespace-only lines become one empty row.
		if (line.trim().isEmpty()) {
			lines.add("");
			return;
		}
		String tag = "@whi@";
		while (!line.isEmpty()) {
			int end = 0;
			while (end < line.length()) {
				// A five-character tag such as "@whi@" is advanced over as one unit, so a row
				// never splits a tag. The first step is always taken, even if it is too wide.
				int next = end + (scan(line, end, 4) ? 5 : 1);
				if (gfx.stringWidth(1, line.substring(0, next)) > maxWidth && end > 0) {
					break;
				}
				end = next;
			}
			if (end < line.length()) {
				// Breaks at the last space at or before the cut, but not at index 0. The space
				// then starts the remainder and is trimmed off.
				int space = line.lastIndexOf(' ', end);
				if (space > 0) {
					end = space;
				}
			}
			String part = line.substring(0, end);
			lines.add(tag + part);
			int scan = 0;
			// Finds the last complete tag in this row; after a match, scan advances 5 characters
			// past its start.
			while (scan + 4 < part.length()) {
				if (scan(part, scan, 4)) {
					tag = part.substring(scan, scan + 5);
					scan += 4;
				}
				scan++;
			}
			// Trimming drops the break space and any surrounding blanks. The loop ends once
			// nothing is left.
			line = line.substring(end).trim();
		}
	}

	private static boolean scan(String value, int index, int distance) {
		// True when the characters at index and index + distance are both '@' and both lie inside
		// the string.
		return index + distance < value.length() && value.charAt(index) == '@' && value.charAt(index + distance) == '@';
	}
}
