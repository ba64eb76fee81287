/*
 * Tracks per-npc-index "@vsnf@v1" attempts and draws a ward-shaped overlay on the matching npc
 * sprite. applyMessage checks the message against the caller's npcs array, drops expired entries,
 * then creates or updates a TrackedEntry keyed by index. A zero strength starts a 420 ms fade.
 * drawTracked draws only while the entry still points at the same Mob object with the same maxHits
 * and lastUpdateTime captured when the message arrived. setCurrentIndex and toJson report how many
 * draws with address set happened for the current index.
 */
package app.boss.fx;

import graphics.Graphics;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import orsc.Mob;

public final class NearbyTracker {
	/**
	 * Insertion order lets the oldest entry be evicted once 128 are held.
	 */
	private final Map<Integer, TrackedEntry> trackedByIndex = new LinkedHashMap<>();
	private final Set<String> ignoredIds = new LinkedHashSet<>();
	private int currentIndex = -1;
	private int renderedCount;

	/**
	 * With progress 0, the unconfirmed form is two faint quads and the confirmed form is a shaded
	 * shield with edge lines. With progress above 0, only the confirmed form draws shards, and the
	 * unconfirmed form draws nothing. For example, with spriteW 60 and spriteH 90, halfW = max(12,
	 * min(24, 36)) = 24, topY = y-6, shoulderY = topY+12 and baseY = y+93.
	 */
	public static void drawWardEffect(Graphics g, int x, int y, int spriteW,
			int spriteH, double progress, boolean confirmed) {
		int centerX = x + spriteW / 2;
		int baseY = y + spriteH + 3;
		int topY = y - Math.max(5, spriteH / 14);
		int halfW = Math.max(12, Math.min(spriteW * 2 / 5, spriteH * 2 / 5));
		int shoulderY = topY + spriteH / 7;
		int leftX = centerX - halfW;
		int rightX = centerX + halfW;
		int notchX = centerX - halfW / 5;
		if (progress > 0d) {
			if (confirmed) {
				for (int i = 0; i < 9; i++) {
					// Nine shards sit 40 degrees apart, spread out and drop as progress grows, and
					// their alpha 155*(1-progress) reaches 0 at progress 1.
					double angle = i * Math.PI * 2d / 9d;
					int sx = centerX + (int) (Math.cos(angle) * halfW * (progress + 0.6d));
					int sy = (baseY - spriteH / 2)
							+ (int) (Math.sin(angle) * spriteH * (0.3d + progress * 0.25d)
							+ progress * progress * spriteH / 3d);
					int size = Math.max(3, spriteH / 15);
					g.fillQuad(sx, sy - size, sx + size / 2, sy, sx - 2,
							sy + size, sx - size / 3, sy, 0x00BCEFFF,
							(int) (155d * (1d - progress)));
				}
			}
			return;
		}
		if (!confirmed) {
			g.fillQuad(leftX, shoulderY, notchX, topY, rightX, shoulderY, centerX,
					baseY, 0x007BB8D8, 68);
			g.fillQuad(leftX, shoulderY, centerX, topY + spriteH / 9, centerX, baseY,
					leftX + halfW / 8, baseY - spriteH / 18, 0x00559ABF, 85);
			return;
		}

		int chest = shoulderY + spriteH / 10;
		g.fillQuad(leftX, shoulderY, centerX, chest, centerX, baseY,
				leftX + halfW / 8, baseY - spriteH / 18, 0x008BCEE6, 72);
		g.fillQuad(centerX, chest, rightX, shoulderY, rightX - halfW / 8,
				baseY - spriteH / 18, centerX, baseY, 0x00B8E8F3, 50);
		g.fillQuad(leftX, shoulderY, notchX, topY, rightX, shoulderY, centerX,
				chest, 0x00D8F5FF, 90);
		g.drawLine(leftX, shoulderY, notchX, topY, 0x00D5F7FF, 200);
		g.drawLine(notchX, topY, rightX, shoulderY, 0x00E5FAFF, 225);
		g.drawLine(leftX, shoulderY, leftX + halfW / 8, baseY - spriteH / 18,
				0x00A9E8FA, 170);
		g.drawLine(rightX, shoulderY, rightX - halfW / 8,
				baseY - spriteH / 18, 0x00D5F7FF, 200);
		g.drawLine(centerX, chest, centerX, baseY, 0x00D8F8FF, 145);
		g.drawLine(leftX + halfW / 8, baseY - spriteH / 18,
				centerX, baseY, 0x00C9F3FF, 200);
		g.drawLine(centerX, baseY, rightX - halfW / 8,
				baseY - spriteH / 18, 0x00D5F7FF, 200);
		g.drawLine(rightX - halfW / 5, shoulderY + spriteH / 8,
				rightX - halfW / 4, shoulderY + spriteH / 3,
				0x00F2FCFF, 185);
		g.drawLine(leftX + halfW / 3, baseY - spriteH / 5,
				leftX + halfW / 2, baseY - spriteH / 3,
				0x00D5F7FF, 120);
	}

