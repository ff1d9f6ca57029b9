package com.pelsavel.net;

import android.app.Activity;

class ActivityCallback implements StringSink {

    final Activity activity;
    final PrefStore store;

    ActivityCallback(Activity activity, PrefStore store) {
        this.activity = activity;
        this.store = store;
    }

    @Override
    public void accept(Object[] args) {
        String text = (String) args[0];
        SumIn.launch(new Object[] {
                ActivityCallback.this.activity,
                ActivityCallback.this.store
        });
    }
}
