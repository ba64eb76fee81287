/*
 * Answers a fixed set of named requests from the app's own processes through ContentProvider.call
 * and refuses every caller whose binder UID differs from the app's UID. Credential and session
 * requests go to an AccountStore built in onCreate, and the SessionSnapshot each returns is
 * flattened into a result Bundle. Endpoint requests read and write a host/port pair in a private
 * SharedPreferences file under a static lock. The installation UID request keeps a nonzero random
 * long in an AtomicFile, filling it once from an older plain file when that file parses. onCreate
 * must succeed before call is usable, because it sets both instance fields.
 */
package com.zenvivel.android.state;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.AtomicFile;

import com.zenvivel.android.updater.RequiredUpdateController;

import credentials.AccountList;
import credentials.CredentialStore.SessionSnapshot;
import credentials.CredentialStore.SnapshotState;
import credentials.NameNormalizer;
import credentials.StoredAccount;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

/** App-private provider for launcher state, callable only from the app's own UID. */
public final class VoidscapeStateProvider extends ContentProvider {
  /**
   * Appended to the package name by authority(), so each installed package gets its own authority
   * string.
   */
  public static final String AUTHORITY_SUFFIX = ".internal.state";

  private static final String BOOTSTRAP_PREFERENCES = "voidscape.bootstrap";
  private static final String ENDPOINT_HOST = "endpoint.host";
  private static final String ENDPOINT_PORT = "endpoint.port";
  /**
   * Limit applies to the trimmed host measured in UTF-8 bytes, not characters.
   */
  private static final int MAX_ENDPOINT_HOST_BYTES = 255;
  /**
   * Caps how much of a UID file is read; a signed long in decimal plus a newline needs at most 21
   * bytes, so 64 leaves room for whitespace.
   */
  private static final int MAX_UID_FILE_BYTES = 64;

  /**
   * Codes returned under KEY_ENDPOINT_STATE: a valid stored value is 1 and an unusable one is 2.
   */
  static final int ENDPOINT_STATE_ABSENT = 0;
  static final int ENDPOINT_STATE_INVALID = 2;
  static final int ENDPOINT_STATE_VALUE = 1;

  static final String KEY_ENDPOINT_HOST = "host";
  static final String KEY_ENDPOINT_PORT = "port";
  static final String KEY_ENDPOINT_STATE = "endpointState";
  static final String KEY_FRESH_SESSION_LAUNCH_ALLOWED = "freshSessionLaunchAllowed";
  static final String KEY_INSTALLATION_UID = "uid";
  static final String KEY_SESSION_ACCOUNT_COUNT = "sessionAccountCount";
  /**
   * Per-account prefixes take a zero-based catalog index, for example "sessionAccountUsername.0";
   * the assignment prefix instead takes a slot number from 1 to 3.
   */
  static final String KEY_SESSION_ACCOUNT_DISPLAY_PREFIX = "sessionAccountDisplay.";
  static final String KEY_SESSION_ACCOUNT_LEVEL_PREFIX = "sessionAccountLevel.";
  static final String KEY_SESSION_ACCOUNT_USERNAME_PREFIX = "sessionAccountUsername.";
  static final String KEY_SESSION_ASSIGNMENT_PREFIX = "sessionAssignment.";
  static final String KEY_SESSION_EXPECTED_USERNAME = "expectedUsername";
  static final String KEY_SESSION_SLOT = "sessionSlot";
  static final String KEY_SESSION_USERNAME = "username";
  static final String KEY_SUCCESS = "success";

  /**
   * Method names accepted by call; any other name ends in IllegalArgumentException.
   */
  static final String METHOD_CREDENTIAL_CLEAR = "credential.clear";
  static final String METHOD_CREDENTIAL_FORGET = "credential.forget";
  static final String METHOD_CREDENTIAL_LOAD = "credential.load";
  static final String METHOD_CREDENTIAL_SELECT = "credential.select";
  static final String METHOD_CREDENTIAL_UPDATE_EXISTING = "credential.updateExisting";
  static final String METHOD_CREDENTIAL_UPDATE_PROFILE = "credential.updateProfile";
  static final String METHOD_CREDENTIAL_UPSERT = "credential.upsert";
  static final String METHOD_ENDPOINT_GET = "endpoint.get";
  static final String METHOD_ENDPOINT_SET = "endpoint.set";
  static final String METHOD_FRESH_SESSION_LAUNCH_ALLOWED = "update.freshSessionLaunchAllowed";
  static final String METHOD_INSTALLATION_UID_GET = "installationUid.getOrCreate";
  static final String METHOD_SESSION_ASSIGN = "session.assign";
  static final String METHOD_SESSION_CATALOG = "session.catalog";
  static final String METHOD_SESSION_CLEAR = "session.clear";
  static final String METHOD_SESSION_OWNER = "session.owner";

