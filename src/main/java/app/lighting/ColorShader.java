/*
 * Builds per-table, per-level color lookup tables and uses them to brighten and tint spans of
 * packed RGB pixels in place. rebuildTables fills six 9×256 tables from the LightSources color,
 * brightness and scale of each table. Levels at or below minTint become zero, and levels above it
 * are stretched back over 0..255. use and setMaxLevel call rebuildTables only when their setting
 * actually changes. shadeRun and shadeRunBlend step a fixed-point intensity across a span in
 * chunks of 1<<shift pixels, turn it into a table level, and pass each chunk to shadeRange.
 * shadeRange applies the chosen factors and offsets to each pixel.
 */
package app.lighting;

// Per-pixel ambient/lighting color-table builder and range shading.
abstract class ColorShader {
   /**
    * Percent multiplier applied in scaleFull, so it scales the gray-weighted tables; set by use.
    */
   static int pitchScale;
   /**
    * Percent multiplier applied in scaleStrength, so it scales the flat offset tables.
    */
   static int brightness;
   /**
    * Picks the shadeRange path: 256 or more uses gray-only weighting with a repeat cache, while
    * lower values split each factor between the pixel's own channel and its gray.
    */
   static int tintLevel;
   /**
    * Table levels at or below this become zero, and shading runs below it are skipped; setMaxLevel
    * keeps it in 0..128.
    */
   static int minTint;
   static int minBright;
   static int spareFactor;
   /**
    * Indexed [table][level]; each entry is a factor in 1/256 units that shadeRange multiplies by
    * the pixel's gray value.
    */
   static final int[][] redTable;
   static final int[][] greenTable;
   static final int[][] blueTable;
   /**
    * Indexed [table][level]; each entry is a flat amount added to a channel after the gray term.
    */
   static final int[][] redMix;
   static final int[][] greenMix;
   static final int[][] blueMix;
   /**
    * One packed RGB per table, with each 0..1000 color component mapped to 0..255.
    */
   static final int[] presetTint;
   /**
    * 16.16 divisors indexed by a channel value from 0 to 2047, filled in the static initializer.
    */
   static final int[] lightRamp;
   /** The Soft and Full presets: {pitchScale, brightness}. */
   static final int[] soft = {44, 36};
   static final int[] full = {66, 55};

   /** Switches to a preset, rebuilding the tables when it differs from the current one. */
   static void use(int[] preset) {
      // Comparing both values skips the full table rebuild when the preset is already active.
      if (pitchScale != preset[0] || brightness != preset[1]) {
         pitchScale = preset[0];
         brightness = preset[1];
         rebuildTables();
      }
   }

   /**
    * Integer division is applied left to right after each step, e.g. level 255, color 1000,
    * strength 100, brightness 55 gives 255, then 255, then 140.
    */
   static int scaleStrength(int color, int strength, int level) {
      return level * color / 1000 * strength / 100 * brightness / 100;
   }

   /**
    * Rewrites pixels[start, end) in place, using gray = (r + 2g + b) / 4 per pixel. The written
    * value holds only the 24 RGB bits, so any top byte is dropped.
    */
   private static void shadeRange(
      int[] pixels,
      int start,
      int end,
      int redTint,
      int greenTint,
      int blueTint,
      int redAdd,
      int greenAdd,
      int blueAdd
   ) {
      int tint = tintLevel;
      if (tint >= 256) {
         // Inverting the first pixel guarantees a mismatch, so the first pixel is always computed;
         // after that, runs of identical input pixels reuse lastOut.
         int lastIn = ~pixels[start];
         int lastOut = 0;

         for(; start < end; ++start) {
            int color = pixels[start];
            if (color != lastIn) {
               int red = color >> 16 & 255;
               int green = color >> 8 & 255;
               int blue = color & 255;
               int gray = red + green + green + blue >> 2;
               int newRed = red + (gray * redTint >> 8) + redAdd;
               int newGreen = green + (gray * greenTint >> 8) + greenAdd;
               int newBlue = blue + (gray * blueTint >> 8) + blueAdd;
               // Masking with -256 is nonzero whenever any channel lies outside 0..255.
               if (((newRed | newGreen | newBlue) & -256) != 0) {
                  // Rescale so the brightest channel fits back into 0..255.
                  int peak;
                  if (newRed > newGreen) {
                     if (newRed > newBlue) {
                        peak = newRed;
                     } else {
                        peak = newBlue;
                     }
                  } else if (newGreen > newBlue) {
                     peak = newGreen;
                  } else {
                     peak = newBlue;
                  }

                  // Peaks of 2048 or more use the last entry. For example, peak 300 gives scale
                  // 55706, and 300 × 55706 >> 16 = 255.
                  int scale = lightRamp[peak >= 2048 ? 2047 : peak];
                  newRed = newRed * scale >> 16;
                  newGreen = newGreen * scale >> 16;
                  newBlue = newBlue * scale >> 16;
               }

               lastOut = newRed << 16 | newGreen << 8 | newBlue;
               lastIn = color;
            }

            pixels[start] = lastOut;
         }
      } else {
         // Splits each factor by weight, e.g. tint 128 and redTint 100 give redOwn 50 and redGray
         // 50.
         int inverse = 256 - tint;
         int redOwn = redTint * inverse >> 8;
         int redGray = redTint * tint >> 8;
         int greenOwn = greenTint * inverse >> 8;
         int greenGray = greenTint * tint >> 8;
         int blueOwn = inverse * blueTint >> 8;
         int blueGray = tint * blueTint >> 8;

         for(; start < end; ++start) {
            int color = pixels[start];
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            int blue = color & 255;
            int gray = red + green + green + blue >> 2;
            int newRed = red + (red * redOwn + gray * redGray >> 8) + redAdd;
            int newGreen = green + (green * greenOwn + gray * greenGray >> 8) + greenAdd;
            int newBlue = blue + (blue * blueOwn + gray * blueGray >> 8) + blueAdd;
            if (((newRed | newGreen | newBlue) & -256) != 0) {
               // Rescale so the brightest channel fits back into 0..255.
               int peak;
               if (newRed > newGreen) {
                  if (newRed > newBlue) {
                     peak = newRed;
                  } else {
                     peak = newBlue;
                  }
               } else if (newGreen > newBlue) {
                  peak = newGreen;
               } else {
                  peak = newBlue;
               }

               int scale = lightRamp[peak >= 2048 ? 2047 : peak];
               newRed = newRed * scale >> 16;
               newGreen = newGreen * scale >> 16;
               newBlue = newBlue * scale >> 16;
            }

            pixels[start] = newBlue | (newRed << 16 | newGreen << 8);
         }
      }
   }

