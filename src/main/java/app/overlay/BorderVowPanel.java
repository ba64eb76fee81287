/*
 * Draws a custom overlay for choosing combat stats under a fixed combat-level target, plus a
 * restyled view of matching dialog menus, and turns mouse clicks into integer codes for the
 * caller. handleClick reads a pipe-separated state message, lays out and draws the panel, then
 * reports a stat-slot, confirm or close code. renderIfOpen redraws the same panel without hover
 * for up to 900 ms after the last state update. selectDialogOption must recognise a menu's option
 * texts before handleDialogClick can draw and resolve it, because that method reads selectedOption
 * to pick labels. Each click handler keeps its own armed flag, so a press counts only after all
 * mouse inputs have read zero once.
 */
package app.overlay;

import data.Definitions;
import graphics.Canvas;
import graphics.Graphics;
import model.ItemDefinition;
import orsc.ClientConfig;
import orsc.GameClient;
import app.history.Layout;
import app.history.UiTheme;

public final class BorderVowPanel {

	/**
	 * Labels for the four adjuster buttons in every stat row; a button's slot index is row * 4 +
	 * position.
	 */
	private static final String[] statSigns = {"-5", "-", "+", "+5"};
	/**
	 * Rows of {minimum level, item definition id}, sorted by ascending level and paired by index
	 * with weaponTiers; for example, level 25 matches the {20, 85} row and the name "Mithril".
	 */
	private static final int[][] attackSprites = {
			{1, 83}, {5, 84}, {10, 427}, {20, 85}, {30, 86}, {40, 398}};
	private static final String[] weaponTiers = {
			"Iron", "Steel", "Black", "Mithril", "Adamantite", "Rune"};
	private static final int[][] armourSprites = {
			{1, 128}, {5, 129}, {10, 433}, {20, 130}};
	private static final String[] armourTiers = {"Bronze", "Steel", "Black", "Mithril"};

	/**
	 * Known menus are matched on exact text and option count, and the matching row index becomes
	 * selectedOption. Rows 2 and 3 count as final confirmations, and row lengths run from 2 to 7
	 * to fit the seven optionBounds rows.
	 */
	private static final String[][] dialogOptions = {
			{"What is the Border Vow?", "I want to swear it.",
					"I want to buy a Border Card.", "How do the border fighters rank?", "Not now."},
			{"How do I stand?", "I want to buy a Border Card.",
					"How do the border fighters rank?", "Nothing, warden."},
			{"I swear the Vow.", "I am not ready."},
			{"I swear it.", "I am not ready."},
			{"Total Kills", "K/D", "Best Streak", "Unique Kills", "Border Kills",
					"My border record", "Step away"},
			{"Buy it - 50,000 coins.", "Not today."}
	};

	private final GameClient client;
	/**
	 * Each bounds array holds {x, y, width, height}; setBounds fills it during layout and the
	 * hover tests read it.
	 */
	private final int[] panelBounds = new int[4];
	private final int[] cursorBounds = new int[4];
	/**
	 * Sixteen slots cover four stat rows of four adjusters each; handleClick reports slot i as i +
	 * 1, giving codes 1 to 16.
	 */
	private final int[][] slotBounds = new int[16][4];
	private final int[] confirmBounds = new int[4];
	private final int[] wardenBounds = new int[4];
	private final int[] closeBounds = new int[4];
	private final int[][] optionBounds = new int[7][4];
	private boolean primaryArmed;
	private boolean secondaryArmed;
	/**
	 * These defaults hold until the first well-formed state message overwrites them.
	 */
	private int attackLevel = 30;
	private int strengthLevel = 10;
	private int defenceLevel = 1;
	private int prayerLevel = 1;
	private int rangedLevel = 1;
	private int magicLevel = 1;
	private int healthBonus;
	private int spareBonus;
	private boolean sworn;
	private int combatTarget = 38;
	private int selectedOption = -1;
	/**
	 * Zero means closed; any other value is when applyState last ran, and the panel counts as open
	 * for 900 ms after it.
	 */
	private long openedAt;

