/*
 * Shows the Collection Log as a modal overlay fed by server sync messages. handleSyncMessage
 * splits a prefixed message into fields and hands each to a RuleParser, which calls onFirstParsed
 * for fresh entries. The panel then reads tiers, groups, items and sources from that parser while
 * drawing. draw lays out the frame, tier tabs, progress bar and footer, then either an item grid
 * or the source list of one selected item, and records hover and clicks as it goes. Clicks are
 * acted on only at the end of draw, one action per frame, so layout fields such as rowCount and
 * sourcesPerPage hold the last frame's values when scroll reads them.
 */
package app.overlay;

import app.history.UiTheme;
import app.state.MessageType;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;

public final class CollectionLogPanel implements RuleParser.ParseListener {
	/**
	 * Indexed by tier 1 to 5; index 0 is empty so a tier number indexes the array directly. Tier 5
	 * is the view that lists every entry.
	 */
	private static final String[] TIER_NAMES = { "", "Forager", "Hunter", "Slayer",
		"Voidwalker", "Void Tier" };
	/**
	 * Prize text per tier, indexed like TIER_NAMES, shown in the footer while the tier has no
	 * delivery level and is not complete.
	 */
	private static final String[] TIER_PRIZES = { "", "the Forager title", "the Hunter title",
		"the Dragon Hoarder title", "the Voidwalker title + collector's mark",
		"the Grey Party Hat + the Completionist title" };
	private final GameClient client;
	private final RuleParser data = new RuleParser();
	private boolean visible;
	private boolean newEntry;
	private boolean loading;
	private int selectedTier = 1;
	/**
	 * Item id, not an index, of the item whose sources are shown; -1 means the grid view.
	 */
	private int selectedEntry = -1;
	private int rowScroll;
	private int sourceScroll;
	/**
	 * Time of the last sent request. It starts at 0, so the first request passes the throttle.
	 */
	private long lastRequestMillis;
	/**
	 * Panel x, y, width and height, refreshed by updateBounds at the start of each draw.
	 */
	private final int[] bounds = new int[4];
	/**
	 * Grid and source layout values computed in draw and read by scroll. sourcesPerPage stays 0
	 * until a source list has been drawn.
	 */
	private int columns;
	private int cellSize;
	private int rowCount;
	private int sourcesPerPage;
	/**
	 * Data index, not item id, of the grid cell under the mouse this frame, or -1.
	 */
	private int hoveredItem = -1;
	private int contentX;
	private int contentY;

	public CollectionLogPanel(GameClient client) {
		this.client = client;
	}

	public boolean isFeatureEnabled() {
		return ClientConfig.S_WANT_COLLECTION_LOG;
	}

	/**
	 * Returns true for any message with the sync prefix, even one over 600 characters, which is
	 * consumed without parsing. Other messages return false so other handlers can take them. The
	 * 9-character prefix is cut off and the rest is split on '|' with limit -1, so empty trailing
	 * fields still reach the parser. If the parser raised its off flag, the flag is cleared and
	 * the panel closes.
	 */
	public boolean handleSyncMessage(String message) {
		if (message == null || !message.startsWith("@vscl@v1|")) {
			return false;
		}
		if (message.length() > 600) {
			return true;
		}
		String body = message.substring(9);
		String[] parts = body.split("\\|", -1);
		for (int i = 0; i < parts.length; i++) {
			data.parseLine(parts[i], this);
		}
		if (data.isOffFlag()) {
			data.clearOffFlag();
			visible = false;
		}
		return true;
	}

	@Override
	public void onFirstParsed(int itemId, int startIndex, int tierLevel) {
		// Sets the new-entry mark, which stays until show clears it, and posts a chat line;
		// tierLevel indexes TIER_NAMES.
		newEntry = true;
		String itemName = client.getItemName(itemId);
		client.showMessage(false, null, "@yel@New Collection Log entry: @whi@" + itemName + " @yel@(" + TIER_NAMES[tierLevel] + ")",
			MessageType.QUEST, 0, null);
	}

	public boolean isReady() {
		return isFeatureEnabled() && data.isComplete();
	}

	public boolean getVisible() {
		return visible;
	}

