package com.pelsavel.net;

import java.util.LinkedList;

/** A proxied connection; the frames decoded for it queue up in arrival order. */
class ProxyConnection {
    final LinkedList received = new LinkedList();

    static void deliverPacket(Object[] args) {
        if (args[1] != null) {
            ((ProxyConnection) args[0]).received.add(args[1]);
        }
    }
}
