/*
 * Shows a modal after a guild master is defeated. parseRewardMessage validates a pipe-separated
 * message, stores master, item and progress, and makes the panel visible; draw and the input
 * handlers act only while it is visible. All of draw, onClick and toJson rebuild the same panel,
 * close and Continue rectangles from the current canvas size through buildLayout, so clicks always
 * test the rectangles last drawn for that size. computeLayout then places the text rows inside the
 * panel, above the Continue button.
 */
package app.overlay;

import app.history.UiTheme;
import data.Definitions;
import graphics.Graphics;
import model.ItemDefinition;
import orsc.GameClient;

/**
 * Modal shown when the server confirms that a guild master has been defeated, parsed from
 * @vsguildreward@ messages.
 */
public final class GuildRewardPanel {

    /**
     * Indexed by master id 1..6, with slot 0 unused. A reported item must be 0 or equal this
     * entry, so master 1 accepts item 0 or 401, and master 6 accepts only 0.
     */
    private static final int[] ITEM_ID_BY_MASTER = new int[] {
            0, 401, 594, 593, 1278, 795, 0
    };
    private static final String[] MASTER_NAMES = new String[] {
            "", "The Boxer", "The Rune Pure", "The Attack Beast",
            "The Defence Beast", "The Well-Rounder", "The Stake King"
    };

    private final GameClient client;
    /**
     * These fields change only together, on a fully validated reward message, and stay as they are
     * when a later message is rejected.
     */
    private boolean visible;
    private int masterId;
    private int itemId;
    private int completedCount;
    private boolean allSix;

    public GuildRewardPanel(GameClient client) {
        this.client = client;
    }

    public boolean isVisible() {
        return visible;
    }

    public void hide() {
        visible = false;
    }

    private int[][] currentLayout() {
        final int cw = client == null ? 512 : client.getGameWidth();
        final int ch = client == null ? 346 : client.getGameHeight();
        final int overhang = client == null ? 30 : client.getWorldViewportBottomOverhang();
        return buildLayout(cw, ch, overhang);
    }

    /**
     * Returns true whenever the panel is visible, so every click is swallowed by the modal even
     * when it misses both buttons.
     */
    public boolean onClick(int mouseX, int mouseY, boolean consumed) {
        if (!visible) {
            return false;
        }
        final int[][] layout = currentLayout();
        // Only a click already flagged as consumed that lands in the close box (layout[1]) or the
        // Continue button (layout[2]) dismisses the panel.
        if (consumed && (inRect(layout[1], mouseX, mouseY)
                || inRect(layout[2], mouseX, mouseY))) {
            hide();
        }
        return true;
    }

    public boolean onKey(int keyCode) {
        if (!visible) {
            return false;
        }
        // Escape, line feed or carriage return
        if (keyCode == 27 || keyCode == 10 || keyCode == 13) {
            hide();
        }
        return true;
    }

    /**
     * Returns true for any message with the reward prefix, valid or not, so malformed reward
     * messages are consumed; false means the message is not this panel's.
     */
    public boolean parseRewardMessage(String message) {
        if (message == null || !message.startsWith("@vsguildreward@v1|")) {
            return false;
        }
        // Overlong messages are consumed without parsing.
        if (message.length() > 80) {
            return true;
        }
        // The -1 limit keeps trailing empty fields, so "1|0|3|" yields four fields with an empty
        // last one, which then fails the digit check instead of being miscounted.
        final String[] payload = message.substring("@vsguildreward@v1|".length()).split("\\|", -1);
        if (payload.length != 4) {
            return true;
        }
        for (final String value : payload) {
            // One to four digits per field keeps every value far inside int range before parseInt
            // runs.
            if (!value.matches("[0-9]{1,4}")) {
                return true;
            }
        }
        try {
            final int master = Integer.parseInt(payload[0]);
            final int item = Integer.parseInt(payload[1]);
            final int completed = Integer.parseInt(payload[2]);
            final int all = Integer.parseInt(payload[3]);
            // Besides the ranges, allSix must be 1 exactly when completed is 6. "1|401|3|0"
            // passes, "1|401|6|0" and "1|401|3|1" are rejected.
            if (master < 1 || master > 6 || (item != 0 && item != ITEM_ID_BY_MASTER[master])
                    || completed < 1 || completed > 6 || all < 0 || all > 1
                    || (all == 1) != (completed == 6)) {
                return true;
            }
            masterId = master;
            itemId = item;
            completedCount = completed;
            allSix = all == 1;
            visible = true;
        } catch (NumberFormatException ignored) {
            // The message is still consumed.
        }
        return true;
    }

