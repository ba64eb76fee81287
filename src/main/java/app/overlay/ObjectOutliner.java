package app.overlay;

import app.history.UiTheme;
import orsc.GameClient;

/**
 * Outlines a world object's tile on the client's world view, pulsing, so the player sees where to
 * go next. The outline of an object in the 3D scene is QuestOverlay.drawObjectOutline's.
 */
final class ObjectOutliner {

	private ObjectOutliner() {
	}

	/**
	 * Outlines the tile (x, y) of the object when it lies within range tiles of the player (at least
	 * 3); corners receives the outline's screen corners, point its centre and the object id.
	 */
	static boolean drawObjectOutline(GameClient client, int regionX, int regionY, int objectId, int x, int y, int range,
			int[][] corners, int[] point) {
		if (client.getLocalPlayer() == null || Math.max(Math.abs(client.getLocalPlayer().tileX - x),
				Math.abs(client.getLocalPlayer().tileY - y)) > Math.max(3, range)) {
			return false;
		}
		int left = client.tileScreenX(x);
		int top = client.tileScreenY(y);
		int[][] at = {{left, top}, {left + 16, top}, {left + 16, top + 16}, {left, top + 16}};
		for (int i = 0; i < 4; i++) {
			corners[i][0] = at[i][0];
			corners[i][1] = at[i][1];
		}
		point[0] = left + 8;
		point[1] = top + 8;
		point[2] = objectId;
		client.getGraphics().drawRect(left, top, 16, 16, (client.getFrameCount() / 8 & 1) == 0 ? UiTheme.goldHot : UiTheme.goldLine);
		return true;
	}
}
