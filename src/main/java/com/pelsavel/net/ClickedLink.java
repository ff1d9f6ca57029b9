package com.pelsavel.net;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

/** A clicked span and its URL: a URLSpan's URL, or else the text the span covers. */
class ClickedLink {
    private final ClickableSpan span;
    private final String url;

    private ClickedLink(ClickableSpan span, String url) {
        this.span = span;
        this.url = url;
    }

    static ClickedLink of(Object[] args) {
        TextView textView = (TextView) args[0];
        ClickableSpan span = (ClickableSpan) args[1];
        if (span instanceof URLSpan) {
            return new ClickedLink(span, ((URLSpan) span).getURL());
        }
        Spanned text = (Spanned) textView.getText();
        return new ClickedLink(span, text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
    }

    String getUrl(Object[] args) {
        return url;
    }

    ClickableSpan getSpan(Object[] args) {
        return span;
    }
}
