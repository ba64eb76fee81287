/*
 * Groups integer codes into small match sets through a fixed table, and keeps a bounded FIFO of
 * records that carry per-entry markers. isEquivalent looks up the first code's set and tests
 * whether the second code belongs to it. RingBuffer spreads each record across seven parallel
 * arrays, addressed through a circular head and a size. add and the enqueue methods write at the
 * tail, poll reads from the head, and the remove methods compact the survivors in order. Every
 * public RingBuffer method other than the constructor is synchronized on the buffer.
 */
package orsc;

public abstract class CharEquivalence {
   /**
    * The result is true only when start and complete are both false, both indices are negative,
    * running is true and slot is nonzero.
    */
   public static boolean isSpecialMatch(boolean start, int start_index, int index, boolean complete, boolean running, int slot) {
      return !start && start_index < 0 && index < 0 && !complete && running && slot != 0;
   }

   /**
    * Membership is tested only in first's list. Codes without a case get an empty list, so
    * isEquivalent(5, 5) is false. Matching is not transitive: 16 matches 24 and 24 matches 8217,
    * but isEquivalent(16, 8217) is false.
    */
   public static boolean isEquivalent(int first, int second) {
      for(int current : equivalentsOf(first)) {
         if (current == second) {
            return true;
         }
      }

      return false;
   }

   public static boolean bothTrue(boolean a, boolean b) {
      return a && b;
   }

   /**
    * A new array is built on each call, and any code without a case gets an empty one.
    */
   private static int[] equivalentsOf(int index) {
      switch(index) {
         case 8:
            return new int[]{8, 24, 8216, 8217};
         case 16:
            return new int[]{16, 24, 8216};
         case 24:
            return new int[]{8, 16, 24, 8216, 8217};
         case 32:
            return new int[]{32, 33};
         case 33:
            return new int[]{32, 33};
         case 64:
            return new int[]{64, 322};
         case 128:
            return new int[]{128, 640, 644};
         case 256:
            return new int[]{256, 322};
         case 322:
            return new int[]{64, 256, 322};
         case 512:
            return new int[]{512, 640, 644, 3000};
         case 640:
            return new int[]{128, 512, 640, 644};
         case 644:
            return new int[]{128, 512, 640, 644};
         case 1000:
            return new int[]{1000, 1001};
         case 1001:
            return new int[]{1000, 1001};
         case 1024:
            return new int[]{1024};
         case 1200:
            return new int[]{1200};
         case 2048:
            return new int[]{2048};
         case 3000:
            return new int[]{3000, 512};
         case 8216:
            return new int[]{8, 16, 24, 8216};
         case 8217:
            return new int[]{8, 24};
         default:
            return new int[0];
      }
   }

   /**
    * Capacity is fixed at construction. A full buffer refuses additions rather than overwriting
    * old entries. Entry i lives at slot (head + i) % capacity.
    */
   public static final class RingBuffer {
      private final int[] keys;
      private final int[] values;
      private final boolean[] flags;
      /**
       * Holds the lifetime given to enqueueWithDelay; every other insertion writes zero.
       */
      private final long[] stamps;
      /**
       * Holds the deathTime given to enqueueWithExpiry, which removeByKey matches on; every other
       * insertion writes zero.
       */
      private final long[] expiries;
      /**
       * True only for entries from enqueueOnce, which removeFlagged drops.
       */
      private final boolean[] pinned;
      /**
       * True only for entries from addMarked, which removeDone drops.
       */
      private final boolean[] done;
      /**
       * Slot of the oldest entry; only poll advances it and only clear resets it.
       */
      private int head;
      private int size;

      public RingBuffer(int capacity) {
         // A zero capacity would make every % keys.length divide by zero.
         if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
         } else {
            this.keys = new int[capacity];
            this.values = new int[capacity];
            this.flags = new boolean[capacity];
            this.stamps = new long[capacity];
            this.expiries = new long[capacity];
            this.pinned = new boolean[capacity];
            this.done = new boolean[capacity];
         }
      }

