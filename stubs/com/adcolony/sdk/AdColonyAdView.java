/* Stand-in for the AdColony ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.adcolony.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** The placeholder banner: a coloured strip that names the network. */
public class AdColonyAdView extends TextView {
    public AdColonyAdView(Context context) {
        super(context);
        setText("Ad: AdColony");
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setBackgroundColor(0xFFFFE082);
        setTextColor(0xFF212121);
    }
}
