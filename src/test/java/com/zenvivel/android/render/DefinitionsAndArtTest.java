/*
 * Runs definition and art loading through the program, where scripted login lines set server modes
 * and serve definition files, overlay art or sprite packs. The tests then read item names,
 * sprites, frames and loader state. System.out is sent into the shared log so the loader's printed
 * lines sit next to the client's lines, and fetches and the pack checks search that text. The
 * static ClientConfig modes are reset before each test, because static fields outlive a test.
 */
package com.zenvivel.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.definitions.DefinitionsLoader;
import art.ArtOverlayCache;
import data.Definitions;
import graphics.Sprite;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import orsc.ClientConfig;
import stubs.ArtifactWriter;

/** The definitions and art jobs, run as the program runs them: login reply, loader thread, stand-in. */
public class DefinitionsAndArtTest extends ProgramTest {

	private final PrintStream stdout = System.out;

	@Before
	public void reset() {
		ClientConfig.S_DEFS_MODE = 0;
		ClientConfig.S_ART_MODE = 0;
		// restoreOut puts the real stream back after each test, so later tests print normally.
		System.setOut(new PrintStream(log, true));
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	private void run(String... script) throws Exception {
		program.start(Arrays.asList(script), new PrintStream(log, true));
		login();
	}

	private void login() throws Exception {
		// The user and password fields sit 45 and 10 pixels above half the game height, so the
		// taps follow the screen size.
		program.replay(Arrays.asList("wait 300", "tap 256 " + (program.client.getGameHeight() / 2 - 45), "type alice",
				"tap 256 " + (program.client.getGameHeight() / 2 - 10), "type secret", "key ENTER", "wait 2000"), null);
	}

	private int fetches() {
		// With limit -1 trailing empty pieces are kept, so the piece count is always one more than
		// the number of markers, even when a marker ends the log.
		return log.toString().split("client: FETCH_ARTIFACT", -1).length - 1;
	}

	@Test
	public void servedDefinitionsNameTheItemsAndASecondStartReadsTheCache() throws Exception {
		run("login set S_DEFS_MODE 1", "login defs examples/art/served.tsv", "expect CLIENT_STATE", "send inventory 10:5");
		assertTrue(program.client.isLoggedIn());
		assertEquals("Void shards", program.client.getItemName(10));
		assertEquals("Hobgoblin", Definitions.getNpc(1).getName());
		assertTrue(log.toString(), log.toString().contains("client: CLIENT_STATE flags=2 definitions=format1:"));
		assertEquals(1, fetches());

		// The second start logs in with the saved account: Log in needs no typing.
		program.replay(List.of("restart", "wait 300", "tap 256 " + (program.client.getGameHeight() / 2 + 33), "wait 2000"), null);
		// The restarted program reads the cached definitions: the served name is still there and
		// the fetch count stays at 1.
		assertEquals("Void shards", program.client.getItemName(10));
		assertEquals(1, fetches());
	}

	@Test
	public void aCorruptedArtifactIsRefusedAndTheLoginScreenAdvises() throws Exception {
		// With the two files in the defs line the artifact is refused, the login fails, and item
		// 10 keeps a name other than the served one.
		run("login set S_DEFS_MODE 1", "login defs examples/art/served.tsv src/main/assets/definitions.tsv");
		assertFalse(program.client.isLoggedIn());
		assertEquals("Coins", program.client.getItemName(10));
		assertEquals("Check your connection and restart Voidscape.", DefinitionsLoader.getLoginFailureAdvice());
		assertTrue(DefinitionsLoader.getStateSummary().contains(", not vdef1:"));
	}

	@Test
	public void aServedOverlaySpriteIsMergedAndDrawnAndARejectedOneMergesNothing() throws Exception {
		run("login set S_DEFS_MODE 1", "login set S_ART_MODE 1", "login defs examples/art/served.tsv",
				"login art examples/art/overlay.txt", "expect CLIENT_STATE", "send inventory 23:1");
		Sprite icon = program.client.getSprite(2180);
		// Sprite pixels are compared without alpha, while frame pixels carry a full 0xff alpha, so
		// the same colour appears in two forms.
		assertEquals(0x40e0ff, icon.getPixel(0));
		assertTrue(Arrays.stream(program.frame()).anyMatch(pixel -> pixel == 0xff40e0ff));
		assertTrue(ArtOverlayCache.describe().startsWith("state=applied"));
		program.stop();

		run("login set S_DEFS_MODE 1", "login set S_ART_MODE 1", "login defs examples/art/served.tsv",
				"login art examples/art/overlay-rejected.txt", "expect CLIENT_STATE");
		assertTrue(ArtOverlayCache.describe(), ArtOverlayCache.describe().startsWith("state=rejected"));
		// After the rejected overlay neither sprite id resolves, so nothing from it was merged.
		assertNull(program.client.getSprite(2180));
		assertNull(program.client.getSprite(5730));
	}

	@Test
	public void flagFilesAskForTheSelfTestAndTheSpriteTableDump() throws Exception {
		File smoke = Files.createTempDirectory("smoke").toFile();
		new File(smoke, "art-dump.flag").createNewFile();
		new File(RuntimeEnvironment.getApplication().getCacheDir(), "defs-selftest.flag").createNewFile();
		// The smoke property points the program at the temp directory holding art-dump.flag, while
		// the self-test flag lives in the app cache. The property is cleared in finally so a
		// failing run leaves no trace for later tests.
		System.setProperty("smoke", smoke.getPath());
		try {
			run("login set S_DEFS_MODE 1", "login defs examples/art/served.tsv", "expect CLIENT_STATE");
		} finally {
			System.clearProperty("smoke");
		}
		assertTrue(DefinitionsLoader.getStateJson().contains("\"selfTest\":[{\"profile\":\"free\""));
		String dump = new String(Files.readAllBytes(new File(smoke, "sprite-table-dump.txt").toPath()), StandardCharsets.US_ASCII);
		assertTrue(dump.startsWith("voidscape-sprite-table-dump format=1\ntable capacity=5730"));
	}

	@Test
	public void spritePacksInTheCacheAreDrawnAndOneFailingItsChecksIsRefused() throws Exception {
		Sprite[] baked = ArtifactWriter.bakedSprites(Files.readAllBytes(new File("src/main/assets/sprites.archive").toPath()));
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		// The packs are built from the bundled sprite archive and written to the cache before
		// run(), so they are found at start. With true as the last argument the remaster pack is
		// refused.
		Files.write(new File(cache, "remaster.zip").toPath(), ArtifactWriter.remasterPack(baked, 69, 27, false));
		Files.write(new File(cache, "textures.zip").toPath(), ArtifactWriter.texturePack(Arrays.copyOfRange(baked, 3225, 3243)));
		run();
		// A loaded remaster pack makes sprite 69 16 pixels wide; once the pack is refused, it
		// stays 8 wide.
		assertEquals(16, program.client.getSprite(69).getWidth());
		assertTrue(log.toString().contains("VOIDSCAPE_PACK textures.zip loaded"));
		program.stop();

		Files.write(new File(cache, "remaster.zip").toPath(), ArtifactWriter.remasterPack(baked, 69, 27, true));
		run();
		assertTrue(log.toString().contains("VOIDSCAPE_PACK remaster.zip refused"));
		assertEquals(8, program.client.getSprite(69).getWidth());
	}
}
