/*
 * Draws an on-screen overlay for a staged minigame whose state arrives as "@vsgames@" text
 * messages, and turns clicks on its bridge buttons into strings passed to host.sendCommand.
 * applyServerUpdate checks each message field by field, parses the phase-specific payload through
 * resetState, and records the receive time and countdown deadline. render and clickRoom both call
 * updateLayout first, so drawing and hit-testing use the same panelRect and buttonRects. Nothing
 * is drawn or clickable unless isFresh holds, which means an update was accepted within the last
 * 45 seconds. During a mingle round the overlay also projects room door markers into the 3D scene,
 * and startRoomWalk can swing the camera over the arena.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.List;

import app.lighting.Collision;
import app.lighting.HeightField;
import graphics.Graphics;
import orsc.GameClient;
import app.history.Layout;
import app.history.UiTheme;

/**
 * Holds the last accepted server snapshot in plain fields plus the values parsed from its payload;
 * all of it is mutated on the caller's thread with no locking.
 */
public final class GameOverlay {
    private final GameClient host;
    /**
     * When set, setStatus still records the message but does not send it to the host.
     */
    private boolean suppressNotice;

    private boolean active;
    /**
     * Wall-clock time of the last accepted update; isFresh measures the 45-second expiry from it.
     */
    private long receivedAt;
    /**
     * Absolute end time of the countdown, or 0 when the server sent zero seconds; remainingSeconds
     * reads it.
     */
    private long deadline;
    /**
     * Starts at -1 so the first update, whose sequence number must be at least 0, is always newer;
     * equal numbers are still accepted.
     */
    private long lastSeq = -1L;
    private String phase = "";
    private String cue = "";
    private int joinedNow;
    private int capacity;
    private char tone = 'V';
    /**
     * Bit 4 enables the bridge buttons unless bit 1 is also set; bit 1 also dims the hint on the
     * results panel.
     */
    private int flags;
    private String nameText = "";
    private String hint = "";
    /**
     * Raw payload text that resetState re-parses according to phase.
     */
    private String payload = "";
    /**
     * Camera sweep length set by startRoomWalk, and zeroed when a sweep cannot start.
     */
    private int cooldown;

    private int row;
    private int pebbles;
    private int marks;
    private char leftTile = '-';
    private char rightTile = '-';
    private int groupSize;
    private int room;
    private int filled;
    private int[][] roomCells = new int[0][];
    /**
     * Screen hit data from the last drawRoomMap pass: rooms as {id, screenX, screenY, cardX,
     * cardY, cardW, cardH}, seals as {id, screenX, screenY, tileX, tileY}; render empties both
     * each frame.
     */
    private int[][] sealCells = new int[0][];
    private int[] roomIds = new int[0];
    private int[] roomCounts = new int[0];
    private boolean[] roomSealed = new boolean[0];

    private String statusText = "";

    // Panel rect computed by updateLayout(); shared by drawing and hit-testing.
    private final int[] panelRect = new int[4];
    // Four glass-bridge buttons in leap-left, pebble-left, pebble-right, leap-right order.
    private final int[][] buttonRects = new int[4][4];
    // Room door tiles as x, y offsets from the arena origin and the axis (0 = x, 1 = y) to center on.
    private static final int[][] TILE_SLOTS = {
        {17, 15, 0}, {23, 15, 0}, {29, 15, 0},
        {32, 17, 1}, {32, 23, 1}, {32, 29, 1},
        {29, 32, 0}, {23, 32, 0}, {17, 32, 0},
        {15, 29, 1}, {15, 23, 1}, {15, 17, 1}
    };
    /**
     * Indexed like buttonRects, so index i labels and keys the same button.
     */
    private static final String[] SIDE_LABELS = {"< LEAP", "< PEBBLE", "PEBBLE >", "LEAP >"};
    /**
     * Command sent by setStatus when lit button i is clicked.
     */
    private static final String[] CUE_KEYS = {"vg leap left", "vg pebble left", "vg pebble right", "vg leap right"};

    public GameOverlay(GameClient host) {
        this.host = host;
    }

