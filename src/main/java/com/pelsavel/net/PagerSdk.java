package com.pelsavel.net;

import android.app.Activity;

/** The switch of the paging SDK, kept in the app's preferences: on after a free choice, off after any other. */
class PagerSdk {
    static void onFreeChoice(Object[] args) {
        enable((Activity) args[0], true);
    }

    static void onNonFreeChoice(Object[] args) {
        enable((Activity) args[0], false);
    }

    private static void enable(Activity activity, boolean on) {
        activity.getSharedPreferences("pager_sdk", Activity.MODE_PRIVATE).edit().putBoolean("enabled", on).apply();
    }
}
