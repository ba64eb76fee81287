/*
 * Draws an animated highlight on certain equipment items during an item animation. getItemTint
 * decides whether an entry is highlighted and with which colour. drawItemOutline then checks that
 * the tick falls on a wanted frame, finds an anchor point on each of two sprites, and hands both
 * projected points to a SceneEffects arrow, beam or streak. Anchors are found by scanning pixels
 * once and are cached per sprite object in two shared maps, so the projection methods are
 * synchronized.
 */
package orsc;

import animation.Animation;
import app.boss.fx.SceneEffects;
import graphics.Graphics;
import graphics.Sprite;

import java.util.IdentityHashMap;

public abstract class ItemHighlight {
	/**
	 * Keyed by sprite identity, not equality, so distinct but equal sprites are scanned
	 * separately. Each map is cleared entirely once it holds 128 entries.
	 */
	private static final IdentityHashMap primaryAnchorCache = new IdentityHashMap();
	private static final IdentityHashMap secondaryAnchorCache = new IdentityHashMap();

	public static boolean isDragonlance(final Animation entry) {
		return entry != null && entry.isValid() && "equipment".equals(entry.category)
			&& "dragonlance".equals(entry.getName());
	}

	public static boolean isEquipmentSlotFrame(final int animationId, final int entityCount, final boolean vertical,
											   final int currentSkillTick, final int maxSkillTicks) {
		// The frame index is tick / maxSkillTicks mod 8, shifted by one for entity count 17. E.g.
		// tick 25, max 10, count 17, not vertical gives frame 2, which matches. A non-positive max
		// is rejected before it can reach the division.
		if (animationId != 5 || (entityCount != 16 && entityCount != 17) || maxSkillTicks <= 0
			|| currentSkillTick < 0) {
			return false;
		}
		// frame 1/2 of the 8-frame cycle, or 5/6 when vertical
		return currentSkillTick / maxSkillTicks % 8 == (vertical ? 5 : 1) + entityCount - 16;
	}

	public static void drawItemOutline(final Graphics gfx, final Animation entry,
									   final Sprite spriteA, final Sprite spriteB,
									   final int animationId, final int entityCount,
									   final boolean vertical, final int currentSkillTick,
									   final int maxSkillTicks,
									   final int scaledLeft, final int scaledTop,
									   final int scaledWidth, final int scaledHeight,
									   final int skew) {
		// A zero tint means no highlight. The width check guards the division by sprite A's width
		// below.
		final int tint = getItemTint(entry);
		if (tint == 0 || !isEquipmentSlotFrame(animationId, entityCount, vertical, currentSkillTick,
			maxSkillTicks)
			|| spriteA == null || spriteB == null || spriteA.getFullWidth() <= 0) {
			return;
		}
		if (isDragonlance(entry)) {
			// The dragonlance uses the rightmost-column anchors, with sprite B as the arrow's
			// primary end. The last argument is progress within the current frame.
			final int[] primary = projectAnchorMirrored(spriteB, scaledLeft, scaledTop,
				scaledWidth, scaledHeight, skew, vertical);
			final int[] secondary = projectAnchorMirrored(spriteA, scaledLeft, scaledTop,
				scaledWidth, scaledHeight, skew, vertical);
			if (primary != null && secondary != null) {
				SceneEffects.drawArrow(gfx, primary, secondary, scaledWidth, scaledHeight,
						(double) (currentSkillTick % maxSkillTicks) / maxSkillTicks, entityCount == 17,
						tint, 0xFFD8DC);
			}
		} else {
			// Sprite B's box is scaled by its width relative to sprite A and centred on A's box.
			// E.g. widths 10 and 20 in a 40-pixel box give a 20-pixel box offset by 10.
			final int secondaryWidth = spriteB.getFullWidth() * scaledWidth / spriteA.getFullWidth();
			final int secondaryLeft = scaledLeft + (scaledWidth - secondaryWidth) / 2;
			final int[] secondary = projectAnchor(spriteB, secondaryLeft, scaledTop,
				secondaryWidth, scaledHeight, skew, vertical);
			final int[] primary = projectAnchor(spriteA, scaledLeft, scaledTop,
				scaledWidth, scaledHeight, skew, vertical);
			if (secondary != null && primary != null) {
				if ("shinigamikatana".equals(entry.getName())) {
					SceneEffects.drawBeam(gfx, secondary, primary,
							scaledWidth, scaledHeight,
							(double) (currentSkillTick % maxSkillTicks) / maxSkillTicks,
							entityCount == 17, 0xF5A3C4, 0xF2F6FF);
				} else {
					// The streak's second colour is picked from the tint, with a default for any
					// tint not listed.
					SceneEffects.drawStreak(gfx, secondary, primary,
							scaledWidth, scaledHeight,
							(double) (currentSkillTick % maxSkillTicks) / maxSkillTicks,
							entityCount == 17, tint,
							tint == 0x65DCCF ? 0xEFFFF4 : tint == 0xF07A22 ? 0xFFE3BF
								: tint == 0x8A8A8A ? 0x4A4A4A : 0xFFD8DC);
				}
			}
		}
	}

