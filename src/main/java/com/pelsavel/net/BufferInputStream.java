package com.pelsavel.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class BufferInputStream extends InputStream {

    private BufferInputStream(SslChannel2 session) {
        this.source = session;
    }

    BufferInputStream(SslChannel2 session, StatusOrdinalMap marker) {
        this(session);
    }

    final SslChannel2 source;

    private ByteBuffer buffer;

    @Override
    public int read() throws IOException {
        if (buffer == null || !buffer.hasRemaining()) {
            buffer = source.readAppData(new Object[0]);
        }
        if (buffer.hasRemaining()) {
            return buffer.get() & 0xFF;
        } else {
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        SslChannel2.getSocket(new Object[]{source}).close();
    }
}
