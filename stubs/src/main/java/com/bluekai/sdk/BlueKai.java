package com.bluekai.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the BlueKai data SDK (not served): it keeps the opt-in choice and the key/value
 * pairs that it is given and sends nothing anywhere.
 */
public class BlueKai {
    private static BlueKai instance;

    private boolean optIn;
    private final Map<String, String> values = new HashMap<String, String>();

    public static synchronized BlueKai getInstance(Activity activity, Context context, boolean devMode,
            boolean httpsEnabled, String siteId, String appVersion, Object listener, Handler handler,
            boolean useWebView) {
        if (instance == null) {
            instance = new BlueKai();
        }
        return instance;
    }

    public void setOptInPreference(boolean optIn) {
        this.optIn = optIn;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public boolean getOptInPreference() {
        return optIn;
    }

    public String get(String key) {
        return values.get(key);
    }
}
