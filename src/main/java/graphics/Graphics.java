package graphics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import util.ArchiveStore;

/**
 * A pure-Java drawing surface. pixels holds width * height opaque 0xFFRRGGBB values, row by row;
 * callers pass colours as 0xRRGGBB and alphas as 0..255 (255 = opaque). Rectangles are
 * (x, y, w, h) unless a method says otherwise. Everything drawn stays inside the clip, which is
 * left/top inclusive and right/bottom exclusive. Text comes from PSF bitmap fonts read through
 * {@link #setFontSource}; text y is the baseline.
 */
public class Graphics {
	/** Opens a font file by asset name, "fonts/font0.psf" .. "fonts/font7.psf". */
	public interface FontSource {
		InputStream open(String name) throws IOException;
	}

	private static FontSource fontSource;
	private static volatile ArchiveStore archive;
	private static final PsfFont[] fonts = new PsfFont[8];
	// Colour tags the callers embed in text, e.g. "@yel@"; other @abc@ tags are hidden and keep the colour.
	private static final String[] TAGS = {"whi", "yel", "gre", "cya", "ora", "red"};
	private static final int[] TAG_COLOURS = {0xffffff, 0xffff00, 0x00ff00, 0x00ffff, 0xff9040, 0xff0000};

	public int[] pixels;
	public int width, height;
	/** Sprite table by id, set by the client; null until loaded. */
	public Sprite[] sprites;
	/** Custom art by kind, e.g. "textures" to a Map of texture sets; set by the client. */
	public Map<String, Object> customSprites = new HashMap<String, Object>();
	private int clipLeft, clipTop, clipRight, clipBottom;

	public Graphics(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		Arrays.fill(pixels, 0xff000000);
		resetClip();
	}

	/** Sets where fonts are read from (Android: context.getAssets()::open); loaded fonts are dropped. */
	public static synchronized void setFontSource(FontSource source) {
		fontSource = source;
		Arrays.fill(fonts, null);
	}

	/** Opens an asset of the app by name, through the same source as the fonts. */
	public static synchronized InputStream openAsset(String name) throws IOException {
		if (fontSource == null) throw new IOException("Graphics.setFontSource was not called");
		return fontSource.open(name);
	}

	private static synchronized PsfFont font(int index) {
		if (fonts[index] == null) {
			if (fontSource == null) throw new IllegalStateException("Graphics.setFontSource was not called");
			try (InputStream in = fontSource.open("fonts/font" + index + ".psf")) {
				fonts[index] = new PsfFont(in);
			} catch (IOException e) {
				throw new IllegalStateException("cannot read font " + index, e);
			}
		}
		return fonts[index];
	}

	/** Quantises a grey level of a reference sprite to the nearest luma band: 92, 138 or 255. */
	public static int xBand(int level) {
		return level < 115 ? 92 : level < 197 ? 138 : 255;
	}

	/** Quantises the green level of a full-red pixel to the nearest chroma band: 118, 176 or 255. */
	public static int yBand(int level) {
		return level < 147 ? 118 : level < 216 ? 176 : 255;
	}

	// ---- clip

	/** Clips to [left, right) x [top, bottom), limited to the surface. Note the argument order. */
	public void setClip(int left, int right, int bottom, int top) {
		clipLeft = Math.max(0, left);
		clipRight = Math.min(width, right);
		clipTop = Math.max(0, top);
		clipBottom = Math.min(height, bottom);
	}

	public void drawPanelEdges(int left, int right, int bottom, int top) { setClip(left, right, bottom, top); }

	public void resetClip() {
		setClip(0, width, height, 0);
	}

	public int getClipLeft() {
		return clipLeft;
	}

	public int getClipTop() {
		return clipTop;
	}

	public int getClipRight() {
		return clipRight;
	}

	public int getClipBottom() {
		return clipBottom;
	}

	// ---- pixels

