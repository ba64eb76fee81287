/*
 * Turns exact server chat lines and dialogue option lists from mount and agility-course content
 * into an on-screen course HUD, a coin badge and a clickable menu panel. handleMessage and
 * handleCoinChat match text against fixed templates and update shared fields for course, lap,
 * falls, route and coins. refreshTimers runs before most visibility checks to expire lap
 * deadlines, HUD messages and scheduled resets. drawHud reads that state, lays out its boxes and
 * paints it. acceptMenu matches dialogue rows to a known menu and builds options. getPendingOption
 * then lays out, draws and maps clicks, and selectOption records the choice and closes the panel.
 */
package app.overlay;

import app.history.Layout;
import app.history.UiTheme;
import model.ItemDefinition;
import client.ClientContext;
import data.Definitions;
import graphics.Graphics;
import graphics.Sprite;
import java.util.Locale;
import orsc.ClientConfig;
import orsc.GameClient;

public final class MountGuide {
	/**
	 * Course names accepted after "Lap complete: " in system coin messages; they include the
	 * Wilderness course, which has no lap tracking, so its coin totals are read without touching
	 * course state.
	 */
	private static final String[] lapCourseNames = {"the Void Circuit", "the Wilderness course", "Lowland gallop", "Highland ride", "Summit run", "the Shinobi Run"};
	/**
	 * Each name, followed by " | ", is a prefix that handleMessage routes to handleLapMessage;
	 * findCourse also uses this list to decide HUD height and lap visibility.
	 */
	private static final String[] courseNames = {"Void Circuit", "Lowland gallop", "Highland ride", "Summit run", "Shinobi Run"};
	/**
	 * Indexed by fence number minus one; fenceName returns these for "Shinobi Run", while
	 * parseNextFence reads only "fence N" for that course.
	 */
	private static final String[] shinobiFenceNames = {"the pier posts", "the stepping stones", "the bamboo beam", "the rope swing", "the cliff ledge", "the graveyard wall"};
	/**
	 * Void Circuit fence names, indexed by fence number minus one; parseNextFence matches them by
	 * exact text, so a "Next" line must name the fence exactly as written here.
	 */
	private static final String[] voidFenceNames = {"the Void handholds", "the Void stones", "the Rift pipe", "the Void rope swing", "the Balance beam", "the Void leap"};
	/**
	 * Sprite, object and animation ids in these three parallel arrays are read at the same index,
	 * nextFence minus one, by showMountOverlay; all three need six entries, one per fence.
	 */
	private static final int[] fenceSpriteIds = {1336, 1337, 1338, 1339, 1340, 1341};
	private static final int[] fenceObjectIds = {562, 567, 577, 587, 582, 572};
	private static final int[] fenceAnimIds = {721, 715, 715, 715, 721, 721};
	/**
	 * Fall causes accepted on the Void Circuit after handleFallMessage strips one trailing period.
	 */
	private static final String[] fallMessages = {"Your grip slips and you drop", "A stone tilts and you tumble into the channel", "The pipe spits you out the way you came", "The rope swings you into nothing", "You overbalance and fall", "You come up short and fall"};
	/**
	 * Fords accepted in "Mount route:" messages; fordRequirement must return a requirement for
	 * each name or the message is rejected.
	 */
	private static final String[] fordNames = {"the Lowland ford", "the Highland leap", "the Summit ford"};
	/**
	 * Matched with matchExact, so the count, order and exact wording of the dialogue rows must
	 * equal this list for the Stablemaster home menu to be recognised.
	 */
	private static final String[] stablemasterTopics = {"What mounts do you have?", "I lost my mount.", "Stable a mount for me.", "How do I ride?", "Nothing today."};
	/**
	 * Both lists are matched exactly; the farrier list has seven rows, the most rowBoxes can lay
	 * out.
	 */
	private static final String[] shopOptions = {"Horse (120 coins, 70 Agility)", "Unicorn (300 coins, 80 Agility)", "Void steed (750 coins, 90 Agility)", "Unbroken horse (60 coins; needs a leather saddle)", "Never mind."}; private static final String[] farrierOptions = {"Stitch a leather saddle (Crafting 55: 5 leather, thread)", "Make horseshoes (Smithing 45: 2 steel bars)", "Fit barding (Smithing 70: 5 mithril bars)", "Set a ruby bridle (Crafting 65: ruby, leather)", "Set a sapphire bridle (Crafting 65: sapphire, leather)", "Set an emerald bridle (Crafting 65: emerald, leather)", "Nothing today."};
	/**
	 * Parallel mount tables share one index. Stable and recovery menus accept only indices 0 to 2,
	 * and the shop reads indices 0 to 2 for name, price and Agility level, so the Black unicorn
	 * entry (price and recovery 0) only appears through mountKeys text matching.
	 */
	private static final String[] mountNames = {"Horse", "Unicorn", "Void steed", "Black unicorn"}; private static final String[] mountKeys = {"horse", "unicorn", "void steed", "black unicorn"}; private static final int[] mountItemIds = {1689, 1690, 1691, 1692}; private static final int[] mountAgility = {70, 80, 90, 85}; private static final int[] mountPrices = {120, 300, 750, 0}; private static final int[] mountRecoverCoins = {30, 75, 188, 0};
	private static final String COIN_BALANCE_STABLEMASTER_EMPTY = "Green as grass, that one. Get the Farrier to stitch you a saddle.";
	private static final String COURSE_VOID = "Void Circuit"; private static final String COURSE_GALLOP = "Lowland gallop"; private static final String COURSE_HIGHLAND = "Highland ride";
	private static final String FORD_CROSSING = "Crossing";
	private static final String FORD_CROSSED = "Crossed";
	/**
	 * Requirement lines matched by isRequirementMessage; the two-part "balk" form matches each of
	 * these without its trailing period.
	 */
	private static final String BALK_VOID = "Requires Agility 75.";
	private static final String BALK_GALLOP = "Requires: mount, Agility 70.";
	private static final String BALK_HIGHLAND = "Requires: unicorn or better, Agility 80.";
	private static final String BALK_SUMMIT = "Requires: void steed, Agility 90.";
	/**
	 * stage, options, optionLabels and stateHash together describe the open menu; awaitingClick
	 * arms click detection only after a frame with no button held; customMode enables the overlay
	 * regardless of ClientConfig and substitutes preview values; localMode forces the touch
	 * layout.
	 */
	private final GameClient client; private Stage stage = Stage.NONE; private MenuOption[] options = new MenuOption[0]; private String[] optionLabels = new String[0]; private long stateHash; private boolean awaitingClick; private boolean courseMenuActive = false; private boolean customMode = false; private boolean localMode = false; private boolean mounted;
	/**
	 * Lap progress: clearedFences runs 0 to 6, nextFence is 1 to 6 during a lap and 0 once no
	 * fence is pending, and lapDeadline is epoch milliseconds, 0 meaning no running timer.
	 */
	private String course = ""; private int clearedFences; private int nextFence; private int falls; private long lapDeadline; private boolean lapActive; private boolean lapReady; private boolean hudDismissed;
	/**
	 * hudResetAt is the time at which refreshTimers wipes all course state; hudMode is
	 * "course-hud" for the Void Circuit, "highland" for other courses and "mount-hud" for ford
	 * routes.
	 */
	private String hudMessage = ""; private String hudStatus = "status"; private long hudMessageExpires; private long hudResetAt; private String hudMode = "course-hud"; private String routeName = "";
	/**
	 * coinBalance -1 means unknown; coinsMaxed shows "MAX"; until coinFlashUntil the badge border
	 * is drawn in the hot gold colour.
	 */
	private int coinBalance = -1; private boolean coinsMaxed; private long coinFlashUntil;
	/**
	 * selectOption stores the last chosen index here and counts choices; Integer.MIN_VALUE means
	 * none.
	 */
	private int selectedOption = Integer.MIN_VALUE; private int selectionCount; private String lastCommand = "";
	/**
	 * Levels used by skillLevel only in customMode, in place of the client's real skills.
	 */
	private int previewAgilityLevel = 85; private int previewCraftingLevel = 70; private int previewSmithingLevel = 70;
	/**
	 * Compares element by element, treating two nulls as equal; a null array on either side, or
	 * differing lengths, returns false.
	 */
	private static boolean matchExact(String[] actual, String[] expected) { if (actual == null || expected == null || actual.length != expected.length) return false; for (int i = 0; i < actual.length; ++i) { if (actual[i] == null ? expected[i] != null : !actual[i].equals(expected[i])) return false; } return true; }

