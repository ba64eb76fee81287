/*
 * Drives the client-side Stake King overlay. Server messages feed the phase, step, preferences and
 * build fields. Each frame draws a compact status bar, a fighter countdown card and a fight-review
 * bar, and while the editor is active a modal panel lets the player step attack, defence and
 * strength toward an exact combat target before submitting. handleServerMessage and
 * handleBuildUpdate write the shared state, while updateAndDraw and drawBuildOverlay read it and
 * fill the hit rectangles that handleClick, handleBarClick and handleRankingsClick test
 * afterwards. State older than 45 seconds is reset, and toPanelJson and toFightBarJson expose the
 * same fields and rectangles as JSON text.
 */
package app.overlay;

import java.util.Arrays;

import graphics.Graphics;
import orsc.GameClient;
import review.FightReviewState;
import app.history.Layout;
import app.history.UiTheme;

public final class StakeKingPanel {
	private final GameClient client;
	/**
	 * Labels and deltas pair by index, and a step button's position in its row (index % 4) picks
	 * its delta.
	 */
	private static final String[] STEP_LABELS = {"-5", "-", "+", "+5"};
	private static final int[] STEP_DELTAS = {-5, -1, 1, 5};
	/**
	 * Set only after an input frame with no press, release or click, so the click that opened the
	 * editor is not also read as a button press.
	 */
	private boolean armed;
	private boolean active;
	private int attackLevel;
	private int strengthLevel;
	private int defenceLevel;
	private int hitpoints;
	private int combatLevel;
	/**
	 * True only when the build hits the target combat, matches the exact guild total in guild
	 * mode, and meets every floor; it gates the confirm button.
	 */
	private boolean legal;
	private int statTotal;
	/**
	 * Empty, or one of staker, masters, guild, unrestricted61 or custom, or unknown when a value
	 * fails validation in applyBuildMessage.
	 */
	private String mode = "";
	/**
	 * Holds 32 lowercase hex characters from a masters build message, otherwise empty; a masters
	 * submission needs it non-empty.
	 */
	private String ownerView = "";
	/**
	 * Editor values changed by the step buttons; recalculateBuild copies them into the displayed
	 * levels.
	 */
	private int pendingAttack = 60;
	private int pendingStrength = 20;
	private int pendingDefence = 60;
	/**
	 * Lowest value each stat button may reach: 60/20/60 unless a build message, unrestricted mode
	 * or a custom event sets others.
	 */
	private int floorAttack = 60;
	private int floorStrength = 20;
	private int floorDefence = 60;
	private int targetCombat = 61;
	private boolean unrestricted;

	/**
	 * These hold the raw strings from the last state message; a phase of closed hides the overlay.
	 */
	private String phase = "closed";
	private String step = "none";
	private String fighterState = "none";
	private int lockSeconds;
	/**
	 * The build the server last reported for the player: positive values seed the editor in
	 * applyPendingDefaults, and the compact bar shows them.
	 */
	private int attackPref;
	private int strengthPref;
	private int defencePref;
	private int hitpointsPref;
	private int combatPref;
	private boolean ready;
	private int queuePosition;
	private String opponentName = "";
	private String overrideText = "";
	private boolean allStatsMode;
	private boolean bareFists;
	private int combatGoal = 61;
	/**
	 * Absolute time in milliseconds when the lock countdown ends, or 0 for none; stateReceivedAt
	 * drives every 45 second freshness check.
	 */
	private long lockDeadline;
	private long stateReceivedAt;
	/**
	 * clientAnnounced sends the stakekingclient command once, and defaultsApplied limits
	 * applyPendingDefaults to one run per setup.
	 */
	private boolean clientAnnounced;
	private boolean defaultsApplied;

	/**
	 * Each rectangle is x, y, width, height, written by layout and draw code and read by click
	 * handlers; a width of 0 means it was not drawn this frame.
	 */
	private final int[] compactRect = new int[4];
	private final int[] panelRect = new int[4];
	private final int[] closeRect = new int[4];
	/**
	 * Twelve buttons, four per stat row, indexed stat * 4 + button, with rows in attack, defence,
	 * strength order.
	 */
	private final int[][] stepRects = {
		new int[4], new int[4], new int[4], new int[4],
		new int[4], new int[4], new int[4], new int[4],
		new int[4], new int[4], new int[4], new int[4]
	};
	private final int[] confirmRect = new int[4];
	private final int[] rankingsRect = new int[4];
	private final int[] fightBarRect = new int[4];
	private final int[] reviewRect = new int[4];
	private final int[] dismissRect = new int[4];

