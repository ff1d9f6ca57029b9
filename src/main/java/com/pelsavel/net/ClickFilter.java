/*
 * Implements Condition by passing the URL string at args[1] to the wrapped StringSink, then
 * returning false on every call.
 */
package com.pelsavel.net;

import android.widget.TextView;

class ClickFilter implements Condition {

    final StringSink target;

    ClickFilter(StringSink target) {
        this.target = target;
    }

    @Override
    public boolean isMet(Object[] args) {
        TextView tv = (TextView) args[0];
        String url = (String) args[1];

        target.accept(new Object[]{url});

        return false;
    }
}
