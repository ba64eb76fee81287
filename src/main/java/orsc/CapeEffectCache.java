package orsc;

import java.util.ArrayList;
import graphics.Sprite;

/**
 * Client-side cache for cape effect animation frames and recently received
 * effect descriptors.
 *
 * <h3>Wire shape (version 6)</h3>
 *
 *         @vsdf@v6|sequence|effectId[|slot]
 *
 * {@code sequence} must increase; stale or replayed values are rejected.
 * {@code slot} is optional and defaults to 0.
 */
public final class CapeEffectCache {
	/** Asset folder prefix for each effect slot. */
	private static final String[] EFFECT_PATHS = {
		"max-cape-flame/flame_",
		"attack-cape/effect_",
		"strength-cape/effect_",
		"defense-cape/effect_",
		"ranged-cape/effect_",
		"prayer-cape/effect_",
		"magic-cape/effect_",
		"cooking-cape/effect_",
		"woodcutting-cape/effect_",
		"fletching-cape/effect_",
		"fishing-cape/effect_",
		"firemaking-cape/effect_",
		"crafting-cape/effect_",
		"smithing-cape/effect_",
		"mining-cape/effect_",
		"herblaw-cape/effect_",
		"agility-cape/effect_",
		"thieving-cape/effect_",
		"slayer-cape/effect_",
		"construction-cape/effect_",
	};

	/**
	 * Valid slot indices are 0 to EFFECT_COUNT-1. Slot 0 is the flame bank.
	 */
	public static final int EFFECT_COUNT = EFFECT_PATHS.length;

	/** Builds the resource path for an effect's frame. */
	public static String getEffectPath(int effectId, int frame) {
		// effectId must be 0 to EFFECT_COUNT-1, or this throws ArrayIndexOutOfBoundsException.
		return "voidscape/fx/" + EFFECT_PATHS[effectId] + frame + ".png";
	}

	/** Entry lifetime. */
	private static final long MAX_TTL_MS = 800L;
	/** Entry lifetime while a cooldown override is set. */
	private static final long DEBUG_TTL_MS = 15000L;

	/** Per-slot animation frame banks. */
	private final Sprite[][] slots = new Sprite[EFFECT_COUNT][];
	private final ArrayList entries = new ArrayList();
	/**
	 * Static, so the override applies to every instance at once.
	 */
	private static volatile int cooldownOverride = -1;
	private long lastSeq;
	/** Number of descriptors accepted by sequence. */
	private long acceptCount;
	/** Number of entries added to the cache. */
	private long insertCount;

	public static int toTier(int totalLevel) {
		// 0-799 maps to tiers 0-7, for example 450 to 4. Anything else gives -1.
		if (totalLevel < 0 || totalLevel >= 800) {
			return -1;
		}
		return totalLevel / 100;
	}

