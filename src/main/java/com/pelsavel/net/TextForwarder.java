/*
 * A Predicate that passes the String in args[1] to a StringSink and always returns false. args[0]
 * must be a TextView or the cast throws, though it is not used otherwise.
 */
package com.pelsavel.net;

import android.widget.TextView;

class TextForwarder implements Predicate {
    final StringSink target;

    TextForwarder(StringSink target) {
        this.target = target;
    }

    @Override
    public boolean handle(Object[] args) {
        TextView textView = (TextView) args[0];
        String text = (String) args[1];
        target.accept(new Object[]{text});
        return false;
    }
}