   /**
    * Same left-to-right integer steps as scaleStrength, but with level × 4 and pitchScale. For
    * example, level 255, color 1000, strength 100 and pitchScale 66 give 673, about 2.6 times the
    * gray value after the >> 8 in shadeRange.
    */
   static int scaleFull(int color, int strength, int level) {
      return level * 4 * color / 1000 * strength / 100 * pitchScale / 100;
   }

   /**
    * Returns how many pixels were shaded. Each chunk of up to 1<<shift pixels uses one level,
    * taken as (intensity >> 8) × factor >> 8. For example, intensity 65536 with factor 128 gives
    * level 128. Intensity advances by intensityStep per pixel, applied once per chunk.
    */
   static int shadeRun(
      int[] pixels, int start, int length, int intensity, int intensityStep, int tableIndex, int factor, int shift
   ) {
      if (length <= 0) {
         return 0;
      } else {
         int[] redTints = redTable[tableIndex];
         int[] greenTints = greenTable[tableIndex];
         int[] blueTints = blueTable[tableIndex];
         int[] redAdds = redMix[tableIndex];
         int[] greenAdds = greenMix[tableIndex];
         int[] blueAdds = blueMix[tableIndex];
         int end = start + length;
         int maxRun = 1 << shift;
         int step = intensityStep << shift;
         int threshold = minTint;
         int shaded = 0;

         while(start < end) {
            int run = end - start;
            if (run > maxRun) {
               run = maxRun;
            }

            int level = (intensity >> 8) * factor >> 8;
            // Chunks below the threshold are left untouched and are not counted; levels above 255
            // are capped so they index the 256-entry tables.
            if (level >= threshold) {
               if (level > 255) {
                  level = 255;
               }

               shadeRange(pixels, start, start + run, redTints[level], greenTints[level], blueTints[level], redAdds[level], greenAdds[level], blueAdds[level]);
               shaded += run;
            }

            start += run;
            intensity += step;
         }

         return shaded;
      }
   }

   /**
    * Like shadeRun, but with two intensity ramps, each with its own table and factor. A chunk is
    * shaded when either level reaches minTint, and the entries from both tables are summed for
    * that chunk.
    */
   static int shadeRunBlend(
      int[] pixels,
      int start,
      int length,
      int firstIntensity,
      int firstStep,
      int firstTable,
      int firstFactor,
      int secondIntensity,
      int secondStep,
      int secondTable,
      int secondFactor,
      int shift
   ) {
      if (length <= 0) {
         return 0;
      } else {
         int end = start + length;
         int maxRun = 1 << shift;
         int firstDelta = firstStep << shift;
         int secondDelta = secondStep << shift;
         int threshold = minTint;
         int shaded = 0;

         while(start < end) {
            int run = end - start;
            if (run > maxRun) {
               run = maxRun;
            }

            int firstLevel = (firstIntensity >> 8) * firstFactor >> 8;
            int secondLevel = (secondIntensity >> 8) * secondFactor >> 8;
            if (firstLevel >= threshold || secondLevel >= threshold) {
               // Both levels are clamped because only one of them needs to pass the threshold, so
               // the other may be negative or above 255.
               if (firstLevel < 0) {
                  firstLevel = 0;
               }

               if (secondLevel < 0) {
                  secondLevel = 0;
               }

               if (firstLevel > 255) {
                  firstLevel = 255;
               }

               if (secondLevel > 255) {
                  secondLevel = 255;
               }

               shadeRange(
                  pixels,
                  start,
                  start + run,
                  redTable[firstTable][firstLevel] + redTable[secondTable][secondLevel],
                  greenTable[firstTable][firstLevel] + greenTable[secondTable][secondLevel],
                  blueTable[firstTable][firstLevel] + blueTable[secondTable][secondLevel],
                  redMix[firstTable][firstLevel] + redMix[secondTable][secondLevel],
                  greenMix[firstTable][firstLevel] + greenMix[secondTable][secondLevel],
                  blueMix[firstTable][firstLevel] + blueMix[secondTable][secondLevel]
               );
               shaded += run;
            }

            start += run;
            firstIntensity += firstDelta;
            secondIntensity += secondDelta;
         }

         return shaded;
      }
   }

