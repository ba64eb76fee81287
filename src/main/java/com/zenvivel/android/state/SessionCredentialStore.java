/*
 * Packs the credential-store operations for one session slot into Android Bundles, sends them
 * through StateClient.callProvider, and turns each reply Bundle back into a SessionSnapshot. Each
 * public operation checks its arguments locally first. If they fail, it returns an unavailable
 * snapshot without calling the provider. Accounts and their string metadata are flattened into
 * prefixed keys such as "account.N.username" and "store.metadata.key.N". They are read back with
 * the same byte, count and duplicate checks, so a malformed or oversized reply also becomes
 * unavailable. The static converters and readers are package-visible, hold no state and follow the
 * same key layout.
 */
package com.zenvivel.android.state;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import credentials.AccountList;
import credentials.CredentialStore;
import credentials.NameNormalizer;
import credentials.StoredAccount;

public final class SessionCredentialStore implements CredentialStore {
    /**
     * Every limit here is measured in UTF-8 bytes through utf8Length, not in chars; for example, a
     * 40-character username made of two-byte letters is 80 bytes and fails the 64-byte limit.
     */
    private static final int MAX_KEY_LEN = 64;
    private static final int MAX_VALUE_LEN = 1024;
    /**
     * Caps the entry count of a metadata map both when validating before a write and when reading
     * a reply.
     */
    private static final int MAX_MAP_SIZE = 16;
    private static final int MAX_USERNAME_LEN = 64;
    private static final int MAX_PASSWORD_LEN = 512;
    private static final int MAX_DISPLAY_NAME_LEN = 128;
    
    private final StateClient client;
    /**
     * Always 1 to 3, as the constructor enforces; every request except clear carries it as
     * "sessionSlot".
     */
    private final int slot;
    
    SessionCredentialStore(StateClient client, int slot) {
        if (client == null) throw new NullPointerException("stateClient");
        if (slot < 1 || slot > 3) throw new IllegalArgumentException("sessionSlot");
        this.client = client;
        this.slot = slot;
    }

    /**
     * Rejects null, whitespace-only and over-limit text; isWithinLimit alone accepts blank
     * strings, which is why display names and metadata values may be empty.
     */
    private static boolean isValidText(String s, int maxBytes) {
        return s != null && !s.trim().isEmpty() && isWithinLimit(s, maxBytes);
    }

    /**
     * The running byte total is checked after each entry, so many legal entries can still fail
     * together: 64-byte keys with 1024-byte values add 1088 bytes each, and the eighth such entry
     * brings the total to 8704, above 8192. The raw casts mean a non-String key or value throws
     * ClassCastException instead of returning false.
     */
    private static boolean isValidMetadata(Map m) {
        if (m == null || m.size() > MAX_MAP_SIZE) return false;
        int total = 0;
        for (Map.Entry e : (Set<Map.Entry>) m.entrySet()) {
            if (!isValidText((String) e.getKey(), MAX_KEY_LEN) || !isWithinLimit((String) e.getValue(), MAX_VALUE_LEN)) return false;
            total += utf8Length((String) e.getKey()) + utf8Length((String) e.getValue());
            if (total > 8192) return false;
        }
        return true;
    }

    /**
     * accounts() is only reached after isAbsent is checked, and at most 3 accounts are allowed.
     * Two usernames that normalize to the same string count as duplicates and make the whole
     * snapshot invalid.
     */
    private static boolean isValidSnapshot(AccountList accounts) {
        if (accounts == null || accounts.isAbsent() || accounts.accounts().size() > 3 || !isValidMetadata(accounts.store())) return false;
        Set<String> keys = new HashSet<String>();
        for (StoredAccount a : (List<StoredAccount>) accounts.accounts()) {
            // A username that is non-blank but normalizes to an empty string is rejected as well.
            if (!isValidCredential(a) || normalize(a.getUsername()).isEmpty() || !keys.add(normalize(a.getUsername()))) return false;
        }
        String sel = accounts.selected();
        // The selected name is compared in normalized form, so it need only match an account after
        // NameNormalizer, not character for character.
        return sel == null || (isValidText(sel, MAX_USERNAME_LEN) && keys.contains(normalize(sel)));
    }

