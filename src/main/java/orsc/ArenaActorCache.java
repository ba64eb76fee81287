/*
 * Keeps at most one DragonFury actor bound to an account name, account key and slot, and drops it
 * as soon as the entity no longer matches. parseSnapshot turns a prefixed, pipe-separated text
 * into an ArenaSnapshot or null. tryUpdate accepts a snapshot only if its stamp is above every
 * earlier one, checks it against the entity, path and agent, and then replaces the actor. refresh
 * and validate recheck the current binding and release the actor on any mismatch. Every instance
 * method is synchronized on the cache, so the actor and its binding fields change together.
 */
package orsc;

import app.overlay.DuelMasters;

public final class ArenaActorCache {
  /**
   * Highest stamp accepted so far; tryUpdate rejects any stamp that is not strictly above it.
   */
  private long latestStamp;
  /**
   * Counts snapshots whose stamp was accepted, whether or not an actor was created.
   */
  private long refreshCount;
  /**
   * Counts snapshots that produced a new actor.
   */
  private long hitCount;
  private DragonFury actor;
  private String accountName;
  private String accountKey;
  /**
   * -1 means no binding; key() includes this value.
   */
  private int slot = -1;
  private String rawSource = "";

  public static ArenaSnapshot parseSnapshot(final String source) {
    if (source == null
        || !source.startsWith("@vsdf@v3|")
        || source.length() > 160) return null;
    // Strips the 9-character prefix; the -1 limit keeps trailing empty fields, so an empty last
    // field still counts toward seven and then fails the hex check.
    final String[] p = source.substring(9).split("\\|", -1);
    // Fields 5 and 6 are the account name and account key, each exactly 32 lowercase hex digits.
    if (p.length != 7
        || !p[5].matches("[0-9a-f]{32}")
        || !p[6].matches("[0-9a-f]{32}")) return null;
    try {
      final long[] n = new long[5];
      for (int i = 0; i < 5; i++) {
        // Allows 0 or up to 19 digits with no sign or leading zero; a 19-digit value above
        // Long.MAX_VALUE still throws, and the catch below returns null.
        if (!p[i].matches("0|[1-9][0-9]{0,18}")) return null;
        n[i] = Long.parseLong(p[i]);
      }
      // Stamp must be positive, and index must be at most 32767 so the int cast below is lossless.
      if (n[0] <= 0L || n[1] > 32767L || n[4] != 4L) return null;
      // Only board 593 with variant 163 or 576, or board 594 with variant 162, passes.
      final boolean ranged = n[2] == 593 && (n[3] == 163 || n[3] == 576),
          melee = n[2] == 594 && n[3] == 162;
      if (!ranged && !melee) return null;
      // p[5] becomes accountName and p[6] becomes accountKey, following the constructor's
      // parameter order.
      return new ArenaSnapshot(n[0], (int) n[1], (int) n[2], (int) n[3], p[5], p[6], source);
    } catch (final NumberFormatException e) {
      return null;
    }
  }

  /**
   * Resets the actor before dropping it and clears the binding; it only clears fields when no
   * actor is held.
   */
  public synchronized void releaseActor() {
    if (actor != null) actor.resetTo("arena-actor-unavailable");
    actor = null;
    accountKey = accountName = null;
    slot = -1;
  }

  /**
   * Returns the actor that is still held after validate, or null if none was held or the check
   * released it.
   */
  public synchronized DragonFury refresh(
      final DuelMasters.GameEntity entity,
      final Object npc,
      final int x,
      final int y,
      final long nowMs) {
    validate(entity, npc, x, y, nowMs);
    return actor;
  }

  public synchronized boolean tryUpdate(
      final ArenaSnapshot snapshot,
      final DuelMasters.GameEntity entity,
      final Object npc,
      final int x,
      final int y,
      final DragonFury agent,
      final long nowMs) {
    // The stamp is recorded before the other checks, so a snapshot that fails later is still used
    // up and cannot be sent again with the same stamp.
    if (snapshot == null || snapshot.stamp <= latestStamp) return false;
    latestStamp = snapshot.stamp;
    refreshCount++;
    rawSource = snapshot.source;
    // An existing actor that no longer matches is released even when this snapshot is rejected.
    validate(entity, npc, x, y, nowMs);
    final int[] path = ProgressStages.getPathIfMatches(entity, x, y);
    if (npc == null
        || entity == null
        || !entity.isValid()
        || path == null
        || x != snapshot.index
        || !snapshot.accountName.equals(entity.accountName)
        || !snapshot.accountKey.equals(entity.accountKey)
        || entity.boardId != snapshot.boardId
        || path[4] != snapshot.variant
        || agent == null
        || !agent.isAvailable()) return false;
    // The previous actor is reset and released before the new binding is stored.
    releaseActor();
    accountKey = entity.accountKey;
    accountName = entity.accountName;
    slot = y;
    actor = new DragonFury();
    actor.copyFrom(agent);
    // key() reads the binding fields set just above, so this call must follow them.
    actor.startMasterCombat(
        npc, key(), snapshot.stamp, x, snapshot.boardId, snapshot.variant, nowMs);
    hitCount++;
    return true;
  }

  public synchronized void reset() {
    releaseActor();
    hitCount = refreshCount = latestStamp = 0L;
    rawSource = "";
  }

  public synchronized void validate(
      final DuelMasters.GameEntity entity,
      final Object npc,
      final int x,
      final int y,
      final long now) {
    if (actor == null) return;
    final int[] key = ProgressStages.getPathIfMatches(entity, x, y);
    // Releases the actor on any mismatch: the entity, name or key has changed, y differs from the
    // bound slot, no path is found, the actor no longer matches npc, x or its slot, or it has no
    // frame at now.
    if (entity == null
        || !entity.isValid()
        || !accountKey.equals(entity.accountKey)
        || !accountName.equals(entity.accountName)
        || y != slot
        || key == null
        || !actor.matchesActor(npc, x, key())
        || !actor.matchesSlot(key)
        || actor.currentFrame(now) == null) releaseActor();
  }

  private String key() {
    // For example, name "ab", key "cd" and slot 3 give "ab:cd:3".
    return accountName + ":" + accountKey + ":" + slot;
  }

  /**
   * Immutable; only parseSnapshot can build it.
   */
  public static final class ArenaSnapshot {
    public final long stamp;
    public final int index, boardId, variant;
    public final String accountKey, accountName, source;

    private ArenaSnapshot(
        final long stamp,
        final int index,
        final int boardId,
        final int variant,
        final String accountName,
        final String accountKey,
        final String source) {
      this.stamp = stamp;
      this.index = index;
      this.boardId = boardId;
      this.variant = variant;
      this.accountKey = accountKey;
      this.accountName = accountName;
      this.source = source;
    }
  }
}
