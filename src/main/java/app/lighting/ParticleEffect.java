/*
 * Immutable presets that paint a packed-RGB buffer: a vertical three-color gradient, optional
 * hash-placed sparkles, and a glow band that fades downward from the top row. drawBackground fills
 * each row with a single color and then calls drawSparkles when sparkle is set. drawGlow
 * alpha-blends a number of rows that depends on the requested percent. Sparkle positions depend
 * only on the index hash and the scroll value, so they stay fixed from frame to frame until scroll
 * changes. contains tests a point against the inclusive bounds.
 */
package app.lighting;

// Decorative particle/glow preset.
public final class ParticleEffect {
   private final int colorTop;
   private final int colorMid;
   private final int colorBottom;
   private final int glowColor;
   private final int glowTint;
   /**
    * Number of glow rows drawn at 100 percent.
    */
   private final int glowStrength;
   /**
    * Used by drawGlow as the alpha of the top glow row, out of 256.
    */
   private final int sparkCount;
   private final boolean sparkle;
   public final int minX;
   public final int maxX;
   public final int minY;
   public final int maxY;
   public final boolean highlight;
   public static final ParticleEffect PRESET_DEFAULT = new ParticleEffect(
      192, 335, 768, 911, 460303, 2758978, 722964, 3876440, 4862064, 38, 150, false, false
   );
   /**
    * colorTop of -1 makes drawBackground draw nothing for this preset.
    */
   public static final ParticleEffect PRESET_WIDE = new ParticleEffect(
      192, 335, 3600, 3743, -1, -1, 722964, 1773358, 3021386, 45, 170, false, false
   );
   public static final ParticleEffect PRESET_GLOW = new ParticleEffect(
      48, 143, 816, 911, 1378867, 5913244, 2758233, 3810408, 7229620, 30, 96, true, true
   );

   /**
    * The parameter order differs from the field order: the bounds come first and highlight comes
    * last.
    */
   private ParticleEffect(
      int minX,
      int maxX,
      int minY,
      int maxY,
      int colorTop,
      int colorMid,
      int colorBottom,
      int glowColor,
      int glowTint,
      int glowStrength,
      int sparkCount,
      boolean sparkle,
      boolean highlight
   ) {
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
      this.colorTop = colorTop;
      this.colorMid = colorMid;
      this.colorBottom = colorBottom;
      this.glowColor = glowColor;
      this.glowTint = glowTint;
      this.glowStrength = glowStrength;
      this.sparkCount = sparkCount;
      this.sparkle = sparkle;
      this.highlight = highlight;
   }

   public boolean contains(int x, int y) {
      return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY;
   }

   // 24-bit RGB blend: step=0 yields `from`, step=steps yields `to`.
   // Channels truncate toward zero.
   private static int blendColors(int from, int to, int step, int steps) {
      int fromRed = from >> 16 & 255;
      // For example, blending from red 0 to red 255 at step 1 of 2 gives 127.
      int red = fromRed + ((to >> 16 & 255) - fromRed) * step / steps;
      int fromGreen = from >> 8 & 255;
      int green = fromGreen + ((to >> 8 & 255) - fromGreen) * step / steps;
      int fromBlue = from & 255;
      int blue = fromBlue + ((to & 255) - fromBlue) * step / steps;
      return red << 16 | green << 8 | blue;
   }

   // Scatters hash-placed sparkle pixels over the background.
   private static void drawSparkles(int[] pixels, int stride, int width, int height, int scroll, int twinkle) {
      if (width >= 8 && height >= 8) {
         // Sparks are spread over four screen widths, so roughly a quarter of them land on screen.
         // Scroll shifts them, e.g. width 100 and scroll 128 give offset 200, which moves x 250 to
         // x 50.
         int span = width * 4;
         int offset = (scroll & 255) * span >> 8;
         // At least 64 sparks, or one per 225 pixels, e.g. 400 sparks for 300×300.
         int count = Math.max(64, width * height / 225);

         for(int index = 0; index < count; ++index) {
            int seed = hash(index * -1640531535 + 1663821227);
            // The unsigned shift keeps the value non-negative before the modulo.
            int sparkX = (seed >>> 1) % span;
            sparkX = (offset + sparkX) % span;
            if (sparkX < width) {
               seed = hash(seed ^ -2048144789);
               int sparkY = (seed >>> 1) % height;
               seed = hash(seed + 668265263);
               int level = 110 + (seed >>> 8 & 127);
               // One spark in four twinkles: pulse forms a 0..31 triangle wave, scaling the level
               // between 40/72 and 71/72.
               if ((seed & 3) == 0) {
                  int pulse = twinkle + (seed >>> 16) & 63;
                  if (pulse >= 32) {
                     pulse = 63 - pulse;
                  }

                  level = level * (40 + pulse) / 72;
               }

               // Two hash bits set the hue: 3 reduces both red and green, 2 reduces only green,
               // and blue is always raised by 24, capped at 255.
               int hue = seed >>> 24 & 3;
               int red = hue == 3 ? level * 3 / 4 : level;
               int green = hue >= 2 ? level * 7 / 8 : level;
               int blue = Math.min(255, level + 24);
               blendPixel(pixels, stride, sparkX, sparkY, red, green, blue, 256);
               // One spark in sixteen also gets a four-neighbor cross at alpha 110; the edge
               // checks keep the neighbors inside the buffer.
               if ((seed >>> 4 & 15) == 0 && sparkX > 0 && sparkY > 0 && sparkX < width - 1 && sparkY < height - 1) {
                  blendPixel(pixels, stride, sparkX - 1, sparkY, red, green, blue, 110);
                  blendPixel(pixels, stride, sparkX + 1, sparkY, red, green, blue, 110);
                  blendPixel(pixels, stride, sparkX, sparkY - 1, red, green, blue, 110);
                  blendPixel(pixels, stride, sparkX, sparkY + 1, red, green, blue, 110);
               }
            }
         }
      }
   }