	public BorderVowPanel(GameClient client) {
		this.client = client;
	}

	/**
	 * Starts from the first row so that levels below every threshold still get a value. Later rows
	 * win, which is why the table must stay sorted by level.
	 */
	private static int lookupValue(int[][] table, int level) {
		int value = table[0][1];
		for (int[] row : table) {
			if (level >= row[0]) {
				value = row[1];
			}
		}
		return value;
	}

	private static String lookupName(int[][] table, String[] names, int level) {
		String value = names[0];
		for (int i = 0; i < table.length; i++) {
			if (level >= table[i][0]) {
				value = names[i];
			}
		}
		return value;
	}

	private static int attackSprite(int level) {
		return lookupValue(attackSprites, level);
	}

	// A click only counts once every button has been seen released first.
	private boolean releasedPrimary(int x, int y, int mouseDown) {
		if (!primaryArmed) {
			if (x == 0 && y == 0 && mouseDown == 0) {
				primaryArmed = true;
			}
			return false;
		}
		// x is the click value and y the button-down value from handleClick. Once the handler is
		// armed, either one being nonzero fires the click, and disarming forces another
		// all-released frame before the next one counts.
		int pressed = x != 0 ? x : y;
		if (pressed == 0) {
			return false;
		}
		primaryArmed = false;
		return true;
	}

	/**
	 * Unlike releasedPrimary, this never clears its own flag; handleDialogClick clears it only
	 * when a row or the close box is hit.
	 */
	private boolean releasedSecondary(int x, int y, int mouseDown) {
		if (!secondaryArmed) {
			if (x == 0 && y == 0 && mouseDown == 0) {
				secondaryArmed = true;
			}
			return false;
		}
		int pressed = x != 0 ? x : y;
		return pressed != 0;
	}

	private static int armourSprite(int level) {
		return lookupValue(armourSprites, level);
	}

	// Combat level (whole part) if Ranged were at the given level.
	private int projectedCombat(int rangedCandidate) {
		int melee = attackLevel + strengthLevel;
		int tank = defenceLevel + healthBonus;
		int ranged = rangedCandidate * 3;
		// Values are scaled by 100 to keep two decimals in integer maths, and the ranged branch
		// applies when melee is under half of triple Ranged. Example: Attack 1, Strength 1,
		// Defence 1, health 0, candidate 10 gives melee 2 < 15, so base (2 + 30) * 100 / 8 = 400,
		// plus 25 from Prayer 1 and Magic 1, for 425 / 100 = 4.
		int base = melee < ranged / 2
				? (tank * 2 + ranged) * 100 / 8
				: (melee + tank) * 100 / 4;
		int magicPrayer = (prayerLevel + magicLevel) * 100 / 8;

		return (base + magicPrayer) / 100;
	}

	/**
	 * renderIfOpen passes -1, -1 as the mouse position, so nothing shows as hovered in that
	 * redraw.
	 */
	private void drawPanel(Graphics g, int mouseX, int mouseY) {
		g.fillRectAlpha(0, 0, client.getGameWidth(), client.getGameHeight(),
				UiTheme.voidScrim, 138);
		PanelRenderer.drawPanel(g, panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3],
				"THE BORDER VOW", isHovered(cursorBounds, mouseX, mouseY));
		g.drawStringAligned(panelBounds[0] + panelBounds[2] / 2,
				"SWORN ONCE - COMBAT BOUND AT " + combatTarget + " FOREVER",
				UiTheme.goldHeader, 0,
				0, panelBounds[1] + 38);

