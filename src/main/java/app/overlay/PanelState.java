package app.overlay;

/** Whether a panel that the client holds is open; the panel closes itself through it. */
public final class PanelState {
	private boolean open;

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
}
