/*
 * Draws a centered overlay that browses ConstructionGuide entries in three tabs. Entries appear
 * first as a paged list of tappable rows, then, for one chosen entry, as paged wrapped text that
 * includes the player's inventory counts. Each render call clears and refills the hit and text
 * rectangles, draws, tests one pending left click against the rectangles it just drew, and then
 * publishes a JSON snapshot of that layout. Clicks and scroll change the tab, selection or page
 * and set the hidden marker until the next render rebuilds the snapshot. Render, reset, scroll and
 * getPageSize share state under the object lock, while getJson reads only the volatile snapshot.
 */
package app.overlay;

import graphics.Graphics;
import java.util.ArrayList;
import java.util.List;

import app.history.UiTheme;
import orsc.GameClient;

/**
 * Paged browser over ConstructionGuide with three tabs. Besides drawing, it publishes its layout as
 * JSON, listing every clickable and text rectangle, for readers on other threads.
 */
public final class ConstructionPanel {
    /**
     * Tab indices follow this array: 0 picks the guide topics, 1 the pieces, and any other value
     * the materials, as currentEntries maps them.
     */
    private static final String[] TAB_LABELS = {"Start", "Pieces", "Materials"};
    private final GameClient game;
    private final PanelState host;
    /**
     * Index into TAB_LABELS. A tab click also resets both pages and the selection, so old indices
     * are never read against another entry array.
     */
    private int tab;
    /**
     * List and detail pages are kept apart, so Back returns to the list page that was open before
     * a row was chosen.
     */
    private int listPage;
    private int detailPage;
    /**
     * -1 means the list view. Otherwise it is an index into currentEntries, which render sets back
     * to -1 if it is out of range.
     */
    private int selected = -1;
    /**
     * Recomputed on every render for whichever view is showing. Scroll clamps against the last
     * value, so before the first render paging stays on page 0.
     */
    private int pageCount = 1;
    /**
     * Counts list rows in list view and wrapped text lines in detail view; getPageSize turns it
     * into pixels.
     */
    private int pageSize = 1;
    /**
     * Height in pixels of every tap target: 36 on desktop, at least 44 in the mobile or compact
     * layout.
     */
    private int targetSize;
    /**
     * Pixel pitch of one detail text line.
     */
    private int rowHeight = 17;
    private boolean compact;
    /**
     * Rectangles are stored as {x, y, width, height} and refilled in place on each render;
     * wasClicked and buildJson read them.
     */
    private final int[] panelRect = new int[4];
    private final int[] closeRect = new int[4];
    private final int[] backRect = new int[4];
    private final int[] prevRect = new int[4];
    private final int[] nextRect = new int[4];
    /**
     * These lists are cleared at the start of every render. rowKeys runs parallel to rowRects and
     * holds each row's entry index, and visibleTexts runs parallel to textRects.
     */
    private final List tabRects = new ArrayList();
    private final List rowRects = new ArrayList();
    private final List rowKeys = new ArrayList();
    private final List visibleTexts = new ArrayList();
    /**
     * Volatile so a reader thread sees the newest snapshot string without taking the lock. It
     * holds the hidden marker from a state change until the next render.
     */
    private volatile String json = "{\"visible\":false}";
    private final List textRects = new ArrayList();

    public ConstructionPanel(GameClient game, PanelState host) {
        this.game = game;
        this.host = host;
    }

    private void drawTab(Graphics graphics, int[] rect, String label, boolean active, boolean disabled) {
        PanelRenderer.drawToggle(graphics, rect[0], rect[1], rect[2], rect[3], label, 1, active, disabled, this.game.getMouseX(), this.game.getMouseY());
    }

