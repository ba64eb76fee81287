package app.overlay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The Stake King championships as the server sends them: "@vsskrank@v2|session|request|record",
 * one record a line.
 * <ul>
 * <li>hello|serverTime|weekOrdinal (request 0): the rankings session; the data is ready.</li>
 * <li>open|bracket|season: asks the client to open the board on that bracket (61 or 82).</li>
 * <li>error|reason: the pending request failed.</li>
 * <li>A reply to the pending request: begin, its lines, end. Boards:
 * begin|board|format|bracket|season|offset|rows|total|status|start|end|lines, then prize|placement|item|amount,
 * limit|cap|used, entry|key|id|name|rank|points|titles|wins|losses|events|account|eligible (keys r0.., p1..p3,
 * self, above) and reward|status|placement|claimant. History: begin|history|format|bracket|season|slot|offset|rows|total|lines,
 * then event|index|id|time|end|players|points|wins|losses|champion|runnerUp|entry|ranked. Seasons:
 * begin|months|format|offset|rows|total|lines, then month|index|season|status61|status82. Last end|kind|format|lines.</li>
 * </ul>
 * Seasons are calendar months (UTC), named "S" and six digits counting from January 2025 as 1.
 */
public final class StakeKingData {
	private static final int FIRST_MONTH = 2025 * 12;
	private static final String PREFIX = "@vsskrank@v2|";

	private String sessionId = "";
	private long serverTime;
	private int weekOrdinal;
	private long requestId;
	private String requestKind = "";
	private Season building;
	private int buildingLines;
	private Season season;
	private int code;
	private String token = "";
	private String error = "";

	public boolean isReady() {
		return !sessionId.isEmpty();
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getServerTime() {
		return serverTime;
	}

	public int getWeekOrdinal() {
		return weekOrdinal;
	}

	/** The bracket the last line asked to open, 0 when it asked none. */
	public int getCode() {
		return code;
	}

	public String getToken() {
		return token;
	}

	/** Why the pending request failed, as the last line said; "" when it did not say so. */
	public String getError() {
		return error;
	}

	/** The last complete reply. */
	public Season getSeason() {
		return season;
	}

	public void clear() {
		sessionId = token = error = requestKind = "";
		serverTime = requestId = 0;
		weekOrdinal = code = 0;
		building = season = null;
	}

	/** Only replies to this request are taken from now on. */
	public void setRequestId(long id) {
		requestId = id;
		building = null;
	}

	public void request(long id, String kind, int bracket, String month, int offset, int slot) {
		setRequestId(id);
		requestKind = kind;
	}

	public void apply(String line) {
		code = 0;
		error = "";
		if (line == null || !line.startsWith(PREFIX)) return;
		String[] p = line.substring(PREFIX.length()).split("\\|", -1);
		try {
			long request = Long.parseLong(p[1]);
			if ("hello".equals(p[2]) && p.length == 5 && p[0].matches("[0-9a-z]{1,32}")) {
				if (!p[0].equals(sessionId)) {
					clear();
					sessionId = p[0];
				}
				serverTime = Long.parseLong(p[3]);
				weekOrdinal = Integer.parseInt(p[4]);
			} else if (!p[0].equals(sessionId) || !isReady()) {
				return;
			} else if ("open".equals(p[2]) && p.length == 5 && (p[3].equals("61") || p[3].equals("82")) && startOf(p[4]) > 0) {
				code = Integer.parseInt(p[3]);
				token = p[4];
			} else if (request == requestId && "error".equals(p[2]) && p.length == 4) {
				error = p[3].isEmpty() ? "unavailable" : p[3];
				building = null;
			} else if (request == requestId) {
				record(p);
			}
		} catch (RuntimeException e) {
			// A malformed line drops the reply it belongs to.
			building = null;
		}
	}

	private void record(String[] p) {
		String kind = p[2];
		if ("begin".equals(kind)) {
			if (!p[3].equals(requestKind)) throw new IllegalArgumentException(p[3]);
			building = new Season(p);
			buildingLines = 0;
			return;
		}
		Season s = building;
		if (s == null) return;
		if ("end".equals(kind)) {
			if (p.length != 6 || !p[3].equals(s.kind) || !p[4].equals(s.format)
					|| Integer.parseInt(p[5]) != buildingLines || buildingLines != s.lines) throw new IllegalArgumentException("end");
			for (int i = 0; "board".equals(s.kind) && i < s.rowCount; i++) {
				if (s.entries.get("r" + i) == null) throw new IllegalArgumentException("rows");
			}
			if (("history".equals(s.kind) ? s.history.size() : "months".equals(s.kind) ? s.months.size() : s.rowCount) != s.rowCount) {
				throw new IllegalArgumentException("rows");
			}
			season = s;
			building = null;
			return;
		}
		buildingLines++;
		String body = s.kind + "/" + kind + "/" + p.length;
		switch (body) {
			case "board/prize/6":
				s.prizes.add(new Prize(count(p[3]), count(p[4]), count(p[5])));
				break;
			case "board/limit/5":
				s.participationCap = count(p[3]);
				s.participationsUsed = Long.parseLong(p[4]);
				break;
			case "board/entry/14":
				s.entries.put(p[3], new Standing(p));
				break;
			case "board/reward/6":
				if (!p[3].matches("none|owed|delivered|unavailable")) throw new IllegalArgumentException(p[3]);
				s.rewardStatus = p[3];
				s.rewardPlacement = count(p[4]);
				s.claimant = p[5];
				break;
			case "history/event/15":
				s.history.add(new HistoryEvent(p));
				break;
			case "months/month/7":
				startOf(p[4]);
				s.months.add(new MonthEntry(p[4], p[5], p[6]));
				break;
			default:
				throw new IllegalArgumentException(body);
		}
	}

	private static int count(String text) {
		int value = Integer.parseInt(text);
		if (value < 0) throw new IllegalArgumentException(text);
		return value;
	}

	/** The season of the month that holds the server time. */
	public String getTokenFor(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		return token(c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) - FIRST_MONTH + 1);
	}

