package app.overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The Duel Masters session as the server sends it, one "@vsmasters@v2|kind|session|revision|..."
 * line at a time (session: 32 hex digits; revision: rises with every line of a session):
 * <ul>
 * <li>hub|s|r|coins|arenaOpen|location|masterId|att,str,def,hits|cleared,losses|masters|savedBuild,buildCost:
 * the ladder; masters are three "id,npcId,name,tagline,description,state,available,fee,appearance"
 * rows split by ';' (state 0 locked, 1 ready, 2 retired; appearance: 12 ids split by ':').</li>
 * <li>board|s|r|page|pageCount|rows: a leaderboard page of the ladder, rows "rank,name,cleared,losses" split by ';'.</li>
 * <li>lesson|s|r|step|state|title|text: the free switching practice, step 0-7 (7 = complete).</li>
 * <li>arena|s|r|PREP or FIGHT|slot|masterId|fee|location|weapon,armour,amulet,charm|fury|prepSeconds|hp,hpMax|npcIndex|appearance:
 * an attempt against a master; slot is 32 hex digits; fury is NONE or SWORD, AXE or HELM with _WINDUP or _READY.</li>
 * <li>result|s|r|slot|masterId|outcome|fee|refund|receipt|cleared|arenaOpen: the attempt's end.</li>
 * <li>close|s|r: the session ends.</li>
 * </ul>
 * A line that does not parse, or is not newer than the last one of its session, changes nothing.
 */
public final class DuelMasters {
	public static final String[] MASTER_DESCRIPTIONS = {"A sword and plate opener who never backs down.",
		"Switches weapon and armour on every opening.", "Brings every switch, potion and Fury."};
	private static final String[] REWARDS = {"Sword Fury", "Axe Fury", "Helm Fury"};
	private static final String PREFIX = "@vsmasters@v2|";

	private Session session;
	private String lastId = "";
	private long lastRevision;
	private long startedAt;

	public Session current() {
		return session;
	}

	/** Ends the session; older lines of it stay refused. */
	public void close() {
		session = null;
	}

	public void reset() {
		close();
		lastId = "";
		lastRevision = 0;
	}

	/** Milliseconds since the session began, 0 without one. */
	public long sessionTimer() {
		return session == null ? 0 : System.currentTimeMillis() - startedAt;
	}

	public static String locationLabel(String location) {
		return "arena".equals(location) ? "Arena kit" : "own".equals(location) ? "Own gear" : "Unknown gear";
	}

	public static String rewardName(int masterId) {
		return masterId >= 1 && masterId <= 3 ? REWARDS[masterId - 1] : "No reward";
	}

	/** The master the current attempt fights, as the arena effects match it; null outside prep and combat. */
	public GameEntity opponent() {
		return session == null ? null : session.opponent;
	}

	public void apply(String line) {
		if (line == null || !line.startsWith(PREFIX)) return;
		String[] p = line.substring(PREFIX.length()).split("\\|", -1);
		try {
			if (p.length < 3 || !p[1].matches("[0-9a-f]{32}")) return;
			long revision = Long.parseLong(p[2]);
			boolean same = p[1].equals(lastId);
			if (revision <= 0 || same && revision <= lastRevision) return;
			Session next = same && session != null ? session.copy() : new Session();
			next.id = p[1];
			next.revision = revision;
			if (parse(p, next) == null) return;
			if (!same) startedAt = System.currentTimeMillis();
			lastId = p[1];
			lastRevision = revision;
			session = "close".equals(p[0]) ? null : next;
		} catch (RuntimeException e) {
			// A malformed line changes nothing.
		}
	}

