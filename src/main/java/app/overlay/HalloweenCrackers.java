/*
 * Keeps at most two timed cracker notices in parallel arrays, with the oldest in slot 0. add and
 * the parsers fill slots from server messages, and expire compacts out entries older than four
 * seconds before each add, draw or query. draw stacks the entries downward from a centre point,
 * fading them by age, and records a hit box per entry plus the draw time. hitTest trusts those
 * boxes only briefly after the last draw.
 */
package app.overlay;

import java.util.Locale;

import app.history.UiTheme;
import data.Definitions;
import graphics.Graphics;
import model.ItemDefinition;
import orsc.GameClient;

/** Bounded display queue for @vshalloweenfound@ cracker notices. */
public final class HalloweenCrackers {
    /**
     * VAR is the upper bound for the completed and remaining counts accepted by the parsers.
     */
    private static final int MAX_ACTIVE = 2, DURATION = 4000, VAR = 1000000;
    private static final int FADE_TAIL = 300;
    /**
     * Entries stay fully opaque until age 3700 ms, then fade over the last 300 ms of the 4000 ms
     * life.
     */
    private static final long FADE = DURATION - FADE_TAIL;
    /**
     * Entries are 38 high with a 4-pixel gap, so each next entry starts 42 lower.
     */
    private static final int ROW = 38, HITBOX_GAP = 4, STEP = ROW + HITBOX_GAP;
    private static final int BORDER = 2;
    private static final int ICON = 36, PAD = 7, BAR = 2, GAP = 10, MARGIN = 8, DETAIL_X = 48;
    private static final int TEXT_BOTTOM = 16, DETAIL_BOTTOM = 30, COUNT_BOTTOM = 15;
    private static final int HOVER_FRAME_TTL = 250;
    /**
     * Slot i of every array below describes the same entry; moveEntry must copy all of them
     * together to keep the slots aligned.
     */
    private final int[] crackerIds = new int[MAX_ACTIVE];
    private final boolean[] onGround = new boolean[MAX_ACTIVE];
    private final int[] leftCounts = new int[MAX_ACTIVE];
    private final long[] foundTimes = new long[MAX_ACTIVE];
    private final String[] countLabels = new String[MAX_ACTIVE];
    private final int[][] hitBoxes = new int[MAX_ACTIVE][4];
    private int count;
    private int visibleCount;
    private long lastDrawTime;

    /** Fades in over the first 150 ms, stays opaque, then fades out over the last 300 ms. */
    private static int fadeAlpha(long age) {
        final long a = Math.max(0, age);
        // Examples: age 0 gives 64, age 75 gives 160, ages 150 to 3700 give 256, age 3850 gives
        // 128, and age 4000 gives 0. Negative ages count as 0.
        return a < 150 ? (int) (64 + a * 192 / 150)
                : a <= FADE ? 256 : (int) Math.max(0, (DURATION - a) * 256 / FADE_TAIL);
    }

    private void moveEntry(int from, int to) {
        crackerIds[to] = crackerIds[from];
        onGround[to] = onGround[from];
        leftCounts[to] = leftCounts[from];
        foundTimes[to] = foundTimes[from];
        countLabels[to] = countLabels[from];
    }

