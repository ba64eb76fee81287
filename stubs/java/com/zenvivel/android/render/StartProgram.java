package com.zenvivel.android.render;

import android.app.ActivityManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import com.zenvivel.android.state.StateClient;
import com.zenvivel.client.android.SessionActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import orsc.ClientConfig;
import orsc.GameClient;
import orsc.SoundscapeAudio;
import stubs.GameServerStub;

/**
 * The device's part of the start, hosted by Robolectric (not part of the test run): starts the
 * game-server stand-in on a free loopback port and points the client at it, launches
 * SessionActivity, replays an input file on the game view and writes each shot as a PNG.
 *
 * mvn -q test -Dtest=StartProgram [-Dscript=FILE] [-Dinput=FILE] [-Dshots=DIR] [-Dcache=DIR] [-Dsmoke=DIR] [-Dtracks=NAME,...]
 *     [-Dendpoint=HOST:PORT] [-DlowRam=true]
 *
 * Input lines, in game pixels: tap X Y, press X Y, release X Y, drag X1 Y1 X2 Y2, wheel X Y NOTCHES, key ENTER|DEL|C|#,
 * type TEXT (through the soft keyboard's connection), wait MS, shot NAME, restart (the app is closed
 * and started again, as a user does; its files stay), slow MS (a slow device: each frame takes MS longer to
 * show). -Dcache copies the files of DIR into the app's cache folder before the start; -Dsmoke makes DIR the
 * device's smoke-test folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

	private static final List<String> DEFAULT_INPUT = Arrays.asList(
			"wait 500", "tap 256 331", "type player", "tap 256 366", "type secret", "key ENTER", "wait 1000", "shot start");

	private Runnable shown;
	GameServerStub server;
	ActivityController<SessionActivity> controller;
	SessionActivity activity;
	ChatInputView view;
	GameClient client;

	/**
	 * On a device the platform's crash handler is in place before the app starts, and the app's
	 * CrashReporter chains to it: this one prints the crash and lets the run go on.
	 */
	@BeforeClass
	public static void platformCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			System.out.println("launcher: " + thread.getName() + " crashed:");
			e.printStackTrace(System.out);
		});
	}

	@Test
	public void run() throws Exception {
		// -DlowRam=true: the device reports low memory (ActivityManager.isLowRamDevice).
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
				.setIsLowRamDevice(Boolean.getBoolean("lowRam"));
		if (!System.getProperty("tracks", "").isEmpty()) {
			tracks(61, System.getProperty("tracks").split(","));
		}
		start(read("script", Arrays.asList()), System.out);
		replay(read("input", DEFAULT_INPUT), new File(System.getProperty("shots", "target/shots")));
		System.out.println("launcher: requestedOrientation " + activity.getRequestedOrientation());
		pause(300);
		stop();
		System.out.println("launcher: soundscape " + SoundscapeAudio.describeState());
		StateClient.SessionAccount saved = new StateClient(RuntimeEnvironment.getApplication()).getSessionCatalog().getAccountForSlot(1);
		System.out.println("launcher: saved account " + (saved == null ? "none" : saved.getUsername() + " combat " + saved.getCombatLevel()));
	}

	/**
	 * The device's MP3 decoder for the named soundscape tracks (-Dtracks), which Robolectric does not
	 * have: each reads as seconds of silence from <cache dir>/audio/scape/NAME.mp3.
	 */
	static void tracks(int seconds, String... names) {
		ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
		for (String name : names) {
			String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio/scape/" + name + ".mp3").getPath();
			ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[seconds * 176400]);
		}
	}

	/** Starts the stand-in with its script, sets the app's endpoint (the stand-in, or -Dendpoint) and launches the app. */
	void start(List<String> script, PrintStream log) throws Exception {
		server = new GameServerStub(script, log);
		String endpoint = System.getProperty("endpoint", "127.0.0.1:" + server.start());
		int colon = endpoint.lastIndexOf(':');
		boolean set = new StateClient(RuntimeEnvironment.getApplication()).setEndpoint(endpoint.substring(0, Math.max(colon, 0)), endpoint.substring(colon + 1));
		log.println("launcher: endpoint " + endpoint + (set ? " set" : " refused"));
		String cache = System.getProperty("cache", "");
		File[] files = cache.isEmpty() ? new File[0] : new File(cache).listFiles();
		for (File file : files == null ? new File[0] : files) {
			Files.copy(file.toPath(), new File(RuntimeEnvironment.getApplication().getCacheDir(), file.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		launch();
	}

	/** Launches SessionActivity as the launcher icon does. */
	void launch() {
		controller = Robolectric.buildActivity(SessionActivity.class).setup();
		if (!System.getProperty("smoke", "").isEmpty()) {
			ClientConfig.F_ANDROID_SMOKE_DIR = System.getProperty("smoke");
		}
		activity = controller.get();
		view = activity.getGameView();
		client = activity.getClient();
	}

	void stop() {
		server.close();
		controller.pause().stop().destroy();
	}

	void replay(List<String> input, File shots) throws Exception {
		for (String line : input) {
			String[] a = line.trim().split(" +", 2);
			String rest = a.length > 1 ? a[1] : "";
			int[] n = numbers(rest);
			switch (a[0]) {
				case "tap": touch(MotionEvent.ACTION_DOWN, n[0], n[1]); touch(MotionEvent.ACTION_UP, n[0], n[1]); break;
				case "press": touch(MotionEvent.ACTION_DOWN, n[0], n[1]); break;
				case "release": touch(MotionEvent.ACTION_UP, n[0], n[1]); break;
				case "drag":
					touch(MotionEvent.ACTION_DOWN, n[0], n[1]);
					for (int i = 1; i <= 8; i++) {
						touch(MotionEvent.ACTION_MOVE, n[0] + (n[2] - n[0]) * i / 8, n[1] + (n[3] - n[1]) * i / 8);
					}
					touch(MotionEvent.ACTION_UP, n[2], n[3]);
					break;
				case "wheel": wheel(n[0], n[1], n[2]); break;
				case "key": key(rest); break;
				case "type": view.onCreateInputConnection(new EditorInfo()).commitText(rest, 1); break;
				case "wait": pause(n[0]); break;
				case "shot": shot(new File(shots, rest + ".png")); break;
				case "restart": controller.pause().stop().destroy(); shown = null; launch(); pause(300); break;
				case "slow": slow(n[0]); break;
				default: if (!a[0].isEmpty() && !a[0].startsWith("#")) System.out.println("launcher: bad input line: " + line);
			}
			pause(150);
		}
	}

	private static List<String> read(String property, List<String> fallback) throws Exception {
		String path = System.getProperty(property);
		return path == null || path.isEmpty() ? fallback : Files.readAllLines(new File(path).toPath());
	}

	private static int[] numbers(String text) {
		int[] n = new int[4];
		String[] parts = text.split(" +");
		for (int i = 0; i < parts.length && i < 4; i++) {
			n[i] = GameClient.parseIntOr(parts[i], 0);
		}
		return n;
	}

	private void touch(int action, int x, int y) {
		ViewportScaler.ScaleOffset t = view.placement.transform;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, t.offsetX + x * t.scale, t.offsetY + y * t.scale, 0));
	}

	/** A scroll of notches at x, y (positive scrolls down), as a mouse wheel sends it. */
	private void wheel(int x, int y, int notches) {
		ViewportScaler.ScaleOffset t = view.placement.transform;
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
		props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].x = t.offsetX + x * t.scale;
		coords[0].y = t.offsetY + y * t.scale;
		coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -notches);
		long now = SystemClock.uptimeMillis();
		view.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, props, coords,
				0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_MOUSE, 0));
	}

	/** A key by its name, or a character (such as #) as the keyboard types it, with shift where it needs one. */
	private void key(String name) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
		KeyEvent[] events = code != KeyEvent.KEYCODE_UNKNOWN ? new KeyEvent[] {new KeyEvent(KeyEvent.ACTION_DOWN, code), new KeyEvent(KeyEvent.ACTION_UP, code)}
				: KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(name.toCharArray());
		for (KeyEvent event : events) {
			view.dispatchKeyEvent(event);
		}
	}

	/** A slow device: from now on each frame the client hands over takes ms longer to show (0: as fast as it can). */
	private void slow(int ms) {
		if (shown == null) {
			shown = client.frameListener;
		}
		Runnable show = shown;
		client.frameListener = ms <= 0 ? show : () -> {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			show.run();
		};
	}

	/** Lets the client's loop run for ms while the main thread handles what it posted. */
	static void pause(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** The client's last frame, 0xFFRRGGBB pixels row by row. */
	int[] frame() throws InterruptedException {
		pause(100);
		int[] pixels = new int[client.getGameWidth() * client.getGameHeight()];
		client.copyFrame(pixels);
		return pixels;
	}

	private void shot(File file) throws Exception {
		int w = client.getGameWidth();
		BufferedImage image = new BufferedImage(w, client.getGameHeight(), BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, client.getGameHeight(), frame(), 0, w);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		System.out.println("launcher: shot " + file);
	}
}