    /**
     * Serializes the layout recorded by the current render, so it is called only at the end of
     * render after every list has been filled.
     */
    private String buildJson() {
        StringBuilder out = new StringBuilder("{\"visible\":true,\"tab\":");
        out.append(quote(TAB_LABELS[this.tab]));
        out.append(",\"entryCount\":").append(this.currentEntries().length);
        // Render has already reset an out-of-range selection, so this lookup stays within the
        // entry array.
        out.append(",\"selectedKey\":").append(this.selected < 0 ? "null" : quote(this.currentEntries()[this.selected].key));
        // The reported page follows the view: listPage with no selection, detailPage otherwise,
        // matching the view pageCount was computed for.
        out.append(",\"page\":").append(this.selected < 0 ? this.listPage : this.detailPage);
        out.append(",\"pageCount\":").append(this.pageCount);
        out.append(",\"pageSize\":").append(this.pageSize);
        out.append(",\"targetSize\":").append(this.targetSize);
        out.append(",\"panel\":").append(rectJson(this.panelRect));
        out.append(",\"close\":").append(rectJson(this.closeRect));
        out.append(",\"back\":").append(rectJson(this.backRect));
        out.append(",\"previous\":").append(rectJson(this.prevRect));
        out.append(",\"next\":").append(rectJson(this.nextRect));
        out.append(",\"tabs\":[");
        for (int i = 0; i < this.tabRects.size(); i++) {
            if (i > 0) out.append(',');
            out.append("{\"label\":").append(quote(TAB_LABELS[i]));
            out.append(",\"rect\":").append(rectJson((int[]) this.tabRects.get(i))).append('}');
        }
        out.append("],\"rows\":[");
        for (int i = 0; i < this.rowRects.size(); i++) {
            if (i > 0) out.append(',');
            // rowKeys holds entry indices, not row positions: on list page 2 with a page size of
            // 5, the first row maps to entry 10.
            ConstructionGuide.GuideEntry recipe = this.currentEntries()[((Integer) this.rowKeys.get(i)).intValue()];
            out.append("{\"key\":").append(quote(recipe.key));
            out.append(",\"name\":").append(quote(recipe.title));
            out.append(",\"rect\":").append(rectJson((int[]) this.rowRects.get(i))).append('}');
        }
        out.append("],\"visibleText\":[");
        for (int i = 0; i < this.visibleTexts.size(); i++) {
            if (i > 0) out.append(',');
            out.append(quote((String) this.visibleTexts.get(i)));
        }
        out.append("],\"textRects\":[");
        for (int i = 0; i < this.textRects.size(); i++) {
            if (i > 0) out.append(',');
            out.append(rectJson((int[]) this.textRects.get(i)));
        }
        return out.append("]}").toString();
    }

    /**
     * Pins value into [min, max], e.g. clamp(7, 0, 3) gives 3 and clamp(-1, 0, 3) gives 0; if max
     * is below min the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Builds the detail text as wrapped lines in display order. That order is the subtitle, one
     * line per material with required and carried counts, one line per tool, a note on what is
     * counted, each guide line after a blank spacer, and last the sources of every material and
     * tool. Carried counts are read at call time, so they refresh on each render. For required 5
     * and carried 2 the material line ends "(missing 3)"; with 5 or more carried it ends
     * "(ready)".
     */
    private List buildDetailLines(Graphics graphics, ConstructionGuide.GuideEntry recipe, int width) {
        List lines = new ArrayList();
        wrapText(graphics, lines, recipe.subtitle, width);
        if (recipe.materials.length > 0) {
            wrapText(graphics, lines, "Materials: required / in your pack", width);
            // materials are stored as (item id, required amount) pairs
            for (int i = 0; i < recipe.materials.length; i += 2) {
                int itemId = recipe.materials[i];
                int required = recipe.materials[i + 1];
                int carried = this.game.getInventoryCount(itemId);
                wrapText(graphics, lines, ConstructionGuide.getItemName(itemId) + ": " + required + " needed / "
                    + carried + " carried" + (carried < required ? " (missing " + (required - carried) + ")" : " (ready)"), width);
            }
        }
        for (int i = 0; i < recipe.tools.length; i++) {
            wrapText(graphics, lines, "Tool: " + ConstructionGuide.getItemName(recipe.tools[i]) + " / "
                + this.game.getInventoryCount(recipe.tools[i]) + " carried (kept)", width);
        }
        // The counting note and the sources section appear only when the entry has at least one
        // material or tool.
        if (recipe.materials.length > 0 || recipe.tools.length > 0) {
            wrapText(graphics, lines, "Counts use unnoted items in your pack, not your bank or packed furniture.", width);
        }
        for (int i = 0; i < recipe.lines.length; i++) {
            lines.add("");
            wrapText(graphics, lines, recipe.lines[i], width);
        }
        if (recipe.materials.length > 0 || recipe.tools.length > 0) {
            lines.add("");
            wrapText(graphics, lines, "Where to get the ingredients", width);
            for (int i = 0; i < recipe.materials.length; i += 2) {
                this.addIngredientSource(graphics, lines, recipe.materials[i], width);
            }
            for (int i = 0; i < recipe.tools.length; i++) {
                this.addIngredientSource(graphics, lines, recipe.tools[i], width);
            }
            lines.add("");
            wrapText(graphics, lines, "Open the Materials tab for all ingredient recipes and tools.", width);
        }
        return lines;
    }

