package com.pelsavel.net;

/** Turns a message's start line ({String}) into the object HttpMessage.parse hands back. */
public interface Invoker {
    Object parseFirstLine(Object[] args);
}
