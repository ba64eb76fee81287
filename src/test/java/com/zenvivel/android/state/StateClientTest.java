/*
 * Runs StateClient against Robolectric's application context and checks the rules for saved logins
 * and the endpoint. A store takes three accounts and refuses a fourth or an over-long name; a name
 * that differs only in case replaces the old entry; slot lookup ignores case; forgetting the last
 * account leaves the store reading as never written. The endpoint is trimmed and its port checked
 * and normalised, and a bad value written straight into the preferences reads back as INVALID.
 */
package com.zenvivel.android.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import credentials.CredentialStore;
import credentials.CredentialStore.SnapshotState;
import credentials.StoredAccount;
import java.util.LinkedHashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the state provider that the saved logins and the endpoint rest on, through StateClient. */
@RunWith(RobolectricTestRunner.class)
public class StateClientTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final StateClient state = new StateClient(context);

	private static StoredAccount account(String name) {
		// Every account has the same password and other fields; only the name differs between
		// them.
		return new StoredAccount(name, "secret", name, 3, 0L, new LinkedHashMap());
	}

	@Test
	public void savedAccountsKeepTheirLimitsAndAnEmptiedStoreReadsAsAbsent() {
		CredentialStore slot = state.getPrimarySession();
		assertEquals(SnapshotState.ABSENT, slot.load().getState());
		slot.upsert(account("alice"), true);
		slot.upsert(account("bob"), false);
		assertEquals(3, slot.upsert(account("carol"), false).getAccounts().accounts().size());
		assertEquals("a fourth account", SnapshotState.UNAVAILABLE, slot.upsert(account("dave"), false).getState());
		// é is two bytes in UTF-8, so 32 of them plus "a" make the 65-byte name that is refused.
		assertEquals("65 bytes", SnapshotState.UNAVAILABLE, slot.upsert(account("é".repeat(32) + "a"), false).getState());

		// In a full store, "Alice" replaces "alice" rather than being refused as a fourth account,
		// and becomes the selected one.
		CredentialStore.SessionSnapshot renamed = slot.upsert(account("Alice"), false);
		assertEquals(3, renamed.getAccounts().accounts().size());
		assertEquals("Alice", renamed.getAccounts().selected());
		assertEquals("Alice", state.getSessionCatalog().getUsernameForSlot(1));
		// Lookup ignores case: ALICE finds slot 1.
		assertEquals(1, state.findSessionSlot("ALICE"));
		// Slot 2 has no selection of its own, so each slot's accounts are kept apart.
		assertNull(state.getSession(2).load().getAccounts().selected());

		slot.forget("alice");
		slot.forget("bob");
		// Forgetting the last account already reports ABSENT, and load agrees on the next line.
		assertEquals(SnapshotState.ABSENT, slot.forget("carol").getState());
		assertEquals(SnapshotState.ABSENT, slot.load().getState());
	}

	@Test
	public void endpointIsCheckedAndKeptInCanonicalForm() {
		assertEquals(StateClient.EndpointState.ABSENT, state.getEndpoint().getState());
		// Both parts are trimmed, and the port's leading zero is dropped: " 0443 " is kept as 443.
		assertTrue(state.setEndpoint(" example.org ", " 0443 "));
		// Each refused call leaves the endpoint set before it in place, as the reads below show.
		assertFalse(state.setEndpoint("example org", "80"));
		assertFalse(state.setEndpoint("example.org", "0"));
		assertFalse(state.setEndpoint("example.org", "65536"));
		assertFalse(state.setEndpoint("example.org", "https"));
		StateClient.Endpoint endpoint = state.getEndpoint().getEndpoint();
		assertEquals("example.org", endpoint.getHost());
		assertEquals("443", endpoint.getPort());

		// Writing the stored port directly shows that getEndpoint checks the port again on each
		// read: 70000 reads as INVALID.
		context.getSharedPreferences("voidscape.bootstrap", Context.MODE_PRIVATE).edit().putString("endpoint.port", "70000").commit();
		assertEquals(StateClient.EndpointState.INVALID, state.getEndpoint().getState());
	}
}
