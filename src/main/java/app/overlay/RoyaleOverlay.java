/*
 * Turns "@vsroyale@" chat messages into state for a battle-royale round and an observer mode, then
 * draws a HUD panel, a screen tint, shaded danger tiles and a direction arrow from that state.
 * handleMessage is the only method that fills the round fields: observer messages set
 * observerState and updatedAt, and round messages set the phase, timers, zone centre, radius and
 * lastSeen. isActive and isObserving both expire VALID_MS after the last accepted message, so the
 * drawing and click methods check them again on each call. layoutHud rebuilds hudRect before each
 * use, and drawDangerTiles depends on isCornerVisible writing projected corners into the shared
 * edges arrays.
 */
package app.overlay;

import app.history.Layout;
import app.history.UiTheme;
import app.lighting.Collision;
import app.lighting.HeightField;
import math.Trig;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;
import orsc.Mob;

public final class RoyaleOverlay {
	/**
	 * Parsed with Phase.valueOf in handleMessage, so the phase text in a message must match these
	 * upper-case names exactly.
	 */
	public enum Phase { SIGNUP, COUNTDOWN, LIVE, RESULT }

	/**
	 * State older than this many milliseconds counts as absent in isActive and isObserving, so the
	 * overlay hides itself about 45 s after messages stop arriving.
	 */
	private static final long VALID_MS = 45000L;
	/**
	 * After the player closes the panel, OFFER messages that arrive within this window are dropped
	 * by handleMessage.
	 */
	private static final long WATCH_COOLDOWN_MS = 5000L;
	private static final int NONE = -1;

	private final GameClient game;
	/**
	 * Rebuilt by layoutHud before each read; hudBounds returns a copy of it rather than the array.
	 */
	private final int[] hudRect = new int[4]; // x, y, width, height
	/**
	 * Holds one of "NONE", "OFFER", "PENDING" or "WATCHING", the only values handleMessage
	 * accepts, and is compared by string equality throughout.
	 */
	private String observerState = "NONE";
	private String watchTarget = "";
	/**
	 * Time of the last accepted observer message; setting it to 0 makes isObserving false at once.
	 */
	private long updatedAt;
	private boolean suppressSend;
	private String lastCommand = "";
	private int actionCount;
	/**
	 * Absolute time before which OFFER messages are ignored; 0 means no cooldown is running.
	 */
	private long offerCooldown;
	private Phase phase = Phase.SIGNUP;
	private int fighters;
	private int totalFighters;
	private int zoneStage;
	/**
	 * Both deadlines are absolute times built from the relative seconds in a message; 0 means the
	 * deadline is unset.
	 */
	private long shrinkAt;
	private long roundEndAt;
	/**
	 * Sudden-death stage 0, 1 or 2 from message field 14; stage 2 marks every tile unsafe and
	 * hides both the arrow and the tile edges.
	 */
	private int suddenDeath;
	/**
	 * Set back from the receive time by the message's round seconds, so secondsUntil can count
	 * elapsed time upward.
	 */
	private long suddenDeathStart;
	private boolean inside = true;
	private int centreTiles;
	private String zoneSide = "-";
	private String statusText = "";
	/**
	 * NONE means no zone is known; hasCentre needs a non-negative centreX and zoneRadius before
	 * any tile or arrow is drawn.
	 */
	private int centreX = NONE;
	private int centreY = NONE;
	private int zoneRadius = NONE;
	/**
	 * Start of the 3-second fade-in of danger tiles; restarted when the radius changes or sudden
	 * death reaches stage 2.
	 */
	private long lastBlinkStart;
	/**
	 * Time the inside flag last changed; warningLevel ramps the tint from this moment.
	 */
	private long flipTime;
	private boolean lastInside = true;
	private long lastSeen;
	private boolean active;
	private int drawnTiles;
	private int drawnEdges;
	/**
	 * Scratch buffers, one per tile corner, that Collision.project fills in isCornerVisible;
	 * fillQuadAlpha and drawTileOutline then read slots 0 and 1 of each.
	 */
	private final int[][] edges = {new int[3], new int[3], new int[3], new int[3]};

	public RoyaleOverlay(GameClient game) {
		this.game = game;
	}

	public boolean isActive() {
		// Observer mode keeps the overlay active on its own; otherwise a round message must have
		// arrived within VALID_MS.
		return isObserving() || (active && System.currentTimeMillis() - lastSeen <= VALID_MS);
	}

	public boolean isObserving() {
		return !"NONE".equals(observerState) && System.currentTimeMillis() - updatedAt <= VALID_MS;
	}

