package com.pelsavel.net;

import java.nio.ByteBuffer;

/**
 * Reads one frame from a buffer: a 9-byte header (type 1 byte, payload length 4, stream id 4),
 * then the payload. Returns null, leaving the buffer as it was, until the whole frame is there.
 */
class FrameDecoder {
    static Frame decode(Object[] args) {
        ByteBuffer data = (ByteBuffer) args[0];
        if (data.remaining() < 9) {
            return null;
        }
        int start = data.position();
        int type = data.get();
        int length = data.getInt();
        int streamId = data.getInt();
        if (length < 0 || data.remaining() < length) {
            data.position(start);
            return null;
        }
        ByteBuffer payload = ByteBuffer.allocate(length);
        for (int i = 0; i < length; i++) {
            payload.put(data.get());
        }
        payload.flip();
        return new Frame(type, streamId, payload);
    }
}
