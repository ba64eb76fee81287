package orsc;

import model.ItemDefinition;
import graphics.Graphics;
import graphics.Sprite;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Random;
import data.Definitions;
import app.history.UiTheme;
import util.Clock;

final class CrackerFortune {

    /**
     * Classic reels stop 200 ms apart. The last stop is the 5200 ms reveal time that the sounds
     * and glow use.
     */
    private static final long[] REEL_STOP_MS = { 4800L, 5000L, 5200L };
    /**
     * One gem opens per second, and the fifth opens at the 5200 ms reveal.
     */
    private static final long[] GEM_REVEAL_MS = { 1200L, 2200L, 3200L, 4200L, 5200L };
    /**
     * These are stop times inside each 1050 ms cracker spin.
     */
    private static final long[] SPIN_REEL_STOP_MS = { 650L, 755L, 860L };
    /**
     * These are parallel tables by stake tier. Cost is 25× the bet, and the maximum cracker payout
     * is 250× the bet. For example tier 0 is a 1,000 bet, a 25,000 buy and a 250,000 cap.
     */
    private static final int[] TREAT_BETS = { 1000, 5000, 10000, 100000 };
    private static final int[] TREAT_COSTS = { 25000, 125000, 250000, 2500000 };
    private static final int[] CORE_BET_IDS = { 164, 163, 161, 523 };
    private static final int[] MAX_CRACKER_PAYOUTS = { 250000, 1250000, 2500000, 25000000 };
    private static final int[] NORMAL_ITEM_IDS = { 10, 18, 161, 164, 172, 249 };
    private static final int[] PARTY_HAT_IDS = { 576, 577, 578, 579, 580, 581, 1582 };
    private static final int[] VOID_SURPRISE_IDS = { 1156, 1289, 1612, 1613, 1601, 971, 828, 831, 832 };
    private static final int[] VOID_NOTHING_IDS = { 1616 };
    private static final int[] SKILL_SURPRISE_IDS = { 1289, 1156, 1515, 1613, 1612, 1601 };
    private static final int[] SKILL_NOTHING_IDS = { 1618 };
    private static final int[] LEGACY_SURPRISE_IDS = { 1653 };
    private static final int[] SPELL_SURPRISE_IDS = { 401, 402, 400, 403, 112, 398, 404, 406, 93, 81 };
    private static final int[] SPELL_NOTHING_IDS = { 1745, 1746 };
    private static final int[] WILDCARD_SURPRISE_IDS = {
        1733, 1734, 1735, 1736, 1737, 1738, 1739, 1740, 1741,
        1742, 1743, 1744, 155, 151, 153, 154, 635, 636, 372,
        369, 545, 38, 42, 40, 646, 157, 158
    };
    private static final int[] HALLOWEEN_SURPRISE_IDS = {
        580, 578, 1643, 1642, 1640, 1641, 1612, 1613, 1601, 1289, 1156
    };
    private static final int[] EMPTY_IDS = new int[0];
    /**
     * This is static, so it is shared by every instance and replaced by each accepted Halloween
     * message.
     */
    private static int[] halloweenSymbolIds = EMPTY_IDS;
    private String treatHint = "";
    private String halloweenPrize = "";
    private long lastCrackerEventId = -1L;

    /**
     * Cracker kind: 0 = Christmas Cracker, 1 = Void Cracker, 2 = Legacy Cracker,
     * 3 = Event Chest, 4 = fortune machine, 5 = Clue Cracker, 6 = Halloween Cracker.
     */
    int type = 0;
    private long seed = 0L;
    private long startTime = 0L;
    private long stopTime = -1L;
    private int rarity = 0;
    private int itemIndex = -1;
    /**
     * Fifty slots, with slot 43 always the landing slot.
     */
    private final int[] strip = new int[50];
    private String code = "";
    private String lastMessage = "";
    private final LinkedHashSet<String> recentCodes = new LinkedHashSet<>();
    private int bet = 0;
    private int stake = 0;
    private int cost = 0;
    private int payout = 0;
    private long total = 0L;
    private String settleState = "";
    private int settlePhase = 0;
    private int mode = 0;
    private boolean buyCrackerSpins = false;
    private int stakeAmount = 0;
    private int stakeCost = 0;
    private long logoutTimer = 0L;
    private boolean settleToken = false;
    private boolean settleWhenReady = false;
    private boolean jackpotSound = false;
    private int spinKind = 0;
    private final boolean[] soundReelStopped = new boolean[3];
    /**
     * Symbols of the three classic reels.
     */
    private final int[][] reelSymbols;
    /**
     * Symbol each classic reel stops on.
     */
    private final int[] filler;
    /**
     * Multipliers hidden in the five crackers.
     */
    private final int[] prizes;
    private final boolean[] gemChimePlayed;
    /**
     * Server-authored payline symbols for each of the ten cracker spins.
     */
    private final int[][] mysteryRows;
    private final int[] spinPayouts;
    private final boolean[] spinStartPlayed;
    private final boolean[][] mysteryRevealed;
    private final boolean[] mysterySettled;
    private int soundSpinTickIndex;
    private long lastClickTime;
    private boolean clickStarted;
    private boolean victorySound;
    private final GameClient client;

    CrackerFortune(GameClient client) {
        this.reelSymbols = new int[3][50];
        this.filler = new int[3];
        this.prizes = new int[5];
        this.gemChimePlayed = new boolean[5];
        this.mysteryRows = new int[10][3];
        this.spinPayouts = new int[10];
        this.spinStartPlayed = new boolean[10];
        this.mysteryRevealed = new boolean[10][3];
        this.mysterySettled = new boolean[10];
        this.soundSpinTickIndex = -1;
        this.lastClickTime = 0L;
        this.clickStarted = false;
        this.victorySound = false;
        this.client = client;
    }

    private String getTitle() {
        if (type == 1) {
            return "VOID CRACKER";
        }
        if (type == 2) {
            return "LEGACY CRACKER";
        }
        if (type == 3) {
            return "EVENT CHEST";
        }
        if (type == 5) {
            return "CLUE CRACKER";
        }
        if (type == 6) {
            return "HALLOWEEN CRACKER";
        }
        return "CHRISTMAS CRACKER";
    }

