/*
 * Lock-guarded trigger with four states: 0 idle, 1 armed, 2 confirmed and 3 tripped. tryStart arms
 * from idle and clears the accumulated time. Each advance call then adds elapsed time, capped at
 * rate, and confirms once the total reaches threshold. tryFinish returns an armed trigger to idle.
 * fallbackIfPending trips on the reason "pending" and raises a flag that consumeFallback clears
 * once; reset returns a tripped trigger to idle. forceConfirm sets cancelled for good, after which
 * the state-changing methods do nothing.
 */
package app.lighting;

// Synchronized state holder for a trigger lifecycle: idle, armed, confirmed, tripped.
final class TriggerState {
   private static final String[] STATE_NAMES = new String[]{"idle", "armed", "confirmed", "tripped"};
   /**
    * Volatile so that isTripped and getStateName can read it without taking the lock.
    */
   private volatile int state = 0;
   /**
    * -1 means no earlier timestamp, so the first advance call after arming only records the time.
    */
   private long lastTime = -1L;
   private int accumulated;
   private boolean fallbackPending;
   private volatile boolean cancelled;
   private int hitCount;
   private int missCount;
   private final int threshold;
   private final int rate;
   private String reason;

   TriggerState(int threshold, int rate) {
      this.threshold = threshold;
      this.rate = rate;
   }

   synchronized String tryStart() {
      if (!this.cancelled && this.state == 0) {
         this.state = 1;
         this.accumulated = 0;
         this.lastTime = -1L;
         return "pending";
      } else {
         return null;
      }
   }

   synchronized String tryFinish() {
      if (!this.cancelled && this.state == 1) {
         this.state = 0;
         return "ok";
      } else {
         return null;
      }
   }

   /**
    * Cancels permanently before anything else; it returns "ok" and goes idle only when the trigger
    * is armed and confirm is true.
    */
   synchronized String forceConfirm(boolean confirm) {
      this.cancelled = true;
      if (this.state == 1 && confirm) {
         this.state = 0;
         return "ok";
      } else {
         return null;
      }
   }

   int getAccumulated() {
      return this.accumulated;
   }

   boolean isTripped() {
      return this.state == 3;
   }

   String getReason() {
      return this.reason;
   }

   synchronized String fallbackIfPending(String reason) {
      // The reason is stored even when cancelled or when it does not match.
      this.reason = reason;
      if (this.cancelled) {
         return null;
      } else if (reason != null && "pending".equals(reason.trim())) {
         this.state = 3;
         this.fallbackPending = true;
         return "fallback";
      } else {
         return null;
      }
   }

   synchronized void setReason(String reason) {
      this.reason = reason;
   }

   /**
    * Every call counts as a hit and false calls also count as a miss, so the hit count includes
    * the misses.
    */
   synchronized void recordHit(boolean hit) {
      ++this.hitCount;
      if (!hit) {
         ++this.missCount;
      }
   }

   synchronized String advance(long time) {
      if (!this.cancelled && this.state == 1) {
         long previous = this.lastTime;
         this.lastTime = time;
         if (previous >= 0L && time > previous) {
            // For example, with threshold 100 and rate 40, times 0, 50, 90 and 150 add 40, 40 and
            // 40, confirming at 120. A time that is not later still becomes lastTime but adds
            // nothing.
            this.accumulated += (int)Math.min(time - previous, this.rate);
         }

         if (this.accumulated < this.threshold) {
            return null;
         } else {
            this.state = 2;
            return "ok";
         }
      } else {
         return null;
      }
   }

   synchronized void reset() {
      if (!this.cancelled && this.state == 3) {
         this.state = 0;
         this.fallbackPending = false;
      }
   }

   String getStateName() {
      return STATE_NAMES[this.state];
   }

   /**
    * Returns true only once per trip, clearing the flag as it does.
    */
   synchronized boolean consumeFallback() {
      if (!this.fallbackPending) {
         return false;
      } else {
         this.fallbackPending = false;
         return true;
      }
   }

   synchronized int getMisses() {
      return this.missCount;
   }

   synchronized int getHits() {
      return this.hitCount;
   }
}
