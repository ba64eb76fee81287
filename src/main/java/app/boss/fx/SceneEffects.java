/*
 * Static routines draw short animated effects (trails, orbs, slash arcs, arrows, streaks, beams,
 * flames, pulsing squares and a facing blade burst) through calls on a Graphics object. Every
 * public method is stateless: the caller passes a time, frame or progress value and positions on
 * each call, and the method rebuilds all geometry from those values. Most methods share four
 * private helpers: glow dots, diamonds, ellipses drawn from 24 line segments, and an arced tapered
 * branch that can be drawn partway. The only shared state is a constant table of 18 points, which
 * projectPoint maps into a box; drawBadge uses it to aim a streak. Colours are passed as int
 * values with a separate alpha on each call.
 */
package app.boss.fx;

import graphics.Graphics;

public abstract class SceneEffects {

   /**
    * Table of 18 {x, y} pairs read only by projectPoint, which treats x as being out of 64 and y
    * as being out of 102.
    */
   private static final int[][] points = new int[][]{{18, 43}, {17, 48}, {17, 53}, {39, 59}, {40, 51}, {39, 45}, {50, 58}, {52, 51}, {51, 45}, {55, 51}, {55, 48}, {55, 42}, {46, 56}, {47, 48}, {48, 42}, {2, 19}, {34, 21}, {51, 35}};

   /**
    * Draws a soft dot as two layered rectangles: a faint square of side 2*radius+1 centred on (x,
    * y), then a brighter core.
    */
   private static void drawGlowDot(Graphics g, int x, int y, int radius, int color, int alpha) {
      int size = radius * 2 + 1;
      // The halo uses a quarter of the alpha, so alpha 220 gives a halo at 55.
      g.fillRect(x - radius, y - radius, size, size, color, alpha / 4);
      // The core square starts at (x, y) and is not centred on it. Radius 0 still gives a 1x1
      // pixel, because of the max.
      g.fillRect(x, y, Math.max(1, radius), Math.max(1, radius), color, alpha);
   }

   /**
    * Four vertices: top, right, bottom, left.
    */
   private static void drawDiamond(Graphics g, int x, int y, int radius, int color, int alpha) {
      // The left and right vertices sit one pixel further out than radius, so the diamond is two
      // pixels wider than it is tall.
      g.fillQuad(x, y - radius, x + radius + 1, y, x, y + radius, x - radius - 1, y, color, alpha);
   }

   /**
    * Returns the screen position {x, y} of a table point scaled into a width x height box at (x,
    * y). Skew shifts the top of the box sideways and has no effect at the bottom.
    */
   public static int[] projectPoint(int index, boolean mirrored, int x, int y, int width, int height, int skew) {
      // An out-of-range index is clamped to 0 or 17 rather than throwing.
      int[] point = points[Math.max(0, Math.min(17, index))];
      // Mirroring reflects x across the 64-unit width, so 2 becomes 62.
      int pointX = mirrored?64 - point[0]:point[0];
      // Integer arithmetic truncates each term. Example: index 15 {2, 19}, x=y=0, width 128,
      // height 204, skew 51 gives X = 128*2/64 + 51*83/102 = 4 + 41 = 45 and Y = 204*19/102 = 38.
      return new int[]{x + width * pointX / 64 + skew * (102 - point[1]) / 102, y + height * point[1] / 102};
   }

   /**
    * Draws ten circles along an upward-bowed path from (fromX, fromY) toward (toX, toY). progress
    * is the head's fraction of the path.
    */
   public static void drawTrail(Graphics g, int fromX, int fromY, int toX, int toY, double progress) {
      // Counts down so the large head (i == 0) is drawn last and sits on top of the trailing
      // circles.
      for(int i = 9; i >= 0; --i) {
         // Each trailing circle lags the head by 0.025 of the path. Lags that fall before the
         // start are clamped to the start point.
         double t = Math.max(0.0D, progress - (double)i * 0.025D);
         int trailX = (int)((double)fromX + (double)(toX - fromX) * t);
         // The sine term lifts the path by up to 30 pixels at its midpoint (t = 0.5) and by none
         // at either end.
         int trailY = (int)((double)fromY + (double)(toY - fromY) * t - Math.sin(t * 3.141592653589793D) * 30.0D);
         // The head radius is 12. Trailing radii run 7, 6, 6, 5, 5, 4, 4, 3, 3 for i = 1..9, and
         // alpha drops by 18 per step, down to 58.
         g.fillCircle(trailX, trailY, i == 0?12:Math.max(2, 7 - i / 2), 6675663, 220 - i * 18, 0);
         if(i == 0) {
            g.fillCircle(trailX, trailY, 5, 15859697, 240, 0);
            drawEllipse(g, trailX, trailY, 17.0D, 11.0D, 6675663, 170, 2);
         }
      }

   }

   /**
    * Draws a six-circle drop from the first point to the second, bowed up by up to 24 pixels. It
    * lasts 500 ms.
    */
   public static void drawFadeDrop(Graphics g, int fromX, int fromY, int toX, int toY, long time, boolean friendly) {
      // Times outside 0..500 ms inclusive draw nothing, so the caller can keep calling after the
      // effect ends.
      if(time >= 0L && time <= 500L) {
         // Example: time 250 gives progress 0.5, which puts the head at the midpoint and at full
         // lift.
         double progress = (double)time / 500.0D;

         // Trailing circles lag by 0.04 each and lose 28 alpha each. The head, drawn last, has
         // radius 10 and the others radius 5.
         for(int i = 5; i >= 0; --i) {
            double t = Math.max(0.0D, progress - (double)i * 0.04D);
            g.fillCircle((int)((double)fromX + (double)(toX - fromX) * t), (int)((double)fromY + (double)(toY - fromY) * t - Math.sin(t * 3.141592653589793D) * 24.0D), i == 0?10:5, friendly?6675663:15908464, 240 - i * 28, 0);
         }
      }

   }

