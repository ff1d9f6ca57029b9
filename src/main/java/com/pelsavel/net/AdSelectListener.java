package com.pelsavel.net;

import android.app.Activity;

class AdSelectListener extends LandLis {

    final PrefStore adapter;

    final Activity activity;

    final int type;

    final LandLis delegate;

    AdSelectListener(PrefStore controller, Activity activity, int spinnerType, LandLis callback) {
        this.adapter = controller;
        this.activity = activity;
        this.type = spinnerType;
        this.delegate = callback;
    }

    @Override
    public void onIgnored() {
        if (delegate != null) {
            delegate.onIgnored();
            delegate.onComplete(adapter.hasReachedThreshold(new Object[0]));
        }
    }

    @Override
    public void onSelectAdvert() {
        adapter.setCounter(new Object[]{10});
        SumIn.reportChoice(new Object[]{activity, adapter, type, 10});
        if (delegate != null) {
            delegate.onSelectAdvert();
            delegate.onComplete(false);
        }
        PagerSdk.onNonFreeChoice(new Object[]{activity});
    }

    @Override
    public void onSelectFree(boolean showingAds) {
        int newValue = showingAds ? 101 : 100;
        adapter.setCounter(new Object[]{newValue});
        SumIn.reportChoice(new Object[]{activity, adapter, type, newValue});
        if (delegate != null) {
            delegate.onSelectFree(showingAds);
            delegate.onComplete(true);
        }
        PagerSdk.onFreeChoice(new Object[]{activity});
    }

    @Override
    public void onSelectSubscribe() {
        adapter.setCounter(new Object[]{20});
        SumIn.reportChoice(new Object[]{activity, adapter, type, 20});
        if (delegate != null) {
            delegate.onSelectSubscribe();
            delegate.onComplete(false);
        }
        PagerSdk.onNonFreeChoice(new Object[]{activity});
    }
}