	// === Sprite overlay state ===
	private final int[][] overlayBoxes = {new int[3], new int[3], new int[3], new int[3]}; private final int[] overlayCounts = new int[3]; // === All UI coordinates, in client pixels ===
	/**
	 * Every box is {x, y, width, height}; rowBoxes has seven entries because acceptMenu accepts at
	 * most seven anchor rows, so layoutAll can index it by option position.
	 */
	private final int[] panelBox = new int[4]; private final int[] buttonBox = new int[4]; private final int[][] rowBoxes = {new int[4], new int[4], new int[4], new int[4], new int[4], new int[4], new int[4]};
	/**
	 * A zero width in hudCloseBox or coinBox means the element is hidden; layoutHud fills
	 * hudCloseBox only for the Void Circuit.
	 */
	private final int[] hudBox = new int[4]; private final int[] hudCloseBox = new int[4]; private final int[] coinBox = new int[4];
	/**
	 * NONE means no menu is open; each other stage's title is drawn in the panel frame header by
	 * drawPanel.
	 */
	private enum Stage { NONE("none", ""), STABLEMASTER_HOME("stablemaster-home", "THE STABLEMASTER"), STABLEMASTER_SHOP("stablemaster-shop", "THE STABLEMASTER'S MOUNTS"), STABLEMASTER_STABLE("stablemaster-stable", "THE STABLEMASTER'S STALLS"), STABLEMASTER_RECOVERY("stablemaster-recovery", "MOUNTS RETURNED HOME"), FARRIER("farrier", "THE FARRIER"); final String key; final String title; Stage(String key, String title) { this.key = key; this.title = title; } }
	private static final class MenuPlan { final Stage stage; final MenuOption[] options; MenuPlan(Stage stage, MenuOption[] options) { this.stage = stage; this.options = options; } }
	/**
	 * index is the value returned for a click or key; iconId -1 draws no icon, and requiredLevel
	 * below 1 makes optionState report "not-applicable".
	 */
	private static final class MenuOption { final int index; final String text; final String heading; final String detail; final String note; final int iconId; final int skillId; final int requiredLevel; MenuOption(int index, String text, String heading, String detail, String note, int iconId, int skillId, int requiredLevel) { this.index = index; this.text = text; this.heading = heading; this.detail = detail; this.note = note; this.iconId = iconId; this.skillId = skillId; this.requiredLevel = requiredLevel; } }
	/**
	 * All other state starts empty; overlays stay off until ClientConfig.C_CUSTOM_UI or customMode
	 * is set.
	 */
	public MountGuide(GameClient client) { this.client = client; }

