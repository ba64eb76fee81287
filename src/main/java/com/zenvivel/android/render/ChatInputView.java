/*
 * Puts the client's finished frames on screen and feeds it touch, wheel and key input. The
 * client's frame listener posts onFrame, which pushes any change in the client's chat text into
 * the live IME connection and invalidates the view; onDraw then copies the frame's pixels into a
 * bitmap and draws it scaled by the placement that onSizeChanged computed. Touches and scrolls are
 * mapped back through the same placement into game coordinates. Soft-keyboard edits flow through a
 * ChatInputConnection, wrapped in an ImeConnectionGuard, that is rebuilt whenever the IME asks for
 * a connection.
 */
package com.zenvivel.android.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import app.crash.CrashReporter;
import orsc.GameClient;

/**
 * The game view: shows the client's frames scaled into the viewport, hands touches and keys to the
 * client, and connects the soft keyboard to the client's chat line.
 */
public final class ChatInputView extends View {

	private final GameClient client;
	ViewportScaler.Placement placement;
	private Bitmap bitmap;
	private int[] pixels;
	private ChatInputConnection connection;
	private boolean chatInputActive;

	public ChatInputView(final Context context, final GameClient client) {
		super(context);
		this.client = client;
		setFocusable(true);
		setFocusableInTouchMode(true);
		// post runs onFrame on the view's UI thread, whatever thread calls the listener.
		client.frameListener = () -> post(this::onFrame);
	}

	GameClient getChatInputClient() {
		return client;
	}

	InputMethodManager getChatInputMethodManager() {
		return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	boolean isChatInputActive() {
		return chatInputActive;
	}

	void reportFailure(final String tag, final RuntimeException error) {
		CrashReporter.report(tag, error.getMessage(), error);
	}

	/** Shows or hides the soft keyboard; while it shows, IME edits go to the client's text line. */
	public void setKeyboardVisible(final boolean visible) {
		chatInputActive = visible;
		final InputMethodManager imm = getChatInputMethodManager();
		if (visible) {
			requestFocus();
			// restartInput makes the IME drop its old connection and call onCreateInputConnection
			// again, so the new connection starts from the client's current text.
			imm.restartInput(this);
			imm.showSoftInput(this, 0);
		} else {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	/** The size in game pixels of a touch target px density-independent pixels wide. */
	public int getTouchTargetClientPixels(final int px) {
		// Before the first layout the placement is null, and a null transform is passed.
		return ViewportScaler.toLogicalPixels(px, getResources().getDisplayMetrics().density,
				placement == null ? null : placement.transform);
	}

	// A finished frame: the client's own text changes (a sent line, a new field) reach the IME.
	private void onFrame() {
		final String text = client.getChatInputText();
		// The IME's text is replaced only when it differs from the client's, so unchanged frames
		// leave the IME's state alone.
		if (connection != null && connection.differsFromText(text)) {
			connection.setTextFromClient(text);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		placement = ViewportScaler.computePlacement(w, h, ViewportScaler.Insets.NONE, 1f);
		// The client renders at the placement's target size, so its frames match the bitmap onDraw
		// scales.
		client.resize(placement.target.width, placement.target.height);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final int w = client.getGameWidth();
		final int h = client.getGameHeight();
		// The bitmap and pixel buffer are reused and rebuilt only when the game size changes; a
		// 512x346 frame needs 177,152 ints.
		if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			pixels = new int[w * h];
		}
		client.copyFrame(pixels);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		final ViewportScaler.ScaleOffset t = placement.scaleFor(getWidth(), getHeight());
		canvas.save();
		// Translating before scaling puts the bitmap's origin at the offset, and each game pixel
		// covers scale view pixels.
		canvas.translate(t.offsetX, t.offsetY);
		canvas.scale(t.scale, t.scale);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (placement == null) {
			return false;
		}
		final ViewportScaler.ScaleOffset t = placement.transform;
		// This inverts the draw transform: with offset 40 and scale 2, a touch at view x 240 gives
		// game x (240 - 40) / 2 = 100. The cast truncates toward zero.
		final int x = (int) ((event.getX() - t.offsetX) / t.scale);
		final int y = (int) ((event.getY() - t.offsetY) / t.scale);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				client.pointer(GameClient.PRESS, x, y, 1);
				return true;
			case MotionEvent.ACTION_UP:
			// A cancelled gesture is sent as a release, so a press is always followed by one.
			case MotionEvent.ACTION_CANCEL:
				client.pointer(GameClient.RELEASE, x, y, 0);
				return true;
			case MotionEvent.ACTION_MOVE:
				client.pointer(GameClient.MOVE, x, y, 0);
				return true;
			default:
				return false;
		}
	}

	/** A mouse wheel or scroll gesture where the pointer is: one step a notch, positive when scrolled down. */
	@Override
	public boolean onGenericMotionEvent(final MotionEvent event) {
		if (event.getActionMasked() != MotionEvent.ACTION_SCROLL || placement == null) {
			return super.onGenericMotionEvent(event);
		}
		final ViewportScaler.ScaleOffset t = placement.transform;
		// The pointer moves first so the client applies the wheel where the pointer is.
		client.pointer(GameClient.MOVE, (int) ((event.getX() - t.offsetX) / t.scale), (int) ((event.getY() - t.offsetY) / t.scale), 0);
		// AXIS_VSCROLL is positive when scrolled up, so the negation makes down positive; rounding
		// turns it into whole steps.
		client.wheel(-Math.round(event.getAxisValue(MotionEvent.AXIS_VSCROLL)));
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
			client.key('\n');
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			client.key('\b');
		} else if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
			// Escape and Back both reach the client as the escape character.
			client.key('\u001b');
		} else if (event.getUnicodeChar() != 0) {
			client.key((char) event.getUnicodeChar());
		} else {
			// Keys with no character, such as volume keys, keep the default handling.
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
		// The send action labels the IME's enter key, and the no-extract flag keeps the IME from
		// covering the game with its full-screen edit box.
		outAttrs.imeOptions = EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		// The connection is kept so onFrame can push later changes of the client's text into it;
		// each new request replaces it.
		connection = new ChatInputConnection(this, client.getChatInputText());
		return new ImeConnectionGuard(connection, this);
	}
}