      // With useKey set, removes every pinned entry; otherwise removes unpinned entries stamped with the key.
      private int removeWhere(Long key, boolean useKey) {
         int oldSize = this.size;
         if (oldSize == 0) {
            return 0;
         } else {
            int newSize = 0;

            // Survivors are copied forward with order kept. newSize never exceeds offset, so a
            // destination never lies ahead of an unread source. Example: for A, B, C with B
            // removed, C moves into B's slot and size becomes 2. Slots past the new tail keep
            // stale values, but every insertion rewrites all seven arrays.
            for(int offset = 0; offset < oldSize; ++offset) {
               int source = (this.head + offset) % this.keys.length;
               // When useKey is true the key operand is not evaluated, so the null passed by
               // removeFlagged is never unboxed.
               boolean shouldRemove = useKey ? this.pinned[source] : !this.pinned[source] && this.stamps[source] == key;
               if (!shouldRemove) {
                  int destination = (this.head + newSize) % this.keys.length;
                  this.keys[destination] = this.keys[source];
                  this.values[destination] = this.values[source];
                  this.flags[destination] = this.flags[source];
                  this.stamps[destination] = this.stamps[source];
                  this.pinned[destination] = this.pinned[source];
                  this.expiries[destination] = this.expiries[source];
                  this.done[destination] = this.done[source];
                  ++newSize;
               }
            }

            this.size = newSize;
            return oldSize - newSize;
         }
      }

      private boolean enqueueBatch(int[] itemIds, int[] amounts, boolean[] noted, long lifetime, boolean nativeMessage, long deathTime) {
         // All validation comes before any write, so null arrays, an empty batch or mismatched
         // lengths give false and leave the buffer unchanged.
         if (itemIds != null && amounts != null && noted != null && itemIds.length != 0 && itemIds.length == amounts.length && itemIds.length == noted.length) {
            // Whole batches only: with capacity 8 and size 6, a three-item batch needs 3 slots but
            // finds only 2 free, so nothing is stored.
            if (itemIds.length > this.keys.length - this.size) {
               return false;
            } else {
               for(int i = 0; i < itemIds.length; ++i) {
                  int index = (this.head + this.size) % this.keys.length;
                  this.keys[index] = itemIds[i];
                  this.values[index] = amounts[i];
                  this.flags[index] = noted[i];
                  this.stamps[index] = lifetime;
                  this.expiries[index] = deathTime;
                  this.pinned[index] = nativeMessage;
                  this.done[index] = false;
                  ++this.size;
               }

               return true;
            }
         } else {
            return false;
         }
      }

      public synchronized int removeByKey(long key) {
         int oldSize = this.size;
         // A non-positive key removes nothing, so the zero expiry written by add, enqueueWithDelay
         // and enqueueOnce is never matched. The compaction below is the same stable copy as in
         // removeWhere, tested on expiries.
         if (key <= 0L) {
            return 0;
         } else {
            int newSize = 0;

            for(int offset = 0; offset < oldSize; ++offset) {
               int source = (this.head + offset) % this.keys.length;
               if (this.expiries[source] != key) {
                  int destination = (this.head + newSize) % this.keys.length;
                  this.keys[destination] = this.keys[source];
                  this.values[destination] = this.values[source];
                  this.flags[destination] = this.flags[source];
                  this.stamps[destination] = this.stamps[source];
                  this.pinned[destination] = this.pinned[source];
                  this.expiries[destination] = this.expiries[source];
                  this.done[destination] = this.done[source];
                  ++newSize;
               }
            }

            this.size = newSize;
            return oldSize - newSize;
         }
      }

      public synchronized int removeKey(long key) {
         // This guard likewise protects the zero stamps written by add, enqueueWithExpiry and
         // enqueueOnce.
         if (key <= 0L) {
            return 0;
         } else {
            return this.removeWhere(key, false);
         }
      }

      public synchronized int removeFlagged() {
         return this.removeWhere((Long)null, true);
      }

      public synchronized int removeDone() {
         int oldSize = this.size;
         int newSize = 0;

         // Compacts in the same way, dropping entries added through addMarked.
         for(int offset = 0; offset < oldSize; ++offset) {
            int source = (this.head + offset) % this.keys.length;
            if (!this.done[source]) {
               int destination = (this.head + newSize) % this.keys.length;
               this.keys[destination] = this.keys[source];
               this.values[destination] = this.values[source];
               this.flags[destination] = this.flags[source];
               this.stamps[destination] = this.stamps[source];
               this.expiries[destination] = this.expiries[source];
               this.pinned[destination] = this.pinned[source];
               this.done[destination] = this.done[source];
               ++newSize;
            }
         }

         this.size = newSize;
         return oldSize - newSize;
      }

