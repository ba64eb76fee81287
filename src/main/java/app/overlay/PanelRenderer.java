package app.overlay;

import app.history.UiTheme;
import graphics.Graphics;

public abstract class PanelRenderer {
  /**
   * Disabled toggles never report hover; the return value is the hover state.
   */
  public static boolean drawToggle(Graphics graphics, int x, int y, int width, int height, String label, int style, boolean selected, boolean disabled, int mouseX, int mouseY) {
    boolean hovered = !disabled && UiTheme.containsPoint(x, y, width, height, mouseX, mouseY);
    UiTheme.drawTabButton(graphics, x, y, width, height, label, hovered, selected, disabled, style);
    return hovered;
  }

  /**
   * The default close button is 20 square, inset 4 from the right edge.
   */
  public static int defaultCloseButtonX(int x, int width) {
    return closeButtonX(x, width, 20);
  }

  public static int closeButtonX(int x, int width, int size) {
    return x + width - size - 4;
  }

  /**
   * The close button sits 2 below the panel top.
   */
  public static int closeButtonY(int y) {
    return y + 2;
  }

  public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
    graphics.drawBoxAlpha(x, y, width, height, UiTheme.purpleSelect, 170);
    // The gold line runs along the frame's bottom row.
    graphics.drawLineHoriz(x, (y + height) - 1, width, UiTheme.goldLine);
  }

  public static void drawPanel(Graphics graphics, int x, int y, int width, int height, String title, boolean closeHovered) {
    drawTitledPanel(graphics, x, y, width, height, title, closeHovered, 20);
  }

  public static void drawTitledPanel(Graphics graphics, int x, int y, int width, int height, String title, boolean closeHovered, int closeSize) {
    int closeX = closeButtonX(x, width, closeSize);
    int closeY = closeButtonY(y);
    UiTheme.drawGlassPanel(graphics, x, y, width, height, 168);
    // The header band is 23 high; the gold rule sits on its last row and the title baseline at 17.
    graphics.drawBoxAlpha(x + 1, y + 1, width - 2, 23, UiTheme.voidHeader, 190);
    graphics.drawLineHoriz(x + 2, y + 23, width - 4, UiTheme.goldLine);
    if (title != null) {
      graphics.drawCenteredString((width / 2) + x, title, UiTheme.goldTitle, 0, 4, y + 17);
    }
    UiTheme.drawCloseButton(graphics, closeX, closeY, closeSize, closeHovered);
  }

  /**
   * A section heading band: dark fill with the gold rule on its bottom row; the caller draws the
   * heading text on it.
   */
  public static void drawDivider(Graphics graphics, int x, int y, int width, int height) {
    graphics.fillRectAlpha(x, y, width, height, UiTheme.voidHeader, 190);
    graphics.drawHorizontalLine(x, (y + height) - 1, width, UiTheme.goldLine);
  }

  /**
   * A recessed box: darker than the panel, with a shadow line under its top edge.
   */
  public static void drawInset(Graphics graphics, int x, int y, int width, int height) {
    graphics.fillRectAlpha(x, y, width, height, UiTheme.voidBox, 200);
    graphics.drawRect(x, y, width, height, UiTheme.voidLine);
    graphics.drawHorizontalLine(x + 1, y + 1, width - 2, UiTheme.shadowB);
  }

  // The same operations under the names other callers use.
  // A boolean style picks the bold font (1) over the plain one (0).
  public static boolean drawToggle(Graphics graphics, int x, int y, int width, int height, String label, boolean bold, boolean selected, boolean disabled, int mouseX, int mouseY) { return drawToggle(graphics, x, y, width, height, label, bold ? 1 : 0, selected, disabled, mouseX, mouseY); }
  public static boolean drawButton(Graphics graphics, int x, int y, int width, int height, String label, int style, boolean selected, boolean disabled, int mouseX, int mouseY) { return drawToggle(graphics, x, y, width, height, label, style, selected, disabled, mouseX, mouseY); }
  public static void drawFrame(Graphics graphics, int x, int y, int width, int height, String title, boolean closeHovered) { drawPanel(graphics, x, y, width, height, title, closeHovered); }
  public static int closeButtonX(int x, int width) { return defaultCloseButtonX(x, width); }
  public static int offsetX(int x, int width) { return defaultCloseButtonX(x, width); }
  public static int computeX(int x, int width, int size) { return closeButtonX(x, width, size); }
  public static int paddedOffset(int y) { return closeButtonY(y); }
}
