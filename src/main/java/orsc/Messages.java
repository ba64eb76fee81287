/*
 * Turns a mob's state number into its status prefix; states 5 and 9 share one, and unlisted states
 * get none.
 */
package orsc;

/** Status texts for a mob's state (Mob.getStatusText). */
final class Messages {

	private Messages() {
	}

	static String prefix(int state) {
		switch (state) {
			case 0: return "Idle ";
			case 1: return "Dying ";
			case 2: return "Fighting ";
			case 3: return "Skilling ";
			case 5:
			case 9: return "Restricted ";
			case 7: return "Busy ";
			default: return "";
		}
	}
}
