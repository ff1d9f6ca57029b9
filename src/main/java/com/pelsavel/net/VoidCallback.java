/*
 * A single-method callback that takes its arguments as an Object array and returns nothing.
 */
package com.pelsavel.net;

public interface VoidCallback {
    void invoke(Object[] args);
}
