/*
 * Holds the shared UI palette and static drawing helpers built from fills, rectangles, lines and
 * centred text on a Graphics. Each colour is read once, when the class initializes, from a system
 * property holding a hex value, with a built-in default as fallback. The role colours that follow
 * take a palette colour as their default, so overriding a base colour also shifts every role left
 * unset. The helpers read these mutable fields at call time, so assigning a field changes what is
 * drawn next. saveClip and restoreClip share one static saved clip and belong in pairs around
 * clipped drawing.
 */
package app.history;

import graphics.Graphics;

public abstract class UiTheme {
	public interface PaletteHost {}
	private static PaletteHost host;
	// Palette: each colour can be overridden by a hex system property
	static public int voidScrim = readColorProperty("voidscape.ui.VOID_SCRIM", 0x050308);
	static public int voidHeader = readColorProperty("voidscape.ui.VOID_HEADER", 0x0D0914);
	static public int voidBody = readColorProperty("voidscape.ui.VOID_BODY", 0x0B0810);
	static public int voidBox = readColorProperty("voidscape.ui.VOID_BOX", 0x130E1A);
	static public int voidLine = readColorProperty("voidscape.ui.VOID_LINE", 0x2E2140);
	static public int borderInner = readColorProperty("voidscape.ui.BORDER_INNER", 0x271F2D);
	static public int shadowA = readColorProperty("voidscape.ui.SHADOW_A", 0x2F2434);
	static public int shadowB = readColorProperty("voidscape.ui.SHADOW_B", 0x18111E);
	static public int goldBevel = readColorProperty("voidscape.ui.GOLD_BEVEL", 0x8C6F3D);
	static public int goldLine = readColorProperty("voidscape.ui.GOLD_LINE", 0x6E5737);
	static public int purpleSelect = readColorProperty("voidscape.ui.PURPLE_SELECT", 0x4B2472);
	static public int purpleEdge = readColorProperty("voidscape.ui.PURPLE_EDGE", 0x6A4FA0);
	static public int purpleBright = readColorProperty("voidscape.ui.PURPLE_BRIGHT", 0x8F2BFF);
	static public int purpleBloom = readColorProperty("voidscape.ui.PURPLE_BLOOM", 0xC35CFF);
	static public int purpleFocus = readColorProperty("voidscape.ui.PURPLE_FOCUS", 0xB68AFF);
	static public int goldTitle = readColorProperty("voidscape.ui.GOLD_TITLE", 0xF0DFA3);
	static public int goldHeader = readColorProperty("voidscape.ui.GOLD_HEADER", 0xE4D08D);
	static public int goldHot = readColorProperty("voidscape.ui.GOLD_HOT", 0xFFD968);
	static public int goldRing = readColorProperty("voidscape.ui.GOLD_RING", 0xF6DA7D);
	static public int textBody = readColorProperty("voidscape.ui.TEXT_BODY", 0xE7DEBC);
	static public int textLabel = readColorProperty("voidscape.ui.TEXT_LABEL", 0xB7ABC8);
	static public int textDim = readColorProperty("voidscape.ui.TEXT_DIM", 0x8E7EA7);
	static public int good = readColorProperty("voidscape.ui.GOOD", 0x6FE38A);
	static public int bad = readColorProperty("voidscape.ui.BAD", 0xFF6B6B);
	static public int flash = readColorProperty("voidscape.ui.FLASH", 0xFF4D4D);
	static public int closeFill = readColorProperty("voidscape.ui.CLOSE_FILL", 0x221A24);
	static public int closeBorder = readColorProperty("voidscape.ui.CLOSE_BORDER", 0x7D6F8B);
	static public int dangerHover = readColorProperty("voidscape.ui.DANGER_HOVER", 0x6E1E1E);
	static public int dangerGlyph = readColorProperty("voidscape.ui.DANGER_GLYPH", 0xFF7070);
	static public int riftDangerBody = readColorProperty("voidscape.ui.RIFT_DANGER_BODY", 0x31090D);
	static public int riftDangerRim = readColorProperty("voidscape.ui.RIFT_DANGER_RIM", 0xB83A3F);
	static public int riftDangerSheen = readColorProperty("voidscape.ui.RIFT_DANGER_SHEEN", 0xFF786E);
	static public int fieldBg = readColorProperty("voidscape.ui.FIELD_BG", 0x07090C);
	static public int fieldBorderIdle = readColorProperty("voidscape.ui.FIELD_BORDER_IDLE", 0x56606A);
	static public int crackerReelBg = readColorProperty("voidscape.ui.CRACKER_REEL_BG", 0x08060C);
	static public int crackerCard = readColorProperty("voidscape.ui.CRACKER_CARD", 0x17111F);
	static public int crackerNothing = readColorProperty("voidscape.ui.CRACKER_NOTHING", 0x6F6879);
	static public int crackerParty = readColorProperty("voidscape.ui.CRACKER_PARTY", 0xB36CFF);
	static public int crackerRare = readColorProperty("voidscape.ui.CRACKER_RARE", 0xFFD968);
	static public int legacyCyan = readColorProperty("voidscape.ui.LEGACY_CYAN", 0x35E4E4);
	static public int halloweenPumpkin = readColorProperty("voidscape.ui.HALLOWEEN_PUMPKIN", 0xFF8A1F);
	static public int halloweenOrange = readColorProperty("voidscape.ui.HALLOWEEN_ORANGE", 0xFF9040);
	static public int halloweenEmber = readColorProperty("voidscape.ui.HALLOWEEN_EMBER", 0xA84A14);
	static public int tintParchment = readColorProperty("voidscape.ui.TINT_PARCHMENT", 0x3C3125);
	static public int glassBody = readColorProperty("voidscape.ui.GLASS_BODY", 0x160B2C);
	static public int glassRim = readColorProperty("voidscape.ui.GLASS_RIM", 0x8A6BD8);
	static public int glassSheen = readColorProperty("voidscape.ui.GLASS_SHEEN", 0xBFA8FF);
	static public int vitalHits = readColorProperty("voidscape.ui.VITAL_HITS", 0xB23A2A);
	static public int vitalPrayer = readColorProperty("voidscape.ui.VITAL_PRAYER", 0x3D5FCC);
	static public int vitalMeta = readColorProperty("voidscape.ui.VITAL_META", 0xC4CBD4);
	static public int celebrateGold = readColorProperty("voidscape.ui.CELEBRATE_GOLD", 0xFFD25A);
	static public int celebrateCream = readColorProperty("voidscape.ui.CELEBRATE_CREAM", 0xFFF3C4);
	static public int celebrateViolet = readColorProperty("voidscape.ui.CELEBRATE_VIOLET", 0xB873FF);
	static public int celebrateMint = readColorProperty("voidscape.ui.CELEBRATE_MINT", 0x74E8A0);
	static public int celebrateRose = readColorProperty("voidscape.ui.CELEBRATE_ROSE", 0xFF8FB8);
	static public int celebrateSky = readColorProperty("voidscape.ui.CELEBRATE_SKY", 0x7CCBFF);
	static public int newcomerSproutLeaf = readColorProperty("voidscape.ui.NEWCOMER_SPROUT_LEAF", 0x8BE37C);
	static public int newcomerSproutShade = readColorProperty("voidscape.ui.NEWCOMER_SPROUT_SHADE", 0x3F9A4A);
	static public int newcomerSproutStem = readColorProperty("voidscape.ui.NEWCOMER_SPROUT_STEM", 0x2C6233);
	static public int pathWarrior = readColorProperty("voidscape.ui.PATH_WARRIOR", 0xB85A3C);
	static public int pathForager = readColorProperty("voidscape.ui.PATH_FORAGER", 0x4BA074);
	static public int pathArcanist = readColorProperty("voidscape.ui.PATH_ARCANIST", 0x8E64D7);
	// Role names some panels use; each defaults to the palette colour above that plays the role.
	static public int panelColor = readColorProperty("voidscape.ui.PANEL_COLOR", voidBody);
	static public int panelFillColor = readColorProperty("voidscape.ui.PANEL_FILL_COLOR", voidBody);
	static public int titleBarColor = readColorProperty("voidscape.ui.TITLE_BAR_COLOR", voidHeader);
	static public int headerColor = readColorProperty("voidscape.ui.HEADER_COLOR", voidHeader);
	static public int backdropColor = readColorProperty("voidscape.ui.BACKDROP_COLOR", voidScrim);
	static public int badgeBackground = readColorProperty("voidscape.ui.BADGE_BACKGROUND", voidBox);
	static public int rowColor = readColorProperty("voidscape.ui.ROW_COLOR", voidBox);
	static public int selectedRowColor = readColorProperty("voidscape.ui.SELECTED_ROW_COLOR", purpleSelect);
	static public int badgeFillColor = readColorProperty("voidscape.ui.BADGE_FILL_COLOR", purpleSelect);
	static public int barFill = readColorProperty("voidscape.ui.BAR_FILL", purpleEdge);
	static public int innerBorderColor = readColorProperty("voidscape.ui.INNER_BORDER_COLOR", purpleEdge);
	static public int dividerColor = readColorProperty("voidscape.ui.DIVIDER_COLOR", voidLine);
	static public int borderColor = readColorProperty("voidscape.ui.BORDER_COLOR", goldLine);
	static public int barBorder = readColorProperty("voidscape.ui.BAR_BORDER", goldLine);
	static public int gold = readColorProperty("voidscape.ui.GOLD", goldHeader);
	static public int title = readColorProperty("voidscape.ui.TITLE", goldTitle);
	static public int titleColor = readColorProperty("voidscape.ui.TITLE_COLOR", goldTitle);
	static public int textTitle = readColorProperty("voidscape.ui.TEXT_TITLE", goldTitle);
	static public int accentColor = readColorProperty("voidscape.ui.ACCENT_COLOR", goldHot);
	static public int highlightColor = readColorProperty("voidscape.ui.HIGHLIGHT_COLOR", goldHot);
	static public int text = readColorProperty("voidscape.ui.TEXT", textBody);
	static public int textColor = readColorProperty("voidscape.ui.TEXT_COLOR", textBody);
	static public int subtitle = readColorProperty("voidscape.ui.SUBTITLE", textLabel);
	static public int subtitleColor = readColorProperty("voidscape.ui.SUBTITLE_COLOR", textLabel);
	static public int caption = readColorProperty("voidscape.ui.CAPTION", textLabel);
	static public int muted = readColorProperty("voidscape.ui.MUTED", textDim);
	static public int mutedTextColor = readColorProperty("voidscape.ui.MUTED_TEXT_COLOR", textDim);
	static public int textAccent = readColorProperty("voidscape.ui.TEXT_ACCENT", purpleFocus);
	static public int caretColor = readColorProperty("voidscape.ui.CARET_COLOR", purpleFocus);
	static public int trickAccent = readColorProperty("voidscape.ui.TRICK_ACCENT", purpleBloom);
	static public int successColor = readColorProperty("voidscape.ui.SUCCESS_COLOR", good);
	static public int alertColor = readColorProperty("voidscape.ui.ALERT_COLOR", bad);
	/**
	 * textBright and ink have fixed defaults of their own rather than a palette colour.
	 */
	static public int textBright = readColorProperty("voidscape.ui.TEXT_BRIGHT", 0xFFF6E0);
	static public int ink = readColorProperty("voidscape.ui.INK", 0x120A06);

