package com.pelsavel.net;

import android.app.Activity;

class AdSelectListener extends LandLis {

    final PrefStore store;

    final Activity activity;

    final int type;

    final LandLis delegate;

    AdSelectListener(PrefStore store, Activity activity, int type, LandLis delegate) {
        this.store = store;
        this.activity = activity;
        this.type = type;
        this.delegate = delegate;
    }

    @Override
    public void onIgnored() {
        if (delegate != null) {
            delegate.onIgnored();
            delegate.onComplete(store.hasReachedThreshold(new Object[0]));
        }
    }

    @Override
    public void onSelectAdvert() {
        store.setCounter(new Object[]{10});
        SumIn.reportChoice(new Object[]{activity, store, type, 10});
        if (delegate != null) {
            delegate.onSelectAdvert();
            delegate.onComplete(false);
        }
        PagerSdk.onNonFreeChoice(new Object[]{activity});
    }

    @Override
    public void onSelectFree(boolean showingAds) {
        int newValue = showingAds ? 101 : 100;
        store.setCounter(new Object[]{newValue});
        SumIn.reportChoice(new Object[]{activity, store, type, newValue});
        if (delegate != null) {
            delegate.onSelectFree(showingAds);
            delegate.onComplete(true);
        }
        PagerSdk.onFreeChoice(new Object[]{activity});
    }

    @Override
    public void onSelectSubscribe() {
        store.setCounter(new Object[]{20});
        SumIn.reportChoice(new Object[]{activity, store, type, 20});
        if (delegate != null) {
            delegate.onSelectSubscribe();
            delegate.onComplete(false);
        }
        PagerSdk.onNonFreeChoice(new Object[]{activity});
    }
}