	/**
	 * Sends nothing unless commandFor allows the action in the current observer state. For
	 * "close", the local state is cleared before sending, so the panel disappears at once whatever
	 * the server replies.
	 */
	public void sendCommand(String action) {
		String command = commandFor(action);
		if (command.isEmpty()) {
			return;
		}

		lastCommand = action;
		actionCount++;
		if ("close".equals(action)) {
			// Starts the cooldown so that an OFFER sent straight after closing does not reopen the
			// panel.
			offerCooldown = System.currentTimeMillis() + WATCH_COOLDOWN_MS;
			observerState = "NONE";
			watchTarget = "";
			updatedAt = 0L;
			active = false;
			zoneRadius = NONE;
		}
		// When suppressSend is set, the local changes above still happen but no chat command goes
		// out.
		if (!suppressSend && game != null) {
			game.sendChatCommand(command);
		}
	}

	/**
	 * Returns the chat command allowed for an action in the current state, or "" when it is not
	 * allowed. For example, in WATCHING "next" gives "royale next" and "watch" gives "". "close"
	 * becomes "royale leave" while watching or pending and "royale dismiss" otherwise.
	 * buttonBounds also relies on the empty result to hide buttons.
	 */
	public String commandFor(String action) {
		if (!isObserving()) {
			return "";
		}
		if (("watch".equals(action) && "OFFER".equals(observerState))
				|| ("next".equals(action) && "WATCHING".equals(observerState))
				|| ("leave".equals(action)
					&& ("WATCHING".equals(observerState) || "PENDING".equals(observerState)))) {
			return "royale " + action;
		}
		if ("close".equals(action)) {
			return "WATCHING".equals(observerState) || "PENDING".equals(observerState)
				? "royale leave" : "royale dismiss";
		}
		return "";
	}

	/**
	 * Returns true for any click inside the observer panel, including right clicks and clicks
	 * between buttons, and false outside it or when not observing. Only button 1 triggers actions,
	 * and the close box is checked first.
	 */
	public boolean handleClick(int mouseX, int mouseY, int mouseButton) {
		if (!isObserving() || game == null) {
			return false;
		}

		layoutHud();
		if (!pointInRect(hudRect, mouseX, mouseY)) {
			return false;
		}
		if (mouseButton != 1) {
			return true;
		}

		if (pointInRect(closeBounds(), mouseX, mouseY)) {
			sendCommand("close");
			return true;
		}

		// In OFFER only "watch" has a command, in PENDING only "leave", and in WATCHING both
		// "next" and "leave". The other buttons get zero rectangles, which pointInRect never
		// matches.
		for (String action : new String[] {"watch", "next", "leave"}) {
			int[] bounds = buttonBounds(action);
			if (pointInRect(bounds, mouseX, mouseY)) {
				sendCommand(action);
				return true;
			}
		}
		return true;
	}

	/**
	 * Buttons sit 52 px below the panel top with 8 px padding on each side. In WATCHING the row is
	 * split two-thirds and one-third: a panel width of 204 gives width 188 and first 125, so
	 * "next" is 121 wide and "leave" starts at x+125 with width 63.
	 */
	public int[] buttonBounds(String action) {
		if (!isObserving() || game == null || commandFor(action).isEmpty()) {
			return new int[] {0, 0, 0, 0};
		}

		layoutHud();
		int x = hudRect[0] + 8;
		int y = hudRect[1] + 52;
		int width = hudRect[2] - 16;
		if ("WATCHING".equals(observerState)) {
			int first = width * 2 / 3;
			return "next".equals(action)
				? new int[] {x, y, first - 4, 30}
				: new int[] {x + first, y, width - first, 30};
		}
		return new int[] {x, y, width, 30};
	}

	public int[] closeBounds() {
		if (!isObserving() || game == null) {
			return new int[] {0, 0, 0, 0};
		}
		layoutHud();
		return closeButtonRect(hudRect);
	}

	/**
	 * Unlike closeBounds, this works without an active observer, because layoutHud only needs the
	 * game.
	 */
	public int[] hudBounds() {
		if (game == null) {
			return new int[] {0, 0, 0, 0};
		}
		layoutHud();
		return new int[] {hudRect[0], hudRect[1], hudRect[2], hudRect[3]};
	}

	/**
	 * Restores the round and observer fields to their starting values; called when an "end"
	 * message arrives.
	 */
	public void reset() {
		active = false;
		observerState = "NONE";
		watchTarget = "";
		updatedAt = 0L;
		suppressSend = false;
		lastCommand = "";
		actionCount = 0;
		offerCooldown = 0L;
		phase = Phase.SIGNUP;
		fighters = 0;
		totalFighters = 0;
		zoneStage = 0;
		shrinkAt = 0L;
		roundEndAt = 0L;
		suddenDeath = 0;
		suddenDeathStart = 0L;
		inside = true;
		centreTiles = 0;
		zoneSide = "-";
		statusText = "";
		centreX = NONE;
		centreY = NONE;
		zoneRadius = NONE;
		lastBlinkStart = 0L;
		flipTime = 0L;
		lastInside = true;
		lastSeen = 0L;
	}

	public int secondsRemaining() {
		return secondsUntil(System.currentTimeMillis());
	}