   /**
    * Draws a pulsing orb: three stacked circles, a flattened ring, and twelve dots with short
    * tails circling it, all animated from time in milliseconds.
    */
   public static void drawGlowOrb(Graphics g, int x, int y, int size, long time, boolean friendly) {
      int minDot = 2, minGlow = 10;
      int color = friendly?6675663:15908464;
      double seconds = (double)time / 1000.0D;
      // The pulse radius swings between 7.5% and 12.5% of size, about 1.1 times a second. For size
      // 200 that is 15 to 25 pixels.
      double pulse = (double)size * (0.1D + Math.sin(seconds * 7.0D) * 0.025D);
      // The three circles run from a wide faint glow to a small bright core. Each radius has a
      // floor so small sizes stay visible.
      g.fillCircle(x, y, Math.max(minGlow, size / 8), color, 55, 0);
      g.fillCircle(x, y, Math.max(5, size / 18), color, 145, 0);
      g.fillCircle(x, y, Math.max(minDot, size / 40), 16774622, 230, 0);
      drawEllipse(g, x, y, pulse * 1.5D, pulse * 0.7D, color, 180, minDot);

      // Twelve dots spaced 30 degrees apart (PI/6) rotate together at 5 radians per second.
      for(int i = 0; i < 12; ++i) {
         double angle = seconds * 5.0D + (double)i * Math.PI / 6.0D;
         // Each dot's distance wobbles between 0.85 and 1.55 times the pulse. Vertical offsets are
         // scaled by 0.7 to keep the orbit flat.
         double radius = pulse * (1.2D + Math.sin(angle * 2.0D) * 0.35D);
         int dotX = x + (int)(Math.cos(angle) * radius);
         int dotY = y + (int)(Math.sin(angle) * radius * 0.7D);
         // The tail point trails the dot by 0.35 radians on the same radius, so the line drawn
         // next follows the orbit.
         double tailAngle = angle - 0.35D;
         int tailX = x + (int)(Math.cos(tailAngle) * radius);
         int tailY = y + (int)(Math.sin(tailAngle) * radius * 0.7D);
         g.drawLine(dotX, dotY, tailX, tailY, color, 200);
         drawGlowDot(g, dotX, dotY, Math.max(minDot, size / 70), color, 220);
      }

   }

   /**
    * Draws three small dots that rise 25 pixels and fade out, each repeating every 1900 ms. seed
    * shifts both timing and sideways position, so separate calls do not move in step.
    */
   public static void drawFloatingOrbs(Graphics g, int x, int y, long time, int seed) {
      for(int i = 0; i < 3; ++i) {
         // Offsets of 530 ms per dot and 43 ms per seed unit stagger the cycles. Example: seed 0
         // at time 0 gives phases 0, 530/1900 and 1060/1900.
         double phase = (double)(((long)seed * 43L + time + (long)(i * 530)) % 1900L) / 1900.0D;
         int orbX = x + (int)(Math.sin((double)(i * 2 + seed)) * 7.0D);
         // The dot moves up as phase grows, and alpha falls from 80 to 0 in the next call.
         int orbY = y - (int)(25.0D * phase);
         drawGlowDot(g, orbX, orbY, 1, 7908774, (int)((1.0D - phase) * 80.0D));
      }

   }

   /**
    * Draws a two-stroke crossing slash over frames 0 to duration-1: two arced branches drawn in
    * turn, then a flash cross and six falling diamond sparks.
    */
   public static void drawArcSlash(Graphics g, int x, int y, int width, int height, int frame, int duration, boolean flipped, int color, int highlight) {
      int minHalfHeight = 6, minHalfWidth = 8;
      // Frames outside 0..duration-1 draw nothing.
      if(frame >= 0 && frame < duration) {
         int fadeStart = 460;
         // Full strength until frame 460, then a linear fade to 0 at duration. Example: duration
         // 660 at frame 560 gives fade 0.5. The max(1, ...) keeps the divisor positive when
         // duration is at most 460.
         double fade = frame < fadeStart?1.0D:1.0D - (double)(frame - fadeStart) / (double)Math.max(1, duration - fadeStart);
         int halfWidth = Math.max(minHalfWidth, width * 2 / 5);
         int halfHeight = Math.max(minHalfHeight, height / 5);
         int arc = height / 16;

         // Each stroke takes 140 frames. The second starts at frame 140, so it only appears once
         // progress for that pass is above zero.
         for(int pass = 0; pass < 2; ++pass) {
            int passTime = 140;
            double progress = Math.min(1.0D, (double)(frame - pass * passTime) / (double)passTime);
            if(!(progress <= 0.0D)) {
               // With flipped false, the first stroke runs from upper-left to lower-right and the
               // second mirrors it. flipped swaps the two.
               int side = pass == 0 != flipped?1:-1;
               int offset = side * halfWidth;
               // drawBranch returns the last point it drew, which is the growing tip of the
               // stroke.
               int[] tip = drawBranch(g, new int[]{x - offset, y - halfHeight}, new int[]{x + offset, y + halfHeight}, width, arc, progress, color, highlight, fade);
               // The bright tip marker shows only while the stroke is still extending.
               if(progress < 1.0D) {
                  g.fillCircle(tip[0], tip[1], Math.max(2, width / 40), highlight, (int)(240.0D * fade), 0);
               }
            }
         }

         int i;
         // Between frames 280 and 459 a flash cross shrinks and fades. It is centred one arc
         // height above y.
         if(frame >= 280 && frame < fadeStart) {
            // Example: frame 370 gives flash 0.5, so for width 200 the arms are 200*0.14*0.5+2 =
            // 16 pixels each way.
            double flash = 1.0D - (double)(frame - 280) / 180.0D;
            // i holds the arm half-length here and becomes the spark counter below.
            i = (int)((double)width * 0.14D * flash) + 2;
            int flashY = y - arc;
            g.drawLine(x - i, flashY, x + i, flashY, highlight, (int)(245.0D * flash));
            g.drawLine(x, flashY - i, x, flashY + i, highlight, (int)(210.0D * flash));
         }

         // From frame 280 six diamonds drift down by up to 0.35 of height and fade to 0 as frame
         // nears duration.
         if(frame >= 280) {
            for(i = 0; i < 6; ++i) {
               double t = (double)(frame - 280) / (double)Math.max(1, duration - 280);
               double swing = Math.sin((double)i * 2.1D);
               // row spreads the sparks over three heights around y. Row 0 uses the highlight
               // colour and the rest use color.
               int row = i % 3;
               int sparkX = x + (int)(swing * (double)halfWidth * 0.8D);
               int sparkY = y + (int)((double)(row - 1) * (double)halfHeight * 0.4D + (double)height * t * 0.35D);
               drawDiamond(g, sparkX, sparkY, Math.max(2, width / 48), row == 0?highlight:color, (int)((1.0D - t) * 230.0D));
            }
         }

      }
   }

