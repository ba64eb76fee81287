package app.overlay;

import orsc.GameClient;

/**
 * Outlines a world object on the client's world view, pulsing, so the player sees where to go
 * next: QuestOverlay.drawObjectOutline's outline of the object in the 3D scene.
 */
final class ObjectOutliner {

	private ObjectOutliner() {
	}

	/**
	 * Outlines the object found in the scene within range tiles (at least 3) of the tile (x, y);
	 * corners receives the outline's screen corners, point its centre. The region is the client's.
	 */
	static boolean drawObjectOutline(GameClient client, int regionX, int regionY, int objectId, int x, int y, int range,
			int[][] corners, int[] point) {
		return QuestOverlay.drawObjectOutline(client, client.getHeightField(), client.getCollision(), objectId, x, y, range,
				corners, point);
	}
}
