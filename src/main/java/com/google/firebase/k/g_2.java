/*
 * The times are kept in a private SharedPreferences file under each tag's name, and c applies d's
 * rule to one shared global tag. a builds a single process-wide instance from the first context
 * passed in.
 */
package com.google.firebase.k;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Remembers, per tag, when a heartbeat was last sent, so each tag sends at most one a UTC day.
 */
class g_2 {

    private static final String GLOBAL = "fire-global";
    private static g_2 instance;
    private final SharedPreferences preferences;

    private g_2(Context context) {
        preferences = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
    }

    static synchronized g_2 a(Context context) {
        if (instance == null) {
            instance = new g_2(context);
        }
        return instance;
    }

    /**
     * True, and millis recorded as the tag's last heartbeat, unless the tag already sent one on
     * the same UTC day.
     */
    synchronized boolean d(String tag, long millis) {
        // Epoch milliseconds are compared as whole days. 86,400,000 and 172,799,999 both fall on
        // day 1, so a second call with the latter returns false.
        if (preferences.contains(tag)
                && TimeUnit.MILLISECONDS.toDays(preferences.getLong(tag, -1)) == TimeUnit.MILLISECONDS.toDays(millis)) {
            return false;
        }
        preferences.edit().putLong(tag, millis).apply();
        return true;
    }

    synchronized boolean c(long millis) {
        return d(GLOBAL, millis);
    }
}
