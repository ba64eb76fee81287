/*
 * Parses tagged request strings into Header records and keeps at most 255 DragonFury entries keyed
 * by entity index, in insertion order. tryAdd accepts a header only when its stamp is above the
 * highest stamp seen since the last reset. It then checks the actor, basis and appearance, and
 * stores a copy of the basis started from the request, evicting the oldest entry when full. claim,
 * pruneExpired, remove and cancelAll drop entries that expired or no longer fit; all except
 * pruneExpired reset what they drop. Every method that reads or changes the map is synchronized on
 * the cache.
 */
package orsc;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class EntityCache {
 public static final class Header {
  public final long stamp;
  public final int key;
  public final int width;
  public final int checksum;
  public final int checkIndex;

  public final boolean tagged;
  public final boolean legacy;
  private Header(long stamp, int key, int width,
     int checksum, int checkIndex, boolean tagged, boolean legacy) {
   this.stamp = stamp;
   this.key = key;
   this.width = width;
   this.checksum = checksum;
   this.checkIndex = checkIndex;
   this.tagged = tagged;
   this.legacy = legacy;
  }
 }

 /**
  * Cap on stored entries; tryAdd evicts the oldest-inserted key once this many are held.
  */
 private static final int MAX_SLOTS = 255;

 /**
  * Highest stamp seen since reset; tryAdd raises it even when it later rejects the request, so a
  * replayed stamp is refused.
  */
 private long snapshotStamp;
 /**
  * acceptCount counts requests past the stamp check and insertCount those actually stored; only
  * reset clears them.
  */
 private long acceptCount;
 private long insertCount;

 /**
  * Insertion order makes the first key the oldest, which tryAdd relies on for eviction.
  */
 private final LinkedHashMap<Integer, DragonFury> slots = new LinkedHashMap<Integer, DragonFury>();

 /**
  * Takes at most 96 characters with one of three 9-character prefixes. The prefix picks the
  * layout: v4 has three numeric fields, v1 and v2 have five. Any malformed input returns null
  * rather than throwing.
  */
 public static Header parseTag(String value) {
  if (value == null || value.length() > 96) {
   return null;
  }
  boolean v2 = value.startsWith("@vsdf@v2|");
  boolean v4 = value.startsWith("@vsdf@v4|");
  if (!v4 && !v2 && !value.startsWith("@vsdf@v1|")) {
   return null;
  }
  // The -1 limit keeps trailing empty fields, so they count toward the field total and are then
  // rejected as empty.
  String[] fields = value.substring(9).split("\\|", -1);
  if (fields.length != (v4 ? 3 : 5)) {
   return null;
  }
  long[] values = new long[fields.length];
  try {
   for (int o = 0; o < fields.length; o++) {
    // Fields must be plain unsigned decimal, non-empty, with no leading zero unless the field is
    // "0". 19 digits can still exceed Long.MAX_VALUE, which the NumberFormatException catch
    // handles.
    if (fields[o].isEmpty() || fields[o].length() > 19
     || (fields[o].length() > 1 && fields[o].charAt(0) == '0')) {
     return null;
    }
    for (int i = 0; i < fields[o].length(); i++) {
     if (fields[o].charAt(i) < '0' || fields[o].charAt(i) > '9') {
      return null;
     }
    }
    values[o] = Long.parseLong(fields[o]);
   }
  } catch (NumberFormatException e) {
   return null;
  }
  long offset = values[0];
  // Field 0 becomes the stamp and must be positive, field 1 the key (at most 2047), and field 2
  // the width, which must fit in an int.
  if (offset <= 0 || values[1] > 2047 || values[2] > Integer.MAX_VALUE) {
   return null;
  }
  int index = (int) values[1];
  int length = (int) values[2];
  // v4 skips the checksum fields and is marked legacy, so tryAdd ignores appearance; only widths
  // 1611 and 1614 pass.
  if (v4) {
   return length == 1611 || length == 1614
    ? new Header(offset, index, length, -1, -1, false, true) : null;
  }
  // v1 and v2 need field 3 within int range and field 4 at most 5; v2 also needs width 1480.
  if (values[3] > Integer.MAX_VALUE || values[4] > 5
   || (v2 && length != 1480)) {
   return null;
  }
  int checksum;
  // Each width maps to an expected checksum. For 593 and 795 the switch adopts field 3 if it
  // equals an alternative, else falls back to a default that must then match. Example: width 593
  // with field 3 of 500 picks 163, and 500 != 163 rejects.
  switch (length) {
   case 593:
    checksum = values[3] == 576 ? 576 : 163;
    break;
   case 594:
    checksum = 162;
    break;
   case 795:
    checksum = values[3] == 568 ? 568
     : values[3] == 245 ? 245 : 179;
    break;
   case 1346:
    checksum = 403;
    break;
   case 1747:
    checksum = 632;
    break;
   case 1731:
    checksum = 622;
    break;
   case 1726:
    checksum = 621;
    break;
   case 1480:
    checksum = 591;
    break;
   case 1447:
    checksum = 469;
    break;
   case 1448:
    checksum = 470;
    break;
   case 1453:
    checksum = 588;
    break;
   case 1454:
    checksum = 472;
    break;
   default:
    return null;
  }
  // checkIndex is the appearance slot that tryAdd compares with checksum, and field 4 must equal
  // it. Example: width 1480 needs fields 591 and 4.
  int checkIndex = length == 795 ? 5 : length == 1454 ? 3 : 4;
  return values[3] == checksum && values[4] == checkIndex
   ? new Header(offset, index, length, checksum, checkIndex, v2, false)
   : null;
 }

 /**
  * Resets each entry before clearing; stamps and counters are left alone, unlike in reset.
  */
 public synchronized void cancelAll() {
  for (DragonFury frame : slots.values()) {
   frame.resetTo("cancelled");
  }
  slots.clear();
 }

 /**
  * Returns a new array in insertion order, so callers can iterate it outside the lock.
  */
 public synchronized DragonFury[] snapshot() {
  return slots.values().toArray(new DragonFury[0]);
 }

 /**
  * Keeps the entry only if it has a current frame at now and matches actor, index, role and
  * appearance. Otherwise it removes and resets the entry, so a failed claim leaves nothing for
  * that index. A missing index returns null with no side effects.
  */
 public synchronized DragonFury claim(Object actor, int entityIndex,
     String role, int[] appearance, long now) {
  DragonFury frame = slots.get(Integer.valueOf(entityIndex));
  if (frame == null) {
   return null;
  }
  if (frame.currentFrame(now) != null
   && frame.matchesActor(actor, entityIndex, role)
   && frame.matchesSlot(appearance)) {
   return frame;
  }
  slots.remove(Integer.valueOf(entityIndex));
  frame.resetTo("actor-unavailable");
  return null;
 }

 /**
  * Drops entries with no current frame at now, without resetting them.
  */
 public synchronized void pruneExpired(long now) {
  for (Iterator<DragonFury> i = slots.values().iterator(); i.hasNext();) {
   if (i.next().currentFrame(now) == null) {
    i.remove();
   }
  }
 }

 public synchronized boolean tryAdd(Header header, Object actor,
     int entityIndex, String role, int[] appearance,
     DragonFury basis, long now) {
  // The stamp check and update come before the other checks, so a request rejected below still
  // uses up its stamp.
  if (header == null || header.stamp <= snapshotStamp) {
   return false;
  }
  snapshotStamp = header.stamp;
  acceptCount++;
  if (actor == null || entityIndex != header.key
   || role == null || basis == null || !basis.isAvailable()) {
   return false;
  }
  // Non-legacy headers require appearance[checkIndex] == checksum.
  if (!header.legacy && (appearance == null
   || appearance.length <= header.checkIndex
   || appearance[header.checkIndex] != header.checksum)) {
   return false;
  }
  DragonFury replacement = new DragonFury();
  replacement.copyFrom(basis);
  replacement.startFromRequest(actor, role, header, now);
  // Removing the old key first moves a replacement to the end of the order and stops it counting
  // twice toward the cap; the old entry is not reset.
  slots.remove(Integer.valueOf(header.key));
  // At 255 entries the first key, the oldest insertion, is evicted so the map stays within
  // MAX_SLOTS.
  if (slots.size() >= MAX_SLOTS) {
   slots.remove(slots.keySet().iterator().next());
  }
  slots.put(Integer.valueOf(header.key), replacement);
  insertCount++;
  return true;
 }

 public synchronized void remove(int entityIndex) {
  DragonFury removed = slots.remove(Integer.valueOf(entityIndex));
  if (removed != null) {
   removed.resetTo("actor-unavailable");
  }
 }

 /**
  * Zeroing the stamp lets any positive stamp be accepted again.
  */
 public synchronized void reset() {
  cancelAll();
  insertCount = 0;
  acceptCount = 0;
  snapshotStamp = 0;
 }
}
