/*
 * Collects single bytes in memory and hands them to an SslChannel2 as one byte array when flushed.
 * Closing closes the channel's socket without flushing, so bytes written since the last flush are
 * not sent.
 */
package com.pelsavel.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class BufferingOutputStream extends OutputStream {
    final SslChannel2 sink;
    private ByteArrayOutputStream buffer;

    private BufferingOutputStream(SslChannel2 sink) {
        this.sink = sink;
    }

    /**
     * The marker argument is not used.
     */
    BufferingOutputStream(SslChannel2 sink, StatusOrdinalMap marker) {
        this(sink);
    }

    @Override
    public void close() throws IOException {
        SslChannel2.getSocket(new Object[]{sink}).close();
    }

    @Override
    public void flush() throws IOException {
        // No byte has been written yet, so there is nothing to send.
        if (buffer == null) return;
        sink.write(new Object[]{buffer.toByteArray()});
        // Resetting after the send means the next flush sends only bytes written since this one.
        buffer.reset();
    }

    @Override
    public void write(int b) throws IOException {
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
        }
        buffer.write(b);
    }
}
