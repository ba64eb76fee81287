package credentials;

/** The saved logins of one session slot. Each call answers with the slot's accounts after it. */
public interface CredentialStore {

	/** ABSENT: nothing saved; PRESENT: the accounts; UNAVAILABLE: the store could not be read or refused the call. */
	enum SnapshotState { ABSENT, PRESENT, UNAVAILABLE }

	final class SessionSnapshot {
		private static final SessionSnapshot UNAVAILABLE = new SessionSnapshot(SnapshotState.UNAVAILABLE, null);
		private static final SessionSnapshot ABSENT = new SessionSnapshot(SnapshotState.ABSENT, null);
		private final SnapshotState state;
		private final AccountList accounts;

		private SessionSnapshot(SnapshotState state, AccountList accounts) {
			this.state = state;
			this.accounts = accounts;
		}

		public static SessionSnapshot unavailable() { return UNAVAILABLE; }
		public static SessionSnapshot absent() { return ABSENT; }
		public static SessionSnapshot present(AccountList accounts) { return new SessionSnapshot(SnapshotState.PRESENT, accounts); }

		public SnapshotState getState() { return state; }
		public AccountList getAccounts() { return accounts; }
		public boolean hasCatalog() { return state == SnapshotState.PRESENT; }
		public AccountList catalog() { return accounts; }

		/** The selected account, or null. */
		public StoredAccount selectedAccount() {
			return hasCatalog() && accounts.selected() != null ? accounts.find(accounts.selected()) : null;
		}
	}

	SessionSnapshot load();
	SessionSnapshot upsert(StoredAccount account, boolean select);
	SessionSnapshot updateExisting(StoredAccount account, String expectedPassword, boolean select);
	SessionSnapshot forget(String username);
	SessionSnapshot select(String username);
	SessionSnapshot clear();
	SessionSnapshot updateProfile(String username, String displayName, int combatLevel, long lastUsed);

	/** A store that answers every call with an unavailable snapshot. */
	static CredentialStore unavailable() {
		return new CredentialStore() {
			public SessionSnapshot load() { return SessionSnapshot.unavailable(); }
			public SessionSnapshot upsert(StoredAccount a, boolean s) { return SessionSnapshot.unavailable(); }
			public SessionSnapshot updateExisting(StoredAccount a, String p, boolean s) { return SessionSnapshot.unavailable(); }
			public SessionSnapshot forget(String u) { return SessionSnapshot.unavailable(); }
			public SessionSnapshot select(String u) { return SessionSnapshot.unavailable(); }
			public SessionSnapshot clear() { return SessionSnapshot.unavailable(); }
			public SessionSnapshot updateProfile(String u, String d, int c, long l) { return SessionSnapshot.unavailable(); }
		};
	}
}