		// Row order 0 to 3 must match the slot rows built in layoutPanel, because slot codes are
		// derived from the row index.
		drawStatRow(g, 0, "ATTACK", attackLevel, attackSprite(attackLevel),
				lookupName(attackSprites, weaponTiers, attackLevel) + " weapons", mouseX, mouseY);
		drawStatRow(g, 1, "STRENGTH", strengthLevel, 93, "Raw damage", mouseX, mouseY);
		drawStatRow(g, 2, "DEFENCE", defenceLevel, armourSprite(defenceLevel),
				lookupName(armourSprites, armourTiers, defenceLevel) + " armour", mouseX, mouseY);
		drawStatRow(g, 3, "RANGED", rangedLevel, 188, "Aim alone - no health", mouseX, mouseY);

		g.drawLineHoriz(panelBounds[0] + 14, panelBounds[1] + 222, panelBounds[2] - 28,
				UiTheme.voidLine);
		g.drawString("THE VOW DOES NOT GRANT THESE - TRAIN THEM YOURSELF",
				panelBounds[0] + 18, panelBounds[1] + 236, UiTheme.textLabel, 0);
		drawLevelRow(g, panelBounds[0] + 18, panelBounds[1] + 242, 385, "Prayer", prayerLevel);
		drawLevelRow(g, panelBounds[0] + 238, panelBounds[1] + 242, 197, "Magic", magicLevel);

