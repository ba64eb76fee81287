package ui;

/** Mouse input that a {@link Panel} hands on; true when the event was used. */
public interface InputListener {

	/** down is the pressed button (1 primary, 2 secondary), or 0 for a release. */
	boolean onMouseEvent(int x, int y, int button, int down);

	boolean onMouseMove(int x, int y);
}
