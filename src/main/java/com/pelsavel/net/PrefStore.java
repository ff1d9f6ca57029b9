package com.pelsavel.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The consent choice kept in the app's preferences: 10 advert, 20 subscribe, 100 free and 101
 * free with ads.
 */
class PrefStore {
    private static final int FREE = 100;
    private final SharedPreferences preferences;

    PrefStore(Context context) {
        preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    /** Whether the stored choice is one of the free ones. */
    boolean hasReachedThreshold(Object[] args) {
        return preferences.getInt("choice", 0) >= FREE;
    }

    void setCounter(Object[] args) {
        preferences.edit().putInt("choice", (Integer) args[0]).apply();
    }
}
