/*
 * Drives the account screen that HUSpine.showUsers opens against the SpineServer started by
 * AppTestBase.start(), working only through the screen's own views. It checks the toasts, the
 * field errors, the questions asked, the maps handed to the listener and what MIStorage kept. Each
 * test gets a fresh activity and server, with the screen in sign-in mode. The helpers fill the
 * three fields and press submit, and waitFor idles the main looper until the server's answer has
 * been handled. Tests that must not be asked a question first call consented() before any submit.
 */
package com.zalmerel.spine.huspine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralbefen.pub.dbe.R;
import com.zalmerel.spine.huvendor.MIStorage;
import com.zalmerel.spine.huvendor.MIUtils;

import org.junit.Before;
import org.junit.Test;
import org.maifagame.game.AppTestBase;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MISignUpInViewTest extends AppTestBase {
    /**
     * Every map the screen hands to the listener, in order; tests compare its size to know that a
     * sign-up or sign-in has finished.
     */
    private final List<Map> users = new ArrayList<Map>();
    /**
     * The newest dialog right after the last open(); a later open() replaces it, so find() only
     * searches the latest screen.
     */
    private Dialog screen;

    @Before
    public void setUp() throws Exception {
        start();
        // start() must come first, since showUsers needs the activity that start() builds.
        open();
    }

    /** Opens the account screen, in sign-in mode. */
    private void open() {
        HUSpine.showUsers(activity, users::add);
        // Taken straight after showUsers, the newest dialog is the account screen itself, before
        // any progress or question can appear.
        screen = ShadowDialog.getLatestDialog();
    }

    private View find(int id) {
        return screen.findViewById(id);
    }

    /**
     * Sets all three fields even in sign-in mode, where confirm may be hidden, and then clicks
     * submit. The field checks run on the click, so their errors can be read right after this
     * returns.
     */
    private void submit(String email, String password, String confirm) {
        ((EditText) find(R.id.mispine_email)).setText(email);
        ((EditText) find(R.id.mispine_password)).setText(password);
        ((EditText) find(R.id.mispine_confirm_password)).setText(confirm);
        find(R.id.mispine_submit_button).performClick();
    }

    private void consented() {
        // Puts the privilege flag straight into MIStorage, so that a submit proceeds without the
        // screen's question; it must run before the submit that relies on it.
        MIStorage.sharedManager().storage.put("privilege", true);
    }

    private void signUp(String email, String password) throws Exception {
        int before = users.size();
        // Switches away from the sign-in mode in which open() leaves the screen, so signUp must
        // run on a freshly opened screen.
        find(R.id.mispine_toggle_button).performClick();
        submit(email, password, password);
        // Done once the listener has one user more than before; otherwise waitFor fails after
        // about five seconds.
        waitFor(() -> users.size() > before);
    }

    /** The latest question, once the progress is gone. */
    private AlertDialog alert() throws Exception {
        // ProgressDialog extends AlertDialog, so without the second check the progress shown while
        // a request runs would pass as the question.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickYes() throws Exception {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInKeepsTheAccountAndHandsItToTheListener() throws Exception {
        consented();
        signUp("bob@games.example", "secret1");
        // Kept so the test can show that signing in stores a different value under currentPassword
        // than signing up did.
        Object signedUp = MIStorage.sharedManager().storage.get("currentPassword");
        open();
        submit("bob@games.example", "secret1", "");
        waitFor(() -> users.size() == 2);
        // The stored value changes between a sign-up and a sign-in with the same password, so it
        // is not a function of the password alone.
        assertNotEquals(signedUp, MIStorage.sharedManager().storage.get("currentPassword"));
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
        // A successful sign-in closes the account screen.
        assertFalse(screen.isShowing());
        Map user = users.get(1);
        // The verifier must equal MIUtils.verify of the account's uid and ts, the two values that
        // SpineServer's newAccount() puts in every account.
        assertEquals(MIUtils.verify((String) user.get("uid"), (String) user.get("ts")), user.get("verifier"));
        assertEquals(true, user.get("secure"));
        // The two checks below pass only if setContext restores the account id and the local
        // account list from somewhere outside the map that was just cleared.
        MIStorage.sharedManager().storage.clear();
        MIStorage.sharedManager().context = null;
        MIStorage.sharedManager().setContext(activity);
        assertEquals(user.get("uid"), MIStorage.sharedManager().storage.get("currentAccountId"));
        assertTrue(((Map) MIStorage.sharedManager().storage.get("localAccounts")).containsKey(user.get("uid")));
    }

    @Test
    public void signUpAsksForConsentThenCreatesTheAccount() throws Exception {
        // There is no consented() here, so the first submit ends in the question; after the yes,
        // submit is pressed again to send the sign-up.
        find(R.id.mispine_toggle_button).performClick();
        submit("ann@games.example", "secret1", "secret1");
        clickYes();
        find(R.id.mispine_submit_button).performClick();
        waitFor(() -> users.size() == 1);
        assertEquals("Signed up", ShadowToast.getTextOfLatestToast());
        assertEquals("ann@games.example", MIStorage.sharedManager().storage.get("currentEmail"));
        // The stored password must differ from the plain MD5 of the typed one.
        assertNotEquals(MIUtils.md5("secret1".getBytes()), MIStorage.sharedManager().storage.get("currentPassword"));
    }

    @Test
    public void theFormsChecksStopTheSubmit() {
        submit("", "", "");
        assertEquals("This field is required", ((EditText) find(R.id.mispine_email)).getError().toString());
        assertEquals("This field is required", ((EditText) find(R.id.mispine_password)).getError().toString());
        // An email with no at sign is invalid and a five-character password is too short; the
        // seven-character passwords used elsewhere pass.
        submit("bob", "12345", "");
        assertEquals("This email address is invalid", ((EditText) find(R.id.mispine_email)).getError().toString());
        assertEquals("This password is too short", ((EditText) find(R.id.mispine_password)).getError().toString());
        find(R.id.mispine_toggle_button).performClick();
        // In sign-up mode a valid email clears its error, and a confirm that differs from the
        // password is reported on the confirm field.
        submit("bob@games.example", "secret1", "secret2");
        assertNull(((EditText) find(R.id.mispine_email)).getError());
        assertEquals("The passwords do not match", ((EditText) find(R.id.mispine_confirm_password)).getError().toString());
        // The screen is still the newest dialog, so the failed checks opened no progress and no
        // question.
        assertSame(screen, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theServersAnswersAreHandled() throws Exception {
        consented();
        submit("new@games.example", "secret1", "");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This email is not registered yet", ShadowToast.getTextOfLatestToast());
        // After that answer the screen shows the confirm field and focuses it, so the next submit
        // signs up without the toggle.
        assertEquals(View.VISIBLE, find(R.id.mispine_confirm_password).getVisibility());
        assertTrue(find(R.id.mispine_confirm_password).isFocused());

        submit("bob@games.example", "secret1", "secret1");
        waitFor(() -> users.size() == 1);
        open();
        submit("bob@games.example", "wrong12", "");
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));

        // A second email signed up on this device, which is still bound to the first account,
        // brings the unbind question; yes leads to the new account and a second entry in
        // localAccounts.
        find(R.id.mispine_toggle_button).performClick();
        submit("eve@games.example", "secret2", "secret2");
        assertEquals("This device is bound to another account. Unbind it?", shadowOf(alert()).getMessage().toString());
        clickYes();
        waitFor(() -> users.size() == 2);
        assertEquals("Signed up", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((Map) MIStorage.sharedManager().storage.get("localAccounts")).size());

        // Once the server is stopped, the next sign-in can only fail to connect. Setting the field
        // to null keeps stopServer() from stopping the server again.
        server.stop();
        server = null;
        open();
        submit("bob@games.example", "secret1", "");
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    @Test
    public void theEmailIsCompletedWithTheDomains() throws Exception {
        ListAdapter adapter = ((android.widget.AutoCompleteTextView) find(R.id.mispine_email)).getAdapter();
        ((MIEmailAdapter) adapter).getFilter().filter("bob");
        // The bare name gets nine completions, the gmail one first.
        waitFor(() -> adapter.getCount() == 9);
        assertEquals("bob@gmail.com", adapter.getItem(0));
        ((MIEmailAdapter) adapter).getFilter().filter("bob@g");
        // With "bob@g", only the two completions whose domain starts with g remain, in the
        // adapter's order.
        waitFor(() -> adapter.getCount() == 2);
        assertEquals(Arrays.asList("bob@gmail.com", "bob@games.example"), Arrays.asList(adapter.getItem(0), adapter.getItem(1)));
    }

    @Test
    public void facebookSignInKeepsTheAccount() throws Exception {
        consented();
        find(R.id.mispine_facebook_button).performClick();
        WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's WebView loads no pages, so the test requests the loaded address itself.
        // Redirects stay off so that the 302 and its Location header can be read.
        HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        // Handing the result address to the WebViewClient is what signs in: the client returns
        // true and the listener gets the account.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, browser.getHeaderField("Location")));
        assertEquals(1, users.size());
        assertEquals("Signed in with Facebook", ShadowToast.getTextOfLatestToast());
        // The id is fb1 because this is the server's first account: facebook() names it "fb" plus
        // accounts.size() plus one, and the size is 0.
        assertEquals("fb1", MIStorage.sharedManager().storage.get("facebookId"));
        assertEquals(users.get(0).get("uid"), MIStorage.sharedManager().storage.get("currentAccountId"));
    }

    @Test
    public void helpOpensTheToolsViewInSignUpMode() {
        // The help button is hidden in sign-in mode and only shows after the toggle has switched
        // to sign-up mode.
        assertEquals(View.GONE, find(R.id.mispine_help_button).getVisibility());
        find(R.id.mispine_toggle_button).performClick();
        Button help = (Button) find(R.id.mispine_help_button);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(activity.getString(R.string.mispine_help_text),
                ((TextView) find(R.id.mispine_tools_text)).getText().toString());
    }
}
