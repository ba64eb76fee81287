package editor;

/** The editor's dock: collapsed or open toolbar, its flyout and the mode it shows, pinning and the full panel. */
public final class DockState {

	/** What the flyout shows. */
	public enum DockAction { NAVIGATE, INSPECT, TERRAIN, SCENERY, NPC }

	private boolean collapsed;
	private boolean pinned;
	private boolean fullPanel;
	private boolean flyoutOpen;
	private DockAction flyoutMode = DockAction.NAVIGATE;

	public boolean isCollapsed() {
		return collapsed;
	}

	public void toggleCollapsed() {
		collapsed = !collapsed;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void togglePinned() {
		pinned = !pinned;
	}

	public boolean isFullPanel() {
		return fullPanel;
	}

	public void setFullPanel(boolean fullPanel) {
		this.fullPanel = fullPanel;
	}

	public boolean isFlyoutOpen() {
		return flyoutOpen && !collapsed;
	}

	public DockAction getFlyoutMode() {
		return flyoutMode;
	}

	public void openFlyout(DockAction mode) {
		flyoutMode = mode;
		flyoutOpen = true;
		collapsed = false;
	}

	/** Closes the flyout when it shows mode, else opens it on mode. */
	public void toggleFlyout(DockAction mode) {
		if (isFlyoutOpen() && flyoutMode == mode) {
			closeFlyout();
		} else {
			openFlyout(mode);
		}
	}

	/** True when a shown flyout was closed. */
	public boolean closeFlyout() {
		boolean wasOpen = isFlyoutOpen();
		flyoutOpen = false;
		return wasOpen;
	}

	/** A tile picked in the world closes the flyout unless it is pinned, so the world shows. */
	public void onTileSelected() {
		if (!pinned) {
			flyoutOpen = false;
		}
	}

	public void reset() {
		collapsed = pinned = fullPanel = flyoutOpen = false;
		flyoutMode = DockAction.NAVIGATE;
	}
}
