/*
 * Runs a modal donation panel in three steps: the player picks a coin amount, then an event, then
 * confirms, and one command goes out through the host. Server messages carrying the versioned
 * prefix load the round id, minimum, held coins, event and block masks and three cooldowns. Every
 * draw and click first calls layout, which rebuilds the available-event list, the blocker messages
 * and all hit rectangles from that state, so what is drawn and what is clickable match. The stage
 * field drives both: 0 closed, 1 amount, 2 event list, 3 confirm. Cooldowns count down locally
 * from the moment the state arrived.
 */
package app.overlay;

import graphics.Graphics;
import orsc.GameClient;
import app.history.UiTheme;
import data.Definitions;
import model.ItemDefinition;

public final class EventDonation {

    /**
     * Index i of each event is both bit i of the availability mask and the key sent in the donate
     * command, so EVENT_LABELS must keep the same order and length; the mask bound accepted from
     * the server also grows with this array.
     */
    static final String[] EVENT_KEYS = {
        "FLATS_99", "FLATS_38", "FLATS_99_2V2", "FLATS_38_2V2",
        "STAKE_KING_61", "STAKE_KING_82", "ROYALE", "SURVIVOR", "VOID_RUSH"
    };

    static final String[] EVENT_LABELS = {
        "F2P Flats 99s", "F2P Flats 38s", "F2P Flats 99s 2v2", "F2P Flats 38s 2v2",
        "Stake King (combat 61)", "Stake King (combat 82)", "Void Royale", "Survivor", "Void Rush"
    };

    /**
     * Preset amounts, parallel to DONATION_LABELS; layout splits the button row into three equal
     * widths.
     */
    private static final long[] DONATION_AMOUNTS = {200000L, 500000L, 1000000L};
    private static final String[] DONATION_LABELS = {"200k", "500k", "1m"};

    private final GameClient host;
    /**
     * Each bounds array holds {x, y, width, height} as written by setRect; controls hidden in the
     * current stage are set to a zero-size rectangle.
     */
    private final int[] panelBounds = new int[4];
    private final int[] confirmBounds = new int[4];
    private final int[][] amountButtonBounds = new int[DONATION_AMOUNTS.length][4];
    private final int[] customBounds = new int[4];
    private final int[] nextBounds = new int[4];
    private final int[][] eventButtonBounds = new int[EVENT_KEYS.length][4];
    private final int[] sendBounds = new int[4];
    private final int[] backBounds = new int[4];
    private final int[] prevBounds = new int[4];
    private final int[] nextPageBounds = new int[4];
    /**
     * Compacted indices of the events whose mask bit is set; only the first eventCount entries are
     * valid, and visible row i of the current page shows eventIds[pageStart + i].
     */
    private final int[] eventIds = new int[EVENT_KEYS.length];
    /**
     * Nine slots match the nine checks in collectBlockers, so every reason fits; addMessage drops
     * anything beyond capacity.
     */
    private final String[] messages = new String[9];

    /**
     * 0 = closed, 1 = amount choice, 2 = event list, 3 = confirm and send.
     */
    private int stage = 0;
    private int eventCount;
    private int messageCount;
    private int pageIndex;
    private int pageStart;
    private int visibleCount;
    private int columnWidth;
    private int pageCount = 1;
    private int listTop = 24;
    /**
     * When set, the sizing getters read the fallback fields instead of the host.
     */
    private boolean offline;
    private int fallbackWidth;
    private int fallbackHeight;
    private int fallbackCoins;
    private boolean fallbackMembers;
    private int fallbackLineHeight;
    /**
     * Round id from the server; a state message with the same id while the panel is open keeps the
     * player's progress.
     */
    private long eventId;
    private int selectedEvent = -1;
    private long donationAmount;
    private boolean amountInputActive;
    private String amountText = "";
    private long minDonation;
    private long coinsHeld;
    private int availableMask;
    private int blockMask;
    /**
     * The three cooldown fields hold seconds as received; remainingSeconds subtracts the time
     * elapsed since stateReceivedAt.
     */
    private long hourlyCooldown;
    private long donatedEventCooldown;
    private long nextEventCooldown;
    private long stateReceivedAt;
    /**
     * Set after sending so the same round cannot be sent twice; the next state message clears it.
     */
    private boolean donationSent;
    private String lastCommand = "";

    public EventDonation(GameClient host) {
        this.host = host;
    }

