/*
 * Connects game script calls to several analytics, marketing and billing SDKs through static
 * methods, and sends each result back as a JSON string to an integer callback handle through
 * Utils.callLuaFunctionWithString. init must run first, because initSdk, login and purchase
 * dereference the static mActivity to queue work on the UI thread, and the event methods build
 * their loggers from it. initSdk reads the app key and secret, sets up the Facebook, HUAnalytics
 * and HUMarketing SDKs, and then reports that it is ready. trackEvent and submitePlayerData turn
 * game events into per-SDK event maps. Store work goes through HUSpine: updateShopData turns the
 * product list into a price table, and purchase registers order info globally, loads products and
 * then opens checkout. The handles for init, login and purchase are kept in shared static fields,
 * so a second call overwrites the handle that an earlier pending call will use.
 */
package com.brasafen.plugin.eddakings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.util.SkuDetails;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.ralbefen.HUMarketing.HUMarketing;
import com.zalmerel.spine.huanalytics.HUAnalytics;
import com.zalmerel.spine.huanalytics.HUAnalyticsLogger;
import com.zalmerel.spine.huspine.HUCheckoutListener;
import com.zalmerel.spine.huspine.HUError;
import com.zalmerel.spine.huspine.HUProductsListener;
import com.zalmerel.spine.huspine.HUSpine;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.brasafen.plugins.AccountEnum;
import org.maifagame.game.ApiResult;
import org.maifagame.game.TrackEventName;
import org.maifagame.game.Utils;

public class EDHelper {
    /**
     * Set by init. initSdk, login and purchase call runOnUiThread on it, so they throw
     * NullPointerException if init has not run.
     */
    public static Context mContext;
    public static Activity mActivity;
    /**
     * These handles connect the call that starts an async operation to the Runnable or listener
     * that finishes it. They are read when the callback fires, not when it is queued.
     */
    public static int login_callfunc=0,logout_callfunc=0,purchase_callfunc=0,init_callfunc=0;
    /**
     * Filled from the initSdk JSON and empty until that call parses it. The Runnable in initSdk
     * reads it at run time.
     */
    public static String APP_KEY="";
    public static String APP_SECRET="";
    public static String user_id="";

    public static void init(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
    }

    /**
     * Has no body, so nothing is signed out here, and the logout_callfunc stored by login is not
     * invoked.
     */
    public static void logout() {
    }