	public boolean getNewEntry() {
		return newEntry;
	}

	/**
	 * Opening clears the new-entry mark and the grid scroll, then asks for the log, subject to the
	 * 2-second throttle.
	 */
	public void show() {
		if (!isFeatureEnabled()) {
			return;
		}
		visible = true;
		newEntry = false;
		rowScroll = 0;
		requestLog(false);
	}

	public void hide() {
		visible = false;
	}

	/**
	 * Returns every field to its starting value and clears the parser. Because lastRequestMillis
	 * is 0 again, the next request goes through at once.
	 */
	public void reset() {
		visible = false;
		newEntry = false;
		loading = false;
		selectedTier = 1;
		selectedEntry = -1;
		rowScroll = 0;
		sourceScroll = 0;
		lastRequestMillis = 0L;
		data.reset();
	}

	/**
	 * Without force, a call less than 2000 ms after the last sent one does nothing: a request at
	 * 10000 ms blocks further calls until 12000 ms. A sent request sets loading. draw uses that
	 * flag to show the loading text and to repeat the request every 2 seconds while the data is
	 * not ready.
	 */
	public void requestLog(boolean force) {
		long now = System.currentTimeMillis();
		if (!force && (now - lastRequestMillis) < 2000L) {
			return;
		}
		lastRequestMillis = now;
		loading = true;
		client.sendCollectionLogAction(0);
	}
	/**
	 * Sends action 1; the Deliver button calls this.
	 */
	public void closeLog() {
		client.sendCollectionLogAction(1);
	}
	/**
	 * In the source view the limit is the source count minus one page. The page size is taken as
	 * at least 1, so the limit works before sourcesPerPage is first set. In the grid the limit is
	 * rowCount - 1, and draw later pulls rowScroll back so the last page stays full.
	 */
	public void scroll(int direction) {
		if (!visible) {
			return;
		}
		if (selectedEntry >= 0) {
			int max = Math.max(0, data.getGroupLength(data.findItemIndex(selectedEntry)) - Math.max(1, sourcesPerPage));
			sourceScroll = RuleParser.clamp(sourceScroll, direction, max);
		} else {
			rowScroll = RuleParser.clamp(rowScroll, direction, rowCount - 1);
		}
	}

	/**
	 * Only tiers 1 to 5 are accepted. Changing tier leaves the source view and returns the grid to
	 * its top row.
	 */
	public void selectTier(int tier) {
		if (tier < 1 || tier > 5) {
			return;
		}
		selectedTier = tier;
		selectedEntry = -1;
		rowScroll = 0;
	}