    private ConstructionGuide.GuideEntry[] currentEntries() {
        if (this.tab == 0) {
            return ConstructionGuide.GUIDE_TOPICS;
        }
        return this.tab == 1 ? ConstructionGuide.PIECES : ConstructionGuide.MATERIALS;
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it drops one trailing character at a
     * time, measuring in font 1 each time, until the text plus "..." fits, and returns just "..."
     * if no prefix fits.
     */
    private static String fitText(Graphics graphics, String text, int width) {
        if (graphics.stringWidth(1, text) <= width) {
            return text;
        }
        String out = text;
        while (out.length() > 0 && graphics.stringWidth(1, out + "...") > width) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "...";
    }

    /**
     * Tests the current mouse position, not a button state, so the same check gives hover
     * highlighting while drawing and hit testing when a click is pending.
     */
    private boolean wasClicked(int[] rect) {
        return UiTheme.containsPoint(rect[0], rect[1], rect[2], rect[3], this.game.getMouseX(), this.game.getMouseY());
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
     * a"b becomes "a\"b".
     */
    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String rectJson(int[] rect) {
        return "[" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + "]";
    }

    /**
     * Writes into the caller's array instead of allocating, so the rectangle fields stay the same
     * objects across renders.
     */
    private static void setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
    }

    /**
     * Appends the material entry for an item id, if ConstructionGuide has one: a title line, its
     * guide lines, its inputs as amount x name, and its carried tools. Items without an entry add
     * nothing, not even the blank spacer.
     */
    private void addIngredientSource(Graphics graphics, List lines, int itemId, int width) {
        ConstructionGuide.GuideEntry source = ConstructionGuide.getMaterial(itemId);
        if (source == null) {
            return;
        }
        lines.add("");
        wrapText(graphics, lines, source.title + " - " + source.subtitle, width);
        for (String line : source.lines) {
            wrapText(graphics, lines, line, width);
        }
        // Inputs use the same (item id, amount) pairing as recipe materials, with the amount
        // printed first.
        for (int i = 0; i < source.materials.length; i += 2) {
            wrapText(graphics, lines, "Input: " + source.materials[i + 1] + " x " + ConstructionGuide.getItemName(source.materials[i]), width);
        }
        for (int tool : source.tools) {
            wrapText(graphics, lines, "Carry: " + ConstructionGuide.getItemName(tool), width);
        }
    }

    /**
     * Records the text and an approximate box for the JSON. Since y is the baseline, the box
     * starts 12 pixels above it, is 16 high, and has its width measured in font 1.
     */
    private void addText(Graphics graphics, String text, int x, int y, int color) {
        this.visibleTexts.add(text);
        this.textRects.add(new int[]{x, y - 12, graphics.stringWidth(1, text), 16});
        graphics.drawString(text, x, y, color, 1);
    }

    /**
     * Greedy word wrap on single spaces: words are added while the line fits, and a word wider
     * than width still gets its own line unbroken. Empty text adds no line, because its only word
     * is empty and the final check skips an empty line.
     */
    private static void wrapText(Graphics graphics, List lines, String text, int width) {
        String line = "";
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (graphics.stringWidth(1, candidate) > width && line.length() > 0) {
                lines.add(line);
                line = word;
            } else {
                line = candidate;
            }
        }
        if (line.length() > 0) {
            lines.add(line);
        }
    }

