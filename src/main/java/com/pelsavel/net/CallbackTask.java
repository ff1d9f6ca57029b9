package com.pelsavel.net;

import java.util.LinkedList;

/**
 * Hands the callback the next inbound stream, or parks it on the connection until one arrives or
 * the timeout (ms, 0 for none) passes.
 */
class CallbackTask implements Runnable {
    final NioSocketConnection owner;
    final Callback callback;
    final int timeout;

    CallbackTask(NioSocketConnection owner, Callback callback, int timeout) {
        this.owner = owner;
        this.callback = callback;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        if (NioSocketConnection.isClosed(new Object[]{owner})) {
            callback.onFailure(new Object[]{NioSocketConnection.getFailure(new Object[]{owner}), null});
            return;
        }
        LinkedList waiting = NioSocketConnection.getWaitingStreams(new Object[]{owner});
        if (!waiting.isEmpty()) {
            callback.onSuccess(new Object[]{waiting.removeFirst(), null});
            return;
        }
        NioSocketConnection.setCallback(new Object[]{owner, callback});
        NioSocketConnection.setDeadline(new Object[]{owner, timeout > 0 ? System.currentTimeMillis() + timeout : 0L});
    }
}
