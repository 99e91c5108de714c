package com.ralbefen.HUMarketing;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

/** Stand-in for the marketing (ad attribution) service: it logs each call with all its values. */
public class HUMarketing {
    public static void reportAllChannels(Activity activity) {
        Log.i("HUMarketing", "reportAllChannels");
    }

    public static void customEvent(Activity activity, String channel, Map<String, String> data) {
        Log.i("HUMarketing", "customEvent " + channel + " " + new JSONObject(data));
    }

    public static void pay(Activity activity, Map<String, String> data) {
        Log.i("HUMarketing", "pay " + new JSONObject(data));
    }
}
