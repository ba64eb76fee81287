package app.overlay;

/** Whether a panel is open: a panel shares it with the client, which keeps other panels shut while it is. */
public class PanelState {
	private boolean open;

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
}
