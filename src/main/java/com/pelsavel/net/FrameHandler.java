/*
 * Receiver for headers, settings, window update, priority and reset frames, each method taking its
 * arguments as an Object array.
 */
package com.pelsavel.net;

public interface FrameHandler {
    void onHeaders(Object[] args);

    void onSettings(Object[] args);

    void onWindowUpdate(Object[] args);

    void onPriority(Object[] args);

    void onReset(Object[] args);
}
