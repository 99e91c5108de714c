/*
 * Walks the account screen through two rounds on one activity and server, first in sign-up mode
 * and then in sign-in mode, using the email and password from system properties or their defaults.
 * Each round fills all three fields, presses submit and waits for either a new toast or a
 * question. A question is answered yes, submit is pressed again, and the test waits for the toast.
 * The toast and the listener's maps are printed, not checked.
 */
package com.zalmerel.spine.huspine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.ralbefen.pub.dbe.R;

import org.junit.Test;
import org.maifagame.game.AppTestBase;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Spine SDK's example: opens the account screen on the game's Activity against the server
 * stand-in, signs up and then signs in with -Demail and -Dpassword, accepting the consent that
 * the server asks for, and prints the toasts and what the listener got.
 */
public class SpineExample extends AppTestBase {
    @Test
    public void signUpThenSignIn() throws Exception {
        String email = System.getProperty("email", "player@games.example");
        String password = System.getProperty("password", "secret1");
        start();
        for (boolean signUp : new boolean[] {true, false}) {
            System.out.println(signUp ? "== sign up" : "== sign in");
            HUSpine.showUsers(activity, user -> System.out.println("listener got " + user));
            Dialog screen = ShadowDialog.getLatestDialog();
            if (signUp) {
                screen.findViewById(R.id.mispine_toggle_button).performClick();
            }
            ((EditText) screen.findViewById(R.id.mispine_email)).setText(email);
            ((EditText) screen.findViewById(R.id.mispine_password)).setText(password);
            ((EditText) screen.findViewById(R.id.mispine_confirm_password)).setText(password);
            // Counting toasts before the click lets the wait tell a new toast from one left over
            // from the previous round.
            int toasts = ShadowToast.shownToastCount();
            screen.findViewById(R.id.mispine_submit_button).performClick();
            // Ends on whichever comes first; waitFor fails the run after about five seconds if
            // neither happens.
            waitFor(() -> ShadowToast.shownToastCount() > toasts || question() != null);
            if (question() != null) {
                System.out.println("asked: " + shadowOf(question()).getMessage() + " YES");
                question().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                screen.findViewById(R.id.mispine_submit_button).performClick();
                waitFor(() -> ShadowToast.shownToastCount() > toasts);
            }
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static AlertDialog question() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Counts only a question that is still on screen; ProgressDialog extends AlertDialog, so
        // the progress shown during a request is left out.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }
}
