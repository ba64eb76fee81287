/*
 * Drives a Stake King rankings panel over the game client: it sends text commands through the
 * host, feeds replies that start with "@vsskrank@" into StakeKingData, and draws a board, a player
 * history or a list of past seasons. Actions from open and onAction go through load, which takes a
 * fresh request id, registers it with data and sends a command; in fixture mode load makes up
 * reply lines and passes them to handleSync itself. handleSync adopts each new Season and clears
 * loading. draw then renders that season and rebuilds the click targets that clickAt and
 * handleTouch test. tick times out stalled loads and closes the panel when the host interface is
 * gone.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.history.UiTheme;
import app.overlay.StakeKingData.HistoryEvent;
import app.overlay.StakeKingData.MonthEntry;
import app.overlay.StakeKingData.Prize;
import app.overlay.StakeKingData.Season;
import app.overlay.StakeKingData.Standing;
import graphics.Graphics;
import orsc.GameClient;

public final class StakeKingPanel2
{
	/**
	 * Hit rectangle recorded during draw, paired with the action id that onAction receives when a
	 * tap lands inside it.
	 */
	private static final class ClickTarget
	{
		final String id;
		final int left;
		final int top;
		final int width;
		final int height;
		ClickTarget(final String id, final int left, final int top, final int width, final int height)
		{
			this.id = id;
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
		}
		boolean contains(final int x, final int y)
		{
			return UiTheme.containsPoint(left, top, width, height, x, y);
		}
	}

	/**
	 * Any id other than the three tested gets the last label.
	 */
	private static String prizeName(final int itemId)
	{
		return itemId == 1278 ? "Dragon sq shield" : itemId == 795 ? "Dragon med helm" : itemId == 594 ? "Dragon axe" : "Dragon sword";
	}

	private final GameClient host;
	/**
	 * Holds the parsed session, season and request state; the panel reads it and feeds it sync
	 * lines.
	 */
	private final StakeKingData data = new StakeKingData();
	/**
	 * Cleared and refilled on every draw, so hit-testing always uses the layout of the last frame
	 * drawn.
	 */
	private final List<ClickTarget> targets = new ArrayList<ClickTarget>();
	/**
	 * Last drawn panel left, top, width and height, kept only so toJson can report them.
	 */
	private final int[] panel = new int[4];
	private boolean visible, clientRequested, loading, fixture, touchActive, dragged, navigatingBack;
	/**
	 * bracket starts at 61 and is only ever set to 61 or 82; offset is the server paging offset,
	 * scroll is the first visible row within the loaded page, and slot is the player id sent with
	 * history loads.
	 */
	private int touchStartX, touchStartY, touchLastY, bracket = 61, visibleRows, offset, slot;
	private int scroll, scrollEvents, lastScrollAmount;
	/**
	 * requestId grows on every request, close and timeout; updatedAt is the local time of the last
	 * server-time change and anchors now().
	 */
	private long requestId, loadStartedAt, updatedAt;
	private String month = "", kind = "board", error = "", ownerLabel = "Your";
	private Season season;
	private Standing selectedStanding;

	public StakeKingPanel2(final GameClient host)
	{
		this.host = host;
	}

	public synchronized boolean isAvailable()
	{
		return data.isReady();
	}

	public boolean isLoaded() { return isAvailable(); }

	public synchronized boolean isVisible()
	{
		return visible;
	}

	public synchronized boolean isFixture()
	{
		return fixture;
	}

	/**
	 * Bumps requestId and hands it to data before the close command goes out, so the command
	 * carries the new id; no command is sent in fixture mode or before data is ready.
	 */
	public synchronized void close()
	{
		if (!visible)
			return;
		visible = false;
		loading = false;
		targets.clear();
		data.setRequestId(++requestId);
		if (!fixture && data.isReady())
			host.sendCommand("stakekingrank close " + data.getSessionId() + " " + requestId);
	}

	public synchronized void tick()
	{
		// clientRequested latches after one send and is cleared only by reset, so the client
		// command goes out once per reset.
		if (!fixture && !clientRequested && host.canRequestClient())
		{
			clientRequested = true;
			host.sendCommand("stakekingrankclient 2");
		}
		// Outside fixture mode the panel closes itself once the host reports that no interface is
		// open.
		if (visible && !fixture && !host.isInterfaceOpen())
			close();
		// Give up on a request that has not been answered within ten seconds.
		if (loading && System.currentTimeMillis() - loadStartedAt > 10000L)
		{
			loading = false;
			error = "unavailable";
			// Takes a fresh id, as close does, so a late answer carries an older id than the
			// current one.
			data.setRequestId(++requestId);
		}
	}

	/**
	 * Any message with the prefix is reported as handled, even in fixture mode where it is
	 * dropped; fixture replies arrive only through send.
	 */
	public synchronized boolean handleMessage(final String message)
	{
		if (message == null || !message.startsWith("@vsskrank@"))
			return false;
		if (!fixture)
			handleSync(message);
		return true;
	}

	// phase 0 = press, 2 = release, 3 = cancel, anything else = move.
	public synchronized boolean handleTouch(final int x, final int y, final int phase)
	{
		if (phase == 0)
		{
			if (!visible)
				return false;
			touchActive = true;
			dragged = false;
			touchStartX = x;
			touchStartY = touchLastY = y;
			return true;
		}
		if (!touchActive)
			return false;
		if (phase == 3)
		{
			touchActive = dragged = false;
			return true;
		}
		// More than 8 pixels from the press point on either axis turns the gesture into a drag,
		// and it stays one until release or cancel.
		if (Math.abs(x - touchStartX) > 8 || Math.abs(y - touchStartY) > 8)
			dragged = true;
		if (visible && dragged)
		{
			// Each full 16 pixels of vertical travel scrolls one row and the remainder carries
			// over: touchLastY 100, y 60 gives deltaY 40, two scrolls of +1, touchLastY 68 and 8
			// pixels kept.
			int deltaY = touchLastY - y;
			while (Math.abs(deltaY) >= 16)
			{
				scrollBy(deltaY > 0 ? 1 : -1);
				touchLastY += deltaY > 0 ? -16 : 16;
				deltaY = touchLastY - y;
			}
		}
		// A release that never became a drag counts as a tap and is hit-tested with consume set.
		if (phase == 2)
		{
			final boolean tap = visible && !dragged;
			touchActive = dragged = false;
			if (tap)
				clickAt(x, y, true);
		}
		return true;
	}

	/**
	 * Also clears fixture and clientRequested, so the next tick sends the client command again;
	 * bracket, ownerLabel and visibleRows keep their values.
	 */
	public synchronized void reset()
	{
		data.clear();
		visible = clientRequested = loading = fixture = touchActive = dragged = navigatingBack = false;
		season = null;
		selectedStanding = null;
		lastScrollAmount = scrollEvents = 0;
		requestId = 0L;
		month = "";
		kind = "board";
		scroll = 0;
		slot = 0;
	offset = 0;
		targets.clear();
		error = "";
	}

	/**
	 * Ignored with no season or while loading. The step is clamped to ±8 and scroll to
	 * 0..rowCount-visibleRows; with rowCount 10, visibleRows 6 and scroll 3, a step of 5 gives 8
	 * and is clamped to 4.
	 */
	public synchronized void scrollBy(final int direction)
	{
		if (!visible || season == null || loading || direction == 0)
			return;
		++scrollEvents;
		lastScrollAmount = direction;
		scroll = Math.max(0, Math.min(Math.max(0, season.rowCount - visibleRows), scroll + Math.max(-8, Math.min(8, direction))));
	}

	/**
	 * Returns true whenever the panel is visible, hit or not, so the panel swallows every click
	 * while shown; the first target in draw order that contains the point wins.
	 */
	public synchronized boolean clickAt(final int x, final int y, final boolean consume)
	{
		if (!visible)
			return false;
		if (consume)
			for (final ClickTarget target : targets)
				if (target.contains(x, y))
				{
					onAction(target.id);
					break;
				}
		return true;
	}

