/*
 * Static drawing helpers shared by overlay panels: themed toggles, titled glass panels with a
 * close button, section bands and inset boxes, plus text wrapping and ellipsizing. drawTitledPanel
 * places its close button with closeButtonX and closeButtonY, so a caller hit-testing with those
 * helpers lines up with what is drawn. The later overloads only forward to the first methods under
 * other names.
 */
package app.overlay;

import app.history.UiTheme;
import graphics.Graphics;

public abstract class PanelRenderer {
  /**
   * A disabled toggle never reports hover. The returned flag lets the caller decide whether a
   * click landed on it.
   */
  public static boolean drawToggle(Graphics graphics, int x, int y, int width, int height, String label, int style, boolean selected, boolean disabled, int mouseX, int mouseY) {
    boolean hovered = !disabled && UiTheme.containsPoint(x, y, width, height, mouseX, mouseY);
    UiTheme.drawTabButton(graphics, x, y, width, height, label, hovered, selected, disabled, style);
    return hovered;
  }

  public static int defaultCloseButtonX(int x, int width) {
    return closeButtonX(x, width, 20);
  }

  public static int closeButtonX(int x, int width, int size) {
    // Right-aligned with a 4-pixel margin: x 100, width 300 and size 20 give 376.
    return x + width - size - 4;
  }

  public static int closeButtonY(int y) {
    return y + 2;
  }

  public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
    graphics.drawBoxAlpha(x, y, width, height, UiTheme.purpleSelect, 170);
    graphics.drawLineHoriz(x, (y + height) - 1, width, UiTheme.goldLine);
  }

  public static void drawPanel(Graphics graphics, int x, int y, int width, int height, String title, boolean closeHovered) {
    drawTitledPanel(graphics, x, y, width, height, title, closeHovered, 20);
  }

  public static void drawTitledPanel(Graphics graphics, int x, int y, int width, int height, String title, boolean closeHovered, int closeSize) {
    int closeX = closeButtonX(x, width, closeSize);
    int closeY = closeButtonY(y);
    UiTheme.drawGlassPanel(graphics, x, y, width, height, 168);
    // A 23-pixel header band sits under the title, with the gold rule on its bottom line.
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

  // The text helpers of QuestOverlay, which other panels share.

  public static int wrapText(final Graphics g, final String text,
    final int maxWidth, final int font, final String[] out) {
    return wrapLinesInto(g, text, maxWidth, font, out,
      out == null ? 0 : out.length);
  }

  /**
   * Fills out with at most limit lines and returns how many it filled. Null text, a null array, an
   * empty text or a zero limit give 0.
   */
  public static int wrapLinesInto(final Graphics g, final String text,
    final int maxWidth, final int font, final String[] out,
    final int limit) {

    final int cap = out == null ? 0 : Math.min(out.length,
      Math.max(0, limit));
    if (text == null || cap == 0) {
      return 0;
    }

    final int length = text.length();
    int start = 0;
    int used = 0;
    while (start < length && used < cap) {
      // The last available line takes the rest of the text, shortened.
      if (used == cap - 1) {
        out[used] = ellipsize(g, text.substring(start), maxWidth, font);
        return used + 1;
      }

      int end = length;
      // Moves end back to the last space until the line fits. If only "alpha beta" of "alpha beta
      // gamma" fits, end stops at the space before "gamma".
      while (end > start && g.textWidth(font, text.substring(start, end))
          > maxWidth) {
        final int space = text.lastIndexOf(' ', end - 1);
        // A single word too wide for the line is cut at half its remaining characters, at least
        // one, without measuring again; the rest goes to the following lines.
        if (space <= start) {
          end = start + Math.max(1, (end - start) / 2);
          break;
        }
        end = space;
      }

      out[used++] = text.substring(start, end);
      start = end;
      // Spaces at the break are skipped, so the next line does not begin with one.
      while (start < length && text.charAt(start) == ' ') {
        start++;
      }
    }
    return used;
  }

  public static String ellipsize(final Graphics g, final String text,
    final int maxWidth, final int font) {
    if (text == null) {
      return "";
    }
    if (g.textWidth(font, text) <= maxWidth) {
      return text;
    }

    // Removes one character at a time until the text plus "..." fits. If nothing fits, the dots
    // alone are returned.
    int end = text.length();
    final String more = "...";
    while (end > 0
      && g.textWidth(font, text.substring(0, end) + more)
      > maxWidth) {
      end--;
    }
    return end == 0 ? more : text.substring(0, end) + more;
  }
}
