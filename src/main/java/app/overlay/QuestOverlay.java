package app.overlay;

import data.Definitions;
import graphics.Graphics;
import math.Trig;
import model.ObjectDefinition;
import orsc.ClientConfig;
import orsc.GameClient;
import orsc.Mob;
import app.lighting.Collision;
import app.lighting.HeightField;
import app.history.Layout;
import app.history.UiTheme;

public final class QuestOverlay {

	private static final int MAXQUESTS = 100;

	private static final int MAXREQS = 12;

	private static final int MAXCHOICES = 8;

	/**
	 * Also caps progressTotal in a step.
	 */
	private static final int MAXOUTLINE = 192;

	/**
	 * Also caps the number of route segments.
	 */
	private static final int OUTLINE_SEGMENTS = 8;

	private static final int MAXROUTE = 256;

	private static final int MAXPATH = 1024;

	private static final int PANELWIDTH = 390;

	private static final int MINWIDTH = 360;

	private static final int PANELHEIGHT = 50;

	private static final int COMPACTPANELHEIGHT = 40;

	private static final int WRAP = 8;

	private static final int AUTOHIDE_MS = 10000;

	private static final int HIGHLIGHT_COLOR = 0x4FD8FF;

	private static final int HIGHLIGHT_EDGE = 0xD2F4FF;

	/**
	 * Also caps a step's range and serves as the coordinate offset in entityTileX and
	 * drawRouteArrow.
	 */
	private static final int MAXMARKSPAN = 64;

	/** World rows per floor; dividing a y coordinate by this gives the floor. */
	private static final int MAXPLANESIZE = 944;

	private static final int ICON_ALWAYS = 2;

	private static final int kindTALK = 1;

	private static final int kindOBJECT = 2;

	private static final int kindTEMPLATE = 3;

	private static final int kindITEM = 5;

	/**
	 * Requirement flag bits. A step may set only these three (0..7).
	 */
	private static final int REQ_EQUIP_ONLY = 1;

	private static final int REQ_DIM = 2;

	private static final int REQ_SAFE = 4;

	public static int wrapText(final Graphics g, final String text,
		final int maxWidth, final int font, final String[] out) {
		return wrapLinesInto(g, text, maxWidth, font, out,
			out == null ? 0 : out.length);
	}

	/**
	 * Greedy word wrap into at most min(limit, out.length) lines. It returns the number of lines
	 * written. A null text or zero capacity gives 0.
	 */
	private static int wrapLinesInto(final Graphics g, final String text,
		final int maxWidth, final int font, final String[] out,
		final int limit) {

		final int cap = out == null ? 0 : Math.min(out.length,
			Math.max(0, limit));
		if (text == null || cap == 0) {
			return 0;
		}

		final int length = text.length();
		int start = 0;
		int used = 0;
		while (start < length && used < cap) {
			// The last available line takes the rest of the text, shortened.
			if (used == cap - 1) {
				out[used] = ellipsize(g, text.substring(start), maxWidth, font);
				return used + 1;
			}

			int end = length;
			while (end > start && g.textWidth(font, text.substring(start, end))
					> maxWidth) {
				// If there is no space after start, the line is cut at half the remaining length,
				// at least one character. That cut is not checked against maxWidth again.
				final int space = text.lastIndexOf(' ', end - 1);
				if (space <= start) {
					end = start + Math.max(1, (end - start) / 2);
					break;
				}
				end = space;
			}

			out[used++] = text.substring(start, end);
			start = end;
			// Spaces at a break are dropped so the next line does not start with blanks.
			while (start < length && text.charAt(start) == ' ') {
				start++;
			}
		}
		return used;
	}

	private final GameClient client;

	private final OverlayCanvas overlayCanvas = new OverlayCanvas(320 * 240);

	private int trackedQuestId = -1;

	private boolean hidden;

	private boolean expanded;

	private final int[] availIds = new int[MAXQUESTS];

	private int availCount;

	private int outlineId = -1;

	private int outlineParts;

	private int outlineCount;

	private int pendingSegments;

	private int segmentIndex;

	private final String[] outlineKeys = new String[MAXOUTLINE];

	private final String[] outlineValues = new String[MAXOUTLINE];

	private int outlineEntryCount;

	private boolean questActive;

	private int questId = -1;

	private int stageSpan;

	private int stageTotal;

	private int progressDone;

	private int progressTotal;

	private String questName = "";

	private int stepType;

	private int targetId = -1;

	private int targetX = -1;

	private int targetY = -1;

	private int range;

	private int iconStyle;

	private int requirementCount;

	private final int[] requirementIds = new int[MAXREQS];

	private final int[] requirementAmounts = new int[MAXREQS];

	private final int[] requirementFlags = new int[MAXREQS];

	private final int[] requirementProgress = new int[MAXREQS];

	private String hintText = "";

	private String subtitleText = "";

	private final String[] choiceLabels = new String[MAXCHOICES];

	private int choiceCount;

	private String choiceQuestName = "";

	private final int[] routeXs = new int[MAXROUTE];

	private final int[] routeYs = new int[MAXROUTE];

	private int routeDrawCount;

	private boolean routeComplete;

	private int routeRequestId = -1;

	private String lastQuestName = "";

	private long routeStamp;

	private int routeSegmentCount;

	private int routeSegmentIndex;

	private int routePointCount;

	private int routeFailStep = -1;

	private final int[] pathX = new int[MAXPATH];

	private final int[] pathY = new int[MAXPATH];

	private int pathLength;

	private boolean pathDrawn;

	private boolean shown;

	private String lastQuestNameSeen = "";

	private boolean messageActive;

	private int doneQuestId = -1;

	private String messageText = "";

	private long messageExpiry;

	private final String[] wrappedLines = new String[WRAP];

	private int wrappedLineCount;

	private String statusText = "";

	private final int[] panelBounds = new int[4];

	private final int[] closeButtonBounds = new int[4];

	private final int[] toggleButtonBounds = new int[4];

	private int updateTick;

	private final int[][] outlineCorners = {
		new int[3],
		new int[3],
		new int[3],
		new int[3]
	};

	private final int[] markerPoint = new int[3];

	private int lastDrawTick = -1;

	private int targetEntityId = -1;

	private int lastMarkTick = -1;

	private boolean markerDrawn;

	public QuestOverlay(GameClient client) {
		this.client = client;
	}

	/**
	 * Format: avail|count|ids. A count of 0 needs an empty id field. One out-of-range id rejects
	 * the whole list. The stored list is replaced only after all ids pass, and duplicates are
	 * kept.
	 */
	private void applyAvail(final String[] fields) {
		if (fields.length != 3) {
			return;
		}

		final int count = Integer.parseInt(fields[1]);
		if (count < 0 || count > MAXQUESTS) {
			return;
		}

		final int[] newIds = new int[MAXQUESTS];
		int used = 0;

		if (count > 0) {
			final String[] parts = fields[2].split(",", -1);
			if (parts.length != count) {
				return;
			}

			for (final String part : parts) {
				final int id = Integer.parseInt(part);
				if (id < 0 || id >= MAXQUESTS) {
					return;
				}
				newIds[used++] = id;
			}
		} else if (fields[2].length() != 0) {
			return;
		}

		System.arraycopy(newIds, 0, availIds, 0, used);
		availCount = used;
	}

	/**
	 * Format: choices|questId|name|count|label.... There must be exactly count labels, each 1..80
	 * characters. Labels beyond the new count stay in the array but are hidden by choiceCount.
	 */
	private void applyChoices(final String[] fields) {
		if (fields.length < 4) {
			return;
		}

		final int questId = Integer.parseInt(fields[1]);
		final String questName = fields[2];
		final int count = Integer.parseInt(fields[3]);
		if (questId < 0 || questId >= MAXQUESTS || questName.length() == 0
			|| questName.length() > 32 || count < 0
			|| count > MAXCHOICES
			|| fields.length != count + 4) {
			return;
		}

		for (int i = 0; i < count; i++) {
			if (fields[i + 4].length() == 0 || fields[i + 4].length() > 80) {
				return;
			}
		}

		for (int i = 0; i < count; i++) {
			choiceLabels[i] = fields[i + 4];
		}
		choiceCount = count;
		choiceQuestName = questName;
	}

	/**
	 * Every reason clears quest, outline and route. "untracked" and "disabled" also drop the
	 * tracked id, and "disabled" also empties the available list and hides the completion message.
	 */
	private void applyClear(final String[] fields) {
		if (fields.length != 2) {
			return;
		}

		final String reason = fields[1];
		if (!"untracked".equals(reason) && !"disabled".equals(reason)
			&& !"no-data".equals(reason)) {
			return;
		}

		statusText = reason;
		resetQuest();
		resetOutline();
		resetRoute();

		if ("untracked".equals(reason) || "disabled".equals(reason)) {
			trackedQuestId = -1;
		}
		if ("disabled".equals(reason)) {
			availCount = 0;
			messageActive = false;
		}
	}

