/*
 * A pair of callbacks for a connection opening and closing, each taking its arguments packed in an
 * Object array.
 */
package com.pelsavel.net;

interface ConnectionListener {
    void onOpen(Object[] args);

    void onClose(Object[] args);
}
