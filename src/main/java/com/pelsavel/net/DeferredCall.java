package com.pelsavel.net;

/** Runs ChannelWriter.scheduleReadTimeout's reset on the reactor. */
class DeferredCall implements Runnable {
    final ChannelWriter writer;
    final int code;
    final Callback callback;

    DeferredCall(ChannelWriter writer, int code, Callback callback) {
        this.writer = writer;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public void run() {
        ChannelWriter.dispatchRetryWrite(new Object[]{writer, code, callback});
    }
}