   /**
    * Alpha runs from 0 to 256, where 256 replaces the pixel outright. Each channel is (old × (256
    * − alpha) + new × alpha) >> 8, and the top byte is dropped.
    */
   private static void blendPixel(int[] pixels, int stride, int x, int y, int red, int green, int blue, int alpha) {
      int offset = y * stride + x;
      int color = pixels[offset];
      int inverse = 256 - alpha;
      pixels[offset] = (color >> 16 & 255) * inverse + red * alpha >> 8 << 16 | (color >> 8 & 255) * inverse + green * alpha >> 8 << 8 | (color & 255) * inverse + blue * alpha >> 8;
   }

   public void drawBackground(int[] pixels, int stride, int width, int height, int scroll, int twinkle) {
      if (this.colorTop != -1) {
         // For example, height 200 gives 110 rows blended from top to mid and 90 rows from mid to
         // bottom.
         int split = height * 55 / 100;

         for(int row = 0; row < height; ++row) {
            int color;
            if (row < split) {
               color = blendColors(this.colorTop, this.colorMid, row, split);
            } else {
               color = blendColors(this.colorMid, this.colorBottom, row - split, Math.max(1, height - split));
            }

            int rowOffset = row * stride;

            for(int column = 0; column < width; ++column) {
               pixels[rowOffset + column] = color;
            }
         }

         if (this.sparkle) {
            drawSparkles(pixels, stride, width, height, scroll, twinkle);
         }

      }
   }

   /**
    * Mixes the bits with three xor-shifts and two multiplies, so the same input always gives the
    * same output.
    */
   private static int hash(int value) {
      value = (value ^ value >>> 16) * 2146121005;
      value = (value ^ value >>> 15) * -2073254261;
      value ^= value >>> 16;
      return value;
   }

   /**
    * Blends glowStrength × percent / 100 rows from the top of the buffer. Alpha falls
    * quadratically with distance from the top: for the default preset at 100 percent, row 0 gets
    * 150 and row 19 gets 150 × 361 / 1444 = 37.
    */
   public void drawGlow(int[] pixels, int stride, int width, int percent, int phase) {
      int rows = this.glowStrength * percent / 100;
      if (rows > 0) {
         for(int row = 0; row < rows; ++row) {
            int remaining = rows - row;
            int alpha = this.sparkCount * remaining * remaining / (rows * rows);
            // phase + 7 per row, folded into a 0..127 triangle, offsets the color shift from row
            // to row; since the ramp stops at 127 of 255, a row moves at most about halfway toward
            // glowTint.
            int ramp = phase + row * 7 & 255;
            if (ramp >= 128) {
               ramp = 255 - ramp;
            }

            int color = blendColors(this.glowColor, this.glowTint, ramp, 255);
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            int blue = color & 255;
            int inverse = 256 - alpha;
            int rowOffset = row * stride;

            for(int column = 0; column < width; ++column) {
               int newRed = (pixels[rowOffset + column] >> 16 & 255) * inverse + red * alpha >> 8;
               int newGreen = (pixels[rowOffset + column] >> 8 & 255) * inverse + green * alpha >> 8;
               int newBlue = (pixels[rowOffset + column] & 255) * inverse + blue * alpha >> 8;
               pixels[rowOffset + column] = newRed << 16 | newGreen << 8 | newBlue;
            }
         }

      }
   }
}
