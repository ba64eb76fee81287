/*
 * Follows a nine-stage guide driven by chat messages that start with a fixed prefix, and draws its
 * state. parseMessage sets the shared stage, progress, text and completion fields. The draw
 * methods read those fields to show a corner panel with step pips, outline a matching sprite, mark
 * the target tile in the world, and place a dot on the minimap. A finished guide stays visible for
 * ten seconds, after which isQuestActive clears it on its next call. updateMarker refills
 * tileCorners and markerShown on each call, so they describe only the latest frame.
 */
package app.overlay;

import app.history.Layout;
import app.history.UiTheme;
import app.lighting.Collision;
import app.lighting.HeightField;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;
import orsc.Mob;

public final class QuestTracker {
	/**
	 * Any message starting with this string is consumed by parseMessage, whether or not its
	 * payload is valid.
	 */
	private static final String PREFIX = "@cya@LUMBRIDGE START @whi@";
	private static final String CLEAR_MARKER = "[CLEAR]";
	private static final String DONE_MARKER = "[DONE]";
	private static final int MAX_MESSAGE_LEN = 220;
	private static final int MAX_TEXT_LEN = 170;
	private static final int DONE_HOLD_MS = 10000;
	/**
	 * The target row and the player's row are each integer-divided by this value, and the two
	 * results must match before any marker is drawn.
	 */
	private static final int START_TILE_SIZE = 944;
	/**
	 * Added to the tile-scaled target position before the minimap offset is taken.
	 */
	private static final int COMPASS_CENTER = 64;
	private static final int MINI_SCALE_FACTOR = 3;

	/**
	 * The step number is ordinal + 1, and the nine constants make the total 9. startValue and
	 * endValue serve as the target tile's x and y, and -1 means the stage has no world target. A
	 * spriteId of -1 means nothing is outlined.
	 */
	private enum QuestStage {
		GLOBAL(-1, -1, -1),
		EXAMINE(-1, -1, 87),
		EQUIP(-1, -1, 70),
		CHOP(119, 640, 87),
		FIRE(-1, -1, 166),
		FISH(123, 641, 376),
		COOK(130, 638, -1),
		CHICKEN(123, 656, 70),
		QUEST(135, 661, -1);

		private final int startValue;
		private final int endValue;
		private final int spriteId;

		QuestStage(int startValue, int endValue, int spriteId) {
			this.startValue = startValue;
			this.endValue = endValue;
			this.spriteId = spriteId;
		}
	}

	private final GameClient client;
	private QuestStage stage;
	private int progress;
	private String text = "";
	private boolean complete;
	private long expireTime;

	private final int[] bounds = new int[4];
	private final int[][] tileCorners = new int[][] { new int[3], new int[3], new int[3], new int[3] };
	private final int[] markerPos = new int[3];

	private boolean markerShown;

	public QuestTracker(GameClient client) {
		this.client = client;
	}

	/**
	 * Returns false only for null or non-prefixed messages. Prefixed messages that are too long,
	 * malformed or invalid still return true but change nothing.
	 */
	public boolean parseMessage(String message) {
		if (message == null || !message.startsWith(PREFIX))
			return false;
		if (message.length() > MAX_MESSAGE_LEN)
			return true;

		String payload = message.substring(PREFIX.length());
		if (payload.startsWith(CLEAR_MARKER)) {
			reset();
			return true;
		}
		if (payload.startsWith(DONE_MARKER)) {
			String text = payload.substring(DONE_MARKER.length()).trim();
			if (isValidText(text)) {
				stage = QuestStage.QUEST;
				// 9 is QUEST's step number, which fills every pip.
				progress = 9;
				this.text = text;
				complete = true;
				// isQuestActive compares against this expiry to clear the completion.
				expireTime = System.currentTimeMillis() + DONE_HOLD_MS;
			}
			return true;
		}
		if (!payload.startsWith("["))
			return true;

		// header format: [step/total STAGE] text
		int closeIdx = payload.indexOf(']');
		if (closeIdx < 1 || closeIdx + 1 >= payload.length())
			return true;

		// For example, "[4/9 CHOP] Cut a tree" gives "4/9" and "CHOP". The step is 4 and the total
		// is 9, and CHOP's ordinal 3 plus 1 equals 4, so the message is accepted.
		String[] header = payload.substring(1, closeIdx).split(" ", 2);
		if (header.length != 2)
			return true;
		String[] stepParts = header[0].split("/", 2);
		if (stepParts.length != 2)
			return true;

		try {
			int parsedStep = Integer.parseInt(stepParts[0]);
			int parsedTotal = Integer.parseInt(stepParts[1]);
			// valueOf requires the exact constant name, so "chop" throws.
			QuestStage parsedStage = QuestStage.valueOf(header[1]);
			String parsedText = payload.substring(closeIdx + 1).trim();
			if (parsedStep >= 1 && parsedStep <= QuestStage.values().length
					&& parsedTotal == QuestStage.values().length
					&& parsedStage.ordinal() + 1 == parsedStep
					&& isValidText(parsedText)) {
				stage = parsedStage;
				progress = parsedStep;
				text = parsedText;
				complete = false;
				expireTime = 0L;
				markerShown = false;
			}
		} catch (IllegalArgumentException ex) {
			return true;
		}
		return true;
	}

