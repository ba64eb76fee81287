/*
 * Draws the blood_abbot boss's effects and smooths its melee offset, all through static state
 * shared by every call. beginFrame should run once per render frame before drawAbbot and
 * drawAbbotEffects, because it zeroes the call counters they increment and clears the recorded
 * pose that toJson reports. Nothing is drawn until loadAssets has accepted a sprite set.
 * updateOffset keeps its own timeline across frames: it eases the offset toward ±89 for directed
 * facings, and reset clears that timeline when the boss is hidden, inactive or replaced.
 */
package app.boss.fx;

import graphics.Graphics;
import graphics.Sprite;

/**
 * Effects for the blood_abbot boss: staff glow, sprite particles and a
 * smoothed melee offset.
 */
public abstract class AbbotRenderer {

  /**
   * Null until loadAssets accepts a set; draw returns without drawing or counting while it is
   * null.
   */
  private static Sprite[] assets;

  /** Asset file names; loadAssets expects the sprites in this order. */
  public static final String[] assetNames = {"flame.png", "ember.png", "ash.png"};
  /**
   * engineFrame starts at -1 so the first beginFrame call always resets the counters.
   */
  private static int target, engineFrame = -1;
  private static long lastDirectedTime, lastSeen, phaseStart;
  /**
   * displayed is the current eased offset, and start is the value the current ease began from.
   */
  private static double displayed, start;
  private static int tileCalls, npcCalls, assetCalls, armX, armY;
  private static boolean facingLeft;

  private static int phoenixFrame = -1;
  /** Staff anchor per pose, in a 288x220 sprite frame. */
  private static final int[][] STAFF_ANCHORS = {
      {93,46},{94,44},{94,45},{104,46},{103,46},{99,46},
      {177,46},{178,46},{176,49},{190,45},{190,47},{190,49},
      {189,45},{189,43},{189,44},{88,21},{267,50},{241,163}};
  private static int botStateIndex = -1, presentationFacing = -1, receivedFacing = -1;
  private static String botLife = "";
  private static final GaitAnimator gait = new GaitAnimator();

  /**
   * Anchors the sprite at its bottom centre: size 20 at (100, 50) draws into the box from (90, 30)
   * to (110, 50). assetCalls counts only draws that actually happen.
   */
  private static void draw(Graphics g, int index, int x, int y, int size, boolean mirror) {
    if (assets == null || size < 1) return;
    g.drawSprite(assets[index], x - size / 2, y - size, size, size, mirror, 0, -1);
    assetCalls++;
  }

  public static int getPresentationFacing() { return presentationFacing; }

  /**
   * Clears only the offset and facing timeline; the assets, the counters and the frame number are
   * kept.
   */
  public static void reset() {
    botLife = ""; presentationFacing = -1; receivedFacing = -1; botStateIndex = -1;
    phaseStart = lastDirectedTime = lastSeen = 0; target = 0; displayed = start = 0;
  }

  /** Pose index for the boss's current phase, or -1. */
  public static int phaseOf(BossState s) {
    // For example, key "blood_abbot" in phase "BOLT_WARN" gives 15. Any other key gives -1,
    // whatever the phase.
    if (!"blood_abbot".equals(s.key)) return -1;
    if ("SLAM_ACTIVE".equals(s.phase)) return 17;
    if ("BOLT_ACTIVE".equals(s.phase)) return 16;
    return "RITE".equals(s.phase) || "BOLT_WARN".equals(s.phase)
        || "SLAM_WARN".equals(s.phase) ? 15 : -1;
  }