   /**
    * Draws an arrow from 'from' to 'to': a tapered body, a bright core line, two side lines
    * sliding back with progress, and a cross-shaped head. With burst set, a fan of falling sparks
    * is added at the tip.
    */
   public static void drawArrow(Graphics g, int[] from, int[] to, int size, int drop, double progress, boolean burst, int color, int highlight) {
      double dx = (double)(to[0] - from[0]);
      double dy = (double)(to[1] - from[1]);
      double length = Math.max(1.0D, Math.hypot(dx, dy));
      double unitX = dx / length;
      double unitY = dy / length;
      double normalX = -unitY;
      // The half-width is size/40, floored at 2.
      int baseWidth = size / 40;
      int halfWidth = Math.max(2, baseWidth);
      int prevX = from[0];
      int prevY = from[1];
      double prevWidth = 0.0D;

      int i;
      double t;
      // Ten quads widen the body linearly from zero at 'from' to halfWidth at 'to'. Each quad
      // reuses the previous width so the edges join, and alpha rises from 46 to 190 toward the
      // head.
      for(i = 1; i <= 10; ++i) {
         t = (double)i / 10.0D;
         int pointX = (int)((double)from[0] + dx * t);
         int pointY = (int)((double)from[1] + dy * t);
         // (normalX, unitX) is the direction rotated by 90 degrees, so these offsets lie across
         // the arrow.
         int prevOffsetX = (int)(normalX * prevWidth);
         int prevOffsetY = (int)(unitX * prevWidth);
         prevWidth = (double)halfWidth * t;
         int offsetX = (int)(normalX * prevWidth);
         int offsetY = (int)(unitX * prevWidth);
         g.fillQuad(prevX + prevOffsetX, prevY + prevOffsetY, pointX + offsetX, pointY + offsetY, pointX - offsetX, pointY - offsetY, prevX - prevOffsetX, prevY - prevOffsetY, color, i * 16 + 30);
         prevX = pointX;
         prevY = pointY;
      }

      // The core line covers only the last 65% of the shaft, leaving the tail softer.
      g.drawLine((int)((double)from[0] + dx * 0.35D), (int)((double)from[1] + dy * 0.35D), to[0], to[1], highlight, 210);

      // i = -1 and 1 place one side line on each side, 2.4 half-widths out.
      for(i = -1; i <= 1; i += 2) {
         double spread = (double)halfWidth * 2.4D * (double)i;
         // The side lines shift back by 10% to 35% of the arrow length as progress goes from 0 to
         // 1. Their alpha falls from 150 to 60.
         t = length * (0.1D + 0.25D * progress);
         g.drawLine((int)((double)from[0] + dx * 0.15D - unitX * t + normalX * spread), (int)((double)from[1] + dy * 0.15D - unitY * t + unitX * spread), (int)((double)from[0] + dx * 0.75D - unitX * t + normalX * spread), (int)((double)from[1] + dy * 0.75D - unitY * t + unitX * spread), color, (int)(150.0D * (1.0D - 0.6D * progress)));
      }

      // The head cross has arms 1.6*headSize along the arrow and 0.8*headSize across it.
      int headSize = Math.max(4, size / 14);
      g.fillCircle(to[0], to[1], Math.max(5, size / 16), color, 70, 0);
      g.drawLine(to[0] - (int)((double)headSize * unitX * 1.6D), to[1] - (int)((double)headSize * unitY * 1.6D), to[0] + (int)((double)headSize * unitX * 1.6D), to[1] + (int)((double)headSize * unitY * 1.6D), highlight, 230);
      g.drawLine(to[0] - (int)((double)headSize * normalX * 0.8D), to[1] - (int)((double)headSize * unitX * 0.8D), to[0] + (int)((double)headSize * normalX * 0.8D), to[1] + (int)((double)headSize * unitX * 0.8D), highlight, 200);
      g.fillCircle(to[0], to[1], Math.max(2, baseWidth), highlight, 230, 0);
      double angle;
      int sparkX;
      // The burst ellipse sits slightly past the tip. It is taller than wide, its axes stay
      // aligned with the screen, and it fades to 0 at progress 1.
      if(burst) {
         drawEllipse(g, to[0] + (int)(unitX * (double)size * 0.03D), to[1] + (int)(unitY * (double)size * 0.03D), (double)size * (0.05D * progress + 0.015D), (double)size * (0.14D * progress + 0.04D), color, (int)((1.0D - progress) * 220.0D), 2);
         double baseAngle = Math.atan2(unitY, unitX);

         // Nine sparks fan within 0.64 radians either side of the arrow direction. They travel
         // outward with progress and sink by progress squared times drop/22.
         for(int spark = 0; spark < 9; ++spark) {
            angle = (double)(spark - 4) * 0.16D + baseAngle;
            double reach = (0.2D + progress) * (double)size / 4.2D;
            sparkX = to[0] + (int)(Math.cos(angle) * reach);
            int sparkY = to[1] + (int)(Math.sin(angle) * reach + progress * progress * (double)drop / 22.0D);
            int tailX = sparkX - (int)(Math.cos(angle) * (double)size / 18.0D);
            int tailY = sparkY - (int)(Math.sin(angle) * (double)size / 18.0D);
            // Spark alpha scales from full down to 30% at progress 1, so the sparks remain visible
            // when the ellipse has gone.
            double fade = 1.0D - 0.7D * progress;
            g.drawLine(sparkX, sparkY, tailX, tailY, color, (int)(fade * 220.0D));
            int dotRadius = Math.max(2, size / 80);
            int shade = spark % 3;
            // These two rectangles repeat drawGlowDot inline. Every third spark uses highlight,
            // the next uses a fixed third colour, and the next uses color.
            g.fillRect(sparkX - dotRadius, sparkY - dotRadius, dotRadius * 2 + 1, dotRadius * 2 + 1, shade == 0?highlight:(shade == 1?16763186:color), (int)(fade * 230.0D) / 4);
            g.fillRect(sparkX, sparkY, Math.max(1, dotRadius), Math.max(1, dotRadius), shade == 0?highlight:(shade == 1?16763186:color), (int)(fade * 230.0D));
         }
      }

   }

