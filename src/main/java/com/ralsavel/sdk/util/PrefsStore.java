/*
 * Single-instance wrapper over the private SharedPreferences file named by NAME, reached through
 * the Context stored by SdkInitializer.
 */
package com.ralsavel.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private static final String NAME = "cqsdk_prefs";
    private static final PrefsStore instance = new PrefsStore();

    private PrefsStore() {
    }

    public static PrefsStore getInstance() {
        return instance;
    }

    /**
     * Resolved on every call, so it returns null until SdkInitializer.init has stored a context.
     */
    private SharedPreferences prefs() {
        Context context = SdkInitializer.getContext();
        return context == null ? null : context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        SharedPreferences prefs = prefs();
        // Before init, reads return def.
        return prefs == null ? def : prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // Before init, writes are dropped silently. apply() updates memory at once and writes
            // to disk in the background.
            prefs.edit().putString(key, value).apply();
        }
    }
}
