package com.pelsavel.net;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The consent screen: show offers the choices to a LandLis, launch opens it to record a new
 * choice, and reportChoice keeps the last choice made on each kind of screen.
 */
class SumIn {

    static void show(Activity activity, EncodingsOpt options, final LandLis listener) {
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"Advert", "Free", "Free with ads", "Subscribe"}, (dialog, which) -> {
                    if (which == 0) {
                        listener.onSelectAdvert();
                    } else if (which == 3) {
                        listener.onSelectSubscribe();
                    } else {
                        listener.onSelectFree(which == 2);
                    }
                })
                .setOnCancelListener(dialog -> listener.onIgnored())
                .show();
    }

    static void launch(Object[] args) {
        Activity activity = (Activity) args[0];
        show(activity, new EncodingsOpt(), new AdSelectListener((PrefStore) args[1], activity, 0, null));
    }

    static void reportChoice(Object[] args) {
        Activity activity = (Activity) args[0];
        activity.getSharedPreferences("consent", Activity.MODE_PRIVATE).edit()
                .putInt("reported" + args[2], (Integer) args[3]).apply();
    }
}
