package com.pelsavel.net;

import java.io.IOException;

/** Takes the bytes read for a ProxyConnection: writeBuffer({ByteBuffer, ChannelWriter}). */
abstract class AbstractIoHandler {
    final ProxyConnection connection;

    AbstractIoHandler(ProxyConnection connection) {
        this.connection = connection;
    }

    abstract void writeBuffer(Object[] args) throws IOException;
}