	private static Session parse(String[] p, Session s) {
		s.opponent = null;
		switch (p[0] + "/" + p.length) {
			case "hub/11": {
				s.coins = number(p[3], 0, Long.MAX_VALUE);
				s.arenaOpen = number(p[4], 0, 1) == 1;
				s.location = p[5];
				s.masterId = (int) number(p[6], 1, 3);
				int[] build = numbers(p[7], ",", 4, 99);
				s.attack = build[0];
				s.strength = build[1];
				s.defence = build[2];
				s.hits = build[3];
				int[] record = numbers(p[8], ",", 2, Integer.MAX_VALUE);
				s.cleared = record[0];
				s.losses = record[1];
				String[] rows = p[9].split(";", -1);
				if (rows.length != 3) return null;
				s.masters = new ArrayList<>();
				for (int i = 0; i < 3; i++) {
					DuelMasterEntry master = new DuelMasterEntry(rows[i].split(",", -1));
					if (master.id != i + 1) return null;
					s.masters.add(master);
				}
				String[] saved = p[10].split(",", -1);
				s.savedBuild = number(saved[0], 0, Long.MAX_VALUE);
				s.version = number(saved[1], 0, Long.MAX_VALUE);
				s.entryFee = s.currentMaster().fee;
				s.phase = "LADDER";
				s.practice = s.boardMode = false;
				return s;
			}
			case "board/6": {
				if (!s.isLadder()) return null;
				s.page = (int) number(p[3], 1, 1000);
				s.pageCount = (int) number(p[4], s.page, 1000);
				s.records = new ArrayList<>();
				for (String row : p[5].isEmpty() ? new String[0] : p[5].split(";", -1)) {
					s.records.add(new RecordRow(row.split(",", -1)));
				}
				if (s.records.size() > 10) return null;
				s.boardMode = true;
				return s;
			}
			case "lesson/7":
				s.stepIndex = (int) number(p[3], 0, 7);
				s.lessonState = p[4];
				s.lessonTitle = p[5];
				s.lessonBody = p[6];
				s.phase = "LESSON";
				s.practice = true;
				s.boardMode = false;
				return s;
			case "arena/14": {
				if (!p[3].matches("PREP|FIGHT") || !p[9].matches("NONE|(SWORD|AXE|HELM)_(WINDUP|READY)")) return null;
				s.phase = p[3];
				s.slot = hex(p[4]);
				s.masterId = (int) number(p[5], 1, 3);
				s.entryFee = number(p[6], 0, Long.MAX_VALUE);
				s.location = p[7];
				int[] gear = numbers(p[8], ",", 4, 65535);
				s.weapon = gear[0];
				s.armour = gear[1];
				s.amulet = gear[2];
				s.charm = gear[3];
				s.fury = p[9];
				s.prepSeconds = (int) number(p[10], 0, 86400);
				int[] hp = numbers(p[11], ",", 2, 9999);
				s.hp = hp[0];
				s.hpMax = hp[1];
				s.practice = s.boardMode = false;
				s.opponent = new GameEntity(s, (int) number(p[12], 0, 65535), numbers(p[13], ":", 12, 65535));
				return s;
			}
			case "result/11":
				s.phase = "RESULT";
				s.slot = hex(p[3]);
				s.masterId = (int) number(p[4], 1, 3);
				if (!p[5].matches("[A-Z][A-Z ]{0,23}")) return null;
				s.outcome = p[5];
				s.entryFee = number(p[6], 0, Long.MAX_VALUE);
				s.refund = number(p[7], 0, s.entryFee);
				s.receipt = p[8];
				s.cleared = (int) number(p[9], 0, 3);
				s.arenaOpen = number(p[10], 0, 1) == 1;
				s.practice = s.boardMode = false;
				return s;
			case "close/3":
				return s;
			default:
				return null;
		}
	}

	private static long number(String text, long min, long max) {
		long value = Long.parseLong(text);
		if (value < min || value > max) throw new IllegalArgumentException(text);
		return value;
	}

