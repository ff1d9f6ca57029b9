/* Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** The placeholder banner: loadAd fills it with a coloured strip that names the network. */
public class Banner extends TextView {

    private BannerListener listener;

    public Banner(Activity activity) {
        super(activity);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(int widthDp, int heightDp) {
        setText("Ad: StartApp");
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setMinHeight((int) (heightDp * getResources().getDisplayMetrics().density));
        setBackgroundColor(0xFFA5D6A7);
        setTextColor(0xFF212121);
        new Handler(Looper.getMainLooper()).post(() -> listener.onReceiveAd(this));
    }
}
