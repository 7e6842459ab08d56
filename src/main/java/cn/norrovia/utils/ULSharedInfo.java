/*
 * Singleton helper for string entries in named private SharedPreferences files; every call opens
 * the file by name from the Context it is given. Writes use apply(), which updates memory at once,
 * writes to disk in the background and reports no result.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class ULSharedInfo {

    private static final ULSharedInfo instance = new ULSharedInfo();

    public static ULSharedInfo getInstance() {
        return instance;
    }

    private SharedPreferences getShared(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putString(Context context, String name, String key, String value) {
        getShared(context, name).edit().putString(key, value).apply();
    }

    public String getString(Context context, String name, String key, String defaultVal) {
        // Returns defaultVal when the key is missing from that file.
        return getShared(context, name).getString(key, defaultVal);
    }

    public void remove(Context context, String name, String key) {
        getShared(context, name).edit().remove(key).apply();
    }

    public Map<String, ?> getAll(Context context, String name) {
        return getShared(context, name).getAll();
    }
}
