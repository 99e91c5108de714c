/*
 * Static entry points the game calls. Each one first binds MIStorage to the Activity's application
 * context, so that requests, resources and saved state work, and then shows a dialog or sends a
 * request. globalInfo is copied into every order's parameters at checkout. askPrivilege's YES
 * stores the privilege flag, which MIModelController then adds to every later request.
 * launchProducts and launchCheckout answer their listeners on the main thread, through
 * MIModelController's handler.
 */
package com.zalmerel.spine.huspine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.vending.billing.util.PlayStore;
import com.android.vending.billing.util.SkuDetails;
import com.zalmerel.spine.huvendor.MIModelController;
import com.zalmerel.spine.huvendor.MIResultHandler;
import com.zalmerel.spine.huvendor.MIStorage;
import com.zalmerel.spine.huvendor.MIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Spine SDK's calls: the account screen, the consent, the products and the checkout. */
public class HUSpine {
    /**
     * Starts empty, so an order sent before setGlobalInfo carries only identifier and the common
     * parameters.
     */
    private static Map globalInfo = new HashMap();

    public static void setLogEnabled(boolean enabled) {
        MIModelController.logEnabled = enabled;
    }

    /** What every order carries: cp_order_id, rid and sid. */
    public static void setGlobalInfo(Map info) {
        // Keeps the caller's map itself rather than a copy, so later changes to that map reach the
        // next order.
        globalInfo = info;
    }

    /** Shows the account screen; the listener gets the account that signs in or signs up. */
    public static void showUsers(Activity activity, HUUserListener listener) {
        // Must run before the screen needs storage, translated strings or requests, all of which
        // read MIStorage's context.
        MIStorage.sharedManager().setContext(activity);
        // The singleton holds one listener, so a second showUsers call replaces the one set
        // earlier.
        MIMenuViewController.sharedManager().huUserListener = listener;
        MIMenuViewController.sharedManager().showUsers(activity);
    }

    /** Asks for the consent that the server wants first; YES keeps it for the later requests. */
    public static void askPrivilege(Activity activity, final DialogInterface.OnClickListener listener) {
        // Does not call setContext, so MIStorage must already hold a context from another call;
        // both translateMessage and save read it.
        new AlertDialog.Builder(activity)
                .setTitle(MIUtils.translateMessage("Alert"))
                .setMessage(activity.getString(MIUtils.getResourceIdByName(activity.getPackageName(), "string", "mispine_privilege")))
                .setNegativeButton(MIUtils.translateMessage("NO"), null)
                .setPositiveButton(MIUtils.translateMessage("YES"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saved before the listener runs, so a request started from the listener
                        // already carries privilege=1.
                        MIStorage.sharedManager().storage.put("privilege", true);
                        MIStorage.sharedManager().save();
                        if (listener != null) {
                            listener.onClick(dialog, id);
                        }
                    }
                })
                .show();
    }

    /** The server's products, each with the store's SkuDetails where the store lists it. */
    public static void launchProducts(Activity activity, final HUProductsListener listener) {
        MIStorage.sharedManager().setContext(activity);
        // The empty map means only the common parameters (device, app, lang, maybe privilege) are
        // posted.
        new MIModelController().request("/i/products/", new HashMap<String, String>(), new MIResultHandler() {
            @Override
            public void onSuccess(HashMap result, Throwable error) {
                List products = new ArrayList();
                // A missing "d" or "products" leaves the empty list, so the listener never gets
                // null.
                Map d = (Map) result.get("d");
                if (d != null && d.get("products") != null) {
                    products = (List) d.get("products");
                }
                for (Object product : products) {
                    // Looks up store details by each product's identifier and adds them into the
                    // server's own map in place; products the store doesn't list are left as they
                    // are.
                    SkuDetails details = PlayStore.details((String) ((Map) product).get("identifier"));
                    if (details != null) {
                        ((Map) product).put("SkuDetails", details);
                    }
                }
                // Runs on the main thread, because MIModelController posts its handler calls
                // there.
                listener.onGetProducts(products);
            }

            @Override
            public void onFailure(Object result, Throwable error) {
                // A network or parse failure looks the same to the listener as an empty catalogue.
                listener.onGetProducts(new ArrayList());
            }
        });
    }

    /** Buys the product in the store; a paid order goes with the global info to the server. */
    public static void launchCheckout(Activity activity, String identifier, final HUCheckoutListener listener) {
        MIStorage.sharedManager().setContext(activity);
        // Only a PAID answer goes on to the server; every other answer ends the checkout here
        // without a request.
        int answer = PlayStore.buy(identifier);
        if (answer == PlayStore.CANCELLED) {
            // Cancelling answers 405 and the server never hears of the attempt.
            listener.onFailure(null, new HUError(405, "Payment cancelled by the user"));
            return;
        }
        if (answer != PlayStore.PAID) {
            // Any other answer that is neither CANCELLED nor PAID becomes 402.
            listener.onFailure(null, new HUError(402, "Payment not completed"));
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // Keys and values pass through String.valueOf, so a null global value is sent as the text
        // "null".
        for (Object key : globalInfo.keySet()) {
            params.put(String.valueOf(key), String.valueOf(globalInfo.get(key)));
        }
        // Put after the global info, so identifier overrides a global key of the same name.
        params.put("identifier", identifier);
        new MIModelController().request("/i/orders/new/", params, new MIResultHandler() {
            @Override
            public void onSuccess(HashMap result, Throwable error) {
                // The server's status code decides the outcome: c=200 sends the whole answer map
                // to onSuccess, while c=409 becomes HUError(409, m).
                Integer c = (Integer) result.get("c");
                if (c < 300) {
                    listener.onSuccess(result);
                } else {
                    listener.onFailure(null, new HUError(c, (String) result.get("m")));
                }
            }

            @Override
            public void onFailure(Object result, Throwable error) {
                // Reached on a network error, a status the connection rejects, or a reply that is
                // not a JSON object; the code is -1 and the message comes from the exception.
                listener.onFailure(null, new HUError(-1, error.getMessage()));
            }
        });
    }
}