    public void draw() {
        if (!visible || client == null) {
            return;
        }
        final int[][] layout = currentLayout();
        final int[] panel = layout[0];
        final int[] close = layout[1];
        final int[] action = layout[2];
        final int middle = panel[0] + panel[2] / 2;
        final int[] panelMetrics = computeLayout(layout);
        final int titleY = panelMetrics[0];
        final int iconY = panelMetrics[1];
        final int iconSize = panelMetrics[2];
        final int masterY = panelMetrics[3];
        final int rewardY = panelMetrics[4];
        final int progressY = panelMetrics[5];
        final int segmentY = panelMetrics[6];
        final Graphics g = client.getGraphics();
        g.drawBoxAlpha(0, 0, client.getGameWidth(), client.getGameHeight(),
                UiTheme.voidScrim, 50);
        PanelRenderer.drawTitledPanel(g, panel[0], panel[1], panel[2], panel[3],
                allSix
                        ? "THE SIX MASTERS"
                        : "GUILD VICTORY",
                       inRect(close, client.getMouseX(), client.getMouseY()), close[2]);
        g.drawCenteredString(middle, MASTER_NAMES[masterId] + " defeated",
                UiTheme.textLabel, 0, 0, panel[1] + titleY);
        // An item id of 0, or one the definitions lookup does not resolve, falls through to the
        // text-only branch below.
        final ItemDefinition item = itemId == 0 ? null : Definitions.findItem(itemId);
        if (item != null) {
            // Padding is at most 5 and at most a quarter of the icon height; the sprite height is
            // kept at least 1 when the icon row is squeezed.
            final int iconPadding = Math.min(5, iconSize / 4);
            g.drawBoxAlpha(middle - 39, panel[1] + iconY, 78, iconSize,
            UiTheme.glassBody, 220);
            g.drawSpriteClipping(client.getItemSprite(item), middle - 30, panel[1] + iconY + iconPadding,
                    60, Math.max(1, iconSize - iconPadding * 2),
                    item.getColorMask(), 0, item.getTintMask(), false, 0, 1);
            g.drawCenteredString(middle, "You've unlocked the rights to",
                    UiTheme.textBody, 0, 0, panel[1] + masterY);
            g.drawCenteredString(middle, item.getName(), UiTheme.goldHot,
                    0, 1, panel[1] + rewardY);
        } else {
            // Without an icon, the single reward line is drawn no lower than row 105.
            g.drawCenteredString(middle, masterId == 6
                            ? "The guild champion is defeated."
                            : "Another Master defeated.", UiTheme.goldHot, 0, 1, panel[1] + Math.min(105, rewardY));
        }
        if (allSix) {
            g.drawCenteredString(middle, "Title unlocked: the Staker", UiTheme.goldHot,
                    0, 1, panel[1] + progressY);
        } else {
            g.drawCenteredString(middle, completedCount + " of 6 Masters defeated",
                    UiTheme.textLabel, 0, 0, panel[1] + progressY);
        }
        // Six 16-wide bars on a 22-pixel stride starting at middle - 63 span 5*22 + 16 = 126
        // pixels, ending at middle + 63, so the row is centred. Bars below completedCount are
        // gold.
        final int segmentStart = panel[1] + segmentY;
        for (int i = 0; i < 6; i++) {
            final int color = i < completedCount
                    ? UiTheme.goldHot : UiTheme.glassBody;
            g.drawBoxAlpha(middle - 63 + i * 22, segmentStart, 16, 4, color, 255);
        }
        PanelRenderer.drawToggle(g,
                action[0], action[1], action[2], action[3],
                "Continue", 1, false, false,
                client.getMouseX(), client.getMouseY());
    }

    public String toJson() {
        final int[][] layout = currentLayout();
        // Rectangles are reported only while visible; otherwise the three rectangle keys are null.
        return "{\"visible\":" + visible
                + ",\"masterId\":" + masterId
                + ",\"itemId\":" + itemId
                + ",\"completedCount\":" + completedCount
                + ",\"allSix\":" + allSix
                + ",\"panel\":" + (visible ? formatRect(layout[0]) : "null")
                + ",\"close\":" + (visible ? formatRect(layout[1]) : "null")
                + ",\"continue\":" + (visible ? formatRect(layout[2]) : "null")
                + "}";
    }

