/*
 * Holds timed visual effects built from text packets and turns each one's age into a drawable
 * frame. parseConfig validates a packet into an EffectConfig. offer admits it only if its time
 * exceeds every earlier one and only after load has accepted the sprites. Entries then sit in a
 * list capped at 16 until prune ages them out. Callers get a CacheEntry from snapshot or
 * findEntry, ask frameAt for an EffectFrame, and pass that frame to computeBounds for placement. A
 * non-negative currentFrame freezes recent entries at one frame and extends their lifetime to
 * 15000.
 */
package orsc;

import java.util.ArrayList;

public final class EffectCache {
   public static final String[] spriteFiles;
   // Frame at which all recent effects are held; negative disables the freeze.
   private static volatile int currentFrame = -1;
   /**
    * Kept oldest first; offer appends at the end and evicts index 0, and all access happens under
    * the instance lock.
    */
   private final ArrayList entries = new ArrayList();
   /**
    * Null until load succeeds; offer refuses entries while it is null.
    */
   private graphics.Sprite[] frames;
   /**
    * The highest config time seen by offer; a later config must exceed it.
    */
   private long latestStamp;
   private long updates;
   private long inserts;

   /**
    * A negative age, or an age past the kind's timeline, gives null. Kind 1 runs through six
    * phases, any other kind through five. In cross-fade phases alpha falls as fade rises, summing
    * to 255, and step names the layer being blended toward; steady phases use step -1. Example:
    * kind 1 at age 380 gives l = 140 and h = 140 * 255 / 280 = 127, so alpha is 128, fade is 127
    * and scale is 100 + 140 * 12 / 280 = 106.
    */
   public static EffectCache.EffectFrame buildFrame(int kind, int age) {
      if (age >= 0 && age < frameCount(kind)) {
         int l;
         if (kind == 1) {
            if (age < 240) {
               return new EffectCache.EffectFrame("flash", age, 0, -1, 255, 0, 80 + age * 20 / 240, 0);
            } else if (age < 520) {
               l = age - 240;
               int h = l * 255 / 280;
               return new EffectCache.EffectFrame("flash", age, 0, 1, 255 - h, h, 100 + l * 12 / 280, 0);
            } else if (age < 900) {
               return new EffectCache.EffectFrame("coil", age, 1, -1, 255, 0, 112, 0);
            } else if (age < 1180) {
               l = age - 900;
               int h = l * 255 / 280;
               return new EffectCache.EffectFrame("rear", age, 1, 2, 255 - h, h, 112 + l * 13 / 280, 0);
            } else if (age < 1480) {
               return new EffectCache.EffectFrame("rear", age, 2, -1, 255, 0, 125 + (age - 1180) * 4 / 300, 0);
            } else {
               // In this phase alpha falls three times as fast as h, reaching 0 once h is 67,
               // while drift climbs from 0 to 9.
               l = age - 1480;
               int h = l * 255 / 620;
               return new EffectCache.EffectFrame("motes", age, 2, 3, Math.max(0, 200 - h * 3), Math.min(220, 255 - h), 129, l * 10 / 620);
            }
         } else if (age < 300) {
            // Here alpha climbs from 70 to 254 by age 299, while drift falls from 8 to 1.
            return new EffectCache.EffectFrame("coil", age, 1, -1, 70 + age * 185 / 300, 0, 112, 8 - age * 8 / 300);
         } else if (age < 560) {
            l = age - 300;
            int h = l * 255 / 260;
            return new EffectCache.EffectFrame("rear", age, 1, 2, 255 - h, h, 112 + l * 13 / 260, 0);
         } else if (age < 820) {
            return new EffectCache.EffectFrame("rear", age, 2, -1, 255, 0, 125, 0);
         } else if (age < 1040) {
            l = age - 820;
            int h = l * 255 / 220;
            return new EffectCache.EffectFrame("flash", age, 2, 0, 255 - h, h, 125 - l * 15 / 220, 0);
         } else {
            l = age - 1040;
            int h = l * 255 / 760;
            return new EffectCache.EffectFrame("motes", age, 0, 3, Math.max(0, 200 - h * 3), Math.min(220, 255 - h), 110, l * 10 / 760);
         }
      } else {
         return null;
      }
   }

   public static int frameCount(int kind) {
      // Only kind 1 gets the longer timeline; every other value gets 1800.
      return kind == 1 ? 2100 : 1800;
   }

