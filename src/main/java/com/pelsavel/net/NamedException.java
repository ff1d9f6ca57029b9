/*
 * A MessageSdkException subtype whose only constructor passes its message straight to the parent.
 */
package com.pelsavel.net;

public class NamedException extends MessageSdkException {
    public NamedException(String message) {
        super(message);
    }
}
