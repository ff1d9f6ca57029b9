package com.pelsavel.net;

import java.nio.ByteBuffer;

/** Runs ChannelWriter.readInto's request on the reactor. */
class WriteTask implements Runnable {
    final ChannelWriter writer;
    final ByteBuffer buffer;
    final int timeoutMs;
    final Callback callback;

    WriteTask(ChannelWriter writer, ByteBuffer buffer, int timeoutMs, Callback callback) {
        this.writer = writer;
        this.buffer = buffer;
        this.timeoutMs = timeoutMs;
        this.callback = callback;
    }

    @Override
    public void run() {
        ChannelWriter.dispatchReadInternal(new Object[]{writer, buffer, timeoutMs, callback});
    }
}
