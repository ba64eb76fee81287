/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package com.zenvivel.android.render;

public abstract class RenderSlotC {
}