	/**
	 * Backslashes are escaped before quotes so the backslash added for a quote is not doubled.
	 */
	private static String escapeJson(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * The panel is at most 420 by 258 and never below 1 pixel. Rows sit 56, 96 and 136 pixels
	 * below the panel top, the same y values drawBuildPanel uses for labels.
	 */
	private void layoutRects() {
		int panelWidth = Math.min(420, Math.max(1, client.getGameWidth() - 16));
		int panelHeight = Math.min(258, Math.max(1, client.getGameHeight() - 16));
		int panelX = Layout.centerX(client.getGameWidth(), panelWidth);
		int panelY = Layout.centerY(client.getGameHeight(), panelHeight, 8);
		setRect(panelRect, panelX, panelY, panelWidth, panelHeight);
		setRect(closeRect, PanelRenderer.offsetX(panelX, panelWidth), PanelRenderer.paddedOffset(panelY), 20, 20);

		int[] columns = {186, 226, 266, 306};
		for (int stat = 0; stat < 3; ++stat) {
			int rowY = panelRect[1] + 56 + stat * 40;
			for (int button = 0; button < 4; ++button) {
				setRect(stepRects[stat * 4 + button], columns[button] + panelX, rowY, 34, 26);
			}
		}

		setRect(confirmRect, panelX + panelWidth - 152, panelY + panelHeight - 38, 134, 26);
	}

	private void layoutCompactBar() {
		int width = Math.min(210, Math.max(1, client.getGameWidth() - 16));
		// The taller setup bar leaves room for the build summary line, and a detail line adds 15
		// more.
		int height = isSetupPhase() ? 36 : 21;
		if (hasDetailText()) {
			height += 15;
		}
		setRect(compactRect, Layout.alignBarX(client.getGameWidth(), width), client.getOverlayTop(), width, height);
	}

	/**
	 * Only 82 and 99 pass through; any other value, such as 70, becomes 61.
	 */
	private static int validTarget(int combat) {
		return combat == 82 || combat == 99 ? combat : 61;
	}

	/**
	 * Runs once per setup phase unless the player is eliminated. Floors come from the custom
	 * event's minimums, 1/1/1 when unrestricted, or 60/20/60 otherwise. Each pending stat starts
	 * at the server's saved preference when positive, else at its floor.
	 */
	private void applyPendingDefaults() {
		if (!defaultsApplied && isSetupPhase() && !"eliminated".equals(fighterState)) {
			defaultsApplied = true;
			targetCombat = combatGoal;
			mode = customBuild ? "custom" : (unrestricted ? "unrestricted61" : "");
			currentEvent = customBuild ? customDescriptor : null;
			ownerView = "";
			int defaultAttack = customBuild ? customDescriptor.minAttack : (unrestricted ? 1 : 60);
			int defaultStrength = customBuild ? customDescriptor.minStrength : (unrestricted ? 1 : 20);
			int defaultDefence = customBuild ? customDescriptor.minDefence : (unrestricted ? 1 : 60);
			floorAttack = defaultAttack;
			floorStrength = defaultStrength;
			floorDefence = defaultDefence;
			pendingAttack = attackPref > 0 ? attackPref : defaultAttack;
			pendingStrength = strengthPref > 0 ? strengthPref : defaultStrength;
			pendingDefence = defencePref > 0 ? defencePref : defaultDefence;
			active = true;
			armed = false;
		}
	}

	private String opponentLabel() {
		return opponentName.length() > 0 ? "vs " + opponentName : "";
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/**
	 * Catching RuntimeException covers both unparsable text and a null value, so any bad field
	 * falls back.
	 */
	private static int parseIntOr(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * customAcked is set by the custom ack message, customDescriptor is the latest custom event,
	 * customBuild says whether the current state belongs to it, and currentEvent is the event the
	 * editor is built for.
	 */
	private boolean customBuild;
	private boolean customAcked;
	private StakeKingEvent customDescriptor;
	private StakeKingEvent currentEvent;
	/**
	 * Parses a pipe-separated build message: fields 1 to 7 are attack, strength, defence,
	 * hitpoints, combat, a legal flag and lock seconds, followed by an optional stat total, target
	 * combat, mode, and a floors or owner field. Splitting with -1 keeps empty fields so positions
	 * stay fixed. A v3 message is accepted only after the custom ack and when the current
	 * descriptor matches it.
	 */
	private boolean applyBuildMessage(String payload) {
		if (payload == null) return false;
		String[] parts = payload.split("\\|", -1);
		if (parts.length < 8) return false;
		boolean custom = "@vsarena@stakeking-build:v3".equals(parts[0]);
		if (custom && (!customAcked || !customBuild || customDescriptor == null || !customDescriptor.matchesBuild(parts))) return false;
		// An unparsable level field keeps the previous value rather than dropping to 0.
		attackLevel = parseIntOr(parts[1], attackLevel);
		strengthLevel = parseIntOr(parts[2], strengthLevel);
		defenceLevel = parseIntOr(parts[3], defenceLevel);
		hitpoints = parseIntOr(parts[4], hitpoints);
		combatLevel = parseIntOr(parts[5], combatLevel);
		legal = "1".equals(parts[6]);
		lockSeconds = parseIntOr(parts[7], 0);
		if (parts.length > 8) statTotal = parseIntOr(parts[8], statTotal);
		targetCombat = custom ? customDescriptor.combatLevel : validTarget(parts.length > 9 ? parseIntOr(parts[9], 61) : 61);
		currentEvent = custom ? customDescriptor : null;
		mode = parts.length > 10 && parts[10] != null ? parts[10].trim() : "";
		if (!mode.isEmpty() && !"staker".equals(mode) && !"masters".equals(mode)
				&& !"guild".equals(mode) && !"unrestricted61".equals(mode) && !(custom && "custom".equals(mode))) mode = "unknown";
		// Floors return to defaults on each message so an earlier event's floors do not linger.
		// Field 11 counts as floors only when a colon appears after position 0 and it splits into
		// exactly three parts, such as 1:1:1.
		floorAttack = 60; floorStrength = 20; floorDefence = 60;
		if (parts.length > 11 && parts[11] != null && parts[11].indexOf(':') > 0) {
			String[] floors = parts[11].split(":", -1);
			if (floors.length == 3) {
				floorAttack = clampLevel(parseIntOr(floors[0], 60));
				floorStrength = clampLevel(parseIntOr(floors[1], 20));
				floorDefence = clampLevel(parseIntOr(floors[2], 60));
			}
		}
		// unrestricted61 is kept only with target 61 and all floors at 1; any other combination
		// becomes unknown.
		if ("unrestricted61".equals(mode) && (targetCombat != 61 || floorAttack != 1 || floorStrength != 1 || floorDefence != 1)) mode = "unknown";
		// In masters mode field 11 is a hex owner token, which has no colon, so the floors stay at
		// their defaults.
		ownerView = "masters".equals(mode) && parts.length == 12 && parts[11].matches("[0-9a-f]{32}") ? parts[11] : "";
		if ("masters".equals(mode)) lockSeconds = 0;
		lastParsedAt = System.currentTimeMillis();
		return true;
	}

	/**
	 * signup shows the queue position. Active and arena map the step to POT, DUEL or FIGHT, with
	 * any other step showing LOBBY in arena and ROUND in active. Other phases show their own name
	 * in capitals.
	 */
	private String phaseLabel() {
		if ("signup".equals(phase)) return "SIGNUP - " + queuePosition;
		if ("stats".equals(phase)) return "LOCK IN";
		if ("active".equals(phase) || "arena".equals(phase)) {
			if ("pot".equals(step)) return "POT";
			if ("handshake".equals(step)) return "DUEL";
			if ("live".equals(step)) return "FIGHT";
			return "arena".equals(phase) ? "LOBBY" : "ROUND";
		}
		return phase.toUpperCase();
	}

	/**
	 * Works on four times the target: for target 61, totals 243 to 246 all give combat 61 under
	 * recalculateBuild's formula. Non-guild builds aim for 243 and guild builds for 246, so 240
	 * reads "+3 to reach 61", 247 reads "1 over", and a guild total of 244 reads "+2 to reach
	 * 61.75".
	 */
	private String combatHint() {
		if (statTotal <= 0) return "";
		int target = targetCombat * 4;
		int staker = target - 1;
		int masters = target + 2;
		int desired = "guild".equals(mode) ? masters : staker;
		if (statTotal < desired) return "+" + (desired - statTotal) + " to reach " + targetLabel();
		if (statTotal > masters) return (statTotal - masters) + " over - remove some";
		return "exactly " + targetLabel();
	}

	/**
	 * Copies the pending values into the displayed levels and derives hitpoints, total, combat and
	 * legality from them. handleClick and drawBuildOverlay call it first so they never use stale
	 * numbers.
	 */
	private void recalculateBuild() {
		attackLevel = pendingAttack;
		strengthLevel = pendingStrength;
		defenceLevel = pendingDefence;

		// Hitpoints level follows the average experience of attack, strength and defence
		int combatXp = (int) (((long) client.getExperienceForLevel(attackLevel)
			+ client.getExperienceForLevel(strengthLevel)
			+ client.getExperienceForLevel(defenceLevel)) / 3L) + 4616;
		// The long sum keeps three large experience values from overflowing int before the
		// division. The loop keeps the highest level from 2 to 99 whose threshold the value
		// reaches, stopping at the first one out of reach, and stays 1 if none is reached.
		int calculatedHitpoints = 1;
		for (int level = 2; level <= 99; ++level) {
			if (combatXp < client.getExperienceForLevel(level)) {
				break;
			}
			calculatedHitpoints = level;
		}

		hitpoints = calculatedHitpoints;
		statTotal = pendingAttack + pendingStrength + pendingDefence + calculatedHitpoints;
		// Combat is total / 4 + 0.25 rounded down: 243 gives 61.0 and 246 gives 61.75, both combat
		// 61, while 247 gives 62.
		combatLevel = (int) Math.floor((statTotal / 4.0) + 0.25);
		legal = combatLevel == targetCombat && (!"guild".equals(mode) || statTotal == targetCombat * 4 + 2)
			&& pendingAttack >= floorAttack && pendingStrength >= floorStrength && pendingDefence >= floorDefence;
	}

	/**
	 * Rounds up to whole seconds: 1500 ms left gives 2, 1 ms gives 1, and a passed deadline gives
	 * 0.
	 */
	private int remainingLockSeconds() {
		if (lockDeadline <= 0L) return 0;
		return (int) Math.max(0L, (lockDeadline - System.currentTimeMillis() + 999L) / 1000L);
	}

	private long lastParsedAt;
	/**
	 * Needs the custom UI enabled, an open phase, and a state message received within the last 45
	 * seconds.
	 */
	public boolean isOverlayShown() {
		return orsc.ClientConfig.C_CUSTOM_UI
			&& !"closed".equals(phase) && stateReceivedAt > 0L
			&& System.currentTimeMillis() - stateReceivedAt <= 45_000L;
	}

	/**
	 * Claims only messages whose first part starts with the v2 or v3 build prefix followed by a
	 * pipe.
	 */
	public boolean acceptsBuildMessage(int opcode, String[] parts) {
		return orsc.ClientConfig.C_CUSTOM_UI && opcode >= 15 && parts != null && parts.length != 0
			&& parts[0] != null && (parts[0].startsWith("@vsarena@stakeking-build:v2|") || parts[0].startsWith("@vsarena@stakeking-build:v3|"));
	}

	/**
	 * visible is true only when a review exists and drawFightBar laid out the bar after
	 * updateAndDraw last zeroed the rectangles.
	 */
	public String toFightBarJson() {
		FightReviewState review = client.getFightReview();
		return new StringBuilder().append("{\"generation\":").append(review.generation).append(",\"receipt\":").append(review.receipt)
			.append(",\"visible\":").append(client.hasFightReview() && fightBarRect[2] > 0).append(",\"automatic\":").append(review.automatic)
			.append(",\"canOpen\":").append(client.canOpenFightReview()).append(",\"status\":\"").append(review.status)
			.append("\",\"summary\":\"").append(review.getSummary()).append("\",\"rect\":").append(Arrays.toString(fightBarRect))
			.append(",\"review\":").append(Arrays.toString(reviewRect)).append(",\"dismiss\":").append(Arrays.toString(dismissRect))
			.append("}").toString();
	}

	/**
	 * The bar goes below the compact bar plus one button height when the overlay shows, else at
	 * the overlay top, and then moves below the chat panel if that reaches lower. Review fills the
	 * width left of a square dismiss button, and both sit 44 pixels into the bar.
	 */
	private void drawFightBar() {
		if (!client.hasFightReview()) return;
		Graphics g = client.getGraphics(); int width = Math.min(280, client.getGameWidth() - 16);
		int buttonHeight = client.getButtonHeight(), y = isOverlayShown() ? compactRect[1] + compactRect[3] + buttonHeight + 8 : client.getOverlayTop();
		int[] chat = client.getChatPanel() == null ? null : client.getChatPanel().getBounds(); if (chat != null) y = Math.max(y, chat[1] + chat[3] + 6);
		int x = Layout.alignBarX(client.getGameWidth(), width); setRect(fightBarRect, x, y, width, buttonHeight + 52); setRect(reviewRect, x + 8, y + 44, width - buttonHeight - 24, buttonHeight); setRect(dismissRect, x + width - buttonHeight - 8, y + 44, buttonHeight, buttonHeight);
		UiTheme.drawGlassPanel(g, x, y, width, buttonHeight + 52, 168); g.drawText("Last Stake King fight", x + 9, y + 15, UiTheme.goldHeader, 1);
		g.drawText(fitText(g, client.getFightReview().getSummary(), width - 18, 0), x + 9, y + 33, UiTheme.textBody, 0);
		UiTheme.drawTabButton(g, reviewRect[0], reviewRect[1], reviewRect[2], buttonHeight, "Review last fight", hitsRect(reviewRect, client.getMouseX(), client.getMouseY()), false, !client.canOpenFightReview(), 0);
		UiTheme.drawTabButton(g, dismissRect[0], dismissRect[1], buttonHeight, buttonHeight, "X", hitsRect(dismissRect, client.getMouseX(), client.getMouseY()), false, false, 0);
	}

	private static void setRect(int[] rect, int x, int y, int width, int height) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = width;
		rect[3] = height;
	}

	/**
	 * An idle frame with press, release and click all 0 arms it and returns false. After that, the
	 * first frame with a nonzero press or release returns true and disarms, so holding the button
	 * fires only once.
	 */
	private boolean isClickRelease(int press, int release, int click) {
		if (!armed) {
			if (press == 0 && release == 0 && click == 0) armed = true;
			return false;
		}
		if ((press == 0 ? release : press) == 0) return false;
		armed = false;
		return true;
	}

	/**
	 * Guild builds aim at the top of the combat band, shown for example as 61.75.
	 */
	private String targetLabel() {
		return "guild".equals(mode) ? targetCombat + ".75" : String.valueOf(targetCombat);
	}

	/**
	 * Caps at 99 and lifts to the floor: with floor 60, 55 becomes 60 and 103 becomes 99.
	 */
	private static int clampToFloor(int value, int floor) {
		return Math.max(floor, Math.min(99, value));
	}

	private static int clampLevel(int value) {
		return Math.max(1, Math.min(99, value));
	}

	/**
	 * Draws the centred countdown card only for the pot and handshake steps and only for a
	 * fighter; the number turns red at 5 seconds or fewer.
	 */
	private void drawFighterPanel(Graphics g) {
		int color;
		String label;
		if ("pot".equals(step)) {
			color = UiTheme.goldHot;
			label = "POT";
		} else if ("handshake".equals(step)) {
			color = UiTheme.bad;
			label = "SEND DUEL";
		} else return;
		if ("fighter".equals(fighterState)) {
			int seconds = remainingLockSeconds(); String value = String.valueOf(Math.max(0, seconds)); int width = Math.max(150, g.textWidth(5, label) + 56), x = (client.getGameWidth() - width) / 2, y = (client.getGameHeight() - 74) / 2;
			g.fillRect(x, y - 30, width, 74, UiTheme.voidBody, 185); g.drawRectOutline(x, y - 30, width, 74, UiTheme.goldLine); g.drawRectOutline(x + 2, y - 28, width - 4, 70, UiTheme.purpleEdge);
			g.drawCenteredText(client.getGameWidth() / 2, label, color, 0, 5, y + 2); g.drawCenteredText(client.getGameWidth() / 2, value, seconds <= 5 ? UiTheme.bad : UiTheme.textBody, 0, 5, y + 32);
		}
	}

	/**
	 * Lays out again before drawing so the rectangles match this frame's window size. The row
	 * order here must stay aligned with the stat index handleClick uses.
	 */
	private void drawBuildPanel(Graphics g, int mouseX, int mouseY) {
		layoutRects();
		g.fillRect(0, 0, client.getGameWidth(), client.getGameHeight(), UiTheme.voidScrim, 138);
		boolean droppedPrize = "staker".equals(mode);
			boolean dueling = "guild".equals(mode);
		PanelRenderer.drawPanel(g, panelRect[0], panelRect[1], panelRect[2],
				panelRect[3], droppedPrize ? "STAKER CARD - BUILD YOUR STAKER"
				: "masters".equals(mode) ? "DUEL MASTERS - BUILD YOUR FIGHTER"
				: dueling ? "DUELING GUILD - YOUR BUILD"
				: "custom".equals(mode) ? fitText(g, "UNRANKED - " + currentEvent.title, panelRect[2] - 55, 1)
				: "unrestricted61".equals(mode) ? "UNRESTRICTED 61 - UNRANKED"
				: "BUILD YOUR FIGHTER",
				hitsRect(closeRect, mouseX, mouseY));
		g.drawCenteredText(panelRect[0] + panelRect[2] / 2, droppedPrize
			? "EXACTLY COMBAT " + targetCombat + " - PERMANENT, THE CARD IS CONSUMED"
			: dueling
			? "EXACTLY COMBAT " + targetLabel() + " - EVERY GUILD FIGHT USES IT"
			: "custom".equals(mode)
			? "COMBAT " + targetCombat + " - GEAR NEEDS ITS LEVELS"
			: "unrestricted61".equals(mode)
			? "COMBAT 61 - CHOOSE STATS 1-99 - GEAR NEEDS ITS LEVELS"
			: "BUILD EXACTLY COMBAT " + targetCombat + " - HEALTH FOLLOWS YOUR TRAINING", UiTheme.goldHeader, 0, 0,
				panelRect[1] + 40);

		String[] names = {"ATTACK", "DEFENCE", "STRENGTH"};
		int[] values = {attackLevel, defenceLevel, strengthLevel};
		for (int stat = 0; stat < 3; ++stat) {
			int y = panelRect[1] + 56 + stat * 40;
			g.drawText(names[stat], panelRect[0] + 18, y + 21, UiTheme.textLabel, 1);
			// Custom events show each stat's floor, and the ternary maps rows 0, 1, 2 to the
			// attack, defence and strength floors.
			if ("custom".equals(mode)) g.drawText("Min " + (stat == 0 ? floorAttack : stat == 1 ? floorDefence : floorStrength), panelRect[0] + 18, y + 34, UiTheme.textLabel, 0);
			g.drawCenteredText(panelRect[0] + 150, String.valueOf(values[stat]), UiTheme.purpleBright, 0, 4, y + 22);
			for (int button = 0; button < 4; ++button) {
				PanelRenderer.drawToggle(g, stepRects[stat * 4 + button][0],
					stepRects[stat * 4 + button][1], stepRects[stat * 4 + button][2],
					stepRects[stat * 4 + button][3], STEP_LABELS[button], 1,
					false, false, mouseX, mouseY);
			}
		}

		int statusY = panelRect[1] + panelRect[3];
		g.drawHorizontalLine(panelRect[0] + 14, statusY - 74, panelRect[2] - 28, UiTheme.voidLine);
		g.drawText("HEALTH " + hitpoints, panelRect[0] + 18, statusY - 56, UiTheme.textBody, 1);
		g.drawText("COMBAT " + combatText(), panelRect[0] + 132, statusY - 56,
			legal ? UiTheme.good : UiTheme.bad, 1);
		String hint = combatHint();
		if (hint.length() > 0) g.drawText(hint, panelRect[0] + 132, statusY - 40, UiTheme.textLabel, 0);
		// The lock-in time turns red with 15 seconds or fewer left.
		if (lockSeconds > 0) {
			String locks = "LOCKS IN " + formatTime(lockSeconds);
			g.drawText(locks, panelRect[0] + panelRect[2] - g.textWidth(0, locks) - 18, statusY - 56,
				lockSeconds <= 15 ? UiTheme.bad : UiTheme.textLabel, 0);
		}
		// While the build is not legal, the confirm toggle is drawn disabled and names the
		// required combat instead.
		PanelRenderer.drawToggle(g, confirmRect[0], confirmRect[1],
			confirmRect[2], confirmRect[3], legal ? droppedPrize ? "REDEEM - FOREVER" : "CONFIRM" : "COMBAT MUST BE " + targetLabel(),
			1, false, !legal, mouseX, mouseY);
	}

	/**
	 * All-stats mode leaves no stats to choose, so no editing is offered even during signup or
	 * stats.
	 */
	private boolean isSetupPhase() {
		return ("signup".equals(phase) || "stats".equals(phase)) && !allStatsMode;
	}

	/**
	 * Checks run in the order custom, all stats, unrestricted, ready, so a custom event's label
	 * wins over the others.
	 */
	private String describeBuild() {
		if (customBuild) return "Unranked - combat " + combatGoal + (allStatsMode ? " - fixed build" : "");
		if (allStatsMode) return "All stats " + combatGoal + (bareFists ? ", bare fists" : "");
		if (unrestricted) return "Unranked - combat 61";
		if (ready) return "Build ready - combat " + combatGoal;
		return "Adjust to combat " + combatGoal;
	}

	/**
	 * Shows combat to two decimals: total 246 gives 6150 + 25 = 6175, printed as 61.75. Before any
	 * stat total arrives it shows the plain combat level.
	 */
	private String combatText() {
		if (statTotal <= 0) return String.valueOf(combatLevel);
		int centi = statTotal * 100 / 4 + 25;
		return (centi / 100) + "." + twoDigits(centi % 100);
	}

	/**
	 * Drops one character at a time until the prefix plus an ellipsis fits; if nothing fits, only
	 * the ellipsis is returned.
	 */
	private static String fitText(Graphics g, String text, int width, int font) {
		if (g.textWidth(font, text) <= width) return text;
		int length = text.length();
		while (length > 0 && g.textWidth(font, text.substring(0, length) + "...") > width) --length;
		return text.substring(0, length) + "...";
	}

	/**
	 * Server override text wins. Otherwise setup phases show the build summary and countdown,
	 * fight steps show the rules and opponent, and other cases show the opponent or an unranked
	 * note.
	 */
	private String detailText() {
		if (overrideText.length() > 0) return overrideText;
		int remaining = remainingLockSeconds();
		if ("signup".equals(phase)) return describeBuild() + " - signup " + formatTime(remaining);
		if ("stats".equals(phase)) return describeBuild() + " - locks in " + formatTime(remaining);
		if ("pot".equals(step)) return "Drink now. " + opponentLabel();
		if ("handshake".equals(step)) return bareFists ? "No Retreat, Magic, Prayer or Weapons. " + opponentLabel() : "No Retreat, No Magic, No Prayer. " + opponentLabel();
		if ("live".equals(step)) return opponentLabel();
		if ("arena".equals(phase)) return "Private challenges - unranked";
		if (unrestricted || customBuild) return opponentName.isEmpty() ? "Unranked - no ranking points" : opponentLabel();
		return opponentLabel();
	}

	/**
	 * Prints minutes and zero-padded seconds, treating negatives as 0: 125 gives 2:05.
	 */
	private static String formatTime(int seconds) {
		int total = Math.max(0, seconds);
		return (total / 60) + ":" + (total % 60 < 10 ? "0" : "") + (total % 60);
	}

	private static boolean hitsRect(int[] rect, int x, int y) {
		return UiTheme.containsPoint(rect[0], rect[1], rect[2], rect[3], x, y);
	}

	private boolean isBuildOpen() { return isSetupPhase(); }
	private boolean hasDetailText() { return detailText().length() > 0; }

	/**
	 * Uses the same 45 second freshness rule as isOverlayShown, plus a live step with the player
	 * as fighter.
	 */
	public boolean isFighterCardLive() {
		return orsc.ClientConfig.C_CUSTOM_UI && "live".equals(step)
			&& "fighter".equals(fighterState) && !"closed".equals(phase) && stateReceivedAt > 0L
			&& System.currentTimeMillis() - stateReceivedAt <= 45_000L;
	}

	/**
	 * True while an event is open and fresh but the build editor is not active.
	 */
	public boolean isPendingOverlay() {
		return orsc.ClientConfig.C_CUSTOM_UI && !active && !"closed".equals(phase) && stateReceivedAt > 0L
			&& System.currentTimeMillis() - stateReceivedAt <= 45_000L;
	}
	private String titleText() { return customBuild ? "UNRANKED " + combatGoal : ("arena".equals(phase) ? "DUEL ARENA" : (unrestricted ? "UNRESTRICTED 61" : "STAKE KING")); }
	public boolean isActive() { return orsc.ClientConfig.C_CUSTOM_UI && client != null && active; }

	public boolean isArenaLobby() { return "arena".equals(phase) && stateReceivedAt > 0L && System.currentTimeMillis() - stateReceivedAt <= 45_000L; }

	public boolean isFighterInFight() {
		return "fighter".equals(fighterState) && ("pot".equals(step) || "handshake".equals(step) || "live".equals(step));
	}

	public StakeKingPanel(GameClient client) { this.client = client; }

	/**
	 * A rejected message closes the editor. Pending values are reseeded from the message only when
	 * the editor was closed or the mode or owner changed, so repeat updates for the same build
	 * keep the player's unsaved edits.
	 */
	public int handleBuildUpdate() {
		String oldMode = mode; String oldOwner = ownerView;
		if (!applyBuildMessage(client.getMessagePart(0))) { active = false; return 14; }
		if (!active || !oldMode.equals(mode) || !oldOwner.equals(ownerView)) {
			pendingAttack = attackLevel; pendingStrength = strengthLevel; pendingDefence = defenceLevel;
			active = true; armed = false;
		}
		return 14;
	}

	/**
	 * Zeroes the click rectangles first so the handlers ignore anything not drawn this frame.
	 * Staker, masters and guild builds keep the editor open outside setup and after close, while
	 * other modes close it. State older than 45 seconds is reset. During a live step or while the
	 * editor is active, neither the compact bar nor the fight bar is drawn.
	 */
	public void updateAndDraw() {
		Arrays.fill(rankingsRect, 0); Arrays.fill(fightBarRect, 0); Arrays.fill(reviewRect, 0); Arrays.fill(dismissRect, 0);
		if (!orsc.ClientConfig.C_CUSTOM_UI || client == null) return;
		// Announces the client once per flag lifetime; resetAll clears the flag so the
		// announcement can repeat.
		if (!clientAnnounced && client.isLoggedIn()) { clientAnnounced = true; client.sendCommand("stakekingclient 1"); }
		boolean staker = "staker".equals(mode) || "masters".equals(mode) || "guild".equals(mode);
		if ("closed".equals(phase)) { if (!staker) active = false; drawFightBar(); return; }
		applyPendingDefaults();
		if (!isSetupPhase() && !staker) active = false;
		if (stateReceivedAt > 0L && System.currentTimeMillis() - stateReceivedAt > 45_000L) { reset(); return; }
		if ("live".equals(step) || isActive()) return;
		Graphics g = client.getGraphics(); layoutCompactBar();
		UiTheme.drawGlassPanel(g, compactRect[0], compactRect[1], compactRect[2], compactRect[3], 168);
		int accent = "fighter".equals(fighterState) ? UiTheme.bad : ("eliminated".equals(fighterState) ? UiTheme.textLabel : UiTheme.goldHot);
		g.fillRect(compactRect[0] + 2, compactRect[1] + 2, 3, compactRect[3] - 4, accent, 200);
		g.drawText(titleText(), compactRect[0] + 9, compactRect[1] + 14, UiTheme.goldHeader, 1);
		String phaseLabel = phaseLabel(); g.drawText(phaseLabel, compactRect[0] + compactRect[2] - g.textWidth(0, phaseLabel) - 8, compactRect[1] + 14, accent, 0);
		g.drawHorizontalLine(compactRect[0] + 8, compactRect[1] + 18, compactRect[2] - 16, UiTheme.voidLine);
		int line = compactRect[1] + 32; if (isBuildOpen()) { g.drawText(fitText(g, ("A" + attackPref + " S" + strengthPref + " D" + defencePref + "  " + hitpointsPref + "hp  cb " + combatPref), compactRect[2] - 20, 0), compactRect[0] + 11, line, ready ? UiTheme.good : UiTheme.bad, 0); line += 15; }
		if (hasDetailText()) g.drawText(fitText(g, detailText(), compactRect[2] - 20, 0), compactRect[0] + 11, line, UiTheme.textLabel, 0);
		// The rankings button is laid out only for ranked events, outside a fight, with the editor
		// closed and rankings loaded; handleRankingsClick checks the same conditions.
		if (!unrestricted && !customBuild && !isFighterInFight() && !active && client.getRankings() != null && client.getRankings().isLoaded() && client.canShowRankings()) { int height = client.getButtonHeight(); setRect(rankingsRect, compactRect[0] + compactRect[2] - 90, compactRect[1] + compactRect[3] + 3, 90, height); UiTheme.drawTabButton(g, rankingsRect[0], rankingsRect[1], 90, height, "Rankings", UiTheme.containsPoint(rankingsRect[0], rankingsRect[1], 90, height, client.getMouseX(), client.getMouseY()), false, false, 0); }
		drawFighterPanel(g); drawFightBar();
	}

	/**
	 * Recalculates before drawing so hitpoints, combat and legality match the pending values.
	 */
	public void drawBuildOverlay() {
		if (!isActive()) return;
		recalculateBuild();
		drawBuildPanel(client.getGraphics(), client.getMouseX(), client.getMouseY());
	}

	/**
	 * Clears event and build state but keeps clientAnnounced and customAcked; resetAll clears
	 * those as well.
	 */
	public void reset() {
		if (client != null) client.clearStakeKingState();
		active = false;
		defaultsApplied = false;
		phase = "closed";
		step = "none";
		fighterState = "none";
		overrideText = "";
		opponentName = "";
		combatGoal = 61; allStatsMode = false; bareFists = false; unrestricted = false; customBuild = false; customDescriptor = null; currentEvent = null; floorAttack = 60; floorStrength = 20; floorDefence = 60; targetCombat = 61; mode = ""; ownerView = "";
		lockDeadline = 0L;
		stateReceivedAt = 0L;
	}

	public void resetArmed() {
		armed = false;
	}

	public void resetAll() { reset(); clientAnnounced = false; customAcked = false; }

	/**
	 * Reports visibility, build values, event identity, floors and the current layout rectangles,
	 * listing all twelve step rectangles in stepRects order.
	 */
	public String toPanelJson() {
		StringBuilder build = new StringBuilder("{\"visible\":").append(isActive()).append(",\"mode\":\"").append(mode).append("\",\"ownerView\":\"").append(ownerView).append("\",\"build\":[").append(attackLevel).append(',').append(strengthLevel).append(',').append(defenceLevel).append("],\"hits\":").append(hitpoints).append(",\"combat\":").append(combatLevel).append(",\"target\":").append(targetCombat).append(",\"custom\":").append("custom".equals(mode)).append(",\"eventId\":\"").append(currentEvent == null ? "" : currentEvent.eventId).append("\",\"revision\":").append(currentEvent == null ? 0 : currentEvent.revision).append(",\"title\":\"").append(currentEvent == null ? "" : escapeJson(currentEvent.title)).append("\"").append(",\"legal\":").append(legal)
			.append(",\"floors\":[").append(floorAttack).append(',').append(floorStrength).append(',').append(floorDefence).append(']')
			.append(",\"panel\":").append(Arrays.toString(panelRect)).append(",\"close\":").append(Arrays.toString(closeRect))
			.append(",\"confirm\":").append(Arrays.toString(confirmRect)).append(",\"steps\":[");
		for (int index = 0; index < stepRects.length; ++index) {
			if (index > 0) build.append(',');
			build.append(Arrays.toString(stepRects[index]));
		}
		return build.append("]}").toString();
	}

	public void deactivate() { active = false; }

	/**
	 * Consumes every click while the editor is active, even incomplete ones. Recalculation and
	 * layout run first so hit tests and the legal check use current values. A step button adds its
	 * delta, clamped between the stat's floor and 99. A masters build closes only when submission
	 * reports success, a custom build submits only for the same event during setup, and an unknown
	 * mode submits nothing.
	 */
	public boolean handleClick(int x, int y, int press, int release, int click) {
		if (!isActive()) return false;
		recalculateBuild(); layoutRects();
		if (!isClickRelease(press, release, click)) return true;
		if (hitsRect(closeRect, x, y)) { active = false; return true; }
		for (int index = 0; index < stepRects.length; ++index) {
			if (!hitsRect(stepRects[index], x, y)) continue;
			int stat = index / 4; int delta = STEP_DELTAS[index % 4];
			if (stat == 0) pendingAttack = clampToFloor(pendingAttack + delta, floorAttack);
			else if (stat == 1) pendingDefence = clampToFloor(pendingDefence + delta, floorDefence);
			else pendingStrength = clampToFloor(pendingStrength + delta, floorStrength);
			recalculateBuild(); return true;
		}
		if (legal && hitsRect(confirmRect, x, y)) {
			if ("masters".equals(mode)) { if (!ownerView.isEmpty() && client.submitMastersBuild(ownerView, pendingAttack, pendingStrength, pendingDefence)) active = false; }
			else if ("guild".equals(mode)) { client.submitGuildBuild(pendingAttack, pendingStrength, pendingDefence); active = false; }
			else if ("custom".equals(mode)) { if (customBuild && currentEvent != null && currentEvent.isSameEvent(customDescriptor) && isSetupPhase()) { client.sendCommand(currentEvent.buildCommand(pendingAttack, pendingStrength, pendingDefence)); active = false; } }
			else if (mode.isEmpty() || "staker".equals(mode) || "unrestricted61".equals(mode)) { client.submitStakeKingBuild(pendingAttack, pendingStrength, pendingDefence); active = false; }
		}
		return true;
	}

	/**
	 * Returns false when no review exists or the bar was not laid out this frame; a click inside
	 * the bar but off both buttons is still consumed.
	 */
	public boolean handleBarClick(int x, int y) {
		if (!client.hasFightReview() || fightBarRect[2] == 0) return false;
		if (hitsRect(dismissRect, x, y)) { client.getFightReview().dismiss(); return true; }
		if (hitsRect(reviewRect, x, y)) { client.openFightReview(); return true; }
		return hitsRect(fightBarRect, x, y);
	}

	/**
	 * Mirrors the drawing conditions for the rankings button and also needs a nonzero width from
	 * this frame's layout.
	 */
	public boolean handleRankingsClick(int x, int y) {
		if (!isOverlayShown() || unrestricted || customBuild || isFighterInFight() || active || client.getRankings() == null || !client.getRankings().isLoaded() || !client.canShowRankings() || rankingsRect[2] <= 0 || !UiTheme.containsPoint(rankingsRect[0], rankingsRect[1], rankingsRect[2], rankingsRect[3], x, y)) return false;
		client.openRankings(combatGoal); return true;
	}

	/**
	 * Custom descriptors are ignored until the ack arrives, and a repeat of the current event that
	 * is not newer is dropped. A different event closes a custom editor and forces defaults to be
	 * applied again.
	 */
	public boolean handleServerMessage(String payload) {
		if (payload == null) return false;
		if (payload.startsWith("@vsarena@stakeking-custom:")) {
			if ("@vsarena@stakeking-custom:v1|ack".equals(payload)) { customAcked = true; return true; }
			StakeKingEvent event = StakeKingEvent.parse(payload);
			if (!customAcked || event == null) return true;
			if (event.isSameEvent(customDescriptor) && !event.isNewerThan(customDescriptor)) return true;
			if (!event.isSameEvent(customDescriptor)) { if ("custom".equals(mode)) active = false; defaultsApplied = false; customBuild = false; }
			customDescriptor = event;
			return true;
		}
		if (!payload.startsWith("@vsarena@stakeking:v1|")) return false;
		// 22 is the length of the v1 prefix, and splitting with -1 keeps empty fields so indexes
		// stay fixed.
		String[] parts = payload.substring(22).split("\\|", -1);
		if (parts.length == 0) return true;
		if ("clear".equals(parts[0])) { reset(); return true; }
		// State fields are: 1 phase, 2 step, 3 lock seconds, 4 fighter state, 5 to 9 the attack,
		// strength, defence, hitpoints and combat preferences, 10 ready, 11 queue position, 12
		// opponent, then optional override text, combat goal, and all-stats, bare-fists and
		// unrestricted flags. More than 18 fields marks a custom event, which must match the
		// current descriptor.
		if ("state".equals(parts[0]) && parts.length >= 13) {
			boolean custom = parts.length > 18;
			if (custom && (!customAcked || customDescriptor == null || !customDescriptor.matchesState(parts))) return true;
			// Switching between custom and standard events reruns applyPendingDefaults and closes
			// an editor built for the old kind.
			if (customBuild != custom) { defaultsApplied = false; if ("custom".equals(mode)) active = false; }
			customBuild = custom;
			phase = parts[1]; step = parts[2]; int serverLockSeconds = parseIntOr(parts[3], 0); fighterState = parts[4];
			attackPref = parseIntOr(parts[5], 0); strengthPref = parseIntOr(parts[6], 0); defencePref = parseIntOr(parts[7], 0);
			hitpointsPref = parseIntOr(parts[8], 0); combatPref = parseIntOr(parts[9], 0);
			ready = "1".equals(parts[10]);
			queuePosition = parseIntOr(parts[11], 0);
			opponentName = parts[12]; overrideText = parts.length > 13 ? parts[13] : "";
			combatGoal = customBuild ? customDescriptor.combatLevel : validTarget(parts.length > 14 ? parseIntOr(parts[14], 61) : 61);
			allStatsMode = customBuild ? customDescriptor.fixedBuild == 1 : (parts.length > 15 && "1".equals(parts[15]));
			bareFists = parts.length > 16 && "1".equals(parts[16]);
			// Unrestricted applies only to a plain combat 61 event without all-stats or bare
			// fists, and a change in it also reapplies defaults.
			boolean nextUnrestricted = combatGoal == 61 && !allStatsMode && !bareFists && parts.length > 17 && "1".equals(parts[17]);
			if (unrestricted != nextUnrestricted) { defaultsApplied = false; if (mode.isEmpty() || "unrestricted61".equals(mode)) active = false; }
			unrestricted = nextUnrestricted;
			// Lock seconds become an absolute deadline so the countdown keeps running between
			// messages.
			lockDeadline = serverLockSeconds > 0 ? System.currentTimeMillis() + serverLockSeconds * 1000L : 0L;
			stateReceivedAt = System.currentTimeMillis();
		}
		return true;
	}
}
