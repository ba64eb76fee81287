package app.overlay;

/** The player's prayer state as the server reports it: its mode (2 takes the three kept items away). */
public final class PrayerState {
	private int mode;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