  /**
   * Per-tile effects for the blood_abbot boss; phase selects the variant.
   */
  public static void drawAbbotEffects(Graphics g, BossState s, int phase, int x, int y,
      int[] nw, int[] ne, int[] se, int[] sw, long now) {
    if (!"blood_abbot".equals(s.key) || !s.isActive(now)) return;
    tileCalls++;
    // Tile centre is the mean of the four corners. The radius is half the summed horizontal
    // diagonal spans, clamped to 12..44. With nw.x 0, se.x 60, ne.x 40 and sw.x 20, that is (60 +
    // 20) / 2 = 40.
    int cx = (nw[0]+ne[0]+se[0]+sw[0])/4, cy = (nw[1]+ne[1]+se[1]+sw[1])/4;
    int r = Math.max(12, Math.min(44, (Math.abs(nw[0]-se[0]) + Math.abs(ne[0]-sw[0])) / 2));
    // Seed depends only on the tile coordinates, so mirroring and particle offsets stay put from
    // frame to frame.
    long seed = 97L * y + 53L * x;
    if (phase == 1 && "SLAM_ACTIVE".equals(s.phase)) {
      for (int i = 0; i < 3; i++) {
        draw(g, 2, cx + (i-1)*r/3, cy + 4 - i*2, Math.max(12,r), (i&1)==0);
      }
    } else if (phase == 1) {
      draw(g, 0, cx, cy + 3, r, (seed & 1)==0);
      for (int i = 0; i < 2; i++) {
        // Each ember loops every 900 ms, the second one 390 ms behind the first, and rises up to
        // 0.55 r above the centre.
        double t=((now+seed+i*390) % 900)/900.0;
        draw(g,1,cx+(int)(Math.sin(seed+i*2.1)*r*0.19),cy-(int)(t*r*0.55),
            Math.max(5,r/4),(i&1)==0);
      }
    } else if (phase == 0) {
      // Alpha swings between 70 and 170.
      int a = (int)(50*Math.sin(now/140.0)) + 120;
      g.fillCircle(cx, cy, Math.max(2, r/12), 0xFFE2AF, a, 0);
    } else if (phase == 3) {
      for (int i=0;i<2;i++){ double t=((now+seed+i*600)%1200)/1200.0;
        draw(g,2,cx+(i==0?-r/3:r/3),cy+5-(int)(t*12),Math.max(10,r/2),i==0); }
    }
  }

  /** Staff glow and particles anchored on the boss sprite. */
  public static void drawAbbot(Graphics g, BossState s, int state, boolean left,
      int x, int y, int w, int h, int graphicH, long now) {
    if (!"blood_abbot".equals(s.key) || !s.isActive(now) || "WAITING".equals(s.phase)) return;
    // The state is clamped to 0..17, so every value picks a row. When mirrored, x is measured from
    // the right edge. For state 0 (93, 46) with left, w 144 and h 110: fx = x + 195 * 144 / 288 =
    // x + 97, and fy = y + 23.
    int[] p = STAFF_ANCHORS[Math.max(0, Math.min(17, state))];
    int fx = x + (left ? 288 - p[0] : p[0]) * w / 288;
    int fy = y + (p[1] * h / 220);
    facingLeft = left; npcCalls++; phoenixFrame = state; armX = fx; armY = fy;
    int r = Math.max(8, Math.min(28, h/6));
    int phase = phaseOf(s);
    boolean regen = "REGENERATING".equals(s.phase);
    // Base glow alpha: highest in the rite and warning poses, lower while regenerating, lowest
    // otherwise.
    int spread = phase==15? 120 : regen? 75 : 45;
    // During bolt phases whose instruction starts with "Protect Missiles", the glow turns pale and
    // the particles switch to sprite 2.
    int pout = ("BOLT_WARN".equals(s.phase)||"BOLT_ACTIVE".equals(s.phase)) && s.instruction.startsWith("Protect Missiles") ? 1:0;
    g.fillCircle(fx, fy, Math.max(3,r/3), pout==1?0xD7D1BC:0xF48A25, spread+(int)(20*Math.sin(now/190.0)),0);
    for (int i = 0; i < (phase==15?4:2); i++) {
      double t = ((now + i * 380L) % 1500) / 1500.0;
      draw(g, pout==1?2:1, fx + (int)(Math.cos(5*t+i*2.4) * r * (phase==15?0.6:0.25)),
          fy - (int)(t * r * (phase==15?1.2:0.65)), Math.max(6,r/2), (i&1)==0);
    }
    if (regen) for (int i=0;i<3;i++) {
      // Timed from the boss's last phase change, so these particles restart when the phase
      // changes.
      double t=((now-s.lastChangeTime+i*650)%1800)/1800.0;
      draw(g,2,x+w/2+(int)(Math.sin(4*t+i*2.1)*w*0.1),y+h-(int)(t*h*0.72),Math.max(12,h/5),(i&1)==0);
    } else if (phoenixFrame == 16 || phoenixFrame == 17) {
      for (int i=0;i<3;i++) { int ox=fx-(left?-1:1)*(i+1)*Math.max(2,r/5),oy=fy-i*2; g.drawLine(ox,oy,ox-2,oy-3,0xFFCA70,0xBE-i*35); }
    }
  }

