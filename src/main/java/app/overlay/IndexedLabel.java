/*
 * A Label built from text and tooltip that also carries a fixed integer index.
 */
package app.overlay;

class IndexedLabel extends Label
{
  private int index;

  public IndexedLabel(int index, String text, String tooltip)
  {
    super(text, tooltip);
    this.index = index;
  }

  public int getIndex()
  {
    return this.index;
  }
}
