/* Stand-in for the Zcoup (CloudMobi) ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.zcoup.base.core;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** A loaded banner is a coloured strip that names the network; a failed ad carries its error. */
public class ZCNative extends TextView {

    private final String error;

    ZCNative(Context context, String error) {
        super(context);
        this.error = error;
        setText("Ad: CloudMobi");
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(0xFF90CAF9);
        setTextColor(0xFF212121);
    }

    public boolean isLoaded() {
        return error == null;
    }

    public String getErrorsMsg() {
        return error;
    }
}