	public static synchronized int[] projectAnchor(final Sprite sprite, final int left, final int top,
												   final int width, final int height, final int skew, final boolean vertical) {
		// Returns null when the sprite is missing, has no size or has no opaque pixel. A fully
		// transparent sprite is not cached, so it is rescanned on every call.
		if (sprite == null || width <= 0 || height <= 0 || sprite.getFullWidth() <= 0 || sprite.getFullHeight() <= 0) {
			return null;
		}
		int[] anchor = (int[]) primaryAnchorCache.get(sprite);
		if (anchor == null) {
			// first row from the top with any opaque pixel
			for (int y = 0; y < sprite.getHeight() && anchor == null; ++y) {
				int minX = -1;
				int maxX = -1;
				for (int x = 0; x < sprite.getWidth(); ++x) {
					if (sprite.getPixel(sprite.getWidth() * y + x) != 0) {
						if (minX < 0) {
							minX = x;
						}
						maxX = x;
					}
				}
				if (minX >= 0) {
					// X is kept in half-pixel units: 2*xShift + minX + maxX + 1 is twice the
					// centre of the opaque span, e.g. shift 3 and span 4..9 give 20, meaning 10.0.
					// Y is two rows below the top opaque row.
					anchor = new int[]{(sprite.getXShift() << 1) + minX + maxX + 1,
						sprite.getYShift() + y + 2};
				}
			}
			if (anchor == null) {
				return null;
			}
			if (primaryAnchorCache.size() >= 128) {
				primaryAnchorCache.clear();
			}
			primaryAnchorCache.put(sprite, anchor);
		}
		final int spriteWidth = sprite.getFullWidth();
		final int spriteHeight = sprite.getFullHeight();
		// The projection mirrors x when vertical, scales x by width/(2*fullWidth), adds a skew
		// that falls to 0 at the bottom row, and scales y by height/fullHeight. E.g. a 20x20
		// sprite, anchor (30, 5), a 40x40 box and skew 8 give x = left + 30 + 6 and y = top + 10.
		final int sourceX = vertical ? (spriteWidth << 1) - anchor[0] : anchor[0];
		return new int[]{left + sourceX * width / (spriteWidth << 1)
				+ (spriteHeight - anchor[1]) * skew / spriteHeight,
			top + anchor[1] * height / spriteHeight};
	}

	public static synchronized int[] projectAnchorMirrored(final Sprite sprite, final int left, final int top,
														   final int width, final int height, final int skew, final boolean vertical) {
		if (sprite == null || width <= 0 || height <= 0 || sprite.getFullWidth() <= 0 || sprite.getFullHeight() <= 0) {
			return null;
		}
		int[] anchor = (int[]) secondaryAnchorCache.get(sprite);
		if (anchor == null) {
			// rightmost column with any opaque pixel
			for (int x = sprite.getWidth() - 1; x >= 0 && anchor == null; --x) {
				int minY = -1;
				int maxY = -1;
				for (int y = 0; y < sprite.getHeight(); ++y) {
					if (sprite.getPixel(sprite.getWidth() * y + x) != 0) {
						if (minY < 0) {
							minY = y;
						}
						maxY = y;
					}
				}
				if (minY >= 0) {
					// Anchored at the centre of the rightmost opaque column, in the same
					// half-pixel x units, at the midpoint of that column's opaque rows.
					anchor = new int[]{(sprite.getXShift() + x << 1) + 1,
						sprite.getYShift() + (minY + maxY) / 2};
				}
			}
			if (anchor == null) {
				return null;
			}
			if (secondaryAnchorCache.size() >= 128) {
				secondaryAnchorCache.clear();
			}
			secondaryAnchorCache.put(sprite, anchor);
		}
		final int spriteWidth = sprite.getFullWidth();
		final int spriteHeight = sprite.getFullHeight();
		final int sourceX = vertical ? (spriteWidth << 1) - anchor[0] : anchor[0];
		return new int[]{left + sourceX * width / (spriteWidth << 1)
				+ (spriteHeight - anchor[1]) * skew / spriteHeight,
			top + anchor[1] * height / spriteHeight};
	}

	public static int getItemTint(final Animation entry) {
		// The named items below get a fixed tint whatever the entry colour. The generic weapons
		// listed after them are tinted only for specific entry colours. Anything else gets 0,
		// which disables the highlight.
		if (entry == null || !entry.isValid() || !"equipment".equals(entry.category)) {
			return 0;
		}
		final String name = entry.getName();
		if ("dragonlance".equals(name)) {
			return 0xCF2444;
		}
		if ("stonebreaker".equals(name)) {
			return 0x65DCCF;
		}
		if ("dragonwoodcuttingaxe".equals(name)) {
			return 0xCF2444;
		}
		if ("oathbreaker".equals(name)) {
			return 0xF07A22;
		}
		if ("shinigamikatana".equals(name)) {
			return 0xF2F6FF;
		}
		if ("akaonikanabo".equals(name)) {
			return 0x8A8A8A;
		}
		if (!("sword".equals(name) || "shortsword".equals(name) || "battleaxe".equals(name)
			|| "mace".equals(name) || "spear".equals(name) || "dagger".equals(name)
			|| "poisoneddagger".equals(name) || "2hander".equals(name)
			|| "rune2hsword".equals(name) || "dragonsword".equals(name)
			|| "scimitar".equals(name) || "distinctscimitar".equals(name)
			|| "hatchet".equals(name) || "pickaxe".equals(name))) {
			return 0;
		}
		if (entry.getColour() == 65535 || ("spear".equals(name) && entry.getColour() == 48059)) {
			return 0x65DCCF;
		}
		if (entry.getColour() == 16711748) {
			return 0xCF2444;
		}
		return 0;
	}
}
