/*
 * Plays the game scripts' side of AndroidKeyboard and types through the input connection of the
 * dialog's text field, as a soft keyboard would. open shows a dialog with an EditText; the example
 * focuses its window, connects to it and shrinks the game's window to mimic the keyboard showing.
 * Text is committed and composed, replaced from the script side, finished with the action button,
 * and then close is tried after done, while open, and with nothing open. Each idle() lets the
 * plugin's posted work run before its static getters are read.
 */
package com.renlalia.input;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.renlalia.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Does the game scripts' part for text input, and types as the soft keyboard would through the
 * dialog's input connection. The Unity stand-in prints each UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidKeyboard.open("Keyboard");
        idle();
        // The field is taken from the newest dialog's focused view, so open must have shown its
        // dialog by now.
        EditText view = (EditText) ShadowDialog.getLatestDialog().getCurrentFocus();
        // the window manager gives the shown dialog focus; the keyboard connects to its view
        ((ShadowViewRootImpl) Shadow.extract(view.getViewRootImpl())).callWindowFocusChanged(true);
        // The connection is what a keyboard writes through; commits and composing text go to this
        // field.
        InputConnection ic = view.onCreateInputConnection(new EditorInfo());
        // the soft keyboard shows: the game's window is laid out again
        View decor = activity.getWindow().getDecorView();
        // Taking 700 px off the bottom shrinks the laid-out window; for a decor 1920 px high, the
        // new bottom is 1220.
        decor.layout(0, 0, decor.getWidth(), decor.getHeight() - 700);
        print();
        ic.commitText("Hello", 1);
        idle();
        // Composing text is shown but not yet committed; the commit of " world" next replaces it,
        // so the field holds "Hello world" rather than "Hello wor world".
        ic.setComposingText(" wor", 1);
        idle();
        System.out.println("getComposingText: " + AndroidKeyboard.getComposingText());
        ic.commitText(" world", 1);
        idle();
        print();
        // Sets the text from the script side while the field is still open, before more is typed.
        AndroidKeyboard.setText("Hi");
        System.out.println("setText Hi -> getComposingText: " + AndroidKeyboard.getComposingText());
        ic.commitText("!", 1);
        idle();
        System.out.println("-- action button");
        // Fires the field's editor action as the keyboard's Done key would, which is what makes
        // isDone change.
        view.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        print();
        // Sends Robolectric's captured Log output to standard output so the plugin's log lines
        // appear among the prints.
        ShadowLog.stream = System.out; // the plug-in's log shows a close being ignored
        System.out.println("-- close after input is done");
        AndroidKeyboard.close();
        idle();
        System.out.println("-- open, then close while open");
        AndroidKeyboard.open("Keyboard");
        idle();
        AndroidKeyboard.close();
        idle();
        print();
        System.out.println("-- close with nothing open");
        // Called with no dialog open, so what prints shows how close acts with nothing to close.
        AndroidKeyboard.close();
        idle();
    }

    private static void print() {
        System.out.println("getText: " + AndroidKeyboard.getText() + ", isDone " + AndroidKeyboard.isDone()
                + ", isCanceled " + AndroidKeyboard.isCanceled() + ", isVisible " + AndroidKeyboard.isVisible());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
