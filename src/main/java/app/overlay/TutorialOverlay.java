/*
 * Drives an in-game guided tutorial and journal overlay from server text messages. handleMessage
 * parses "@vstut@v1|" lines into step, hint, state, journal and task fields. tick watches for
 * tab-opening and camera-turn completion and reports progress to the client through fireEvent.
 * During the scene render the client calls hooks such as drawBackpackTarget, drawGroundMarker and
 * drawObjectBox, which record highlight boxes stamped with the current frame number;
 * drawHintOverlay and render later read those stamps to place pointers, arrows and the step,
 * paused or journal panels. handleClick hit-tests the panel boxes written while drawing, and only
 * while their frame stamps are at most two frames old.
 */
package app.overlay;

import graphics.Canvas;
import graphics.Graphics;
import java.util.Locale;
import math.Trig;
import orsc.ClientConfig;
import orsc.GameClient;
import orsc.Mob;
import overlay.Messages;
import app.lighting.Collision;
import app.lighting.HeightField;
import app.history.Layout;
import app.history.UiTheme;

/**
 * All state lives in instance fields that are reused from frame to frame. The int[4] box arrays
 * are rewritten each time their panel is drawn, so a box only describes what is on screen while
 * the matching *VisibleAt stamp is recent. wasDrawn is the only volatile field.
 */
public final class TutorialOverlay {
   /**
    * Position in this array is the mode value: stateIndex maps a name from a "state" message to 0
    * off, 1 tutorial, 2 paused or 3 journal, and that index is stored directly in mode.
    */
   private static final String[] stateNames = new String[]{"off", "tutorial", "paused", "journal"};
   /**
    * Position in this array is the stepKind value used throughout: 1 tile, 2 obj, 3 npc, 4 inv, 5
    * ui, 6 ground, 7 spell, 8 quest. validArgs, currentKind and the drawing switches all switch on
    * these indices, so reordering the names changes the meaning of every step message.
    */
   private static final String[] focusKinds = new String[]{
      "none", "tile", "obj", "npc", "inv", "ui", "ground", "spell", "quest"
   };
   /**
    * Indexed by tab number 1 to 11, with an empty entry at 0. formatHintText clamps the tab into
    * 0..11 before reading this array or the two arrays below, so all three must keep twelve
    * entries.
    */
   private static final String[] tabHints = new String[]{
      "", "Your backpack!", "Your map!", "Your skills!", "Your spellbook!",
      "Your friends!", "Your settings!", "The world map!", "Your prayers!",
      "Your quests!", "The quest helper!", "Global chat!"
   };
   /**
    * Chosen by formatHintText when stepState[4] is 1. The "{Click}" placeholders are rewritten by
    * formatHint for mouse or touch input.
    */
   private static final String[] tabClickHints = new String[]{
      "", "{Click} your backpack", "{Click} your map", "{Click} your skills",
      "{Click} your spellbook", "{Click} your friends", "{Click} your settings",
      "Open your map first", "Open your spellbook first", "Open your skills first",
      "Open your skills first", "{Click} chat"
   };
   /**
    * Chosen when stepState[4] is 2. An empty entry makes formatHintText fall back to the plain
    * tabHints entry for the same tab.
    */
   private static final String[] tabActionHints = new String[]{
      "", "", "", "", "{Click} Magic", "", "", "", "{Click} Prayers",
      "{Click} Quests", "{Click} Helper", ""
   };
   /**
    * Picked by index from handleCelebrate and announceLevelUp. celebrationText turns any index
    * outside this array into the first message, and rewardIndex refers to fixed positions here (6,
    * 7, 9, 10, 11), so entries must not be reordered.
    */
   private static final String[] celebrationMessages = new String[]{
      "Great job!", "Nice!", "Awesome!", "Well done!", "You got it!",
      "Brilliant!", "Level up!", "Quest complete!", "Tutorial complete!",
      "Task complete!", "New title!", "You did it!", "Welcome!",
      "Step complete!", "+1"
   };
   private final GameClient client;
   /**
    * Holds pixels captured by drawTargetTile and drawTargetObject. drawGroundMarker and
    * drawObjectBox then either draw a glow from it or clear it.
    */
   private final OverlayCanvas overlayCache = new OverlayCanvas(76800);
   private final Messages overlayUi;
   /**
    * True on touch interfaces. It selects the touch wording in formatHint, makes header and button
    * heights come from client.scaleUi, and widens the tutorial panel by 30 pixels.
    */
   private final boolean extendedUi;
   /**
    * Filled by splitMessage with the '|' separated fields of one message, with the command in slot
    * 0. A "step" message uses all twelve slots.
    */
   private final String[] partsBuffer = new String[12];
   /**
    * Each box here is {x, y, width, height}. pointInBox treats a zero width or height as empty,
    * which is why clearBox is used to hide a button from clicks.
    */
   private final int[] mainPanelBox = new int[4];
   private final int[] tutorialPanelBox = new int[4];
   private final int[] journalIconBox = new int[4];
   private final int[] skipButtonBox = new int[4];
   private final int[] sayHiButtonBox = new int[4];
   private final int[] soundButtonBox = new int[4];
   private final int[] journalPlusBox = new int[4];
   private final int[] resumeButtonBox = new int[4];
   private final int[] stepListBox = new int[4];
   private final int[] journalPanelBox = new int[4];
   private final int[] overlayBox = new int[4];
   private final int[] taskPanelBox = new int[4];
   private final int[] taskCloseBox = new int[4];
   private final int[] changeFocusBox = new int[4];
   private final int[] closeButtonBox = new int[4];
   /**
    * Slots 0 to 3 receive the bounds of a tab or spell button from the client. Slot 4 holds a hint
    * state that the client writes and drawHintBubble overrides: -1 for a spell button, 1 when a
    * tab must be opened first.
    */
   private final int[] stepState = new int[5];
   private final int[] highlightBox = new int[4];
   private final int[] hintLabelBox = new int[4];
   private final int[] titleBox = new int[4];
   private final int[] targetBox = new int[4];
   private final int[] wispBox = new int[4];
   private final int[] pointerPos = new int[2];
   private final int[] objectBox = new int[4];
   private final int[] groundBox = new int[4];
   /**
    * Screen positions of the four projected corners of a tile, filled by checkTilePoint.
    * targetPoint receives the projected tile centre or object anchor used to place the pointer
    * sprite.
    */
   private final int[][] tilePoints = new int[][]{new int[3], new int[3], new int[3], new int[3]};
   private final int[] targetPoint = new int[3];
   /**
    * These stamps hold the frame number at which each panel or marker was last drawn. -100 means
    * never drawn; the readers compare them with the current frame, frame - 1 or frame - 2.
    */
   private int mainPanelVisibleAt = -100;
   private int tutorialPanelVisibleAt = -100;
   private int journalPanelVisibleAt = -100;
   private int resumePanelVisibleAt = -100;
   private int targetPanelVisibleAt = -100;
   private int objectPanelVisibleAt = -100;
   private int groundBoxVisibleAt = -100;
   /**
    * Set by drawHintOverlay on every call. drawAimMarker only draws when this matches the current
    * frame, so the world-pointer pass for this frame has already decided whether the screen-edge
    * marker is needed.
    */
   private int frameStamp = -100;
   /**
    * Frame of the last refreshTargetObject scan, so the NPC search runs at most once per frame. It
    * is reset to -1 when a new step arrives, which forces a fresh scan.
    */
   private int lastFrameTick = -1;
   /**
    * bodyStyle of the NPC chosen as the current target, or -1 when none qualifies.
    */
   private int focusObjectId = -1;
   /**
    * This metric and the four below it are recomputed by every layoutPanels call from the current
    * game size and compact flag.
    */
   private boolean compactLayout;
   private int rowSize;
   private int padding;
   private int lineSpacing;
   private int headerHeight;
   /**
    * Output of layoutPanelX: the width that the caller actually gets after any narrowing to fit
    * beside the client's overlay.
    */
   private int panelWidth;
   private final Messages.WrapCache bodyWrapper = new Messages.WrapCache();
   /**
    * One wrap cache per task row, so each task label keeps its own wrapped line between frames.
    */
   private final Messages.WrapCache[] taskWrappers = new Messages.WrapCache[32];
   private final Messages.WrapCache titleWrapper = new Messages.WrapCache();
   /**
    * Set together with hasStarted on the first successfully handled message. tick only fires the
    * idle event while it is true.
    */
   private boolean active;
   private boolean hasStarted;
   private boolean openedTutorial;
   private int stateId = -1;
   /**
    * Bit 0 enables level-up announcements and bit 1 shows the sound button. The value is set by
    * "state" messages.
    */
   private int alertFlags;
   /**
    * 0 off, 1 tutorial, 2 paused, 3 journal, the same indices as stateNames.
    */
   private int mode = 0;
   /**
    * Time of the last "state" message. tick measures the 2.5 second idle delay from it.
    */
   private long stateTime;
   private boolean idleNotified;
   private boolean stepActive;
   private int stepId = -1;
   private String stepKey = "";
   private int stepNumber;
   private int stepTotal;
   private String stepTitle = "";
   private String stepTitleUpper = "";
   /**
    * Index into focusKinds. It decides which of the three target fields hold a tab, slot, spell,
    * object or tile coordinates.
    */
   private int stepKind = 0;
   private int stepTarget = -1;
   private int secondaryTarget = -1;
   private int tertiaryTarget = -1;
   /**
    * Bits read by this class: 1 completes a tab step when the tab opens, 2 shows the Say hi
    * button, 4 makes it a camera-turn step, and 8 hides the Skip step button.
    */
   private int stepFlags;
   private String stepRaw = "";
   private String stepText = "";
   private String stepProgress = "";
   private String stepSummary = "";
   private String hintText = "";
   /**
    * When the latest hint arrived. drawJournalPanel shows the hint expression on the wisp for five
    * seconds after this.
    */
   private long hintTime;
   private long stepStartTime;
   /**
    * While set, isStepActive is false, so the step panel and world pointers stop even though
    * stepActive stays true. A "state" message into tutorial mode or a new "step" clears it.
    */
   private boolean hasDoneMessage;
   private String doneMessage = "";
   private String clearedText = "";
   private boolean journalVisible;
   private int journalId = -1;
   private String journalName = "";
   private String journalNameUpper = "";
   private int journalDone;
   private int journalTotal;
   private String journalReward = "";
   private int journalCurrent;
   private int journalGoal;
   private String journalDetail = "";
   private String journalProgress = "";
   private String journalMeter = "";
   private String journalTitle = "JOURNAL";
   private int taskCount;
   /**
    * This array and the ones below it are parallel per-row task arrays, filled in order by
    * handleTaskLine up to 32 rows. taskCount is the number of valid rows.
    */
   private final int[] taskTargets = new int[32];
   private final int[] taskKinds = new int[32];
   private final int[] taskCurrents = new int[32];
   private final int[] taskGoals = new int[32];
   private final String[] taskLabels = new String[32];
   private final String[] taskProgressLabels = new String[32];
   /**
    * Journal id and task index of the last "jtask" line. A new id or a non-increasing index tells
    * handleTaskLine that a fresh list has started.
    */
   private int lastTaskId = -1;
   private int lastTaskCount = -1;
   private boolean taskPanelOpen;
   private boolean tasksLoading;
   /**
    * Set when tick sees a tab step or camera step completed. It stops the world pointers and marks
    * the current step-bar segment as done.
    */
   private boolean hintDone;
   private boolean stepFinished;
   /**
    * Set by the Skip step button so the skip event fires only once per step. It also greys the
    * button out.
    */
   private boolean waypointReached;
   /**
    * Camera angle sampled on the first tick of a camera-turn step, or -1 until then.
    */
   private int lastCameraAngle = -1;
   private long lastHighlightTime;
   private long lastSentTime;
   private boolean journalExpanded;
   /**
    * Counter that varies the celebration picked for generic "step" celebrations.
    */
   private int stepRotation;
   /**
    * Time of the last kind 1 celebration. The wisp shows its happy face for 2.6 seconds after it.
    */
   private long lastActionTime;
   /**
    * Step number whose step-bar segment the celebration pointer aims at. Values of 0 or below mean
    * no pointer.
    */
   private int highlightIndex = -1;
   /**
    * When true, fireEvent and the Change focus button record the event in the pending fields
    * without contacting the client, and the sound button does nothing.
    */
   private boolean eventsSuppressed;
   private int pendingEvent = -1;
   private int pendingEventA = -1;
   private int pendingEventB = -1;
   private int eventCount;
   private int lastStepIdSeen = -1;
   private String lastStepKeySeen = "";
   private int unusedMarker = -1;
   private String lastJournalMessage = "";
   private final String[] hintLines = new String[4];
   private int hintLineCount;
   private String cachedHintText;
   private int cachedTextMax = -1;
   /**
    * Always set to 1 by updateHintLines, which also compares it against 1.
    */
   private int cachedTextVersion = -1;
   private final String[] hintLinesSub = new String[2];
   private int subLineCount;
   private String cachedSubKey;
   private int cachedHintWidth = -1;
   private String tileLabel = "";
   /**
    * Distance last turned into tileLabel, so the label string is rebuilt only when the distance
    * changes.
    */
   private int tileLabelCount = -1;
   /**
    * True while a tab, spell or backpack pointer is needed. drawOverlay then draws the hint
    * bubble, which draws the step panel itself, and handleClick swallows passive clicks while the
    * bubble was shown.
    */
   private boolean blockingPanel;
   private volatile boolean wasDrawn;
   private boolean drawnThisFrame;
   private int renderState;
   private boolean pointerDrawn;
   private String journalTitleText = "";
   private String journalTitleKey = "";
   private String hintDisplayText = "";
   /**
    * Cache key for hintDisplayText built by formatHintText.
    */
   private int hintDisplayKey = -1;

   /**
    * taskWrappers is filled here so that drawTaskPanel can use any of the 32 rows without a null
    * check.
    */
   public TutorialOverlay(GameClient client) {
      this.client = client;
      this.overlayUi = new Messages(client);
      this.extendedUi = ClientConfig.isTouchInterface();

      for(int i = 0; i < 32; ++i) {
         this.taskWrappers[i] = new Messages.WrapCache();
      }

   }

   /**
    * Draws a small speaker from a 3x5 block, two diagonal lines and a vertical line, with its left
    * edge at the box x and centred vertically. The "Sound on" label turns gold while the mouse is
    * over the box.
    */
   private void drawSoundToggle(Graphics g, int[] box) {
      boolean hovered = this.isHovered(box);
      g.fillRectAlpha(box[0], box[1], box[2], box[3], UiTheme.voidBox, 200);
      g.drawRect(box[0], box[1], box[2], box[3], hovered ? UiTheme.goldHot : UiTheme.goldLine);
      int x = box[0];
      int centerY = box[1] + box[3] / 2;
      g.fillRectAlpha(x + 6, centerY - 2, 3, 5, UiTheme.textBody, 255);
      g.drawLineAlpha(x + 9, centerY - 2, x + 12, centerY - 5, UiTheme.textBody, 255);
      g.drawLineAlpha(x + 9, centerY + 2, x + 12, centerY + 5, UiTheme.textBody, 255);
      g.drawVerticalLine(x + 12, centerY - 5, UiTheme.textBody, 11);
      g.drawString("Sound on", x + 17, centerY + 4, hovered ? UiTheme.goldHot : UiTheme.textBody, 0);
   }