    private void drawEntry(GameClient client, Graphics graphics, int index, int x, int y, int width, int alpha) {
        UiTheme.drawGlassPanel(graphics, x, y, width, ROW, alpha * 168 / 256);
        graphics.drawBoxAlpha(x + BORDER, y + BORDER, BAR, ROW - BORDER * 2, UiTheme.halloweenPumpkin, alpha * 230 / 256);
        final int id = crackerIds[index];
        final ItemDefinition item = id < Definitions.getItemCount() ? Definitions.getItem(id) : null;
        if (item != null) {
            graphics.drawScaledSprite(client.getItemSprite(item), x + PAD, y + PAD, ICON, ROW - PAD * 2,
                    item.getColorMask(), 0, item.getTintMask(), false, 0, 1, Math.min(255, alpha) << 24 | 0xffffff);
        }
        // Text appears only at alpha 128 or more, which means from about 50 ms of age until 3850
        // ms.
        if (alpha < 128) {
            return;
        }
        final int text = x + DETAIL_X;
        graphics.drawString("Halloween cracker!", text, y + TEXT_BOTTOM, UiTheme.goldTitle, 1);
        final boolean placed = onGround[index];
        graphics.drawString(placed ? "At your feet (pack full)" : "In your pack", text, y + DETAIL_BOTTOM, placed ? UiTheme.goldHot : UiTheme.textBody, 0);
        final String count = countLabels[index];
        graphics.drawString(count, x + width - MARGIN - graphics.stringWidth(0, count), y + COUNT_BOTTOM, UiTheme.halloweenPumpkin, 0);
    }

    private void expire(long nowMillis) {
        int write = 0;
        for (int read = 0; read < count; read++) {
            final long age = nowMillis - foundTimes[read];
            // Entries with a future timestamp are dropped like expired ones. Survivors keep their
            // order and are shifted down in place.
            if (age < 0 || age >= DURATION) {
                continue;
            }
            if (write != read) {
                moveEntry(read, write);
            }
            write++;
        }
        count = write;
        if (visibleCount > count) {
            visibleCount = count;
        }
    }

    public static int[] parseCampaign(String message) {
        // The prefix is 21 characters, so "v1|" must start at 21 and the completed count at 24.
        if (message == null || !message.startsWith("@vshalloweencampaign@") || !message.startsWith("v1|", 21)) {
            return null;
        }
        final int firstEnd = message.indexOf('|', 24);
        if (firstEnd < 0) {
            return null;
        }
        final int completed = parseBoundedInt(message, 24, firstEnd, 0, VAR);
        // The active count runs to the end of the string, so any extra field adds a '|' that fails
        // the digit check and rejects the message.
        final int active = parseBoundedInt(message, firstEnd + 1, message.length(), 1, Short.MAX_VALUE);
        return completed < 0 || active < 0 ? null : new int[]{completed, active};
    }

    private static int parseBoundedInt(String value, int start, int end, int min, int max) {
        final int length = end - start;
        // This rejects empty fields, fields over 7 digits, and leading zeros other than a lone
        // "0". Seven digits stay below int overflow, and -1 is a safe failure value because every
        // min is at least 0.
        if (length <= 0 || length > 7 || length > 1 && value.charAt(start) == '0') {
            return -1;
        }
        int parsed = 0;
        for (int i = start; i < end; i++) {
            final char ch = value.charAt(i);
            if (ch < '0' || ch > '9') {
                return -1;
            }
            parsed = parsed * 10 + ch - '0';
        }
        return parsed < min || parsed > max ? -1 : parsed;
    }

    /** Returns item, inventory/ground, and remaining count, or null when invalid. */
    public static int[] parseFound(String message) {
        if (message == null || !message.startsWith("@vshalloweenfound@") || !message.startsWith("v1|", 18)) {
            return null;
        }
        final int itemEnd = message.indexOf('|', 21);
        if (itemEnd < 0) {
            return null;
        }
        final int state = itemEnd + 1, amount = message.indexOf('|', state);
        if (amount < 0) {
            return null;
        }
        final boolean ground;
        // The length check ensures the state field is exactly "inv" or "ground". For
        // "@vshalloweenfound@v1|12|ground|3", itemEnd is 23 and amount is 30 = 23 + 7, giving {12,
        // 1, 3}.
        if (message.regionMatches(state, "inv", 0, 3) && amount == itemEnd + 4) {
            ground = false;
        } else if (!message.regionMatches(state, "ground", 0, 6) || amount != itemEnd + 7) {
            return null;
        } else {
            ground = true;
        }
        final int item = parseBoundedInt(message, 21, itemEnd, 1, Short.MAX_VALUE);
        final int left = parseBoundedInt(message, amount + 1, message.length(), 0, VAR);
        return item < 0 || left < 0 ? null : new int[]{item, ground ? 1 : 0, left};
    }