	// Blends colour over pixel i; alpha 255 replaces it.
	private void blend(int i, int color, int alpha) {
		if (alpha >= 255) {
			pixels[i] = 0xff000000 | color;
			return;
		}
		int d = pixels[i], keep = 255 - alpha;
		int r = ((color >> 16 & 255) * alpha + (d >> 16 & 255) * keep) / 255;
		int g = ((color >> 8 & 255) * alpha + (d >> 8 & 255) * keep) / 255;
		int b = ((color & 255) * alpha + (d & 255) * keep) / 255;
		pixels[i] = 0xff000000 | r << 16 | g << 8 | b;
	}

	private void plot(int x, int y, int color, int alpha) {
		if (x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom) blend(y * width + x, color, alpha);
	}

	// Per channel a * b / 255.
	private static int multiply(int a, int b) {
		return (a >> 16 & 255) * (b >> 16 & 255) / 255 << 16 | (a >> 8 & 255) * (b >> 8 & 255) / 255 << 8 | (a & 255) * (b & 255) / 255;
	}

	// ---- rectangles

	public void fillRectAlpha(int x, int y, int w, int h, int color, int alpha) {
		if (alpha <= 0) return;
		int left = Math.max(x, clipLeft), right = Math.min(x + w, clipRight);
		int top = Math.max(y, clipTop), bottom = Math.min(y + h, clipBottom);
		for (int py = top; py < bottom; py++)
			for (int px = left; px < right; px++) blend(py * width + px, color & 0xffffff, alpha);
	}

	public void drawBoxAlpha(int x, int y, int w, int h, int color, int alpha) { fillRectAlpha(x, y, w, h, color, alpha); }

	public void fillAlpha(int x, int y, int w, int h, int color, int alpha) { fillRectAlpha(x, y, w, h, color, alpha); }

	public void fillRect(int x, int y, int w, int h, int color, int alpha) { fillRectAlpha(x, y, w, h, color, alpha); }

	/** Fills a rectangle opaquely. */
	public void drawBox(int x, int y, int w, int h, int color) {
		fillRectAlpha(x, y, w, h, color, 255);
	}

	public void fillRect(int x, int y, int w, int h, int color) { drawBox(x, y, w, h, color); }

	/** One-pixel outline along the inside of the rectangle. */
	public void drawRect(int x, int y, int w, int h, int color) {
		if (w <= 0 || h <= 0) return;
		drawHorizontalLine(x, y, w, color);
		drawHorizontalLine(x, y + h - 1, w, color);
		drawVerticalLine(x, y, color, h);
		drawVerticalLine(x + w - 1, y, color, h);
	}

	public void drawBoxEdge(int x, int y, int w, int h, int color) { drawRect(x, y, w, h, color); }

	public void drawRectOutline(int x, int y, int w, int h, int color) { drawRect(x, y, w, h, color); }

	/** Takes (x, w, y, h). */
	public void drawBoxBorder(int x, int w, int y, int h, int color) { drawRect(x, y, w, h, color); }

	/** Takes (x, w, y, h). */
	public void drawBorder(int x, int w, int y, int h, int color) { drawRect(x, y, w, h, color); }

	// ---- lines

	public void drawHorizontalLine(int x, int y, int w, int color) {
		fillRectAlpha(x, y, w, 1, color, 255);
	}

	public void drawHLine(int x, int y, int w, int color) { drawHorizontalLine(x, y, w, color); }

	public void drawLineHoriz(int x, int y, int w, int color) { drawHorizontalLine(x, y, w, color); }

	public void hLine(int x, int y, int w, int color) { drawHorizontalLine(x, y, w, color); }

	/** Note the colour comes before the height. */
	public void drawVerticalLine(int x, int y, int color, int h) {
		fillRectAlpha(x, y, 1, h, color, 255);
	}

	public void drawVLine(int x, int y, int color, int h) { drawVerticalLine(x, y, color, h); }

