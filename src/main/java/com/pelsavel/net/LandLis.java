package com.pelsavel.net;

/**
 * Listener of the consent screen's choices; onComplete(free) follows each one. Every method does
 * nothing unless overridden.
 */
public class LandLis {
    public void onIgnored() {
    }

    public void onSelectAdvert() {
    }

    public void onSelectFree(boolean showingAds) {
    }

    public void onSelectSubscribe() {
    }

    public void onComplete(boolean free) {
    }
}