	private static String token(int ordinal) {
		return String.format(java.util.Locale.ROOT, "S%06d", Math.max(0, ordinal));
	}

	/** The first instant of the season's month (UTC); 0 for a name that is no season. */
	public long getStart(String month) {
		return startOf(month);
	}

	public long getEnd(String month) {
		long start = startOf(month);
		return start == 0 ? 0 : startOf(token(Integer.parseInt(month.substring(1)) + 1));
	}

	private static long startOf(String month) {
		if (month == null || !month.matches("S[0-9]{6}") || month.equals("S000000")) return 0;
		int index = FIRST_MONTH + Integer.parseInt(month.substring(1)) - 1;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(index / 12, index % 12, 1);
		return c.getTimeInMillis();
	}

	/** The season monthsAgo months before this one, by the local clock. */
	public static String monthLabel(int monthsAgo) {
		String now = new StakeKingData().getTokenFor(System.currentTimeMillis());
		return token(Integer.parseInt(now.substring(1)) - monthsAgo);
	}

	/** One reply: a board page, a player's history or the seasons archive. */
	public static final class Season {
		public final String kind, format;
		public String month = "", status = "", rewardStatus = "none", claimant = "-";
		public int bracket, offset, rowCount, total, rewardPlacement, participationCap;
		public long start, end, participationsUsed;
		public final Map<String, Standing> entries = new HashMap<>();
		public final List<Prize> prizes = new ArrayList<>();
		public final List<HistoryEvent> history = new ArrayList<>();
		public final List<MonthEntry> months = new ArrayList<>();
		private final int lines;

		Season(String[] p) {
			kind = p[3];
			format = p[4];
			int i = 5;
			if (!"months".equals(kind)) {
				bracket = Integer.parseInt(p[i++]);
				month = p[i++];
				if (startOf(month) == 0 || bracket != 61 && bracket != 82) throw new IllegalArgumentException(month);
				if ("history".equals(kind)) count(p[i++]);
			}
			offset = count(p[i++]);
			rowCount = count(p[i++]);
			total = count(p[i++]);
			if ("board".equals(kind)) {
				status = p[i++];
				if (!status.matches("open|finalizing|closed")) throw new IllegalArgumentException(status);
				start = Long.parseLong(p[i++]);
				end = Long.parseLong(p[i++]);
			}
			lines = count(p[i++]);
			if (i != p.length || !kind.matches("board|history|months") || rowCount > 12 || offset + rowCount > total) {
				throw new IllegalArgumentException(kind);
			}
		}
	}

	public static final class Standing {
		public final int id, rank, titles, wins, losses, events;
		public final String name;
		public final long points;

		Standing(String[] p) {
			id = count(p[4]);
			name = p[5];
			rank = count(p[6]);
			points = Long.parseLong(p[7]);
			titles = count(p[8]);
			wins = count(p[9]);
			losses = count(p[10]);
			events = count(p[11]);
			// The account id and the eligibility flag, which the board does not show.
			count(p[12]);
			count(p[13]);
		}
	}

	public static final class Prize {
		public final int placement, itemId, amount;

		Prize(int placement, int itemId, int amount) {
			this.placement = placement;
			this.itemId = itemId;
			this.amount = amount;
		}
	}

	public static final class HistoryEvent {
		public final String id;
		public final long time;
		public final int players, points, rawPoints, wins, losses, champion, runnerUp, participationNumber;
		public final boolean ranked;

		HistoryEvent(String[] p) {
			id = p[4];
			time = Long.parseLong(p[5]);
			// The event's end time, which the history does not show.
			Long.parseLong(p[6]);
			players = count(p[7]);
			rawPoints = count(p[8]);
			wins = count(p[9]);
			losses = count(p[10]);
			champion = count(p[11]);
			runnerUp = count(p[12]);
			participationNumber = count(p[13]);
			ranked = count(p[14]) == 1;
			// An event past the ranking limit scores nothing.
			points = ranked ? rawPoints : 0;
		}
	}

	public static final class MonthEntry {
		public final String token, status61, status82;

		MonthEntry(String token, String status61, String status82) {
			this.token = token;
			this.status61 = status61;
			this.status82 = status82;
		}
	}
}
