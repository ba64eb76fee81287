package app.history;

import graphics.Graphics;

/**
 * Scrolling lists of text rows on one surface. addList returns the id the other calls take. Rows
 * scroll by whole rows (wheel, or dragging in mode 1); in a list that is not read-only a press
 * on a row selects it until clearSelection.
 */
public final class ListMenu {
	private final Graphics g;
	private int count;
	private final int[] x;
	private final int[] y;
	private final int[] width;
	private final int[] height;
	private final int[] font;
	private final int[] itemHeight;
	private final int[] mode;
	private final int[] size;
	private final int[] selected;
	private final boolean[] readOnly;
	private final String[][] texts;
	private final int[][] colors;
	/** First visible row of each list. */
	public final int[] scrollOffsets;
	private int mouseX = -1;
	private int mouseY = -1;
	private int lastButton;
	private int dragList = -1;
	private int dragY;
	private int dragScroll;

	public ListMenu(Graphics g, int maxLists) {
		this.g = g;
		x = new int[maxLists];
		y = new int[maxLists];
		width = new int[maxLists];
		height = new int[maxLists];
		font = new int[maxLists];
		itemHeight = new int[maxLists];
		mode = new int[maxLists];
		size = new int[maxLists];
		selected = new int[maxLists];
		readOnly = new boolean[maxLists];
		texts = new String[maxLists][];
		colors = new int[maxLists][];
		scrollOffsets = new int[maxLists];
	}

	/** Adds a list of at most capacity rows in the given font; rows default to the font's height. */
	public int addList(int x, int y, int w, int h, int capacity, int font, boolean readOnly) {
		if (count >= scrollOffsets.length) {
			throw new IllegalStateException("ListMenu holds " + scrollOffsets.length + " lists");
		}
		int id = count++;
		setBounds(id, x, y, w, h);
		this.font[id] = font;
		this.readOnly[id] = readOnly;
		texts[id] = new String[capacity];
		colors[id] = new int[capacity];
		selected[id] = -1;
		return id;
	}

	public void setBounds(int id, int x, int y, int w, int h) {
		this.x[id] = x;
		this.y[id] = y;
		width[id] = w;
		height[id] = h;
	}

	public void setItemHeight(int id, int px) {
		itemHeight[id] = px;
	}

	/** Mode 1 scrolls by dragging the list (touch); mode 0 selects with a press. */
	public void setMode(int id, int mode) {
		this.mode[id] = mode;
	}

	/**
	 * Sets row index; the list grows to cover it. Colour 0 draws in the body text colour, and
	 * @xxx@ tags in the text change colour as usual. The two trailing strings are not used.
	 */
	public void setItem(int id, int index, String text, int color, String unusedA, String unusedB) {
		if (index < 0 || index >= texts[id].length) return;
		texts[id][index] = text;
		colors[id][index] = color;
		size[id] = Math.max(size[id], index + 1);
	}

	/** Empties the list; the scroll position is kept. */
	public void clearList(int id) {
		size[id] = 0;
	}

	/** The content changes wholesale: back to the top with nothing selected. */
	public void markDirty(int id) {
		scrollOffsets[id] = 0;
		selected[id] = -1;
	}

	public int getScroll(int id) {
		return scrollOffsets[id];
	}

	public void setScroll(int id, int row) {
		scrollOffsets[id] = Math.max(0, row);
	}

	public int getSelectedIndex(int id) {
		return selected[id];
	}

	public void clearSelection(int id) {
		selected[id] = -1;
	}