   private static void setRect(int[] box, int x, int y, int width, int height) {
      box[0] = x;
      box[1] = y;
      box[2] = width;
      box[3] = height;
   }

   /**
    * Draws the dimmed-screen spotlight for tab, backpack and spell steps. Kind 5 targets tab
    * stepTarget; kind 4 targets the backpack tab button; any other kind is handled as a spell step
    * that targets the spell button while tab 4 is open and tab button 4 otherwise. The step panel
    * is drawn at the end, pushed down if it would cover the spotlight.
    */
   private void drawHintBubble(Graphics g, int frame) {
      int kind = this.stepKind;
      boolean found;
      int tab;
      if (kind == 5) {
         tab = this.stepTarget;
         found = this.client.getTabButtonBounds(tab, this.stepState);
      } else if (kind == 4) {
         // Backpack steps always ask to open tab 1 first, so slot 4 is forced to 1 whenever the
         // button is found.
         found = this.client.getTabButtonBounds(1, this.stepState);
         if (found) {
            this.stepState[4] = 1;
         }

         tab = 1;
      } else {
         // With tab 4 open the spell itself is highlighted and slot 4 becomes -1, which selects
         // the "{Click} this spell!" text. Otherwise the tab button is highlighted and a zero
         // state is raised to 1 so the "open spellbook first" text is used.
         if (this.client.isTabOpen(4)) {
            found = this.client.getSpellButtonBounds(this.stepTarget, this.stepState);
            if (found) {
               this.stepState[4] = -1;
            }
         } else {
            found = this.client.getTabButtonBounds(4, this.stepState);
            if (found && this.stepState[4] == 0) {
               this.stepState[4] = 1;
            }
         }

         tab = 4;
      }

      // If no button bounds are available there is nothing to spotlight, so only the panel is
      // drawn, without a shift.
      if (!found) {
         this.drawPanel(g, 0);
         return;
      }

      // render copies this into wasDrawn. handleClick uses wasDrawn to decide whether clicks
      // marked passive must be swallowed.
      this.drawnThisFrame = true;
      this.renderState = this.stepState[4];
      int targetX = this.stepState[0];
      // The spotlight box is the target grown by 4 pixels on every side. For example, a target at
      // 100,200 sized 30x20 gives a box at 96,196 sized 38x28.
      int boxX = targetX - 4;
      int targetY = this.stepState[1];
      int boxY = targetY - 4;
      int targetW = this.stepState[2];
      int boxW = targetW + 8;
      int targetH = this.stepState[3];
      int boxH = targetH + 8;
      int screenW = this.client.getGameWidth();
      int screenH = this.client.getGameHeight() + 12;
      setRect(this.highlightBox, boxX, boxY, boxW, boxH);
      // dim everything around the highlighted control
      g.fillRectAlpha(0, 0, screenW, Math.max(0, boxY), 0, 124);
      int boxBottom = boxY + boxH;
      // Together with the strips above and beside it, this covers everything outside the box with
      // a dark layer at alpha 124. The Math.max(0, ...) calls keep widths and heights from going
      // negative when the box touches the top or left edge.
      g.fillRectAlpha(0, boxBottom, screenW, Math.max(0, screenH - boxBottom), 0, 124);
      g.fillRectAlpha(0, Math.max(0, boxY), Math.max(0, boxX), boxH, 0, 124);
      int boxRight = boxX + boxW;
      g.fillRectAlpha(boxRight, Math.max(0, boxY), Math.max(0, screenW - boxRight), boxH, 0, 124);
      // Goes 0 to 15 and wraps every 32 frames. It drives the fill alpha and the colour of the
      // second ring, and the third ring only appears on values 10 to 15.
      int pulse = frame / 2 & 15;
      g.fillRectAlpha(boxX, boxY, boxW, boxH, UiTheme.goldHot, pulse + 10);
      g.drawRect(targetX - 5, targetY - 5, targetW + 10, targetH + 10, UiTheme.goldHot);
      g.drawRect(targetX - 6, targetY - 6, targetW + 12, targetH + 12, pulse > 7 ? UiTheme.goldTitle : UiTheme.goldBevel);
      if (pulse > 9) {
         g.drawRect(targetX - 7, targetY - 7, targetW + 14, targetH + 14, UiTheme.goldBevel);
      }

      String label = this.formatHintText(tab, this.stepState[4]);
      long now = System.currentTimeMillis();
      // Bobs between 0 and 4 pixels over an 800 ms cycle.
      int bob = pulseOffset(now, 800L, 4);
      int arrowSize = this.compactLayout ? 36 : 42;
      boolean nearTop = boxY < 90;
      boolean nearBottom = boxBottom > this.client.getGameHeight() - 60;
      int direction;
      int arrowX;
      int arrowY;
      int leftX;
      // The arrow sits left of the box and points right (direction 3) only if the box is away from
      // the top and bottom edges and the arrow would still start more than 10 pixels from the left
      // edge. For example, boxX 200 with arrowSize 42 gives leftX 158 and arrowX 154 minus the
      // bob.
      if (!nearTop && !nearBottom && (leftX = boxX - arrowSize) - 10 > 0) {
         arrowX = leftX - 4 - Math.abs(bob);
         arrowY = boxY + boxH / 2 - arrowSize / 2;
         direction = 3;
      } else if (nearBottom) {
         // Near the bottom the arrow goes above the box. On touch interfaces the direction flips
         // between 0 and 1 every 400 ms, which only changes the sprite HintBubble picks.
         direction = this.extendedUi && now / 400L % 2L == 0L ? 1 : 0;
         arrowX = boxX + boxW / 2 - arrowSize / 2;
         arrowY = boxY - arrowSize - 4 - Math.abs(bob);
      } else {
         arrowX = boxX + boxW / 2 - arrowSize / 2;
         arrowY = boxBottom + 4 + Math.abs(bob);
         direction = 2;
      }

      // When the sprite exists and draws, its real size replaces arrowSize so the label is placed
      // against the sprite. Otherwise drawHintArrow draws a vector arrow and the default size
      // stays in effect for layout.
      String sprite = HintBubble.getArrowSprite(direction, arrowSize);
      int spriteSize = HintBubble.getSpriteSize(this.client, sprite);
      if (spriteSize > 0 && HintBubble.drawSprite(this.client, g, sprite, arrowX, arrowY, 255, false)) {
         arrowSize = spriteSize;
      } else {
         drawHintArrow(g, boxX, boxY, boxW, boxH, direction, bob);
      }

      setRect(this.hintLabelBox, arrowX, arrowY, arrowSize, arrowSize);
      // The label is its text width plus 16 pixels, never wider than the screen minus 12.
      int labelW = Math.min(screenW - 12, g.textWidth(1, label) + 16);
      int labelX;
      int labelY;
      if (direction == 3) {
         labelX = Math.max(6, arrowX - labelW - 4);
         labelY = arrowSize / 2 + arrowY - 9;
      } else if (direction == 2) {
         labelX = arrowSize / 2 + arrowX - labelW / 2;
         labelY = 2 + (arrowY + arrowSize);
      } else {
         labelX = arrowSize / 2 + arrowX - labelW / 2;
         labelY = arrowY - 20;
      }

      // Clamps the label so that it keeps a 6 pixel margin on both sides of the screen.
      labelX = Math.max(6, Math.min(screenW - labelW - 6, labelX));
      setRect(this.titleBox, labelX, labelY, labelW, 18);
      UiTheme.drawLabelBox(g, labelX, labelY, labelW, 18);
      g.drawCenteredString(labelW / 2 + labelX, this.titleWrapper.wrap(g, label, labelW - 8, 1), UiTheme.goldHot, 0, 1, labelY + 13);
      // layoutPanels recomputes mainPanelBox for this frame. It fails only without a client
      // surface, and then no panel is drawn.
      if (!this.layoutPanels()) {
         return;
      }

      // Bounding box of spotlight, arrow and label, plus 6 pixels of space below, used to test for
      // collision with the step panel.
      int minX = Math.min(boxX, Math.min(arrowX, labelX));
      int minY = Math.min(boxY, Math.min(arrowY, labelY));
      int maxX = Math.max(boxRight, Math.max(arrowX + arrowSize, labelX + labelW));
      int maxY = Math.max(boxBottom, Math.max(arrowY + arrowSize, labelY + 18)) + 6;
      int shift;
      // push the step panel below the hint if they would overlap
      if (overlaps(this.mainPanelBox, minX, minY, maxX - minX, maxY - minY)) {
         // The shift moves the panel top to the bottom of the hint area. It is dropped when the
         // shifted panel would end within 4 pixels of the bottom of the game area.
         shift = Math.max(0, maxY - this.mainPanelBox[1]);
         if (this.mainPanelBox[1] + shift + this.mainPanelBox[3] > this.client.getGameHeight() - 4) {
            shift = 0;
         }
      } else {
         shift = 0;
      }

      // drawPanel adds the shift to mainPanelBox[1], so the click hit-test in handleClick uses the
      // moved position.
      this.drawPanel(g, shift);
   }

   /**
    * Splits message from index start on '|' into partsBuffer and returns the number of fields. For
    * example, "step|a||b" gives "step", "a", "" and "b" and returns 4. A message with more than 12
    * fields returns -1 and leaves the buffer partly overwritten; the count is never 0.
    */
   private int splitMessage(String message, int start) {
      for(int part = 0; part != 12; ++part) {
         int separator = message.indexOf(124, start);
         if (separator < 0) {
            this.partsBuffer[part] = message.substring(start);
            return part + 1;
         }

         this.partsBuffer[part] = message.substring(start, separator);
         start = separator + 1;
      }

      return -1;
   }

   /**
    * Outlines one world tile and draws a pulsing dot at its centre, returning true once the dot is
    * placed in targetPoint. It returns false when tileY / 944 differs from the same quotient of
    * plane offset plus region Y, when the tile is outside local coordinates 0 to 94, or when any
    * corner or the centre cannot be projected.
    */
   private boolean drawTileHighlight(Graphics g, HeightField heightField, Collision collision, int tileX, int tileY, int frame) {
      int planeBase = this.client.getPlaneOffset() + this.client.getRegionY();
      if (tileY / 944 != planeBase / 944) {
         return false;
      }

      int localX = tileX - this.client.getRegionX();
      int localY = tileY - this.client.getRegionY();
      if (localX >= 0 && localY >= 0 && localX < 95 && localY < 95) {
         int tileSize = this.client.getTileSize();
         int left = localX * tileSize;
         int top = localY * tileSize;
         int right = left + tileSize;
         int bottom = top + tileSize;
         // All four corners must project before anything is drawn. Each one is placed 3 units
         // above the height-field elevation.
         if (this.checkTilePoint(collision, heightField, 0, left, top)
            && this.checkTilePoint(collision, heightField, 1, right, top)
            && this.checkTilePoint(collision, heightField, 2, right, bottom)
            && this.checkTilePoint(collision, heightField, 3, left, bottom)) {
            int pulse = frame / 2 & 15;
            // Line alpha runs 176 to 191 with the pulse. The quad fill stays at alpha 52.
            int alpha = pulse + 176;
            int[] corner0 = this.tilePoints[0];
            int[] corner1 = this.tilePoints[1];
            int[] corner2 = this.tilePoints[2];
            int[] corner3 = this.tilePoints[3];
            g.fillQuad(corner0[0], corner0[1], corner1[0], corner1[1], corner2[0], corner2[1], corner3[0], corner3[1], 16767336, 52);
            g.drawLineAlpha(corner0[0], corner0[1], corner1[0], corner1[1], 16767336, alpha);
            g.drawLineAlpha(corner1[0], corner1[1], corner2[0], corner2[1], 16767336, alpha);
            g.drawLineAlpha(corner2[0], corner2[1], corner3[0], corner3[1], 16767336, alpha);
            g.drawLineAlpha(corner3[0], corner3[1], corner0[0], corner0[1], 16767336, alpha);
            int half = tileSize / 2;
            int centerX = left + half;
            int centerZ = top + half;
            // The centre is projected 14 units higher than the corners. If that fails the method
            // returns false, even though the outline has already been drawn.
            if (!collision.project(centerX, -heightField.getElevation(centerX, centerZ) - 14, centerZ, this.targetPoint)) {
               return false;
            }

            // The outer dot radius grows from 7 to 10 as the pulse runs from 0 to 15.
            int radius = pulse / 5 + 7;
            g.fillCircle(this.targetPoint[0], this.targetPoint[1], radius, 16767336, 44, 0);
            g.fillCircle(this.targetPoint[0], this.targetPoint[1], 3, 16774084, alpha, 0);
            return true;
         }
      }

      return false;
   }

