/*
 * Holds networking buffer settings as public mutable fields, each preset with a default size or
 * flag.
 */
package com.pelsavel.net;

public class BufferConfig {
    public boolean enabled = true;
    public int readBufferSize = 16000;
    public int maxPacketSize = 21000;
    public int sendBufferSize = 16384;
    public int chunkSize = 16384;
    public int bufferSize = 16384;
    public int mode = 0;
}
