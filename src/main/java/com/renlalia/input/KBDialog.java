/*
 * Captures soft-keyboard input with a transparent, undrawn EditText in a bottom-anchored dialog
 * and reports it to a KBInputListener. The EditText supplies a custom input connection that keeps
 * composing text in its own buffer and forwards commit and composing calls to the listener. Input
 * ends through the action button, the back key, an outside touch, a cancel or a plain dismiss.
 * Each ending reports completion once, because the textCompleted flag stops dismiss from reporting
 * a second, canceled completion.
 */
package com.renlalia.input;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

public class KBDialog extends Dialog {
	/**
	 * Created in non-full-editor mode, so committed text is passed on to the target view as key
	 * events, while composing text stays in mEditable.
	 */
	public class EditableInputConnection extends BaseInputConnection {		
		public String mText = new String();
		private SpannableStringBuilder mEditable = (SpannableStringBuilder)Editable.Factory.getInstance().newEditable("");
		public EditableInputConnection(View targetView) {
			super(targetView, false);
		}

		@Override
		public Editable getEditable() {
			return mEditable;
		}
		
		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			// The base class runs first so the buffers are updated before the listener reads
			// composing text.
			boolean result = super.commitText(text, newCursorPosition);
			KBDialog.this.listener.onTextCommit(text, newCursorPosition);
			return result;
		}
		
		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			boolean result = super.setComposingText(text, newCursorPosition);
			KBDialog.this.listener.onTextComposing(text, newCursorPosition);
			return result;
		}
	}
	
	/**
	 * The visible text field the IME types into; it is the dialog's only content.
	 */
	private class KBView extends EditText implements TextView.OnEditorActionListener {
		public KBView(Context context) {
			super(context);
			
			setOnEditorActionListener(this);
		}
		
		@Override
		public boolean onCheckIsTextEditor() {
			return true;
		}
		
		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			// Plain text with no suggestions, no extract or fullscreen UI so the keyboard leaves
			// the view below visible, and Done as the action button.
			outAttrs.actionLabel = null;
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
			// One connection is kept across calls, so AndroidKeyboard always reads and edits the
			// same buffer.
			if (KBDialog.this.mEii == null) {
				KBDialog.this.mEii = new EditableInputConnection( this );
			}
			
			// A cancel reports a close without completion; textCompleted stays false, so the
			// dismiss that follows also reports onTextCompleted(false).
			KBDialog.this.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					KBDialog.this.listener.onCloseDialog(false);
				}
			});
			
			return KBDialog.this.mEii;
		}
		
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	        // Back is taken before the IME sees it and ends input as not confirmed, rather than
	        // only hiding the keyboard.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	KBDialog.this.onTextCompleted(false);
	            return true;
	        }
			return super.onKeyPreIme(keyCode, event);
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    // the soft keyboard's action button reports no key event
		    if(event == null || event.getAction()==KeyEvent.ACTION_UP) {
		    	// Only the key-up of a key event counts, so a hardware Enter does not complete
		    	// twice.
		    	KBDialog.this.onTextCompleted(true);
	        }
			return true;
		}
	}

	private final KBView     kbView;
	private final KBInputListener listener;

	/**
	 * Set before the dismiss in onTextCompleted so dismiss does not report a canceled completion
	 * first.
	 */
	private boolean textCompleted = false;
	/**
	 * Editable InputConnection
	 */
	public EditableInputConnection mEii;

	/**
	 * constructor
	 * 
	 * @param context
	 * @param listener
	 */
	public KBDialog( Context context, KBInputListener listener ) {
		super(context);
		super.getWindow().setGravity( Gravity.BOTTOM);
		// A window feature must be requested before setContentView, which runs below.
		super.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.setCanceledOnTouchOutside(true);

		// let touches outside reach the window behind and be reported as outside touches
		super.getWindow().setFlags(
				LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// Needed for the ACTION_OUTSIDE events handled in onTouchEvent.
		super.getWindow().setFlags(
				LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		// Asks for the soft keyboard to be shown when the dialog window gets focus.
		super.getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		super.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		this.listener = listener;
		kbView = new KBView( context );
		// The listener also watches the EditText's text; onStop removes it again.
		kbView.addTextChangedListener(this.listener);
		super.setContentView(kbView);

		// create the view and support touch and focus event, totally transparent
		kbView.setFocusableInTouchMode(true);
		kbView.setWillNotDraw(true);
		kbView.setCursorVisible(false);
		kbView.setAlpha(0f);
		
		// below Android 7.0
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			super.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}

	@Override
	public void show() {
		// Focus is requested only after the window is showing.
		super.show();

		// get focus to launch onCreateInputConnection and display soft keyboard
		kbView.requestFocus();
	}
	
	@Override
	public void dismiss() {
    	// Any close that did not go through onTextCompleted is reported as completion without the
    	// action button.
    	if (textCompleted == false) {
    		listener.onTextCompleted(false);
    	}
		
		super.dismiss();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside the dialog ends input as if the action button were pressed.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			this.onTextCompleted(true);
			return true;
		}
		
		return super.onTouchEvent(event);
	}

	@Override
	protected void onStop() {
		// Stops text reports once the dialog is no longer shown.
		super.onStop();

		// clear listener
		kbView.removeTextChangedListener(listener);
	}
	
	/**
	 * Dismisses first and then notifies the listener, so by the time these callbacks run the
	 * dialog is no longer showing.
	 */
	private void onTextCompleted(boolean wasActionButtonPressed) {
    	textCompleted = true;
    	
		this.dismiss();
        listener.onTextCompleted(wasActionButtonPressed);
        listener.onCloseDialog(wasActionButtonPressed);
	}
}
