/*
 * Keeps the newest effect record parsed from a text message and a 32-slot table of recently shown
 * effects, each tied to an owner object and a name. parse turns a message into an EffectInfo.
 * insert accepts a record only when its id is higher than every id seen since the last clear; it
 * then updates current and version and may store the record in the table. find and evict read and
 * prune the table, and an entry counts as live for 1400 time units after insertion. clear resets
 * everything, so id 1 is accepted again.
 */
package orsc;

public final class EffectCache2 {
   private final EffectCache2.Entry[] entries = new EffectCache2.Entry[32];
   private long maxId;
   private EffectCache2.EffectInfo current;
   public long version;

   // Accepts "@vsdf@v7|" followed by four '|'-separated decimal fields without leading zeros.
   public static EffectCache2.EffectInfo parse(String msg) {
      if (msg != null && msg.length() <= 80 && msg.startsWith("@vsdf@v7|")) {
         // split with limit -1 keeps trailing empty fields, so a message ending in '|' gives an
         // empty fourth field that is rejected below instead of being dropped.
         String[] p = msg.substring(9).split("\\|", -1);
         if (p.length != 4) {
            return null;
         } else {
            long[] v = new long[4];

            try {
               for(int i = 0; i < p.length; ++i) {
                  // At most 16 digits keeps Long.parseLong in range; a lone "0" passes but "07"
                  // does not.
                  if (p[i].isEmpty() || p[i].length() > 16 || p[i].length() > 1 && p[i].charAt(0) == '0') {
                     return null;
                  }

                  for(int j = 0; j < p[i].length(); ++j) {
                     if (p[i].charAt(j) < '0' || p[i].charAt(j) > '9') {
                        return null;
                     }
                  }

                  v[i] = Long.parseLong(p[i]);
               }
            } catch (NumberFormatException e) {
               return null;
            }

            // Id at least 1 and within the upper bound, width at most 2047, height 680 to 688,
            // flag 0 or 1; for example, the prefix followed by "5|12|681|0" gives id 5, width 12,
            // height 681, flag 0.
            if (v[0] >= 1L && v[0] <= 9007199254740991L && v[1] <= 2047L && v[2] >= 680L && v[2] <= 688L && v[3] <= 1L) {
               return new EffectCache2.EffectInfo(v[0], (int)v[1], (int)v[2], (int)v[3]);
            } else {
               return null;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Maps a height to the index that evict reads from removeTimes: 681 gives 3, 686 gives 9, any
    * other value gives 4.
    */
   public static int getStep(int time) {
      if (time == 681) {
         return 3;
      } else if (time == 686) {
         return 9;
      } else {
         return 4;
      }
   }

   /**
    * Gives a position from 0 up to below 1400 inside a repeating window, or -1 outside it: period
    * 48 with window 30..41 when isPro, else period 40 with window 5..14; isPro false, i 47 gives m
    * 7 and (7-5)*1400/10 = 280.
    */
   public static int getOffset(boolean isPro, int i) {
      int m = Math.floorMod(i, isPro ? 48 : 40);
      int s = isPro ? 30 : 5;
      int o = isPro ? 12 : 10;
      return m >= s && m < s + o ? (m - s) * 1400 / o : -1;
   }

   public EffectCache2.Entry find(Object target, String name, int time, long now) {
      for(int i = 0; i < this.entries.length; ++i) {
         EffectCache2.Entry e = this.entries[i];
         if (e != null) {
            // Entries older than 1399 units, or dated after now, are cleared as the scan passes
            // them, but a match returns before later slots are checked.
            if (now >= e.time && now - e.time < 1400L) {
               if (e.owner == target && e.key.equals(name) && e.info.height == time) {
                  return e;
               }
            } else {
               this.entries[i] = null;
            }
         }
      }

      return null;
   }

   public EffectCache2.EffectInfo getCurrent() {
      return this.current;
   }

   public void evict(Object target, String name, int[] removeTimes) {
      for(int i = 0; i < this.entries.length; ++i) {
         EffectCache2.Entry e = this.entries[i];
         // An entry of target survives only if its key equals name and removeTimes holds the
         // entry's height at the getStep index; a null or too-short array removes all of target's
         // entries, and other owners' entries are untouched.
         if (e != null && e.owner == target && (!e.key.equals(name) || removeTimes == null || removeTimes.length <= getStep(e.info.height) || removeTimes[getStep(e.info.height)] != e.info.height)) {
            this.entries[i] = null;
         }
      }

   }

   public void insert(EffectCache2.EffectInfo e, Object target, String name, boolean showEffect, long now) {
      // Stale or repeated ids are ignored entirely; an accepted record replaces current and bumps
      // version even when it is not shown.
      if (e != null && e.id > this.maxId) {
         this.maxId = e.id;
         this.current = e;
         ++this.version;
         if (target != null && name != null && showEffect) {
            long min = Long.MAX_VALUE;
            int insert = 0;

            // Take a free, expired or matching slot; otherwise replace the oldest entry.
            for(int i = 0; i < this.entries.length; ++i) {
               EffectCache2.Entry o = this.entries[i];
               if (o == null) {
                  insert = i;
                  break;
               }

               if (now - o.time >= 1400L) {
                  insert = i;
                  break;
               }

               if (o.info.width == e.width && o.info.height == e.height) {
                  insert = i;
                  break;
               }

               if (o.time < min) {
                  insert = i;
                  min = o.time;
               }
            }

            this.entries[insert] = new EffectCache2.Entry(e, target, name, now);
         }
      }
   }

   public void clear() {
      for(int i = 0; i < this.entries.length; ++i) {
         this.entries[i] = null;
      }

      this.version = 0L;
      this.maxId = 0L;
      this.current = null;
   }

   public static final class Entry {
      public int slot;
      public final EffectCache2.EffectInfo info;
      public final Object owner;
      public final String key;
      public final long time;

      Entry(EffectCache2.EffectInfo effectInfo, Object target, String name, long effect) {
         this.slot = -1;
         this.info = effectInfo;
         this.owner = target;
         this.key = name;
         this.time = effect;
      }
   }

   public static final class EffectInfo {
      public final long id;
      public final int width;
      public final int height;
      public final int flag;

      EffectInfo(long id, int width, int height, int flag) {
         this.id = id;
         this.width = width;
         this.height = height;
         this.flag = flag;
      }
   }
}
