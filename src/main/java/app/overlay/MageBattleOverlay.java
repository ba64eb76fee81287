/*
 * Mirrors a server-driven Mage Battles event on the client screen. handleServerMessage takes chat
 * lines that carry PREFIX, splits them on '|', checks every field, and writes the result into the
 * mutable match fields. drawOverlay reads those fields each frame to paint a status bar and a
 * centred countdown, and it resets itself once a result expires or the state goes stale.
 * drawChooser and drawWelcomePanel paint the god picker and the briefing card. The layout methods
 * fill shared int[4] bounds arrays (x, y, width, height) that both drawing and hit tests read, so
 * layout must run before any hover check in the same frame.
 */
package app.overlay;

import java.util.Locale;

import app.history.Layout;
import app.history.UiTheme;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;
import data.Definitions;
import model.ItemDefinition;

public final class MageBattleOverlay {
	/**
	 * Marker that every event message must start with; the rest is split on '|', which is why
	 * cleanText rejects that character in text fields.
	 */
	private static final String PREFIX = "@vsarena@magebattle:v1|";
	/**
	 * Menu option texts in the exact order matchesGodMenuOptions compares them; index 3 is the
	 * same value drawChooser returns for its NOT NOW button.
	 */
	private static final String[] GOD_LABELS = {
		"Zamorak - Flames of Zamorak",
		"Guthix - Claws of Guthix",
		"Saradomin - Saradomin Strike",
		"Not now"
	};
	/**
	 * GOD_NAMES, GOD_TAGLINES and both id tables are indexed by the value godIndex returns (0
	 * zamorak, 1 guthix, 2 saradomin), so their orders must stay aligned.
	 */
	private static final String[] GOD_NAMES = {"ZAMORAK", "GUTHIX", "SARADOMIN"};
	private static final String[] GOD_TAGLINES = {
		"Flames of Zamorak", "Claws of Guthix", "Saradomin Strike"
	};
	/**
	 * Passed to drawSpriteSafely as item definition ids; the left sprite of each pair comes from
	 * GOD_ARTWORK_IDS and the right one from GOD_ICON_IDS.
	 */
	private static final int[] GOD_ARTWORK_IDS = {1216, 1217, 1218};
	private static final int[] GOD_ICON_IDS = {1213, 1215, 1214};

	private final GameClient client;

	/**
	 * Null means no event is shown; drawOverlay, isActive and isRivalPair all check it.
	 */
	private String matchId;
	private String phase = "closed";
	private String fightPhase = "none";
	private String prizeText = "";
	private String playerStatus = "none";
	private String godName = "none";
	private String chargeState = "hidden";
	private int round;
	private String roundLabel = "";
	private int queueMin;
	private int queueMax;
	private String matchStatus = "pending";
	private String fighterOne = "";
	private String fighterTwo = "";
	private int mageCount;
	private int entrantCount;
	private int maxEntrants = 16;
	private String winnerText = "";
	/**
	 * Wall-clock millisecond times where zero means unset: countdownEnd feeds remainingSeconds,
	 * fightStart times the one-second FIGHT! banner, resultExpiry ends the winner display, and
	 * lastStateTime drives the 30-second stale check.
	 */
	private long countdownEnd;
	private long fightStart;
	private long resultExpiry;
	private long lastStateTime;
	/**
	 * Set together by applyBriefing; ackMatchId outlives clearBriefingFields, so a match can be
	 * briefed only once until resetBriefing runs.
	 */
	private String briefingMatchId;
	private String briefingGod;
	private String ackMatchId;
	private boolean synced;

	/**
	 * Each bounds array holds x, y, width, height; layoutTopBar and layoutPanels overwrite them,
	 * and isHovered treats a zero width or height as no hit.
	 */
	private final int[] topBarBounds = new int[4];
	private final int[] panelBounds = new int[4];
	private final int[] emblemBounds = new int[4];
	private final int[][] godSlotBounds = {
		new int[4], new int[4], new int[4]
	};
	private final int[] notNowBounds = new int[4];
	private boolean compactLayout;

	public MageBattleOverlay(final GameClient clientInstance) {
		this.client = clientInstance;
	}

	private static boolean isCompactScreen() {
		// Touch devices that are not in desktop mode get the stacked layout, taller buttons and
		// 48-pixel hit areas.
		return ClientConfig.isTouchDevice() && !ClientConfig.isDesktopMode();
	}

	private int remainingSeconds() {
		if (countdownEnd <= 0L) {
			return 0;
		}
		// Rounds up to whole seconds so a partial second still counts: 1500 ms left gives (1500 +
		// 999) / 1000 = 2, 1 ms gives 1, and any past deadline gives 0.
		return (int) Math.max(0L,
			(countdownEnd - System.currentTimeMillis() + 999L) / 1000L);
	}

	private String headerText() {
		// The winner check comes first because applyResult sets playerStatus to "winner" after
		// reset has left godName at "none"; otherwise the god is prefixed, so "zamorak" with
		// "fighter" gives "ZAMORAK - FIGHTER".
		if ("winner".equals(playerStatus)) {
			return "WINNER";
		}
		final String status = playerStatus.toUpperCase(Locale.ROOT);
		if ("none".equals(godName)) {
			return status;
		}
		return godName.toUpperCase(Locale.ROOT) + " - " + status;
	}

