package credentials;

import java.util.List;
import java.util.Map;

/** The saved accounts (at most three), the selected one's name (or null) and the store's own metadata. */
public final class AccountList {
	private final String selected;
	private final List<StoredAccount> accounts;
	private final Map store;

	public AccountList(String selected, List<StoredAccount> accounts, Map store) {
		this.selected = selected;
		this.accounts = accounts;
		this.store = store;
	}

	/** True when there is no list at all (as opposed to an empty one). */
	public boolean isAbsent() { return accounts == null; }
	public List<StoredAccount> accounts() { return accounts; }
	public Map store() { return store; }
	public String selected() { return selected; }

	/** The account whose name normalizes like name, or null. */
	public StoredAccount find(String name) {
		for (StoredAccount account : accounts) {
			if (NameNormalizer.normalize(account.getUsername()).equals(NameNormalizer.normalize(name))) return account;
		}
		return null;
	}
}
