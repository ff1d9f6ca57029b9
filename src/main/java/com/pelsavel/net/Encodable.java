package com.pelsavel.net;

/** A value with a type byte for its encoding. */
public interface Encodable {
    byte getType(Object[] args);
}
