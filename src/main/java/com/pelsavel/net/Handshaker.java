package com.pelsavel.net;

/** The side that drives an SslChannel's TLS handshake. */
public interface Handshaker {
}
