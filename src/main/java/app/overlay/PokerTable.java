/*
 * Drives a client-side poker overlay: a lobby of three stakes tiers plus a single house hand, and
 * a six-seat hold'em table view. Server state arrives as pipe-separated text through
 * handleMessage, which consumes every message with the protocol prefix and routes it by kind to
 * handlers that parse all fields before overwriting the lobby, table, seat or hand state. Each
 * frame, draw clears the hit rectangles and lays out the lobby or the table, chosen by
 * waitingForState. It turns at most one click into an action code that handleClick maps to
 * sendAction calls, panel toggles or a custom-amount dialog, whose text returns through
 * submitCustomAmount. A session begins with requestJoin, binds playerId from the first reply
 * carrying a valid id, and ends with leaveTable or resetTable, which block that id so late
 * messages are dropped.
 */
package app.overlay;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.state.MessageType;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;
import app.history.UiTheme;

public final class PokerTable {

    /**
     * One stakes tier as shown in the lobby; handleLobby builds fresh instances where blinds are
     * at least 1, buy-in minimum is 1 to 2,147,483,647, buyInMax is at least buyInMin and seated
     * is 0 to 6.
     */
    public static final class TableInfo {
        public String name = "";
        public long blindSmall;
        public long blindBig;
        public long buyInMin;
        public long buyInMax;
        public int seated;
        public long casinoHands;
    }

    /**
     * One seat's view for the current hand, replaced wholesale by handleSeat; state is one of
     * empty, wait, play, fold, allin or out, hidden marks face-down hole cards (cards is then
     * empty), and otherwise cards holds up to two two-character codes such as "AS".
     */
    public static final class SeatInfo {
        public String state = "empty";
        public String playerName = "";
        public long stack;
        public long bet;
        public String[] cards = new String[0];
        public boolean hidden;
        public String note = "";
        public String actionText = "";
        public long winnings;
    }

    private long handId;
    private long stateVersion;
    private long timerLength;
    private long timerOffset;
    /**
     * Local clock time when the last table message arrived; with timerLength and timerOffset it
     * gives the turn deadline in timerRemaining.
     */
    private long timerStartedAt;
    private long pot;
    private long callAmount;
    private long raiseMin;
    private long raiseMax;
    /**
     * Bitmask from the table message, 0 to 31: 1 enables Fold, 2 or 4 enable the middle button (4
     * also labels it Call), 8 enables Raise and 16 All-in; zero means the local seat cannot act,
     * which isMyTurn relies on.
     */
    private int legalActions;
    private long handCounter;
    private boolean raiseOpen;
    private boolean seatClaimed;
    private boolean addOnOpen;
    /**
     * Set by requestJoin while a join is outstanding; the next message carrying a valid id, or a
     * deny with one, adopts that id as playerId and sets seatClaimed.
     */
    private boolean pendingClaim;
    /**
     * 0 means no input dialog is open; 1 is buy-in, 2 raise total and 3 add chips, as set in
     * showDialog and checked again in submitCustomAmount.
     */
    private int dialogMode;
    private boolean disconnected;
    private boolean localOnly;
    private int pendingTable = -1;
    /**
     * Hand id captured when a dialog opened; handleTable closes the raise dialog and
     * submitCustomAmount rejects a raise once the current hand id differs.
     */
    private long raiseHandId = -1L;
    private long actionTime;
    private int refreshCount;
    private int viewMode;
    private long lastUpdate;
    private int messageCount;
    private long cardRevealTime;
    private int cardRevealCount;
    private long blankSince;
    private boolean houseMode;
    private long coinsOwned;
    private long biggestPot;
    private String biggestPotHolder = "";
    private long casinoWagered = -1L;
    private long casinoReturned = -1L;
    /**
     * Three tiers, indexed 0 to 2 by the tier buttons and by the table index in table messages.
     */
    private final TableInfo tables[] = new TableInfo[3];
    /**
     * Tier selected in the lobby, or -1; tier clicks toggle it and the buy-in row, Watch button
     * and buy-in dialog all read it.
     */
    private int seatedTable = -1;
    /**
     * Tier of the table currently shown, taken from table messages; -1 in the lobby view.
     */
    private int tableIndex = -1;
    private String tableState = "wait";
    private int dealerSeat = -1;
    private int actingSeat = -1;
    /**
     * Local seat 0 to 5 from the table message, or -1 when watching or in the lobby.
     */
    private int mySeat = -1;
    private String boardCards[] = new String[0];
    private String turnLabel = "";
    /**
     * Indexed by server seat number 0 to 5; layoutTable moves seats on screen through seatOffset,
     * but the array keeps server order.
     */
    private final SeatInfo[] seats = new SeatInfo[6];
    private long lastTableSeq = -1L;
    private final SeatInfo[] prevSeats = new SeatInfo[6];
    private String handTag = "";
    /**
     * Player id captured when a dialog opened; submitCustomAmount refuses the answer if playerId
     * has changed since.
     */
    private String pendingKey = "-";
    private int layoutMode = -1;
    private final int[] panelBounds = new int[4];
    private final int[] headerBounds = new int[4];
    /**
     * "-" until a claim is bound, otherwise the lowercase id that incoming messages must carry.
     */
    private String playerId = "-";
    /**
     * Ids dropped by resetTable; handleMessage discards later messages for them until reset()
     * clears the set.
     */
    private final Set blockedIds = new HashSet();
    /**
     * Type of the last successfully sent action, or -1; with actionTime it drives the 4-second
     * isActionCooldown, and lobby, table and deny messages set it back to -1.
     */
    private int pendingAction = -1;
    private int updateCount;
    private final int[] cardBounds = new int[4];
    /**
     * Name of the card under the pointer, used with blankSince to time the 400 ms hover dwell in
     * hitTestCards.
     */
    private String hoverKey = "";
    private String notice = "";
    private String noticeTitle = "";
    private String lastAction = "";
    /**
     * Name of the card whose tooltip is current ("board0" to "board4" or "hole0" to "hole11"),
     * compared by hitTestCards to refresh rather than re-reveal.
     */
    private String cardKey = "";
    private String cardText = "";
    private String cardLabel = "";
    /**
     * True shows the lobby view and makes handleSeat ignore seat updates; a lobby message sets it
     * and the first accepted table message clears it.
     */
    private boolean waitingForState = true;
    private String errorText = "";
    /**
     * Number of rows the table's action buttons use, 1 or 2, written by draw before layout.
     */
    private int columns = 1;
    /**
     * Hit rectangles stored as {x, y, width, height}; layout rewrites them each frame and
     * clearLayout zeroes them so a rectangle from an earlier frame never matches.
     */
    private final int[][] actionRects = new int[6][4];
    private final int[][] raiseRects = new int[5][4];
    private final int[][] tableRects = new int[3][4];
    private final int[][] buyinRects = new int[5][4];
    private final int[] houseRects = new int[4];
    private final int[] watchRects = new int[4];
    private final int[] closeRects = new int[4];
    private final int[][] seatPanels = new int[6][4];
    /**
     * Two hole-card rectangles per seat at index seat * 2 + card; cardRect maps card indices 5 to
     * 16 onto it.
     */
    private final int[][] cardRects = new int[12][4];
    private final int[][] boardRects = new int[5][4];
    private final GameClient host;

    /**
     * Fills the tier and seat arrays with blank entries so they hold no null element from the
     * start, then zeroes all hit rectangles.
     */
    public PokerTable(GameClient host) {
        this.host = host;
        for (int i = 0; i < 3; i++) this.tables[i] = new TableInfo();
        for (int i = 0; i < 6; i++) {
            this.seats[i] = new SeatInfo();
            this.prevSeats[i] = new SeatInfo();
        }
        this.clearLayout();
    }

    private void drawCard(Graphics g, String card, int x, int y, int w, int h) {
        // Only two-character cards are drawn. When host.drawCardFace returns true, the default face is
        // skipped.
        if (card == null || card.length() != 2 || this.host.drawCardFace(card, x, y, w, h)) return;
        g.fillRectAlpha(x, y, w, h, UiTheme.textBody, 235);
        g.drawRect(x, y, w, h, UiTheme.voidLine);
        char suit = card.charAt(1);
        // Diamonds and hearts use the UiTheme.bad colour and clubs and spades voidHeader; the rank
        // sits just above the vertical centre and the suit 11 pixels below it.
        int color = suit == 'D' || suit == 'H' ? UiTheme.bad : UiTheme.voidHeader;
        g.drawCenteredString(x + w / 2, String.valueOf(card.charAt(0)), color, 0, 0, y + h / 2 - 1);
        g.drawCenteredString(x + w / 2, String.valueOf(suit), color, 0, 0, y + h / 2 + 10);
    }

    private void drawCardBack(Graphics g, int x, int y, int w, int h) {
        // The host may draw its own card back; the purple box with a gold outline is the fallback.
        if (this.host.drawCardBack(x, y, w, h)) return;
        g.fillRectAlpha(x, y, w, h, UiTheme.purpleSelect, 235);
        g.drawRect(x, y, w, h, UiTheme.goldLine);
    }

    // Packet layout: opcode 29, type, then (except for type 1) the 16-byte id and three big-endian ints.
    public static byte[] buildPacket(int type, String playerId, long value, int arg1, int arg2) {
        // Types outside 1 to 13 give null. Type 1 is just the two bytes {29, 1}; every other type
        // needs a lowercase id that passes isUuid and a value that fits in 32 unsigned bits,
        // otherwise null is returned.
        if (type < 1 || type > 13) return null;
        int size = type == 1 ? 2 : 30;
        if (size > 2 && !PokerTable.isUuid(playerId)) return null;
        // value is checked as unsigned 32-bit, so 0xFFFFFFFF is accepted and written as four 0xFF
        // bytes; arg1 and arg2 are written from their 32 bits without a range check.
        if (value < 0L || value > 0xFFFFFFFFL) return null;
        byte[] packet = new byte[size];
        packet[0] = 29;
        packet[1] = (byte)type;
        if (size > 2) {
            // The 32 hex digits of the id fill bytes 2 to 17; the three 4-byte fields follow at
            // 18, 22 and 26, most significant byte first, so value 300 becomes 00 00 01 2C.
            PokerTable.writeHex(packet, 2, playerId);
            for (int i = 0; i < 4; ++i) packet[18 + i] = (byte)(value >>> 24 - i * 8);
            for (int i = 0; i < 4; ++i) packet[22 + i] = (byte)(arg1 >>> 24 - i * 8);
            for (int i = 0; i < 4; ++i) packet[26 + i] = (byte)(arg2 >>> 24 - i * 8);
        }
        return packet;
    }

