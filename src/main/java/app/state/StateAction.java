package app.state;

/** What the client's number input asks the player for; the prompt shown above the typed value. */
public enum StateAction {
	POINTS_TO_GP("How many points do you want to exchange for Gp?");

	public final String prompt;

	StateAction(String prompt) {
		this.prompt = prompt;
	}
}
