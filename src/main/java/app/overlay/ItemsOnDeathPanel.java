/*
 * Shows, for carried and worn items, how many would be kept and how much value lost in three risk
 * cases: no skull, skulled, and skulled with Protect Item. Opening the panel with setVisible(true)
 * takes one snapshot of the inventory, plus equipment when the equipment tab is on, sorted most
 * valuable first with noted and stackable items last. Each draw then reads live skull and prayer
 * state, re-centers, and draws one column per risk case with its kept items and lost value. It
 * highlights the column matching the current state, lists the current outcome and top losses
 * below, and hides the panel on a click on the close box.
 */
package app.overlay;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import app.history.ListMenu;
import app.history.UiTheme;
import model.ItemDefinition;
import orsc.ClientConfig;
import orsc.GameClient;
import data.Definitions;

public final class ItemsOnDeathPanel {
   /**
    * The three arrays run in parallel: column i uses riskLabels[i] with skulledFlags[i] and
    * protectFlags[i].
    */
   private static final String[] riskLabels = new String[]{"No Skull", "Skulled", "Skull + Protect"};
   private static final boolean[] skulledFlags = new boolean[]{false, true, true};
   private static final boolean[] protectFlags = new boolean[]{false, false, true};
   private boolean visible;
   int selectedTab = -1;
   int scrollX = 0;
   int scrollY = 0;
   /**
    * Fixed panel size; the three 163-wide columns start 6 pixels in and 167 apart, so the last
    * ends at 503.
    */
   int panelWidth = 509;
   int panelHeight = 331;
   private GameClient client;
   public ListMenu panel;
   private int panelX;
   private int panelY;
   /**
    * Snapshot taken when the panel is opened, sorted by lootValue from high to low; kept items are
    * always read from its front.
    */
   private ArrayList lostItems;

   public ItemsOnDeathPanel(GameClient client) {
      this.client = client;
      this.panel = new ListMenu(client.getGraphics(), 15);
      this.panelX = (client.getGameWidth() - this.panelWidth) / 2;
      this.panelY = (client.getGameHeight() - this.panelHeight) / 2;
      this.lostItems = new ArrayList();
   }

   /**
    * Sort key. Noted and stackable items get -1, so they sort after everything else, and ids 1593
    * to 1596 get the largest int value, so they rank first. Ids 1706 and 1780 rank at no less than
    * the floors 250001 and 250002, and all other items use their stored value.
    */
   private static long lootValue(LostItem item) {
      if (isAlwaysKept(item)) {
         return -1L;
      } else if (item.getId() != 1706 && item.getId() != 1780) {
         return item.getId() >= 1593 && item.getId() <= 1596 ? 2147483647L : item.getValue();
      } else {
         return Math.max(item.getValue(), item.getId() == 1706 ? 250001L : 250002L);
      }
   }

   public boolean isVisible() {
      return this.visible;
   }

   /** The panel, where it was last drawn, holds the point. */
   public boolean contains(int x, int y) {
      return UiTheme.containsPoint(this.panelX, this.panelY, this.panelWidth, this.panelHeight, x, y);
   }

   /**
    * Position is recomputed first, so a resize moves both the drawing and the area that contains
    * tests. The close box is a 20-pixel square placed by PanelRenderer; a left click on it hides
    * the panel and clears the click. The list menu renders after the columns and summary.
    */
   public void draw() {
      this.updatePosition();
      this.panel.handleMouse(this.client.getMouseX(), this.client.getMouseY(), this.client.getMouseButtonDown(), this.client.getMouseScroll());
      boolean hovered = UiTheme.containsPoint(PanelRenderer.offsetX(this.panelX, this.panelWidth), PanelRenderer.paddedOffset(this.panelY), 20, 20, this.client.getMouseX(), this.client.getMouseY());
      PanelRenderer.drawPanel(this.client.getGraphics(), this.panelX, this.panelY, this.panelWidth, this.panelHeight, "Items on Death", hovered);
      if (hovered && this.client.getMouseClick() == 1) {
         this.setVisible(false);
         this.client.setMouseClick(0);
      }

      this.drawColumns();
      this.drawLossSummary();
      this.panel.render();
   }