	private static long parseBoundedLong(String value, long maximum) {
		// The pattern rejects signs, leading zeros and more than 19 digits; a 19-digit value above
		// Long.MAX_VALUE still throws in parseLong, and applyMessage catches that.
		if (!value.matches("0|[1-9][0-9]{0,18}")) {
			throw new IllegalArgumentException();
		}
		long parsed = Long.parseLong(value);
		if (parsed > maximum) {
			throw new IllegalArgumentException();
		}
		return parsed;
	}

	public boolean applyMessage(String message, long now, Mob[] npcs) {
		String[] parts;
		long sequence;
		int index;
		int npcId;
		int strength;
		// Like the other parsers, only a missing prefix returns false.
		if (message == null || !message.startsWith("@vsnf@")) {
			return false;
		}
		if (message.length() > 150) {
			return true;
		}
		try {
			parts = message.split("\\|", -1);
			if (parts.length != 6 || !"@vsnf@v1".equals(parts[0])
					|| !parts[1].matches(
					"[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
				return true;
			}
			sequence = parseBoundedLong(parts[2], Long.MAX_VALUE);
			index = (int) parseBoundedLong(parts[3], 65535L);
			npcId = (int) parseBoundedLong(parts[4], 65535L);
			strength = (int) parseBoundedLong(parts[5], 20L);
			if (sequence < 1L || index >= npcs.length
					|| this.ignoredIds.contains(parts[1])) {
				return true;
			}
			Mob npc = npcs[index];
			// The npc at that slot must exist, and its maxHits must equal the message's id field.
			if (npc == null || npc.maxHits != npcId) {
				return true;
			}
			// An entry is dropped 1 s after the later of its deadline and fade start; a positive
			// update at t=0 sets the deadline to 15000, so the entry goes after t=16000 unless it
			// is renewed.
			this.trackedByIndex.entrySet().removeIf(entry -> now > Math.max(
					entry.getValue().deadline, entry.getValue().firstSeenTime)
					+ 1_000L);
			TrackedEntry current = trackedByIndex.get(index);
			// Within one attempt, the sequence must strictly increase.
			if (current != null && current.attemptId.equals(parts[1])
					&& sequence <= current.sequence) {
				return true;
			}
			// A new attempt id on an index sends the previous id to the ignore set (at most 128,
			// oldest evicted); a zero strength then creates no entry.
			if (current == null || !current.attemptId.equals(parts[1])) {
				if (current != null) {
					ignoredIds.add(current.attemptId);
					if (ignoredIds.size() > 128) {
						ignoredIds.remove(ignoredIds.iterator().next());
					}
				}
				if (strength == 0) {
					return true;
				}
				if (trackedByIndex.size() >= 128) {
					trackedByIndex.remove(trackedByIndex.keySet().iterator().next());
				}
				current = new TrackedEntry();
				current.attemptId = parts[1];
				trackedByIndex.put(index, current);
			}
			current.sequence = sequence;
			current.npcIndex = index;
			current.npcId = npcId;
			current.npc = npc;
			// Captured so drawTracked can tell when the slot's Mob was updated after this message.
			current.startTick = npc.lastUpdateTime;
			// A positive strength renews the 15 s window and cancels any fade. The first zero
			// fixes the fade start, and later zeros keep it.
			if (strength > 0) {
				current.deadline = now + 15_000L;
				current.firstSeenTime = 0L;
			} else if (current.firstSeenTime == 0L) {
				current.firstSeenTime = now;
				current.deadline = now;
			}
			return true;
		} catch (RuntimeException invalid) {
			return true;
		}
	}

	/**
	 * renderedCount restarts only when the index actually changes.
	 */
	public void setCurrentIndex(int value) {
		if (value != currentIndex) {
			currentIndex = value;
			renderedCount = 0;
		}
	}

	public void drawTracked(Graphics g, Mob npc, int x, int y, int width,
			int height, long now, boolean address) {
		TrackedEntry current = trackedByIndex.get(npc.bodyStyle);
		if (current == null || current.npc != npc || current.npcId != npc.maxHits
				|| current.startTick != npc.lastUpdateTime) {
			return;
		}
		long fadeStart = current.firstSeenTime;
		// Without a fade, drawing stops at the deadline. With a fade, it stops 420 ms after the
		// fade starts; a fade starting at 1000 drawn at 1210 gives progress 0.5.
		if (fadeStart == 0L && now >= current.deadline) {
			return;
		}
		if (fadeStart > 0L && now > fadeStart + 420L) {
			return;
		}
		if (address) {
			++renderedCount;
		}
		drawWardEffect(g, x, y, width, height,
				fadeStart == 0L ? 0.0 : Math.max(0L, now - fadeStart)
						/ 420.0, address);
	}

	public String toJson(int index) {
		// rendered is reported only for the current index and is 0 for any other.
		return "{\"tracked\":" + trackedByIndex.size()
				+ ",\"rendered\":" + (index == currentIndex ? renderedCount : 0)
				+ "}";
	}

	public void clear() {
		trackedByIndex.clear();
		ignoredIds.clear();
		currentIndex = -1;
		renderedCount = 0;
	}

	/**
	 * One attempt per npc index; firstSeenTime 0 means the entry is not fading.
	 */
	private static final class TrackedEntry {
		Mob npc;
		String attemptId;
		long sequence;
		long startTick;
		long deadline;
		long firstSeenTime;
		int npcIndex;
		int npcId;
	}

}
