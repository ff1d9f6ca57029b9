package com.pelsavel.net;

public class MessageSdkException extends SdkException {
    public MessageSdkException(String message) {
        super(message);
    }
}
