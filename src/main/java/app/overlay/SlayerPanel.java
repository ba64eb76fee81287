package app.overlay;

import java.util.Arrays;

import data.Definitions;
import graphics.Graphics;
import model.NpcDef;
import orsc.ClientConfig;
import orsc.GameClient;
import ui.Drawing;
import app.history.WorldMap;

/**
 * Slayer protocol state, progress overlay and Slayer panel.
 */
public final class SlayerPanel {
	/**
	 * Every protocol message starts with this prefix, followed by fields separated by '|'.
	 */
	private static final String PROTOCOL_PREFIX = "@vssl@v1|";
	private static final int MAX_PROTOCOL_LENGTH = 600;
	private static final int ACTION_SYNC = 0;
	private static final int CAPE_CHECK_REQUEST = 8;
	private static final int ACTION_MASTER_CHOICE = 9;
	/**
	 * The progress overlay stops drawing five minutes after the last counted kill or task change.
	 */
	private static final long PROGRESS_UPDATE_TIMEOUT = 5 * 60 * 1000L;
	private static final int TASK_TELEPORT_COST = 10;
	private static final int BLOCK_COST = 100;
	private static final int UNLOCK_EXTENSION = 1;
	/**
	 * Selects the fourth reward, the only one that also needs Slayer level MASTERY_LEVEL.
	 */
	private static final int MASTERY_INDEX = 3;
	private static final int MASTERY_LEVEL = 75;
	/**
	 * The five unlock arrays are parallel: index i is one reward, with its bit in unlockMask, its
	 * point price, its label and its description. Purchases send the index, not the bit.
	 */
	private static final int[] UNLOCK_FLAGS = {1, 2, 4, 8, 16};
	private static final int[] UNLOCK_POINTS = {50, 100, 150, 250, 150};
	private static final String[] UNLOCK_NAMES = {"Extension", "Focus", "Thrift", "Mastery", "Bigger and Badder"};
	private static final String[] UNLOCK_DESCRIPTIONS = {"Optionally 50% longer assignments", "10% more Slayer kill XP",
		"Paid skips cost 15 instead of 30", "Another 10% Slayer XP (level 75)",
		"1/200 on-task kills: a superior foe"};
	private static final String[] TAB_NAMES = {"Task", "Rewards", "Masters"};

	private final GameClient client;
	private boolean visible;
	private boolean syncRequested;
	private long lastRequestTime;
	private long lastProgressTime;
	private int contentHeight;
	private int viewHeight;
	private int masterCount;
	private boolean inSync;
	private boolean fullUpdate;
	private boolean hasStats;
	private long syncStart;
	private int pendingSlayerLevel;
	private int pendingPoints;
	private int pendingStreak;
	private int pendingCompleted;
	private int pendingUnlockMask;
	private boolean pendingExtended;
	private int pendingSkipCost;
	private int pendingTaskMonsterId;
	private boolean pendingWilderness;
	private boolean pendingTaskReceived;
	private int pendingTaskId;
	private int pendingRemaining;
	private int pendingTotal;
	private int pendingSlayerReq;
	private String pendingTaskName;
	private String pendingLocation;
	private String pendingNote;
	private boolean capePending;
	private boolean pendingCapeTeleport;
	private boolean capeChecked;
	private int pendingCapeItemId;
	private int pendingCapeLevel;
	private String pendingCapeName;
	private String pendingCapeDescription;
	private int pendingMasterCount;
	private boolean capeOffered;
	private boolean masterChoice;
	private boolean teleportAvailable;
	private long capeOfferTime;
	private int capeItemId = -1;
	private int capeLevel;
	private String capeName = "";
	private String capeDescription = "";
	private final int[] panelBounds = new int[4];
	/**
	 * Hit boxes by widget id: 0 panel, 1-3 tabs, 4 skip, 5 cancel, 6 find master, 7 extend, 8
	 * close, 9 walk, 10 teleport, 11-12 choice, 13-14 up/down, 15 reward view, 16 block, 17-26
	 * block rows. A width of 0 marks a box unused this frame.
	 */
	private final int[][] widgetBounds = new int[27][4];
	/**
	 * Scratch buffer for drawWrappedText. Its length caps any wrapped block at six lines.
	 */
	private final String[] wrapLines = new String[6];
	private int slayerLevel;
	private int points;
	private int streak;
	private int completed;
	private int unlockMask;
	private boolean extended;
	private int skipCost;
	private int taskMonsterId = -1;
	private int taskId = -1;
	private int remaining;
	private int total;
	private int slayerRequirement;
	private boolean assigned;
	private boolean wildernessTask;
	private String taskName = "";
	private String location = "";
	private String note = "";
	private long syncTimestamp;
	private boolean hasSynced;
	private int scrollOffset;
	private int selectedTab = 0;
	/**
	 * Master arrays hold at most three entries, and masterCount says how many are current.
	 */
	private final int[] masterTaskIds = new int[3];
	private final int[] masterReqLevels = new int[3];
	private final int[] masterCombatLevels = new int[3];
	private final int[] masterPointsPerTask = new int[3];
	private final int[] masterFlags = new int[3];
	private final int[] masterExtras = new int[3];
	private final String[] masterNames = new String[3];
	private final String[] masterDescriptions = new String[3];
	/**
	 * One entry per block slot, where null is an empty slot.
	 */
	private final String[] blockedNpcs = new String[5];
	/**
	 * Slots beyond this count are locked. The value stays between 2 and 5.
	 */
	private int unlockedSlots = 2;
	private int pendingUnlockedSlots = 2;
	/**
	 * Quest points shown for each locked slot. The first two slots are always unlocked, so their
	 * zeros are never shown.
	 */
	private final int[] blockQuestPoints = {0, 0, 40, 80, 120};
	/**
	 * Pending fields collect one sync batch between "begin" and "end". They reach the shown state
	 * only in applyPendingSync.
	 */
	private final int[] pendingMasterTaskIds = new int[3];
	private final int[] pendingMasterReqLevels = new int[3];
	private final int[] pendingMasterCombatLevels = new int[3];
	private final int[] pendingMasterPointsPerTask = new int[3];
	private final int[] pendingMasterFlags = new int[3];
	private final int[] pendingMasterExtras = new int[3];
	private final String[] pendingMasterNames = new String[3];
	private final String[] pendingMasterDescriptions = new String[3];
	private final String[] pendingBlockedNpcs = new String[5];


	public SlayerPanel(GameClient client) {
		this.client = client;
	}

	public void hide() {
		visible = false;
	}