    public synchronized void render(Graphics graphics) {
        this.tabRects.clear();
        this.rowRects.clear();
        this.rowKeys.clear();
        this.visibleTexts.clear();
        this.textRects.clear();
        // Compact mode forces the mobile sizing even when the client is not in its mobile layout.
        boolean mobile = this.game.isMobileLayout() || this.compact;
        this.targetSize = mobile ? Math.max(44, this.game.scaleSize(48)) : 36;
        int top = Math.max(4, this.game.getContentTop());
        int bottomLimit = Math.min(this.game.getGameHeight() - 4, this.game.getContentBottom());
        // On an 800-pixel-wide game the panel is 640 wide at x 80; narrower games leave an 8-pixel
        // margin on each side.
        int width = Math.min(640, this.game.getGameWidth() - 16);
        int availableHeight = bottomLimit - top;
        int height = Math.min(540, availableHeight);
        int x = (this.game.getGameWidth() - width) / 2;
        // Centers the panel vertically in the content area; when that area is 540 or shorter the
        // panel fills it from the top.
        int y = top + Math.max(0, (availableHeight - height) / 2);
        setRect(this.panelRect, x, y, width, height);
        int closeSize = mobile ? this.targetSize : 20;
        int tabTop = mobile ? 0 : 24;
        setRect(this.closeRect, PanelRenderer.computeX(x, width, closeSize),
                PanelRenderer.paddedOffset(y), closeSize, closeSize);
        PanelRenderer.drawTitledPanel(graphics, x, y, width, height, mobile ? "" : "Construction",
                this.wasClicked(this.closeRect), closeSize);
        // Mobile tabs share the title row with the close button, so its width plus a gap is taken
        // out. On a 640-wide desktop panel each tab is (640 - 24) / 3 = 205 pixels wide, spaced
        // 209 apart.
        int tabWidth = (width - 24 - (mobile ? closeSize + 4 : 0)) / TAB_LABELS.length;
        for (int i = 0; i < TAB_LABELS.length; i++) {
            int[] rect = new int[]{x + 8 + i * (tabWidth + 4), y + tabTop + 4, tabWidth, this.targetSize};
            this.tabRects.add(rect);
            this.drawTab(graphics, rect, TAB_LABELS[i], i == this.tab, false);
        }
        int contentTop = y + tabTop + this.targetSize + 12;
        int navY = y + height - this.targetSize - 8;
        int detailRoom = navY - contentTop - 28;
        // The list heading is dropped only when less than one target height remains for content;
        // the detail title always keeps its row.
        int headingHeight = this.selected < 0 && detailRoom < this.targetSize ? 0 : 22;
        int listTop = contentTop + headingHeight;
        int listHeight = Math.max(1, navY - listTop - 6);
        ConstructionGuide.GuideEntry[] entries = this.currentEntries();
        if (this.selected >= entries.length) {
            this.selected = -1;
        }
        if (this.selected < 0) {
            // With a 400-pixel list area and 36-pixel targets, 400 / 38 gives 10 rows per page,
            // and 23 entries give a page count of 3.
            this.pageSize = Math.max(1, listHeight / (this.targetSize + 2));
            this.pageCount = Math.max(1, (entries.length + this.pageSize - 1) / this.pageSize);
            this.listPage = clamp(this.listPage, 0, this.pageCount - 1);
            if (headingHeight > 0) {
                this.addText(graphics, fitText(graphics, "Construction: " + entries.length + " "
                    + (this.tab == 0 ? "topics" : this.tab == 1 ? "pieces, ordered by level" : "materials and tools")
                    + " - tap to read", width - 20), x + 10, y + tabTop + this.targetSize + 27, UiTheme.textDim);
            }
            for (int i = this.listPage * this.pageSize; i < Math.min(entries.length, (this.listPage + 1) * this.pageSize); i++) {
                ConstructionGuide.GuideEntry recipe = entries[i];
                int[] rect = new int[]{x + 8, listTop + (i - this.listPage * this.pageSize) * (this.targetSize + 2),
                    width - 16, this.targetSize};
                this.rowRects.add(rect);
                this.rowKeys.add(Integer.valueOf(i));
                UiTheme.drawTabButton(graphics, rect[0], rect[1], rect[2], rect[3], "",
                    this.wasClicked(rect), false, false, 1);
                this.addText(graphics, fitText(graphics, recipe.title, width - 42),
                    rect[0] + 8, rect[1] + 15, UiTheme.goldHot);
                this.addText(graphics, fitText(graphics, recipe.subtitle, width - 42),
                    rect[0] + 8, rect[1] + 30, UiTheme.textBody);
            }
        } else {
            ConstructionGuide.GuideEntry recipe = entries[this.selected];
            this.addText(graphics, fitText(graphics, recipe.title, width - 20), x + 10,
                y + tabTop + this.targetSize + 27, UiTheme.goldHot);
            List lines = this.buildDetailLines(graphics, recipe, width - 24);
            // Detail paging counts wrapped lines, so the page count depends on the current width
            // and inventory, and detailPage is clamped again if the count shrank.
            this.pageSize = Math.max(1, listHeight / this.rowHeight);
            this.pageCount = Math.max(1, (lines.size() + this.pageSize - 1) / this.pageSize);
            this.detailPage = clamp(this.detailPage, 0, this.pageCount - 1);
            for (int i = this.detailPage * this.pageSize; i < Math.min(lines.size(), (this.detailPage + 1) * this.pageSize); i++) {
                this.addText(graphics, (String) lines.get(i), x + 12,
                    listTop + 13 + (i - this.detailPage * this.pageSize) * this.rowHeight, UiTheme.textBody);
            }
        }
        int navWidth = (width - 24) / 3;
        setRect(this.backRect, x + 8, navY, navWidth, this.targetSize);
        setRect(this.prevRect, x + 12 + navWidth, navY, navWidth, this.targetSize);
        setRect(this.nextRect, x + 16 + navWidth * 2, navY, navWidth, this.targetSize);
        int currentPage = this.selected < 0 ? this.listPage : this.detailPage;
        // In list view the back slot shows the page indicator and is drawn disabled.
        this.drawTab(graphics, this.backRect, this.selected < 0 ? currentPage + 1 + " / " + this.pageCount : "Back to list",
            false, this.selected < 0);
        this.drawTab(graphics, this.prevRect, "Previous", false, currentPage == 0);
        this.drawTab(graphics, this.nextRect, "Next" + (this.selected < 0 ? "" : " " + (currentPage + 1) + "/" + this.pageCount),
            false, currentPage == this.pageCount - 1);
        // The click is cleared before hit testing, so later checks of getMouseClick see no click.
        if (this.game.getMouseClick() == 1) {
            this.game.setMouseClick(0);
            // Hit tests run in a fixed order: close, tabs, back, previous, next, rows. Each match
            // returns at once, so one action runs per click, against the rectangles drawn in this
            // frame.
            if (this.wasClicked(this.closeRect)) {
                this.host.setOpen(false);
                this.json = "{\"visible\":false}";
                return;
            }
            for (int i = 0; i < this.tabRects.size(); i++) {
                if (this.wasClicked((int[]) this.tabRects.get(i))) {
                    this.tab = i;
                    this.detailPage = 0;
                    this.listPage = 0;
                    this.selected = -1;
                    this.json = "{\"visible\":false}";
                    return;
                }
            }
            // Back acts only in detail view; in list view its slot is just the page indicator.
            if (this.selected >= 0 && this.wasClicked(this.backRect)) {
                this.selected = -1;
                this.detailPage = 0;
                this.json = "{\"visible\":false}";
                return;
            }
            // Bounds are checked here as well, so clicking a disabled Previous or Next does
            // nothing.
            if (this.wasClicked(this.prevRect) && currentPage > 0) {
                this.scroll(-1);
                return;
            }
            if (this.wasClicked(this.nextRect) && currentPage < this.pageCount - 1) {
                this.scroll(1);
                return;
            }
            for (int i = 0; i < this.rowRects.size(); i++) {
                if (this.wasClicked((int[]) this.rowRects.get(i))) {
                    this.selected = ((Integer) this.rowKeys.get(i)).intValue();
                    this.detailPage = 0;
                    this.json = "{\"visible\":false}";
                    return;
                }
            }
        }
        // Reached only when no click changed state, so the snapshot matches what was just drawn.
        this.json = this.buildJson();
    }