	/** Line from (x1, y1) to (x2, y2), both ends drawn. */
	public void drawLine(int x1, int y1, int x2, int y2, int color, int alpha) {
		if (alpha <= 0) return;
		int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1), sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
		int err = dx + dy;
		while (true) {
			plot(x1, y1, color & 0xffffff, alpha);
			if (x1 == x2 && y1 == y2) return;
			int e2 = 2 * err;
			if (e2 >= dy) {
				err += dy;
				x1 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y1 += sy;
			}
		}
	}

	public void drawLineAlpha(int x1, int y1, int x2, int y2, int color, int alpha) { drawLine(x1, y1, x2, y2, color, alpha); }

	// ---- shapes

	/** Filled circle; the last argument (0 at every caller) is ignored. */
	public void fillCircle(int cx, int cy, int radius, int color, int alpha, int unused) {
		for (int dy = -radius; dy <= radius; dy++) {
			int half = (int) Math.sqrt(radius * radius - dy * dy);
			fillRectAlpha(cx - half, cy + dy, half * 2 + 1, 1, color, alpha);
		}
	}

	public void drawCircle(int cx, int cy, int radius, int color, int alpha, int unused) { fillCircle(cx, cy, radius, color, alpha, unused); }

	/** Fills the quadrilateral (x1, y1) .. (x4, y4): pixels whose centres lie inside it. */
	public void fillQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int color, int alpha) {
		int[] xs = {x1, x2, x3, x4}, ys = {y1, y2, y3, y4};
		int top = Math.max(clipTop, Math.min(Math.min(y1, y2), Math.min(y3, y4)));
		int bottom = Math.min(clipBottom - 1, Math.max(Math.max(y1, y2), Math.max(y3, y4)));
		double[] cross = new double[4];
		for (int y = top; y <= bottom; y++) {
			double cy = y + 0.5;
			int n = 0;
			for (int i = 0; i < 4; i++) {
				int j = (i + 1) & 3;
				if ((ys[i] <= cy) != (ys[j] <= cy)) cross[n++] = xs[i] + (cy - ys[i]) * (xs[j] - xs[i]) / (ys[j] - ys[i]);
			}
			Arrays.sort(cross, 0, n);
			for (int k = 0; k + 1 < n; k += 2) {
				int left = (int) Math.ceil(cross[k] - 0.5), right = (int) Math.ceil(cross[k + 1] - 0.5);
				fillRectAlpha(left, y, right - left, 1, color, alpha);
			}
		}
	}

	public void fillQuadAlpha(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int color, int alpha) { fillQuad(x1, y1, x2, y2, x3, y3, x4, y4, color, alpha); }

	// ---- text

	// At i: an @abc@ tag's colour, -1 for a tag without one, -2 for no tag.
	private static int tagAt(String s, int i) {
		if (s.charAt(i) != '@' || i + 4 >= s.length() || s.charAt(i + 4) != '@') return -2;
		String name = s.substring(i + 1, i + 4);
		for (int k = 0; k < TAGS.length; k++) if (TAGS[k].equals(name)) return TAG_COLOURS[k];
		return name.chars().allMatch(c -> c >= 'a' && c <= 'z') ? -1 : -2;
	}

	/** Draws text from x with its baseline at y. */
	public void drawString(String text, int x, int y, int color, int font) {
		PsfFont f = font(font);
		int top = y - f.ascent;
		color &= 0xffffff;
		for (int i = 0; i < text.length(); i++) {
			int tag = tagAt(text, i);
			if (tag != -2) {
				if (tag >= 0) color = tag;
				i += 4;
				continue;
			}
			int glyph = f.glyph(text.charAt(i));
			for (int gy = 0; gy < f.height; gy++)
				for (int gx = 0; gx < f.width; gx++)
					if (f.pixel(glyph, gx, gy)) plot(x + gx, top + gy, color, 255);
			x += f.width;
		}
	}

	/** The flag (false at the one caller) is ignored. */
	public void drawString(String text, int x, int y, int color, int font, boolean unused) { drawString(text, x, y, color, font); }

	public void drawText(String text, int x, int y, int color, int font) { drawString(text, x, y, color, font); }

	/** Takes (x, y, text, 0, colour, font). */
	public void drawText(int x, int y, String text, int unused, int color, int font) { drawString(text, x, y, color, font); }

	/** Draws text centred on x with its baseline at y; the 4th argument (0 at every caller) is ignored. */
	public void drawCenteredString(int x, String text, int color, int unused, int font, int y) {
		drawString(text, x - textWidth(font, text) / 2, y, color, font);
	}

	public void drawString(int x, String text, int color, int unused, int font, int y) { drawCenteredString(x, text, color, unused, font, y); }

	public void drawCenteredText(int x, String text, int color, int unused, int font, int y) { drawCenteredString(x, text, color, unused, font, y); }

	public void drawColoredStringCentered(int x, String text, int color, int unused, int font, int y) { drawCenteredString(x, text, color, unused, font, y); }

	public void drawStringAligned(int x, String text, int color, int unused, int font, int y) { drawCenteredString(x, text, color, unused, font, y); }

	public void drawStringCenter(int x, String text, int color, int unused, int font, int y) { drawCenteredString(x, text, color, unused, font, y); }

	public void drawStringCentered(int x, String text, int color, int unused, int font, int y) { drawCenteredString(x, text, color, unused, font, y); }

	/**
	 * Word-wraps text to lines at most width wide, the first baseline at y and each next one
	 * fontHeight + 2 lower; centred lines are centred in [x, x + width). The last flag is ignored.
	 */
	public void drawWrappedString(String text, int x, int y, int width, int font, int color, boolean centred, boolean unused) {
		List<String> lines = new ArrayList<String>();
		String line = "";
		for (String word : text.split(" ")) {
			String next = line.isEmpty() ? word : line + " " + word;
			if (!line.isEmpty() && textWidth(font, next) > width) {
				lines.add(line);
				line = word;
			} else {
				line = next;
			}
		}
		lines.add(line);
		for (String each : lines) {
			drawString(each, centred ? x + (width - textWidth(font, each)) / 2 : x, y, color, font);
			y += fontHeight(font) + 2;
		}
	}

	/** Width in pixels of text, colour tags excluded. */
	public int textWidth(int font, String text) {
		int glyphs = 0;
		for (int i = 0; i < text.length(); i++) {
			if (tagAt(text, i) != -2) i += 4;
			else glyphs++;
		}
		return glyphs * font(font).width;
	}

	public int stringWidth(int font, String text) { return textWidth(font, text); }

	/** Pixels from the top of a text line to its baseline, which is also the line step. */
	public int fontHeight(int font) {
		return font(font).ascent;
	}

	// ---- sprites

	/** Sets the sprite archive, whose entries are named by sprite id (the client's, read at start). */
	public static void setArchive(ArchiveStore spriteArchive) {
		archive = spriteArchive;
	}

	public ArchiveStore getArchive() {
		return archive;
	}

	/**
	 * Reads sprite slot from the archive (its packed form, Sprite.unpack) into the sprite table;
	 * false when the archive has no such entry. Every kind ("media.object" icons, "entity" frames)
	 * is in the one archive.
	 */
	public boolean loadSprite(int slot, String kind) {
		byte[] packed = archive == null ? null : archive.get(String.valueOf(slot));
		if (packed == null) return false;
		sprites[slot] = Sprite.unpack(java.nio.ByteBuffer.wrap(packed));
		return true;
	}

	public void drawSprite(Sprite s, int x, int y) {
		drawSprite(s, x, y, s.requiresShift() ? s.getFullWidth() : s.getWidth(), s.requiresShift() ? s.getFullHeight() : s.getHeight(), false, 0, -1);
	}

	/** Draws s into (x, y, w, h), mirrored left to right if asked; tint as in drawScaledSprite. */
	public void drawSprite(Sprite s, int x, int y, int w, int h, boolean mirror, int unused, int tint) {
		drawScaledSprite(s, x, y, w, h, 0, 0, 0, mirror, 0, 1, tint);
	}

	/** The last argument (5924 at the one caller) is ignored. */
	public void drawSpriteScaled(Sprite s, int x, int y, int w, int h, int unused) { drawSprite(s, x, y, w, h, false, 0, -1); }

	public void drawSprite(Sprite s, int x, int y, int w, int h, int mask1, int unused1, int mask2, boolean mirror, int unused2, int unused3) { drawScaledSprite(s, x, y, w, h, mask1, unused1, mask2, mirror, unused2, unused3, -1); }

	public void drawSpriteClipping(Sprite s, int x, int y, int w, int h, int mask1, int unused1, int mask2, boolean mirror, int unused2, int unused3) { drawScaledSprite(s, x, y, w, h, mask1, unused1, mask2, mirror, unused2, unused3, -1); }

	public void drawScaledSprite(Sprite s, int x, int y, int w, int h, int mask1, int unused1, int mask2, boolean mirror, int unused2, int unused3) { drawScaledSprite(s, x, y, w, h, mask1, unused1, mask2, mirror, unused2, unused3, -1); }

	/**
	 * Draws s scaled (nearest pixel) into (x, y, w, h); a shifted sprite's full canvas fills the
	 * box. A non-zero mask1 recolours grey pixels to mask1 scaled by their level; a non-zero mask2
	 * recolours full-red pixels (green == blue) to mask2 lightened by their green level. tint
	 * (0xAARRGGBB, -1 = none) multiplies every pixel's colour and alpha. The constant arguments
	 * the callers pass after each mask and after mirror (0, 0, 1) are ignored.
	 */
	public void drawScaledSprite(Sprite s, int x, int y, int w, int h, int mask1, int unused1, int mask2, boolean mirror, int unused2, int unused3, int tint) {
		if (s == null || w <= 0 || h <= 0) return;
		int sw = s.getWidth(), sh = s.getHeight(), cw = sw, ch = sh, ox = 0, oy = 0;
		if (s.requiresShift()) {
			cw = s.getFullWidth();
			ch = s.getFullHeight();
			ox = s.getXShift();
			oy = s.getYShift();
		}
		if (sw <= 0 || sh <= 0 || cw <= 0 || ch <= 0) return;
		int[] src = s.getPixels();
		int left = Math.max(x, clipLeft), right = Math.min(x + w, clipRight);
		int top = Math.max(y, clipTop), bottom = Math.min(y + h, clipBottom);
		for (int py = top; py < bottom; py++) {
			int sy = (int) ((long) (py - y) * ch / h) - oy;
			if (sy < 0 || sy >= sh) continue;
			for (int px = left; px < right; px++) {
				int cx = (int) ((long) (px - x) * cw / w);
				int sx = (mirror ? cw - 1 - cx : cx) - ox;
				if (sx < 0 || sx >= sw) continue;
				int p = src[sy * sw + sx];
				if (p == 0) continue;
				int alpha = p >>> 24 == 0 ? 255 : p >>> 24;
				p = recolour(s, p & 0xffffff, mask1, mask2);
				if (tint != -1) {
					alpha = alpha * (tint >>> 24) / 255;
					p = multiply(p, tint);
				}
				if (alpha > 0) blend(py * width + px, p, alpha);
			}
		}
	}

	private static int recolour(Sprite s, int p, int mask1, int mask2) {
		int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
		if (mask1 != 0 && r == g && g == b) {
			int level = s.lumaLookup != null ? s.lumaLookup[r] : r;
			return multiply(mask1, level * 0x010101);
		}
		if (mask2 != 0 && r == 255 && g == b) {
			int level = s.chromaLookup != null ? s.chromaLookup[g] : g;
			return 0xffffff - multiply(0xffffff - (mask2 & 0xffffff), (255 - level) * 0x010101);
		}
		return p;
	}
}