	public static EffectDescriptor parseDescriptor(String text) {
		if (text == null || text.length() > 64 || !text.startsWith("@vsdf@v6|")) {
			return null;
		}

		// 9 is the length of the "@vsdf@v6|" prefix.
		String payload = text.substring(9);
		// The -1 limit keeps trailing empty fields, so "5|3|" fails on the empty component.
		String[] parts = payload.split("\\|", -1);
		if (parts.length != 2 && parts.length != 3) {
			return null;
		}

		long[] values = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String component = parts[i];
			// The 19-digit cap still admits values above Long.MAX_VALUE. Those are caught below as
			// NumberFormatException.
			if (component.isEmpty() || component.length() > 19 ||
				(component.length() > 1 && component.charAt(0) == '0')) {
				return null;
			}

			for (int j = 0; j < component.length(); j++) {
				if (component.charAt(j) < '0' || component.charAt(j) > '9') {
					return null;
				}
			}

			try {
				values[i] = Long.parseLong(component);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		long sequence = values[0];
		long effectId = values[1];
		// Digits only, so effectId is never negative. Its range is 0-2047.
		if (sequence <= 0 || effectId > 2047) {
			return null;
		}

		// An explicit slot must be 1-19. Slot 0 is reached only by leaving the field out.
		if (parts.length == 3 && (values[2] < 1 || values[2] >= EFFECT_COUNT)) {
			return null;
		}

		return new EffectDescriptor(sequence, (int)effectId, parts.length == 3 ? (int)values[2] : 0);
	}

	/**
	 * Scales a rect measured against a 64x102 box to the 96x128 frame canvas;
	 * null for a non-positive width or height.
	 */
	public static ScaledBounds scaleRect(int rawX, int rawY, int rawWidth, int rawHeight, int rawScale) {
		if (rawWidth <= 0 || rawHeight <= 0) {
			return null;
		}

		// Offsets and sizes are scaled by multiplying before dividing. A 64x102 rect at (x, y)
		// becomes 96x128 at (x-16, y-22).
		int x = rawX - 16 * rawWidth / 64;
		int y = rawY - 22 * rawHeight / 102;
		int width = 96 * rawWidth / 64;
		int height = 128 * rawHeight / 102;
		// A rawScale of 102 gives a drawScale of 128.
		return new ScaledBounds(x, y, width, height, 128 * rawScale / 102);
	}

	public synchronized boolean hasSlot(int slot) {
		return slot >= 0 && slot < EFFECT_COUNT && slots[slot] != null;
	}

	/**
	 * Returns the newest live entry for {@code effectId} if it belongs to
	 * {@code playerId}; an entry without an owner is claimed for it.
	 */
	public synchronized CachedEffect findEntry(int effectId, String playerId, long nowMs) {
		prune(nowMs);
		for (int i = entries.size() - 1; i >= 0; i--) {
			CachedEffect entry = (CachedEffect)entries.get(i);
			if (entry.descriptor.effectId == effectId) {
				// A null player claims nothing. accept keeps at most one entry per effect id, so
				// only that entry is checked.
				if (playerId == null) {
					return null;
				}

				if (entry.owner == null) {
					entry.owner = playerId;
				}
				return entry.owner.equals(playerId) ? entry : null;
			}
		}

		return null;
	}

	public synchronized boolean setSlot(int slot, Sprite[] frames) {
		if (slot < 0 || slot >= EFFECT_COUNT) {
			return false;
		}

		// The slot is cleared before validation, so a rejected bank leaves it empty rather than
		// keeping the old frames.
		slots[slot] = null;
		if (frames == null || frames.length != 8) {
			return false;
		}

		for (Sprite frame : frames) {
			if (frame == null || frame.getWidth() != 96 || frame.getHeight() != 128 || frame.getPixels() == null || frame.getPixels().length != 96 * 128) {
				return false;
			}

			boolean hasVisiblePixel = false;
			for (int pixel : frame.getPixels()) {
				// A pixel counts as visible when its top (alpha) byte is non-zero.
				if ((pixel >>> 24) != 0) {
					hasVisiblePixel = true;
					break;
				}
			}

			if (!hasVisiblePixel) {
				return false;
			}
		}

		// A copy of the array is stored, so later edits to the caller's array do not change the
		// bank. The Sprite objects themselves are shared.
		slots[slot] = frames.clone();
		return true;
	}

	public synchronized void prune(long nowMs) {
		long ttl = cooldownOverride >= 0 ? DEBUG_TTL_MS : MAX_TTL_MS;
		for (int i = entries.size() - 1; i >= 0; i--) {
			long age = nowMs - ((CachedEffect)entries.get(i)).timestampMs;
			// A negative age, from a clock reading earlier than the insert time, also drops the
			// entry.
			if (age < 0 || age >= ttl) {
				entries.remove(i);
			}
		}
	}

	/** Adds a descriptor with a newer sequence, replacing any entry with the same effect id. */
	public synchronized boolean accept(EffectDescriptor descriptor, long nowMs) {
		if (descriptor == null || descriptor.sequence <= lastSeq) {
			return false;
		}

		// The sequence is consumed before the slot check, so a descriptor for an unloaded slot
		// still counts and cannot be accepted again later.
		lastSeq = descriptor.sequence;
		acceptCount++;
		if (!hasSlot(descriptor.slotIndex)) {
			return false;
		}

		prune(nowMs);
		for (int i = entries.size() - 1; i >= 0; i--) {
			CachedEffect entry = (CachedEffect)entries.get(i);
			if (entry.descriptor.effectId == descriptor.effectId) {
				entries.remove(i);
			}
		}

		// The cache holds at most 16 entries. The oldest, at index 0, is evicted first.
		if (entries.size() >= 16) {
			entries.remove(0);
		}

		entries.add(new CachedEffect(descriptor, nowMs));
		insertCount++;
		return true;
	}

	public synchronized void clear() {
		entries.clear();
		insertCount = 0;
		acceptCount = 0;
		// Resetting lastSeq lets sequences start over from 1. Frame banks are kept.
		lastSeq = 0;
	}

	public synchronized Sprite getFrame(int slot, int frame) {
		if (!hasSlot(slot) || frame < 0 || frame >= 8) {
			return null;
		}
		return slots[slot][frame];
	}

	public static final class EffectDescriptor {
		public final long sequence;
		public final int effectId;
		public final int slotIndex;

		private EffectDescriptor(long sequence, int effectId, int slotIndex) {
			this.sequence = sequence;
			this.effectId = effectId;
			this.slotIndex = slotIndex;
		}
	}

	public static final class CachedEffect {
		public final EffectDescriptor descriptor;
		public final long timestampMs;
		public volatile int cachedAgeMs = -1;

		CachedEffect(EffectDescriptor descriptor, long timestampMs) {
			this.descriptor = descriptor;
			this.timestampMs = timestampMs;
		}

		/** Age in ms; while a cooldown override is set, the override (at most 799) for the first 15 s. */
		public int ageMs(long nowMs) {
			long age = nowMs - timestampMs;
			int override = cooldownOverride;
			// A 1200 ms override reads as 799 until 15 s have passed, then as the real age. A
			// negative age reads as -1.
			long quantized = override >= 0 && age >= 0 && age < DEBUG_TTL_MS ? Math.min(override, 799) : Math.max(-1L, age);
			return (int)Math.min(Integer.MAX_VALUE, quantized);
		}

		private String owner;
	}

	public static final class ScaledBounds {
		public final int x, y, width, height, drawScale;
		ScaledBounds(int x, int y, int width, int height, int drawScale) {
			this.x = x; this.y = y; this.width = width; this.height = height; this.drawScale = drawScale;
		}
	}
}
