package app.overlay;

import overlay.OverlayText;

/** The tutorial's named art under the name the tutorial overlay uses; every member is OverlayText's. */
public abstract class HintBubble extends OverlayText {
}