    /**
     * Mingle-round panel: a group-size box on the left, a title and clock on the top row, then the
     * hint and a status line chosen by cue.
     */
    private void drawMingleBody(Graphics gfx, int x, int y, int w, int h, int a) {
        UiTheme.drawGlassPanel(gfx, x, y, w, h, 168);
        gfx.drawBoxEdge(x, y, w, h, a);
        gfx.drawBoxAlpha(x + 5, y + 5, 40, h - 10, UiTheme.voidBox, 200);
        gfx.drawBoxEdge(x + 5, y + 5, 40, h - 10, a);
        // Shows the group size only while hasGroupRules holds, so "-" appears during the song and
        // result cues.
        gfx.drawCenteredText(x + 25, hasGroupRules() ? String.valueOf(groupSize) : "-", a, 0, 7, y + 36);

        int clockX = x + w - 7;
        String clock = formatClock(remainingSeconds());
        int clockW = gfx.textWidth(1, clock);
        gfx.drawText(hasGroupRules() ? "PLAYERS PER ROOM" : "MINGLE", x + 53, y + 15, UiTheme.goldHeader, 0);
        gfx.drawText(clock, clockX - clockW, y + 15, remainingSeconds() <= 10 ? UiTheme.bad : UiTheme.goldTitle, 1);

        int textW = w - 61;
        gfx.drawText(fitText(gfx, getHint(), textW, 0), x + 53, y + 32, UiTheme.textBody, 0);
        // Cue takes priority; the room progress text only appears when no cue matched and a room
        // is set, so the RESULT hint shows only when room is 0.
        String status = "SONG".equals(cue) ? "All start together when it appears."
            : "CALL".equals(cue) ? "Wait at the shared start."
            : "SEALED".equals(cue) ? "Room " + room + " - safe this round."
            : room > 0 ? "Room " + room + ": " + filled + "/" + groupSize + " - seals when full." : "RESULT".equals(cue) ? hint : "Rooms seal at exactly " + groupSize + ".";
        gfx.drawText(fitText(gfx, status, textW, 0), x + 53, y + 49, "SEALED".equals(cue) ? UiTheme.good : UiTheme.textLabel, 0);
    }

    /**
     * Draws a labelled card and a door frame for each listed room whose door is on screen,
     * collecting the positions into roomCells and sealCells.
     */
    private void drawRoomMap(Graphics gfx) {
        if (!hasGroupRules() || host.getLocalPlayer() == null) return;
        HeightField hf = host.getHeightField();
        Collision col = host.getCollision();
        if (hf == null || col == null) return;
        // Converts the player's direction and kind values to a world tile: subtract 64, divide by
        // the tile size, then add the region origin.
        int x = (host.getLocalPlayer().direction - 64) / host.getTileSize() + host.getRegionX(), y = (host.getLocalPlayer().kind - 64) / host.getTileSize() + host.getRegionZ();
        if (!isInMingleZone(x, y)) return;

        List<int[]> rooms = new ArrayList<>();
        List<int[]> seals = new ArrayList<>();
        int[] out = new int[3];
        for (int i = 0; i < roomIds.length; i++) {
            int id = roomIds[i];
            // Ids outside 1..12 have no entry in TILE_SLOTS and are skipped.
            if (id < 1 || id > TILE_SLOTS.length) continue;
            int[] slot = TILE_SLOTS[id - 1];
            // Adds the arena origin (816, 3648) to the slot offsets, rebases them to the loaded
            // region and shifts by 64 along the slot's centering axis.
            int wx = (slot[0] + 816 - host.getRegionX()) * host.getTileSize() + (slot[2] == 0 ? 64 : 0);
            int wz = (slot[1] + 3648 - host.getRegionZ()) * host.getTileSize() + (slot[2] == 1 ? 64 : 0);
            // Skips doors outside the 95-tile region square or that fail to project; the elevation
            // is negated and lifted 8 more to set the marker height.
            if (wx < 0 || wz < 0 || wx >= 95 * host.getTileSize() || wz >= 95 * host.getTileSize() || !col.projectToScreen(wx, -hf.getElevation(wx, wz) - 8, wz, out)) continue;
            int sx = out[0], sy = out[1];
            // The bottom 20 pixels are excluded as well as anything off the game view.
            if (sx < 0 || sx >= host.getGameWidth() || sy < 0 || sy >= host.getGameHeight() - 20) continue;
            // Colour: a sealed room is good if it is the player's own and dim otherwise; any open
            // room is hot gold.
            int[] r = layoutRoomCard(host.getGameWidth(), host.getGameHeight(), sx, sy, panelRect); int c = roomSealed[i] ? id == room ? UiTheme.good : UiTheme.textDim : UiTheme.goldHot;
            int bx = r[0], lineStartY = sy - 18;
            UiTheme.drawGlassPanel(gfx, bx, r[1], r[2], r[3], 168); gfx.drawBoxEdge(bx, r[1], r[2], r[3], c);
            // The leader line starts at the card edge facing the door: the top edge when the card
            // sits below the point, otherwise the bottom edge.
            int cx = bx + r[2] / 2, attachY = r[1] > sy ? r[1] : r[1] + r[3];
            gfx.drawCenteredText(cx, "ROOM " + id, c, 0, 0, r[1] + 11); gfx.drawCenteredText(cx, roomStatus(i), UiTheme.textBody, 0, 0, r[1] + 24);
            gfx.drawLineAlpha(cx, attachY, sx, sy - 19, c, 220);
            // Two posts and a lintel outline the door; an X is added when the room is sealed or
            // during CALL.
            gfx.drawLineAlpha(sx - 6, sy, sx - 6, lineStartY, c, 255);
            gfx.drawLineAlpha(sx + 6, sy, sx + 6, lineStartY, c, 255);
            gfx.drawLineAlpha(sx - 6, lineStartY, sx + 6, lineStartY, c, 255);
            if (roomSealed[i] || "CALL".equals(cue)) { gfx.drawLineAlpha(sx - 5, sy - 2, sx + 5, sy - 16, c, 255); gfx.drawLineAlpha(sx + 5, sy - 2, sx - 5, sy - 16, c, 255); }
            rooms.add(new int[]{id, sx, sy, bx, r[1], r[2], r[3]});
            // Seal targets are only gathered for open rooms during SCRAMBLE.
            if (roomSealed[i] || !"SCRAMBLE".equals(cue)) continue;
            // Tile just outside the door, on the side the room faces.
            int xx = slot[0] + 816 + (id >= 4 && id <= 6 ? 1 : id >= 10 ? -2 : 0), yy = slot[1] + 3648 + (id <= 3 ? -2 : id >= 7 && id <= 9 ? 1 : 0);
            // For id 4, slot {32, 17} gives tile (849, 3665), one tile past the east door; it is
            // projected at its tile center and ground height.
            int px = (xx - host.getRegionX()) * host.getTileSize() + 64, pz = (yy - host.getRegionZ()) * host.getTileSize() + 64;
            if (col.projectToScreen(px, -hf.getElevation(px, pz), pz, out)) seals.add(new int[]{id, out[0], out[1], xx, yy});
        }
        roomCells = rooms.toArray(new int[rooms.size()][]); sealCells = seals.toArray(new int[seals.size()][]);
    }

