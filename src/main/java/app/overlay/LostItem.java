package app.overlay;

/**
 * One carried or worn item as the Items on Death panel weighs it: its id, unit value and amount.
 * The panel passes false for the fourth value, which nothing reads.
 */
final class LostItem {
	private final int id;
	private final long value;
	private final long amount;
	private final boolean noted;

	LostItem(int id, int value, int amount, boolean unused, boolean noted) {
		this.id = id;
		this.value = value;
		this.amount = amount;
		this.noted = noted;
	}

	int getId() {
		return id;
	}

	long getValue() {
		return value;
	}

	long getAmount() {
		return amount;
	}

	boolean isNoted() {
		return noted;
	}
}
