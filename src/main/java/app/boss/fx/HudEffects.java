/*
 * Draws the boss-fight overlays for the "xulkari" boss state while it is active. drawEffect paints
 * a phase-specific effect over the boss's screen box, and drawMarker decorates each tile that lies
 * inside a tracked zone. Both methods scale their animation by progress, which measures how much
 * of the current phase has elapsed. drawMarker only stages the countdown number, and flushText
 * later draws it once, so it lands on top of the tile markers. onFrame must run at the start of
 * each frame so that the per-frame counters and any staged text are reset.
 */
package app.boss.fx;

import graphics.Graphics;
import orsc.GameClient;

public abstract class HudEffects {
    /**
     * The three call counters count calls within the current frame only, and toJson reports them.
     * textX, textY and pendingText hold the countdown that drawMarker stages for flushText.
     */
    private static int lastFrame = -1, npcCalls, tileCalls, countdowns, textX, textY;
    private static String tell = "", pendingText = "";

    /**
     * Both draw methods do nothing unless the key matches exactly and the state reports itself
     * active at now.
     */
    private static boolean isActive(BossState state, long now) { return "xulkari".equals(state.key) && state.isActive(now); }
    /**
     * Draws a copy offset one pixel right and down in colour 0, then the main text over it.
     * Clearing pendingText means each staged value is drawn at most once.
     */
    public static void flushText(Graphics g) { if (!pendingText.isEmpty()) { countdowns++; g.drawString(textX + 1, pendingText, 0, 0, 4, textY + 1); g.drawString(textX, pendingText, 0xffffff, 0, 4, textY); pendingText = ""; } }
    /**
     * Repeated calls with the same frame number change nothing; only a new number resets the
     * counters and drops any staged text.
     */
    public static void onFrame(int frame) { if (lastFrame != frame) { lastFrame = frame; npcCalls = tileCalls = countdowns = 0; pendingText = ""; } }
    // Debug snapshot; the counters are only reported for the frame that is asked about.
    public static String toJson(int frame) { boolean current = frame == lastFrame; return "{\"renderFrame\":" + lastFrame + ",\"npcCalls\":" + (current ? npcCalls : 0) + ",\"tileCalls\":" + (current ? tileCalls : 0) + ",\"countdowns\":" + (current ? countdowns : 0) + ",\"tell\":\"" + tell + "\"}"; }
    /**
     * The fractional step is truncated toward zero: lerp(10, 20, 0.35) = 10 + (int) 3.5 = 13.
     */
    private static int lerp(int a, int b, double t) { return a + (int) ((b - a) * t); }

    public static void drawEffect(Graphics g, BossState state, int x, int y, int width, int height, long now) {
        if (!isActive(state, now)) return;
        npcCalls++; tell = state.phase;
        // s is a tenth of the width with a minimum of 3. pulse swings between 30 and 150 as a sine
        // of now / 110.
        int cx = x + width / 2, s = Math.max(3, width / 10), pulse = 90 + (int) (60 * Math.sin(now / 110.0)); double p = progress(state, now);
        if ("HOLLOW_WARN".equals(state.phase)) {
            // The circle's radius grows from 2s at p = 0 to 3s at p = 1.
            int cy = y + height / 3, r = Math.max(width / 2, s * 5); g.drawCircle(cx, cy, s * 2 + (int) (s * p), 0x9b59ff, pulse, 0);
            g.drawLine(cx - r / 2, cy, cx + r / 2, cy, 0xe6d2ff, 230); g.drawLine(cx - r / 2, cy + 1, cx + r / 2, cy + 1, 0x9b59ff, 200); g.drawString(cx, "!", 0x9b59ff, 0, 5, y - s);
        } else if ("GRIP_WARN".equals(state.phase)) {
            int r = Math.max(width / 2, s * 4);
            // The three rings are spaced a third of a cycle apart and shrink as p grows, wrapping
            // back to full size. For p = 0.5 and i = 1, (0.333 + 0.5) % 1 = 0.833, so rr = 0.167
            // and alpha = 30.
            for (int i = 0; i < 3; i++) { double rr = 1.0 - ((i / 3.0 + p) % 1.0); g.drawCircle(cx, y + height / 2, Math.max(s, (int) (r * rr)), 0xffffff, (int) (rr * 60) + 20, 0); }
            g.drawString(cx, "!", 0xffffff, 0, 5, y - s);
        } else if ("SHED".equals(state.phase)) {
            // The alpha fades from 240 at p = 0 to 20 at p = 1.
            int alpha = (int) (220 * (1.0 - p)) + 20;
            int r = Math.max(width / 2, s * 4);
            for (int i = 0; i < 8; i++) {
                // The eight spokes are 45° apart, offset by 0.3 rad, and their reach grows from
                // 0.6r to r. Each spoke runs to half reach with a quarter-height vertical, then
                // bends 0.2 rad out to full reach.
                double a = i * Math.PI / 4.0 + 0.3, ra = r * (0.6 + 0.4 * p);
                int cy = y + height / 2;
                g.drawLine(cx, cy, cx + (int) (Math.cos(a) * ra / 2.0), cy + (int) (Math.sin(a) * ra / 4.0), 0xd8d2cc, alpha);
                g.drawLine(cx + (int) (Math.cos(a) * ra / 2.0), cy + (int) (Math.sin(a) * ra / 4.0), cx + (int) (Math.cos(a + 0.2) * ra), cy + (int) (Math.sin(a + 0.2) * ra / 2.0), 0xd8d2cc, alpha);
            }
        }
    }

