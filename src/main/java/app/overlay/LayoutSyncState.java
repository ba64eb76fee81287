/*
 * Keeps a client-side copy of a home layout built from text messages, and checks and encodes edits
 * to it. applyMessage checks the prefix and length, splits the text on '|' and passes the fields
 * to one apply method per command. Most of those methods parse every field before changing the
 * shared state, return a nonzero code when they apply, and return 0 when they refuse. The shared
 * state is the home's zones, door and origin, the piece catalogue, the placements map with its
 * sequence number, and the display entries. checkPlacement reads that state to approve or refuse a
 * proposed position, describeRejection turns its code into text, and encodeCommand builds the
 * binary request for an edit.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LayoutSyncState {
   /**
    * One placed piece: id is its key in the placements map, pieceId indexes the piece catalogue,
    * and parsePlacement keeps rotation in the range 0..7.
    */
   public static final class Placement {
      public final int id;
      public final int pieceId;
      public final int x;
      public final int y;
      public final int rotation;

      Placement(int id, int pieceId, int x, int y, int rotation) {
         this.id = id;
         this.pieceId = pieceId;
         this.x = x;
         this.y = y;
         this.rotation = rotation;
      }
   }

   /**
    * Catalogue entry parsed from one colon-separated record. materialIds and materialAmounts are
    * parallel arrays of equal length. parsePiece sets surface to 0 for indoor only, 1 for garden
    * only, or 2 for both.
    */
   public static final class PieceSpec {
      public final int id;
      public final String name;
      public final String key;
      public final String group;
      public final int width;
      public final int depth;
      public final int modelId;
      public final boolean wall;
      public final int surface;
      public final int[] materialIds;
      public final int[] materialAmounts;
      public final int[] toolIds;
      public final boolean specialFlag;

      PieceSpec(int id, String name, String key, String group, int width, int depth, int modelId, boolean wall, int surface, int[] materialIds, int[] materialAmounts, int[] toolIds, boolean specialFlag) {
         this.id = id;
         this.name = name;
         this.key = key;
         this.group = group;
         this.width = width;
         this.depth = depth;
         this.modelId = modelId;
         this.wall = wall;
         this.surface = surface;
         this.materialIds = materialIds;
         this.materialAmounts = materialAmounts;
         this.toolIds = toolIds;
         this.specialFlag = specialFlag;
      }

      /**
       * True for surface 1 or 2, so a surface-2 piece passes both this test and allowsIndoor.
       */
      public boolean allowsGarden() {
         return this.surface != 0;
      }

      public boolean allowsIndoor() {
         return this.surface != 1;
      }
   }

   /**
    * Rectangle normalized so min is never above max, whatever corner order the message used;
    * contains uses inclusive bounds. Example: corners (5,7) and (2,3) give x 2..5 and y 3..7, so
    * (5,7) lies inside.
    */
   public static final class Zone {
      public final boolean inside;
      public final int floor;
      public final int minX;
      public final int minY;
      public final int maxX;
      public final int maxY;

      Zone(boolean inside, int floor, int x1, int y1, int x2, int y2) {
         this.inside = inside;
         this.floor = floor;
         this.minX = Math.min(x1, x2);
         this.minY = Math.min(y1, y2);
         this.maxX = Math.max(x1, x2);
         this.maxY = Math.max(y1, y2);
      }

      public boolean contains(int x, int y) {
         return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY;
      }
   }

   /**
    * Hooks into the caller's world map, used by checkPlacement. isBlocked is asked per footprint
    * tile of non-wall pieces, and canPlaceWall is asked once per wall with the rotation normalized
    * to 0 or 1.
    */
   public interface PlacementChecker {
      boolean isBlocked(int x, int y);

      boolean canPlaceWall(int x, int y, int rotation);
   }

   /**
    * Returns a model's width at index 0 and depth at index 1; rotatedSize treats a null result as
    * a 1x1 piece.
    */
   public interface FootprintProvider {
      int[] getFootprint(int modelId);
   }

   private String homeName = "";
   /**
    * Zone objects from the last home message. Indoor zones are matched per floor, and garden zones
    * only for y below 944.
    */
   private final List areas = new ArrayList();
   private int originX = -1;
   private int originY = -1;
   private int originRotation = -1;
   private int doorX = -1;
   private int doorY = -1;
   private String layoutDescription = "";
   /**
    * PieceSpec entries whose list index equals their id, which applyCategories enforces, so
    * getPiece can look a piece up by id.
    */
   private final List pieces = new ArrayList();
   /**
    * Distinct group names in first-seen order, rebuilt after every catalogue change.
    */
   private final List groups = new ArrayList();
   /**
    * Placements keyed by id. LinkedHashMap keeps first-insertion order, and that order decides
    * which placement findPlacementAt and findPlacement return when several match.
    */
   private final Map placements = new LinkedHashMap();
   private int homeId;
   private int homeWidth;
   private int hereSlot;
   private int homeHeight;
   /**
    * Id named by the latest add, move or delete; -1 until one arrives.
    */
   private int lastPlacementId = -1;
   private boolean hereActive;
   private boolean snapshotDirty;
   private boolean modeEnabled;
   private boolean homeLoaded;
   private String rejectMessage = "";
   private int modeValue;
   private long rejectCount;
   /**
    * Each entry is an int[5] holding the first three parsed values, then amount and slot;
    * three-part items store amount 0 and slot -1.
    */
   private final List displayEntries = new ArrayList();
   private int displayVersion;
   /**
    * Last seen sequence number. -1 means none, which makes the next add, move or delete mark the
    * state dirty.
    */
   private long sequence = -1L;
   /**
    * Maximum placement count from the last snapshot; -1 means no snapshot, so canAddPlacement
    * returns false.
    */
   private int placementLimit = -1;

   /**
    * Accepts only "1" or "0". Any other text, empty included, throws, and applyMessage turns that
    * into a 0 result.
    */
   private static boolean parseFlag(String value) {
      if ("1".equals(value)) {
         return true;
      } else if ("0".equals(value)) {
         return false;
      } else {
         throw new IllegalArgumentException("flag");
      }
   }

   /**
    * Rotations 0 and 4 keep width and depth, and every other value swaps them. A null footprint
    * means 1x1, and zero sizes are raised to 1. Example: footprint {3, 2} at rotation 2 gives {2,
    * 3}, and at rotation 4 it stays {3, 2}.
    */
   public static int[] rotatedSize(int[] footprint, int rotation) {
      int width = footprint == null ? 1 : footprint[0];
      int depth = footprint == null ? 1 : footprint[1];
      boolean upright = rotation == 0 || rotation == 4;
      return new int[]{Math.max(1, upright ? width : depth), Math.max(1, upright ? depth : width)};
   }

   /**
    * Splits on commas and keeps empty trailing parts, so "1,2," has three parts and its empty last
    * part fails to parse. The number of parts must equal count exactly.
    */
   private static int[] parseInts(String text, int count) {
      String[] parts = text.split(",", -1);
      if (parts.length != count) {
         throw new IllegalArgumentException("ints");
      } else {
         int[] values = new int[count];

         for(int index = 0; index < count; ++index) {
            values[index] = parseNonNegativeInt(parts[index]);
         }

         return values;
      }
   }

   /**
    * Trims whitespace before parsing. A NumberFormatException for non-digits or overflow
    * propagates the same way as the negative check.
    */
   private static int parseNonNegativeInt(String text) {
      int value = Integer.parseInt(text.trim());
      if (value < 0) {
         throw new IllegalArgumentException("negative");
      } else {
         return value;
      }
   }

   private static long parseNonNegativeLong(String text) {
      long value = Long.parseLong(text.trim());
      if (value < 0L) {
         throw new IllegalArgumentException("negative");
      } else {
         return value;
      }
   }

   /**
    * Scans placements in map order and returns the first non-wall one whose rotated footprint
    * covers the tile. Ranges are half-open: a 2x2 piece at (4,6) covers x 4..5 and y 6..7, but not
    * x 6. Walls and placements whose pieceId is outside the catalogue are skipped.
    */
   public Placement findPlacementAt(int x, int y, FootprintProvider footprints) {
      Iterator iterator = this.placements.values().iterator();

      while(true) {
         while(true) {
            Placement placement;
            PieceSpec piece;
            do {
               if (!iterator.hasNext()) {
                  return null;
               }

               placement = (Placement)iterator.next();
               piece = this.getPiece(placement.pieceId);
            } while(piece == null);

            if (!piece.wall) {
               int[] size = rotatedSize(footprints == null ? null : footprints.getFootprint(piece.modelId), placement.rotation);
               if (x >= placement.x && x < placement.x + size[0] && y >= placement.y && y < placement.y + size[1]) {
                  return placement;
               }
            }
         }
      }
   }

   /**
    * Half-open overlap test, so rectangles that only share an edge do not overlap. Example: x 0
    * with width 2 against another rectangle at x 2 gives false.
    */
   private static boolean rectsOverlap(int x, int y, int[] size, int otherX, int otherY, int[] otherSize) {
      return x < otherX + otherSize[0] && otherX < x + size[0] && y < otherY + otherSize[1] && otherY < y + size[1];
   }

   public static boolean isLayoutMessage(String message) {
      return message != null && message.startsWith("@vscon@");
   }

   /**
    * Record layout is id:name:key:group:width:depth:model:wall:surface:materials:tools, with an
    * optional twelfth special flag. An empty group becomes "furniture", and any surface text other
    * than "garden" or "any" gives surface 0.
    */
   private static PieceSpec parsePiece(String text) {
      String[] fields = text.split(":", -1);
      if (fields.length < 11) {
         throw new IllegalArgumentException("piece");
      } else {
         int id = parseNonNegativeInt(fields[0]);
         String name = fields[1];
         String key = fields[2];
         String group = fields[3].isEmpty() ? "furniture" : fields[3];
         int width = parseNonNegativeInt(fields[4]);
         int depth = parseNonNegativeInt(fields[5]);
         int modelId = parseNonNegativeInt(fields[6]);
         boolean wall = parseFlag(fields[7]);
         int surface = 0;
         if ("garden".equals(fields[8])) {
            surface = 1;
         } else if ("any".equals(fields[8])) {
            surface = 2;
         }

         String[] materials = fields[9].isEmpty() ? new String[0] : fields[9].split(",", -1);
         if (materials.length > 8) {
            throw new IllegalArgumentException("materials");
         } else {
            int[] materialIds = new int[materials.length];
            int[] materialAmounts = new int[materials.length];

            // each material is written as id*amount
            for(int index = 0; index < materials.length; ++index) {
               // 42 is '*'. The star < 1 test rejects both a missing separator and an empty id, as
               // in "*5".
               int star = materials[index].indexOf(42);
               if (star < 1) {
                  throw new IllegalArgumentException("material");
               }

               materialIds[index] = parseNonNegativeInt(materials[index].substring(0, star));
               materialAmounts[index] = parseNonNegativeInt(materials[index].substring(star + 1));
            }

            // Tools are a comma list of ids, capped at 8 like materials.
            String[] tools = fields[10].isEmpty() ? new String[0] : fields[10].split(",", -1);
            if (tools.length > 8) {
               throw new IllegalArgumentException("tools");
            } else {
               int[] toolIds = new int[tools.length];

               for(int index = 0; index < tools.length; ++index) {
                  toolIds[index] = parseNonNegativeInt(tools[index]);
               }

               // The name and key check runs only after every other field has parsed, so a record
               // fails either way if a number is bad or the name is empty.
               if (!name.isEmpty() && !key.isEmpty()) {
                  boolean special = fields.length >= 12 && parseFlag(fields[11]);
                  return new PieceSpec(id, name, key, group, width, depth, modelId, wall, surface, materialIds, materialAmounts, toolIds, special);
               } else {
                  throw new IllegalArgumentException("piece name");
               }
            }
         }
      }
   }

   /**
    * Marks the state dirty when no sequence is held yet, or when next is not exactly one more than
    * the held value. Example: with 5 held, 6 stays clean, while 8 (a gap) or 5 again sets dirty.
    * The new value is stored in every case.
    */
   private void recordSequence(long next) {
      if (this.sequence < 0L || next != this.sequence + 1L) {
         this.snapshotDirty = true;
      }

      this.sequence = next;
   }

   /**
    * Fields are id:pieceId:x:y:rotation. Extra fields are ignored, and rotation is masked to 0..7,
    * so 9 becomes 1.
    */
   private static Placement parsePlacement(String text) {
      String[] fields = text.split(":", -1);
      if (fields.length < 5) {
         throw new IllegalArgumentException("placement");
      } else {
         return new Placement(parseNonNegativeInt(fields[0]), parseNonNegativeInt(fields[1]), parseNonNegativeInt(fields[2]), parseNonNegativeInt(fields[3]), parseNonNegativeInt(fields[4]) & 7);
      }
   }

   /**
    * A piece fits a tile if its surface permits indoor and an indoor zone covers the tile, or if
    * it permits garden and a garden zone covers the tile.
    */
   private boolean isPieceAllowedAt(PieceSpec piece, int x, int y) {
      if (piece.allowsIndoor() && this.isIndoorAllowedAt(x, y)) {
         return true;
      } else {
         return piece.allowsGarden() && this.isGardenAllowedAt(x, y);
      }
   }

   /**
    * Shared by add (result 7) and move (result 8), with fields command|sequence|placement. Only an
    * add with a new id is refused once 2048 placements are held. A move, or an add that reuses an
    * id, replaces the existing entry.
    */
   private int applyPlacement(String[] fields, int result) {
      if (fields.length < 3) {
         return 0;
      } else {
         long newSequence = parseNonNegativeLong(fields[1]);
         Placement placement = parsePlacement(fields[2]);
         if (result == 7 && !this.placements.containsKey(placement.id) && this.placements.size() >= 2048) {
            return 0;
         } else {
            // When the id already exists, put keeps the entry's old position in iteration order.
            this.placements.put(placement.id, placement);
            this.lastPlacementId = placement.id;
            this.recordSequence(newSequence);
            return result;
         }
      }
   }

   /**
    * Writes the low 32 bits of value in big-endian order, so 258 becomes 0,0,1,2.
    */
   private static void writeInt32(byte[] buffer, int offset, long value) {
      buffer[offset] = (byte)(int)(value >>> 24);
      buffer[offset + 1] = (byte)(int)(value >>> 16);
      buffer[offset + 2] = (byte)(int)(value >>> 8);
      buffer[offset + 3] = (byte)((int)value);
   }

   /**
    * Fields are cat|start|count|entries, with entries separated by ';'. count must match the
    * number of entries, start + count may not exceed 512, and each piece's id must equal start
    * plus its position. Example: with 10 pieces held, start 10 and count 5 appends ids 10..14,
    * while start 12 returns 0.
    */
   private int applyCategories(String[] fields) {
      if (fields.length < 4) {
         return 0;
      } else {
         int start = parseNonNegativeInt(fields[1]);
         int count = parseNonNegativeInt(fields[2]);
         String[] entries = fields[3].isEmpty() ? new String[0] : fields[3].split(";", -1);
         if (entries.length == count && start + count <= 512) {
            ArrayList parsed = new ArrayList(count);

            for(int index = 0; index < count; ++index) {
               PieceSpec piece = parsePiece(entries[index]);
               if (piece.id != start + index) {
                  return 0;
               }

               parsed.add(piece);
            }

            // A start of 0 replaces the catalogue; any other start must equal the current size, so
            // pages append in order. The list changes only after every entry has parsed, so a bad
            // page leaves it as it was.
            if (start == 0) {
               this.pieces.clear();
            } else if (start != this.pieces.size()) {
               return 0;
            }

            this.pieces.addAll(parsed);
            // The group list is recomputed from all pieces, so appended pages can add new group
            // names without creating duplicates.
            this.groups.clear();
            Iterator iterator = this.pieces.iterator();

            while(iterator.hasNext()) {
               PieceSpec piece = (PieceSpec)iterator.next();
               if (!this.groups.contains(piece.group)) {
                  this.groups.add(piece.group);
               }
            }

            return 4;
         } else {
            return 0;
         }
      }
   }

   /**
    * Writes the low 16 bits in big-endian order; encodeCommand checks that values fit 0..65535
    * before calling it.
    */
   private static void writeInt16(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)(value >>> 8);
      buffer[offset + 1] = (byte)value;
   }

   /**
    * Fields are del|sequence|id. Deleting an id that is not held changes no placement, but it
    * still updates lastPlacementId and the sequence.
    */
   private int applyDelete(String[] fields) {
      if (fields.length < 3) {
         return 0;
      } else {
         long newSequence = parseNonNegativeLong(fields[1]);
         int id = parseNonNegativeInt(fields[2]);
         this.placements.remove(id);
         this.lastPlacementId = id;
         this.recordSequence(newSequence);
         return 9;
      }
   }

   /**
    * Texts for the codes checkPlacement returns. Code 0 gives an empty string, and code 10 (no
    * piece) or any other unlisted code falls to the default text.
    */
   public static String describeRejection(int code) {
      switch(code) {
      case 0:
         return "";
      case 1:
         return "Inside your home or garden only";
      case 2:
         return "That belongs indoors";
      case 3:
         return "That belongs in your garden";
      case 4:
         return "Keep the doorway clear";
      case 5:
         return "Something already stands there";
      case 6:
         return "There isn't room there";
      case 7:
         return "Walls go between two tiles of your home";
      case 8:
         return "Your front door needs to stay clear";
      case 9:
         return "There's already a wall there";
      default:
         return "Those plans are smudged";
      }
   }

   /**
    * Fields are disp|version|items. Items are split by ';', up to 256 of them, and each needs
    * three or five colon parts; a five-part item needs amount above 0 and slot 0..11. The whole
    * list is replaced only after every item passes, and an empty items field clears it.
    */
   private int applyDisplay(String[] fields) {
      if (fields.length < 3) {
         return 0;
      } else {
         int version = parseNonNegativeInt(fields[1]);
         ArrayList entries = new ArrayList();
         if (!fields[2].isEmpty()) {
            String[] items = fields[2].split(";", -1);
            if (items.length > 256) {
               return 0;
            }

            for(String item : items) {
               String[] parts = item.split(":", -1);
               if (parts.length != 3 && parts.length != 5) {
                  return 0;
               }

               int amount = parts.length == 5 ? parseNonNegativeInt(parts[3]) : 0;
               int slot = parts.length == 5 ? parseNonNegativeInt(parts[4]) : -1;
               if (parts.length == 5 && (amount <= 0 || slot < 0 || slot > 11)) {
                  return 0;
               }

               entries.add(new int[]{parseNonNegativeInt(parts[0]), parseNonNegativeInt(parts[1]), parseNonNegativeInt(parts[2]), amount, slot});
            }
         }

         this.displayEntries.clear();
         this.displayEntries.addAll(entries);
         this.displayVersion = version;
         return 12;
      }
   }

   /**
    * Fields are here|slot|flag. Display entries survive only when slot is nonzero and matches
    * displayVersion; otherwise the entries and the version are cleared. Example: after disp with
    * version 3, here|3|1 keeps them and here|4|1 drops them. hereActive needs a positive slot as
    * well as the flag.
    */
   private int applyHere(String[] fields) {
      if (fields.length < 3) {
         return 0;
      } else {
         int slot = parseNonNegativeInt(fields[1]);
         boolean active = parseFlag(fields[2]);
         if (slot == 0 || slot != this.displayVersion) {
            this.displayEntries.clear();
            this.displayVersion = 0;
         }

         this.hereSlot = slot;
         this.hereActive = slot > 0 && active;
         return 11;
      }
   }

   /**
    * Fields are home|id|sequence|name|width|height|areas|origin|door|description. Areas are
    * separated by ';', up to 64 of them; origin is x,y,rotation and door is x,y. Placements and
    * the catalogue are left as they are, and the sequence is set directly without marking the
    * state dirty.
    */
   private int applyHome(String[] fields) {
      if (fields.length < 10) {
         return 0;
      } else {
         int id = parseNonNegativeInt(fields[1]);
         long newSequence = parseNonNegativeLong(fields[2]);
         String name = fields[3];
         int width = parseNonNegativeInt(fields[4]);
         int height = parseNonNegativeInt(fields[5]);
         ArrayList zones = new ArrayList();
         if (!fields[6].isEmpty()) {
            String[] areaTexts = fields[6].split(";", -1);
            if (areaTexts.length > 64) {
               return 0;
            }

            for(String areaText : areaTexts) {
               zones.add(parseArea(areaText));
            }
         }

         int[] origin = parseInts(fields[7], 3);
         int[] door = parseInts(fields[8], 2);
         // the description may itself contain the field separator
         StringBuilder description = new StringBuilder(fields[9]);

         // Fields from index 10 onward are joined back with '|', so a description such as "a|b"
         // survives the split.
         for(int index = 10; index < fields.length; ++index) {
            description.append('|').append(fields[index]);
         }

         this.homeLoaded = true;
         this.homeId = id;
         this.homeName = name;
         this.homeWidth = width;
         this.homeHeight = height;
         this.areas.clear();
         this.areas.addAll(zones);
         this.originX = origin[0];
         this.originY = origin[1];
         this.originRotation = origin[2];
         this.doorX = door[0];
         this.doorY = door[1];
         this.layoutDescription = description.toString().trim();
         this.sequence = newSequence;
         return 3;
      }
   }

   /**
    * Fields are mode|flag|value. Turning the mode on keeps existing placements. Turning it off
    * clears placements, the limit, the sequence and the dirty flag.
    */
   private int applyMode(String[] fields) {
      if (fields.length < 3) {
         return 0;
      } else {
         boolean enabled = parseFlag(fields[1]);
         int value = parseNonNegativeInt(fields[2]);
         if (enabled) {
            this.modeEnabled = true;
            this.modeValue = value;
            return 1;
         } else {
            this.modeEnabled = false;
            this.modeValue = 0;
            this.placements.clear();
            this.placementLimit = -1;
            this.sequence = -1L;
            this.snapshotDirty = false;
            return 2;
         }
      }
   }

   /**
    * Fields are pcs|placements, with placements separated by ';'. They are added without touching
    * the sequence, and all are parsed before any is stored. The 2048 cap counts every parsed
    * entry, including those whose id is already held.
    */
   private int applyPlacements(String[] fields) {
      if (fields.length >= 2 && !fields[1].isEmpty()) {
         String[] texts = fields[1].split(";", -1);
         ArrayList parsed = new ArrayList(texts.length);

         for(String text : texts) {
            parsed.add(parsePlacement(text));
         }

         if (this.placements.size() + parsed.size() > 2048) {
            return 0;
         } else {
            Iterator iterator = parsed.iterator();

            while(iterator.hasNext()) {
               Placement placement = (Placement)iterator.next();
               this.placements.put(placement.id, placement);
            }

            return 6;
         }
      } else {
         return 0;
      }
   }

   /**
    * Everything after the command is rejoined with '|' and trimmed. A bare "rej" stores an empty
    * message but still increments the count.
    */
   private int applyRejection(String[] fields) {
      StringBuilder message = new StringBuilder();

      for(int index = 1; index < fields.length; ++index) {
         if (index > 1) {
            message.append('|');
         }

         message.append(fields[index]);
      }

      this.rejectMessage = message.toString().trim();
      ++this.rejectCount;
      return 10;
   }

   /**
    * Fields are snap|sequence|limit, with limit at most 2048. It clears placements and the dirty
    * flag, and the stored sequence becomes the base that later add, move and delete numbers are
    * compared against.
    */
   private int applySnapshot(String[] fields) {
      if (fields.length < 3) {
         return 0;
      } else {
         long newSequence = parseNonNegativeLong(fields[1]);
         int limit = parseNonNegativeInt(fields[2]);
         if (limit > 2048) {
            return 0;
         } else {
            this.placements.clear();
            this.sequence = newSequence;
            this.placementLimit = limit;
            this.snapshotDirty = false;
            return 5;
         }
      }
   }

   /**
    * Area text is a tag, optional floor digits and a colon, then four comma-separated coordinates;
    * 58 is ':'. Example: "i1:2,3,5,7" is an indoor zone on floor 1 covering x 2..5 and y 3..7, and
    * "g:0,0,4,4" is a garden zone on floor 0.
    */
   private static Zone parseArea(String text) {
      int colon = text.indexOf(58);
      if (colon < 1) {
         throw new IllegalArgumentException("area");
      } else {
         char tag = text.charAt(0);
         if (tag != 'i' && tag != 'g') {
            throw new IllegalArgumentException("area tag");
         } else {
            int floor = colon > 1 ? parseNonNegativeInt(text.substring(1, colon)) : 0;
            int[] coords = parseInts(text.substring(colon + 1), 4);
            return new Zone(tag == 'i', floor, coords[0], coords[1], coords[2], coords[3]);
         }
      }
   }

   /**
    * Returns null when seq or placementId lies outside 0..4294967295, or when kind is unknown.
    * Byte 0 is 33 and byte 1 is kind. Kind 0 is two bytes. Kind 1 adds a flag byte, which is 1
    * only when flag is 1. Kind 2 adds seq, pieceId, x, y and rotation (13 bytes). Kind 3 adds seq,
    * placementId, x, y and rotation (15 bytes). Kinds 4 and 5 add seq and placementId (10 bytes).
    * Example: kind 4, seq 1, id 258 gives 33,4,0,0,0,1,0,0,1,2.
    */
   public static byte[] encodeCommand(int kind, int flag, long seq, long placementId, int pieceId, int x, int y, int rotation) {
      if (seq >= 0L && seq <= 4294967295L && placementId >= 0L && placementId <= 4294967295L) {
         switch(kind) {
         case 0:
            return new byte[]{(byte)33, (byte)0};
         case 1:
            byte flagByte = (byte)(flag == 1 ? 1 : 0);
            return new byte[]{(byte)33, (byte)1, flagByte};
         case 2:
            if (pieceId >= 0 && pieceId <= 65535 && x >= 0 && x <= 65535 && y >= 0 && y <= 65535) {
               byte[] addBuffer = new byte[13];
               addBuffer[0] = 33;
               addBuffer[1] = 2;
               writeInt32(addBuffer, 2, seq);
               writeInt16(addBuffer, 6, pieceId);
               writeInt16(addBuffer, 8, x);
               writeInt16(addBuffer, 10, y);
               // Only the low 8 bits of rotation are sent, and rotation is not range-checked like
               // the coordinates.
               addBuffer[12] = (byte)(rotation & 255);
               return addBuffer;
            }

            return null;
         case 3:
            if (x >= 0 && x <= 65535 && y >= 0 && y <= 65535) {
               byte[] moveBuffer = new byte[15];
               moveBuffer[0] = 33;
               moveBuffer[1] = 3;
               writeInt32(moveBuffer, 2, seq);
               writeInt32(moveBuffer, 6, placementId);
               writeInt16(moveBuffer, 10, x);
               writeInt16(moveBuffer, 12, y);
               moveBuffer[14] = (byte)(rotation & 255);
               return moveBuffer;
            }

            return null;
         case 4:
         case 5:
            byte[] buffer = new byte[10];
            buffer[0] = 33;
            buffer[1] = (byte)kind;
            writeInt32(buffer, 2, seq);
            writeInt32(buffer, 6, placementId);
            return buffer;
         default:
            return null;
         }
      } else {
         return null;
      }
   }

   public int getDoorY() {
      return this.doorY;
   }

   public int getHereSlot() {
      return this.hereSlot;
   }

   public boolean isHereActive() {
      return this.hereActive;
   }

   public int getHomeId() {
      return this.homeId;
   }

   public String getHomeName() {
      return this.homeName;
   }

   public boolean isHomeLoaded() {
      return this.homeLoaded;
   }

   public String getLayoutDescription() {
      return this.layoutDescription;
   }

   /**
    * True when an indoor zone on the tile's floor or a garden zone below y 944 covers the tile.
    */
   public boolean isAllowedAt(int x, int y) {
      return this.isIndoorAllowedAt(x, y) || this.isGardenAllowedAt(x, y);
   }

   public boolean isModeEnabled() {
      return this.modeEnabled;
   }

   /**
    * Garden zones match by rectangle alone; their floor value is not compared.
    */
   public boolean isGardenAllowedAt(int x, int y) {
      // garden areas only exist on the ground floor
      if (y >= 944) {
         return false;
      } else {
         Iterator iterator = this.areas.iterator();

         Zone zone;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            zone = (Zone)iterator.next();
         } while(zone.inside || !zone.contains(x, y));

         return true;
      }
   }

   /**
    * Zone rectangles are compared against the full y, not y within the floor. Example: y 1000 is
    * floor 1, so only indoor zones with floor 1 whose rectangle contains y 1000 match.
    */
   public boolean isIndoorAllowedAt(int x, int y) {
      // each floor spans 944 rows of y
      int floor = y / 944;
      Iterator iterator = this.areas.iterator();

      Zone zone;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         zone = (Zone)iterator.next();
      } while(!zone.inside || zone.floor != floor || !zone.contains(x, y));

      return true;
   }

   public int getLastPlacementId() {
      return this.lastPlacementId;
   }

   public String getRejectMessage() {
      return this.rejectMessage;
   }

   /**
    * Returns null for any index outside the catalogue, and callers treat that as an unknown piece
    * and skip it.
    */
   public PieceSpec getPiece(int index) {
      return index >= 0 && index < this.pieces.size() ? (PieceSpec)this.pieces.get(index) : null;
   }

   public int getHomeWidth() {
      return this.homeWidth;
   }

   /**
    * Finds a placement by exact origin and model. A negative rotation asks for a non-wall piece at
    * (x,y), while a rotation of 0 or more asks for a wall with that same rotation. Placements with
    * unknown pieceIds never match.
    */
   public Placement findPlacement(int x, int y, int modelId, int rotation) {
      Iterator iterator = this.placements.values().iterator();

      Placement placement;
      PieceSpec piece;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         placement = (Placement)iterator.next();
         piece = this.getPiece(placement.pieceId);
      } while(piece == null || piece.modelId != modelId || !(piece.wall ? rotation >= 0 && placement.x == x && placement.y == y && placement.rotation == rotation : rotation < 0 && placement.x == x && placement.y == y));

      return placement;
   }

   public int getPlacementCount() {
      return this.placements.size();
   }

   public Placement getPlacement(int id) {
      return (Placement)this.placements.get(id);
   }

   /**
    * Accepts text of up to 1200 characters that starts with the ten-character prefix, splits the
    * rest on '|' keeping empty trailing fields, and dispatches on the first field. Codes: mode 1
    * or 2, home 3, cat 4, snap 5, pcs 6, add 7, mov 8, del 9, rej 10, here 11, disp 12. Unknown
    * commands, short messages and any RuntimeException thrown while parsing give 0.
    */
   public int applyMessage(String message) {
      if (message != null && message.startsWith("@vscon@v1|") && message.length() <= 1200) {
         String[] parts = message.substring(10).split("\\|", -1);
         if (parts.length == 0) {
            return 0;
         } else {
            try {
               String command = parts[0];
               if ("mode".equals(command)) {
                  return this.applyMode(parts);
               }

               if ("home".equals(command)) {
                  return this.applyHome(parts);
               }

               if ("cat".equals(command)) {
                  return this.applyCategories(parts);
               }

               if ("snap".equals(command)) {
                  return this.applySnapshot(parts);
               }

               if ("pcs".equals(command)) {
                  return this.applyPlacements(parts);
               }

               if ("add".equals(command)) {
                  return this.applyPlacement(parts, 7);
               }

               if ("mov".equals(command)) {
                  return this.applyPlacement(parts, 8);
               }

               if ("del".equals(command)) {
                  return this.applyDelete(parts);
               }

               if ("rej".equals(command)) {
                  return this.applyRejection(parts);
               }

               if ("here".equals(command)) {
                  return this.applyHere(parts);
               }

               if ("disp".equals(command)) {
                  return this.applyDisplay(parts);
               }
            } catch (RuntimeException ignored) {
               // malformed messages are ignored
            }

            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Live view of the map's values in insertion order, so later messages change what it shows.
    */
   public Iterable<Placement> getPlacements() {
      return this.placements.values();
   }

   /**
    * Returns every field to its initial value, including the catalogue, the home data and the
    * counters.
    */
   public void reset() {
      this.homeLoaded = false;
      this.modeEnabled = false;
      this.modeValue = 0;
      this.placements.clear();
      this.sequence = -1L;
      this.placementLimit = -1;
      this.snapshotDirty = false;
      this.rejectMessage = "";
      this.rejectCount = 0L;
      this.lastPlacementId = -1;
      this.areas.clear();
      this.pieces.clear();
      this.groups.clear();
      this.homeId = 0;
      this.homeName = "";
      this.homeWidth = 0;
      this.homeHeight = 0;
      this.originX = -1;
      this.originY = -1;
      this.originRotation = -1;
      this.doorX = -1;
      this.doorY = -1;
      this.layoutDescription = "";
      this.hereSlot = 0;
      this.hereActive = false;
      this.displayEntries.clear();
      this.displayVersion = 0;
   }

   public long getLastSequence() {
      return this.sequence;
   }

   public boolean hasSequence() {
      return this.sequence >= 0L;
   }

   /**
    * False until a snapshot has set a limit, and false again once the placement count reaches that
    * limit.
    */
   public boolean canAddPlacement() {
      return this.placementLimit >= 0 && this.placements.size() < this.placementLimit;
   }

   /**
    * Read-and-clear: a gap is reported once, and not again until recordSequence sees another.
    */
   public boolean consumeDirty() {
      boolean dirty = this.snapshotDirty;
      this.snapshotDirty = false;
      return dirty;
   }

   public int getHomeHeight() {
      return this.homeHeight;
   }

   /**
    * Placements whose pieceId is outside the catalogue are not counted.
    */
   public int countWallPlacements() {
      int count = 0;
      Iterator iterator = this.placements.values().iterator();

      while(iterator.hasNext()) {
         Placement placement = (Placement)iterator.next();
         PieceSpec piece = this.getPiece(placement.pieceId);
         if (piece != null && piece.wall) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns the live list rather than a copy, so changes made through it alter later zone checks.
    */
   public List getAreas() {
      return this.areas;
   }

   public int getPieceCount() {
      return this.pieces.size();
   }

   public List getGroups() {
      return this.groups;
   }

   /**
    * Returns 0 when the piece may stand at (x,y), and a describeRejection code otherwise. movingId
    * names the placement being moved, which is left out of collision tests; a negative value means
    * a new piece. Walls and other pieces take separate paths.
    */
   public int checkPlacement(PieceSpec piece, int x, int y, int rotation, int movingId, FootprintProvider footprints, PlacementChecker checker) {
      if (piece == null) {
         return 10;
      } else {
         if (piece.wall) {
            // Rotation 1 pairs the tile with (x - 1, y). Any other rotation is treated as 0 and
            // pairs it with (x, y - 1). Example: (5,3) with rotation 1 also checks (4,3). If
            // either tile fails, the result is 7.
            int wallRotation = rotation == 1 ? 1 : 0;
            int otherX = wallRotation == 1 ? x - 1 : x;
            int otherY = wallRotation == 1 ? y : y - 1;
            // a wall sits between two tiles that both have to be allowed
            if (this.isPieceAllowedAt(piece, x, y) && this.isPieceAllowedAt(piece, otherX, otherY)) {
               // A wall on the home origin with the origin's rotation is refused with code 8.
               if (this.originX == x && this.originY == y && this.originRotation == wallRotation) {
                  return 8;
               } else {
                  Iterator iterator = this.placements.values().iterator();

                  while(iterator.hasNext()) {
                     Placement other = (Placement)iterator.next();
                     if (other.id == movingId) {
                        continue;
                     }

                     PieceSpec otherPiece = this.getPiece(other.pieceId);
                     if (otherPiece != null && otherPiece.wall && other.x == x && other.y == y && other.rotation == wallRotation) {
                        return 5;
                     }
                  }

                  // A wall moved onto its own current spot is accepted without asking the checker.
                  Placement moving = movingId < 0 ? null : (Placement)this.placements.get(movingId);
                  if (moving != null && moving.x == x && moving.y == y && moving.rotation == wallRotation) {
                     return 0;
                  }

                  // A false answer from canPlaceWall is reported as code 9.
                  if (checker != null && !checker.canPlaceWall(x, y, wallRotation)) {
                     return 9;
                  }

                  return 0;
               }
            } else {
               return 7;
            }
         } else {
            // For a non-wall piece, every tile of the rotated footprint must be allowed. Example:
            // footprint {2,3} at rotation 0 from (10,4) covers x 10..11 and y 4..6.
            int[] size = rotatedSize(footprints == null ? null : footprints.getFootprint(piece.modelId), rotation);

            for(int cellX = x; cellX < size[0] + x; ++cellX) {
               for(int cellY = y; cellY < size[1] + y; ++cellY) {
                  if (!this.isPieceAllowedAt(piece, cellX, cellY)) {
                     // The code for the failing tile depends on the surface: garden-only gives 3,
                     // indoor-only gives 2, and a piece allowed on both gives 1.
                     if (piece.allowsGarden() && !piece.allowsIndoor()) {
                        return 3;
                     }

                     if (piece.allowsIndoor() && !piece.allowsGarden()) {
                        return 2;
                     }

                     return 1;
                  }

                  // The door tile is tested only on the ground floor and only after the tile has
                  // passed the zone check, so the first failing tile in x-then-y order decides the
                  // code.
                  if (cellY < 944 && cellX == this.doorX && cellY == this.doorY) {
                     return 4;
                  }
               }
            }

            Placement moving = null;
            int[] movingSize = null;
            Iterator iterator = this.placements.values().iterator();

            // Walls never collide with other pieces here. The moving placement is remembered with
            // its size for the blocked-tile pass instead of being tested for overlap.
            while(iterator.hasNext()) {
               Placement other = (Placement)iterator.next();
               PieceSpec otherPiece = this.getPiece(other.pieceId);
               if (otherPiece != null && !otherPiece.wall) {
                  int[] otherSize = rotatedSize(footprints == null ? null : footprints.getFootprint(otherPiece.modelId), other.rotation);
                  if (other.id == movingId) {
                     moving = other;
                     movingSize = otherSize;
                  } else if (rectsOverlap(x, y, size, other.x, other.y, otherSize)) {
                     return 5;
                  }
               }
            }

            // Tiles under another non-wall placement are skipped, because findPlacementAt finds a
            // placement there; any other tile that isBlocked reports gives code 6.
            if (checker != null) {
               for(int cellX = x; cellX < x + size[0]; ++cellX) {
                  for(int cellY = y; cellY < y + size[1]; ++cellY) {
                     // cells covered by the piece being moved are not checked
                     boolean outsideMoving = moving == null || cellX < moving.x || cellX >= moving.x + movingSize[0] || cellY < moving.y || cellY >= moving.y + movingSize[1];
                     if (outsideMoving && this.findPlacementAt(cellX, cellY, footprints) == null && checker.isBlocked(cellX, cellY)) {
                        return 6;
                     }
                  }
               }
            }

            return 0;
         }
      }
   }

   /**
    * Throws IndexOutOfBoundsException for an index outside 0..getDisplayEntryCount()-1. The array
    * returned is the stored one, not a copy.
    */
   public int[] getDisplayEntry(int index) {
      return (int[])this.displayEntries.get(index);
   }

   public int getDisplayEntryCount() {
      return this.displayEntries.size();
   }

   public int getDisplayVersion() {
      return this.displayVersion;
   }

   public int getOriginRotation() {
      return this.originRotation;
   }

   public int getOriginX() {
      return this.originX;
   }

   public int getOriginY() {
      return this.originY;
   }

   public int getDoorX() {
      return this.doorX;
   }
}
