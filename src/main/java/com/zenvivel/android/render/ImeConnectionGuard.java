/*
 * Each override has the same shape. It forwards to the wrapped target through super and, on a
 * RuntimeException, returns the result of reportError. Calls this class does not override, and
 * throwables that are not RuntimeExceptions, pass through unguarded. The ChatInputView is held
 * only as the place failures are sent; its reportFailure is what records them.
 */
package com.zenvivel.android.render;

import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * Wraps an input connection so that a RuntimeException thrown by one of the editing calls
 * is reported under the "ime" tag and the call returns false instead of unwinding.
 */
final class ImeConnectionGuard extends InputConnectionWrapper {

	private final ChatInputView reporter;

	ImeConnectionGuard(final InputConnection target, final ChatInputView reporter) {
		// false marks the wrapper non-mutable, so setTarget cannot later swap the wrapped
		// connection.
		super(target, false);
		this.reporter = reporter;
	}

	/**
	 * Always returns false, so each catch block can return its value as the editing call's result.
	 */
	private boolean reportError(final RuntimeException error) {
		reporter.reportFailure("ime", error);
		return false;
	}

	@Override
	public boolean commitText(final CharSequence text, final int newCursorPosition) {
		// The try covers only the forwarded call, so what is reported is whatever the wrapped
		// connection threw.
		try {
			return super.commitText(text, newCursorPosition);
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean commitCompletion(final CompletionInfo completion) {
		try {
			return super.commitCompletion(completion);
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean commitCorrection(final CorrectionInfo correction) {
		try {
			return super.commitCorrection(correction);
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
		try {
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean deleteSurroundingTextInCodePoints(final int beforeLength,
			final int afterLength) {
		try {
			return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean endBatchEdit() {
		try {
			return super.endBatchEdit();
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean finishComposingText() {
		try {
			return super.finishComposingText();
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean performEditorAction(final int action) {
		try {
			return super.performEditorAction(action);
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean sendKeyEvent(final KeyEvent event) {
		try {
			return super.sendKeyEvent(event);
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean setComposingRegion(final int start, final int end) {
		try {
			return super.setComposingRegion(start, end);
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean setComposingText(final CharSequence text, final int newCursorPosition) {
		try {
			return super.setComposingText(text, newCursorPosition);
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}

	@Override
	public boolean setSelection(final int start, final int end) {
		try {
			return super.setSelection(start, end);
		}
		catch (final RuntimeException error) {
			return reportError(error);
		}
	}
}
