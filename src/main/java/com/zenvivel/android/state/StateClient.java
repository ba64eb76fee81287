package com.zenvivel.android.state;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import credentials.CredentialStore;

public final class StateClient {
    /**
     * getEndpoint maps provider codes 0, 1 and 2 to ABSENT, VALUE and INVALID; UNAVAILABLE covers
     * no reply, any other code and an endpoint that fails to parse.
     */
    public static enum EndpointState {
        ABSENT,  VALUE,
            INVALID,
            UNAVAILABLE
    }

    public static final class SessionAccount {
        private final String username;
        private final String displayName;
        private final int combatLevel;

        private SessionAccount(String username, String displayName, int combatLevel) {
            this.username = username;
            this.displayName = displayName;
            this.combatLevel = combatLevel;
        }

        public String getUsername() { return username; }
        public String getDisplayName() { return displayName; }
        public int getCombatLevel() { return combatLevel; }
    }

    public static final class SessionCatalog {
        private static final SessionCatalog EMPTY =
            new SessionCatalog(false, Collections.<SessionAccount>emptyList(), new String[3]);
        private final boolean available;
        private final List<SessionAccount> accounts;
        private final String[] assignments;

        private SessionCatalog(boolean available, List<SessionAccount> accounts, String[] assignments) {
            this.available = available;
            this.accounts = Collections.unmodifiableList(new ArrayList<SessionAccount>(accounts));
            // Cloning keeps later changes to the caller's array from reaching the catalog.
            this.assignments = assignments.clone();
        }

        private static SessionCatalog empty() { return EMPTY; }
        private static SessionCatalog of(List<SessionAccount> accounts, String[] assignments) {
            return new SessionCatalog(true, accounts, assignments);
        }

        public boolean isAvailable(){

            return available;
        }

        public String getUsernameForSlot(int sessionSlot) {
            // Slots are 1-based; an out-of-range slot yields null rather than an exception.
            return sessionSlot < 1 || sessionSlot > assignments.length ? null : assignments[sessionSlot - 1];
        }

        public SessionAccount getAccountForSlot(int sessionSlot) {
            String username = getUsernameForSlot(sessionSlot);
            if (username == null) return null;
            // The match ignores case and returns the first matching account; null means the slot
            // is unassigned or no account has that name.
            for (SessionAccount account : accounts)
                if (account.getUsername().equalsIgnoreCase(username)) return account;
            return null;
        }
    }