    /**
     * Places a 56 by 28 room card beside screen point (sx, sy) away from the screen center, then
     * moves it below if it overlaps the occupied rectangle.
     */
    static int[] layoutRoomCard(int w, int h, int sx, int sy, int[] occupied) {
        // safeX is a reference y at h/2 + 40; dx and dy measure how far the point lies from the
        // screen center column and from that y.
        int safeX = h / 2 + 40, dx = sx - w / 2, dy = sy - safeX, ny = sy - 14;
        int nx = sx - 28;
        // When horizontal distance wins, the card goes left or right at sy - 14; otherwise it
        // stays centered on sx and goes above or below. Example: w 800, h 600, point (100, 300)
        // gives dx -300, dy -40, so the card lands at (36, 286).
        if (Math.abs(dx) > Math.abs(dy)) { nx = dx < 0 ? sx - 64 : sx + 8; } else { ny = dy < 0 ? sy - 50 : sy + 8; }
        nx = Math.max(4, Math.min(w - 60, nx));
        ny = Math.max(4, ny);
        // Standard rectangle overlap test against the panel; on overlap the card drops under the
        // panel, though never above sy + 8.
        if (nx < occupied[0] + occupied[2] && nx + 56 > occupied[0] && ny < occupied[1] + occupied[3] && ny + 28 > occupied[1]) {
            ny = Math.max(sy + 8, occupied[1] + occupied[3] + 4);
        }
        // The final y is capped at h - 32 so the card stays above the bottom edge.
        return new int[]{nx, Math.min(h - 32, ny), 56, 28};
    }

    private void setStatus(String message) {
        statusText = message;
        if (!suppressNotice) host.sendCommand(message);
    }

