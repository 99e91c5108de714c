/*
 * Singleton holding the SDK's state map and the application context that every request and
 * resource lookup reads. setContext loads the map as JSON from the private preferences file
 * "mispine", and save writes the whole map back. Callers change storage directly and must call
 * save for a change to outlive the process.
 */
package com.zalmerel.spine.huvendor;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The SDK's saved state (accounts, consent): kept in the app's preferences, read back at start. */
public class MIStorage {
    private static final MIStorage instance = new MIStorage();
    public Context context;
    public Map<String, Object> storage = new HashMap<String, Object>();

    public static MIStorage sharedManager() {
        return instance;
    }

    /** Keeps the app's context; with a new one, what was saved before is read back. */
    public void setContext(Context context) {
        // The same application context keeps the in-memory map, so changes not yet saved are not
        // overwritten by a reload.
        if (this.context == context.getApplicationContext()) {
            return;
        }
        this.context = context.getApplicationContext();
        try {
            // Nothing saved yet gives "{}" and so an empty map; unreadable JSON also falls back to
            // an empty map.
            storage = MIModelController.toMap(new JSONObject(preferences().getString("storage", "{}")));
        } catch (JSONException e) {
            storage = new HashMap<String, Object>();
        }
    }

    public void save() {
        // apply writes in the background; the map's values must be ones JSONObject can hold.
        preferences().edit().putString("storage", new JSONObject(storage).toString()).apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("mispine", Context.MODE_PRIVATE);
    }
}
