package com.pelsavel.net;

import android.text.style.ClickableSpan;
import android.widget.TextView;

/** Marks the press as long, so that lifting the finger clicks nothing more, and gives the link to the long-click listener. */
class LinkLongPressTask implements LongPressTask {
    final HighlightLinkMovementMethod method;
    final TextView textView;
    final ClickableSpan span;

    LinkLongPressTask(HighlightLinkMovementMethod method, TextView textView, ClickableSpan span) {
        this.method = method;
        this.textView = textView;
        this.span = span;
    }

    @Override
    public void run() {
        HighlightLinkMovementMethod.setLongPressed(new Object[]{method, true});
        method.dispatchLongClick(new Object[]{textView, span});
    }
}