/**
 * Builds a JSON snapshot of panel state, layout, targets and the loaded season for outside
 * inspection.
 */
public synchronized String toJson()
	{
		final StringBuilder out = new StringBuilder();

	out.append("{\"visible\":").append(visible);
		out.append(",\"available\":").append(isAvailable());
		out.append(",\"fixture\":").append(fixture);
		out.append(",\"loading\":").append(loading);
	out.append(",\"kind\":\"").append(kind).append("\"");
	out.append(",\"month\":\"").append(month).append("\"");
		out.append(",\"bracket\":").append(bracket);
	out.append(",\"error\":\"").append(error).append("\"");
		out.append(",\"panel\":").append(Arrays.toString(panel));
out.append(",\"rows\":").append(season == null ? 0 : season.rowCount);
		out.append(",\"visibleRows\":").append(visibleRows);
		out.append(",\"scroll\":").append(scroll).append(",\"scrollEvents\":").append(scrollEvents).append(",\"lastScrollAmount\":").append(lastScrollAmount).append(",\"touchActive\":").append(touchActive).append(",\"targets\":[");
		for (int i = 0; i < targets.size(); ++i)
		{
			if (i > 0)
				out.append(',');
			final ClickTarget target = targets.get(i);
			out.append("{\"id\":\"").append(target.id).append("\",\"rect\":[")
				.append(target.left).append(',').append(target.top).append(',').append(target.width)
				.append(',').append(target.height).append("]}");
		}
		out.append("],\"utility\":").append(Arrays.toString(host.getUtilityBounds()));
		out.append(",\"entries\":[");
		if (season != null)
		{
int count = 0;
				for (final Map.Entry<String, Standing> entry : season.entries.entrySet())
				{
			if (entry.getValue() == null)
						continue;
					// count advances only for non-null entries, so commas fall only between
					// entries actually written.
					if (count++ > 0)
						out.append(',');
				final Standing standing = entry.getValue();
					out.append("{\"slot\":\"").append(entry.getKey()).append("\",\"name\":\"")
						.append(standing.name).append("\",\"rank\":").append(standing.rank)
						.append(",\"points\":").append(standing.points).append('}');
				}
			}
		out.append("],\"prizes\":[");
if (season != null)
			{
				for (int i = 0; i < season.prizes.size(); ++i)
				{
					if (i > 0)
						out.append(',');
				final Prize prize = season.prizes.get(i);
					out.append("{\"placement\":").append(prize.placement).append(",\"itemId\":")
						.append(prize.itemId).append(",\"amount\":").append(prize.amount).append('}');
				}
			}
out.append("],\"reward\":\"").append(season == null ? "none" : season.rewardStatus)
			.append("\",\"rewardPlacement\":").append(season == null ? 0 : season.rewardPlacement);
out.append(",\"start\":").append(season == null ? 0L : season.start)
			.append(",\"end\":").append(season == null ? 0L : season.end);
		out.append(",\"weeklyFromOrdinal\":").append(data.getWeekOrdinal());
		out.append(",\"participationCap\":").append(season == null ? 0 : season.participationCap);
		out.append(",\"participationsUsed\":").append(season == null ? 0L : season.participationsUsed);
		out.append(",\"history\":[");
		if (season != null)
			for (int i = 0; i < season.history.size(); ++i)
			{
				if (i > 0)
					out.append(',');
				final HistoryEvent event = season.history.get(i);
				out.append("{\"id\":\"").append(event.id).append("\",\"points\":").append(event.points)
					.append(",\"rawPoints\":").append(event.rawPoints)
					.append(",\"wins\":").append(event.wins)
					.append(",\"losses\":").append(event.losses)
					.append(",\"participationNumber\":").append(event.participationNumber)
					.append(",\"ranked\":").append(event.ranked).append('}');
			}
		return out.append("]}").toString();
	}

	private void addTarget(final String id, final int left, final int top, final int width, final int height)
{
		targets.add(new ClickTarget(id, left, top, width, height));
	}

	private void drawText(final Graphics g, final String text, final int x, final int y,
		int maxWidth, final int color, final int font)
	{
		g.drawString(fitText(g, text, maxWidth, font), x, y, color, font);
	}

	/**
	 * Disabled buttons are drawn but never registered, so taps on them find no target.
	 */
	private void drawButton(final Graphics g, final String id, final String label, final int x,
		final int y, final int width, final int height, final boolean selected, final boolean disabled)
	{
		DrawUtil.drawToggle(g, x, y, width, height, label, 0, selected, disabled,
			host.getMouseX(), host.getMouseY());
		if (!disabled)
			addTarget(id, x, y, width, height);
	}

	/**
	 * Apart from close, every action is ignored while a load is pending.
	 */
	private void onAction(final String id)
{
		if ("close".equals(id))
			close();
		else if (!loading)
		{
			// Switching bracket always goes back to the first board page of the current month.
			if ("61".equals(id) || "82".equals(id))
			{
			bracket = Integer.parseInt(id);
			load("board", 0, 0);
			}
			else if ("archive".equals(id))
			load("months", 0, 0);
			else if ("back".equals(id))
			load("board", 0, 0);
			else if ("self".equals(id))
			{
			ownerLabel = "Your";
			// Uses the viewer's own standing for the history header; the history load itself sends
			// slot 0.
			selectedStanding = season == null ? null : season.entries.get("self");
			load("history", 0, 0);
			}
			else if ("retry".equals(id))
			load(kind, offset, slot);
		else if ("previous".equals(id))
		{
			// Pages back a screenful within the loaded rows first, and only at scroll 0 asks for
			// the previous server page; navigatingBack makes handleSync open that page at its last
			// screen. With visibleRows 4, scroll 6 goes to 2, then 0, then a load at offset minus
			// the page size.
			if (scroll > 0)
				scroll = Math.max(0, scroll - Math.max(1, visibleRows));
			else
			{
			navigatingBack = true;
				load(kind, Math.max(0, offset - pageSize()), slot);
			}
		}
			else if ("next".equals(id))
		{
			// With rowCount 10 and visibleRows 4, scroll 4 moves to 8; from 8, 8+4 reaches 10 and
			// the next server page is loaded at offset plus the page size.
			if (season == null || scroll + Math.max(1, visibleRows) >= season.rowCount)
				load(kind, offset + pageSize(), slot);
			else
				scroll = Math.min(season.rowCount - 1, scroll + Math.max(1, visibleRows));
		}
					else if (id.startsWith("player:"))
						{
				// The part after "player:" must be numeric or parseInt throws; draw builds these
				// ids from standing.id.
				final int playerId = Integer.parseInt(id.substring(7));
				ownerLabel = "Player";
				selectedStanding = null;
				// If the player is not among the loaded entries, the header falls back to "Player"
				// with no summary.
				if (season != null)
					for (final Standing standing : season.entries.values())
						if (standing != null && standing.id == playerId)
				{
					ownerLabel = standing.name + "'s";
					selectedStanding = standing;
							break;
						}
				load("history", 0, playerId);
			}
			else if (id.startsWith("month:"))
			{
				month = id.substring(6);
				load("board", 0, 0);
			}
			else if ("claim".equals(id) && season != null && "owed".equals(season.rewardStatus) && !"-".equals(season.claimant))
			{
				if (fixture)
					error = "fixture_claim";
				else
				{
					loading = true;
					loadStartedAt = System.currentTimeMillis();
					// The claim is registered as a board request for the current bracket, month
					// and offset, so its reply is handled like a board refresh.
					data.request(++requestId, "board", bracket, month, offset, 0);
					host.sendCommand("stakekingrank claim " + data.getSessionId() + ' ' + requestId + ' ' + season.claimant);
				}
			}
		}
	}

	/**
	 * Opens on the month token that data gives for the estimated current server time.
	 */
	public synchronized void openCurrent(final int requestedBracket)
	{
		if (!data.isReady())
			return;
		open(requestedBracket, data.getTokenFor(now()));
	}

	private void open(final int requestedBracket, final String token)
	{
		// Outside fixture mode the host must allow the board; any bracket other than 82 becomes
		// 61.
		if (!data.isReady() || (!fixture && !host.canOpenBoard()))
			return;
		visible = true;
	bracket = requestedBracket == 82 ? 82 : 61;
	month = token;
	load("board", 0, 0);
	}

	/**
	 * Does nothing while hidden. It resets scroll and error and marks loading with a start time,
	 * so tick can give up after ten seconds.
	 */
	private void load(final String loadKind, final int newOffset, final int loadSlot)
	{
		if (!visible)
			return;
	kind = loadKind;
	offset = Math.max(0, newOffset);
	slot = loadSlot;
	scroll = 0;
	error = "";
		loading = true;
		loadStartedAt = System.currentTimeMillis();
		data.request(++requestId, loadKind, bracket, month, offset, slot);
	// Fixture replies are handled synchronously, so the new season is usually in place before load
	// returns.
	if (fixture)
	{
		buildLines(loadKind);
		return;
	}
		// Command shape is "stakekingrank <kind> <session> <id>", then bracket and month except
		// for months, then slot for history only, then the offset last.
		String command = "stakekingrank " + loadKind + ' ' + data.getSessionId() + ' ' + requestId;
		if (!"months".equals(loadKind))
	{
		command += " " + bracket + " " + month;
		if ("history".equals(loadKind))
			command += " " + slot;
	}
		host.sendCommand(command + ' ' + offset);
	}