   /**
    * Raises each channel toward the preset's channel by amount/256 and never lowers it. For
    * example, blue 100, tint blue 200 and amount 128 give 150. When presetIndex is 0 or amount is
    * not positive, the color is returned unchanged, top byte included.
    */
   static int applyTint(int color, int presetIndex, int amount) {
      if (amount > 0 && presetIndex > 0) {
         if (amount > 256) {
            amount = 256;
         }

         int tint = presetTint[presetIndex];
         int red = color >> 16 & 255;
         int green = color >> 8 & 255;
         int blue = color & 255;
         int tintRed = tint >> 16 & 255;
         int tintGreen = tint >> 8 & 255;
         int tintBlue = tint & 255;
         if (tintBlue > blue) {
            blue += (tintBlue - blue) * amount >> 8;
         }

         if (tintRed > red) {
            red += (tintRed - red) * amount >> 8;
         }

         if (tintGreen > green) {
            green += (tintGreen - green) * amount >> 8;
         }

         // The rebuilt color keeps only the RGB bits.
         color = blue | (red << 16 | green << 8);
      }

      return color;
   }

   /**
    * Despite its name, this sets minTint. The input is clamped to 0..128 (for example, 200 becomes
    * 128), and the tables are rebuilt only on a change.
    */
   static void setMaxLevel(int level) {
      int clamped = Math.max(0, Math.min(128, level));
      if (clamped != minTint) {
         minTint = clamped;
         rebuildTables();
      }
   }

   /**
    * Expects at least nine entries in each LightSources array, with three color components per
    * table. The threshold is clamped again because minTint can also be assigned directly.
    */
   static void rebuildTables() {
      int threshold = Math.max(0, Math.min(128, minTint));

      for(int table = 0; table < 9; ++table) {
         int[] color = LightSources.colorTables[table];
         int fullStrength = LightSources.brightness[table];
         int mixStrength = LightSources.scale[table];

         for(int level = 0; level < 256; ++level) {
            int scaled;
            if (level <= threshold) {
               scaled = 0;
            } else {
               // Stretches the levels above the threshold over 0..255. For example, with threshold
               // 10, level 133 becomes 123 × 255 / 245 = 128, and level 255 stays 255.
               scaled = (level - threshold) * 255 / (255 - threshold);
            }

            redTable[table][level] = scaleFull(color[0], fullStrength, scaled);
            greenTable[table][level] = scaleFull(color[1], fullStrength, scaled);
            blueTable[table][level] = scaleFull(color[2], fullStrength, scaled);
            redMix[table][level] = scaleStrength(color[0], mixStrength, scaled);
            greenMix[table][level] = scaleStrength(color[1], mixStrength, scaled);
            blueMix[table][level] = scaleStrength(color[2], mixStrength, scaled);
         }

         // Components above 1000 are capped at 255.
         presetTint[table] = Math.min(255, color[0] * 255 / 1000) << 16 | Math.min(255, color[1] * 255 / 1000) << 8 | Math.min(255, color[2] * 255 / 1000);
      }
   }

   ColorShader() {
   }

   static {
      // These defaults equal the full preset, so use(full) causes no rebuild until another preset
      // has been applied.
      pitchScale = 66;
      brightness = 55;
      tintLevel = 256;
      minTint = 10;
      minBright = 10;
      spareFactor = 24;
      redTable = new int[9][256];
      greenTable = new int[9][256];
      blueTable = new int[9][256];
      redMix = new int[9][256];
      greenMix = new int[9][256];
      blueMix = new int[9][256];
      presetTint = new int[9];
      lightRamp = new int[2048];
      rebuildTables();
      lightRamp[0] = 0;

      // 16.16 factor that scales a peak channel value back down to 255.
      for(int value = 1; value < 2048; ++value) {
         // This equals ceil(255 × 65536 / value). For example, value 510 gives 32768, which halves
         // every channel; values up to 255 get 65536 and are left unchanged.
         lightRamp[value] = value <= 255 ? 65536 : (value + 16711679) / value;
      }

   }
}
