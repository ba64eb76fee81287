/*
 * Holds one saved login and its profile as final fields set once in the constructor. The metadata
 * map is kept by reference exactly as passed. Each getter returns its field unchanged.
 * AccountList.find matches accounts by running getUsername through NameNormalizer.
 */
package credentials;

import java.util.Map;

/** A saved login: name, password, the profile shown for it, when it was last used, and its metadata. */
public final class StoredAccount {
	private final String username;
	private final String password;
	private final String displayName;
	private final int combatLevel;
	private final long lastUsed;
	private final Map metadata;

	public StoredAccount(String username, String password, String displayName, int combatLevel, long lastUsed, Map metadata) {
		this.username = username;
		this.password = password;
		this.displayName = displayName;
		this.combatLevel = combatLevel;
		this.lastUsed = lastUsed;
		this.metadata = metadata;
	}

	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public String getDisplayName() { return displayName; }
	public int getCombatLevel() { return combatLevel; }
	public long getLastUsed() { return lastUsed; }
	public Map getMetadata() { return metadata; }

	/**
	 * These return the same fields as getUsername, getDisplayName and getCombatLevel.
	 */
	public String username() { return username; }
	public String displayName() { return displayName; }
	public int combatLevel() { return combatLevel; }
}