	/**
	 * Shows the completion text for AUTOHIDE_MS (10 s). The tracked id and outline are kept.
	 */
	private void applyDone(final String[] fields) {
		if (fields.length != 3) {
			return;
		}

		final int questId = Integer.parseInt(fields[1]);
		if (questId < 0 || questId >= MAXQUESTS
			|| !isSafeText(fields[2], 200)) {
			return;
		}

		messageActive = true;
		doneQuestId = questId;
		messageText = fields[2];
		messageExpiry = System.currentTimeMillis() + AUTOHIDE_MS;
		resetQuest();
		resetRoute();
	}

	/**
	 * Format: outline|questId|parts|segment|entries. Segment is either a plain entry count,
	 * meaning one segment whose size must match, or "n/total" with total at most OUTLINE_SEGMENTS.
	 * Segments must arrive in order 1..total, and segment 1 always restarts assembly. outlineCount
	 * is zero while segments are pending and is set only when the last one lands, so readers see
	 * only a finished outline.
	 */
	private void applyOutline(final String[] fields) {
		if (fields.length != 5) {
			return;
		}

		final int questId = Integer.parseInt(fields[1]);
		final int parts = Integer.parseInt(fields[2]);
		if (questId < 0 || questId >= MAXQUESTS || parts < 1) {
			return;
		}

		final String segment = fields[3];
		final int slash = segment.indexOf('/');
		final int segmentNumber;
		final int segmentTotal;
		final int expectedSize;
		if (slash < 0) {
			segmentNumber = 1;
			segmentTotal = 1;
			expectedSize = Integer.parseInt(segment);
		} else {
			segmentNumber = Integer.parseInt(segment.substring(0, slash));
			segmentTotal = Integer.parseInt(segment.substring(slash + 1));
			expectedSize = -1;
		}

		if (segmentNumber < 1 || segmentTotal < 1
			|| segmentNumber > segmentTotal
			|| segmentTotal > OUTLINE_SEGMENTS) {
			return;
		}

		final String[] batch = fields[4].length() == 0
			? new String[0]
			: fields[4].split(";", -1);
		if (expectedSize >= 0 && batch.length != expectedSize) {
			return;
		}

		if (segmentNumber == 1) {
			outlineEntryCount = 0;
			pendingSegments = segmentTotal;
			segmentIndex = 0;
		} else if (pendingSegments != segmentTotal
			|| segmentIndex != segmentNumber - 1) {
			return;
		}

		// Going past MAXOUTLINE entries drops the whole assembly, not just this segment.
		if (outlineEntryCount + batch.length > MAXOUTLINE) {
			outlineEntryCount = 0;
			pendingSegments = 0;
			segmentIndex = 0;
			return;
		}

		final String[] keys = new String[batch.length];
		final String[] values = new String[batch.length];
		for (int i = 0; i < batch.length; i++) {
			final int colon = batch[i].indexOf(':');
			// Each entry is key:value with a non-empty key of at most 32 characters and a value of
			// at most 40 single-line characters.
			if (colon < 1) {
				return;
			}
			keys[i] = batch[i].substring(0, colon);
			values[i] = batch[i].substring(colon + 1);
			if (keys[i].length() > 32 || !isSafeText(values[i], 40)) {
				return;
			}
		}

		if (segmentNumber == 1) {
			outlineId = questId;
			outlineParts = parts;
			outlineCount = 0;
		} else if (outlineId != questId || outlineParts != parts) {
			return;
		}

		for (int i = 0; i < batch.length; i++) {
			outlineKeys[outlineEntryCount] = keys[i];
			outlineValues[outlineEntryCount] = values[i];
			outlineEntryCount++;
		}

		segmentIndex = segmentNumber;
		if (segmentNumber == segmentTotal) {
			outlineCount = outlineEntryCount;
			pendingSegments = 0;
			segmentIndex = 0;
		}
	}

	/**
	 * Format: route|requestId|questName|stamp|fail|step (6 fields), or
	 * route|requestId|questName|stamp|n/total|size|points (7 fields). Points are "x,y" pairs
	 * separated by ';', and both values must be non-negative. Segments after the first must match
	 * the first segment's request id, quest name and stamp, and must arrive in order.
	 */
	private void applyRoute(final String[] fields) {
		if (fields.length < 6) {
			return;
		}

		final int requestId = Integer.parseInt(fields[1]);
		final String questName = fields[2];
		final long stamp = Long.parseLong(fields[3]);
		if (requestId < 0 || requestId >= MAXQUESTS
			|| questName.length() > 32) {
			return;
		}

		if ("fail".equals(fields[4])) {
			if (fields.length != 6) {
				return;
			}
			final int failStep = Integer.parseInt(fields[5]);
			if (failStep < 0 || failStep > 8) {
				return;
			}
			// A failure replaces any held route but records which request failed, so the next step
			// for the same quest keeps this state.
			resetRoute();
			routeRequestId = requestId;
			lastQuestName = questName;
			routeStamp = stamp;
			routeFailStep = failStep;
			return;
		}

		if (fields.length != 7) {
			return;
		}

		final String segment = fields[4];
		final int slash = segment.indexOf('/');
		if (slash < 1) {
			return;
		}

		final int segmentNumber = Integer.parseInt(segment.substring(0, slash));
		final int segmentTotal = Integer.parseInt(segment.substring(slash + 1));
		final int expectedSize = Integer.parseInt(fields[5]);
		if (segmentNumber < 1 || segmentTotal < 1
			|| segmentNumber > segmentTotal
			|| segmentTotal > OUTLINE_SEGMENTS
			|| expectedSize < 0) {
			return;
		}

		final String[] batch = fields[6].length() == 0
			? new String[0]
			: fields[6].split(";", -1);
		if (batch.length != expectedSize) {
			return;
		}

		if (segmentNumber == 1) {
			routePointCount = 0;
			routeSegmentCount = segmentTotal;
			routeSegmentIndex = 0;
		} else if (routeSegmentCount != segmentTotal
			|| routeSegmentIndex != segmentNumber - 1
			|| routeRequestId != requestId
			|| !lastQuestName.equals(questName)
			|| routeStamp != stamp) {
			return;
		}

		// Going past MAXROUTE points drops the whole assembly.
		if (routePointCount + expectedSize > MAXROUTE) {
			routePointCount = 0;
			routeSegmentCount = 0;
			routeSegmentIndex = 0;
			return;
		}

		final int[] xs = new int[expectedSize];
		final int[] ys = new int[expectedSize];
		for (int i = 0; i < expectedSize; i++) {
			final int comma = batch[i].indexOf(',');
			if (comma < 1) {
				return;
			}
			xs[i] = Integer.parseInt(batch[i].substring(0, comma));
			ys[i] = Integer.parseInt(batch[i].substring(comma + 1));
			if (xs[i] < 0 || ys[i] < 0) {
				return;
			}
		}

		if (segmentNumber == 1) {
			routeRequestId = requestId;
			lastQuestName = questName;
			routeStamp = stamp;
			routeFailStep = -1;
			routeComplete = false;
			routeDrawCount = 0;
		}

		for (int i = 0; i < expectedSize; i++) {
			routeXs[routePointCount] = xs[i];
			routeYs[routePointCount] = ys[i];
			routePointCount++;
		}

		routeSegmentIndex = segmentNumber;
		if (segmentNumber == segmentTotal) {
			// The assembled route becomes drawable only if it matches the active step's quest id
			// and name. Otherwise the points are kept but routeComplete stays false.
			if (questActive && questId == requestId
				&& this.questName.equals(questName)) {
				routeDrawCount = routePointCount;
				routeComplete = true;
				buildPath();
			}
			routeSegmentCount = 0;
			routeSegmentIndex = 0;
		}
	}