	/**
	 * Builds the expected row for each mount key, e.g. "Stable my horse." or "Bring out my void
	 * steed.", and returns that mount's index, or -1 when no row matches.
	 */
	private static int mountIndexForCustody(String text, boolean stabling) { for (int i = 0; i < mountNames.length; i++) { if ((stabling ? "Stable my " + mountKeys[i] + "." : "Bring out my " + mountKeys[i] + ".").equals(text)) return i; } return -1; }
	/**
	 * Exact match on "Your <key> refuses and throws you"; the caller has already stripped the
	 * trailing period.
	 */
	private static boolean isMountRefusal(String text) { for (String key : mountKeys) if (("Your " + key + " refuses and throws you").equals(text)) return true; return false; }
	/** Parses "Fall", "Fall N", "Fall at fence F" or "Fall N at fence F"; 0 means no count was given, -1 means malformed. */
	private static int parseFallCount(String text) {
		// Trace: "Fall 3 at fence 2" leaves rest "3 at fence 2", fenceAt is 1, count "3", fence 2
		// lies within 1..6, so 3 is returned; "Fall at fence 7" returns -1.
		if (text == null || !text.startsWith("Fall")) return -1;
		String rest = text.substring(4);
		// The space after "Fall" is optional, so "Fall3" also parses as 3.
		if (rest.startsWith(" ")) rest = rest.substring(1);
		if (rest.length() == 0) return 0;
		// A fence with no count still has to be 1 to 6; the 0 result tells handleFallMessage to
		// add one fall.
		if (rest.startsWith("at fence ")) return parseBounded(rest.substring(9), 1, 6) < 0 ? -1 : 0;
		int fenceAt = rest.indexOf(" at fence ");
		String count = fenceAt < 0 ? rest : rest.substring(0, fenceAt);
		if (fenceAt >= 0 && parseBounded(rest.substring(fenceAt + 10), 1, 6) < 0) return -1;
		if (count.length() == 0) return 0;
		// Explicit counts must lie in 1..99, so "Fall 0" is malformed and returns -1.
		return parseBounded(count, 1, 99);
	}
	// FNV-1a over all labels, with a 0xff separator after each label
	private static long hashLabels(String[] labels) { long hash = -3750763034362895579L; for (String label : labels) { if (label == null) return 0L; for (int i = 0; i < label.length(); i++) hash = (hash ^ label.charAt(i)) * 1099511628211L; hash = (hash ^ 0xffL) * 1099511628211L; } return hash; }
	/**
	 * Returns the requirement text without "Requires: " or a trailing period, matching how
	 * isValidFordMessage rebuilds it; unknown fords give null.
	 */
	private static String fordRequirement(String ford) { if ("the Lowland ford".equals(ford)) return "mount, Agility 70"; if ("the Highland leap".equals(ford)) return "unicorn or better, Agility 80"; if ("the Summit ford".equals(ford)) return "void steed, Agility 90"; return null; }
	/**
	 * Drops one character at a time from the end until the text plus "..." fits; if nothing fits
	 * it returns "..." even when that is wider than maxWidth.
	 */
	private static String truncateText(Graphics g, String text, int maxWidth, int font) { if (text == null) return ""; if (g.textWidth(font, text) <= maxWidth) return text; int end = text.length(); while (end > 0 && g.textWidth(font, text.substring(0, end) + "...") > maxWidth) end--; return end == 0 ? "..." : text.substring(0, end) + "..."; }
	/**
	 * Relies on buildOption's fixed tables, so labels must already be one of the exact lists
	 * matched in parseMenu.
	 */
	private MenuPlan buildPlan(Stage stage, String[] labels) { MenuOption[] parsed = new MenuOption[labels.length]; for (int i = 0; i < labels.length; i++) parsed[i] = buildOption(stage, i, labels[i]); return new MenuPlan(stage, parsed); }
	private void selectCourse(String name) {
		// Progress resets only when the course changes, so repeated messages for the same course
		// keep clearedFences, falls and the deadline.
		if (!name.equals(course)) { course = name; clearedFences = 0; nextFence = 1; falls = 0; lapDeadline = 0L; lapActive = false; lapReady = false; hudDismissed = false; }
		// Runs on every call, so any course message switches a ford "mount-hud" back to a course
		// mode.
		hudMode = COURSE_VOID.equals(course) ? "course-hud" : "highland";
	}
	/**
	 * Home rows index five fixed tables, which matchExact guarantees; shop rows 0 to 2 take name,
	 * price and Agility level from the mount tables with skill id 16, and farrier rows use skill
	 * ids 12 and 13. Any other stage falls back to a close-style row headed by the upper-cased
	 * label.
	 */
	private MountGuide.MenuOption buildOption(MountGuide.Stage stage, int index, String text) { if (stage == MountGuide.Stage.STABLEMASTER_HOME) { String[] headings = {"MOUNTS", "RECOVER A MOUNT", "THE STALLS", "GETTING STARTED", "NOT TODAY"}; String[] details = {"Horse, unicorn, and Void steed", "Previously bolted mounts", "Eligible untradeable mounts", "Your first Horse and riding rules", "Close this conversation"}; String[] notes = {"View quoted levels and prices.", "The Stablemaster quotes any recovery fee.", "Leave a mount here or bring one out.", "Coin routes and saddle choices.", "Mind the hooves."}; int[] iconIds = {1689, 1695, 1694, 1690, -1}; return new MountGuide.MenuOption(index, text, headings[index], details[index], notes[index], iconIds[index], -1, -1); } if (stage == MountGuide.Stage.STABLEMASTER_SHOP) { if (index == 4) return closeOption(index, text, "NEVER MIND"); if (index == 3) return new MountGuide.MenuOption(index, text, "UNBROKEN HORSE", "60 Agility coins | Agility 70", "Farrier saddle | Crafting 55", 1702, 16, 70); String tier = index == 0 ? "Tier 1 - Lowland routes" : index == 1 ? "Tier 2 - Highland routes" : "Tier 3 - Summit routes"; return new MountGuide.MenuOption(index, text, mountNames[index].toUpperCase(Locale.ROOT), mountPrices[index] + " Agility coins | Agility " + mountAgility[index], tier, mountItemIds[index], 16, mountAgility[index]); } if (stage == MountGuide.Stage.FARRIER) { if (index == 6) return closeOption(index, text, "NOTHING TODAY"); String[] headings = {"LEATHER SADDLE", "HORSESHOES", "BARDING", "RUBY BRIDLE", "SAPPHIRE BRIDLE", "EMERALD BRIDLE"}; String[] details = {"Crafting 55 | 5 leather + thread", "Smithing 45 | 2 steel bars", "Smithing 70 | 5 mithril bars", "Crafting 65 | ruby + leather", "Crafting 65 | sapphire + leather", "Crafting 65 | emerald + leather"}; String[] notes = {"120 XP | Saddles an unbroken horse", "90 XP | Not needed to keep mounts on death", "260 XP | Prevents one damaging-hit dismount; damage still lands", "150 XP | Red horse mane", "150 XP | Blue horse mane", "150 XP | Green horse mane"}; int[] skillIds = {12, 13, 13, 12, 12, 12}; int[] requiredLevels = {55, 45, 70, 65, 65, 65}; int[] iconIds = {1694, 1695, 1696, 1697, 1698, 1699}; return new MountGuide.MenuOption(index, text, headings[index], details[index], notes[index], iconIds[index], skillIds[index], requiredLevels[index]); } return closeOption(index, text, text.toUpperCase(Locale.ROOT)); }
	/**
	 * Balances outside 0..1,000,000 are ignored without changing state; a valid balance clears the
	 * MAX flag and flashes the badge for four seconds.
	 */
	private void setCoinTimer(int balance) { if (balance >= 0 && balance <= 1000000) { coinBalance = balance; coinsMaxed = false; coinFlashUntil = System.currentTimeMillis() + 4000L; } }
	/**
	 * Example: 125 seconds gives "2:05"; negative input clamps to "0:00".
	 */
	private static String formatTime(int seconds) { int total = Math.max(0, seconds); int rest = total % 60; return (total / 60) + ":" + (rest < 10 ? "0" : "") + rest; }
	private void setCoinFull() { coinBalance = 1000000; coinsMaxed = true; coinFlashUntil = System.currentTimeMillis() + 4000L; }
	/**
	 * With resetAfter, the whole course state is cleared at the moment the message expires;
	 * without it any pending reset is cancelled.
	 */
	private void showHudMessage(String message, String status, int durationMs, boolean resetAfter) { long now = System.currentTimeMillis(); hudMessage = message; hudStatus = status; long expires = hudMessageExpires = now + durationMs; hudResetAt = !resetAfter ? 0L : expires; }
	/**
	 * Width and height are clamped to at least 1, so a laid-out box is never mistaken for the
	 * zeroed "hidden" state that clearBox produces.
	 */
	private static void setBox(int[] box, int x, int y, int width, int height) { box[0] = x; box[1] = y; box[2] = Math.max(1, width); box[3] = Math.max(1, height); }
	/**
	 * refreshTimers runs first so an expired lap is no longer outlined; only the Void Circuit
	 * qualifies because the outline tables are indexed by nextFence minus one for its six fences.
	 */
	private boolean shouldOutlineObstacle() { refreshTimers(); return (ClientConfig.C_CUSTOM_UI || customMode) && !hudDismissed && (lapActive || lapReady) && COURSE_VOID.equals(course) && nextFence >= 1 && nextFence <= 6; }
	/**
	 * READY wins over the status text; an ordinary status gives an empty string so no status is
	 * drawn.
	 */
	private String lapStatusText() { if (lapReady) return "READY"; if ("complete".equals(hudStatus)) return "6 / 6"; if ("lapsed".equals(hudStatus)) return "LAPSED"; return ""; }
	private static boolean containsPoint(int[] box, int x, int y) { return box != null && box.length >= 4 && UiTheme.containsPoint(box[0], box[1], box[2], box[3], x, y); }
	private boolean useTouchLayout() { return localMode || ClientConfig.isTouchUi(); }
	/**
	 * Completion is green; fall, lapsed, out-of-order and requirement states are red; anything
	 * else, including ford updates, uses hot gold.
	 */
	private int hudColor() { if ("complete".equals(hudStatus)) return UiTheme.good; if (!"fall".equals(hudStatus) && !"lapsed".equals(hudStatus) && !"order".equals(hudStatus) && !"requirement".equals(hudStatus)) return UiTheme.goldHot; return UiTheme.bad; }
	private boolean isValidOption(int index) { return hasMenu() && index >= 0 && index < options.length; }
	/**
	 * Start wording appears after a completed Void lap, Next wording during a running lap;
	 * otherwise the line is empty and drawHud skips it.
	 */
	private String nextFenceText() { if (lapReady && nextFence >= 1 && nextFence <= 6) return "Start " + nextFence + "/6: " + nextFenceName(); if (lapActive && nextFence >= 1 && nextFence <= 6) return "Next " + nextFence + "/6: " + nextFenceName(); return ""; }
	/**
	 * Example: "Done. 5 coins left." with prefix "Done. ", suffix " left." and unit " coin" leaves
	 * "5 coins", which parseCount reads as 5; an empty middle returns -1.
	 */
	private static int parseCoinMessage(String text, String prefix, String suffix, String unit, int min) { if (text.startsWith(prefix) && text.endsWith(suffix) && text.length() > prefix.length() + suffix.length()) return parseCount(text.substring(prefix.length(), text.length() - suffix.length()), unit, min); return -1; }
	/**
	 * During a lap the fall count is always appended, e.g. "Lap started | Falls: 0".
	 */
	private String hudFooterText() { if (lapActive) return (hudMessage.length() > 0 ? hudMessage + " | " : "") + "Falls: " + falls; if (lapReady) return hudMessage.length() > 0 ? hudMessage : "Start another lap or close this guide"; return hudMessage.length() > 0 ? hudMessage : "Highland route update"; }
	/**
	 * Needs exactly three segments; the Void Circuit names its first fence, while other courses
	 * say "fence 1".
	 */
	private static boolean isLapLapsed(String courseName, String[] parts) { return parts.length == 3 && "Lap lapsed".equals(parts[0]) && "Progress cleared".equals(parts[1]) && (COURSE_VOID.equals(courseName) ? "Start: the Void handholds." : "Start: fence 1.").equals(parts[2]); }
	private boolean hasOptionIndex(int index) { for (MenuOption option : options) if (option.index == index) return true; return false; }
	/**
	 * Returns -1 when the level is unknown, which optionState reports as "unknown".
	 */
	private int skillLevel(int skillId) {
		// In customMode only skill ids 16, 12 and 13 use preview levels; any other id falls
		// through to the client.
		if (customMode) { if (skillId == 16) return previewAgilityLevel; if (skillId == 12) return previewCraftingLevel; if (skillId == 13) return previewSmithingLevel; }
		GameClient c = client;
		// Skill id 16 is read through getAgilityLevel; a RuntimeException from either client call
		// is reported as unknown.
		if (c != null && skillId >= 0) { try { if (skillId == 16) return c.getAgilityLevel(skillId); return c.getSkillLevel(skillId); } catch (RuntimeException e) { return -1; } }
		return -1;
	}
	/**
	 * Example: "Lap 3/6" gives 3; values outside 0..6 or other shapes give -1.
	 */
	private static int parseLapNumber(String text) { if (text != null && text.startsWith("Lap ") && text.endsWith("/6")) return parseBounded(text.substring(4, text.length() - 2), 0, 6); return -1; }
	/**
	 * Places the badge to the left of the status text and close box, right-aligned in the HUD; it
	 * stays hidden while no balance is known.
	 */
	private void layoutCoinBadge(Graphics g, boolean lapVisible, String statusText) {
		clearBox(coinBox);
		if (lapVisible && hasCoinBalance() && g != null) {
			// Width is the text plus 32 px for the icon and padding, never under 43 px.
			int width = Math.max(43, g.textWidth(0, coinText()) + 32);
			int statusWidth = statusText != null && statusText.length() != 0 ? g.textWidth(1, statusText) + 8 : 0;
			int closeWidth;
			if (lapVisible && (closeWidth = hudCloseBox[2]) > 0) closeWidth += 6; else closeWidth = 0;
			// Example: hudBox x 100 and width 390, a 14 px close box (+6 gap) and no status give
			// right = 100 + 390 - 9 - 20 = 461.
			int right = hudBox[0] + hudBox[2] - 9 - closeWidth - statusWidth;
			setBox(coinBox, right - width, hudBox[1] + 2, width, 18);
		}
	}
	private void layoutHud() {
		// HUD width is capped at 390 px and keeps 8 px of margin each side on narrow screens.
		int width = Math.min(390, Math.max(1, client.getGameWidth() - 16));
		// Known courses get a taller HUD for the progress bar; screens under 360 px tall get 8 px
		// less.
		int height = findCourse(course) != null ? client.getGameHeight() < 360 ? 62 : 70 : client.getGameHeight() < 360 ? 50 : 58;
		setBox(hudBox, Layout.alignHudX(client.getGameWidth(), width), Layout.alignHudY(8, client.getTopInset()), width, height);
		// Only the Void Circuit HUD can be dismissed, so only it gets a close box; other modes
		// clear it.
		if (COURSE_VOID.equals(course)) { setBox(hudCloseBox, hudBox[0] + width - 18, hudBox[1] + 4, 14, 14); return; }
		clearBox(hudCloseBox);
	}
	/**
	 * Must run before drawing or hit-testing, since drawPanel and findOptionAt read the boxes it
	 * sets.
	 */
	private void layoutAll() {
		if (!hasMenu() || client == null) return;
		boolean touch = useTouchLayout();
		int margin = 8; int gap = 6;
		if (touch) margin = Math.max(6, touchPixels(8));
		int screenWidth = Math.max(1, client.getGameWidth()); int screenHeight = Math.max(1, client.getGameHeight());
		int width = Math.min(660, Math.max(1, screenWidth - margin * 2));
		// More than three options use two columns, except in local mode on a portrait or square
		// screen.
		int columns = options.length > 3 && (!localMode || screenHeight < screenWidth) ? 2 : 1;
		// Panels narrower than 420 px always use one column.
		if (width < 420) columns = 1;
		if (touch) gap = Math.max(4, touchPixels(6));
		int touchRow = touch ? touchPixels(48) : 0;
		int rowHeight = 58;
		if (touch) rowHeight = Math.max(58, touchRow);
		int usedColumns = 2;
		int rows = (options.length + columns - 1) / columns;
		// 54 px of header plus 12 px of bottom padding; with five options in two columns this is
		// 3*58 + 54 + 2*6 + 12 = 252.
		int height = rows * rowHeight + 54 + Math.max(0, rows - 1) * gap + 12;
		int maxHeight = Math.max(1, screenHeight - margin * 2);
		// a single column that does not fit falls back to two columns
		if (height > maxHeight && columns == 1 && options.length > 3 && width >= 320) { rows = (options.length + 1) / 2; height = rowHeight * rows + 54 + Math.max(0, rows - 1) * gap + 12; } else usedColumns = columns;
		int panelHeight = Math.min(maxHeight, height);
		// Rows share the panel height left after 66 px of chrome, but the 42 px floor, or the
		// touch row height, takes precedence over fitting.
		int cellHeight = Math.max(touch ? touchRow : 42, (panelHeight - 66 - Math.max(0, rows - 1) * gap) / Math.max(1, rows));
		int x = Layout.centerX(screenWidth, width); int y = Layout.centerY(screenHeight, panelHeight, margin);
		setBox(panelBox, x, y, width, panelHeight);
		int closeSize = 20;
		if (touch) closeSize = Math.max(20, touchRow);
		setBox(buttonBox, x + width - closeSize - 4, y + 2, closeSize, closeSize);
		// Row cells are inset 12 px inside the panel on each side.
		x += 12; width -= 24;
		int cellWidth = (width - Math.max(0, usedColumns - 1) * gap) / usedColumns;
		// Options fill row by row, so in two columns index 2 starts the second row.
		for (int i = 0; i < options.length; i++) { int row = i / usedColumns; int column = i % usedColumns; setBox(rowBoxes[i], column * (cellWidth + gap) + x, y + 54 + row * (cellHeight + gap), cellWidth, cellHeight); }
		// Boxes beyond the current option count are zeroed so none keeps a previous, longer menu's
		// geometry.
		for (int i = options.length; i < rowBoxes.length; i++) clearBox(rowBoxes[i]);
	}
	/**
	 * Disarming the click means a button still held when the menu changes is not read as a
	 * selection.
	 */
	private void setState(MountGuide.Stage stage, String[] optionLabels, MountGuide.MenuOption[] options) { this.stage = stage; this.optionLabels = copyPrefix(optionLabels, optionLabels.length); this.options = options; this.stateHash = hashLabels(optionLabels); awaitingClick = false; }
	/**
	 * In customMode the mounted preview always shows "Horse"; a blank client name falls back to
	 * "Mount".
	 */
	private String mountName() { if (customMode && mounted) return "Horse"; if (client == null) return "Mount"; String name = client.getMountName(); if (name != null && name.trim().length() != 0) return name.trim(); return "Mount"; }
	/**
	 * Callers pass min of 0 or more, so -1 unambiguously means non-numeric or out of range.
	 */
	private static int parseBounded(String text, int min, int max) { try { int value = Integer.parseInt(text); if (value >= min && value <= max) return value; } catch (RuntimeException e) { /* not a number: treated as invalid */ } return -1; }
	/**
	 * Fixed lists are tried first; stable and recovery menus are then recognised by structure, and
	 * both require "Never mind." as the last row.
	 */
	private MenuPlan parseMenu(String[] labels) { if (matchExact(labels, stablemasterTopics)) return buildPlan(Stage.STABLEMASTER_HOME, labels); if (matchExact(labels, shopOptions)) return buildPlan(Stage.STABLEMASTER_SHOP, labels); if (matchExact(labels, farrierOptions)) return buildPlan(Stage.FARRIER, labels); MenuPlan plan = parseStableMenu(labels); if (plan != null) return plan; return parseRecoveryMenu(labels); }
	private static MountGuide.MenuOption closeOption(int index, String text, String heading) { return new MountGuide.MenuOption(index, text, heading, "Close this conversation", "No action is taken.", -1, -1, -1); }
	private void clearCoins() { coinBalance = -1; coinsMaxed = false; coinFlashUntil = 0L; clearBox(coinBox); }
	private String stageTitle() { if (stage == MountGuide.Stage.STABLEMASTER_SHOP) return "QUOTED COSTS - LEVEL GUIDANCE ONLY"; if (stage == MountGuide.Stage.STABLEMASTER_RECOVERY) return "THE STABLEMASTER CONFIRMS PAYMENT AND PACK SPACE"; if (stage == MountGuide.Stage.STABLEMASTER_STABLE) return "CHOOSE WHICH MOUNT MOVES BETWEEN PACK AND STALL"; if (stage == MountGuide.Stage.FARRIER) return "LEVEL GUIDANCE ONLY - BRING THE LISTED MATERIALS"; return "RIDING, RECOVERY, AND THE HIGHLAND ROUTE"; }
	/**
	 * Unlike selectCourse, this leaves nextFence at 0 and also clears route, HUD message and HUD
	 * boxes.
	 */
	private void clearCourse() { course = ""; clearedFences = 0; nextFence = 0; falls = 0; lapDeadline = 0L; lapActive = false; lapReady = false; hudDismissed = false; hudMessage = ""; hudStatus = "status"; hudMessageExpires = 0L; hudResetAt = 0L; hudMode = "course-hud"; routeName = ""; clearBox(hudBox); clearBox(hudCloseBox); clearBox(coinBox); }
	private String mountFooterText() { if ("mount-hud".equals(hudMode) && hudMessage.length() > 0) return hudMessage; if (routeName.length() > 0) return "Route: " + routeName; return "Mounted travel | Two tiles per walking step"; }
	/**
	 * Closes only the menu panel; course, route and coin state survive.
	 */
	private void clearAll() { stage = Stage.NONE; options = new MenuOption[0]; optionLabels = new String[0]; stateHash = 0L; awaitingClick = false; courseMenuActive = false; clearBox(panelBox); clearBox(buttonBox); for (int[] box : rowBoxes) clearBox(box); }
	/**
	 * customMode shows a fixed 72%; real values are clamped to 0..100.
	 */
	private int runEnergy() { if (customMode) return 72; if (client == null) return 0; return Math.max(0, Math.min(100, client.getRunEnergy())); }
	private static void clearBox(int[] box) { box[3] = 0; box[2] = 0; box[1] = 0; box[0] = 0; }
	private String runText() { if (isRiding()) return "RUN " + runEnergy() + "%"; return ""; }
	/**
	 * Without a client context the raw pixel count is used; the result is at least 1.
	 */
	private static int touchPixels(int pixels) { ClientContext context = GameClient.clientContext; if (context == null) return Math.max(1, pixels); return Math.max(1, context.getTouchTargetClientPixels(pixels)); }
	/**
	 * Example: route "the Lowland ford" becomes "Lowland ford" when not riding.
	 */
	private String mountTitle() { if (isRiding()) return mountName(); if (routeName.startsWith("the ") && routeName.length() > 4) return routeName.substring(4); if (routeName.length() > 0) return routeName; return "Mount route"; }
	private boolean hasCoinBalance() { return coinBalance >= 0 || coinsMaxed; }
	private boolean isRiding() { if (customMode) return mounted; return client != null && client.isMounted(); }
	private String coinText() { if (coinsMaxed) return "MAX"; if (coinBalance >= 0) return Integer.toString(coinBalance); return ""; }
	/** Reads "Next: X." or, on the Void Circuit, "Next N/6: X."; returns the fence number or -1. */
	private static int parseNextFence(String courseName, String text) {
		if (text == null) return -1;
		String fence; int expected;
		// The plain "Next: X" form is accepted on every course, with no fence number to
		// cross-check.
		if (text.startsWith("Next: ")) { fence = text.substring(6); expected = -1; }
		else {
			// The numbered form "Next N/6: X" is only valid on the Void Circuit.
			if (!COURSE_VOID.equals(courseName) || !text.startsWith("Next ")) return -1;
			int colon = text.indexOf(": ", 5);
			if (colon < 0) return -1;
			String step = text.substring(5, colon);
			if (!step.endsWith("/6")) return -1;
			// expected must be 1 to 6 and later has to match the named fence's position.
			expected = parseBounded(step.substring(0, step.length() - 2), 1, 6);
			if (expected < 1) return -1;
			fence = text.substring(colon + 2);
		}
		if (fence.endsWith(".")) fence = fence.substring(0, fence.length() - 1);
		if (COURSE_VOID.equals(courseName)) {
			// Trace: "Next 2/6: the Void stones." gives expected 2, and "the Void stones" is index
			// 1, so fence 2 is returned; a mismatched number returns -1.
			for (int i = 0; i < voidFenceNames.length; i++) { if (voidFenceNames[i].equals(fence)) { int number = i + 1; if (expected >= 0 && expected != number) return -1; return number; } }
			return -1;
		}
		// Other courses need "fence N", e.g. "Next: fence 3." gives 3.
		if (!fence.startsWith("fence ")) return -1;
		return parseBounded(fence.substring(6), 1, 6);
	}
	/**
	 * Needs both a known balance and a prior layoutCoinBadge pass that gave the box a size.
	 */
	private boolean isCoinBadgeVisible() { return hasCoinBalance() && coinBox[2] > 0 && coinBox[3] > 0; }
	private boolean parseSystemMessage(String message) {
		// Messages outside 16..220 characters or containing line breaks are rejected before any
		// template is tried.
		if (message == null || message.length() < 16 || message.length() > 220 || message.indexOf('\n') >= 0 || message.indexOf('\r') >= 0) return false;
		if ("System message:@whi@ Agility coins are not enabled on this world.".equals(message)) { clearCoins(); return true; }
		// The balance sits between the 30-character "System message:@whi@ You have " prefix and
		// the 79-character closing sentence; e.g. "... You have 12 Agility coins. Finish ..."
		// gives 12.
		if (message.startsWith("System message:@whi@ You have ") && message.endsWith(". Finish the Wilderness course, Void Circuit, or a mounted course to earn more.")) { int balance = parseCount(message.substring(30, message.length() - 79), " Agility coin", 0); if (balance < 0) return false; setCoinTimer(balance); return true; }
		for (String lapCourse : lapCourseNames) {
			String prefix = "Lap complete: " + lapCourse + ". ";
			// Only the first course whose prefix matches is examined; its result ends the loop.
			if (!message.startsWith(prefix)) continue;
			String rest = message.substring(prefix.length());
			if ("You cannot carry any more Agility coins.".equals(rest)) { setCoinFull(); return true; }
			// Example tail: "+12 Agility coins (340 total)." gives earned 12 and total 340, and
			// the badge then shows 340.
			if (rest.startsWith("+") && rest.endsWith(" total).")) {
				int open = rest.indexOf(" (");
				// open of at least 2 ensures something follows the "+", and a single " (" keeps
				// the split unambiguous.
				if (open >= 2 && open == rest.lastIndexOf(" (")) {
					int earned = parseCount(rest.substring(1, open), " Agility coin", 1);
					// Removing the 8-character " total)." leaves the total digits.
					int total = parseBounded(rest.substring(open + 2, rest.length() - 8), 0, 1000000);
					// The total must be at least what was just earned, otherwise the message is
					// rejected.
					if (earned >= 1 && total >= earned) { setCoinTimer(total); return true; }
					return false;
				}
			}
			// A matching prefix with an unrecognised tail is rejected without trying other
			// courses.
			return false;
		}
		return false;
	}
	/**
	 * count must not exceed values.length.
	 */
	private static String[] copyPrefix(String[] values, int count) { String[] copy = new String[count]; System.arraycopy(values, 0, copy, 0, count); return copy; }
	/**
	 * Parses the body after "<course> | " by trying each known template in turn; yellow and green
	 * record which colour tag handleMessage stripped, since several templates are accepted only in
	 * one colour.
	 */
	private boolean handleLapMessage(String courseName, String body, boolean yellow, boolean green) {
		if (body.length() < 3 || body.length() > 220 || body.indexOf('\n') >= 0 || body.indexOf('\r') >= 0) return false;
		// The -1 limit keeps trailing empty segments, so a message ending in " | " yields an
		// extra, empty part that fails the exact template checks.
		String[] parts = body.split(" \\| ", -1);
		if (parts.length < 1 || parts.length > 5) return false;
		// Returns to fence 1 with no timer; the 9 s message then clears the course through the
		// scheduled reset.
		if (yellow && isLapLapsed(courseName, parts)) { selectCourse(courseName); lapActive = false; lapReady = false; lapDeadline = 0L; clearedFences = 0; nextFence = 1; showHudMessage("Lap lapsed - progress cleared", "lapsed", 9000, true); return true; }
		if (!yellow && !green && isRequirementMessage(courseName, parts)) {
			// A lap counts as running only while its deadline is still in the future.
			boolean running = lapActive && lapDeadline > System.currentTimeMillis();
			// Requirement messages for another course are consumed but ignored while a lap is
			// running, so the current HUD stays.
			if (running && !courseName.equals(course)) return true;
			boolean sameRun = courseName.equals(course) && running;
			selectCourse(courseName);
			if (!sameRun) { lapActive = false; lapDeadline = 0L; }
			// Example: ["Requires: mount, Agility 70", "Your horse balks."] becomes "Requires:
			// mount, Agility 70 - Your horse balks" once the last character is cut.
			String text = parts.length == 1 ? parts[0] : parts[0] + " - " + parts[1];
			// A requirement during the same running lap keeps the lap and schedules no reset.
			showHudMessage(text.substring(0, text.length() - 1), "requirement", 7000, !sameRun);
			return true;
		}
		// Uncoloured "Fence N cleared." applies only to courses other than the Void Circuit and
		// updates the message, not the fence counters.
		if (!yellow && !green && !COURSE_VOID.equals(courseName) && parts.length == 1 && parts[0].matches("Fence [1-6] cleared\\.")) {
			if (lapActive && lapDeadline > System.currentTimeMillis() && !courseName.equals(course)) return true;
			selectCourse(courseName);
			String text = parts[0];
			showHudMessage(text.substring(0, text.length() - 1), "status", 7000, !lapActive);
			return true;
		}
		int lap = parseLapNumber(parts[0]);
		// Every later template needs "Lap N/6" or "No active lap" first; "No active lap" yields
		// lap -1, which only the fall parser accepts.
		if (lap < 0 && !"No active lap".equals(parts[0])) return false;
		// Example: "Lap 0/6 | Started | Next: fence 1. | Limit: 15 minutes." starts a 900,000 ms
		// (15 minute) deadline; the next fence must be 1.
		if (yellow && lap == 0 && parts.length == 4 && ("Started".equals(parts[1]) || "Reset".equals(parts[1])) && "Limit: 15 minutes.".equals(parts[3])) {
			int next = parseNextFence(courseName, parts[2]);
			if (next != 1) return false;
			selectCourse(courseName);
			clearedFences = 0; nextFence = next; falls = 0; lapActive = true; lapReady = false;
			lapDeadline = System.currentTimeMillis() + 900000L;
			hudMessage = "Started".equals(parts[1]) ? "Lap started" : "Lap reset";
			hudStatus = "status";
			hudMessageExpires = System.currentTimeMillis() + 7000L;
			// Set directly rather than through showHudMessage so a running lap never schedules a
			// reset.
			hudResetAt = 0L;
			return true;
		}
		// Accepts green "Lap 6/6 | Complete." or "Lap 6/6 | Complete | Flawless."; the flawless
		// form also zeroes falls.
		if (lap == 6 && green && (parts.length == 2 && "Complete.".equals(parts[1]) || parts.length == 3 && "Complete".equals(parts[1]) && "Flawless.".equals(parts[2]))) {
			selectCourse(courseName);
			if (parts.length == 3) falls = 0;
			lapActive = false; lapDeadline = 0L;
			String text = parts.length == 3 ? "Flawless lap complete" : "Lap complete";
			// The Void Circuit keeps its HUD in a READY state for another lap; other courses show
			// a full bar and clear after 9 s.
			if (COURSE_VOID.equals(courseName)) { clearedFences = 0; nextFence = 1; lapReady = true; showHudMessage(text, "complete", 9000, false); }
			else { clearedFences = 6; nextFence = 0; lapReady = false; showHudMessage(text, "complete", 9000, true); }
			return true;
		}
		if (yellow && lap >= 0 && lap < 6 && parts.length == 2) {
			int next = parseNextFence(courseName, parts[1]);
			// The next fence must follow the reported lap, e.g. "Lap 2/6 | Next: fence 3.".
			if (next != lap + 1) return false;
			boolean sameCourse = courseName.equals(course);
			selectCourse(courseName);
			clearedFences = lap; nextFence = next;
			if (!sameCourse) falls = 0;
			// lap is always under 6 here, so the lap stays active only if a start message set a
			// deadline earlier; otherwise the message is shown and a reset is scheduled.
			lapActive = lap < 6 && lapDeadline > 0L;
			lapReady = false;
			// Clearing the first Void fence brings back a HUD the player had dismissed.
			if (COURSE_VOID.equals(courseName) && lap == 1) hudDismissed = false;
			if (lapActive) { hudMessage = ""; hudStatus = "status"; hudMessageExpires = 0L; hudResetAt = 0L; }
			else showHudMessage("Next: " + nextFenceName(), "status", 7000, true);
			return true;
		}
		if (yellow && lap >= 0 && lap < 6 && parts.length == 3 && "Out of order".equals(parts[1])) {
			int next = parseNextFence(courseName, parts[2]);
			if (next != lap + 1) return false;
			boolean sameCourse = courseName.equals(course);
			selectCourse(courseName);
			clearedFences = lap; nextFence = next;
			if (!sameCourse) falls = 0;
			lapActive = lap < 6 && lapDeadline > 0L;
			lapReady = false;
			// A reset is scheduled only when no lap timer exists.
			showHudMessage("Out of order", "order", 7000, lapDeadline <= 0L);
			return true;
		}
		// Leaving the course keeps the cleared count for display but stops the lap, and the HUD
		// clears after 9 s.
		if (yellow && lap >= 0 && lap < 6 && parts.length == 3 && "Void".equals(parts[1]) && "Left the course.".equals(parts[2])) { selectCourse(courseName); clearedFences = lap; lapActive = false; lapReady = false; lapDeadline = 0L; showHudMessage("Lap void - you left the course", "lapsed", 9000, true); return true; }
		// Any other yellow message is tried as a fall, with lap -1 when it began with "No active
		// lap".
		return yellow && handleFallMessage(courseName, parts, lap);
	}
	/**
	 * Out-of-range fence numbers, including 0 after a finished lap, read as "complete".
	 */
	private static String fenceName(String courseName, int fence) { if (fence >= 1 && fence <= 6) { if ("Shinobi Run".equals(courseName)) return shinobiFenceNames[fence - 1]; if (COURSE_VOID.equals(courseName)) return voidFenceNames[fence - 1]; return "fence " + fence; } return "complete"; }
	private boolean handleFallMessage(String courseName, String[] parts, int lap) {
		// Expected shape: "<lap> | Fall[ N][ at fence F] | cause.[ | Out of order][ | Next ...]"
		// with three to five segments.
		if (parts.length < 3 || parts.length > 5 || !parts[1].startsWith("Fall")) return false;
		int count = parseFallCount(parts[1]);
		if (count < 0) return false;
		String cause = parts[2];
		if (cause.endsWith(".")) cause = cause.substring(0, cause.length() - 1);
		// Void falls must name a listed cause and omit "at fence"; other courses need a mount
		// refusal and must include "at fence".
		if (COURSE_VOID.equals(courseName)) { if (!containsString(cause, fallMessages) || parts[1].indexOf(" at fence ") >= 0) return false; }
		else if (!isMountRefusal(cause) || parts[1].indexOf(" at fence ") < 0) return false;
		boolean outOfOrder = parts.length == 5 && "Out of order".equals(parts[3]);
		// A fifth segment is only allowed when the fourth is "Out of order".
		if (parts.length == 5 && !outOfOrder) return false;
		int next;
		// Example: "Lap 2/6 | Fall 2 | The rope swings you into nothing. | Next 3/6: the Rift
		// pipe." on the Void Circuit gives next 3, which equals lap + 1.
		if (parts.length >= 4) { next = parseNextFence(courseName, parts[parts.length - 1]); if (next < 1 || lap < 0 || next != lap + 1) return false; } else next = 0;
		boolean sameCourse = courseName.equals(course);
		selectCourse(courseName);
		clearedFences = lap >= 0 ? lap : 0;
		// Without a Next segment the fence is kept for the same course, or set to 1 when switching
		// courses.
		if (next > 0) nextFence = next; else if (!sameCourse) nextFence = 1;
		// An explicit count replaces the tally; a bare "Fall" adds one, and the result is at least
		// 1.
		falls = count == 0 ? Math.max(1, falls + 1) : count;
		// The lap stays active only with a real lap number and a deadline from an earlier start
		// message.
		lapActive = lap >= 0 && lapDeadline > 0L;
		lapReady = false;
		// A fall before the first Void fence, not out of order, restores a dismissed HUD.
		if (COURSE_VOID.equals(courseName) && lap == 0 && !outOfOrder) hudDismissed = false;
		String advice = COURSE_VOID.equals(courseName) ? lap < 0 ? "start at " + fenceName(courseName, 1) : "continue at " + nextFenceName() : "remount to continue";
		// Falls with no lap or no timer schedule a reset when the message expires.
		showHudMessage((outOfOrder ? "Out of order - fall " : "Fall ") + falls + " - " + advice, outOfOrder ? "order" : "fall", 7000, lap < 0 || lapDeadline <= 0L);
		return true;
	}
	private static String findCourse(String name) { for (String candidate : courseNames) if (candidate.equals(name)) return candidate; return null; }
	/**
	 * Expects "Mount route: <ford> | <state> | ..." with two to four segments and a final period;
	 * the caller has checked the 13-character prefix that substring(13) removes.
	 */
	private boolean handleRouteMessage(String message) {
		if (message.length() > 180 || !message.endsWith(".")) return false;
		String[] parts = message.split(" \\| ", -1);
		if (parts.length < 2 || parts.length > 4) return false;
		String ford = parts[0].substring(13);
		if (!containsString(ford, fordNames)) return false;
		String state = parts[1];
		String requirement = fordRequirement(ford);
		if (requirement == null || !isValidFordMessage(parts, state, requirement)) return false;
		// Length and line-break limits apply to every segment only after the template has matched.
		for (String part : parts) if (part.length() == 0 || part.length() > 90 || part.indexOf('\n') >= 0 || part.indexOf('\r') >= 0) return false;
		String status = "ford";
		String text;
		// Example: "Mount route: the Lowland ford | Crossed | Far bank reached." shows "Far bank
		// reached" with ford status; requirement states show the last segment without its period.
		if (FORD_CROSSED.equals(state)) text = "Far bank reached";
		else if (FORD_CROSSING.equals(state)) text = "Crossing " + ford;
		else { text = parts[parts.length - 1]; if (text.endsWith(".")) text = text.substring(0, text.length() - 1); status = "requirement"; }
		// a running lap keeps the HUD
		if (lapActive && lapDeadline > System.currentTimeMillis()) return true;
		// A ford update discards course progress and cancels any scheduled reset; refreshTimers
		// later clears routeName when the message expires in mount-hud mode.
		course = ""; clearedFences = 0; nextFence = 0; falls = 0; lapDeadline = 0L; lapActive = false; lapReady = false; hudResetAt = 0L;
		routeName = ford; hudMode = "mount-hud";
		showHudMessage(text, status, 7000, false);
		return true;
	}
	private void drawCoinBadge(Graphics g) {
		if (!isCoinBadgeVisible()) return;
		// The border stays hot gold for four seconds after each balance update.
		boolean flashing = coinFlashUntil > System.currentTimeMillis();
		g.fillRect(coinBox[0], coinBox[1], coinBox[2], coinBox[3], UiTheme.badgeBackground, 168);
		g.drawRect(coinBox[0], coinBox[1], coinBox[2], coinBox[3], flashing ? UiTheme.goldHot : UiTheme.gold);
		int x = coinBox[0]; int y = coinBox[1];
		Sprite[] sprites = g.sprites;
		Sprite icon;
		// agility skill sprite, with the image file as fallback
		if (sprites != null && 2832 < sprites.length && (icon = sprites[2832]) != null) g.drawSprite(icon, x + 2, y + 1, 24, 16, 0, 0, 0, false, 0, 1);
		else client.drawImage("skill-agility.png", x + 3, y + 2, 14, 14);
		// Text starts 26 px in, to the right of the icon.
		g.drawString(coinText(), coinBox[0] + 26, coinBox[1] + 13, UiTheme.title, 0);
	}
	/**
	 * Any RuntimeException while loading the definition or sprite skips just that icon.
	 */
	private void drawItemIcon(Graphics g, int itemId, int x, int y, int width, int height) { try { ItemDefinition def = Definitions.getItemDef(itemId); if (def != null) g.drawSprite(client.getItemSprite(def), x, y, width, height, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1); } catch (RuntimeException e) { /* a missing icon is skipped */ } }
	private String nextFenceName() { if (nextFence < 1) return "complete"; return fenceName(course, nextFence); }
	/**
	 * Dims the whole game view, draws the frame with the stage title and close-button hover state,
	 * the stage subtitle, then every option.
	 */
	private void drawPanel() { Graphics g = client.getGraphics(); int mx = client.getMouseX(), my = client.getMouseY(); g.fillRect(0, 0, client.getGameWidth(), client.getGameHeight(), UiTheme.voidScrim, 50); int[] box = panelBox; DrawUtil.drawFrame(g, box[0], box[1], box[2], box[3], stage.title, containsPoint(buttonBox, mx, my)); g.drawCenteredString(box[2] / 2 + box[0], stageTitle(), UiTheme.subtitle, 0, 0, box[1] + 42); for (int i = 0; i < options.length; i++) drawOption(g, i, mx, my); }
	/**
	 * The left stripe and detail colour follow optionState; an under-level row replaces its note
	 * with the needed level, and the note line is only drawn when the cell is at least 49 px tall.
	 * Detail and note get 16 px more width than the heading, which leaves room for the option
	 * number.
	 */
	private void drawOption(Graphics g, int itemIndex, int mx, int my) {MountGuide.MenuOption option = options[itemIndex];int[]box=rowBoxes[itemIndex];boolean hover=containsPoint(box,mx,my);String state=optionState(itemIndex);int color="under-level".equals(state)?UiTheme.bad:"level-ready".equals(state)?UiTheme.good:UiTheme.gold;UiTheme.drawPanelFrame(g,box[0],box[1],box[2],box[3],hover?168:112);g.fillRect(box[0]+2,box[1]+2,3,box[3]-4,color,200);if(option.iconId>=0)drawItemIcon(g,option.iconId,box[0]+8,Math.max(4,(box[3]-32)/2)+box[1],48,32);int textX=(option.iconId>=0?63:11)+box[0];int textWidth=Math.max(1,box[0]+box[2]-textX-25);g.drawString(truncateText(g,option.heading,textWidth,1),textX,box[1]+16,hover?UiTheme.goldHot:UiTheme.title,1);String number=Integer.toString(option.index+1);g.drawString(number,box[0]+box[2]-g.textWidth(0,number)-8,box[1]+15,UiTheme.muted,0);textWidth+=16;g.drawString(truncateText(g,option.detail,textWidth,0),textX,box[1]+32,color,0);String note=option.note;if("under-level".equals(state))note="Needs level "+option.requiredLevel+" - server confirms the choice.";else if("level-ready".equals(state))note=option.note+" | Level ready";if(box[3]>=49)g.drawString(truncateText(g,note,textWidth,0),textX,box[1]+47,UiTheme.text,0);}
	private static boolean containsString(String value, String[] values) { for (String candidate : values) if (candidate.equals(value)) return true; return false; }
	/**
	 * Example: a 390 px HUD gives (390 - 42) / 6 = 58 px segments with 4 px gaps; cleared fences
	 * are green and the next one is gold.
	 */
	private void drawProgressBar(Graphics g) { int x = hudBox[0] + 11; int segment = Math.max(2, (hudBox[2] - 42) / 6); int y = hudBox[1] + 24; for (int fence = 1; fence <= 6; fence++) g.fillRect(x + (fence - 1) * (segment + 4), y, segment, 5, fence <= clearedFences ? UiTheme.good : fence == nextFence ? UiTheme.goldHot : UiTheme.muted, 200); }
	private MenuPlan parseRecoveryMenu(String[] labels) {
		// A stable menu never reaches here, because its rows match custody labels and
		// parseStableMenu returns first.
		if (!"Never mind.".equals(labels[labels.length - 1])) return null;
		MenuOption[] parsed = new MenuOption[labels.length];
		int previous = -1;
		for (int i = 0; i < labels.length - 1; i++) {
			int mount = recoveryIndex(labels[i]);
			// Rows must name different mounts in increasing index order, each below 3, e.g. "Horse
			// (30 coins to recover)" before "Unicorn (75 coins to recover)".
			if (mount < 0 || mount >= 3 || mount <= previous) return null;
			parsed[i] = new MenuOption(i, labels[i], mountNames[mount].toUpperCase(Locale.ROOT), mountRecoverCoins[mount] + " Agility coins", "Returns this bolted mount to your pack.", mountItemIds[mount], -1, -1);
			previous = mount;
		}
		parsed[labels.length - 1] = closeOption(labels.length - 1, labels[labels.length - 1], "NEVER MIND");
		return new MenuPlan(Stage.STABLEMASTER_RECOVERY, parsed);
	}
	/**
	 * Rebuilds each label from the mount name and recovery fee and returns the first exact match,
	 * or -1.
	 */
	private static int recoveryIndex(String label) { for (int i = 0; i < mountNames.length; i++) if ((mountNames[i] + " (" + mountRecoverCoins[i] + " coins to recover)").equals(label)) return i; return -1; }
	private MenuPlan parseStableMenu(String[] labels) {
		if (!"Never mind.".equals(labels[labels.length - 1])) return null;
		MenuOption[] parsed = new MenuOption[labels.length];
		int lastBringOut = -1; int lastStable = -1; boolean bringingOut = false;
		for (int i = 0; i < labels.length - 1; i++) {
			int stable = mountIndexForCustody(labels[i], true);
			// Each non-final row must be a "Stable my" or "Bring out my" label for mount 0 to 2,
			// in increasing order within its group.
			if (stable >= 0) {
				// all "Stable my" rows come before the "Bring out my" rows
				if (bringingOut || stable >= 3 || stable <= lastStable) return null;
				lastStable = stable;
				parsed[i] = new MenuOption(i, labels[i], "STABLE " + mountNames[lastStable].toUpperCase(Locale.ROOT), "Move it from your pack into the stalls", "Only eligible untradeable mounts use custody.", mountItemIds[lastStable], -1, -1);
			} else {
				int bring = mountIndexForCustody(labels[i], false);
				// Any row that is neither form makes the whole list unrecognised, so parseMenu
				// goes on to try the recovery layout.
				if (bring < 0 || bring >= 3 || bring <= lastBringOut) return null;
				lastBringOut = bring;
				parsed[i] = new MenuOption(i, labels[i], "BRING OUT " + mountNames[lastBringOut].toUpperCase(Locale.ROOT), "Move it from the stalls into your pack", "Pack space is checked by the Stablemaster.", mountItemIds[lastBringOut], -1, -1);
				bringingOut = true;
			}
		}
		parsed[labels.length - 1] = closeOption(labels.length - 1, labels[labels.length - 1], "NEVER MIND");
		return new MenuPlan(Stage.STABLEMASTER_STABLE, parsed);
	}
	/**
	 * Runs before visibility and outline checks so that deadlines and expiry times take effect
	 * even when no message arrives.
	 */
	private void refreshTimers() {
		long now = System.currentTimeMillis();
		// An elapsed lap becomes a 9 s message that schedules the reset, so the player sees why
		// the HUD is closing.
		if (lapActive && lapDeadline > 0L && now >= lapDeadline) { lapActive = false; lapDeadline = 0L; showHudMessage("Lap timer elapsed - start again", "lapsed", 9000, true); }
		// The reset is skipped while a lap is active; after clearCourse nothing remains to expire.
		if (!lapActive && hudResetAt > 0L && now >= hudResetAt) { clearCourse(); return; }
		// In mount-hud mode the route name goes with the message, which ends the mounted route HUD
		// unless the player is riding.
		if (hudMessageExpires > 0L && now >= hudMessageExpires) { hudMessage = ""; hudStatus = "status"; hudMessageExpires = 0L; if ("mount-hud".equals(hudMode)) routeName = ""; }
	}
	/** Parses "N unit" or "N units", with the plural matching N. */
	private static int parseCount(String text, String unit, int min) { int unitAt = text == null ? -1 : text.lastIndexOf(unit); if (unitAt < 1) return -1; int count = parseBounded(text.substring(0, unitAt), min, 1000000); if (count < 0) return -1; return text.equals(count + unit + (count == 1 ? "" : "s")) ? count : -1; }
	/**
	 * Rounds up, e.g. 1,500 ms left gives (1500 + 999) / 1000 = 2 seconds.
	 */
	private int secondsLeft() { if (lapActive && lapDeadline > 0L) return (int) Math.max(0L, (lapDeadline - System.currentTimeMillis() + 999L) / 1000L); return 0; }
	private static boolean isRequirementMessage(String courseName, String[] parts) {
		String requirement;
		// Any course other than the first three, including Shinobi Run, is checked against the
		// Summit text.
		if (COURSE_VOID.equals(courseName)) requirement = BALK_VOID; else if (COURSE_GALLOP.equals(courseName)) requirement = BALK_GALLOP; else if (COURSE_HIGHLAND.equals(courseName)) requirement = BALK_HIGHLAND; else requirement = BALK_SUMMIT;
		if (parts.length == 1) return requirement.equals(parts[0]);
		// The two-part form drops the requirement's period, e.g. "Requires: mount, Agility 70 |
		// Your horse balks.".
		if (parts.length == 2 && requirement.substring(0, requirement.length() - 1).equals(parts[0])) { for (String key : mountKeys) if (("Your " + key + " balks.").equals(parts[1])) return true; }
		return false;
	}
	private static boolean isValidFordMessage(String[] parts, String state, String requirement) {
		// Example: "Mount route: the Lowland ford | Unavailable | Requires: mount, Agility 70." is
		// valid.
		if ("Unavailable".equals(state)) return parts.length == 3 && ("Requires: " + requirement + ".").equals(parts[2]);
		if (state.startsWith("Requires: ")) {
			// A state of "Requires: ..." must repeat this ford's requirement exactly, and the
			// third segment must give one of the listed reasons or a mount balk.
			if (parts.length == 3 && ("Requires: " + requirement).equals(state)) {
				if ("The water is too deep on foot.".equals(parts[2]) || "Your Agility is too low.".equals(parts[2])) return true;
				for (String key : mountKeys) if (("Your " + key + " balks.").equals(parts[2])) return true;
				return false;
			}
			return false;
		}
		if (FORD_CROSSED.equals(state)) return parts.length == 3 && "Far bank reached.".equals(parts[2]);
		// A crossing lists the mount by its display name, e.g. "Mount: Unicorn", followed by the
		// requirement.
		if (FORD_CROSSING.equals(state) && parts.length == 4 && ("Requires: " + requirement + ".").equals(parts[3])) { if (!parts[2].startsWith("Mount: ")) return false; return containsString(parts[2].substring(7), mountNames); }
		return false;
	}