	public int shrinkSeconds() {
		if (shrinkAt <= 0L) {
			return 0;
		}
		// Rounds up so the display reaches 0 only when the deadline passes: 1500 ms left gives
		// (1500+999)/1000 = 2 s.
		return (int)Math.max(0L, (shrinkAt - System.currentTimeMillis() + 999L) / 1000L);
	}

	public boolean shouldDrawArrow() {
		return suddenDeath != 2 && isOutsideZone();
	}

	public boolean isOutsideZone() {
		// Only a player in a live round with a formed zone can be outside it; observers never are.
		return !isObserving() && isActive() && phase == Phase.LIVE && !inside && zoneStage > 0;
	}

	public boolean isUnsafeTile(int x, int y) {
		if (!hasCentre()) {
			return false;
		}
		// Widening to long keeps the squares below from overflowing.
		long dx = (long)x - centreX;
		long dy = (long)y - centreY;
		// Compares squared distances so no square root is needed. With centre (100,100) and radius
		// 5, tile (104,103) gives 16+9 = 25, which is not above 25, so it is safe; tile (104,104)
		// gives 32 and is unsafe.
		return suddenDeath == 2 || dx * dx + dy * dy > (long)zoneRadius * zoneRadius;
	}

	public boolean hasCentre() {
		return isActive() && phase == Phase.LIVE && zoneStage > 0 && zoneRadius >= 0 && centreX >= 0;
	}

	/**
	 * Before the round is live it shows the centre distance and side; once live it shows, in order
	 * of priority, stage 2 of sudden death, a zone not yet formed, or inside/outside plus the
	 * shrink timer, with "final circle" when no shrink is pending.
	 */
	public String zoneStatus() {
		if (phase != Phase.LIVE) {
			return "Centre " + centreTiles + " tiles " + zoneSide;
		}
		if (suddenDeath == 2) {
			return "No safe tiles";
		}
		if (zoneStage == 0) {
			return "Zone forms in " + formatTime(shrinkSeconds());
		}
		String safety = inside ? "Inside" : "OUTSIDE " + zoneSide;
		int shrink = shrinkSeconds();
		return safety + (shrink > 0 ? " / shrink " + formatTime(shrink) : " / final circle");
	}

	/**
	 * Outside the zone the level rises from 0 to 1 over 3 s after the flip, so 1500 ms gives 0.5.
	 * Back inside it falls from 1 to 0 over 0.9 s, so 450 ms gives 0.5. A flipTime of 0 means no
	 * flip has happened, so the level stays 0.
	 */
	double warningLevel(long nowMillis) {
		if (isObserving() || !isActive() || phase != Phase.LIVE || zoneStage == 0) {
			return 0.0;
		}
		long elapsed = nowMillis - flipTime;
		return inside
			? (flipTime == 0L ? 0.0 : Math.max(0.0, 1.0 - elapsed / 900.0))
			: Math.min(1.0, Math.max(0L, elapsed) / 3000.0);
	}

	/**
	 * In live sudden death this counts elapsed seconds up from suddenDeathStart, capped at one
	 * day; otherwise it counts down to roundEndAt, rounding up. Example: a message at time T
	 * carrying 90 round seconds gives 100 s at T+10 s during sudden death.
	 */
	int secondsUntil(long nowMillis) {
		long seconds = suddenDeath > 0 && phase == Phase.LIVE
			? Math.min(86400L, Math.max(0L, (nowMillis - suddenDeathStart) / 1000L))
			: roundEndAt <= 0L ? 0L : Math.max(0L, (roundEndAt - nowMillis + 999L) / 1000L);
		return (int)seconds;
	}

