/*
 * computePlacement clamps the window size and insets and takes the inner area left inside them. It
 * picks a target game size with fitTarget and derives, through scaleAndCenter, one uniform scale
 * plus offsets that center that target in the area. All of this is returned as an immutable
 * Placement. Placement.scaleFor reuses the stored transform for the same target size and
 * recomputes it otherwise. toLogicalPixels converts a length into game pixels under a given
 * transform.
 */
package com.zenvivel.android.render;

/**
 * Pure geometry for fitting the game view into the Android viewport.
 */
abstract class ViewportScaler {

	/**
	 * The constructor floors every side at 0, so negative input becomes 0.
	 */
	static final class Insets {

		static final Insets NONE = new Insets(0, 0, 0, 0);

		final int left;
		final int top;
		final int right;
		final int bottom;

		Insets(final int left, final int top, final int right, final int bottom) {
			this.left = Math.max(0, left);
			this.top = Math.max(0, top);
			this.right = Math.max(0, right);
			this.bottom = Math.max(0, bottom);
		}

		/**
		 * A null argument compares as different.
		 */
		boolean sameAs(final Insets other) {
			return other != null
					&& left == other.left
					&& top == other.top
					&& right == other.right
					&& bottom == other.bottom;
		}
	}

	static final class ScaledSize {

		final int width;
		final int height;
		final boolean rotated;
		final boolean clamped;

		private ScaledSize(final int width, final int height, final boolean rotated, final boolean clamped) {
			this.width = width;
			this.height = height;
			this.rotated = rotated;
			this.clamped = clamped;
		}
	}

	/**
	 * offsetX and offsetY are the window position of the game frame's top-left corner, and scale
	 * multiplies game pixels into window pixels.
	 */
	static final class ScaleOffset {

		final float scale;
		final float offsetX;
		final float offsetY;

		private ScaleOffset(final float scale, final float offsetX, final float offsetY) {
			this.scale = scale;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}

	static final class Placement {

		final int width;
		final int height;
		final int innerWidth;
		final int innerHeight;
		final Insets insets;
		final ScaledSize target;
		final ScaleOffset transform;
		final float zoom;

		private Placement(final int width, final int height, final int innerWidth, final int innerHeight,
						  final Insets insets, final ScaledSize target, final ScaleOffset transform,
						  final float zoom) {
			this.width = width;
			this.height = height;
			this.innerWidth = innerWidth;
			this.innerHeight = innerHeight;
			this.insets = insets;
			this.target = target;
			this.transform = transform;
			this.zoom = zoom;
		}

		/**
		 * Any other viewport size is re-centered in the same inner area and insets, so insets
		 * still apply.
		 */
		ScaleOffset scaleFor(final int viewportWidth, final int viewportHeight) {
			if (viewportWidth == target.width && viewportHeight == target.height) return transform;
			return scaleAndCenter(innerWidth, innerHeight, insets.left, insets.top,
					viewportWidth, viewportHeight);
		}
	}

