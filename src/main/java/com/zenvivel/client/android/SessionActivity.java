/*
 * Builds and runs the game client when the activity is created. It applies the saved orientation,
 * records the low-RAM and power-save state in ClientConfig, loads the built-in definitions, sprite
 * archive and landscape archives from assets, then creates the client, seeds it with the state
 * provider's saved logins, installation id and launch permission, shows its view and starts it. It
 * also serves as the client's ClientContext for the server endpoint, local preferences,
 * intent-driven test flags, asset streams and sprite decoding. Pausing and resuming suspend and
 * resume background audio, and destroying stops the client.
 */
package com.zenvivel.client.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import app.crash.CrashReporter;
import app.hooks.IntentHooks;
import app.orientation.ScreenOrientation;
import client.ClientContext;
import com.zenvivel.android.render.ChatInputView;
import data.Definitions;
import com.zenvivel.android.state.StateClient;
import graphics.Graphics;
import graphics.Sprite;
import graphics.Sprite;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import loader.SpriteCache;
import orsc.ClientConfig;
import orsc.GameClient;
import util.ArchiveStore;
import orsc.SoundscapeAudio;

/** The launcher activity: creates the client, shows its game view and runs its loop. */
public class SessionActivity extends Activity implements ClientContext {

	private GameClient client;
	private ChatInputView view;
	private StateClient state;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenOrientation.applySavedOrientation(this);
		ClientConfig.lowMemory = getSystemService(ActivityManager.class).isLowRamDevice();
		ClientConfig.lowPower = getSystemService(PowerManager.class).isPowerSaveMode();
		Graphics.setFontSource(getAssets()::open);
		ClientConfig.F_CACHE_DIR = getCacheDir().getAbsolutePath();
		java.io.File smoke = getExternalFilesDir("smoke");
		ClientConfig.F_ANDROID_SMOKE_DIR = smoke == null ? null : smoke.getAbsolutePath();
		// Both streams close when the block ends. Any read failure becomes an
		// IllegalStateException, so creation stops rather than running with empty definition
		// tables.
		try (InputStream in = getAssets().open("definitions.tsv"); InputStream sprites = getAssets().open("sprites.archive")) {
			Definitions.loadCompiled(in);
			Graphics.setArchive(new ArchiveStore(sprites.readAllBytes()));
		} catch (IOException e) {
			throw new IllegalStateException("the built-in definitions and sprites do not load", e);
		}
		// The landscape archives are static fields filled in before the client is constructed, and
		// each is read whole into memory by asset().
		GameClient.landArchive = new ArchiveStore(asset("landscape/land"));
		GameClient.mapsArchive = new ArchiveStore(asset("landscape/maps"));
		ClientConfig.F_CACHE_DIR = getCacheDir().getPath();
		// This activity becomes both static hooks before the client exists, so calls the client
		// makes back through them during construction or start reach this instance.
		GameClient.clientContext = GameClient.clientPort = this;
		state = new StateClient(this);
		client = new GameClient(512, 346);
		// Logins, installation id and launch permission come from the state provider built on the
		// line above. They are copied onto the client before it starts.
		client.savedLogins = state.getPrimarySession();
		client.installationUid = state.getInstallationUid();
		client.launchAllowed = state.isFreshSessionLaunchAllowed();
		client.pendingCrash = CrashReporter.claimPendingReport(this);
		view = new ChatInputView(this, client);
		setContentView(view);
		view.requestFocus();
		// Custom commands typed in the client are handed to IntentHooks along with this activity.
		client.customCommands = command -> IntentHooks.handleCustomCommand(this, command);
		// The client may ask for the keyboard from its own loop, but the view may only be changed
		// on the UI thread, so the request is posted there.
		client.keyboard = visible -> runOnUiThread(() -> view.setKeyboardVisible(visible));
		client.start();
	}

	@Override
	protected void onPause() {
		// Background audio is suspended before the framework pause, and resumed in onResume only
		// after the framework resume.
		SoundscapeAudio.suspendBackground();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SoundscapeAudio.resumeBackground();
	}

	@Override
	protected void onDestroy() {
		// The client loop is stopped before the activity is torn down.
		client.stop();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// IntentHooks returns true when it has handled the result. Otherwise the default handling
		// runs.
		if (!IntentHooks.handleActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private byte[] asset(String name) {
		try (InputStream in = getAssets().open(name)) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new IllegalStateException("the asset " + name + " does not load", e);
		}
	}

	public GameClient getClient() {
		return client;
	}

	public ChatInputView getGameView() {
		return view;
	}

	/** The endpoint set through the state provider, else ClientConfig's, else this machine. */
	@Override
	public String getServerHost() {
		StateClient.EndpointResult endpoint = state.getEndpoint();
		// Resolution order is the provider's endpoint, then ClientConfig.SERVER_IP, then
		// "localhost". For example, with no saved endpoint and SERVER_IP null, the result is
		// "localhost".
		return endpoint.hasEndpoint() ? endpoint.getEndpoint().getHost() : ClientConfig.SERVER_IP != null ? ClientConfig.SERVER_IP : "localhost";
	}

	@Override
	public int getServerPort() {
		StateClient.EndpointResult endpoint = state.getEndpoint();
		// The provider's port is a string parsed here, so a non-numeric value throws
		// NumberFormatException. Without an endpoint, ClientConfig.SERVER_PORT is used.
		return endpoint.hasEndpoint() ? Integer.parseInt(endpoint.getEndpoint().getPort()) : ClientConfig.SERVER_PORT;
	}

	@Override
	public int getTouchTargetClientPixels(final int px) {
		return view.getTouchTargetClientPixels(px);
	}

	/**
	 * Client preferences live in their own private file, apart from the state provider's data.
	 */
	private SharedPreferences preferences() {
		return getSharedPreferences("voidscape_client_preferences", MODE_PRIVATE);
	}

	@Override
	public String loadLocalClientPreference(final String key) {
		// Returns null when the key was never stored.
		return preferences().getString(key, null);
	}

	@Override
	public boolean storeLocalClientPreference(final String key, final String value) {
		// commit writes synchronously and reports whether the write succeeded.
		return preferences().edit().putString(key, value).commit();
	}

	/** Asked for by the launching intent's extra "voidscape.defs.selfTest". */
	@Override
	public boolean isDefinitionsSelfTestRequested() {
		return getIntent().getBooleanExtra("voidscape.defs.selfTest", false);
	}

	/** Asked for by the launching intent's extra "voidscape.art.dump". */
	@Override
	public boolean isArtDumpRequested() {
		return getIntent().getBooleanExtra("voidscape.art.dump", false);
	}

	@Override
	public void showLoadingProgress(final int step, final String text) {
		client.showLoadingProgress(step, text);
	}

	@Override
	public void publishDefinitionsState(final String json) {
		System.out.println("VOIDSCAPE_DEFS_STATE " + json);
	}

	@Override
	public void publishArtState(final String json, final String dumpAscii) {
		// The ASCII dump follows on a new line only when one is given. A null dump prints just the
		// marker and JSON.
		System.out.println("VOIDSCAPE_ART_STATE " + json + (dumpAscii == null ? "" : "\n" + dumpAscii));
	}

	@Override
	public InputStream openCacheResource(final String path) throws FileNotFoundException {
		try {
			return getAssets().open(path);
		} catch (IOException e) {
			// Any failure to open the asset, not only a missing file, is reported as
			// FileNotFoundException carrying the path.
			throw new FileNotFoundException(path);
		}
	}

	@Override
	public Sprite getSpriteFromByteArray(final ByteArrayInputStream in) {
		return SpriteCache.decode(in);
	}
}