	public boolean isShowing() {
		return isQuestActive();
	}

	private boolean isQuestActive() {
		// The expiry is checked lazily here, so isShowing and every draw method can reset the
		// state as a side effect.
		if (complete && System.currentTimeMillis() >= expireTime)
			reset();
		return stage != null && progress > 0;
	}

	public void drawPanel() {
		if (!isQuestActive() || client == null || client.getGraphics() == null)
			return;

		computeLayout();
		Graphics gfx = client.getGraphics();
		if (ClientConfig.C_CUSTOM_UI) {
			UiTheme.drawGlassPanel(gfx, bounds[0], bounds[1], bounds[2], bounds[3], 168);
		} else {
			gfx.fillRectAlpha(bounds[0], bounds[1], bounds[2], bounds[3], UiTheme.voidBox, 168);
			gfx.drawRect(bounds[0], bounds[1], bounds[2], bounds[3], UiTheme.voidLine);
		}
		int edge = complete ? UiTheme.good : UiTheme.goldHot;
		gfx.fillRectAlpha(bounds[0] + 2, bounds[1] + 2, 3, bounds[3] - 4, edge, 200);
		String header = complete ? "LUMBRIDGE START  COMPLETE"
				: "LUMBRIDGE START  " + progress + " / " + QuestStage.values().length;
		gfx.drawString(header, bounds[0] + 11, bounds[1] + 16, edge, 1);
		// The compact 40 px panel skips the pips and the divider and raises the text to fit.
		if (bounds[3] >= 48) {
			drawSteps(gfx);
			gfx.drawHorizontalLine(bounds[0] + 9, bounds[1] + 23, bounds[2] - 18,
				UiTheme.voidLine);
			gfx.drawString(truncateText(gfx, text, bounds[2] - 20, 0), bounds[0] + 11,
				bounds[1] + 41, UiTheme.textBody, 0);
		} else {
			gfx.drawString(truncateText(gfx, text, bounds[2] - 20, 0), bounds[0] + 11,
				bounds[1] + 34, UiTheme.textBody, 0);
		}
	}

	public void drawHighlight(int spriteId, int x, int y, int width, int height) {
		// Draws only when the caller's sprite id equals the current stage's non-negative spriteId.
		if (!isQuestActive() || stage == null || stage.spriteId < 0 || spriteId != stage.spriteId)
			return;
		if (client == null || client.getGraphics() == null)
			return;

		// The pulse runs from 155 to 186, so the inner outline switches colour every 16 steps of
		// animTick / 2.
		int pulse = 155 + ((client.getAnimTick() / 2) & 31);
		Graphics gfx = client.getGraphics();
		gfx.fillRectAlpha(x + 1, y + 1, Math.max(1, width - 2), Math.max(1, height - 2),
			UiTheme.goldHot, 24);
		client.getGraphics().drawRect(x, y, width, height, UiTheme.goldHot);
		client.getGraphics().drawRect(x + 1, y + 1, Math.max(1, width - 2),
			Math.max(1, height - 2), pulse > 170 ? UiTheme.goldHot : UiTheme.goldTitle);
	}

