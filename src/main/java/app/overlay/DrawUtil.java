package app.overlay;

/**
 * The panel drawing helpers under the name some overlays use; every member is PanelRenderer's.
 */
public abstract class DrawUtil extends PanelRenderer {
}
