package graphics;

import java.nio.ByteBuffer;

/**
 * An image of ARGB pixels. A pixel of 0 is transparent; a non-zero pixel with a zero alpha byte is
 * a plain 0xRRGGBB colour and draws opaque. A shifted sprite sits at (xShift, yShift) inside a
 * full canvas of fullWidth x fullHeight.
 */
public class Sprite {
	private final int[] pixels;
	private final int width, height;
	private boolean requiresShift;
	private int xShift, yShift, fullWidth, fullHeight, anchorX, anchorY;
	// Optional level remaps for mask-coloured pixels: grey levels (luma), full-red pixels' green level (chroma).
	int[] lumaLookup, chromaLookup;

	/** pixels may be longer than width * height; rows are width apart. */
	public Sprite(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.fullWidth = width;
		this.fullHeight = height;
	}

	/**
	 * Reads the packed form, big-endian: width, height, one byte requiresShift, xShift, yShift,
	 * fullWidth, fullHeight (25 bytes), then width * height ARGB ints.
	 */
	public static Sprite unpack(ByteBuffer in) {
		int width = in.getInt(), height = in.getInt();
		boolean shift = in.get() != 0;
		int xShift = in.getInt(), yShift = in.getInt(), fullWidth = in.getInt(), fullHeight = in.getInt();
		int[] pixels = new int[width * height];
		in.asIntBuffer().get(pixels);
		in.position(in.position() + pixels.length * 4);
		Sprite sprite = new Sprite(pixels, width, height);
		sprite.requiresShift = shift;
		sprite.setOffset(xShift, yShift);
		sprite.setFullSize(fullWidth, fullHeight);
		return sprite;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int[] getPixels() {
		return pixels;
	}

	public int getPixel(int index) {
		return pixels[index];
	}

	public boolean requiresShift() {
		return requiresShift;
	}

	public void setRequiresShift(boolean requiresShift) {
		this.requiresShift = requiresShift;
	}

	public int getXShift() {
		return xShift;
	}

	public int getYShift() {
		return yShift;
	}

	public int getOffsetX() { return getXShift(); }

	public int getOffsetY() { return getYShift(); }

	public void setOffset(int xShift, int yShift) {
		this.xShift = xShift;
		this.yShift = yShift;
	}

	public int getFullWidth() {
		return fullWidth;
	}

	public int getFullHeight() {
		return fullHeight;
	}

	public void setFullSize(int fullWidth, int fullHeight) {
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
	}

	/** Anchor point carried along with copies; drawing does not use it. */
	public int getAnchorX() {
		return anchorX;
	}

	public int getAnchorY() {
		return anchorY;
	}

	public void setAnchor(int anchorX, int anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	/** 256-entry remap of grey levels before the first colour mask is applied, or null. */
	public void setLumaLookup(int[] lookup) {
		this.lumaLookup = lookup;
	}

	/** 256-entry remap of full-red pixels' green level before the second colour mask, or null. */
	public void setChromaLookup(int[] lookup) {
		this.chromaLookup = lookup;
	}
}
