package com.pelsavel.net;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;

public interface ChannelOps {
    SelectionKey register(Object[] args) throws ClosedChannelException;

    void close(Object[] args) throws ClosedChannelException;

    SelectionKey lookup(Object[] args) throws ClosedChannelException;
}