  /** Rejects missing, wrong-dimension, or fully transparent assets. */
  public static boolean loadAssets(Sprite[] loaded) {
    // Cleared first, so any rejected load leaves drawing disabled rather than keeping the previous
    // set.
    assets = null;
    if (loaded == null || loaded.length != assetNames.length) return false;
    for (Sprite s : loaded) {
      if (s == null || s.getWidth() != 64 || s.getHeight() != 64 || s.getPixels() == null || s.getPixels().length != 4096) return false;
      // The top byte is alpha; at least one pixel must be non-transparent.
      boolean alpha = false; for (int p : s.getPixels()) if (p >>> 24 != 0) { alpha = true; break; }
      if (!alpha) return false;
    }
    // Stores a copy of the array, so the caller replacing its own array elements cannot change the
    // stored set.
    assets = loaded.clone(); return true;
  }

  /** Resets the per-frame counters when the render frame changes. */
  public static void beginFrame(int renderFrame) {
    // Repeated calls within the same frame do nothing, so several callers may invoke it.
    if (engineFrame == renderFrame) return;
    engineFrame = renderFrame; npcCalls = tileCalls = assetCalls = 0; phoenixFrame = -1;
  }

  /** Debug counters and pose state for the given render frame as JSON. */
  public static String toJson(int renderFrame) {
    // When asked about a frame other than the last one begun, it reports zeros and pose -1 instead
    // of stale values.
    boolean ready = engineFrame == renderFrame;
    return "{\"assetsReady\":" + (assets != null) + ",\"renderFrame\":" + engineFrame
        + ",\"npcCalls\":" + (ready?npcCalls:0) + ",\"tileCalls\":" + (ready?tileCalls:0)
        + ",\"assetDrawCalls\":"+(ready?assetCalls:0)+",\"pose\":"+(ready?phoenixFrame:-1)
        + ",\"meleeOffset\":"+(ready?(int)Math.round(displayed):0)
        + ",\"receivedFacing\":"+receivedFacing+",\"presentationFacing\":"+presentationFacing
        + ",\"mirrored\":"+facingLeft+",\"staffAnchor\":["+armX+","+armY+"]}";
  }

  /**
   * Returns the eased melee offset in pixels. If the boss is hidden, inactive, of another key, or
   * now is before its last-seen time, it resets and returns 0.
   */
  public static int updateOffset(BossState s, boolean visible, int facing, long now) {
    if (!visible || !"blood_abbot".equals(s.key) || !s.isActive(now) || now < s.lastSeenTime) {
      reset(); return 0;
    }
    // A new life or actor, a clock that went backwards, or a gap of 15 s or more restarts the
    // timeline.
    if (!botLife.equals(s.life) || s.actor != botStateIndex || now < lastSeen || now - lastSeen >= 15000) {
      reset();
      botLife = s.life; botStateIndex = s.actor; phaseStart = now;
    }
    lastSeen = now; receivedFacing = facing;
    // Facings 8 and 9 are directed attacks; the presentation facing is held
    // for 540 ms after the last one.
    boolean directed = facing == 8 || facing == 9;
    if (directed) { presentationFacing = facing; lastDirectedTime = now; }
    else if (now - lastDirectedTime >= 540) presentationFacing = -1;
    // Facing 8 targets -89, facing 9 targets +89, and anything else targets 0.
    int desired = !directed ? 0 : facing == 8 ? -89 : 89;
    // Each new target eases from the value currently shown, so retargeting midway does not jump.
    if (desired != target) { start = displayed; target = desired; phaseStart = now; }
    // Smoothstep from the previous offset to the target over 320 ms.
    double t = Math.max(0, Math.min(1, (now - phaseStart)/320.0));
    displayed = start + (target - start) * t * t * (3 - 2*t);
    // For example, from 0 toward 89: at 160 ms t is 0.5, smoothstep is 0.5, displayed is 44.5, and
    // the method returns 45.
    return (int)Math.round(displayed);
  }

  /** Scaled raw offset plus the gait animator's offset for this actor. */
  public static int computeOffset(BossState s, int raw, int feetX, int feetY, long now) {
    // For example, a raw offset of 45 becomes 135 before the gait value is added.
    int bridge = raw * 3;
    return bridge + gait.nextFrame(s.life, s.actor, feetX, feetY, now, 64);
  }
}
