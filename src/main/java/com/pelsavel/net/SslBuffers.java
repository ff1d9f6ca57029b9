package com.pelsavel.net;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;

public class SslBuffers {

    public static ByteBuffer prepareForWrite(Object[] o) {
        ByteBuffer buf = (ByteBuffer) o[0];
        buf.position(buf.limit());
        buf.limit(buf.capacity());
        return buf;
    }

    public static ByteBuffer ensureRemaining(Object[] o) {
        ByteBuffer buf = (ByteBuffer) o[0];
        int minRemaining = (Integer) o[1];
        if (buf.remaining() > minRemaining) return buf;

        int required = minRemaining - buf.remaining();
        int multiples = (int) Math.ceil(((float) required) / buf.capacity());
        int newCapacity = buf.capacity() + (multiples * buf.capacity());
        ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
        buf.flip();
        newBuffer.put(buf);
        return newBuffer;
    }

    public static ByteBuffer ensurePacketCapacityAndPut(Object[] o) {
        SSLEngine sslEngine = (SSLEngine) o[0];
        ByteBuffer data = (ByteBuffer) o[1];
        ByteBuffer outboundBuffer = ensurePacketBuffer(new Object[]{sslEngine, data});
        data.flip();
        outboundBuffer.put(data);
        return outboundBuffer;
    }

    public static ByteBuffer ensureAppCapacityAndPut(Object[] o) {
        SSLEngine sslEngine = (SSLEngine) o[0];
        ByteBuffer data = (ByteBuffer) o[1];
        ByteBuffer buf = ensureAppBuffer(new Object[]{sslEngine, data});
        data.flip();
        buf.put(data);
        return buf;
    }

    public static ByteBuffer ensurePacketBuffer(Object[] o) {
        SSLEngine sslEngine = (SSLEngine) o[0];
        ByteBuffer buf = (ByteBuffer) o[1];
        int packetBufferSize = sslEngine.getSession().getPacketBufferSize();
        return growBuffer(new Object[]{buf, packetBufferSize});
    }

    public static ByteBuffer ensureAppBuffer(Object[] o) {
        SSLEngine sslEngine = (SSLEngine) o[0];
        ByteBuffer buf = (ByteBuffer) o[1];
        int appBufferSize = sslEngine.getSession().getApplicationBufferSize();
        return growBuffer(new Object[]{buf, appBufferSize});
    }

    public static int putAsMuchAsFits(Object[] o) {
        ByteBuffer dst = (ByteBuffer) o[0];
        ByteBuffer src = (ByteBuffer) o[1];

        int result;
        int loopFlag = NioSocketConnection.loopFlag;
        if (src.remaining() > dst.remaining()) {
            result = dst.remaining();
            int savedLimit = src.limit();
            src.limit(src.position() + dst.remaining());
            dst.put(src);
            src.limit(savedLimit);
            if (loopFlag == 0) {
                return result;
            }
        }
        result = src.remaining();
        dst.put(src);
        return result;
    }

    public static ByteBuffer growBuffer(Object[] o) {
        int loopFlag = NioSocketConnection.loopFlag;
        ByteBuffer src = (ByteBuffer) o[0];
        int minCapacity = (Integer) o[1];

        ByteBuffer newBuffer;
        if (minCapacity > src.capacity()) {
            newBuffer = ByteBuffer.allocate(minCapacity);
            if (loopFlag == 0) {
                return newBuffer;
            }
        }
        int newCapacity = src.capacity() * 2;
        newBuffer = ByteBuffer.allocate(newCapacity);

        return newBuffer;
    }

}
