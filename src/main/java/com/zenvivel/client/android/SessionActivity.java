package com.zenvivel.client.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import app.hooks.IntentHooks;
import app.orientation.ScreenOrientation;
import client.ClientContext;
import com.zenvivel.android.render.ChatInputView;
import data.Definitions;
import graphics.Graphics;
import java.io.IOException;
import java.io.InputStream;
import orsc.ClientConfig;
import orsc.GameClient;
import util.ArchiveStore;

/** The launcher activity: creates the client, shows its game view and runs its loop. */
public class SessionActivity extends Activity implements ClientContext {

	private GameClient client;
	private ChatInputView view;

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
		try (InputStream in = getAssets().open("definitions.tsv"); InputStream sprites = getAssets().open("sprites.archive")) {
			Definitions.loadCompiled(in);
			Graphics.setArchive(new ArchiveStore(sprites.readAllBytes()));
		} catch (IOException e) {
			throw new IllegalStateException("the built-in definitions and sprites do not load", e);
		}
		GameClient.landArchive = new ArchiveStore(asset("landscape/land"));
		GameClient.mapsArchive = new ArchiveStore(asset("landscape/maps"));
		GameClient.clientContext = this;
		client = new GameClient(512, 346);
		view = new ChatInputView(this, client);
		setContentView(view);
		view.requestFocus();
		client.customCommands = command -> IntentHooks.handleCustomCommand(this, command);
		client.keyboard = visible -> runOnUiThread(() -> view.setKeyboardVisible(visible));
		client.start();
	}

	@Override
	protected void onDestroy() {
		client.stop();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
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

	@Override
	public String getServerHost() {
		return "localhost";
	}

	@Override
	public int getServerPort() {
		return ClientConfig.SERVER_PORT;
	}

	@Override
	public int getTouchTargetClientPixels(final int px) {
		return view.getTouchTargetClientPixels(px);
	}

	private SharedPreferences preferences() {
		return getSharedPreferences("voidscape_client_preferences", MODE_PRIVATE);
	}

	@Override
	public String loadLocalClientPreference(final String key) {
		return preferences().getString(key, null);
	}

	@Override
	public boolean storeLocalClientPreference(final String key, final String value) {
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
		System.out.println("VOIDSCAPE_ART_STATE " + json + (dumpAscii == null ? "" : "\n" + dumpAscii));
	}
}
