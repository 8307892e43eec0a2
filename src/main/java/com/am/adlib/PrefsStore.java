/*
 * Each name selects its own private SharedPreferences file. The static writers commit
 * synchronously before returning, and putAll commits a whole map in one edit. A string read of a
 * missing key returns "". An instance only keeps a context, for getString.
 */
package com.am.adlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's stored values, one SharedPreferences file a name.
 */
public class PrefsStore {
    private Context context;

    public PrefsStore(Context context) {
        this.context = context;
    }

    /**
     * Delegates to the static getString with the remembered context.
     */
    public String getString(String name, String key) {
        return getString(context, name, key);
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        // commit writes on the calling thread, so the value is on disk when this returns.
        prefs(context, name).edit().putBoolean(key, value).commit();
    }

    public static void putInt(Context context, String name, String key, int value) {
        prefs(context, name).edit().putInt(key, value).commit();
    }

    public static void putString(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).commit();
    }

    /**
     * Booleans and Integers keep their type; every other value is stored as String.valueOf text,
     * so a Long 5 becomes "5" and null becomes "null". All entries land in one commit.
     */
    public static void putAll(Context context, String name, HashMap<String, Object> values) {
        final SharedPreferences.Editor editor = prefs(context, name).edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            final Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else {
                editor.putString(entry.getKey(), String.valueOf(value));
            }
        }
        editor.commit();
    }

    public static String getString(Context context, String name, String key) {
        // A missing key reads as "", never null.
        return prefs(context, name).getString(key, "");
    }

    /**
     * Returns the device's ANDROID_ID from the secure settings.
     */
    public static String getDeviceId(Context context, int layer) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
