package app.overlay;

/**
 * A piece of text with the tooltip shown for it.
 */
class Label {
  protected final String text;
  protected final String tooltip;

  public Label(String text, String tooltip) {
    this.text = text;
    this.tooltip = tooltip;
  }
}
