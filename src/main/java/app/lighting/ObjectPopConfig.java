/*
 * Reads the object-pop mode and four level overrides from system properties once, when the class
 * loads. After that, applyPreset can change the mode at runtime. The level fields are final, while
 * mode is volatile so that later writes are visible to other threads. Bad or missing values fall
 * back to -1 instead of failing.
 */
package app.lighting;

import java.util.Locale;

// Object-pop configuration read from system properties.
public abstract class ObjectPopConfig {
   // Level overrides: -1 when the property is unset or invalid, otherwise its non-negative value.
   public static final int hoverLevel;
   public static final int shadowInnerLevel;
   public static final int shadowPerTileLevel;
   public static final int shadowOuterLevel;
   // -1 = no override, 0 = forced off, 1 = forced on.
   public static volatile int mode;

   // Reads an optional non-negative integer system property. Returns -1
   // when the property is absent, unparseable or negative.
   private static int parseIntProperty(String key) {
      try {
         String value = System.getProperty(key);
         if (value == null) {
            return -1;
         }

         // Surrounding whitespace is allowed, e.g. " 12 " yields 12; parse and security errors are
         // caught below and give -1.
         int parsed = Integer.parseInt(value.trim());
         if (parsed >= 0) {
            return parsed;
         }
      } catch (Throwable ignored) {
      }

      return -1;
   }

   /**
    * Accepts true/on or false/off in any letter case; any other value means no override.
    */
   private static int readModeProperty() {
      try {
         String value = System.getProperty("voidscape.objectPop");
         if (value == null) {
            return -1;
         }

         value = value.trim();
         if ("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) {
            return 1;
         }

         if ("false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) {
            return 0;
         }
      } catch (Throwable ignored) {
      }

      return -1;
   }

   /**
    * Returns whether the value was recognised, and leaves mode unchanged when it was not. Unlike
    * the property reader, it also accepts auto, preset or default, which clear the override back
    * to -1.
    */
   public static boolean applyPreset(String value) {
      if (value == null) {
         return false;
      }

      // Lowercasing with Locale.ROOT keeps the matching the same under every default locale.
      value = value.trim().toLowerCase(Locale.ROOT);
      if ("auto".equals(value) || "preset".equals(value) || "default".equals(value)) {
         mode = -1;
         return true;
      } else if ("true".equals(value) || "on".equals(value)) {
         mode = 1;
         return true;
      } else if ("false".equals(value) || "off".equals(value)) {
         mode = 0;
         return true;
      } else {
         return false;
      }
   }

   public ObjectPopConfig() {
   }

   static {
      mode = readModeProperty();
      hoverLevel = parseIntProperty("voidscape.objectPop.hover");
      shadowInnerLevel = parseIntProperty("voidscape.objectPop.shadowInner");
      shadowPerTileLevel = parseIntProperty("voidscape.objectPop.shadowPerTile");
      shadowOuterLevel = parseIntProperty("voidscape.objectPop.shadowOuter");
   }
}