    /**
     * Returns to the first tab's list at page 0 and zeroes the panel width and height until the
     * next render sets them again. The other rectangles keep their last values.
     */
    public synchronized void reset() {
        this.detailPage = 0;
        this.listPage = 0;
        this.tab = 0;
        this.selected = -1;
        this.panelRect[3] = 0;
        this.panelRect[2] = 0;
        this.json = "{\"visible\":false}";
    }

    /**
     * Moves exactly one page whatever the size of steps, since only its sign counts (steps 3 moves
     * forward one page). The result is clamped to the page count from the last render. Returns
     * false without change when the host is closed, true otherwise, even for steps 0.
     */
    public synchronized boolean scroll(int steps) {
        if (!this.host.isOpen()) {
            return false;
        }
        if (steps != 0) {
            this.json = "{\"visible\":false}";
            if (this.selected < 0) {
                this.listPage = clamp(this.listPage + (steps > 0 ? 1 : -1), 0, this.pageCount - 1);
            } else {
                this.detailPage = clamp(this.detailPage + (steps > 0 ? 1 : -1), 0, this.pageCount - 1);
            }
        }
        return true;
    }

    /**
     * Converts the last page size to pixels: rows times targetSize + 2 in list view, lines times
     * rowHeight in detail view. For example, 10 rows of 36-pixel targets give 380.
     */
    public synchronized int getPageSize() {
        return Math.max(1, this.pageSize * (this.selected < 0 ? this.targetSize + 2 : this.rowHeight));
    }

    /**
     * Not synchronized: it reads only the volatile snapshot and reports hidden whenever the host
     * is closed, whatever string is stored.
     */
    public String getJson() {
        return this.host.isOpen() ? this.json : "{\"visible\":false}";
    }
}
