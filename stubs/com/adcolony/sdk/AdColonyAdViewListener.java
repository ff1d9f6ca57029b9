/* Stand-in for the AdColony ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {
    public abstract void onRequestFilled(AdColonyAdView ad);

    public void onRequestNotFilled(AdColonyZone zone) {
    }
}
