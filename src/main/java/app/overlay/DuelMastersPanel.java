/*
 * Draws a dueling-masters overlay and turns its clicks into text commands, driven by session state
 * that DuelMasters parses from messages starting with "@vsmasters@". onServerMessage applies each
 * message, then keeps or clears the panel's own state (screen, confirmation snapshot, suppressed
 * and leaving flags) by comparing the old and new session. Each frame draw() rebuilds the layouts,
 * draws one of four views chosen from the session, overlays any confirmation dialog, and then runs
 * handleClick against the rectangles it just drew. Actions that cost or forfeit something go
 * through beginAction first and are only sent from handleBoardClick once the dialog is confirmed.
 * In legacy mode sendCommand sends nothing; it makes replies locally and feeds them back through
 * onServerMessage.
 */
package app.overlay;

import java.util.Locale;

import app.state.MessageType;
import data.Definitions;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;
import orsc.ProgressStages;
import app.history.UiTheme;

/**
 * Duel Masters interface: master ladder, arena status, permanent stat
 * allocation, progress, and result overlay.
 */
public final class DuelMastersPanel {
  /**
   * Titles for the guide pages, matched by index to GUIDE_PAGES; both arrays have eight entries
   * and drawGuide indexes both with guidePage.
   */
  private static final String[] GUIDE_TITLES = {"Before your first fee", "Stats and modes",
      "Show the normal controls", "Switching your gear", "Dueling Chips", "Using Dragon Fury",
      "Fury effects and potions", "Your permanent arena build"};
  /**
   * Five lines per guide page. Each line is word-wrapped on its own by drawGuide, and
   * handleTabClick keeps guidePage between 0 and length - 1.
   */
  private static final String[][] GUIDE_PAGES = {
    {"Three masters. One permanent reward from each.",
      "Entry fees are spent on victory or defeat.", "Defeated masters retire; losses can be retried.",
      "Practice switching is free and uses your own gear.",
      "Final victory: arena gear loans; bring your potions."},
    {"Attack and weapon aim improve the accuracy roll.", "Strength and weapon power raise maximum damage.",
      "Defence and armour make hits less likely to land.", "Aggressive +3 Strength; Accurate +3 Attack.",
      "Defensive +3 Defence; Controlled +1 to each."},
    {"Interface settings: Fight menu > Always.", "Classic Settings: Fightmode Selector > Always.",
      "Enable Always show Dueling Chips (practice).", "Close settings and side tabs to see the Chips.",
      "These are optional settings on this device."},
    {"Click or tap your own inventory gear to equip it.", "Switching trades aim, power and armour.",
      "Rune plate excludes chain and Klank's gauntlets.", "Apply a switch before the next combat roll.",
      "The coach checks actual mode and worn gear."},
    {"Defaults: 1/2 weapon, 3/4 armour, 5/6 amulet.", "Click, tap or use a hotkey to equip a saved set.",
      "Right-click or long-press saves the worn category.", "Hotkeys need an empty chat line.",
      "Interface > Configure Dueling Chips changes keys."},
    {"In live combat, choose Fury on an equipped item.", "Sword, axe and helm share a 200-second cooldown.",
      "A miss still consumes the next-attempt effect.", "Keep the armed item equipped until that attempt.",
      "Read your opponent's Fury warning before switching."},
    {"Sword Fury: 1.5x next melee accuracy roll.", "Axe Fury: 1.25x next melee damage roll.",
      "Helm Fury: 1.5x next physical defence roll.", "These are roll bonuses, not guaranteed hits.",
      "Masters are prepared. Use your own potions in prep."},
    {"After earning arena gear, save a build here.", "Your first permanent arena selection is free.",
      "Each later different build costs 250,000 coins.", "Preview, cancel or keep the same build for free.",
      "Masters and hosted-event stat selection is free."}};
  /**
   * Game client that supplies screen size, HUD bounds, mouse input, focus polling and the real
   * command channel.
   */
  private final GameClient host;
  private final DuelMasters mastersState = new DuelMasters();
  /**
   * Rebuilt on every draw by refreshLayouts. It is null until the first draw, which is why
   * popupHit checks it.
   */
  private WindowLayout layout;
  private WindowLayout.SubLayout lessonLayout;
  /**
   * When true, sendCommand answers locally, and getActiveMaster, trySetBuild and getSessionTimer
   * behave as if no live session exists.
   */
  private boolean legacyMode;
  private boolean touchInput;
  private boolean compact;
  private boolean arenaUnlocked;
  /**
   * Set after a build command is sent outside legacy mode. It hides the panel and makes
   * isInMasterSession false until a message with a new revision, or no session, arrives.
   */
  private boolean suppressed;
  /**
   * Makes the guide open on its own only for the first ladder session until reset() clears it.
   */
  private boolean guideShown;
  private boolean guideOpen;
  /**
   * One of "ladder", "guide", "board", "record", "loadout" or "lesson". Ladder drawing and tab
   * routing branch on it, and any unlisted value falls into the ladder/progress branches.
   */
  private String screen = "ladder";
  /**
   * Empty when idle, otherwise "paid", "build", "cancel" or "forfeit". A non-empty value shows the
   * confirmation dialog and makes isInMasterSession true.
   */
  private String pendingAction = "";
  /**
   * The next four fields snapshot the session when beginAction runs (id, revision, slot,
   * masterId). onServerMessage and handleBoardClick compare against them to drop stale
   * confirmations.
   */
  private String pendingMasterName = "";
  private String pendingSide = "";
  private int pendingReward;
  private long recordId;
  /**
   * buildId and buildVersion hold the session's savedBuild and version when the build edit
   * started. Any change before confirming cancels the save.
   */
  private long buildId;
  private long buildVersion;
  private int buildAttack;
  private int buildStrength;
  private int buildDefence;
  private int buildHealth;
  private int guidePage;
  /**
   * Read only by sendHub. It decides the last pair of numbers in the generated hub message.
   */
  private long coinsSpent;
  /**
   * Pre-incremented for each generated message, so the first local reply carries 101.
   */
  private long requestSeq = 100L;
  private String lastMessage = "";
  /**
   * Slot of the session being cancelled or forfeited. While it is non-empty, clicks are swallowed
   * and getSessionTimer returns 0. A new revision clears it.
   */
  private String leavingKey = "";
  /**
   * Counts every sendCommand call, whether it is forwarded or answered locally.
   */
  private int selectedCounter;
  /**
   * selectedMaster and hoverIndex are reset at the start of each draw and set only when the host
   * draws a portrait.
   */
  private int selectedMaster;
  private int hoverIndex = -1;
  /**
   * Last code returned by host.pollFocusTarget in validateRect. In focus navigation handleClick
   * uses it as the mouse button.
   */
  private int hitCode;

  /**
   * Uses the live pointer position, so hover highlighting follows the mouse even when input comes
   * from focus navigation.
   */
  private final boolean isMouseOver(int[] r) { return hitsRect(r, host.getMouseX(), host.getMouseY()); }

  private static boolean hitsRect(int[] r, int x, int y) {
    return WindowLayout.contains(r, x, y);
  }

  /**
   * Abbreviates only exact multiples. 3,000,000 gives "3m" and 250,000 gives "250k". 2,500,000 is
   * not a whole million, so it becomes "2500k". 1,500 stays "1500".
   */
  public static String formatCoins(long c) {
    if (c >= 1_000_000 && c % 1_000_000 == 0) return c / 1_000_000 + "m";
    if (c >= 1_000 && c % 1_000 == 0) return c / 1_000 + "k";
    return Long.toString(c);
  }

  private static void drawText(Graphics g, String s, int x, int y, int color, int font) {
    g.drawString(s, x, y, color, font);
  }

  /**
   * Centres horizontally in the rectangle. y is an offset from the rectangle's top edge, not an
   * absolute coordinate.
   */
  private void drawCenteredText(Graphics g, String s, int[] r, int y, int c, int font) {
    g.drawCenteredString(r[0] + r[2] / 2, s, c, 0, font, r[1] + y);
  }

  private void drawTitledPanel(Graphics g, int[] r, String title) {
    UiTheme.drawTitledPanel(g, r[0], r[1], r[2], r[3], title);
  }

  /**
   * Draws the close button in the given rectangle, with hover state taken from the current mouse
   * position.
   */
  private void drawOutline(Graphics g, int[] r) {
    UiTheme.drawCloseButton(g, r[0], r[1], r[2], isMouseOver(r));
  }

  /**
   * Leaves 5 px of padding each side by fitting the label to the width minus 10 in font 1.
   */
  private void drawButton(Graphics g, int[] r, String label, boolean accent, boolean disabled) {
    int x = r[0], y = r[1], w = r[2];
    UiTheme.drawButton(g, x, y, w, r[3], fitText(g, label, w - 10, 1), isMouseOver(r), accent, disabled, 1);
  }

