/*
 * Runs the Android shell through restarts: start loads a script and waits 300 ms, and replay sends
 * input lines, "restart" among them, with login taps placed from the game's size. The tests check
 * the log, where count counts literal occurrences; pixel colours in row bands; the state that
 * StateClient stores; the state description from SoundscapeAudio; and the activity's orientation.
 * Some tests set a static ClientConfig field or a shared preference before start.
 */
package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import com.zenvivel.android.state.StateClient;
import credentials.CredentialStore;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import orsc.ClientConfig;
import orsc.SoundscapeAudio;

/**
 * The Android shell's jobs as the program runs them: saved logins, endpoint, crash claim, restart reconnect, soundscape, chat tabs,
 * the orientation lock and sound levels of the Options panel, the saved accounts' list, private and global chat.
 */
public class ShellTest extends ProgramTest {

	private void start(String... script) throws Exception {
		program.start(Arrays.asList(script), new PrintStream(log, true));
		program.replay(Arrays.asList("wait 300"), null);
	}

	private int count(String text) {
		// Pattern.quote matches the text literally, and split with -1 keeps trailing empty pieces,
		// so a log "a LOGIN b LOGIN" splits into 3 pieces and counts 2.
		return log.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	private int top() {
		return program.client.getGameHeight() / 2 - 90;
	}

	/** Types name and password on the login screen and taps Log in. */
	private List<String> typedLogin(String name) {
		int cx = program.client.getGameWidth() / 2;
		return Arrays.asList("tap " + cx + " " + (top() + 45), "type " + name, "tap " + cx + " " + (top() + 80), "type secret", tapLogIn(), "wait 600");
	}

	private String tapLogIn() {
		return "tap " + program.client.getGameWidth() / 2 + " " + (top() + 123);
	}

	private void replay(String... lines) throws Exception {
		program.replay(Arrays.asList(lines), null);
	}

	/** Pixels of colour in rows y0..y1 of the frame. */
	private int pixels(int y0, int y1, int colour) throws InterruptedException {
		int[] frame = program.frame();
		int n = 0;
		for (int i = y0 * program.client.getGameWidth(); i < y1 * program.client.getGameWidth(); i++) {
			// The flat range covers whole rows y0 to y1-1; colours must include alpha.
			n += frame[i] == colour ? 1 : 0;
		}
		return n;
	}

	@Test
	public void typedLoginIsSavedAndUsedAfterARestartUntilForgotten() throws Exception {
		start("login refuse Account is banned", "send skills 40/40/0 40/40/0 40/40/0 40/40/0 1/1/0 40/40/0 40/40/0");
		program.replay(typedLogin("alice"), null);
		assertFalse(program.client.isLoggedIn());
		// After the restart a bare Log in tap sends nothing, so the count stays at one.
		replay("restart", tapLogIn(), "wait 300");
		assertEquals("a refused login is not saved", 1, count("client: LOGIN"));

		program.replay(typedLogin("alice"), null);
		assertTrue(program.client.isLoggedIn());
		// After this restart a Log in tap alone is enough to log in again.
		replay("restart", tapLogIn(), "wait 600");
		assertTrue(program.client.isLoggedIn());
		// All three logins carry the installation uid: the refused typed one, the accepted typed
		// one and the one after the restart.
		assertEquals(3, count("client: LOGIN name=alice password=*** uid=" + new StateClient(program.activity).getInstallationUid()));
		assertEquals("the panels' combat level", 50, new StateClient(program.activity).getSessionCatalog().getAccountForSlot(1).getCombatLevel());

		int cx = program.client.getGameWidth() / 2;
		// The tap 90 pixels right of Log in comes first; after it, Log in sends nothing and a
		// status is drawn.
		replay("restart", "tap " + (cx + 90) + " " + (top() + 123), tapLogIn(), "wait 300");
		assertFalse(program.client.isLoggedIn());
		assertEquals(3, count("client: LOGIN"));
		assertTrue(pixels(top() + 148, top() + 164, 0xffffff00) > 0);
	}

	@Test
	public void endpointSetThroughTheProviderWinsAndAnInvalidOneIsRefused() throws Exception {
		int port = ClientConfig.SERVER_PORT;
		ClientConfig.SERVER_PORT = 1;
		try {
			start();
			program.replay(typedLogin("alice"), null);
			assertTrue(program.client.isLoggedIn());
		} finally {
			// Restored in finally, so a failed login still leaves the port as it was.
			ClientConfig.SERVER_PORT = port;
		}
		StateClient state = new StateClient(program.activity);
		StateClient.Endpoint before = state.getEndpoint().getEndpoint();
		// 70000 is above the TCP port limit of 65535, so setEndpoint returns false.
		assertFalse(state.setEndpoint("127.0.0.1", "70000"));
		android.os.Bundle extras = new android.os.Bundle();
		extras.putString("host", "127.0.0.1");
		extras.putString("port", "70000");
		try {
			// The provider must throw IllegalArgumentException; if it returns, the next line fails
			// the test.
			program.activity.getContentResolver().call(android.net.Uri.parse("content://com.zenvivel.android.internal.state"), "endpoint.set", null, extras);
			throw new AssertionError("the provider stored port 70000");
		} catch (IllegalArgumentException expected) {
			// The provider's own rule.
		}
		// The stored endpoint is unchanged after both refusals.
		assertEquals(before, state.getEndpoint().getEndpoint());
	}

	@Test
	public void requiredUpdateKeepsTheClientFromLoggingIn() throws Exception {
		// Written before start, so the check applies to the first login.
		RuntimeEnvironment.getApplication().getSharedPreferences("voidscape.bootstrap", 0).edit()
				.putLong("update.requiredVersionCode", Long.MAX_VALUE).commit();
		start();
		program.replay(typedLogin("alice"), null);
		assertFalse(program.client.isLoggedIn());
		assertFalse(log.toString().contains("client: LOGIN"));
		assertTrue(pixels(top() + 148, top() + 164, 0xffffff00) > 0);
	}

	@Test
	public void crashIsReportedToTheServerOnceInTheNextRun() throws Exception {
		start("send raw 6 1", "expect CRASH_REPORT");
		program.replay(typedLogin("alice"), null);
		// The first run sends no report; the report is sent in a later run.
		assertEquals(0, count("CRASH_REPORT"));
		// Two more runs log in, and across them exactly one report is sent.
		replay("restart", tapLogIn(), "wait 600", "restart", tapLogIn(), "wait 600");
		assertEquals(log.toString(), 3, count("client: LOGIN"));
		assertEquals(1, count("client: CRASH_REPORT fatal=1 text=Android crash"));
		assertTrue(log.toString().contains("ArrayIndexOutOfBoundsException"));
	}

	@Test
	public void droppedConnectionAfterARestartSignalLogsInAgainByItself() throws Exception {
		// The script sends a restart notice, waits 1.5 s, drops the connection, then waits for a
		// second LOGIN.
		start("expect LOGIN", "send message @vsrestart@v1|armed|7|0|120|Scheduled update", "wait 1500", "drop", "expect LOGIN", "send message Back");
		program.replay(typedLogin("alice"), null);
		assertTrue(pixels(0, 24, 0xffffff00) > 0);
		replay("wait 1500");
		assertFalse(program.client.isLoggedIn());
		// Polls up to 60 times at 200 ms, until the client logs in again by itself.
		for (int i = 0; i < 60 && !program.client.isLoggedIn(); i++) {
			replay("wait 200");
		}
		assertTrue(program.client.isLoggedIn());
		// The second login came with no input from the test.
		assertEquals(2, count("client: LOGIN name=alice"));
		assertTrue("the Reconnected notice", pixels(0, 24, 0xff00ff00) > 0);
	}

	@Test
	public void walkingIntoTheDesertPlaysItsTrackAndSkipsAMissingOne() throws Exception {
		StartProgram.tracks(1, "amb_desert");
		start("send position 0 100 100", "wait 1000", "send position 0 60 680");
		program.replay(typedLogin("alice"), null);
		String state = SoundscapeAudio.describeState();
		// Polls up to 50 times at 200 ms for the ambient track to show in the state.
		for (int i = 0; i < 50 && !state.contains("\"id\":\"amb_desert\""); i++) {
			replay("wait 200");
			state = SoundscapeAudio.describeState();
		}
		assertTrue(state, state.contains("\"id\":\"amb_desert\""));
		// The music is asked for 4 s after the desert is entered; its missing file is given up once its load fails.
		replay("wait 6000");
		state = SoundscapeAudio.describeState();
		assertTrue(state, state.contains("\"musicPending\":false") && !state.contains("mus_desert"));
	}

	@Test
	public void npcStaysOnItsTileWhenThePlayerWalksIntoTheNextRegion() throws Exception {
		// The player starts at x 119 with the NPC at 121, then moves to 120, and the NPC's name
		// must still be drawn.
		start("send position 0 119 866", "send npcs 5:1:121:866", "wait 1000", "send position 0 120 866");
		program.replay(typedLogin("alice"), null);
		replay("wait 1500");
		assertTrue(showsAnywhere(data.Definitions.npcOrFallback(1).getName(), 0, 0xffff00));
	}

	@Test
	public void chatTabShowsOnlyItsChannelsLines() throws Exception {
		start("expect CHAT", "send message The bank is open");
		program.replay(typedLogin("alice"), null);
		int bottom = program.client.height();
		replay("tap 100 " + (bottom - 20), "type hello there", "key ENTER", "wait 500");
		assertTrue(pixels(bottom - 90, bottom - 14, 0xffffffff) > 0);
		assertTrue(pixels(bottom - 90, bottom - 14, 0xffffff00) > 0);
		// x = w/6 + 10 is tab 1, by the tab * w / 6 + 10 rule that the last test uses.
		replay("tap " + (program.client.getGameWidth() / 6 + 10) + " " + (bottom + 6), "wait 200");
		assertEquals(0, pixels(bottom - 90, bottom - 14, 0xffffffff));
		// The tab hides the white line and keeps the other colour.
		assertTrue(pixels(bottom - 90, bottom - 14, 0xffffff00) > 0);
	}

	/** Taps rows of the Options panel (5 Screen, 6 Ambient, 7 Music) and closes it. */
	private void options(int... rows) throws Exception {
		// The same tap opens the panel and, at the end, closes it.
		replay("tap 470 13");
		for (int row : rows) {
			// Rows are 22 pixels apart from y 40: row 5 is y 150, row 6 is 172 and row 7 is 194.
			replay("tap 300 " + (40 + row * 22));
		}
		replay("tap 470 13", "wait 300");
	}

	@Test
	public void orientationLockFromTheOptionsPanelIsAppliedAtTheNextStart() throws Exception {
		start();
		program.replay(typedLogin("alice"), null);
		options(5);
		replay("restart");
		assertTrue(program.activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	@Test
	public void ambientHalfAndMusicOffKeepTheirLevelsAfterARestart() throws Exception {
		StartProgram.tracks(30, "amb_forest", "mus_countryside");
		start("expect LOGIN", "expect LOGIN", "send position 0 100 100");
		program.replay(typedLogin("alice"), null);
		// Ambient is tapped twice and music once before the restart.
		options(6, 6, 7);
		replay("restart", tapLogIn(), "wait 4500");
		String state = SoundscapeAudio.describeState();
		// Waits until the forest ambient reports gain 0.5 with music false.
		for (int i = 0; i < 30 && !state.matches(".*\\{\"id\":\"amb_forest\",\"music\":false,\"pos\":\\d+,\"gain\":0\\.5,.*"); i++) {
			replay("wait 200");
			state = SoundscapeAudio.describeState();
		}
		// The music track must not show in the state at all.
		assertTrue(state, state.contains("\"gain\":0.5,") && !state.contains("mus_countryside"));
	}

	@Test
	public void savedAccountsAreListedChosenForgottenAndCleared() throws Exception {
		start("send skills 33/33/0 21/21/0 38/38/0 36/36/0");
		program.replay(typedLogin("alice"), null);
		// Four skills are sent, and the rest count as 0 when the level is worked out.
		assertEquals("the missing skills count as 0", 32, new StateClient(program.activity).getSessionCatalog().getAccountForSlot(1).getCombatLevel());
		int cx = program.client.getGameWidth() / 2;
		// Five DELs clear the five-letter name before the long one is typed, which adds a second
		// saved account.
		replay("restart", "tap " + cx + " " + (top() + 45), "key DEL", "key DEL", "key DEL", "key DEL", "key DEL", "type Bartholomew_Fairweather", tapLogIn(), "wait 600");
		replay("restart", "tap " + cx + " " + (top() + 187), tapLogIn(), "wait 600");
		assertTrue(program.client.isLoggedIn());
		// The row tapped at top + 187 logged in as the first account again, for a second LOGIN
		// with its name.
		assertEquals(log.toString(), 2, count("client: LOGIN name=alice"));
		replay("restart", "tap " + (cx + 90) + " " + (top() + 123));
		// The long name's line stays inside its 200-pixel row.
		int[] frame = program.frame();
		// Scans rows top + 175 to top + 198 from cx + 101 to the right edge, with a row stride of
		// 2*cx.
		for (int y = top() + 175; y < top() + 199; y++) {
			for (int x = cx + 101; x < 2 * cx; x++) {
				assertNotEquals(0xffffffff, frame[y * 2 * cx + x]);
			}
		}
		CredentialStore store = new StateClient(program.activity).getPrimarySession();
		assertEquals("Bartholomew_Fairweather", store.load().getAccounts().accounts().get(0).getUsername());
		// After the tap at cx + 90, only the long-named account is left.
		assertEquals(1, store.load().getAccounts().accounts().size());
		replay("tap " + cx + " " + (top() + 215));
		// The last tap empties the store, so its state becomes ABSENT.
		assertEquals(CredentialStore.SnapshotState.ABSENT, store.load().getState());
	}

	@Test
	public void privateAndGlobalLinesShowUnderTheirTabsAndUnderAll() throws Exception {
		start("send chat private bob psst", "send chat global carol hello to everyone");
		program.replay(typedLogin("alice"), null);
		int bottom = program.client.height();
		int[] white = new int[5];
		for (int tab = 0; tab < 5; tab++) {
			// Tab i sits at x = i * w / 6 + 10; tabs 0 to 4 are tapped, and the white pixels are
			// recorded for each.
			replay("tap " + (tab * program.client.getGameWidth() / 6 + 10) + " " + (bottom + 6), "wait 200");
			white[tab] = pixels(bottom - 90, bottom - 14, 0xffffffff);
		}
		assertEquals("chat", 0, white[1]);
		// Global shows more white than private, and private shows some.
		assertTrue("global, then private", white[3] > white[4] && white[4] > 0);
		// The first tab shows at least as much white as the two others together.
		assertTrue("all", white[0] >= white[3] + white[4]);
	}
}
