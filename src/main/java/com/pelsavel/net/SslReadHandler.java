package com.pelsavel.net;

import java.io.IOException;
import java.nio.ByteBuffer;

class SslReadHandler extends AbstractIoHandler {

    final ProxyConnection owner;

    SslReadHandler(ProxyConnection owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    void writeBuffer(Object[] args) throws IOException {
        ByteBuffer data = (ByteBuffer) args[0];
        ChannelWriter writer = (ChannelWriter) args[1];

        this.unwrapInto(new Object[]{data, writer});
    }

    void unwrapInto(Object[] args) throws IOException {
        ByteBuffer data = (ByteBuffer) args[0];
        ChannelWriter writer = (ChannelWriter) args[1];

        Frame frame = FrameDecoder.decode(new Object[]{data});
        ProxyConnection.deliverPacket(new Object[]{owner, frame});
    }

}