   /**
    * Approximates an ellipse with 24 straight segments of 15 degrees each, starting at the
    * rightmost point. thickness stacks that many copies, each shifted one pixel down. Thickness 0
    * draws nothing.
    */
   private static void drawEllipse(Graphics g, int x, int y, double radiusX, double radiusY, int color, int alpha, int thickness) {
      // The first point is angle 0, and step 24 (2*PI) closes the outline back onto it.
      int prevX = (int)radiusX + x;
      int prevY = y;

      for(int i = 1; i <= 24; ++i) {
         double angle = (double)i * 3.141592653589793D / 12.0D;
         int pointX = (int)(Math.cos(angle) * radiusX) + x;
         int pointY = y + (int)(Math.sin(angle) * radiusY);

         for(int line = 0; line < thickness; ++line) {
            g.drawLine(prevX, prevY + line, pointX, pointY + line, color, alpha);
         }

         prevX = pointX;
         prevY = pointY;
      }

   }

   /**
    * Draws a streak bowed upward by drop/10 at its middle, widening toward 'to', with a glow at
    * the end. With burst set, a ring and twelve sparks are added.
    */
   public static void drawStreak(Graphics g, int[] from, int[] to, int size, int drop, double progress, boolean burst, int color, int highlight) {
      int segments = 12;
      int prevX = from[0];
      int prevY = from[1];
      // The final half-width is size/32, floored at 3.
      int maxHalfWidth = Math.max(3, size / 32);

      for(int i = 1; i <= segments; ++i) {
         double t = (double)i / (double)segments;
         int pointX = (int)((double)from[0] + (double)(to[0] - from[0]) * t);
         int pointY = (int)((double)from[1] + (double)(to[1] - from[1]) * t - Math.sin(3.141592653589793D * t) * (double)drop / 10.0D);
         // The half-width grows linearly with t but never drops below 1 pixel.
         int halfWidth = Math.max(1, (int)((double)maxHalfWidth * t));
         // Quad edges are offset vertically only, so a steep streak looks thinner than a flat one.
         // Alpha climbs from 58 to 201 along the streak.
         g.fillQuad(prevX, prevY - halfWidth, pointX, pointY - halfWidth, pointX, pointY + halfWidth, prevX, prevY + halfWidth, color, i * 13 + 45);
         g.drawLine(prevX, prevY, pointX, pointY, highlight, 100 + i * 12);
         prevX = pointX;
         prevY = pointY;
      }

      g.fillCircle(to[0], to[1], Math.max(7, size / 15), color, 65, 0);
      g.fillCircle(to[0], to[1], Math.max(3, size / 35), highlight, 200, 0);
      // The ring widens much faster than it grows in height. It starts at 0.04 by 0.025 of size
      // and fades to 0 at progress 1.
      if(burst) {
         drawEllipse(g, to[0], to[1], (double)size * (progress * 0.25D + 0.04D), (double)size * (0.12D * progress + 0.025D), color, (int)((1.0D - progress) * 210.0D), 2);

         // Each spark turns 2.39996 radians further than the last. They travel outward, are
         // flattened to 0.7 vertically, and sink by progress squared times drop/18.
         for(int spark = 0; spark < 12; ++spark) {
            double angle = (double)spark * 2.39996D;
            double reach = (0.25D + progress) * (double)size / 4.0D;
            int sparkX = to[0] + (int)(Math.cos(angle) * reach);
            int sparkY = to[1] + (int)(Math.sin(angle) * reach * 0.7D + progress * progress * (double)drop / 18.0D);
            int tailX = sparkX - (int)(Math.cos(angle) * (double)size / 24.0D);
            int tailY = sparkY - (int)(Math.sin(angle) * (double)size / 24.0D);
            double fade = 1.0D - 0.7D * progress;
            g.drawLine(sparkX, sparkY, tailX, tailY, color, (int)(fade * 220.0D));
            drawGlowDot(g, sparkX, sparkY, Math.max(2, size / 80), spark % 3 == 0?highlight:color, (int)(fade * 230.0D));
         }
      }

   }