	/**
	 * Takes an item id; ids the parser cannot find are ignored.
	 */
	public void selectEntry(int itemId) {
		if (data.findItemIndex(itemId) < 0) {
			return;
		}
		selectedEntry = itemId;
		sourceScroll = 0;
	}
	/**
	 * Runs once per frame and handles input while drawing. The panel hides itself if the feature
	 * was turned off while it was open.
	 */
	public void draw(Graphics g) {
		if (!visible) {
			return;
		}
		if (!isFeatureEnabled()) {
			visible = false;
			return;
		}
		updateBounds();
		int dx = bounds[0];
		int dy = bounds[1];
		int dw = bounds[2];
		int dh = bounds[3];
		int mx = client.getMouseX();
		int my = client.getMouseY();
		// Below 380 px wide, tabs use the short labels from tierLabel and centred messages use
		// font 0.
		boolean compact = dw < 380;
		boolean closeHover = UiTheme.containsPoint(DrawUtil.closeButtonX(dx, dw), DrawUtil.closeButtonY(dy), 20, 20, mx, my);
		DrawUtil.drawFrame(g, dx, dy, dw, dh, "Collection Log  " + data.countMarked() + " / " + data.getEntryCount(), closeHover);
		int tabY = dy + 30;
		// Five tabs share the width, less 8 px margins and 3 px gaps: at width 480 each tab is 90
		// px, and the fifth ends at dx + 470.
		int tabWidth = (dw - 28) / 5;
		int clickedTier = 0;
		for (int tier = 1; tier <= 5; tier++) {
			int tx = dx + 8 + (tier - 1) * (tabWidth + 3);
			boolean clicked = DrawUtil.drawButton(g, tx, tabY, tabWidth, 20, compact ? tierLabel(tier) : TIER_NAMES[tier], 0, tier == selectedTier, false, mx, my);
			if (data.isTierFlagged(tier)) {
				g.drawBoxAlpha(tx + 2, tabY + 16, tabWidth - 4, 2, UiTheme.goldTitle, 200);
			}
			// The click is only recorded here. The tier switches at the end of draw, so the rest
			// of this frame still uses the old tier.
			if (clicked && client.getMouseClick() == 1) {
				clickedTier = tier;
			}
		}
		int earned = data.getTierMin(selectedTier);
		int max = data.getTierMax(selectedTier);
		boolean complete = data.isTierFlagged(selectedTier);
		String progress = TIER_NAMES[selectedTier] + "  " + earned + " / " + max + (complete ? "  -  complete" : "");
		g.drawColoredStringCentered(dx + dw / 2, progress, complete ? UiTheme.goldTitle : UiTheme.textLabel, 0, 0, dy + 64);
		int barX = dx + 10;
		int barWidth = dw - 20;
		int barY = dy + 68;
		g.drawBoxAlpha(barX, barY, barWidth, 4, UiTheme.voidLine, 200);
		if (max > 0) {
			// earned is capped at max so the bar never overflows: barWidth 460, earned 3 and max
			// 12 give 115 px.
			int fillWidth = Math.max(0, Math.min(earned, max) * barWidth / max);
			g.drawBoxAlpha(barX, barY, fillWidth, 4, complete ? UiTheme.goldTitle : UiTheme.glassRim, 235);
		}
		int footerY = dy + dh - 26;
		// Levels 3, 2 and 1 are delivery states and take priority over the plain complete text.
		// Only level 2 gets the Deliver button, which narrows the status line by 68 px.
		int level = data.getTierLevel(selectedTier);
		String status;
		if (level == 3) {
			status = "Delivered";
		} else if (level == 2) {
			status = "Owed - free a slot and press Deliver";
		} else if (level == 1) {
			status = "Earned - delivering...";
		} else if (complete) {
			status = "Complete";
		} else {
			status = "Prize: " + TIER_PRIZES[selectedTier];
		}
		boolean deliverClicked = false;
		if (level == 2) {
			deliverClicked = DrawUtil.drawButton(g, dx + dw - 68, footerY, 60, 18, "Deliver", 0, false, false, mx, my);
		}
		status = truncateText(g, status, barWidth - (level == 2 ? 68 : 0), 0);
		g.drawString(status, barX, dy + dh - 13, level == 2 ? UiTheme.goldHot : UiTheme.textDim, 0);
		if (data.getPrizeValue() == 1 && data.getPrizeSlot() == selectedTier) {
			g.drawString("No free inventory or bank slot", dx + 10, dy + dh - 28, UiTheme.bad, 0);
		}
		contentY = dy + 78;
		contentX = dx + 10;
		int contentHeight = footerY - contentY;
		int contentBottom = contentHeight - 4;
		// Columns are barWidth / 40, held between 3 and 8, and cells are at least 40 px. For
		// example, barWidth 460 gives 8 columns of 57 px, and with dh 330 the 222 px content area
		// fits 3 rows.
		columns = Math.max(3, Math.min(8, barWidth / 40));
		cellSize = Math.max(40, barWidth / columns);
		// Tier 5 lists every entry from index 0; the other tiers use their own group slice.
		int groupOffset = selectedTier == 5 ? 0 : data.getGroupOffset(selectedTier);
		int itemCount = selectedTier == 5 ? data.getEntryCount() : data.getGroupSize(selectedTier);
		// Ceiling division: 20 items in 8 columns make 3 rows.
		rowCount = (itemCount + columns - 1) / columns;
		int visibleRows = Math.max(1, contentBottom / cellSize);
		// Keeps the last page full after a resize or a scroll: with 5 rows and 3 visible,
		// rowScroll is held at 2 or less.
		if (rowScroll > Math.max(0, rowCount - visibleRows)) {
			rowScroll = Math.max(0, rowCount - visibleRows);
		}
		hoveredItem = -1;
		int clickedItem = -1;
		boolean backClicked = false;
		// selectedEntry is an item id. If the parser no longer has that item, the detail view is
		// dropped and the grid is shown instead.
		int selectedGroup = data.findItemIndex(selectedEntry);
		if (selectedEntry >= 0 && selectedGroup < 0) {
			selectedEntry = -1;
		}
		// Not ready covers both loading and a disabled or incomplete log. While loading, the
		// request is retried under the throttle.
		if (!isReady()) {
			g.drawColoredStringCentered(dx + dw / 2, loading ? "Loading the log..." : "The log is not available on this world.", UiTheme.textDim, 0, compact ? 0 : 1, contentY + 30);
			if (loading) {
				requestLog(false);
			}
		} else if (selectedEntry >= 0 && selectedGroup >= 0) {
			backClicked = DrawUtil.drawButton(g, contentX, contentY, 46, 18, "Back", 0, false, false, mx, my);
			client.drawItemSprite(selectedEntry, contentX + 54, contentY - 5, 48, 32, -1);
			g.drawString(truncateText(g, client.getItemName(selectedEntry), dw - 132, 1), contentX + 106, contentY + 11, UiTheme.goldHot, 1);
			g.drawString("Sources that earn this log entry", contentX, contentY + 31, UiTheme.textDim, 0);
			int sourceTop = contentY + 38;
			// Rows are 38 px apart with 36 px boxes, and 42 px of the content height go to the
			// header lines, so 226 px fits 4 sources.
			sourcesPerPage = Math.max(1, (contentHeight - 42) / 38);
			int sourceCount = data.getGroupLength(selectedGroup);
			int maxSourceScroll = Math.max(0, sourceCount - sourcesPerPage);
			if (sourceScroll > maxSourceScroll) {
				sourceScroll = maxSourceScroll;
			}
			if (sourceCount == 0) {
				g.drawColoredStringCentered(dx + dw / 2, "No source is available on this world.", UiTheme.bad, 0, 0, sourceTop + 24);
			} else {
				// The clip keeps source rows inside the list area; restoreClip undoes it before
				// the page label and tooltip are drawn.
				UiTheme.saveClip(g, contentX, sourceTop, barWidth, sourcesPerPage * 38);
				for (int row = 0; row < sourcesPerPage && sourceScroll + row < sourceCount; row++) {
					int entryIndex = sourceScroll + row;
					int ry = sourceTop + row * 38;
					// Each source is read by group and row index. Its type, keys and weight go
					// unchanged to the client for the icon, name and detail text.
					char type = data.getEntryType(selectedGroup, entryIndex);
					int keyA = data.getEntryKeyA(selectedGroup, entryIndex);
					int keyB = data.getEntryKeyB(selectedGroup, entryIndex);
					int weight = data.getEntryValue(selectedGroup, entryIndex);
					boolean rowHover = UiTheme.containsPoint(contentX, ry, barWidth, 36, mx, my);
					g.drawBoxAlpha(contentX, ry, barWidth, 36, rowHover ? UiTheme.purpleSelect : UiTheme.voidBox, rowHover ? 116 : 90);
					g.drawBoxEdge(contentX, ry, barWidth, 36, UiTheme.voidLine);
					client.drawSourceIcon(type, keyA, keyB, contentX + 4, ry + 2, 42, 32);
					String name = client.getSourceName(type, keyA, keyB, weight);
					int textX = contentX + 48;
					int textWidth = dw - 76;
					g.drawString(truncateText(g, name, textWidth, 1), textX + 4, ry + 15, UiTheme.textBody, 1);
					String detail = client.getSourceDetail(type, keyA, keyB, weight);
					g.drawString(truncateText(g, detail, textWidth, 0), textX + 4, ry + 29, UiTheme.textDim, 0);
				}
				UiTheme.restoreClip(g);
				if (sourceCount > sourcesPerPage) {
					String page = "Sources " + (sourceScroll + 1) + "-" + Math.min(sourceCount, sourceScroll + sourcesPerPage) + " of " + sourceCount;
					g.drawString(page, dx + dw - 8 - g.stringWidth(0, page), dy + dh - 28, UiTheme.textDim, 0);
				}
			}
		} else if (itemCount == 0) {
			g.drawColoredStringCentered(dx + dw / 2, "No entries in this tier.", UiTheme.textDim, 0, compact ? 0 : 1, contentY + 30);
		} else {
			UiTheme.saveClip(g, contentX, contentY, barWidth, cellSize * visibleRows);
			for (int row = rowScroll; row < rowCount && row < rowScroll + visibleRows; row++) {
				for (int column = 0; column < columns; column++) {
					int index = row * columns + column;
					if (index >= itemCount) {
						break;
					}
					// Grid positions are offsets into the tier's slice. dataIndex is the position
					// in the parser's full item list, which hover, click and tooltip all use.
					int dataIndex = groupOffset + index;
					int cx = contentX + column * cellSize;
					int cy = contentY + (row - rowScroll) * cellSize;
					boolean marked = data.isItemMarked(dataIndex);
					boolean cellHover = UiTheme.containsPoint(cx, cy, cellSize, cellSize, mx, my);
					if (cellHover) {
						hoveredItem = dataIndex;
					}
					if (cellHover && client.getMouseClick() == 1) {
						clickedItem = dataIndex;
					}
					g.drawBoxAlpha(cx + 1, cy + 1, cellSize - 2, cellSize - 2, cellHover ? UiTheme.purpleSelect : UiTheme.voidBox, cellHover ? 116 : 90);
					g.drawBoxEdge(cx + 1, cy + 1, cellSize - 2, cellSize - 2, marked ? UiTheme.goldLine : UiTheme.voidLine);
					// Icons keep a 3:2 shape with 4 px of margin: cellSize 57 gives 48 by 32, and
					// cellSize 40 gives 32 by 21.
					int iconWidth = Math.min(48, cellSize - 8);
					int iconHeight = Math.min(32, iconWidth * 2 / 3);
					client.drawItemSprite(data.getItemId(dataIndex), cx + (cellSize - iconWidth) / 2, cy + (cellSize - iconHeight) / 2, iconWidth, iconHeight, marked ? -1 : -1063214944);
					// The corner square marks items that are both marked and flagged; when such an
					// item has no date, the tooltip reports it as credited from drop history.
					if (marked && data.isItemFlagged(dataIndex)) {
						g.drawBoxAlpha(cx + cellSize - 7, cy + 3, 4, 4, UiTheme.glassRim, 235);
					}
				}
			}
			UiTheme.restoreClip(g);
			if (rowCount > visibleRows) {
				String scroll = "Scroll  " + (rowScroll + 1) + "-" + Math.min(rowCount, rowScroll + visibleRows) + " of " + rowCount + " rows";
				g.drawString(scroll, dx + dw - 8 - g.stringWidth(0, scroll), dy + dh - 28, UiTheme.textDim, 0);
			}
		}
		// Tooltips show only in the grid view. A positive item value is read as an epoch day; a
		// marked item without one shows the flagged or plain obtained text.
		if (selectedEntry < 0 && hoveredItem >= 0) {
			String name = client.getItemName(data.getItemId(hoveredItem));
			boolean marked = data.isItemMarked(hoveredItem);
			int value = data.getItemValue(hoveredItem);
			status = !marked ? "Not yet obtained" : value > 0 ? "Obtained " + formatEpochDay(value)
					: data.isItemFlagged(hoveredItem) ? "Credited from drop history - date unknown" : "Obtained";
			int width = Math.max(g.stringWidth(0, name), g.stringWidth(0, status)) + 12;
			// Shifted left to stay on screen, and kept at least 2 px below the top.
			int tipX = Math.min(mx + 12, client.getGameWidth() - width - 2);
			int tipY = Math.max(2, my - 32);
			g.drawBoxAlpha(tipX, tipY, width, 28, UiTheme.voidBox, 232);
			g.drawBoxEdge(tipX, tipY, width, 28, UiTheme.goldLine);
			g.drawString(name, tipX + 6, tipY + 11, UiTheme.goldHot, 0);
			g.drawString(status, tipX + 6, tipY + 23, marked ? UiTheme.textBody : UiTheme.textDim, 0);
		}
		// Actions are tried in this order, and the first match wins: close, tier tab, Back, grid
		// item, Deliver, and finally a click outside the panel, which hides it. Every left click
		// that reaches here is consumed, including one inside the panel that hit nothing.
		if (client.getMouseClick() == 1) {
			if (closeHover) {
				hide();
				client.setMouseClick(0);
				return;
			}
			if (clickedTier > 0) {
				selectTier(clickedTier);
				client.setMouseClick(0);
				return;
			}
			if (backClicked) {
				selectedEntry = -1;
				sourceScroll = 0;
				client.setMouseClick(0);
				return;
			}
			if (clickedItem >= 0) {
				selectEntry(data.getItemId(clickedItem));
				client.setMouseClick(0);
				return;
			}
			if (deliverClicked) {
				closeLog();
				client.setMouseClick(0);
				return;
			}
			if (!UiTheme.containsPoint(dx, dy, dw, dh, mx, my)) {
				hide();
				client.setMouseClick(0);
				return;
			}
			client.setMouseClick(0);
		}
	}