	/**
	 * Needs exactly 17 fields: id, stage span, stage total, progress done, progress total, name,
	 * step type, target id, target x, target y, range, icon style, requirement count,
	 * requirements, hint, subtitle. Every value is checked before any field is assigned, so a
	 * rejected step leaves the previous one intact.
	 */
	private void applyStep(final String[] fields) {
		if (fields.length != 17) {
			return;
		}

		final int questId = Integer.parseInt(fields[1]);
		final int stageSpan = Integer.parseInt(fields[2]);
		final int stageTotalValue = Integer.parseInt(fields[3]);
		final int progressDoneValue = Integer.parseInt(fields[4]);
		final int progressTotalValue = Integer.parseInt(fields[5]);
		final String questName = fields[6];
		final int stepType = Integer.parseInt(fields[7]);
		final int targetId = Integer.parseInt(fields[8]);
		final int targetX = Integer.parseInt(fields[9]);
		final int targetY = Integer.parseInt(fields[10]);
		final int range = Integer.parseInt(fields[11]);
		final int iconStyle = Integer.parseInt(fields[12]);
		final int requirementCount = Integer.parseInt(fields[13]);
		final String hint = fields[15];
		final String subtitle = fields[16];
		if (questId < 0 || questId >= MAXQUESTS || stageSpan < -1
			|| stageTotalValue < 1 || progressDoneValue < 1
			|| progressTotalValue < 1
			|| progressDoneValue > progressTotalValue
			|| progressTotalValue > MAXOUTLINE || questName.length() == 0
			|| questName.length() > 32 || stepType < 0 || stepType > 5
			|| range < 0 || range > MAXMARKSPAN || iconStyle < 0
			|| iconStyle > 3 || requirementCount < 0
			|| requirementCount > MAXREQS
			|| !isSafeText(hint, 40)
			|| !isSafeText(subtitle, 200)) {
			return;
		}

		final int[] ids = new int[MAXREQS];
		final int[] amounts = new int[MAXREQS];
		final int[] flags = new int[MAXREQS];

		if (requirementCount > 0) {
			// Requirements are "id,amount,flags" triples separated by ';'. Flags may use only the
			// three REQ_ bits (0..7).
			final String[] reqs = fields[14].split(";", -1);
			if (reqs.length != requirementCount) {
				return;
			}

			for (int i = 0; i < requirementCount; i++) {
				final String[] pair = reqs[i].split(",", -1);
				if (pair.length != 3) {
					return;
				}
				ids[i] = Integer.parseInt(pair[0]);
				amounts[i] = Integer.parseInt(pair[1]);
				flags[i] = Integer.parseInt(pair[2]);
				if (ids[i] < 0 || ids[i] >= Definitions.getItemCount() || amounts[i] < 0
					|| flags[i] < 0 || flags[i] > 7) {
					return;
				}
			}
		} else if (fields[14].length() != 0) {
			return;
		}

		this.questId = questId;
		this.stageSpan = stageSpan;
		this.stageTotal = stageTotalValue;
		this.progressDone = progressDoneValue;
		this.progressTotal = progressTotalValue;
		this.questName = questName;
		this.stepType = stepType;
		this.targetId = targetId;
		this.targetX = targetX;
		this.targetY = targetY;
		this.range = range;
		this.iconStyle = iconStyle;
		this.requirementCount = requirementCount;
		this.hintText = hint;
		this.subtitleText = subtitle;
		questActive = true;
		messageActive = false;
		messageExpiry = 0;
		pathDrawn = false;

		// Dialogue choices survive only while they belong to the same quest name.
		if (!questName.equals(choiceQuestName)) {
			choiceCount = 0;
			choiceQuestName = "";
		}

		if (trackedQuestId != questId) {
			trackedQuestId = questId;
		}

		// A route stays only if it was for this quest id and name. This also keeps a recorded
		// route failure.
		if (!this.questName.equals(lastQuestName)
			|| routeRequestId != questId) {
			resetRoute();
		}

		// The whole MAXREQS length is copied, so slots past requirementCount are zeroed.
		System.arraycopy(ids, 0, requirementIds, 0, MAXREQS);
		System.arraycopy(amounts, 0, requirementAmounts, 0, MAXREQS);
		System.arraycopy(flags, 0, requirementFlags, 0, MAXREQS);
	}

	/**
	 * A questId of -1 means nothing is tracked. Changing the id wipes quest, outline and route.
	 * Sending the same id again changes only the hidden flag.
	 */
	private void applyTrack(final String[] fields) {
		if (fields.length != 3) {
			return;
		}

		final int questId = Integer.parseInt(fields[1]);
		final int hidden = Integer.parseInt(fields[2]);
		if (questId < -1 || questId >= MAXQUESTS
			|| (hidden != 0 && hidden != 1)) {
			return;
		}

		if (questId != trackedQuestId) {
			resetQuest();
			resetOutline();
			resetRoute();
		}

		trackedQuestId = questId;
		this.hidden = hidden == 1;
	}

	/**
	 * Expands the route points into single-tile steps. Each step moves x and y together, so
	 * diagonals come first: (0,0) to (3,1) gives (1,1), (2,1), (3,1). The path holds at most
	 * MAXPATH tiles in total. Each leg takes at most MAXPATH / 2 steps, and a leg cut short hands
	 * its stopping tile to the next leg.
	 */
	private void buildPath() {
		pathLength = 0;
		if (routeDrawCount == 0) {
			return;
		}

		int x = routeXs[0];
		int y = routeYs[0];
		pathX[0] = x;
		pathY[0] = y;
		pathLength = 1;

		// Walk tile by tile between consecutive route points.
		for (int i = 1; i < routeDrawCount && pathLength < MAXPATH;
			i++) {
			final int endX = routeXs[i];
			final int endY = routeYs[i];
			int guard = 0;
			while ((x != endX || y != endY) && pathLength < MAXPATH
				&& guard++ < MAXPATH / 2) {
				x += Integer.signum(endX - x);
				y += Integer.signum(endY - y);
				pathX[pathLength] = x;
				pathY[pathLength] = y;
				pathLength++;
			}
		}
	}

	/**
	 * Projects a ground point offset 3 units from the elevation, the same offset drawObjectOutline
	 * uses, into outlineCorners[corner].
	 */
	private boolean isCornerVisible(final Collision collision,
		final HeightField heights, final int corner, final int ax,
		final int ay) {
		final int height = -heights.getElevation(ax, ay) - 3;
		return collision.project(ax, height, ay, outlineCorners[corner]);
	}

	private void resetOutline() {
		outlineId = -1;
		outlineParts = 0;
		outlineCount = 0;
		pendingSegments = 0;
		segmentIndex = 0;
		outlineEntryCount = 0;
	}

	private void resetQuest() {
		questActive = false;
		questId = -1;
		stageSpan = 0;
		stageTotal = 0;
		progressDone = 0;
		progressTotal = 0;
		questName = "";
		stepType = 0;
		targetId = -1;
		targetX = -1;
		targetY = -1;
		range = 0;
		iconStyle = 0;
		requirementCount = 0;
		hintText = "";
		subtitleText = "";
		pathDrawn = false;
		choiceCount = 0;
		choiceQuestName = "";
	}

	private void resetRoute() {
		pathLength = 0;
		routeDrawCount = 0;
		routeRequestId = -1;
		lastQuestName = "";
		routeStamp = 0L;
		routeSegmentCount = 0;
		routeSegmentIndex = 0;
		routePointCount = 0;
		routeFailStep = -1;
		routeComplete = false;
	}

	private String questName(final int id) {
		final String name = client.getQuestName(id);
		return name == null || name.length() == 0 ? "Quest" : name;
	}

	/**
	 * Sums matching inventory stacks per requirement. A stack counts at least 1 even when its
	 * amount is 0. Noted items count only with REQ_SAFE, and REQ_EQUIP_ONLY entries count only
	 * slots where getInventoryItemEquipped returns 1. One slot can add to several requirements
	 * that share an id.
	 */
	private void updateRequirementProgress() {
		for (int i = 0; i < requirementCount; i++) {
			requirementProgress[i] = 0;
		}

		final int inventorySize = client.getInventoryCount();
		for (int i = 0; i < inventorySize; i++) {
			final int id = client.getInventoryItemId(i);
			for (int j = 0; j < requirementCount; j++) {
				if (requirementIds[j] == id
					&& (!client.isInventoryItemNoted(i)
					|| (requirementFlags[j] & REQ_SAFE) != 0)
					&& ((requirementFlags[j] & REQ_EQUIP_ONLY) == 0
					|| client.getInventoryItemEquipped(i) == 1)) {
					requirementProgress[j] += Math.max(1,
						client.getInventoryItemAmount(i));
				}
			}
		}
	}

	private boolean isOverlayEnabled() {
		return ClientConfig.C_CUSTOM_UI && !hidden;
	}

	/**
	 * Allows empty text. Rejects null, text over maxLength and any CR or LF.
	 */
	private static boolean isSafeText(final String text, final int maxLength) {
		return text != null && text.length() <= maxLength
			&& text.indexOf('\n') < 0 && text.indexOf('\r') < 0;
	}

	/**
	 * Removes characters from the end until text plus "..." fits. If nothing fits, it returns
	 * "..." alone, even when that is wider than maxWidth.
	 */
	private static String ellipsize(final Graphics g, final String text,
		final int maxWidth, final int font) {
		if (text == null) {
			return "";
		}
		if (g.textWidth(font, text) <= maxWidth) {
			return text;
		}

		int end = text.length();
		final String more = "...";
		while (end > 0
			&& g.textWidth(font, text.substring(0, end) + more)
			> maxWidth) {
			end--;
		}
		return end == 0 ? more : text.substring(0, end) + more;
	}

