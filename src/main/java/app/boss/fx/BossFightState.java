/*
 * Keeps the latest boss-fight damage summary parsed from "@vsbd@" messages and turns it into text
 * lines and a JSON snapshot. applyMessage validates a message completely before assigning
 * anything, so a rejected message leaves the state as it was. A v1 message carries only index, id,
 * own, total and loot need, while a v2 message adds an attempt id, a claimed contribution, the
 * elapsed time and a mode. The text helpers switch to the v2 wording whenever elapsedMs is
 * positive, which only a v2 update can set. isVisible hides the state after reset or 30 seconds
 * after the last accepted update.
 */
package app.boss.fx;

public final class BossFightState {
	public int npcIndex;
	public int npcId;
	public int ownDamage;
	public int totalDamage;
	public int lootNeed;
	public long lastUpdateTime;
	public long elapsedMs;
	public int contribution;
	public String attemptId = "";
	public String mode = "";

	public BossFightState() {
		// -1 means no tracked boss: isVisible requires npcIndex >= 0, and a v1 "end" message is
		// compared against this value.
		this.npcIndex = -1;
		this.npcId = -1;
	}

	public boolean applyMessage(String message, long now) {
		String[] parts;
		int index;
		int npc;
		int own;
		int total;
		int loot;
		if (message == null || !message.startsWith("@vsbd@")) {
			return false;
		}
		if (message.length() > 200) {
			return true;
		}

		try {
			// The -1 limit keeps trailing empty fields, so the field-count checks below see the
			// exact number of separators.
			parts = message.split("\\|", -1);
			if (!"@vsbd@v2".equals(parts[0])) {
				if (!"@vsbd@v1".equals(parts[0])) {
					return true;
				}
				if (parts.length == 3 && "end".equals(parts[1])) {
					// A v1 end message clears the state only when it names the current npc index,
					// and a v2 end message (below) only when it names the current attempt id; any
					// other end message is ignored.
					if (Integer.parseInt(parts[2]) == this.npcIndex) {
						this.reset();
					}
					return true;
				}
				if (parts.length != 6) {
					return true;
				}
				index = Integer.parseInt(parts[1]);
				npc = Integer.parseInt(parts[2]);
				own = Integer.parseInt(parts[3]);
				total = Integer.parseInt(parts[4]);
				loot = Integer.parseInt(parts[5]);
				if (index < 0 || index > 65535 || npc < 0 || npc > 65535
						|| own < 0 || total < own || total > 1_000_000
						|| loot < 0 || loot > 1_000_000) {
					return true;
				}
				this.npcIndex = index;
				this.npcId = npc;
				this.ownDamage = own;
				this.totalDamage = total;
				this.lootNeed = loot;
				// A v1 update clears the v2-only fields so the helpers fall back to the v1
				// wording, and it sets contribution to own damage.
				this.elapsedMs = 0L;
				this.contribution = own;
				this.mode = "";
				this.attemptId = "";
				this.lastUpdateTime = now;
				return true;
			}
			if (parts.length == 3 && "end".equals(parts[1])) {
				if (parts[2].equals(this.attemptId)) {
					this.reset();
				}
				return true;
			}
			// A v2 message needs exactly 10 fields and a lowercase hex attempt id in 8-4-4-4-12
			// form.
			if (parts.length != 10 || !parts[1].matches(
					"[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
				return true;
			}
			index = Integer.parseInt(parts[2]);
			npc = Integer.parseInt(parts[3]);
			own = Integer.parseInt(parts[4]);
			total = Integer.parseInt(parts[5]);
			// In v2, field 6 is the claim and field 7 is the loot need, the reverse of their order
			// in the assignments.
			loot = Integer.parseInt(parts[7]);
			int claim = Integer.parseInt(parts[6]);
			long elapsed = Long.parseLong(parts[8]);
			String fightMode = parts[9];
			if (index < 0 || index > 65535 || npc < 0 || npc > 65535
					|| own < 0 || total < own || total > 1_000_000
					|| loot < 0 || loot > 1_000_000
					|| claim < 0 || claim > 1_000_000
					|| elapsed <= 0L || elapsed > 86_400_000L
					|| !("Solo".equals(fightMode) || "Group".equals(fightMode)
					|| "Interrupted".equals(fightMode))) {
				return true;
			}
			// Within one attempt, an update whose elapsed time is shorter than the stored one is
			// stale and is dropped; an equal time is still accepted, and a different attempt id
			// always replaces the state.
			if (parts[1].equals(this.attemptId) && elapsed < this.elapsedMs) {
				return true;
			}
			this.npcIndex = index;
			this.npcId = npc;
			this.ownDamage = own;
			this.totalDamage = total;
			this.contribution = claim;
			this.lootNeed = loot;
			this.elapsedMs = elapsed;
			this.attemptId = parts[1];
			this.mode = fightMode;
			this.lastUpdateTime = now;
			return true;
		} catch (RuntimeException invalid) {
			return true;
		}
	}

	public String toJson(long now) {
		boolean visible = this.isVisible(now);
		return "{\"visible\":" + visible
				+ ",\"npcIndex\":" + this.npcIndex
				+ ",\"npcId\":" + this.npcId
				+ ",\"own\":" + this.ownDamage
				+ ",\"total\":" + this.totalDamage
				+ ",\"need\":" + this.lootNeed
				+ ",\"share\":" + this.getSharePercent()
				+ ",\"elapsedMs\":" + this.elapsedMs
				+ ",\"contribution\":" + this.contribution
				+ ",\"attempt\":\"" + this.attemptId + "\""
				+ ",\"mode\":\"" + this.mode + "\""
				+ ",\"rateLine\":\"" + this.getRateLine() + "\""
				+ ",\"lootLine\":\"" + this.getLootLine() + "\""
				+ ",\"line\":\"" + this.getDamageLine() + "\"}";
	}

	public String getDamageLine() {
		if (this.elapsedMs > 0L) {
			return "Boss damage: " + this.ownDamage + " (" + this.getSharePercent() + "%)";
		}
		String line = "Your damage: " + this.ownDamage + " (" + this.getSharePercent() + "%)";
		if (this.lootNeed > this.ownDamage) {
			line = line + " - loot at " + this.lootNeed;
		}
		return line;
	}

	public String getLootLine() {
		return this.elapsedMs > 0L && this.lootNeed > 0
				? "Contribution: " + this.contribution + " / " + this.lootNeed + " for loot"
				: "";
	}

	public String getRateLine() {
		if (this.elapsedMs <= 0L) {
			return "";
		}
		// tenths is ten times own damage per second, rounded. For example, 1234 damage over 65432
		// ms gives 188.59, which rounds to 189 and prints as "18.9". 65432 ms gives (65432+50)/100
		// = 654, so seconds is 65 and the fight shows "1:05.4".
		long tenths = Math.round((double) this.ownDamage * 10_000d / this.elapsedMs);
		long centiseconds = (this.elapsedMs + 50L) / 100L;
		long seconds = centiseconds / 10L;
		return "Avg DPS: " + (tenths / 10L) + "." + (tenths % 10L)
				+ "  |  Fight: " + (seconds / 60L) + ":"
				+ ((seconds % 60L) < 10L ? "0" : "") + (seconds % 60L)
				+ "." + (centiseconds % 10L)
				+ "  |  " + this.mode;
	}

	public void reset() {
		this.npcIndex = -1;
		this.npcId = -1;
		this.ownDamage = 0;
		this.totalDamage = 0;
		this.lootNeed = 0;
		this.elapsedMs = 0L;
		this.contribution = 0;
		this.mode = "";
		this.attemptId = "";
		this.lastUpdateTime = 0L;
	}

	public int getSharePercent() {
		if (this.totalDamage <= 0) {
			return 0;
		}
		// The rounded percentage is capped at 100, so 333 of 1000 gives 33.
		return (int) Math.min(100L, Math.round((double) this.ownDamage * 100.0 / this.totalDamage));
	}

	public boolean isVisible(long now) {
		// After reset, npcIndex -1 hides the state whatever time has passed.
		return this.npcIndex >= 0 && now - this.lastUpdateTime < 30_000L;
	}
}
