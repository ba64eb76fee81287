/*
 * Shows a panel and a banner with game update notes, fed by server chat lines that start with a
 * fixed tag, which handleMessage strips and routes by type. A state line sets the version counters
 * and slot count. Release lines fill up to 64 slots, where slot 0 is labelled the current update
 * and Newer moves to lower slots. Body lines arrive as numbered parts that are staged, then copied
 * into their slot once the last part lands. On each frame drawButton lays out the banner,
 * handleClick opens the panel, and draw wraps the cached notes into at most 700 lines and scrolls
 * them with a list widget whose entries are left blank.
 */
package app.overlay;

import app.history.Layout;
import app.history.ListMenu;
import app.history.UiTheme;
import app.state.MessageType;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;

public final class UpdateNotesPanel {
   private final GameClient game;
   private final ListMenu listWidget;
   /**
    * Parallel per-slot arrays indexed by release position; a slot's fields are only read while its
    * valid flag is set.
    */
   private final int[] revisionIds = new int[64];
   private final String[] dates = new String[64];
   private final String[] titles = new String[64];
   private final String[] bodies = new String[64];
   private final boolean[] valid = new boolean[64];
   /**
    * Finished body entries for each slot, with kinds "h" for a heading and "p" otherwise; complete
    * is set only when both arrays hold a fully assembled body.
    */
   private final String[][] revisionKinds = new String[64][];
   private final String[][] revisionTexts = new String[64][];
   private final boolean[] complete = new boolean[64];
   private int latestVersion;
   private int seenVersion;
   private int updateCount;
   private boolean visible;
   private boolean stateReceived;
   /**
    * autoShown is set at most once per reset, on the first state line that reports unseen updates;
    * noticeShown records that the chat notice was actually posted.
    */
   private boolean autoShown;
   private boolean noticeShown;
   private int currentIndex;
   /**
    * Revision being assembled from body parts, or -1 when none is in progress or the last attempt
    * was aborted.
    */
   private int pendingRevision = -1;
   private int pageTotal;
   /**
    * nextPart is the part number expected next, and partCount is the number of entries staged so
    * far across all parts.
    */
   private int nextPart;
   private int partCount;
   /**
    * Staging buffers shared by every assembly, which caps one revision at 160 entries.
    */
   private final String[] pendingKinds = new String[160];
   private final String[] pendingTexts = new String[160];
   /**
    * Revision last asked for and when, used to throttle requestRevision.
    */
   private int requestedRevision = -1;
   private long lastRequestTime;
   /**
    * Cache key for the wrapped lines; setting loadedRevision to -1 forces buildLines to rebuild.
    */
   private int loadedRevision = -1;
   private int loadedWidth = -1;
   private int lineCount;
   /**
    * Wrapped display lines: kind 0 paragraph, 1 heading, 2 release summary, 3 blank spacer.
    */
   private final int[] lineKinds = new int[700];
   private final String[] lineTexts = new String[700];
   private final int[] panelBounds = new int[4];
   /**
    * True only if the latest drawButton call laid out the banner, so clicks test the bounds that
    * were drawn.
    */
   private boolean layoutReady;
   private final int[] buttonBounds = new int[4];
   private final int listId;

   public UpdateNotesPanel(GameClient game) {
      this.game = game;
      this.listWidget = new ListMenu(game.getGraphics(), 4);
      // The list widget only tracks scrolling and input, and the 700 given here matches the line
      // cap.
      this.listId = this.listWidget.create(0, 0, 100, 100, 700, 1, false);
   }

   /**
    * Clears protocol state and cached bodies so a new session starts over; stale titles and ids
    * may stay in the arrays, but cleared valid flags hide them.
    */
   public void reset() {
      this.visible = false;
      this.stateReceived = false;
      this.autoShown = false;
      this.noticeShown = false;
      this.updateCount = 0;
      this.latestVersion = 0;
      this.seenVersion = 0;
      this.pendingRevision = -1;
      this.requestedRevision = -1;
      this.loadedRevision = -1;
      int i = 0;

      while(i < 64) {
         this.valid[i] = false;
         this.revisionKinds[i] = null;
         this.revisionTexts[i] = null;
         this.complete[i] = false;
         ++i;
      }

   }

