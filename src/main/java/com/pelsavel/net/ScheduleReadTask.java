package com.pelsavel.net;

import java.nio.ByteBuffer;

/** Runs ChannelWriter.writeWithTimeout's request on the reactor. */
class ScheduleReadTask implements Runnable {
    final ChannelWriter writer;
    final ByteBuffer buffer;
    final int timeoutMs;
    final int priority;
    final Callback callback;

    ScheduleReadTask(ChannelWriter writer, ByteBuffer buffer, int timeoutMs, int priority, Callback callback) {
        this.writer = writer;
        this.buffer = buffer;
        this.timeoutMs = timeoutMs;
        this.priority = priority;
        this.callback = callback;
    }

    @Override
    public void run() {
        ChannelWriter.dispatchWriteInternal(new Object[]{writer, buffer, timeoutMs, priority, callback});
    }
}
