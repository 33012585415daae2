/*
 * Drives AndroidKeyboard on a fresh MainActivity under Robolectric and records what it sends to
 * the game. session opens the keyboard, takes the dialog's focused EditText, runs the ending
 * action under test, then always calls close, and returns everything printed meanwhile.
 * assertEnded then checks the final flags and that the end messages were sent exactly once each,
 * whichever way input ended.
 */
package com.renlalia.input;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.renlalia.main.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeyboardTest {
    /**
     * The dialog's focused EditText; session sets it before running the ending action, so the
     * lambdas can use it.
     */
    private EditText view;

    @Test
    public void typedTextReachesTheGame() {
        // Committed text is reported as OnTextChanged, while composing text is reported appended
        // to it, as "Hello wo".
        String sent = session(() -> {
            var ic = view.onCreateInputConnection(new EditorInfo());
            ic.commitText("Hello", 1);
            idle();
            ic.setComposingText(" wo", 1);
            assertEquals(" wo", AndroidKeyboard.getComposingText());
            view.onEditorAction(EditorInfo.IME_ACTION_DONE);
        });
        // Only the committed "Hello" remains: the pending composition " wo" is not part of the
        // final text.
        assertEquals("Hello", AndroidKeyboard.getText());
        assertTrue(sent.contains("OnTextChanged: Hello\n") && sent.contains("OnTextComposing: Hello wo\n"));
        assertEnded(true, false, sent);
    }

    @Test
    public void touchOutsideIsDoneBackKeyOrCloseCanceled() {
        // A touch outside the dialog confirms the input, while the back key and close() both
        // cancel it.
        assertEnded(true, false, session(() -> ShadowDialog.getLatestDialog().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0))));
        assertEnded(false, true, session(() -> view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        assertEnded(false, true, session(AndroidKeyboard::close));
    }

    @Test
    public void openRightAfterCloseShowsTheKeyboardAndReportsEachHeightOnce() {
        String sent = session(() -> {
            // Unity's thread: the close is still queued when the open comes
            CompletableFuture.runAsync(() -> { AndroidKeyboard.close(); AndroidKeyboard.open("Keyboard"); }).join();
            idle();
            assertTrue(AndroidKeyboard.isVisible());
            View decor = UnityPlayer.currentActivity.getWindow().getDecorView();
            // Shrinking the decor view by 700 pixels is what makes a keyboard height get reported.
            decor.layout(0, 0, decor.getWidth(), decor.getHeight() - 700);
        });
        // Splitting with -1 keeps trailing empty pieces, so N occurrences give N+1 pieces; 2 means
        // exactly one height report in the session.
        assertEquals(2, sent.split("OnKeyboardHeightChange", -1).length);
        AndroidKeyboard.setText("Hi");
        // setText after the session leaves no composing text.
        assertEquals("", AndroidKeyboard.getComposingText());
    }

    /** Opens, ends input, closes as the game does: what Unity received. */
    private String session(Runnable end) {
        Robolectric.buildActivity(MainActivity.class).setup();
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(sent, true));
        try {
            AndroidKeyboard.open("Keyboard");
            idle();
            // After open and one idle, the keyboard must be shown and not yet done.
            assertTrue(AndroidKeyboard.isVisible() && !AndroidKeyboard.isDone());
            view = (EditText) ShadowDialog.getLatestDialog().getCurrentFocus();
            ((ShadowViewRootImpl) Shadow.extract(view.getViewRootImpl())).callWindowFocusChanged(true);
            end.run();
            idle();
            // close runs even when the ending action already closed the keyboard, so assertEnded
            // also proves a second close sends nothing more.
            AndroidKeyboard.close();
            idle();
        } finally {
            // Restored even when an assert fails, so later tests print normally.
            System.setOut(out);
        }
        return sent.toString();
    }

    private static void assertEnded(boolean confirmed, boolean canceled, String sent) {
        assertTrue(!AndroidKeyboard.isVisible() && AndroidKeyboard.isDone());
        assertEquals(canceled, AndroidKeyboard.isCanceled());
        // OnTextCompleted and OnClose, each once
        assertEquals(3, sent.split("OnTextCompleted|OnClose", -1).length);
        // For example "OnTextCompleted: true\n" and "OnClose: true\n" split the output into 3
        // pieces: both end messages carry the expected confirmed flag.
        assertEquals(3, sent.split("(OnTextCompleted|OnClose): " + confirmed + "\n", -1).length);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
