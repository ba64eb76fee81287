/*
 * Connects an Android input method to the game client's chat input. Input method edits land in a
 * local SpannableStringBuilder. Outside a batch, most edits push the buffer, caret and last
 * adopted revision to the client, and the client's returned text replaces the buffer whenever it
 * differs. A batch depth counter delays that push until the outermost endBatchEdit. Line breaks,
 * Enter keys and Done, Send, Go or unspecified editor actions submit the chat through the client.
 * Selection changes, and extracted text once monitoring is requested, are reported back to the
 * InputMethodManager.
 */
package com.zenvivel.android.render;

import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import orsc.GameClient;

public final class ChatInputConnection extends BaseInputConnection {
    /**
     * The Editable handed to the input method by getEditable; its selection spans hold the caret,
     * and super methods edit it in place.
     */
    private final SpannableStringBuilder editBuffer = new SpannableStringBuilder();
    private final ChatInputView view;
    /**
     * Counts nested beginBatchEdit calls; while it is above zero, flushIfIdle skips syncing.
     */
    private int batchDepth;

    /**
     * Set once the input method asks to monitor extracted text; from then on every selection
     * report also sends the full extracted text tagged with extractToken.
     */
    private boolean extractRequested;
    private int extractToken;
    /**
     * revision is the client chat revision last adopted and is sent with each update; text mirrors
     * the last content synced or set from the client, for differsFromText.
     */
    private volatile long revision;
    private volatile String text;

    /**
     * Starts with the caret at the end of the initial text (null becomes empty) and the client's
     * current revision, or 0 when there is no client.
     */
    ChatInputConnection(ChatInputView view, String initialText) {
        super(view, true);
        this.text = "";
        this.view = view;
        String current = initialText == null ? "" : initialText;
        editBuffer.append(current);
        Selection.setSelection(editBuffer, editBuffer.length());
        text = current;
        GameClient client = view.getChatInputClient();
        revision = client == null ? 0L : client.getChatRevision();
    }

