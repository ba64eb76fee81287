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
}
