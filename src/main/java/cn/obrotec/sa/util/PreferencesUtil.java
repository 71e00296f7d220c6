package cn.obrotec.sa.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.obrotec.sa.App;

/**
 * String values kept in the app's own preferences file. The login token lives in a separate file
 * ("token") that logout clears as a whole; this file keeps the rest.
 */
public class PreferencesUtil {

    private static final String NAME = "sa_preferences";

    private static SharedPreferences sp() {
        return App.getApp().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Returns null when the key was never written. */
    public static String getString(String key) {
        return sp().getString(key, null);
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).commit();
    }

    public static void removeString(String key) {
        sp().edit().remove(key).commit();
    }
}
