package com.valvito.luxiumApp.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Integer settings of the app, such as the new group counter and the user colour slots, kept in
 * the app's SharedPreferences; the application creates it once before any screen reads it.
 */
public class CustomSharedPreferences {

    private static final String PREFERENCES_NAME = "luxium";

    private static SharedPreferences sharedPreferences;

    public CustomSharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getPreferences(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void setPreferences(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }
}