   /**
    * Draws 14 dots that spread out, rise and fade over 1100 ms inside the given box.
    */
   public static void drawSparkles(Graphics g, int x, int y, int width, int height, long time) {
      // Progress is capped at 1, so after 1100 ms the dots stay at their final spot with alpha 0.
      double progress = Math.min(1.0D, (double)time / 1100.0D);

      for(int i = 0; i < 14; ++i) {
         double angle = (double)i * 2.39996D;
         // The horizontal spread grows from 15% to 40% of width. The vertical swing stays at 25%
         // of height while the whole group rises by 30% of height.
         int sparkX = x + width / 2 + (int)(Math.cos(angle) * (double)width * (0.15D + progress * 0.25D));
         int sparkY = y + height / 2 + (int)(Math.sin(angle) * (double)height * 0.25D - (double)height * progress * 0.3D);
         drawGlowDot(g, sparkX, sparkY, Math.max(1, width / 100), i % 3 == 0?15908464:6675663, (int)((1.0D - progress) * 220.0D));
      }

   }

   /**
    * Draws a 1050 ms burst over a four-cornered area: a brief fill, an expanding ring, and six
    * flame shapes that rise and fall back.
    */
   public static void drawRisingFlame(Graphics g, int[] corner1, int[] corner2, int[] corner3, int[] corner4, long time, boolean friendly, int seed) {
      int duration = 1050;
      // After 1050 ms nothing is drawn.
      if(time <= (long)duration) {
         // A negative time is clamped to progress 0, so it draws the first frame.
         double progress = (double)Math.max(0L, time) / (double)duration;
         // The centre is the integer average of the four corners.
         int centerX = (corner1[0] + corner2[0] + corner3[0] + corner4[0]) / 4;
         int centerY = (corner1[1] + corner2[1] + corner3[1] + corner4[1]) / 4;
         int color = friendly?6675663:15908464;
         int alpha = (int)(240.0D * (1.0D - progress));
         // The area fill is shown only for the first 180 ms, at half of the fading alpha.
         if(time < 180L) {
            g.fillQuad(corner1[0], corner1[1], corner2[0], corner2[1], corner3[0], corner3[1], corner4[0], corner4[1], color, alpha / 2);
         }

         // The base radius is half the horizontal gap between corner2 and corner4, with a minimum
         // of 16.
         int radius = Math.max(16, Math.abs(corner2[0] - corner4[0]) / 2);
         // Lift height is 2 radii when friendly and 3 otherwise. It follows sin(PI*progress), so
         // flames peak halfway and are back down at the end.
         int rise = (friendly?2:3) * radius;
         double spread = (double)radius * progress;
         drawEllipse(g, centerX, centerY, 1.5D * spread, spread * 0.6D, color, alpha, 2);

         for(int i = 0; i < 6; ++i) {
            double angle = (double)i * 2.39996D + (double)seed;
            double reach = 1.4D * spread;
            int flameX = centerX + (int)(Math.cos(angle) * reach);
            int flameY = centerY + (int)(Math.sin(angle) * reach * 0.4D - (double)rise * Math.sin(3.141592653589793D * progress));
            // Example: radius 36 gives flameSize 4, so each flame reaches 12 pixels above its
            // point and 8 below.
            int flameSize = Math.max(3, radius / 9);
            int flameTop = flameY - flameSize * 3;
            int flameBottom = flameY + flameSize * 2;
            g.fillQuad(flameX - flameSize, flameY, flameX, flameTop, flameX + flameSize, flameY, flameX, flameBottom, color, alpha);
            g.drawLine(flameX, flameTop, flameX, flameY + flameSize, 16773848, alpha);
            // The tail line's end moves 10 pixels against the flame's angle and 5 flame sizes
            // below it.
            g.drawLine(flameX, flameBottom, flameX - (int)(Math.cos(angle) * 10.0D), flameY + flameSize * 5, color, alpha / 2);
         }
      }

   }

