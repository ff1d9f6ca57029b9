package com.pelsavel.net;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

public class SslChannel {

    final SecureConnector owner;

    public final SocketChannel channel;

    public final Handshaker handshaker;

    public final SSLEngine engine;

    public SslChannel(SecureConnector owner, SocketChannel channel, Handshaker handshaker, SSLEngine engine) {
        this.owner = owner;
        this.channel = channel;
        this.handshaker = handshaker;
        this.engine = engine;
    }
}