	/**
	 * Stored as left, right, bottom, top, the same order setClip takes. Only one level is kept, so
	 * a second saveClip before restoreClip overwrites the first saved clip.
	 */
	private static final int[] savedClip = new int[4];
	/**
	 * True between saveClip and restoreClip; restoreClip with nothing pending resets the clip
	 * instead of restoring one.
	 */
	private static boolean clipPending = false;

	/**
	 * The accepted range is 0 to 256 inclusive; only drawGlassPanel's body fill passes through it.
	 */
	private static int clampAlpha(final int alpha) {
		return Math.max(0, Math.min(256, alpha));
	}

	/**
	 * Records the current clip, then narrows it to a box given as x, y, width, height, converted
	 * to left, right, bottom, top. A 100x40 box at (10, 20) becomes setClip(10, 110, 60, 20).
	 */
	public static void saveClip(final Graphics g, final int x, final int y, final int w, final int h) {
		savedClip[0] = g.getClipLeft();
		savedClip[1] = g.getClipRight();
		savedClip[2] = g.getClipBottom();
		savedClip[3] = g.getClipTop();
		clipPending = true;
		g.setClip(x, x + w, y + h, y);
	}

	/**
	 * Clears the pending flag, so a second restoreClip in a row resets the clip fully.
	 */
	public static void restoreClip(final Graphics g) {
		if (clipPending) {
			g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
			clipPending = false;
		} else {
			g.resetClip();
		}
	}

