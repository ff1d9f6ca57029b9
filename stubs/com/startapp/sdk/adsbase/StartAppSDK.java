/* Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.content.Context;

public class StartAppSDK {
    public static void init(Activity activity, String appId, boolean returnAds) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }
}