	private String titleText() {
		// Prefers the server's round label, then a numbered round, then the phase name with
		// underscores turned into spaces, so "between_rounds" reads "between rounds".
		if (roundLabel.length() > 0) {
			return roundLabel;
		}
		if (round > 0) {
			return "Round " + round;
		}
		return phase.replace('_', ' ');
	}

	private void layoutTopBar() {
		// Caps the bar at 260 pixels and keeps it at least 1 wide, so a very narrow game view
		// never yields a zero or negative width.
		final int width = Math.min(260,
			Math.max(1, client.getGameWidth() - 16));
		// The bar is 40 tall when drawOverlay will add its second text row at y + 32, and 24
		// otherwise; both decisions use hasActiveStatus, so they always agree.
		final int height = hasActiveStatus() ? 40 : 24;
		final int left = Layout.overlayLeft(
			client.getGameWidth(), width);
		setBounds(topBarBounds, left, client.getTopOverlayY(), width, height);
	}

	private boolean hasActiveStatus() {
		return "signup".equals(phase) || "winner".equals(phase)
			|| winnerText.length() > 0 || "countdown".equals(fightPhase);
	}

	private String subtitleText() {
		if ("winner".equals(phase)) {
			return winnerText;
		}
		if ("signup".equals(phase)) {
			return entrantCount + " / " + maxEntrants + " entrants";
		}
		if (fighterOne.length() > 0 || fighterTwo.length() > 0) {
			// An empty side means a bye, so an empty fighterOne gives "BYE: " plus fighterTwo,
			// while two names give "one vs two".
			final String matchup = fighterOne.length() == 0
				? "BYE: " + fighterTwo
				: fighterTwo.length() == 0
					? "BYE: " + fighterOne
					: fighterOne + " vs " + fighterTwo;
			// Appends the time left only while a deadline is running; 75 seconds adds "  1:15".
			final String countdown = remainingSeconds() > 0
				? "  " + formatMmSs(remainingSeconds()) : "";
			return titleText() + " - " + matchup + countdown;
		}
		return titleText() + (mageCount > 0
			? " - " + mageCount + " mages remain" : "");
	}

	private String hintText() {
		// The checks are ordered: signup overrides everything, then player status decides, and
		// fighters see the combat-locked hint only during the countdown phase.
		if ("signup".equals(phase)) {
			return "Signup closes in " + formatMmSs(remainingSeconds());
		}
		if ("eliminated".equals(playerStatus)) {
			return "Eliminated - watching from the lower gallery";
		}
		if ("waiting".equals(playerStatus)) {
			return "Waiting in the gallery for your next match";
		}
		if ("fighter".equals(playerStatus) && "countdown".equals(fightPhase)) {
			return "Charge now - combat is locked";
		}
		if ("fighter".equals(playerStatus)) {
			return "God spell, staff melee, Charge, and Sharks";
		}
		return phase.replace('_', ' ');
	}

	private static String cleanText(final String text, final int minimum,
			final int maximum) {
		// Accepts only printable ASCII from space to tilde, excluding '|'. A null, any other
		// character, or a length outside the inclusive range returns null, which applyState and
		// applyResult treat as a rejected message. A minimum of 0 lets empty fields, such as a
		// missing fighter, pass.
		if (text == null || text.length() < minimum || text.length() > maximum) {
			return null;
		}
		for (int index = 0; index < text.length(); index++) {
			final char character = text.charAt(index);
			if (character < 0x20 || character > 0x7e || character == '|') {
				return null;
			}
		}
		return text;
	}

	private static String cleanId(final String text, final int minimum,
			final int maximum) {
		// Ids may contain only ASCII letters, digits, '-' and '_'; anything else returns null.
		if (text == null || text.length() < minimum || text.length() > maximum) {
			return null;
		}
		for (int index = 0; index < text.length(); index++) {
			final char character = text.charAt(index);
			final boolean valid = character >= 'a' && character <= 'z'
				|| character >= 'A' && character <= 'Z'
				|| character >= '0' && character <= '9'
				|| character == '-' || character == '_';
			if (!valid) {
				return null;
			}
		}
		return text;
	}

	private static int parseIntInRange(final String text, final int minimum,
			final int maximum) {
		// Returns -1 for null or non-numeric text and for values outside the inclusive range.
		// Every caller uses a minimum of 0 or more, so -1 can never be a valid result.
		try {
			final int value = Integer.parseInt(text);
			if (value >= minimum && value <= maximum) {
				return value;
			}
		} catch (final RuntimeException ignored) {
		}
		return -1;
	}

	private static String pickAllowed(final String value,
			final String... allowedValues) {
		// Returns the input only when it equals one of the allowed strings; null or any other
		// value gives null.
		for (final String allowedValue : allowedValues) {
			if (allowedValue.equals(value)) {
				return value;
			}
		}
		return null;
	}

	private void resetBriefing() {
		// Unlike clearBriefingFields, this also clears ackMatchId, so a later match can accept a
		// fresh briefing.
		clearBriefingFields();
		ackMatchId = null;
	}