  /**
   * The current UID file lives in the no-backup directory, while the legacy file in the ordinary
   * files directory is only read, as a migration source.
   */
  private static final String INSTALLATION_UID_FILE = "voidscape-installation-uid.v1";
  private static final String LEGACY_UID_FILE = "uid.dat";
  /**
   * Both locks are static, so they serialize endpoint and UID work across every instance of this
   * provider in the process, not just within one.
   */
  private static final Object ENDPOINT_LOCK = new Object();
  private static final Object UID_LOCK = new Object();

  /**
   * Both fields stay null if onCreate finds no context; call would then fail on first use.
   */
  private AccountStore credentialStore;
  private SharedPreferences bootstrapPreferences;

  public static String authority(Context context) {
    if (context == null) {
      throw new NullPointerException("context");
    }
    return context.getPackageName() + AUTHORITY_SUFFIX;
  }

  /**
   * Returning false without a context leaves the provider unusable instead of half-built.
   */
  @Override
  public boolean onCreate() {
    Context context = getContext();
    if (context == null) {
      return false;
    }
    credentialStore = new AccountStore(context);
    bootstrapPreferences = context.getSharedPreferences(
        BOOTSTRAP_PREFERENCES, Context.MODE_PRIVATE);
    return true;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // The caller check runs before argument checks, so a foreign UID always gets SecurityException
    // rather than a hint about which inputs are valid.
    enforceSameUidCaller();
    // Every input travels in extras; a non-null arg is refused for all methods, known or not.
    if (arg != null) {
      throw new IllegalArgumentException("Provider call arguments are not supported");
    }
    if (METHOD_CREDENTIAL_LOAD.equals(method)) {
      return credentialResult(credentialStore.load(
          SessionCredentialStore.readSessionSlot(extras)));
    }
    if (METHOD_CREDENTIAL_UPSERT.equals(method)) {
      return credentialResult(
          credentialStore.upsert(
              SessionCredentialStore.credentialFromBundle(extras),
              SessionCredentialStore.readSelectFlag(extras),
              SessionCredentialStore.readSessionSlot(extras)));
    }
    if (METHOD_CREDENTIAL_UPDATE_EXISTING.equals(method)) {
      StoredAccount account = SessionCredentialStore.credentialFromBundle(extras);
      boolean select = SessionCredentialStore.readSelectFlag(extras);
      return credentialResult(
          credentialStore.updateExisting(
              account,
              SessionCredentialStore.readExpectedPassword(extras),
              select,
              SessionCredentialStore.readSessionSlot(extras)));
    }
    if (METHOD_CREDENTIAL_UPDATE_PROFILE.equals(method)) {
      // The slot is read before updateProfile runs, so anything readSessionSlot throws happens
      // before the profile changes; resultForSession then shapes the update's snapshot for that
      // slot.
      int sessionSlot = SessionCredentialStore.readSessionSlot(extras);
      return credentialResult(credentialStore.resultForSession(
          credentialStore.updateProfile(
              SessionCredentialStore.readUsername(extras),
              SessionCredentialStore.readDisplayName(extras),
              SessionCredentialStore.readCombatLevel(extras),
              SessionCredentialStore.readLastUsed(extras)),
          sessionSlot));
    }
    if (METHOD_CREDENTIAL_SELECT.equals(method)) {
      return credentialResult(credentialStore.select(
          SessionCredentialStore.readUsername(extras),
          SessionCredentialStore.readSessionSlot(extras)));
    }
    if (METHOD_CREDENTIAL_FORGET.equals(method)) {
      // Same ordering as the profile update: the slot is read first, then forget's snapshot is
      // mapped to that slot.
      int sessionSlot = SessionCredentialStore.readSessionSlot(extras);
      return credentialResult(credentialStore.resultForSession(
          credentialStore.forget(SessionCredentialStore.readUsername(extras)),
          sessionSlot));
    }
    if (METHOD_CREDENTIAL_CLEAR.equals(method)) {
      return credentialResult(credentialStore.clear());
    }
    if (METHOD_SESSION_CATALOG.equals(method)) {
      return sessionCatalogBundle(credentialStore.snapshot());
    }
    if (METHOD_SESSION_ASSIGN.equals(method)) {
      return sessionMutationBundle(credentialStore.assignSession(
          requiredSessionSlot(extras),
          optionalExpectedUsername(extras),
          requiredSessionUsername(extras)));
    }
    if (METHOD_SESSION_CLEAR.equals(method)) {
      return sessionMutationBundle(credentialStore.clearSession(
          requiredSessionSlot(extras),
          optionalExpectedUsername(extras)));
    }
    if (METHOD_SESSION_OWNER.equals(method)) {
      return sessionOwnerBundle(credentialStore.snapshot(), requiredSessionUsername(extras));
    }
    if (METHOD_ENDPOINT_GET.equals(method)) {
      // Reads happen under the same lock as writes, so a reader never sees a host from one write
      // paired with a port from another.
      synchronized (ENDPOINT_LOCK) {
        return endpointBundle(readEndpoint());
      }
    }
    if (METHOD_ENDPOINT_SET.equals(method)) {
      // Validation happens outside the lock, so malformed input throws before any preference is
      // touched; the stored port is the normalized form, for example " 0443 " is saved as "443".
      Endpoint endpoint = validatedEndpoint(extras);
      Bundle result = new Bundle();
      synchronized (ENDPOINT_LOCK) {
        // commit writes synchronously and its boolean becomes KEY_SUCCESS, so the caller learns
        // whether the write reached storage.
        boolean success = bootstrapPreferences.edit()
            .putString(ENDPOINT_HOST, endpoint.host)
            .putString(ENDPOINT_PORT, endpoint.port)
            .commit();
        result.putBoolean(KEY_SUCCESS, success);
      }
      return result;
    }
    if (METHOD_INSTALLATION_UID_GET.equals(method)) {
      Bundle result = new Bundle();
      try {
        long uid = getOrCreateInstallationUid();
        // A zero UID is also reported as failure, since zero stands for "no UID" throughout the
        // UID helpers.
        result.putBoolean(KEY_SUCCESS, uid != 0L);
        result.putLong(KEY_INSTALLATION_UID, uid);
      } catch (IOException error) {
        result.putBoolean(KEY_SUCCESS, false);
        result.putLong(KEY_INSTALLATION_UID, 0L);
      }
      return result;
    }
    if (METHOD_FRESH_SESSION_LAUNCH_ALLOWED.equals(method)) {
      Bundle result = new Bundle();
      // Success is always true here; the answer itself comes from RequiredUpdateController and is
      // not cached.
      result.putBoolean(KEY_SUCCESS, true);
      result.putBoolean(
          KEY_FRESH_SESSION_LAUNCH_ALLOWED,
          RequiredUpdateController.meetsRequiredVersion(getContext()));
      return result;
    }
    throw new IllegalArgumentException("Unsupported provider method");
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] args, String sortOrder) {
    // The four general operations still check the caller first, so foreign callers see
    // SecurityException and same-UID callers see UnsupportedOperationException.
    enforceSameUidCaller();
    throw new UnsupportedOperationException("General provider queries are not supported");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    enforceSameUidCaller();
    throw new UnsupportedOperationException("General provider inserts are not supported");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    enforceSameUidCaller();
    throw new UnsupportedOperationException("General provider deletes are not supported");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    enforceSameUidCaller();
    throw new UnsupportedOperationException("General provider updates are not supported");
  }

  @Override
  public String getType(Uri uri) {
    // Same-UID callers get null because no URI content is served.
    enforceSameUidCaller();
    return null;
  }

  /**
   * Compares the binder calling UID with the app's own UID; for an in-process call with no binder
   * transaction, getCallingUid returns this process's UID, so local calls pass.
   */
  private void enforceSameUidCaller() {
    Context context = getContext();
    if (context == null
        || Binder.getCallingUid() != context.getApplicationInfo().uid) {
      throw new SecurityException("State provider is app-private");
    }
  }

  private Bundle credentialResult(SessionSnapshot snapshot) {
    return SessionCredentialStore.snapshotToBundle(snapshot);
  }

  /**
   * Returns success false only when there is no snapshot or it is UNAVAILABLE; a snapshot without
   * a catalog reports success with zero accounts. With two accounts the bundle holds count 2, the
   * indexed keys .0 and .1, and one assignment key per slot that resolves.
   */
  private Bundle sessionCatalogBundle(SessionSnapshot snapshot) {
    Bundle result = new Bundle();
    if (snapshot == null || snapshot.getState() == SnapshotState.UNAVAILABLE) {
      result.putBoolean(KEY_SUCCESS, false);
      return result;
    }
    result.putBoolean(KEY_SUCCESS, true);
    if (!snapshot.hasCatalog()) {
      result.putInt(KEY_SESSION_ACCOUNT_COUNT, 0);
      return result;
    }
    AccountList catalog = snapshot.catalog();
    result.putInt(KEY_SESSION_ACCOUNT_COUNT, catalog.accounts().size());
    for (int index = 0; index < catalog.accounts().size(); index++) {
      StoredAccount account = catalog.accounts().get(index);
      result.putString(KEY_SESSION_ACCOUNT_USERNAME_PREFIX + index, account.username());
      result.putString(KEY_SESSION_ACCOUNT_DISPLAY_PREFIX + index, account.displayName());
      result.putInt(KEY_SESSION_ACCOUNT_LEVEL_PREFIX + index, account.combatLevel());
    }
    // Session slots are numbered 1 to 3.
    for (int slot = 1; slot <= 3; slot++) {
      // Looking the slot's username up in the catalog drops assignments that name no current
      // account, and the key stores the catalog's own spelling of the username rather than the
      // slot's.
      String username = AccountStore.sessionUsername(catalog, slot);
      StoredAccount account = findAccount(catalog, username);
      if (account != null) {
        result.putString(KEY_SESSION_ASSIGNMENT_PREFIX + slot, account.username());
      }
    }
    return result;
  }

  /**
   * Mutations report only whether a usable snapshot came back; the snapshot's contents are not
   * copied out.
   */
  private Bundle sessionMutationBundle(SessionSnapshot snapshot) {
    Bundle result = new Bundle();
    result.putBoolean(KEY_SUCCESS,
        snapshot != null && snapshot.getState() != SnapshotState.UNAVAILABLE);
    return result;
  }

  /**
   * Slot 0 is reported when there is no catalog; otherwise AccountStore.sessionSlotOf decides the
   * slot for the username.
   */
  private Bundle sessionOwnerBundle(SessionSnapshot snapshot, String username) {
    Bundle result = new Bundle();
    if (snapshot == null || snapshot.getState() == SnapshotState.UNAVAILABLE) {
      result.putBoolean(KEY_SUCCESS, false);
      return result;
    }
    result.putBoolean(KEY_SUCCESS, true);
    result.putInt(KEY_SESSION_SLOT, snapshot.hasCatalog()
        ? AccountStore.sessionSlotOf(snapshot.catalog(), username)
        : 0);
    return result;
  }

  /**
   * Thin wrappers that name the intent at the call site; validation is left to
   * SessionCredentialStore.
   */
  private int requiredSessionSlot(Bundle extras) {
    return SessionCredentialStore.readSessionSlot(extras);
  }

  private String requiredSessionUsername(Bundle extras) {
    return SessionCredentialStore.readUsername(extras);
  }

  /**
   * An absent key means no expectation and yields null, but a present key must hold a non-blank
   * value of at most 64 UTF-8 bytes or the call throws. The value is returned untrimmed.
   */
  private String optionalExpectedUsername(Bundle extras) {
    if (extras == null || !extras.containsKey(KEY_SESSION_EXPECTED_USERNAME)) {
      return null;
    }
    String expectedUsername = extras.getString(KEY_SESSION_EXPECTED_USERNAME);
    if (expectedUsername == null || expectedUsername.trim().isEmpty()
        || expectedUsername.getBytes(StandardCharsets.UTF_8).length > 64) {
      throw new IllegalArgumentException("Invalid expected session username");
    }
    return expectedUsername;
  }

  /**
   * Matches on NameNormalizer output, so names that differ only in what normalization removes are
   * treated as the same account; the first match in catalog order wins, and a blank or null name
   * never matches.
   */
  private StoredAccount findAccount(AccountList catalog, String username) {
    if (catalog == null || username == null || username.trim().isEmpty()) {
      return null;
    }
    String key = accountKey(username);
    for (StoredAccount account : catalog.accounts()) {
      if (key.equals(accountKey(account.username()))) {
        return account;
      }
    }
    return null;
  }

  private String accountKey(String username) {
    return NameNormalizer.normalize(username);
  }

  /**
   * Host and port are added only for a valid state; absent and invalid states carry just the code.
   */
  private Bundle endpointBundle(EndpointState state) {
    Bundle result = new Bundle();
    result.putInt(KEY_ENDPOINT_STATE, state.state);
    if (state.endpoint != null) {
      result.putString(KEY_ENDPOINT_HOST, state.endpoint.host);
      result.putString(KEY_ENDPOINT_PORT, state.endpoint.port);
    }
    return result;
  }

  /**
   * Neither key stored means absent, exactly one means invalid, and both are revalidated as if
   * newly supplied. A ClassCastException is caught because getString throws it when a key holds a
   * non-string value.
   */
  private EndpointState readEndpoint() {
    boolean hasHost = bootstrapPreferences.contains(ENDPOINT_HOST);
    boolean hasPort = bootstrapPreferences.contains(ENDPOINT_PORT);
    if (!hasHost && !hasPort) {
      return EndpointState.absent();
    }
    if (!hasHost || !hasPort) {
      return EndpointState.invalid();
    }
    try {
      return EndpointState.valid(validatedEndpoint(
          bootstrapPreferences.getString(ENDPOINT_HOST, null),
          bootstrapPreferences.getString(ENDPOINT_PORT, null)));
    } catch (ClassCastException | IllegalArgumentException error) {
      return EndpointState.invalid();
    }
  }

  private Endpoint validatedEndpoint(Bundle extras) {
    if (extras == null) {
      throw new IllegalArgumentException("Missing endpoint");
    }
    return validatedEndpoint(extras.getString(KEY_ENDPOINT_HOST),
        extras.getString(KEY_ENDPOINT_PORT));
  }

  /**
   * Both parts are trimmed before checking. Example: host "example.com" with port "+0443" parses
   * to 443 and yields ("example.com", "443"); port "70000" or "0" fails the range check, and a
   * host containing a space fails the pattern.
   */
  private Endpoint validatedEndpoint(String rawHost, String rawPort) {
    String host = rawHost == null ? "" : rawHost.trim();
    String port = rawPort == null ? "" : rawPort.trim();
    int hostBytes = host.getBytes(StandardCharsets.UTF_8).length;
    if (host.isEmpty() || hostBytes > MAX_ENDPOINT_HOST_BYTES
        || !host.matches("[A-Za-z0-9._:-]+")) {
      throw new IllegalArgumentException("Invalid endpoint host");
    }
    int numericPort;
    try {
      numericPort = Integer.parseInt(port);
    } catch (NumberFormatException error) {
      throw new IllegalArgumentException("Invalid endpoint port", error);
    }
    if (numericPort < 1 || numericPort > 65535) {
      throw new IllegalArgumentException("Invalid endpoint port");
    }
    // Rebuilding the port from the parsed int drops signs and leading zeros, so stored ports are
    // canonical.
    return new Endpoint(host, Integer.toString(numericPort));
  }

  /**
   * Returns the stored UID if readable; otherwise it takes the legacy value or a fresh random one,
   * writes it atomically, reads it back and returns it only if the reread matches. The whole
   * sequence runs under UID_LOCK so concurrent calls in the process cannot mint different UIDs.
   */
  private long getOrCreateInstallationUid() throws IOException {
    synchronized (UID_LOCK) {
      Context context = getContext();
      if (context == null) {
        throw new IOException("Provider context is unavailable");
      }
      // The no-backup directory is used, so the UID is not restored onto another device from a
      // backup.
      File directory = context.getNoBackupFilesDir();
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("Installation state directory is unavailable");
      }
      AtomicFile stateFile = new AtomicFile(new File(directory, INSTALLATION_UID_FILE));
      long uid = readAtomicUidIfPresent(stateFile);
      if (uid != 0L) {
        return uid;
      }
      long migrated = readPlainUidIfValid(new File(context.getFilesDir(), LEGACY_UID_FILE));
      if (migrated == 0L) {
        // Zero is redrawn because zero means "missing" in every helper here.
        Random random = new SecureRandom();
        do {
          migrated = random.nextLong();
        } while (migrated == 0L);
      }
      writeAtomicUid(stateFile, migrated);
      // Rereading through AtomicFile confirms the committed file, not just the buffer written,
      // holds the expected value.
      long verified = readAtomicUid(stateFile);
      if (verified != migrated || verified == 0L) {
        throw new IOException("Installation UID verification failed");
      }
      return verified;
    }
  }

  /**
   * The ".bak" check covers the backup AtomicFile keeps during a write, which openRead also
   * consults. Any read or parse error returns 0, so a corrupt file is handled like a missing one
   * and gets replaced.
   */
  private long readAtomicUidIfPresent(AtomicFile stateFile) {
    File primary = stateFile.getBaseFile();
    File backup = new File(primary.getPath() + ".bak");
    if (!primary.isFile() && !backup.isFile()) {
      return 0L;
    }
    try {
      return readAtomicUid(stateFile);
    } catch (IOException | RuntimeException error) {
      return 0L;
    }
  }

  /**
   * Unlike the "IfPresent" variant, this propagates errors, which lets the post-write verification
   * fail loudly.
   */
  private long readAtomicUid(AtomicFile stateFile) throws IOException {
    try (InputStream input = new BufferedInputStream(stateFile.openRead())) {
      return parseUid(readBounded(input));
    }
  }

  /**
   * A missing, oversized or unparsable legacy file yields 0, which sends the caller to generate a
   * fresh UID.
   */
  private long readPlainUidIfValid(File file) {
    if (!file.isFile()) {
      return 0L;
    }
    try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      return parseUid(readBounded(input));
    } catch (IOException | RuntimeException error) {
      return 0L;
    }
  }

  /**
   * The size check runs after each read, so for example a 65-byte file throws once the running
   * total passes 64, before the extra bytes are kept.
   */
  private byte[] readBounded(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[MAX_UID_FILE_BYTES];
    int copied = 0;
    int count;
    while ((count = input.read(buffer)) != -1) {
      copied += count;
      if (copied > MAX_UID_FILE_BYTES) {
        throw new IOException("Installation UID file is too large");
      }
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  /**
   * Surrounding whitespace is trimmed, so "12345\n" parses to 12345; negative values are accepted,
   * while "0" or non-numeric text throws IOException.
   */
  private long parseUid(byte[] bytes) throws IOException {
    String text = new String(bytes, StandardCharsets.UTF_8).trim();
    try {
      long uid = Long.parseLong(text);
      if (uid == 0L) {
        throw new IOException("Installation UID is zero");
      }
      return uid;
    } catch (NumberFormatException error) {
      throw new IOException("Installation UID is invalid", error);
    }
  }

  /**
   * Data is flushed and fsynced before finishWrite commits it, so the committed file holds the
   * full value. On failure failWrite discards the partial write, leaving any earlier file intact,
   * and the error is rethrown.
   */
  private void writeAtomicUid(AtomicFile stateFile, long uid) throws IOException {
    FileOutputStream output = null;
    try {
      output = stateFile.startWrite();
      output.write((Long.toString(uid) + "\n").getBytes(StandardCharsets.UTF_8));
      output.flush();
      output.getFD().sync();
      stateFile.finishWrite(output);
    } catch (IOException | RuntimeException error) {
      if (output != null) {
        stateFile.failWrite(output);
      }
      throw error;
    }
  }

  /**
   * Pairs a state code with an endpoint that is non-null only for the valid state, enforced by the
   * three factory methods.
   */
  private static final class EndpointState {
    private final int state;
    private final Endpoint endpoint;

    private EndpointState(int state, Endpoint endpoint) {
      this.state = state;
      this.endpoint = endpoint;
    }

    private static EndpointState absent() {
      return new EndpointState(ENDPOINT_STATE_ABSENT, null);
    }

    private static EndpointState invalid() {
      return new EndpointState(ENDPOINT_STATE_INVALID, null);
    }

    private static EndpointState valid(Endpoint endpoint) {
      return new EndpointState(ENDPOINT_STATE_VALUE, endpoint);
    }
  }

  /**
   * Holds host and port as already trimmed and validated strings, with the port in canonical
   * decimal form.
   */
  private static final class Endpoint {
    private final String host;
    private final String port;

    private Endpoint(String host, String port) {
      this.host = host;
      this.port = port;
    }
  }
}
