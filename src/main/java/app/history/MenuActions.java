package app.history;

/** The packets that a menu's input dialog sends with the value the player typed. */
public final class MenuActions {

	private MenuActions() {
	}

	/** Exchanges the typed number of points for Gp (opcode 212 with the amount). */
	public static final int exchangeAction = net.Opcodes.POINTS_EXCHANGE;
}