    /**
     * The option count and the order must both match exactly. Extra entries in the array past
     * count are ignored.
     */
    private static boolean matchesOptions(String[] options, int count, String... expected) {
        if (options == null || count != expected.length || options.length < count) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (!expected[i].equals(options[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Messages are accepted only in this exact shape: "v1", then a nonce from 1 to
     * 9007199254740991, a kind, a prize, a total, a price of 25, 50, 75 or 100, and nine distinct
     * symbols in 1..min(32767, itemCount − 1). Kind 0 must carry prize -1. Kind 2 must name one of
     * the nine symbols. Any other kind, or more than 200 characters, gives null.
     */
    static ParsedCracker parseHalloweenCracker(String message, int itemCount) {
        String marker = "@vshalloweencracker@";
        if (message == null || message.length() > 200 || !message.startsWith(marker)) {
            return null;
        }
        // The -1 limit keeps trailing empty fields, so a trailing separator changes the part count
        // and the message is rejected.
        String[] parts = message.substring(marker.length()).split("\\|", -1);
        if (parts.length != 7 || !"v1".equals(parts[0])) {
            return null;
        }
        Long nonce = parseLongOrNull(parts[1]);
        Integer kind = parseIntOrNull(parts[2]);
        Integer prize = parseIntOrNull(parts[3]);
        Long total = parseLongOrNull(parts[4]);
        Integer price = parseIntOrNull(parts[5]);
        if (nonce == null || kind == null || prize == null || total == null
                || price == null || nonce < 1L || nonce > 9007199254740991L
                || (price != 25 && price != 50 && price != 75 && price != 100)) {
            return null;
        }
        String[] rawSymbols = parts[6].split(",", -1);
        if (rawSymbols.length != 9) {
            return null;
        }
        int max = Math.min(Short.MAX_VALUE, itemCount - 1);
        int[] symbols = new int[rawSymbols.length];
        boolean found = false;
        for (int i = 0; i < rawSymbols.length; i++) {
            Integer symbol = parseIntOrNull(rawSymbols[i]);
            if (symbol == null || symbol < 1 || symbol > max) {
                return null;
            }
            for (int j = 0; j < i; j++) {
                if (symbols[j] == symbol) {
                    return null;
                }
            }
            symbols[i] = symbol;
            if (symbols[i] == prize) {
                found = true;
            }
        }
        if (kind == 0) {
            if (prize != -1) {
                return null;
            }
        } else if (kind != 2 || !found) {
            return null;
        }
        return new ParsedCracker(nonce, kind, prize, total, price, symbols);
    }

    /**
     * The round-trip check rejects any text that is not in canonical form. For example "+5", "007"
     * and "-0" all parse, but they do not equal Integer.toString of the result.
     */
    private static Integer parseIntOrNull(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            int value = Integer.parseInt(text);
            return text.equals(Integer.toString(value)) ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Long parseLongOrNull(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            long value = Long.parseLong(text);
            return text.equals(Long.toString(value)) ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private boolean usesTouchLayout() {
        return client.isTouchDevice() && GameClient.touchService != null;
    }

    /**
     * The curve is piecewise: ease-in up to 0.16, a straight line to 0.66, then ease-out to 1. The
     * pieces meet in both value and slope. At 0.16 both sides give 0.10667 with slope 4/3. At 0.66
     * both give 0.77333. At 1 the value is 1.0 with zero slope, so reels come to rest smoothly.
     */
    private static double smoothCurve(double progress) {
        double t = Math.max(0.0, Math.min(1.0, progress));
        if (t < 0.16) {
            t /= 0.16;
            return 0.21333333333333332 * (t * t * t - 0.5 * t * t * t * t);
        }
        if (t < 0.6599999999999999) {
            return 1.3333333333333333 * (t - 0.08);
        }
        t = (t - 0.6599999999999999) / 0.34;
        return 0.7733333333333332 + 0.45333333333333337 * (t - t * t * t + 0.5 * t * t * t * t);
    }

    /**
     * At most the eight most recent codes are kept, and the oldest is evicted first. Adding a code
     * that is already present leaves it at its original position in the eviction order.
     */
    private void rememberCode(String code) {
        this.lastMessage = code;
        recentCodes.add(code);
        while (recentCodes.size() > 8) {
            Iterator<String> it = recentCodes.iterator();
            if (!it.hasNext()) {
                break;
            }
            it.next();
            it.remove();
        }
    }

    private void resetReels() {
        for (int i = 0; i < 10; i++) {
            Arrays.fill(mysteryRows[i], 0);
            Arrays.fill(mysteryRevealed[i], false);
        }
        Arrays.fill(spinPayouts, 0);
        Arrays.fill(spinStartPlayed, false);
        Arrays.fill(mysterySettled, false);
    }

    private boolean usesCrackerSpins() {
        return mode == 1 && buyCrackerSpins;
    }

    private void resetAll() {
        code = "";
        bet = 0;
        stake = 0;
        cost = 0;
        payout = 0;
        total = 0L;
        settleState = "";
        spinKind = 0;
        seed = 0L;
        startTime = 0L;
        stopTime = -1L;
        soundSpinTickIndex = -1;
        lastClickTime = 0L;
        clickStarted = false;
        victorySound = false;
        jackpotSound = false;
        Arrays.fill(soundReelStopped, false);
        Arrays.fill(gemChimePlayed, false);
        Arrays.fill(filler, 0);
        Arrays.fill(prizes, 0);
        resetReels();
        for (int i = 0; i < reelSymbols.length; i++) {
            Arrays.fill(reelSymbols[i], 0);
        }
    }

    private String buildStatusText() {
        if (isCrackerRound()) {
            // NET is total minus cost. For example a 25,000 buy that returns 50,000 shows +25,000.
            long net = total - cost;
            return "COST " + client.formatCoins(cost) + "  -  TOTAL " + client.formatCoins(total)
                    + "  -  NET " + (net >= 0L ? "+" : "") + client.formatCoins(net)
                    + ("OWED".equals(settleState) ? "  -  OWED RECORDED" : "");
        }
        String first = isCrackerSpins() ? "CRACKER SPINS COST " : "BET ";
        if ("OWED".equals(settleState)) {
            return first + client.formatCoins(bet)
                    + "  -  PAYOUT " + client.formatCoins(total) + " RECORDED";
        }
        return first + client.formatCoins(bet) + "  -  WIN " + client.formatCoins(total) + " COINS";
    }

    /**
     * A skip in phase 8 jumps to the reveal. Moving startTime back (or stopTime forward) makes
     * getElapsed report exactly the reveal time. victorySound is cleared so the result sound still
     * plays once.
     */
    private void finishSpin() {
        if (settlePhase == 8 && !isRevealed()) {
            // Skip straight to the revealed result.
            long reveal = getRevealTime();
            if (stopTime >= 0L) {
                stopTime = reveal;
            } else {
                startTime = Clock.now() - reveal;
            }
            settlePhase = 9;
            victorySound = false;
        } else if (settlePhase == 7) {
            // In phase 7 with a live menu the close control answers Leave at once. Without one, it
            // sets settleWhenReady so a late result or menu closes the panel instead of playing.
            if (settleToken) {
                client.setSelection(getLastIndex()); // Leave
                reset();
            } else {
                settleWhenReady = true;
                client.awaitingRoll = false;
            }
        } else {
            if (settleToken) {
                client.setSelection(-1);
            }
            reset();
        }
        // Drop pending mouse input so the skip is not also taken as a click.
        client.mouseButtonDown = 0;
        client.lastMouseButtonDown = 0;
        client.clickState = 0;
    }

    private static int[] getStripFor(int type) {
        if (type == 1) {
            return SKILL_SURPRISE_IDS;
        }
        if (type == 2) {
            return HALLOWEEN_SURPRISE_IDS;
        }
        if (type == 3) {
            return SPELL_SURPRISE_IDS;
        }
        if (type == 5) {
            return WILDCARD_SURPRISE_IDS;
        }
        if (type == 6) {
            return halloweenSymbolIds;
        }
        return VOID_SURPRISE_IDS;
    }

    /**
     * The ten-spin cracker round (spinKind 3) ends at 11100 ms. Every other animation reveals at
     * 5200 ms.
     */
    private long getRevealTime() {
        return type == 4 && spinKind == 3 ? 11100L : 5200L;
    }

    private void clearRoll() {
        client.awaitingRoll = false;
        stopTime = -1L;
        startTime = 0L;
        soundSpinTickIndex = -1;
        clickStarted = false;
        victorySound = false;
    }

    private static int[] getFillerFor(int type) {
        if (type == 1) {
            return VOID_NOTHING_IDS;
        }
        if (type == 2) {
            return SKILL_NOTHING_IDS;
        }
        if (type == 3) {
            return LEGACY_SURPRISE_IDS;
        }
        if (type == 5) {
            return SPELL_NOTHING_IDS;
        }
        if (type == 6) {
            return EMPTY_IDS;
        }
        return PARTY_HAT_IDS;
    }

    private int getBoxHeight() {
        return getPanelRect()[3];
    }

    /**
     * Each payline is two lowercase hex digits holding three base-5 reel symbols.
     */
    private static boolean decodePaylines(String encoded, int[][] rows, int[] payouts) {
        if (encoded == null || encoded.length() != 20 || rows == null || rows.length != 10
                || payouts == null || payouts.length != 10) {
            return false;
        }
        for (int i = 0; i < 10; i++) {
            char high = encoded.charAt(i * 2);
            char low = encoded.charAt(i * 2 + 1);
            if ((high < '0' || high > '9') && (high < 'a' || high > 'f')
                    || (low < '0' || low > '9') && (low < 'a' || low > 'f')) {
                return false;
            }
            int packed = Character.digit(high, 16) * 16 + Character.digit(low, 16);
            if (packed < 0 || packed >= 125) {
                return false;
            }
            int[] row = rows[i];
            if (row == null || row.length != 3) {
                return false;
            }
            row[0] = packed / 25;
            int rest = packed % 25;
            row[1] = rest / 5;
            row[2] = rest % 5;
            if ((payouts[i] = classifyPayline(row)) < 0) {
                return false;
            }
        }
        return true;
    }

    private int getPosition(int index, int spacing, int viewport) {
        return computeOffset(index, spacing, viewport, getElapsed());
    }

    private void drawSymbolSlot(int symbol, int x, int y, int width, int height, boolean center) {
        int borderColor = getBorderColor(symbol);
        Graphics g = client.canvas();
        g.fillAlpha(x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4), UiTheme.crackerCard, center ? 235 : 168);
        client.canvas().drawRect(x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4), center ? borderColor : UiTheme.fieldBg);
        client.canvas().hLine(x + 6, y + 6, Math.max(1, width - 12), borderColor);
        if (symbol == -1) {
            drawEmptySlot(x + 2, y + 2, width - 4, height - 4);
            return;
        }
        int iconSize = Math.min(width, height - 4);
        int iconY = y + (height - iconSize) / 2 - 5;
        client.drawItemSprite(symbol, x, iconY, iconSize);
    }

    private int computeOffset(int index, int spacing, int viewport, long time) {
        double eased = getCurveProgress(index, time);
        // This offset puts the middle of row 43 at the viewport centre, which is the row where
        // seedReels places each reel's target. For example, spacing 60 and viewport 180 give 2580
        // + 30 − 90 = 2520.
        int stop = spacing * 43 + spacing / 2 - viewport / 2;
        return (int) Math.round(stop * eased);
    }

    /**
     * A click answers a menu only once. The token is cleared before the selection is sent, so a
     * second click before the next menu does nothing.
     */
    private void advancePhase(int selection, int nextPhase) {
        if (!settleToken) {
            return;
        }
        settleToken = false;
        settlePhase = nextPhase;
        client.setSelection(selection);
    }

    private void drawReelFrame(int centerX, int topY, int height) {
        // This draws two small triangles five rows tall with widths 1, 3, 5, 7, 9, one above the
        // strip pointing down and one below pointing up, to mark the centre slot.
        for (int cap = 0; cap < 5; cap++) {
            int inset = cap;
            int span = 1 + cap * 2;
            client.canvas().hLine(centerX - inset, topY - 6 + cap, span, UiTheme.crackerRare);
            client.canvas().hLine(centerX - inset, topY + height + 1 - cap, span, UiTheme.crackerRare);
        }
    }

    private double getCurveProgress(int index, long time) {
        // Reels start 180, 215 and 250 ms into the roll and stop at 4800, 5000 and 5200 ms, so
        // they lock left to right. The last stop matches the 5200 ms reveal time.
        long delay = (long) index * 35L + 180L;
        long end = REEL_STOP_MS[index];
        if (time <= delay) {
            return 0.0;
        }
        if (time >= end) {
            return 1.0;
        }
        return smoothCurve((double) (time - delay) / (double) (end - delay));
    }

    /**
     * This maps a paid-spin multiplier to the three payline items. 0 gives 18, 249 and 10 (no
     * match), 1 gives 10 three times, 2 gives 164, 5 gives 161, and any other value gives 575.
     * These match the 1X, 2X, 5X and 25X cards in drawCardButtons.
     */
    private void fillFiller(int prizeTier) {
        int decoy = 10;
        if (prizeTier == 2) {
            decoy = 164;
        } else if (prizeTier == 5) {
            decoy = 161;
        } else if (prizeTier != 1) {
            if (prizeTier == 0) {
                filler[0] = 18;
                filler[1] = 249;
                filler[2] = decoy;
                return;
            }
            decoy = 575;
        }
        Arrays.fill(filler, decoy);
    }

    private void drawEmptySlot(int x, int y, int width, int height) {
        int cx = x + width / 2;
        int cy = y + height / 2;
        client.canvas().fillAlpha(x + 7, y + 7, Math.max(1, width - 14), Math.max(1, height - 14), UiTheme.voidBody, 200);
        client.canvas().hLine(cx - 12, cy - 5, 24, UiTheme.crackerNothing);
        client.canvas().hLine(cx - 8, cy - 2, 16, UiTheme.fieldBg);
        client.canvas().drawCenteredText(cx, "EMPTY", UiTheme.textDim, 0, 0, y + height - 8);
    }

    /**
     * This is a central difference over ±20 ms, giving reel speed in pixels per millisecond. It is
     * never negative.
     */
    private double getSlope(int index, int spacing, int viewport) {
        long time = getElapsed();
        int offset = spacing * 43 + spacing / 2 - viewport / 2;
        double before = getCurveProgress(index, Math.max(0L, time - 20L));
        return Math.max(0.0, offset * (getCurveProgress(index, time + 20L) - before) / 40.0);
    }

    private void drawSpinGlow(int centerX, int centerY, int symbolSize, int height) {
        if (!isRevealed()) return;
        int color = getRevealColor();
        long time = getElapsed() - 5200L;
        // |sin(t/125)| repeats about every 393 ms (125π), so the glow alpha moves between 42 and
        // 114.
        double pulse = Math.abs(Math.sin(time / 125.0));
        int alpha = 42 + (int) (pulse * 72.0);
        client.canvas().fillAlpha(centerX - symbolSize / 2 - 4, centerY - height / 2 - 4,
                symbolSize + 8, height + 8, color, alpha);
        if (rarity == 0) return;
        int sparks = rarity == 2 ? 18 : 10;
        int radius = 18 + Math.min(38, (int) (time / 22L));
        for (int i = 0; i < sparks; i++) {
            double angle = i * 6.283185307179586 / sparks + (seed & 31L) * 0.07;
            int spark = i % 3;
            int sparkX = centerX + (int) (Math.cos(angle) * radius);
            int sparkY = centerY + (int) (Math.sin(angle) * Math.max(10, radius / 2));
            client.drawSpark(client.canvas(), sparkX, sparkY, spark == 0 ? 3 : 2, color, 180 + spark * 25);
        }
        client.drawRing(client.canvas(), centerX, centerY + height / 2, symbolSize / 2 + 12, 7,
                (int) (time / 7L), color, 210);
    }

    /**
     * The bounce is one damped sine cycle after a reel stops, up to 5 px, lasting 320 ms.
     */
    private int getBounce(int index) {
        long elapsed = getElapsed() - REEL_STOP_MS[index];
        if (elapsed < 0L || elapsed >= 320L) {
            return 0;
        }
        double progress = (double) elapsed / 320.0;
        return (int) Math.round(Math.sin(progress * 3.141592653589793 * 2.0) * 5.0 * (1.0 - progress));
    }

    private int getLastIndex() {
        return getReelCount() - 1;
    }

    private void drawGame() {
        client.canvas().drawPanelEdges(0, client.width(), client.height() + 12, 0);
        int panelW = getPanelWidth();
        int panelH = getPanelHeight();
        int panelX = getLeftX();
        int panelY = getTopY();
        int headerHeight = getHeaderHeight();
        boolean revealed = isRevealed();
        // The move to phase 9 happens while drawing, on the first frame after the reveal time.
        if (settlePhase == 8 && revealed) {
            settlePhase = 9;
        }

        client.canvas().fillAlpha(0, 0, client.width(), client.height() + 12, UiTheme.voidScrim, 242);

        // Dark fortune cabinet.
        UiTheme.drawGlassPanel(client.canvas(), panelX, panelY, panelW, panelH, 218);
        UiTheme.drawCaption(client.canvas(), panelX + 1, panelY + 1, panelW - 2, headerHeight, "EDGEVILLE FORTUNE");
        if (isSpinPhase()) {
            Graphics info = client.canvas();
            info.drawText(panelX + 10, panelY + headerHeight - 10,
                    "COINS " + client.formatCoins(client.getCoinBalance(10)), 0, UiTheme.textLabel, 0);
        }
        UiTheme.drawCloseButton(client.canvas(), getPanelX(), getPanelY(), getBarHeight(),
                isHoveringButton(client.mouseX, client.mouseY));

        String status;
        if (settlePhase == 2) {
            status = buyCrackerSpins ? "CLASSIC REELS  +  CRACKER SPINS  -  85% RTP"
                    : "THREE REELS  -  ONE PAYLINE  -  85% RTP";
        } else if (settlePhase == 12) {
            status = buyCrackerSpins ? "CRACKER SPINS INFORMATION" : "NORMAL SYMBOL GUIDE  -  MATCH THREE";
        } else if (settlePhase == 4) {
            status = isCrackerSpins() ? "CHOOSE CRACKER SPINS BET  -  COST IS 25X" : "CHOOSE YOUR STAKE";
        } else if (settlePhase == 6) {
            status = isCrackerSpins() ? "CRACKER SPINS " + client.formatCoins(stakeCost)
                    + "  -  " + client.formatCoins(stakeAmount) + " BASE"
                    : "BET " + client.formatCoins(stakeAmount) + " COINS";
        } else if (settlePhase == 7) {
            status = "SERVER SETTLEMENT IN PROGRESS...";
        } else if (settlePhase == 10) {
            status = "SPIN NOT COMPLETED";
        } else if (revealed) {
            status = getResultText();
        } else if (isCrackerRound()) {
            long elapsed = getElapsed();
            int crackerNumber = getSpinIndex(elapsed);
            int spinTotal = getSpinSum(elapsed);
            long current = elapsed - (crackerNumber - 1L) * 1050L;
            boolean final_ = current >= SPIN_REEL_STOP_MS[2];
            int matchPayout = spinPayouts[crackerNumber - 1];
            status = "CRACKER SPIN  " + crackerNumber + " / " + 10 + (final_
                    ? (matchPayout == 0 ? "  -  MISS" : "  -  +" + matchPayout + "X") : "")
                    + "  -  RUNNING " + spinTotal + "X";
        } else if (isCrackerSpins()) {
            int unlocked = countRevealed(getElapsed());
            status = unlocked == 0 ? "FIVE CRACKERS ARE SEALED..."
                    : "CRACKERS OPENED  " + unlocked + " / 5";
        } else {
            String animState = getAnimState();
            status = "opening".equals(animState) ? "LIGHTS UP..."
                    : "fast".equals(animState) ? "REELS IN MOTION" : "THE REELS ARE LOCKING...";
        }
        client.canvas().drawCenteredText(client.width() / 2, status,
                revealed && settlePhase == 9 ? getCoinColor() : UiTheme.goldTitle, 0, 1,
                panelY + headerHeight + 15);

        int[] cabinet = getPanelBounds();
        int[] stage = getPanelRect();
        boolean showPrize = (settlePhase == 8 || settlePhase == 9 || settlePhase == 7)
                && code.length() > 0;
        if (showPrize && isCrackerRound()) {
            drawSpinSpins(stage);
        } else if (showPrize && isCrackerSpins()) {
            drawGemRow(stage);
        } else if (showPrize) {
            drawCrackerPanel(stage);
        } else if (settlePhase == 12) {
            drawCardButtons(stage);
        } else if (settlePhase == 6) {
            drawChoices(stage, new int[] { 10, 164, 161, 575 },
                    isCrackerSpins() ? new String[] { "5X", "25X", "100X", "250X" }
                            : new String[] { "1X", "2X", "5X", "25X" });
        } else if (settlePhase == 4) {
            drawButtons(stage, CORE_BET_IDS,
                    isCrackerSpins() ? new String[] { "BUY 25K", "BUY 125K", "BUY 250K", "BUY 2.5M" }
                            : new String[] { "1K", "5K", "10K", "100K" },
                    isCrackerSpins() ? new String[] { "MAX 250K", "MAX 1.25M", "MAX 2.5M", "MAX 25M" } : null);
        } else {
            drawChoices(stage, new int[] { 10, 161, 575 }, new String[] { "PUSH", "5X", "JACKPOT" });
        }
        drawCabinet(cabinet, stage);
        if (showPrize && !isCrackerSpins()) {
            int gap = Math.max(4, (int) Math.round(getScale() * 6.0));
            int w = Math.max(1, (stage[2] - gap * 2) / 3);
            drawPrizeAnimation(stage[0], stage[1], stage[2], stage[3], w, gap);
            drawSpinBurst(cabinet);
        } else if (showPrize && isCrackerSpins()) {
            drawSpinBurst(cabinet);
        }

        int buttonY = getBottomY();
        if (settlePhase == 2 && settleToken) {
            int buttonCount = buyCrackerSpins ? 4 : 3;
            int[] first = getRect(0, buttonCount);
            int[] buy = buyCrackerSpins ? getRect(1, buttonCount) : null;
            int[] classic = getRect(buyCrackerSpins ? 2 : 1, buttonCount);
            int[] leave = getRect(buttonCount - 1, buttonCount);
            UiTheme.drawTabButton(client.canvas(), first[0], first[1], first[2], first[3], "PLAY",
                    UiTheme.containsPoint(first[0], first[1], first[2], first[3], client.mouseX, client.mouseY), false, false, 1);
            if (buy != null) {
                UiTheme.drawTabButton(client.canvas(), buy[0], buy[1], buy[2], buy[3], "CRACKER SPINS",
                        UiTheme.containsPoint(buy[0], buy[1], buy[2], buy[3], client.mouseX, client.mouseY), true, false, 1);
            }
            UiTheme.drawTabButton(client.canvas(), classic[0], classic[1], classic[2], classic[3],
                    buyCrackerSpins ? "ODDS" : "VIEW ODDS",
                    UiTheme.containsPoint(classic[0], classic[1], classic[2], classic[3],
                            client.mouseX, client.mouseY), false, false, 1);
            UiTheme.drawTabButton(client.canvas(), leave[0], leave[1], leave[2], leave[3], "LEAVE",
                    UiTheme.containsPoint(leave[0], leave[1], leave[2], leave[3], client.mouseX, client.mouseY), false, false, 1);
        } else if (settlePhase == 12 && settleToken) {
            int[] back = getRect(0, 1);
            UiTheme.drawTabButton(client.canvas(), back[0], back[1], back[2], back[3], "BACK",
                    UiTheme.containsPoint(back[0], back[1], back[2], back[3], client.mouseX, client.mouseY), false, false, 1);
        } else if (settlePhase == 4 && settleToken) {
            for (int tier = 0; tier < TREAT_BETS.length; tier++) {
                int[] slot = getSlotsFor(tier);
                String label = isCrackerSpins()
                        ? (tier == 0 ? "1K / 25K" : tier == 1 ? "5K / 125K"
                                : tier == 2 ? "10K / 250K" : "100K / 2.5M")
                        : (tier == 0 ? "1K" : tier == 1 ? "5K" : tier == 2 ? "10K" : "100K");
                UiTheme.drawTabButton(client.canvas(), slot[0], slot[1], slot[2], slot[3], label,
                        UiTheme.containsPoint(slot[0], slot[1], slot[2], slot[3], client.mouseX, client.mouseY),
                        stakeAmount == TREAT_BETS[tier], false, 1);
            }
        } else if (settlePhase == 6 && settleToken) {
            int[] spend = getRect(0, 2);
            int[] cancel = getRect(1, 2);
            UiTheme.drawTabButton(client.canvas(), spend[0], spend[1], spend[2], spend[3],
                    isCrackerSpins() ? client.fitText("BUY CRACKER SPINS  " + client.formatCoins(stakeCost), spend[2] - 8, 1)
                            : "SPIN  " + client.formatCoins(stakeAmount),
                    UiTheme.containsPoint(spend[0], spend[1], spend[2], spend[3], client.mouseX, client.mouseY), true, false, 1);
            UiTheme.drawTabButton(client.canvas(), cancel[0], cancel[1], cancel[2], cancel[3], "CANCEL",
                    UiTheme.containsPoint(cancel[0], cancel[1], cancel[2], cancel[3], client.mouseX, client.mouseY), false, false, 1);
        } else if (settlePhase == 9 && settleToken) {
            if ("OWED".equals(settleState)) {
                int[] leave = getRect(0, 1);
                UiTheme.drawTabButton(client.canvas(), leave[0], leave[1], leave[2], leave[3],
                        "LEAVE - MAKE ROOM FOR PAYOUT", UiTheme.containsPoint(leave[0], leave[1], leave[2], leave[3], client.mouseX, client.mouseY), false, false, 1);
            } else if (isCrackerSpins()) {
                boolean ready = getElapsed() >= 6100L;
                int[] again = getRect(0, 4);
                int[] change = getRect(1, 4);
                int[] normal = getRect(2, 4);
                int[] leave = getRect(3, 4);
                UiTheme.drawTabButton(client.canvas(), again[0], again[1], again[2], again[3],
                        ready ? "BUY AGAIN" : "BUY AGAIN...",
                        ready && UiTheme.containsPoint(again[0], again[1], again[2], again[3], client.mouseX, client.mouseY),
                        true, !ready, 1);
                UiTheme.drawTabButton(client.canvas(), change[0], change[1], change[2], change[3], "CHANGE BET",
                        UiTheme.containsPoint(change[0], change[1], change[2], change[3], client.mouseX, client.mouseY), false, false, 1);
                UiTheme.drawTabButton(client.canvas(), normal[0], normal[1], normal[2], normal[3], "NORMAL REELS",
                        UiTheme.containsPoint(normal[0], normal[1], normal[2], normal[3], client.mouseX, client.mouseY), false, false, 1);
                UiTheme.drawTabButton(client.canvas(), leave[0], leave[1], leave[2], leave[3], "LEAVE",
                        UiTheme.containsPoint(leave[0], leave[1], leave[2], leave[3], client.mouseX, client.mouseY), false, false, 1);
            } else {
                boolean ready = getElapsed() >= 6100L;
                int buttons = getReelCount();
                int[] again = getRect(0, buttons);
                int[] change = getRect(1, buttons);
                int[] crackers = usesCrackerSpins() ? getRect(2, buttons) : null;
                int[] leave = getRect(getLastIndex(), buttons);
                UiTheme.drawTabButton(client.canvas(), again[0], again[1], again[2], again[3],
                        ready ? "SPIN AGAIN" : "SPIN AGAIN...",
                        ready && UiTheme.containsPoint(again[0], again[1], again[2], again[3], client.mouseX, client.mouseY),
                        true, !ready, 1);
                UiTheme.drawTabButton(client.canvas(), change[0], change[1], change[2], change[3], "CHANGE BET",
                        UiTheme.containsPoint(change[0], change[1], change[2], change[3], client.mouseX, client.mouseY), false, false, 1);
                if (crackers != null) {
                    UiTheme.drawTabButton(client.canvas(), crackers[0], crackers[1], crackers[2], crackers[3], "CRACKER SPINS",
                            UiTheme.containsPoint(crackers[0], crackers[1], crackers[2], crackers[3], client.mouseX, client.mouseY), true, false, 1);
                }
                UiTheme.drawTabButton(client.canvas(), leave[0], leave[1], leave[2], leave[3], "LEAVE",
                        UiTheme.containsPoint(leave[0], leave[1], leave[2], leave[3], client.mouseX, client.mouseY), false, false, 1);
            }
        } else if (settlePhase == 10 && settleToken) {
            int[] back = getRect(0, 1);
            UiTheme.drawTabButton(client.canvas(), back[0], back[1], back[2], back[3], "BACK",
                    UiTheme.containsPoint(back[0], back[1], back[2], back[3], client.mouseX, client.mouseY), false, false, 1);
        }

        String info = getFooterText();
        Graphics foot = client.canvas();
        foot.drawCenteredText(client.width() / 2, client.fitText(info, panelW - 32, 0), UiTheme.textDim, 0, 0, buttonY - 4);
        // Clicks are handled after the frame is drawn, and clickState is cleared every frame so a
        // click is never carried over.
        if (client.clickState == 1) {
            handleInput(client.mouseX, client.mouseY);
        }
        client.clickState = 0;
    }

    /**
     * Four buttons appear during Cracker Spins, or on normal reels when the menu offered Cracker
     * Spins. Otherwise there are three.
     */
    private int getReelCount() {
        return isCrackerSpins() || usesCrackerSpins() ? 4 : 3;
    }

    private boolean startRemoteSpin(String spinCode, int betAmount, int costAmount, int scaleFactor,
            long totalAmount, String result, long requestedSeed) {
        if (!client.awaitingRoll || type != 4 || settlePhase != 7 || mode != 2
                || spinCode == null || recentCodes.contains(spinCode)) {
            return false;
        }
        code = spinCode;
        rememberCode(spinCode);
        bet = costAmount;
        stake = betAmount;
        cost = costAmount;
        mode = 2;
        stakeAmount = betAmount;
        stakeCost = costAmount;
        payout = scaleFactor;
        total = totalAmount;
        settleState = result;
        // spinKind is 1 for paid reels, 2 for the five-gem bonus and 3 for the ten-spin cracker
        // round. The drawing and sound paths branch on it.
        spinKind = 2;
        type = 4;
        seed = requestedSeed;
        seedGems(requestedSeed, scaleFactor);
        startTime = Clock.now();
        stopTime = -1L;
        soundSpinTickIndex = -1;
        lastClickTime = 0L;
        clickStarted = false;
        victorySound = false;
        jackpotSound = false;
        Arrays.fill(soundReelStopped, false);
        Arrays.fill(gemChimePlayed, false);
        resetReels();
        settlePhase = 8;
        client.awaitingRoll = true;
        client.clickState = 0;
        return true;
    }

    private boolean parseBonusPayload(String[] parts) {
        if (parts == null || parts.length != 9 || !"v2".equals(parts[0]) || !"bonus".equals(parts[1]) || !isUuid(parts[2])) {
            return true;
        }
        Integer betAmount = parseIntOrNull(parts[3]);
        Integer costAmount = parseIntOrNull(parts[4]);
        Integer multiplier = parseIntOrNull(parts[5]);
        Long payoutAmount = parseLongOrNull(parts[6]);
        String result = parts[7];
        Long requestedSeed = parseLongOrNull(parts[8]);
        // Bonus results must pair a stake with its 25× cost from TREAT_BETS/TREAT_COSTS, use one
        // of the gem totals and stay within 100,000 × 250 = 25,000,000.
        if (betAmount == null || costAmount == null || multiplier == null || payoutAmount == null
                || requestedSeed == null || !isPrizeMatch(betAmount, costAmount) || !isValidGemTotal(multiplier)
                || payoutAmount < 0L || payoutAmount > 25000000L || !isValidSettlement(result, multiplier, payoutAmount)) {
            return true;
        }
        try {
            // multiplyExact turns an overflow into a rejection instead of a wrapped product that
            // could match by chance.
            if (Math.multiplyExact(betAmount.longValue(), multiplier.longValue()) != payoutAmount.longValue()) {
                return true;
            }
        } catch (ArithmeticException overflow) {
            return true;
        }
        if (recentCodes.contains(parts[2]) || settlePhase != 7 || type != 4 || mode != 2
                || stakeAmount != betAmount || stakeCost != costAmount) {
            return true;
        }
        if (settleWhenReady) {
            rememberCode(parts[2]);
            return true;
        }
        if (!client.awaitingRoll) {
            return true;
        }
        startRemoteSpin(parts[2], betAmount, costAmount, multiplier, payoutAmount, result, requestedSeed);
        return true;
    }

    private void drawGemRow(int[] stage) {
        playGemSounds();
        long time = getElapsed();
        int rewardGap = Math.max(3, (int) Math.round(getScale() * 4.0));
        int rewardSlot = Math.max(1, (stage[2] - rewardGap * 4) / 5);
        int totalReward = rewardSlot * 5 + rewardGap * 4;
        int rowX = stage[0] + (stage[2] - totalReward) / 2;
        client.canvas().fillAlpha(stage[0], stage[1], stage[2], stage[3], UiTheme.crackerReelBg, 250);
        client.canvas().drawPanelEdges(stage[0], stage[0] + stage[2], stage[1] + stage[3], stage[1]);
        for (int reward = 0; reward < 5; reward++) {
            int x = rowX + reward * (rewardSlot + rewardGap);
            long time2 = time - GEM_REVEAL_MS[reward];
            boolean unlocked = time2 >= 0L;
            double progress = unlocked ? Math.max(0.0, Math.min(1.0, time2 / 280.0)) : 0.0;
            // Smoothstep over 280 ms grows the icon from 52% to full size. The burst overlay fades
            // from alpha 180 to 0 over 620 ms.
            double eased = progress * progress * (3.0 - 2.0 * progress);
            int prize = prizes[reward];
            int item = unlocked ? getPrizeTier(prize) : 575;
            int frame = unlocked ? getButtonColor(item) : UiTheme.crackerRare;
            client.canvas().fillAlpha(x, stage[1] + 4, rewardSlot, Math.max(1, stage[3] - 8), UiTheme.crackerCard, unlocked ? 235 : 205);
            client.canvas().drawRect(x, stage[1] + 4, rewardSlot, Math.max(1, stage[3] - 8), frame);
            int artSize = unlocked ? Math.max(1, (int) Math.round(rewardSlot * (0.52 + eased * 0.48))) : rewardSlot;
            int artX = x + (rewardSlot - artSize) / 2;
            drawItemIcon(item, artX + 2, stage[1] + 7, Math.max(1, artSize - 4), Math.max(1, stage[3] - 35), true);
            String valueText = unlocked ? (prize == 0 ? "MISS" : "+" + prize + "X") : "CRACK";
            client.canvas().drawCenteredText(x + rewardSlot / 2, valueText,
                    unlocked ? frame : UiTheme.goldTitle, 0, 0, stage[1] + stage[3] - 10);
            if (unlocked && time2 < 620L) {
                int burst = Math.max(0, 180 - (int) (180L * time2 / 620L));
                client.canvas().fillAlpha(x - 2, stage[1] + 2, rewardSlot + 4, stage[3] - 4, frame, burst);
                for (int spark = 0; spark < 5; spark++) {
                    double angle = (double) spark * 6.283185307179586 / 5.0 + (seed & 15L) * 0.1;
                    int radius = 8 + Math.min(26, (int) (time2 / 18L));
                    client.drawSpark(client.canvas(),
                            x + rewardSlot / 2 + (int) (Math.cos(angle) * radius),
                            stage[1] + stage[3] / 2 + (int) (Math.sin(angle) * Math.max(6, radius / 2)),
                            spark == 0 ? 3 : 2, frame, 195);
                }
            }
        }
        client.canvas().drawPanelEdges(0, client.width(), client.height() + 12, 0);
    }

    private String getResultText() {
        if ("OWED".equals(settleState)) {
            return "PAYOUT RECORDED  -  " + payout + "X";
        }
        if (isCrackerSpins()) {
            if (payout == 0) {
                return "CRACKER SPINS MISSED  -  0X";
            }
            if (payout == 250) {
                return "CRACKER JACKPOT!  -  250X";
            }
            return "CRACKER SPINS WIN  -  " + payout + "X";
        }
        if (payout == 0) {
            return "NO WIN  -  0X";
        }
        if (payout == 1) {
            return "BET RETURNED  -  1X";
        }
        if (payout == 2) {
            return "SAPPHIRE WIN  -  2X";
        }
        if (payout == 5) {
            return "DIAMOND WIN  -  5X";
        }
        if (payout == 25) {
            return "CRACKER BONUS!  -  25X JACKPOT";
        }
        return "RESULT UNAVAILABLE";
    }

    private boolean startCrackerRound(String spinCode, int betAmount, int costAmount, int multiplier,
            long totalAmount, String result, long requestedSeed, int[][] rows, int[] payouts) {
        if (!client.awaitingRoll || type != 4 || settlePhase != 7 || mode != 2 || spinCode == null
                || rows == null || payouts == null || recentCodes.contains(spinCode)) {
            return false;
        }
        resetReels();
        for (int i = 0; i < 10; i++) {
            System.arraycopy(rows[i], 0, mysteryRows[i], 0, 3);
            spinPayouts[i] = payouts[i];
        }
        code = spinCode;
        rememberCode(spinCode);
        bet = costAmount;
        stake = betAmount;
        cost = costAmount;
        mode = 2;
        stakeAmount = betAmount;
        stakeCost = costAmount;
        payout = multiplier;
        total = totalAmount;
        settleState = result;
        spinKind = 3;
        type = 4;
        seed = requestedSeed;
        startTime = Clock.now();
        stopTime = -1L;
        soundSpinTickIndex = -1;
        lastClickTime = 0L;
        clickStarted = false;
        victorySound = false;
        jackpotSound = false;
        Arrays.fill(soundReelStopped, false);
        Arrays.fill(gemChimePlayed, false);
        Arrays.fill(prizes, 0);
        settlePhase = 8;
        client.awaitingRoll = true;
        client.clickState = 0;
        return true;
    }

    private void drawCabinet(int[] cabinet, int[] stage) {
        Sprite cabinetSprite = client.loadSprite("fortune-machine-cabinet.png");
        if (cabinetSprite != null) {
            client.canvas().drawSprite(cabinetSprite, cabinet[0], cabinet[1], cabinet[2], cabinet[3], false, 0, -1);
            return;
        }
        UiTheme.drawGlassPanel(client.canvas(), cabinet[0], cabinet[1], cabinet[2], cabinet[3], 218);
        client.canvas().drawRect(stage[0] - 4, stage[1] - 4, stage[2] + 8, stage[3] + 8, UiTheme.goldLine);
        client.canvas().drawRect(stage[0] - 2, stage[1] - 2, stage[2] + 4, stage[3] + 4, UiTheme.purpleEdge);
    }

    private static int[] getSlot(int[] stage, int index, int count) {
        int slotWidth = Math.max(1, stage[2] / Math.max(1, count));
        return new int[] { stage[0] + index * slotWidth + 3, stage[1] + 4,
                Math.max(1, slotWidth - 6), Math.max(1, stage[3] - 8) };
    }

    private boolean startPaidSpin(String spinCode, int betAmount, int multiplier, long totalAmount,
            String result, long requestedSeed) {
        boolean awaiting = client.awaitingRoll;
        // A spin is accepted while waiting in phase 7 or when no roll is showing. Codes already
        // seen are refused.
        if ((awaiting && type == 4 && settlePhase == 7 || !awaiting) && spinCode != null
                && !recentCodes.contains(spinCode)) {
            code = spinCode;
            rememberCode(spinCode);
            bet = betAmount;
            stake = betAmount;
            cost = betAmount;
            stakeCost = betAmount;
            mode = 1;
            stakeAmount = betAmount;
            payout = multiplier;
            total = totalAmount;
            settleState = result;
            spinKind = 1;
            type = 4;
            seed = requestedSeed;
            seedReels(requestedSeed, multiplier);
            startTime = Clock.now();
            stopTime = -1L;
            soundSpinTickIndex = -1;
            lastClickTime = 0L;
            clickStarted = false;
            victorySound = false;
            jackpotSound = false;
            Arrays.fill(soundReelStopped, false);
            Arrays.fill(gemChimePlayed, false);
            Arrays.fill(prizes, 0);
            resetReels();
            settlePhase = 8;
            client.awaitingRoll = true;
            client.clickState = 0;
            return true;
        }
        return false;
    }

    private void drawMysterySymbol(int symbol, int x, int y, int width, int height, boolean center) {
        drawSlotOutline(getSymbolId(symbol), x, y, width, height, center);
        // Only the centred wild carries the WILD label, so only the payline cell shows it.
        if (center && symbol == 4) {
            int bottom = y + height;
            client.canvas().fillAlpha(x + 8, bottom - 17, Math.max(1, width - 16), 13, UiTheme.voidScrim, 205);
            client.canvas().drawCenteredText(x + width / 2, "WILD", UiTheme.goldTitle, 0, 0, bottom - 6);
        }
    }

    private boolean isSpinPhase() {
        return settlePhase == 4 || settlePhase == 6 || settlePhase == 7
                || settlePhase == 8 || settlePhase == 9;
    }

    private void playTickSounds(int slotSize, int slotWidth) {
        if (stopTime < 0L && GameClient.hasSound("mechanical")) {
            long elapsed = getElapsed();
            long now = Clock.now();
            if (!clickStarted) {
                clickStarted = true;
                Sounds.play("mechanical");
            }
            if (elapsed >= 350L && elapsed < 5200L) {
                int index = getGemIndex(slotSize, slotWidth);
                if (soundSpinTickIndex < 0) {
                    soundSpinTickIndex = index;
                } else if (index != soundSpinTickIndex && now - lastClickTime >= 80L) {
                    soundSpinTickIndex = index;
                    lastClickTime = now;
                    Sounds.play("click");
                }
            }
            if (elapsed >= 5200L && !victorySound) {
                victorySound = true;
                if (rarity == 2) {
                    Sounds.play("victory");
                    return;
                }
                if (rarity == 1) {
                    Sounds.play("foundgem");
                    return;
                }
                Sounds.play("spellfail");
            }
        }
    }

    private void drawSpinSpins(int[] stage) {
        playSpinSounds();
        long time = getElapsed();
        int spin = getSpinIndex(time) - 1;
        // After 11100 ms the last spin is pinned to its final reel stop, so the board stays
        // settled and the win glow uses a fixed alpha of 70.
        int finished = time < 11100L ? -1 : time == 11100L ? 0 : 1;
        long spinTime = finished >= 0 ? SPIN_REEL_STOP_MS[2] : time - spin * 1050L;
        int gap = Math.max(4, (int) Math.round(getScale() * 6.0));
        int gapTotal = gap * 2;
        int reelWidth = Math.max(1, (stage[2] - gapTotal) / 3);
        int rowWidth = reelWidth * 3 + gapTotal;
        int rowX = stage[0] + (stage[2] - rowWidth) / 2;
        int rowY = stage[1];
        int rowHeight = stage[3];
        int cell = getCellHeight();
        int viewHeight = getReelViewHeight();
        int firstY = rowY + (rowHeight - viewHeight) / 2;
        client.canvas().fillAlpha(rowX, rowY, rowWidth, rowHeight, UiTheme.crackerReelBg, 250);
        int bottom = rowY + rowHeight;
        client.canvas().drawPanelEdges(rowX, rowX + rowWidth, bottom, rowY);
        for (int reel = 0; reel < 3; reel++) {
            int reelX = rowX + (reelWidth + gap) * reel;
            // This offset puts the middle of row 14 at the middle of the view. With cell 84 it is
            // 84×14 + 42 = 1218, minus half the view height.
            int stopOffset = cell * 14 + cell / 2;
            int halfView = viewHeight / 2;
            double progress = getReelProgress(reel, spinTime);
            int offset = (int) Math.round((stopOffset - halfView) * progress);
            long sinceStop = spinTime - SPIN_REEL_STOP_MS[reel];
            int bounce;
            if (sinceStop >= 0L && sinceStop < 320L) {
                double settle = sinceStop / 320.0;
                bounce = (int) Math.round(Math.sin(settle * 3.141592653589793 * 2.0) * 4.0 * (1.0 - settle));
            } else {
                bounce = 0;
            }
            // This is clamped to the 15 rows of a cracker spin, so row 14 is centred once the reel
            // stops.
            int centerRow = Math.max(0, Math.min(14, (offset + halfView) / Math.max(1, cell)));
            for (int row = 0; row < 15; row++) {
                int rowTop = firstY + row * cell - offset + bounce;
                if (rowTop + cell >= rowY && rowTop <= bottom) {
                    drawMysterySymbol(getSymbolAt(spin, reel, row), reelX, rowTop, reelWidth, cell, row == centerRow);
                }
            }
            // The shade peaks halfway through the spin, when sin(progress·π) is 1, and is off once
            // the reel stops.
            int shade = Math.min(145, (int) Math.round(Math.sin(Math.min(1.0, progress) * 3.141592653589793) * 145.0));
            if (shade > 8 && progress < 1.0) {
                int bandHeight = Math.max(4, rowHeight / 4);
                client.canvas().fillAlpha(reelX, rowY, reelWidth, bandHeight, UiTheme.voidScrim, shade);
                client.canvas().fillAlpha(reelX, bottom - bandHeight, reelWidth, bandHeight, UiTheme.voidScrim, shade);
            }
            if (sinceStop >= 0L && sinceStop < 180L) {
                int flash = (int) Math.round((1.0 - sinceStop / 180.0) * 150.0);
                client.canvas().fillAlpha(reelX, rowY, reelWidth, rowHeight,
                        getButtonColor(getSymbolId(mysteryRows[spin][reel])), flash);
            }
        }
        client.canvas().drawPanelEdges(0, client.width(), client.height() + 12, 0);
        int lineY = rowY + rowHeight / 2;
        client.canvas().hLine(rowX - 2, lineY, rowWidth + 4, UiTheme.crackerRare);
        client.canvas().hLine(rowX + 2, lineY + 1, Math.max(1, rowWidth - 4), UiTheme.glassRim);
        long sinceSettle = spinTime - SPIN_REEL_STOP_MS[2];
        int spinPayout = spinPayouts[spin];
        if (sinceSettle >= 0L && spinPayout > 0) {
            int color = spinPayout >= 25 ? UiTheme.crackerRare : UiTheme.crackerParty;
            int alpha = finished >= 0 ? 70 : Math.max(35, 170 - (int) Math.min(135L, sinceSettle));
            client.canvas().fillAlpha(rowX - 3, rowY - 3, rowWidth + 6, rowHeight + 6, color, alpha);
            int sparks;
            if (spinPayout >= 25) {
                sparks = 18;
            } else if (spinPayout >= 10) {
                sparks = 11;
            } else {
                sparks = 7;
            }
            for (int i = 0; i < sparks; i++) {
                double angle = i * 6.283185307179586 / sparks + (seed & 31L) * 0.07;
                int radius = (int) Math.min(38L, Math.max(0L, sinceSettle) / 6L) + 18;
                client.drawSpark(client.canvas(), rowX + rowWidth / 2 + (int) (Math.cos(angle) * radius),
                        lineY + (int) (Math.sin(angle) * Math.max(10, radius / 2)),
                        i % 3 == 0 ? 3 : 2, color, 195);
            }
        }
    }

    private static String formatCoinsBet(int amount) {
        if (amount == 1000) return "1,000 coins";
        if (amount == 5000) return "5,000 coins";
        if (amount == 10000) return "10,000 coins";
        if (amount == 100000) return "100,000 coins";
        return "";
    }

    private void playGemSounds() {
        if (stopTime < 0L) {
            long elapsed = getElapsed();
            if (!clickStarted) {
                clickStarted = true;
                if (elapsed < 1000L) {
                    Sounds.play("mechanical");
                }
            }
            for (int i = 0; i < 5; i++) {
                long since = elapsed - GEM_REVEAL_MS[i];
                if (since >= 0L && !gemChimePlayed[i]) {
                    gemChimePlayed[i] = true;
                    // The flag is set even when the chime is too late, so a skipped gem stays
                    // silent.
                    if (since < 250L) {
                        Sounds.play(prizes[i] > 0 ? "foundgem" : "chisel");
                    }
                }
            }
            if (elapsed >= 5200L && !victorySound) {
                victorySound = true;
                if (payout >= 100) {
                    Sounds.play("victory");
                } else if (payout > 0) {
                    Sounds.play("coins");
                } else {
                    Sounds.play("spellfail");
                }
            }
            if (elapsed >= 5450L && !jackpotSound && payout >= 100) {
                jackpotSound = true;
                Sounds.play("raredrop");
            }
        }
    }

    /**
     * Ids outside the definition table draw nothing, so -1 symbols stay blank.
     */
    private void drawItemIcon(int item, int x, int y, int w, int h, boolean active) {
        if (item < 0 || item >= Definitions.getItemCount()) {
            return;
        }
        ItemDefinition definition = Definitions.getItemDef(item);
        int[] cell = getCellRect(x, y, w, h, active);
        client.canvas().drawScaledSprite(client.getItemSprite(definition), cell[0], cell[1], cell[2], cell[3],
                definition.getTint(), 0, definition.getOpacity(), false, 0, 1, -1);
    }

    private int[] getSlotsFor(int index) {
        return getRect(index, TREAT_BETS.length);
    }

    private void playSpinSounds() {
        if (stopTime < 0L) {
            long elapsed = getElapsed();
            // Spins start 1050 ms apart, and the loop stops at the first spin that has not begun.
            for (int spin = 0; spin < 10; spin++) {
                long spinTime = elapsed - spin * 1050L;
                if (spinTime < 0L) {
                    break;
                }
                if (!spinStartPlayed[spin]) {
                    spinStartPlayed[spin] = true;
                    if (spinTime < 220L) {
                        Sounds.play("mechanical");
                    }
                }
                for (int reel = 0; reel < 3; reel++) {
                    long since = spinTime - SPIN_REEL_STOP_MS[reel];
                    if (since >= 0L && !mysteryRevealed[spin][reel]) {
                        mysteryRevealed[spin][reel] = true;
                        if (since < 240L) {
                            Sounds.play("chisel");
                        }
                    }
                }
                long sinceSettle = spinTime - SPIN_REEL_STOP_MS[2];
                if (sinceSettle >= 0L && !mysterySettled[spin]) {
                    mysterySettled[spin] = true;
                    if (sinceSettle < 240L) {
                        int spinPayout = spinPayouts[spin];
                        String sound = "coins";
                        if (spinPayout >= 25) {
                            sound = "victory";
                        } else if (spinPayout < 10) {
                            sound = spinPayout > 0 ? "foundgem" : "click";
                        }
                        Sounds.play(sound);
                    }
                }
            }
            if (elapsed >= 11100L && !victorySound) {
                victorySound = true;
                String sound = "coins";
                if (payout >= 100) {
                    sound = "victory";
                } else if (payout <= 0) {
                    sound = "spellfail";
                }
                Sounds.play(sound);
            }
            if (elapsed >= 11320L && !jackpotSound && payout >= 100) {
                jackpotSound = true;
                Sounds.play("raredrop");
            }
        }
    }

    private void drawSpinBurst(int[] cabinet) {
        if (isRevealed() && payout >= 5) {
            long time = getElapsed() - getRevealTime();
            int sparks;
            if (isCrackerSpins() && payout >= 100 || !isCrackerSpins() && payout == 25) {
                sparks = 18;
            } else {
                sparks = 10;
            }
            int color = getCoinColor();
            for (int i = 0; i < sparks; i++) {
                // Each spark slides along the cabinet edge and wraps around, completing one pass
                // every sparks × 85 ms. Even sparks run on the top edge and odd ones on the
                // bottom.
                double position = (i + time / 85.0) / sparks;
                int sparkX = cabinet[0] + 8 + (int) Math.round((cabinet[2] - 16) * (position - Math.floor(position)));
                int sparkY = i % 2 == 0 ? cabinet[1] + 5 : cabinet[1] + cabinet[3] - 6;
                client.drawSpark(client.canvas(), sparkX, sparkY, payout == 25 ? 3 : 2, color, 190);
            }
        }
    }

    /**
     * A stake counts as chosen when either its button or the card above it is hit.
     */
    private boolean isStakeHit(int index, int x, int y) {
        int[] button = getSlotsFor(index);
        int[] slot = getSlot(getPanelRect(), index, TREAT_BETS.length);
        return UiTheme.containsPoint(button[0], button[1], button[2], button[3], x, y)
                || UiTheme.containsPoint(slot[0], slot[1], slot[2], slot[3], x, y);
    }

    private void playReelSounds(int cell, int viewHeight) {
        if (stopTime < 0L) {
            long elapsed = getElapsed();
            long now = Clock.now();
            if (!clickStarted) {
                clickStarted = true;
                if (elapsed < 1000L) {
                    Sounds.play("mechanical");
                }
            }
            if (elapsed >= 350L && elapsed < 5200L) {
                double speed = 0.0;
                int rows = 0;
                for (int reel = 0; reel < 3; reel++) {
                    // The three centre rows are packed in base 50, r0×2500 + r1×50 + r2, so a
                    // click fires when any reel moves to a new row.
                    rows = rows * 50 + getCenterRow(reel, cell, viewHeight);
                    speed = Math.max(speed, getSlope(reel, cell, viewHeight));
                }
                // Faster reels click more often.
                long interval = Math.max(120L, Math.min(220L, 220L - Math.round(Math.min(1.0, speed / 1.2) * 100.0)));
                if (soundSpinTickIndex < 0) {
                    soundSpinTickIndex = rows;
                } else if (rows != soundSpinTickIndex && now - lastClickTime >= interval) {
                    soundSpinTickIndex = rows;
                    lastClickTime = now;
                    Sounds.play("click");
                }
            }
            for (int reel = 0; reel < 3; reel++) {
                long since = elapsed - REEL_STOP_MS[reel];
                if (since >= 0L && !soundReelStopped[reel]) {
                    soundReelStopped[reel] = true;
                    // The stop sound plays only near the real stop time. After a skip or a long
                    // frame the flag is still set, so the sound never plays late.
                    if (since < 250L) {
                        Sounds.play("chisel");
                    }
                }
            }
            if (elapsed >= 5200L && !victorySound) {
                victorySound = true;
                if (payout == 25) {
                    Sounds.play("victory");
                } else if (payout >= 2) {
                    Sounds.play("foundgem");
                } else if (payout == 0) {
                    Sounds.play("spellfail");
                } else {
                    Sounds.play("coins");
                }
            }
            if (elapsed >= 5450L && !jackpotSound && payout >= 5) {
                jackpotSound = true;
                Sounds.play(payout == 25 ? "raredrop" : "coins");
            }
        }
    }

    private void drawCardButtons(int[] stage) {
        drawChoices(stage, new int[] { 10, 164, 161, 575 },
                new String[] { "COINS 1X", "SAPPHIRE 2X", "DIAMOND 5X", "CRACKER 25X" });
    }

    private int getButtonColor(int item) {
        return item == 575 || item == 161 || item == 523 ? UiTheme.crackerRare
                : item == 164 || item == 163 || item == 172
                ? UiTheme.crackerParty : UiTheme.fieldBg;
    }

    private void drawCrackerPanel(int[] stage) {
        int gap = Math.max(4, (int) Math.round(getScale() * 6.0));
        int gapTotal = gap * 2;
        int reelWidth = Math.max(1, (stage[2] - gapTotal) / 3);
        int rowWidth = reelWidth * 3 + gapTotal;
        int rowX = stage[0] + (stage[2] - rowWidth) / 2;
        int rowY = stage[1];
        int rowHeight = stage[3];
        int cell = getCellHeight();
        int viewHeight = getReelViewHeight();
        int firstY = rowY + (rowHeight - viewHeight) / 2;
        playReelSounds(cell, viewHeight);
        client.canvas().fillAlpha(rowX, rowY, rowWidth, rowHeight, UiTheme.crackerReelBg, 250);
        int bottom = rowY + rowHeight;
        client.canvas().drawPanelEdges(rowX, rowX + rowWidth, bottom, rowY);
        for (int reel = 0; reel < 3; reel++) {
            int reelX = rowX + (reelWidth + gap) * reel;
            int offset = getPosition(reel, cell, viewHeight);
            int bounce = getBounce(reel);
            int centerRow = getCenterRow(reel, cell, viewHeight);
            for (int row = 0; row < 50; row++) {
                int rowTop = firstY + row * cell - offset + bounce;
                if (rowTop + cell >= rowY && rowTop <= bottom) {
                    drawSlotOutline(reelSymbols[reel][row], reelX, rowTop, reelWidth, cell, row == centerRow);
                }
            }
            int shade = Math.min(150, (int) Math.round(getSlope(reel, cell, viewHeight) * 105.0));
            if (shade > 8) {
                int bandHeight = Math.max(4, rowHeight / 4);
                client.canvas().fillAlpha(reelX, rowY, reelWidth, bandHeight, UiTheme.voidScrim, shade);
                client.canvas().fillAlpha(reelX, bottom - bandHeight, reelWidth, bandHeight, UiTheme.voidScrim, shade);
                for (int streak = 1; streak <= 3; streak++) {
                    int streakX = reelX + streak * reelWidth / 4;
                    client.canvas().fillAlpha(streakX, rowY + 5, 1, Math.max(1, rowHeight - 10), UiTheme.goldLine,
                            Math.min(90, shade / 3 + 22));
                }
            }
            long sinceStop = getElapsed() - REEL_STOP_MS[reel];
            if (sinceStop >= 0L && sinceStop < 180L) {
                int flash = (int) Math.round((1.0 - sinceStop / 180.0) * 155.0);
                client.canvas().fillAlpha(reelX, rowY, reelWidth, rowHeight, getCoinColor(), flash);
            }
        }
        client.canvas().drawPanelEdges(0, client.width(), client.height() + 12, 0);
        int lineY = rowY + rowHeight / 2;
        client.canvas().hLine(rowX - 2, lineY, rowWidth + 4, getCoinColor());
        client.canvas().hLine(rowX + 2, lineY + 1, Math.max(1, rowWidth - 4), UiTheme.glassRim);
    }

    private int getHeaderHeight() {
        return usesTouchLayout() ? Math.max(40, getBarHeight() + 8) : 40;
    }

    private void drawPrizeAnimation(int x, int y, int w, int h, int reelWidth, int gap) {
        if (isRevealed() && payout != 0) {
            int color = getCoinColor();
            long time = getElapsed() - 5200L;
            int glow = (int) (Math.abs(Math.sin(time / 125.0)) * (payout == 25 ? 120.0 : 70.0)) + 38;
            client.canvas().fillAlpha(x - 4, y - 4, w + 8, h + 8, color, Math.min(190, glow));
            int sparks;
            if (payout == 25) {
                sparks = 30;
            } else if (payout >= 5) {
                sparks = 18;
            } else {
                sparks = 10;
            }
            int centerX = x + w / 2;
            int centerY = y + h / 2;
            int radius = Math.min(70, (int) (time / 18L)) + 24;
            for (int i = 0; i < sparks; i++) {
                double angle = i * 6.283185307179586 / sparks + (seed & 31L) * 0.07;
                int sparkX = (int) (Math.cos(angle) * radius) + centerX;
                int sparkY = centerY + (int) (Math.sin(angle) * Math.max(12, radius / 2));
                int spark = i % 3;
                client.drawSpark(client.canvas(), sparkX, sparkY, spark == 0 ? 3 : 2, color, spark * 25 + 180);
            }
            if (payout == 25) {
                for (int reel = 0; reel < 3; reel++) {
                    int half = reelWidth / 2;
                    client.drawRing(client.canvas(), x + (reelWidth + gap) * reel + half, y + h, Math.max(12, half), 7,
                            (int) (time / 7L) + reel * 24, color, 220);
                }
            }
        }
    }

    private int getReelViewHeight() {
        return getCellHeight() * 3;
    }

    private void drawChoices(int[] stage, int[] items, String[] labels) {
        drawButtons(stage, items, labels, null);
    }

    /**
     * Picks an index where earlier indices are weighted more heavily.
     */
    private static int pickWeightedIndex(int roll, int count) {
        // The roll must be in [0, count×(count+1)/2). For count 9, rolls 0 to 8 give index 0 and
        // rolls 9 to 16 give index 1. A roll past the total falls back to the last index.
        int index = 0;
        int weight = count;
        while (index < count) {
            if (roll < weight) {
                return index;
            }
            roll -= weight;
            index++;
            weight--;
        }
        return count - 1;
    }

    private void drawButtons(int[] stage, int[] items, String[] labels, String[] details) {
        client.canvas().fillAlpha(stage[0], stage[1], stage[2], stage[3], UiTheme.crackerReelBg, 248);
        int slots = Math.min(items.length, labels.length);
        for (int i = 0; i < slots; i++) {
            int[] cell = getSlot(stage, i, slots);
            boolean hovered = settlePhase == 4 && settleToken
                    && UiTheme.containsPoint(cell[0], cell[1], cell[2], cell[3], client.mouseX, client.mouseY);
            client.canvas().fillAlpha(cell[0], cell[1], cell[2], cell[3], UiTheme.crackerCard, hovered ? 235 : 205);
            client.canvas().drawRect(cell[0], cell[1], cell[2], cell[3], getButtonColor(items[i]));
            boolean multiline = details != null && i < details.length;
            int artHeight = multiline ? 38 : 24;
            drawItemIcon(items[i], cell[0] + 3, cell[1] + 1, Math.max(1, cell[2] - 6), Math.max(1, cell[3] - artHeight), true);
            String fitted = client.fitText(labels[i], Math.max(1, cell[2] - 4), 0);
            client.canvas().drawCenteredText(cell[0] + cell[2] / 2, fitted,
                    UiTheme.goldTitle, 0, 0, cell[1] + cell[3] - (multiline ? 18 : 6));
            if (multiline) {
                client.canvas().drawCenteredText(cell[0] + cell[2] / 2,
                        client.fitText(details[i], Math.max(1, cell[2] - 4), 0), UiTheme.textLabel, 0, 0, cell[1] + cell[3] - 6);
            }
        }
    }

    private void drawSlotOutline(int item, int x, int y, int w, int h, boolean primary) {
        int frame = getButtonColor(item);
        client.canvas().fillAlpha(x + 2, y + 1, Math.max(1, w - 4), Math.max(1, h - 2),
                UiTheme.crackerCard, primary ? 236 : 205);
        client.canvas().fillAlpha(x + 4, y + 3, Math.max(1, w - 8), Math.max(1, h / 3),
                primary ? frame : UiTheme.fieldBg, primary ? 42 : 20);
        client.canvas().hLine(x + 5, y + 3, Math.max(1, w - 10), primary ? frame : UiTheme.glassRim);
        client.canvas().drawRect(x + 2, y + 1, Math.max(1, w - 4), Math.max(1, h - 2), primary ? frame : UiTheme.fieldBg);
        drawItemIcon(item, x + 3, y + 3, Math.max(1, w - 6), Math.max(1, h - 6), primary);
    }

    private boolean handleClick(int mouseX, int mouseY) {
        // The close control skips the animation or leaves the machine.
        if (isHoveringButton(mouseX, mouseY)) {
            finishSpin();
            return true;
        }
        if (settlePhase == 2 && settleToken) {
            int buttonCount = buyCrackerSpins ? 4 : 3;
            int[] playButton = getRect(0, buttonCount);
            int[] buyButton = buyCrackerSpins ? getRect(1, buttonCount) : null;
            int[] viewButton = getRect(buyCrackerSpins ? 2 : 1, buttonCount);
            int[] leaveButton = getRect(buttonCount - 1, buttonCount);
            if (UiTheme.containsPoint(playButton[0], playButton[1], playButton[2], playButton[3], mouseX, mouseY)) {
                mode = 1;
                advancePhase(0, 3);
                return true;
            }
            if (buyButton != null && UiTheme.containsPoint(buyButton[0], buyButton[1], buyButton[2], buyButton[3], mouseX, mouseY)) {
                mode = 2;
                advancePhase(1, 3);
                return true;
            }
            if (UiTheme.containsPoint(viewButton[0], viewButton[1], viewButton[2], viewButton[3], mouseX, mouseY)) {
                advancePhase(buyCrackerSpins ? 2 : 1, 11);
                return true;
            }
            if (UiTheme.containsPoint(leaveButton[0], leaveButton[1], leaveButton[2], leaveButton[3], mouseX, mouseY)) {
                advancePhase(buttonCount - 1, 0);
                reset();
                return true;
            }
        }
        if (settlePhase == 12 && settleToken) {
            int[] backButton = getRect(0, 1);
            if (UiTheme.containsPoint(backButton[0], backButton[1], backButton[2], backButton[3], mouseX, mouseY)) {
                logoutTimer = Clock.now();
                advancePhase(0, 1);
                return true;
            }
        }
        if (settlePhase == 4 && settleToken) {
            for (int i = 0; i < TREAT_BETS.length; i++) {
                if (isStakeHit(i, mouseX, mouseY)) {
                    stakeAmount = TREAT_BETS[i];
                    stakeCost = isCrackerSpins() ? TREAT_COSTS[i] : TREAT_BETS[i];
                    advancePhase(i, 5);
                    return true;
                }
            }
        }
        if (settlePhase == 6 && settleToken) {
            int[] confirmButton = getRect(0, 2);
            int[] cancelButton = getRect(1, 2);
            if (UiTheme.containsPoint(confirmButton[0], confirmButton[1], confirmButton[2], confirmButton[3], mouseX, mouseY)) {
                advancePhase(0, 7);
                return true;
            }
            if (UiTheme.containsPoint(cancelButton[0], cancelButton[1], cancelButton[2], cancelButton[3], mouseX, mouseY)) {
                advancePhase(1, 0);
                reset();
                return true;
            }
        }
        if (settlePhase == 9 && settleToken) {
            if ("OWED".equals(settleState)) {
                int[] leaveOwed = getRect(0, 1);
                if (UiTheme.containsPoint(leaveOwed[0], leaveOwed[1], leaveOwed[2], leaveOwed[3], mouseX, mouseY)) {
                    advancePhase(getLastIndex(), 0);
                    reset();
                }
                return true;
            }
            // In mode 2 the third button is "NORMAL REELS", and in mode 1 it is "CRACKER SPINS".
            // In both cases the mode flips and the flow returns to phase 3 for a new stake.
            int last = getReelCount();
            int[] againButton = getRect(0, last);
            int[] changeButton = getRect(1, last);
            int[] crackerSpinsButton = last == 4 ? getRect(2, last) : null;
            int[] leaveButton = getRect(getLastIndex(), last);
            // "Again" becomes clickable 6100 ms after start, 900 ms past the normal reveal. The
            // draw code uses the same test, so the drawn button and the click agree.
            boolean ready = getElapsed() >= 6100L;
            if (ready && UiTheme.containsPoint(againButton[0], againButton[1], againButton[2], againButton[3], mouseX, mouseY)) {
                advancePhase(0, 7);
                return true;
            }
            // resetAll keeps phase and mode but clears the stake, so the stake menu is matched
            // afresh.
            if (UiTheme.containsPoint(changeButton[0], changeButton[1], changeButton[2], changeButton[3], mouseX, mouseY)) {
                resetAll();
                stakeAmount = 0;
                stakeCost = 0;
                advancePhase(1, 3);
                return true;
            }
            if (crackerSpinsButton != null && UiTheme.containsPoint(crackerSpinsButton[0], crackerSpinsButton[1],
                    crackerSpinsButton[2], crackerSpinsButton[3], mouseX, mouseY)) {
                resetAll();
                mode = isCrackerSpins() ? 1 : 2;
                stakeAmount = 0;
                stakeCost = 0;
                advancePhase(2, 3);
                return true;
            }
            if (UiTheme.containsPoint(leaveButton[0], leaveButton[1], leaveButton[2], leaveButton[3], mouseX, mouseY)) {
                advancePhase(getLastIndex(), 0);
                reset();
                return true;
            }
        }
        if (settlePhase == 10 && settleToken) {
            int[] backButton = getRect(0, 1);
            if (UiTheme.containsPoint(backButton[0], backButton[1], backButton[2], backButton[3], mouseX, mouseY)) {
                advancePhase(0, 0);
                reset();
            }
        }
        return true;
    }

    /**
     * The strip is reproducible from the seed: about half the slots are empty, and the rest pick
     * symbol i with weight n − i. Slots 41 to 44 are then overwritten around the landing slot 43,
     * which holds the prize. On a miss (prize -1), slot 43 is empty and slot 42 takes one of the
     * last three symbols.
     */
    static void fillHalloweenStrip(int[] strip, long seed, int[] symbols, int prize) {
        Random random = new Random(seed);
        // For nine symbols this is 9×10/2 = 45, the sum of the weights 9, 8, ..., 1 that
        // pickWeightedIndex uses.
        int totalWeight = symbols.length * (symbols.length + 1) / 2;
        for (int i = 0; i < strip.length; i++) {
            int symbol = -1;
            if (random.nextInt(100) >= 50) {
                symbol = symbols[pickWeightedIndex(random.nextInt(totalWeight), symbols.length)];
            }
            strip[i] = symbol;
        }
        strip[41] = symbols[random.nextInt(symbols.length)];
        strip[42] = prize == -1 ? symbols[symbols.length - 1 - random.nextInt(Math.min(3, symbols.length))] : -1;
        strip[43] = prize;
        strip[44] = symbols[random.nextInt(symbols.length)];
    }

    private int getCoinColor() {
        if (!isCrackerSpins() || payout < 100) {
            if (!isCrackerSpins() && (payout == 25 || payout == 5)) {
                return UiTheme.crackerRare;
            }
            if (payout > 0) {
                return UiTheme.crackerParty;
            }
            return UiTheme.crackerNothing;
        }
        return UiTheme.crackerRare;
    }

    private void seedSymbols(long seed, int prize) {
        // This branch must return before the generic path. getFillerFor(6) is empty, and
        // random.nextInt(0) would throw IllegalArgumentException.
        if (type == 6) {
            fillHalloweenStrip(strip, seed, halloweenSymbolIds, prize);
            return;
        }
        Random random = new Random(seed);
        int[] common = getFillerFor(type);
        int[] rare = getStripFor(type);
        // Slot odds per kind are as follows. Type 1 gives 50% empty, 2% common and 48% rare. Type
        // 0 gives 40% empty, 19% common and 41% rare. All other kinds pick uniformly among empty,
        // every common entry and every rare entry.
        for (int i = 0; i < strip.length; i++) {
            int roll = random.nextInt(100);
            if (type == 1) {
                if (roll < 50) {
                    strip[i] = -1;
                } else if (roll < 52) {
                    strip[i] = common[random.nextInt(common.length)];
                } else {
                    strip[i] = rare[random.nextInt(rare.length)];
                }
            } else if (type == 0) {
                if (roll < 40) {
                    strip[i] = -1;
                } else if (roll < 59) {
                    strip[i] = common[random.nextInt(common.length)];
                } else {
                    strip[i] = rare[random.nextInt(rare.length)];
                }
            } else {
                int pick = random.nextInt(rare.length + common.length + 1);
                if (pick == 0) {
                    strip[i] = -1;
                } else if (pick <= common.length) {
                    strip[i] = common[pick - 1];
                } else {
                    strip[i] = rare[pick - common.length - 1];
                }
            }
        }
        // Slot 43 is the landing slot, and the slots around it are fixed so a neighbour always
        // shows. If the prize is itself one of this kind's rare symbols, slot 42 takes a common
        // symbol, otherwise it takes a rare one.
        strip[41] = common[random.nextInt(common.length)];
        strip[42] = isSymbolOfType(prize, type) ? common[random.nextInt(common.length)] : rare[random.nextInt(rare.length)];
        strip[43] = prize;
        strip[44] = rare[random.nextInt(rare.length)];
    }

    /**
     * Buttons share the panel width minus 14 px side margins, with 8 px gaps. For example a 640 px
     * panel with 4 buttons gives (612 − 24) / 4 = 147 px each.
     */
    private int[] getRect(int index, int count) {
        int buttonWidth = Math.max(1, (Math.max(1, getPanelWidth() - 28) - (count - 1) * 8) / count);
        return new int[] { getLeftX() + 14 + index * (buttonWidth + 8), getBottomY(),
                buttonWidth, getButtonSize() };
    }

    private void seedGems(long seed, int multiplier) {
        int[] values = getGemValues(multiplier);
        if (values == null) {
            Arrays.fill(prizes, 0);
            return;
        }
        System.arraycopy(values, 0, prizes, 0, values.length);
        // The seed is XORed with a fixed constant, so this shuffle draws a different stream from
        // any Random built from the raw seed. The loop is a Fisher-Yates shuffle, and the same
        // seed always gives the same gem order.
        Random random = new Random(seed ^ 0x435241434b45524cL);
        for (int i = prizes.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = prizes[i];
            prizes[i] = prizes[j];
            prizes[j] = swap;
        }
    }

    /**
     * The reel stage sits at (35, 40) with size 350×108 inside the 420-wide cabinet, scaled with
     * it. At scale 1.2 that is (42, 48) and 420×130.
     */
    private int[] getPanelRect() {
        int[] cabinet = getPanelBounds();
        double scale = cabinet[2] / 420.0;
        int x = cabinet[0] + (int) Math.round(35.0 * scale);
        int y = cabinet[1] + (int) Math.round(40.0 * scale);
        return new int[] { x, y, Math.max(3, (int) Math.round(350.0 * scale)),
                Math.max(3, (int) Math.round(108.0 * scale)) };
    }

    /**
     * Each reel gets a target from fillFiller. Every other row draws normal items that skip that
     * target, so the target appears on a reel only at row 43, the row that stops on the payline.
     */
    private void seedReels(long seed, int multiplier) {
        fillFiller(multiplier);
        Random random = new Random(seed);
        for (int reel = 0; reel < 3; reel++) {
            int target = filler[reel];
            for (int row = 0; row < 50; row++) {
                int symbol;
                // This loop always ends, because at most one of the six normal items can equal the
                // target, and a target of 575 matches none of them.
                do {
                    symbol = NORMAL_ITEM_IDS[random.nextInt(NORMAL_ITEM_IDS.length)];
                } while (symbol == target);
                reelSymbols[reel][row] = symbol;
            }
            reelSymbols[reel][43] = target;
        }
    }

    /**
     * This builds the menu text, for example 1,000 gives "1,000 bet / 25,000 coin buy".
     */
    private static String formatStake(int amount) {
        return formatCoinsBet(amount).replace(" coins", " bet")
                + " / " + formatCrackerCost(amount).replace(" coins", "") + " coin buy";
    }

    private int getBorderColor(int symbol) {
        if (isSymbolOfType(symbol, type)) {
            return UiTheme.crackerRare;
        }
        if (isFillerSymbol(symbol, type)) {
            return UiTheme.crackerParty;
        }
        return UiTheme.crackerNothing;
    }

    private boolean isCrackerSpins() {
        return mode == 2;
    }

    private boolean parseCrackerSpinsPayload(String[] parts) {
        if (parts != null && parts.length == 6 && "v3".equals(parts[0]) && isUuid(parts[1])) {
            Integer betAmount = parseIntOrNull(parts[2]);
            String result = parts[3];
            Long requestedSeed = parseLongOrNull(parts[4]);
            int[][] rows = new int[10][3];
            int[] payouts = new int[10];
            if (betAmount != null && requestedSeed != null && isValidStake(betAmount)
                    && decodePaylines(parts[5], rows, payouts)) {
                int multiplier = 0;
                for (int i = 0; i < 10; i++) {
                    multiplier += payouts[i];
                }
                if (isValidSpinCount(multiplier) && validatePaylines(rows, payouts, multiplier)) {
                    int costAmount;
                    long payoutAmount;
                    try {
                        // The cost is always 25× the stake, for example 1,000 becomes 25,000. The
                        // payout is stake × sum of the ten line payouts.
                        costAmount = Math.multiplyExact(betAmount.intValue(), 25);
                        payoutAmount = Math.multiplyExact(betAmount.longValue(), (long) multiplier);
                    } catch (ArithmeticException overflow) {
                        return true;
                    }
                    if (isPrizeMatch(betAmount, costAmount) && payoutAmount >= 0L && payoutAmount <= 25000000L
                            && isValidSettlement(result, multiplier, payoutAmount) && !recentCodes.contains(parts[1])
                            && settlePhase == 7 && type == 4 && mode == 2
                            && stakeAmount == betAmount && stakeCost == costAmount) {
                        if (settleWhenReady) {
                            rememberCode(parts[1]);
                            return true;
                        }
                        if (!client.awaitingRoll) {
                            return true;
                        }
                        startCrackerRound(parts[1], betAmount, costAmount, multiplier, payoutAmount, result,
                                requestedSeed, rows, payouts);
                    }
                }
            }
        }
        return true;
    }

    private int getTouchTarget() {
        return Math.max(1, GameClient.touchService.getTouchTargetClientPixels(48));
    }

    private static String formatCrackerCost(int amount) {
        if (amount == 1000) return "25,000 coins";
        if (amount == 5000) return "125,000 coins";
        if (amount == 10000) return "250,000 coins";
        if (amount == 100000) return "2,500,000 coins";
        return "";
    }

    private int getGemIndex(int symbolSize, int slotWidth) {
        // The slot under the centre line is clamped to 0..49, the strip's bounds.
        int index = (getScrollOffset(symbolSize, slotWidth) + slotWidth / 2) / Math.max(1, symbolSize);
        return Math.max(0, Math.min(49, index));
    }

    private static int countRevealed(long elapsed) {
        int revealed = 0;
        for (long revealAt : GEM_REVEAL_MS) {
            if (elapsed >= revealAt) {
                revealed++;
            }
        }
        return revealed;
    }

    private int getBarHeight() {
        return usesTouchLayout() ? getTouchTarget() : 22;
    }

    /**
     * This maps one gem's value to its icon: 0 gives 18, up to 5 gives 10, up to 10 gives 172, up
     * to 25 gives 164, up to 50 gives 161, and more gives 575.
     */
    private static int getPrizeTier(int stake) {
        if (stake <= 0) {
            return 18;
        }
        if (stake <= 5) {
            return 10;
        }
        if (stake <= 10) {
            return 172;
        }
        if (stake <= 25) {
            return 164;
        }
        if (stake <= 50) {
            return 161;
        }
        return 575;
    }

    private int getPanelX() {
        return getLeftX() + getPanelWidth() - getBarHeight() - (usesTouchLayout() ? 8 : 12);
    }

    /**
     * The five hidden gem values always add up to the multiplier. For example 100 becomes
     * 50+25+10+10+5 and 250 becomes 100+50+50+25+25. Any multiplier not listed gives null, and
     * seedGems then shows five misses.
     */
    private static int[] getGemValues(int multiplier) {
        if (multiplier == 0) {
            return new int[] { 0, 0, 0, 0, 0 };
        }
        if (multiplier == 5) {
            return new int[] { 5, 0, 0, 0, 0 };
        }
        if (multiplier == 10) {
            return new int[] { 5, 5, 0, 0, 0 };
        }
        if (multiplier == 25) {
            return new int[] { 10, 5, 5, 5, 0 };
        }
        if (multiplier == 50) {
            return new int[] { 25, 10, 5, 5, 5 };
        }
        if (multiplier == 100) {
            return new int[] { 50, 25, 10, 10, 5 };
        }
        if (multiplier == 250) {
            return new int[] { 100, 50, 50, 25, 25 };
        }
        return null;
    }

    private int getPanelY() {
        return getTopY() + (usesTouchLayout() ? 4 : 9);
    }

    private int[] getPanelBounds() {
        double scale = getScale();
        int width = Math.max(1, (int) Math.round(420.0 * scale));
        int height = Math.max(1, (int) Math.round(180.0 * scale));
        return new int[] { client.width() / 2 - width / 2,
                getTopY() + getHeaderHeight() + (usesTouchLayout() ? 23 : 20), width, height };
    }

    /**
     * This is stricter than classifyPayline. A losing line must have no wild and at least two
     * different symbols. The 25X jackpot needs three wilds. Any other win needs exactly one wild
     * plus two equal symbols. So [0, 0, 0] scores 1X in classifyPayline but fails here, and the
     * whole payload is refused.
     */
    private static boolean matchesPayline(int[] rows, int payout) {
        if (rows == null || rows.length != 3) {
            return false;
        }
        int wilds = 0;
        int symbol = -1;
        int distinct = 0;
        for (int row : rows) {
            if (row < 0 || row >= 5) {
                return false;
            }
            if (row == 4) {
                wilds++;
            } else if (symbol < 0) {
                symbol = row;
                distinct = 1;
            } else if (row != symbol) {
                distinct = 2;
            }
        }
        if (payout == 0) {
            return wilds == 0 && distinct > 1;
        }
        if (payout == 25) {
            return wilds == 3;
        }
        if (wilds != 1 || distinct != 1) {
            return false;
        }
        return payout == (symbol == 0 ? 1 : symbol == 1 ? 2 : symbol == 2 ? 5 : symbol == 3 ? 10 : -1);
    }

    private int getButtonHeight() {
        return usesTouchLayout() ? getTouchTarget() : 26;
    }

    /**
     * This fits the 420×180 cabinet art into the panel minus its margins, clamped to 0.42..1.2.
     * For example a 640×360 desktop panel gives min(606/420, 226/180) and is clamped to 1.2.
     */
    private double getScale() {
        int horizontalBudget = Math.max(1, getPanelWidth() - 34);
        int verticalBudget = Math.max(1, getPanelHeight()
                - (getHeaderHeight() + (usesTouchLayout() ? 104 : 94)));
        return Math.max(0.42, Math.min(1.2, Math.min(horizontalBudget / 420.0, verticalBudget / 180.0)));
    }

    private static boolean validatePaylines(int[][] rows, int[] payouts, int multiplier) {
        int[] expected = getPayoutTable(multiplier);
        if (expected != null && rows != null && rows.length == 10 && payouts != null && payouts.length == 10) {
            for (int i = 0; i < 10; i++) {
                if (!matchesPayline(rows[i], payouts[i])) {
                    return false;
                }
            }
            int[] sorted = payouts.clone();
            Arrays.sort(sorted);
            Arrays.sort(expected);
            return Arrays.equals(sorted, expected);
        }
        return false;
    }

    private int getButtonWidth() {
        return usesTouchLayout() ? Math.min(getPanelWidth() - 24, Math.max(132, getTouchTarget() * 3)) : 132;
    }

    /**
     * Cells are 78% of the stage height. For example a 108 px stage gives 84 px cells and a 252 px
     * reel view.
     */
    private int getCellHeight() {
        return Math.max(1, (int) Math.round(getBoxHeight() * 0.78));
    }

    /**
     * Only lowercase hex is accepted, with hyphens exactly at 8, 13, 18 and 23. Version and
     * variant digits are not checked.
     */
    private static boolean isUuid(String code) {
        if (code == null || code.length() != 36) {
            return false;
        }
        for (int i = 0; i < code.length(); i++) {
            char character = code.charAt(i);
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (character != '-') {
                    return false;
                }
                continue;
            }
            if (!((character >= '0' && character <= '9')
                    || (character >= 'a' && character <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    private int getButtonX() {
        return client.width() / 2 - getButtonWidth() / 2;
    }

    /**
     * This returns -1 for a reel outside 0..2. Otherwise it is the row under the view centre,
     * clamped to 0..49.
     */
    private int getCenterRow(int reel, int cell, int viewHeight) {
        if (reel >= 0 && reel < 3) {
            return Math.max(0, Math.min(49, (getPosition(reel, cell, viewHeight) + viewHeight / 2) / Math.max(1, cell)));
        }
        return -1;
    }

    private boolean isHoveringButton(int mouseX, int mouseY) {
        if (usesTouchLayout()) {
            return UiTheme.containsPoint(getPanelX(), getPanelY(), getBarHeight(), getBarHeight(), mouseX, mouseY);
        }
        return UiTheme.containsPoint(getPanelX() - 12, getPanelY() - 8, getBarHeight() + 24, getBarHeight() + 18, mouseX, mouseY);
    }

    private int getButtonY() {
        return getTopY() + getPanelHeight() - getButtonHeight() - 12;
    }

    private int getButtonSize() {
        return usesTouchLayout() ? getTouchTarget() : 34;
    }

    private boolean isContinueHovered(int mouseX, int mouseY) {
        return isRevealed() && UiTheme.containsPoint(getButtonX(), getButtonY(), getButtonWidth(), getButtonHeight(), mouseX, mouseY);
    }

    /**
     * The fortune machine uses a 640×360 panel and crackers 570×294, each shrunk to fit the
     * screen.
     */
    private int getPanelHeight() {
        int preferred = type == 4 ? 360 : 294;
        return Math.max(1, Math.min(preferred, client.height() - 28));
    }

    /**
     * Buttons sit 8 px below the cabinet but are pulled up so they end at least 10 px above the
     * panel bottom.
     */
    private int getBottomY() {
        int[] stage = getPanelBounds();
        return Math.min(stage[1] + stage[3] + 8, getTopY() + getPanelHeight() - getButtonSize() - 10);
    }

    /**
     * For types 2, 3 and 5, any in-range item counts as rare unless it is common for that type or
     * is 575, 1615 or 1617. Other types need membership in their rare list, and type 6 reads the
     * list from the latest Halloween message.
     */
    private static boolean isSymbolOfType(int symbol, int type) {
        if (type == 2 || type == 3 || type == 5) {
            return symbol > 0 && symbol < Definitions.getItemCount()
                    && !isFillerSymbol(symbol, type) && symbol != 575
                    && symbol != 1615 && symbol != 1617;
        }
        for (int entry : getStripFor(type)) {
            if (entry == symbol) {
                return true;
            }
        }
        return false;
    }

    private int getPanelWidth() {
        int preferred = type == 4 ? 640 : 570;
        return Math.max(1, Math.min(preferred, client.width() - 16));
    }

    private static int countUnlocked(long elapsed) {
        int unlocked = 0;
        for (int i = 0; i < 10; i++) {
            // Spin i counts once its third reel stops at i×1050 + 860 ms. The tenth spin settles
            // at 10310 ms, before the 11100 ms summary.
            if (elapsed >= (long) i * 1050L + SPIN_REEL_STOP_MS[2]) {
                unlocked++;
            }
        }
        return unlocked;
    }

    private static boolean isFillerSymbol(int symbol, int type) {
        for (int entry : getFillerFor(type)) {
            if (entry == symbol) {
                return true;
            }
        }
        return false;
    }

    private int getLeftX() {
        return (client.width() - getPanelWidth()) / 2;
    }

    private static int getSpinIndex(long elapsed) {
        // The spin number is 1-based and clamped to 1..10. For example 2100 ms gives spin 3, and
        // anything from 9450 ms on gives spin 10.
        return (int) (Math.max(0L, Math.min(elapsed, 10499L)) / 1050L) + 1;
    }

    private static boolean isValidGemTotal(int multiplier) {
        return multiplier == 0 || multiplier == 5 || multiplier == 10 || multiplier == 25
                || multiplier == 50 || multiplier == 100 || multiplier == 250;
    }

    private int getTopY() {
        return Math.max(8, (client.height() - getPanelHeight()) / 2);
    }

    /**
     * Reel value 4 is the wild. It returns 25 when all three are wild, 0 when two non-wild values
     * differ, 1, 2, 5 or 10 for symbols 0 to 3, and -1 for out-of-range input, which makes
     * decodePaylines fail.
     */
    private static int classifyPayline(int[] rows) {
        if (rows == null || rows.length != 3) {
            return -1;
        }
        int symbol = -1;
        for (int row : rows) {
            if (row < 0 || row >= 5) {
                return -1;
            }
            if (row == 4) {
                continue;
            }
            if (symbol < 0) {
                symbol = row;
            } else if (symbol != row) {
                return 0;
            }
        }
        if (symbol < 0) {
            return 25;
        }
        if (symbol == 0) {
            return 1;
        }
        if (symbol == 1) {
            return 2;
        }
        if (symbol == 2) {
            return 5;
        }
        if (symbol == 3) {
            return 10;
        }
        return -1;
    }

    private static boolean isPrizeMatch(int betAmount, int costAmount) {
        for (int i = 0; i < TREAT_BETS.length; i++) {
            if (TREAT_BETS[i] == betAmount && TREAT_COSTS[i] == costAmount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown ids fall back to the definition name in upper case. Any lookup failure gives "LEGACY
     * PRIZE".
     */
    private static String getItemName(int item) {
        switch (item) {
            case 576:
                return "RED PARTY HAT";
            case 577:
                return "YELLOW PARTY HAT";
            case 578:
                return "BLUE PARTY HAT";
            case 579:
                return "GREEN PARTY HAT";
            case 580:
                return "PINK PARTY HAT";
            case 581:
                return "WHITE PARTY HAT";
            case 828:
                return "GREEN HALLOWEEN MASK";
            case 831:
                return "RED HALLOWEEN MASK";
            case 832:
                return "BLUE HALLOWEEN MASK";
            case 971:
                return "SANTA'S HAT";
            case 1156:
                return "BUNNY EARS";
            case 1289:
                return "SCYTHE";
            case 1515:
                return "PURPLE HALLOWEEN MASK";
            case 1582:
                return "BLACK PARTY HAT";
            case 1601:
                return "VOID KEY";
            case 1612:
                return "SKILL CARD";
            case 1613:
                return "COMBAT CARD";
            case 1616:
                return "PURPLE PARTY HAT";
            case 1618:
                return "CYAN PARTY HAT";
            case 1640:
                return "EQUIPMENT RIGHT CARD";
            case 1641:
                return "20-MINUTE IDLE CARD";
            case 1642:
                return "VOID BOOTS";
            case 1643:
                return "CYAN HALLOWEEN MASK";
            default:
                try {
                    ItemDefinition definition = Definitions.getItemDef(item);
                    if (definition != null && definition.getName() != null) {
                        return definition.getName().toUpperCase(Locale.ROOT);
                    }
                } catch (RuntimeException ignored) {
                }
                return "LEGACY PRIZE";
        }
    }

    /**
     * Each table has ten entries that add up to its key. For example 10+5+2+2+2+1+1+1+1+0 = 25 and
     * 25×4 + 10×3 + 5×4 = 150 ... rather 25+25+10+10+10+5+5+5+5+0 = 100. Keys 25, 50, 100, 250, 5,
     * 10, 1 and 0 are the only totals that validatePaylines can accept.
     */
    private static int[] getPayoutTable(int profit) {
        if (profit == 25) {
            return new int[] { 10, 5, 2, 2, 2, 1, 1, 1, 1, 0 };
        }
        if (profit == 50) {
            return new int[] { 10, 10, 10, 5, 5, 5, 2, 1, 1, 1 };
        }
        if (profit == 100) {
            return new int[] { 25, 25, 10, 10, 10, 5, 5, 5, 5, 0 };
        }
        if (profit == 250) {
            return new int[] { 25, 25, 25, 25, 25, 25, 25, 25, 25, 25 };
        }
        if (profit == 5) {
            return new int[] { 2, 1, 1, 1, 0, 0, 0, 0, 0, 0 };
        }
        if (profit == 10) {
            return new int[] { 5, 2, 1, 1, 1, 0, 0, 0, 0, 0 };
        }
        if (profit == 1) {
            return new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        }
        if (profit == 0) {
            return new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        }
        return null;
    }

    private static boolean isValidSpinCount(int count) {
        return count == 0 || count == 1 || count == 5 || count == 10
                || count == 25 || count == 50 || count == 100 || count == 250;
    }

    /**
     * While stopTime is non-negative the clock is frozen at that value. Otherwise it is time since
     * startTime, never negative.
     */
    private long getElapsed() {
        return stopTime >= 0L ? stopTime : Math.max(0L, Clock.now() - startTime);
    }

    private double getReelProgress(int reel, long time) {
        // Inside each 1050 ms cracker spin, reels start at 45, 75 and 105 ms and stop at 650, 755
        // and 860 ms.
        long start = (long) reel * 30L + 45L;
        long end = SPIN_REEL_STOP_MS[reel];
        if (time <= start) {
            return 0.0;
        }
        if (time >= end) {
            return 1.0;
        }
        return smoothCurve((double) (time - start) / (double) (end - start));
    }

    private static boolean isTreatStake(int stake) {
        return stake == 0 || stake == 1 || stake == 2 || stake == 5 || stake == 25;
    }

    private int getRevealColor() {
        if (rarity == 2) {
            return UiTheme.crackerRare;
        }
        return rarity == 1 ? UiTheme.crackerParty : UiTheme.crackerNothing;
    }

    private int getSpinSum(long elapsed) {
        int unlocked = countUnlocked(elapsed);
        int total = 0;
        for (int i = 0; i < unlocked; i++) {
            total += spinPayouts[i];
        }
        return total;
    }

    /**
     * A zero multiplier must come with amount 0 and "NO_PAYOUT". Any win needs a positive amount
     * with "DELIVERED" or "OWED".
     */
    private static boolean isValidSettlement(String result, int count, long amount) {
        if (count == 0) {
            return amount == 0L && "NO_PAYOUT".equals(result);
        }
        return amount > 0L && ("DELIVERED".equals(result) || "OWED".equals(result));
    }

    /**
     * Type 4 stays in "opening" until 700 ms. The cracker round has its own two states around the
     * 11100 ms summary.
     */
    private String getAnimState() {
        long elapsed = getElapsed();
        // Post-spin animation plus a short readable payout summary.
        if (type == 4 && spinKind == 3) {
            return elapsed < 11100L ? "cracker-spin" : "cracker-summary";
        }
        if (type == 4 && elapsed < 700L) return "opening";
        if (elapsed < 350L) return "opening";
        if (elapsed < 2300L) return "fast";
        if (elapsed < 5200L) return "near-stop";
        if (elapsed < 5700L) return "reveal";
        return "revealed";
    }

    private int getSymbolAt(int spin, int reel, int row) {
        // Row 14 is the row that lands on the payline (drawSpinSpins centres cell 14), so only
        // that row shows the server-sent symbol.
        if (row == 14) {
            return mysteryRows[spin][reel];
        }
        // This is a pure hash of seed, spin, reel and row, so filler symbols stay the same from
        // frame to frame without being stored. Masking with Long.MAX_VALUE clears the sign bit, so
        // the modulo always gives 0 to 4.
        long mixed = (reel + 3) * -4417276706812531889L
                ^ (seed ^ (spin + 1) * -7046029254386353131L)
                ^ (row + 7) * 1609587929392839161L;
        return (int) (((mixed ^ mixed >>> 29) & Long.MAX_VALUE) % 5L);
    }

    private static boolean isValidStake(int amount) {
        return amount == 1000 || amount == 5000 || amount == 10000 || amount == 100000;
    }

    private int getScrollOffset(int symbolSize, int slotWidth) {
        // This offset centres strip slot 43, where seedSymbols and fillHalloweenStrip place the
        // prize. The three phases reach 82%, 97% and then 100% of the distance, and each phase
        // starts where the previous one ended, so the strip never jumps.
        int stopOffset = symbolSize * 43 + symbolSize / 2 - slotWidth / 2;
        long elapsed = getElapsed();
        if (elapsed <= 350L) return 0;
        if (elapsed >= 5200L) return stopOffset;
        double progress;
        if (elapsed < 2300L) {
            double t = (elapsed - 350L) / 1950.0;
            progress = 0.82 * (1.0 - Math.pow(1.0 - t, 2.0));
        } else if (elapsed < 4600L) {
            double t = (elapsed - 2300L) / 2300.0;
            progress = 0.82 + 0.15 * (1.0 - Math.pow(1.0 - t, 1.65));
        } else {
            double t = (elapsed - 4600L) / 600.0;
            progress = 0.97 + 0.03 * (t * t * (3.0 - 2.0 * t));
        }
        return (int) Math.round(stopOffset * progress);
    }

    private boolean isCrackerRound() {
        return isCrackerSpins() && spinKind == 3;
    }

    /**
     * Choice 0 is a miss and needs prize -1, choice 1 needs a common symbol, and choice 2 needs a
     * rare one. The fortune machine (type 4) never starts here. Type 6 has no common symbols, so
     * choice 1 always fails for it.
     */
    private static boolean canStart(int choice, int prize, int type) {
        if (type >= 0 && type <= 3 || type == 5 || type == 6) {
            if (choice == 0) {
                return prize == -1;
            }
            if (choice == 1) {
                return isFillerSymbol(prize, type);
            }
            return choice == 2 && isSymbolOfType(prize, type);
        }
        return false;
    }

    private String getPrizeName() {
        if (rarity == 0) return type == 6 ? "Only wrappers and a bad smell" : "Better luck on the next one";
        if (type == 6) return halloweenPrize;
        return getItemName(itemIndex);
    }

    /**
     * Payline symbols 0 to 4 map to item ids, and 4 (shown as 575) is the wild. Any other value
     * gives -1, which drawItemIcon skips.
     */
    private static int getSymbolId(int result) {
        switch (result) {
            case 0: return 164;
            case 1: return 163;
            case 2: return 161;
            case 3: return 523;
            case 4: return 575;
            default: return -1;
        }
    }

    private void beginSpin(int nextPhase) {
        type = 4;
        settlePhase = nextPhase;
        settleToken = true;
        client.awaitingRoll = true;
        client.clickState = 0;
    }

    private boolean isRevealed() {
        return getElapsed() >= getRevealTime();
    }

    private String getFooterText() {
        return settlePhase == 9 ? buildStatusText()
                : settlePhase == 7 ? "Your explicit wager is being settled by the server"
                : settlePhase == 10 ? "Check your game messages before trying again"
                : settlePhase == 12 ? (buyCrackerSpins
                ? "Cracker Spins cost 25x - RTP 85% - maximum payout 250x"
                : "Mixed symbols do not win - long-run RTP is 85%")
                : settlePhase == 8 && isCrackerRound()
                ? "CRACKERS ARE WILD  -  WINS ADD  -  RUNNING "
                + getSpinSum(getElapsed()) + "X"
                : isCrackerSpins() ? "Cracker Spins cost 25x - RTP 85% - maximum payout 250x"
                : "Item sprites are cosmetic - every payout is coins";
    }

    private String getStatusText(String animState, boolean done) {
        boolean treat = type == 6;
        boolean nothing = rarity == 0;
        if ("opening".equals(animState)) return treat ? treatHint : "Crack it open...";
        if ("fast".equals(animState)) return "Rolling...";
        if ("near-stop".equals(animState)) return "Almost there...";
        if (done) return treat ? (nothing ? "ONLY WRAPPERS" : "A RARE TREAT!")
                : nothing ? "NOTHING THIS TIME" : "YOU FOUND A PRIZE!";
        return "Rolling...";
    }

    /**
     * The icon box is 1.18× the height wide for the centred cell (1.04× otherwise), at least 24
     * px, and its height is 72% of the width, at least 18 px. Both are capped by the cell minus
     * its margin.
     */
    private int[] getCellRect(int x, int y, int w, int h, boolean hero) {
        int margin = (hero ? 3 : 7) * 2;
        int areaW = Math.max(1, w - margin);
        int areaH = Math.max(1, h - margin);
        double widthScale = hero ? 1.18 : 1.04;
        int width = Math.max(1, Math.min(areaW, Math.max(24, (int) Math.round(h * widthScale))));
        int height = Math.max(1, Math.min(areaH, Math.max(18, (int) Math.round(width * 0.72))));
        return new int[] { x + (w - width) / 2, y + (h - height) / 2, width, height };
    }

    /**
     * Cracker reveals skip to 5200 ms on the first press and close on a press after the reveal.
     * Clearing the mouse state keeps the same press from also counting as a click.
     */
    void settleOrSkip() {
        if (!client.awaitingRoll) {
            return;
        }
        if (type == 4) {
            finishSpin();
            return;
        }
        if (!isRevealed()) {
            if (stopTime >= 0L) {
                stopTime = 5200L;
            } else {
                startTime = Clock.now() - 5200L;
            }
            victorySound = false;
        } else {
            clearRoll();
        }
        client.mouseButtonDown = 0;
        client.lastMouseButtonDown = 0;
        client.clickState = 0;
    }

    /**
     * This is the only place that forgets used result codes. After it, a resent code would be
     * accepted again.
     */
    void clearRecent() {
        lastMessage = "";
        recentCodes.clear();
    }

    /**
     * The cracker kind and seed are cleared only for the fortune machine, so a reveal started by
     * another message keeps its type. recentCodes and lastCrackerEventId survive, so duplicates
     * are still ignored after a reset.
     */
    void reset() {
        if (type == 4) {
            clearRoll();
            type = 0;
            seed = 0L;
        }
        code = "";
        bet = 0;
        stake = 0;
        cost = 0;
        stakeAmount = 0;
        stakeCost = 0;
        payout = 0;
        total = 0L;
        settleState = "";
        settlePhase = 0;
        mode = 0;
        buyCrackerSpins = false;
        logoutTimer = 0L;
        settleToken = false;
        settleWhenReady = false;
        spinKind = 0;
        client.fortuneMenuActive = false;
        jackpotSound = false;
        Arrays.fill(soundReelStopped, false);
        Arrays.fill(gemChimePlayed, false);
        Arrays.fill(filler, 0);
        Arrays.fill(prizes, 0);
        resetReels();
        for (int i = 0; i < reelSymbols.length; i++) {
            Arrays.fill(reelSymbols[i], 0);
        }
    }

    final boolean startChristmasSpin(long spinId, int kind, int prize, long seed) {
        return startSpin(spinId, kind, prize, seed, 0);
    }

    /**
     * Starts a cracker reveal; a repeated spin id or a prize that does not fit
     * the cracker kind is ignored.
     */
    final boolean startSpin(long spinId, int kind, int prize,
                            long seed, int type) {
        if (spinId == lastCrackerEventId || !canStart(kind, prize, type)) {
            return false;
        }
        lastCrackerEventId = spinId;
        this.type = type;
        this.rarity = kind;
        this.itemIndex = prize;
        this.seed = seed;
        seedSymbols(seed, prize);

        startTime = Clock.now();
        stopTime = -1L;
        soundSpinTickIndex = -1;
        lastClickTime = 0L;
        clickStarted = false;
        victorySound = false;
        client.awaitingRoll = true;
        client.clickState = 0;
        return true;
    }

    void draw() {
        if (type == 4) {
            drawGame();
            return;
        }
        client.canvas().drawPanelEdges(0, client.width(), client.height() + 12, 0);

        int w = getPanelWidth();
        int h = getPanelHeight();
        int x = getLeftX();
        int y = getTopY();
        int closeX = getPanelX();
        int closeY = getPanelY();
        boolean closeHover = isHoveringButton(client.mouseX, client.mouseY);
        boolean done = isRevealed();
        boolean touch = usesTouchLayout();
        int header = touch ? Math.max(40, getBarHeight() + 8) : 40;

        client.canvas().fillAlpha(0, 0, client.width(), client.height() + 12, UiTheme.voidScrim, 242);
        UiTheme.drawGlassPanel(client.canvas(), x, y, w, h, 218);
        UiTheme.drawCaption(client.canvas(), x + 1, y + 1, w - 2, header, getTitle());
        UiTheme.drawCloseButton(client.canvas(), closeX, closeY, getBarHeight(), closeHover);

        int titleColor = done ? getRevealColor() : UiTheme.textBody;
        String status = getStatusText(getAnimState(), done);
        client.canvas().drawCenteredText(client.width() / 2, status, titleColor, 0, 1,
                touch ? y + header + 15 : y + 57);

        int slotMargin = 14;
        int slotTop = touch ? y + header + 24 : y + 68;
        int slotWidth = w - slotMargin * 2;
        int slotHeight = touch
                ? Math.max(72, Math.min(116, getButtonY() - 28 - slotTop))
                : Math.max(94, Math.min(116, h - 140));
        // The strip shows about seven slots, each clamped to 24..68 px.
        int slotSize = Math.max(24, Math.min(68, slotWidth / 7));
        int effectHeight = slotHeight - 12;
        int centeredY = slotTop + 6;

        int scroll = getScrollOffset(slotSize, slotWidth);
        int centerIndex = getGemIndex(slotSize, slotWidth);
        playTickSounds(slotSize, slotWidth);
        client.canvas().fillAlpha(x + slotMargin, slotTop, slotWidth, slotHeight, UiTheme.crackerReelBg, 245);
        client.canvas().drawRect(x + slotMargin, slotTop, slotWidth, slotHeight, UiTheme.glassRim);
        client.canvas().drawPanelEdges(x + slotMargin + 1, x + slotMargin + slotWidth - 1,
                slotTop + slotHeight - 1, slotTop + 1);

        for (int i = 0; i < strip.length; i++) {
            int slotX = x + slotMargin + i * slotSize - scroll;
            if (slotX + slotSize < x + slotMargin || slotX > x + slotMargin + slotWidth) continue;
            drawSymbolSlot(strip[i], slotX, centeredY, slotSize, effectHeight, i == centerIndex);
        }
        client.canvas().drawPanelEdges(0, client.width(), client.height() + 12, 0);

        int centerX = x + slotMargin + slotWidth / 2;
        int centerY = centeredY + effectHeight / 2;
        drawSpinGlow(centerX, centerY, slotSize, effectHeight);
        drawReelFrame(centerX, slotTop + 2, slotHeight - 4);

        if (done) {
            String prize = getPrizeName();
            client.canvas().drawCenteredText(client.width() / 2, client.fitText(prize, w - 40, 1),
                    getRevealColor(), 0, 1, touch ? getButtonY() - 10 : y + h - 50);
            boolean continueHover = isContinueHovered(client.mouseX, client.mouseY);
            UiTheme.drawTabButton(client.canvas(), getButtonX(), getButtonY(), getButtonWidth(), getButtonHeight(), "CONTINUE",
                    continueHover, false, false, 1);
        } else {
            client.canvas().drawCenteredText(client.width() / 2, "Esc / Back fast-forwards - reward already decided",
                    UiTheme.textDim, 0, 0, y + h - 18);
        }

        if (client.clickState == 1) {
            handleInput(client.mouseX, client.mouseY);
        }
        client.clickState = 0;
    }

    final boolean startVoidSpin(long spinId, int kind, int prize, long seed, boolean voidCracker) {
        return startSpin(spinId, kind, prize, seed, voidCracker ? 1 : 0);
    }

    boolean handleInput(int mouseX, int mouseY) {
        if (!client.awaitingRoll) {
            return false;
        }
        if (type == 4) {
            return handleClick(mouseX, mouseY);
        }
        if (!isHoveringButton(mouseX, mouseY) && !isContinueHovered(mouseX, mouseY)) {
            return false;
        }
        settleOrSkip();
        return true;
    }

    /**
     * This matches server dialog options to panel phases. Phase 0 is idle and 1 is armed by the
     * key combo. Phases 2, 4, 6, 10 and 12 show buttons. Phases 3, 5, 7 and 11 wait for the next
     * dialog. Phase 8 animates and phase 9 shows the result. Each match raises settleToken so
     * exactly one button click is answered.
     */
    public final boolean handleOption(String[] options, int optionCount) {
        long now = Clock.now();
        // An armed phase 1 expires 15 s after the key combo or the Back press that set
        // logoutTimer.
        if (settlePhase == 1 && now - logoutTimer > 15000L) reset();

        if (settlePhase == 1 && matchesOptions(options, optionCount, "Play", "View odds", "Leave")) {
            buyCrackerSpins = false;
            mode = 0;
            beginSpin(2);
            return true;
        }
        if (settlePhase == 1 && matchesOptions(options, optionCount, "Play", "Buy Cracker Spins", "View odds", "Leave")) {
            buyCrackerSpins = true;
            mode = 0;
            beginSpin(2);
            return true;
        }
        if (settlePhase == 11 && matchesOptions(options, optionCount, "Back")) {
            mode = 0;
            beginSpin(12);
            return true;
        }
        // Option text must equal the server's menu word for word and in order. formatCoinsBet
        // returns "" for other amounts, so those strings can never match a real stake menu.
        if (settlePhase == 3 && mode == 1 && matchesOptions(options, optionCount, formatCoinsBet(1000),
                formatCoinsBet(5000), formatCoinsBet(10000), formatCoinsBet(100000), "Leave")) {
            beginSpin(4);
            return true;
        }
        if (settlePhase == 3 && mode == 2 && matchesOptions(options, optionCount, formatStake(1000),
                formatStake(5000), formatStake(10000), formatStake(100000), "Leave")) {
            beginSpin(4);
            return true;
        }
        // isValidStake comes first because formatCoinsBet("") for an unexpected stake would build
        // an option string that the matcher cannot tell apart.
        if (settlePhase == 5 && mode == 1 && isValidStake(stakeAmount)
                && matchesOptions(options, optionCount, "Spin and spend " + formatCoinsBet(stakeAmount), "Cancel")) {
            beginSpin(6);
            return true;
        }
        if (settlePhase == 5 && mode == 2 && isPrizeMatch(stakeAmount, stakeCost)
                && matchesOptions(options, optionCount, "Buy Cracker Spins for "
                + formatCrackerCost(stakeAmount) + " ("
                + formatCoinsBet(stakeAmount).replace(" coins", " bet") + ")", "Cancel")) {
            beginSpin(6);
            return true;
        }
        // "Back" while waiting for settlement means no result will come. If the player has already
        // chosen to leave, option 0 is answered and the panel closes. Otherwise the round's result
        // fields are cleared and phase 10 shows "SPIN NOT COMPLETED".
        if (settlePhase == 7 && matchesOptions(options, optionCount, "Back")) {
            if (settleWhenReady) {
                client.setSelection(0);
                reset();
                return true;
            }
            code = "";
            bet = 0;
            stake = 0;
            cost = 0;
            payout = 0;
            total = 0L;
            settleState = "";
            seed = 0L;
            Arrays.fill(filler, 0);
            settlePhase = 10;
            settleToken = true;
            client.awaitingRoll = true;
            return true;
        }

        boolean normalChoice = matchesOptions(options, optionCount,
                "Spin again and spend " + formatCoinsBet(stakeAmount), "Change stake", "Leave");
        boolean enhancedChoice = matchesOptions(options, optionCount,
                "Spin again and spend " + formatCoinsBet(stakeAmount), "Change stake", "Buy Cracker Spins", "Leave");
        // The play-again menu can arrive before or during the animation. Phases 8 and 9 only
        // re-arm the buttons. A menu in phase 7 means no result was shown, so the panel resets and
        // returns false to let the caller handle it.
        if ((settlePhase == 7 || settlePhase == 8 || settlePhase == 9) && mode == 1
                && isValidStake(stakeAmount) && (normalChoice || enhancedChoice)) {
            buyCrackerSpins = enhancedChoice;
            if (settleWhenReady) {
                client.setSelection(getLastIndex()); // Leave
                reset();
                return true;
            }
            if (settlePhase == 7) {
                reset();
                return false;
            }
            settleToken = true;
            return true;
        }

        if ((settlePhase == 7 || settlePhase == 8 || settlePhase == 9) && mode == 2
                && isPrizeMatch(stakeAmount, stakeCost)
                && matchesOptions(options, optionCount, "Buy Cracker Spins again for "
                + formatCrackerCost(stakeAmount), "Change Cracker Spins bet", "Play normal reels", "Leave")) {
            if (settleWhenReady) {
                client.setSelection(3); // Leave
                reset();
                return true;
            }
            if (settlePhase == 7) {
                reset();
                return false;
            }
            settleToken = true;
            return true;
        }

        // Any unrecognised menu abandons the flow, so later clicks cannot answer a dialog the
        // panel did not expect.
        if (settlePhase != 0) reset();
        return false;
    }

    void onKeyCombo(int shift, int ctrl, int a, int s) {
        // The combo only arms the panel when no roll is showing. It resets first so no stale phase
        // or stake carries over.
        if (shift == 1323 && ctrl == 214 && a == 458 && s == 4 && !client.awaitingRoll) {
            reset();
            settlePhase = 1;
            logoutTimer = Clock.now();
        }
    }

    /**
     * Every handle*Message returns true once the prefix matches, even when the payload is
     * rejected, so the caller treats the message as consumed. A missing kind defaults to -1 and a
     * missing prize to Integer.MIN_VALUE, and canStart accepts neither.
     */
    final boolean handleMessage(String message) {
        String prefix = "@vscracker@";
        if (message == null || !message.startsWith(prefix)) return false;
        String[] parts = message.substring(prefix.length()).split("\\|", -1);
        if (parts.length == 5 && "v1".equals(parts[0])) {
            long eventId = client.parseLongOr(parts[1], -1L);
            int kind = GameClient.parseIntOr(parts[2], -1);
            int prize = GameClient.parseIntOr(parts[3], Integer.MIN_VALUE);
            long seed = client.parseLongOr(parts[4], 0L);
            if (eventId >= 0L) { startChristmasSpin(eventId, kind, prize, seed); }
        }
        return true;
    }

    final boolean handleClueMessage(String message) {
        String prefix = "@vscluecracker@";
        if (message == null || !message.startsWith(prefix)) return false;
        String[] parts = message.substring(prefix.length()).split("\\|", -1);
        if (parts.length == 5 && "v1".equals(parts[0])) {
            long eventId = client.parseLongOr(parts[1], -1L);
            int kind = GameClient.parseIntOr(parts[2], -1);
            int prize = GameClient.parseIntOr(parts[3], Integer.MIN_VALUE);
            long seed = client.parseLongOr(parts[4], 0L);
            if (eventId >= 0L) startSpin(eventId, kind, prize, seed, 5);
        }
        return true;
    }

    final boolean handleEventMessage(String message) {
        String prefix = "@vseventchest@";
        if (message == null || !message.startsWith(prefix)) return false;
        String[] parts = message.substring(prefix.length()).split("\\|", -1);
        if (parts.length == 5 && "v1".equals(parts[0])) {
            long eventId = client.parseLongOr(parts[1], -1L);
            int kind = GameClient.parseIntOr(parts[2], -1);
            int prize = GameClient.parseIntOr(parts[3], Integer.MIN_VALUE);
            long seed = client.parseLongOr(parts[4], 0L);
            if (eventId >= 0L) startSpin(eventId, kind, prize, seed, 3);
        }
        return true;
    }

    public final boolean handleFortuneMessage(String message) {
        String prefix = "@vsfortune@";
        if (message == null || !message.startsWith(prefix)) return false;
        // Only messages of at most 115 characters that pass GameClient.isValidServerMessage are
        // parsed.
        if (message.length() <= 115 && GameClient.isValidServerMessage(message)) {
            String[] parts = message.substring(prefix.length()).split("\\|", -1);
            if (parts.length == 6 && "v3".equals(parts[0])) {
                return parseCrackerSpinsPayload(parts);
            }
            if (parts.length == 9 && "v2".equals(parts[0])) {
                return parseBonusPayload(parts);
            }
            if (parts.length == 7 && "v1".equals(parts[0]) && isUuid(parts[1])) {
                Integer betAmount = parseIntOrNull(parts[2]);
                Integer multiplier = parseIntOrNull(parts[3]);
                Long payoutAmount = parseLongOrNull(parts[4]);
                String result = parts[5];
                Long requestedSeed = parseLongOrNull(parts[6]);
                // Normal reels accept only the four stakes and multipliers 0, 1, 2, 5 or 25. The
                // cap is 100,000 × 25 = 2,500,000. For example, a 10,000 stake at 5X must report
                // exactly 50,000.
                if (betAmount != null && multiplier != null && payoutAmount != null && requestedSeed != null
                        && isValidStake(betAmount) && isTreatStake(multiplier)
                        && payoutAmount >= 0L && payoutAmount <= 2500000L
                        && isValidSettlement(result, multiplier, payoutAmount)) {
                    try {
                        if (Math.multiplyExact(betAmount.longValue(), multiplier.longValue()) != payoutAmount.longValue()) {
                            return true;
                        }
                    } catch (ArithmeticException overflow) {
                        return true;
                    }
                    // The result must be for the stake the player picked and must arrive while the
                    // panel waits in phase 7. Normal reels cost the stake itself, so stakeCost
                    // must equal betAmount.
                    if (!recentCodes.contains(parts[1]) && settlePhase == 7 && type == 4 && mode == 1
                            && stakeAmount == betAmount && stakeCost == betAmount) {
                        // The player has already asked to leave. The code is recorded so a resend
                        // is still treated as a duplicate, but no animation starts.
                        if (settleWhenReady) {
                            rememberCode(parts[1]);
                            return true;
                        }
                        if (!client.awaitingRoll) {
                            return true;
                        }
                        startPaidSpin(parts[1], betAmount, multiplier, payoutAmount, result, requestedSeed);
                    }
                }
            }
        }
        return true;
    }

    final boolean handleHalloweenMessage(String message) {
        if (message == null || !message.startsWith("@vshalloweencracker@")) {
            return false;
        }
        // halloweenSymbolIds must be assigned before startSpin. For kind 2, canStart checks the
        // prize against getStripFor(6), which reads this static list. The duplicate check runs
        // first, so a repeated message does not replace the symbols of a reveal that is still
        // running.
        ParsedCracker parsed = parseHalloweenCracker(message, Definitions.getItemCount());
        if (parsed != null && parsed.seed != lastCrackerEventId) {
            halloweenSymbolIds = parsed.symbols;
            treatHint = "Treat at " + parsed.price + "%...";
            halloweenPrize = parsed.kind == 2 ? getItemName(parsed.amount) : "";
            // The parsed nonce is passed as the spin id and the parsed total as the strip seed.
            startSpin(parsed.seed, parsed.kind, parsed.amount, parsed.total, 6);
        }
        return true;
    }

    final boolean handleLegacyMessage(String message) {
        String prefix = "@vslegacycracker@";
        if (message == null || !message.startsWith(prefix)) return false;
        String[] parts = message.substring(prefix.length()).split("\\|", -1);
        if (parts.length == 5 && "v1".equals(parts[0])) {
            long eventId = client.parseLongOr(parts[1], -1L);
            int kind = GameClient.parseIntOr(parts[2], -1);
            int prize = GameClient.parseIntOr(parts[3], Integer.MIN_VALUE);
            long seed = client.parseLongOr(parts[4], 0L);
            if (eventId >= 0L) startSpin(eventId, kind, prize, seed, 2);
        }
        return true;
    }

    final boolean handleVoidMessage(String message) {
        String prefix = "@vsvoidcracker@";
        if (message == null || !message.startsWith(prefix)) return false;
        String[] parts = message.substring(prefix.length()).split("\\|", -1);
        if (parts.length == 5 && "v1".equals(parts[0])) {
            long eventId = client.parseLongOr(parts[1], -1L);
            int kind = GameClient.parseIntOr(parts[2], -1);
            int prize = GameClient.parseIntOr(parts[3], Integer.MIN_VALUE);
            long seed = client.parseLongOr(parts[4], 0L);
            if (eventId >= 0L) startVoidSpin(eventId, kind, prize, seed, true);
        }
        return true;
    }

    static final class ParsedCracker {
        final long seed;
        final int kind;
        final int amount;
        final long total;
        final int price;
        final int[] symbols;

        ParsedCracker(long seed, int kind, int amount, long total, int price, int[] symbols) {
            this.seed = seed;
            this.kind = kind;
            this.amount = amount;
            this.total = total;
            this.price = price;
            this.symbols = symbols;
        }
    }
}
