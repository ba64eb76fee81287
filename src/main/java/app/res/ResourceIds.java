/*
 * Holds one mutable static resource id, initialised to 0x7f090000.
 */
package app.res;

public abstract class ResourceIds {

  public static int resourceId = 0x7f090000;
}
