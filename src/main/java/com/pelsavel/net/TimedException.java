/*
 * An IOException carrying an integer code and a timestamp; each one built while pendingReset is
 * nonzero flips the shared RuntimeState.flag.
 */
package com.pelsavel.net;

import java.io.IOException;

public class TimedException extends IOException {

    public static int pendingReset;

    public final int code;
    public final long timestamp;

    public TimedException(int code, long timestamp) {
        int pending = pendingReset;

        this.code = code;
        this.timestamp = timestamp;

        if (pending != 0) RuntimeState.flag ^= true;
    }
}