	public void updateMarker() {
		// Cleared first, so every early return below leaves it false for this frame.
		markerShown = false;
		if (!hasTarget() || client == null)
			return;
		HeightField heightField = client.getHeightField();
		Collision collision = client.getCollision();
		Mob playerMob = client.getLocalPlayer();
		if (heightField == null || collision == null || playerMob == null)
			return;

		int regionY = client.getRegionOffsetY() + client.getOriginY();
		if (stage.endValue / START_TILE_SIZE != regionY / START_TILE_SIZE)
			return;

		int localX = stage.startValue - client.getOriginX();
		int localY = stage.endValue - client.getOriginY();
		// The target must lie within 0..94 tiles of the origin on both axes.
		if (localX < 0 || localY < 0 || localX >= 95 || localY >= 95)
			return;

		int tileSize = client.getTileSize();
		int left = localX * tileSize;
		int top = localY * tileSize;
		int right = left + tileSize;
		int bottom = top + tileSize;
		// Each call writes its projected corner into tileCorners[index]. One failure aborts before
		// anything is drawn.
		if (!isCornerVisible(collision, heightField, 0, left, top)
				|| !isCornerVisible(collision, heightField, 1, right, top)
				|| !isCornerVisible(collision, heightField, 2, right, bottom)
				|| !isCornerVisible(collision, heightField, 3, left, bottom)) {
			return;
		}

		Graphics gfx = client.getGraphics();
		// Adds 0..15 to the outline's base alpha of 176.
		int pulse = (client.getAnimTick() / 2) & 15;
		gfx.fillQuad(tileCorners[0][0], tileCorners[0][1], tileCorners[1][0],
			tileCorners[1][1], tileCorners[2][0], tileCorners[2][1], tileCorners[3][0],
			tileCorners[3][1], UiTheme.goldHot, 46);
		gfx.drawLine(tileCorners[0][0], tileCorners[0][1], tileCorners[1][0],
			tileCorners[1][1], UiTheme.goldHot, 176 + pulse);
		gfx.drawLine(tileCorners[1][0], tileCorners[1][1], tileCorners[2][0],
			tileCorners[2][1], UiTheme.goldHot, 176 + pulse);
		gfx.drawLine(tileCorners[2][0], tileCorners[2][1], tileCorners[3][0],
			tileCorners[3][1], UiTheme.goldHot, 176 + pulse);
		gfx.drawLine(tileCorners[3][0], tileCorners[3][1], tileCorners[0][0],
			tileCorners[0][1], UiTheme.goldHot, 176 + pulse);

		int centerX = left + tileSize / 2;
		int centerY = top + tileSize / 2;
		// The marker is projected 14 units above the terrain at the tile centre; heights are
		// negated before projection.
		if (collision.projectToScreen(centerX, -heightField.getHeight(centerX, centerY) - 14,
				centerY, markerPos)) {
			int markerX = markerPos[0];
			int markerY = markerPos[1];
			// pulse / 6 ranges over 0..2, so the halo radius ranges from 7 to 9.
			gfx.fillCircle(markerX, markerY, 7 + pulse / 6, UiTheme.goldHot, 40, 0);
			gfx.fillCircle(markerX, markerY, 3, UiTheme.goldHot, 176 + pulse, 0);
		}
		markerShown = true;
	}

