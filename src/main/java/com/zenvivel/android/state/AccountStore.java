/*
 * Keeps every saved account and each slot's selection as one JSON document under a single key in
 * private SharedPreferences. Each synchronized operation reads the whole document, edits copies of
 * the account list and the store map, rewrites the whole document with commit, then reads it back
 * through snapshot, so the result reflects what was actually stored. resultForSession then sets
 * the selected account from the slot's "session.N" entry. Because the methods share one lock and
 * Java locks are reentrant, a method that calls another (updateExisting into upsert, assignSession
 * into select) finishes its check and write without another writer between them.
 */
package com.zenvivel.android.state;

import android.content.Context;
import android.content.SharedPreferences;

import credentials.AccountList;
import credentials.CredentialStore.SessionSnapshot;
import credentials.NameNormalizer;
import credentials.StoredAccount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider's backing store: the saved accounts of all session slots (at most three, names
 * unique once normalized) in the app's private preferences. Which account each slot has selected
 * is kept in the store's metadata as "session.N". A store without accounts is absent; a call that
 * breaks a rule, or storage that can't be read or written, gives an unavailable snapshot.
 */
final class AccountStore {
	private static final String PREFERENCES = "voidscape.credentials";
	private static final String KEY = "accounts";
	/**
	 * Only adding a new name counts against this limit; replacing an existing account works with
	 * three stored.
	 */
	private static final int MAX_ACCOUNTS = 3;

	private final SharedPreferences preferences;

