/* Stand-in for the AdColony ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Banners fill with a plain placeholder view; interstitials answer "not filled". Answers come on
 * the main thread, as the SDK's do.
 */
public class AdColony {

    private static Context context;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        context = activity;
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        main.post(() -> listener.onRequestNotFilled(new AdColonyZone()));
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        main.post(() -> listener.onRequestFilled(new AdColonyAdView(context)));
        return true;
    }
}
