/*
 * Draws akaoni telegraphs above the boss and phase effects on ground tiles, and keeps per-frame
 * call counters for toJson. beginFrame zeroes both counters once per render frame; drawWarning and
 * drawTrails each count their own calls and draw nothing unless the boss is akaoni and active.
 * drawWarning picks one telegraph by phase name, most built from drawWarningArrow. drawTrails
 * derives a centre, radius and seed from a tile's corners and picks a crack, slash or mist effect,
 * with fallback choosing the variant.
 */
package app.boss.fx;

import graphics.Graphics;

/**
 * Telegraph and ground-tile effects for the akaoni boss.
 */
public abstract class WarningRenderer {

  /**
   * Starts at -1 so the first beginFrame call resets the counters.
   */
  private static int frameId = -1;
  private static int tileCalls;
  private static int npcCalls;
  /**
   * Last phase drawn. beginFrame does not clear it, so toJson reports it for any frame.
   */
  private static String pose = "";

  private static boolean isActive(BossState s, long now) {
    return "akaoni".equals(s.key) && s.isActive(now);
  }

  public static void beginFrame(int renderFrame) {
    if (frameId == renderFrame) return;
    frameId = renderFrame;
    npcCalls = 0;
    tileCalls = 0;
  }

  /**
   * Draws a wedge: half-width shaft at the start, widening to radius at the tip, along the unit
   * perpendicular (px, py). Length is at least 1, which avoids dividing by zero when the points
   * coincide. The dots sit at 0.62, 0.79 and 0.96 of the way, and a positive alpha adds a red halo
   * of radius * 2 at the tip.
   */
  private static void drawWarningArrow(Graphics g, int fromX, int fromY, int toX, int toY, int radius, int alpha) {
    double dx = toX - fromX, dy = toY - fromY;
    double length = Math.max(1, Math.sqrt(dx * dx + dy * dy));
    double px = -dy / length, py = dx / length;
    int shaft = Math.max(1, radius / 3);
    g.fillQuad((int) (fromX + px * shaft), (int) (fromY + py * shaft),
        (int) (toX + px * radius), (int) (toY + py * radius),
        (int) (toX - px * radius), (int) (toY - py * radius),
        (int) (fromX - px * shaft), (int) (fromY - py * shaft),
        0x3A2A22, 0xE6);
    g.drawLine(fromX, fromY, toX, toY, 0x6E5140, 0xC8);
    for (int i = 1; i <= 3; i++) {
      double t = 0.45 + 0.17 * i;
      g.fillCircle((int) (fromX + dx * t), (int) (fromY + dy * t), Math.max(1, radius / 3),
          0xB9B2A6, 0xDC, 0);
    }
    if (alpha > 0) g.fillCircle(toX, toY, radius * 2, 0xE0402A, alpha, 0);
  }

  /** Debug counters for the given render frame as JSON. */
  public static String toJson(int renderFrame) {
    // When asked about another frame, it reports zero counts.
    boolean current = renderFrame == frameId;
    return "{\"renderFrame\":" + frameId + ",\"npcCalls\":" + (current ? npcCalls : 0)
        + ",\"tileCalls\":" + (current ? tileCalls : 0) + ",\"pose\":\"" + pose + "\"}";
  }

  public static void drawWarning(Graphics g, BossState s, int npcX, int npcY,
      int width, int height, long now) {
    if (!isActive(s, now) || "WAITING".equals(s.phase)) return;
    npcCalls++;
    pose = s.phase;
    int cx = npcX + width / 2;
    // radius is a tenth of the width, at least 3; pulse swings between 30 and 150.
    int radius = Math.max(3, width / 10);
    int pulse = (int) (60 * Math.sin(now / 110.0)) + 90;
    if ("QUAKE_WARN".equals(s.phase)) {
      drawWarningArrow(g, cx + width / 5, npcY + height / 4,
          cx + width / 10, npcY - height / 2, radius, pulse);
      g.drawString(cx, "!", 0xFF4A32, 0, 3, npcY - height / 2 - radius * 2);
    } else if ("QUAKE".equals(s.phase)) {
      // Dust circles sit at -4r, -2r, 0 and +2r from the right foot point, growing by one pixel
      // each.
      drawWarningArrow(g, cx + width / 5, npcY + height / 4, cx + width / 2 + radius, npcY + height, radius, 0);
      for (int i = 0; i < 4; i++) g.fillCircle(cx + width / 2 + (i - 2) * radius * 2, npcY + height, radius + i, 0x8C7B6B, 0x78, 0);
    } else if ("FRENZY_WARN".equals(s.phase)) {
      // The arrow tip sweeps one radian per 70 ms around an ellipse half as tall as it is wide.
      double swing = now / 70.0;
      int reach = Math.max(width / 2, radius * 4);
      drawWarningArrow(g, cx, npcY + height / 2,
          cx + (int) (reach * Math.cos(swing)),
          npcY + height / 2 + (int) (reach * Math.sin(swing) / 2),
          radius, pulse);
      g.fillCircle(cx, npcY + height / 2, reach, 0xE0402A, 0x28, 0);
    } else if ("BREATH_WARN".equals(s.phase)) {
      for (int i = 0; i < 5; i++) {
        // Five puffs each loop every 850 ms, staggered by 170 ms. Each spreads outward, rises,
        // grows and fades as p nears 1.
        double p = ((now + i * 170L) % 850L) / 850.0;
        g.fillCircle(cx + (int) ((i - 2) * radius * 2 * p), npcY + height / 4 - (int) (height * p / 4),
            radius + (int) (radius * 2 * p), 0x58C27A, (int) (170 * (1 - p)), 0);
      }
    } else if ("CURSE_WARN".equals(s.phase)) {
      int ring = Math.max(width / 2, radius * 4);
      for (int i = 0; i < 6; i++) {
        // Six crosses sit 60 degrees apart on an ellipse flattened to a third, turning one radian
        // per 300 ms.
        double a = now / 300.0 + i * Math.PI / 3;
        int mx = cx + (int) (ring * Math.cos(a)), my = npcY + height / 3 + (int) (ring * Math.sin(a) / 3);
        g.drawLine(mx - radius, my, mx + radius, my, 0xB064E0, 0xC8);
        g.drawLine(mx, my - radius, mx, my + radius, 0xB064E0, 0xC8);
      }
    }
  }

