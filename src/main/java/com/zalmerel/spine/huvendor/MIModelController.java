/*
 * HTTP layer for every Spine request. request merges commonParams with the caller's parameters,
 * posts them form-encoded to the address fullURL builds, and parses the JSON reply with toMap. The
 * work runs on a new thread and the outcome is posted to the main looper, so handlers may touch
 * views. fullURL and commonParams both read MIStorage's context, so setContext must run first.
 * MIStorage and showWeb also reuse toMap.
 */
package com.zalmerel.spine.huvendor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Talks to the Spine server, whose address is the app's string mispine_server_url. Each request
 * carries the device's common parameters and runs off the main thread; its answer, parsed into
 * maps, reaches the handler on the main thread.
 */
public class MIModelController {
    /**
     * Set through HUSpine.setLogEnabled; being static, it covers every controller.
     */
    public static boolean logEnabled;

    /** The server's address for the path; unless bare, with the common parameters as its query. */
    public String fullURL(String path, boolean bare) {
        Context context = MIStorage.sharedManager().context;
        String url = context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_server_url")) + path;
        // request passes bare=true because its parameters travel in the POST body; otherwise
        // "/i/products/" yields the server string, the path, '?', and the encoded common
        // parameters.
        return bare ? url : url + "?" + query(commonParams());
    }

    public void request(final String path, Map<String, String> params, final MIResultHandler handler) {
        // Common parameters go in first, so a caller's key of the same name wins.
        final Map<String, String> all = commonParams();
        all.putAll(params);
        // Built on the calling thread, so the context is read before the worker thread starts.
        final String url = fullURL(path, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> result = null;
                Exception error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Setting doOutput makes HttpURLConnection send a POST.
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(query(all).getBytes("UTF-8"));
                    out.close();
                    // A status of 400 or above makes getInputStream throw, which leads to
                    // onFailure.
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Copies the body until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    // The reply must be a JSON object; an array or other text throws JSONException
                    // and counts as a failure.
                    result = toMap(new JSONObject(body.toString("UTF-8")));
                } catch (Exception e) {
                    error = e;
                }
                if (logEnabled) {
                    Log.d("HUSpine", path + " -> " + (error == null ? result : error));
                }
                // Copied into final locals so the posted Runnable can read them.
                final HashMap<String, Object> answer = result;
                final Exception failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            // onSuccess always gets a null error here, and onFailure always gets a
                            // null result.
                            handler.onSuccess(answer, null);
                        } else {
                            handler.onFailure(null, failure);
                        }
                    }
                });
            }
        }).start();
    }

    private Map<String, String> commonParams() {
        Context context = MIStorage.sharedManager().context;
        Map<String, String> params = new HashMap<String, String>();
        // String.valueOf turns a missing ANDROID_ID into "null", so query never encodes a null
        // value.
        params.put("device", String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        params.put("app", context.getPackageName());
        params.put("lang", Locale.getDefault().getLanguage());
        // Boolean.TRUE.equals treats a missing key as no privilege; askPrivilege stores true here.
        if (Boolean.TRUE.equals(MIStorage.sharedManager().storage.get("privilege"))) {
            params.put("privilege", "1");
        }
        return params;
    }

    /**
     * Example: {"app":"a b"} gives "app=a+b". Pairs follow HashMap order, which is not fixed.
     */
    private static String query(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /** The JSON object as maps and lists; JSON's whole numbers stay Integers. */
    public static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<Object>();
            // Each element is converted recursively, so nested objects and arrays become maps and
            // lists too.
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toValue(((JSONArray) value).get(i)));
            }
            return list;
        }
        // Example: {"a":[1,{"b":null}]} becomes {a=[1,{b=null}]}; strings, booleans and numbers
        // pass through as parsed.
        return value == JSONObject.NULL ? null : value;
    }
}
