/*
 * Mutable placement record for one model: origin, three rotation angles, per-axis scale, light
 * values, tint values, visibility, flags and slot.
 */
package app.lighting;

final class ModelPart {
   LightRequest model;
   int originX;
   int originZ;
   int yaw;
   int pitch;
   int roll;
   int scaleX;
   int scaleY;
   int scaleZ;
   int lightAmbient;
   int lightDiffuse;
   int tintA;
   int tintB;
   int tintC;
   boolean visible = false;
   int flags = 0;
   int slot = -1;
}