    /**
     * Computes the row offsets for the title, item icon, reward text, progress label and six-segment
     * row, clamped so they stay above the Continue button in a short panel.
     */
    public static int[] computeLayout(int[][] layout) {
        final int[] panel = layout[0];
        final int[] action = layout[2];
        // Panels shorter than 250 use the tighter row offsets.
        final boolean wide480 = panel[3] < 250;
        final int rowTitleY = wide480 ? 44 : 51;
        final int rowIconY = wide480 ? 49 : 61;
        final int rowMasterY = wide480 ? 103 : 136;
        final int rowRewardY = wide480 ? 121 : 155;
        final int rowProgressY = wide480 ? 143 : 181;
        final int rowSegmentY = wide480 ? 155 : 196;
        // The rows are clamped bottom-up: segments at least 14 above the Continue button, then
        // progress 8 above segments, reward 18 above progress, and master text 18 above reward.
        // With a 512x346 canvas and overhang 30 (panel y 44, button y 260) the limit is 202, so
        // the offsets 196/181/155/136 stay unchanged.
        final int rowSegmentFinalY = Math.min(rowSegmentY, action[1] - panel[1] - 14);
        final int rowProgressFinalY = Math.min(rowProgressY, rowSegmentFinalY - 8);
        final int rowRewardFinalY = Math.min(rowRewardY, rowProgressFinalY - 18);
        final int rowMasterFinalY = Math.min(rowMasterY, rowRewardFinalY - 18);
        // The icon fills the space between its row and the master text, minus a 12-pixel gap,
        // capped at 42 or 55 and never below 1. In the example above, 136 - 61 - 12 = 63 is capped
        // to 55.
        final int iconH = Math.max(1,
                Math.min(wide480 ? 42 : 55, rowMasterFinalY - rowIconY - 12));
        return new int[] { rowTitleY, rowIconY, iconH, rowMasterFinalY,
                           rowRewardFinalY, rowProgressFinalY, rowSegmentFinalY };
    }

    public static int[][] buildLayout(int canvasWidth, int canvasHeight,
                                      int worldViewportBottomOverhang) {
        final int[] panel = new int[4];
        final int[] close = new int[4];
        final int[] action = new int[4];
        final int[][] layout = {panel, close, action};

        // The panel width is at most 380 and at least 1, leaving 8 pixels per side when the canvas
        // is narrower.
        int panelWidth = Math.min(380, Math.max(1, canvasWidth - 16));
        int closeSide = Math.min(60, worldViewportBottomOverhang);
        // The button height is never below 30. Otherwise it is the smaller of the overhang (capped
        // at 60) and a fifth of the usable height: height 346 gives 30 with overhang 30, and 60
        // with overhang 60.
        final int buttonH = Math.max(30, Math.min(closeSide,
                Math.max(30, (canvasHeight - 16) / 5)));
        // The panel height is buttonH + 228 unless the canvas is too short. With buttonH 30 on a
        // 346-high canvas it is min(330, 258) = 258, centred at y = 44.
        int panelHeight = Math.min(Math.max(1, canvasHeight - 16),
                buttonH + 228);
        int panelX = Math.max(0, (canvasWidth - panelWidth) / 2);
        int panelY = Math.max(0, (canvasHeight - panelHeight) / 2);
        panel[0] = panelX;
        panel[1] = panelY;
        panel[2] = panelWidth;
        panel[3] = panelHeight;
        // The close box is square, capped by the button height and by a quarter of the panel
        // height.
        int closeSize = Math.min(buttonH, Math.max(1, panelHeight / 4));
        close[0] = PanelRenderer.computeX(panelX, panelWidth, closeSize);
        close[1] = PanelRenderer.paddedOffset(panelY);
        close[2] = closeSize;
        close[3] = closeSize;
        action[0] = panelX + 16;
        // The Continue button sits 12 pixels above the panel bottom and 16 in from each side; 44 +
        // 258 - 30 - 12 = 260 in the example.
        action[1] = panelY + panelHeight - buttonH - 12;
        action[2] = Math.max(1, panelWidth - 32);
        action[3] = buttonH;
        return layout;
    }

    /**
     * The rectangle is {x, y, width, height} with exclusive right and bottom edges.
     */
    private static boolean inRect(int[] rect, int x, int y) {
        return x >= rect[0] && y >= rect[1]
                && x < rect[0] + rect[2] && y < rect[1] + rect[3];
    }

    private static String formatRect(int[] rect) {
        return "[" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + "]";
    }
}
