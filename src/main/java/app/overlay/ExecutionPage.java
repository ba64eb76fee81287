/*
 * Parses pre-split text records into validated, immutable pages of execution events and keeps a
 * running tracker of per-stage offers. A PageBuilder takes a header record, checks the page's
 * position and its counters, and then accepts event records in strictly increasing start time
 * until the page holds exactly pageSlots events; build then makes the ExecutionPage.
 * ExecutionTracker needs a stage record before any offer for that stage. Any field that is
 * malformed or out of range raises IllegalArgumentException, and the add and accept methods turn
 * that into a false return.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ExecutionPage
{
	/**
	 * Holds one record in either of two shapes: an impact record of 15 fields or a change record
	 * of 14. Fields that a shape does not use are filled with -1, 0, or empty values.
	 */
	public static final class ExecutionEvent
	{
		public final boolean impact;
		public final long startTime;
		public final long eventEnd;
		public final long eventWindow;
		public final boolean attack;
		public final String outcome;
		public final int damage;
		public final int rank;
		public final int tier;
		public final double primaryRate;
		public final double secondaryRate;
		public final List hitSlots;
		public final List missSlots;
		public final long appliedStart;
		public final long appliedLimit;
		public final long appliedEnd;
		public final long abilityId;
		public final String kind;
		public final int queueIndex;
		public final int styleIndex;

		private ExecutionEvent(String[] p)
		{
			// Any record that is not an impact is treated as a change, and the change branch then
			// requires p[2] to be "change". An array shorter than four fields throws
			// IndexOutOfBoundsException here, and addEvent catches it.
			impact = "impact".equals(p[2]);
			startTime = parseBoundedLong(p[3], 1L, Long.MAX_VALUE);
			if (impact)
			{
				if (p.length != 15) throw new IllegalArgumentException();
				eventEnd = parseBoundedLong(p[4], 0L, Long.MAX_VALUE);
				eventWindow = parseBoundedLong(p[5], 0L, Long.MAX_VALUE);
				attack = parseBoundedLong(p[6], 0L, 1L) == 1L;
				outcome = requireOneOf(p[7], "CORRECT,MISSED,OPENING,NO_WINDOW,NO_BENEFIT,UNSUPPORTED,INCOMPLETE,UNAVAILABLE");
				damage = (int) parseBoundedLong(p[8], 0L, Integer.MAX_VALUE);
				rank = (int) parseBoundedLong(p[9], 0L, 3L);
				// A tier of -1 means there is no tier, but the check below rejects that value for
				// CORRECT and MISSED outcomes.
				tier = (int) parseBoundedLong(p[10], -1L, 3L);
				primaryRate = parseNonNegativeDouble(p[11]);
				secondaryRate = parseNonNegativeDouble(p[12]);
				hitSlots = parseIntList(p[13]);
				missSlots = parseIntList(p[14]);
				if (("CORRECT".equals(outcome) || "MISSED".equals(outcome)) && tier < 0) throw new IllegalArgumentException();
				appliedStart = -1L;
				appliedLimit = -1L;
				appliedEnd = -1L;
				abilityId = -1L;
				kind = attack ? "Attack" : "Defence";
				queueIndex = 0;
				styleIndex = 0;
				return;
			}

			if (p.length != 14 || !"change".equals(p[2])) throw new IllegalArgumentException();
			abilityId = parseBoundedLong(p[4], -1L, Long.MAX_VALUE);
			eventEnd = parseBoundedLong(p[5], 0L, Long.MAX_VALUE);
			eventWindow = parseBoundedLong(p[6], 0L, Long.MAX_VALUE);
			appliedStart = parseBoundedLong(p[7], -1L, Long.MAX_VALUE);
			appliedEnd = parseBoundedLong(p[8], -1L, Long.MAX_VALUE);
			appliedLimit = parseBoundedLong(p[9], -1L, Long.MAX_VALUE);
			kind = requireOneOf(p[10], "EQUIP,UNEQUIP,STYLE,AUTO_EQUIP,AUTO_UNEQUIP,FURY");
			outcome = requireOneOf(p[11], "REJECTED,QUEUED,COALESCED,ATTEMPTED,APPLIED,NO_CHANGE,CANCELLED");
			styleIndex = (int) parseBoundedLong(p[12], -1L, Integer.MAX_VALUE);
			queueIndex = (int) parseBoundedLong(p[13], 0L, Integer.MAX_VALUE);
			if ("STYLE".equals(kind) && "APPLIED".equals(outcome) && (styleIndex < 0 || styleIndex > 3)) throw new IllegalArgumentException();
			// An applied change must carry its own timing. For example, with startTime 100, an
			// appliedStart of 100 is rejected and 101 is accepted.
			if ("APPLIED".equals(outcome) && (appliedStart <= startTime || appliedEnd < eventEnd || appliedLimit < eventWindow))
			{
				throw new IllegalArgumentException();
			}
			attack = false;
			damage = 0;
			tier = -1;
			rank = -1;
			primaryRate = 0.0;
			secondaryRate = 0.0;
			hitSlots = Collections.emptyList();
			missSlots = Collections.emptyList();
		}

		/**
		 * Applied changes report their applied times, so addEvent orders events by when a change
		 * took effect rather than when it was recorded.
		 */
		public long getStartTime()
		{
			return !impact && "APPLIED".equals(outcome) ? appliedStart : startTime;
		}

		public long getEndTime()
		{
			return !impact && "APPLIED".equals(outcome) ? appliedEnd : eventEnd;
		}
	}

	/**
	 * Mutable state fed by a stream of records. The stage must be accepted first, because
	 * lastStage starts at 0 and an offer's start must equal it while starts are at least 1.
	 */
	public static final class ExecutionTracker
	{
		// offerStart remembers the stage of the last accepted offer, so a
		// repeated offer for the same stage is rejected.
		private long offerStart;
		public long offerEnd;
		public long lastStage;
		public boolean offerAttack;
		public boolean offerOpen;
		public String status = "UNAVAILABLE";
		public int offerPageOpportunities;
		public int offerPageHits;
		public int offerBaseOpportunities;
		public int offerBaseHits;

		public void clearOffer()
		{
			offerOpen = false;
			offerAttack = false;
		}

		public boolean acceptOffer(String[] p)
		{
			try
			{
				if (p.length != 12 || !"v3".equals(p[0]) || !"0".equals(p[1]) || !"offer".equals(p[2])) return false;
				long start = parseBoundedLong(p[3], 1L, Long.MAX_VALUE);
				long end = parseBoundedLong(p[4], 1L, Long.MAX_VALUE);
				boolean attack = parseBoundedLong(p[5], 0L, 1L) == 1L;
				int available = (int) parseBoundedLong(p[6], 0L, 1L);
				String state = requireOneOf(p[7], "AVAILABLE,INSUFFICIENT,UNSUPPORTED,INCOMPLETE,UNAVAILABLE");
				int baseHits = (int) parseBoundedLong(p[8], 0L, 1024L);
				// The lower bound of baseHits keeps hits from exceeding opportunities. Capping
				// page opportunities at 1024 minus base opportunities keeps the total at 1024 or
				// less; for example, base 1000 leaves at most 24.
				int baseOpportunities = (int) parseBoundedLong(p[9], baseHits, 1024L);
				int pageHits = (int) parseBoundedLong(p[10], 0L, 1024L);
				int pageOpportunities = (int) parseBoundedLong(p[11], pageHits, 1024 - baseOpportunities);
				// offerEnd must rise across offers and is cleared only by reset, not by
				// acceptStage. The state rules guarantee that AVAILABLE always has a nonzero
				// total, so formatStatus never divides by zero.
				if (start != lastStage || start == offerStart || end <= offerEnd
					|| ("AVAILABLE".equals(state) && (available != 1 || baseOpportunities + pageOpportunities == 0))
					|| (!"AVAILABLE".equals(state) && baseOpportunities + pageOpportunities != 0))
					return false;
				// State is written only after every check passes, so a rejected offer leaves the
				// tracker unchanged.
				offerStart = start;
				offerEnd = end;
				offerAttack = attack;
				offerOpen = true;
				status = state;
				offerBaseHits = baseHits;
				offerBaseOpportunities = baseOpportunities;
				offerPageHits = pageHits;
				offerPageOpportunities = pageOpportunities;
				return true;
			}
			catch (IllegalArgumentException e)
			{
				return false;
			}
		}

		public void reset()
		{
			offerStart = 0L;
			offerEnd = 0L;
			lastStage = 0L;
			offerAttack = false;
			offerOpen = false;
			status = "UNAVAILABLE";
			offerBaseHits = offerBaseOpportunities = offerPageHits = offerPageOpportunities = 0;
		}

		public boolean acceptStage(String[] p)
		{
			try
			{
				if (p.length != 4 || !"v3".equals(p[0]) || !"0".equals(p[1]) || !"stage".equals(p[2])) return false;
				long stage = parseBoundedLong(p[3], 1L, Long.MAX_VALUE);
				// Stages must strictly increase. A new stage closes any open offer but keeps the
				// status and counts of the last offer, so getSummary still reports them.
				if (stage <= lastStage) return false;
				lastStage = stage;
				offerOpen = false;
				offerAttack = false;
				return true;
			}
			catch (IllegalArgumentException e)
			{
				return false;
			}
		}

		public String getSummary()
		{
			return formatStatus(status, offerBaseHits + offerPageHits, offerBaseOpportunities + offerPageOpportunities);
		}
	}

	public static final class PageBuilder
	{
		private final List events = new ArrayList();
		private final int available;
		private final String status;
		private final int baseHits;
		private final int baseOpportunities;
		private final int pageHits;
		private final int pageOpportunities;
		private final int totalSlots;
		private final int pageIndex;
		private final int pageSlots;

		public PageBuilder(String[] header, int expectedPage)
		{
			if (header.length != 12) throw new IllegalArgumentException();
			available = (int) parseBoundedLong(header[3], 0L, 1L);
			status = requireOneOf(header[4], "AVAILABLE,INSUFFICIENT,UNSUPPORTED,INCOMPLETE,UNAVAILABLE");
			baseHits = (int) parseBoundedLong(header[5], 0L, 1024L);
			baseOpportunities = (int) parseBoundedLong(header[6], baseHits, 1024L);
			pageHits = (int) parseBoundedLong(header[7], 0L, 1024L);
			pageOpportunities = (int) parseBoundedLong(header[8], pageHits, 1024 - baseOpportunities);
			// Both limits fit 64-slot pages: 80 pages (0 to 79) times 64 slots gives 5120.
			totalSlots = (int) parseBoundedLong(header[9], 0L, 5120L);
			pageIndex = (int) parseBoundedLong(header[10], 0L, 79L);
			pageSlots = (int) parseBoundedLong(header[11], 0L, 64L);
			// The page count is the ceiling of totalSlots/64, with a minimum of 1, so an empty
			// recording still has page 0 with 0 slots. For totalSlots 130 the pages are 0, 1 and
			// 2, and page 2 must declare 130-128=2 slots.
			if (pageIndex != expectedPage || pageIndex >= Math.max(1, (totalSlots + 63) / 64) || pageSlots != Math.min(64, totalSlots - pageIndex * 64)
				|| ("AVAILABLE".equals(status) && (available != 1 || baseOpportunities + pageOpportunities == 0))
				|| (!"AVAILABLE".equals(status) && baseOpportunities + pageOpportunities != 0))
			{
				throw new IllegalArgumentException();
			}
		}

		public boolean addEvent(String[] p)
		{
			try
			{
				// Once the page holds pageSlots events, further events are refused.
				if (events.size() >= pageSlots) return false;
				ExecutionEvent event = new ExecutionEvent(p);
				// Start times must strictly increase, as measured by getStartTime, so equal starts
				// are refused.
				if (!events.isEmpty() && event.getStartTime() <= ((ExecutionEvent) events.get(events.size() - 1)).getStartTime()) return false;
				events.add(event);
				return true;
			}
			catch (IllegalArgumentException | IndexOutOfBoundsException e)
			{
				return false;
			}
		}

		public boolean isFull()
		{
			return events.size() == pageSlots;
		}

		public ExecutionPage build()
		{
			// A page declared with 0 slots is already full and can be built without adding any
			// events.
			if (!isFull()) throw new IllegalStateException("incomplete execution page");
			return new ExecutionPage(this);
		}
	}

	public final String status;
	public final int available;
	public final int pageIndex;
	public final int totalSlots;
	public final int baseHits;
	public final int baseOpportunities;
	public final int pageHits;
	public final int pageOpportunities;
	public final List slots;

	private ExecutionPage(PageBuilder b)
	{
		available = b.available;
		status = b.status;
		baseHits = b.baseHits;
		baseOpportunities = b.baseOpportunities;
		pageHits = b.pageHits;
		pageOpportunities = b.pageOpportunities;
		totalSlots = b.totalSlots;
		pageIndex = b.pageIndex;
		// The page keeps its own read-only copy of the builder's events.
		slots = Collections.unmodifiableList(new ArrayList(b.events));
	}

	public int getExecuted()
	{
		return baseHits + pageHits;
	}

	public int getOpportunities()
	{
		return baseOpportunities + pageOpportunities;
	}

	public String getSummary()
	{
		return formatStatus(status, getExecuted(), getOpportunities());
	}

	/**
	 * The match is exact and case-sensitive. A null value matches nothing and throws.
	 */
	private static String requireOneOf(String value, String allowed)
	{
		String[] values = allowed.split(",");
		for (String item : values)
		{
			if (item.equals(value))
			{
				return value;
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Double.parseDouble accepts text such as "NaN" and "Infinity", so those values are rejected
	 * explicitly.
	 */
	private static double parseNonNegativeDouble(String value)
	{
		double parsed = Double.parseDouble(value);
		if (Double.isNaN(parsed) || Double.isInfinite(parsed) || parsed < 0.0D)
		{
			throw new IllegalArgumentException();
		}
		return parsed;
	}

	/**
	 * An empty string yields an empty list. Splitting with -1 keeps trailing empty items, so "3:"
	 * produces "" and fails to parse. The 30-entry limit is checked only after every item has
	 * parsed.
	 */
	private static List parseIntList(String value)
	{
		List result = new ArrayList();
		if (!value.isEmpty())
		{
			String[] values = value.split(":", -1);
			for (String item : values)
			{
				int slot = (int) parseBoundedLong(item, 0L, 65535L);
				result.add(Integer.valueOf(slot));
			}
		}
		if (result.size() > 30)
		{
			throw new IllegalArgumentException();
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Non-numeric text throws NumberFormatException, which is an IllegalArgumentException, so
	 * callers only need to handle one exception type.
	 */
	private static long parseBoundedLong(String value, long min, long max)
	{
		long parsed = Long.parseLong(value);
		if (parsed < min || parsed > max)
		{
			throw new IllegalArgumentException();
		}
		return parsed;
	}

	private static String formatStatus(String status, int executed, int opportunities)
	{
		// For example, 2 of 3 gives 66.67, which rounds to "67% execution  (2/3)". Statuses not
		// listed here fall through to the generic message.
		if ("AVAILABLE".equals(status)) return Math.round(((executed * 100.0D) / opportunities)) + "% execution  (" + executed + "/" + opportunities + ")";
		if ("INCOMPLETE".equals(status)) return "Execution unavailable: incomplete recording";
		if ("UNSUPPORTED".equals(status)) return "Execution unavailable for these fight rules";
		if ("INSUFFICIENT".equals(status)) return "Not enough scored opportunities";
		return "Execution data unavailable";
	}
}