	/**
	 * Returns true whenever the prefix matches, whether or not the payload is accepted, and false
	 * otherwise. The payload after the 10-character prefix is a list of pipe-separated fields
	 * beginning with "v1".
	 */
	public boolean handleMessage(String message) {
		if (message == null || !message.startsWith("@vsroyale@")) {
			return false;
		}
		// Messages that are too long are rejected before splitting.
		if (message.length() > 220) {
			return true;
		}
		// A limit of -1 keeps trailing empty fields, so "v1|observer|OFFER|" still splits into
		// four fields with an empty target.
		String[] item = message.substring(10).split("\\|", -1);
		if (item.length < 1 || !"v1".equals(item[0])) {
			return true;
		}
		if (item.length == 2 && "end".equals(item[1])) {
			reset();
			return true;
		}
		if (item.length >= 2 && "observer".equals(item[1])) {
			// A target name is required only for WATCHING: 1 to 12 letters, digits, underscores or
			// spaces. Every other state must carry an empty target.
			if (item.length == 4
					&& ("OFFER".equals(item[2]) || "PENDING".equals(item[2])
						|| "WATCHING".equals(item[2]) || "NONE".equals(item[2]))
					&& ("WATCHING".equals(item[2])
						? item[3].matches("[A-Za-z0-9_ ]{1,12}")
						: item[3].isEmpty())) {
				long now = System.currentTimeMillis();
				// An offer during the cooldown is ignored entirely and leaves the previous state
				// as it was.
				if ("OFFER".equals(item[2]) && now < offerCooldown) {
					return true;
				}
				observerState = item[2];
				watchTarget = item[3];
				updatedAt = now;
				if (!"OFFER".equals(observerState)) {
					offerCooldown = 0L;
				}
				suppressSend = false;
				// Leaving watch mode drops the zone, so no danger tiles are drawn until the next
				// round message.
				if (!"WATCHING".equals(observerState)) {
					active = false;
					zoneRadius = NONE;
				}
			}
			return true;
		}
		// Round messages need at least 11 fields; 14 fields add the centre and radius, and 15 add
		// the sudden-death stage.
		if (item.length < 11) {
			return true;
		}

		// Every field is parsed into a local variable before any field of the object changes.
		// Phase.valueOf, Integer.parseInt and parseRanged all throw IllegalArgumentException or a
		// subclass of it, so a single bad field rejects the whole message.
		try {
			Phase newPhase = Phase.valueOf(item[1]);
			int newFighters = parseRanged(item[2], 0, 99);
			int newTotal = parseRanged(item[3], 0, 99);
			int newStage = parseRanged(item[4], 0, 9);
			int shrinkSeconds = parseRanged(item[5], 0, 86400);
			int roundSeconds = parseRanged(item[6], 0, 86400);
			int inside = parseRanged(item[7], 0, 1);
			int centreTiles = parseRanged(item[8], 0, 999);
			String side = item[9];
			String status = item[10];
			if (!isDirection(side) || !isValidName(status)) {
				return true;
			}
			int newCentreX = NONE;
			int newCentreY = NONE;
			int newZoneRadius = NONE;
			if (item.length >= 14) {
				newCentreX = parseRanged(item[11], 0, 4096);
				newCentreY = parseRanged(item[12], 0, 4096);
				newZoneRadius = parseRanged(item[13], -1, 999);
			}
			int newSuddenDeath = item.length >= 15 ? parseRanged(item[14], 0, 2) : 0;

			long now = System.currentTimeMillis();
			// True only on the message that moves sudden death into stage 2, so the tile fade
			// restarts once.
			boolean blink = suddenDeath != 2 && newSuddenDeath == 2;
			suddenDeath = newSuddenDeath;
			// Recomputed on every round message; while sudden death is active the round seconds
			// are read as time already elapsed.
			suddenDeathStart = now - roundSeconds * 1000L;
			phase = newPhase;
			suppressSend = false;
			// Any phase other than LIVE ends observer mode.
			if (newPhase != Phase.LIVE) {
				observerState = "NONE";
				watchTarget = "";
				updatedAt = 0L;
			}
			fighters = newFighters;
			totalFighters = newTotal;
			zoneStage = newStage;
			// The long multiplier keeps seconds times 1000 from overflowing int; a value of 0
			// leaves the deadline unset.
			shrinkAt = shrinkSeconds > 0 ? now + shrinkSeconds * 1000L : 0L;
			roundEndAt = roundSeconds > 0 ? now + roundSeconds * 1000L : 0L;
			this.inside = inside == 1;
			this.centreTiles = centreTiles;
			zoneSide = side;
			statusText = status;
			centreX = newCentreX;
			centreY = newCentreY;
			// Restarts the fade-in so newly unsafe tiles appear gradually after the zone shrinks
			// or sudden death reaches stage 2.
			if (newZoneRadius != zoneRadius || blink) {
				lastBlinkStart = now;
			}
			zoneRadius = newZoneRadius;
			// Only a real change moves flipTime, so repeated messages do not restart the warning
			// ramp.
			if (this.inside != lastInside) {
				flipTime = now;
				lastInside = this.inside;
			}
			lastSeen = now;
			active = true;
		} catch (IllegalArgumentException ignored) {
			// Malformed or out-of-range fields leave the state unchanged.
		}
		return true;
	}

