package overlay;

import graphics.Graphics;
import graphics.Sprite;
import java.util.Locale;
import orsc.GameClient;

/**
 * The overlays' named art. A name is an image file the client loads (GameClient.loadSprite) and
 * the height to draw it at, e.g. "wisp-0.png@32". Art the app does not ship draws nothing: the
 * draw calls return false, the sizes are 0, and the caller draws its own stand-in.
 */
public abstract class OverlayText {

	/** The celebration and stage messages: 6 level up, 8 tutorial complete, 9 task complete, 14 "+1". */
	public static final String[] labels = {
		"Great job!", "Nice!", "Awesome!", "Well done!", "You got it!",
		"Brilliant!", "Level up!", "Quest complete!", "Tutorial complete!",
		"Task complete!", "New title!", "You did it!", "Welcome!",
		"Step complete!", "+1"
	};

	public static String glowSprite(int size) { return named("glow", size); }
	public static String orbSprite(int size) { return named("orb", size); }
	public static String textSprite(int labelIndex, int size) { return named("label-" + labelIndex, size); }
	public static String panelSprite(int height) { return named("panel", height); }
	public static String sparkleSprite(int frame, int size) { return named("sparkle-" + frame, size); }
	/** direction 0 and 1 point down, 2 up, 3 right. */
	public static String getArrowSprite(int direction, int size) { return named("arrow-" + direction, size); }
	/** state 0 idle, 1 happy, 2 skip, 3 hint. */
	public static String getWispSprite(int state, int size) { return named("wisp-" + state, size); }
	public static String getPointerSprite(int kind, int size) { return named("pointer-" + kind, size); }

	private static String named(String file, int size) {
		return file + ".png@" + size;
	}

	/** The index of the label whose slug is name ("level-up" for "Level up!"), or -1. */
	public static int getCelebrationIndex(String name) {
		for (int i = 0; i < labels.length; i++) {
			String slug = labels[i].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
			if (slug.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static Sprite sprite(GameClient client, String name) {
		int at = name.lastIndexOf('@');
		return client == null || at < 0 ? null : client.loadSprite(name.substring(0, at));
	}

	private static int height(String name) {
		return Integer.parseInt(name.substring(name.lastIndexOf('@') + 1));
	}

	/** The width the art is drawn at: its height scaled by the image's shape; 0 without the art. */
	public static int spriteWidth(GameClient client, String name) {
		Sprite s = sprite(client, name);
		return s == null ? 0 : Math.max(1, height(name) * s.getWidth() / Math.max(1, s.getHeight()));
	}

	public static int spriteHeight(GameClient client, String name) {
		return sprite(client, name) == null ? 0 : height(name);
	}

	public static int getSpriteSize(GameClient client, String name) {
		return spriteWidth(client, name);
	}

	/** Draws the art with its top left at x, y; alpha 0..255. */
	public static boolean drawSprite(GameClient client, Graphics g, String name, int x, int y, int alpha, boolean mirror) {
		return drawStretched(client, g, name, x, y, spriteWidth(client, name), alpha, mirror);
	}

	public static boolean drawCentered(GameClient client, Graphics g, String name, int x, int y, int alpha, boolean mirror) {
		return drawSprite(client, g, name, x - spriteWidth(client, name) / 2, y - spriteHeight(client, name) / 2, alpha, mirror);
	}

	public static boolean drawSpriteCentered(GameClient client, Graphics g, String name, int x, int y, int alpha, boolean mirror) {
		return drawCentered(client, g, name, x, y, alpha, mirror);
	}

	/** Draws the art stretched to width, at its height. */
	public static boolean drawStretched(GameClient client, Graphics g, String name, int x, int y, int width, int alpha) {
		return drawStretched(client, g, name, x, y, width, alpha, false);
	}

	private static boolean drawStretched(GameClient client, Graphics g, String name, int x, int y, int width, int alpha, boolean mirror) {
		Sprite s = sprite(client, name);
		if (s == null) {
			return false;
		}
		int a = Math.max(0, Math.min(255, alpha));
		g.drawSprite(s, x, y, width, height(name), mirror, 0, a == 255 ? -1 : a << 24 | 0xffffff);
		return true;
	}
}