	/**
	 * Outlines the next Void fence's object using the tables for nextFence; it does nothing when
	 * the server draws its own overlay.
	 */
	public synchronized void showMountOverlay(boolean serverOverlaySuppressed) { if (!serverOverlaySuppressed && shouldOutlineObstacle()) { GameClient c = client; if (c != null) { int index = nextFence - 1; ObjectOutliner.drawObjectOutline(c, c.getRegionBaseX(), client.getRegionBaseY(), fenceSpriteIds[index], fenceObjectIds[index], fenceAnimIds[index], 3, overlayBoxes, overlayCounts); } } }
	/**
	 * Returns every field to its initial state, including preview mode and recorded selections.
	 */
	public synchronized void reset() { clearAll(); clearCourse(); clearCoins(); customMode = false; localMode = false; lastCommand = ""; mounted = false; courseMenuActive = false; selectedOption = Integer.MIN_VALUE; selectionCount = 0; }
	/**
	 * Forces the next click to be preceded by a frame with no button held before it counts.
	 */
	public void clearPending() { awaitingClick = false; }
	/**
	 * Returns "not-applicable" for rows with no level, "unknown" when the level can't be read,
	 * otherwise "level-ready" or "under-level".
	 */
	public String optionState(int itemIndex) { if (!isValidOption(itemIndex)) return "not-applicable"; MenuOption option = options[itemIndex]; if (option.requiredLevel < 1) return "not-applicable"; int current = skillLevel(option.skillId); if (current < 0) return "unknown"; return current >= options[itemIndex].requiredLevel ? "level-ready" : "under-level"; }
	/**
	 * Arms on a frame with no button held, then maps the next left click to an option index. A click on the close box or outside the panel returns -1; Integer.MIN_VALUE means nothing was chosen.
	 */
	public int findOptionAt(int x, int y, int mouseLeft, int mouseRight, int touchButton) {
		// Layout runs first so hit-testing uses the current screen size.
		if (!hasMenu()) return Integer.MIN_VALUE; layoutAll();
		// The first call after arming only checks that no button is down, so a press that opened
		// the menu is not taken as a choice.
		if (!awaitingClick) { if (mouseLeft == 0 && mouseRight == 0 && touchButton == 0) awaitingClick = true; return Integer.MIN_VALUE; }
		// The right button or touch value stands in when the left value is 0; any press disarms,
		// so the next choice needs a release again.
		if (mouseLeft == 0) mouseLeft = mouseRight != 0 ? mouseRight : touchButton; if (mouseLeft == 0) return Integer.MIN_VALUE; awaitingClick = false;
		// Only button value 1 selects; other values are consumed without a result.
		if (mouseLeft != 1) return Integer.MIN_VALUE;
		if (containsPoint(buttonBox, x, y) || !containsPoint(panelBox, x, y)) return -1;
		for (int i = 0; i < options.length; i++) if (containsPoint(rowBoxes[i], x, y)) return options[i].index;
		return Integer.MIN_VALUE;
	}
	/**
	 * Stays visible while a lap runs or is ready, or while a message or scheduled reset is still
	 * pending; a dismissed HUD stays hidden.
	 */
	public synchronized boolean isLapVisible() { refreshTimers(); if (!ClientConfig.C_CUSTOM_UI && !customMode) return false; long now = System.currentTimeMillis(); return findCourse(course) != null && !hudDismissed && (lapActive || lapReady || hudMessageExpires > now || hudResetAt > now); }
	public synchronized boolean isOverlayActive() {
		refreshTimers();
		if (!ClientConfig.C_CUSTOM_UI && !customMode) return false;
		// The HUD shows for either a known course lap or mounted travel.
		return isLapVisible() || isMountedUi();
	}
	public synchronized boolean isMountedUi() {
		refreshTimers();
		if (!ClientConfig.C_CUSTOM_UI && !customMode) return false;
		// Mounted UI needs the player riding, or a ford route message still on screen.
		return isRiding() || "mount-hud".equals(hudMode) && routeName.length() > 0;
	}
	public boolean isCourseMenuOpen() {
		// Only set in preview mode, and only while a recognised menu is shown.
		return customMode && courseMenuActive && hasMenu();
	}
	public synchronized boolean acceptMenu(int anchorRows, String[] rows) {
		// Reads the first anchorRows rows (2 to 7); state is rebuilt only when the stage or labels
		// change, so repeated calls each frame do not disarm the pending click.
		if (!ClientConfig.C_CUSTOM_UI && !customMode || rows == null || anchorRows < 2 || anchorRows > 7 || rows.length < anchorRows) { clearAll(); return false; } String[] actual = copyPrefix(rows, anchorRows); MenuPlan plan = parseMenu(actual); if (plan == null) { clearAll(); return false; } long hash = hashLabels(actual); if (stage != plan.stage || stateHash != hash || !matchExact(optionLabels, actual)) { courseMenuActive = true; setState(plan.stage, actual, plan.options); } return true; }
	/**
	 * Keys are 1-based, e.g. key 2 gives the second option's index; a key press also disarms mouse
	 * selection.
	 */
	public int optionForKey(int key) { if (hasMenu() && key >= 1 && key <= options.length) { awaitingClick = false; return options[key - 1].index; } return Integer.MIN_VALUE; }
	/** Consumes a click on the Void Circuit HUD close box. */
	public synchronized boolean claimObstacle(boolean serverOverlaySuppressed) { if (!serverOverlaySuppressed && client != null && COURSE_VOID.equals(course) && isLapVisible()) { layoutHud(); if (!client.consumeClick(hudCloseBox[0], hudCloseBox[1], hudCloseBox[2], hudCloseBox[3])) return false; hudDismissed = true; clearBox(hudCloseBox); return true; } return false; }
	/**
	 * A menu needs at least two options, matching acceptMenu's minimum of two rows.
	 */
	public boolean hasMenu() { return stage != Stage.NONE && options.length >= 2; }
	/**
	 * Each accepted channel has its own phrasing; e.g. "Runner. You have 5 Agility coins to your
	 * name." sets 5, and the Stablemaster's empty-purse line clears the badge.
	 */
	public synchronized boolean handleCoinChat(int channel, String message) { if (!ClientConfig.C_CUSTOM_UI && !customMode || message == null || message.length() < 8 || message.length() > 180) return false; if (channel == 887) { int r = parseCoinMessage(message, "Runner. You have ", " to your name.", " Agility coin", 0); if (r >= 0) { setCoinTimer(r); return true; } int b = parseCoinMessage(message, "Done. ", " left.", " coin", 0); if (b >= 0) { setCoinTimer(b); return true; } return false; } if (channel != 904) return false; int c = parseCoinMessage(message, "Rider. ", " in your purse, by my count.", " Agility coin", 0); if (c >= 0) { setCoinTimer(c); return true; } int g = parseCoinMessage(message, "Done. ", " left. Ride it from your pack.", " coin", 0); if (g >= 0) { setCoinTimer(g); return true; } if (COIN_BALANCE_STABLEMASTER_EMPTY.equals(message)) { clearCoins(); return true; } return false; }
	/**
	 * Only one colour tag is stripped: yellow is checked first, green only otherwise.
	 */
	public synchronized boolean handleMessage(String message) { if (message == null) return false; boolean yellow = message.startsWith("@yel@"); boolean green = false; if (yellow) message = message.substring(5); else { green = message.startsWith("@gre@"); if (green) message = message.substring(5); }
		// System coin and lap-complete messages are handled before course parsing, so the same
		// "Lap complete:" text is never also read as course progress.
		if (parseSystemMessage(message)) return true;
		if (message.startsWith("Mount route: ")) return handleRouteMessage(message);
		// The first course whose "<name> | " prefix matches takes the message, even if parsing
		// then fails.
		for (String courseName : courseNames) { String prefix = courseName + " | "; if (message.startsWith(prefix)) return handleLapMessage(courseName, message.substring(prefix.length()), yellow, green); }
		return false;
	}
	public synchronized void clearSelections() { clearAll(); }
	/**
	 * Only recorded while a preview course menu is open; -1 stands for closing it, and any
	 * accepted choice closes the panel.
	 */
	public synchronized void selectOption(int index) { if (isCourseMenuOpen() && (index == -1 || hasOptionIndex(index))) { selectedOption = index; selectionCount++; clearAll(); } }
	public synchronized void drawHud(boolean serverHudSuppressed) {
		if (serverHudSuppressed) return;
		GameClient c = client;
		// isOverlayActive also refreshes timers, so expired state is gone before layout.
		if (c == null || c.getGraphics() == null || !isOverlayActive()) return;
		layoutHud();
		Graphics g = client.getGraphics();
		boolean lapVisible = isLapVisible();
		int accent = hudColor();
		// A running lap shows its countdown, e.g. "14:59"; otherwise lap status, or run energy on
		// the mounted HUD.
		String status = lapVisible ? lapActive && lapDeadline > 0L ? formatTime(secondsLeft()) : lapStatusText() : runText();
		// Runs after layoutHud, since the badge position depends on hudBox and hudCloseBox.
		layoutCoinBadge(g, lapVisible, status);
		UiTheme.drawPanelFrame(g, hudBox[0], hudBox[1], hudBox[2], hudBox[3], 168); g.fillRect(hudBox[0] + 2, hudBox[1] + 2, 3, hudBox[3] - 4, accent, 200);
		String title = (lapVisible ? course : mountTitle()).toUpperCase(Locale.ROOT);
		int statusWidth = status.length() == 0 ? 0 : g.textWidth(1, status);
		boolean closeVisible = lapVisible && hudCloseBox[2] > 0;
		int titleRight;
		// The title ends before the coin badge, or before the status and close box, otherwise it
		// reserves 101 px on the right.
		if (isCoinBadgeVisible()) titleRight = coinBox[0] - 6;
		else if (closeVisible) titleRight = hudCloseBox[0] - 6 - (statusWidth == 0 ? 0 : statusWidth + 8);
		else titleRight = hudBox[0] + hudBox[2] - 101;
		g.drawString(truncateText(g, title, Math.max(1, titleRight - hudBox[0] - 11), 1), hudBox[0] + 11, hudBox[1] + 16, accent, 1);
		if (isCoinBadgeVisible()) drawCoinBadge(g);
		// Status is right-aligned against the close box when it is shown; fall and lapsed states
		// are drawn in red.
		if (status.length() > 0) { int statusRight = closeVisible ? hudCloseBox[0] - 6 : hudBox[0] + hudBox[2] - 9; g.drawString(status, statusRight - statusWidth, hudBox[1] + 16, !"fall".equals(hudStatus) && !"lapsed".equals(hudStatus) ? UiTheme.title : UiTheme.bad, 1); }
		if (closeVisible) UiTheme.drawCloseButton(g, hudCloseBox[0], hudCloseBox[1], hudCloseBox[2], containsPoint(hudCloseBox, client.getMouseX(), client.getMouseY()));
		// Lap mode draws the progress bar, next-fence line and footer; mounted mode draws a
		// divider and the route footer.
		if (lapVisible) {
			drawProgressBar(g);
			String next = nextFenceText();
			if (next.length() > 0) g.drawString(truncateText(g, next, hudBox[2] - 20, 0), hudBox[0] + 11, hudBox[1] + 44, UiTheme.title, 0);
			g.drawString(truncateText(g, hudFooterText(), hudBox[2] - 20, 0), hudBox[0] + 11, hudBox[1] + hudBox[3] - 8, UiTheme.caption, 0);
		} else {
			g.drawHorizontalLine(hudBox[0] + 10, hudBox[1] + 24, hudBox[2] - 20, UiTheme.voidLine);
			g.drawString(truncateText(g, mountFooterText(), hudBox[2] - 20, 0), hudBox[0] + 11, hudBox[1] + hudBox[3] - 8, UiTheme.caption, 0);
		}
	}
	/**
	 * Lays out, draws the panel, then hit-tests the current pointer; the last mouse button is
	 * passed as the second button value.
	 */
	public int getPendingOption() { if (!hasMenu() || client == null || client.getGraphics() == null) return Integer.MIN_VALUE; layoutAll(); drawPanel(); return findOptionAt(client.getMouseX(), client.getMouseY(), client.getMouseButton(), client.getLastMouseButton(), client.getTouchButton()); }
}
