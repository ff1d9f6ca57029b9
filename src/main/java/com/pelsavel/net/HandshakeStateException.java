package com.pelsavel.net;

public class HandshakeStateException extends IllegalStateException {
}