   /**
    * Returns true for every message carrying the tag, even when it is too long, malformed, or of
    * an unknown type, so the caller drops it; returns false only for null or untagged text.
    */
   public boolean handleMessage(String message) {
      if (message != null && message.startsWith("@vspn@v1|")) {
         if (message.length() > 600) {
            return true;
         } else {
            // The tag is 9 characters long. The -1 limit keeps trailing empty fields, so
            // "rel|0|7|d|t|" still yields six fields, with an empty body.
            String[] parts = message.substring(9).split("\\|", -1);
            if (parts.length < 2) {
               return true;
            } else {
               // NumberFormatException is a RuntimeException, so a line with a bad number is
               // silently ignored.
               try {
                  String type = parts[0];
                  if ("state".equals(type)) {
                     this.handleStateLine(parts);
                  } else if ("rel".equals(type)) {
                     this.handleReleaseLine(parts);
                  } else if ("body".equals(type)) {
                     this.handleBodyPart(parts);
                  } else if ("seen".equals(type)) {
                     this.handleSeenLine(parts);
                  }
               } catch (RuntimeException ignored) {
               }

               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Expects state|latest|seen|count. A change in count or latest invalidates every slot so
    * release rows must be resent, while bodies stay cached until a slot gets a different revision
    * id.
    */
   private void handleStateLine(String[] parts) {
      if (parts.length == 4) {
         int latest = Integer.parseInt(parts[1]);
         int seen = Integer.parseInt(parts[2]);
         int count = Integer.parseInt(parts[3]);
         if (latest >= 0 && seen >= 0 && count >= 0 && count <= 64) {
            if (count != this.updateCount || latest != this.latestVersion) {
               for(int i = 0; i < 64; ++i) {
                  this.valid[i] = false;
               }
            }

            this.latestVersion = latest;
            this.seenVersion = seen;
            this.updateCount = count;
            this.stateReceived = true;
            // If slot 0 has not arrived yet, autoShown is still set and handleReleaseLine posts
            // the notice when that row arrives, so the notice appears once either way.
            if (this.hasUnseen() && !this.autoShown && this.updateCount > 0) {
               this.autoShown = true;
               String title = this.valid[0] ? this.titles[0] : null;
               if (title != null) {
                  this.showUpdateNotice();
               }
            }

         }
      }
   }

   /**
    * Expects rel|index|revisionId|date|title|body. Rows past the announced count or over the 10,
    * 48 or 240 character limits are dropped.
    */
   private void handleReleaseLine(String[] parts) {
      if (parts.length == 6) {
         int index = Integer.parseInt(parts[1]);
         int revisionId = Integer.parseInt(parts[2]);
         if (index >= 0 && index < 64 && index < this.updateCount && revisionId > 0 && parts[3].length() <= 10 && parts[4].length() <= 48 && parts[5].length() <= 240) {
            // A new revision in a slot discards that slot's cached body, so old notes never appear
            // under a new title.
            if (this.revisionIds[index] != revisionId) {
               this.revisionKinds[index] = null;
               this.revisionTexts[index] = null;
               this.complete[index] = false;
            }

            this.revisionIds[index] = revisionId;
            this.dates[index] = parts[3];
            this.titles[index] = parts[4];
            this.bodies[index] = parts[5];
            this.valid[index] = true;
            if (index == 0 && this.stateReceived && this.hasUnseen() && this.autoShown && !this.noticeShown) {
               this.showUpdateNotice();
            }

         }
      }
   }

   /**
    * Expects body|revisionId|part|total|entryCount|entries. For example
    * "body|12|1|2|2|hFixes|pBank" has 7 fields, which equals 2 entries plus 5, so it passes.
    */
   private void handleBodyPart(String[] parts) {
      if (parts.length >= 5) {
         int revisionId = Integer.parseInt(parts[1]);
         int part = Integer.parseInt(parts[2]);
         int total = Integer.parseInt(parts[3]);
         int entryCount = Integer.parseInt(parts[4]);
         if (revisionId > 0 && part >= 1 && total >= 1 && total <= 64 && part <= total && entryCount >= 0 && parts.length == entryCount + 5) {
            // Part 1 always starts a fresh assembly and discards any unfinished one.
            if (part == 1) {
               this.pendingRevision = revisionId;
               this.pageTotal = total;
               this.nextPart = 1;
               this.partCount = 0;
            } else if (this.pendingRevision != revisionId || this.pageTotal != total || this.nextPart != part) {
               this.pendingRevision = -1;
               return;
            }

            if (this.partCount + entryCount > 160) {
               this.pendingRevision = -1;
            } else {
               for(int i = 0; i < entryCount; ++i) {
                  String entry = parts[i + 5];
                  // An empty entry aborts the whole body, not just that entry.
                  if (entry.length() < 1) {
                     this.pendingRevision = -1;
                     return;
                  }

                  // The first character picks the kind: 'h' makes a heading and any other
                  // character a paragraph. The rest of the entry is its text.
                  char kind = entry.charAt(0);
                  this.pendingKinds[this.partCount] = kind == 'h' ? "h" : "p";
                  this.pendingTexts[this.partCount] = entry.substring(1);
                  ++this.partCount;
               }

               this.nextPart = part + 1;
               if (part == total) {
                  // If no valid slot holds this revision any more, the entries are dropped, but
                  // the pending state and throttle are still cleared.
                  int index = this.indexOfRevision(revisionId);
                  if (index >= 0) {
                     // Exact-size copies are needed because the staging buffers are reused by the
                     // next assembly.
                     String[] kinds = new String[this.partCount];
                     String[] texts = new String[this.partCount];
                     System.arraycopy(this.pendingKinds, 0, kinds, 0, this.partCount);
                     System.arraycopy(this.pendingTexts, 0, texts, 0, this.partCount);
                     this.revisionKinds[index] = kinds;
                     this.revisionTexts[index] = texts;
                     this.complete[index] = true;
                     // Invalidates the wrapped-line cache so an open page picks up the new entries
                     // on the next frame.
                     if (this.loadedRevision == revisionId) {
                        this.loadedRevision = -1;
                     }
                  }

                  this.pendingRevision = -1;
                  if (this.requestedRevision == revisionId) {
                     this.requestedRevision = -1;
                  }

               }
            }
         }
      }
   }

   /**
    * The seen version only ever moves forward; an older value is ignored.
    */
   private void handleSeenLine(String[] parts) {
      if (parts.length == 2) {
         int seen = Integer.parseInt(parts[1]);
         if (seen > this.seenVersion) {
            this.seenVersion = seen;
         }

      }
   }

   public boolean hasUnseen() {
      // For example, latest 5 and seen 3 gives true; latest 0 never counts as unseen.
      return this.latestVersion > 0 && this.seenVersion < this.latestVersion;
   }

   public boolean canShow() {
      // Needs the client setting, a received state line, and at least one announced update.
      return ClientConfig.S_WANT_PATCH_NOTES && this.stateReceived && this.updateCount > 0;
   }

   /**
    * Gates both the banner and its click handling. Any open dialog, menu, side panel, popup,
    * prompt, window, input, transition, busy or modal screen, overlay or UI lock returns false,
    * and the final test also hides the banner while the panel itself is open.
    */
   public boolean canShowPanel() {
      if (this.game.getOpenDialog() != null) {
         return false;
      } else {
         PanelState panelState = this.game.panelState;
         if (panelState != null && panelState.isOpen()) {
            return false;
         } else if (!this.game.isMenuOpen() && !"serverMessage".equals(this.game.getActiveInterface())) {
            if (this.game.getSidePanel() != null && this.game.getSidePanel().isExpanded()) {
               return false;
            } else if (!this.game.isPopupOpen() && !this.game.isPromptOpen() && !this.game.isWindowOpen()) {
               if (this.game.isInputActive()) {
                  return false;
               } else if (this.game.isTransitionActive()) {
                  return false;
               } else if (this.game.getInterfaceManager() != null && this.game.getInterfaceManager().isBusy()) {
                  return false;
               } else if (this.game.getInterfaceManager() != null && this.game.getInterfaceManager().getCurrentScreen().isModal()) {
                  return false;
               } else if (this.game.getOverlay() != null && this.game.getOverlay().isShown()) {
                  return false;
               } else if (this.game.isUiLocked()) {
                  return false;
               } else {
                  return this.canShow() && this.hasUnseen() && !this.visible;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   public void hide() {
      this.visible = false;
      // Marks the list dirty so the widget redraws after the panel closes.
      this.listWidget.markDirty(this.listId);
   }

   public boolean isVisible() {
      return this.visible;
   }

   public void open() {
      this.showPage(0);
   }

   /**
    * Clamps to the announced range, so with 3 updates an index of 5 becomes 2 and -1 becomes 0. It
    * then asks for the page's body if that body is missing.
    */
   public void showPage(int index) {
      if (this.canShow()) {
         this.currentIndex = Math.max(0, Math.min(index, this.updateCount - 1));
         this.visible = true;
         this.listWidget.markDirty(this.listId);
         this.requestRevision();
      }
   }

   // Asks the server for the current page's notes, at most once every 3 seconds per revision.
   private void requestRevision() {
      if (this.currentIndex >= 0 && this.currentIndex < this.updateCount && this.valid[this.currentIndex]) {
         int revisionId = this.revisionIds[this.currentIndex];
         if (!this.complete[this.currentIndex]) {
            long now = System.currentTimeMillis();
            // A revision other than the last one requested goes out at once and restarts the
            // timer.
            if (this.requestedRevision != revisionId || now - this.lastRequestTime >= 3000L) {
               this.requestedRevision = revisionId;
               this.lastRequestTime = now;
               this.game.requestUpdateNotes(1, revisionId);
            }

         }
      }
   }

   public void drawButton() {
      // The assignment stores whether the banner was laid out this frame, which handleClick and
      // getButtonBounds depend on.
      if (this.layoutReady = this.computeButtonBounds()) {
         Graphics g = this.game.getGraphics();
         int x = this.buttonBounds[0];
         int y = this.buttonBounds[1];
         int width = this.buttonBounds[2];
         boolean hovered = UiTheme.containsPoint(x, y, width, 22, this.game.getMouseX(), this.game.getMouseY());
         if (ClientConfig.C_CUSTOM_UI) {
            UiTheme.drawGlassPanel(g, x, y, width, 22, 168);
         } else {
            g.fillAlpha(x, y, width, 22, UiTheme.voidBox, 168);
            g.drawRect(x, y, width, 22, UiTheme.voidLine);
         }

         g.fillAlpha(x + 2, y + 2, 3, 18, UiTheme.goldHot, 200);
         // Width minus 26 leaves room for the accent bar on the left and the arrow on the right.
         String label = truncate(g, "New update: " + this.getLatestTitle(), width - 26, 0);
         g.drawText(label, x + 10, y + 15, hovered ? UiTheme.goldHot : UiTheme.textBody, 0);
         g.drawText(">", x + width - 10, y + 15, hovered ? UiTheme.goldHot : UiTheme.textDim, 0);
      }
   }

   public int[] getButtonBounds() {
      // Returns the shared array itself, not a copy, and null if the last drawButton did not lay
      // out.
      return this.layoutReady ? this.buttonBounds : null;
   }

   /**
    * Recomputes the layout now and returns a copy, so callers can read it without a prior
    * drawButton.
    */
   public int[] getCurrentButtonBounds() {
      if (!this.computeButtonBounds()) {
         return null;
      } else {
         int[] bounds = new int[4];
         bounds[0] = this.buttonBounds[0];
         bounds[1] = this.buttonBounds[1];
         bounds[2] = this.buttonBounds[2];
         bounds[3] = this.buttonBounds[3];
         return bounds;
      }
   }

   public boolean handleClick(int mouseX, int mouseY) {
      // Uses the bounds from the last drawButton, but re-checks canShowPanel because the UI may
      // have changed since then.
      if (this.layoutReady && this.canShowPanel()) {
         if (!UiTheme.containsPoint(this.buttonBounds[0], this.buttonBounds[1], this.buttonBounds[2], this.buttonBounds[3], mouseX, mouseY)) {
            return false;
         } else {
            this.open();
            return true;
         }
      } else {
         return false;
      }
   }

   public String getLatestTitle() {
      // Empty until the slot 0 release row has arrived.
      return this.updateCount > 0 && this.valid[0] ? this.titles[0] : "";
   }

   private boolean computeButtonBounds() {
      if (this.canShowPanel() && this.game.getGraphics() != null) {
         // Capped at 200 pixels, or 16 less than the screen width, so a 180-pixel screen gives a
         // 164-pixel banner.
         int width = Math.min(200, this.game.getWidth() - 16);
         this.buttonBounds[0] = Layout.centerX(this.game.getWidth(), width);
         this.buttonBounds[1] = Layout.bottomY(8, this.game.getViewportBottom());
         this.buttonBounds[2] = width;
         this.buttonBounds[3] = 22;
         return true;
      } else {
         return false;
      }
   }

   private void showUpdateNotice() {
      this.noticeShown = true;
      // Falls back to generic wording when slot 0 has no title.
      String title = this.titles[0] == null ? "a new update" : this.titles[0];
      this.game.showMessage(false, null, "@cya@New update: " + title + ". Read the notes from the banner at the top, or later from Settings.", MessageType.QUEST, 0, (String)null);
   }

   /**
    * Linear scan of valid slots below the announced count; -1 means the revision is not listed.
    */
   private int indexOfRevision(int revisionId) {
      for(int i = 0; i < this.updateCount && i < 64; ++i) {
         if (this.valid[i] && this.revisionIds[i] == revisionId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Rebuilds only when the revision or text width changes. The summary comes first, then a
    * spacer. After that, each heading past the first entry gets a spacer above it, and each
    * paragraph is indented 6 pixels and followed by a spacer.
    */
   private void buildLines(Graphics g, int index, int width) {
      if (index >= 0 && index < this.updateCount && this.valid[index]) {
         int revisionId = this.revisionIds[index];
         if (this.loadedRevision != revisionId || this.loadedWidth != width) {
            this.loadedRevision = revisionId;
            this.loadedWidth = width;
            this.lineCount = 0;
            this.wrapLines(g, 2, this.bodies[index], width, 0);
            this.addSpacer();
            String[] kinds = this.revisionKinds[index];
            String[] texts = this.revisionTexts[index];
            if (kinds != null && texts != null) {
               for(int i = 0; i < kinds.length && this.lineCount < 700; ++i) {
                  if ("h".equals(kinds[i])) {
                     if (i > 0) {
                        this.addSpacer();
                     }

                     this.wrapLines(g, 1, texts[i], width, 0);
                  } else {
                     this.wrapLines(g, 0, texts[i], width, 6);
                     this.addSpacer();
                  }
               }

            }
         }
      } else {
         // An invalid slot empties the lines and clears the cache key so a later valid row
         // rebuilds.
         this.lineCount = 0;
         this.loadedRevision = -1;
      }
   }

   private void addSpacer() {
      if (this.lineCount < 700) {
         this.lineKinds[this.lineCount] = 3;
         this.lineTexts[this.lineCount] = "";
         ++this.lineCount;
      }

   }

   /**
    * Greedy word wrap measured in font 1, the same font draw uses. Leading spaces are skipped on
    * each line, and output stops at 700 lines.
    */
   private void wrapLines(Graphics g, int kind, String text, int width, int indent) {
      if (text != null) {
         // A floor of 20 pixels keeps a usable width when the indent exceeds the available width.
         int maxWidth = Math.max(20, width - indent);
         int length = text.length();

         int next;
         for(int start = 0; start < length && this.lineCount < 700; start = next) {
            while(start < length && text.charAt(start) == ' ') {
               ++start;
            }

            if (start >= length) {
               return;
            }

            int end = length;
            if (g.stringWidth(1, text.substring(start, length)) > maxWidth) {
               // Longest prefix that fits, then break at the last space before it.
               int low = start + 1;
               int high = length;

               while(low < high) {
                  // Taking the upper midpoint makes low = mid always progress, so the search ends.
                  // low never drops below start + 1, so each line takes at least one character
                  // even if that character alone is too wide.
                  int mid = low + high + 1 >>> 1;
                  if (g.stringWidth(1, text.substring(start, mid)) <= maxWidth) {
                     low = mid;
                  } else {
                     high = mid - 1;
                  }
               }

               // Breaks at the last space at or before low; that space starts the next line and is
               // skipped there. With no space after start, the word is cut hard at low.
               end = text.lastIndexOf(32, low);
               if (end <= start) {
                  end = low;
               }
            }

            this.lineKinds[this.lineCount] = kind;
            this.lineTexts[this.lineCount] = text.substring(start, end);
            ++this.lineCount;
            next = end;
         }

      }
   }

   /**
    * Removes characters one at a time until the prefix plus "..." fits, and returns only "..."
    * when no prefix does.
    */
   private static String truncate(Graphics g, String text, int maxWidth, int font) {
      if (text == null) {
         return "";
      } else if (g.stringWidth(font, text) <= maxWidth) {
         return text;
      } else {
         int cut = text.length();

         while(cut > 0 && g.stringWidth(font, text.substring(0, cut) + "...") > maxWidth) {
            --cut;
         }

         return cut == 0 ? "..." : text.substring(0, cut) + "...";
      }
   }

   private void computePanelBounds() {
      int screenWidth = this.game.getWidth();
      int screenHeight = this.game.getHeight();
      // Width is clamped to 240..470 and height to 180..350, so a 512x400 screen gives 470x350.
      // The panel is centred, raised 8 pixels, and never placed above y = 4.
      int width = Math.max(240, Math.min(470, screenWidth - 16));
      int height = Math.max(180, Math.min(350, screenHeight - 40));
      this.panelBounds[0] = (screenWidth - width) / 2;
      this.panelBounds[1] = Math.max(4, (screenHeight - height) / 2 - 8);
      this.panelBounds[2] = width;
      this.panelBounds[3] = height;
   }

   /**
    * Ignored while hidden, so scroll input cannot move a closed list.
    */
   public void scrollTo(int scroll) {
      if (this.visible) {
         this.listWidget.setScroll(this.listId, scroll);
      }
   }

   public void draw(Graphics g) {
      if (this.visible) {
         // Closes the panel if the feature gate no longer holds, for example after a reset.
         if (!this.canShow()) {
            this.visible = false;
         } else {
            this.computePanelBounds();
            int x = this.panelBounds[0];
            int y = this.panelBounds[1];
            int width = this.panelBounds[2];
            int height = this.panelBounds[3];
            int mouseX = this.game.getMouseX();
            int mouseY = this.game.getMouseY();
            // Panels under 360 pixels wide get narrower buttons and a shorter footer.
            boolean compact = width < 360;
            boolean wide = !compact;
            boolean closeHovered = UiTheme.containsPoint(PanelRenderer.offsetX(x, width), PanelRenderer.paddedOffset(y), 20, 20, mouseX, mouseY);
            PanelRenderer.drawPanel(g, x, y, width, height, "Game updates", closeHovered);
            int buttonOffset = 30;
            int buttonWidth = compact ? 56 : 72;
            // Newer pages have lower indexes, so slot 0 has no Newer page and the last slot has no
            // Older page.
            boolean hasNewer = this.currentIndex > 0;
            boolean hasOlder = this.currentIndex < this.updateCount - 1;
            boolean newerClicked = PanelRenderer.drawToggle(g, x + 8, y + buttonOffset, buttonWidth, 20, "< Newer", wide, false, !hasNewer, mouseX, mouseY);
            boolean olderClicked = PanelRenderer.drawToggle(g, x + width - buttonWidth - 8, y + buttonOffset, buttonWidth, 20, "Older >", wide, false, !hasOlder, mouseX, mouseY);
            boolean hasRelease = this.currentIndex >= 0 && this.currentIndex < this.updateCount && this.valid[this.currentIndex];
            String title = hasRelease ? this.titles[this.currentIndex] : "";
            String date = hasRelease ? this.dates[this.currentIndex] : "";
            String position = this.currentIndex + 1 + " of " + this.updateCount;
            int centerX = x + width / 2;
            g.drawString(centerX, truncate(g, title, width - buttonWidth * 2 - 32, 1), UiTheme.goldHot, 0, 1, y + 44);
            g.drawString(centerX, date + (this.currentIndex == 0 ? "  -  current update" : "") + "  -  " + position, UiTheme.textDim, 0, 0, y + 57);
            int listY = y + 64;
            g.drawHLine(x + 6, y + 62, width - 12, UiTheme.voidLine);
            int listX = x + 10;
            int textWidth = width - 34;
            int rowHeight = Math.max(1, g.fontHeight(1));
            // Rows fit the space below the 64-pixel header, less a 22-pixel footer; a height of
            // 350 with 12-pixel rows gives (350 - 64 - 22) / 12 = 22 rows.
            int visibleRows = Math.max(1, (height - (listY - y) - 22) / rowHeight);
            this.buildLines(g, this.currentIndex, textWidth);
            if (!hasRelease || !this.complete[this.currentIndex] || this.revisionKinds[this.currentIndex].length == 0) {
               // No row yet, a finished revision with no entries, or notes still being fetched.
               g.drawString(centerX, !hasRelease ? "Loading the update list..." : (this.complete[this.currentIndex] ? "No notes were written for this update." : "Loading..."), UiTheme.textDim, 0, 1, y + 88);
               // Runs every frame while loading, but requestRevision throttles repeat requests.
               if (hasRelease && !this.complete[this.currentIndex]) {
                  this.requestRevision();
               }
            }

            int listHeight = visibleRows * rowHeight;
            this.listWidget.setBounds(this.listId, listX, listY, width - 20, listHeight);
            // Entries are rebuilt every frame, one per wrapped line, so the widget's scroll range
            // follows lineCount.
            this.listWidget.clearEntries(this.listId);

            // One empty entry per line so the list widget handles scrolling.
            for(int i = 0; i < this.lineCount; ++i) {
               this.listWidget.addEntry(this.listId, i, "", 0, (String)null, (String)null);
            }

            // The widget consumes mouse and wheel input here, which updates its scroll value.
            this.listWidget.layout(mouseX, mouseY, this.game.getMouseButtonDown(), this.game.getMouseWheel());
            int scroll = this.listWidget.getScroll(this.listId);
            // Clamps scroll so the last page stays full: 30 lines with 22 visible rows allow a
            // scroll of at most 8.
            int maxScroll = Math.max(0, this.lineCount - visibleRows);
            if (scroll > maxScroll) {
               scroll = Math.max(0, this.lineCount - visibleRows);
            }

            if (scroll < 0) {
               scroll = 0;
            }

            UiTheme.saveClip(g, listX, listY, textWidth, listHeight);
            // Offsets the first baseline so text sits inside its row.
            int lineY = listY + rowHeight - 3;

            for(int i = scroll; i < this.lineCount && i < scroll + visibleRows; ++i) {
               int kind = this.lineKinds[i];
               // Spacers only advance the baseline.
               if (kind == 3) {
                  lineY += rowHeight;
               } else {
                  // Headings and the summary use their own colours; paragraphs are shifted 6
                  // pixels right.
                  int color = kind == 1 ? UiTheme.crackerRare : (kind == 2 ? UiTheme.textLabel : UiTheme.textBody);
                  g.drawText(this.lineTexts[i], listX + (kind == 0 ? 6 : 0), lineY, color, 1);
                  if (kind == 1) {
                     // Underlines a heading up to its text width plus 8 pixels, never wider than
                     // the text area.
                     g.drawHLine(listX, lineY + 3, Math.min(textWidth, g.stringWidth(1, this.lineTexts[i]) + 8), UiTheme.goldLine);
                  }

                  lineY += rowHeight;
               }
            }

            UiTheme.restoreClip(g);
            this.listWidget.endFrame();
            g.drawString(centerX, compact ? "Scroll to read" : "Scroll to read  -  Newer / Older pages through past updates", UiTheme.textDim, 0, 0, y + height - 5);
            // Handled clicks are consumed by resetting the stored click. A click outside the panel
            // closes it, while a click on a disabled button inside it does nothing.
            if (this.game.getLastMouseClick() == 1) {
               if (closeHovered) {
                  this.hide();
                  this.game.setLastMouseClick(0);
               } else if (newerClicked && hasNewer) {
                  this.showPage(this.currentIndex - 1);
                  this.game.setLastMouseClick(0);
               } else if (olderClicked && hasOlder) {
                  this.showPage(this.currentIndex + 1);
                  this.game.setLastMouseClick(0);
               } else if (!UiTheme.containsPoint(x, y, width, height, mouseX, mouseY)) {
                  this.hide();
                  this.game.setLastMouseClick(0);
               }
            }

         }
      }
   }
}
