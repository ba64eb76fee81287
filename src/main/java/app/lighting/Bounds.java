/*
 * Plain holder for a rectangle's start and end x and y coordinates.
 */
package app.lighting;

final class Bounds {
   int startX;
   int startY;
   int endX;
   int endY;
}