    /**
     * Returns s unchanged or null: null for null input, length over max, any character outside
     * printable ASCII, or '@', '~' and '|'; strict mode further allows only letters, digits and ,
     * ; . : -. An empty string passes.
     */
    private static String sanitizeText(String s, int max, boolean strict) {
        if (s == null || s.length() > max) return null;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            boolean wire = ch >= 0x20 && ch <= 0x7e && ch != '@' && ch != '~' && ch != '|';
            if (!wire || (strict && !Character.isLetterOrDigit(ch) && ch != ',' && ch != ';' && ch != '.' && ch != ':' && ch != '-')) return null;
        }
        return s;
    }

    /**
     * Returns v only when it equals one of the listed values, else null.
     */
    private static String matchOneOf(String v, String... values) {
        for (String candidate : values) if (candidate.equals(v)) return v;
        return null;
    }

    private int toneColor() {
        switch (tone) {
            case 'G': return UiTheme.good;
            case 'R': return UiTheme.flash;
            case 'W': return UiTheme.goldTitle;
            case 'A': return UiTheme.goldHot;
            case 'D': return UiTheme.textDim;
            default: return UiTheme.purpleFocus;
        }
    }

    /**
     * Throws for anything but one of G, R, A, D, V, W, which makes applyServerUpdate drop the
     * whole message.
     */
    private static char parseTone(String v) {
        if (v != null && v.length() == 1 && "GRADVW".indexOf(v.charAt(0)) >= 0) return v.charAt(0);
        throw new IllegalArgumentException("tone");
    }

    /**
     * Non-numeric input throws NumberFormatException and out-of-range input throws
     * IllegalArgumentException; both abort the update being parsed.
     */
    private static int parseBounded(String v, int min, int max) {
        int x = Integer.parseInt(v);
        if (x < min || x > max) throw new IllegalArgumentException("range");
        return x;
    }

    /**
     * Every phase except RESULTS uses the compact live layout, including LOBBY and an empty phase.
     */
    private boolean isLiveScreen() {
        return !"RESULTS".equals(phase);
    }

    /**
     * Fills out with the panel rect and buttons with four button rects; when not flagged the
     * buttons get zero width or height, so no click can land on them.
     */
    static void layoutPanel(int w, int top, int buttonH, boolean hasRoom, boolean flagged, boolean live, int[] out, int[][] buttons) {
        // Live width is 280, or 320 with buttons, capped at w - 16 and never below 1.
        int width = live ? Math.min(flagged ? 320 : 280, Math.max(1, w - 16)) : Math.min(320, Math.max(1, w - 16));
        // Example live with rooms and buttons at height 26: 22 + 36 + 32 = 90 pixels tall.
        int h = live ? (hasRoom ? 22 : 0) + 36 + (flagged ? buttonH + 6 : 0)
            : (hasRoom ? 108 : 86) + (flagged ? buttonH + 8 : 0);
        out[0] = Layout.centerX(w, width); out[1] = top; out[2] = width; out[3] = h;
        if (live) {
            // With width 320, bw = (320 - 16 - 12) / 4 = 73, so buttons start 8, 85, 162 and 239
            // pixels in and the last ends 8 short of the right edge.
            int inset = 8, gap = 4, bw = (width - inset * 2 - 12) / 4;
            for (int i = 0; i < 4; i++) {
                buttons[i][0] = out[0] + inset + i * (bw + gap);
                buttons[i][1] = out[1] + h - buttonH - gap;
                buttons[i][2] = flagged ? bw : 0;
                buttons[i][3] = flagged ? buttonH : 0;
            }
            return;
        }
        // The results layout pins the buttons 8 pixels above the bottom and keeps their width even
        // when they are hidden.
        int x = out[0] + 8, buttonY = out[1] + h - buttonH - 8; int gap = 4, bw = (width - 28) / 4;
        for (int i = 0; i < 4; i++) {
            buttons[i][0] = x + i * (bw + gap); buttons[i][1] = buttonY; buttons[i][2] = bw;
            buttons[i][3] = flagged ? buttonH : 0;
        }
    }

    /**
     * Fixed 58-pixel-tall panel that updateLayout substitutes during a mingle round, leaving
     * buttonRects as layoutPanel set them.
     */
    static void layoutSmallPanel(int screenW, int top, int[] out) {
        int w = Math.min(320, Math.max(1, screenW - 16));
        out[2] = w;
        out[0] = Layout.centerX(screenW, w);
        out[1] = top;
        out[3] = 58;
    }

    private boolean isBridgeFlagged() {
        return "BRIDGE".equals(phase) && (flags & 4) != 0 && (flags & 1) == 0;
    }

    private void drawButtons(Graphics gfx) {
        for (int i = 0; i < 4; i++) {
            int[] b = buttonRects[i];
            // An unlit button never shows its hover state and is drawn dimmed.
            boolean lit = isTileLit(i), over = UiTheme.containsPoint(b[0], b[1], b[2], b[3], host.getMouseX(), host.getMouseY());
            UiTheme.drawTabButton(gfx, b[0], b[1], b[2], b[3], SIDE_LABELS[i], over && lit, false, !lit, 1);
            // The underline is gold for the two left buttons and purple for the right ones, faint
            // when unlit.
            gfx.drawBoxAlpha(b[0] + 2, b[1] + b[3] - 4, b[2] - 4, 2, i < 2 ? UiTheme.goldHot : UiTheme.purpleBloom, lit ? 200 : 60);
        }
    }

    private void drawRoomTabs(Graphics gfx, int x, int y, int w) {
        // Tab width is capped at 34; for w 280 and 12 rooms it is (280 - 16 - 33) / 12 = 19,
        // giving a 261-pixel row centered in the panel.
        int n = roomIds.length, tw = Math.min(34, (w - 16 - (n - 1) * 3) / Math.max(1, n));
        int cellX = x + w / 2 - (tw * n + (n - 1) * 3) / 2;
        for (int i = 0; i < n; i++) {
            int tx = cellX + i * (tw + 3), cur = roomIds[i] == room ? 1 : 0;
            gfx.drawBoxAlpha(tx, y, tw, 18, roomSealed[i] ? UiTheme.goldLine : UiTheme.voidBox, 200); gfx.drawBoxEdge(tx, y, tw, 18, cur != 0 ? UiTheme.goldHot : roomSealed[i] ? UiTheme.goldTitle : UiTheme.voidLine);
            // A sealed tab reads "#id"; an open one reads "id:count".
            gfx.drawCenteredText(tx + tw / 2, roomSealed[i] ? "#" + roomIds[i] : roomIds[i] + ":" + roomCounts[i], roomSealed[i] ? UiTheme.goldTitle : UiTheme.textBody, 0, 0, y + 13);
        }
    }

    /**
     * Drops characters from the end until the text plus "..." fits; if nothing fits the result is
     * just "...".
     */
    private static String fitText(Graphics gfx, String text, int width, int font) {
        if (gfx.textWidth(font, text) <= width) return text;
        int n = text.length(); while (n > 0 && gfx.textWidth(font, text.substring(0, n) + "...") > width) n--;
        return text.substring(0, n) + "...";
    }

    /**
     * Clamps negatives to zero and pads seconds to two digits, so 125 becomes "2:05".
     */
    private static String formatClock(int seconds) { int s = Math.max(0, seconds); return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60; }

    private String buildTitle() {
        if ("REDLIGHT".equals(phase)) return "RED LIGHT, GREEN LIGHT";
        // Example: row 3, 2 pebbles, no marks gives "GLASS BRIDGE  ROW 3  PEBBLES 2".
        if ("BRIDGE".equals(phase))
            return "GLASS BRIDGE" + (row > 0 ? "  ROW " + row : "") + "  PEBBLES " + pebbles + (marks > 0 ? "  MARKS " + marks : "");
        if ("MINGLE".equals(phase)) return "MINGLE" + (groupSize > 0 ? "  GROUPS OF " + groupSize : "");
        if ("RESULTS".equals(phase)) return "RESULTS";
        return "LOBBY";
    }

    /**
     * Group rules apply only once a size is known and the cue is CALL, SCRAMBLE or SEALED.
     */
    private boolean hasGroupRules() { return groupSize > 0 && ("CALL".equals(cue) || "SCRAMBLE".equals(cue) || "SEALED".equals(cue)); }

    private void updateLayout() {
        // Buttons are at least 26 pixels tall, and the panel starts below the host's bar or at the
        // overlay top, whichever is lower.
        int buttonH = Math.max(26, host.getButtonHeight()), y = Math.max(host.getOverlayTop(), host.getBarBottom(56) + 2);
        layoutPanel(host.getGameWidth(), y, buttonH, roomIds.length > 0, isBridgeFlagged(), isLiveScreen(), panelRect, buttonRects);
        if (isMingleRound()) layoutSmallPanel(host.getGameWidth(), y, panelRect);
    }

    /**
     * A 25 by 25 tile square; its center tile (839, 3671) is the target startRoomWalk aims the
     * camera at.
     */
    static boolean isInMingleZone(int x, int y) { return x >= 827 && x <= 851 && y >= 3659 && y <= 3683; }

    /**
     * The larger of 3600 and two inverse-size terms, so smaller screens get longer values. Example
     * 800 by 600: 2171000 / 600 = 3618 beats 2048000 / 800 = 2560, giving 3618.
     */
    static int computeDuration(int w, int h) { return Math.max(3600, Math.max(2171000 / Math.max(200, h), 2048000 / Math.max(240, w))); }

    /**
     * Any value outside I, P, C, S, G, F and - becomes '-', with no exception.
     */
    private static char parseMark(String v) { return v != null && v.length() == 1 && "IPCSGF-".indexOf(v.charAt(0)) >= 0 ? v.charAt(0) : '-'; }

    /**
     * Clears all parsed values, then fills them from payload for BRIDGE or MINGLE; a malformed
     * number throws and leaves later fields at zero.
     */
    private void resetState() {
        row = pebbles = marks = 0; leftTile = rightTile = '-'; groupSize = room = filled = 0;
        roomIds = new int[0]; roomCounts = new int[0]; roomSealed = new boolean[0];
        if ("BRIDGE".equals(phase)) {
            // Needs at least 7 comma fields: 0 is the row, 2 pebbles, 3 marks, 5 and 6 the left
            // and right tile marks; fields 1 and 4 are not read.
            String[] p = payload.split(",", -1);
            if (p.length < 7) return;
            row = parseBounded(p[0], 0, 99); pebbles = parseBounded(p[2], 0, 99); marks = parseBounded(p[3], 0, 99);
            leftTile = parseMark(p[5]); rightTile = parseMark(p[6]);
        } else if ("MINGLE".equals(phase)) {
            // Format "size,room[,filled];entries". Example "6,3,2;1.4,2.6L" gives size 6, room 3,
            // filled 2, room 1 open with 4, and room 2 sealed with 6.
            String[] segments = payload.split(";", -1), head = segments[0].split(",", -1);
            if (head.length >= 2) {
                groupSize = parseBounded(head[0], 0, 99); room = parseBounded(head[1], 0, 99);
                if (head.length >= 3) filled = parseBounded(head[2], 0, 99);
            }
            if (segments.length <= 1 || segments[1].length() <= 0) return;
            // At most 12 entries are kept, matching TILE_SLOTS; a trailing "L" marks a room sealed
            // and is stripped before the id and count are split on '.'.
            String[] ids = segments[1].split(",", -1); int n = Math.min(ids.length, 12);
            roomIds = new int[n]; roomCounts = new int[n]; roomSealed = new boolean[n];
            for (int i = 0; i < n; i++) {
                String v = ids[i]; boolean sealed = v.endsWith("L"); if (sealed) v = v.substring(0, v.length() - 1);
                String[] bits = v.split("\\.", -1); roomIds[i] = parseBounded(bits[0], 1, 99); roomCounts[i] = bits.length > 1 ? parseBounded(bits[1], 0, 99) : 0; roomSealed[i] = sealed;
            }
        }
    }

    /**
     * Rounds up to whole seconds, so 10.2 seconds left shows as 11; an expired or unset deadline
     * gives 0.
     */
    private int remainingSeconds() { return deadline <= 0 ? 0 : (int) Math.max(0L, (deadline - System.currentTimeMillis() + 999L) / 1000L); }

    // Compact header panel for the live phases outside a mingle round.
    private void drawHeaderCard(Graphics gfx, int x, int y, int w, int h, int a) {
        // Red and green tones also frame the whole screen.
        if (tone == 'R' || tone == 'G') {
            // Red draws a 5-pixel band at alpha 200 and green a 3-pixel band at alpha 140; the
            // side strips skip the corners already covered by the top and bottom.
            int sw = host.getGameWidth(), sh = host.getGameHeight(), alpha = tone == 'R' ? 200 : 140;
            int band = tone == 'R' ? 5 : 3;
            gfx.drawBoxAlpha(0, 0, sw, band, a, alpha);
            gfx.drawBoxAlpha(0, sh - band, sw, band, a, alpha);
            gfx.drawBoxAlpha(0, band, band, sh - band * 2, a, alpha);
            gfx.drawBoxAlpha(sw - band, band, band, sh - band * 2, a, alpha);
        }
        UiTheme.drawGlassPanel(gfx, x, y, w, h, 168);
        gfx.drawBoxEdge(x, y, w, h, a);
        host.drawSprite("void-games-emblem.png", x + 5, y + 9, 18, 18);
        int rightX = x + w - 8;
        int secs = remainingSeconds();
        String joined = capacity > 0 ? joinedNow + "/" + capacity : "", clock = secs > 0 ? formatClock(secs) : "";
        // Width reserved on the right for the joined count and the clock so the name does not run
        // into them.
        int reserved = gfx.textWidth(0, joined) + (clock.isEmpty() ? 0 : gfx.textWidth(1, clock) + 8);
        gfx.drawText(fitText(gfx, nameText, w - 40 - reserved, 1), x + 28, y + 15, a, 1);
        if (!clock.isEmpty()) gfx.drawText(clock, rightX - gfx.textWidth(1, clock), y + 15, secs <= 10 ? UiTheme.bad : UiTheme.goldTitle, 1);
        if (!joined.isEmpty()) gfx.drawText(joined, rightX - gfx.textWidth(0, joined), y + 29, UiTheme.textLabel, 0);
        if (hint.length() > 0)
            gfx.drawText(fitText(gfx, hint, w - 40 - gfx.textWidth(0, joined), 0), x + 28, y + 29, UiTheme.textBody, 0);
        if (roomIds.length > 0) drawRoomTabs(gfx, x, y + 36, w);
        if (isBridgeFlagged()) drawButtons(gfx);
    }

    /**
     * Drops the snapshot entirely: the overlay goes inactive, and the next update with any
     * sequence number at least 0 is accepted.
     */
    public void reset() {
        active = false;
        lastSeq = -1L;
        phase = "";
        cue = "";
        joinedNow = capacity = flags = cooldown = 0;
        tone = 'V';
        nameText = hint = payload = "";
        deadline = receivedAt = 0L;
        resetState();
    }

    /**
     * Room card text: SEALED beats WAIT during CALL, and otherwise it shows that room's count
     * against the group size.
     */
    String roomStatus(int index) { return roomSealed[index] ? "SEALED" : "CALL".equals(cue) ? "WAIT" : "OPEN " + roomCounts[index] + "/" + groupSize; }

    /**
     * Starts a camera sweep over the arena center for a player inside the mingle zone; cooldown is
     * zeroed first so it stays 0 whenever the sweep cannot start.
     */
    public boolean startRoomWalk() {
        cooldown = 0;
        if (!isFresh() || !"MINGLE".equals(phase) || host == null || host.getLocalPlayer() == null || host.getHeightField() == null || host.getCollision() == null) return false;
        int x = (host.getLocalPlayer().direction - 64) / host.getTileSize() + host.getRegionX(), y = (host.getLocalPlayer().kind - 64) / host.getTileSize() + host.getRegionZ();
        if (!isInMingleZone(x, y)) return false;
        int wx = (839 - host.getRegionX()) * host.getTileSize() + 64, wz = (3671 - host.getRegionZ()) * host.getTileSize() + 64;
        int duration = computeDuration(host.getGameWidth(), host.getGameHeight());
        cooldown = duration;
        Collision col = host.getCollision(); int now = duration + 4000;
        // Clip and fog distances are only ever raised, to duration plus 4000 and 3000, so the
        // sweep is not cut off by a shorter view range.
        col.farClip = Math.max(col.farClip, now); col.farClipFlat = Math.max(col.farClipFlat, now);
        col.fogDistance = Math.max(col.fogDistance, duration + 3000);
        col.setCamera(wx, -host.getHeightField().getElevation(wx, wz) - 500, wz, 912, 512, 0, duration);
        return true;
    }

    /**
     * Leap buttons 0 and 3 check their own side's mark for I, P or F; the two pebble buttons need
     * pebbles left and both marks equal to I.
     */
    boolean isTileLit(int buttonIndex) {
        char mark = buttonIndex < 2 ? leftTile : rightTile;
        return buttonIndex == 0 || buttonIndex == 3 ? mark == 'I' || mark == 'P' || mark == 'F' : pebbles > 0 && leftTile == 'I' && rightTile == 'I';
    }

    /**
     * Recomputes the layout so hits match what was last drawn; a click on any button is consumed
     * even when unlit, but only a lit one sends its command. Returns whether the click fell inside
     * the panel.
     */
    public boolean clickRoom() {
        if (!isFresh() || host == null) return false;
        updateLayout();
        if (isBridgeFlagged()) {
            for (int i = 0; i < 4; i++) {
                int[] button = buttonRects[i];
                if (host.isClickInside(button[0], button[1], button[2], button[3])) {
                    if (isTileLit(i)) setStatus(CUE_KEYS[i]);
                    return true;
                }
            }
        }
        return host.isClickInside(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
    }

    /**
     * Outside a mingle round the server hint passes through in MINGLE only; SCRAMBLE and any
     * unmatched cue get the click prompt.
     */
    public String getHint() {
        if (!"MINGLE".equals(phase)) return "";
        if (!isMingleRound()) return hint;
        if ("SONG".equals(cue)) return "Watch here for the required count.";
        if ("CALL".equals(cue)) return "Ready - doors open together.";
        if ("SEALED".equals(cue)) return "SEALED - your group is complete.";
        if ("RESULT".equals(cue)) return "Round over";
        return "Click/tap floor in an OPEN room.";
    }

    /**
     * Returns true for every message with the prefix, so the caller treats it as handled even when
     * it is rejected. The 13 fields after "v1|s" are sequence, phase, cue, seconds, joined,
     * capacity, tone, flags, name, hint and payload.
     */
    public boolean applyServerUpdate(String msg) {
        if (msg == null || !msg.startsWith("@vsgames@")) return false;
        if (msg.length() > 260) return true;
        String[] p = msg.substring(9).split("\\|", -1);
        if (p.length < 2 || !"v1".equals(p[0])) return true;
        if (p.length == 2 && "end".equals(p[1])) { reset(); return true; }
        if (p.length != 13 || !"s".equals(p[1])) return true;
        try {
            long seq = Long.parseLong(p[2]); String nextPhase = matchOneOf(p[3], "LOBBY", "REDLIGHT", "BRIDGE", "MINGLE", "RESULTS"), nextCue = sanitizeText(p[4], 12, false);
            int seconds = parseBounded(p[5], 0, 3600), joined = parseBounded(p[6], 0, 999), nextCapacity = parseBounded(p[7], 0, 999), nextFlags = parseBounded(p[9], 0, 255);
            char nextTone = parseTone(p[8]);
            String nextName = sanitizeText(p[10], 24, false), nextHint = sanitizeText(p[11], 64, false), nextPayload = sanitizeText(p[12], 110, true);
            if (seq < 0 || nextPhase == null || nextCue == null || nextName == null || nextHint == null || nextPayload == null || seq < lastSeq) return true;
            // The payload is parsed first on a throwaway instance, so a payload that throws is
            // caught before any field of this overlay changes.
            GameOverlay probe = new GameOverlay(host); probe.phase = nextPhase; probe.payload = nextPayload; probe.resetState();
            lastSeq = seq; phase = nextPhase; cue = nextCue; joinedNow = joined; capacity = nextCapacity; tone = nextTone; flags = nextFlags; nameText = nextName; hint = nextHint; payload = nextPayload;
            resetState(); long now = System.currentTimeMillis();
            // A zero-second countdown leaves no deadline, and the clock is then hidden.
            deadline = seconds > 0 ? now + (long) seconds * 1000L : 0L; receivedAt = now; active = true;
        } catch (RuntimeException ignored) {}
        return true;
    }

    /**
     * Also false when the clock reads earlier than receivedAt.
     */
    public boolean isFresh() {
        if (!active) return false;
        long age = System.currentTimeMillis() - receivedAt;
        return age >= 0 && age <= 45000L;
    }

    /**
     * True only in MINGLE with one of the five round cues; other cues use the live header layout.
     */
    boolean isMingleRound() { return "MINGLE".equals(phase) && ("SONG".equals(cue) || "CALL".equals(cue) || "SCRAMBLE".equals(cue) || "SEALED".equals(cue) || "RESULT".equals(cue)); }

    /**
     * Returns whether anything was drawn; the room hit arrays are cleared up front so stale
     * positions never outlive a frame.
     */
    public boolean render() {
        roomCells = new int[0][];
        sealCells = new int[0][];
        if (!isFresh() || host == null || host.getGraphics() == null) return false;
        updateLayout();
        Graphics gfx = host.getGraphics();
        int x = panelRect[0], y = panelRect[1], w = panelRect[2], h = panelRect[3], a = toneColor();
        if (isMingleRound()) { drawRoomMap(gfx); drawMingleBody(gfx, x, y, w, h, a); return true; }
        if (isLiveScreen()) { drawHeaderCard(gfx, x, y, w, h, a); return true; }
        UiTheme.drawGlassPanel(gfx, x, y, w, h, 168);
        if (tone == 'R' || tone == 'G') { gfx.drawBoxEdge(x + 1, y + 1, w - 2, h - 2, a); gfx.drawBoxEdge(x + 2, y + 2, w - 4, h - 4, a); }
        gfx.drawBoxAlpha(x + 3, y + 3, 4, h - 6, a, 200);
        host.drawSprite("void-games-emblem.png", x + 11, y + 6, 26, 26);
        gfx.drawText("VOID GAMES", x + 42, y + 17, UiTheme.goldHeader, 1);
        gfx.drawText(fitText(gfx, buildTitle(), w - 130, 0), x + 42, y + 30, UiTheme.textLabel, 0);
        int secs = remainingSeconds();
        if (secs > 0) { String t = formatClock(secs); gfx.drawText(t, x + w - 10 - gfx.textWidth(4, t), y + 19, secs <= 10 ? UiTheme.bad : UiTheme.goldTitle, 4); }
        if (capacity > 0 && !"RESULTS".equals(phase)) { String t = joinedNow + " / " + capacity + ("LOBBY".equals(phase) ? " JOINED" : " LEFT"); gfx.drawText(t, x + w - 10 - gfx.textWidth(0, t), y + 31, UiTheme.textLabel, 0); }
        gfx.drawLineHoriz(x + 10, y + 36, w - 20, UiTheme.voidLine);
        // Step down the name font until it fits.
        int nameFont = gfx.textWidth(7, nameText) > w - 24 ? 5 : 7;
        // Font 7 first, then 5, then 4 with no further check, so a very long name can still
        // overflow.
        if (gfx.textWidth(nameFont, nameText) > w - 24) nameFont = 4;
        gfx.drawCenteredText(x + w / 2, nameText, a, 0, nameFont, y + 63);
        // Flag bit 1 dims the hint.
        if (hint.length() > 0) gfx.drawCenteredText(x + w / 2, fitText(gfx, hint, w - 20, 0), (flags & 1) != 0 ? UiTheme.textDim : UiTheme.textBody, 0, 0, y + 78);
        // Rooms and buttons are placed below the fixed 86-pixel header block.
        y += 86;
        if (roomIds.length > 0) drawRoomTabs(gfx, x, y, w);
        if (isBridgeFlagged()) drawButtons(gfx);
        return true;
    }
}
