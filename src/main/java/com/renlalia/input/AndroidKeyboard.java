/*
 * Lets Unity drive a native soft-keyboard text input through static synchronized calls on one
 * shared instance. Opening and closing are posted to the UI thread, where a KBDialog is created or
 * dismissed, and every change is reported to Unity with UnitySendMessage to the game object passed
 * to open. The dialog calls back through KBInputListener, and those calls update the last text and
 * the action-button flag that isDone, isCanceled and getText read. The fields are shared between
 * the calling thread and the UI thread.
 */
package com.renlalia.input;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Editable;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class AndroidKeyboard implements KBInputListener {
	static final String logTag = "AndroidKeyboard";

	/**
	 * Set on each open and used as the target of every later message, including those from
	 * callbacks of an earlier dialog.
	 */
	private static String receiveGameObjectName;
	private static final AndroidKeyboard instance = new AndroidKeyboard();
	private KBDialog inputDialog = null;

	/**
	 * Holds the text last reported by the EditText watcher; reset to empty on each open.
	 */
	private String lastKnownInputText = "";
	/**
	 * True when input ended by the action button or an outside touch, false for back, cancel or a
	 * dismiss without completion.
	 */
	private boolean wasActionButtonPressed = false;
	/**
	 * Set when a close is posted and cleared when it runs, so an open called in between is not
	 * dropped by the visibility check.
	 */
	private boolean closePending = false;
	/**
	 * Kept so the next open can remove it before adding a new one.
	 */
	private View.OnLayoutChangeListener layoutListener = null;
	
	private AndroidKeyboard() { }
	
	public static synchronized void open(String receiveGameObjectName) {
		AndroidKeyboard.receiveGameObjectName = receiveGameObjectName;
		
		instance.doOpen();
	}
	
	public static synchronized void close() {
		instance.doClose();
	}
	
	/**
	 * Also true whenever no dialog is showing, including before the first open.
	 */
	public static synchronized boolean isDone() {
		return instance.doIsDone();
	}
	
	public static synchronized boolean isCanceled() {
		return instance.doIsCanceled();
	}
	
	public static synchronized boolean isVisible() {
		return instance.doIsVisible();
	}
	
	public static synchronized String getText() {
		return instance.doGetText();
	}
	
	/**
	 * Null and empty both become an empty string.
	 */
	public static synchronized void setText(String newText) {
		if (newText == null || newText.isEmpty() == true) {
			instance.doSetText("");
		}
		else {
			instance.doSetText(newText);
		}
	}
	
	public static synchronized String getComposingText() {
		return instance.doGetComposingText();
	}
	
	private Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
	
	/**
	 * The caller-thread check and the UI-thread check both ignore an open while a dialog is
	 * showing, so an open never creates a second dialog.
	 */
	private void doOpen() {
		// A posted close that has not run yet still leaves the dialog showing: the open is posted
		// after it, and the check on the UI thread decides.
		if (doIsVisible() == true && closePending == false) {
			// 이미 키보드가 떠있다. 무시한다.
			Log.d(logTag, "open() Already visible. Ignore.");
			return;
		}
		
		// Reset before posting, so getText and isDone read fresh values for this session even
		// before the dialog appears.
		wasActionButtonPressed = false;
		lastKnownInputText = "";
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (doIsVisible() == true) {
					// 이미 키보드가 떠있다. 무시한다.
					Log.d(logTag, "open() Already visible. Ignore.");
					return;
				}
				
				// This instance is the listener, so all text and completion callbacks of the
				// dialog come back here.
				inputDialog = new KBDialog(getActivity(),
						AndroidKeyboard.this);
				inputDialog.show();
				
				UnityPlayer.UnitySendMessage(receiveGameObjectName, "OnOpen", "");
				
				// Reports the visible window height only while the dialog is showing. The previous
				// open's listener is removed first, so each change is reported once.
				View decorView = getActivity().getWindow().getDecorView();
				decorView.removeOnLayoutChangeListener(layoutListener);
				layoutListener = new View.OnLayoutChangeListener() {
		            @Override
		            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		            	Rect visibleFrame = new Rect();
		                UnityPlayer.currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		                // Height of the visible window area, e.g. a frame from 0 to 1200 sends
		                // "1200"; it shrinks when the soft keyboard covers part of the window.
		                int visibleFrameHeight = visibleFrame.bottom - visibleFrame.top;
		                if (AndroidKeyboard.this.doIsVisible() == true) {
		                	UnityPlayer.UnitySendMessage(receiveGameObjectName, "OnKeyboardHeightChange", Integer.toString(visibleFrameHeight));
		                }
		            }
		        };
				decorView.addOnLayoutChangeListener(layoutListener);
			}
		});
	}
	
	private void doClose() {
		// Set on the calling thread before posting, so an open made before the runnable runs still
		// goes ahead.
		closePending = true;
		getActivity().runOnUiThread(new Runnable () {
			@Override
			public void run() {
				closePending = false;
				if (doIsVisible() == false) {
					// 이미 닫혀있는 상태. 무시한다.
					Log.d(logTag, "close() Already closed. Ignore.");
					return;
				}
				
				// The flag still holds its value from the last completion, so OnClose reports how
				// input ended.
				UnityPlayer.UnitySendMessage(receiveGameObjectName, "OnClose", Boolean.toString(wasActionButtonPressed));
				
				inputDialog.dismiss();
				inputDialog = null;
			}
		});
	}
	
	private boolean doIsVisible() {
		if (inputDialog == null) {
			return false;
		}
		
		return inputDialog.isShowing();
	}
	
	/**
	 * Not visible counts as done; while showing, done only after the action button completion.
	 */
	public boolean doIsDone() {
		if (doIsVisible() == false) {
			return true;
		}
		
		return wasActionButtonPressed;
	}
	
	/**
	 * Canceled means done without the action button, e.g. closed by the back key gives done true
	 * and canceled true.
	 */
	public boolean doIsCanceled() {
		if (doIsDone() == false) {
			return false;
		}
		
		return wasActionButtonPressed == false;
	}
	
	public String doGetText() {
		return lastKnownInputText;
	}
	
	/**
	 * Does nothing until an open dialog's input connection exists.
	 */
	public void doSetText(String newText) {
		// Acts on the input connection's own buffer, which holds uncommitted composing text.
		Editable editable = (inputDialog == null || inputDialog.mEii == null) ? null : inputDialog.mEii.getEditable();
		if (editable != null) {
			editable.clear();
			editable.append(newText);
		}
	}
	
	public String doGetComposingText() {
		Editable editable = (inputDialog == null || inputDialog.mEii == null) ? null : inputDialog.mEii.getEditable();
		if (editable != null) {
			return editable.toString();
		}
		else {
			return "";
		}
	}
	
	// KBInputListener
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Fed by the watcher on the dialog's EditText, which holds committed text only.
		lastKnownInputText = s.toString();
		UnityPlayer.UnitySendMessage(receiveGameObjectName, "OnTextChanged", lastKnownInputText);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onTextCompleted(boolean wasActionButtonPressed) {
        // Stored before notifying Unity so a poll of isDone or isCanceled made during the message
        // sees the final state.
        this.wasActionButtonPressed = wasActionButtonPressed;
        
        UnityPlayer.UnitySendMessage(receiveGameObjectName, "OnTextCompleted", Boolean.toString(wasActionButtonPressed));
	}

	@Override
	public void onTextComposing(CharSequence composingText, int newCursorPosition) {
		// Committed text plus the input connection's current composing text, giving the whole
		// in-progress string.
		UnityPlayer.UnitySendMessage(receiveGameObjectName, "OnTextComposing", lastKnownInputText + doGetComposingText());
	}

	@Override
	public void onTextCommit(CharSequence commitText, int newCursorPosition) {
		UnityPlayer.UnitySendMessage(receiveGameObjectName, "onTextCommit", lastKnownInputText + doGetComposingText());
	}

	@Override
	public void onCloseDialog(boolean wasActionButtonPressed) {
		// KBDialog calls this after each completion and on cancel, so Unity can get OnClose here
		// as well as from close().
		UnityPlayer.UnitySendMessage(receiveGameObjectName, "OnClose", Boolean.toString(wasActionButtonPressed));
	}
}