  /**
   * Draws the phase effect on one ground tile, given the tile's four screen
   * corners.
   */
  public static void drawTrails(Graphics g, BossState s, int fallback,
      int flowX, int flowY, int[] topLeft, int[] topRight, int[] bottomRight,
      int[] bottomLeft, long now) {
    if (!isActive(s, now)) return;
    tileCalls++;
    int cx = (topLeft[0] + topRight[0] + bottomRight[0] + bottomLeft[0]) / 4;
    int cy = (topLeft[1] + topRight[1] + bottomRight[1] + bottomLeft[1]) / 4;
    // Half the summed horizontal diagonal spans, clamped to 6..40.
    int radius = Math.max(6, Math.min(40,
        (Math.abs(topLeft[0] - bottomRight[0]) + Math.abs(topRight[0] - bottomLeft[0])) / 2));
    // Derived from the flow coordinates, so each tile keeps the same jitter and phase offset
    // across frames.
    long seed = 31L * flowX + 17L * flowY;
    boolean quake = s.phase.startsWith("QUAKE"), frenzy = s.phase.startsWith("FRENZY"),
        breath = s.phase.startsWith("BREATH");
    // Fallback 2 draws a two-layer glow whatever the phase and skips the phase effects.
    if (fallback == 2) {
      int rise = Math.max(3, radius / 4) + (int) (Math.sin(now / 160.0 + seed) * 2);
      g.fillCircle(cx, cy - radius / 3, rise + 2, 0x9BE8FF, 0x5A, 0);
      g.fillCircle(cx, cy - radius / 3, rise, 0xE6FBFF, 0xC8, 0);
      return;
    }
    if (quake) {
      // Four-segment crack across the tile diagonal, jittered by the tile seed.
      int alpha = fallback == 1 ? 230 : 120 + (int) (60 * Math.sin(now / 120.0));
      int px = topLeft[0] + (bottomRight[0] - topLeft[0]) / 6;
      int py = topLeft[1] + (bottomRight[1] - topLeft[1]) / 6;
      for (int i = 1; i <= 4; i++) {
        // Segment i ends i/4 along the diagonal, shifted by ±radius/6 according to bit i of the
        // seed.
        int nx = topLeft[0] + (bottomRight[0] - topLeft[0]) * i / 4
            + (((seed >> i) & 1) == 0 ? radius / 6 : -radius / 6);
        int ny = topLeft[1] + (bottomRight[1] - topLeft[1]) * i / 4;
        g.drawLine(px, py, nx, ny, fallback == 1 ? 0x1A0E0A : 0x7A2418, alpha);
        px = nx; py = ny;
      }
      if (fallback == 1) g.fillCircle(cx, cy, radius / 3, 0x8C7B6B, 0x5A, 0);
    } else if (frenzy) {
      for (int i = 0; i < 3; i++) {
        // Only fallback 0 rotates the slashes over time; the other variants stay fixed per tile.
        double a = seed * 0.7 + i * 2.1 + (fallback == 0 ? now / 200.0 : 0);
        g.drawLine(cx, cy, cx + (int) (radius * Math.cos(a) / 2),
            cy + (int) (radius * Math.sin(a) / 4), fallback == 1 ? 0xFFD2B0 : 0xE0402A, fallback == 1 ? 0xE6 : 0x96);
      }
    } else if (breath) {
      int waves = fallback == 1 ? 4 : 2;
      for (int i = 0; i < waves; i++) {
        // The 37 * seed term puts neighbouring tiles out of step within the 1200 ms loop.
        double p = ((now + 37L * seed + i * 300L) % 1200L) / 1200.0;
        g.fillCircle(cx + (int) (radius * Math.sin(seed + i) / 4),
            cy - (int) (radius * p / 2), Math.max(2, radius / 5) + (int) (radius * p / 4),
            0x5FD47E, (int) ((fallback == 1 ? 200 : 110) * (1 - p)), 0);
      }
    }
  }
}
