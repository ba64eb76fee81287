package com.zenvivel.client.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import app.crash.CrashReporter;
import app.hooks.IntentHooks;
import app.orientation.ScreenOrientation;
import client.ClientContext;
import com.zenvivel.android.render.ChatInputView;
import com.zenvivel.android.state.StateClient;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;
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
		ClientConfig.F_CACHE_DIR = getCacheDir().getPath();
		GameClient.clientContext = this;
		state = new StateClient(this);
		client = new GameClient(512, 346);
		client.savedLogins = state.getPrimarySession();
		client.installationUid = state.getInstallationUid();
		client.launchAllowed = state.isFreshSessionLaunchAllowed();
		client.pendingCrash = CrashReporter.claimPendingReport(this);
		view = new ChatInputView(this, client);
		setContentView(view);
		view.requestFocus();
		client.customCommands = command -> IntentHooks.handleCustomCommand(this, command);
		client.keyboard = visible -> runOnUiThread(() -> view.setKeyboardVisible(visible));
		client.start();
	}

	@Override
	protected void onPause() {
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
		client.stop();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (!IntentHooks.handleActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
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
		return endpoint.hasEndpoint() ? endpoint.getEndpoint().getHost() : ClientConfig.SERVER_IP != null ? ClientConfig.SERVER_IP : "localhost";
	}

	@Override
	public int getServerPort() {
		StateClient.EndpointResult endpoint = state.getEndpoint();
		return endpoint.hasEndpoint() ? Integer.parseInt(endpoint.getEndpoint().getPort()) : ClientConfig.SERVER_PORT;
	}

	@Override
	public int getTouchTargetClientPixels(final int px) {
		return view.getTouchTargetClientPixels(px);
	}
}
