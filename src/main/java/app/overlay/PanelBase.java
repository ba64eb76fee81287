/*
 * Declares an abstract per-frame update hook shared by the package's panels.
 */
package app.overlay;

abstract class PanelBase {
	abstract void update();
}