    /**
     * Closes the panel and clears round data, so isActive turns false and the next state message
     * starts again at stage 1.
     */
    public void reset() {
        stage = 0;
        donationSent = false;
        eventId = 0;
        donationAmount = 0;
        selectedEvent = -1;
        availableMask = 0;
        blockMask = 0;
        hourlyCooldown = 0;
        donatedEventCooldown = 0;
        nextEventCooldown = 0;
        minDonation = 0;
        coinsHeld = 0;
        pageIndex = 0;
        endAmountInput();
    }

    // Expected format: @vsdonate@v1|state|eventId|min|coins|eventMask|blockMask|nextWait|donatedWait|hourlyWait
    public boolean handleServerMessage(String message) {
        // Returning false leaves the message for other handlers; a message with the prefix but
        // another version is consumed without touching any state.
        if (message == null || !message.startsWith("@vsdonate@")) {
            return false;
        }
        if (!message.startsWith("@vsdonate@v1|")) {
            return true;
        }

        String body = message.substring("@vsdonate@v1|".length());
        // The "off" body closes the panel.
        if ("off".equals(body)) {
            reset();
            return true;
        }

        // Limit -1 keeps trailing empty fields, so a message ending in an empty value still counts
        // toward the nine fields and then fails parsing instead of being shortened.
        String[] fields = body.split("\\|", -1);
        try {
            // fields[0] is the "state" tag, leaving eight numeric values.
            if (fields.length != 9 || !"state".equals(fields[0])) {
                return true;
            }
            // Every value is parsed into a local first; any malformed or out-of-range field throws
            // and the catch below resets, so a bad message never applies only part of its values.
            long nextEventId = parseBoundedLong(fields[1], 1L, Long.MAX_VALUE);
            long nextMinimum = parseBoundedLong(fields[2], 0L, 2_000_000_000L);
            long nextCoins = parseBoundedLong(fields[3], 0L, 2_000_000_000L);
            // With nine events the mask may be 0..511, one bit per EVENT_KEYS index; blocks 0..15
            // cover the four flags collectBlockers tests, and each wait is capped at one day in
            // seconds.
            int nextMask = (int) parseBoundedLong(fields[4], 0L, (1 << EVENT_KEYS.length) - 1);
            int nextBlocks = (int) parseBoundedLong(fields[5], 0L, 15L);
            long nextEventWait = parseBoundedLong(fields[6], 0L, 24L * 60L * 60L);
            long nextDonatedWait = parseBoundedLong(fields[7], 0L, 24L * 60L * 60L);
            long nextHourlyWait = parseBoundedLong(fields[8], 0L, 24L * 60L * 60L);

            // The same id on an already open panel is a refresh: amount, selection and page
            // survive, while a new id or a closed panel restarts at the amount step.
            boolean sameRound = nextEventId == eventId && stage != 0;
            eventId = nextEventId;
            minDonation = nextMinimum;
            coinsHeld = nextCoins;
            availableMask = nextMask;
            blockMask = nextBlocks;
            nextEventCooldown = nextEventWait;
            donatedEventCooldown = nextDonatedWait;
            hourlyCooldown = nextHourlyWait;
            // nanoTime is monotonic, so the local countdown does not follow wall-clock changes.
            stateReceivedAt = System.nanoTime();
            // A refresh re-enables Donate, since fresh state has arrived.
            donationSent = false;
            if (!sameRound) {
                stage = 1;
                donationAmount = 0;
                selectedEvent = -1;
                amountInputActive = false;
                amountText = "";
                pageIndex = 0;
            } else if (selectedEvent >= 0 && !isEventAvailable(selectedEvent)) {
                // The chosen event dropped out of the mask, so the player is sent back to the list
                // to pick again.
                selectedEvent = -1;
                stage = 2;
            }
        } catch (IllegalArgumentException ignored) {
            // Reached on any field rejected by parseBoundedLong, including a
            // NumberFormatException, which is a subclass.
            reset();
        }
        return true;
    }

    public boolean isActive() {
        // Open only when a stage is set and drawing can go either through a host or with offline
        // sizes.
        return stage != 0 && (host != null || offline);
    }

    /**
     * The first call only closes an open amount field and a second call closes the panel; false
     * means nothing was open and nothing was consumed.
     */
    public boolean close() {
        if (!isActive()) {
            return false;
        }
        if (amountInputActive) {
            endAmountInput();
        } else {
            reset();
        }
        return true;
    }