   /**
    * Centers the panel in the game area; for a 765 by 503 game it sits at (128, 86).
    */
   public void updatePosition() {
      this.panelX = (this.client.getGameWidth() - this.panelWidth) / 2;
      this.panelY = (this.client.getGameHeight() - this.panelHeight) / 2;
   }

   /**
    * Only opening reloads the snapshot; hiding leaves the old list in place.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
      if (visible) {
         this.lostItems.clear();
         this.loadItems();
      }
   }

   /**
    * Noted items draw as a note sprite with the item inset when S_WANT_CERT_AS_NOTES is set,
    * otherwise as a certificate sprite alone. An amount is drawn only for stackable or noted
    * items.
    */
   private void drawItem(LostItem item, int x, int y) {
      ItemDefinition definition = Definitions.getItemDef(item.getId());
      if (item.isNoted()) {
         if (ClientConfig.S_WANT_CERT_AS_NOTES) {
            this.client.getGraphics().drawScaledSprite(this.client.getItemSprite(Definitions.noteDef), x, y, 48, 32, Definitions.noteDef.getPrimaryMask(), 0, Definitions.noteDef.getSecondaryMask(), false, 0, 1);
            this.client.getGraphics().drawScaledSprite(this.client.getItemSprite(definition), x + 7, y + 8, 29, 19, definition.getPrimaryMask(), 0, definition.getSecondaryMask(), false, 0, 1);
         } else {
            this.client.getGraphics().drawScaledSprite(this.client.getItemSprite(Definitions.certificateDef), x, y, 48, 32, Definitions.certificateDef.getPrimaryMask(), 0, Definitions.certificateDef.getSecondaryMask(), false, 0, 1);
         }
      } else {
         this.client.getGraphics().drawScaledSprite(this.client.getItemSprite(definition), x, y, 48, 32, definition.getPrimaryMask(), 0, definition.getSecondaryMask(), false, 0, 1);
      }

      if (definition.isStackable() || item.isNoted()) {
         this.client.getGraphics().drawString(GameClient.formatAmount((int)item.getAmount()), x + 1, y + 10, 65535, 1);
      }

   }

   /**
    * Draws the first count items of the sorted snapshot, two per row, 56 pixels apart with rows 40
    * apart, centered in a 163-wide column. One item starts at x + 57, two or more at x + 29. With
    * a count of 0 or less, "nothing" is written instead.
    */
   private void drawKeptItems(int x, int y, int count) {
      if (count <= 0) {
         this.client.getGraphics().drawCenteredString(x + 81, "nothing", UiTheme.bad, 0, 1, y + 44);
      } else {
         int shownColumns = Math.min(2, count);
         int spriteWidth = 48;
         int startX = x + (163 - (spriteWidth + (shownColumns - 1) * 56)) / 2;

         for(int index = 0; index < count && index < this.lostItems.size(); ++index) {
            int col = index % 2;
            int row = index / 2;
            int itemX = startX + col * 56;
            int itemY = y + row * 40;
            this.drawItem((LostItem)this.lostItems.get(index), itemX, itemY);
         }

      }
   }

   /**
    * Uses the live skull state and Protect Item prayer, caps the kept count by countSafeItems, and
    * reports every item after the kept prefix as lost, valued with valueFrom. At most eight lost
    * items are drawn; with 11 lost, eight are shown and "+3 more" is written.
    */
   private void drawLossSummary() {
      boolean skulled = this.isSkulled();
      boolean protectItem = this.client.isPrayerActive(8);
      int keptCount = Math.min(this.keepCount(skulled, protectItem), this.countSafeItems());
      int lostCount = this.lostItems.size() - keptCount;
      this.client.getGraphics().drawLineHoriz(this.panelX + 1, this.panelY + 204, this.panelWidth - 1, UiTheme.voidLine);
      this.client.getGraphics().drawString("Right now — " + this.describeRisk(skulled, protectItem), this.panelX + 8, this.panelY + 220, UiTheme.goldHeader, 1);
      this.client.getGraphics().drawString("You would keep " + keptCount + " and lose " + lostCount + (lostCount == 1 ? " item worth " : " items worth ") + this.formatGold(this.valueFrom(keptCount)) + "gp", this.panelX + 8, this.panelY + 236, UiTheme.textBody, 0);
      if (lostCount > 0) {
         this.client.getGraphics().drawString("Biggest losses", this.panelX + 8, this.panelY + 254, UiTheme.textDim, 0);
         for(int i = 0; i < 8; ++i) {
            int itemIndex = keptCount + i;
            if (itemIndex >= this.lostItems.size()) {
               break;
            }

            this.drawItem((LostItem)this.lostItems.get(itemIndex), this.panelX + 8 + i * 56, this.panelY + 262);
         }

         int hiddenCount = lostCount - 8;
         if (hiddenCount > 0) {
            this.client.getGraphics().drawString("+" + hiddenCount + " more", this.panelX + 8, this.panelY + 314, UiTheme.textDim, 0);
         }
      }

   }