	/**
	 * Accepts a bare, '#'-prefixed or 0x-prefixed hex string with surrounding spaces. The value is
	 * parsed as a long and masked to its low 24 bits, so "#FF123456" yields 0x123456. Unset, blank
	 * or non-hex values give the fallback.
	 */
	private static int readColorProperty(final String key, final int fallback) {
		final String raw = System.getProperty(key);
		if (raw == null || raw.trim().isEmpty()) return fallback;
		String value = raw.trim();
		if (value.startsWith("#")) value = value.substring(1);
		else if (value.startsWith("0x") || value.startsWith("0X")) value = value.substring(2);
		try {
			return (int)(Long.parseLong(value, 16) & 0xffffff);
		} catch (final NumberFormatException ex) {
			return fallback;
		}
	}

	/**
	 * Draws in layers: a translucent body at the clamped alpha, then a faint sheen over the top
	 * two fifths of the inside (h 52 gives 20 rows). Next comes a colour-0 outer edge, and last
	 * the rim one pixel in.
	 */
	public static void drawGlassPanel(final Graphics g, final int x, final int y, final int w, final int h, final int alpha) {
		g.fillRect(x, y, w, h, glassBody, clampAlpha(alpha));
		g.fillRect(x + 1, y + 1, w - 2, (h - 2) * 2 / 5, glassSheen, 12);
		g.drawRect(x, y, w, h, 0);
		g.drawRect(x + 1, y + 1, w - 2, h - 2, glassRim);
	}