   /**
    * Draws a 23-frame (0..22) burst around (x, y) facing 'direction': an opening flash, a blade
    * that slides outward, and eight fanned sparks. With slashing set, two closing arcs, rings and
    * rising sparks are added. charged changes the ring colour and adds an inner ring.
    */
   public static void drawFaceIcon(Graphics g, int x, int y, int direction, int frame, boolean slashing, boolean charged, int mainColor, int lightColor) {
      int lastFrame = 22;
      int unit = 16;
      // Frames outside 0..22 draw nothing. 'time' below runs from 0 to 1 across these frames.
      if (frame >= 0 && frame <= lastFrame) {
         double progress = frame;
         double time = progress / (double)lastFrame;
         // Frames 0 to 4 show a fading flash and a cross three pixels thick.
         if (frame < 5) {
            double fade = 1.0D - progress / 5.0D;
            // Example: frame 0 gives radius (int)(35.2)+3 = 38, and frame 4 gives (int)(7.04)+3 =
            // 10.
            int radius = (int)(2.2D * (double)unit * fade) + 3;
            g.fillCircle(x, y, (int)((double)unit * 0.9D), 2752518, (int)(120.0D * fade), 0);
            g.fillCircle(x, y, (int)((double)unit * 0.7D), mainColor, (int)(170.0D * fade), 0);
            for (int i = -1; i <= 1; ++i) {
               int color = i == 0 ? 16774896 : lightColor;
               g.drawLine(x - radius, y + i, x + radius, y + i, color, (int)(fade * 250.0D));
               g.drawLine(x + i, y - radius / 2, x + i, y + radius / 2, color, (int)(fade * 220.0D));
            }
         }

         // Frames 0 to 11 show the blade, which moves 5.12 pixels per frame in 'direction' while
         // fading.
         if (frame < 12) {
            double fade = 1.0D - progress / 12.0D;
            // direction multiplies every offset, so 1 and -1 face opposite ways. Other values
            // would also scale the distances.
            int bladeX = x + (int)((double)unit * 0.8D + (double)(16 * frame) * 0.32D) * direction;
            // Despite its name, this value sets the blade's half-height, floored at 3.
            int gripHalfHeight = Math.max(3, (int)((double)unit * 0.36D));
            int bladeLength = (int)((double)unit * 1.7D) * direction;
            int bladeTip = bladeX - bladeLength;
            int bladeMid = bladeX - bladeLength / 2;
            // The handle lies behind x, and the blade tip sits 1.7 units back from bladeX toward
            // it.
            int handleX = x - (int)((double)unit * 0.6D) * direction;
            // Each part is drawn dark first, then in its own colour slightly inset, so the dark
            // layer shows as an outline.
            g.fillQuad(handleX, y - 3, bladeTip, y - 2, bladeTip, y + 2, handleX, y + 3, 2752518, (int)(150.0D * fade));
            g.fillQuad(handleX, y - 1, bladeTip, y - 1, bladeTip, y + 1, handleX, y + 1, 16763186, (int)(200.0D * fade));
            // Three nested quads (dark, main, light) shrink by about a pixel each, giving the
            // blade a lit edge.
            g.fillQuad(bladeX + direction * 2, y, bladeMid, y - gripHalfHeight - 2, bladeTip - direction, y, bladeMid, y + gripHalfHeight + 2, 2752518, (int)(210.0D * fade));
            g.fillQuad(bladeX + direction, y, bladeMid, y - gripHalfHeight - 1, bladeTip, y, bladeMid, y + gripHalfHeight + 1, mainColor, (int)(240.0D * fade));
            g.fillQuad(bladeX, y, bladeMid, y - gripHalfHeight + 1, bladeTip + direction, y, bladeMid, y + gripHalfHeight - 1, lightColor, (int)(235.0D * fade));
            g.drawLine(bladeTip, y, bladeX, y, 16774896, (int)(250.0D * fade));
            g.drawLine(bladeMid, y - gripHalfHeight, bladeX, y, lightColor, (int)(220.0D * fade));
            int tipX = bladeTip - direction * 2;
            g.drawLine(tipX, y - gripHalfHeight - 1, tipX, y + gripHalfHeight + 1, 16763186, (int)(230.0D * fade));
         }

         int i;
         // Eight sparks fan within 0.91 radians of the facing direction (3.5 steps of 0.26). They
         // move from 0.7 to 3.1 units out and sink by time squared times one unit.
         for(i = 0; i < 8; ++i) {
            double angle = (direction > 0 ? 0.0D : Math.PI) + ((double)i - 3.5D) * 0.26D;
            double trail = (0.7D + 2.4D * time) * (double)unit;
            int sparkX = x + (int)(Math.cos(angle) * trail);
            int sparkY = y + (int)(Math.sin(angle) * trail + 1.0D * time * time * (double)unit);
            int tailX = sparkX - (int)(Math.cos(angle) * (double)unit * 0.8D);
            int tailY = sparkY - (int)(Math.sin(angle) * (double)unit * 0.8D);
            int color = i % 2 == 0 ? 16774896 : 16763186;
            int alpha = (int)((1.0D - time) * 240.0D);
            // A dark copy one pixel lower acts as a drop shadow under each spark line.
            g.drawLine(sparkX, sparkY + 1, tailX, tailY + 1, 2752518, alpha);
            g.drawLine(sparkX, sparkY, tailX, tailY, color, alpha);
            int glow = i % 3 == 0 ? 16763186 : 16774896;
            g.fillRect(sparkX - 1, sparkY - 1, 3, 3, glow, alpha / 4);
            g.fillRect(sparkX, sparkY, 1, 1, glow, alpha);
         }

         // Slashing adds two mirrored arcs above and below y that meet at the front, plus rings
         // and rising sparks.
         if (slashing) {
            // The arcs close over the first 6 frames. Their height at the back shrinks from 1.6 to
            // 1.1 units (25.6 to 17.6 pixels).
            double open = Math.min(1.0D, (double)frame / 6.0D);
            int slashSide;
            // slashSide -1 draws the upper arc and 1 the lower.
            for(slashSide = -1; slashSide <= 1; slashSide += 2) {
               int prevSlashX = x - (int)(1.8D * (double)unit) * direction;
               int prevSlashY = y + slashSide * (int)((double)unit * (1.6D - open * 0.5D));
               // Each arc has seven parts from 1.8 units behind x to 0.9 units in front. The
               // height falls with 1 - t squared, so the arcs meet on y at the front.
               for(int part = 1; part <= 7; ++part) {
                  double t = (double)part / 7.0D;
                  int slashX = x - (int)(1.8D * (double)unit) * direction + (int)(2.7D * (double)unit * t) * direction;
                  int slashY = y + slashSide * (int)((double)unit * (1.6D - open * 0.5D) * (1.0D - t * t));
                  // Thickness tapers from 4 at the first part to 1 at the tip.
                  int thick = Math.max(1, (int)(1.0D + 4.0D * (1.0D - t)));
                  g.fillQuad(prevSlashX, prevSlashY - thick - 2, slashX, slashY - thick - 2, slashX, slashY + thick + 2, prevSlashX, prevSlashY + thick + 2, 2752518, (int)(190.0D * (1.0D - time)));
                  g.fillQuad(prevSlashX, prevSlashY - thick - 1, slashX, slashY - thick - 1, slashX, slashY + thick + 1, prevSlashX, prevSlashY + thick + 1, mainColor, (int)(235.0D * (1.0D - time)));
                  g.fillQuad(prevSlashX, prevSlashY - thick + 1, slashX, slashY - thick + 1, slashX, slashY + thick - 1, prevSlashX, prevSlashY + thick - 1, lightColor, (int)(230.0D * (1.0D - time)));
                  prevSlashX = slashX;
                  prevSlashY = slashY;
               }
            }

            // The ring grows from 0.7 to 3.3 units wide and is flattened to 0.45. A dark copy one
            // pixel lower sits beneath it.
            double ringRadius = (double)unit * (0.7D + 2.6D * time);
            drawEllipse(g, x, y + 1, ringRadius, ringRadius * 0.45D, 2752518, (int)(160.0D * (1.0D - time)), 2);
            drawEllipse(g, x, y, ringRadius, ringRadius * 0.45D, charged ? 16763186 : mainColor, (int)(230.0D * (1.0D - time)), 2);
            if (charged) {
               drawEllipse(g, x, y, (double)unit * (0.35D + 1.7D * time), (double)unit * (0.35D + 1.7D * time) * 0.45D, lightColor, (int)(190.0D * (1.0D - time)), 1);
            }

            for(i = 0; i < 6; ++i) {
               // Each spark rises through a 60-step cycle advanced 7 per frame and fades as it
               // climbs. The i*37 offset staggers them.
               double rise = (double)((frame * 7 + i * 37) % 60) / 60.0D;
               int sparkX = x + (int)(Math.sin((double)i * 2.1D) * (double)unit * 1.3D);
               int sparkY = y - (int)(rise * (double)unit * 2.6D);
               int glow = i % 2 == 0 ? 16763186 : 16774896;
               g.fillRect(sparkX - 1, sparkY - 1, 3, 3, glow, (int)((1.0D - time) * 220.0D * (1.0D - rise)) / 4);
               g.fillRect(sparkX, sparkY, 1, 1, glow, (int)((1.0D - time) * 220.0D * (1.0D - rise)));
            }
         }

      }
   }

