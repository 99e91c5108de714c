package com.zalmerel.spine.huanalytics;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the analytics service's event logger: it logs each call with all its values as
 * JSON, so that numbers and strings stay apart, nothing more.
 */
public class HUAnalyticsLogger {
    public static void characterSignup(Map<String, Object> data) {
        Log.i("HUAnalyticsLogger", "characterSignup " + new JSONObject(data));
    }

    public static void characterSignin(Map<String, Object> data) {
        Log.i("HUAnalyticsLogger", "characterSignin " + new JSONObject(data));
    }

    public static void pay(Map<String, Object> data) {
        Log.i("HUAnalyticsLogger", "pay " + new JSONObject(data));
    }
}
