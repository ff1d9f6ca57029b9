/* Stand-in for the Zcoup (CloudMobi) ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.zcoup.base.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zcoup.base.callback.AdEventListener;
import com.zcoup.base.enums.AdSize;
import com.zcoup.base.utils.HttpRequester;

/** Banners fill with a placeholder; interstitials answer "not filled". Answers come on the main thread. */
public class ZcoupSDK {

    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void initialize(Context context, String slotId) {
    }

    public static void uploadConsent(Context context, boolean consent, String type, HttpRequester.Listener listener) {
    }

    public static void setSchema(boolean https) {
    }

    public static void preloadInterstitialAd(Context context, String slotId, AdEventListener listener) {
        ZCNative ad = new ZCNative(context, "no fill");
        main.post(() -> listener.onReceiveAdFailed(ad));
    }

    public static boolean isInterstitialAvailable(ZCNative ad) {
        return false;
    }

    public static void showInterstitialAd(ZCNative ad) {
    }

    public static void getBannerAd(Context context, String slotId, AdSize size, AdEventListener listener) {
        ZCNative ad = new ZCNative(context, null);
        main.post(() -> listener.onReceiveAdSucceed(ad));
    }
}