	/**
	 * Copies a completed batch into the shown state. It is called only from "end", and only after
	 * a "stat" line arrived.
	 */
	private void applyPendingSync() {
		// A task counts as changed on the first sync, when none was shown, or when its id, name or
		// completed count differ. Only then does the overlay timer restart.
		boolean taskChanged = pendingTaskReceived
			&& (!hasSynced
				|| !assigned
				|| pendingTaskId != taskId
				|| !pendingTaskName.equals(taskName)
				|| pendingCompleted != completed);
		if (taskChanged) {
			lastProgressTime = System.currentTimeMillis();
		}
		// The map target belongs to one task, so it is dropped when the task changes or the batch
		// carries no task.
		if (taskChanged || !pendingTaskReceived) {
			client.mapTarget.clearSlayerTarget();
		}
		syncTimestamp = syncStart;
		slayerLevel = pendingSlayerLevel;
		points = pendingPoints;
		streak = pendingStreak;
		completed = pendingCompleted;
		unlockMask = pendingUnlockMask;
		extended = pendingExtended;
		skipCost = pendingSkipCost;
		taskMonsterId = pendingTaskMonsterId;
		boolean hasCurrentTask = pendingTaskReceived;
		assigned = hasCurrentTask;
		// Master's Choice is offered only when a cape offer arrived, a task exists with no kill
		// yet and at least one to go, and the offered id differs from the task id. Otherwise every
		// cape field is reset, so an earlier offer cannot show.
		boolean choiceVisible = capePending && hasCurrentTask && pendingRemaining == pendingTotal
			&& pendingRemaining > 0 && pendingCapeItemId != pendingTaskId;
		masterChoice = choiceVisible;
		capeItemId = choiceVisible ? pendingCapeItemId : -1;
		capeLevel = choiceVisible ? pendingCapeLevel : 0;
		teleportAvailable = choiceVisible && pendingCapeTeleport;
		capeName = choiceVisible ? pendingCapeName : "";
		capeDescription = choiceVisible ? pendingCapeDescription : "";
		wildernessTask = hasCurrentTask && pendingWilderness;
		if (hasCurrentTask) {
			taskId = pendingTaskId;
			remaining = pendingRemaining;
			total = pendingTotal;
			slayerRequirement = pendingSlayerReq;
			taskName = pendingTaskName;
			location = pendingLocation;
			note = pendingNote;
		} else {
			taskId = -1;
			remaining = 0;
			total = 0;
			slayerRequirement = 0;
			taskName = "";
			location = "";
			note = "";
		}
		// Only the first masterCount entries are copied. Older entries past that count stay but
		// are never read.
		masterCount = pendingMasterCount;
		for (int index = 0; index < pendingMasterCount; index++) {
			masterTaskIds[index] = pendingMasterTaskIds[index];
			masterReqLevels[index] = pendingMasterReqLevels[index];
			masterCombatLevels[index] = pendingMasterCombatLevels[index];
			masterPointsPerTask[index] = pendingMasterPointsPerTask[index];
			masterFlags[index] = pendingMasterFlags[index];
			masterExtras[index] = pendingMasterExtras[index];
			masterNames[index] = pendingMasterNames[index];
			masterDescriptions[index] = pendingMasterDescriptions[index];
		}
		// Block slots are copied whole, so a slot not mentioned in the batch becomes empty,
		// because "begin" nulled it.
		System.arraycopy(pendingBlockedNpcs, 0, blockedNpcs, 0, blockedNpcs.length);
		unlockedSlots = pendingUnlockedSlots;
		hasSynced = true;
	}

	/**
	 * Draws one Master's Choice card: sprite on top, a name of up to two lines, then the count.
	 * The sprite is skipped when the card is under 74 pixels high, since less than 24 would remain
	 * for it.
	 */
	private void drawTaskSummary(Graphics graphics, int x, int y, int width, int height,
		int monsterId, String monsterName, int monsterTotal) {
		graphics.fillRect(x, y, width, height, Drawing.panelFill);
		graphics.drawRect(x, y, width, height, Drawing.panelEdge);
		int spriteSize = Math.min(76, height - 50);
		int textY = y + 5;
		if (spriteSize >= 24) {
			drawSprite(graphics, monsterId, x + (width - 48) / 2, textY, 48, spriteSize);
			textY = y + spriteSize + 8;
		}
		int lines = drawWrappedText(graphics, monsterName, x + 7, textY, width - 14,
			Drawing.titleText, 0, 12, 2);
		graphics.drawText(monsterTotal + " to slay", x + 7, lines + 10, Drawing.bodyText, 0);
	}

