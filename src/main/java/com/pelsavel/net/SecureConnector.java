package com.pelsavel.net;

/** The owner of the TLS channels it opens (SslChannel.owner). */
public interface SecureConnector {
}