	/**
	 * A lighter variant with fixed alpha 168 and a single rim, without the sheen or the outer
	 * edge.
	 */
	public static void drawFrostPanel(final Graphics g, final int x, final int y, final int w, final int h) {
		g.fillRect(x, y, w, h, glassBody, 168);
		g.drawRect(x, y, w, h, glassRim);
	}

	/**
	 * Half-open box: with x 10 and w 5, points 10 to 14 are inside and 15 is not. A zero or
	 * negative size contains nothing.
	 */
	public static boolean containsPoint(final int x, final int y, final int w, final int h, final int pointX, final int pointY) {
		return pointX >= x && pointX < x + w && pointY >= y && pointY < y + h;
	}

	/**
	 * Selection wins over hover; with neither set nothing is drawn, so whatever lies beneath shows
	 * through.
	 */
	public static void drawHighlight(final Graphics g, final int x, final int y, final int w, final int h, final boolean hovered, final boolean selected) {
		if (selected) {
			g.fillRect(x, y, w, h, purpleSelect, 200);
		} else if (hovered) {
			g.fillRect(x, y, w, h, purpleSelect, 116);
		}
	}

	/**
	 * A null title gives a plain glass panel. Otherwise a 23-pixel header band covers the top,
	 * closed by a gold line at y + 23, with the title centred on baseline y + 17.
	 */
	public static void drawTitledPanel(final Graphics g, final int x, final int y, final int w, final int h, final String title) {
		drawGlassPanel(g, x, y, w, h, 168);
		if (title != null) {
			g.fillRect(x + 1, y + 1, w - 2, 23, voidHeader, 190);
			g.drawHLine(x + 2, y + 23, w - 4, goldLine);
			g.drawCenteredText(x + w / 2, title, goldTitle, 0, 4, y + 17);
		}
	}

	/**
	 * Focus changes only the outer border colour; the fill and the inner shadow line stay the
	 * same.
	 */
	public static void drawField(final Graphics g, final int x, final int y, final int w, final int h, final boolean focused) {
		g.fillRect(x, y, w, h, fieldBg, 218);
		g.drawRect(x, y, w, h, focused ? purpleFocus : fieldBorderIdle);
		g.drawRect(x + 1, y + 1, w - 2, h - 2, shadowB);
	}

	/**
	 * Border precedence is voidLine when disabled, else goldHot when focused but not selected,
	 * else goldLine. The label colour checks disabled, then selected, then focused, then falls
	 * back to plain text. A disabled but selected button still gets the selected fill and
	 * underline.
	 */
	public static void drawTabButton(final Graphics g, final int x, final int y, final int w, final int h, final String label,
									 final boolean focused, final boolean selected, final boolean disabled, final int middleFont) {
		// The fill alpha stays 200 in every state; only the colour changes with selection.
		g.fillRect(x, y, w, h, selected ? purpleSelect : voidBox, 200);
		g.drawRect(x, y, w, h, disabled ? voidLine : (focused && !selected ? goldHot : goldLine));
		if (selected) g.drawHLine(x + 2, y + h - 2, w - 4, goldTitle);
		if (label != null) {
			g.drawCenteredText(x + w / 2, label, disabled ? textDim : (selected ? goldTitle : (focused ? goldHot : textBody)),
				0, middleFont, y + h / 2 + 4);
		}
	}