   /**
    * Draws the three risk columns. The index from findRiskIndex picks the gold highlight, and -1
    * highlights none.
    */
   private void drawColumns() {
      int current = this.findRiskIndex();

      for(int desktopIndex = 0; desktopIndex < 3; ++desktopIndex) {
         int columnX = this.panelX + 6 + desktopIndex * 167;
         int keptCount = this.keptCountAt(desktopIndex);
         PanelRenderer.drawFrame(this.client.getGraphics(), columnX, this.panelY + 46, 163, 18);
         this.client.getGraphics().drawCenteredString(columnX + 81, riskLabels[desktopIndex], desktopIndex == current ? UiTheme.goldHot : UiTheme.goldHeader, 0, 1, this.panelY + 59);
         this.client.getGraphics().drawCenteredString(columnX + 81, keptCount == 1 ? "keeps 1 item" : "keeps " + keptCount + " items", UiTheme.textDim, 0, 0, this.panelY + 78);
         this.drawKeptItems(columnX, this.panelY + 86, keptCount);
         this.client.getGraphics().drawCenteredString(columnX + 81, "you lose", UiTheme.textLabel, 0, 0, this.panelY + 174);
         this.client.getGraphics().drawCenteredString(columnX + 81, this.formatGold(this.lossValue(desktopIndex)), desktopIndex == current ? UiTheme.goldHot : UiTheme.textBody, 0, 1, this.panelY + 190);
      }

   }

   /**
    * Groups digits US style, e.g. 1234567 becomes "1,234,567".
    */
   private String formatGold(long value) {
      return NumberFormat.getNumberInstance(Locale.US).format(value);
   }

   /**
    * Noted or stackable items sort last through lootValue and end the prefix that countSafeItems
    * measures.
    */
   private static boolean isAlwaysKept(LostItem item) {
      return item.isNoted() || Definitions.getItemDef(item.getId()).isStackable();
   }

   /**
    * Type 1 counts as skulled; type 2 counts only when bit 32 of the flags is also set; any other
    * type counts as not skulled.
    */
   private boolean isSkulled() {
      int state = this.client.getLocalPlayer().statusFlags;
      // the low two bits hold the skull type
      int skullType = state & 3;
      if (skullType == 1) {
         return true;
      } else {
         return skullType == 2 && (state & 32) != 0;
      }
   }

   /**
    * Only prayer mode 2 counts, and a missing prayer state counts as off.
    */
   private boolean hasPrayerProtect() {
      PrayerState prayer = this.client.prayerState;
      return prayer != null && prayer.getMode() == 2;
   }

   /**
    * Counts the leading run of items before the first noted or stackable one. The break skips the
    * loop's increment, so two plain items followed by a stack give 2.
    */
   private int countSafeItems() {
      int count = 0;

      for(Iterator iterator = this.lostItems.iterator(); iterator.hasNext(); ++count) {
         LostItem item = (LostItem)iterator.next();
         if (isAlwaysKept(item)) {
            break;
         }
      }

      return count;
   }

   /**
    * With two plain items carried, the no-skull column keeps min(3, 2) = 2.
    */
   private int keptCountAt(int index) {
      return Math.min(this.keepCount(skulledFlags[index], protectFlags[index]), this.countSafeItems());
   }