	/**
	 * The panel is 260 to 480 px wide and 200 to 330 px tall, centred and raised 8 px but never
	 * above y 4. A 512 by 346 game gives a 480 by 306 panel at (16, 12).
	 */
	private void updateBounds() {
		int screenWidth = client.getGameWidth();
		int screenHeight = client.getGameHeight();
		int width = Math.max(260, Math.min(480, screenWidth - 16));
		int height = Math.max(200, Math.min(330, screenHeight - 40));
		bounds[0] = (screenWidth - width) / 2;
		bounds[1] = Math.max(4, (screenHeight - height) / 2 - 8);
		bounds[2] = width;
		bounds[3] = height;
	}

	/**
	 * fontHeight is passed as the font argument to stringWidth. Characters are dropped from the
	 * end until the cut text plus '...' fits. If not even one character fits, '...' is returned
	 * whatever its width.
	 */
	private static String truncateText(Graphics g, String text, int maxWidth, int fontHeight) {
		if (text == null) {
			return "";
		}
		if (g.stringWidth(fontHeight, text) <= maxWidth) {
			return text;
		}
		int length;
		for (length = text.length(); length > 0 && g.stringWidth(fontHeight, text.substring(0, length) + "...") > maxWidth; length--) {
		}
		if (length == 0) {
			return "...";
		}
		return text.substring(0, length) + "...";
	}

