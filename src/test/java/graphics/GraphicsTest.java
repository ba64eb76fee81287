/*
 * Pixel-level checks of Graphics: drawing clipped to a rectangle, the arithmetic of an alpha
 * blend, text width for the fixed-width fonts with colour tags ignored, and text drawn only within
 * its measured box above the baseline. The fonts come from the source assets, set once before any
 * test draws text.
 */
package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class GraphicsTest {
	@BeforeClass
	public static void fonts() {
		// The shipped fonts, read from the working directory instead of the Android assets.
		Graphics.setFontSource(name -> new FileInputStream("src/main/assets/" + name));
	}

	@Test
	public void drawingOutsideTheClipLeavesPixelsUntouched() {
		Graphics g = new Canvas(40, 30);
		g.setClip(10, 20, 25, 5); // left, right, bottom, top
		g.fillRectAlpha(0, 0, 40, 30, 0xffffff, 255);
		g.drawLine(0, 0, 39, 29, 0xffffff, 255);
		g.drawString("XXXXXXXX", 0, 28, 0xffffff, 0);
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++) {
				// The clip includes its left and top edges and excludes its right and bottom ones.
				boolean inside = x >= 10 && x < 20 && y >= 5 && y < 25;
				// Untouched pixels stay opaque black, the colour of a new canvas.
				assertEquals(x + "," + y, inside ? 0xffffffff : 0xff000000, g.pixels[y * 40 + x]);
			}
	}

	@Test
	public void alpha128MixesTheColours() {
		Graphics g = new Graphics(4, 4);
		// The whole 4 x 4 image is blue before the blend.
		g.drawBox(0, 0, 4, 4, 0x0000ff);
		g.fillRectAlpha(1, 1, 2, 2, 0xff0000, 128);
		// red 255 * 128 / 255 = 128, blue 255 * 127 / 255 = 127
		assertEquals(0xff80007f, g.pixels[1 * 4 + 1]);
		// A pixel outside the blended square keeps its blue.
		assertEquals(0xff0000ff, g.pixels[0]);
	}

	@Test
	public void textWidthIsGlyphWidthTimesLength() {
		Graphics g = new Graphics(1, 1);
		assertEquals(6 * 11, g.textWidth(0, "Hello world")); // font0 is Terminus 6x12
		assertEquals(10 * 5, g.textWidth(5, "Hello")); // font5 is Terminus Bold 10x18
		assertEquals(g.textWidth(0, "ab"), g.textWidth(0, "@yel@ab")); // colour tags take no room
	}

	@Test
	public void drawnTextStaysWithinItsWidthAboveTheBaseline() {
		Graphics g = new Graphics(100, 40);
		int width = g.textWidth(0, "HIM"), baseline = 30;
		g.drawString("HIM", 10, baseline, 0xffff00, 0);
		int set = 0;
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 100; x++)
				if (g.pixels[y * 100 + x] != 0xff000000) {
					set++;
					assertEquals(0xffffff00, g.pixels[y * 100 + x]);
					// Each lit pixel must lie within the measured width from x 10 and within one
					// font height above the baseline.
					assertTrue(x + "," + y, x >= 10 && x < 10 + width && y >= baseline - g.fontHeight(0) && y < baseline);
				}
		// More than 20 pixels must be lit, so an empty drawing cannot pass.
		assertTrue(set > 20);
	}
}
