package com.pelsavel.net;

import java.io.IOException;

/** Receiver of decoded packets: write({Integer type, Integer length, Integer stream, ByteBuffer or null}). */
interface Writer {
    void write(Object[] args) throws IOException;
}
