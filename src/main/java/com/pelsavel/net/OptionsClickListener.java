/*
 * Turns a view click into a call to SumIn.show with the activity, options and listener captured at
 * construction.
 */
package com.pelsavel.net;

import android.app.Activity;
import android.view.View;

class OptionsClickListener implements View.OnClickListener {

    final Activity activity;
    final EncodingsOpt options;
    final LandLis listener;

    OptionsClickListener(Activity activity, EncodingsOpt options, LandLis listener) {
        this.activity = activity;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The clicked view is ignored; every click opens the same dialog arguments.
        SumIn.show(activity, options, listener);
    }
}
