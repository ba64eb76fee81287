/*
 * Declares a no-op tick hook and a fixed set of toolbar buttons, each of which keeps the label it
 * was built with.
 */
package editor;

public final class PaintBrush {
   /**
    * Does nothing.
    */
   public void tick() {
   }

   /**
    * Editor commands, each paired with a short label that getLabel returns.
    */
   public static enum BrushButton {
      /**
       * Declaration order sets each constant's ordinal and its place in values(), so reordering
       * changes any code that indexes by them.
       */
      TOOLBAR_COLLAPSE("Dock"),
      TOOLBAR_EXPAND("Open"),
      MODE_NAVIGATE("Nav"),
      MODE_INSPECT("Look"),
      FIELD_ELEVATION("Elev"),
      FIELD_FLOOR_COLOR("Col"),
      FIELD_FLOOR_TEXTURE("Tex"),
      TOOL_BRUSH_1X1("1x1"),
      TOOL_BRUSH_3X3("3x3"),
      TOOL_BRUSH_5X5("5x5"),
      TOOL_BRUSH_7X7("7x7"),
      PROFILE_BUILD("Grid"),
      ACTION_SAVE("Save"),
      ACTION_UNDO("Undo"),
      ACTION_REDO("Redo"),
      ACTION_PIN("Pin"),
      ACTION_CLOSE("Exit");

      /**
       * Set once by the constructor; every label here is at most four characters.
       */
      private final String label;

      private BrushButton(String label) {
         this.label = label;
      }

      public String getLabel() {
         return this.label;
      }
   }
}
