/*
 * Produces animated copies of sprites in which a sweeping band of bright pixels is repainted in
 * one fixed colour. For each sprite object it finds once the pixels at or above the 88th luminance
 * percentile, leaving out zero and yellowish values. Each of those pixels gets a diagonal weight.
 * apply(sprite, phase), with phase 0..39, paints the pixels whose weight matches the phase.
 * getTileIndex turns a clock value into such a phase, and each cached entry reuses its last
 * rendered image.
 */
package orsc;

import graphics.Sprite;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

public final class RecipeDatabase {
   /**
    * Keyed by sprite identity, not equality, and emptied all at once when 64 sprites are cached.
    */
   private final Map cache = new IdentityHashMap();

   private static Sprite applyHighlight(Sprite sprite, Highlight hl, int time) {
      // Works on a clone so the source sprite's pixels stay unchanged; the copy keeps the offset,
      // shift flag, full size and anchor.
      int[] pixels = (int[])sprite.getPixels().clone();

      for(int i = 0; i < hl.indices.length; ++i) {
         if (matchesPhase(hl.weights[i], time)) {
            pixels[hl.indices[i]] = 16642126;
         }
      }

      Sprite o = new Sprite(pixels, sprite.getWidth(), sprite.getHeight());
      o.setOffset(sprite.getOffsetX(), sprite.getOffsetY());
      o.setRequiresShift(sprite.requiresShift());
      o.setFullSize(sprite.getFullWidth(), sprite.getFullHeight());
      o.setAnchor(sprite.getAnchorX(), sprite.getAnchorY());
      return o;
   }

   private static boolean isHighlightable(int value) {
      return value != 0 && !isYellow(value);
   }

   static boolean isYellow(int value) {
      return (value >> 16 & 255) > 200 && (value >> 8 & 255) > 140 && (value & 255) < 20;
   }

   static boolean matchesPhase(double value, int phase) {
      // True when the fractional part of value - phase/40 is below 0.1: value 0.5 matches phases
      // 17 to 20 (phase 18 gives 0.05) but not 16, which gives exactly 0.1.
      double a = value - (double)phase / 40.0;
      return a - Math.floor(a) < 0.1;
   }

   static double luminance(int value) {
      return 0.299 * (double)(value >> 16 & 255) + 0.587 * (double)(value >> 8 & 255) + 0.114 * (double)(value & 255);
   }

   private static Highlight highlightFor(Sprite sprite) {
      Highlight o = computeHighlight(sprite, false);
      // If nothing qualifies, a second pass leaves pixels already in the highlight colour out of
      // the percentile, so a threshold set by them no longer excludes every other pixel.
      return o.indices.length > 0 ? o : computeHighlight(sprite, true);
   }

   private static Highlight computeHighlight(Sprite o, boolean once) {
      int width = o.getWidth();
      int height = o.getHeight();
      int[] pixels = o.getPixels();
      double[] values = new double[pixels.length];
      int count = 0;

      int i;
      for(i = 0; i < pixels.length; ++i) {
         if (isHighlightable(pixels[i]) && (!once || pixels[i] != 16642126)) {
            values[count++] = luminance(pixels[i]);
         }
      }

      if (count == 0) {
         return new Highlight(new int[0], new double[0]);
      } else {
         // Only pixels at or above the 88th luminance percentile are highlighted.
         double[] sorted = Arrays.copyOf(values, count);
         Arrays.sort(sorted);
         // Linearly interpolated percentile: count 11 gives position 8.8 and threshold sorted[8] +
         // 0.8 * (sorted[9] - sorted[8]).
         double position = 0.88 * (double)(count - 1);
         int left = (int)Math.floor(position);
         int right = Math.min(left + 1, count - 1);
         double threshold = sorted[left] + (sorted[right] - sorted[left]) * (position - (double)left);
         int[] indices = new int[count];
         double[] weights = new double[count];
         int index = 0;

         for(i = 0; i < pixels.length; ++i) {
            if (isHighlightable(pixels[i]) && pixels[i] != 16642126 && !(luminance(pixels[i]) < threshold)) {
               int x = i % width;
               int y = i / width;
               indices[index] = i;
               // Weight grows downward and, at 0.3 of that rate, rightward: 0 at top-left and 1.3
               // at bottom-right; max(1, ...) avoids dividing by zero for one-pixel dimensions.
               weights[index] = (double)y / (double)Math.max(1, height - 1) + 0.3 * (double)x / (double)Math.max(1, width - 1);
               ++index;
            }
         }

         return new Highlight(Arrays.copyOf(indices, index), Arrays.copyOf(weights, index));
      }
   }

   public static int getTileIndex(long worldTime) {
      return (int)(Math.max(0L, worldTime) / 55L % 40L);
   }

   public Sprite apply(Sprite sprite, int time) {
      if (sprite == null || time < 0 || time >= 40 || sprite.getPixels() == null || sprite.getWidth() <= 0 || sprite.getHeight() <= 0 || sprite.getPixels().length != sprite.getWidth() * sprite.getHeight()) {
         return sprite;
      } else {
         Highlight hl = (Highlight)this.cache.get(sprite);
         if (hl == null) {
            if (this.cache.size() >= 64) {
               this.cache.clear();
            }

            hl = highlightFor(sprite);
            this.cache.put(sprite, hl);
         }

         // A sprite with nothing to highlight is returned as is; otherwise repeated calls with the
         // same phase return the same image object.
         if (hl.indices.length == 0) {
            return sprite;
         } else {
            if (hl.phase != time) {
               hl.image = applyHighlight(sprite, hl, time);
               hl.phase = time;
            }

            return hl.image;
         }
      }
   }

   private static final class Highlight {
      final int[] indices;
      final double[] weights;
      Sprite image;
      /**
       * -1 forces a render on first use.
       */
      int phase = -1;

      Highlight(int[] indices, double[] weights) {
         this.indices = indices;
         this.weights = weights;
      }
   }
}
