/*
 * Draws a centred, fixed-size dialog showing an Ironman status, with title and body text resolved
 * by IronmanModes from status, variant and surrenderType. The caller sets those values through the
 * setters before drawing and polls isFinished to learn that the close button was clicked.
 */
package app.overlay;

import app.history.UiTheme;
import graphics.Graphics;
import orsc.GameClient;

public final class IronmanPanel {
	private final GameClient client;

	/**
	 * Starts at 1; status and surrenderType start at 0 until set.
	 */
	private int variant = 1;
	private int status;

	private int surrenderType;

	private int dialogX;
	private int dialogY;

	private boolean finished;

	private final int WIDTH = 430;
	private final int HEIGHT = 205;

	public IronmanPanel(final GameClient client) {
		this.client = client;
	}

	public int getStatus() {
		return status;
	}

	public boolean isFinished() {
		return finished;
	}

	/** The dialog, where it was last drawn, holds the point. */
	public boolean contains(int x, int y) {
		return UiTheme.containsPoint(dialogX, dialogY, WIDTH, HEIGHT, x, y);
	}

	/**
	 * Always returns true. A click on the close button sets finished, consumes the click
	 * and skips the body text for that frame.
	 */
	public boolean draw(Graphics g) {
		// Recentred every frame from the game size, so the dialog follows window resizes.
		dialogX = (client.getGameWidth() - WIDTH) / 2;
		dialogY = (client.getGameHeight() - HEIGHT) / 2;

		boolean closeHover = UiTheme.containsPoint(DrawUtil.closeButtonX(dialogX,WIDTH), DrawUtil.closeButtonY(dialogY), 20, 20, client.getMouseX(),
			client.getMouseY());
		DrawUtil.drawFrame(g, dialogX, dialogY, WIDTH, HEIGHT, "Ironman Status", closeHover);
		if (closeHover) {
			// Only a left click closes the dialog. finished then stays true until the caller
			// resets it.
			if (client.getMouseClick() == 1) {
				setFinished(true);
				client.setMouseClick(0);
				return true;
			}
		}

		final String title = IronmanModes.resolveName(status, variant, surrenderType);
		final String body = IronmanModes.describe(status, variant, surrenderType);
		g.drawBoxAlpha(dialogX + 18, dialogY + 42, WIDTH - 36, 104, UiTheme.voidBox, 200);
		// Same rectangle as the box above, with the arguments given as x, width, y, height.
		g.drawBoxBorder(dialogX + 18, WIDTH - 36, dialogY + 42, 104, UiTheme.voidLine);
		g.drawColoredStringCentered(dialogX + WIDTH / 2, title, UiTheme.goldHeader, 0, 2, dialogY + 70);
		g.drawWrappedString(body, dialogX + 35, dialogY + 90, WIDTH - 70, 0, UiTheme.textBody, true, false);
		g.drawColoredStringCentered(dialogX + WIDTH / 2, "TYPE CANNOT SWITCH - SURRENDER IS FINAL", UiTheme.goldHot, 0, 1, dialogY + HEIGHT - 36);
		return true;
	}

	public void setSurrenderType(int surrenderType) {
		this.surrenderType = surrenderType;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setVariant(int variant) {
		this.variant = variant;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
