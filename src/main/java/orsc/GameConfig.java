/*
 * Holds global mutable settings as public static fields with their starting values; nothing here
 * validates or synchronizes writes, and the abstract class cannot be instantiated.
 */
package orsc;

public abstract class GameConfig {

  public static boolean vsyncEnabled    = true;
  public static int     maxRetries      = 5;
  public static int     threadCount     = 3;
  public static int     frameCounter    = 0;
  public static int     scaleFactor     = 1;
  public static int     zoomLevel       = 1;
  public static int     detailLevel     = 1;
  public static int     defaultLevel    = 163;

  public static boolean musicEnabled    = true;
  public static boolean debugMode       = false;
  public static boolean fullscreen      = false;
  public static int     pendingCount    = 0;

}
