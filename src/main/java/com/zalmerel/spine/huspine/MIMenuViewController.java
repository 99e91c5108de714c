/*
 * Singleton behind the account screen. showUsers puts the sign-in view into a navigation view
 * inside a dialog and remembers the Activity that showProgress later uses. dismissUsers and
 * hideProgress act only on dialogs already made. showWeb opens a page in its own dialog and
 * watches its navigations for the result address, whose json query parameter becomes the map
 * handed to the MIWebListener.
 */
package com.zalmerel.spine.huspine;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalmerel.spine.huvendor.MIModelController;
import com.zalmerel.spine.huvendor.MIUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Holds the account screen's dialogs and the listener that gets the signed-in account. */
@SuppressWarnings("deprecation")
class MIMenuViewController {
    private static final MIMenuViewController instance = new MIMenuViewController();
    /**
     * Package-visible so that HUSpine.showUsers can set it directly.
     */
    HUUserListener huUserListener;
    private Activity activity;
    private Dialog usersDialog;
    private ProgressDialog progress;

    public static MIMenuViewController sharedManager() {
        return instance;
    }

    /** Shows the account screen in a dialog, signing in first. */
    public void showUsers(Activity activity) {
        this.activity = activity;
        MISignUpInView signUpInView = new MISignUpInView(activity);
        signUpInView.toggleView();
        MINavigationView navigationView = new MINavigationView(activity);
        navigationView.pushView(signUpInView);
        // Each call makes a new dialog, and dismissUsers reaches only the most recent one.
        usersDialog = new Dialog(activity);
        usersDialog.setContentView(navigationView);
        usersDialog.show();
    }

    public void dismissUsers() {
        if (usersDialog != null) {
            usersDialog.dismiss();
        }
    }

    public void showProgress() {
        // Needs showUsers to have run, since that is where activity is set.
        progress = ProgressDialog.show(activity, null, MIUtils.translateMessage("Loading..."));
    }

    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Opens params' url in a web dialog. The server ends there by sending the browser to
     * /i/facebook/result/?json=ANSWER; the listener then gets {"result": ANSWER}.
     */
    public void showWeb(Activity context, final MIWebListener listener, Map<String, String> params) {
        final Dialog dialog = new Dialog(context);
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every ordinary page itself.
                if (!url.contains("/i/facebook/result/")) {
                    return false;
                }
                dialog.dismiss();
                try {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    // Example: ".../i/facebook/result/?json={"uid":"7"}" gives
                    // {"result":{"uid":"7"}}; a missing or malformed json parameter throws and
                    // ends in onFailure with the url.
                    result.put("result", MIModelController.toMap(new JSONObject(Uri.parse(url).getQueryParameter("json"))));
                    listener.onSuccess(result);
                } catch (Exception e) {
                    listener.onFailure(url);
                }
                // True stops the WebView from loading the result address itself, after the dialog
                // is already closed.
                return true;
            }
        });
        webView.loadUrl(params.get("url"));
        dialog.setContentView(webView);
        dialog.show();
    }
}