	/**
	 * Short labels for narrow panels; any tier other than 1 to 4 reads All.
	 */
	private static String tierLabel(int tier) {
		switch (tier) {
		case 1:
			return "Forag.";
		case 2:
			return "Hunter";
		case 3:
			return "Slayer";
		case 4:
			return "Void";
		default:
			return "All";
		}
	}

	/**
	 * Converts a count of days since the Unix epoch to year-month-day text with the
	 * civil-from-days method. It works in 400-year eras of 146097 days and uses years that start
	 * in March, so the leap day falls at the end of the year.
	 */
	static String formatEpochDay(int epochDay) {
		long z = epochDay + 719468L;
		// Floor division, so negative day counts land in the earlier era.
		long era = (z >= 0L ? z : z - 146096L) / 146097L;
		long doe = z - era * 146097L;
		long yoe = (doe - doe / 1460L + doe / 36524L - doe / 146096L) / 365L;
		long year = yoe + era * 400L;
		long doy = doe - (365L * yoe + yoe / 4L - yoe / 100L);
		// March-based month index from 0 to 11. Day 0 gives doy 306 and index 10, which maps to
		// month 1 and bumps the year.
		long inMarchYear = (5L * doy + 2L) / 153L;
		long day = doy - (153L * inMarchYear + 2L) / 5L + 1L;
		long month = inMarchYear < 10L ? inMarchYear + 3L : inMarchYear - 9L;
		if (month <= 2L) {
			year++;
		}
		return year + "-" + (month < 10L ? "0" : "") + month + "-" + (day < 10L ? "0" : "") + day;
	}
}