	private static void setBounds(
			final int[] bounds, final int x, final int y,
			final int width, final int height) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;
	}

	private boolean isHovered(
			final int[] bounds, final int mouseX, final int mouseY) {
		// Zero-sized bounds, such as arrays that were never laid out, never register a hit.
		if (bounds[2] <= 0 || bounds[3] <= 0) {
			return false;
		}
		// On compact screens, small targets are enlarged to at least 48px
		// around their centre.
		if (isCompactScreen() && (bounds[2] < 48 || bounds[3] < 48)) {
			// A 20 by 20 box at (100, 50) grows to a 48 by 48 target at (86, 36), which keeps the
			// same centre.
			final int width = Math.max(48, bounds[2]);
			final int height = Math.max(48, bounds[3]);
			final int x = bounds[0] + bounds[2] / 2 - width / 2;
			final int y = bounds[1] + bounds[3] / 2 - height / 2;
			return UiTheme.containsPoint(x, y, width, height, mouseX, mouseY);
		}
		return UiTheme.containsPoint(
			bounds[0], bounds[1], bounds[2], bounds[3], mouseX, mouseY);
	}

	private int drawChargeBadge(final Graphics graphics, final String statusText) {
		// Only fighters see the badge, and only when the server sends a charge state other than
		// hidden.
		if (!"fighter".equals(playerStatus) || "hidden".equals(chargeState)) {
			return 0;
		}
		final boolean charged = "charged".equals(chargeState);
		final String text = charged ? "CHARGED!" : "NOT CHARGED!";
		final int color = charged ? UiTheme.successColor : UiTheme.alertColor;
		final int textWidth = graphics.textWidth(0, text);
		final int badgeWidth = textWidth + 10;
		// right is the left edge of the status text, which drawOverlay places 9 pixels in from the
		// bar's right side; the badge sits 6 pixels left of it, with 5 pixels of padding before
		// its text.
		final int right = topBarBounds[0] + topBarBounds[2]
			- graphics.textWidth(0, statusText) - 9;
		final int left = right - badgeWidth - 6;
		graphics.drawBoxAlpha(left, topBarBounds[1] + 4,
			badgeWidth, 15, color, 90);
		graphics.drawBoxEdge(left, topBarBounds[1] + 4, badgeWidth,
			15, color);
		graphics.drawString(text, right - badgeWidth - 1,
			topBarBounds[1] + 16, color, 0);
		// Returns the badge width plus its 6-pixel gap, so drawOverlay can reserve that much space
		// before fitting the subtitle.
		return textWidth + 16;
	}

	private void drawCountdown(final Graphics graphics) {
		final long now = System.currentTimeMillis();
		// FIGHT! shows only during the first 1000 ms after applyState saw the fight phase turn
		// live, because later live states do not move fightStart.
		final boolean fightNow = "live".equals(fightPhase)
			&& now - fightStart <= 1000L;
		if (!"countdown".equals(fightPhase) && !fightNow) {
			return;
		}
		final int seconds = remainingSeconds();
		// During the countdown the number never drops below 1, so the last moment before live
		// shows 1 rather than 0; the deadline comes from the same seconds field that applyState
		// uses for signup.
		final String text = fightNow ? "FIGHT!" : String.valueOf(Math.max(1, seconds));
		final int width = fightNow ? 142 : 92;
		// Centres the box horizontally; the 54-pixel box spans from top - 22 to top + 32.
		final int left = (client.getGameWidth() - width) / 2;
		final int top = (client.getGameHeight() - 54) / 2;
		graphics.drawBoxAlpha(left, top - 22, width, 54,
			UiTheme.panelFillColor, 185);
		graphics.drawBoxEdge(left, top - 22, width, 54,
			UiTheme.borderColor);
		graphics.drawBoxEdge(left + 2, top - 20, width - 4, 50,
			UiTheme.innerBorderColor);
		graphics.drawCenteredString(client.getGameWidth() / 2, text,
			fightNow ? UiTheme.successColor : UiTheme.highlightColor, 0, 5, top + 14);
	}

	public void drawOverlay() {
		// Nothing draws without the custom UI flag or a current match.
		if (!ClientConfig.C_CUSTOM_UI || client == null || matchId == null) {
			return;
		}
		final long now = System.currentTimeMillis();
		// Both expiry checks run before any drawing, so an expired result or stale state is
		// cleared on that frame instead of being painted once more.
		if (resultExpiry > 0L && now > resultExpiry) {
			reset();
			return;
		}
		// A spectator with no player status whose last state is over 30 seconds old is dropped;
		// fighters, waiting players and the winner display are kept.
		if (lastStateTime > 0L && "none".equals(playerStatus)
				&& !"winner".equals(phase) && now - lastStateTime > 30_000L) {
			reset();
			return;
		}
		// Layout runs every frame because the game size and hasActiveStatus can change between
		// frames.
		layoutTopBar();
		final Graphics graphics = client.getSurface();
		UiTheme.drawPanel(graphics, topBarBounds[0], topBarBounds[1],
			topBarBounds[2], topBarBounds[3], 168);
		final int accent = "fighter".equals(playerStatus) ? UiTheme.alertColor
			: "eliminated".equals(playerStatus) ? UiTheme.mutedTextColor
				: UiTheme.highlightColor;
		graphics.drawBoxAlpha(topBarBounds[0] + 2, topBarBounds[1] + 2,
			3, topBarBounds[3] - 4, accent, 200);

		final String status = headerText();
		// statusWidth covers the status text, its 9-pixel right margin and any charge badge, so
		// the subtitle gets the bar width minus 18 pixels of side padding minus that reserved
		// space.
		final int statusWidth = graphics.textWidth(0, status) + 9
			+ drawChargeBadge(graphics, status);
		graphics.drawString(status,
			topBarBounds[0] + topBarBounds[2] - graphics.textWidth(0, status) - 9,
			topBarBounds[1] + 15, accent, 0);

		final String subtitle = truncateToWidth(graphics, subtitleText(),
			topBarBounds[2] - 18 - statusWidth, 0);
		graphics.drawString(subtitle, topBarBounds[0] + 9,
			topBarBounds[1] + 15, UiTheme.textColor, 0);

		// The second row follows the phase: the winner line, then signup with the prize and time
		// left, then any winner text, and otherwise the hint from hintText.
		final String secondary = "winner".equals(phase)
			? "Prize delivered safely"
			: "signup".equals(phase)
				? "Prize: " + prizeText + " - closes in " + formatMmSs(remainingSeconds())
				: winnerText.length() > 0 ? winnerText : hintText();
		if (hasActiveStatus()) {
			final String secondaryText = truncateToWidth(graphics, secondary,
				topBarBounds[2] - 18, 0);
			graphics.drawString(secondaryText, topBarBounds[0] + 9,
				topBarBounds[1] + 32, UiTheme.mutedTextColor, 0);
		}
		// Drawn last so the countdown box sits over the bar.
		drawCountdown(graphics);
	}

	/**
	 * Restores every field to its declared starting value, including maxEntrants 16, and clears
	 * the sync and briefing state.
	 */
	public void reset() {
		matchId = null;
		phase = "closed";
		fightPhase = "none";
		prizeText = "";
		playerStatus = "none";
		godName = "none";
		chargeState = "hidden";
		round = 0;
		roundLabel = "";
		queueMin = 0;
		queueMax = 0;
		matchStatus = "pending";
		fighterOne = "";
		fighterTwo = "";
		mageCount = 0;
		entrantCount = 0;
		maxEntrants = 16;
		winnerText = "";
		countdownEnd = 0L;
		fightStart = 0L;
		resultExpiry = 0L;
		lastStateTime = 0L;
		resetSync();
		compactLayout = false;
		resetBriefing();
	}

	public void resetSync() {
		synced = false;
	}

	// Ignores input until all three states read zero once; afterwards
	// reports whether the first non-zero state is 1.
	boolean isSynced(final int firstPacketFrame,
			final int secondPacketFrame, final int thirdPacketFrame) {
		// Input is ignored until all three values have been zero together, so a press still held
		// when the chooser first draws is not read as a choice.
		if (!synced) {
			if (firstPacketFrame == 0 && secondPacketFrame == 0
					&& thirdPacketFrame == 0) {
				synced = true;
			}
			return false;
		}
		// Only the first non-zero value is compared; later arguments matter only when the earlier
		// ones are zero.
		final int frame = firstPacketFrame != 0 ? firstPacketFrame
			: secondPacketFrame != 0 ? secondPacketFrame
			: thirdPacketFrame;
		return frame == 1;
	}

	public boolean isRivalPair(
			final String firstName, final String secondName) {
		// Requires an active match with a live or sudden-death fight in which this player fights.
		// The two names must differ and must match fighterOne and fighterTwo in either order,
		// ignoring case.
		return matchId != null && "fighter".equals(playerStatus)
			&& "active".equals(matchStatus)
			&& ("live".equals(fightPhase)
				|| "sudden_death".equals(fightPhase))
			&& firstName != null && secondName != null
			&& !firstName.equalsIgnoreCase(secondName)
			&& (fighterOne.equalsIgnoreCase(firstName)
				&& fighterTwo.equalsIgnoreCase(secondName)
				|| fighterTwo.equalsIgnoreCase(firstName)
					&& fighterOne.equalsIgnoreCase(secondName));
	}

	public void clearBriefingFields() {
		briefingMatchId = null;
		briefingGod = null;
	}

	public boolean isBriefingMessage(final String message) {
		// A chat line counts as the briefing only while the stored briefing still matches the
		// current match, god, signup phase and waiting status.
		return ClientConfig.C_CUSTOM_UI
			&& briefingMatchId != null && briefingGod != null
			&& briefingMatchId.equals(matchId)
			&& briefingGod.equals(godName)
			&& "signup".equals(phase)
			&& "waiting".equals(playerStatus)
			&& message != null
			&& message.startsWith("@yel@MAGE BATTLES BRIEFING@whi@");
	}

	public boolean isActive() {
		return matchId != null;
	}

	public boolean handleServerMessage(final String message) {
		// Messages without PREFIX return false so the caller handles them normally; every prefixed
		// message returns true, whether or not it parsed.
		if (message == null || !message.startsWith(PREFIX)) {
			return false;
		}
		// The limit of -1 keeps trailing empty fields, so empty values at the end still count
		// toward the exact field counts checked below.
		final String[] parts = message.substring(PREFIX.length())
			.split("\\|", -1);
		try {
		if (parts.length == 3 && "briefing".equals(parts[0])) {
			applyBriefing(parts);
			return true;
		}
		if (parts.length == 3 && "clear".equals(parts[0])) {
			// A clear also resets when no match is held, and "any" clears regardless of id.
			if (matchId == null || matchId.equals(parts[1])
					|| "any".equals(parts[1])) {
				reset();
			}
			return true;
		}
		// Unknown commands and wrong field counts fall through and are still reported as handled.
		if (parts.length == 7 && "result".equals(parts[0])) {
			applyResult(parts);
			return true;
		}
		if (parts.length == 22 && "state".equals(parts[0])) {
			applyState(parts);
		}
		} catch (final RuntimeException ignored) {
			// Malformed messages are swallowed.
		}
		return true;
	}

	private void applyState(final String[] parts) {
		// Every field is checked into a local first; if any one fails, the whole state is ignored
		// and no current field changes.
		final String nextMatchId = cleanId(parts[1], 2, 32);
		final String nextPhase = pickAllowed(parts[2], "signup", "staging", "active",
			"between_rounds", "finale");
		final String nextFightPhase = pickAllowed(parts[3], "none", "countdown", "live",
			"sudden_death", "claimed");
		final int revision = parseIntInRange(parts[4], 0, 65535);
		final int nextPrize = parseIntInRange(parts[5], 1, Integer.MAX_VALUE);
		final String nextPrizeText = cleanText(parts[6], 1, 48);
		final String nextPlayerStatus = pickAllowed(parts[7], "none", "waiting",
			"fighter", "eliminated");
		final String nextGodName = pickAllowed(parts[8], "none", "zamorak", "guthix",
			"saradomin");
		final int nextRound = parseIntInRange(parts[9], 0, 16);
		final String nextRoundLabel = cleanText(parts[10], 0, 32);
		final int nextQueueMin = parseIntInRange(parts[11], 0, 16);
		final int nextQueueMax = parseIntInRange(parts[12], 0, 16);
		final String nextMatchStatus = pickAllowed(parts[13], "pending", "active",
			"completed", "bye", "walkover", "empty");
		final String nextFighterOne = cleanText(parts[14], 0, 24);
		final String nextFighterTwo = cleanText(parts[15], 0, 24);
		final int nextMageCount = parseIntInRange(parts[16], 0, 16);
		final int signupSeconds = parseIntInRange(parts[17], 0, 600);
		final String nextWinnerText = cleanText(parts[18], 0, 80);
		final int nextEntrantCount = parseIntInRange(parts[19], 0, 16);
		final int nextMaxEntrants = parseIntInRange(parts[20], 2, 16);
		final String nextChargeState = pickAllowed(parts[21], "hidden", "not_charged",
			"charged");
		// Besides nulls and -1 values, this also rejects a queue minimum above its maximum and an
		// entrant count above the entrant cap.
		if (nextMatchId == null || nextPhase == null || nextFightPhase == null
				|| revision < 0 || nextPrize < 1 || nextPrizeText == null
				|| nextPlayerStatus == null || nextGodName == null
				|| nextRound < 0 || nextRoundLabel == null || nextQueueMin < 0
				|| nextQueueMax < 0 || nextQueueMin > nextQueueMax
				|| nextMatchStatus == null || nextFighterOne == null
				|| nextFighterTwo == null || nextMageCount < 0
				|| signupSeconds < 0 || nextWinnerText == null
				|| nextEntrantCount < 0 || nextMaxEntrants < 2
				|| nextEntrantCount > nextMaxEntrants
				|| nextChargeState == null) {
			return;
		}
		// A different match id drops the old match's briefing and acknowledgement before the new
		// state is stored.
		if (matchId != null && !matchId.equals(nextMatchId)) {
			resetBriefing();
		}
		// Because || binds tighter than ?:, this is true only when the stored phase is not live
		// and the incoming one is, so repeated live states keep the original fightStart.
		final boolean fightBecameLive = "live".equals(fightPhase)
			|| !"live".equals(nextFightPhase) ? false : true;
		matchId = nextMatchId;
		phase = nextPhase;
		fightPhase = nextFightPhase;
		prizeText = nextPrizeText;
		playerStatus = nextPlayerStatus;
		godName = nextGodName;
		chargeState = nextChargeState;
		round = nextRound;
		roundLabel = nextRoundLabel;
		queueMin = nextQueueMin;
		queueMax = nextQueueMax;
		matchStatus = nextMatchStatus;
		fighterOne = nextFighterOne;
		fighterTwo = nextFighterTwo;
		mageCount = nextMageCount;
		entrantCount = nextEntrantCount;
		maxEntrants = nextMaxEntrants;
		winnerText = nextWinnerText;
		// The seconds value is counted from arrival: 90 gives a deadline 90 000 ms from now, and 0
		// clears the deadline so remainingSeconds returns 0.
		countdownEnd = signupSeconds > 0
			? System.currentTimeMillis() + signupSeconds * 1000L : 0L;
		if (fightBecameLive) {
			fightStart = System.currentTimeMillis();
		}
		// Any valid state cancels a pending winner expiry and refreshes the stale timer that
		// drawOverlay checks.
		resultExpiry = 0L;
		lastStateTime = System.currentTimeMillis();
	}

	private void applyBriefing(final String[] parts) {
		final String nextMatchId = cleanId(parts[1], 2, 32);
		final String nextGod = pickAllowed(parts[2], "zamorak",
			"guthix", "saradomin");
		// A briefing is accepted only for the current match during signup, while the player is
		// waiting, with the god the state already sent, and only once per match id through
		// ackMatchId; a briefing that arrives before its state is dropped.
		if (nextMatchId == null || nextGod == null
				|| !nextMatchId.equals(matchId) || !"signup".equals(phase)
				|| !"waiting".equals(playerStatus) || !nextGod.equals(godName)
				|| nextMatchId.equals(ackMatchId)) {
			return;
		}
		briefingMatchId = nextMatchId;
		briefingGod = nextGod;
		ackMatchId = nextMatchId;
	}

	private void applyResult(final String[] parts) {
		final String nextMatchId = cleanId(parts[1], 2, 32);
		final String nextWinner = cleanText(parts[2], 1, 24);
		final int result = parseIntInRange(parts[3], 0, 65535);
		final int prize = parseIntInRange(parts[4], 1, Integer.MAX_VALUE);
		final String nextPrizeText = cleanText(parts[5], 1, 48);
		final String delivery = pickAllowed(parts[6], "delivered");
		// delivery must be exactly "delivered"; any other value rejects the whole result.
		if (nextMatchId == null || nextWinner == null || result < 0
				|| prize < 1 || nextPrizeText == null || delivery == null) {
			return;
		}
		// reset runs first so nothing from the match survives except the fields set below; godName
		// goes back to "none", which makes headerText show just WINNER.
		reset();
		matchId = nextMatchId;
		phase = "winner";
		playerStatus = "winner";
		prizeText = nextPrizeText;
		winnerText = nextWinner + " wins Mage Battles";
		// The winner display lasts 12 seconds, and drawOverlay resets once the clock passes it.
		resultExpiry = System.currentTimeMillis() + 12_000L;
	}

	private static String truncateToWidth(final Graphics graphics,
			final String text, final int availableWidth, final int fontId) {
		// Shortens the text from the end one character at a time until it fits with "..." added;
		// if nothing fits, the result is just "...", which may still be wider than availableWidth.
		if (graphics.textWidth(fontId, text) <= availableWidth) {
			return text;
		}
		int index = text.length();
		while (index > 0 && graphics.textWidth(fontId, text.substring(0, index) + "...")
				> availableWidth) {
			index--;
		}
		return text.substring(0, index) + "...";
	}

	private static String formatMmSs(final int seconds) {
		// Negative input shows as 0:00; 75 gives "1:15" and 5 gives "0:05".
		final int safeSeconds = Math.max(0, seconds);
		return safeSeconds / 60 + ":"
			+ (safeSeconds % 60 < 10 ? "0" : "") + safeSeconds % 60;
	}

	private static int godAccentColor(final int godIndex) {
		if (godIndex == 0) {
			return UiTheme.alertColor;
		}
		if (godIndex == 1) {
			return UiTheme.successColor;
		}
		return UiTheme.highlightColor;
	}

	private static int godIndex(final String god) {
		// Anything other than guthix or saradomin, including null or "none", maps to 0, so
		// drawWelcomePanel falls back to the first god's art when no briefing god is set.
		return "guthix".equals(god) ? 1 : "saradomin".equals(god) ? 2 : 0;
	}

	public int drawChooser() {
		// Layout runs before drawing and before the hit tests, so both use this frame's bounds.
		layoutPanels();
		final Graphics graphics = client.getSurface();
		final int mouseX = client.getMouseX();
		final int mouseY = client.getMouseY();
		graphics.drawBoxAlpha(0, 0, client.getGameWidth(), client.getGameHeight(),
			UiTheme.backdropColor, 138);
		PanelRenderer.drawFrame(graphics, panelBounds[0], panelBounds[1],
			panelBounds[2], panelBounds[3], "CHOOSE YOUR GOD",
			isHovered(emblemBounds, mouseX, mouseY));
		graphics.drawCenteredString(panelBounds[0] + panelBounds[2] / 2,
			"ONE RULESET. THREE LEGENDS. EQUAL POWER.",
			UiTheme.subtitleColor, 0, 0, panelBounds[1] + 41);
		for (int index = 0; index < godSlotBounds.length; index++) {
			drawGodCard(graphics, index, mouseX, mouseY);
		}
		PanelRenderer.drawButton(graphics, notNowBounds[0],
			notNowBounds[1], notNowBounds[2], notNowBounds[3],
			"NOT NOW", 1, false, false, mouseX, mouseY);
		// Returns Integer.MIN_VALUE for no choice, -1 for the emblem, 0 to 2 for a god card and 3
		// for NOT NOW; the emblem is tested first, so it wins where areas overlap.
		if (!isSynced(client.getMouseButtonClick(),
				client.getMouseButtonDown(), client.getLastMouseButtonDown())) {
			return Integer.MIN_VALUE;
		}
		if (isHovered(emblemBounds, mouseX, mouseY)) {
			return -1;
		}
		for (int index = 0; index < godSlotBounds.length; index++) {
			if (isHovered(godSlotBounds[index], mouseX, mouseY)) {
				return index;
			}
		}
		if (isHovered(notNowBounds, mouseX, mouseY)) {
			return 3;
		}
		return Integer.MIN_VALUE;
	}

	public boolean matchesGodMenuOptions(final int optionCount,
			final String[] optionTexts) {
		// Matches only a menu with exactly four options whose texts equal GOD_LABELS in order.
		if (!ClientConfig.C_CUSTOM_UI || optionCount != GOD_LABELS.length
				|| optionTexts == null || optionTexts.length < GOD_LABELS.length) {
			return false;
		}
		for (int index = 0; index < GOD_LABELS.length; index++) {
			if (!GOD_LABELS[index].equals(optionTexts[index])) {
				return false;
			}
		}
		return true;
	}

	public void drawWelcomePanel(final int[] panel, final int[] closeButton) {
		// Both arrays are read as x, y, width, height, so fewer than four entries skips drawing.
		if (panel == null || panel.length < 4
				|| closeButton == null || closeButton.length < 4) {
			return;
		}
		final Graphics graphics = client.getSurface();
		final int godIndex = godIndex(briefingGod);
		final int accent = godAccentColor(godIndex);
		final int center = panel[0] + panel[2] / 2;
		UiTheme.drawPanel(graphics, panel[0], panel[1],
			panel[2], panel[3], 168);
		graphics.drawBoxAlpha(panel[0] + 1, panel[1] + 1,
			panel[2] - 2, 23, UiTheme.headerColor, 190);
		graphics.drawLineHoriz(panel[0] + 2, panel[1] + 23,
			panel[2] - 4, UiTheme.borderColor);
		graphics.drawCenteredString(center, "WELCOME TO MAGE BATTLES",
			UiTheme.titleColor, 0, 4, panel[1] + 17);

		final int artworkY = panel[1] + 32;
		// The artwork takes a third of the panel width, clamped to 78..116, so a 300-pixel panel
		// gives 100; the text starts 12 pixels past it.
		final int artworkWidth = Math.min(116,
			Math.max(78, panel[2] / 3));
		drawSharkIcons(godIndex, panel[0] + 12, artworkY,
			artworkWidth, 66);
		final int textX = panel[0] + artworkWidth + 24;
		final int textWidth = panel[0] + panel[2] - 12 - textX;
		graphics.drawString(GOD_NAMES[godIndex], textX,
			artworkY + 19, accent, 4);
		graphics.drawString(truncateToWidth(graphics, GOD_TAGLINES[godIndex],
			textWidth, 1), textX, artworkY + 39,
			UiTheme.textColor, 1);
		graphics.drawString(truncateToWidth(graphics,
			"SAFE TEMPORARY LOADOUT", textWidth, 0),
			textX, artworkY + 57, UiTheme.successColor, 0);

		final String[] steps = {
			"Real stats, items, equipment, spells, and location restore safely.",
			"Cast Charge during the 15-second countdown.",
			"After GO: god spell, staff melee, and Sharks.",
			"12 Sharks arrive each match and unlock at GO.",
			"Wait upstairs. ::event leave restores and returns you."
		};
		final int firstY = panel[1] + 115;
		final int lastBottom = closeButton[1] - 5;
		// The space between the first row and the button is floored at 70, split into five rows
		// and clamped to 14..22: 80 pixels gives 16, 40 gives 14 and 200 gives 22.
		final int rowHeight = Math.max(14,
			Math.min(22, Math.max(70, lastBottom - firstY) / 5));
		for (int index = 0; index < steps.length; index++) {
			final int rowY = firstY + index * rowHeight;
			graphics.drawString(Integer.toString(index + 1),
				panel[0] + 15, rowY, accent, 1);
			graphics.drawString(truncateToWidth(graphics, steps[index],
				panel[2] - 45, 0), panel[0] + 34, rowY,
				index == 0 ? UiTheme.textColor : UiTheme.mutedTextColor, 0);
		}
		PanelRenderer.drawButton(graphics, closeButton[0],
			closeButton[1], closeButton[2], closeButton[3],
			"ENTER THE GALLERY", 1, false, false,
			client.getMouseX(), client.getMouseY());
	}

	private void layoutPanels() {
		final int panelWidth = Math.min(680,
			Math.max(1, client.getGameWidth() - 16));
		// The cards stack vertically when the compact flag is set, on compact screens, or when the
		// panel is narrower than 600 pixels.
		final boolean compact = compactLayout
			|| isCompactScreen() || panelWidth < 600;
		final int panelHeight = Math.min(compact ? 330 : 306,
			Math.max(1, client.getGameHeight() - 16));
		final int panelLeft = Layout.centeredLeft(
			client.getGameWidth(), panelWidth);
		final int panelTop = Layout.centeredTop(
			client.getGameHeight(), panelHeight, 8);
		setBounds(panelBounds, panelLeft, panelTop,
			panelWidth, panelHeight);
		setBounds(emblemBounds,
			PanelRenderer.offsetX(panelLeft, panelWidth),
			PanelRenderer.paddedOffset(panelTop), 20, 20);

		// The 48-pixel button on compact screens matches the hit size that isHovered enforces.
		final int closeHeight = isCompactScreen() ? 48 : 28;
		final int closeWidth = Math.min(180, panelWidth - 24);
		setBounds(notNowBounds,
			panelLeft + (panelWidth - closeWidth) / 2,
			panelTop + panelHeight - closeHeight - 8,
			closeWidth, closeHeight);
		final int cardsLeft = panelLeft + 10;
		final int cardsTop = panelTop + 50;
		final int cardsWidth = panelWidth - 20;
		final int cardsHeight = Math.max(1,
			notNowBounds[1] - cardsTop - 8);
		if (compact) {
			// Subtracts two 7-pixel gaps: a 330-pixel compact panel on a touch screen puts the
			// button top at panelTop + 274, which leaves 216 pixels for the cards and 67 per card.
			final int cardHeight = (cardsHeight - 14) / 3;
			for (int index = 0; index < 3; index++) {
				setBounds(godSlotBounds[index], cardsLeft,
					cardsTop + index * (cardHeight + 7),
					cardsWidth, cardHeight);
			}
		} else {
			// Subtracts 20 pixels of side margin and two 7-pixel gaps, so a 680-pixel panel gives
			// 215-pixel cards at offsets 10, 232 and 454.
			final int cardWidth = (panelWidth - 34) / 3;
			for (int index = 0; index < 3; index++) {
				setBounds(godSlotBounds[index],
					cardsLeft + index * (cardWidth + 7),
					cardsTop, cardWidth, cardsHeight);
			}
		}
	}

	private void drawGodCard(final Graphics graphics,
			final int godIndex, final int mouseX, final int mouseY) {
		final int[] bounds = godSlotBounds[godIndex];
		final boolean hovered = isHovered(bounds, mouseX, mouseY);
		final int accent = godAccentColor(godIndex);
		UiTheme.drawPanel(graphics, bounds[0], bounds[1],
			bounds[2], bounds[3], hovered ? 168 : 112);
		graphics.drawBoxAlpha(bounds[0] + 2, bounds[1] + 2, 3,
			bounds[3] - 4, accent, 200);
		// Cards shorter than 125 pixels use a row layout with the art on the left, which covers
		// the 67-pixel compact case; taller cards stack text, art and badge vertically.
		if (bounds[3] < 125) {
			drawSharkIcons(godIndex, bounds[0] + 8, bounds[1] + 7,
				78, bounds[3] - 14);
			// The art starts 8 pixels in and is 78 wide, so it ends at 86, and the text starts 8
			// pixels after that.
			final int textX = bounds[0] + 86 + 8;
			graphics.drawString(GOD_NAMES[godIndex], textX,
				bounds[1] + 20, hovered ? UiTheme.highlightColor : UiTheme.titleColor, 4);
			graphics.drawString(truncateToWidth(graphics, GOD_TAGLINES[godIndex],
				bounds[2] - 104, 1), textX, bounds[1] + 39, accent, 1);
			graphics.drawString(truncateToWidth(graphics,
				"Equal power - Charge for maximum damage",
				bounds[2] - 104, 0), textX, bounds[1] + 56,
				UiTheme.mutedTextColor, 0);
			return;
		}

		final int center = bounds[0] + bounds[2] / 2;
		graphics.drawCenteredString(center, GOD_NAMES[godIndex],
			hovered ? UiTheme.highlightColor : UiTheme.titleColor, 0, 4, bounds[1] + 22);
		graphics.drawCenteredString(center, GOD_TAGLINES[godIndex],
			accent, 0, 1, bounds[1] + 42);
		final int artworkY = bounds[1] + 51;
		drawSharkIcons(godIndex, bounds[0] + 12, artworkY,
			bounds[2] - 24, 70);

		final String badge = "EQUAL POWER";
		final int badgeWidth = Math.min(bounds[2] - 28,
			graphics.textWidth(0, badge) + 18);
		final int badgeX = bounds[0] + (bounds[2] - badgeWidth) / 2;
		final int badgeY = bounds[1] + 129;
		graphics.drawBoxAlpha(badgeX, badgeY, badgeWidth,
			17, UiTheme.badgeFillColor, 200);
		graphics.drawRect(badgeX, badgeY, badgeWidth,
			17, accent);
		graphics.drawCenteredString(center, badge, accent, 0, 0, bounds[1] + 141);
		graphics.drawCenteredString(bounds[0] + bounds[2] / 2,
			"God staff + matching cape", UiTheme.textColor, 0,
			0, bounds[1] + 165);
		graphics.drawCenteredString(bounds[0] + bounds[2] / 2,
			"Charge for maximum damage", UiTheme.mutedTextColor, 0,
			0, bounds[1] + 182);
		// The footer line and the ENTER AS caption need a card at least 210 pixels tall, since
		// they sit 27 and 10 pixels above its bottom.
		if (bounds[3] >= 210) {
			graphics.drawLineHoriz(bounds[0] + 10,
				bounds[1] + bounds[3] - 27,
				bounds[2] - 20, UiTheme.dividerColor);
			graphics.drawCenteredString(bounds[0] + bounds[2] / 2,
				"ENTER AS " + GOD_NAMES[godIndex],
				hovered ? UiTheme.highlightColor : accent, 0, 0,
				bounds[1] + bounds[3] - 10);
		}
	}

	private void drawSharkIcons(final int godIndex, final int x,
			final int y, final int width, final int height) {
		// Splits the width into two equal halves with a 4-pixel gap, so a width of 78 gives two
		// 37-pixel sprites.
		final int artworkWidth = Math.max(1, (width - 4) / 2);
		drawSpriteSafely(GOD_ARTWORK_IDS[godIndex], x, y,
			artworkWidth, height);
		drawSpriteSafely(GOD_ICON_IDS[godIndex],
			x + artworkWidth + 4, y, artworkWidth, height);
	}

	private void drawSpriteSafely(final int itemId, final int x,
			final int y, final int spriteWidth, final int spriteHeight) {
		// Any RuntimeException from the lookup or the drawing skips only that sprite, so the rest
		// of the panel still draws.
		try {
			final ItemDefinition definition =
				Definitions.getItemDef(itemId);
			client.getSurface().drawSpriteClipping(
				client.getItemSpriteId(definition), x, y, spriteWidth,
				spriteHeight, definition.getPrimaryMask(), 0,
				definition.getSecondaryMask(), false, 0, 1);
		} catch (final RuntimeException ignored) {
			// Missing definitions or sprites are skipped.
		}
	}
}