	/**
	 * The observer panel replaces the round HUD entirely. Otherwise the method draws the warning
	 * tint, the panel, an accent bar, a header with the timer, the zone line and a hint.
	 */
	public void draw() {
		if (!isActive() || game == null || game.getSurface() == null) {
			return;
		}
		layoutHud();
		if (isObserving()) {
			drawObserverPanel();
			return;
		}
		Graphics g = game.getSurface();
		long now = System.currentTimeMillis();
		double warning = warningLevel(now);
		if (warning > 0) {
			// The pulse (40 to 96) is scaled by the warning level, so at 0.5 the tint alpha swings
			// between 20 and 48.
			int alpha = (int)Math.round(pulse(now) * warning);
			if (alpha > 0) {
				g.fillRectAlpha(0, 0, Math.max(1, game.getScreenWidth()),
					Math.max(1, game.getScreenHeight()), 0x6A00A8, alpha);
			}
		}

		int x = hudRect[0];
		int y = hudRect[1];
		int width = hudRect[2];
		int height = hudRect[3];
		if (ClientConfig.C_CUSTOM_UI) {
			UiTheme.drawGlassPanel(g, x, y, width, height, 168);
		} else {
			g.fillRectAlpha(x, y, width, height, UiTheme.voidBox, 168);
			g.drawRect(x, y, width, height, UiTheme.voidLine);
		}
		boolean danger = phase == Phase.LIVE && !inside;
		// Accent colour: good for the result, bad when live and outside the zone, gold otherwise.
		int edge = phase == Phase.RESULT ? UiTheme.good
			: danger ? UiTheme.bad : UiTheme.goldHot;
		g.fillRectAlpha(x + 2, y + 2, 3, height - 4, edge, 200);

		boolean live = phase == Phase.LIVE;
		String title = live ? "ROYALE " + fighters + "/" + totalFighters : "VOID ROYALE";
		int headerY = y + (live ? 14 : 15);
		String timer = timerText();
		int timerWidth = g.textWidth(1, timer);
		// The timer turns red during sudden death or in the last 30 s of a live round.
		int timerColor = phase == Phase.LIVE
			&& (suddenDeath > 0 || secondsRemaining() <= 30)
			? UiTheme.bad : UiTheme.textBody;
		// The title is trimmed to leave room for the timer and the margins.
		g.drawString(fitText(g, title, width - timerWidth - 26, 1),
			x + 11, headerY, edge, 1);
		g.drawString(timer, x + width - timerWidth - 10, headerY,
			timerColor, 1);
		g.drawHorizontalLine(x + 9, y + (live ? 19 : 21), width - 18, UiTheme.voidLine);

		int lineY = y + (live ? 31 : 35);
		// Phases other than LIVE get an extra status line, which is why layoutHud gives them a
		// taller panel.
		if (!live) {
			g.drawString(fitText(g, statusLine(), width - 22, 0),
				x + 11, lineY, UiTheme.textBody, 0);
			lineY += 13;
		}
		g.drawString(fitText(g, zoneStatus(), width - 22, 0),
			x + 11, lineY, danger ? UiTheme.bad : UiTheme.textBody, 0);
		g.drawHorizontalLine(x + 9, lineY + 4, width - 18, UiTheme.voidLine);
		// Status text from the server takes precedence over the default hint for the phase.
		String hint = fitText(g, statusText.isEmpty() ? hintText() : statusText,
			width - 22, 0);
		g.drawString(hint, x + 11, lineY + 17, edge, 0);
	}

	/**
	 * Shades each unsafe tile in a 45×45 square around the player that falls inside the 95×95
	 * local grid, then outlines its sides that face safe tiles. The counters are cleared first so
	 * they reflect only this call.
	 */
	public void drawDangerTiles() {
		drawnTiles = 0;
		drawnEdges = 0;
		if (!hasCentre() || game == null) {
			return;
		}
		HeightField heightField = game.getHeightField();
		Collision lighting = game.getCollision();
		Mob player = game.getLocalPlayer();
		Graphics g = game.getSurface();
		if (heightField == null || lighting == null || player == null || g == null) {
			return;
		}
		// Tiles fade in over 3 s from lastBlinkStart; nothing is drawn at elapsed time zero.
		double pulse = timeFraction(System.currentTimeMillis() - lastBlinkStart);
		if (pulse <= 0.0) {
			return;
		}
		int tile = game.getTileSize();
		int playerX = toTileX(player);
		int playerY = toTileY(player);
		// Drawing stops when the view's Y position and the zone centre give different integer
		// quotients by 944.
		boolean sectorVisible = (game.getPlaneOffset() + game.getRegionY()) / 944 == centreY / 944;
		if (!sectorVisible) {
			return;
		}
		// Fill alpha runs from 22 to 56 and edge alpha from 90 to 210 as the fade completes; the
		// shimmer adds up to 45 more, capped at 255.
		int fillAlpha = (int)Math.round(22 + 34 * pulse);
		int edgeAlpha = (int)Math.round(90 + 120 * pulse);
		int shimmer = (game.getFrameCounter() / 2) & 15;
		edgeAlpha = Math.min(255, edgeAlpha + shimmer * 3);
		for (int gx = playerX - 22; gx <= playerX + 22; gx++) {
			for (int gy = playerY - 22; gy <= playerY + 22; gy++) {
				if (!isUnsafeTile(gx, gy)) {
					continue;
				}
				int localX = gx - game.getRegionX();
				int localY = gy - game.getRegionY();
				if (localX < 0 || localY < 0 || localX >= 95 || localY >= 95) {
					continue;
				}
				// Corners run top-left, top-right, bottom-right, bottom-left, matching edgeMask's
				// bits 1, 2, 4 and 8 for the top, right, bottom and left sides.
				int left = localX * tile;
				int top = localY * tile;
				int right = (localX + 1) * tile;
				int bottom = (localY + 1) * tile;
				// Each corner is projected into edges[corner]; skip the tile if any corner fails.
				if (!isCornerVisible(lighting, heightField, 0, left, top)
						|| !isCornerVisible(lighting, heightField, 1, right, top)
						|| !isCornerVisible(lighting, heightField, 2, right, bottom)
						|| !isCornerVisible(lighting, heightField, 3, left, bottom)) {
					continue;
				}
				g.fillQuadAlpha(edges[0][0], edges[0][1],
					edges[1][0], edges[1][1],
					edges[2][0], edges[2][1],
					edges[3][0], edges[3][1],
					0x8A2BE2, fillAlpha);
				drawnTiles++;
				int dx = gx - centreX;
				int dy = gy - centreY;
				boolean sd2 = suddenDeath == 2;
				// Only sides facing a safe neighbour are outlined, which traces the circle's
				// boundary; in stage 2 no tile is safe, so no sides are drawn.
				int mask = sd2 ? 0 : edgeMask(dx, dy, zoneRadius);
				for (int edge = 0; edge < 4; ++edge) {
					if ((mask & (1 << edge)) == 0) {
						continue;
					}
					drawTileOutline(g, edges[edge], edges[(edge + 1) % 4], edgeAlpha);
					drawnEdges++;
				}
			}
		}
	}

