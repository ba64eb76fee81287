/*
 * Moves an entity toward waypoints held in a 10-slot ring buffer of queueX and queueY, plus two
 * small value helpers. advanceQueue turns ticks into a movement budget and moves the entity's
 * direction and kind fields, which it compares with queueX and queueY as the current position. It
 * pops waypoints as they are reached and updates facing and spriteIndex, re-reading queueSize
 * after each step.
 */
package orsc;

import app.state.Direction;

abstract class MovementUtil {
   /**
    * Clamps value into 0..max and maps it linearly onto 0..size; scale(150, 200, 100) clamps to
    * 100 and returns 200.
    */
   static double scale(double value, int size, double max) {
      double bounded = Math.max(0.0, Math.min(max, value));
      return (double)size * bounded / max;
   }

   // Number of waypoints pending in the entity's 10-slot ring buffer.
   static int queueSize(Mob entity) {
      // queueTail indexes the last waypoint, so head equal to tail + 1 modulo 10 means empty; head
      // 3 and tail 5 give 3.
      return ((entity.queueTail + 1) % 10 - entity.queueHead + 10) % 10;
   }

   static int parseTimeout(String timeoutText) {
      if (timeoutText == null) {
         return 0;
      } else {
         String trimmed = timeoutText.trim();
         // Only up to four ASCII digits pass, so parseInt cannot overflow; any rejection, or a
         // value outside 400..1000, gives 0, and "0750" gives 750.
         if (trimmed.isEmpty() || trimmed.length() > 4) {
            return 0;
         } else {
            for(int i = 0; i < trimmed.length(); ++i) {
               if (trimmed.charAt(i) < '0' || trimmed.charAt(i) > '9') {
                  return 0;
               }
            }

            int timeout = Integer.parseInt(trimmed);
            return timeout >= 400 && timeout <= 1000 ? timeout : 0;
         }
      }
   }

   static void advanceQueue(Mob entity, int ticks, int multiplier, int maxDelta, int queueLimit) {
      int size = queueSize(entity);
      if (size != 0 && ticks > 0) {
         int pixels = ticks * Math.max(1, multiplier);
         // With more than two waypoints pending, the budget is multiplied by size - 1 to catch up;
         // size 4, 2 ticks and multiplier 3 give 6, then 18.
         if (size > 2) {
            pixels = size * pixels - pixels;
         }

         // Each pass either reaches the head waypoint and pops it or spends the whole remaining
         // budget, so the loop always ends.
         for(boolean forceSpriteChange = true; pixels > 0 && size > 0; size = queueSize(entity)) {
            int index = entity.queueHead;
            int targetX = entity.queueX[index];
            int targetY = entity.queueY[index];
            int dx = targetX - entity.direction;
            int dy = targetY - entity.kind;
            // Too far behind: jump straight to the waypoint.
            if (Math.abs(dx) > maxDelta * 3 || Math.abs(dy) > maxDelta * 3 || size > queueLimit * 8) {
               entity.direction = targetX;
               entity.kind = targetY;
               entity.queueHead = (index + 1) % 10;
               // The snap ends the call and drops any budget left over.
               return;
            }

            // A step costs the larger axis distance and each axis moves at most its own distance,
            // so diagonal and straight moves cost the same.
            int step = Math.min(pixels, Math.max(Math.abs(dx), Math.abs(dy)));
            pixels -= step;
            Direction movingDirection = null;
            if (dx > 0) {
               movingDirection = Direction.WEST;
               entity.direction += Math.min(step, dx);
            } else if (dx < 0) {
               movingDirection = Direction.EAST;
               entity.direction -= Math.min(step, -dx);
            }

            if (dy > 0) {
               if (movingDirection == null) {
                  movingDirection = Direction.SOUTH;
               } else if (movingDirection == Direction.WEST) {
                  movingDirection = Direction.SOUTH_WEST;
               } else {
                  movingDirection = Direction.SOUTH_EAST;
               }

               entity.kind += Math.min(step, dy);
            } else if (dy < 0) {
               if (movingDirection == null) {
                  movingDirection = Direction.NORTH;
               } else if (movingDirection == Direction.WEST) {
                  movingDirection = Direction.NORTH_WEST;
               } else {
                  movingDirection = Direction.NORTH_EAST;
               }

               entity.kind -= Math.min(step, -dy);
            }

            // spriteIndex advances once per moving axis, and only on the first step of a call.
            if (forceSpriteChange) {
               if (dx != 0) {
                  ++entity.spriteIndex;
               }

               if (dy != 0) {
                  ++entity.spriteIndex;
               }

               forceSpriteChange = false;
            }

            if (movingDirection != null) {
               entity.facing = movingDirection;
            }

            if (entity.direction == targetX && entity.kind == targetY) {
               index = (index + 1) % 10;
               entity.queueHead = index % 10;
            }
         }

      }
   }
}