    public boolean isInputActive() {
        return amountInputActive;
    }

    /**
     * Returns true when the key was consumed; while the amount field is open every key is
     * consumed, even ones that change nothing.
     */
    public boolean handleKey(int keyCode) {
        if (!isActive()) {
            return false;
        }
        // 27 = escape
        if (keyCode == 27) {
            if (amountInputActive) {
                endAmountInput();
            } else {
                reset();
            }
            return true;
        }
        // With no field open, only paging keys on a multi-page event list are used; anything else
        // is passed back with false.
        if (!amountInputActive) {
            if (stage == 2 && pageCount > 1) {
                // left, up, page up
                if (keyCode == 37 || keyCode == 38 || keyCode == 33) {
                    movePage(-1);
                    return true;
                }
                // right, down, page down
                if (keyCode == 39 || keyCode == 40 || keyCode == 34) {
                    movePage(1);
                    return true;
                }
            }
            return false;
        }
        // 8 = backspace
        if (keyCode == 8) {
            if (amountText.length() > 0) {
                amountText = amountText.substring(0, amountText.length() - 1);
            }
            return true;
        }
        // 10 / 13 = enter
        if (keyCode == 10 || keyCode == 13) {
            confirmAmount();
            return true;
        }
        // digits '0'..'9', no leading zero
        if (keyCode >= 48 && keyCode <= 57
                && amountText.length() < 10 && (amountText.length() != 0 || keyCode != 48)) {
            // Up to ten digits and no leading zero: typing 0 first is ignored, then 5 and 0 give
            // "50"; ten digits still fit a long, and isAmountValid later rejects values above
            // Integer.MAX_VALUE.
            amountText = amountText + (char) keyCode;
        }
        return true;
    }