	private boolean isCornerVisible(
			Collision lighting, HeightField heightField, int corner,
			int px, int pz) {
		// The projected point is written into edges[corner] at the negated ground elevation minus
		// 3; a false return makes the caller skip the tile.
		return lighting.project(px, -heightField.getElevation(px, pz) - 3, pz, edges[corner]);
	}

	/**
	 * Rotates the tile offset to the zone centre by the camera angle and draws a disc, an arrow
	 * pointing that way and the distance to the zone edge below the HUD.
	 */
	public void drawZoneArrow() {
		if (!shouldDrawArrow() || game == null || centreX < 0) {
			return;
		}
		Mob player = game.getLocalPlayer();
		Graphics g = game.getSurface();
		if (player == null || g == null) {
			return;
		}
		int playerX = toTileX(player);
		int playerY = toTileY(player);
		int dx = centreX - playerX;
		int dy = centreY - playerY;
		if (dx == 0 && dy == 0) {
			return;
		}
		int camera = game.cameraRotation & 255;
		// The 0–255 camera rotation becomes a reversed 0–1023 table index; the table is read at
		// angle and at angle+1024 for the two components.
		int angle = (1024 - camera * 4) & 1023;
		int sin = Trig.sinCos[angle];
		int cos = Trig.sinCos[angle + 1024];
		long scaledX = dx * 1024L;
		long scaledY = dy * 1024L;
		double screenX = ((long)cos * scaledX + (long)sin * scaledY) / 32768.0;
		double screenY = -((long)cos * scaledY - (long)sin * scaledX) / 32768.0;
		// Only the direction is used: dividing by the length cancels the fixed-point scale, and
		// the floor of 1.0 avoids dividing by zero.
		double length = Math.max(1.0, Math.sqrt(screenX * screenX + screenY * screenY));
		screenX /= length;
		screenY /= length;
		// Frames come in bands of 8, and every third band is skipped, so the arrow shows for 16
		// frames and hides for 8.
		int frame = (game.getFrameCounter() / 8) % 3;
		if (frame == 2) {
			return;
		}
		int cx = game.getScreenWidth() / 2;
		int cy = Math.max(hudRect[1] + hudRect[3],
			Layout.topOffset(8, game.getTopInset())) + 22;
		// ((counter/3)&3)/2 cycles 0,0,1,1, making the disc and arrow bob by one pixel.
		int bob = ((game.getFrameCounter() / 3) & 3) / 2;
		int radius = bob + 17;
		int head = bob + 11;
		double arrowLen = head;
		int tipX = (int)Math.round(cx + screenX * arrowLen);
		int tipY = (int)Math.round(cy + screenY * arrowLen);
		g.fillCircle(cx, cy, radius, UiTheme.voidBox, 120, 0);
		drawArrow(g, tipX, tipY, screenX, screenY, head,
			0xE0B0FF, UiTheme.bad);
		// Distance to the zone edge is the distance to the centre minus the radius: dx 6, dy 8 and
		// radius 4 give 10 − 4 = 6 tiles, and negative results show as 0.
		int dist = (int)Math.round(Math.sqrt((long)dx * dx + (long)dy * dy)) - zoneRadius;
		g.drawCenteredString(cx, "ZONE " + Math.max(0, dist) + (dist == 1 ? " tile" : " tiles") + " away",
			UiTheme.bad, 0, 0, cy + head + 18);
	}