   /**
    * Decides whether the spotlight bubble is needed this frame: only for backpack steps until tab
    * 1 opens, tab steps until the tab opens (or the hint is done), and spell steps until the spell
    * is selected. Nothing is needed while a blocking dialog or the overlay UI is open.
    */
   private boolean isPointerNeeded() {
      if (this.isStepActive() && !this.client.isBlockingDialogOpen() && !this.overlayUi.isOpen()) {
         switch(this.stepKind) {
            case 4:
               return !this.client.isTabOpen(1);
            case 5:
               return !this.hintDone && !this.client.isTabOpen(this.stepTarget);
            case 7:
               return this.client.getSelectedSpell() != this.stepTarget;
            default:
               return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Chooses which single panel is shown: the step panel (or its collapsed header) while a step is
    * active, the paused bar in mode 2, and the journal summary or collapsed header in mode 3. Only
    * the step panel uses the shift, and the shift is added to its box in place.
    */
   private void drawPanel(Graphics g, int shift) {
      if (this.layoutPanels()) {
         int frame = this.client.getFrameCounter();
         if (this.isStepActive()) {
            if (this.journalExpanded) {
               this.drawJournalHeader(g, this.stepSummary, true, frame);
            } else {
               this.mainPanelBox[1] += shift;
               this.drawJournalPanel(g, frame);
            }
         } else if (this.mode == 2) {
            this.drawTutorialPaused(g, frame);
         } else if (this.mode == 3 && this.journalVisible) {
            if (this.journalExpanded) {
               this.drawJournalHeader(g, "Journal", false, frame);
            } else {
               this.drawJournalSummary(g, frame);
            }
         }
      }
   }

   // Replaces {Click}-style placeholders with wording for mouse or touch input.
   public static String formatHint(String text, boolean touch) {
      // Rewriting only starts when the text holds a '{'. A '{' with no later '}' or with nothing
      // before the next '}' is copied as is, and an unknown word in braces is emitted without its
      // braces. For example, "{Click} the door" becomes "Tap the door" on touch input.
      if (text != null && text.indexOf(123) >= 0) {
         StringBuilder builder = new StringBuilder(text.length() + 24);
         int index = 0;

         while(index < text.length()) {
            char ch = text.charAt(index);
            if (ch == '{') {
               int wordStart = index + 1;
               int wordEnd = text.indexOf(125, wordStart);
               if (wordEnd > wordStart) {
                  builder.append(mapClickWord(text.substring(wordStart, wordEnd), touch));
                  index = wordEnd + 1;
                  continue;
               }
            }

            builder.append(ch);
            ++index;
         }

         text = builder.toString();
      }

      return text;
   }

   /**
    * Draws the pointer sprite centred on x, y. If it cannot be drawn, a downward vector arrow with
    * its tip 8 pixels lower is drawn instead.
    */
   private void drawHintText(Graphics g, String sprite, int x, int y) {
      if (!HintBubble.drawSpriteCentered(this.client, g, sprite, x, y, 255, false)) {
         drawArrow(g, x, y + 8, 0.0, 1.0, 8);
      }

   }

   /**
    * NPC type that refreshTargetObject searches for. On spell steps stepTarget holds the spell, so
    * the NPC type comes from secondaryTarget.
    */
   private int currentTargetIndex() {
      return this.stepKind == 7 ? this.secondaryTarget : this.stepTarget;
   }

   /**
    * Kind used for world pointers. A spell step acts as an NPC step (3) once its spell is selected
    * and an NPC type is given; before that it becomes 0, so nothing is pointed at in the world.
    */
   private int currentKind() {
      int kind = this.stepKind;
      if (kind == 7) {
         if (this.client != null && this.client.getSelectedSpell() == this.stepTarget && this.secondaryTarget >= 0) {
            return 3;
         }

         kind = 0;
      }

      return kind;
   }

   /**
    * Maps a placeholder word to mouse or touch wording. Unknown words come back unchanged, so
    * formatHint just strips their braces.
    */
   private static String mapClickWord(String word, boolean touch) {
      if ("Click".equals(word)) {
         return touch ? "Tap" : "Click";
      } else if ("click".equals(word)) {
         return touch ? "tap" : "click";
      } else if ("Right-click".equals(word)) {
         return touch ? "Press and hold" : "Right-click";
      } else if ("right-click".equals(word)) {
         return touch ? "press and hold" : "right-click";
      } else if ("Point at".equals(word)) {
         return touch ? "Tap" : "Move your mouse over";
      } else if ("point at".equals(word)) {
         return touch ? "tap" : "move your mouse over";
      } else {
         return "TurnCamera".equals(word)
            ? (touch ? "Drag with two fingers." : "Hold the left or right arrow key.")
            : word;
      }
   }

   /**
    * Checks argument minimums per kind before a step is accepted. Tile steps need two coordinates,
    * object and ground steps need an id and two coordinates, and tab steps need a tab from 1 to 11
    * to match the hint arrays. Unlisted kinds accept anything.
    */
   private static boolean validArgs(int kind, int first, int second, int third) {
      switch(kind) {
         case 1:
            return first >= 0 && second >= 0;
         case 2:
         case 6:
            return first >= 0 && second >= 0 && third >= 0;
         case 3:
            return first >= 0;
         case 4:
            return first >= 0;
         case 5:
            return first >= 1 && first <= 11;
         case 7:
            return first >= 0;
         case 8:
            return first >= 0;
         default:
            return true;
      }
   }

   /**
    * Half-open test: the right and bottom edges are outside. A box with zero width or height never
    * contains a point.
    */
   private static boolean pointInBox(int[] box, int x, int y) {
      return box[2] > 0
         && box[3] > 0
         && x >= box[0]
         && x < box[0] + box[2]
         && y >= box[1]
         && y < box[1] + box[3];
   }

   /**
    * Rejects null, text longer than maxLength, text with a line feed or carriage return, and empty
    * text unless allowEmpty is set.
    */
   private static boolean isValidText(String text, int maxLength, boolean allowEmpty) {
      return text != null
         && text.length() <= maxLength
         && (allowEmpty || text.length() > 0)
         && text.indexOf(10) < 0
         && text.indexOf(13) < 0;
   }

   private boolean isHovered(int[] box) {
      return this.client != null && pointInBox(box, this.client.getMouseX(), this.client.getMouseY());
   }

   /**
    * True only with the custom UI build flag on, a drawing surface present and the UI not hidden.
    * Most drawing and click handling here is gated on this.
    */
   private boolean isCustomUiActive() {
      return ClientConfig.C_CUSTOM_UI && this.client != null && this.client.getSurface() != null && !this.client.isUiHidden();
   }

   /**
    * Triangle wave from 0 up to amplitude and back over one period. The double modulo keeps
    * negative times in range, and Math.max avoids dividing by zero for periods under 2. For
    * example, period 800 and amplitude 4 give 0 at 0 ms, 2 at 200 ms, 4 at 400 ms and 2 at 600 ms.
    */
   static int pulseOffset(long time, long period, int amplitude) {
      long phase = (time % period + period) % period;
      long half = period / 2L;
      return (int)((phase >= half ? period - phase : phase) * amplitude / Math.max(1L, half));
   }

   /**
    * Accepts 1 to maxLength ASCII letters, digits, '_' or '-'. Step keys and journal reward ids
    * are checked with it.
    */
   private static boolean isIdentifier(String text, int maxLength) {
      if (text != null && text.length() != 0 && text.length() <= maxLength) {
         for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && ch != '_' && ch != '-') {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Like isIdentifier but limited to lowercase letters, digits and '-', up to 24 characters. It
    * validates celebration names.
    */
   private static boolean isSlug(String text) {
      if (text != null && text.length() != 0 && text.length() <= 24) {
         for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if ((ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && ch != '-') {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Tile column of a mob: its direction field minus 64, divided by the tile size, plus the region
    * X. drawAimTarget adds the same 64 back when it converts tiles to world units.
    */
   private int tileXOfObject(Mob mob) {
      return (mob.direction - 64) / this.client.getTileSize() + this.client.getRegionX();
   }

   private int tileYOfObject(Mob mob) {
      return (mob.kind - 64) / this.client.getTileSize() + this.client.getRegionY();
   }

   /**
    * True when NPC slot index has the bodyStyle chosen by refreshTargetObject. It only applies
    * while an NPC-kind pointer is in use.
    */
   private boolean isTargetObject(int index) {
      if (this.isTutorialActive() && this.currentKind() == 3) {
         this.refreshTargetObject();
         Mob npc = this.client.getNpc(index);
         return npc != null && this.focusObjectId >= 0 && npc.bodyStyle == this.focusObjectId;
      } else {
         return false;
      }
   }

   private boolean isTutorialActive() {
      return this.isCustomUiActive() && this.isStepActive() && !this.hintDone;
   }

   /**
    * Shows "Journal" until a journal message has set the progress text, then the cached "Journal
    * d/t" title.
    */
   private String journalHeaderText() {
      return this.journalProgress.length() == 0 ? "Journal" : this.journalCountText();
   }

   private void updateHintLines(Graphics g, int width) {
      String text = this.stepText;
      // cached by string identity and width
      if (text != this.cachedHintText || width != this.cachedTextMax || 1 != this.cachedTextVersion) {
         this.cachedHintText = text;
         this.cachedTextMax = width;
         this.cachedTextVersion = 1;
         // The line count comes from QuestOverlay.wrapText writing into hintLines.
         // drawJournalPanel and layoutPanels both use it, so they agree on the panel height.
         this.hintLineCount = text.length() == 0 ? 0 : QuestOverlay.wrapText(g, this.stepText, width, 1, this.hintLines);
      }

   }

   /**
    * Rebuilds the title only when journalProgress is a different String object. handleJournal
    * assigns a new one on every message, so a plain reference check is enough here.
    */
   private String journalCountText() {
      String key = this.journalTitleKey;
      String progress = this.journalProgress;
      if (key != progress) {
         this.journalTitleKey = progress;
         this.journalTitleText = "Journal " + this.journalDone + "/" + this.journalTotal;
      }

      return this.journalTitleText;
   }

   /**
    * Same caching as updateHintLines, for the wisp hint under the step bar in font 0. handleHint
    * and handleStep set cachedSubKey to null to force a rewrap.
    */
   private void updateSubLines(Graphics g, int width) {
      String text = this.hintText;
      if (text != this.cachedSubKey || width != this.cachedHintWidth) {
         this.cachedSubKey = text;
         this.cachedHintWidth = width;
         this.subLineCount = text.length() != 0 ? QuestOverlay.wrapText(g, this.hintText, width, 0, this.hintLinesSub) : 0;
      }

   }

   /**
    * Maps a kind name from a step message to its focusKinds index, or -1. handleStep rejects the
    * message on -1.
    */
   private static int stateIndexOfKind(String name) {
      for(int i = 0; i < focusKinds.length; ++i) {
         if (focusKinds[i].equals(name)) {
            return i;
         }
      }

      return -1;
   }

   // Centers a panel, moving it beside the client's own overlay when they would collide.
   private int layoutPanelX(int screenWidth, int width, int minWidth) {
      this.panelWidth = width;
      int x = Layout.centerX(screenWidth, width);
      int otherX = this.overlayBox[0];
      int otherWidth = this.overlayBox[2];
      int otherRight = otherX + otherWidth;
      // Only horizontal overlap with the client's overlay matters, and the panel moves to
      // whichever side has more room, with ties going left. For example, on an 800 wide screen
      // with the overlay at x 300 width 200, both sides offer 286, so a 420 wide panel shrinks to
      // 286 and starts at x 8. If neither side reaches minWidth, the centred position is kept.
      if (otherWidth > 0 && x < otherRight && x + width > otherX) {
         int space = otherX - 14;
         boolean leftSide = false;
         int rightSpace = screenWidth - 8 - otherRight - 6;
         if (space >= rightSpace) {
            leftSide = true;
         }

         if (!leftSide) {
            space = rightSpace;
         }

         if (space >= minWidth) {
            int start = leftSide ? 8 : otherRight + 6;
            this.panelWidth = Math.min(width, space);
            return start + (space - this.panelWidth) / 2;
         }
      }

      return x;
   }

   /**
    * Computes sizes and positions of the step, tutorial and journal panels for the current frame
    * and returns false without a surface. Screens under 560x360 get the compact metrics; 1000x700
    * and above get 64 pixel rows.
    */
   private boolean layoutPanels() {
      if (this.client != null && this.client.getSurface() != null) {
         Canvas canvas = this.client.getSurface();
         int screenWidth = this.client.getGameWidth();
         int screenHeight = this.client.getGameHeight();
         boolean compact = screenHeight < 360 || screenWidth < 560;
         this.compactLayout = compact;
         this.rowSize = compact ? 36 : (screenWidth >= 1000 && screenHeight >= 700 ? 64 : 48);
         this.padding = compact ? 5 : 7;
         this.lineSpacing = compact ? 12 : 13;
         this.headerHeight = Math.max(compact ? 16 : 18, this.extendedUi ? this.client.scaleUi(32) : 0);
         int top = Layout.topY(8, this.client.getTopBarHeight());
         // An overlay box that cannot be read, or that ends above the panel top, is cleared, so
         // layoutPanelX ignores it.
         if (!this.client.getOverlayBounds(this.overlayBox) || this.overlayBox[1] + this.overlayBox[3] <= top) {
            clearBox(this.overlayBox);
         }

         int maxWidth = screenWidth - 16;
         // The step panel is 420 pixels wide (340 compact), or less on narrow screens, but never
         // below 160. It may only move beside the overlay if at least 240 (200 compact) pixels fit
         // there.
         int mainX = this.layoutPanelX(screenWidth, Math.min(compact ? 340 : 420, Math.max(160, maxWidth)), compact ? 200 : 240);
         int mainWidth = this.panelWidth;
         int textWidth = mainWidth - this.rowSize - this.padding * 3;
         this.updateHintLines(canvas, textWidth);
         this.updateSubLines(canvas, textWidth);
         int pad = this.padding;
         // Must match the drawing offsets in drawJournalPanel: padding, 14 for the title, the hint
         // lines, then the step bar. For example, with padding 7, two lines at 13, one sub line
         // and header 18, the height is 7+14+26+3+6+5 = 61, then +11+2+18+7 = 99, which beats the
         // row minimum of 48+14.
         int contentHeight = pad + 14 + this.hintLineCount * this.lineSpacing + 3 + (this.compactLayout ? 5 : 6) + 5;
         int subLines = this.subLineCount;
         int mainHeight = Math.max(contentHeight + subLines * 11 + (subLines > 0 ? 2 : 0) + this.headerHeight + pad, this.rowSize + pad * 2);
         setRect(this.mainPanelBox, mainX, top, mainWidth, mainHeight);
         // The paused bar needs room for the Resume button, so it is 190 wide instead of 150, and
         // touch interfaces add 30.
         int tutorialWidth = Math.min(maxWidth, (this.mode == 2 ? 190 : 150) + (this.extendedUi ? 30 : 0));
         int tutorialHeight = Math.max(22, this.extendedUi ? this.client.scaleUi(32) : 0);
         setRect(this.tutorialPanelBox, this.layoutPanelX(screenWidth, tutorialWidth, tutorialWidth), top, tutorialWidth, tutorialHeight);
         int journalWidth = Math.min(this.compactLayout ? 270 : 320, Math.max(160, maxWidth));
         int journalHeight = (this.compactLayout ? 40 : 46) + (this.extendedUi ? 6 : 0);
         setRect(this.journalPanelBox, this.layoutPanelX(screenWidth, journalWidth, journalWidth), top, journalWidth, journalHeight);
         return true;
      } else {
         return false;
      }
   }

   /**
    * World tile X to point at for tile, object, ground and NPC kinds. For NPC steps the chosen
    * NPC's position wins over the step's focus tile, and -1 means there is no target.
    */
   private int targetTileX() {
      switch(this.currentKind()) {
         case 1:
         case 2:
         case 6:
            return this.primaryTargetIndex();
         case 3:
            Mob npc = this.findTargetObject();
            return npc != null ? this.tileXOfObject(npc) : this.primaryTargetIndex();
         default:
            return -1;
      }
   }

   private int targetTileY() {
      switch(this.currentKind()) {
         case 1:
         case 2:
         case 6:
            return this.backupTargetIndex();
         case 3:
            Mob npc = this.findTargetObject();
            return npc != null ? this.tileYOfObject(npc) : this.backupTargetIndex();
         default:
            return -1;
      }
   }

   /**
    * Maps a state name to its mode index, or -1, which makes handleState reject the message.
    */
   private static int stateIndex(String name) {
      for(int i = 0; i < stateNames.length; ++i) {
         if (stateNames[i].equals(name)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Parses an optionally negative decimal with no '+' sign, throwing IllegalArgumentException for
    * empty, over-long, non-digit or out-of-range text. The 11-character cap keeps the long
    * accumulator far from overflow. For example, "-1" with bounds -1 to 10000000 returns -1, while
    * "-" alone throws.
    */
   private static int parseBounded(String text, int min, int max) {
      if (text == null || text.length() == 0 || text.length() > 11) {
         throw new IllegalArgumentException();
      }

      int start = 0;
      if (text.charAt(0) == '-') {
         start = 1;
      }

      if (start >= text.length()) {
         throw new IllegalArgumentException();
      }

      // handleMessage catches the thrown exception as a RuntimeException. Each handler parses its
      // numbers before assigning fields, so a bad number leaves state untouched.
      long value = 0L;

      for(int i = start; i < text.length(); ++i) {
         int digit = text.charAt(i);
         if (digit < 48 || digit > 57) {
            throw new IllegalArgumentException();
         }

         digit -= 48;
         value = value * 10L + digit;
      }

      if (start != 0) {
         value = -value;
      }

      if (value < min || value > max) {
         throw new IllegalArgumentException();
      }

      return (int)value;
   }

   /**
    * Focus tile X for the current kind: stepTarget for tiles, secondaryTarget for objects, ground
    * and direct NPC steps. A spell step turned into an NPC step has no focus tile.
    */
   private int primaryTargetIndex() {
      switch(this.currentKind()) {
         case 1:
            return this.stepTarget;
         case 2:
         case 6:
            return this.secondaryTarget;
         case 3:
            return this.stepKind == 7 ? -1 : this.secondaryTarget;
         default:
            return -1;
      }
   }

   /**
    * Rectangle intersection where touching edges do not count. A zero-width box or query never
    * overlaps.
    */
   private static boolean overlaps(int[] box, int x, int y, int width, int height) {
      return box[2] > 0
         && width > 0
         && x < box[2] + box[0]
         && x + width > box[0]
         && y < box[3] + box[1]
         && y + height > box[1];
   }

   /**
    * Focus tile Y, chosen with the same per-kind rules as primaryTargetIndex but one argument
    * later.
    */
   private int backupTargetIndex() {
      switch(this.currentKind()) {
         case 1:
            return this.secondaryTarget;
         case 2:
         case 6:
            return this.tertiaryTarget;
         case 3:
            return this.stepKind == 7 ? -1 : this.tertiaryTarget;
         default:
            return -1;
      }
   }

   /**
    * Handles "celebrate|kind|name|text" with kind 1 to 6. The message index comes from a rotation
    * for "step", otherwise from HintBubble; when that index is negative, rewardIndex supplies a
    * default for the kind. Kind 1 also starts the wisp's happy face and the pointer to the current
    * step-bar segment.
    */
   private boolean handleCelebrate(int partCount) {
      if (partCount != 4) {
         return false;
      }

      int kind = parseBounded(this.partsBuffer[1], 1, 6);
      String name = this.partsBuffer[2];
      String text = this.partsBuffer[3];
      if (isSlug(name) && isValidText(text, 120, true)) {
         int message;
         if ("step".equals(name)) {
            // Rotation through the first six messages. For example, step 3 gives (3 + 0) % 6 = 3
            // the first time and (3 + 5) % 6 = 2 the next.
            message = (this.stepNumber + this.stepRotation * 5) % 6;
            ++this.stepRotation;
         } else {
            message = HintBubble.getCelebrationIndex(name);
         }

         if (message < 0) {
            message = rewardIndex(kind);
         }

         if (kind == 1) {
            this.lastActionTime = System.currentTimeMillis();
            this.highlightIndex = this.stepNumber;
         }

         if (ClientConfig.C_CUSTOM_UI) {
            this.overlayUi.showCelebration(kind, message, text);
            if (kind == 4 && this.hasDoneMessage && this.doneMessage.length() > 0) {
               this.overlayUi.showDoneMessage(this.doneMessage);
            }
         }

         // The chat line is a fallback when the custom UI is off or its chat mode is 2. An empty
         // text sends just the celebration words.
         if (!ClientConfig.C_CUSTOM_UI || this.overlayUi.getChatMode() == 2) {
            this.sendMessage("@gre@", text.length() == 0 ? celebrationText(message) : celebrationText(message) + " " + text);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Handles "clear|text" with 1 to 32 characters. It stores the text and wipes step, journal and
    * task state through resetState.
    */
   private boolean handleClear(int partCount) {
      if (partCount != 2) {
         return false;
      }

      String text = this.partsBuffer[1];
      if (!isValidText(text, 32, false)) {
         return false;
      }

      this.clearedText = text;
      this.resetState();
      return true;
   }

   /**
    * Handles "done|number|text". The number must parse as non-negative, and the text must be 1 to
    * 200 characters. The text then becomes the done message, which hides the step panel through
    * isStepActive. With the custom UI it opens overlay panel 11 if nothing is open and shows the
    * text there.
    */
   private boolean handleDone(int partCount) {
      if (partCount != 3) {
         return false;
      }

      parseBounded(this.partsBuffer[1], 0, Integer.MAX_VALUE);
      String text = this.partsBuffer[2];
      if (!isValidText(text, 200, false)) {
         return false;
      }

      this.hasDoneMessage = true;
      this.doneMessage = text;
      if (ClientConfig.C_CUSTOM_UI) {
         if (!this.overlayUi.isOpen()) {
            this.overlayUi.openPanel(11, "");
         }

         this.overlayUi.showDoneMessage(text);
      }

      if (!ClientConfig.C_CUSTOM_UI || this.overlayUi.getChatMode() == 2) {
         this.sendMessage("@gre@", text);
      }

      return true;
   }

   /**
    * Builds the bubble label for a tab and hint state and caches it under a key that combines both
    * with a 1000 offset for backpack steps. For example, tab 4 with state 1 gives key 4 * 8 + 2 =
    * 34, so an unchanged bubble reuses the formatted string every frame.
    */
   private String formatHintText(int tab, int state) {
      int kind = this.stepKind;
      int key = tab * 8 + (state + 1) + (kind == 4 ? 1000 : 0);
      if (key == this.hintDisplayKey) {
         return this.hintDisplayText;
      }

      String text;
      if (kind == 4) {
         text = "{Click} your backpack first";
      } else if (state == -1) {
         text = "{Click} this spell!";
      } else if (kind == 7 && state == 1) {
         text = "{Click} your spellbook first";
      } else if (state == 1) {
         text = tabClickHints[Math.max(0, Math.min(11, tab))];
      } else if (state == 2) {
         text = tabActionHints[Math.max(0, Math.min(11, tab))];
      } else {
         text = tabHints[Math.max(0, Math.min(11, tab))];
      }

      // Empty action hints fall back to the tab's plain hint before placeholders are rewritten for
      // mouse or touch.
      String shown = text.length() == 0 ? tabHints[Math.max(0, Math.min(11, tab))] : text;
      this.hintDisplayKey = key;
      return this.hintDisplayText = formatHint(shown, this.extendedUi);
   }

   /**
    * Handles "hint|id|key|text". The text only applies when id and key match the active step;
    * otherwise the message still counts as handled and is dropped. Setting cachedSubKey to null
    * makes the next layout rewrap the sub lines.
    */
   private boolean handleHint(int partCount) {
      if (partCount != 4) {
         return false;
      }

      int id = parseBounded(this.partsBuffer[1], 0, Integer.MAX_VALUE);
      String key = this.partsBuffer[2];
      String text = this.partsBuffer[3];
      if (isIdentifier(key, 32) && isValidText(text, 200, false)) {
         if (this.stepActive && id == this.stepId && key.equals(this.stepKey)) {
            this.hintText = formatHint(text, this.extendedUi);
            this.cachedSubKey = null;
            this.hintTime = System.currentTimeMillis();
            if (!ClientConfig.C_CUSTOM_UI) {
               this.sendMessage("@cya@Wisp: @whi@", this.hintText);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * The step counts as live only in tutorial mode, with a step received and no done message
    * pending. Most drawing and all pointer logic gate on this.
    */
   private boolean isStepActive() {
      return this.mode == 1 && this.stepActive && !this.hasDoneMessage;
   }

   /**
    * Handles a 9-field "journal" message: id, name, done and total up to 64, reward id, current
    * and goal up to 10000000, and detail. The meter is shown only for goals above 1 and is
    * clamped, so current 7 with goal 5 reads "5 / 5". A journal received while off switches the
    * mode to journal.
    */
   private boolean handleJournal(int partCount) {
      if (partCount != 9) {
         return false;
      }

      int id = parseBounded(this.partsBuffer[1], 0, Integer.MAX_VALUE);
      String name = this.partsBuffer[2];
      int done = parseBounded(this.partsBuffer[3], 0, 64);
      int total = parseBounded(this.partsBuffer[4], 0, 64);
      String reward = this.partsBuffer[5];
      int current = parseBounded(this.partsBuffer[6], 0, 10000000);
      int goal = parseBounded(this.partsBuffer[7], 0, 10000000);
      String detail = this.partsBuffer[8];
      if (done <= total
         && isValidText(name, 24, true)
         && (reward.length() <= 0 || isIdentifier(reward, 32))
         && isValidText(detail, 160, true)) {
         this.journalVisible = true;
         this.journalId = id;
         this.journalName = name;
         this.journalNameUpper = name.toUpperCase(Locale.ROOT);
         this.journalDone = done;
         this.journalTotal = total;
         this.journalReward = reward;
         this.journalCurrent = current;
         this.journalGoal = goal;
         this.journalDetail = detail;
         this.journalProgress = done + " / " + total;
         this.journalTitle = this.journalNameUpper.length() > 0 ? "JOURNAL - " + this.journalNameUpper : "JOURNAL";
         this.journalMeter = goal > 1 ? Math.min(current, goal) + " / " + goal : "";
         if (this.mode == 0) {
            this.mode = 3;
         }

         // Without the custom UI the detail goes to chat, but only once per reward id, so repeated
         // journal updates for the same reward do not spam.
         if (!ClientConfig.C_CUSTOM_UI && detail.length() > 0 && !reward.equals(this.lastJournalMessage)) {
            this.lastJournalMessage = reward;
            this.sendMessage("@cya@Journal: @whi@", detail);
         }

         return true;
      } else {
         return false;
      }
   }

   private static void clearBox(int[] box) {
      box[3] = 0;
      box[2] = 0;
      box[1] = 0;
      box[0] = 0;
   }

   /**
    * Handles "jtask|journal|index|state|current|goal|label": state 0 open, 1 done, 2 current. Rows
    * append in arrival order. Rows past 32 are not stored but still go to chat when the custom UI
    * is off.
    */
   private boolean handleTaskLine(int partCount) {
      if (partCount != 7) {
         return false;
      }

      int journal = parseBounded(this.partsBuffer[1], 0, Integer.MAX_VALUE);
      int index = parseBounded(this.partsBuffer[2], 0, 63);
      int state = parseBounded(this.partsBuffer[3], 0, 2);
      int current = parseBounded(this.partsBuffer[4], 0, 10000000);
      int goal = parseBounded(this.partsBuffer[5], 0, 10000000);
      String label = this.partsBuffer[6];
      if (!isValidText(label, 160, false)) {
         return false;
      }

      // a new journal or a restarted index begins a fresh list
      if (journal != this.lastTaskId || index <= this.lastTaskCount) {
         this.taskCount = 0;
         // Each fresh list reopens the task panel when the custom UI is on.
         this.taskPanelOpen = ClientConfig.C_CUSTOM_UI;
      }

      this.lastTaskId = journal;
      this.lastTaskCount = index;
      // Any arriving row replaces the "Loading..." text that openJournal turns on.
      this.tasksLoading = false;
      int slot = this.taskCount;
      if (slot < 32) {
         this.taskCount = slot + 1;
         this.taskTargets[slot] = index;
         this.taskKinds[slot] = state;
         this.taskCurrents[slot] = current;
         this.taskGoals[slot] = goal;
         this.taskLabels[slot] = label;
         this.taskProgressLabels[slot] = goal > 1 ? Math.min(current, goal) + "/" + goal : "";
      }

      if (!ClientConfig.C_CUSTOM_UI) {
         this.sendMessage(
            state == 1 ? "@gre@[x] @whi@" : (state == 2 ? "@yel@[>] @whi@" : "@whi@[ ] "),
            goal > 1 ? label + " (" + Math.min(current, goal) + "/" + goal + ")" : label
         );
      }

      return true;
   }

   /**
    * Clears step, hint, journal visibility and task state and returns to mode 0. Done-message
    * text, journal details, alert flags and event history are left for reset() to clear.
    */
   private void resetState() {
      this.stepActive = false;
      this.stepId = -1;
      this.stepKey = "";
      this.stepNumber = 0;
      this.stepTotal = 0;
      this.stepTitle = "";
      this.stepTitleUpper = "";
      this.stepKind = 0;
      this.tertiaryTarget = -1;
      this.secondaryTarget = -1;
      this.stepTarget = -1;
      this.stepFlags = 0;
      this.stepRaw = "";
      this.stepText = "";
      this.stepProgress = "";
      this.stepSummary = "";
      this.hintText = "";
      this.subLineCount = 0;
      this.hintLineCount = 0;
      this.cachedHintText = null;
      this.cachedSubKey = null;
      this.hintDone = false;
      this.stepFinished = false;
      this.waypointReached = false;
      this.lastCameraAngle = -1;
      this.mode = 0;
      this.journalExpanded = false;
      this.hasDoneMessage = false;
      this.journalVisible = false;
      this.taskCount = 0;
      this.lastTaskId = -1;
      this.lastTaskCount = -1;
      this.taskPanelOpen = false;
      this.tasksLoading = false;
   }

   /**
    * Handles "state|id|name|flags". Changing mode collapses the journal header and closes the task
    * panel unless the new mode is journal. Every state message restarts the idle timer and rearms
    * the idle event in tick.
    */
   private boolean handleState(int partCount) {
      if (partCount != 4) {
         return false;
      }

      int id = parseBounded(this.partsBuffer[1], 0, Integer.MAX_VALUE);
      int state = stateIndex(this.partsBuffer[2]);
      int flags = parseBounded(this.partsBuffer[3], 0, 65535);
      if (state < 0) {
         return false;
      }

      this.stateId = id;
      this.alertFlags = flags;
      if (state != this.mode) {
         if (state != 3) {
            this.taskPanelOpen = false;
         }

         this.journalExpanded = false;
      }

      this.mode = state;
      this.stateTime = System.currentTimeMillis();
      this.idleNotified = false;
      if (this.mode == 1) {
         this.hasDoneMessage = false;
      }

      return true;
   }

   /**
    * Click on the step panel, tested in this order: journal icon, Skip step (once per step), Say
    * hi (at most once per 6 seconds), then the sound button. A Say hi click inside the cooldown
    * falls through, but it cannot also hit the separate sound box.
    */
   private void handleBoxClick(int x, int y) {
      long now = System.currentTimeMillis();
      if (pointInBox(this.journalIconBox, x, y)) {
         this.journalExpanded = true;
         return;
      }

      if (pointInBox(this.skipButtonBox, x, y) && !this.waypointReached) {
         this.waypointReached = true;
         this.lastHighlightTime = now;
         this.fireEvent(1, this.stepId, this.stepNumber);
         return;
      }

      if (pointInBox(this.sayHiButtonBox, x, y)) {
         long lastSent = this.lastSentTime;
         if (lastSent == 0L || now - lastSent >= 6000L) {
            this.lastSentTime = now;
            this.fireEvent(5, -1, -1);
            return;
         }
      }

      if (pointInBox(this.soundButtonBox, x, y) && !this.eventsSuppressed) {
         this.client.toggleSound();
      }

   }

   /**
    * Handles the 12-field "step" message. A different id or key resets per-step progress and
    * timers, while a repeat of the current step only refreshes its text and targets. Off and
    * journal modes switch to tutorial, and a paused tutorial stays paused.
    */
   private boolean handleStep(int partCount) {
      if (partCount != 12) {
         return false;
      }

      int id = parseBounded(this.partsBuffer[1], 0, Integer.MAX_VALUE);
      String key = this.partsBuffer[2];
      int number = parseBounded(this.partsBuffer[3], 1, 64);
      int total = parseBounded(this.partsBuffer[4], 1, 64);
      String title = this.partsBuffer[5];
      int kind = stateIndexOfKind(this.partsBuffer[6]);
      int target = parseBounded(this.partsBuffer[7], -1, 10000000);
      int secondary = parseBounded(this.partsBuffer[8], -1, 10000000);
      int tertiary = parseBounded(this.partsBuffer[9], -1, 10000000);
      int flags = parseBounded(this.partsBuffer[10], 0, 65535);
      String text = this.partsBuffer[11];
      if (isIdentifier(key, 32)
         && number <= total
         && kind >= 0
         && isValidText(title, 40, true)
         && isValidText(text, 300, false)
         && validArgs(kind, target, secondary, tertiary)) {
         if (!this.stepActive || id != this.stepId || !key.equals(this.stepKey)) {
            this.hintDone = false;
            this.stepFinished = false;
            this.waypointReached = false;
            this.lastCameraAngle = -1;
            this.hintText = "";
            this.subLineCount = 0;
            this.cachedSubKey = null;
            this.lastSentTime = 0L;
            this.stepStartTime = System.currentTimeMillis();
            this.lastFrameTick = -1;
         }

         this.stepActive = true;
         this.stepId = id;
         this.stepKey = key;
         this.stepNumber = number;
         this.stepTotal = total;
         this.stepTitle = title;
         this.stepTitleUpper = title.toUpperCase(Locale.ROOT);
         this.stepKind = kind;
         this.stepTarget = target;
         this.secondaryTarget = secondary;
         this.tertiaryTarget = tertiary;
         this.stepFlags = flags;
         this.stepRaw = text;
         this.stepText = formatHint(text, this.extendedUi);
         // Clearing the cache makes layoutPanels rewrap the new text even if it has the same
         // width.
         this.cachedHintText = null;
         this.stepProgress = "Step " + number + " of " + total;
         this.stepSummary = "Tutorial " + number + "/" + total;
         this.hasDoneMessage = false;
         if (this.mode == 0 || this.mode == 3) {
            this.mode = 1;
         }

         return true;
      } else {
         return false;
      }
   }

   private static String celebrationText(int index) {
      return index >= 0 && index < celebrationMessages.length ? celebrationMessages[index] : "Great job!";
   }

   /**
    * Default celebration index per kind: 2 "Level up!", 3 "Quest complete!", 4 "You did it!", 5
    * "Task complete!", 6 "New title!", otherwise "Great job!".
    */
   private static int rewardIndex(int kind) {
      switch(kind) {
         case 2:
            return 6;
         case 3:
            return 7;
         case 4:
            return 11;
         case 5:
            return 9;
         case 6:
            return 10;
         default:
            return 0;
      }
   }

   // Posts text to the chat box, split into at most six lines.
   private void sendMessage(String prefix, String text) {
      if (this.client != null && text != null && text.length() != 0) {
         Graphics g = this.client.getSurface();
         int lines = 0;

         // Each line is cut to fit 360 pixels in font 1: it drops one character, then jumps back
         // to the last space before that point. Without a surface it cuts at the last space within
         // 64 characters. A single word too wide for a line falls back to 64 characters, later
         // lines use the white prefix, and text beyond six lines is dropped.
         while(text.length() > 0) {
            if (lines >= 6) {
               return;
            }

            int length = text.length();
            if (g != null) {
               while(length > 0 && g.textWidth(1, text.substring(0, length)) > 360) {
                  --length;
                  int space = text.lastIndexOf(32, length);
                  if (space > 0) {
                     length = space;
                  }
               }
            } else if (length > 64) {
               length = text.lastIndexOf(32, 64);
               if (length <= 0) {
                  length = 64;
               }
            }

            if (length <= 0) {
               length = Math.min(text.length(), 64);
            }

            this.client.addChatMessage(prefix + text.substring(0, length));
            text = text.substring(length).trim();
            prefix = "@whi@";
            ++lines;
         }

      }
   }

   /**
    * Draws a filled arrowhead whose tip is at tipX, tipY and which points along the unit vector
    * dirX, dirY. The base corners sit 1.6 sizes back and one size to each side, and the notch sits
    * one size back. For example, tip 100,100 pointing down with size 8 gives corners 92,87 and
    * 108,87 and notch 100,92.
    */
   private static void drawArrow(Graphics g, int tipX, int tipY, double dirX, double dirY, int size) {
      double x = tipX;
      double scale = size;
      double offsetX = dirX * scale;
      int baseX = (int)Math.round(x - offsetX * 1.6);
      double y = tipY;
      double offsetY = dirY * scale;
      int baseY = (int)Math.round(y - 1.6 * offsetY);
      int sideX = (int)Math.round(-dirY * scale);
      int sideY = (int)Math.round(offsetX);
      int notchX = (int)Math.round(x - offsetX);
      int notchY = (int)Math.round(y - offsetY);
      int leftX = baseX + sideX;
      int leftY = baseY + sideY;
      int rightX = baseX - sideX;
      int rightY = baseY - sideY;
      g.fillQuad(tipX, tipY, leftX, leftY, notchX, notchY, rightX, rightY, 16767336, 230);
      g.drawLineAlpha(tipX, tipY, leftX, leftY, 16774084, 255);
      g.drawLineAlpha(tipX, tipY, rightX, rightY, 16774084, 255);
   }

   /**
    * Projects one tile corner 3 units above the ground into tilePoints[corner] and returns whether
    * the projection succeeded.
    */
   private boolean checkTilePoint(Collision collision, HeightField heightField, int corner, int x, int z) {
      return collision.project(x, -heightField.getElevation(x, z) - 3, z, this.tilePoints[corner]);
   }

   /**
    * A disabled button never shows hover. The label is centred horizontally and placed 4 pixels
    * below the vertical centre.
    */
   private void drawButton(Graphics g, int[] box, String label, boolean disabled, boolean bold) {
      boolean hovered = this.isHovered(box) && !disabled;
      UiTheme.drawButton(g, box[0], box[1], box[2], box[3], null, hovered, false, disabled, bold ? 1 : 0);
      g.drawCenteredString(
         box[0] + box[2] / 2,
         label,
         disabled ? UiTheme.textDim : (hovered ? UiTheme.goldHot : UiTheme.textBody),
         0,
         bold ? 1 : 0,
         box[1] + box[3] / 2 + 4
      );
   }

   /**
    * Draws the step panel from mainPanelBox: wisp, step count, title, wrapped instructions, step
    * bar, wisp hint lines and the bottom row of buttons. Button boxes are cleared and set again on
    * every draw, so hidden buttons cannot be clicked.
    */
   private void drawJournalPanel(Graphics g, int frame) {
      int x = this.mainPanelBox[0];
      int y = this.mainPanelBox[1];
      int width = this.mainPanelBox[2];
      int height = this.mainPanelBox[3];
      UiTheme.drawPanel(g, x, y, width, height, 168);
      g.fillRectAlpha(x + 2, y + 2, 3, height - 4, UiTheme.goldHot, 200);
      long now = System.currentTimeMillis();
      int wispState;
      // Wisp expression, from highest priority: state 2 for 1.6 s after a skip; state 1 while the
      // overlay celebrates or for 2.6 s after a kind 1 celebration; state 3 for 5 s after a hint;
      // state 0 otherwise.
      if (this.lastHighlightTime > 0L && now - this.lastHighlightTime < 1600L) {
         wispState = 2;
      } else if (this.overlayUi.isCelebrating()) {
         wispState = 1;
      } else if (this.lastActionTime > 0L && now - this.lastActionTime < 2600L) {
         wispState = 1;
      } else if (this.hintText.length() > 0 && now - this.hintTime < 5000L) {
         wispState = 3;
      } else {
         wispState = 0;
      }

      int bob = pulseOffset(now, 2400L, 2) - 1;
      int wispX = x + this.padding + 1;
      int wispY = this.padding + y + bob;
      // If HintBubble cannot draw the wisp sprite, drawPointerMarker draws a simple face in the
      // same row-sized area.
      if (!HintBubble.drawSprite(this.client, g, HintBubble.getWispSprite(wispState, this.rowSize), wispX, wispY, 255, false)) {
         drawPointerMarker(g, wispX + this.rowSize / 2, wispY + this.rowSize / 2, this.rowSize / 2 - 4, wispState);
      }

      int textX = this.padding * 2 + x + this.rowSize;
      int textWidth = width - this.rowSize - this.padding * 3;
      int right = x + width - this.padding;
      int iconSize = Math.max(14, this.extendedUi ? Math.min(this.headerHeight, 24) : 14);
      setRect(this.journalIconBox, right - iconSize, this.padding + y - 2, iconSize, iconSize);
      boolean hovered = this.isHovered(this.journalIconBox);
      g.fillRectAlpha(this.journalIconBox[0], this.journalIconBox[1], iconSize, iconSize, hovered ? UiTheme.purpleSelect : UiTheme.closeFill, 220);
      g.drawRect(this.journalIconBox[0], this.journalIconBox[1], iconSize, iconSize, UiTheme.closeBorder);
      g.drawHorizontalLine(this.journalIconBox[0] + 4, this.journalIconBox[1] + iconSize / 2, iconSize - 8, hovered ? UiTheme.goldHot : UiTheme.textLabel);
      int progressWidth = g.textWidth(0, this.stepProgress);
      int titleY = this.padding + y + 10;
      g.drawString(this.stepProgress, this.journalIconBox[0] - 6 - progressWidth, titleY, UiTheme.textLabel, 0);
      g.drawString(this.stepTitleUpper, textX, titleY, UiTheme.goldHot, 1);
      int lineY = this.padding + y + 14 + this.lineSpacing - 2;

      for(int line = 0; line < this.hintLineCount; ++line) {
         g.drawString(this.hintLines[line], textX, lineY, UiTheme.textBody, 1);
         lineY += this.lineSpacing;
      }

      // Same offsets as layoutPanels uses for the panel height. Changing one without the other
      // makes the buttons overlap the text.
      int barY = this.padding + y + 14 + this.hintLineCount * this.lineSpacing + 3;
      int barHeight = this.compactLayout ? 5 : 6;
      setRect(this.stepListBox, textX, barY, textWidth, barHeight);
      this.drawStepBar(g, frame);
      int subY = barY + barHeight + 14;

      for(int line = 0; line < this.subLineCount; ++line) {
         g.drawString(this.hintLinesSub[line], textX, subY, UiTheme.goldTitle, 0);
         subY += 11;
      }

      int buttonY = y + height - this.padding - this.headerHeight;
      clearBox(this.sayHiButtonBox);
      clearBox(this.soundButtonBox);
      clearBox(this.skipButtonBox);
      if ((this.stepFlags & 8) == 0) {
         int skipWidth = g.textWidth(0, "Skip step") + 16;
         setRect(this.skipButtonBox, right - skipWidth, buttonY, skipWidth, this.headerHeight);
         this.drawButton(g, this.skipButtonBox, "Skip step", this.waypointReached, false);
      }

      // Say hi starts at the text column and pushes textX right, so the sound button is placed
      // after it.
      if ((this.stepFlags & 2) != 0) {
         boolean sent = this.lastSentTime > 0L && System.currentTimeMillis() - this.lastSentTime < 6000L;
         String label = sent ? "Sent!" : "Say hi!";
         int sayHiWidth = g.textWidth(1, "Say hi!");
         setRect(this.sayHiButtonBox, textX, buttonY, sayHiWidth + 22, this.headerHeight);
         this.drawSayHiButton(g, this.sayHiButtonBox, label, sent, frame);
         textX += sayHiWidth + 28;
      }

      if ((this.alertFlags & 2) != 0 && this.client.isSoundAvailable()) {
         int soundWidth = g.textWidth(0, "Sound on") + 26;
         // The sound button is only drawn, and so only clickable, if it fits before the Skip step
         // button, or before the right padding when there is no skip button.
         if (textX + soundWidth <= (this.skipButtonBox[2] > 0 ? this.skipButtonBox[0] - 6 : right)) {
            setRect(this.soundButtonBox, textX, buttonY, soundWidth, this.headerHeight);
            this.drawSoundToggle(g, this.soundButtonBox);
         }
      }

      // handleClick and drawOverlay accept the step panel box only while this stamp is recent.
      this.mainPanelVisibleAt = frame;
   }

   private void drawSayHiButton(Graphics g, int[] box, String label, boolean sent, int frame) {
      boolean hovered = this.isHovered(box) && !sent;
      int pulse = frame / 2 & 15;
      g.fillRectAlpha(box[0], box[1], box[2], box[3], sent ? UiTheme.voidBox : UiTheme.purpleSelect, 200);
      g.drawRect(box[0], box[1], box[2], box[3], sent ? UiTheme.voidLine : (!hovered && pulse <= 7 ? UiTheme.goldLine : UiTheme.goldHot));
      g.drawCenteredString(box[0] + box[2] / 2, label, sent ? UiTheme.textDim : UiTheme.goldHot, 0, 1, box[1] + box[3] / 2 + 4);
   }

   /**
    * Vector fallback for the spotlight arrow. Direction 3 sits left of the box pointing right, 2
    * sits below pointing up, and anything else sits above pointing down, each moved away by the
    * bob.
    */
   private static void drawHintArrow(Graphics g, int x, int y, int width, int height, int direction, int bob) {
      if (direction == 3) {
         drawArrow(g, x - 3 - Math.abs(bob), y + height / 2, 1.0, 0.0, 9);
      } else if (direction == 2) {
         drawArrow(g, x + width / 2, y + height + 3 + Math.abs(bob), 0.0, -1.0, 9);
      } else {
         drawArrow(g, x + width / 2, y - 3 - Math.abs(bob), 0.0, 1.0, 9);
      }

   }

   /**
    * Fallback wisp face: state 1 draws two slanted eye lines, state 2 draws one round eye and a
    * flat line, and any other state draws two round eyes.
    */
   private static void drawPointerMarker(Graphics g, int x, int y, int radius, int state) {
      g.fillCircle(x, y, radius + 3, UiTheme.purpleEdge, 90, 0);
      g.fillCircle(x, y, radius, UiTheme.purpleFocus, 220, 0);
      g.fillCircle(x, y + 2, radius * 2 / 3, UiTheme.celebrateCream, 235, 0);
      int eyeSize = Math.max(1, radius / 6);
      int eyeOffset = Math.max(2, radius / 3);
      if (state == 1) {
         int leftEye = x - eyeOffset;
         int eyeTop = y - eyeSize;
         g.drawLineAlpha(leftEye - eyeSize, y, leftEye + eyeSize, eyeTop, UiTheme.shadowB, 255);
         int rightEye = x + eyeOffset;
         g.drawLineAlpha(rightEye - eyeSize, eyeTop, rightEye + eyeSize, y, UiTheme.shadowB, 255);
         return;
      }

      int eyeRadius = eyeSize + 1;
      g.fillCircle(x - eyeOffset, y, eyeRadius, UiTheme.shadowB, 255, 0);
      if (state == 2) {
         g.drawHorizontalLine(x + eyeOffset - eyeSize, y, eyeSize * 2 + 1, UiTheme.shadowB);
         return;
      }

      g.fillCircle(x + eyeOffset, y, eyeRadius, UiTheme.shadowB, 255, 0);
   }

   /**
    * Draws the centred task list window. It shows as many rows as fit between 48 pixels of top
    * space, the footer and a 16 pixel margin. For example, a 400 high screen with a 30 pixel
    * footer and 16 pixel rows fits (400 - 48 - 30 - 16) / 16 = 19 rows; later rows are not drawn.
    */
   private void drawTaskPanel(Graphics g, int frame) {
      int screenWidth = this.client.getGameWidth();
      int screenHeight = this.client.getGameHeight();
      int rowHeight = this.compactLayout ? 14 : 16;
      int rows = Math.max(1, this.taskCount);
      int panelWidth = Math.min(this.compactLayout ? 320 : 380, screenWidth - 16);
      int footerHeight = Math.max(this.compactLayout ? 26 : 30, this.extendedUi ? this.client.scaleUi(40) : 0);
      int visibleRows = Math.min(rows, Math.max(1, (screenHeight - 48 - footerHeight - 16) / rowHeight));
      int panelHeight = visibleRows * rowHeight + 40 + footerHeight;
      int panelX = Layout.centerX(screenWidth, panelWidth);
      int panelY = Math.max(8, (screenHeight - panelHeight) / 2);
      setRect(this.taskPanelBox, panelX, panelY, panelWidth, panelHeight);
      g.fillRectAlpha(0, 0, screenWidth, screenHeight + 12, 0, 60);
      UiTheme.drawWindow(g, panelX, panelY, panelWidth, panelHeight, this.journalTitle);
      int right = panelX + panelWidth;
      setRect(this.taskCloseBox, right - 24, panelY + 2, 20, 20);
      UiTheme.drawCloseButton(g, this.taskCloseBox[0], this.taskCloseBox[1], 20, this.isHovered(this.taskCloseBox));
      int rowY = panelY + 32;
      if (this.taskCount == 0) {
         g.drawCenteredString(panelWidth / 2 + panelX, this.tasksLoading ? "Loading..." : "No tasks yet.", UiTheme.textLabel, 0, 1, panelY + 44);
      }

      int progressWidth = 0;

      for(int task = 0; task < visibleRows && task < this.taskCount; ++task) {
         int state = this.taskKinds[task];
         int centerY = rowHeight / 2 + rowY;
         if (state == 2) {
            g.fillRectAlpha(panelX + 6, rowY, panelWidth - 12, rowHeight, UiTheme.purpleSelect, 116);
         }

         if (state == 1) {
            drawCross(g, panelX + 16, centerY);
         } else if (state == 2) {
            drawArrow(g, panelX + 20, centerY, 1.0, 0.0, 5);
         } else {
            g.fillCircle(panelX + 16, centerY, 3, UiTheme.textDim, 160, 0);
         }

         // The progress label width is reset after every row, so rows without a meter give their
         // label the full width.
         if (this.taskProgressLabels[task].length() != 0) {
            progressWidth = g.textWidth(0, this.taskProgressLabels[task]) + 10;
         }

         int color = state == 1 ? UiTheme.textDim : (state == 2 ? UiTheme.goldHot : UiTheme.textBody);
         String line = this.taskWrappers[task].wrap(g, this.taskLabels[task], panelWidth - 40 - progressWidth, 1);
         int textY = centerY + 5;
         g.drawString(line, panelX + 28, textY, color, 1);
         if (progressWidth > 0) {
            g.drawString(this.taskProgressLabels[task], right - 6 - progressWidth + 2, textY, state == 1 ? UiTheme.good : UiTheme.textLabel, 0);
         }

         rowY += rowHeight;
         progressWidth = 0;
      }

      int buttonY = panelY + panelHeight - footerHeight + 2;
      int buttonHeight = footerHeight - 8;
      int focusWidth = g.textWidth(1, "Change focus") + 20;
      setRect(this.changeFocusBox, panelX + 10, buttonY, focusWidth, buttonHeight);
      this.drawButton(g, this.changeFocusBox, "Change focus", false, true);
      int closeWidth = g.textWidth(1, "Close") + 24;
      setRect(this.closeButtonBox, right - 10 - closeWidth, buttonY, closeWidth, buttonHeight);
      this.drawButton(g, this.closeButtonBox, "Close", false, true);
      // The task panel uses this stamp; handleClick checks it before treating clicks as task panel
      // clicks.
      this.resumePanelVisibleAt = frame;
   }

   /**
    * Collapsed journal card: title, progress count, one wrapped detail line with an optional
    * meter, and a bar filled by done/total. For example, width 320 gives an inner width of 298, so
    * 3 of 7 fills 298 * 3 / 7 = 127 pixels.
    */
   private void drawJournalSummary(Graphics g, int frame) {
      int x = this.journalPanelBox[0];
      int y = this.journalPanelBox[1];
      int width = this.journalPanelBox[2];
      int height = this.journalPanelBox[3];
      boolean hovered = this.isHovered(this.journalPanelBox);
      UiTheme.drawPanel(g, x, y, width, height, 168);
      g.fillRectAlpha(x + 2, y + 2, 3, height - 4, UiTheme.good, 200);
      int textX = x + 11;
      int titleY = y + 14;
      g.drawString("WEEK ONE", textX, titleY, hovered ? UiTheme.goldHot : UiTheme.goldTitle, 1);
      if (this.journalNameUpper.length() > 0) {
         int nameOffset = g.textWidth(1, "WEEK ONE ");
         g.drawString(this.journalNameUpper, nameOffset + textX + 4, titleY, UiTheme.good, 1);
      }

      int progressWidth = g.textWidth(0, this.journalProgress);
      int right = x + width;
      setRect(this.journalIconBox, right - 18, y + 4, 14, 14);
      g.fillRectAlpha(this.journalIconBox[0], this.journalIconBox[1], 14, 14, this.isHovered(this.journalIconBox) ? UiTheme.purpleSelect : UiTheme.closeFill, 220);
      g.drawRect(this.journalIconBox[0], this.journalIconBox[1], 14, 14, UiTheme.closeBorder);
      g.drawHorizontalLine(this.journalIconBox[0] + 4, this.journalIconBox[1] + 7, 6, UiTheme.textLabel);
      g.drawString(this.journalProgress, this.journalIconBox[0] - 6 - progressWidth, titleY, UiTheme.textLabel, 0);
      int meterWidth = this.journalMeter.length() == 0 ? 0 : g.textWidth(0, this.journalMeter) + 8;
      String detail = this.journalDetail.length() == 0 ? "All done this week!" : this.journalDetail;
      int innerWidth = width - 22;
      String line = this.bodyWrapper.wrap(g, detail, innerWidth - meterWidth, 0);
      int detailY = y + 29;
      g.drawString(line, textX, detailY, UiTheme.textBody, 0);
      if (meterWidth > 0) {
         g.drawString(this.journalMeter, right - 6 - meterWidth + 4, detailY, UiTheme.goldHot, 0);
      }

      int bottom = y + height;
      g.fillRectAlpha(x + 10, bottom - 10, width - 20, 6, UiTheme.voidBox, 200);
      // A zero total leaves the bar empty, which also avoids dividing by zero.
      int fillWidth = this.journalTotal > 0 ? innerWidth * this.journalDone / this.journalTotal : 0;
      if (fillWidth > 0) {
         g.fillRectAlpha(textX, bottom - 9, fillWidth, 4, UiTheme.good, 200);
      }

      this.journalPanelVisibleAt = frame;
   }

   /**
    * Per-frame overlay pass, run from render with the clip reset. The spotlight bubble, backpack
    * pointer, quest arrow, screen-edge marker and task panel need the custom UI to be active. The
    * overlay UI is drawn last, with its celebration placed below the step panel when that panel
    * was drawn last frame, or at a third of the height otherwise.
    */
   private void drawOverlay(Graphics g) {
      int frame = this.client.getFrameCounter();
      int panelTop = 0;
      this.drawnThisFrame = false;
      if (this.isCustomUiActive()) {
         if (this.blockingPanel && this.isStepActive() && !this.journalExpanded) {
            this.drawHintBubble(g, frame);
         }

         if (this.stepKind == 4 && this.isStepActive() && this.targetPanelVisibleAt == frame && !this.client.isBlockingDialogOpen()) {
            this.drawHintTarget(g, frame);
         }

         this.drawWispRing(g, frame);
         this.drawAimMarker(g);
         if (this.taskPanelOpen && (this.mode == 3 || this.taskCount > 0)) {
            this.drawTaskPanel(g, frame);
         }
      }

      if (ClientConfig.C_CUSTOM_UI && !this.client.isUiHidden()) {
         int previousFrame = frame - 1;
         int celebrationY;
         if (this.mainPanelVisibleAt >= previousFrame) {
            celebrationY = this.mainPanelBox[1] + this.mainPanelBox[3] + 46;
         } else {
            celebrationY = this.client.getGameHeight() / 3;
         }

         int pointerX;
         int pointerY;
         int highlight = this.highlightIndex;
         // The celebration pointer aims at the step-bar segment of highlightIndex. Without it, it
         // aims into the collapsed header when that is shown, and -1,-1 means no pointer.
         if (highlight > 0 && this.mainPanelVisibleAt >= previousFrame && this.computeHighlightPoint(highlight, this.pointerPos)) {
            pointerX = this.pointerPos[0];
            pointerY = this.pointerPos[1];
         } else if (this.tutorialPanelVisibleAt >= previousFrame && this.journalExpanded) {
            pointerX = this.tutorialPanelBox[0] + 40;
            pointerY = this.tutorialPanelBox[3] / 2 + this.tutorialPanelBox[1];
         } else {
            pointerY = -1;
            pointerX = -1;
         }

         if (this.mainPanelVisibleAt >= previousFrame) {
            panelTop = this.mainPanelBox[1] + this.mainPanelBox[3] + 2;
         }

         this.overlayUi.draw(
            g,
            this.client.getGameWidth(),
            this.client.getGameHeight(),
            celebrationY,
            panelTop,
            pointerX,
            pointerY,
            this.client.isTouchMode()
         );
      }

      // Published for handleClick, which may run separately from the render that set
      // drawnThisFrame.
      this.wasDrawn = this.drawnThisFrame;
   }

   // Points from the screen centre towards an off-target focus tile.
   private void drawAimMarker(Graphics g) {
      // Only draws in the same frame as drawHintOverlay, and only if that pass found no on-screen
      // world target for the pointer.
      if (this.isTutorialActive() && this.frameStamp == this.client.getFrameCounter() && !this.pointerDrawn && !this.client.isBlockingDialogOpen()) {
         int tileX = this.targetTileX();
         int tileY = this.targetTileY();
         Mob player = this.client.getLocalPlayer();
         if (tileX >= 0 && tileY >= 0 && player != null) {
            int dx = tileX - this.tileXOfObject(player);
            int dy = tileY - this.tileYOfObject(player);
            if (dx != 0 || dy != 0) {
               int rotation = this.client.cameraRotation & 255;
               int[] table = Trig.trigTable;
               // Turns the 0 to 255 camera rotation into an index into Trig.trigTable. sin is read
               // at that index and cos 1024 entries later, and the tile offset is rotated into a
               // screen direction.
               int angle = 1024 - rotation * 4 & 1023;
               int sin = table[angle];
               int cos = table[angle + 1024];
               long worldDx = dx * 1024L;
               long worldDy = dy * 1024L;
               long cosLong = cos;
               long sinLong = sin;
               double screenDx = (cosLong * worldDx + sinLong * worldDy) / 32768.0;
               double screenDy = -(cosLong * worldDy - sinLong * worldDx) / 32768.0;
               double length = Math.max(1.0, Math.sqrt(screenDx * screenDx + screenDy * screenDy));
               double dirX = screenDx / length;
               double dirY = screenDy / length;
               int screenWidth = this.client.getGameWidth();
               int screenHeight = this.client.getGameHeight();
               int halfWidth = screenWidth / 2;
               int halfHeight = screenHeight / 2;
               // The marker sits on an ellipse around the screen centre, in the target's
               // direction. For example, an 800x600 game gives radii 250 and 190, and the 40 pixel
               // minimum keeps it off the centre on small screens.
               int reachX = Math.max(40, halfWidth - 150);
               int reachY = Math.max(40, halfHeight - 110);
               int markerX = halfWidth + (int)Math.round(reachX * dirX);
               int markerY = halfHeight + (int)Math.round(reachY * dirY);
               // Either 0 or 1, switching every few frames, which adds a one-pixel throb to the
               // arrow and ring.
               int bob = (this.client.getFrameCounter() / 3 & 3) / 2;
               int arrowSize = bob + 13;
               int ringRadius = bob + 22;
               g.fillCircle(markerX, markerY, ringRadius, UiTheme.voidBox, 150, 0);
               g.fillCircle(markerX, markerY, ringRadius, 16767336, 26, 0);
               double arrowLength = arrowSize;
               drawArrow(g, markerX + (int)Math.round(dirX * arrowLength), markerY + (int)Math.round(arrowLength * dirY), dirX, dirY, arrowSize);
               // The distance is the larger of the X and Y tile gaps. The label string is rebuilt
               // only when that number changes.
               int distance = Math.max(Math.abs(dx), Math.abs(dy));
               if (distance != this.tileLabelCount) {
                  this.tileLabelCount = distance;
                  this.tileLabel = new StringBuilder().append(distance).append(distance == 1 ? " tile" : " tiles").toString();
               }

               g.drawCenteredString(markerX, this.tileLabel, 16774084, 0, 0, markerY + arrowSize + 16);
            }
         }
      }
   }

   /**
    * Draws the paused bar and its Resume button, whose box handleClick tests in mode 2.
    */
   private void drawTutorialPaused(Graphics g, int frame) {
      int x = this.tutorialPanelBox[0];
      int y = this.tutorialPanelBox[1];
      int width = this.tutorialPanelBox[2];
      int height = this.tutorialPanelBox[3];
      UiTheme.drawPanel(g, x, y, width, height, 168);
      g.fillRectAlpha(x + 2, y + 2, 3, height - 4, UiTheme.textDim, 200);
      g.drawString("Tutorial paused", x + 11, height / 2 + y + 5, UiTheme.textLabel, 1);
      int buttonWidth = g.textWidth(0, "Resume") + 14;
      setRect(this.resumeButtonBox, x + width - buttonWidth - 4, y + 3, buttonWidth, height - 6);
      this.drawButton(g, this.resumeButtonBox, "Resume", false, false);
      this.tutorialPanelVisibleAt = frame;
   }

   /**
    * Collapsed one-line header used for an expanded step panel or journal. In journal mode the
    * title comes from journalHeaderText and the text argument is not shown. The close button
    * exists only when closable is set, otherwise journalPlusBox stays cleared so it cannot be
    * clicked.
    */
   private void drawJournalHeader(Graphics g, String text, boolean closable, int frame) {
      int x = this.tutorialPanelBox[0];
      int y = this.tutorialPanelBox[1];
      int width = this.tutorialPanelBox[2];
      int height = this.tutorialPanelBox[3];
      UiTheme.drawPanel(g, x, y, width, height, 168);
      g.fillRectAlpha(x + 2, y + 2, 3, height - 4, this.mode == 3 ? UiTheme.good : UiTheme.goldHot, 200);
      boolean hovered = this.isHovered(this.tutorialPanelBox);
      String title = this.mode == 3 ? this.journalHeaderText() : text;
      int textY = height / 2 + y + 5;
      g.drawString(title, x + 11, textY, hovered ? UiTheme.goldHot : UiTheme.goldTitle, 1);
      int inner = height - 6;
      int size = Math.min(inner, this.extendedUi ? inner : 14);
      clearBox(this.journalPlusBox);
      if (closable) {
         setRect(this.journalPlusBox, x + width - size - 4, y + (height - size) / 2, size, size);
         UiTheme.drawCloseButton(g, this.journalPlusBox[0], this.journalPlusBox[1], size, this.isHovered(this.journalPlusBox));
      }

      g.drawCenteredString((closable ? this.journalPlusBox[0] - 14 : x + width - 16) + 5, "+", hovered ? UiTheme.goldHot : UiTheme.textLabel, 0, 1, textY);
      this.tutorialPanelVisibleAt = frame;
   }

   /**
    * Uses the same segment arithmetic as drawStepBar to find the centre of a step's segment, with
    * the step clamped into 1..total. For example, a 200 pixel bar with 5 steps has 39 pixel
    * segments with 1 pixel gaps, so step 3 lands at x + 2 * 40 + 19 = x + 99.
    */
   private boolean computeHighlightPoint(int step, int[] out) {
      int barWidth = this.stepListBox[2];
      if (barWidth > 0) {
         int total = this.stepTotal;
         if (total > 0) {
            int gap = total > 40 ? 0 : 1;
            int last = total - 1;
            int segmentWidth = Math.max(1, (barWidth - gap * last) / total);
            int segment = Math.max(0, Math.min(last, step - 1));
            out[0] = this.stepListBox[0] + segment * (gap + segmentWidth) + segmentWidth / 2;
            out[1] = this.stepListBox[1] + this.stepListBox[3] / 2;
            return true;
         }
      }

      return false;
   }

   /**
    * One segment per step: earlier steps green, the current step pulsing gold (green once hintDone
    * is set), later steps dim. Above 40 steps the gaps disappear, and the last segment stretches
    * to absorb rounding so the bar always fills the box.
    */
   private void drawStepBar(Graphics g, int frame) {
      int x = this.stepListBox[0];
      int y = this.stepListBox[1];
      int width = this.stepListBox[2];
      int height = this.stepListBox[3];
      int segments = Math.max(1, this.stepTotal);
      int gap = segments > 40 ? 0 : 1;
      int last = segments - 1;
      int segmentWidth = Math.max(1, (width - gap * last) / segments);
      g.fillRectAlpha(x - 1, y - 1, width + 2, height + 2, UiTheme.voidBox, 200);
      int pulse = frame / 2 & 15;

      for(int segment = 0; segment < segments; ++segment) {
         int segmentX = (segmentWidth + gap) * segment + x;
         int drawWidth = segment == last ? x + width - segmentX : segmentWidth;
         int current = this.stepNumber - 1;
         if (segment >= current && (segment != current || !this.hintDone)) {
            if (segment == current) {
               g.fillRectAlpha(segmentX - 1, y - 2, drawWidth + 2, height + 4, UiTheme.goldHot, pulse * 3 + 40);
               g.fillRectAlpha(segmentX, y, drawWidth, height, UiTheme.goldHot, pulse * 2 + 210);
            } else {
               g.fillRectAlpha(segmentX, y, drawWidth, height, UiTheme.textDim, 70);
            }
         } else {
            g.fillRectAlpha(segmentX, y, drawWidth, height, UiTheme.good, 200);
         }
      }

   }

   // Picks the target NPC closest to the focus tile, or else the closest to the player; once per frame.
   private void refreshTargetObject() {
      int frame = this.client.getFrameCounter();
      if (this.lastFrameTick != frame) {
         this.lastFrameTick = frame;
         int nearFocus = -1;
         this.focusObjectId = -1;
         int targetType = this.currentTargetIndex();
         if (targetType >= 0) {
            Mob player = this.client.getLocalPlayer();
            if (player != null) {
               int playerX = this.tileXOfObject(player);
               int playerY = this.tileYOfObject(player);
               int focusX = this.primaryTargetIndex();
               int focusY = this.backupTargetIndex();
               int npcCount = this.client.getNpcCount();
               int nearestDistance = Integer.MAX_VALUE;
               int nearest = -1;
               int focusDistance = Integer.MAX_VALUE;

               // Candidates are NPCs whose maxHits equals the target type and are identified by
               // bodyStyle. Distances are the larger of the X and Y tile gaps from the player.
               for(int index = 0; index < npcCount; ++index) {
                  Mob npc = this.client.getNpc(index);
                  if (npc != null && npc.maxHits == targetType) {
                     int npcX = this.tileXOfObject(npc);
                     int npcY = this.tileYOfObject(npc);
                     int distance = Math.max(Math.abs(npcX - playerX), Math.abs(npcY - playerY));
                     // An NPC within 12 tiles of the focus tile wins over any other, and among
                     // those the one closest to the player is chosen. Without a focus tile only
                     // the overall nearest is kept.
                     if (focusX >= 0 && focusY >= 0 && Math.max(Math.abs(npcX - focusX), Math.abs(npcY - focusY)) <= 12 && distance < focusDistance) {
                        nearFocus = npc.bodyStyle;
                        focusDistance = distance;
                     }

                     if (distance < nearestDistance) {
                        nearest = npc.bodyStyle;
                        nearestDistance = distance;
                     }
                  }
               }

               this.focusObjectId = nearFocus >= 0 ? nearFocus : nearest;
            }
         }
      }
   }

   /**
    * For quest steps, points a bobbing arrow at the quest button from its left. The vector arrow
    * is used when the sprite would start left of x 2 or fails to draw.
    */
   private void drawWispRing(Graphics g, int frame) {
      if (this.stepKind == 8 && this.isStepActive() && !this.client.isBlockingDialogOpen()) {
         QuestOverlay questOverlay = this.client.getQuestOverlay();
         if (questOverlay != null && questOverlay.getQuestButtonBounds(this.wispBox)) {
            int bob = pulseOffset(System.currentTimeMillis(), 800L, 4);
            String sprite = HintBubble.getArrowSprite(3, this.compactLayout ? 28 : 36);
            int size = Math.max(20, HintBubble.getSpriteSize(this.client, sprite));
            int spriteX = this.wispBox[0] - size - 4 - bob;
            int spriteY = this.wispBox[1] + Math.min(this.wispBox[3], 40) / 2 - size / 2;
            if (spriteX < 2 || !HintBubble.drawSprite(this.client, g, sprite, spriteX, spriteY, 255, false)) {
               drawArrow(g, this.wispBox[0] - 4 - bob, this.wispBox[1] + 12, 1.0, 0.0, 7);
            }
         }
      }
   }

   /**
    * Returns the first NPC slot holding the chosen bodyStyle, or null when nothing was chosen or
    * it is no longer in the list.
    */
   private Mob findTargetObject() {
      this.refreshTargetObject();
      if (this.focusObjectId < 0) {
         return null;
      }

      int npcCount = this.client.getNpcCount();

      for(int index = 0; index < npcCount; ++index) {
         Mob npc = this.client.getNpc(index);
         if (npc != null && npc.bodyStyle == this.focusObjectId) {
            return npc;
         }
      }

      return null;
   }

   /**
    * Draws the pointer above the backpack slot recorded this frame by drawBackpackTarget.
    * drawOverlay only calls it when that stamp matches the current frame.
    */
   private void drawHintTarget(Graphics g, int frame) {
      int bob = pulseOffset(System.currentTimeMillis(), 800L, 4);
      String sprite = HintBubble.getPointerSprite(0, this.compactLayout ? 18 : 24);
      int size = Math.max(18, HintBubble.getSpriteSize(this.client, sprite));
      int centerX = this.targetBox[0] + this.targetBox[2] / 2;
      int spriteY = this.targetBox[1] - size / 2 - 1 - bob;
      if (!HintBubble.drawSpriteCentered(this.client, g, sprite, centerX, spriteY, 255, false)) {
         drawArrow(g, centerX, this.targetBox[1] - 2 - bob, 0.0, 1.0, 7);
      }

   }

   /**
    * The pending fields and counter are written even while events are suppressed, so the latest
    * event stays observable. Only unsuppressed events reach the client.
    */
   private void fireEvent(int event, int argA, int argB) {
      this.pendingEvent = event;
      this.pendingEventA = argA;
      this.pendingEventB = argB;
      ++this.eventCount;
      if (!this.eventsSuppressed && this.client != null) {
         this.client.sendTutorialEvent(event, argA, argB);
      }

   }

   /**
    * Draws a two-pixel-thick stroke that descends to x - 1 and rises to x + 4, used to mark
    * finished tasks.
    */
   private static void drawCross(Graphics g, int x, int y) {
      int left = x - 4;
      int middle = x - 1;
      int lowY = y + 3;
      g.drawLineAlpha(left, y, middle, lowY, UiTheme.good, 255);
      int lowerY = y + 4;
      g.drawLineAlpha(left, y + 1, middle, lowerY, UiTheme.good, 255);
      int right = x + 4;
      g.drawLineAlpha(middle, lowY, right, y - 3, UiTheme.good, 255);
      g.drawLineAlpha(middle, lowerY, right, y - 2, UiTheme.good, 255);
   }

   /**
    * Sends event 0 at most once per step. handleStep clears stepFinished when a different step
    * arrives.
    */
   private void completeHint() {
      if (!this.stepFinished) {
         this.stepFinished = true;
         this.fireEvent(0, this.stepId, this.stepNumber);
      }
   }

   /**
    * Called every frame. It fires the one-time start callback, announces new steps to chat without
    * the custom UI, and detects step completion. In tutorial mode with no step, it also sends a
    * single idle event once 2.5 s pass after the last state message.
    */
   public void tick() {
      if (this.client != null) {
         if (this.hasStarted && !this.openedTutorial) {
            this.openedTutorial = true;
            this.client.onTutorialStarted();
         }

         this.overlayUi.setMode(this.client.getUiMode());
         if (this.stepActive && !this.hasDoneMessage && this.mode == 1) {
            if (!ClientConfig.C_CUSTOM_UI && (this.stepId != this.lastStepIdSeen || !this.stepKey.equals(this.lastStepKeySeen))) {
               this.lastStepIdSeen = this.stepId;
               this.lastStepKeySeen = this.stepKey;
               this.sendMessage("@cya@Wisp: @whi@", this.stepText);
            }

            // Tab steps with flag 1 complete as soon as the client reports the target tab open.
            if (this.stepKind == 5 && (this.stepFlags & 1) != 0 && !this.hintDone && this.client.isTabOpen(this.stepTarget)) {
               this.hintDone = true;
               this.completeHint();
            }

            // camera steps complete once the view has turned far enough
            if ((this.stepFlags & 4) != 0 && !this.hintDone) {
               int angle = this.client.cameraRotation & 255;
               int startAngle = this.lastCameraAngle;
               // The first tick of a camera step only records the starting angle. Returning early
               // is harmless because this is the last check in the method.
               if (startAngle < 0) {
                  this.lastCameraAngle = angle;
                  return;
               }

               int turned = Math.abs(angle - startAngle);
               // The turn is measured around the 256-step circle. For example, from 250 to 10 the
               // raw gap 240 becomes 16, which is too small, while reaching 30 gives 36 and
               // completes the step.
               if (Math.min(turned, 256 - turned) >= 24) {
                  this.hintDone = true;
                  this.completeHint();
               }
            }
         } else if (this.mode == 1 && !this.stepActive && !this.idleNotified && this.active && System.currentTimeMillis() - this.stateTime > 2500L) {
            this.idleNotified = true;
            this.fireEvent(2, -1, -1);
         }

      }
   }

   /**
    * Routes a click to the overlay and returns true when it was consumed. The order is: open
    * overlay UI, task panel, step panel, collapsed header or paused bar, journal card. Passive
    * clicks are only consumed while the spotlight bubble was drawn.
    */
   public boolean handleClick(int x, int y, int button, boolean passive) {
      if (ClientConfig.C_CUSTOM_UI && this.client != null) {
         if (this.overlayUi.isOpen()) {
            return this.overlayUi.handleClick(button);
         }

         int frame = this.client.getFrameCounter();
         // While the task panel is up, every click is consumed. Clicks on either close control or
         // outside the panel close it, and Change focus closes it and sends the focus command.
         if (this.isTaskPanelShown() && this.resumePanelVisibleAt >= frame - 2) {
            if (button == 1) {
               if (!pointInBox(this.taskCloseBox, x, y) && !pointInBox(this.closeButtonBox, x, y) && pointInBox(this.taskPanelBox, x, y)) {
                  if (pointInBox(this.changeFocusBox, x, y)) {
                     this.taskPanelOpen = false;
                     if (this.eventsSuppressed) {
                        // With events suppressed, the focus request is recorded as pending event
                        // -2 instead of a command.
                        this.pendingEvent = -2;
                        ++this.eventCount;
                     } else {
                        this.client.sendCommand("journal focus");
                     }
                  }
               } else {
                  this.taskPanelOpen = false;
               }
            }

            return true;
         }

         if (!this.client.isBlockingDialogOpen() && this.isCustomUiActive()) {
            boolean blocking = this.wasDrawn && this.blockingPanel;
            if (passive && !blocking) {
               return false;
            }

            if (this.isStepActive() && !this.journalExpanded && this.mainPanelVisibleAt >= frame - 2 && pointInBox(this.mainPanelBox, x, y)) {
               if (button == 1) {
                  this.handleBoxClick(x, y);
               }

               return true;
            }

            int recentFrame = frame - 2;
            // The header or paused bar takes clicks only when it is actually the shown panel.
            // Resume sends event 3, the step header's close button sends event 4, and any other
            // click expands the step panel again.
            if (this.tutorialPanelVisibleAt >= recentFrame && (this.journalExpanded || this.mode == 2) && pointInBox(this.tutorialPanelBox, x, y)) {
               if (button == 1) {
                  if (this.mode == 2) {
                     if (pointInBox(this.resumeButtonBox, x, y)) {
                        this.fireEvent(3, -1, -1);
                     }
                  } else if (this.isStepActive() && pointInBox(this.journalPlusBox, x, y)) {
                     this.fireEvent(4, -1, -1);
                  } else {
                     this.journalExpanded = false;
                  }
               }

               return true;
            }

            if (this.mode == 3
               && this.journalVisible
               && !this.journalExpanded
               && this.journalPanelVisibleAt >= recentFrame
               && pointInBox(this.journalPanelBox, x, y)) {
               if (button == 1) {
                  // The minus icon collapses the journal card into the header, and any other click
                  // on the card opens the task list.
                  if (pointInBox(this.journalIconBox, x, y)) {
                     this.journalExpanded = true;
                  } else {
                     this.openJournal();
                  }
               }

               return true;
            }
         }
      }

      return false;
   }

   // Handles "@vstut@v1|"-prefixed server messages; returns true when the message was consumed.
   public boolean handleMessage(String message) {
      boolean handled = false;
      if (message != null && message.startsWith("@vstut@v1|")) {
         // Any message with the prefix returns true, even when it is too long, malformed or
         // rejected, so protocol lines never reach the chat box. Splitting starts at 10, the
         // length of the prefix.
         if (message.length() <= 400 && message.indexOf(10) < 0 && message.indexOf(13) < 0) {
            int partCount = this.splitMessage(message, 10);
            if (partCount < 1) {
               return true;
            }

            try {
               String command = this.partsBuffer[0];
               if ("state".equals(command)) {
                  handled = this.handleState(partCount);
               } else if ("step".equals(command)) {
                  handled = this.handleStep(partCount);
               } else if ("hint".equals(command)) {
                  handled = this.handleHint(partCount);
               } else if ("celebrate".equals(command)) {
                  handled = this.handleCelebrate(partCount);
               } else if ("done".equals(command)) {
                  handled = this.handleDone(partCount);
               } else if ("journal".equals(command)) {
                  handled = this.handleJournal(partCount);
               } else if ("jtask".equals(command)) {
                  handled = this.handleTaskLine(partCount);
               } else if ("clear".equals(command)) {
                  handled = this.handleClear(partCount);
               }

               // The first accepted message marks the tutorial active, which lets tick fire the
               // start callback and idle event.
               if (handled) {
                  this.active = true;
                  this.hasStarted = true;
               }
            } catch (RuntimeException ignored) {
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Returns the bottom edge of the panel that drawPanel would show, or -1 when none applies or
    * the custom UI is inactive. It relayouts first, so the result ignores any shift applied under
    * the spotlight.
    */
   public int getPanelBottom() {
      if (this.isCustomUiActive() && this.isPanelVisible()) {
         if (!this.layoutPanels()) {
            return -1;
         }

         int top;
         int height;
         if (this.isStepActive() && !this.journalExpanded) {
            top = this.mainPanelBox[1];
            height = this.mainPanelBox[3];
         } else if (!this.isStepActive() && this.mode != 2) {
            if (this.mode != 3 || !this.journalVisible) {
               return -1;
            }

            if (this.journalExpanded) {
               top = this.tutorialPanelBox[1];
               height = this.tutorialPanelBox[3];
            } else {
               top = this.journalPanelBox[1];
               height = this.journalPanelBox[3];
            }
         } else {
            top = this.tutorialPanelBox[1];
            height = this.tutorialPanelBox[3];
         }

         return top + height;
      }

      return -1;
   }

   public boolean isPanelVisible() {
      if (!ClientConfig.C_CUSTOM_UI) {
         return false;
      }

      // With the custom UI on, a panel is visible during an active step, while paused, in journal
      // mode with a journal received, or while the overlay UI is open.
      return this.isStepActive() || this.mode == 2 || this.mode == 3 && this.journalVisible || this.overlayUi.isOpen();
   }

   public boolean isTaskPanelShown() {
      // Same condition that drawOverlay uses to draw the task panel.
      return this.taskPanelOpen && ClientConfig.C_CUSTOM_UI && (this.mode == 3 || this.taskCount > 0);
   }

   public void announceLevelUp(int skill, int oldLevel, int newLevel) {
      // Requires an actual level gain from a known level, alert bit 0 and a mode other than off.
      // It shows celebration index 6 ("Level up!"), with the skill name when the client has one.
      if (oldLevel > 0 && newLevel > oldLevel && (this.alertFlags & 1) != 0 && this.mode != 0 && this.client != null) {
         String skillName = this.client.getSkillName(skill);
         String text = skillName != null && skillName.length() != 0 ? skillName + " " + newLevel : "Level " + newLevel;
         if (ClientConfig.C_CUSTOM_UI) {
            this.overlayUi.showCelebration(2, 6, text);
            if (this.overlayUi.getChatMode() == 2) {
               this.sendMessage("@gre@", "Level up! " + text);
            }
         }

      }
   }

   /**
    * Opens the task list in its loading state and asks the client for the journal through event 6.
    * The first "jtask" reply clears the loading text.
    */
   public void openJournal() {
      this.taskPanelOpen = true;
      this.tasksLoading = true;
      this.fireEvent(6, -1, -1);
   }

   public void drawTargetTile(int index, int x, int y, int width, int height) {
      // Captures the screen area of the ground item on ground steps so that drawGroundMarker can
      // draw a glow from it.
      if (this.client != null && this.isTutorialActive() && this.stepKind == 6 && index == this.stepTarget) {
         this.overlayCache.capture(this.client.getSurface(), x, y, width, height);
      }

   }

   public void drawTargetObject(int index, int x, int y, int width, int height) {
      // Captures the screen area of the chosen NPC so that drawObjectBox can draw a glow from it.
      if (this.client != null && this.isTargetObject(index)) {
         this.overlayCache.capture(this.client.getSurface(), x, y, width, height);
      }

   }

   /**
    * Back closes the overlay UI first, then the task panel, and returns false when neither was
    * open.
    */
   public boolean consumeBackPress() {
      if (this.overlayUi.isOpen() && ClientConfig.C_CUSTOM_UI) {
         this.overlayUi.close();
         return true;
      } else if (this.taskPanelOpen && ClientConfig.C_CUSTOM_UI) {
         this.taskPanelOpen = false;
         return true;
      } else {
         return false;
      }
   }

   public void drawGroundMarker(int index, int x, int y, int width, int height) {
      // For the targeted ground item it draws the captured glow and records its box once per frame
      // for drawHintOverlay. Any call for a different index clears the captured pixels.
      if (this.client != null && this.isTutorialActive() && this.stepKind == 6 && index == this.stepTarget) {
         int pulse = this.client.getFrameCounter() / 2 & 15;
         this.overlayCache.drawGlow(this.client.getSurface(), pulse > 7 ? 16774084 : 16767336, 16767336);
         if (this.groundBoxVisibleAt != this.client.getFrameCounter()) {
            setRect(this.groundBox, x, y, width, height);
            this.groundBoxVisibleAt = this.client.getFrameCounter();
         }

      } else {
         this.overlayCache.clear();
      }
   }

   /**
    * Runs before the overlay pass. Without the custom UI it clears the step panel box so stale
    * clicks cannot hit it; otherwise it sets blockingPanel. It draws the panel now unless the
    * spotlight bubble will draw it later with its shift.
    */
   public void updatePointerState() {
      if (!this.isCustomUiActive()) {
         clearBox(this.mainPanelBox);
      } else {
         boolean needed = this.isStepActive() && !this.journalExpanded && this.isPointerNeeded();
         this.blockingPanel = needed;
         if (!needed) {
            this.drawPanel(this.client.getSurface(), 0);
         }

      }
   }

   public void drawBackpackTarget(int slot, int x, int y, int width, int height) {
      // Both stepTarget and secondaryTarget may name a highlighted slot. The box of the first slot
      // drawn in a frame becomes the pointer target.
      if (this.client != null
         && this.isCustomUiActive()
         && this.isStepActive()
         && this.stepKind == 4
         && slot >= 0
         && (slot == this.stepTarget || slot == this.secondaryTarget)) {
         Graphics g = this.client.getSurface();
         int frame = this.client.getFrameCounter();
         int pulse = frame / 2 & 15;
         int innerX = x + 1;
         int innerY = y + 1;
         int innerWidth = width - 2;
         int innerHeight = height - 2;
         g.fillRectAlpha(innerX, innerY, Math.max(1, innerWidth), Math.max(1, innerHeight), UiTheme.goldHot, pulse + 26);
         g.drawRect(x, y, width, height, UiTheme.goldHot);
         g.drawRect(innerX, innerY, Math.max(1, innerWidth), Math.max(1, innerHeight), pulse > 7 ? UiTheme.goldTitle : UiTheme.goldHot);
         if (this.targetPanelVisibleAt != frame) {
            setRect(this.targetBox, x, y, width, height);
            this.targetPanelVisibleAt = frame;
         }

      }
   }

   // Draws the focus marker on the minimap, or an edge arrow when it lies outside the map circle.
   public void drawAimTarget(int x, int y, int width, int height, int scale, int sin, int cos) {
      if (this.client != null && this.isTutorialActive() && this.client.getLocalPlayer() != null) {
         int tileX = this.targetTileX();
         int tileY = this.targetTileY();
         if (tileX >= 0 && tileY >= 0) {
            int planeBase = this.client.getPlaneOffset() + this.client.getRegionY();
            // Uses the same tileY / 944 comparison as drawTileHighlight. The tile is converted to
            // world units at its centre, then to minimap pixels through scale * 3 / 2048 and the
            // given sin and cos.
            if (tileY / 944 == planeBase / 944) {
               int worldX = (tileX - this.client.getRegionX()) * this.client.getTileSize() + 64;
               int worldY = (tileY - this.client.getRegionY()) * this.client.getTileSize() + 64;
               int dx = (worldX - this.client.getLocalPlayer().direction) * scale * 3 / 2048;
               int dy = (worldY - this.client.getLocalPlayer().kind) * scale * 3 / 2048;
               int centerX = width / 2 + x;
               int markerX = (cos * dx + sin * dy >> 18) + centerX;
               int centerY = y + height / 2;
               int markerY = centerY - (dy * cos - dx * sin >> 18);
               Graphics g = this.client.getSurface();
               int radius = Math.min(width, height) / 2 - 7;
               int offsetX = markerX - centerX;
               int offsetY = markerY - centerY;
               // Targets beyond the map circle, of radius half the smaller side minus 7, get an
               // arrow on the circle's edge pointing outward instead of a dot.
               if (offsetX * offsetX + offsetY * offsetY > radius * radius) {
                  double distX = offsetX;
                  double distY = offsetY;
                  double length = Math.max(1.0, Math.sqrt(distX * distX + distY * distY));
                  double dirX = distX / length;
                  double dirY = distY / length;
                  double edge = radius;
                  drawArrow(g, (int)Math.round(centerX + dirX * edge), (int)Math.round(centerY + edge * dirY), dirX, dirY, 6);
                  return;
               }

               // The dot radius blinks between two sizes every 8 frames.
               int blink = this.client.getFrameCounter() / 8 & 1;
               g.fillCircle(markerX, markerY, blink + 6, UiTheme.voidBox, 190, 0);
               g.fillCircle(markerX, markerY, blink + 4, 16767336, 235, 0);
               g.fillCircle(markerX, markerY, 2, 16774084, 255, 0);
            }
         }
      }
   }

   public void drawObjectBox(int index, int x, int y, int width, int height) {
      // Like drawGroundMarker, but the NPC box is rewritten on every matching call. Calls for
      // other NPCs clear the captured pixels.
      if (this.client != null && this.isTargetObject(index)) {
         int pulse = this.client.getFrameCounter() / 2 & 15;
         this.overlayCache.drawGlow(this.client.getSurface(), pulse > 7 ? 16774084 : 16767336, 16767336);
         setRect(this.objectBox, x, y, width, height);
         this.objectPanelVisibleAt = this.client.getFrameCounter();
      } else {
         this.overlayCache.clear();
      }
   }

   /**
    * Draws the overlay with the clip reset to the full surface. The saved clip values are restored
    * in a finally block so that an exception while drawing does not leave the clip changed.
    */
   public void render() {
      if (this.client != null && this.client.getSurface() != null) {
         Graphics g = this.client.getSurface();
         int clipLeft = g.getClipLeft();
         int clipTop = g.getClipTop();
         int clipRight = g.getClipRight();
         int clipBottom = g.getClipBottom();
         g.resetClip();

         try {
            this.drawOverlay(g);
         } finally {
            g.setClip(clipLeft, clipRight, clipBottom, clipTop);
         }

      }
   }

   /**
    * World-pointer pass run each frame before render. It stamps the frame for drawAimMarker and
    * places the bobbing pointer sprite over a tile, object, NPC or ground target. It sets
    * pointerDrawn when the target was on screen.
    */
   public void drawHintOverlay() {
      this.pointerDrawn = false;
      this.frameStamp = this.client == null ? -100 : this.client.getFrameCounter();
      if (this.isTutorialActive()) {
         HeightField heightField = this.client.getHeightField();
         Collision collision = this.client.getCollision();
         if (heightField != null && collision != null && this.client.getLocalPlayer() != null) {
            Canvas canvas = this.client.getSurface();
            int frame = this.client.getFrameCounter();
            int bob = pulseOffset(System.currentTimeMillis(), 800L, 6);
            String sprite = HintBubble.getPointerSprite(0, this.compactLayout ? 24 : 32);
            switch(this.currentKind()) {
               case 1:
                  if (this.drawTileHighlight(canvas, heightField, collision, this.stepTarget, this.secondaryTarget, frame)) {
                     this.pointerDrawn = true;
                     this.drawHintText(canvas, sprite, this.targetPoint[0], this.targetPoint[1] - 18 - bob);
                  }
                  break;
               case 2:
                  if (QuestOverlay.drawObjectOutline(this.client, heightField, collision, this.stepTarget, this.secondaryTarget, this.tertiaryTarget, 4, this.tilePoints, this.targetPoint)) {
                     this.pointerDrawn = true;
                     this.drawHintText(canvas, sprite, this.targetPoint[0], this.targetPoint[1] - 34 - bob);
                  }
                  break;
               case 3:
                  // NPC and ground pointers rely on boxes recorded earlier in the same frame by
                  // drawObjectBox and drawGroundMarker. The stamp check keeps a stale box from a
                  // past frame from being used.
                  if (this.objectPanelVisibleAt == frame) {
                     this.pointerDrawn = true;
                     this.drawHintText(canvas, sprite, this.objectBox[0] + this.objectBox[2] / 2, this.objectBox[1] - 14 - bob);
                  }
                  break;
               case 6:
                  if (this.groundBoxVisibleAt == frame) {
                     this.pointerDrawn = true;
                     this.drawHintText(canvas, sprite, this.groundBox[0] + this.groundBox[2] / 2, this.groundBox[1] - 14 - bob);
                     break;
                  }

                  // When the ground item was not drawn this frame, its tile is outlined instead,
                  // using the two coordinate arguments.
                  if (this.drawTileHighlight(canvas, heightField, collision, this.secondaryTarget, this.tertiaryTarget, frame)) {
                     this.pointerDrawn = true;
                     this.drawHintText(canvas, sprite, this.targetPoint[0], this.targetPoint[1] - 18 - bob);
                  }
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Full reset of step, journal, event and overlay UI state. hasStarted and openedTutorial are
    * left set, so onTutorialStarted fires at most once per instance.
    */
   public void reset() {
      this.resetState();
      this.stateId = -1;
      this.alertFlags = 0;
      this.active = false;
      this.idleNotified = false;
      this.doneMessage = "";
      this.clearedText = "";
      this.journalId = -1;
      this.journalName = "";
      this.journalNameUpper = "";
      this.journalDetail = "";
      this.journalReward = "";
      this.journalProgress = "";
      this.journalMeter = "";
      this.lastStepIdSeen = -1;
      this.lastStepKeySeen = "";
      this.lastJournalMessage = "";
      this.lastActionTime = 0L;
      this.lastHighlightTime = 0L;
      this.highlightIndex = -1;
      this.eventsSuppressed = false;
      this.pendingEvent = -1;
      this.pendingEventA = -1;
      this.pendingEventB = -1;
      this.eventCount = 0;
      this.overlayUi.reset();
   }
}