   /**
    * Only indices 16 and 17 draw anything. They draw a streak from table point 15 to the chosen
    * point, and 17 adds the burst.
    */
   public static void drawBadge(Graphics g, int index, boolean mirrored, int x, int y, int width, int height, int skew, double progress) {
      if(index == 16 || index == 17) {
         int[] target = projectPoint(index, mirrored, x, y, width, height, skew);
         int[] origin = projectPoint(15, mirrored, x, y, width, height, skew);
         // width is passed as the streak size and height as its drop.
         drawStreak(g, origin, target, width, height, progress, index == 17, 6675663, 15728628);
      }

   }

   /**
    * Draws a fully grown arced branch with a glowing end. With burst set, a flash line along the
    * beam and seven falling diamonds are added, and they fade with progress.
    */
   public static void drawBeam(Graphics g, int[] from, int[] to, int size, int drop, double progress, boolean burst, int color, int highlight) {
      // progress does not limit the branch: it is always drawn complete, at full fade and with an
      // arc of drop/8.
      drawBranch(g, from, to, size, drop / 8, 1.0D, color, highlight, 1.0D);
      g.fillCircle(to[0], to[1], Math.max(4, size / 24), color, 70, 0);
      g.fillCircle(to[0], to[1], Math.max(2, size / 44), highlight, 240, 0);
      // Length is floored at 1 so coincident endpoints do not divide by zero.
      if(burst) {
         double dx = (double)(to[0] - from[0]);
         double dy = (double)(to[1] - from[1]);
         double length = Math.max(1.0D, Math.hypot(dx, dy));
         int alpha = (int)(245.0D * (1.0D - progress));
         // the reach is truncated to whole pixels before scaling the direction
         double reach = (double)(int)((double)size * (0.22D * progress + 0.2D));
         double stepX = dx / length * reach;
         double stepY = dy / length * reach;
         // The flash line starts 0.6 reach behind the end and runs one reach past it, along the
         // beam's direction.
         int startX = to[0] - (int)(stepX * 0.6D);
         int startY = to[1] - (int)(stepY * 0.6D);
         int endX = to[0] + (int)stepX;
         int endY = to[1] + (int)stepY;
         // A colour copy one pixel lower, at three quarters alpha, sits under the highlight line.
         g.drawLine(startX, startY + 1, endX, endY + 1, color, alpha * 3 / 4);
         g.drawLine(startX, startY, endX, endY, highlight, alpha);

         // The diamonds spread out with progress, are flattened to 0.6 vertically, and sink by
         // progress squared times drop/10.
         for(int i = 0; i < 7; ++i) {
            double angle = (double)i * 2.39996D;
            double radius = (progress + 0.12D) * (double)size / 4.5D;
            int sparkX = to[0] + (int)(Math.cos(angle) * radius);
            int sparkY = to[1] + (int)(Math.sin(angle) * radius * 0.6D + progress * progress * (double)drop / 10.0D);
            drawDiamond(g, sparkX, sparkY, Math.max(2, size / 48), i % 3 == 0?highlight:color, (int)((1.0D - 0.75D * progress) * 235.0D));
         }
      }

   }

