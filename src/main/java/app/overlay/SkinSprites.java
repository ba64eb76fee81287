package app.overlay;

import graphics.Graphics;
import graphics.Sprite;
import orsc.GameClient;

/** The UI skin's art, loaded by file name through the client (the app's voidscape/ui/skin/ assets). */
final class SkinSprites {

    private SkinSprites() {
    }

    static Sprite find(GameClient client, String name) {
        return client == null ? null : client.loadSprite(name);
    }

    /** The index in sizes of the size nearest to size; the smaller one on a tie. */
    static int nearestSize(int[] sizes, int size) {
        int best = 0;
        for (int i = 1; i < sizes.length; i++) {
            if (Math.abs(sizes[i] - size) < Math.abs(sizes[best] - size)) {
                best = i;
            }
        }
        return best;
    }

    /** Draws the sprite at its own size centred on (cx, cy) with alpha 0..255; false when it does not ship. */
    static boolean draw(GameClient client, Graphics g, String name, int cx, int cy, int alpha, boolean mirror) {
        Sprite sprite = find(client, name);
        if (sprite == null) {
            return false;
        }
        int w = sprite.getWidth();
        int h = sprite.getHeight();
        g.drawSprite(sprite, cx - w / 2, cy - h / 2, w, h, mirror, 0, alpha >= 255 ? -1 : Math.max(0, alpha) << 24 | 0xffffff);
        return true;
    }
}