	AccountStore(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The name selected in a slot, or null. */
	static String sessionUsername(AccountList accounts, int slot) {
		// Store values are read back through getString, and the selected name is cast to String.
		return accounts == null || accounts.store() == null ? null : (String) accounts.store().get("session." + slot);
	}

	/** The slot (1 to 3) that has selected username, or 0 when none has. */
	static int sessionSlotOf(AccountList accounts, String username) {
		for (int slot = 1; slot <= 3; slot++) {
			String name = sessionUsername(accounts, slot);
			// Slots are tried 1 to 3, so when two slots select the same name the lower one is
			// returned.
			if (name != null && NameNormalizer.normalize(name).equals(NameNormalizer.normalize(username))) return slot;
		}
		return 0;
	}

	/** The store seen from one slot: its selected name is that slot's. */
	SessionSnapshot resultForSession(SessionSnapshot snapshot, int slot) {
		// Snapshots without a catalog, absent or unavailable, pass through unchanged.
		if (!snapshot.hasCatalog()) return snapshot;
		AccountList all = snapshot.getAccounts();
		StoredAccount selected = all.find(sessionUsername(all, slot));
		// The selected name is the stored account's own username, not the slot's spelling; a slot
		// whose name matches no account selects nothing.
		return SessionSnapshot.present(new AccountList(selected == null ? null : selected.getUsername(), all.accounts(), all.store()));
	}

	synchronized SessionSnapshot snapshot() {
		AccountList all = read();
		if (all == null) return SessionSnapshot.unavailable();
		// An empty account list counts as absent even when the store still holds session entries.
		return all.accounts().isEmpty() ? SessionSnapshot.absent() : SessionSnapshot.present(all);
	}

	synchronized SessionSnapshot load(int slot) {
		return resultForSession(snapshot(), slot);
	}

	synchronized SessionSnapshot upsert(StoredAccount account, boolean select, int slot) {
		AccountList all = read();
		// A name that normalizes to nothing is refused before anything is written.
		if (all == null || NameNormalizer.normalize(account.getUsername()).isEmpty()) return SessionSnapshot.unavailable();
		List<StoredAccount> accounts = new ArrayList<>(all.accounts());
		StoredAccount old = all.find(account.getUsername());
		if (old != null) {
			// The old account is replaced where it stood, keeping the list's order.
			accounts.set(accounts.indexOf(old), account);
		} else if (accounts.size() < MAX_ACCOUNTS) {
			accounts.add(account);
		} else {
			return SessionSnapshot.unavailable();
		}
		Map store = new LinkedHashMap(all.store());
		// Slots that selected the old name, compared as exact text, now hold the new spelling;
		// with no old account nothing changes.
		renameSessions(store, old, account.getUsername());
		// Selecting runs after the rename, so this slot ends up with the new name either way.
		if (select) store.put("session." + slot, account.getUsername());
		return resultForSession(write(accounts, store), slot);
	}

	synchronized SessionSnapshot updateExisting(StoredAccount account, String expectedPassword, boolean select, int slot) {
		AccountList all = read();
		StoredAccount old = all == null ? null : all.find(account.getUsername());
		// The stored password must equal expectedPassword exactly; otherwise nothing is written.
		if (old == null || !old.getPassword().equals(expectedPassword)) return SessionSnapshot.unavailable();
		return upsert(account, select, slot);
	}

	synchronized SessionSnapshot updateProfile(String username, String displayName, int combatLevel, long lastUsed) {
		AccountList all = read();
		StoredAccount old = all == null ? null : all.find(username);
		if (old == null) return SessionSnapshot.unavailable();
		List<StoredAccount> accounts = new ArrayList<>(all.accounts());
		// Username, password and metadata are kept; only the display name, combat level and
		// last-used time change. The result is not viewed from any slot.
		accounts.set(accounts.indexOf(old), new StoredAccount(old.getUsername(), old.getPassword(), displayName, combatLevel, lastUsed, old.getMetadata()));
		return write(accounts, all.store());
	}

	synchronized SessionSnapshot select(String username, int slot) {
		AccountList all = read();
		StoredAccount account = all == null ? null : all.find(username);
		if (account == null) return SessionSnapshot.unavailable();
		Map store = new LinkedHashMap(all.store());
		// The slot gets the stored account's spelling of the name.
		store.put("session." + slot, account.getUsername());
		return resultForSession(write(all.accounts(), store), slot);
	}

	synchronized SessionSnapshot forget(String username) {
		AccountList all = read();
		StoredAccount account = all == null ? null : all.find(username);
		// An unknown name writes nothing: the result is unavailable when the store can't be read,
		// otherwise the current snapshot.
		if (account == null) return all == null ? SessionSnapshot.unavailable() : snapshot();
		List<StoredAccount> accounts = new ArrayList<>(all.accounts());
		accounts.remove(account);
		Map store = new LinkedHashMap(all.store());
		// Slots that selected the forgotten account are cleared; removing the last account makes
		// the result absent.
		renameSessions(store, account, null);
		return write(accounts, store);
	}

	synchronized SessionSnapshot clear() {
		// This wipes the whole preferences file, every account and every slot's selection at once.
		return preferences.edit().clear().commit() ? SessionSnapshot.absent() : SessionSnapshot.unavailable();
	}

	/** Selects username in a slot, when the slot now has expectedUsername (or any, when that is null). */
	synchronized SessionSnapshot assignSession(int slot, String expectedUsername, String username) {
		AccountList all = read();
		// When the slot no longer holds the expected name, nothing is written and the current
		// snapshot comes back.
		if (all == null || !holds(all, slot, expectedUsername)) return snapshot();
		return select(username, slot);
	}

	/** Clears a slot's selection, when the slot now has expectedUsername (or any, when that is null). */
	synchronized SessionSnapshot clearSession(int slot, String expectedUsername) {
		AccountList all = read();
		if (all == null || !holds(all, slot, expectedUsername)) return snapshot();
		Map store = new LinkedHashMap(all.store());
		store.remove("session." + slot);
		return write(all.accounts(), store);
	}

	private static boolean holds(AccountList all, int slot, String expectedUsername) {
		String name = sessionUsername(all, slot);
		// A null expectation passes even for an empty slot.
		return expectedUsername == null
			|| name != null && NameNormalizer.normalize(name).equals(NameNormalizer.normalize(expectedUsername));
	}

	/** Points the slots that selected old at name (null clears them). */
	private static void renameSessions(Map store, StoredAccount old, String name) {
		for (int slot = 1; old != null && slot <= 3; slot++) {
			// Matching here is exact text, not normalized.
			if (old.getUsername().equals(store.get("session." + slot))) {
				if (name == null) store.remove("session." + slot); else store.put("session." + slot, name);
			}
		}
	}

	/** All saved accounts (selected null), or null when the stored text can't be read. */
	private AccountList read() {
		try {
			// A missing key reads as "{}", giving no accounts and an empty store. A missing
			// required field in any account throws and makes the whole store unreadable.
			JSONObject json = new JSONObject(preferences.getString(KEY, "{}"));
			JSONArray list = json.optJSONArray("accounts");
			List<StoredAccount> accounts = new ArrayList<>();
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject a = list.getJSONObject(i);
				accounts.add(new StoredAccount(a.getString("username"), a.getString("password"), a.getString("displayName"),
					a.getInt("combatLevel"), a.getLong("lastUsed"), toMap(a.optJSONObject("metadata"))));
			}
			return new AccountList(null, accounts, toMap(json.optJSONObject("store")));
		} catch (JSONException | ClassCastException e) {
			return null;
		}
	}

	private SessionSnapshot write(List<StoredAccount> accounts, Map store) {
		try {
			JSONArray list = new JSONArray();
			for (StoredAccount a : accounts) {
				list.put(new JSONObject().put("username", a.getUsername()).put("password", a.getPassword())
					.put("displayName", a.getDisplayName()).put("combatLevel", a.getCombatLevel())
					.put("lastUsed", a.getLastUsed()).put("metadata", new JSONObject(a.getMetadata())));
			}
			String text = new JSONObject().put("accounts", list).put("store", new JSONObject(store)).toString();
			// commit writes synchronously and returns false on failure, which becomes unavailable.
			if (!preferences.edit().putString(KEY, text).commit()) return SessionSnapshot.unavailable();
		} catch (JSONException e) {
			return SessionSnapshot.unavailable();
		}
		// The result is read back from storage, not built from the lists passed in.
		return snapshot();
	}

	private static Map toMap(JSONObject json) throws JSONException {
		Map map = new LinkedHashMap();
		for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext();) {
			String key = keys.next();
			map.put(key, json.getString(key));
		}
		return map;
	}
}