   /**
    * The base of three applies only when not skulled and prayer mode 2 is off, and Protect Item
    * adds one. So no skull with Protect Item gives 4, and skulled with Protect Item gives 1.
    */
   private int keepCount(boolean skulled, boolean protectItem) {
      int count = 0;
      if (!skulled && !this.hasPrayerProtect()) {
         count += 3;
      }

      if (protectItem) {
         ++count;
      }

      return count;
   }

   /**
    * Sums value times amount for every item from index skip onward, stackables included; a
    * negative total is reported as 0.
    */
   private long valueFrom(int skip) {
      long lost = 0L;

      for(int index = skip; index < this.lostItems.size(); ++index) {
         lost += ((LostItem)this.lostItems.get(index)).getValue() * ((LostItem)this.lostItems.get(index)).getAmount();
      }

      return lost < 0L ? 0L : lost;
   }

   private long lossValue(int index) {
      return this.valueFrom(this.keptCountAt(index));
   }

   /**
    * Matches the live state to a column; no skull with Protect Item on matches none and returns
    * -1.
    */
   private int findRiskIndex() {
      boolean skulled = this.isSkulled();
      boolean protectItem = this.client.isPrayerActive(8);

      for(int index = 0; index < 3; ++index) {
         if (skulledFlags[index] == skulled && protectFlags[index] == protectItem) {
            return index;
         }
      }

      return -1;
   }

   private String describeRisk(boolean skulled, boolean protectItem) {
      String text = skulled ? "skulled" : "no skull";
      return protectItem ? text + ", Protect Item on" : text;
   }

   /**
    * Collects the inventory slot ids, then appends worn ids from worn[0] when the equipment tab is
    * enabled; worn[1] holds the worn amounts at the same positions. Ids of 0 or less and three
    * listed ids are skipped.
    */
   private void loadItems() {
      int[] inventoryItems = new int[this.client.getInventoryItems().length];

      for(int index = 0; index < inventoryItems.length; ++index) {
         inventoryItems[index] = this.client.getInventoryItemId(index);
      }

      Object[] worn = this.client.getEquipment();
      if (ClientConfig.S_WANT_EQUIPMENT_TAB && worn != null) {
         int[] combined = new int[inventoryItems.length + ((int[])worn[0]).length];
         System.arraycopy(inventoryItems, 0, combined, 0, inventoryItems.length);
         System.arraycopy(worn[0], 0, combined, inventoryItems.length, ((int[])worn[0]).length);
         inventoryItems = combined;
      }

      for(int index = 0; index < inventoryItems.length; ++index) {
         if (inventoryItems[index] > 0 && inventoryItems[index] != 1651 && inventoryItems[index] != 1720 && inventoryItems[index] != 1721) {
            ItemDefinition definition = Definitions.getItemDef(inventoryItems[index]);
            int amount;
            boolean noted;
            // Indices past the inventory length belong to the appended equipment part, so worn
            // amounts are read at index minus that length and recorded as not noted.
            if (ClientConfig.S_WANT_EQUIPMENT_TAB && index >= this.client.getInventoryItems().length) {
               amount = ((int[])worn[1])[index - this.client.getInventoryItems().length];
               noted = false;
            } else {
               amount = this.client.getInventoryItemAmount(index);
               noted = this.client.isInventoryItemNoted(index);
            }

            // Value is the definition's base price; the fourth argument is false for every item
            // loaded here.
            this.lostItems.add(new LostItem(inventoryItems[index], definition.getBasePrice(), amount, false, noted));
         }
      }

      // Descending by lootValue, with ascending id breaking ties, so items of equal value list the
      // lower id first and the order repeats across opens.
      Collections.sort(this.lostItems, new Comparator() {
         public int compareLoot(LostItem first, LostItem second) {
            long firstValue = ItemsOnDeathPanel.lootValue(first);
            int compared = Long.compare(ItemsOnDeathPanel.lootValue(second), firstValue);
            if (compared != 0) {
               return compared;
            } else {
               return Integer.compare(first.getId(), second.getId());
            }
         }

         @Override
         public int compare(Object left, Object right) {
            return this.compareLoot((LostItem)left, (LostItem)right);
         }
      });
   }
}
