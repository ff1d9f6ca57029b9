package com.pelsavel.net;

import java.nio.ByteBuffer;

/** One frame of the tunnel protocol: type, stream id and payload. */
class Frame {
    final int type;
    final int streamId;
    final ByteBuffer payload;

    Frame(int type, int streamId, ByteBuffer payload) {
        this.type = type;
        this.streamId = streamId;
        this.payload = payload;
    }
}
