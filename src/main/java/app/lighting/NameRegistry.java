/*
 * Stores distinct names in a fixed 5000-slot array, checking for duplicates by a case-insensitive
 * linear scan over the names added so far.
 */
package app.lighting;

import util.Clock;

// Case-insensitive registry of names; "na" is ignored.
abstract class NameRegistry {
   private static int count;
   private static String[] names = new String[5000];

   static void addName(String name) {
      try {
         if (name.equalsIgnoreCase("na")) {
            return;
         } else {
            for(int index = 0; index < count; ++index) {
               if (names[index].equalsIgnoreCase(name)) {
                  return;
               }
            }

            names[count++] = name;
         }
      } catch (RuntimeException exception) {
         // A RuntimeException, such as a null name failing in equalsIgnoreCase, is rethrown
         // through Clock.wrap; the context string notes only whether the name was null.
         throw Clock.wrap(exception, "ca.CA(dummy," + (name != null ? "{...}" : "null") + ')');
      }
   }
}
