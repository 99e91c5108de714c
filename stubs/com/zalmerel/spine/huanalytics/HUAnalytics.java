package com.zalmerel.spine.huanalytics;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the analytics service: it logs each call with all its values, nothing more. */
public class HUAnalytics {
    public static void initWithAppKey(Activity activity, String appKey, String appSecret) {
        Log.i("HUAnalytics", "initWithAppKey app_key=" + appKey + " app_secret=" + appSecret);
    }
}
