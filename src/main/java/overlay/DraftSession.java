/*
 * Shows a modal picker panel for choosing a ground texture, wall, scenery or NPC definition by id.
 * open builds an entry list from Definitions for the chosen kind, filters it by the search query
 * and moves the cursor onto the current id. Each draw lays out the panel and records hit
 * rectangles and the rows it drew, and handleClick reads those records. Choosing an entry stores
 * its id as the pending pick and closes the panel. The caller collects that id once through
 * consumePick, and texture previews are converted into sprites cached by id until the next open.
 */
package overlay;

import graphics.Graphics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import assets.TextureSet;
import data.Definitions;
import model.Action;
import definitions.FloorDef;
import model.NpcDef;
import model.ObjectDefinition;
import textures.TextureDef;
import orsc.ClientConfig;
import orsc.GameClient;
import graphics.Sprite;
import app.history.UiTheme;

/**
 * Layout fields are written by draw and read by the input handlers, so clicks always act on the
 * geometry of the most recent frame.
 */
public final class DraftSession {
    /**
     * draw does nothing while the window is below MIN_W by MIN_H, and setQuery cuts any query
     * longer than QUERY_MAX characters.
     */
    private static final int MIN_W = 240, MIN_H = 210, PAD = 8, PREVIEW_SIZE = 34, QUERY_MAX = 64;
    private final GameClient client;
    private final ArrayList<Entry> all = new ArrayList<Entry>();
    private final ArrayList<Entry> filtered = new ArrayList<Entry>();
    /**
     * Null results are cached too, so a texture that cannot be converted is not looked up again
     * until open clears the map.
     */
    private final Map<Integer, Sprite> sprites = new HashMap<Integer, Sprite>();
    /**
     * Keys are "close", "search", "previous", "next" and "entry:<id>". The map is refilled on each
     * draw and emptied by clear.
     */
    private final LinkedHashMap<String, int[]> actionRects = new LinkedHashMap<String, int[]>();
    /**
     * Entries drawn in the last frame, in row order, so handleClick can turn a row index into an
     * entry.
     */
    private final ArrayList<Entry> visible = new ArrayList<Entry>();
    private PickerKind kind = PickerKind.SURFACE; private boolean open, replaceSearch;
    /**
     * cursor and scroll index into filtered, and page is the number of rows per page from the last
     * draw. A lastW of zero means there is no valid layout, and handleClick then ignores the
     * click.
     */
    private String query = ""; private int selectedId = -1, pendingPick = -1, cursor, scroll, page = 1, lastX, lastY, lastW, lastH, listX, listY, listW, listH, listScroll, rowHeight;
    public DraftSession(GameClient client) { if (client == null) throw new IllegalArgumentException("client is required"); this.client = client; }
    /**
     * With custom sprites the first frame of the texture set keyed by the id string is used;
     * otherwise the id is offset and mapped through the texture definition. Only sources from 1 to
     * 256 pixels on each side with enough pixel data are copied into a new sprite.
     */
    private Sprite sprite(Graphics graphics, int id) {
        if (sprites.containsKey(id)) return sprites.get(id);
        Sprite found = null;
        Sprite source = null;
        if (id >= 0 && id < Definitions.textureCount()) {
            if (ClientConfig.S_WANT_CUSTOM_SPRITES) {
                Map<String, TextureSet> textures = (Map<String, TextureSet>) graphics.customSprites.get("textures");
                TextureSet set = textures == null ? null : textures.get(Integer.toString(id));
                source = set == null || set.getFrames() == null || set.getFrames().length <= 0 || set.getFrames()[0] == null ? null : set.getFrames()[0].getSprite();
            } else {
                TextureDef texture = Definitions.getTexture(id);
                // When no texture definition exists the offset id is used directly, so id 5 reads
                // slot 3230.
                int mappedId = texture == null ? id + 3225 : texture.resolveSpriteId(id + 3225);
                source = graphics.sprites == null || mappedId < 0 || mappedId >= graphics.sprites.length ? null : graphics.sprites[mappedId];
            }
        }
        // A source outside this size range, or with a short pixel array, leaves found null, and
        // that null is cached.
        if (source != null && source.getWidth() > 0 && source.getWidth() <= 256 && source.getHeight() > 0 && source.getHeight() <= 256) {
            int pixels = source.getWidth() * source.getHeight();
            if (source.getPixels() != null && source.getPixels().length >= pixels) {
                int[] copy = new int[pixels];
                // magenta marks transparent pixels
                for (int i = 0; i < copy.length; i++) { int value = source.getPixels()[i]; copy[i] = value == 0xff00ff ? 0 : value; }
                found = new Sprite(copy, source.getWidth(), source.getHeight()); found.setFullSize(source.getWidth(), source.getHeight());
            }
        }
        sprites.put(id, found);
        return found;
    }
    /**
     * Hit state is cleared first, so a frame that returns early leaves no stale rectangles and
     * clicks are ignored until a full draw.
     */
    public void draw(int wx, int wy, int ww, int wh, int mx, int my) {
        clear(); if (!open || ww < MIN_W || wh < MIN_H) return; Graphics graphics = client.getSurface(); if (graphics == null) return;
        int compact = graphics.fontHeight(0), small = graphics.fontHeight(1);
        // Rows are at least 42 pixels tall so the 34-pixel preview plus margins always fits.
        int header = Math.max(28, graphics.fontHeight(4) + 10); int search = Math.max(24, small + PAD + 2); int row = Math.max(42, small + compact + 12);
        // The footer reserves three compact text lines plus 42 pixels; with a compact height of 12
        // that is 78 pixels above the bottom edge.
        int contentY = wy + header, searchY = contentY + PAD, queryY = searchY + search, summaryY = queryY + compact, firstRowY = summaryY + 14, bottom = wy + wh, footerY = bottom - (compact * 3 + 8 + 34);
        // page is capped at 16 rows and scroll is clamped so the last page is full. With 30
        // matches and 10 rows, scroll can reach at most 20.
        int rows = (footerY - firstRowY) / row; if (rows < 1) return; page = Math.min(16, rows); scroll = Math.max(0, Math.min(scroll, Math.max(0, filtered.size() - page)));
        // The geometry is stored before anything is drawn, so handleClick maps the same rows this
        // frame paints.
        lastX = wx; lastY = wy; lastW = ww; lastH = wh; listX = wx + PAD; listW = ww - PAD * 2; listY = firstRowY; listH = page * row; listScroll = scroll; rowHeight = row;
        // The clip is narrowed to the panel within the old clip and restored in the finally block
        // even if drawing throws.
        int oldL = graphics.getClipLeft(), oldR = graphics.getClipRight(), oldT = graphics.getClipTop(), oldB = graphics.getClipBottom(); graphics.setClip(Math.max(oldL, wx), Math.min(oldR, wx + ww), Math.min(oldB, wy + wh), Math.max(oldT, wy));
        try {
            UiTheme.drawGlassPanel(graphics, wx, wy, ww, wh, 168); graphics.fillRectAlpha(wx + 1, wy + 1, ww - 2, header - 1, UiTheme.voidHeader, 218); graphics.drawHorizontalLine(wx + 2, contentY, ww - 4, UiTheme.goldLine);
            drawFitted(graphics, kindTitle(), wx + PAD + 2, contentY - 9, ww - 46, UiTheme.goldTitle, 4); int[] close = rect(wx + ww - 29, wy + 4, 24, 22); actionRects.put("close", close); UiTheme.drawTabButton(graphics, close[0], close[1], close[2], close[3], "X", inside(close, mx, my), false, false, 1);
            int[] searchBox = rect(wx + PAD, searchY, ww - PAD * 2, search); actionRects.put("search", searchBox); graphics.fillRectAlpha(searchBox[0], searchBox[1], searchBox[2], searchBox[3], UiTheme.fieldBg, 218); graphics.drawRect(searchBox[0], searchBox[1], searchBox[2], searchBox[3], UiTheme.purpleFocus);
            // "[all]" marks that the next typed character or Backspace replaces the whole query
            // rather than editing it.
            String queryText = query.isEmpty() ? "Search names, descriptions or #id" : query + (replaceSearch ? " [all]" : "|"); drawFitted(graphics, queryText, wx + PAD + 6, queryY - 7, ww - PAD * 2 - 12, query.isEmpty() ? UiTheme.textDim : UiTheme.textBody, 1);
            drawFitted(graphics, filtered.size() + " of " + all.size() + " definitions", wx + PAD + 2, summaryY + 8, ww - PAD * 2 - 4, UiTheme.textLabel, 0);
            for (int rowOffset = 0; rowOffset < page && scroll + rowOffset < filtered.size(); rowOffset++) {
                // Each drawn row registers its hit rectangle and joins visible in the same order
                // as rowOffset.
                Entry entry = filtered.get(scroll + rowOffset); int y = firstRowY + rowOffset * row; int[] hit = rect(wx + PAD, y, ww - PAD * 2, row); actionRects.put("entry:" + entry.id, hit); visible.add(entry);
                boolean highlighted = scroll + rowOffset == cursor, hovered = inside(hit, mx, my);
                // The cursor row is filled at alpha 235; hovered or selected rows get a fainter
                // fill at 116.
                if (highlighted || hovered || entry.id == selectedId) graphics.fillRectAlpha(hit[0], hit[1], hit[2], hit[3], UiTheme.purpleSelect, highlighted ? 235 : 116);
                if (highlighted) graphics.drawRect(hit[0], hit[1], hit[2], hit[3], UiTheme.purpleFocus);
                graphics.drawHorizontalLine(hit[0] + 2, y + row - 1, hit[2] - 4, UiTheme.voidLine); drawPreview(graphics, entry, wx + PAD + 5, y + (row - PREVIEW_SIZE) / 2, PREVIEW_SIZE);
                // The name line and the description line are centred together vertically inside
                // the row.
                int textX = wx + PAD + PREVIEW_SIZE + 14, textY = y + (row - small - compact - 4) / 2 + small;
                drawFitted(graphics, "#" + entry.id + " " + entry.name, textX, textY, ww - PREVIEW_SIZE - 36, entry.id == selectedId ? UiTheme.goldTitle : UiTheme.textBody, 1); drawFitted(graphics, entry.description, textX, textY + compact + 4, ww - PREVIEW_SIZE - 36, UiTheme.textLabel, 0);
            }
            if (filtered.isEmpty()) drawFitted(graphics, "No matches. Try a name or #id.", wx + PAD + 6, firstRowY + 10 + small, ww - PAD * 2 - 12, UiTheme.textDim, 1);
            graphics.drawHorizontalLine(wx + PAD, footerY, ww - PAD * 2, UiTheme.goldLine); drawFitted(graphics, "Selected: " + selectedId + " " + describeSelected(), wx + PAD + 2, footerY + compact + 6, ww - PAD * 2 - 4, UiTheme.goldTitle, 0); drawFitted(graphics, kindHint(), wx + PAD + 2, footerY + compact * 2 + 10, ww - PAD * 2 - 4, UiTheme.textDim, 0);
            // drawButton only registers a hit rectangle when the button is enabled, so a click on
            // a disabled Prev or Next does nothing.
            int buttonY = bottom - 30; drawButton(graphics, "previous", "Prev", wx + PAD, buttonY, scroll > 0, mx, my); drawButton(graphics, "next", "Next", wx + ww - PAD - 54, buttonY, scroll + page < filtered.size(), mx, my);
            // With scroll 20, page 10 and 25 matches, the text reads "21-25 / 25".
            String pageText = filtered.isEmpty() ? "0 / 0" : (scroll + 1) + "-" + Math.min(filtered.size(), scroll + page) + " / " + filtered.size(); drawFitted(graphics, pageText + "  Enter picks / Esc closes", wx + 70, bottom - 14, ww - 140, UiTheme.textLabel, 0);
        } finally { graphics.setClip(oldL, oldR, oldB, oldT); }
    }
    public boolean isOpen() { return open; }
    // key codes: 27 Esc, 65 A, 10/13 Enter, 38/40 Up/Down, 33/34 Page Up/Down, 36/35 Home/End, 8/127 Backspace/Delete
    public boolean handleKey(char typed, int code, boolean control) {
        if (!open) return false;
        // Escape closes without a pick; pendingPick keeps whatever it held before.
        if (code == 27 || typed == '\u001b') { reset(); return true; }
        // Ctrl+A arms replace mode. Any other control combination is swallowed with no effect.
        if (control) { if (code == 65 || typed == 'a' || typed == 'A' || typed == 1) replaceSearch = true; return true; }
        // Enter picks the entry under the cursor; with no matches it only consumes the key.
        if (code == 10 || code == 13 || typed == '\n' || typed == '\r') { if (!filtered.isEmpty()) select(filtered.get(cursor)); return true; }
        // On an empty list the inner minimum is -1 and the outer maximum brings the cursor back to
        // 0.
        if (code == 38 || code == 40) { cursor = Math.max(0, Math.min(filtered.size() - 1, cursor + (code == 38 ? -1 : 1))); clampScroll(); }
        else if (code == 33 || code == 34) scrollBy(code == 33 ? -1 : 1);
        else if (code == 36 || code == 35) { cursor = code == 36 ? 0 : Math.max(0, filtered.size() - 1); clampScroll(); }
        else if (code == 8 || code == 127 || typed == '\b') { setQuery(replaceSearch ? "" : (query.isEmpty() ? "" : query.substring(0, query.length() - 1))); replaceSearch = false; }
        else if (typed >= 32 && typed <= 126) setQuery((replaceSearch ? "" : query) + typed);
        // Backspace in replace mode empties the query and otherwise drops one character. Printable
        // ASCII is appended, or replaces the query in replace mode.
        return true;
    }
    /**
     * Only button 1 acts, and only after a draw has recorded a layout.
     */
    public boolean handleClick(int mx, int my, int button) {
        if (!open) return false;
        if (button != 1 || lastW <= 0) return true;
        // A click outside the last drawn panel closes it as the close button does.
        if (!inside(lastX, lastY, lastW, lastH, mx, my) || inside(actionRects.get("close"), mx, my)) { reset(); return true; }
        // Clicking the search box leaves replace mode without changing the query.
        if (inside(actionRects.get("search"), mx, my)) { replaceSearch = false; return true; }
        if (inside(actionRects.get("previous"), mx, my)) { scrollBy(-1); return true; }
        if (inside(actionRects.get("next"), mx, my)) { scrollBy(1); return true; }
        // The row comes from the vertical offset: with listY 100, rowHeight 42 and my 190, the row
        // is 2. The visible size check skips the empty rows of a short last page.
        if (inside(listX, listY, listW, listH, mx, my)) { int row = (my - listY) / rowHeight; if (row < visible.size()) select(visible.get(row)); }
        return true;
    }
    /**
     * Any value is accepted for id. applyFilter puts the cursor at 0, and the loop then moves it
     * to the entry with that id if it matches. clampScroll uses the page size from the previous
     * draw, which starts at 1.
     */
    public void open(PickerKind paletteKind, int id) {
        if (paletteKind == null) throw new IllegalArgumentException("palette kind is required");
        kind = paletteKind; selectedId = id; pendingPick = -1; query = ""; replaceSearch = false; sprites.clear(); rebuildEntries(); open = true; applyFilter();
        for (int i = 0; i < filtered.size(); i++) if (filtered.get(i).id == id) { cursor = i; break; } clampScroll();
    }
    /**
     * Returns -1 when nothing has been picked since the last call, so each pick is delivered once.
     */
    public int consumePick() { int value = pendingPick; pendingPick = -1; return value; }
    public void reset() { open = false; replaceSearch = false; clear(); }
    /**
     * Scans all entries, not only the filtered ones, so the footer names the selection even when
     * it is filtered out.
     */
    public String describeSelected() { for (Entry entry : all) if (entry.id == selectedId) return entry.name; return selectedId < 0 ? "None selected" : "Unknown definition " + selectedId; }
    /**
     * For walls, scenery and NPCs, a definition whose id differs from its index is skipped, so
     * entry ids always match lookup indices.
     */
    private void rebuildEntries() {
        all.clear();
        switch (kind) {
            // Surface entry 0 clears the overlay and uses the transparent marker for its preview.
            // Tile i becomes entry i + 1, so tile 0 is listed as id 1.
            case SURFACE: all.add(new Entry(0, "No overlay", "Reveal the base terrain colour", "clear remove none", 12345678, 12345678, 1, 1, null));
                for (int i = 0; i < Definitions.tileCount(); i++) { FloorDef floor = Definitions.getTile(i); if (floor != null) { String texture = describeTexture(floor.getTexture()); all.add(new Entry(i + 1, "Ground texture " + (i + 1) + " - " + texture, "TileDef " + i + " / type " + floor.getType() + " / " + (floor.getBlockingType() == 0 ? "walkable surface" : "blocking surface"), "overlay floor terrain " + texture, floor.getTexture(), floor.getTexture(), 1, 1, null)); } } break;
            // Front and rear texture names join the search text, so walls can be found by
            // material.
            case WALL: for (int i = 0; i < Definitions.wallCount(); i++) { Action wall = Definitions.getWall(i); if (wall != null && wall.id == i) all.add(new Entry(i, wall.getName(), "Height " + wall.getHeight() + " / type " + wall.getType() + " / " + joinOptions(wall.getCommand1(), wall.getCommand2()), wall.getDescription() + " wall door boundary " + describeTexture(wall.getFrontTexture()) + " " + describeTexture(wall.getBackTexture()), wall.getFrontTexture(), wall.getBackTexture(), 1, wall.getHeight(), null)); } break;
            // The footprint width and height feed the schematic drawn in drawPreview.
            case SCENERY: for (int i = 0; i < Definitions.objectCount(); i++) { ObjectDefinition object = Definitions.getObject(i); if (object != null && object.id == i) all.add(new Entry(i, object.getName(), object.getWidth() + "x" + object.getHeight() + " footprint / " + sanitize(object.getModelName()), object.getDescription() + " " + joinOptions(object.getCommand1(), object.getCommand2()), 0, 0, object.getWidth(), object.getHeight(), null)); } break;
            // The NPC definition is kept on the entry so drawPreview can render its sprite.
            case NPC: for (int i = 0; i < Definitions.npcCount(); i++) { NpcDef npc = Definitions.getNpc(i); if (npc != null && npc.id == i) all.add(new Entry(i, npc.getName(), joinOptions(npc.getCommand1(), npc.getCommand2()) + (npc.attackable ? " / attackable" : " / non-combat definition"), npc.getDescription(), 0, 0, 1, 1, npc)); } break;
        }
    }
    // 12345678 marks a transparent texture; negative values are packed 5-5-5 RGB colours
    private static String describeTexture(int texture) { if (texture == 12345678) return "Transparent"; if (texture >= 0) { TextureDef def = Definitions.getTexture(texture); if (def == null) return "Texture " + texture; String detail = sanitize(def.getDescription()); return sanitize(def.getName()) + (detail.isEmpty() ? "" : " / " + detail) + " (texture " + texture + ")"; } int rgb = -1 - texture, expanded = ((rgb >> 10) & 0x1f) << 19 | ((rgb >> 5) & 0x1f) << 11 | (rgb & 0x1f) << 3; String hex = Integer.toHexString(expanded).toUpperCase(Locale.ROOT); return "RGB " + "000000".substring(hex.length()) + hex; }
    /**
     * Every whitespace-separated term must match. A "#12" term needs an exact id, while a bare
     * "12" is a substring test, and because searchText starts with the id, ids 12, 120 and 312 all
     * match. An empty query keeps all entries, and scroll and cursor restart at the top.
     */
    private void applyFilter() { filtered.clear(); String normalized = query.trim().toLowerCase(Locale.ROOT); String[] terms = normalized.isEmpty() ? new String[0] : normalized.split("\\s+"); for (Entry entry : all) { boolean matched = true; for (String term : terms) matched &= term.startsWith("#") ? term.equals("#" + entry.id) : entry.searchText.contains(term); if (matched) filtered.add(entry); } cursor = 0; scroll = 0; clear(); }
    /**
     * An unchanged value returns early, leaving replace mode, cursor and scroll as they were.
     */
    public void setQuery(String value) { String cleaned = sanitize(value); if (cleaned.length() > QUERY_MAX) cleaned = cleaned.substring(0, QUERY_MAX); if (query.equals(cleaned)) return; query = cleaned; replaceSearch = false; applyFilter(); }
    /**
     * Moves by a whole page, and the cursor shifts by the distance actually scrolled. With 25
     * matches, page 10 and scroll 10, Next gives scroll 15 and moves the cursor down 5.
     */
    private void scrollBy(int direction) { int before = scroll; scroll = Math.max(0, Math.min(before + direction * page, Math.max(0, filtered.size() - page))); cursor = Math.max(0, Math.min(filtered.size() - 1, cursor + scroll - before)); clear(); }
    /**
     * The panel closes immediately after a pick; callers read the id through consumePick.
     */
    private void select(Entry entry) { pendingPick = selectedId = entry.id; reset(); }
    /**
     * Scroll is moved just enough to keep the cursor on screen, then clamped to the valid range.
     */
    private void clampScroll() { if (cursor < scroll) scroll = cursor; if (cursor >= scroll + page) scroll = cursor - page + 1; scroll = Math.max(0, Math.min(scroll, Math.max(0, filtered.size() - page))); clear(); }
    /**
     * Zeroing lastW disables clicks until the next draw lays the panel out again.
     */
    private void clear() { actionRects.clear(); visible.clear(); lastW = listW = 0; }
    /**
     * Buttons are a fixed 54 by 22 pixels, and hover shows only when the button is enabled.
     */
    private void drawButton(Graphics g, String id, String label, int x, int y, boolean enabled, int mx, int my) { int[] hit = rect(x, y, 54, 22); if (enabled) actionRects.put(id, hit); UiTheme.drawTabButton(g, x, y, 54, 22, label, enabled && inside(hit, mx, my), false, !enabled, 0); }
    /**
     * For NPCs the preview needs at least 12 sprite entries, all below the animation count. Any
     * failure, including a runtime exception while drawing, sets previewFailed so later frames
     * show "N/A" without retrying.
     */
    private void drawPreview(Graphics g, Entry entry, int x, int y, int size) {
        g.fillRectAlpha(x, y, size, size, UiTheme.fieldBg, 218); g.drawRect(x, y, size, size, UiTheme.fieldBorderIdle);
        // The footprint box is scaled to its longer side: in a 34-pixel preview a 2 by 1 object
        // gives a 26 by 13 box. At most seven grid lines are drawn per axis.
        if (kind == PickerKind.SCENERY) { int width = Math.max(1, entry.widthTiles), height = Math.max(1, entry.heightTiles), max = Math.max(width, height); int boxW = Math.max(3, (size - 8) * width / max), boxH = Math.max(3, (size - 8) * height / max); int boxX = x + (size - boxW) / 2, boxY = y + (size - boxH) / 2; g.fillRectAlpha(boxX, boxY, boxW, boxH, UiTheme.purpleSelect, 235); g.drawRect(boxX, boxY, boxW, boxH, UiTheme.goldLine); for (int i = 1; i < Math.min(8, width); i++) g.drawVerticalLine(boxX + i * boxW / width, boxY, UiTheme.purpleEdge, boxH); for (int i = 1; i < Math.min(8, height); i++) g.drawHorizontalLine(boxX, boxY + i * boxH / height, boxW, UiTheme.purpleEdge); }
        else if (kind == PickerKind.NPC) { if (entry.npcDefinition.sprites == null || entry.npcDefinition.sprites.length < 12) entry.previewFailed = true; if (!entry.previewFailed) for (int animation : entry.npcDefinition.sprites) if (animation >= Definitions.animationCount()) { entry.previewFailed = true; break; } if (entry.previewFailed) drawFitted(g, "N/A", x + 4, y + size / 2 + 4, size - 8, UiTheme.textDim, 0); else { try { int width = Math.max(1, (int) Math.min(size - 4L, Math.max(1L, entry.npcDefinition.getWidth()) * (size - 4) / Math.max(1, entry.npcDefinition.getHeight()))); client.drawNpcSprite(entry.npcDefinition, x + (size - width) / 2, y + 2, width, size - 4); } catch (RuntimeException failure) { entry.previewFailed = true; drawFitted(g, "N/A", x + 4, y + size / 2 + 4, size - 8, UiTheme.textDim, 0); } } }
        else if (kind == PickerKind.WALL) { int half = (size - 5) / 2; drawThumbnail(g, entry.frontTexture, x + 2, y + 4, half, size - 8); drawThumbnail(g, entry.backTexture, x + size / 2 + 1, y + 4, half, size - 8); }
        else drawThumbnail(g, entry.frontTexture, x + 2, y + 2, size - 4, size - 4);
    }
    /**
     * A negative texture is a packed colour whose three 5-bit channels are shifted up by 3. For
     * rgb 32767 each channel is 31, giving 0xF8F8F8.
     */
    private void drawThumbnail(Graphics g, int texture, int x, int y, int width, int height) {
        if (texture < 0) { int rgb = -1 - texture, color = ((rgb >> 10) & 31) << 19 | ((rgb >> 5) & 31) << 11 | (rgb & 31) << 3; g.fillRect(x, y, width, height, color); return; }
        // The transparent marker skips sprite lookup and draws a checkerboard with no "?" mark.
        Sprite image = texture == 12345678 ? null : sprite(g, texture);
        if (image != null) { g.drawScaledSprite(image, x, y, width, height, 0, 0, 0, false, 0, 1); return; }
        // checkerboard placeholder when no sprite is available
        for (int yy = 0; yy < height; yy += 5) for (int xx = 0; xx < width; xx += 5) g.fillRect(x + xx, y + yy, Math.min(5, width - xx), Math.min(5, height - yy), ((xx / 5 + yy / 5) & 1) == 0 ? UiTheme.voidBox : UiTheme.purpleEdge);
        if (texture != 12345678) drawFitted(g, "?", x + 2, y + height / 2 + 4, width - 4, UiTheme.textBody, 0);
    }
    /**
     * Blank or null options collapse, so two empty commands read "No interaction".
     */
    private static String joinOptions(String one, String two) { String a = sanitize(one), b = sanitize(two); if (a.isEmpty()) return b.isEmpty() ? "No interaction" : b; return a + (b.isEmpty() ? "" : " / " + b); }
    private String kindHint() { if (kind == PickerKind.SURFACE) return "Unlit material swatches; 0 clears the overlay."; if (kind == PickerKind.WALL) return "Front/rear material swatches; height is shown in the row."; if (kind == PickerKind.SCENERY) return "Footprint schematic + model name; not a 3D preview."; return "Existing NPC sprites; selection does not spawn an NPC."; }
    private String kindTitle() { if (kind == PickerKind.SURFACE) return "Choose a ground texture"; if (kind == PickerKind.WALL) return "Walls and doors"; if (kind == PickerKind.SCENERY) return "Scenery definitions"; return "NPC definitions"; }
    // truncates with "..." using a binary search on the rendered width
    private static void drawFitted(Graphics g, String text, int x, int y, int width, int color, int font) { if (width <= 0) return; if (g.stringWidth(font, text) > width) { if (g.stringWidth(font, "...") > width) return; int low = 0, high = text.length(); while (low < high) { int mid = (low + high + 1) / 2; if (g.stringWidth(font, text.substring(0, mid) + "...") <= width) low = mid; else high = mid - 1; } text = text.substring(0, low) + "..."; } g.drawString(text, x, y, color, font); }
    /**
     * Control characters, non-ASCII characters, '@' and '~' become spaces and null becomes empty,
     * so the output has the same length as the input.
     */
    private static String sanitize(String text) { if (text == null) return ""; StringBuilder out = new StringBuilder(text.length()); for (int i = 0; i < text.length(); i++) { char ch = text.charAt(i); if (ch < 32 || ch > 126 || ch == '@' || ch == '~') ch = ' '; out.append(ch); } return out.toString(); }
    private static int[] rect(int x, int y, int w, int h) { return new int[] { x, y, w, h }; }
    /**
     * The right and bottom edges are exclusive, and a missing rectangle such as an unregistered
     * button never matches.
     */
    private static boolean inside(int[] r, int px, int py) { return r != null && px >= r[0] && px < r[0] + r[2] && py >= r[1] && py < r[1] + r[3]; }
    private static boolean inside(int x, int y, int w, int h, int px, int py) { return px >= x && px < x + w && py >= y && py < y + h; }
    public enum PickerKind { SURFACE, WALL, SCENERY, NPC }
    /**
     * searchText is the lowercase id, name, description and keywords joined with spaces.
     * previewFailed is only ever set, and open builds fresh entries.
     */
    private static final class Entry { final int id, frontTexture, backTexture, widthTiles, heightTiles; final String name, description, searchText; final NpcDef npcDefinition; boolean previewFailed; Entry(int id, String rawName, String rawDetail, String keywords, int front, int back, int width, int height, NpcDef npc) { this.id = id; name = sanitize(rawName); description = sanitize(rawDetail); searchText = (this.id + " " + name + " " + description + " " + sanitize(keywords)).toLowerCase(Locale.ROOT); frontTexture = front; backTexture = back; widthTiles = width; heightTiles = height; npcDefinition = npc; } }
}