    private int entryWidth(Graphics graphics, int index) {
        final int textWidth = graphics.stringWidth(1, "Halloween cracker!") + GAP + graphics.stringWidth(0, countLabels[index]);
        return Math.max(textWidth,
                graphics.stringWidth(0, onGround[index] ? "At your feet (pack full)" : "In your pack")) + DETAIL_X + MARGIN;
    }

    public boolean hasActive(long nowMillis) {
        expire(nowMillis);
        return count > 0;
    }

    public void clear() {
        count = visibleCount = 0;
    }

    public boolean hitTest(int mouseX, int mouseY, long nowMillis) {
        // Hit boxes reflect only the last draw, so they are ignored once more than 250 ms have
        // passed or the clock has gone backwards.
        final long age = nowMillis - lastDrawTime;
        if (visibleCount <= 0 || age < 0 || age > HOVER_FRAME_TTL) {
            return false;
        }
        for (int i = 0; i < visibleCount; i++) {
            final int[] hit = hitBoxes[i];
            if (hit[2] > 0 && hit[3] > 0 && mouseX >= hit[0] && mouseY >= hit[1]
                    && mouseX < hit[0] + hit[2] && mouseY < hit[1] + hit[3]) {
                return true;
            }
        }
        return false;
    }

    public void draw(GameClient client, Graphics graphics, int centerX, int topY, long nowMillis) {
        expire(nowMillis);
        int drawn = 0;
        for (int i = 0; i < count; i++) {
            final int alpha = fadeAlpha(nowMillis - foundTimes[i]);
            final int width = entryWidth(graphics, i);
            final int x = centerX - width / 2;
            drawEntry(client, graphics, i, x, topY, width, alpha);
            // Slots beyond visibleCount keep stale boxes, which hitTest never reads.
            final int[] hit = hitBoxes[drawn++];
            hit[0] = x;
            hit[1] = topY;
            hit[2] = width;
            hit[3] = ROW;
            topY += STEP;
        }
        visibleCount = drawn;
        lastDrawTime = nowMillis;
    }

    public boolean acceptFound(String message, long nowMillis) {
        // Any message with the found prefix is consumed, even when it fails to parse and adds
        // nothing.
        if (message == null || !message.startsWith("@vshalloweenfound@")) {
            return false;
        }
        final int[] found = parseFound(message);
        if (found != null) {
            add(found[0], found[1] == 1, found[2], nowMillis);
        }
        return true;
    }

    public int pop() {
        // This is the stacked height draw will use: one entry is 38, two are 2*38 + 4 = 80.
        return count == 0 ? 0 : count * ROW + (count - 1) * HITBOX_GAP;
    }

    public int maxEntryWidth(Graphics graphics) {
        int width = 0;
        for (int i = 0; i < count; i++) {
            width = Math.max(width, entryWidth(graphics, i));
        }
        return width;
    }

    public void clearDrawn() {
        // This disables hit-testing until the next draw without dropping any queued entries.
        visibleCount = 0;
    }

    public void add(int item, boolean onGroundMessage, int remaining, long nowMillis) {
        expire(nowMillis);
        // When both slots are full, the older entry is dropped by moving slot 1 into slot 0, so
        // the new notice always goes in last.
        if (count == MAX_ACTIVE) {
            moveEntry(1, 0);
            count--;
        }
        final int i = count++;
        crackerIds[i] = item;
        onGround[i] = onGroundMessage;
        leftCounts[i] = remaining;
        foundTimes[i] = nowMillis;
        // The grouping separators use US formatting whatever the default locale, so 1000000 shows
        // as "1,000,000 left".
        countLabels[i] = String.format(Locale.US, "%,d left", remaining);
    }
}
