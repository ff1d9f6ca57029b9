package com.pelsavel.net;

/** A connection's encoder, made from its key bytes. */
public class BaseConnection {
    final byte[] key;

    BaseConnection(byte[] key) {
        this.key = key;
    }
}
