/*
 * Wraps one private SharedPreferences file with static typed getters and setters, all synchronized
 * on the class. String values are also kept in an in-memory map that reads check first, so a
 * string written in this process is read back from memory even without a Context. A null Context
 * turns writes into no-ops, except for that string map, and makes reads return defaults or fixed
 * values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import java.util.Map;

public class PreferenceHelper {

    /**
     * Holds every string passed to putString for the life of the process; no entry is ever
     * removed.
     */
    private static Map<String, String> memoryCache = new ArrayMap<>();

    public static synchronized SharedPreferences getPreferences(Context context) {
        return context != null ? context.getSharedPreferences("com.telbenex.main", Context.MODE_PRIVATE) : null;
    }

    public static synchronized void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            // apply writes to disk in the background, while the in-memory SharedPreferences sees
            // the value at once.
            editor.apply();
        }
    }

    public static synchronized void putInt(Context context, String key, int value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public static synchronized void putString(Context context, String key, String value) {
        SharedPreferences prefs = getPreferences(context);
        // The value is cached before the null check, so readers see it even when it cannot be
        // persisted.
        memoryCache.put(key, value);
        if (prefs != null) {
            synchronized (key) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, value);
                editor.apply();
            }
        }
    }

    public static synchronized String getString(Context context, String key) {
        return getStringOrDefault(context, key, "");
    }

    public static synchronized String getStringOrDefault(Context context, String key, String value) {
        SharedPreferences prefs = getPreferences(context);
        String result;
        // Example: after putString(ctx, "k", "v"), getStringOrDefault(null, "k", "d") returns "v";
        // without that write it returns "d". A cached null comes back as null, not as the default.
        if (memoryCache.containsKey(key)) {
            result = memoryCache.get(key);
        } else if (prefs != null) {
            synchronized (key) {
                result = prefs.getString(key, value);
            }
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Returns a long though it reads an int; a null context gives 0, not the given default.
     */
    public static synchronized long getInt(Context context, String key, int value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            return prefs.getInt(key, value);
        } else {
            return 0;
        }
    }

    /**
     * A null context gives false, not the given default.
     */
    public static synchronized boolean getBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean(key, value);
        } else {
            return false;
        }
    }
}
