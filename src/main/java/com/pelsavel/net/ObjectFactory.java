package com.pelsavel.net;

/** Builds a new object on each create call. */
public interface ObjectFactory {
    Object create(Object[] args);
}
