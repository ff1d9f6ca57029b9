/* Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.startapp.sdk.adsbase;

public class Ad {
}