	/**
	 * This reverses the conversion in drawRouteArrow, which adds MAXMARKSPAN to a tile's scaled
	 * offset. Integer division truncates toward zero.
	 */
	private int entityTileX(final Mob mob) {
		return client.getRegionX() + (mob.direction
			- MAXMARKSPAN) / client.getTileSize();
	}

	private int entityTileY(final Mob mob) {
		return client.getRegionY() + (mob.kind
			- MAXMARKSPAN) / client.getTileSize();
	}

	/**
	 * Outlines the nearest matching scene object to the target tile. Wall objects are searched
	 * only when no scene object is within range. The search reaches at least 3 tiles (Chebyshev
	 * distance), even when range is smaller. The corner arrays are reused as output buffers. It
	 * returns false without drawing unless all four corners project.
	 */
	public static boolean drawObjectOutline(final GameClient client,
		final HeightField heights, final Collision collision,
		final int objectId, final int targetX, final int targetY,
		final int range, final int[][] corners, final int[] point) {
		if (client == null || heights == null || collision == null
			|| client.getLocalPlayer() == null || client.getSurface() == null
			|| corners == null || corners.length < 4 || point == null
			|| point.length < 3) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (corners[i] == null || corners[i].length < 3) {
				return false;
			}
		}

		final int plane = client.getPlaneOffset() + client.getRegionY();
		// The target must be on the player's floor. Floors are MAXPLANESIZE rows apart in y.
		if (targetY / MAXPLANESIZE != plane / MAXPLANESIZE) {
			return false;
		}

		final int tileSize = client.getTileSize();
		final int baseX = client.getRegionX();
		final int baseY = client.getRegionY();
		final int maxRange = Math.max(3, range);

		int bestId = -1;
		int bestDistance = Integer.MAX_VALUE;
		boolean fromObject = false;
		for (int i = 0, n = client.getObjectCount(); i < n; i++) {
			if (client.getObjectId(i) != objectId) {
				continue;
			}
			// Object coordinates are region-local, so the region base is added before comparing
			// them with world target coordinates.
			final int distance = Math.max(
				Math.abs(baseX + client.getObjectX(i) - targetX),
				Math.abs(baseY + client.getObjectY(i) - targetY));
			if (distance <= maxRange && distance < bestDistance) {
				bestId = i;
				bestDistance = distance;
			}
		}

		if (bestId < 0) {
			for (int i = 0, n = client.getWallObjectCount(); i < n; i++) {
				if (client.getWallObjectId(i) != objectId) {
					continue;
				}
				final int distance = Math.max(
					Math.abs(baseX + client.getWallObjectX(i) - targetX),
					Math.abs(baseY + client.getWallObjectY(i) - targetY));
				if (distance <= maxRange && distance < bestDistance) {
					bestId = i;
					bestDistance = distance;
					fromObject = true;
				}
			}
		}

		if (bestId < 0) {
			return false;
		}

		final int originX;
		final int originY;
		final int sizeX;
		final int sizeY;
		if (fromObject) {
			originX = client.getWallObjectX(bestId);
			originY = client.getWallObjectY(bestId);
			sizeX = 1;
			sizeY = 1;
		} else {
			originX = client.getObjectX(bestId);
			originY = client.getObjectY(bestId);
			final ObjectDefinition od = Definitions.getObjectDefinition(objectId);
			final int direction = client.getObjectDirection(bestId);
			// Directions other than 0 and 4 swap width and height: a 2x1 object at direction 2
			// covers 1x2 tiles.
			if (od != null) {
				// Directions 0 and 4 keep the footprint; others rotate it.
				sizeX = Math.max(1, direction == 0 || direction == 4
					? od.getWidth() : od.getHeight());
				sizeY = Math.max(1, direction == 0 || direction == 4
					? od.getHeight() : od.getWidth());
			} else {
				sizeX = 1;
				sizeY = 1;
			}
		}

		// The corners run a→(bx,ay)→b→(ax,by), so the four edges form a closed loop.
		final int ax = originX * tileSize;
		final int ay = originY * tileSize;
		final int bx = (originX + sizeX) * tileSize;
		final int by = (originY + sizeY) * tileSize;
		if (!collision.project(ax, -heights.getElevation(ax, ay) - 3, ay, corners[0])
			|| !collision.project(bx, -heights.getElevation(bx, ay) - 3, ay, corners[1])
			|| !collision.project(bx, -heights.getElevation(bx, by) - 3, by, corners[2])
			|| !collision.project(ax, -heights.getElevation(ax, by) - 3, by, corners[3])) {
			return false;
		}

		final Graphics g = client.getSurface();
		// pulse cycles 0..15 every 32 frames, so edge alpha runs 0xB0..0xBF.
		final int pulse = (client.getFrameCount() / 2) & 15;

