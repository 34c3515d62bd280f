/*
 * Stand-in for the crash-reporting service (not served here): keys and the user id are kept in
 * memory, logged exceptions go to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static final Map<String, Object> keys = new HashMap<>();
    private static String userIdentifier;

    public static void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "user " + userIdentifier + ", keys " + keys, throwable);
    }
}
