/*
 * An SdkException subtype with a no-argument constructor and one that passes a message to the
 * parent.
 */
package com.pelsavel.net;

public class TextException extends SdkException {

    public TextException() {
        super();
    }

    public TextException(String message) {
        super(message);
    }
}
