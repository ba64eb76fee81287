/*
 * Tracks the latest boss encounter from pipe-separated text messages and checks each one before it
 * replaces the public fields that callers read. applyMessage parses and range-checks every field.
 * It rejects life ids held in recentKeys and rejects messages that contradict the per-key Snapshot
 * of the same life. Only then does it copy the message into the fields and store a new Snapshot.
 * Static helpers classify map tiles per boss key and place a panel on screen. toJson, displayName,
 * phaseDescription and isActive read the current fields, and reset restores the initial values and
 * clears all history.
 */
package app.boss.fx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class BossState {
	/**
	 * Holds the fields of the last accepted message for one key, so later messages of the same
	 * life can be checked against it; zones is the same array reference, not a copy.
	 */
	private static final class Snapshot {
		final String life, key, phase, instruction;
		final long sequence, meleeSequence, shotSequence;
		final int actor, maxHp, remaining, version, zoneType;
		final int[][] zones;

		Snapshot(BossState s) {
			life = s.life;
			key = s.key;
			phase = s.phase;
			instruction = s.instruction;
			sequence = s.sequence;
			meleeSequence = s.meleeSequence;
			shotSequence = s.shotSequence;
			actor = s.actor;
			maxHp = s.maxHp;
			remaining = s.remaining;
			version = s.version;
			zones = s.zones;
			zoneType = s.zoneType;
		}
	}

	/**
	 * Life ids that are closed or were replaced by a newer life; insertion order lets rememberKey
	 * evict the oldest once there are more than 64.
	 */
	private final Set<String> recentKeys = new LinkedHashSet<>();
	private final Map<String, Snapshot> snapshots = new HashMap<>();
	public String life = "", key = "", phase = "CLOSED", instruction = "";
	public long sequence, lastChangeTime, meleeSequence, shotSequence, meleeTime, shotTime, lastSeenTime;
	public int hp, maxHp = 1, remaining, lastRemaining, actor = -1, marked = -1, stage;
	public int version = 1, frozenTicks, meleeTicks = -1, shotTarget = -1;
	public int[][] zones = new int[0][];
	private int zoneType;

	// Finds the topmost, then leftmost free spot for a 54 pixel high panel that overlaps none of the given rects {x, y, w, h}.
	public static int[] findPanelSlot(int width, int height, int[][] occupied) {
		// The width is capped at 260, or narrower so that 8 pixels stay free on each side of a
		// small screen.
		int panelWidth = Math.min(260, width - 16);
		int[] best = null;
		// Index -1 tries the default margin; every other index tries the edge of an occupied rect.
		// For example, rect {100,30,50,40} offers top 30+40+4=74 and left 100+50+8=158.
		for (int row = -1; row < occupied.length; row++) {
			int top = row < 0 ? 20 : Math.max(20, occupied[row][1] + occupied[row][3] + 4);
			int bottom = top + 54;
			if (bottom > height)
				continue;
			candidates: for (int col = -1; col < occupied.length; col++) {
				int left = col < 0 ? 8 : Math.max(8, occupied[col][0] + occupied[col][2] + 8);
				int right = left + panelWidth;
				if (right > width - 8)
					continue;
				// Rects with zero width or height never block, and the strict comparisons let
				// edges touch without counting as overlap.
				for (int[] r : occupied)
					if (r[2] > 0 && r[3] > 0 && left < r[0] + r[2] && r[0] < right && top < r[1] + r[3]
							&& r[1] < bottom)
						continue candidates;
				// A candidate replaces the best only if it is higher, or equally high and further
				// left; if nothing fits, the result is null.
				if (best != null && (top > best[1] || top == best[1] && left >= best[0]))
					continue;
				best = new int[] { left, top, panelWidth, 54 };
			}
		}
		return best;
	}

	/**
	 * Returns a nonzero code for tiles inside a key's area and 0 elsewhere: vharok has areas 1 and
	 * 2, blood_abbot 3, akaoni 4 and xulkari 5; unknown keys give 0.
	 */
	private static int bossCode(String key, int x, int y) {
		if ("vharok".equals(key)) {
			if (x >= 302 && x <= 326 && y >= 3027 && y <= 3051)
				return 1;
			if (x >= 878 && x <= 902 && y >= 3459 && y <= 3483)
				return 2;
		}
		if ("akaoni".equals(key))
			return x >= 204 && x <= 226 && y >= 3712 && y <= 3734 ? 4 : 0;
		if ("xulkari".equals(key))
			return x >= 734
					&& x <= 754
					&& y >= 3600
					&& y <= 3611 ? 5
							: 0;
		return "blood_abbot".equals(key) && x >= 110 && x <= 126 && y >= 3184 && y <= 3196 ? 3 : 0;
	}

	public static boolean isBossTile(String key, int x, int y) {
		return bossCode(key, x, y) != 0;
	}

	/**
	 * Adds a small strip beside the area for vharok, akaoni and blood_abbot; for xulkari only the
	 * area itself counts.
	 */
	public static boolean isNearBossTile(String key, int x, int y) {
		return isBossTile(key, x, y) || ("vharok".equals(key)
				? x >= 327 && x <= 332 && y >= 3032 && y <= 3034
						|| x >= 903 && x <= 908 && y >= 3464 && y <= 3466
				: "akaoni".equals(key) ? x >= 215 && x <= 216 && y >= 3709 && y <= 3711
						: "blood_abbot".equals(key) && x >= 117 && x <= 119 && y >= 3197 && y <= 3199);
	}

	/**
	 * Types run 0..5 for keys other than xulkari, or 0..8 for vharok under version 2; xulkari
	 * allows 0 and 1, plus 6 under version 2.
	 */
	static boolean isValidZoneType(int version, String key, int type) {
		if (!"xulkari".equals(key))
			return type >= 0 && type <= (version == 2 && "vharok".equals(key) ? 8 : 5);
		return type == 0 || type == 1 || version == 2 && type == 6;
	}

	/**
	 * Empty ids are never stored.
	 */
	private void rememberKey(String key) {
		if (!key.isEmpty()) {
			recentKeys.add(key);
			if (recentKeys.size() > 64)
				recentKeys.remove(recentKeys.iterator().next());
		}
	}

	/**
	 * Uses fixed keys, so the level does not depend on which boss is current.
	 */
	public static int hazardLevel(int x, int y) {
		if (bossCode("vharok", x, y) == 1 || x >= 327 && x <= 332 && y >= 3032 && y <= 3034)
			return 38;
		if (isNearBossTile("blood_abbot", x, y))
			return 11;
		return 0;
	}

	// Returns true when the message is a boss-state message; invalid or stale ones are swallowed without effect.
	public boolean applyMessage(String m, long now) {
		// Only prefixed messages count as handled; an oversized one is then dropped without being
		// split.
		if (m == null || !m.startsWith("@vspb@"))
			return false;
		if (m.length() > 600)
			return true;
		try {
			// Limit -1 keeps trailing empty fields, so the field-count check is exact.
			String[] p = m.split("\\|", -1);
			int next = "@vspb@v2".equals(p[0]) ? 2 : "@vspb@v1".equals(p[0]) ? 1 : 0;
			if (next == 0 || p.length != (next == 2 ? 17 : 12)
					|| !p[1].matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
					|| !p[3].matches("vharok|blood_abbot|akaoni|xulkari") || !p[5].matches("[A-Z_]{1,24}")
					|| !p[11].matches("[A-Za-z0-9 .,!?'/():_-]{0,80}"))
				return true;
			long sq = Long.parseLong(p[2]);
			int ac = Integer.parseInt(p[4]), rem = Integer.parseInt(p[6]), hp = Integer.parseInt(p[7]);
			int mmax = Integer.parseInt(p[8]), ml = Integer.parseInt(p[9]);
			// A v1 message gets default values: frozen 0, meleeTicks -1, target -1 and melee and
			// shot sequences 0.
			int frozen = next == 2 ? Integer.parseInt(p[12]) : 0;
			int mt = next == 2 ? Integer.parseInt(p[14]) : -1, tg = next == 2 ? Integer.parseInt(p[16]) : -1;
			long msq = next == 2 ? Long.parseLong(p[13]) : 0, ssq = next == 2 ? Long.parseLong(p[15]) : 0;
			if (frozen < 0 || frozen > 20 || mt < -1 || mt > 8 || msq < 0 || ssq < 0 || tg < -1
					|| tg > 65535
					|| sq < 1
							|| ac < 0 || ac > 65535
							|| rem < 0 || rem > 300
							|| hp < 0
							|| mmax < 1 || hp > mmax
							|| mmax > 100_000 || ml < -1 || ml > 65535)
				return true;
			// A "-" means no zones. Otherwise there are at most 8 entries of five integers. Both
			// corners of an entry must fall in the same nonzero area, and all entries must share
			// one area, which ends up in expectedType. For example, a vharok entry in area 1
			// followed by one in area 2 is rejected.
			String[] ps = "-".equals(p[10]) ? new String[0] : p[10].split(";", -1);
			if (ps.length > 8)
				return true;
			int[][] zs = new int[ps.length][5];
			int expectedType = 0;
			for (int i = 0; i < ps.length; i++) {
				String[] v = ps[i].split(",", -1);
				if (v.length != 5)
					return true;
				for (int j = 0; j < 5; j++)
					zs[i][j] = Integer.parseInt(v[j]);
				if (!isValidZoneType(next, p[3], zs[i][0]) || zs[i][1] > zs[i][3] || zs[i][2] > zs[i][4]
						|| bossCode(p[3], zs[i][1], zs[i][2]) == 0
						|| bossCode(p[3], zs[i][1], zs[i][2]) != bossCode(p[3], zs[i][3], zs[i][4]))
					return true;
				int typeBoss = bossCode(p[3], zs[i][1], zs[i][2]);
				if (expectedType != 0 && expectedType != typeBoss)
					return true;
				expectedType = typeBoss;
			}
			// A life that was closed or replaced can never be reopened by a replayed message.
			if (recentKeys.contains(p[1]))
				return true;
			// A life id is bound to the first key it was accepted under.
			for (Snapshot other : snapshots.values())
				if (other.life.equals(p[1]) && !other.key.equals(p[3]))
					return true;
			Snapshot s = snapshots.get(p[3]);
			// For the same life, zoneless messages inherit the stored area. Version and the melee
			// and shot sequences may not go backward, and actor and maxHp are fixed. A repeated
			// sequence is accepted only if it matches the stored phase, zones and instruction and
			// does not raise remaining.
			if (s != null && s.life.equals(p[1])) {
				if (expectedType != 0 && s.zoneType != 0 && expectedType != s.zoneType)
					return true;
				if (expectedType == 0)
					expectedType = s.zoneType;
				if (next < s.version || msq < s.meleeSequence || ssq < s.shotSequence || s.actor != ac
						|| s.maxHp != mmax)
					return true;
				if (sq < s.sequence)
					return true;
				if (sq == s.sequence && (!s.phase.equals(p[5]) || rem > s.remaining
						|| !Arrays.deepEquals(s.zones, zs) || !s.instruction.equals(p[11])))
					return true;
			} else if (s != null)
				rememberKey(s.life);
			// Timing restarts on a new life, a new phase, or a new sequence that raises remaining.
			// For example, 40 then 300 restarts it, while 40 then 39 does not.
			if (!life.equals(p[1]) || !phase.equals(p[5]) || sq != sequence && rem > remaining) {
				lastChangeTime = now;
				lastRemaining = rem;
			}
			// These checks compare against the old life, so they must run before life is
			// overwritten below.
			if (!life.equals(p[1])) {
				shotTime = 0;
				meleeTime = 0;
				stage = 0;
			}
			// Melee and shot timestamps move only when their sequence rises within the same life.
			if (life.equals(p[1]) && msq > meleeSequence)
				meleeTime = now;
			if (life.equals(p[1]) && ssq > shotSequence)
				shotTime = now;
			zoneType = expectedType;
			version = next;
			frozenTicks = frozen;
			meleeSequence = msq;
			meleeTicks = mt;
			shotSequence = ssq;
			shotTarget = tg;
			life = p[1];
			sequence = sq;
			key = p[3];
			actor = ac;
			phase = p[5];
			remaining = rem;
			this.hp = hp;
			maxHp = mmax;
			marked = ml;
			zones = zs;
			instruction = p[11];
			lastSeenTime = now;
			// For xulkari, stage goes 0 to 1 on SHED and 1 to 2 on ENGAGED with hp at or below
			// 160; only REGENERATING or a new life lowers it.
			if ("xulkari".equals(key))
				if ("REGENERATING".equals(phase))
					stage = 0;
				else if ("SHED".equals(phase))
					stage = Math.max(stage, 1);
				else if (stage == 1 && "ENGAGED".equals(phase) && hp <= 160)
					stage = 2;
			snapshots.put(key, new Snapshot(this));
			// Once CLOSED, the life is retired and any further message for it is rejected.
			if ("CLOSED".equals(phase))
				rememberKey(life);
		} catch (RuntimeException ignored) {
		}
		return true;
	}

	public String toJson(long now) {
		// Strings are inserted without escaping. deepToString writes zones as nested bracket
		// lists.
		return "{\"visible\":" + isActive(now) + ",\"life\":\"" + life + "\",\"key\":\"" + key
				+ "\",\"phase\":\"" + phase + "\",\"sequence\":" + sequence + ",\"remaining\":" + remaining
				+ ",\"hp\":" + hp + ",\"maxHp\":"
				+ maxHp + ",\"version\":" + version + ",\"frozenTicks\":" + frozenTicks + ",\"meleeSequence\":"
				+ meleeSequence + ",\"meleeTicks\":" + meleeTicks + ",\"shotSequence\":"
				+ shotSequence + ",\"shotTarget\":" + shotTarget + ",\"actor\":" + actor + ",\"marked\":" + marked
				+ ",\"zones\":" + Arrays.deepToString(zones) + ",\"instruction\":\"" + instruction
				+ "\",\"stage\":" + stage + "}";
	}

	public String displayName() {
		// Any other key, including the empty one, gives the last name.
		return "vharok".equals(key) ? "Vharok, the Chainbound"
				: "akaoni".equals(key) ? "Akaoni, the Red Demon"
						: "xulkari".equals(key) ? "Xul'Kari, the Void Sentinel" : "Blood Abbot";
	}

	public void reset() {
		// Clearing the history lets previously retired lives be accepted again.
		recentKeys.clear();
		snapshots.clear();
		life = key = instruction = "";
		phase = "CLOSED";
		sequence = lastChangeTime = meleeSequence = shotSequence = meleeTime = shotTime = lastSeenTime = 0;
		version = 1;
		frozenTicks = 0;
		meleeTicks = shotTarget = -1;
		zoneType = 0;
		hp = stage = 0;
		maxHp = 1;
		remaining = lastRemaining = 0;
		actor = marked = -1;
		zones = new int[0][];
	}

	public String phaseDescription() {
		// CLEARED and SHED take precedence over stage.
		return "CLEARED".equals(phase) ? "Spoils"
				: "SHED".equals(phase) ? "The bow breaks" : stage == 0 ? "Phase 1: the Bow"
						: stage == 1 ? "Phase 2: the Blade" : "Last stand";
	}

	public boolean isActive(long now) {
		// Stays active only while a non-CLOSED life has had a message within the last 15000 units
		// of the clock passed to applyMessage.
		return !life.isEmpty() && !"CLOSED".equals(phase) && now - lastSeenTime < 15000;
	}
}
