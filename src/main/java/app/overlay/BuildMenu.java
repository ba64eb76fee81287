/*
 * Runs a build-mode overlay for a game client. Each render pass lays out a pill toggle and a side
 * panel, then draws either a filtered piece catalogue with chip tabs or a scrolling materials
 * sheet for the held piece. It records every hit rectangle so that onClick, onScroll and the drag
 * handler can map input back to actions. Player actions become byte packets from
 * LayoutSyncState.encodeCommand sent through the host, and one pending request blocks new ones
 * until a result arrives through handleCommand or two seconds pass. Results are applied to the
 * shared LayoutSyncState model and then reconciled with the local selection in applyResult, while
 * toJson embeds the layout fragment that render last built.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.state.MessageType;
import data.Definitions;
import model.ObjectDefinition;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;

// Build-mode overlay: lays out the build pill, the piece catalogue and the piece
// details panel, and sends construction requests. Layout changes arrive through
// handleCommand.
public final class BuildMenu
        implements LayoutSyncState.FootprintProvider, LayoutSyncState.PlacementChecker {
    /**
     * Supplies input state, inventory counts, tile checks, item icon drawing and packet sending;
     * every query about the game world goes through it.
     */
    private final GameClient host;
    /**
     * Holds the server-driven layout: catalogue, groups, placements and sequence numbers. This
     * class keeps only selection, target and screen layout around it.
     */
    private final LayoutSyncState model = new LayoutSyncState();

    /**
     * Index into model.getGroups() of the active chip, or -1 for the All chip; chip i in the strip
     * maps to category i - 1.
     */
    private int categoryIndex = -1;
    /**
     * First catalogue row shown. Each draw clamps it to 0 through the filtered count minus
     * visibleRows, so scroll handlers may overshoot it until then.
     */
    private int scrollRow;
    private int visibleRows;
    /**
     * Horizontal chip-strip offset in pixels, kept within 0 and chipScrollMax as last computed by
     * drawChips.
     */
    private int chipScroll;
    private int chipScrollMax;
    /**
     * Catalogue index of the held piece, or -1. placementIndex is the id of an existing placement
     * being moved, or -1 when the held piece is a new build.
     */
    private int selectedIndex = -1;
    private int placementIndex = -1;
    /**
     * Facing for non-wall pieces, kept in 0 to 7 and stepped by 2, so it cycles 0, 2, 4, 6.
     */
    private int rotation;
    /**
     * Set by selectCategory and consumed by the next drawChips, which scrolls the strip so the
     * chosen chip is fully in view.
     */
    private boolean scrollToSelected;

    /**
     * Each layout pass clears these flags and the draw step that actually paints an element sets
     * its flag again. Click and scroll handling only trusts a rectangle while its flag is set.
     */
    private boolean panelVisible;
    private boolean pillVisible;
    private boolean toastVisible;
    /**
     * Line offset of the details sheet, clamped by drawDetails; it is reset to 0 whenever a
     * different piece is chosen.
     */
    private int panelScroll;

    /**
     * Tile the held piece would go to. For wall pieces targetEdge is 1 or 0 and selects which
     * neighbouring tile isTileOpen checks.
     */
    private boolean hasTarget;
    private int targetX;
    private int targetY;
    private int targetEdge;
    /**
     * A candidate tile reported by setPick, kept apart from the target until acceptPick copies it
     * across.
     */
    private boolean pickActive;
    private int pickX;
    private int pickY;
    private int pickEdge;
    /**
     * Result code of the last model.checkPlacement call. 0 means the target is valid; any other
     * value is turned into text by describeRejection.
     */
    private int placeCheck;
    /**
     * Counts sampled while building the details sheet, indexed like the piece's material and tool
     * arrays, so detailsJson reports the same numbers that were drawn.
     */
    private int[] materialHave = new int[0];
    private int[] toolCarried = new int[0];
    /**
     * Parallel lists for the details sheet: each wrapped line's text, colour, item icon (-1 for
     * none) and screen rectangle (null when scrolled out of view).
     */
    private final List lineTexts = new ArrayList();
    private final List lineColors = new ArrayList();
    private final List lineIcons = new ArrayList();
    private final List lineRects = new ArrayList();
    /**
     * Copy of panelScroll taken after clamping, read by detailsJson.
     */
    private int linesScroll;
    /**
     * Pairs of screen x and y per display entry, with -1 meaning no position sampled yet; grown by
     * setDisplayScreen.
     */
    private int[] displayScreens = new int[0];
    /**
     * Pairs a piece index with its details JSON, so that buildJson can recognise and skip a
     * snapshot left over from another selection.
     */
    private static final class DetailsSnapshot {
        final int index;
        final String json;

        DetailsSnapshot(int index, String json) {
            this.index = index;
            this.json = json;
        }
    }

    /**
     * Published as one reference, so a reader on another thread sees either the old snapshot or
     * the new one, never an index from one with text from the other.
     */
    private volatile DetailsSnapshot details;

    /**
     * Kind of the one request awaiting a reply, or -1. pendingSince is its send time, used for the
     * two-second timeout in isPending.
     */
    private int pendingAction = -1;
    private long pendingSince;
    /**
     * Last message text and the time it was shown. It stays visible for MESSAGE_DURATION, and a
     * click on the toast clears the text early.
     */
    private String messageText = "";
    private long messageTime;
    /**
     * JSON fragment describing the laid-out overlay, rebuilt by render and spliced into the middle
     * of toJson. It starts with a comma and ends by closing the buttons object, and this default
     * describes every element as hidden; reset restores the same text.
     */
    private volatile String stateJson =
            ",\"selectedCategory\":\"All\",\"scrollRow\":0,\"visibleRows\":0,"
                    + "\"pillVisible\":false,\"pillLabel\":\"Build\",\"pill\":null,"
                    + "\"panelVisible\":false,\"panel\":null,"
                    + "\"close\":null,\"list\":null,\"chipStrip\":null,"
                    + "\"backToPieces\":null,\"details\":null,"
                    + "\"chipLeft\":null,\"chipRight\":null,"
                    + "\"chips\":[],\"rows\":[],\"buttons\":{\"place\":null,"
                    + "\"rotate\":null,\"cancel\":null}";

    /**
     * Each rectangle array holds x, y, width and height. A zero width or height marks it hidden,
     * which both rectContains and jsonRect honour.
     */
    private final int[] pillRect = new int[4];
    private final int[] panelRect = new int[4];
    private final int[] closeRect = new int[4];
    private final int[] chipStripRect = new int[4];
    private final int[] chipLeftRect = new int[4];
    private final int[] chipRightRect = new int[4];
    private final int[] listRect = new int[4];
    private final int[] backRect = new int[4];
    private final int[] toastRect = new int[4];
    private final int[] placeRect = new int[4];
    private final int[] rotateRect = new int[4];
    private final int[] cancelRect = new int[4];
    /**
     * drawChips fills these together. chipRects and chipCategories list only hit-testable chips,
     * while chipOffsets holds the left offset of every chip within the strip content.
     */
    private final List chipRects = new ArrayList();
    private final List chipCategories = new ArrayList();
    private final List chipOffsets = new ArrayList();
    /**
     * Rows drawn this frame and the catalogue index behind each, in the same order, so a hit on
     * rowRects[i] selects rowPieceIndices[i].
     */
    private final List rowRects = new ArrayList();
    private final List rowPieceIndices = new ArrayList();
    /**
     * Catalogue indices that pass the current category filter, rebuilt by each drawPieceList.
     */
    private final List filteredIndices = new ArrayList();
    /**
     * Size of one scroll step for dragList: 36 pixels or the touch size plus 2 in the catalogue,
     * and 16 pixels in the details sheet.
     */
    private int rowHeight = 36;
    /** When set, packets are logged as intercepted instead of being sent. */
    private boolean fixture;
    /**
     * When 0 or more, this value replaces the host's level in getLevel.
     */
    private int levelOverride = -1;
    private boolean touchMode;
    /**
     * Counts of packets handed to the host and of packets only logged in fixture mode, both
     * reported by toJson.
     */
    private int sentCount;
    private int interceptedCount;
    /**
     * Timeouts in milliseconds: a pending request expires after 2 s, a message shows for 4.5 s,
     * and sendPing sends at most once per second.
     */
    private static final long PENDING_TIMEOUT = 2000L;
    private static final long MESSAGE_DURATION = 4500L;
    private static final long PING_INTERVAL = 1000L;
    private long lastSendTime;
    /**
     * Screen position of the ghost, set by the host and only echoed in toJson; it is -1 until set.
     */
    private int screenX = -1;
    private int screenY = -1;
    /**
     * Holds up to 16 of the most recent JSON records of sent or intercepted packets, oldest first.
     */
    private final List transportLog = new ArrayList();

    /**
     * Drag-to-scroll state: dragLastY is the previous pointer y, and dragRemainder holds pixels
     * not yet turned into whole steps.
     */
    private boolean dragging;
    private int dragLastY;
    private int dragRemainder;

    public BuildMenu(GameClient host) { this.host = host; }

    /**
     * When touch mode is forced, touch sizing never drops below 48 pixels; otherwise the host's
     * touch target size is used as it is.
     */
    private int uiScale() {
        return touchMode ? Math.max(48, this.host.getTouchTargetSize()) : this.host.getTouchTargetSize();
    }

    /**
     * Recording the time here starts the timeout that isPending checks.
     */
    private void markPending(int kind) { pendingAction = kind; pendingSince = System.currentTimeMillis(); }
    private void clearPending() { pendingAction = -1; }

    /**
     * Public wrapper so callers can build the same byte packet without sending it.
     */
    public static byte[] encodePacket(int kind, int enabled, long version, long placeId,
            int pieceId, int x, int y, int rotationValue) {
        return LayoutSyncState.encodeCommand(kind, enabled, version, placeId, pieceId, x, y, rotationValue);
    }

    /**
     * Encodes and sends one request. It returns false without any bookkeeping when encoding yields
     * null or the host refuses the packet. In fixture mode nothing is sent, yet the packet still
     * counts and is logged, so callers treat it as sent and mark it pending.
     */
    private boolean sendAction(int kind, int enabled, long version, long placeId,
            int pieceId, int x, int y, int rotationValue) {
        byte[] packet = encodePacket(kind, enabled, version, placeId, pieceId, x, y, rotationValue);
        if (packet == null) return false;
        boolean intercepted = this.fixture;
        if (!intercepted) {
            if (!this.host.sendPacket(packet)) return false;
        }
        if (intercepted) interceptedCount++;
        else sentCount++;

        // Renders each byte as two lowercase hex digits. Masking with 0xFF undoes sign extension,
        // so byte -1 becomes ff rather than a negative value.
        StringBuilder packetHex = new StringBuilder(packet.length * 2);
        for (int value : packet) {
            int unsigned = value & 0xFF;
            packetHex.append(Character.forDigit(unsigned >> 4, 16));
            packetHex.append(Character.forDigit(unsigned & 0x0F, 16));
        }
        transportLog.add("{\"action\":" + kind + ",\"length\":" + packet.length + ",\"hex\":\""
                + packetHex + "\",\"intercepted\":" + intercepted + "}");
        while (transportLog.size() > 16) transportLog.remove(0);
        return true;
    }

    /**
     * Sends an empty kind-0 request, throttled by lastSendTime. A call 400 ms after the previous
     * ping does nothing, while one 1000 ms or more later sends. lastSendTime advances even if the
     * send fails.
     */
    public void sendPing() {
        long now = System.currentTimeMillis();
        if (now - this.lastSendTime < PING_INTERVAL) return;
        this.lastSendTime = now;
        sendAction(0, 0, 0L, 0L, 0, 0, 0, 0);
    }

    /**
     * The overlay counts as busy while build mode is on or model.isHereActive() holds; layout
     * draws the pill and panel only then.
     */
    public boolean isBusy() { return this.model.isModeEnabled() || this.model.isHereActive(); }
    public boolean hasActivity() { return isBusy() || hasRecentMessage(); }
    public boolean isBuildMode() { return this.model.isModeEnabled(); }
    public boolean hasSelectedPiece() { return this.selectedIndex >= 0 && this.model.isModeEnabled(); }
    /**
     * A ghost is shown only when a piece is held in build mode and the target passes isTileOpen.
     * The placement check result does not hide it; it only feeds isValid.
     */
    public boolean hasGhost() {
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        return piece != null && this.model.isModeEnabled() && this.hasTarget
                && isTileOpen(piece, this.targetX, this.targetY, this.targetEdge);
    }
    public int getTargetX() { return this.targetX; }
    public int getTargetY() { return this.targetY; }
    /**
     * Walls report their edge and other pieces their facing.
     */
    public int getTargetRotation() {
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        return piece != null && piece.wall ? this.targetEdge : (this.rotation & 7);
    }
    public boolean isValid() { return this.placeCheck == 0; }
    /**
     * Footprint of the ghost in tiles: the definition's width and height, passed through
     * rotatedSize for the facing. Walls, and the case with nothing held, report 1 by 1.
     */
    public int[] getGhostFootprint() {
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        if (piece != null && !piece.wall) {
            return LayoutSyncState.rotatedSize(getFootprint(piece.modelId), this.rotation);
        }
        return new int[] { 1, 1 };
    }
    /**
     * Reads the size from the object definition for modelId. It returns null when modelId is
     * negative, no definitions are loaded, the lookup is null, or the returned definition carries
     * a different id.
     */
    @Override public int[] getFootprint(int modelId) {
        if (modelId < 0 || Definitions.objectCount() == 0) return null;
        ObjectDefinition def = Definitions.getObject(modelId);
        return def == null || def.id != modelId ? null : new int[] { def.getWidth(), def.getHeight() };
    }
    public int getRowHeight() { return this.rowHeight; }
    /**
     * Reading this has a side effect. Once more than 2000 ms have passed since markPending, the
     * pending kind is cleared and false is returned, so a lost reply cannot block requests
     * forever.
     */
    public boolean isPending() {
        if (this.pendingAction < 0) return false;
        if (System.currentTimeMillis() - this.pendingSince > PENDING_TIMEOUT) {
            this.pendingAction = -1;
            return false;
        }
        return true;
    }

    /**
     * Returns every field to its starting value, including switches such as fixture, levelOverride
     * and touchMode, the transport log and the counters. The stateJson literal must stay identical
     * to the field initializer.
     */
    public void reset() {
        this.model.reset();
        clearSelection();
        this.categoryIndex = -1;
        this.scrollRow = 0;
        this.chipScroll = 0;
        this.hasTarget = false;
        this.pickActive = false;
        this.scrollToSelected = false;
        this.pendingAction = -1;
        this.messageText = "";
        this.messageTime = 0;
        this.fixture = false;
        this.levelOverride = -1;
        this.touchMode = false;
        this.dragging = false;
        this.placeCheck = 0;
        this.displayScreens = new int[0];
        this.transportLog.clear();
        this.sentCount = 0;
        this.interceptedCount = 0;
        this.toastVisible = false;
        this.panelVisible = false;
        this.pillVisible = false;
        this.stateJson = ",\"selectedCategory\":\"All\",\"scrollRow\":0,\"visibleRows\":0,"
                + "\"pillVisible\":false,\"pillLabel\":\"Build\",\"pill\":null,"
                + "\"panelVisible\":false,\"panel\":null,"
                + "\"close\":null,\"list\":null,\"chipStrip\":null,"
                + "\"backToPieces\":null,\"details\":null,"
                + "\"chipLeft\":null,\"chipRight\":null,"
                + "\"chips\":[],\"rows\":[],\"buttons\":{\"place\":null,"
                + "\"rotate\":null,\"cancel\":null}";
    }

    /**
     * Returns false only for text that is not a layout message. A message that makes applyMessage
     * or applyResult throw a RuntimeException is still reported as handled, and it keeps whatever
     * state changed before the throw.
     */
    public boolean handleCommand(String command) {
        if (!LayoutSyncState.isLayoutMessage(command)) return false;
        try { applyResult(this.model.applyMessage(command)); }
        catch (RuntimeException ignored) { }
        return true;
    }

    /**
     * Turns build mode on or off with a kind-1 request carrying enabled 1 or 0. Calls made while a
     * request is pending are dropped. When disabling, the selection is dropped first, even if the
     * send then fails.
     */
    public void setActive(boolean enable) {
        if (isPending()) return;
        if (!enable) clearSelection();
        if (sendAction(1, enable ? 1 : 0, 0, 0, 0, 0, 0, 0)) markPending(1);
    }

    /**
     * Leaves the target and category untouched, so a new selection can reuse the last tile.
     */
    public void clearSelection() {
        this.selectedIndex = -1;
        this.placementIndex = -1;
        this.rotation = 0;
        this.panelScroll = 0;
    }

    /**
     * Ignores indices the model has no piece for. Choosing the same catalogue piece again keeps
     * its facing and details scroll; switching pieces, or switching away from moving a placement,
     * resets both. The target moves to the hovered tile when there is none or it lies outside the
     * allowed area, and a negative hover coordinate leaves no target.
     */
    public void selectPiece(int index) {
        if (this.model.getPiece(index) == null) return;
        boolean keep = this.selectedIndex == index && this.placementIndex < 0;
        if (!keep) this.panelScroll = 0;
        this.selectedIndex = index;
        this.placementIndex = -1;
        if (!keep) this.rotation = 0;
        if (!this.hasTarget || !this.model.isAllowedAt(this.targetX, this.targetY)) {
            this.targetX = this.host.getHoverTileX();
            this.targetY = this.host.getHoverTileY();
            this.targetEdge = 0;
            this.hasTarget = this.targetX >= 0 && this.targetY >= 0;
        }
        refreshCheck();
    }

    /**
     * Walls cannot turn. Other pieces advance two steps, so 6 becomes (6 + 2) & 7 = 0, and then
     * the placement check is run again.
     */
    public void rotateSelected() {
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        if (piece == null || piece.wall) return;
        this.rotation = (this.rotation + 2) & 7;
        refreshCheck();
    }

    /**
     * Must run again whenever the piece, target, facing or edge changes. With nothing held or no
     * target it reports 0, so no rejection text shows. This object serves as both the footprint
     * provider and the placement checker.
     */
    public void refreshCheck() {
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        if (piece == null || !this.hasTarget) { this.placeCheck = 0; return; }
        this.placeCheck = this.model.checkPlacement(piece, this.targetX, this.targetY,
                piece.wall ? this.targetEdge : this.rotation,
                this.placementIndex, this, this);
    }

    /**
     * Passes when the tile itself is allowed. A wall may also sit on the border of an allowed
     * tile: edge 1 checks the tile at x - 1, and any other edge checks the tile at y - 1.
     */
    private boolean isTileOpen(LayoutSyncState.PieceSpec piece, int x, int y, int edge) {
        if (this.model.isAllowedAt(x, y)) return true;
        if (!piece.wall) return false;
        return edge == 1 ? this.model.isAllowedAt(x - 1, y) : this.model.isAllowedAt(x, y - 1);
    }

    /**
     * Sends a build (kind 2 with the catalogue piece id) or, while moving a placement, a set-down
     * (kind 3 with the placement id); both are stamped with the model's last sequence. It is
     * refused when nothing is held, build mode is off, no sequence is known yet or a request is
     * pending.
     */
    public boolean placeAt(int tileX, int tileY, int edge) {
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        if (piece == null || !this.model.isModeEnabled() || !this.model.hasSequence()
                || isPending()) return false;
        // A locked piece can be moved once placed, but it cannot be built new.
        if (piece.specialFlag && this.placementIndex < 0) {
            showMessage("Study the blueprint before you build the "
                    + piece.key.toLowerCase() + ".");
            return false;
        }
        this.targetX = tileX;
        this.targetY = tileY;
        // Only 1 selects edge 1 and any other value becomes 0. For non-wall pieces the edge
        // argument is ignored and the current facing is sent.
        if (piece.wall) this.targetEdge = edge == 1 ? 1 : 0;
        this.hasTarget = true;

        if (this.placementIndex >= 0) {
            boolean sent = sendAction(3, 0, this.model.getLastSequence(),
                    this.placementIndex, 0, tileX, tileY,
                    piece.wall ? this.targetEdge : (this.rotation & 7));
            if (sent) markPending(3);
            return sent;
        }
        boolean sent = sendAction(2, 0, this.model.getLastSequence(), 0,
                piece.id, tileX, tileY, piece.wall ? this.targetEdge : (this.rotation & 7));
        if (sent) markPending(2);
        return sent;
    }

    /**
     * Sends at the stored target. For non-wall pieces the facing passed as edge is discarded
     * inside placeAt.
     */
    public boolean placeSelected() {
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        return piece != null && this.hasTarget
                && placeAt(this.targetX, this.targetY, piece.wall ? this.targetEdge : this.rotation);
    }

    /**
     * Kind 4 carries only the placement id and the sequence; the reply is handled through
     * handleCommand.
     */
    public boolean requestMove(int placement) {
        if (!this.model.isModeEnabled() || !this.model.hasSequence() || isPending()) return false;
        boolean sent = sendAction(4, 0, this.model.getLastSequence(), placement, 0, 0, 0, 0);
        if (sent) markPending(4);
        return sent;
    }

    /**
     * Drops the selection first if it is the placement being removed, so the held state never
     * points at the removed entry. The selection is dropped even when the send then fails.
     */
    public boolean removePlacement(int placement) {
        if (!this.model.isModeEnabled() || !this.model.hasSequence() || isPending()) return false;
        if (this.placementIndex == placement) clearSelection();
        boolean sent = sendAction(5, 0, this.model.getLastSequence(), placement, 0, 0, 0, 0);
        if (sent) markPending(5);
        return sent;
    }

    /**
     * Either of the two accepted key codes rotates a held non-wall piece in build mode and
     * consumes the key; every other key passes through.
     */
    public boolean onKey(int code) {
        if (code == 114 || code == 82) {
            LayoutSyncState.PieceSpec piece = getSelectedPiece();
            if (piece != null && !piece.wall && this.model.isModeEnabled()) {
                rotateSelected();
                return true;
            }
        }
        return false;
    }

    /**
     * Back steps out one layer at a time: first the held piece, then build mode. A false result
     * lets the caller handle the key.
     */
    public boolean onBack() {
        if (this.selectedIndex >= 0) { clearSelection(); return true; }
        if (this.model.isModeEnabled()) { setActive(false); return true; }
        return false;
    }

    public LayoutSyncState.PieceSpec getSelectedPiece() {
        return this.selectedIndex >= 0 ? this.model.getPiece(this.selectedIndex) : null;
    }
    public LayoutSyncState getModel() { return this.model; }

    /**
     * Negative host levels are reported as 0.
     */
    public int getLevel() {
        if (this.levelOverride >= 0) return this.levelOverride;
        int cons = this.host.getConstructionLevel();
        return cons > 0 ? cons : 0;
    }

    /**
     * Both callbacks pass straight to the host; model.checkPlacement uses them through
     * refreshCheck.
     */
    @Override public boolean isBlocked(int x, int y) {
        return this.host.isTileBlocked(x, y);
    }
    @Override public boolean canPlaceWall(int x, int y, int edge) {
        return this.host.canPlaceWallAt(x, y, edge);
    }
    /**
     * True when every material count meets its amount and every tool is carried at least once. A
     * piece with no materials and no tools always counts as stocked.
     */
    private boolean isStocked(LayoutSyncState.PieceSpec piece) {
        for (int i = 0; i < piece.materialIds.length; i++) {
            if (this.host.getInventoryCount(piece.materialIds[i]) < piece.materialAmounts[i]) return false;
        }
        for (int j = 0; j < piece.toolIds.length; j++) {
            if (this.host.getInventoryCount(piece.toolIds[j]) < 1) return false;
        }
        return true;
    }
    /**
     * Right and bottom edges are exclusive, and a rectangle with zero width or height never
     * contains a point.
     */
    private static boolean rectContains(int[] rect, int px, int py) {
        return rect[2] > 0 && rect[3] > 0
                && px >= rect[0] && px < rect[0] + rect[2]
                && py >= rect[1] && py < rect[1] + rect[3];
    }

    /**
     * Upper-cases only the first character; null and empty input both give an empty string.
     */
    static String capitalize(String value) {
        if (value == null || value.isEmpty()) return "";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Empty text is ignored, so a missing reject message leaves the previous one on screen. The
     * text is also posted to chat with a fixed colour prefix.
     */
    private void showMessage(String message) {
        if (message == null || message.length() == 0) return;
        this.messageText = message;
        this.messageTime = System.currentTimeMillis();
        this.host.showChatMessage(false, null, "@ora@" + message, MessageType.GAME, 0, null);
    }

    /**
     * For example, a message shown at t=10000 counts as recent until t=14499.
     */
    private boolean hasRecentMessage() {
        return this.messageText.length() > 0
                && System.currentTimeMillis() - this.messageTime < MESSAGE_DURATION;
    }

    private void setRect(int[] rect, int x, int y, int w, int h) {
        rect[0] = x; rect[1] = y; rect[2] = w; rect[3] = h;
    }

    private void clearRect(int[] rect) { setRect(rect, 0, 0, 0, 0); }

    /**
     * Draws a copy in colour 0 one pixel down and to the right, then draws the real text over it.
     */
    private void drawShadowText(Graphics gfx, String text, int x, int baseline, int color) {
        gfx.drawString(text, x + 1, baseline + 1, 0, 0);
        gfx.drawString(text, x, baseline, color, 0);
    }

    /**
     * Places the pill and panel from the host's overlay bounds. The first value acts as the right
     * edge, the second as the top and the third as the bottom. Desktop width is 34% of the screen
     * held to 214..272, so 272 at width 800 and 214 at 500. Touch width with a 48 touch size is
     * the larger of 284 and 42% of the screen capped at 340, which gives 336 at width 800.
     */
    private void layoutPanels(Graphics gfx) {
        int[] viewport = this.host.getOverlayBounds();
        int viewportX = viewport[0];
        int viewportY = viewport[1];
        int viewportBottom = viewport[2];
        boolean touch = isTouchMode();
        int margin = 4;
        int pillH = touch ? uiScale() : 24;
        String pillLabel = this.model.isModeEnabled() ? "Done" : "Build";
        // The 46 extra pixels leave room for the icon and padding drawn by drawPillButton.
        int pillW = gfx.textWidth(1, pillLabel) + 46;
        int screenWidth = this.host.getScreenWidth();
        // Panel width follows the screen width, with a readability minimum.
        int panelW = touch
                ? Math.max(Math.max(272, uiScale() * 3 + 140), Math.min(340, screenWidth * 42 / 100))
                : Math.max(214, Math.min(272, screenWidth * 34 / 100));

        int panelX = viewportX;
        int panelY = viewportY;
        int panelBottom = viewportBottom;
        int[] occupied = this.host.getOccupiedRect();

        // Move the panel beside, below or above an occupied area it would overlap.
        if (occupied != null && occupied[0] < panelX && occupied[0] + occupied[2] > panelX - panelW
                && occupied[1] < panelBottom && occupied[1] + occupied[3] > panelY) {
            // Reached when the occupied rectangle overlaps the panel's span from panelX - panelW
            // to panelX. The left slot is preferred, then the right. Because panelX is a right
            // edge, the right slot adds the panel width to the obstacle's right side plus margin.
            int leftX = occupied[0] - margin - panelW;
            int rightX = occupied[0] + occupied[2] + margin;
            if (leftX >= margin) panelX = occupied[0] - margin;
            else if (rightX + panelW <= screenWidth - margin) panelX = occupied[0] + occupied[2] + margin + panelW;
            else {
                // With no room beside it, the panel is stacked below or above the obstacle when
                // that space fits at least 61 plus two pill heights, which is 109 pixels with a
                // 24-pixel pill. Otherwise the panel stays where it was.
                int minimumStackedH = 61 + pillH * 2;
                int belowH = panelBottom - (occupied[1] + occupied[3] + margin);
                int aboveH = occupied[1] - margin - panelY;
                if (belowH >= minimumStackedH) {
                    panelY = occupied[1] + occupied[3] + margin;
                } else if (aboveH >= minimumStackedH) {
                    panelBottom = occupied[1] - margin;
                }
            }
        }

        // The pill sits left of panelX at the top. On desktop, or when build mode is off, the
        // panel starts below it. In touch build mode the pill is hidden and the panel takes the
        // top slot.
        setRect(this.pillRect, panelX - pillW, panelY, pillW, pillH);
        if (!touch || !this.model.isModeEnabled()) panelY += pillH + margin;
        if (touch && this.model.isModeEnabled()) clearRect(this.pillRect);
        // Panel height never drops under 120 pixels, even if that runs past the bottom bound.
        int availableH = Math.max(120, panelBottom - panelY);
        // Keeps the panel 4 pixels inside the left screen edge by narrowing it. With panelX 200
        // and panelW 272, the panel starts at x 4 with width 196.
        int finalX = Math.max(margin, panelX - panelW);
        int finalW = Math.min(panelW, panelX - margin);
        setRect(this.panelRect, finalX, panelY, finalW, availableH);
    }

    /**
     * Draws this frame and then snapshots the resulting rectangles into stateJson, so the JSON
     * always matches what was last drawn.
     */
    public void render(Graphics gfx, boolean enabled) {
        layout(gfx, enabled);
        this.stateJson = buildJson();
    }

    /**
     * Flags start false on each pass, and only the draw calls that run set them again, so a hidden
     * element stops taking clicks at once. Without graphics, or when disabled, every rectangle is
     * cleared.
     */
    private void layout(Graphics gfx, boolean enabled) {
        this.toastVisible = false;
        this.panelVisible = false;
        this.pillVisible = false;
        if (!enabled || gfx == null) { hideAll(); return; }
        // Lets an expired pending request time out before anything below reads it.
        if (this.pendingAction >= 0) isPending();
        // When neither build mode nor the here state is active, only a toast may show, anchored at
        // the overlay's right edge and top.
        if (!isBusy()) {
            hideAll();
            if (hasRecentMessage()) drawMessage(gfx, this.host.getOverlayBounds()[0], this.host.getOverlayBounds()[1]);
            return;
        }

        layoutPanels(gfx);
        drawPillButton(gfx);
        // With build mode off only the pill shows, and a toast hangs 4 pixels below its
        // bottom-right corner.
        if (!isBuildEnabled()) {
            clearRect(this.panelRect);
            clearPanels();
            if (hasRecentMessage()) drawMessage(gfx, this.pillRect[0] + this.pillRect[2], this.pillRect[1] + this.pillRect[3] + 4);
            return;
        }
        drawPanel(gfx);
    }

    /**
     * Measures each chip, fits the strip into the given width, and draws it clipped.
     */
    private void drawChips(Graphics gfx, int x, int y, int width, int height,
            int mouseX, int mouseY, boolean touch) {
        this.chipRects.clear();
        this.chipCategories.clear();
        this.chipOffsets.clear();
        setRect(this.chipStripRect, x, y, width, height);

        List categories = this.model.getGroups();
        // Slot 0 is the All chip, so there is one more chip than there are groups.
        int chipCount = categories.size() + 1;
        int[] chipWidths = new int[chipCount];
        int contentWidth = 0;
        int chipGap = 3;
        for (int i = 0; i < chipCount; i++) {
            String label = i == 0 ? "All" : capitalize((String) categories.get(i - 1));
            // Chip width is the label width plus padding, and at least 28 pixels on desktop or the
            // touch size on touch.
            chipWidths[i] = Math.max(touch ? uiScale() : 28, gfx.textWidth(0, label) + (touch ? 18 : 12));
            // Offsets include the 3-pixel gap before every chip after the first. Widths 40 and 50
            // give offsets 0 and 43 and a content width of 93.
            this.chipOffsets.add(Integer.valueOf(contentWidth + (i > 0 ? chipGap : 0)));
            contentWidth += chipWidths[i] + (i > 0 ? chipGap : 0);
        }
        // Arrow buttons appear only when the chips overflow. They take room on both sides, so
        // listW is the width minus twice the button plus gap; on desktop that is 260 - 2 * (14 +
        // 2) = 228.
        boolean scrollable = contentWidth > width;
        int buttonW = scrollable ? (touch ? uiScale() : 14) : 0;
        int gap = scrollable ? 2 : 0;
        int listX = x + buttonW + gap;
        int listW = width - (buttonW + gap) * 2;
        this.chipScrollMax = scrollable ? Math.max(0, contentWidth - listW) : 0;
        // Brings the selected chip fully into view by moving the least distance. A chip at offset
        // 150 with width 40, with listW 100 and scroll 0, sets the scroll to 90.
        if (this.scrollToSelected) {
            this.scrollToSelected = false;
            int selectedOffset = 0;
            for (int i = 0; i < chipCount; i++) {
                if (i == this.categoryIndex + 1) {
                    if (selectedOffset < this.chipScroll) this.chipScroll = selectedOffset;
                    if (selectedOffset + chipWidths[i] > this.chipScroll + listW) this.chipScroll = selectedOffset + chipWidths[i] - listW;
                    break;
                }
                selectedOffset += chipWidths[i] + chipGap;
            }
        }
        // Clamping after the strip width is known keeps scroll values left over from earlier,
        // wider layouts in range.
        this.chipScroll = Math.max(0, Math.min(this.chipScrollMax, this.chipScroll));

        if (scrollable) {
            setRect(this.chipLeftRect, x, y, buttonW, height);
            setRect(this.chipRightRect, x + width - buttonW, y, buttonW, height);
            // Each arrow is drawn disabled at its end of the range. On touch, passing -1 as mouse
            // x turns off hover highlighting.
            PanelRenderer.drawToggle(gfx, this.chipLeftRect[0], this.chipLeftRect[1],
                    this.chipLeftRect[2], this.chipLeftRect[3], "<", 1, false,
                    this.chipScroll <= 0, touch ? -1 : mouseX, mouseY);
            PanelRenderer.drawToggle(gfx, this.chipRightRect[0], this.chipRightRect[1],
                    this.chipRightRect[2], this.chipRightRect[3], ">", 1, false,
                    this.chipScroll >= this.chipScrollMax, touch ? -1 : mouseX, mouseY);
        } else {
            clearRect(this.chipLeftRect);
            clearRect(this.chipRightRect);
        }

        // Clips to the space between the arrows, so scrolled chips are cut at the edges.
        app.history.UiTheme.saveClip(gfx, listX, y, listW, height);
        int chipX = listX - this.chipScroll;
        for (int i = 0; i < chipCount; i++) {
            int chipW = chipWidths[i];
            int clippedX = Math.max(chipX, listX);
            int clippedRight = Math.min(chipX + chipW, listX + listW);
            if (clippedRight > clippedX) {
                String label = i == 0 ? "All" : capitalize((String) categories.get(i - 1));
                PanelRenderer.drawToggle(gfx, chipX, y, chipW, height, label, 0,
                        i == this.categoryIndex + 1, false, touch ? -1 : mouseX, mouseY);
                // Do not expose a partial chip as a narrower touch target.
                if (!touch || clippedRight - clippedX == chipW) {
                    // Hit rectangles cover only the visible part of a chip. The category stored is
                    // the chip index minus one, so the All chip stores -1.
                    this.chipRects.add(new int[] { clippedX, y, clippedRight - clippedX, height });
                    this.chipCategories.add(Integer.valueOf(i - 1));
                }
            }
            chipX += chipW + chipGap;
        }
        app.history.UiTheme.restoreClip(gfx);
    }

    /**
     * Rebuilds the filter and every row hit rectangle, clears the details snapshot and lines, and
     * clamps scrollRow. It paints up to visibleRows + 1 rows, so a partly shown last row still
     * appears under the clip.
     */
    private void drawPieceList(Graphics gfx, int mouseX, int mouseY, boolean touch) {
        this.details = null;
        this.lineTexts.clear();
        this.lineColors.clear();
        this.lineIcons.clear();
        this.lineRects.clear();
        this.rowRects.clear();
        this.rowPieceIndices.clear();
        this.filteredIndices.clear();
        int pieceCount = this.model.getPieceCount();
        // An out-of-range category index filters nothing, as if All were chosen.
        String category = this.categoryIndex >= 0 && this.categoryIndex < this.model.getGroups().size()
                ? (String) this.model.getGroups().get(this.categoryIndex) : null;
        for (int i = 0; i < pieceCount; i++) {
            LayoutSyncState.PieceSpec piece = this.model.getPiece(i);
            if (piece != null && (category == null || category.equals(piece.group)))
                this.filteredIndices.add(Integer.valueOf(i));
        }

        int rowHeight = touch ? uiScale() + 2 : 36;
        this.rowHeight = rowHeight;
        int listX = this.listRect[0], listY = this.listRect[1];
        int listW = this.listRect[2], listH = this.listRect[3];
        // For example, a 200-pixel list with 36-pixel rows shows 5 rows, and with 12 matching
        // pieces the scroll can reach 7.
        this.visibleRows = Math.max(1, listH / rowHeight);
        int maxScroll = Math.max(0, this.filteredIndices.size() - this.visibleRows);
        if (this.scrollRow > maxScroll) this.scrollRow = maxScroll;
        if (this.scrollRow < 0) this.scrollRow = 0;
        // The drag runs before drawing, so this frame already shows the new scroll position.
        dragList(mouseX, mouseY, maxScroll);

        // An empty catalogue shows a waiting line, and only in build mode. No rows are recorded,
        // so clicks fall through to the buttons.
        if (pieceCount == 0) {
            gfx.drawCenteredString(listX + listW / 2, this.model.isModeEnabled() ? "Unrolling your plans..." : "",
                    app.history.UiTheme.textDim, 0, 0, listY + 24);
            return;
        }

        int level = getLevel();
        // Reserves 6 pixels for the scroll bar when the list can scroll.
        int contentW = listW - (maxScroll > 0 ? 6 : 0);
        app.history.UiTheme.saveClip(gfx, listX, listY, listW, listH);
        for (int row = 0; row < this.visibleRows + 1; row++) {
            if (this.scrollRow + row >= this.filteredIndices.size()) break;
            int pieceIndex = ((Integer) this.filteredIndices.get(this.scrollRow + row)).intValue();
            LayoutSyncState.PieceSpec piece = this.model.getPiece(pieceIndex);
            int rowY = listY + row * rowHeight;
            if (rowY >= listY + listH) break;

            boolean selected = pieceIndex == this.selectedIndex && this.placementIndex < 0;
            boolean hovered = !touch && rectContains(this.listRect, mouseX, mouseY)
                    && mouseX >= listX && mouseX < listX + contentW
                    && mouseY >= rowY && mouseY < rowY + rowHeight;
            // A row is enabled only when the level, stock and lock checks all pass; the piece's
            // width is the value compared with the level.
            boolean levelOk = piece.width <= level;
            boolean stocked = isStocked(piece);
            boolean enabled = levelOk && stocked && !piece.specialFlag;
            // Centres the 36-pixel content in taller touch rows. With a 48 touch size rows are 50
            // high, and the content starts 7 pixels down.
            int contentY = rowY + Math.max(0, (rowHeight - 36) / 2);

            app.history.UiTheme.drawHighlight(gfx, listX, rowY, contentW, rowHeight - 2, hovered, selected);
            if (!selected && !hovered) gfx.fillRectAlpha(listX, rowY, contentW, rowHeight - 2, app.history.UiTheme.voidBox, 90);
            if (selected) gfx.drawRect(listX, rowY, contentW, rowHeight - 2, app.history.UiTheme.goldLine);

            int nameColor = selected ? app.history.UiTheme.goldTitle
                    : hovered ? app.history.UiTheme.goldHot
                            : enabled ? app.history.UiTheme.textBody
                                    : app.history.UiTheme.textDim;
            String primary = piece.specialFlag ? "Locked" : "Lv " + piece.width;
            String secondary = piece.depth + " xp";
            int metaW = gfx.textWidth(0, primary) + 6 + gfx.textWidth(0, secondary);
            String name = ellipsize(gfx, piece.key, contentW - metaW - 14, 1);
            gfx.drawString(name, listX + 5, contentY + 13, nameColor, 1);
            int metaX = listX + contentW - 5 - metaW;
            gfx.drawString(primary, metaX, contentY + 12, levelOk && !piece.specialFlag ? app.history.UiTheme.textLabel : app.history.UiTheme.bad, 0);
            gfx.drawString(secondary, metaX + gfx.textWidth(0, primary) + 6, contentY + 12, app.history.UiTheme.textDim, 0);
            drawCostRow(gfx, piece, listX + 4, contentY + 15, contentW - 8, enabled);
            // The hit height is cut where the list ends, so a partly shown row cannot capture
            // clicks below the list.
            this.rowRects.add(new int[] { listX, rowY, contentW,
                    Math.min(rowHeight - 2, listY + listH - rowY) });
            this.rowPieceIndices.add(Integer.valueOf(pieceIndex));
        }
        app.history.UiTheme.restoreClip(gfx);

        if (maxScroll > 0) {
            int barX = listX + listW - 3;
            gfx.fillRectAlpha(barX, listY, 3, listH, app.history.UiTheme.voidLine, 200);
            // Thumb size is the visible share of the list, at least 12 pixels: 200 * 5 / 12 = 83.
            // It moves over the remaining 117 pixels in proportion to scrollRow / maxScroll.
            int barH = Math.max(12, listH * this.visibleRows / this.filteredIndices.size());
            gfx.fillRectAlpha(barX, listY + (listH - barH) * this.scrollRow / maxScroll,
                    3, barH, app.history.UiTheme.purpleEdge, 235);
        }
    }

    /**
     * Materials run left to right in 34-pixel slots (a 30-pixel icon plus 4 of gap) while a full
     * icon still fits. Tools run right to left in 25-pixel slots and stop before they overlap the
     * materials. drawTooltip relies on this same geometry.
     */
    private void drawCostRow(Graphics gfx, LayoutSyncState.PieceSpec piece, int x, int y,
            int width, boolean affordable) {
        int drawX = x;
        for (int i = 0; i < piece.materialIds.length && drawX + 30 <= x + width; i++) {
            int have = this.host.getInventoryCount(piece.materialIds[i]);
            int need = piece.materialAmounts[i];
            this.host.drawItemIcon(piece.materialIds[i], drawX, y, 30, 20,
                    affordable ? -1 : 0xC0A0A0A0);
            // Counts above 9999 are capped in the label only; the colour still compares the real
            // count.
            drawShadowText(gfx, Math.min(have, 9999) + "/" + need,
                    drawX, y + 8, have >= need ? app.history.UiTheme.good : app.history.UiTheme.bad);
            drawX += 34;
        }
        int toolRight = x + width;
        for (int i = piece.toolIds.length - 1; i >= 0 && toolRight - 25 >= drawX - 4; i--) {
            boolean carried = this.host.getInventoryCount(piece.toolIds[i]) > 0;
            this.host.drawItemIcon(piece.toolIds[i], toolRight - 25, y + 3, 24, 16,
                    carried ? -1 : 0xC0A0A0A0);
            // A missing tool is crossed out with two diagonal lines.
            if (!carried) {
                gfx.drawLineAlpha(toolRight - 22, y + 5, toolRight - 4, y + 17, app.history.UiTheme.bad, 230);
                gfx.drawLineAlpha(toolRight - 4, y + 5, toolRight - 22, y + 17, app.history.UiTheme.bad, 230);
            }
            toolRight -= 25;
        }
    }

    /**
     * Caps the toast at 260 pixels or the screen width less 16, whichever is smaller.
     */
    private void drawMessage(Graphics gfx, int rightX, int bottomY) {
        drawToast(gfx, rightX, bottomY, Math.min(260, this.host.getScreenWidth() - 16));
    }

    /**
     * Wraps the text into at most two lines and sizes the box to the widest line plus 16, capped
     * at maximumWidth. Two lines give a height of 8 + 2 * 13 = 34. The box is right-aligned to
     * rightX with its top at bottomY, and the flag makes it clickable.
     */
    private void drawToast(Graphics gfx, int rightX, int bottomY, int maximumWidth) {
        String[] wrapped = new String[2];
        int count = PanelRenderer.wrapText(gfx, this.messageText, maximumWidth - 16, 0, wrapped);
        int windowWidth = 0;
        for (int i = 0; i < count; i++) windowWidth = Math.max(windowWidth, gfx.textWidth(0, wrapped[i]));
        windowWidth += 16;
        windowWidth = Math.min(maximumWidth, windowWidth);
        int lineHeight = 13;
        int windowHeight = 8 + count * lineHeight;
        int x = rightX - windowWidth;
        int y = bottomY;
        setRect(this.toastRect, x, y, windowWidth, windowHeight);

        gfx.fillRectAlpha(x, y, windowWidth, windowHeight, app.history.UiTheme.voidBody, 232);
        gfx.drawRect(x, y, windowWidth, windowHeight, app.history.UiTheme.voidLine);
        gfx.drawVLine(x, y, app.history.UiTheme.bad, windowHeight);
        gfx.drawVLine(x + 1, y, app.history.UiTheme.bad, windowHeight);
        for (int i = 0; i < count; i++) {
            gfx.drawString(wrapped[i], x + 9, y + 14 + i * lineHeight, app.history.UiTheme.textBody, 0);
        }
        this.toastVisible = true;
    }

    /**
     * Drops characters from the end until the text plus an ellipsis fits. A 10-character name with
     * room for only 7 characters and the dots becomes those 7 plus dots. If nothing fits, only the
     * dots remain.
     */
    private static String ellipsize(Graphics gfx, String value, int width, int font) {
        if (value == null) return "";
        if (width <= 0) return "";
        if (gfx.textWidth(font, value) <= width) return value;
        int end = value.length();
        while (end > 0 && gfx.textWidth(font, value.substring(0, end) + "...") > width) end--;
        return end == 0 ? "..." : value.substring(0, end) + "...";
    }

    /**
     * Lays out the panel from top to bottom: the title row with its close button, the summary
     * line, either the chip strip or a Back button, the list area, and the action footer.
     */
    private void drawPanel(Graphics gfx) {
        int x = this.panelRect[0], y = this.panelRect[1];
        int width = this.panelRect[2], height = this.panelRect[3];
        int mouseX = this.host.getMouseX(), mouseY = this.host.getMouseY();
        boolean touch = isTouchMode();
        // Short touch panels switch to a compact layout. With a 48 touch size, any height under
        // 292 hides the title and summary and moves the controls up beside the close button.
        boolean compactFixture = touch && height < uiScale() * 4 + 100;
        int closeSize = touch ? uiScale() : 20;
        setRect(this.closeRect, PanelRenderer.computeX(x, width, closeSize),
                PanelRenderer.paddedOffset(y), closeSize, closeSize);
        boolean closeHovered = !touch && rectContains(this.closeRect, mouseX, mouseY);
        String title = this.model.getLayoutDescription().length() > 0
                ? this.model.getLayoutDescription() : "Your home";
        PanelRenderer.drawTitledPanel(gfx, x, y, width, height, null, closeHovered, closeSize);
        int titleRight = width - closeSize - 16;
        if (!compactFixture) gfx.drawCenteredString(x + 6 + titleRight / 2, ellipsize(gfx, title, titleRight, 4),
                app.history.UiTheme.goldTitle, 0, 4, y + 17);
        this.panelVisible = true;

        // The body starts below the close button or 24 pixels down, whichever is lower.
        int bodyY = y + Math.max(24, closeSize + 4);

        int pieceSlots = this.model.getPlacementCount();
        int wallSlots = this.model.countWallPlacements();
        // Budgets come from the model's home width and height. A count is drawn in the warning
        // colour once it reaches a positive budget.
        String pieceText = "Pieces " + pieceSlots + "/" + this.model.getHomeWidth();
        String boundaryText = "Walls " + wallSlots + "/" + this.model.getHomeHeight();
        int headlineY = bodyY + 13;
        if (!compactFixture) {
            gfx.drawString(pieceText, x + 8, headlineY,
                    pieceSlots >= this.model.getHomeWidth() && this.model.getHomeWidth() > 0
                            ? app.history.UiTheme.bad : app.history.UiTheme.textLabel, 0);
            int summaryDividerX = x + 8 + gfx.textWidth(0, pieceText) + 5;
            gfx.fillRectAlpha(summaryDividerX, bodyY + 9, 2, 2, app.history.UiTheme.goldLine, 0xFF);
            gfx.drawString(boundaryText, summaryDividerX + 7, headlineY,
                    wallSlots >= this.model.getHomeHeight() && this.model.getHomeHeight() > 0
                            ? app.history.UiTheme.bad : app.history.UiTheme.textLabel, 0);
            String levelText = "Lv " + getLevel();
            gfx.drawString(levelText, x + width - 8 - gfx.textWidth(0, levelText), headlineY,
                    app.history.UiTheme.goldHeader, 0);
        }

        int controlH = touch ? uiScale() : 20;
        int controlY = compactFixture ? PanelRenderer.paddedOffset(y) : bodyY + 19;
        int controlW = compactFixture ? this.closeRect[0] - x - 12 : width - 12;
        // The details sheet replaces the catalogue only for a new piece, and while moving a
        // placement the catalogue stays visible. In details mode the chip hit lists are cleared
        // here so stale chips cannot take clicks.
        boolean detailsVisible = getSelectedPiece() != null && this.placementIndex < 0;
        if (detailsVisible) {
            clearRect(this.chipStripRect);
            clearRect(this.chipLeftRect);
            clearRect(this.chipRightRect);
            this.chipRects.clear();
            this.chipCategories.clear();
            setRect(this.backRect, x + 6, controlY, controlW, controlH);
            PanelRenderer.drawToggle(gfx, this.backRect[0], this.backRect[1], this.backRect[2], this.backRect[3],
                    "Back to pieces", 1, false, false, touch ? -1 : mouseX, mouseY);
        } else {
            clearRect(this.backRect);
            drawChips(gfx, x + 6, controlY, controlW, controlH, mouseX, mouseY, touch);
        }

        int footerH = touch ? uiScale() : 20;
        boolean selectionFooter = compactFixture && getSelectedPiece() == null;
        // The list fills the space between the controls and the footer. The footer reserves 32
        // pixels in compact mode with nothing held, and 35 pixels plus the button height
        // otherwise.
        int footerY = y + height - (selectionFooter ? 32 : 15 + footerH + 20);
        int separatorY = controlY + controlH + 5;
        int footerSeparatorY = footerY - 3;
        setRect(this.listRect, x + 4, separatorY, width - 8,
                Math.max(0, footerSeparatorY - separatorY));

        gfx.drawHLine(x + 6, separatorY - 2, width - 12, app.history.UiTheme.voidLine);
        if (detailsVisible) drawDetails(gfx, mouseX, mouseY);
        else drawPieceList(gfx, mouseX, mouseY, touch);
        gfx.drawHLine(x + 6, footerY, width - 12, app.history.UiTheme.voidLine);
        drawActions(gfx, x, footerY, width, footerH, mouseX, mouseY, touch);
        // Inside the panel the toast is right-aligned 6 pixels in and placed 43 pixels above the
        // footer, but never over the controls.
        if (hasRecentMessage()) {
            drawToast(gfx, x + width - 6, Math.max(controlY + controlH + 7, footerY - 43), width - 12);
        }
        // Drawn last so the tooltip lies above everything else.
        drawTooltip(gfx, mouseX, mouseY, touch);
    }

    /**
     * Turns vertical pointer drag over the list into whole scroll steps of rowHeight. The first
     * frame with the button down only records the anchor, and later frames add the upward
     * movement. Dragging up 80 pixels with 36-pixel rows scrolls 2 rows and keeps 8 pixels for
     * later. Once dragging starts it goes on outside the list until release, and it scrolls the
     * details sheet or the catalogue depending on what is shown.
     */
    private void dragList(int mouseX, int mouseY, int maximumScroll) {
        if (!ClientConfig.isDragScrollEnabled() || this.host.isDragSuppressed()) { this.dragging = false; return; }
        boolean active = this.host.getMouseButtonDown() != 0;
        if (active && maximumScroll > 0 && (this.dragging || rectContains(this.listRect, mouseX, mouseY))) {
            if (!this.dragging) {
                this.dragging = true;
                this.dragLastY = mouseY;
                this.dragRemainder = 0;
                return;
            }
            this.dragRemainder += this.dragLastY - mouseY;
            this.dragLastY = mouseY;
            int steps = this.dragRemainder / Math.max(1, this.rowHeight);
            if (steps != 0) {
                if (getSelectedPiece() != null && this.placementIndex < 0) this.panelScroll = Math.max(0, Math.min(maximumScroll, this.panelScroll + steps));
                else this.scrollRow = Math.max(0, Math.min(maximumScroll, this.scrollRow + steps));
                this.dragRemainder -= steps * this.rowHeight;
            }
        } else if (!active) {
            this.dragging = false;
            this.dragRemainder = 0;
        }
    }

    /**
     * Wraps text to at most 16 lines and attaches the item icon to the first line only, so the
     * icon sits beside the start of the entry.
     */
    private void addWrappedLine(Graphics gfx, String text, int width, int color, int icon) {
        String[] wrapped = new String[16];
        int count = PanelRenderer.wrapText(gfx, text, width, 1, wrapped);
        for (int i = 0; i < count; i++) {
            this.lineTexts.add(wrapped[i]);
            this.lineColors.add(Integer.valueOf(color));
            this.lineIcons.add(Integer.valueOf(i == 0 ? icon : -1));
        }
    }

    /**
     * Builds the whole sheet as wrapped lines first. It then sets rowHeight to 16 so dragging
     * scrolls by lines, clamps panelScroll, and draws only the lines that fit completely.
     * materialHave, toolCarried, lineRects and linesScroll must all be filled before detailsJson
     * reads them at the end.
     */
    private void drawDetails(Graphics gfx, int mouseX, int mouseY) {
        this.rowRects.clear();
        this.rowPieceIndices.clear();
        this.lineTexts.clear();
        this.lineColors.clear();
        this.lineIcons.clear();
        this.lineRects.clear();
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        if (piece == null) return;

        this.materialHave = new int[piece.materialIds.length];
        this.toolCarried = new int[piece.toolIds.length];
        // Text starts 36 pixels in to leave room for the icon column, and the wrap width never
        // drops below 24.
        int textWidth = Math.max(24, this.listRect[2] - 48);
        addWrappedLine(gfx, piece.key, textWidth, app.history.UiTheme.goldTitle, -1);
        addWrappedLine(gfx, "Materials for one piece", textWidth, app.history.UiTheme.goldHeader, -1);
        for (int i = 0; i < piece.materialIds.length; i++) {
            int item = piece.materialIds[i];
            int need = piece.materialAmounts[i];
            int have = this.host.getInventoryCount(item);
            this.materialHave[i] = have;
            addWrappedLine(gfx, this.host.getItemName(item), textWidth, app.history.UiTheme.textBody, item);
            addWrappedLine(gfx, "Required: " + need, textWidth, app.history.UiTheme.textLabel, -1);
            addWrappedLine(gfx, "Carried: " + have + " / Missing: " + Math.max(0, need - have),
                    textWidth, have >= need ? app.history.UiTheme.good : app.history.UiTheme.bad, -1);
        }
        if (piece.toolIds.length > 0)
            addWrappedLine(gfx, "Tools (kept after building)", textWidth, app.history.UiTheme.goldHeader, -1);
        for (int i = 0; i < piece.toolIds.length; i++) {
            int item = piece.toolIds[i];
            addWrappedLine(gfx, this.host.getItemName(item), textWidth, app.history.UiTheme.textBody, item);
            this.toolCarried[i] = this.host.getInventoryCount(item);
            boolean carried = this.toolCarried[i] > 0;
            addWrappedLine(gfx, carried ? "Carried" : "Missing from your pack",
                    textWidth, carried ? app.history.UiTheme.good : app.history.UiTheme.bad, -1);
        }
        addWrappedLine(gfx, "Level " + piece.width + " / " + piece.depth + " base XP",
                textWidth, piece.width <= getLevel() ? app.history.UiTheme.textLabel : app.history.UiTheme.bad, -1);
        if (piece.specialFlag) addWrappedLine(gfx, "Locked: study its blueprint first", textWidth, app.history.UiTheme.bad, -1);
        // Surface 0 and surface 1 each name one area; any other value means both.
        int surface = piece.surface;
        addWrappedLine(gfx, surface == 0 ? "Build indoors"
                : surface == 1 ? "Build in your garden" : "Build indoors or in your garden",
                textWidth, app.history.UiTheme.textLabel, -1);
        addWrappedLine(gfx, "New-build costs; packed furniture rebuilds free. Counts use unnoted items in your pack.",
                textWidth, app.history.UiTheme.textLabel, -1);
        if (isTouchMode()) addWrappedLine(gfx, "Tap a tile, then Place to build. Scroll for all materials.",
                textWidth, app.history.UiTheme.textLabel, -1);

        int lineHeight = 16;
        this.rowHeight = lineHeight;
        this.visibleRows = Math.max(1, this.listRect[3] / lineHeight);
        int maximumScroll = Math.max(0, this.lineTexts.size() - this.visibleRows);
        this.panelScroll = Math.max(0, Math.min(maximumScroll, this.panelScroll));
        dragList(mouseX, mouseY, maximumScroll);
        this.linesScroll = this.panelScroll;

        app.history.UiTheme.saveClip(gfx, this.listRect[0], this.listRect[1], this.listRect[2], this.listRect[3]);
        for (int i = 0; i < this.lineTexts.size(); i++) {
            int y = this.listRect[1] + (i - this.panelScroll) * lineHeight;
            // Lines partly outside the list are skipped and get a null rectangle, so lineRects
            // stays aligned by index with lineTexts.
            boolean visible = y >= this.listRect[1] && y + lineHeight <= this.listRect[1] + this.listRect[3];
            this.lineRects.add(visible ? new int[] { this.listRect[0] + 36, y, textWidth, lineHeight } : null);
            if (!visible) continue;
            int icon = ((Integer) this.lineIcons.get(i)).intValue();
            if (icon >= 0) this.host.drawItemIcon(icon, this.listRect[0] + 3, y, 27, 18, -1);
            gfx.drawString((String) this.lineTexts.get(i), this.listRect[0] + 36, y + 12,
                    ((Integer) this.lineColors.get(i)).intValue(), 1);
        }
        app.history.UiTheme.restoreClip(gfx);

        if (maximumScroll > 0) {
            int barX = this.listRect[0] + this.listRect[2] - 3;
            int barH = this.listRect[3];
            // The thumb is at least 8 pixels: 10 visible lines out of 25 on a 160-pixel bar give
            // 64.
            int thumbH = Math.max(8, this.visibleRows * barH / this.lineTexts.size());
            gfx.fillRectAlpha(barX, this.listRect[1], 3, barH, app.history.UiTheme.voidLine, 200);
            gfx.fillRectAlpha(barX, this.listRect[1] + (barH - thumbH) * this.panelScroll / maximumScroll, 3, thumbH, app.history.UiTheme.purpleEdge, 235);
        }
        // Stamped with the piece id; buildJson uses it only while selectedIndex still matches.
        this.details = new DetailsSnapshot(piece.id, detailsJson(piece));
    }

    /**
     * Draws help text when nothing is held, and otherwise a status line and buttons. The status
     * takes the first case that applies: a pending request, no target, a failed placement check,
     * then ready.
     */
    private void drawActions(Graphics gfx, int x, int y, int width, int height,
            int mouseX, int mouseY, boolean touch) {
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        int infoY = y + 13;
        String label = "";
        if (piece == null) {
            clearRect(this.placeRect);
            clearRect(this.rotateRect);
            clearRect(this.cancelRect);
            String help = touch ? "Tap a piece to see its materials." : "Select a piece to see its materials.";
            gfx.drawString(ellipsize(gfx, help, width - 14, 0), x + 7, infoY, app.history.UiTheme.textDim, 0);
            String footer = touch ? "" : "Right-click your pieces to move them.";
            if (footer.length() > 0) {
                gfx.drawString(ellipsize(gfx, footer, width - 14, 0), x + 7, y + 27, app.history.UiTheme.textDim, 0);
            }
            return;
        }
        boolean movingExisting = this.placementIndex >= 0;
        String status;
        int statusColor;
        if (isPending()) {
            status = movingExisting ? "Setting it down..." : "Building...";
            statusColor = app.history.UiTheme.textLabel;
        } else if (!this.hasTarget) {
            status = touch ? "Tap a tile to set it there" : "Point at a tile in your home";
            statusColor = app.history.UiTheme.textLabel;
        } else if (this.placeCheck != 0) {
            status = LayoutSyncState.describeRejection(this.placeCheck);
            statusColor = app.history.UiTheme.bad;
        } else {
            status = movingExisting
                    ? (touch ? "Tap Place to set it here" : "Click to set it here")
                    : (touch ? "Tap Place to build here" : "Click to build here");
            statusColor = app.history.UiTheme.good;
        }
        String detail = movingExisting ? "Moving: " : label;
        String[] wrapped = new String[2];
        int lines = PanelRenderer.wrapText(gfx, detail + status, width - 14, 1, wrapped);
        for (int i = 0; i < lines; i++) {
            gfx.drawString(wrapped[i], x + 7, infoY + i * 14, statusColor, 1);
        }

        int buttonY = y + 32;
        // Touch adds a Place button. With width 272, touch buttons are (272 - 12 - 8) / 3 = 84
        // wide and desktop buttons (272 - 12 - 4) / 2 = 128.
        int buttonCount = touch ? 3 : 2;
        int buttonWidth = (width - 12 - (buttonCount - 1) * 4) / buttonCount;
        int cursorX = x + 6;
        if (touch) {
            setRect(this.placeRect, cursorX, buttonY, buttonWidth, height);
            PanelRenderer.drawToggle(gfx, cursorX, buttonY, buttonWidth, height,
                    movingExisting ? "Set down" : "Place", 1, false, !this.hasTarget || isPending(), -1, -1);
            cursorX += buttonWidth + 4;
        } else clearRect(this.placeRect);
        setRect(this.rotateRect, cursorX, buttonY, buttonWidth, height);
        // Rotate is drawn disabled for walls, matching rotateSelected, which ignores them.
        PanelRenderer.drawToggle(gfx, cursorX, buttonY, buttonWidth, height,
                touch ? "Rotate" : "Rotate (R)", 1, false, piece.wall,
                touch ? -1 : mouseX, mouseY);
        cursorX += buttonWidth + 4;
        setRect(this.cancelRect, cursorX, buttonY, buttonWidth, height);
        PanelRenderer.drawToggle(gfx, cursorX, buttonY, buttonWidth, height,
                touch ? "Cancel" : "Cancel (Esc)", 1, false, false,
                touch ? -1 : mouseX, mouseY);
    }

    /**
     * Skips drawing when layoutPanels cleared the pill, so pillVisible stays false. The label dims
     * while a mode toggle is pending, and the tint is stronger while build mode is on.
     */
    private void drawPillButton(Graphics gfx) {
        int x = this.pillRect[0], y = this.pillRect[1];
        int width = this.pillRect[2], height = this.pillRect[3];
        if (width <= 0 || height <= 0) return;
        int mouseX = this.host.getMouseX(), mouseY = this.host.getMouseY();
        boolean hovered = !isTouchMode() && rectContains(this.pillRect, mouseX, mouseY);
        boolean extendsMode = this.model.isModeEnabled();
        boolean active = this.pendingAction == 1 && isPending();
        app.history.UiTheme.drawGlassPanel(gfx, x, y, width, height, extendsMode ? 168 : 112);
        if (extendsMode) gfx.fillRectAlpha(x + 1, y + 1, width - 2, height - 2, app.history.UiTheme.purpleSelect, 116);
        gfx.drawRect(x, y, width, height, hovered ? app.history.UiTheme.goldHot : (extendsMode ? app.history.UiTheme.goldLine : 0));
        gfx.drawHLine(x + 3, y + 1, Math.max(1, width - 6), extendsMode ? app.history.UiTheme.goldHot : app.history.UiTheme.goldLine);
        // Icon height is capped at 16 and leaves 3 pixels above and below; its width is 1.5 times
        // the height.
        int iconSize = Math.min(16, height - 6);
        int iconWidth = iconSize * 3 / 2;
        this.host.drawItemIcon(168, x + 6, y + (height - iconSize) / 2, iconWidth, iconSize,
                active ? 0xC0A0A0A0 : -1);
        String label = extendsMode ? "Done" : "Build";
        int labelX = x + 6 + iconWidth + 4;
        gfx.drawString(label, labelX, y + height / 2 + 5, active ? app.history.UiTheme.textDim : (hovered ? app.history.UiTheme.goldHot : app.history.UiTheme.goldTitle), 1);
        this.pillVisible = true;
    }

    /**
     * Shows a desktop-only tooltip for the cost row under the pointer, recomputing slot positions
     * from the drawCostRow geometry. A pointer 75 pixels into the row's cost area falls in
     * material slot 75 / 34 = 2. Since 75 - 68 = 7 is under 30, it is on the icon rather than the
     * gap.
     */
    private void drawTooltip(Graphics gfx, int mouseX, int mouseY, boolean touch) {
        if (touch || !rectContains(this.listRect, mouseX, mouseY)) return;
        for (int i = 0; i < this.rowRects.size(); i++) {
            int[] row = (int[]) this.rowRects.get(i);
            if (!rectContains(row, mouseX, mouseY)) continue;
            LayoutSyncState.PieceSpec piece = this.model.getPiece(((Integer) this.rowPieceIndices.get(i)).intValue());
            if (piece == null) return;
            int materialY = row[1] + Math.max(0, (this.rowHeight - 36) / 2) + 15;
            int toolY = materialY + 20;
            if (mouseY < materialY || mouseY >= toolY) return;
            String itemName = null;
            int have = 0;
            int need = 0;
            int relativeX = mouseX - (row[0] + 4);
            int materialIndex = relativeX / 34;
            if (materialIndex >= 0 && materialIndex < piece.materialIds.length && relativeX - materialIndex * 34 < 30) {
                itemName = this.host.getItemName(piece.materialIds[materialIndex]);
                have = this.host.getInventoryCount(piece.materialIds[materialIndex]);
                need = piece.materialAmounts[materialIndex];
            } else {
                // Tool slots are walked from the right in 25-pixel steps, matching the
                // right-to-left drawing.
                int toolRight = row[0] + 4 + row[2] - 8;
                for (int t = piece.toolIds.length - 1; t >= 0; t--) {
                    int chipX = toolRight - 25;
                    if (mouseX >= chipX && mouseX < toolRight - 1) {
                        itemName = this.host.getItemName(piece.toolIds[t]) + " (tool)";
                        have = this.host.getInventoryCount(piece.toolIds[t]) > 0 ? 1 : 0;
                        need = 1;
                    }
                    toolRight = chipX;
                }
            }
            if (itemName == null) return;
            // A tool counts as 1 if carried and 0 if not, against a need of 1.
            String detail = have >= need ? "Carrying " + have + " of " + need
                    : "Carrying " + have + " of " + need + " - need " + (need - have) + " more";
            int width = Math.max(gfx.textWidth(0, itemName), gfx.textWidth(0, detail)) + 12;
            // Placed to the left of the pointer when there is room, and kept 2 pixels inside the
            // screen.
            int x = Math.max(2, Math.min(mouseX - width - 8, this.host.getScreenWidth() - width - 2));
            int y = Math.max(2, mouseY - 32);
            app.history.UiTheme.drawFrostPanel(gfx, x, y, width, 28);
            gfx.drawString(itemName, x + 6, y + 11, app.history.UiTheme.goldHot, 0);
            gfx.drawString(detail, x + 6, y + 23, have >= need ? app.history.UiTheme.good : app.history.UiTheme.bad, 0);
            return;
        }
    }

    /**
     * Zeroing every rectangle disables all hit tests until the next layout draws them again.
     */
    private void hideAll() {
        clearRect(this.pillRect);
        clearRect(this.panelRect);
        clearRect(this.toastRect);
        clearPanels();
    }

    /**
     * Clears everything inside the panel but keeps the pill and toast rectangles, which the
     * build-off branch still uses.
     */
    private void clearPanels() {
        clearRect(this.closeRect);
        clearRect(this.chipStripRect);
        clearRect(this.chipLeftRect);
        clearRect(this.chipRightRect);
        clearRect(this.listRect);
        clearRect(this.backRect);
        this.details = null;
        this.lineRects.clear();
        this.lineTexts.clear();
        this.lineColors.clear();
        this.lineIcons.clear();
        clearRect(this.placeRect);
        clearRect(this.rotateRect);
        clearRect(this.cancelRect);
        this.chipRects.clear();
        this.chipCategories.clear();
        this.chipOffsets.clear();
        this.rowRects.clear();
        this.rowPieceIndices.clear();
        this.visibleRows = 0;
    }

    /**
     * Hit-tests in order: the pill, then the toast, then the panel and its parts. Only button 1
     * acts, but any click inside a visible element is consumed. A click in the panel that hits
     * nothing still returns true.
     */
    public boolean onClick(int mouseX, int mouseY, int button) {
        if (this.pillVisible && rectContains(this.pillRect, mouseX, mouseY)) {
            if (button == 1) setActive(!this.model.isModeEnabled());
            return true;
        }
        if (this.toastVisible && rectContains(this.toastRect, mouseX, mouseY)) {
            if (button == 1) this.messageText = "";
            return true;
        }
        if (!this.panelVisible || !rectContains(this.panelRect, mouseX, mouseY)) return false;
        if (button != 1) return true;
        if (rectContains(this.closeRect, mouseX, mouseY)) { setActive(false); return true; }
        if (rectContains(this.backRect, mouseX, mouseY)) { clearSelection(); return true; }
        if (rectContains(this.chipLeftRect, mouseX, mouseY)) { scrollChips(-1); return true; }
        if (rectContains(this.chipRightRect, mouseX, mouseY)) { scrollChips(1); return true; }
        for (int i = 0; i < this.chipRects.size(); i++) {
            if (rectContains((int[]) this.chipRects.get(i), mouseX, mouseY)) {
                selectCategory(((Integer) this.chipCategories.get(i)).intValue());
                return true;
            }
        }
        for (int i = 0; i < this.rowRects.size(); i++) {
            if (rectContains((int[]) this.rowRects.get(i), mouseX, mouseY)) {
                int index = ((Integer) this.rowPieceIndices.get(i)).intValue();
                // Clicking the held piece's row again drops it, so rows toggle.
                if (index == this.selectedIndex && this.placementIndex < 0) clearSelection();
                else selectPiece(index);
                return true;
            }
        }
        if (rectContains(this.placeRect, mouseX, mouseY)) { placeSelected(); return true; }
        if (rectContains(this.rotateRect, mouseX, mouseY)) { rotateSelected(); return true; }
        if (rectContains(this.cancelRect, mouseX, mouseY)) clearSelection();
        return true;
    }

    /**
     * Over the chip strip, one wheel event moves one chip in the direction of its sign. Elsewhere
     * the delta is clamped to ±3 rows or lines and bounded only at 0 here; the upper bound is
     * applied on the next draw.
     */
    public boolean onScroll(int rotationDelta, int mouseX, int mouseY) {
        if (!this.panelVisible || !rectContains(this.panelRect, mouseX, mouseY)) return false;
        if (rectContains(this.chipStripRect, mouseX, mouseY)) {
            scrollChips(rotationDelta);
            return true;
        }
        int amount = Math.max(-3, Math.min(3, rotationDelta));
        if (getSelectedPiece() != null && this.placementIndex < 0) this.panelScroll = Math.max(0, this.panelScroll + amount);
        else this.scrollRow = Math.max(0, this.scrollRow + amount);
        return true;
    }

    /**
     * Snaps the strip to chip edges using offsets from the last drawChips. Moving right goes to
     * the first offset beyond the current scroll, capped at chipScrollMax; moving left goes to the
     * last offset before it, or to 0. With offsets 0, 43 and 96 and scroll 43, right gives 96 and
     * left gives 0.
     */
    private void scrollChips(int direction) {
        if (direction > 0) {
            for (int i = 0; i < this.chipOffsets.size(); i++) {
                int offset = ((Integer) this.chipOffsets.get(i)).intValue();
                if (offset > this.chipScroll) {
                    this.chipScroll = Math.min(this.chipScrollMax, offset);
                    return;
                }
            }
            this.chipScroll = this.chipScrollMax;
        } else if (direction < 0) {
            for (int i = this.chipOffsets.size() - 1; i >= 0; i--) {
                int offset = ((Integer) this.chipOffsets.get(i)).intValue();
                if (offset < this.chipScroll) { this.chipScroll = offset; return; }
            }
            this.chipScroll = 0;
        }
    }

    /**
     * True when the pointer lies over any element drawn in the last layout pass.
     */
    public boolean isOverInteractive(int mouseX, int mouseY) {
        return this.pillVisible && rectContains(this.pillRect, mouseX, mouseY)
                || this.panelVisible && rectContains(this.panelRect, mouseX, mouseY)
                || this.toastVisible && rectContains(this.toastRect, mouseX, mouseY);
    }

    /**
     * Covers only the list region, and only while the panel is shown.
     */
    public boolean isOverList(int mouseX, int mouseY) {
        return this.panelVisible && rectContains(this.listRect, mouseX, mouseY);
    }

    /**
     * Lays out the panels and returns a copy of the panel rectangle, or null when
     * build mode is off.
     */
    public int[] getPanelRect(Graphics gfx) {
        // Recomputing the layout here moves pillRect and panelRect without drawing, so later hit
        // tests see the new positions even before the next render.
        if (!isBuildEnabled() || gfx == null) return null;
        layoutPanels(gfx);
        return new int[] { this.panelRect[0], this.panelRect[1], this.panelRect[2], this.panelRect[3] };
    }
    /**
     * Holds an existing placement for moving: the selection, facing and target come from the
     * placement, and the wall edge is 1 only when its rotation is 1. It fails if the placement or
     * its piece is unknown, or if build mode is off.
     */
    public boolean selectPlacement(int placementIndex) {
        LayoutSyncState.Placement placement = this.model.getPlacement(placementIndex);
        if (placement == null || this.model.getPiece(placement.pieceId) == null
                || !this.model.isModeEnabled()) return false;
        this.selectedIndex = placement.pieceId;
        this.placementIndex = placement.id;
        this.rotation = placement.rotation & 7;
        this.targetX = placement.x;
        this.targetY = placement.y;
        this.targetEdge = placement.rotation == 1 ? 1 : 0;
        this.hasTarget = true;
        refreshCheck();
        return true;
    }
    public void setScreenPos(int x, int y) { this.screenX = x; this.screenY = y; }
    /**
     * Only records the candidate; isPickTarget and acceptPick check it against the held piece.
     */
    public void setPick(boolean active, int worldX, int worldY, int rotationValue) {
        this.pickActive = active; this.pickX = worldX; this.pickY = worldY; this.pickEdge = rotationValue;
    }
    public boolean isPickTarget() {
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        return piece != null && this.model.isModeEnabled() && this.pickActive
                && isTileOpen(piece, this.pickX, this.pickY, this.pickEdge);
    }
    public int getPickX() { return this.pickX; }
    public int getPickY() { return this.pickY; }

    public int getPickRotation() {
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        return piece != null && piece.wall ? this.pickEdge : (this.rotation & 7);
    }
    /**
     * Needs both an active pick and a held piece in build mode. The edge is copied as it is, even
     * for non-wall pieces, where only the facing is used.
     */
    public void acceptPick() {
        if (!this.pickActive || !hasSelectedPiece()) return;
        this.targetX = this.pickX;
        this.targetY = this.pickY;
        this.targetEdge = this.pickEdge;
        this.hasTarget = true;
        refreshCheck();
    }
    /**
     * Returns the id of the placement at the given world and local coordinates, or -1 when none
     * matches or build mode is off.
     */
    public int findPlacementAt(int worldX, int worldY, int localX, int localY) {
        if (!this.model.isModeEnabled()) return -1;
        LayoutSyncState.Placement placement = this.model.findPlacement(worldX, worldY, localX, localY);
        return placement == null ? -1 : placement.id;
    }
    public int getPlacementIndex() { return this.placementIndex; }
    /**
     * False for unknown placements or unknown pieces.
     */
    public boolean isBoundaryPlacement(int placementIndex) {
        LayoutSyncState.Placement placement = this.model.getPlacement(placementIndex);
        LayoutSyncState.PieceSpec piece = placement == null ? null : this.model.getPiece(placement.pieceId);
        return piece != null && piece.wall;
    }
    public String getPlacementName(int placementIndex) {
        LayoutSyncState.Placement placement = this.model.getPlacement(placementIndex);
        LayoutSyncState.PieceSpec piece = placement == null ? null : this.model.getPiece(placement.pieceId);
        return piece == null ? "" : piece.key;
    }

    /**
     * Indices outside the group list select All. The catalogue scrolls back to the top, and the
     * next drawChips brings the chip into view.
     */
    public void selectCategory(int visibleIndex) {
        this.categoryIndex = visibleIndex < 0 || visibleIndex >= this.model.getGroups().size()
                ? -1 : visibleIndex;
        this.scrollRow = 0;
        this.scrollToSelected = true;
    }

    public boolean isBuildEnabled() { return this.model.isModeEnabled(); }

    /**
     * Touch layout applies when it is forced locally or when the host reports touch input.
     */
    public boolean isTouchMode() { return this.touchMode || this.host.isTouchInput(); }
    public int getDisplayCount() { return this.model.getDisplayEntryCount(); }
    public int[] getDisplay(int index) { return this.model.getDisplayEntry(index); }

    /**
     * Grows the array on demand to at least 16 entries or twice the display count, with new slots
     * set to -1 so toJson reports them as unknown; 10 displays give 20 ints. Out-of-range indices
     * are ignored after growing.
     */
    public void setDisplayScreen(int displayIndex, int sampledX, int sampledY) {
        if (this.displayScreens.length < this.model.getDisplayEntryCount() * 2) {
            int[] grown = new int[Math.max(16, this.model.getDisplayEntryCount() * 2)];
            Arrays.fill(grown, -1);
            System.arraycopy(this.displayScreens, 0, grown, 0, this.displayScreens.length);
            this.displayScreens = grown;
        }
        if (displayIndex < 0 || displayIndex * 2 + 1 >= this.displayScreens.length) return;
        this.displayScreens[displayIndex * 2] = sampledX;
        this.displayScreens[displayIndex * 2 + 1] = sampledY;
    }

    /**
     * Writes the layout fragment that toJson splices in. Rectangles appear only while their
     * element is visible. Details are included only in details mode, recognised by a visible Back
     * button, and only for the piece still held.
     */
    private String buildJson() {
        StringBuilder buffer = new StringBuilder(2048);
        buffer.append(",\"selectedCategory\":").append(jsonString(selectedCategoryName()));
        buffer.append(",\"scrollRow\":").append(this.scrollRow);
        buffer.append(",\"visibleRows\":").append(this.visibleRows);
        buffer.append(",\"pillVisible\":").append(this.pillVisible);
        buffer.append(",\"pillLabel\":").append(jsonString(this.model.isModeEnabled() ? "Done" : "Build"));
        buffer.append(",\"pill\":").append(jsonRect(this.pillVisible ? this.pillRect : null));
        buffer.append(",\"panelVisible\":").append(this.panelVisible);
        buffer.append(",\"panel\":").append(jsonRect(this.panelVisible ? this.panelRect : null));
        buffer.append(",\"close\":").append(jsonRect(this.panelVisible ? this.closeRect : null));
        buffer.append(",\"list\":").append(jsonRect(this.panelVisible ? this.listRect : null));
        buffer.append(",\"chipStrip\":").append(jsonRect(this.panelVisible ? this.chipStripRect : null));
        buffer.append(",\"backToPieces\":").append(jsonRect(this.panelVisible ? this.backRect : null));
        DetailsSnapshot snapshot = this.details;
        buffer.append(",\"details\":").append(this.panelVisible && (this.backRect[2] > 0)
                && snapshot != null && this.selectedIndex == snapshot.index ? snapshot.json : "null");
        buffer.append(",\"chipLeft\":").append(jsonRect(this.panelVisible ? this.chipLeftRect : null));
        buffer.append(",\"chipRight\":").append(jsonRect(this.panelVisible ? this.chipRightRect : null));
        buffer.append(",\"chips\":[");
        for (int i = 0; i < this.chipRects.size() && this.panelVisible; i++) {
            if (i > 0) buffer.append(',');
            int category = ((Integer) this.chipCategories.get(i)).intValue();
            buffer.append("{\"category\":")
                    .append(jsonString(category < 0 ? "All"
                            : capitalize((String) this.model.getGroups().get(category))));
            buffer.append(",\"selected\":").append(category == this.categoryIndex);
            buffer.append(",\"rect\":").append(jsonRect((int[]) this.chipRects.get(i))).append('}');
        }
        buffer.append("],\"rows\":[");
        int level = getLevel();
        // Rows repeat the stock and level checks with live inventory counts, so the JSON matches
        // the colours just drawn.
        for (int i = 0; i < this.rowRects.size() && this.panelVisible; i++) {
            if (i > 0) buffer.append(',');
            int pieceIndex = ((Integer) this.rowPieceIndices.get(i)).intValue();
            LayoutSyncState.PieceSpec piece = this.model.getPiece(pieceIndex);
            buffer.append("{\"index\":").append(piece.id).append(",\"key\":")
                    .append(jsonString(piece.name)).append(",\"name\":")
                    .append(jsonString(piece.key)).append(",\"category\":")
                    .append(jsonString(capitalize(piece.group)))
                    .append(",\"level\":").append(piece.width).append(",\"xp\":").append(piece.depth)
                    .append(",\"levelOk\":").append(piece.width <= level)
                    .append(",\"locked\":").append(piece.specialFlag)
                    .append(",\"stocked\":").append(isStocked(piece))
                    .append(",\"held\":").append(piece.id == this.selectedIndex && this.placementIndex < 0)
                    .append(",\"materials\":[");
            for (int m = 0; m < piece.materialIds.length; m++) {
                if (m > 0) buffer.append(',');
                buffer.append("{\"item\":").append(piece.materialIds[m])
                        .append(",\"have\":").append(this.host.getInventoryCount(piece.materialIds[m]))
                        .append(",\"need\":").append(piece.materialAmounts[m]).append('}');
            }
            buffer.append("],\"tools\":[");
            for (int t = 0; t < piece.toolIds.length; t++) {
                if (t > 0) buffer.append(',');
                buffer.append("{\"item\":").append(piece.toolIds[t]).append(",\"carried\":")
                        .append(this.host.getInventoryCount(piece.toolIds[t]) > 0).append('}');
            }
            buffer.append("],\"rect\":").append(jsonRect((int[]) this.rowRects.get(i))).append('}');
        }
        buffer.append("],\"buttons\":{\"place\":").append(jsonRect(this.panelVisible ? this.placeRect : null));
        buffer.append(",\"rotate\":").append(jsonRect(this.panelVisible ? this.rotateRect : null));
        buffer.append(",\"cancel\":").append(jsonRect(this.panelVisible ? this.cancelRect : null));
        return buffer.append("}").toString();
    }

    /**
     * Reads the lines, scroll and counts that drawDetails prepared for the same piece, so it must
     * run only at the end of that method.
     */
    private String detailsJson(LayoutSyncState.PieceSpec piece) {
        StringBuilder buffer = new StringBuilder(2048);
        buffer.append("{\"key\":").append(jsonString(piece.name))
                .append(",\"name\":").append(jsonString(piece.key))
                .append(",\"scrollLine\":").append(this.linesScroll)
                .append(",\"maxScroll\":").append(Math.max(0, this.lineTexts.size() - this.visibleRows))
                .append(",\"lines\":[");
        for (int i = 0; i < this.lineTexts.size(); i++) {
            if (i > 0) buffer.append(',');
            buffer.append("{\"text\":").append(jsonString((String) this.lineTexts.get(i)))
                    .append(",\"rect\":").append(jsonRect(i < this.lineRects.size() ? (int[]) this.lineRects.get(i) : null))
                    .append('}');
        }
        buffer.append("],\"materials\":[");
        for (int i = 0; i < piece.materialIds.length; i++) {
            if (i > 0) buffer.append(',');
            int item = piece.materialIds[i], have = this.materialHave[i];
            buffer.append("{\"item\":").append(item).append(",\"name\":")
                    .append(jsonString(this.host.getItemName(item))).append(",\"have\":")
                    .append(have).append(",\"need\":").append(piece.materialAmounts[i])
                    .append(",\"missing\":").append(Math.max(0, piece.materialAmounts[i] - have))
                    .append('}');
        }
        buffer.append("],\"tools\":[");
        for (int i = 0; i < piece.toolIds.length; i++) {
            if (i > 0) buffer.append(',');
            int item = piece.toolIds[i];
            buffer.append("{\"item\":").append(item).append(",\"name\":")
                    .append(jsonString(this.host.getItemName(item))).append(",\"carried\":")
                    .append(this.toolCarried[i] > 0).append('}');
        }
        return buffer.append("]}").toString();
    }

    /**
     * Assembles the full state object. The stored layout fragment is inserted right after the
     * placements array, because it starts with its own comma and closes its own buttons object.
     */
    public String toJson() {
        StringBuilder b = new StringBuilder(2048);
        b.append("{\"serverEnabled\":").append(ClientConfig.S_WANT_CONSTRUCTION);
        b.append(",\"fixture\":").append(this.fixture);
        b.append(",\"touch\":").append(isTouchMode());
        b.append(",\"active\":").append(this.model.isModeEnabled());
        b.append(",\"here\":{\"home\":").append(this.model.getHereSlot())
         .append(",\"own\":").append(this.model.isHereActive()).append('}');
        b.append(",\"home\":");
        // The home is null until the model reports one loaded.
        if (!this.model.isHomeLoaded()) {
            b.append("null");
        } else {
            b.append("{\"id\":").append(this.model.getHomeId())
             .append(",\"name\":").append(jsonString(this.model.getLayoutDescription()))
             .append(",\"kind\":").append(jsonString(this.model.getHomeName()))
             .append(",\"pieceBudget\":").append(this.model.getHomeWidth())
             .append(",\"wallBudget\":").append(this.model.getHomeHeight())
             .append(",\"pieces\":").append(this.model.getPlacementCount())
             .append(",\"walls\":").append(this.model.countWallPlacements())
             .append(",\"door\":[").append(this.model.getOriginX()).append(',')
             .append(this.model.getOriginY()).append(',')
             .append(this.model.getOriginRotation()).append(']')
             .append(",\"entry\":[").append(this.model.getDoorX()).append(',')
             .append(this.model.getDoorY()).append(']')
             .append(",\"area\":[");
            for (int zoneIndex = 0; zoneIndex < this.model.getAreas().size(); zoneIndex++) {
                LayoutSyncState.Zone zone = (LayoutSyncState.Zone) this.model.getAreas().get(zoneIndex);
                if (zoneIndex > 0) b.append(',');
                // Zones are tagged i when inside and g otherwise.
                b.append("{\"tag\":\"").append(zone.inside ? 'i' : 'g').append("\"")
                 .append(",\"plane\":").append(zone.floor).append(",\"x0\":").append(zone.minX)
                 .append(",\"y0\":").append(zone.minY).append(",\"x1\":").append(zone.maxX)
                 .append(",\"y1\":").append(zone.maxY).append('}');
            }
            b.append("]}");
        }
        b.append(",\"revision\":").append(this.model.getLastSequence());
        b.append(",\"catalogueCount\":").append(this.model.getPieceCount());
        b.append(",\"categories\":[");
        for (int i = 0; i < this.model.getGroups().size(); i++) {
            if (i > 0) b.append(',');
            b.append(jsonString(capitalize((String) this.model.getGroups().get(i))));
        }
        b.append(']');
        b.append(",\"level\":").append(getLevel());
        // Reports the pending kind only while it has not timed out.
        b.append(",\"pending\":").append(isPending() ? this.pendingAction : -1);
        LayoutSyncState.PieceSpec piece = getSelectedPiece();
        b.append(",\"held\":");
        if (piece == null || !this.model.isModeEnabled()) b.append("null");
        else {
            b.append("{\"index\":").append(piece.id)
             .append(",\"key\":").append(jsonString(piece.name))
             .append(",\"name\":").append(jsonString(piece.key))
             .append(",\"boundary\":").append(piece.wall)
             .append(",\"placement\":").append(this.placementIndex)
             .append(",\"dir\":").append(this.rotation).append('}');
        }
        b.append(",\"ghost\":");
        // Ghost data appears only under the same conditions that show the ghost.
        if (!hasGhost()) b.append("null");
        else {
            int[] footprint = getGhostFootprint();
            b.append("{\"worldX\":").append(this.targetX).append(",\"worldY\":").append(this.targetY)
             .append(",\"dir\":").append(getTargetRotation()).append(",\"valid\":").append(isValid())
             .append(",\"check\":").append(this.placeCheck)
             .append(",\"reason\":").append(jsonString(LayoutSyncState.describeRejection(this.placeCheck)))
             .append(",\"inHome\":").append(this.model.isAllowedAt(this.targetX, this.targetY))
             .append(",\"width\":").append(footprint[0]).append(",\"height\":").append(footprint[1])
             .append(",\"screenX\":").append(this.screenX).append(",\"screenY\":").append(this.screenY).append('}');
        }
        b.append(",\"pick\":").append(this.pickActive
                ? "{\"worldX\":" + this.pickX + ",\"worldY\":" + this.pickY
                        + ",\"edge\":" + this.pickEdge + ",\"inHome\":"
                        + this.model.isAllowedAt(this.pickX, this.pickY) + "}" : "null");
        b.append(",\"placements\":[");
        int emitted = 0;
        for (LayoutSyncState.Placement placement : this.model.getPlacements()) {
            if (emitted++ > 0) b.append(',');
            LayoutSyncState.PieceSpec placedPiece = this.model.getPiece(placement.pieceId);
            b.append("{\"placement\":").append(placement.id).append(",\"index\":").append(placement.pieceId)
             .append(",\"key\":").append(jsonString(placedPiece == null ? "" : placedPiece.name))
             .append(",\"x\":").append(placement.x).append(",\"y\":").append(placement.y)
             .append(",\"dir\":").append(placement.rotation).append('}');
        }
        b.append(']');
        b.append(this.stateJson);
        b.append(",\"displayHome\":").append(this.model.getDisplayVersion());
        b.append(",\"displays\":[");
        for (int i = 0; i < this.model.getDisplayEntryCount(); i++) {
            int[] entry = this.model.getDisplayEntry(i);
            if (i > 0) b.append(',');
            // A display's screen position counts as known only once setDisplayScreen has stored a
            // non-negative x.
            boolean screenKnown = i * 2 + 1 < this.displayScreens.length
                    && this.displayScreens[i * 2] >= 0;
            b.append("{\"x\":").append(entry[0]).append(",\"y\":").append(entry[1])
             .append(",\"item\":").append(entry[2]).append(",\"screen\":")
             .append(screenKnown ? "{\"x\":" + this.displayScreens[i * 2] + ",\"y\":"
                     + this.displayScreens[i * 2 + 1] + "}" : "null").append('}');
        }
        b.append(']');
        b.append(",\"lastRej\":").append(jsonString(this.model.getRejectMessage()));
        b.append(",\"toastVisible\":").append(this.toastVisible);
        b.append(",\"toast\":").append(jsonRect(this.toastVisible ? this.toastRect : null));
        b.append(",\"transport\":{\"sent\":").append(this.sentCount)
         .append(",\"intercepted\":").append(this.interceptedCount).append(",\"last\":[");
        for (int i = 0; i < this.transportLog.size(); i++) {
            if (i > 0) b.append(',');
            b.append((String) this.transportLog.get(i));
        }
        // Closes the log array, the transport object and the root object.
        return b.append("]}}").toString();
    }

    /**
     * Returns the capitalised name of the active group, or All when none is set.
     */
    public String selectedCategoryName() {
        if (this.categoryIndex < 0) return "All";
        List categories = this.model.getGroups();
        return capitalize((String) categories.get(this.categoryIndex));
    }

    // Quotes a string for JSON; quotes and backslashes are escaped, control characters become spaces.
    private static String jsonString(String value) {
        // Null becomes the JSON null literal, and a tab or newline becomes a single space, so a
        // value never spans lines.
        if (value == null) return "null";
        StringBuilder buffer = new StringBuilder(value.length() + 2);
        buffer.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '"' && c != '\\') {
                if (c < ' ') buffer.append(' ');
                else buffer.append(c);
            } else {
                buffer.append('\\');
                buffer.append(c);
            }
        }
        return buffer.append('"').toString();
    }

    /**
     * Hidden rectangles with zero width or height serialise as null, the same as a missing one.
     */
    private static String jsonRect(int[] rect) {
        if (rect == null || rect[2] <= 0 || rect[3] <= 0) return "null";
        return "{\"x\":" + rect[0] + ",\"y\":" + rect[1] + ",\"width\":"
                + rect[2] + ",\"height\":" + rect[3] + "}";
    }

    /**
     * Reconciles local state with the result code of model.applyMessage. Codes 1, 2, 7, 8, 9 and
     * 10 end the pending request. Codes 0, 1, 2, 4, 10 and 11 return at once, while 7, 8, 9 and
     * unknown codes go on to the shared checks at the end.
     */
    private void applyResult(int result) {
        switch (result) {
            case 0:
                return;
            case 1: {
                clearPending();
                int selected = this.selectedIndex;
                // Keeps the held piece only if the model still has it.
                if (selected >= 0 && this.model.getPiece(selected) == null) clearSelection();
                return;
            }
            case 2:
                clearPending();
                clearSelection();
                // Also stops any drag in progress, along with the selection.
                this.dragging = false;
                return;
            case 4:
                // A shrunken catalogue or group list can leave indices past the end; they are
                // reset rather than left to point at other entries.
                if (this.selectedIndex >= this.model.getPieceCount()) clearSelection();
                if (this.categoryIndex >= this.model.getGroups().size()) this.categoryIndex = -1;
                return;
            case 7:
            case 9:
                clearPending();
                break;
            case 8: {
                // Drops the held placement when it is the one the model's last placement id names.
                boolean selectedPlacement = this.placementIndex >= 0
                        && this.model.getLastPlacementId() == this.placementIndex;
                clearPending();
                if (selectedPlacement) clearSelection();
                break;
            }
            case 10:
                clearPending();
                // Shows the model's reject text; an empty one shows nothing.
                showMessage(this.model.getRejectMessage());
                return;
            case 11:
                // Drops the selection when neither build mode nor the here state is active.
                if (!this.model.isHereActive() && !this.model.isModeEnabled()) clearSelection();
                return;
            default:
                break;
        }
        // A held placement that has vanished is dropped only when the model cannot add placements;
        // otherwise it stays held.
        if (this.placementIndex >= 0 && this.model.getPlacement(this.placementIndex) == null
                && !this.model.canAddPlacement()) clearSelection();
        // When the model flags itself dirty, a ping follows, subject to the one-second throttle in
        // sendPing.
        if (this.model.consumeDirty()) sendPing();
    }
}
