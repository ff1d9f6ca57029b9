package com.pelsavel.net;

import java.io.IOException;
import java.nio.ByteBuffer;

public class PacketReader {

    private boolean headerRead;

    private int length;

    private int sequence;

    private short contentType;

    private ByteBuffer buffer;

    PacketReader(int bufferSize) {
        this.buffer = ByteBuffer.allocate(bufferSize + 9);
    }

    private boolean tryReadPacket(Object[] o) throws IOException {
        Writer receiver = (Writer) o[0];

        int loopFlag = NioSocketConnection.loopFlag;
        // 9-byte header: 1-byte type, 4-byte length, 4-byte sequence
        if (buffer.position() < 9) return false;

        if (!headerRead) {
            buffer.flip(); // Switch to read mode
            contentType = (short) buffer.get(); // u1: content type
            length = buffer.getInt(); // u4: length of next field
            sequence = buffer.getInt(); // u4: sequence number
            // Reject packets larger than the buffer
            if (length > buffer.capacity()) throw new ReadException();

            headerRead = true;
            buffer.compact(); // Switch back to write mode
        }
        if (buffer.position() < length) return false;


        if (length > 0) {
            buffer.flip();
            int oldLimit = buffer.limit();

            buffer.limit(length);
            receiver.write(new Object[]{(int) contentType, length, sequence, buffer});

            buffer.limit(oldLimit);
            buffer.position(length);
            buffer.compact();

            if (loopFlag == 0) {
                headerRead = false;
                return true;
            }
        }
        receiver.write(new Object[]{(int) contentType, length, sequence, null});
        headerRead = false;
        return true;
    }

    void feed(Object[] o) throws IOException {
        ByteBuffer data = (ByteBuffer) o[0];
        Writer receiver = (Writer) o[1];

        boolean more;

        while (data.hasRemaining()) {
            more = true;
            SslBuffers.putAsMuchAsFits(new Object[]{buffer, data});

            while (more) {
                more = tryReadPacket(new Object[]{receiver});
            }
        }
    }
}