   /**
    * Draws a pulsing four-cornered area with its outline, an inner pattern chosen by friendly, and
    * three rising dots.
    */
   public static void drawSquareFrame(Graphics g, int[] corner1, int[] corner2, int[] corner3, int[] corner4, boolean friendly, long time, int seed) {
      int centerX = (corner1[0] + corner2[0] + corner3[0] + corner4[0]) / 4;
      int centerY = (corner1[1] + corner2[1] + corner3[1] + corner4[1]) / 4;
      int color = friendly?6675663:15908464;
      // Fill alpha swings between 50 and 110 on a period of about 942 ms (2*PI*150).
      int fillAlpha = 50 + (int)((Math.sin((double)time / 150.0D) + 1.0D) * 30.0D);
      g.fillQuad(corner1[0], corner1[1], corner2[0], corner2[1], corner3[0], corner3[1], corner4[0], corner4[1], color, fillAlpha);
      g.drawLine(corner1[0], corner1[1], corner2[0], corner2[1], color, 210);
      g.drawLine(corner2[0], corner2[1], corner3[0], corner3[1], color, 210);
      g.drawLine(corner3[0], corner3[1], corner4[0], corner4[1], color, 210);
      g.drawLine(corner4[0], corner4[1], corner1[0], corner1[1], color, 210);
      // i first holds the x of the first edge midpoint and then becomes the dot counter.
      int i;
      int mid1Y;
      int mid2X;
      int mid2Y;
      int mid3X;
      int mid3Y;
      int mid4X;
      int mid4Y;
      // Friendly areas get an inner diamond joining the four edge midpoints.
      if(friendly) {
         i = (corner1[0] + corner2[0]) / 2;
         mid1Y = (corner1[1] + corner2[1]) / 2;
         mid2X = (corner2[0] + corner3[0]) / 2;
         mid2Y = (corner2[1] + corner3[1]) / 2;
         mid3X = (corner3[0] + corner4[0]) / 2;
         mid3Y = (corner3[1] + corner4[1]) / 2;
         mid4X = (corner4[0] + corner1[0]) / 2;
         mid4Y = (corner4[1] + corner1[1]) / 2;
         g.drawLine(i, mid1Y, mid2X, mid2Y, color, 190);
         g.drawLine(mid2X, mid2Y, mid3X, mid3Y, color, 190);
         g.drawLine(mid3X, mid3Y, mid4X, mid4Y, color, 190);
         g.drawLine(mid4X, mid4Y, i, mid1Y, color, 190);
      } else {
         g.drawLine(corner1[0], corner1[1], corner3[0], corner3[1], color, 125);
         g.drawLine(corner2[0], corner2[1], corner4[0], corner4[1], color, 125);
      }

      for(i = 0; i < 3; ++i) {
         // Each dot repeats every 900 ms. Dots are offset by 321 ms each and seed by 73 ms per
         // unit, and they rise 40 pixels while fading from 220 to 0.
         double phase = (double)(((long)i * 321L + time + (long)seed * 73L) % 900L) / 900.0D;
         // The sideways offset is up to 20% of the horizontal gap between corner2 and corner4, and
         // is fixed for a given seed.
         int dotX = centerX + (int)(Math.sin((double)seed + (double)i * 4.7D) * (double)Math.abs(corner2[0] - corner4[0]) * 0.2D);
         int dotY = centerY - (int)(40.0D * phase);
         drawGlowDot(g, dotX, dotY, 2, color, (int)((1.0D - phase) * 220.0D));
      }

   }

   /**
    * Draws the first progress*12 of twelve segments of an arc from 'from' to 'to', bowed up by
    * 'arc' pixels. It returns the last point drawn, or 'from' when no segment fits.
    */
   private static int[] drawBranch(Graphics g, int[] from, int[] to, int size, int arc, double progress, int color, int highlight, double fade) {
      int segments = 12;
      int prevX = from[0];
      int prevY = from[1];
      // The peak half-width is size/28, floored at 2.
      int maxHalfWidth = Math.max(2, size / 28);
      int prevHalfWidth = 0;

      // The epsilon keeps a segment whose limit lands exactly on a whole number. Example: progress
      // 7/12 times 12 may come out just under 7.0, and segment 7 would otherwise be dropped.
      for(int i = 1; i <= segments && (double)i <= progress * (double)segments + 1.0E-9D; ++i) {
         double t = (double)i / (double)segments;
         int pointX = (int)((double)from[0] + (double)(to[0] - from[0]) * t);
         int pointY = (int)((double)from[1] + (double)(to[1] - from[1]) * t - Math.sin(t * 3.141592653589793D) * (double)arc);
         // Width follows sin(0.92*PI*t). It peaks just past the middle and narrows to about a
         // quarter of the peak at the end instead of to zero.
         int halfWidth = (int)Math.round((double)maxHalfWidth * Math.sin(t * 3.141592653589793D * 0.92D));
         // fade scales segment alpha, which rises from 46 to 167 along the branch at full fade.
         g.fillQuad(prevX, prevY - prevHalfWidth, pointX, pointY - halfWidth, pointX, pointY + halfWidth, prevX, prevY + prevHalfWidth, color, (int)((double)(i * 11 + 35) * fade));
         g.drawLine(prevX, prevY, pointX, pointY, highlight, (int)((double)(i * 10 + 130) * fade));
         prevHalfWidth = halfWidth;
         prevX = pointX;
         prevY = pointY;
      }

      // The returned tip lets callers mark the growing front of the stroke.
      return new int[]{prevX, prevY};
   }

}