		// The footer is anchored to the panel's bottom edge, so it follows the height after it is
		// clamped to the screen.
		int bottom = panelBounds[1] + panelBounds[3];
		g.drawLineHoriz(panelBounds[0] + 14, bottom - 68, panelBounds[2] - 28,
				UiTheme.voidLine);
		g.drawString("HEALTH " + healthBonus, panelBounds[0] + 18, bottom - 52,
				UiTheme.textBody, 1);
		g.drawString("COMBAT " + combatText(), panelBounds[0] + 132, bottom - 52,
				sworn ? UiTheme.good : UiTheme.bad, 1);
		g.drawString(adviceText(), panelBounds[0] + 18, bottom - 36,
				UiTheme.textLabel, 0);
		PanelRenderer.drawToggle(g, confirmBounds[0], confirmBounds[1], confirmBounds[2], confirmBounds[3],
				sworn ? "SWEAR THE VOW" : "COMBAT OVER " + combatTarget, 1, false, !sworn, mouseX, mouseY);
	}

	private void drawSprite(Graphics g, int definitionId, int x, int y, int width, int height) {
		ItemDefinition definition = Definitions.getItemDef(definitionId);
		// Unknown definition ids are skipped silently, leaving that icon blank.
		if (definition == null) {
			return;
		}
		g.drawSpriteClipping(client.getItemSprite(definition), x, y, width, height,
				definition.getPrimaryMask(), 0, definition.getSecondaryMask(), false, 0, 1);
	}

	private void drawLevelRow(Graphics g, int x, int y, int sprite, String label, int level) {
		drawSprite(g, sprite, x, y, 36, 24);
		g.drawString(label + " " + level, x + 40, y + 17,
				UiTheme.textLabel, 0);
	}

	private void drawStatRow(Graphics g, int row, String label, int level, int sprite,
			String note, int mouseX, int mouseY) {
		// Uses the same row spacing as layoutPanel, which places the adjusters 4 pixels lower on
		// each 44-pixel row.
		int y = panelBounds[1] + 52 + row * 44;
		drawSprite(g, sprite, panelBounds[0] + 14, y + 2, 48, 32);
		g.drawString(label, panelBounds[0] + 68, y + 16,
				UiTheme.textLabel, 1);
		g.drawString(note, panelBounds[0] + 68, y + 30,
				UiTheme.textLabel, 0);
		g.drawStringAligned(panelBounds[0] + 208, String.valueOf(level),
				UiTheme.goldTitle, 0, 4, y + 24);
		for (int i = 0; i < statSigns.length; i++) {
			int[] b = slotBounds[row * 4 + i];
			PanelRenderer.drawToggle(g, b[0], b[1], b[2], b[3], statSigns[i], 1, false, false, mouseX, mouseY);
		}
	}

	/**
	 * Uses the same formula as projectedCombat but keeps the fraction. Example: Attack 30,
	 * Strength 10, Defence 1, health 0, Ranged 1, Prayer 1, Magic 1 gives base 41 * 100 / 4 =
	 * 1025, plus 25, which is 1050 and displays as "10.50".
	 */
	private String combatText() {
		int melee = attackLevel + strengthLevel;
		int tank = defenceLevel + healthBonus;
		int ranged = rangedLevel * 3;
		int base = melee < ranged / 2
				? (tank * 2 + ranged) * 100 / 8
				: (melee + tank) * 100 / 4;
		int value = base + (prayerLevel + magicLevel) * 100 / 8;
		return value / 100 + "." + twoDigits(value % 100);
	}

	private String adviceText() {
		if (!sworn) {
			return "Over the cap. Lower a stat.";
		}
		int melee = attackLevel + strengthLevel;
		// This is the same test as in the combat formula, since rangedLevel * 3 / 2 equals ranged
		// / 2 there, so the advice follows whichever branch sets combat.
		if (melee < rangedLevel * 3 / 2) {
			int ranged = 0;
			// Count the Ranged levels that still keep combat within the target.
			for (int candidate = rangedLevel + 1; candidate <= 68 && projectedCombat(candidate) <= combatTarget;
					candidate++) {
				ranged = candidate - rangedLevel;
			}
			if (ranged > 0) {
				return ranged + " more Ranged level" + (ranged == 1 ? "" : "s")
						+ " still fits under combat " + combatTarget + ". The bow leads this build.";
			}
			return "The bow leads this build at combat " + combatTarget
					+ ". Health still follows melee training.";
		}
		int value = attackLevel + strengthLevel + defenceLevel + healthBonus;
		int required = combatTarget * 100 - (prayerLevel + magicLevel) * 100 / 8;
		// Example: target 38 with Prayer 1 and Magic 1 gives required 3775 and (3775 + 24) * 4 /
		// 100 = 151. So Attack 30, Strength 10, Defence 1 and health 0 (sum 41) leave 110 points.
		int pointsNeeded = (required + 24) * 4 / 100 - value;
		// Example: melee 40 gives 26. The note appears only while Ranged is below the smaller of
		// that and 68.
		int rangedMax = melee * 2 / 3;
		String rangedNote = rangedLevel < Math.min(rangedMax, 68)
				? " Ranged is free up to "
				+ Math.min(rangedMax, 68) + " here."
				: "";
		if (pointsNeeded > 0) {
			return pointsNeeded + " more stat point" + (pointsNeeded == 1 ? "" : "s")
					+ " reaches combat " + combatTarget + "." + rangedNote;
		}
		return "Combat " + combatTarget + " reached. Health follows your training"
				+ " - it is never chosen."
				+ rangedNote;
	}

	private static boolean isHovered(int[] bounds, int mouseX, int mouseY) {
		return UiTheme.containsPoint(bounds[0], bounds[1], bounds[2], bounds[3],
				mouseX, mouseY);
	}

	private boolean isFinalChoice() {
		return selectedOption == 2 || selectedOption == 3;
	}

	private void layoutPanel() {
		// The panel is at most 470 by 382, shrinks to the screen size minus a 16-pixel margin, and
		// never drops below 1.
		int width = Math.min(470, Math.max(1, client.getGameWidth() - 16));
		int height = Math.min(382, Math.max(1, client.getGameHeight() - 16));
		int x = Layout.centerX(client.getGameWidth(), width);
		int y = Layout.centerY(client.getGameHeight(), height, 8);
		setBounds(panelBounds, x, y, width, height);
		setBounds(cursorBounds, PanelRenderer.offsetX(x, width),
				PanelRenderer.paddedOffset(y), 20, 20);
		// Column offsets are relative to the panel's left edge and are shared by all four stat
		// rows.
		int[] slotX = {244, 284, 324, 364};
		for (int row = 0; row < 4; row++) {
			int rowY = panelBounds[1] + 52 + row * 44 + 4;
			for (int i = 0; i < 4; i++) {
				setBounds(slotBounds[row * 4 + i], slotX[i] + x, rowY, 34, 26);
			}
		}
		setBounds(confirmBounds, x + width - 166, y + height - 34, 148, 26);
	}

	private void layoutDialog(int visibleOptions) {
		// Only up to seven rows are laid out, and the height grows by 30 per row on top of room
		// for the header.
		int count = Math.min(visibleOptions, optionBounds.length);
		int width = Math.min(360, Math.max(1, client.getGameWidth() - 16));
		int height = Math.min(76 + count * 30, Math.max(1, client.getGameHeight() - 16));
		int x = Layout.centerX(client.getGameWidth(), width);
		int y = Layout.centerY(client.getGameHeight(), height, 8);
		setBounds(wardenBounds, x, y, width, height);
		setBounds(closeBounds, PanelRenderer.offsetX(x, width), PanelRenderer.paddedOffset(y), 20, 20);
		for (int row = 0; row < count; row++) {
			setBounds(optionBounds[row], x + 16, y + 56 + row * 30, width - 32, 26);
		}
	}

	private static String twoDigits(int value) {
		// Pads single digits so that a remainder of 5 prints as ".05" rather than ".5".
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	private static int parseIntOr(String value, int fallback) {
		// Both a null field and a non-numeric one throw RuntimeException subclasses, so the
		// caller's previous value is kept.
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private void applyState(String message) {
		if (message == null) {
			return;
		}
		// The -1 limit keeps trailing empty fields, so the length check counts every separator;
		// messages with fewer than 11 fields change nothing.
		String[] parts = message.split("\\|", -1);
		if (parts.length < 11) {
			return;
		}
		attackLevel = parseIntOr(parts[1], attackLevel);
		strengthLevel = parseIntOr(parts[2], strengthLevel);
		defenceLevel = parseIntOr(parts[3], defenceLevel);
		rangedLevel = parseIntOr(parts[4], rangedLevel);
		healthBonus = parseIntOr(parts[5], healthBonus);
		spareBonus = parseIntOr(parts[6], spareBonus);
		// Unlike the numeric fields, a malformed value here does not keep the old state: anything
		// other than exactly "1" sets sworn to false.
		sworn = "1".equals(parts[7]);
		prayerLevel = parseIntOr(parts[8], prayerLevel);
		magicLevel = parseIntOr(parts[9], magicLevel);
		combatTarget = parseIntOr(parts[10], combatTarget);
		// Every accepted message restarts the 900 ms visibility window, so the panel stays up only
		// while updates keep arriving.
		openedAt = System.currentTimeMillis();
	}

	private static void setBounds(int[] bounds, int x, int y, int width, int height) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;
	}

	public boolean isVisible() {
		// Uses the same test as renderIfOpen but leaves openedAt untouched when it has expired.
		return ClientConfig.C_CUSTOM_UI && client != null && openedAt != 0L
				&& System.currentTimeMillis() - openedAt <= 900L;
	}

	public boolean isVowBuildMessage(int type, String[] args) {
		return ClientConfig.C_CUSTOM_UI && type >= 19 && args != null && args.length != 0
				&& args[0] != null && args[0].startsWith("@vsborder@bordervow-build:v2");
	}

	public boolean selectDialogOption(int count, String[] texts) {
		// Menus with fewer than 2 or more than 7 options are never matched, and selectedOption is
		// cleared so handleDialogClick does nothing.
		if (!ClientConfig.C_CUSTOM_UI || texts == null || count < 2 || count > optionBounds.length) {
			selectedOption = -1;
			return false;
		}
		for (int index = 0; index < dialogOptions.length; index++) {
			if (dialogOptions[index].length != count) {
				continue;
			}
			boolean matches = true;
			for (int option = 0; option < count; option++) {
				if (option >= texts.length || !dialogOptions[index][option].equals(texts[option])) {
					matches = false;
					break;
				}
			}
			if (matches) {
				selectedOption = index;
				return true;
			}
		}
		selectedOption = -1;
		return false;
	}

	public boolean renderIfOpen() {
		if (!ClientConfig.C_CUSTOM_UI || client == null || openedAt == 0L) {
			return false;
		}
		// Clearing openedAt on expiry makes later calls return false at the first check until
		// applyState runs again.
		if (System.currentTimeMillis() - openedAt > 900L) {
			openedAt = 0L;
			return false;
		}
		layoutPanel();
		drawPanel(client.getSurface(), -1, -1);
		return true;
	}

	/**
	 * Returns Integer.MIN_VALUE when nothing was hit, 1 to 16 for a stat slot, 17 for confirm when
	 * sworn, and 18 for the close box. The panel is drawn on every call, even without a click.
	 */
	public int handleClick() {
		applyState(client.getOverlayMessage(0));
		Canvas g = client.getSurface();
		int mouseX = client.getMouseX();
		int mouseY = client.getMouseY();
		layoutPanel();
		drawPanel(g, mouseX, mouseY);
		if (!releasedPrimary(client.getMouseClick(), client.getMouseButtonDown(), client.getLastMouseDown())) {
			return Integer.MIN_VALUE;
		}
		// Both close and confirm clear openedAt, which hides the panel straight away.
		if (isHovered(cursorBounds, mouseX, mouseY)) {
			openedAt = 0L;
			return 18;
		}
		for (int index = 0; index < slotBounds.length; index++) {
			if (isHovered(slotBounds[index], mouseX, mouseY)) {
				return index + 1;
			}
		}
		if (sworn && isHovered(confirmBounds, mouseX, mouseY)) {
			openedAt = 0L;
			return 17;
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Returns the index of the clicked option row, or Integer.MIN_VALUE when nothing was hit.
	 */
	public int handleDialogClick(int count) {
		if (selectedOption < 0) {
			return Integer.MIN_VALUE;
		}
		Graphics g = client.getSurface();
		int mouseX = client.getMouseX();
		int mouseY = client.getMouseY();
		layoutDialog(count);
		g.fillRectAlpha(0, 0, client.getGameWidth(), client.getGameHeight(),
				UiTheme.voidScrim, 50);
		boolean finalChoice = isFinalChoice();
		boolean hoveredClose = isHovered(closeBounds, mouseX, mouseY);
		PanelRenderer.drawPanel(g, wardenBounds[0], wardenBounds[1], wardenBounds[2], wardenBounds[3],
				"THE BORDER WARDEN", hoveredClose);
		g.drawStringAligned(wardenBounds[0] + wardenBounds[2] / 2,
				finalChoice ? "THIS CANNOT BE UNDONE" : "HE WATCHES THE WILDERNESS BORDER",
				finalChoice ? UiTheme.bad : UiTheme.goldHeader,
				0, 0, wardenBounds[1] + 38);

		for (int row = 0; row < count && row < optionBounds.length; row++) {
			PanelRenderer.drawToggle(g, optionBounds[row][0], optionBounds[row][1], optionBounds[row][2], optionBounds[row][3],
					dialogOptions[selectedOption][row], 1,
					finalChoice && row == 0, false, mouseX, mouseY);
		}

		if (!releasedSecondary(client.getMouseClick(), client.getMouseButtonDown(), client.getLastMouseDown())) {
			return Integer.MIN_VALUE;
		}
		for (int row = 0; row < count && row < optionBounds.length; row++) {
			if (isHovered(optionBounds[row], mouseX, mouseY)) {
				secondaryArmed = false;
				return row;
			}
		}
		if (isHovered(closeBounds, mouseX, mouseY)) {
			secondaryArmed = false;
			// The close box maps to the last visible option. With the five-option menu, for
			// example, it returns 4, which is "Not now."
			return Math.min(count, optionBounds.length) - 1;
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * After this runs, a mouse state with everything released must be seen again before
	 * handleClick accepts a click.
	 */
	public void resetPrimary() {
		primaryArmed = false;
	}

	public void resetSecondary() {
		secondaryArmed = false;
	}
}
