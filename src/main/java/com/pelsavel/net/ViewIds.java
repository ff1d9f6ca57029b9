package com.pelsavel.net;

/** View tag keys; a tag key has to be an application resource id. */
final class ViewIds {
    static final int bettermovementmethod_highlight_background_span = R.id.bettermovementmethod_highlight_background_span;
}
