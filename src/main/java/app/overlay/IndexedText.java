/*
 * Same as IndexedLabel: a Label with text, tooltip and a fixed integer index.
 */
package app.overlay;

class IndexedText extends Label {
  private int index;

  public IndexedText(int index, String text, String tooltip) {
    super(text, tooltip);
    this.index = index;
  }

  public int getIndex() {
    return this.index;
  }
}
