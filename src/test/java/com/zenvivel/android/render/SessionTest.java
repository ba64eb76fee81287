/*
 * Starts the program with a short server script, waits 300 ms, and drives the login screen, chat
 * and menus through taps placed from the game's size. The tests then check login state, logged
 * packets and colours in the frame. login builds the tap and type lines for a name, with a fixed
 * password, and count scans whole rows of the frame it is given.
 */
package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import graphics.Canvas;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import orsc.ClientConfig;
import orsc.GameClient;

/** The client's jobs as the program runs them: SessionActivity, its game view, GameClient and the stand-in. */
public class SessionTest extends ProgramTest {

	private String log() {
		return log.toString();
	}

	private void start(String... script) throws Exception {
		program.start(Arrays.asList(script), new PrintStream(log, true));
		// The 300 ms wait gives the login screen time to draw before any tap.
		program.replay(Arrays.asList("wait 300"), null);
	}

	private int loginTop() {
		// Every login control is placed at an offset below this point, 90 pixels above the
		// vertical centre.
		return program.client.getGameHeight() / 2 - 90;
	}

	private List<String> login(String name) {
		int cx = program.client.getGameWidth() / 2;
		return Arrays.asList("tap " + cx + " " + (loginTop() + 45), "type " + name,
				"tap " + cx + " " + (loginTop() + 80), "type secret", "tap " + cx + " " + (loginTop() + 123), "wait 600");
	}

	/** Pixels of colour in rows y0..y1 of the frame. */
	private int count(int[] frame, int y0, int y1, int colour) {
		int w = program.client.getGameWidth();
		int n = 0;
		// The flat range covers rows y0 to y1-1; colours must include alpha.
		for (int i = y0 * w; i < y1 * w; i++) {
			n += frame[i] == colour ? 1 : 0;
		}
		return n;
	}

	@Test
	public void emptyNameIsRefusedOnScreenThenTypedNameLogsIn() throws Exception {
		start();
		int statusBand = loginTop() + 148;
		// The 16-row band under the form shows no status before any tap.
		assertEquals(0, count(program.frame(), statusBand, statusBand + 16, 0xffffff00));
		// Tapping Log in with empty fields draws a status and sends no LOGIN.
		program.replay(Arrays.asList("tap " + program.client.getGameWidth() / 2 + " " + (loginTop() + 123)), null);
		assertTrue(count(program.frame(), statusBand, statusBand + 16, 0xffffff00) > 0);
		assertFalse(log().contains("client: LOGIN"));

		program.replay(login("alice"), null);
		assertTrue(program.client.isLoggedIn());
		// The log shows the password masked.
		assertTrue(log(), log().contains("client: LOGIN name=alice password=***"));
	}

	@Test
	public void refusedLoginShowsTheServersAnswer() throws Exception {
		start("login refuse Account is banned");
		program.replay(login("alice"), null);
		assertFalse(program.client.isLoggedIn());
		int statusBand = loginTop() + 148;
		assertTrue(count(program.frame(), statusBand, statusBand + 16, 0xffffff00) > 0);
	}

	@Test
	public void loginReplySettingsSetTheServersSwitches() throws Exception {
		ClientConfig.S_WANT_SLAYER = false;
		ClientConfig.S_WANT_BANK_NOTES = false;
		start("login set S_WANT_SLAYER 1", "login set S_WANT_BANK_NOTES 1", "login set SERVER_PORT 1");
		// Read after start; the login reply's SERVER_PORT line must leave it as it was.
		int port = ClientConfig.SERVER_PORT;
		program.replay(login("alice"), null);
		assertTrue(ClientConfig.S_WANT_SLAYER);
		assertTrue(ClientConfig.S_WANT_BANK_NOTES);
		assertEquals(port, ClientConfig.SERVER_PORT);
	}

	@Test
	public void typedChatReachesServerAndServerLineShowsInChat() throws Exception {
		start("expect CHAT text=hello there", "send message The bank is open");
		program.replay(login("alice"), null);
		int bottom = program.client.height();
		// A tap 20 pixels above the bottom focuses the chat input.
		program.replay(Arrays.asList("tap 100 " + (bottom - 20), "type hello there", "key ENTER", "wait 500"), null);
		assertTrue(log(), log().contains("client: CHAT text=hello there"));

		// The newest chat line is drawn just above the input line, white on the world's colour.
		Canvas expected = new Canvas(program.client.getGameWidth(), program.client.getGameHeight());
		// The text is drawn at x 6 with its baseline 18 above the bottom; each white pixel of it
		// must also be white in the frame, and drawn > 0 rules out an empty check.
		expected.drawString("The bank is open", 6, bottom - 18, 0xffffff, 1);
		int[] frame = program.frame();
		int drawn = 0;
		for (int i = 0; i < frame.length; i++) {
			if (expected.pixels[i] == 0xffffffff) {
				assertEquals(0xffffffff, frame[i]);
				drawn++;
			}
		}
		assertTrue(drawn > 0);
	}

	@Test
	public void doubleColonLineGoesOutAsCommandNotChat() throws Exception {
		start("expect COMMAND");
		program.replay(login("alice"), null);
		program.replay(Arrays.asList("tap 100 " + (program.client.height() - 20), "type ::slayer sync", "key ENTER", "wait 500"), null);
		assertTrue(log(), log().contains("client: COMMAND text=slayer sync"));
		// A line starting with :: goes out as a command only, with no CHAT packet.
		assertFalse(log().contains("client: CHAT"));
	}

	@Test
	public void staleKeyboardEditIsRefusedAndCaretFollowsTheKeptText() throws Exception {
		start();
		GameClient client = program.client;
		long revision = client.getChatRevision();
		assertEquals("abc", client.updateChatInput("abc", 3, revision));
		// Both edits carry the same revision; the first is kept, the second returns null, and the
		// text stays abc.
		assertNull(client.updateChatInput("abcd", 4, revision));
		assertEquals("abc", client.getChatInputText());
		assertEquals(2, GameClient.mapCaretPosition("abXcd", "abcd", 2));
		// Traced: caret 2 in abXcd stays 2 in abcd, and caret 4, before d, becomes 3 once X is
		// removed.
		assertEquals(3, GameClient.mapCaretPosition("abXcd", "abcd", 4));
	}

	@Test
	public void tapOnSecondMenuOptionAnswersIndexOneAndClosesMenu() throws Exception {
		start("send menu Yes please|No thanks|Maybe", "expect MENU_ANSWER");
		program.replay(login("alice"), null);
		assertTrue(program.client.isBlockingDialogOpen());
		program.replay(Arrays.asList("tap 20 32", "wait 300"), null);
		assertTrue(log(), log().contains("client: MENU_ANSWER index=1"));
		// Answering the menu also closes the blocking dialog.
		assertFalse(program.client.isBlockingDialogOpen());
	}
}