    private static boolean isWithinLimit(String s, int max) {
        return s != null && utf8Length(s) <= max;
    }

    /**
     * Validation runs before anything is written, so an invalid account throws with no partial
     * Bundle; keys are unprefixed, plus a "select" boolean.
     */
    static Bundle credentialToBundle(StoredAccount account, boolean selected) {
        if (!isValidCredential(account)) throw new IllegalArgumentException("Invalid credential account");
        Bundle bundle = new Bundle();
        writeCredential(bundle, "", account);
        bundle.putBoolean("select", selected);
        return bundle;
    }

    /**
     * Reads the same unprefixed layout that credentialToBundle writes and throws
     * IllegalArgumentException for a null Bundle or an invalid account.
     */
    static StoredAccount credentialFromBundle(Bundle bundle) {
        return readCredential(bundle, "");
    }

    private static String normalize(String username) {
        return NameNormalizer.normalize(username);
    }

    /**
     * Performs no validation itself; its callers check the account first, through
     * credentialToBundle or isValidSnapshot.
     */
    private static void writeCredential(Bundle bundle, String prefix, StoredAccount account) {
        bundle.putString(prefix + "username", account.getUsername());
        bundle.putString(prefix + "password", account.getPassword());
        bundle.putString(prefix + "displayName", account.getDisplayName());
        bundle.putInt(prefix + "combatLevel", account.getCombatLevel());
        bundle.putLong(prefix + "lastUsed", account.getLastUsed());
        writeMetadata(bundle, prefix, account.getMetadata());
    }

    private static void writeMetadata(Bundle bundle, String prefix, Map metadata) {
        bundle.putInt(prefix + "metadata.count", metadata.size());
        int index = 0;
        for (Map.Entry e : (Set<Map.Entry>) metadata.entrySet()) {
            bundle.putString(prefix + "metadata.key." + index, (String) e.getKey());
            bundle.putString(prefix + "metadata.value." + index, (String) e.getValue());
            index++;
        }
    }

    /**
     * Missing int and long keys default to -1 and missing strings to null, so a Bundle lacking
     * combatLevel, lastUsed, username or password fails isValidCredential. Metadata is read while
     * the constructor arguments are built, so metadata errors throw first.
     */
    private static StoredAccount readCredential(Bundle bundle, String prefix) {
        if (bundle == null) throw new IllegalArgumentException("Missing account");
        StoredAccount account = new StoredAccount(
            bundle.getString(prefix + "username"),
            bundle.getString(prefix + "password"),
            bundle.getString(prefix + "displayName"),
            bundle.getInt(prefix + "combatLevel", -1),
            bundle.getLong(prefix + "lastUsed", -1L),
            readMetadata(bundle, prefix));
        if (!isValidCredential(account)) throw new IllegalArgumentException("Invalid account");
        return account;
    }

    private static Map readMetadata(Bundle bundle, String prefix) {
        // A missing count reads as -1 and is rejected, so a metadata block must always be present,
        // even when it is empty with count 0.
        int count = bundle.getInt(prefix + "metadata.count", -1);
        if (count < 0 || count > MAX_MAP_SIZE) throw new IllegalArgumentException("Invalid metadata count");
        Map metadata = new LinkedHashMap();
        int bytes = 0;
        for (int index = 0; index < count; index++) {
            String key = bundle.getString(prefix + "metadata.key." + index);
            String value = bundle.getString(prefix + "metadata.value." + index);
            if (!isValidText(key, MAX_KEY_LEN) || !isWithinLimit(value, MAX_VALUE_LEN)) throw new IllegalArgumentException("Invalid metadata");
            bytes += utf8Length(key) + utf8Length(value);
            // A non-null result from put means a repeated key; rejecting it keeps the map size
            // equal to the declared count.
            if (bytes > 8192 || metadata.put(key, value) != null) throw new IllegalArgumentException("Invalid metadata");
        }
        return metadata;
    }