    /**
     * Instances come only from parseEndpoint, so host and port are never null and the port is in
     * canonical form; "0443" and "443" therefore give equal endpoints.
     */
    public static final class Endpoint {
        private final String host;
        private final String port;
        private Endpoint(String host, String port) { this.host = host; this.port = port; }
        public String getHost() { return host; }
        public String getPort() { return port; }
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Endpoint)) return false;
            Endpoint endpoint = (Endpoint) other;
            return host.equals(endpoint.host) && port.equals(endpoint.port);
        }
        /**
         * Combines the same two fields that equals compares, so equal endpoints hash alike.
         */
        @Override public int hashCode() { return host.hashCode() * 31 + port.hashCode(); }
    }

    public static final class EndpointResult {
        private final EndpointState state;
        private final Endpoint endpoint;

        private EndpointResult(EndpointState state, Endpoint endpoint) {
            this.state = state;
            this.endpoint = endpoint;
        }

        /**
         * Shared instances for the three states that never carry an endpoint.
         */
        private static final EndpointResult ABSENT_RESULT =
            new EndpointResult(EndpointState.ABSENT, null);
        private static final EndpointResult INVALID_RESULT =
            new EndpointResult(EndpointState.INVALID, null);
        private static final EndpointResult UNAVAILABLE_RESULT =
            new EndpointResult(EndpointState.UNAVAILABLE, null);

        private static EndpointResult ofEndpoint(Endpoint endpoint) {
            return new EndpointResult(EndpointState.VALUE, endpoint);
        }
        private static EndpointResult absent() { return ABSENT_RESULT; }
        private static EndpointResult invalid() { return INVALID_RESULT; }
        private static EndpointResult unavailable() { return UNAVAILABLE_RESULT; }

        public boolean hasEndpoint() { return state == EndpointState.VALUE && endpoint != null; }
        public EndpointState getState() { return state; }
        public Endpoint getEndpoint() { return endpoint; }
    }

    private final ContentResolver resolver;
    private final Uri authorityUri;
    /**
     * Indexed by slot minus one.
     */
    private final CredentialStore[] slots = new CredentialStore[3];

    /**
     * Creates a StateClient operating over the application context's ContentResolver.
     */
    public StateClient(Context context) {
        if (context == null) throw new NullPointerException("context");
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        if (appContext != null) context = appContext;
        resolver = context.getContentResolver();
        authorityUri = new Uri.Builder().scheme("content")
            .authority(VoidscapeStateProvider.authority(context)).build();
        // The stores are created after resolver and authorityUri are set, because they call back
        // through this client.
        for (int index = 1; index <= slots.length; index++) {
            slots[index - 1] = new SessionCredentialStore(this, index);
        }
    }

    public CredentialStore getPrimarySession() {
        return getSession(1);
    }

    public CredentialStore getSession(int sessionSlot) {
        if (sessionSlot < 1 || sessionSlot > slots.length) {
            // An out-of-range slot gets the store returned by CredentialStore.unavailable()
            // instead of an exception.
            return CredentialStore.unavailable();
        }
        return slots[sessionSlot - 1];
    }

    public long getInstallationUid() {
        Bundle result = callProvider("installationUid.getOrCreate", null);
        if (result == null || !result.getBoolean("success", false)) return 0L;
        long uid = result.getLong("uid", 0L);
        // 0 is the value for no id, whether the call failed or the provider returned 0.
        if (uid == 0L) return 0L;
        return uid;
    }

    public SessionCatalog getSessionCatalog() {
        Bundle result = callProvider("session.catalog", null);
        if (result == null || !result.getBoolean("success", false)) return SessionCatalog.empty();
        int accountCount = result.getInt("sessionAccountCount", -1);
        // A count outside 0 to 3 empties the catalog; a count of 0 gives an available catalog with
        // no accounts.
        if (accountCount < 0 || accountCount > 3) {
            return SessionCatalog.empty();
        }
        List<SessionAccount> accounts = new ArrayList<SessionAccount>(accountCount);
        for (int index = 0; index < accountCount; index++) {
            String username = result.getString("sessionAccountUsername." + index);
            String displayName = result.getString("sessionAccountDisplay." + index);
            int combatLevel = result.getInt("sessionAccountLevel." + index, -1);
            // One bad entry discards the whole catalog; an empty display name is still accepted.
            if (username == null || username.trim().isEmpty()
                    || displayName == null || combatLevel < 0) {
                return SessionCatalog.empty();
            }
            accounts.add(new SessionAccount(username, displayName, combatLevel));
        }
        String[] assignments = new String[3];
        // Assignments use 1-based keys and may be null. They are not checked against the account
        // list, so getAccountForSlot can return null for an assigned name.
        for (int sessionSlot = 1; sessionSlot <= 3; sessionSlot++) {
            assignments[sessionSlot - 1] =
                result.getString("sessionAssignment." + sessionSlot);
        }
        return SessionCatalog.of(accounts, assignments);
    }

    public int findSessionSlot(String username) {
        // A blank username returns -1 without a provider call.
        if (username == null || username.trim().isEmpty()) return -1;
        Bundle params = new Bundle();
        params.putString("username", username);
        Bundle result = callProvider("session.owner", params);
        if (result == null || !result.getBoolean("success", false)) return -1;
        int sessionSlot = result.getInt("sessionSlot", -1);
        // A missing slot reads as -1, and any value outside 1 to 3 is reported as -1, meaning not
        // found.
        return sessionSlot < 1 || sessionSlot > 3 ? -1 : sessionSlot;
    }

    public boolean isFreshSessionLaunchAllowed() {
        Bundle result = callProvider("update.freshSessionLaunchAllowed", null);
        // Requires both a successful call and a true flag; a missing key counts as false.
        return result != null && result.getBoolean("success", false)
            && result.getBoolean("freshSessionLaunchAllowed", false);
    }

    public EndpointResult getEndpoint() {
        Bundle result = callProvider("endpoint.get", null);
        if (result == null) return EndpointResult.unavailable();
        int state = result.getInt("endpointState", -1);
        if (state == 0) return EndpointResult.absent();
        if (state == 2) return EndpointResult.invalid();
        // Any other code, including -1 for a missing key, is treated as unavailable.
        if (state != 1) return EndpointResult.unavailable();
        try {
            return EndpointResult.ofEndpoint(parseEndpoint(
                result.getString("host"), result.getString("port")));
        } catch (IllegalArgumentException e) {
            // A malformed host or port in the reply is reported as unavailable, not INVALID.
            return EndpointResult.unavailable();
        }
    }

    public boolean setEndpoint(String host, String port) {
        Endpoint endpoint;
        try { endpoint = parseEndpoint(host, port); }
        catch (IllegalArgumentException e) { return false; }
        Bundle params = new Bundle();
        // Sends the trimmed and normalized values, not the raw arguments.
        params.putString("host", endpoint.host);
        params.putString("port", endpoint.port);
        Bundle result = callProvider("endpoint.set", params);
        return result != null && result.getBoolean("success", false);
    }

    private Endpoint parseEndpoint(String rawHost, String rawPort) {
        // Null and surrounding whitespace are dropped first; for example, " node-1 " and " 0443 "
        // become host "node-1" and port "443".
        String host = rawHost == null ? "" : rawHost.trim();
        String port = rawPort == null ? "" : rawPort.trim();

        int portValue;
        if (host.isEmpty() || host.getBytes(StandardCharsets.UTF_8).length > 255
                || !host.matches("[A-Za-z0-9._:-]+")) {
            // host must be non-empty, at most 255 UTF-8 bytes and only contain A-Z, a-z, 0-9, '.', '_', ':' or '-'
            throw new IllegalArgumentException("Invalid endpoint host");
        }try {
            // parseInt accepts a leading sign, so "+443" passes, while "-1" parses and is then
            // rejected by the range check.
            portValue = Integer.parseInt(port);
        } catch (NumberFormatException e){
            throw new IllegalArgumentException("Invalid endpoint port", e);
        } if(portValue < 1 || portValue > 65535) {
            throw new IllegalArgumentException("Invalid endpoint port");
        }
        return new Endpoint(host, Integer.toString(portValue));
    }

    Bundle callProvider(String method, Bundle params) {
        try {
            // Passes no arg string. Any RuntimeException, such as a missing or failing provider,
            // becomes null, and every caller treats null as failure.
            return resolver.call(authorityUri, method, null, params);
        } catch (RuntimeException ignored) {
            // unable to call the provider
            return null;
        }
    }
}