	private static int clamp(final int value, final int min, final int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * The length is multiplied by the density and divided by the scale, rounding up, and the
	 * result is never below 1. For example, 10 with density 2.5 and scale 3 gives 25 / 3, about
	 * 8.33, so 9. A non-positive density or a null transform counts as 1, and the scale is floored
	 * at 0.01.
	 */
	static int toLogicalPixels(final int pixels, final float screenDensity,
			final ScaleOffset transform) {
		if (pixels <= 0) return 1;
		final float density = screenDensity > 0 ? screenDensity : 1f;
		final float scale = transform != null ? Math.max(0.01f, transform.scale) : 1f;
		return Math.max(1, (int) Math.ceil(pixels * density / scale));
	}

	static Placement computePlacement(final int width, final int height, final Insets insets,
									  final float gameZoom) {
		// Flooring at 1 keeps every later division and clamp range valid for zero or negative
		// sizes.
		final int safeWidth = Math.max(1, width);
		final int safeHeight = Math.max(1, height);
		final Insets safeInsets = clampInsets(insets == null ? Insets.NONE : insets,
				safeWidth, safeHeight);
		final int innerWidth = Math.max(1, safeWidth - safeInsets.left - safeInsets.right);
		final int innerHeight = Math.max(1, safeHeight - safeInsets.top - safeInsets.bottom);
		final ScaledSize target = fitTarget(innerWidth, innerHeight);
		final ScaleOffset transform = scaleAndCenter(innerWidth, innerHeight,
				safeInsets.left, safeInsets.top, target.width, target.height);
		// A non-positive zoom becomes 1. The zoom is only stored and takes no part in the
		// transform here.
		final float zoom = gameZoom > 0 ? gameZoom : 1f;
		return new Placement(safeWidth, safeHeight, innerWidth, innerHeight, safeInsets,
				target, transform, zoom);
	}

	/**
	 * Left and top are clamped first, then right and bottom get what remains, so at least one
	 * pixel column and row stay inside. For example, width 100 with left 120 and right 10 gives
	 * left 99 and right 0.
	 */
	private static Insets clampInsets(final Insets insets, final int width, final int height) {
		final int left = clamp(insets.left, 0, Math.max(0, width - 1));
		final int right = clamp(insets.right, 0, Math.max(0, width - left - 1));
		final int top = clamp(insets.top, 0, Math.max(0, height - 1));
		final int bottom = clamp(insets.bottom, 0, Math.max(0, height - top - 1));
		return new Insets(left, top, right, bottom);
	}

	/**
	 * Select the target game dimensions for the available area.
	 * Tall viewports stay 512 wide with the height following the aspect ratio, clamped
	 * to [346, 1152]. Other viewports stay 346 tall with the width following the aspect
	 * ratio, clamped to [512, 1152]. The flags record a tall result and whether the
	 * unclamped value exceeded 1152.
	 */
	static ScaledSize fitTarget(final int width, final int height) {
		// Degenerate sizes fall back to the base 512 by 346 target.
		if (width <= 0 || height <= 0) return new ScaledSize(512, 346, false, false);
		if (height > width) {
			// For example, an inner area of 1080 by 2340 gives 2340 / 1080 × 512 ≈ 1109.3, rounded
			// to 1109, which is within range and so not clamped.
			final int scaledHeight = Math.round((float) height / width * 512f);
			return new ScaledSize(512, clamp(scaledHeight, 346, 1152), true,
					scaledHeight > 1152);
		}
		// A square area also takes this branch: 346 × 1 = 346, which is raised to 512. For
		// example, 2400 by 1080 gives 2400 / 1080 × 346 ≈ 768.9, rounded to 769.
		final int scaledWidth = Math.round((float) width / height * 346f);
		return new ScaledSize(clamp(scaledWidth, 512, 1152), 346, false,
				scaledWidth > 1152);
	}

	/**
	 * Same as scaleAndCenter with both insets at zero, so the offsets are relative to the inner
	 * area.
	 */
	static ScaleOffset scaleToFit(final int innerWidth, final int innerHeight,
								  final int targetWidth, final int targetHeight) {
		return scaleAndCenter(innerWidth, innerHeight, 0, 0, targetWidth, targetHeight);
	}

	static ScaleOffset scaleAndCenter(final int innerWidth, final int innerHeight,
									  final int inset, final int topInset,
									  final int targetWidth, final int targetHeight) {
		final float width = Math.max(1, targetWidth);
		final float height = Math.max(1, targetHeight);
		final float availableWidth = Math.max(1, innerWidth);
		final float availableHeight = Math.max(1, innerHeight);
		// The smaller of the two ratios makes the target fit both ways, leaving a margin on one
		// axis. For example, a 769 by 346 target in 2400 by 1080 gives min(3.1209, 3.1214) =
		// 3.1209, so offsetX is 0 and offsetY is (1080 − 1079.84) / 2 ≈ 0.08.
		final float scale = Math.max(0.01f,
				Math.min(availableWidth / width, availableHeight / height));
		return new ScaleOffset(scale,
				inset + (availableWidth - width * scale) / 2f,
				topInset + (availableHeight - height * scale) / 2f);
	}
}
