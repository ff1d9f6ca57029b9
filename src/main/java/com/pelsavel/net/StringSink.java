/*
 * A single-method receiver that takes its input packed in an Object array; TextForwarder passes
 * one String.
 */
package com.pelsavel.net;

public interface StringSink {
    void accept(Object[] args);
}
