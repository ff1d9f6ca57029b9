package com.pelsavel.net;

import java.io.IOException;

public class TunnelException extends IOException {

    public TunnelException(String message) {
        super(message);
    }
}
