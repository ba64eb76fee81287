package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import com.zenvivel.android.state.StateClient;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import orsc.ClientConfig;
import orsc.SoundscapeAudio;

/** The Android shell's jobs as the program runs them: saved logins, endpoint, crash claim, restart reconnect, soundscape, chat tabs. */
public class ShellTest extends ProgramTest {

	private void start(String... script) throws Exception {
		program.start(Arrays.asList(script), new PrintStream(log, true));
		program.replay(Arrays.asList("wait 300"), null);
	}

	private int count(String text) {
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
			n += frame[i] == colour ? 1 : 0;
		}
		return n;
	}

	@Test
	public void typedLoginIsSavedAndUsedAfterARestartUntilForgotten() throws Exception {
		start("login refuse Account is banned", "send skills 40/40/0 40/40/0 40/40/0 40/40/0 1/1/0 40/40/0 40/40/0");
		program.replay(typedLogin("alice"), null);
		assertFalse(program.client.isLoggedIn());
		replay("restart", tapLogIn(), "wait 300");
		assertEquals("a refused login is not saved", 1, count("client: LOGIN"));

		program.replay(typedLogin("alice"), null);
		assertTrue(program.client.isLoggedIn());
		replay("restart", tapLogIn(), "wait 600");
		assertTrue(program.client.isLoggedIn());
		assertEquals(3, count("client: LOGIN name=alice password=*** uid=" + new StateClient(program.activity).getInstallationUid()));
		assertEquals("the panels' combat level", 50, new StateClient(program.activity).getSessionCatalog().getAccountForSlot(1).getCombatLevel());

		int cx = program.client.getGameWidth() / 2;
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
			ClientConfig.SERVER_PORT = port;
		}
		StateClient state = new StateClient(program.activity);
		StateClient.Endpoint before = state.getEndpoint().getEndpoint();
		assertFalse(state.setEndpoint("127.0.0.1", "70000"));
		android.os.Bundle extras = new android.os.Bundle();
		extras.putString("host", "127.0.0.1");
		extras.putString("port", "70000");
		try {
			program.activity.getContentResolver().call(android.net.Uri.parse("content://com.zenvivel.android.internal.state"), "endpoint.set", null, extras);
			throw new AssertionError("the provider stored port 70000");
		} catch (IllegalArgumentException expected) {
			// The provider's own rule.
		}
		assertEquals(before, state.getEndpoint().getEndpoint());
	}

	@Test
	public void requiredUpdateKeepsTheClientFromLoggingIn() throws Exception {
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
		assertEquals(0, count("CRASH_REPORT"));
		replay("restart", tapLogIn(), "wait 600", "restart", tapLogIn(), "wait 600");
		assertEquals(log.toString(), 3, count("client: LOGIN"));
		assertEquals(1, count("client: CRASH_REPORT fatal=1 text=Android crash"));
		assertTrue(log.toString().contains("ArrayIndexOutOfBoundsException"));
	}

	@Test
	public void droppedConnectionAfterARestartSignalLogsInAgainByItself() throws Exception {
		start("expect LOGIN", "send message @vsrestart@v1|armed|7|0|120|Scheduled update", "wait 1500", "drop", "expect LOGIN", "send message Back");
		program.replay(typedLogin("alice"), null);
		assertTrue(pixels(0, 24, 0xffffff00) > 0);
		replay("wait 1500");
		assertFalse(program.client.isLoggedIn());
		for (int i = 0; i < 60 && !program.client.isLoggedIn(); i++) {
			replay("wait 200");
		}
		assertTrue(program.client.isLoggedIn());
		assertEquals(2, count("client: LOGIN name=alice"));
		assertTrue("the Reconnected notice", pixels(0, 24, 0xff00ff00) > 0);
	}

	@Test
	public void walkingIntoTheDesertPlaysItsTrackAndSkipsAMissingOne() throws Exception {
		String desert = new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio/scape/amb_desert.mp3").getPath();
		MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(desert), format, new byte[8192]);
		ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
		start("send position 0 100 100", "wait 1000", "send position 0 60 680");
		program.replay(typedLogin("alice"), null);
		String state = SoundscapeAudio.describeState();
		for (int i = 0; i < 50 && !state.contains("\"id\":\"amb_desert\""); i++) {
			replay("wait 200");
			state = SoundscapeAudio.describeState();
		}
		assertTrue(state, state.contains("\"id\":\"amb_desert\""));
		replay("wait 4000");
		state = SoundscapeAudio.describeState();
		assertTrue(state, state.contains("\"musicPending\":false") && !state.contains("mus_desert"));
	}

	@Test
	public void chatTabShowsOnlyItsChannelsLines() throws Exception {
		start("expect CHAT", "send message The bank is open");
		program.replay(typedLogin("alice"), null);
		int bottom = program.client.height();
		replay("tap 100 " + (bottom - 20), "type hello there", "key ENTER", "wait 500");
		assertTrue(pixels(bottom - 90, bottom - 14, 0xffffffff) > 0);
		assertTrue(pixels(bottom - 90, bottom - 14, 0xffffff00) > 0);
		replay("tap " + (program.client.getGameWidth() / 6 + 10) + " " + (bottom + 6), "wait 200");
		assertEquals(0, pixels(bottom - 90, bottom - 14, 0xffffffff));
		assertTrue(pixels(bottom - 90, bottom - 14, 0xffffff00) > 0);
	}
}
