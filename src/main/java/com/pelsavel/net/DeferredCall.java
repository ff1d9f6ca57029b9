package com.pelsavel.net;

/** Runs ChannelWriter.scheduleReadTimeout's reset on the reactor. */
class DeferredCall implements Runnable {
    final ChannelWriter writer;
    final int tag;
    final Callback callback;

    DeferredCall(ChannelWriter writer, int tag, Callback callback) {
        this.writer = writer;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void run() {
        ChannelWriter.dispatchRetryWrite(new Object[]{writer, tag, callback});
    }
}
