package com.pelsavel.net;

/**
 * Handler of a registered channel: invoke({SelectionKey}) when it is ready, and onTimer about once
 * a second.
 */
interface SelectableHandler extends VoidCallback {
    void onTimer(Object[] args);
}