/**
 * Rows per server page, used by previous and next to step offset: 12 for the season list, 10
 * otherwise.
 */
private int pageSize()
	{
		return "months".equals(kind) ? 12 : 10;
	}

	/**
	 * Applies one reply line to data, then brings panel state in line with what data now holds.
	 */
	private void handleSync(final String line)
{
		final String oldSession = data.getSessionId();
		final long oldServer = data.getServerTime();
	data.apply(line);
		// A changed server time moves the anchor that now() extrapolates from.
		if (oldServer != data.getServerTime())
		updatedAt = System.currentTimeMillis();
	// A new session makes earlier request ids and the loaded season meaningless, so both are reset
	// and any pending load is dropped.
	if (!oldSession.equals(data.getSessionId()))
	{
		requestId = 0L;
		season = null;
		loading = false;
		updatedAt = System.currentTimeMillis();
	}
	if (!data.isReady())
	{
		visible = false;
		return;
	}
	final int code = data.getCode();
	// A nonzero code asks the panel to open; open turns it into a bracket, 82 or else 61, with the
	// month token from data.
	if (code != 0)
	{
		if (host.canOpenBoard())
			open(code, data.getToken());
	}
	else
	{
		if (!data.getError().isEmpty())
		{
			loading = false;
			error = data.getError();
		}
		final Season next = data.getSeason();
		// New seasons are detected by object identity. The panel adopts the season's own kind and
		// offset, and lands on the last screen when reached through previous.
		if (next != null && next != season)
		{
			season = next;
			loading = false;
			error = "";
			scroll = navigatingBack ? Math.max(0, season.rowCount - Math.max(1, visibleRows)) : 0;
		navigatingBack = false;
			kind = season.kind;
		offset = season.offset;
		}
		}
	}

	/**
	 * Trims one character at a time until the text plus "..." fits; if nothing fits, "..." alone
	 * is returned even when wider than maxWidth.
	 */
	private static String fitText(final Graphics g, final String text, int maxWidth, final int font)
	{
		if (maxWidth <= 0)
			return "";
		if (g.stringWidth(font, text) <= maxWidth)
			return text;
		String fitted = text;
		while (!fitted.isEmpty() && g.stringWidth(font, fitted + "...") > maxWidth)
			fitted = fitted.substring(0, fitted.length() - 1);
		return fitted + "...";
	}

	// Server time advanced by the local time passed since the last sync.
	private long now()
	{
		// The clamp keeps the estimate from running backwards if the local clock is set back.
		return data.getServerTime() + Math.max(0L, System.currentTimeMillis() - updatedAt);
	}

	/**
	 * UTC month and day without padding, such as "3/7".
	 */
	private static String formatShortDate(final long epochMillis)
	{
		final Calendar calendar = utcCalendar(epochMillis);
		return (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
	}

	private static Calendar utcCalendar(final long epochMillis)
	{
		final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(epochMillis);
		return calendar;
	}

	/**
	 * A cap of 0 is shown as an archived season. The shown count is clamped to the cap, so 12 used
	 * of 10 reads "10/10 ranked events completed | Limit reached".
	 */
	public static String participationText(final Season season)
	{
		if (season.participationCap == 0)
			return "Archived: every eligible event counted";
		final long used = Math.min(season.participationsUsed, season.participationCap);
		return used + "/" + season.participationCap + " ranked events completed" +
			(season.participationsUsed >= season.participationCap ? " | Limit reached" : "");
	}

	/**
	 * Tie-breaks in order are points, then titles, then match wins, then who scored first. With 50
	 * points above and 42 for self, the text is "8 points to tie" plus the other name.
	 */
	public static String rankStatus(final Standing self, final Standing above)
	{
		if (self == null || self.rank == 0)
			return "Free entry | 4+ starters";
		if (above == null)
			return "You lead the championship";
		if (above.points > self.points)
			return (above.points - self.points) + " points to tie " + above.name;
		if (above.titles > self.titles)
			return "Points tied | tournament wins decide";
		if (above.wins > self.wins)
			return "Points tied | match wins decide";
		return "Points tied | earlier score takes the lead";
	}

	/**
	 * Each win shows as 2 points; the champion bonus is checked before runner-up, so only one
	 * bonus appears.
	 */
	public static String historyDetail(final HistoryEvent event)
	{
		if (!event.ranked)
			return "Entry " + event.participationNumber + ": ranking limit reached";
		return (event.participationNumber > 0 ? "Entry " + event.participationNumber + "/10 | " : "") +
			(event.wins * 2) + " from wins" +
		(event.champion > 0 ? " +3 champion" : event.runnerUp > 0 ? " +1 runner-up" : "");
	}

	/**
	 * Placement 1 and 2 get their own labels; any other placement, 0 included, gets the sword
	 * label.
	 */
	private static String prizeStatus(final Season season)
	{
		final String rank = season.rewardPlacement == 1 ? "Shield + helm" : (season.rewardPlacement == 2 ? "Dragon axe" : "Dragon sword");
		if ("owed".equals(season.rewardStatus))
			return rank + " awaiting claim";
		if ("delivered".equals(season.rewardStatus))
			return rank + " delivered";
		return "unavailable".equals(season.rewardStatus) ? "Prize status unavailable" : "Season prizes finalized";
	}

	/**
	 * Past ends clamp to zero. 90061 seconds shows "1 days remaining", and 7260 seconds shows "2h
	 * 1m remaining".
	 */
	private String remainingText(final long end)
	{
		final long seconds = Math.max(0L, (end - now()) / 1000L);
		final long days = seconds / 86400L;
		return days > 0L ? days + " days remaining" : (seconds / 3600L) + "h " + ((seconds / 60L) % 60L) + "m remaining";
	}

	/**
	 * Hours are truncated: 30 hours reads "1d left", 23.9 hours reads "23h left".
	 */
	private String timeLeft(final long end)
	{
		final long hours = Math.max(0L, (end - now()) / 3600000L);
		return hours >= 24L ? (hours / 24L) + "d left" : hours + "h left";
	}

	/**
	 * "S" plus six digits parses to an integer without leading zeros, so "S000012" becomes "Season
	 * 12"; any other token shows just "Season".
	 */
	private static String seasonLabel(final String token)
	{
		return token.matches("S[0-9]{6}") ? "Season " + Integer.parseInt(token.substring(1)) : "Season";
	}

	private static String standingSummary(final Standing standing)
	{
		return standing == null ? "Recent eligible results" :
			standing.points + " pts | " + standing.titles + " titles | " + standing.wins + "W " +
			standing.losses + "L | " + standing.events + " events";
	}

	/**
	 * UTC date as year-month-day with the month and day zero-padded to two digits.
	 */
	private static String formatDate(final long date)
	{
		final Calendar calendar = utcCalendar(date);
		final int month = calendar.get(Calendar.MONTH) + 1;
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		return calendar.get(Calendar.YEAR) + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
	}

	/**
	 * Builds a pipe-separated fixture entry line; index must be 0..9 to stay inside names, and the
	 * numeric fields fall with index so lower indexes rank higher.
	 */
	private String entryLine(final String slot, final int index)
	{
		final String[] names = {"Runebreaker", "Duelist Max", "Iron Bishop", "The Rival", "Your Player", "Nightfall", "Braveheart", "Rune Knight", "King of 82", "First Timer"};
		final int id = index + 100;
		return "entry|" + slot + '|' + id + '|' + names[index] + '|' + (index + 1) + '|' + (90 - index * 7) + '|' + (10 - index) + '|' + (30 - index * 2) + '|' + index + "|10|" + id + "|1";
	}

	/**
	 * Four fixture prize lines, each sent through the normal parser.
	 */
	private void addPrizeLines()
	{
		final String[] prizes = {"1|1278|1", "1|795|1", "2|594|1", "3|593|1"};
		for (final String prize : prizes)
			send("prize|" + prize);
	}

	// Fixture mode: feeds canned sync lines through the normal message parser.
	private void buildLines(final String loadKind)
	{
		// Board fixture: header, prizes, the limit line, ten ranked rows r0..r9, podium rows
		// p1..p3 reusing the first three, then self and above, then reward and end.
		if ("board".equals(loadKind))
		{
			final long start = data.getStart(month), end = data.getEnd(month);
			send("begin|board|7|" + bracket + '|' + month + "|0|10|10|open|" + start + '|' + end + "|21");
			addPrizeLines();
	// The limit's first field is 0 for months whose ordinal is below the data's week ordinal, and
	// 10 otherwise.
	send("limit|" + (Integer.parseInt(month.substring(1)) < data.getWeekOrdinal() ? 0 : 10) + "|12");
			for (int i = 0; i < 10; ++i)
				send(entryLine("r" + i, i));
			for (int i = 0; i < 3; ++i)
				send(entryLine("p" + (i + 1), i));
			send(entryLine("self", 4));
			send(entryLine("above", 3));
			send("reward|none|0|-");
			send("end|board|7|21");
			return;
		}
	if ("history".equals(loadKind))
	{
		// Three fixture events ending one, two and three days before server time, each spanning
		// ten minutes.
		send("begin|history|7|" + bracket + '|' + month + '|' + slot + "|0|3|3|3");
		for (int i = 0; i < 3; ++i)
			send("event|" + i + "|fixture-" + i + '|' + (data.getServerTime() - (i + 1) * 86400000L) + '|' + (data.getServerTime() - (i + 1) * 86400000L + 600000L) + "|8|9|3|0|3|0|" + (Integer.parseInt(month.substring(1)) < data.getWeekOrdinal() ? "0|1" : (11 - i) + "|" + (i == 0 ? 0 : 1)));
		send("end|history|7|3");
		return;
	}
	// Any kind other than board or history gets the three-month season list.
	send("begin|months|7|0|3|3|3");
	for (int i = 0; i < 3; ++i)
		send("month|" + i + '|' + StakeKingData.monthLabel(3 - i) + "|closed|closed");
		send("end|months|7|3");
	}

	private void send(final String line)
{
	// Stamped with the current session and requestId, so the made-up reply is parsed as the answer
	// to the latest request.
	handleSync("@vsskrank@v2|" + data.getSessionId() + '|' + requestId + '|' + line);
	}
public synchronized void draw()
	{
		if (!visible)
			return;
		final Graphics g = host.getGraphics();
		targets.clear();
		final int topBoundary = host.getPanelTop(), bottomBoundary = host.getPanelBottom();
		// Width is the host width minus 16, clamped to 200..594, and height is the region minus 8,
		// clamped to 180..438; a host 800 wide gives width 594 and left 103.
		final int width = Math.min(594, Math.max(200, host.getWidth() - 16));
		final int regionHeight = bottomBoundary - topBoundary;
		final int height = Math.min(438, Math.max(180, regionHeight - 8));
		final int left = (host.getWidth() - width) / 2;
		final int top = topBoundary + Math.max(0, (regionHeight - height) / 2);
		panel[0] = left;
		panel[1] = top;
		panel[2] = width;
		panel[3] = height;
		final int rowHeight = host.getRowHeight(), headerHeight = Math.max(30, rowHeight + 4);
	// Tight layout shortens labels and cards; touchTight also needs rows of at least 32 pixels and
	// moves the date summary into the header.
	final boolean tight = width < 440 || height < 380;
	final boolean touchTight = tight && rowHeight >= 32;
		g.fillRect(0, 0, host.getWidth(), host.getHeight(), UiTheme.voidScrim, 50);
		final int right = left + width;
		final int closeSize = Math.max(20, rowHeight);
		final int closeX = right - closeSize - 4, closeY = top + 2;
		DrawUtil.drawTitledPanel(g, left, top, width, height, null, UiTheme.containsPoint(closeX, closeY, closeSize, closeSize, host.getMouseX(), host.getMouseY()), closeSize);
		drawText(g, tight ? "STAKE KING" : "STAKE KING CHAMPIONSHIPS", left + 10, top + 20, width - closeSize - 20, UiTheme.goldTitle, 4);
		// Close is registered first, so it wins over any later target that overlaps it.
		addTarget("close", closeX, closeY, closeSize, closeSize);

		int y = top + headerHeight;
		final int tabWidth = tight ? 48 : 62;
		// Bracket tabs are disabled while loading, matching onAction, which ignores them then.
		drawButton(g, "61", "61s", left + 10, y, tabWidth, rowHeight, bracket == 61, loading);
		drawButton(g, "82", "82s", left + 10 + tabWidth + 4, y, tabWidth, rowHeight, bracket == 82, loading);
		final int archiveWidth = tight ? 66 : 82;
		drawButton(g, "months".equals(kind) ? "back" : "archive", "months".equals(kind) ? "Back" : "Seasons", right - 10 - archiveWidth, y, archiveWidth, rowHeight, false, loading);
		final String range = "months".equals(kind) ? "PAST SEASONS" : seasonLabel(month) + " | UTC";
		final String compactHeader = touchTight && season != null && "board".equals(kind) && month.equals(season.month)
			? seasonLabel(month) + " | " + ("closed".equals(season.status) ? "Complete" : "finalizing".equals(season.status) ? "Finalizing" : timeLeft(season.end)) : range;
		final int rangeX = left + 10 + tabWidth * 2 + 12;
		final int rangeY = y + (touchTight ? 12 : rowHeight / 2 + 4);
		final int rangeMaxWidth = width - (rangeX - left) - archiveWidth - 20;
		drawText(g, compactHeader, rangeX, rangeY, Math.max(0, rangeMaxWidth), UiTheme.textLabel, 0);

		y += rowHeight;
		int contentTop = y + 8;
		final int stripHeight = tight ? 48 : 60;
		final int yourTop = top + height - stripHeight;
		int tableBottom = yourTop - 8;
		final int tableHeader = tableBottom - (rowHeight + 8);
		// Draws the table only when the loaded season matches the requested kind and, outside the
		// season list, the requested bracket and month; otherwise a placeholder is drawn.
		final boolean rankedBoardView = season != null && season.kind.equals(kind)
			&& ("months".equals(kind) || (season.bracket == bracket && season.month.equals(month)));
		if (loading || !error.isEmpty() || !rankedBoardView)
		{
			// Loading takes priority over an error, and an error over an empty or mismatched
			// season.
			final String message = loading ? "Loading the standings..." :
				!error.isEmpty() ? "Standings unavailable" : "No results yet";
			drawText(g, message, left + 10, y + 36, width - 20, UiTheme.goldTitle, 1);
			if (!loading)
			{
				drawText(g, "Your last recorded points are safe.", left + 10, y + 56, width - 20, UiTheme.textLabel, 0);
				drawButton(g, "retry", "Try again", left + 10, y + 68, 100, rowHeight, false, false);
			}
			return;
		}
		if ("board".equals(kind))
		{
			final String status = "closed".equals(season.status) ? "Season complete" :
				"finalizing".equals(season.status) ? "Final results are being confirmed" : remainingText(season.end);
			final String summary = formatDate(season.start) + " - " + formatDate(season.end) + " UTC";
			if (touchTight)
				drawText(g, summary, rangeX, y - rowHeight + 29, Math.max(0, rangeMaxWidth), UiTheme.textDim, 0);
			else
			{
				drawText(g, summary + " | " + status, left + 10, y + 18, width - 20, UiTheme.textLabel, 0);
				contentTop = y + 26;
			}
			final int cardHeight = touchTight ? 50 : (tight ? 66 : 87);
			final int cardGap = 6;
		final int cardWidth = (width - 20 - cardGap * 2) / 3;
		for (int i = 0; i < 3; ++i)
		{
			final int cardX = left + 10 + (cardWidth + cardGap) * i;
			// Podium cards read entries p1..p3; a missing entry shows as Unclaimed and gets no
			// target.
			final Standing standing = season.entries.get("p" + (i + 1));
			final int accent = i == 0 ? UiTheme.goldHot : i == 1 ? UiTheme.textBody : UiTheme.goldBevel;
			UiTheme.drawGlassPanel(g, cardX, contentTop, cardWidth, cardHeight, 168);
			g.drawHorizontalLine(cardX + 2, contentTop + 1, cardWidth - 4, accent);
			if (!tight)
				drawText(g, i == 0 ? (("closed".equals(season.status) ? "I  CHAMPION" : "I  LEADER")) : i == 1 ?
					"II  RUNNER-UP" : "III  THIRD", cardX + 6, contentTop + 14, cardWidth - 12, accent, 0);
			final String nameLabel = tight ? ((i == 0 ? (("closed".equals(season.status) ? "Champion: " : "Leader: ")) : (i + 1) + ". ")) : "";
			final String namePrefix = nameLabel;
			drawText(g, namePrefix + (standing == null ? "Unclaimed" : standing.name), cardX + 6, contentTop + (tight ? 14 : 29),
				cardWidth - 12, UiTheme.textBody, 1);
			int prizeY = contentTop + (tight ? 18 : 35);
			final int prizeIcon = tight ? 14 : 18;
			final int prizeStep = tight ? 15 : 21;
			final int[] items = {1278, 795, 594, 593};
			// Icons for a placement are listed in this fixed item order, one line per matching
			// prize.
			for (final int item : items)
			{
				for (final Prize prize : season.prizes)
					if (prize.placement == i + 1 && prize.itemId == item)
					{
						host.drawItemSprite(item, cardX + 4, prizeY, prizeIcon, prizeIcon, -1);
						drawText(g, prizeName(item), cardX + prizeIcon + 7, prizeY + prizeIcon - 2, cardWidth - prizeIcon - 11, accent, 0);
						prizeY += prizeStep;
					}
			}
			if (i > 0 || !touchTight)
				drawText(g, standing == null ? "-" : standing.points + " pts", cardX + 6, contentTop + cardHeight - 5, cardWidth - 12, UiTheme.textLabel, 0);
			if (standing != null)
				addTarget("player:" + standing.id, cardX, contentTop, cardWidth, cardHeight);
		}
			contentTop += cardHeight + (touchTight ? 4 : 8);
			if (!touchTight)
			{
				drawText(g, "RANK     DUELIST", left + 10, contentTop + 11, width - 100, UiTheme.textDim, 0);
				drawText(g, "POINTS", right - 65, contentTop + 11, 55, UiTheme.textDim, 0);
				contentTop += 17;
			}
		}
		else
		{
	final String headline = "history".equals(kind) ? ownerLabel + " results (latest 20)" : "CHAMPIONSHIP ARCHIVE";
			drawText(g, headline, left + 10, y + 20, width - 20, UiTheme.goldHeader, 0);
			contentTop = y + 29;
		if ("history".equals(kind))
			{
				drawText(g, standingSummary(selectedStanding), left + 10, y + 39, width - 20, UiTheme.textLabel, 0);
				contentTop = y + 46;
			}
		}

	// History rows need room for two text lines, so they are at least 34 pixels high, other rows
	// at least 23.
	final int rowHeight2 = Math.max("history".equals(kind) ? 34 : 23, rowHeight);
	// visibleRows is only recomputed here, so scrollBy and paging use the value from the last
	// frame.
	visibleRows = Math.max(0, (tableHeader - contentTop) / rowHeight2);
		// Re-clamps scroll in case the space for rows shrank since the last frame.
		scroll = Math.min(scroll, Math.max(0, season.rowCount - visibleRows));
			if (season.rowCount == 0)
				drawText(g, "board".equals(kind) ? "The first crown is waiting. Enter Stake King!" :
					"No qualifying results yet.", left + 10, contentTop + 18, width - 20, UiTheme.textLabel, 0);
		for (int shown = scroll; shown < Math.min(season.rowCount, scroll + visibleRows); ++shown)
		{
			final int rowTop = contentTop + (shown - scroll) * rowHeight2;
			if ("board".equals(kind))
			{
			final Standing standing = season.entries.get("r" + shown);
				final Standing self = season.entries.get("self");
				// The viewer's own row is matched by id and highlighted.
				final boolean mine = self != null && self.id == standing.id;
				if (mine)
					g.fillRect(left + 10, rowTop, width - 20, rowHeight2 - 2, UiTheme.purpleSelect, 155);
				drawText(g, "#" + standing.rank, left + 15, rowTop + rowHeight2 / 2 + 4, 48,
					mine ? UiTheme.goldHot : UiTheme.textDim, 0);
				drawText(g, standing.name, left + 63, rowTop + rowHeight2 / 2 + 4, width - 148,
 mine ? UiTheme.goldTitle : UiTheme.textBody, 1);
				drawText(g, Long.toString(standing.points), right - 65, rowTop + rowHeight2 / 2 + 4, 50,
					UiTheme.goldHeader, 1);
				addTarget("player:" + standing.id, left + 10, rowTop, width - 20, rowHeight2);
			}
			else if ("history".equals(kind))
			{
				final HistoryEvent event = season.history.get(shown);
				drawText(g, formatShortDate(event.time) + " | " + event.players + " players | " + event.wins + "W " + event.losses + "L",
					left + 14, rowTop + 13, width - 95, UiTheme.textBody, 0);
				drawText(g, historyDetail(event), left + 14, rowTop + 27, width - 95, UiTheme.textDim, 0);
				drawText(g, "+" + event.points + " pts", right - 75, rowTop + rowHeight2 / 2 + 4, 61,
 UiTheme.goldTitle, 0);
		}
		else
		{
			// Season status is read for the bracket currently selected.
			final MonthEntry month = season.months.get(shown);
			drawText(g, seasonLabel(month.token) + " | " + formatDate(data.getStart(month.token)) + " | " +
 ("closed".equals(bracket == 61 ? month.status61 : month.status82) ? "Final standings" : "In progress"),
				left + 14, rowTop + rowHeight2 / 2 + 4, width - 28, UiTheme.textBody, 1);
				addTarget("month:" + month.token, left + 10, rowTop, width - 20, rowHeight2);
			}
			g.drawHorizontalLine(left + 10, rowTop + rowHeight2 - 1, width - 20, UiTheme.voidLine);
		}

		// Previous is disabled only at the top of the first page.
		drawButton(g, "previous", "Previous", left + 10, tableHeader, 82, rowHeight, false, offset == 0 && scroll == 0);
		// Next is disabled once the last page is loaded and its last row is on screen.
		drawButton(g, "next", "Next", right - 80, tableHeader, 70, rowHeight, false,
			offset + season.rowCount >= season.total && scroll + Math.max(1, visibleRows) >= season.rowCount);
		// With offset 10, scroll 2, rowCount 10 and visibleRows 4, the range reads "13-16 of" the
		// total.
		drawText(g, season.total == 0 ? "0 results" : (offset + scroll + 1) + "-" + (offset +
			Math.min(season.rowCount, scroll + Math.max(1, visibleRows))) + " of " + season.total,
			left + 100, tableHeader + rowHeight / 2 + 4, width - 192, UiTheme.textDim, 0);
		g.drawHorizontalLine(left + 10, tableBottom, width - 20, UiTheme.goldLine);
		if ("board".equals(kind))
		{
			final Standing self = season.entries.get("self"), above = season.entries.get("above");
			drawText(g, self == null || self.rank == 0 ? "YOU | Unranked" :
				"YOU | #" + self.rank + " | " + self.points + " points",
				left + 10, yourTop + 10, width - 108, UiTheme.goldTitle, 1);
			drawText(g, participationText(season), left + 10, yourTop + 26, width - 108,
				UiTheme.textLabel, 0);
			drawText(g, "closed".equals(season.status) ? prizeStatus(season) : rankStatus(self, above),
				left + 10, yourTop + 41, width - 108, UiTheme.textDim, 0);
			// An owed reward with a named claimant swaps My results for Claim prize.
			final boolean claim = "owed".equals(season.rewardStatus) && !"-".equals(season.claimant);
			drawButton(g, claim ? "claim" : "self", claim ? "Claim prize" : "My results",
				right - 98, yourTop - 3, 88, rowHeight, false, false);
		}
		else
			drawButton(g, "back", "Back to standings", left + 10, yourTop - 3, 145, rowHeight, false, false);
	}
}