    /**
     * Bounds are rebuilt first so hit tests use the same layout as drawing; the close button works
     * in every stage.
     */
    public boolean handleClick() {
        if (!isActive() || host == null) {
            return false;
        }
        layout();
        if (host.clickedInside(confirmBounds[0], confirmBounds[1], confirmBounds[2], confirmBounds[3])) {
            reset();
            return true;
        }
        if (stage == 2) {
            for (int i = 0; i < visibleCount; i++) {
                int[] b = eventButtonBounds[i];
                if (host.clickedInside(b[0], b[1], b[2], b[3])) {
                    // Row i on the current page maps back to its event index through pageStart.
                    selectedEvent = eventIds[pageStart + i];
                    stage = 3;
                    return true;
                }
            }
            if (pageCount > 1 && host.clickedInside(prevBounds[0], prevBounds[1], prevBounds[2], prevBounds[3])) {
                movePage(-1);
                return true;
            }
            if (pageCount > 1 && host.clickedInside(nextPageBounds[0], nextPageBounds[1], nextPageBounds[2], nextPageBounds[3])) {
                movePage(1);
                return true;
            }
            if (host.clickedInside(backBounds[0], backBounds[1], backBounds[2], backBounds[3])) {
                stage = 1;
                return true;
            }
        } else if (stage == 3) {
            if (host.clickedInside(backBounds[0], backBounds[1], backBounds[2], backBounds[3])) {
                stage = 2;
                return true;
            }
            if (host.clickedInside(sendBounds[0], sendBounds[1], sendBounds[2], sendBounds[3])) {
                sendDonation();
                return true;
            }
        } else {
            for (int i = 0; i < DONATION_AMOUNTS.length; i++) {
                int[] b = amountButtonBounds[i];
                if (host.clickedInside(b[0], b[1], b[2], b[3])) {
                    // A preset below the minimum or above held coins does nothing but still
                    // swallows the click.
                    if (DONATION_AMOUNTS[i] >= minDonation && DONATION_AMOUNTS[i] <= coinsHeld) {
                        endAmountInput();
                        donationAmount = DONATION_AMOUNTS[i];
                        stage = 2;
                    }
                    return true;
                }
            }
            if (host.clickedInside(customBounds[0], customBounds[1], customBounds[2], customBounds[3])) {
                openInput();
                return true;
            }
            if (host.clickedInside(nextBounds[0], nextBounds[1], nextBounds[2], nextBounds[3])) {
                confirmAmount();
                return true;
            }
        }
        // Any other click inside the panel is consumed so it does not reach the game underneath.
        return host.clickedInside(panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3]);
    }

    public void draw() {
        if (!isActive() || host == null || host.getSurface() == null) {
            return;
        }
        layout();
        Graphics graphics = host.getSurface();
        // The scrim covers the whole game area behind the panel.
        graphics.drawBoxAlpha(0, 0, host.getGameWidth(), host.getGameHeight(), UiTheme.voidScrim, 50);
        DrawUtil.drawTitledPanel(graphics, panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3], "EVENT DONATION", isHovered(confirmBounds), confirmBounds[2]);
        int textX = panelBounds[0] + 10;
        int textW = panelBounds[2] - 20;
        int y = panelBounds[1] + listTop;
        graphics.drawString(fitText(graphics, getStageHint(), textW, 0), textX, y + 12, UiTheme.textLabel, 0);
        y += 16;
        for (int i = 0; i < messageCount; i++) {
            y += 12;
            graphics.drawString(fitText(graphics, "- " + messages[i], textW, 0), textX, y, UiTheme.bad, 0);
        }
        if (stage == 2) {
            drawEventStage(graphics);
        } else if (stage == 3) {
            drawDonateStage(graphics, textX, textW);
        } else {
            drawAmountStage(graphics, textX, textW);
        }
    }

    private String getStageHint() {
        if (stage == 2) {
            return "Choose the event your coins start.";
        }
        if (stage == 3) {
            return "Your coins become the prize pool. Tied or team winners share it.";
        }
        return "Fund the next event. Cancellation returns your donation.";
    }

    /**
     * The event list and blocker messages are collected first because eventCount and messageCount
     * feed every height computed below.
     */
    private void layout() {
        eventCount = 0;
        for (int i = 0; i < EVENT_KEYS.length; i++) {
            if (isEventAvailable(i)) {
                eventIds[eventCount++] = i;
            }
        }
        collectBlockers();
        int screenW = getPanelWidth();
        int screenH = getPanelHeight();
        // The panel is 420 or 348 wide by hasMembership, but never wider than the screen minus 16.
        int width = Math.min(hasMembership() ? 420 : 348, screenW - 16);
        int buttonH = getButtonHeight();
        // grid: row height, rows per page, page count, pagination height
        int[] grid = new int[4];
        // layoutGrid fills grid as {row height, rows per page, page count, pagination height};
        // outside stage 2 it keeps these defaults: one page, no pagination.
        int headerH = getHeaderHeight();
        grid[0] = headerH;
        int lineH = getLineHeight();
        listTop = Math.max(24, lineH + 4);
        int textBottom = listTop + 16 + messageCount * 12;
        int contentTop = textBottom + 6;
        int maxHeight = Math.max(120, screenH - 12);
        grid[1] = Math.max(1, eventCount);
        grid[2] = 1;
        grid[3] = 0;
        if (stage == 2) {
            // List space is what remains of maxHeight after the text block, back button and
            // margins; rows shrink no lower than 18, or headerH when hasMembership.
            layoutGrid(Math.max(headerH, maxHeight - (textBottom + 12 + buttonH + 10)), headerH, hasMembership() ? headerH : 18, buttonH + 6, eventCount, grid);
        }
        columnWidth = grid[0];
        pageCount = Math.max(1, grid[2]);
        // pageCount can shrink when events disappear, so the current page is clamped back into
        // range.
        pageIndex = Math.max(0, Math.min(pageIndex, pageCount - 1));
        pageStart = pageIndex * grid[1];
        // E.g. nine events, four rows per page and page index 2 give pageStart 8 and visibleCount
        // 1.
        visibleCount = Math.max(0, Math.min(grid[1], eventCount - pageStart));
        int height;
        if (stage == 2) {
            // Each row takes columnWidth plus a 4-pixel gap, with at least one row slot so an
            // empty list still leaves room for its message.
            height = Math.max(1, visibleCount) * (columnWidth + 4) + contentTop + grid[3] + 6 + buttonH + 10;
        } else if (stage == 3) {
            height = textBottom + 52 + buttonH + 10;
        } else {
            height = contentTop + buttonH + 6 + buttonH + 30;
        }
        height = Math.min(height, maxHeight);
        int x = (screenW - width) / 2;
        // The top is clamped between 6 and screenH - height - 6 around getCoinCount(); the outer
        // max wins when the panel is too tall.
        int y = Math.max(6, Math.min(getCoinCount(), screenH - height - 6));
        setRect(panelBounds, x, y, width, height);
        setRect(confirmBounds, DrawUtil.closeButtonX(x, width, lineH), DrawUtil.paddedOffset(y), lineH, lineH);
        int rectX = x + 10;
        int rectW = width - 20;
        int rectY = y + contentTop;
        if (stage == 2) {
            for (int i = 0; i < visibleCount; i++) {
                setRect(eventButtonBounds[i], rectX, rectY + i * (columnWidth + 4), rectW, columnWidth);
            }
            int navY = rectY + Math.max(1, visibleCount) * (columnWidth + 4);
            // Prev and Next are placed only when layoutGrid chose pagination; otherwise they
            // become zero-size so clicks cannot hit them.
            if (grid[3] > 0) {
                int sideW = Math.max(56, rectW / 4);
                int nextX = rectX + rectW - sideW;
                setRect(prevBounds, rectX, navY, sideW, buttonH);
                setRect(nextPageBounds, nextX, navY, sideW, buttonH);
                navY += grid[3];
            } else {
                setRect(prevBounds, 0, 0, 0, 0);
                setRect(nextPageBounds, 0, 0, 0, 0);
            }
            int back = navY + 6;
            setRect(backBounds, rectX, back, rectW, buttonH);
            setRect(sendBounds, 0, 0, 0, 0);
        } else if (stage == 3) {
            int actionY = rectY + 46;
            // Two buttons of (width - 26) / 2 plus a 6-pixel gap fill rectW, e.g. width 348 gives
            // 161 + 6 + 161 = 328.
            int actionW = (width - 26) / 2;
            setRect(backBounds, rectX, actionY, actionW, buttonH);
            setRect(sendBounds, rectX + rectW - actionW, actionY, actionW, buttonH);
        } else {
            // Three buttons of (width - 32) / 3 with two 6-pixel gaps span about width - 20, e.g.
            // width 348 gives 3 × 105 + 12 = 327.
            int btnW = (width - 32) / 3;
            for (int i = 0; i < DONATION_AMOUNTS.length; i++) {
                setRect(amountButtonBounds[i], rectX + i * (btnW + 6), rectY, btnW, buttonH);
            }
            int nextY = rectY + buttonH + 6;
            int sideW = Math.max(56, rectW / 4);
            setRect(customBounds, rectX, nextY, rectW - sideW - 6, buttonH);
            setRect(nextBounds, rectX + rectW - sideW, nextY, sideW, buttonH);
            setRect(sendBounds, 0, 0, 0, 0);
            setRect(backBounds, 0, 0, 0, 0);
        }
    }

    /**
     * Presets are greyed when outside the minimum-to-held range; the one equal to donationAmount
     * is marked selected unless the custom field is open.
     */
    private void drawAmountStage(Graphics graphics, int x, int width) {
        for (int i = 0; i < DONATION_AMOUNTS.length; i++) {
            int[] b = amountButtonBounds[i];
            boolean disabled = DONATION_AMOUNTS[i] < minDonation || DONATION_AMOUNTS[i] > coinsHeld;
            boolean selected = !amountInputActive && donationAmount == DONATION_AMOUNTS[i];
            boolean hovered = DrawUtil.drawButton(graphics, b[0], b[1], b[2], b[3], null, 1, selected, disabled, host.getMouseX(), host.getMouseY());
            int icon = Math.min(30, b[2] / 3);
            drawCoinIcon(graphics, b[0] + 6, b[1] + (b[3] - icon * 2 / 3) / 2, icon, icon * 2 / 3);
            int labelColor = disabled ? UiTheme.textDim : selected ? UiTheme.goldTitle : hovered ? UiTheme.goldHot : UiTheme.textBody;
            graphics.drawString(DONATION_LABELS[i], b[0] + icon + 10, b[1] + b[3] / 2 + 5, labelColor, 1);
        }
        UiTheme.drawField(graphics, customBounds[0], customBounds[1], customBounds[2], customBounds[3], amountInputActive);
        // Empty text shows a placeholder with the minimum; otherwise the typed value is formatted,
        // with a trailing "*" while editing.
        String custom = fitText(graphics, amountText.length() == 0 ? "Custom amount (min " + formatCoins(minDonation) + ")" : formatCoins(parseAmount()) + (amountInputActive ? "*" : ""), customBounds[2] - 12, 1);
        graphics.drawString(custom, customBounds[0] + 8, customBounds[1] + customBounds[3] / 2 + 5, amountText.length() == 0 ? UiTheme.textDim : UiTheme.textBody, 1);
        DrawUtil.drawButton(graphics, nextBounds[0], nextBounds[1], nextBounds[2], nextBounds[3], "Next", 1, false, !isAmountValid(), host.getMouseX(), host.getMouseY());
        graphics.drawString("You hold " + formatCoins(coinsHeld) + " coins  -  minimum " + formatCoins(minDonation), x, panelBounds[1] + panelBounds[3] - 8, UiTheme.textLabel, 0);
    }

    private void drawEventStage(Graphics graphics) {
        // Drawn in the single row slot layout reserves for an empty list, 60 pixels above the
        // panel bottom.
        if (eventCount == 0) {
            graphics.drawCenteredString(panelBounds[0] + panelBounds[2] / 2, "No event can be started", UiTheme.textDim, 0, 1, panelBounds[1] + panelBounds[3] - 60);
        }
        for (int i = 0; i < visibleCount; i++) {
            int[] b = eventButtonBounds[i];
            int event = eventIds[pageStart + i];
            boolean hovered = isHovered(b);
            UiTheme.drawHighlight(graphics, b[0], b[1], b[2], b[3], hovered, selectedEvent == event);
            graphics.drawBoxBorder(b[0], b[2], b[1], b[3], selectedEvent == event ? UiTheme.goldRing : hovered ? UiTheme.purpleBright : UiTheme.voidLine);
            graphics.drawString(fitText(graphics, EVENT_LABELS[event], b[2] - 16, 1), b[0] + 8, b[1] + b[3] / 2 + 5, selectedEvent == event ? UiTheme.goldTitle : hovered ? UiTheme.goldHot : UiTheme.textBody, 1);
        }
        if (pageCount > 1) {
            DrawUtil.drawButton(graphics, prevBounds[0], prevBounds[1], prevBounds[2], prevBounds[3], "Prev", 1, false, pageIndex <= 0, host.getMouseX(), host.getMouseY());
            DrawUtil.drawButton(graphics, nextPageBounds[0], nextPageBounds[1], nextPageBounds[2], nextPageBounds[3], "Next", 1, false, pageIndex >= pageCount - 1, host.getMouseX(), host.getMouseY());
            graphics.drawCenteredString(panelBounds[0] + panelBounds[2] / 2, "Page " + (pageIndex + 1) + " of " + pageCount, UiTheme.textLabel, 0, 0, prevBounds[1] + prevBounds[3] / 2 + 4);
        }
        DrawUtil.drawButton(graphics, backBounds[0], backBounds[1], backBounds[2], backBounds[3], "Back", 1, false, false, host.getMouseX(), host.getMouseY());
    }

    private void drawDonateStage(Graphics graphics, int x, int width) {
        // Same start y as textBottom in layout, so the amount line sits just below the blocker
        // messages.
        int y = panelBounds[1] + listTop + 16 + messageCount * 12;
        drawCoinIcon(graphics, x, y + 8, 30, 20);
        graphics.drawString(formatCoins(donationAmount) + " coins", x + 36, y + 24, UiTheme.goldTitle, 4);
        graphics.drawString(fitText(graphics, "to start " + eventName(selectedEvent), width, 1), x, y + 40, UiTheme.textBody, 1);
        DrawUtil.drawButton(graphics, backBounds[0], backBounds[1], backBounds[2], backBounds[3], "Back", 1, false, false, host.getMouseX(), host.getMouseY());
        // Disabled whenever canSendDonation fails, and labelled "Sent" after a send until the next
        // state message.
        DrawUtil.drawButton(graphics, sendBounds[0], sendBounds[1], sendBounds[2], sendBounds[3], donationSent ? "Sent" : "Donate", 1, false, !canSendDonation(), host.getMouseX(), host.getMouseY());
    }

    /**
     * Rebuilds messages in display order; it is called from layout and from hasBlockingReasons,
     * and any message makes the donation unsendable.
     */
    private void collectBlockers() {
        messageCount = 0;
        if ((blockMask & 8) != 0) {
            addMessage("The donation box is closed.");
        }
        if ((blockMask & 2) != 0) {
            addMessage("Only regular accounts can donate.");
        }
        if ((blockMask & 4) != 0) {
            addMessage("Hourly events are not running.");
        }
        if ((blockMask & 1) != 0) {
            addMessage("An event is already open or running.");
        }
        // Waits are recomputed on every call, so the messages count down between state updates and
        // disappear at zero.
        long donatedWait = remainingSeconds(donatedEventCooldown);
        long hourlyWait = remainingSeconds(hourlyCooldown);
        long nextWait = remainingSeconds(nextEventCooldown);
        if (donatedWait > 0) {
            addMessage("A donated event started less than an hour ago: " + formatDuration(donatedWait) + ".");
        }
        if (hourlyWait > 0) {
            addMessage("You already donated this hour: " + formatDuration(hourlyWait) + ".");
        }
        if (nextWait > 0) {
            addMessage("The next scheduled event opens in " + formatDuration(nextWait) + ".");
        }
        if (availableMask == 0) {
            addMessage("No pool event can be started right now.");
        }
        if (coinsHeld < minDonation) {
            addMessage("You need " + formatCoins(minDonation) + " coins in your inventory.");
        }
    }

    private long remainingSeconds(long seconds) {
        // E.g. 120 seconds received and 30.7 seconds elapsed: elapsed truncates to 30, leaving 90;
        // the result never drops below 0.
        return Math.max(0L, seconds - (System.nanoTime() - stateReceivedAt) / 1_000_000_000L);
    }

    private void addMessage(String message) {
        if (messageCount < messages.length) {
            messages[messageCount++] = message;
        }
    }

    /**
     * Recomputes messages as a side effect, so the shown blocker lines come from the same check
     * used for sending.
     */
    private boolean hasBlockingReasons() {
        collectBlockers();
        return messageCount > 0;
    }

    /**
     * Falls back to "an event" for -1 or any out-of-range index.
     */
    private static String eventName(int event) {
        return event >= 0 && event < EVENT_LABELS.length ? EVENT_LABELS[event] : "an event";
    }

    private void movePage(int direction) {
        // Clamps to the page range, so paging past either end changes nothing.
        pageIndex = Math.max(0, Math.min(pageIndex + direction, pageCount - 1));
    }

    private boolean isAmountValid() {
        long parsed = parseAmount();
        // parsed > 0 rejects empty text; the upper cap keeps the amount within int range.
        return parsed >= minDonation && parsed <= coinsHeld && parsed <= Integer.MAX_VALUE && parsed > 0;
    }

    /**
     * The stage stays unchanged when the typed amount is invalid, e.g. below the minimum.
     */
    private void confirmAmount() {
        if (!isAmountValid()) {
            return;
        }
        donationAmount = parseAmount();
        endAmountInput();
        stage = 2;
    }

    /**
     * Empty or unparseable text counts as 0, which isAmountValid rejects.
     */
    private long parseAmount() {
        if (amountText.length() == 0) {
            return 0;
        }
        try {
            return Long.parseLong(amountText);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void openInput() {
        amountInputActive = true;
        if (host != null) {
            host.showTextInput();
        }
    }

    /**
     * The host field is hidden only if it was shown, so repeated calls do nothing more.
     */
    private void endAmountInput() {
        if (amountInputActive && host != null) {
            host.hideTextInput();
        }
        amountInputActive = false;
    }

    private boolean isEventAvailable(int event) {
        return event >= 0 && event < EVENT_KEYS.length && (availableMask & (1 << event)) != 0;
    }

    /**
     * Rechecks every rule against the latest state, including all blocker reasons, each time it is
     * drawn or a send is tried.
     */
    private boolean canSendDonation() {
        return !donationSent && eventId > 0 && donationAmount >= minDonation && donationAmount > 0
                && donationAmount <= coinsHeld && donationAmount <= Integer.MAX_VALUE
                && isEventAvailable(selectedEvent) && !hasBlockingReasons();
    }

    private void sendDonation() {
        if (!canSendDonation()) {
            return;
        }
        // E.g. round 42, 500000 coins and Void Royale give "event donate 42 500000 ROYALE".
        lastCommand = "event donate " + eventId + " " + donationAmount + " " + EVENT_KEYS[selectedEvent];
        donationSent = true;
        host.sendCommand(lastCommand);
    }

    private boolean hasMembership() {
        // Chooses between fallback values and host values; this flag also selects the larger panel
        // width, header and button sizes.
        return offline ? fallbackMembers : host.isScaledUi();
    }

    private int scaleSize(int value) {
        return offline ? value : host.scaleUi(value);
    }

    private int getHeaderHeight() {
        // 40 scaled by the host, or a fixed 24.
        return hasMembership() ? scaleSize(40) : 24;
    }

    private int getButtonHeight() {
        return hasMembership() ? scaleSize(44) : 30;
    }

    private int getLineHeight() {
        return offline ? fallbackLineHeight : host.getCloseButtonSize();
    }

    private int getPanelWidth() {
        return Math.max(64, offline ? fallbackWidth : host.getGameWidth());
    }

    private int getPanelHeight() {
        return Math.max(120, offline ? fallbackHeight : host.getGameHeight());
    }

    private int getCoinCount() {
        return Math.max(0, offline ? fallbackCoins : host.getOverlayTop());
    }

    /**
     * Failures from the definition lookup or sprite drawing are ignored so the rest of the panel
     * still draws.
     */
    private void drawCoinIcon(Graphics graphics, int x, int y, int width, int height) {
        try {
            ItemDefinition coins = Definitions.getItem(10);
            if (coins != null) {
                graphics.drawSprite(host.getItemSprite(coins), x, y, width, height, coins.getMaskColor(), 0, coins.getOverlayMask(), false, 0, 1);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private boolean isHovered(int[] b) {
        return UiTheme.containsPoint(b[0], b[1], b[2], b[3], host.getMouseX(), host.getMouseY());
    }

    private static void setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
    }

    static String formatCoins(long value) {
        // Groups digits in threes from the right: 1234567 becomes "1,234,567" and -5000 becomes
        // "-5,000".
        StringBuilder digits = new StringBuilder(Long.toString(Math.abs(value)));
        for (int i = digits.length() - 3; i > 0; i -= 3) {
            digits.insert(i, ',');
        }
        return (value < 0 ? "-" : "") + digits;
    }

    /**
     * 3725 seconds is 62 minutes, so "1h 2m"; 125 gives "2m 5s"; 45 gives "45s"; negatives print
     * "0s".
     */
    static String formatDuration(long seconds) {
        long safe = Math.max(0, seconds);
        long minutes = safe / 60;
        if (minutes >= 60) {
            return (minutes / 60) + "h " + (minutes % 60) + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + (safe % 60) + "s";
        }
        return safe + "s";
    }

    /**
     * Drops one trailing character at a time until the text fits, which can leave an empty string.
     */
    private static String fitText(Graphics graphics, String text, int maxWidth, int font) {
        while (text.length() > 0 && graphics.stringWidth(font, text) > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    // Writes {row height, rows per page, page count, pagination height} into out.
    static void layoutGrid(int availableHeight, int rowHeight, int minimumColumnWidth, int paginationHeight, int itemCount, int[] out) {
        // Three tiers: if every row fits at full height, use one page; else shrink rows evenly if
        // they stay at least the minimum; else keep full height and paginate. E.g. height 200, row
        // 40, minimum 18, pagination 36: 9 items give 200 / 9 - 4 = 18, one page of 18-pixel rows;
        // 12 items give 12, too small, so 164 / 44 = 3 rows per page over 4 pages.
        int safeRows = Math.max(1, itemCount);
        int safeRowHeight = Math.max(1, rowHeight);
        // The minimum is capped at the row height, so the shrink tier never makes rows taller than
        // requested.
        int safeMinimumColumnWidth = Math.max(1, Math.min(minimumColumnWidth, safeRowHeight));
        if (safeRows * (safeRowHeight + 4) <= availableHeight) {
            setRect(out, safeRowHeight, safeRows, 1, 0);
            return;
        }
        int expandedWidth = availableHeight / safeRows - 4;
        if (expandedWidth >= safeMinimumColumnWidth) {
            setRect(out, Math.min(safeRowHeight, expandedWidth), safeRows, 1, 0);
            return;
        }
        int usable = Math.max(0, availableHeight - paginationHeight);
        int rowsPerPage = Math.max(1, usable / (safeRowHeight + 4));
        setRect(out, safeRowHeight, Math.min(safeRows, rowsPerPage), (safeRows + rowsPerPage - 1) / rowsPerPage, paginationHeight);
    }

    private static long parseBoundedLong(String text, long min, long max) {
        // Accepts only plain ASCII digits with no sign and no leading zero, so "007" and "-1"
        // throw; 19 digits can still exceed a long, and Long.parseLong then throws
        // NumberFormatException, itself an IllegalArgumentException.
        if (text.isEmpty() || text.length() > 19 || (text.length() > 1 && text.charAt(0) == '0')) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                throw new IllegalArgumentException();
            }
        }
        long value = Long.parseLong(text);
        if (value < min || value > max) {
            throw new IllegalArgumentException();
        }
        return value;
    }
}