	private static int[] numbers(String text, String separator, int count, int max) {
		String[] parts = text.split(separator, -1);
		if (parts.length != count) throw new IllegalArgumentException(text);
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = (int) number(parts[i], 0, max);
		}
		return values;
	}

	private static String hex(String text) {
		if (!text.matches("[0-9a-f]{32}")) throw new IllegalArgumentException(text);
		return text;
	}

	/** One state of the session; each line makes a new one, so a caller can compare old and new. */
	public static final class Session implements Cloneable {
		public String id = "";
		public long revision;
		public String phase = "";
		public String slot = "";
		public int masterId = 1;
		public long coins;
		public long entryFee;
		public long savedBuild;
		/** What saving a different arena build costs: 0 while the first one is free. */
		public long version;
		public boolean arenaOpen;
		public boolean boardMode;
		public boolean practice;
		public int attack, strength, defence, hits;
		public int cleared, losses;
		public int page = 1, pageCount = 1;
		public int stepIndex;
		public String lessonState = "", lessonTitle = "", lessonBody = "";
		public String location = "";
		public int weapon, armour, amulet, charm;
		public String fury = "NONE";
		public int prepSeconds;
		public int hp, hpMax;
		public String outcome = "";
		public long refund;
		public String receipt = "";
		private List<DuelMasterEntry> masters = new ArrayList<>();
		private List<RecordRow> records = new ArrayList<>();
		private GameEntity opponent;

		private Session copy() {
			try {
				return (Session) clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean isLadder() {
			return "LADDER".equals(phase);
		}

		public boolean inCombat() {
			return "FIGHT".equals(phase);
		}

		public DuelMasterEntry currentMaster() {
			return masterAt(masterId);
		}

		/** Master 1 to 3; one the ladder has not named yet reads "Master n". */
		public DuelMasterEntry masterAt(int id) {
			return id <= masters.size() ? masters.get(id - 1)
				: new DuelMasterEntry(new String[] {"" + id, "0", "Master " + id, "", "", "0", "0", "0", "0:0:0:0:0:0:0:0:0:0:0:0"});
		}

		public int recordCount() {
			return records.size();
		}

		public RecordRow recordAt(int index) {
			return records.get(index);
		}
	}

	public static final class DuelMasterEntry {
		public final int id;
		public final String name;
		public final String tagline;
		public final String description;
		public final int state;
		public final long fee;
		private final int npcId;
		private final boolean available;

		DuelMasterEntry(String[] f) {
			if (f.length != 9) throw new IllegalArgumentException("master");
			id = (int) number(f[0], 1, 3);
			npcId = (int) number(f[1], 0, 65535);
			name = f[2];
			tagline = f[3];
			description = f[4];
			state = (int) number(f[5], 0, 3);
			available = number(f[6], 0, 1) == 1;
			fee = number(f[7], 0, Long.MAX_VALUE);
			// The 12 appearance ids the master wears: the client draws no figure, so they are only checked.
			numbers(f[8], ":", 12, 65535);
		}

		public boolean isAvailable() {
			return available && state == 1;
		}

		/** The NPC whose portrait shows the master. */
		public int spriteId() {
			return npcId;
		}
	}

	public static final class RecordRow {
		public final int rank;
		public final String player;
		public final int cleared;
		public final int losses;

		RecordRow(String[] f) {
			if (f.length != 4) throw new IllegalArgumentException("record");
			rank = (int) number(f[0], 1, Integer.MAX_VALUE);
			player = f[1];
			cleared = (int) number(f[2], 0, 3);
			losses = (int) number(f[3], 0, Integer.MAX_VALUE);
		}
	}

	/** The master's NPC in an attempt, as ProgressStages and ArenaActorCache match it. */
	public static final class GameEntity {
		public final String phase;
		/** The NPC's server index. */
		public final int slot;
		/** The armour worn, and with it the gauntlets (0 for none). */
		public final int typeId, subType;
		/** The session and the attempt's slot, as the server's arena effect lines name them. */
		public final String accountName, accountKey;
		/** The weapon wielded. */
		public final int boardId;
		private final int[] path;
		private final Stage stage;

		GameEntity(Session s, int npcIndex, int[] appearance) {
			phase = s.phase;
			slot = npcIndex;
			typeId = s.armour;
			subType = s.amulet;
			accountName = s.id;
			accountKey = s.slot;
			boardId = s.weapon;
			path = appearance;
			stage = new Stage(s.currentMaster().name, s.masterId);
		}

		public boolean isActive() {
			return "FIGHT".equals(phase);
		}

		public boolean isValid() {
			return accountKey.matches("[0-9a-f]{32}") && path.length == 12;
		}

		public Stage getCurrentStage() {
			return stage;
		}

		/** The 12 appearance ids the NPC wears. */
		public int[] getPath() {
			return path;
		}
	}

	public static final class Stage {
		public final String name;
		public final int stageId;

		Stage(String name, int stageId) {
			this.name = name;
			this.stageId = stageId;
		}
	}
}