    // Fraction of the current phase that has elapsed, clamped to 0..1.
    private static double progress(BossState state, long now) {
        // A value of zero or less counts as a finished phase, which also keeps the division below
        // from using a zero span.
        int remaining = state.lastRemaining;
        if (remaining <= 0) return 1.0;
        // The span is the remaining ticks times the tick duration. For example, 4 ticks at 600 per
        // tick give 2400, so 1200 elapsed gives p = 0.5.
        double seconds = (double) remaining * GameClient.tickDuration();
        return Math.max(0.0, Math.min(1.0, (now - state.lastChangeTime) / seconds));
    }

    // Zones are {type, minX, minZ, maxX, maxZ}.
    private static int[] findRegion(BossState state, int type, int x, int z) {
        // The bounds are inclusive. With overlapping zones of the same type, the first one in the
        // list wins.
        for (int[] r : state.zones) if (r[0] == type && x >= r[1] && x <= r[3] && z >= r[2] && z <= r[4]) return r;
        return null;
    }

    public static void drawMarker(Graphics g, BossState state, int screenZ, int x, int z, int[] n, int[] e, int[] ne, int[] nw, long now) {
        if (!isActive(state, now)) return;
        tileCalls++;
        // The tile's centre is the average of its four corner screen points. r is half the sum of
        // two horizontal corner spans, clamped to 6..40.
        int cx = (n[0] + e[0] + ne[0] + nw[0]) / 4, cy = (n[1] + e[1] + ne[1] + nw[1]) / 4, r = Math.max(6, Math.min(40, (Math.abs(n[0] - ne[0]) + Math.abs(e[0] - nw[0])) / 2));
        // The seed depends only on the tile coordinates, so each tile's random-looking variation
        // stays the same from frame to frame. Zone types 1, 0 and 6 are looked up independently,
        // so one tile can show several markers.
        long seed = x * 31L + z * 17L; double p = progress(state, now); int[] tornado = findRegion(state, 1, x, z), pit = findRegion(state, 0, x, z), cursor = findRegion(state, 6, x, z);
        if (tornado != null) {
            int[][] c = {n, e, ne, nw}; int[] px = new int[4], py = new int[4];
            // Each corner is pulled toward the centre by 22% or 28%, depending on bit i of the
            // seed.
            for (int i = 0; i < 4; i++) { double shrink = 0.22 + (((seed >> i) & 1) * 0.06); px[i] = c[i][0] + (int) ((cx - c[i][0]) * shrink); py[i] = c[i][1] + (int) ((cy - c[i][1]) * shrink); }
            g.fillQuad(px[0], py[0], px[1], py[1], px[2], py[2], px[3], py[3], 0x12061c, 175);
            for (int i = 0; i < 4; i++) g.drawLine(px[i], py[i], px[(i + 1) % 4], py[(i + 1) % 4], 0x9b59ff, 150);
            // t cycles from 0 to 1 every 1400 units of now, phase-shifted by the seed so that
            // tiles do not pulse together. The dot rises up to r/3 while fading out.
            double t = ((now + 53L * seed) % 1400L) / 1400.0; g.drawCircle(cx + (int) (Math.sin(seed) * r / 6.0), cy - (int) (r * t / 3.0), Math.max(1, r / 12), 0x9b59ff, (int) ((1 - t) * 160), 0);
        }
        if (pit != null) {
            // Once p passes 0.7, the colour alternates every 90 units of now.
            int[][] c = {n, e, ne, nw}; int col = p > 0.7 && (now / 90L) % 2 == 0 ? 0xffd27a : 0x5a0e0a;
            int a = 150 + (int) (90 * p);
            // An edge is skipped when the two seed bits at i are both zero. Each crack starts at
            // the edge midpoint and reaches a fraction 0.3..1.0 of the way to the centre, bending
            // sideways by r/7 at its halfway point. The second pair of lines, shifted one pixel at
            // two-thirds alpha, thickens the crack.
            for (int i = 0; i < 4; i++) { if (((seed >> i) & 3) == 0) continue; int ax = (c[i][0] + c[(i + 1) % 4][0]) / 2, ay = (c[i][1] + c[(i + 1) % 4][1]) / 2, off = (((seed >> (i + 2)) & 1) == 0 ? r / 7 : -r / 7); double rise = 0.3 + p * 0.7; int ox = lerp(ax, cx, rise * 0.5) + off, oy = lerp(ay, cy, rise * 0.5); g.drawLine(ax, ay, ox, oy, col, a); g.drawLine(ox, oy, lerp(ax, cx, rise), lerp(ay, cy, rise), col, a); g.drawLine(ax + 1, ay, ox + 1, oy, col, a * 2 / 3); g.drawLine(ox + 1, oy, lerp(ax, cx, rise) + 1, lerp(ay, cy, rise), col, a * 2 / 3); }
        }
        if (cursor != null) { // Arrow from the tile center toward the middle of the zone.
            // The zone centre uses integer division, so for even spans it rounds toward the lower
            // tile.
            int cursorX = (cursor[1] + cursor[3]) / 2, cursorZ = (cursor[2] + cursor[4]) / 2, dx = cursorX - x, dz = cursorZ - z;
            // On the centre tile itself there is no direction to point, so two rings shrinking
            // with p are drawn instead.
            if (dx == 0 && dz == 0) { int rr = Math.max(3, (int) (r * (0.55 - p * 0.35))); g.drawCircle(cx, cy, rr + 2, 0x5b2a86, 70, 0); g.drawCircle(cx, cy, Math.max(2, rr - 2), 0xffffff, 120, 0); }
            else { double ax = (e[0] - n[0]) * dx + (nw[0] - n[0]) * dz, ay = dx * (e[1] - n[1]) + dz * (nw[1] - n[1]); double len = Math.max(1, Math.sqrt(ax * ax + ay * ay)), ux = ax / len, uy = ay / len, inward = r * (0.12 + p * 0.25); int ax2 = cx + (int) (ux * inward), ay2 = cy + (int) (uy * inward), head = Math.max(3, r / 4); g.drawLine(ax2 - (int) (ux * head - uy * head * 0.7), ay2 - (int) (uy * head + ux * head * 0.7), ax2, ay2, 0x5b2a86, 230); g.drawLine(ax2 - (int) (ux * head + uy * head * 0.7), ay2 - (int) (uy * head - ux * head * 0.7), ax2, ay2, 0x5b2a86, 230); g.drawLine(ax2 - (int) (ux * head - uy * head * 0.7) + 1, ay2 - (int) (uy * head + ux * head * 0.7), ax2 + 1, ay2, 0x5b2a86, 160); g.drawLine(ax2 - (int) (ux * head + uy * head * 0.7) + 1, ay2 - (int) (uy * head - ux * head * 0.7), ax2 + 1, ay2, 0x5b2a86, 160); }
        }
        // When a tile is in both a pit zone and a cursor zone, the pit's countdown wins.
        int[] shown = pit != null ? pit : cursor;
        // The countdown is staged only on the zone's centre tile, 2/5 of the tile's screen height
        // plus 6 pixels below its centre. If several zones stage text in one frame, the last one
        // overwrites the earlier ones.
        if (shown != null && state.remaining > 0 && x == (shown[1] + shown[3]) / 2 && z == (shown[2] + shown[4]) / 2) { int top = Math.min(Math.min(n[1], e[1]), Math.min(ne[1], nw[1])), bottom = Math.max(Math.max(n[1], e[1]), Math.max(ne[1], nw[1])); textX = cx; textY = cy + (bottom - top) * 2 / 5 + 6; pendingText = Integer.toString(GameClient.countdownValue(state.remaining)); }
    }
}