    /**
     * params must be a JSON object with string keys app_key and app_secret. If either key is
     * missing, getString throws JSONException, and json_failure is reported at once on the calling
     * thread.
     */
    public static void initSdk(String params, final int callfunc){
        init_callfunc = callfunc;
        Log.d("log","进入初始化init");
        try {
            JSONObject json_data = new JSONObject(params);
            APP_KEY = json_data.getString("app_key");
            APP_SECRET = json_data.getString("app_secret");
            // SDK setup runs on the UI thread, so success is reported later and asynchronously,
            // after initSdk itself has returned.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("log","app_key"+APP_KEY);
                    // Only whether a secret is set gets logged: "***" when it is non-empty,
                    // nothing when it is empty.
                    Log.d("log","APP_SECRET"+(APP_SECRET.isEmpty() ? "" : "***"));
                    HUSpine.setLogEnabled(true);
                    // The Facebook SDK is initialized before any AppEventsLogger is created in
                    // this method.
                    FacebookSdk.sdkInitialize(mActivity);
                    AppEventsLogger.activateApp(mActivity);
                    AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
                    logger.logEvent("fb_mobile_activate_app");
                    // HUAnalytics gets the key and secret parsed above, read from the static
                    // fields when the Runnable runs.
                    HUAnalytics.initWithAppKey(mActivity,APP_KEY,APP_SECRET);
                    HUMarketing.reportAllChannels(mActivity);
                    // Reached only after every setup call above has returned, so the script sees
                    // success only once all SDKs are set up.
                    Utils.callLuaFunctionWithString(init_callfunc, ApiResult.json_successed);
                }
            });
        }catch (JSONException ex){
            ex.printStackTrace();
            Utils.callLuaFunctionWithString(init_callfunc, ApiResult.json_failure);
        }
    }

    /**
     * json must carry "_id". Only the level-up id is forwarded, as a Facebook level event whose
     * fb_level is the user_level string; every other id is ignored. A missing key is only printed
     * as a stack trace, and no event is logged.
     */
    public static void submitePlayerData(String json) {
        try {
            JSONObject  json_data = new JSONObject(json);
            String event_id = json_data.getString("_id");
            if(event_id.equals(TrackEventName.SUBMITEID_LEVELUP)){
                AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
                Bundle parameters = new Bundle();
                parameters.putString("fb_level", json_data.getString("user_level"));
                logger.logEvent("fb_mobile_level_achieved", parameters);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on name to one of four event kinds; any other name parses json_data and does
     * nothing. Values are read with getString, so a missing key throws JSONException, which is
     * only printed. Events sent before the failing read stay sent; for example, the tutorial
     * marketing events go out before the "id" read.
     */
    public static void trackEvent(String name, String json_data) {
        Log.e("json_data",json_data);
        try {
            JSONObject data = new JSONObject(json_data);
            if(name.equals(TrackEventName.EVENTNAME_REGISTER)){
                Map<String, Object> eventdata = new HashMap<String, Object>();
                Log.e("EVENTNAME_REGISTERrid",data.getString("id"));
                Log.e("EVENTNAME_REGISTERrn",data.getString("name"));
                Log.e("EVENTNAME_REGISTERsn",data.getString("server_name"));
                eventdata.put("rid",data.getString("id"));//角色id：为用户的唯一标识，
                eventdata.put("rn",data.getString("name"));//角色名称：对于游戏场景，使用用户角色名称；对于非游戏场景，使用用户ID；
                eventdata.put("sn",data.getString("server_name"));//服务器名称
                // All reads for the register case happen before this first SDK call, so a missing
                // id, name or server_name sends nothing at all.
                HUAnalyticsLogger.characterSignup(eventdata);
                //AppsFlyer / GoCPA
                Map<String, String> eventdata3 = new HashMap<String, String>();
                // One map with event=register is passed to both the appsflyer and gocpa channels.
                eventdata3.put("event", "register");
                HUMarketing.customEvent(mActivity, "appsflyer", eventdata3);
                HUMarketing.customEvent(mActivity, "gocpa", eventdata3);
                //Facebook
                AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
                Bundle parameters = new Bundle();
                // The registration method is always sent as the literal "facebook", whatever the
                // account type.
                parameters.putString("fb_registration_method", "facebook");
                logger.logEvent("fb_mobile_complete_registration", parameters);
            }else if (name.equals(TrackEventName.EVENTNAME_LOGIN)) {
                Map<String, Object> eventdata2 = new HashMap<String, Object>();
                Log.e("EVENTNAME_LOGINrid",data.getString("id"));
                eventdata2.put("rid",data.getString("id"));//角色id：为用户的唯一标识,
                // Levels arrive as strings and are converted with Integer.parseInt. A non-numeric
                // value such as "12a" throws NumberFormatException, which the JSONException
                // handler does not catch, so it propagates to the caller.
                eventdata2.put("rl",Integer.parseInt(data.getString("user_level")));//角色等级
                eventdata2.put("rvl",Integer.parseInt(data.getString("vip_level")));//vip等级
                eventdata2.put("sn",data.getString("server_name"));//服务器名称
                HUAnalyticsLogger.characterSignin(eventdata2);
                //AppsFlyer / GoCPA
                Map<String, String> eventdata3 = new HashMap<String, String>();
                // A login sends two marketing events, launch and then login, and each goes to both
                // channels.
                eventdata3.put("event", "launch");
                HUMarketing.customEvent(mActivity, "appsflyer", eventdata3);
                HUMarketing.customEvent(mActivity, "gocpa", eventdata3);
                Map<String, String> eventdata4 = new HashMap<String, String>();
                eventdata4.put("event", "login");
                HUMarketing.customEvent(mActivity, "appsflyer", eventdata4);
                HUMarketing.customEvent(mActivity, "gocpa", eventdata4);
            }else if(name.equals(TrackEventName.EVENTNAME_PURCHASE)){
                String currency = "";
                String price = "";
                // Tracking values take priority: with tracking_currency "USD", tracking_price
                // "0.99", currency "EUR" and price "0.90", every purchase event carries USD and
                // 0.99. When tracking_currency is present, tracking_price must be present too, or
                // getString throws.
                if (data.has("tracking_currency")) {
                    currency = data.getString("tracking_currency");
                    price = data.getString("tracking_price");
                }else{
                    currency = data.getString("currency");
                    price = data.getString("price");
                }
                Map<String, Object> data_hu = new HashMap<String, Object>();
                Log.e("EVENTNAME_PURCHASErid",data.getString("id"));
                data_hu.put("rid",data.getString("id"));//角色id：为用户的唯一标识,
                // Purchase payloads use the keys level and vip, not the user_level and vip_level
                // that the login payload uses.
                data_hu.put("rl",Integer.parseInt(data.getString("level")));//角色等级
                data_hu.put("rvl",Integer.parseInt(data.getString("vip")));//vip等级
                data_hu.put("sn",data.getString("server_name"));//服务器名称
                data_hu.put("oid",data.getString("order_id"));//订单号
                data_hu.put("pc",currency);//货币类型
                // price is parsed as a double here and again for the Facebook amount, but it is
                // passed as the original string to the marketing channels.
                data_hu.put("pa",Double.parseDouble(price));//支付金额
                data_hu.put("pch",data.getString("source"));//支付渠道
                data_hu.put("gc",data.getString("recharge_type"));//奖励货币类型
                data_hu.put("ga",Integer.parseInt(data.getString("diamond")));//奖励货币金额
                data_hu.put("gl",Integer.parseInt(data.getString("total_diamond")));//获得充值后总钻石
                HUAnalyticsLogger.pay(data_hu);
                //GoCPA
                Log.e("EVENTNAME_PURCHASEprice",price);
                Log.e("EVENTNAME_icurrency",currency);
                Map<String, String> eventdata3 = new HashMap<String, String>();
                eventdata3.put("value", price);
                eventdata3.put("currencyCode", currency);
                // The same value/currencyCode map goes both to HUMarketing.pay and to a gocpa
                // custom event.
                HUMarketing.pay(mActivity,eventdata3);
                HUMarketing.customEvent(mActivity, "gocpa", eventdata3);
                //Facebook
                AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
                Bundle parameters = new Bundle();
                parameters.putString("fb_currency", currency);
                parameters.putString("fb_content_type", "product");
                // The order id serves as the content id, and each purchase counts as a single
                // item.
                parameters.putString("fb_content_id", data.getString("order_id"));
                parameters.putInt("fb_num_items", 1);
                logger.logEvent("fb_mobile_purchase", Double.parseDouble(price), parameters);
            }else if(name.equals(TrackEventName.EVENTNAME_FINISHTUTORIAL)){
                Log.e("EVENTNAME_FINISHTL","EVENTNAME_FINISHTUT");
                Map<String, String> eventdata3 = new HashMap<String, String>();
                eventdata3.put("event", "finishTutorial");
                HUMarketing.customEvent(mActivity, "appsflyer", eventdata3);
                HUMarketing.customEvent(mActivity, "gocpa", eventdata3);
                AppEventsLogger logger =  AppEventsLogger.newLogger(mActivity);
                Bundle parameters = new Bundle();
                // The tutorial event's content id is the player's "id" field.
                parameters.putString("fb_content_id", data.getString("id"));
                parameters.putInt("fb_success", 1);
                logger.logEvent("fb_mobile_tutorial_completion", parameters);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * No SDK is contacted here. It stores both handles and, on the UI thread, reports success with
     * account_type set to AccountEnum.eddakings.
     */
    public static void login(final int callfunc_login, final int callfunc_logout) {
        login_callfunc = callfunc_login;
        logout_callfunc = callfunc_logout;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("log","进入初始化login");
                try{
                    JSONObject playerInfoJsonObj = new JSONObject();
                    playerInfoJsonObj.put("account_type",AccountEnum.eddakings);
                    playerInfoJsonObj.put("result",ApiResult.successed);
                    // login_callfunc is read when the Runnable runs, so if login is called again
                    // before then, the result goes to the newer handle.
                    Utils.callLuaFunctionWithString(login_callfunc, playerInfoJsonObj.toString());
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Fetches the product list and opens a checkout for the identifier string given below, but
     * both listeners only log. No callback handle is taken, so the script side gets no outcome.
     */
    public static void reLogin() {
        HUSpine.launchProducts(mActivity, new HUProductsListener() {
            @Override
            public void onGetProducts(List products) {
                if (products != null && products.size() > 0) {
                    Log.d("onGetProducts",products.toString());
                }
            }
        });
        HUSpine.launchCheckout(mActivity, "<productIdentifier>", new HUCheckoutListener() {
            @Override
            public void onSuccess(Map paymentInfo) {
                if (paymentInfo != null && paymentInfo.size() > 0) {
                    Log.e("launchCheckout",paymentInfo.toString());
                }
            }

            @Override
            public void onFailure(Map paymentInfo, HUError err) {
                if (err != null) {
                    // 405: payment cancelled by the user
                    if (err.code == 405) {
                        Log.e("launchCheckout","user cancelled");
                    }
                    else {
                        Log.e("launchCheckout",String.valueOf(err.code)+" and "+err.getLocalizedMessage());
                    }
                }
                if (paymentInfo != null && paymentInfo.size() > 0) {
                    Log.e("launchCheckout",paymentInfo.toString());
                }

            }
        });
    }

    /**
     * Logs the identifiers and reports success at once. Product prices are fetched by
     * updateShopData instead.
     */
    public static void initProducts(final String productIdentifier_arr, final int callfunc){
        Log.d("initProducts",productIdentifier_arr.toString());
        Utils.callLuaFunctionWithString(callfunc,ApiResult.successed);
    }

    /**
     * Reports failure for a null or empty product list. Otherwise it sends an object with a
     * "product" table keyed by each product's identifier and result set to ApiResult.successed.
     */
    public static void updateShopData(final int callfunc){
        HUSpine.launchProducts(mActivity, new HUProductsListener() {
            @Override
            public void onGetProducts(List products) {
                if (products != null && products.size() > 0) {
                    Log.d("onGetProducts",products.toString());
                    JSONObject json_data = new JSONObject();
                    try {
                        JSONObject product = new JSONObject();
                        for (Object obj: products){
                            // Each entry is cast to HashMap. An entry of another type throws
                            // ClassCastException, and a missing identifier makes toString below
                            // throw NullPointerException; neither is caught by the JSONException
                            // handler.
                            HashMap productInfo = (HashMap)obj;
                            SkuDetails skuDetails = (SkuDetails)productInfo.get("SkuDetails");
                            JSONObject productJson = new JSONObject();
                            // Without SkuDetails, the map's own currency and price entries are
                            // used. Otherwise the currency and price come from SkuDetails.
                            if(skuDetails==null){
                                productJson.put("price_currency_code",productInfo.get("currency"));
                                productJson.put("price",productInfo.get("price"));
                            }else{
                                productJson.put("price_currency_code",skuDetails.getCurrency());
                                productJson.put("price",skuDetails.getPrice());
                            }
                            // Each value is a JSON string, not a nested object. For example,
                            // identifier gem_1 at USD 0.99 gives a gem_1 entry whose value is the
                            // text {"price_currency_code":"USD","price":"0.99"}, so the reader
                            // must parse it a second time. A repeated identifier replaces the
                            // earlier entry.
                            product.put(productInfo.get("identifier").toString(), productJson.toString());
                        }
                        json_data.put("product",product);
                        json_data.put("result",ApiResult.successed);
                        Utils.callLuaFunctionWithString(callfunc, json_data.toString());
                    }catch (JSONException e){
                        e.printStackTrace();
                        Utils.callLuaFunctionWithString(callfunc, ApiResult.failure);
                    }
                }else{
                    Utils.callLuaFunctionWithString(callfunc, ApiResult.failure);
                }
            }
        });
    }

    /**
     * purchase_id is a JSON object, not a bare id. It needs user_id, server_id, recharge_id,
     * product_desc, order_id and an integer price; a missing key throws JSONException, which is
     * only printed, and no callback is made.
     */
    public static void purchase(String purchase_id,int callfunc) {
        purchase_callfunc = callfunc;
        JSONObject  data_pay = null;
        try {
            data_pay = new JSONObject(purchase_id);
            final String userId = data_pay.getString("user_id");
            String serverId = data_pay.getString("server_id");
            // recharge_id is the store product identifier passed to launchCheckout and echoed back
            // as "identifier" on success.
            final String productName = data_pay.getString("recharge_id");
            System.out.println("------------"+productName);
            String productDesc = data_pay.getString("product_desc");
            final String requestId = data_pay.getString("order_id");
            // Formats with two decimals; for example, price 6 becomes "6.00".
            DecimalFormat df = new DecimalFormat("#.00");
            String price = df.format(data_pay.getInt("price"));
            HashMap<String, Object> paymentInfo = new HashMap<String, Object>();
            paymentInfo.put("cp_order_id", requestId);
            paymentInfo.put("rid", userId);
            paymentInfo.put("sid", serverId);
            // Order id, role id and server id are registered before products or checkout are
            // launched, so they are in place for the whole flow.
            HUSpine.setGlobalInfo(paymentInfo);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Products are loaded first, and checkout opens only when the list is
                    // non-empty.
                    HUSpine.launchProducts(mActivity, new HUProductsListener() {
                        @Override
                        public void onGetProducts(List products) {
                            if (products != null && products.size() > 0) {
                                Log.d("onGetProducts",products.toString());
                                // Posting again keeps launchCheckout on the UI thread, whichever
                                // thread the product listener runs on.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HUSpine.launchCheckout(mActivity, productName, new HUCheckoutListener() {
                                            @Override
                                            public void onSuccess(Map paymentInfo) {
                                                Log.d("onSuccess","onSuccess");
                                                // Success is reported only when paymentInfo is
                                                // non-empty. The reported order id and identifier
                                                // come from the request, not from paymentInfo.
                                                if (paymentInfo != null && paymentInfo.size() > 0) {
                                                    Log.e("launchCheckout", paymentInfo.toString());
                                                    JSONObject playerInfoJsonObj = new JSONObject();
                                                    try {
                                                        playerInfoJsonObj.put("order_id",requestId);
                                                        playerInfoJsonObj.put("identifier",productName);
                                                        playerInfoJsonObj.put("result",ApiResult.successed);
                                                        Utils.callLuaFunctionWithString(purchase_callfunc,playerInfoJsonObj.toString());
                                                    }catch (JSONException ex){
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Map paymentInfo, HUError err) {
                                                Log.d("onFailure","onFailure"+(err != null ? err.code : null));
                                                if (err != null) {
                                                    // 405: payment cancelled by the user
                                                    if (err.code == 405) {
                                                        Log.e("launchCheckout", "user cancelled");
                                                        // A cancellation is reported as json_cancel, kept
                                                        // separate from the json_failure sent for any other
                                                        // error code.
                                                        Utils.callLuaFunctionWithString(purchase_callfunc,ApiResult.json_cancel);
                                                    } else {
                                                        Log.e("launchCheckout", String.valueOf(err.code) + " and " + err.getLocalizedMessage());
                                                        Utils.callLuaFunctionWithString(purchase_callfunc,ApiResult.json_failure);
                                                    }
                                                }
                                                if (paymentInfo != null && paymentInfo.size() > 0) {
                                                    Log.e("launchCheckout", paymentInfo.toString());
                                                    Utils.callLuaFunctionWithString(purchase_callfunc,ApiResult.json_failure);
                                                }

                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * These hooks have no body, so nothing is forwarded to the SDKs for the user center or for
     * activity lifecycle events.
     */
    public static void showUserCenter() {
    }

    public static void onDestroy() {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }


}