	/**
	 * Fits the definition into the box keeping its aspect ratio, then centers it. A 40x80
	 * definition in a 48x76 box scales by 0.95 to 38x76 and is drawn 5 pixels from the left.
	 * Out-of-range ids and empty boxes draw nothing.
	 */
	private void drawSprite(Graphics graphics, int monsterId, int x, int y, int width, int height) {
		if (monsterId < 0 || monsterId >= Definitions.npcCount() || width <= 0 || height <= 0) {
			return;
		}
		// Any runtime failure while looking up or drawing the definition is swallowed, so one
		// sprite cannot break the frame.
		try {
			NpcDef definition = Definitions.getNpc(monsterId);
			if (definition != null) {
				// Sizes are kept at least 1, so the scale never divides by zero.
				int sourceWidth = Math.max(1, definition.getWidth());
				int sourceHeight = Math.max(1, definition.getHeight());
				double scale = Math.min(width / (double) sourceWidth, height / (double) sourceHeight);
				int spriteWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
				int spriteHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
				client.drawDefinition(definition, x + (width - spriteWidth) / 2,
					y + (height - spriteHeight) / 2, spriteWidth, spriteHeight);
			}
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Greedy word wrap into at most min(maxLines, 6) lines. Returns the y below the last drawn
	 * line, so callers can stack blocks. Null or empty text, or maxLines 0, returns y unchanged.
	 */
	private int drawWrappedText(Graphics graphics, String text, int x, int y, int width,
		int color, int font, int lineHeight, int maxLines) {
		if (text == null || text.isEmpty()) {
			return y;
		}
		int maximumLines = Math.min(maxLines, wrapLines.length);
		int lineCount = 0;
		int position = 0;
		int length = text.length();
		while (position < length && lineCount < maximumLines) {
			int end = length;
			// Shortens the line one character at a time, jumping back to the last space after
			// position when one exists, until the line fits.
			while (end > position && graphics.stringWidth(font, text.substring(position, end)) > width) {
				end--;
				int space = text.lastIndexOf(' ', end);
				if (space > position) {
					end = space;
				}
			}
			// A single character wider than the box still takes a line, so the loop always
			// advances.
			if (end <= position) {
				end = Math.min(length, position + 1);
			}
			wrapLines[lineCount++] = text.substring(position, end);
			position = end;
			// Leading spaces of the next line are dropped.
			while (position < length && text.charAt(position) == ' ') {
				position++;
			}
		}
		for (int line = 0; line < lineCount; line++) {
			// When text is left over, the last line gets an ellipsis and is trimmed to fit.
			String output = line == lineCount - 1 && position < length
				? truncateText(graphics, wrapLines[line] + "...", width, font)
				: wrapLines[line];
			graphics.drawText(output, x, y + 9, color, font);
			y += lineHeight;
		}
		return y;
	}

	/**
	 * Returns the value if it fits. Otherwise it returns the longest prefix plus "..." that fits,
	 * or just "..." when no prefix fits. Null gives "".
	 */
	private static String truncateText(Graphics graphics, String value, int maximumWidth, int font) {
		if (value == null) {
			return "";
		}
		if (graphics.stringWidth(font, value) <= maximumWidth) {
			return value;
		}
		int end = value.length();
		while (end > 0 && graphics.stringWidth(font, value.substring(0, end) + "...") > maximumWidth) {
			end--;
		}
		return end == 0 ? "..." : value.substring(0, end) + "...";
	}

	/**
	 * Centers a panel 260 to 480 wide and 200 to 340 high. On a 512x346 screen it is 480x306 at
	 * (16, 12). On very small screens the minimums win, and the panel can pass the screen edge.
	 */
	private void updatePanelBounds() {
		int screenWidth = client.getWidth();
		int screenHeight = client.getHeight();
		int width = Math.max(260, Math.min(480, screenWidth - 16));
		int height = Math.max(200, Math.min(340, screenHeight - 40));
		panelBounds[0] = (screenWidth - width) / 2;
		panelBounds[1] = Math.max(4, (screenHeight - height) / 2 - 8);
		panelBounds[2] = width;
		panelBounds[3] = height;
	}

	private void setWidgetBounds(int id, int x, int y, int width, int height) {
		widgetBounds[id][0] = x;
		widgetBounds[id][1] = y;
		widgetBounds[id][2] = width;
		widgetBounds[id][3] = height;
	}

	public boolean isSlayerEnabled() {
		return ClientConfig.S_WANT_SLAYER;
	}

	/**
	 * Draws the small progress box. It also asks for a first sync by chat command, once, until a
	 * sync lands or reset clears the flag.
	 */
	public void drawOverlay(Graphics graphics) {
		if (!isSlayerEnabled()) {
			return;
		}
		if (!hasSynced && !syncRequested) {
			syncRequested = true;
			client.sendMessage("slayer sync");
		}
		// Drawn only while a task has kills left, the panel is closed and no map target is shown,
		// and within PROGRESS_UPDATE_TIMEOUT of the last progress.
		if (client.isLoggedIn() && hasSynced && assigned && remaining > 0 && !visible
			&& !client.mapTarget.hasSlayerTarget()
			&& System.currentTimeMillis() - lastProgressTime < PROGRESS_UPDATE_TIMEOUT) {
			int width = Math.min(220, client.getWidth() - 16);
			int x = (client.getWidth() - width) / 2;
			graphics.fillRectAlpha(x, 76, width, 34, Drawing.panelFill, 200);
			graphics.drawRect(x, 76, width, 34, Drawing.panelEdge);
			graphics.drawText(truncateText(graphics, "Slayer: " + taskName, width - 12, 0),
				x + 6, 88, Drawing.titleText, 0);
			graphics.drawText(remaining + " / " + total + " remaining", x + 6, 102,
				Drawing.bodyText, 0);
		}
	}

	/**
	 * Handles a message of the Slayer protocol. Returns true when the message
	 * carries the protocol prefix, so that it is not shown as chat.
	 */
	public boolean handleServerMessage(String message) {
		if (message == null || !message.startsWith(PROTOCOL_PREFIX)) {
			return false;
		}
		// Oversized messages are swallowed without parsing. An oversized cape line inside a batch
		// still counts as that batch's cape answer, so no offer can come from it.
		if (message.length() > MAX_PROTOCOL_LENGTH) {
			if (inSync && message.startsWith(PROTOCOL_PREFIX + "cape|")) {
				capePending = false;
				capeChecked = true;
			}
			return true;
		}
		// The -1 limit keeps trailing empty fields, so an empty last field still counts toward the
		// field-count checks.
		String[] parts = message.substring(PROTOCOL_PREFIX.length()).split("\\|", -1);
		// A number that fails to parse drops that message. Handlers parse all their numbers before
		// storing any.
		try {
			handleMessage(parts);
		} catch (RuntimeException ignored) {
		}
		return true;
	}

	/**
	 * Dispatches on the first field. Batch lines (stat, task, cape, master, block) count only
	 * between "begin" and "end". "prog" and "target" count only outside a batch.
	 */
	private void handleMessage(String[] parts) {
		if (parts.length == 0) {
			return;
		}
		String action = parts[0];
		// "cap" announces a cape choice. It is answered with a cape check request at most once per
		// 2 seconds.
		if ("cap".equals(action)) {
			if (parts.length != 3 || !"cape-choice".equals(parts[1]) || !"1".equals(parts[2])) {
				return;
			}
			long now = System.currentTimeMillis();
			if (capeOffered && now - capeOfferTime < 2000L) {
				return;
			}
			capeOffered = true;
			capeOfferTime = now;
			client.sendAction(CAPE_CHECK_REQUEST, 0, 0L);
			return;
		}
		if ("begin".equals(action)) {
			if (parts.length < 3) {
				return;
			}
			// Snapshot times are compared with the last applied one. An older batch is refused,
			// and its later lines are ignored until the next "begin".
			long snapshotTime = Long.parseLong(parts[1]);
			if (snapshotTime < 0L || hasSynced && snapshotTime < syncTimestamp) {
				inSync = false;
				return;
			}
			// A "1" in the third field opens the panel when the batch ends.
			boolean updateVisibility = "1".equals(parts[2]);
			inSync = true;
			fullUpdate = updateVisibility;
			hasStats = false;
			syncStart = snapshotTime;
			// Pending state is cleared here, so anything left from an earlier unfinished batch is
			// discarded.
			pendingTaskReceived = false;
			capePending = false;
			capeChecked = false;
			pendingMasterCount = 0;
			Arrays.fill(pendingBlockedNpcs, null);
			pendingUnlockedSlots = 2;
			return;
		}
		if ("stat".equals(action)) {
			if (!inSync || parts.length < 9) {
				return;
			}
			// The first eight fields after the action are required. Field 9 (wilderness) and field
			// 10 (slot count) are optional.
			int slayerLevelValue = Integer.parseInt(parts[1]);
			int pointsValue = Integer.parseInt(parts[2]);
			int streakValue = Integer.parseInt(parts[3]);
			int completedValue = Integer.parseInt(parts[4]);
			int unlockMaskValue = Integer.parseInt(parts[5]);
			boolean extendedValue = "1".equals(parts[6]);
			int skipCostValue = Integer.parseInt(parts[7]);
			int taskMonsterValue = Integer.parseInt(parts[8]);
			pendingSlayerLevel = slayerLevelValue;
			pendingPoints = pointsValue;
			pendingStreak = streakValue;
			pendingCompleted = completedValue;
			pendingUnlockMask = unlockMaskValue;
			pendingExtended = extendedValue;
			pendingSkipCost = skipCostValue;
			pendingTaskMonsterId = taskMonsterValue;
			pendingWilderness = parts.length > 9 && "1".equals(parts[9]);
			// The slot count is clamped to 2..5, so 7 becomes 5, and a missing field gives 2.
			pendingUnlockedSlots = parts.length > 10
				? Math.max(2, Math.min(5, Integer.parseInt(parts[10])))
				: 2;
			hasStats = true;
			return;
		}
		if ("task".equals(action)) {
			if (!inSync || parts.length < 8) {
				return;
			}
			int taskIdValue = Integer.parseInt(parts[1]);
			int remainingValue = Integer.parseInt(parts[2]);
			int totalValue = Integer.parseInt(parts[3]);
			int requirementValue = Integer.parseInt(parts[4]);
			pendingTaskId = taskIdValue;
			pendingRemaining = remainingValue;
			pendingTotal = totalValue;
			pendingSlayerReq = requirementValue;
			pendingTaskName = parts[5];
			// The wilderness flag from "stat" may be widened by the name suffix. Because "stat"
			// assigns the flag outright, a "stat" line arriving after "task" undoes the suffix.
			pendingWilderness |= pendingTaskName.endsWith(" (Wilderness)");
			pendingLocation = parts[6];
			pendingNote = parts[7];
			pendingTaskReceived = true;
			return;
		}
		if ("cape".equals(action)) {
			if (!inSync) {
				return;
			}
			// Only the first cape line of a batch is used, and any later one is ignored.
			capePending = false;
			if (capeChecked) {
				return;
			}
			capeChecked = true;
			// The offer also needs an earlier "cap" message, exactly six fields and a teleport
			// flag of 0 or 1.
			if (!capeOffered || parts.length != 6 || !("0".equals(parts[3]) || "1".equals(parts[3]))) {
				return;
			}
			// A number that fails to parse here leaves the batch marked as checked, with no offer.
			int itemId = Integer.parseInt(parts[1]);
			int level = Integer.parseInt(parts[2]);
			// The item id must fit in 16 bits and the level must be 1 to 135. The name must be
			// non-empty and at most 80 characters, and the description at most 120.
			if (itemId < 0 || itemId > 65_535 || level < 1 || level > 135
				|| parts[4].isEmpty() || parts[4].length() > 80 || parts[5].length() > 120) {
				return;
			}
			pendingCapeItemId = itemId;
			pendingCapeLevel = level;
			pendingCapeTeleport = "1".equals(parts[3]);
			pendingCapeName = parts[4];
			pendingCapeDescription = parts[5];
			capePending = true;
			return;
		}
		if ("master".equals(action)) {
			// At most three masters are kept per batch, and further ones are dropped. parts[7] and
			// parts[8] hold the name and description.
			if (!inSync || parts.length < 9 || pendingMasterCount >= 3) {
				return;
			}
			int taskMonster = Integer.parseInt(parts[1]);
			int reqLevel = Integer.parseInt(parts[2]);
			int combatLevel = Integer.parseInt(parts[3]);
			int pointsPerTask = Integer.parseInt(parts[4]);
			int flags = Integer.parseInt(parts[5]);
			int extra = Integer.parseInt(parts[6]);
			int index = pendingMasterCount;
			pendingMasterTaskIds[index] = taskMonster;
			pendingMasterReqLevels[index] = reqLevel;
			pendingMasterCombatLevels[index] = combatLevel;
			pendingMasterPointsPerTask[index] = pointsPerTask;
			pendingMasterFlags[index] = flags;
			pendingMasterExtras[index] = extra;
			pendingMasterNames[index] = parts[7];
			pendingMasterDescriptions[index] = parts[8];
			pendingMasterCount = index + 1;
			return;
		}
		if ("block".equals(action)) {
			if (!inSync || parts.length < 3) {
				return;
			}
			int slot = Integer.parseInt(parts[1]);
			if (slot < 1 || slot > 5) {
				return;
			}
			// Slots are 1-based on the wire, and "-" marks an empty slot.
			pendingBlockedNpcs[slot - 1] = "-".equals(parts[2]) ? null : parts[2];
			return;
		}
		if ("end".equals(action)) {
			if (!inSync) {
				return;
			}
			inSync = false;
			// A batch without a "stat" line is discarded whole.
			if (!hasStats) {
				return;
			}
			applyPendingSync();
			// Setting syncRequested also stops drawOverlay from sending its chat sync command.
			if (fullUpdate && isSlayerEnabled()) {
				visible = true;
				syncRequested = true;
			}
			fullUpdate = false;
			return;
		}
		if ("prog".equals(action)) {
			// Progress updates change only the shown counts of an existing task, and only outside
			// a batch.
			if (inSync || parts.length < 3 || !assigned) {
				return;
			}
			int nextRemaining = Integer.parseInt(parts[1]);
			int nextTotal = Integer.parseInt(parts[2]);
			// An update is accepted only when 0 <= remaining <= total and total is 1 to 135.
			if (nextRemaining < 0 || nextTotal < 1 || nextTotal > 135 || nextRemaining > nextTotal) {
				return;
			}
			// Only a drop in remaining with an unchanged total refreshes the overlay timer. A
			// changed total does not.
			if (nextRemaining >= 0 && nextRemaining < remaining && nextTotal == total) {
				lastProgressTime = System.currentTimeMillis();
			}
			remaining = nextRemaining;
			total = nextTotal;
			// Once a kill is counted, the Master's Choice view closes.
			if (remaining < total) {
				masterChoice = false;
			}
			return;
		}
		// A target applies only to the current snapshot time and task id, so targets meant for an
		// older state are ignored.
		if ("target".equals(action)
			&& !inSync
			&& parts.length == 5
			&& assigned
			&& Long.parseLong(parts[1]) == syncTimestamp
			&& Integer.parseInt(parts[2]) == taskId) {
			int x = Integer.parseInt(parts[3]);
			int y = Integer.parseInt(parts[4]);
			// Horizontal coordinates must be 0 to 944, or beyond that only where
			// WorldMap.isUndercryptArea accepts them. Vertical coordinates must be 0 to 3775.
			if (x >= 0
				&& (x <= 944 || WorldMap.isUndercryptArea(x, y))
				&& y >= 0 && y < 3_776) {
				hide();
				client.mapTarget.setSlayerTarget(x, y, taskId, taskName, wildernessTask);
			}
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Draws the panel, records hit boxes and handles a button-1 click. At most one action runs per
	 * click, and every handled click is consumed, whether inside or outside the panel.
	 */
	public void drawPanel(Graphics graphics) {
		if (!visible) {
			return;
		}
		if (!isSlayerEnabled()) {
			visible = false;
			return;
		}
		updatePanelBounds();
		// Zeroing the widths disables every hit box, and only widgets drawn this frame set theirs
		// again.
		for (int iBounds = 0; iBounds < widgetBounds.length; iBounds++) {
			widgetBounds[iBounds][2] = 0;
		}
		int panelX3 = panelBounds[0], panelY3 = panelBounds[1], panelW3 = panelBounds[2],
			panelH2 = panelBounds[3];
		setWidgetBounds(0, panelX3, panelY3, panelW3, panelH2);
		int mouseX3 = client.getMouseX();
		int mouseY3 = client.getMouseY();
		// Below 380 pixels wide, labels are shortened and smaller fonts are used.
		boolean compact = panelW3 < 380;
		int headingFont = compact ? 0 : 1;
		int closeXVar = PanelRenderer.offsetX(panelX3, panelW3);
		int closeY = PanelRenderer.paddedOffset(panelY3);
		setWidgetBounds(8, closeXVar, closeY, 20, 20);
		boolean closeHover = Drawing.containsPoint(closeXVar, closeY, 20, 20, mouseX3, mouseY3);
		graphics.fillRect(panelX3, panelY3, panelW3, panelH2, Drawing.frameFill);
		PanelRenderer.drawPanel(graphics, panelX3, panelY3, panelW3, panelH2, "Slayer",
			closeHover);

		int rowY = panelY3 + 28;
		graphics.drawText("Slayer level " + slayerLevel, panelX3 + 10, panelY3 + 39,
			Drawing.headerText, headingFont);
		String pointsTextVar = points + " pts";
		int pointsWidth = graphics.stringWidth(0, pointsTextVar) + 14;
		int pointsX = panelX3 + panelW3 - 8 - pointsWidth;
		graphics.fillRectAlpha(pointsX, rowY, pointsWidth, 15, Drawing.panelFill, 200);
		graphics.drawRect(pointsX, rowY, pointsWidth, 15, Drawing.panelEdge);
		graphics.drawCenteredText(pointsX + pointsWidth / 2, pointsTextVar, Drawing.highlightText,
			0, 0, panelY3 + 39);

		int tabY = panelY3 + 46;
		int tabGap = 3;
		int tabWidth = (panelW3 - 16 - (TAB_NAMES.length - 1) * tabGap) / TAB_NAMES.length;
		int clickedTab = -1;
		for (int iTab = 0; iTab < TAB_NAMES.length; iTab++) {
			int tabX = panelX3 + 8 + iTab * (tabWidth + tabGap);
			setWidgetBounds(1 + iTab, tabX, tabY, tabWidth, 20);
			if (PanelRenderer.drawToggle(graphics, tabX, tabY, tabWidth, 20, TAB_NAMES[iTab], 0,
				iTab == selectedTab, false, mouseX3, mouseY3) && client.getMouseButton() == 1) {
				clickedTab = iTab;
			}
		}

		int contentX = panelX3 + 8;
		int contentY = panelY3 + 72;
		int contentWidth = panelW3 - 16;
		int contentBottom = panelY3 + panelH2;
		int actionRow = contentBottom - 26;
		// True when "stat" reported a non-negative taskMonsterId. The Masters tab marks the master
		// with that id as nearby. Skip, cancel, extension, purchases, blocking and new assignments
		// all need it.
		boolean hasAssignment = taskMonsterId >= 0;
		boolean clickedKeepTask = false;
		boolean clickedSwitchTask = false;
		boolean clickedSkip = false;
		boolean clickedCancel = false;
		boolean clickedWalk = false;
		boolean clickedTarget = false;
		boolean clickedTeleportTarget = false;
		boolean clickedExtend = false;
		boolean clickedMaster = false;
		boolean clickedNormalAssignment = false;
		boolean clickedWildernessAssignment = false;
		boolean clickedUp = false;
		boolean clickedDown = false;
		int buyUnlock = -1;
		int clickedUnblock = 0;
		if (hasSynced) {
			if (selectedTab == 0 && masterChoice) {
				graphics.drawText("Master's Choice", contentX + 2, panelY3 + 84, Drawing.titleText,
					4);
				// Two equal cards sit side by side. Each is at least 44 pixels high, even if that
				// overruns the button row.
				int cardWidth = (panelW3 - 28) / 2;
				int cardY = panelY3 + 92;
				int cardBottom = actionRow - 32;
				int cardHeight = Math.max(44, cardBottom - cardY);
				drawTaskSummary(graphics, contentX + 2, cardY, cardWidth, cardHeight, taskId,
					taskName, total);
				drawTaskSummary(graphics, contentX + cardWidth + 10, cardY, cardWidth, cardHeight,
					capeItemId, capeName, capeLevel);
				String descriptionVar = capeDescription.isEmpty()
					? "Choose before your first task kill. Reopening keeps these choices."
					: capeDescription;
				drawWrappedText(graphics, descriptionVar, contentX + 2, cardY + cardHeight + 2,
					panelW3 - 20, Drawing.labelText, 0, 12, 2);
				setWidgetBounds(11, contentX + 2, actionRow, cardWidth, 18);
				setWidgetBounds(12, contentX + cardWidth + 10, actionRow, cardWidth, 18);
				clickedKeepTask = PanelRenderer.drawToggle(graphics, contentX + 2, actionRow,
					cardWidth, 18, compact ? "Keep task" : "Keep current task", 0, false, false,
					mouseX3, mouseY3);
				// Drawn disabled when the offer has no teleport, and the click handler also
				// requires teleportAvailable.
				clickedSwitchTask = PanelRenderer.drawToggle(graphics, contentX + cardWidth + 10,
					actionRow, cardWidth, 18, compact ? "Switch task" : "Choose alternative", 0,
					true, !teleportAvailable, mouseX3, mouseY3);
			} else if (selectedTab == 0) {
				// Background for the bottom area: a 48-pixel band when a task exists, otherwise
				// just the action row.
				graphics.fillRect(contentX, assigned ? contentBottom - 56 : actionRow,
					contentWidth, assigned ? 48 : 18, Drawing.frameFill);
				int taskY = contentY + (assigned ? 26 : 0);
				if (assigned) {
					int walkWidth = compact ? 94 : 108;
					int teleportWidth = panelW3 - 26 - walkWidth;
					setWidgetBounds(9, contentX + 2, contentY, walkWidth, 22);
					setWidgetBounds(10, contentX + 8 + walkWidth, contentY, teleportWidth, 22);
					clickedWalk = PanelRenderer.drawToggle(graphics, contentX + 2, contentY,
						walkWidth, 22, "Walk to task", 0, false, remaining <= 0, mouseX3, mouseY3);
					String teleportLabel = wildernessTask ? "Wilderness: no teleport"
						: (compact ? "Teleport" : "Teleport to task") + " (" + TASK_TELEPORT_COST + " pts)";
					clickedTeleportTarget = PanelRenderer.drawToggle(graphics,
						contentX + 8 + walkWidth, contentY, teleportWidth, 22,
						teleportLabel, 0, false, remaining <= 0 || wildernessTask
							|| points < TASK_TELEPORT_COST, mouseX3, mouseY3);
				}
				int iconWidth = compact ? 32 : 64;
				int iconHeight = compact ? 44 : 84;
				// Shows the task monster, or the nearby master when there is no task.
				int displayedTask = assigned ? taskId : hasAssignment ? taskMonsterId : -1;
				int textX = contentX + 2;
				if (displayedTask >= 0) {
					int frameWidth = iconWidth + 10;
					int frameHeight = iconHeight + 8;
					if (displayedTask == 294) {
						graphics.fillRect(textX, taskY, frameWidth, frameHeight, 0x716479);
					} else {
						graphics.fillRectAlpha(textX, taskY, frameWidth, frameHeight,
							Drawing.panelFill, 90);
					}
					graphics.drawRect(textX, taskY, frameWidth, frameHeight,
						assigned ? Drawing.panelEdge : Drawing.idleEdge);
					drawSprite(graphics, displayedTask, panelX3 + 15, taskY + 4, iconWidth,
						iconHeight);
					textX += frameWidth + 8;
				}
				int contentRight = panelX3 + panelW3 - 10;
				int textWidth2 = contentRight - textX;
				if (assigned) {
					// Fill width = textWidth2 * done / total. For example, a 200-pixel bar with 3
					// of 12 done fills 50 pixels. done is clamped to total.
					int done = Math.max(0, total - remaining);
					// A remaining count of 0 means the task is finished and waits for a master.
					boolean masterAssignment = remaining <= 0;
					graphics.drawText(truncateText(graphics, taskName, textWidth2, 4), textX,
						taskY + 12, Drawing.titleText, 4);
					String requirementText = slayerRequirement > 1 ? "Requires Slayer " + slayerRequirement
						: "No Slayer level requirement";
					graphics.drawText(requirementText + (extended ? "  -  extended" : ""), textX,
						taskY + 26, Drawing.labelText, 0);
					int progressY = taskY + 34;
					int progressHeight = 13;
					graphics.fillRectAlpha(textX, progressY, textWidth2, progressHeight,
						Drawing.panelFill, 200);
					if (total > 0) {
						graphics.fillRectAlpha(textX, progressY,
							Math.max(0, textWidth2 * Math.min(done, total) / total),
							progressHeight, masterAssignment ? Drawing.titleText : Drawing.dangerBar,
							235);
					}
					graphics.drawRect(textX, progressY, textWidth2, progressHeight,
						masterAssignment ? Drawing.panelEdge : Drawing.idleEdge);
					graphics.drawCenteredText(textX + textWidth2 / 2,
						done + " of " + total + " slain",
						masterAssignment ? Drawing.frameFill : Drawing.bodyText, 0, 0, taskY + 44);
					int noteY = taskY + 53;
					if (masterAssignment) {
						graphics.drawText("Assignment complete!", textX, taskY + 61, Drawing.goodText,
							0);
						noteY = taskY + 67;
					}
					int bottomLimit = contentBottom - 62;
					int afterLocation = drawWrappedText(graphics, location, textX, noteY + 8,
						textWidth2, Drawing.bodyText, 0, 12, 2);
					// The note gets as many 12-pixel lines as fit above bottomLimit, from 0 to 3.
					// For example, 30 pixels gives 2 lines.
					int noteLines = Math.max(0, Math.min(3, (bottomLimit - afterLocation) / 12));
					drawWrappedText(graphics, note, textX, afterLocation + 3, textWidth2,
						Drawing.dimText, 0, 12, noteLines);
					drawWrappedText(graphics,
						"Skip: " + skipCost + " pts, keeps streak. Cancel: free, resets streak.",
						panelX3 + 8, contentBottom - 55, contentWidth, Drawing.labelText, 0, 12, 2);
					if (hasAssignment) {
						int cancelWidth = compact ? 92 : 130;
						int skipWidth = compact ? 78 : 110;
						setWidgetBounds(4, panelX3 + 8, actionRow, skipWidth, 18);
						setWidgetBounds(5, panelX3 + 14 + skipWidth, actionRow, cancelWidth, 18);
						clickedSkip = PanelRenderer.drawToggle(graphics, panelX3 + 8, actionRow,
							skipWidth, 18, "Skip (" + skipCost + " pts)", 0, false, !hasAssignment,
							mouseX3, mouseY3);
						clickedCancel = PanelRenderer.drawToggle(graphics, panelX3 + 14 + skipWidth,
							actionRow, cancelWidth, 18,
							compact ? "Cancel" : "Cancel (reset streak)", 0, false, !hasAssignment,
							mouseX3, mouseY3);
						if (hasUnlock(UNLOCK_EXTENSION)) {
							int extendedWidth = compact ? 74 : 92;
							int extendedX = panelX3 + panelW3 - 8 - extendedWidth;
							setWidgetBounds(7, extendedX, actionRow, extendedWidth, 18);
							clickedExtend = PanelRenderer.drawToggle(graphics, extendedX, actionRow,
								extendedWidth, 18,
								"Extended: " + (extended ? "on" : "off"), 0, extended, !hasAssignment,
								mouseX3, mouseY3);
						}
					}
				} else {
					graphics.drawCenteredText(panelX3 + panelW3 / 2, "You have no Slayer assignment.",
						Drawing.bodyText, 0, headingFont, taskY + (displayedTask < 0 ? 30 : 24));
					if (hasAssignment) {
						int buttonWidth = (panelW3 - 22) / 2;
						clickedNormalAssignment = PanelRenderer.drawToggle(graphics, panelX3 + 8,
							contentBottom - 50, buttonWidth, 22,
							compact ? "Ordinary" : "Ordinary assignment", headingFont, true, false,
							mouseX3, mouseY3);
						clickedWildernessAssignment = PanelRenderer.drawToggle(graphics,
							panelX3 + 14 + buttonWidth, contentBottom - 50, buttonWidth, 22,
							compact ? "Wilderness" : "Wilderness assignment", headingFont, false,
							false, mouseX3, mouseY3);
					}
				}
				if (!hasAssignment) {
					setWidgetBounds(6, panelX3 + 8, actionRow, panelW3 - 16, 18);
					clickedMaster = PanelRenderer.drawToggle(graphics, panelX3 + 8, actionRow,
						panelW3 - 16, 18, assigned ? "Visit a master to skip / cancel"
							: "Find a Slayer master",
						0, false, false, mouseX3, mouseY3);
				}
			} else if (selectedTab == 1) {
				viewHeight = Math.max(1, actionRow - contentY - 2);
				int remainingRow = compact ? 24 : 28;
				int rowHeight = compact ? 26 : 30;
				// An estimate, so the scroll clamp works this frame. The exact height is measured
				// at the end of the layout.
				contentHeight = remainingRow + 6 + UNLOCK_FLAGS.length * rowHeight + 22 + (assigned ? 22 : 0) + blockedNpcs.length * 22;
				int maxScroll = getMaxScroll();
				scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
				boolean rewardHover = Drawing.containsPoint(panelX3 + 2, contentY, panelW3 - 4,
					viewHeight, mouseX3, mouseY3);
				setWidgetBounds(15, panelX3 + 2, contentY, panelW3 - 4, viewHeight);
				Drawing.saveClip(graphics, panelX3 + 2, contentY, panelW3 - 4, viewHeight);
				int rewardY1 = contentY - scrollOffset;
				int statWidth = (panelW3 - 28) / 3;
				String[] statLabels = {"Points", "Streak", "Completed"};
				int[] statValues = {points, streak, completed};
				for (int iStat = 0; iStat < 3; iStat++) {
					int statX = panelX3 + 8 + iStat * (statWidth + 6);
					graphics.fillRectAlpha(statX, rewardY1, statWidth, remainingRow,
						Drawing.panelFill, 200);
					graphics.drawRect(statX, rewardY1, statWidth, remainingRow,
						iStat == 0 ? Drawing.panelEdge : Drawing.idleEdge);
					int statCx = statX + statWidth / 2;
					graphics.drawCenteredText(statCx, statLabels[iStat], Drawing.dimText, 0, 0,
						rewardY1 + 10);
					graphics.drawCenteredText(statCx, String.valueOf(statValues[iStat]),
						iStat == 0 ? Drawing.highlightText : Drawing.bodyText, 0,
						iStat == 0 && !compact ? 4 : 1, rewardY1 + remainingRow - 5);
				}

				int rewardY = rewardY1 + remainingRow + 6;
				for (int iReward = 0; iReward < UNLOCK_FLAGS.length; iReward++) {
					boolean owned = hasUnlock(UNLOCK_FLAGS[iReward]);
					boolean levelTooLow =
						iReward == MASTERY_INDEX && slayerLevel < MASTERY_LEVEL;
					boolean pointsTooLow = points < UNLOCK_POINTS[iReward];
					graphics.fillRectAlpha(panelX3 + 8, rewardY, contentWidth, rowHeight - 2,
						Drawing.panelFill, 90);
					graphics.drawRect(panelX3 + 8, rewardY, contentWidth, rowHeight - 2,
						owned ? Drawing.panelEdge : Drawing.idleEdge);
					String rewardName = UNLOCK_NAMES[iReward] + "  (" + UNLOCK_POINTS[iReward] + ")";
					graphics.drawText(rewardName, panelX3 + 14, rewardY + 11,
						owned ? Drawing.titleText : Drawing.bodyText, 0);
					String rewardDescription = truncateText(graphics, UNLOCK_DESCRIPTIONS[iReward],
						panelW3 - 78, 0);
					graphics.drawText(rewardDescription, panelX3 + 14, rewardY + rowHeight - 7,
						Drawing.dimText, 0);
					// Rows partly outside the view, or a pointer outside the view, pass -1 as the
					// mouse position, so clipped rows cannot be hovered or clicked.
					boolean rewardVisible = rewardY + rowHeight > contentY && rewardY < contentY + viewHeight;
					if (owned) {
						graphics.drawText("Owned", panelX3 + panelW3 - 14 - graphics.stringWidth(0, "Owned"),
							rewardY + rowHeight / 2 + 3, Drawing.goodText, 0);
					} else {
						boolean purchaseBlocked = !hasAssignment || pointsTooLow || levelTooLow;
						if (PanelRenderer.drawToggle(graphics, panelX3 + panelW3 - 58,
							rewardY + (rowHeight - 18) / 2, 46, 16, "Buy", 0, false,
							purchaseBlocked, rewardVisible && rewardHover ? mouseX3 : -1,
							rewardVisible && rewardHover ? mouseY3 : -1)) {
							buyUnlock = iReward;
						}
					}
					rewardY += rowHeight;
				}

				PanelRenderer.drawDivider(graphics, panelX3 + 8, rewardY + 4, contentWidth, 14);
				graphics.drawText("Blocked NPCs", panelX3 + 14, rewardY + 15, Drawing.headerText, 0);
				int blockRowY = rewardY + 22;
				if (assigned) {
					int addWidth = compact ? 150 : 180;
					boolean anyFree = false;
					for (int slot = 0; slot < unlockedSlots; slot++) {
						if (blockedNpcs[slot] == null) {
							anyFree = true;
						}
					}
					boolean addVisible = blockRowY + 18 > contentY && blockRowY < contentY + viewHeight;
					// Hit boxes are recorded only for fully visible rows.
					if (blockRowY >= contentY && blockRowY + 18 <= contentY + viewHeight) {
						setWidgetBounds(16, panelX3 + 8, blockRowY, addWidth, 18);
					}
					clickedTarget = PanelRenderer.drawToggle(graphics, panelX3 + 8, blockRowY,
						addWidth, 18, "Block current NPC (" + BLOCK_COST + ")", 0, false,
						!hasAssignment || points < BLOCK_COST || !anyFree,
						addVisible && rewardHover ? mouseX3 : -1,
						addVisible && rewardHover ? mouseY3 : -1);
					blockRowY += 22;
				}

				for (int slot = 0; slot < blockedNpcs.length; slot++) {
					String blockedNpc = blockedNpcs[slot];
					int rowYVar = blockRowY;
					boolean fullyVisible = rowYVar >= contentY && rowYVar + 18 <= contentY + viewHeight;
					if (fullyVisible) {
						// Row and unblock hit boxes: 17-20 for the first two slots, then interleaved from 21.
						int rowId = slot < 2 ? 17 + slot : 21 + (slot - 2) * 2;
						setWidgetBounds(rowId, panelX3 + 8, rowYVar, contentWidth, 18);
						if (blockedNpc != null) {
							int unblockId = slot < 2 ? 19 + slot : 22 + (slot - 2) * 2;
							setWidgetBounds(unblockId, panelX3 + panelW3 - 74, rowYVar + 1, 62, 16);
						}
					}
					graphics.fillRectAlpha(panelX3 + 8, rowYVar, contentWidth, 18,
						Drawing.panelFill, 90);
					graphics.drawRect(panelX3 + 8, rowYVar, contentWidth, 18, Drawing.idleEdge);
					String slotLabel = "Slot " + (slot + 1) + ":  ";
					String slotValue = blockedNpc == null
						? (slot < unlockedSlots ? "empty" : "Unlock at " + blockQuestPoints[slot] + " QP")
						: blockedNpc;
					graphics.drawText(truncateText(graphics, slotLabel + slotValue,
						panelW3 - 32 - (blockedNpc == null ? 0 : 68), 0), panelX3 + 14, rowYVar + 13,
						blockedNpc == null ? Drawing.dimText : Drawing.bodyText, 0);
					if (blockedNpc != null) {
						boolean removeVisible = rowYVar + 18 > contentY && rowYVar < contentY + viewHeight;
						if (PanelRenderer.drawToggle(graphics, panelX3 + panelW3 - 74,
							rowYVar + 1, 62, 16, "Unblock", 0, false, !hasAssignment,
							removeVisible && rewardHover ? mouseX3 : -1,
							removeVisible && rewardHover ? mouseY3 : -1)) {
							clickedUnblock = slot + 1;
						}
					}
					blockRowY += 22;
				}

				// The measured height of the scrolled content, used by getMaxScroll and scroll
				// until the next frame.
				contentHeight = blockRowY + scrollOffset - contentY;
				Drawing.restoreClip(graphics);
				setWidgetBounds(13, panelX3 + 8, actionRow, 62, 22);
				setWidgetBounds(14, panelX3 + panelW3 - 70, actionRow, 62, 22);
				clickedUp = PanelRenderer.drawToggle(graphics, panelX3 + 8, actionRow, 62, 22, "Up",
					0, false, scrollOffset == 0, mouseX3, mouseY3);
				clickedDown = PanelRenderer.drawToggle(graphics, panelX3 + panelW3 - 70, actionRow,
					62, 22, "Down", 0, false, scrollOffset == maxScroll, mouseX3, mouseY3);
				graphics.drawCenteredText(panelX3 + panelW3 / 2,
					hasAssignment ? "Rewards / blocks" : "Visit a master",
					Drawing.dimText, 0, 0, contentBottom - 12);
			} else {
				// The Masters tab does not scroll, so cards that would pass the bottom edge are
				// not drawn.
				int cardHeight = compact ? 34 : 42;
				for (int iMaster = 0; iMaster < masterCount; iMaster++) {
					int cardY = contentY + iMaster * cardHeight;
					if (cardY + cardHeight > contentBottom - 6) {
						break;
					}
					boolean nearby = masterTaskIds[iMaster] == taskMonsterId;
					boolean masterHover = Drawing.containsPoint(contentX, cardY, contentWidth,
						cardHeight - 3, mouseX3, mouseY3);
					graphics.fillRectAlpha(contentX, cardY, contentWidth, cardHeight - 3,
						nearby ? Drawing.selectedFill : Drawing.panelFill,
						nearby ? 200 : (masterHover ? 116 : 90));
					graphics.drawRect(contentX, cardY, contentWidth, cardHeight - 3,
						nearby ? Drawing.selectedEdge : Drawing.idleEdge);
					drawSprite(graphics, masterTaskIds[iMaster], panelX3 + 12, cardY + 2,
						compact ? 24 : 32, cardHeight - 8);
					int textX = panelX3 + (compact ? 44 : 54);
					int textWidth = panelX3 + panelW3 - 14 - textX;
					graphics.drawText(truncateText(graphics, masterNames[iMaster] + (nearby ? "  -  nearby" : ""),
						textWidth, 1), textX, cardY + 12, Drawing.titleText, 1);
					graphics.drawText(truncateText(graphics, "Combat " + masterCombatLevels[iMaster] + "  -  +"
						+ masterPointsPerTask[iMaster] + " pts/task", textWidth, 0), textX, cardY + 24,
						Drawing.bodyText, 0);
					if (!compact) {
						graphics.drawText(truncateText(graphics, masterDescriptions[iMaster], textWidth, 0),
							textX, cardY + 36, Drawing.dimText, 0);
					}
				}
				if (masterCount == 0) {
					graphics.drawCenteredText(panelX3 + panelW3 / 2, "No Slayer masters are known yet.",
						Drawing.dimText, 0, headingFont, panelY3 + 102);
				}
			}
		} else {
			graphics.drawCenteredText(panelX3 + panelW3 / 2,
				syncRequested ? "Consulting the Slayer masters..." : "Slayer is not available on this world.",
				Drawing.dimText, 0, headingFont, panelY3 + 102);
			// Called every frame while waiting, so requestSync's 2-second throttle limits how
			// often requests go out.
			if (syncRequested) {
				requestSync(false);
			}
		}

		// The actions below run only while button 1 is reported, highest priority first.
		if (client.getMouseButton() != 1) {
			return;
		}
		if (closeHover) {
			hide();
			client.consumeInput(0);
			return;
		}
		if (clickedTab >= 0) {
			selectedTab = clickedTab;
			scrollOffset = 0;
			client.consumeInput(0);
			return;
		}
		// One page step is the view height less 22, and at least 16 pixels.
		if (clickedDown || clickedUp) {
			int direction = clickedDown ? 1 : -1;
			int step = Math.max(16, viewHeight - 22);
			scrollOffset = Math.max(0, Math.min(getMaxScroll(), scrollOffset + direction * step));
			client.consumeInput(0);
			return;
		}
		if (clickedKeepTask && masterChoice) {
			// Every action carries syncTimestamp, the snapshot time of the shown state.
			client.sendAction(ACTION_MASTER_CHOICE, 1, syncTimestamp);
			client.consumeInput(0);
			return;
		}
		if (clickedSwitchTask && masterChoice && teleportAvailable) {
			client.sendAction(ACTION_MASTER_CHOICE, 0, syncTimestamp);
			client.consumeInput(0);
			return;
		}
		if (clickedWalk && assigned && remaining > 0) {
			client.sendMessage("slayer walk");
			hide();
			client.consumeInput(0);
			return;
		}
		if (clickedTeleportTarget
			&& assigned
			&& !wildernessTask
			&& remaining > 0
			&& points >= TASK_TELEPORT_COST) {
			client.sendMessage("slayer teleport " + syncTimestamp);
			hide();
			client.consumeInput(0);
			return;
		}
		if (clickedMaster) {
			selectedTab = 2;
			scrollOffset = 0;
			client.consumeInput(0);
			return;
		}
		if (clickedNormalAssignment) {
			// Action 1 requests an assignment, where the second value 0 or 1 picks ordinary or
			// wilderness.
			client.sendAction(1, 0, syncTimestamp);
			client.consumeInput(0);
			return;
		}
		if (clickedWildernessAssignment) {
			client.sendAction(1, 1, syncTimestamp);
			client.consumeInput(0);
			return;
		}
		if (clickedSkip) {
			client.sendAction(2, 0, syncTimestamp);
			client.consumeInput(0);
			return;
		}
		if (clickedCancel) {
			client.sendAction(3, 0, syncTimestamp);
			client.consumeInput(0);
			return;
		}
		if (clickedExtend) {
			client.sendAction(7, 0, syncTimestamp);
			client.consumeInput(0);
			return;
		}
		if (buyUnlock >= 0) {
			// Sends the reward index 0..4, not its bit.
			client.sendAction(6, buyUnlock, syncTimestamp);
			client.consumeInput(0);
			return;
		}
		if (clickedTarget) {
			client.sendAction(4, 0, syncTimestamp);
			client.consumeInput(0);
			return;
		}
		if (clickedUnblock > 0) {
			// Unblock sends the 1-based slot number.
			client.sendAction(5, clickedUnblock, syncTimestamp);
			client.consumeInput(0);
			return;
		}
		// A click outside the panel closes it. The click is consumed either way.
		if (!Drawing.containsPoint(panelX3, panelY3, panelW3, panelH2, mouseX3, mouseY3)) {
			hide();
			client.consumeInput(0);
		} else {
			client.consumeInput(0);
		}
	}

	/**
	 * Shows the last applied state at once and asks for a fresh sync, subject to the throttle.
	 */
	public void open() {
		if (!isSlayerEnabled()) {
			return;
		}
		visible = true;
		scrollOffset = 0;
		requestSync(false);
	}

	public boolean hasUnlock(int flag) {
		return (unlockMask & flag) != 0;
	}

	public void reopen() {
		open();
	}

	/**
	 * Sends ACTION_SYNC at most once per 2 seconds unless forced. It also marks a sync as
	 * requested, so the panel shows its waiting text.
	 */
	public void requestSync(boolean force) {
		long now = System.currentTimeMillis();
		if (!force && now - lastRequestTime < 2_000L) {
			return;
		}
		lastRequestTime = now;
		syncRequested = true;
		client.sendAction(ACTION_SYNC, 0, 0L);
	}

	/**
	 * Returns to the unsynced state, including the cape offer debounce, and removes the map
	 * target. Pending batch fields are left for the next "begin" to clear.
	 */
	public void reset() {
		capeChecked = false;
		teleportAvailable = false;
		capePending = false;
		masterChoice = false;
		capeOffered = false;
		capeOfferTime = 0L;
		capeItemId = -1;
		capeLevel = 0;
		capeDescription = "";
		capeName = "";
		visible = false;
		hasSynced = false;
		syncRequested = false;
		inSync = false;
		fullUpdate = false;
		selectedTab = 0;
		scrollOffset = 0;
		lastRequestTime = 0L;
		lastProgressTime = 0L;
		client.mapTarget.clearSlayerTarget();
		syncTimestamp = 0L;
		slayerLevel = 0;
		points = 0;
		streak = 0;
		completed = 0;
		unlockMask = 0;
		extended = false;
		skipCost = 0;
		taskMonsterId = -1;
		assigned = false;
		wildernessTask = false;
		taskId = -1;
		remaining = 0;
		total = 0;
		slayerRequirement = 0;
		taskName = "";
		location = "";
		note = "";
		masterCount = 0;
		Arrays.fill(blockedNpcs, null);
		unlockedSlots = 2;
	}

	public void scroll(int wheel) {
		if (!visible || selectedTab != 1 || wheel == 0) {
			return;
		}
		// Each wheel step moves 16 pixels. The sum is taken as a long, so a large wheel value
		// cannot overflow before the clamp.
		scrollOffset = (int) Math.max(0L,
			Math.min(Math.max(0, contentHeight - Math.max(1, viewHeight)),
				(long) scrollOffset + wheel * 16L));
	}

	/**
	 * Returns 0 when the content fits the view.
	 */
	public int getMaxScroll() {
		return Math.max(0, contentHeight - viewHeight);
	}

}