   // Expects "@vsdf@v5|" followed by five '|'-separated non-negative decimal numbers.
   public static EffectCache.EffectConfig parseConfig(String packet) {
      // Null, over-long or wrongly prefixed input gives null, and substring(9) removes exactly the
      // prefix.
      if (packet != null && packet.length() <= 96 && packet.startsWith("@vsdf@v5|")) {
         // The -1 limit keeps trailing empty fields, so a trailing '|' makes six parts and is
         // refused.
         String[] parts = packet.substring(9).split("\\|", -1);
         if (parts.length != 5) {
            return null;
         } else {
            long[] values = new long[5];

            for(int i = 0; i < parts.length; ++i) {
               try {
                  // Each field must be 1 to 19 digits with no leading zero unless it is exactly
                  // "0". A 19-digit value above Long.MAX_VALUE makes parseLong throw, and the
                  // catch turns that into null.
                  if (!parts[i].isEmpty() && parts[i].length() <= 19 && (parts[i].length() <= 1 || parts[i].charAt(0) != '0')) {
                     for(int j = 0; j < parts[i].length(); ++j) {
                        if (parts[i].charAt(j) < '0' || parts[i].charAt(j) > '9') {
                           return null;
                        }
                     }

                     values[i] = Long.parseLong(parts[i]);
                  } else {
                     return null;
                  }
               } catch (NumberFormatException e) {
                  return null;
               }
            }

            long time = values[0];
            // These bounds make the int casts exact. Example: "@vsdf@v5|42|12|2|0|30" gives time
            // 42, width 12, kind 2, offset 0 and delay 30.
            if (time > 0L && values[1] <= 2047L && (values[2] == 1L || values[2] == 2L) && values[3] <= 65535L && values[4] <= 65535L) {
               return new EffectCache.EffectConfig(time, (int)values[1], (int)values[2], (int)values[3], (int)values[4]);
            } else {
               return null;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * The anchor is the area's horizontal middle shifted by pad / 2, at 100/102 of the height. Size
    * follows height and frame.scale and keeps the 64:96 ratio that load requires; Math.max stops
    * small areas from reaching zero. Example: height 102, scale 100 and drift 0 give size 96,
    * width 64 and top = centerY - 90, the sprite's native size.
    */
   public static EffectCache.Bounds computeBounds(int padX, int padY, int width, int height, int pad, EffectCache.EffectFrame frame) {
      if (frame != null && width > 0 && height > 0) {
         int centerX = padX + width / 2 + pad / 2;
         int centerY = padY + height * 100 / 102;
         int size = Math.max(1, height * 96 * frame.scale / 10200);
         int renderWidth = Math.max(1, size * 64 / 96);
         int top = centerY - size * 90 / 96 - frame.drift * height / 102;
         return new EffectCache.Bounds(centerX - renderWidth / 2, top, renderWidth, size, centerX, centerY);
      } else {
         return null;
      }
   }

   public synchronized EffectCache.CacheEntry[] snapshot(long now) {
      // Pruning first keeps expired entries out of the result. The array is a new one, oldest
      // first, but the entries in it are shared.
      this.prune(now);
      return (EffectCache.CacheEntry[])this.entries.toArray(new EffectCache.CacheEntry[0]);
   }

   public synchronized EffectCache.CacheEntry findEntry(int candidateColor, String candidateMeta, long now) {
      this.prune(now);

      // Searches newest first and stops at the first kind 2 entry whose width equals
      // candidateColor, so older matches are never reached.
      for(int i = this.entries.size() - 1; i >= 0; --i) {
         EffectCache.CacheEntry entry = (EffectCache.CacheEntry)this.entries.get(i);
         if (entry.config.kind == 2 && entry.config.width == candidateColor) {
            if (candidateMeta == null) {
               return null;
            }

            // The first non-null candidateMeta binds to the entry, and later calls with a
            // different string get null.
            if (entry.label == null) {
               entry.label = candidateMeta;
            }

            return entry.label.equals(candidateMeta) ? entry : null;
         }
      }

      return null;
   }

   public synchronized boolean isLoaded() {
      return this.frames != null;
   }

   public synchronized boolean load(graphics.Sprite[] sprites) {
      // Clearing frames first means any rejected set leaves the cache unloaded.
      this.frames = null;
      if (sprites != null && sprites.length == spriteFiles.length) {
         graphics.Sprite[] allSprites = sprites;
         int spriteCount = sprites.length;

         for(int i = 0; i < spriteCount; ++i) {
            graphics.Sprite sprite = allSprites[i];
            // Each sprite must be 64 by 96 with 6144 pixels and have at least one pixel with a
            // non-zero top byte; a single bad sprite rejects the whole set.
            if (sprite != null && sprite.getWidth() == 64 && sprite.getHeight() == 96 && sprite.getPixels() != null && sprite.getPixels().length == 6144) {
               boolean hasAlpha = false;
               int[] pixels = sprite.getPixels();
               int pixelCount = pixels.length;

               for(int j = 0; j < pixelCount; ++j) {
                  int pixel = pixels[j];
                  if (pixel >>> 24 != 0) {
                     hasAlpha = true;
                     break;
                  }
               }

               if (!hasAlpha) {
                  return false;
               }
            } else {
               return false;
            }
         }

         // Cloning the array keeps later writes to the caller's array from altering frames, though
         // the Sprite objects stay shared.
         this.frames = (graphics.Sprite[])sprites.clone();
         return true;
      } else {
         return false;
      }
   }

   public synchronized void prune(long now) {
      // During a freeze every entry lives for 15000 whatever its kind; otherwise it lives for its
      // kind's frameCount.
      int limit = currentFrame >= 0 ? 15000 : -1;

      // Walking backwards means remove(i) shifts only entries that were already checked.
      for(int i = this.entries.size() - 1; i >= 0; --i) {
         EffectCache.CacheEntry entry = (EffectCache.CacheEntry)this.entries.get(i);
         long age = now - entry.startTime;
         if (age < 0L || age >= (limit >= 0 ? limit : frameCount(entry.config.kind))) {
            this.entries.remove(i);
         }
      }

   }

   public synchronized boolean offer(EffectCache.EffectConfig config, long now) {
      // The stamp and counter advance before the frames check, so a config offered before load is
      // used up and its time cannot be offered again.
      if (config != null && config.time > this.latestStamp) {
         this.latestStamp = config.time;
         ++this.updates;
         if (this.frames == null) {
            return false;
         } else {
            this.prune(now);
            // Pruning runs first, so the oldest entry is evicted only when 16 live entries remain.
            if (this.entries.size() >= 16) {
               this.entries.remove(0);
            }

            this.entries.add(new EffectCache.CacheEntry(config, now));
            ++this.inserts;
            return true;
         }
      } else {
         return false;
      }
   }

   public synchronized void reset() {
      // frames is kept, so loaded sprites survive; with latestStamp at 0, any positive time is
      // accepted again.
      this.entries.clear();
      this.updates = this.inserts = this.latestStamp = 0L;
   }

   public synchronized graphics.Sprite getFrame(int index) {
      return this.frames != null && index >= 0 && index < this.frames.length ? this.frames[index] : null;
   }

   static {
      // Its length, four, is the sprite count load requires.
      spriteFiles = new String[]{"flash.png", "coil.png", "rear.png", "motes.png"};
   }

   public static final class Bounds {
      public final int left;
      public final int top;
      public final int width;
      public final int height;
      public final int centerX;
      public final int centerY;

      Bounds(int left, int top, int width, int height, int centerX, int centerY) {
         this.left = left;
         this.top = top;
         this.width = width;
         this.height = height;
         this.centerX = centerX;
         this.centerY = centerY;
      }
   }

   public static final class CacheEntry {
      public final EffectCache.EffectConfig config;
      public final long startTime;
      public volatile int frameIndex = -1;
      /**
       * Bound by findEntry to the first non-null candidateMeta and never reset.
       */
      private String label;

      CacheEntry(EffectCache.EffectConfig config, long startTime) {
         this.config = config;
         this.startTime = startTime;
      }

      public EffectCache.EffectFrame frameAt(long now) {
         long age = now - this.startTime;
         int freeze = EffectCache.currentFrame;
         // During a freeze, an entry with age in [0, 15000) shows the frozen age clamped to the
         // last frame; kind 2 with freeze 5000 shows age 1799.
         if (freeze >= 0 && age >= 0L && age < 15000L) {
            int limit = EffectCache.frameCount(this.config.kind);
            return EffectCache.buildFrame(this.config.kind, Math.min(freeze, limit - 1));
         } else {
            // Clamping to Integer.MAX_VALUE stops the int cast from wrapping. A negative age, or
            // one past the timeline, still gives null from buildFrame.
            return EffectCache.buildFrame(this.config.kind, (int)Math.min(2147483647L, age));
         }
      }
   }

   /**
    * Only parseConfig constructs it, so time is positive, width is 0 to 2047, kind is 1 or 2, and
    * offset and delay are 0 to 65535.
    */
   public static final class EffectConfig {
      public final long time;
      public final int width;
      public final int kind;
      public final int offset;
      public final int delay;

      private EffectConfig(long time, int width, int kind, int offset, int delay) {
         this.time = time;
         this.width = width;
         this.kind = kind;
         this.offset = offset;
         this.delay = delay;
      }
   }

   /**
    * sprite is one of the spriteFiles names without ".png", and index is the age the frame was
    * built for.
    */
   public static final class EffectFrame {
      public final String sprite;
      public final int index;
      public final int layer;
      public final int step;
      public final int alpha;
      public final int fade;
      public final int scale;
      public final int drift;

      EffectFrame(String sprite, int index, int layer, int step, int alpha, int fade, int scale, int drift) {
         this.sprite = sprite;
         this.index = index;
         this.layer = layer;
         this.step = step;
         this.alpha = alpha;
         this.fade = fade;
         this.scale = scale;
         this.drift = drift;
      }
   }
}