	private void drawObserverPanel() {
		Graphics g = game.getSurface();
		int x = hudRect[0];
		int y = hudRect[1];
		int width = hudRect[2];
		int height = hudRect[3];
		g.fillRectAlpha(x, y, width, height, UiTheme.voidBox, 168);
		g.drawRect(x, y, width, height, UiTheme.voidLine);
		String title = "WATCHING".equals(observerState)
			? "ROYALE - " + fighters + " standing" : "VOID ROYALE";
		g.drawString(fitText(g, title, width - 38, 1), x + 8, y + 16,
			UiTheme.goldHot, 1);
		int[] close = closeBounds();
		UiTheme.drawCloseButton(g, close[0], close[1], close[2],
			pointInRect(close, game.getMouseX(), game.getMouseY()));
		String status = "OFFER".equals(observerState)
			? "Eliminated - watch live?"
			: "PENDING".equals(observerState)
				? "Preparing observation..."
				: "Watching " + watchTarget;
		g.drawString(fitText(g, status, width - 16, 0), x + 8, y + 36,
			UiTheme.textBody, 0);
		for (String action : new String[] {"watch", "next", "leave"}) {
			int[] bounds = buttonBounds(action);
			// A zero width from buttonBounds marks an action not allowed in the current state, so
			// its button is skipped.
			if (bounds[2] == 0) {
				continue;
			}
			g.fillRectAlpha(bounds[0], bounds[1], bounds[2], bounds[3], UiTheme.voidBox, 200);
			g.drawRect(bounds[0], bounds[1], bounds[2], bounds[3], UiTheme.goldHot);
			String label = "watch".equals(action) ? "Watch" : "next".equals(action)
				? "Next fighter" : "Leave";
			g.drawString(fitText(g, label, bounds[2] - 8, 0),
				bounds[0] + 4, bounds[1] + 19, UiTheme.textBody, 0);
		}
	}

	/**
	 * Panel width is the desired width capped at the screen width minus 16, so a desired 204 on a
	 * 180-pixel screen gives 164. The height depends on the mode. If the panel overlaps the
	 * update-notes button, it moves 4 px below that button.
	 */
	private void layoutHud() {
		boolean compact = !ClientConfig.C_CUSTOM_UI
			|| game.getScreenHeight() < 360;
		int desired = isObserving()
			? 204
			: phase == Phase.LIVE ? 150 : compact ? 176 : 204;
		int height = Math.min(desired, Math.max(1, game.getScreenWidth() - 16));
		hudRect[0] = 8;
		hudRect[1] = Layout.topOffset(8, game.getTopInset());
		hudRect[2] = height;
		hudRect[3] = isObserving() ? 90
				: phase == Phase.LIVE ? 56 : 72;
		UpdateNotesPanel updateNotes = game.getUpdateNotesPanel();
		int[] button = updateNotes == null
			? null : updateNotes.getCurrentButtonBounds();
		if (button != null
				&& hudRect[0] < button[0] + button[2]
				&& hudRect[0] + hudRect[2] > button[0]
				&& hudRect[1] < button[1] + button[3]
				&& hudRect[1] + hudRect[3] > button[1]) {
			hudRect[1] = button[1] + button[3] + 4;
		}
	}

	/**
	 * A 14×14 box placed 4 px from the panel's top and right edges.
	 */
	static int[] closeButtonRect(int[] panel) {
		return new int[] {
			panel[0] + panel[2] - 18,
			panel[1] + 4,
			14,
			14
		};
	}

	/**
	 * Empty rectangles never contain a point, and the right and bottom edges are exclusive.
	 */
	private static boolean pointInRect(int[] rect, int x, int y) {
		return rect[2] > 0
			&& rect[3] > 0
			&& x >= rect[0]
			&& y >= rect[1]
			&& x < rect[0] + rect[2]
			&& y < rect[1] + rect[3];
	}

	private String statusLine() {
		switch (phase) {
		case SIGNUP: return fighters + " entered";
		case COUNTDOWN: return fighters + " on their pads";
		case LIVE: return fighters + " of " + totalFighters + " standing";
		default: return "Round over";
		}
	}

	private String hintText() {
		switch (phase) {
		case SIGNUP: return "::event leave to withdraw";
		case COUNTDOWN: return "Get ready";
		case LIVE: return "LAST ONE STANDING";
		default: return "FINAL RESULT";
		}
	}

	private String timerText() {
		switch (phase) {
		case SIGNUP: return "SIGNUP " + formatTime(secondsRemaining());
		case COUNTDOWN: return "GO IN " + secondsRemaining();
		case LIVE:
			return (suddenDeath > 0 ? "SD " : "") + formatTime(secondsRemaining());
		default: return "FINAL";
		}
	}

	/**
	 * 65 becomes "1:05"; negative values show as "0:00".
	 */
	private static String formatTime(int seconds) {
		int safe = Math.max(0, seconds);
		return safe / 60 + ":" + (safe % 60 < 10 ? "0" : "") + (safe % 60);
	}

	static double timeFraction(long elapsed) {
		return elapsed <= 0 ? 0.0 : Math.min(1.0, elapsed / 3000.0);
	}

	/**
	 * Swings between 40 and 96 with a period of about 2.2 s (2π·350 ms).
	 */
	static int pulse(long milliseconds) {
		return 40 + (int)Math.round((Math.sin(milliseconds / 350.0) + 1.0) / 2.0 * 56.0);
	}

