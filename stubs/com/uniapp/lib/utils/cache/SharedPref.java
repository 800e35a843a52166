/*
 * Stand-in for SharedPref of the outside library com.uniapp.lib, which can't be had here: a small
 * replacement over Android's SharedPreferences with only the members that this app calls.
 */
package com.uniapp.lib.utils.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    private final SharedPreferences prefs;

    private SharedPref(Context context) {
        prefs = context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
    }

    public static SharedPref getInstance(Context context) {
        return new SharedPref(context);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
