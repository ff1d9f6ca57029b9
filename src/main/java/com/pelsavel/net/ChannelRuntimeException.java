package com.pelsavel.net;

/** A stored value that could not be read or written. */
public class ChannelRuntimeException extends RuntimeException {
    ChannelRuntimeException(Throwable cause) {
        super(cause);
    }
}