    static int readCombatLevel(Bundle bundle) {
        // containsKey separates a missing value from a present but negative one; a value stored
        // under another type also reads as -1 and is rejected.
        if (bundle == null || !bundle.containsKey("combatLevel")) throw new IllegalArgumentException("Missing combat level");
        int level = bundle.getInt("combatLevel", -1);
        if (level < 0) throw new IllegalArgumentException("Invalid combat level");
        return level;
    }

    static String readDisplayName(Bundle bundle) {
        String name = bundle == null ? null : bundle.getString("displayName");
        // A null or missing name fails, but an empty or whitespace-only name is accepted, matching
        // isValidCredential.
        if (!isWithinLimit(name, MAX_DISPLAY_NAME_LEN)) throw new IllegalArgumentException("Invalid display name");
        return name;
    }

    static String readExpectedPassword(Bundle bundle) {
        if (bundle == null) throw new IllegalArgumentException("Missing credential update");
        String value = bundle.getString("expectedPassword");
        if (!isValidText(value, MAX_PASSWORD_LEN)) throw new IllegalArgumentException("Invalid expected credential");
        return value;
    }

    static long readLastUsed(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("lastUsed")) throw new IllegalArgumentException("Missing last-used time");
        long value = bundle.getLong("lastUsed", -1L);
        if (value < 0L) throw new IllegalArgumentException("Invalid last-used time");
        return value;
    }

    static int readSessionSlot(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("sessionSlot")) throw new IllegalArgumentException("Missing session slot");
        // The default 0 lies outside 1 to 3, so a wrongly typed value is rejected too.
        int value = bundle.getInt("sessionSlot", 0);
        if (value < 1 || value > 3) throw new IllegalArgumentException("Invalid session slot");
        return value;
    }

    static String readUsername(Bundle bundle) {
        String username = bundle == null ? null : bundle.getString("username");
        if (!isValidText(username, MAX_USERNAME_LEN)) throw new IllegalArgumentException("Invalid username");
        return username;
    }

    // Wire states: 0 = absent, 1 = value, 2 = unavailable
    static Bundle snapshotToBundle(SessionSnapshot snapshot) {
        Bundle bundle = new Bundle();
        // A null snapshot, an unavailable one and, further down, invalid accounts all encode as
        // state 2, so a reader cannot tell them apart.
        if (snapshot == null || snapshot.getState() == SnapshotState.UNAVAILABLE) {
            bundle.putInt("state", 2);
            return bundle;
        }
        if (snapshot.getState() == SnapshotState.ABSENT) {
            bundle.putInt("state", 0);
            return bundle;
        }
        AccountList accounts = snapshot.getAccounts();
        // Invalid accounts are never written; the reply carries only the state code.
        if (!isValidSnapshot(accounts)) {
            bundle.putInt("state", 2);
            return bundle;
        }
        bundle.putInt("state", 1);
        bundle.putString("selected", accounts.selected());
        bundle.putInt("account.count", accounts.accounts().size());
        for (int index = 0; index < accounts.accounts().size(); index++) {
            // For example, the second account's password goes under "account.1.password", and the
            // store metadata goes under "store.metadata.key.N" and "store.metadata.value.N".
            writeCredential(bundle, "account." + index + ".", (StoredAccount) accounts.accounts().get(index));
        }
        writeMetadata(bundle, "store.", accounts.store());
        return bundle;
    }

    static SessionSnapshot snapshotFromBundle(Bundle bundle) {
        // A missing "state" key defaults to 2, so an empty Bundle reads as unavailable.
        if (bundle == null) return SessionSnapshot.unavailable();
        try {
            int ord = bundle.getInt("state", 2);
            if (ord == 0) return SessionSnapshot.absent();
            if (ord != 1) return SessionSnapshot.unavailable();
            int count = bundle.getInt("account.count", -1);
            // A present snapshot must carry 1 to 3 accounts; any other count, including 0, is read
            // as unavailable.
            if (count < 1 || count > 3) return SessionSnapshot.unavailable();
            List<StoredAccount> accounts = new ArrayList<StoredAccount>(count);
            for (int index = 0; index < count; index++) accounts.add(readCredential(bundle, "account." + index + "."));
            AccountList list = new AccountList(
                bundle.getString("selected"), accounts, readMetadata(bundle, "store."));
            return isValidSnapshot(list) ? SessionSnapshot.present(list) : SessionSnapshot.unavailable();
        } catch (RuntimeException e) {
            return SessionSnapshot.unavailable();
        }
    }

    static boolean readSelectFlag(Bundle bundle) {
        // Returns false for a null Bundle or a missing flag.
        return bundle != null && bundle.getBoolean("select", false);
    }

    private Bundle sessionBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("sessionSlot", slot);
        return bundle;
    }

    private static int utf8Length(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * displayName may be empty but not null; combatLevel and lastUsed must be zero or more;
     * username and password must be non-blank.
     */
    private static boolean isValidCredential(StoredAccount account) {
        return account != null && isValidText(account.getUsername(), MAX_USERNAME_LEN)
            && isValidText(account.getPassword(), MAX_PASSWORD_LEN)
            && isWithinLimit(account.getDisplayName(), MAX_DISPLAY_NAME_LEN)
            && account.getCombatLevel() >= 0 && account.getLastUsed() >= 0L
            && isValidMetadata(account.getMetadata());
    }

    @Override
    public SessionSnapshot load() {
        // callProvider returns null when the provider call fails, and snapshotFromBundle maps that
        // null to unavailable.
        return snapshotFromBundle(client.callProvider("credential.load", sessionBundle()));
    }

    @Override
    public SessionSnapshot upsert(StoredAccount account, boolean select) {
        Bundle bundle;
        // An invalid account is caught here and turned into an unavailable snapshot before any
        // provider call.
        try { bundle = credentialToBundle(account, select); } catch (IllegalArgumentException e) { return SessionSnapshot.unavailable(); }
        bundle.putInt("sessionSlot", slot);
        return snapshotFromBundle(client.callProvider("credential.upsert", bundle));
    }

    @Override
    public SessionSnapshot updateExisting(StoredAccount account, String expectedPassword, boolean select) {
        // The expected password follows the same non-blank, 512-byte rule as a stored password.
        if (!isValidText(expectedPassword, MAX_PASSWORD_LEN))  return SessionSnapshot.unavailable();
        Bundle bundle;
        try { bundle = credentialToBundle(account, select); } catch (IllegalArgumentException e) { return SessionSnapshot.unavailable(); }
        bundle.putString("expectedPassword", expectedPassword);
        bundle.putInt("sessionSlot", slot);
        return snapshotFromBundle(client.callProvider("credential.updateExisting", bundle));
    }

    @Override
    public SessionSnapshot forget(String username) {
        if (!isValidText(username, MAX_USERNAME_LEN))  return SessionSnapshot.unavailable();
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putInt("sessionSlot", slot);
        return snapshotFromBundle(client.callProvider("credential.forget", bundle));
    }

    @Override
    public SessionSnapshot select(String username) {
        if (!isValidText(username, MAX_USERNAME_LEN))  return SessionSnapshot.unavailable();
        Bundle bundle = sessionBundle();
        bundle.putString("username", username);
        return snapshotFromBundle(client.callProvider("credential.select", bundle));
    }

    @Override
    public SessionSnapshot clear() {
        // Sends no parameters, so unlike the other operations this request carries no session
        // slot.
        return snapshotFromBundle(client.callProvider("credential.clear", null));
    }

    @Override
    public SessionSnapshot updateProfile(String username, String displayName, int combatLevel, long lastUsed) {
        // These checks follow the same rules as readUsername, readDisplayName, readCombatLevel and
        // readLastUsed.
        if (!isValidText(username, MAX_USERNAME_LEN)
         || !isWithinLimit(displayName, MAX_DISPLAY_NAME_LEN)
         || combatLevel < 0 || lastUsed < 0L) return SessionSnapshot.unavailable();
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("displayName", displayName);
        bundle.putInt("combatLevel", combatLevel);
        bundle.putLong("lastUsed", lastUsed);
        bundle.putInt("sessionSlot", slot);
        return snapshotFromBundle(client.callProvider("credential.updateProfile", bundle));
    }
}