		final int[] p1 = corners[0];
		final int[] p2 = corners[1];
		final int[] p3 = corners[2];
		final int[] p4 = corners[3];
		g.fillQuad(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1],
			p4[0], p4[1], HIGHLIGHT_COLOR, 40);
		g.drawLine(p1[0], p1[1], p2[0], p2[1], HIGHLIGHT_COLOR,
			0xB0 + pulse);
		g.drawLine(p2[0], p2[1], p3[0], p3[1], HIGHLIGHT_COLOR,
			0xB0 + pulse);
		g.drawLine(p3[0], p3[1], p4[0], p4[1], HIGHLIGHT_COLOR,
			0xB0 + pulse);
		g.drawLine(p4[0], p4[1], p1[0], p1[1], HIGHLIGHT_COLOR,
			0xB0 + pulse);

		final int midX = (ax + bx) / 2;
		final int midY = (ay + by) / 2;
		// The arrow sits 48 units off the ground above the footprint's centre. Its size ranges
		// from 6 to 9 with the pulse. A failed projection here still returns true.
		final int height = -heights.getElevation(midX, midY) - 48;
		if (collision.project(midX, height, midY, point)) {
			final int cx = point[0];
			final int cy = point[1];
			final int arrow = pulse / 4 + 6;
			g.fillQuad(cx, cy, cx - arrow, cy - arrow * 2, cx,
				cy - arrow, cx + arrow, cy - arrow * 2,
				HIGHLIGHT_COLOR, 220);
			g.drawLine(cx, cy, cx - arrow, cy - arrow * 2,
				HIGHLIGHT_EDGE, 255);
			g.drawLine(cx, cy, cx + arrow, cy - arrow * 2,
				HIGHLIGHT_EDGE, 255);
		}
		return true;
	}

	public int getProgressTotal() {
		return progressTotal;
	}

	public int getProgressDone() {
		return progressDone;
	}

	public String getSubtitleText() {
		return subtitleText;
	}

	public String getDetailText() {
		return hintText;
	}

	public int getTargetX() {
		return targetX;
	}

	public int getTargetY() {
		return targetY;
	}

	public int getTrackedQuestId() {
		return trackedQuestId;
	}

	/**
	 * Only clicks inside the panel are consumed, and any button counts. The close button sends
	 * action 0 for an active quest and dismisses a completion message locally otherwise. A left
	 * click elsewhere toggles the subtitle when one exists.
	 */
	public boolean handleClick(final int x, final int y,
		final int button) {
		if (!shouldRender()) {
			return false;
		}
		updateLayout();
		if (!inRect(panelBounds, x, y)) {
			return false;
		}

		if (button == 1 && inRect(closeButtonBounds, x, y)) {
			if (questActive) {
				client.sendQuestAction(0, -1, 0, 0L);
			} else {
				messageActive = false;
				doneQuestId = -1;
				messageText = "";
			}
		} else if (button == 1 && questActive
			&& subtitleText.length() > 0) {
			expanded = !expanded;
		}
		return true;
	}

	/**
	 * Claims every message that starts with the 9-character prefix, even when it is then ignored,
	 * so the text is never shown as chat. Messages over 600 characters are dropped whole. Fields
	 * are split on '|' with limit -1 so trailing empty fields survive and field counts stay exact.
	 * Any parse error thrown by a handler is swallowed and the message is dropped.
	 */
	public boolean handleMessage(final String message) {
		// Quest overlay messages carry a fixed protocol prefix.
		if (message == null
			|| !message.startsWith("@vsqh@v1|")) {
			return false;
		}
		if (message.length() > 600) {
			return true;
		}

		final String[] fields = message.substring(9).split("\\|",
			-1);
		if (fields.length < 2) {
			return true;
		}

		try {
			final String type = fields[0];
			if ("avail".equals(type)) {
				applyAvail(fields);
			} else if ("track".equals(type)) {
				applyTrack(fields);
			} else if ("step".equals(type)) {
				applyStep(fields);
			} else if ("outline".equals(type)) {
				applyOutline(fields);
			} else if ("route".equals(type)) {
				applyRoute(fields);
			} else if ("choices".equals(type)) {
				applyChoices(fields);
			} else if ("done".equals(type)) {
				applyDone(fields);
			} else if ("clear".equals(type)) {
				applyClear(fields);
			}
		} catch (final RuntimeException ignored) {
		}
		return true;
	}

	/**
	 * A step type of 0, or a negative target coordinate, means there is nothing to point at.
	 */
	public boolean isTracking() {
		return isOverlayEnabled() && hasTrackedQuest() && questActive
			&& stepType != 0
			&& targetX >= 0 && targetY >= 0;
	}

	public boolean hasRequirement(final int itemId) {
		if (!isOverlayEnabled() || !hasTrackedQuest() || !questActive
			|| itemId < 0) {
			return false;
		}
		if (stepType == kindITEM && targetId == itemId) {
			return true;
		}
		for (int i = 0; i < requirementCount; i++) {
			if (requirementIds[i] == itemId) {
				return true;
			}
		}
		return false;
	}

	public int getPanelBottom() {
		if (!shouldRender()) {
			return -1;
		}
		updateLayout();
		return panelBounds[1] + panelBounds[3];
	}

	public boolean hasAvailId(final int questId) {
		for (int i = 0; i < availCount; i++) {
			if (availIds[i] == questId) {
				return true;
			}
		}
		return false;
	}

	public boolean isMessageActive() {
		return checkMessageExpired();
	}

	public boolean isHidden() {
		return hidden;
	}

	private static boolean inRect(final int[] rect, final int x,
		final int y) {
		return rect[2] > 0 && rect[3] > 0 && x >= rect[0]
			&& x < rect[0] + rect[2] && y >= rect[1]
			&& y < rect[1] + rect[3];
	}

	public boolean shouldRender() {
		return isOverlayEnabled() && client != null
			&& ((hasTrackedQuest() && questActive) || checkMessageExpired());
	}

	/**
	 * Has a side effect: once the 10 s window has passed, the completion message is cleared. Every
	 * visibility check goes through here.
	 */
	private boolean checkMessageExpired() {
		if (messageActive && System.currentTimeMillis() >= messageExpiry) {
			messageActive = false;
			doneQuestId = -1;
			messageText = "";
		}
		return messageActive;
	}

	/**
	 * The option is trimmed and compared without case, and only against choices for the current
	 * quest name.
	 */
	public boolean matchesChoice(final String option) {
		if (!isOverlayEnabled() || !hasTrackedQuest() || !questActive
			|| option == null || choiceCount == 0 || !questName.equals(choiceQuestName)) {
			return false;
		}

		final String clean = option.trim();
		for (int i = 0; i < choiceCount; i++) {
			if (choiceLabels[i].equalsIgnoreCase(clean)) {
				return true;
			}
		}
		return false;
	}

	public boolean isQuestActive() {
		return questActive;
	}

	public boolean hasTrackedQuest() {
		return trackedQuestId >= 0;
	}

	/**
	 * Asks for a refresh when the panel opens or the quest name changes. No request is sent when a
	 * complete route for this quest is already held.
	 */
	public void updateVisibility(final boolean open) {
		if (!open) {
			shown = false;
			return;
		}
		if (hasTrackedQuest() && questActive) {
			final boolean wasShown = shown;
			shown = true;
			if (!wasShown || !questName.equals(lastQuestNameSeen)) {
				lastQuestNameSeen = questName;
				if (!routeComplete
					|| !questName.equals(lastQuestName)) {
					sendUpdate();
				}
			}
		} else {
			shown = true;
		}
	}

	public void drawTypeThreeMarker(final int templateId, final int x,
		final int y, final int width, final int height) {
		if (isLiveQuest() && stepType == kindTEMPLATE
			&& templateId == targetId) {
			drawPixels(x, y, width, height);
		}
	}

	public void drawEntityMarker(final int bodyStyle, final int x,
		final int y, final int width, final int height) {
		if (!isTargetEntity(bodyStyle)) {
			return;
		}
		drawPixels(x, y, width, height);
	}

	private void drawPixels(final int x, final int y, final int width,
		final int height) {
		overlayCanvas.capture(client.getSurface(), x, y, width, height);
	}

	public boolean getPanelBounds(final int[] out) {
		if (out == null || out.length < 4 || !shouldRender()) {
			return false;
		}
		updateLayout();
		System.arraycopy(panelBounds, 0, out, 0, 4);
		return true;
	}

	public void updateRequirements() {
		updateRequirementProgress();
	}

	public void drawHighlightOverlay(final int templateId, final int x,
		final int y, final int width, final int height) {
		if (isLiveQuest() && stepType == kindTEMPLATE
			&& templateId == targetId) {
			if (!drawCachedTile()) {
				drawHighlight(x, y, width, height);
			}
		} else {
			overlayCanvas.clear();
		}
	}

	/**
	 * Relies on bounds from updateLayout. completed means no active step but a live completion
	 * message. Panels at least 48 px tall get the divider, requirements and wrapped lines. Shorter
	 * ones show a single text row.
	 */
	public void drawPanel() {
		if (!shouldRender() || client.getSurface() == null) {
			return;
		}

		updateLayout();
		final Graphics g = client.getSurface();
		final int x = panelBounds[0];
		final int y = panelBounds[1];
		final int width = panelBounds[2];
		final int height = panelBounds[3];
		UiTheme.drawGlassPanel(g, x, y, width, height, 168);

		final boolean completed = !questActive
			&& checkMessageExpired();
		final int accent = completed ? UiTheme.good
			: HIGHLIGHT_COLOR;
		g.fillRectAlpha(x + 2, y + 2, 3, height - 4, accent, 200);

		final int textX = x + 11;
		final int rightEdge = x + width;
		closeButtonBounds[0] = rightEdge - 20;
		closeButtonBounds[1] = y + 5;
		closeButtonBounds[2] = 14;
		closeButtonBounds[3] = 14;
		final boolean closeHovered = inRect(closeButtonBounds,
			client.getMouseX(),
			client.getMouseY());
		g.fillRectAlpha(closeButtonBounds[0], closeButtonBounds[1],
			closeButtonBounds[2], closeButtonBounds[3],
			closeHovered ? UiTheme.dangerHover
				: UiTheme.closeFill,
			220);
		g.drawRect(closeButtonBounds[0], closeButtonBounds[1],
			closeButtonBounds[2], closeButtonBounds[3], UiTheme.closeBorder);
		g.drawCenteredString(closeButtonBounds[0] + closeButtonBounds[2] / 2,
			"x", closeHovered ? UiTheme.dangerGlyph
				: UiTheme.textLabel,
			0, 0, closeButtonBounds[1] + 11);

		int actionRight = closeButtonBounds[0];
		if (questActive && subtitleText.length() > 0) {
			toggleButtonBounds[0] = closeButtonBounds[0] - 18;
			toggleButtonBounds[1] = closeButtonBounds[1];
			toggleButtonBounds[2] = 14;
			toggleButtonBounds[3] = 14;
			final boolean toggleHovered = inRect(toggleButtonBounds,
				client.getMouseX(),
				client.getMouseY());
			g.fillRectAlpha(toggleButtonBounds[0], toggleButtonBounds[1],
				toggleButtonBounds[2],
				toggleButtonBounds[3], toggleHovered
				? UiTheme.purpleSelect
				: UiTheme.closeFill,
				220);
			g.drawRect(toggleButtonBounds[0], toggleButtonBounds[1],
				toggleButtonBounds[2],
				toggleButtonBounds[3], UiTheme.closeBorder);
			g.drawCenteredString(toggleButtonBounds[0]
				+ toggleButtonBounds[2] / 2,
				expanded ? "-" : "+", toggleHovered ? UiTheme.goldHot
					: UiTheme.textLabel,
				0, 0, toggleButtonBounds[1] + 11);
			actionRight = toggleButtonBounds[0];
		} else {
			toggleButtonBounds[2] = 0;
			toggleButtonBounds[3] = 0;
		}

		final int gap = 6;
		final int titleWidth = actionRight - gap - textX;
		final String name = questName(completed ? doneQuestId : questId);
		final String headline = completed
			? name + "  COMPLETE"
			: name + "  " + progressDone
				+ " / " + progressTotal;
		g.drawString(ellipsize(g, headline, titleWidth, 1),
			textX, panelBounds[1] + 16, accent, 1);

		final String staticText = completed ? messageText : hintText;

		if (panelBounds[3] >= 48) {
			g.drawHorizontalLine(panelBounds[0] + 9, panelBounds[1] + 23,
				panelBounds[2] - 18, UiTheme.voidLine);
			final int reqsWidth = completed ? 0
				: drawRequirements(g, x + width - 8,
					panelBounds[1] + 26);
			// The hint shrinks to leave room for the requirement boxes plus the gap.
			final int staticWidth = x + width - 8 - reqsWidth
				- (reqsWidth > 0 ? gap : 0);
			g.drawString(ellipsize(g, staticText, staticWidth - textX, 0), textX,
				panelBounds[1] + 41, completed ? UiTheme.textBody
					: UiTheme.goldTitle,
				0);
			for (int i = 0; i < wrappedLineCount; i++) {
				g.drawString(wrappedLines[i], textX,
					panelBounds[1] + 55 + i * 12,
					UiTheme.textBody, 0);
			}
		} else {
			g.drawString(ellipsize(g, staticText,
				panelBounds[2] - 20, 0),
				textX, panelBounds[1] + 34, UiTheme.textBody, 0);
		}
	}

	/**
	 * Compact mode starts below MINWIDTH. Width is at most 300 (compact) or PANELWIDTH, and at
	 * most the game width minus 16, but never below 1. Each wrapped subtitle line adds 12 px: a
	 * non-compact collapsed panel with two lines is 50 + 24 = 74 px tall. A collapsed compact
	 * panel wraps nothing.
	 */
	private void updateLayout() {
		final boolean compact = client.getClientWidth() < MINWIDTH;
		final int maxWidth = Math.min(compact ? 300 : PANELWIDTH,
			Math.max(1,
				client.getGameWidth() - 16));
		int requestedHeight = compact && !expanded
			? COMPACTPANELHEIGHT
			: PANELHEIGHT;
		wrappedLineCount = 0;
		if ((!compact || expanded) && questActive
			&& subtitleText.length() > 0
			&& client.getSurface() != null) {
			wrapDetail(client.getSurface(), subtitleText,
				maxWidth - 22);
			requestedHeight += wrappedLineCount * 12;
		}
		final int top = client.getOverlayTop();
		panelBounds[0] = Layout.panelX(client.getGameWidth(),
			maxWidth);
		panelBounds[1] = Layout.panelY(8, top);
		panelBounds[2] = maxWidth;
		panelBounds[3] = requestedHeight;
	}

	private void wrapDetail(final Graphics g, final String text,
		final int width) {
		// Up to WRAP lines when expanded, otherwise 2. The last line is ellipsized.
		wrappedLineCount = wrapLinesInto(g, text, width, 0,
			wrappedLines, expanded ? WRAP : 2);
	}

	/**
	 * Draws up to four requirement boxes right-aligned at `right` and returns their total width.
	 * With four boxes that is 4 * 30 + 3 * 4 = 132 px.
	 */
	private int drawRequirements(final Graphics g, final int right,
		final int y) {
		final int count = Math.min(4, requirementCount);
		if (count == 0) {
			return 0;
		}

		updateRequirementProgress();
		final int boxWidth = 30;
		final int boxHeight = 20;
		final int gap = 4;
		final int totalWidth = count * boxWidth
			+ (count - 1) * gap;
		int x = right - totalWidth;

		for (int i = 0; i < count; i++) {
			final boolean met = requirementProgress[i] >= requirementAmounts[i];
			final boolean dim = (requirementFlags[i] & REQ_DIM) != 0;
			final int textColor = met ? UiTheme.good : dim ? UiTheme.textLabel
				: UiTheme.textDim;

			g.fillRectAlpha(x, y, boxWidth, boxHeight, met ? UiTheme.good : UiTheme.voidBox,
				met ? 40 : 120);
			g.drawRect(x, y, boxWidth, boxHeight, textColor);
			client.drawItemIcon(requirementIds[i], x + 3, y + 2, 24, 16);

			// Counts show only when more than one is needed. They are drawn with a 1 px dark
			// shadow.
			if (requirementAmounts[i] > 1) {
				final String amount = requirementProgress[i] + "/"
					+ requirementAmounts[i];
				final int amountWidth = g.textWidth(0, amount);
				final int amountX = x + boxWidth - amountWidth;
				g.drawString(amount, amountX - 1, y + 18, 0x000000,
					0);
				g.drawString(amount, amountX - 2, y + 17,
					met ? UiTheme.good : UiTheme.goldHot,
					0);
			}
			x += boxWidth + gap;
		}
		return totalWidth;
	}

	public int getRequirementCount() {
		return requirementCount;
	}

	public int getRequirementId(final int index) {
		return index >= 0 && index < requirementCount
			? requirementIds[index] : -1;
	}

	public int getRequirementAmount(final int index) {
		return index >= 0 && index < requirementCount
			? requirementAmounts[index] : 0;
	}

	public int getRequirementProgress(final int index) {
		return index >= 0 && index < requirementCount
			? requirementProgress[index] : 0;
	}

	public int getRequirementFlag(final int index) {
		return index >= 0 && index < requirementCount
			? requirementFlags[index] : 0;
	}

	/**
	 * Frames inventory slots whose item is the step's item target or one of its requirements.
	 */
	public void drawChoiceFrame(final int templateId, final int x,
		final int y, final int width, final int height) {
		if (!hasRequirement(templateId) || client.getSurface() == null) {
			return;
		}

		// pulse runs 0x9B..0xBA, so the inner border swaps colour every 16 of 32 steps.
		final int pulse = 0x9B + ((client.getFrameCount() / 2) & 31);
		final Graphics g = client.getSurface();
		g.fillRectAlpha(x + 1, y + 1, Math.max(1, width - 2), Math.max(1, height - 2),
			HIGHLIGHT_COLOR, 24);
		g.drawRect(x, y, width, height, HIGHLIGHT_COLOR);
		g.drawRect(x + 1, y + 1, Math.max(1, width - 2),
			Math.max(1, height - 2),
			pulse > 170 ? HIGHLIGHT_COLOR : HIGHLIGHT_EDGE);
	}

	private boolean isLiveQuest() {
		return isOverlayEnabled() && hasTrackedQuest() && questActive
			&& stepType != 0
			&& targetX >= 0 && targetY >= 0;
	}

	public void drawCursorMark(final int x, final int y) {
		final Graphics g = client.getSurface();
		if (g == null) {
			return;
		}

		final int offset = (client.getFrameCount() / 3) & 3;
		final int arrowX = x + 4 + offset;
		g.fillQuad(arrowX, y, arrowX + 8, y - 5, arrowX + 6, y, arrowX + 8,
			y + 5, HIGHLIGHT_COLOR,
			235);
		g.drawLine(arrowX, y, arrowX + 8, y - 5, HIGHLIGHT_EDGE, 255);
		g.drawLine(arrowX, y, arrowX + 8, y + 5, HIGHLIGHT_EDGE, 255);
	}

	/**
	 * Places the target on the minimap relative to the player. A target beyond min(width, height)
	 * / 2 - 7 px from the centre is drawn as an arrow clamped to that circle. A closer one gets a
	 * dot that pulses every 8 frames.
	 */
	public void drawRouteArrow(final int mapX, final int mapY,
		final int mapWidth, final int mapHeight, final int zoom, final int cos,
		final int sin) {
		if (!isLiveQuest() || client.getLocalPlayer() == null
			|| client.getSurface() == null) {
			return;
		}
		final int plane = client.getPlaneOffset() + client.getRegionY();
		if (targetY / MAXPLANESIZE != plane / MAXPLANESIZE) {
			return;
		}

		final int worldX = (targetX - client.getRegionX()) * client.getTileSize()
			+ MAXMARKSPAN;
		final int worldY = (targetY - client.getRegionY()) * client.getTileSize()
			+ MAXMARKSPAN;
		final int offsetX = (worldX - client.getLocalPlayer().direction) * zoom * 3 / 2048;
		final int offsetY = (worldY - client.getLocalPlayer().kind) * zoom * 3 / 2048;
		final int centerX = mapX + mapWidth / 2;
		final int markerX = centerX + (sin * offsetX + cos * offsetY >> 18);
		final int centerY = mapY + mapHeight / 2;
		final int markerY = centerY - (offsetY * sin - offsetX * cos >> 18);
		final Graphics g = client.getSurface();
		final int limit = Math.min(mapWidth, mapHeight) / 2 - 7;
		final int deltaX = markerX - centerX;
		final int deltaY = markerY - centerY;
		// Targets outside the map circle get an arrow on its rim.
		if (deltaX * deltaX + deltaY * deltaY > limit * limit) {
			final double unitX = deltaX;
			final double unitY = deltaY;
			final double length = Math.max(1.0,
				Math.sqrt(unitX * unitX
					+ unitY * unitY));
			final double directionX = unitX / length;
			final double directionY = unitY / length;
			drawArrow(g, (int) Math.round(centerX + directionX * limit),
				(int) Math.round(centerY
					+ directionY * limit),
				directionX, directionY, 6, HIGHLIGHT_COLOR, HIGHLIGHT_EDGE);
		} else {
			final int pulse = client.getFrameCount() / 8 & 1;
			g.fillCircle(markerX, markerY, 6 + pulse, UiTheme.voidBox, 190,
				0);
			g.fillCircle(markerX, markerY, 4 + pulse, HIGHLIGHT_COLOR, 235, 0);
			g.fillCircle(markerX, markerY, 2, HIGHLIGHT_EDGE, 255, 0);
		}
	}

	/**
	 * Skipped when drawTileBox already boxed the target or a screen highlight was drawn this
	 * frame, so drawTileBox has to run first in a frame. The arrow points at the route point after
	 * the one nearest the player, or at the target when the nearest point is the last one. The
	 * tile count always measures to the target itself.
	 */
	public void drawRouteDirection() {
		if (!isLiveQuest() || client.getSurface() == null
			|| client.getLocalPlayer() == null) {
			return;
		}
		if (pathDrawn || lastMarkTick == client.getFrameCount()
			&& markerDrawn) {
			return;
		}

		final Mob local = client.getLocalPlayer();
		final int currentX = entityTileX(local);
		final int currentY = entityTileY(local);
		int nextX = targetX;
		int nextY = targetY;

		// Point at the route point following the nearest one.
		if (routeComplete && routeDrawCount > 1) {
			int nearest = 0;
			int bestDistance = Integer.MAX_VALUE;
			for (int i = 0; i < routeDrawCount; i++) {
				final int distance = Math.max(
					Math.abs(routeXs[i] - currentX),
					Math.abs(routeYs[i] - currentY));
				if (distance < bestDistance) {
					bestDistance = distance;
					nearest = i;
				}
			}
			if (nearest + 1 < routeDrawCount) {
				nextX = routeXs[nearest + 1];
				nextY = routeYs[nearest + 1];
			}
		}

		final int sceneX = nextX - currentX;
		final int sceneY = nextY - currentY;
		final int distance = Math.max(Math.abs(targetX - currentX),
			Math.abs(targetY - currentY));
		if (sceneX == 0 && sceneY == 0) {
			return;
		}

		final int yaw = client.cameraRotation & 255;
		// Maps the 0..255 yaw onto 1024 steps (0..1023). index + 1024 therefore reads entries
		// 1024..2047.
		final int index = 1024 - yaw * 4 & 1023;
		final int cos = Trig.table[index];
		final int sin = Trig.table[index + 1024];
		final long eastLong = sceneX * 1024L;
		final long northLong = sceneY * 1024L;
		final double east = (sin * eastLong + cos * northLong) / 32768.0;
		final double north = (-(sin * northLong - cos * eastLong) / 32768.0);
		final double length = Math.max(1.0,
			Math.sqrt(east * east + north * north));
		final double unitX = east / length;
		final double unitY = north / length;

		final int status = getPanelBottom();
		// The arrow sits 20 px below the panel, or below the overlay top when no panel is shown,
		// and never above y = 28.
		final int top = Math.max(status < 0 ? client.getOverlayTop() : status, 8) + 20;
		final int centerX = client.getGameWidth() / 2;
		final Graphics g = client.getSurface();
		final int phase = (client.getFrameCount() / 3) & 3;
		final int radius = 9 + phase / 2;
		final int arrowX = (int) Math.round(centerX + unitX * radius);
		final int arrowY = (int) Math.round(top + unitY * radius);
		g.fillCircle(centerX, top, 15 + phase / 2, UiTheme.voidBox, 120, 0);
		drawArrow(g, arrowX, arrowY, unitX, unitY, radius, HIGHLIGHT_COLOR, HIGHLIGHT_EDGE);

		String wayText = distance + (distance == 1 ? " tile" : " tiles");
		// A floor difference adds only an up or down hint. The arrow still uses same-floor
		// coordinates.
		final int upFloors = targetY / MAXPLANESIZE
			- (client.getPlaneOffset() + client.getRegionY()) / MAXPLANESIZE;
		if (upFloors > 0) {
			wayText += ", upstairs";
		} else if (upFloors < 0) {
			wayText += ", downstairs";
		}
		g.drawCenteredString(centerX, wayText, HIGHLIGHT_EDGE, 0, 0, top + radius + 18);
	}

	private static void drawArrow(final Graphics graphics, final int x,
		final int y, final double directionX, final double directionY,
		final int size, final int color, final int edgeColor) {
		final double scaledX = directionX * size;
		final double scaledY = directionY * size;
		final int baseX = (int) Math.round(x - scaledX * 1.6);
		final int baseY = (int) Math.round(y - 1.6 * scaledY);
		final int sideX = (int) Math.round(-directionY * size);
		final int sideY = (int) Math.round(scaledX);
		final int notchX = (int) Math.round(x - scaledX);
		final int notchY = (int) Math.round(y - scaledY);
		final int leftX = baseX + sideX;
		final int leftY = baseY + sideY;
		final int rightX = baseX - sideX;
		final int rightY = baseY - sideY;
		graphics.fillQuad(x, y, leftX, leftY, notchX, notchY, rightX, rightY,
			color, 225);
		graphics.drawLine(x, y, leftX, leftY, edgeColor, 255);
		graphics.drawLine(x, y, rightX, rightY, edgeColor, 255);
	}

	/**
	 * Boxes path tiles on the current floor within 24 tiles of the player and inside the 0..94
	 * local scene range. A tile is skipped unless all four corners project.
	 */
	public void drawRoutePath() {
		if (!isOverlayEnabled() || !hasTrackedQuest() || !questActive
			|| !routeComplete || pathLength == 0) {
			return;
		}

		final HeightField heights = client.getHeightField();
		final Collision collision = client.getCollision();
		if (heights == null || collision == null || client.getSurface() == null) {
			return;
		}

		final int plane = (client.getPlaneOffset() + client.getRegionY()) / MAXPLANESIZE;
		final int tileSize = client.getTileSize();
		final Graphics g = client.getSurface();
		final int currentX = client.getLocalPlayer() == null ? -1 : entityTileX(client.getLocalPlayer());
		final int currentY = client.getLocalPlayer() == null ? -1 : entityTileY(client.getLocalPlayer());

		for (int i = 0; i < pathLength; i++) {
			final int sceneX = pathX[i];
			final int sceneY = pathY[i];
			if (sceneY / MAXPLANESIZE != plane
				|| Math.abs(sceneX - currentX) > 24
				|| Math.abs(sceneY - currentY) > 24) {
				continue;
			}

			final int localX = sceneX - client.getRegionX();
			final int localY = sceneY - client.getRegionY();
			if (localX < 0 || localY < 0 || localX >= 95
				|| localY >= 95) {
				continue;
			}

			final int ax = localX * tileSize;
			final int ay = localY * tileSize;
			final int bx = ax + tileSize;
			final int by = ay + tileSize;
			if (!isCornerVisible(collision, heights, 0, ax, ay)
				|| !isCornerVisible(collision, heights, 1, bx, ay)
				|| !isCornerVisible(collision, heights, 2, bx, by)
				|| !isCornerVisible(collision, heights, 3, ax, by)) {
				continue;
			}

			final int[] p1 = outlineCorners[0];
			final int[] p2 = outlineCorners[1];
			final int[] p3 = outlineCorners[2];
			final int[] p4 = outlineCorners[3];
			g.fillQuad(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1],
				p4[0], p4[1], HIGHLIGHT_COLOR, 60);
			g.drawLine(p1[0], p1[1], p2[0], p2[1], HIGHLIGHT_COLOR, 120);
			g.drawLine(p2[0], p2[1], p3[0], p3[1], HIGHLIGHT_COLOR, 120);
			g.drawLine(p3[0], p3[1], p4[0], p4[1], HIGHLIGHT_COLOR, 120);
			g.drawLine(p4[0], p4[1], p1[0], p1[1], HIGHLIGHT_COLOR, 120);
		}
	}

	public void drawEntityHighlight(final int bodyStyle,
		final int x, final int y,
		final int width, final int height) {
		if (!isTargetEntity(bodyStyle)) {
			overlayCanvas.clear();
			return;
		}
		if (!drawCachedTile()) {
			drawHighlight(x, y, width, height);
		}
	}

	/**
	 * pathDrawn is cleared every frame and set only when a box or object outline is actually
	 * drawn. drawRouteDirection reads it afterwards.
	 */
	public void drawTileBox() {
		pathDrawn = false;
		if (!isLiveQuest()) {
			return;
		}

		final HeightField heights = client.getHeightField();
		final Collision collision = client.getCollision();
		final Mob local = client.getLocalPlayer();
		if (heights == null || collision == null || local == null
			|| client.getSurface() == null) {
			return;
		}

		if (stepType == kindOBJECT && tryDrawObjectOutline(heights, collision)) {
			return;
		}

		// An entity or template highlight already drawn this frame takes the place of the tile
		// box.
		if (lastMarkTick == client.getFrameCount() && markerDrawn) {
			return;
		}

		final int plane = client.getPlaneOffset() + client.getRegionY();
		if (targetY / MAXPLANESIZE != plane / MAXPLANESIZE) {
			return;
		}

		final int localX = targetX - client.getRegionX();
		final int localY = targetY - client.getRegionY();
		if (localX < 0 || localY < 0 || localX >= 95
			|| localY >= 95) {
			return;
		}

		final int tileSize = client.getTileSize();
		final int ax = localX * tileSize;
		final int ay = localY * tileSize;
		final int bx = ax + tileSize;
		final int by = ay + tileSize;
		if (!isCornerVisible(collision, heights, 0, ax, ay)
			|| !isCornerVisible(collision, heights, 1, bx, ay)
			|| !isCornerVisible(collision, heights, 2, bx, by)
			|| !isCornerVisible(collision, heights, 3, ax, by)) {
			return;
		}

		final Graphics g = client.getSurface();
		final int pulse = client.getFrameCount() / 2 & 15;
		final int edge = 0xB0 + pulse;
		final int[] p1 = outlineCorners[0];
		final int[] p2 = outlineCorners[1];
		final int[] p3 = outlineCorners[2];
		final int[] p4 = outlineCorners[3];
		g.fillQuad(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1], p4[0], p4[1],
			HIGHLIGHT_COLOR, 46);
		g.drawLine(p1[0], p1[1], p2[0], p2[1], HIGHLIGHT_COLOR, edge);
		g.drawLine(p2[0], p2[1], p3[0], p3[1], HIGHLIGHT_COLOR, edge);
		g.drawLine(p3[0], p3[1], p4[0], p4[1], HIGHLIGHT_COLOR, edge);
		g.drawLine(p4[0], p4[1], p1[0], p1[1], HIGHLIGHT_COLOR, edge);

		final int markerX = ax + tileSize / 2;
		final int markerY = ay + tileSize / 2;
		if (collision.project(markerX,
			-heights.getElevation(markerX, markerY) - 14,
			markerY, markerPoint)) {
			final int centerX = markerPoint[0];
			final int centerY = markerPoint[1];
			g.fillCircle(centerX, centerY, 7 + pulse / 6,
				HIGHLIGHT_COLOR, 40, 0);
			g.fillCircle(centerX, centerY, 3, HIGHLIGHT_EDGE, edge, 0);
		}
		pathDrawn = true;
	}

	private boolean tryDrawObjectOutline(final HeightField heights,
		final Collision collision) {
		final boolean drawn = drawObjectOutline(client,
			heights,
			collision,
			targetId,
			targetX,
			targetY,
			range,
			outlineCorners,
			markerPoint);
		if (drawn) {
			pathDrawn = true;
		}
		return drawn;
	}

	/**
	 * Draws a pulsing box with corner dots 3 px around the given rectangle and marks this frame as
	 * highlighted.
	 */
	private void drawHighlight(final int x, final int y, final int width,
		final int height) {
		final Graphics g = client.getSurface();
		if (g == null || width <= 0 || height <= 0) {
			return;
		}

		final int boxX = x - 3;
		final int boxY = y - 3;
		final int boxWidth = width + 6;
		final int boxHeight = height + 6;
		final int pulse = (client.getFrameCount() / 2) & 15;
		g.fillRectAlpha(boxX, boxY, boxWidth, boxHeight, HIGHLIGHT_COLOR,
			18 + pulse / 2);
		g.drawRect(boxX, boxY, boxWidth, boxHeight, HIGHLIGHT_COLOR);
		g.drawRect(x - 2, y - 2, width + 4, height + 4,
			pulse > 7 ? HIGHLIGHT_EDGE
				: HIGHLIGHT_COLOR);
		g.fillRectAlpha(x - 4, y - 4, 3, 3, HIGHLIGHT_EDGE, 255);
		g.fillRectAlpha(boxX + boxWidth - 2, y - 4, 3, 3, HIGHLIGHT_EDGE,
			255);
		g.fillRectAlpha(x - 4, boxY + boxHeight - 2, 3, 3,
			HIGHLIGHT_EDGE, 255);
		g.fillRectAlpha(boxX + boxWidth - 2, boxY + boxHeight - 2,
			3, 3, HIGHLIGHT_EDGE, 255);
		lastMarkTick = client.getFrameCount();
		markerDrawn = true;
	}

	/**
	 * Outlines whatever overlayCanvas captured. It returns false when that draw fails, so the
	 * caller falls back to a plain box.
	 */
	private boolean drawCachedTile() {
		final int pulse = (client.getFrameCount() / 2) & 15;
		final int color = pulse > 7 ? HIGHLIGHT_EDGE
			: HIGHLIGHT_COLOR;
		if (!overlayCanvas.drawOutline(client.getSurface(), color, HIGHLIGHT_COLOR)) {
			return false;
		}
		lastMarkTick = client.getFrameCount();
		markerDrawn = true;
		return true;
	}

	/**
	 * The bodyStyle argument is passed to getNpc as is. The match compares that mob's bodyStyle
	 * with the cached id.
	 */
	private boolean isTargetEntity(final int bodyStyle) {
		if (!isLiveQuest() || stepType != kindTALK) {
			return false;
		}
		updateTargetEntity();
		final Mob mob = client.getNpc(bodyStyle);
		return mob != null && targetEntityId >= 0
			&& mob.bodyStyle == targetEntityId;
	}

	/**
	 * Runs once per frame, keyed on the frame count. The NPC id is taken from the match within
	 * reach (at least 3 tiles) of the target tile. If none is in reach, it falls back to the match
	 * nearest the player at any distance.
	 */
	private void updateTargetEntity() {
		final int tick = client.getFrameCount();
		if (lastDrawTick == tick) {
			return;
		}

		lastDrawTick = tick;
		targetEntityId = -1;
		if (stepType != kindTALK || targetId < 0) {
			return;
		}

		// Prefer a match near the target tile, else the one nearest the player.
		final Mob local = client.getLocalPlayer();
		final int reach = Math.max(3, range);
		final int count = client.getNpcCount();
		int bestId = -1;
		int bestDistance = Integer.MAX_VALUE;
		int fallbackId = -1;
		int fallbackDistance = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			final Mob mob = client.getNpc(i);
			if (mob == null || mob.maxHits != targetId) {
				continue;
			}
			final int worldX = entityTileX(mob);
			final int worldY = entityTileY(mob);
			final int distance = Math.max(Math.abs(worldX - targetX),
				Math.abs(worldY - targetY));
			if (distance <= reach && distance < bestDistance) {
				bestDistance = distance;
				bestId = mob.bodyStyle;
			}
			if (local != null) {
				final int localDistance = Math.max(
					Math.abs(worldX - entityTileX(local)),
					Math.abs(worldY - entityTileY(local)));
				if (localDistance < fallbackDistance) {
					fallbackDistance = localDistance;
					fallbackId = mob.bodyStyle;
				}
			}
		}
		targetEntityId = bestId >= 0 ? bestId : fallbackId;
	}

	/**
	 * The tick stays positive and skips 0: 0x7fffffff + 1 masks to 0, which then becomes 1.
	 */
	public void sendUpdate() {
		if (!hasTrackedQuest() || !questActive) {
			return;
		}
		updateTick = updateTick + 1 & 0x7fffffff;
		if (updateTick == 0) {
			updateTick = 1;
		}
		client.sendQuestAction(ICON_ALWAYS, questId, 0, updateTick);
	}

	/**
	 * Returns the internal array. Only the first getRouteCount entries are valid.
	 */
	public int[] getRouteXs() {
		return routeComplete ? routeXs : null;
	}

	public int[] getRouteYs() {
		return routeComplete ? routeYs : null;
	}

	public int getRouteCount() {
		return routeComplete ? routeDrawCount : 0;
	}

	public int getOutlineCount() {
		return outlineCount;
	}

	/**
	 * Reads only finished outlines, since outlineCount stays 0 while segments are pending.
	 */
	public String getOutlineValue(final int index) {
		return index >= 0 && index < outlineCount
			? outlineValues[index] : null;
	}

	/**
	 * Unlike a clear message, this also resets the hidden and expanded flags and the status text.
	 */
	public void resetAll() {
		trackedQuestId = -1;
		hidden = false;
		expanded = false;
		availCount = 0;
		resetQuest();
		resetOutline();
		resetRoute();
		messageActive = false;
		doneQuestId = -1;
		messageText = "";
		messageExpiry = 0L;
		statusText = "";
	}
}