    /**
     * Returns the text unchanged when it fits; otherwise drops characters from the end until the
     * prefix plus "..." fits within width pixels in that font, and returns just "..." when not
     * even one character fits. Null becomes an empty string.
     */
    private static String fitText(Graphics g, String text, int width, int font) {
        if (text == null) return "";
        if (g.textWidth(font, text) <= width) return text;
        int end = text.length();
        while (end > 0 && g.textWidth(font, text.substring(0, end) + "...") > width) --end;
        return end == 0 ? "..." : text.substring(0, end) + "...";
    }

    /**
     * Puts a comma before each digit whose remaining count is a multiple of three: 1234567 has
     * seven digits, so commas go before the 2 (six left) and the 5 (three left), giving
     * "1,234,567"; negative amounts get a leading "-".
     */
    static String formatCoins(long amount) {
        String raw = Long.toString(Math.abs(amount));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); ++i) {
            if (i > 0 && (raw.length() - i) % 3 == 0) out.append(',');
            out.append(raw.charAt(i));
        }
        return (amount < 0L ? "-" : "") + out.toString();
    }

    /**
     * Accepts only the 36-character lowercase hex form with dashes at positions 8, 13, 18 and 23;
     * uppercase hex is rejected, so an id must arrive lowercase to be accepted or compared with
     * playerId.
     */
    public static boolean isUuid(String value) {
        if (value == null || value.length() != 36) return false;
        for (int i = 0; i < 36; ++i) {
            char c = value.charAt(i);
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') return false;
                continue;
            }
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
        }
        return true;
    }

    private boolean isMyTurn() {
        // Needs a seat, the acting pointer on that seat and a non-zero legalActions mask; a
        // watcher with mySeat -1 never has the turn.
        return this.mySeat >= 0 && this.actingSeat == this.mySeat && this.legalActions != 0;
    }

    /**
     * Snapshots the table, player id and hand id before opening the host dialog so
     * submitCustomAmount can refuse an answer given after any of them changed; the three strings
     * passed are the prompt lines.
     */
    private void showDialog(int mode) {
        TableInfo table;
        this.dialogMode = mode;
        this.pendingTable = this.seatedTable;
        this.pendingKey = this.playerId;
        this.raiseHandId = this.handId;
        this.errorText = "";
        // Mode 1 reads tables[seatedTable], so it is reached only from the buy-in row, which
        // exists only while a tier is selected.
        if (mode == 1) {
            table = this.tables[this.pendingTable];
            this.host.openInputDialog(new String[]{"Buy in to the " + table.name + " table: " + PokerTable.formatCoins(table.buyInMin) + " to " + PokerTable.formatCoins(table.buyInMax) + " gp", "Your buy-in stays in your table stack until you choose Leave & cash out.", "Blinds " + PokerTable.formatCoins(table.blindSmall) + "/" + PokerTable.formatCoins(table.blindBig) + ". At least three players to deal."});
            return;
        }
        if (mode == 2) {
            this.host.openInputDialog(new String[]{"Raise to: " + PokerTable.formatCoins(this.raiseMin) + " to " + PokerTable.formatCoins(this.raiseMax) + " chips", "Enter the total you want your bet to be this street.", PokerTable.formatCoins(this.raiseMax) + " is all-in."});
            return;
        }
        table = this.tableIndex >= 0 && this.tableIndex < this.tables.length ? this.tables[this.tableIndex] : null;
        // Any mode other than 1 or 2 offers add-on chips up to the tier maximum minus the current
        // stack, e.g. a 5,000 maximum with a 3,200 stack offers 1 to 1,800; without a current
        // table the upper bound is 0.
        long max = table == null ? 0L : Math.max(0L, table.buyInMax - this.myStack());
        this.host.openInputDialog(new String[]{"Add chips: 1 to " + PokerTable.formatCoins(max) + " gp", "Chips are added between hands.", "Coins leave your inventory now."});
    }

    /**
     * Accepts digits with optional commas and surrounding spaces, at most ten digits once commas
     * are removed, and returns -1 for anything else or for values above 2,147,483,647; "1,500"
     * gives 1500, "12x" gives -1, and "0" gives 0, which callers reject as below 1.
     */
    static long parseCoinAmount(String value) {
        if (value == null || PokerTable.hasControlChars(value)) return -1L;
        String text = value.trim().replace(",", "");
        if (text.isEmpty() || text.length() > 10) return -1L;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') return -1L;
        }
        long parsed = Long.parseLong(text);
        return parsed > 0x7FFFFFFFL ? -1L : parsed;
    }

    /**
     * An empty string means no cards. Splitting with -1 keeps empty parts, so "AS,,KD" or a
     * trailing comma yields a part of length 0 that fails the check; more than max parts, or a
     * rank outside A23456789TJQK or a suit outside CDHS, makes the whole result null. "AS,KD"
     * passes with max 2, "AS,KD,QH" does not.
     */
    private static String[] parseCards(String value, int max) {
        if (value.isEmpty()) return new String[0];
        String[] cards = value.split(",", -1);
        if (cards.length > max) return null;
        for (String card : cards) {
            if (card.length() != 2 || "A23456789TJQK".indexOf(card.charAt(0)) < 0 || "CDHS".indexOf(card.charAt(1)) < 0) return null;
        }
        return cards;
    }

    /**
     * Throws IllegalArgumentException instead of returning a flag, so handlers can parse a row of
     * fields and let the catch in handleMessage drop the whole message. One leading minus is
     * allowed, leading zeros are not ("007" fails, "0" passes), and strings over 20 characters
     * fail; a 19-digit value above Long.MAX_VALUE passes the digit checks and makes Long.parseLong
     * throw NumberFormatException, also a RuntimeException.
     */
    private static long parseLongRange(String value, long min, long max) {
        if (value == null || value.isEmpty() || value.length() > 20) throw new IllegalArgumentException("number");
        String digits = value.charAt(0) == '-' ? value.substring(1) : value;
        if (digits.isEmpty() || digits.length() > 1 && digits.charAt(0) == '0') throw new IllegalArgumentException("number");
        for (int i = 0; i < digits.length(); ++i) {
            if (digits.charAt(i) < '0' || digits.charAt(i) > '9') throw new IllegalArgumentException("number");
        }
        long parsed = Long.parseLong(value);
        if (parsed < min || parsed > max) throw new IllegalArgumentException("range");
        return parsed;
    }

    // Packs the lowercase hex digits of the id (dashes skipped) into bytes.
    private static void writeHex(byte[] out, int offset, String id) {
        // -1 while no high nibble is pending; otherwise it holds the high nibble waiting for its
        // partner.
        int value = -1;
        for (int i = 0; i < id.length(); ++i) {
            int c = id.charAt(i);
            if (c == 45) continue;
            // Digits map by subtracting '0' and anything above '9' is taken as a lowercase letter,
            // so 'a' gives 10 and 'f' 15; buildPacket only calls this after isUuid succeeds. The
            // pair "3f" writes 3 * 16 + 15 = 63.
            int nibble = c <= 57 ? c - 48 : c - 87;
            if (value < 0) {
                value = nibble;
                continue;
            }
            out[offset++] = (byte)(value * 16 + nibble);
            value = -1;
        }
    }

    /**
     * Builds the five raise-panel values: minimum, half the pot plus the call, the pot plus the
     * call, maximum, and 0 for the Custom slot. Both pot-based totals are clamped into
     * raiseMin..raiseMax; with pot 100, call 20, min 40 and max 500 the result is {40, 70, 120,
     * 500, 0}.
     */
    private long[] raiseOptions() {
        long half = PokerTable.clamp(this.pot / 2L + this.callAmount, this.raiseMin, this.raiseMax);
        long pot = PokerTable.clamp(this.pot + this.callAmount, this.raiseMin, this.raiseMax);
        return new long[]{this.raiseMin, half, pot, this.raiseMax, 0L};
    }

    private static void setRect(int[] rect, int x, int y, int w, int h) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    /**
     * Draws three tier cards side by side, the status lines, a buy-in row for the selected tier
     * and the house/watch row, and returns the code of a click this frame or -1: 100 + tier
     * selects a tier, 110 + choice buys in, 91 watches and 90 plays the house. Panels under 360
     * pixels tall use condensed 64-pixel tier cards and the small font.
     */
    private int layoutLobby(Graphics g, int x, int y, int w, int h, int padding, int gap, int startY, int buttonHeight, boolean busy, int mouseX, int mouseY) {
        int action = -1;
        boolean condensed = h < 360;
        int tierY = y + 27;
        int contentWidth = w - padding * 2;
        int tierWidth = (contentWidth - gap * 2) / 3;
        // Full-size tier cards reach down to 90 pixels above the button area, capped at 180 pixels
        // tall.
        int tierHeight = condensed ? 64 : Math.min(180, startY - tierY - 90);
        for (int tier = 0; tier < 3; ++tier) {
            TableInfo table = this.tables[tier];
            int tx = x + padding + (tierWidth + gap) * tier;
            PokerTable.setRect(this.tableRects[tier], tx, tierY, tierWidth, tierHeight);
            boolean selected = this.seatedTable == tier;
            g.fillRectAlpha(tx, tierY, tierWidth, tierHeight, selected ? UiTheme.purpleSelect : UiTheme.voidBox, 200);
            g.drawRect(tx, tierY, tierWidth, tierHeight, selected ? UiTheme.goldHot : UiTheme.goldLine);
            int line = condensed ? 12 : 22;
            String[] lines = new String[]{table.name.toUpperCase() + " TABLE", "Blinds " + PokerTable.formatCoins(table.blindSmall) + "/" + PokerTable.formatCoins(table.blindBig), "Buy-in " + PokerTable.formatCoins(table.buyInMin), "to " + PokerTable.formatCoins(table.buyInMax), "Seated " + table.seated + "/6"};
            for (int l = 0; l < 5; ++l) g.drawCenteredString(tx + tierWidth / 2, PokerTable.fitText(g, lines[l], tierWidth - 8, condensed ? 0 : 1), l == 0 ? UiTheme.goldTitle : UiTheme.textBody, 0, condensed ? 0 : 1, y + 39 + l * line);
            if (!condensed) g.drawCenteredString(tx + tierWidth / 2, PokerTable.formatCoins(table.casinoHands) + " hands - play or watch", UiTheme.textLabel, 0, condensed ? 0 : 1, tierY + tierHeight - 10);
            // A click on a tier card yields 100 + tier even while another tier is selected;
            // handleClick toggles the selection.
            if (!busy && this.host.clickedInside(tx, tierY, tierWidth, tierHeight)) action = 100 + tier;
        }
        int infoY = tierY + tierHeight;
        String status = "Coins " + PokerTable.formatCoins(this.coinsOwned) + (this.biggestPot > 0L ? "  -  Biggest pot " + PokerTable.formatCoins(this.biggestPot) + " by " + this.biggestPotHolder : "  -  Three humans needed to deal");
        g.drawString(PokerTable.fitText(g, status, contentWidth, condensed ? 0 : 1), x + padding, infoY + 12, UiTheme.textBody, condensed ? 0 : 1);
        g.drawString(PokerTable.fitText(g, "Rake 5% after the flop, capped at five big blinds.", contentWidth, condensed ? 0 : 1), x + padding, infoY + 24, UiTheme.textDim, condensed ? 0 : 1);
        g.drawString(PokerTable.fitText(g, "Your buy-in stays in your table stack until you choose Leave & cash out.", contentWidth, condensed ? 0 : 1), x + padding, infoY + 36, UiTheme.goldHeader, condensed ? 0 : 1);
        g.drawString(PokerTable.fitText(g, "House: one automatic 50,000 Copper all-in hand.", contentWidth, condensed ? 0 : 1), x + padding, infoY + 48, UiTheme.textLabel, condensed ? 0 : 1);
        // The casino record line appears only when both totals are non-negative; handleLobby
        // accepts -1 for either.
        if (!condensed && this.casinoWagered >= 0L && this.casinoReturned >= 0L) g.drawString(PokerTable.fitText(g, "Casino record: wagered " + PokerTable.formatCoins(this.casinoWagered) + ", returned " + PokerTable.formatCoins(this.casinoReturned) + " (::gambling)", contentWidth, condensed ? 0 : 1), x + padding, infoY + 64, UiTheme.textLabel, condensed ? 0 : 1);
        int y2 = startY;
        if (this.seatedTable >= 0) {
            String[] labels;
            int choices = 5;
            long[] limits;
            TableInfo table = this.tables[this.seatedTable];
            // Choice buttons come from tableLimits: with buy-in 1,000 to 5,000 they read 1,000,
            // 2,000, 2,500, 5,000 max and Custom.
            limits = this.tableLimits(table);
            labels = new String[5];
            labels[0] = PokerTable.formatCoins(limits[0]);
            labels[1] = PokerTable.formatCoins(limits[1]);
            labels[2] = PokerTable.formatCoins(limits[2]);
            labels[3] = PokerTable.formatCoins(limits[3]) + " max";
            labels[4] = "Custom";
            if (!condensed) g.drawString("Play or watch the " + table.name + " table:", x + padding, startY - 4, UiTheme.textLabel, condensed ? 0 : 1);
            int amountWidth = (contentWidth - gap * 4) / choices;
            for (int c = 0; c < choices; ++c) {
                int ax = x + padding + (amountWidth + gap) * c;
                PokerTable.setRect(this.buyinRects[c], ax, y2, amountWidth, buttonHeight);
                // A preset is enabled only when the table has a free seat and the bag holds that
                // amount; Custom needs only the table minimum. A locked UI or the send cooldown
                // disables every choice.
                boolean allowed = !busy && !this.isActionCooldown() && table.seated < 6 && (c == 4 ? this.coinsOwned >= table.buyInMin : this.coinsOwned >= limits[c]);
                PanelRenderer.drawToggle(g, ax, y2, amountWidth, buttonHeight, labels[c], 0, false, !allowed, mouseX, mouseY);
                if (!allowed || !this.host.clickedInside(ax, y2, amountWidth, buttonHeight)) continue;
                action = 110 + c;
            }
        }
        // With a tier selected, the house and watch row sits one button height plus the gap below
        // the buy-in row.
        if (this.seatedTable >= 0) y2 += buttonHeight + gap;
        int watchWidth = this.seatedTable >= 0 ? 80 : 0;
        PokerTable.setRect(this.houseRects, x + padding, y2, contentWidth - (watchWidth > 0 ? watchWidth + gap : 0), buttonHeight);
        if (this.seatedTable >= 0) {
            PokerTable.setRect(this.watchRects, x + w - padding - watchWidth, y2, watchWidth, buttonHeight);
            boolean watchAllowed = !busy && !this.isActionCooldown();
            PanelRenderer.drawToggle(g, this.watchRects[0], y2, watchWidth, buttonHeight, "Watch", 0, false, !watchAllowed, mouseX, mouseY);
            if (watchAllowed && this.host.clickedInside(this.watchRects[0], y2, watchWidth, buttonHeight)) action = 91;
        }
        boolean houseAllowed = !busy && !this.isActionCooldown() && this.coinsOwned >= 50000L;
        PanelRenderer.drawToggle(g, this.houseRects[0], this.houseRects[1], this.houseRects[2], this.houseRects[3], "Play 50,000 vs The House - one automatic all-in hand", 0, false, !houseAllowed, mouseX, mouseY);
        // A click on the house button wins over any other action found this frame; the button is
        // enabled only with at least 50,000 coins.
        return houseAllowed && this.host.clickedInside(this.houseRects[0], this.houseRects[1], this.houseRects[2], this.houseRects[3]) ? 90 : action;
    }

    /**
     * Lays out two rows of three seat panels with the board band between them, the action buttons
     * from startY down and, when open, an overlay of five raise or add-on choices across the
     * middle. Returns 92 for Close while watching, 120 + button, 130 + option, 200 + card index
     * from resolveHover, or -1.
     */
    private int layoutTable(Graphics g, int x, int y, int w, int h, int padding, int gap, int startY, int buttonHeight, boolean busy, int mouseX, int mouseY) {
        int cx = x + padding;
        int infoY = y + 26;
        int tableW = w - padding * 2;
        boolean condensed = h < 360;
        int tableH = startY - infoY - (condensed ? 2 : 30);
        g.fillRectAlpha(cx, infoY, tableW, tableH, UiTheme.voidBox, 200);
        // The board band is a third of the table height held to 62..104 pixels, and board cards
        // keep a 3:4 ratio: a 90-pixel band gives 76-pixel-high, 57-pixel-wide cards.
        int centerH = Math.min(104, Math.max(62, tableH / 3));
        int seatW = (tableW - gap * 2) / 3;
        int seatH = (tableH - centerH - gap * 2) / 2;
        int centerY = infoY + seatH + gap;
        int cardH = Math.min(76, centerH - 14);
        int cardW = cardH * 3 / 4;
        int boardX = x + w / 2 - (cardW * 5 + gap * 4) / 2;
        // The headline shows the pot and the phase in capitals, or "Waiting for players" in the
        // wait phase, with "YOUR TURN - " in front when the local seat can act.
        g.drawCenteredString(x + w / 2, (this.isMyTurn() ? "YOUR TURN - " : "") + "Pot " + PokerTable.formatCoins(this.pot) + "  -  " + ("wait".equals(this.tableState) ? "Waiting for players" : this.tableState.toUpperCase()), UiTheme.goldTitle, 0, 1, centerY + 11);
        for (int card = 0; card < 5; ++card) {
            int bx = boardX + (cardW + gap) * card;
            int by = centerY + 14;
            PokerTable.setRect(this.boardRects[card], bx, by, cardW, cardH);
            if (card < this.boardCards.length) {
                this.drawCard(g, this.boardCards[card], bx, by, cardW, cardH);
                continue;
            }
            g.fillRectAlpha(bx, by, cardW, cardH, UiTheme.voidHeader, 200);
            g.drawRect(bx, by, cardW, cardH, UiTheme.voidLine);
        }
        int action = -1;
        for (int seatIndex = 0; seatIndex < 6; ++seatIndex) {
            SeatInfo seat = this.seats[seatIndex];
            // Seats are rotated so the local player sits at the bottom row.
            int offset = this.seatOffset(seatIndex);
            // Offsets 0 to 2 fill the top row left to right, 3 to 5 the bottom row right to left.
            // The local seat gets (0 + 16) % 6 = 4, the bottom middle; with mySeat 2, seat 3 gives
            // 17 % 6 = 5, bottom left, and seat 1 gives 15 % 6 = 3, bottom right. Adding 16 keeps
            // the left operand positive for differences down to -5.
            int row = offset < 3 ? offset : 5 - offset;
            int sx = cx + row * (seatW + gap);
            int sy = offset < 3 ? infoY : centerY + centerH + gap;
            PokerTable.setRect(this.seatPanels[seatIndex], sx, sy, seatW, seatH);
            boolean mine = seatIndex == this.mySeat;
            boolean acting = seatIndex == this.actingSeat && !"wait".equals(this.tableState);
            g.fillRectAlpha(sx, sy, seatW, seatH, mine ? UiTheme.purpleSelect : UiTheme.voidHeader, 200);
            // The border marks the acting seat in gold first, otherwise any seat with winnings
            // this hand in green.
            g.drawRect(sx, sy, seatW, seatH, acting ? UiTheme.goldHot : seat.winnings > 0L ? UiTheme.good : UiTheme.voidLine);
            if ("empty".equals(seat.state)) {
                g.drawCenteredString(sx + seatW / 2, "Empty seat", UiTheme.textDim, 0, 1, sy + seatH / 2 + 4);
                continue;
            }
            int maxCardH = Math.min(mine ? 72 : 58, seatH - 6);
            // Own hole cards may be up to 72 pixels high and others up to 58; the width leaves at
            // least 72 pixels of the panel for text and keeps cards near 3:4.
            int seatCardW = Math.min((seatW - 72) / 2, maxCardH * 3 / 4);
            int seatCardH = Math.min(maxCardH, seatCardW * 4 / 3);
            int cardX = sx + 3;
            int cardY = sy + (seatH - seatCardH) / 2;
            for (int c = 0; c < 2; ++c) {
                int[] target = this.cardRects[seatIndex * 2 + c];
                int tx = cardX + (seatCardW + 2) * c;
                PokerTable.setRect(target, tx, cardY, seatCardW, seatCardH);
                // Hidden seats show two backs; faces are drawn only when exactly two cards are
                // known, but the rectangles are recorded either way for hover and click tests.
                if (seat.hidden) {
                    this.drawCardBack(g, tx, cardY, seatCardW, seatCardH);
                    continue;
                }
                if (seat.cards.length != 2) continue;
                this.drawCard(g, seat.cards[c], tx, cardY, seatCardW, seatCardH);
            }
            int textX = cardX + seatCardW * 2 + 6;
            int textW = sx + seatW - textX - 3;
            int textY = sy + Math.max(11, (seatH - 48) / 2 + 11);
            String name = (mine ? "You" : seat.playerName) + (seatIndex == this.dealerSeat ? " (D)" : "");
            g.drawString(PokerTable.fitText(g, name, textW, 1), textX, textY, mine ? UiTheme.goldTitle : UiTheme.textBody, 1);
            g.drawString(PokerTable.fitText(g, "allin".equals(seat.state) ? "ALL IN" : PokerTable.formatShort(seat.stack), textW, 1), textX, textY + 12, UiTheme.good, 1);
            // The detail line prefers the current bet, then winnings from this hand, then the
            // seat's action text.
            String detail = seat.bet > 0L ? "Bet " + PokerTable.formatShort(seat.bet) : (seat.winnings > 0L ? "+" + PokerTable.formatShort(seat.winnings) : seat.actionText);
            g.drawString(PokerTable.fitText(g, detail, textW, 1), textX, textY + 24, UiTheme.textLabel, 1);
            if (seatH >= 51) g.drawString(PokerTable.fitText(g, seat.note, textW, 1), textX, textY + 36, UiTheme.goldHot, 1);
            if (!acting) continue;
            // Turn timer bar along the bottom of the acting seat.
            long left = Math.max(0L, this.timerRemaining() - System.currentTimeMillis());
            // timerRemaining yields a wall-clock deadline, so subtracting now gives milliseconds
            // left. The bar scales against a fixed 20 seconds and turns red under 5 seconds:
            // 10,000 ms left on a 200-pixel seat draws 198 * 10000 / 20000 = 99 pixels.
            g.fillRectAlpha(sx + 1, sy + seatH - 3, (int)((long)(seatW - 2) * Math.min(20000L, left) / 20000L), 2, left < 5000L ? UiTheme.bad : UiTheme.goldHot, 200);
        }
        boolean revealing = this.isRevealing();
        String statusText = revealing ? this.cardLabel : (this.isMyTurn() ? "YOUR TURN - " + this.turnLabel : this.turnLabel);
        if (!condensed) {
            g.drawString(PokerTable.fitText(g, statusText, tableW, 1), cx, startY - 18, revealing || this.isMyTurn() ? UiTheme.goldHot : UiTheme.textBody, 1);
            g.drawString(PokerTable.fitText(g, this.mySeat >= 0 ? "Table stack " + PokerTable.formatCoins(this.myStack()) + " - Leave & cash out returns it.  Coins in bag " + PokerTable.formatCoins(this.coinsOwned) : "Watching - no seat or buy-in", tableW, 1), cx, startY - 4, UiTheme.textLabel, 1);
        }
        // A watcher gets only a Close button, which leaves through action 92, and no betting
        // buttons are laid out or hit-tested.
        if (this.mySeat < 0) {
            int closeWidth = Math.max(80, g.textWidth(0, "Close") + 24);
            PokerTable.setRect(this.closeRects, x + w - padding - closeWidth, startY, closeWidth, buttonHeight);
            g.drawString(PokerTable.fitText(g, "Watching - no seat or buy-in", tableW - closeWidth - gap, 0), cx, startY + buttonHeight / 2 + 4, UiTheme.textLabel, 0);
            PanelRenderer.drawToggle(g, this.closeRects[0], startY, closeWidth, buttonHeight, "Close", 0, false, busy, mouseX, mouseY);
            if (!busy && this.host.clickedInside(this.closeRects[0], startY, closeWidth, buttonHeight)) action = 92;
            return this.resolveHover(action, mouseX, mouseY, busy);
        }
        boolean myTurnClickable = this.isMyTurn() && !this.isActionCooldown() && !busy;
        boolean waiting = "wait".equals(this.tableState);
        boolean fold = myTurnClickable && (this.legalActions & 1) != 0;
        String callLabel = (this.legalActions & 4) != 0 ? "Call " + PokerTable.formatShort(this.callAmount) : "Check";
        // The middle button is enabled by mask value 2 or 4; its label reads Call with the owed
        // amount when 4 is set, otherwise Check.
        boolean call = myTurnClickable && (this.legalActions & 6) != 0;
        // The raise button reads Cancel while its panel is open, and Bet when the pot is positive
        // and nothing is owed.
        String raiseLabel = this.raiseOpen ? "Cancel" : (this.pot > 0L && (this.legalActions & 4) == 0 ? "Bet" : "Raise");
        boolean raise = myTurnClickable && (this.legalActions & 8) != 0;
        boolean allIn = myTurnClickable && (this.legalActions & 16) != 0;
        // Add chips is offered only in the wait phase, outside house mode, while seated and below
        // the tier maximum.
        boolean canAddOn = !this.houseMode && waiting && this.tableIndex >= 0 && this.myStack() < this.tables[this.tableIndex].buyInMax && this.mySeat >= 0;
        String addLabel = this.addOnOpen ? "Cancel" : "Add chips";
        boolean addOn = canAddOn && !busy && !this.isActionCooldown();
        boolean leave = !busy && !this.isActionCooldown() && this.mySeat >= 0;
        String[] labels = new String[]{"Fold", callLabel, raiseLabel, "All-in", addLabel, "Leave & cash out"};
        boolean[] enabled = new boolean[]{fold, call, raise, allIn, addOn, leave};
        int buttonCount = 6;
        // With one row cols is 6, Leave gets at least 108 pixels and the other five share the
        // rest; with two rows each row holds three buttons a third of the width. Single-row
        // example with tableW 748 and gap 4: rowWidth 728, Leave max(108, 121) = 121, the others
        // (728 - 121) / 5 = 121 each.
        int cols = 6 / this.columns;
        int rowWidth = tableW - (cols - 1) * gap;
        int leaveWidth = this.columns == 1 ? Math.max(108, rowWidth / 6) : rowWidth / 3;
        int actionWidth = this.columns == 1 ? (rowWidth - leaveWidth) / 5 : rowWidth / 3;
        for (int i = 0; i < buttonCount; ++i) {
            int width = i == 5 ? leaveWidth : actionWidth;
            // Positions step by actionWidth even though Leave may be wider; Leave is always last
            // in its row, so it only extends to the right.
            int bx = cx + i % cols * (actionWidth + gap);
            int by = startY + i / cols * (buttonHeight + gap);
            PokerTable.setRect(this.actionRects[i], bx, by, width, buttonHeight);
            PanelRenderer.drawToggle(g, bx, by, width, buttonHeight, PokerTable.fitText(g, labels[i], width - 8, 1), 1, i == 2 && this.raiseOpen || i == 4 && this.addOnOpen, !enabled[i], mouseX, mouseY);
            if (!enabled[i] || !this.host.clickedInside(bx, by, width, buttonHeight)) continue;
            action = 120 + i;
        }
        // The choice overlay covers the middle of the table; raise values come from raiseOptions
        // and add-on values from addOnOptions, each with Custom in the fifth slot.
        if (this.raiseOpen || this.addOnOpen) {
            long[] values = this.raiseOpen ? this.raiseOptions() : this.addOnOptions();
            String[] options = this.raiseOpen ? new String[]{"Min " + PokerTable.formatCoins(values[0]), "1/2 pot " + PokerTable.formatCoins(values[1]), "Pot " + PokerTable.formatCoins(values[2]), "Max " + PokerTable.formatCoins(values[3]), "Custom"} : new String[]{"+" + PokerTable.formatCoins(values[0]), "+" + PokerTable.formatCoins(values[1]), "+" + PokerTable.formatCoins(values[2]), "Top up " + PokerTable.formatCoins(values[3]), "Custom"};
            int optionW = (tableW - gap * 4) / 5;
            int optionY = infoY + (tableH - buttonHeight) / 2;
            g.fillRectAlpha(cx - 2, optionY - 18, tableW + 4, buttonHeight + 22, UiTheme.voidHeader, 255);
            g.drawString(this.raiseOpen ? "Choose raise total" : "Choose chips to add", cx, optionY - 5, UiTheme.goldTitle, 1);
            for (int i = 0; i < 5; ++i) {
                int bx = cx + (optionW + gap) * i;
                PokerTable.setRect(this.raiseRects[i], bx, optionY, optionW, buttonHeight);
                // Options worth 0 stay disabled except Custom; add-on options also need the bag to
                // cover the amount and the add-on conditions above to hold.
                boolean optionAllowed = !busy && !this.isActionCooldown() && (this.raiseOpen || canAddOn) && (i == 4 || values[i] > 0L) && (this.raiseOpen || values[i] <= this.coinsOwned || i == 4);
                PanelRenderer.drawToggle(g, bx, optionY, optionW, buttonHeight, PokerTable.fitText(g, options[i], optionW - 8, 1), 1, false, !optionAllowed, mouseX, mouseY);
                if (!optionAllowed || !this.host.clickedInside(bx, optionY, optionW, buttonHeight)) continue;
                action = 130 + i;
            }
        }
        return this.resolveHover(action, mouseX, mouseY, busy);
    }

    /**
     * True for a well-formed id that is the current player's, or for any well-formed id while a
     * join is pending.
     */
    private boolean matchesPlayer(String id) {
        return PokerTable.isUuid(id) && (id.equals(this.playerId) || this.pendingClaim);
    }

    /**
     * Offers 10, 25 and 50 big blinds, each capped by the room left under the tier maximum, then
     * the full room, then 0 for Custom. With maximum 5,000, stack 3,000 and big blind 50 the room
     * is 2,000 and the result is {500, 1250, 2000, 2000, 0}; no room gives all zeros.
     */
    private long[] addOnOptions() {
        TableInfo table = this.tableIndex >= 0 ? this.tables[this.tableIndex] : null;
        long room = table == null ? 0L : Math.max(0L, table.buyInMax - this.myStack());
        if (room <= 0L) return new long[]{0L, 0L, 0L, 0L, 0L};
        return new long[]{Math.min(room, table.blindBig * 10L), Math.min(room, table.blindBig * 25L), Math.min(room, table.blindBig * 50L), room, 0L};
    }

    /**
     * Returns to an unclaimed lobby view with no seat, hand or dialog, closing the host's input
     * dialog; the current id goes into blockedIds first so late messages for that claim are
     * ignored. Tier data, coin totals, the notice and blockedIds are otherwise kept; reset()
     * clears more.
     */
    private synchronized void resetTable() {
        if (PokerTable.isUuid(this.playerId)) this.blockedIds.add(this.playerId);
        this.seatClaimed = false;
        this.pendingClaim = false;
        this.playerId = "-";
        this.pendingAction = -1;
        this.addOnOpen = false;
        this.raiseOpen = false;
        this.seatedTable = -1;
        this.clearDialog();
        this.host.closeInputDialog();
        this.clearLayout();
        this.waitingForState = true;
        this.houseMode = false;
        this.tableIndex = -1;
        this.handId = 0L;
        this.stateVersion = 0L;
        this.tableState = "wait";
        this.dealerSeat = -1;
        this.actingSeat = -1;
        this.mySeat = -1;
        this.pot = 0L;
        this.boardCards = new String[0];
        this.legalActions = 0;
        this.turnLabel = "";
        for (int i = 0; i < 6; ++i) this.seats[i] = new SeatInfo();
        this.handTag = "";
        this.handCounter = 0L;
        this.clearCardState();
    }

    /**
     * Indices 0 to 4 are board cards and higher ones hole cards, so index 8 is seat (8 - 5) / 2 =
     * 1. Empty slots are skipped, and the value "??" marks a face-down card.
     */
    private void revealCard(int index, boolean detail) {
        String value = this.cardValue(index);
        if (value == null) return;
        int seat = index < 5 ? -1 : (index - 5) / 2;
        this.showCard(PokerTable.cardName(index), this.cardRect(index), value, "??".equals(value), seat, detail);
    }

    private long myStack() {
        return this.mySeat >= 0 ? this.seats[this.mySeat].stack : 0L;
    }

    /**
     * Records the card, its rectangle and the time, which isRevealing and drawCardTooltip read.
     * For the local player's own face-up hole card the status label lists both hole cards; with
     * announce set the text also goes to the game chat. A card that CardNames describes as an
     * empty string changes nothing.
     */
    private void showCard(String name, int[] rect, String value, boolean hidden, int seat, boolean announce) {
        String brief = hidden ? "Face-down card" : CardNames.describeCard(value);
        if (brief.isEmpty()) return;
        String detail = brief;
        if (!hidden && seat >= 0 && seat == this.mySeat) {
            String holeCards = CardNames.describeCards(this.seats[seat].cards);
            if (!holeCards.isEmpty()) detail = "Your hand: " + holeCards;
        }
        this.cardKey = name;
        this.cardText = brief;
        this.cardLabel = detail;
        this.cardRevealTime = System.currentTimeMillis();
        ++this.cardRevealCount;
        System.arraycopy(rect, 0, this.cardBounds, 0, 4);
        if (announce) {
            this.lastAction = "card:" + name;
            this.host.showMessage(false, null, "Card: " + brief, MessageType.GAME, 0, null);
            if (!detail.equals(brief)) this.host.showMessage(false, null, detail, MessageType.GAME, 0, null);
        }
    }

    /**
     * Returns false when there is no valid id, when a cooldown is running, or when host.sendPokerAction returns
     * false. In those cases nothing is recorded.
     */
    private boolean sendAction(int type, int tableIndex, int amount, String label) {
        if (!PokerTable.isUuid(this.playerId) || this.isActionCooldown()) return false;
        // Lobby-level actions carry no hand id.
        long sequence = type == 2 || type == 9 || type == 11 || type == 3 || type == 12 || type == 13 ? 0L : this.handId;
        // Only a successful send starts the cooldown and records the label in lastAction.
        if (!this.host.sendPokerAction(type, this.playerId, sequence, tableIndex, amount)) return false;
        this.pendingAction = type;
        this.actionTime = System.currentTimeMillis();
        this.lastAction = label;
        return true;
    }

    /**
     * Accepts a four-field deny addressed to "-", to the current player, or to any well-formed id
     * while a join is pending, in which case that id is adopted. Its title and text become the
     * notice draw shows for 6 seconds, and the cooldown ends at once.
     */
    private void handleDeny(String[] fields) {
        if (fields.length != 4 || !"-".equals(fields[1]) && !this.playerId.equals(fields[1]) && (!this.pendingClaim || !PokerTable.isUuid(fields[1]))) return;
        if (this.pendingClaim && !this.seatClaimed && PokerTable.isUuid(fields[1])) {
            this.playerId = fields[1];
            this.seatClaimed = true;
            this.pendingClaim = false;
        }
        this.noticeTitle = fields[2];
        this.notice = fields[3];
        this.lastUpdate = System.currentTimeMillis();
        this.pendingAction = -1;
    }

    private void handleHand(String[] fields) {
        if (fields.length != 4) return;
        // The counter is parsed before either field is stored, so if it throws, neither field
        // changes.
        this.handCounter = PokerTable.parseLongRange(fields[2], 0L, Long.MAX_VALUE);
        this.handTag = fields[3];
    }

    /**
     * Billions and millions show up to two decimals, cut off by integer division: 1,234,567,890
     * gives 123 / 100.0 = "1.23b" and 2,500,000 gives "2.5m"; smaller amounts use formatCoins.
     */
    private static String formatShort(long amount) {
        if (amount >= 1000000000L) return amount / 10000000L / 100.0 + "b";
        if (amount >= 1000000L) return amount / 10000L / 100.0 + "m";
        return PokerTable.formatCoins(amount);
    }

    /**
     * Expects ten fields: kind, id, bag coins, biggest pot, its holder, wagered, returned, then
     * three tier records of seven "~"-separated parts (name, small and big blind, buy-in min and
     * max, seated, hands). Everything is parsed into locals first, so one bad part leaves the
     * previous lobby untouched. Applying it switches to the lobby view, clears seat, table and
     * pending action, and closes a raise or add-on dialog while a buy-in dialog stays open.
     */
    private void handleLobby(String[] fields) {
        if (fields.length != 10) return;
        long inventory = PokerTable.parseLongRange(fields[2], 0L, Long.MAX_VALUE);
        long record = PokerTable.parseLongRange(fields[3], 0L, Long.MAX_VALUE);
        long wagered = PokerTable.parseLongRange(fields[5], -1L, Long.MAX_VALUE);
        long returned = PokerTable.parseLongRange(fields[6], -1L, Long.MAX_VALUE);
        TableInfo[] parsed = new TableInfo[3];
        for (int i = 0; i < 3; ++i) {
            String[] parts = fields[i + 7].split("~", -1);
            if (parts.length != 7) return;
            TableInfo table = new TableInfo();
            table.name = parts[0];
            table.blindSmall = PokerTable.parseLongRange(parts[1], 1L, Long.MAX_VALUE);
            table.blindBig = PokerTable.parseLongRange(parts[2], 1L, Long.MAX_VALUE);
            table.buyInMin = PokerTable.parseLongRange(parts[3], 1L, 0x7FFFFFFFL);
            table.buyInMax = PokerTable.parseLongRange(parts[4], table.buyInMin, 0x7FFFFFFFL);
            table.seated = (int)PokerTable.parseLongRange(parts[5], 0L, 6L);
            table.casinoHands = PokerTable.parseLongRange(parts[6], 0L, Long.MAX_VALUE);
            parsed[i] = table;
        }
        this.coinsOwned = inventory;
        this.biggestPot = record;
        this.biggestPotHolder = fields[4];
        this.casinoWagered = wagered;
        this.casinoReturned = returned;
        for (int i = 0; i < 3; ++i) this.tables[i] = parsed[i];
        this.waitingForState = true;
        this.houseMode = false;
        this.tableIndex = -1;
        this.mySeat = -1;
        this.pendingAction = -1;
        this.addOnOpen = false;
        this.raiseOpen = false;
        if (this.dialogMode == 2 || this.dialogMode == 3) {
            this.clearDialog();
            this.host.closeInputDialog();
        }
    }

    /**
     * Without a seat, screen positions follow seat numbers directly.
     */
    private int seatOffset(int seat) {
        if (this.mySeat < 0) return seat;
        return (seat - this.mySeat + 16) % 6;
    }

    /**
     * Only "human" or "house" are accepted. Entering house mode closes the add-on panel and its
     * dialog, because layoutTable never offers add-ons in house mode.
     */
    private void handleMode(String[] fields) {
        if (fields.length != 3 || !"human".equals(fields[2]) && !"house".equals(fields[2])) return;
        this.houseMode = "house".equals(fields[2]);
        if (!this.houseMode) return;
        this.addOnOpen = false;
        if (this.dialogMode == 3) {
            this.clearDialog();
            this.host.closeInputDialog();
        }
    }

    /**
     * Expects twelve fields: kind, id, hand id, seat 0 to 5, state, name, stack, bet, cards ("??"
     * when face-down), note, action text and winnings. An unknown state or bad card list drops the
     * update and keeps the old seat.
     */
    private void handleSeat(String[] fields) {
        if (fields.length != 12) return;
        long sequence = PokerTable.parseLongRange(fields[2], 0L, 0xFFFFFFFFL);
        int index = (int)PokerTable.parseLongRange(fields[3], 0L, 5L);
        // Updates apply only to the hand the last table message announced and never in the lobby
        // view; this check comes after parsing, so a malformed stale message still throws.
        if (sequence != this.handId || this.waitingForState) return;
        SeatInfo seat = new SeatInfo();
        seat.state = fields[4];
        if (!"empty".equals(seat.state) && !"wait".equals(seat.state) && !"play".equals(seat.state) && !"fold".equals(seat.state) && !"allin".equals(seat.state) && !"out".equals(seat.state)) return;
        seat.playerName = fields[5];
        seat.stack = PokerTable.parseLongRange(fields[6], 0L, Long.MAX_VALUE);
        seat.bet = PokerTable.parseLongRange(fields[7], 0L, Long.MAX_VALUE);
        if ("??".equals(fields[8])) {
            seat.hidden = true;
            seat.cards = new String[0];
        } else {
            String[] cards = PokerTable.parseCards(fields[8], 2);
            if (cards == null) return;
            seat.cards = cards;
        }
        seat.note = fields[9];
        seat.actionText = fields[10];
        seat.winnings = PokerTable.parseLongRange(fields[11], 0L, Long.MAX_VALUE);
        this.seats[index] = seat;
    }

    /**
     * True when the local flag is set or ClientConfig reports offline.
     */
    private boolean isOffline() {
        return this.localOnly || ClientConfig.isOffline();
    }

    /**
     * Expects nineteen fields: kind, id, tier 0 to 2, hand id, version, phase, dealer, acting
     * seat, timer length, elapsed time, local seat, pot, board, call amount, raise min and max,
     * action mask 0 to 31, bag coins and turn label. Every field is validated before any state
     * changes.
     */
    private void handleTable(String[] fields) {
        if (fields.length != 19) return;
        int index = (int)PokerTable.parseLongRange(fields[2], 0L, 2L);
        long sequence = PokerTable.parseLongRange(fields[3], 0L, 0xFFFFFFFFL);
        long version = PokerTable.parseLongRange(fields[4], 0L, Long.MAX_VALUE);
        String phase = fields[5];
        if (!"wait".equals(phase) && !"preflop".equals(phase) && !"flop".equals(phase) && !"turn".equals(phase) && !"river".equals(phase) && !"showdown".equals(phase)) return;
        int dealer = (int)PokerTable.parseLongRange(fields[6], -1L, 5L);
        int acting = (int)PokerTable.parseLongRange(fields[7], -1L, 5L);
        long timerMs = PokerTable.parseLongRange(fields[8], 0L, Long.MAX_VALUE);
        long elapsed = PokerTable.parseLongRange(fields[9], 0L, Long.MAX_VALUE);
        int mySeat = (int)PokerTable.parseLongRange(fields[10], -1L, 5L);
        long newPot = PokerTable.parseLongRange(fields[11], 0L, Long.MAX_VALUE);
        String[] board = PokerTable.parseCards(fields[12], 5);
        if (board == null) return;
        long newCall = PokerTable.parseLongRange(fields[13], 0L, Long.MAX_VALUE);
        long newRaiseMin = PokerTable.parseLongRange(fields[14], 0L, Long.MAX_VALUE);
        long newRaiseMax = PokerTable.parseLongRange(fields[15], 0L, Long.MAX_VALUE);
        int newActions = (int)PokerTable.parseLongRange(fields[16], 0L, 31L);
        long newCoins = PokerTable.parseLongRange(fields[17], 0L, Long.MAX_VALUE);
        // Ignore stale updates for the same table.
        if (!this.waitingForState && index == this.tableIndex && sequence < this.handId) return;
        // The stale check above applies only when already showing this tier, so the first message
        // from the lobby or another tier always lands. A new hand is a changed version or a return
        // to the wait phase from another phase; either, or the turn leaving the local seat, closes
        // the raise panel.
        boolean newHand = version != this.stateVersion || !this.waitingForState && !phase.equals(this.tableState) && "wait".equals(phase);
        this.waitingForState = false;
        this.tableIndex = index;
        this.handId = sequence;
        this.stateVersion = version;
        this.tableState = phase;
        this.dealerSeat = dealer;
        this.actingSeat = acting;
        this.timerLength = timerMs;
        this.timerOffset = elapsed;
        // The deadline is receipt time plus the remaining length: 20,000 ms with 5,000 elapsed
        // ends 15,000 ms after the message arrived.
        this.timerStartedAt = System.currentTimeMillis();
        this.mySeat = mySeat;
        this.pot = newPot;
        this.boardCards = board;
        this.callAmount = newCall;
        this.raiseMin = newRaiseMin;
        this.raiseMax = newRaiseMax;
        this.legalActions = newActions;
        this.coinsOwned = newCoins;
        this.turnLabel = fields[18];
        // Any accepted table update ends the action cooldown.
        this.pendingAction = -1;
        if (newHand || acting != mySeat) this.raiseOpen = false;
        this.lastTableSeq = sequence;
        // Once a hand is under way the add-on panel and its dialog close, because chips are only
        // added in the wait phase.
        if (!"wait".equals(phase)) {
            this.addOnOpen = false;
            if (this.dialogMode == 3) {
                this.clearDialog();
                this.host.closeInputDialog();
            }
        }
        // A custom raise dialog opened during an earlier hand closes when the hand id changes.
        if (this.dialogMode == 2 && this.raiseHandId != sequence) {
            this.clearDialog();
            this.host.closeInputDialog();
        }
    }

    /**
     * Returns the minimum, double the minimum capped at the maximum, half the maximum but at least
     * the minimum, the maximum, and 0 for the Custom slot.
     */
    private long[] tableLimits(TableInfo table) {
        return new long[]{table.buyInMin, Math.min(table.buyInMax, table.buyInMin * 2L), Math.max(table.buyInMin, table.buyInMax / 2L), table.buyInMax, 0L};
    }

    // Indices 0-4 are board cards, 5-16 are hole cards (two per seat).
    private int hitTestCards(int mouseX, int mouseY, boolean busy) {
        // A click on any card returns 200 + index at once. Hovering reveals a card only after the
        // pointer has stayed on it for 400 ms, never announces to chat, and is off when offline.
        // Slots with zero size or no card value are skipped.
        int hovered = -1;
        for (int i = 0; i < 17; ++i) {
            int[] rect = this.cardRect(i);
            if (rect[2] <= 0 || rect[3] <= 0 || this.cardValue(i) == null) continue;
            // Later slots overwrite earlier ones, so overlapping rectangles resolve to the highest
            // index.
            if (UiTheme.containsPoint(rect[0], rect[1], rect[2], rect[3], mouseX, mouseY)) hovered = i;
            if (busy || !this.host.clickedInside(rect[0], rect[1], rect[2], rect[3])) continue;
            return i + 200;
        }
        if (this.isOffline() || hovered < 0) {
            this.hoverKey = "";
            this.blankSince = 0L;
            return -1;
        }
        String key = PokerTable.cardName(hovered);
        // A newly hovered card starts the dwell timer and shows nothing yet.
        if (!key.equals(this.hoverKey)) {
            this.hoverKey = key;
            this.blankSince = System.currentTimeMillis();
            return -1;
        }
        // After the dwell, a different card is revealed quietly; the card already shown only has
        // its reveal time refreshed, which keeps its tooltip alive.
        if (this.blankSince > 0L && System.currentTimeMillis() - this.blankSince >= 400L) {
            if (key.equals(this.cardKey)) this.cardRevealTime = System.currentTimeMillis();
            else this.revealCard(hovered, false);
        }
        return -1;
    }

    private static String cardName(int index) {
        return index < 5 ? "board" + index : "hole" + (index - 5);
    }

    private int[] cardRect(int index) {
        return index < 5 ? this.boardRects[index] : this.cardRects[index - 5];
    }

    /**
     * Returns the card code for a slot, "??" for a face-down seat, or null when the slot is empty
     * or the seat does not hold exactly two known cards; hitTestCards skips null slots.
     */
    private String cardValue(int index) {
        if (index < 5) return index < this.boardCards.length ? this.boardCards[index] : null;
        int seat = (index - 5) / 2;
        int holeCard = (index - 5) % 2;
        SeatInfo target = this.seats[seat];
        if ("empty".equals(target.state)) return null;
        if (target.hidden) return "??";
        if (target.cards.length != 2) return null;
        return target.cards[holeCard];
    }

    /**
     * Button clicks take precedence, and cards are not tested at all while the raise or add-on
     * overlay covers the table.
     */
    private int resolveHover(int action, int mouseX, int mouseY, boolean busy) {
        if (action >= 0 || this.raiseOpen || this.addOnOpen) return action;
        int cardHit = this.hitTestCards(mouseX, mouseY, busy);
        return cardHit >= 0 ? cardHit : action;
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Forgets the revealed card and hover dwell, so no tooltip or timed reveal carries over after
     * a reset.
     */
    private void clearCardState() {
        this.cardKey = "";
        this.cardText = "";
        this.cardLabel = "";
        this.cardRevealTime = 0L;
        this.hoverKey = "";
        this.blankSince = 0L;
        Arrays.fill(this.cardBounds, 0);
    }

    /**
     * draw calls this first, so hit tests only match rectangles laid out in the current frame.
     */
    private void clearLayout() {
        Arrays.fill(this.panelBounds, 0);
        Arrays.fill(this.headerBounds, 0);
        for (int[] rect : this.actionRects) Arrays.fill(rect, 0);
        for (int[] rect : this.raiseRects) Arrays.fill(rect, 0);
        for (int[] rect : this.tableRects) Arrays.fill(rect, 0);
        for (int[] rect : this.buyinRects) Arrays.fill(rect, 0);
        Arrays.fill(this.houseRects, 0);
        Arrays.fill(this.watchRects, 0);
        Arrays.fill(this.closeRects, 0);
        for (int[] rect : this.seatPanels) Arrays.fill(rect, 0);
        for (int[] rect : this.cardRects) Arrays.fill(rect, 0);
        for (int[] rect : this.boardRects) Arrays.fill(rect, 0);
    }

    /**
     * Falls back to the requested size when no client context exists, and never returns less than
     * 1.
     */
    private int touchSize(int minimum) {
        return Math.max(1, GameClient.clientContext == null ? minimum : GameClient.clientContext.getTouchTargetClientPixels(minimum));
    }

    /**
     * Flags C0 control characters below space, plus DEL and the C1 range, 0x7F to 0x9F.
     */
    private static boolean hasControlChars(String value) {
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c < ' ' || c >= '\u007f' && c <= '\u009f') return true;
        }
        return false;
    }

    /**
     * Dispatches by range, highest first: 200 and up reveal and announce a card, then the fixed
     * codes 90 to 92, then 130s for panel options, 120s for action buttons, 110s for buy-in
     * choices and 100s for tier selection. The checks use >= thresholds, so this order decides
     * which branch a code reaches.
     */
    private void handleClick(int action) {
        long[] values;
        long amount;
        if (action >= 200) {
            this.revealCard(action - 200, true);
            return;
        }
        if (action == 91) {
            this.sendAction(13, this.seatedTable, 0, "watch");
            return;
        }
        if (action == 92) {
            this.leaveTable();
            return;
        }
        if (action == 90) {
            // The house game is sent with tier 0 and a fixed amount of 50,000.
            this.sendAction(12, 0, 50000, "house");
            return;
        }
        if (action >= 130) {
            int option = action - 130;
            if (this.raiseOpen) {
                if (option == 4) {
                    this.showDialog(2);
                    return;
                }
                values = this.raiseOptions();
                amount = values[option];
                // The raise total goes as the first integer argument of sendAction with 0 after
                // it; the panel closes whether or not the send succeeded.
                if (amount > 0L) this.sendAction(7, (int)amount, 0, "raise" + option);
                this.raiseOpen = false;
                return;
            }
            if (this.addOnOpen) {
                if (option == 4) {
                    this.showDialog(3);
                    return;
                }
                values = this.addOnOptions();
                amount = values[option];
                if (amount > 0L) this.sendAction(11, (int)amount, 0, "addOn" + option);
                this.addOnOpen = false;
                return;
            }
        } else if (action >= 120) {
            int button = action - 120;
            if (button == 0) {
                this.sendAction(4, 0, 0, "fold");
                return;
            }
            if (button == 1) {
                // Sends type 5 when mask value 2 is set, otherwise 6.
                this.sendAction((this.legalActions & 2) != 0 ? 5 : 6, 0, 0, "checkCall");
                return;
            }
            if (button == 2) {
                // Raise and add-on panels exclude each other; opening one closes the other.
                this.raiseOpen = !this.raiseOpen;
                this.addOnOpen = false;
                this.lastAction = this.raiseOpen ? "raiseOpen" : "raiseClose";
                return;
            }
            if (button == 3) {
                this.sendAction(8, 0, 0, "allIn");
                return;
            }
            if (button == 4) {
                this.addOnOpen = !this.addOnOpen;
                this.raiseOpen = false;
                this.lastAction = this.addOnOpen ? "addOnOpen" : "addOnClose";
                return;
            }
            if (button == 5) {
                this.sendAction(3, 0, 0, "leaveCashOut");
                return;
            }
        } else if (action >= 110) {
            int choice = action - 110;
            if (this.seatedTable >= 0) {
                if (choice == 4) {
                    this.showDialog(1);
                    return;
                }
                // Presets come from tableLimits; index 4 (Custom) has already opened the buy-in
                // dialog above.
                long amount2 = this.tableLimits(this.tables[this.seatedTable])[choice];
                if (amount2 > 0L) {
                    this.sendAction(2, this.seatedTable, (int)amount2, "sit" + choice);
                    return;
                }
            }
        } else if (action >= 100) {
            // Clicking the selected tier again deselects it.
            this.seatedTable = this.seatedTable == action - 100 ? -1 : action - 100;
            this.lastAction = "tier" + (action - 100);
        }
    }

    /**
     * Places the tooltip centred above the revealed card, or just below it when that would reach
     * into the top 26 pixels of the panel, then clamps it inside the panel: with the panel at x 0
     * and width 400, a 60-wide tooltip at 370 becomes min(398, 430) - 60 = 338.
     */
    private void drawCardTooltip(Graphics g, int x, int y, int w) {
        if (this.waitingForState || !this.isRevealing() || this.cardBounds[2] <= 0) return;
        int width = g.textWidth(1, this.cardText) + 12;
        int tx = this.cardBounds[0] + this.cardBounds[2] / 2 - width / 2;
        int ty = this.cardBounds[1] - 18;
        if (ty < y + 26) ty = this.cardBounds[1] + this.cardBounds[3] + 2;
        tx = Math.max(x + 2, tx);
        tx = Math.min(x + w - 2, tx + width) - width;
        UiTheme.drawFrostPanel(g, tx, ty, width, 16);
        g.drawCenteredString(tx + width / 2, this.cardText, UiTheme.goldTitle, 0, 1, ty + 12);
    }

    /**
     * Online buttons are 36 pixels tall; offline they take the client's touch-target size for 48,
     * never below 36.
     */
    public int touchTargetHeight() {
        return this.isOffline() ? Math.max(36, this.touchSize(48)) : 36;
    }

    /**
     * Returns the wall-clock time in milliseconds at which the turn ends, or 0 without a timer;
     * callers subtract the current time.
     */
    public long timerRemaining() {
        return this.timerLength <= 0L ? 0L : this.timerStartedAt + (this.timerLength - this.timerOffset);
    }

    // Messages look like "@vspk@v1|kind|id|..."; returns true when the message belongs to the poker protocol.
    public synchronized boolean handleMessage(String message) {
        // Every message with the prefix is consumed, malformed or oversize ones included. Fields
        // start after the 9-character versioned header, and splitting with -1 keeps trailing empty
        // fields so the counts the handlers check stay exact.
        if (message != null && message.startsWith("@vspk@")) {
            if (!message.startsWith("@vspk@v1|") || message.length() > 768 || PokerTable.hasControlChars(message)) return true;
            String[] fields = message.substring(9).split("\\|", -1);
            if (fields.length < 2) return true;
            try {
                String kind = fields[0];
                if ("deny".equals(kind)) {
                    this.handleDeny(fields);
                    return true;
                }
                if ("off".equals(kind)) {
                    // An off message resets the table for the current id, or for any well-formed
                    // id while a join is pending.
                    if (fields.length == 3 && this.matchesPlayer(fields[1])) this.resetTable();
                    return true;
                }
                // Apart from deny and off, messages need a well-formed id that an earlier reset
                // has not blocked.
                if (!PokerTable.isUuid(fields[1]) || this.blockedIds.contains(fields[1])) return true;
                if (this.pendingClaim && !this.seatClaimed) {
                    this.playerId = fields[1];
                    this.seatClaimed = true;
                    this.pendingClaim = false;
                }
                // Once an id is bound, messages for other ids are ignored.
                if (!this.playerId.equals(fields[1])) return true;
                if ("lobby".equals(kind)) this.handleLobby(fields);
                else if ("mode".equals(kind)) this.handleMode(fields);
                else if ("table".equals(kind)) this.handleTable(fields);
                else if ("seat".equals(kind)) this.handleSeat(fields);
                else if ("hand".equals(kind)) this.handleHand(fields);
                ++this.messageCount;
            } catch (RuntimeException ignored) {
                // The handlers parse before storing, so a parse error leaves their state
                // unchanged, though a pending claim may already have adopted the id above.
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * A reveal stays visible for 5 seconds after it was made or last refreshed by hovering.
     */
    public boolean isRevealing() {
        return !this.cardText.isEmpty() && System.currentTimeMillis() - this.cardRevealTime < 5000L;
    }

    public boolean isPendingClaim() {
        return this.pendingClaim;
    }

    public boolean isClaimed() {
        return this.seatClaimed;
    }

    /**
     * The cooldown lasts 4 seconds after a successful send, or ends sooner when a lobby, table or
     * deny message clears pendingAction.
     */
    public boolean isActionCooldown() {
        return this.pendingAction >= 0 && System.currentTimeMillis() - this.actionTime < 4000L;
    }

    public boolean isDisconnected() {
        return this.disconnected;
    }

    /**
     * Clears hit rectangles, draws nothing until a seat is claimed, and drops the claim when poker
     * is disabled in ClientConfig. Otherwise it sizes a centred panel up to 760 by 680, lays out
     * the lobby or table, overlays a notice for 6 seconds, the card tooltip and the input dialog,
     * then acts on at most one click.
     */
    public void draw(Graphics g) {
        this.clearLayout();
        if (!this.seatClaimed) return;
        if (!this.isPokerEnabled()) {
            this.resetTable();
            return;
        }
        int screenWidth = this.host.getGameWidth();
        int screenHeight = this.host.getGameHeight();
        this.isOffline();
        int buttonHeight = this.touchTargetHeight();
        int panelWidth = Math.min(760, screenWidth - 8);
        // Table buttons use two rows only when seated, the screen is taller than 500 and the panel
        // narrower than 600.
        int rows = !this.waitingForState && this.mySeat >= 0 && screenHeight > 500 && panelWidth < 600 ? 2 : 1;
        this.columns = rows;
        // In the lobby, two rows are reserved whenever a tier is selected: the buy-in choices
        // above the house row.
        if (this.waitingForState) rows = this.seatedTable >= 0 ? 2 : 1;
        int panelHeight = Math.min(680, this.host.height() - 4);
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = Math.max(2, (this.host.height() - panelHeight) / 2);
        this.panelBounds[0] = panelX;
        this.panelBounds[1] = panelY;
        this.panelBounds[2] = panelWidth;
        this.panelBounds[3] = panelHeight;
        int mouseX = this.host.getMouseX();
        int mouseY = this.host.getMouseY();
        int closeX = PanelRenderer.offsetX(panelX, panelWidth);
        int closeY = PanelRenderer.paddedOffset(panelY);
        PokerTable.setRect(this.headerBounds, closeX, closeY, 20, 20);
        boolean hoverClose = UiTheme.containsPoint(closeX, closeY, 20, 20, mouseX, mouseY);
        // The title names the tier and blinds only at a table, adding THE HOUSE in house mode or
        // WATCHING without a seat.
        String title = this.waitingForState || this.tableIndex < 0 ? "VOID HOLD'EM" : "VOID HOLD'EM - " + (this.houseMode ? "THE HOUSE - " : (this.mySeat >= 0 ? "" : "WATCHING - ")) + this.tables[this.tableIndex].name.toUpperCase() + " " + PokerTable.formatCoins(this.tables[this.tableIndex].blindSmall) + "/" + PokerTable.formatCoins(this.tables[this.tableIndex].blindBig);
        PanelRenderer.drawPanel(g, panelX, panelY, panelWidth, panelHeight, title, hoverClose);
        boolean lockedUi = this.host.isUiLocked();
        // The layout's startY is the panel bottom minus the button rows, 4 pixels between rows and
        // a 6-pixel margin: panelY 20, height 680 and one 36-pixel row give 20 + 680 - 36 - 0 - 6
        // = 658.
        int tableAreaBottom = panelY + panelHeight - buttonHeight * Math.max(1, rows) - Math.max(0, rows - 1) * 4 - 6;
        int action = this.waitingForState ? this.layoutLobby(g, panelX, panelY, panelWidth, panelHeight, 6, 4, tableAreaBottom, buttonHeight, lockedUi, mouseX, mouseY) : this.layoutTable(g, panelX, panelY, panelWidth, panelHeight, 6, 4, tableAreaBottom, buttonHeight, lockedUi, mouseX, mouseY);
        if (!this.notice.isEmpty() && System.currentTimeMillis() - this.lastUpdate < 6000L) {
            int noticeY = panelY + 30;
            int noticeWidth = Math.min(panelWidth - 20, g.textWidth(0, this.notice) + 16);
            int noticeX = panelX + (panelWidth - noticeWidth) / 2;
            g.fillRectAlpha(noticeX, noticeY, noticeWidth, 16, UiTheme.voidHeader, 200);
            g.drawRect(noticeX, noticeY, noticeWidth, 16, UiTheme.bad);
            g.drawCenteredString(panelX + panelWidth / 2, PokerTable.fitText(g, this.notice, noticeWidth - 8, 0), UiTheme.bad, 0, 0, panelY + 42);
        }
        this.drawCardTooltip(g, panelX, panelY, panelWidth);
        this.host.drawInputDialog(g);
        // No click is handled while the UI is locked or the pointer is over the input dialog, and
        // the close box is checked before any layout action.
        if (lockedUi || this.host.isOverInputDialog(mouseX, mouseY)) return;
        if (this.host.clickedInside(closeX, closeY, 20, 20)) {
            this.leaveTable();
        } else if (action >= 0) {
            this.handleClick(action);
        } else if (!this.host.clickedInside(panelX, panelY, panelWidth, panelHeight) && !this.host.clickedInside(0, 0, screenWidth, this.host.height()) && this.host.getMouseClick() != 0) {
            this.host.setMouseClick(0);
        }
    }

    /**
     * Stores the given width and height and counts dirty calls separately from clean ones.
     */
    public synchronized void setViewState(int width, int height, boolean dirty) {
        this.layoutMode = width;
        this.viewMode = height;
        if (dirty) ++this.refreshCount;
        else ++this.updateCount;
    }

    /**
     * Goes further than resetTable by also forgetting blocked ids, the disconnected flag, the
     * notice and the message count.
     */
    public synchronized void reset() {
        this.resetTable();
        this.blockedIds.clear();
        this.disconnected = false;
        this.waitingForState = true;
        this.houseMode = false;
        this.tableIndex = -1;
        this.handId = 0L;
        this.stateVersion = 0L;
        this.tableState = "wait";
        this.dealerSeat = -1;
        this.actingSeat = -1;
        this.mySeat = -1;
        this.boardCards = new String[0];
        for (int i = 0; i < 6; ++i) this.seats[i] = new SeatInfo();
        this.handTag = "";
        this.notice = "";
        this.messageCount = 0;
    }

    public boolean isPokerEnabled() {
        return ClientConfig.S_WANT_POKER;
    }

    /**
     * Takes the text from the dialog opened by showDialog. Returns false with errorText set when
     * no dialog is open, the player id changed, the host reports clipped input, or the amount
     * breaks the mode's limits; it also returns false with no new message when sendAction refuses.
     * Success clears the dialog state.
     */
    public synchronized boolean submitCustomAmount(String value) {
        TableInfo table;
        if (this.dialogMode == 0 || !this.playerId.equals(this.pendingKey)) {
            this.errorText = "The table changed. Cancel and try again.";
            return false;
        }
        if (this.host.isInputClipped()) {
            this.errorText = "Clear the field: input was too long or unsupported.";
            return false;
        }
        long amount = PokerTable.parseCoinAmount(value);
        if (amount < 1L) {
            this.errorText = "Enter a whole number of coins.";
            return false;
        }
        if (this.dialogMode == 1) {
            table = this.pendingTable >= 0 && this.pendingTable < 3 ? this.tables[this.pendingTable] : null;
            // A buy-in must lie within the tier limits and the bag, so 7,000 on a 1,000 to 5,000
            // tier is refused.
            if (table == null || amount < table.buyInMin || amount > table.buyInMax) {
                this.errorText = "Enter an amount inside the table limits.";
                return false;
            }
            if (amount > this.coinsOwned) {
                this.errorText = "You do not have enough inventory coins.";
                return false;
            }
            if (!this.sendAction(2, this.pendingTable, (int)amount, "sitCustom")) return false;
        } else if (this.dialogMode == 2) {
            // A raise must come in the hand the dialog opened for and lie between raiseMin and
            // raiseMax inclusive.
            if (this.raiseHandId != this.handId || amount < this.raiseMin || amount > this.raiseMax) {
                this.errorText = "Enter a raise between " + PokerTable.formatCoins(this.raiseMin) + " and " + PokerTable.formatCoins(this.raiseMax) + ".";
                return false;
            }
            if (!this.sendAction(7, (int)amount, 0, "raiseCustom")) return false;
        } else {
            table = this.tableIndex >= 0 && this.tableIndex < 3 ? this.tables[this.tableIndex] : null;
            // The add-on conditions are checked again because the hand may have left the wait
            // phase since the dialog opened.
            if (this.houseMode || !"wait".equals(this.tableState) || this.mySeat < 0 || table == null) {
                this.errorText = "Add chips are only available between hands.";
                return false;
            }
            if (amount > Math.max(0L, table.buyInMax - this.myStack())) {
                this.errorText = "That would exceed the table limit.";
                return false;
            }
            if (amount > this.coinsOwned) {
                this.errorText = "You do not have enough inventory coins.";
                return false;
            }
            if (!this.sendAction(11, (int)amount, 0, "addOnCustom")) return false;
        }
        this.clearDialog();
        return true;
    }

    /**
     * With resetState true, local state is dropped without sending a leave. With false, a leave is
     * sent first if a seat was claimed. The claim then stays pending until a message with an id
     * arrives, and is cancelled at once if host.sendPokerAction returns false.
     */
    public synchronized void requestJoin(boolean resetState) {
        if (resetState) this.resetTable();
        else this.leaveTable();
        this.disconnected = resetState;
        this.pendingClaim = true;
        // The join carries "-" because no id is known yet; pendingClaim lets the first reply's id
        // be adopted.
        if (!this.host.sendPokerAction(1, "-", 0L, 0, 0)) this.pendingClaim = false;
    }

    /**
     * Resets only the dialog bookkeeping; callers close the host's input dialog themselves where
     * needed.
     */
    public synchronized void clearDialog() {
        this.dialogMode = 0;
        this.pendingTable = -1;
        this.pendingKey = "-";
        this.raiseHandId = -1L;
        this.errorText = "";
    }

    /**
     * Tells the server to leave only when a claim with a valid id exists, then resets locally in
     * every case, which also blocks that id.
     */
    public synchronized void leaveTable() {
        if (this.seatClaimed && PokerTable.isUuid(this.playerId)) this.host.sendPokerAction(10, this.playerId, 0L, 0, 0);
        this.lastAction = "close";
        this.resetTable();
    }
}
