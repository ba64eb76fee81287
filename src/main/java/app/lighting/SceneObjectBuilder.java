/*
 * Gathers map objects near a point and returns lit model copies placed in the world. It reads
 * five-byte records from the four 48-tile regions around the point on every ground level and keeps
 * those within 32 tiles. The candidates are sorted by squared distance, so the nearest are placed
 * first. Placement stops at 512 copies, and a model is skipped when its cost would push the
 * running total above 20000. Each accepted copy is positioned at the center of its footprint on
 * the ground height, rotated, and lit using WorldLook tier values.
 */
package app.lighting;

import util.ArchiveStore;
import data.Definitions;
import model.ObjectDefinition;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

// World object pop builder: gathers nearby map objects and emits LightRequest copies.
abstract class SceneObjectBuilder {
   static ArrayList collectNearbyObjects(ArchiveStore archive, GroundLayers ground, LightRequest[] models, int x, int y) {
      // Chooses the region pair whose 96-tile square contains the point. For example, x 100 gives
      // region 1, covering world tiles 48..143, and local x 52.
      int regionX = (x + 24) / 48 - 1;
      int regionY = (y + 24) / 48 - 1;
      x -= regionX * 48;
      y -= regionY * 48;
      ArrayList<int[]> candidates = new ArrayList<>();

      for(int level = 0; level < ground.levels; ++level) {
         for(int quadrant = 0; quadrant < 4; ++quadrant) {
            int offsetX = quadrant % 2;
            int offsetY = quadrant / 2;
            ByteBuffer buffer = archive.getBuffer("h" + level + "x" + (regionX + offsetX) + "y" + (regionY + offsetY));
            // A buffer whose length is not a multiple of five is skipped entirely.
            if (buffer != null && buffer.remaining() % 5 == 0) {
               // Records of five bytes: object id, local x, local y, rotation.
               while(buffer.hasRemaining()) {
                  int objectId = buffer.getShort() & '\uffff';
                  int tileX = (buffer.get() & 255) + offsetX * 48;
                  int tileY = (buffer.get() & 255) + offsetY * 48;
                  int rotation = buffer.get() & 255;
                  int deltaX = tileX - x;
                  int deltaY = tileY - y;
                  int distance = deltaX * deltaX + deltaY * deltaY;
                  // 1024 is 32 squared, so only objects within 32 tiles are kept, and only those
                  // with tile coordinates below 95 and rotation below 8.
                  if (distance <= 1024 && tileX < 95 && tileY < 95 && rotation < 8) {
                     // Layout: squared distance, level, tile x, tile y, object id, rotation.
                     candidates.add(new int[]{distance, level, tileX, tileY, objectId, rotation});
                  }
               }
            }
         }
      }

      candidates.sort(Comparator.comparingInt((candidate) -> {
         return candidate[0];
      }));
      ArrayList<LightRequest> result = new ArrayList<>();
      int usedCost = 0;
      Iterator<int[]> iterator = candidates.iterator();

      while(iterator.hasNext()) {
         int[] entry = iterator.next();
         if (result.size() == 512) {
            break;
         }

         ObjectDefinition definition = Definitions.getObject(entry[4]);
         if (definition != null) {
            int modelIndex = definition.modelIndex;
            if (modelIndex >= 0 && modelIndex < models.length) {
               LightRequest model = models[modelIndex];
               // A model that does not fit the remaining budget is skipped, but the loop keeps
               // going. For example, with 19000 already used, a cost of 1500 is skipped and a
               // later cost of 800 is accepted.
               if (model != null && model.cost <= 20000 - usedCost) {
                  int width;
                  // Rotations 0 and 4 keep the definition's width along x; all other rotations
                  // swap width and length.
                  if (entry[5] == 0 || entry[5] == 4) {
                     width = definition.getWidth();
                  } else {
                     width = definition.getLength();
                  }

                  int length;
                  if (entry[5] == 0 || entry[5] == 4) {
                     length = definition.getLength();
                  } else {
                     length = definition.getWidth();
                  }

                  if (entry[2] + width < 96 && entry[3] + length < 96 && !isBlocked(ground, entry[2], entry[3], width, length)) {
                     // Gives the footprint center in 128 units per tile, e.g. tile 10 with width 1
                     // gives 1344.
                     int worldX = (entry[2] * 2 + width) * 64;
                     int worldZ = (entry[3] * 2 + length) * 64;
                     LightRequest copy = model.copy(false, -120, false, false, true);
                     copy.worldObject = true;
                     copy.popped = true;
                     // The sampled ground height is negated, so the copy sits on the surface with
                     // up as negative y.
                     copy.translate(worldX, -GroundLayers.sampleHeight(ground.heights[entry[1]], worldX, worldZ), worldZ);
                     // Each rotation step adds 32 to the second angle, e.g. rotation 2 gives 64.
                     copy.rotate(0, entry[5] * 32, 0);
                     if (entry[4] == 74) {
                        copy.translate(0, -480, 0);
                     }

                     int slot = WorldLook.baseSlotCostB(entry[4]);
                     copy.light(WorldLook.tierCostB(slot), WorldLook.tierCostA(slot), -10, -122, -50, -50);
                     result.add(copy);
                     usedCost += model.cost;
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Reports true if any cell under the footprint is set, with a zero width or length treated as
    * 1. It reads the floorCells layer at index ground.levels. Callers must keep x + width and y +
    * length within the array.
    */
   static boolean isBlocked(GroundLayers ground, int x, int y, int width, int length) {
      boolean[][] cells = ground.floorCells[ground.levels];

      for(int dx = 0; dx < Math.max(1, width); ++dx) {
         for(int dy = 0; dy < Math.max(1, length); ++dy) {
            if (cells[x + dx][y + dy]) {
               return true;
            }
         }
      }

      return false;
   }

   SceneObjectBuilder() {
   }
}
