package ui;

import graphics.Graphics;
import orsc.GameClient;

/** A window drawn on the client's surface: its box, visibility and the listener of its mouse input. */
public abstract class Panel {

	private final GameClient client;
	private int x;
	private int y;
	private int width;
	private int height;
	private boolean visible = true;
	private boolean enabled = true;
	private InputListener inputListener;

	protected Panel(GameClient client) {
		this.client = client;
	}

	public abstract void draw();

	/** A key while the panel is shown; true when it took the key. */
	public boolean onKeyPress(int key) {
		return false;
	}

	/** Hands a press (down = button) or release (down 0) to the listener of a shown, enabled panel. */
	public boolean mouseEvent(int x, int y, int button, int down) {
		return visible && enabled && inputListener != null && inputListener.onMouseEvent(x, y, button, down);
	}

	public boolean mouseMove(int x, int y) {
		return visible && enabled && inputListener != null && inputListener.onMouseMove(x, y);
	}

	public GameClient getClient() {
		return client;
	}

	public Graphics getSurface() {
		return client.getSurface();
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setInputListener(InputListener inputListener) {
		this.inputListener = inputListener;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