	public void drawMinimapMarker(int minimapX, int minimapY, int minimapW, int minimapH, int zoom,
			int sinView, int cosView) {
		if (!hasTarget() || client == null || client.getLocalPlayer() == null)
			return;

		int regionY = client.getRegionOffsetY() + client.getOriginY();
		if (stage.endValue / START_TILE_SIZE != regionY / START_TILE_SIZE)
			return;

		int worldX = (stage.startValue - client.getOriginX()) * client.getTileSize()
			+ COMPASS_CENTER;
		int worldY = (stage.endValue - client.getOriginY()) * client.getTileSize()
			+ COMPASS_CENTER;
		// The offset from the local player's direction and kind fields is scaled by zoom * 3 /
		// 2048. For example, 2048 units at zoom 1 give 3 px.
		int dx = (worldX - client.getLocalPlayer().direction) * zoom * MINI_SCALE_FACTOR / 2048;
		int dy = (worldY - client.getLocalPlayer().kind) * zoom * MINI_SCALE_FACTOR / 2048;
		// Rotates the offset by the view's sine and cosine, then shifts right by 18. Screen y is
		// flipped when the marker position is taken below.
		int rx = sinView * dy + cosView * dx >> 18;
		int ry = cosView * dy - sinView * dx >> 18;
		int markerX = minimapW / 2 + minimapX + rx;
		int markerY = minimapH / 2 + minimapY - ry;
		// The dot is skipped when it falls outside the minimap rectangle.
		if (markerX < minimapX || markerX >= minimapX + minimapW || markerY < minimapY
				|| markerY >= minimapY + minimapH) {
			return;
		}

		// Alternates between 0 and 1 every 8 animation ticks, growing the two outer circles by 1
		// px.
		int pulse = (client.getAnimTick() / 8) & 1;
		Graphics gfx = client.getGraphics();
		gfx.fillCircle(markerX, markerY, 6 + pulse, UiTheme.voidBox, 190, 0);
		gfx.fillCircle(markerX, markerY, 4 + pulse, UiTheme.goldHot, 235, 0);
		gfx.fillCircle(markerX, markerY, 2, UiTheme.textBody, 255, 0);
	}

	public void reset() {
		stage = null;
		progress = 0;
		text = "";
		complete = false;
		expireTime = 0L;
		markerShown = false;
	}

	private void computeLayout() {
		// The compact layout, used without the custom UI or below 360 px of height, is up to 300 ×
		// 40 px. The full layout is up to 390 × 50 px. Both are right-aligned and sit above the
		// chat bar.
		boolean compact = !ClientConfig.C_CUSTOM_UI || client.getHeight() < 360;
		int maxWidth = compact ? 300 : 390;
		int width = Math.min(maxWidth, Math.max(1, client.getWidth() - 16));
		int height = compact ? 40 : 50;
		int chatBar = client.getChatBarHeight();
		bounds[0] = Layout.alignRight(client.getWidth(), width);
		bounds[1] = Layout.anchorBottom(8, chatBar);
		bounds[2] = width;
		bounds[3] = height;
	}

	private void drawSteps(Graphics gfx) {
		// Nine 5 px pips are spaced 8 px apart, 69 px in all, starting 79 px from the right edge.
		// Past steps are green, the current step is gold and later steps are dim. All pips are
		// green once complete.
		int x = bounds[0] + bounds[2] - 79;
		int y = bounds[1] + 9;
		for (int i = 1; i <= QuestStage.values().length; i++) {
			int color;
			if (!complete && i < progress) {
				color = UiTheme.good;
			} else if (complete || i == progress) {
				color = complete ? UiTheme.good : UiTheme.goldHot;
			} else {
				color = UiTheme.textDim;
			}
			gfx.fillRectAlpha(x + (i - 1) * 8, y, 5, 5, color, 200);
		}
	}

	private boolean isCornerVisible(Collision collision, HeightField heightField, int index, int x,
			int y) {
		// Projects a point 3 units above the terrain, so the tile outline sits just over the
		// ground.
		return collision.projectToScreen(x, -heightField.getHeight(x, y) - 3, y, tileCorners[index]);
	}

	private boolean hasTarget() {
		// Completed stages never get a target, nor do stages with a -1 coordinate, such as EQUIP.
		return isQuestActive() && !complete && stage.startValue >= 0 && stage.endValue >= 0;
	}

	private static boolean isValidText(String value) {
		// Accepts 1 to 170 characters with no line breaks, which keeps the text to one drawn line.
		return value != null
				&& value.length() > 0
				&& value.length() <= MAX_TEXT_LEN
				&& value.indexOf('\n') < 0
				&& value.indexOf('\r') < 0;
	}

	/**
	 * When the text is too wide, characters are removed until the prefix plus "..." fits. If no
	 * prefix fits, the result is "..." alone, which may itself exceed maxWidth.
	 */
	private static String truncateText(Graphics gfx, String value, int maxWidth, int fontType) {
		if (gfx.stringWidth(fontType, value) <= maxWidth)
			return value;

		int end = value.length();
		while (end > 0 && gfx.stringWidth(fontType, value.substring(0, end) + "...") > maxWidth) {
			end--;
		}
		return end == 0 ? "..." : value.substring(0, end) + "...";
	}
}
