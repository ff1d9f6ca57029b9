package com.pelsavel.net;

import android.app.Activity;

class ActivityCallback implements StringSink {

    final Activity activity;
    final PrefStore callback;

    ActivityCallback(Activity activity, PrefStore callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void accept(Object[] args) {
        String text = (String) args[0];
        SumIn.launch(new Object[] {
                ActivityCallback.this.activity,
                ActivityCallback.this.callback
        });
    }
}