    /**
     * Returns the index of the first '\n' or '\r', or -1 for null or no break; for "hi\r\nyo" it
     * returns 2.
     */
    private static int findLineBreak(CharSequence text) {
        if (text == null) {
            return -1;
        }

        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\n' || ch == '\r') {
                return i;
            }
        }

        return -1;
    }

    /**
     * Pins an offset into [0, length]; Selection getters return -1 when there is no selection,
     * which this turns into 0.
     */
    private int clampToText(int offset) {
        if (offset < 0) {
            return 0;
        }
        return Math.min(offset, editBuffer.length());
    }

    /**
     * Dropping composing spans first ends any composition; the input method is restarted on the
     * view's thread so it rereads the whole text, while the selection is reported at once.
     */
    private void replaceEditorText(String replacement, int caretOffset, boolean notifyIme) {
        BaseInputConnection.removeComposingSpans(editBuffer);
        editBuffer.replace(0, editBuffer.length(), replacement);
        Selection.setSelection(editBuffer, clampToText(caretOffset));
        text = editBuffer.toString();
        if (notifyIme) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = view.getChatInputMethodManager();
                    if (imm != null) {
                        imm.restartInput(view);
                    }
                }
            });
        }

        notifySelectionChanged();
    }

    /**
     * Start and end are ordered, so a reversed selection still works; the caret lands just after
     * the inserted text.
     */
    private void replaceSelection(CharSequence replacement) {
        int start = selectionStartClamped();
        int end = selectionEndClamped();
        editBuffer.replace(start, end, replacement);
        Selection.setSelection(editBuffer, clampToText(start + replacement.length()));
        flushIfIdle();
    }

    /**
     * Deletes a non-empty selection; otherwise removes one char before the caret for backspace, or
     * one after it for forward delete, through deleteSurroundingText.
     */
    private void deleteSelectionOrChar(boolean backspace) {
        int start = selectionStartClamped();
        int end = selectionEndClamped();
        if (start != end) {
            editBuffer.delete(start, end);
            Selection.setSelection(editBuffer, start);
            flushIfIdle();
        } else {
            deleteSurroundingText(backspace ? 1 : 0, backspace ? 0 : 1);
        }
    }

    /**
     * Composing span bounds are passed as returned, -1 when there is no composition.
     */
    private void notifySelectionChanged() {
        InputMethodManager imm = view.getChatInputMethodManager();
        if (imm == null) {
            return;
        }

        imm.updateSelection(view, clampToText(Selection.getSelectionStart(editBuffer)),
                clampToText(Selection.getSelectionEnd(editBuffer)),
                BaseInputConnection.getComposingSpanStart(editBuffer),
                BaseInputConnection.getComposingSpanEnd(editBuffer));
        if (extractRequested) {
            imm.updateExtractedText(view, extractToken, buildExtractedText());
        }
    }

    private void flushIfIdle() {
        if (batchDepth > 0) {
            return;
        }

        syncWithClient();
    }

    private int selectionStartClamped() {
        return clampToText(Math.min(Selection.getSelectionStart(editBuffer), Selection.getSelectionEnd(editBuffer)));
    }

    private int selectionEndClamped() {
        return clampToText(Math.max(Selection.getSelectionStart(editBuffer), Selection.getSelectionEnd(editBuffer)));
    }

    /**
     * Returns false without an active chat or a client. The explicit sync ignores batch depth, so
     * the client has the latest text even when submit happens inside a batch.
     */
    private boolean submitInput() {
        if (!view.isChatInputActive()) {
            return false;
        }

        GameClient client = view.getChatInputClient();
        if (client == null) {
            return false;
        }

        finishComposingText();
        syncWithClient();
        return client.submitChatInput();
    }

    /**
     * Reports the whole buffer from offset 0; partial offsets of -1 mark it as full text rather
     * than a changed range.
     */
    private ExtractedText buildExtractedText() {
        ExtractedText extracted = new ExtractedText();
        extracted.text = editBuffer.toString();
        extracted.startOffset = 0;
        extracted.partialStartOffset = -1;
        extracted.partialEndOffset = -1;
        extracted.selectionStart = clampToText(Selection.getSelectionStart(editBuffer));
        extracted.selectionEnd = clampToText(Selection.getSelectionEnd(editBuffer));
        extracted.flags = ExtractedText.FLAG_SINGLE_LINE;
        return extracted;
    }

    // Pushes the local buffer to the client and adopts the client's version of the text.
    private void syncWithClient() {
        // With the chat inactive or no client, edits stay local only.
        if (!view.isChatInputActive()) {
            return;
        }

        GameClient client = view.getChatInputClient();
        if (client == null) {
            return;
        }

        String currentId = editBuffer.toString();
        int selectionEnd = clampToText(Selection.getSelectionEnd(editBuffer));
        // On null the buffer is reset to the client's getChatInputText with the caret at the end;
        // otherwise the returned text is adopted with the new revision.
        String nextId = client.updateChatInput(currentId, selectionEnd, revision);
        if (nextId == null) {
            setTextFromClient(client.getChatInputText());
            return;
        }

        revision = client.getChatRevision();
        text = nextId;
        // Unchanged text needs only a selection report; changed text replaces the buffer, maps the
        // old caret into the new text and restarts the input method.
        if (nextId.equals(currentId)) {
            notifySelectionChanged();
            return;
        }

        replaceEditorText(nextId, GameClient.mapCaretPosition(currentId, nextId, selectionEnd), true);
    }

    /**
     * Null never counts as different.
     */
    boolean differsFromText(String current) {
        return current != null && !current.equals(text);
    }

    /**
     * Adopts the client text with the caret at its end and refreshes the revision when a client
     * exists.
     */
    void setTextFromClient(String current) {
        String value = current == null ? "" : current;
        text = value;
        GameClient client = view.getChatInputClient();
        if (client != null) {
            revision = client.getChatRevision();
        }

        replaceEditorText(value, value.length(), true);
    }

    /**
     * Always accepts; the matching endBatchEdit triggers the deferred sync.
     */
    @Override
    public boolean beginBatchEdit() {
        ++batchDepth;
        return true;
    }

    @Override
    public boolean commitCompletion(CompletionInfo completion) {
        if (completion == null || completion.getText() == null) {
            return false;
        }

        return commitText(completion.getText(), 1);
    }

    /**
     * Like the composing and selection overrides below, lets the base class edit the buffer and
     * then syncs unless inside a batch.
     */
    @Override
    public boolean commitCorrection(CorrectionInfo correction) {
        boolean handled = super.commitCorrection(correction);
        flushIfIdle();
        return handled;
    }

    // A line break in committed text submits the input; text after it is committed afterwards.
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        int lineBreak = findLineBreak(text);
        if (lineBreak < 0) {
            boolean handled = super.commitText(text, newCursorPosition);
            flushIfIdle();
            return handled;
        }

        if (lineBreak > 0) {
            super.commitText(text.subSequence(0, lineBreak), newCursorPosition);
        }

        submitInput();
        int next = lineBreak + 1;
        // A "\r\n" pair counts as one break; for "ab\r\ncd" it commits "ab", submits, skips to
        // index 4 and commits "cd".
        if (next < text.length() && text.charAt(lineBreak) == '\r'
                && text.charAt(next) == '\n') {
            ++next;
        }

        if (next < text.length()) {
            // Recursion handles any further breaks in the remainder.
            return commitText(text.subSequence(next, text.length()), newCursorPosition);
        }

        return true;
    }

    /**
     * Lengths count chars. The range after the selection is removed first so start offsets stay
     * valid, and the selection itself survives. Example: "hello" with caret 3 and (2,1) removes
     * index 3, then indices 1 to 3, leaving "ho" with the caret at 1.
     */
    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (beforeLength < 0 || afterLength < 0) {
            return false;
        }

        int start = selectionStartClamped();
        int end = selectionEndClamped();
        int deleteEnd = Math.min(editBuffer.length(), end + afterLength);
        int deleteStart = Math.max(0, start - beforeLength);
        if (deleteEnd > end) {
            editBuffer.delete(end, deleteEnd);
        }

        if (deleteStart < start) {
            editBuffer.delete(deleteStart, start);
        }

        Selection.setSelection(editBuffer, clampToText(deleteStart));
        flushIfIdle();
        return true;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        if (beforeLength < 0 || afterLength < 0) {
            return false;
        }

        int start = selectionStartClamped();
        int end = selectionEndClamped();
        int deleteStart = start;

        // Steps back one code point at a time, taking a low surrogate preceded by a high surrogate
        // as a single step of two chars.
        for (int i = 0; i < beforeLength && deleteStart > 0; ++i) {
            int offset = deleteStart - 1;
            if (offset > 0 && Character.isLowSurrogate(editBuffer.charAt(offset))
                    && Character.isHighSurrogate(editBuffer.charAt(deleteStart - 2))) {
                deleteStart -= 2;
            } else {
                deleteStart = offset;
            }
        }

        int deleteEnd = end;
        // Steps forward, taking a high surrogate at deleteEnd followed by a low surrogate as one
        // code point.
        for (int i = 0; i < afterLength && deleteEnd < editBuffer.length(); ++i) {
            int offset = deleteEnd + 1;
            if (offset < editBuffer.length() && Character.isLowSurrogate(editBuffer.charAt(offset))
                    && Character.isHighSurrogate(editBuffer.charAt(deleteEnd))) {
                deleteEnd += 2;
            } else {
                deleteEnd = offset;
            }
        }

        if (deleteEnd > end) {
            editBuffer.delete(end, deleteEnd);
        }

        if (deleteStart < start) {
            editBuffer.delete(deleteStart, start);
        }

        Selection.setSelection(editBuffer, clampToText(deleteStart));
        flushIfIdle();
        return true;
    }

    /**
     * Decrements without going below zero and syncs when the outermost batch ends; returns true
     * while still nested.
     */
    @Override
    public boolean endBatchEdit() {
        if (batchDepth > 0) {
            --batchDepth;
        }

        if (batchDepth == 0) {
            flushIfIdle();
        }

        return batchDepth > 0;
    }

    @Override
    public boolean finishComposingText() {
        boolean handled = super.finishComposingText();
        flushIfIdle();
        return handled;
    }

    @Override
    public Editable getEditable() {
        return editBuffer;
    }

    /**
     * The monitor flag registers the request token for later updates; the text is returned either
     * way.
     */
    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        if (request == null) {
            return null;
        }

        if ((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) {
            extractRequested = true;
            extractToken = request.token;
        }

        return buildExtractedText();
    }

    /**
     * The four listed actions submit and report handled whatever submitInput returns; other
     * actions, or an inactive chat, go to the base class.
     */
    @Override
    public boolean performEditorAction(int editorAction) {
        if (!view.isChatInputActive()) {
            return super.performEditorAction(editorAction);
        }

        switch (editorAction) {
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_UNSPECIFIED:
                submitInput();
                return true;
            default:
                return super.performEditorAction(editorAction);
        }
    }

    /**
     * Enter and delete keys are consumed on both down and up but act only on down; printable keys
     * replace the selection, and keys with no Unicode char go to the base class.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }

        if (!view.isChatInputActive()) {
            return super.sendKeyEvent(event);
        }

        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (keyDown) {
                submitInput();
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            if (keyDown) {
                deleteSelectionOrChar(keyCode == KeyEvent.KEYCODE_DEL);
            }

            return true;
        } else {
            int unicodeChar = event.getUnicodeChar();
            if (unicodeChar == 0) {
                return super.sendKeyEvent(event);
            }

            if (keyDown) {
                replaceSelection(String.valueOf((char) unicodeChar));
            }

            return true;
        }
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        boolean handled = super.setComposingRegion(start, end);
        flushIfIdle();
        return handled;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        boolean handled = super.setComposingText(text, newCursorPosition);
        flushIfIdle();
        return handled;
    }

    @Override
    public boolean setSelection(int start, int end) {
        boolean handled = super.setSelection(start, end);
        flushIfIdle();
        return handled;
    }
}
