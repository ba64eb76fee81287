/*
 * Tracks one guardian encounter run from "@vsenc@v3" messages; each accepted message replaces the
 * whole snapshot (tick, phase, health, area, actor, cue), and a rejected one changes nothing. Runs
 * are keyed by a UUID-form id. While the current run is not CLOSED, messages for any other id are
 * refused. Ids of closed runs go into a bounded set and are refused until resetAll. Within a run,
 * the server tick must not go backward, and a repeated tick must keep the same phase, area and cue
 * without lowering the frame or raising remaining. isActive, getPhaseHint and toJson read the
 * snapshot, and closeRun or a CLOSED message retires the current id.
 */
package app.boss.fx;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GuardianRunState {
	/**
	 * Kept in insertion order so rememberRunId can evict the oldest id once the set holds more
	 * than 64.
	 */
	private final Set seenIds = new LinkedHashSet();
	public String runId;
	public String phase;
	public long sequence;
	public int[] previousArea;
	public int[] area;
	public long phaseStartTime;
	public long lastSeenTime;
	public int remaining;
	public int hp;
	public int maxHp;
	public int occupiedTicks;
	public int actor;
	public String visualCue;
	public int visualFrame;

	public GuardianRunState() {
		this.runId = "";
		this.phase = "CLOSED";
		this.maxHp = 1;
		this.actor = -1;
		this.visualCue = "NONE";
	}

	/**
	 * Sets which cue and frame each phase allows. SLAM needs SLAM at frame 0, and WARD needs WARD
	 * at frame 0 or 1. CLEARING needs COLLAPSE at any frame. RECOVERY accepts NONE at 0, SLAM or
	 * WARDBLAST at 1 or 2, or WARD at 2. Every other phase needs NONE at 0.
	 */
	private static boolean isValidTransition(String p, String cue, int frame) {
		if ("SLAM".equals(p)) {
			return "SLAM".equals(cue) && frame == 0;
		}
		if ("WARD".equals(p)) {
			return "WARD".equals(cue) && frame <= 1;
		}
		if ("CLEARING".equals(p)) {
			return "COLLAPSE".equals(cue);
		}
		if ("RECOVERY".equals(p)) {
			return ("NONE".equals(cue) && frame == 0)
					|| (("SLAM".equals(cue) || "WARDBLAST".equals(cue)) && frame >= 1)
					|| ("WARD".equals(cue) && frame == 2);
		}
		return "NONE".equals(cue) && frame == 0;
	}

	public boolean applyMessage(String message, long now) {
		String[] parts;
		long serverTick;
		String phase;
		int remains;
		int currentHp;
		int max;
		int safe;
		int cueFrame;
		if (message == null || !message.startsWith("@vsenc@")) {
			return false;
		}
		if (message.length() > 256) {
			return true;
		}

		try {
			parts = message.split("\\|", -1);
			// Exactly 12 fields; the second must be a lowercase hex 8-4-4-4-12 run id.
			if (parts.length != 12 || !"@vsenc@v3".equals(parts[0])
					|| !parts[1].matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
				return true;
			}
			serverTick = Long.parseLong(parts[2]);
			phase = parts[3];
			if (!phase.matches("ENGAGED|SLAM|WARD|RECOVERY|CLEARING|WAITING|FINISHING|CLOSED")) {
				return true;
			}
			// Field 9 becomes actor; -1 is allowed only together with the cue NONE, which is
			// checked just below.
			remains = Integer.parseInt(parts[9]);
			cueFrame = Integer.parseInt(parts[11]);
			String cue = parts[10];
			if (remains < -1 || remains > 65535 || cueFrame < 0 || cueFrame > 2
					|| !isValidTransition(phase, cue, cueFrame)) {
				return true;
			}
			if (!"NONE".equals(cue) && remains < 0) {
				return true;
			}
			safe = Integer.parseInt(parts[8]);
			// Field 8 becomes occupiedTicks, a value from 0 to 2 that may be nonzero only in WARD.
			if (safe < 0 || safe > 2 || (!"WARD".equals(phase) && safe != 0)) {
				return true;
			}
			max = Integer.parseInt(parts[4]);
			currentHp = Integer.parseInt(parts[5]);
			int healthScale = Integer.parseInt(parts[6]);
			// Field 4 becomes remaining (0 to 100), and field 6 becomes maxHp (1 to 100000), which
			// bounds hp.
			if (serverTick < 1L || max < 0 || max > 100
					|| healthScale < 1 || healthScale > 100_000
					|| currentHp < 0 || currentHp > healthScale) {
				return true;
			}
			int[] parsedArea = null;
			// "-" means no area. Otherwise there must be four integers, where index 2 is at least
			// index 0, index 3 is at least index 1, each span is at most 16 and the values stay
			// inside fixed limits; for example, "10,20,26,36" passes with spans of exactly 16.
			if (!"-".equals(parts[7])) {
				String[] areaParts = parts[7].split(",", -1);
				if (areaParts.length != 4) {
					return true;
				}
				parsedArea = new int[4];
				for (int i = 0; i < 4; i++) {
					parsedArea[i] = Integer.parseInt(areaParts[i]);
				}
				if (parsedArea[0] < 0 || parsedArea[1] < 0
						|| parsedArea[2] > 1000 || parsedArea[3] > 3775
						|| parsedArea[2] < parsedArea[0]
						|| parsedArea[3] < parsedArea[1]
						|| parsedArea[2] - parsedArea[0] > 16
						|| parsedArea[3] - parsedArea[1] > 16) {
					return true;
				}
			}
			// An area must be present in SLAM and WARD and absent in every other phase.
			if (("SLAM".equals(phase) || "WARD".equals(phase)) != (parsedArea != null)) {
				return true;
			}
			if (this.seenIds.contains(parts[1])) {
				return true;
			}
			// A different run may replace the current one only when no run is held or the current
			// phase is CLOSED.
			if (!this.runId.isEmpty() && !this.runId.equals(parts[1])
					&& !"CLOSED".equals(this.phase)) {
				return true;
			}
			if (this.runId.equals(parts[1])) {
				// For the same run, an older tick is rejected; an equal tick must repeat the phase
				// and area and must not raise remaining above the stored value.
				if (serverTick < this.sequence
						|| (serverTick == this.sequence
						&& (!this.phase.equals(phase) || max > this.remaining
						|| !Arrays.equals(this.area, parsedArea)))) {
					return true;
				}
			}
		// Once a run has a non-negative actor, later messages for that run must name the same
		// actor.
		if (this.runId.equals(parts[1]) && this.actor >= 0 && this.actor != remains) {
			return true;
		}
			if (this.runId.equals(parts[1]) && serverTick == this.sequence
					&& (!cue.equals(this.visualCue) || cueFrame < this.visualFrame)) {
				return true;
			}
			// A repeated snapshot of the same phase keeps its start time and previous area.
			if (!this.runId.equals(parts[1]) || !this.phase.equals(phase)) {
				// previousArea keeps a copy of the old area only when the same run enters
				// RECOVERY, for example WARD to RECOVERY; a new run or any other phase clears it.
				this.previousArea = this.runId.equals(parts[1])
						&& "RECOVERY".equals(phase) && this.area != null
						? this.area.clone() : null;
				this.phaseStartTime = now;
			}
			this.runId = parts[1];
			this.sequence = serverTick;
			this.phase = phase;
			this.remaining = max;
			this.hp = currentHp;
			this.maxHp = healthScale;
			this.area = parsedArea;
			this.occupiedTicks = safe;
			this.actor = remains;
			this.visualCue = cue;
			this.visualFrame = cueFrame;
			this.lastSeenTime = now;
			// A CLOSED message retires its id at once, so later messages with that id are refused.
			if ("CLOSED".equals(phase)) {
				this.rememberRunId();
			}
			return true;
		} catch (RuntimeException invalid) {
			return true;
		}
	}

	public boolean isActive(long now) {
		return !this.runId.isEmpty() && !"CLOSED".equals(this.phase)
				&& now - this.lastSeenTime < 15_000L;
	}

	public boolean isActiveFor(int npcId, int npcIndex, long now) {
		// Matches only npc id 928 and only when the run's actor equals the given index.
		return npcId == 928 && this.actor == npcIndex && this.isActive(now);
	}

	public long getPhaseElapsed(long now) {
		// Clamped at 0 so a clock earlier than the phase start never gives a negative time.
		return Math.max(0L, now - this.phaseStartTime);
	}

	public String getPhaseHint() {
		if ("SLAM".equals(this.phase)) {
			return "Shatter - move clear";
		}
		if ("WARD".equals(this.phase)) {
			return "Ward - hold inside " + this.occupiedTicks + "/2";
		}
		if ("RECOVERY".equals(this.phase)) {
			return "Recover or attack";
		}
		if ("WAITING".equals(this.phase)) {
			return "Collect loot - Guardian returns soon";
		}
		if ("FINISHING".equals(this.phase)) {
			return "Returning to safety";
		}
		if ("CLEARING".equals(this.phase)) {
			return "Guardian defeated";
		}
		return "Fight the Guardian";
	}

	public String toJson(long now) {
		return "{\"visible\":" + this.isActive(now)
				+ ",\"run\":\"" + this.runId + "\""
				+ ",\"phase\":\"" + this.phase + "\""
				+ ",\"sequence\":" + this.sequence
				+ ",\"remaining\":" + this.remaining
				+ ",\"hp\":" + this.hp
				+ ",\"maxHp\":" + this.maxHp
				+ ",\"occupiedTicks\":" + this.occupiedTicks
				+ ",\"actor\":" + this.actor
				+ ",\"visualCue\":\"" + this.visualCue + "\""
				+ ",\"visualFrame\":" + this.visualFrame
				+ ",\"area\":" + (this.area == null ? "null" : Arrays.toString(this.area))
				+ "}";
	}

	/**
	 * Keeps runId but marks it CLOSED, so a new id may start while this id is refused from now on.
	 */
	public void closeRun() {
		this.rememberRunId();
		this.phase = "CLOSED";
		this.area = null;
		this.previousArea = null;
		this.occupiedTicks = 0;
	}

	/**
	 * Also empties the retired-id set, so previously closed ids become acceptable again.
	 */
	public void resetAll() {
		this.seenIds.clear();
		this.runId = "";
		this.phase = "CLOSED";
		this.sequence = 0L;
		this.previousArea = null;
		this.area = null;
		this.phaseStartTime = 0L;
		this.lastSeenTime = 0L;
		this.visualFrame = 0;
		this.occupiedTicks = 0;
		this.hp = 0;
		this.remaining = 0;
		this.maxHp = 1;
		this.actor = -1;
		this.visualCue = "NONE";
	}

	private void rememberRunId() {
		if (!this.runId.isEmpty()) {
			this.seenIds.add(this.runId);
			if (this.seenIds.size() > 64) {
				this.seenIds.remove(this.seenIds.iterator().next());
			}
		}
	}
}