      public synchronized void clear() {
         // Only the indices reset; the old array contents become unreachable and are overwritten
         // by later insertions.
         this.head = 0;
         this.size = 0;
      }

      public synchronized boolean add(int key, int value, boolean flag) {
         if (this.size >= this.keys.length) {
            return false;
         } else {
            int index = (this.head + this.size) % this.keys.length;
            this.keys[index] = key;
            this.values[index] = value;
            this.flags[index] = flag;
            this.stamps[index] = 0L;
            this.expiries[index] = 0L;
            this.pinned[index] = false;
            this.done[index] = false;
            ++this.size;
            return true;
         }
      }

      public synchronized boolean enqueueWithExpiry(int[] itemIds, int[] amounts, boolean[] noted, long deathTime) {
         // A non-positive deathTime is refused before enqueueBatch runs, which keeps every
         // expiry-tagged entry reachable by removeByKey.
         return deathTime > 0L && this.enqueueBatch(itemIds, amounts, noted, 0L, false, deathTime);
      }

      public synchronized boolean enqueueWithDelay(int[] itemIds, int[] amounts, boolean[] noted, long lifetime) {
         // A non-positive lifetime is refused in the same way.
         return lifetime <= 0L ? false : this.enqueueBatch(itemIds, amounts, noted, lifetime, false, 0L);
      }

      public synchronized boolean enqueueOnce(int[] itemIds, int[] amounts, boolean[] noted) {
         return this.enqueueBatch(itemIds, amounts, noted, 0L, true, 0L);
      }

      public synchronized boolean addMarked(int key, int value, boolean flag) {
         // The nested synchronized call re-enters the same lock. The new entry sits at (head +
         // size - 1) % capacity; for example, head 3, size 2 and capacity 4 give slot 0.
         if (!this.add(key, value, flag)) {
            return false;
         } else {
            this.done[(this.head + this.size - 1) % this.keys.length] = true;
            return true;
         }
      }

      public synchronized RingBuffer.Snapshot poll() {
         if (this.size == 0) {
            return null;
         } else {
            RingBuffer.Snapshot value = new RingBuffer.Snapshot(this.keys[this.head], this.values[this.head], this.flags[this.head], this.stamps[this.head], this.pinned[this.head], this.expiries[this.head], this.done[this.head]);
            // Moving head instead of shifting keeps poll constant-time, and the vacated slot
            // becomes free tail space.
            this.head = (this.head + 1) % this.keys.length;
            --this.size;
            return value;
         }
      }

      public synchronized int size() {
         return this.size;
      }

      /**
       * An immutable copy of one entry, taken by poll. type, mark and flag come from keys, values
       * and flags; start and end from stamps and expiries; paused and stopped from pinned and
       * done.
       */
      public static final class Snapshot {
         private final int type;
         private final int mark;
         private final boolean flag;
         private final long start;
         private final boolean paused;
         private final long end;
         private final boolean stopped;

         private Snapshot(int type, int mark, boolean flag, long start, boolean paused, long end, boolean stopped) {
            this.type = type;
            this.mark = mark;
            this.flag = flag;
            this.start = start;
            this.paused = paused;
            this.end = end;
            this.stopped = stopped;
         }

         public long getEnd() {
            return this.end;
         }

         public long getStart() {
            return this.start;
         }

         public int getType() {
            return this.type;
         }

         public boolean isActive() {
            // False only for entries from add, since every other path sets a positive stamp or
            // expiry, the pinned bit or the done bit.
            return this.stopped || this.start > 0L || this.paused || this.end > 0L;
         }

         /**
          * Compares type, mark and flag with the three arguments in order, ignoring the markers.
          */
         public boolean matches(int key, int expiry, boolean lifetime) {
            return this.type == key && this.mark == expiry && this.flag == lifetime;
         }
      }
   }
}
