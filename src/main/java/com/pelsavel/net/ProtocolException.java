package com.pelsavel.net;

import java.io.IOException;

/** A stream closed with an error code. */
public class ProtocolException extends IOException {
    public final int code;

    ProtocolException(int code) {
        super("stream closed with code " + code);
        this.code = code;
    }
}
