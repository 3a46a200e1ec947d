/*
 * Connects the soft keyboard to a remote session. Committed and composing text is typed out
 * through WrappedKeyEvent, deletions go to the subclass's deleteChar, and key events are routed by
 * scan code, key code and meta state. Composing text is sent to the session as soon as it arrives
 * and is also kept in the base class's local editable, with is_composing marking that state.
 * Before the next composing update or commit, the session gets one deleteChar per character in
 * that editable, which undoes the previous draft.
 */
package com.welletro.pocketcloudfree.session;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.keyboard.Scancodes;
import com.welletro.pocketcloudfree.keyboard.WrappedKeyEvent;

public abstract class SessionInputConnection extends BaseInputConnection implements
        InputConnection, Scancodes {

    /**
     * Set from the base class's result in setComposingText, and reset by commits,
     * finishComposingText and the touch listener.
     */
    protected volatile boolean is_composing = false;
    public AbstractSessionActivity activity;

    public SessionInputConnection(final AbstractSessionActivity activity, View targetView,
            boolean fullEditor) {
        super(targetView, fullEditor);
        this.activity = activity;

        targetView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // A touch during composition restarts input so the keyboard drops its draft;
                // returning false leaves the touch to the view's own handling.
                if (is_composing) {
                    LogWrapper.i("restarting input due to touch");
                    activity.getImm().restartInput(activity.getSessionDrawingView());
                    is_composing = false;
                }
                return false;
            }

        });
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        LogWrapper.v("Composing text: " + text);
        // Order matters: _commitText deletes the previous draft, counted from the editable, before
        // super replaces that draft. Going from "ca" to "cat" sends two deletes, then "cat", and
        // leaves "cat" in the editable.
        _commitText(text);
        is_composing = super.setComposingText(text, newCursorPosition);
        LogWrapper.v("Still composing? " + is_composing);
        return is_composing;
    }

    protected void clearSessionBuffer(CharSequence text) {
        if (is_composing && text != null) {
            // delete the composing characters already sent to the session
            int strip = getEditable().length();
            LogWrapper.i("Deleting " + strip + " composing characters.");
            while (strip > 0) {
                LogWrapper.v("deleting character in session.");
                deleteChar();
                strip--;
                LogWrapper.v("Character deleted.");
            }
        } else if (is_composing && text == null) {
            LogWrapper.d("Flushing local buffer only (will not delete previously buffer)");
            getEditable().clear();
            is_composing = false;
        } else {
            LogWrapper.v("no composing buffer to clear");
        }
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        LogWrapper.d("clear buffer before commitText()");
        // The draft was already typed out, so it is deleted from the session before the committed
        // text takes its place.
        clearSessionBuffer(text);
        is_composing = false;
        LogWrapper.d("committing text to session: " + text);
        return super.commitText(text, newCursorPosition);
    }

    protected synchronized void _commitText(CharSequence text) {

        if (is_composing) {
            LogWrapper.w("User was composing text, clearing buffer.");
            LogWrapper.i("setComposingText: " + text);

            clearSessionBuffer(text);

        }

        // Null or empty text sends nothing, and a failed send is only logged, not reported to the
        // caller.
        if (text != null && text.length() != 0) {
            WrappedKeyEvent wke = new WrappedKeyEvent(text.toString());
            if (wke.execute(activity)) {
                LogWrapper.v("Done sending text (" + text + ")");
            } else {
                LogWrapper.e("Failed to send text (" + text + ")");
            }
        } else {
            LogWrapper.e("Invalid text!");
        }
    }

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength) {
        LogWrapper.i("(surrounding text) Deleting " + leftLength + " characters.");
        // Only text to the left is deleted, one deleteChar per character; a zero or negative
        // leftLength deletes nothing, and the result is always true.
        if (rightLength > 0) {
            LogWrapper.w("Attempting to delete characters to the right, action unhandled.");
        }
        for (int i = 0; i < leftLength; i++)
            deleteChar();
        return true;
    }

    /**
     * Implemented by subclasses to remove one character in the session; it is called once per
     * character to delete.
     */
    protected abstract void deleteChar();

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Events with a hardware scan code go to the base class unchanged; key code 0 events carry
        // their text in getCharacters and are typed as text; a left Shift (key code 59) from the
        // virtual device id -1 is swallowed.
        if (event.getScanCode() != 0) {
            return super.sendKeyEvent(event);
        } else if (event.getKeyCode() == 0) {
            LogWrapper.v("unknown: " + event.toString());
            LogWrapper.v("unknown: chacters='" + event.getCharacters() + "'");
            _commitText(event.getCharacters());
            return true;
        } else if (event.getKeyCode() == 59 && event.getDeviceId() == -1) {
            LogWrapper.v("Ignoring shift event to prevent sticky keys notification on windows");
            return true;
        } else {
            // function keys without meta state are sent directly as scancodes
            int scanCode = SessionKeyMap.getFunctionKey(event.getKeyCode());
            // The event's action becomes the down (0) or up (1) flag. A zero result, or any
            // non-negative code with meta keys held, keeps the draft in the session, drops the
            // local copy and sends the whole event through WrappedKeyEvent; a negative result is
            // swallowed and reported as handled.
            if (scanCode > 0 && event.getMetaState() == 0) {
                LogWrapper.d("Hijacked functional key");
                activity.handleScancode(event.getAction(), scanCode);
            } else if (scanCode >= 0) {
                LogWrapper.d("well-known state: " + event.toString());
                LogWrapper.d("well-known state: is composing? " + is_composing);
                clearSessionBuffer(null);
                LogWrapper.d("well-known meta state: " + event.getMetaState());
                WrappedKeyEvent wke = new WrappedKeyEvent(event);
                return wke.execute(activity);
            }
            return true;
        }
    }

    /**
     * These overrides only log and delegate to the base class.
     */
    public boolean endBatchEdit() {
        LogWrapper.v("Batch mode ended.");
        return super.endBatchEdit();
    }

    public boolean clearMetaKeyStates(int states) {
        LogWrapper.v("clearMetaKeyStates(" + states + ")");
        return super.clearMetaKeyStates(states);
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        LogWrapper.v("commitCompletion(" + text.toString() + ")");
        return super.commitCompletion(text);
    }

    public boolean finishComposingText() {
        LogWrapper.v("Editor complete, suggesting keyboard may have been dismissed.");
        // Keeps whatever was already typed in the session and clears only the local draft.
        clearSessionBuffer(null);
        is_composing = false;
        return super.finishComposingText();
    }

    /**
     * This editable is the local draft that clearSessionBuffer counts and clears.
     */
    public Editable getEditable() {
        LogWrapper.v("getEditable() - ignore this");
        return super.getEditable();
    }

    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        LogWrapper.v("getExtractedText(), flags: " + flags);
        return super.getExtractedText(request, flags);
    }

    @Override
    public CharSequence getTextAfterCursor(int length, int flags) {
        LogWrapper.v("getTextAfterCursor(" + length + "," + flags + ")");
        return super.getTextAfterCursor(length, flags);
    }

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        LogWrapper.v("getTextBeforeCursor(" + length + "," + flags + ")");
        return super.getTextBeforeCursor(length, flags);
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        LogWrapper.v("performEditorAction(" + actionCode + ")");
        return super.performEditorAction(actionCode);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return super.performPrivateCommand(action, data);
    }

    @Override
    public boolean setSelection(int start, int end) {
        LogWrapper.v("setSelection(" + start + "," + end + ")");
        return super.setSelection(start, end);
    }

}