	/**
	 * One frame of pointer input. button is the button state (or the click), wheel the rows
	 * scrolled; a press is a button that was 0 on the previous call.
	 */
	public void handleInput(int mx, int my, int button, int wheel) {
		mouseX = mx;
		mouseY = my;
		boolean pressed = button != 0 && lastButton == 0;
		lastButton = button;
		if (button == 0) dragList = -1;
		for (int id = 0; id < count; id++) {
			boolean inside = UiTheme.containsPoint(x[id], y[id], width[id], height[id], mx, my);
			int rowH = rowHeight(id);
			if (pressed && inside) {
				if (mode[id] == 1) {
					dragList = id;
					dragY = my;
					dragScroll = scrollOffsets[id];
				} else if (!readOnly[id] && rowH > 0) {
					int row = scrollOffsets[id] + (my - y[id]) / rowH;
					if (row < size[id]) selected[id] = row;
				}
			}
			if (inside && wheel != 0) scrollOffsets[id] += wheel;
			if (dragList == id && rowH > 0) scrollOffsets[id] = dragScroll + (dragY - my) / rowH;
			scrollOffsets[id] = Math.max(0, Math.min(scrollOffsets[id], maxScroll(id)));
		}
	}

	/** Draws every list's visible rows, then its scroll bar. */
	public void draw() {
		if (g == null) return;
		for (int id = 0; id < count; id++) {
			int rowH = rowHeight(id);
			if (rowH <= 0) continue;
			int visible = height[id] / rowH;
			for (int row = scrollOffsets[id]; row < size[id] && row < scrollOffsets[id] + visible; row++) {
				int top = y[id] + (row - scrollOffsets[id]) * rowH;
				if (!readOnly[id] && mode[id] != 1) {
					boolean hovered = UiTheme.containsPoint(x[id], top, width[id], rowH, mouseX, mouseY);
					UiTheme.drawHighlight(g, x[id], top, width[id], rowH, hovered, row == selected[id]);
				}
				String text = texts[id][row];
				if (text != null && !text.isEmpty()) {
					int color = colors[id][row] == 0 ? UiTheme.textBody : colors[id][row];
					g.drawString(text, x[id] + 4, top + rowH - 3, color, font[id]);
				}
			}
		}
		endFrame();
	}

	/**
	 * Ends the frame of lists whose rows the caller drew itself: draws the scroll bars, a thumb
	 * on a 4 px track along the right edge of each list longer than its view.
	 */
	public void endFrame() {
		if (g == null) return;
		for (int id = 0; id < count; id++) {
			int rowH = rowHeight(id);
			if (rowH <= 0 || size[id] * rowH <= height[id]) continue;
			int trackX = x[id] + width[id] - 4;
			int thumbH = Math.max(8, height[id] * height[id] / (size[id] * rowH));
			int thumbY = y[id] + (height[id] - thumbH) * scrollOffsets[id] / Math.max(1, maxScroll(id));
			g.fillRectAlpha(trackX, y[id], 4, height[id], UiTheme.voidBox, 200);
			g.fillRectAlpha(trackX, Math.min(thumbY, y[id] + height[id] - thumbH), 4, thumbH, UiTheme.goldLine, 230);
		}
	}

	// The same operations under the names other panels use.
	public int create(int x, int y, int w, int h, int capacity, int font, boolean readOnly) { return addList(x, y, w, h, capacity, font, readOnly); }
	public void setListBounds(int id, int x, int y, int w, int h) { setBounds(id, x, y, w, h); }
	public void setListEntry(int id, int index, String text, int color, String a, String b) { setItem(id, index, text, color, a, b); }
	public void addEntry(int id, int index, String text, int color, String a, String b) { setItem(id, index, text, color, a, b); }
	public void clearEntries(int id) { clearList(id); }
	public void handleMouse(int mx, int my, int button, int wheel) { handleInput(mx, my, button, wheel); }
	public void layout(int mx, int my, int button, int wheel) { handleInput(mx, my, button, wheel); }
	public void render() { draw(); }

	private int rowHeight(int id) {
		if (itemHeight[id] > 0) return itemHeight[id];
		return g == null ? 0 : g.fontHeight(font[id]);
	}

	/** Last first-row that still fills the view: rows minus the rows that fit. */
	private int maxScroll(int id) {
		int rowH = rowHeight(id);
		int visible = rowH > 0 ? height[id] / rowH : 1;
		return Math.max(0, size[id] - visible);
	}
}
