/* Stand-in for the AdColony ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.adcolony.sdk;

/** Never handed out: every interstitial request here is answered "not filled". */
public class AdColonyInterstitial {
    public boolean show() {
        return false;
    }
}