	/**
	 * The banner is at least 118 pixels wide, otherwise 18 wider than the text, and is centred on
	 * width / 2 at y = row * 22. Text 60 wide gives 118, and text 150 wide gives 168. Font 1 is
	 * used both to measure and to draw, so the two must change together.
	 */
	public static void drawBanner(final Graphics g, final int width, final int row, final String text, final boolean intrusion) {
		final int textWidth = g.textWidth(1, text);
		final int bannerWidth = Math.max(118, textWidth + 18);
		final int x = width / 2 - bannerWidth / 2;
		final int y = row * 22;
		g.fillRect(x, y + 8, bannerWidth, 18, voidBody, 218);
		g.fillRect(x, y + 8, bannerWidth, 2, purpleEdge, 230);
		g.drawCenteredText(width / 2, text, intrusion ? bad : goldTitle, 0,
			1, y + 21);
	}

	/**
	 * Focus swaps the fill, border and glyph to the danger colours together.
	 */
	public static void drawCloseButton(final Graphics g, final int x, final int y, final int size, final boolean focused) {
		g.fillRect(x, y, size, size, focused ? dangerHover : closeFill, 220);
		g.drawRect(x, y, size, size, focused ? dangerGlyph : closeBorder);
		g.drawCenteredText(x + size / 2, "X", focused ? dangerGlyph : textBody, 0,
			1, y + size / 2 + 4);
	}

	/**
	 * The doubled purple line marks only the left edge, drawn over the frame's outline.
	 */
	public static void drawBevelFrame(final Graphics g, final int x, final int y, final int w, final int h) {
		g.fillRect(x, y, w, h, voidBody, 218);
		g.drawRect(x, y, w, h, voidLine);
		g.drawVLine(x, y, purpleEdge, h);
		g.drawVLine(x + 1, y, purpleEdge, h);
	}

	/**
	 * The gold line sits on the last row of the box and the shadow line one row below it, outside
	 * the h rows that were filled.
	 */
	public static void drawCaption(final Graphics g, final int x, final int y, final int w, final int h, final String text) {
		g.fillRect(x, y, w, h, voidHeader, 218);
		g.drawHLine(x + 2, y + h - 1, w - 4, goldLine);
		g.drawHLine(x + 2, y + h, w - 4, shadowB);
		if (text != null) g.drawCenteredText(x + w / 2, text, goldTitle, 0,
			4, y + h - 7);
	}

	/**
	 * Never negative: content 300 in a 120 view allows 180, and content 80 allows 0.
	 */
	public static int maxScroll(final int contentHeight, final int viewHeight) {
		return Math.max(0, contentHeight - viewHeight);
	}

	/**
	 * Stores the host in the single static slot, replacing any earlier one.
	 */
	public static void setHost(final PaletteHost paletteHost) {
		host = paletteHost;
	}

	// The same helpers under the names some panels call them by.
	public static boolean contains(final int x, final int y, final int w, final int h, final int pointX, final int pointY) { return containsPoint(x, y, w, h, pointX, pointY); }
	/**
	 * Passes every argument through unchanged, the font included.
	 */
	public static void drawButton(final Graphics g, final int x, final int y, final int w, final int h, final String label, final boolean focused, final boolean selected, final boolean disabled, final int font) { drawTabButton(g, x, y, w, h, label, focused, selected, disabled, font); }
	/**
	 * drawPanel and drawPanelFrame make the same call.
	 */
	public static void drawPanel(final Graphics g, final int x, final int y, final int w, final int h, final int alpha) { drawGlassPanel(g, x, y, w, h, alpha); }
	public static void drawPanelFrame(final Graphics g, final int x, final int y, final int w, final int h, final int alpha) { drawGlassPanel(g, x, y, w, h, alpha); }
	public static void drawWindow(final Graphics g, final int x, final int y, final int w, final int h, final String title) { drawTitledPanel(g, x, y, w, h, title); }
	public static void drawTitleBar(final Graphics g, final int x, final int y, final int w, final int h, final String text) { drawCaption(g, x, y, w, h, text); }
	public static void drawTextField(final Graphics g, final int x, final int y, final int w, final int h, final boolean focused) { drawField(g, x, y, w, h, focused); }
	/**
	 * drawLabelBox maps to the frost panel and drawStripBackground to the bevel frame.
	 */
	public static void drawLabelBox(final Graphics g, final int x, final int y, final int w, final int h) { drawFrostPanel(g, x, y, w, h); }
	public static void drawStripBackground(final Graphics g, final int x, final int y, final int w, final int h) { drawBevelFrame(g, x, y, w, h); }
}
