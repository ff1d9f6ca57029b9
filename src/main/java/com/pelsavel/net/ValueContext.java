package com.pelsavel.net;

/** A parsed message head: its start line as the Invoker gave it, and its header fields. */
public class ValueContext {
    public final Object startLine;
    public final HeaderParser headers;

    ValueContext(Object startLine, HeaderParser headers) {
        this.startLine = startLine;
        this.headers = headers;
    }
}