	private int toTileX(Mob mob) {
		// Subtracts 64, divides by the tile size and adds the region origin; with a tile size of
		// 128, a value of 704 becomes tile 5 plus the region X.
		return (mob.direction - 64) / game.getTileSize() + game.getRegionX();
	}

	private int toTileY(Mob mob) {
		return (mob.kind - 64) / game.getTileSize() + game.getRegionY();
	}

	/**
	 * Non-numeric text throws NumberFormatException, and values outside the range throw
	 * IllegalArgumentException; handleMessage catches both.
	 */
	private static int parseRanged(String value, int min, int max) {
		int parsed = Integer.parseInt(value);
		if (parsed < min || parsed > max) {
			throw new IllegalArgumentException("out of range");
		}
		return parsed;
	}

	/**
	 * Accepts "-" or one of the eight compass abbreviations, compared case-sensitively.
	 */
	private static boolean isDirection(String value) {
		return "-".equals(value)
			|| "N".equals(value) || "NE".equals(value) || "E".equals(value)
			|| "SE".equals(value) || "S".equals(value) || "SW".equals(value)
			|| "W".equals(value) || "NW".equals(value);
	}

	/**
	 * Allows up to 40 letters, digits, spaces, periods, apostrophes or hyphens; an empty string
	 * passes.
	 */
	private static boolean isValidName(String value) {
		if (value == null || value.length() > 40) {
			return false;
		}
		for (int index = 0; index < value.length(); index++) {
			char ch = value.charAt(index);
			if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
					|| (ch >= '0' && ch <= '9') || ch == ' '
					|| ch == '.' || ch == '\'' || ch == '-')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns 0 for a tile inside the radius. Otherwise it sets one bit for each neighbour inside:
	 * up 1, right 2, down 4, left 8. With radius 2, (3,0) has only its left neighbour (2,0)
	 * inside, so the mask is 8.
	 */
	static int edgeMask(int dx, int dy, int radius) {
		if (radius < 0 || withinRadius(dx, dy, radius)) {
			return 0;
		}
		int mask = withinRadius(dx, dy - 1L, radius) ? 1 : 0;
		if (withinRadius(dx + 1L, dy, radius)) {
			mask |= 2;
		}
		if (withinRadius(dx, dy + 1L, radius)) {
			mask |= 4;
		}
		if (withinRadius(dx - 1L, dy, radius)) {
			mask |= 8;
		}
		return mask;
	}

	private static boolean withinRadius(long dx, long dy, int radius) {
		return dx * dx + dy * dy <= (long)radius * radius;
	}

	/**
	 * Drops one character at a time until the text plus "..." fits, which costs one width measure
	 * per character removed; if nothing fits, only "..." is returned.
	 */
	private static String fitText(Graphics g, String value, int maxWidth, int flags) {
		if (g.textWidth(flags, value) <= maxWidth) {
			return value;
		}
		int end = value.length();
		while (end > 0 && g.textWidth(flags, value.substring(0, end) + "...") > maxWidth) {
			end--;
		}
		return end == 0 ? "..." : value.substring(0, end) + "...";
	}

	private static void drawTileOutline(Graphics g, int[] first, int[] second,
			int alpha) {
		// Four dark lines offset by one pixel make a border around the light centre line, so the
		// edge stays visible on any ground colour.
		g.drawLineAlpha(first[0] - 1, first[1], second[0] - 1, second[1], 0x000000, alpha);
		g.drawLineAlpha(first[0] + 1, first[1], second[0] + 1, second[1], 0x000000, alpha);
		g.drawLineAlpha(first[0], first[1] - 1, second[0], second[1] - 1, 0x000000, alpha);
		g.drawLineAlpha(first[0], first[1] + 1, second[0], second[1] + 1, 0x000000, alpha);
		g.drawLineAlpha(first[0], first[1], second[0], second[1], 0xFFF0C4, alpha);
	}

	private static void drawArrow(Graphics g, int cx, int cy, double x, double y,
			int length, int fill, int outline) {
		// The given point is the tip. The wings sit 1.6 lengths back and one length to each side,
		// and the base point one length back forms a notch. With x=1, y=0 and length 11, the wings
		// sit 18 px behind at ±11 and the notch sits 11 px behind.
		int tipX = (int)Math.round(cx - x * length * 1.6);
		int tipY = (int)Math.round(cy - y * length * 1.6);
		int sideX = (int)Math.round(-y * length);
		int sideY = (int)Math.round(x * length);
		int baseX = (int)Math.round(cx - x * length);
		int baseY = (int)Math.round(cy - y * length);
		int leftX = tipX + sideX;
		int leftY = tipY + sideY;
		int rightX = tipX - sideX;
		int rightY = tipY - sideY;
		g.fillQuadAlpha(cx, cy, leftX, leftY, baseX, baseY, rightX, rightY, fill, 225);
		g.drawLineAlpha(cx, cy, leftX, leftY, outline, 255);
		g.drawLineAlpha(cx, cy, rightX, rightY, outline, 255);
	}
}