  /**
   * Returns s unchanged when it fits, or "" when even "..." is too wide. Otherwise it drops one
   * trailing character at a time until s plus "..." fits, which can leave just "...".
   */
  private static String fitText(Graphics g, String s, int width, int font) {
    if (g.textWidth(font, s) <= width) return s;
    if (g.textWidth(font, "...") > width) return "";
    while (s.length() > 0 && g.textWidth(font, s + "...") > width) s = s.substring(0, s.length() - 1);
    return s + "...";
  }

  /**
   * Keeps no other setup. Layouts appear on the first draw and session state on the first accepted
   * message.
   */
  public DuelMastersPanel(GameClient host) { this.host = host; }

  /** Appearance ids used by the generated master fixtures; every non-zero id must exist. */
  private static String fixtureAppearanceIds() {
    // Twelve fixed ids; the loop bound of 12 matches the array length.
    int[] ids = {1, 34, 42, 575, 576, 568, 0, 0, 0, 0, 81, 226};
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < 12; i++) {
      int id = ids[i];
      // Zero ids are skipped by the check. Any other id the definitions cannot draw aborts hub
      // generation with IllegalStateException.
      if (id > 0 && Definitions.appearanceAnimation(id) == null)
        throw new IllegalStateException("Masters fixture appearance unavailable: " + id);
      // Zero ids are still appended, so the result always has twelve colon-separated fields, here
      // "1:34:42:575:576:568:0:0:0:0:81:226".
      if (builder.length() > 0) builder.append(':');
      builder.append(id);
    }
    return builder.toString();
  }

  /**
   * Builds a local ten-row board reply. pos = (page - 1) * 10 + i, so page 2 lists positions 11 to
   * 20. Its first row is "11,Arena player 11,2,10": the third value is 3 on page 1 and 2 on later
   * pages, and the last is pos - 1.
   */
  private void sendBoardPage(int page) {
    StringBuilder rows = new StringBuilder();
    for (int i = 1; i <= 10; i++) {
      int pos = (page - 1) * 10 + i;
      if (i > 1) rows.append(';');
      rows.append(pos).append(",Arena player ").append(pos)
          .append(',').append(page == 1 ? 3 : 2).append(',').append(pos - 1);
    }
    // Routed through onServerMessage so local replies take the same parse path as real ones. The
    // requested page number is followed by a fixed 2.
    onServerMessage("@vsmasters@v2|board|11111111111111111111111111111111|" + (++requestSeq
        + "|" + page + "|2|" + rows));
  }

  /**
   * Builds a local hub reply with three masters, indexed 1 to 3 in the message. For each one, the
   * first state value is 2 for the first master or when the arena is unlocked, 1 for the second
   * and 0 for the third. The next is 1 for the first master or when unlocked, otherwise 0. With
   * the arena locked the third master gets 0,0.
   */
  private void sendHub(int maxTier) {
    String[] titles = {"The Challenger", "The Tactician", "The Grand Master"};
    String[] traits = {
      "Learn modes and preparation", "Read gear and Fury switches",
      "Master the full dueling kit"};
    StringBuilder masters = new StringBuilder();
    // Built once per hub. If any appearance id cannot be drawn, fixtureAppearanceIds throws here,
    // before any message is sent.
    String clothing = fixtureAppearanceIds();
    for (int i = 0; i < 3; i++) {
      if (i > 0) masters.append(';');
      masters.append(i + 1).append(',').append(474)
          .append(',').append(titles[i]).append(',').append(traits[i]).append(',')
          .append(DuelMasters.MASTER_DESCRIPTIONS[i]).append(',')
          .append(arenaUnlocked || i == 0 ? 2 : i == 1 ? 1 : 0).append(',')
          .append(arenaUnlocked || i == 0 ? 1 : 0).append(',').append(i)
          .append(',').append(clothing);
    }
    // The closing pair is coinsSpent followed by 250000, or by 0 when coinsSpent is zero.
    onServerMessage("@vsmasters@v2|hub|11111111111111111111111111111111|" + (++requestSeq)
        + "|2500000|" + (arenaUnlocked ? 1 : 0) + "|own|" + maxTier
        + "|60,65,60,61|" + (arenaUnlocked ? 3 : 1) + ",2|" + masters
        + "|" + coinsSpent + "," + (coinsSpent != 0 ? 250000 : 0));
  }

  /**
   * Picks the lesson text. Step 7 gets the completion text, step 5 the gear text, and every other
   * step the combat-mode text. The mode string is passed through as given.
   */
  private void sendLesson(int step, String mode) {
    boolean full = step == 7;
    String caption, text;
    if (full) {
      caption = "All seven checks complete.";
      text = "Your gear and mode remain as you chose them. Paid challenges and the earned arena kit are separate.";
    } else if (step == 5) {
      caption = "Equip the rune chain body AND Klank's gauntlets; the plate must be off.";
      text = "Bring your own listed gear. Inventory clicks or Dueling Chips both count. No items are issued here.";
    } else {
      caption = "Select Aggressive combat mode.";
      text = "Use your own gear. Select a mode, then Check. If modes are hidden, set Interface > Fight menu > Always.";
    }
    onServerMessage("@vsmasters@v2|lesson|11111111111111111111111111111111|" + (++requestSeq)
        + "|" + step + "|" + mode + "|" + caption + "|" + text);
  }

  /**
   * Records the payload and bumps the counter before branching, so both the local and the
   * forwarded path are counted.
   */
  private void sendCommand(String payload) {
    lastMessage = payload; selectedCounter++;
    // In legacy mode commands are answered locally with generated replies.
    if (legacyMode) {
      if (payload.startsWith("masters board ")) {
        sendBoardPage(Integer.parseInt(payload.substring(
            payload.lastIndexOf(' ') + 1))); return;
      }
      // Tab clicks send "select ... <n>" with n from 1 to 3, and n becomes the hub's maxTier.
      if (payload.startsWith("masters select ")) {
        sendHub(Integer.parseInt(payload.substring(
            payload.lastIndexOf(' ') + 1))); return;
      }
      // Only three lesson subcommands get a local reply. "back" returns to the hub. "check"
      // re-sends the current step, as DONE at step 7 and WAIT otherwise, and only for a practice
      // session. "start" and "restart" send step 0. Any other subcommand is dropped.
      if (payload.startsWith("masters lesson ")) {
        String cmd = payload.substring(payload.lastIndexOf(' ') + 1);
        DuelMasters.Session entry = mastersState.current();
        if ("back".equals(cmd)) { sendHub(arenaUnlocked ? 3 : 2); return; }
        if ("check".equals(cmd) && entry != null && entry.practice) {
          sendLesson(entry.stepIndex,
              entry.stepIndex == 7 ? "DONE" : "WAIT"); return;
        }
        if ("start".equals(cmd) || "restart".equals(cmd)) {
          sendLesson(0, "INTRO"); return;
        }
      } else if ("masters open".equals(payload)) {
        sendHub(arenaUnlocked ? 3 : 2); return;
      }
      return;
    }
    // Outside legacy mode every payload goes to the host unchanged.
    host.sendCommand(payload);
  }

  /**
   * Produces "masters <action> <id> <revision>"; callers append any extra arguments after a space.
   */
  private String buildCommand(String action, DuelMasters.Session entry) {
    return "masters " + action + " " + entry.id + " " + entry.revision;
  }

  /**
   * A savedBuild of 0 selects the build-choice label; routeAfterEntry uses the same test to choose
   * between the "arena" and "build" commands.
   */
  private static String arenaButtonLabel(DuelMasters.Session entry) {
    if (entry.savedBuild == 0) return "Choose arena build";
    return "Enter staking arena";
  }

  /**
   * Any state other than 0, 1 or 2, including 3, which drawMastersScreen treats as complete, reads
   * "Coming later".
   */
  private static String statusLabel(DuelMasters.DuelMasterEntry master) {
    int state = master.state;
    if (state == 0) return "Locked";
    if (state == 1) return "Challenge ready";
    if (state == 2) return "Retired";
    return "Coming later";
  }

  /**
   * Compact layouts always use 64 px and plain mouse input uses 30 px. Touch or gamepad uses at
   * least 48 px, raised if the client context scales 48 to more pixels. A context reporting 40
   * still gives 48.
   */
  private int touchTargetSize() {
    if (compact) return 64;
    if (!ClientConfig.isGamepadActive() && !touchInput) return 30;
    return Math.max(48, GameClient.clientContext == null ? 48
        : GameClient.clientContext.getTouchTargetClientPixels(48));
  }

  /**
   * Runs on every draw so both layouts follow window size, HUD bounds, the side tab and blocked
   * regions. Compact mode moves the top to at least 74 and the bottom to at most 260.
   */
  private void refreshLayouts() {
    DuelMasters.Session entry = mastersState.current();
    int width = host.getGameWidth(), height = host.getGameHeight();
    int buttonSize = touchTargetSize();
    int top = compact ? Math.max(74, host.getHudTop()) : host.getHudTop();
    boolean sideTabOpen = host.openSideTab != 0;
    int left = host.getHudLeft(), right = host.getHudRight();
    int bottom = compact ? Math.min(260, host.getHudBottom()) : host.getHudBottom();
    // The prep flag lets the main layout reserve room for the Ready and Cancel buttons.
    boolean prep = entry != null && "PREP".equals(entry.phase);
    layout = new WindowLayout(width, height, buttonSize, top, sideTabOpen, left, right, bottom, prep,
        host.getBlockedRegions());
    // The lesson sub-layout is computed separately with the same inputs and is used only for
    // practice sessions.
    int lessonButtonSize = touchTargetSize();
    int lessonTop = compact ? Math.max(74, host.getHudTop()) : host.getHudTop();
    int lessonLeft = host.getHudLeft(), lessonRight = host.getHudRight();
    int lessonBottom = compact ? Math.min(260, host.getHudBottom()) : host.getHudBottom();
    lessonLayout = new WindowLayout.SubLayout(lessonButtonSize, lessonTop, lessonLeft, lessonRight,
        lessonBottom, host.getBlockedRegions());
  }

  /**
   * Gives the first focusable rectangle in the same priority order the views draw in, for gamepad
   * navigation. Each candidate goes through validateRect, which stores hitCode. When nothing
   * accepts focus, a fallback area is polled and null means no click this frame.
   */
  private int[] findTargetRect(DuelMasters.Session entry) {
    if (entry.practice) {
      // A lesson with no drawable panel has nothing to focus, matching drawPracticeScreen
      // returning early.
      if (lessonLayout.missingFallback) return null;
      // A collapsed lesson is a single button, so its whole area is the only target.
      if (lessonLayout.missingSecond) return validateRect(lessonLayout.area);
      for (int[] area : lessonLayout.slots) {
        int[] valid = validateRect(area); if (valid != null) return valid;
      }
      host.pollFocusTarget(lessonLayout.area);
      return null;
    }
    // Mirrors drawArenaScreen: the default popup draws nothing, and a hidden popup is one "Arena"
    // button.
    if (layout.usesDefaultPopup && !isInMasterSession()) return null;
    if (layout.popupHidden && !isInMasterSession()) return validateRect(layout.popupArea);
    // While a confirmation is open only its footer buttons are candidates, so focus cannot leave
    // the dialog.
    if (!pendingAction.isEmpty()) {
      for (int[] area : layout.footerButtons) {
        int[] valid = validateRect(area);
        if (valid != null) return valid;
      }
    } else if (isInMasterSession()) {
      int[] valid = validateRect(layout.rightButton);
      if (valid != null) return valid;
      if (entry.isLadder()) {
        valid = validateRect(layout.leftButton);
        if (valid != null) return valid;
      }
      // Master tabs are candidates only on the ladder screens that draw them, not on the board or
      // guide.
      if (entry.isLadder() && !"board".equals(screen) && !"guide".equals(screen)) {
        for (int[] area : layout.tabButtons) {
          valid = validateRect(area); if (valid != null) return valid;
        }
      }
      if (entry.isLadder()) {
        for (int[] area : layout.gridCells) {
          valid = validateRect(area); if (valid != null) return valid;
        }
      } else {
        valid = validateRect(layout.footerArea);
        if (valid != null) return valid;
      }
    } else {
      // The close button exists only when the popup is neither narrow nor centred, as in
      // drawArenaScreen.
      if (!layout.popupNarrow && !layout.popupCentered) {
        int[] valid = validateRect(layout.closeButton);
        if (valid != null) return valid;
      }
      if ("PREP".equals(entry.phase))
        for (int[] area : layout.sideButtons) {
          int[] valid = validateRect(area);
          if (valid != null) return valid;
        }
    }
    // The fallback covers the whole screen in a session, otherwise the popup. Its return value is
    // ignored and no target is reported.
    host.pollFocusTarget(isInMasterSession() ? new int[] {
        0, 0, host.getGameWidth(), host.getGameHeight() }
        : layout.popupArea);
    return null;
  }
  /**
   * A non-zero poll result both selects the rectangle and becomes the button code in handleClick,
   * so 1 acts as a primary click.
   */
  private int[] validateRect(int[] area) {
    hitCode = host.pollFocusTarget(area); return hitCode == 0 ? null : area;
  }
  /**
   * Clearing input focus first keeps a focused control from carrying over into the dialog. Setting
   * pendingAction makes the next draw show it and treat the panel as a session.
   */
  private void beginAction(String action, DuelMasters.Session entry) {
    host.clearInputFocus();
    pendingAction = action; pendingMasterName = entry.id;
    recordId = entry.revision; pendingSide = entry.slot;
    pendingReward = entry.masterId;
  }

  /**
   * Keeps the stats for display and the later setbuild command, plus the savedBuild and version to
   * detect changes before the save is confirmed.
   */
  private void startBuildEdit(DuelMasters.Session entry, int attack,
                              int strength, int defence, int health) {
    beginAction("build", entry);
    buildAttack = attack; buildStrength = strength;
    buildDefence = defence; buildHealth = health;
    buildId = entry.savedBuild; buildVersion = entry.version;
  }
  /**
   * The compact form cuts the location label to three characters plus "." and uses spaces as
   * separators. Items are matched against fixed ids, and any other id takes the second name. With
   * no ids matching, the full form reads "Opponent: <location> | Sword / Plate / Bare /
   * Dragonstone".
   */
  private static String describeBuild(DuelMasters.Session entry, boolean compactBuild) {
    String location = DuelMasters.locationLabel(entry.location);
    return (compactBuild ? "" : "Opponent: ")
        + (compactBuild ? location.substring(0, 3) + "." : location) + (compactBuild ? " " : " | ")
        + (entry.weapon == 594 ? "Axe" : "Sword") + (compactBuild ? " " : " / ")
        + (entry.armour == 400 ? "Chain" : "Plate") + (compactBuild ? " " : " / ")
        + (entry.amulet == 1006 ? "Klank" : "Bare") + (compactBuild ? " "
            : " / ") + (entry.charm == 744 ? "Gnome"
            : compactBuild ? "Dragon" : "Dragonstone");
  }
  /**
   * The prefix picks the item, with anything other than SWORD or AXE treated as Helm. A "_READY"
   * suffix gives ARMED and any other suffix WINDUP. "AXE_READY" gives "Axe Fury ARMED".
   */
  private static String furyStatus(DuelMasters.Session entry) {
    return (entry.fury.startsWith("SWORD") ? "Sword" : entry.fury.startsWith(
        "AXE") ? "Axe" : "Helm") + " Fury "
        + (entry.fury.endsWith("_READY") ? "ARMED" : "WINDUP");
  }
  /**
   * The count is right-aligned and the label is trimmed to leave a 6 px gap before it. The fill is
   * width * value / max, with max held at 1 or more so a zero maximum cannot divide by zero, and a
   * negative value fills nothing. 30/60 over 200 px fills 100 px.
   */
  private void drawCombatBar(Graphics g, String label, int value, int max, int x, int y, int width) {
    String count = value + "/" + max;
    int countWidth = g.textWidth(0, count);
    String name = fitText(g, label, width - countWidth - 6, 0);
    int textY = y + 10;
    drawText(g, name, x, textY, UiTheme.textBody, 0);
    drawText(g, count, x + width - countWidth, textY, UiTheme.goldHeader, 0);
    int barY = y + 14;
    g.fillRectAlpha(x, barY, width, 8, UiTheme.voidBox, 200);
    g.fillRectAlpha(x, barY, Math.max(0, width * value / Math.max(1, max)), 8, UiTheme.barFill, 200);
    g.drawRectOutline(x, barY, width, 8, UiTheme.barBorder);
  }
  /**
   * Skips drawing without stage info or when the box is under 10 px either way. Portrait height is
   * min(r[3] - 8, (r[2] - 8) * 220 / 145) and width keeps the 145:220 ratio. A 153x300 box gives
   * 220 by 145, centred and sitting 4 px above the bottom.
   */
  private void drawMasterPortrait(Graphics g, DuelMasters.DuelMasterEntry master, int[] r) {
    ProgressStages.StageInfo stage = ProgressStages.stageById(master.id);
    if (stage == null || r[2] < 10 || r[3] < 10) return;
    g.fillRect(r[0], r[1], r[2], r[3], stage.colorB);
    g.drawRectOutline(r[0], r[1], r[2], r[3], stage.colorA);
    int top = Math.min(r[3] - 8, (r[2] - 8) * 220 / 145),
        width = top * 145 / 220;
    int sprite = master.spriteId();
    if (host.drawNpcPortrait(master.id, sprite, r[0] + (r[2] - width) / 2,
        r[1] + r[3] - top - 4, width, top)) {
      selectedMaster = master.id; hoverIndex = host.getPortraitHoverId();
    }
    // The stage label sits in a small badge at the top-left, drawn after the portrait so it stays
    // on top.
    g.fillRect(r[0] + 3, r[1] + 3, 21, 13, stage.colorB);
    drawText(g, stage.label, r[0] + 6, r[1] + 13, stage.colorA, 0);
  }
  /**
   * The glass panel runs from contentTop down to 8 px above the first grid cell. Row height is
   * (height - 26) / 10 clamped to 11 to 28, so ten rows fit. A 226 px panel gives 20 px rows.
   */
  private void drawRecordBoard(Graphics g, DuelMasters.Session entry) {
    WindowLayout current = layout; int[] main = current.mainArea;
    int left = main[0] + 12, top = current.contentTop, width = main[2] - 24;
    int height = current.gridCells[0][1] - 8 - top;
    UiTheme.drawGlassPanel(g, left, top, width, height, 112);
    int rowHeight = Math.max(11, Math.min(28, (height - 26) / 10));
    int rankX = main[0] + 20, playerX = main[0] + 60, bestX = left + width - 138,
        lossX = left + width - 64;
    drawText(g, "Rank", rankX, top + 14, UiTheme.goldHeader, 0);
    drawText(g, "Player", playerX, top + 14, UiTheme.goldHeader, 0);
    drawText(g, "Cleared", bestX, top + 14, UiTheme.goldHeader, 0);
    drawText(g, "Losses", lossX, top + 14, UiTheme.goldHeader, 0);
    // An empty board shows a placeholder line instead of rows.
    if (entry.recordCount() == 0)
      drawText(g, "The first three-master record is waiting to be set.", rankX + 4, top + 38, UiTheme.textLabel, 0);
    for (int i = 0; i < entry.recordCount(); i++) {
      DuelMasters.RecordRow row = entry.recordAt(i);
      int y = top + 16 + i * rowHeight + 8;
      // Even rows get a translucent stripe that starts 8 px above the text baseline.
      if (i % 2 == 0) g.fillRectAlpha(main[0] + 16, y - 8, main[2] - 32, rowHeight, UiTheme.purpleSelect, 65);
      drawText(g, Integer.toString(row.rank), rankX + 4, y, UiTheme.goldTitle, 0);
      drawText(g, fitText(g, row.player, bestX - playerX - 12, 0),
          playerX, y, UiTheme.textBody, 0);
      // The Cleared and Losses values sit 12 and 8 px right of their column headers.
      drawText(g, row.cleared + "/3", left + width - 126, y, UiTheme.textBody, 0);
      drawText(g, Integer.toString(row.losses), left + width - 56, y, UiTheme.textBody, 0);
    }
    // Previous and Next are disabled at the page bounds; handleTabClick applies the same bounds
    // before sending.
    drawButton(g, current.gridCells[0], "Previous", false, entry.page <= 1);
    drawButton(g, current.gridCells[1], "Next (" + entry.page + "/" + entry.pageCount + ")", false, entry.page >= entry.pageCount);
    drawButton(g, current.gridCells[2], "Your record", false, false);
    drawButton(g, current.gridCells[3], "Back to ladder", false, false);
  }
  /**
   * Title and body depend on pendingAction: "build", "paid", or otherwise cancel/forfeit. Footer
   * button 0 confirms and button 1 backs out, the same order handleBoardClick checks.
   */
  private void drawConfirmDialog(Graphics g, DuelMasters.Session entry) {
    boolean build = "build".equals(pendingAction);
    int[] area = layout.dialogArea; drawTitledPanel(g, area,
        build ? "SAVE ARENA BUILD" : "paid".equals(pendingAction)
            ? "CONFIRM ENTRY FEE" : "LEAVE THIS ATTEMPT?");
    if (build) {
      drawCenteredText(g, "Attack " + buildAttack + "   Strength "
          + buildStrength + "   Defence " + buildDefence, area, 50,
          UiTheme.goldTitle, 1);
      drawCenteredText(g, "Health " + buildHealth + "   Combat 61", area,
          74, UiTheme.textBody, 1);
      // A buildVersion of zero shows the free first-selection message; any other value shows the
      // change price.
      drawCenteredText(g, buildVersion == 0 ? "First permanent arena selection: FREE"
          : "Change saved arena build: 250,000 coins", area, 98,
          UiTheme.goldHeader, 1);
      // Shows the coins warning when entry.coins is below buildVersion. The same comparison
      // disables the confirm button below and holds the dialog open in handleBoardClick.
      drawCenteredText(g, entry.coins < buildVersion
              ? "You need 250,000 coins to save this change."
              : "Previewing or cancelling spends no coins.", area, 120,
          UiTheme.textLabel, 0);
    } else if ("paid".equals(pendingAction)) {
      drawCenteredText(g, entry.currentMaster().name + " - entry "
          + formatCoins(entry.entryFee), area, 50, UiTheme.goldTitle, 4);
      drawCenteredText(g, "Entry fee is spent on victory or defeat.", area,
          75, UiTheme.textBody, 1);
      drawCenteredText(g, "One-time reward: "
          + DuelMasters.rewardName(entry.masterId), area, 97,
          UiTheme.goldHeader, 1);
      drawCenteredText(g, "A defeated master retires. Used potions stay used.", area, 119, UiTheme.textLabel, 0);
    } else {
      // This branch covers both "cancel" and "forfeit": forfeit says the fee is spent, cancel says
      // it is refunded.
      drawCenteredText(g, "forfeit".equals(pendingAction)
          ? "Forfeit spends the " + formatCoins(entry.entryFee) + " entry fee."
          : "Cancel during preparation: " + formatCoins(entry.entryFee)
              + " refunded.", area, 64, UiTheme.textBody, 1);
      drawCenteredText(g, "Gear and normal stats return on exit.",
          area, 92, UiTheme.textLabel, 1);
    }
    // Only a build confirmation can be disabled. Paid, cancel and forfeit confirmations are always
    // enabled here.
    drawButton(g, layout.footerButtons[0], build ? (buildVersion == 0
        ? "Save free build" : "Pay 250k & save") : "paid".equals(
        pendingAction) ? "Pay " + formatCoins(entry.entryFee) + " entry"
        : "forfeit".equals(pendingAction) ? "Forfeit" : "Cancel attempt",
        true, build && entry.coins < buildVersion);
    drawButton(g, layout.footerButtons[1], build ? "Cancel" : "Keep playing", false, false);
  }
  /**
   * Each source line is wrapped and stacked at 14 px per drawn line plus a 3 px gap. capacity is
   * how many lines still fit above the panel bottom, at least 1. With top 100, height 200 and y
   * 142, that is 151 / 14 + 1 = 11.
   */
  private void drawGuide(Graphics g) {
    int[] area = layout.textArea; UiTheme.drawGlassPanel(g, area[0], area[1], area[2], area[3], 112);
    drawText(g, (guidePage + 1) + "/" + GUIDE_PAGES.length + "  "
        + GUIDE_TITLES[guidePage], area[0] + 12, area[1] + 20,
        UiTheme.goldTitle, 1); int y = area[1] + 42;
    for (String s : GUIDE_PAGES[guidePage]) {
      int capacity = Math.max(1, (area[1] + area[3] - 7 - y) / 14 + 1);
      y += drawWrappedText(g, s, area[0] + 12, y, area[2] - 24, capacity, UiTheme.textBody) * 14 + 3;
    }
    // The practice label shortens when its cell is under 150 px wide. The last label reads "Enter
    // ladder" only while the guide is still auto-opened.
    String[] labels = {"Previous", "Next", layout.gridCells[2][2] < 150
            ? "Practice" : "Practice switching",
        guideOpen ? "Enter ladder" : "Back to ladder"};
    // Previous is disabled on the first page and Next on the last; button 2 is accented.
    for (int i = 0; i < 4; i++)
      drawButton(g, layout.gridCells[i], labels[i], i == 2,
          i == 0 && guidePage == 0 || i == 1
              && guidePage + 1 == GUIDE_PAGES.length);
  }

  /**
   * The header, close button and Guide button are always drawn. The board and guide views replace
   * the body. Otherwise three master tabs, a detail panel and four action cells are drawn, with
   * labels chosen by screen.
   */
  private void drawMastersScreen(Graphics g, DuelMasters.Session entry) {
    drawTitledPanel(g, layout.mainArea, "DUEL MASTERS");
    drawOutline(g, layout.rightButton);
    drawButton(g, layout.leftButton, "Guide", false, false);
    if ("board".equals(screen)) {
      drawRecordBoard(g, entry); return;
    }
    if ("guide".equals(screen)) {
      drawGuide(g); return;
    }
    for (int i = 0; i < 3; i++) {
      DuelMasters.DuelMasterEntry master = entry.masterAt(i + 1); int[] r = layout.tabButtons[i];
      ProgressStages.StageInfo stage = ProgressStages.stageById(master.id);
      // Masters in state 3 are drawn in the disabled style, and the session's current master is
      // drawn as selected.
      boolean hover = isMouseOver(r), selected = master.id == entry.masterId,
          complete = master.state == 3;
      UiTheme.drawButton(g, r[0], r[1], r[2], r[3], null, hover, selected, complete, 1);
      // A 2 px strip in the stage colour marks the tab's left edge.
      g.fillRect(r[0] + 1, r[1] + 3, 2, r[3] - 6, stage.colorA);
      // Compact tabs show only a status word with the master number and a fee or reward line. Full
      // tabs show name, description, reward and status.
      if (layout.compact) {
        drawCenteredText(g, (master.state == 2 ? "DONE "
            : master.state == 0 ? "LOCK " : "MASTER ") + master.id, r, 15,
            master.state == 0 ? UiTheme.textDim : UiTheme.goldTitle, 1);
        drawCenteredText(g, master.state == 2 ? "Reward earned"
            : formatCoins(master.fee) + " entry", r, r[3] - 5, UiTheme.textLabel, 0);
      } else {
        drawText(g, master.id + "  " + master.name, r[0] + 10, r[1] + 24,
            master.id == entry.masterId ? UiTheme.goldTitle : UiTheme.textBody, 4);
        drawText(g, fitText(g, stage.description, r[2] - 20, 0),
            r[0] + 10, r[1] + 45, stage.colorA, 0);
        drawText(g, "Reward: " + DuelMasters.rewardName(master.id),
            r[0] + 10, r[1] + 68, UiTheme.goldHeader, 0);
        drawText(g, master.state == 2 ? "Retired - reward earned"
            : formatCoins(master.fee) + " entry  /  " + statusLabel(master),
            r[0] + 10, r[1] + r[3] - 16, UiTheme.goldHeader, 1);
      }
    }
    int[] detail = layout.listArea; DuelMasters.DuelMasterEntry current = entry.currentMaster();
    UiTheme.drawGlassPanel(g, detail[0], detail[1], detail[2], detail[3], 112);
    drawMasterPortrait(g, current, layout.sideArea);
    // The text column starts 14 px right of the portrait box and stops 10 px before the detail
    // panel's right edge.
    int tx = layout.sideArea[0] + layout.sideArea[2] + 14,
        ty = detail[1] + (layout.compact ? 17 : 22),
        width = detail[0] + detail[2] - tx - 10;
    drawText(g, fitText(g, current.name.toUpperCase(Locale.ROOT),
        width, 4), tx, ty, UiTheme.goldTitle, 4);
    // Detail text depends on screen: ladder shows fee and reward, loadout shows stats and build
    // cost, and any other screen shows progress and earned rewards.
    if ("ladder".equals(screen)) {
      drawText(g, fitText(g, current.tagline, width, 1), tx, ty +
          (layout.compact ? 16 : 20), UiTheme.textBody, 1);
      drawText(g, "Entry fee " + formatCoins(current.fee), tx, ty +
          (layout.compact ? 32 : 43), UiTheme.goldHeader, 1);
      drawText(g, fitText(g, "Reward: " + DuelMasters.rewardName(
          current.id), width, 0), tx, ty + (layout.compact ? 48 : 65),
          UiTheme.goldTitle, 0);
      if (layout.compact)
        drawText(g, fitText(g, current.state == 2
                ? "Retired. This reward is permanently yours."
                : "Fee spent on win or loss. Win once; no rematches.", width, 0), tx, ty + 63, UiTheme.textLabel, 0);
      else {
        drawText(g, "The entry fee is spent on victory or defeat.",
            tx, ty + 90, UiTheme.textLabel, 0);
        drawText(g, current.state == 2
            ? "Master retired. Your reward is permanently unlocked."
            : "Win once to earn the reward and retire this master.", tx,
            ty + 109, UiTheme.textLabel, 0);
        drawText(g, "Bring your gear and potions. Masters arrive fully prepared.", detail[0] + 18, detail[1] + detail[3] - 54, UiTheme.textBody, 1);
        drawText(g, "Losses can be retried for another entry fee.", detail[0] + 18, detail[1] + detail[3] - 34, UiTheme.goldHeader, 1);
        drawText(g, "Final victory: permanent arena gear loans. Bring or buy potions.", detail[0] + 18, detail[1] + detail[3] - 14, UiTheme.textLabel, 0);
      }
    } else if ("loadout".equals(screen)) {
      drawText(g, "Build " + entry.attack + "/" + entry.strength + "/" +
          entry.defence + "  |  Hits " + entry.hits, tx, ty + 20,
          UiTheme.textBody, 1);
      drawText(g, fitText(g, !entry.arenaOpen
          ? "Masters use your own gear and potions."
          : entry.savedBuild == 0 ? "First permanent arena build: free."
              : "A different arena build costs 250,000 coins.", width, 0), tx,
          ty + 40, UiTheme.goldHeader, 0);
      if (!layout.compact) {
        drawText(g, "Select a legal combat-61 build; stats return on exit.", tx, ty + 64, UiTheme.textLabel, 1);
        drawText(g, entry.arenaOpen
            ? "Bring potions or buy at the arena supplies chest."
            : "Arena gear access is earned by defeating all three masters.", tx, ty + 84, UiTheme.textLabel, 0);
      }
    } else {
      drawText(g, "Progress  " + entry.cleared + "/3  |  Losses " +
          entry.losses, tx, ty + 20, UiTheme.textBody, 1);
      drawText(g, "This master: " + statusLabel(current), tx, ty + 40, UiTheme.goldHeader, 1);
      if (!layout.compact)
        for (int i = 1; i <= 3; i++)
          drawText(g, (entry.cleared >= i ? "Earned: " : "Locked: ") +
              DuelMasters.rewardName(i), tx, ty + 68 + (i - 1) * 20,
              entry.cleared >= i ? UiTheme.goldTitle : UiTheme.textDim,
              1);
    }
    // Labels are ordered to match the cell indices handled in handleTabClick for the same screen.
    String[] actions = "loadout".equals(screen)
        ? new String[] {entry.arenaOpen ? "Edit arena build"
            : "Allocate stats", "Open own gear",
            entry.arenaOpen ? arenaButtonLabel(entry) : "Arena gear locked",
            "Back to ladder"}
        : "record".equals(screen)
            ? new String[] {"Leaderboard", entry.arenaOpen
                ? arenaButtonLabel(entry) : "Arena gear locked",
                "View rewards", "Back to ladder"}
            : new String[] {current.state == 2 ? "Retired - reward earned"
                : "Challenge " + formatCoins(current.fee), "Loadout & stats",
                        "Leaderboard", entry.arenaOpen
                                ? arenaButtonLabel(entry) : "Your record"};
    // Only the ladder's first cell is accented. It is disabled when the master is unavailable or
    // coins are below the fee, and the arena cells are disabled while the arena is closed.
    for (int i = 0; i < 4; i++) drawButton(g, layout.gridCells[i], actions[i],
        i == 0 && "ladder".equals(screen), ("ladder".equals(screen) && i == 0
            && (!current.isAvailable() || entry.coins < current.fee))
        || ("loadout".equals(screen) && i == 2 && !entry.arenaOpen)
        || ("record".equals(screen) && i == 1 && !entry.arenaOpen));
  }
  /**
   * Nothing is drawn for the default popup, and a hidden popup is a single "Arena" button. A
   * centred popup skips the panel, title, bar and build text because the brace closing that block
   * ends after the build line, but its prep buttons are still drawn. Narrow popups drop the close
   * button and health bar and move text up.
   */
  private void drawArenaScreen(Graphics g, DuelMasters.Session entry) {
    WindowLayout current = layout; if (current.usesDefaultPopup) return;
    if (current.popupHidden) { drawButton(g, current.popupArea, "Arena", true, false); return; }
    int[] p = current.popupArea;
    if (!current.popupCentered) {drawTitledPanel(g, p, null); if (!current.popupNarrow) drawOutline(g, current.closeButton);
    // Title precedence: leaving, then the prep countdown, then an active Fury, otherwise the entry
    // fee.
    String title = !leavingKey.isEmpty() ? "LEAVING ARENA..." : "PREP".equals(entry.phase)
        ? "PREPARE " + entry.prepSeconds + "s - own potions" : !"NONE".equals(entry.fury)
            ? furyStatus(entry) : "ENTRY " + formatCoins(entry.entryFee);
    drawText(g, fitText(g, title, p[2] - (current.popupNarrow ? 20
        : current.buttonSize + 26), 1), p[0] + 10, p[1] + (current.popupNarrow ? 13 : 18), UiTheme.goldTitle, 1);
    if (!current.popupNarrow)
      drawCombatBar(g, entry.currentMaster().name, entry.hp, entry.hpMax, p[0] + 10, p[1] + 25, Math.max(40, p[2] - current.buttonSize - 26));
    // Popups narrower than 360 px use the compact build description.
    drawText(g, fitText(g, describeBuild(entry, p[2] < 360), p[2] - (current.popupNarrow
        ? 20 : current.buttonSize + 26), 0), p[0] + 10, p[1] + (current.popupNarrow ? 28 : 61), UiTheme.textLabel, 0);}
    // Ready sends at once on click, while Cancel opens a confirmation first.
    if ("PREP".equals(entry.phase)) {
      drawButton(g, current.sideButtons[0], "Ready", true, false);
      drawButton(g, current.sideButtons[1], "Cancel / refund", false, false);
    }
  }

  /**
   * A missing fallback draws nothing and a collapsed lesson draws one "Practice" button. With
   * missingFirst only a title of up to two lines is drawn. Otherwise a header, a title of up to
   * three lines and a body of up to five lines are drawn.
   */
  private void drawPracticeScreen(Graphics g, DuelMasters.Session entry) {
    WindowLayout.SubLayout l = lessonLayout; if (l.missingFallback) return;
    int[] p = l.area; if (l.missingSecond) { drawButton(g, p, "Practice", true, false); return; }
    drawTitledPanel(g, p, null);
    // Step 7 gives "Complete: ". Any other step shows its 1-based position, so stepIndex 4 gives
    // "5/7: ".
    String prefix = entry.stepIndex == 7 ? "Complete: " : "" + (entry.stepIndex + 1) + "/7: ";
    // The WAIT state dims the title colour.
    int titleColor = "WAIT".equals(entry.lessonState) ? UiTheme.textLabel : UiTheme.goldTitle;
    if (l.missingFirst) drawWrappedText(g, prefix + entry.lessonTitle, p[0] + 7, p[1] + 13, p[2] - 14, 2, titleColor);
    else {
      drawText(g, "FREE SWITCHING PRACTICE  " + (entry.stepIndex == 7
        ? "7/7 complete" : "" + (entry.stepIndex + 1) + "/7"), p[0] + 9, p[1] + 16, UiTheme.goldTitle, 0);
      int h = drawWrappedText(g, entry.lessonTitle, p[0] + 9, p[1] + 34, p[2] - 18, 3, titleColor);
      // The body starts 5 px below the title's last line, using the line count drawWrappedText
      // returned.
      drawWrappedText(g, entry.lessonBody, p[0] + 9, p[1] + 39 + h * 14, p[2] - 18, 5, UiTheme.textBody);
    }
    // Check is disabled at step 7, and handleClick ignores it there as well.
    drawButton(g, l.slots[0], entry.stepIndex == 7 ? "Complete" : "Check", true, entry.stepIndex == 7);
    drawButton(g, l.slots[1], "Restart", false, false); drawButton(g, l.slots[2], "Guide", false, false);
  }

  /**
   * "WIN" shows the unlocked reward. Otherwise a positive refund shows the refunded fee and zero
   * shows the spent fee. The footer leads to the arena only after a win with the arena open, as
   * handleClick does.
   */
  private void drawResultScreen(Graphics g, DuelMasters.Session entry) {
    drawTitledPanel(g, layout.mainArea, "ARENA RESULT");
    drawOutline(g, layout.rightButton); int[] body = layout.bodyArea;
    UiTheme.drawGlassPanel(g, body[0], body[1], body[2], body[3], 112);
    drawMasterPortrait(g, entry.currentMaster(), layout.subPanel);
    int x = layout.subPanel[0] + layout.subPanel[2] + 14, y = body[1] + 30,
        width = body[0] + body[2] - x - 12; boolean won = "WIN".equals(entry.outcome),
        recovered = entry.refund > 0;
    drawText(g, won ? "MASTER DEFEATED" : entry.outcome, x, y, UiTheme.goldTitle, 4);
    drawText(g, fitText(g, won ? "Unlocked: " + DuelMasters.rewardName(
        entry.masterId) : recovered ? "Entry fee refunded: " + formatCoins(entry.refund)
            : "Entry fee spent: " + formatCoins(entry.entryFee), width, 1), x, body[1] + 54, UiTheme.goldHeader, 1);
    drawText(g, fitText(g, won ? "Reward is permanent. This master has retired."
        : "Your gear and normal stats have been restored.", width, 0), x, body[1] + 75, UiTheme.textBody, 0);
    drawText(g, won ? "Entry fee spent: " + formatCoins(entry.entryFee)
        : recovered ? "Used potion doses remain consumed."
            : "Retry this master for another entry fee.", x, body[1] + 94, UiTheme.textLabel, 0);
    drawText(g, "Cleared " + entry.cleared + "/3  |  Arena gear " + (entry.arenaOpen ? "earned" : "locked"), x, body[1] + 114, UiTheme.goldHeader, 0);
    // Compact layouts omit the receipt; otherwise at most its first 12 characters are shown.
    if (!layout.compact) drawText(g, "Receipt " + entry.receipt.substring(0, Math.min(12, entry.receipt.length())), x, body[1] + 142, UiTheme.textLabel, 0);
    drawButton(g, layout.footerArea, won && entry.arenaOpen ? arenaButtonLabel(entry)
        : "Return to ladder", true, false);
  }

  /** Draws word-wrapped text and returns the number of rendered lines. */
  private static int drawWrappedText(Graphics g, String text, int x, int y,
                                     int width, int limit, int color) {
    // Each pass takes the longest prefix that fits, draws it, and continues with the trimmed rest
    // until the text or the line limit runs out.
    String s = text; int line = 0;
    while (!s.isEmpty() && line < limit) {
      // Shrinks one character at a time. n of 0 means not even one character fits, so the loop
      // stops.
      int n = s.length(); while (n > 0 && g.textWidth(0, s.substring(0, n)) > width) n--;
      if (n == 0) break; if (n < s.length()) {
        // Backs up to the last space at or before n so words stay whole. A space at index 0 or no
        // space gives a hard break mid-word.
        int space = s.lastIndexOf(' ', n); if (space > 0) n = space;
      }
      // Trimming the remainder keeps the next line from starting with spaces.
      String part = s.substring(0, n); s = s.substring(n).trim(); line++;
      // When the last allowed line still leaves text over, it gets an ellipsis fitted to the
      // width.
      if (line == limit && !s.isEmpty()) part = fitText(g, part + "...", width, 0);
      drawText(g, part, x, y + (line - 1) * 14, color, 0);
    }
    // Callers multiply the count by 14 px to place what follows.
    return line;
  }

  /**
   * A saved build sends "arena". A ladder session without one sends "build" and, outside legacy
   * mode, hides the panel until a new revision arrives. Anything else switches to the loadout view
   * and re-requests the hub.
   */
  private void routeAfterEntry(DuelMasters.Session entry) {
    if (entry.savedBuild > 0) sendCommand(buildCommand("arena", entry));
    else if (entry.isLadder()) { sendCommand(buildCommand("build", entry)); if (!legacyMode) suppressed = true; }
    else { screen = "loadout"; sendCommand("masters open"); }
  }

  /**
   * Cell indices 0 to 3 follow the action labels drawn for the current screen.
   */
  private void handleTabClick(int cell, DuelMasters.Session entry) {
    if ("loadout".equals(screen)) {
      if (cell == 0) { sendCommand(buildCommand("build", entry)); if (!legacyMode) suppressed = true; }
      // Closes local state and opens the inventory right after sending, without waiting for a
      // reply.
      if (cell == 1) { sendCommand(buildCommand("close", entry)); mastersState.close(); host.openInventoryTab(); }
      if (cell == 2 && entry.arenaOpen) routeAfterEntry(entry);
      if (cell == 3) screen = "ladder";
    } else if ("guide".equals(screen)) {
      // Any guide click clears guideOpen, so the last label changes to "Back to ladder".
      guideOpen = false; if (cell == 0 && guidePage > 0) guidePage--;
      if (cell == 1 && guidePage + 1 < GUIDE_PAGES.length) guidePage++;
      if (cell == 2) sendCommand(buildCommand("lesson", entry) + " start");
      if (cell == 3) screen = "ladder";
    } else if ("board".equals(screen)) {
      // Page bounds are checked again here, not only through the disabled buttons.
      if (cell == 0 && entry.page > 1) sendCommand(buildCommand("board", entry) + " " + (entry.page - 1));
      if (cell == 1 && entry.page < entry.pageCount) sendCommand(buildCommand("board", entry) + " " + (entry.page + 1));
      // Cell 2 switches views locally. Cell 3 returns to the ladder and requests fresh hub data.
      if (cell == 2) screen = "record"; if (cell == 3) { screen = "ladder"; sendCommand("masters open"); }
    } else if ("record".equals(screen)) {
      if (cell == 0) sendCommand(buildCommand("board", entry) + " 1");
      if (cell == 1 && entry.arenaOpen) routeAfterEntry(entry); if (cell >= 2) { screen = "ladder"; sendCommand("masters open"); }
    } else {
      // Only opens the fee confirmation. The "challenge" command itself is sent from
      // handleBoardClick.
      if (cell == 0 && entry.currentMaster().isAvailable() && entry.coins >= entry.entryFee) beginAction("paid", entry);
      if (cell == 1) screen = "loadout"; if (cell == 2) sendCommand(buildCommand("board", entry) + " 1");
      if (cell == 3) { if (entry.arenaOpen) routeAfterEntry(entry); else screen = "record"; }
    }
  }

  /**
   * Handles clicks while a confirmation is open. Footer 1 dismisses it. Clicks outside footer 0
   * leave it open.
   */
  private void handleBoardClick(int x, int y) {
    if (pendingAction.isEmpty()) return;
    if (hitsRect(layout.footerButtons[1], x, y)) { pendingAction = ""; return; }
    if (!hitsRect(layout.footerButtons[0], x, y)) return; String action = pendingAction;
    DuelMasters.Session entry = mastersState.current();
    if ("build".equals(action)) {
      // A save is sent only if the session still matches the snapshot exactly: same id, revision,
      // savedBuild and version, still a ladder, not in board mode, arena open and not suppressed.
      // Any mismatch silently drops the dialog.
      if (entry == null || legacyMode || suppressed || !entry.isLadder() || entry.boardMode || !entry.arenaOpen
          || !entry.id.equals(pendingMasterName) || entry.revision != recordId
          || entry.savedBuild != buildId || entry.version != buildVersion) { pendingAction = ""; return; }
      // With too few coins the dialog stays open. Otherwise the three stats are sent, and health,
      // which was only displayed, is left out.
      if (entry.coins < buildVersion) return; pendingAction = ""; sendCommand(buildCommand("setbuild", entry)
          + " " + buildAttack + " " + buildStrength + " " + buildDefence); return;
    }
    // The action is cleared before sending. Cancel and forfeit record the slot in leavingKey,
    // which freezes input until the next revision.
    pendingAction = ""; if (entry == null) return;
    if ("paid".equals(action)) sendCommand(buildCommand("challenge", entry) + " " + entry.masterId);
    else { leavingKey = entry.slot; host.closeContextMenus(); sendCommand(buildCommand(action, entry) + " " + entry.slot); }
  }

  /** Routes a mouse click, or the focused target when navigating without a pointer. */
  private void handleClick(DuelMasters.Session entry, boolean gamepad, boolean pointer) {
    // Focus navigation applies only when a gamepad is active and no pointer is. It simulates a
    // click at the centre of the chosen target, using hitCode as the button.
    boolean focusNavigation = gamepad && !pointer;
    int button = host.getMouseClick(), x = host.getMouseX(), y = host.getMouseY();
    // With no fresh click, a held button also counts.
    if (!focusNavigation && button == 0) button = host.getMouseButtonDown();
    if (focusNavigation) {
      int[] target = findTargetRect(entry);
      if (target == null) return;
      button = hitCode;
      x = target[0] + target[2] / 2; y = target[1] + target[3] / 2;
    }
    if (button == 0) return;
    // While leaving, clicks on the session or popup are consumed but do nothing.
    if (!leavingKey.isEmpty()) {
      if (isInMasterSession() || hitsRect(layout.popupArea, x, y)) host.consumeMouseClick();
      return;
    }
    // In practice mode only clicks on the lesson panel are taken. Any button is consumed, but only
    // button 1 acts.
    if (entry.practice) {
      WindowLayout.SubLayout l = lessonLayout;
      if (!popupHit(x, y)) return;
      host.consumeMouseClick();
      if (button != 1) return;
      // The collapsed lesson button first closes an open side tab; a second click sends "back".
      if (l.missingSecond) {
        if (host.openSideTab != 0) { host.openSideTab = 0; host.closeSideTab(); return; }
        sendCommand(buildCommand("lesson", entry) + " back"); return;
      }
      String[] commands = {"check", "restart", "back"};
      for (int i = 0; i < 3; i++) {
        if (hitsRect(l.slots[i], x, y)) {
          // A Check at step 7 or later is ignored, matching the disabled button.
          if (i == 0 && entry.stepIndex >= 7) return;
          sendCommand(buildCommand("lesson", entry) + " " + commands[i]); return;
        }
      }
      return;
    }
    // Session clicks are always consumed so they never reach the game. The dialog is checked
    // first, then close, guide, the result footer, tabs and grid cells.
    if (isInMasterSession()) {
      host.consumeMouseClick();
      if (button != 1) return;
      if (!pendingAction.isEmpty()) { handleBoardClick(x, y); return; }
      if (hitsRect(layout.rightButton, x, y)) { closeMasters(); return; }
      if (entry.isLadder() && hitsRect(layout.leftButton, x, y)) { screen = "guide"; guideOpen = false; return; }
      if ("RESULT".equals(entry.phase)) {
        if (hitsRect(layout.footerArea, x, y)) {
          if (entry.arenaOpen && "WIN".equals(entry.outcome)) { routeAfterEntry(entry); return; }
          sendCommand("masters open"); screen = "ladder";
        }
        return;
      }
      // Tabs react only on screens that draw them. Selecting one returns to the ladder and sends
      // the 1-based master index.
      for (int i = 0; !"board".equals(screen) && !"guide".equals(screen) && i < 3; i++) {
        if (hitsRect(layout.tabButtons[i], x, y)) {
          screen = "ladder"; sendCommand(buildCommand("select", entry) + " " + (i + 1)); return;
        }
      }
      for (int i = 0; i < 4; i++) {
        if (hitsRect(layout.gridCells[i], x, y)) { handleTabClick(i, entry); return; }
      }
      return;
    }
    WindowLayout current = layout;
    if (current.usesDefaultPopup) return;
    // A hidden popup's button first closes an open side tab, and otherwise closes the masters
    // panel.
    if (current.popupHidden) {
      if (popupHit(x, y)) {
        host.consumeMouseClick();
        if (button == 1) {
          if (host.openSideTab != 0) { host.openSideTab = 0; host.closeSideTab(); return; }
          closeMasters();
        }
      }
      return;
    }
    if (!popupHit(x, y)) return;
    host.consumeMouseClick();
    if (button != 1) return;
    // The close button is checked only when it is drawn, that is, when the popup is neither narrow
    // nor centred.
    if (!current.popupNarrow && !current.popupCentered && hitsRect(current.closeButton, x, y)) { closeMasters(); return; }
    if ("PREP".equals(entry.phase)) {
      if (hitsRect(current.sideButtons[0], x, y)) sendCommand(buildCommand("ready", entry) + " " + entry.slot);
      if (hitsRect(current.sideButtons[1], x, y)) beginAction("cancel", entry);
    }
  }

  /**
   * Returns false for null or unprefixed payloads so the caller can handle them. Any prefixed
   * payload is applied and returns true.
   */
  public boolean onServerMessage(String payload) {
    if (payload == null || !payload.startsWith("@vsmasters@")) return false;
    DuelMasters.Session old = mastersState.current();
    long oldRevision = old == null ? -1 : old.revision;
    mastersState.apply(payload); DuelMasters.Session fresh = mastersState.current();
    // Input focus is dropped when the session disappears or its id, slot or phase changes, since
    // focused rectangles may no longer exist.
    if (old != null && (fresh == null || !old.id.equals(fresh.id) || !old.slot.equals(fresh.slot)
        || !old.phase.equals(fresh.phase))) host.clearInputFocus();
    // No session: all transient flags reset so a later session starts clean.
    if (fresh == null) {
      pendingAction = ""; suppressed = false; leavingKey = "";
    } else if (fresh.revision != oldRevision) {
      suppressed = false;
      // oldRevision of -1 means no previous session. The first ladder message then opens the guide
      // on first run outside legacy mode, and the ladder otherwise.
      leavingKey = ""; if (fresh.isLadder() && oldRevision < 0) {
        boolean firstRun = !legacyMode && !guideShown;
        guideOpen = firstRun; screen = guideOpen ? "guide" : "ladder";
        guidePage = 0; if (!legacyMode) guideShown = true;
      }
      if (fresh.boardMode) screen = "board";
      if (fresh.practice) {
        screen = "lesson"; pendingAction = "";
        // The lesson is echoed to chat only when its content changed, so re-sent steps do not
        // repeat.
        if (!legacyMode && (old == null || !old.practice || !old.id.equals(fresh.id)
            || old.stepIndex != fresh.stepIndex || !old.lessonState.equals(fresh.lessonState)
            || !old.lessonTitle.equals(fresh.lessonTitle) || !old.lessonBody.equals(fresh.lessonBody))) {
          host.showMessage(false, null, "Practice: " + fresh.lessonTitle, MessageType.GAME, 0, null);
          host.showMessage(false, null, fresh.lessonBody, MessageType.GAME, 0, null);
        }
      } else if (old != null && old.practice && fresh.isLadder()) screen = "guide";
      // Drops a stale confirmation. A build is stale on a new revision or savedBuild, leaving the
      // ladder, or the arena closing. Any action is stale when the id changes. Paid is stale when
      // leaving the ladder or the master changes, and every other action when the slot changes.
      if (!pendingAction.isEmpty() && ((("build".equals(pendingAction)
          && (fresh.revision != recordId || fresh.savedBuild != buildId || !fresh.isLadder() || !fresh.arenaOpen))
          || !fresh.id.equals(pendingMasterName) || ("paid".equals(pendingAction)
          ? (!fresh.isLadder() || fresh.masterId != pendingReward) : !fresh.slot.equals(pendingSide)))))
        pendingAction = "";
    }
    return true;
  }

  /**
   * True during prep or combat unless the panel is suppressed.
   */
  public boolean isPromptReady() {
    DuelMasters.Session entry = mastersState.current();
    return entry != null && !suppressed && ("PREP".equals(entry.phase) || entry.inCombat());
  }

  public boolean isLegacyMode() { return legacyMode; }

  /**
   * A slot can be chosen only with an active master, no open confirmation and no pending leave.
   */
  public boolean canSelectSlot() {
    return getActiveMaster() != null && pendingAction.isEmpty() && leavingKey.isEmpty();
  }

  /**
   * A full-screen modal applies for ladder and result sessions or any open confirmation. It drives
   * the dimmed backdrop and click consumption.
   */
  public boolean isInMasterSession() {
    DuelMasters.Session entry = mastersState.current();
    return entry != null && !suppressed && (entry.isLadder()
        || "RESULT".equals(entry.phase) || !pendingAction.isEmpty());
  }

  /** The point lies on the panel drawn outside a session (the lesson, or the arena popup with its prep buttons), which takes its click as it draws. */
  public boolean popupHit(int x, int y) {
    DuelMasters.Session entry = mastersState.current();
    // Before the first draw there is no layout, so nothing can be hit.
    if (entry == null || suppressed || layout == null) return false;
    if (entry.practice) return !lessonLayout.missingFallback && hitsRect(lessonLayout.area, x, y);
    if (layout.usesDefaultPopup) return false;
    boolean inside = hitsRect(layout.popupArea, x, y);
    // During prep the side buttons may lie outside the popup rectangle, so they are tested too.
    if (!layout.popupHidden && "PREP".equals(entry.phase)) for (int[] area : layout.sideButtons) inside |= hitsRect(area, x, y);
    return inside;
  }

  public boolean hasMasterData() {
    return mastersState.current() != null && !suppressed;
  }

  public DuelMasters getMastersState() { return mastersState; }

  /**
   * Hover trackers are reset, then the view is drawn, then input is handled. Clicks are therefore
   * tested against the rectangles drawn in this same frame.
   */
  public void draw(Graphics g) {
    selectedMaster = 0; hoverIndex = -1;
    DuelMasters.Session entry = mastersState.current();
    if (entry == null || suppressed) return; refreshLayouts();
    // The dimmed backdrop is drawn only when the panel is modal.
    if (isInMasterSession()) g.fillRectAlpha(0, 0, host.getGameWidth(), host.getGameHeight(), UiTheme.voidBox, 150);
    if (entry.isLadder()) drawMastersScreen(g, entry);
    else if (entry.practice) drawPracticeScreen(g, entry);
    else if ("RESULT".equals(entry.phase)) drawResultScreen(g, entry);
    else drawArenaScreen(g, entry);
    // The confirmation is drawn last so it sits above every view.
    if (!pendingAction.isEmpty()) drawConfirmDialog(g, entry);
    handleClick(entry, ClientConfig.isGamepadActive(), ClientConfig.isPointerActive());
  }
  /**
   * Clears session data and all panel flags and restores host UI. guideShown returns to false, so
   * the guide opens again on the next first ladder.
   */
  public void reset() {
    host.clearInputFocus(); mastersState.reset(); leavingKey = ""; pendingAction = "";
    screen = "ladder"; guideOpen = false; guideShown = false; arenaUnlocked = false; compact = false; touchInput = false; legacyMode = false;
    suppressed = false; host.closeSideTab(); host.restoreHudLayout();
  }

  /**
   * Returns false when blocked: legacy, suppressed, board mode, not a ladder, a pending action or
   * a different id. While the arena is closed the stats are sent at once without checks. Otherwise
   * attack 60-99, strength 20-99 and defence 60-99 are required, and (a + s + d + health + 1) / 4
   * must equal 61, so the four stats must sum to between 243 and 246.
   */
  public boolean trySetBuild(String masterId, int attack, int strength, int defence) {
    DuelMasters.Session entry = mastersState.current();
    if (legacyMode || suppressed || entry == null || entry.boardMode || !entry.isLadder()
        || !pendingAction.isEmpty() || !entry.id.equals(masterId)) return false;
    if (!entry.arenaOpen) { sendCommand(buildCommand("setbuild", entry)
        + " " + attack + " " + strength + " " + defence); return true; }
    if (attack < 60 || strength < 20 || defence < 60 || attack > 99
        || strength > 99 || defence > 99) return false;
    int health = rankFor(attack, strength, defence);
    if ((attack + strength + defence + health + 1) / 4 != 61) return false;
    // Re-choosing the saved build is accepted without opening a dialog.
    if (entry.savedBuild > 0 && attack == entry.attack && strength == entry.strength
        && defence == entry.defence) return true;
    startBuildEdit(entry, attack, strength, defence, health); return true;
  }

  /** Highest level (1-99) whose experience fits within the three stats' average experience plus 4616. */
  private int rankFor(int a, int s, int d) {
    // Summed in long so three experience values cannot overflow int before the division.
    long target = ((long) host.experienceForLevel(a) + host.experienceForLevel(s)
        + host.experienceForLevel(d)) / 3L + 4616L;
    int level = 1;
    while (level + 1 <= 99 && target >= host.experienceForLevel(level + 1)) level++;
    return level;
  }

  /**
   * Non-null only for a live session in prep or combat, outside legacy mode and while not
   * suppressed.
   */
  public DuelMasters.Session getActiveMaster() {
    DuelMasters.Session entry = mastersState.current();
    return legacyMode || suppressed || entry == null ? null : "PREP".equals(entry.phase)
        || entry.inCombat() ? entry : null;
  }

  /**
   * An open confirmation is dismissed first. During prep or combat a cancel or forfeit
   * confirmation opens instead of closing. Otherwise a close command is sent and local and host
   * state are cleared without waiting for a reply.
   */
  public void closeMasters() {
    DuelMasters.Session entry = mastersState.current(); if (entry == null) return;
    if (!pendingAction.isEmpty()) { pendingAction = ""; return; }
    if ("PREP".equals(entry.phase) || entry.inCombat()) { beginAction(entry.inCombat() ? "forfeit" : "cancel", entry); return; }
    sendCommand("masters close " + entry.id + " " + entry.revision);
    mastersState.close(); suppressed = false; host.closeSideTab(); host.clearInputFocus();
    host.closeContextMenus(); host.restoreHudLayout();
  }

  /**
   * Reports 0 in legacy mode or while leaving, otherwise the state's own timer.
   */
  public long getSessionTimer() {
    return legacyMode || !leavingKey.isEmpty() ? 0 : mastersState.sessionTimer();
  }
}
