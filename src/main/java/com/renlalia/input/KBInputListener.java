/*
 * Extends TextWatcher so that one listener receives both the edited view's text changes and
 * KBDialog's input-connection events; the boolean arguments tell whether the action button ended
 * input.
 */
package com.renlalia.input;

import android.text.TextWatcher;

/**
 * What KBDialog reports to its owner: the view's text changes, and the input connection's
 * composing and committed text, the end of input and the dialog's close.
 */
public interface KBInputListener extends TextWatcher {
	void onTextCompleted(boolean wasActionButtonPressed);
	void onTextComposing(CharSequence composingText, int newCursorPosition);
	void onTextCommit(CharSequence commitText, int newCursorPosition);
	void onCloseDialog(boolean wasActionButtonPressed);
}
